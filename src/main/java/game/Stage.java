/*
 * Drives the chapter select (state 12), the stage list of the chosen chapter (state 15) and the
 * purchase screen (state 16) from one instance made by getInstance. init drops both menus and
 * makes a new purchase screen, so buildLevelMenu must run before enter, update or draw, and
 * buildStageMenu before the stage-list methods. The index selected in the chapters viewport is the
 * state they share: getChapter turns it into a 1-based chapter that picks the story text, the
 * stage viewport and the save-data checks. Row drawing is common to both lists through drawRows,
 * which greys rows whose stage is not opened.
 */
package game;

import javax.microedition.lcdui.Graphics;

import app.game.Draw;
import app.game.GameCanvas;
import app.game.Rect;
import app.input.KeyMap;
import game.text.Carousel;
import game.text.Viewport;

/**
 * The chapter and stage select: state 12 the chapters (with the story of the one chosen),
 * state 15 the stages of a chapter, state 16 the purchase (ActivationScreen) that opens it.
 */
public class Stage {
    /**
     * Height of one row in pixels; rows are laid out ROW + GAP = 24 pixels apart.
     */
    private static final int ROW = 20;
    private static final int GAP = 4;

    /**
     * Set on the first getInstance call and kept from then on.
     */
    private static Stage instance;

    /**
     * Null after init until buildLevelMenu runs; getChapter dereferences it, so every method that
     * uses the chapter needs the menu built first.
     */
    private Viewport chapters;
    /**
     * One viewport per chapter at index chapter - 1, each sized to that chapter's stage count.
     */
    private Viewport[] stages;
    private Rect storyArea;
    ActivationScreen activation;
    /**
     * Set to 0 by reset and enter, and to the caller's value by enterStageList.
     */
    private byte phase;

    public static Stage getInstance() {
        if (instance == null) {
            instance = new Stage();
        }
        return instance;
    }

    public void reset() {
        phase = 0;
    }

    /**
     * Leaves both menus null, so both build methods must be called again before the select is
     * shown.
     */
    public void init() {
        chapters = null;
        stages = null;
        activation = new ActivationScreen();
    }

    public void buildLevelMenu() {
        int count = GameManager.getChapterCount();
        // Rows start at y 16 and take 24 pixels each: with 5 chapters they span y 16 to 136.
        Rect rows = new Rect(0, 16, GameCanvas.screenWidth, count * (ROW + GAP));
        chapters = new Viewport(rows, count, ROW, GAP);
        // The story box starts 8 pixels below the rows (144 in that example) and runs to the
        // screen height less the border, inset 8 pixels on each side.
        int top = rows.y + rows.height + 8;
        storyArea = new Rect(8, top, GameCanvas.screenWidth - 16, GameCanvas.screenHeight - top - GameScreen.getBorderSize());
    }

    public void buildStageMenu() {
        stages = new Viewport[GameManager.getChapterCount()];
        for (int i = 0; i < stages.length; i++) {
            // GameManager counts chapters from 1, so viewport i gets the stage count of chapter i
            // + 1.
            stages[i] = new Viewport(GameScreen.createRect(0, 40, 0), GameManager.getStageCount(i + 1), ROW, GAP);
        }
    }

    // The select is what the purchase opens.
    public boolean isActivated() {
        return activation.isActivated();
    }

    private int getChapter() {
        // The viewport index is 0-based; adding 1 gives the chapter number used by GameManager,
        // SaveData and the story texts.
        return chapters.getWindow().getIndex() + 1;
    }

    private Carousel getStages() {
        return stages[getChapter() - 1].getWindow();
    }

    /**
     * Without the purchase the screen goes to state 16 and returns before the phase or the story
     * are touched.
     */
    public void enter() {
        if (!isActivated()) {
            GameScreen.getInstance().setState((byte) 16);
            return;
        }
        phase = 0;
        showStory();
    }

    private void showStory() {
        GameScreen screen = GameScreen.getInstance();
        screen.setTextStyle(0xD2D59D, 0x393939, (byte) 0);
        // The story array is indexed by the 1-based chapter, unlike stageNames and stageTitles,
        // which take chapter - 1; the text is wrapped to the story box width.
        screen.showWidget(screen.messageFormatter.layout(GameConstants.chapterStoryTexts[getChapter()], storyArea.width), storyArea);
    }

    /**
     * Handles one key a frame, checked in the order down, up, fire, back; fire and back also count
     * when the screen reports them through isIgnoredKey. Moving refreshes the story, and leaving
     * for another state returns before moveCursor.
     */
    public void update() {
        GameScreen screen = GameScreen.getInstance();
        Carousel window = chapters.getWindow();
        if (GameCanvas.keyHandler.isPressed(KeyMap.DOWN_OR_KEY_8)) {
            window.advance(1);
            showStory();
        } else if (GameCanvas.keyHandler.isPressed(KeyMap.UP_OR_KEY_2)) {
            window.retreat(1);
            showStory();
        } else if (GameCanvas.keyHandler.isPressed(KeyMap.FIRE_OR_KEY_5) || screen.isIgnoredKey(KeyMap.FIRE_OR_KEY_5)) {
            screen.setState((byte) 15);
            return;
        } else if (GameCanvas.keyHandler.isPressed(KeyMap.CUSTOM_PAIR) || screen.isIgnoredKey(KeyMap.CUSTOM_PAIR)) {
            screen.goToMenu();
            return;
        }
        screen.moveCursor(-2);
    }

