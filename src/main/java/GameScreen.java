import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends MainCanvas
{
	static Graphics graphics = null; 
    
    static Graphics backBuffer;
    static Image backgroundImage;
    String currentLine;
    
    int charIndex;
    
    short[] lineWrap;
    
	
    static int currentStage = 0;
    static GameSprite markerSprite;
    static GameSprite gameScreen;
    static int[] cachedLevelData = null;
    static final int[][] spriteSpecs =
    {
        {12,0,1,11, 5,10,14, 3, 7, 8,0},
        {27,2,1, 9},
        {0},
        {13,2,1},
        {0},
        {25,2,1,13},
        {26,2,1, 1},
        {14,2,0},
        {15,2,0},
        {30},
        {28,2,0},
        {31,2,1, 1},
        {32,2,1},
        {27,2,1,12},
        {4,2,1,15},
        {5,2,1,0},
        {12,2,1,11, 5,10,3,7,8,0},
    };

    static boolean multiPlayer;
    static int cost;
    static byte[] flagsTwo;
    static byte[] cellFlags;
    static byte[] cachedBytes;
    static int gameMode;
    static int selectedIndex;
    static int[][] costTable;
    static boolean soundOn = true;

    static int frameCounter;
    static boolean isLoading = false;
    static int[] menuBounds = {0, 0};
    public static final int[] stepSizes = {1, 1, 1};

    public static final int[][] gearSpeeds = {
            {toSeconds(400), toSeconds(300), toSeconds(200)},
            {toSeconds(600), toSeconds(450), toSeconds(300)},
            {toSeconds(600), toSeconds(450), toSeconds(300)},
            {toSeconds(800), toSeconds(600), toSeconds(400)},
            {toSeconds(200), toSeconds(150), toSeconds(100)}};
    // upper limit for the time of one frame
    public static final int maxLevels = toSeconds(200);
    static boolean blinking;
    static boolean introShown;
    static byte[] keyCodes;
    static String[] languageNames;
    static String currentLabel;
    public static boolean debugMode = false;
    static int animTick;
    static int lastKey;
    static int jumpPoints;
    static int kerbCount;
    static int lastEvent;
    static boolean needsLayout;
    static boolean stateChangedBefore;
    static boolean stateChanged;
    static int menuIndex;
    static int menuCount;
    static int menuTop;
    static int languageIndex;
    static int languageChoice;
    static Image arrowImage;
    static Image splashImage;
    static Image logoImage;
    static Image infoImage;
    static int titleOffset;
    static Image iconImage;
    static Image frameImage;
    static String hintText;
    static String subtitleText;
    static String statusText;
    static int excludedIndexA = -1;
    static int excludedIndexB = -1;
    static int[] scoreDigits;
    static boolean keyHeld;
    static boolean keyReleased;
    static boolean[] unlockedTracks;
    static int[] trackTimes;
    static int scrollX;
    static int scrollY;
    static byte[] flagBytes;
    static int textX;
    static int textY;
    static int[] bounds;
    static StringBuffer textBuffer = new StringBuffer();
    static short[] textOffsets;
    static int[][] markers;
    static int cursorY2;
    static int cursorX2;
    static int[][] checkpoints;
    static boolean raceStarted;
    static int raceTimer;
    static int countdown;
    static int lapCount;
    static int totalLaps;
    static int raceTime;
    static int bestTime;
    static boolean raceFinished;
    static int cameraX;
    static int cameraY;
    static int cameraZ;
    static int cameraAngle;
    static int cameraSpeed;
    static int[][][] segmentData;
    static boolean showMap;
    static boolean showHud;
    static int[] segmentX;
    static int[] segmentY;
    static int[] segmentZ;
    static int[] segmentCurve;
    static int[] segmentHill;
    static int[] segmentWidth;
    static int[] segmentColor;
    static int[] segmentFlags;
    static int[] segmentObjects;
    static int[] segmentLength;
    static int segmentCount;
    static int playerSegment;
    static int viewDepth;
    static int horizonY;
    static int[] screenXs;
    static int[] screenYs;
    static String[] messages;
    static int[] messageTimes;
    static int[] messageColors;
    static int messageCount;
    static int trackLength;
    static int trackWidth;
    static int playerX;
    static int playerZ;
    static int currentLevel;
    static int levelCount;
    static boolean nitroActive;
    static boolean brakeActive;
    static int[] lapTimes;
    static int[] splitTimes;
    static int[] bestLapTimes;
    static boolean newRecord;
    static boolean ghostEnabled;
    static boolean replayMode;
    static int replayIndex;
    static int replayLength;
    static int steering;
    static int acceleration;
    static int animateCursor;
    static GameSprite[] sprites;
    static int[] spriteOrder;
    static int[][][] layerTiles;
    static Image[][][] frameImages;
    static int[][] frameOffsets;
    static GameSprite hudSprite;
    static GameSprite fontSprite;
    static int fontHeight;
    static int lineHeight;
    static int[] lineStarts;
    static int[] lineEnds;
    static int lineCount;
    static int pageIndex;
    static int pageCount;
    static int scrollOffset;
    static GameSprite[] buttons;
    static GameSprite activeScreen;
    static short[][] fonts;
    static int menuOffsetA;
    static int menuOffsetB;
    static String[] creditLines;
    static int creditIndex;
    static int creditScroll;
    static String inputText;
    static boolean editing;
    static int speed;
    static int maxSpeed;
    static int gear;
    static int rpm;
    static int turbo;
    static int fuel;
    static int damage;
    static int boostTimer;
    static int skidTimer;
    static int crashTimer;
    static int shakeX;
    static int shakeY;
    static int[] headerFields;
    static int[] backdropPixels;
    static Image[] backdropImages;
    static int skyOffset;
    static int colorA;
    static int bgShift;
    static int colorB;
    static Image[][] carImages;
    static int roadColor;
    static int grassColor;
    static int rumbleColor;
    static int laneColor;
    static int fogColor;
    static byte segmentDivisor;
    static short[] tileIndices;
    static int tileCount;
    static int tileWidth;
    static int tileHeight;
    static int[] palette;
    static int[] shadePalette;
    static byte[] trackBytes;
    static byte[] objectBytes;
    static int[][] objectPositions;
    static int[][] objectSizes;
    static int objectCount;
    static int visibleObjects;
    static int nearestObject;
    static int collisionObject;
    static int collisionTimer;
    static int bounceSpeed;
    static int driftAngle;
    static int driftTimer;
    static int slideSpeed;
    static int jumpHeight;
    static int jumpSpeed;
    static int landTimer;
    static boolean airborne;
    static int position;
    static int positionTimer;
    static int overtakes;
    static int pickups;
    static int coins;
    static int money;
    static int prize;
    static int bonus;
    static int penalty;
    static boolean showPosition;
    static boolean showLap;
    static boolean showTime;
    static int hudX;
    static int hudY;
    static int hudWidth;
    static int hudHeight;
    static int hudTimer;
    static boolean hudVisible;
    static int[] touchX = new int[8];
    static int[] touchY = new int[8];
    static int[] touchWidth = new int[8];
    static int[] touchHeight = new int[8];
    static int touchCount;
    static int touchIndex;
    static int touchTimer;
    static byte[] aiBytes;
    static short[][][] aiPaths;
    static int aiCount;
    static int[] aiTargets;
    static int[][] aiWaypoints;
    static byte[] aiModes;
    static int aiLevel;
    static int[] aiSpeeds;
    static int[] aiLanes;
    static int[][] aiStates;
    static short[][] animSequences;
    static short[][] animFrames;
    static int[] animTimers;
    static int[] animIndices;
    static byte[] animFlags;
    static int animCount;
    static byte[] effectTypes;
    static short[] effectX;
    static short[] effectY;
    static byte[] effectTimers;
    static int[] savedSegment;
    static byte[] racerTypes;
    static byte[] racerColors;
    static byte[] racerLanes;
    static byte[] racerFlags;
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
    static int actorCount;
    static int[] projectionDepthRef;
    static int[] savedCurve;
    static int[] laneIndexes;
    static int[] obstacleX;
    static int[] curveTable2;
    static int[] coinX;
    static int obstacleCount;
    static int coinCount;
    static int curveIndex;
    static int laneCount;
    static int[] laneOffsets;
    static short[] scaleTable;
    static short[] depthTable;
    static int activePanel;
    static int panelX;
    static int panelY;
    static int panelWidth;
    static int panelHeight;
    static int panelState;
    static int panelTimer;
    static int selection;
    static int selectionCount;
    static int carIndex;
    static int carCount;
    static int upgradeLevel;
    static int brakeStep;
    static int bestLap;
    static int borderColor;
    static int overlaySpriteIndex;
    static int playerPos;
    private static String currentCarName;
    static Racer selectedRacer;
    static Racer[] racers;
    static Racer[] rankedRacers;
    static int racerCount;
    static int playerRank;
    static boolean raceOver;
    static int resultIndex;
    static int resultTimer;
    static int resultScore;
    static int resultMoney;
    static int resultBonus;
    static int resultTotal;
    static int[][] highScores = new int[5][2];
    static int highScoreCount = 0;
    static int highScoreIndex;
    static int[] keyStates = new int[10];
    static int difficulty;
    static int screenWidth = 320;
    static int screenHeight = 222;
    static int viewLeft = 0;
    static int viewTop = 55;
    static int barWidth2 = screenWidth;
    static int viewHeight = screenHeight - viewTop - 20;
    static int viewBottom;
    static int roadTop = viewTop;
    static int roadLeft = viewLeft;
    static int roadRight = viewLeft + barWidth2;
    static int roadMode = GameData.defaultSetting;
    static int[] clipRect = new int[4];
    static int fadeLevel;
    static int fadeStep;
    static boolean fading;
    static int fadeColor;
    static String promptText;
    static int promptTimer;
    static int promptX;
    static int promptY;
    static int blinkTimer;
    static int softKeyLeft;
    static int softKeyRight;
    static int keyPressed;
    static int keyRepeat;
    static boolean leftPressed;
    static boolean rightPressed;
    static int cursor;
    static int tickCount = 0;
    static boolean[] solidFlags = null;
    static int shadowX;
    static int shadowY;
    static int sunX;
    static int sunY;
    static int cloudX;
    static int cloudY;
    static int mountainX;
    static int mountainY;
    static int scrollLimit = 345;
    static int scrollRange = 670;
    static int cloudSpeed;
    static boolean demoMode = false;
    private static int lastTime;
    static int comboCount = 0;
    static int comboTimer;
    static int comboScore;
    static int[] trailX;
    static int[] trailY;
    static short[] trailLife;
    static short[] trailSize;
    static int[] sparkX;
    static int[] sparkY;
    static int sparkCount = 0;
    static int sparkIndex = 0;
    private static int pendingState = -1;

    // Runs one step of the start-up loading; the step number is kept in menuOffsetA.
    private static void loadStartupStep() throws Exception {
        // Each call runs one step and then advances menuOffsetA. Step numbers with no case (3, 5,
        // 9–13) only advance the counter, so they act as idle frames between the real steps.
        switch (menuOffsetA) {
            case 1:
                try {
                    // If the stored settings cannot be read, defaults are restored and written
                    // back at once, so the next start finds a readable record.
                    loadSettings();
                    break;
                } catch (Exception ex) {
                    resetSettings();
                    saveSettings();
                    break;
                }

            case 2:
                // The pack is opened here and not closed by this method. The step for the fonts,
                // two calls later, relies on it still being open.
                MainCanvas.openPackRange("/1", 0, -1);
                break;

            case 4:
                loadFonts();
                break;

            case 6:
                MainCanvas.openPack("/5");
                break;

            case 7:
                // Pack "/5" opened in step 6 is closed here, right after the splash image is read
                // from it.
                splashImage = loadImage(20);
                MainCanvas.closePack();
                break;

            case 8:
                languageNames = new String[7];
                // keyCodes must hold at least 7 entries. Each language pack is opened only long
                // enough to read its string 0 as the display name, then closed and its text
                // unloaded, so only one pack is held at a time.
                for (int i = 0; i < 7; ++i) {
                    MainCanvas.loadTextPack(languageFile(keyCodes[i]), 2);
                    languageNames[i] = MainCanvas.getString(0);
                    MainCanvas.closePack();
                    MainCanvas.unloadText();
                }
                break;
        }

        // The counter stops at 14. From then on every call only checks languageChoice, so loading
        // waits here until a language has been chosen (languageChoice > 0).
        if (menuOffsetA <= 13) {
            ++menuOffsetA;
            return;
        }

        if (languageChoice > 0) {
            // The chosen language's text pack stays loaded for the rest of the session.
            // currentLabel keeps its file name so the race loader can reload it.
            currentLabel = languageFile(keyCodes[languageIndex]);
            MainCanvas.loadTextPack(currentLabel, 2);
            MainCanvas.openPack("/4");
            initFirstScreen();
            MainCanvas.closePack();
            // jumpPoints is set to 3 so that resumeState later switches to state 3.
            changeState(6, 3);
        }
    }

    /**
     * Constructor for the GameScreen object
     */
    GameScreen(Object data1,Object data2)
    {
    	// setState(1) copies the previous state into lastKey. The assignment of -1 below
    	// overwrites that, so at start-up there is no previous state.
    	super(data1,data2);
    	setState(1);
    	lastKey = -1;
        jumpPoints = -1;
        kerbCount = -1;
        lastEvent = 0;
    }
    
    // Loads the menu one step per call; returns true when all steps are done.
    private static boolean loadStage() throws Exception {
        // Runs one step per call and advances menuOffsetA unless the step returns early. Step 34
        // returns true without advancing, so further calls keep returning true.
        MainCanvas.collectGarbage();

        switch (menuOffsetA) {
            case 1:
            	creditLines = new String[103];
                initTexts();
                playMusic();
                loadMenuLabels();

                int pick;
                // Draws until the index differs from both excluded indices. At least one index in
                // hintTextIds must be outside the two exclusions, or this loop never ends. The
                // result is stored in excludedIndexA, so the same hint is not shown on the next
                // visit.
                for (pick = MainCanvas.random(0, TextTable.hintTextIds.length); pick == excludedIndexA || pick == excludedIndexB; pick = MainCanvas.random(0, TextTable.hintTextIds.length)) {
                    ;
                }
                excludedIndexA = pick;
                subtitleText = MainCanvas.getString(TextTable.hintTextIds[excludedIndexA]);
                hintText = MainCanvas.getString(249);
                MainCanvas.getString(159);
                loadTrackNames(false);
                break;

            case 2:
                saveSettings();
                break;

            case 3:
                MainCanvas.openPack("/2");
                menuOffsetB = 0;
                // One row per level; step 4 fills rows 0..11.
                costTable = new int[12][3];
                break;

            case 4:
                // menuOffsetA is decremented so that the increment at the end keeps the loader on
                // step 4. It runs once per call for menuOffsetB = 0..11, then closes pack "/2" on
                // the thirteenth call.
                if (menuOffsetB < 12) {
                    loadLevelParams(menuOffsetB);
                    --menuOffsetA;
                    ++menuOffsetB;
                    break;
                }
                MainCanvas.closePack();
                break;

            case 5:
                // Pack "/5" is opened only when one of the three images is still missing. Steps
                // 6–8 read from it only in that case.
                if (arrowImage == null || logoImage == null || infoImage == null) {
                    MainCanvas.openPack("/5");
                    break;
                }
                break;

            case 6:
                if (arrowImage == null) {
                    arrowImage = loadImage(18);
                }
                // lastKey holds the state active before the current one (see setState). Only when
                // that was state 2 is the icon drawn into the new background.
                if (lastKey == 2) {
                    iconImage = loadImage(24);
                }
                if (backgroundImage == null) {
                    // The background is created once at screen size and kept. backBuffer draws
                    // into it, and the icon is dropped after being copied, to save memory.
                    backgroundImage = Image.createImage(screenWidth, screenHeight);
                    backBuffer = backgroundImage.getGraphics();
                    if (lastKey == 2) {
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image is placed at its
                        // top-left corner.
                        backBuffer.drawImage(iconImage, 0, 0, 20);
                    }
                    iconImage = null;
                    MainCanvas.collectGarbage();
                }
                break;

            case 7:
                if (logoImage == null) {
                    logoImage = loadImage(19);
                    break;
                }
                break;

            case 8:
                if (infoImage == null) {
                    infoImage = loadImage(21);
                    break;
                }
                break;

            case 9:
                for (int i = 0; i < 9; ++i) {
                    loadCellData(i);
                }
                break;

            case 10:
                MainCanvas.openPack("/8");
                break;

            case 12:
                loadSprite(40, false);
                break;

            case 14:
                loadSprite(41, false);
                // infoImage is handed over to sprite 41 and the static reference is cleared, so
                // the sprite is its only holder here.
                sprites[41].setImage(infoImage);
                infoImage = null;
                MainCanvas.collectGarbage();
                break;

            case 15:
                loadSprite(35, false);
                break;

            case 16:
                loadSprite(19, true);
                break;

            case 17:
                loadSprite(18, true);
                break;

            case 18:
                // jumpPoints 34 marks the path where the background is redrawn from the icon. The
                // pack opened here is closed in step 19 on every path.
                if (jumpPoints == 34) {
                    MainCanvas.openPack("/5");
                    if (iconImage == null) {
                        iconImage = loadImage(24);
                    }
                }
                break;

            case 19:
                if (jumpPoints == 34) {
                    // Unlike step 6, the image is reused if it already exists, and it is
                    // overwritten with the icon.
                    if (backgroundImage == null) {
                        backgroundImage = Image.createImage(screenWidth, screenHeight);
                    }
                    backBuffer = backgroundImage.getGraphics();
                    backBuffer.drawImage(iconImage, 0, 0, 20);
                    iconImage = null;
                    MainCanvas.collectGarbage();
                }
                MainCanvas.closePack();
                break;

            case 21:
                MainCanvas.openPack("/4");
                break;

            case 22:
                if (fonts == null) {
                    loadFonts();
                }
                break;

            case 23:
                initFirstScreen();
                // Frame 2 of the first button is selected and prepared here, after initFirstScreen
                // has built the buttons.
                buttons[0].animation.selectFrame(2);
                buttons[0].animation.prepareFrame(2, 0, -1, -1);
                break;

            case 24:
                initSecondScreen();
                break;

            case 26:
                MainCanvas.closePack();
                break;

            case 28:
                SoundManager.load("/7", 8);
                SoundManager.load("/7", 14);
                SoundManager.load("/7", 12);
                SoundManager.load("/7", 9);
                SoundManager.load("/7", 7);
                break;

            case 29:
                MainCanvas.closePack();
                break;

            case 30:
                MainCanvas.getString(159);
                break;

            case 31:
                bounds = new int[4];
                break;

            case 34:
                // Final step: the caller stops loading once this returns true.
                return true;
        }

        ++menuOffsetA;
        return false;
    }

    // Loads the race one step per call; returns true when all steps are done.
    private static boolean loadWorld() throws Exception {
        // Race loader, run one step per call in the same way as loadStage. Step 36 returns true
        // and does not advance.
        MainCanvas.collectGarbage();

        switch (menuOffsetA) {
            case 1:
                saveSettings();
                // One flag per sprite slot, 0..45. markSolid marks the sprites that step 17 must
                // load. The array is dropped again in step 35.
                solidFlags = new boolean[46];
                playMusic();
                loadTrackNames(true);
                MainCanvas.loadTextPack(currentLabel, 1);
                MainCanvas.closePack();
                break;

            case 2:
                SoundManager.load("/7", 6);
                SoundManager.load("/7", 11);
                SoundManager.load("/7", 10);
                SoundManager.load("/7", 14);
                SoundManager.load("/7", 12);
                // Picks one of the sounds 0..5, assuming random's upper bound is exclusive as for
                // the hint index above. currentStage keeps which one was loaded.
                currentStage = MainCanvas.random(0, 6);
                SoundManager.load("/7", currentStage);
                MainCanvas.closePack();
                actorCounts = new int[6];
                drawY = new int[7];
                carSpeed = new int[7];
                carAngle = new int[7];
                carHealth = new int[6];
                savedSegment = new int[6];
                carBoost = new int[6];
                carPos = new int[6];
                carRank = new int[7];
                carFuel = new int[6];
                carDamage = new int[7];
                carScore = new int[7];
                actorSlots = new short[6];
                actorLists = new Racer[6][10];
                obstacleX = new int[7];
                curveTable2 = new int[7];
                coinX = new int[7];
                savedCurve = new int[7];
                laneIndexes = new int[7];
                projectionDepthRef = new int[7];
                bounds = new int[4];
                textBuffer = new StringBuffer();
                markers = new int[25][3];
                for (int i = 0; i < 7; ++i) {
                    // Every entry starts at barWidth2, the full screen width (320 by default).
                    carScore[i] = barWidth2;
                }
                markSolid(19);
                break;

            case 3:
                int trackId;
                if (multiPlayer) {
                    // In multiplayer the track comes from flagBytes[1]. Otherwise it comes from
                    // the level table, which has 9 values per level with the track id at offset 3.
                    trackId = flagBytes[1];
                } else {
                    trackId = GameData.levels[currentLevel * 9 + 3];
                }
                loadTrack2(trackId);
                MainCanvas.random(0, 100);
                int counter = 0;
                difficulty = 0;
                break;

            case 4:
                MainCanvas.openPack("/4");
                MainCanvas.closePack();
                break;

            case 5:
                // difficulty was set to 0 in step 3, so the first set of header fields (9, 11, 13,
                // 15) is used unless something in between changes it. Otherwise the next field of
                // each pair is read.
                if (difficulty == 0) {
                    borderColor = headerFields[9];
                    colorA = headerFields[11];
                    bgShift = headerFields[13];
                    cursorY2 = headerFields[15];
                } else {
                    borderColor = headerFields[10];
                    colorA = headerFields[12];
                    bgShift = headerFields[14];
                    cursorY2 = headerFields[16];
                }
                bestLap = MainCanvas.lookupValue(brakeStep);
                break;

            case 6:
                sprites[activePanel].animation.selectFrame(0);
                sprites[activePanel].animation.prepareFrame(0, 0, -1, -1);
                sprites[activePanel].animation.commitFrames();
                break;

            case 7:
                backdropPixels = new int[1024];
                backdropImages = new Image[2];
                if (carImages == null) {
                    carImages = new Image[2][42];
                }
                break;

            case 8:
                MainCanvas.openPack("/5");
                menuOffsetB = 0;
                break;

            case 9:
            case 10:
                // Steps 9 and 10 share this code. menuOffsetB is 0 on step 9 and 1 on step 10, so
                // backdrops come from headerFields[2] and [3]. The counter is reset to 0 after the
                // second.
                backdropImages[menuOffsetB] = loadImage(headerFields[2 + menuOffsetB]);
                renderTrackImages(menuOffsetB);
                ++menuOffsetB;
                if (menuOffsetA == 10) {
                    menuOffsetB = 0;
                }
                break;

            case 11:
                tileIndices = new short[42];
                for (int i = 0; i < 42; ++i) {
                    if (carImages[0][i] != null) {
                        // Width in units of segmentDivisor, which must not be 0. For example, a
                        // width of 64 with a divisor of 8 gives 8. Slots without an image keep 0.
                        tileIndices[i] = (short) (carImages[0][i].getWidth() / segmentDivisor);
                    }
                }
                // The backdrop pixel buffer is only needed while steps 9–10 render, so it is
                // released here.
                backdropPixels = null;
                MainCanvas.collectGarbage();
                break;

            case 12:
                MainCanvas.closePack();
                break;

            case 13:
                applyBorders(false);
                break;

            case 14:
                selectedRacer = new Racer(0);

                int indexOf;
                // 46 is the '.' character. For language code 10 the name after the first dot is
                // used. For other languages with a dot the first two characters are dropped,
                // whatever they are. Names without a dot are used as they are.
                if ((indexOf = currentCarName.indexOf(46)) >= 0) {
                    if (keyCodes[languageIndex] == 10 && currentCarName.indexOf(".") >= 0) {
                        selectedRacer.name = currentCarName.substring(currentCarName.indexOf(".") + 1);
                    } else {
                        selectedRacer.name = currentCarName.substring(2);
                    }
                } else {
                    selectedRacer.name = currentCarName;
                }

                MainCanvas.openPack("/2");
                // playerSpecs has 13 values per player entry, and the car type is at offset 1.
                // carSpecs has 6 values per car type, and offset 0 is passed to loadCarData.
                selectedRacer.carType = GameData.playerSpecs[flagBytes[0] * 13 + 1];
                loadCarData(GameData.carSpecs[selectedRacer.carType * 6 + 0], selectedRacer);

                // Car type 11 uses sprite 9 as its overlay; all other types use sprite 8. Steps 15
                // and 22 make the same choice and must stay in step with this one.
                if (selectedRacer.carType == 11) {
                    overlaySpriteIndex = 9;
                } else {
                    overlaySpriteIndex = 8;
                }

                playerPos = 0;
                initItemTable();
                initEntryPool();
                MainCanvas.collectGarbage();
                break;

            case 15:
                markSolid(0);
                if (selectedRacer.carType == 11) {
                    markSolid(9);
                } else {
                    markSolid(8);
                }
                markSolid(45);
                markSolid(44);
                MainCanvas.openPack("/8");
                loadSprite(42, true);
                break;

            case 16:
                markSolid(33);
                markSolid(16);
                markSolid(17);
                markSolid(43);
                markSolid(15);
                markSolid(39);
                menuOffsetB = 0;
                MainCanvas.openPack("/8");
                break;

            case 17:
                // Skips unmarked slots and loads one marked sprite per call. The decrement of
                // menuOffsetA keeps the loader on step 17 until all 46 slots are checked, after
                // which pack "/8" is closed.
                while (menuOffsetB < 46 && !solidFlags[menuOffsetB]) {
                    ++menuOffsetB;
                }
                if (menuOffsetB < 46) {
                    loadSprite(menuOffsetB, false);
                    ++menuOffsetB;
                    --menuOffsetA;
                    break;
                }
                menuOffsetB = 0;
                MainCanvas.closePack();
                break;

            case 19:
                sprites[16].animation.prepareFrame(0, 0, -1, -1);
                sprites[16].animation.commitFrames();
                sprites[39].animation.prepareFrame(0, 0, -1, -1);
                sprites[39].animation.commitFrames();
                break;

            case 20:
                activeScreen = sprites[16];
                Racer.defaultSprite = sprites[0];
                break;

            case 21:
                // 66 fixed slots plus one per animation sequence. The arrays are kept if they
                // already exist, so a later race reuses them with their earlier size.
                int total = 66 + animSequences.length + 0;
                if (frameImages == null) {
                    frameImages = new Image[total][][];
                }
                if (layerTiles == null) {
                    layerTiles = new int[total][][];
                }
                break;

            case 22:
                int sideIndex;

                if (selectedRacer.carType == 11) {
                    sideIndex = 9;
                } else {
                    sideIndex = 8;
                }

                for (int row = 0; row < 1; ++row) {
                    int frameA = GameData.carSpecs[2];
                    sprites[sideIndex].animation.selectFrame(0);
                    buildSpriteFrames(frameA, sideIndex, 1, -1, -1, 3);
                    int frameB;
                    buildSpriteFrames(frameB = GameData.carSpecs[3], sideIndex, 2, -1, -1, 3);
                }

                sprites[overlaySpriteIndex].animation.selectFrame(playerPos);

                if (selectedRacer.carType == 11) {
                    // The side sprite is released once its frames have been built into the frame
                    // tables above.
                    releaseSprite(9);
                } else {
                    releaseSprite(8);
                }

                buildSpriteFrames(60, 15, 18, -1, -1, 3);
                MainCanvas.collectGarbage();
                menuOffsetB = 0;
                break;

            case 23:
                applyBorders(true);
                break;

            case 24:
                setupTrack();
                break;

            case 25:
                sprites[17].animation.prepareFrame(2, 0, -1, -1);
                sprites[17].animation.commitFrames();
                sprites[43].animation.prepareFrame(0, 0, -1, -1);
                sprites[43].animation.commitFrames();
                break;

            case 27:
                loadSprite(33, true);
                loadSprite(36, false);
                sprites[36].animation.prepareFrame(0, 0, -1, -1);
                sprites[36].animation.selectFrame(0);
                sprites[36].animation.commitFrames();
                break;

            case 28:
                sprites[0].animation.prepareFrame(0, 0, -1, -1);
                sprites[0].animation.commitFrames();
                MainCanvas.collectGarbage();
                break;

            case 32:
                loadSprite(19, true);
                break;

            case 33:
                int value = MainCanvas.random(0, 100);
                if (difficulty == 1) {
                    initSparks(value);
                }
                break;

            case 34:
                markerSprite = sprites[45];
                for (int i = 0; i < markerSprite.animation.frameCount; ++i) {
                    markerSprite.animation.prepareFrame(i, 0, -1, -1);
                }
                markerSprite.animation.commitFrames();
                gameScreen = sprites[44];
                for (int i = 0; i < gameScreen.animation.frameCount; ++i) {
                    gameScreen.animation.prepareFrame(i, 0, -1, -1);
                }
                gameScreen.animation.commitFrames();
                break;

            case 35:
                solidFlags = null;
                // OR with all bits set makes animateCursor -1, whatever it held before.
                animateCursor |= 0xffffffff;
                break;

            case 36:
                return true;
        }

        ++menuOffsetA;
        return false;
    }

    private static void beginFrame() {
        // While suspended, no time is added and no frame is counted.
        if (MainCanvas.suspended) {
            return;
        }

        setClipOffset(0, 0, screenWidth, screenHeight);
        MainCanvas.frameStartTime = System.currentTimeMillis();

        // Caps one frame's time at maxLevels before it is added to totalTime, so a long pause does
        // not advance the game by a large jump.
        if (maxLevels > 0 && MainCanvas.frameTime > maxLevels) {
            MainCanvas.frameTime = maxLevels;
        }
        MainCanvas.totalTime += MainCanvas.frameTime;
        ++MainCanvas.frameCount;
    }

    private static void endFrame() {
        if (MainCanvas.suspended) {
            return;
        }

        // stateChangedBefore keeps last frame's flag, so code can still see for one more frame
        // that a state change happened.
        stateChangedBefore = stateChanged;
        stateChanged = false;

        // limit the frame rate
        while (21 > 0) {
            // Waits in 5 ms sleeps until 83 ms have passed since beginFrame, which limits the loop
            // to about 12 frames per second. An interrupted sleep only retries.
            if (System.currentTimeMillis() < MainCanvas.frameStartTime + 83) {
                try {
                    Thread.sleep(5);
                } catch (Exception ex) {
                    new StringBuffer().append("[@] cGame.Game_PostUpdate: exception during frame rate limiting: ").append(ex.toString());
                }
                continue;
            }
            break;
        }

        ++cursor;
    }

    private static void setState(int newState) {
        // Entering state 19 first draws the loading screen and progress bar, so it is visible
        // before loading begins.
        if (newState != 22) {
            if (newState == 19) {
                prepareLoadingScreen();
                drawProgressBar(TextTable.loadingTextId, 186, 0, 34);
            }
        }
        // The old state is kept in lastKey so revertState can go back to it.
        lastKey = animTick;
        animTick = newState;
        lastEvent = 0;
        needsLayout = true;
        stateChanged = true;
        // Clearing keys stops a key press from the old state carrying over into the new one.
        MainCanvas.clearKeys();
    }

    /**
     * Unlike setState, this keeps lastKey and the pending keys, and shows no loading screen.
     */
    private static void forceState(int newState) {
        animTick = newState;
        lastEvent = 0;
        needsLayout = true;
        stateChanged = true;
    }
    private static void changeState(int state, int jumpValue) {
        setState(state);
        // Set after the switch, so setState does not touch it. resumeState later switches to this
        // state.
        jumpPoints = jumpValue;
    }


    private static void resumeState() {
        setState(jumpPoints);
    }


    private static void revertState() {
        setState(lastKey);
    }
}
