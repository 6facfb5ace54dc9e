package app.game;

public class Point
{
    public int x;
    public int y;

    public Point()
    {
    }

    public Point(int x, int y)
    {
        set(x, y);
    }

    public void set(int x, int y)
    {
        this.x= x;
        this.y = y;
    }
}
