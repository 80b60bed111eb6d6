/*
 * Exercises the engine's pieces one at a time on the emulator's images, with no game running. Each
 * test builds its input by hand: short arrays for sprite frames, byte arrays for texts, and solid
 * sheets made by sheet. It checks results either as returned numbers or as single pixels read back
 * through Phone.pixel. Tests that draw random numbers first seed AbstractCanvas.random so that
 * their outcomes repeat.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine's rules: fixed-point maths, helpers, sprites, texts, fonts, particles, backgrounds
 * and drawing.
 */
public class EngineTest {
	private static final int RED = 0xFF0000;
	private static final int BLUE = 0x0000FF;
	private static final int WHITE = 0xFFFFFF;

	/**
	 * Image and Graphics need the emulator's device, which is set up once before any test here.
	 */
	@BeforeClass
	public static void device() throws Exception {
		Phone.device();
	}

	/**
	 * A mutable w by h image filled with one colour, used both as a sprite sheet and as a screen
	 * to draw on.
	 */
	private static Image sheet(int w, int h, int color) {
		Image image = Image.createImage(w, h);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		return image;
	}

	@Test
	public void fixedPointSineCosineAndSquareRoot() {
		// Values use 12 fraction bits, so 4096 is 1.0, 6434 is about pi/2 and 12868 about pi; sin
		// and cos come out exactly at plus or minus 4096 and 0 at these points.
		assertEquals(0, FixedMath.sin(0));
		assertEquals(4096, FixedMath.sin(6434));
		assertEquals(0, FixedMath.sin(12868));
		assertEquals(-4096, FixedMath.sin(-6434));
		assertEquals(-4096, FixedMath.cos(12868));
		// sqrt takes and returns the same format: 4.0 gives 2.0 (8192), and 5000.0 gives 289631,
		// about 70.71 times 4096.
		assertEquals(8192, FixedMath.sqrt(4 << 12));
		assertEquals(289631, FixedMath.sqrt(5000 << 12));
		assertEquals(579263, FixedMath.sqrt(20000 << 12));
		// The flag is cleared first because nothing here resets it, and the root of a negative
		// number must leave it nonzero.
		FixedMath.overflowFlag = 0;
		FixedMath.sqrt(-4096);
		assertTrue(FixedMath.overflowFlag != 0);
	}

	@Test
	public void fixedPointMultiplyAndDivideKeepSignsAndFlagOverflow() {
		FixedMath.overflowFlag = 0;
		// 1.5 times 2.5 is 3.75 (15360). A raw operand of 3 is read as 3/4096, so 2.0 times it
		// gives raw 6.
		assertEquals(15360, FixedMath.mul(6144, 10240));
		assertEquals(-15360, FixedMath.mul(-6144, 10240));
		assertEquals(6, FixedMath.mul(8192, 3));
		// 7.5 / 2.5 = 3.0 and 7.5 / 2.0 = 3.75, and the sign of the result follows the operands.
		assertEquals(12288, FixedMath.div(30720, 10240));
		assertEquals(-12288, FixedMath.div(30720, -10240));
		assertEquals(15360, FixedMath.div(30720, 8192));
		// None of the in-range products or quotients above may touch the flag.
		assertEquals(0, FixedMath.overflowFlag);
		// 1000.5 squared is past the 19 whole-number bits.
		FixedMath.mul(4098048, 4098048);
		assertEquals(2, FixedMath.overflowFlag);
	}

	@Test
	public void byteReadsAndBitQueries() {
		// Bytes 0 and 1 give 0x1234 read low byte first and 0x3412 read high byte first. The 0xFF
		// bytes show that results come back sign-extended: 0xFFFF gives -1 and 0xFFFFFFFE gives
		// -2.
		byte[] data = { 0x34, 0x12, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE };
		assertEquals(0x1234, Util.readShortLE(data, 0));
		assertEquals(0x3412, Util.readShortBE(data, 0));
		assertEquals(-1, Util.readShortLE(data, 2));
		assertEquals(-2, Util.readIntBE(data, 2));
		// 0x50 has only bits 4 and 6 set. With no bit set, highestSetBit gives 0, the same answer
		// as for a value whose top bit is bit 0.
		assertTrue(Util.isBitSet(0x50, 4));
		assertFalse(Util.isBitSet(0x50, 5));
		assertEquals(4, Util.lowestSetBit(0x50));
		assertEquals(6, Util.highestSetBit(0x50));
		assertEquals(0, Util.highestSetBit(0));
	}

