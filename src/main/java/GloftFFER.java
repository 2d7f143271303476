import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game screen once and runs its loop in a thread of its own.
 */
public class GloftFFER extends MIDlet {

    static GloftFFER instance;
    static MIDlet midlet;
    static Display display;
    private static GameScreen canvas;

    protected void startApp() {
        // Later calls only show the screen again; showNotify resumes the game.
        if (canvas == null) {
            instance = this;
            midlet = this;
            display = Display.getDisplay(this);
            canvas = new GameScreen(this, display);
            display.setCurrent(canvas);
            // The loop gets its own thread so that startApp returns at once.
            new Thread(canvas).start();
            return;
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
        // Pauses only once; a repeated pauseApp while suspended does nothing.
        if (!GameCanvas.suspended) {
            canvas.pause();
        }
    }

    protected void destroyApp(boolean unconditional) {
        // Only clears the loop flag; nothing is freed here.
        GameCanvas.running = false;
    }

    // Called once when the screen turns portrait: only the sounds stop, the loop goes on.
    static void onPortrait() {
        Navigator.stopAll();
    }
}
