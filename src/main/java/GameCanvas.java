import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Engine base of the game screen: the run loop, timing, keys, fixed point math, resource packs,
 * texts and records. Nearly everything is static, because the game code is static.
 */
abstract class GameCanvas extends Canvas implements Runnable {

    /**
     * 1 << 12, one in the 12-bit fixed point used throughout.
     */
    static final int FIXED_ONE = 4096;
    static final int rightAngle = 90;
    static final int backAngle = 270;

    /**
     * 4096 is 1.0; minShade 1024 is 0.25.
     */
    static int damping = 4096;
    static int minShade = 1024;

    static Graphics screenGraphics;
    static int frameTime;
    static int totalTime;
    static int tick;
    static int clock;
    static int angleTick;
    static int frameMillis;
    static int canvasWidth;
    static long frameStartTime;
    static boolean repaintAll;
    static boolean suspended;
    /**
     * Volatile so the run loop sees a quit() made on another thread.
     */
    static volatile boolean running = true;

    // Presses latched for the current frame.
    static int[] keyPresses = new int[20];
    // Presses since the last latch, and the keys physically down (one bit per key index).
    private static final int[] pending = new int[20];
    private static int held;
    // Direction index also set by the digit keys 0..9 (2 up, 4 left, 5 fire, 6 right, 8 down).
    private static final int[] digitDirection = {0, 0, 1, 0, 3, 5, 4, 0, 2, 0};

    private static long startMillis;
    private static long lastMillis;
    private static MIDlet midlet;
    private static Display display;
    private static final Random rnd = new Random();
    // sin of 0..359 degrees in fixed point.
    private static final int[] sinTable = new int[360];

    static {
        for (int i = 0; i < 360; ++i) {
            // Rounded to the nearest step: sin 90 is 4096, sin 30 is 2048.
            sinTable[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * FIXED_ONE + 0.5);
        }
    }

    // The current pack and read position; the packs opened before it wait on the stacks.
    private static byte[] pack;
    private static int pos;
    private static final Vector packStack = new Vector();
    private static final Vector posStack = new Vector();

    private static String encoding = "UTF-8";
    private static String[] texts, previousTexts;

    // The off-screen image; paint() always draws this one, whatever screenGraphics points at.
    private Image buffer;

    GameCanvas(Object midletObject, Object displayObject) {
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        setFullScreenMode(true);
        // The buffer is at least 320 x 240, even on a smaller canvas.
        buffer = Image.createImage(Math.max(getWidth(), 320), Math.max(getHeight(), 240));
        screenGraphics = buffer.getGraphics();
        canvasWidth = getWidth();
        startMillis = lastMillis = System.currentTimeMillis();
    }

    // The game's per-frame hook.
    abstract void updateFrame() throws Exception;

    // Runs one frame: timing, key latch, the game hook, then the screen update.
    protected void update() {
        long now = System.currentTimeMillis();
        // Fixed seconds: 50 ms gives (50 << 12) / 1000 = 204. It is not clamped here; limitDelta()
        // does that.
        frameTime = (int) (((now - lastMillis) << 12) / 1000);
        frameMillis = (int) (now - lastMillis);
        lastMillis = now;
        clock = angleTick = (int) (now - startMillis);
        // Copying and clearing under the lock keeps a press that arrives in between from being
        // lost.
        synchronized (pending) {
            for (int i = 0; i < 20; ++i) {
                keyPresses[i] = pending[i];
                pending[i] = 0;
            }
        }
        // A resume that comes while this frame runs keeps its redraw for the next frame.
        boolean redraw = repaintAll;
        try {
            updateFrame();
        } catch (Exception ex) {
        }
        if (redraw) {
            repaintAll = false;
        }
        repaint();
        serviceRepaints();
        // A press is therefore seen for exactly one frame.
        for (int i = 0; i < 20; ++i) {
            keyPresses[i] = 0;
        }
    }

    protected void pause() {
        suspended = true;
    }

    protected void start() {
    }

    protected void hideNotify() {
        if (!suspended) {
            pause();
        }
    }

