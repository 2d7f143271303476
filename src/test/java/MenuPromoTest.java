import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The promotion page (states 4 and 5), with the stand-in made active the way a phone would: the
 * application descriptor carries Promo-URL (MicroEmulator's --propertiesjad).
 */
public class MenuPromoTest {

    static EmulatorHarness emu;
    static MenuScreensSupport s;

    @BeforeClass
    public static void start() throws Exception {
        File jad = new File("target/menu-promo.jad");
        FileOutputStream out = new FileOutputStream(jad);
        // MIDlet-1 names GloftFFER, so the descriptor describes the class the harness starts. The
        // .invalid domain never resolves, so the URL cannot reach a real site.
        out.write(("MIDlet-Name: Racer\nMIDlet-Vendor: Racer\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-1: Racer,,GloftFFER\nPromo-URL: http://example.invalid/more\n").getBytes("UTF-8"));
        out.close();
        emu = new EmulatorHarness().start("GloftFFER", new String[] {"--propertiesjad", jad.getAbsolutePath()});
        s = new MenuScreensSupport(emu);
    }

    @AfterClass
    public static void stop() {
        emu.stop();
    }

    @Test
    public void pageTakesItsKeysAndBackReturnsThroughTheMenuLoader() throws Exception {
        s.toMainMenu();
        // The list with the extra item (modeZeroMenu) runs on routeTable node 0.
        assertEquals(0, emu.readInt("GameScreen", "currentNode"));
        // Up wraps to exit, the last item; one more up is the page.
        s.keys(-1, -1);
        // Item state 6 is the page's entry, the one before exit when counting up.
        assertEquals(6, s.itemStates()[0]);
        s.keys(-5);
        s.waitState(5);
        assertEquals(12, emu.readInt("GameScreen", "currentNode"));
        s.keys(-2, -3);
        assertEquals(5, s.state());
        // Keys on the page are taken by ScreenMode and recorded in lastCode while the state stays
        // 5.
        assertEquals(23, emu.readInt("ScreenMode", "lastCode"));
        s.keys(-7);
        assertEquals(26, emu.readInt("ScreenMode", "lastCode"));
        // The loader can pass through state 6 between two polls, so either 6 or the main menu
        // counts.
        s.waitFor("menu loader", new EmulatorHarness.Check() {
            public boolean ok() throws Exception {
                return s.state() == 6 || s.state() == 12;
            }
        });
        // The loader returns to the main menu, state 12.
        assertEquals(12, emu.readInt("GameScreen", "resumeTarget"));
        s.waitState(12);
        s.toMainMenu();
        assertEquals(0, emu.readInt("GameScreen", "currentNode"));
        // Exit is still the last item of this list.
        s.keys(-1, -5);
        s.waitInt("GameScreen", "subState", 1001);
        s.keys(-5);
        s.waitInt("GameScreen", "subState", 0);
    }
}
