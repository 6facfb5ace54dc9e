package text.layout;

import app.game.Rect;

/**
 * An image inserted in the text.
 */
public class ImageTag extends MarkupTag
{
	private int index;
	private Rect image;

	public ImageTag(String string, int iconIndex, Rect image) {
		super(string, MarkupTag.CID_IMAGE);
		this.index = iconIndex;
		this.image = new Rect(image);
	}
	
	public int getIndex() {
		return index;
	}
	
	public Rect getImage() {
		return image;
	}
		
}
