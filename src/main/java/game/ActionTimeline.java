/*
 * Runs a queue of tween steps one at a time, and each step configures and drives the single shared
 * RampTween. reset allocates the StepSequence and clears the count, enqueue appends records and
 * links each one to the next, and start rewinds the cursor and sets the timeline active. After
 * that, update is called once per tick and advances through the chain until the last record
 * finishes. reset must come before enqueue and start, because the queue is only created there.
 */
package game;

import app.tween.RampTween;

public class ActionTimeline {
	private RampTween buffer;
	private boolean active;
	private short count;
	/**
	 * Holds the records in insertion order. Each record's level field holds the index of the
	 * record that follows it.
	 */
	private StepSequence queue;

	public ActionTimeline() {
		this.buffer = new RampTween();
	}

	public void reset(int capacity) {
		this.queue = new StepSequence(capacity);
		this.count = 0;
	}

	public void start() {
		this.queue.setCursor(0);
		this.active = true;
	}

	/**
	 * Appends a step at index count and makes it the tail by setting its level to -1. The previous
	 * tail's level is set to the new index, so three calls give records 0, 1 and 2 with levels 1,
	 * 2 and -1.
	 */
	public void enqueue(int frame, int start, int end, int step) {
		Record node = this.createNode(frame, start, end, step);
		this.queue.setItem(this.count, node);
		node.level = -1;
		if (this.count > 0) {
			Record parent = this.queue.getItem(this.count - 1);
			parent.level = this.count;
		}
		this.count++;
	}

	public void update() {
		if (!this.active) {
			return;
		}
		// processNode returns true only once the last record in the chain has completed, and that
		// clears active so later updates do nothing.
		if (this.processNode(this.queue)) {
			this.active = false;
		}
	}

	public boolean isActive() {
		return this.active;
	}

	public RampTween getBuffer() {
		return this.buffer;
	}

	/**
	 * Runs one tick of the current record. State 0 starts the instruction and marks it running.
	 * Because status was read before markRunning, completion is checked from the next tick on, not
	 * in the same tick. When a finished record's level is negative or outside the queue, the
	 * sequence is marked finished and true is returned. Otherwise the cursor moves to that index.
	 */
	private boolean processNode(StepSequence node) {
		if (node == null) {
			return true;
		}
		byte status = node.getState();
		Record record = node.getCurrent();

		if (status == 0) {
			this.runInstruction(record);
			node.markRunning();
		}
		boolean done = false;
		if (status == 1) {
			done = this.isDone(record);
		}
		Record current = node.getCurrent();

		if (record.slot == current.slot && done) {
			short child = record.level;
			if (child < 0 || child >= node.size()) {
				node.markFinished();
				return true;
			}
			node.setCursor(child);
		}
		return false;
	}

	private void runInstruction(Record record) {
		switch (record.slot) {
			case 1:
				this.executeAction(record);
				break;
		}
	}

	private boolean isDone(Record record) {
		boolean done = false;
		switch (record.slot) {
			case 1:
				done = this.stepAction(record);
				break;
		}
		return done;
	}

	/**
	 * Only instruction slot 1 is built here. Its four data ints are read back by executeAction in
	 * the same order: frame, start, end, step.
	 */
	public Record createNode(int frame, int start, int end, int step) {
		Record record = new Record();
		byte instruction = 1;
		record.slot = instruction;
		record.data = new int[4];
		record.data[0] = frame;
		record.data[1] = start;
		record.data[2] = end;
		record.data[3] = step;
		return record;
	}

	private void executeAction(Record record) {
		int frame = record.data[0];
		int start = record.data[1];
		int end = record.data[2];
		int step = record.data[3];
		this.buffer.configure(frame, start, end, step);
		this.buffer.start();
	}

	/**
	 * Reports completion only on the tick the tween goes from running to stopped during its own
	 * update.
	 */
	private boolean stepAction(Record record) {
		boolean done = false;
		if (this.buffer.isRunning()) {
			this.buffer.update();
			if (!this.buffer.isRunning()) {
				done = true;
			}
		}
		return done;
	}
}