	@Test
	public void randomDrawsStayInRangeAndWeightedPicksSkipZeroWeights() {
		AbstractCanvas.random = new Random(1);
		boolean[] seen = new boolean[6];
		for (int i = 0; i < 200; i++) {
			seen[Util.randomInt(3, 5)] = true;
			seen[Util.pickWeighted(new int[] { 0, 3, 2 })] = true;
		}
		// Slot 0 of seen stays false, because randomInt never goes below 3 and pickWeighted never
		// picks the zero-weight slot 0.
		assertArrayEquals(new boolean[] { false, true, true, true, true, true }, seen);
		// Equal bounds leave a single choice, so both ends are inclusive; with bounds 3 and 5, all
		// three values turn up.
		assertEquals(4, Util.randomInt(4, 4));
		assertEquals(2, Util.pickWeighted(new int[] { 0, 0, 5 }));
		int firsts = 0;
		for (int i = 0; i < 500; i++) {
			// 1 - index counts picks of slot 0. That slot has a weight of 3 out of 5, so it should
			// win more than half of the 500 draws.
			firsts += 1 - Util.pickWeighted(new int[] { 3, 2 });
		}
		assertTrue(firsts > 250);
	}

	@Test
	public void packedFramesUnpackAndComposedFramesSpanTheirParts() {
		Sprite sprite = new Sprite();
		sprite.load(null, new short[] { (2 << 12) | (1 << 11) | 4,
				// frame 0 packed: x 1, y 2, w 3, h 4, anchors -2 and 5 with a bias of 128
				0x0102, 0x0304, (126 << 8) | 133,
				// frame 1 skipped
				-1,
				// frame 2 composed of frames 0 and 3
				-2, 0, 3, -1, 0, 0,
				// frame 3 packed: w 2, h 10
				0, 0x020A, (short) 0x8080 });
		// The anchor bytes hold their value plus 128, so 126 - 128 = -2 and 133 - 128 = 5, and
		// these come back from extent slots 4 and 5.
		assertEquals(4, sprite.frameCount);
		assertEquals(3, sprite.width(0));
		assertEquals(-2, sprite.extent(0, 4));
		assertEquals(5, sprite.extent(0, 5));
		// A skipped frame reports a width of 0.
		assertEquals(0, sprite.width(1));
		// The composed frame is as wide as its wider part (3), and at 15 rows it is taller than
		// either part alone (4 or 10 rows).
		assertEquals(3, sprite.width(2));
		assertEquals(15, sprite.height(2));
	}

	@Test
	public void framesDrawTheirRegionAtTheirAnchorAndWrap() {
		Image sheet = sheet(4, 2, RED);
		Graphics g = sheet.getGraphics();
		g.setColor(BLUE);
		g.fillRect(2, 0, 2, 2);
		Sprite sprite = new Sprite();
		// Three frames of six shorts each, with width and height in slots 2 and 3 and the anchor
		// in slots 4 and 5. Frame 0 is the red 2x2 square anchored at 1,1 and frame 1 is the blue
		// square anchored at 0,0. Frame 2 lists frames 1 and then 0 between the -2 marker and the
		// -1.
		sprite.load(sheet, new short[] { 3, 0, 0, 2, 2, 1, 1, 2, 0, 2, 2, 0, 0, -2, 1, 0, -1, 0, 0 });
		Image screen = sheet(10, 10, WHITE);
		g = screen.getGraphics();
		sprite.draw(g, 5, 5, 1);
		sprite.draw(g, 2, 2, 3);
		sprite.draw(g, 8, 8, -1);
		sprite.draw(g, 2, 8, 2);
		// Frame 1 covers 5..6. Frame 3 wraps to frame 0, drawn at 1..2. Frame -1 also comes out as
		// frame 0's red square at 7..8, which leaves 9,9 white. Frame 2 draws blue at 2..3, 8..9
		// and then red over it at 1..2, 7..8, so 2,8 ends red while 3,9 stays blue.
		assertEquals(BLUE, Phone.pixel(screen, 6, 6));
		assertEquals(RED, Phone.pixel(screen, 1, 1));
		assertEquals(RED, Phone.pixel(screen, 8, 8));
		assertEquals(WHITE, Phone.pixel(screen, 9, 9));
		assertEquals(BLUE, Phone.pixel(screen, 3, 9));
		assertEquals(RED, Phone.pixel(screen, 2, 8));
		// A 28x4 sheet cut into 14 frames gives cells 2 pixels wide. Slot 5 of the last cell is 2,
		// half of its 4-pixel height.
		sprite.setGrid(sheet(28, 4, RED), 14);
		assertEquals(14, sprite.frameCount);
		assertEquals(2, sprite.width(13));
		assertEquals(2, sprite.extent(13, 5));
	}

