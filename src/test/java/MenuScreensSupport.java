import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.EmulatorContext;
import org.microemu.device.j2se.J2SEDevice;

/** Shared steps of the menu screen tests (issue 4): start-up to the main menu, keys, reads. */
public class MenuScreensSupport {

    /** The landscape phone that counts Display.vibrate calls (MicroEmulator's own does nothing). */
    public static class VibratingDevice extends J2SEDevice {
        static volatile int vibrations;

        public void init(EmulatorContext context) {
            super.init(context, EmulatorHarness.DEVICE);
        }

        public boolean vibrate(int duration) {
            vibrations++;
            return true;
        }
    }

    final EmulatorHarness emu;

    MenuScreensSupport(EmulatorHarness emu) {
        this.emu = emu;
    }

    int state() throws Exception {
        return emu.readInt("GameScreen", "animTick");
    }

    void waitFor(String what, EmulatorHarness.Check c) {
        assertTrue(what, EmulatorHarness.waitFor(c, 15000));
    }

    void waitState(final int s) {
        waitFor("state " + s, new EmulatorHarness.Check() {
            public boolean ok() throws Exception {
                return state() == s;
            }
        });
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
                return emu.read("GameScreen", field).equals(Boolean.valueOf(value));
            }
        });
    }

    /**
     * Each key pressed and released, then two frames let run, so no two keys fall in one frame
     * (closing a sound player can hold a frame up for a second or more under Java Sound).
     */
    void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            final int t = emu.readInt("GameCanvas", "tick");
            emu.key(codes[i]);
            EmulatorHarness.waitFor(new EmulatorHarness.Check() {
                public boolean ok() throws Exception {
                    return emu.readInt("GameCanvas", "tick") >= t + 2;
                }
            }, 5000);
        }
    }

    /** Plays on to the main menu from start-up (first language, no sound) or a menu screen. */
    void toMainMenu() throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            int s = state();
            if (s == 12) {
                // let the menu's first frame reset its cursor before keys come
                EmulatorHarness.pause(300);
                return;
            }
            if (s == 8 || s == 9 || s == 10 || s == 11 || emu.readInt("GameScreen", "lastEvent") >= 1000) {
                emu.key(-5);
            } else if (s == 13 || s == 14 || s == 15) {
                // a screen left open by a failed test: back
                emu.key(-7);
            }
            EmulatorHarness.pause(400);
        }
        throw new AssertionError("main menu not reached, state " + state());
    }

    /** Moves the main-menu cursor down to item and selects it. */
    void choose(int item) throws Exception {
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
        return (Image) field(canvas, canvas.getClass().getSuperclass(), "buffer");
    }

    static int pixel(Image img, int x, int y) {
        int[] argb = new int[1];
        img.getRGB(argb, 0, 1, x, y, 1, 1);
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
        int[] argb = new int[w * (y1 - y0)];
        img.getRGB(argb, 0, w, 0, y0, w, y1 - y0);
        int left = -1;
        for (int i = 0; i < argb.length; i++) {
            if ((argb[i] & 0xFFFFFF) != 0xFFFFFF && (left < 0 || i % w < left)) {
                left = i % w;
            }
        }
        return left;
    }
}
