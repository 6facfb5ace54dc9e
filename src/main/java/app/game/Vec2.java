/*
 * Two-component vector whose x and y are values for the Fixed helpers, with in-place setters,
 * addition, scaling and construction from an angle and a radius.
 */
package app.game;

public class Vec2 {
    public long x;
    public long y;

    private static final long EPSILON = Fixed.parse("0.0001");

    public void set(long x, long y) {
        this.x = x;
        this.y = y;
    }

    public void copy(Vec2 v) {
        this.x = v.x;
        this.y = v.y;
    }

    public void add(Vec2 v) {
        x += v.x;
        y += v.y;
    }

    public void multiply(long value) {
        x = Fixed.mul(x, value);
        y = Fixed.mul(y, value);
    }

    public void setAngle(long angle) {
        // Scales the angle by Fixed.PI over 180 before cos and sin. y is the negated sine, so a
        // positive sine gives a negative y.
        angle = Fixed.mul(angle, Fixed.PI) / 180L;
        set(Fixed.cos(angle), -Fixed.sin(angle));
    }

    public static Vec2 fromPolar(long radius, long angle) {
        Vec2 v = new Vec2();
        v.setAngle(angle);
        v.x = Fixed.mul(v.x, radius);
        v.y = Fixed.mul(v.y, radius);
        return v;
    }

    public Vec2() {
        this.x = 0;
        this.y = 0;
    }
}
