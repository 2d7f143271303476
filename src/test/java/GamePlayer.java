import static org.junit.Assert.assertTrue;

/** Plays the game in the emulator as a player does: keys a frame apart, states, the main menu. */
public class GamePlayer {

    final EmulatorHarness emu;

    GamePlayer(EmulatorHarness emu) {
        this.emu = emu;
    }

    int state() throws Exception {
        return emu.readInt("GameScreen", "currentState");
    }

    void waitFor(String what, EmulatorHarness.Check c, long ms) {
        assertTrue(what, EmulatorHarness.waitFor(c, ms));
    }

    void waitState(final int s) throws Exception {
        // The state in the message is read once, when the wait starts.
        waitFor("state " + s + " (is " + state() + ")", new EmulatorHarness.Check() {
            public boolean ok() throws Exception {
                return state() == s;
            }
        }, 60000);
    }

    /**
     * Each key pressed and released, then two frames let run, so no two keys fall in one frame
     * (closing a sound player can hold a frame up under Java Sound).
     */
    void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            // tick is read before the key, so two further frames must run. A 5 s timeout is not an
            // error; the next key still goes out.
            final int t = emu.readInt("GameCanvas", "tick");
            emu.key(codes[i]);
            EmulatorHarness.waitFor(new EmulatorHarness.Check() {
                public boolean ok() throws Exception {
                    return emu.readInt("GameCanvas", "tick") >= t + 2;
                }
            }, 5000);
        }
    }

    /** Plays on to the main menu from start-up (first language, no sound) or another screen. */
    void toMainMenu() throws Exception {
        long end = System.currentTimeMillis() + 40000;
        int calm = 0;
        while (System.currentTimeMillis() < end) {
            int s = state();
            int event = emu.readInt("GameScreen", "subState");
            // the menu may open a message (an unlock) a few frames after it is entered
            if (s == 12 && event == 0) {
                // Three polls 300 ms apart, about 900 ms, with no message on the menu.
                if (++calm == 3) {
                    return;
                }
            } else {
                calm = 0;
                if (s == 8 || s == 9 || s == 10 || s == 11 || s == 12 || s == 16 || s == 29 || event >= 1000) {
                    // start-up questions, a menu message or dialog, results left by a failed
                    // test, or "No" on the quit question
                    emu.key(-5);
                } else if (s == 13 || s == 14 || s == 15 || s == 27 || s == 28 || s == 32 || s == 33 || s == 34) {
                    // Back leaves these screens toward the main menu.
                    emu.key(-7);
                }
            }
            EmulatorHarness.pause(300);
        }
        throw new AssertionError("main menu not reached, state " + state());
    }
}
