/*
 * A short-lived popup that rises from a world position and is drawn through the game's scroll
 * state. It shows either a number built from sheet cells or a yellow string. Each tick lifts it 2
 * units and uses one of 10 lives, so it is dead after 10 ticks, 20 units above its start. Dead
 * popups neither move nor draw.
 */
package game;

import app.game.TileSheet;
import app.game.Utils;
import app.tilemap.ScrollState;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DamageText {
    private int posX;
    private int posY;

    private int[] frameIndices;
    private boolean dead;
    private byte life;

    private byte kind;
    private String text;

    private static TileSheet sheet;

    /**
     * One sheet of 11 cells is shared by all numeric popups and must be loaded before any is
     * drawn.
     */
    public static void loadSheet(Image image) {
        sheet = TileSheet.fromCellCount(image, 1, 11);
    }

    public static void unloadSheet() {
        sheet = null;
    }

    public DamageText(int damage, int posX, int posY) {
        int[] digits = Utils.digitsOf(damage);
        frameIndices = new int[digits.length + 1];
        for (int i = 0; i < digits.length; i++) {
            frameIndices[i] = digits[i];
        }
        // Each digit value picks the cell of that index, and cell 10 is appended after them.
        // Digits 4 and 2 draw cells 4, 2, 10.
        frameIndices[digits.length] = 10;
        this.posX = posX;
        this.posY = posY;
        dead = false;
        life = 10;

        kind = 1;
    }

    public DamageText(String text, int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
        dead = false;
        life = 10;

        this.text = text;
        kind = 2;
    }

    public boolean isDead() {
        return dead;
    }

    public void tick() {
        if (dead) {
            return;
        }
        posY -= 2;
        life--;
        if (life <= 0) {
            dead = true;
        }
    }

    public void draw(Graphics g) {
        if (dead) {
            return;
        }
        ScrollState scroll = GameManager.getInstance().scrollState;
        int sx = scroll.toScreenX(posX);
        int sy = scroll.toScreenY(posY);

        switch (kind) {
            case 1:
                sheet.drawCells(g, frameIndices, sx, sy, 0, Graphics.BOTTOM | Graphics.HCENTER);break;
            case 2:
                g.setColor(0xffff00);
                g.drawString(text, sx, sy, Graphics.BOTTOM | Graphics.HCENTER);

                break;
            default:
                break;
        }
    }
}
