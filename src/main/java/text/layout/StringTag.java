package text.layout;

/**
 * A string inserted in the text.
 */
class StringTag extends MarkupTag
{

	/**
	 * Index into TagTable.strings; width is the line space reserved for the string.
	 */
	private int stringIndex;
	private int width;

	StringTag(String string, byte compType) {
		super(string, compType);
	}
	
	public int getStringIndex() {
		return stringIndex;
	}
	
	public int getWidth() {
		return width;
	}
}
