/*
 * Plays the championship through the emulator: each test goes to the main menu with
 * ChampionshipSupport, enters a screen or cup by key codes, waits on GameScreen states and then
 * checks the game's statics, its saved record or the screen's pixels. One harness serves the whole
 * class, so each test begins with toMainMenu to leave whatever screen the test before it left
 * open. Some tests write the game's live arrays directly to set up a season or a record. The
 * helpers at the end read big-endian ints from a record and compare or hash rows of a frame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The championship: cups of nine races for ten cars, played from the main menu.
 * Races are ended early through raceEnded (see ChampionshipSupport); where a test needs a
 * given season (the ninth race, a leader), it writes the statics the game reads at the finish
 * (currentLevel, championshipPoints) before the results are committed.
 */
public class ChampionshipTest {

    /**
     * Set once in start and shared by every test of the class, together with the support object
     * built on it.
     */
    static EmulatorHarness emu;
    static ChampionshipSupport s;

    @BeforeClass
    public static void start() {
        // No extra options, so the harness uses memory record stores and the landscape device; the
        // stores outlive restart() within this JVM.
        emu = new EmulatorHarness().start("GloftFFER");
        s = new ChampionshipSupport(emu);
    }

    @AfterClass
    public static void stop() {
        emu.stop();
    }

    @Test
    public void raceScoresTheFirstEightAndTheTiedPlayerRanksAhead() throws Exception {
        s.toMainMenu();
        s.newCup(0);
        // One-element arrays let the anonymous Step hand values back, since it can only capture
        // final locals.
        final int[] before = new int[10];
        final int[][] points = new int[1][];
        final int[] id = new int[1];
        s.race(null, new ChampionshipSupport.Step() {
            public void run() throws Exception {
                points[0] = s.racePoints();
                id[0] = s.racer(s.player(), "id");
                // Totals before this race such that the player (pilot 1) and car 0 both have 100
                // after it; on equal totals the sort puts car 0 ahead.
                int[] totals = s.ints("championshipPoints");
                for (int i = 0; i < 10; i++) {
                    totals[i] = 0;
                }
                // Sets the total before the race so the race lifts it to exactly 100: a player who
                // scores 10 starts at 90.
                totals[id[0]] = 100 - points[0][id[0]];
                totals[0] = 100 - points[0][0];
                // The totals are the game's live array, which the commit adds to, so a copy keeps
                // the values before the race.
                System.arraycopy(totals, 0, before, 0, 10);
            }
        });
        s.waitState(32);
        int[] totals = s.ints("championshipPoints");
        int sum = 0;
        for (int i = 0; i < 10; i++) {
            // Each car's total after the commit must be its total before plus its points from this
            // race.
            assertEquals("car " + i, before[i] + points[0][i], totals[i]);
            sum += points[0][i];
        }
        // Ten cars but only eight scoring places, so two cars get nothing and the points always
        // add up to 39.
        assertEquals("10+8+6+5+4+3+2+1 shared out", 39, sum);
        assertEquals(1, id[0]);
        // Levels count from 0, so 1 is the cup's second race.
        assertEquals("next race of the cup", 1, emu.readInt("GameScreen", "currentLevel"));
        assertEquals("a race ended with no lap timed sets no record", 0, s.ints("bestTimes")[0]);
        // The tie goes to the player, and the rank list (standingsOrder read from its end) agrees.
        assertEquals(1, emu.readInt("GameScreen", "playerRank"));
        int[] order = s.ints("standingsOrder");
        // With a playerRank of 1 the leader sits in the last slot, so pilot 1 is in slot 9 and car
        // 0, level on points, in slot 8.
        assertEquals(1, order[9]);
        assertEquals(0, order[8]);
    }

    @Test
    public void setupScreenChangesPreferencesOnTheRowTheCursorShows() throws Exception {
        s.toMainMenu();
        s.newCup(0);
        // a quick tap on "car setup" opens it (and does not start the race)
        s.keys(-2, -5);
        s.waitState(33);
        EmulatorHarness.pause(300);
        // The highlight's top row before moving, searched within rows 150 to 221.
        int firstRow = s.barTop(150, 222);
        s.keys(-2, -4);
        EmulatorHarness.pause(300);
        assertArrayEquals(new int[] {1, 2, 1}, s.ints("defaultSelection"));
        // An identity check: both names refer to one array, so the setup screen writes straight
        // into the saved preferences.
        assertTrue("the screen edits the saved preferences", s.ints("activeSelection") == s.ints("defaultSelection"));
        Object font = field(((Object[]) emu.read("GameScreen", "fonts"))[0], "animation");
        int lineHeight = ((Integer) field(font, "lineHeight")).intValue();
        // After one step down the bar must start exactly one line of the first font lower.
        assertEquals("highlight on the second row", firstRow + lineHeight, s.barTop(150, 222));
        s.keys(-7);
        s.waitState(32);
    }

