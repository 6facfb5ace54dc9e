/*
 * Base class for characters that move over a shared tile map. It keeps a position, a state and
 * facing, and per-frame horizontal and vertical step speeds that are changed each frame by an
 * acceleration term. Movement passes through moveHorizontal and moveVertical, which cut each step
 * short against tile sweeps on CollisionMover and against the entity lists on the GameManager
 * singleton, then apply it through setPosX or setPosY so that the view and the collision box stay
 * in step. The start/advance method pairs run scripted Record moves toward a target coordinate,
 * and processCommand walks a StepSequence of such records.
 */
package game;

import java.util.Vector;

import app.game.Bitmap;
import app.game.IntPoint;
import app.game.MathUtil;
import app.game.Rect;
import app.game.SpriteSheet;
import app.game.TileCursor;
import app.game.Utils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply update and onStateChanged. The static map must be assigned before any
 * coordinate helper or collision clamp runs, because they all read it.
 */
public abstract class Character
{
  // Horizontal facing (1 = left, 2 = right)
  public byte direction;
  // Previous facing direction
  private byte prevDirection;
  
  /**
   * Used only when isFast() is true: updateStepCounters then adds span minus this value to stepY
   * and applies no limit.
   */
  public static byte fastStep;
  /**
   * Tile map shared by every instance for cell/pixel conversion and collision sweeps.
   */
  public static TileMapView map;
  /**
   * Changed only through applyStateAndDirection, so onStateChanged always sees the old value here.
   */
  private byte state;
  private byte prevState;
  /**
   * May be null. setViewVisible, copyRect, paint and flushFrame check for null. setStateIfReady,
   * setAnimLeft/Right, snapToTile, resetToFrame and countdownRepeat use it directly, so they need
   * it set.
   */
  public TileCursor view;
  protected byte phase;
  protected short anchorX;
  public short anchorY;
  /**
   * Collision box whose offset follows posX/posY through shiftPosX/shiftPosY.
   */
  protected CollisionMover movement;
  /**
   * Stored as short. shiftPosX casts the int argument, so positions outside the short range wrap.
   */
  private short posX;
  private short posY;
  private short prevX;
  private short prevY;

  public boolean hidden;
  
  
  /**
   * Set whenever posX actually changes; this class never clears it.
   */
  public boolean dirtyX;
  public boolean dirtyY;
  
    
  /**
   * While true, flushFrame does not advance the animation. Setting it also zeroes frameCounter.
   */
  private boolean counterReset;    
  private int frameCounter;
  
  /**
   * Horizontal distance moved per frame. Its sign gives the direction.
   */
  private int stepX;
  private int stepY;
  private int prevStepX;
  private int prevStepY;
  /**
   * Horizontal acceleration added to stepX each frame by settleStep and advanceStepBy.
   */
  private int pending;
  /**
   * Vertical acceleration added to stepY by updateStepCounters and advanceLongBy.
   */
  private int span;
  
  /**
   * Upper cap on stepY in the non-fast branch of updateStepCounters.
   */
  private int limit;

  /**
   * Results of the last updateStepCounters: true when that axis was cut short.
   */
  protected boolean blockedX;
  protected boolean blockedY;

  private byte prevCommand;
  /**
   * Command 1 clears all motion and command 2 clears only pending (see setCommand).
   */
  private byte command;
  
  /**
   * Shared area that isInBounds tests against. Every instance reads the same rectangle.
   */
  private static Rect scratchRect;
  
  /**
   * paint draws only when this is true and hidden is false.
   */
  protected boolean visible;
  
  /**
   * Counts calls to countdownRepeat; applyCommandArgs resets it.
   */
  protected short repeatCount;

  public abstract void update();

  protected abstract void onStateChanged(byte newState, byte newDirection);
  
  public Character()
  {
    movement = new CollisionMover();
    visible = true;
  }
  
  public void setView(Image img, SpriteSheet sheet) { view = new TileCursor(img, sheet); }

  public void setViewSprite(Bitmap bitmap, SpriteSheet sheet) { view = new TileCursor(bitmap, sheet); }

  public void setViewVisible(boolean visible)
  {
    if (view != null) view.setVisible(visible);
  }

  public short getAnchorX() { return anchorX; }
  
  public short getAnchorY() { return anchorY; }

  public int getMotionX() { return movement.getCenterX(); }
  
  public int getMotionY() { return movement.getCenterY(); }

  public void setState(byte newState)
  {
    setStateAndDirection(newState, direction);
  }
  
  public void setDirection(byte newDirection)
  {
    setStateAndDirection(state, newDirection);
  }
  
  public void setStateAndDirection(byte newState, byte newDirection)
  {
    if (state == newState && direction == newDirection) return;
    applyStateAndDirection(newState, newDirection);
  }
  
  /**
   * onStateChanged runs before the fields are assigned, so overrides can compare old and new
   * values. The frame counter is reset on every real change.
   */
  protected void applyStateAndDirection(byte newState, byte newDirection)
  {
    onStateChanged(newState, newDirection);
    setCounterReset(true);
    prevDirection = direction;
    prevState = state;
    direction = newDirection;
    state = newState;
  }
  
