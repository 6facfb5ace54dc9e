package app.game;

public class Grid {
    private IntPoint[][] cells;
    private int columns;
    private int rows;
    private int originX;
    private int originY;
    private int deltaY;
    private int deltaX;
    private int offsetX;
    private int offsetY;
    private boolean dirty;

    public Grid(int vc, int vr) {
        dirty = true;

        columns = vc;
        rows = vr;

        cells = new IntPoint[columns][rows];
    }

    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
        dirty = true;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
        dirty = true;
    }

    public void setDelta(int y, int x) {
        deltaY = y;
        deltaX = x;
        dirty = true;
    }

    private void rebuildCells() {
        int fdy = originX + deltaX;
        int fdx = originY + deltaY;

        for (int j = 0; j < columns; ++j) {
            for (int i = 0; i < rows; ++i) {
                cells[j][i] = new IntPoint();
                cells[j][i].x = (fdy * i) + offsetX;
                cells[j][i].y = (fdx * j) + offsetY;
            }
        }
    }

    public IntPoint cellAt(int x, int y) {
        if (dirty) {
            rebuildCells();
            dirty = false;
        }

        return cells[x][y];
    }

    public Rect cellRect(int x, int y) {
        IntPoint pt = cellAt(x, y);
        return new Rect(pt, originX, originY);
    }

    public Rect rectAtIndex(int index) {
        return cellRect(rowOf(index), colOf(index));
    }

    private int rowOf(int index) {
        return index / rows;
    }

    private int colOf(int index) {
        return index % rows;
    }

    public int getOriginX() {
        return originX;
    }

    public int getOriginY() {
        return originY;
    }

    public static int paddedSpan(int width, int count, int pad) {
        return (count * (width + pad)) - pad;
    }
}
