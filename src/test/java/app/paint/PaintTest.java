/*
 * Paints BlockPainter modes into fresh 20x20 images and reads pixels back, and checks that
 * ColorStrip keeps its per-end alphas when both end colours are the same.
 */
package app.paint;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Transition painters and colour strips, drawn on the emulator's images. */
@RunWith(emu.EmulatorRunner.class)
public class PaintTest {

    private static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so pixels compare as plain RGB against the red set in paint().
        return argb[0] & 0xFFFFFF;
    }

    private static Image paint(BlockPainter painter, int mode) {
        // A new mutable image per call starts white, so any red pixel was drawn by this paint
        // alone.
        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        g.setColor(0xFF0000);
        painter.setMode((byte) mode);
        painter.paintTiles(g, 10, 10);
        return image;
    }

    @Test
    public void aGridModeStillFillsEveryRowAfterASingleRowMode() {
        BlockPainter painter = new BlockPainter(0, 0, 20, 20);
        painter.setCellSize(10, 10); // two rows of two cells
        assertEquals(0xFF0000, pixel(paint(painter, 0), 15, 15));
        // The same painter is reused after mode 0, so mode 2 must still reach both cells of the
        // second row (x 5 and 15 at y 15).
        Image grid = paint(painter, 2);
        assertEquals(0xFF0000, pixel(grid, 5, 15));
        assertEquals(0xFF0000, pixel(grid, 15, 15));
    }

    @Test
    public void oneColourOverARangeKeepsItsAlphas() {
        ColorStrip strip = new ColorStrip(4, false);
        strip.setEndAlphas(0, 255);
        strip.setEndColors(0x123456, 0x123456);
        // Four entries, alpha 0 at the first and 255 at the last; the colour bits stay 0x123456
        // throughout.
        assertEquals(0x00123456, strip.colorAt(0));
        assertEquals(0xFF123456, strip.colorAt(3));
    }
}
