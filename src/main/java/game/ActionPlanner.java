/*
 * Builds scripted step chains for the player, enemies and the game manager, and plays the current
 * chain one record at a time. Each build method replaces the shared sequence with records whose
 * level field holds the index of the next record; -1, or any index outside the array, ends the
 * chain, and 0 loops it back to the start. step() is polled repeatedly. It starts the current
 * record on one call, polls it on later calls until its owner reports done, then moves the cursor.
 * The single instance comes from getInstance.
 */
package game;

import app.game.IntPoint;

public final class ActionPlanner {
    /**
     * The only sequence step() plays; every build method replaces it, discarding any progress of
     * the previous one.
     */
    private StepSequence sequence;
    /**
     * Actor index used by step() to route records whose slot is in the 401–500 range; only
     * buildEnemyMove sets it.
     */
    private short targetId;

    private static ActionPlanner instance;

    private ActionPlanner() {
    }

    /**
     * Creates the planner on the first call and returns that same object on every later call.
     */
    public static ActionPlanner getInstance() {
        if (instance == null) {
            instance = new ActionPlanner();
        }
        return instance;
    }

    /**
     * With no sequence, every later step() returns true at once until a build method installs a
     * new one.
     */
    public void clear() {
        sequence = null;
    }

    /**
     * Returns true when there is nothing to play or the chain has just ended, otherwise false.
     * Each call does at most one start or one poll of the current record.
     */
    public boolean step() {
        if (sequence == null) {
            return true;
        }
        GameManager mgr = GameManager.getInstance();
        Unit player = mgr.player;

        // State is read once, so a record started on this call is first polled on the next call.
        // In state 2 neither branch runs.
        byte state = sequence.getState();

        // Slots up to 100 belong to the game manager, up to 200 to the player,
        // up to 400 to the enemy and up to 500 to the targeted actor
        Record s0 = sequence.getCurrent();
        // done becomes true only from a poll in state 1. A slot outside 1–500 reaches no handler,
        // so such a record is never advanced from here.
        boolean done = false;
        if (state == 0) {
            if (s0.slot > 0) {
                if (s0.slot <= 100) {
                    mgr.beginScriptStep(s0);
                } else if (s0.slot <= 200) {
                    player.onCommandStart(s0);
                } else if (s0.slot <= 400) {
                    mgr.enemy.onCommandStart(s0);
                } else if (s0.slot <= 500) {
                    mgr.actorAt(targetId).onCommandStart(s0);
                }
            }
            // The sequence is marked running even when no handler was called, so the record is not
            // started again on the next call.
            sequence.markRunning();
        }
        if (state == 1) {
            if (s0.slot > 0) {
                if (s0.slot <= 100) {
                    done = mgr.updateScriptStep(s0);
                } else if (s0.slot <= 200) {
                    done = player.canContinue(s0);
                } else if (s0.slot <= 400) {
                    done = mgr.enemy.canContinue(s0);
                } else if (s0.slot <= 500) {
                    done = mgr.actorAt(targetId).canContinue(s0);
                }
            }
        }

        // The current record is read again because a handler may have moved the cursor. When the
        // record now at the cursor has a different slot, the advance is skipped.
        Record s1 = sequence.getCurrent();
        if (s0.slot == s1.slot && done) {
            // level is the next index, and setCursor resets state to 0 so the next call starts
            // that record. For example, buildIntro's record 8 has level -1, so its completion
            // returns true.
            short next = s0.level;
            if (next < 0 || next >= sequence.size()) {
                sequence.markFinished();
                return true;
            } else {
                sequence.setCursor(next);
            }
        }
        return false;
    }