	@Test
	public void byteTextReplacesTheFirstMatchAndEndsAtZero() {
		// The text starts at offset 1, so it reads a#b#, and replace puts 123 in place of the
		// first # only.
		ByteText text = new ByteText("xa#b#".getBytes(), 1, 4);
		text.replace("123".getBytes(), "#".getBytes());
		assertEquals("a123b#", text.toString());
		// length reports one more than the six characters that toString shows.
		assertEquals(7, text.length());
		// When nothing matches, the text is left as it was.
		text.replace("-".getBytes(), "zz".getBytes());
		assertEquals("a123b#", text.toString());
		text = new ByteText("aab".getBytes(), 0, 3);
		// In aab, the match ab sits at offset 1, so the result is a followed by -.
		text.replace("-".getBytes(), "ab".getBytes());
		assertEquals("a-", text.toString());
		// toText stops at the first zero byte, so c is dropped.
		assertEquals("ab", ByteText.toText(new byte[] { 'a', 'b', 0, 'c' }));
	}

	@Test
	public void fontsAdvanceByGlyphWidthGapAndExtraGapAndStopAtZero() {
		// 94 frames, one for each printable character from '!'. Their widths cycle from 1 to 4,
		// and their x is 0, so every glyph is cut from the left edge of the sheet.
		short[] frames = new short[1 + 6 * 94];
		frames[0] = 94;
		for (int i = 0; i < 94; i++) {
			frames[1 + 6 * i + 2] = (short) (1 + i % 4);
			frames[1 + 6 * i + 3] = 1;
		}
		Sprite glyphs = new Sprite();
		glyphs.load(sheet(4, 1, RED), frames);
		BitmapFont font = new BitmapFont();
		// 10 is the advance for a space and 2 is the gap after each glyph; extraGap is added to
		// that gap. A space advances exactly 10, with no gap.
		font.init(glyphs, 10, 2);
		font.extraGap = -1;
		Image screen = sheet(30, 1, WHITE);
		// 'A' is frame 32, 1 wide, and 'B' frame 33, 2 wide; each is followed by 2 - 1.
		assertEquals(2 + 10 + 3, font.draw(screen.getGraphics(), 0, 0, new byte[] { 'A', ' ', 'B', 0, 'A' }));
		// A is drawn at column 0 and B at columns 12..13, after 2 + 10. Column 15 lies past B, and
		// the final A after the zero byte adds nothing to the returned width.
		assertEquals(RED, Phone.pixel(screen, 0, 0));
		assertEquals(WHITE, Phone.pixel(screen, 1, 0));
		assertEquals(RED, Phone.pixel(screen, 13, 0));
		assertEquals(WHITE, Phone.pixel(screen, 15, 0));
	}

	@Test
	public void timesShowHoursMinutesSecondsAndSignedHundredths() {
		BitmapFont font = new BitmapFont();
		Sprite glyphs = new Sprite();
		// Each of the 94 frames is one pixel wide and the gap is 0, so the returned width equals
		// the number of characters.
		glyphs.setGrid(sheet(94, 1, RED), 94);
		font.init(glyphs, 10, 0);
		Graphics g = sheet(100, 1, WHITE).getGraphics();
		// 100 hours plus 3723000 ms (1 h 2 min 3 s) gives 101:02:03, nine characters long, so the
		// hours run past two digits.
		assertEquals(9, Gfx.drawHms(font, g, 0, 0, 100 * 3600000L + 3723000));
		assertEquals("101:02:03", ByteText.toText(Gfx.digits));
		// 61500 ms shows as 01.50: only the seconds within the minute and the hundredths appear,
		// always with an explicit sign.
		Gfx.drawSigned(font, g, 0, 0, -61500);
		assertEquals("-01.50", ByteText.toText(Gfx.digits));
		Gfx.drawSigned(font, g, 0, 0, 1230);
		assertEquals("+01.23", ByteText.toText(Gfx.digits));
	}