  protected void setCounterReset(boolean value)
  {
    counterReset = value;
    if (counterReset) frameCounter = 0;
  }

  /**
   * Wraps back to 0 just below Integer.MAX_VALUE so that the increment never overflows to a
   * negative count.
   */
  protected void tickFrameCounter()
  {
    frameCounter++;
    if (frameCounter >= 2147483637) frameCounter = 0;
  }
  
  protected boolean getCounterReset() { return counterReset; }

  protected int getFrameCounter() { return frameCounter; }
  
  public void setStep(int x, int y)
  {
    setStepX(x);
    setStepY(y);
  }

  /**
   * The old value is kept so handleState can check what the speed was before the latest change.
   */
  public void setStepX(int step)
  {
    prevStepX = stepX;
    stepX = step;
  }

  public void setStepY(int step)
  {
    prevStepY = stepY;
    stepY = step;
  }

  public final int getStepX() { return stepX; }

  public final int getStepY() { return stepY; }

  public int getPrevStepY() { return prevStepY; }

  public void setPending(int value) { pending = value; }

  public void setSpan(int value) { span = value; }

  public final int getPending() { return pending; }

  public final int getSpan() { return span; }

  /**
   * Command 1 zeroes both steps, pending and span. Command 2 zeroes pending only. Any other value
   * is just recorded.
   */
  public void setCommand(byte value)
  {
    switch (value)
    {
    case 1:
      setStep(0, 0);
      pending = 0;
      span = 0;
      break;
    case 2:
      pending = 0;
    }

    prevCommand = command;
    command = value;
  }

  public byte getCommand() { return command; }

  public boolean isBlocked() { return false; }

  /**
   * Horizontal offset is signed by facing and stepY becomes -speed. Example: facing 1, distance 5,
   * speed 8 gives stepX -5, stepY -8, command 2.
   */
  public void moveAlong(int distance, int speed)
  {
    int offset = applyDirection(distance, getDirection());
    moveTo(offset, -speed);
  }

  protected void moveAgainst(int distance, int speed)
  {
    int offset = applyDirection(distance, getDirection());
    moveTo(-offset, -speed);
  }

  /**
   * pending gets the sign opposite to the offset, so settleStep slows the step down to zero. A
   * distance of 0 or less does nothing.
   */
  protected void moveLimited(int distance, int speed)
  {
    if (distance > 0)
    {
      int offset = applyDirection(distance, getDirection());
      applyStep(offset, (offset > 0) ? -speed : speed);
    }
  }
  
  /**
   * Like moveLimited, but in an explicit direction rather than the current facing.
   */
  public void moveStep(byte dir, int distance, int speed)
  {
    if (distance > 0)
    {
      int offset = applyDirection(distance, dir);
      applyStep(offset, (offset > 0) ? -speed : speed);
    }
  }

  /**
   * Moves one pixel toward larger y, then issues command 2 with zero steps, which also clears
   * pending.
   */
  protected void nudgeDown()
  {
    setPosY(posY + 1);
    moveTo(0, 0);
  }

  /**
   * When the speed before the last change was negative: a vertical block zeroes stepY, and once
   * stepY is no longer negative an idleState character switches to move. Otherwise a horizontal
   * block zeroes stepX and sets move unless paused, and a vertical block issues command 1, sets
   * fallState unless paused, and calls finishFrame.
   */
  protected void handleState(byte idleState, byte move, byte fallState)
  {
    byte current = getState();
    if (getPrevStepY() < 0)
    {
      if (blockedY) setStepY(0);
      if (getStepY() >= 0 && current == idleState)
      {
        setState(move);
      }
    }
    else
    {
      if (blockedX)
      {
        setStepX(0);
        if (!isPaused() && current != move)
        setState(move);
      }

      if (blockedY)
      {
        setCommand((byte)1);
        if (!isPaused()) setState(fallState);
        finishFrame();
      }
    }
  }

  /**
   * onFinish runs only when canFinish returns false. With the default canFinish nothing happens.
   */
  protected void finishFrame()
  {
    if (canFinish()) return;
    onFinish();
  }

  protected boolean canFinish() { return true; }

  protected void onFinish()
  {
  }

  protected boolean isPaused() { return false; }

  protected void setSpanLimit(int span, int limit)
  {
    this.span = span;
    this.limit = limit;
  }

  protected void moveTo(int stepX, int stepY)
  {
    setCommand((byte)2);
    setStep(stepX, stepY);
  }

