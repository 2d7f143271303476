import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu's screens without the promotion page (no Promo-URL): options, help, credits and
 * exit, played with the keypad through the game's state machine.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest {

    static EmulatorHarness emu;
    static MenuScreensSupport s;

    @BeforeClass
    public static void start() {
        // -d picks the device class; the $ form names the nested class the way the class loader
        // looks it up.
        emu = new EmulatorHarness().start("GloftFFER", new String[] {"-d", "MenuScreensSupport$VibratingDevice"});
        s = new MenuScreensSupport(emu);
    }

    @AfterClass
    public static void stop() {
        emu.stop();
    }

    @Before
    public void atMainMenu() throws Exception {
        // Every test starts at the main menu, whatever screen the one before ended on.
        s.toMainMenu();
    }

    @Test
    public void a_optionsChangeAtOnceAndComeBackOnTheNextStart() throws Exception {
        s.choose(3);
        s.waitState(13);
        s.keys(-4);
        s.waitBool("soundEnabled", true);
        s.keys(-3);
        s.waitBool("soundEnabled", false);
        // Vibration off, on (the phone vibrates), off again.
        int before = MenuScreensSupport.VibratingDevice.vibrations;
        s.keys(-2, -4);
        s.waitBool("vibrationOn", false);
        s.keys(-4);
        s.waitBool("vibrationOn", true);
        // Exactly one vibration: only switching it on vibrates, switching it off does not.
        assertEquals(before + 1, MenuScreensSupport.VibratingDevice.vibrations);
        s.keys(-3);
        s.waitBool("vibrationOn", false);
        s.keys(-2, -4);
        s.waitBool("metricUnits", true);
        // Language: French, then back to German; the texts change at once.
        s.keys(-2, -4, -4, -3);
        s.waitInt("GameScreen", "languageIndex", 1);
        assertEquals("/DE", emu.read("GameScreen", "languagePath"));
        assertEquals("Optionen", s.text(245));
        // The credit lines are rebuilt in the new language as well, not only the table texts.
        assertEquals(s.text(30), ((String[]) emu.read("GameScreen", "creditLines"))[0]);
        s.keys(-7);
        s.waitState(12);

        // A new MIDlet start: the values checked below come back only if the game stored them.
        emu.restart();
        s.toMainMenu();
        assertEquals(1, emu.readInt("GameScreen", "languageIndex"));
        assertEquals(Boolean.FALSE, emu.read("GameScreen", "vibrationOn"));
        assertEquals(Boolean.TRUE, emu.read("GameScreen", "metricUnits"));
        assertEquals("Hauptmenü", s.text(128));
    }

    @Test
    public void b_resetRecordsAsksFirstAndOnlyYesClears() throws Exception {
        ((int[]) emu.read("GameScreen", "firstPlaces"))[0] = 3;
        s.choose(3);
        s.waitState(13);
        // Up from the first row wraps to the last one, reset records.
        s.keys(-1, -5);
        s.waitInt("GameScreen", "subState", 1000);
        // The question opens on "no": the records stay and the cursor goes back to the top.
        s.keys(-5);
        s.waitInt("GameScreen", "subState", 0);
        assertEquals(3, ((int[]) emu.read("GameScreen", "firstPlaces"))[0]);
        assertEquals(0, s.itemStates()[0]);
        // Back to reset records, open it, move down to "yes" and choose it.
        s.keys(-1, -5, -2, -5);
        s.waitInt("GameScreen", "subState", 0);
        assertEquals(0, ((int[]) emu.read("GameScreen", "firstPlaces"))[0]);
        s.keys(-7);
        s.waitState(12);
    }

    @Test
    public void c_helpDescriptionsScrollThroughTheOffscreenBuffer() throws Exception {
        s.choose(4);
        s.waitState(14);
        // Topic 2 is taller than the window: drawn once into the buffer, it slides up.
        s.keys(-2, -2, -5);
        s.waitBool("showingHelpText", true);
        assertEquals(2, s.itemStates()[0]);
        s.waitFor("topic 2 scrolls", new EmulatorHarness.Check() {
            public boolean ok() throws Exception {
                // Below -24 the text has moved by more than two 12-pixel rows.
                return emu.readInt("GameScreen", "scrollY") < -24;
            }
        });
        // Topic 3 is taller than the buffer: its rows are written as they scroll in, circularly.
        s.keys(-7);
        s.waitBool("showingHelpText", false);
        s.keys(-2, -5);
        s.waitBool("showingHelpText", true);
        Object canvas = s.canvas();
        short[] lay = (short[]) MenuScreensSupport.field(canvas, canvas.getClass(), "wrappedText");
        String text = s.text(28);
        // At least 18 lines of 12 pixels.
        assertTrue(lay[0] * 12 >= 216);
        emu.press(-2);
        s.waitFor("nine rows written", new EmulatorHarness.Check() {
            public boolean ok() throws Exception {
                // 108 pixels is nine 12-pixel rows, the rows checked below.
                return emu.readInt("GameScreen", "lastHelpScroll") >= 108;
            }
        });
        emu.release(-2);
        Image buffer = (Image) emu.read("GameScreen", "backgroundImage");
        // Row r holds line r of the topic's own layout, centred: blank lines stay white.
        for (int row = 0; row < 9; row++) {
            String line = text.substring(row == 0 ? 0 : lay[2 * row - 1], lay[2 * row + 1]).trim();
            int left = MenuScreensSupport.inkLeft(buffer, row * 12, row * 12 + 12);
            if (line.length() == 0) {
                assertEquals("row " + row, -1, left);
            } else {
                // Centred on the 320-pixel screen: a 100-pixel line starts at column 110, give or
                // take three pixels.
                assertTrue("row " + row + " '" + line + "' starts at " + left,
                        Math.abs(left - (160 - lay[2 * row + 2] / 2)) <= 3);
            }
        }
        // The first back closes the text, the second leaves help.
        s.keys(-7, -7);
        s.waitState(12);
    }

    @Test
    public void d_creditsScrollAndBackReturnsToTheMenu() throws Exception {
        s.choose(5);
        s.waitState(15);
        s.waitFor("the credit entries roll on", new EmulatorHarness.Check() {
            public boolean ok() throws Exception {
                return emu.readInt("GameScreen", "creditEntry") >= 3;
            }
        });
        // Rows 12 to 23 of the credits buffer must carry text once entries roll.
        assertTrue(MenuScreensSupport.ink((Image) emu.read("GameScreen", "backgroundImage"), 12, 24));
        s.keys(-7);
        s.waitState(12);
    }

    @Test
    public void e_exitAsksAndYesBlanksSavesAndQuits() throws Exception {
        // Up from the first item wraps to the last one, exit.
        s.keys(-1, -5);
        s.waitInt("GameScreen", "subState", 1001);
        s.keys(-2, -1);
        // The selector ornament sits behind the chosen answer, "no", on the white box.
        assertTrue(MenuScreensSupport.pixel(s.screen(), 110, 135) != 0xFFFFFF);
        s.keys(-5);
        s.waitInt("GameScreen", "subState", 0);
        assertEquals(12, s.state());
        assertEquals(0, s.itemStates()[0]);

        // A change that only the exit saves.
        final boolean units = ((Boolean) emu.read("GameScreen", "metricUnits")).booleanValue();
        // Flipped so the value after the restart differs from whatever the last run stored.
        emu.write("GameScreen", "metricUnits", Boolean.valueOf(!units));
        Object canvas = s.canvas();
        final Class game = canvas.getClass();
        // Up to exit, open it, down to "yes"; the last key goes straight to the emulator because
        // the MIDlet quits on it.
        s.keys(-1, -5, -2);
        s.waitInt("GameScreen", "subState", 1001);
        emu.key(-5);
        s.waitFor("the MIDlet quits", new EmulatorHarness.Check() {
            public boolean ok() throws Exception {
                // running is static, so it is read with no owner object.
                return Boolean.FALSE.equals(MenuScreensSupport.field(null, game.getSuperclass(), "running"));
            }
        });
        assertEquals(-1, ((Integer) MenuScreensSupport.field(null, game, "currentState")).intValue());
        Image screen = (Image) MenuScreensSupport.field(canvas, game.getSuperclass(), "buffer");
        // Every 97th pixel of the 320 by 222 frame, about 730 samples, must be black.
        int[] px = new int[320 * 222];
        screen.getRGB(px, 0, 320, 0, 0, 320, 222);
        for (int i = 0; i < px.length; i += 97) {
            assertEquals(0, px[i] & 0xFFFFFF);
        }

        emu.restart();
        s.toMainMenu();
        // The flipped value survived the restart, so the exit saved it.
        assertEquals(Boolean.valueOf(!units), emu.read("GameScreen", "metricUnits"));
    }
}
