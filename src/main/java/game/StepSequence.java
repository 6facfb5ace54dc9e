/*
 * Fixed-size array of step records with a cursor and a run state: 0 waiting to start, 1 running, 2
 * finished. Both start at 0 by default, and moving the cursor resets the state to 0.
 */
package game;

public class StepSequence {
    private Record[] items;
    private int cursor;

    private byte state;

    public StepSequence(int size) {
        items = new Record[size];
    }

    public void setItem(int index, Record value) {
        items[index] = value;
    }

    public Record getItem(int index) {
        return items[index];
    }

    public Record getCurrent() {
        return items[cursor];
    }

    public void setCursor(int index) {
        cursor = index;
        state = 0;
    }

    public void markRunning() {
        state = 1;
    }

    public void markFinished() {
        state = 2;
    }

    public byte getState() {
        return state;
    }

    public int size() {
        return items.length;
    }
}
