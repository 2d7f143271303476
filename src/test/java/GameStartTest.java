import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet starts in MicroEmulator and GameScreen's state machine runs its first frames. */
public class GameStartTest {

    static EmulatorHarness emu;

    @BeforeClass
    public static void start() {
        // One emulator for the whole class; both checks read its live fields rather than the
        // screen.
        emu = new EmulatorHarness().start("GloftFFER");
    }

    @AfterClass
    public static void stop() {
        emu.stop();
    }

    @Test
    public void stateMachineRunsFramesThroughUpdate() throws Exception {
        assertTrue("frames counted by beginFrame", EmulatorHarness.waitFor(new EmulatorHarness.Check() {
            public boolean ok() throws Exception {
                // More than five frames shows the loop keeps running, not just that a single frame
                // was drawn; ten seconds leaves room for a slow start.
                return emu.readInt("GameCanvas", "tick") > 5;
            }
        }, 10000));
        // State 1 boots and hands over to the start-up loader (state 2) and beyond.
        assertTrue("left the boot state", EmulatorHarness.waitFor(new EmulatorHarness.Check() {
            public boolean ok() throws Exception {
                return emu.readInt("GameScreen", "currentState") >= 2;
            }
        }, 10000));
    }
}
