package app.tween;

import app.game.Fixed;

/**
 * Base class for all tweening or animation effects.
 */
public abstract class Tween {

	/**
	 * 90
	 */
	public static final long ANGLE_90 = Fixed.toFixed(90L);

	/**
	 * 180
	 */
	public static final long ANGLE_180 = Fixed.toFixed(180L);

	/**
	 * 270
	 */
	public static final long ANGLE_270 = Fixed.toFixed(270L);

	/**
	 * 360
	 */
	public static final long ANGLE_360 = Fixed.toFixed(360L);

	/**
	 * False until start() is called. Subclass updates return early while it is false.
	 */
	protected boolean running;

	// position
	protected long x;
	protected long y;

	// motion
	protected long dx;
	protected long dy;

	public void start() {
		running = true;
	}

	public void stop() {
		running = false;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Changes only the position. The velocity and the running flag are kept.
	 */
	public void setPosition(long x, long y) {
		this.x = x;
		this.y = y;
	}

	public long getX() {
		return x;
	}

	public long getY() {
		return y;
	}

	public long getDx() {
		return dx;
	}

	public long getDy() {
		return dy;
	}

	/**
	 * Tweens states and any calculations must be carried out inside this
	 * method.
	 */
	public abstract void update();
}
