package text.layout;

import app.game.TileCursor;
import app.game.TileSheet;

import java.util.Vector;

/**
 * The resources referred to within tags.
 */
public class TagTable
{
	/**
	 * Indexed by the component, image and string indexes of the tags, in that order.
	 */
	public TileSheet icons[];
	public TileCursor sprites[];
	public String strings[];
	private Vector tags;

	public TagTable() {
		tags = new Vector();
	}

	public void addTags(MarkupTag tags[]) {
		for (int i=0;i<tags.length;i++) {
			this.tags.addElement(tags[i]);
		}
	}

	/**
	 * If one of our tags is found at position pos in the text,
	 * return the tag. If not, return null.
	 */
	MarkupTag findTag(String text, int pos)
	{
		int num = tags.size();
		// The first match in insertion order wins, so a tag that is a prefix of another must be
		// added after it.
		for (int i=0;i<num;i++)
		{
			MarkupTag ftag = (MarkupTag)tags.elementAt(i);
			if (text.startsWith(ftag.getText(), pos)) {
				return ftag;
			}
		}
		return null;
	}

	public static MarkupTag createColorTag(String string, int color, byte colorType) {
		return new ColorTag(string, color, colorType);
	}

}
