package game;

import static org.junit.Assert.*;

import java.lang.reflect.*;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.*;
import org.junit.runner.RunWith;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import app.game.*;
import emu.Phone;

/** Issue 6: in-level play through GameMidlet, GameScreen and the world object, keys as input (stage: packs/r6). */
@RunWith(emu.EmulatorRunner.class)
public class LevelJobsTest {
    /**
     * Keypad digits use their character codes, so OK is the 5 key. ON and OFF are the Player
     * states that the fake players report.
     */
    static final int ON = Player.STARTED, OFF = Player.PREFETCHED, OK = 53, BACK = -22, LSOFT = -21, UP = -1, DOWN = -2, K0 = 48, K1 = 49, K2 = 50, K3 = 51, K4 = 52, K6 = 54, K7 = 55, K8 = 56;
    Phone p;
    GameScreen s;
    GameManager gm;
    Unit u;

    @After
    public void stop() throws Exception {
        // Each test starts its own Phone, so its MIDlet is destroyed after every test.
        if (p != null) p.stop();
    }

    @AfterClass
    public static void clearStores() throws Exception {
        // listRecordStores gives null when there are none.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) RecordStore.deleteRecordStore(names[i]);
    }

    void play() throws Exception {
        clearStores();
        launch(true);
    }

    /** To the main menu (sound on); with play, New game, the poem, stage 4-1. */
    void launch(boolean play) throws Exception {
        // The singleton lives in a static field that outlasts a Phone, so it is cleared to make
        // the launch read the stores afresh.
        Field save = SaveData.class.getDeclaredField("instance"); // a phone starts with no save in memory
        save.setAccessible(true);
        save.set(null, null);
        p = Phone.start(GameMidlet.class);
        s = GameScreen.getInstance();
        // Taps OK through the opening screens until frameDelay reads 40, giving up after 50 taps.
        for (int i = 0; GameCanvas.frameDelay != 40 && i < 50; i++) p.tap(OK);
        until(5);
        gm = GameManager.getInstance();
        if (play) {
            tap(OK);
            until(7);
            tap(OK);
            inLevel();
        }
    }

    /** In the level, its dialogue skipped: play (level state 0). */
    void inLevel() throws Exception {
        until(8);
        // BACK skips the dialogue. While the level is in state 5, up to 30 frames are waited out
        // before the next tap.
        for (int i = 0; gm.getState() != 0 && i < 10; i++) {
            tap(BACK);
            for (int j = 0; gm.getState() == 5 && j < 30; j++) p.frames(1);
        }
        level(0, 1);
        u = gm.player;
        p.frames(2);
    }

    /** A save of the stage, launch, Continue (the menu's second slot). */
    void resume(int chapter, int stage) throws Exception {
        Utils.saveRecord("hasRecord", new byte[] { 1 });
        Utils.saveRecord("lastStageRecord", new byte[] { (byte) chapter, (byte) stage });
        launch(false);
        cont();
    }

    void cont() throws Exception {
        // The menu may open on either slot; DOWN moves from the first slot to the second.
        if (((game.text.Carousel) field(s, "menuWindow")).getIndex() == 0) tap(DOWN);
        tap(OK);
        inLevel();
    }

    void until(int state) throws Exception {
        // Waits up to 400 frames and then asserts, so a missed state fails showing both values.
        for (int i = 0; s.getState() != state && i < 400; i++) p.frames(1);
        assertEquals(state, s.getState());
    }

    void level(int state, int frames) throws Exception {
        for (int i = 0; gm.getState() != state && i < frames; i++) p.frames(1);
        assertEquals(state, gm.getState());
    }

