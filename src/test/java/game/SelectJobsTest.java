/*
 * Walks stage select, the purchase gate and the debug menu in an emulated phone by key presses.
 * The paid flag is set only through the GF_TS record store. launch empties the stores, writes
 * GF_TS = 1 when paid, declines sound and waits for a screen state. openSelect then moves down to
 * the stage-select slot and opens it. Reflection helpers read private fields: ActivationScreen's
 * wrapped text and DebugMenu's carousel. The last test drives ActivationScreen directly, outside
 * the key path.
 */
package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.game.GameCanvas;
import app.game.Utils;
import emu.Phone;

/** Issue 7 jobs 4-6 (stage select, purchase gate, debug menu) through GameMidlet/GameScreen with key presses. */
@RunWith(emu.EmulatorRunner.class)
public class SelectJobsTest {
    static final int OK = 53, BACK = -22, UP = -1, DOWN = -2;
    /**
     * Three DOWN taps from the top reach stage select.
     */
    static final int SELECT_SLOT = 3; // main menu: new, continue, more games, stage select, ...
    Phone p;
    GameScreen s;

    @After
    public void stop() throws Exception {
        // debugMode is static, so it is reset here or later launches would open the debug menu
        // (state 21) instead of the main menu.
        GameConstants.debugMode = false;
        if (p != null) p.stop();
    }

    @AfterClass
    public static void clear() throws Exception {
        clearStores();
    }

    static void clearStores() throws Exception {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) RecordStore.deleteRecordStore(names[i]);
    }

    /** Fresh record stores (with GF_TS = 1 when paid: the test's own call), sound off, then wait for state. */
    void launch(boolean paid, int state) throws Exception {
        clearStores();
        // Written before Phone.start so the game finds the paid flag when it starts.
        if (paid) Utils.saveRecord("GF_TS", new byte[] { 1 });
        p = Phone.start(GameMidlet.class);
        s = GameScreen.getInstance();
        for (int i = 0; GameCanvas.frameDelay != 40; i++) {
            assertTrue("sound question never answered", i < 50);
            // BACK declines sound; tapping repeats until frameDelay is 40, up to 50 taps.
            p.tap(BACK);
        }
        until(state);
    }

    void until(int state) throws Exception {
        for (int i = 0; s.getState() != state; i++) {
            assertTrue("state " + s.getState() + ", waited for " + state, i < 400);
            p.frames(1);
        }
    }

    void openSelect(int state) throws Exception {
        for (int i = 0; i < SELECT_SLOT; i++) p.tap(DOWN);
        p.tap(OK);
        until(state);
    }

    /**
     * getDeclaredField on the runtime class finds only fields declared there, not those of
     * superclasses.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static String text(ActivationScreen a) throws Exception {
        // Joins the wrapped lines with newlines so they can be compared with multi-line texts.
        String[] lines = ((text.layout.WrappedText) field(a, "wrappedText")).getLines();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.length; i++) b.append(i > 0 ? "\n" : "").append(lines[i]);
        return b.toString();
    }

    void assertStory(int chapter) {
        String line = s.textCursor.getLine().getLine(0);
        // The length check matters because startsWith accepts an empty or very short first line.
        assertTrue(line, line.length() > 3 && GameConstants.chapterStoryTexts[chapter].startsWith(line));
    }

    @Test
    public void stageSelectShowsChaptersAndStartsAnOpenedStage() throws Exception {
        launch(true, 5);
        // Paid goes straight to the chapters (state 12); chapter 1 shows first.
        openSelect(12); // paid: straight to the chapters
        assertStory(1);
        p.tap(DOWN);
        assertStory(2);
        p.tap(UP);
        p.tap(OK);
        until(15); // the stages of chapter 1; only 1-1 is opened
        p.tap(DOWN);
        p.tap(OK);
        p.frames(2);
        // Two frames later the state is still 15, because the locked 1-2 does not start.
        assertEquals("1-2 is not opened", 15, s.getState());
        p.tap(BACK);
        until(12);
        p.tap(OK);
        until(15);
        p.tap(OK);
        // Starting 1-1 reaches play (state 8) and records level 1, stage 1.
        until(8);
        assertEquals(1, GameManager.getInstance().savedLevel);
        assertEquals(1, GameManager.getInstance().savedStage);
    }

    @Test
    public void purchaseGateAsksAndFailsUnderMicroEmulator() throws Exception {
        launch(false, 5);
        // Unpaid, the slot opens the purchase question (state 14) instead.
        openSelect(14); // 您尚未购买任何关卡，请先购买。
        p.tap(BACK);
        until(5);
        p.tap(OK);
        until(14);
        p.tap(OK);
        until(16); // the purchase
        ActivationScreen a = Stage.getInstance().activation;
        assertEquals(GameConstants.unlockTexts[0], text(a).trim());
        p.tap(OK); // sends the SMS
        // Polls up to 200 frames until the text begins with the failure message, since the
        // emulator's SMS connection opens nothing.
        for (int i = 0; !text(a).startsWith("激活失败"); i++) {
            assertTrue(text(a), i < 200);
            p.frames(1);
        }
        assertFalse(a.isActivated());
        // A failed purchase must not write GF_TS.
        assertNull(Utils.loadRecord("GF_TS"));
        p.tap(BACK); // exitActivation
        until(5);
        p.tap(OK);
        until(14);
    }

    @Test
    public void debugMenuWarpsToAStage() throws Exception {
        GameConstants.debugMode = true;
        // With debugMode the launch stops at the debug menu (21); BACK leaves it, and the launch
        // is repeated on fresh stores.
        launch(false, 21);
        p.tap(BACK);
        until(5);
        launch(false, 21);
        p.tap(DOWN);
        // After one DOWN the carousel index must be past 0, and that row of chapterStageIndex
        // gives the expected level and stage.
        int index = ((game.text.Carousel) field(DebugMenu.getInstance(), "menu")).getIndex();
        assertTrue(index > 0);
        p.tap(OK);
        until(8);
        assertEquals(GameConstants.chapterStageIndex[index][0], GameManager.getInstance().savedLevel);
        assertEquals(GameConstants.chapterStageIndex[index][1], GameManager.getInstance().savedStage);
    }

    // ---- the gate's answers ----

    @Test
    public void gateAnswersUnpaidWithActivationFailedAndPaidFromItsStore() throws Exception {
        clearStores();
        p = Phone.start(GameMidlet.class);
        ActivationScreen a = new ActivationScreen();
        assertFalse(a.isActivated());
        a.begin();
        // run is called on the test thread, so the failure text is already set when it returns.
        a.run(); // the worker: MicroEmulator's SMS connection opens nothing
        assertEquals("激活失败\n请尝试重新激活", text(a).trim());
        assertFalse(a.isActivated());
        assertNull(Utils.loadRecord("GF_TS"));
        Utils.saveRecord("GF_TS", new byte[] { 1 }); // only the test's own call pays
        // A new instance reads GF_TS from the store, so a written 1 counts as activated.
        assertTrue(new ActivationScreen().isActivated());
    }
}
