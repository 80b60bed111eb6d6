/*
 * Keeps an image and a frame table: a header short, then six shorts per frame giving source x, y,
 * width, height and anchor x, y. load fills the table from stored data and setGrid fills it from a
 * uniform grid. draw and extent then look entries up by frame index, where a first value of -2
 * marks a frame that names other frames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	public Image image;
	private short[] frames;
	public int frameCount;

	// The low 10 bits of the header hold the frame count. Type 2 data is
	// expanded to six values per frame; bit 11 marks packed entries.
	public final void load(Image image, short[] frames) {
		this.image = image;
		// A header with no bits above the low 10 is taken as an already expanded table.
		if ((frames[0] & 1023) == frames[0]) {
			this.frames = frames;
			frameCount = frames[0];
		} else {
			frameCount = frames[0] & 1023;
			this.frames = new short[1 + 6 * frameCount];
			// Only type 2 is expanded; any other type leaves the new table zeroed.
			if (frames[0] >> 12 == 2) {
				boolean compress = (frames[0] >> 11 & 1) == 1;
				for (int i = 1, frame = 0; frame < frameCount; frame++) {
					// A -1 entry uses one input short and leaves that frame all zero.
					if (frames[i] == -1) {
						i++;
					} else if (compress && frames[i] != -2) {
						int j = 6 * frame + 1;
						this.frames[j++] = (short) (frames[i] >> 8 & 255);
						this.frames[j++] = (short) (frames[i] & 255);
						this.frames[j++] = (short) (frames[i + 1] >> 8 & 255);
						this.frames[j++] = (short) (frames[i + 1] & 255);
						// Anchor bytes are stored offset by 128, so 0x8070 gives anchors 0 and
						// -16.
						this.frames[j++] = (short) ((frames[i + 2] >> 8 & 255) - 128);
						this.frames[j++] = (short) ((frames[i + 2] & 255) - 128);
						i += 3;
					} else {
						int j = 6 * frame + 1;
						this.frames[j++] = frames[i];
						this.frames[j++] = frames[i + 1];
						this.frames[j++] = frames[i + 2];
						this.frames[j++] = frames[i + 3];
						this.frames[j++] = frames[i + 4];
						this.frames[j++] = frames[i + 5];
						i += 6;
					}
				}
			}
		}
	}

	public final void setGrid(Image image, int cellW, int cellH, int cellX,
			int cellY) {
		this.image = image;
		int spritesPerLine = image.getWidth() / cellW;
		int lines = image.getHeight() / cellH;
		frameCount = spritesPerLine * lines;
		frames = new short[1 + 6 * frameCount];
		frames[0] = (short) frameCount;
		for (int frameNum = 0; frameNum < frameCount; frameNum++) {
			int baseOffset = 1 + 6 * frameNum;
			// Cells run row by row: with 4 cells per line, frame 5 sits at x = cellW, y = cellH.
			int x = frameNum % spritesPerLine * cellW;
			int y = frameNum / spritesPerLine * cellH;
			frames[baseOffset++] = (short) x;
			frames[baseOffset++] = (short) y;
			frames[baseOffset++] = (short) cellW;
			frames[baseOffset++] = (short) cellH;
			frames[baseOffset++] = (short) cellX;
			frames[baseOffset] = (short) cellY;
		}
	}

	public final void setGrid(Image image, int nColumns) {
		setGrid(image, nColumns, 1);
	}

	private void setGrid(Image image, int nColumns, int nRows) {
		// With one row this is the image width over nColumns, and the anchor goes to the cell
		// centre.
		int cellW = image.getWidth() / (nColumns / nRows);
		int cellH = image.getHeight() / nRows;
		setGrid(image, cellW, cellH, cellW >> 1, cellH >> 1);
	}

	public final void draw(Graphics g, int x, int y, int frame) {
		draw(g, x, y, frame, 0);
	}

	// A frame starting with -2 is composed of up to five other frames.
	public final void draw(Graphics g, int x, int y, int frame, int transform) {
		if (image == null)
			return;
		// Out-of-range frames wrap, so frame 7 of 5 draws frame 2, and negative frames clamp to 0.
		if (frame >= frameCount)
			frame %= frameCount;
		else if (frame < 0)
			frame = 0;
		int i = 1 + 6 * frame;
		int sx, sy, sw, sh, cx, cy;
		if ((sx = frames[i++]) == -2) {
			for (int j = i; j < i + 6 - 1; j++) {
				if ((frame = frames[j]) == -1)
					return;
				// Members are drawn at the same point without the transform.
				draw(g, x, y, frame);
			}
			return;
		}
		sy = frames[i++];
		sw = frames[i++];
		sh = frames[i++];
		cx = frames[i++];
		cy = frames[i];
		// The TOP | LEFT anchor puts the region's top-left at the point minus the frame's anchor.
		g.drawRegion(image, sx, sy, sw, sh, transform, x - cx, y - cy, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * side picks one of the six values, so 2 is width and 3 is height; a composite takes every
	 * side except height from its first member.
	 */
	public final int extent(int frame, int side) {
		int i = 1 + 6 * frame;
		int extent = frames[i + side];
		if (frames[i] == -2) {
			switch (side) {
			case 3:
				// A composite's height spans from the highest member top (-anchor y) to the lowest
				// bottom; members of height 10 with anchor 5 and height 4 with anchor 8 span -8 to
				// 5, giving 13.
				int min = -extent(frames[i + 1], 5);
				int max = min + extent(frames[i + 1], 3);
				for (int j = 2; j < 6 && frames[i + j] != -1; j++) {
					int negY = -extent(frames[i + j], 5);
					int height = negY + extent(frames[i + j], 3);
					if (negY < min)
						min = negY;
					if (max < height)
						max = height;
				}
				extent = max - min;
				break;
			default:
				extent = extent(frames[i + 1], side);
				break;
			}
		}
		return extent;
	}

	public final int width(int frame) {
		return extent(frame, 2);
	}

	public final int height(int frame) {
		return extent(frame, 3);
	}
}
