/*
 * Checks Fixed's conversions between text, integers and 16.16 values, multiplication, sine and
 * cosine at right angles, and Vec2.fromPolar.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 16.16 fixed-point numbers; trigonometry is exact to one unit of the last place. */
public class FixedTest {

    /**
     * One in 16.16 form, 65536.
     */
    private static final long ONE = Fixed.toFixed(1);

    @Test
    public void parseKeepsSmallFractionsAndToIntTruncates() {
        // The smallest fraction must not round to zero, and toInt drops the fraction of 2.75
        // instead of rounding it up.
        assertTrue(Fixed.parse("0.0001") > 0);
        assertEquals(ONE + ONE / 2, Fixed.parse("1.5"));
        assertEquals(2, Fixed.toInt(Fixed.parse("2.75")));
    }

    @Test
    public void mulKeepsTheBinaryPoint() {
        assertEquals(Fixed.parse("-3"), Fixed.mul(Fixed.parse("1.5"), Fixed.toFixed(-2)));
    }

    @Test
    public void sinAndCosAtRightAngles() {
        long[] degrees = { 0, 90, 180 };
        long[] sin = { 0, ONE, 0 };
        long[] cos = { ONE, 0, -ONE };
        for (int i = 0; i < degrees.length; i++) {
            long angle = Fixed.toRadians((int) degrees[i]);
            // The delta of 1 allows an error of one unit in the last binary place.
            assertEquals("sin " + degrees[i], sin[i], Fixed.sin(angle), 1);
            assertEquals("cos " + degrees[i], cos[i], Fixed.cos(angle), 1);
        }
    }

    @Test
    public void polarNinetyDegreesPointsUpTheScreen() {
        long r = Fixed.toFixed(10);
        // Here the angle goes in as a fixed-point 90, while the sine and cosine test passes the
        // result of toRadians.
        Vec2 v = Vec2.fromPolar(r, Fixed.toFixed(90));
        assertEquals(0, v.x, 10);
        assertEquals(-r, v.y, 10); // within 10/65536 of -10
        v = Vec2.fromPolar(r, 0);
        // At angle 0 the results must be exact, with no tolerance.
        assertEquals(r, v.x);
        assertEquals(0, v.y);
    }
}
