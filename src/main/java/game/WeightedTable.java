/*
 * Holds values with weights read from a stream, and picks an index at random by walking the
 * running total of the weights.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

import app.game.Utils;

public class WeightedTable {

    public int seed;
    public short count;
    public int[] values;
    public short[] weights;

    public void read(DataInputStream in)
            throws IOException {
        this.seed = in.readInt();
        this.count = in.readShort();

        this.values = new int[this.count];
        this.weights = new short[this.count];
        for (int k = 0; k < this.count; k++) {
            this.values[k] = in.readInt();
            this.weights[k] = in.readShort();
        }
    }

    /**
     * Returns the first index whose running weight total reaches the roll: weights {30, 50, 20}
     * and roll 45 give index 1. No entries, or a roll above the total, give -1, which isValidIndex
     * rejects before getValue.
     */
    public int pickIndex() {
        int target = -1;
        if (this.count > 0) {
            int r = Utils.randomInRange(1, 101);
            int acc = 0;
            for (int i = 0; i < this.count; i++) {
                acc += this.weights[i];
                if (r <= acc) {
                    target = i;
                    break;
                }
            }
        }
        return target;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < this.count);
    }

    public int getValue(int index) {
        return this.values[index];
    }


}
