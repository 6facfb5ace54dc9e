/*
 * Runs a scripted enemy actor in one of three variants chosen by `kind` (1, 2 or 3). The actor's
 * behaviour is a set of numbered frames, and each frame holds a chain of copied command records
 * plus hit timing. The required call order is create, then readStream to fill the fields and
 * `config`, then enterScene, which builds the ops and frames and starts at frame 1. Each update,
 * advanceFrame feeds the current chain to processCommand, which dispatches by slot code through
 * onCommandStart and canContinue. When the chain reports true, the kind-specific transition picks
 * the next frame, using `phase2`, which computePhase derives from health against two percentage
 * limits.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import app.game.Draw;
import app.game.GameCanvas;
import app.game.MediaResource;
import app.game.Rect;
import app.game.ResourceLoader;
import app.game.SpriteSheet;
import app.game.TileCursor;
import app.game.Utils;
import javax.microedition.lcdui.Graphics;

/**
 * Ops, frames and most fields are rebuilt on every enterScene from what readStream stored, so
 * readStream must run first.
 */
public class BattleScript extends BaseActor {
	/**
	 * Selects the variant; any value other than 1, 2 or 3 makes readStream, onEnterFrame, update
	 * and paint do nothing kind-specific.
	 */
	private byte kind;
	/**
	 * Template records made by createOps; chains hold copies whose `level` is set per chain, but
	 * each copy shares the template's `data` array, so a value written into one copy's data (as
	 * runMove does) is visible in every chain built from that template.
	 */
	protected Record startOp;
	protected Record fadeOp;
	protected Record deathOp;
	protected Record endOp;
	protected Record pauseOp;
	protected Record idleOp;
	protected Record moveOp;
	protected Record hitOp;
	protected Record checkOp;
	protected Record finishOp;
	protected Record restartOp;
	protected Record stepOp;
	protected Record turnOp;
	protected Record lastOp;
	public Record actOp;
	public Record speedOp;
	public Record nextOp;
	public Record prevOp;
	public Record runOp;
	public Record stageOp;
	/**
	 * Active frame; only setFrame assigns it, and canContinue, canAct and the transitions all read
	 * it, so it must be set before the first update.
	 */
	protected BattleSlot current;
	/**
	 * Maps Integer frame ids to their slots; filled by registerFrame during buildFrames.
	 */
	private Hashtable frameTable = new Hashtable();
	public int maxSteps;
	public int loopCount;
	public int gridCol;
	public int gridRow;
	public int delay;
	/**
	 * 0 while health is above `limitHigh` percent, 1 between the limits, 2 at or below `limitLow`
	 * percent; written only by computePhase.
	 */
	public byte phase2;
	public boolean paused;
	public boolean finished;
	public short startCol;
	public short startRow;
	public byte startDirection;
	/**
	 * Read from the stream and then shifted left by 8 through GameManager.shiftLeft before being
	 * used as the third argument of nextOp and prevOp.
	 */
	public short originX;
	public short originY;
	public int dropTable;
	public short flags;
	public boolean dirty;
	public boolean flagB;
	public int counter;
	public int walkSpeed;
	/**
	 * Stop distance for moveOp; the default of 1 holds only until a readLevel method overwrites
	 * it.
	 */
	public int approachDistance = 1;
	public byte nextState;
	public MapRecord config;
	private short rawA;
	private short nextBattleType;
	private short rawC;
	/**
	 * Percentages of maxHealth copied from config in enterScene; computePhase compares health
	 * against them.
	 */
	public int limitHigh;
	public int limitLow;
	private int hitCount;
	private int waitTime;
	private int waitTimeLong;
	private int waitCounter;
	private short sparkDamage;
	/**
	 * Kind 3 countdown: timeLeft is decremented by update, and timeLimit keeps the start value so
	 * paint can scale the bar.
	 */
	private int timeLimit;
	private int timeLeft;
	private byte subState;
	private int subCounter;
	private TileCursor sprite;

	/**
	 * The constructor is private, so this factory is the only way to get an instance; it sets only
	 * `kind`, and readStream and enterScene must follow.
	 */
	public static BattleScript create(byte paramByte) {
		BattleScript localBattleScript = new BattleScript();
		localBattleScript.kind = paramByte;
		return localBattleScript;
	}

	/**
	 * Stamps the id onto the slot and stores it under that key; registering the same id twice
	 * replaces the earlier slot.
	 */
	protected void registerFrame(int paramInt, BattleSlot paramBattleSlot) {
		paramBattleSlot.index = paramInt;
		Integer localInteger = new Integer(paramInt);
		this.frameTable.put(localInteger, paramBattleSlot);
	}

	public int currentId() {
		return this.current.index;
	}

	/**
	 * Rewinds the frame's chain cursor to 0, so re-entering a frame always starts from its first
	 * op. The id must already be registered, because an unknown id yields null and the following
	 * dereference fails.
	 */
	public void setFrame(int paramInt) {
		Integer localInteger = new Integer(paramInt);
		this.current = ((BattleSlot) this.frameTable.get(localInteger));
		this.current.target.setCursor(0);
	}

	/**
	 * Creates an empty slot carrying only its id; the chain, flag and timing are attached by the
	 * helpers below.
	 */
	protected BattleSlot newFrame(int paramInt) {
		BattleSlot localBattleSlot = new BattleSlot();
		localBattleSlot.index = paramInt;
		return localBattleSlot;
	}

	protected void attachCase(BattleSlot paramBattleSlot, StepSequence paramStepSequence) {
		paramBattleSlot.target = paramStepSequence;
	}

