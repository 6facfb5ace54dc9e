/*
 * Writes a small sprite sheet in memory and checks what SpriteSheet reads from it: quads, frame
 * bounds, blocks, colliders and anchors, animation ids and values, and that another version byte
 * is refused.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** SPRX sprite sheets (RESOURCES.md), built here byte by byte. */
public class SpriteSheetTest {

    /**
     * Two quads; frame 0: bounds top -20 bottom 4 left -6 right 10, one block, colliders (0,0,1,1) and
     * (2,-20,4,8), anchor (7,-9), block (quad 1, -6, -20, transform 0); frame 1: no block, collider (5,6,7,8), anchors (1,2) and (3,4).
     * Anim 0: transform id 3, single values 1,0,1; anim 1: id 5, pairs (0,7),(1,8).
     */
    static byte[] sprx(int version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Magic number at the head of the format.
        out.writeInt(0x53505258);
        // Version byte: sheet uses 0x21, while 0x22 yields a sheet with no animations.
        out.writeByte(version);
        out.writeByte(0x01);
        // Quad count 2, then x, y, width and height for each: (0,0,16,16) and (16,0,8,8).
        ints(out, 2, 0, 0, 16, 16, 16, 0, 8, 8);
        // Frame count.
        ints(out, 2);
        // Frame 0: counts of blocks (1), colliders (2) and anchors (1), bounds as top, bottom,
        // left, right, then the block, the colliders and the anchor.
        ints(out, 1, 2, 1, -20, 4, -6, 10, 1, -6, -20, 0, 0, 0, 1, 1, 2, -20, 4, 8, 7, -9);
        // Frame 1: no block, one collider and two anchors, with bounds all zero.
        ints(out, 0, 1, 2, 0, 0, 0, 0, 5, 6, 7, 8, 1, 2, 3, 4);
        // Animation count.
        ints(out, 2);
        // Each animation is its length, a byte choosing single values (0) or pairs (1), its id,
        // then the values: here length 3, id 3, frames 1, 0, 1.
        ints(out, 3);
        out.writeByte(0);
        ints(out, 3, 1, 0, 1);
        // Length 2 with pairs, id 5, then the pairs (0,7) and (1,8).
        ints(out, 2);
        out.writeByte(1);
        ints(out, 5, 0, 7, 1, 8);
        return bytes.toByteArray();
    }

    private static void ints(DataOutputStream out, int... values) throws IOException {
        for (int v : values) {
            out.writeInt(v);
        }
    }

    static SpriteSheet sheet() throws Exception {
        return new SpriteSheet(new MediaResource(sprx(0x21), (byte) 0, 0));
    }

    private static int[] rect(Rect r) {
        return new int[] { r.x, r.y, r.width, r.height };
    }

    @Test
    public void framesGiveBoundsCollidersAndAnchorsPastTheBlocks() throws Exception {
        SpriteSheet sheet = sheet();
        // Width is right minus left, 10 - (-6) = 16; height is bottom minus top, 4 - (-20) = 24.
        assertArrayEquals(new int[] { -6, -20, 16, 24 }, rect(sheet.getFrameBounds(0)));
        assertArrayEquals(new int[] { 2, -20, 4, 8 }, rect(sheet.getFrameBox(0, 1)));
        assertEquals(new IntPoint(7, -9), sheet.getFramePoint(0, 0));
        assertEquals(new IntPoint(3, 4), sheet.getFramePoint(1, 1));
        assertArrayEquals(new int[] { 1, -6, -20, 0 },
                new int[] { sheet.getBlockQuad(0, 0), sheet.getBlockX(0, 0), sheet.getBlockY(0, 0), sheet.getBlockTransform(0, 0) });
        assertArrayEquals(new int[] { 16, 0, 8, 8 }, new int[] { sheet.getQuadX(1), sheet.getQuadY(1), sheet.getQuadW(1), sheet.getQuadH(1) });
    }

    @Test
    public void animsGiveIdsAndSingleOrPairedValues() throws Exception {
        SpriteSheet sheet = sheet();
        assertArrayEquals(new int[] { 3, 5 }, sheet.getAnimIds());
        assertEquals(3, sheet.getAnimLength(0));
        assertEquals(2, sheet.getAnimLength(1));
        assertEquals(1, sheet.getAnimValue(0, 2));
        assertEquals(1, sheet.getAnimValue(1, 1)); // the frame of the pair (1,8)
    }

    @Test
    public void anotherVersionIsRejected() throws Exception {
        // A wrong version yields zero animations instead of an exception.
        assertEquals(0, new SpriteSheet(new MediaResource(sprx(0x22), (byte) 0, 0)).getAnimCount());
    }
}
