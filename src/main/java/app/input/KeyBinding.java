package app.input;

/**
 * KeyBinding provides bitmask to Java platform constant mapping. Bindings can
 * be of two kinds: either straight platform key code (like KEY_NUM1), or a
 * game high-level action (like UP).
 */
class KeyBinding {

    /** Key code used for this binding. */
    public int keyCode;

    /** Key bitmask representing the bit position of the keyCode. */
    public long mask;

    /** True if keyCode is compared with the canvas game action of a key. */
    public boolean repeating;

}