	/**
	 * hitsOnFrame makes canContinue call applyTiming, which hits when the view tile equals
	 * hitFrame; hitsOnContact makes it test contact on every call. hitsOnFrame is checked first,
	 * so if both are true only the frame-based hit runs.
	 */
	protected void setTiming(BattleSlot paramBattleSlot, boolean hitsOnFrame, boolean hitsOnContact, int hitFrame,
	        int damage, int knockback) {
		paramBattleSlot.hitsOnFrame = hitsOnFrame;
		paramBattleSlot.hitsOnContact = hitsOnContact;
		paramBattleSlot.hitFrame = hitFrame;
		paramBattleSlot.damage = damage;
		paramBattleSlot.knockback = knockback;
	}

	protected void setFlag(BattleSlot paramBattleSlot, boolean ready) {
		paramBattleSlot.ready = ready;
	}

	/**
	 * Must run after createOps, because each chain copies the op fields at build time and copying
	 * a null op fails; several frames also read `config` and the stream fields here.
	 */
	protected void buildFrames() {
		buildStartFrame();
		buildFrame6();
		buildFrame31();

		buildFrame32();
		buildFrame33();
		buildFrame11();
		buildFrame9();
		buildFrame5();

		buildFrame42();
		buildFrame41();
		buildFrame53();
		buildFrame52();
		buildFrame55();
		buildFrame54();
	}

	/**
	 * Frames 1, 5 and 11 are the only ones marked ready, and canAct returns that flag, so
	 * takeDamage lowers health only while one of these frames is current.
	 */
	private void buildStartFrame() {
		BattleSlot localBattleSlot = newFrame(1);
		attachCase(localBattleSlot, toChain(new Record[] { this.startOp }));
		setFlag(localBattleSlot, true);
		registerFrame(1, localBattleSlot);
	}

	private void buildFrame52() {
		BattleSlot localBattleSlot = newFrame(52);
		attachCase(localBattleSlot, toChain(new Record[] { this.actOp }));
		setFlag(localBattleSlot, false);
		registerFrame(52, localBattleSlot);
	}

	private void buildFrame53() {
		BattleSlot localBattleSlot = newFrame(53);
		attachCase(localBattleSlot, toChain(new Record[] { this.idleOp,
		        this.checkOp }));
		setFlag(localBattleSlot, false);
		// Contact hit with `loopCount` as damage; readLevelB forces `loopCount` to 1, while
		// readLevelC takes it from the stream.
		setTiming(localBattleSlot, false, true, this.maxSteps, this.loopCount, 10);
		registerFrame(53, localBattleSlot);
	}

	private void buildFrame55() {
		BattleSlot localBattleSlot = newFrame(55);
		attachCase(localBattleSlot, toChain(new Record[] { this.actOp,
		        this.finishOp }));
		setFlag(localBattleSlot, false);
		// Frame-based hit whose trigger tile is `gridCol` (stored by readLevelC as the stream
		// value minus one) and whose damage is `gridRow`.
		setTiming(localBattleSlot, true, false, this.gridCol, this.gridRow, 10);
		registerFrame(55, localBattleSlot);
	}

	private void buildFrame5() {
		BattleSlot localBattleSlot = newFrame(5);
		attachCase(localBattleSlot, toChain(new Record[] { this.fadeOp }));
		setFlag(localBattleSlot, true);
		registerFrame(5, localBattleSlot);
	}

	private void buildFrame6() {
		BattleSlot localBattleSlot = newFrame(6);
		attachCase(localBattleSlot, toChain(new Record[] { this.deathOp }));
		setFlag(localBattleSlot, false);
		registerFrame(6, localBattleSlot);
	}

	private void buildFrame9() {
		BattleSlot localBattleSlot = newFrame(9);
		attachCase(localBattleSlot, toChain(new Record[] { this.pauseOp }));
		setFlag(localBattleSlot, false);
		registerFrame(9, localBattleSlot);
	}

	private void buildFrame31() {
		BattleSlot localBattleSlot = newFrame(31);
		attachCase(localBattleSlot, toChain(new Record[] { this.moveOp,
		        this.idleOp, this.stepOp }));
		setFlag(localBattleSlot, false);
		// Frames 31 to 33 share the approach-then-face prefix and take hit tile, damage and
		// knockback from different `config` fields.
		setTiming(localBattleSlot, true, false, this.config.posX,
		        this.config.linkB, this.config.triggerX);
		registerFrame(31, localBattleSlot);
	}

	private void buildFrame32() {
		BattleSlot localBattleSlot = newFrame(32);
		attachCase(localBattleSlot, toChain(new Record[] { this.moveOp,
		        this.idleOp, this.turnOp }));
		setFlag(localBattleSlot, false);
		setTiming(localBattleSlot, true, false, this.config.posY,
		        this.config.spawnX, this.config.triggerY);
		registerFrame(32, localBattleSlot);
	}

	private void buildFrame33() {
		BattleSlot localBattleSlot = newFrame(33);
		attachCase(localBattleSlot, toChain(new Record[] { this.moveOp,
		        this.idleOp, this.lastOp }));
		setFlag(localBattleSlot, false);
		setTiming(localBattleSlot, true, false, this.config.tileX,
		        this.config.spawnY, this.config.triggerId);
		registerFrame(33, localBattleSlot);
	}

	private void buildFrame11() {
		BattleSlot localBattleSlot = newFrame(11);
		attachCase(localBattleSlot, toChain(new Record[] { this.endOp }));
		setFlag(localBattleSlot, true);
		registerFrame(11, localBattleSlot);
	}

	private void buildFrame54() {
		BattleSlot localBattleSlot = newFrame(54);
		attachCase(localBattleSlot, toChain(new Record[] { this.idleOp,
		        this.restartOp }));
		setFlag(localBattleSlot, false);
		// Contact hit that uses `delay`, read by readLevelC, as damage; the hitFrame value of 1 is
		// ignored, since hitsOnFrame is false.
		setTiming(localBattleSlot, false, true, 1, this.delay, 10);
		registerFrame(54, localBattleSlot);
	}