  /**
   * The vertical move uses the speed at the start of the frame plus half of span, which averages
   * the old and new speeds. Example: stepY 4, span 2, limit 10 moves 5 and leaves stepY 6. At
   * stepY 10 it moves 11 and stepY stays capped at 10. Both moves use the speeds read before the
   * update.
   */
  protected void updateStepCounters()
  {
    int startStepY = this.getStepY();
    int startStepX = this.getStepX();
    
    int moveY = startStepY + (this.span >> 1);
    
    if (isFast()) this.setStepY(this.getStepY() + (this.span - fastStep));
    else
    {
      int nextStepY = startStepY + this.span;
      int stepLimit = this.limit;
      this.setStepY((nextStepY > stepLimit) ? stepLimit : nextStepY);
    }

    // Phase 1 selects clampStep for the tile check.
    this.blockedX = this.moveHorizontal(startStepX, 1);

    this.blockedY = this.moveVertical(moveY, 1);
  }

  protected boolean isFast() { return false; }

  /**
   * Returns true when the move was shortened. Each check gives the distance it allows; the minimum
   * (moving positive) or maximum (moving negative) picks the most restrictive one. Example:
   * distance 8, tiles allow 5, an actor allows 3, so the character moves 3 and the method returns
   * true.
   */
  public boolean moveHorizontal(int distance, int phase)
  {
    if (distance == 0) return false;

    // With phase 1 and command 1, probeDirection may first shift the character one cell up or
    // down.
    if (phase == 1 && getCommand() == 1)
    {
      switch (probeDirection(distance))
      {
      case 1:
        moveByDelta(0, -map.getCellHeight());
        break;
      case 2:
        moveByDelta(0, map.getCellHeight());
      }
    }

    GameManager gc = GameManager.getInstance();

    int result = distance;
    // Phases other than 1 or 2 make this 0, which cuts the move to zero.
    int dirCheck = computeCost(phase, distance);
    int mapCheck = clampAgainstActors(gc.mapEntities, distance);
    int entityCheck = clampAgainstActors(gc.actors, distance);
    int overlapCheck = clampAgainstActors(gc.overlapEntities, distance);

    if (distance > 0) result = MathUtil.min(new int[] {distance, dirCheck, mapCheck, entityCheck, overlapCheck});
    else result = MathUtil.max(new int[] {distance, dirCheck, mapCheck, entityCheck, overlapCheck});
    
    addPosX(result);
    return result != distance;
  }

  /**
   * Vertical counterpart of moveHorizontal. clampWide (mask 128) always applies, and phase picks
   * clampFast, clampSlow or clampDefault. Any other phase yields 0 and therefore no move.
   */
  protected boolean moveVertical(int distance, int phase)
  {
    if (distance == 0) return false;

    GameManager gc = GameManager.getInstance();

    int result = distance;
    int restrictCheck = clampWide(distance);
    int stepCheck = computeStep(phase, distance);
    int mapCheck = clampAgainstObjects(gc.mapEntities, distance);
    int entityCheck = clampAgainstObjects(gc.actors, distance);
    int overlapCheck = clampAgainstObjects(gc.overlapEntities, distance);

    if (distance > 0) result = MathUtil.min(new int[] { distance, restrictCheck, stepCheck, mapCheck, entityCheck, overlapCheck });
    else result = MathUtil.max(new int[] { distance, restrictCheck, stepCheck, mapCheck, entityCheck, overlapCheck });
    
    addPosY(result);
    return result != distance;
  }

  private int computeCost(int phase, int stepX)
  {
    int result = 0;
    switch (phase)
    {
    case 1:
      result = clampStep(stepX);
      break;
    case 2:
      result = clampAuto(stepX);
    }

    return result;
  }

  public int computeStep(int phase, int distance)
  {
    int result = 0;
    switch (phase)
    {
    case 1:
      result = clampFast(distance);
      break;
    case 2:
      result = clampSlow(distance);
      break;
    case 3:
      result = clampDefault(distance);
    }

    return result;
  }

  // Returns 1 when a step up lies ahead, 2 when a step down lies ahead, 0 otherwise
  protected byte probeDirection(int dx)
  {
    // Checks the cell just beyond the leading edge of the collision box, one pixel below its
    // bottom.
    Rect br = getCurrentRect();

    int px = dx > 0 ? br.x + br.width + 1 : br.x - 1;
    int py = br.y + br.height + 1;
    int col0 = map.toCellX(px);
    int row0 = map.toCellY(py);

    // Returns 1 when the cell above that row has flag 4 and the cell two above has flag 1.
    if (map.getTileFlags(col0, row0 - 1, 4) == 4 && map.getTileFlags(col0, row0 - 2, 1) == 1) return 1;

    // The second probe uses the column one pixel inside the leading edge.
    px = dx > 0 ? br.x + br.width - 1 : br.x + 1;
    py = br.y + br.height + 1;
    col0 = map.toCellX(px);
    row0 = map.toCellY(py);

    // Returns 2 when this cell has flag 1 and the neighbour on the trailing side has flag 4.
    if (dx > 0)
    {
      if (map.getTileFlags(col0, row0, 1) == 1 && map.getTileFlags(col0 - 1, row0, 4) == 4) return 2;
    }
    else
    {
      if (map.getTileFlags(col0, row0, 1) == 1 && map.getTileFlags(col0 + 1, row0, 4) == 4) return 2;
    }

    return 0;
  }

