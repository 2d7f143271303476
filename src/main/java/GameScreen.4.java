import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas {
    static int currentStage = 0;
    static View markerSprite;
    static View gameScreen;
    static int[] cachedLevelData = null;
    static int trackIndex;
    static int[][] costTable;
    static boolean soundOn;
    static int mode;
    static int total;
    static int cost;
    static int modeIndex;
    static Image arrowImage;
    static Image logoImage;
    static Image iconImage;
    static int[] bounds;
    static StringBuffer textBuffer;
    static int[][] markers;
    static int bonusFrame;
    static int basePos;
    static int cursorX;
    static int archiveVersion;
    static int secondaryVersion;
    static int[][][] animFrames;
    static int recordTime;
    static int pendingPilot;
    static int bestLap;
    static int activeServer;
    static String[] carNames;
    static int cursorA;
    static boolean confirmPending;
    static int[][][] layerTiles;
    static Image[][][] frameImages;
    static int[][] collisionMap;
    static int[] pathY;
    static int[] mirrorPixels;
    static View[] buttons;
    static View activeScreen;
    static int menuOffsetA;
    static String[] creditLines;
    static String appVersion;
    static int[] headerFields;
    static Image[] backdropImages;
    static Image[][] carImages;
    static short[] tileIndices;
    static int[] curveTable;
    static int[] cosTable;
    static byte[] mapBytes;
    static byte[] segmentMarks;
    static int[][] columnBuffers;
    static int[][] rowBuffers;
    static byte[] attrBytes;
    static short[][][] decorShapes;
    static int[] bulletX;
    static int[][] bulletFlags;
    static byte[] signTypes;
    static int[] bulletY;
    static int[] bulletSpeed;
    static int[][] cornerPoints;
    static short[][] animData;
    static short[][] actionData;
    static int[] carX;
    static int[] carY;
    static byte[] paletteBytes;
    static byte[] musicData;
    static short[] soundIds;
    static short[] effectIds;
    static byte[] segmentFlags;
    static int[] savedSegment;
    static byte[] carType;
    static byte[] configBytes;
    static byte[] recordBytes;
    static byte[] scoreBytes;
    static int[] actorCounts;
    static int[] drawY;
    static int[] carSpeed;
    static int[] carAngle;
    static int[] carHealth;
    static int[] carBoost;
    static int[] carPos;
    static int[] carRank;
    static int[] carFuel;
    static int[] carDamage;
    static int[] carScore;
    static short[] actorSlots;
    static Racer[][] actorLists;
    static int[] projectionDepthRef;
    static int[] savedCurve;
    static int[] laneIndexes;
    static int[] obstacleX;
    static int[] curveTable2;
    static int[] coinX;
    static int[] coinY;
    static short[] decalIds;
    static short[] decalFlags;
    static int skySprite;
    static Racer player;
    static Racer[] objectEntries;
    static Racer[] actors;
    static String locale;
    static int cursorY;
    static int cursorX2;
    static int effectAmplitude;
    static int effectTimer;
    static int effectDx;
    static int effectDy;
    static int effectSign;
    static int effectDuration;

    /**
     * Fills every null slot of creditLines from consecutive text ids starting at 30. Slot i
     * normally uses id 30 + i, because code advances once per iteration even when the slot is
     * already filled.
     */
    private static void initTexts() {
    	int code = 30;
        for (int i = 0; i < 103; i++) {
            if (creditLines[i] == null) {
                switch (i) {
                    // Slot 1 shows text id 31 followed by a space and the MIDlet-Version property.
                    // It falls back to "0.0.0" when the property is missing or empty.
                    case 1:
                    	appVersion = ((MIDlet) GloftFFER.midlet).getAppProperty("MIDlet-Version");
                    	if (appVersion == null || appVersion.length() == 0)
                    		appVersion = "0.0.0";
                    	// textBuffer is shared, so it must be emptied before building this line.
                    	textBuffer.delete(0, textBuffer.length());
                    	textBuffer.append(GameCanvas.getText(code));
                    	textBuffer.append(' ');
                    	textBuffer.append(appVersion);
                        creditLines[i] = textBuffer.toString();
                    	break;
                    // the fixed lines below do not consume a text id
                    case 3:
                        creditLines[i] = "WWW.EXAMPLEGAMES.EXAMPLE";
                        continue;
                    case 4:
                        creditLines[i] = "SUPPORT@EXAMPLEGAMES.EXAMPLE";
                        continue;
                    case 5:
                        creditLines[i] = "\u00a9 2008 EXAMPLEGAMES. ALL RIGHTS RESERVED. EXAMPLEGAMES AND THE EXAMPLEGAMES LOGO ARE TRADEMARKS OF EXAMPLEGAMES IN THE US AND/OR OTHER COUNTRIES.";
                        continue;
                    case 6:
                        creditLines[i] = "PRODUCED UNDER LICENSE OF EXAMPLE MOTORS SPA. EXAMPLE MOTORS, THE PRANCING HORSE DEVICE, ALL ASSOCIATED LOGOS AND DISTINCTIVE DESIGNS ARE PROPERTY OF EXAMPLE MOTORS SPA. THE BODY DESIGNS OF THE EXAMPLE MOTORS CARS ARE PROTECTED AS EXAMPLE MOTORS PROPERTY UNDER DESIGN, TRADEMARK AND TRADE DRESS REGULATIONS.";
                        continue;
                    default:
                        creditLines[i] = GameCanvas.getText(code);
                        break;
                }
            }
            code++;
        }
    }

    /**
     * Always reloads view 2 into slot 0 after clearing the cache. The three state/frame pairs must
     * run in this order, and the sprite ends in state 3. cursorY and cursorX2 both start at the
     * frame count after the last addFrame.
     */
    private static void initFirstScreen() throws Exception {
        buttons[0] = null;
        GameCanvas.clearCache();
        loadView(2, 0);
        buttons[0].sprite.setState(1);
        buttons[0].sprite.addFrame(1, 0, -1, -1);
        buttons[0].sprite.setState(0);
        buttons[0].sprite.addFrame(0, 0, -1, -1);
        buttons[0].sprite.setState(3);
        buttons[0].sprite.addFrame(3, 0, -1, -1);
        cursorY = cursorX2 = buttons[0].sprite.frameCount;
    }

    /**
     * Loads view 3 into slot 1 only once. The slot stays filled until unloadLevel sets it back to
     * null.
     */
    private static void initSecondScreen() throws Exception {
        if (buttons[1] == null) {
            loadView(3, 1);
            buttons[1].sprite.setState(0);
            buttons[1].sprite.addFrame(0, 0, -1, -1);
        }
    }

    private static void unloadLevel() throws Exception {
        // Releases sprites 0 to 45 but skips 34, so sprite 34 survives the level unload.
        // clearGameData uses the same loop with the same exception.
        for (int i = 0; i < 46; i++) {
            if (i == 34) continue;
            releaseSprite(i);
        }
        Navigator.reset();
        Navigator.unload(8);
        Navigator.unload(14);
        Navigator.unload(12);
        buttons[1] = null;
        cachedLevelData = null;
        animFrames  = null;
        GameCanvas.clearBuffers();
        appVersion = null;
        iconImage = null;
        arrowImage = null;
        logoImage = null;
        costTable = null;
        bounds = null;
        carNames = null;
        creditLines = null;
        GameCanvas.clearCache();
    }

    /**
     * Builds a fixed pool of 10 Racer actors.
     */
    private static void initEntryPool() {
        actors = new Racer[10];
        for (int i = 0; i < 10; i++) {
            actors[i] = new Racer();
        }
    }

    /**
     * GameData.entries holds 9 values per entry, so 90 values give 10 entries. Any values left
     * over after the last full group of 9 are dropped by the integer division.
     */
    private static void initItemTable() {
        objectEntries = new Racer[GameData.entries.length / 9];
        for (int i = 0; i < objectEntries.length; i++) {
            objectEntries[i] = new Racer();
            objectEntries[i].setIndex(i);
            objectEntries[i].index = i;
        }
    }

    /**
     * Releases everything a race loaded. Units 9 and 7 stay loaded while confirmPending is set.
     * Arrays are nulled before the caches are cleared, so nothing still references the cached data
     * when clearCache runs.
     */
    private static void clearGameData() throws Exception {
        headerFields = null;
        Navigator.reset();
        Navigator.unload(6);
        if (!confirmPending) {
            Navigator.unload(9);
            Navigator.unload(7);
        }
        Navigator.unload(11);
        Navigator.unload(10);
        Navigator.unload(14);
        Navigator.unload(12);
        Navigator.unload(currentStage);
        actorCounts  = null;
        drawY   = null;
        carSpeed = null;
        carAngle = null;
        carHealth = null;
        savedSegment        = null;
        carBoost       = null;
        carPos  = null;
        carRank = null;
        carFuel= null;
        carDamage= null;
        carScore       = null;
        actorSlots  = null;
        savedCurve = null;
        laneIndexes = null;
        projectionDepthRef= null;
        // Nested arrays are emptied slot by slot before the outer reference is dropped. Every such
        // block tolerates a null outer array and null inner rows.
        if (actorLists != null) {
            for (int i = 0; i < actorLists.length; i++) {
                actorLists[i] = null;
            }
            actorLists = null;
        }
        obstacleX = null;
        curveTable2 = null;
        coinX = null;
        pathY  = null;
        mirrorPixels = null;
        bounds     = null;
        markers = null;
        curveTable = null;
        cosTable   = null;
        mapBytes = null;
        segmentMarks = null;
        coinY = null;
        decalIds = null;
        decalFlags = null;
        // skySprite is released here as well as in the loop over 0 to 45 further down. That loop
        // skips only 34, so it releases the sky sprite again unless skySprite is 34.
        releaseSprite(skySprite);
        carX = null;
        carY = null;
        paletteBytes  = null;
        tileIndices= null;
        if (animData != null) {
            for (int i = 0; i < animData.length; i++) {
                animData[i] = null;
            }
            animData = null;
        }
        if (actionData != null) {
            for (int i = 0; i < actionData.length; i++) {
                actionData[i] = null;
            }
            actionData = null;
        }
        musicData = null;
        soundIds = null;
        effectIds = null;
        segmentFlags = null;
        if (carImages != null) {
            for (int i = 0; i < carImages.length; i++) {
                if (carImages[i] != null) {
                    for (int j = 0; j < carImages[i].length; j++) {
                        carImages[i][j] = null;
                    }
                }
                carImages[i] = null;
            }
            carImages = null;
        }
        attrBytes  = null;
        if (decorShapes != null) {
            for (int i = 0; i < decorShapes.length; i++) {
                if (decorShapes[i] != null) {
                    for (int j = 0; j < decorShapes[i].length; j++) {
                        decorShapes[i][j] = null;
                    }
                    decorShapes[i] = null;
                }
            }
            decorShapes= null;
        }
		cornerPoints   = null;
        // stopRace runs after the race arrays are dropped and before the actors and the player are
        // released.
        stopRace();
        Racer.sharedData = null;
        activeScreen = null;
        menuOffsetA = 0;
        // Each actor is released individually. The actors array itself is set to null later in
        // this method.
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].release();
                    actors[i] = null;
                }
            }
        }
        if (player != null) {
            player.release();
            player = null;
        }
        releaseLayerImages();
        if (collisionMap != null) {
            for (int i = 0; i < collisionMap.length; i++) {
            	collisionMap[i] = null;
            }
            collisionMap = null;
        }
        GameCanvas.clearBuffers();
        for (int i = 0; i < 46; i++) {
            if (i == 34) continue;
            releaseSprite(i);
        }
        bulletX  = null;
        signTypes = null;
        bulletFlags   = null;
        Racer.sharedBytes = null;
        locale     = null;
        carNames = null;
        carType = null;
        configBytes = null;
        recordBytes  = null;
        scoreBytes  = null;
        bulletSpeed   = null;
        bulletY  = null;
        objectEntries = null;
        rowBuffers = null;
        columnBuffers = null;
        backdropImages = null;
        actors = null;
        markerSprite = gameScreen = null;
        GameCanvas.clearCache();
    }

    /**
     * Empties both three-level image tables and sets them to null. It does nothing if either table
     * is already null.
     */
    private static void releaseLayerImages() {
        if (layerTiles != null) {
            for (int i = 0; i < layerTiles.length; i++) {
                if (layerTiles[i] != null) {
                    for (int j = 0; j < layerTiles[i].length; j++) {
                        layerTiles[i][j] = null;
                    }
                    layerTiles[i] = null;
                }
            }
            layerTiles = null;
        }
        if (frameImages != null) {
            for (int i = 0; i < frameImages.length; i++) {
                if (frameImages[i] != null) {
                    for (int j = 0; j < frameImages[i].length; j++) {
                        frameImages[i][j] = null;
                    }
                    frameImages[i] = null;
                }
            }
            frameImages = null;
        }
    }

    /**
     * A new shake replaces the current one only when no shake is running or when its duration is
     * at least the running one's. Setting effectTimer to amplitude starts the countdown at the
     * amplitude. The device shake is called whenever soundOn is set, even when the new shake was
     * not accepted, and it uses the amplitude of whichever shake is active.
     */
    static void startEffect(int amplitude, int dx, int dy, int duration) {
        if (effectTimer <= 0 || effectDuration <= duration) {
            effectAmplitude  = amplitude;
            effectDx = dx;
            effectDy   = dy;
            effectDuration = duration;
            effectSign  = 1;
            effectTimer = amplitude;
        }
        if (soundOn) {
            GameCanvas.shake(effectAmplitude);
        }
    }

    /**
     * Stops the shake and puts the camera back to 0,0.
     */
    private static void resetEffect() {
        effectTimer = 0;
        moveCamera(0, 0);
    }

    /**
     * While effectTimer is positive, the step passed to the sine lookup is scaleValue(timer *
     * duration) / amplitude, so it shrinks as the timer runs down. effectSign flips every update,
     * so the camera alternates between opposite offsets. elapsed is subtracted from the timer each
     * update. The camera is reset once the timer reaches zero or below. The division assumes
     * effectAmplitude is not zero, so startEffect should be called with a nonzero amplitude.
     */
    private static void updateEffect(int elapsed) throws Exception {
        if (effectTimer > 0) {
            int step = GameCanvas.scaleValue(effectTimer * effectDuration) / effectAmplitude;
            int x   = GameCanvas.sineValue(effectDx * step) * effectSign;
            int y   = GameCanvas.sineValue(effectDy * step) * effectSign;
            moveCamera(x, y);
            effectSign = -effectSign;
            effectTimer -= elapsed;
            if (effectTimer <= 0) {
                moveCamera(0, 0);
            }
        }
    }
}
