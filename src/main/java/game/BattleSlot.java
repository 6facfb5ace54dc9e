/*
 * Mutable settings for one attack slot; each new slot starts ready with phase -1.
 */
package game;

public class BattleSlot
{
    public int index;
    public StepSequence target;
    public boolean hitsOnFrame;
    public int hitFrame;
    public boolean hitsOnContact;
    public int damage;
    public int knockback;
    public boolean ready = true;
    public byte phase = -1;

}
