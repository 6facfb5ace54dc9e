/*
 * Runs a list of {type, param} commands that step an int value once per advance call, exposing
 * value and limit for subclasses to draw. Type 1 counts up from 1 to param; type 2 counts down
 * from param - 1 to 0. When a command runs past param the next one begins, and after the last the
 * stepper turns ready and advance does nothing. Nothing steps until reset, since ready starts
 * true.
 */
package app.paint;

public abstract class CommandStepper {

	private int[][] commands;

	private int commandIndex;

	private int stepCount;

	private boolean ended;

	private boolean ready = true;

	private int value;

	private int limit;

	public void setCommands(int[][] commands) {
		this.commands = commands;
	}

	public void reset() {
		beginCommand(0);
		setReady(false);
	}

	public void startAscending(int max) {
		setCommands(new int[][]{{1, max}});
		reset();
	}

	public void startDescending(int max) {
		setCommands(new int[][]{{2, max}});
		reset();
	}

	public void advance() {
		if (isReady()) {
			return;
		}
		stepValue();
		if (isEnded()) {
			nextCommand();
		}
	}

	public int getValue() {
		return value;
	}

	public int getLimit() {
		return limit;
	}

	private void beginCommand(int index) {
		commandIndex = index;
		stepCount = 0;
		ended = false;
	}

	private int readType() {
		return commands[commandIndex][0];
	}

	private int readParam() {
		return commands[commandIndex][1];
	}

	private int getCommandIndex() {
		return commandIndex;
	}

	private int getCommandCount() {
		return commands.length;
	}

	private void nextCommand() {
		int index = getCommandIndex();
		index++;
		if (index >= getCommandCount()) {
			setReady(true);
			return;
		}
		beginCommand(index);
	}

	private void stepValue() {
		stepCount++;
		// The extra call past param leaves value at its final figure, param for type 1 or 0 for
		// type 2, and ends the command.
		if (stepCount > readParam()) {
			stepCount = readParam();
			setEnded(true);
			return;
		}
		switch (readType()) {
		case 1:
			limit = readParam();
			value = stepCount;
			break;
		case 2:
			limit = readParam();
			value = limit - stepCount;
			break;
		}
	}

	private void setEnded(boolean ended) {
		this.ended = ended;
	}

	private boolean isEnded() {
		return ended;
	}

	private void setReady(boolean ready) {
		this.ready = ready;
	}

	public boolean isReady() {
		return ready;
	}

}
