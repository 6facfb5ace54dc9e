/*
 * Inline component tag with an icon index, cell and size, read for line width and height when
 * measuring and for drawing when painting.
 */
package text.layout;

/** 
 * A component inserted in the text.
 */
class ComponentTag extends MarkupTag
{

	private int index;
	private int cell;
	private int width;
	private int height;

	ComponentTag(String string, byte compType) {
		super(string, compType);
	}
	
	public int getCell() {
		return cell;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public int getIndex() {
		return index;
	}
}