	/**
	 * Builds a linked sequence with one copy per record. For example, three records get levels 1,
	 * 2 and -1, so each points to the next index and the last ends the chain.
	 */
	public StepSequence toChain(Record[] paramArrayOfRecord) {
		int size = paramArrayOfRecord.length;
		StepSequence localStepSequence = new StepSequence(size);
		for (int i = 0; i < size; i++) {
			linkOp(localStepSequence, paramArrayOfRecord[i], i, size);
		}
		return localStepSequence;
	}

	private static void linkOp(StepSequence paramStepSequence,
	        Record paramCustomScriptOP, int paramInt1, int paramInt2) {
		// A fresh Record is needed because `level` differs per position and per chain, while the
		// template may appear in several chains.
		Record localCustomScriptOP = copyOp(paramCustomScriptOP);
		// the last op in a chain ends it, the others point to their successor
		if (paramInt1 == paramInt2 - 1) {
			localCustomScriptOP.level = -1;
		} else {
			localCustomScriptOP.level = ((short) (paramInt1 + 1));
		}
		paramStepSequence.setItem(paramInt1, localCustomScriptOP);
	}

	/**
	 * Copies only `data` (by reference) and `slot`; every other field is left at the Record
	 * constructor's default.
	 */
	private static Record copyOp(Record paramCustomScriptOP) {
		Record localCustomScriptOP = new Record();
		localCustomScriptOP.data = paramCustomScriptOP.data;
		localCustomScriptOP.slot = paramCustomScriptOP.slot;
		return localCustomScriptOP;
	}

	private BattleScript() {
		this.phase = 3;
	}

	/**
	 * createOps and buildFrames run before anything else so the frames exist. Health is refilled
	 * and the limits are loaded before setFrame(1), so computePhase sees fresh values on the first
	 * hit.
	 */
	public void enterScene() {
		createOps();
		buildFrames();
		this.health = this.maxHealth;
		setCommand((byte) 1);
		setStateAndDirection((byte) 1, this.startDirection);
		snapToTile(this.config.nextIndex);
		setGridPosition(this.startCol, this.startRow);
		this.paused = false;
		resetFlags();
		this.limitHigh = this.config.offsetY;
		this.limitLow = this.config.depth;
		setFrame(1);
	}

	/**
	 * Each kind has its own field order in the stream, so the data must have been written for the
	 * same kind.
	 */
	public void readStream(DataInputStream paramDataInputStream)
	        throws IOException {
		switch (this.kind) {
			case 1:
				readLevelA(paramDataInputStream);
				break;
			case 2:
				readLevelB(paramDataInputStream);
				break;
			case 3:
				readLevelC(paramDataInputStream);
				break;
			default:
				break;
		}
	}

	protected void onEnterFrame() {
		switch (this.kind) {
			case 1:
				transitionA();
				break;
			case 2:
				transitionB();
				break;
			case 3:
				transitionC();
				break;
			default:
				break;
		}
	}

	/**
	 * Hidden actors skip the whole tick. For kind 3 with timeLeft 3, the ticks go 3→2, then 2→1
	 * (startSequence fires), then 1→0, and after that runSubState runs each tick. If the stream
	 * gave 1 or less, startSequence is never called and runSubState finds subState 0.
	 */
	public void update() {
		if (getHidden()) {
			return;
		}
		switch (this.kind) {
			case 1:
				advanceFrame();
				break;
			case 2:
				advanceFrame();
				break;
			case 3:
				if (this.timeLeft > 0) {
					this.timeLeft--;
					advanceFrame();
					if (this.timeLeft == 1) {
						startSequence();
					}
				} else {
					runSubState();
				}
				break;
			default:
				break;
		}

		return;
	}

	/**
	 * settleStep runs before the script so the current step is settled first. The slot's `phase`,
	 * unless -1, is kept in nextState. Only when processCommand returns true and the actor is
	 * alive with health above 0 does the kind transition pick a new frame, reset the dirty flags,
	 * and re-aim the horizontal step at the player.
	 */
	private void advanceFrame() {
		settleStep();

		boolean matched = false;
		if ((this.current.target != null) && (isNotDead())) {
			matched = processCommand(this.current.target);
			if (this.current.phase != -1) {
				this.nextState = this.current.phase;
			}
		}
		if ((matched) && (isNotDead()) && (this.health > 0)) {
			onEnterFrame();
			this.dirty = false;
			this.flagB = false;
			moveTo(GameManager.getInstance().player,
			        GameManager.bossApproachDistance, GameManager.bossApproachSpeed);
		}
	}

	/**
	 * State 27 is what checkDone sets at the end, so after that advanceFrame stops running the
	 * script.
	 */
	protected boolean isNotDead() {
		if (getState() == 27) {
			return false;
		}
		return true;
	}

	/**
	 * Reads `config`, walkSpeed, approachDistance and the shifted origins, so it depends on
	 * readStream. nextOp and prevOp differ only in taking originX or originY as their third
	 * argument.
	 */
	protected void createOps() {
		this.startOp = newStateOp((byte) 1);
		this.endOp = newTimedOp((byte) 58, this.config.tileY);
		this.stepOp = newStateOp((byte) 72);
		this.turnOp = newStateOp((byte) 73);
		this.lastOp = newStateOp((byte) 74);
		this.moveOp = newApproachOp(2, this.approachDistance, this.walkSpeed);
		this.idleOp = newIdleOp();
		this.deathOp = newDeathOp((byte) 25);
		this.pauseOp = newStateOp((byte) 71);
		this.fadeOp = newStateOp((byte) 24);
		this.hitOp = newStateOp((byte) 55);
		this.finishOp = newStateOp((byte) 23);
		this.actOp = newStateOp((byte) 80);
		this.speedOp = newStateOp((byte) 20);
		this.nextOp = newCommand((short) 302, (byte) 23, this.originX,
		        this.config.extraA);
		this.prevOp = newCommand((short) 302, (byte) 23, this.originY,
		        this.config.extraA);
		this.runOp = newStateOp((byte) 21);
		this.stageOp = newStateOp((byte) 18);
		// Gives data {10, 0, 18, -20}: speed 10, state 18, and an offset of -20 from the player's
		// x.
		this.restartOp = newMoveOp(18, -20, 10);
		this.checkOp = newStateOp((byte) 17);
	}

