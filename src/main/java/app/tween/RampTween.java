package app.tween;

/**
 * Simple value ramp. Starts at value <code>start</code> and increases or
 * decreases to value <code>target</code> using start speed <code>speed</code>
 * and acceleration <code>accel</code>.
 */
public class RampTween extends Tween {

	/**
	 * Start value.
	 */
	private int start;

	/**
	 * End value.
	 */
	private int target;

	/**
	 * Initial speed.
	 */
	private int speed;

	/**
	 * Acceleration.
	 */
	private int accel;

	/**
	 * Keep track of current position.
	 */
	private int current;

	/**
	 * True if rising, otherwise false.
	 */
	private boolean rising;

	public void configure(int start, int target, int speed, int accel) {
		this.start = start;
		this.target = target;
		this.speed = speed;
		this.accel = accel;

		// other reset
		current = start;
		// The direction is fixed here. If start equals target, the ramp counts as rising.
		rising = target >= start;
	}

	public int getValue() {
		return current;
	}

	public void update() {
		if (!isRunning())
			return;

		// For example, start 0, target 10, speed 3 and accel 1 give 3, 7, then 12, which is
		// clamped to 10 and stops. If speed and accel move away from the target, the ramp never
		// stops.
		current += speed;
		speed += accel;

		if (rising) {
			if (current >= target) {
				current = target;
				stop();
			}
		} else if (current <= target) {
			current = target;
			stop();
		}
	}
}
