import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

    static int currentStage = 0;
    static int cost;
    static byte[] flagsTwo;
    static byte[] cellFlags;
    static byte[] cachedBytes;
    static int gameMode;
    static int selectedIndex;
    static int[][] costTable;
    static boolean soundOn;
    static int frameCounter;
    static boolean blinking;
    static boolean hasProfile;
    static byte[] keyCodes;
    static int lastKey;
    static boolean needsLayout;
    static int languageIndex;
    static Image backgroundImage2;
    static int[] itemStates;
    static boolean ready;
    static boolean canSelect;
    static boolean[] dirtyFlags;
    static int[] navStack;
    static int currentNode;
    static byte[] flagBytes;
    static int humanSide;
    static int phase;
    /** Line layout of the last wrapped text. */
    static short[] glyphBuffer;
    static int borderColor;
    static int boardTop;
    static int bonus;
    /** Per level: [0] raw values, [1] and [2] scaled coordinates, 36 entries each. */
    static int[][][] animFrames;
    static boolean fastMode;
    static boolean soundEnabled;
    static int[] firstPlaces;
    static int[] secondPlaces;
    static int[] thirdPlaces;
    static int[] bestTimes;
    static int[] bestTimes2;
    static int[] bestDriverIds;
    static int[] bonusScores;
    static int[] firstPlaces2;
    static int[] secondPlaces2;
    static int[] counts;
    static int pendingPilot;
    static int bestLap;
    static int lastPilot;
    static int lastCar;
    static int[] cardIds;
    static int[] cardOrder;
    static int[] cardPos;
    static int[] cardBuf;
    /** -1 until set. */
    static int cursorA;
    /** -1 until set. */
    static int bottomBound;
    static int currentLevel;
    static int playerRank;
    static int[] defaultSelection;
    static int[] altSelection;
    static Sprite[] sprites;
    /** Pixel buffer for RGB image creation. */
    static int[] pixelBuffer;
    static Sprite[] buttons;
    /** Loaded font data. */
    static short[][] fonts;
    static int screenWidth;
    static int cursor;

    // =========================================================================
    //  INITIALIZATION AND SETTINGS
    // =========================================================================

    private static void initGame() throws Exception {
        new StringBuffer().append("Game_startup: Running on ").append(System.getProperty("microedition.platform"));
        GameScreen.sprites = new Sprite[46];
        GameScreen.buttons = new Sprite[2];
        // The same buffer is handed to DataReader, so anything written here can be overwritten by
        // later reads through DataReader, and the other way round.
        GameScreen.pixelBuffer = new int[48000];
        DataReader.sharedBuffer = GameScreen.pixelBuffer;
        GameScreen.flagBytes = new byte[3];
        GameScreen.selectedIndex = -1;
        GameScreen.itemStates = new int[10];
        GameScreen.dirtyFlags = new boolean[10];
        GameScreen.navStack = new int[10];
        GameScreen.ready = true;
        GameCanvas.loadPack("/0");
        Navigator.allocate(16);
        GameScreen.canSelect = false;
        GameScreen.soundEnabled = false;
        GameScreen.flagBytes[1] = 0;
        GameScreen.flagBytes[0] = 0;
        GameScreen.flagBytes[2] = 0;
        GameScreen.fastMode = false;
        GameScreen.firstPlaces = new int[27];
        GameScreen.secondPlaces = new int[27];
        GameScreen.thirdPlaces = new int[27];
        GameScreen.bestTimes = new int[27];
        GameScreen.bestTimes2 = new int[9];
        GameScreen.bestDriverIds = new int[9];
        GameScreen.bonusScores = new int[3];
        GameScreen.firstPlaces2 = new int[3];
        GameScreen.secondPlaces2 = new int[3];
        GameScreen.counts = new int[3];
        GameScreen.flagsTwo = new byte[3];
        GameScreen.cellFlags = new byte[9];
        GameScreen.cachedBytes = new byte[3];
        GameScreen.cardIds = new int[10];
        GameScreen.cardPos = new int[10];
        GameScreen.cardOrder = new int[10];
        GameScreen.cardBuf = new int[11];
        // Semi-transparent black strip, 14 pixels high
        for (int i = 0; i < 14 * screenWidth; ++i) {
            GameScreen.pixelBuffer[i] = -1728053248;
        }
        // createRGBImage copies the pixels, so the buffer can be reused afterwards.
        GameScreen.backgroundImage2 = Image.createRGBImage(pixelBuffer, screenWidth, 14, true);
        GameScreen.cursor = 0;
    }

    /**
     * With all set, every flag becomes 1. Otherwise only the first two entries of each array are
     * set to 1 and the rest cleared, which gives the starting state with the first two entries
     * enabled.
     */
    private static void resetFlags(final boolean all) {
        if (all) {
            for (int i = 0; i < flagsTwo.length; ++i) {
                flagsTwo[i] = 1;
            }
            for (int i = 0; i < cellFlags.length; ++i) {
                cellFlags[i] = 1;
            }
            for (int i = 0; i < cachedBytes.length; ++i) {
                cachedBytes[i] = 1;
            }
        } else {
            flagsTwo[1] = 1;
            flagsTwo[0] = 1;
            flagsTwo[2] = 0;
            cellFlags[0] = 1;
            cellFlags[1] = 1;
            cellFlags[8] = 0;
            cellFlags[3] = 0;
            cellFlags[5] = 0;
            cellFlags[2] = 0;
            cellFlags[6] = 0;
            cellFlags[4] = 0;
            cellFlags[7] = 0;
            cachedBytes[0] = 1;
            cachedBytes[1] = 1;
            cachedBytes[2] = 0;
        }
    }

    private static void drawString(final String text, final int viewIndex, final int x, final int y, final int anchor) {
        GameScreen.buttons[viewIndex].drawer.drawString(GameCanvas.graphics, text, x, y, anchor);
    }

    /**
     * In wrapped mode glyphBuffer is replaced with the new line layout, so it always reflects the
     * last wrapped call.
     */
    private static void drawFrame(final String text, final int viewIndex, final int x, final int y, final int width, final int maxLines, final int anchor, final boolean wrap) {
        if (wrap) {
            GameScreen.glyphBuffer = GameScreen.buttons[viewIndex].drawer.wrap(text, width);
            GameScreen.buttons[viewIndex].drawer.drawWrapped(GameCanvas.graphics, text, GameScreen.glyphBuffer, x, y, 0, maxLines, anchor);
        } else {
            GameScreen.buttons[viewIndex].drawer.drawPlain(GameCanvas.graphics, text, x, y, anchor);
        }
    }

    /**
     * Measures key and returns its width; readCount returns the height of the same measurement.
     */
    private static int readIntAt(final String key, final int viewIndex) {
        GameScreen.buttons[viewIndex].drawer.measure(key);
        return DataReader.lastWidth();
    }

    private static int readCount(final String key, final int viewIndex) {
        GameScreen.buttons[viewIndex].drawer.measure(key);
        return DataReader.lastHeight();
    }

    // =========================================================================
    //  SAVE / LOAD
    // =========================================================================

    private static void saveSettings() throws Exception {
        // Record "F1", layout version 6; ints are stored big-endian in 4 bytes
        final byte[] buffer;
        (buffer = new byte[756])[0] = 6;
        buffer[1] = (byte)GameScreen.languageIndex;
        buffer[2] = (byte)(GameScreen.blinking ? 1 : 0);
        buffer[3] = (byte)(GameScreen.hasProfile ? 1 : 0);
        buffer[674] = (byte)(GameScreen.fastMode ? 1 : 0);
        buffer[673] = (byte)GameScreen.humanSide;
        buffer[675] = (byte)(GameScreen.soundOn ? 1 : 0);
        final byte[] bytes = new byte[4];
        // The nine-entry tables take 36 bytes each, with bestTimes2 at 436..471 and bestDriverIds
        // at 472..507; cellFlags takes one byte each at 730..738.
        for (int i = 0; i < 9; ++i) {
            intToBytes(bytes, GameScreen.bestTimes2[i]);
            GameCanvas.copyBytes(bytes, 0, buffer, 436 + i * 4, 4);
            intToBytes(bytes, GameScreen.bestDriverIds[i]);
            GameCanvas.copyBytes(bytes, 0, buffer, 472 + i * 4, 4);
            buffer[730 + i] = GameScreen.cellFlags[i];
            for (int l = 0; l < 3; ++l) {
                // The 27-entry tables are indexed as level * 3 + slot and take 108 bytes each:
                // 4..111, 112..219, 220..327 and 328..435.
                final int n = i * 3 + l;
                intToBytes(bytes, GameScreen.firstPlaces[n]);
                GameCanvas.copyBytes(bytes, 0, buffer, 4 + n * 4, 4);
                intToBytes(bytes, GameScreen.secondPlaces[n]);
                GameCanvas.copyBytes(bytes, 0, buffer, 112 + n * 4, 4);
                intToBytes(bytes, GameScreen.thirdPlaces[n]);
                GameCanvas.copyBytes(bytes, 0, buffer, 220 + n * 4, 4);
                intToBytes(bytes, GameScreen.bestTimes[n]);
                GameCanvas.copyBytes(bytes, 0, buffer, 328 + n * 4, 4);
            }
        }
        buffer[739] = (byte)GameScreen.gameMode;
        // The three-entry tables use offsets 676, 688, 700 and 712, 12 bytes each.
        for (int i = 0; i < 3; ++i) {
            intToBytes(bytes, GameScreen.bonusScores[i]);
            GameCanvas.copyBytes(bytes, 0, buffer, i * 4 + 712, 4);
            intToBytes(bytes, GameScreen.firstPlaces2[i]);
            GameCanvas.copyBytes(bytes, 0, buffer, i * 4 + 676, 4);
            intToBytes(bytes, GameScreen.secondPlaces2[i]);
            GameCanvas.copyBytes(bytes, 0, buffer, i * 4 + 688, 4);
            intToBytes(bytes, GameScreen.counts[i]);
            GameCanvas.copyBytes(bytes, 0, buffer, i * 4 + 700, 4);
        }
        intToBytes(bytes, GameScreen.cursorA);
        GameCanvas.copyBytes(bytes, 0, buffer, 508, 4);
        intToBytes(bytes, GameScreen.bottomBound);
        GameCanvas.copyBytes(bytes, 0, buffer, 512, 4);
        intToBytes(bytes, GameScreen.pendingPilot);
        GameCanvas.copyBytes(bytes, 0, buffer, 740, 4);
        intToBytes(bytes, GameScreen.bestLap);
        GameCanvas.copyBytes(bytes, 0, buffer, 744, 4);
        intToBytes(bytes, GameScreen.lastPilot);
        GameCanvas.copyBytes(bytes, 0, buffer, 748, 4);
        intToBytes(bytes, GameScreen.lastCar);
        GameCanvas.copyBytes(bytes, 0, buffer, 752, 4);
        // The card tables take 40 bytes each at 520, 560 and 600; offsets 516..519 are never
        // written.
        for (int i = 0; i < 10; ++i) {
            intToBytes(bytes, GameScreen.cardIds[i]);
            GameCanvas.copyBytes(bytes, 0, buffer, 520 + i * 4, 4);
            intToBytes(bytes, GameScreen.cardPos[i]);
            GameCanvas.copyBytes(bytes, 0, buffer, 560 + i * 4, 4);
            intToBytes(bytes, GameScreen.cardOrder[i]);
            GameCanvas.copyBytes(bytes, 0, buffer, 600 + i * 4, 4);
        }
        intToBytes(bytes, GameScreen.currentLevel);
        GameCanvas.copyBytes(bytes, 0, buffer, 640, 4);
        intToBytes(bytes, GameScreen.playerRank);
        GameCanvas.copyBytes(bytes, 0, buffer, 644, 4);
        intToBytes(bytes, GameScreen.defaultSelection[0]);
        GameCanvas.copyBytes(bytes, 0, buffer, 648, 4);
        intToBytes(bytes, GameScreen.defaultSelection[1]);
        GameCanvas.copyBytes(bytes, 0, buffer, 652, 4);
        intToBytes(bytes, GameScreen.defaultSelection[2]);
        GameCanvas.copyBytes(bytes, 0, buffer, 656, 4);
        // Only the first three bytes of flagsTwo and cachedBytes are stored, matching their
        // allocated length.
        GameCanvas.copyBytes(GameScreen.flagsTwo, 0, buffer, 724, 3);
        GameCanvas.copyBytes(GameScreen.cachedBytes, 0, buffer, 727, 3);
        intToBytes(bytes, GameScreen.altSelection[0]);
        GameCanvas.copyBytes(bytes, 0, buffer, 660, 4);
        intToBytes(bytes, GameScreen.altSelection[1]);
        GameCanvas.copyBytes(bytes, 0, buffer, 664, 4);
        intToBytes(bytes, GameScreen.altSelection[2]);
        GameCanvas.copyBytes(bytes, 0, buffer, 668, 4);
        GameCanvas.saveRecord("F1", buffer);
    }

    private static void loadSettings() throws Exception {
        final byte[] storage;
        if ((storage = GameCanvas.loadRecord("F1")) == null) {
            setDefaults();
            return;
        }
        // A record with any other version is discarded and replaced by defaults, which also clears
        // all progress, so a layout change without a new version byte would load fields from the
        // wrong offsets.
        if (storage[0] != 6) {
            setDefaults();
            return;
        }
        GameScreen.languageIndex = storage[1];
        // Only an index past the end is rejected; the stored byte is signed, so a value of 128 or
        // more reads back negative and passes this check.
        if (GameScreen.languageIndex > GameScreen.keyCodes.length - 1) {
            GameScreen.languageIndex = 0;
        }
        GameScreen.blinking = (storage[2] == 1);
        GameScreen.hasProfile = (storage[3] == 1);
        GameScreen.fastMode = (storage[674] != 0);
        GameScreen.humanSide = storage[673];
        GameScreen.soundOn = (storage[675] == 1);
        final byte[] array = new byte[4];
        for (int i = 0; i < 9; ++i) {
            GameCanvas.copyBytes(storage, 436 + i * 4, array, 0, 4);
            GameScreen.bestTimes2[i] = bytesToInt(array);
            GameCanvas.copyBytes(storage, 472 + i * 4, array, 0, 4);
            GameScreen.bestDriverIds[i] = bytesToInt(array);
            GameScreen.cellFlags[i] = storage[730 + i];
            for (int l = 0; l < 3; ++l) {
                final int n = i * 3 + l;
                GameCanvas.copyBytes(storage, 4 + n * 4, array, 0, 4);
                GameScreen.firstPlaces[n] = bytesToInt(array);
                GameCanvas.copyBytes(storage, 112 + n * 4, array, 0, 4);
                GameScreen.secondPlaces[n] = bytesToInt(array);
                GameCanvas.copyBytes(storage, 220 + n * 4, array, 0, 4);
                GameScreen.thirdPlaces[n] = bytesToInt(array);
                GameCanvas.copyBytes(storage, 328 + n * 4, array, 0, 4);
                GameScreen.bestTimes[n] = bytesToInt(array);
            }
        }
        GameScreen.gameMode = storage[739];
        for (int i = 0; i < 3; ++i) {
            GameCanvas.copyBytes(storage, 712 + i * 4, array, 0, 4);
            GameScreen.bonusScores[i] = bytesToInt(array);
            GameCanvas.copyBytes(storage, 676 + i * 4, array, 0, 4);
            GameScreen.firstPlaces2[i] = bytesToInt(array);
            GameCanvas.copyBytes(storage, 688 + i * 4, array, 0, 4);
            GameScreen.secondPlaces2[i] = bytesToInt(array);
            GameCanvas.copyBytes(storage, 700 + i * 4, array, 0, 4);
            GameScreen.counts[i] = bytesToInt(array);
        }
        GameCanvas.copyBytes(storage, 508, array, 0, 4);
        GameScreen.cursorA = bytesToInt(array);
        GameCanvas.copyBytes(storage, 512, array, 0, 4);
        GameScreen.bottomBound = bytesToInt(array);
        GameCanvas.copyBytes(storage, 740, array, 0, 4);
        GameScreen.pendingPilot = bytesToInt(array);
        GameCanvas.copyBytes(storage, 744, array, 0, 4);
        GameScreen.bestLap = bytesToInt(array);
        GameCanvas.copyBytes(storage, 748, array, 0, 4);
        GameScreen.lastPilot = bytesToInt(array);
        GameCanvas.copyBytes(storage, 752, array, 0, 4);
        GameScreen.lastCar = bytesToInt(array);
        for (int i = 0; i < 10; ++i) {
            GameCanvas.copyBytes(storage, 520 + i * 4, array, 0, 4);
            GameScreen.cardIds[i] = bytesToInt(array);
            GameCanvas.copyBytes(storage, 560 + i * 4, array, 0, 4);
            GameScreen.cardPos[i] = bytesToInt(array);
            GameCanvas.copyBytes(storage, 600 + i * 4, array, 0, 4);
            GameScreen.cardOrder[i] = bytesToInt(array);
        }
        GameCanvas.copyBytes(storage, 640, array, 0, 4);
        GameScreen.currentLevel = bytesToInt(array);
        GameCanvas.copyBytes(storage, 644, array, 0, 4);
        GameScreen.playerRank = bytesToInt(array);
        // defaultSelection and altSelection are reallocated here, so loadSettings or setDefaults
        // must run before saveSettings, which reads them without a null check.
        GameScreen.defaultSelection = new int[3];
        GameCanvas.copyBytes(storage, 648, array, 0, 4);
        GameScreen.defaultSelection[0] = bytesToInt(array);
        GameCanvas.copyBytes(storage, 652, array, 0, 4);
        GameScreen.defaultSelection[1] = bytesToInt(array);
        GameCanvas.copyBytes(storage, 656, array, 0, 4);
        GameScreen.defaultSelection[2] = bytesToInt(array);
        GameCanvas.copyBytes(storage, 724, GameScreen.flagsTwo, 0, 3);
        GameCanvas.copyBytes(storage, 727, GameScreen.cachedBytes, 0, 3);
        GameScreen.altSelection = new int[3];
        GameCanvas.copyBytes(storage, 660, array, 0, 4);
        GameScreen.altSelection[0] = bytesToInt(array);
        GameCanvas.copyBytes(storage, 664, array, 0, 4);
        GameScreen.altSelection[1] = bytesToInt(array);
        GameCanvas.copyBytes(storage, 668, array, 0, 4);
        GameScreen.altSelection[2] = bytesToInt(array);
    }

    /**
     * Inverse of intToBytes: big-endian, and each byte is masked to 0..255 before shifting so sign
     * extension cannot smear into the higher bytes. Example: {0x00,0x00,0x01,0x2C} gives 300, and
     * {0xFF,0xFF,0xFF,0xFF} gives -1.
     */
    private static int bytesToInt(final byte[] array) {
        int n = 0;
        return (array[0] & 0xFF) << 24
                | (array[1] & 0xFF) << 16
                | (array[2] & 0xFF) << 8
                | (array[3] & 0xFF);
    }

    /**
     * Writes v as four big-endian bytes into out[0..3]; a null array is ignored and out must hold
     * at least four bytes. Example: 300 becomes {0, 0, 1, 44}.
     */
    private static void intToBytes(final byte[] out, final int v) {
        if (out == null) {
            return;
        }
        out[0] = (byte) (0xFF & v >> 24);
        out[1] = (byte) (0xFF & v >> 16);
        out[2] = (byte) (0xFF & v >> 8);
        out[3] = (byte)  (0xFF & v);
    }

    /**
     * Fills every setting with its initial value and then saves at once, so a missing or outdated
     * record is replaced on the first start. Language falls back to 0 when the locale code matches
     * none of the first seven key codes.
     */
    private static void setDefaults() throws Exception {
        resetFlags(false);
        GameScreen.languageIndex = 0;
        final int localeCode = GameCanvas.getLocaleCode();
        // Only the first seven entries of keyCodes are scanned, so keyCodes must hold at least
        // seven entries.
        for (int i = 0; i < 7; ++i) {
            if (localeCode == GameScreen.keyCodes[i]) {
                GameScreen.languageIndex = i;
                break;
            }
        }
        GameScreen.fastMode = false;
        GameScreen.humanSide = 0;
        GameScreen.soundOn = true;
        GameScreen.pendingPilot = 0;
        GameScreen.bestLap = 0;
        GameScreen.lastPilot = 0;
        GameScreen.lastCar = 0;
        GameScreen.altSelection = new int[3];
        GameScreen.altSelection[2] = 1;
        GameScreen.altSelection[0] = 1;
        GameScreen.altSelection[1] = 1;
        GameScreen.currentLevel = 0;
        GameScreen.cursorA = -1;
        GameScreen.bottomBound = -1;
        GameScreen.defaultSelection = new int[3];
        GameScreen.defaultSelection[2] = 1;
        GameScreen.defaultSelection[0] = 1;
        GameScreen.defaultSelection[1] = 1;
        // Card positions start as 0..9 and the order as the reverse, 9..0.
        for (int i = 0; i < 10; ++i) {
            GameScreen.cardPos[i] = i;
            GameScreen.cardOrder[i] = 9 - i;
        }
        for (int i = 0; i < 9; ++i) {
            // Packs the level's reference time: minutes * 60 + seconds, shifted left 12 bits, plus
            // the sub-second part converted through timeUnit and then plus 1. Example: 1 min 30 s
            // with 0 for the last field gives (90 << 12) + 1 = 368641. Shift binds looser than +,
            // so the whole sum is shifted.
            GameScreen.bestTimes2[i] = (GameData.levelTable[i * 9 + 6] * 60 + GameData.levelTable[i * 9 + 7] << 12);
            final int[] bestTimes2 = GameScreen.bestTimes2;
            final int n = i;
            // The + 1 keeps the stored value one unit above the exact reference time.
            bestTimes2[n] += GameData.levelTable[i * 9 + 8] * GameCanvas.timeUnit / 1000 + 1;
            GameScreen.bestDriverIds[i] = GameData.levelTable[i * 9 + 5];
        }
        GameScreen.blinking = true;
        GameScreen.hasProfile = false;
        saveSettings();
    }

    /**
     * Clears race progress but keeps the language, sound and display options. Unlike setDefaults,
     * it rebuilds cardOrder by sorting the zeroed cardIds and does not save.
     */
    private static void resetLevels() {
        for (int i = 26; i >= 0; --i) {
            GameScreen.firstPlaces[i] = 0;
            GameScreen.secondPlaces[i] = 0;
            GameScreen.thirdPlaces[i] = 0;
            GameScreen.bestTimes[i] = 0;
        }
        for (int i = 0; i < 3; ++i) {
            GameScreen.firstPlaces2[i] = 0;
            GameScreen.secondPlaces2[i] = 0;
            GameScreen.counts[i] = 0;
            GameScreen.bonusScores[i] = 0;
        }
        resetFlags(false);
        for (int i = 0; i < 10; ++i) {
            GameScreen.cardPos[i] = i;
            GameScreen.cardIds[i] = 0;
        }
        GameScreen.pendingPilot = 0;
        GameScreen.bestLap = 0;
        GameScreen.lastPilot = 0;
        GameScreen.lastCar = 0;
        GameScreen.cursorA = -1;
        GameScreen.bottomBound = -1;
        GameScreen.currentLevel = 0;
        GameScreen.cardOrder = GameCanvas.sortedOrder(GameScreen.cardIds);
        for (int i = 0; i < 9; ++i) {
            GameScreen.bestTimes2[i] = (GameData.levelTable[i * 9 + 6] * 60 + GameData.levelTable[i * 9 + 7] << 12);
            final int[] bestTimes2 = GameScreen.bestTimes2;
            final int n = i;
            bestTimes2[n] += GameData.levelTable[i * 9 + 8] * GameCanvas.timeUnit / 1000 + 1;
            GameScreen.bestDriverIds[i] = GameData.levelTable[i * 9 + 5];
        }
        GameCanvas.resetState();
    }

    static final void loadCarData(final int carIndex, final Racer car) {
        try {
            GameCanvas.openEntry(carIndex);
            GameCanvas.skip(3);
            car.mass = GameCanvas.toFixed(GameCanvas.readShort());
            car.handling = scaleFixed(GameCanvas.readShort(), 8);
            car.gearCount = GameCanvas.scaleByte(GameCanvas.readByte() & 0xFF);
            car.topSpeed = toSpeedUnits(GameCanvas.readShort());
            final int count;
            car.speedSteps = new int[count = (GameCanvas.readByte() & 0xFF)];
            for (int i = 0; i < count; ++i) {
                final int value = GameCanvas.readShort();
                car.speedSteps[i] = toSpeedUnits(value);
            }
            (car.stats = new int[16])[0] = (GameCanvas.readByte() & 0xFF);
            car.stats[1] = (GameCanvas.readByte() & 0xFF);
            car.stats[2] = (GameCanvas.readByte() & 0xFF);
            car.stats[3] = (GameCanvas.readByte() & 0xFF);
            car.stats[4] = (GameCanvas.readByte() & 0xFF);
            car.stats[5] = (GameCanvas.readByte() & 0xFF);
            car.stats[6] = (GameCanvas.readByte() & 0xFF);
            car.stats[7] = (GameCanvas.readByte() & 0xFF);
            car.stats[8] = (GameCanvas.readByte() & 0xFF);
            car.stats[9] = (GameCanvas.readByte() & 0xFF);
            car.stats[10] = (GameCanvas.readByte() & 0xFF);
            car.stats[11] = (GameCanvas.readByte() & 0xFF) * 10;
            // Only variant 0 loads the static palettes. Each of the 11 palettes is a count
            // followed by count * 3 bytes, so variant 0 must be loaded before any other variant
            // uses them.
            if (car.variant == 0) {
                Racer.palettes = new byte[11][];
                for (int i = 0; i < 11; ++i) {
                    final int n = GameCanvas.readByte() & 0xFF;
                    Racer.palettes[i] = new byte[n * 3];
                    if (n > 0) {
                        GameCanvas.readBytes(Racer.palettes[i], 0, n * 3);
                    }
                }
            } else {
                // Palettes are shared, so other variants skip them
                for (int i = 0; i < 11; ++i) {
                    GameCanvas.skip((GameCanvas.readByte() & 0xFF) * 3);
                }
            }
            car.applyStats(0, 0, 0, 0, 0);
        } catch (Exception ex) {
            new StringBuffer().append(ex).append(": Load_carData(").append(carIndex).append(")");
        }
    }

    private static final void loadLevelParams(final int n) throws Exception {
        GameCanvas.openEntry(GameData.paramTable[n * 6 + 0]);
        // Each byte is a percentage turned into a fixed-point fraction, for example 50 becomes
        // 0.5. The fourth byte is read and then ignored.
        GameScreen.costTable[n][0] = GameCanvas.fixedDiv(GameCanvas.toFixed(GameCanvas.readByte() & 0xFF), GameCanvas.toFixed(100));
        GameScreen.costTable[n][1] = GameCanvas.fixedDiv(GameCanvas.toFixed(GameCanvas.readByte() & 0xFF), GameCanvas.toFixed(100));
        GameScreen.costTable[n][2] = GameCanvas.fixedDiv(GameCanvas.toFixed(GameCanvas.readByte() & 0xFF), GameCanvas.toFixed(100));
        GameCanvas.readByte();
    }

    private static void loadFonts() {
        GameScreen.fonts = new short[2][];
        GameCanvas.openPack("/4");
        try {
            for (int i = 0; i < 2; ++i) {
                GameScreen.fonts[i] = (short[])GameCanvas.loadObject(0 + i);
            }
        } catch (Exception ex) {
            new StringBuffer().append("Error LoadFonts: ").append(ex);
        } finally {
            GameCanvas.closePack();
        }
    }

    private static void loadView(final int fontIndex, final int viewIndex) throws Exception {
        GameScreen.buttons[viewIndex] = new Sprite();
        GameScreen.buttons[viewIndex].load(GameCanvas.readResource(fontIndex), 0);
        // Expects fonts to be loaded first, with viewIndex 0 or 1.
        GameScreen.buttons[viewIndex].drawer.setFontData(GameScreen.fonts[viewIndex]);
    }

    private static final void loadCellData(final int cellIndex) {
        // Computed before the pack is opened. Both coordinates of each of the 36 entries are
        // scaled by this ratio, while the first value is kept raw.
        final int scale = GameCanvas.fixedDiv(Config.scaleNumerator, Config.scaleDenominator);
        GameCanvas.openPack("/3");
        GameCanvas.openEntry(GameData.levelTable[cellIndex * 9 + 3]);
        // The table is created lazily for nine levels, so cellIndex must be 0..8.
        if (GameScreen.animFrames == null) {
            animFrames = new int[9][3][];
        }
        GameScreen.animFrames[cellIndex][0] = new int[36];
        GameScreen.animFrames[cellIndex][1] = new int[36];
        GameScreen.animFrames[cellIndex][2] = new int[36];
        for (int i = 0; i < 36; ++i) {
            GameScreen.animFrames[cellIndex][0][i] = GameCanvas.readShort();
            GameScreen.animFrames[cellIndex][1][i] = GameCanvas.fixedMul(GameCanvas.toFixed(readSignedByte()), scale);
            GameScreen.animFrames[cellIndex][2][i] = GameCanvas.fixedMul(GameCanvas.toFixed(readSignedByte()), scale);
        }
        GameCanvas.closePack();
    }

}
