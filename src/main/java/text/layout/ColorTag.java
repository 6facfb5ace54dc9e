package text.layout;

/** At which point tells the render that the text to be drawn should be
    of a different color. */
class ColorTag extends MarkupTag
{
	private int color;
	/**
	 * One of MarkupTag.CTYPE_TEXT or CTYPE_SHADOW; TextPainter ignores any other value.
	 */
	private byte kind;

	public ColorTag(String string, int color, byte kind) {
		super(string, MarkupTag.CID_COLOR);
		this.color = color;
		this.kind = kind;
	}

	public int getColor() {
		return color;
	}

	public byte getKind() {
		return kind;
	}
}
