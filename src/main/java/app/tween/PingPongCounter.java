package app.tween;

/**
 * A counter that advances along a path / list of points.
 * The counter supports two stepping behaviours:
 * endless looping and ping-pong.
 */
public class PingPongCounter {

    private int limit;// maximum number of steps
    private int position; // current position int the path
    private byte mode; // mode of the counter (1: loop, 2: ping-pong; default: loop)
    private byte step; // default step size of counter

    /**
     * Package-private: counters are created through PathFollower.createCounter.
     */
    PingPongCounter(int limit) {
        this.limit = limit;
        this.position = 0;
        this.mode = 1;
        this.step = 1;
    }

    public void setStep(int step) {
        // The step is stored as a byte, so values outside -128 to 127 wrap.
        this.step = (byte) step;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void advance() {
        // Modes other than 1 or 2 leave the position unchanged.
        if (mode == 1) {
            // loop: wrap around at the limit
            position += step;
            // For example, with limit 5 the position goes 3, 4, 0.
            position %= limit;
        } else if (mode == 2) {
            // ping-pong: reverse direction at either end
            position += step;
            // With limit 5 and step 1, the position goes 3, 4, 4, 3: the top end is visited twice.
            // At the bottom, 0 with step -1 gives -1, which becomes 1 with step 1.
            if (position == limit) {
                position = limit - 1;
                step = (byte) -step;
            } else if (position > limit) {
                position %= limit;
                position = limit - position;
                step = (byte) -step;
            } else if (position < 0) {
                position %= limit;
                position = -position;
                step = (byte) -step;
            }
        }
    }

}
