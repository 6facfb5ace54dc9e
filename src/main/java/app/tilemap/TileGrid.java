/*
 * A grid of equal cells, where pixel and cell coordinates convert by multiplying or dividing by
 * the cell size. Each Rect getter reuses one instance, so a returned Rect is overwritten by the
 * next call to the same getter. cellRect is also overwritten by every side getter.
 */
package app.tilemap;

import app.game.Rect;

public abstract class TileGrid extends MapView {

   protected int cellWidth, cellHeight;

   private Rect cellRect   = new Rect(),
                topRect    = new Rect(),
                bottomRect = new Rect(),
                leftRect   = new Rect(),
                rightRect  = new Rect();

   public void setCellSize(int cellWidth, int cellHeight) {
      this.cellWidth  = cellWidth;
      this.cellHeight = cellHeight;
      }

   public int getCellWidth() { return(cellWidth); }
   public int getCellHeight() { return(cellHeight); }

   public Rect cellRectAt(int col, int row) {
      int px = toPixelX(col),
          py = toPixelY(row);
      cellRect.setBounds(px, py, cellWidth - 1, cellHeight - 1);
      return cellRect;
      }

   public Rect topRectAt(int col, int row) {
   	  cellRectAt(col, row).topOf(topRect);
   	  return topRect;
      }
   public Rect bottomRectAt(int col, int row) {
   	  cellRectAt(col, row).bottomOf(bottomRect);
  	  return bottomRect;
      }
   public Rect leftRectAt(int col, int row) {
  	  cellRectAt(col, row).leftOf(leftRect);
  	  return leftRect;
      }
   public Rect rightRectAt(int col, int row) {
      cellRectAt(col, row).rightOf(rightRect);
	  return rightRect;
      }

   public final int toPixelX(int col) { return col * cellWidth;  }
   public final int toPixelY(int row)   { return row * cellHeight; }

   /**
    * Java division truncates toward zero, so with 16-pixel cells any x from -15 to -1 also gives
    * cell 0.
    */
   public final int toCellX(int x) { return x / cellWidth;  }
   public final int toCellY(int y)   { return y / cellHeight; }
   }
