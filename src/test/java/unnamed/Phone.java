package unnamed;

import java.io.File;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import monkey.Monkey;

/**
 * Runs the MIDlet in MicroEmulator inside the test JVM, with the suite's own manifest and
 * resources.
 */
final class Phone {
	private static boolean device;

	/** Sets up the emulator's device with no game running, so Image and Graphics work. */
	static void device() throws Exception {
		if (!device) {
			Headless.main(new String[0]);
			device = true;
		}
	}

	/** Starts the game with the device language given and waits until it is loaded. */
	static Monkey start(String locale) throws Exception {
		System.setProperty("microedition.locale", locale);
		String manifest = new File("target/classes/META-INF/MANIFEST.MF").getPath();
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", manifest, "monkey.Monkey" });
		device = true;
		final Monkey midlet = (Monkey) MIDletBridge.getCurrentMIDlet();
		waitFor(new Condition() {
			public boolean met() {
				return AbstractCanvas.loader != null && AbstractCanvas.loader.state == 2 && canvas(midlet) != null;
			}
		});
		return midlet;
	}

	interface Condition {
		boolean met();
	}

	/** Waits up to 20 s for the condition, checked under the game loop's lock. */
	static void waitFor(Condition condition) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			synchronized (AbstractCanvas.class) {
				if (condition.met()) {
					return;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	static MIDletAccess access(Monkey midlet) {
		return MIDletBridge.getMIDletAccess(midlet);
	}

	static MonkeyCanvas canvas(Monkey midlet) {
		return (MonkeyCanvas) access(midlet).getDisplayAccess().getCurrent();
	}

	/** Presses a key as the phone's keypad does. */
	static void key(Monkey midlet, int keyCode) {
		access(midlet).getDisplayAccess().keyPressed(keyCode);
	}

	static void gameKey(Monkey midlet, int gameAction) {
		key(midlet, canvas(midlet).getKeyCode(gameAction));
	}

	/** Paints the game's canvas into an image. */
	static Image paint(Monkey midlet) {
		MonkeyCanvas canvas = canvas(midlet);
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(image.getGraphics());
		return image;
	}

	/** The colour, 0xRRGGBB, of one pixel. */
	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** The colours of one row of pixels. */
	static int[] row(Image image, int y) {
		int[] rgb = new int[image.getWidth()];
		image.getRGB(rgb, 0, rgb.length, 0, y, rgb.length, 1);
		return rgb;
	}
}
