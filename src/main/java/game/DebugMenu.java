/*
 * Drives a stage-select screen: a singleton wraps a Carousel over GameConstants.chapterStageIndex,
 * update moves the selection or leaves, and draw lists the visible chapter and stage pairs.
 * ensureMenu must run before update, draw or applySelection, since all three use the menu without
 * a null check. Confirming starts the chosen level through GameScreen.
 */
package game;

import javax.microedition.lcdui.Graphics;

import app.game.Draw;
import app.game.GameCanvas;
import app.input.KeyMap;
import game.text.Carousel;

public class DebugMenu
{
    private static DebugMenu instance;

    private boolean flagA;

    private boolean flagB;

    public boolean flagC;

    private boolean flagD;

    private boolean flagE;

    private int menuDepth;

    public static boolean showGrid = true;

    public static boolean showCollision = true;

    int counter;

    private static final byte[] indexBytes = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };

    private static final String[] labels = new String[] { "\u663e\u793a\u7f51\u683c", "\u663e\u793a\u78b0\u649e\u6846",
            "\u52a0\u51cf\u751f\u547d", "\u52a0\u51cf\u6012\u6c14", "\u52a0\u51cf\u94b1", "\u663e\u793a\u673a\u5173\u8f7d\u5165",
            "\u8c03\u8bd5\u4eba\u5458\u9009\u9879\u4e94", "\u5b58\u50a8\u73a9\u5bb6\u6570\u636e", "\u663e\u793a\u73a9\u5bb6\u6570\u636e" };

    private static final byte[] optionBytes = new byte[] { 0, 1, 2 };

    private static final String[] optionLabels = new String[] { "\u5f00\u6216\u8005\u52a0", "\u5173\u6216\u8005\u51cf", "\u9000\u51fa" };

    int selected;

    private Carousel menu;

    private DebugMenu()
    {
        flagA = false;
        flagB = false;
        flagC = false;
        flagD = false;
        flagE = true;
        menuDepth = 1;
        selected = 1;
    }

    /**
     * Created on the first call; later calls return the same instance, so its flags and selection
     * persist between visits.
     */
    public static DebugMenu getInstance()
    {
        if (instance == null)
        {
            instance = new DebugMenu();
        }
        return instance;
    }

    /**
     * Builds the carousel once, sized to the number of chapter and stage pairs; later calls keep
     * the existing selection.
     */
    public void ensureMenu()
    {
        if (menu == null)
        {
            menu = new Carousel(GameConstants.chapterStageIndex.length, 12);
        }
    }

    /**
     * Handles at most one action per call: the else-if chain gives up priority over down, then
     * confirm, then leaving. Up and down repeat while held, whereas confirm and leave need a press
     * or a key GameScreen reports through isIgnoredKey.
     */
    public void update()
    {
        if (GameCanvas.keyHandler.isHeld(KeyMap.UP_OR_KEY_2))
        {
        	menu.selectPrevious();
        }
        else if (GameCanvas.keyHandler.isHeld(KeyMap.DOWN_OR_KEY_8))
        {
        	menu.selectNext();
        }
        else if ((GameCanvas.keyHandler.isPressed(KeyMap.FIRE_OR_KEY_5)) || (GameScreen.getInstance().isIgnoredKey(KeyMap.FIRE_OR_KEY_5)))
        {
            applySelection();
        }
        else if ((GameCanvas.keyHandler.isPressed(KeyMap.CUSTOM_PAIR)) || (GameScreen.getInstance().isIgnoredKey(KeyMap.CUSTOM_PAIR)))
        {
            GameScreen.getInstance().goToMenu();
        }
    }

    public void applySelection()
    {
        int index = menu.getIndex();
        // Each table row is a chapter and stage pair, and the carousel index picks the row.
        byte chapter = GameConstants.chapterStageIndex[index][0];
        byte stage = GameConstants.chapterStageIndex[index][1];
        GameScreen.getInstance().startLevel(chapter, stage);
    }

    public void draw(Graphics g)
    {
        Draw.clearToBlack(g);
        Carousel menu = this.menu;
        int rowHeight = 20;
        int startY = 30;
        int windowStart = menu.getWindowStart();
        int windowEnd = menu.getWindowEnd();
        int index = menu.getIndex();
        int centerX = GameCanvas.centerX;
        for (int i = windowStart; i <= windowEnd; i++)
        {
            // Rows sit 20 pixels apart starting at y 30, relative to the window start, so with
            // windowStart 5 row 7 lands at y 70.
            int y = startY + (i - windowStart) * rowHeight;
            // The selected row is drawn in green (0x00FF00), the rest in white.
            int color = i == index ? 65280 : 0xFFFFFF;
            byte chapter = GameConstants.chapterStageIndex[i][0];
            byte stage = GameConstants.chapterStageIndex[i][1];
            String label = "" + chapter + "_" + stage;
            g.setColor(color);
            // Anchor 65 is HCENTER plus BASELINE, so a label such as 2_3 is centred on
            // GameCanvas.centerX with its baseline at y.
            g.drawString(label, centerX, y, 65);
        }
        GameScreen.getInstance().drawButtons(g, (byte) 1, (byte) 1);
        GameScreen.getInstance().drawButtons(g, (byte) 2, (byte) 4);
    }

}
