/*
 * Holds one map entry read field by field from a binary stream; instances come only from create,
 * which fixes the kind before read is called.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

public class MapRecord {

    private byte kind;
    public short tileX;
    public short tileY;
    public short nextIndex;
    public short[] layers;
    public short flags;
    public short width;
    public short height;
    public short offsetX;
    public short offsetY;
    public short depth;
    public int posX;
    public int posY;
    public int linkA;
    public int linkB;
    public int spawnX;
    public int spawnY;
    public int triggerX;
    public int triggerY;    public int triggerId;    public int extraA;    public int extraB;    public int extraC;

    private MapRecord() {
    }

    public static MapRecord create(byte kind) {
        MapRecord record = new MapRecord();
        record.kind = kind;
        return record;
    }

    public void read(DataInputStream in)
            throws IOException {
        readBody(in);
        switch (this.kind) {
            default:
                break;
        }
    }

    /**
     * Reads each field in stream order; reordering these calls misreads every later value.
     */
    private void readBody(DataInputStream in)
            throws IOException {
        this.tileX = in.readShort();
        this.tileY = in.readShort();
        // nextIndex, posX, posY and linkA are stored one-based and shifted to zero-based, so a
        // stored 0 reads as -1; linkB and the rest are kept as stored.
        this.nextIndex = (short) (in.readShort() - 1);
        // A negative layer count makes the array allocation throw.
        short count = in.readShort();
        this.layers = new short[count];
        for (int k = 0; k < count; k++) {
            this.layers[k] = in.readShort();
        }
        this.flags = in.readShort();
        this.width = in.readShort();
        this.height = in.readShort();
        this.offsetX = in.readShort();
        this.offsetY = in.readShort();
        this.depth = in.readShort();
        this.posX = (in.readShort() - 1);
        this.posY = (in.readShort() - 1);
        this.linkA = (in.readShort() - 1);
        this.linkB = in.readShort();
        this.spawnX = in.readShort();
        this.spawnY = in.readShort();
        this.triggerX = in.readShort();
        this.triggerY = in.readShort();
        this.triggerId = in.readShort();
    }
}