    // A resume forces a full redraw, and the time spent away does not count as a frame.
    protected void showNotify() {
        suspended = false;
        repaintAll = true;
        lastMillis = System.currentTimeMillis();
        start();
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void run() {
        while (running) {
            if (!suspended) {
                update();
            } else {
                try {
                    // While suspended, the loop polls every 50 ms instead of spinning.
                    Thread.sleep(50);
                } catch (Exception ex) {
                }
            }
            Thread.yield();
        }
    }

    // ---- keys ----

    protected void keyPressed(int code) {
        press(code, true);
    }

    // A repeat counts as a new press, so menus scroll while a key is held.
    protected void keyRepeated(int code) {
        // down is false, so a repeat counts a press but does not touch held.
        press(code, false);
    }

    protected void keyReleased(int code) {
        synchronized (pending) {
            held &= ~keyBits(code);
        }
    }

    private void press(int code, boolean down) {
        int bits = keyBits(code);
        synchronized (pending) {
            // Starts at 1: bit 0 is never counted.
            for (int i = 1; i < 20; ++i) {
                if ((bits & (1 << i)) != 0) {
                    ++pending[i];
                }
            }
            if (down) {
                held |= bits;
            }
        }
    }

    // Key code to key indices: 1..4 up/down/left/right, 5 fire, 6..15 digits, 16 '*', 17 '#',
    // 18 left soft, 19 right soft. Digits 2/4/5/6/8 also set their direction.
    private int keyBits(int code) {
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            int d = code - KEY_NUM0;
            // KEY_NUM5, for example, sets bit 11 (digit 5) and bit 5 (fire); digits without a
            // direction set only their own bit.
            return (1 << (6 + d)) | ((1 << digitDirection[d]) & ~1);
        }
        if (code == KEY_STAR) {
            return 1 << 16;
        }
        if (code == KEY_POUND) {
            return 1 << 17;
        }
        // Several codes map to each soft key.
        if (code == -6 || code == -21 || code == 21) {
            return 1 << 18;
        }
        if (code == -7 || code == -22 || code == 22) {
            return 1 << 19;
        }
        int action = 0;
        try {
            // getGameAction throws for an invalid code; that is treated as no key.
            action = getGameAction(code);
        } catch (Exception ex) {
        }
        switch (action) {
            case UP:
                return 1 << 1;
            case DOWN:
                return 1 << 2;
            case LEFT:
                return 1 << 3;
            case RIGHT:
                return 1 << 4;
            case FIRE:
                return 1 << 5;
        }
        return 0;
    }

    static boolean isKeyDown(int k) {
        return keyPresses[k] > 0;
    }

    static boolean isKeyHeld(int k) {
        return (held & (1 << k)) != 0;
    }

    static int pressedKeys() {
        int mask = 0;
        for (int i = 0; i < 20; ++i) {
            if (keyPresses[i] > 0) {
                mask |= 1 << i;
            }
        }
        return mask;
    }

    // Forgets a press entirely, so the same press is not read again.
    static void releaseKey(int k) {
        // pending is cleared too, so a press queued during this frame does not show up in the next
        // one.
        synchronized (pending) {
            keyPresses[k] = 0;
            pending[k] = 0;
            held &= ~(1 << k);
        }
    }

    static void clearKeys() {
        synchronized (pending) {
            for (int i = 0; i < 20; ++i) {
                keyPresses[i] = 0;
                pending[i] = 0;
            }
            held = 0;
        }
    }

    // ---- fixed point math (12 fractional bits) and angles in degrees ----

    static int toFixed(int v) {
        return v << 12;
    }

    static int fromFixed(int v) {
        return v >> 12;
    }

    static int fixedMul(int a, int b) {
        // The long product keeps the intermediate from overflowing: 2.0 * 3.0 is 8192 * 12288 >>
        // 12 = 24576.
        return (int) (((long) a * b) >> 12);
    }

    static int fixedDiv(int a, int b) {
        // b must not be 0; 1.0 / 2.0 gives (4096 << 12) / 8192 = 2048.
        return (int) (((long) a << 12) / b);
    }

    static int fixedAdd(int a, int b) {
        return a + b;
    }

    static int subFixed(int a, int b) {
        return a - b;
    }

    static int sinOf(int deg) {
        return sinTable[wrapAngle(deg)];
    }

    static int cosOf(int deg) {
        return sinOf(deg + rightAngle);
    }

