package app.input;

/**
 * The basic pattern is to use bindings to specify the keys the application
 * needs to handle internally. This is done by associating the key code for
 * which a game-specific binding is made - for instance, the 9 key to a
 * <code>KEY_9</code> binding. Then, actions are configured as bit maps of the
 * used bindings, so a single action may be the combination of several keys.
 */
public class KeyMap {

    /** 0 */
    public static long KEY_0;

    /** 1 */
    public static long KEY_1;

    /** 2 */
    public static long KEY_2;

    /** 3 */
    public static long KEY_3;

    /** 4 */
    public static long KEY_4;

    /** 5 */
    public static long KEY_5;

    /** 6 */
    public static long KEY_6;

    /** 7 */
    public static long KEY_7;

    /** 8 */
    public static long KEY_8;

    /** 9 */
    public static long KEY_9;

    /** * */
    public static long KEY_STAR;

    /** # */
    public static long KEY_HASH;

    /** up. */
    public static long ACTION_UP;

    /** down. */
    public static long ACTION_DOWN;

    /** left. */
    public static long ACTION_LEFT;

    /** right. */
    public static long ACTION_RIGHT;

    /** fire. */
    public static long ACTION_FIRE;

    /** Custom Key 1. */
    public static long KEY_FIRST_CUSTOM;

    /** Custom Key 2. */
    public static long KEY_SECOND_CUSTOM;

    /** Custom Key 3. */
    public static long KEY_THIRD_CUSTOM;

    // -- Key combinations.

    /** UP_OR_KEY_2 */
    public static long UP_OR_KEY_2;

    /** DOWN_OR_KEY_8 */
    public static long DOWN_OR_KEY_8;

    /** LEFT_OR_KEY_4 */
    public static long LEFT_OR_KEY_4;

    /** RIGHT_OR_KEY_6 */
    public static long RIGHT_OR_KEY_6;

    /** FIRE_OR_KEY_5 */
    public static long FIRE_OR_KEY_5;

    /** CUSTOM_PAIR */
    public static long CUSTOM_PAIR;

    // -- Game-specific actions.

    /** GAME_ACTION_A. */
    public static long ACTION_GAME_A;

    /** GAME_ACTION_B. */
    public static long ACTION_GAME_B;

    /** GAME_ACTION_C. */
    public static long ACTION_GAME_C;

    /** GAME_ACTION_D. */
    public static long ACTION_GAME_D;

    /**
     * List of bindings; the bit of each binding is its index, so at most 64.
     */
    private KeyBinding[] bindings = new KeyBinding[64];

    /**
     * Current number of bindings. Represents the index of the next available
     * slot.
     */
    private int count = 0;

    /**
     * Binds a plain key code.
     * 
     * @param gameAction
     * @return
     */
    public long bind(int gameAction) {
        // The value is compared unchanged with the code passed to InputState.keyPressed.
        return addBinding(gameAction, false);
    }

    /**
     * Binds a game action, matched via the canvas game action of a key.
     * 
     * @param gameAction
     * @return
     */
    public long bindRepeating(int gameAction) {
        // The value is compared with canvas.getGameAction of the incoming key code, not with the
        // raw code.
        return addBinding(gameAction, true);
    }

    /**
     * Internal method for creating and adding a new key binding.
     * 
     * @param gameAction
     * @param repeating
     * @return
     */
    private long addBinding(int gameAction, boolean repeating) {
        // The mask is the bit at the binding's index; for example, the third binding (count 2)
        // gets 0x4. A 65th binding throws ArrayIndexOutOfBoundsException at the array store. The
        // masks are static, but count belongs to each instance, so every KeyMap restarts at bit 0.
        long bit = 1L << count;
        KeyBinding b = new KeyBinding();
        b.keyCode = gameAction;
        b.mask = bit;
        b.repeating = repeating;
        bindings[count] = b;
        count++;
        return bit;
    }

    /**
     * This is also the number of bits in use. InputState sizes its timestamp arrays from it.
     */
    public int getCount() {
        return count;
    }

    public KeyBinding getBinding(int i) {
        // Slots at or above getCount() are null.
        return bindings[i];
    }

}
