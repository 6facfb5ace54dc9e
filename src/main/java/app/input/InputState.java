package app.input;

import app.game.MathUtil;

import javax.microedition.lcdui.Canvas;

/**
 * This class is state holder for keyboard events. It is called by the main
 * application canvas's pressed and released callbacks and retains the state of
 * which keys are currently pressed and held.
 */
public class InputState {

    /**
     * Keys that were pressed since the last latch.
     * <ul>
     * <li>A bit is set when the corresponding key produces a positive-edge
     * transition.</li>
     * <li>The bits are cleared on each latch.</li>
     * </ul>
     */
    protected long pressedEdge;

    /**
     * Keys that are currently held.
     */
    protected long heldKeys;

    /**
     * Keys that were released since the last latch.
     */
    protected long releasedEdge;

    /**
     * States captured at the last latch.
     */
    private long pressedLatched;
    private long heldLatched;
    private long releasedLatched;

    // -- Used for repeatable buttons.

    /**
     * Maximum time in milliseconds between two presses of a key for them to
     * count as a repeat.
     */
    private int repeatDelayMs;

    /**
     * Handles key timestamps for repeatable logic.
     */
    private long[][] timestamps;

    /**
     * Used for converting key codes to platform codes.
     */
    private Canvas canvas;

    /**
     * Used to query bindings.
     */
    private KeyMap keyMap;