	/**
	 * Starts the command named by the record's slot code; codes with no case here, including 308,
	 * start nothing.
	 */
	public void onCommandStart(Record paramOP) {
		switch (paramOP.slot) {
			case 301:
				runState(paramOP);
				break;
			case 302:
				startCommand(paramOP);
				break;
			case 303:
				runIf(paramOP);
				break;
			case 304:
				runDeath(paramOP);
				break;
			case 305:
				runReset(paramOP);
				break;
			case 306:
				runFacingState(paramOP);
				break;
			case 307:
				runFacePlayer(paramOP);
				break;
			case 309:
				runApproach(paramOP);
				break;
			case 310:
				runMove(paramOP);
				break;
			case 311:
				runResetTimer(paramOP);
				break;
			case 312:
				startLongStep(paramOP);
				break;
			case 313:
				startStep(paramOP);
				break;
			case 314:
				applyCommandArgs(paramOP);
				break;
			default:
				break;
		}
	}

	/**
	 * The check for the current op's slot decides `done`; slot 307 (newIdleOp) and any unknown
	 * code have no case, so they finish on the first call. After the check, the current frame's
	 * hit is applied on every call: kind 1 in phase 1 doubles the damage, e.g. 10 becomes 20. Then
	 * come hazard checks for a live actor and flushFrame with the result.
	 */
	public boolean canContinue(Record paramOP) {
		setCounterReset(false);
		int i = 0;
		boolean done;
		switch (paramOP.slot) {
			case 301:
				done = checkState(paramOP);
				break;
			case 302:
				done = advanceOnward(paramOP);
				break;
			case 303:
				done = checkIdle(paramOP);
				break;
			case 304:
				done = checkDone(paramOP);
				break;
			case 305:
				done = checkCount(paramOP);
				break;
			case 306:
				done = checkFacingState(paramOP);
				break;
			case 309:
				done = checkApproach(paramOP);
				break;
			case 310:
				done = checkMove(paramOP);
				break;
			case 311:
				done = checkTimer(paramOP);
				break;
			case 312:
				done = advanceLong(paramOP);
				break;
			case 313:
				done = advanceStep(paramOP);
				break;
			case 314:
				done = countdownRepeat(paramOP);
				break;
			default:
				done = true;
				break;
		}
		int j = this.current.damage;
		int k = this.current.knockback;
		if (this.current.hitsOnFrame) {
			if ((this.kind == 1) && (this.phase2 == 1)) {
				j <<= 1;
			}
			applyTiming(j, k);
		} else if (this.current.hitsOnContact) {
			Unit localCharacter = GameManager.getInstance().player;
			if (tryMoveTo(localCharacter, this.view.createCellFor(0), j)) {
				notifyArea(localCharacter, k, true);
			}
		}
		if (isAlive()) {
			checkHazards();
		}
		flushFrame(done);
		return done;
	}

	/**
	 * Hits only while the view shows the slot's hitFrame tile; the kind 3 frame 55 also spawns
	 * sparks at that moment.
	 */
	private void applyTiming(int paramInt1, int paramInt2) {
		if (this.view.getTileAt() == this.current.hitFrame) {
			if ((this.kind == 3) && (currentId() == 55)) {
				spawnSparks();
			}
			Rect localRect = this.view.createCellFor(0);
			if (tryMoveTo(GameManager.getInstance().player,
			        localRect, paramInt1)) {
				notifyArea(GameManager.getInstance().player, paramInt2, true);
			}
		}
	}

	private void runIf(Record paramOP) {
		setState((byte) paramOP.data[0]);
	}

	private boolean checkIdle(Record paramOP) {
		boolean bool = false;
		if (this.view.isLastStep()) {
			bool = true;
		}
		return bool;
	}

	/**
	 * The first entry into phase 1 switches to frame 9 once, guarded by `paused`; kind 1 also
	 * attaches effect 30 with timer -1. The first entry into phase 2 does the same once, guarded
	 * by `finished`. If health drops straight past both limits, only the phase-2 branch runs.
	 */
	public void computeFinish() {
		computePhase();
		if (this.phase2 == 1) {
			if (!this.paused) {
				if (this.kind == 1) {
					GameManager.getInstance()
					        .attachEffect((byte) 30, getDirection(), this)
					        .setTimer(-1);
				}
				setFrame(9);
				this.paused = true;
			}
		} else if (this.phase2 == 2) {
			if (!this.finished) {
				setFrame(9);
				this.finished = true;
			}
		}
	}

	/**
	 * Uses integer cross-multiplication rather than division. With maxHealth 200, limitHigh 60 and
	 * limitLow 30: health 121 gives 0, health 120 gives 12000 ≤ 12000 and > 6000, so 1, and health
	 * 60 gives 6000 ≤ 6000, so 2.
	 */
	public byte computePhase() {
		short hpNow = this.health;
		if ((hpNow * 100 <= this.maxHealth * this.limitHigh)
		        && (hpNow * 100 > this.maxHealth * this.limitLow)) {
			this.phase2 = 1;
		} else if (hpNow * 100 <= this.maxHealth * this.limitLow) {
			this.phase2 = 2;
		} else {
			this.phase2 = 0;
		}
		return this.phase2;
	}

