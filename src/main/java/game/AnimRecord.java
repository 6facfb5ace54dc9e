/*
 * Decodes one animation entry from a binary stream, shifting the start frame and every frame index
 * from one-based on disk to zero-based, so a stored 1 becomes 0 and a stored 0 becomes -1.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

public class AnimRecord {

        public int id;
        public short sheetIndex;
        public short sheetHeight;
        public short startFrame;
        public short[] frameIndices;

        public void read(DataInputStream in)
                throws IOException {
                this.id = in.readInt();
                this.sheetIndex = in.readShort();
                this.sheetHeight = in.readShort();
                this.startFrame = (short) (in.readShort() - 1);
                // A negative count makes the array allocation throw.
                short count = in.readShort();
                this.frameIndices = new short[count];
                for (int k = 0; k < count; k++) {
                        this.frameIndices[k] = (short) (in.readShort() - 1);
                }
        }
}