  /**
   * Positive dx sweeps with tileMask and negative dx sweeps with ySpan. Every caller passes the
   * same value for both, and zero returns unchanged.
   */
  protected int clampForward(int dx, int ySpan, int tileMask)
  {
    int result = dx;
    if (dx > 0)
      result = movement.sweepCenterX(dx, map, tileMask);
    else if (dx < 0)
      result = movement.sweepMovedX(dx, map, ySpan);

    return result;
  }

  /**
   * Vertical sweep with the same sign dispatch as clampForward.
   */
  protected int clampTo(int dx, int ySpan, int tileMask)
  {
    int result = dx;
    if (dx > 0)
      result = movement.sweepColY(dx, map, tileMask);
    else if (dx < 0)
      result = movement.sweepRowY(dx, map, ySpan);

    return result;
  }

  /**
   * The value from getDefaultSpeed doubles as the tile mask, so overriding it changes which tiles
   * block.
   */
  protected int clampStep(int dx)
  {
    int speed = getDefaultSpeed();
    return clampForward(dx, speed, speed);
  }

  protected int clampAuto(int dx)
  {
    int mask = 6;
    return clampForward(dx, mask, mask);
  }

  protected int clampSlow(int dx)
  {
    int mask = 6;
    return clampTo(dx, mask, mask);
  }

  /**
   * Adds the 0x20 bit to the default mask for this sweep.
   */
  protected int clampFast(int dx)
  {
    return clampTo(dx, getDefaultSpeed(), getDefaultSpeed() | 0x20);
  }

  protected int clampDefault(int dx)
  {
    int defaultSpeed = getDefaultSpeed();
    return clampTo(dx, defaultSpeed, defaultSpeed);
  }

  protected int clampWide(int dx)
  {
    int mask = 128;
    return clampTo(dx, mask, mask);
  }

  protected boolean isBlockedAhead()
  {
    // Uses the same mask as clampFast.
    return movement.findCurrentHit(map, getDefaultSpeed() | 0x20) != 0;
  }

  protected int getDefaultSpeed() { return 70; }
  
  protected void applyStep(int stepX, int pending)
  {
    setStepX(stepX);
    this.pending = pending;
  }

  /**
   * Acts only when pending opposes stepX. Example: stepX 6, pending -2 moves 6, then 4, then 2;
   * the next sum, 0, is no longer positive, so resetStep clears both.
   */
  protected void settleStep()
  {
    boolean expandLeft = (this.pending > 0 && this.stepX < 0);
    boolean expandRight = (this.pending < 0 && this.stepX > 0);

    if ((expandLeft) || (expandRight))
    {
      this.moveHorizontal(this.stepX, 1);

      int next = this.stepX + this.pending;
      if (((expandLeft) && (next < 0)) || ((expandRight) && (next > 0))) {
        this.setStepX(next);
      } else
        this.resetStep();
    }
  }

  protected void resetStep()
  {
    this.pending = 0;
    this.setStepX(0);
  }

  /**
   * Only the magnitude of distance is used. Direction 1 makes it negative and any other value
   * positive. Example: -5 with direction 2 gives 5.
   */
  public static int applyDirection(int distance, byte direction)
  {
    int signed = MathUtil.abs(distance);
    return (direction == 1) ? -signed : signed;
  }

  public void setPosition(int x, int y)
  {
    setPosX(x);
    setPosY(y);
  }

  /**
   * The early return keeps dirtyX from being set when nothing changed.
   */
  public void setPosX(int x)
  {
    if (posX == x) return;

    shiftPosX(x);
    dirtyX = true;
  }

  public void setPosY(int y)
  {
    if (posY == y) return;

    shiftPosY(y);
    dirtyY = true;
  }
  
  /**
   * Keeps the sprite column and the collision box offset in step with the position and records the
   * previous x.
   */
  protected void shiftPosX(int x)
  {
    prevX = posX;
    posX = ((short)x);
    if (view != null) view.setCol(x);
    movement.setOffsetX(x);
  }
  
  protected void shiftPosY(int y)
  {
    prevY = posY;
    posY = ((short)y);
    if (view != null) view.setRow(y);
    movement.setOffsetY(y);
  }

  public boolean getHidden() { return hidden; }

  public void setHidden(boolean value) { hidden = value; }
  
  /**
   * Switches only on the last animation step. view must not be null.
   */
  public void setStateIfReady(byte newState) 
  {
    if (view.isLastStep()) setState(newState); 
  }
  
  public void setGridPosition(int col, int row)
  {
    setPosition(toWorldX(col), toWorldY(row));
  }

  /**
   * Horizontal centre of the column: its pixel edge plus half a cell width.
   */
  public static int toWorldX(int col)
  {
    return map.toPixelX(col) + (map.getCellWidth() >> 1);
  }

  /**
   * Pixel edge of the following row, so the y value sits on the bottom of the given row.
   */
  public static int toWorldY(int row)
  {
    return map.toPixelY(row + 1);
  }

