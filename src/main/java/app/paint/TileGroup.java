/*
 * Stacks full-width ProgressTiles down the screen and splits one stepper's progress across them in
 * turn, bottom tile first, alternating fill mode per row. setCellSize must run before advance,
 * because span comes from the tiles' grids.
 */
package app.paint;

import app.game.GameCanvas;

import javax.microedition.lcdui.Graphics;

public class TileGroup extends CommandStepper {

	ProgressTile[] cells;

	public TileGroup(int tiles) {
		int cellWidth = GameCanvas.screenWidth;
		int cellHeight = GameCanvas.screenHeight / tiles;
		int x = 0;
		int y = 0;
		cells = new ProgressTile[tiles];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = new ProgressTile(x, y, cellWidth, cellHeight);
			// alternate rows fill from opposite sides
			if (i % 2 == 0) {
				cells[i].setMode((byte) 2);
			} else {
				cells[i].setMode((byte) 3);
			}
			y += cellHeight;
		}
	}

	public void setCellSize(int cellWidth, int cellHeight) {
		for (int i = 0; i < cells.length; i++) {
			cells[i].setCellSize(cellWidth, cellHeight);
		}
	}

	public void advance() {
		if (isReady()) {
			return;
		}
		super.advance();
		int limit = getLimit();
		int length = cells.length;
		int span = cells[0].getSpan();
		for (int i = 0; i < length; i++) {
			// Tile i starts only after the tiles below it fill: with 3 tiles, span 8 and value 12
			// of 24, the total is 12, so the tiles get -4, 4 and 12 and draw empty, partly filled
			// and full.
			int step = (getValue() * span * length) / limit - span * (length - i - 1);
			cells[i].setProgress(step);
		}
	}

	public void draw(Graphics g) {
		for (int i = 0; i < cells.length; i++) {
			cells[i].draw(g);
		}
	}

}
