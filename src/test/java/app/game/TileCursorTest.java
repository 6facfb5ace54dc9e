/*
 * Puts a TileCursor at (100,50) over SpriteSheetTest's sheet and checks how it steps through an
 * animation and how it turns frame anchors, colliders and bounds by a transform and then moves
 * them to its position.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A sprite cursor over SpriteSheetTest's sheet: anim steps, and points and boxes in the anim's transform. */
public class TileCursorTest {

    private final TileCursor cursor;

    public TileCursorTest() throws Exception {
        // No image is given; only positions, steps and boxes are checked.
        cursor = new TileCursor((Image) null, SpriteSheetTest.sheet());
        cursor.setPosition(100, 50);
    }

    @Test
    public void stepsWrapAndStayInTheAnim() {
        // Step 0 of animation 0 shows frame 1.
        assertEquals(1, cursor.getTileAt()); // anim 0 is frames 1, 0, 1
        cursor.nextStep();
        cursor.nextStep();
        assertTrue(cursor.isLastStep());
        // A step past the last one wraps back to step 0.
        cursor.nextStep();
        assertEquals(0, cursor.getStep());
        assertFalse(cursor.isLastStep());
        // With three steps the one before the last is step 1, which shows frame 0.
        cursor.moveToPenultimate();
        assertEquals(1, cursor.getStep());
        assertEquals(0, cursor.getTileAt());

        // Choosing another animation starts it again at step 0.
        cursor.setIndex(1);
        assertEquals(0, cursor.getStep());
        assertEquals(2, cursor.getStepCount());
        try {
            cursor.setIndex(2);
            fail("only two anims");
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void spritesAndCellsAreTransformedThenMovedToTheCursor() {
        cursor.moveToPenultimate(); // frame 0; anim 0 carries transform 3 (both axes flipped)
        // Flipping both axes turns anchor (7,-9) into (-7,9), plus (100,50) gives (93,59).
        assertEquals(new IntPoint(93, 59), cursor.createSprite(0)); // anchor (7,-9)
        // x 2..6 becomes -6..-2 and y -20..-12 becomes 12..20, so after the move the box starts at
        // (94,62).
        assertArrayEquals(new int[] { 94, 62, 4, 8 }, rect(cursor.createCellFor(1))); // box (2,-20,4,8)
        assertArrayEquals(new int[] { 90, 46, 16, 24 }, rect(cursor.createTileCell(0))); // bounds (-6,-20,16,24)

        cursor.setTile(5); // rotate 90: (x,y) -> (-y,x)
        // The anchor (7,-9) rotates to (9,7) and moves to (109,57); the collider's corners (2,-20)
        // and (6,-12) become (20,2) and (12,6), so the box is 8 wide and 4 high at (112,52).
        assertEquals(new IntPoint(109, 57), cursor.createSprite(0));
        assertArrayEquals(new int[] { 112, 52, 8, 4 }, rect(cursor.createCellFor(1)));
    }

    private static int[] rect(Rect r) {
        return new int[] { r.x, r.y, r.width, r.height };
    }
}
