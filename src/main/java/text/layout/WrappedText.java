/*
 * Holds the lines of a wrapped block with each line's width, height and count of visible
 * characters, plus their maximum and totals. layout takes line strings and measures each through
 * measureLine using the formatter's font, spacing and tag table; the painter, pager and cursor
 * then read these cached figures instead of measuring again. layout must run before the per-line
 * getters, since it allocates their arrays.
 */
package text.layout;

import app.game.IntPoint;
import app.game.Rect;

import javax.microedition.lcdui.Font;

/**
 * A word-wrapped block of text, split into lines.
 */
public class WrappedText
{
	private TextFormatter formatter;
	private String lines[];
	private int widths[];
	private int heights[];
	private int counts[];
	private int maxWidth;
	private int totalHeight;
	private int totalCount;
	private int lineCount;	

	public WrappedText(TextFormatter formatter) {
		this.formatter = formatter;
	}
	
	/**
	 * Measures each line's width, height and character count.
	 */
	public void layout(String lines[])
	{
		lineCount=lines.length;
		// Keeps the given array itself, so getLines hands back the same array.
		this.lines = lines;
		widths = new int[lineCount];
		heights = new int[lineCount];
		counts = new int[lineCount];
		maxWidth = 0;
		totalHeight = 0;
		TagTable ttags = formatter.getTags();
		Font font = formatter.getFont();
		int spacing = formatter.getCharSpacing();

		for (int l=0;l<lineCount;l++)
		{
			int m[] = measureLine(this.lines[l], font, spacing, ttags);
			int width = m[0];
			int height = m[1];
			int count = m[2];

			widths[l] = width;
			heights[l] = height;
			counts[l] = count;
			if (width > maxWidth) { maxWidth = width; }
			totalHeight+= height;
			totalCount+= count;
		}

		totalHeight+=(lineCount-1)*formatter.getLineSpacing();
	}

	/**
	 * Returns an array containing three integers (width, height, char count)
	 * holding the width, height and character count for the given line.
	 */
	public static int[] measureLine
	(String text, Font font, int spacing, TagTable tags)
	{
		int length = text.length();
		int width = 0;
		// A line is at least the font's height; only component and image tags can make it taller.
		int height = font.getHeight();
		int count = 0;

		for (int pos=0;pos<length;pos++)
		{
			char ch = text.charAt(pos);
			int cw = 0;
			int add = 0;
			MarkupTag tag = null;
			// Without a tag table a backslash is measured as an ordinary character.
			if ((tags != null) && (ch == '\\'))
			{
				tag = tags.findTag(text, pos+1);
			}
			if (tag != null)
			{
				int h = height;
				switch (tag.getType())
				{
					case MarkupTag.CID_FONTBASE:
					{
						break;
					}
					case MarkupTag.CID_COMPONENT:
					{
						ComponentTag ptag = (ComponentTag)tag;
						cw = ptag.getWidth();
						h = ptag.getHeight();
						count++;
						break;
					}
					case MarkupTag.CID_IMAGE:
					{
						ImageTag itag = (ImageTag)tag;
						Rect r = itag.getBounds();
						cw = r.width;
						h = r.height;
						count++;
						break;
					}
					// String tags add width and count but keep the line at the height found so
					// far.
					case MarkupTag.CID_STRING:
					{
						StringTag stag = (StringTag)tag;
						cw = stag.getWidth();
						count++;
						break;
					}
				}
				if (h > height) { height = h; }
				// Skips the tag text so its letters are neither measured nor counted.
				add = tag.getLength();
			}
			else
			{
				cw = font.charWidth(ch);
				count++;
			}
			pos+= add;
			// Tag types with no case here, such as color tags, add no width or count but still add
			// one spacing.
			width+= cw + spacing;
		}
		// Drops the spacing added after the last item: characters 5 and 6 wide with spacing 1 give
		// 5+1+6+1-1 = 12.
		width -= spacing;

		return new int[]{ width, height, count };
	}
	
	public IntPoint getSize() {
		// Returns a fresh point of the widest line and the total height.
		return new IntPoint(maxWidth, totalHeight);
	}
	
	public int getTotalHeight() {
		return totalHeight;
	}
	
	public int getTotalCount() {
		return totalCount;
	}
	
	public int getWidth(int line) {
		return widths[line];
	}
	
	public int getHeight(int line) {
		return heights[line];
	}
	
	public String getLine(int line) {
		return this.lines[line];
	}
	
	public String[] getLines() {
		return this.lines;
	}

	public int getLineCount() {
		return this.lineCount;
	}
	
	public TextFormatter getFormatter() {
		return this.formatter;
	}
		
}