  public static IntPoint gridToPoint(int col, int row)
  {
    int x = toWorldX(col);
    int y = toWorldY(row);
    return new IntPoint(x, y);
  }

  public final int getPosX() { return posX; }

  public final int getPosY() { return posY; }

  public final short getPrevX() { return prevX; }
  
  // Stores the given rectangle grown by 16 pixels on every side
  public static final void setScratchBounds(Rect rect)
  {
    // Writes into the shared static rectangle. Call it before isInBounds checks. Example: (0, 0,
    // 240, 320) becomes (-16, -16, 272, 352).
    scratchRect.x = (rect.x - 16);
    scratchRect.y = (rect.y - 16);
    scratchRect.width = (rect.width + 32);
    scratchRect.height = (rect.height + 32);
  }

  public boolean isInBounds()
  {
    Rect bounds = getBoundsRect();
    return bounds.intersects(scratchRect);
  }

  public int getScreenX() { return map.getCursor().toScreenX(posX); }

  public int getScreenY() { return map.getCursor().toScreenY(posY); }

  public void moveByDelta(int dx, int dy)
  {
    addPosX(dx);
    addPosY(dy);
  }

  /**
   * A zero delta returns at once, so no position change is recorded.
   */
  public void addPosX(int d)
  {
    if (d == 0) return;

    setPosX(posX + d);
  }

  public void addPosY(int d)
  {
    if (d == 0) return;

    setPosY(posY + d);
  }

  public byte getState() { return state; }

  public byte getPrevState() { return prevState; }

  public byte getDirection() { return direction; }

  /**
   * At or right of the other character this gives direction 1, which applyDirection turns into
   * negative x, toward it.
   */
  public void faceTowardsActor(Character who)
  {
    setDirection((getPosX() >= who.getPosX()) ? (byte)1 : (byte)2);
  }

  /**
   * Uses the other character's facing, not the positions: the result is the opposite of it.
   */
  public void faceAwayFrom(Character who)
  {
    setDirection((who.getDirection() == 1) ? (byte)2 : (byte)1);
  }

  /**
   * True when facing toward the other. Example: at x 10, other at 20, facing 2 gives true.
   */
  public boolean isAheadOf(Character who)
  {
    if (getPosX() <= who.getPosX() ? getDirection() == 2 : getDirection() == 1) {
      return true;
    }

    return false;
  }

  /**
   * Swaps 1 with 2 and 3 with 4. Any other value gives 0.
   */
  public static byte oppositeDirection(byte direction)
  {
    byte result = 0;
    if (direction == 1) result = 2;
    else if (direction == 2) result = 1;
    else if (direction == 3) result = 4;
    else if (direction == 4) result = 3;
    return result;
  }

  /**
   * Scales the offset to about speed in length, truncating. Example: (0,0) to (3,4) at speed 10
   * has length 5 and gives (6,8).
   */
  public static IntPoint directionVector(int startX, int startY, int targetX, int targetY, int speed)
  {
    int dx = targetX - startX;
    int dy = targetY - startY;
    if (dx == 0 && dy == 0) return new IntPoint(0, 0);

    int length = (int) MathUtil.sqrt((long) (dx * dx + dy * dy));
    if (length == 0) return new IntPoint(0, 0);

    int nx = dx * speed / length;
    int ny = dy * speed / length;
    return new IntPoint(nx, ny);
  }

  public Rect getCurrentRect() { return movement.getCurrentBox(); }

  public Rect getBoundsRect() { return movement.getCurrentBox(); }

  /**
   * A null source leaves dst untouched. Otherwise the copy is transformed by the current tile and
   * then moved to world position.
   */
  protected void copyRect(Rect src, Rect dst)
  {
    if (src == null) return;

    dst.set(src);

    if (view != null) dst.transform(view.getTile());

    dst.translate(posX, posY);
  }

  protected int alignToActor(Character other, int dx)
  {
    int result = dx;

    if (dx > 0)
      result = movement.clampCenterX(other.movement, dx);
    else if (dx < 0) {
      result = movement.clampMovedX(other.movement, dx);
    }
    return result;
  }

  protected int alignToActorBack(Character other, int dx)
  {
    int result = dx;

    if (dx > 0)
      result = movement.clampColY(other.movement, dx);
    else if (dx < 0) {
      result = movement.clampRowY(other.movement, dx);
    }
    return result;
  }

  /**
   * Left is probed first, so it wins when both sides hit. Returns -1 when neither does.
   */
  protected int chooseAxis()
  {
    int probeRange = getDefaultCost();
      
    int leftHit = movement.hitTestLeft(map, probeRange);
    if (leftHit != 0) return 1;
    
    int rightHit = movement.hitTestRight(map, probeRange);
    if (rightHit != 0) return 2;

    return -1;
  }

