/*
 * Tracks a selected index among size items, plus a window of up to windowSize consecutive indices
 * that is kept around that index, as a scrolling list would need. advance and retreat move the
 * index. They shift the window only when the index leaves it, or re-anchor the window at the far
 * end after wrapping. selectNext and selectPrevious step circularly to the nearest enabled item
 * through those two methods.
 */
package game.text;

public class Carousel {

private int windowStart;
private int windowEnd;

private int index;

private int windowSize;

private int size;

private boolean[] enabled;

public Carousel(int size, int windowSize) {
    this.size = size;
    // Clamped so the window never covers more items than exist: size 3 with windowSize 5 gives a
    // window of 3.
    this.windowSize = Math.min(this.size, windowSize);
    
    this.enabled = new boolean[this.size];
    for (int i = 0; i < this.enabled.length; ++i) {
        this.enabled[i] = true;
    }
    
    reset();
}

public void reset() {
    setWindowStart(0);
    this.index = 0;
}

public boolean isEnabled(int i) {
    if (i < 0 || i >= this.size) {
        return false;
    }
    return this.enabled[i];
}

public void selectNext() {
    for (int i = 1; i < this.size; ++i) {
        if (!isEnabled((this.index + i) % this.size)) {
            continue;
        }
        advance(i);
        break;
    }
}

public void selectPrevious() {
    for (int i = 1; i < this.size; ++i) {
        // Java's % keeps the dividend's sign, so index 1 minus 3 with size 5 gives -2, which is
        // corrected to 3.
        int n = (this.index - i) % this.size;
        if (n < 0) {
            n += this.size;
        }
        if (!isEnabled(n)) {
            continue;
        }
        retreat(i);
        break;
    }
}

public void advance(int offset) {
    if (offset < 0) {
        throw new IllegalArgumentException();
    }
    this.index += offset;
    // Wrapping past the end re-anchors the window at the new index: with size 5 and window 3,
    // advancing 1 from index 4 gives index 0 and window 0..2.
    if (this.index >= this.size) {
        this.index %= this.size;
        setWindowStart(this.index);
    }
    else if (this.index > this.windowEnd) {
        setWindowEnd(this.index);
    }
}

public void retreat(int offset) {
    if (offset < 0) {
        throw new IllegalArgumentException();
    }
    this.index -= offset;
    // After wrapping, the window is anchored to end on the new index: retreating 1 from index 0
    // with size 5 and window 3 gives index 4 and window 2..4.
    if (this.index < 0) {
        this.index %= this.size;
        this.index += this.size;
        setWindowEnd(this.index);
    }
    else if (this.index < this.windowStart) {
        setWindowStart(this.index);
    }
}

private void setWindowStart(int windowStart) {
    this.windowStart = windowStart;
    this.windowEnd = this.windowStart + this.windowSize - 1;
    // Pulls the window back so it keeps its full size at the end: start 4 with size 5 and window 3
    // becomes 2..4.
    if (this.windowEnd > this.size - 1) {
        this.windowEnd = this.size - 1;
        this.windowStart = this.windowEnd - this.windowSize + 1;
    }
}

public int getWindowStart() {
    return this.windowStart;
}

private void setWindowEnd(int windowEnd) {
    this.windowEnd = windowEnd;
    this.windowStart = this.windowEnd - this.windowSize + 1;
    if (this.windowStart < 0) {
        this.windowStart = 0;
        this.windowEnd = this.windowStart + this.windowSize - 1;
    }
}

public int getWindowEnd() {
    return this.windowEnd;
}

public int getIndex() {
    return this.index;
}

public int getSize() {
    return this.size;
}

} // class
