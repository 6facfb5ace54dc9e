/*
 * Inline image tag holding a sprite index and its own copy of the given bounds, whose width and
 * height size the image within a line.
 */
package text.layout;

import app.game.Rect;

/**
 * An image inserted in the text.
 */
public class ImageTag extends MarkupTag
{
	private int index;
	private Rect bounds;

	public ImageTag(String string, int iconIndex, Rect bounds) {
		super(string, MarkupTag.CID_IMAGE);
		this.index = iconIndex;
		this.bounds = new Rect(bounds);
	}
	
	public int getIndex() {
		return index;
	}
	
	public Rect getBounds() {
		return bounds;
	}
		
}