	/**
	 * Slot 304 record; data[0] is the state to enter, and checkDone ends it on the animation's
	 * last step.
	 */
	public Record newDeathOp(byte paramByte) {
		Record localCustomScriptOP = new Record((short) 304);
		localCustomScriptOP.data = new int[1];
		localCustomScriptOP.data[0] = paramByte;
		return localCustomScriptOP;
	}

	private void runDeath(Record paramOP) {
		setStateAndDirection((byte) paramOP.data[0], getDirection());
	}

	/**
	 * On the animation's last step, reports the end to GameManager in the way that matches the
	 * kind, then enters state 27, which makes isNotDead false and halts the script.
	 */
	private boolean checkDone(Record paramOP) {
		if (this.view.isLastStep()) {
			switch (this.kind) {
				case 1:
					GameManager.getInstance().finishStage();
					break;
				case 2:
					GameManager.getInstance().finishWave();
					break;
				case 3:
					GameManager.getInstance().finishRound();
					break;
				default:
					break;
			}
			setStateAndDirection((byte) 27, getDirection());
			return true;
		}
		return false;
	}

	/**
	 * Removes effect 30, which computeFinish may have attached for kind 1, before the per-kind
	 * wrap-up and the clearing of the player's special.
	 */
	protected void restoreScene() {
		GameManager.getInstance().removeEffect((byte) 30);
		switch (this.kind) {
			case 1: {
				spawnDrop(dropTable);
				break;
			}
			case 2:
				restoreLevel();
				break;
			case 3:
				GameScreen.getInstance().setState((byte) 20);
				break;
			default:
				break;
		}
		GameManager.getInstance().player.clearSpecial();
	}

	/**
	 * Hands GameManager the battle type read from the stream, then clears the current boss
	 * reference there.
	 */
	public void restoreLevel() {
		GameManager.getInstance().setBattleType(this.nextBattleType);
		GameManager.getInstance().clearBoss();
	}

	/**
	 * Slot 301 record; runState enters data[0], keeping the current direction, and checkState
	 * waits for the animation's last step.
	 */
	public Record newStateOp(byte paramByte) {
		Record localCustomScriptOP = new Record((short) 301);
		localCustomScriptOP.data = new int[2];
		localCustomScriptOP.data[0] = paramByte;
		return localCustomScriptOP;
	}

	public void runState(Record paramOP) {
		setStateAndDirection((byte) paramOP.data[0], getDirection());
	}

	public boolean checkState(Record paramOP) {
		boolean bool = false;
		if (this.view.isLastStep()) {
			bool = true;
		}
		return bool;
	}

	/**
	 * Slot 305 record: data[0] is a state to enter, and data[1] is how many checkCount calls to
	 * wait.
	 */
	public Record newTimedOp(byte paramByte, int param) {
		Record localCustomScriptOP = new Record((short) 305);
		localCustomScriptOP.data = new int[2];
		localCustomScriptOP.data[0] = paramByte;
		localCustomScriptOP.data[1] = param;
		return localCustomScriptOP;
	}

	private void runReset(Record paramOP) {
		setStateAndDirection((byte) paramOP.data[0], getDirection());
		this.counter = 0;
	}

	/**
	 * Counts calls, not animation loops. With a limit of 3, calls 1 and 2 return false and call 3
	 * returns true. Until then the state is restarted each time its animation reaches the last
	 * step, and runReset zeroes the counter.
	 */
	private boolean checkCount(Record paramOP) {
		boolean bool = false;
		short i = (short) paramOP.data[1];
		this.counter += 1;
		if (this.counter >= i) {
			bool = true;
		} else {
			if (this.view.isLastStep()) {
				setStateAndDirection((byte) paramOP.data[0], getDirection());
			}
		}
		return bool;
	}

	/**
	 * Uses direction 1 when the player's x is at or below this actor's, otherwise 2; moveTo gives
	 * direction 1 a negative step.
	 */
	public void runFacingState(Record paramOP) {
		byte b1 = (byte) paramOP.data[0];
		int i = GameManager.getInstance().player.getPosX();
		byte d = i <= getPosX() ? (byte) 1 : (byte) 2;
		setStateAndDirection(b1, d);
	}

	public boolean checkFacingState(Record paramOP) {
		boolean bool = false;
		if (this.view.isLastStep()) {
			bool = true;
		}
		return bool;
	}

	/**
	 * Slot 307 record with no data; starting it turns the actor toward the player, and it finishes
	 * at once.
	 */
	public Record newIdleOp() {
		Record localCustomScriptOP = new Record((short) 307);
		localCustomScriptOP.data = new int[0];
		return localCustomScriptOP;
	}

	public void runFacePlayer(Record paramOP) {
		faceTowardsActor(GameManager.getInstance().player);
	}

	/**
	 * Layout: data[0] speed, data[1] target x filled in by runMove, data[2] state, data[3] offset
	 * from the player.
	 */
	public Record newMoveOp(int paramInt1, int paramInt2, int paramInt3) {
		Record localCustomScriptOP = new Record((short) 310);
		localCustomScriptOP.data = new int[4];
		localCustomScriptOP.data[0] = paramInt3;
		localCustomScriptOP.data[1] = 0;
		localCustomScriptOP.data[2] = paramInt1;
		localCustomScriptOP.data[3] = paramInt2;
		return localCustomScriptOP;
	}

	public void runMove(Record paramOP) {
		paramOP.data[1] = moveTo(GameManager.getInstance().player,
		        paramOP.data[3], paramOP.data[0]);
		setStateAndDirection((byte) paramOP.data[2], getDirection());
	}

	/**
	 * Faces the target first, so the direction read next is the new one. With player x 100, offset
	 * 20 and speed 5: direction 1 gives step -5 and target 80, otherwise step 5 and target 120; a
	 * negative offset such as restartOp's -20 puts the target beyond the player instead.
	 */
	private int moveTo(Character paramEntity, int paramInt1, int paramInt2) {
		int i;
		int j;
		faceTowardsActor(paramEntity);
		int k = paramEntity.getPosX();
		if (getDirection() == 1) {
			i = -paramInt2;
			j = k - paramInt1;
		} else {
			i = paramInt2;
			j = k + paramInt1;
		}
		setStepX(i);
		return j;
	}

