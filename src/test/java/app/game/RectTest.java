/*
 * Checks Rect's overlap test and intersection, including boxes that only touch and boxes one pixel
 * apart, and two of the transforms.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Collision boxes: inclusive edges, overlap, and the eight sprite transforms. */
public class RectTest {

    /**
     * Flattens a rect so assertArrayEquals can compare all four fields at once.
     */
    private static int[] rect(Rect r) {
        return new int[] { r.x, r.y, r.width, r.height };
    }

    @Test
    public void overlappingBoxesIntersectInTheirOverlap() {
        Rect a = new Rect(0, 0, 10, 10);
        Rect out = new Rect();
        a.intersection(new Rect(6, -4, 10, 8), out);
        assertTrue(a.intersects(new Rect(6, -4, 10, 8)));
        // x spans 0..10 and 6..16, giving 6 with width 4; y spans 0..10 and -4..4, giving 0 with
        // height 4.
        assertArrayEquals(new int[] { 6, 0, 4, 4 }, rect(out));
        assertFalse(out.isEmpty());
    }

    @Test
    public void touchingEdgesIntersectAndApartBoxesDoNot() {
        Rect a = new Rect(0, 0, 10, 10);
        Rect out = new Rect();
        Rect touching = new Rect(10, 10, 5, 5);
        assertTrue(a.intersects(touching));
        assertTrue(touching.intersects(a));
        a.intersection(touching, out);
        // Edges are inclusive, so boxes meeting at a corner share a zero-size rect that still does
        // not count as empty.
        assertArrayEquals(new int[] { 10, 10, 0, 0 }, rect(out));
        assertFalse(out.isEmpty());

        Rect apart = new Rect(11, 0, 5, 5);
        assertFalse(a.intersects(apart));
        assertFalse(apart.intersects(a));
        a.intersection(apart, out);
        // One pixel of space between the boxes leaves the result empty.
        assertTrue(out.isEmpty());
    }

    @Test
    public void transformMovesBothCornersAndKeepsTheSizePositive() {
        Rect r = new Rect(2, 3, 4, 5);
        r.transform(2); // mirror: x -> -x
        assertArrayEquals(new int[] { -6, 3, 4, 5 }, rect(r));
        r = new Rect(2, 3, 4, 5);
        r.transform(5); // rotate 90: (x,y) -> (-y,x); width and height swap
        // Corners (2,3) and (6,8) map to (-3,2) and (-8,6), so x starts at -8 with width 5 and y
        // at 2 with height 4.
        assertArrayEquals(new int[] { -8, 2, 5, 4 }, rect(r));
    }
}
