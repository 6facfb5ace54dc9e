/*
 * Drives the game's menu screens end to end in an emulated phone. Each key-driven test launches
 * GameMidlet on emptied record stores and answers the sound question. It then taps keys and steps
 * frames until GameScreen reaches an expected state number. A dynamic proxy around the emulator
 * logs platform requests and destroy notices into the shared asked list, so tests can check which
 * pages the MIDlet opened and when it quit. launch must run before until, open and hud, since
 * those poll the screen that launch stores. The last two tests skip the keys and check
 * configuration parsing and SaveData persistence directly.
 */
package game;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import app.game.GameCanvas;
import app.game.ResourceLoader;
import app.game.Utils;
import emu.Phone;

/** The menu jobs of issue 5, each through GameMidlet/GameScreen with key presses. */
@RunWith(emu.EmulatorRunner.class)
public class MenuJobsTest {
    /**
     * Key codes handed to Phone's tap and press; OK is 53, and the soft keys and arrows use
     * negative codes.
     */
    static final int OK = 53, BACK = -22, LEFT_SOFT = -21, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /**
     * The page that both the more-games slot and the link on the quit page must request; it is
     * compared as text inside asked.
     */
    static final String URL = "http://portal.example/gamecms/go/jpgd";
    /**
     * The real emulator, kept so the proxy can forward every call to it and unspy can put it back.
     */
    static MicroEmulator host;
    /** What the MIDlet asked of the emulator: "platformRequest url", "notifyDestroyed". */
    static final Vector<String> asked = new Vector<String>();
    /**
     * Phone of the current test; stop() shuts it after each test.
     */
    Phone p;
    GameScreen s;
    /**
     * Space-separated screen states seen since launch, each added only when it differs from the
     * last one; shown in timeout messages and checked as "32 4 5".
     */
    String trail;

