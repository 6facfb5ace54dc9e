package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSheet{
	private Image image;
	private Grid grid;

	private TileSheet(){
	}
	
	public static TileSheet fromCellCount(Image image, int columns, int rows){
		TileSheet sheet = new TileSheet();
		sheet.setImage(image);
		sheet.initByCount(columns, rows);
		return sheet;
	}
	
	public static TileSheet fromCellSize(Image image, int height, int width){
		TileSheet sheet = new TileSheet();
		sheet.setImage(image);
		sheet.initBySize(height, width);
		return sheet;
	}
	
	private void setImage(Image image){
		this.image = image;
	}

	private void initByCount(int columns, int rows){
		int cellWidth = image.getWidth() / columns;
		int cellHeight = image.getHeight() / rows;
		grid = new Grid(cellHeight, cellWidth);
		grid.setOrigin(columns, rows);
	}
	
	private void initBySize(int height, int width){
		int columns = image.getWidth() / width;
		int rows = image.getHeight() / height;
		grid = new Grid(height, width);
		grid.setOrigin(columns, rows);
	}
	
	public int getColumns(){
		return grid.getOriginX();
	}
	
	public int getRows(){
		return grid.getOriginY();
	}
	
	public void drawCell(Graphics g, int index, int transform, int x, int y, int anchor){
		Rect rect = grid.rectAtIndex(index);
		Draw.drawImageRegion(g, image, rect.x, rect.y, rect.width, rect.height, transform, x, y, anchor);
	}
	
	public void drawCells(Graphics g, int[] indices, int x, int y, int padding, int anchor){
		final int count = indices.length;
		
		int cellWidth = grid.getOriginX();
		int cellHeight = grid.getOriginY();
		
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
		
		for(int i = count - 1; i >= 0; --i){
			drawCell(g, indices[i], 0, x, y, Graphics.TOP | Graphics.LEFT);
			x += cellWidth + padding;
		}
	}
}
