/*
 * Runs the player-controlled hero as a per-tick state machine: update() ticks timers, dispatches
 * on the current state byte to a handler, then dispatches on the movement command (1 grounded, 2
 * airborne, 6 on a ladder). Handlers read keys from GameCanvas.keyHandler and the hero's
 * LayoutData stats, change state, move the unit and spawn effects through the shared GameManager.
 * Entering a state picks an animation index from the static ANIM_* table in onStateChanged. Script
 * records (slots 101-112) drive the same unit through onCommandStart once, then canContinue every
 * tick. applySave must run before play because it binds stats and builds the hit boxes.
 */
package game;

import app.game.GameCanvas;
import app.game.MathUtil;
import app.game.Rect;
import app.input.KeyMap;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Unit extends BaseActor {
   /**
    * Animation indexes passed to view.setIndex when a state is entered; several states share one
    * index, and the two resetTunables methods overwrite these static values for every Unit at
    * once.
    */
   private static byte ANIM_IDLE = 0;
   private static byte ANIM_DEAD = 25;
   private static byte ANIM_WALK = 1;
   private static byte ANIM_HURT = 26;
   private static byte ANIM_RUN  = 2;
   private static byte ANIM_ATTACK_1 = 5;
   private static byte ANIM_ATTACK_2 = 6;
   private static byte ANIM_ATTACK_3 = 7;
   private static byte ANIM_ATTACK_4 = 5;
   private static byte ANIM_ATTACK_5 = 5;
   private static byte ANIM_ATTACK_6 = 5;
   private static byte ANIM_SKILL = 21;
   private static byte ANIM_GUARD = 3;
   private static byte ANIM_JUMP = 4;
   private static byte ANIM_KNOCKBACK = 22;
   private static byte ANIM_FALL = 12;
   private static byte ANIM_SLIDE = 14;
   private static byte ANIM_ITEM = 13;
   private static byte ANIM_STUN = 24;
   private static byte ANIM_DEFEND = 8;
   private static byte ANIM_EVADE = 9;
   private static byte ANIM_COUNTER = 10;
   private static byte ANIM_WAIT = 10;
   private static byte ANIM_RETREAT = 11;
   private static byte ANIM_SPECIAL = 12;
   private static byte ANIM_HEAL = 12;
   private static byte ANIM_BLOCK = 13;
   private static byte ANIM_SWAP = 22;
   private static byte ANIM_CHARGE = 14;
   private static byte ANIM_READY = 16;
   private static byte ANIM_RELEASE = 23;
   private static byte ANIM_TAUNT = 17;
   private static byte ANIM_ENDURE = 15;
   private static byte ANIM_INVINCIBLE = 18;
   private static byte ANIM_CAST = 20;
   private static byte ANIM_SHOUT = 19;
   private static byte ANIM_SELECT = 1;
   private static byte ANIM_STAND = 1;
   private static byte ANIM_STAND_ALT = 1;
   private static byte ANIM_START = 1;
   /**
    * Object the unit currently stands on or rides, found by finishFrame; it is cleared when the
    * unit goes airborne (setCommand(2)) or is blocked ahead.
    */
   private ScriptedEvent target;
   /**
    * Offset from the ridden object's position, stored by captureOffset so moveTowardTarget can
    * keep the unit at the same spot on it as it moves.
    */
   private int targetOffsetX;
   private int targetOffsetY;
   /**
    * comboQueued records a fire press during the current combo step and comboHit a landed hit;
    * both are cleared by resetComboInput whenever a combo state is entered.
    */
   private boolean comboQueued;
   private boolean comboHit;
   /**
    * Set when the facing direction is held during a dash, so the dash turns into a sprint at its
    * last step; cleared when state 14 is entered.
    */
   private boolean dashContinue;
   /**
    * Key bit masks shared by all units, filled by initKeyCodes, which must run before any input
    * handler reads them.
    */
   public static long keyLeft;
   public static long keyRight;
   public static long keyUp;
   public static long keyDown;
   public static long keyFire;
   public static long keyA;
   public static long keyB;
   public static long keyLeftAlt;
   public static long keyRightAlt;
   public static long keyOk;
   public static long keyC;
   public static long keyD;
   /**
    * Hit box templates built from stats relative to the unit origin, and reusable copies returned
    * by the getters so callers get a positioned rect without a new allocation.
    */
   private Rect hitBoxTop;
   private Rect hitBoxTopCache;
   private Rect hitBoxBottom;
   private Rect hitBoxBottomCache;
   /**
    * While specialActive is set, the unit blinks and canAct returns false, so incoming damage is
    * ignored until specialFrames counts below zero.
    */
   private boolean specialActive;
   private short specialFrames;
   /**
    * Per-hero tuning table taken from GameManager.layouts by heroKind; nearly every handler reads
    * it, so it must be set before the first update.
    */
   public LayoutData stats;
   /**
    * Ticks left in the delay state 28 set by setDelay.
    */
   private short waitTimer;
   /**
    * Cooldown for tryStartSpecial, in ticks; it counts down in tickCooldowns and the special can
    * start only at zero.
    */
   public int delayTimer;
   /**
    * Shared cooldown for tryStartSkill and tryFindTarget, set to stats.skillCooldown when either
    * starts.
    */
   public int cooldownTimer;
   /**
    * Animation index for state 36; the resetTunables methods leave it unchanged.
    */
   private static byte ANIM_RESET = 34;
   /**
    * Where the target-lock attack started, so state 38 can return the unit there after striking.
    */
   private int pathStartX;
   private int pathStartY;
   /**
    * Set while a locked-target attack runs; it makes isBusy true even outside states 37-39.
    */
   private boolean isLocked;
   private BaseActor lockedTarget;
   /**
    * Hero variant read first by readState; it picks layouts, sounds and effects, and heroKind 0
    * spawns no trail effects while heroKind 1 uses tryStartSkill on keyB instead of tryFindTarget.
    */
   public byte heroKind;
   /**
    * Spawn position and facing read by readState, used by applyPosition when the save holds -1.
    */
   private short baseX;
   private short baseY;
   private byte baseDirection;
   private boolean reservedAbility;
   /**
    * Ability switches read by readState; the input handlers check them before allowing each move.
    */
   private boolean canDash;
   private boolean canDashAttack;
   private boolean canLaunch;
   private boolean canDoubleJump;
   private boolean canAirLaunch;
   private boolean canAirAttack;
   private boolean canDoubleAirAttack;
   private boolean canHighAirAttack;
   private boolean canDoubleHighAirAttack;
   /**
    * Counts how many times the unit has left the ground since it was last grounded: setCommand(1)
    * resets it to 0, and moveAlong, moveAgainst and nudgeDown each add one, so 1 means a first
    * jump or fall and 2 a double jump.
    */
   private byte actionPhase;
   /**
    * Selects the launch arc states 20-22 instead of the normal jump states 11, 12 and 51 in
    * handleMoveChoice and resetActionState.
    */
   private boolean highJump;
   private short maxHealthCap;
   /**
    * money is clamped to 0..9999 by setMoney, and lastMoney holds the value before the most recent
    * setMoney call.
    */
   private int money;
   private int lastMoney;
   private int killCount;
   private short energy;
   private short deathCount;
   /**
    * Running combo counts appended by recordCombo, one entry per hit, emptied by setComboCount.
    */
   private Vector comboHistory;
   private int comboCount;
   private int maxCombo;
   /**
    * Tick counter for the script delay command 109, set by handleDelayEvent and counted down by
    * handleCountdownEvent.
    */
   private short scriptDelay;
   /**
    * Active power-up table and type (0 none, 1 attack, 2 speed), plus ticks left before endSkill
    * reverts it.
    */
   private StatTable skillData;
   private byte skillType;
   private int skillTimer;
   private boolean spareFlag;
   /**
    * Only its length is read, by resetStats, to decide how many gauges to restore; its two entries
    * match the two-slot gauge arrays.
    */
   private short indexes[];
   /**
    * Two gauges with their limits, current values and the value each had before its last
    * setFrameValue call.
    */
   private short maxHpValues[];
   private short hpValues[];
   private short prevHp[];
   private int spareTicks;
   private int idleTicks;
   /**
    * Pixels moved per tick when climbing up or down a ladder.
    */
   private static short CLIMB_STEP = 10;
   /**
    * Set when the unit leaves a ladder by dropping or jumping off.
    */
   private boolean isFinishing;
   /**
    * Id of the ladder the unit is attached to, passed to findEvent; 0 after clearLadderId.
    */
   public int ladderId;

   /**
    * Maps the logical keys onto KeyMap bits; keyOk and keyUp share one mapping, so holding up both
    * starts a ladder grab in chooseAction and jumps in tryMoveKey, and keyFire accepts either of
    * two keys.
    */
   public static void initKeyCodes() {
      Unit.keyLeft = KeyMap.LEFT_OR_KEY_4;
      Unit.keyRight = KeyMap.RIGHT_OR_KEY_6;
      Unit.keyUp = KeyMap.UP_OR_KEY_2;
      Unit.keyDown = KeyMap.DOWN_OR_KEY_8;
      Unit.keyFire = KeyMap.KEY_5 | KeyMap.ACTION_FIRE;
      Unit.keyA = KeyMap.KEY_0;
      Unit.keyB = KeyMap.KEY_7;
      Unit.keyOk = KeyMap.UP_OR_KEY_2;
      Unit.keyLeftAlt = KeyMap.KEY_1;
      Unit.keyRightAlt = KeyMap.KEY_3;
      Unit.keyC = KeyMap.KEY_STAR;
      Unit.keyD = KeyMap.KEY_HASH;
   }

   /**
    * Reads the hero's saved setup in a fixed order: a byte for heroKind, three shorts for spawn x,
    * y and direction, then ten booleans for abilities; a stream written in any other order
    * misassigns every later field.
    */
   public void readState(DataInputStream stream) throws IOException {
      this.heroKind = stream.readByte();
      this.baseX = stream.readShort();
      this.baseY = stream.readShort();
      // Direction is stored as a short but kept only in its low byte.
      this.baseDirection = (byte)stream.readShort();
      this.canDash = stream.readBoolean();
      this.canLaunch = stream.readBoolean();
      this.canDoubleJump = stream.readBoolean();
      this.canAirLaunch = stream.readBoolean();
      this.canAirAttack = stream.readBoolean();
      this.canDoubleAirAttack = stream.readBoolean();
      this.canHighAirAttack = stream.readBoolean();
      this.canDoubleHighAirAttack = stream.readBoolean();
      this.reservedAbility = stream.readBoolean();
      this.canDashAttack = stream.readBoolean();
      // these abilities are always enabled, whatever was stored
      this.canDash = true;
      this.canDoubleJump = true;
      this.canAirAttack = true;
      this.canDoubleAirAttack = true;
      this.canDashAttack = true;
   }

   /**
    * Sets up the reusable rect caches and two-slot gauge arrays; stats stays null here, so
    * applySave must run before update or any stats read.
    */
   public Unit() {
      this.spareFlag = false;
      this.hitBoxTopCache = new Rect();
      this.hitBoxBottomCache = new Rect();
      this.comboHistory = new Vector();
      this.indexes = new short[]{1, 2};
      this.maxHpValues = new short[2];
      this.hpValues = new short[2];
      this.prevHp = new short[2];
      this.spareTicks = 0;
      this.idleTicks = 0;
      this.isLocked = false;
      this.phase = 1;
   }

   /**
    * Restores a save onto the unit: binds stats when still null, fills the gauges, counters and
    * position, then resets command, platform, hit boxes, flags and blinking so play starts
    * grounded and visible.
    */
   public void applySave(SaveState save) {
      if (this.stats == null) {
         this.stats = GameManager.getInstance().layouts[this.heroKind];
      }

      // Each gauge limit must be set before setFrameValue, which clamps against it; a save with
      // more than two gauges would index past the two-slot arrays.
      int length = save.gauges.length;

      for(int idx = 0; idx < length; ++idx) {
         this.maxHpValues[idx] = this.stats.maxGauge;
         this.setFrameValue(idx, save.gauges[idx]);
      }

      // The cap must be in place before setMaxHealth, which clamps against it; for example a cap
      // of 100 turns a saved maximum of 120 into 100.
      this.maxHealthCap = this.stats.maxHealthCap;
      this.setMaxHealth(save.maxHealth);
      this.setHealth(save.health);
      this.setKillCount(save.killCount);
      this.setMaxCombo(save.maxCombo);
      this.setComboCount(0);
      this.setEnergy(save.energy);
      this.setDeathCount(save.deathCount);
      this.setMoney(save.money);
      this.applyPosition(save);
      this.target = null;
      this.setCommand((byte)1);
      this.initHitBoxTop();
      this.initHitBoxBottom();
      this.resetFlags();
      this.clearSpecial();
      this.setHidden(false);
   }

   /**
    * A save field of -1 means "use the spawn value read by readState"; for example gridX -1 with
    * baseX 40 places the unit at x 40, while gridX 12 overrides it.
    */
   public void applyPosition(SaveState save) {
      short posX = save.gridX == -1 ? this.baseX : save.gridX;
      short posY = save.gridY == -1 ? this.baseY : save.gridY;
      byte dir = save.direction == -1 ? this.baseDirection : save.direction;
      this.setGridPosition(posX, posY);
      this.setStateAndDirection((byte)1, dir);
   }

   /**
    * Moves horizontally but keeps the unit within the map's current view limits; a zero delta is
    * skipped.
    */
   public void addPosX(int delta) {
      if (delta != 0) {
         this.moveClamped(delta, Character.map.getViewMinX(), Character.map.getViewMaxX());
      }
   }

   /**
    * Switches the animation for the newly entered state, resets combo input for every combo step,
    * and for a few states updates flags or blinking; afterwards it re-snaps the unit through
    * applyMoveSpeed.
    */
   protected void onStateChanged(byte state, byte prevState) {
      switch(state) {
         case 1:
            this.view.setIndex(ANIM_IDLE);
            break;
         case 2:
            this.view.setIndex(ANIM_RUN);
            break;
         case 3:
            this.resetComboInput();
            this.view.setIndex(ANIM_ATTACK_1);
            break;
         case 4:
            this.resetComboInput();
            this.view.setIndex(ANIM_ATTACK_2);
            break;
         case 5:
            this.resetComboInput();
            this.view.setIndex(ANIM_ATTACK_3);
            break;
         case 6:
            this.resetComboInput();
            this.view.setIndex(ANIM_ATTACK_4);
            break;
         case 7:
            this.view.setIndex(ANIM_SKILL);
            break;
         case 9:
            this.view.setIndex(ANIM_GUARD);
            break;
         case 10:
            this.view.setIndex(ANIM_JUMP);
            break;
         case 11:
            this.view.setIndex(ANIM_FALL);
            break;
         case 12:
            this.view.setIndex(ANIM_ITEM);
            break;
         case 13:
            this.view.setIndex(ANIM_STUN);
            break;
         case 14:
            this.view.setIndex(ANIM_DEFEND);
            this.dashContinue = false;
            break;
         case 15:
            this.view.setIndex(ANIM_EVADE);
            break;
         case 16:
            this.view.setIndex(ANIM_COUNTER);
            break;
         case 17:
            this.view.setIndex(ANIM_WAIT);
            break;
         case 18:
            this.view.setIndex(ANIM_RETREAT);
            break;
         case 19:
            this.view.setIndex(ANIM_SPECIAL);
            break;
         case 20:
            this.view.setIndex(ANIM_HEAL);
            break;
         case 21:
            this.view.setIndex(ANIM_BLOCK);
            break;
         case 22:
            this.view.setIndex(ANIM_SWAP);
            break;
         case 23:
            this.view.setIndex(ANIM_STUN);
            break;
         case 24:
            this.view.setIndex(ANIM_CHARGE);
            // Entering state 24 starts blinking for stats.hurtFlashFrames ticks, which also blocks
            // further damage through canAct.
            this.setSpecialFrames(this.stats.hurtFlashFrames);
            break;
         case 25:
            this.view.setIndex(ANIM_READY);
            // State 25 ends any blinking and shows the unit again.
            this.clearSpecial();
            break;
         case 26:
            this.view.setIndex(ANIM_TAUNT);
            break;
         case 27:
            this.view.setIndex(ANIM_RELEASE);
            break;
         case 28:
            this.view.setIndex(ANIM_ENDURE);
            break;
         case 29:
            this.view.setIndex(ANIM_INVINCIBLE);
            break;
         case 30:
            this.view.setIndex(ANIM_CAST);
            break;
         case 31:
            this.view.setIndex(ANIM_SHOUT);
            break;
         case 32:
            this.view.setIndex(ANIM_KNOCKBACK);
            break;
         case 33:
            this.view.setIndex(ANIM_WALK);
            break;
         case 34:
            this.view.setIndex(ANIM_HURT);
            break;
         case 35:
            this.view.setIndex(ANIM_DEAD);
            break;
         case 36:
            this.view.setIndex(ANIM_RESET);
            break;
         // States 37-39 use literal animation indexes 32-34, which the resetTunables methods do
         // not touch.
         case 37:
            this.view.setIndex(32);
            break;
         case 38:
            this.view.setIndex(33);
            break;
         case 39:
            this.view.setIndex(34);
            break;
         case 41:
            this.resetComboInput();
            this.view.setIndex(ANIM_ATTACK_5);
            break;
         case 42:
            this.resetComboInput();
            this.view.setIndex(ANIM_ATTACK_6);
            break;
         case 51:
            this.view.setIndex(ANIM_SLIDE);
            break;
         case 61:
            this.view.setIndex(ANIM_START);
            break;
         case 62:
            this.view.setIndex(ANIM_STAND);
            break;
         case 63:
            this.view.setIndex(ANIM_STAND_ALT);
            break;
         case 64:
         case 65:
            this.view.setIndex(ANIM_SELECT);
            break;
         case 66:
            this.view.setIndex(ANIM_START);
            break;
         case 67:
            this.view.setIndex(ANIM_GUARD);
         }

      this.applyMoveSpeed(state);
      this.setAnimLeft(prevState);
   }

   /**
    * One game tick: does nothing while hidden; otherwise ticks counters, runs the handler for the
    * current state, then the movement command handler, then the alive-only checks, and finally
    * advances the animation.
    */
   public void update() {
      if (!this.getHidden()) {
         this.tickFrameCounter();
         this.tickCooldowns();
         // Cleared at the start of each tick so the animation advances at the end unless something
         // during the tick sets the counter-reset flag.
         this.setCounterReset(false);
         this.updateNothing();
         switch(this.getState()) {
            case 1:
            case 22:
            case 32:
            case 33:
            case 35:
               // Idle-like states (1, 22, 32, 33, 35) all read fresh input through chooseAction.
               this.chooseAction();
               break;
            case 2:
               this.handleWalk();
               break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 41:
            case 42:
               this.handleCombo();
               break;
            case 7:
               this.handleAnimEnd();
               break;
            case 9:
               this.handleCrouch();
               break;
            case 10:
               this.handleCrouchAttack();
               break;
            case 13:
               this.handleAirAttack();
               break;
            case 14:
               this.handleDash();
               break;
            case 15:
               this.handleSprint();
               break;
            case 16:
            case 17:
               this.handleDashStop();
               break;
            case 18:
               this.handleDashAttack();
               break;
            case 19:
               this.handleLaunch();
               break;
            case 23:
               this.handleHighAirAttack();
               break;
            case 24:
               // State 24 is handed to updateState with states 1 and 25.
               this.updateState((byte)1, (byte)25);
               break;
            case 25:
               this.handleDeath();
               break;
            case 26:
               this.handleIdleDone();
               break;
            case 28:
               this.tickWaitTimer();
               break;
            case 29:
               this.handleShoot();
               break;
            case 30:
               this.handleCrouchShoot();
               break;
            case 31:
               this.handleAirShoot();
               break;
            case 34:
               this.handleItemUse();
               break;
            case 36:
               this.handleSkill();
               break;
            case 37:
            case 38:
            case 39:
               this.handleTargetApproach();
               break;
            case 67:
               this.handleNoSkill();
         }

         // Checked again because a state handler may have hidden the unit during this tick.
         if (!this.getHidden()) {
            switch(this.getCommand()) {
               case 1:
                  this.finishFrame();
                  break;
               case 2:
                  this.handleMoveChoice();
                  break;
               case 6:
                  this.handleLadder();
            }

            if (this.isAlive()) {
               this.updateStatusEffects();
               this.updateSpecial();
               this.tickSkillTimer();
               this.checkHazards();
            }
         }

         // The animation steps forward only when no handler requested a counter reset this tick.
         if (!this.getCounterReset()) {
            this.view.nextStep();
         }

      }
   }

   /**
    * Scans triggerEvents from the end and notifies only the first one the unit can reach; returns
    * whether one was found so chooseAction can fall back to an attack.
    */
   private boolean attackNearbyActor() {
      Vector actors = GameManager.getInstance().triggerEvents;

      for(int idx = actors.size() - 1; idx >= 0; --idx) {
         ScriptedEvent actor = (ScriptedEvent)actors.elementAt(idx);
         if (this.canReach(actor)) {
            actor.notifyWorld();
            return true;
         }
      }

      return false;
   }

   /**
    * Same as attackNearbyActor but over actionEvents, firing the first reachable entity's action.
    */
   private boolean attackNearbyEntity() {
      Vector entities = GameManager.getInstance().actionEvents;

      for(int idx = entities.size() - 1; idx >= 0; --idx) {
         ScriptedEvent entity = (ScriptedEvent)entities.elementAt(idx);
         if (this.canReach(entity)) {
            entity.fireAction();
            return true;
         }
      }

      return false;
   }

   /**
    * Applies incoming damage unless it is not positive or the unit cannot act (dead, blinking, or
    * in states 7, 36-39); survival starts a blink of GameCanvas.frameRate ticks, and death enters
    * state 25.
    */
   public void takeDamage(int value) {
      if (value <= 0) {
         return;
      }

      if (!this.canAct()) {
         return;
      }

      this.reduceHealth(value);
      if (this.getHealth() > 0) {
         this.setSpecialFrames(GameCanvas.frameRate);
         // On a ladder a surviving hit only blinks: the hurt state, combo reset, hurt notice and
         // vibration are all skipped.
         if (this.getCommand() == 6) {
            return;
         }

         this.setState((byte)24);
      } else {
         this.setState((byte)25);
      }

      // Any hit that reaches here breaks the current combo and cancels a pending delay, then
      // signals the hurt to the game and vibrates for 500 ms.
      this.setComboCount(0);
      this.resetWaitTimer();
      GameManager.getInstance().onPlayerHurt();
      GameMidlet.getInstance().vibrate(500);
   }

   /**
    * Puts the unit into the delay state 28 for the given ticks, but only when it is alive, not
    * already waiting and not busy.
    */
   public void setDelay(short delay) {
      if (this.canStartAction()) {
         this.setWaitTimer(delay);
         this.setState((byte)28);
      }
   }

   private boolean canStartAction() {
      return !this.isAlive() ? false : !this.isWaiting() && !this.isBusy();
   }

   private boolean isWaiting() {
      return this.getState() == 28;
   }

   private void setWaitTimer(short timer) {
      this.waitTimer = timer;
   }

   private void resetWaitTimer() {
      this.waitTimer = 0;
   }

   private boolean isWaitDone() {
      return this.waitTimer <= 0;
   }

   /**
    * Counts the delay down once per tick and returns to idle when it reaches zero; a delay of 0 is
    * never counted, so the unit stays in state 28 until something else changes its state.
    */
   private void tickWaitTimer() {
      if (this.waitTimer > 0) {
         --this.waitTimer;
         if (this.isWaitDone()) {
            this.resetWaitTimer();
            this.setState((byte)1);
         }
      }

   }

   /**
    * Picks the next action from idle in priority order: ladder grab, dash, jump, special or skill
    * keys, fire, crouch, then walking; the first one that succeeds ends the check.
    */
   private void chooseAction() {
      // Holding up while a ladder's bottom overlaps the unit grabs it and skips all other input
      // this tick.
      if (GameCanvas.keyHandler.isHeld(Unit.keyOk) && this.hasNearbyUnit()) {
         return;
      }

      if (this.tryMoveSpecial()) {
         return;
      }

      if (this.tryMoveKey()) {
         return;
      }

      if (this.tryLocateTarget()) {
         return;
      }

      // Fire attacks when an enemy or breakable is in the lower hit box; otherwise a reachable
      // ready event that triggers plays state 26, then reachable scripted objects are tried, and
      // only if none responds does the unit swing anyway.
      if (GameCanvas.keyHandler.isHeld(Unit.keyFire)) {
         if (this.isInRange(GameManager.getInstance().enemies)) {
            this.startAttack();
         } else if (this.hasReadyTarget()) {
            this.setState((byte)26);
         } else if (this.isInRange(GameManager.getInstance().breakables)) {
            this.startAttack();
         } else if (!this.attackNearbyActor() && !this.attackNearbyEntity()) {
            this.startAttack();
         }
      } else if (GameCanvas.keyHandler.isPressed(Unit.keyDown)) {
         // Pressing down over a ladder top starts the climb down instead of crouching.
         if (this.hasCollidingUnit()) {
            return;
         }

         this.setState((byte)9);
      } else if (GameCanvas.keyHandler.isHeld(Unit.keyLeft)) {
         this.setStateAndDirection((byte)2, (byte)1);
         // The first step from idle uses plain walkSpeed; later steps in handleWalk add the speed
         // power-up.
         this.moveHorizontal(-this.stats.walkSpeed, 1);
      } else if (GameCanvas.keyHandler.isHeld(Unit.keyRight)) {
         this.setStateAndDirection((byte)2, (byte)2);
         this.moveHorizontal(this.stats.walkSpeed, 1);
      }

      // Idle lasting more than 30 frame-counter ticks switches to the idle animation state 35;
      // states 35, 33 and 32 return to idle once their animation reaches its last step.
      byte state = this.getState();
      if (state == 1) {
         if (this.getFrameCounter() > 30) {
            this.setState((byte)35);
         }
      } else if ((state == 35 || state == 33 || state == 32) && this.view.isLastStep()) {
         this.setState((byte)1);
      }

   }

   /**
    * Applies the state's hit window each tick and, when the animation ends, gains one energy and
    * returns to idle.
    */
   private void handleItemUse() {
      this.tryHitEffect();
      if (this.view.isLastStep()) {
         this.addEnergy();
         this.setState((byte)1);
      }

   }

   /**
    * Starts the first ground combo step; with a weapon equipped it does nothing.
    */
   private void startAttack() {
      if (!this.hasWeapon()) {
         this.setState((byte)3);
      }
   }

   /**
    * Tests the lower hit box against each element's current rect; the elements are cast to
    * Character, so every list passed here must hold only Character objects.
    */
   private boolean isInRange(Vector vector) {
      Rect rect = this.getHitBoxBottom();

      for(int idx = 0; idx < vector.size(); ++idx) {
         if (rect.intersects(((Character)vector.elementAt(idx)).getCurrentRect())) {
            return true;
         }
      }

      return false;
   }

   /**
    * Only reachable events are asked to trigger, because the && stops before tryTrigger when
    * canReach fails; the first success wins.
    */
   private boolean hasReadyTarget() {
      Vector ready = GameManager.getInstance().readyEvents;

      for(int idx = 0; idx < ready.size(); ++idx) {
         ScriptedEvent entity = (ScriptedEvent)ready.elementAt(idx);
         if (this.canReach(entity) && entity.tryTrigger()) {
            return true;
         }
      }

      return false;
   }

   /**
    * Same input order as chooseAction without the ladder and interaction checks; releasing every
    * key returns to idle, and turning resets the walk state only when the facing actually changes.
    */
   private void handleWalk() {
      if (this.tryMoveSpecial()) {
         return;
      }

      if (this.tryMoveKey()) {
         return;
      }

      if (this.tryLocateTarget()) {
         return;
      }

      if (GameCanvas.keyHandler.isHeld(Unit.keyFire)) {
         this.startAttack();
      } else if (GameCanvas.keyHandler.isPressed(Unit.keyDown)) {
         this.setState((byte)9);
      } else if (GameCanvas.keyHandler.isHeld(Unit.keyLeft)) {
         if (this.getDirection() != 1) {
            this.setStateAndDirection((byte)2, (byte)1);
         }

         // Speed comes from adjustForSkill, so a speed power-up of level 2 turns a walkSpeed of 4
         // into a 6-pixel step.
         this.moveHorizontal(-this.adjustForSkill(this.stats.walkSpeed), 1);
      } else if (GameCanvas.keyHandler.isHeld(Unit.keyRight)) {
         if (this.getDirection() != 2) {
            this.setStateAndDirection((byte)2, (byte)2);
         }

         this.moveHorizontal(this.adjustForSkill(this.stats.walkSpeed), 1);
      } else {
         this.setState((byte)1);
      }

   }

   /**
    * Moves at dash speed in the facing direction each tick; a launch or dash attack can interrupt
    * it, and at the last animation step it becomes a sprint if the facing key was held at any time
    * during the dash, otherwise a decelerating stop.
    */
   private void handleDash() {
      byte dir = this.getDirection();
      this.moveHorizontal(Character.applyDirection(this.adjustForSkill(this.stats.dashSpeed), dir), 1);
      if (this.tryAttackPrepared()) {
         return;
      }

      if (this.tryDashAttack()) {
         return;
      }

      // Only the key matching the current facing counts; holding the opposite key does not extend
      // the dash.
      if (GameCanvas.keyHandler.isHeld(Unit.keyLeft) && dir == 1 || GameCanvas.keyHandler.isHeld(Unit.keyRight) && dir == 2) {
         this.dashContinue = true;
      }

      if (this.view.isLastStep()) {
         if (this.dashContinue) {
            this.setState((byte)15);
         } else {
            this.setState((byte)16);
            this.moveLimited(this.stats.dashSpeed, GameManager.deceleration);
         }
      }

   }

   /**
    * Keeps sprinting and leaves a trail effect while the facing key stays held; releasing it or
    * pressing the opposite key enters the decelerating stop state 17.
    */
   private void handleSprint() {
      byte dir = this.getDirection();
      if (this.tryAttackPrepared()) {
         return;
      }

      if (this.tryDashAttack()) {
         return;
      }

      if (GameCanvas.keyHandler.isHeld(Unit.keyLeft) && dir == 1) {
         this.sendAttackCommand(this.getPosX(), this.getPosY(), this.getDirection());
         this.moveHorizontal(-this.adjustForSkill(this.stats.sprintSpeed), 1);
      } else if (GameCanvas.keyHandler.isHeld(Unit.keyRight) && dir == 2) {
         this.sendAttackCommand(this.getPosX(), this.getPosY(), this.getDirection());
         this.moveHorizontal(this.adjustForSkill(this.stats.sprintSpeed), 1);
      } else {
         this.setState((byte)17);
         this.moveLimited(this.stats.sprintSpeed, GameManager.deceleration);
      }

   }

   /**
    * Runs during the dash stop states 16 and 17: leaves a trail effect each tick, lets a launch or
    * dash attack interrupt, and spawns extra effects ahead of the unit on the last two animation
    * steps.
    */
   private void handleDashStop() {
      this.sendMoveCommand(this.getPosX(), this.getPosY(), this.getDirection());
      this.settleStep();
      if (this.tryAttackPrepared()) {
         return;
      }

      if (this.tryDashAttack()) {
         return;
      }

      int offset = 0;
      int range = 4;
      // On the second-to-last step the extra effect is 6 pixels ahead, and on the last step 4
      // pixels ahead while returning to idle; facing right from x 100 the first lands at x 106.
      if (this.view.getStep() == this.view.getStepCount() - 2) {
         offset = 1;
         range = 6;
      } else if (this.view.isLastStep()) {
         this.setState((byte)1);
         offset = 1;
         range = 4;
      }

      if (offset != 0) {
         byte dir = this.getDirection();
         int delta = dir == 2 ? range : -range;
         this.sendMoveCommand(this.getPosX() + delta, this.getPosY(), dir);
      }

   }

   /**
    * Lets the dash attack slide to a stop and deal its hit window, then plays the recovery state
    * 33.
    */
   private void handleDashAttack() {
      this.settleStep();
      this.tryHitEffect();
      if (this.view.isLastStep()) {
         this.setState((byte)33);
      }

   }

   /**
    * Spawns effect 21 carrying the unit's current animation step as its state; a negative step is
    * wrapped by adding 6, so -1 becomes 5.
    */
   private void sendAttackCommand(int x, int y, byte dir) {
      if (this.heroKind == 0) {
         return;
      }

      int value = this.view.getStep();
      if (value < 0) {
         value += 6;
      }

      GameManager.getInstance().spawnEffect((byte)21, dir, x, y).setState((byte)value);
   }

   /**
    * Spawns effect 29 the same way as sendAttackCommand but wraps a negative step by adding 5, so
    * -1 becomes 4.
    */
   private void sendMoveCommand(int x, int y, byte dir) {
      if (this.heroKind == 0) {
         return;
      }

      int value = this.view.getStep();
      if (value < 0) {
         value += 5;
      }

      GameManager.getInstance().spawnEffect((byte)29, dir, x, y).setState((byte)value);
   }

   /**
    * keyA, or a held key reported by isIgnoredKey(200), starts the special; keyB, or
    * isIgnoredKey(300), starts the area skill for heroKind 1 or the target lock for others;
    * returns true when the keys started something.
    */
   private boolean tryLocateTarget() {
      boolean result = true;
      if (!GameCanvas.keyHandler.isPressed(Unit.keyA) && !GameScreen.getInstance().isIgnoredKey(200L)) {
         if (!GameCanvas.keyHandler.isPressed(Unit.keyB) && !GameScreen.getInstance().isIgnoredKey(300L)) {
            result = false;
         } else if (this.heroKind == 1) {
            result = this.tryStartSkill();
         } else {
            result = this.tryFindTarget();
         }
      } else {
         result = this.tryStartSpecial();
      }

      return result;
   }

   /**
    * Starts the area skill when the shared cooldown is zero: restarts the cooldown, enters state
    * 36, switches the game to state 20 and spawns effect 52 at the screen centre converted to map
    * x, at the unit's motion y.
    */
   public boolean tryStartSkill() {
      if (this.cooldownTimer == 0) {
         this.cooldownTimer = this.stats.skillCooldown;
         this.setState((byte)36);
         GameManager.getInstance().changeState((byte)20);
         int mapValue = Character.map.getCursor().toLocalX(GameCanvas.centerX);
         GameManager.getInstance().spawnEffect((byte)52, this.getDirection(), mapValue, this.getMotionY());
         return true;
      } else {
         return false;
      }
   }

   /**
    * Counts both cooldowns down by one per tick, stopping at zero; they stay frozen while the unit
    * is busy or in the skill state 36.
    */
   private void tickCooldowns() {
      if (!this.isBusy()) {
         if (this.getState() == 36) {
            return;
         }

         if (this.delayTimer > 0) {
            --this.delayTimer;
         }

         if (this.cooldownTimer > 0) {
            --this.cooldownTimer;
         }
      }

   }

   /**
    * Plays sounds at animation steps 10, 17 and 26 and, on every tick of the skill, passes the
    * first frame cell to the enemy and boss hit searches with the warp damage; the last step ends
    * in recovery state 33.
    */
   private void handleSkill() {
      if (this.view.getStep() == 10) {
         GameManager.playSound("7.wav", 1);
         GameManager.getInstance().flashScreen();
      }

      if (this.view.getStep() == 17) {
         GameManager.playSound("4.wav", 1);
      }

      if (this.view.getStep() == 26) {
         GameManager.playSound("9.wav", 4);
      }

      this.findUnitsIn(this, this.view.createCellFor(0), this.stats.warpDamage, this.stats.warpImpact, this.getDirection(), false);
      this.findBossHits(this, this.view.createCellFor(0), this.stats.warpDamage, this.stats.warpImpact, this.getDirection(), false);
      if (this.view.isLastStep()) {
         this.setState((byte)33);
      }

   }

   /**
    * With the shared cooldown at zero, locks onto the first actor on screen that is ahead of the
    * unit and less than 40 pixels away vertically, then begins the strike sequence in state 37;
    * with no candidate it shows a floating text and plays state 33.
    */
   public boolean tryFindTarget() {
      if (this.cooldownTimer == 0) {
         Vector vector = GameManager.getInstance().getActorsIn(GameManager.getInstance().scrollState.getBounds());

         for(int idx = 0; idx < vector.size(); ++idx) {
            BaseActor actor = (BaseActor)vector.elementAt(idx);
            if (MathUtil.abs(this.getPosY() - actor.getPosY()) < 40 && this.isAheadOf(actor)) {
               this.lockedTarget = actor;
               break;
            }
         }

         if (this.lockedTarget != null) {
            this.isLocked = true;
            this.cooldownTimer = this.stats.skillCooldown;
            // The start point is stored so state 38 can put the unit back where it began.
            this.pathStartX = this.getPosX();
            this.pathStartY = this.getPosY();
            this.setState((byte)37);
            GameManager.playSound("5.wav", 1);
            GameManager.getInstance().changeState((byte)14);
            return true;
         } else {
            GameManager.getInstance().showFloatingText("没有目标", this.getPosX(), this.getPosY() - this.getBoundsRect().height);
            this.setState((byte)33);
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Runs the lock-on strike in three steps, each advancing at its animation's last step: 37 moves
    * onto the target, 38 plays hit sounds on steps 1, 6 and 15 and returns to the start point, and
    * 39 deals the warp damage if the target can still act.
    */
   private void handleTargetApproach() {
      switch(this.getState()) {
         case 37:
            if (this.view.isLastStep()) {
               this.setPosition(this.lockedTarget.getPosX(), this.lockedTarget.getPosY());
               this.setState((byte)38);
            }
            break;
         case 38:
            int frame = this.view.getStep();
            if (frame == 1 || frame == 6 || frame == 15) {
               GameManager.playSound("3.wav", 1);
            }

            if (this.view.isLastStep()) {
               this.setPosition(this.pathStartX, this.pathStartY);
               this.setState((byte)39);
            }
            break;
         case 39:
            if (this.view.isLastStep()) {
               if (this.lockedTarget.canAct()) {
                  this.lockedTarget.takeDamage(this.stats.warpDamage);
                  this.lockedTarget.emitParticles(this.stats.warpImpact);
               }

               // Clears the lock and the position dirty flags before recovery so the next tick
               // starts with no target and isBusy becomes false.
               this.lockedTarget = null;
               this.dirtyX = false;
               this.dirtyY = false;
               this.setState((byte)33);
               GameManager.getInstance().flashScreen();
               this.isLocked = false;
            }
      }

   }

   /**
    * True during the special (7), the strike states 37-39, or while a target lock is held; busy
    * units skip cooldowns, skill timers, platform checks and new delays.
    */
   public boolean isBusy() {
      byte state = this.getState();
      if (state != 7 && state != 37 && state != 39 && state != 38) {
         return this.isLocked ? true : false;
      } else {
         return true;
      }
   }

   /**
    * Starts a jump on the left or right jump key, which also set the facing, or on keyOk which
    * keeps it; the state is 51 when already once airborne and 11 otherwise.
    */
   private boolean tryMoveKey() {
      boolean result = true;
      int moveState;
      if (this.actionPhase == 1) {
         moveState = 51;
      } else {
         moveState = 11;
      }

      if (GameCanvas.keyHandler.isPressed(Unit.keyLeftAlt)) {
         this.setStateAndDirection((byte)moveState, (byte)1);
         this.moveAlong(this.stats.jumpX, this.stats.jumpY);
         this.highJump = false;
      } else if (GameCanvas.keyHandler.isPressed(Unit.keyRightAlt)) {
         this.setStateAndDirection((byte)moveState, (byte)2);
         this.moveAlong(this.stats.jumpX, this.stats.jumpY);
         this.highJump = false;
      } else if (GameCanvas.keyHandler.isPressed(Unit.keyOk)) {
         this.setState((byte)moveState);
         this.moveAlong(this.stats.jumpX, this.stats.jumpY);
         this.highJump = false;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * A jump pressed during the first airborne phase becomes a double jump, spawning effect 8 at
    * the take-off point; the moveAlong inside tryMoveKey raises actionPhase to 2, so a third jump
    * is refused.
    */
   private boolean tryDoubleJump() {
      boolean result = false;
      if (this.canDoubleJump && this.actionPhase == 1 && this.tryMoveKey()) {
         byte dir = this.getDirection();
         int posX = this.getPosX();
         int posY = this.getPosY();
         GameManager.getInstance().spawnEffect((byte)8, dir, posX, posY).setTimer(1);
         result = true;
      }

      return result;
   }

   /**
    * Fire in the air starts the air attack 13, needing canAirAttack on the first airborne phase or
    * canDoubleAirAttack after a double jump.
    */
   private boolean tryAirAttack() {
      if (this.canAirAttack && this.actionPhase == 1 && GameCanvas.keyHandler.isPressed(Unit.keyFire)) {
         this.setState((byte)13);
         return true;
      } else if (this.canDoubleAirAttack && this.actionPhase == 2 && GameCanvas.keyHandler.isPressed(Unit.keyFire)) {
         this.setState((byte)13);
         return true;
      } else {
         return false;
      }
   }

   /**
    * A double tap of left or right starts a dash in that direction, when dashing is allowed.
    */
   private boolean tryMoveSpecial() {
      if (!this.canDash) {
         return false;
      } else {
         boolean result = true;
         if (GameCanvas.keyHandler.isDoubleTapped(Unit.keyLeft)) {
            this.setStateAndDirection((byte)14, (byte)1);
         } else if (GameCanvas.keyHandler.isDoubleTapped(Unit.keyRight)) {
            this.setStateAndDirection((byte)14, (byte)2);
         } else {
            result = false;
         }

         return result;
      }
   }

   /**
    * Fire during a dash, sprint or stop starts the sliding dash attack 18.
    */
   private boolean tryDashAttack() {
      if (!this.canDashAttack) {
         return false;
      } else {
         boolean result = true;
         if (GameCanvas.keyHandler.isPressed(Unit.keyFire)) {
            this.setState((byte)18);
            this.moveLimited(this.stats.dashAttackSpeed, GameManager.deceleration);
         } else {
            result = false;
         }

         return result;
      }
   }

   /**
    * Starts the launch 19 when keyOk is pressed or the jump key for the current facing is pressed;
    * the jump key for the opposite side does not count.
    */
   private boolean tryAttackPrepared() {
      if (!this.canLaunch) {
         return false;
      } else {
         boolean result = false;
         byte dir = this.getDirection();
         result |= GameCanvas.keyHandler.isPressed(Unit.keyOk);
         result |= GameCanvas.keyHandler.isPressed(Unit.keyLeftAlt) && dir == 1;
         result |= GameCanvas.keyHandler.isPressed(Unit.keyRightAlt) && dir == 2;
         if (result) {
            this.setState((byte)19);
         }

         return result;
      }
   }

   /**
    * The launch is available in the air only on the first airborne phase and only with
    * canAirLaunch.
    */
   private boolean tryAirLaunch() {
      boolean result = false;
      if (this.canAirLaunch && this.actionPhase == 1) {
         result = this.tryAttackPrepared();
      }

      return result;
   }

   /**
    * Same rule as tryAirAttack, but for the high-arc attack 23 and its own two ability flags.
    */
   private boolean tryHighAirAttack() {
      if (this.canHighAirAttack && this.actionPhase == 1 && GameCanvas.keyHandler.isPressed(Unit.keyFire)) {
         this.setState((byte)23);
         return true;
      } else if (this.canDoubleHighAirAttack && this.actionPhase == 2 && GameCanvas.keyHandler.isPressed(Unit.keyFire)) {
         this.setState((byte)23);
         return true;
      } else {
         return false;
      }
   }

   /**
    * At the launch's last step the unit leaves the ground on the value18/value19 arc and highJump
    * routes later air ticks to states 20-22.
    */
   private void handleLaunch() {
      if (this.view.isLastStep()) {
         this.setState((byte)20);
         this.moveAlong(this.stats.value18, this.stats.value19);
         this.highJump = true;
      }

   }

   private void handleAirAttack() {
      this.bounceOnHit((byte)12, this.stats.airAttackBounce);
   }

   private void handleHighAirAttack() {
      this.bounceOnHit((byte)21, this.stats.highAirAttackBounce);
   }

   /**
    * From a crouch: dash first, up stands, then jump and special keys, fire crouch-attacks, and a
    * direction key walks when it matches the facing or only turns the unit when it does not.
    */
   private void handleCrouch() {
      if (this.tryMoveSpecial()) {
         return;
      } else {
         if (GameCanvas.keyHandler.isPressed(Unit.keyUp)) {
            this.setState((byte)1);
         } else {
            if (this.tryMoveKey()) {
               return;
            }

            if (this.tryLocateTarget()) {
               return;
            }

            if (GameCanvas.keyHandler.isHeld(Unit.keyFire)) {
               this.setState((byte)10);
            } else if (GameCanvas.keyHandler.isHeld(Unit.keyLeft)) {
               if (this.getDirection() == 1) {
                  this.setState((byte)2);
                  this.moveHorizontal(-this.stats.walkSpeed, 1);
               } else {
                  this.setDirection((byte)1);
               }
            } else if (GameCanvas.keyHandler.isHeld(Unit.keyRight)) {
               if (this.getDirection() == 2) {
                  this.setState((byte)2);
                  this.moveHorizontal(this.stats.walkSpeed, 1);
               } else {
                  this.setDirection((byte)2);
               }
            }
         }

      }
   }

   /**
    * The unit can turn during the crouch attack; it returns to the crouch when the animation ends.
    */
   private void handleCrouchAttack() {
      if (GameCanvas.keyHandler.isHeld(Unit.keyLeft)) {
         this.setDirection((byte)1);
      } else if (GameCanvas.keyHandler.isHeld(Unit.keyRight)) {
         this.setDirection((byte)2);
      }

      this.tryHitEffect();
      if (this.view.isLastStep()) {
         this.setState((byte)9);
      }

   }

   private void resetComboInput() {
      this.comboQueued = false;
      this.comboHit = false;
   }

   /**
    * Applies the step's hit window and watches for fire; at the last animation step it moves to
    * the next combo step, in the order 3, 4, 5, 6, 41, 42, otherwise it plays recovery state 33,
    * which is also where step 42 always ends.
    */
   private void handleCombo() {
      if (this.tryHitEffect()) {
         this.comboHit = true;
      }

      byte state = this.getState();
      if (GameCanvas.keyHandler.isHeld(Unit.keyFire)) {
         this.comboQueued = true;
      }

      if (this.view.isLastStep()) {
         // the next combo step needs both a landed hit and a queued fire press
         if (this.comboHit && this.comboQueued) {
            if (state == 3) {
               this.setState((byte)4);
               return;
            }

            if (state == 4) {
               this.setState((byte)5);
               return;
            }

            if (state == 5) {
               this.setState((byte)6);
               return;
            }

            if (state == 6) {
               this.setState((byte)41);
               return;
            }

            if (state == 41) {
               this.setState((byte)42);
               return;
            }
         }

         this.setState((byte)33);
      }

   }

   /**
    * Fire pressed after step 1 shoots at once and restarts the shot from step 1, passing through
    * idle before re-entering state 29; otherwise a shot fires when the animation tile equals
    * entry12Index, and the last step returns to idle.
    */
   private void handleShoot() {
      if (this.view.getStep() > 1 && GameCanvas.keyHandler.isPressed(Unit.keyFire)) {
         this.fireAt(this.stats.entry12First, this.stats.entry12Second, (byte)2);
         this.setState((byte)1);
         this.setState((byte)29);
         this.view.setStep(1);
      } else {
         if (this.view.getTileAt() == this.stats.entry12Index) {
            this.fireAt(this.stats.entry12First, this.stats.entry12Second, (byte)2);
         }

         if (this.view.isLastStep()) {
            this.setState((byte)1);
         }
      }

   }

   /**
    * Crouching version of handleShoot using the entry13 values, passing through and returning to
    * the crouch 9 instead of idle.
    */
   private void handleCrouchShoot() {
      if (this.view.getStep() > 1 && GameCanvas.keyHandler.isPressed(Unit.keyFire)) {
         this.fireAt(this.stats.entry13First, this.stats.entry13Second, (byte)2);
         this.setState((byte)9);
         this.setState((byte)30);
         this.view.setStep(1);
      } else {
         if (this.view.getTileAt() == this.stats.entry13Index) {
            this.fireAt(this.stats.entry13First, this.stats.entry13Second, (byte)2);
         }

         if (this.view.isLastStep()) {
            this.setState((byte)9);
         }
      }

   }

   /**
    * Starts the special when its cooldown is zero: restarts the cooldown, starts the game's
    * special effect and enters state 7, during which the unit is busy and cannot be damaged.
    */
   public boolean tryStartSpecial() {
      if (this.delayTimer == 0) {
         this.delayTimer = this.stats.specialCooldown;
         GameManager.getInstance().startSpecialEffect();
         this.setState((byte)7);
         GameManager.playSound("8.wav", 1);
         return true;
      } else {
         return false;
      }
   }

   private Rect getAttackRect() {
      return GameManager.getInstance().scrollState.getBounds();
   }

   /**
    * Hits every actor inside the visible bounds that can act: it takes sweepDamage, is turned to
    * face the unit and then pushed in the direction opposite its new facing, so away from the
    * unit; each hit counts toward the combo and kills are counted.
    */
   public void attackAllInRange() {
      Rect rect = this.getAttackRect();
      Vector vector = GameManager.getInstance().getActorsIn(rect);
      int size = vector.size();

      for(int idx = 0; idx < size; ++idx) {
         BaseActor target = (BaseActor)vector.elementAt(idx);
         if (target.canAct()) {
            target.takeDamage(this.stats.sweepDamage);
            target.faceTowardsActor(this);
            target.moveStep(Character.oppositeDirection(target.getDirection()), this.stats.sweepKnockback, GameManager.deceleration);
            target.emitParticles(this.stats.sweepDamage);
            if (!target.isAlive()) {
               this.incrementKills();
            }

            this.recordCombo();
         }
      }

      GameManager.getInstance().onSweep(this.phase);
      GameManager.getInstance().updateHud();
   }

   private void handleAnimEnd() {
   }

   private void updateNothing() {
   }

   /**
    * Deals the current state's attack when the animation reaches its hit tile: each attack state
    * has its own stats entry giving that tile, the damage and the value passed on to hit targets,
    * plus a sound; states without an entry return false.
    */
   private boolean tryHitEffect() {
      boolean result = false;
      boolean stopMusic = false;
      byte state = this.getState();
      byte dir = this.getDirection();
      short fromFrame;
      int damage;
      short toFrame;
      String sound = null;
      switch(state) {
         case 3:
            fromFrame = this.stats.entry1Index;
            damage = this.stats.entry1First;
            toFrame = this.stats.entry1Second;
            if (this.heroKind == 0) {
               sound = "3.wav";
            } else {
               sound = "9.wav";
            }
            break;
         case 4:
            fromFrame = this.stats.entry2Index;
            damage = this.stats.entry2First;
            toFrame = this.stats.entry2Second;
            if (this.heroKind == 0) {
               sound = "3.wav";
            } else {
               sound = "9.wav";
            }
            break;
         case 5:
            fromFrame = this.stats.entry3Index;
            damage = this.stats.entry3First;
            toFrame = this.stats.entry3Second;
            sound = "1.wav";
            break;
         case 6:
            fromFrame = this.stats.entry4Index;
            damage = this.stats.entry4First;
            toFrame = this.stats.entry4Second;
            if (this.heroKind == 0) {
               sound = "3.wav";
            } else {
               sound = "1.wav";
            }
            break;
         case 10:
            fromFrame = this.stats.entry5Index;
            damage = this.stats.entry5First;
            toFrame = this.stats.entry5Second;
            sound = "1.wav";
            break;
         case 13:
            fromFrame = this.stats.entry6Index;
            damage = this.stats.entry6First;
            toFrame = this.stats.entry6Second;
            sound = "1.wav";
            break;
         case 18:
            fromFrame = this.stats.entry7Index;
            damage = this.stats.entry7First;
            toFrame = this.stats.entry7Second;
            if (this.heroKind == 0) {
               sound = "3.wav";
            } else {
               sound = "2.wav";
            }
            break;
         case 23:
            fromFrame = this.stats.entry8Index;
            damage = this.stats.entry8First;
            toFrame = this.stats.entry8Second;
            sound = "1.wav";
            break;
         case 34:
            fromFrame = this.stats.entry9Index;
            damage = this.stats.entry9First;
            toFrame = this.stats.entry9Second;
            stopMusic = true;
            sound = "2.wav";
            break;
         case 41:
            fromFrame = this.stats.entry10Index;
            damage = this.stats.entry10First;
            toFrame = this.stats.entry10Second;
            if (this.heroKind == 0) {
               sound = "3.wav";
            } else {
               sound = "9.wav";
            }
            break;
         case 42:
            fromFrame = this.stats.entry11Index;
            damage = this.stats.entry11First;
            toFrame = this.stats.entry11Second;
            if (this.heroKind == 0) {
               sound = "5.wav";
            } else {
               sound = "4.wav";
            }

            stopMusic = true;
            break;
         default:
            return false;
      }

      // The hit happens only on the tile equal to fromFrame, so a step showing that tile for one
      // tick hits once; under the attack power-up a damage of 10 with getAttackUp 1 becomes 20.
      if (this.view.getTileAt() == fromFrame) {
         if (this.getSkillType() == 1) {
            damage += damage * this.skillData.getAttackUp();
         }

         Rect rect = this.view.createCellFor(0);
         Vector units = this.findUnitsIn(this, rect, damage, toFrame, dir, false);
         Vector bosses = this.findBossHits(this, rect, damage, toFrame, dir, false);
         Vector entities = this.findEntitiesIn(this, rect, false);
         int size = units.size();
         int size1 = bosses.size();
         int size2 = entities.size();
         // The sound plays and true is returned only if something was hit; the hitPause runs only
         // for states flagged with stopMusic (34 and 42) and only when an enemy or the boss was
         // hit, not a breakable alone.
         if (size > 0 || size1 > 0 || size2 > 0) {
            GameManager.playSound(sound, 1);
            result = true;
         }

         if ((size > 0 || size1 > 0) && stopMusic) {
            GameManager.getInstance().hitPause(1, false);
         }
      }

      return result;
   }

   /**
    * Collects the breakables whose current rect meets the rect and hits each one; with single set
    * it stops after the first.
    */
   public Vector findEntitiesIn(Character actor, Rect rect, boolean single) {
      Vector entities = GameManager.getInstance().breakables;
      Vector vector;
      if (single) {
         vector = new Vector(1);
      } else {
         vector = new Vector(5);
      }

      int size = entities.size();

      for(int idx = 0; idx < size; ++idx) {
         ScriptedEvent entity = (ScriptedEvent)entities.elementAt(idx);
         if (rect.intersects(entity.getCurrentRect())) {
            vector.addElement(entity);
            entity.takeHit();
            if (single) {
               return vector;
            }
         }
      }

      return vector;
   }

   /**
    * Tests only GameManager's single boss; when tryMoveTo accepts it with the given value it
    * registers the hit side, counts a kill if the boss died, and adds one to the combo.
    */
   public Vector findBossHits(Character actor, Rect rect, int range, int toFrame, byte dir, boolean single) {
      BaseActor boss = GameManager.getInstance().enemy;
      Vector vector = new Vector(1);
      if (boss != null && boss.canAct() && this.tryMoveTo(boss, rect, range)) {
         GameManager.getInstance().registerHit(boss, this.getHitSide());
         vector.addElement(boss);
         if (!boss.isAlive()) {
            this.incrementKills();
         }

         this.recordCombo();
      }

      return vector;
   }

   /**
    * Hits every enemy that can act and is accepted by tryMoveTo: registers the hit side, lets the
    * attacker notify the area, counts kills, emits particles scaled by the hit level and adds one
    * to the combo per enemy; with single set it stops after the first.
    */
   public Vector findUnitsIn(Character actor, Rect rect, int range, int toFrame, byte dir, boolean single) {
      Vector units = GameManager.getInstance().enemies;
      Object unusedA = null;
      Vector vector;
      if (single) {
         vector = new Vector(1);
      } else {
         vector = new Vector(5);
      }

      int size = units.size();

      for(int idx = 0; idx < size; ++idx) {
         Combatant unit = (Combatant)units.elementAt(idx);
         if (unit.canAct()) {
            int hitLevel = this.resolveHitLevel(unit, range);
            if (this.tryMoveTo(unit, rect, hitLevel)) {
               GameManager.getInstance().registerHit(unit, this.getHitSide());
               vector.addElement(unit);
               actor.notifyArea(unit, toFrame, true);
               if (!unit.isAlive()) {
                  this.incrementKills();
               }

               unit.emitParticles(hitLevel);
               this.recordCombo();
               if (single) {
                  return vector;
               }
            }
         }
      }

      return vector;
   }

   // a dash attack from behind deals the target's full health
   private int resolveHitLevel(BaseActor target, int level) {
      if (!target.isAheadOf(this) && this.heroKind == 0 && this.getState() == 18) {
         level = target.getMaxHealth();
      }

      return level;
   }

   /**
    * Maps the attacking state to the hit side passed to registerHit; both hero kinds use the same
    * table, and any state not listed gives -1.
    */
   private byte getHitSide() {
      int side = -1;
      if (this.heroKind == 0) {
         switch(this.getState()) {
            case 3:
               side = 2;
               break;
            case 4:
               side = 3;
               break;
            case 5:
               side = 1;
               break;
            case 6:
               side = 2;
               break;
            case 13:
               side = 2;
               break;
            case 18:
               side = 2;
               break;
            case 34:
               side = 3;
               break;
            case 41:
               side = 1;
               break;
            case 42:
               side = 3;
         }
      } else {
         switch(this.getState()) {
            case 3:
               side = 2;
               break;
            case 4:
               side = 3;
               break;
            case 5:
               side = 1;
               break;
            case 6:
               side = 2;
               break;
            case 13:
               side = 2;
               break;
            case 18:
               side = 2;
               break;
            case 34:
               side = 3;
               break;
            case 41:
               side = 1;
               break;
            case 42:
               side = 3;
         }
      }

      return (byte)side;
   }

   /**
    * Returns false while dead, blinking, in the special 7, the skill 36 or the strike states
    * 37-39, so damage and hit tests skip the unit in all of these.
    */
   public boolean canAct() {
      if (this.isAlive() && !this.specialActive && this.getState() != 7 && this.getState() != 36 && this.getState() != 37 && this.getState() != 38 && this.getState() != 39) {
         return true;
      } else {
         return false;
      }
   }

   private void handleIdleDone() {
      if (this.view.isLastStep()) {
         this.setState((byte)1);
      }

   }

   /**
    * When the death animation ends, counts the death, enters state 27, stops all sounds and loops
    * the death music (loop count -1).
    */
   private void handleDeath() {
      if (this.view.isLastStep()) {
         this.addDeath();
         this.setState((byte)27);
         GameManager.stopSounds();
         GameManager.playMusicLoop("die.mid", -1);
      }

   }

   /**
    * Grounded check for command 1: finds something to stand on, trying moving platforms, then
    * platforms, then breakables, and stores the offset on it; with nothing found the unit is
    * nudged down and, unless hurt or dead, starts falling in state 12.
    */
   protected void finishFrame() {
      byte state = this.getState();
      if (this.isBusy()) {
         return;
      } else if (this.isBlockedAhead()) {
         this.target = null;
      } else {
         this.target = this.findFirstValid(GameManager.getInstance().movingPlatforms);
         if (this.target != null) {
            // Only moving platforms are enabled and told they were stepped on.
            this.target.enable();
            this.target.onStepped();
            this.captureOffset();
         } else {
            this.target = this.findFirstValid(GameManager.getInstance().platforms);
            if (this.target != null) {
               this.captureOffset();
            } else {
               this.target = this.findFirstValid(GameManager.getInstance().breakables);
               if (this.target != null) {
                  this.captureOffset();
               } else {
                  this.nudgeDown();
                  if (!this.isHurtOrDead(state)) {
                     this.setState((byte)12);
                  }

               }
            }
         }
      }
   }

   /**
    * Command 1 resets the airborne counter for the next jump, and command 2 drops the ridden
    * object so the unit is not carried while in the air.
    */
   public void setCommand(byte command) {
      super.setCommand(command);
      switch(command) {
         case 1:
            this.actionPhase = 0;
            break;
         case 2:
            this.target = null;
            break;
         default:
            return;
      }

   }

   /**
    * Passes secondIndex to snapToTile for the crouch states 9, 10 and 30, and firstIndex for all
    * others.
    */
   private void applyMoveSpeed(byte state) {
      short speed = this.stats.firstIndex;
      if (this.isSpecialCode(state)) {
         speed = this.stats.secondIndex;
      }

      this.snapToTile(speed);
   }

   public boolean isPowerState() {
      return this.isSpecialCode(this.getState());
   }

   private boolean isSpecialCode(byte state) {
      if (state != 9 && state != 10 && state != 30) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Builds a box centred on x and rising from the unit's origin; a width of 20 and height of 40
    * give the rect (-10, -40, 20, 40).
    */
   private void initHitBoxTop() {
      this.hitBoxTop = new Rect(-(this.stats.value20 >> 1), -this.stats.value21, this.stats.value20, this.stats.value21);
   }

   /**
    * Returns the same cache rect on every call, so a caller must copy it before calling again if
    * it needs both values.
    */
   public Rect getHitBoxTop() {
      this.copyRect(this.hitBoxTop, this.hitBoxTopCache);
      return this.hitBoxTopCache;
   }

   private void initHitBoxBottom() {
      this.hitBoxBottom = new Rect(-(this.stats.value22 >> 1), -this.stats.value23, this.stats.value22, this.stats.value23);
   }

   public Rect getHitBoxBottom() {
      this.copyRect(this.hitBoxBottom, this.hitBoxBottomCache);
      return this.hitBoxBottomCache;
   }

   protected void captureOffset() {
      this.targetOffsetX = this.getPosX() - this.target.getPosX();
      this.targetOffsetY = this.getPosY() - this.target.getPosY();
   }

   /**
    * Moves toward the ridden object: axis 1 or 2 forces a 10-pixel step right or left, any other
    * axis follows the stored offset; each component is passed through clampStep or computeStep and
    * the smaller value is used.
    */
   public void moveTowardTarget() {
      if (this.target != null) {
         int axis = this.chooseAxis();
         int step = 10;
         int dx;
         if (axis == 1) {
            dx = 10;
         } else if (axis == 2) {
            dx = -10;
         } else {
            dx = this.target.getPosX() + this.targetOffsetX - this.getPosX();
         }

         int min = Math.min(dx, this.clampStep(dx));
         int dy = this.target.getPosY() + this.targetOffsetY - this.getPosY();
         this.moveByDelta(min, Math.min(dy, this.computeStep(1, dy)));
      }

   }

   /**
    * Each jump counts as one more airborne phase and clears the three jump keys, so one press
    * cannot trigger a second jump later in the same tick.
    */
   public void moveAlong(int x, int y) {
      super.moveAlong(x, y);
      ++this.actionPhase;
      GameCanvas.keyHandler.clearBits(Unit.keyLeftAlt | Unit.keyRightAlt | Unit.keyOk);
   }

   protected void moveAgainst(int x, int y) {
      super.moveAgainst(x, y);
      ++this.actionPhase;
   }

   protected void nudgeDown() {
      super.nudgeDown();
      ++this.actionPhase;
   }

   /**
    * Airborne tick for command 2: applies gravity, weaker while a jump key is held, then updates
    * the arc and lets the unit launch, attack or double jump.
    */
   private void handleMoveChoice() {
      byte state = this.getState();
      int baseSpeed = GameManager.gravity;
      if (!this.isHurtOrDead(state) && this.isJumpHeld()) {
         // Holding jump subtracts value24, or value25 on a launch arc, from gravity; with gravity
         // 3 and value24 1 the unit falls at 2 per tick instead.
         baseSpeed += this.highJump ? -this.stats.value25 : -this.stats.value24;
      }

      this.setSpanLimit(baseSpeed, 20);
      this.updateStepCounters();
      if (!this.getHidden() && this.isAlive()) {
         if (this.highJump) {
            this.handleState((byte)20, (byte)21, (byte)22);
            if (state == 20 || state == 21) {
               if (this.tryAirLaunch()) {
                  return;
               }

               if (this.tryHighAirAttack()) {
                  return;
               }
            }
         } else {
            // The third state passed to handleState is 32 after a double jump and 1 otherwise.
            if (this.actionPhase == 2) {
               this.handleState((byte)11, (byte)12, (byte)32);
            } else {
               this.handleState((byte)11, (byte)12, (byte)1);
            }

            if (state == 11 || state == 12 || state == 51) {
               if (this.tryDoubleJump()) {
                  return;
               }

               // Fire in the air shoots (state 31) with a weapon, otherwise tries an air attack.
               if (GameCanvas.keyHandler.isPressed(Unit.keyFire)) {
                  if (this.hasWeapon()) {
                     this.setState((byte)31);
                  } else {
                     this.tryAirAttack();
                  }
               }

               return;
            }
         }

      }
   }

   /**
    * True when keyOk or the jump key matching the current facing is held.
    */
   private boolean isJumpHeld() {
      boolean result = false;
      byte dir = this.getDirection();
      if (dir == 1) {
         if (GameCanvas.keyHandler.isHeld(Unit.keyOk | Unit.keyLeftAlt)) {
            result = true;
         }
      } else if (dir == 2 && GameCanvas.keyHandler.isHeld(Unit.keyOk | Unit.keyRightAlt)) {
         result = true;
      }

      return result;
   }

   /**
    * States 24, 25 and 27; these block falling into state 12, status effects and ladder climbing.
    */
   protected boolean isHurtOrDead(byte state) {
      if (state != 24 && state != 25 && state != 27) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * When the attack lands, the unit bounces: it enters the given state, gravity is reset and it
    * moves back by value at its current vertical speed; with no hit, the last step ends in
    * recovery on the ground or is held on the penultimate step while still airborne.
    */
   private void bounceOnHit(byte action, int value) {
      if (this.tryHitEffect()) {
         this.setState(action);
         this.setSpanLimit(GameManager.gravity, 20);
         this.moveAgainst(value, MathUtil.abs(this.getStepY()));
      } else if (this.view.isLastStep()) {
         switch(this.getCommand()) {
            case 1:
               this.setState((byte)33);
               break;
            case 2:
               this.view.moveToPenultimate();
         }
      }

   }

   /**
    * Fires the air shot on the entry14 tile and returns to whatever state preceded the shot when
    * its animation ends.
    */
   private void handleAirShoot() {
      if (this.view.getTileAt() == this.stats.entry14Index) {
         this.fireAt(this.stats.entry14First, this.stats.entry14Second, (byte)2);
      }

      if (this.view.isLastStep()) {
         this.setState(this.getPrevState());
      }

   }

   /**
    * The value passes through a byte cast, so only 0..127 keep their value; 200 would become -56
    * and the blinking would end on the next updateSpecial.
    */
   private void setSpecialFrames(int value) {
      this.specialActive = true;
      this.specialFrames = (short)((byte)value);
   }

   public void clearSpecial() {
      this.specialActive = false;
      this.specialFrames = 0;
      this.view.setVisible(true);
   }

   /**
    * Shows the unit on even counts and hides it on odd ones, then counts down; starting at 30 it
    * shows on 30, hides on 29, shows again on 0 and ends after 31 ticks.
    */
   private void updateSpecial() {
      if (this.specialActive) {
         // blink while invincible
         boolean visible = (this.specialFrames & 1) == 0;
         this.view.setVisible(visible);
         --this.specialFrames;
         if (this.specialFrames < 0) {
            this.clearSpecial();
         }
      }

   }

   public void addHealth(int amount) {
      super.addHealth(amount);
   }

   public void reduceHealth(int amount) {
      super.reduceHealth(amount);
   }

   /**
    * Clamps the new maximum to 1..maxHealthCap; for example 0 becomes 1.
    */
   public void setMaxHealth(int value) {
      if (value < 1) {
         value = 1;
      } else if (value > this.maxHealthCap) {
         value = this.maxHealthCap;
      }

      this.maxHealth = (short)value;
   }

   public void refillHealth() {
      this.setHealth(this.maxHealth);
   }

   public void restoreHp(int index) {
      this.setFrameValue(index, this.maxHpValues[index]);
   }

   /**
    * Refills health and every gauge, then blinks for 30 ticks, during which damage is ignored.
    */
   public void resetStats() {
      this.refillHealth();

      for(int idx = 0; idx < this.indexes.length; ++idx) {
         this.restoreHp(idx);
      }

      this.setSpecialFrames(30);
   }

   /**
    * Adds money, refreshes the HUD and shows the gain at the top edge of the unit's rect.
    */
   public void addMoney(int amount) {
      this.setMoney(this.money + amount);
      GameManager.getInstance().refreshHp();
      int posX = this.getPosX();
      int textY = this.getCurrentRect().y;
      GameManager.getInstance().showGain(amount, posX, textY);
   }

   public void spendMoney(int amount) {
      this.setMoney(this.money - amount);
      GameManager.getInstance().onHpSpent();
   }

   /**
    * Saves the previous amount, then clamps to 0..9999; with 9990 and a gain of 20 the result is
    * 9999.
    */
   public void setMoney(int value) {
      this.lastMoney = this.money;
      this.money = value;
      if (this.money < 0) {
         this.money = 0;
      } else if (this.money >= 9999) {
         this.money = 9999;
      }

   }

   public int getMoney() {
      return this.money;
   }

   public int getLastMoney() {
      return this.lastMoney;
   }

   public void incrementKills() {
      ++this.killCount;
   }

   public int getKillCount() {
      return this.killCount;
   }

   public void setKillCount(int killCount) {
      this.killCount = killCount;
   }

   /**
    * Energy and death counts stop at 32767 so the short fields cannot overflow.
    */
   public void addEnergy() {
      if (this.energy < 32767) {
         ++this.energy;
      }

   }

   public short getEnergy() {
      return this.energy;
   }

   public void setEnergy(int value) {
      if (value > 32767) {
         value = 32767;
      }

      this.energy = (short)value;
   }

   public void addDeath() {
      if (this.deathCount < 32767) {
         ++this.deathCount;
      }

   }

   public short getDeathCount() {
      return this.deathCount;
   }

   public void setDeathCount(int value) {
      if (value > 32767) {
         value = 32767;
      }

      this.deathCount = (short)value;
   }

   /**
    * Adds one hit to the running combo, raises the best combo when passed, and appends the new
    * count, so three hits leave the history 1, 2, 3.
    */
   public void recordCombo() {
      ++this.comboCount;
      if (this.comboCount > this.maxCombo) {
         this.maxCombo = this.comboCount;
      }

      this.comboHistory.addElement(new Integer(this.comboCount));
   }

   public void setComboCount(int value) {
      this.comboCount = value;
      this.comboHistory.removeAllElements();
   }

   public void setMaxCombo(int value) {
      this.maxCombo = value;
   }

   public int getMaxCombo() {
      return this.maxCombo;
   }

   /**
    * Lets each enemy actor that is ready and reachable act on the unit, scanning from the end of
    * the list; skipped while hurt or dead.
    */
   private void updateStatusEffects() {
      if (!this.isHurtOrDead(this.getState())) {
         Vector enemies = GameManager.getInstance().enemyActors;

         for(int idx = enemies.size() - 1; idx >= 0; --idx) {
            EnemyActor enemy = (EnemyActor)enemies.elementAt(idx);
            if (enemy.isReady2() && this.canReach(enemy)) {
               enemy.performAction();
            }
         }

      }
   }

   /**
    * Starts a script command by its slot: 101 idle, 102 walk to x, 103 jump, 104 dash to x, 105
    * set a state, 106 air attack, 107 dash attack, 108 sweep, 109 delay, 110 state 34, 111 state
    * 35, 112 recovery.
    */
   public void onCommandStart(Record command) {
      switch(command.slot) {
         case 101:
            this.handleNoneEvent(command);
            break;
         case 102:
            this.startCommand(command);
            break;
         case 103:
            this.handleMoveEvent(command);
            break;
         case 104:
            this.handleRangeEvent(command);
            break;
         case 105:
            this.handleFlagEvent(command);
            break;
         case 106:
            this.handleDamageEvent(command);
            break;
         case 107:
            this.handleStopEvent(command);
            break;
         case 108:
            this.handleSyncEvent(command);
            break;
         case 109:
            this.handleDelayEvent(command);
            break;
         case 110:
            this.handleTurnEvent(command);
            break;
         case 111:
            this.handleFallEvent(command);
            break;
         case 112:
            this.handleEndEvent(command);
      }

   }

   /**
    * Runs one tick of the script command started by onCommandStart and returns true once its end
    * condition is met; it ticks the frame counter itself and passes the result to flushFrame.
    */
   public boolean canContinue(Record command) {
      this.tickFrameCounter();
      this.setCounterReset(false);
      boolean result = false;
      switch(command.slot) {
         case 101:
            result = this.handleIdleWaitEvent(command);
            break;
         case 102:
            result = this.advanceOnward(command);
            break;
         case 103:
            result = this.handleWaitEvent(command);
            break;
         case 104:
            result = this.handleWaitWithTarget(command);
            break;
         case 105:
            result = this.handleIdleEvent(command);
            break;
         case 106:
            result = this.handleHitEvent(command);
            break;
         case 107:
            result = this.handleDropEvent(command);
            break;
         case 108:
            result = this.handleSwapEvent(command);
            break;
         case 109:
            result = this.handleCountdownEvent(command);
            break;
         case 110:
            result = this.handleWaitEndEvent(command);
            break;
         case 111:
            result = this.handleFinishEvent(command);
            break;
         case 112:
            result = this.handleQueryEvent(command);
      }

      this.flushFrame(result);
      return result;
   }

   /**
    * Builds a walk command: data holds the target x, target y and the step size per tick.
    */
   public Record makeTimedEvent(int first, int second, int third) {
      Record command = new Record();
      command.slot = 102;
      command.data = new int[3];
      command.data[0] = first;
      command.data[1] = second;
      command.data[2] = third;
      return command;
   }

   /**
    * Faces toward the target x and starts walking; the position is restored after the state switch
    * so the unit stays where it stood.
    */
   public void startCommand(Record command) {
      if (this.getCommand() == 1) {
         int posX = this.getPosX();
         int posY = this.getPosY();
         this.setStateAndDirection((byte)2, posX <= command.data[0] ? (byte)2 : (byte)1);
         this.setPosition(posX, posY);
      }

   }

   /**
    * Grounded, it walks one step and finishes when the target x is reached, snapping onto the
    * target; airborne, it falls and restarts the walk once it has landed.
    */
   public boolean advanceOnward(Record command) {
      boolean result = false;
      switch(this.getCommand()) {
         case 1:
            int limitX = command.data[0];
            int limitY = command.data[1];
            result = this.isWithin(limitX, limitY, command.data[2]);
            if (result) {
               this.setState((byte)1);
               this.setPosition(limitX, limitY);
            }

            this.finishFrame();
            break;
         case 2:
            this.resetActionState();
            if (this.getCommand() == 1) {
               this.startCommand(command);
            }
      }

      this.finishEventFrame();
      return result;
   }

   /**
    * Shared tail for script ticks: runs the alive-only status and blink updates and hazard checks
    * that update() would otherwise run.
    */
   private void finishEventFrame() {
      if (this.isAlive()) {
         this.updateStatusEffects();
         this.updateSpecial();
         this.checkHazards();
      }

   }

   /**
    * Applies plain gravity and the airborne state changes for the current arc, without any of the
    * jump or attack input checks in handleMoveChoice.
    */
   private void resetActionState() {
      this.setSpanLimit(GameManager.gravity, 20);
      this.updateStepCounters();
      if (this.highJump) {
         this.handleState((byte)20, (byte)21, (byte)22);
      } else {
         this.handleState((byte)11, (byte)12, (byte)1);
      }

   }

   /**
    * Moves one step first, then reports whether x has reached or passed limitX in the facing
    * direction; facing right from x 95 with step 6 gives 101, which passes a limit of 100.
    */
   private boolean isWithin(int limitX, int limitY, int frame) {
      boolean result = false;
      byte dir = this.getDirection();
      this.moveHorizontal(Character.applyDirection(frame, dir), 1);
      int posX = this.getPosX();
      if (dir == 2) {
         if (posX >= limitX) {
            result = true;
         }
      } else if (dir == 1 && posX <= limitX) {
         result = true;
      }

      return result;
   }

   /**
    * Builds a jump command using the hero's normal jump arc and no landing limit.
    */
   public Record makeEvent(byte kind, int value) {
      return this.makeEventWithRange(kind, value, this.stats.jumpX, this.stats.jumpY, 0);
   }

   /**
    * Builds a jump command: data holds the direction, a vertical step threshold, the arc x and y,
    * and a landing y where 0 or less means none.
    */
   public Record makeEventWithRange(byte kind, int value, int x, int y, int extra) {
      Record command = new Record();
      command.slot = 103;
      command.data = new int[5];
      command.data[0] = kind;
      command.data[1] = value;
      command.data[2] = x;
      command.data[3] = y;
      command.data[4] = extra;
      return command;
   }

   /**
    * Enters the jump state facing the stored direction and launches along the stored arc.
    */
   private void handleMoveEvent(Record command) {
      byte kind = (byte)command.data[0];
      int x = command.data[2];
      int y = command.data[3];
      this.setStateAndDirection((byte)11, kind);
      this.moveAlong(x, y);
   }

   /**
    * Ends at once when grounded; in the air it ends when the vertical step reaches data[1], or
    * when a positive landing limit is reached, where it clamps y and sets the unit grounded.
    */
   private boolean handleWaitEvent(Record command) {
      boolean result = false;
      int limit = command.data[4];
      switch(this.getCommand()) {
         case 1:
            result = true;
            if (limit <= 0) {
               this.finishFrame();
            }
            break;
         case 2:
            this.resetActionState();
            if (limit > 0 && this.getPosY() >= limit) {
               this.setPosY(limit);
               this.setCommand((byte)1);
            }

            if (this.getStepY() >= command.data[1]) {
               result = true;
            }

            if (this.getCommand() == 1) {
               result = true;
            }
      }

      this.finishEventFrame();
      return result;
   }

   /**
    * Builds a dash command whose data holds the target x and target y.
    */
   public Record makeRangeEvent(int start, int end) {
      Record command = new Record();
      command.slot = 104;
      command.data = new int[2];
      command.data[0] = start;
      command.data[1] = end;
      return command;
   }

   /**
    * Faces the target x and starts a dash, keeping the current position across the state switch.
    */
   private void handleRangeEvent(Record command) {
      if (this.getCommand() == 1) {
         int posX = this.getPosX();
         int posY = this.getPosY();
         this.setStateAndDirection((byte)14, posX <= command.data[0] ? (byte)2 : (byte)1);
         this.setPosition(posX, posY);
      }

   }

   /**
    * Dashes, then sprints from the dash's last step, finishing when the target x is reached or
    * passed and snapping there; in the air it falls and restarts the dash on landing.
    */
   private boolean handleWaitWithTarget(Record command) {
      boolean result = false;
      switch(this.getCommand()) {
         case 1:
            int limitX = command.data[0];
            int limitY = command.data[1];
            byte state = this.getState();
            if (state == 14) {
               result = this.isWithin(limitX, limitY, this.stats.dashSpeed);
               if (this.view.isLastStep()) {
                  this.setState((byte)15);
               }
            } else if (state == 15) {
               result = this.isWithin(limitX, limitY, this.stats.sprintSpeed);
            }

            if (result) {
               this.setState((byte)1);
               this.setPosition(limitX, limitY);
            }

            this.finishFrame();
            break;
         case 2:
            this.resetActionState();
            if (this.getCommand() == 1) {
               this.handleRangeEvent(command);
            }
      }

      this.finishEventFrame();
      return result;
   }

   /**
    * Builds the dash attack command; it carries no data.
    */
   public Record makeStopEvent() {
      Record command = new Record();
      command.slot = 107;
      return command;
   }

   /**
    * Starts the dash attack with its decelerating slide.
    */
   private void handleStopEvent(Record command) {
      this.setState((byte)18);
      this.moveLimited(this.stats.dashAttackSpeed, GameManager.deceleration);
   }

   /**
    * Lets the dash attack slide and hit, finishing at the last animation step with the unit idle.
    */
   private boolean handleDropEvent(Record command) {
      boolean result = false;
      switch(this.getCommand()) {
         case 1:
            this.settleStep();
            this.tryHitEffect();
            if (this.view.isLastStep()) {
               this.setState((byte)1);
               result = true;
            }

            this.finishFrame();
            break;
         case 2:
            this.resetActionState();
      }

      this.finishEventFrame();
      return result;
   }

   /**
    * Builds the sweep command; starting it does nothing, and each later tick runs
    * attackAllInRange.
    */
   public Record makeSyncEvent() {
      Record command = new Record();
      command.slot = 108;
      return command;
   }

   private void handleSyncEvent(Record command) {
   }

   /**
    * Builds the air attack command; data[0] is a landing y, where 0 or less means none.
    */
   public Record makeDamageEvent(int amount) {
      Record command = new Record();
      command.slot = 106;
      command.data = new int[1];
      command.data[0] = amount;
      return command;
   }

   private void handleDamageEvent(Record command) {
      this.setState((byte)13);
   }

   /**
    * Runs the air attack bounce while in state 13; it ends when grounded, or when a positive
    * landing limit is reached, where y is clamped and the unit set grounded.
    */
   private boolean handleHitEvent(Record command) {
      boolean result = false;
      int limit = command.data[0];
      if (this.getState() == 13) {
         this.bounceOnHit((byte)12, this.stats.airAttackBounce);
      }

      switch(this.getCommand()) {
         case 1:
            if (limit <= 0) {
               this.finishFrame();
            }

            result = true;
            break;
         case 2:
            this.resetActionState();
            if (limit > 0 && this.getPosY() >= limit) {
               this.setPosY(limit);
               this.setCommand((byte)1);
            }

            if (this.getCommand() == 1) {
               result = true;
            }
      }

      this.finishEventFrame();
      return result;
   }

   /**
    * Builds the command that enters state 34 and ends at that animation's last step.
    */
   public Record makeTurnEvent() {
      Record command = new Record();
      command.slot = 110;
      return command;
   }

   private void handleTurnEvent(Record command) {
      this.setState((byte)34);
   }

   /**
    * Builds the command that plays recovery state 33 and ends at its last step.
    */
   public Record makeEndEvent() {
      Record command = new Record();
      command.slot = 112;
      return command;
   }

   private void handleEndEvent(Record command) {
      this.setState((byte)33);
   }

   /**
    * Builds the command that makes the unit idle and ends at the last step of the idle animation.
    */
   public Record makeNoneEvent() {
      Record command = new Record();
      command.slot = 101;
      return command;
   }

   private void handleNoneEvent(Record command) {
      this.setState((byte)1);
   }

   /**
    * Builds a command whose data[0] is the state to enter and whose data[1] set to 1 keeps the
    * platform check running while that state plays.
    */
   public Record makeFlagEvent(byte flag, boolean enabled) {
      Record command = new Record();
      command.slot = 105;
      command.data = new int[2];
      command.data[0] = flag;
      command.data[1] = enabled ? 1 : 0;
      return command;
   }

   private void handleFlagEvent(Record command) {
      this.setState((byte)command.data[0]);
   }

   /**
    * Plays the state set by command 105 with its hit window and ends at the animation's last step
    * with the unit idle; the platform check runs only when data[1] is 1.
    */
   private boolean handleIdleEvent(Record command) {
      boolean result = false;
      switch(this.getCommand()) {
         case 1:
            this.tryHitEffect();
            if (this.view.isLastStep()) {
               this.setState((byte)1);
               result = true;
            }

            if (command.data[1] == 1) {
               this.finishFrame();
            }
            break;
         case 2:
            this.resetActionState();
      }

      this.finishEventFrame();
      return result;
   }

   private void handleFallEvent(Record command) {
      this.setState((byte)35);
   }

   /**
    * Stores the tick count for the delay command.
    */
   private void handleDelayEvent(Record command) {
      this.scriptDelay = (short)command.data[0];
   }

   private boolean handleIdleWaitEvent(Record command) {
      boolean result = false;
      if (this.view.isLastStep()) {
         result = true;
      }

      return result;
   }

   /**
    * Ends after the stored number of ticks; a delay of 0 is never counted down, so that command
    * never reports done.
    */
   private boolean handleCountdownEvent(Record command) {
      boolean result = false;
      if (this.scriptDelay > 0) {
         --this.scriptDelay;
         if (this.scriptDelay == 0) {
            result = true;
         }
      }

      return result;
   }

   private boolean handleWaitEndEvent(Record command) {
      boolean result = false;
      if (this.view.isLastStep()) {
         result = true;
      }

      return result;
   }

   private boolean handleQueryEvent(Record command) {
      boolean result = false;
      if (this.view.isLastStep()) {
         result = true;
      }

      return result;
   }

   /**
    * Sweeps every actor in view on each tick until the animation ends, then returns to idle.
    */
   private boolean handleSwapEvent(Record command) {
      boolean result = false;
      this.attackAllInRange();
      if (this.view.isLastStep()) {
         this.setState((byte)1);
         result = true;
      }

      return result;
   }

   private boolean handleFinishEvent(Record command) {
      boolean result = false;
      if (this.view.isLastStep()) {
         result = true;
      }

      return result;
   }

   /**
    * Builds the delay command with its tick count.
    */
   public Record makeDelayEvent(int delay) {
      Record command = new Record();
      command.slot = 109;
      command.data = new int[1];
      command.data[0] = delay;
      return command;
   }

   /**
    * Counts the power-up down once per tick and ends it at zero; paused while the unit is busy.
    */
   private void tickSkillTimer() {
      if (this.isBusy()) {
         return;
      }

      if (this.skillType != 0 && this.skillTimer > 0) {
         --this.skillTimer;
         if (this.skillTimer == 0) {
            this.endSkill();
         }
      }

   }

   // type 1 boosts attack, type 2 boosts speed; picking the active type again grants a bonus instead
   public void applySkill(byte skillType, StatTable skillData) {
      // With a power-up already active, the same type pays its money bonus and leaves the timer
      // running, while a different type first ends the old one.
      if (this.skillType != 0) {
         if (this.skillType == skillType) {
            short bonus = 0;
            switch(skillType) {
               case 1:
                  bonus = GameManager.attackUpBonus;
                  break;
               case 2:
                  bonus = GameManager.speedUpBonus;
            }

            this.addMoney(bonus);
            return;
         }

         this.endSkill();
      }

      // The weapon is boosted only when one is equipped, but the type, table, timer and on-unit
      // effect are set either way.
      switch(skillType) {
         case 1:
            if (this.hasWeapon()) {
               this.boostAttack(skillData);
            }

            this.showSkillEffect((byte)3);
            break;
         case 2:
            if (this.hasWeapon()) {
               this.boostSpeed(skillData);
            }

            this.showSkillEffect((byte)2);
      }

      this.skillType = skillType;
      this.skillData = skillData;
      this.skillTimer = skillData.getCoin();
   }

   private void showSkillEffect(byte effect) {
      GameManager.getInstance().attachEffect(effect, this.getDirection(), this).setTimer(-1);
   }

   private void hideSkillEffect(byte effect) {
      GameManager.getInstance().removeEffect(effect);
   }

   /**
    * Adds the weapon's energy times getAttackUp to it; energy 5 with getAttackUp 2 gains 10,
    * ending at 15.
    */
   private void boostAttack(StatTable data) {
      int power = this.weapon.getEnergy() * data.getAttackUp();
      this.weapon.addEnergy(power);
   }

   /**
    * Advances the weapon timer by the table value looked up with the weapon's config x.
    */
   private void boostSpeed(StatTable data) {
      this.weapon.advanceTimer(data.lookup(this.weapon.config.x));
   }

   /**
    * Reverts the weapon boost for the active type, removes its effect and clears type, table and
    * timer; with no active type only the clearing happens.
    */
   public void endSkill() {
      switch(this.skillType) {
         case 1:
            if (this.hasWeapon()) {
               this.weapon.resetEnergy();
            }

            this.hideSkillEffect((byte)3);
            break;
         case 2:
            if (this.hasWeapon()) {
               this.weapon.resetTimer();
            }

            this.hideSkillEffect((byte)2);
      }

      this.skillType = 0;
      this.skillData = null;
      this.skillTimer = 0;
   }

   public byte getSkillType() {
      return this.skillType;
   }

   /**
    * Adds the speed power-up level to a movement speed; any other power-up leaves it unchanged.
    */
   private int adjustForSkill(int value) {
      int adjusted = value;
      if (this.skillType == 2) {
         adjusted += this.skillData.getLevel();
      }

      return adjusted;
   }

   public static int getGaugeCount() {
      return 2;
   }

   /**
    * Clamps the value to 0..the gauge limit and keeps the old value in prevHp; with a limit of
    * 100, 130 becomes 100 and -5 becomes 0.
    */
   public void setFrameValue(int index, int value) {
      if (value >= this.maxHpValues[index]) {
         value = this.maxHpValues[index];
      } else if (value < 0) {
         value = 0;
      }

      this.prevHp[index] = this.hpValues[index];
      this.hpValues[index] = (short)value;
   }

   public short getHpValue(int index) {
      return this.hpValues[index];
   }

   /**
    * Grabs the first ladder whose bottom overlaps the unit, entering climb state 65; true when one
    * was grabbed.
    */
   private boolean hasNearbyUnit() {
      Vector units = GameManager.getInstance().ladders;
      int size = units.size();

      for(int idx = 0; idx < size; ++idx) {
         ScriptedEvent unit = (ScriptedEvent)units.elementAt(idx);
         if (unit.isOverlappingBottom(this)) {
            this.grabLadder(unit, (byte)65);
            return true;
         }
      }

      return false;
   }

   /**
    * Grabs the first ladder whose top overlaps the unit, entering climb state 64.
    */
   private boolean hasCollidingUnit() {
      Vector units = GameManager.getInstance().ladders;
      int size = units.size();

      for(int idx = 0; idx < size; ++idx) {
         ScriptedEvent unit = (ScriptedEvent)units.elementAt(idx);
         if (unit.isOverlappingTop(this)) {
            this.grabLadder(unit, (byte)64);
            return true;
         }
      }

      return false;
   }

   // states 61-67 drive climbing on the attached object
   private void handleWaitInputA() {
      long leftAlt = Unit.keyLeftAlt;
      long rightAlt = Unit.keyRightAlt;
      if (GameCanvas.keyHandler.isHeld(Unit.keyUp)) {
         this.setState((byte)62);
         this.climbUp(CLIMB_STEP);
      } else if (GameCanvas.keyHandler.isHeld(Unit.keyDown)) {
         this.setState((byte)63);
         this.climbDown(CLIMB_STEP);
      } else if (GameCanvas.keyHandler.isPressed(leftAlt)) {
         this.jumpFromLadder((byte)1);
      } else if (GameCanvas.keyHandler.isPressed(rightAlt)) {
         this.jumpFromLadder((byte)2);
      }

   }

   /**
    * While climbing, holding up or down keeps moving, a jump key leaves the ladder, and releasing
    * every key returns to ladder idle 61.
    */
   private void handleWaitInputB() {
      long leftAlt = Unit.keyLeftAlt;
      long rightAlt = Unit.keyRightAlt;
      if (GameCanvas.keyHandler.isHeld(Unit.keyUp)) {
         this.climbUp(CLIMB_STEP);
      } else if (GameCanvas.keyHandler.isHeld(Unit.keyDown)) {
         this.climbDown(CLIMB_STEP);
      } else if (GameCanvas.keyHandler.isPressed(leftAlt)) {
         this.jumpFromLadder((byte)1);
      } else if (GameCanvas.keyHandler.isPressed(rightAlt)) {
         this.jumpFromLadder((byte)2);
      } else {
         this.setState((byte)61);
      }

   }

   private void climbUp(int range) {
      this.moveVertical(-range, 1);
   }

   /**
    * While the ladder's top still overlaps the unit it moves down with mode 3; otherwise it uses
    * mode 1 and leaves the ladder on foot once blocked ahead.
    */
   private void climbDown(int range) {
      if (GameManager.getInstance().findEvent((byte)30, this.ladderId).isOverlappingTop(this)) {
         this.moveVertical(range, 3);
      } else {
         this.moveVertical(range, 1);
         if (this.isBlockedAhead()) {
            this.stepOffLadder();
         }
      }

   }

   /**
    * At the last step of state 65 the unit moves to state 66.
    */
   private void handleGuardInput() {
      if (this.view.isLastStep()) {
         this.setState((byte)66);
      }

   }

   /**
    * State 66 moves the unit up 2 pixels once and returns to ladder idle 61.
    */
   private void handleRetreatInput() {
      this.moveVertical(-2, 3);
      this.setState((byte)61);
   }

   /**
    * From animation step 7 on, state 64 moves the unit down 2 pixels per tick until
    * setStateIfReady moves it to ladder idle 61.
    */
   private void handleDefendInput() {
      if (this.view.getStep() >= 7) {
         this.moveVertical(2, 3);
      }

      this.setStateIfReady((byte)61);
   }

   /**
    * State 67 returns to idle at animation step 1.
    */
   private void handleNoSkill() {
      if (this.view.getStep() == 1) {
         this.setState((byte)1);
      }

   }

   /**
    * Ladder tick for command 6: runs the handler for the current climb state, then drops the unit
    * if it may no longer hold the ladder.
    */
   private void handleLadder() {
      switch(this.getState()) {
         case 61:
            this.handleWaitInputA();
            break;
         case 62:
         case 63:
            this.handleWaitInputB();
            break;
         case 64:
            this.handleDefendInput();
            break;
         case 65:
            this.handleGuardInput();
            break;
         case 66:
            this.handleRetreatInput();
      }

      this.checkLadderReach();
   }

   /**
    * Drops off the ladder when the unit is hurt or dead or can no longer reach it; a ladder id
    * with no matching event is left alone.
    */
   private void checkLadderReach() {
      if (this.getHidden() || !this.isAlive()) {
         return;
      }

      ScriptedEvent ladder = GameManager.getInstance().findEvent((byte)30, this.ladderId);
      if (ladder != null && (this.isHurtOrDead(this.getState()) || !this.canReach(ladder))) {
         this.dropFromLadder();
      }

   }

   /**
    * Attaches the unit to the ladder, switches movement to command 6 and the given climb state,
    * and stores the ladder's id for later lookups.
    */
   private void grabLadder(ScriptedEvent ladder, byte action) {
      ladder.attach(this);
      this.setCommand((byte)6);
      this.setState(action);
      this.setLadderId(ladder.getId());
   }

   /**
    * Lets go and falls: the nudge down also counts as one airborne phase.
    */
   private void dropFromLadder() {
      this.isFinishing = true;
      this.clearLadderId();
      this.setState((byte)12);
      this.nudgeDown();
   }

   /**
    * Leaves the ladder with a normal jump in the given direction.
    */
   private void jumpFromLadder(byte action) {
      this.clearLadderId();
      this.setStateAndDirection((byte)12, action);
      this.moveAlong(this.stats.jumpX, this.stats.jumpY);
      this.isFinishing = true;
   }

   /**
    * Returns to the ground state and plays state 67, which handleNoSkill ends at animation step 1.
    */
   private void stepOffLadder() {
      this.clearLadderId();
      this.setCommand((byte)1);
      this.setState((byte)67);
   }

   protected void setLadderId(int value) {
      this.ladderId = value;
   }

   protected void clearLadderId() {
      this.ladderId = 0;
   }

   /**
    * Rewrites the static animation table for all units; fields not listed here (including
    * ANIM_INVINCIBLE, ANIM_CAST, ANIM_SHOUT and ANIM_RESET) keep their current values, and the new
    * indexes apply from the next state change.
    */
   public void resetTunables() {
      ANIM_IDLE = 0;
      ANIM_DEAD = 0;
      ANIM_WALK = 1;
      ANIM_HURT = 24;
      ANIM_RUN = 2;
      ANIM_ATTACK_1 = 5;
      ANIM_ATTACK_2 = 6;
      ANIM_ATTACK_3 = 7;
      ANIM_ATTACK_4 = 8;
      ANIM_ATTACK_5 = 9;
      ANIM_ATTACK_6 = 10;
      ANIM_SKILL = 19;
      ANIM_GUARD = 3;
      ANIM_JUMP = 4;
      ANIM_KNOCKBACK = 20;
      ANIM_FALL = 12;
      ANIM_SLIDE = 14;
      ANIM_ITEM = 13;
      ANIM_STUN = 22;
      ANIM_DEFEND = 11;
      ANIM_EVADE = 11;
      ANIM_COUNTER = 31;
      ANIM_WAIT = 31;
      ANIM_RETREAT = 28;
      ANIM_SPECIAL = 12;
      ANIM_HEAL = 12;
      ANIM_BLOCK = 13;
      ANIM_SWAP = 22;
      ANIM_CHARGE = 15;
      ANIM_READY = 17;
      ANIM_RELEASE = 21;
      ANIM_TAUNT = 18;
      ANIM_ENDURE = 16;
      ANIM_SELECT = 35;
      ANIM_START = 27;
      ANIM_STAND = 25;
      ANIM_STAND_ALT = 26;
   }

   /**
    * Another full rewrite of the same static animation table, with different indexes mainly for
    * the combo, slide and ladder states.
    */
   public void resetTunablesAlt() {
      ANIM_IDLE = 0;
      ANIM_DEAD = 0;
      ANIM_WALK = 1;
      ANIM_HURT = 26;
      ANIM_RUN = 2;
      ANIM_ATTACK_1 = 5;
      ANIM_ATTACK_2 = 6;
      ANIM_ATTACK_3 = 7;
      ANIM_ATTACK_4 = 28;
      ANIM_ATTACK_5 = 29;
      ANIM_ATTACK_6 = 30;
      ANIM_SKILL = 21;
      ANIM_GUARD = 3;
      ANIM_JUMP = 4;
      ANIM_KNOCKBACK = 22;
      ANIM_FALL = 12;
      ANIM_SLIDE = 27;
      ANIM_ITEM = 13;
      ANIM_STUN = 24;
      ANIM_DEFEND = 8;
      ANIM_EVADE = 9;
      ANIM_COUNTER = 10;
      ANIM_WAIT = 10;
      ANIM_RETREAT = 11;
      ANIM_SPECIAL = 12;
      ANIM_HEAL = 12;
      ANIM_BLOCK = 13;
      ANIM_SWAP = 22;
      ANIM_CHARGE = 14;
      ANIM_READY = 16;
      ANIM_RELEASE = 23;
      ANIM_TAUNT = 17;
      ANIM_ENDURE = 15;
      ANIM_SELECT = 35;
      ANIM_START = 33;
      ANIM_STAND = 31;
      ANIM_STAND_ALT = 32;
   }

   public void paint(Graphics graphics) {
      super.paint(graphics);
   }
}
