package app.game;

/**
 * Fixed-point numbers in a long, with 16 fraction bits. Angles given to
 * sin and cos are in radians.
 */
public final class Fixed
{
    public static final int SHIFT = 16;
    public static final long ONE = 1L << SHIFT;
    public static final long PI = 205887L;

    private Fixed()
    {
    }

    public static long toFixed(long n)
    {
        return n << SHIFT;
    }

    public static long toInt(long f)
    {
        return f >> SHIFT;
    }

    public static long mul(long a, long b)
    {
        // The full product must fit in a long before the shift, so two values near 2^31 in
        // magnitude or larger overflow; the shift rounds toward negative infinity.
        return (a * b) >> SHIFT;
    }

    public static long abs(long f)
    {
        return f < 0 ? -f : f;
    }

    public static long parse(String s)
    {
        return (long) (Double.parseDouble(s) * ONE);
    }

    public static long sin(long angle)
    {
        return (long) (Math.sin((double) angle / ONE) * ONE);
    }

    public static long cos(long angle)
    {
        return (long) (Math.cos((double) angle / ONE) * ONE);
    }

    // Degrees to Fixed radians.
    public static long toRadians(int degrees)
    {
        // Example: 180 degrees is 180 << 16 = 11796480, mul by PI gives 37059660, and dividing by
        // 180 gives 205887, which is PI.
        return mul(toFixed(degrees), PI) / 180L;
    }
}
