package app.tween;

import app.game.IntPoint;
import app.game.MathUtil;

import java.util.Vector;

/**
 * Allows traversing a pre-built or predefined path that is represented as a set
 * of points. Internally, this contains a list of points of type 
 * <code>IntPoint</code>.
 */
public class PathFollower extends Tween {

    /**
     * List of points that this path follower should trace.
     */
    private Vector points;

    /**
     * Interpolated path points.
     */
    private Vector path;

    /**
     * Space between points in this path.
     */
    private int spacing;

    public PathFollower() {
        points = new Vector();
        spacing = 1;
    }

    /**
     * Adds a point to this path builder.
     * 
     * @param x
     * @param y
     */
    public void addPoint(int x, int y) {
        IntPoint p = new IntPoint(x, y);
        points.addElement(p);
    }

    /**
     * Use this method to set the distance between interpolated points. This
     * should be called before building the path.
     * 
     * @param spacing
     */
    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    /**
     * Builds this path traverser using default or defined spacing.
     */
    public void buildPath() {
        // Call this after all addPoint and setSpacing calls. Until then the path is null, and
        // getPathLength and getPoint throw NullPointerException.
        path = interpolate(points, spacing);
    }

    /**
     * Returns length of the current path.
     * 
     * @return
     */
    public int getPathLength() {
        return path.size();
    }

    /**
     * Returns an IntPoint representing the specific position along or part of
     * the path.
     * 
     * @param i
     * @return
     */
    public IntPoint getPoint(int i) {
        return (IntPoint) path.elementAt(i);
    }

    /**
     * Interpolate points along line at intervals.
     * 
     * @param vector
     * @param spacing
     * @return
     */
    private Vector interpolate(Vector vector, int spacing) {
        // Expand horizontal and vertical segments into evenly spaced points.
        Vector result = new Vector();
        int size = vector.size();
        // A path with no points throws ArrayIndexOutOfBoundsException here.
        result.addElement(vector.elementAt(0));
        for (int index = 1; index < size; index++) {
            IntPoint prev = (IntPoint) vector.elementAt(index - 1);
            IntPoint cur = (IntPoint) vector.elementAt(index);

            // Expand path for horizontal or vertical lines.
            int x1 = prev.x;
            int y1 = prev.y;
            int x2 = cur.x;
            int y2 = cur.y;

            // Only horizontal and vertical segments are filled in. A diagonal segment adds just
            // its end point. Two equal consecutive points yield a count of -1, so the point is
            // added again, duplicated.
            if (y1 == y2) {
                // horizontals
                int count = countSegments(MathUtil.abs(x2 - x1), spacing);

                // left or right
                int dir = x2 >= x1 ? spacing : -spacing;

                // expand line
                for (int k = 0; k < count; k++) {
                    IntPoint p = new IntPoint();
                    p.x = x1 + (k + 1) * dir;
                    p.y = y1;
                    result.addElement(p);
                }

            } else if (x1 == x2) {
                // verticals
                int count = countSegments(Math.abs(y2 - y1), spacing);

                // up or down
                int dir = y2 >= y1 ? spacing : -spacing;

                // expand line
                for (int k = 0; k < count; k++) {
                    IntPoint p = new IntPoint();
                    p.y = y1 + (k + 1) * dir;
                    p.x = x1;
                    result.addElement(p);
                }

            }

            // Last point.
            result.addElement(new IntPoint(x2, y2));

        }

        return result;
    }

    /**
     * Counts the number of interpolated points strictly between two points
     * that are <code>size</code> apart, placed <code>step</code> apart.
     * 
     * @param size
     * @param step
     * @return
     */
    private int countSegments(int size, int step) {
        // When the distance is an exact multiple of the step, the last multiple is the end point
        // itself, so one is subtracted: 10 and 5 give 1, while 10 and 3 give 3.
        int count = size / step;
        return size % step == 0 ? count - 1 : count;
    }

    public void update() {
        if (!running)
            return;

    }

    /**
     * The counter's limit is the number of interpolated points, so buildPath must run first.
     */
    public PingPongCounter createCounter() {
        int count = getPathLength();
        return new PingPongCounter(count);
    }

}
