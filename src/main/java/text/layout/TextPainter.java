/*
 * Draws a wrapped block as a typewriter reveal: each paint call advances charIndex by one and
 * draws only characters up to it, the one at charIndex in the highlight color and the suffixLength
 * characters before it shifted vertically by the suffix values. Inline tags found through the
 * formatter's tag table switch text or shadow color and font mode mid-block, or draw icons,
 * sprites and strings in place. setLines must be called before paint; revealAll skips to the fully
 * drawn state.
 */
package text.layout;

import app.game.Draw;
import app.game.Rect;
import app.game.TileCursor;
import app.game.Utils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Displays a text block as it is wrapped in lines.
 */
public class TextPainter
{
	private static final int FONTMODE_NORMAL = 0;
	private static final int FONTMODE_SHADOW = 1;
	private static final int FONTMODE_OUTLINE = 2;

	private int textColor;
	private int shadowColor;
	private int highlightColor;
	private int mode;

	private int charIndex;
	private int charCount;
	private boolean finished;
	private byte suffix[];
	private byte suffixLength;

	private WrappedText lines;

	public TextPainter() {
		mode = FONTMODE_NORMAL;
		// Two offsets: the character just behind the head is drawn 2 pixels up, the one before it
		// 1 pixel up.
		setSuffix(new byte[]{ -1, -2 });
	}
	
	public void setTextColor(int tcolor) {
		this.textColor = tcolor;
	}
	
