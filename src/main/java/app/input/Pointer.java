package app.input;

/**
 * Pointer devices include touch screens as well as mouse devices. For such
 * devices, we only have two states - PRESSED and RELEASED.
 * 
 * <p>
 * The locations of such presses or releases are retained as screen
 * coordinates.
 */
public class Pointer {

    private long lastPressed;
    private long lastReleased;
    private long lastBits;

    /** Pressed key. */
    private long pressed;

    /** Released key. */
    private long released;

    /** Mouse key. */
    private long bits;

    /** X and Y coordinates. */
    private long x;
    private long y;

    /**
     * Latch mouse.
     */
    public void latch() {
        // Only the latched copies are read by queries. The edges are cleared so that each press or
        // release is reported in one cycle only.
        lastPressed = pressed;
        lastBits = bits;
        lastReleased = released;
        pressed = 0x00;
        released = 0x00;
    }

    public void press(int x, int y) {
        this.x = x;
        this.y = y;
        long before = bits;
        // Only bit 1 is used. A second press without a release in between adds no edge.
        bits |= 1L;
        pressed |= ((bits ^ before) & ~before);
    }

    public void release(int x, int y) {
        this.x = x;
        this.y = y;
        long before = bits;
        bits &= ~1L;
        released |= ((bits ^ before) & before);
    }

    /**
     * Return true if any of the given bits was released in the last latched
     * cycle.
     * 
     * @param bits
     * @return
     */
    public boolean hasBits(long bits) {
        // Tests only the released edge of the last latch, not the pressed edge.
        if ((lastReleased & bits) != 0x0)
            return true;
        return false;
    }

    /**
     * Clears the latched state.
     */
    public void clear() {
        // Live edges and the button state are kept, so any edge that has not been latched yet
        // still shows at the next latch.
        lastPressed = lastBits = lastReleased = 0x0;
    }

    /**
     * Return true if the button was released in the last latched cycle.
     * @return
     */
    public boolean isReleased() {
        return hasBits(1L);
    }

}
