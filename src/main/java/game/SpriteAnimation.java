/*
 * Shows a number that rises and slows down. Static setters load shared sheets, speed thresholds,
 * frame indices and an acceleration, and each instance starts moving at the first threshold speed.
 * update adds velocity to the fixed-point y, adds the shared speed to the velocity, switches stage
 * as the speed drops and finishes once the velocity reaches zero. draw renders the number's digits
 * with the current stage's sheet, plus an optional icon. setFrames, setDurations, setFrameTimes,
 * setSpeed, and setIcon when an overlay is wanted, must precede construction.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.Bitmap;
import app.game.Fixed;
import app.game.SpriteSheet;
import app.game.TileCursor;
import app.game.Utils;
import app.tilemap.ScrollState;

public class SpriteAnimation
{
    private static Image[] frames;
    private static Bitmap[] frameSets;
    private static SpriteSheet[] frameData;
    private static boolean useFrameSets;
    private static long[] frameDurations;
    private static short[] frameTimes;
    private static short loopIndex;
    private static Image iconImage;
    private static SpriteSheet iconData;
    public TileCursor overlay;
    public TileCursor[] animations;
    private short currentFrame;
    private short number;
    private short currentIndex;
    private long posX;
    private long posY;
    private long velocityY;
    private boolean finished;

    public static void setFrames(Bitmap[] sets, SpriteSheet[] data)
    {
        frameSets = sets;
        frameData = data;
        useFrameSets = true;
    }

    public static void releaseFrames()
    {
        frames = null;
        frameSets = null;
        frameData = null;
        iconImage = null;
        iconData = null;
    }

    public static void setDurations(long[] value)
    {
        frameDurations = value;
    }

    private static long speed;

    public static void setSpeed(long value)
    {
        speed = value;
    }

    public static void setLoopIndex(int value)
    {
        loopIndex = (short) value;
    }

    public static void setFrameTimes(short[] times)
    {
        frameTimes = times;
    }

    public static void setIcon(Image icon, SpriteSheet sheet)
    {
        iconImage = icon;
        iconData = sheet;
    }

    /**
     * Builds one TileCursor per sprite sheet, pairing each with a Bitmap set when setFrames was
     * used and with an Image otherwise.
     */
    public SpriteAnimation(int number, int x, int y, boolean withOverlay)
    {
        overlay = null;
        animations = new TileCursor[frameData.length];
        for (int i = 0; i < animations.length; i++)
        {
            if (useFrameSets)
            {
                animations[i] = new TileCursor(frameSets[i], frameData[i]);
            }
            else
            {
                animations[i] = new TileCursor(frames[i], frameData[i]);
            }
        }
        if (withOverlay)
        {
            overlay = new TileCursor(iconImage, iconData);
        }
        this.number = (short) number;
        posX = Fixed.toFixed(x);
        posY = Fixed.toFixed(y);
        currentIndex = 0;
        // Velocity starts negative, moving toward smaller y, at the magnitude of the first
        // threshold.
        velocityY = -frameDurations[currentIndex];
        currentFrame = frameTimes[currentIndex];
    }

    public void update()
    {
        if (finished)
        {
            return;
        }
        posY += velocityY;
        velocityY += speed;
        if (velocityY >= 0L)
        {
            finished = true;
            return;
        }
        // Advances at most one stage per call. With thresholds {10, 6, 2} and speed 2, the
        // velocity goes -8, -6 (stage 1), -4, -2 (stage 2), then 0, and the animation ends. The
        // next threshold is read before the check, so the array needs an entry past every stage
        // reached while still moving.
        if (Fixed.abs(velocityY) <= frameDurations[(currentIndex + 1)])
        {
            currentIndex += 1;
            currentFrame = frameTimes[currentIndex];
        }
    }

    public void draw(Graphics g)
    {
        if (finished)
        {
            return;
        }
        ScrollState scroll = GameManager.getInstance().scrollState;
        int worldX = (int) Fixed.toInt(posX);
        int worldY = (int) Fixed.toInt(posY);
        int screenX = scroll.toScreenX(worldX);
        int screenY = scroll.toScreenY(worldY);
        TileCursor cell = animations[currentIndex];
        if (cell != null)
        {
            cell.applyTile(currentFrame);
            // The number's digits are drawn from the current stage's sheet at its stored frame;
            // the icon sits 16 pixels above.
            cell.drawRow(g, Utils.digitsOf(number), screenX, screenY, 0, 33);
        }
        if (overlay != null)
        {
            overlay.drawAt(g, screenX, screenY - 16);
        }
    }

    public boolean isFinished()
    {
        return finished;
    }

}
