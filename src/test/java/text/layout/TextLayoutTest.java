/*
 * Checks TextFormatter wrapping and paging, WrappedText measuring, TextPager walking and
 * LineCursor placement. Expected sizes are worked out from the emulator's default font, so they
 * follow that font rather than fixed pixels. width sums per-character widths with no spacing, to
 * match calls made with spacing 0. imageAndColorTags builds a tag table with an image tag \i of a
 * chosen size and a colour tag \r1.
 */
package text.layout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.game.Rect;
import emu.EmulatorRunner;

/** Text wrapping, measuring, paging and line placement, with the emulator's fonts (widths come from Font). */
@RunWith(EmulatorRunner.class)
public class TextLayoutTest {

    private final Font font = Font.getDefaultFont();
    /**
     * Line height of the default font, the unit for the page and area sizes below.
     */
    private final int h = font.getHeight();

    /**
     * Sums glyph widths with no spacing between them.
     */
    private int width(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += font.charWidth(s.charAt(i));
        }
        return w;
    }

    private TagTable imageAndColorTags(int imageWidth, int imageHeight) {
        TagTable tags = new TagTable();
        // The image tag's width and height come from its Rect; the colour tag has no size.
        tags.addTags(new MarkupTag[] { new ImageTag("i", 0, new Rect(0, 0, imageWidth, imageHeight)),
                TagTable.createColorTag("r1", 0xff0000, MarkupTag.CTYPE_TEXT) });
        return tags;
    }

    private static int[] lineCounts(WrappedText[] pages) {
        int[] counts = new int[pages.length];
        for (int i = 0; i < pages.length; i++) {
            counts[i] = pages[i].getLineCount();
        }
        return counts;
    }

    @Test
    public void wrapPlainBreaksAtNewlineAndAtTheCharacterThatDoesNotFit() {
        assertArrayEquals(new String[] { "ab", "cd" }, TextFormatter.wrapPlain("ab\ncd", 1000, font, 0));
        // spacing 2 follows every character; "abc" fits exactly, so 'd' starts the next line
        int fit = width("abc") + 2 * 2;
        assertArrayEquals(new String[] { "abc", "def" }, TextFormatter.wrapPlain("abcdef", fit, font, 2));
        assertArrayEquals(new String[] { "ab", "cd", "ef" }, TextFormatter.wrapPlain("abcdef", fit - 1, font, 2));
        // a character wider than the line takes a line of its own
        assertArrayEquals(new String[] { "a", "b" }, TextFormatter.wrapPlain("ab", 1, font, 0));
    }

    @Test
    public void wrapTaggedSkipsTagTextAndCountsTagWidths() {
        TagTable tags = imageAndColorTags(9, 30);
        // the colour tag "\r1" is zero wide: "ab\r1c" fits in the width of "abc"
        assertArrayEquals(new String[] { "ab\\r1c", "d" },
                TextFormatter.wrapTagged("ab\\r1cd", width("abc"), font, 0, tags));
        // the image tag "\i" is 9 wide
        assertArrayEquals(new String[] { "a\\i", "a" },
                TextFormatter.wrapTagged("a\\ia", width("a") + 9, font, 0, tags));
        // One pixel short of the image, it moves to a line of its own between the two a's.
        assertArrayEquals(new String[] { "a", "\\i", "a" },
                TextFormatter.wrapTagged("a\\ia", width("a") + 8, font, 0, tags));
        // An image wider than the line (9 > 8) also stands alone.
        assertArrayEquals(new String[] { "\\i", "a" }, TextFormatter.wrapTagged("\\ia", 8, font, 0, tags));
    }

    @Test
    public void measureLineGivesWidthTallestHeightAndCount() {
        // the tags' text is skipped; the image counts with its size, the colour tag not at all
        int[] m = WrappedText.measureLine("a\\ib\\r1", font, 0, imageAndColorTags(9, 30));
        // The result is {width, tallest height, item count}: the image's 30 outranks the font
        // height, and the count 3 covers a, the image and b, not the colour tag.
        assertArrayEquals(new int[] { width("a") + 9 + width("b"), 30, 3 }, m);
        // Spacing 2 is added once between two characters, not after the last.
        assertArrayEquals(new int[] { width("ab") + 2, h, 2 }, WrappedText.measureLine("ab", font, 2, null));
    }

    @Test
    public void layoutAddsLineSpacingBetweenLines() {
        WrappedText text = new TextFormatter(null, font, 0, 3).layout("a\nbbb\ncc", 1000);
        assertEquals(3, text.getLineCount());
        // Spacing 3 falls only between lines: three lines give 3h + 6; getTotalCount gives 6, the
        // characters without the newlines.
        assertEquals(3 * h + 2 * 3, text.getTotalHeight());
        assertEquals(width("bbb"), text.getSize().x);
        assertEquals(6, text.getTotalCount());
    }

    @Test
    public void splitFillsPagesUpToThePageHeight() {
        TextFormatter formatter = new TextFormatter(null, font, 0, 1);
        WrappedText text = formatter.layout("a\nb\nc", 1000);
        // two lines take 2h + 1 (line spacing 1)
        WrappedText[] pages = formatter.split(text, 2 * h + 1);
        assertArrayEquals(new int[] { 2, 1 }, lineCounts(pages));
        assertEquals("c", pages[1].getLine(0));
        // 2h lacks the 1-pixel gap, so each page holds one line.
        assertArrayEquals(new int[] { 1, 1, 1 }, lineCounts(formatter.split(text, 2 * h)));
        // a line taller than the page takes a page of its own
        assertArrayEquals(new int[] { 1, 1, 1 }, lineCounts(formatter.split(text, h - 1)));
    }

    @Test
    public void pagerWalksEveryPageOfEveryStringThenStops() {
        TextPager pager = new TextPager();
        // The result "abcd" shows '/' breaking lines inside the first string, and the pager moving
        // on to the second string after the first string's last page.
        pager.putStrings(7, new String[] { "a/b/c", "d" });
        pager.setup(new TextFormatter(null, font, 0, 0), 1000, h); // one line per page
        pager.layoutPages(7);
        StringBuffer seen = new StringBuffer(pager.current().getLine(0));
        while (pager.hasNext()) {
            pager.next();
            seen.append(pager.current().getLine(0));
        }
        assertEquals("abcd", seen.toString());
    }

    @Test
    public void lineCursorCentresShortTextAndTopAlignsTallText() {
        // The area spans y from 100 to 160, so its middle is at 130.
        Rect area = new Rect(0, 100, 50, 60);
        TextFormatter formatter = new TextFormatter(null, font, 0, 0);
        WrappedText two = formatter.layout("a\nb", 1000);
        LineCursor cursor = new LineCursor();
        // Short text returns false and is centred: two lines of h put the top at 130 - h.
        assertFalse(cursor.alignLine(two, area));
        assertEquals(130 - h, cursor.getCursorY());
        cursor.alignEnd();
        // alignEnd puts the text's bottom on the area's bottom at 160.
        assertEquals(160 - 2 * h, cursor.getCursorY());

        WrappedText tall = formatter.layout("a\nb\nc\nd\ne\nf", 1000);
        assertTrue(6 * h > 60);
        // Text taller than the area returns true and starts at the area's top.
        assertTrue(cursor.alignLine(tall, area));
        assertEquals(100, cursor.getCursorY());
    }

    @Test
    public void advanceCheckedKeepsTallTextCoveringTheArea() {
        Rect area = new Rect(0, 100, 50, 60);
        LineCursor cursor = new LineCursor();
        cursor.alignLine(new TextFormatter(null, font, 0, 0).layout("a\nb\nc\nd\ne\nf", 1000), area);
        int lowest = 160 - 6 * h; // the text's bottom on the area's bottom
        // Checked moves clamp between lowest and the area's top: -1 moves to 99, -1000 stops at
        // lowest, +1000 stops at 100.
        cursor.advanceChecked(-1, true);
        assertEquals(99, cursor.getCursorY());
        cursor.advanceChecked(-1000, true);
        assertEquals(lowest, cursor.getCursorY());
        cursor.advanceChecked(1000, true);
        assertEquals(100, cursor.getCursorY());
        // Unchecked moves are not clamped: +1000 goes to 1100.
        cursor.advanceChecked(1000, false);
        assertEquals(1100, cursor.getCursorY());
    }
}
