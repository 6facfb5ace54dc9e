/*
 * Holds short slot and level numbers with an int array, plus helpers mapping booleans to ints and
 * back.
 */
package game;

public final class Record {
    public short slot;
    public short level;

    public int[] data;

    public Record() {
    }

    public Record(short slot) {
        this.slot = slot;
    }

    public static int boolToInt(boolean flag) {
        return flag ? 1 : 0;
    }

    /**
     * Any nonzero value counts as true, not just the 1 that boolToInt writes.
     */
    public static boolean intToBool(int value) {
        return value != 0;
    }

}
