package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.game.Rect;

/**
 * A mechanism of the map: a gate or door (types 1-3, blocking until open), a platform (6),
 * a moving platform (7), a switch (8), a breakable crate (9) or a ladder (30).
 * Events answer by their link value: a switch, an item or an enemy's death names a link,
 * and every event of that link opens (gates), starts (moving platforms) or breaks (crates).
 */
public class ScriptedEvent extends Character
{
  private static final int HITS = 3;
  private static final int BREAK_FRAMES = 5;

  private short actionType;
  private int id;
  private short link;
  // gates: open (passable); switches: used
  private boolean open;
  // moving platforms: moving, and carrying the player this frame
  private boolean running;
  private boolean carrying;
  // crates: hits left, then frames of breaking
  private int life;
  private int breakTicks;
  private int width;
  private int height;
  private int homeX;
  private short travel;
  private short speed;

  // type, id, x, y (pixels, the foot), width, height, link value, travel, speed
  public void load(DataInputStream in) throws IOException
  {
    actionType = in.readShort();
    id = in.readShort();
    setPosition(in.readShort(), in.readShort());
    width = in.readShort();
    height = in.readShort();
    link = in.readShort();
    travel = in.readShort();
    speed = in.readShort();
    // The box is centred on x and rises from the foot. For example, width 16 and height 32 give
    // the box (-8, -32, 16, 32).
    movement.setCurrentBox(-width / 2, -height, width, height);
    homeX = getPosX();
    direction = 2;
    // A crate breaks on its third hit.
    life = HITS;
  }

  public short getActionType() { return actionType; }

  public int getId() { return id; }

  public boolean isPassable() { return open; }

  /**
   * A broken crate is dying while its break frames count down. Once they reach zero it is
   * destroyed.
   */
  public boolean isDying() { return life <= 0 && breakTicks > 0; }

  public boolean isDestroyed() { return life <= 0 && breakTicks <= 0; }

  // An event of this link value answers (a switch, an item, an enemy's death, a script).
  public boolean triggerIfMatch(short value)
  {
    // A link of zero or below never answers, so such an event only opens by hand or by being used.
    if (link <= 0 || value != link) return false;
    if (actionType == 7) running = true;
    else if (actionType == 9) breakOpen();
    else open = true;
    return true;
  }

  // The player struck a switch: every event of its link answers.
  public void notifyWorld()
  {
    open = true;
    GameManager.getInstance().fireTrigger(link);
  }

  // The player pushed a door: one with no link opens by hand; the others wait for their link.
  public void fireAction()
  {
    if (link <= 0) open = true;
  }

  // The player uses a switch: once.
  public boolean tryTrigger()
  {
    // For a switch, open also means used, so a second use does nothing and fires nothing.
    if (open) return false;
    notifyWorld();
    return true;
  }

  // A crate is hit.
  public void takeHit()
  {
    // The decrement only happens while life is above zero, so hits after the break do not call
    // breakOpen again.
    if (life > 0 && --life == 0) breakOpen();
  }

  private void breakOpen()
  {
    life = 0;
    breakTicks = BREAK_FRAMES;
  }

  // A moving platform starts when stepped on, and carries who stands on it.
  public void enable() { running = true; }

  public void onStepped() { carrying = true; }

  private int getTop() { return getCurrentRect().y; }

  private boolean isAlongside(Unit unit) { return Math.abs(unit.getPosX() - getPosX()) <= width / 2; }

  private static int feetOf(Unit unit)
  {
    Rect r = unit.getCurrentRect();
    return r.y + r.height;
  }

  // A ladder: the unit stands at its top.
  public boolean isOverlappingTop(Unit unit)
  {
    // Feet within 4 pixels of the top count as standing at it.
    return isAlongside(unit) && Math.abs(feetOf(unit) - getTop()) <= 4;
  }

  // A ladder: the unit is at it, below its top.
  public boolean isOverlappingBottom(Unit unit)
  {
    int feet = feetOf(unit);
    // The feet must be more than 4 pixels below the top, and the unit's head must not be below the
    // foot of the ladder.
    return isAlongside(unit) && feet > getTop() + 4 && feet - unit.getCurrentRect().height <= getPosY();
  }

  public void attach(Unit unit)
  {
    unit.setPosX(getPosX());
  }

  public void update()
  {
    if (breakTicks > 0) breakTicks--;
    if (actionType == 7 && running)
    {
      int x = getPosX() + applyDirection(speed, getDirection());
      // Reaching or passing either end clamps x to that end and turns the platform back. The range
      // is [homeX, homeX + travel].
      if (x <= homeX || x >= homeX + travel)
      {
        x = Math.max(homeX, Math.min(homeX + travel, x));
        direction = oppositeDirection(direction);
      }
      setPosX(x);
      if (carrying) GameManager.getInstance().player.moveTowardTarget();
    }
    // Carrying lasts one frame, so the player has to step on the platform again every frame to be
    // carried.
    carrying = false;
  }

  protected void onStateChanged(byte newState, byte newDirection)
  {
  }

  public void paint(Graphics g)
  {
    // Open gates and doors (types 1 to 3) and destroyed crates draw nothing.
    if (isDestroyed() || (open && actionType <= 3)) return;
    g.setColor(actionType == 30 ? 0x8B5A2B : actionType == 8 && open ? 0x3F6B3F : 0x6B6B6B);
    getCurrentRect().drawAt(g, getScreenX() - getPosX(), getScreenY() - getPosY());
  }
}
