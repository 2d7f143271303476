// Stand-in for the promotion page ("more games") / ad service; it is not the real one.
// It is active only when the app property Promo-URL is set: the page shows a title, and
// select opens the URL through the platform, back returns to the game.
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class ScreenMode {

    private static MIDlet midlet;
    private static String url;
    private static String title = "";
    private static int width, height;
    // The last non-zero code the game passed to processKey (read by the tests).
    static int lastCode;

    private ScreenMode() {
    }

    static void init(MIDlet m, Display d, int w, int h) {
        midlet = m;
        width = w;
        height = h;
        url = m == null ? null : m.getAppProperty("Promo-URL");
    }

    static boolean isActive() {
        return url != null;
    }

    // 0 while active (the main menu then has the extra item), -1 otherwise.
    static int getMode() {
        return url != null ? 0 : -1;
    }

    static void show(String t, int language) {
        title = t == null ? "" : t;
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        g.drawString(title, width >> 1, height / 3, Graphics.TOP | Graphics.HCENTER);
        g.drawString("select = open / back = return", width >> 1, height - 30, Graphics.TOP | Graphics.HCENTER);
    }

    // Codes: 25 select, 26 back. Returns true when the page is left.
    static boolean processKey(int code) {
        if (code != 0) {
            lastCode = code;
        }
        if (code == 25) {
            try {
                midlet.platformRequest(url);
            } catch (Throwable t) {
            }
            return true;
        }
        return code == 26;
    }
}
