package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import monkey.Monkey;

/**
 * The game canvas as the MIDlet sees it, and the statics that the engine reads.
 */
public abstract class AbstractCanvas extends Canvas {
	/** The resource loader. */
	public static ResourceLoader loader;
	/** The random numbers that Util draws. */
	public static Random random = new Random();
	/** The link, MIDlet-Info-URL, which also replaces '#' in the texts. */
	public static String infoUrl;
	/** Asks the loader to load its current entry again; set on pause. */
	public static boolean reload;
	/** The thread of the game loop, null once it is to end. */
	static Thread loop;

	/** Sets up the loader with the first resources. */
	public abstract void setup(Monkey midlet);

	/** Starts the game loop. */
	public abstract void start();

	/** Pauses the game. */
	public abstract void pause();

	/** Ends the game: releases the loader and quits; also after the link has been opened. */
	public abstract void end();

	/** Ends the game loop and releases the loader. */
	public static synchronized void shutdown() {
		loop = null;
		if (loader != null) {
			loader.release();
			loader = null;
		}
	}
}
