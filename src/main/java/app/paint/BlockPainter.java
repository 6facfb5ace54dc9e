/*
 * Paints a progress wipe over a rectangle split into a grid of cells, using the value and limit
 * that CommandStepper advances. Cell size comes from setCellSize or setDivisions. draw passes the
 * current value and limit to paintTiles, which picks one of seven fill patterns by mode and scales
 * each filled rectangle to value/limit of one cell. Drawing is clipped to the rectangle, so cells
 * that overhang its far edge are cut off.
 */
package app.paint;

import app.game.Draw;

import javax.microedition.lcdui.Graphics;

public class BlockPainter extends CommandStepper {

	protected int originX;
	protected int originY;
	protected int width;
	protected int height;
	protected int rows;
	protected int columns;
	protected int cellWidth;
	protected int cellHeight;
	protected byte mode;

	public BlockPainter(int x, int y, int width, int height) {
		this.originX = x;
		this.originY = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Takes the vertical count first; for example, width 120 split into 4 columns gives cells 30
	 * wide.
	 */
	public void setDivisions(int divisionCountY, int divisionCountX) {
		setCellSize(width / divisionCountX, height / divisionCountY);
	}

	public void setCellSize(int cellWidth, int cellHeight) {
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.columns = width / this.cellWidth;
		this.rows = height / this.cellHeight;
		// Partial cells round the count up: width 100 with 30-wide cells gives 3 full columns plus
		// a 10-pixel remainder, so 4 columns.
		if (width % this.cellWidth != 0) {
			this.columns++;
		}
		if (height % this.cellHeight != 0) {
			this.rows++;
		}
	}

	public void setMode(byte mode) {
		this.mode = mode;
	}

	public void draw(Graphics g) {
		paintTiles(g, getValue(), getLimit());
	}

	public void paintTiles(Graphics graphics, int value, int limit) {
		// Zero or negative progress draws nothing, and the division by limit below is skipped.
		if (value <= 0) {
			return;
		}

		int rows = this.rows; // the single-row modes count on copies, not on setCellSize's grid
		int columns = this.columns;
		switch (mode) {
		case 0:
			rows = 1;
			break;
		case 1:
			columns = 1;
			break;
		case 4:
			rows = 1;
			columns = 2;
			break;
		case 5:
			rows = 2;
			columns = 1;
			break;
		}

		// Fill size is a fraction of one cell, not of the whole area: value 5 of limit 10 with
		// 30-pixel cells gives 15.
		int edgeWidth = (value * cellWidth) / limit;
		int edgeHeight = (value * cellHeight) / limit;

		// Every branch falls through to popClip, so the clip pushed here is always popped; a mode
		// outside 0 to 6 draws nothing.
		Draw.pushClip(graphics);

		graphics.setClip(originX, originY, width, height);

		switch (mode) {
		case 0: // full-height bars growing across each column
			int x = originX;
			int y = originY;
			for (int i = 0; i < columns; i++) {
				graphics.fillRect(x, y, edgeWidth, this.height);
				x += cellWidth;
			}
			break;
		case 1: // full-width bars growing down each row
			x = originX;
			y = originY;
			for (int i = 0; i < rows; i++) {
				graphics.fillRect(x, y, width, edgeHeight);
				y += cellHeight;
			}
			break;
		case 2: // every cell grows from its top-left corner
			y = originY;
			for (int i = 0; i < rows; i++) {
				x = originX;
				for (int j = 0; j < columns; j++) {
					graphics.fillRect(x, y, edgeWidth, edgeHeight);
					x += cellWidth;
				}
				y += cellHeight;
			}
			break;
		case 3: // every cell grows from its centre
			int offsetX = cellWidth >> 1;
			int offsetY = cellHeight >> 1;
			int halfWidth = edgeWidth >> 1;
			int halfHeight = edgeHeight >> 1;
			y = originY + offsetY;
			for (int i = 0; i < rows; i++) {
				x = originX + offsetX;
				for (int j = 0; j < columns; j++) {
					graphics.fillRect(x - halfWidth, y - halfHeight, edgeWidth, edgeHeight);
					x += cellWidth;
				}
				y += cellHeight;
			}
			break;
		case 4: // two bars closing in from left and right
			// Bar width scales with cellWidth, so at full progress the two bars meet only when
			// cellWidth is half of width, as setDivisions with two columns gives.
			graphics.fillRect(originX, originY, edgeWidth, this.height);
			graphics.fillRect(originX + this.width - edgeWidth, originY, edgeWidth, this.height);
			break;
		case 5: // two bars closing in from top and bottom
			graphics.fillRect(originX, originY, this.width, edgeHeight);
			graphics.fillRect(originX, originY + this.height - edgeHeight, this.width, edgeHeight);
			break;
		case 6: // every cell grows from its bottom-right corner
			y = originY + cellHeight;
			for (int i = 0; i < rows; i++) {
				x = originX + cellWidth;
				for (int j = 0; j < columns; j++) {
					graphics.fillRect(x - edgeWidth, y - edgeHeight, edgeWidth, edgeHeight);
					x += cellWidth;
				}
				y += cellHeight;
			}
			break;
		}

		Draw.popClip(graphics);
	}

}
