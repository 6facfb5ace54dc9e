/*
 * Animates a row of characters through three phases, one tick() call at a time. In the enter phase
 * characters start moving one per tick and advance by step until they reach height. A hold phase
 * then lasts holdTicks ticks. In the exit phase they start again one per tick and keep moving
 * until the last one is lead past height, and then the animator stops itself. setWidths must run
 * before start, since start and tick use the arrays it allocates, and setSize supplies the height.
 */
package game.text;

public class ScrollAnimator {

private byte state;

private int count;

private int shown;
private int width;
private int height;
private int lead;

private int[] offsets;
private int[] progresses;

private int holdTicks;
private int holdCounter;

private int step = 3;

private boolean running;

public ScrollAnimator() {
    this.holdTicks = 15;
}

public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
}

public void setWidths(int[] widths, int lead, int spacing) {
    this.count = widths.length;
    // alloc
    this.offsets = new int[this.count];
    this.progresses = new int[this.count];
    
    for (int i = 1; i < this.count; ++i) {
        // Each offset is the sum of the earlier widths plus one spacing per gap: widths 5, 7, 6
        // with spacing 0 give offsets 0, 5, 12.
        this.offsets[i] = this.offsets[i - 1] + spacing + widths[i - 1];
    }
    
    this.lead = lead;
}

// states: 1 enter, 2 hold, 3 exit
private void setState(byte state) {
    switch (state) {
    case 1:
        this.shown = 0;
        for (int i = 0; i < this.count; ++i) {
            this.progresses[i] = 0;
        }
        break;
    case 2:
        this.holdCounter = 0;
        break;
    case 3:
        // Only shown is reset, so in the exit phase each character continues from the height where
        // the enter phase left it.
        this.shown = 0;
        break;
    }
    
    this.state = state;
}

public void tick() {
    if (!this.running) {
        return;
    }
    
    switch (this.state) {
    case 1:
        // enter: characters start one after another
        if (this.shown < this.count) {
            ++this.shown;
        }
        for (int i = 0; i < this.shown; ++i) {
            if (this.progresses[i] < this.height) {
                this.progresses[i] += this.step;
                // keep from overshooting
                if (this.progresses[i] > this.height) {
                    this.progresses[i] = this.height;
                }
            }
        }
        
        // The count check keeps an empty text from reading index -1. With height 10 and step 3 a
        // character moves 3, 6, 9, then is clamped to 10, so the last one, started on tick count,
        // finishes on tick count + 3.
        if (this.shown == this.count && (this.count == 0 || this.progresses[this.shown - 1] >= this.height)) {
            setState((byte) 2);
        }
        break;
    case 2:
        // hold
        ++this.holdCounter;
        if (this.holdCounter >= this.holdTicks) {
            setState((byte) 3);
        }
        break;
    case 3:
        if (this.shown < this.count) {
            ++this.shown;
        }
        for (int i = 0; i < this.shown; ++i) {
            this.progresses[i] += this.step;
        }
        
        // Nothing is clamped here: with height 10 and lead 10 the last character goes 13, 16, 19,
        // 22 before stop is called.
        if (this.shown == this.count && (this.count == 0 || this.progresses[this.shown - 1] - this.lead >= this.height)) {
            stop();
        }
        break;
    }
}

public int getWidth() {
    return this.width;
}

public int getHeight() {
    return this.height;
}

public int getCount() {
    return this.count;
}

public int getOffset(int i) {
    return this.offsets[i];
}

public int getProgress(int i) {
    return this.progresses[i];
}

/**
 * control methods
 */
public void start() {
    this.running = true;
    setState((byte) 1);
}

public void stop() {
    this.running = false;
}

public boolean isRunning() {
    return this.running;
}

} // class
