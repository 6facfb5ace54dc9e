package game;

import javax.microedition.lcdui.Graphics;

import game.text.Carousel;

/**
 * The chapter and stage select screens (GameScreen states 12, 15 and 16).
 */
public class Stage {
    private static Stage instance;

    private Carousel chapters;
    private Carousel stages;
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

    public void init() {
        chapters = null;
        stages = null;
    }

    public void buildLevelMenu() {
        chapters = new Carousel(GameManager.getChapterCount(), GameManager.getChapterCount());
    }

    public void buildStageMenu() {
        stages = new Carousel(GameManager.stageList.length, GameManager.stageList.length);
    }

    public void enter() {
    }

    public void update() {
    }

    public void draw(Graphics g) {
    }

    public void setPhase(byte phase) {
        this.phase = phase;
    }

    public boolean isFinished() {
        return false;
    }

    public void drawHud(Graphics g) {
    }

    public void leave() {
    }

    public boolean isStarted() {
        return false;
    }

    public void drawOverlay(Graphics g) {
    }

    // A coin is picked up: money for the shop.
    public void triggerBonus() {
        GameManager.getInstance().player.heal(10);
    }
}
