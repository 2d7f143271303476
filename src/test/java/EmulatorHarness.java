import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs a MIDlet inside MicroEmulator without a window: keys in, screen out.
 * MicroEmulator keeps static singletons, so one harness per JVM (surefire reuseForks=false gives
 * each test class its own JVM). restart() starts the MIDlet again in the same JVM: new class
 * loader (fresh statics), same record stores.
 */
public class EmulatorHarness {

    /** A condition for waitFor. */
    public interface Check {
        boolean ok() throws Exception;
    }

    public static final String DEVICE = "devices/landscape/device.xml";

    private final NoUiDisplayComponent display = new NoUiDisplayComponent();
    private Common common;

    /** Starts the MIDlet on the landscape device with memory record stores. */
    public EmulatorHarness start(String midlet) {
        return start(midlet, new String[0]);
    }

    /**
     * Starts the MIDlet; extra are MicroEmulator options put before it (e.g. "--usesystemclassloader",
     * or "--rms", "file" with -Duser.home pointing at a scratch folder). Without "--rms" the stores
     * live in memory; without "-d" the landscape device is used.
     */
    @SuppressWarnings("unchecked")
    public EmulatorHarness start(String midlet, String[] extra) {
        List extraList = Arrays.asList(extra);
        List args = new ArrayList();
        // Defaults go in only when the caller gave no such option. The match is on the exact
        // token, so "--rms" must be its own element.
        if (!extraList.contains("--rms")) {
            args.add("--rms");
            args.add("memory");
        }
        if (!extraList.contains("-d")) {
            args.add("-d");
            args.add(DEVICE);
        }
        args.addAll(extraList);
        args.add(midlet);
        final InputMethod im = new J2SEInputMethod();
        EmulatorContext ctx = new EmulatorContext() {
            DeviceDisplay dd = new J2SEDeviceDisplay(this);
            FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) {
                // The MIDlet is looked up per call, so after restart resources come from the new
                // MIDlet's loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(ctx);
        common.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        waitShown();
        return this;
    }

    /** Destroys the running MIDlet and starts it again: fresh classes and statics, same record stores. */
    public EmulatorHarness restart() throws Exception {
        // The old access is kept so the wait below can tell when a new MIDlet instance is in
        // place.
        final MIDletAccess old = MIDletBridge.getMIDletAccess();
        old.destroyApp(true);
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext());
        common.initMIDlet(true);
        waitFor(new Check() {
            public boolean ok() { return MIDletBridge.getMIDletAccess() != old; }
        }, 5000);
        waitShown();
        return this;
    }

    private void waitShown() {
        waitFor(new Check() {
            // Keys go through access(), so both the access and a current screen must exist first.
            public boolean ok() { return access() != null && access().getCurrent() != null; }
        }, 5000);
    }

    private DisplayAccess access() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        return ma == null ? null : ma.getDisplayAccess();
    }

    /** Key events go to the MIDlet's event thread: poll with waitFor before asserting. */
    public void press(int keyCode) {
        // access() is null before start and after stop, so this then throws NullPointerException.
        access().keyPressed(keyCode);
    }

    public void release(int keyCode) {
        access().keyReleased(keyCode);
    }

    /** press then release. */
    public void key(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    /**
     * Presses and releases a device button the way the window does, e.g. "SOFT1", "SOFT2", "SELECT",
     * "UP", "5". Soft buttons fire a Command when the screen is not full-screen.
     */
    public void pressButton(String name) {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton b = (J2SEButton) e.nextElement();
            if (b.getName().equals(name)) {
                im.buttonPressed(b, '\0');
                im.buttonReleased(b, '\0');
                return;
            }
        }
        throw new IllegalArgumentException("no button " + name);
    }

    /** Turns the screen to w x h, as a phone that rotates: the canvas learns it through sizeChanged. */
    public void resize(int w, int h) {
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay())
                .setDisplayRectangle(new org.microemu.device.impl.Rectangle(0, 0, w, h));
        access().sizeChanged();
    }

    public int width() {
        return display.getDisplayImage().getWidth();
    }

    public int height() {
        return display.getDisplayImage().getHeight();
    }

    /** The last painted screen, ARGB, width() x height() (320x222 on the landscape device). */
    public int[] frame() {
        Image img = display.getDisplayImage();
        int w = img.getWidth(), h = img.getHeight();
        int[] argb = new int[w * h];
        img.getRGB(argb, 0, w, 0, 0, w, h);
        return argb;
    }

    /** Pixel of the last frame, RGB without alpha. */
    public int pixel(int x, int y) {
        // Each call copies the whole frame; loops over many pixels call frame() once, as inkBands
        // does.
        return frame()[y * width() + x] & 0xFFFFFF;
    }

    public Displayable current() {
        return access().getCurrent();
    }

    /** The running MIDlet's class loader: the game's classes as the MIDlet sees them. */
    public ClassLoader loader() {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    private Field field(String className, String name) throws Exception {
        // Static initializers run in the MIDlet's loader; a new loader after restart gives fresh
        // statics.
        Field f = Class.forName(className, true, loader()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of a MIDlet class, e.g. read("GameScreen", "currentState"); ints come boxed. */
    public Object read(String className, String name) throws Exception {
        return field(className, name).get(null);
    }

    public int readInt(String className, String name) throws Exception {
        // Number accepts byte, short and int fields alike.
        return ((Number) read(className, name)).intValue();
    }

    /** Sets a static field of a MIDlet class (to put the game into a state). */
    public void write(String className, String name, Object value) throws Exception {
        field(className, name).set(null, value);
    }

    /** Polls c every 20 ms until it holds or ms pass; returns whether it held. Exceptions count as false. */
    public static boolean waitFor(Check c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            try {
                if (c.ok()) {
                    return true;
                }
            } catch (Exception e) {
                // not yet
            }
            // The deadline is checked after the condition, so c runs at least once even with ms 0.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Interruption ends the wait as not held; sleep has cleared the interrupt flag.
                return false;
            }
        }
    }

    /** Sleeps ms (lets the game loop run). */
    public static void pause(long ms) {
        // A never-true check makes this a plain sleep that still ends early on interruption.
        waitFor(new Check() {
            public boolean ok() { return false; }
        }, ms);
    }

    /** Calls destroyApp(true) (closes players, saves) and drops the MIDlet. */
    public void stop() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        if (ma != null) {
            try {
                ma.destroyApp(true);
            } catch (Exception e) {
                // already gone
            }
            // The context is dropped even when destroyApp threw.
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext());
        }
    }
}
