/*
 * Base of the inline tags: the text that follows a backslash in a line, and a type byte that
 * measuring, wrapping and painting switch on.
 */
package text.layout;

public abstract class MarkupTag
{
	/** Tag type identifiers. */
	static final byte CID_COLOR = 1;
	static final byte CID_FONTBASE = 2;
	static final byte CID_COMPONENT = 3;
	static final byte CID_IMAGE = 4;
	static final byte CID_STRING = 5;

	/** Kinds of color a color tag changes. */
	static final byte CTYPE_TEXT = 0;
	static final byte CTYPE_SHADOW = 1;

	private String text;
	private byte type;

	public MarkupTag(String text, byte type) {
		this.text = text;
		this.type = type;
	}
	
	public String getText() {
		return text;
	}
	
	/**
	 * Callers add this to skip the tag text after the backslash.
	 */
	public int getLength() {
		return text.length();
	}
	
	public byte getType() {
		return type;
	}
	
}
