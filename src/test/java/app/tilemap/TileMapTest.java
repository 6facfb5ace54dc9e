/*
 * Builds a 40x30 tile map over a 200-cell sheet of distinct colours and checks on the emulator's
 * images that high tile ids still draw their cells, and that one MapRenderer, reused as the view
 * moves, gives the same view pixels as TileMap.draw.
 */
package app.tilemap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.game.TileSheet;

/** A tile map drawn cell by cell and through MapRenderer's scrolling buffer, on the emulator's images. */
@RunWith(emu.EmulatorRunner.class)
public class TileMapTest {

    /** 200 cells of 2x2 pixels, cell i in colour i + 1; a 40x30 map whose ids run up to 200. */
    private static TileMap map() {
        int[] argb = new int[400 * 2];
        for (int i = 0; i < argb.length; i++) {
            // Each cell is two columns wide, so columns 2i and 2i + 1 of both rows get colour i +
            // 1.
            argb[i] = 0xFF000000 | ((i % 400) / 2 + 1);
        }
        TileMap map = new TileMap(2, 2);
        short[][] tiles = new short[40][30];
        for (int c = 0; c < 40; c++) {
            for (int r = 0; r < 30; r++) {
                // The id sits in the upper byte; ids of 128 and more set the sign bit of the
                // short, which the first test covers.
                tiles[c][r] = (short) (((c * 7 + r * 3) % 200 + 1) << 8);
            }
        }
        map.setTiles(TileSheet.fromCellCount(Image.createRGBImage(argb, 400, 2, false), 1, 200), tiles);
        // The view is 24x20 drawn at screen (3, 5), the area view() reads back.
        map.setCursor(new ScrollState(3, 5, 24, 20));
        return map;
    }

    /** The view's pixels: 24x20 at (3, 5). */
    private static int[] view(Image image) {
        int[] argb = new int[24 * 20];
        image.getRGB(argb, 0, 24, 3, 5, 24, 20);
        return argb;
    }

    @Test
    public void tileIdsOf128AndMoreDrawTheirCells() {
        TileMap map = map();
        map.getCursor().setPosition(40, 0); // column 20, row 0: id (140 % 200) + 1
        Image image = Image.createImage(30, 30);
        map.draw(image.getGraphics());
        // Colour 141 is the colour of cell 140, so id n draws cell n - 1.
        assertEquals(141, view(image)[0] & 0xFFFFFF);
    }

    @Test
    public void theRendererDrawsWhatTheMapDrawsAsTheViewScrolls() {
        TileMap map = map();
        MapRenderer renderer = new MapRenderer();
        // Small steps, a one-pixel step, a step back, a far jump and a step back again, all
        // through the one renderer.
        int[][] path = { { 7, 3 }, { 12, 8 }, { 13, 8 }, { 9, 4 }, { 56, 40 }, { 50, 37 } };
        for (int i = 0; i < path.length; i++) {
            map.getCursor().setPosition(path[i][0], path[i][1]);
            // Fresh images at each step keep earlier draws out of the comparison.
            Image direct = Image.createImage(30, 30), buffered = Image.createImage(30, 30);
            map.draw(direct.getGraphics());
            renderer.paint(buffered.getGraphics(), map);
            assertArrayEquals("at " + path[i][0] + "," + path[i][1], view(direct), view(buffered));
        }
    }
}
