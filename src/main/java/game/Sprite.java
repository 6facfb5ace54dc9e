/*
 * Moves a value along one axis with acceleration, around a circle, or counts down, one step per
 * update call, and reports the result through getPosA and getPosB. Factory overloads pick the
 * mode; the fields are shared between modes with different meanings, so valueA, startB, endA, endB
 * and deltaA must be read according to mode. Once finished is set, update does nothing further.
 */
package game;

import app.game.Fixed;
import app.game.IntPoint;
import app.game.MathUtil;

public class Sprite 
{
    public static final byte MODE_LINE_HORIZONTAL   = 1;

    public static final byte MODE_LINE_VERTICAL     = 2;

    public static final byte MODE_ORBIT             = 3;

    public static final byte MODE_TEMPORAL          = 4;

    private byte mode;
    
    private boolean finished;

    /**
     * Shared slots: for lines, start and end of each axis plus velocity and acceleration; for
     * orbits, start angle, radius, centre and angular step; for a countdown, the remaining count.
     */
    private short valueA;
    private short startB;
    private short endA;
    private short endB;
    private short deltaA;
    private short deltaB;
    
    private short posA;
    private short posB;

    private boolean movedUp;
    private boolean movedDown;

    private short angle;

    private Sprite()
    {
    }

    public static Sprite create(short startA, short startB, short endA, short endB, short initialsDeltaA, short initialsDeltaB)
    { 
        Sprite line = new Sprite();

        line.valueA = startA;
        line.startB = startB;
        line.endA = endA;
        line.endB = endB;
        line.posA = startA;
        line.posB = startB;

        // Only the magnitudes are kept; direction comes from comparing start and end, and velocity
        // and acceleration both take that sign.
        short dashA = (short)MathUtil.abs(initialsDeltaA);
        short dashB = (short)MathUtil.abs(initialsDeltaB);

        if (startB == endB)
        { 
            line.mode = MODE_LINE_HORIZONTAL;

            if (endA > startA)
            {
                line.deltaA = dashA;
                line.deltaB = dashB;
            }
            else
            {
                line.deltaA = (short)-dashA;
                line.deltaB = (short)-dashB;
            }
        }
        else if (startA == endA)
        {
            line.mode = MODE_LINE_VERTICAL;

            if (endB > startB)
            {
                line.deltaA = dashA;
                line.deltaB = dashB;
            }
            else
            {
                line.deltaA = (short)-dashA;
                line.deltaB = (short)-dashB;
            }
        }
        else
        {
            // a line along neither axis: no mode steps it, so it arrives at once
            line.posA = endA;
            line.posB = endB;
            line.finished = true;
        }

        return line;
    }

    public static Sprite create(short startAngle, short centerX, short centerY, short distance, short step)
    { 
        Sprite circle = new Sprite();

        circle.mode = MODE_ORBIT;
        circle.valueA = startAngle;
        // Orbits reuse startB as the radius and endA/endB as the centre; posA and posB stay 0
        // until the first update.
        circle.startB = distance;
        circle.angle = startAngle;
        circle.endA = centerX;
        circle.endB = centerY;
        circle.deltaA = step;

        return circle;
    }

    public static Sprite create(short count)
    { 
        Sprite counter = new Sprite();

        counter.mode = MODE_TEMPORAL;
        // valueA holds the steps left.
        counter.valueA = count;

        return counter;
    }

    public void update()
    {
        if (finished)
            return;

        switch (mode)
        {
        case MODE_LINE_HORIZONTAL:
            { stepA();
            }
            break;
            
        case MODE_LINE_VERTICAL:
            { stepB();
            }
            break;
            
        case MODE_ORBIT:
            { stepAngle();
            }
            break;
            
        case MODE_TEMPORAL:
            { stepCount();
            }
            break;
        }
    }

    /**
     * Velocity is applied before acceleration is added. Example: from 0 toward 10 with deltas 2
     * and 1, positions are 2, 5, 9, then 14 clamped to 10 and finished on the fourth update.
     */
    private void stepA()
    {
        posA += deltaA;
        deltaA += deltaB;

        // Direction is judged against the unchanged start in valueA, not the moving position.
        if (endA >= valueA)
        { 
            if (posA >= endA)
            {
                posA = endA;
                finished = true;
            }
        }
        else
        { 
            if (posA <= endA)
            {
                posA = endA;
                finished = true;
            }
        }
    }

    private void stepB()
    {
        short oldY = posB;

        posB += deltaA;
        deltaA += deltaB;

        // Cleared each step so the flags reflect only the latest update; a smaller B counts as up.
        movedUp = movedDown = false;

        if (posB > oldY)
            movedDown = true;
        else 
        if (posB < oldY)
            movedUp = true;

        if (endB >= startB)
        { 
            if (posB >= endB)
            {
                posB = endB;
                finished = true;
            }
        }
        else
        { 
            if (posB <= endB)
            {
                posB = endB;
                finished = true;
            }
        }
    }

    private void stepAngle()
    {
        angle += deltaA;
        // One wrap keeps the angle in 0 to 359 as long as the step is under 360 in size.
        if (angle >= 360) angle -= 360;
        else if (angle < 0) angle += 360;

        IntPoint result = orbitPoint(endA, endB, startB, angle);

        posA = (short)result.x;
        posB = (short)result.y;
    }

    private void stepCount()
    {
        valueA--;
        
        // A count of 3 finishes on the third update; zero or a negative count finishes on the
        // first.
        if (valueA <= 0)
        {
            valueA = 0;
            finished = true;
        }
    }

    public static IntPoint orbitPoint(int originX, int originY, int radius, int angleDegrees)
    {
        long angle   = Fixed.toRadians(angleDegrees);
        // radius is a plain int, so the product stays in the fixed-point scale of cos and sin.
        long deltaX = radius * Fixed.cos(angle);
        long deltaY = radius * Fixed.sin(angle);
        long posX  = Fixed.toFixed(originX) + deltaX;
        // Y is subtracted because screen y grows downward, so rising angles move the point up the
        // screen.
        long posY  = Fixed.toFixed(originY) - deltaY;

        int screenX = (int)Fixed.toInt(posX);
        int screenY = (int)Fixed.toInt(posY);

        return new IntPoint(screenX, screenY);
    }

    public boolean isFinished()
    {
        return finished;
    }

    public short getPosA()
    {
        return posA;
    }

    public short getPosB()
    {
        return posB;
    }

    public byte getMode()
    {
        return mode;
    }

    public boolean isMovedUp()
    {
        return movedUp;
    }

    public boolean isMovedDown()
    {
        return movedDown;
    }
}
