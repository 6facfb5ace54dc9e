/*
 * Integer helpers for floor division and non-negative modulo of negative numbers, integer square
 * root and base-2 log, and array min and max.
 */
package app.game;

public final class MathUtil {

    private MathUtil() {
    }

    public static int divFloor(int n, int d) {
        // Rounds toward negative infinity: divFloor(-7, 2) = (-6 / 2) - 1 = -4, where plain
        // division gives -3.
        return (n < 0) ? (((n + 1) / d) - 1) : (n / d);
    }

    public static int modPositive(int n, int d) {
        // For positive d the result lies in 0..d-1: modPositive(-7, 2) = 1 + (-6 % 2) = 1.
        return (n < 0) ? (d - 1 + ((n + 1) % d)) : (n % d);
    }

    public static long sqrt(long num) {
        long res = 0;
        long num1 = num;

        // Works out the square root one bit pair at a time, rounded down, so sqrt(10) is 3.
        for (long bit = 1L << 62; bit > 0; bit >>= 2) {
            if (num1 >= res + bit) {
                num1 -= res + bit;
                res = (res >> 1) + bit;
            } else {
                res = res >> 1;
            }

        }

        return res;
    }

    public static int log2(long n) {
        if (n <= 0) throw new IllegalArgumentException();
        int rest = 0;
        // Counts shifts until n reaches zero, so log2(10) is 3.
        while ((n >>= 1) != 0) {
            rest++;
        }

        return rest;
    }

    public static int max(int[] list) {
        int max = list[0];
        for (int i = 1; i < list.length; ++i) {
            if (list[i] > max) {
                max = list[i];
            }
        }

        return max;
    }

    public static int min(int[] list) {
        int min = list[0];
        for (int i = 1; i < list.length; ++i) {
            if (list[i] < min) {
                min = list[i];
            }
        }

        return min;
    }

    public static final int abs(int n) {
        return (n >= 0) ? n : (-n);
    }
}