  /**
   * Walks the list backward and keeps the candidate with the smallest magnitude. Type 8 skips the
   * in-bounds check, types 1 to 3 are ignored when passable, and type 9 is ignored when destroyed
   * or dying. Elements must be ScriptedEvent.
   */
  protected int clampAgainstActors(Vector actors, int dx)
  {
    int result = dx;
    int i = actors.size();

    while (--i >= 0)
    {
      ScriptedEvent actor = (ScriptedEvent)actors.elementAt(i);
      short type = actor.getActionType();
      boolean isBlocking = true;
      if (type == 8) isBlocking = false;

      if (isBlocking && !actor.isInBounds()) continue;
      if (type == 1 || type == 2 || type == 3)
      {
        if (actor.isPassable()) continue;
      }
      if ((type == 9) && ((actor.isDestroyed()) || (actor.isDying()))) continue;

      int candidate = alignToActor(actor, dx);
      if (MathUtil.abs(candidate) < MathUtil.abs(result))
        result = candidate;
    }

    return result;
  }

  /**
   * Same filtering as clampAgainstActors, except that types 1, 2, 3 and 6 bypass the in-bounds
   * check, and clamping is vertical.
   */
  protected int clampAgainstObjects(Vector objects, int dx)
  {
    int result = dx;
    int i = objects.size();

    while (--i >= 0)
    {
      ScriptedEvent o = (ScriptedEvent)objects.elementAt(i);
      short type = o.getActionType();
      boolean isBlocking = true;
      if ((type == 1) || (type == 2) || (type == 3) || (type == 6)) {
        isBlocking = false;
      }

      if (isBlocking && !o.isInBounds()) continue;
      if ((type == 1) || (type == 2) || (type == 3))
      {
        if (o.isPassable()) continue;
      }
      if ((type == 9) && ((o.isDestroyed()) || (o.isDying()))) continue;

      int candidate = alignToActorBack(o, dx);
      if (MathUtil.abs(candidate) < MathUtil.abs(result))
        result = candidate;
    }

    return result;
  }

  /**
   * Returns the first entry in list order that passes the filters and whose column overlaps, or
   * null. There is no in-bounds check here.
   */
  protected ScriptedEvent findFirstValid(Vector triggers)
  {
    for (int i = 0; i < triggers.size(); i++)
    {
      ScriptedEvent t = (ScriptedEvent)triggers.elementAt(i);
      short type = t.getActionType();

      if (((type == 1) || (type == 2) || (type == 3)) && (t.isPassable()))
        continue;
      if ((type == 9) && ((t.isDestroyed()) || (t.isDying()))) {
        continue;
      }

      if (isReachable(t)) return t;
    }

    return null;
  }

  public boolean isReachable(Character ai) {
    return movement.colOverlaps(ai.movement);
  }

  protected boolean canReach(Character ai)
  {
    return movement.overlaps(ai.movement);
  }

  /**
   * Elements must be Character. Returns at the first overlap.
   */
  protected boolean anyReachable(Vector items)
  {
    int size = items.size();

    for (int i = 0; i < size; i++) {
      if (canReach((Character)items.elementAt(i)))
        return true;
    }
    return false;
  }

  protected int getClearance(int range)
  {
    return movement.hitTestCurrent(map, range);
  }

  private int getDefaultCost() { return 6; }

  /**
   * Works on a new Rect built from the box. Returns true only when neither the box shifted by dx
   * nor the same box one cell lower hits mask 102.
   */
  protected boolean isDropAhead(int dx)
  {
    Rect br = getCurrentRect();

    Rect test = new Rect(br);
    int mask = 102;

    test.translate(dx, 0);
    boolean ok1 = CollisionMover.findFirstHit(test, map, mask) == 0;

    test.translate(0, map.getCellHeight());
    boolean ok2 = CollisionMover.findFirstHit(test, map, mask) == 0;

    return (ok1) && (ok2);
  }

  /**
   * States 1 and 5 select tile and transform 2, anything else 0. View and box are updated together
   * so they match.
   */
  protected void setAnimLeft(byte state)
  {
    int phase = 0;
    if ((state == 1) || (state == 5)) phase = 2;
    this.view.setTile(phase);
    this.movement.setTransform(phase);
  }

  /**
   * Mirror of setAnimLeft for values 2 and 6.
   */
  protected void setAnimRight(byte animType)
  {
    int phase = 0;
    if ((animType == 2) || (animType == 6)) phase = 2;
    this.view.setTile(phase);
    this.movement.setTransform(phase);
  }

  public void paint(Graphics g)
  {
    if (hidden) return;
    if (!visible) return;

    if (view != null)
    {
      int sx = getScreenX();
      int sy = getScreenY();
      view.drawAt(g, sx, sy);
    }
  }

  public boolean overlapsRect(Rect rect)
  {
    Rect br = movement.getCurrentBox();
    return rect.intersects(br);
  }

  protected static boolean overlaps(Character ai, Rect rect)
  {
    Rect br = ai.movement.getCurrentBox();
    return rect.intersects(br);
  }

  /**
   * -1 means the current tile. The box height is reduced by one pixel.
   */
  protected void snapToTile(int tileIndex)
  {
    int index = tileIndex == -1 ? this.view.getTileAt() : tileIndex;
    Rect rect = this.view.map.getFrameBox(index, 0);
    rect.height -= 1;
    this.movement.setBox(rect);
  }

