/*
 * Loads images, sprite sheets, sounds and music from packed resources in the emulator, singly and
 * as a batch, and checks sizes, file headers and nulls for missing names.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The packs that tools/PackWriter.java builds into target/classes, read back through ResourceLoader in MicroEmulator. */
@RunWith(emu.EmulatorRunner.class)
public class ResourceLoaderTest {
    /**
     * Reads the first four bytes of the data as text to tell a sound's header from a music header.
     */
    private static String head(MediaResource r) {
        return new String(r.getData(), 0, 4);
    }

    @Test
    public void singleLoad() {
        // The preference is set on the class itself, so it stays in force for the tests that run
        // after this one.
        ResourceLoader.setPreferXdf(true);
        ResourceLoader r1 = new ResourceLoader("/r1", false);
        Image button = r1.load("button.png").toImage();
        assertEquals(24, button.getWidth());
        assertEquals(64, button.getHeight());
        // same loader again (index kept), an SPRX entry: slate's collider 1 is the text area
        assertEquals(200, new SpriteSheet(r1.load("slate.sprite")).getFrameBox(0, 1).width);
        // A name that is not in the pack gives null rather than an exception.
        assertNull(r1.load("nothere.png"));
    }

    @Test
    public void loadAllInAnotherOrder() {
        String[] names = {"9.wav", "nothere.wav", "menu.mid", "1.wav", "die.mid", "5.wav"};
        boolean sorted = true;
        // Compares hash codes of neighbouring names; the assert below requires them not to be
        // ascending, so loadAll has to put each result back in the order it was requested.
        for (int i = 1; i < names.length; i++) {
            sorted &= names[i - 1].hashCode() <= names[i].hashCode();
        }
        assertTrue("the request order must differ from the index order", !sorted);
        MediaResource[] res = new ResourceLoader("/r4", true).loadAll(names);
        assertEquals(names.length, res.length);
        // The missing name leaves a null in its own slot while every other name is still loaded.
        assertNull(res[1]);
        for (int i = 0; i < names.length; i++) {
            if (i == 1) continue;
            boolean wav = names[i].endsWith(".wav");
            assertEquals(names[i], wav ? "RIFF" : "MThd", head(res[i]));
            // Every sound in the pack is 124 bytes long and every music file 26.
            assertEquals(names[i], wav ? 124 : 26, res[i].getData().length);
        }
    }
}
