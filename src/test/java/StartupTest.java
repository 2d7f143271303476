/*
 * Boots the game once in an emulator and drives it end to end, reading and writing its static
 * fields and calling its methods through reflection. The emulator is shared by all tests, and name
 * order runs the first-start test, then the portrait test, then the settings test, so each test
 * begins where the one before it left the game. Helpers poll the game state, press keys with
 * pauses, and call static methods by name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up as a new player sees it, the second start, the settings record and the portrait notice. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {

    /**
     * Shared by every test and never reset between them, so what one test leaves in the game is
     * where the next one starts.
     */
    static EmulatorHarness emu;

    @BeforeClass
    public static void start() {
        emu = new EmulatorHarness().start("GloftFFER");
    }

    @AfterClass
    public static void stop() {
        emu.stop();
    }

    /**
     * Polls currentState until it equals the given value, and fails after 15 seconds with a
     * message that names the state that was awaited.
     */
    static void waitState(final int state) {
        assertTrue("state " + state, EmulatorHarness.waitFor(new EmulatorHarness.Check() {
            public boolean ok() throws Exception {
                return emu.readInt("GameScreen", "currentState") == state;
            }
        }, 15000));
    }

    static void keys(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            emu.key(codes[i]);
            // Gives the game time between presses before the next key is sent.
            EmulatorHarness.pause(200);
        }
    }

    /**
     * Finds the method through the emulator's class loader, and setAccessible lets private methods
     * be called; the null receiver limits this to static methods.
     */
    static Object call(String cls, String method, Class[] types, Object[] args) throws Exception {
        Method m = emu.loader().loadClass(cls).getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static void call(String method) throws Exception {
        call("GameScreen", method, new Class[0], new Object[0]);
    }

    @Test
    public void freshStartReachesMainMenuAndSecondStartSkipsLanguageList() throws Exception {
        waitState(8);
        assertEquals(7, ((String[]) emu.read("GameScreen", "languageNames")).length);
        assertEquals("Deutsch", ((String[]) emu.read("GameScreen", "languageNames"))[1]);
        // This pair of key codes leaves the second list entry chosen, as the check of
        // languageIndex 1 below shows.
        keys(new int[] {-2, -5});
        waitState(9);
        assertEquals(1, emu.readInt("GameScreen", "languageIndex"));
        keys(new int[] {-2, -5});
        waitState(10);
        assertTrue((Boolean) emu.read("GameScreen", "soundEnabled"));
        waitState(11);
        emu.key(-5);
        waitState(12);

        emu.restart();
        // The saved profile sends the legal notice straight on to the sound question.
        final boolean[] sawLanguages = {false};
        assertTrue(EmulatorHarness.waitFor(new EmulatorHarness.Check() {
            public boolean ok() throws Exception {
                int s = emu.readInt("GameScreen", "currentState");
                // Any poll that sees state 8 sets the flag; a later poll cannot clear it.
                sawLanguages[0] |= s == 8;
                return s == 9;
            }
        }, 15000));
        assertFalse(sawLanguages[0]);
        assertEquals(1, emu.readInt("GameScreen", "languageIndex"));
        // The menu texts of the saved language are loaded for the sound question.
        assertEquals("Ton einschalten?", call("GameCanvas", "getText", new Class[] {int.class}, new Object[] {new Integer(2)}));
    }

    @Test
    public void settingsRecordRoundTrips() throws Exception {
        // Each field gets a value that differs from the one written after saving, so the checks
        // after loadSettings can only pass if the values came back from the saved record.
        emu.write("GameScreen", "languageIndex", new Integer(4));
        emu.write("GameScreen", "metricUnits", Boolean.TRUE);
        emu.write("GameScreen", "vibrationOn", Boolean.FALSE);
        ((int[]) emu.read("GameScreen", "trackRecords"))[8] = 123456;
        ((int[]) emu.read("GameScreen", "bestDriverIds"))[3] = -1;
        ((byte[]) emu.read("GameScreen", "trackUnlocks"))[5] = 1;
        ((int[]) emu.read("GameScreen", "firstPlaces"))[26] = 7;
        ((int[]) emu.read("GameScreen", "bestTimes"))[13] = 98765;
        // The arrays were changed in place above, since read returns the game's own array objects.
        call("saveSettings");
        emu.write("GameScreen", "languageIndex", new Integer(0));
        emu.write("GameScreen", "metricUnits", Boolean.FALSE);
        emu.write("GameScreen", "vibrationOn", Boolean.TRUE);
        ((int[]) emu.read("GameScreen", "trackRecords"))[8] = 0;
        ((int[]) emu.read("GameScreen", "bestDriverIds"))[3] = 0;
        ((byte[]) emu.read("GameScreen", "trackUnlocks"))[5] = 0;
        ((int[]) emu.read("GameScreen", "firstPlaces"))[26] = 0;
        ((int[]) emu.read("GameScreen", "bestTimes"))[13] = 0;
        call("loadSettings");
        assertEquals(4, emu.readInt("GameScreen", "languageIndex"));
        assertEquals(Boolean.TRUE, emu.read("GameScreen", "metricUnits"));
        assertEquals(Boolean.FALSE, emu.read("GameScreen", "vibrationOn"));
        assertEquals(123456, ((int[]) emu.read("GameScreen", "trackRecords"))[8]);
        assertEquals(-1, ((int[]) emu.read("GameScreen", "bestDriverIds"))[3]);
        assertEquals(1, ((byte[]) emu.read("GameScreen", "trackUnlocks"))[5]);
        assertEquals(7, ((int[]) emu.read("GameScreen", "firstPlaces"))[26]);
        assertEquals(98765, ((int[]) emu.read("GameScreen", "bestTimes"))[13]);
    }

    @Test
    public void portraitShowsRotateNoticeAndTurningBackResumes() throws Exception {
        // Height 320 and width 222 make the screen taller than it is wide.
        emu.resize(222, 320);
        try {
            assertTrue(EmulatorHarness.waitFor(new EmulatorHarness.Check() {
                public boolean ok() throws Exception {
                    return Boolean.TRUE.equals(emu.read("GameScreen", "portraitNoticeShown"));
                }
            }, 5000));
            EmulatorHarness.pause(300);
            // The tick counter is read twice, 500 ms apart, to show that the game does not advance
            // while the notice is shown.
            int frozen = emu.readInt("GameCanvas", "tick");
            EmulatorHarness.pause(500);
            // The state machine waits while the notice is up: black screen, white words.
            assertEquals(frozen, emu.readInt("GameCanvas", "tick"));
            assertEquals(0, emu.pixel(2, 2));
        } finally {
            // Restores the 320 by 222 screen even if an assertion fails, so the tests that follow
            // run on the normal screen.
            emu.resize(320, 222);
        }
        final int before = emu.readInt("GameCanvas", "tick");
        assertTrue(EmulatorHarness.waitFor(new EmulatorHarness.Check() {
            public boolean ok() throws Exception {
                // More than three new ticks within five seconds shows the game runs again after
                // the screen is turned back.
                return emu.readInt("GameCanvas", "tick") > before + 3;
            }
        }, 5000));
        assertEquals(Boolean.FALSE, emu.read("GameScreen", "portraitNoticeShown"));
    }
}
