/*
 * Keeps a fixed-size table of int results, filled from the decimal digits of a source value.
 * setSource must come before computeSlot, which reads the digit array. computeSlot marks slots as
 * filled, and fillMissing then gives random values to the slots still unfilled.
 */
package game;

import app.game.Utils;

public class RandomTable {
	private int[] values;
	private boolean[] filled;
	private int seed;
	private int[] results;
	private int size;

	public RandomTable(int size) {
		this.size = size;
		this.results = new int[size];
		this.filled = new boolean[size];
	}

	public void setSource(int value) {
		this.seed = value;
		this.values = Utils.digitsOf(value);
	}

	public void clearAll() {
		for (int i = 0; i < this.size; i++) {
			this.clearSlot(i);
		}
	}

	/**
	 * Only clears the flag. The old result stays in place until it is recomputed or randomized.
	 */
	public void clearSlot(int index) {
		this.filled[index] = false;
	}

	public void computeAll() {
		for (int i = 0; i < this.size; i++) {
			this.computeSlot(i);
		}
	}

	/**
	 * Indexes past the last digit get 0. Example: with a source of 42 and a size of 4, the results
	 * are 4, 2, 0, 0.
	 */
	public void computeSlot(int index) {
		this.filled[index] = true;
		if (index >= 0 && index < this.values.length) {
			this.results[index] = this.values[index];
		} else {
			this.results[index] = 0;
		}
	}

	/**
	 * Returns the live array, so callers see later changes.
	 */
	public int[] getResults() {
		return this.results;
	}

	public boolean hasUnfilled() {
		for (int i = 0; i < this.size; i++) {
			if (!this.filled[i]) {
				return true;
			}
		}
		return false;
	}

	public void fillMissing() {
		for (int i = 0; i < this.size; i++) {
			if (!this.filled[i]) {
				this.randomizeSlot(i);
			}
		}
	}

	private void randomizeSlot(int index) {
		this.results[index] = Utils.randomInRange(0, 10);
	}
}