  protected void resetToFrame()
  {
    int tile = this.view.getTileAt();
    Rect rect = this.view.map.getFrameBounds(tile);
    this.movement.setBox(rect);
  }

  /**
   * Applies flags as damage to actor when the two rectangles intersect, and reports whether they
   * did.
   */
  public boolean tryMove(BaseActor actor, Rect marker, Rect query, int flags)
  {
    boolean result = false;
    if (marker.intersects(query))
    {
      actor.takeDamage(flags);
      result = true;
    }
    return result;
  }

  public boolean tryMoveTo(BaseActor actor, Rect marker, int flags)
  {
    return tryMove(actor, marker, actor.getCurrentRect(), flags);
  }

  /**
   * Skipped when the actor cannot act. With stagger the actor turns opposite to this character's
   * facing, then it is pushed the opposite way to its facing, slowing through pending. Example:
   * this faces 2, so the actor faces 1 and is pushed toward 2.
   */
  public void notifyArea(BaseActor actor, int distance, boolean stagger)
  {
    if (!actor.canAct()) return;
    
    if (stagger) actor.faceAwayFrom(this);
    if (distance > 0)
    {
      byte awayDir = oppositeDirection(actor.getDirection());
      actor.moveStep(awayDir, distance, GameManager.knockbackSpeed);
    }
  }
  
  protected void setLinkValue(short linkType, short index, short value)
  {
    // A type or index of zero or less does nothing.
    if (linkType <= 0 || index <= 0) return;
    
    ScriptedEvent ev = GameManager.getInstance().findEvent((byte)linkType, index);
    if (ev != null) ev.triggerIfMatch(value); 
  }

  protected EnemyActor spawnDrop(int tableId)
  {
    return spawnDropAt(tableId, movement.getCenterX(), movement.getCenterY());
  }

  /**
   * Returns null when there is no table or the picked index is invalid. The spawned enemy copies
   * this character's facing.
   */
  protected EnemyActor spawnDropAt(int tableId, int posX, int posY)
  {
    EnemyActor result = null;
    
    WeightedTable groups = GameManager.getInstance().getSpawnTable(tableId);
    if (groups != null)
    {
      int index = groups.pickIndex();
      if (groups.isValidIndex(index)) {
        int enemyType = groups.getValue(index);
        byte dir = getDirection();
        result = GameManager.getInstance().spawnEnemy(enemyType, posX, posY, dir);
      }
    }
    return result;
  }
    
  /**
   * A slot of zero or less ends the sequence at once. On the call that starts a record the local
   * status is still 0, so canContinue is first consulted on the next call. On advance the cursor
   * jumps to level, and a level outside 0..size-1 ends the sequence. Example: level 3 in a queue
   * of 5 moves the cursor to 3.
   */
  protected boolean processCommand(StepSequence queue)
  {
    boolean finished = false;
    Record cmd = queue.getCurrent();
    
    if (cmd.slot <= 0) return true;
    
    byte status = queue.getState();
    if (status == 0)
    {
      onCommandStart(cmd);
      queue.markRunning();
    }
    
    boolean advance = false;
    if (status == 1) advance = canContinue(cmd);
    
    Record next = queue.getCurrent();
    if ((cmd.slot == next.slot) && (advance))
    {
      queue.markFinished();
      
      short level = cmd.level;
      if ((level >= 0) && (level < queue.size())) queue.setCursor(level);
      else finished = true;
    }
    
    return finished;
  }
  
  public void onCommandStart(Record cmd)
  {
  }
  
  public boolean canContinue(Record record)
  {
    return true;
  }
  
  /**
   * Advances the animation only when neither the counter reset nor the argument is set.
   */
  protected void flushFrame(boolean reset)
  {
    if ((!getCounterReset()) && (!reset) && (view != null))
    {
      view.nextStep();
    }
  }
  
  /**
   * data[0] of 0 keeps the state. data[1] of -1 keeps the facing and -2 reverses it.
   */
  protected void applyCommandArgs(Record record)
  {
    byte newState = (byte)record.data[0];
    byte keepState = getState();
    if (newState == 0) newState = keepState;
    
    byte goal = (byte)record.data[1];
    byte keepDir = getDirection();
    if (goal == -1) goal = keepDir;
    else if (goal == -2) goal = oppositeDirection(keepDir);
    
    setStateAndDirection(newState, goal);
    repeatCount = 0;
  }
  
  /**
   * data[2] of -1 waits for the last animation step, 0 finishes at once, and n finishes on the nth
   * call. Example: 3 returns true on the third call.
   */
  protected boolean countdownRepeat(Record record)
  {
    int count = record.data[2];
    if (count == -1)
    {
      if (view.isLastStep()) return true;
      
    }
    else if (count == 0) { return true;
    }
    else if (++repeatCount >= count) { return true;
    }
    return false;
  }
  
