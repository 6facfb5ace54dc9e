/*
 * Stores string arrays under integer keys and lays out one array at a time into pages. setup must
 * run before layoutPages, which wraps each string at the set width, splits it at the set page
 * height and rewinds to the first page; hasNext, next and current then walk the pages in order,
 * string by string.
 */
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
	private int pageHeight;
	private WrappedText pages[][];
	private int stringIndex;
	private int pageIndex;

	public TextPager() {}

	public void putStrings(int stringKey, String pagesOfStrings[]) {
		Integer key = new Integer(stringKey);
		stringsByKey.put(key, pagesOfStrings);
	}

	public int getStringCount(int stringKey)
	{
		Integer key = new Integer(stringKey);
		String strings[] = (String[])stringsByKey.get(key);
		// Throws a NullPointerException when nothing is stored under the key.
		return strings.length;
	}

	public String[] getStrings(int stringKey)
	{
		Integer key = new Integer(stringKey);
		return (String[])stringsByKey.get(key);
	}

	public String getString(int stringKey, int stringIndex) {
		return getStrings(stringKey)[stringIndex];
	}
	public void setup(TextFormatter formatter, int maxWidth, int pageHeight){
		this.formatter = formatter;
		this.width = maxWidth;
		this.pageHeight = pageHeight;
	}



	public void layoutPages(int stringKey)
	{
		int stringCount = getStringCount(stringKey);
		pages = new WrappedText[stringCount][];
		for (int i=0;i<stringCount;i++)
		{
			String str = getString(stringKey, i);
			str = normalizeNewlines(str);
			pages[i] = wrapString(str);
		}
		stringIndex = 0;
		pageIndex = 0;
	}

	protected String normalizeNewlines(String str)
	{
		// Every slash becomes a line break, so a slash cannot be shown as text.
		str = str.replace('/', '\n');
		return str;
	}

	protected WrappedText[] wrapString(String str)
	{
		WrappedText wrapped = formatter.layout(str, width);
		return formatter.split(wrapped, pageHeight);
	}

	public boolean hasNext()
	{
		int stringCount = pages.length;
		// Needs at least one laid-out string; the answer is false only on the final page of the
		// final string.
		int pageCount = pages[stringCount-1].length;

		if ((stringIndex == stringCount-1) && (pageIndex == pageCount-1))
		{
			return false;
		}
		return true;
	}

	public void next()
	{
		int pageCount = pages[stringIndex].length;
		pageIndex++;
		// Stepping past a string's last page moves to the next string's first page, e.g. from page
		// 1 of 2 in string 0 to page 0 of string 1.
		if (pageIndex >= pageCount) { pageIndex = 0; stringIndex++; }
	}

	/**
	 * After this, layoutPages must run again before hasNext, next or current.
	 */
	public void clear() { pages=null; }

	public WrappedText current()
	{
		return pages[stringIndex][pageIndex];
	}

}
