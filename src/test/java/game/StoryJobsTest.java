/*
 * Exercises dialogue scenes, boss fights and the ending by starting stages directly through
 * GameScreen.startLevel and reading GameManager's state. launch answers the sound question with OK
 * and waits for the main menu. enterBossStage then skips the stage's opening dialogue. beatBoss
 * keeps the player beside the enemy and strikes until the fight leaves play. After each test the
 * phone stops and all record stores are deleted, so stage unlocks never carry into the next test.
 */
package game;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.game.GameCanvas;
import emu.Phone;

/** Issue 7's dialogue scenes, boss battles and the ending, through GameScreen and GameManager. */
@RunWith(emu.EmulatorRunner.class)
public class StoryJobsTest {
    /**
     * OK and KEY_5 share code 53; KEY_5 names the strike.
     */
    static final int OK = 53, KEY_5 = 53, BACK = -22, DOWN = -2;
    Phone p;
    GameScreen s;
    GameManager gm;

    @After
    public void stop() throws Exception {
        if (p != null) p.stop();
        // Runs after the phone stops, and the null check covers the case where no store exists.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) RecordStore.deleteRecordStore(names[i]);
    }

    /** Launch with sound on, wait for the main menu. */
    void launch() throws Exception {
        p = Phone.start(GameMidlet.class);
        s = GameScreen.getInstance();
        for (int i = 0; GameCanvas.frameDelay != 40; i++) {
            assertTrue(i < 50);
            p.tap(OK);
        }
        until(5);
        gm = GameManager.getInstance();
    }

    void until(int state) throws Exception {
        for (int i = 0; s.getState() != state; i++) {
            assertTrue("screen state " + s.getState() + ", waited for " + state, i < 600);
            p.frames(1);
        }
    }

    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) p.frames(1);
    }

    /** Launch, start the stage and skip its opening dialogue. */
    void enterBossStage(int chapter, int stage) throws Exception {
        launch();
        s.startLevel(chapter, stage);
        // Twelve frames let the stage and its dialogue start before BACK skips it, and twelve more
        // let play resume.
        frames(12);
        p.tap(BACK);
        frames(12);
    }

    /** Kept beside the boss and facing it, the player strikes (key 5) until the fight leaves play; it must outlive the boss. */
    void beatBoss() throws Exception {
        // Loops while GameManager is in play (0) and the screen in play (8); 300 strikes bound the
        // fight.
        for (int i = 0; gm.getState() == 0 && s.getState() == 8; i++) {
            assertTrue("the boss outlasts the player's strikes", i < 300);
            int x = gm.enemy.getPosX() - 12;
            // Moves the player to 12 left of the boss only when it has drifted more than 4 away;
            // with the boss at 100 the player is set to 88 unless it already stands between 84 and
            // 92.
            if (Math.abs(gm.player.getPosX() - x) > 4) gm.player.setPosX(x);
            p.tap(KEY_5);
            // Checked after each strike, so a lost fight fails at once rather than timing out.
            assertTrue("the boss beats the player", gm.player.getHealth() > 0);
        }
    }

    @Test
    public void theTrainingOpensWithADialogueThatOkPagesAndBackSkips() throws Exception {
        launch();
        p.tap(OK); // 开始游戏, no save: the poem
        until(7);
        p.tap(OK);
        until(8);
        // GameManager state 5 is the opening dialogue, reached from the poem (screen 7) into play
        // (8).
        assertEquals("the opening dialogue", 5, gm.getState());
        assertTrue(gm.isDialogActive());
        frames(10);
        p.tap(BACK);
        frames(12);
        assertEquals(0, gm.getState());
        assertEquals(1, gm.battleType);
        // battleType selects the portrait set; 4 is set here by hand.
        gm.battleType = 4; // the set with boss3.png: dialogue 2's speaker is the boss
        gm.startDialogue(2);
        frames(12);
        assertTrue(gm.isDialogActive());
        final Throwable[] thrown = { null };
        final CountDownLatch drawn = new CountDownLatch(1);
        // Draws on the event thread through callSerially; the latch waits up to 10 s, and any
        // throwable is kept so it fails the test thread rather than being lost.
        Display.getDisplay(p.midlet).callSerially(new Runnable() { // on the event thread, beside the game's paints
            public void run() {
                try {
                    gm.drawPlaying(Image.createImage(240, 320).getGraphics());
                } catch (Throwable t) {
                    thrown[0] = t;
                }
                drawn.countDown();
            }
        });
        assertTrue(drawn.await(10, TimeUnit.SECONDS));
        assertNull(thrown[0]);
    }

    @Test
    public void aChapterBossIsFoughtAndWinsTheStage() throws Exception {
        enterBossStage(1, 4);
        assertNotNull("the boss of 1-4", gm.enemy);
        int x = gm.enemy.getPosX();
        frames(10);
        // Within ten frames the boss's x shrinks, moving toward the player.
        assertTrue("the boss comes at the player", gm.enemy.getPosX() < x);
        beatBoss();
        // State 6 is stage clear, and the next chapter's first stage is opened.
        assertEquals("stage clear", 6, gm.getState());
        assertTrue(SaveData.getInstance().isStageOpened(2, 1));
        gm.enemy.setMaxHealth(200); // more health than a byte holds
        gm.enemy.setHealth(200);
        assertEquals(200, gm.enemy.getHealth());
    }

    @Test
    public void aWaveBossHandsOnItsPortraitSetAndWinsTheStage() throws Exception {
        enterBossStage(2, 4);
        assertEquals(1, gm.battleType);
        beatBoss();
        assertEquals("stage clear", 6, gm.getState());
        assertNull("the boss is gone", gm.enemy);
        // Winning leaves battleType at 2, from 1 before the fight.
        assertEquals("its raw B", 2, gm.battleType);
        assertTrue(SaveData.getInstance().isStageOpened(3, 1));
    }

    @Test
    public void theLastBossLeadsToTheEndingAndAKeyReturnsToPlay() throws Exception {
        enterBossStage(3, 5);
        beatBoss();
        // State 20 is the ending screen.
        until(20);
        p.press(DOWN);
        for (int i = 0; s.getState() == 20; i++) {
            assertTrue("the ending never ends", i < 400);
            p.frames(1);
            // Every 50 frames the key is released and pressed again, so the ending sees a fresh
            // press.
            if (i % 50 == 49) {
                p.release(DOWN);
                p.press(DOWN);
            }
        }
        p.release(DOWN);
        // Leaving the ending returns to play with GameManager back in state 0.
        assertEquals(8, s.getState());
        assertEquals(0, gm.getState());
    }
}