    void tap(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) p.tap(keys[i]);
    }

    /** A jump: up and to dx's side, then down again. */
    void jump(int key, int dx) throws Exception {
        int x = u.getPosX();
        tap(key);
        // Checked mid-jump after the tap's two frames: above the ground at y 289, and moved
        // towards dx's side. For dx 0, any sideways position passes.
        assertTrue(u.getPosY() < 289 && (u.getPosX() - x) * dx >= 0 && (dx == 0 || u.getPosX() != x));
        // Twelve more frames bring any of these jumps back to the ground.
        p.frames(12);
        assertEquals(289, u.getPosY());
    }

    void hold(int key, int frames) throws Exception {
        p.press(key);
        p.frames(frames);
        p.release(key);
        // hold(key, 0) is a bare release followed by two settling frames; walkTo uses it that way.
        p.frames(2);
    }

    void walkTo(int x, int n) throws Exception {
        p.press(K6);
        // Stops at x or after n frames, so a blocked player ends the loop and the caller's assert
        // shows where it stopped.
        for (int i = 0; u.getPosX() < x && i < n; i++) p.frames(1);
        hold(K6, 0);
    }

    void at(int x, int y) throws Exception {
        u.setPosition(x, y);
        // The player is placed directly and its state reset to 1, then three frames let it settle
        // before the checks.
        u.setState((byte) 1);
        p.frames(3);
    }

    /** The floating texts (a number's digits are kept last first, then the sign). */
    String texts() throws Exception {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < gm.texts.size(); i++) {
            int[] digits = (int[]) field(gm.texts.elementAt(i), "frameIndices");
            // The last entry is skipped and the rest read backwards, so the digits come out in
            // reading order, e.g. "8 " for a hit of 8.
            for (int j = digits == null ? -1 : digits.length - 2; j >= 0; j--) b.append(digits[j]);
            b.append(digits == null ? field(gm.texts.elementAt(i), "text") : "").append(' ');
        }
        return b.toString();
    }

    void shows(String text) throws Exception {
        // On failure, the message lists every text on screen.
        assertTrue(texts(), texts().indexOf(text) >= 0);
    }

    /** A field of o (static, if o is a Class). */
    static Object field(Object o, String name) throws Exception {
        Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    /** A fake for a sound's Player (MicroEmulator's MIDI player can't restart an ended track): {its state}. */
    static int[] fake(String player, String name) throws Exception {
        SoundPlayer sp = (SoundPlayer) field(GameManager.class, player);
        // Preloaded first so the slot exists; the real Player at that slot is then replaced.
        sp.preloadOne("/r4", name, 1);
        final int[] st = { OFF };
        Object fake = Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class }, new InvocationHandler() {
            public Object invoke(Object o, Method m, Object[] a) {
                // start and stop set the fake's state; every other call leaves it unchanged.
                st[0] = m.getName().equals("start") ? ON : m.getName().equals("stop") ? OFF : st[0];
                // getState returns the state, long getters return 0, and anything else returns
                // null.
                return m.getReturnType() == int.class ? (Object) new Integer(st[0]) : m.getReturnType() == long.class ? new Long(0) : null;
            }
        });
        ((Vector) field(sp, "players")).setElementAt(fake, ((Integer) ((java.util.Hashtable) field(sp, "playersByName")).get(name)).intValue());
        return st;
    }

    // ---- the jobs ----

    @Test
    public void job1NewGamePoemThenStage41AndWithASaveAsksAndWipes() throws Exception {
        play();
        assertEquals(4, gm.savedLevel);
        assertEquals(1, gm.savedStage);
        assertEquals(40, u.getPosX()); // the stage's start, column 2
        p.stop();
        Utils.saveRecord("hasRecord", new byte[] { 1 });
        Utils.saveRecord("lastStageRecord", new byte[] { 2, 3 });
        Utils.saveRecord("playerData", new byte[] { 0, 1 });
        launch(false);
        tap(OK);
        until(23); // 开始游戏会清空所有记录
        tap(OK);
        until(7);
        assertNull(Utils.loadRecord("lastStageRecord"));
        assertNull(Utils.loadRecord("playerData"));
        assertNull(Utils.loadRecord("levelOpen")); // the stages it opened, relocked as initRecords relocks them
        // The store itself stays, holding 0 rather than being deleted.
        assertArrayEquals(new byte[] { 0 }, Utils.loadRecord("hasRecord"));
        tap(OK);
        inLevel();
        assertEquals(4, gm.savedLevel);
    }

    @Test
    public void job2ControlsAsTheHelpListsThem() throws Exception {
        play();
        hold(K6, 4); // 6: right, 4: left
        int x = u.getPosX();
        hold(K4, 2);
        // The player moved right of the start at 40, then back left.
        assertTrue(x > 40 && u.getPosX() < x);
        jump(K2, 0); // 2: jump, 3: jump right, 1: left
        jump(K3, 1);
        jump(K1, -1);
        tap(K8); // 8: crouch, 2: stand
        assertEquals(9, u.getState());
        tap(K2);
        assertEquals(1, u.getState());
        tap(OK); // 5: attack
        assertEquals(3, u.getState());
        p.frames(8);
        tap(K2); // 2+2: double jump
        p.frames(1);
        tap(K2);
        assertTrue(u.getStepY() < 0);
        p.frames(16);
        tap(K2, OK); // 2+5: jump attack
        assertEquals(13, u.getState());
        p.frames(16);
        for (int i = 0; i < 2; i++) { // 4+4: dash
            p.press(K4);
            p.frames(1);
            p.release(K4);
        }
        p.frames(1);
        // After one frame, the dash may show either state.
        assertTrue(u.getState() == 14 || u.getState() == 16);
        p.frames(12);
        tap(K0); // 0: arrow rain
        assertEquals(16, gm.getState());
        level(0, 20);
        tap(K7); // 7: special, no target in view
        shows("没有目标");
        tap(LSOFT); // left soft: the menu; right soft closes it
        assertEquals(4, gm.getState());
        tap(BACK);
        assertEquals(0, gm.getState());
        u.setHealth(5);
        u.setMoney(100);
        tap(BACK); // right soft: the shop; 5 buys its first good, a health point, for 80
        assertEquals(8, gm.getState());
        tap(OK);
        // Money is 100 - 80 = 20 and health is 5 + 1 = 6.
        assertEquals(20, u.getMoney());
        assertEquals(6, u.getHealth());
        shows(GameConstants.skillDescTexts[0]);
    }

    @Test
    public void job3EnemiesApproachAttackAndDie() throws Exception {
        play();
        Combatant foe = (Combatant) gm.enemies.elementAt(0);
        at(290, 289);
        int x = foe.getPosX();
        // Waits up to 100 frames for the first touch on the player's full 10 health.
        for (int i = 0; u.getHealth() == 10 && i < 100; i++) p.frames(1);
        assertTrue(foe.getPosX() < x); // it came
        assertEquals(9, u.getHealth()); // a touch takes 1
        shows("1 ");
        for (int i = 0; foe.getHealth() == 30 && i < 10; i++) {
            tap(OK);
            p.frames(1);
        }
        // Several hits may have landed by the time of the check, so only the step of 8 is checked.
        assertEquals(0, (30 - foe.getHealth()) % 8); // a combo hit takes 8
        shows("8 ");
        for (int i = 0; foe.isAlive() && i < 20; i++) tap(OK, OK);
        assertFalse(foe.isAlive());
    }

    @Test
    public void job4ItemsArePickedUpAndWorkAsTheHelpSays() throws Exception {
        play();
        u.setHealth(5);
        walkTo(110, 30); // hp: a health point
        assertEquals(6, u.getHealth());
        walkTo(142, 10); // coin: money
        assertEquals(10, u.getMoney());
        walkTo(174, 10); // dahp: all health
        assertEquals(10, u.getHealth());
        walkTo(206, 10); // attackUp: a hit takes 16, not 8
        shows("攻击上升");
        assertEquals(0, gm.enemyActors.size());
        Combatant foe = (Combatant) gm.enemies.elementAt(0);
        at(290, 289);
        for (int i = 0; foe.getHealth() == 30 && i < 30; i++) tap(OK);
        // The same foe with 30 health, now losing 16 per hit.
        assertEquals(0, (30 - foe.getHealth()) % 16);
        shows("16 ");
    }

    @Test
    public void job5CrateSwitchGateLadderAndPlatforms() throws Exception {
        play();
        ScriptedEvent crate = (ScriptedEvent) gm.breakables.elementAt(0), gate = gm.findEvent((byte) 1, 3);
        at(236, 289);
        walkTo(260, 6);
        // The walk stops short of 260, at 248.
        assertEquals(248, u.getPosX()); // the crate blocks; 5 breaks it
        for (int i = 0; !crate.isDestroyed() && i < 10; i++) tap(OK, OK);
        walkTo(290, 10);
        assertEquals(290, u.getPosX());
        at(560, 289);
        walkTo(620, 10);
        assertEquals(584, u.getPosX()); // the gate blocks
        at(520, 289); // on the switch, 5 opens the gate of its link
        tap(OK);
        assertTrue(gate.isPassable());
        walkTo(620, 20);
        assertTrue(u.getPosX() >= 620);
        at(712, 289); // the ladder: 2 climbs to the floor at its top, 8 down
        hold(K2, 20);
        assertEquals(193, u.getPosY());
        hold(K8, 20);
        assertEquals(289, u.getPosY());
        at(780, 289);
        walkTo(800, 6);
        assertEquals(784, u.getPosX()); // the platform blocks; 3 jumps onto it
        tap(K3);
        p.frames(12);
        assertEquals(265, u.getPosY());
        at(880, 265); // the moving platform carries the player
        ScriptedEvent lift = (ScriptedEvent) gm.movingPlatforms.elementAt(0);
        p.frames(5);
        assertTrue(lift.getPosX() > 880);
        // The player's x follows the platform's exactly.
        assertEquals(lift.getPosX(), u.getPosX());
        assertEquals(265, u.getPosY());
    }

    @Test
    public void job6DeathEndsTheGameAndContinueResumes() throws Exception {
        clearStores();
        resume(1, 1);
        u.setHealth(1);
        at(290, 289); // the first enemy comes and strikes
        // Allows up to 80 frames for the level to reach state 7.
        level(7, 80); // 游戏结束
        assertEquals(27, u.getState());
        p.frames(20);
        tap(OK);
        until(5);
        cont();
        assertEquals(1, gm.savedStage);
        // Continue restarts the stage with full health of 10 and the start x of 40.
        assertEquals(10, u.getHealth());
        assertEquals(40, u.getPosX());
    }

    @Test
    public void job7StageClearOpensTheNextSavesAndContinueResumes() throws Exception {
        clearStores();
        launch(false);
        tap(DOWN, OK); // Continue, no save: 开始游戏后才能继续游戏
        until(23);
        assertEquals(2, ((Byte) field(s, "confirmType")).intValue());
        tap(OK);
        until(5);
        p.stop();
        resume(1, 1);
        u.setMoney(55);
        at(930, 289);
        walkTo(950, 10); // the map's right end
        assertEquals(6, gm.getState());
        assertArrayEquals(new byte[] { 1, 2 }, Utils.loadRecord("lastStageRecord"));
        assertArrayEquals(new byte[] { 1 }, Utils.loadRecord("hasRecord"));
        byte[] open = Utils.loadRecord("levelOpen"); // 1-1 and now 1-2
        // The first three bytes of levelOpen read 1 1 0.
        assertEquals("1 1 0", open[0] + " " + open[1] + " " + open[2]);
        SaveData d = SaveData.getInstance();
        d.loadLevelRecords();
        assertEquals(55, d.getLevelRecord(1, 1).money);
        assertEquals(10, d.getLevelRecord(1, 1).health);
        p.frames(20);
        tap(OK); // on to 1-2, with the money
        inLevel();
        assertEquals(2, gm.savedStage);
        assertEquals(55, u.getMoney());
        tap(LSOFT, UP, OK); // the menu's last item: the main menu
        until(5);
        p.stop();
        launch(false); // Continue: the stores resume it
        cont();
        assertEquals(1, gm.savedLevel);
        assertEquals(2, gm.savedStage);
        assertEquals(55, u.getMoney());
    }

    @Test
    public void job8SoundFollowsTheVolumeStopsOnPauseAndResumes() throws Exception {
        clearStores();
        launch(false);
        int[] tune = fake("music", "menu.mid"), die = fake("music", "die.mid"), arrows = fake("sounds", "8.wav");
        tap(OK);
        until(7);
        tap(OK);
        inLevel();
        assertEquals("menu.mid", GameManager.getCurrentMusic());
        assertEquals(ON, tune[0]); // the level's music
        SoundPlayer music = (SoundPlayer) field(GameManager.class, "music");
        assertTrue(music.isPlaying());
        tap(K0);
        assertEquals(ON, arrows[0]); // an effect: the arrow rain
        level(0, 20);
        MIDletAccess a = MIDletBridge.getMIDletAccess(p.midlet);
        // Resuming calls startApp again, as the emulator does after a pause.
        a.pauseApp(); // a pause stops the music, BACK resumes it
        a.startApp();
        p.frames(2);
        assertEquals(OFF, tune[0]);
        assertFalse(music.isPlaying());
        tap(BACK);
        assertEquals(ON, tune[0]);
        tap(BACK); // the pause left the level's menu open
        tap(LSOFT, DOWN, OK); // the menu stops the music; its options set the volume
        until(9);
        assertEquals(OFF, tune[0]);
        // Waits up to 50 frames for the HUD to reach state 1 before moving in the options.
        for (int i = 0; Hud.getInstance().getState() != 1 && i < 50; i++) p.frames(1);
        tap(DOWN, -4); // volume 60 -> 80
        // Compared as objects: 80 boxes to Integer, so this holds only while volume is an int
        // field.
        assertEquals(80, field(GameManager.class, "volume"));
        tap(BACK); // back to play: the music resumes
        until(8);
        assertEquals(0, gm.getState());
        assertEquals(ON, tune[0]);
        u.setHealth(1);
        at(290, 289); // death: die.mid
        level(7, 80);
        assertEquals(OFF, tune[0]);
        assertEquals(ON, die[0]);
        assertEquals("die.mid", GameManager.getCurrentMusic());
    }

    // ---- the rules ----

    @Test
    public void rulesCollisionAgainstTheTileMap() throws Exception {
        play();
        // The player drops from y 220 at four x next to a cell edge, and each time lands on the
        // ground at 289.
        for (int x = 149; x < 153; x++) { // the ground holds at any x (150: the box's foot starts a cell's last pixel)
            at(x, 220);
            p.frames(6);
            assertEquals(289, u.getPosY());
        }
        at(420, 289);
        walkTo(460, 8);
        assertEquals(440, u.getPosX()); // a wall blocks
        hold(K6, 1);
        tap(K3); // a jump lands on its top
        p.frames(10);
        assertEquals(257, u.getPosY());
        at(760, 150); // the floor passable from below holds from above
        p.frames(6);
        assertEquals(193, u.getPosY());

        // a box one pixel into a lower row: a wall further along still blocks, whichever the first flagged cell
        CollisionMover box = new CollisionMover();
        // The box is 17 pixels tall and rows are 16, so it reaches one pixel into row 1.
        box.setCurrentBox(0, 0, 16, 17);
        assertEquals(16, box.sweepCenterX(30, walls(new int[][] { { 1, 1 }, { 2, 0 } }), 0x02));
        box.setCurrentBox(48, 0, 16, 17);
        assertEquals(-17, box.sweepMovedX(-30, walls(new int[][] { { 2, 1 }, { 1, 0 } }), 0x02));
    }

    /** A 4x2 map of 16-pixel cells with walls (type 1) at the given columns and rows. */
    static TileMapView walls(int[][] cells) {
        short[][] tiles = new short[4][2];
        // Value 1 marks a wall; every other cell stays 0.
        for (int i = 0; i < cells.length; i++) tiles[cells[i][0]][cells[i][1]] = 1;
        TileMapView map = new TileMapView(16, 16);
        // No tile sheet is set: this map is used only for collision.
        map.setTiles(null, tiles);
        return map;
    }
}
