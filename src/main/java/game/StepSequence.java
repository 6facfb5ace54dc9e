package game;

public class StepSequence {
    private Command[] items;
    private int cursor;

    private byte state;

    public StepSequence(int size) {
        items = new Command[size];
    }

    public void setItem(int index, Command value) {
        items[index] = value;
    }

    public Command getItem(int index) {
        return items[index];
    }

    public Command getCurrent() {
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