  /**
   * data holds target x, speed, acceleration, a flag that signs both toward the target, and a
   * collide flag. data[5] receives the direction. Example: x 100, target 40, speed 5, acceleration
   * 1 with the flag gives stepX -5, pending -1.
   */
  protected void startStep(Record record)
  {
    int start = getPosX();
    int destX = record.data[0];
    int speed = record.data[1];
    int curve = record.data[2];
    boolean forward = destX >= start;
    
    record.data[5] = Record.boolToInt(forward);
    if (Record.intToBool(record.data[3]))
    {
      speed = MathUtil.abs(speed);
      curve = MathUtil.abs(curve);
      if (!forward)
      {
        speed = -speed;
        curve = -curve;
      }
    }
    setStepX(speed);
    setPending(curve);
  }
  
  protected boolean advanceStep(Record record)
  {
    return advanceStepBy(record.data[0], 
      Record.intToBool(record.data[4]), 
      Record.intToBool(record.data[5]));
  }
  
  /**
   * Moves by the current step, snaps to amount once it is reached or passed, then adds the
   * acceleration. Example: from 100 stepping -5 then -6, it stops at exactly 40 when a step would
   * pass it.
   */
  protected boolean advanceStepBy(int amount, boolean collide, boolean forward)
  {
    int speed = getStepX();
    int curve = getPending();
    if (collide) moveHorizontal(speed, 1);
    else addPosX(speed);
    int speedNext = speed + curve;
    
    int position = getPosX();
    boolean done = false;
    if (forward)
    {
      if (position >= amount)
      {
        done = true;
        position = amount;
      }
    }
    else if (position <= amount)
    {
      done = true;
      position = amount;
    }
    setPosX(position);
    setStepX(speedNext);
    return done;
  }
  
  /**
   * Vertical counterpart of startStep, using stepY and span.
   */
  protected void startLongStep(Record record)
  {
    int start = getPosY();
    int destY = record.data[0];
    int speed = record.data[1];
    int curve = record.data[2];
    boolean forward = destY >= start;
    
    record.data[5] = Record.boolToInt(forward);
    if (Record.intToBool(record.data[3]))
    {
      speed = MathUtil.abs(speed);
      curve = MathUtil.abs(curve);
      if (!forward)
      {
        speed = -speed;
        curve = -curve;
      }
    }
    setStepY(speed);
    setSpan(curve);
  }
  
  protected boolean advanceLong(Record record)
  {
    return advanceLongBy(record.data[0], 
      Record.intToBool(record.data[4]), 
      Record.intToBool(record.data[5]));
  }
  
  /**
   * Vertical counterpart of advanceStepBy.
   */
  protected boolean advanceLongBy(int amount, boolean collide, boolean forward)
  {
    int speed = getStepY();
    int curve = getSpan();
    if (collide) moveVertical(speed, 1);
    else addPosY(speed);
    int speedNext = speed + curve;
    
    int position = getPosY();
    boolean done = false;
    if (forward)
    {
      if (position >= amount)
      {
        done = true;
        position = amount;
      }
    }
    else if (position <= amount)
    {
      done = true;
      position = amount;
    }
    setPosY(position);
    setStepY(speedNext);
    return done;
  }
  
  /**
   * Builds the three-entry data that startCommand and advanceOnward read: state, target x,
   * distance.
   */
  public Record newCommand(short cmd, byte state, int goalX, int distance)
  {
    Record record = new Record(cmd);
    record.data = new int[3];
    record.data[0] = state;
    record.data[1] = goalX;
    record.data[2] = distance;
    return record;
  }
  
  protected void startCommand(Record record)
  {
    byte state = (byte)record.data[0];
    int start = getPosX();
    int goal = record.data[1];
    int distance = record.data[2];
    // Faces 2 when the target is at or beyond the start, 1 otherwise.
    byte dir = start <= goal ? (byte)2 : (byte)1;
    int stepX = applyDirection(distance, dir);
    
    setStateAndDirection(state, dir);
    setStepX(stepX);
    // Zero acceleration keeps the speed constant until advanceOnward reaches the target.
    setPending(0);
  }
  
  protected boolean advanceOnward(Record record)
  {
    // Always collides, and takes the direction from the facing set by startCommand.
    return advanceStepBy(record.data[1], true, getDirection() == 2);
  }
  
  protected boolean isReady()
  {
    return getClearance(getDefaultCost()) != 0;
  }
  
  public void emitParticles(int count)
  {
    // The random value multiplies count, and values of 16 and above select large particles.
    int rnd = Utils.randomInRange(10, 21);
    int total = rnd * count;
    boolean large = rnd >= 16;
    IntPoint spawn = getSpriteBox();
    GameManager.getInstance().spawnParticles(total, 
      spawn.x, spawn.y, large);
  }
  
  protected IntPoint getSpriteBox()
  {
    IntPoint spawn = new IntPoint();
    spawn.x = getPosX();
    // posY minus the box height is the top of the box. The point sits 8 pixels below that.
    spawn.y = (getPosY() - getCurrentRect().height + 8);
    return spawn;
  }
  
  static { scratchRect = new Rect();
  }
}
