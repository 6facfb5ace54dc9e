package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A mechanism of the map: a door or gate (types 1-3, passable when open),
 * a platform (6), a moving platform (7), a trigger (8), a breakable (9)
 * or a ladder (30).
 */
public class ScriptedEvent extends Character
{
  private short actionType;
  private int id;
  private short link;
  private boolean open;
  private boolean running;
  private int life;
  private int width;
  private int height;
  private short travel;
  private short speed;

  // type, id, x, y, width, height, link value, travel, speed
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
    movement.setCurrentBox(-width / 2, -height, width, height);
    life = 3;
  }

  public short getActionType() { return actionType; }

  public int getId() { return id; }

  public boolean isPassable() { return open; }

  public boolean isDying() { return life > 0 && life < 3 && getState() == 2; }

  public boolean isDestroyed() { return life <= 0; }

  // A switch of the same link value opens or closes this one.
  public boolean triggerIfMatch(short value)
  {
    if (value != link) return false;
    open = !open;
    return true;
  }

  // The player struck a trigger: every event of its link value answers.
  public void notifyWorld()
  {
    fireAction();
  }

  public void fireAction()
  {
    java.util.Vector all = GameManager.getInstance().events;
    for (int i = 0; i < all.size(); i++)
    {
      ScriptedEvent other = (ScriptedEvent)all.elementAt(i);
      if (other != this) other.triggerIfMatch(link);
    }
    open = true;
  }

  public boolean tryTrigger()
  {
    if (open) return false;
    fireAction();
    return true;
  }

  // A breakable is hit.
  public void requestStart()
  {
    if (life > 0)
    {
      life--;
      setState((byte)2);
    }
  }

  public void enable() { running = true; }

  public void onStepped() { setCounterReset(true); }

  public boolean isOverlappingTop(Unit unit)
  {
    int feet = unit.getPosY();
    return Math.abs(unit.getPosX() - getPosX()) < width && feet >= getPosY() - height - 4 && feet <= getPosY() - height + 4;
  }

  public boolean isOverlappingBottom(Unit unit)
  {
    int feet = unit.getPosY();
    return Math.abs(unit.getPosX() - getPosX()) < width && feet > getPosY() - height + 4 && feet <= getPosY();
  }

  public void attach(Unit unit)
  {
    unit.setPosX(getPosX());
  }

  public void update()
  {
    if (actionType == 7 && running)
    {
      int dx = applyDirection(speed, getDirection());
      addPosX(dx);
      if (Math.abs(getPosX() - anchorX) >= travel) setDirection(oppositeDirection(getDirection()));
    }
  }

  protected void onStateChanged(byte newState, byte newDirection)
  {
  }

  public void paint(Graphics g)
  {
    if (isDestroyed() || (open && actionType <= 3)) return;
    g.setColor(actionType == 30 ? 0x8B5A2B : 0x6B6B6B);
    getCurrentRect().drawAt(g, getScreenX() - getPosX(), getScreenY() - getPosY());
  }
}
