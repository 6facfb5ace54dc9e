/*
 * Decodes an image into an ARGB int array once, then draws sub-rectangles of that array with
 * drawRGB, so a whole sheet is kept as one buffer and cut into pieces at draw time. setAlpha
 * rewrites the alpha byte of every non-transparent pixel in place.
 */
package app.game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Bitmap 
{
    private int width;

    private int height;

    private int [] pixels;

    private int alpha;

    private Bitmap()
    {
    }

    public static Bitmap load(InputStream input) throws IOException
    {
        Image image = Image.createImage(input);
        return fromImage(image);
    }

    public static Bitmap fromImage(Image image)
    {
        Bitmap bitmap = new Bitmap();
        bitmap.readPixels(image);
        return bitmap;
    }

    private void readPixels(Image image)
    {
        this.width = image.getWidth();
        this.height = image.getHeight();
        // One int per pixel, row-major, with the bitmap width as the scanline.
        this.pixels = new int[this.width * this.height];
        image.getRGB(this.pixels, 0, this.width, 0, 0, this.width, this.height);
        // The alpha field starts at 0, so this call is never skipped and forces every
        // non-transparent pixel fully opaque.
        setAlpha(255);
    }

    public void setAlpha(int alpha)
    {
        if ((alpha < 1) || (alpha > 255))
            throw new IllegalArgumentException();

        if (this.alpha == alpha)
            return;

        // Pixels with alpha 0 are left alone so they stay see-through; any other alpha, partial
        // ones included, is replaced by the new value.
        for (int i = 0; i < pixels.length; i++)
        {
            int p = pixels[i];
            if (!isTransparent(p))
                pixels[i] = (alpha << 24 | p & 0xFFFFFF);
        }
        this.alpha = alpha;
    }

    private boolean isTransparent(int rgb)
    {
        return (rgb >>> 24 & 0xFF) == 0;
    }

    public void drawAnchored(Graphics g, int imgX, int imgY, int imgW, int imgH, int x, int y, int anchor)
    {
        // Index of the region's top-left pixel; with width as scanlength, drawRGB walks rows of
        // the full sheet. The region must lie inside the bitmap.
        int offset = imgX + width * imgY;
        int drawX = x;
        int drawY = y;
        // Bits are the MIDP Graphics anchors (LEFT 4, HCENTER 1, RIGHT 8, TOP 16, VCENTER 2,
        // BOTTOM 32). Example: HCENTER|BOTTOM with a 32x20 region at (100,50) draws at (84,30).
        if ((anchor & 0x4) == 0)
            if ((anchor & 0x1) != 0)
                drawX -= imgW >> 1;
            else if ((anchor & 0x8) != 0)
                drawX -= imgW;
        if ((anchor & 0x10) == 0)
            if ((anchor & 0x2) != 0)
                drawY -= imgH >> 1;
            else if ((anchor & 0x20) != 0)
                drawY -= imgH;

        g.drawRGB(this.pixels, offset, width, drawX, drawY, imgW, imgH, true);
    }
}
