
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.EmulatorContext;
import org.microemu.device.j2se.J2SEDevice;

/** Shared steps of the menu screen tests: start-up to the main menu, keys, reads. */
public class MenuScreensSupport extends GamePlayer {

    /** The landscape phone that counts Display.vibrate calls (MicroEmulator's own does nothing). */
    public static class VibratingDevice extends J2SEDevice {
        /**
         * Static and volatile because the emulator builds the device itself, and the test thread
         * reads a count that another thread writes.
         */
        static volatile int vibrations;

        public void init(EmulatorContext context) {
            // The harness's DEVICE description keeps this subclass at the same screen layout the
            // other tests measure against.
            super.init(context, EmulatorHarness.DEVICE);
        }

        public boolean vibrate(int duration) {
            vibrations++;
            return true;
        }
    }

    MenuScreensSupport(EmulatorHarness emu) {
        super(emu);
    }

    void waitFor(String what, EmulatorHarness.Check c) {
        // Fifteen seconds for every wait of the menu tests.
        waitFor(what, c, 15000);
    }

    void waitInt(final String cls, final String field, final int value) {
        waitFor(cls + "." + field + " == " + value, new EmulatorHarness.Check() {
            public boolean ok() throws Exception {
                return emu.readInt(cls, field) == value;
            }
        });
    }

    void waitBool(final String field, final boolean value) {
        waitFor(field + " == " + value, new EmulatorHarness.Check() {
            public boolean ok() throws Exception {
                // read returns a boxed Boolean, so the value is compared with equals rather than
                // by identity.
                return emu.read("GameScreen", field).equals(Boolean.valueOf(value));
            }
        });
    }

    /** Moves the main-menu cursor down to item and selects it. */
    void choose(int item) throws Exception {
        // Counts from the top item, so the cursor must be on item 0, as toMainMenu leaves it.
        for (int i = 0; i < item; i++) {
            keys(-2);
        }
        keys(-5);
    }

    int[] itemStates() throws Exception {
        return (int[]) emu.read("GameScreen", "itemStates");
    }

    /** A text of the loaded table, as the game reads it. */
    String text(int id) throws Exception {
        // The method is looked up through the emulator's class loader: a GameCanvas loaded by the
        // test's own loader would be another class with its own static text table.
        Method m = emu.loader().loadClass("GameCanvas").getDeclaredMethod("getText", new Class[] {int.class});
        m.setAccessible(true);
        return (String) m.invoke(null, new Object[] {new Integer(id)});
    }

    /** The one GameScreen object (the MIDlet's canvas). */
    Object canvas() throws Exception {
        return emu.read("GloftFFER", "canvas");
    }

    /** The game's off-screen frame (GameCanvas.buffer): what the next paint shows. */
    Image screen() throws Exception {
        Object canvas = canvas();
        // buffer is declared on the canvas's superclass, and getDeclaredField only sees fields
        // declared on the class it is asked.
        return (Image) field(canvas, canvas.getClass().getSuperclass(), "buffer");
    }

    static int pixel(Image img, int x, int y) {
        int[] argb = new int[1];
        img.getRGB(argb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so results compare with plain RGB values such as 0xFFFFFF.
        return argb[0] & 0xFFFFFF;
    }

    static Object field(Object owner, Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Whether rows y0..y1-1 of the image hold any pixel that is not white. */
    static boolean ink(Image img, int y0, int y1) {
        return inkLeft(img, y0, y1) >= 0;
    }

    /** The leftmost column with a pixel that is not white in rows y0..y1-1, or -1. */
    static int inkLeft(Image img, int y0, int y1) {
        int w = img.getWidth();
        // One row-major strip of w by (y1 - y0) pixels; y1 == y0 gives an empty strip and the
        // result -1.
        int[] argb = new int[w * (y1 - y0)];
        img.getRGB(argb, 0, w, 0, y0, w, y1 - y0);
        int left = -1;
        for (int i = 0; i < argb.length; i++) {
            // i % w is the column: with w = 320, index 650 is column 10 of the strip's third row.
            if ((argb[i] & 0xFFFFFF) != 0xFFFFFF && (left < 0 || i % w < left)) {
                left = i % w;
            }
        }
        return left;
    }
}