	/**
	 * Walks toward the target x that runMove stored when the command started.
	 */
	public boolean checkMove(Record paramOP) {
		return advanceStepBy(paramOP.data[1], true, getDirection() == 2);
	}

	/**
	 * Layout: data[0] speed, data[1] state, data[2] stop distance, data[3] unused slot set to 0.
	 */
	public Record newApproachOp(int paramInt1, int paramInt2, int paramInt3) {
		Record localCustomScriptOP = new Record((short) 309);
		localCustomScriptOP.data = new int[4];
		localCustomScriptOP.data[0] = paramInt3;
		localCustomScriptOP.data[1] = paramInt1;
		localCustomScriptOP.data[2] = paramInt2;
		localCustomScriptOP.data[3] = 0;
		return localCustomScriptOP;
	}

	public void runApproach(Record paramOP) {
		moveTo(GameManager.getInstance().player, paramOP.data[2],
		        paramOP.data[0]);
		setStateAndDirection((byte) paramOP.data[1], getDirection());
	}

	/**
	 * Finishes once the horizontal gap is within data[2]; otherwise it recomputes the target from
	 * the player's current x every call, so a moving player is followed.
	 */
	public boolean checkApproach(Record paramOP) {
		Character localCharacter = GameManager.getInstance().player;
		int i = distanceTo(localCharacter);
		if (i <= paramOP.data[2]) {
			return true;
		}
		int j = moveTo(localCharacter, paramOP.data[2], paramOP.data[0]);
		advanceStepBy(j, true, getDirection() == 2);
		return false;
	}

	public void runResetTimer(Record paramOP) {
		this.hitCount = 0;
	}

	/**
	 * data[0] of -1 means wait for the animation's last step; otherwise calls are counted and the
	 * op finishes once the count exceeds the limit, e.g. on the third call for a limit of 2.
	 */
	public boolean checkTimer(Record paramOP) {
		this.hitCount += 1;
		boolean bool = false;
		if (paramOP.data[0] == -1) {
			if (this.view.isLastStep()) {
				bool = true;
			}
		} else {
			if (this.hitCount > paramOP.data[0]) {
				bool = true;
			}
		}
		return bool;
	}

	private int distanceTo(Character paramEntity) {
		return Math.abs(paramEntity.getPosX() - getPosX());
	}

	/**
	 * Kind 3 cannot be hurt once its countdown has run out; otherwise the actor must be visible
	 * and alive, and the current frame marked ready.
	 */
	public boolean canAct() {
		if ((this.kind == 3) && (this.timeLeft <= 0)) {
			return false;
		}
		if ((getHidden()) || (!isAlive())) {
			return false;
		}
		return this.current.ready;
	}

	/**
	 * Maps a state to a sprite index, mostly through config.layers, which must hold at least 16
	 * entries since index 15 is used. States 18 and 23, and 17 for kind 3, use fixed indices, and
	 * unlisted states keep the current index.
	 */
	public void onStateChanged(byte paramByte1, byte paramByte2) {
		switch (paramByte1) {
			case 1:
				this.view.setIndex(this.config.layers[0]);
				break;
			case 2:
				this.view.setIndex(this.config.layers[1]);
				break;
			case 17:
				if (this.kind == 3) {
					this.view.setIndex(7);
				} else {
					this.view.setIndex(this.config.layers[9]);
				}
				break;
			case 18:
				this.view.setIndex(8);
				break;
			case 23:
				this.view.setIndex(9);
				break;
			case 24:
				this.view.setIndex(this.config.layers[2]);
				break;
			case 25:
				this.view.setIndex(this.config.layers[3]);
				break;
			case 27:
				this.view.setIndex(this.config.layers[4]);
				break;
			case 55:
				this.view.setIndex(this.config.layers[15]);
				break;
			case 58:
				this.view.setIndex(this.config.layers[11]);
				break;
			case 59:
				this.view.setIndex(this.config.layers[7]);
				break;
			case 71:
				this.view.setIndex(this.config.layers[5]);
				break;
			case 72:
				this.view.setIndex(this.config.layers[6]);
				break;
			case 73:
				this.view.setIndex(this.config.layers[7]);
				break;
			case 74:
				this.view.setIndex(this.config.layers[8]);
				break;
			case 80:
				this.view.setIndex(this.config.layers[10]);
				break;
			default:
				break;
		}
		setAnimRight(paramByte2);
	}

	/**
	 * Like frame 41 but fires prevOp, and its hit tile is the fixed value 75 instead of a config
	 * field.
	 */
	private void buildFrame42() {
		BattleSlot localBattleSlot = newFrame(42);
		attachCase(localBattleSlot, toChain(new Record[] { this.actOp,
		        this.speedOp, this.prevOp, this.runOp }));
		setFlag(localBattleSlot, false);
		setTiming(localBattleSlot, true, false, 75, this.config.extraC, 10);
		registerFrame(42, localBattleSlot);
	}

