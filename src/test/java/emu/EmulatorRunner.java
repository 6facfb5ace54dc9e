/*
 * Reloads each test class through a MicroEmulator MIDletClassLoader and runs it with JUnit 4's
 * block runner, so the test and the project classes it uses run as MIDlet code on a headless
 * emulated device. boot() builds one shared EmulatorContext on its first call, whether from load()
 * or from Phone.start, and Phone reads that context to register for repaints. load() boots before
 * it loads anything, and run() points MIDletResourceLoader at the test's loader before the test
 * methods run.
 */
package emu;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;
import org.microemu.log.StdOutAppender;

/**
 * Runs a JUnit 4 test class as MicroEmulator 2.0.4 runs a MIDlet: the class and what it uses from
 * target/classes and target/test-classes are loaded (and instrumented) by a MIDletClassLoader, on a
 * headless default device (as org.microemu.app.Headless sets it up). JUnit comes from the parent loader.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {

    /**
     * Set once by boot(); null means the emulator has not been set up yet.
     */
    static EmulatorContext context;

    /**
     * The runner is built on the class returned by load(), not the one JUnit passed, so the test
     * methods run on the reloaded copy.
     */
    public EmulatorRunner(Class<?> klass) throws InitializationError {
        super(load(klass));
    }

    /**
     * Synchronized with the null check, so runners and Phone.start can call it again and again
     * while only the first call builds the context.
     */
    static synchronized void boot() {
        if (context != null) {
            return;
        }
        context = new EmulatorContext() {
            // One display component, input method, device display and font manager per context;
            // NoUiDisplayComponent keeps the device headless.
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                // Resources resolve against the current MIDlet's class, so this needs MIDletBridge
                // to have a current MIDlet, as Phone.start sets one.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        // the emulator's log, without its warning for every Java 5+ class it loads
        Logger.removeAllAppenders();
        Logger.addAppender(new StdOutAppender() {
            public void append(LoggingEvent event) {
                // Filters by message prefix only; every other event still goes to standard output.
                if (!String.valueOf(event.getMessage()).startsWith("Loading MIDlet class")) {
                    super.append(event);
                }
            }
        });
        // The "--rms memory" option asks for record stores held in memory; the device comes from
        // phone/device.xml, built as a J2SEDevice.
        new Common(context).initParams(new ArrayList<Object>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Phone", null, "phone/device.xml", true, false), J2SEDevice.class);
    }

    private static Class<?> load(Class<?> klass) throws InitializationError {
        boot();
        try {
            // The directory the test class was loaded from, taken as target/test-classes; its
            // sibling classes directory holds the project's main classes.
            File tests = new File(klass.getProtectionDomain().getCodeSource().getLocation().toURI());
            MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
            config.addAppClassPath(new File(tests.getParentFile(), "classes") + File.pathSeparator + tests);
            MIDletClassLoader loader = new MIDletClassLoader(klass.getClassLoader()) {
                // JUnit, MicroEmulator and the JDK come from the parent; only the project's classes are MIDlet classes
                public boolean classLoadByParent(String name) {
                    // findResource returning null means the class file is in neither configured
                    // directory, so that class is left to the parent.
                    return super.classLoadByParent(name) || findResource(getClassResourceName(name)) == null;
                }
            };
            loader.configure(config, true);
            // EmulatorRunner and Phone are on the configured path too, and are exempted from the
            // loader's class preprocessing.
            loader.disableClassPreporcessing(EmulatorRunner.class);
            loader.disableClassPreporcessing(Phone.class);
            return loader.loadClass(klass.getName());
        } catch (Exception e) {
            // Any failure to locate, configure or load is reported by JUnit as an initialization
            // error of the class.
            throw new InitializationError(e);
        }
    }

    @Override
    public void run(RunNotifier notifier) {
        // The test class's loader here is the MIDletClassLoader from load(); MicroEmulator's
        // resource loading is pointed at it before the tests run.
        MIDletResourceLoader.classLoader = getTestClass().getJavaClass().getClassLoader();
        super.run(notifier);
    }
}