    static int wrapAngle(int a) {
        // Adding 360 before the second % turns negatives around: -90 gives 270.
        return ((a % 360) + 360) % 360;
    }

    static int abs(int v) {
        return v < 0 ? -v : v;
    }

    // A value in [lo, hi); lo when the range is empty.
    static int random(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        return lo + rnd.nextInt(hi - lo);
    }

    /**
     * The order is hi, lo, v; when lo > hi the result is always lo.
     */
    static int clampValue(int hi, int lo, int v) {
        return Math.max(lo, Math.min(hi, v));
    }

    // Limits a frame step to 0..200 ms in fixed seconds.
    static int limitDelta(int d) {
        // 819 is 0.2 * 4096, rounded down.
        return clampValue(819, 0, d);
    }

    static int turnFraction(int v) {
        // Degrees to a fraction of a turn: 90 gives 368640 / 360 = 1024, a quarter.
        return toFixed(v) / 360;
    }

    static int scaleCurve(int v) {
        return v;
    }

    static int fromPercent(int v) {
        // 50 gives 2048, one half.
        return toFixed(v) / 100;
    }

    // Indices ordered by ascending value, so the highest is last. Equal values keep the higher
    // index first, so all zeros give 9..0.
    static int[] sortedOrder(int[] values) {
        int n = values.length;
        int[] order = new int[n];
        for (int i = 0; i < n; ++i) {
            int idx = n - 1 - i;
            int j = i;
            // The strict > keeps equal values in insertion order; {5, 1, 5} gives {1, 2, 0}.
            while (j > 0 && values[order[j - 1]] > values[idx]) {
                order[j] = order[j - 1];
                --j;
            }
            order[j] = idx;
        }
        return order;
    }

    static void copyBytes(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        System.arraycopy(src, srcOff, dst, dstOff, len);
    }

    // ---- graphics ----

    static void fillRect(int x, int y, int w, int h) {
        screenGraphics.fillRect(x, y, w, h);
    }

    static void setDrawColor(int rgb) {
        screenGraphics.setColor(rgb);
    }

    static void setColorRgb(int r, int g, int b) {
        screenGraphics.setColor(r, g, b);
    }

    static void translateOrigin(int dx, int dy) {
        screenGraphics.translate(dx, dy);
    }

    // ---- packs: u16 N, u32 off[N+1], then the data; offsets count from the end of the table ----

