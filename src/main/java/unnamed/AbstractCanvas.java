package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import monkey.Monkey;

/**
 * The game canvas as the MIDlet sees it, and the statics that the engine reads.
 */
public abstract class AbstractCanvas extends Canvas {
	/** The resource loader. */
	public static ResourceLoader Code_4;
	/** The random numbers that x draws. */
	public static Random Code_5 = new Random();
	/** The link, MIDlet-Info-URL, which also replaces '#' in the texts. */
	public static String Code_6;
	/** Asks the loader to load its current entry again; set on pause. */
	public static boolean S_2;
	/** The thread of the game loop, null once it is to end. */
	static Thread loop;

	/** Sets up the loader with the first resources. */
	public abstract void Code(Monkey midlet);

	/** Starts the game loop. */
	public abstract void a();

	/** Pauses the game. */
	public abstract void Code_2();

	/** Ends the game: releases the loader and quits; also after the link has been opened. */
	public abstract void InnerClasses_2();

	/** Ends the game loop and releases the loader. */
	public static synchronized void S() {
		loop = null;
		if (Code_4 != null) {
			Code_4.release();
			Code_4 = null;
		}
	}
}
