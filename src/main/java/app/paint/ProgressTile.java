/*
 * Draws a grid of cells filled as a diagonal staircase, each row one cell behind its neighbour.
 * setCellSize builds the grids and masks. advance turns the stepper's value into a step from 0 to
 * span, and updateFill rebuilds the filled and edges masks for the mode. draw paints filled cells
 * at full size and each row's leading edge cell inset. Mode picks the starting row and side,
 * replacing BlockPainter's patterns.
 */
package app.paint;

import app.game.Draw;
import app.game.Grid;
import app.game.Rect;

import javax.microedition.lcdui.Graphics;

public class ProgressTile extends BlockPainter {

	private int step;
	private int span;
	private Grid primaryGrid;
	private Grid secondaryGrid;
	private boolean[][] filled;
	private boolean[][] edges;

	public ProgressTile(int x, int y, int width, int height) {
		super(x, y, width, height);
	}

	public void setCellSize(int cellWidth, int cellHeight) {
		super.setCellSize(cellWidth, cellHeight);
		// At step = span, the row that starts last still gets columns + 1, so the whole grid is
		// filled.
		span = rows + columns;
		step = 0;
		primaryGrid = new Grid(rows, columns);
		primaryGrid.setCellSize(cellWidth, cellHeight);
		primaryGrid.setOffset(originX, originY);

		secondaryGrid = new Grid(rows, columns);
		// Edge cells are drawn 4 pixels smaller, starting 2 pixels in from the origin.
		secondaryGrid.setCellSize(cellWidth - 4, cellHeight - 4);
		secondaryGrid.setOffset(originX + 2, originY + 2);
		secondaryGrid.setDelta(4, 4);

		filled = new boolean[rows][columns];
		edges = new boolean[rows][columns];
	}

	public int getSpan() {
		return span;
	}

	private void clearMask(boolean[][] mask) {
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				mask[y][x] = false;
			}
		}
	}

	private void fillFromStart(int value) {
		clearMask(filled);
		clearMask(edges);

		for (int y = 0; y < rows; y++) {
			// Each row lags the one before by a cell: with 2 rows, 3 columns and step 2, row 0
			// fills two cells with an edge at column 2, and row 1 fills one cell with an edge at
			// column 1.
			int pos = Math.min(value, columns);
			for (int x = 0; x < pos; x++) {
				filled[y][x] = true;
			}
			// No edge is marked when a row is empty or already full.
			if (pos > 0 && pos < columns) {
				edges[y][pos] = true;
			}
			value--;
			if (value < 0) {
				value = 0;
			}
		}
	}

	private void fillFromEnd(int value) {
		clearMask(filled);
		clearMask(edges);

		for (int y = rows - 1; y >= 0; y--) {
			int pos = Math.min(value, columns);
			for (int x = 0; x < pos; x++) {
				filled[y][x] = true;
			}
			if (pos > 0 && pos < columns) {
				edges[y][pos] = true;
			}
			value--;
			if (value < 0) {
				value = 0;
			}
		}
	}

	private void fillFromStartMirrored(int value) {
		clearMask(filled);
		clearMask(edges);

		for (int y = 0; y < rows; y++) {
			int pos = Math.min(value, columns);
			for (int x = 0; x < pos; x++) {
				filled[y][columns - 1 - x] = true;
			}
			if (pos > 0 && pos < columns) {
				edges[y][columns - 1 - pos] = true;
			}
			value--;
			if (value < 0) {
				value = 0;
			}
		}
	}

	private void fillFromEndMirrored(int value) {
		clearMask(filled);
		clearMask(edges);

		for (int y = rows - 1; y >= 0; y--) {
			int pos = Math.min(value, columns);
			for (int x = 0; x < pos; x++) {
				filled[y][columns - 1 - x] = true;
			}
			if (pos > 0 && pos < columns) {
				edges[y][columns - 1 - pos] = true;
			}
			value--;
			if (value < 0) {
				value = 0;
			}
		}
	}

	private void drawFilled(Graphics g) {
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				if (filled[y][x]) {
					Rect cell = primaryGrid.cellRect(y, x);
					g.fillRect(cell.x, cell.y, cell.width, cell.height);
				}
			}
		}
	}

	private void drawEdges(Graphics g) {
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				if (edges[y][x]) {
					Rect cell = secondaryGrid.cellRect(y, x);
					Draw.fillRectWithBorderColor(g, cell.x, cell.y, cell.width, cell.height);
				}
			}
		}
	}

	public void advance() {
		if (isReady()) {
			return;
		}
		super.advance();
		// Scales value onto 0 to span: value 5 of limit 10 with span 8 gives step 4.
		setProgress((getValue() * span) / (getLimit()));
	}

	public void draw(Graphics g) {
		Draw.pushClip(g);

		g.setClip(originX, originY, width, height);

		drawFilled(g);
		drawEdges(g);

		Draw.popClip(g);
	}

	public void setProgress(int step) {
		this.step = step;
		updateFill();
	}

	public void setMode(byte mode) {
		super.setMode(mode);
		// Calling this before setCellSize leaves the masks untouched, since rows and columns are
		// still zero and the loops never index them.
		updateFill();
	}

	private void updateFill() {
		switch (mode) {
		case 0:
			fillFromStart(step);
			break;
		case 1:
			fillFromStartMirrored(step);
			break;
		case 2:
			fillFromEnd(step);
			break;
		case 3:
			fillFromEndMirrored(step);
			break;
		}
	}

}
