/*
 * Static drawing helpers: converting 12-bit fixed-point coordinates to half-scale screen pixels, a
 * sine wobble tied to play time, per-channel RGB blending, alpha fills, banded vertical gradients,
 * icons, a screen fade and time readouts. setMode swaps the static background theme, releasing the
 * old mode's two sprite resources through the shared loader before loading and attaching the new
 * pair. loadResources must run before drawIcon, which reads the static icons sprite it fills. The
 * fade counter and the digit buffer are static, so every caller shares them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Gfx {

    public Particles particles;
    /**
     * Five (dx, dy) pairs read by drawDirectionLines: four one-pixel shifts, then (0, 0) last.
     */
    public static final byte[] OFFSETS = {0, 1, 0, -1, -1, 0, 1, 0, 0, 0};

    public int cursor;

    public int state;

    public View view;

    public static BackgroundEffect theme;

    public static BitmapFont smallFont;

    public static BitmapFont bigFont;

    public static Sprite icons;

    /**
     * Counts down from 255 to 0 as drawFade runs; resetFade restarts it.
     */
    public static int fade = 255;

    /**
     * Shared, zero-terminated text buffer overwritten by each time formatter, so its contents last
     * only until the next call.
     */
    public static byte[] digits = new byte[10];

    public static final int FRACTION_BITS = 12;

    /**
     * Drops the 12 fraction bits, then halves: 10 << 12 = 40960 gives 10, then 20 >> 2 = 5.
     */
    public static final int fixedToScreen(int x) {
        return (x >> FRACTION_BITS) * 2 >> 2;
    }

    public static final int pixelToScreen(int x) {
        return fixedToScreen(x << FRACTION_BITS);
    }

    /**
     * Gives this instance a pool of 100 particle slots.
     */
    public final void init() {
        particles = new Particles(100);
    }

    public static void loadResources() {
        icons = new Sprite();
        // Called before any drawIcon, which draws frames from this sprite.
        icons.setGrid(AbstractCanvas.loader.getImage(813542647500065L), 14);

        bigFont = new BitmapFont();
        bigFont.init(AbstractCanvas.loader.getSprite(807190983942735L), 10, 0);
        bigFont.extraGap = -1;

        smallFont = new BitmapFont();
        smallFont.init(AbstractCanvas.loader.getSprite(796923253132835L), 10, 0);
    }

    public static int wave(int phase, int amplitude, int speed) {
        // Uses MonkeyCanvas.playTime, so calls with the same phase and speed in one frame return
        // the same offset.
        return wave(phase, amplitude, speed, MonkeyCanvas.playTime);
    }

    public static int wave(int phase, int amplitude, int speed, long time) {
        // The phase and time terms are scaled, then multiplied by speed and shifted back by
        // FRACTION_BITS before taking an index.
        int idx = (int) (((time % 1844674407370955l * 5000l) + phase * 10000000l) * speed >> FRACTION_BITS);
        // The modulo keeps the index below 25736 before the sine lookup; the fixed-point sine is
        // scaled by amplitude and converted back to an int.
        return FixedMath.toInt(FixedMath.sin(idx % 25736) * amplitude);
    }

    /**
     * Interpolates each 8-bit channel of a toward b by p/256, with p clamped to 0..255, so p = 255
     * stops one step short of b; bits above 24 are dropped. Example: a = 0x000000, b = 0xFF0000, p
     * = 128 gives 255 * 128 >> 8 = 127, so 0x7F0000.
     */
    public static int blend(int a, int b, int p) {

        int a0, a1, a2;
        int b0, b1, b2;
        int c0, c1, c2;
        a0 = (a >> 16) & 0xFF;
        a1 = (a >> 8) & 0xFF;
        a2 = a & 0xFF;

        b0 = (b >> 16) & 0xFF;
        b1 = (b >> 8) & 0xFF;
        b2 = b & 0xFF;

        c0 = b0 - a0;
        c1 = b1 - a1;
        c2 = b2 - a2;
        if (p > (1 << 8) - 1) {
            p = (1 << 8) - 1;
        } else if (p < 0) {
            p = 0;
        }

        return (((a0 + ((c0 * p) >> 8)) & 0xFF) << 16)
                + (((a1 + ((c1 * p) >> 8)) & 0xFF) << 8)
                + ((a2 + ((c2 * p) >> 8)) & 0xFF);
    }

    public static void drawAlphaRect(Graphics g, int c, int alpha, int width, int height) {
        // Puts alpha in the top byte over the RGB value for drawRGB with processing of alpha
        // enabled.
        int clr = ((alpha & 0xFF) << 24) + c;
        int[] pixels = new int[width];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = clr;
        }
        // A scan length of 0 makes drawRGB reuse the same single row for every line, so one
        // width-sized array fills the whole height starting at the origin.
        g.drawRGB(pixels, 0, 0, 0, 0, width, height, true);
    }

    /**
     * Draws stacked gradient bands: stops[i] is the height of band i, blending gradientColors[i]
     * into gradientColors[i + 1]. start is the top of the first band and is clamped to 0 or above
     * the origin, like a scroll offset. Bands ending at or above y are skipped, and the loop stops
     * once a band begins below h.
     */
    public static void drawGradientSegments(Graphics g, int[] stops, int[] gradientColors, int quant, int x, int w, int y, int h, int start) {
        if (start > 0) {
            start = 0;
        }
        int c1, c2;
        int c;
        int l;
        l = start;
        for (int i = 0; i < gradientColors.length - 1; i++) {
            if (l > h) {
                break;
            }
            c = stops[i];
            if (l + c > y) {
                c1 = gradientColors[i];
                c2 = gradientColors[i + 1];
                if (l + c > h) {
                    // Cuts the last band at h and ends it on the colour it would reach there: with
                    // h - l = 50 and stops[i] = 100, (50 << 12) / 100 = 2048, >> 4 = 128, halfway
                    // between the two colours.
                    c2 = Gfx.blend(c1, c2, ((h - l) << FRACTION_BITS) / stops[i] >> 4);
                    c = h - l;
                }
                Gfx.drawGradient(g, c1, c2, quant, x, l, w, c);
            }
            l += stops[i];
        }

    }

    /**
     * Fills h rows in bands of quant rows each. dfactor is the per-row step of an 8.8 blend
     * weight: for h = 255, (255 << 12) / 255 = 4096, >> 4 = 256, so the weight after row k is k
     * and reaches 255 at the bottom. Each band advances the weight before drawing, so the first
     * band is already one step past c1. When h is not a multiple of quant, the last band runs past
     * y + h.
     */
    public static void drawGradient(Graphics g, int c1, int c2, int quant, int x, int y, int w, int h) {
        if (h == 0) {
            return;
        }
        int factor;
        int dfactor;
        int px;
        int py;
        py = y;

        factor = ((1 << 8) - 1) << FRACTION_BITS;
        dfactor = factor / h >> 4;


        factor = 0;

        if (quant <= 0) {
            // A non-positive quant would keep py from advancing and never end the loop.
            quant = 1;
        }
        while (py < y + h) {
            factor += dfactor * quant;
            g.setColor(Gfx.blend(c1, c2, factor >> 8));
            g.fillRect(x, py, w, quant);
            py += quant;
        }


    }

    public static void drawIcon(Graphics g, int x, int y, int progress_color, int icon) {
        int progress_size = 4;

        // Icons 0..7 sit on an 8x8 square in progress_color, centred on x with its top 4 pixels
        // above y.
        if (icon < 8) {
            g.setColor(progress_color);
            g.fillRect(x - 4, y - progress_size, 8, 8);
        }
        // Icons 8..11 oscillate by up to 3 pixels on x (8 and 9, opposite signs) or on y (10 and
        // 11).
        if (icon >= 8) {
            int shift = Gfx.wave(0, 3, 30);
            switch (icon) {
                case 8:
                    x -= shift;
                    break;
                case 9:
                    x += shift;
                    break;
                case 10:
                    y += shift;
                    break;
                case 11:
                    y -= shift;
                    break;
            }
        }

        icons.draw(g, x, y, icon);


    }

    public static boolean isFadeDone() {
        if (fade == 0) {
            return true;
        } else {
            return false;
        }
    }

    public static void resetFade() {
        fade = 255;
    }

    /**
     * The overlay alpha is fade for a fade-in and 255 - fade for a fade-out. fade drops by 16 only
     * after a rect is drawn, so from 255 it reaches 0 on the 16th drawing call (255 - 15 * 16 =
     * 15, then clamped).
     */
    public static void drawFade(Graphics g, boolean in, int c) {

        int alpha;
        alpha = in ? fade : 255 - fade;
        if (alpha <= 0) {
            return;
        }

        drawAlphaRect(g, c, alpha, g.getClipWidth(), g.getClipHeight());
        if (fade > 0) {
            fade -= 16;
        }
        if (fade < 0) {
            fade = 0;
        }
    }

    public static void setMode(int w, int h, int mode, boolean animate) {
        // Reselecting the current mode only calls theme.init() and skips reloading resources.
        if (theme != null && mode == theme.mode) {
            theme.init();
            theme.mode = mode;
            return;
        }

        ResourceLoader loader = AbstractCanvas.loader;
        long[] keys = null;

        // Frees the two sprites held by the outgoing mode, then steps the loader twice so the
        // release is processed; any error from stepping is ignored.
        if (theme != null) {
            switch (theme.mode) {
                case BackgroundEffect.crazy:
                    loader.remove(170637709551775L);
                    loader.remove(163021426557837L);
                    break;
                case BackgroundEffect.bathroom:
                    loader.remove(146334848379573L);
                    loader.remove(136675487434735L);
                    break;
                case BackgroundEffect.theater:

                    loader.remove(195056237309287L);
                    loader.remove(181867437617195L);
                    break;
            }
            try {
                loader.step();
                loader.step();
            } catch (Throwable t) {
            }
        }

        keys = new long[2];
        switch (mode) {
            case BackgroundEffect.crazy:
                keys[0] = 170637709551775L;
                keys[1] = 163021426557837L;
                break;
            case BackgroundEffect.bathroom:
                keys[0] = 146334848379573L;
                keys[1] = 136675487434735L;
                break;
            case BackgroundEffect.theater:
                keys[0] = 195056237309287L;
                keys[1] = 181867437617195L;
                break;
        }

        // When not animating, the new pair is loaded at once by stepping the loader three times,
        // so getSprite below can find it.
        if (!animate) {
            loader.load(keys);
            loader.step();
            loader.step();
            loader.step();
        }

        theme = new BackgroundEffect(w, h, mode);

        Sprite lines = new Sprite();
        Sprite sprites = new Sprite();

        // For a mode other than the three listed, lines and sprites stay as the freshly built
        // Sprite objects.
        switch (mode) {
            case BackgroundEffect.crazy:
                lines = loader.getSprite(170637709551775L);
                sprites = loader.getSprite(163021426557837L);
                break;
            case BackgroundEffect.bathroom:
                lines = loader.getSprite(146334848379573L);
                sprites = loader.getSprite(136675487434735L);
                break;
            case BackgroundEffect.theater:
                lines = loader.getSprite(195056237309287L);
                sprites = loader.getSprite(181867437617195L);
                break;
        }

        theme.setDrawers(lines, sprites);
        theme.init();

        theme.mode = mode;



    }

    /**
     * Draws the four one-pixel-shifted copies in the faded colour first and the unshifted line
     * last in the main colour, so the main line sits on top of a halo.
     */
    public static void drawDirectionLines(Graphics g, int from_x, int from_y, int to_x, int to_y, int color, int faded) {
        for (int i = 0; i < OFFSETS.length; i += 2) {
            if (i == OFFSETS.length - 2) {
                g.setColor(color);
            } else {
                g.setColor(faded);
            }
            g.drawLine(from_x + OFFSETS[i], from_y + OFFSETS[i + 1], to_x + OFFSETS[i], to_y + OFFSETS[i + 1]);
        }

    }

    /**
     * Formats as hhh:mm:ss; hours keep only three digits, so 1000 hours shows 000. Example:
     * 3725000 ms gives 001:02:05. Returns whatever font.draw returns.
     */
    public static int drawHms(BitmapFont font, Graphics g, int x, int y, long time) {
        int sec, min, hour;

        sec = (int) (time / 1000 % 60);
        min = (int) (time / 60000 % 60);
        hour = (int) (time / 3600000);

        digits[0] = (byte) ('0' + hour / 100 % 10);
        digits[1] = (byte) ('0' + hour / 10 % 10);
        digits[2] = (byte) ('0' + hour % 10);
        digits[3] = (byte) (':');
        digits[4] = (byte) ('0' + min / 10 % 10);
        digits[5] = (byte) ('0' + min % 10);
        digits[6] = (byte) (':');
        digits[7] = (byte) ('0' + sec / 10 % 10);
        digits[8] = (byte) ('0' + sec % 10);
        digits[9] = (byte) (0);

        return font.draw(g, x, y, digits);
    }

    /**
     * Formats as mm:ss.cc, with hours dropped and minutes taken mod 60. The last two digits are
     * tenths and hundredths: 83456 ms gives 01:23.45.
     */
    public static int drawMs(BitmapFont font, Graphics g, int x, int y, long time) {
        int sec, min;

        sec = (int) (time / 1000 % 60);
        min = (int) (time / 60000 % 60);

        digits[0] = (byte) ('0' + min / 10 % 10);
        digits[1] = (byte) ('0' + min % 10);
        digits[2] = (byte) (':');
        digits[3] = (byte) ('0' + sec / 10 % 10);
        digits[4] = (byte) ('0' + sec % 10);
        digits[5] = (byte) ('.');

        digits[6] = (byte) ('0' + (time / 100) % 10);
        digits[7] = (byte) ('0' + (time / 10) % 10);
        digits[8] = (byte) (0);

        return font.draw(g, x, y, digits);
    }

    /**
     * Writes a sign and then ss.cc, keeping only the seconds within the minute: -1250 ms gives
     * -01.25.
     */
    public static int drawSigned(BitmapFont font, Graphics g, int x, int y, long time) {
        int sec;

        if (time < 0) {
            digits[0] = (byte) ('-');
            time = -time;
        } else {
            digits[0] = (byte) ('+');
        }
        sec = (int) (time / 1000 % 60);

        digits[1] = (byte) ('0' + sec / 10 % 10);
        digits[2] = (byte) ('0' + sec % 10);
        digits[3] = (byte) ('.');
        digits[4] = (byte) ('0' + (time / 100) % 10);
        digits[5] = (byte) ('0' + (time / 10) % 10);
        digits[6] = (byte) (0);

        return font.draw(g, x, y, digits);
    }
}
