/*
 * Draws a string one character at a time, at positions taken from a ScrollAnimator. setText loads
 * the font's per-character widths into that animator and must run before draw. Ticking the
 * animator is what moves the characters.
 */
package game.text;

import app.game.Draw;
import app.game.Utils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer {

private ScrollAnimator animator;
private String text;

public TextRenderer(ScrollAnimator animator) {
    this.animator = animator;
}

public void setText(String text, Font font) {
    this.text = text;
    int width = font.stringWidth(text);
    int height = font.getHeight();
    this.animator.setSize(width, height);
    
    int count = text.length();
    int[] widths = new int[count];
    for (int i = 0; i < count; ++i) {
        widths[i] = font.charWidth(text.charAt(i));
    }
    // Spacing 0 puts characters edge to edge, and a lead equal to the font height makes the exit
    // phase run until the last character has moved twice the height.
    this.animator.setWidths(widths, height, 0);
}

public void draw(Graphics g, int x, int y, int alignment) {
    int width = this.animator.getWidth();
    int height = this.animator.getHeight();
    int count = this.animator.getCount();
    
    int baseX = Utils.alignHorizontal(x, width, alignment);
    int baseY = Utils.alignVerticalOffset(y, height, alignment, g.getFont());
    
    Draw.pushClip(g);
    g.setClip(baseX - 2, baseY - 2, width + 4, height + 4);
    for (int i = 0; i < count; ++i) {
        int cx = baseX + this.animator.getOffset(i);
        int cy = baseY + this.animator.getProgress(i);
        // Because of bottom anchoring, a character at progress 0 sits just above the clip box. At
        // progress height it lies fully inside, and by twice the height it has dropped below the
        // box.
        Draw.drawChar(g, text.charAt(i), cx, cy, Graphics.BOTTOM | Graphics.LEFT);
    }
    Draw.popClip(g);
}

} // class
