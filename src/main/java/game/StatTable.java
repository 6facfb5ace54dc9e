/*
 * Reads a stat record whose int array holds two leading entries followed by key/value int pairs,
 * and looks values up by key. The static keys are string hash codes that callers can pass to
 * lookup.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

public class StatTable {
    public static final int hpKey = "hp".hashCode();
    public static final int hp2Key = "hp2".hashCode();
    public static final int mpKey = "mp".hashCode();
    public static final int coinKey = "coin".hashCode();
    public static final int attackUpKey = "attackUp".hashCode();
    public int code;
    public short rowCount;
    public short level;
    public short minValue;
    public short maxValue;
    public int[] pairs;

    public void read(DataInputStream stream) throws IOException {
        code = stream.readInt();
        rowCount = stream.readShort();
        level = stream.readShort();
        // Both bounds are stored one lower than read, so a 5 in the stream becomes 4.
        minValue = (short) (stream.readShort() - 1);
        maxValue = (short) (stream.readShort() - 1);
        short count = stream.readShort();
        pairs = new int[count];
        for (int i = 0; i < count; i++) {
            pairs[i] = stream.readInt();
        }
    }

    public int getHp() { return pairs[0]; }
    public int getMp() { return pairs[0]; }
    public int getCoin() { return pairs[1]; }
    public int getAttackUp() { return pairs[0]; }
    public int getLevel() { return pairs[0]; }

    // Key/value pairs start after the first two entries.
    private int pairCount() { return (pairs.length - 2) / 2; }
    private int keyAt(int row) { return pairs[2 + row * 2]; }
    private int valueAt(int row) { return pairs[2 + row * 2 + 1]; }

    /**
     * A linear scan returns the value of the first matching key. An absent key and a key stored
     * with value 0 both return 0.
     */
    public int lookup(int key) {
        int rows = pairCount();
        for (int row = 0; row < rows; row++) {
            if (keyAt(row) == key) {
                return valueAt(row);
            }
        }
        return 0;
    }
}