    /**
     * Builds a nine-record player chain with the hero layout's walk speed. It walks to a point 4
     * less in x than grid cell (49,10), then issues two events, a stop, and flags 3–5 set true. It
     * ends with another event and a damage event. Indices 9–19 of the 20-slot array are never
     * linked.
     */
    public void buildIntro() {
        Unit player = GameManager.getInstance().player;
        LayoutData layout = GameManager.getInstance().layouts[GameManager.getInstance().player.heroKind];
        sequence = new StepSequence(20);

        IntPoint p = Character.gridToPoint(49, 10);
        Record s = player.makeTimedEvent(p.x - 4, p.y, layout.walkSpeed);
        sequence.setItem(0, s);
        s.level = 1;

        s = player.makeEvent((byte) 2, 21);
        sequence.setItem(1, s);
        s.level = 2;

        p = Character.gridToPoint(56, 13);
        s = player.makeRangeEvent(p.x - 8, p.y);
        sequence.setItem(2, s);
        s.level = 3;

        s = player.makeStopEvent();
        sequence.setItem(3, s);
        s.level = 4;

        s = player.makeFlagEvent((byte) 3, true);
        sequence.setItem(4, s);
        s.level = 5;

        s = player.makeFlagEvent((byte) 4, true);
        sequence.setItem(5, s);
        s.level = 6;
        s = player.makeFlagEvent((byte) 5, true);
        sequence.setItem(6, s);
        s.level = 7;

        s = player.makeEvent((byte) 2, 0);
        sequence.setItem(7, s);
        s.level = 8;

        s = player.makeDamageEvent(0);
        sequence.setItem(8, s);
        s.level = -1;
    }

    /**
     * Builds a nine-record player chain: a wait, a walk to grid cell (10,13), two events, a walk
     * to (13,13), a sync, a wait, a walk back to (10,13), and a final delay of 25 that ends the
     * chain.
     */
    public void buildSelect() {
        Unit player = GameManager.getInstance().player;
        LayoutData layout = GameManager.getInstance().layouts[GameManager.getInstance().player.heroKind];
        sequence = new StepSequence(20);

        Record s = player.makeDelayEvent(10);
        sequence.setItem(0, s);
        s.level = 1;

        IntPoint p = Character.gridToPoint(10, 13);
        s = player.makeTimedEvent(p.x, p.y, layout.walkSpeed);
        sequence.setItem(1, s);
        s.level = 2;

        s = player.makeEvent((byte) 2, 0);
        sequence.setItem(2, s);
        s.level = 3;

        s = player.makeEvent((byte) 2, 21);
        sequence.setItem(3, s);
        s.level = 4;

        p = Character.gridToPoint(13, 13);
        s = player.makeTimedEvent(p.x, p.y, layout.walkSpeed);
        sequence.setItem(4, s);
        s.level = 5;

        s = player.makeSyncEvent();
        sequence.setItem(5, s);
        s.level = 6;

        s = player.makeDelayEvent(20);
        sequence.setItem(6, s);
        s.level = 7;

        p = Character.gridToPoint(10, 13);
        s = player.makeTimedEvent(p.x, p.y, layout.walkSpeed);
        sequence.setItem(7, s);
        s.level = 8;

        s = player.makeDelayEvent(25);
        sequence.setItem(8, s);
        s.level = -1;
    }

    /**
     * Fades out, moves the player to (startX, startY), then fades back in. The int named layout is
     * passed unchanged as the timed event's third argument, where the other builders pass a walk
     * speed.
     */
    public void buildFadedMove(int startX, int startY, int layout) {
        GameManager mgr = GameManager.getInstance();
        Unit player = mgr.player;
        sequence = new StepSequence(10);

        Record s = mgr.fadeOutStep(32, 4);
        sequence.setItem(0, s);
        s.level = 1;

        s = player.makeTimedEvent(startX, startY, layout);
        sequence.setItem(1, s);
        s.level = 2;

        s = mgr.fadeInStep(0, 4);
        sequence.setItem(2, s);
        s.level = -1;
    }

    /**
     * One-record chain whose completion ends the sequence.
     */
    public void buildMove(int startX, int startY, int layout) {
        Unit p = GameManager.getInstance().player;
        sequence = new StepSequence(1);

        Record s = p.makeTimedEvent(startX, startY, layout);
        sequence.setItem(0, s);
        s.level = -1;
    }

