/*
 * Splits 32-bit ARGB colour ints into 0–255 channel values and packs channels back, with alpha in
 * the top byte and blue in the lowest.
 */
package app.paint;

public final class ArgbUtil {

	private ArgbUtil() {
	}

	public static int red(int argb) {
		return (argb >>> 16) & 0xFF;
	}

	public static int green(int argb) {
		return (argb >>> 8) & 0xFF;
	}

	public static int blue(int argb) {
		return argb & 0xFF;
	}

	public static int alpha(int argb) {
		return (argb >>> 24) & 0xFF;
	}

	public static int packRgb(int r, int g, int b) {
		return (r << 16) | (g << 8) | b;
	}

	public static int packArgb(int r, int g, int b, int a) {
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	/**
	 * Integer division truncates, so 50 gives 127.
	 */
	public static int percentToByte(int percentage) {
		return percentage * 255 / 100;
	}

}
