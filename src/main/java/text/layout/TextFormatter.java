package text.layout;

import app.game.Rect;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/** The set of parameters necessary to do any text formatting. */
public class TextFormatter
{
	private TagTable tags;
	private Font font;
	private int charSpacing;
	private int lineSpacing;

	public TextFormatter(TagTable ttags, Font font,
		int  charSpacing, int lineSpacing)
	{
		this.tags = ttags;
		this.font = font;
		this.charSpacing = charSpacing;
		this.lineSpacing = lineSpacing;
	}
	
	public TagTable getTags() {
		return tags;
	}
	
	public Font getFont() {
		return font;
	}
	
	public int getCharSpacing() {
		return charSpacing;
	}
	
	public int getLineSpacing() {
		return lineSpacing;
	}
		
	public WrappedText layout(String block, int width)
	{
		WrappedText result = new WrappedText(this);
		String lines[]=null;
		// Without a tag table, backslashes are measured as ordinary characters.
		if (tags == null) {
			lines = wrapPlain(block, width, font, charSpacing);
		} else {
			lines = wrapTagged(block, width, font, charSpacing, tags);
		}
		result.layout(lines);
		return result;
	}
	
	/**
	 * Takes a wrapped text object and returns an array of wrapped text
	 * objects, each of which fits into one virtual page. Returns the
	 * resulting set of virtual pages.
	 */
	public WrappedText[] split(WrappedText lines, int pageHeight)
	{
		Vector pages = new Vector();

		// Each placed line adds its height plus spacing. With height 10, spacing 2 and a page of
		// 34, three lines fit, with 0, 12 and 24 taken before each.
		int pageTaken=0;
		int line=0; int lineCount = lines.getLineCount();

		TextFormatter formatter = lines.getFormatter();
		int lineSpacing = formatter.getLineSpacing();

		// Empty input yields zero pages.
		while (line < lineCount)
		{
			Vector pageLines = new Vector();
			for (; line < lineCount; line++)
			{
				int lineHeight = lines.getHeight(line);
				// a line taller than the page gets a page of its own
				if (pageTaken+lineHeight > pageHeight && pageLines.size() > 0) { break; }
				pageLines.addElement(lines.getLine(line));
				pageTaken+= lineHeight+lineSpacing;
			}
			pages.addElement(pageLines);
			pageTaken = 0;
		}

		int numPages = pages.size();
		WrappedText virtualPages[] = new WrappedText[numPages];
		for (int p=0;p<numPages;p++)
		{
			Vector pageLines = (Vector)pages.elementAt(p);
			int pageLineCount = pageLines.size();
			String virtualPage[] = new String[pageLineCount];

			for (int l=0;l<pageLineCount;l++)
			{
				virtualPage[l] = (String)pageLines.elementAt(l);
			}

			virtualPages[p] = new WrappedText(formatter);
			virtualPages[p].layout(virtualPage);
		}

		return virtualPages;
	}

	public static String[] wrapPlain(String text,
		int wrapWidth, Font font, int spacing)
	{
		int width = 0, start=0, pos=0;
		// wrapWidth must be positive, because it divides this capacity estimate.
		Vector lines = new Vector(font.stringWidth(text)/wrapWidth, 4);

		int cw; boolean breakLine;
		// Wraps per character, not per word. Each newline ends a line and is dropped; a trailing
		// newline adds no empty line, and empty text gives no lines.
		while (pos < text.length())
		{
			for (; pos < text.length(); pos++)
			{
				char ch = text.charAt(pos);
				if (ch == '\n') { break; }
				cw = font.charWidth(ch);
				// a character wider than the line gets a line of its own
				if (width + cw > wrapWidth && pos > start) { break; }
				// Spacing follows every character but is not tested for the newest one. Width 20,
				// character width 5 and spacing 1 give three characters per line, since 18+5
				// exceeds 20.
				width += cw + spacing;
			}

			// A line broken by width resumes at the character that did not fit
			breakLine = false;
			if (pos < text.length())
			{
				switch (text.charAt(pos))
				{
					case '\n':
						break;
					default:
						breakLine = true;
				}
			}
			String frag = text.substring(start,
					(pos > start) ? pos : start);
			// This pos++ skips the newline; on a width break it is undone below.
			lines.addElement(frag); pos++;
			start = pos;
			if (breakLine)
			{
				start = pos-1; pos--; width = 0;
			}
			else { width = 0; }
		}
		return toArray(lines);
	}


	/**
	 * Wraps text to specified width.
	 * Returns an array of String objects representing the wrapped text.
	 */
	public static String[] wrapTagged(String text, int wrapWidth,
		Font font, int spacing, TagTable tags)
	{
		int cw, total, start=0, pos=0, size=text.length();
		Vector lines = new Vector(font.stringWidth(text)/wrapWidth, 4);

		boolean breakLine;
		total = 0;
		while (pos < size)
		{
			total = 0;
			for (; pos < size; pos++)
			{
				char ch = text.charAt(pos);
				if (ch == '\n') { break; }
				// A backslash followed by a known tag is measured as the tag's width and skipped
				// whole. Color and font tags take no width but still add spacing.
				cw = 0; int add = 0;

				MarkupTag tag = null;
				if (ch == '\\')
				{
					tag = tags.findTag(text, pos+1);
				}
				if (tag != null)
				{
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
							break;
						}
						case MarkupTag.CID_IMAGE:
						{
							ImageTag itag = (ImageTag)tag;
							Rect r = itag.getBounds();
							cw = r.width;
							break;
						}
						case MarkupTag.CID_STRING:
						{
							StringTag stag = (StringTag)tag;
							cw = stag.getWidth();
							break;
						}
					}
					add = tag.getLength();
				}
				else
				{
					cw = font.charWidth(ch);
				}
				// Breaking here leaves pos on the backslash, so a tag never splits across lines.
				if (total + cw > wrapWidth && pos > start) { break; }
				total += cw + spacing;
				// Lands on the tag's last character; the loop increment moves past it.
				pos+=add;
			}

			// A line broken by width resumes at the character that did not fit
			breakLine = false;
			if (pos < size)
			{
				switch (text.charAt(pos))
				{
					case '\n':
						break;
					default:
						breakLine = true;
				}
			}
			String frag = text.substring(start,
					(pos > start) ? pos : start);
			lines.addElement(frag); pos++;
			start = pos;
			if (breakLine)
			{
				start = pos-1; pos--; total = 0;
			}
			else { total = 0; }
		}
		return toArray(lines);
	}

	private static String[] toArray(Vector lines)
	{
		int c=lines.size();
		String result[] = new String[c];
		for (int i=0;i<c;i++) { result[i] = (String)lines.elementAt(i); }
		return result;
	}

}
