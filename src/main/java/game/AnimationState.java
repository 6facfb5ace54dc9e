/*
 * Moves one coordinate of an element along a timed path and reports it as a result point plus a
 * mode. A layout method reads the base point (set it first with setBase), loads one or two
 * segments into the timeline, starts it, seeds the result and sets a mode from 2 to 5. After that,
 * commitResult or commitSecondary is called each frame to step the timeline and copy its value
 * into the X or Y result.
 */
package game;

import app.game.GameCanvas;

public class AnimationState {
    private byte mode;
    private int baseX;
    private int baseY;
    private int resultX;
    private int resultY;
    private ActionTimeline path;

    public AnimationState() {
        path = new ActionTimeline();
    }

    public void setBase(int x, int y) {
        setBaseX(x);
        setBaseY(y);
    }

    public void setBaseX(int value) {
        baseX = value;
    }

    public void setBaseY(int value) {
        baseY = value;
    }

    public int getResultX() {
        return resultX;
    }

    public int getResultY() {
        return resultY;
    }

    public byte getMode() {
        return mode;
    }

    public void layoutRow() {
        int y = baseY;
        path.reset(1);
        path.enqueue(0, y, 48, 48);
        path.start();
        resultX = baseX;
        resultY = 0;
        mode = 2;
    }

    public void layoutColumn() {
        int startY = baseY;
        int endY = startY + GameCanvas.screenHeight;
        path.reset(1);
        path.enqueue(startY, endY, 64, 16);
        path.start();
        resultX = baseX;
        resultY = startY;
        mode = 3;
    }

    /**
     * Enters from the right: with baseX 100 and a 240-wide screen the path runs 340 to 84, then 84
     * to 100, and resultX starts at 340.
     */
    public void layoutCross() {
        int startX = baseX + GameCanvas.screenWidth;
        int midX = baseX - 16;
        int endX = baseX;
        path.reset(2);
        path.enqueue(startX, midX, -32, -48);
        path.enqueue(midX, endX, 8, -2);
        path.start();
        resultX = startX;
        resultY = baseY;
        mode = 4;
    }

    /**
     * Ends at the negated base x, so baseX 100 gives 100 to 116, then 116 to -100.
     */
    public void layoutDiagonal() {
        int startX = baseX;
        int midX = baseX + 16;
        int endX = -baseX;
        path.reset(2);
        path.enqueue(startX, midX, 8, -2);
        path.enqueue(midX, endX, -32, -48);
        path.start();
        resultX = startX;
        resultY = baseY;
        mode = 5;
    }

    public void setModeOne() {
        mode = 1;
    }

    public void clearMode() {
        mode = 0;
    }

    /**
     * Once the timeline is no longer active the mode drops to 1; commitSecondary does the same but
     * drops it to 0.
     */
    public void commitResult(boolean horizontal) {
        path.update();
        int value = path.getBuffer().getValue();
        if (horizontal) {
            resultX = value;
        } else {
            resultY = value;
        }
        if (!path.isActive()) {
            setModeOne();
        }
    }

    public void commitSecondary(boolean horizontal) {
        path.update();
        int value = path.getBuffer().getValue();
        if (horizontal) {
            resultX = value;
        } else {
            resultY = value;
        }
        if (!path.isActive()) {
            clearMode();
        }
    }
}
