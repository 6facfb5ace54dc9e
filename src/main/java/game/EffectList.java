/*
 * Reads a counted list of type/value pairs followed by one trailer short, and looks up a
 * GameManager event for each pair. applyAll returns true if triggerIfMatch with the trailer
 * returns true for any event found.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

public class EffectList {
    public short count;
    public short[] types;
    public short[] values;
    public short trailer;

    public void read(DataInputStream stream) throws IOException {
        count = stream.readShort();
        types = new short[count];
        values = new short[count];
        for (int i = 0; i < count; i++) {
            types[i] = stream.readShort();
            values[i] = stream.readShort();
        }
        trailer = stream.readShort();
    }

    public boolean applyAll() {
        boolean result = false;
        for (int i = 0; i < count; i++) {
            ScriptedEvent event = GameManager.getInstance().findEvent((byte) types[i], values[i]);
            if (event != null) {
                // The |= does not short-circuit, so every found event is still triggered after one
                // matches.
                result |= event.triggerIfMatch(trailer);
            }
        }
        return result;
    }
}
