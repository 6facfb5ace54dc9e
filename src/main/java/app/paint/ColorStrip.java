/*
 * Holds a fixed-length array of ARGB colours that can be filled with linear gradients and drawn as
 * bands of one-pixel lines, one array entry per line. setColorRange rewrites only the RGB bits of
 * each entry and setAlphaRange only the alpha byte, so the two can be layered in either order. The
 * horizontal flag chooses the drawing path. When it is set, lines go through Graphics.setColor and
 * drawLine, which ignore the alpha byte in MIDP. Otherwise they go through Draw's line helpers
 * with the full ARGB value.
 */
package app.paint;

import app.game.Draw;

import javax.microedition.lcdui.Graphics;

public class ColorStrip {

	private int[] colors;
	private boolean horizontal;

	public ColorStrip(int length, boolean horizontal) {
		colors = new int[length];
		this.horizontal = horizontal;
	}

	public int getLength() {
		return colors.length;
	}

	public void setEndColors(int startColor, int endColor) {
		setColorRange(0, getLength() - 1, startColor, endColor);
	}

	/**
	 * Indices are inclusive and must lie inside the array; each entry keeps its own alpha.
	 */
	public void setColorRange(int startIndex, int endIndex, int startColor, int endColor) {
		if (startColor != endColor) {
			int redStart = ArgbUtil.red(startColor);
			int greenStart = ArgbUtil.green(startColor);
			int blueStart = ArgbUtil.blue(startColor);

			int redEnd = ArgbUtil.red(endColor);
			int greenEnd = ArgbUtil.green(endColor);
			int blueEnd = ArgbUtil.blue(endColor);

			int rowCount = endIndex - startIndex + 1;
			int redDelta = redEnd - redStart;
			int greenDelta = greenEnd - greenStart;
			int blueDelta = blueEnd - blueStart;

			// A one-entry range takes the start colour, which also avoids dividing by rowCount - 1
			// = 0.
			if (rowCount == 1) {
				int r = redStart;
				int g = greenStart;
				int b = blueStart;
				int a = ArgbUtil.alpha(colors[startIndex]);
				colors[startIndex] = ArgbUtil.packArgb(r, g, b, a);
			} else {
				int j = startIndex;
				for (int i = 0; i < rowCount; i++) {
					// Linear interpolation with truncating division: red 0 to 100 over 5 entries
					// gives 0, 25, 50, 75, 100, so both ends get their colours exactly.
					int r = redStart + (i * redDelta) / (rowCount - 1);
					int g = greenStart + (i * greenDelta) / (rowCount - 1);
					int b = blueStart + (i * blueDelta) / (rowCount - 1);
					int a = ArgbUtil.alpha(colors[j]);
					colors[j] = ArgbUtil.packArgb(r, g, b, a);
					j++;
				}
			}
		} else {
			for (int i = startIndex; i <= endIndex; i++) {
				colors[i] = ArgbUtil.packArgb(ArgbUtil.red(startColor), ArgbUtil.green(startColor),
						ArgbUtil.blue(startColor), ArgbUtil.alpha(colors[i]));
			}
		}
	}

	public void setEndAlphas(int startAlpha, int endAlpha) {
		setAlphaRange(0, getLength() - 1, startAlpha, endAlpha);
	}

	public void setAlphaRange(int startIndex, int endIndex, int startAlpha, int endAlpha) {
		int rowCount = endIndex - startIndex + 1;
		int deltaAlpha = endAlpha - startAlpha;
		// Same single-entry guard as setColorRange; the alpha ramp below truncates the same way.
		if (rowCount == 1) {
			int r = ArgbUtil.red(colors[startIndex]);
			int g = ArgbUtil.green(colors[startIndex]);
			int b = ArgbUtil.blue(colors[startIndex]);
			colors[startIndex] = ArgbUtil.packArgb(r, g, b, startAlpha);
		} else {
			int j = startIndex;
			for (int i = 0; i < rowCount; i++) {
				int r = ArgbUtil.red(colors[j]);
				int g = ArgbUtil.green(colors[j]);
				int b = ArgbUtil.blue(colors[j]);
				int a = startAlpha + (i * deltaAlpha) / (rowCount - 1);
				colors[j] = ArgbUtil.packArgb(r, g, b, a);
				j++;
			}
		}
	}

	public void drawHorizontalBand(Graphics g, int screenX, int screenY, int width, int height, int colorOffset,
			boolean reversed) {
		if (width <= 0 || height <= 0) {
			return;
		}
		int x0 = screenX;
		int x1 = screenX + width - 1;
		int y = screenY;
		// colorOffset through colorOffset + height - 1 must be valid indices; reversed walks them
		// from the last back to colorOffset.
		int colorIndex = colorOffset;
		int step = 1;
		if (reversed) {
			colorIndex = colorOffset + height - 1;
			step = -step;
		}
		for (int i = 0; i < height; i++) {
			if (horizontal) {
				g.setColor(colors[colorIndex]);
				g.drawLine(x0, y, x1, y);
			} else {
				Draw.drawHorizontalLine(g, x0, x1, y, colors[colorIndex]);
			}
			y++;
			colorIndex += step;
		}
	}

	public void drawVerticalBand(Graphics g, int screenX, int screenY, int width, int height, int colorOffset,
			boolean reversed) {
		if (width <= 0 || height <= 0) {
			return;
		}
		int y0 = screenY;
		int y1 = screenY + height - 1;
		int x = screenX;
		int colorIndex = colorOffset;
		int step = 1;
		if (reversed) {
			colorIndex = colorOffset + width - 1;
			step = -step;
		}
		for (int i = 0; i < width; i++) {
			if (horizontal) {
				g.setColor(colors[colorIndex]);
				g.drawLine(x, y0, x, y1);
			} else {
				Draw.drawVerticalLine(g, x, y0, y1, colors[colorIndex]);
			}
			x++;
			colorIndex += step;
		}
	}

	public void drawHorizontalStrip(Graphics g, int screenX, int screenY, int width, boolean reversed) {
		// The band height is the array length, so each stored colour paints exactly one row.
		drawHorizontalBand(g, screenX, screenY, width, getLength(), 0, reversed);
	}

	public void drawVerticalStrip(Graphics g, int screenX, int screenY, int height, boolean reversed) {
		drawVerticalBand(g, screenX, screenY, getLength(), height, 0, reversed);
	}

	public int colorAt(int index) {
		return colors[index];
	}

}
