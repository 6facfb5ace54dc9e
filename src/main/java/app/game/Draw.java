/*
 * Static text, shape, image and clip helpers for MIDP Graphics that keep their pen state in static
 * fields shared by every caller. setColor, setShadowColor and setMode must run before drawText or
 * drawChar, which choose plain, drop-shadow or outlined drawing from that state. The shadow and
 * outline helpers can also be called directly with explicit colours. Rectangle and line helpers
 * take a colour on each call, and pushClip and popClip keep one static stack of clip rectangles
 * for nested clipping.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Draw {
    private static int color;
    private static int shadowColor;
    /**
     * Text style for drawText and drawChar: 0 is plain, 1 is shadow and 2 is outline; any other
     * value makes them draw nothing.
     */
    private static int mode;
    private static int borderColor;
    /**
     * Every pushClip needs a matching popClip, because an unmatched push leaves its rectangle here
     * for the next pop to restore.
     */
    private static Vector clipStack = new Vector();

    private Draw() {
    }

    public static void setColor(int c) {
        color = c;
    }

    public static void setShadowColor(int c) {
        shadowColor = c;
    }

    public static void setMode(int m) {
        mode = m;
    }

    public static void drawText(Graphics g, String s, int x, int y, int anchor) {
        switch (mode) {
            case 0:
                // Mode 0 sets the Graphics colour and leaves it set, while the shadow and outline
                // paths restore the caller's colour afterwards.
                g.setColor(color);
                g.drawString(s, x, y, anchor);
                break;
            case 1:
                drawTextShadow(g, s, x, y, color, shadowColor, anchor);
                break;
            case 2:
                drawTextOutline(g, s, x, y, color, shadowColor, anchor);
                break;
        }
    }

    public static void drawChar(Graphics g, char c, int x, int y, int anchor) {
        switch (mode) {
            case 0:
                g.setColor(color);
                g.drawChar(c, x, y, anchor);
                break;
            case 1:
                drawCharShadow(g, c, x, y, color, shadowColor, anchor);
                break;
            case 2:
                drawCharOutline(g, c, x, y, color, shadowColor, anchor);
                break;
        }
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int anchor, int transform) {
        // Draws the whole image as one region, so transforms go through the same drawRegion call.
        drawImageRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    public static void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int srcWid, int srcHgt,
                                       int transform, int x, int y, int anchor) {
        g.drawRegion(image, srcX, srcY, srcWid, srcHgt, transform, x, y, anchor);
    }

    public static void fillRect(Graphics g, int x, int y, int width, int height, int color) {
        // Keeps only the low 24 RGB bits, so any top byte in the argument is dropped.
        g.setColor(0xFFFFFF & color);
        g.fillRect(x, y, width, height);
    }

    public static void setBorderColor(int color) {
        borderColor = color;
    }

    public static void fillRectWithBorderColor(Graphics g, int x, int y, int width, int height) {
        fillRect(g, x, y, width, height, borderColor);
    }

    public static void drawRect(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.drawRect(x, y, width, height);
    }

    public static void drawHorizontalLine(Graphics g, int xFrom, int xTo, int y, int color) {
        // Draws a rectangle of zero height, and MIDP draws width + 1 pixels, so xFrom 10 to xTo 20
        // covers columns 10 through 20 inclusive.
        drawRect(g, xFrom, y, xTo - xFrom, 0, color);
    }

    public static void drawVerticalLine(Graphics g, int x, int yFrom, int yTo, int color) {
        drawRect(g, x, yFrom, 0, yTo - yFrom, color);
    }

    public static void clearScreen(Graphics g, int color) {
        // The clip is reset to the full screen first so that an earlier, narrower clip cannot cut
        // the fill short; it stays at full screen afterwards.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(color);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static void clearToBlack(Graphics g) {
        clearScreen(g, 0);
    }

    public static void drawCharShadow(Graphics g, char c, int x, int y, int color, int shadowColor, int anchor) {
        // Saved so the caller's colour survives the two-colour drawing below.
        int orgColor = g.getColor();
        g.setColor(shadowColor);
        g.drawChar(c, x + 1, y + 1, anchor);

        g.setColor(color);
        g.drawChar(c, x, y, anchor);

        g.setColor(orgColor);
    }

    public static void drawCharOutline(Graphics g, char c, int x, int y, int color, int shadowColor, int anchor) {
        int orgColor = g.getColor();
        // Draws the shadow colour at all eight one-pixel neighbours and then the main colour on
        // top, which gives a one-pixel outline at the cost of nine draws per character.
        g.setColor(shadowColor);
        g.drawChar(c, x - 1, y - 1, anchor);
        g.drawChar(c, x, y - 1, anchor);
        g.drawChar(c, x + 1, y - 1, anchor);
        g.drawChar(c, x - 1, y, anchor);
        g.drawChar(c, x + 1, y, anchor);
        g.drawChar(c, x - 1, y + 1, anchor);
        g.drawChar(c, x, y + 1, anchor);
        g.drawChar(c, x + 1, y + 1, anchor);

        g.setColor(color);
        g.drawChar(c, x, y, anchor);

        g.setColor(orgColor);
    }


    public static void drawTextShadow(Graphics g, String s, int x, int y, int color, int shadowColor, int anchor) {
        int orgColor = g.getColor();

        g.setColor(shadowColor);
        g.drawString(s, x + 1, y + 1, anchor);

        g.setColor(color);
        g.drawString(s, x, y, anchor);

        g.setColor(orgColor);
    }

    public static void drawTextOutline(Graphics g, String s, int x, int y, int color, int shadowColor, int anchor) {
        int orgColor = g.getColor();

        g.setColor(shadowColor);
        g.drawString(s, x - 1, y - 1, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x + 1, y - 1, anchor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x - 1, y + 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.drawString(s, x + 1, y + 1, anchor);

        g.setColor(color);
        g.drawString(s, x, y, anchor);

        g.setColor(orgColor);
    }

    public static void setClipRect(Graphics g, Rect r) {
        g.setClip(r.x, r.y, r.width, r.height);
    }

    public static void pushClip(Graphics g) {
        // Takes a snapshot of the current clip of g, which popClip later restores.
        Rect r = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        clipStack.addElement(r);
    }

    public static void popClip(Graphics g) {
        int npos = clipStack.size();

        // Popping an empty stack is ignored and leaves the clip unchanged.
        if (npos > 0) {
            Rect r = (Rect) clipStack.elementAt(npos - 1);
            g.setClip(r.x, r.y, r.width, r.height);
            clipStack.removeElementAt(npos - 1);
        }
    }
}
