package text.layout;

import java.util.Hashtable;

/**
 * Holds string sets by key and lays them out into pages of wrapped text.
 */
public class TextPager
{
	private Hashtable stringsByKey = new Hashtable();
	private TextFormatter formatter;
	private int width;
	private int spacing;
	private WrappedText pages[][];
	private int pageIndex;
	private int lineIndex;

	public TextPager() {}

	public void putStrings(int stringKey, String pagesOfStrings[]) {
		Integer key = new Integer(stringKey);
		stringsByKey.put(key, pagesOfStrings);
	}

	public int getStringCount(int stringKey)
	{
		Integer key = new Integer(stringKey);
		String strings[] = (String[])stringsByKey.get(key);
		return strings.length;
	}

	public String[] getStrings(int stringKey)
	{
		Integer key = new Integer(stringKey);
		String strings[] = (String[])stringsByKey.get(key);
		return strings;
	}

	public String getString(int stringKey, int stringIndex) {
		return getStrings(stringKey)[stringIndex];
	}
	public void setup(TextFormatter formatter, int maxWidth, int spacing){
		this.formatter = formatter;
		this.width = maxWidth;
		this.spacing = spacing;
	}



	public void layoutPages(int stringKey)
	{
		int stringCount = getStringCount(stringKey);
		pages = new WrappedText[stringCount][];
		for (int i=0;i<stringCount;i++)
		{
			String str = getString(stringKey, i);
			str = normalizeNewlines(str);
			WrappedText arr[] = wrapString(str);
			pages[i] = arr;
		}
		pageIndex = 0;
		lineIndex = 0;
	}

	protected String normalizeNewlines(String str)
	{
		str = str.replace('/', '\n');
		return str;
	}

	protected WrappedText[] wrapString(String str)
	{
		WrappedText wrapped = formatter.layout(str, width);
		WrappedText lines[] = formatter.split(wrapped, spacing);
		return lines;
	}

	public boolean hasNext()
	{
		int pc = pages.length;
		int lc = pages[pc-1].length;

		if ((pageIndex == pc-1) && (lineIndex == lc-1))
		{
			return false;
		}
		return true;
	}

	public void next()
	{
		int lc = pages[pageIndex].length;
		lineIndex++;
		if (lineIndex >= lc) { lineIndex = 0; pageIndex++; }
	}

	public void clear() { pages=null; }

	public WrappedText current()
	{
		return pages[pageIndex][lineIndex];
	}

}