	@Test
	public void emitterIdsWrapAfterTen() {
		Particles particles = new Particles(4);
		for (int i = 1; i <= 11; i++) {
			// Ids run from 1 to 9 and then 0, so the 10th emitter gets 0 and the 11th gets 1
			// again.
			assertEquals(i % 10, particles.addEmitter(0, 0, 0, 0, 100, 10, 1, 0));
		}
	}

	/**
	 * Counts the slots whose life is above zero, which this test uses as its measure of live
	 * particles.
	 */
	private static int alive(Particles particles) {
		int alive = 0;
		for (int i = 0; i < particles.life.length; i++) {
			alive += particles.life[i] > 0 ? 1 : 0;
		}
		return alive;
	}

	@Test
	public void aCountedEmitterSpawnsItsCountThenStops() {
		Particles particles = new Particles(10);
		int emitter = particles.addEmitter(0, 0, 0, 0, 1000, 10, 3, 0);
		for (int i = 0; i < 6; i++) {
			// Six 10 ms steps are enough for all three particles, and once it has emitted them the
			// emitter turns itself off; their 1000 ms life keeps them alive.
			particles.update(10);
		}
		assertEquals(3, alive(particles));
		assertFalse(particles.active[emitter]);
	}

	@Test
	public void aLongStepCatchesUpOnMissedBurstsWhileSlotsLast() {
		Particles particles = new Particles(10);
		particles.addEmitter(0, 0, 0, 0, 10000, 100, -1, 0);
		// A single 450 ms step yields three particles at once, so the bursts missed during the
		// step are made up in one go.
		particles.update(450);
		assertEquals(3, alive(particles));
		// A count of -1 keeps the emitter going, but the pool's ten slots cap it, and freeSlot
		// reports -1 when the pool is full.
		particles.update(1000);
		assertEquals(10, alive(particles));
		assertEquals(-1, particles.freeSlot());
	}

	@Test
	public void particlesMoveByVelocityAndDieWhenTheirLifeRunsOut() {
		Particles particles = new Particles(1);
		particles.addEmitter(11, 21, 0, 0, 100, 10, 1, 0);
		particles.update(10);
		// Positions use 12 fraction bits. The particle spawned in this step has not moved yet.
		assertEquals(11 << 12, particles.posX[0]);
		particles.update(40);
		// Velocity is per second, so a 40 ms step moves the particle by velX * 40 / 1000. Its 100
		// ms life ends within the next 100 ms step.
		assertEquals((11 << 12) + particles.velX[0] * 40 / 1000, particles.posX[0]);
		Image screen = sheet(20, 20, WHITE);
		particles.draw(screen.getGraphics());
		// Emitter units are half pixels.
		assertEquals(RED, Phone.pixel(screen, 5, 10));
		particles.update(100);
		assertEquals(0, alive(particles));
	}

	@Test
	public void eachThemeAnimatesAndScrollsItsLayers() {
		AbstractCanvas.random = new Random(1);
		for (int mode = 0; mode < 4; mode++) {
			BackgroundEffect effect = new BackgroundEffect(240, 320, mode);
			Sprite lines = new Sprite();
			lines.setGrid(sheet(300, 10, BLUE), 3);
			Sprite sprites = new Sprite();
			sprites.setGrid(sheet(240, 10, RED), 24);
			effect.setDrawers(lines, sprites);
			effect.init();
			String still = paint(effect, 0, 0);
			// For each of the four modes, painting twice at the same scroll gives identical
			// pixels, while a scroll of 60, 60 changes them.
			assertEquals(still, paint(effect, 0, 0));
			assertFalse(still.equals(paint(effect, 60, 60)));
			// A long step, so that the theater's moving sprites come round onto its screen.
			effect.update(50000);
			// After the long update, modes 0 to 2 look different at scroll 0, 0. Mode 3 must look
			// the same, because its look depends only on the scroll.
			assertEquals("mode " + mode, mode == 3, still.equals(paint(effect, 0, 0)));
		}
	}

