/*
 * MIDlet that builds its canvas once on the first startApp, hands pause and destroy on to the
 * canvas side, and offers helpers that open a URL or end the app.
 */
package monkey;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AbstractCanvas;
import unnamed.MonkeyCanvas;

public class Monkey extends MIDlet {
	public static final int MBOOSTER_MAX_INSTANCES = 0x00000001;
	private AbstractCanvas canvas;

	public void destroyApp(boolean unconditional) {
		AbstractCanvas.shutdown();
	}

	public void pauseApp() {
		canvas.pause();
	}

	public void startApp() {
		if (canvas == null) {
			canvas = new MonkeyCanvas(this);
			canvas.setup(this);
			canvas.start();
		}
		// Shown again on every start, so a resumed canvas gets its showNotify.
		Display.getDisplay(this).setCurrent(canvas);
	}

	public final void openUrl(String url) {
		try {
			platformRequest(url);
		} catch (Throwable th) {
		}
		// Reached even when the platform request throws, because the catch above swallows it.
		canvas.end();
	}

	public final void quit() {
		try {
			notifyDestroyed();
		} catch (Throwable th) {
		}
	}
}
