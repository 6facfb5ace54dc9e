/*
 * Holds one record read from a stream in a fixed order: an int id, a short width, int flags, five
 * shorts, kind, then a short count followed by that many point shorts.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

public class LevelData {
    public int id;
    public short width;
    public int flags;
    public short x;
    public short y;
    public short w;
    public short h;
    public short frame;
    public short pointCount;
    public short[] points;
    public short kind;

    public void read(DataInputStream stream) throws IOException {
        id = stream.readInt();
        width = stream.readShort();
        flags = stream.readInt();
        x = stream.readShort();
        y = stream.readShort();
        w = stream.readShort();
        h = stream.readShort();
        frame = stream.readShort();
        // kind is read before pointCount even though it is declared after points; the stream
        // order, not the field order, decides this sequence.
        kind = stream.readShort();
        pointCount = stream.readShort();
        points = new short[pointCount];
        for (int i = 0; i < pointCount; i++) {
            points[i] = stream.readShort();
        }
    }
}
