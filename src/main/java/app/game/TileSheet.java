/*
 * Treats an image as a grid of equal cells and draws single cells, or a horizontal row of them, by
 * index. The two factories size the grid from either a cell size or a cell count, and grid and
 * image stay fixed after construction.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSheet{
	private Image image;
	private Grid grid;

	private TileSheet(){
	}
	
	public static TileSheet fromCellSize(Image image, int cellWidth, int cellHeight){
		TileSheet sheet = new TileSheet();
		sheet.setImage(image);
		sheet.initBySize(cellWidth, cellHeight);
		return sheet;
	}
	
	public static TileSheet fromCellCount(Image image, int rows, int columns){
		TileSheet sheet = new TileSheet();
		sheet.setImage(image);
		sheet.initByCount(rows, columns);
		return sheet;
	}
	
	private void setImage(Image image){
		this.image = image;
	}

	private void initBySize(int cellWidth, int cellHeight){
		// Integer division drops leftover pixels, so a 64x40 image with 16x16 cells gives 4
		// columns and 2 rows. A zero size or count in either factory throws ArithmeticException.
		int columns = image.getWidth() / cellWidth;
		int rows = image.getHeight() / cellHeight;
		grid = new Grid(rows, columns);
		grid.setCellSize(cellWidth, cellHeight);
	}
	
	private void initByCount(int rows, int columns){
		int cellWidth = image.getWidth() / columns;
		int cellHeight = image.getHeight() / rows;
		grid = new Grid(rows, columns);
		grid.setCellSize(cellWidth, cellHeight);
	}
	
	public int getCellWidth(){
		return grid.getCellWidth();
	}
	
	public int getCellHeight(){
		return grid.getCellHeight();
	}
	
	public void drawCell(Graphics g, int index, int transform, int x, int y, int anchor){
		Rect rect = grid.rectAtIndex(index);
		Draw.drawImageRegion(g, image, rect.x, rect.y, rect.width, rect.height, transform, x, y, anchor);
	}
	
	public void drawCells(Graphics g, int[] indices, int x, int y, int padding, int anchor){
		final int count = indices.length;
		
		int cellWidth = grid.getCellWidth();
		int cellHeight = grid.getCellHeight();
		
		// Padding goes only between cells, so three 16-pixel cells with padding 2 give 3*18-2 =
		// 52.
		int totalWidth = count * (cellWidth + padding);
		totalWidth -= padding;
		int totalHeight = cellHeight;
		
		if((anchor & Graphics.LEFT) == 0){
			if((anchor & Graphics.HCENTER) != 0){
				x -= totalWidth >> 1;
			} else if((anchor & Graphics.RIGHT) != 0){
				x -= totalWidth;
			}
		}
		
		if((anchor & Graphics.TOP) == 0){
			if((anchor & Graphics.VCENTER) != 0){
				y -= totalHeight >> 1;
			} else if((anchor & Graphics.BOTTOM) != 0){
				y -= totalHeight;
			}
		}
		
		// Cells are drawn from the last index to the first, so the last entry sits leftmost; each
		// is drawn untransformed by its top-left corner.
		for(int i = count - 1; i >= 0; --i){
			drawCell(g, indices[i], 0, x, y, Graphics.TOP | Graphics.LEFT);
			x += cellWidth + padding;
		}
	}
}
