/*
 * Runs each tween or counter a fixed number of updates and compares every step's value with
 * hand-traced numbers.
 */
package app.tween;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.game.Fixed;
import app.game.IntPoint;

/** Ramps, curves, particles, paths and counters, step by step. */
public class TweensTest {

    private static int[] ramp(int start, int target, int speed, int accel, int steps) {
        RampTween ramp = new RampTween();
        ramp.configure(start, target, speed, accel);
        ramp.start();
        int[] values = new int[steps];
        for (int i = 0; i < steps; i++) {
            ramp.update();
            values[i] = ramp.getValue();
        }
        // Every ramp used here must have stopped by its last step, so reaching the target ends it.
        assertFalse(ramp.isRunning());
        return values;
    }

    @Test
    public void rampAcceleratesAndStopsExactlyOnTheTarget() {
        // 0 to 10 at speed 3, accel 1: 3, then 3 + 4 = 7, then 7 + 5 = 12 clamped to 10, and 10
        // stays.
        assertArrayEquals(new int[] { 3, 7, 10, 10 }, ramp(0, 10, 3, 1, 4));
        // Going down at speed -4 with no accel: 6, 2, then -2 clamped to 0.
        assertArrayEquals(new int[] { 6, 2, 0, 0 }, ramp(10, 0, -4, 0, 4));
    }

    @Test
    public void pointTweenMovesByItsVelocityThenChangesIt() {
        PointTween tween = new PointTween();
        tween.setAngle(0); // along +x
        tween.setFrom(Fixed.toFixed(3)); // first step
        tween.setTo(Fixed.toFixed(-1)); // change of the step
        tween.setPosition(Fixed.toFixed(1), Fixed.toFixed(2));
        tween.start();
        long[] xs = new long[5];
        for (int i = 0; i < xs.length; i++) {
            tween.update();
            xs[i] = Fixed.toInt(tween.getX());
            assertEquals(Fixed.toFixed(2), tween.getY());
        }
        // x starts at 1 with a step of 3 that changes by -1 after each update: 4, 6 (step 2), 7
        // (step 1), 7 (step 0), 6 (step -1).
        assertArrayEquals(new long[] { 4, 6, 7, 7, 6 }, xs);
    }

    @Test
    public void particleFallsHalfGravityTimesTimeSquared() {
        long gravity = Fixed.parse("1.5"); // the default
        ParticleMotion particle = new ParticleMotion();
        particle.setVelocity(Fixed.toFixed(4), 0); // speed 4 along +x (Cannon's order: speed, angle)
        particle.start();
        for (int t = 1; t <= 3; t++) {
            particle.update();
            assertEquals(Fixed.toFixed(4 * t), particle.getX());
            // With gravity 1.5, y is 0.75, 3 and 6.75 after one, two and three updates, while x
            // grows by 4 each time.
            assertEquals(gravity * t * t / 2, particle.getY());
        }
    }

    @Test
    public void pathIsSpacedKeepsCornersAndHasNoDuplicates() {
        PathFollower path = new PathFollower();
        path.addPoint(0, 0);
        path.addPoint(10, 0);
        path.addPoint(10, -7);
        path.setSpacing(5);
        path.buildPath();
        StringBuffer points = new StringBuffer();
        for (int i = 0; i < path.getPathLength(); i++) {
            IntPoint p = path.getPoint(i);
            points.append(" (" + p.x + "," + p.y + ")");
        }
        // Steps of 5 from (0,0) reach the corner (10,0), which is kept; the 7-pixel leg gives
        // (10,-5) and then its end, and the shared corner appears only once.
        assertEquals(" (0,0) (5,0) (10,0) (10,-5) (10,-7)", points.toString());
    }

    @Test
    public void loopCounterWraps() {
        PingPongCounter counter = new PingPongCounter(3);
        counter.setStep(2);
        int[] seen = new int[4];
        for (int i = 0; i < seen.length; i++) {
            counter.advance();
            seen[i] = counter.getPosition();
        }
        // Step 2 on a length of 3 wraps modulo 3: from 0 to 2, then 4 to 1, 3 to 0, and 2 again.
        assertArrayEquals(new int[] { 2, 1, 0, 2 }, seen);
        assertTrue(counter.getPosition() < 3);
    }
}