	/**
	 * Renders onto a fresh 240x320 white screen and returns every pixel as one string, so that two
	 * frames can be compared with equals.
	 */
	private static String paint(BackgroundEffect effect, int scrollX, int scrollY) {
		Image screen = sheet(240, 320, WHITE);
		effect.paint(screen.getGraphics(), scrollX, scrollY);
		int[] pixels = new int[240 * 320];
		screen.getRGB(pixels, 0, 240, 0, 0, 240, 320);
		return Arrays.toString(pixels);
	}

	@Test
	public void blendClampsItsFactorAndKeepsChannelsApart() {
		// The factor is clamped to 0..255 and counts in 256ths. So 300 becomes 255, which gives
		// 255 * 255 / 256 = 0xFE per channel, and -5 becomes 0, which leaves the first colour
		// unchanged.
		assertEquals(0xFEFEFE, Gfx.blend(0, WHITE, 300));
		assertEquals(0x102030, Gfx.blend(0x102030, WHITE, -5));
		// At a factor of 128, red falls to 0x7F and green rises to 0x7F, with no carry between the
		// channels.
		assertEquals(0x7F7F00, Gfx.blend(RED, 0x00FF00, 128));
	}

	@Test
	public void fadeInCoversFromOpaqueAndEndsAfterSixteenFrames() {
		Image screen = sheet(4, 4, WHITE);
		Graphics g = screen.getGraphics();
		// The fade lives in shared static state, so it is reset before its frames are counted. Its
		// first frame covers the screen in opaque black.
		Gfx.resetFade();
		Gfx.drawFade(g, true, 0);
		assertEquals(0, Phone.pixel(screen, 0, 0));
		for (int i = 1; i < 15; i++) {
			Gfx.drawFade(g, true, 0);
		}
		assertFalse(Gfx.isFadeDone());
		// The 16th call completes the fade; once it is done, a call with false and a colour leaves
		// that colour on the screen.
		Gfx.drawFade(g, true, 0);
		assertTrue(Gfx.isFadeDone());
		Gfx.drawFade(g, false, RED);
		assertEquals(RED, Phone.pixel(screen, 0, 0));
	}

	@Test
	public void gradientsStepTowardTheSecondColourAndClipTheLastBand() {
		Image screen = sheet(2, 20, WHITE);
		// Black to white over rows 0..15 of a strip 2 pixels wide. Row 0 is already 0x0E, and row
		// 15 stops at 0xFE, one short of white. Row 16 lies outside the 16 rows and stays white.
		Gfx.drawGradient(screen.getGraphics(), 0, WHITE, 1, 0, 0, 2, 16);
		assertEquals(0x0E0E0E, Phone.pixel(screen, 0, 0));
		assertEquals(0xFEFEFE, Phone.pixel(screen, 0, 15));
		assertEquals(WHITE, Phone.pixel(screen, 0, 16));
		screen = sheet(2, 20, WHITE);
		Gfx.drawGradientSegments(screen.getGraphics(), new int[] { 4, 100 }, new int[] { 0, 0, BLUE }, 1, 0, 2, 0,
				10, 5);
		// The start of 5 counts as 0; the second band is cut at 6 of its 100 rows, so it ends
		// 6 / 100 of the way to blue.
		assertEquals(0x00000D, Phone.pixel(screen, 0, 9));
		assertEquals(WHITE, Phone.pixel(screen, 0, 10));
	}

	@Test
	public void directionLinesDrawTheCentreOverFadedNeighbours() {
		Image screen = sheet(10, 10, WHITE);
		// A red line from 2,5 to 7,5, with blue lines one row above and below it and one blue
		// pixel before its start at 1,5. Pixels two rows away are left untouched.
		Gfx.drawDirectionLines(screen.getGraphics(), 2, 5, 7, 5, RED, BLUE);
		assertEquals(RED, Phone.pixel(screen, 4, 5));
		assertEquals(BLUE, Phone.pixel(screen, 4, 4));
		assertEquals(BLUE, Phone.pixel(screen, 4, 6));
		assertEquals(BLUE, Phone.pixel(screen, 1, 5));
		assertEquals(WHITE, Phone.pixel(screen, 4, 3));
	}
}
