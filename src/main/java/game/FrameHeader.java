/*
 * Holds one sprite frame header, filled by readFrom from big-endian shorts in a fixed order.
 * Fields that the stream stores as one-based frame numbers are shifted to zero-based on read.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

/**
 *
 * 精灵帧头
 *
 */
public class FrameHeader {
    public short flags;
    public short behavior;
    public short tileHeight;
    public short firstFrame;   // 0-based index
    public short[] frameList;  // 帧列表, 0-based index
    public short hitFrame;   // 0-based index
    public short knockback;
    public short nextFrame;    // 0-based index
    public short delay;
    public short repeat;

    /**
     * 从流中读取
     */
    public void readFrom(DataInputStream in) throws IOException {
        flags = in.readShort();
        behavior = in.readShort();
        tileHeight = in.readShort();
        // A stored 1 becomes 0, and a stored 0 becomes -1.
        firstFrame = (short)(in.readShort() - 1);
        // The count comes right before the list it sizes. A count of zero gives an empty list, and
        // a negative count makes the array allocation throw.
        short size = in.readShort();
        frameList = new short[size];
        for (int i = 0; i < size; i++) {
            frameList[i] = (short)(in.readShort() - 1);
        }
        hitFrame = (short)(in.readShort() - 1);
        knockback = in.readShort();
        nextFrame = (short)(in.readShort() - 1);
        delay = in.readShort();
        repeat = in.readShort();
    }
}