    /**
     * Fades out, runs an event built by the targeted actor toward (playerX, playerY), then fades
     * in. The actor is set floating before its event is built. targetId is stored because step()
     * reaches that actor only through actorAt(targetId).
     */
    public void buildEnemyMove(short targetId, int playerX, int playerY) {
        GameManager mgr = GameManager.getInstance();
        sequence = new StepSequence(3);

        Record s = mgr.fadeOutStep(32, 4);
        sequence.setItem(0, s);
        s.level = 1;

        this.targetId = targetId;
        EnemyActor enemy = mgr.actorAt(targetId);
        enemy.setFloating(true);

        s = enemy.buildEvent(playerX, playerY, 0);
        sequence.setItem(1, s);
        s.level = 2;

        s = mgr.fadeInStep(0, 4);
        sequence.setItem(2, s);
        s.level = -1;
    }

    /**
     * Single scroll step from the game manager; the chain ends when that step reports done.
     */
    public void buildScroll(int startX, int startY) {
        GameManager mgr = GameManager.getInstance();
        sequence = new StepSequence(1);

        Record s = mgr.scrollStep(startX, startY);
        sequence.setItem(0, s);
        s.level = -1;
    }

    /**
     * Builds one message step per entry of path, chained in order, plus a closing fade-in. For
     * path {3, 5} the records are message 3 (level 1), message 5 (level 2) and the fade-in (level
     * -1). An empty path leaves only the fade-in.
     */
    public void buildMessages(short[] path) {
        GameManager mgr = GameManager.getInstance();
        sequence = new StepSequence(path.length + 1);

        Record s;
        for (int i = 0; i < path.length + 1; i++) {
            if (i == path.length) {
                s = mgr.fadeInStep(0, 4);
                s.level = -1;
            } else {
                s = mgr.messageStep(path[i]);
                s.level = (short) (i + 1);
            }
            sequence.setItem(i, s);
        }
    }

    /**
     * Copies the four flags onto the player's pass settings: the first two go to the low pair
     * (right, then left) and the last two to the high pair. The sequence is not touched.
     */
    public void setPlayerFlags(boolean search, boolean invert, boolean collision, boolean bounds) {
        BaseActor player = GameManager.getInstance().player;

        player.setPassLoGoingRight(search);
        player.setPassLoGoingLeft(invert);

        player.setPassHiGoingRight(collision);
        player.setPassHiGoingLeft(bounds);
    }

    /**
     * Builds four groups of eleven records: an effect step of 5, then five pairs of an effect step
     * of 1 and a frame step for (group, pair). The 44 records run straight through; only the last
     * frame step, at index 43, gets -1. Group i begins at index 11 * i, which jumpToEffect relies
     * on.
     */
    public void buildEffectShow() {
        GameManager mgr = GameManager.getInstance();

        int count = 4;
        int n = 5;
        // Each group is one effect step followed by n pairs of control and frame steps
        sequence = new StepSequence(count * (2 * n + 1));
        // level doubles as the next free index, so each record's level is the index of the record
        // stored right after it.
        short level = 0;

        for (int i = 0; i < count; i++) {
            Record s0 = mgr.effectStep(5);
            sequence.setItem(level, s0);
            level++;
            s0.level = level;
            for (int j = 0; j < n; j++) {
                Record s1 = mgr.effectStep(1);
                sequence.setItem(level, s1);
                level++;
                s1.level = level;

                Record s2 = mgr.effectFrameStep(i, j);
                sequence.setItem(level, s2);
                level++;
                s2.level = level;

                if (i == count - 1 && j == n - 1)
                    s2.level = -1;
            }
        }
    }

    /**
     * Starts effect index and moves the cursor to the first record of its group, at 11 * index.
     * Because setCursor resets state, that record is started on the next step(). This only lines
     * up while the effect show is the current sequence and index is 0 to 3.
     */
    public void jumpToEffect(int index) {
        GameManager mgr = GameManager.getInstance();
        mgr.effects[index].start();
        sequence.setCursor(11 * index);
    }

