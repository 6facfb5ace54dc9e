package app.tween;

import app.game.Fixed;
import app.game.Vec2;

/**
 * Moves a point in a 2D space along a curve: the velocity starts from a
 * value derived from the start value and changes every step by a value
 * derived from the end value, so the motion follows a fixed-point parabola.
 * 
 * All values are specified in Fixed representation.
 */
public class PointTween extends Tween {

	/**
	 * Start value, scaled by the curve to give the initial velocity.
	 */
	private long fromX;

	/**
	 * End value, scaled by the curve to give the velocity change per step.
	 */
	private long toX;

	/**
	 * Change of dx per step.
	 */
	private long ddx;

	/**
	 * Change of dy per step.
	 */
	private long ddy;

	/**
	 * Dirty flag set or cleared to indicate whether of not the internal
	 * velocity values need to be recomputed.
	 */
	private boolean dirty = true;

	/**
	 * Used internally for calculating the arc.
	 */
	private Vec2 curve = new Vec2();

	/**
	 * Sets the start value.
	 * 
	 * @param from
	 */
	public void setFrom(long from) {
		fromX = from;
		dirty = true;
	}

	/**
	 * Sets the end value.
	 * 
	 * @param to
	 */
	public void setTo(long to) {
		toX = to;
		dirty = true;
	}

	/**
	 * Sets the fixed-point angle of the curve.
	 * 
	 * @param angle
	 */
	public void setAngle(long angle) {
		curve.setAngle(angle);
		dirty = true;
	}

	public void update() {
		if (!running)
			return;

		// Any setter makes the next update reset dx and dy to the initial velocity. The position
		// is kept, so changing a value during the motion restarts the curve from the current
		// point.
		if (dirty) {
			// pre-compute start conditions
			// initial velocity
			dx = Fixed.mul(curve.x, fromX);
			dy = Fixed.mul(curve.y, fromX);
			// velocity change per step
			ddx = Fixed.mul(curve.x, toX);
			ddy = Fixed.mul(curve.y, toX);
			dirty = false;
		}

		/*
		 * Shift position by applying current velocity vector to current position
		 * vector, then adjusting the velocity.
		 */
		x += dx;
		y += dy;
		dx += ddx;
		dy += ddy;
	}
}
