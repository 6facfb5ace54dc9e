/*
 * Runs a fixed-rate game loop on its own thread over a full-screen canvas, and keeps screen size,
 * fonts and input handlers in static fields that any code can read. start launches run, which
 * calls update each frame and then repaints synchronously, so paint latches key and pointer state
 * before the subclass's drawScene draws. Platform key and pointer callbacks feed the same handlers
 * between frames.
 */
package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.input.GameKeys;
import app.input.InputState;
import app.input.Pointer;

public abstract class GameCanvas extends Canvas implements Runnable {
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;

	/**
	 * These stay zero until setFont is first called, and both are cast to byte, so metrics above
	 * 127 wrap.
	 */
	public static byte fontCharWidth;
	public static byte fontHeight;
	public static Font tinyFont;
	public static Font defaultFont;
	public static Font largeFont;
	private static Font currentFont;

	public static InputState keyHandler;
	public static Pointer pointerHandler;

	public static boolean paused = false;

	public static int frameDelay = 100;
	/**
	 * This is evaluated once at class load from the starting delay, 1000 / 100 + 1 = 11, so later
	 * changes to frameDelay do not update it.
	 */
	public static final byte frameRate = (byte) (1000 / frameDelay + 1);
	/**
	 * The loop in run continues only while this field holds its own thread, and volatile makes a
	 * replacement by start visible to that loop.
	 */
	protected volatile Thread gameThread;
	protected long frameTime;

	// Known screen sizes; resolutionIndex is the 1-based match, 0 when none matches
	private static final short[][] resolutions = { { 128, 128 }, { 128, 149 },
			{ 128, 160 }, { 176, 204 }, { 176, 205 }, { 176, 206 }, { 176, 208 },
			{ 208, 208 }, { 176, 220 }, { 240, 304 }, { 240, 320 }, { 320, 240 },
			{ 360, 360 }, };
	public static byte resolutionIndex;

	public GameCanvas() {
		setFullScreenMode(true);
		// The constructor assumes 240x320 until setScreenSize is called with another size; 240x320
		// matches the eleventh known entry, so resolutionIndex becomes 11.
		screenWidth = 240;
		screenHeight = 320;
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		setScreenSize(screenWidth, screenHeight);
		tinyFont = Font.getFont(0, 0, 8);
		defaultFont = Font.getFont(0, 0, 0);
		largeFont = Font.getFont(32, 0, 16);
		initKeyHandler();
		initPointerHandler();
	}

	private void initKeyHandler() {
		int keyCodeA = -21;
		int keyCodeB = -22;
		int keyCodeC = -8;
		GameKeys keys = null;
		keys = new GameKeys(keyCodeA, keyCodeB, keyCodeC);
		keyHandler = new InputState(this, keys);
	}

	private void initPointerHandler() {
		pointerHandler = new Pointer();
	}

	public static void setFont(Font font) {
		GameCanvas.currentFont = font;
		fontCharWidth = (byte) GameCanvas.currentFont.charWidth('\u8def');
		fontHeight = (byte) GameCanvas.currentFont.getHeight();
	}

	public static Font getCurrentFont() {
		return currentFont;
	}

	public void start() {
		gameThread = null;
		Thread thread = new Thread(this);
		// Replacing gameThread makes any earlier loop see a mismatch and exit after its current
		// frame.
		gameThread = thread;
		gameThread.start();
	}

	public void run() {
		Thread thisThread = Thread.currentThread();
		while (thisThread == gameThread) {
			try {
				long startTime = System.currentTimeMillis();
				update();
				if (isShown()) {
					repaint();
					serviceRepaints();
				}
				long endTime = System.currentTimeMillis();
				frameTime = (endTime - startTime);
				// The loop sleeps only for the rest of the frame, so a 30 ms frame waits 70 ms and
				// a frame of 100 ms or more only yields. wait needs this object's monitor, and a
				// notify on this canvas ends the wait early.
				if (frameTime < frameDelay) {
					synchronized (this) {
						wait(frameDelay - frameTime);
					}
				} else {
					Thread.yield();
				}
			} catch (Exception ex) {
				// An exception is logged and the loop goes on to the next frame.
				handleException(ex);
			}
		}
	}

	protected void handleException(Exception ex) {
		Utils.logException(ex);
	}

	protected void paint(Graphics g) {
		// Latching here gives drawScene one fixed snapshot of input for the whole paint.
		keyHandler.latch();
		if (hasPointerEvents()) {
			pointerHandler.latch();
		}
		drawScene(g);
	}

	protected void keyPressed(int keyCode) {
		if (keyHandler != null) {
			keyHandler.keyPressed(keyCode);
		}
	}

	protected void keyReleased(int keyCode) {
		if (keyHandler != null) {
			keyHandler.keyReleased(keyCode);
		}
	}

	protected void pointerPressed(int x, int y) {
		if (pointerHandler != null) {
			pointerHandler.press(x, y);
		}
	}

	protected void pointerReleased(int x, int y) {
		if (pointerHandler != null) {
			pointerHandler.release(x, y);
		}
	}

	protected void update() {
	}

	public abstract void onPause();

	public abstract void onDestroy();

	protected abstract void drawScene(Graphics g);

	public static void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		resolutionIndex = 0;
		// Width and height must match exactly; for example 176x208 is the seventh entry, which
		// gives 7.
		for (int i = 0; i < resolutions.length; ++i) {
			if (width == resolutions[i][0] && height == resolutions[i][1]) {
				resolutionIndex = (byte) (i + 1);
				break;
			}
		}
	}
}
