/*
 * Steps back and forth through an int array, repeating each end value: for {10, 20, 30}, next
 * returns 10, 20, 30, 30, 20, 10, 10, 20.
 */
package app.paint;

public class PingPongIndex {

	private int[] values;
	private int index = -1;
	private int direction = 1;

	public PingPongIndex() {
	}

	public PingPongIndex(int[] values) {
		setValues(values);
	}

	public void setValues(int[] values) {
		this.values = values;
	}

	public int next() {
		index += direction;
		if (index > values.length - 1) {
			index = values.length - 1;
			direction = -direction;
		} else if (index < 0) {
			index = 0;
			direction = -direction;
		}
		return values[index];
	}

}
