/*
 * Fits a Carousel of nCells rows into a rect, showing as many rows as fit and centering their
 * block vertically.
 */
package game.text;

import app.game.Rect;
import app.game.Utils;

public class Viewport {

public Carousel window;
public int rowHeight;
public int gap;

public int centerX;
public int top;
private int span;

public Viewport(Rect rect, int nCells, int rowHeight, int gap) {
    this.rowHeight = rowHeight;
    this.gap = gap;
    
    // number of cells that fit in the rect, at most nCells
    int windowSize = Math.min((rect.height + this.gap) / (this.rowHeight + this.gap), nCells);
    this.span = Utils.computeSpan(this.rowHeight, this.gap, windowSize);
    this.centerX = rect.x + rect.width / 2;
    this.top = rect.y + (rect.height - this.span) / 2;
    
    this.window = new Carousel(nCells, windowSize);
}

public int getCenterX() {
    return this.centerX;
}

public int getTop() {
    return this.top;
}

public Carousel getWindow() {
    return this.window;
}

} // class
