/*
 * Holds a lazily built singleton that positions and draws a panel over a shared static TileCursor.
 * Its screen position comes from offsets held by an AnimationState, converted through a
 * ScrollState in setScrollState, then pushed to the cursor's column and row by layout. The static
 * layer must be assigned before drawing, layout or attachLevel, and the GameCanvas screen sizes
 * must be set before the first getInstance.
 */
package game;

import app.game.GameCanvas;
import app.game.Rect;
import app.game.TileCursor;
import app.tilemap.ScrollState;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hud 
{
    private int x;
    private int y;

    public static TileCursor layer;

    private static Hud instance;

    private AnimationState controls = new AnimationState();

    private Hud()
    {
        // The base sits horizontally centred, 16 pixels above the screen bottom.
        int baseX = GameCanvas.centerX;
        int baseY = GameCanvas.screenHeight - 16;
        controls.setBase(baseX, baseY);
    }

    public static Hud getInstance()
    {
        if(instance == null)
        {
            instance = new Hud();
        }

        return instance;
    }

    public void reset()
    {
        controls.layoutRow();
    }

    public void close()
    {
        controls.layoutColumn();
    }

    public void setEnabled(boolean enabled)
    {
        controls.commitResult(enabled);
    }

    public void setPaused(boolean paused)
    {
        controls.commitSecondary(paused);
    }

    public byte getState()
    {
        return controls.getMode();
    }


    /**
     * Same as draw; both render frame 0.
     */
    public void draw2(Graphics g)
    {
        drawLayer(g, 0);
    }

    public void draw(Graphics g)
    {
        drawLayer(g, 0);
    }

    private void drawLayer(Graphics g, int frameIndex)
    {
        // The panel background is the first collision box of the frame, drawn at the Hud position
        // in the colour chosen below, before the tiles go on top.
        Rect bounds = layer.map.getFrameBox(frameIndex, 0);

        if(GameCanvas.screenWidth >= 320) 
            g.setColor(0x00A09F88);
        else 
            g.setColor(0x008D88A0);
        
        bounds.drawAt(g, this.x, this.y);
        
        layer.drawTileCells(g, frameIndex, 0, this.x, this.y);
    }

    public void layout()
    {
        layer.setCol(x);
        layer.setRow(y);
    }

    public void drawIcon(Graphics g, Image icon)
    {
        Rect rectC = layer.createCellFor(1);
        g.drawImage(icon, x, rectC.y - 3, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public void drawButton(Graphics g, int iconXOffset, int textYOffset, int buttonId)
    { 
        GameScreen.getInstance().drawWidget2(g, x, y - 19, y - 18, iconXOffset, textYOffset, buttonId);
    }

    public void drawArrows(Graphics g, boolean left, boolean right)
    { 
        int offset = 102;
        int leftX = x - offset;
        int rightX = x + offset;
        int offsetY = y - 143;

        // Only heights 240 and 360 have their own lift; every other height uses 143. Example: y
        // 300 at height 240 puts the arrows at 190.
        if(GameCanvas.screenHeight == 240 ) offsetY = y - 110; 
        if(GameCanvas.screenHeight == 360 ) offsetY = y - 163; 

        if(left)
        {
            GameScreen.getInstance().drawBigLeftArrow(g, leftX, offsetY);
        }

        if(right)
        {
            GameScreen.getInstance().drawBigRightArrow(g, rightX, offsetY);
        }
    }

    public Rect attachLevel(ScrollState maplayer)
    {
        setScrollState(maplayer);
        Rect rectC = layer.createCellFor(1);
        return rectC;
    }

    public void setScrollState(ScrollState maplayer)
    {
        int ofsX = controls.getResultX();
        int ofsY = controls.getResultY();
        // Offsets from the animation result are mapped to screen space by the scroll state, so the
        // Hud follows the map's scroll.
        this.x = maplayer.toScreenX(ofsX);
        this.y = maplayer.toScreenY(ofsY);
        layout();
    }

    public int getX()
    {
        return x;
    } 

    public int getY()
    {
        return y;
    } 
}