    @BeforeClass
    public static void spy() {
        // Read before setMicroEmulator replaces it, or the proxy would forward to itself.
        host = MIDletBridge.getMicroEmulator();
        // The proxy notes two method names and then forwards every call unchanged to host, so the
        // MIDlet keeps working as before.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] { MicroEmulator.class }, new InvocationHandler() {
                    public Object invoke(Object o, Method m, Object[] a) throws Throwable {
                        if (m.getName().equals("platformRequest")) asked.add("platformRequest " + a[0]);
                        if (m.getName().equals("notifyDestroyed")) asked.add("notifyDestroyed");
                        return m.invoke(host, a);
                    }
                }));
    }

    @AfterClass
    public static void unspy() throws Exception {
        // Removes stores left by the last test before the real emulator is restored.
        clearStores();
        MIDletBridge.setMicroEmulator(host);
    }

    @After
    public void stop() throws Exception {
        // p stays null when a test fails before Phone.start.
        if (p != null) p.stop();
    }

    static void clearStores() throws Exception {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores can return null when no store exists, hence the null check in the loop
        // condition.
        for (int i = 0; names != null && i < names.length; i++) RecordStore.deleteRecordStore(names[i]);
    }

    /** Launch: start on fresh record stores, answer the sound question, wait for the main menu. */
    void launch(int answer) throws Exception {
        // Empty stores give default options, so the sound question is asked again on every launch.
        clearStores();
        asked.clear();
        p = Phone.start(GameMidlet.class);
        s = GameScreen.getInstance();
        // Seeds trail with the first state, so until only appends changes after it.
        trail = "" + s.getState();
        // the logo shows 1.5 s, then the yes/no buttons; an answer loads the animation, which sets frameDelay 40
        for (int i = 0; GameCanvas.frameDelay != 40; i++) {
            assertTrue("sound question never answered", i < 50);
            p.tap(answer);
        }
        // State 5 is the main menu that every menu test starts from.
        until(5);
    }

    void until(int state) throws Exception {
        for (int i = 0; s.getState() != state; i++) {
            // Fails after 400 frames, and reports the trail to show where the screen stopped.
            assertTrue("state " + s.getState() + " (trail " + trail + "), waited for " + state, i < 400);
            p.frames(1);
            // Prefixing a space makes endsWith match whole numbers: with trail "32" and state 2,
            // "32".endsWith("2") would wrongly skip the 2, while " 32".endsWith(" 2") is false and
            // the 2 is added.
            if (!(" " + trail).endsWith(" " + s.getState())) trail += " " + s.getState();
        }
    }

    /** Selects main-menu slot i (from the top, after launch) and opens it; the Hud slides in. */
    void open(int slot, int state) throws Exception {
        for (int i = 0; i < slot; i++) p.tap(DOWN);
        p.tap(OK);
        until(state);
        // Waits for the Hud to reach mode 1 so the keys that follow reach the opened screen rather
        // than the slide.
        hud(1);
    }

    void hud(int mode) throws Exception {
        // Fails after 100 frames if the Hud never reaches the mode.
        for (int i = 0; Hud.getInstance().getState() != mode; i++) {
            assertTrue(i < 100);
            p.frames(1);
        }
    }

    /** How far one frame with the key pressed moves the text (the text also scrolls by itself). */
    int scroll(int key) throws Exception {
        // The frame before the press keeps the measured delta to the single frame with the key
        // down; that delta still includes the text's own scrolling, which is why tests expect 2
        // for UP and -4 for DOWN rather than symmetric values.
        p.frames(1);
        int y = s.textCursor.getCursorY();
        p.press(key);
        p.frames(1);
        int dy = s.textCursor.getCursorY() - y;
        p.release(key);
        return dy;
    }

    @Test
    public void launchAsksForSoundThenShowsTheMenu() throws Exception {
        launch(OK);
        // Both answers pass through the same states; only the stored volume differs.
        assertEquals("32 4 5", trail);
        // OK turns sound on at level 60, and BACK leaves it at 0.
        assertEquals(60, SaveData.optionLevel);
        launch(BACK);
        assertEquals("32 4 5", trail);
        assertEquals(0, SaveData.optionLevel);
    }

    @Test
    public void mainMenuMovesAndOpens() throws Exception {
        launch(BACK);
        // Slots from the top are new, continue, more games, stage select, options, help, about and
        // exit, so five DOWN taps reach help (state 10).
        open(5, 10); // DOWN x5: help
        p.tap(BACK);
        until(5);
        // The menu keeps the cursor on help after BACK, so one UP lands on options (state 9).
        p.tap(UP); // back to options
        p.tap(OK);
        until(9);
    }

    @Test
    public void optionsAreSavedOnBackAndReadAtNextStart() throws Exception {
        launch(OK); // volume 60 = level 3
        open(4, 9);
        p.tap(RIGHT); // vibration row: off
        p.tap(DOWN);
        p.tap(RIGHT); // volume row: level 4
        p.tap(BACK);
        // The record is written on BACK, before the menu returns. Set against the untouched {0, 1,
        // 1} in exitAsksThenEnds, the first byte holds the volume (60 raised one level to 80) and
        // the last byte went to 0 when vibration was turned off.
        assertArrayEquals(new byte[] { 80, 1, 0 }, Utils.loadRecord("option"));
        until(5);
        // Clobbers the statics so the next assertions prove the values were reread from the store
        // at start.
        SaveData.optionLevel = 0;
        SaveData.effectsEnabled = true;
        p = Phone.start(GameMidlet.class); // record stores live on
        assertEquals(80, SaveData.optionLevel);
        assertFalse(SaveData.effectsEnabled);
    }

    @Test
    public void helpPagesScrollAndClose() throws Exception {
        launch(BACK);
        open(5, 10);
        String[][] pages = GameConstants.helpTexts;
        // The loop taps RIGHT once past the last page; the next assertion shows the last page
        // stays.
        assertEquals(7, pages.length);
        for (int i = 0; i < 7; i++) {
            assertEquals(pages[i][0], s.textCursor.getLine().getLine(0));
            p.tap(RIGHT);
        }
        assertEquals(pages[6][0], s.textCursor.getLine().getLine(0));
        p.tap(LEFT);
        assertEquals(pages[5][0], s.textCursor.getLine().getLine(0));
        // UP moves the text 2 in one frame, and DOWN moves it -4, with the automatic scroll
        // included in both.
        assertEquals(2, scroll(UP));
        assertEquals(-4, scroll(DOWN));
        p.tap(BACK);
        until(5);
    }

    @Test
    public void aboutShowsAboutTexts() throws Exception {
        launch(BACK);
        open(6, 11);
        assertArrayEquals(GameConstants.aboutTexts, s.textCursor.getLine().getLines());
        assertEquals(2, scroll(UP));
        p.tap(BACK);
        until(5);
    }

    @Test
    public void moreGamesRequestsThePortal() throws Exception {
        launch(BACK);
        p.tap(DOWN);
        p.tap(DOWN);
        p.tap(OK); // more games
        // Exactly one request and no state change: the slot opens the page without leaving the
        // menu.
        assertEquals("[platformRequest " + URL + "]", asked.toString());
        p.tap(DOWN);
        p.tap(DOWN);
        p.tap(DOWN);
        p.tap(DOWN);
        // From the more-games slot (index 2), five DOWN taps reach exit (index 7).
        p.tap(DOWN); // exit
        p.tap(OK);
        // State 33 is the quit question.
        until(33);
        p.tap(BACK); // "是": yes, quit; the more-games page
        p.tap(OK); // its link
        // A second entry proves the quit page's link made its own request.
        assertEquals("[platformRequest " + URL + ", platformRequest " + URL + "]", asked.toString());
    }

    @Test
    public void exitAsksThenEnds() throws Exception {
        launch(BACK);
        // UP from the top slot wraps to the last slot, exit.
        p.tap(UP); // exit, the last slot
        p.tap(OK);
        until(33);
        p.tap(LEFT_SOFT); // "否"
        until(5);
        p.tap(OK);
        until(33);
        p.tap(BACK); // "是"
        // The key is only pressed, never released; the quit fires on press.
        p.press(-8); // on the more-games page BACK quits
        // The destroy notice may come from another thread, so the test polls up to about 5 s.
        for (int i = 0; asked.isEmpty() && i < 50; i++) Thread.sleep(100);
        assertEquals("[notifyDestroyed]", asked.toString());
        // Quitting leaves the option record in place, with volume 0 because sound was declined at
        // launch.
        assertArrayEquals(new byte[] { 0, 1, 1 }, Utils.loadRecord("option"));
    }

    @Test
    public void pauseShowsOverlayAndBackResumes() throws Exception {
        launch(BACK);
        MIDletAccess a = MIDletBridge.getMIDletAccess(p.midlet);
        // Pausing and then restarting sets the private paused flag; two frames let the screen run
        // after the resume before the flag is read.
        a.pauseApp();
        a.startApp(); // as MicroEmulator resumes
        Field paused = GameScreen.class.getDeclaredField("paused");
        paused.setAccessible(true);
        p.frames(2);
        assertTrue(paused.getBoolean(s));
        // OK leaves the overlay up; only BACK resumes, back on the main menu.
        p.tap(OK);
        assertTrue(paused.getBoolean(s));
        p.tap(BACK);
        assertFalse(paused.getBoolean(s));
        assertEquals(5, s.getState());
    }

    // ---- the rules the jobs rest on ----

    static GameManager config() throws Exception {
        // Reads configure.cfg from the /r5 pack; the static readHeader must consume the header
        // before readConfig reads the rest of the same stream.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                new ResourceLoader("/r5", false).load("configure.cfg").getData()));
        GameManager.readHeader(in);
        GameManager m = GameManager.getInstance();
        m.readConfig(in);
        // readConfig must use the whole stream; any leftover bytes mean a field was skipped or
        // misread.
        assertEquals("bytes left after readConfig", 0, in.available());
        return m;
    }

    @Test
    public void readConfigReadsConfigureTxt() throws Exception {
        // config() returns the singleton, so these layouts are the ones the game itself uses.
        LayoutData[] l = config().layouts;
        assertEquals(2, l.length);
        for (int i = 0; i < 2; i++) { // packs/r5/configure.txt, both rows alike
            assertEquals(0, l[i].firstIndex);
            assertEquals(9, l[i].maxGauge);
            assertEquals(10, l[i].maxHealthCap);
            assertEquals(6, l[i].walkSpeed);
            assertEquals(300, l[i].specialCooldown);
            assertEquals(12, l[i].sweepKnockback);
            assertEquals(8, l[i].entry1First);
            assertEquals(16, l[i].entry11First);
            assertEquals(-12, l[i].entry13Second);
            assertEquals(1, l[i].level);
            assertEquals(4, l[i].value18);
            assertEquals(3, l[i].value25);
        }
    }

    @Test
    public void saveDataRoundTripsThroughRecordStores() throws Exception {
        // Loads the configuration into the GameManager singleton before any SaveData call.
        config();
        clearStores();
        SaveData d = SaveData.getInstance();
        SaveData.optionLevel = 40;
        SaveData.musicEnabled = false;
        SaveData.effectsEnabled = false;
        SaveData.saveOptions();
        SaveData.loadOptions();
        assertEquals(40, SaveData.optionLevel);
        assertFalse(SaveData.musicEnabled || SaveData.effectsEnabled);

        // Opens only stage 2-3; the assertions after the reload show that 2-2 stays closed.
        d.unlockStage(2, 3);
        SaveState r = d.getLevelRecord(3, 5);
        r.health = 7;
        r.gauges[0] = 5;
        r.money = 1234;
        r.bestCombo = 42;
        d.saveLevelRecords();
        SaveState g = d.getGameRecord(5);
        g.killCount = 99;
        g.gridX = 3;
        g.vibrate = 1;
        g.checksum = -2;
        d.saveGameRecords();
        // Resets the records before reloading, so the assertions below read what the stores
        // returned.
        SaveData.initRecords();
        d.loadLevelOpened();
        d.loadLevelRecords();
        d.loadGameRecords();
        assertTrue(d.isStageOpened(2, 3));
        assertFalse(d.isStageOpened(2, 2));
        r = d.getLevelRecord(3, 5);
        assertEquals(7, r.health);
        assertEquals(5, r.gauges[0]);
        assertEquals(1234, r.money);
        assertEquals(42, r.bestCombo);
        g = d.getGameRecord(5);
        assertEquals(99, g.killCount);
        assertEquals(3, g.gridX);
        assertEquals(1, g.vibrate);
        assertEquals(-2, g.checksum);

        // Saving true, clearing to false and then loading shows that the value comes back from the
        // store.
        d.setHasRecord(true);
        d.saveHasRecord();
        d.setHasRecord(false);
        d.loadHasRecord();
        assertTrue(d.getHasRecord());
        GameManager m = GameManager.getInstance();
        m.savedLevel = 3;
        m.savedStage = 5;
        d.saveLastStage();
        // Clears savedLevel and savedStage so loadLastStage must restore 3 and 5 from the store.
        m.resetLastStage();
        d.loadLastStage();
        assertEquals(3, m.savedLevel);
        assertEquals(5, m.savedStage);
    }
}