	/**
	 * Fields must be read in exactly this order, as big-endian shorts except `dropTable`, which is
	 * a 4-byte int. A short stream throws from DataInputStream. The origins are shifted only after
	 * both are read.
	 */
	public void readLevelA(DataInputStream dis) throws IOException {
		this.anchorX = dis.readShort();
		short charId = dis.readShort();
		this.config = GameManager.getInstance().loadRecordA(charId);
		this.startCol = dis.readShort();
		this.startRow = dis.readShort();
		this.startDirection = (byte) dis.readShort();
		this.maxHealth = dis.readShort();
		this.health = this.maxHealth;
		this.walkSpeed = dis.readShort();
		this.originX = dis.readShort();
		this.originY = dis.readShort();
		this.dropTable = dis.readInt();
		this.flags = dis.readShort();
		this.originX = (short) GameManager.shiftLeft(this.originX, 8);
		this.originY = (short) GameManager.shiftLeft(this.originY, 8);
		this.approachDistance = dis.readShort();
		this.waitTime = dis.readShort();
		this.waitTimeLong = dis.readShort();
		this.rawA = dis.readShort();
		this.nextBattleType = dis.readShort();
		this.rawC = dis.readShort();
	}

	/**
	 * Cycles 31→32→33→31, ticking the wait counter on each step, and tickWait may then override
	 * the choice with frame 11; frames 1, 9 and 11 lead back to 31, and any other id keeps the
	 * current frame.
	 */
	protected void transitionA() {
		switch (this.current.index) {
			case 1:
				setFrame(31);
				break;
			case 9:
				setFrame(31);
				break;
			case 11:
				setFrame(31);
				break;
			case 31:
				setFrame(32);
				tickWait();
				break;
			case 32:
				setFrame(33);

				tickWait();
				break;
			case 33:
				setFrame(31);

				tickWait();
				break;
		}
		return;
	}

	/**
	 * The wait is shorter or longer depending on phase: with waitTime 3 in phase 0, the third
	 * cycle step moves to frame 11 and restarts the count.
	 */
	private void tickWait() {
		this.waitCounter += 1;
		if (this.phase2 == 0) {
			if (this.waitCounter >= this.waitTime) {
				this.waitCounter = 0;
				setFrame(11);
			}
		} else if (this.waitCounter >= this.waitTimeLong) {
			this.waitCounter = 0;
			setFrame(11);
		}
	}

	private void buildFrame41() {
		BattleSlot localBattleSlot = newFrame(41);
		attachCase(localBattleSlot, toChain(new Record[] { this.actOp,
		        this.speedOp, this.nextOp, this.runOp }));
		setFlag(localBattleSlot, false);
		setTiming(localBattleSlot, true, false, this.config.flags,
		        this.config.extraC, 10);
		registerFrame(41, localBattleSlot);
	}

	/**
	 * Same layout as readLevelA up to approachDistance, without the wait times. The last short is
	 * still read, which consumes its two bytes, but `loopCount` is then set to 1.
	 */
	public void readLevelB(DataInputStream dis) throws IOException {
		this.anchorX = dis.readShort();
		short charId = dis.readShort();
		this.config = GameManager.getInstance().loadRecordB(charId);
		this.startCol = dis.readShort();
		this.startRow = dis.readShort();
		this.startDirection = (byte) dis.readShort();
		this.maxHealth = dis.readShort();
		this.health = this.maxHealth;
		this.walkSpeed = dis.readShort();

		this.originX = dis.readShort();
		this.originY = dis.readShort();
		this.dropTable = dis.readInt();
		this.flags = dis.readShort();
		this.originX = (short) GameManager.shiftLeft(this.originX, 8);
		this.originY = (short) GameManager.shiftLeft(this.originY, 8);
		this.approachDistance = dis.readShort();

		this.rawA = dis.readShort();
		this.nextBattleType = dis.readShort();
		this.rawC = dis.readShort();
		this.loopCount = dis.readShort();
		this.loopCount = 1;
	}

	/**
	 * Runs 31→32→33; in phase 0 it goes from 33 to frame 11, otherwise through 52 and 53 before
	 * reaching 11.
	 */
	protected void transitionB() {
		switch (this.current.index) {
			case 1:
				setFrame(31);
				break;
			case 3:
				setFrame(52);
				break;
			case 9:
				setFrame(31);
				break;
			case 11:
				setFrame(31);
				break;
			case 31:
				setFrame(32);
				break;
			case 32:
				setFrame(33);
				break;
			case 33:
				if (this.phase2 == 0) {
					setFrame(11);
				} else {
					setFrame(52);
				}
				break;
			case 52:
				setFrame(53);
				break;
			case 53:
				setFrame(11);
		}
		return;
	}

	/**
	 * This layout reads approachDistance before dropTable, unlike kinds 1 and 2. It adds the
	 * countdown, spark damage, a hit tile stored minus one, and the frame-54 damage.
	 */
	public void readLevelC(DataInputStream dis) throws IOException {
		this.anchorX = dis.readShort();
		short charId = dis.readShort();
		this.config = GameManager.getInstance().loadRecordC(charId);
		this.startCol = dis.readShort();
		this.startRow = dis.readShort();
		this.startDirection = (byte) dis.readShort();
		this.maxHealth = dis.readShort();
		this.health = this.maxHealth;
		this.walkSpeed = dis.readShort();

		this.originX = dis.readShort();
		this.originY = dis.readShort();
		this.approachDistance = dis.readShort();
		this.dropTable = dis.readInt();
		this.flags = dis.readShort();
		this.originX = (short) GameManager.shiftLeft(this.originX, 8);
		this.originY = (short) GameManager.shiftLeft(this.originY, 8);

		this.rawA = dis.readShort();
		this.nextBattleType = dis.readShort();
		this.rawC = dis.readShort();
		this.timeLeft = dis.readShort();
		this.timeLimit = this.timeLeft;
		this.loopCount = dis.readShort();
		this.sparkDamage = dis.readShort();
		this.gridCol = (dis.readShort() - 1);
		this.delay = dis.readShort();
	}