	public void setShadowColor(int scolor) {
		this.shadowColor = scolor;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
			
	public void setSuffix(byte values[])
	{
		suffix = values;
		if (values != null) {
			suffixLength = (byte)values.length;
		} else {
			suffixLength = 0;
		}
	}
	
	public void setLines(WrappedText lines)
	{
		this.lines = lines;
		// Starts at -1 so the first paint call shows character 0.
		charIndex = -1;
		charCount = this.lines.getTotalCount();
		finished = false;
	}
	
	public WrappedText getLines() {
		return lines;
	}


	public void revealAll()
	{
		// Putting the index past the end plus the suffix means no character matches the highlight
		// or falls in the offset window, so all are drawn plainly.
		charIndex = charCount+suffixLength+1;
		finished = true;
	}
		
	public void paint(Graphics g, int x, int y, int alignment)
	{
		if (! finished)
		{
			charIndex++;
			// With 10 characters and a suffix of 2, the reveal runs indexes 0 to 11 so the offset
			// trail passes the last character, then switches to revealAll on the next call.
			if (charIndex > charCount-1 + suffixLength)
			{
				revealAll();
			}
		}
		paintLines(g, lines, x, y, alignment);
	}

	/**
	 * Draws several lines using this TextPainter's color settings.
	 */
	private void paintLines
	(Graphics g, WrappedText lines, int x, int y, int alignment)
	{
		// Local copies, so color and mode changes from tags last only for this call and each paint
		// starts from the fields.
		int tcolor = textColor;
		int scolor = shadowColor;
		int mode = this.mode;
		g.setColor(tcolor);

		TextFormatter formatter = lines.getFormatter();
		TagTable tags = formatter.getTags();
		Font font = formatter.getFont();
		int spacing = formatter.getCharSpacing();
		int lineSpacing = formatter.getLineSpacing();
		int lineCount = lines.getLineCount();

		int py = Utils.alignVertical
			(y, lines.getTotalHeight(), alignment, font);
		// Counts across all lines only characters that count; color and font tags are skipped,
		// matching the counts WrappedText totals into charCount.
		int charPos = -1;
		int charStart = charIndex-suffixLength;
		int charStop = charIndex-1;

		for (int l=0;l<lineCount;l++)
		{
			String line = lines.getLine(l);
			int lw = lines.getWidth(l);
			int lh = lines.getHeight(l);
			int px = Utils.alignHorizontal(x, lw, alignment);
			int baseline = py + lh;

			for (int lpos=0; lpos<line.length(); lpos++)
			{
				char ch = line.charAt(lpos);
				int cw = 0;
				int stringLength = 0;
				MarkupTag tag = null;

				if ((tags != null) && (ch == '\\'))
				{
					tag = tags.findTag(line, lpos+1);
				}

				boolean charCounts = true;
				if (tag != null)
				{
					byte type = tag.getType();
					if (	(type == MarkupTag.CID_FONTBASE) ||
							(type ==  MarkupTag.CID_COLOR))
					{
						charCounts = false;
					}
				}
				if (charCounts)
				{
					charPos++;
				}
				// Returning ends the whole paint, so nothing after the reveal point on any later
				// line is drawn.
				if (charPos > charIndex) { return; }

				boolean drawCharOnSuffix = ((charPos >= charStart) && (charPos <= charStop));
				int yOffset = 0;
				if (drawCharOnSuffix)
				{
					// Maps distance behind the head to a suffix entry: s equal to suffixLength
					// reads suffix[0], s of 1 reads the last entry.
					for (int s=suffixLength;s>=1;s--)
					{
						if (charPos == charIndex-s)
						{
							yOffset = suffix[suffixLength-s];
							break;
						}
					}
				}
				int charY = baseline + yOffset;

				if (tag != null)
				{
					switch (tag.getType())
					{
						case MarkupTag.CID_COLOR:
						{
							ColorTag ctag = (ColorTag)tag;
							int color = ctag.getColor();
							switch (ctag.getKind())
							{
								case MarkupTag.CTYPE_TEXT:
								{
									tcolor = color;
									g.setColor(tcolor);
									break;
								}
								case MarkupTag.CTYPE_SHADOW:
								{
									scolor = color;
									break;
								}
							}
							break;
						}
						case MarkupTag.CID_FONTBASE:
						{
							FontTag ftag = (FontTag)tag;
							mode = ftag.getMode();
							break;
						}
						case MarkupTag.CID_COMPONENT:
						{
							ComponentTag ptag = (ComponentTag)tag;
							cw = ptag.getWidth();
							int icon = ptag.getIndex();
							int cell = ptag.getCell();
							// The icon cell is centered on the component's width and sits on the
							// shifted baseline.
							tags.icons[icon].drawCell
								(g, cell, 0, px+(cw>>1), charY, Graphics.BOTTOM | Graphics.HCENTER);
							break;
						}
						case MarkupTag.CID_IMAGE:
						{
							ImageTag itag = (ImageTag)tag;
							Rect r = itag.getBounds();
							cw = r.width;
							int dx = px - r.x;
							// Places the sprite so its bounds' bottom lands on the baseline, with
							// the bounds' x and y acting as offsets; nextStep advances it once per
							// paint.
							int dy = charY - r.height - r.y;
							int icon = itag.getIndex();
							TileCursor sprite = tags.sprites[icon];
							sprite.drawAt(g, dx, dy);
							sprite.nextStep();
							break;
						}
						case MarkupTag.CID_STRING:
						{
							StringTag stag = (StringTag)tag;
							cw = stag.getWidth();
							int stringIndex = stag.getStringIndex();
							// Drawn at the unshifted baseline in the current graphics color, so
							// the reveal offset and font mode do not apply.
							g.drawString
								(tags.strings[stringIndex],
								px, baseline, Graphics.BOTTOM|Graphics.LEFT);
							break;
						}
						default:
						{
							cw = 0;
						}
					}
					stringLength=tag.getLength();
				}
				else
				{
					cw = font.charWidth(ch);
					int flags = Graphics.BOTTOM|Graphics.LEFT;
					// The head character is drawn in the highlight color, and the previous color
					// is restored so later characters keep the tag-set color.
					if (charPos == charIndex)
					{
						int oldcolor = g.getColor();
						g.setColor(highlightColor);
						g.drawChar(ch, px, charY, flags);
						g.setColor(oldcolor);
					}
					else
					{
						// Shadow and outline modes draw with the current text and shadow colors,
						// which tags may have changed earlier in this call.
						switch (mode)
						{
							case FONTMODE_NORMAL:
								g.drawChar(ch, px, charY, flags); break;
							case FONTMODE_SHADOW:
								Draw.drawCharShadow(g, ch, px, charY,
								tcolor, scolor, flags); break;
							case FONTMODE_OUTLINE:
								Draw.drawCharOutline(g, ch, px, charY,
								tcolor, scolor, flags); break;
						}

					}
				}

				// Skip the tag text that follows the backslash
				lpos+=stringLength;
				// Tags that set no width, such as color and font tags, still advance by one
				// spacing, just as WrappedText measures them.
				px+= cw + spacing;
			}
			// The next line starts below this line's baseline plus the formatter's line spacing.
			py = baseline + lineSpacing;
		}
	}


}
