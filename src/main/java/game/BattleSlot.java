package game;

public class BattleSlot
{
    public int index;
    public StepSequence target;
    public boolean active;
    public int timer;
    public boolean paused;
    public int health;
    public int speed;
    public boolean ready = true;
    public byte phase = -1;

}