	/**
	 * After 33 it always enters 53. In phase 0 it then returns to 11; otherwise it goes 52→54, and
	 * 54 leads to 55 only in phase 2, else to 11.
	 */
	protected void transitionC() {
		switch (this.current.index) {
			case 1:
				setFrame(31);
				break;
			case 9:
				setFrame(31);
				break;
			case 11:
				setFrame(31);
				break;
			case 31:
				setFrame(32);
				break;
			case 32:
				setFrame(33);
				break;
			case 33:
				setFrame(53);
				break;
			case 52:
				setFrame(54);
				break;
			case 53:
				if (this.phase2 == 0) {
					setFrame(11);
				} else {
					setFrame(52);
				}
				break;
			case 54:
				if (this.phase2 == 2) {
					setFrame(55);
				} else {
					setFrame(11);
				}
				break;
			case 55:
				setFrame(11);
		}
		return;
	}

	/**
	 * Splits the screen width into four equal strips and spawns one effect at a random x in each,
	 * e.g. width 240 gives strips starting at 0, 60, 120 and 180. Each x is converted with
	 * toLocalX before spawning.
	 */
	private void spawnSparks() {
		int w = GameCanvas.screenWidth / 4;
		for (int i = 0; i < 4; i++) {
			int n = Utils.randomInRange(w * i, w * (i + 1));
			int laneId = GameManager.getInstance().scrollState.toLocalX(n);
			Mob spark = GameManager.getInstance().spawnEffect(
			        (byte) 50, getDirection(), laneId,
			        getPosY());
			spark.setDamage(this.sparkDamage);
			spark.setKnockback((short) 10);
		}
		return;
	}

	/**
	 * Sets subState 4, so runSubState waits for GameManager's dialog to close before the sequence
	 * continues.
	 */
	public void startSequence() {
		setState((byte) 1);
		GameManager.getInstance().changeState((byte) 5);
		this.subState = 4;
	}

	/**
	 * Steps through 4 (wait for the dialog, then state 80), 1 (play to the last step, then state
	 * 23), 2 (play to the last step, then set player states and command), and 3 (one random effect
	 * per tick). In state 3, once subCounter passes 40 (the 41st tick), the player takes 1000
	 * damage and subState 0 ends the sequence.
	 */
	private void runSubState() {
		switch (this.subState) {
			case 1:
				this.view.nextStep();
				if (this.view.isLastStep()) {
					setState((byte) 23);
					this.subState = 2;
				}
				break;
			case 2:
				this.view.nextStep();
				if (this.view.isLastStep()) {
					this.subCounter = 0;
					this.subState = 3;
					GameManager.getInstance().player.setState((byte) 24);
					GameManager.getInstance().player
					        .setState((byte) 120);
					GameManager.getInstance().player
					        .setCommand((byte) 9);
				}
				break;
			case 3: {
				this.subCounter += 1;
				int rnd = Utils.randomBelow(GameCanvas.screenWidth);
				int laneId = GameManager.getInstance().scrollState.toLocalX(rnd);
				GameManager.getInstance().spawnEffect((byte) 50,
				        getDirection(), laneId,
				        getPosY());
				if (this.subCounter > 40) {
					GameManager.getInstance().player.takeDamage(1000);
					GameManager.getInstance().player
					        .emitParticles(1000);
					this.subState = 0;
				}
				break;
			}
			case 4:
				if (!GameManager.getInstance().isDialogActive()) {
					setState((byte) 80);
					this.subState = 1;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Kind 1 multiplies the damage by four (e.g. 15 becomes 60) when it is not ahead of the
	 * player, the player's heroKind is 0, and the player is in state 18 or 13. Health is clamped
	 * at 0. setFrame(6) runs after computeFinish, so a lethal hit ends in frame 6 even if
	 * computeFinish chose frame 9.
	 */
	public void takeDamage(int paramInt) {
		if (this.kind == 1) {
			Unit localCharacter = GameManager.getInstance().player;
			if ((!isAheadOf(localCharacter))
			        && (localCharacter.heroKind == 0)
			        && ((localCharacter.getState() == 18) || (localCharacter
			                .getState() == 13))) {
				paramInt <<= 2;
			}
		}
		boolean bool = false;
		if (canAct()) {
			bool = true;
		}
		if (bool) {
			this.health -= paramInt;
			if (this.health < 0) {
				this.health = 0;
			}
			setState((byte) 24);
			emitParticles(paramInt);
			computeFinish();
			this.dirty = true;
			if (this.health <= 0) {
				setFrame(6);
			}
		}
	}

	/**
	 * For kind 3, the bar width is proportional to the time left, e.g. cell width 100, timeLeft 30
	 * and timeLimit 120 give 25 pixels. The sprite must already be loaded by loadSprites, and the
	 * screen is cleared to black once time runs out.
	 */
	public void paint(Graphics graphics) {
		switch (this.kind) {
			case 3: {
				if (this.timeLeft <= 0) {
					Draw.clearToBlack(graphics);
				}
				this.sprite.draw(graphics);
				graphics.setColor(0xFFFF00);
				Rect localRect = this.sprite.createCellFor(0);
				int w = localRect.width * this.timeLeft / this.timeLimit;
				graphics.fillRect(localRect.x, localRect.y, w,
				        localRect.height);
				break;
			}
			default:
				break;
		}
		super.paint(graphics);
	}

	/**
	 * Loads only for kind 3: the sprite is centred horizontally on GameCanvas.centerX using its
	 * first cell's width and placed at row 70.
	 */
	public void loadSprites() {
		ResourceLoader localResourceLoader = new ResourceLoader("/r12", false);
		switch (this.kind) {
			case 3: {
				MediaResource[] files = localResourceLoader
				        .loadAll(new String[] { "jiShi.png",
				                "jiShi.sprite" });
				this.sprite = new TileCursor(files[0].toImage(),
				        new SpriteSheet(files[1]));
				this.sprite.setIndex(0);
				this.sprite.setCol(GameCanvas.centerX
				        - this.sprite.createTileCell(0).width / 2);
				this.sprite.setRow(70);
				break;
			}

		}
		return;
	}
}
