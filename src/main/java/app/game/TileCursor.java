/*
 * Positions and draws one animated, transformable frame from a SpriteSheet, taking pixels from
 * either an LCDUI Image or a Bitmap tile set. index picks an animation and step a position in it,
 * and getTileAt maps that pair to a frame id. The tiles entry for the current index serves as that
 * frame's transform, 0 to 7. The geometry helpers transform frame points and boxes by it and shift
 * them by col and row, while drawing places each block's source quad after both the block and
 * frame transforms.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileCursor{
	// Image transform to use for a frame's own transform combined with the cursor's transform
	private static final int[][] transforms = {{0, 1, 2, 3, 4, 5, 6, 7},{1, 0, 3, 2, 5, 4, 7, 6},{2, 3, 0, 1, 6, 7, 4, 5},{3, 2, 1, 0, 7, 6, 5, 4},
			{4, 6, 5, 7, 0, 2, 1, 3},{5, 7, 4, 6, 1, 3, 0, 2},{6, 4, 7, 5, 2, 0, 3, 1},{7, 5, 6, 4, 3, 1, 2, 0},};
	
	private static final int[][] neighbours = {{6, 5, 2, 1},{7, 4, 3, 0},{4, 7, 0, 3},{5, 6, 1, 2},{1, 2, 5, 6},
			{0, 3, 4, 7},{3, 0, 7, 4},{2, 1, 6, 5},};
	
	public Image image;
	public SpriteSheet map;
	/**
	 * The array comes from map.getAnimIds(); setTile overwrites entries with transform values, and
	 * getTile reads the entry for the current index.
	 */
	private int[] tiles;
	private int col;
	private int row;
	private boolean visible = true;
	private int index;
	private int step;
	private boolean dirty;
	private boolean usingTileSet;
	
	public Bitmap tileSet;
	
	public TileCursor(Image image, SpriteSheet map){
		this.image = image;
		this.map = map;
		tiles = map.getAnimIds();
		usingTileSet = false;
	}
	
	public TileCursor(Bitmap tileSet, SpriteSheet map){
		this.tileSet = tileSet;
		this.map = map;
		tiles = map.getAnimIds();
		usingTileSet = true;
	}
	
	public void applyTile(int alpha){
		if (usingTileSet) {
			tileSet.setAlpha(alpha);
		}
	}
	
	public boolean isUsingTileSet(){
		return usingTileSet;
	}
	
	public void setPosition(int col, int row){
		this.col = col;
		this.row = row;
	}
	
	public void setCol(int col){
		this.col = col;
	}
	
	public void setRow(int row){
		this.row = row;
	}
	
	public int getCol(){
		return col;
	}
	
	public int getRow(){
		return row;
	}

	public void setIndex(int index){
		// Changing the animation resets step to 0, because the old step may exceed the new
		// animation's length.
		if(index < 0 || index >= getMapWidth()){
			throw new IndexOutOfBoundsException();
		}
		this.index = index;
		step = 0;
		dirty = false;
	}
	
	public int getIndex(){
		return index;
	}
	
	public int getMapWidth(){
		return map.getAnimCount();
	}

	public void setStep(int step){
		if(step < 0 || step >= getStepCount()){
			throw new IndexOutOfBoundsException();
		}
		this.step = step;
		dirty = false;
	}

	public int getStep(){
		return step;
	}
	
	public void setTile(int tile){
		if(tile < 0 || tile > 7){
			throw new IllegalArgumentException();
		}
		tiles[index] = tile;
	}
	
	public int getTile(){
		return tiles[index];
	}
	
	public void nextStep(){
		// The step wraps to the start, so with 4 steps, step 3 becomes 0.
		step = (step + 1) % getStepCount();
	}

	public boolean isLastStep(){
		return getStep() == getStepCount() - 1;
	}

	public void moveToPenultimate(){
		// This needs at least two steps; with one step it calls setStep(-1), which throws
		// IndexOutOfBoundsException.
		setStep(getStepCount() - 2);
	}

	public int getTileAt(){
		return map.getAnimValue(index, step);
	}
	
	public int getStepCount(){
		return map.getAnimLength(index);
	}
	
	public IntPoint createSprite(int frameIndex){
		int tileIndex = getTileAt();
		IntPoint pos = map.getFramePoint(tileIndex, frameIndex);
		pos.transform(getTile());
		pos.translate(col, row);
		return pos;
	}
	
	public Rect createCellFor(int frameIndex){
		int tileIndex = getTileAt();
		return createCell(tileIndex, frameIndex);
	}
	
	public Rect createCell(int tileIndex, int frameIndex){
		Rect rect = map.getFrameBox(tileIndex, frameIndex);
		rect.transform(getTile());
		rect.translate(col, row);
		return rect;
	}
	
	public Rect createTileCell(int tileIndex){
		Rect rect = map.getFrameBounds(tileIndex);
		rect.transform(getTile());
		rect.translate(col, row);
		return rect;
	}
	
	public void setVisible(boolean visible){
		this.visible = visible;
	}
	
	public boolean isVisible(){
		return visible;
	}
	
	public void drawAt(Graphics g, int x, int y){
		if(visible){
			drawTileCells(g, getTileAt(), getTile(), x, y);
		}
	}

	public void drawTileCells(Graphics g, int tile, int transform, int originX, int originY){
		final int slots = map.getFrameSlots(tile);
		final int anchor = Graphics.TOP | Graphics.LEFT;
		Rect buffRect = new Rect();
		for(int i = 0; i < slots; ++i){
			int quad = map.getBlockQuad(tile, i);
			int blockX = map.getBlockX(tile, i);
			int blockY = map.getBlockY(tile, i);
			int blockTransform = map.getBlockTransform(tile, i);
			int quadX = map.getQuadX(quad);
			int quadY = map.getQuadY(quad);
			int quadW = map.getQuadW(quad);
			int quadH = map.getQuadH(quad);
			// The destination box starts as the quad's size at the origin, takes the block's own
			// transform and offset, then the frame transform and the draw origin; its top-left
			// after these steps is where the region is drawn.
			buffRect.setBounds(0, 0, quadW, quadH);
			buffRect.transform(blockTransform);
			buffRect.translate(blockX, blockY);
			buffRect.transform(transform);
			buffRect.translate(originX, originY);
			int newx = buffRect.x;
			int newy = buffRect.y;
			// The combined image transform is looked up with the block transform as row and the
			// frame transform as column.
			final int image_transform = transforms[blockTransform][transform];
			if(usingTileSet){
				// The tile-set path draws the quad with no transform, using only the computed
				// position.
				tileSet.drawAnchored(g, quadX, quadY, quadW, quadH, newx, newy, anchor);
			} else{
				Draw.drawImageRegion(g, image, quadX, quadY, quadW, quadH, image_transform, newx, newy, anchor);
			}
		}
	}

	public void drawRow(Graphics g, int[] frames, int x, int y, int padding, int anchor){
		// The first pass sums span widths and keeps the tallest span height, with padding only
		// between frames; for example, widths 10 and 20 with padding 4 give 34.
		int width = 0;
		int height = 0;
		
		for(int i = 0; i < frames.length; ++i){
			int frame = frames[i];
			int fw = map.getFrameSpanW(frame);
			int fh = map.getFrameSpanH(frame);
			if(fh > height){
				height = fh;
			}
			width += fw;
		}
		
		width += (frames.length - 1) * padding;
		
		// LEFT, or no horizontal flag, keeps x as the left edge; HCENTER at x=100 with width 34
		// starts drawing at 83.
		if((anchor & Graphics.LEFT) == 0){
			if((anchor & Graphics.HCENTER) != 0){
				x -= width >> 1;
			} else if((anchor & Graphics.RIGHT) != 0){
				x -= width;
			}
		}
		
		if((anchor & Graphics.TOP) == 0){
			if((anchor & Graphics.VCENTER) != 0){
				y -= height >> 1;
			} else if((anchor & Graphics.BOTTOM) != 0){
				y -= height;
			}
		}
		
		int offsetX = x;
		int offsetY = y;
		
		// Frames are laid out from the last element to the first, so the last array entry ends up
		// leftmost.
		for(int i = frames.length - 1; i >= 0; --i){
			int frame = frames[i];
			int ox = map.getFrameLeft(frame);
			int oy = map.getFrameTop(frame);
			int fw = map.getFrameSpanW(frame);
			int fh = map.getFrameSpanH(frame);
			
			// Each frame is aligned within the row height; if no vertical flag matches, offsetY
			// keeps its earlier value, which starts at y.
			if((anchor & Graphics.TOP) != 0){
				offsetY = y;
			} else if((anchor & Graphics.VCENTER) != 0){
				offsetY = y + (height - fh) / 2;
			} else if((anchor & Graphics.BOTTOM) != 0){
				offsetY = y + height - fh;
			}
			
			// Subtracting the frame's left and top offsets puts its bounding box, not its origin,
			// at offsetX,offsetY, and transform 0 draws it untransformed.
			drawTileCells(g, frame, 0, offsetX - ox, offsetY - oy);
			offsetX += fw + padding;
		}
	}
	
	public void draw(Graphics g){
		drawAt(g, col, row);
	}
}
