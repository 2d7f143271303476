
import java.lang.reflect.Field;

/**
 * Shared steps of the championship tests: to the main menu, into a cup, through a race.
 * Races are ended early by the static the race reads for its end, raceEnded (latched when the
 * player completes the laps): set, the race ends at the next frame as if the player had stopped
 * short of the line (last place, no time), and the game's own finish delay, results table and
 * standings follow. The other cars keep their places and points.
 */
public class ChampionshipSupport extends GamePlayer {

    /** Runs at a point of a race (may write statics the game reads later). */
    public interface Step {
        void run() throws Exception;
    }

    ChampionshipSupport(EmulatorHarness emu) {
        super(emu);
    }

    int[] ints(String field) throws Exception {
        return (int[]) emu.read("GameScreen", field);
    }

    byte[] bytes(String field) throws Exception {
        return (byte[]) emu.read("GameScreen", field);
    }

    /**
     * From the main menu into a new cup for pilot 1 in the given mode: a cup still running is
     * quit first. Ends on the cup screen (state 32).
     */
    void newCup(int mode) throws Exception {
        keys(-5);
        waitFor("championship entered", new EmulatorHarness.Check() {
            public boolean ok() throws Exception {
                return state() == 27 || state() == 32;
            }
        }, 10000);
        // state 27 passes straight on to 32 while a cup is running
        EmulatorHarness.pause(500);
        // A running cup is quit first: down to Yes on the quit question (29) leads to the main
        // menu (12), then into the championship again.
        if (state() == 32) {
            keys(-1, -5);
            waitState(29);
            keys(-2, -5);
            waitState(12);
            EmulatorHarness.pause(300);
            keys(-5);
            waitState(27);
        }
        keys(-4, -2);
        // Each extra -4 steps the mode on by one; mode 0 takes none.
        for (int i = 0; i < mode; i++) {
            keys(-4);
        }
        keys(-5);
        waitState(32);
    }

    /**
     * From the cup screen: starts the race, runs atRace once it is under way, ends it (raceEnded),
     * runs atResults on the full results table and commits it with fire.
     */
    void race(Step atRace, Step atResults) throws Exception {
        // Fire starts the race only with the cursor on the first item; elsewhere it opens that
        // item instead.
        if (ints("itemStates")[0] != 0) {
            throw new AssertionError("cursor not on start");
        }
        keys(-5);
        waitState(36);
        if (atRace != null) {
            atRace.run();
        }
        // The race reads this on its next frame and ends with the player unfinished.
        emu.write("GameScreen", "raceEnded", Boolean.TRUE);
        waitState(16);
        waitFor("results revealed", new EmulatorHarness.Check() {
            public boolean ok() throws Exception {
                // The table has 9 rows. Because this check is polled, each poll short of 9 sends
                // fire and waits 300 ms.
                if (emu.readInt("GameScreen", "revealedRows") < 9) {
                    // fire during the reveal shows the whole table at once
                    emu.key(-5);
                    EmulatorHarness.pause(300);
                }
                return emu.readInt("GameScreen", "revealedRows") == 9;
            }
        }, 20000);
        EmulatorHarness.pause(300);
        if (atResults != null) {
            atResults.run();
        }
        // Fire commits the table; the state after it is 32 or, after the last race, 34.
        keys(-5);
        waitFor("results committed", new EmulatorHarness.Check() {
            public boolean ok() throws Exception {
                return state() != 16;
            }
        }, 10000);
    }

    /** A field of a Racer (id, rank, ...). */
    int racer(Object racer, String name) throws Exception {
        Field f = racer.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(racer);
    }

    Object player() throws Exception {
        return emu.read("GameScreen", "player");
    }

    Object[] actors() throws Exception {
        return (Object[]) emu.read("GameScreen", "actors");
    }

    /** This race's points of each car id, from the places on the results table. */
    int[] racePoints() throws Exception {
        // GameData must come from the MIDlet's loader; another loader's copy has statics of its
        // own.
        Field f = emu.loader().loadClass("GameData").getDeclaredField("racePoints");
        f.setAccessible(true);
        int[] table = (int[]) f.get(null);
        Object[] cars = actors();
        // There are ten car ids but only the first eight actors are scored; the other ids stay 0.
        int[] points = new int[10];
        for (int i = 0; i < 8; i++) {
            points[racer(cars[i], "id")] = table[racer(cars[i], "rank")];
        }
        return points;
    }

    /** Top row (y) of the menu highlight bar at the left edge within y0..y1, or -1. */
    int barTop(int y0, int y1) throws Exception {
        for (int y = y0; y < y1; y++) {
            int p = emu.pixel(2, y);
            if ((p >> 16 & 0xFF) < 0x60 && (p & 0xFF) < 0x80) {
                return y;
            }
        }
        return -1;
    }

    /** Number of separate runs of rows holding ink (not white) in the box x0..x1-1, y0..y1-1. */
    int inkBands(int x0, int y0, int x1, int y1) throws Exception {
        int[] f = emu.frame();
        int w = emu.width();
        int bands = 0;
        boolean inBand = false;
        for (int y = y0; y < y1; y++) {
            boolean ink = false;
            for (int x = x0; x < x1; x++) {
                ink |= (f[y * w + x] & 0xFFFFFF) != 0xFFFFFF;
            }
            if (ink && !inBand) {
                bands++;
            }
            // A band ends at the first row without ink. For example, rows ink, ink, white, ink
            // count 2.
            inBand = ink;
        }
        return bands;
    }
}
