/*
 * Plays a two-sprite intro from one image and one sprite sheet, stepping through phases 1, 2 and
 * 3. update moves from phase 1 to 2 when the first sprite reaches its last step, switching it to
 * index 2. It moves from 2 to 3, setting finished, when the second sprite does the same. render
 * clears the screen every frame and draws the sprites for the current phase. The draw methods also
 * advance the sprite steps, so the animation only moves while render is called.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.game.Draw;
import app.game.MediaResource;
import app.game.ResourceLoader;
import app.game.SpriteSheet;
import app.game.TileCursor;

public class SplashScreen {
    private TileCursor firstSprite;
    private TileCursor secondSprite;
    private byte phase;
    private boolean finished;

    public SplashScreen() {
        loadResources();
        phase = 1;
    }

    private void loadResources() {
        // The loaded pair yields the image at index 0 and the sheet data at index 1, and both
        // sprites share them.
        ResourceLoader loader = new ResourceLoader("/r0", false);
        MediaResource[] resources = loader.loadAll(new String[]{"gf.png", "gf.sprite"});
        Image image = resources[0].toImage();
        SpriteSheet sheet = new SpriteSheet(resources[1]);
        firstSprite = new TileCursor(image, sheet);
        firstSprite.setIndex(0);
        secondSprite = new TileCursor(image, sheet);
        secondSprite.setIndex(1);
    }

    public void update() {
        switch (phase) {
            case 1:
                if (firstSprite.isLastStep()) {
                    firstSprite.setIndex(2);
                    phase = 2;
                }
                break;
            case 2:
                if (secondSprite.isLastStep()) {
                    phase = 3;
                    finished = true;
                }
                break;
            default:
                break;
        }
    }

    public void render(Graphics graphics, int x, int y) {
        Draw.clearScreen(graphics, 16777215);
        switch (phase) {
            case 1:
                drawFirst(graphics, x, y);
                break;
            case 2:
                drawFirst(graphics, x, y);
                drawSecond(graphics, x, y);
                break;
            case 3:
                drawFinal(graphics, x, y);
                break;
            default:
                break;
        }
    }

    private void drawFirst(Graphics graphics, int x, int y) {
        int tile = firstSprite.getTileAt();
        int next = tile + 1;
        // next is tile + 1, so the extra frame box is drawn only for tiles 9 through 14.
        if (next >= 10 && next <= 15) {
            graphics.setColor(8702761);
            firstSprite.map.getFrameBox(tile, 0).drawAt(graphics, x, y);
        }
        firstSprite.drawAt(graphics, x, y);
        firstSprite.nextStep();
    }

    private void drawSecond(Graphics graphics, int x, int y) {
        secondSprite.drawAt(graphics, x, y);
        secondSprite.nextStep();
    }

    public void drawFinal(Graphics graphics, int x, int y) {
        // The final phase draws fixed tile cells, 15 for the first sprite and 30 for the second,
        // without advancing any step.
        firstSprite.drawTileCells(graphics, 15, 0, x, y);
        secondSprite.drawTileCells(graphics, 30, 0, x, y);
    }

    public boolean isFinished() {
        return finished;
    }
}