    /**
     * Clears flags 3–5, the ones buildIntro sets true, then adds an end event whose level 0 loops
     * back to index 0. step() never returns true for this chain; clear or another build must
     * replace it.
     */
    public void buildStanceLoop() {
        Unit player = GameManager.getInstance().player;
        sequence = new StepSequence(4);

        Record s = player.makeFlagEvent((byte) 3, false);
        sequence.setItem(0, s);
        s.level = 1;

        s = player.makeFlagEvent((byte) 4, false);
        sequence.setItem(1, s);
        s.level = 2;

        s = player.makeFlagEvent((byte) 5, false);
        sequence.setItem(2, s);
        s.level = 3;

        s = player.makeEndEvent();
        sequence.setItem(3, s);
        s.level = 0;
    }

    /**
     * Two-record loop of a none event and a turn event. Level 0 on the second sends play back to
     * the first, so it repeats until replaced.
     */
    public void buildHoldLoop() {
        Unit player = GameManager.getInstance().player;
        sequence = new StepSequence(2);

        Record s = player.makeNoneEvent();
        sequence.setItem(0, s);
        s.level = 1;

        s = player.makeTurnEvent();
        sequence.setItem(1, s);
        s.level = 0;
    }

    /**
     * Loops a ranged event and a damage event that share the time 176, followed by an end event
     * that returns to index 0.
     */
    public void buildTimedLoop() {
        Unit player = GameManager.getInstance().player;
        sequence = new StepSequence(4);
        int time = 176;

        Record s = player.makeEventWithRange((byte) 2, 0, 0, player.stats.jumpY, time);
        sequence.setItem(0, s);
        s.level = 1;

        s = player.makeDamageEvent(time);
        sequence.setItem(1, s);
        s.level = 2;

        s = player.makeEndEvent();
        sequence.setItem(2, s);
        s.level = 0;
    }

    /**
     * Plays two messages, a result step, and a fade-in that ends the chain. buildFinalResult has
     * the same shape with one message, while buildSecondResult and buildThirdResult end on the
     * result step with no fade.
     */
    public void buildFirstResult() {
        GameManager mgr = GameManager.getInstance();
        Unit player = mgr.player;
        sequence = new StepSequence(4);

        Record s = mgr.messageStep(2);
        sequence.setItem(0, s);
        s.level = 1;

        s = mgr.messageStep(7);
        sequence.setItem(1, s);
        s.level = 2;

        s = mgr.resultStep((short) 1);
        sequence.setItem(2, s);
        s.level = 3;

        s = mgr.fadeInStep(0, 4);
        sequence.setItem(3, s);
        s.level = -1;
    }

    public void buildFinalResult() {
        GameManager mgr = GameManager.getInstance();
        Unit player = mgr.player;
        sequence = new StepSequence(3);

        Record s = mgr.messageStep(12);
        sequence.setItem(0, s);
        s.level = 1;

        s = mgr.resultStep((short) 6);
        sequence.setItem(1, s);
        s.level = 2;

        s = mgr.fadeInStep(0, 4);
        sequence.setItem(2, s);
        s.level = -1;
    }

    public void buildSecondResult() {
        GameManager mgr = GameManager.getInstance();
        Unit player = mgr.player;
        sequence = new StepSequence(3);

        Record s = mgr.messageStep(3);
        sequence.setItem(0, s);
        s.level = 1;

        s = mgr.messageStep(8);
        sequence.setItem(1, s);
        s.level = 2;

        s = mgr.resultStep((short) 2);
        sequence.setItem(2, s);
        s.level = -1;
    }

    public void buildThirdResult() {
        GameManager mgr = GameManager.getInstance();
        Unit player = mgr.player;
        sequence = new StepSequence(3);

        Record s = mgr.messageStep(4);
        sequence.setItem(0, s);
        s.level = 1;

        s = mgr.messageStep(9);
        sequence.setItem(1, s);
        s.level = 2;

        s = mgr.resultStep((short) 3);
        sequence.setItem(2, s);
        s.level = -1;
    }
}