    @Test
    public void quickRaceSetupShowsTheChosenPilotsCar() throws Exception {
        s.toMainMenu();
        // Writing the live array unlocks pilot 2 so that the selection loop below can reach it.
        s.bytes("pilotUnlocks")[2] = 1;
        s.keys(-2, -5);
        s.waitState(27);
        int[] rows = new int[2];
        for (int pilot = 0; pilot < 2; pilot++) {
            // pilot 0, then pilot 2, who drives the special car with its own second setting
            EmulatorHarness.pause(300);
            // Steps the pilot choice until it shows 0 on the first pass and 2 on the second.
            while (s.ints("itemStates")[1] != pilot * 2) {
                s.keys(-4);
            }
            s.keys(-5);
            s.waitState(30);
            s.keys(-2, -2, -2, -5);
            s.waitState(33);
            EmulatorHarness.pause(300);
            // In a quick race the setup screen edits altSelection rather than the cup's
            // defaultSelection.
            assertTrue(s.ints("activeSelection") == s.ints("altSelection"));
            // Hashes rows 180 to 188, the row of the second setting, so the two pilots' screens
            // can be compared.
            rows[pilot] = hash(emu.frame(), 180, 189);
            s.keys(-7);
            s.waitState(30);
            s.keys(-7);
            s.waitState(27);
        }
        assertTrue("second setting row differs", rows[0] != rows[1]);
        s.keys(-7);
        s.waitState(12);
    }

    @Test
    public void ninthRaceEndsTheCupCountsThePodiumAndUnlocksTheNextMode() throws Exception {
        s.toMainMenu();
        // Locking mode 2 first lets the test see the cup unlock it.
        s.bytes("modeUnlocks")[2] = 0;
        s.newCup(1);
        final int cups = s.ints("cupsCompleted")[1];
        final int wins = s.ints("cupFirstPlaces")[1];
        s.race(new ChampionshipSupport.Step() {
            public void run() throws Exception {
                // Written while the race runs, so the finish takes this race as the ninth (level 8
                // counting from 0).
                emu.write("GameScreen", "currentLevel", new Integer(8));
            }
        }, new ChampionshipSupport.Step() {
            public void run() throws Exception {
                // Gives the player a total of 100 before the commit, on which the asserted first
                // place rests.
                s.ints("championshipPoints")[s.racer(s.player(), "id")] = 100;
            }
        });
        // the final results, not the next race
        s.waitState(34);
        assertEquals(1, emu.readInt("GameScreen", "playerRank"));
        assertEquals(cups + 1, s.ints("cupsCompleted")[1]);
        assertEquals(wins + 1, s.ints("cupFirstPlaces")[1]);
        assertEquals(1, s.bytes("modeUnlocks")[2]);
        s.keys(-7);
        s.waitState(12);
        s.waitFor("unlock message", new EmulatorHarness.Check() {
            public boolean ok() throws Exception {
                return emu.readInt("GameScreen", "subState") == 1002;
            }
        }, 5000);
        assertEquals(227, ((int[]) emu.read("GameScreen", "dialogMessage"))[1]);
        EmulatorHarness.pause(300);
        assertEquals("the message alone, no track name under it", 1, s.inkBands(90, 56, 230, 136));
        s.keys(-5);
        // keys waits two frames after each key, so the closed message can be checked right away.
        assertEquals(0, emu.readInt("GameScreen", "subState"));
        assertEquals(0, emu.readInt("GameScreen", "unlockNotice"));
        // the cup is over: the next championship starts with the pilot choice
        s.keys(-5);
        s.waitState(27);
    }

    @Test
    public void quittingACupAsksFirstThenResetsTheChampionship() throws Exception {
        s.toMainMenu();
        s.newCup(0);
        // A mark on car 3 that tells a kept cup from a reset one.
        s.ints("championshipPoints")[3] = 7;
        s.keys(-1, -5);
        s.waitState(29);
        s.keys(-5);
        s.waitState(32);
        assertEquals("No keeps the cup", 1, emu.readInt("GameScreen", "seasonPilot"));
        assertEquals(7, s.ints("championshipPoints")[3]);
        s.keys(-1, -5);
        s.waitState(29);
        s.keys(-2, -5);
        s.waitState(12);
        assertEquals(-1, emu.readInt("GameScreen", "seasonPilot"));
        assertEquals(-1, emu.readInt("GameScreen", "seasonMode"));
        assertEquals(0, emu.readInt("GameScreen", "currentLevel"));
        assertArrayEquals(new int[10], s.ints("championshipPoints"));
        // Read from its end, the reset order puts car 0 first and car 9 last.
        assertArrayEquals(new int[] {9, 8, 7, 6, 5, 4, 3, 2, 1, 0}, s.ints("standingsOrder"));
        EmulatorHarness.pause(300);
        s.keys(-5);
        s.waitState(27);
    }

