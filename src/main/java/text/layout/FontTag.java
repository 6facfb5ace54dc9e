package text.layout;

/**
 * At which point tells the renderer that the font to be drawn
 * should change to the specified mode.
 */
class FontTag extends MarkupTag
{
	/**
	 * Compared against TextPainter's normal, shadow and outline font modes.
	 */
	private int mode;

	FontTag(String string, byte compType) {
		super(string, compType);
	}
	
	public int getMode() {
		return mode;
	}
}
