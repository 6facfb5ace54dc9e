/*
 * Drives InputState directly with Canvas key codes and checks what the game sees only after each
 * latch(): a fresh press for one latch, a held key until its release, double taps, and bindings
 * taken from GameKeys or the canvas's game actions. Each test uses the canvas and input fields,
 * which JUnit builds anew per test; presses and releases show only from the next latch, while
 * clearPressed, clearBits and reset act on the latched state at once.
 */
package app.input;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;

import emu.EmulatorRunner;

/** Key edges and held keys as the game reads them between latches (one latch per painted frame). */
@RunWith(EmulatorRunner.class)
public class InputStateTest {

    /**
     * A canvas with an empty paint, used by InputState and by canvas.getKeyCode in the binding
     * test.
     */
    private final Canvas canvas = new Canvas() {
        protected void paint(Graphics g) {
        }
    };
    /**
     * The three GameKeys codes are custom bindings: pressing -21 below sets a bit inside
     * FIRE_OR_KEY_5, and a code passed first here wins over the FIRE action.
     */
    private final InputState input = new InputState(canvas, new GameKeys(-21, -22, -8));

    @Test
    public void aPressShowsForExactlyOneLatchWhileTheKeyStaysHeld() {
        input.keyPressed(Canvas.KEY_NUM2);
        assertFalse(input.isPressed(KeyMap.KEY_2)); // not before the latch
        input.latch();
        // The press is also seen through the wider UP_OR_KEY_2 mask, so a mask matches when it
        // contains the pressed bit.
        assertTrue(input.isPressed(KeyMap.UP_OR_KEY_2));
        assertTrue(input.isHeld(KeyMap.KEY_2));
        input.keyPressed(Canvas.KEY_NUM2); // a repeat while held is no new press
        input.latch();
        assertFalse(input.isPressed(KeyMap.KEY_2));
        assertTrue(input.isHeld(KeyMap.KEY_2));
        // Only a release clears the held bit, and again only from the next latch.
        input.keyReleased(Canvas.KEY_NUM2);
        input.latch();
        assertFalse(input.isHeld(KeyMap.KEY_2));
    }

    @Test
    public void arrowsBindThroughGameActionsAndSoftKeysByCode() {
        input.keyPressed(-1); // the emulator's UP key code
        input.keyPressed(-21);
        input.latch();
        assertTrue(input.isPressed(KeyMap.ACTION_UP));
        assertTrue(input.isPressed(KeyMap.FIRE_OR_KEY_5));
        // None of the three masked bits was set, so a mask made only of unpressed keys reads
        // false.
        assertFalse(input.isPressed(KeyMap.KEY_2 | KeyMap.ACTION_FIRE | KeyMap.CUSTOM_PAIR));
    }

    @Test
    public void aKeyCodeSetsOnlyTheFirstBindingThatMatches() {
        // Binding the first custom key to the code of the FIRE game action makes one code match
        // two bindings.
        int fire = canvas.getKeyCode(Canvas.FIRE);
        InputState state = new InputState(canvas, new GameKeys(fire, -22, -8));
        state.keyPressed(fire);
        state.latch();
        // The custom binding takes the code; ACTION_FIRE stays clear although the canvas maps the
        // same code to FIRE.
        assertTrue(state.isPressed(KeyMap.KEY_FIRST_CUSTOM));
        assertFalse(state.isPressed(KeyMap.ACTION_FIRE));
    }

    @Test
    public void secondPressWithinTheRepeatDelayIsADoubleTap() throws InterruptedException {
        input.keyPressed(Canvas.KEY_NUM5);
        input.latch();
        assertFalse(input.isDoubleTapped(KeyMap.KEY_5));
        input.keyReleased(Canvas.KEY_NUM5);
        // A release and new press straight after, within the default repeat delay, shows as a
        // double tap at the next latch.
        input.keyPressed(Canvas.KEY_NUM5);
        input.latch();
        assertTrue(input.isDoubleTapped(KeyMap.FIRE_OR_KEY_5));
        input.latch();
        assertFalse(input.isDoubleTapped(KeyMap.KEY_5)); // only with the press itself

        // With the delay cut to 5, the 30 ms sleep lets it run out, so the next press is a plain
        // press.
        input.setRepeatDelay(5);
        input.keyReleased(Canvas.KEY_NUM5);
        Thread.sleep(30);
        input.keyPressed(Canvas.KEY_NUM5);
        input.latch();
        assertTrue(input.isPressed(KeyMap.KEY_5));
        assertFalse(input.isDoubleTapped(KeyMap.KEY_5));
    }

    @Test
    public void clearingConsumesPressesOrWholeKeys() {
        input.keyPressed(Canvas.KEY_NUM4);
        input.latch();
        input.clearPressed(KeyMap.KEY_4);
        assertFalse(input.isPressed(KeyMap.KEY_4));
        assertTrue(input.isHeld(KeyMap.KEY_4));
        // clearBits drops the held state too, so the following keyPressed is taken as a fresh
        // press rather than a repeat.
        input.clearBits(KeyMap.KEY_4);
        assertFalse(input.isHeld(KeyMap.KEY_4));
        input.keyPressed(Canvas.KEY_NUM4); // no longer held, so this is a new press
        input.latch();
        assertTrue(input.isPressed(KeyMap.KEY_4));
        input.reset();
        assertFalse(input.isHeld(KeyMap.KEY_4) || input.isPressed(KeyMap.KEY_4));
    }
}
