import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A race as a player drives it: choosing, loading, countdown and race, the pause menu,
 * the finish and the results. The tests run in name order on one emulator; each starts from
 * the main menu or from the race the one before left running.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

    /**
     * The key codes the other tests write as literals: -1 up through -7 back.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, PAUSE = -6, BACK = -7;
    static EmulatorHarness emu;
    static GamePlayer player;

    @BeforeClass
    public static void start() {
        emu = new EmulatorHarness().start("GloftFFER");
        player = new GamePlayer(emu);
    }

    @AfterClass
    public static void stop() {
        emu.stop();
    }

    /** Pilot and car/track/laps screens of the quick race, the records screen, and back. */
    @Test
    public void a_choosing() throws Exception {
        toMainMenu();
        keys(DOWN, FIRE);                          // quick race: state 31 sets quickRace
        waitState(27);
        assertEquals(Boolean.TRUE, gs("quickRace"));
        keys(RIGHT, RIGHT);                        // three pilots in a quick race; the third is locked
        assertEquals(2, items()[1]);
        keys(FIRE);                                // a locked pilot opens a message, not the car screen
        assertEquals(1003, gi("subState"));
        // Fire closes the message, then left goes to pilot 1, who is chosen.
        keys(FIRE, LEFT, FIRE);
        waitState(30);
        assertEquals(1, ((byte[]) gs("raceSetup"))[0]);

        // the radar chart of the track turns: its part of the screen changes between frames
        int[] a = emu.frame();
        // 600 ms apart so the turning chart has visibly moved inside the box 170..240 by 30..110.
        EmulatorHarness.pause(600);
        assertTrue("radar chart turns", differs(a, emu.frame(), 170, 30, 240, 110));
        keys(DOWN, RIGHT);                         // track row: the next track
        assertEquals(1, items()[1]);
        keys(BACK);
        waitState(27);
        keys(BACK);
        waitState(12);

        // records screen (state 28, drawRecordsMenu): track and mode rows, back to the menu
        EmulatorHarness.pause(300);
        keys(DOWN, DOWN, FIRE);
        waitState(28);
        keys(RIGHT);
        assertEquals(1, items()[1]);
        assertTrue("records drawn", ink(emu.frame(), 40, 60, 300, 170));
        keys(BACK);
        waitState(12);
    }

    /** The championship's race start: state 17/18 through loadRaceStep into the countdown. */
    @Test
    public void b_loading() throws Exception {
        toMainMenu();
        keys(FIRE);                                // championship
        waitState(27);
        assertEquals(Boolean.FALSE, gs("quickRace"));
        keys(FIRE);                                // pilot 0 starts a season
        waitState(32);
        EmulatorHarness.pause(300);
        keys(FIRE);                                // start the race
        waitFor("hint chosen", new EmulatorHarness.Check() {
            public boolean ok() throws Exception {
                // A non-empty levelName shows the loading hint was picked.
                return gi("currentState") == 18 && ((String) gs("levelName")).length() > 0;
            }
        });
        waitFor("progress bar drawn", new EmulatorHarness.Check() {
            public boolean ok() throws Exception {
                // Past step 10, the bar's colour must show at a point the bar covers.
                return gi("loadStep") > 10 && (emu.pixel(100, 185) & 0xFFFFFF) == 0xFF8A31;
            }
        });
        waitState(35);
        // Nine ints per level, and column 3 holds the track: level 2 reads index 21.
        int track = ((int[]) gd("levelTable"))[gi("currentLevel") * 9 + 3];
        assertEquals("track 0 of the pack", 0, track);
        assertEquals(180, gi("segmentCount"));
        Object player = gs("player");
        assertEquals(0, field(player, "carType"));
        assertEquals(10, ((Object[]) gs("actors")).length);
        assertNotNull("player's car sprite (loadPlayerSprite)", read("Racer", "focusSprite"));
        // 66 entries plus one per animData entry.
        assertEquals(66 + ((Object[]) gs("animData")).length, ((Object[]) gs("frameImages")).length);
        // Leaves the main menu for the next test.
        quitRace();
    }

    /** Countdown (fly-in, lights) and the race: driving, laps, lap times, positions, HUD. */
    @Test
    public void c_countdownAndRace() throws Exception {
        ((byte[]) gs("pilotUnlocks"))[2] = 1;          // the third pilot, as a cup podium unlocks him
        quickRace(2, 1);
        // his car is the special type 11: its own sprite (9) and the driver id 10
        Object player = gs("player");
        assertEquals(11, field(player, "carType"));
        assertEquals(10, field(player, "id"));
        assertEquals(9, gi("overlaySpriteIndex"));
        assertTrue(read("Racer", "focusSprite") == ((Object[]) gs("sprites"))[9]);
        // the camera flies back over the grid, and the start lights come down
        final int c0 = gi("cameraPosition");
        waitFor("fly-in", new EmulatorHarness.Check() {
            public boolean ok() throws Exception {
                // The camera position falls while it flies back; 2048 means it has really moved.
                return gi("cameraPosition") < c0 - 2048;
            }
        });
        keys(FIRE);                                // the select key ends the fly-in
        waitFor("lights", new EmulatorHarness.Check() {
            public boolean ok() throws Exception {
                // The lights' colour at the centre column of the countdown row.
                return gi("countdownStage") >= 4 && emu.pixel(160, gi("countdownY")) == 0xFFD000;
            }
        });
        assertEquals("camera focal length", 108, gi("focalLength"));
        waitState(36);
        // Two laps instead of three, so the drive ends sooner.
        emu.write("GameScreen", "raceLaps", new Integer(2));
        // A copy of the order only: the loop below compares actors by identity.
        Object[] grid = ((Object[]) gs("actors")).clone();
        assertEquals(0, field(player, "lap"));

        drive(new EmulatorHarness.Check() {
            public boolean ok() throws Exception {
                return field(gs("player"), "lap") == 1;
            }
        }, 60000);
        int[] laps = (int[]) gs("lapTimes");
        assertTrue("first lap timed", laps[0] > 4096 * 5);
        assertTrue("race time counts both laps", gi("raceTime") >= laps[0] + laps[1]);
        // drive leaves UP held.
        emu.release(UP);
        waitFor("lap message", new EmulatorHarness.Check() {
            public boolean ok() throws Exception {
                return text(49).equals(gs("messageText"));
            }
        });
        Object[] now = (Object[]) gs("actors");
        boolean changed = false;
        for (int i = 0; i < now.length; i++) {
            assertEquals("rank is the place in the order", i, field(now[i], "rank"));
            // By reference: a different actor in a slot means the order changed.
            changed |= now[i] != grid[i];
        }
        assertTrue("positions changed", changed);
        // the road under the horizon, and the HUD panels placed from the measured labels
        int[] f = emu.frame();
        int road = 0;
        for (int x = 0; x < 320; x++) {
            // Row 190 lies below the horizon in the 320-wide frame.
            road += isRoad(f[190 * 320 + x]) ? 1 : 0;
        }
        assertTrue("road drawn", road > 100);
        assertEquals(203, gi("bottomHudY"));
        assertTrue("time panel width", gi("timeLabelWidth") > 0);
        assertEquals("standings x", 244, gi("standingsX"));
    }

    /**
     * Finish of the race c left running: the button game, the finish delay, the results table,
     * records, back to the menu.
     */
    @Test
    public void d_finishAndResults() throws Exception {
        // This test depends on c leaving a race in state 36; run alone, or after c failed, it
        // starts its own one-lap race.
        if (gi("currentState") != 36) {
            quickRace(0, 1);
            keys(FIRE);                            // skips the fly-in
            waitState(36);
            emu.write("GameScreen", "raceLaps", new Integer(1));
        }
        drive(new EmulatorHarness.Check() {
            public boolean ok() throws Exception {
                return ((Boolean) gs("finished")).booleanValue();
            }
        }, 60000);
        emu.release(UP);
        Object player = gs("player");
        assertEquals(1, field(player, "finished"));
        assertEquals(Boolean.TRUE, gs("raceEnded"));
        // finishTimes is indexed by car id, not by rank.
        int time = ((int[]) gs("finishTimes"))[field(player, "id")];
        assertEquals(gi("raceTime"), time);
        // the car behind, put just short of the line, finishes after the player on its own clock
        final Object next = ((Object[]) gs("actors"))[field(player, "rank") + 1];
        // The last segment at position 1023, with segment 0 next, puts the car just short of the
        // line.
        put(next, "nextSegment", 0);
        put(next, "segment", gi("segmentCount") - 1);
        put(next, "segmentPos", 1023);
        waitFor("next car finished", new EmulatorHarness.Check() {
            public boolean ok() throws Exception {
                return field(next, "finished") == 1;
            }
        });
        assertTrue("its own time", ((int[]) gs("finishTimes"))[field(next, "id")] > time);
        // the button game: press the key shown nine times
        assertEquals(9, gi("pressesLeft"));
        // Bounded by nine presses, and stops early once the state leaves 36.
        for (int i = 9; i > 0 && gi("currentState") == 36; i--) {
            final int left = gi("pressesLeft");
            // 48 is the code of keypad key 0, so targetKey 6 presses key 0 and targetKey 7 presses
            // key 1.
            emu.key(48 + gi("targetKey") - 6);
            waitFor("press counted", new EmulatorHarness.Check() {
                public boolean ok() throws Exception {
                    return gi("pressesLeft") < left;
                }
            });
        }
        assertEquals(0, gi("pressesLeft"));
        // Bit 0 of updateFlags.
        assertTrue("endPitStop ran", (gi("updateFlags") & 1) != 0);
        waitState(16);
        assertEquals(Boolean.FALSE, gs("finished"));
        waitFor("table revealed", new EmulatorHarness.Check() {
            public boolean ok() throws Exception {
                return gi("revealedRows") == 9;
            }
        });
        int place = field(player, "rank");
        // each car after the player has its own, later time down the table
        Object[] order = (Object[]) gs("actors");
        int[] times = (int[]) gs("finishTimes");
        // A zero time means the car has not finished and is skipped. Times must not fall down the
        // table, and all must be later than the player's.
        for (int i = place + 1, last = time; i < order.length; i++) {
            int t = times[field(order[i], "id")];
            if (t != 0) {
                assertTrue("later than the player and the car ahead", t > time && t >= last);
                last = t;
            }
        }
        keys(FIRE);
        waitState(23);                             // quick race: race again?
        int[] laps = (int[]) gs("lapTimes");
        // The best lap over the laps actually run.
        int best = gi("raceLaps") == 1 ? laps[0] : Math.min(laps[0], laps[1]);
        assertEquals("best lap kept", best, ((int[]) gs("trackRecords"))[1]);
        // Three modes per track: track 1 in mode m uses slot 3 + m.
        int slot = 1 * 3 + gi("pendingMode");          // track 1, the chosen mode
        int podiums = ((int[]) gs("firstPlaces"))[slot] + ((int[]) gs("secondPlaces"))[slot]
                + ((int[]) gs("thirdPlaces"))[slot];
        // Rank counts from 0, so ranks 0 to 2 are the podium.
        assertEquals("podium counted", place < 3 ? 1 : 0, podiums);
        keys(FIRE);                                // no: through state 19 back to the menu
        waitState(12);
    }

    /** Pause menu: interruption, sound toggles, help, resume, restart, quit. */
    @Test
    public void e_pauseMenu() throws Exception {
        quickRace(0, 1);
        keys(FIRE);                                // skips the fly-in
        waitState(36);
        // into the barrier at the road side: a hit, and the screen shakes
        emu.press(UP);
        emu.press(RIGHT);
        waitFor("hit the barrier", new EmulatorHarness.Check() {
            public boolean ok() throws Exception {
                return emu.readInt("Racer", "crashCount") > 0;
            }
        });
        emu.release(RIGHT);
        emu.release(UP);
        assertEquals(1200, gi("effectAmplitude"));
        // an interruption (hide then show) pauses the race
        Object canvas = read("GloftFFER", "canvas");
        call(canvas, "hideNotify");
        EmulatorHarness.pause(300);                // the frame under way ends, then none runs
        call(canvas, "showNotify");
        waitState(21);
        // The race state the pause returns to.
        assertEquals(36, gi("savedState"));
        keys(FIRE);                                // resume
        waitState(36);
        keys(PAUSE);
        waitState(21);
        EmulatorHarness.pause(300);
        boolean sound = ((Boolean) gs("soundEnabled")).booleanValue();
        keys(DOWN, DOWN, FIRE);
        assertEquals(!sound, ((Boolean) gs("soundEnabled")).booleanValue());
        boolean music = ((Boolean) gs("vibrationOn")).booleanValue();
        keys(FIRE, DOWN, FIRE);
        assertEquals(!music, ((Boolean) gs("vibrationOn")).booleanValue());
        keys(FIRE, DOWN, FIRE);                     // help
        waitState(24);
        keys(BACK);
        waitState(21);
        // The help round trip leaves both toggles as they were set.
        assertEquals(music, ((Boolean) gs("vibrationOn")).booleanValue());
        assertEquals(sound, ((Boolean) gs("soundEnabled")).booleanValue());
        keys(BACK);                                // the right soft key resumes at once
        waitState(36);
        assertEquals("race music only with sound on", sound, ((Boolean) read("Navigator", "playing")).booleanValue());
        keys(PAUSE);
        waitState(21);
        EmulatorHarness.pause(300);

        // restart: the confirmation, then a new countdown with the race state reset
        assertTrue(gi("raceTime") > 0);
        keys(DOWN, FIRE);
        waitState(22);
        keys(DOWN, FIRE);
        waitState(35);
        assertEquals(0, gi("raceTime"));
        assertEquals(0, ((int[]) gs("lapTimes"))[0]);
        assertEquals(0, field(gs("player"), "lap"));
        quitRace();
    }

    // ---------------------------------------------------------------- helpers

    /** Main menu, quick race, the given pilot and track (0 or 1), 3 laps: into the countdown. */
    static void quickRace(int pilot, int track) throws Exception {
        toMainMenu();
        keys(DOWN, FIRE);
        waitState(27);
        EmulatorHarness.pause(300);
        // Precondition: the pilot must be reachable with right and unlocked, or this loops or the
        // fire opens a message.
        while (items()[1] != pilot) {
            keys(RIGHT);
        }
        keys(FIRE);
        waitState(30);
        EmulatorHarness.pause(300);
        keys(DOWN);
        while (items()[1] != track) {
            keys(RIGHT);
        }
        // Back to the first row, then start.
        keys(UP, FIRE);
        waitState(35);
    }

    /** Pause, quit to the menu with its confirmation (states 22, 19), back at the menu. */
    static void quitRace() throws Exception {
        // drive never releases UP; releasing here also covers callers that did not drive.
        emu.release(UP);
        keys(PAUSE);
        waitState(21);
        EmulatorHarness.pause(300);
        // Five rows down is quit.
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        waitState(22);
        keys(DOWN, FIRE);
        waitState(12);
    }

    /**
     * Holds UP and keeps to the right half of the road, clear of the opponents' line in the
     * middle, steering from the car's lateral place as a player watching the road would.
     */
    static void drive(EmulatorHarness.Check done, long ms) throws Exception {
        // The deadline turns a car that never reaches the goal into a failure instead of an
        // endless loop.
        long end = System.currentTimeMillis() + ms;
        emu.press(UP);
        int steering = 0;
        while (!done.ok()) {
            assertTrue("driving too long", System.currentTimeMillis() < end);
            int y = field(gs("player"), "posY");
            // Steers back once posY leaves 300..600; inside that band no steering key is held.
            int want = y > 600 ? LEFT : y < 300 ? RIGHT : 0;
            // Keys change only when the wanted direction changes, so a key is not pressed again
            // every 40 ms.
            if (want != steering) {
                if (steering != 0) {
                    emu.release(steering);
                }
                if (want != 0) {
                    emu.press(want);
                }
                steering = want;
            }
            EmulatorHarness.pause(40);
        }
        // Only the steering key is released; UP stays held for the caller.
        if (steering != 0) {
            emu.release(steering);
        }
    }

    static void toMainMenu() throws Exception {
        player.toMainMenu();
    }

    static void keys(int... codes) throws Exception {
        player.keys(codes);
    }

    static void waitFor(String what, EmulatorHarness.Check c) {
        // Twenty seconds for every wait of the race tests.
        assertTrue(what, EmulatorHarness.waitFor(c, 20000));
    }

    static void waitState(int s) throws Exception {
        player.waitState(s);
    }

    static Object read(String c, String f) throws Exception {
        return emu.read(c, f);
    }

    static Object gs(String f) throws Exception {
        return emu.read("GameScreen", f);
    }

    static Object gd(String f) throws Exception {
        return emu.read("GameData", f);
    }

    static int gi(String f) throws Exception {
        return emu.readInt("GameScreen", f);
    }

    /** A text of the loaded table, as the game reads it. */
    static String text(int id) throws Exception {
        Method m = emu.loader().loadClass("GameCanvas").getDeclaredMethod("getText", new Class[] {int.class});
        m.setAccessible(true);
        return (String) m.invoke(null, new Object[] {new Integer(id)});
    }

    static int[] items() throws Exception {
        return (int[]) gs("itemStates");
    }

    static int field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // Number covers byte, short and int fields alike.
        return ((Number) f.get(o)).intValue();
    }

    static void put(Object o, String name, int value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // setInt does not narrow, so the field must be int or a wider primitive.
        f.setInt(o, value);
    }

    static void call(Object o, String name) throws Exception {
        // Walks up the class chain, since getDeclaredMethod finds only methods declared on that
        // class, hideNotify included.
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, new Class[0]);
                m.setAccessible(true);
                m.invoke(o, new Object[0]);
                return;
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        throw new NoSuchMethodException(name);
    }

    static boolean differs(int[] a, int[] b, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                // Frames are 320 pixels wide and stored row by row.
                if (a[y * 320 + x] != b[y * 320 + x]) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the box holds a pixel darker than the light menu background. */
    static boolean ink(int[] f, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int c = f[y * 320 + x];
                // A channel sum below 200 counts as ink: 0x404040 sums to 192.
                if (((c >> 16) & 255) + ((c >> 8) & 255) + (c & 255) < 200) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Road grey: the three channels close together and neither black nor white. */
    static boolean isRoad(int c) {
        int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
        // 0x808080 is road; 0x303030 fails on r > 40 and 0xD0D0D0 on r < 200.
        return Math.abs(r - g) < 24 && Math.abs(g - b) < 24 && r > 40 && r < 200;
    }
}
