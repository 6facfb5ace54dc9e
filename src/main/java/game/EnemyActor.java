/*
 * Runs a world object that rewards the player once, built either from a level stream (load then
 * start) or from a stat-table row (int constructor then reset). Unless floating, each update moves
 * it down through the Character helpers. performAction pays a reward chosen by config.rowCount,
 * fires its trigger, runs its script and hides it. A separate countdown can also remove it: state2
 * 1 waits out an armed timer, state2 2 blinks for 20 ticks, then it hides. start and reset call
 * setState2 before setCommand because arming checks state2.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class EnemyActor extends Character
{
    private short startX;
    private short startY;
    private byte facing;
    private short triggerId;
    private EffectList script;
    private boolean expires;
    private boolean floating;
    private byte state2;
    private byte stateTimer;
    public StatTable config;

    public EnemyActor()
    {
        phase = 7;
    }

    /**
     * Field order must match the stream: anchor, stat-table id as an int, start grid position,
     * facing stored as a short but kept as a byte, trigger id, then the effect list.
     */
    public void load(DataInputStream in)
            throws IOException
    {
        anchorX = in.readShort();
        int id = in.readInt();
        config = GameManager.getInstance().getStatTable(id);
        startX = in.readShort();
        startY = in.readShort();
        facing = (byte) in.readShort();
        triggerId = in.readShort();
        script = new EffectList();
        script.read(in);
    }

    public void start()
    {
        setStateAndDirection((byte) 1, facing);
        snapToTile(config.maxValue);
        setGridPosition(startX, startY);
        // With expires false, setCommand never arms the countdown, so the timer never removes an
        // object placed by start.
        expires = false;
        if (config.rowCount == 4)
        {
            floating = true;
        }
        else
        {
            floating = false;
        }
        setState2((byte) 1);
        setCommand(floating ? (byte) 2 : (byte) 1);
    }

    /**
     * Builds an object with no script and trigger id 0, for placement through reset.
     */
    public EnemyActor(int rowIndex)
    {
        config = GameManager.getInstance().getStatTable(rowIndex);
    }

    public void reset(int posX, int posY, byte direction)
    {
        setStateAndDirection((byte) 1, direction);
        snapToTile(config.maxValue);
        setPosition(posX, posY);
        // Every rowCount other than 3 expires. With floating false, setCommand(1) arms a 30-tick
        // countdown and then 20 blinking ticks follow, so the object hides after 50 updates.
        if (config.rowCount == 3)
        {
            expires = false;
        }
        else
        {
            expires = true;
        }
        floating = false;
        setState2((byte) 1);
        setCommand((byte) 1);
    }

    public void setFloating(boolean value)
    {
        floating = value;
    }

    private int adjustByConfig(int value)
    {
        return value + config.minValue;
    }

    public boolean isReady2()
    {
        byte command = getCommand();
        boolean ready = true;
        if ((!floating) && (command != 1))
        {
            ready = false;
        }
        return ready;
    }

    public void performAction()
    {
        Unit player = GameManager.getInstance().player;
        int cursorIndex = 0;
        int effect = 0;
        // Java matches cases by value, so the early default only catches rowCounts other than 1,
        // 3, 4 and 7; these leave the object, trigger and script untouched.
        switch (config.rowCount)
        {
            case 1:
                // Heals when hurt; at full health the same hp value is paid out as money,
                // multiplied by GameManager.overflowHealFactor.
                if (player.getHealth() < player.getMaxHealth())
                {
                    player.addHealth(config.getHp());
                    effect = 1;
                }
                else
                {
                    player.addMoney(config.getHp() * GameManager.overflowHealFactor);
                    effect = 6;
                }
                break;
            default:
                return;
            case 3:
                effect = 6;
                GameManager.getInstance().stage.triggerBonus();
                break;
            case 4:
                player.addMoney(config.getMp());
                effect = 6;
                break;
            case 7:
                player.applySkill((byte) 1, config);
                effect = 16;
                GameManager.getInstance().showFloatingText("\u653b\u51fb\u4e0a\u5347", player.getPosX(), player.getPosY() - player.getBoundsRect().height);
        }
        if (effect != 0)
        {
            GameManager.getInstance().attachEffect((byte) effect, (byte) 1, player);
        }
        // Trigger ids of 0 or below mean none; objects from the int constructor keep 0 and a null
        // script.
        if (triggerId > 0)
        {
            GameManager.getInstance().fireTrigger(triggerId);
        }
        if (script != null)
        {
            script.applyAll();
        }
        setHidden(true);
    }

    /**
     * Re-entering the current state is ignored, so a running countdown is not reset; state 1
     * clears the timer and state 2 starts the 20-tick blink.
     */
    private void setState2(byte value)
    {
        if (this.state2 == value)
        {
            return;
        }
        switch (value)
        {
            case 1:
                stateTimer = 0;
                break;
            case 2:
                stateTimer = 20;
        }
        this.state2 = value;
    }

    /**
     * After the base class takes the command, a 30-tick countdown is armed if the command suits
     * the mode (1 grounded, 2 floating), the object expires and state2 is 1.
     */
    public void setCommand(byte command)
    {
        super.setCommand(command);
        switch (command)
        {
            case 1:
                if ((!floating) && (expires) && (state2 == 1))
                {
                    stateTimer = 30;
                }
                break;
            case 2:
                if ((floating) && (expires) && (state2 == 1))
                {
                    stateTimer = 30;
                }
        }
    }


    protected void onStateChanged(byte newState, byte newDirection)
    {
        view.setIndex(adjustByConfig(0));
        setAnimLeft(newDirection);
    }

    public void update()
    {
        if (getHidden())
        {
            return;
        }
        // Grounded objects move each tick: command 1 nudges down unless blocked ahead, and command
        // 2 runs the falling step.
        if (!floating)
        {
            switch (getCommand())
            {
                case 1:
                    finishFrame();
                    break;
                case 2:
                    fall();
            }
        }
        switch (state2)
        {
            case 1:
                if (stateTimer > 0)
                {
                    stateTimer -= 1;
                    if (stateTimer <= 0)
                    {
                        setState2((byte) 2);
                    }
                }
                break;
            case 2:
                if (stateTimer > 0)
                {
                    stateTimer -= 1;
                    if (stateTimer <= 0)
                    {
                        setHidden(true);
                    }
                }
                break;
        }
        view.nextStep();
    }

    private void fall()
    {
        setSpanLimit(GameManager.gravity, 20);
        updateStepCounters();
        handleState((byte) 1, (byte) 1, (byte) 1);
    }

    protected void finishFrame()
    {
        if (isBlockedAhead())
        {
            return;
        }
        nudgeDown();
    }

    public void paint(Graphics g)
    {
        if (getHidden())
        {
            return;
        }
        int screenX = getScreenX();
        int screenY = getScreenY();
        boolean isVisible = true;
        // blink while fading out
        if (state2 == 2)
        {
            // Drawn only on even timer values, so it shows every other frame during the 20-tick
            // fade.
            isVisible = stateTimer % 2 == 0;
        }
        if (isVisible)
        {
            view.drawAt(g, screenX, screenY);
        }
    }

    public void onCommandStart(Record command)
    {
        switch (command.slot)
        {
            case 401:
                startLongStep(command);
                break;
        }
    }

    /**
     * Clears the counter-reset flag before advanceLong, so the view steps only when that call left
     * the flag clear; slot 401 is the only one handled.
     */
    public boolean canContinue(Record command)
    {
        tickFrameCounter();
        setCounterReset(false);
        boolean completed = false;
        switch (command.slot)
        {
            case 401:
                completed = advanceLong(command);
        }
        if (!getCounterReset())
        {
            view.nextStep();
        }
        return completed;
    }

    public Record buildEvent(int a, int b, int c)
    {
        Record command = new Record();
        command.slot = 401;
        command.data = new int[3];
        command.data[0] = a;
        command.data[1] = b;
        command.data[2] = c;
        return command;
    }

}
