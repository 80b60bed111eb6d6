package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A bitmap font over a sprite: glyph frame = byte - 33, so '!' is frame 0.
 */
public final class BitmapFont {
	private Sprite glyphs;
	private int spaceWidth;
	private int gap;
	// Added to the gap between glyphs; -1 draws them one pixel closer.
	public int extraGap;

	// Takes the glyphs, the width of a space and the gap between glyphs.
	public final void init(Sprite glyphs, int spaceWidth, int gap) {
		this.glyphs = glyphs;
		this.spaceWidth = spaceWidth;
		this.gap = gap;
	}

	// Draws text up to its first zero byte from x, y and returns the width drawn.
	public final int draw(Graphics g, int x, int y, byte[] text) {
		int width = 0;
		for (int i = 0; i < text.length && text[i] != 0; i++) {
			if (text[i] == ' ') {
				width += spaceWidth;
			} else {
				glyphs.draw(g, x + width, y, text[i] - 33);
				width += glyphs.width(text[i] - 33) + gap + extraGap;
			}
		}
		return width;
	}
}