    @Test
    public void recordsScreenShowsTheChosenTrackAndMode() throws Exception {
        s.toMainMenu();
        // track 1, mode 2: slot 2 + 1 * 3 of the per-track tables
        s.ints("firstPlaces")[5] = 4;
        s.ints("bestTimes")[5] = 81 << 12;
        s.ints("cupsCompleted")[2] = 3;
        s.keys(-2, -2, -5);
        s.waitState(28);
        s.keys(-4, -2, -4, -4);
        assertArrayEquals(new int[] {1, 1, 2}, new int[] {s.ints("itemStates")[0], s.ints("itemStates")[1], s.ints("itemStates")[2]});
        EmulatorHarness.pause(300);
        int[] shown = emu.frame();
        // Clears the stored values after the capture, so only a redraw from these fields can
        // change the panel.
        s.ints("firstPlaces")[5] = 0;
        s.ints("bestTimes")[5] = 0;
        s.ints("cupsCompleted")[2] = 0;
        // away and back to the same mode redraws the panel
        s.keys(-3, -4);
        EmulatorHarness.pause(300);
        int[] cleared = emu.frame();
        // Each band of the panel must change once its value is cleared.
        assertTrue("1st places", differ(shown, cleared, 70, 90));
        assertTrue("lap record", differ(shown, cleared, 105, 117));
        assertTrue("championships", differ(shown, cleared, 138, 150));
        s.keys(-7);
        s.waitState(12);
    }

    @Test
    public void cupGoesOnAfterTheMidletIsClosedAndStartedAgain() throws Exception {
        s.toMainMenu();
        s.newCup(0);
        s.keys(-2, -5);
        s.waitState(33);
        s.keys(-4, -7);
        s.waitState(32);
        s.race(null, null);
        s.waitState(32);
        // Copies are taken because the live arrays belong to the game and are replaced by the
        // restart.
        int[] totals = s.ints("championshipPoints").clone();
        int[] order = s.ints("standingsOrder").clone();
        int rank = emu.readInt("GameScreen", "playerRank");
        assertEquals(1, emu.readInt("GameScreen", "currentLevel"));
        // record "F1" as the game saved it on the way back to the cup screen
        Method load = emu.loader().loadClass("GameCanvas").getDeclaredMethod("loadRecord", new Class[] {String.class});
        load.setAccessible(true);
        byte[] record = (byte[]) load.invoke(null, new Object[] {"F1"});
        assertEquals(756, record.length);
        assertEquals(6, record[0]);
        // Ten totals of four bytes each fill 520 to 559 and the order fills 600 to 639: car 4's
        // total is at 536 and the last order slot at 636.
        assertEquals(1, intAt(record, 640));
        assertEquals(totals[4], intAt(record, 520 + 4 * 4));
        assertEquals(order[9], intAt(record, 600 + 9 * 4));
        assertEquals(2, intAt(record, 648));

        // From here on every value comes from what the game loads from the record at start-up.
        emu.restart();
        s.toMainMenu();
        assertArrayEquals(totals, s.ints("championshipPoints"));
        assertArrayEquals(order, s.ints("standingsOrder"));
        assertEquals(rank, emu.readInt("GameScreen", "playerRank"));
        assertEquals(1, emu.readInt("GameScreen", "currentLevel"));
        assertEquals(1, emu.readInt("GameScreen", "seasonPilot"));
        assertEquals(0, emu.readInt("GameScreen", "seasonMode"));
        assertArrayEquals(new int[] {2, 1, 1}, s.ints("defaultSelection"));
        // championship goes straight to the cup screen for race 2
        s.keys(-5);
        s.waitState(32);
    }

    /**
     * Reads four bytes at at as one big-endian int; masking with 0xFF stops sign extension, so the
     * bytes 0, 0, 1, 2 give 258.
     */
    static int intAt(byte[] b, int at) {
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
    }

    /**
     * Compares whole rows y0 to y1-1 at full width and stops at the first pixel that differs.
     */
    static boolean differ(int[] a, int[] b, int y0, int y1) {
        for (int i = y0 * emu.width(); i < y1 * emu.width(); i++) {
            if (a[i] != b[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * A rolling hash times 31 over rows y0 to y1-1; overflow wraps, and equal rows always give
     * equal hashes.
     */
    static int hash(int[] frame, int y0, int y1) {
        int h = 0;
        for (int i = y0 * emu.width(); i < y1 * emu.width(); i++) {
            h = h * 31 + frame[i];
        }
        return h;
    }

    /**
     * Finds only fields declared by the object's own class, not inherited ones, and gets past
     * private access.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
