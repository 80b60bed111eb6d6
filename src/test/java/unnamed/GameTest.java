/*
 * Runs the whole game in MicroEmulator through Phone and checks what its user would see and cause:
 * loading, theme keys, fire bursts, fonts, fades, pause and resume, the link and quit keys,
 * destroy and the choice of language. Each test starts the MIDlet afresh with a locale and waits
 * until the loader rests in state 2. Conditions are checked by Phone.waitFor, which takes the
 * AbstractCanvas class lock. After each test, end shuts the engine down, so that static state such
 * as the loader and the texts does not carry over into the next test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import monkey.Monkey;

/**
 * The game as its user runs it: the MIDlet in MicroEmulator, driven by its keys and lifecycle.
 */
public class GameTest {
	/**
	 * Loader keys for sprites of one theme, passed to getSprite to see whether those sprites are
	 * loaded.
	 */
	private static final long MODE0_SPRITES = 163021426557837L;
	private static final long MODE1_LINES = 146334848379573L;
	private static final long MODE1_SPRITES = 136675487434735L;
	/**
	 * The colour of the arrow icons at the screen edges.
	 */
	private static final int ORANGE = 0xFF8000;

	@After
	public void end() {
		AbstractCanvas.shutdown();
	}

	@Test
	public void startLoadsThePackTheTextsTheFontsAndIconsThenShowsMode0() throws Exception {
		Phone.start("en");
		// The # in the text file has been replaced by the info URL.
		assertEquals("MORE: http://localhost/", ResourceLoader.items[0].toString());
		assertNotNull(AbstractCanvas.loader.getSprite(Tables.TABLE_7[0]));
		assertNotNull(AbstractCanvas.loader.getSprite(Tables.TABLE_7[1]));
		// The third icon entry is an image 168 pixels wide.
		assertEquals(168, AbstractCanvas.loader.getImage(Tables.TABLE_7[2]).getWidth());
		assertEquals(0, Gfx.theme.mode);
		assertEquals(100, AbstractCanvas.loader.getProgress());
	}

