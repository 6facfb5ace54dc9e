/*
 * Runs queued commands one step per call, each stored as a short array whose first element is its
 * code. Codes 1 to 3 build a Sprite action from their arguments and update it every step until it
 * finishes, while codes 4 and 5 mark a loop start and end. cursor indexes the current command.
 * targetX and targetY give code 2 its start position and are refreshed from the action while codes
 * 2 and 3 run. ready is false only while an action is in progress.
 */
package game;

import java.util.Vector;

public class ScriptQueue {
    private Vector commands = new Vector();
    private short cursor = 0;
    private short loopStart;
    private short loopCount;
    private byte currentCode = 0;
    private boolean ready = true;
    private short targetX;
    private short targetY;
    private Sprite activeAction;

    public short getTargetX() { return targetX; }
    public short getTargetY() { return targetY; }
    public Sprite getActiveAction() { return activeAction; }
    public byte getCurrentCode() { return currentCode; }
    public boolean isReady() { return ready; }

    public void setTarget(short x, short y) {
        targetX = x;
        targetY = y;
    }

    /**
     * Code 2 takes the current target as the first two arguments when its action is built.
     */
    public void addRelativeAction(short first, short second, short third, short fourth) {
        short[] entry = new short[5];
        entry[0] = 2;
        entry[1] = first;
        entry[2] = second;
        entry[3] = third;
        entry[4] = fourth;
        enqueue(entry);
    }

    public void addFullAction(short first, short second, short third, short fourth, short fifth) {
        short[] entry = new short[6];
        entry[0] = 3;
        entry[1] = first;
        entry[2] = second;
        entry[3] = third;
        entry[4] = fourth;
        entry[5] = fifth;
        enqueue(entry);
    }

    public void addSingleAction(short arg) {
        short[] entry = new short[2];
        entry[0] = 1;
        entry[1] = arg;
        enqueue(entry);
    }

    public void addLoopStart(short count) {
        short[] entry = new short[2];
        entry[0] = 4;
        entry[1] = count;
        enqueue(entry);
    }

    public void addLoopEnd() {
        short[] entry = new short[1];
        entry[0] = 5;
        enqueue(entry);
    }

    private boolean isEmpty() {
        return commands.size() == 0;
    }

    public void step() {
        if (isEmpty()) {
            currentCode = 0;
            ready = true;
            return;
        }
        // elementAt throws ArrayIndexOutOfBoundsException if cursor is past the last command.
        short[] entry = (short[]) commands.elementAt(cursor);
        short code = entry[0];
        switch (code) {
            case 1:
            case 2:
            case 3:
                // The action is built only on the first step of its command; later steps reuse
                // activeAction.
                if (activeAction == null) {
                    if (code == 2) {
                        activeAction = Sprite.create(targetX, targetY,
                                entry[1], entry[2], entry[3], entry[4]);
                    } else if (code == 3) {
                        activeAction = Sprite.create(entry[1], entry[2],
                                entry[3], entry[4], entry[5]);
                    } else if (code == 1) {
                        activeAction = Sprite.create(entry[1]);
                    }
                    currentCode = (byte) code;
                    ready = false;
                }
                activeAction.update();
                if (code == 2 || code == 3) {
                    targetX = activeAction.getPosA();
                    targetY = activeAction.getPosB();
                }
                if (activeAction.isFinished()) {
                    activeAction = null;
                    ready = true;
                    // Outside a loop, advance removes the finished command so cursor already
                    // points at the next one; inside a loop the command is kept for the next pass.
                    advance();
                }
                break;
            case 4:
                currentCode = (byte) code;
                // Remembers where the loop starts so a loop end can jump back to the entry just
                // after it.
                loopStart = cursor;
                loopCount = entry[1];
                cursor++;
                ready = true;
                break;
            case 5:
                currentCode = (byte) code;
                // A count of -1 repeats forever.
                if (loopCount == -1) {
                    cursor = (short) (loopStart + 1);
                    ready = true;
                } else {
                    // With a count of 2, the first end jumps back to loopStart + 1. The second
                    // brings the count to 0 and removes every entry from the loop end back to the
                    // loop start, leaving cursor at loopStart, where the command after the loop
                    // now sits.
                    loopCount--;
                    if (loopCount == 0) {
                        ready = true;
                        int index = cursor;
                        while (index >= loopStart) {
                            short[] cmd = (short[]) commands.elementAt(index);
                            commands.removeElementAt(index);
                            index--;
                        }
                        cursor = loopStart;
                    } else {
                        cursor = (short) (loopStart + 1);
                        ready = true;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void advance() {
        // A loopCount of 0 means no loop is running; that is its starting value and its value
        // after a counted loop ends.
        if (loopCount == 0) {
            short[] entry = (short[]) commands.elementAt(cursor);
            commands.removeElementAt(cursor);
        } else {
            cursor++;
        }
    }

    private void enqueue(short[] entry) {
        commands.addElement(entry);
    }
}
