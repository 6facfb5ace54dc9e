package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * A rectangle: a pixel region, or an inclusive collision box whose last
 * pixel is at x + width.
 */
public class Rect
{
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect()
    {
    }

    public Rect(int x, int y, int width, int height)
    {
        setBounds(x, y, width, height);
    }

    public Rect(IntPoint p, int width, int height)
    {
        this(p.x, p.y, width, height);
    }

    public Rect(Rect r)
    {
        set(r);
    }

    public void setBounds(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void set(Rect r)
    {
        setBounds(r.x, r.y, r.width, r.height);
    }

    public void translate(int deltaX, int deltaY)
    {
        x += deltaX;
        y += deltaY;
    }

    // Transforms both corners as IntPoint does, then makes the size positive again.
    public void transform(int variation)
    {
        IntPoint a = new IntPoint(x, y);
        IntPoint b = new IntPoint(x + width, y + height);
        a.transform(variation);
        b.transform(variation);
        setBounds(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(b.x - a.x), Math.abs(b.y - a.y));
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }

    public int getCenterX()
    {
        return x + width / 2;
    }

    public int getCenterY()
    {
        return y + height / 2;
    }

    public boolean intersects(Rect r)
    {
        return Utils.rectsIntersect(x, y, width, height, r.x, r.y, r.width, r.height);
    }

    // Writes the overlap of the two boxes into out; out is empty when they do not meet.
    public void intersection(Rect r, Rect out)
    {
        int left = Math.max(x, r.x);
        int top = Math.max(y, r.y);
        out.setBounds(left, top, Math.min(x + width, r.x + r.width) - left,
                Math.min(y + height, r.y + r.height) - top);
    }

    public boolean isEmpty()
    {
        return width < 0 || height < 0;
    }

    public void drawAt(Graphics g, int deltaX, int deltaY)
    {
        g.fillRect(x + deltaX, y + deltaY, width, height);
    }

    // The four edges, each one pixel thick and without the corners.
    public void topOf(Rect out)
    {
        out.setBounds(x + 1, y, width - 2, 0);
    }

    public void bottomOf(Rect out)
    {
        out.setBounds(x + 1, y + height, width - 2, 0);
    }

    public void leftOf(Rect out)
    {
        out.setBounds(x, y + 1, 0, height - 2);
    }

    public void rightOf(Rect out)
    {
        out.setBounds(x + width, y + 1, 0, height - 2);
    }
}
