/*
 * Mutable integer 2D point with in-place translation, the eight flips and swaps of transform, and
 * value-based equality.
 */
package app.game;

public class IntPoint
{
    public int x;
    public int y;

    public IntPoint()
    {
        this(0, 0);
    }
    
    public IntPoint(int x, int y)
    {
        set(x, y);
    }

    public void set(int x, int y)
    {
        this.x= x;
        this.y = y;
    }

    public void translate(int deltaX, int deltaY)
    {
        x += deltaX;
        y += deltaY;
    }

    /**
     * Variations 4 to 7 swap the axes. Example: 5 maps (3,7) to (-7,3). Any value outside 0 to 7
     * leaves the point unchanged.
     */
    public void transform(int variation)
    {
        int _x = x;
        int _y = y;

        switch (variation)
        {
        case 0x0: _x =  x; _y =  y; break;
        case 0x1: _x =  x; _y = -y; break;
        case 0x2: _x = -x; _y =  y; break;
        case 0x3: _x = -x; _y = -y; break;
        case 0x4: _x =  y; _y =  x; break;
        case 0x5: _x = -y; _y =  x; break;
        case 0x6: _x =  y; _y = -x; break;
        case 0x7: _x = -y; _y = -x; break;
        }

        set(_x, _y);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class match, so a subclass instance never equals a plain IntPoint.
        if (getClass() != obj.getClass()) return false;

        IntPoint other = (IntPoint)obj;
        if (x != other.x) return false;
        if (y != other.y) return false;

        return true;
    }

    public int hashCode()
    {
        // Consistent with equals, which compares only x and y.
        return 31 * x + y;
    }
}
