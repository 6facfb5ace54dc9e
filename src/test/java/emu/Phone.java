package emu;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;

/**
 * A MIDlet started headless as MicroEmulator's Common.startMidlet starts it, for tests run by
 * EmulatorRunner. Keys go through MicroEmulator's own path (DisplayAccess to the event thread, then
 * Displayable.keyPressed/keyReleased); a frame is one paint of the current Displayable by the emulator.
 */
public final class Phone implements DisplayRepaintListener {

    private static final long TIMEOUT_MS = 10000;
    /**
     * At most one Phone runs at a time: start stops the previous one first.
     */
    private static Phone running;

    public final MIDlet midlet;
    private final MIDletContext context;
    private int paints;
    private MutableImage screen;

    private Phone(MIDlet midlet, MIDletContext context) {
        this.midlet = midlet;
        this.context = context;
    }

    /** Constructs the MIDlet (a class the test loaded, so in its MIDletClassLoader) and calls startApp. */
    public static Phone start(Class<? extends MIDlet> midletClass) throws Exception {
        EmulatorRunner.boot();
        if (running != null) {
            running.stop();
        }
        MIDletContext context = new MIDletContext();
        // The context is bound to this thread only while the MIDlet is built and started. The
        // finally clears it even when construction throws.
        MIDletBridge.setThreadMIDletContext(context);
        try {
            MIDlet midlet = midletClass.newInstance();
            MIDletBridge.setCurrentMIDlet(midlet);
            running = new Phone(midlet, context);
            // Each Phone adds a listener; repaintInvoked counts only paints made while its own
            // MIDlet is current.
            EmulatorRunner.context.getDisplayComponent().addDisplayRepaintListener(running);
            context.getMIDletAccess().startApp();
            return running;
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
    }

    /** destroyApp(true) as the emulator calls it: it also ends the MIDlet's display, event thread and threads. */
    public void stop() throws Exception {
        // Stopping an older Phone leaves the newer, running one in place.
        if (running == this) {
            running = null;
        }
        context.getMIDletAccess().destroyApp(true);
    }

    public Displayable current() {
        return display().getCurrent();
    }

    /** Key down, delivered to the current Displayable before this returns. */
    public void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        sync();
    }

    public void release(int keyCode) throws InterruptedException {
        display().keyReleased(keyCode);
        sync();
    }

    /** Press, one frame, release, one frame. */
    public void tap(int keyCode) throws InterruptedException {
        press(keyCode);
        // Gives the game at least one painted frame with the key held down.
        frames(1);
        release(keyCode);
        frames(1);
    }

    /** Waits until the emulator has painted n more frames; fails after 10 s without one. */
    public void frames(int n) throws InterruptedException {
        synchronized (this) {
            // Counted from the paints so far, so earlier frames never satisfy a new wait. An n of
            // 0 or less returns at once.
            int target = paints + n;
            long end = System.currentTimeMillis() + TIMEOUT_MS;
            while (paints < target) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("no frame painted in " + TIMEOUT_MS + " ms (current: " + current() + ")");
                }
                // Waits only for what is left of the 10 s; a wakeup without enough paints loops
                // and checks again.
                wait(left);
            }
        }
    }

    /** The last painted screen, ARGB, device display size (getWidth() by getHeight() of the image). */
    public synchronized MutableImage screen() {
        return screen;
    }

    public synchronized void repaintInvoked(MutableImage image) {
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            screen = image;
            paints++;
            notifyAll();
        }
    }

    private DisplayAccess display() {
        Display.getDisplay(midlet);
        return context.getMIDletAccess().getDisplayAccess();
    }

    /** Returns when the event thread has handled everything queued so far. */
    private void sync() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so once the latch counts down the
        // press or release has been handled.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        // If the event thread does not respond within 10 s, the test fails rather than hangs.
        if (!done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            throw new AssertionError("event thread busy for " + TIMEOUT_MS + " ms");
        }
    }
}
