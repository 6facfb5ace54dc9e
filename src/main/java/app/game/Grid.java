/*
 * Lays out a table of equally sized cells in rows and columns and returns each cell's top-left
 * point or rectangle. The setters only mark the layout dirty, and cellAt rebuilds every point on
 * the next lookup, so the setters may be called in any order before drawing.
 */
package app.game;

public class Grid {
    private IntPoint[][] cells;
    private int rows;
    private int columns;
    private int cellWidth;
    private int cellHeight;
    private int deltaY;
    private int deltaX;
    private int offsetX;
    private int offsetY;
    private boolean dirty;

    public Grid(int rowCount, int columnCount) {
        dirty = true;

        rows = rowCount;
        columns = columnCount;

        cells = new IntPoint[rows][columns];
    }

    public void setCellSize(int width, int height) {
        cellWidth = width;
        cellHeight = height;
        dirty = true;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
        dirty = true;
    }

    /**
     * The arguments come in y, x order.
     */
    public void setDelta(int y, int x) {
        deltaY = y;
        deltaX = x;
        dirty = true;
    }

    private void rebuildCells() {
        // Each step is the cell size plus the gap: with cellWidth 20, deltaX 4 and offsetX 10,
        // column 2 starts at 24 * 2 + 10 = 58.
        int stepX = cellWidth + deltaX;
        int stepY = cellHeight + deltaY;

        for (int j = 0; j < rows; ++j) {
            for (int i = 0; i < columns; ++i) {
                cells[j][i] = new IntPoint();
                cells[j][i].x = (stepX * i) + offsetX;
                cells[j][i].y = (stepY * j) + offsetY;
            }
        }
    }

    public IntPoint cellAt(int row, int col) {
        if (dirty) {
            rebuildCells();
            dirty = false;
        }

        // Returns the stored point itself, so changing it alters the grid until the next rebuild.
        return cells[row][col];
    }

    public Rect cellRect(int row, int col) {
        IntPoint pt = cellAt(row, col);
        return new Rect(pt, cellWidth, cellHeight);
    }

    public Rect rectAtIndex(int index) {
        // Indexes run row by row: with 3 columns, index 7 is row 2, column 1.
        return cellRect(rowOf(index), colOf(index));
    }

    private int rowOf(int index) {
        return index / columns;
    }

    private int colOf(int index) {
        return index % columns;
    }

    public int getCellWidth() {
        return cellWidth;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    public static int paddedSpan(int width, int count, int pad) {
        // Total length of count items separated by pad, with no pad after the last one: 3 items of
        // width 20 with pad 4 give 68.
        return (count * (width + pad)) - pad;
    }
}
