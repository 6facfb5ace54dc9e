/*
 * Runs an activation screen. The constructor reads a one-byte activated flag from a record store,
 * and begin shows the prompt. Each frame, update polls keys to move between prompt (1), waiting
 * (2), success (3) and failure (4), and render draws the wrapped message and soft-key labels for
 * the current state. Confirming starts a thread whose run sends the activation text through
 * SmsSender, then stores the flag, unlocks all stages and shows success. Any exception shows
 * failure instead, from which the user can retry or cancel.
 */
package game;

import app.game.Draw;
import app.game.GameCanvas;
import app.game.Rect;
import app.game.Utils;
import app.input.KeyMap;
import app.sms.SmsSender;
import text.layout.LineCursor;
import text.layout.TextFormatter;
import text.layout.WrappedText;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class ActivationScreen implements Runnable {
    /**
     * Screen state from 0 to 4. The constructor sets 0, which render shows only as a cleared
     * screen until begin is called.
     */
    private byte state;
    private TextFormatter textBlock;
    private LineCursor listView;
    private WrappedText wrappedText;
    private Rect bounds;
    private Rect viewport;
    private boolean scrollable;
    private String prompt = GameConstants.unlockTexts[0];
    private String activationCode;
    private String deviceSerial;
    private SmsSender activator;
    private boolean activated;

    public ActivationScreen() {
        loadState();
        // Set directly rather than through setState, so no message is laid out yet. initLayout
        // must still run before any setState, because showMessage reads textBlock and bounds.
        state = 0;
        createActivator();
        initLayout();
    }

    public void begin() {
        setState((byte) 1);
    }

    public void update() {
        switch (state) {
            case 1:
                handleScroll();
                if (GameCanvas.keyHandler.isPressed(KeyMap.FIRE_OR_KEY_5) || GameScreen.getInstance().isIgnoredKey(KeyMap.FIRE_OR_KEY_5)) {
                    setState((byte) 2);
                    startWorker();
                } else if (GameCanvas.keyHandler.isPressed(KeyMap.CUSTOM_PAIR) || GameScreen.getInstance().isIgnoredKey(KeyMap.CUSTOM_PAIR)) {
                    onCanceled();
                }
                break;
            // While the worker thread is sending, all input is ignored; only run moves the screen
            // out of this state.
            case 2:
            default:
                break;
            case 3:
                handleScroll();
                if (GameCanvas.keyHandler.isPressed(KeyMap.FIRE_OR_KEY_5) || GameScreen.getInstance().isIgnoredKey(KeyMap.FIRE_OR_KEY_5)) {
                    onActivated();
                }
                break;
            // After a failure, fire repeats the same send and the cancel key leaves, just as in
            // the prompt state.
            case 4:
                handleScroll();
                if (GameCanvas.keyHandler.isPressed(KeyMap.FIRE_OR_KEY_5) || GameScreen.getInstance().isIgnoredKey(KeyMap.FIRE_OR_KEY_5)) {
                    setState((byte) 2);
                    startWorker();
                } else if (GameCanvas.keyHandler.isPressed(KeyMap.CUSTOM_PAIR) || GameScreen.getInstance().isIgnoredKey(KeyMap.CUSTOM_PAIR)) {
                    onCanceled();
                }
                break;
        }
    }

    public void setState(byte state) {
        // Each known state replaces the wrapped message; any other value changes the state but
        // keeps the old text.
        switch (state) {
            case 1:
                showMessage(prompt);
                break;
            case 2:
                showMessage("请等待……");
                break;
            case 3:
                showMessage("开启成功");
                break;
            case 4:
                showMessage("激活失败\n请尝试重新激活");
                break;
        }

        this.state = state;
    }

    public void onActivated() {
        System.out.println("activeSucceed");
        GameManager.getInstance().goMenu();
    }

    public void onCanceled() {
        System.out.println("activeCanceled");
        GameManager.getInstance().exitActivation();
    }

    public void render(Graphics graphics) {
        Draw.clearScreen(graphics, 0);
        switch (state) {
            case 1:
                // Flags 20 lack bit 1, so the prompt starts at the left edge of bounds. The 17
                // used by the other states has bit 1 set, which centers the text.
                drawText(graphics, 20);
                drawButton(graphics, (byte) 7, (byte) 1);
                drawButton(graphics, (byte) 5, (byte) 2);
                break;
            case 2:
                drawText(graphics, 17);
                break;
            case 3:
                drawText(graphics, 17);
                drawButton(graphics, (byte) 1, (byte) 1);
                break;
            case 4:
                drawText(graphics, 17);
                drawButton(graphics, (byte) 6, (byte) 1);
                drawButton(graphics, (byte) 2, (byte) 2);
                break;
        }
    }

    private void initLayout() {
        Font font = GameCanvas.getCurrentFont();
        listView = new LineCursor();
        textBlock = new TextFormatter(null, font, 0, 2);
        int margin = 10;
        int padding = 10;
        int width = GameCanvas.screenWidth - margin * 2;
        // Leaves room for one soft-key line plus 2 pixels and one and a half paddings. For
        // example, a 240x320 screen with a 16-pixel font gives width 220 and height 320 - 18 - 15
        // = 287.
        int height = GameCanvas.screenHeight - (font.getHeight() + 2) - padding * 3 / 2;
        bounds = new Rect(margin, padding, width, height);
        // Spans the full screen width and starts one pixel above bounds, so clipping in drawText
        // does not cut the top row of text.
        viewport = new Rect(0, bounds.y - 1, GameCanvas.screenWidth, bounds.height + 1);
    }

    private void showMessage(String message) {
        wrappedText = textBlock.layout(message, bounds.width);
        listView.setArea(bounds);
        // The result of alignLine decides whether handleScroll reacts to keys for this message.
        scrollable = listView.alignLine(wrappedText, bounds);
    }

    private void handleScroll() {
        if (scrollable) {
            int step = 0;
            // Up wins when both keys are held. Each frame a key is held passes a step of 4 to the
            // cursor.
            if (GameCanvas.keyHandler.isHeld(KeyMap.UP_OR_KEY_2)) {
                step = 4;
            } else if (GameCanvas.keyHandler.isHeld(KeyMap.DOWN_OR_KEY_8)) {
                step = -4;
            }
            if (step != 0) {
                listView.advanceChecked(step, true);
            }
        }
    }

    private void drawText(Graphics graphics, int flags) {
        Draw.pushClip(graphics);
        Draw.setClipRect(graphics, viewport);
        graphics.setColor(0xFFD700);
        String[] lines = wrappedText.getLines();
        int startX = bounds.getX();
        // Horizontally centered text is anchored at the middle of the bounds
        if ((flags & 1) != 0) {
            startX = bounds.getCenterX();
        }
        Utils.drawLinesDefault(graphics, lines, startX, listView.getCursorY(), flags);
        Draw.popClip(graphics);
    }

public void drawButton(Graphics graphics, byte label, byte position) {
    int x, anchor;
    // Positions 1 and 2 swap sides while GameCanvas.paused is set; any other position returns
    // without drawing.
    switch (position) {
        case 1:
            if (GameCanvas.paused) {
                x = GameCanvas.screenWidth - 2;
                // 40 is Graphics.BOTTOM | Graphics.RIGHT and 36 is BOTTOM | LEFT, so each label
                // sits 2 pixels in from its bottom corner.
                anchor = 40;
            } else {
                x = 2;
                anchor = 36;
            }
            break;
        case 2:
            if (GameCanvas.paused) {
                x = 2;
                anchor = 36;
            } else {
                x = GameCanvas.screenWidth - 2;
                anchor = 40;
            }
            break;
        default:
            return;
    }

    int y = GameCanvas.screenHeight - 2;
    String result;

    switch (label) {
        case 1: result = "确定"; break;
        case 2: result = "取消"; break;
        case 3: result = "是"; break;
        case 4: result = "否"; break;
        case 5: result = "返回"; break;
        case 6: result = "重试"; break;
        case 7: result = "确认"; break;
        // An unknown label draws nothing.
        default: return;
    }

    graphics.setColor(0xFFD700);
    graphics.drawString(result, x, y, anchor);
}

    private void createActivator() {
        activator = new SmsSender();
    }

    private void startWorker() {
        // The caller sets state 2 first, so further key presses are ignored until run sets the
        // next state.
        new Thread(this).start();
    }

    public void run() {
        try {
            // If this throws, the flag, save and unlock are all skipped and the screen goes to
            // state 4.
            activator.sendText(activationCode, deviceSerial);
            activated = true;
            // Stores the flag before unlocking, so a later loadState reads the screen as
            // activated.
            saveState();
            SaveData.getInstance().unlockAllStages();
            setState((byte) 3);
        } catch (Exception e) {
            setState((byte) 4);
        }
    }

    private void loadState() {
        byte[] bs = Utils.loadRecord("GF_TS");
        // No stored record means activation has not yet succeeded.
        if (bs == null) {
            activated = false;
        } else {
            // Only the first byte is read: 1 means activated, and any other value means not.
            activated = bs[0] == 1;
        }
    }

    private void saveState() {
        byte[] bs = new byte[1];
        bs[0] = (byte) (activated ? 1 : 0);
        Utils.saveRecord("GF_TS", bs);
    }

    public boolean isActivated() {
        return activated;
    }
}