	@Test
	public void keysSwitchThemesSwappingTheirSpritesAndScrollingMovesTheBackground() throws Exception {
		final Monkey midlet = Phone.start("en");
		// Key 2 switches to mode 1, which frees mode 0's sprites and loads mode 1's lines and
		// sprites. Key 4 then moves to mode 3 and frees mode 1's sprites.
		Phone.key(midlet, '2');
		waitForMode(1);
		assertNull(AbstractCanvas.loader.getSprite(MODE0_SPRITES));
		assertNotNull(AbstractCanvas.loader.getSprite(MODE1_LINES));
		assertNotNull(AbstractCanvas.loader.getSprite(MODE1_SPRITES));
		Phone.key(midlet, '4');
		waitForMode(3);
		assertNull(AbstractCanvas.loader.getSprite(MODE1_SPRITES));
		// Until the fade ends it changes every pixel, so sampling waits for it to finish.
		waitForFade();
		// Mode 3 moves only with the scroll: a row beside the icons shifts and comes back.
		final int y = Phone.canvas(midlet).getHeight() / 2 + 20;
		final int[] before = Phone.row(Phone.paint(midlet), y);
		// RIGHT scrolls the background, so the middle of the row changes. LEFT scrolls it back,
		// and the same pixels must return.
		Phone.gameKey(midlet, Canvas.RIGHT);
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				return !middle(Phone.row(Phone.paint(midlet), y)).equals(middle(before));
			}
		});
		Phone.gameKey(midlet, Canvas.LEFT);
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				return middle(Phone.row(Phone.paint(midlet), y)).equals(middle(before));
			}
		});
	}

	/**
	 * Drops 20 pixels at each end of the row, where the arrow icons sit, so that only the
	 * background is compared.
	 */
	private static String middle(int[] row) {
		return Arrays.toString(Arrays.copyOfRange(row, 20, row.length - 20));
	}

	private static void waitForMode(final int mode) throws InterruptedException {
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				// State 2 means the loader has finished the new theme's entries, not only that the
				// mode has changed.
				return Gfx.theme.mode == mode && AbstractCanvas.loader.state == 2;
			}
		});
	}

	private static void waitForFade() throws InterruptedException {
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				return Gfx.isFadeDone();
			}
		});
	}

	@Test
	public void fireShowsABurstOfParticlesThatDieAway() throws Exception {
		final Monkey midlet = Phone.start("en");
		// Particles are drawn red. The burst must appear and then, as the particles' lives run
		// out, leave no red pixel behind.
		Phone.gameKey(midlet, Canvas.FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				return redPixels(Phone.paint(midlet)) > 0;
			}
		});
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				return redPixels(Phone.paint(midlet)) == 0;
			}
		});
	}

	private static int redPixels(Image image) {
		int red = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			int[] row = Phone.row(image, y);
			for (int i = 0; i < row.length; i++) {
				// Masks off the alpha channel and counts only pure red.
				red += (row[i] & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
			}
		}
		return red;
	}

	@Test
	public void theLoadedFontsDrawTheTextLineAndThePlayTime() throws Exception {
		Phone.start("en");
		Image image = Image.createImage(200, 20);
		// 22 small glyphs 6 wide and one space 10 wide.
		assertEquals(142, Gfx.smallFont.draw(image.getGraphics(), 0, 0, ResourceLoader.items[0].data));
		// 8 big glyphs 8 wide, each drawn one pixel over the last.
		synchronized (AbstractCanvas.class) {
			assertEquals(56, Gfx.drawMs(Gfx.bigFont, image.getGraphics(), 0, 0, 61234));
			assertEquals("01:01.23", ByteText.toText(Gfx.digits));
		}
		// 8 glyphs 8 wide, each overlapping the last by one pixel, cover columns 0..56. So the
		// last yellow pixel is at 56, the returned width, and column 57 is blank.
		assertEquals(0xFFFF00, Phone.pixel(image, 56, 10));
		assertEquals(0xFFFFFF, Phone.pixel(image, 57, 10));
	}

	@Test
	public void theFadeCoversTheScreenThenTheArrowIconsShowAtTheEdges() throws Exception {
		final Monkey midlet = Phone.start("en");
		int w = Phone.canvas(midlet).getWidth();
		int h = Phone.canvas(midlet).getHeight();
		// Under the lock, the loop cannot advance the fade between the reset and the paint, so
		// this frame is fully black.
		synchronized (AbstractCanvas.class) {
			Gfx.resetFade();
			Image covered = Phone.paint(midlet);
			assertEquals(0, Phone.pixel(covered, w / 2, 10));
			assertEquals(0, Phone.pixel(covered, 10, h / 2));
		}
		waitForFade();
		Image shown = Phone.paint(midlet);
		// The arrow icons sit ten pixels in from the middle of each edge.
		assertEquals(ORANGE, Phone.pixel(shown, 10, h / 2));
		assertEquals(ORANGE, Phone.pixel(shown, w - 10, h / 2));
		assertEquals(ORANGE, Phone.pixel(shown, w / 2, h - 10));
		assertEquals(ORANGE, Phone.pixel(shown, w / 2, 10));
	}

	@Test
	public void pauseStopsThePlayTimeAndAsksForAReloadUntilTheGameStartsAgain() throws Exception {
		Monkey midlet = Phone.start("en");
		// Pausing sets the reload flag, which makes the loader load its last entry again, and
		// playTime stays frozen through the 300 ms sleep. startApp lets it run again.
		Phone.access(midlet).pauseApp();
		assertTrue(AbstractCanvas.reload);
		final long paused = MonkeyCanvas.playTime;
		Thread.sleep(300);
		assertEquals(paused, MonkeyCanvas.playTime);
		Phone.access(midlet).startApp();
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				return MonkeyCanvas.playTime > paused;
			}
		});
	}

	@Test
	public void theLinkKeyRequestsTheInfoUrlAndEndsTheGame() throws Exception {
		final Vector messages = new Vector();
		// The emulator's messages are collected here, and the test waits for one that carries the
		// info URL.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable e) {
				messages.addElement(text);
			}
		});
		final Monkey midlet = Phone.start("en");
		Phone.key(midlet, Canvas.KEY_POUND);
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				return messages.toString().indexOf("http://localhost/") >= 0;
			}
		});
		waitForEnd(midlet);
	}

	@Test
	public void theStarKeyQuits() throws Exception {
		Monkey midlet = Phone.start("en");
		Phone.key(midlet, Canvas.KEY_STAR);
		waitForEnd(midlet);
	}

	private static void waitForEnd(final Monkey midlet) throws InterruptedException {
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				// Ending the game clears the loop, the loader and the texts, and the current
				// MIDlet is no longer this one.
				return AbstractCanvas.loop == null && AbstractCanvas.loader == null && ResourceLoader.items == null
						&& MIDletBridge.getCurrentMIDlet() != midlet;
			}
		});
	}

	@Test
	public void destroyEndsTheLoopAndReleasesTheLoader() throws Exception {
		Monkey midlet = Phone.start("en");
		// destroyApp releases all three at once, so no waiting is needed.
		Phone.access(midlet).destroyApp(true);
		assertNull(AbstractCanvas.loop);
		assertNull(AbstractCanvas.loader);
		assertNull(ResourceLoader.items);
	}

	@Test
	public void theDeviceLanguagePicksTheTexts() throws Exception {
		Phone.start("fr-FR");
		// fr-FR selects the French texts, with the same URL substituted for #.
		assertEquals("PLUS: http://localhost/", ResourceLoader.items[0].toString());
	}

	@Test
	public void localesMapToLanguageIndexesWithEnglishByDefault() throws Exception {
		Monkey midlet = Phone.start("en");
		AbstractCanvas.shutdown();
		String[] locales = { "pt-BR", "ja-JP", null };
		// pt-BR maps to index 6. ja-JP and a missing locale both map to 0, the English default.
		int[] expected = { 6, 0, 0 };
		for (int i = 0; i < locales.length; i++) {
			if (locales[i] == null) {
				System.clearProperty("microedition.locale");
			} else {
				System.setProperty("microedition.locale", locales[i]);
			}
			// setup is run again after shutdown. Each time it reads the locale property anew and
			// creates a loader that carries the language index.
			Phone.canvas(midlet).setup(midlet);
			assertEquals(locales[i], expected[i], DeviceLanguage.index);
			assertEquals(expected[i], AbstractCanvas.loader.language);
		}
	}
}