    // Reads the whole pack and makes it current; the previous one waits until closePack.
    static void openPack(String name) {
        byte[] data;
        try {
            // A missing resource gives a null stream, which ends in the RuntimeException carrying
            // the name.
            InputStream in = GameCanvas.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0;) {
                out.write(chunk, 0, n);
            }
            in.close();
            data = out.toByteArray();
        } catch (Exception ex) {
            throw new RuntimeException(name);
        }
        // The previous pack is saved together with its read position, so closePack() resumes it
        // where reading stopped.
        if (pack != null) {
            packStack.addElement(pack);
            posStack.addElement(new Integer(pos));
        }
        pack = data;
        pos = 0;
    }

    // The whole pack is read anyway, so the range needs nothing more.
    static void openPackRange(String name, int first, int count) {
        openPack(name);
    }

    // Goes back to the pack opened before the current one; nothing when none is open.
    static void closePack() {
        if (packStack.isEmpty()) {
            // With nothing on the stack, the current pack is dropped.
            pack = null;
            return;
        }
        int last = packStack.size() - 1;
        pack = (byte[]) packStack.elementAt(last);
        pos = ((Integer) posStack.elementAt(last)).intValue();
        packStack.removeElementAt(last);
        posStack.removeElementAt(last);
    }

    private static int entryStart(int i) {
        int p = 2 + i * 4;
        // Offsets are big-endian u32.
        int off = (pack[p] & 0xFF) << 24 | (pack[p + 1] & 0xFF) << 16 | (pack[p + 2] & 0xFF) << 8 | (pack[p + 3] & 0xFF);
        int count = (pack[0] & 0xFF) << 8 | (pack[1] & 0xFF);
        // With 3 entries the table is 2 + 4 * 4 = 18 bytes, so offset 10 starts at byte 28.
        return 2 + (count + 1) * 4 + off;
    }

    static void openEntry(int i) {
        pos = entryStart(i);
    }

    static int readByte() {
        return pack[pos++] & 0xFF;
    }

    static int readShort() {
        int v = (pack[pos] & 0xFF) << 8 | (pack[pos + 1] & 0xFF);
        pos += 2;
        return v;
    }

    static void readBytes(byte[] dst, int off, int len) {
        System.arraycopy(pack, pos, dst, off, len);
        pos += len;
    }

    static void skip(int n) {
        pos += n;
    }

    // A copy of a whole entry of the current pack.
    static byte[] loadResource(int entry) {
        int start = entryStart(entry);
        // The table has count + 1 offsets, so the next offset is also the end of the last entry.
        byte[] data = new byte[entryStart(entry + 1) - start];
        System.arraycopy(pack, start, data, 0, data.length);
        return data;
    }

    static void releaseResource() {
    }

    // An entry of big-endian signed shorts.
    static Object loadShorts(int entry) {
        int start = entryStart(entry);
        // An odd trailing byte is dropped.
        short[] values = new short[(entryStart(entry + 1) - start) / 2];
        for (int i = 0; i < values.length; ++i) {
            values[i] = (short) ((pack[start + i * 2] & 0xFF) << 8 | (pack[start + i * 2 + 1] & 0xFF));
        }
        return values;
    }

    static void collectGarbage() {
        System.gc();
    }

    static void clearBuffers() {
        closePack();
    }

    static void resetState() {
        collectGarbage();
    }

    // ---- texts: u16 count, then count x (u16 byteLen, bytes) ----

    static void setEncoding(String name) {
        encoding = name;
    }

    // Opens the file as the current pack and replaces the string table with entry `table`.
    static void loadTexts(String file, int table) {
        openPack(file);
        openEntry(table);
        String[] strings = new String[readShort()];
        for (int i = 0; i < strings.length; ++i) {
            int len = readShort();
            try {
                // An unsupported encoding falls back to the platform default.
                strings[i] = new String(pack, pos, len, encoding);
            } catch (Exception ex) {
                strings[i] = new String(pack, pos, len);
            }
            pos += len;
        }
        // Only one earlier table is kept; a second loadTexts() replaces it.
        previousTexts = texts;
        texts = strings;
    }

    static String getText(int id) {
        if (texts == null || id < 0 || id >= texts.length) {
            return "";
        }
        return texts[id];
    }

    static void unloadText() {
        texts = null;
    }

    // Puts back the table that was current before the last loadTexts, after a table was read
    // only for a few strings.
    static void restoreTexts() {
        texts = previousTexts;
    }

    // ---- records, locale, vibration, quit ----

    // Record 1 of the store, or null when it cannot be read.
    static byte[] loadRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                // Record ids of a RecordStore start at 1.
                return rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    static void saveRecord(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                // An empty store gets its first record, which has id 1; later saves overwrite it.
                // Failures are ignored.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    // The language index of the phone's locale: en 0, de 1, fr 2, it 3, es 4, pt 5, pt-BR 6.
    static int getLocaleCode() {
        String locale = System.getProperty("microedition.locale");
        if (locale == null) {
            return -1;
        }
        locale = locale.toLowerCase();
        // Checked before the plain "pt" prefix, which would otherwise take Brazilian locales as 5.
        if (locale.startsWith("pt-br") || locale.startsWith("pt_br")) {
            return 6;
        }
        String[] codes = {"en", "de", "fr", "it", "es", "pt"};
        for (int i = 0; i < codes.length; ++i) {
            if (locale.startsWith(codes[i])) {
                return i;
            }
        }
        return -1;
    }

    static String languageCode(int i) {
        // i must be 0..6, matching getLocaleCode(); -1 is out of range.
        return new String[] {"EN", "DE", "FR", "IT", "ES", "PT", "BR"}[i];
    }

    static void startVibration(int ms) {
        if (display != null) {
            display.vibrate(ms);
        }
    }

    // Stops the loop and ends the MIDlet; later calls do nothing.
    static void quit() {
        if (!running) {
            return;
        }
        // Cleared first, so a nested quit() from destroyApp returns at once.
        running = false;
        try {
            ((GloftFFER) midlet).destroyApp(true);
        } catch (Exception ex) {
        }
        // Reached even when destroyApp throws.
        midlet.notifyDestroyed();
    }
}
