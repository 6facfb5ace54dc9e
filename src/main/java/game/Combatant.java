/*
 * Reads an opponent's configuration from a stream and runs it as one of three behaviours, chosen
 * by characterSettingData.behavior. Behaviour 1 patrols between two x bounds and chases, strikes
 * or stuns the player. Behaviour 2 homes in on the player and destroys itself on contact.
 * Behaviour 3 sweeps down a vertical column of the map and then cycles through a windup. readState
 * must run before start, and setSprite must be called before start or update, because the
 * health-bar TileCursor is used by both. Each tick, update sends control to the handler for the
 * behaviour, and onStateChanged maps states to animation frame lists.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.IntPoint;
import app.game.MathUtil;
import app.game.Rect;
import app.game.SpriteSheet;
import app.game.TileCursor;
import app.tilemap.ScrollState;

public class Combatant extends BaseActor {
	private short homeX;
	private short homeY;
	private byte initialDirection;
	private boolean placeOnGrid;
	private boolean targetedInFront;
	private boolean targetedFromRear;
	private boolean canJump;
	private short moveSpeed;
	private short patrolSpeed;
	private short jumpHeight;
	private short sightAhead;
	private short sightBehind;
	private short sightAbove;
	private short sightBelow;
	private short frontReach;
	/**
	 * Reloaded into attackCooldown when a front attack starts or when the actor engages the
	 * player.
	 */
	private short resetDelay;
	private short attackDamage;
	/**
	 * Width of the side box that is checked before a stun.
	 */
	private short sideReach;
	/**
	 * Reloaded into stunTimer. In behaviour 3 it also sets how long the windup rest lasts.
	 */
	private short stunDuration;
	private int weaponId;
	private short deathEffectType;
	private short deathEffectParam;
	private short deathEffectMode;
	private int dropTableId;
	/**
	 * Read in tiles. beginAttack converts it to pixels.
	 */
	private short patrolRange;
	private short patrolMinX;
	private short patrolMaxX;
	private short patrolY;
	/**
	 * Read as tile coordinates, with at least four entries needed by behaviour 3. beginPrepare
	 * turns them into pixels: [0] is the column's x centre, [1] the marker's top y, [2] the rest
	 * y, and [3] the lowest y a sweep reaches.
	 */
	private short[] mapActiveArea;
	/**
	 * 1 means idle or patrolling and 2 means engaged with the player. canAct and paint read this
	 * as well.
	 */
	private byte actCase;
	public FrameHeader characterSettingData;
	/**
	 * Both timers count down by one per tick while positive, and 0 means ready.
	 */
	private short attackCooldown;
	private short stunTimer;
	private Rect rangeRect;
	/**
	 * The scratch rects are filled from the offset templates on each range check, so the templates
	 * stay unchanged.
	 */
	private Rect activationRect = new Rect();
	private Rect hrzRect;
	private Rect rearRect = new Rect();
	private Rect targetRect;
	private Rect attackRect = new Rect();
	/**
	 * Behaviour 3 phase: 1 is the first downward sweep and 2 is the repeating rest, release and
	 * halt cycle.
	 */
	private byte nthAct;
	private TileCursor tileCursor;
	/**
	 * Last direction passed to setAnimDirection. tickHealthBar uses it to return a backward play
	 * to forward.
	 */
	private byte barAnim;

	public Combatant() {
		super.direction = 2;
	}

	/**
	 * The fields are read in a fixed order that must match the stream layout exactly, or every
	 * later value shifts. The frame header is found through the type short. The active-area array
	 * is prefixed by its own short length.
	 */
	public void readState(DataInputStream stream) throws IOException {
		anchorX = stream.readShort();
		short tempType = stream.readShort();
		this.characterSettingData = GameManager.getInstance().getFrameHeader(tempType);
		this.placeOnGrid = stream.readBoolean();
		this.targetedInFront = stream.readBoolean();
		this.targetedFromRear = stream.readBoolean();
		this.canJump = stream.readBoolean();
		this.moveSpeed = stream.readShort();
		this.patrolSpeed = stream.readShort();
		this.jumpHeight = stream.readShort();
		this.sightAhead = stream.readShort();
		this.sightBehind = stream.readShort();
		this.sightAbove = stream.readShort();
		this.sightBelow = stream.readShort();
		this.frontReach = stream.readShort();
		this.resetDelay = stream.readShort();
		this.attackDamage = stream.readShort();
		this.sideReach = stream.readShort();
		this.stunDuration = stream.readShort();
		this.weaponId = stream.readInt();
		this.deathEffectType = stream.readShort();
		this.deathEffectParam = stream.readShort();
		this.deathEffectMode = stream.readShort();
		this.dropTableId = stream.readInt();
		this.patrolRange = stream.readShort();
		this.maxHealth = stream.readShort();
		this.homeX = stream.readShort();
		this.homeY = stream.readShort();
		this.initialDirection = (byte) stream.readShort();
		int tempLength;
		tempLength = stream.readShort();
		this.mapActiveArea = new short[tempLength];
		for (int iCnt = 0; iCnt < tempLength; iCnt++) {
			this.mapActiveArea[iCnt] = stream.readShort();
		}
	}

	public short getKind() {
		return this.characterSettingData.flags;
	}

	/**
	 * Each behaviour does its own setup before resetFlags runs. A weaponId of 0 means no weapon is
	 * equipped.
	 */
	public void start() {
		switch (this.characterSettingData.behavior) {
			case 1:
				this.beginAttack();
				break;

			case 2:
				this.beginSimple();
				break;

			case 3:
				this.beginPrepare();
				this.tileCursor.setVisible(true);
				break;

			default:
				break;
		}
		this.resetFlags();
		if (this.weaponId != 0) {
			this.equipWeapon(this.weaponId);
		}
	}

	public short getAnchorY() {
		return this.characterSettingData.tileHeight;
	}

	@Override
	protected void onStateChanged(byte newState, byte newDirection) {
		switch (this.characterSettingData.behavior) {
			case 1:
				this.handleWalker(newState, newDirection);
				break;

			case 2:
				this.handleSimple(newState, newDirection);
				break;

			case 3:
				this.handleRange(newState, newDirection);
				break;

			default:
				break;
		}
	}

	@Override
	public void update() {
		// Hidden actors, such as ones that have already died and dropped their loot, skip all
		// logic.
		if (this.getHidden()) {
			return;
		}
		this.tickFrameCounter();
		// The flag is cleared before the behaviour handler runs. If a handler sets it during this
		// tick, the view is not stepped at the end.
		setCounterReset(false);
		switch (this.characterSettingData.behavior) {
			case 1:
				if (this.characterSettingData.flags == 9) {
					this.updateWait();
				} else {
					this.updateAttackPhase();
				}
				break;

			case 2:
				this.updateRecover();
				break;

			case 3:
				this.updateDefault();
				break;

			default:
				break;
		}
		if (!this.getCounterReset()) {
			this.view.nextStep();
		}
	}

	/**
	 * Maps walker states to entries in frameList. States 1 to 4 use indices 0 to 3, states 6 to 8
	 * use 5 to 7, and hurt state 24 uses index 4.
	 */
	protected void handleWalker(byte newState, byte newDirection) {
		switch (newState) {
			case 1: {
				this.view.setIndex(this.characterSettingData.frameList[0]);
				break;
			}
			case 2: {
				this.view.setIndex(this.characterSettingData.frameList[1]);
				break;
			}
			case 3: {
				this.view.setIndex(this.characterSettingData.frameList[2]);
				break;
			}
			case 4: {
				this.view.setIndex(this.characterSettingData.frameList[3]);
				break;
			}
			case 6: {
				this.view.setIndex(this.characterSettingData.frameList[5]);
				break;
			}
			case 7: {
				this.view.setIndex(this.characterSettingData.frameList[6]);
				break;
			}
			case 8: {
				this.view.setIndex(this.characterSettingData.frameList[7]);
				break;
			}
			case 24: {
				this.view.setIndex(this.characterSettingData.frameList[4]);
				break;
			}
		}
		this.setAnimRight(newDirection);
	}

	/**
	 * Runs the walker's state logic first. Then, unless that logic hid the actor, it applies the
	 * movement command. While alive it also checks contact with the player, checks for lethal
	 * terrain, decays both timers and advances the health bar.
	 */
	private void updateAttackPhase() {
		switch (this.getState()) {
			case 24: {
				this.updateState((byte) 1, (byte) 6);
				// Kinds 7 and 17 keep advancing while hurt, as long as they are alive and the
				// player is not inside the front box.
				if (this.getKind() == 7 || this.getKind() == 17) {
					if (this.getHealth() > 0 && !this.inFrontRange()) {
						this.tryStrike((byte) 2);
					}
				}
				break;
			}
			case 1:
			case 2:
				switch (this.actCase) {
					case 1: {
						this.updateHold();
						break;
					}
					case 2: {
						this.updateApproach();
						break;
					}
				}
				break;
			case 6:
				// Kinds 7 and 17 finish their attack with tryFinish instead of the push.
				if (this.characterSettingData.flags != 7 && this.getKind() != 17) {
					this.tryDelay(4);
				} else {
					this.tryDelay(23);
				}
				break;
			case 7:
				this.tryGrab((byte) 1);
				break;
			case 8:
				if (this.characterSettingData.flags != 7 && this.getKind() != 17) {
					this.tryPush((byte) 1);
				} else {
					this.tryFinish();
				}
				break;
		}
		if (!this.getHidden()) {
			switch (this.getCommand()) {
				case 1:
					this.finishFrame();
					break;

				case 2:
					this.applyExit();
					break;
			}
			if (this.isAlive()) {
				this.notifyIfReachable(GameManager.getInstance().player, GameManager.contactDamage, GameManager.contactKnockback);
				this.updateHealthBarState();
				this.decayCooldown();
				this.decayStun();
				this.tickHealthBar();
			}
		}
	}

	/**
	 * Engaged logic with priorities. First, a front attack if it is enabled, the player is in the
	 * front box and the cooldown is ready. Next, a side stun if it is enabled and the player is in
	 * the side box. Last, it advances toward the player. If the player is in a box but the timer
	 * is not ready, the actor stands. If the player leaves the hit range, the actor returns to
	 * patrol, and if its y has changed the patrol bounds are first re-centred on its current spot.
	 */
	private void updateApproach() {
		switch (this.getState()) {
			case 1:
			case 2: {
				if (this.inHitRange()) {
					this.faceTowardsActor(GameManager.getInstance().player);
					boolean inFrontFlag = false;
					boolean inRearFlag = false;
					if (this.targetedInFront && this.inFrontRange()) {
						inFrontFlag = true;
						if (this.isCooldownReady()) {
							this.startFrontAttack();
							return;
						}
					} else {
						if (this.targetedFromRear && this.inSideRange()) {
							inRearFlag = true;
							// For kinds 7 and 17, a ready stun is cancelled in favour of standing
							// still when there is a drop one step ahead. Otherwise, while the
							// timer is not ready they keep moving.
							if (this.getKind() == 7 || this.getKind() == 17) {
								if (this.isStunReady()) {
									byte direction = this.getDirection();
									if (this.isDropAhead(applyDirection(this.moveSpeed, direction))) {
										this.setState((byte) 1);
									} else {
										this.startStun();
									}
								} else {
									this.tryStrike((byte) 2);
								}
								return;
							}
							if (this.isStunReady()) {
								this.startStun();
								return;
							}
						}
					}
					if (!inFrontFlag && !inRearFlag && this.moveSpeed > 0) {
						this.tryStrike((byte) 2);
					} else {
						this.setState((byte) 1);
					}
				} else {
					if (this.getPosY() != this.patrolY) {
						this.saveReference();
					}
					this.actCase = 1;
					this.stopSprite();
				}
				break;
			}
		}
	}

	/**
	 * Patrol logic. An idle actor waits three full animation cycles, then turns and walks. A
	 * walking actor stops at patrolMinX or patrolMaxX, at a drop ahead, or when moveHorizontal
	 * returns true. Example: at x 100 with a 48-pixel range, it walks until x is at least 148 when
	 * facing direction 2, or at most 52 when facing direction 1.
	 */
	private void updateHold() {
		byte currentState = this.getState();
		byte direction = this.getDirection();
		boolean status = true;
		switch (currentState) {
			case 1: {
				if (this.patrolSpeed > 0 && this.getFrameCounter() >= this.view.getStepCount() * 3) {
					this.setStateAndDirection((byte) 2, oppositeDirection(direction));
					this.moveHorizontal(applyDirection(this.patrolSpeed, this.getDirection()), 1);
				}
				break;
			}
			case 2: {
				if (this.patrolSpeed > 0) {
					int diff = applyDirection(this.patrolSpeed, direction);
					if (direction == 2 && this.getPosX() >= this.patrolMaxX || direction == 1 && this.getPosX() <= this.patrolMinX) {
						this.setState((byte) 1);
					} else {
						if (this.isDropAhead(diff)) {
							this.setState((byte) 1);
						} else {
							if (this.moveHorizontal(diff, 1)) {
								this.setState((byte) 1);
							}
						}
					}
				} else {
					this.setState((byte) 1);
				}
				break;
			}
			default:
				status = false;
				break;
		}
		// Entering the hit range sets actCase to 2 and loads both timers to their full delays.
		// This means the first front attack or stun waits a full delay after the actor engages.
		if (status) {
			if (this.inHitRange()) {
				this.actCase = 2;
				this.stunTimer = this.stunDuration;
				this.attackCooldown = this.resetDelay;
				this.playForward();
			}
		}
	}

	/**
	 * Attaches a hit effect unless the player is in state 0x24. Kinds 7, 8 and 17 take damage
	 * without entering hurt state 24. When health falls to 0 or below, state 6 (dying) starts, the
	 * death effect link is set and the health bar is hidden.
	 */
	public void takeDamage(int damage) {
		int eventId = 24;
		short kind = this.getKind();
		if (eventId != 0 && GameManager.getInstance().player.getState() != 0x24) {
			GameManager.getInstance().attachEffect((byte) eventId, this.getDirection(), this);
		}
		this.reduceHealth(damage);
		if (this.getHealth() > 0) {
			if (!(kind == 7 || kind == 8 || kind == 17)) {
				this.setState((byte) 24);
			}
			this.playBackward();
		} else {
			this.setState((byte) 6);
			this.setLinkValue(this.deathEffectType, this.deathEffectParam, this.deathEffectMode);
			this.stopSprite();
		}
	}

	/**
	 * Behaviour 3 tick. While idle, it starts a swing when the player enters the hit range. While
	 * engaged, updateReturn drives the cycle.
	 */
	private void updateDefault() {
		switch (this.actCase) {
			case 1: {
				if (this.inHitRange()) {
					this.beginSwing();
				}
				break;
			}
			case 2: {
				this.updateReturn();
				break;
			}
		}
		if (this.isAlive()) {
			this.notifyIfReachable(GameManager.getInstance().player, GameManager.contactDamage, GameManager.contactKnockback);
		}
	}

	/**
	 * Behaviour 1 setup. The rects are built from the values read by readState. The home position
	 * is taken as grid coordinates when placeOnGrid is true and as pixels otherwise.
	 */
	private void beginAttack() {
		this.health = this.maxHealth;
		this.snapToTile(this.characterSettingData.nextFrame);
		this.buildAttackArea();
		this.buildFrontArea();
		this.buildSideArea();
		this.setStateAndDirection((byte) 1, this.initialDirection);
		if (!this.placeOnGrid) {
			this.setPosition(this.homeX, this.homeY);
		} else {
			this.setGridPosition(this.homeX, this.homeY);
		}
		// Patrol range is given in tiles
		this.patrolRange *= Character.map.getCellWidth();
		this.saveReference();
		this.actCase = 1;
		this.setCommand((byte) 1);
	}

	/**
	 * Example: posX 100 with a patrol range of 3 tiles 16 pixels wide gives bounds 52 and 148.
	 */
	private void saveReference() {
		this.patrolMinX = (short) (this.getPosX() - this.patrolRange);
		this.patrolMaxX = (short) (this.getPosX() + this.patrolRange);
		this.patrolY = (short) this.getPosY();
	}

	/**
	 * Offset template: its width covers both sight distances, and its height runs from sightAbove
	 * above the origin to sightBelow below it.
	 */
	private void buildAttackArea() {
		this.rangeRect = new Rect(-this.sightAhead, -this.sightAbove, this.sightAhead + this.sightBehind, this.sightAbove + this.sightBelow);
	}

	private void buildSideArea() {
		this.hrzRect = new Rect(-this.sideReach, -this.sightAbove, this.sideReach, this.sightAbove + this.sightBelow);
	}

	private void buildFrontArea() {
		this.targetRect = new Rect(-this.frontReach, -this.sightAbove, this.frontReach, this.sightAbove + this.sightBelow);
	}

	/**
	 * A dead player never counts as in range.
	 */
	private boolean inHitRange() {
		BaseActor player = GameManager.getInstance().player;
		if (player.isAlive()) {
			this.copyRect(this.rangeRect, this.activationRect);
			boolean bHit = Character.overlaps(player, this.activationRect);
			return bHit;
		}

		return false;
	}

	private boolean inFrontRange() {
		Unit player = GameManager.getInstance().player;
		this.copyRect(this.targetRect, this.attackRect);
		boolean bHit = Character.overlaps(player, this.attackRect);
		return bHit;
	}

	private boolean inSideRange() {
		Unit player = GameManager.getInstance().player;
		this.copyRect(this.hrzRect, this.rearRect);
		boolean bHit = Character.overlaps(player, this.rearRect);
		return bHit;
	}

	private boolean isCooldownReady() {
		if (this.attackCooldown == 0) {
			return true;
		} else {
			return false;
		}
	}

	private void decayCooldown() {
		if (this.attackCooldown > 0) {
			--this.attackCooldown;
		}
	}

	private void startFrontAttack() {
		this.attackCooldown = this.resetDelay;
		this.setState((byte) 7);
	}

	/**
	 * The hit lands only on the frame equal to hitFrame. A player in state 33 is moved to state 34
	 * instead of being damaged, and knockback is applied only when tryMoveTo reports a hit. The
	 * state changes to switchState on the last animation step.
	 */
	private void tryGrab(byte switchState) {
		if (this.view.getTileAt() == this.characterSettingData.hitFrame) {
			Unit c = GameManager.getInstance().player;
			if (c.getState() == 33) {
				c.setState((byte) 34);
			} else {
				if (c.canAct()) {
					if (this.tryMoveTo(c, this.view.createCellFor(0), this.attackDamage)) {
						this.notifyArea(c, this.characterSettingData.knockback, true);
					}
				}
			}
		}
		if (this.view.isLastStep()) {
			this.setState(switchState);
		}
	}

	private boolean isStunReady() {
		if (this.stunTimer == 0) {
			return true;
		} else {
			return false;
		}
	}

	private void decayStun() {
		if (this.stunTimer > 0) {
			--this.stunTimer;
		}
	}

	private void startStun() {
		this.stunTimer = this.stunDuration;
		this.setState((byte) 8);
	}

	/**
	 * On the frame equal to firstFrame, it links the header's delay and repeat values in mode 2.
	 */
	private void tryPush(byte switchState) {
		if (this.view.getTileAt() == this.characterSettingData.firstFrame) {
			this.setLinkValue(this.characterSettingData.delay, this.characterSettingData.repeat, (byte) 2);
		}
		if (this.view.isLastStep()) {
			this.setState(switchState);
		}
	}

	/**
	 * On the frame equal to firstFrame, it may delay the player and then ends the stage through
	 * loseStage. On the last step it falls back to state 2.
	 */
	private void tryFinish() {
		if (this.view.getTileAt() == this.characterSettingData.firstFrame) {
			this.damageTarget();
			GameManager.getInstance().loseStage();
		}
		if (this.view.isLastStep()) {
			this.setState((byte) 2);
		}
	}

	private void damageTarget() {
		Unit player = GameManager.getInstance().player;
		int diff = MathUtil.abs(this.getPosY() - player.getPosY());
		byte state = player.getCommand();
		// The delay is applied only when the player is within 5 pixels vertically and the player's
		// command is 1.
		if (diff <= 5 && state == 1 && !this.isBlocked(player)) {
			player.setDelay(this.characterSettingData.delay);
			return;
		}
	}

	private boolean isBlocked(Character other) {
		return false;
	}

	/**
	 * Moves moveSpeed pixels in the facing direction. At a drop, the actor jumps (state 3) if
	 * canJump is set and otherwise stops. A true result from moveHorizontal also stops it. Only a
	 * clean step sets switchState.
	 */
	public void tryStrike(byte switchState) {
		byte direction = this.getDirection();
		int diff = Character.applyDirection(this.moveSpeed, direction);
		if (this.isDropAhead(diff)) {
			if (this.canJump) {
				this.moveAlong(this.moveSpeed, this.jumpHeight);
				this.setState((byte) 3);
			} else {
				this.setState((byte) 1);
			}
		} else {
			if (this.moveHorizontal(diff, 1)) {
				this.setState((byte) 1);
			} else {
				this.setState(switchState);
			}
		}
	}

	/**
	 * When the dying animation reaches its last step, the actor is hidden and its drop table is
	 * spawned.
	 */
	private void tryDelay(int duration) {
		if (this.view.isLastStep()) {
			this.setHidden(true);
			this.spawnDrop(this.dropTableId);
		}
	}

	/**
	 * Kind 8 only counts as able to act while engaged. Every other kind counts as able whenever it
	 * is alive.
	 */
	public boolean canAct() {
		boolean status = false;
		if (this.isAlive()) {
			if (this.characterSettingData.flags == 8) {
				if (this.actCase == 2) {
					status = true;
				}
			} else {
				status = true;
			}
		}
		return status;
	}

	/**
	 * Applies gravity with a limit of 20 before the step counters. The state handling after that
	 * is skipped once the actor is hidden or dead.
	 */
	private void applyExit() {
		this.setSpanLimit(GameManager.gravity, 20);
		this.updateStepCounters();
		if (this.getHidden() || !this.isAlive()) {
			return;
		}
		this.handleState((byte) 3, (byte) 4, (byte) 1);
	}

	protected void finishFrame() {
		if (this.isBlockedAhead()) {
			return;
		}
		this.nudgeDown();
		// A hurt or dying actor switches to state 4 here.
		if (this.isFinalState(this.getState())) {
			this.setState((byte) 4);
		}
	}

	protected boolean isFinalState(byte state) {
		if (state == 24 || state == 6) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Behaviour 2 setup. It builds no side box and always treats the home position as pixels.
	 */
	private void beginSimple() {
		this.health = this.maxHealth;
		this.snapToTile(this.characterSettingData.nextFrame);
		this.buildAttackArea();
		this.buildFrontArea();
		this.setStateAndDirection((byte) 1, this.initialDirection);
		this.setPosition(this.homeX, this.homeY);
	}

	private void handleSimple(byte newState, byte newDirection) {
		switch (newState) {
			case 1: {
				this.view.setIndex(this.characterSettingData.frameList[0]);
				break;
			}
			case 2: {
				this.view.setIndex(this.characterSettingData.frameList[1]);
				break;
			}
			case 6: {
				this.view.setIndex(this.characterSettingData.frameList[2]);
				break;
			}
		}
		this.setAnimRight(newDirection);
	}

	private void updateRecover() {
		switch (this.getState()) {
			case 1: {
				this.tryAdvance();
				break;
			}
			case 2: {
				this.tryTargetHit();
				break;
			}
			case 6: {
				this.tryDelay(4);
				break;
			}
		}
		this.decayCooldown();
	}

	private void tryAdvance() {
		if (this.inHitRange()) {
			this.setState((byte) 2);
			this.playForward();
		}
	}

	/**
	 * Each tick it faces the player and steps toward them. On a successful hit it applies
	 * knockback and then destroys itself with a full-health hit.
	 */
	private void tryTargetHit() {
		BaseActor player = GameManager.getInstance().player;
		if (player.isAlive()) {
			this.faceTowardsActor(player);
			this.stepTowardPlayer();
			if (this.tryMoveTo(player, this.getCurrentRect(), this.attackDamage)) {
				this.notifyArea(player, this.characterSettingData.knockback, true);
				this.takeDamage(this.maxHealth);
			}
		}
	}

	private void stepTowardPlayer() {
		Character player = GameManager.getInstance().player;
		// directionVector returns the step toward the player's motion point, using moveSpeed.
		IntPoint s = Character.directionVector(this.getMotionX(), this.getMotionY(), player.getMotionX(), player.getMotionY(), this.moveSpeed);
		this.moveByDelta(s.x, s.y);
	}

	/**
	 * Behaviour 3 setup. It converts mapActiveArea from tiles to pixels, so it must run only once
	 * per loaded record. The x and the rest and floor y values are offset by half a cell to the
	 * cell centre. Then startLoop parks the actor at the column top.
	 */
	private void beginPrepare() {
		this.health = this.maxHealth;
		this.snapToTile(this.characterSettingData.nextFrame);
		this.buildAttackArea();
		int hw = Character.map.getCellWidth() / 2;
		int hh = Character.map.getCellHeight() / 2;
		this.mapActiveArea[0] = (short) (Character.map.toPixelX(this.mapActiveArea[0]) + hw);
		this.mapActiveArea[1] = (short) Character.map.toPixelY(this.mapActiveArea[1]);
		this.mapActiveArea[2] = (short) (Character.map.toPixelY(this.mapActiveArea[2]) + hh);
		this.mapActiveArea[3] = (short) (Character.map.toPixelY(this.mapActiveArea[3]) + hh);
		this.startLoop();
	}

	private void handleRange(byte newState, byte newDirection) {
		switch (newState) {
			case 1: {
				this.view.setIndex(this.characterSettingData.frameList[0]);
				break;
			}
			case 2: {
				this.view.setIndex(this.characterSettingData.frameList[1]);
				break;
			}
			case 3: {
				this.view.setIndex(this.characterSettingData.frameList[2]);
				break;
			}
			case 4: {
				this.view.setIndex(this.characterSettingData.frameList[3]);
				break;
			}
			case 6: {
				this.view.setIndex(this.characterSettingData.frameList[5]);
				break;
			}
			case 24: {
				this.view.setIndex(this.characterSettingData.frameList[4]);
				break;
			}
		}
	}

	/**
	 * Used for behaviour 1 when flags is 9. The actor has no movement. It stays idle until death,
	 * then plays its dying animation, links its death effect and drops loot.
	 */
	private void updateWait() {
		if (this.getState() == 6) {
			if (this.view.isLastStep()) {
				this.setHidden(true);
				this.setLinkValue(this.deathEffectType, this.deathEffectParam, this.deathEffectMode);
				this.spawnDrop(this.dropTableId);
			}
		} else {
			this.setStateIfReady((byte) 1);
		}
	}

	/**
	 * Leaving the hit range resets the column through startLoop. Otherwise the phases run in this
	 * order: sweep down in state 2 (nthAct 1), then rest in state 1 until stunTimer reaches 0,
	 * release in state 3, and halt in state 4, which links its effect on firstFrame and loops back
	 * to the rest.
	 */
	private void updateReturn() {
		if (!this.inHitRange()) {
			this.startLoop();
			return;
		}
		byte state = this.getState();
		switch (this.nthAct) {
			case 1: {
				switch (state) {
					case 2:
						this.updateSweep();
						break;
				}
				break;
			}
			case 2: {
				switch (state) {
					case 1:
						this.updateRest();
						break;
					case 3:
						this.updateRelease();
						break;
					case 4:
						this.updateHalt();
						break;
				}
				break;
			}
		}
		switch (state) {
			case 6: {
				this.tryDelay(3);
				break;
			}
			case 24:
				this.updateHurt();
				break;
		}
	}

	private void beginSwing() {
		this.actCase = 2;
		this.nthAct = 1;
		this.setState((byte) 2);
		this.setViewVisible(true);
	}

	/**
	 * Hides the view and the bar and puts the actor back at the column top (mapActiveArea[0],
	 * mapActiveArea[2]).
	 */
	private void startLoop() {
		this.actCase = 1;
		this.setState((byte) 1);
		this.setViewVisible(false);
		this.setGridPosition(this.mapActiveArea[0], this.mapActiveArea[2]);
		this.stopSprite();
	}

	private void finishWindup() {
		this.setState((byte) 3);
	}

	private void startWindup() {
		this.stunTimer = this.stunDuration;
		this.nthAct = 2;
		this.setState((byte) 1);
	}

	private void finishLoop() {
		this.setState((byte) 4);
	}

	/**
	 * Example: posY 90, speed 4 and floor 92 give 94, which is clamped to 92 and returns true.
	 */
	private boolean advanceSweep() {
		int y = this.getPosY() + this.moveSpeed;
		boolean bEnd = false;
		if (y >= this.mapActiveArea[3]) {
			y = this.mapActiveArea[3];
			bEnd = true;
		}
		this.setPosY(y);
		return bEnd;
	}

	private void updateSweep() {
		if (this.advanceSweep()) {
			this.startWindup();
			this.playForward();
		}
	}

	private void updateRest() {
		this.decayStun();
		if (this.isStunReady()) {
			this.finishWindup();
		}
	}

	private void updateRelease() {
		if (this.view.isLastStep()) {
			this.finishLoop();
		}
	}

	private void updateHalt() {
		if (this.view.getTileAt() == this.characterSettingData.firstFrame) {
			this.setLinkValue(this.characterSettingData.delay, this.characterSettingData.repeat, (byte) 2);
		}
		if (this.view.isLastStep()) {
			this.startWindup();
		}
	}

	/**
	 * A hurt actor keeps sweeping during phase 1 and returns to state 2 when the hurt animation
	 * ends. In phase 2 it restarts the windup instead.
	 */
	private void updateHurt() {
		if (this.getHealth() > 0) {
			if (this.nthAct == 1) {
				this.advanceSweep();
				if (this.view.isLastStep()) {
					this.setState((byte) 2);
				}
			} else if (this.nthAct == 2 && this.view.isLastStep()) {
				this.startWindup();
			}
		}
	}

	/**
	 * While a behaviour 3 actor is engaged, a line is drawn from the column top down to its
	 * current y. It is drawn before the sprite, so the sprite covers it.
	 */
	public void paint(Graphics g) {
		if (this.characterSettingData.behavior == 3) {
			if (this.actCase == 2) {
				Combatant.drawMarker(g, this.getPosX() - 1, this.mapActiveArea[1], this.getPosY());
			}
		}
		super.paint(g);
		this.drawBar(g);
	}

	/**
	 * Draws a two-pixel-wide vertical line after converting world coordinates to screen
	 * coordinates through the map's scroll state.
	 */
	public static void drawMarker(Graphics g, int worldX, int worldTopY, int worldBottomY) {
		ScrollState m = Character.map.getCursor();
		int sx = m.toScreenX(worldX);
		int topY = m.toScreenY(worldTopY);
		int bottomY = m.toScreenY(worldBottomY);
		g.setColor(0xFFFFFF);
		g.drawLine(sx, topY, sx, bottomY);
		g.setColor(0x808080);
		g.drawLine(sx + 1, topY, sx + 1, bottomY);
	}

	public void setSprite(Image image, SpriteSheet sheet) {
		this.tileCursor = new TileCursor(image, sheet);
		this.tileCursor.setVisible(false);
	}

	private void playForward() {
		this.setAnimDirection((byte) 1);
		this.tileCursor.setVisible(true);
	}

	private void stopSprite() {
		this.tileCursor.setVisible(false);
	}

	private void playBackward() {
		this.setAnimDirection((byte) 2);
		this.tileCursor.setVisible(true);
	}

	/**
	 * Type 1 shows cursor index 1 and type 2 shows index 0. Any other type changes only barAnim.
	 */
	private void setAnimDirection(byte type) {
		switch (type) {
			case 1: {
				this.tileCursor.setIndex(1);
				break;
			}
			case 2: {
				this.tileCursor.setIndex(0);
				break;
			}
		}
		this.barAnim = type;
	}

	/**
	 * A backward play, which takeDamage starts, switches back to forward after its last step.
	 */
	private void tickHealthBar() {
		switch (this.barAnim) {
			case 2: {
				if (this.tileCursor.isLastStep()) {
					this.setAnimDirection((byte) 1);
				}
				break;
			}
		}
		this.tileCursor.nextStep();
	}

	/**
	 * The bar sits above the actor, offset by its current rect height: height plus 3 for flags 5,
	 * half the height plus 2 for flags 8, and height plus 6 otherwise.
	 */
	private void drawBar(Graphics g) {
		if (!this.tileCursor.isVisible()) {
			return;
		}
		int x = this.getPosX();
		int y = this.getPosY();

		switch (this.characterSettingData.flags) {
			case 5:
				y -= this.getCurrentRect().height + 3;
				break;
			case 8:
				y -= this.getCurrentRect().height / 2 + 2;
				break;
			default:
				y -= this.getCurrentRect().height + 6;
				break;
		}
		this.drawBarAt(g, x, y);
	}

	private void drawBarAt(Graphics g, int worldX, int worldY) {
		ScrollState m = Character.map.getCursor();
		int sx = m.toScreenX(worldX);
		int sy = m.toScreenY(worldY);
		this.tileCursor.drawAt(g, sx, sy);
		int w = 19;
		int maxValue = this.maxHealth;
		// Scales health to a bar of 19 pixels, so health 5 of maxHealth 10 gives 9 pixels.
		// maxHealth must be nonzero. When health is 0 or below, only the frame is drawn.
		int width = (this.health * w) / maxValue;
		if (width <= 0) {
			return;
		}
		IntPoint p = this.tileCursor.createSprite(0);
		p.translate(sx, sy);
		int x0 = p.x;
		int x1 = x0 + width - 1;
		// The fill is three one-pixel rows, starting one row above the cursor's sprite point.
		int y2 = p.y - 1;
		g.setColor(0x56B379);
		g.drawLine(x0, y2, x1, y2);
		y2++;
		g.setColor(0xABFFCB);
		g.drawLine(x0, y2, x1, y2);
		y2++;
		g.setColor(0x3B8055);
		g.drawLine(x0, y2, x1, y2);
	}

	protected void updateHealthBarState() {
		// The actor dies at once when its rect is within 16 pixels of the map view's maximum y.
		if (this.getCurrentRect().y + 16 >= Character.map.getViewMaxY()) {
			this.takeDamage(this.maxHealth);
			return;
		}
		if (!this.canAct()) {
			return;
		}
		// Clearance results of 8 or 16 are also fatal. Actors that cannot act are not checked.
		switch (this.getClearance(24)) {
			case 8: {
				this.takeDamage(this.maxHealth);
				break;
			}
			case 16: {
				this.takeDamage(this.maxHealth);
				break;
			}
		}
	}
}
