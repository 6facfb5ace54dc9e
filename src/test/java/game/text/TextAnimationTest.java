package game.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Caption effects: glyphs scrolling in, holding and out; a slide that stops on its target. */
public class TextAnimationTest {

    private static void tick(ScrollAnimator a, int n) {
        for (int i = 0; i < n; i++) {
            a.tick();
        }
    }

    @Test
    public void eachGlyphStartsAfterThePreviousGlyphAndTheSpacing() {
        ScrollAnimator a = new ScrollAnimator();
        // Spacing 1: the offsets are 0, then 5+1 = 6, then 6+10+1 = 17.
        a.setWidths(new int[] { 5, 10, 20 }, 0, 1);
        assertEquals(0, a.getOffset(0));
        assertEquals(6, a.getOffset(1));
        assertEquals(17, a.getOffset(2));
    }

    @Test
    public void glyphsEnterOneByOneHoldFifteenTicksAndLeave() {
        ScrollAnimator a = new ScrollAnimator();
        a.setSize(100, 6); // step 3: two ticks per glyph
        // Lead 4, spacing 0.
        a.setWidths(new int[] { 5, 5, 5 }, 4, 0);
        a.start();
        tick(a, 3);
        // After 3 ticks glyph 0 is in at 6 while glyph 2 is halfway, at 3.
        assertEquals(6, a.getProgress(0));
        assertEquals(3, a.getProgress(2)); // the third glyph started a tick after the second
        tick(a, 1);
        assertEquals(6, a.getProgress(2));
        tick(a, 15); // hold
        assertEquals(6, a.getProgress(0));
        tick(a, 1);
        // After the hold, glyphs leave at 3 per tick, in the order they came in.
        assertEquals(9, a.getProgress(0));
        assertEquals(6, a.getProgress(1));
        tick(a, 2);
        assertTrue(a.isRunning()); // last glyph at 9: lead 4 keeps it until 10
        tick(a, 1);
        assertFalse(a.isRunning());

        a.setWidths(new int[0], 4, 0); // an empty caption holds, then ends
        a.start();
        // An empty caption only holds: it runs for 16 ticks and ends on the 17th.
        tick(a, 16);
        assertTrue(a.isRunning());
        tick(a, 1);
        assertFalse(a.isRunning());
    }

    @Test
    public void slideStopsOnItsTarget() {
        Tween left = new Tween();
        left.setTarget(10, 20);
        left.setDistance(7);
        left.setSpeed(3);
        left.start(); // direction 1: from the right
        // start places the text at target plus distance: 10 + 7 = 17.
        assertEquals(17, left.getOutX());
        // At speed 3 the steps go 17, 14, 11, then stop clamped at 10 on the third step.
        left.step();
        left.step();
        assertFalse(left.isFinished());
        left.step();
        assertTrue(left.isFinished());
        assertEquals(10, left.getOutX());

        Tween down = new Tween();
        down.setDirection((byte) 4);
        down.setTarget(10, 20);
        down.setDistance(5);
        down.setSpeed(3);
        down.start();
        // Direction 4 starts below the target less the distance: 20 − 5 = 15, then 18, then
        // clamped at 20.
        assertEquals(15, down.getOutY());
        down.step();
        down.step();
        assertTrue(down.isFinished());
        assertEquals(20, down.getOutY());
    }
}
