package app.input;

import javax.microedition.lcdui.Canvas;

/**
 * The extension of the <code>KeyMap</code> binds the phone keys, three custom
 * keys and the game actions, and defines combined actions such as
 * <code>UP_OR_KEY_2</code>, which is active when either UP or KEY_2 is
 * pressed.
 */
public class GameKeys extends KeyMap {

    /**
     * Each bind takes the next bit in call order: phone keys get bits 0 to 11, custom keys 12 to
     * 14, game actions 15 to 19, and GAME_A to GAME_D 20 to 23. The masks are static, so every new
     * instance reassigns them.
     */
    public GameKeys(int customKey1, int customKey2, int customKey3) {
        // -- Phone keys.
        KEY_0 = bind(Canvas.KEY_NUM0);
        KEY_1 = bind(Canvas.KEY_NUM1);
        KEY_2 = bind(Canvas.KEY_NUM2);
        KEY_3 = bind(Canvas.KEY_NUM3);
        KEY_4 = bind(Canvas.KEY_NUM4);
        KEY_5 = bind(Canvas.KEY_NUM5);
        KEY_6 = bind(Canvas.KEY_NUM6);
        KEY_7 = bind(Canvas.KEY_NUM7);
        KEY_8 = bind(Canvas.KEY_NUM8);
        KEY_9 = bind(Canvas.KEY_NUM9);
        KEY_STAR = bind(Canvas.KEY_STAR);
        KEY_HASH = bind(Canvas.KEY_POUND);

        // -- Custom keys.
        KEY_FIRST_CUSTOM = bind(customKey1);
        // InputState applies only the first binding that matches a code. A custom code equal to a
        // phone key code therefore sets the phone key's bit and never this one.
        KEY_SECOND_CUSTOM = bind(customKey2);
        KEY_THIRD_CUSTOM = bind(customKey3);

        // -- Game actions.
        ACTION_UP = bindRepeating(Canvas.UP);
        ACTION_DOWN = bindRepeating(Canvas.DOWN);
        ACTION_LEFT = bindRepeating(Canvas.LEFT);
        ACTION_RIGHT = bindRepeating(Canvas.RIGHT);
        ACTION_FIRE = bindRepeating(Canvas.FIRE);

        // -- Bind combinations.
        UP_OR_KEY_2 = KEY_2 | ACTION_UP;
        DOWN_OR_KEY_8 = KEY_8 | ACTION_DOWN;
        LEFT_OR_KEY_4 = KEY_4 | ACTION_LEFT;
        RIGHT_OR_KEY_6 = KEY_6 | ACTION_RIGHT;
        // Fire also answers to the first custom key.
        FIRE_OR_KEY_5 = KEY_5 | ACTION_FIRE | KEY_FIRST_CUSTOM;
        CUSTOM_PAIR = KEY_SECOND_CUSTOM | KEY_THIRD_CUSTOM;

        // --Game-specific actions.
        ACTION_GAME_A = bindRepeating(Canvas.GAME_A);
        ACTION_GAME_B = bindRepeating(Canvas.GAME_B);
        ACTION_GAME_C = bindRepeating(Canvas.GAME_C);
        ACTION_GAME_D = bindRepeating(Canvas.GAME_D);
    }

}