    public void draw(Graphics g) {
        int count = chapters.getWindow().getSize();
        String[] names = new String[count];
        boolean[] open = new boolean[count];
        for (int i = 0; i < count; i++) {
            names[i] = GameConstants.stageNames[i];
            // A chapter counts as open when its first stage is opened in the save data.
            open[i] = SaveData.getInstance().isStageOpened(i + 1, 1);
        }
        drawBackground(g);
        drawRows(g, chapters, names, open);
        GameScreen screen = GameScreen.getInstance();
        // The frame reaches 4 pixels above and below the story box and spans the whole screen
        // width.
        screen.drawPanelFrame(g, 0, storyArea.y - 4, GameCanvas.screenWidth, storyArea.height + 8);
        screen.drawWidget(g, storyArea);
        drawButtons(g);
    }

    public void enterStageList(byte phase) {
        this.phase = phase;
        // Resets the current chapter's stage window only, so the list opens at its start each
        // time.
        getStages().reset();
    }

    // The stage list: an opened stage starts on OK.
    public boolean updateStageList() {
        // Returns true only when a stage starts; fire on a stage that is not opened does nothing,
        // and back returns to the chapter select with false.
        GameScreen screen = GameScreen.getInstance();
        Carousel window = getStages();
        if (GameCanvas.keyHandler.isPressed(KeyMap.DOWN_OR_KEY_8)) {
            window.advance(1);
        } else if (GameCanvas.keyHandler.isPressed(KeyMap.UP_OR_KEY_2)) {
            window.retreat(1);
        } else if (GameCanvas.keyHandler.isPressed(KeyMap.FIRE_OR_KEY_5) || screen.isIgnoredKey(KeyMap.FIRE_OR_KEY_5)) {
            // The window index is 0-based: index 2 starts stage 3.
            int stage = window.getIndex() + 1;
            if (SaveData.getInstance().isStageOpened(getChapter(), stage)) {
                screen.startLevel(getChapter(), stage);
                return true;
            }
        } else if (GameCanvas.keyHandler.isPressed(KeyMap.CUSTOM_PAIR) || screen.isIgnoredKey(KeyMap.CUSTOM_PAIR)) {
            screen.setState((byte) 12);
        }
        return false;
    }

    public void drawStageList(Graphics g) {
        int chapter = getChapter();
        String[] titles = GameConstants.stageTitles[chapter - 1];
        // The title count of the chapter sets how many rows get an open flag.
        boolean[] open = new boolean[titles.length];
        for (int i = 0; i < open.length; i++) {
            open[i] = SaveData.getInstance().isStageOpened(chapter, i + 1);
        }
        drawBackground(g);
        Draw.drawTextOutline(g, GameConstants.stageNames[chapter - 1], GameCanvas.centerX, 16,
                0xF0F038, 0x803828, Graphics.HCENTER | Graphics.TOP);
        drawRows(g, stages[chapter - 1], titles, open);
        drawButtons(g);
    }

    // The purchase: its exits are GameManager.goMenu (bought: back here) and exitActivation (the menu).
    public void leave() {
        activation.begin();
    }

    /**
     * Runs one frame of the purchase screen and then reports whether it is bought, so it is meant
     * to be called once a frame.
     */
    public boolean isStarted() {
        activation.update();
        return isActivated();
    }

    public void drawOverlay(Graphics g) {
        activation.render(g);
    }

    private void drawBackground(Graphics g) {
        Draw.clearToBlack(g);
        Sprite[] dust = GameManager.getInstance().sprites;
        for (int i = 0; i < dust.length; i++) {
            GameManager.getInstance().drawSprite(g, dust[i]);
        }
    }

    // One row a label, as GameScreen.drawSlots draws the menu; a closed one is grey.
    private void drawRows(Graphics g, Viewport view, String[] labels, boolean[] open) {
        GameScreen screen = GameScreen.getInstance();
        Carousel window = view.getWindow();
        int width = GameCanvas.screenWidth - 48;
        int left = view.getCenterX() - width / 2;
        int y = view.getTop();
        // Only the rows between the window start and end are drawn, with the first visible row at
        // the viewport top; labels and open flags are read by absolute index, so both arrays must
        // cover every row.
        for (int i = window.getWindowStart(); i <= window.getWindowEnd(); i++) {
            boolean selected = i == window.getIndex();
            // Rows are 48 pixels narrower than the screen and centred on the viewport: on a
            // 240-pixel screen 192 wide, starting at centerX - 96.
            GameManager.drawBackdrop(g, left, y, width, ROW, selected ? 0x2764BF : 0, 60, true);
            // The grey of a closed row wins over the highlight of the selected one.
            int color = !open[i] ? 0x808080 : selected ? 0xF0F038 : 0xD2D59D;
            // Centres the text in the row: with a 14-pixel font it sits 3 pixels below the row
            // top.
            Draw.drawTextOutline(g, labels[i], view.getCenterX(), y + (ROW - GameCanvas.fontHeight) / 2,
                    color, 0x393939, Graphics.HCENTER | Graphics.TOP);
            if (selected) {
                // The arrows sit 10 pixels outside each end of the selected row, at its middle
                // height.
                screen.drawRightArrow(g, left - 10, y + ROW / 2);
                screen.drawLeftArrow(g, left + width + 10, y + ROW / 2);
            }
            y += ROW + GAP;
        }
    }

    private void drawButtons(Graphics g) {
        GameScreen.getInstance().drawButtons(g, (byte) 1, (byte) 1);
        GameScreen.getInstance().drawButtons(g, (byte) 2, (byte) 4);
    }

    // A coin is picked up: money for the shop.
    public void triggerBonus() {
        // Each coin adds 10 to the player's money.
        GameManager.getInstance().player.addMoney(10);
    }
}
