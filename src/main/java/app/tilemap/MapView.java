/*
 * Base for grid-shaped maps. Subclasses supply the cell and pixel conversions and drawCell, and
 * drawArea turns a pixel rectangle into the cells it touches, limited to the grid, drawing each at
 * a shifted position. A ScrollState cursor holds the visible window, and the viewport bounds limit
 * where clampCursor may move it.
 */
package app.tilemap;

import javax.microedition.lcdui.Graphics;

public abstract class MapView {
   protected int cols, rows, pixelWidth, pixelHeight, viewMinX, viewMaxX, viewMinY, viewMaxY;

   protected ScrollState cursor;

   protected abstract void drawCell(Graphics g, int col, int row, int paintX, int paintY);

   /**
    * Cells are drawn row by row, each moved by paintX - areaX: with 16-pixel cells, areaX 40 and
    * paintX 0, column 2 starts at 32 - 40 = -8, partly outside. The range ends at the cell holding
    * pixel areaX + areaWidth - 1 and is cut to 0..cols-1 and 0..rows-1.
    */
   protected void drawArea(Graphics g, int areaX, int areaY, int areaWidth, int areaHeight, int paintX, int paintY) {
      int col      = toCellX(areaX), row   = toCellY(areaY),
          colMax   = toCellX(areaX + areaWidth-1),
          rowMax   = toCellY(areaY + areaHeight-1);

      if(col < 0)       col = 0;
      if(row < 0)       row = 0;
      if(colMax > cols - 1) colMax = cols - 1;
      if(rowMax > rows - 1) rowMax = rows- 1;

      int shiftY = -areaY + paintY,
          shiftX = -areaX + paintX;
      int colS  = col;
      for(; row <= rowMax; row++) {
         int y = toPixelY(row) + shiftY;
         for(col = colS; col <= colMax; col++)
            drawCell(g, col, row, toPixelX(col) + shiftX, y);
         }
      }

   public void draw(Graphics g) {
      drawArea(g, cursor.getX(), cursor.getY(), cursor.getWidth(), cursor.getHeight(),
    		  cursor.getOffsetX(), cursor.getOffsetY());
      }

   public void setGridSize(int cols, int rows) {
   	  this.cols = cols;
   	  this.rows = rows;
      }

   protected void setPixelSize(int pixelWidth, int pixelHeight) {
      this.pixelWidth = pixelWidth;
      this.pixelHeight = pixelHeight;
      }

   public int getPixelWidth() { return pixelWidth; }

   public void setViewport(int minX, int minY, int maxX, int maxY) {
      viewMinX = minX;
      viewMaxX = maxX;
      viewMinY = minY;
      viewMaxY = maxY;
      }

   public void resetViewport() { setViewport(0, 0, pixelWidth, pixelHeight); }

   public int getViewMinX() { return viewMinX; }
   public int getViewMaxX() { return viewMaxX; }
   public int getViewMaxY() { return viewMaxY; }

   // Scroll/map clamping support
public void setCursor(ScrollState cursor) {
      this.cursor = cursor;
      }

   public ScrollState getCursor() { return cursor; }

   public void clampCursor() {
      clampX();
      clampY();
      }

   /**
    * The left bound wins over the right one, and the right bound applies only when the cursor
    * fits. For example, with viewMinX 0, viewMaxX 320 and width 176, x 200 becomes 144.
    */
   public void clampX() {
      if(!canClampX()) return;
      int x = cursor.getX(), width = cursor.getWidth();
      if(x < viewMinX)    x = viewMinX;
      else
      if(width <= viewMaxX && x + width > viewMaxX)
         x = viewMaxX - width;
      cursor.setX(x);
      }

    public boolean canClampX() {
       if(cursor.getWidth() > viewMaxX - viewMinX) return false;
       return true;
       }

    /**
     * Unlike clampX, this has no check that the cursor fits before clamping.
     */
    public void clampY() {
       int y = cursor.getY(), height = cursor.getHeight();
       if(y < viewMinY)    y = viewMinY;
       else
       if(height <= viewMaxY && y + height > viewMaxY)
          y = viewMaxY - height;
       cursor.setY(y);
       }

 public abstract int toPixelX(int col);
 public abstract int toPixelY(int row);

 public abstract int toCellX(int x);
 public abstract int toCellY(int y);
 }