    /**
     * A 200 ms default repeat window.
     */
    public InputState(Canvas canvas, KeyMap keyMap) {
        repeatDelayMs = 200;
        setCanvas(canvas);
        setKeyMap(keyMap);
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Sets the current state's key map.
     * 
     * @param keyMap
     */
    public void setKeyMap(KeyMap keyMap) {
        this.keyMap = keyMap;
        // The timestamps are sized to the bindings that exist now. Binding more keys to this map
        // afterwards leaves their bits without a slot. Row 0 holds the previous press and row 1
        // the latest press, so replacing the map discards all press history.
        timestamps = new long[2][keyMap.getCount()];
    }

    /**
     * Sets the repeat delay in milliseconds.
     * 
     * @param ms
     */
    public void setRepeatDelay(int ms) {
        repeatDelayMs = ms;
    }

    /**
     * Copies the collected input into the latched state that is read by the
     * queries, then clears the pressed and released edges.
     */
    public void latch() {
        // Queries read only the latched copies, so input that arrives between latches takes effect
        // at the next latch. Held keys are not cleared because they follow the physical key state.
        pressedLatched = pressedEdge;
        heldLatched = heldKeys;
        releasedLatched = releasedEdge;

        pressedEdge = 0x0;
        releasedEdge = 0x0;
    }

    /**
     * Method called internally for the current state by the main application
     * when some key is pressed.
     * 
     * @param keyCode
     */
    public void keyPressed(int keyCode) {
        long before = heldKeys;

        int size = keyMap.getCount();
        // Only the first matching binding is applied. For repeating bindings the code is first
        // converted with getGameAction. A key whose raw code matches a plain binding therefore
        // never also sets a game action bit.
        for (int i = 0; i < size; i++) {
            KeyBinding binding = keyMap.getBinding(i);
            int code = keyCode;
            if (binding.repeating)
                // get game action key code.
                code = canvas.getGameAction(keyCode);

            if (binding.keyCode == code) {
                heldKeys |= binding.mask;
                break;
            }
        }

        // Only bits that were off before count as a press. A second keyPressed for a key that is
        // already held gives 0, so it adds no edge and no timestamp.
        long diff = (heldKeys ^ before);

        // Keep only keys that were not held before.
        diff = diff & ~before;
        pressedEdge |= diff;

        // At most one bit can be set here, because only one binding is applied per call.
        // stampRepeat relies on that when it takes log2.
        if (diff != 0x0)
            stampRepeat(diff);
    }

    /**
     * Manages keys release.
     * 
     * @param keyCode
     */
    public void keyReleased(int keyCode) {
        long before = heldKeys;

        int size = keyMap.getCount();
        for (int i = 0; i < size; i++) {
            KeyBinding binding = keyMap.getBinding(i);
            int code = keyCode;
            if (binding.repeating)
                // get game action key code.
                code = canvas.getGameAction(keyCode);

            if (binding.keyCode == code) {
                heldKeys &= ~binding.mask;
                break;
            }
        }

        // Dampen and get keys that was set and become released only.
        long diff = (heldKeys ^ before);
        // Keeps bits that went from held to released. Releasing a key that was not held adds
        // nothing.
        diff = diff & before;
        releasedEdge |= diff;
    }

    /**
     * Returns true if any of the given key bits was pressed in the latched
     * state.
     * 
     * @param keyComp
     * @return
     */
    public boolean isPressed(long keyComp) {
        // Any-of test: a combined mask such as UP_OR_KEY_2 is true if any one of its keys was
        // pressed.
        if ((pressedLatched & keyComp) != 0)
            return true;
        return false;

    }

    /**
     * Returns the hold state.
     * 
     * @param keyComp
     * @return
     */
    public boolean isHeld(long keyComp) {
        return (heldLatched & keyComp) != 0;
    }

    /**
     * Erase all input events and latches.
     */
    public void reset() {
        pressedEdge = heldKeys = releasedEdge = 0x00L;
        pressedLatched = heldLatched = releasedLatched = 0x00L;
    }

    /**
     * Clears the set of bits from all state related to pressed, held, released,
     * etc.
     * 
     * @param bits
     */
    public void clearBits(long bits) {
        // The live and the latched state are both cleared, so a consumed key stays off until the
        // next real press or release. The timestamps are kept.
        pressedEdge &= ~bits;
        heldKeys &= ~bits;
        releasedEdge &= ~bits;

        pressedLatched &= ~bits;
        heldLatched &= ~bits;
        releasedLatched &= ~bits;

    }

    /**
     * Clears the pressed state of the given bits.
     * 
     * @param bits
     */
    public void clearPressed(long bits) {
        pressedEdge &= ~bits;
        pressedLatched &= ~bits;
    }

    /**
     * Return true if there are any button pressed.
     * 
     * @return
     */
    public boolean anyPressed() {
        return pressedLatched != 0x0;
    }

    /**
     * Returns true if a given input state is either pressed-once or held.
     * 
     * @param keyComp
     * @return
     */
    public boolean isActive(long keyComp) {
        return isPressed(keyComp) || isHeld(keyComp);
    }

    /**
     * Returns true if any of the given keys was pressed and counts as a
     * repeated press.
     * 
     * @param keyComp
     * @return
     */
    public boolean isDoubleTapped(long keyComp) {
        if (isPressed(keyComp)) {
            int size = timestamps[0].length;
            // Bit i of the mask maps to timestamp slot i. Only bits below the binding count are
            // checked.
            for (int i = 0; i < size; i++) {
                long bit = 1L << i;
                if ((keyComp & bit) != 0) {
                    if (canRepeat(bit)) {
                        return true;
                    } else
                        continue;
                }
            }
        }
        return false;
    }

    /**
     * Returns true if the last two presses of the key were at most the repeat
     * delay apart.
     * 
     * @param bit
     * @return
     */
    private boolean canRepeat(long bit) {
        if (isPressed(bit)) {
            int index = MathUtil.log2(bit);
            long last = timestamps[0][index];
            // For example, presses at 1000 and 1150 ms differ by 150, which is at most 200, so
            // this counts as a repeat. A key's first press compares against a zero stamp, so it
            // never counts.
            if ((timestamps[1][index] - last) <= repeatDelayMs) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the press time of the key identified by the given bit.
     * 
     * @param bit
     */
    private void stampRepeat(long bit) {
        // shift.
        int index = MathUtil.log2(bit);
        // Moves the latest stamp to the previous slot before recording the current time.
        timestamps[0][index] = timestamps[1][index];
        timestamps[1][index] = System.currentTimeMillis();
    }

}
