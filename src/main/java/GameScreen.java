import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas
{
	static Graphics savedGraphics = null; 
    
    static Graphics backBuffer;
    static Image backgroundImage;
    String currentLine;
    
    int charIndex;
    
    short[] lineWrap;
    
	
    static int raceMusic = 0;
    static Sprite buttonIconSprite;
    static Sprite buttonSprite;
    static int[] keyScreenCodes = null;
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

    static boolean quickRace;
    static int raceLaps;
    static byte[] pilotUnlocks;
    static byte[] trackUnlocks;
    static byte[] modeUnlocks;
    static int unlockNotice;
    static int unlockedTrack;
    static int[][] carRatings;
    static boolean vibrationOn = true;

    static int cursorAnimStart;
    static boolean isLoading = false;
    static int[] dialogMessage = {0, 0};
    public static final int[] stepSizes = {1, 1, 1};

    public static final int[][] gearSpeeds = {
            {toSeconds(400), toSeconds(300), toSeconds(200)},
            {toSeconds(600), toSeconds(450), toSeconds(300)},
            {toSeconds(600), toSeconds(450), toSeconds(300)},
            {toSeconds(800), toSeconds(600), toSeconds(400)},
            {toSeconds(200), toSeconds(150), toSeconds(100)}};
    // upper limit for the time of one frame
    public static final int maxFrameTime = toSeconds(200);
    static boolean promoUnseen;
    static boolean introShown;
    static byte[] languageCodes;
    static String[] languageNames;
    static String languagePath;
    public static boolean debugMode = false;
    static int currentState;
    static int previousState;
    static int resumeTarget;
    static int savedState;
    static int subState;
    static boolean needsLayout;
    static boolean stateChangedBefore;
    static boolean stateChanged;
    static int menuIndex;
    static int menuCount;
    static int menuTop;
    static int languageIndex;
    static int screenTimer;
    static Image barCapImage;
    static Image ornamentImage;
    static Image barTileImage;
    static Image infoImage;
    static int titleOffset;
    static Image backgroundSource;
    static Image frameImage;
    static String hintText;
    static String subtitleText;
    static String statusText;
    static int subtitleHintIndex = -1;
    static int levelNameHintIndex = -1;
    static int[] scoreDigits;
    static boolean keyHeld;
    static boolean keyReleased;
    static boolean[] unlockedTracks;
    static int[] trackTimes;
    static int scrollY;
    static byte[] raceSetup;
    static int textX;
    static int textY;
    static int[] bounds;
    static StringBuffer textBuffer = new StringBuffer();
    static short[] textOffsets;
    static int[][] markers;
    static int cursorY2;
    static int selectorX;
    static int[][] checkpoints;
    static boolean raceStarted;
    static int raceTimer;
    static int countdown;
    static int lapCount;
    static int totalLaps;
    static int raceTime;
    static int bestTime;
    static boolean raceFinished;
    static int revealedRows;
    static int cameraY;
    static int cameraZ;
    static int focalLength;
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
    static int[] segmentObjects;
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
    static Sprite[] sprites;
    static int[] spriteOrder;
    static int[][][] frameImageOffsets;
    static Image[][][] frameImages;
    static int[][] frameOffsets;
    static Sprite hudSprite;
    static Sprite fontSprite;
    static int fontHeight;
    static int countdownFixedY;
    static int[] lineStarts;
    static int[] lineEnds;
    static int lineCount;
    static int pageIndex;
    static int stageTime;
    static int scrollOffset;
    static Sprite[] fonts;
    static Sprite hudGaugeSprite;
    static short[][] fontMaps;
    static int loadStep;
    static int loadSubStep;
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
    static int[] texturePixels;
    static Image[] roadTextureSources;
    static int skyOffset;
    static int roadFogColor;
    static int sideFogColor;
    static int fogStart;
    static Image[][] roadTextures;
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
    static int timeLabelWidth;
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
    static int[] roadSegments;
    static int[] roadX;
    static int[] roadZ;
    static int[] roadY;
    static int[] roadDx;
    static int[] roadDz;
    static int[] roadDy;
    static int[] roadScale;
    static int[] roadClipBottom;
    static int[] roadClipX;
    static int[] roadClipWidth;
    static short[] roadRacerCounts;
    static Racer[][] roadRacers;
    static int roadTopY;
    static int[] projectionDepthRef;
    static int[] rowLaneIndexes;
    static int[] laneIndexes;
    static int[] rowScreenX;
    static int[] rowScreenY;
    static int[] rowScreenWidth;
    static int obstacleCount;
    static int coinCount;
    static int curveIndex;
    static int cellsPerSegment;
    static int[] laneOffsets;
    static short[] scaleTable;
    static short[] depthTable;
    static int panelSprite;
    static int panelX;
    static int panelY;
    static int panelWidth;
    static int panelHeight;
    static int panelState;
    static int panelTimer;
    static int selection;
    static int selectionCount;
    static int carIndex;
    static int tyreAnimFrame;
    static int upgradeLevel;
    static int brakeStep;
    static int brakeLimit;
    static int backColor;
    static int overlaySpriteIndex;
    static int playerPalette;
    private static String playerName;
    static Racer player;
    static Racer[] objectEntries;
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
    static int[][] speedLines = new int[5][2];
    static int highScoreCount = 0;
    static int highScoreIndex;
    static int[] lapTimes = new int[10];
    static int weather;
    static int screenWidth = 320;
    static int screenHeight = 222;
    static int viewLeft = 0;
    static int topBarHeight = 55;
    static int fullWidth = screenWidth;
    static int roadViewHeight = screenHeight - topBarHeight - 20;
    static int bottomY;
    static int roadViewTop = topBarHeight;
    static int roadViewX = viewLeft;
    static int fillWidth = viewLeft + fullWidth;
    static int layoutY = GameData.horizonY;
    static int[] portraitBounds = new int[4];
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
    static int framesSinceStart;
    static boolean[] spritesToLoad = null;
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
    private static int pendingSound = -1;
    static boolean hasProfile;
    static Image shadeStrip;
    static int[] itemStates;
    static boolean ready;
    static boolean canSelect;
    static boolean[] dirtyFlags;
    static int[] navStack;
    static int currentNode;
    static int chosenMode;
    static int phase;
    /** Line layout of the last wrapped text. */
    static short[] glyphBuffer;
    static int minimapColor;
    static int checkpointCount;
    /** Per level: [0] raw values, [1] and [2] scaled coordinates, 36 entries each. */
    static int[][][] trackOutlines;
    static boolean metricUnits;
    static boolean soundEnabled;
    static int[] firstPlaces;
    static int[] secondPlaces;
    static int[] thirdPlaces;
    static int[] bestTimes;
    static int[] trackRecords;
    static int[] bestDriverIds;
    static int[] cupsCompleted;
    static int[] cupFirstPlaces;
    static int[] cupSecondPlaces;
    static int[] cupThirdPlaces;
    static int pendingPilot;
    static int pendingMode;
    static int lastTrack;
    static int lastLapChoice;
    static int[] championshipPoints;
    static int[] standingsOrder;
    static int[] lastRaceOrder;
    static int[] finishTimes;
    /** -1 until set. */
    static int seasonPilot;
    /** -1 until set. */
    static int seasonMode;
    static int[] defaultSelection;
    static int[] altSelection;
    /** Pixel buffer for RGB image creation. */
    static int[] pixelBuffer;
    static int subMode;
    static int tickCount;
    static int menuCursor;
    static boolean needsRepaint;
    static int raceLap;
    static int cameraLead;
    static int layoutWidth;
    static int layoutHeight;
    static int layoutGap;
    static int basePos;
    static String[] driverNames;
    static int nearRoadColor;
    static int halfRoadWidth;
    static int trackHeightUnits;
    static int speedLineColor;
    static int speedLineAltColor;
    static int hudBandColor;
    static int trackLaneWidth;
    static int[] curveTable;
    static int[] slopeTable;
    static byte[] mapBytes;
    static byte[] segmentMarks;
    static int[][] racingLine;
    static int[][] racingLineNodes;
    static int finishSegment;
    static int brakeForce2;
    static int panelOffsetA;
    static int gearRatio;
    static int exitX;
    static int drag;
    static int directionSign;
    static int decorCount;
    static byte[] decorShapeCounts;
    static short[][][] decorShapes;
    static int kerbCount;
    static int[] kerbWidths;
    static int[][] kerbColors;
    static byte[] kerbSides;
    static int grassSetCount;
    static int[] grassColors;
    static int[] segmentGrassSets;
    static int[][] cornerPoints;
    static short[][] animData;
    static short[][] actionData;
    static int[] objectYOffsets;
    static int[] carY;
    static byte[] paletteBytes;
    static int placementCount;
    static byte[] placementObjects;
    static short[] placementX;
    static short[] sceneryCells;
    static byte[] segmentFlags;
    static byte[] segmentTextures;
    static byte[] configBytes;
    static byte[] recordBytes;
    static byte[] scoreBytes;
    static int blockGap;
    static int blockFrontShade;
    static int shadeHigh;
    static int blockCount;
    static int[] blockColors;
    static short[] blockWidths;
    static short[] blockHeights;
    static int panelFrame;
    static int panelYOffset;
    static int panelTop;
    static int panelFrameHeight;
    static int panelFrameWidth;
    static int angleScale;
    static int skyFillTop;
    static int bumpHeight;
    static int trackIndex;
    static int mode;
    static int total;
    static int modeIndex;
    static int bonusFrame;
    static int finishTimer;
    static int archiveVersion;
    static int secondaryVersion;
    static int recordTime;
    static int activeServer;
    static boolean seasonEnded;
    static int[][] collisionMap;
    static int[] rotatedPixels;
    static int[] mirrorPixels;
    static String appVersion;
    static int[] bulletSpeed;
    static Racer[] actors;
    static String messageText;
    static int cursorY;
    static int effectAmplitude;
    static int effectTimer;
    static int effectDx;
    static int effectDy;
    static int effectSign;
    static int effectDuration;
    static int animFrame;
    static int delta;
    static int slideDistance;
    static int displayValue;
    static boolean bonusActive;
    static int lapLabelWidth;
    static int bottomHudY;
    static int barWidth;
    static int standingsX;
    static int playerStandingsX;
    static boolean raceEnded;
    static int rowSlideX;
    static int hudDirtyBits;
    static Sprite carBodySprite;
    static Sprite wheelSprite;
    static int steerStep;
    static int accumulator;
    static int bufferWidth;
    static int bufferHeight;
    static boolean carSelected;
    static boolean finished;
    static int lowestFlag;
    static int msgWidth;
    static int msgHeight;
    static boolean bannerRedraw;
    static int bannerTimer;
    static int eventMask;
    static int eventCooldown;
    static int messageSound;
    static int currentSpeed;
    static int playTime;
    static boolean aiOnly;
    static int raceType;
    static int lastRank;
    static boolean record;
    static int commentaryMode;
    static boolean nearFinish;
    static boolean rankingFrozen;
    static int arrowFrame;
    static int arrowX;
    static int raceState;
    static int raceSubState;
    static int countdownTimer;
    static int menuScroll;
    static int raceFlags;
    static int rotateCenterX;
    static int rotateCenterY;
    static int cameraElevation;
    static int trackOffset;
    static int cameraYaw;
    static int cameraPitch;
    static int segmentIndex;
    static int segmentFrac;
    static int cameraLateral;
    static int playerHeading;
    static int baseY = GameData.horizonY;
    static int roadCenter;
    static int laneStart;
    static boolean finishAnnounced;
    static int currentEvent;
    static int sideIncrement;
    static int steerOffset;
    static int horizonOffset;
    static int steerRatio;
    static int rashBrakePos;
    static int hoverY;
    static int sideSpeed;
    static int rashBrake;
    static int speedLineShift;
    static int frameCounterTotal;
    static int pendingEvents;
    static int curveExitSegment;
    static int curveHugCount;
    static int lastCurveSegment;
    static boolean overtakeAnnounced;
    static boolean closeRaceAnnounced;
    static int cameraLag;
    static int viewShift;
   static int scrollStep;
   static boolean blinkOn;
   static int[] activeSelection;
   static int cameraX2;
   static int panelOffset;
   static int listTop;
   static int creditLine;
   static int carOffset;
   static int slopeSum;
   static int brakeTimer;
   static int flybyDistance;
	int currIndex;
	short[] textPositions;
	static int tempCount;
	static int tempIndex;
	public static boolean isGamePaused;
	static int savedIndex;
	static int savedCount;
	static boolean tyreAnimating;
	static boolean wingAnimating;
	static boolean gearAnimating;
	static int gearAnimFrame;
	static int setupRow;
	static int pendingValue;
	static int listOffset;
	static int creditEntry;
	static int lastScroll;
	static int menuOffset;
	static int scrollCount;
	static int savedX;
	static int savedY;
    private static final int LINE_SPACING = 12;
    private static final int START_Y = 200;
    private static final int SCROLL_HEIGHT = 110;
    short[] wrappedText;
    static boolean showingHelpText;
    static boolean menuLocked;
    public static boolean portraitNoticeShown;
    static int listCount;
    static int lastHelpScroll;
    static int cursorWidth;
    static int cursorHeight;
    static int cursorFrame;
    static int textHeight;
    static int stateValue;
    static String levelName = "";
    static int dragOffset;
    static int lastScrollIndex;
    static int offsetY, offsetX, hudValue, hudLimit;
    static int countdownStage;
    static boolean introSkipped;
    static int countdownY, countdownDropSpeed;
    static int cameraPosition;
    static int eventFlags;
    static int raceCameraHeight = GameData.raceCameraHeight;
    private static int sliderFrame;
	
	/**
	 * 当前绘图对象
	 */
	static Graphics currentGraphics;
	
	static byte[] recordData;
	
	static int selectIndex;
	
	static int selectCount;
	
	static boolean showGameInfo;
	
	public static int MAX_LEVEL;
	
	static boolean paused;
	
	static int stateTime;
	
	static int itemIndex;
	
	static int number;
	
	static int carShowX;
	
	static int menuPosition;
	
	static int showCarIndex;
	
	static int updateFlags;
	
	/**
	 * 缩放帧坐标偏移
	 */
	static int[][][] scaledOffsets;
	
	/**
	 * 缩放帧图片
	 */
	static Image[][][] scaledFrames;
	
	static boolean cinematicCamera;
	
	static int viewAnchorX;
	
	static int viewAnchorY;
	
	static int scrollSpeed;
	
	static int touchStartX;
	
	static int touchStartY;
	
	static int dragDistance;
	
	static int dragSpeed;
	
	static int hudOffsetX;
	
	static int hudOffsetY;
	
	static int sparkSpan;
	
	static int boostAnimFrom;
	
	static int boostAnimTo;
	
	static int finishAnimFrom;
	
	static int finishAnimTo;
	
	static int speedFactor;
	
	static boolean boostActive;
	
	/**
	 * 剩余按键次数
	 */
	static int pressesLeft;
	
	/**
	 * 目标按键
	 */
	static int targetKey;
	
	/**
	 * 目标按钮序号
	 */
	static int targetButton;
	
	static int progressStep;
	
	static int progressRemainder;
	
	static int pressedButton;
	
	static int pressedBlink;
	
	static int hitBlink;
	
	static int hitButton;
	
	static boolean promptShown;
	
	static boolean hitShown;
	
	static boolean missShown;
	
	static int sequenceIndex;
	
	static int sequenceStep;
	
	static int currentPattern;
	
	static int skipCount;
	
	static boolean skipPending;
	
	/**
	 * 每条的当前步骤
	 */
	static int[] laneStep = new int[8];
	
	/**
	 * 每条的当前帧
	 */
	static int[] laneFrame = new int[8];
	
	/**
	 * 每条的结束帧
	 */
	static int[] laneEndFrame = new int[8];
	
	/**
	 * 每条是否已完成
	 */
	static int[] laneDone = new int[8];
	
	static int overlayFrame;
	
	static int overlayAltFrame;
	
	static int overlaySprite;
	
	static int cameraHeight;
	
	static int cameraMode;
	
	static int tapCount;
	
	static int cameraZoom;
	
	static int rankNumber;
	
	static int sparkGroup;
	
	static int sparkTotal;
	
	static int[] sparkAngle;
	
	static short[] sparkKind;
	
	static short[] sparkVariant;
	
	static int[] sparkYOffset;
	
	static int originX;
	
	static int originY;

    static int frameCount;
    static boolean redrawFlag;
    static boolean sceneFlag;
    static boolean menuFlag;
    static int viewTop;
    static int colorB;
    static int menuState;
    public static boolean started;
    static int menuLimit;
    static int navDepth;
    static int raceScore;
    static int posY;
    static int posZ;
    static boolean overlayShown;
    static int firstLabelWidth;
    static int secondLabelWidth;
    static int hudTop;
    static int hudIconWidth;
    static int gaugeX;
    static int gaugeTargetX;
    static int menuTimer;
    static int raceStartTime;
    static int pauseTime;
    static int scoreValue;
    static int bestScore;
    static int lapTarget;
    static int raceRank;
    static int raceTotal;
    static int overtakeCount;
    static int menuScrollMax;
    static int menuSpeed;
    static int steerInput;
    static int steerAccum;
    static int driftAmount;
    static int boostTime;
    static int playerDistance;
    static int crashTime;
    static int crashDirection;
    static int hudFlash;
    static int curveDelta;
    static int curveProgress;
    static int slopeDelta;
    static int slopeProgress;
    static boolean restartPending;
    static boolean steerLeft;
    static boolean steerRightHeld;
    static boolean braking;
    static int dragStart;
    static int messageTimer;
    static int messageId;
    static int messageOffset;
    static int messageSpeed;
    static int bonusX;
    static int bonusY;
    static int bonusTimer;
    static int defaultMaxSpeed;
    static boolean roadViewDrawn;
    private static int dialogFrame;

    // Runs one step of the start-up loading; the step number is kept in loadStep.
    private static void loadStartupStep() throws Exception {
        // Each call runs one step and then advances loadStep. Step numbers with no case (3, 5,
        // 9–13) only advance the counter, so they act as idle frames between the real steps.
        switch (loadStep) {
            case 1:
                try {
                    // If the stored settings cannot be read, defaults are restored and written
                    // back at once, so the next start finds a readable record.
                    loadSettings();
                    break;
                } catch (Exception ex) {
                    setDefaults();
                    saveSettings();
                    break;
                }

            case 2:
                // The pack is opened here and not closed by this method. The step for the fonts,
                // two calls later, relies on it still being open.
                GameCanvas.openPackRange("/1", 0, -1);
                break;

            case 4:
                loadFonts();
                break;

            case 6:
                GameCanvas.openPack("/5");
                break;

            case 7:
                // Pack "/5" opened in step 6 is closed here, right after the splash image is read
                // from it.
                ornamentImage = loadImage(20);
                GameCanvas.closePack();
                break;

            case 8:
                languageNames = new String[7];
                // languageCodes must hold at least 7 entries. Each language pack is opened only long
                // enough to read its string 0 as the display name, then closed and its text
                // unloaded, so only one pack is held at a time.
                for (int i = 0; i < 7; ++i) {
                    GameCanvas.loadTexts(pathSuffix(languageCodes[i]), 2);
                    languageNames[i] = GameCanvas.getText(0);
                    GameCanvas.closePack();
                    GameCanvas.unloadText();
                }
                break;
        }

        // The counter stops at 14. From then on every call only checks screenTimer, which state 2 advances every frame, so
        // loading goes on from the first call where it is above 0.
        if (loadStep <= 13) {
            ++loadStep;
            return;
        }

        if (screenTimer > 0) {
            // The chosen language's text pack stays loaded for the rest of the session.
            // languagePath keeps its file name so the race loader can reload it.
            languagePath = pathSuffix(languageCodes[languageIndex]);
            GameCanvas.loadTexts(languagePath, 2);
            GameCanvas.openPack("/4");
            loadMainFont();
            GameCanvas.closePack();
            // resumeTarget is set to 3 so that resumeState later switches to state 3.
            changeState(6, 3);
        }
    }

    /**
     * Constructor for the GameScreen object
     */
    GameScreen(Object midletObject,Object displayObject)
    {
    	// setState(1) copies the previous state into previousState. The assignment of -1 below
    	// overwrites that, so at start-up there is no previous state.
    	super(midletObject,displayObject);
    	setState(1);
    	previousState = -1;
        resumeTarget = -1;
        savedState = -1;
        subState = 0;
    }
    
    // Loads the menu one step per call; returns true when all steps are done.
    private static boolean loadMenuStep() throws Exception {
        // Runs one step per call and advances loadStep unless the step returns early. Step 34
        // returns true without advancing, so further calls keep returning true.
        GameCanvas.collectGarbage();

        switch (loadStep) {
            case 1:
            	creditLines = new String[103];
                fillCreditLines();
                loadMenuTexts();
                loadCreditTexts();

                int pick;
                // Draws until the index differs from both excluded indices. At least one index in
                // hintTextIds must be outside the two exclusions, or this loop never ends. The
                // result is stored in subtitleHintIndex, so the same hint is not shown on the next
                // visit.
                for (pick = GameCanvas.random(0, Config.hintTextIds.length); pick == subtitleHintIndex || pick == levelNameHintIndex; pick = GameCanvas.random(0, Config.hintTextIds.length)) {
                    ;
                }
                subtitleHintIndex = pick;
                subtitleText = GameCanvas.getText(Config.hintTextIds[subtitleHintIndex]);
                hintText = GameCanvas.getText(249);
                GameCanvas.getText(159);
                loadDriverNames(false);
                break;

            case 2:
                saveSettings();
                break;

            case 3:
                GameCanvas.openPack("/2");
                loadSubStep = 0;
                // One row per car type; step 4 fills rows 0..11.
                carRatings = new int[12][3];
                break;

            case 4:
                // loadStep is decremented so that the increment at the end keeps the loader on
                // step 4. It runs once per call for loadSubStep = 0..11, then closes pack "/2" on
                // the thirteenth call.
                if (loadSubStep < 12) {
                    loadCarRatings(loadSubStep);
                    --loadStep;
                    ++loadSubStep;
                    break;
                }
                GameCanvas.closePack();
                break;

            case 5:
                // Pack "/5" is opened only when one of the three images is still missing. Steps
                // 6–8 read from it only in that case.
                if (barCapImage == null || barTileImage == null || infoImage == null) {
                    GameCanvas.openPack("/5");
                    break;
                }
                break;

            case 6:
                if (barCapImage == null) {
                    barCapImage = loadImage(18);
                }
                // previousState holds the state active before the current one (see setState). Only when
                // that was state 2 is the icon drawn into the new background.
                if (previousState == 2) {
                    backgroundSource = loadImage(24);
                }
                if (backgroundImage == null) {
                    // The background is created once at screen size and kept. backBuffer draws
                    // into it, and the icon is dropped after being copied, to save memory.
                    backgroundImage = Image.createImage(screenWidth, screenHeight);
                    backBuffer = backgroundImage.getGraphics();
                    if (previousState == 2) {
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image is placed at its
                        // top-left corner.
                        backBuffer.drawImage(backgroundSource, 0, 0, 20);
                    }
                    backgroundSource = null;
                    GameCanvas.collectGarbage();
                }
                break;

            case 7:
                if (barTileImage == null) {
                    barTileImage = loadImage(19);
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
                    loadTrackOutline(i);
                }
                break;

            case 10:
                GameCanvas.openPack("/8");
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
                GameCanvas.collectGarbage();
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
                // resumeTarget 34 marks the path where the background is redrawn from the icon. The
                // pack opened here is closed in step 19 on every path.
                if (resumeTarget == 34) {
                    GameCanvas.openPack("/5");
                    if (backgroundSource == null) {
                        backgroundSource = loadImage(24);
                    }
                }
                break;

            case 19:
                if (resumeTarget == 34) {
                    // Unlike step 6, the image is reused if it already exists, and it is
                    // overwritten with the icon.
                    if (backgroundImage == null) {
                        backgroundImage = Image.createImage(screenWidth, screenHeight);
                    }
                    backBuffer = backgroundImage.getGraphics();
                    backBuffer.drawImage(backgroundSource, 0, 0, 20);
                    backgroundSource = null;
                    GameCanvas.collectGarbage();
                }
                GameCanvas.closePack();
                break;

            case 21:
                GameCanvas.openPack("/4");
                break;

            case 22:
                if (fontMaps == null) {
                    loadFonts();
                }
                break;

            case 23:
                loadMainFont();
                // Palette 2 of the main font is selected and built here, after loadMainFont
                // has loaded the font.
                fonts[0].animation.setPalette(2);
                fonts[0].animation.buildImages(2, 0, -1, -1);
                break;

            case 24:
                loadTitleFont();
                break;

            case 26:
                GameCanvas.closePack();
                break;

            case 28:
                Navigator.load("/7", 8);
                Navigator.load("/7", 14);
                Navigator.load("/7", 12);
                Navigator.load("/7", 9);
                Navigator.load("/7", 7);
                break;

            case 29:
                GameCanvas.closePack();
                break;

            case 30:
                GameCanvas.getText(159);
                break;

            case 31:
                bounds = new int[4];
                break;

            case 34:
                // Final step: the caller stops loading once this returns true.
                return true;
        }

        ++loadStep;
        return false;
    }

    // Loads the race one step per call; returns true when all steps are done.
    private static boolean loadRaceStep() throws Exception {
        // Race loader, run one step per call in the same way as loadMenuStep. Step 36 returns true
        // and does not advance.
        GameCanvas.collectGarbage();

        switch (loadStep) {
            case 1:
                saveSettings();
                // One flag per sprite slot, 0..45. markSpriteToLoad marks the sprites that step 17 must
                // load. The array is dropped again in step 35.
                spritesToLoad = new boolean[46];
                loadMenuTexts();
                loadDriverNames(true);
                GameCanvas.loadTexts(languagePath, 1);
                GameCanvas.closePack();
                break;

            case 2:
                Navigator.load("/7", 6);
                Navigator.load("/7", 11);
                Navigator.load("/7", 10);
                Navigator.load("/7", 14);
                Navigator.load("/7", 12);
                // Picks one of the sounds 0..5, assuming random's upper bound is exclusive as for
                // the hint index above. raceMusic keeps which one was loaded.
                raceMusic = GameCanvas.random(0, 6);
                Navigator.load("/7", raceMusic);
                GameCanvas.closePack();
                roadSegments = new int[6];
                roadX = new int[7];
                roadZ = new int[7];
                roadY = new int[7];
                roadDx = new int[6];
                savedSegment = new int[6];
                roadDz = new int[6];
                roadDy = new int[6];
                roadScale = new int[7];
                roadClipBottom = new int[6];
                roadClipX = new int[7];
                roadClipWidth = new int[7];
                roadRacerCounts = new short[6];
                roadRacers = new Racer[6][10];
                rowScreenX = new int[7];
                rowScreenY = new int[7];
                rowScreenWidth = new int[7];
                rowLaneIndexes = new int[7];
                laneIndexes = new int[7];
                projectionDepthRef = new int[7];
                bounds = new int[4];
                textBuffer = new StringBuffer();
                markers = new int[25][3];
                for (int i = 0; i < 7; ++i) {
                    // Every entry starts at fullWidth, the full screen width (320 by default).
                    roadClipWidth[i] = fullWidth;
                }
                markSpriteToLoad(19);
                break;

            case 3:
                int trackId;
                if (quickRace) {
                    // In a quick race the track comes from raceSetup[1]. Otherwise it comes from
                    // the level table, which has 9 values per level with the track id at offset 3.
                    trackId = raceSetup[1];
                } else {
                    trackId = GameData.levelTable[currentLevel * 9 + 3];
                }
                loadTrack(trackId);
                GameCanvas.random(0, 100);
                weather = 0;
                break;

            case 4:
                GameCanvas.openPack("/4");
                GameCanvas.closePack();
                break;

            case 5:
                // weather was set to 0 in step 3, so the first set of header fields (9, 11, 13,
                // 15) is used unless something in between changes it. Otherwise the next field of
                // each pair is read.
                if (weather == 0) {
                    backColor = headerFields[9];
                    roadFogColor = headerFields[11];
                    sideFogColor = headerFields[13];
                    cursorY2 = headerFields[15];
                } else {
                    backColor = headerFields[10];
                    roadFogColor = headerFields[12];
                    sideFogColor = headerFields[14];
                    cursorY2 = headerFields[16];
                }
                brakeLimit = GameCanvas.turnFraction(brakeStep);
                break;

            case 6:
                sprites[panelSprite].animation.setPalette(0);
                sprites[panelSprite].animation.buildImages(0, 0, -1, -1);
                sprites[panelSprite].animation.releaseRaw();
                break;

            case 7:
                texturePixels = new int[1024];
                roadTextureSources = new Image[2];
                if (roadTextures == null) {
                    roadTextures = new Image[2][42];
                }
                break;

            case 8:
                GameCanvas.openPack("/5");
                loadSubStep = 0;
                break;

            case 9:
            case 10:
                // Steps 9 and 10 share this code. loadSubStep is 0 on step 9 and 1 on step 10, so
                // backdrops come from headerFields[2] and [3]. The counter is reset to 0 after the
                // second.
                roadTextureSources[loadSubStep] = loadImage(headerFields[2 + loadSubStep]);
                renderTrackImages(loadSubStep);
                ++loadSubStep;
                if (loadStep == 10) {
                    loadSubStep = 0;
                }
                break;

            case 11:
                tileIndices = new short[42];
                for (int i = 0; i < 42; ++i) {
                    if (roadTextures[0][i] != null) {
                        // Width in units of segmentDivisor, which must not be 0. For example, a
                        // width of 64 with a divisor of 8 gives 8. Slots without an image keep 0.
                        tileIndices[i] = (short) (roadTextures[0][i].getWidth() / segmentDivisor);
                    }
                }
                // The backdrop pixel buffer is only needed while steps 9–10 render, so it is
                // released here.
                texturePixels = null;
                GameCanvas.collectGarbage();
                break;

            case 12:
                GameCanvas.closePack();
                break;

            case 13:
                prepareSceneryFrames(false);
                break;

            case 14:
                player = new Racer(0);

                // 46 is the '.' character. For language code 10 the name after the first dot is
                // used. For other languages with a dot the first two characters are dropped,
                // whatever they are. Names without a dot are used as they are.
                if (playerName.indexOf(46) >= 0) {
                    if (languageCodes[languageIndex] == 10 && playerName.indexOf(".") >= 0) {
                        player.name = playerName.substring(playerName.indexOf(".") + 1);
                    } else {
                        player.name = playerName.substring(2);
                    }
                } else {
                    player.name = playerName;
                }

                GameCanvas.openPack("/2");
                // GameData.pilotData has 13 values per pilot, and the car type is at offset 1.
                // carSpecs has 6 values per car type, and offset 0 is passed to loadCarData.
                player.carType = GameData.pilotData[raceSetup[0] * 13 + 1];
                loadCarData(GameData.carSpecs[player.carType * 6 + 0], player);

                // Car type 11 uses sprite 9 as its overlay; all other types use sprite 8. Steps 15
                // and 22 make the same choice and must stay in step with this one.
                if (player.carType == 11) {
                    overlaySpriteIndex = 9;
                } else {
                    overlaySpriteIndex = 8;
                }

                playerPalette = 0;
                initDriverEntries();
                initEntryPool();
                GameCanvas.collectGarbage();
                break;

            case 15:
                markSpriteToLoad(0);
                if (player.carType == 11) {
                    markSpriteToLoad(9);
                } else {
                    markSpriteToLoad(8);
                }
                markSpriteToLoad(45);
                markSpriteToLoad(44);
                GameCanvas.openPack("/8");
                loadSprite(42, true);
                break;

            case 16:
                markSpriteToLoad(33);
                markSpriteToLoad(16);
                markSpriteToLoad(17);
                markSpriteToLoad(43);
                markSpriteToLoad(15);
                markSpriteToLoad(39);
                loadSubStep = 0;
                GameCanvas.openPack("/8");
                break;

            case 17:
                // Skips unmarked slots and loads one marked sprite per call. The decrement of
                // loadStep keeps the loader on step 17 until all 46 slots are checked, after
                // which pack "/8" is closed.
                while (loadSubStep < 46 && !spritesToLoad[loadSubStep]) {
                    ++loadSubStep;
                }
                if (loadSubStep < 46) {
                    loadSprite(loadSubStep, false);
                    ++loadSubStep;
                    --loadStep;
                    break;
                }
                loadSubStep = 0;
                GameCanvas.closePack();
                break;

            case 19:
                sprites[16].animation.buildImages(0, 0, -1, -1);
                sprites[16].animation.releaseRaw();
                sprites[39].animation.buildImages(0, 0, -1, -1);
                sprites[39].animation.releaseRaw();
                break;

            case 20:
                hudGaugeSprite = sprites[16];
                Racer.defaultSprite = sprites[0];
                break;

            case 21:
                // 66 fixed slots plus one per animation sequence. The arrays are kept if they
                // already exist, so a later race reuses them with their earlier size.
                int total = 66 + animData.length + 0;
                if (frameImages == null) {
                    frameImages = new Image[total][][];
                }
                if (frameImageOffsets == null) {
                    frameImageOffsets = new int[total][][];
                }
                break;

            case 22:
                int sideIndex;

                if (player.carType == 11) {
                    sideIndex = 9;
                } else {
                    sideIndex = 8;
                }

                for (int row = 0; row < 1; ++row) {
                    int frameA = GameData.carSpecs[2];
                    sprites[sideIndex].animation.setPalette(0);
                    buildSpriteFrames(frameA, sideIndex, 1, -1, -1, 3);
                    buildSpriteFrames(GameData.carSpecs[3], sideIndex, 2, -1, -1, 3);
                }

                sprites[overlaySpriteIndex].animation.setPalette(playerPalette);

                if (player.carType == 11) {
                    // The side sprite is released once its frames have been built into the frame
                    // tables above.
                    releaseSprite(9);
                } else {
                    releaseSprite(8);
                }

                buildSpriteFrames(60, 15, 18, -1, -1, 3);
                GameCanvas.collectGarbage();
                loadSubStep = 0;
                break;

            case 23:
                prepareSceneryFrames(true);
                break;

            case 24:
                buildRacingLine();
                break;

            case 25:
                sprites[17].animation.buildImages(2, 0, -1, -1);
                sprites[17].animation.releaseRaw();
                sprites[43].animation.buildImages(0, 0, -1, -1);
                sprites[43].animation.releaseRaw();
                break;

            case 26:
                // The player's car sprite, released by step 22, is loaded again.
                loadPlayerSprite();
                break;

            case 27:
                loadSprite(33, true);
                loadSprite(36, false);
                sprites[36].animation.buildImages(0, 0, -1, -1);
                sprites[36].animation.setPalette(0);
                sprites[36].animation.releaseRaw();
                break;

            case 28:
                sprites[0].animation.buildImages(0, 0, -1, -1);
                sprites[0].animation.releaseRaw();
                GameCanvas.collectGarbage();
                break;

            case 32:
                loadSprite(19, true);
                break;

            case 33:
                int value = GameCanvas.random(0, 100);
                if (weather == 1) {
                    initSparks(value);
                }
                break;

            case 34:
                buttonIconSprite = sprites[45];
                for (int i = 0; i < buttonIconSprite.animation.paletteCount; ++i) {
                    buttonIconSprite.animation.buildImages(i, 0, -1, -1);
                }
                buttonIconSprite.animation.releaseRaw();
                buttonSprite = sprites[44];
                for (int i = 0; i < buttonSprite.animation.paletteCount; ++i) {
                    buttonSprite.animation.buildImages(i, 0, -1, -1);
                }
                buttonSprite.animation.releaseRaw();
                break;

            case 35:
                spritesToLoad = null;
                // OR with all bits set makes animateCursor -1, whatever it held before.
                animateCursor |= 0xffffffff;
                break;

            case 36:
                return true;
        }

        ++loadStep;
        return false;
    }

    private static void beginFrame() {
        // While suspended, no time is added and no frame is counted.
        if (GameCanvas.suspended) {
            return;
        }

        setClipOffset(0, 0, screenWidth, screenHeight);
        GameCanvas.frameStartTime = System.currentTimeMillis();

        // Caps one frame's time at maxFrameTime before it is added to totalTime, so a long pause does
        // not advance the game by a large jump.
        if (maxFrameTime > 0 && GameCanvas.frameTime > maxFrameTime) {
            GameCanvas.frameTime = maxFrameTime;
        }
        GameCanvas.totalTime += GameCanvas.frameTime;
        ++GameCanvas.tick;
    }

    private static void endFrame() {
        if (GameCanvas.suspended) {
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
            if (System.currentTimeMillis() < GameCanvas.frameStartTime + 83) {
                try {
                    Thread.sleep(5);
                } catch (Exception ex) {
                    new StringBuffer().append("[@] cGame.Game_PostUpdate: exception during frame rate limiting: ").append(ex.toString());
                }
                continue;
            }
            break;
        }

        ++framesSinceStart;
    }

    private static void setState(int newState) {
        // Entering state 19 first draws the loading screen and progress bar, so it is visible
        // before loading begins.
        if (newState != 22) {
            if (newState == 19) {
                drawSubtitle();
                drawProgressBar(Config.raceBarX, 186, 0, 34);
            }
        }
        // The old state is kept in previousState so revertState can go back to it.
        previousState = currentState;
        currentState = newState;
        subState = 0;
        needsLayout = true;
        stateChanged = true;
        // Clearing keys stops a key press from the old state carrying over into the new one.
        GameCanvas.clearKeys();
    }

    /**
     * Unlike setState, this keeps previousState and the pending keys, and shows no loading screen.
     */
    private static void forceState(int newState) {
        currentState = newState;
        subState = 0;
        needsLayout = true;
        stateChanged = true;
    }
    private static void changeState(int state, int nextState) {
        setState(state);
        // Set after the switch, so setState does not touch it. resumeState later switches to this
        // state.
        resumeTarget = nextState;
    }


    private static void resumeState() {
        setState(resumeTarget);
    }


    private static void revertState() {
        setState(previousState);
    }

    // =========================================================================
    //  INITIALIZATION AND SETTINGS
    // =========================================================================

    private static void initGame() throws Exception {
        new StringBuffer().append("Game_startup: Running on ").append(System.getProperty("microedition.platform"));
        GameScreen.sprites = new Sprite[46];
        GameScreen.fonts = new Sprite[2];
        // The same buffer is handed to ChunkImage as sharedBuffer, so anything written here can be
        // overwritten when ChunkImage builds images, and the other way round.
        GameScreen.pixelBuffer = new int[48000];
        ChunkImage.sharedBuffer = GameScreen.pixelBuffer;
        GameScreen.raceSetup = new byte[3];
        GameScreen.unlockedTrack = -1;
        GameScreen.itemStates = new int[10];
        GameScreen.dirtyFlags = new boolean[10];
        GameScreen.navStack = new int[10];
        GameScreen.ready = true;
        GameCanvas.openPack("/0");
        Navigator.allocate(16);
        GameScreen.canSelect = false;
        GameScreen.soundEnabled = false;
        GameScreen.raceSetup[1] = 0;
        GameScreen.raceSetup[0] = 0;
        GameScreen.raceSetup[2] = 0;
        GameScreen.metricUnits = false;
        GameScreen.firstPlaces = new int[27];
        GameScreen.secondPlaces = new int[27];
        GameScreen.thirdPlaces = new int[27];
        GameScreen.bestTimes = new int[27];
        GameScreen.trackRecords = new int[9];
        GameScreen.bestDriverIds = new int[9];
        GameScreen.cupsCompleted = new int[3];
        GameScreen.cupFirstPlaces = new int[3];
        GameScreen.cupSecondPlaces = new int[3];
        GameScreen.cupThirdPlaces = new int[3];
        GameScreen.pilotUnlocks = new byte[3];
        GameScreen.trackUnlocks = new byte[9];
        GameScreen.modeUnlocks = new byte[3];
        GameScreen.championshipPoints = new int[10];
        GameScreen.lastRaceOrder = new int[10];
        GameScreen.standingsOrder = new int[10];
        GameScreen.finishTimes = new int[11];
        // Semi-transparent black strip, 14 pixels high
        for (int i = 0; i < 14 * screenWidth; ++i) {
            GameScreen.pixelBuffer[i] = -1728053248;
        }
        // createRGBImage copies the pixels, so the buffer can be reused afterwards.
        GameScreen.shadeStrip = Image.createRGBImage(pixelBuffer, screenWidth, 14, true);
        GameScreen.framesSinceStart = 0;
    }

    /**
     * With all set, every flag becomes 1. Otherwise only the first two entries of each array are
     * set to 1 and the rest cleared, which gives the starting state with the first two entries
     * enabled.
     */
    private static void resetFlags(final boolean all) {
        if (all) {
            for (int i = 0; i < pilotUnlocks.length; ++i) {
                pilotUnlocks[i] = 1;
            }
            for (int i = 0; i < trackUnlocks.length; ++i) {
                trackUnlocks[i] = 1;
            }
            for (int i = 0; i < modeUnlocks.length; ++i) {
                modeUnlocks[i] = 1;
            }
        } else {
            pilotUnlocks[1] = 1;
            pilotUnlocks[0] = 1;
            pilotUnlocks[2] = 0;
            trackUnlocks[0] = 1;
            trackUnlocks[1] = 1;
            trackUnlocks[8] = 0;
            trackUnlocks[3] = 0;
            trackUnlocks[5] = 0;
            trackUnlocks[2] = 0;
            trackUnlocks[6] = 0;
            trackUnlocks[4] = 0;
            trackUnlocks[7] = 0;
            modeUnlocks[0] = 1;
            modeUnlocks[1] = 1;
            modeUnlocks[2] = 0;
        }
    }

    private static void drawString(final String text, final int fontSlot, final int x, final int y, final int anchor) {
        GameScreen.fonts[fontSlot].animation.drawString(GameCanvas.screenGraphics, text, x, y, anchor);
    }

    /**
     * In wrapped mode glyphBuffer is replaced with the new line layout, so it always reflects the
     * last wrapped call.
     */
    private static void drawText(final String text, final int viewIndex, final int x, final int y, final int width, final int maxLines, final int anchor, final boolean wrap) {
        if (wrap) {
            GameScreen.glyphBuffer = GameScreen.fonts[viewIndex].animation.wrap(text, width);
            GameScreen.fonts[viewIndex].animation.drawWrapped(GameCanvas.screenGraphics, text, GameScreen.glyphBuffer, x, y, 0, maxLines, anchor);
        } else {
            GameScreen.fonts[viewIndex].animation.drawPlain(GameCanvas.screenGraphics, text, x, y, anchor);
        }
    }

    /**
     * Measures text and returns its width; measureTextHeight returns the height of the same measurement.
     */
    private static int measureTextWidth(final String text, final int viewIndex) {
        GameScreen.fonts[viewIndex].animation.measure(text);
        return ChunkImage.lastWidth();
    }

    private static int measureTextHeight(final String text, final int viewIndex) {
        GameScreen.fonts[viewIndex].animation.measure(text);
        return ChunkImage.lastHeight();
    }

    // =========================================================================
    //  SAVE / LOAD
    // =========================================================================

    private static void saveSettings() throws Exception {
        // Record "F1", layout version 6; ints are stored big-endian in 4 bytes
        final byte[] buffer;
        (buffer = new byte[756])[0] = 6;
        buffer[1] = (byte)GameScreen.languageIndex;
        buffer[2] = (byte)(GameScreen.promoUnseen ? 1 : 0);
        buffer[3] = (byte)(GameScreen.hasProfile ? 1 : 0);
        buffer[674] = (byte)(GameScreen.metricUnits ? 1 : 0);
        buffer[673] = (byte)GameScreen.chosenMode;
        buffer[675] = (byte)(GameScreen.vibrationOn ? 1 : 0);
        final byte[] bytes = new byte[4];
        // The nine-entry tables take 36 bytes each, with trackRecords at 436..471 and bestDriverIds
        // at 472..507; trackUnlocks takes one byte each at 730..738.
        for (int i = 0; i < 9; ++i) {
            intToBytes(bytes, GameScreen.trackRecords[i]);
            GameCanvas.copyBytes(bytes, 0, buffer, 436 + i * 4, 4);
            intToBytes(bytes, GameScreen.bestDriverIds[i]);
            GameCanvas.copyBytes(bytes, 0, buffer, 472 + i * 4, 4);
            buffer[730 + i] = GameScreen.trackUnlocks[i];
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
        buffer[739] = (byte)GameScreen.unlockNotice;
        // The three-entry tables use offsets 676, 688, 700 and 712, 12 bytes each.
        for (int i = 0; i < 3; ++i) {
            intToBytes(bytes, GameScreen.cupsCompleted[i]);
            GameCanvas.copyBytes(bytes, 0, buffer, i * 4 + 712, 4);
            intToBytes(bytes, GameScreen.cupFirstPlaces[i]);
            GameCanvas.copyBytes(bytes, 0, buffer, i * 4 + 676, 4);
            intToBytes(bytes, GameScreen.cupSecondPlaces[i]);
            GameCanvas.copyBytes(bytes, 0, buffer, i * 4 + 688, 4);
            intToBytes(bytes, GameScreen.cupThirdPlaces[i]);
            GameCanvas.copyBytes(bytes, 0, buffer, i * 4 + 700, 4);
        }
        intToBytes(bytes, GameScreen.seasonPilot);
        GameCanvas.copyBytes(bytes, 0, buffer, 508, 4);
        intToBytes(bytes, GameScreen.seasonMode);
        GameCanvas.copyBytes(bytes, 0, buffer, 512, 4);
        intToBytes(bytes, GameScreen.pendingPilot);
        GameCanvas.copyBytes(bytes, 0, buffer, 740, 4);
        intToBytes(bytes, GameScreen.pendingMode);
        GameCanvas.copyBytes(bytes, 0, buffer, 744, 4);
        intToBytes(bytes, GameScreen.lastTrack);
        GameCanvas.copyBytes(bytes, 0, buffer, 748, 4);
        intToBytes(bytes, GameScreen.lastLapChoice);
        GameCanvas.copyBytes(bytes, 0, buffer, 752, 4);
        // The card tables take 40 bytes each at 520, 560 and 600; offsets 516..519 are never
        // written.
        for (int i = 0; i < 10; ++i) {
            intToBytes(bytes, GameScreen.championshipPoints[i]);
            GameCanvas.copyBytes(bytes, 0, buffer, 520 + i * 4, 4);
            intToBytes(bytes, GameScreen.lastRaceOrder[i]);
            GameCanvas.copyBytes(bytes, 0, buffer, 560 + i * 4, 4);
            intToBytes(bytes, GameScreen.standingsOrder[i]);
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
        // Only the first three bytes of pilotUnlocks and modeUnlocks are stored, matching their
        // allocated length.
        GameCanvas.copyBytes(GameScreen.pilotUnlocks, 0, buffer, 724, 3);
        GameCanvas.copyBytes(GameScreen.modeUnlocks, 0, buffer, 727, 3);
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
        if (GameScreen.languageIndex > GameScreen.languageCodes.length - 1) {
            GameScreen.languageIndex = 0;
        }
        GameScreen.promoUnseen = (storage[2] == 1);
        GameScreen.hasProfile = (storage[3] == 1);
        GameScreen.metricUnits = (storage[674] != 0);
        GameScreen.chosenMode = storage[673];
        GameScreen.vibrationOn = (storage[675] == 1);
        final byte[] array = new byte[4];
        for (int i = 0; i < 9; ++i) {
            GameCanvas.copyBytes(storage, 436 + i * 4, array, 0, 4);
            GameScreen.trackRecords[i] = bytesToInt(array);
            GameCanvas.copyBytes(storage, 472 + i * 4, array, 0, 4);
            GameScreen.bestDriverIds[i] = bytesToInt(array);
            GameScreen.trackUnlocks[i] = storage[730 + i];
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
        GameScreen.unlockNotice = storage[739];
        for (int i = 0; i < 3; ++i) {
            GameCanvas.copyBytes(storage, 712 + i * 4, array, 0, 4);
            GameScreen.cupsCompleted[i] = bytesToInt(array);
            GameCanvas.copyBytes(storage, 676 + i * 4, array, 0, 4);
            GameScreen.cupFirstPlaces[i] = bytesToInt(array);
            GameCanvas.copyBytes(storage, 688 + i * 4, array, 0, 4);
            GameScreen.cupSecondPlaces[i] = bytesToInt(array);
            GameCanvas.copyBytes(storage, 700 + i * 4, array, 0, 4);
            GameScreen.cupThirdPlaces[i] = bytesToInt(array);
        }
        GameCanvas.copyBytes(storage, 508, array, 0, 4);
        GameScreen.seasonPilot = bytesToInt(array);
        GameCanvas.copyBytes(storage, 512, array, 0, 4);
        GameScreen.seasonMode = bytesToInt(array);
        GameCanvas.copyBytes(storage, 740, array, 0, 4);
        GameScreen.pendingPilot = bytesToInt(array);
        GameCanvas.copyBytes(storage, 744, array, 0, 4);
        GameScreen.pendingMode = bytesToInt(array);
        GameCanvas.copyBytes(storage, 748, array, 0, 4);
        GameScreen.lastTrack = bytesToInt(array);
        GameCanvas.copyBytes(storage, 752, array, 0, 4);
        GameScreen.lastLapChoice = bytesToInt(array);
        for (int i = 0; i < 10; ++i) {
            GameCanvas.copyBytes(storage, 520 + i * 4, array, 0, 4);
            GameScreen.championshipPoints[i] = bytesToInt(array);
            GameCanvas.copyBytes(storage, 560 + i * 4, array, 0, 4);
            GameScreen.lastRaceOrder[i] = bytesToInt(array);
            GameCanvas.copyBytes(storage, 600 + i * 4, array, 0, 4);
            GameScreen.standingsOrder[i] = bytesToInt(array);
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
        GameCanvas.copyBytes(storage, 724, GameScreen.pilotUnlocks, 0, 3);
        GameCanvas.copyBytes(storage, 727, GameScreen.modeUnlocks, 0, 3);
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
        // Only the first seven entries of languageCodes are scanned, so languageCodes must hold at least
        // seven entries.
        for (int i = 0; i < 7; ++i) {
            if (localeCode == GameScreen.languageCodes[i]) {
                GameScreen.languageIndex = i;
                break;
            }
        }
        GameScreen.metricUnits = false;
        GameScreen.chosenMode = 0;
        GameScreen.vibrationOn = true;
        GameScreen.pendingPilot = 0;
        GameScreen.pendingMode = 0;
        GameScreen.lastTrack = 0;
        GameScreen.lastLapChoice = 0;
        GameScreen.altSelection = new int[3];
        GameScreen.altSelection[2] = 1;
        GameScreen.altSelection[0] = 1;
        GameScreen.altSelection[1] = 1;
        GameScreen.currentLevel = 0;
        GameScreen.seasonPilot = -1;
        GameScreen.seasonMode = -1;
        GameScreen.defaultSelection = new int[3];
        GameScreen.defaultSelection[2] = 1;
        GameScreen.defaultSelection[0] = 1;
        GameScreen.defaultSelection[1] = 1;
        // Card positions start as 0..9 and the order as the reverse, 9..0.
        for (int i = 0; i < 10; ++i) {
            GameScreen.lastRaceOrder[i] = i;
            GameScreen.standingsOrder[i] = 9 - i;
        }
        for (int i = 0; i < 9; ++i) {
            // Packs the level's reference time: minutes * 60 + seconds, shifted left 12 bits, plus
            // the sub-second part converted through GameCanvas.FIXED_ONE / 1000 and then plus 1. Example: 1 min 30 s
            // with 0 for the last field gives (90 << 12) + 1 = 368641. Shift binds looser than +,
            // so the whole sum is shifted.
            GameScreen.trackRecords[i] = (GameData.levelTable[i * 9 + 6] * 60 + GameData.levelTable[i * 9 + 7] << 12);
            // The + 1 keeps the stored value one unit above the exact reference time.
            GameScreen.trackRecords[i] += GameData.levelTable[i * 9 + 8] * GameCanvas.FIXED_ONE / 1000 + 1;
            GameScreen.bestDriverIds[i] = GameData.levelTable[i * 9 + 5];
        }
        GameScreen.promoUnseen = true;
        GameScreen.hasProfile = false;
        saveSettings();
    }

    /**
     * Clears race progress but keeps the language, sound and display options. Unlike setDefaults,
     * it rebuilds standingsOrder by sorting the zeroed championshipPoints and does not save.
     */
    private static void resetLevels() {
        for (int i = 26; i >= 0; --i) {
            GameScreen.firstPlaces[i] = 0;
            GameScreen.secondPlaces[i] = 0;
            GameScreen.thirdPlaces[i] = 0;
            GameScreen.bestTimes[i] = 0;
        }
        for (int i = 0; i < 3; ++i) {
            GameScreen.cupFirstPlaces[i] = 0;
            GameScreen.cupSecondPlaces[i] = 0;
            GameScreen.cupThirdPlaces[i] = 0;
            GameScreen.cupsCompleted[i] = 0;
        }
        resetFlags(false);
        for (int i = 0; i < 10; ++i) {
            GameScreen.lastRaceOrder[i] = i;
            GameScreen.championshipPoints[i] = 0;
        }
        GameScreen.pendingPilot = 0;
        GameScreen.pendingMode = 0;
        GameScreen.lastTrack = 0;
        GameScreen.lastLapChoice = 0;
        GameScreen.seasonPilot = -1;
        GameScreen.seasonMode = -1;
        GameScreen.currentLevel = 0;
        GameScreen.standingsOrder = GameCanvas.sortedOrder(GameScreen.championshipPoints);
        for (int i = 0; i < 9; ++i) {
            GameScreen.trackRecords[i] = (GameData.levelTable[i * 9 + 6] * 60 + GameData.levelTable[i * 9 + 7] << 12);
            GameScreen.trackRecords[i] += GameData.levelTable[i * 9 + 8] * GameCanvas.FIXED_ONE / 1000 + 1;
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
            car.gearCount = GameCanvas.fromPercent(GameCanvas.readByte() & 0xFF);
            car.topSpeed = toSpeedUnits(GameCanvas.readShort());
            final int count;
            car.speedSteps = new int[count = (GameCanvas.readByte() & 0xFF)];
            for (int i = 0; i < count; ++i) {
                car.speedSteps[i] = toSpeedUnits(GameCanvas.readShort());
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

    private static final void loadCarRatings(final int carTypeIndex) throws Exception {
        GameCanvas.openEntry(GameData.carSpecs[carTypeIndex * 6 + 0]);
        // Each byte is a percentage turned into a fixed-point fraction, for example 50 becomes
        // 0.5. The fourth byte is read and then ignored.
        GameScreen.carRatings[carTypeIndex][0] = GameCanvas.fixedDiv(GameCanvas.toFixed(GameCanvas.readByte() & 0xFF), GameCanvas.toFixed(100));
        GameScreen.carRatings[carTypeIndex][1] = GameCanvas.fixedDiv(GameCanvas.toFixed(GameCanvas.readByte() & 0xFF), GameCanvas.toFixed(100));
        GameScreen.carRatings[carTypeIndex][2] = GameCanvas.fixedDiv(GameCanvas.toFixed(GameCanvas.readByte() & 0xFF), GameCanvas.toFixed(100));
        GameCanvas.readByte();
    }

    private static void loadFonts() {
        GameScreen.fontMaps = new short[2][];
        GameCanvas.openPack("/4");
        try {
            for (int i = 0; i < 2; ++i) {
                GameScreen.fontMaps[i] = (short[])GameCanvas.loadShorts(0 + i);
            }
        } catch (Exception ex) {
            new StringBuffer().append("Error LoadFonts: ").append(ex);
        } finally {
            GameCanvas.closePack();
        }
    }

    private static void loadFontSprite(final int resourceIndex, final int viewIndex) throws Exception {
        GameScreen.fonts[viewIndex] = new Sprite();
        GameScreen.fonts[viewIndex].load(GameCanvas.loadResource(resourceIndex), 0);
        // Expects fonts to be loaded first, with viewIndex 0 or 1.
        GameScreen.fonts[viewIndex].animation.setFontData(GameScreen.fontMaps[viewIndex]);
    }

    private static final void loadTrackOutline(final int level) {
        // Computed before the pack is opened. Both coordinates of each of the 36 entries are
        // scaled by this ratio, while the first value is kept raw.
        final int scale = GameCanvas.fixedDiv(Config.scaleNumerator, Config.scaleDenominator);
        GameCanvas.openPack("/3");
        GameCanvas.openEntry(GameData.levelTable[level * 9 + 3]);
        // The table is created lazily for nine levels, so level must be 0..8.
        if (GameScreen.trackOutlines == null) {
            trackOutlines = new int[9][3][];
        }
        GameScreen.trackOutlines[level][0] = new int[36];
        GameScreen.trackOutlines[level][1] = new int[36];
        GameScreen.trackOutlines[level][2] = new int[36];
        for (int i = 0; i < 36; ++i) {
            GameScreen.trackOutlines[level][0][i] = GameCanvas.readShort();
            GameScreen.trackOutlines[level][1][i] = GameCanvas.fixedMul(GameCanvas.toFixed(readSignedByte()), scale);
            GameScreen.trackOutlines[level][2][i] = GameCanvas.fixedMul(GameCanvas.toFixed(readSignedByte()), scale);
        }
        GameCanvas.closePack();
    }

    /**
     * Reads one track entry from resource "/3" strictly in file order, so every read, skip and
     * ignored byte below must stay in this sequence or all later fields shift. Any exception ends
     * loading early, leaving the fields read so far set and the rest as before.
     */
    private static void loadTrack(int trackIndex) {
        String trackFile;
        try {
            trackFile = "";
            trackFile += "/3";
            GameCanvas.openPack(trackFile);
            GameCanvas.openEntry(trackIndex);
            headerFields = new int[17];
            // The first 144 bytes of the entry are not used here.
            GameCanvas.skip(144);
            headerFields[8] = GameCanvas.readByte() & 0xFF;
            headerFields[9] = readColor();
            headerFields[10] = readColor();
            nearRoadColor = readColor();
            headerFields[11] = readColor();
            headerFields[12] = readColor();
            headerFields[13] = readColor();
            headerFields[14] = readColor();
            fogStart = GameCanvas.readShort();
            headerFields[2] = GameCanvas.readByte() & 0xFF;
            headerFields[3] = GameCanvas.readByte() & 0xFF;
            headerFields[4] = GameCanvas.readByte() & 0xFF;
            headerFields[5] = GameCanvas.readShort();
            headerFields[6] = GameCanvas.readShort();
            headerFields[7] = GameCanvas.readShort();
            halfRoadWidth = GameCanvas.readShort();
            trackHeightUnits = GameCanvas.readShort();
            speedLineColor = readColor();
            speedLineAltColor = readColor();
            byte packedDivisor = (byte) (GameCanvas.readByte() & 0xFF);
            // Bits 4 to 6 of the byte give the divisor, so it ranges 0 to 7; for example 0x35
            // gives 3.
            segmentDivisor = (byte) ((packedDivisor & 112) >> 4);
            // The track width is twice halfRoadWidth, split into segmentDivisor lanes; halfRoadWidth
            // 300 with divisor 3 gives 200.
            trackLaneWidth = halfRoadWidth << 1;
            trackLaneWidth /= segmentDivisor;
            hudBandColor = readColor();
            // Read only to advance past this field.
            readColor();
            headerFields[15] = readColor();
            headerFields[16] = readColor();
            checkpointCount = GameCanvas.readByte() & 0xFF;
            // With a zero count the previous checkpoints array is kept, not cleared.
            if (checkpointCount != 0) {
                checkpoints = new int[checkpointCount][2];
                for (int checkpoint = 0; checkpoint < checkpointCount; ++checkpoint) {
                    checkpoints[checkpoint][0] = GameCanvas.readShort();
                    checkpoints[checkpoint][1] = GameCanvas.readShort();
                }
            }
            basePos = GameCanvas.readShort();
            blockGap = GameCanvas.readShort();
            blockFrontShade = GameCanvas.readByte() & 0xFF;
            GameCanvas.readByte();
            shadeHigh = GameCanvas.readByte() & 0xFF;
            blockCount = GameCanvas.readShort();
            if (blockCount != 0) {
                blockColors = new int[blockCount];
                blockWidths = new short[blockCount];
                blockHeights = new short[blockCount];
                for (int zone = 0; zone < blockCount; ++zone) {
                    blockColors[zone] = readColor();
                    blockWidths[zone] = (short) GameCanvas.readShort();
                    blockHeights[zone] = (short) GameCanvas.readShort();
                }
            } else {
                blockColors = null;
                blockWidths = null;
                blockHeights = null;
            }
            int sceneryCount = GameCanvas.readShort();
            // Arrays are allocated even for a count of zero, so scenery arrays are never null after
            // this point.
            if (sceneryCount >= 0) {
                objectYOffsets = new int[sceneryCount];
                carY = new int[sceneryCount];
                paletteBytes = new byte[sceneryCount];
                animData = new short[sceneryCount][];
                actionData = new short[sceneryCount][];
                for (int scenery = 0; scenery < sceneryCount; ++scenery) {
                    // 255 marks an unused entry
                    int animFirst = GameCanvas.readByte() & 0xFF;
                    if (animFirst == 255) {
                        animFirst = -1;
                    }
                    int animSecond;
                    if ((animSecond = GameCanvas.readByte() & 0xFF) == 255) {
                        animSecond = -1;
                    }
                    byte animOffset = (byte) GameCanvas.readByte();
                    int animParamA = GameCanvas.readByte() & 0xFF;
                    int animParamB = GameCanvas.readByte() & 0xFF;
                    int actionFirst = GameCanvas.readByte() & 0xFF;
                    if (actionFirst == 255) {
                        actionFirst = -1;
                    }
                    int actionSecond;
                    if ((actionSecond = GameCanvas.readByte() & 0xFF) == 255) {
                        actionSecond = -1;
                    }
                    // Animation data exists only when both sprite indices are present; otherwise
                    // the entry stays null, and prepareSceneryFrames skips nulls.
                    if (animFirst >= 0 && animSecond >= 0) {
                        animData[scenery] = new short[5];
                        animData[scenery][0] = (short) animFirst;
                        animData[scenery][1] = (short) animSecond;
                        animData[scenery][2] = animOffset;
                        animData[scenery][3] = (short) animParamA;
                        animData[scenery][4] = (short) animParamB;
                    }
                    // Likewise the action pair is kept only when both halves are present.
                    if (actionFirst >= 0 && actionSecond >= 0) {
                        actionData[scenery] = new short[2];
                        actionData[scenery][0] = (short) actionFirst;
                        actionData[scenery][1] = (short) actionSecond;
                    }
                    objectYOffsets[scenery] = GameCanvas.readShort();
                    carY[scenery] = GameCanvas.readShort();
                    // Skipped byte between position and palette.
                    GameCanvas.readByte();
                    paletteBytes[scenery] = (byte) (GameCanvas.readByte() & 0xFF);
                }
            }
            int skipCount;
            // Length-prefixed block that is skipped whole.
            if ((skipCount = GameCanvas.readByte() & 0xFF) > 0) {
                GameCanvas.skip(skipCount);
            }
            decorCount = GameCanvas.readShort();
            if (decorCount > 0) {
                decorShapeCounts = new byte[decorCount];
                decorShapes = new short[decorCount][][];
                for (int decor = 0; decor < decorCount; ++decor) {
                    decorShapeCounts[decor] = (byte) (GameCanvas.readByte() & 0xFF);
                    // The shape count comes from the attribute byte, which is stored signed.
                    decorShapes[decor] = new short[decorShapeCounts[decor]][];
                    for (int shape = 0; shape < decorShapeCounts[decor]; ++shape) {
                        byte shapeType = (byte) (GameCanvas.readByte() & 0xFF);
                        // Each shape type has its own fixed length: type 0 has three bytes, types
                        // 1 and 3 four shorts, type 2 six, type 6 nine and type 5 one; index 0
                        // always repeats the type.
                        if (shapeType == 0) {
                            decorShapes[decor][shape] = new short[4];
                            decorShapes[decor][shape][0] = shapeType;
                            decorShapes[decor][shape][1] = (short) (GameCanvas.readByte() & 0xFF);
                            decorShapes[decor][shape][2] = (short) (GameCanvas.readByte() & 0xFF);
                            decorShapes[decor][shape][3] = (short) (GameCanvas.readByte() & 0xFF);
                            continue;
                        }
                        if (shapeType == 1) {
                            decorShapes[decor][shape] = new short[5];
                            decorShapes[decor][shape][0] = shapeType;
                            decorShapes[decor][shape][1] = (short) GameCanvas.readShort();
                            decorShapes[decor][shape][2] = (short) GameCanvas.readShort();
                            decorShapes[decor][shape][3] = (short) GameCanvas.readShort();
                            decorShapes[decor][shape][4] = (short) GameCanvas.readShort();
                            continue;
                        }
                        if (shapeType == 2) {
                            decorShapes[decor][shape] = new short[7];
                            decorShapes[decor][shape][0] = shapeType;
                            decorShapes[decor][shape][1] = (short) GameCanvas.readShort();
                            decorShapes[decor][shape][2] = (short) GameCanvas.readShort();
                            decorShapes[decor][shape][3] = (short) GameCanvas.readShort();
                            decorShapes[decor][shape][4] = (short) GameCanvas.readShort();
                            decorShapes[decor][shape][5] = (short) GameCanvas.readShort();
                            decorShapes[decor][shape][6] = (short) GameCanvas.readShort();
                            continue;
                        }
                        if (shapeType == 3) {
                            decorShapes[decor][shape] = new short[5];
                            decorShapes[decor][shape][0] = shapeType;
                            decorShapes[decor][shape][1] = (short) GameCanvas.readShort();
                            decorShapes[decor][shape][2] = (short) GameCanvas.readShort();
                            decorShapes[decor][shape][3] = (short) GameCanvas.readShort();
                            decorShapes[decor][shape][4] = (short) GameCanvas.readShort();
                            continue;
                        }
                        if (shapeType == 6) {
                            decorShapes[decor][shape] = new short[10];
                            decorShapes[decor][shape][0] = shapeType;
                            decorShapes[decor][shape][1] = (short) GameCanvas.readShort();
                            decorShapes[decor][shape][2] = (short) GameCanvas.readShort();
                            decorShapes[decor][shape][3] = (short) GameCanvas.readShort();
                            decorShapes[decor][shape][4] = (short) GameCanvas.readShort();
                            decorShapes[decor][shape][5] = (short) GameCanvas.readShort();
                            decorShapes[decor][shape][6] = (short) GameCanvas.readShort();
                            decorShapes[decor][shape][7] = (short) GameCanvas.readShort();
                            decorShapes[decor][shape][8] = (short) GameCanvas.readShort();
                            decorShapes[decor][shape][9] = (short) GameCanvas.readShort();
                            continue;
                        }
                        // Any other type reads nothing and leaves its slot null, so the next byte
                        // is taken as the next shape type.
                        if (shapeType != 5) continue;
                        decorShapes[decor][shape] = new short[2];
                        decorShapes[decor][shape][0] = shapeType;
                        decorShapes[decor][shape][1] = (short) GameCanvas.readShort();
                    }
                }
            }
            kerbCount = GameCanvas.readShort();
            if (kerbCount > 0) {
                kerbWidths = new int[kerbCount];
                kerbSides = new byte[kerbCount];
                kerbColors = new int[kerbCount][2];
                for (int sign = 0; sign < kerbCount; ++sign) {
                    kerbWidths[sign] = GameCanvas.readShort();
                    kerbSides[sign] = (byte) (GameCanvas.readByte() & 0xFF);
                    for (int flag = 0; flag < 2; ++flag) {
                        kerbColors[sign][flag] = readColor();
                    }
                }
            }
            grassSetCount = GameCanvas.readByte() & 0xFF;
            if (grassSetCount > 0) {
                // Four ints per prop, stored flat: two colours then two bytes.
                grassColors = new int[grassSetCount * 4];
                for (int prop = 0; prop < grassSetCount; ++prop) {
                    grassColors[prop * 4 + 0] = readColor();
                    grassColors[prop * 4 + 1] = readColor();
                    grassColors[prop * 4 + 2] = GameCanvas.readByte() & 0xFF;
                    grassColors[prop * 4 + 3] = GameCanvas.readByte() & 0xFF;
                }
            }
            placementCount = GameCanvas.readShort();
            if (placementCount > 0) {
                placementObjects = new byte[placementCount];
                placementX = new short[placementCount];
                for (int tunnel = 0; tunnel < placementCount; ++tunnel) {
                    placementObjects[tunnel] = (byte) (GameCanvas.readByte() & 0xFF);
                    placementX[tunnel] = (short) GameCanvas.readShort();
                }
            }
            segmentCount = GameCanvas.readShort();
            cellsPerSegment = GameCanvas.readByte() & 0xFF;
            headerFields[0] = GameCanvas.readByte() & 0xFF;
            headerFields[1] = GameCanvas.readByte() & 0xFF;
            // The same value seeds both bumpHeight and skyFillTop.
            bumpHeight = readSignedShort();
            skyFillTop = bumpHeight;
            curveTable = new int[segmentCount];
            slopeTable = new int[segmentCount];
            mapBytes = new byte[segmentCount];
            segmentMarks = new byte[segmentCount];
            for (int segment = 0; segment < segmentCount; ++segment) {
                // packed as mark(1) | curve(5) | slope(5) | map(5), the 5-bit fields signed
                int packed = GameCanvas.readShort();
                int value = packed >> 10 & 0x1F;
                if (value > 15) {
                    value -= 32;
                }
                // The curve field is tripled before scaling, so its raw range -16..15 becomes
                // -48..45.
                curveTable[segment] = GameCanvas.scaleCurve(value *= 3);
                value = packed >> 5 & 0x1F;
                if (value > 15) {
                    value -= 32;
                }
                slopeTable[segment] = GameCanvas.scaleCurve(value);
                mapBytes[segment] = (byte) (packed & 0x1F);
                segmentMarks[segment] = (byte) (packed >> 15 & 1);
            }
            segmentGrassSets = new int[segmentCount];
            for (int segment = 0; segment < segmentCount; ++segment) {
                segmentGrassSets[segment] = GameCanvas.readByte() & 0xFF;
            }
            segmentTextures = new byte[segmentCount];
            configBytes = new byte[segmentCount];
            recordBytes = new byte[segmentCount];
            scoreBytes = new byte[segmentCount];
            for (int segment = 0; segment < segmentCount; ++segment) {
                int packed = GameCanvas.readShort();
                // Four 4-bit fields per segment, highest nibble first.
                segmentTextures[segment] = (byte) (packed >> 12 & 0xF);
                configBytes[segment] = (byte) (packed >> 8 & 0xF);
                recordBytes[segment] = (byte) (packed >> 4 & 0xF);
                scoreBytes[segment] = (byte) (packed & 0xF);
            }
            // One id per lane of every segment, so a lane's id sits at segment * cellsPerSegment + lane.
            int effectCount = segmentCount * cellsPerSegment;
            sceneryCells = new short[effectCount];
            for (int effect = 0; effect < effectCount; ++effect) {
                sceneryCells[effect] = (short) GameCanvas.readShort();
            }
            cornerPoints = new int[segmentCount][2];
            for (int segment = 0; segment < segmentCount; ++segment) {
                // The first coordinate is stored negated.
                cornerPoints[segment][0] = GameCanvas.readShort() * -1;
                cornerPoints[segment][1] = GameCanvas.readShort();
            }
            segmentFlags = new byte[segmentCount];
            for (int segment = 0; segment < segmentCount; ++segment) {
                segmentFlags[segment] = (byte) (GameCanvas.readByte() & 0xFF);
            }
            int columnCount;
            // Each node holds a segment index, a lane, and one more byte; buildRacingLine expects
            // them ordered by segment index.
            racingLineNodes = new int[columnCount = GameCanvas.readShort()][];
            for (int column = 0; column < columnCount; ++column) {
                racingLineNodes[column] = new int[3];
                racingLineNodes[column][0] = GameCanvas.readShort();
                racingLineNodes[column][1] = GameCanvas.readByte() & 0xFF;
                racingLineNodes[column][2] = GameCanvas.readByte() & 0xFF;
            }
            finishSegment = GameCanvas.readShort();
            brakeForce2 = GameCanvas.readShort();
            panelOffsetA = GameCanvas.readShort();
            gearRatio = GameCanvas.readShort();
            exitX = GameCanvas.readShort();
            drag = GameCanvas.readShort();
            int reversed = GameCanvas.readByte() & 0xFF;
            // A stored 1 reverses direction; any other value keeps it forward.
            directionSign = reversed == 1 ? -1 : 1;
            panelSprite = GameCanvas.readByte() & 0xFF;
            panelFrame = GameCanvas.readByte() & 0xFF;
            panelYOffset = readSignedShort();
            // The same value seeds both panelYOffset and panelTop.
            panelTop = panelYOffset;
            GameCanvas.closePack();
            trackFile = "";
            // The panel sprite lives in "/8", so "/3" is closed first and only one resource is
            // open at a time.
            trackFile = trackFile + "/8";
            GameCanvas.openPack(trackFile);
            loadSprite(panelSprite, false);
            GameCanvas.closePack();
            int[] frameBounds = new int[4];
            // The bounds come back as left, top, right, bottom, so the differences are width and
            // height.
            sprites[panelSprite].animation.getFrameBounds(frameBounds, panelFrame, 0, 0, 0);
            panelFrameWidth = frameBounds[2] - frameBounds[0];
            panelFrameHeight = frameBounds[3] - frameBounds[1];
            // Example: preview width 720 on a 120-pixel screen gives 720*240/120/360 = 4. Narrow
            // previews round down to 0, so the value is clamped to at least 1.
            angleScale = panelFrameWidth * 240 / screenWidth / 360;
            if (angleScale <= 0) {
                angleScale = 1;
            }
            return;
        } catch (Exception exception) {
            trackFile = "";
            trackFile = trackFile + exception + ": loadTrack(" + trackIndex + ")";
        }
    }

    /**
     * Builds one row per segment holding the lateral x of the racing line and a limit that
     * defaults to Integer.MAX_VALUE. Needs racingLineNodes, curveTable and the lane geometry from
     * loadTrack.
     */
    private static void buildRacingLine() {
        int column = 0;
        int columnCount = racingLineNodes.length;
        int laneWidth = (halfRoadWidth << 1) / segmentDivisor;
        int segment = 0;
        racingLine = new int[segmentCount][];
        while (column < columnCount) {
            // The centre of lane n: -halfRoadWidth plus half a lane plus n lanes. With halfRoadWidth
            // 300 and lane width 200, lane 1 is at 0.
            int startX = -halfRoadWidth + (laneWidth >> 1) + laneWidth * racingLineNodes[column][1];
            int next = column + 1;
            // columns on the same lane keep a constant offset
            while (next < columnCount && racingLineNodes[column][1] == racingLineNodes[next][1]) {
                while (segment <= racingLineNodes[next][0]) {
                    racingLine[segment] = new int[2];
                    racingLine[segment][0] = startX;
                    racingLine[segment][1] = Integer.MAX_VALUE;
                    ++segment;
                }
                column = next++;
            }
            if (next < columnCount) {
                // interpolate towards the lane of the next column
                int endX = -halfRoadWidth + (laneWidth >> 1) + laneWidth * racingLineNodes[next][1];
                // The lane change is spread evenly over the segments between the two columns,
                // divided in fixed point to keep fractions; segment counts are taken from the
                // column indices.
                int step = GameCanvas.fromFixed(GameCanvas.toFixed(endX - startX) / (racingLineNodes[next][0] - racingLineNodes[column][0]));
                int x = startX + step;
                while (segment <= racingLineNodes[next][0]) {
                    racingLine[segment] = new int[2];
                    racingLine[segment][0] = x;
                    racingLine[segment][1] = Integer.MAX_VALUE;
                    ++segment;
                    x += step;
                }
                column = next;
                continue;
            }
            int step;
            int x;
            // the last column wraps around towards the first one
            if (racingLineNodes[column][1] != racingLineNodes[0][1]) {
                int endX = -halfRoadWidth + (laneWidth >> 1) + laneWidth * racingLineNodes[0][1];
                step = GameCanvas.fromFixed(GameCanvas.toFixed(endX - startX) / (segmentCount + racingLineNodes[0][0] - racingLineNodes[column][0]));
                x = startX + step;
            } else {
                x = startX;
                step = 0;
            }
            // Every remaining segment up to segmentCount gets a row, so each row exists after the
            // loop.
            while (segment < segmentCount) {
                racingLine[segment] = new int[2];
                racingLine[segment][0] = x;
                racingLine[segment][1] = Integer.MAX_VALUE;
                ++segment;
                x += step;
            }
            column = next;
        }
        // mark the rows shortly before each curve
        for (int index = 0; index < segmentCount; ++index) {
            if (curveTable[index] == 0) continue;
            int offset = 2;
            while (offset > 0) {
                --offset;
                racingLine[(index - 5 - offset + segmentCount) % segmentCount][1] = GameData.curveSpeedCap;
            }
            // Skips the rest of the curved run so only its first segment is marked; the decrement
            // leaves index on the first straight segment (or the last segment, when the run goes
            // to the end of the track), which the loop's own increment then passes.
            while (index < segmentCount && curveTable[index++] != 0) {
            }
            --index;
        }
    }

    /**
     * For each car with animation data, either builds its frame images into sprite slot 66 + index
     * or only marks its sprites as solid, depending on buildFrames. Nothing happens when no car
     * data is loaded.
     */
    private static void prepareSceneryFrames(boolean buildFrames) {
        if (animData == null) {
            return;
        }
        for (int index = 0; index < animData.length; ++index) {
            if (animData[index] == null) continue;
            short firstSprite = animData[index][0];
            short animSequence = animData[index][1];
            if (buildFrames) {
                buildSpriteFrames(66 + index, firstSprite, animSequence, -1, -1, 3);
            } else {
                markSpriteToLoad(firstSprite);
            }
            short actionSprite;
            if (actionData[index] == null || (actionSprite = actionData[index][0]) < 0 || buildFrames) continue;
            markSpriteToLoad(actionSprite);
        }
        if (buildFrames) {
            for (int index = 0; index < animData.length; ++index) {
                Sprite sprite;
                // Action sprites whose raw data is already released have been built, so they are
                // skipped. After release only the images remain.
                if (actionData[index] == null || (sprite = sprites[actionData[index][0]]).animation.rawData == null) continue;
                sprite.animation.buildImages(0, 0, -1, -1);
                sprite.animation.releaseRaw();
            }
        }
        GameCanvas.collectGarbage();
    }

    /**
     * The source image is copied into texturePixels and its slot cleared before the strip is
     * built, so both are not held in memory at once.
     */
    private static void renderTrackImages(int index) throws Exception {
        shiftPixelRows(roadTextureSources[index], texturePixels, 0, 64, 0, 0, 64, 16);
        roadTextureSources[index] = null;
        GameCanvas.collectGarbage();
        buildImageStrip(texturePixels, roadTextures[index], 22, 350, nearRoadColor, roadFogColor, headerFields[6], headerFields[7], headerFields[5]);
    }

    /**
     * Builds one 2-row image for each width from minWidth to maxWidth in steps of 8; 22 to 350
     * gives 42 images, and images must hold that many. Widths at or above highLimit fade towards
     * highColor, reaching full tint at maxWidth. Widths at or below lowLimit fade towards
     * lowColor, reaching full tint at minWidth.
     */
    private static void buildImageStrip(int[] texture, Image[] images, int minWidth, int maxWidth, int highColor, int lowColor, int lowLimit, int highLimit, int period) {
        int imageIndex = 0;
        for (int width = minWidth; width <= maxWidth; width += 8) {
            int tintAmount = 0;
            int tintColor = 0;
            if (width >= highLimit) {
                tintAmount = (width - highLimit << 8) / (maxWidth - highLimit);
                tintColor = highColor;
            } else if (width <= lowLimit) {
                tintAmount = (width - lowLimit << 8) / (minWidth - lowLimit);
                tintColor = lowColor;
            }
            // Chooses the texture row from the width, so narrower strips cycle faster. Example:
            // width 100 and period 60 give 256000/100*15/60 = 640, and 640 % 16 = 0.
            int rowStart = 256000 / width * 15 / period % 16;
            // Rounds an odd start row up to the next even one, for example 5 to 6.
            int rowAlign = rowStart % 2 == 0 ? 0 : 2 - rowStart % 2;
            drawGradientRow(texture, pixelBuffer, width, rowStart + rowAlign, 2, tintColor, tintAmount);
            images[imageIndex++] = Image.createRGBImage(pixelBuffer, width, 2, false);
        }
    }

    /**
     * Stretches one 64-texel texture row across half the target width and mirrors it, for each of
     * rows rows. Both texture and target must be large enough for rows * width pixels.
     */
    private static void drawGradientRow(int[] texture, int[] target, int width, int rowStart, int rows, int tintColor, int tintAmount) {
        // texture position is kept in 8-bit fixed point; each row is mirrored around its centre
        int step = 32768 / width;
        for (int row = 0; row < rows; ++row) {
            int textureRow;
            // Wraps the row index into the 16 rows of the texture.
            for (textureRow = rowStart + row; textureRow >= 16; textureRow -= 16) {
            }
            int position = 64 * textureRow << 8;
            int rowOffset = row * width;
            for (int column = 0; column < width >> 1; ++column) {
                int pixel = texture[position >> 8];
                // The last texel of a texture row is not blended with the next one, so sampling
                // never bleeds into the following row.
                if (((position >> 8) + 1) % 64 != 0) {
                    pixel = blendPixel(texture[(position >> 8) + 1], pixel, position & 0xFF);
                }
                int tinted = blendPixel(tintColor, pixel, tintAmount);
                target[rowOffset + column] = tinted;
                target[rowOffset + (width - column - 1)] = tinted;
                position += step;
            }
        }
    }

    /**
     * Linear blend of each colour channel: amount 0 returns base and 256 returns target, clamped
     * outside that range. The result is always fully opaque. Example: white over black at 128
     * gives 0xFF7F7F7F.
     */
    private static int blendPixel(int target, int base, int amount) {
        int redMask = 16711680;
        int alpha = -16777216;
        if (amount <= 0) {
            return base;
        }
        if (amount >= 256) {
            return target;
        }
        int red = alpha | (target & redMask) * amount + (base & redMask) * (256 - amount) >> 8 & redMask;
        int greenMask = redMask >> 8;
        int redGreen = red | (target & greenMask) * amount + (base & greenMask) * (256 - amount) >> 8 & greenMask;
        return redGreen | (target & 0xFF) * amount + (base & 0xFF) * (256 - amount) >> 8 & 0xFF;
    }

    private static void markSpriteToLoad(int index) {
        spritesToLoad[index] = true;
    }

    /**
     * Loads entry index from the open resource. With prepare, images are built for every palette
     * and the raw data is released, so the raw data can't be used afterwards.
     */
    private static Sprite createSprite(int index, boolean prepare, int offset, int mode) throws Exception {
        Sprite sprite;
        (sprite = new Sprite()).load(GameCanvas.loadResource(index), 0);
        if (prepare) {
            for (int palette = 0; palette < sprite.animation.paletteCount; ++palette) {
                sprite.animation.buildImages(palette, offset, mode, -1);
            }
            sprite.animation.releaseRaw();
        }
        return sprite;
    }

    private static void loadSprite(int index, boolean prepare) throws Exception {
        sprites[index] = createSprite(index, prepare, 0, -1);
    }

    private static void releaseSprite(int index) {
        sprites[index] = null;
    }

    /**
     * Frees the slots filled by loadOverlay and any other user of 34 and 35.
     */
    private static void releaseTrackSprites() {
        releaseSprite(34);
        releaseSprite(35);
        GameCanvas.collectGarbage();
    }

    /**
     * Loads slot 34 only when it is empty, so repeated calls reuse it until releaseTrackSprites
     * clears it.
     */
    private static void loadOverlay() throws Exception {
        String packName;
        if (sprites[34] == null) {
            packName = "";
            packName = packName + "/8";
            GameCanvas.openPack(packName);
            loadSprite(34, false);
            sprites[34].animation.buildImages(0, 0, -1, -1);
            sprites[34].buildFrame(1, 30);
            sprites[34].buildFrame(1, 32);
            sprites[34].buildFrame(1, 33);
            sprites[34].animation.releaseRaw();
            GameCanvas.closePack();
        }
    }

    /**
     * Loads the texts named by languagePath and closes the resource.
     */
    private static void loadMenuTexts() throws Exception {
        GameCanvas.loadTexts(languagePath, 0);
        GameCanvas.closePack();
    }

    /**
     * Fills 22 driver names from every ninth entry of GameData.entries; slot 10 is then replaced by a fixed
     * text. With stripPrefix, everything up to and including the first '.' is dropped.
     */
    private static void loadDriverNames(boolean stripPrefix) {
        driverNames = new String[23];
        for (int i = 0; i < 22; ++i) {
            driverNames[i] = GameCanvas.getText(GameData.entries[i * 9 + 0]);
            int dot;
            if (!stripPrefix || (dot = driverNames[i].indexOf(46)) < 0) continue;
            driverNames[i] = driverNames[i].substring(dot + 1);
        }
        // Runs exactly once.
        for (int i = 0; i < 1; ++i) {
            driverNames[10] = GameCanvas.getText(GameData.pilotData[26]);
            int dot;
            if (!stripPrefix || (dot = driverNames[10].indexOf(46)) < 0) continue;
            driverNames[10] = driverNames[10].substring(dot + 1);
        }
    }

    private static void loadCreditTexts() {
        // Any stored language other than 2 falls back to languageCodes[0], so codes 11 and 12 only take
        // effect through languageCodes[0].
        byte language = languageCodes[languageIndex];
        if (language != 2) {
            language = languageCodes[0];
        }
        if (language == 11) {
            GameCanvas.loadTexts("/PL", 0);
        } else if (language == 12) {
            GameCanvas.loadTexts("/TR", 0);
        } else {
            String packName = "";
            packName = packName + "/" + GameCanvas.languageCode(language);
            GameCanvas.loadTexts(packName, 0);
        }
        // Texts must be fetched before GameCanvas.closePack below. The credit slots skipped here keep
        // whatever they held.
        creditLines[8] = GameCanvas.getText(34);
        creditLines[9] = GameCanvas.getText(35);
        creditLines[11] = GameCanvas.getText(37);
        creditLines[13] = GameCanvas.getText(39);
        creditLines[15] = GameCanvas.getText(41);
        for (int i = 0; i < 5; ++i) {
            creditLines[17 + i] = GameCanvas.getText(43 + i);
        }
        for (int i = 0; i < 3; ++i) {
            creditLines[23 + i] = GameCanvas.getText(49 + i);
        }
        creditLines[27] = GameCanvas.getText(53);
        creditLines[28] = GameCanvas.getText(54);
        creditLines[30] = GameCanvas.getText(56);
        creditLines[32] = GameCanvas.getText(58);
        creditLines[34] = GameCanvas.getText(60);
        creditLines[32] = GameCanvas.getText(58);
        creditLines[34] = GameCanvas.getText(60);
        creditLines[36] = GameCanvas.getText(62);
        creditLines[38] = GameCanvas.getText(64);
        creditLines[40] = GameCanvas.getText(66);
        for (int i = 0; i < 20; ++i) {
            creditLines[42 + i] = GameCanvas.getText(68 + i);
        }
        creditLines[63] = GameCanvas.getText(89);
        for (int i = 0; i < 28; ++i) {
            creditLines[65 + i] = GameCanvas.getText(91 + i);
        }
        GameCanvas.closePack();
        GameCanvas.restoreTexts();
    }

    /**
     * Fills every null slot of creditLines from consecutive text ids starting at 30. Slot i
     * normally uses id 30 + i, because code advances once per iteration even when the slot is
     * already filled.
     */
    private static void fillCreditLines() {
    	int code = 30;
        for (int i = 0; i < 103; i++) {
            if (creditLines[i] == null) {
                switch (i) {
                    // Slot 1 shows text id 31 followed by a space and the MIDlet-Version property.
                    // It falls back to "0.0.0" when the property is missing or empty.
                    case 1:
                    	appVersion = GloftFFER.midlet.getAppProperty("MIDlet-Version");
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
     * Always reloads font resource 2 into fonts[0], dropping the old font first. Images are built
     * for palettes 1, 0 and 3 in this order, and the font is left on palette 3. cursorY and selectorX
     * are both set to the font's paletteCount.
     */
    private static void loadMainFont() throws Exception {
        fonts[0] = null;
        GameCanvas.collectGarbage();
        loadFontSprite(2, 0);
        fonts[0].animation.setPalette(1);
        fonts[0].animation.buildImages(1, 0, -1, -1);
        fonts[0].animation.setPalette(0);
        fonts[0].animation.buildImages(0, 0, -1, -1);
        fonts[0].animation.setPalette(3);
        fonts[0].animation.buildImages(3, 0, -1, -1);
        cursorY = selectorX = fonts[0].animation.paletteCount;
    }

    /**
     * Loads view 3 into slot 1 only once. The slot stays filled until unloadMenu sets it back to
     * null.
     */
    private static void loadTitleFont() throws Exception {
        if (fonts[1] == null) {
            loadFontSprite(3, 1);
            fonts[1].animation.setPalette(0);
            fonts[1].animation.buildImages(0, 0, -1, -1);
        }
    }

    private static void unloadMenu() throws Exception {
        // Releases sprites 0 to 45 but skips 34, so sprite 34 survives the level unload.
        // clearGameData uses the same loop with the same exception.
        for (int i = 0; i < 46; i++) {
            if (i == 34) continue;
            releaseSprite(i);
        }
        Navigator.stopAll();
        Navigator.unload(8);
        Navigator.unload(14);
        Navigator.unload(12);
        fonts[1] = null;
        keyScreenCodes = null;
        trackOutlines  = null;
        GameCanvas.clearBuffers();
        appVersion = null;
        backgroundSource = null;
        barCapImage = null;
        barTileImage = null;
        carRatings = null;
        bounds = null;
        driverNames = null;
        creditLines = null;
        GameCanvas.collectGarbage();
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
     * GameData.entries holds 9 values per driver, so its 198 values give 22 entries. Any values left
     * over after the last full group of 9 are dropped by the integer division.
     */
    private static void initDriverEntries() {
        objectEntries = new Racer[GameData.entries.length / 9];
        for (int i = 0; i < objectEntries.length; i++) {
            objectEntries[i] = new Racer();
            objectEntries[i].setDriver(i);
            objectEntries[i].index = i;
        }
    }

    /**
     * Releases everything a race loaded. Units 9 and 7 stay loaded while seasonEnded is set.
     * Arrays are nulled before the caches are cleared, so nothing still references the cached data
     * when GameCanvas.clearBuffers runs.
     */
    private static void clearGameData() throws Exception {
        headerFields = null;
        Navigator.stopAll();
        Navigator.unload(6);
        if (!seasonEnded) {
            Navigator.unload(9);
            Navigator.unload(7);
        }
        Navigator.unload(11);
        Navigator.unload(10);
        Navigator.unload(14);
        Navigator.unload(12);
        Navigator.unload(raceMusic);
        roadSegments  = null;
        roadX   = null;
        roadZ = null;
        roadY = null;
        roadDx = null;
        savedSegment        = null;
        roadDz       = null;
        roadDy  = null;
        roadScale = null;
        roadClipBottom= null;
        roadClipX= null;
        roadClipWidth       = null;
        roadRacerCounts  = null;
        rowLaneIndexes = null;
        laneIndexes = null;
        projectionDepthRef= null;
        // Nested arrays are emptied slot by slot before the outer reference is dropped. Every such
        // block tolerates a null outer array and null inner rows.
        if (roadRacers != null) {
            for (int i = 0; i < roadRacers.length; i++) {
                roadRacers[i] = null;
            }
            roadRacers = null;
        }
        rowScreenX = null;
        rowScreenY = null;
        rowScreenWidth = null;
        rotatedPixels  = null;
        mirrorPixels = null;
        bounds     = null;
        markers = null;
        curveTable = null;
        slopeTable   = null;
        mapBytes = null;
        segmentMarks = null;
        blockColors = null;
        blockWidths = null;
        blockHeights = null;
        // panelSprite is released here as well as in the loop over 0 to 45 further down. That loop
        // skips only 34, so it releases that sprite again unless panelSprite is 34.
        releaseSprite(panelSprite);
        objectYOffsets = null;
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
        placementObjects = null;
        placementX = null;
        sceneryCells = null;
        segmentFlags = null;
        if (roadTextures != null) {
            for (int i = 0; i < roadTextures.length; i++) {
                if (roadTextures[i] != null) {
                    for (int j = 0; j < roadTextures[i].length; j++) {
                        roadTextures[i][j] = null;
                    }
                }
                roadTextures[i] = null;
            }
            roadTextures = null;
        }
        decorShapeCounts  = null;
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
        // releasePlayerSprite runs after the race arrays are dropped and before the actors and the player are
        // released.
        releasePlayerSprite();
        Racer.sharedData = null;
        hudGaugeSprite = null;
        loadStep = 0;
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
        kerbWidths  = null;
        kerbSides = null;
        kerbColors   = null;
        Racer.sharedBytes = null;
        messageText     = null;
        driverNames = null;
        segmentTextures = null;
        configBytes = null;
        recordBytes  = null;
        scoreBytes  = null;
        bulletSpeed   = null;
        grassColors  = null;
        objectEntries = null;
        racingLine = null;
        racingLineNodes = null;
        roadTextureSources = null;
        actors = null;
        buttonIconSprite = buttonSprite = null;
        GameCanvas.collectGarbage();
    }

    /**
     * Empties both three-level image tables and sets them to null. It does nothing if either table
     * is already null.
     */
    private static void releaseLayerImages() {
        if (frameImageOffsets != null) {
            for (int i = 0; i < frameImageOffsets.length; i++) {
                if (frameImageOffsets[i] != null) {
                    for (int j = 0; j < frameImageOffsets[i].length; j++) {
                        frameImageOffsets[i][j] = null;
                    }
                    frameImageOffsets[i] = null;
                }
            }
            frameImageOffsets = null;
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
     * amplitude. The device shake is called whenever vibrationOn is set, even when the new shake was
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
        if (vibrationOn) {
            GameCanvas.startVibration(effectAmplitude);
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
     * While effectTimer is positive, the offset step is GameCanvas.toFixed(timer *
     * duration) / amplitude, so it shrinks as the timer runs down. effectSign flips every update,
     * so the camera alternates between opposite offsets. elapsed is subtracted from the timer each
     * update. The camera is reset once the timer reaches zero or below. The division assumes
     * effectAmplitude is not zero, so startEffect should be called with a nonzero amplitude.
     */
    private static void updateEffect(int elapsed) throws Exception {
        if (effectTimer > 0) {
            int step = GameCanvas.toFixed(effectTimer * effectDuration) / effectAmplitude;
            int x   = GameCanvas.fromFixed(effectDx * step) * effectSign;
            int y   = GameCanvas.fromFixed(effectDy * step) * effectSign;
            moveCamera(x, y);
            effectSign = -effectSign;
            effectTimer -= elapsed;
            if (effectTimer <= 0) {
                moveCamera(0, 0);
            }
        }
    }

    /**
     * Draws one frame of the race HUD. Parts of it are redrawn only on certain ticks unless
     * needsLayout forces a full redraw, so what stays on screen from earlier frames matters.
     */
    private static void render() throws Exception {
        setClipOffset(0, 0, screenWidth, screenHeight);
        moveCamera(0, 0);
        // The car is drawn only once a car is selected, the race is not finished and currentState is
        // not 35.
        if (carSelected && currentState != 35 && !finished) {
            player.update(delta);
            int steerMagnitude;
            // Steering is turned into a frame index as twice the magnitude of steer / steerStep,
            // because each steering step uses two frames: the front wheel at steerFrame and the
            // rear at steerFrame + 1.
            int steerFrame = (steerMagnitude = player.steer / steerStep < 0 ? -(player.steer / steerStep) : player.steer / steerStep) << 1;
            int flip = 0;
            if (player.steer > 0) flip = 1;
            int now;
            // The shake offsets come from the low bits of the clock, so each is 0 or 1 (0 to 3 for
            // the body) and varies from frame to frame without any extra state.
            int wheelShakeX = (now = (int) System.currentTimeMillis()) % 2;
            int wheelShakeY = now % 2 % 2;
            int rearShakeX = now % 3 % 2;
            int rearShakeY = now % 4 % 2;
            int bodyShakeY = now % 5 % 4;
            int bodyShakeX = now % 6 % 4;
            int speedLevel = GameCanvas.abs(player.speed) / player.speedScale;
            // The accumulator grows by speed every frame, so the wheel and body animation frames
            // below advance faster the faster the car goes.
            accumulator += speedLevel;
            // no shaking at low speed
            if (speedLevel <= 408) {
                bodyShakeY = bodyShakeX = 0;
                rearShakeX = rearShakeY = 0;
                wheelShakeX = wheelShakeY = 0;
            }
            int wheelFrame = GameCanvas.fromFixed(accumulator) % 3;
            int bodyFrame = GameCanvas.fromFixed(accumulator) % carBodySprite.animation.frameCount(0);
            // Off road at speed, the global Racer.shakeX and shakeY are added on top of the local
            // shake.
            if (player.offRoad != 0 && speedLevel > 408) {
                wheelSprite.animation.drawAnimFrame(GameCanvas.screenGraphics, steerFrame, wheelFrame, Config.carX + wheelShakeY + Racer.shakeX, 251 + wheelShakeY + Racer.shakeY, flip);
                wheelSprite.animation.drawAnimFrame(GameCanvas.screenGraphics, steerFrame + 1, wheelFrame, Config.carX + rearShakeX + Racer.shakeX, 251 + rearShakeY + Racer.shakeY, flip);
                carBodySprite.animation.drawAnimFrame(GameCanvas.screenGraphics, 0, bodyFrame, Config.carX + bodyShakeX + Racer.shakeX, 251 + bodyShakeY + Racer.shakeY, 0);
            } else {
                wheelSprite.animation.drawAnimFrame(GameCanvas.screenGraphics, steerFrame, wheelFrame, Config.carX + wheelShakeX, 251 + wheelShakeY, flip);
                wheelSprite.animation.drawAnimFrame(GameCanvas.screenGraphics, steerFrame + 1, wheelFrame, Config.carX + rearShakeX, 251 + rearShakeY, flip);
                carBodySprite.animation.drawAnimFrame(GameCanvas.screenGraphics, 0, bodyFrame, Config.carX, 251, 0);
            }
            int overlayX = Config.centerX - (bufferWidth >> 1);
            int overlayY = Config.centerY - (bufferHeight >> 1);
            // Rotates the overlay buffer by twice the steering value before it is blitted centred
            // on Config.centerX/centerY.
            rotateView(player.steer << 1);
            GameCanvas.screenGraphics.drawRGB(rotatedPixels, 0, bufferWidth, overlayX + wheelShakeY, overlayY + wheelShakeX, bufferWidth, bufferHeight, true);
        }
        boolean messageActive = false;
        // When a message has just started (bannerTimer at Config.messageTime) or has just ended
        // (-1), the whole HUD is laid out again. This repaints the area the banner covered. -1 is
        // then reset to 0 so this happens only once.
        if (bannerTimer == Config.messageTime || bannerTimer == -1) {
            needsLayout = true;
            if (bannerTimer == -1) bannerTimer = 0;
        }
        if (bannerTimer > 0) {
            messageActive = true;
            if (needsLayout) bannerRedraw = true;
        }
        int redrawMask = 63;
        hudDirtyBits |= 32;
        hudDirtyBits |= 8;
        // A full layout clears the top area to black while a message starts, or to backColor
        // otherwise, and repaints the bottom 20-pixel strip.
        if (needsLayout) {
            redrawMask = 127;
            if (bannerTimer == Config.messageTime) GameCanvas.screenGraphics.setColor(0);
            else GameCanvas.screenGraphics.setColor(backColor);
            fillClippedRect(0, 0, fullWidth, topBarHeight);
            GameCanvas.screenGraphics.setColor(hudBandColor);
            fillClippedRect(0, screenHeight - 20, fullWidth, 20);
            // OR with -1 sets every bit, so every part of the HUD that is gated on a bit redraws
            // this frame.
            hudDirtyBits |= -1;
        }
        drawAnimatedButtons(4);
        int lapTime;
        // On the final lap with raceEnded, player.lap equals raceLaps and is one past the last timed
        // lap, so the time of the previous lap is shown instead.
        if (player.lap == raceLaps && raceEnded) lapTime = lapTimes[player.lap - 1];
        else lapTime = lapTimes[player.lap];
        // Partial redraws are spread across a 12-tick cycle at offsets 0, 8, 4, 6 and 2, so each
        // frame repaints only one or two HUD blocks.
        if ((needsLayout || GameCanvas.tick % 12 == 0) && !messageActive) {
            drawPanel(2, 3, timeLabelWidth + 4, 10, 3355443, 7960953, 1842204, 47, 10, 16777215, 10920352, 6316128);
            fonts[0].animation.setPalette(1);
            int labelX = 4 + (timeLabelWidth >> 1);
            drawString(GameCanvas.getText(16), 0, labelX, 4, 17);
            formatTime(lapTime);
            fonts[0].animation.setPalette(0);
            drawString(textBuffer.toString(), 0, 4, 14, 20);
            int lapNumber = player.lap + 1;
            // The lap counter is capped at raceLaps, so the finished state reads "raceLaps/raceLaps" rather
            // than one past it.
            if (player.lap == raceLaps) lapNumber = raceLaps;
            // Bit 1 asks for a lap panel redraw. It is cleared here so the panel is drawn once per
            // request.
            if ((hudDirtyBits & 1) != 0) {
                hudDirtyBits &= -2;
                drawPanel(2, 33, lapLabelWidth + 4, 10, 3355443, 7960953, 1842204, 47, 10, 16777215, 10920352, 6316128);
                fonts[0].animation.setPalette(1);
                int lapLabelX = 4 + (lapLabelWidth >> 1);
                drawString(GameCanvas.getText(17), 0, lapLabelX, 34, 17);
                fonts[0].animation.setPalette(0);
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(lapNumber);
                textBuffer.append('/');
                textBuffer.append(raceLaps);
                drawString(textBuffer.toString(), 0, 4, 44, 20);
            }
        }
        if ((needsLayout || (hudDirtyBits & 2) != 0 || (GameCanvas.tick + 8) % 12 == 0) && !messageActive) {
            int mapX;
            // The minimap is a 51x51 box centred in the free space between the left and right HUD
            // panels, and the clip keeps the trail inside it.
            setClipOffset(mapX = 34 + (screenWidth - 32 - 59 >> 1) - 25, 3, 51, 51);
            GameCanvas.screenGraphics.setColor(minimapColor);
            fillClippedRect(mapX + 1, 4, 49, 49);
            GameCanvas.screenGraphics.drawLine(mapX, 3, mapX + 51, 3);
            GameCanvas.screenGraphics.drawLine(mapX, 53, mapX + 51, 53);
            GameCanvas.screenGraphics.drawLine(mapX, 3, mapX, 54);
            GameCanvas.screenGraphics.drawLine(mapX + 51 - 1, 3, mapX + 51 - 1, 54);
            int trailX;
            // Two trails start from the same point: one forward from the player's segment and one
            // backward from the segment before it. Together they form the whole visible track.
            drawTrail(trailX = mapX + 25, 38, GameCanvas.rightAngle, player.segment, mapX, 3, trailX + 51, 54, true, true);
            drawTrail(trailX, 38, GameCanvas.backAngle, player.segment - 1, mapX, 3, trailX + 51, 54, true, false);
            int markerCount = 0;
            while (markers[markerCount][0] != 0) markerCount++;
            int arrowX = 0;
            int arrowY = 0;
            for (int index = 0; index < markerCount; index++) {
                // Type 2 marks another racer as a 3x3 dot, type 1 marks the start line as a double
                // bar, and type 3 marks the player, whose arrow is drawn after the loop.
                switch (markers[index][0]) {
                    case 2: {
                        int markX = markers[index][1];
                        int markY = markers[index][2];
                        GameCanvas.screenGraphics.setColor(3158064);
                        fillClippedRect(markX - 1, markY - 1, 3, 3);
                        break;
                    }
                    case 1: {
                        int markX = markers[index][1];
                        int markY = markers[index][2];
                        GameCanvas.screenGraphics.setColor(1579184);
                        GameCanvas.screenGraphics.drawLine(markX - 4, markY - 1, markX + 5, markY - 1);
                        GameCanvas.screenGraphics.drawLine(markX - 4, markY, markX + 5, markY);
                        break;
                    }
                    case 3:
                        arrowX = markers[index][1];
                        arrowY = markers[index][2];

                }
                // Each entry is cleared once used, so the next minimap redraw starts from an empty
                // list.
                markers[index][0] = 0;
                markers[index][1] = 0;
                markers[index][2] = 0;
            }
            // The arrow is drawn at the last type 3 marker. If no marker had type 3 it is drawn at
            // (0, 0).
            GameCanvas.screenGraphics.setColor(11540504);
            GameCanvas.screenGraphics.fillTriangle(arrowX + 1, arrowY - 1, arrowX - 2, arrowY + 2, arrowX + 1, arrowY + 2);
            GameCanvas.screenGraphics.fillTriangle(arrowX + 1, arrowY, arrowX + 1, arrowY + 2, arrowX + 3, arrowY + 2);
            GameCanvas.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        }
        if (((hudDirtyBits & 2) != 0 && !messageActive) || (finished && (needsLayout || (GameCanvas.tick + 8) % 12 == 0))) {
            hudDirtyBits &= -3;
            int rowY = 3;
            // Shows a window of at most three standings rows ending at the player. For example,
            // position 5 shows rows 3 to 5, and positions 0 to 2 show rows 0 to 2. The window is
            // cut at actors.length.
            int first = Math.max(0, player.position - 2);
            int last = Math.max(player.position + 1, 3);
            last = Math.min(last, actors.length);
            for (int index = first; index < last; index++) {
                int rank = actors[index].position + 1;
                int textY = rowY + 4;
                int textX;
                if (index == player.position) {
                    drawFrame(playerStandingsX, rowY, 13, 11935005, 13065281, 7736332, 60, 13, 16777215, 10920352, 6316128);
                    // One-digit ranks use the single-digit drawer, offset to centre them in the
                    // 13-pixel cell.
                    if (rank < 10) {
                        drawDigit(hudGaugeSprite, 31, rank, playerStandingsX + 7, textY);
                    } else {
                        drawNumber(hudGaugeSprite, 31, rank, playerStandingsX + 2 + 0, textY, 1);
                    }
                    textX = playerStandingsX + 13 + 2;
                    fonts[0].animation.setPalette(0);
                    drawString(actors[index].name, 0, textX, textY, 20);
                } else {
                    textX = standingsX + 7;
                    drawFrame(standingsX, rowY, 13, 3355443, 7960953, 1842204, 60, 13, 16777215, 10920352, 6316128);
                    fonts[0].animation.setPalette(1);
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(rank);
                    drawString(textBuffer.toString(), 0, textX, textY, 24);
                    textX += 7;
                    if (actors[index].retired) {
                        fonts[0].animation.setPalette(2);
                        drawString(GameCanvas.getText(22), 0, textX, textY, 20);
                    } else {
                        fonts[0].animation.setPalette(0);
                        drawString(actors[index].name, 0, textX, textY, 20);
                    }
                }
                rowY += 17;
            }
        }
        // (redrawMask & 96) is nonzero for both 63 and 127, so this block is gated only by the
        // tick and by bit 32, which was set above.
        if ((needsLayout || (GameCanvas.tick + 4) % 12 == 0) && (hudDirtyBits & 32) != 0 && (redrawMask & 96) != 0) {
            int speedValue = scaleUnits(player.speed);
            int panelY = bottomHudY;
            int digitY = panelY + 1;
            drawPanel(75, panelY - 1, 30, 10, 3355443, 7960953, 1842204, 30, 12, 16777215, 10920352, 6316128);
            fonts[0].animation.setPalette(1);
            int labelId = metricUnits ? 19 : 20;
            int labelY = digitY - 1;
            drawString(GameCanvas.getText(labelId), 0, 77, labelY, 20);
            int digitX = 95;
            digitY += 10;

            // three digits, right to left
            for (int index = 0; index < 3; digitX -= 9, speedValue /= 10, index++) {
                int digitValue = speedValue % 10;
                drawDigit(hudGaugeSprite, 41, digitValue, digitX, digitY);
            }
            hudDirtyBits &= -33;
        }
        if (needsLayout || (GameCanvas.tick + 6) % 12 == 0) {
            // fixedDiv gives the rev fraction in fixed point. Multiplying by barWidth and then
            // calling toInt gives the filled pixel width used by the clip below.
            int fill = GameCanvas.fixedDiv(player.revs, Config.maxRevs) * barWidth;
            int gaugeY = bottomHudY;
            hudGaugeSprite.draw(GameCanvas.screenGraphics, 1, 123, gaugeY);
            setClipOffset(123, gaugeY, GameCanvas.fromFixed(fill) - 1, barWidth);
            hudGaugeSprite.draw(GameCanvas.screenGraphics, 0, 123, gaugeY);
            setClipOffset(0, 0, screenWidth, screenHeight);
            hudGaugeSprite.animation.drawAnimFrame(GameCanvas.screenGraphics, 0, Racer.gaugeFrame, 123, gaugeY - 1, 0);
        }
        if (needsLayout || (GameCanvas.tick + 2) % 12 == 0) {
            sprites[17].animation.setPalette(2);
            int module = 11;
            sprites[17].animation.drawModule(GameCanvas.screenGraphics, module, 234, 202, 0);
            sprites[17].animation.getModuleBounds(bounds, module, 0, 0, 0);
            // The empty part of the health gauge is (1 - displayHealth) times the module height in fixed
            // point. The filled module is drawn clipped below that height.
            int emptyPart = (GameCanvas.FIXED_ONE - player.displayHealth) * (bounds[3] - bounds[1]);
            int emptyHeight = GameCanvas.fromFixed(emptyPart);
            // A nonzero health that rounds to a fully empty gauge keeps one pixel row, so any
            // health stays visible.
            if (player.displayHealth != 0 && emptyHeight == bounds[3] - bounds[1]) --emptyHeight;
            setClipOffset(234, 202 + emptyHeight, bounds[2] - bounds[0], bounds[3] - bounds[1] - emptyHeight);
            module = 12;
            sprites[17].animation.drawModule(GameCanvas.screenGraphics, module, 234, 202, 0);
            setClipOffset(0, 0, screenWidth, screenHeight);
            sprites[17].animation.drawModule(GameCanvas.screenGraphics, 10, 234, 202, 0);
            int heatColor;
            // Heat 0 uses heatColors[4], and each further quarter of FIXED_ONE steps down to the
            // next colour. Heat above three quarters uses hudBandColor.
            if (player.heat == 0) heatColor = Config.heatColors[4];
            else if (player.heat <= (GameCanvas.FIXED_ONE >> 2)) heatColor = Config.heatColors[3];
            else if (player.heat <= (GameCanvas.FIXED_ONE >> 1)) heatColor = Config.heatColors[2];
            else if (player.heat <= 3 * (GameCanvas.FIXED_ONE >> 2)) heatColor = Config.heatColors[1];
            else heatColor = hudBandColor;
            GameCanvas.screenGraphics.setColor(heatColor);
            // Car type 11 uses its own indicator rectangles and module 52 instead of 51.
            int[][] rects = player.carType == 11 ? Config.altIndicatorRects : Config.indicatorRects;
            int index;
            for (index = 0; index < 4; ++index) {
                fillClippedRect(rects[index][0] + 179, rects[index][1] + 202, rects[index][2], rects[index][3]);
            }
            module = 51;
            if (player.carType == 11) module = 52;
            hudGaugeSprite.animation.drawModule(GameCanvas.screenGraphics, module, 179, 202, 0);
        }
        if (bannerTimer > 0) {
            if (bannerRedraw) {
                // The banner is uncovered through a clip that grows with msgWidth and msgHeight,
                // so it appears to unroll from the left.
                GameCanvas.screenGraphics.setClip(0, 55 - msgHeight, msgWidth, msgHeight);
                GameCanvas.screenGraphics.setColor(16777215);
                GameCanvas.screenGraphics.fillRect(0, -3, Config.bannerWidth, 58);
                GameCanvas.screenGraphics.setColor(9605778);
                GameCanvas.screenGraphics.drawLine(0, -4, 0 + Config.bannerWidth, -4);
                GameCanvas.screenGraphics.setColor(11316396);
                GameCanvas.screenGraphics.drawLine(0, 0, 0 + Config.bannerWidth, 0);
                GameCanvas.screenGraphics.setColor(6250335);
                GameCanvas.screenGraphics.fillRect(0, -3, Config.bannerWidth, 0);
                GameCanvas.screenGraphics.fillRect(7, 55, Config.messageMaxWidth, 0);
                int shade = 212;
                for (int line = 0; line < 4; ++line) {
                    GameCanvas.screenGraphics.setColor(shade, shade, shade);
                    GameCanvas.screenGraphics.drawLine(0, 1 + line, 0 + Config.bannerWidth, 1 + line);
                    GameCanvas.screenGraphics.drawLine(0, 54 - line, 0 + Config.bannerWidth, 54 - line);
                    shade += 10;
                }
            }
            sprites[39].render();
            // messageSound 0 is the only case that shows the animated sprite. showMessage sets it
            // to 0 only for flag 64.
            if (messageSound == 0) {
                int frameTotal = sprites[17].animation.frameCount(0);
                if (GameCanvas.tick % 2 == 0) {
                    animFrame = (animFrame + 1) % frameTotal;
                }
                sprites[17].animation.drawAnimFrame(GameCanvas.screenGraphics, 0, animFrame, 180, 5, 0);
            }
            if (bannerRedraw) {
                // For flags 128 and 256 the previous lap time is written after the wrapped
                // message, followed by a full stop.
                if (lowestFlag == 128 || lowestFlag == 256) {
                    formatTime(lapTimes[player.lap - 1]);
                    textBuffer.insert(0, ' ');
                    String timeText;
                    int timeWidth = measureTextWidth(timeText = textBuffer.toString(), 0);
                    int lineHeight = fonts[0].animation.lineHeight + fonts[0].animation.lineSpacing;
                    glyphBuffer = fonts[0].animation.wrap(messageText, Config.messageTextWidth);
                    // The time is placed after the last wrapped line, using the offset at index 2
                    // * glyphBuffer[0] of the wrap result. The text block is centred on y = 28 by
                    // its line count.
                    int timeX = 48 + glyphBuffer[glyphBuffer[0] * 2];
                    int timeY = 28 + ((glyphBuffer[0] - 1) * lineHeight + 1 >> 1);
                    int textShift = 0;
                    // the time does not fit after the last line, so it goes on a line of its own
                    if (timeX + timeWidth > 48 + Config.messageTextWidth) {
                        timeX = 48;
                        timeY += lineHeight >> 1;
                        textShift = lineHeight >> 1;
                    }
                    fonts[0].animation.setPalette(0);
                    drawText(messageText, 0, 48, 28 - textShift, Config.messageTextWidth, -1, 6, true);
                    fonts[0].animation.setPalette(2);
                    drawString(timeText, 0, timeX, timeY, 6);
                    int dotX = timeX + (timeWidth + fonts[0].animation.charSpacing);
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append('.');
                    fonts[0].animation.setPalette(0);
                    drawString(textBuffer.toString(), 0, dotX, timeY, 6);
                } else {
                    fonts[0].animation.setPalette(0);
                    drawText(messageText, 0, 48, 28, Config.messageTextWidth, -1, 6, true);
                }
            }
            // The message counts down by delta. When it reaches zero or below it becomes -1,
            // which triggers one full relayout on the next frame.
            bannerTimer -= delta;
            sprites[39].advance(1);
            // The banner first widens by 22 per frame up to messageMaxWidth, and only then grows
            // taller by 13 up to 55.
            if (msgWidth < Config.messageMaxWidth) msgWidth += 22;
            else if (msgHeight < 55) msgHeight += 13;
            bannerRedraw = false;
            if (bannerTimer <= 0) bannerTimer = -1;
            GameCanvas.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        } else {
            bannerTimer = 0;
        }
        eventCooldown -= delta;
        if (eventCooldown < 0) eventCooldown = 0;
        // This bonus animation shares animFrame with the message animation above.
        if (bonusActive && !finished) {
            int frameTotal = sprites[43].animation.frameCount(0);
            if (GameCanvas.tick % 2 == 0) {
                animFrame = (animFrame + 1) % frameTotal;
            }
            sprites[43].animation.drawAnimFrame(GameCanvas.screenGraphics, 0, animFrame, 130, 56, 0);
        }
    }

    /**
     * Starts the banner message for lowestFlag. It does nothing after the finish and for any flag
     * not listed here.
     */
    private static void showMessage() {
        if (finished) return;
        boolean useAltBanner = false;
        // flags from 512 up are shown once each, and not while the cooldown runs
        if (lowestFlag >= 512) {
            // The eventMask bit is set only when the message is accepted, so a flag rejected
            // during the cooldown can still show later.
            if ((eventMask & lowestFlag) == 0 && eventCooldown <= 0) {
                eventMask |= lowestFlag;
                eventCooldown = Config.messageCooldown;
            } else {
                return;
            }
        }
        // -1 means no sound sprite. Only flags 16, 32 and 64 set another value.
        messageSound = -1;
        switch (lowestFlag) {
            case 2: {
                messageText = GameCanvas.getText(65);
                break;
            }
            case 4: {
                // Different texts for first place, second or third, fourth to eighth, and anything
                // lower.
                if (player.position == 0) {
                    messageText = GameCanvas.getText(61);
                    break;
                }
                if (player.position == 1 || player.position == 2) {
                    messageText = GameCanvas.getText(62);
                    break;
                }
                if (player.position > 2 && player.position < 8) {
                    messageText = GameCanvas.getText(63);
                    useAltBanner = true;
                    break;
                }
                messageText = GameCanvas.getText(64);
                useAltBanner = true;
                break;
            }
            case 8: {
                messageText = GameCanvas.getText(60);
                useAltBanner = true;
                break;
            }
            case 16: {
                messageText = GameCanvas.getText(53);
                messageSound = 10;
                useAltBanner = true;
                break;
            }
            case 32: {
                messageText = GameCanvas.getText(52);
                messageSound = 9;
                useAltBanner = true;
                break;
            }
            case 64: {
                messageText = GameCanvas.getText(51);
                messageSound = 0;
                break;
            }
            case 128: {
                messageText = GameCanvas.getText(49);
                // The text is wrapped now because render reads glyphBuffer to place the lap time
                // after it.
                glyphBuffer = fonts[0].animation.wrap(messageText, Config.messageTextWidth);
                break;
            }
            case 256: {
                messageText = GameCanvas.getText(50);
                useAltBanner = true;
                glyphBuffer = fonts[0].animation.wrap(messageText, Config.messageTextWidth);
                break;
            }
            case 512: {
                messageText = GameCanvas.getText(54);
                useAltBanner = true;
                break;
            }
            case 1024: {
                messageText = GameCanvas.getText(59);
                useAltBanner = true;
                break;
            }
            case 2048: {
                messageText = GameCanvas.getText(56);
                break;
            }
            case 4096: {
                messageText = GameCanvas.getText(57);
                useAltBanner = true;
                break;
            }
            case 8192: {
                messageText = GameCanvas.getText(58);
                break;
            }
            case 16384: {
                messageText = GameCanvas.getText(55);
                break;
            }
            default: {
                return;
            }
        }
        bannerRedraw = true;
        bannerTimer = Config.messageTime;
        msgWidth = Config.messageStartWidth;
        msgHeight = 55;
        sprites[39].setPosition(0, 0);
        // useAltBanner selects animation 1 instead of 0 for the banner sprite.
        sprites[39].setAnimation(useAltBanner ? 1 : 0, -1);
    }

    /**
     * Draws a bevelled panel as a top tab with a body below it. When the tab is narrower than the
     * body, a light line closes the body's top edge beside the tab. A part with zero or negative
     * size is skipped.
     */
    private static void drawPanel(int x, int y, int topWidth, int topHeight, int topFill, int topLight, int topShadow, int bottomWidth, int bottomHeight, int bottomFill, int bottomLight, int bottomShadow) {
        if (topWidth > 0 && topHeight > 0) {
            GameCanvas.screenGraphics.setColor(topFill);
            fillClippedRect(x + 1, y + 1, topWidth - 2, topHeight - 1);
            GameCanvas.screenGraphics.setColor(topLight);
            GameCanvas.screenGraphics.drawLine(x, y + 1, x, y + topHeight - 1);
            GameCanvas.screenGraphics.drawLine(x + 1, y, x + topWidth - 2, y);
            GameCanvas.screenGraphics.setColor(topShadow);
            GameCanvas.screenGraphics.drawLine(x + topWidth - 1, y + 1, x + topWidth - 1, y + topHeight - 1);
        }
        if (bottomWidth > 0 && bottomHeight > 0) {
            int bottomY = y + topHeight;
            GameCanvas.screenGraphics.setColor(bottomFill);
            fillClippedRect(x + 1, bottomY, bottomWidth - 2, bottomHeight - 1);
            GameCanvas.screenGraphics.setColor(bottomLight);
            if (topWidth < bottomWidth) GameCanvas.screenGraphics.drawLine(x + topWidth, bottomY - 1, x + bottomWidth - 1, bottomY - 1);
            GameCanvas.screenGraphics.drawLine(x, bottomY, x, bottomY + bottomHeight - 2);
            GameCanvas.screenGraphics.setColor(bottomShadow);
            GameCanvas.screenGraphics.drawLine(x + bottomWidth - 1, bottomY, x + bottomWidth - 1, bottomY + bottomHeight - 2);
            GameCanvas.screenGraphics.drawLine(x, bottomY + bottomHeight - 1, x + bottomWidth - 1, bottomY + bottomHeight - 1);
        }
    }

    /**
     * Draws a two-part row cell: a left cell leftWidth wide, and a right cell directly after it,
     * both of the same height.
     */
    private static void drawFrame(int x, int y, int leftWidth, int leftFill, int leftTop, int leftEdge, int rightWidth, int height, int rightFill, int rightTop, int rightEdge) {
        GameCanvas.screenGraphics.setColor(leftFill);
        fillClippedRect(x + 1, y + 1, leftWidth - 1, height - 2);
        GameCanvas.screenGraphics.setColor(leftTop);
        GameCanvas.screenGraphics.drawLine(x + 1, y, x + leftWidth, y);
        GameCanvas.screenGraphics.setColor(leftEdge);
        GameCanvas.screenGraphics.drawLine(x, y + 1, x, y + height - 2);
        GameCanvas.screenGraphics.drawLine(x + 1, y + height - 1, x + leftWidth - 1, y + height - 1);
        int rightX = x + leftWidth;
        GameCanvas.screenGraphics.setColor(rightFill);
        fillClippedRect(rightX, y + 1, rightWidth, height - 2);
        GameCanvas.screenGraphics.setColor(rightTop);
        GameCanvas.screenGraphics.drawLine(rightX, y, rightX + rightWidth - 1, y);
        GameCanvas.screenGraphics.setColor(rightEdge);
        GameCanvas.screenGraphics.drawLine(rightX + rightWidth, y, rightX + rightWidth, y + height - 1);
        GameCanvas.screenGraphics.drawLine(rightX, y + height - 1, rightX + rightWidth - 1, y + height - 1);
    }

    // Draws the track line from (x, y) until it leaves the given box, collecting markers for
    // the player, the start line and other racers, and branching off at checkpoints.
    private static void drawTrail(int x, int y, int heading, int segment,
                                  int left, int top, int right, int bottom,
                                  boolean drawCheckpoints, boolean ahead) {
        // markIdx starts at the first free list entry, so the recursive branch calls append after
        // the entries already written.
        int stepIndex = 0;
        int markIdx = 0;
        int markersToWrite = 0;
        boolean loop = true;

        while (markers[markIdx][0] != 0) {
            markIdx++;
        }

        GameCanvas.screenGraphics.setColor(15329769);

        while (loop) {
            boolean foundRacer = false;
            int scanAhead = 0;
            // Each 4-pixel step looks at two segments (offsets 0 and 1 going ahead, or 0 and -1
            // going back), which is why stepIndex moves by 2 per step.
            while (GameCanvas.abs(scanAhead) < 2) {
                int curSeg = (segment + stepIndex + scanAhead) % segmentCount;
                // Java's % keeps the sign of a negative segment, so segmentCount is added to wrap
                // it into range.
                if (curSeg < 0) curSeg += segmentCount;

                if (curSeg == player.segment) {
                    // Marker types are written now, but coordinates are filled in only after this
                    // step's end point is known.
                    markers[markIdx + markersToWrite][0] = 3;
                    markersToWrite++;
                }
                if (curSeg == 0) {
                    markers[markIdx + markersToWrite][0] = 1;
                    markersToWrite++;
                }
                for (int racerIndex = 0; racerIndex < actors.length; racerIndex++) {
                    Racer otherRacer = actors[racerIndex];
                    if (otherRacer.segment == curSeg && otherRacer.state == 1 && otherRacer.active) {
                        // At most one racer marker is added per step, even if several racers share
                        // these segments.
                        if (!otherRacer.retired && !foundRacer) {
                            markers[markIdx + markersToWrite][0] = 2;
                            markersToWrite++;
                            foundRacer = true;
                        }
                    }
                }

                if (ahead) {
                    heading += curveTable[curSeg];
                    scanAhead++;
                } else {
                    heading -= curveTable[curSeg];
                    scanAhead--;
                }

                for (int checkpointIndex = 0; checkpointIndex < checkpointCount; ++checkpointIndex) {
                    int[] checkpoint = checkpoints[checkpointIndex];

                    if (checkpoint[0] == curSeg && drawCheckpoints) {
                        int branchAngle = ahead ? -GameCanvas.rightAngle : GameCanvas.rightAngle;
                        // Even and odd checkpoints branch to opposite sides. The branches pass
                        // false for drawCheckpoints, so a branch never branches again.
                        if (checkpointIndex % 2 == 0) {
                            drawTrail(x, y, heading + branchAngle,
                                    checkpoint[1], left, top, right, bottom, false, true);
                            drawTrail(x, y, heading - branchAngle,
                                    checkpoint[1] - 1, left, top, right, bottom, false, false);
                            continue;
                        }

                        drawTrail(x, y, heading - branchAngle,
                                checkpoint[1], left, top, right, bottom, false, true);
                        drawTrail(x, y, heading + branchAngle,
                                checkpoint[1] - 1, left, top, right, bottom, false, false);
                    }
                }
            }
            int nextX = x + GameCanvas.fromFixed(GameCanvas.sinOf(heading) * 4);
            int nextY = y - GameCanvas.fromFixed(GameCanvas.cosOf(heading) * 4);
            GameCanvas.screenGraphics.drawLine(x, y, nextX, nextY);
            GameCanvas.screenGraphics.drawLine(x, y + 1, nextX, nextY + 1);
            while (markersToWrite > 0) {
                markers[markIdx][1] = nextX;
                markers[markIdx++][2] = nextY;
                --markersToWrite;
            }
            // The trail stops at the first point outside the box. That point is still drawn, and
            // the caller's clip hides it.
            if (nextX < left || nextX > right || nextY < top || nextY > bottom) {
                loop = false;
            }
            x = nextX;
            y = nextY;
            if (ahead) stepIndex += 2; else stepIndex -= 2;
        }
    }

    private static void loadPlayerSprite() throws Exception {
        openPack("/8");
        loadSprite(overlaySpriteIndex, false);
        sprites[overlaySpriteIndex].animation.setPalette(playerPalette);
        sprites[overlaySpriteIndex].animation.setPalette(playerPalette);
        sprites[overlaySpriteIndex].animation.buildImages(playerPalette, 0, -1, -1);
        Racer.focusSprite = sprites[overlaySpriteIndex];
    }

    private static void releasePlayerSprite() {
        if (player != null) {
            releaseSprite(overlaySpriteIndex);
        }
        Racer.focusSprite = null;
    }

    private static void updateCamera() {
        int offset;
        if (Racer.lapIndex == 0) {
            offset = 0;
        } else {
            int start = player.segmentStarts[Racer.lapIndex - 1];
            int end;
            if (Racer.lapIndex == player.segmentStarts.length) {
                end = player.segmentEnd;
            } else {
                end = player.segmentStarts[Racer.lapIndex];
            }
            // The screen range is spread over the current lap section; the product is taken
            // before the division, and a section of no length leaves the camera at the start.
            int range = GameData.screenMax - GameData.screenMin;
            offset = end == start ? 0 : (player.distance - start) * range / (end - start);
            if (offset > GameData.screenLimit - GameData.screenMin) {
                offset = GameData.screenLimit - GameData.screenMin;
            } else if (offset < 0) {
                offset = 0;
            }
        }
        // The low two bits of the frame counter add a 0–3 pixel jitter on every frame.
        player.cameraX = GameData.screenMin + offset + (frameCounterTotal & 3);
    }

    static int drawNumber(Sprite sprite, int baseFrame, int number, int x, int y, int spacing) {
        // Only two digits fit, so numbers above 99 draw nothing and return width 0. A number below
        // 10 still draws a leading zero.
        if (number > 99) {
            return 0;
        }
        int width = drawDigit(sprite, baseFrame, number / 10, x, y);
        width += drawDigit(sprite, baseFrame, number % 10, x + width + spacing, y);
        // The returned advance counts the spacing twice, once between the digits and once after
        // the last.
        return width + (spacing << 1);
    }

    static int drawDigit(Sprite sprite, int baseFrame, int digit, int x, int y) {
        int frameIndex = baseFrame + digit % 10;
        sprite.draw(screenGraphics, frameIndex, x, y);
        sprite.animation.getFrameBounds(bounds, frameIndex, 0, 0, 0);
        // The width is measured from the frame bounds, with left and right extents added as sizes,
        // so digits may vary in width.
        return abs(bounds[0]) + abs(bounds[2]);
    }

    // Rotates the mirror buffer by deg around (rotateCenterX, rotateCenterY) into rotatedPixels, 12-bit fixed point.
    private static void rotateView(int deg) {
        if (!carSelected) {
            return;
        }
        int dx = rotateCenterX;
        int dy = rotateCenterY;
        int cos = cosOf(deg);
        int sin = sinOf(deg);
        for (int x = 0; x < bufferWidth; x++) {
            for (int y = 0; y < bufferHeight; y++) {
                // This is an inverse mapping: each destination pixel takes the source pixel
                // rotated back, so no holes appear. Sources outside the buffer leave the old rotatedPixels
                // value in place.
                int srcX = dx + ((((x - dx) * cos) + ((y - dy) * sin)) >> 12);
                int srcY = dy + ((((y - dy) * cos) - ((x - dx) * sin)) >> 12);
                if (srcX >= 0 && srcY >= 0 && srcX < bufferWidth && srcY < bufferHeight) {
                    rotatedPixels[(y * bufferWidth) + x] = mirrorPixels[(srcY * bufferWidth) + srcX];
                }
            }
        }
    }

    private static void projectRoad() throws Exception {
        int x1 = 0;
        int y1 = 0;
        int z1 = 0;
        int seg = segmentIndex;
        int laneIndex = laneStart;
        int roadAngle = cameraYaw;
        int slopeAngle = slopeTable[seg] - cameraPitch;
        int pointX = -cameraLateral;
        int pointY = -segmentFrac;
        // The vertical drop is found from the player's fraction inside the current segment. When
        // the camera segment lags behind the player's, a full segment of 1024 units of slope is
        // added.
        int drop = fromFixed(player.segmentPos * sinOf(slopeAngle));
        if (player.segment != segmentIndex) {
            drop += fromFixed(sinOf(slopeTable[segmentIndex] - cameraPitch) << 10);
        }
        int pointZ = -cameraElevation - drop;
        int roadWidth = halfRoadWidth << 1;
        int dirY = 0;
        int i;

        // Six road segments ahead of the camera are walked, and the projected data for each is
        // stored at index i. Index 6 is filled after the loop as the far end of the last segment.
        for (i = 0; i < 6; i++) {
            roadRacerCounts[i] = 0;
            int dirX = -sinOf(roadAngle);
            savedSegment[i] = roadAngle;
            dirY = cosOf(slopeAngle);
            int dirZ = sinOf(slopeAngle);
            roadSegments[i] = seg;
            rowLaneIndexes[i] = laneIndex;
            roadX[i] = pointX;
            roadZ[i] = pointY;
            roadY[i] = pointZ;
            roadDx[i] = dirX;
            roadDz[i] = dirY;
            roadDy[i] = dirZ;
            int startX = pointX - halfRoadWidth;
            int startY = pointY;
            int startZ = pointZ;
            pointX += shiftToScale(dirX, 12, 10);
            pointY += shiftToScale(dirY, 12, 10);
            pointZ += shiftToScale(dirZ, 12, 10);
            x1 = pointX - halfRoadWidth;
            y1 = pointY;
            z1 = pointZ;
            rowScreenWidth[i] = 0;
            roadScale[i] = 0;

            // 500 is the near plane. Segment ends closer than this are not projected and keep
            // width 0, which marks the segment as not drawn.
            if (y1 >= 500) {
                // clip the near edge to the projection plane
                if (startY < 500) {
                    // The start point is interpolated along the segment to where its depth crosses
                    // 500. For example, startY=300 and y1=700 gives k=200 and total=400, so the
                    // point moves halfway.
                    int k = 500 - startY;
                    int total = y1 - startY;
                    startX += (k * (x1 - startX)) / total;
                    startZ += (k * (z1 - startZ)) / total;
                    startY = 500;
                }
                int startScale = toFixed(focalLength) / startY;
                int screenY = baseY - fromFixed(startZ * startScale);
                int screenX = GameData.centerX + fromFixed(startX * startScale);
                int screenW = fromFixed(roadWidth * startScale);
                // Rounding up to an even row keeps the road on the two-line step used by the
                // texture loop.
                screenY = (screenY + 1) & (~1);
                // The width is clamped to 22..350, the range the road textures cover. The x
                // position is shifted so the road stays centred, and beyond 350 it is also skewed
                // by the lateral offset cameraLateral.
                if (screenW < 22) {
                    screenX += (screenW - 22) >> 1;
                    screenW = 22;
                } else if (screenW > 350) {
                    int excess = screenW - 350;
                    screenX += (excess >> 1) + ((cameraLateral * excess) / (halfRoadWidth << 1));
                    screenW = 350;
                }
                rowScreenX[i] = screenX;
                rowScreenY[i] = screenY;
                rowScreenWidth[i] = screenW;
            }

            if (y1 >= 500) {
                int startDepth = pointY - shiftToScale(dirY, 12, 10);

                // A zero depth is forced to 1 to avoid dividing by zero. Depths under 500 project
                // at the near-plane scale.
                if (startDepth == 0) {
                    startDepth = 1;
                }
                projectionDepthRef[i] = Math.abs(toFixed(focalLength) / startDepth);
                int rowScale;
                if (startDepth < 500) {
                    rowScale = toFixed(focalLength) / 500;
                } else {
                    rowScale = toFixed(focalLength) / startDepth;
                }
                roadScale[i] = rowScale;
            }

            seg++;
            if (seg >= segmentCount) {
                seg = 0;
            }

            int currentLane = laneIndex;
            // laneIndexes[i] takes the next racing line node when it starts within six segments of the
            // first visible segment, allowing for wrap.
            int nextLane = (laneIndex + 1) % racingLineNodes.length;
            if (isInRange(racingLineNodes[nextLane][0], (roadSegments[0] + 6 - 1) % segmentCount)) {
                laneIndexes[i] = nextLane;
            } else {
                laneIndexes[i] = currentLane;
            }
            // The lane index moves on to the next racing line node only once seg is inside its
            // six-segment window, so it never skips a node.
            laneIndex = (currentLane + 1) % racingLineNodes.length;
            if (!isInRange(racingLineNodes[laneIndex][0], seg)) {
                laneIndex = currentLane;
            }
            roadAngle += curveTable[seg];
            slopeAngle = slopeTable[seg] - cameraPitch;
        }

        rowScreenWidth[i] = 0;
        roadScale[i] = 0;
        if (y1 >= 500 && dirY > 0) {
            int endScale = toFixed(focalLength) / y1;
            int fy = baseY - fromFixed(z1 * endScale);
            int fx = GameData.centerX + fromFixed(x1 * endScale);
            int fw = fromFixed(roadWidth * endScale);
            fy = (fy + 1) & (~1);
            roadX[i] = pointX;
            roadZ[i] = pointY;
            roadY[i] = pointZ;
            if (fw < 22) {
                fx += (fw - 22) >> 1;
                fw = 22;
            }
            rowScreenX[i] = fx;
            rowScreenY[i] = fy;
            rowScreenWidth[i] = fw;
            roadScale[i] = endScale;
        }

        int curveAngle = playerHeading + (curveTable[player.segment] * player.segmentPos >> 10) - (trackOffset << 1);
        scrollOffset = wrapAngle(curveAngle) * angleScale;

        // weighted average of the slope of the six segments ahead, nearer segments count more
        int weighted = 0;
        int weightSum = 0;
        int horizonScale = toFixed(panelFrameHeight);
        for (int k = 0; k < 6; k++) {
            // Weights run from 1 for the farthest sample to 6 for the nearest, and weightSum is
            // therefore 21.
            weighted += fixedMul(sinOf(slopeTable[(segmentIndex + 6 - k) % segmentCount]), horizonScale) * (k + 1);
            weightSum += k + 1;
        }
        int tilt = fromFixed(weighted / weightSum);

        int oldHeading = panelTop;
        panelTop = lerpClamped(panelTop, rowScreenY[6] - panelFrameHeight - tilt, delta) + panelYOffset;
        brakeTimer = fromFixed(fixedMul(curveAngle << 1, brakeLimit));

        // brakeTimer is brought down to zero or below by repeated subtraction of brakeStep. A
        // brakeStep of zero or less would never end this loop.
        if (brakeTimer > 0) {
            while (brakeTimer > 0) {
                brakeTimer -= brakeStep;
            }
        }

        skyFillTop += panelTop - oldHeading;
    }

    // Whether index lies less than 6 segments after start, wrapping round the track.
    private static boolean isInRange(int start, int index) {
        // The second test covers the wrap. With segmentCount 100, start 97 and index 1, 100-97+1 =
        // 4 < 6 gives true.
        if (start <= index && index - start < 6 || segmentCount - start + index < 6) {
            return true;
        }
        return false;
    }

    private static void drawRoad() {
        int leftEdgeX = 0;
        int rightEdgeX = 0;
        int edgeStarted = 0;
        int drawLeft = 0;
        int drawRight = 0;
        int seg = segmentIndex;
        roadTopY = bottomY;
        int bottom = bottomY;
        int rowX = roadViewX - viewShift;
        int rowW = fullWidth;
        resetClip();
        for (int i = 0; i < 6; i++) {
            boolean leftDrawn = false;
            boolean rightDrawn = false;
            if (rowScreenWidth[i] != 0 && rowScreenWidth[i + 1] != 0) {
                roadClipBottom[i] = bottom;
                roadClipX[i] = rowX;
                roadClipWidth[i] = rowW;
                int x0 = rowScreenX[i];
                int y0 = rowScreenY[i];
                int w0 = rowScreenWidth[i];
                int x1 = rowScreenX[i + 1];
                int y1 = rowScreenY[i + 1];
                int w1 = rowScreenWidth[i + 1];
                if (y0 >= roadViewTop && y1 <= bottomY) {
                    int depth = roadZ[i];
                    int fade;
                    if (depth > fogStart) {
                        // Fog grows linearly from 0 at fogStart to 256 at depth 6144. fogStart
                        // must stay below 6144.
                        fade = (depth - fogStart << 8) / (6144 - fogStart);
                    } else {
                        fade = 0;
                    }
                    int rowRight = rowX + rowW;
                    // A segment that rises on screen is hidden behind nearer road, so only the
                    // occlusion bottom is raised.
                    if (y0 < y1) {
                        if (y0 < bottom) {
                            bottom = y0 + 1;
                        }
                        roadClipBottom[i] = bottom;
                    } else if (y0 >= y1) {
                        int row = y0;
                        // Drawing starts just above the highest row already painted, so farther
                        // road never overdraws nearer road.
                        if (y0 >= roadTopY) {
                            row = roadTopY - 2;
                        } else if (row >= bottomY) {
                            row = bottomY - 2;
                        }
                        if (y1 < roadViewTop) {
                            y1 = roadViewTop;
                        }
                        if (row >= y1 && roadClipWidth[i] > 0) {
                            int baseColor = (seg & 1) == 0 ? grassColors[segmentGrassSets[seg] * 4 + 0] : grassColors[segmentGrassSets[seg] * 4 + 1];
                            int roadColor = blendPixel(roadFogColor, baseColor, fade);
                            if ((segmentFlags[seg] & 0xc0) == 64) {
                                int side = segmentFlags[seg] & 0xf;
                                int sideColor;
                                // The colour 0xFF00FF, given here in decimal, is excluded from the
                                // fog blend.
                                if (((sideColor = kerbColors[side][seg & 1]) & 0xffffff) != 16711935) {
                                    sideColor = blendPixel(sideFogColor, sideColor, fade);
                                }
                                int sideWidth = kerbWidths[side];
                                int nextScale = roadScale[i + 1];
                                if (edgeStarted == 0) {
                                    drawLeft = 0;
                                    drawRight = 0;
                                    byte mask = kerbSides[side];
                                    int startOffset = fromFixed(sideWidth * roadScale[i]);
                                    if ((mask & 1) != 0) {
                                        leftEdgeX = x0 - startOffset;
                                        drawLeft = 1;
                                    }
                                    if ((mask & 2) != 0) {
                                        rightEdgeX = x0 + w0 + startOffset;
                                        drawRight = 1;
                                    }
                                    edgeStarted = 1;
                                }
                                int offset = fromFixed(sideWidth * nextScale);
                                int edgeLimit = 0;
                                if (drawLeft != 0) {
                                    int prevX = leftEdgeX;
                                    leftEdgeX = x1 - offset - 1;
                                    drawTriangleRight(prevX, leftEdgeX, x0 + 4, x1 + 4, y0, y1, rowX, roadColor, sideColor);
                                    leftDrawn = true;
                                    edgeLimit = Math.max(x0, x1);
                                }
                                if (drawRight != 0) {
                                    int prevX = rightEdgeX;
                                    rightEdgeX = x1 + w1 + offset;
                                    drawTriangleLeft(prevX, rightEdgeX, x0 + w0 - 4, x1 + w1 - 4, y0, y1, edgeLimit, rowRight, roadColor, sideColor);
                                    rightDrawn = true;
                                }
                            }
                            drawSpanEdges(leftDrawn, rightDrawn, x0, x1, w0, w1, y0, y1, rowX, rowRight, roadColor);
                            // 16.16 fixed point steps per scanline, two lines per texture row
                            int xStep = (x1 - x0 << 16) / (y1 - y0 - 1);
                            int wStep = (w1 - w0 << 16) / (y1 - y0 - 1);
                            int xPos = (x0 << 16) + (row - y0) * xStep;
                            int wPos = (w0 << 16) + (row - y0) * wStep;
                            int xStep2 = xStep << 1;
                            int wStep2 = wStep << 1;
                            // Texture ids of 2 or more take the texture of the segment six
                            // earlier, which needs seg to be at least 6 there.
                            Image[] images = roadTextures[segmentTextures[seg] >= 2 ? segmentTextures[seg - 6] : segmentTextures[seg]];
                            while (row >= y1) {
                                int lineWidth = wPos >> 16;
                                // Each 8 pixels of line width above 22 selects the next texture,
                                // so widths of 22..350 map to indexes 0..41.
                                int texIndex = lineWidth - 22 >> 3;
                                int regionWidth = images[texIndex].getWidth();
                                int dstX = (xPos >> 16) - (regionWidth - lineWidth >> 1);
                                int srcX = 0;
                                int overLeft;
                                if ((overLeft = dstX - roadClipX[i]) < 0) {
                                    regionWidth += overLeft;
                                    srcX = 0 - overLeft;
                                    dstX = roadClipX[i];
                                }
                                int overRight;
                                // The region is clipped to this segment's recorded row span on
                                // both sides before drawRegion.
                                if ((overRight = roadClipX[i] + roadClipWidth[i] - (dstX + regionWidth)) < 0) {
                                    regionWidth += overRight;
                                }
                                if (regionWidth > 0) {
                                    screenGraphics.drawRegion(images[texIndex], srcX, 0, regionWidth, 2, 0, dstX, row, 20);
                                }
                                row -= 2;
                                xPos -= xStep2;
                                wPos -= wStep2;
                            }
                            roadTopY = row + 2;
                        }
                    }
                }
                if (++seg >= segmentCount) {
                    seg = 0;
                }
                // Flag 0x20 on the next segment restarts the side edge, so edges are not joined
                // across it.
                if ((segmentFlags[seg] & 0x20) != 0) {
                    edgeStarted = 0;
                }
            } else if (++seg >= segmentCount) {
                seg = 0;
            }
        }
        roadClipX[6] = rowX;
        roadClipWidth[6] = rowW;
    }

    private static void updateRace(int delta) throws Exception {
        player.update(delta);
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].driverType != 0) {
                actors[i].update(delta);
            }
        }
        if (eventCooldown <= 0) {
            // keep only the lowest pending event bit
            lowestFlag = (pendingEvents & (pendingEvents - 1)) ^ pendingEvents;
            showMessage();
            pendingEvents = 0;
        }
        if (!rankingFrozen) {
            int lower = Math.max(0, player.rank - 2);
            // The redraw window runs from two places ahead of the player to two places behind, and
            // always covers at least the first three places, so only swaps the HUD shows set
            // redraw bit 2.
            int upper = Math.min(Math.max(player.rank + 1 + 1, 3), actors.length);
            // A single bubble pass from the back swaps adjacent active racers whose progress
            // compares ahead. Each frame a racer can gain at most one place per pair, and
            // rank is kept equal to the array index of every swapped racer.
            for (int i = actors.length - 1; i > 0; i--) {
                Racer ahead = actors[i - 1];
                if (actors[i].active && ahead.active && actors[i].rank > ahead.rank) {
                    if (actors[i].compareProgress(ahead) > 0) {
                        actors[i].rank = i - 1;
                        actors[i - 1].rank = i;
                        Racer swap = actors[i];
                        actors[i] = actors[i - 1];
                        actors[i - 1] = swap;
                        if (lower <= i && i <= upper) {
                            hudDirtyBits |= 2;
                        }
                        if ((actors[i].driverType == 0 || actors[i - 1].driverType == 0) && !overtakeAnnounced && actors[i - 1].driverType == 0
                                && actors[i - 1].lap == actors[i].lap && random(0, 100) < 5) {
                            overtakeAnnounced = true;
                            pendingEvents |= 0x2000;
                        }
                    } else {
                        overtakeAnnounced = false;
                    }
                }
            }
        }
        baseY = layoutY;
        segmentIndex = player.segment;
        // In the chase view the camera sits cameraLead + cameraLag behind the player. A negative
        // fraction borrows one segment of 1024 units and steps segmentIndex back, wrapping to the
        // last segment below zero.
        segmentFrac = player.segmentPos - (carSelected ? 0 : cameraLead + cameraLag);
        if (segmentFrac < 0) {
            segmentFrac += 1024;
            segmentIndex--;
            if (segmentIndex < 0) {
                segmentIndex += segmentCount;
            }
            cameraYaw = (-(curveTable[player.segment] * player.segmentPos) >> 10) + trackOffset;
            cameraLateral = player.posY;
            cameraLateral -= fromFixed(sinOf(cameraYaw) << 10);
            cameraLateral -= fromFixed(sinOf(cameraYaw + curveTable[player.segment]) * player.segmentPos);
        } else {
            // Past the segment midpoint the camera is in the player's own segment, so the scroll
            // angle is the rest of the current segment's curve, scaled by 1024 minus the fraction;
            // a fraction of 256 on a curve of 40 gives 40*768>>10 = 30, plus trackOffset.
            cameraYaw = (curveTable[player.segment] * (1024 - player.segmentPos) >> 10) + trackOffset;
            cameraLateral = player.posY - fromFixed(sinOf(cameraYaw) * player.segmentPos);
        }
        cameraPitch = lerpClamped(cameraPitch, slopeTable[segmentIndex], delta * 3);
        if (curveTable[player.segment] != 0 && curveTable[player.nextSegment] == 0) {
            curveExitSegment = player.segment;
            lastCurveSegment = curveExitSegment;
            if (commentaryMode != 0 && random(0, 100) < 10 && player.distance >= GameData.commentDistance) {
                pendingEvents |= 0x200;
            }
        } else if (curveTable[player.segment] == 0 && curveTable[player.nextSegment] != 0) {
            int curveLength = player.segment - curveExitSegment;
            if (random(0, 100) < 10) {
                if (curveHugCount > curveLength >> 1) {
                    pendingEvents |= 0x800;
                }
                curveHugCount = 0;
            }
        } else if (player.segment != lastCurveSegment && curveTable[player.segment] != 0 && curveTable[player.nextSegment] != 0) {
            lastCurveSegment = player.segment;
            if (Math.abs(player.posY - racingLine[player.segment][0]) <= 50) {
                curveHugCount++;
            }
        }
        // The close-race check runs only when the player is second, fourth or twenty-second and
        // within 4096 progress units of the racer just ahead. rank 21 needs at least 22
        // racers in the array.
        if (player.rank == 1 && player.compareProgress(actors[0]) >= -4096 || player.rank == 3 && player.compareProgress(actors[2]) >= -4096
                || player.rank == 21 && player.compareProgress(actors[20]) >= -4096) {
            if (!closeRaceAnnounced && random(0, 100) < 5 && player.distance > actors[player.rank - 1].distance) {
                closeRaceAnnounced = true;
                pendingEvents |= 0x4000;
            }
        } else {
            closeRaceAnnounced = false;
        }
        updateEffect(delta);
        // "Near finish" means within the 30 segments before finishSegment. The segment index does
        // not wrap here, so a finishSegment below 30 shrinks the window.
        nearFinish = player.segment > finishSegment - 30 && player.segment < finishSegment;
        // The announcement is made once per approach and never on the last lap. It resets only
        // after the player leaves the window, and returning early skips that reset in the same
        // frame.
        if (!finishAnnounced && !finished && nearFinish && eventCooldown == 0 && player.lap < raceLaps - 1) {
            pendingEvents |= 0x40;
            finishAnnounced = true;
            return;
        }
        if (!nearFinish) {
            finishAnnounced = false;
        }
    }

    private static int slopeBetween(int from, int to) {
        int ay1 = racingLineNodes[from][1];
        int ax1 = racingLineNodes[from][0];
        int ay2 = racingLineNodes[to][1];
        int ax2 = racingLineNodes[to][0];

        // This divides by zero when both nodes start at the same wrapped index.
        return shiftToScale(ay2 - ay1, 0, 10) /
                wrappedDiff(ax2, ax1);
    }

    private static int ratioBetween(int from, int to) {
        int ax1 = racingLineNodes[from][0];
        int ax2 = racingLineNodes[to][0];

        return toFixed(255) /
                wrappedDiff(ax2, ax1);
    }

    private static int wrappedDiff(int p0, int p1) {
        return wrapIndex(p0) - wrapIndex(p1);
    }

    private static int wrapIndex(int idx) {
        // Indexes in the upper half of the track are mapped to negative offsets so differences are
        // taken across the wrap. With segmentCount 100, index 98 becomes -2.
        int half = segmentCount >> 1;

        if (idx >= half) {
            return -(half - idx % half);
        }

        return idx;
    }

    private static void drawSprites() throws Exception {
        speedLineShift = (roadX[3] - roadX[0]) / 10;
        Racer lastNpc = null;
        Racer prevNpc = null;
        if (!finished) {
            for (int slot = 5; slot >= 0; slot--) {
                int seg = roadSegments[slot];
                int dx = roadX[slot];
                int dz = roadZ[slot];
                int dy = roadY[slot];
                int scale = roadScale[slot];

                int fade;
                if (dz > fogStart) {
                    fade = ((dz - fogStart) << 8) / (6144 - fogStart);
                } else {
                    fade = 0;
                }

                int color = 12303813;
                if (fade > 0) {
                    color = blendPixel(sideFogColor, color, fade);
                }

                // start segment: two triangles from the road edge up to the gantry
                if (seg == 0 && dz > 500) {
                    int left = rowScreenX[slot];
                    int right = left + rowScreenWidth[slot];
                    int top = rowScreenY[slot];
                    int leftEdge = roadX[slot] - halfRoadWidth;
                    int rightEdge = roadX[slot] + halfRoadWidth;
                    // The gantry top sits 30 units up the segment's slope, and its projected depth
                    // is forced to be non-zero.
                    int gantryDepth = fromFixed(roadDz[slot] * 30) + roadZ[slot];
                    if (gantryDepth == 0) {
                        gantryDepth = 1;
                    }
                    int gantryScale = toFixed(focalLength) / gantryDepth;
                    int sx0 = GameData.centerX + fromFixed(leftEdge * gantryScale);
                    int sx1 = GameData.centerX + fromFixed(rightEdge * gantryScale);
                    int sy = baseY - fromFixed(roadY[slot] * gantryScale);
                    screenGraphics.setColor(color);
                    screenGraphics.fillTriangle(left, top, sx0, sy, sx1, sy);
                    screenGraphics.fillTriangle(left, top, sx1, sy, right, top);
                }

                drawScene(3 > cellsPerSegment ? cellsPerSegment : 3, seg, slot, dx, dz, dy, scale, 0, fade);

                // animated marker at the start segment during the final lap
                if (seg == 0 && player.lap == raceLaps - 1 && dz != 0 && player.segment > 5) {
                    int cx = arrowX + dx;
                    // The marker size comes from cameraLead over depth and is doubled. The depth
                    // must be non-zero, which the condition above checks.
                    int markerSize = toFixed(cameraLead) / dz << 1;
                    int ox = GameData.centerX + fromFixed(cx * scale);
                    int oy = baseY - fromFixed(dy * scale);
                    // The arrow advances one frame every other tick and cycles through 6 frames.
                    if (tick % 2 == 0) {
                        arrowFrame = (arrowFrame + 1) % 6;
                    }
                    if (dz > 500) {
                        drawAnimatedFrame(60, markerSize, ox, oy, 0);
                    }
                }

                if (slot <= 6) {
                    Racer[] slotActors = roadRacers[slot];
                    short count = roadRacerCounts[slot];
                    for (int i = 0; i < count; i++) {
                        slotActors[i].draw();
                        // The last two type-1 racers met while walking from far to near are kept,
                        // and drawPlace is called on them after all slots are drawn.
                        if (slotActors[i].driverType == 1) {
                            prevNpc = lastNpc;
                            lastNpc = slotActors[i];
                        }
                    }
                }
            }
        }

        if (!finished) {
            if (prevNpc != null) {
                prevNpc.drawPlace();
            }
            if (lastNpc != null) {
                lastNpc.drawPlace();
            }
        }

        if (finished) {
            drawPitStop();
        }
    }

   /**
    * Pilot selection screen. itemStates[0] is the focused row (0 pilot, 1 mode), itemStates[1] the
    * pilot and itemStates[2] the mode. subState 1003 means a "locked" dialog is open.
    */
   private void drawPilotMenu() {
      // On first layout, a quick race restores the previous choice and a championship starts at
      // entry 0.
      if (needsLayout && subState == 0) {
         itemStates[0] = 0;
         if (quickRace) {
            itemStates[1] = pendingPilot;
            itemStates[2] = pendingMode;
         } else {
            itemStates[1] = 0;
            itemStates[2] = 0;
         }
      }

      // The locks are read before any key handling, so a confirm this frame acts on the values
      // shown last frame.
      boolean pilotUnlocked = pilotUnlocks[itemStates[1]] == 1;
      boolean modeUnlocked = modeUnlocks[itemStates[2]] == 1;
      boolean pilotRowActive = false;
      boolean modeRowActive = false;
      if (needsLayout || dirtyFlags[1]) {
         pushGraphics();
         needsLayout = false;
         dirtyFlags[1] = false;
         showDialog(140, false, true);
         GameCanvas.setDrawColor(-8813161);
         GameCanvas.fillRect(81, 108, 138, 108);
         // pilotData has 13 ints per pilot. Offsets 0 (name text), 1 (carRatings row), 2, 3, 4 and
         // 5 (title and info texts) are used here.
         int portraitFrame = GameData.pilotData[itemStates[1] * 13 + 2];
         sprites[40].animation.getFrameBounds(portraitBounds, portraitFrame, 0, 0, 0);
         sprites[40].animation.drawFrame(GameCanvas.screenGraphics, portraitFrame, 139 - portraitBounds[2], 108 - portraitBounds[3], 0);
         sprites[34].animation.setPalette(1);
         sprites[34].animation.drawFrame(GameCanvas.screenGraphics, GameData.pilotData[itemStates[1] * 13 + 3], 33, 42, 0);
         sprites[34].animation.setPalette(0);
         if (pilotUnlocks[itemStates[1]] == 0) {
            fonts[0].animation.setPalette(0);
            drawString(GameCanvas.getText(278), 0, 110, 126, 17);
            fonts[0].animation.setPalette(0);
            drawText(GameCanvas.getText(143), 0, 156, 28, Config.descriptionWidth, -1, 20, true);
         } else {
            fonts[0].animation.setPalette(2);
            int titleText = GameData.pilotData[itemStates[1] * 13 + 4];
            drawText(GameCanvas.getText(titleText), 0, 156, 28, Config.descriptionWidth, -1, 20, true);
            fonts[0].animation.setPalette(0);
            int infoText = GameData.pilotData[itemStates[1] * 13 + 5];
            drawText(GameCanvas.getText(infoText), 0, 156, 61, Config.descriptionWidth, -1, 20, true);
            drawString(GameCanvas.getText(250), 0, 46, 124, 20);
            drawString(GameCanvas.getText(251), 0, 46, 136, 20);
            drawString(GameCanvas.getText(252), 0, 46, 148, 20);
            // each rating bar is drawn by clipping the full bar sprite to the rating's width
            // The bar width is 44 scaled by the rating, divided by 4, truncated and multiplied by
            // 4 again, so widths come in 4-pixel steps.
            setClipOffset(175, 125, GameCanvas.fromFixed(GameCanvas.fixedDiv(GameCanvas.fixedMul(GameCanvas.toFixed(44), carRatings[GameData.pilotData[itemStates[1] * 13 + 1]][0]), GameCanvas.toFixed(4))) * 4, 6);
            sprites[34].draw(GameCanvas.screenGraphics, 11, 175, 125);
            setClipOffset(175, 137, GameCanvas.fromFixed(GameCanvas.fixedDiv(GameCanvas.fixedMul(GameCanvas.toFixed(44), carRatings[GameData.pilotData[itemStates[1] * 13 + 1]][1]), GameCanvas.toFixed(4))) * 4, 6);
            sprites[34].draw(GameCanvas.screenGraphics, 11, 175, 137);
            setClipOffset(175, 149, GameCanvas.fromFixed(GameCanvas.fixedDiv(GameCanvas.fixedMul(GameCanvas.toFixed(44), carRatings[GameData.pilotData[itemStates[1] * 13 + 1]][2]), GameCanvas.toFixed(4))) * 4, 6);
            sprites[34].draw(GameCanvas.screenGraphics, 11, 175, 149);
            // Restores the full-screen clip, otherwise everything drawn later would stay limited
            // to the last bar.
            setClipOffset(0, 0, screenWidth, screenHeight);
         }

         popGraphics();
      }

      int pilotLabel;
      // Locked pilots show text 169 in place of their name.
      if (pilotUnlocks[itemStates[1]] == 0) {
         pilotLabel = 169;
      } else {
         pilotLabel = GameData.pilotData[itemStates[1] * 13 + 0];
      }

      drawBackground();
      if (subState == 0) {
         if (this.handleKey(0, 2, true, true)) {
            if (pilotUnlocked && modeUnlocked) {
               raceSetup[0] = (byte)itemStates[1];
               playerName = GameCanvas.getText(GameData.pilotData[itemStates[1] * 13 + 0]);
               if (quickRace) {
                  pendingPilot = itemStates[1];
                  pendingMode = itemStates[2];
               } else {
                  // A championship starts a new season from the chosen pilot and mode, with the lap
                  // count parsed from the mode's text.
                  resetChampionship();
                  activeSelection = defaultSelection;
                  seasonPilot = itemStates[1];
                  seasonMode = itemStates[2];
                  raceLaps = Integer.parseInt(GameCanvas.getText(Config.lapCountTexts[seasonMode]));
                  playerRank = 1;
                  // Pilot 1 swaps entries 8 and 9 of standingsOrder.
                  if (seasonPilot == 1) {
                     standingsOrder[9] = 1;
                     standingsOrder[8] = 0;
                  }
               }

               chosenMode = itemStates[2];
               moveToNode(0, true);
            } else {
               // Picks the dialog message for whichever focused row is locked. If neither check
               // matches, dialogMessage[1] keeps its previous message.
               dialogMessage[0] = 3;
               if (!pilotUnlocked && itemStates[0] == 0) {
                  dialogMessage[1] = 143;
               } else if (!modeUnlocked && itemStates[0] == 1) {
                  dialogMessage[1] = 282;
               }

               GameCanvas.clearKeys();
               subState = 1003;
               // Forces a full redraw so the dialog appears over a fresh background. The subState
               // 1003 branch at the end keeps it set while the dialog stays open.
               needsLayout = true;
            }
         }

         if (itemStates[0] == 0) {
            pilotRowActive = true;
            // A quick race offers three pilots, a championship only two.
            this.handleKey(1, quickRace ? 3 : 2, false, true);
         } else if (itemStates[0] == 1) {
            modeRowActive = true;
            this.handleKey(2, Config.modeTexts.length, false, true);
         }

         if (GameCanvas.isKeyDown(19)) {
            popState();
         }
      }

      int modeLabel;
      if (modeUnlocks[itemStates[2]] == 0) {
         modeLabel = 169;
      } else {
         modeLabel = Config.modeTexts[itemStates[2]];
      }

      this.drawHighlightBar(Config.pilotMenuX, 170 + (barCapImage.getHeight() >> 1) + itemStates[0] * (1 + fonts[0].animation.lineHeight), true);
      if (subState == 1003) {
         if (itemStates[0] == 0) {
            pilotRowActive = true;
         } else if (itemStates[0] == 1) {
            modeRowActive = true;
         }
      }

      this.drawLabeledOption(141, pilotLabel, 170, 152, pilotRowActive, !pilotUnlocked);
      // The focused row above is taller by 2 pixels, so the next row moves down to match.
      this.drawLabeledOption(15, modeLabel, 170 + ((pilotRowActive ? 3 : 1) + fonts[0].animation.lineHeight), 152, modeRowActive, !modeUnlocked);
      if (subState == 1003) {
         needsLayout = true;
         if (drawMessageDialog(dialogMessage[0], dialogMessage[1], true)) {
            subState = 0;
         }
      } else {
         this.drawAnimatedButtons(3);
         this.animateCursor();
      }
   }

   /**
    * Race setup screen. itemStates[1] is the track (0..8), itemStates[2] the lap-count
    * entry and row 3 opens the car setup (state 33).
    */
   private void drawRaceSetupMenu() throws Exception {
      boolean locked = trackUnlocks[itemStates[1]] == 0;
      if ((needsLayout || dirtyFlags[1]) && subState == 0) {
         if (needsLayout) {
            needsLayout = false;
            itemStates[0] = 0;
            itemStates[1] = lastTrack;
            itemStates[2] = lastLapChoice;
            locked = trackUnlocks[itemStates[1]] == 0;
         }

         dirtyFlags[1] = false;
         pushGraphics();
         showDialog(150, false, true);
         sprites[34].draw(GameCanvas.screenGraphics, 9, 0, -91);
         if (locked) {
            sprites[35].animation.setPalette(1);
         } else {
            sprites[35].animation.setPalette(0);
         }

         // levelTable has 9 ints per track. Offsets 0 (name text), 3 (stored into raceSetup[1]) and 4
         // (sprite frame) are used.
         sprites[35].draw(GameCanvas.screenGraphics, GameData.levelTable[itemStates[1] * 9 + 4], 53, 1);
         if (locked) {
            fonts[0].animation.setPalette(0);
            drawString(GameCanvas.getText(169), 0, 180, 88, 17);
            sprites[35].animation.setPalette(1);
         }

         fonts[0].animation.setPalette(0);
         drawString(GameCanvas.getText(177), 0, 88, 88, 20);
         int driverIndex;
         String recordHolder;
         // -1 marks a record set by the player
         if ((driverIndex = bestDriverIds[itemStates[1]]) == -1) {
            recordHolder = playerName;
         } else {
            recordHolder = driverNames[driverIndex];
         }

         fonts[0].animation.setPalette(0);
         drawString(recordHolder, 0, 88, 98, 20);
         formatTime(trackRecords[itemStates[1]]);
         // The time starts after the holder's name plus 8 character cells plus 20 pixels of gap.
         drawString(textBuffer.toString(), 0, 88 + measureTextWidth(recordHolder, 0) + 8 * fonts[0].animation.charSpacing + 20, 98, 20);
         popGraphics();
      }

      drawBackground();
      if (subState == 0) {
         if (this.handleKey(0, 4, true, true)) {
            // A confirm key on row 3 leaves for state 33 and keeps the current choice. Any other
            // confirm tries to start the race.
            if (!GameCanvas.isKeyDown(5) && !GameCanvas.isKeyDown(18) || itemStates[0] != 3) {
               if (trackUnlocks[itemStates[1]] == 1) {
                  raceSetup[1] = (byte)GameData.levelTable[itemStates[1] * 9 + 3];
                  GameCanvas.random(0, 1);
                  raceLaps = Integer.parseInt(GameCanvas.getText(Config.lapCountTexts[itemStates[2]]));
                  lastTrack = itemStates[1];
                  lastLapChoice = itemStates[2];
                  changeState(7, 17);
                  return;
               }

               dialogMessage[0] = 3;
               dialogMessage[1] = 281;
               GameCanvas.clearKeys();
               subState = 1003;
               needsLayout = true;
            } else {
               lastTrack = itemStates[1];
               lastLapChoice = itemStates[2];
               setState(33);
            }
         }

         if (GameCanvas.isKeyDown(19)) {
            popState();
         }
      }

      if (subState == 0) {
         if (itemStates[0] == 1) {
            this.handleKey(1, 9, false, true);
         } else if (itemStates[0] == 2) {
            this.handleKey(2, Config.lapCountTexts.length, false, true);
         }
      }

      this.drawHighlightBar(Config.carMenuX, 153 + itemStates[0] * (1 + fonts[0].animation.lineHeight), false);
      int trackLabel = GameData.levelTable[itemStates[1] * 9 + 0];
      this.drawLabeledOption(151, -1, 153, 152, itemStates[0] == 0, false);
      int trackRowY = 153 + ((itemStates[0] == 0 ? 3 : 1) + fonts[0].animation.lineHeight);
      this.drawLabeledOption(152, trackLabel, trackRowY, 152, itemStates[0] == 1, false);
      int lapRowY = trackRowY + ((itemStates[0] == 1 ? 3 : 1) + fonts[0].animation.lineHeight);
      this.drawLabeledOption(153, Config.lapCountTexts[itemStates[2]], lapRowY, 152, itemStates[0] == 2, false);
      this.drawLabeledOption(154, -1, lapRowY + ((itemStates[0] == 2 ? 3 : 1) + fonts[0].animation.lineHeight), 152, itemStates[0] == 3, false);
      int previewColor;
      if (locked) {
         previewColor = 9803157;
         sprites[35].animation.setPalette(1);
      } else {
         previewColor = 13520977;
         sprites[35].animation.setPalette(0);
      }

      // Three passes from largest to smallest (69, 63, 61), so each later one is drawn on top of
      // the one before.
      this.drawRadarChart(itemStates[1], Config.trackMapX + 1, 69, 13421772, false);
      this.drawRadarChart(itemStates[1], Config.trackMapX, 63, 5329233, true);
      this.drawRadarChart(itemStates[1], Config.trackMapX, 61, previewColor, true);
      if (subState == 1003) {
         if (drawMessageDialog(dialogMessage[0], dialogMessage[1], true)) {
            subState = 0;
         }
      } else {
         this.drawAnimatedButtons(3);
         this.animateCursor();
      }
   }

   /**
    * Records screen. Per-track statistics are indexed by mode + track * 3, so each track has three mode
    * columns.
    */
   private void drawRecordsMenu() {
      if (needsLayout) {
         itemStates[0] = 0;
         needsLayout = false;
      }

      this.handleKey(0, 2, true, true);
      boolean trackRowActive = false;
      if (itemStates[0] == 0) {
         trackRowActive = true;
         // Only one of the track or mode selectors reacts in a frame, depending on the focused row.
         this.handleKey(1, 9, false, true);
      } else if (itemStates[0] == 1) {
         this.handleKey(2, Config.modeTexts.length, false, true);
      }

      if (GameCanvas.isKeyDown(19)) {
         popState();
      }

      // Any change in selection or focus redraws the whole panel.
      if (stateChangedBefore || dirtyFlags[0] || dirtyFlags[1] || dirtyFlags[2] || dirtyFlags[3]) {
         dirtyFlags[3] = dirtyFlags[2] = dirtyFlags[1] = dirtyFlags[0] = false;
         pushGraphics();
         showDialog(244, false, true);
         drawAnimatedButtons(1);
         sprites[34].draw(GameCanvas.screenGraphics, 27, 32, 64);
         fonts[0].animation.setPalette(0);
         drawString(GameCanvas.getText(171), 0, 43, 67, 20);
         drawString(GameCanvas.getText(172), 0, 168, 67, 17);
         // Each stat row is placed one text height below the previous one.
         int rowY = 67 + measureTextHeight(GameCanvas.getText(171), 0) + 0 - 1;
         fonts[0].animation.setPalette(0);
         drawString(GameCanvas.getText(173), 0, 49, rowY, 20);
         textBuffer.delete(0, textBuffer.length());
         textBuffer.append(firstPlaces[itemStates[2] + itemStates[1] * 3]);
         drawString(textBuffer.toString(), 0, 168, rowY, 17);
         rowY += measureTextHeight(GameCanvas.getText(173), 0) + 0;
         drawString(GameCanvas.getText(174), 0, 49, rowY, 20);
         textBuffer.delete(0, textBuffer.length());
         textBuffer.append(secondPlaces[itemStates[2] + itemStates[1] * 3]);
         drawString(textBuffer.toString(), 0, 168, rowY, 17);
         rowY += measureTextHeight(GameCanvas.getText(174), 0) + 0;
         drawString(GameCanvas.getText(175), 0, 49, rowY, 20);
         textBuffer.delete(0, textBuffer.length());
         textBuffer.append(thirdPlaces[itemStates[2] + itemStates[1] * 3]);
         drawString(textBuffer.toString(), 0, 168, rowY, 17);
         measureTextHeight(GameCanvas.getText(175), 0);
         sprites[34].draw(GameCanvas.screenGraphics, 28, 54, 104);
         fonts[0].animation.setPalette(0);
         drawString(GameCanvas.getText(177), 0, 43, 107, 20);
         fonts[0].animation.setPalette(0);
         formatTime(bestTimes[itemStates[2] + itemStates[1] * 3]);
         drawString(textBuffer.toString(), 0, 168, 107, 17);
         fonts[0].animation.setPalette(0);
         drawString(GameCanvas.getText(178), 0, 47, 117, 20);
         sprites[34].draw(GameCanvas.screenGraphics, 27, 32, 127);
         fonts[0].animation.setPalette(0);
         drawString(GameCanvas.getText(179), 0, 43, 130, 20);
         drawString(GameCanvas.getText(172), 0, 168, 130, 17);
         fonts[0].animation.setPalette(0);
         drawString(GameCanvas.getText(180), 0, 49, 140, 20);
         textBuffer.delete(0, textBuffer.length());
         textBuffer.append(cupsCompleted[itemStates[2]]);
         drawString(textBuffer.toString(), 0, 168, 140, 17);
         sprites[34].draw(GameCanvas.screenGraphics, 28, 54, 148);
         fonts[0].animation.setPalette(0);
         drawString(GameCanvas.getText(182), 0, 43, 157, 20);
         rowY = 157 + (measureTextHeight(GameCanvas.getText(182), 0) + 0);
         fonts[0].animation.setPalette(0);
         drawString(GameCanvas.getText(173), 0, 49, rowY, 20);
         textBuffer.delete(0, textBuffer.length());
         textBuffer.append(cupFirstPlaces[itemStates[2]]);
         drawString(textBuffer.toString(), 0, 168, rowY, 17);
         rowY += measureTextHeight(GameCanvas.getText(173), 0) + 0;
         drawString(GameCanvas.getText(174), 0, 49, rowY, 20);
         textBuffer.delete(0, textBuffer.length());
         textBuffer.append(cupSecondPlaces[itemStates[2]]);
         drawString(textBuffer.toString(), 0, 168, rowY, 17);
         rowY += measureTextHeight(GameCanvas.getText(174), 0) + 0;
         drawString(GameCanvas.getText(175), 0, 49, rowY, 20);
         textBuffer.delete(0, textBuffer.length());
         textBuffer.append(cupThirdPlaces[itemStates[2]]);
         drawString(textBuffer.toString(), 0, 168, rowY, 17);
         popGraphics();
      }

      drawBackground();
      this.drawHighlightBar(99, 40 + (barCapImage.getHeight() >> 1) + itemStates[0] * (1 + fonts[0].animation.lineHeight), true);
      this.drawLabeledOption(170, GameData.levelTable[itemStates[1] * 9 + 0], 40, 168, trackRowActive, false);
      int modeRowY = 40 + ((trackRowActive ? 3 : 1) + fonts[0].animation.lineHeight);
      // With two rows, whichever row does not hold the track is the mode row.
      this.drawLabeledOption(15, Config.modeTexts[itemStates[2]], modeRowY, 168, !trackRowActive, false);
      this.animateCursor();
   }

   private void drawRaceResults() {
      if (needsLayout && revealedRows == 0) {
         // Reorders the field by rank only when the player neither finished nor completed the set
         // lap count, so an abandoned race still gets a valid order.
         if (player.finished == 0 && player.lap < raceLaps) {
            movePlayerToLast();
         }

         cameraYaw = 0;
         playerHeading = 0;
         cameraLateral = 0;
         carOffset = 0;
         layoutY = GameData.horizonY;
         focalLength = 108;
         cameraElevation = 345;
         cameraLead = 670;
         bottomY = screenHeight - 20;
         revealedRows = 0;
         // The row slide-in runs in fixed point from 77 - screenWidth (off the left edge) to 77,
         // the left edge of the table.
         rowSlideX = GameCanvas.toFixed(77 - screenWidth);
         // Divides the screen width into 300 steps, so each row needs about 300 steps (scaled by
         // frameMillis) to slide fully in.
         scrollStep = GameCanvas.toFixed(screenWidth) / 300;
         if (soundEnabled) {
            Navigator.stopAll();
            Navigator.playSound(6, 1, 7);
         }

         needsLayout = false;
      }

      GameCanvas.screenGraphics.setColor(backColor);
      fillClippedRect(0, 0, fullWidth, topBarHeight);
      GameCanvas.screenGraphics.setColor(hudBandColor);
      fillClippedRect(0, bottomY, fullWidth, screenHeight - bottomY);
      flybyDistance = GameCanvas.fixedAdd(flybyDistance, GameCanvas.fixedMul(6144, delta));
      // The low 10 bits are the fraction within a segment (0..1023), the rest picks the segment.
      // For example, 5000 gives frac 904 and raw index 4, before the wrap by segmentCount.
      segmentFrac = flybyDistance % 1024;
      segmentIndex = flybyDistance / 1024 % segmentCount;
      if (segmentIndex >= segmentCount) {
         segmentIndex -= segmentCount;
      }

      playerHeading += curveTable[segmentIndex];
      slopeSum += slopeTable[segmentIndex];
      // Scales the segment's curve by the part of the segment still ahead, (1024 - frac) / 1024.
      cameraYaw = curveTable[segmentIndex] * (1024 - segmentFrac) >> 10;
      cameraYaw += carOffset;
      cameraLateral = 0 - GameCanvas.fromFixed(GameCanvas.sinOf(cameraYaw) * segmentFrac);
      // Eases the vertical scroll toward the current segment's value instead of jumping, at a rate
      // of three times the frame delta.
      cameraPitch = lerpClamped(cameraPitch, slopeTable[segmentIndex], delta * 3);
      int curveAngle = playerHeading + (curveTable[segmentIndex] * segmentFrac >> 10);
      curveAngle -= carOffset << 1;
      // The angle is normalized into 0..359 before scaling, so the scroll offset stays bounded
      // however far the track has run.
      scrollOffset = GameCanvas.wrapAngle(curveAngle) % 360 * angleScale;
      int weightedSum = 0;
      int weightTotal = 0;
      // Samples segments segmentIndex+1 through +6, wrapping by segmentCount, which must therefore
      // be non-zero.
      int fixedDrift = GameCanvas.toFixed(panelFrameHeight);

      // weighted average over the last six segments, newest weighted least
      for(int step = 0; step < 6; ++step) {
         weightedSum += GameCanvas.fixedMul(GameCanvas.sinOf(slopeTable[(segmentIndex + 6 - step) % segmentCount]), fixedDrift) * (step + 1);
         weightTotal += step + 1;
      }

      // weightTotal is always 1+2+...+6 = 21.
      int averageDrop = GameCanvas.fromFixed(weightedSum / weightTotal);
      int previousHeading = panelTop;
      // Heading eases toward the target with GameCanvas.damping, then panelYOffset is added on top.
      panelTop = lerpClamped(panelTop, rowScreenY[6] - panelFrameHeight - averageDrop, GameCanvas.damping) + panelYOffset;
      brakeTimer = GameCanvas.fromFixed(GameCanvas.fixedMul(curveAngle << 1, brakeLimit));
      if (brakeTimer > 0) {
         // Repeatedly subtracts brakeStep until the timer is at or below zero. brakeStep must be
         // positive or this never ends.
         while(brakeTimer > 0) {
            brakeTimer -= brakeStep;
         }
      }

      // Uses the mean of the old and new panelTop to smooth the camera between frames.
      skyFillTop = (panelTop + previousHeading >> 1) + bumpHeight;

      // A failure while drawing the track is caught and not rethrown, so the table and the overlay
      // are still drawn this frame.
      try {
         this.drawRoadView();
      } catch (Exception exception) {
         (new StringBuffer()).append("[!!] cGame.Menu_drawRaceResultsScreen: ").append(exception);
      }

      // Resets the clip, because track drawing may leave a narrower one and the table must not be
      // cut off.
      GameCanvas.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
      this.drawTiledBackground();
      // Toggles every 6 ticks. The player's time is drawn only while blinkOn, which makes it
      // flash.
      if (GameCanvas.tick % 6 == 0) {
         blinkOn = !blinkOn;
      }

      int rowY = 16;
      int titleWidth = measureTextWidth(GameCanvas.getText(21), 0);
      this.drawPanel(77, 16, titleWidth + 55, 14, 3355443, 6316128, 1842204, 0, 0, 16777215, 10920352, 10920352);
      int titleX = 77 + (titleWidth + 55 >> 1);
      fonts[0].animation.setPalette(1);
      drawString(GameCanvas.getText(21), 0, titleX, 25, 3);
      rowY += 14;
      this.drawPanel(77, 30, 170, 14, 3355443, 6316128, 1842204, 0, 0, 16777215, 10920352, 10920352);
      fonts[0].animation.setPalette(1);
      drawString(GameCanvas.getText(25), 0, 81, 34, 20);
      GameCanvas.screenGraphics.setColor(2434341);
      GameCanvas.screenGraphics.drawLine(102, 34, 102, 41);
      fonts[0].animation.setPalette(1);
      drawString(GameCanvas.getText(26), 0, 104, 34, 20);
      int columnX = 247;
      if (!quickRace) {
         columnX -= 23;
         GameCanvas.screenGraphics.setColor(2434341);
         GameCanvas.screenGraphics.drawLine(224, 34, 224, 41);
         fonts[0].animation.setPalette(1);
         drawString(GameCanvas.getText(24), 0, 245, 34, 24);
      }

      columnX -= 54;
      int timeHeaderX = columnX + 2;
      GameCanvas.screenGraphics.setColor(2434341);
      GameCanvas.screenGraphics.drawLine(columnX, 34, columnX, 41);
      fonts[0].animation.setPalette(1);
      drawString(GameCanvas.getText(16), 0, timeHeaderX, 34, 20);
      rowY += 14;
      GameCanvas.screenGraphics.setColor(1842204);
      GameCanvas.screenGraphics.drawLine(78, 44, 245, 44);
      rowY += 3;
      boolean playerListed = false;
      // revealedRows counts the rows already revealed. Once the slide reaches x = 77, the next row
      // starts from off screen again.
      if (revealedRows < 9) {
         rowSlideX += scrollStep * GameCanvas.frameMillis;
         if (rowSlideX >= GameCanvas.toFixed(77)) {
            ++revealedRows;
            rowSlideX = GameCanvas.toFixed(77 - screenWidth);
         }
      }

      for(int row = 0; row < 9 && row < 10; ++row) {
         this.drawFrame(77, rowY, 25, 3355443, 6316128, 1842204, 144, 14, 16777215, 10920352, 10920352);
         Racer racer;
         int position;
         // the last row shows the player when not already among the first eight
         if (row == 8 && !playerListed) {
            racer = player;
            position = player.rank + 1;
         } else {
            racer = actors[row];
            position = row + 1;
         }

         int textY = rowY + 4;
         fonts[0].animation.setPalette(1);
         textBuffer.delete(0, textBuffer.length());
         // Always two digits, so place 7 prints as "07". Values of 100 or more would print more
         // than two characters.
         textBuffer.append(position / 10);
         textBuffer.append(position % 10);
         drawString(textBuffer.toString(), 0, 81, textY, 20);
         if (racer == player) {
            fonts[0].animation.setPalette(2);
            playerListed = true;
         } else {
            fonts[0].animation.setPalette(0);
         }

         drawString(racer.name, 0, 104, textY, 20);
         int lineX = 247;
         if (!quickRace) {
            lineX -= 23;
            GameCanvas.screenGraphics.setColor(13158600);
            GameCanvas.screenGraphics.drawLine(224, textY, 224, textY + 7);
            int points;
            // Only places 0..7 have an entry in racePoints. Any lower place scores zero.
            if (racer.rank < 8) {
               points = GameData.racePoints[racer.rank];
            } else {
               points = 0;
            }

            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(points / 10);
            textBuffer.append(points % 10);
            drawString(textBuffer.toString(), 0, 235, textY, 17);
         }

         lineX -= 54;
         int timeX = lineX + 2;
         GameCanvas.screenGraphics.setColor(13158600);
         GameCanvas.screenGraphics.drawLine(lineX, textY, lineX, textY + 7);
         if (racer != player || blinkOn) {
            // A zero race time means no finish, so text 23 is drawn instead. For the player this
            // also requires finished == 0.
            if (finishTimes[racer.id] == 0 && racer != player || finishTimes[racer.id] == 0 && racer == player && player.finished == 0) {
               drawString(GameCanvas.getText(23), 0, timeX, textY, 20);
            } else {
               formatTime(finishTimes[racer.id]);
               drawString(textBuffer.toString(), 0, timeX, textY, 20);
            }
         }

         rowY += 17;
         // Stops at the row being revealed, so later rows stay hidden until their turn.
         if (revealedRows == row) {
            break;
         }
      }

      // The buttons appear only once all nine rows are shown.
      if (revealedRows == 9) {
         drawButtons(2, false);
      }

      // A confirm key pressed during the reveal skips straight to the full table. A press after
      // the reveal commits the results.
      if (!GameCanvas.isKeyDown(5) && !GameCanvas.isKeyDown(18) || revealedRows >= 9) {
         if (GameCanvas.isKeyDown(18) || GameCanvas.isKeyDown(5)) {
            GameCanvas.collectGarbage();
            int recordRow;
            int recordColumn;
            if (quickRace) {
               recordRow = lastTrack;
               recordColumn = pendingMode;
            } else {
               recordRow = currentLevel;
               recordColumn = seasonMode;
            }

            int place = player.rank;
            // Records are stored three columns per row, so row 2, column 1 maps to index 7.
            int placeIndex = recordRow * 3 + recordColumn;
            if (place == 0) {
               firstPlaces[placeIndex]++;
            } else if (place == 1) {
               secondPlaces[placeIndex]++;
            } else if (place == 2) {
               thirdPlaces[placeIndex]++;
            }

            int fastestLap = Integer.MAX_VALUE;

            // Zero lap times are skipped as unset entries; with no lap timed no record is set.
            for(int lap = 0; lap < player.lap; ++lap) {
               if (lapTimes[lap] != 0 && lapTimes[lap] < fastestLap) {
                  fastestLap = lapTimes[lap];
               }
            }

            int recordIndex = recordRow * 3 + recordColumn;
            // A zero stored best time counts as "no record yet", so any lap replaces it.
            if (fastestLap != Integer.MAX_VALUE && (bestTimes[recordIndex] == 0 || fastestLap < bestTimes[recordIndex])) {
               bestTimes[recordIndex] = fastestLap;
            }

            if (fastestLap != Integer.MAX_VALUE && (trackRecords[recordRow] == 0 || fastestLap < trackRecords[recordRow])) {
               trackRecords[recordRow] = fastestLap;
               // Stores the racer id, which the car menu maps back to a driver name. The id -1
               // stands for the player.
               bestDriverIds[recordRow] = player.id;
            }

            if (quickRace) {
               // a podium finish unlocks the next entry
               if (player.rank < 3 && recordRow < 8 && trackUnlocks[recordRow + 1] == 0) {
                  unlockedTrack = recordRow + 1;
                  trackUnlocks[unlockedTrack] = 1;
                  unlockNotice = 3;
               }

               // A quick race returns here, and season standings are updated only in
               // a championship.
               setState(23);
               return;
            }

            updateStandings();
         }

         return;
      }

      revealedRows = 9;
   }

	/**
	 * Runs after a race. It adds points for the top eight of the ten cars, re-ranks the
	 * championship totals, and works out the player's place (1 = best). It updates the cup
	 * statistics when the ninth race ends.
	 */
	private static void updateStandings() {
		for (int i = 0; i < 10; i++) {
			Racer currentCar;
			// actors[i] is read in race finishing order. Points are added by car id, not by
			// finishing slot.
			int carId = (currentCar = actors[i]).id;
			// Only the first eight cars earn points
			if (i < 8) {
				championshipPoints[carId] += GameData.racePoints[currentCar.rank];
			}
			// lastRaceOrder records which car id finished in slot i of this race.
			lastRaceOrder[i] = carId;
		}
		// Order car ids by points
		standingsOrder = sortedOrder(championshipPoints);
		// Find player's rank (position in the sorted array of total points)
		int sortedSlot = 0;
		int playerPoints;
		for (int i = 0; i < standingsOrder.length; i++) {
			if (standingsOrder[i] == player.id) {
				// standingsOrder comes from sortedOrder() and is read from the end, so index i maps to
				// place 10 - i. For example, i = 9 is first place and i = 0 is tenth. The loop
				// below then refines this for ties.
				playerRank = 10 - i;
				sortedSlot = i;
			}
		}
		// Step past the player's slot in the sorted order, so the loop below starts at the next
		// car.
		sortedSlot++;
		// Each following car whose total is no higher than the player's moves the player one place
		// up. Ties therefore favour the player, and the loop stops at the end of the array or at
		// the first car with more points.
		for (playerPoints = championshipPoints[standingsOrder[sortedSlot - 1]]; sortedSlot < standingsOrder.length
				&& championshipPoints[standingsOrder[sortedSlot]] <= playerPoints; sortedSlot++) {
			playerRank--;
			// The player passes the tied car in standingsOrder too, so the rank list agrees.
			standingsOrder[sortedSlot - 1] = standingsOrder[sortedSlot];
			standingsOrder[sortedSlot] = player.id;
		}
		currentLevel++;
		// After the ninth race the cup is over. Only then are the cup counters and podium unlocks
		// updated.
		if (currentLevel == 9) {
			seasonEnded = true;
			cupsCompleted[seasonMode]++;
			boolean hasAchievement = true;
			if (playerRank == 1) {
				cupFirstPlaces[seasonMode]++;
			} else if (playerRank == 2) {
				cupSecondPlaces[seasonMode]++;
			} else if (playerRank == 3) {
				cupThirdPlaces[seasonMode]++;
			} else {
				hasAchievement = false;
			}
			if (hasAchievement) {
				// A podium finish unlocks the third entry of the mode array that matches the
				// chosen mode, and only if it is still locked. unlockNotice records
				// which one was unlocked, for the main menu's message.
				if (chosenMode == 1 && modeUnlocks[2] == 0) {
					modeUnlocks[2] = 1;
					unlockNotice = 2;
				} else if (chosenMode == 2 && pilotUnlocks[2] == 0) {
					pilotUnlocks[2] = 1;
					unlockNotice = 1;
				}
			}
		}
		// State 19 is entered only after all standings and cup counters are updated.
		setState(19);
	}

	/**
	 * Clears every championship total and both orderings. All three preferences are set to 1,
	 * which is the neutral value for the bar widths drawn on the car setup screen. The result
	 * is then persisted.
	 */
	private static void resetChampionship() {
		currentLevel = 0;
		seasonPilot = -1;
		seasonMode = -1;
		playerRank = 0;
		defaultSelection = new int[3];
		defaultSelection[2] = 1;
		defaultSelection[0] = 1;
		defaultSelection[1] = 1;

		for (int i = 0; i < 10; i++) {
			lastRaceOrder[i] = i;
			// This descending start order matches what sortedOrder() would produce with all totals at
			// zero, read from the end.
			standingsOrder[i] = 9 - i;
			championshipPoints[i] = 0;
		}
		try {
			saveSettings();
		} catch (Exception e) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("[!!] cGame.Championship_InitData(): ");
			buffer.append(e);
		}
	}

	private void drawCarSetupMenu() {
		Sprite menuSprite = sprites[34];
		if (needsLayout) {
			itemStates[0] = 0;
			setupRow = 0;
			needsLayout = false;
			if (quickRace) {
				// Both players edit their own array through this alias, so later key presses
				// change the chosen player's preferences directly.
				activeSelection = altSelection;
			} else {
				activeSelection = defaultSelection;
			}
			// The static parts are drawn once into the background buffer on layout. The per-frame
			// drawing below only adds the animated parts.
			pushGraphics();
			showDialog(248, false, true);

			Sprite setupSprite = sprites[18];
			setupSprite.animation.drawFrame(GameCanvas.screenGraphics, 18, 0, 0, 0);

			if (quickRace) {
				// pilotData rows are 13 ints wide. Entry 1 (car type 11 or not) selects the background frame
				// and entry 3 the pilot's emblem frame.
				if (11 == GameData.pilotData[pendingPilot * 13 + 1]) {
					setupSprite.draw(GameCanvas.screenGraphics, 20, 0, 0);
				} else {
					setupSprite.draw(GameCanvas.screenGraphics, 19, 0, 0);
				}
				menuSprite.draw(GameCanvas.screenGraphics, GameData.pilotData[pendingPilot * 13 + 3], 0, -20);
			} else {
				setupSprite.draw(GameCanvas.screenGraphics, 19, 0, 0);
				menuSprite.draw(GameCanvas.screenGraphics, GameData.pilotData[seasonPilot * 13 + 3], 0, -20);
			}
			popGraphics();
		}
		drawBackground();

		sprites[18].animation.drawAnimFrame(GameCanvas.screenGraphics, 1, cursorY, 0, 0, 0);
		if (quickRace) {
			if (11 == GameData.pilotData[pendingPilot * 13 + 1]) {
				sprites[18].animation.drawAnimFrame(GameCanvas.screenGraphics, 3, gearAnimFrame, 0, 0, 0);
			} else {
				sprites[18].animation.drawAnimFrame(GameCanvas.screenGraphics, 2, gearAnimFrame, 0, 0, 0);
			}
		} else {
			sprites[18].animation.drawAnimFrame(GameCanvas.screenGraphics, 2, gearAnimFrame, 0, 0, 0);
		}
		if (quickRace) {
			menuSprite.draw(GameCanvas.screenGraphics, GameData.pilotData[pendingPilot * 13 + 3], 0, -20);
		} else {
			menuSprite.draw(GameCanvas.screenGraphics, GameData.pilotData[seasonPilot * 13 + 3], 0, -20);
		}
		sprites[18].animation.drawAnimFrame(GameCanvas.screenGraphics, 0, tyreAnimFrame, 0, 0, 0);
		drawAnimatedButtons(1);
		menuSprite.draw(GameCanvas.screenGraphics, 24, 0, 160);

		// The cursor frame is drawn on the row of the selected setting.
		drawHighlightBar((screenWidth >> 1) - 0, 167 + setupRow * (fonts[0].animation.lineHeight + 0), false);
		animateCursor();

		boolean rowSelected = setupRow == 0;
		drawLabeledOption(210, Config.optionValues[0][activeSelection[0]], 167, 152, rowSelected, false);

		// The selected row is drawn 3 pixels lower, so every row below it shifts down by the same
		// amount.
		int y = 167 + ((rowSelected ? 3 : 0) + fonts[0].animation.lineHeight);
		rowSelected = setupRow == 1;
		drawLabeledOption(quickRace && 11 == GameData.pilotData[pendingPilot * 13 + 1] ? 211
				: 212,
				Config.optionValues[quickRace && 11 == GameData.pilotData[pendingPilot * 13 + 1] ? 3 : 1][activeSelection[1]],
				y, 152, rowSelected, false);

		y += (rowSelected ? 3 : 0) + fonts[0].animation.lineHeight;
		rowSelected = setupRow == 2;
		drawLabeledOption(209, Config.optionValues[2][activeSelection[2]], y, 152, rowSelected, false);

		fonts[0].animation.setPalette(0);
		drawString(getText(149), 0, 174, 125, 24);
		drawString(getText(147), 0, 174, 136, 24);
		drawString(getText(148), 0, 174, 147, 24);

		// Bar widths follow the balance of the three chosen settings
		final int clipHeight = 6;
		// Each setting is 0, 1 or 2 with 1 as neutral, and each bar is 18 pixels wide at neutral.
		// Each step away from neutral changes a bar by 6 pixels. For example, settings 2, 1, 2
		// give (2*(1+1)+6)*3 = 30 pixels.
		int tickWidth = (2 * (activeSelection[0] - 1 + (activeSelection[2] - 1)) + 6) * 3;
		setClipOffset(182, 127, tickWidth, clipHeight);
		menuSprite.draw(GameCanvas.screenGraphics, 10, 182, 127);

		// This bar shrinks as settings 1 and 2 rise. With both at 2, it becomes (2*(-2)+6)*3 = 6
		// pixels.
		tickWidth = (2 * (-1 * (activeSelection[1] - 1) + -1 * (activeSelection[2] - 1)) + 6) * 3;
		setClipOffset(182, 138, tickWidth, clipHeight);
		menuSprite.draw(GameCanvas.screenGraphics, 10, 182, 138);

		tickWidth = (2 * (activeSelection[1] - 1 + -1 * (activeSelection[0] - 1)) + 6) * 3;
		setClipOffset(182, 149, tickWidth, clipHeight);
		menuSprite.draw(GameCanvas.screenGraphics, 10, 182, 149);

		// Restores the full-screen clip so later drawing is not cut to the last bar.
		setClipOffset(0, 0, screenWidth, screenHeight);
		if (GameCanvas.isKeyDown(19)) {
			if (quickRace) {
				setState(30);
				return;
			}
			setState(32);
			return;
		}
		if (GameCanvas.isKeyDown(1)) {
			playClickSound();
			--setupRow;
			if (setupRow < 0) {
				// Moving up from the first row wraps to the last. The row count comes from
				// Config.rowNames.
				setupRow += Config.rowNames.length;
			}
			return;
		}
		if (GameCanvas.isKeyDown(2)) {
			playClickSound();
			++setupRow;
			if (setupRow == Config.rowNames.length) {
				setupRow = 0;
			}
			return;
		}
		if (GameCanvas.isKeyDown(3)) {
			playClickSound();
			// Values wrap around within the option list of the current row. Changing a value also
			// starts that row's animation.
			--activeSelection[setupRow];
			if (activeSelection[setupRow] < 0) {
				activeSelection[setupRow] += Config.optionValues[setupRow].length;
			}
			switch (setupRow) {
			case 0:
				tyreAnimating = true;
				break;
			case 1:
				gearAnimating = true;
				break;
			case 2:
				wingAnimating = true;
				break;
			}
			return;
		}
		if (GameCanvas.isKeyDown(4)) {
			playClickSound();
			++activeSelection[setupRow];
			if (activeSelection[setupRow] == Config.optionValues[setupRow].length) {
				activeSelection[setupRow] = 0;
			}
			switch (setupRow) {
			case 0:
				tyreAnimating = true;
				break;
			case 1:
				gearAnimating = true;
				break;
			case 2:
				wingAnimating = true;
				break;
			}

			return;
		}
		int numFrames = 0;
		// Animations advance only on every sixth tick. Each one plays once through its frames and
		// then stops.
		if (tyreAnimating && GameCanvas.tick % 6 == 0) {
			numFrames = sprites[18].animation.frameCount(0);
			tyreAnimFrame++;
			if (tyreAnimFrame == numFrames) {
				tyreAnimFrame = 0;
				tyreAnimating = false;
			}
		}
		if (wingAnimating && GameCanvas.tick % 6 == 0) {
			numFrames = sprites[18].animation.frameCount(1);

			cursorY++;

			if (cursorY == numFrames) {
				cursorY = 0;
				wingAnimating = false;
			}
		}
		if (gearAnimating && GameCanvas.tick % 6 == 0) {
			numFrames = sprites[18].animation.frameCount(2);

			gearAnimFrame++;

			if (gearAnimFrame == numFrames) {
				gearAnimFrame = 0;
				gearAnimating = false;
			}
		}
	}

	/**
	 * Plays the click sound only when sound is on and nothing is already playing. Any error is
	 * printed and otherwise ignored.
	 */
	private static void playClickSound() {
		try {
			if (soundEnabled && !Navigator.isPlaying())
				Navigator.playSound(12, 1, 7);

			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	private void drawLabeledOption(int titleId, int valueId, int posY, int posX, boolean selected,
			boolean blinking) {
		String valStr = null;
		String title = null;
		// A negative id means there is no text, so that part of the item is left null and not
		// drawn.
		if (valueId >= 0) {
			valStr = getText(valueId);
		}
		if (titleId >= 0) {
			title = getText(titleId);
		}

		drawMenuItem(title, valStr, posY, posX, selected, blinking);
	}

	private static void drawMenuItem(String title, String value, int y, int x, boolean selected,
			boolean blinking) {
		if (selected) {
			fonts[0].animation.setPalette(3);
			if (title != null) {
				drawString(title, 0, 47, y + 2, 20);
			}
			if (value != null) {
				// When blinking, the value is shown for about the first half of each two-second
				// clock cycle.
				if (!blinking || GameCanvas.clock % 2000 <= 1000) {
					drawString(value, 0, x, y + 2, 17);
				}
				// The icon is drawn whenever a value exists, even while the value text is hidden
				// by blinking.
				drawSideArrows(x, y, measureTextWidth(value, 0));
			}
		} else {
			fonts[0].animation.setPalette(0);
			// Unlike the selected branch, title is not checked for null here.
			drawString(title, 0, 47, y, 20);
			if (value != null && (!blinking || GameCanvas.clock % 2000 <= 1000)) {
				fonts[0].animation.setPalette(0);
				drawString(value, 0, x, y, 17);
			}
		}
	}

	private void drawOptionsMenu() {
		if (needsLayout && subState == 0) {
			itemStates[0] = 0;
			needsLayout = false;
		}
		showOption(245, false);
		drawAnimatedButtons(1);

		sprites[34].animation.setPalette(1);
		sprites[34].animation.drawFrame(GameCanvas.screenGraphics, 33, 0, 0, 0);
		sprites[34].animation.setPalette(0);
		sprites[34].animation.drawFrame(GameCanvas.screenGraphics, 5, 0, 0, 0);
		sprites[34].animation.drawFrame(GameCanvas.screenGraphics, 4, 0, 0, 0);

		final int posX = screenWidth >> 1;
		// Rows are 11 pixels apart, so the cursor sits at 130 + 11 × row.
		final int posY = 130 + itemStates[0] * 11;
		drawHighlightBar(posX, posY, false);

		boolean selected = itemStates[0] == 0;
		drawLabeledOption(Config.optionItems[0], soundEnabled ? 10 : 11, 130, 152, selected, false);
		int y = 130;
		y += selected ? 14 : 11;
		selected = itemStates[0] == 1;
		drawLabeledOption(Config.optionItems[1], vibrationOn ? 10 : 11, y, 152, selected, false);
		y += selected ? 14 : 11;
		selected = itemStates[0] == 2;
		drawLabeledOption(Config.optionItems[2], metricUnits ? 12 : 13, y, 152, selected, false);
		y += selected ? 14 : 11;
		selected = itemStates[0] == 3;
		drawLabeledOption(Config.optionItems[3], 9, y, 152, selected, false);
		y += selected ? 14 : 11;
		selected = itemStates[0] == 4;
		drawLabeledOption(19, -1, y, 152, selected, false);

		// State 1000 is the reset confirmation dialog. While it is open, all other input on this
		// screen is ignored.
		if (subState == 1000) {
			if (GameCanvas.repaintAll) {
				itemStates[1] = 0;
			}
			if (drawConfirmDialog(1, 183, 184, 185, true)) {
				if (itemStates[1] == 1) {
					// Only choice 1 in the dialog clears level progress and saves it. Any other
					// choice returns the cursor to the first row.
					resetLevels();
					try {
						saveSettings();
					} catch (Exception e) {
						StringBuffer buffer = new StringBuffer();
						buffer.append("[!!] cGame.Menu_drawOptionsScreen: ").append(e);
					}
				} else {
					itemStates[0] = 0;
				}
				subState = 0;
			}
			return;
		}
		// At this point, selected is true only when the last row is chosen.
		if (selected) {
			drawAnimatedButtons(2);
		}
		animateCursor();
		if (GameCanvas.isKeyDown(19)) {
			try {
				saveSettings();
			} catch (Exception e) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("[!!] cGame.Menu_drawOptionsScreen: ");
				buffer.append(e);
			}
			setState(12);
			return;
		}
		// The last entry asks for confirmation first
		if ((GameCanvas.isKeyDown(5) || GameCanvas.isKeyDown(18)) && selected) {
			subState = 1000;
			itemStates[1] = 0;
			return;
		}
		if (GameCanvas.isKeyDown(3)) {
			if (itemStates[0] != 0) {
				playClickSound();
			}
			runMenuAction(itemStates[0], false);
			// Row 3 settings are saved right after each change.
			if (itemStates[0] == 3) {
				try {
					saveSettings();
				} catch (Exception e) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("[!!] cGame.Menu_drawOptionsScreen: ");
					buffer.append(e);
				}
				return;
			}
		} else if (GameCanvas.isKeyDown(4)) {
			if (itemStates[0] != 0) {
				playClickSound();
			}
			runMenuAction(itemStates[0], true);
			if (itemStates[0] == 3) {
				try {
					saveSettings();
				} catch (Exception e) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("[!!] cGame.Menu_drawOptionsScreen: ");
					buffer.append(e);
				}
			}
		} else {
			handleKey(0, Config.optionItems.length, true, true);
		}
	}

	private void drawCupResults() {
		if (needsLayout) {
			// Places 1 to 3 play one tune, and any lower place plays another. This happens only
			// once, on layout.
			if (playerRank <= 3) {
				if (soundEnabled) {
					Navigator.stop();
					Navigator.playSound(9, 1, 7);
				}
			} else {
				if (soundEnabled) {
					Navigator.stop();
					Navigator.playSound(7, 1, 7);
				}
			}
			itemStates[0] = 0;
			needsLayout = false;
		}
		GameCanvas.screenGraphics.setColor(0xffffff);
		fillClippedRect(0, 0, screenWidth, screenHeight);
		GameCanvas.screenGraphics.drawImage(backgroundImage, 0, -75, 20);
		// Four lines, two pixels apart, shade down from grey to white starting at y = 82.
		int colors[] = { 0xBDBDBC, 0xD6D5D5, 0xEEEEEE, 0xFFFFFF };
		for (int j = 0; j < colors.length; j++) {
			GameCanvas.screenGraphics.setColor(colors[j]);
			GameCanvas.screenGraphics.drawLine(0, 82 + j * 2, screenWidth, 82 + j * 2);
		}

		GameCanvas.screenGraphics.setColor(0xffffff);
		fillClippedRect(0, 90, screenWidth, 127);

		drawDialog(231, false, true, false);
		drawAnimatedButtons(1);
		int y = 0;
		int x = 0;

		animateCursor();
		if (playerRank <= 3) {
			fonts[0].animation.setPalette(2);
			x = screenWidth >> 1;
			drawString(getText(225), 0, x, 95, 17);
			fonts[0].animation.setPalette(0);
			int wrapWidth = Config.seasonTextWidth;
			x = screenWidth >> 1;
			y = 106;
			drawText(getText(226), 0, x, y, wrapWidth, -1, 17, true);
			fonts[0].animation.setPalette(0);
			drawString(getText(232), 0, 39, 120, 20);

			Sprite cup = sprites[34];
			x = 39;
			y = 130;
			cup.draw(GameCanvas.screenGraphics, 27, x, y);

			x = 48;
			y = 138;
			drawRankList(x, y);
		} else {
			fonts[0].animation.setPalette(2);
			x = screenWidth >> 1;
			drawString(getText(225), 0, x, 95, 17);

			fonts[0].animation.setPalette(0);

			int wrapWidth = Config.seasonTextWidth;
			x = screenWidth >> 1;
			y = 106;
			drawText(getText(230), 0, x, y, wrapWidth, -1, 17, true);
			fonts[0].animation.setPalette(0);
			drawString(getText(232), 0, 39, 120, 20);

			sprites[34].animation.drawFrame(GameCanvas.screenGraphics, 27, 39, 130, 0);

			x = 48;
			y = 138;
			drawRankList(x, y);
		}
		if (GameCanvas.isKeyDown(19)) {
			if (soundEnabled) {
				Navigator.stopAll();
				Navigator.playSound(8, 1, 7);
			}
			setState(12);
		}
	}

	/**
	 * Scrolls the credits in 12-pixel rows. A new row is written into the background image only
	 * when the scroll offset crosses a row boundary. The visible part of that image is then copied
	 * out in two clipped pieces.
	 */
	private void drawCreditsScroll() {
		if (needsLayout) {
			if (!GameCanvas.repaintAll) {
				lastScroll = -1;
				creditEntry = 0;
				this.currIndex = 0;
				currentLine = creditLines[creditEntry];
				textPositions = fonts[0].wrapText(currentLine, 160, 0);

				pushGraphics();
				setClipOffset(0, 0, screenWidth, screenHeight);
				GameCanvas.screenGraphics.setColor(0xFFFFFF);
				fillClippedRect(0, 0, screenWidth, screenHeight);
				popGraphics();
			}
			showOption(247, false);
			drawAnimatedButtons(1);
			sprites[34].animation.drawFrame(GameCanvas.screenGraphics, 5, 0, 0, 0);
			// A missing or empty version property falls back to "0.0.0".
			appVersion = GloftFFER.midlet.getAppProperty("MIDlet-Version");
			if (appVersion == null || appVersion.length() == 0) {
				appVersion = "0.0.0";
			}
			needsLayout = false;
		}
		if (GameCanvas.isKeyDown(19)) {
			setState(12);
		}
		int dy = 0;
		int row = 0;
		// Scroll faster while the key is held
		if (GameCanvas.isKeyHeld(2)) {
			// The offset wraps at Config.textBufferHeight. It starts at -1, so the first frame always
			// crosses into row 0.
			dy = (lastScroll + 4) % Config.textBufferHeight;
		} else {
			dy = (lastScroll + 2) % Config.textBufferHeight;
		}
		row = dy / LINE_SPACING;
		int lastRow = lastScroll / LINE_SPACING;
		if (lastRow != row) {
			// Only once the current text is fully drawn does the scroll move to the next entry.
			if (currIndex >= currentLine.length()) {
				creditEntry++;
				int skip = fonts[0].animation.lineHeight;
				if (creditEntry - 1 == 0) {
					skip = fonts[0].animation.lineHeight;
				}
				if ((creditEntry - 1 == 2) || (creditEntry - 1 == 3)) {
					skip = 0;
				}
				for (int j = Config.skipRows.length - 1; j >= 0; j--) {
					if (creditEntry - 1 == Config.skipRows[j]) {
						skip = 0;
					}
				}
				// Entry 6 is a spacer row filled by a sprite. From there on, text index creditEntry - 1
				// is used, so the spacer does not skip a text entry.
				if (creditEntry < 103) {
					if (creditEntry == 6) {
						final String SPACER = "          ";
						currentLine = SPACER.substring(0, SPACER.length() >> 1);
					} else {
						if ((skip == 0) || currentLine.equals(" ")) {
							currentLine = null;
							currentLine = creditLines[creditEntry > 6 ? creditEntry - 1 : creditEntry];
						} else {
							// Insert a blank line before the next entry
							creditEntry--;
							currentLine = " ";
						}
					}
					int maxTextWidth = 160;
					textPositions = fonts[0].wrapText(currentLine, maxTextWidth, 0);
					currIndex = 0;
				}
			}
			pushGraphics();
			int posy = row * LINE_SPACING;
			GameCanvas.screenGraphics.setColor(0xFFFFFF);
			fillClippedRect(0, posy, screenWidth, LINE_SPACING);
			if (creditEntry != 6 || currentLine.length() == 1) {
				if (creditEntry < 103) {
					int lineStart = currIndex;

					// Advance to the end of the next wrapped line
					for (int line = 0, position = 0; line < textPositions.length
							&& (line < textPositions[0]); line++) {
						if (position == currIndex) {
							currIndex = textPositions[(line << 1) + 1];
							break;
						}

						position = textPositions[(line << 1) + 1];
					}
					// These bounds limit drawString to the current wrapped line. They are reset to
					// -1 right after drawing.
					ChunkImage.startIndex = lineStart;
					ChunkImage.endIndex = currIndex;
					int palette = -1;
					if (creditEntry == 0) {
						palette = 2;
					} else {
						int i = Config.skipRows.length - 1;

						if (creditEntry != 31) {
							palette = 0;
							for (; i >= 0; i--) {
								if (creditEntry - 1 == Config.skipRows[i]) {
									palette = 0;
									break;
								}
							}
						} else {
							palette = 0;
						}
					}

					fonts[0].animation.setPalette(palette);
					int x = screenWidth >> 1;
					int y = posy + fonts[0].animation.lineSpacing;

					drawString(currentLine, 0, x, y, 17);
					ChunkImage.startIndex = -1;
					ChunkImage.endIndex = -1;
				}
			} else {
				// For the spacer row the sprite is drawn 12 pixels higher on each later row, so it
				// appears in slices as the scroll moves.
				sprites[34].animation.drawFrame(GameCanvas.screenGraphics, 34, screenWidth >> 1, (posy + (
						fonts[0].animation.lineSpacing + 12) - (12 * currIndex++)), 0);
			}
			popGraphics();
		}
		lastScroll = dy;
		int height = dy;
		// Until the offset reaches 82, the top of the image is drawn in the gap at the top of the
		// viewport.
		if (height < 82) {
			setClipOffset(0, 119, screenWidth, 82 - height);
			GameCanvas.screenGraphics.drawImage(backgroundImage, 0, 119 - height - (Config.textBufferHeight - 82), 0);
		}
		height = dy < 82 ? dy : 82;
		setClipOffset(0, 201 - height, screenWidth, height);
		GameCanvas.screenGraphics.drawImage(backgroundImage, 0, 201 - dy, 0);
		// The credits start over from the first entry once the last entry and the padding rows
		// have scrolled past.
		if (creditEntry > 103 + Config.scrollPadding + 1) {
			lastScroll = -1;
			creditEntry = 0;
			this.currIndex = 0;
			currentLine = creditLines[creditEntry];
			int maxWidth = 160;
			textPositions = fonts[0].wrapText(currentLine, maxWidth, 0);
		}
		animateCursor();
	}

    /**
     * Two modes share this method: the item list (showingHelpText false) and the description view
     * of the selected item (showingHelpText true). Redrawing happens only when needsLayout is set;
     * the per-frame part below only blits and scrolls.
     */
    private void drawHelpScreen() {
        // While the list is shown, each redraw resets the highlighted entry to the first item.
        if (needsLayout && !showingHelpText) {
            itemStates[0] = 0;
        }

        // Key 19 backs out one level: from the list it leaves via setState(12); from a description
        // it returns to the list and forces a redraw.
        if (isKeyDown(19)) {
            if (!showingHelpText) {
                setState(12);
                return;
            }
            showingHelpText = false;
            needsLayout = true;
        }

        // Choosing an item switches to its description and restarts scrolling from the top.
        if (!showingHelpText && handleKey(0, Config.helpTopicIds.length, true, true)) {
            needsLayout = true;
            showingHelpText = true;
            scrollY = 0;
        }

        if (needsLayout) {
            // -1 marks the circular-buffer scroll position as unset, so the first scroll frame
            // always repaints a row.
            lastHelpScroll = -1;

            if (!showingHelpText) {

                pushGraphics();
                showDialog(246, false, showingHelpText);
                drawAnimatedButtons(3);
                sprites[34].animation.setPalette(1);
                sprites[34].animation.drawFrame(screenGraphics, 33, 0, 0, 0);

                sprites[34].animation.setPalette(0);
                sprites[34].animation.drawFrame(screenGraphics, 5, 0, 0, 0);
                sprites[34].animation.drawFrame(screenGraphics, 4, 0, 0, 0);

                popGraphics();

            } else {

                // The wrapped result is kept because wrappedText[0] is read every frame as the
                // line count to pick the draw path; with 12-pixel lines, 10 lines give 120, which
                // exceeds the 110-pixel window and so scrolls.
                wrappedText = fonts[0].wrapText(getText(Config.helpTextIds[itemStates[0]]), 160, 0);

                // Text taller than the window is prerendered offscreen and scrolled; shorter text
                // is drawn once in place below.
                if (wrappedText[0] * LINE_SPACING > SCROLL_HEIGHT) {
                    // long description: render it into the offscreen buffer for scrolling
                    pushGraphics();
                    setClipOffset(0, 0, screenWidth, screenHeight);
                    screenGraphics.setColor(0xFFFFFF);
                    fillRect(0, 0, screenWidth, screenHeight);

                    // Only text that fits the offscreen buffer height is rendered here in full;
                    // longer text is filled in row by row by the circular path in the per-frame
                    // code.
                    if (wrappedText[0] * LINE_SPACING < Config.textBufferHeight) {

                        fonts[0].animation.setPalette(0);
                        int textId = Config.helpTextIds[itemStates[0]];
                        drawText(getText(textId), 0, screenWidth >> 1, 0, 160, -1, 17, true);
                    }

                    popGraphics();

                    showDialog(246, false, showingHelpText);

                    drawAnimatedButtons(1);

                    fonts[0].animation.setPalette(0);
                    drawString(getText(Config.helpTopicIds[itemStates[0]]), 0, screenWidth >> 1, 70, 3);

                    sprites[34].animation.drawFrame(screenGraphics, 24, 0, 78, 0);

                } else {

                    pushGraphics();

                    showDialog(246, false, showingHelpText);

                    drawAnimatedButtons(1);
                    fonts[0].animation.setPalette(0);
                    drawString(getText(Config.helpTopicIds[itemStates[0]]), 0, screenWidth >> 1, 70, 3);

                    sprites[34].animation.drawFrame(screenGraphics, 24, 0, 78, 0);
                    fonts[0].animation.setPalette(0);
                    drawText(getText(Config.helpTextIds[itemStates[0]]), 0, screenWidth >> 1, 90, 160, -1, 17, true);

                    popGraphics();
                }
            }

            dirtyFlags[0] = false;
            needsLayout = false;
        }

        // Per frame: list mode and short text only redraw the background; otherwise the window
        // from y=90 to y=200 (START_Y minus SCROLL_HEIGHT up to START_Y) shows the scrolled text.
        if (!showingHelpText) {
            drawBackground();
        } else if (wrappedText[0] * LINE_SPACING < SCROLL_HEIGHT) {
            drawBackground();
        } else if (wrappedText[0] * LINE_SPACING < Config.textBufferHeight) {
            screenGraphics.setClip(0, START_Y - SCROLL_HEIGHT, screenWidth, SCROLL_HEIGHT);
            screenGraphics.drawImage(backgroundImage, 0, START_Y + scrollY, 0);

            // Holding key 2 doubles the scroll speed from 2 to 4 pixels per frame.
            if (isKeyHeld(2)) {
                scrollY -= 4;
            } else {
                scrollY -= 2;
            }

            // Once the whole text plus the 200-pixel lead-in has scrolled past, scrolling restarts
            // from the top.
            if (scrollY < -(START_Y + wrappedText[0] * LINE_SPACING)) {
                scrollY = 0;
            }

        } else {
            screenGraphics.setClip(0, START_Y - SCROLL_HEIGHT, screenWidth, SCROLL_HEIGHT);

            int scrollClamped;
            if (isKeyHeld(2)) {
                scrollY -= 4;
                // scrollClamped is the buffer pixel offset, wrapping at textBufferHeight; with the
                // 216-pixel buffer, 214 + 4 gives 2.
                scrollClamped = (lastHelpScroll + 4) % Config.textBufferHeight;

            } else {
                scrollY -= 2;
                scrollClamped = (lastHelpScroll + 2) % Config.textBufferHeight;
            }

            // the offscreen buffer is used circularly: redraw the row that just scrolled in
            int line = scrollClamped / LINE_SPACING;
            // Paint a new row only when the offset crosses a 12-pixel line boundary, so each text
            // line is drawn into the buffer once; -1 / 12 is 0 in Java, so the unset -1 is tested.
            if (lastHelpScroll < 0 || lastHelpScroll / LINE_SPACING != line) {
                pushGraphics();

                int lineY = line * LINE_SPACING;
                screenGraphics.setColor(0xFFFFFF);
                fillRect(0, lineY, screenWidth, LINE_SPACING);
                fonts[0].animation.setPalette(0);

                // -scrollY / LINE_SPACING selects which text line fills the reused row, so the
                // buffer holds a moving window of the text.
                fonts[0].animation.drawWrapped(screenGraphics, getText(Config.helpTextIds[itemStates[0]]), wrappedText, screenWidth >> 1, lineY + fonts[0].animation.lineSpacing, -scrollY / LINE_SPACING, 1, 17);
                popGraphics();
            }

            lastHelpScroll = scrollClamped;

            // When the offset is near the buffer start, the window straddles the wrap point, so
            // the upper part is taken from the buffer's end and the lower part from its start.
            if (scrollClamped < SCROLL_HEIGHT) {
                setClipOffset(0, START_Y - SCROLL_HEIGHT, screenWidth, SCROLL_HEIGHT - scrollClamped);
                screenGraphics.drawImage(backgroundImage, 0, START_Y - SCROLL_HEIGHT - scrollClamped - (Config.textBufferHeight - SCROLL_HEIGHT), 0);
            }

            // The lower slice is at most the window height; it grows from 0 until it covers the
            // full 110 pixels.
            int lowerHeight = (scrollClamped < SCROLL_HEIGHT) ? scrollClamped : SCROLL_HEIGHT;

            setClipOffset(0, START_Y - lowerHeight, screenWidth, lowerHeight);
            screenGraphics.drawImage(backgroundImage, 0, START_Y - scrollClamped, 0);

            // Resetting lastHelpScroll along with scrollY forces the first row to repaint after the
            // restart.
            if (scrollY < -(START_Y + wrappedText[0] * LINE_SPACING)) {
                lastHelpScroll = -1;
                scrollY = 0;
            }
        }

        if (!showingHelpText) {
            // The highlight follows the selection; the selected row is 2 pixels taller, matching
            // the extra spacing added in the loop below.
            drawHighlightBar(screenWidth >> 1, 124 + itemStates[0] * (fonts[0].animation.lineHeight + 2), false);

            int yPos = 124;
            for (int i = 0; i < Config.helpTopicIds.length; ++i) {
                boolean selected = itemStates[0] == i;
                int labelId = Config.helpTopicIds[i];

                drawLabeledOption(labelId, -1, yPos, 152, selected, false);
                // The selected entry takes 3 extra pixels and the others 1, on top of the font row
                // height.
                yPos += (selected ? 3 : 1) + fonts[0].animation.lineHeight + 1;
            }
        }

        animateCursor();
    }

    /**
     * Draws a panel: a dark header, a one-pixel divider, a white body, and a drop shadow shadow
     * pixels wide along the bottom and right edges, darker beside the header. A titleId of -1 or
     * less draws no title.
     */
    private static void drawPanel(int x, int y, int width, int bodyHeight, int headerHeight, int titleId, int font, int fontPalette, int shadow) {
        int left = x;
        int top = y;
        screenGraphics.setColor(0x333333);
        fillRect(left, top, width, headerHeight);
        int lineY = top + headerHeight;
        screenGraphics.setColor(0xA6A1A0);
        screenGraphics.drawLine(left, lineY, left + width, lineY);
        lineY++;
        screenGraphics.setColor(0xFFFFFF);
        fillRect(left, lineY, width, bodyHeight);

        int shadowX = left + shadow;
        int shadowY = lineY + bodyHeight;
        screenGraphics.setColor(0xA6A1A0);
        for (int k = 0; k < shadow; k++) {
            screenGraphics.drawLine(shadowX, shadowY + k, shadowX + width - 1, shadowY + k);
        }

        int sideX = shadowX + (width - shadow);
        int sideY = shadow + y;
        screenGraphics.setColor(0x262120);
        for (int k = 0; k < shadow; k++) {
            screenGraphics.drawLine(sideX + k, sideY, sideX + k, sideY + headerHeight + 1);
        }

        int bodySideY = sideY + (headerHeight + 1);
        screenGraphics.setColor(0xA6A1A0);
        for (int k = 0; k < shadow; k++) {
            screenGraphics.drawLine(sideX + k, bodySideY, sideX + k, bodySideY + bodyHeight - 1);
        }

        if (titleId > -1) {
            int centerX = screenWidth >> 1;
            // The title is centred on the header including its divider line.
            int centerY = y + (headerHeight + 1 >> 1);
            fonts[font].animation.setPalette(fontPalette);
            drawString(getText(titleId), font, centerX, centerY + 1, 3);
        }
    }

    /**
     * A one-button message box, 146 by 100, centred on screen with a two-pixel shadow. Returns
     * what handleKey returns for the single option.
     */
    private static boolean drawMessageDialog(int stateIndex, int textId, boolean clearBackground) {
        // The selector is placed on the button only on the first draw after a redraw request.
        if (needsLayout) {
            needsLayout = false;
            setPosition(screenWidth >> 1, (screenHeight >> 1) + 56 - 27 - 2);
        }

        if (clearBackground) {
            drawTiledBackground();
        }

        int drawX = (screenWidth >> 1) - 73;
        int drawY = (screenHeight >> 1) - 56;
        screenGraphics.setColor(0xFFFFFF);
        fillRect(drawX, drawY, 146, 100);

        drawX += 2;
        drawY += 100;
        screenGraphics.setColor(0xA6A1A0);
        for (int j = 0; j < 2; j++) {
            screenGraphics.drawLine(drawX, drawY + j, drawX + 146 - 1, drawY + j);
        }

        int endX = drawX + 144;
        int startY = 2 + (screenHeight >> 1) - 56;
        screenGraphics.setColor(0xA6A1A0);
        for (int i = 0; i < 2; i++) {
            screenGraphics.drawLine(endX + i, startY, endX + i, startY + 100 - 1);
        }

        int centerX = screenWidth >> 1;
        int textY = (screenHeight >> 1) - 56 + 27 + 5;
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(getText(textId));
        // An unlockedTrack of -1 means no entry detail; otherwise the first column of that entry's
        // 9-column row is appended after a blank line.
        if (unlockedTrack != -1) {
            textBuffer.append('\n');
            textBuffer.append('\n');
            textBuffer.append(getText(GameData.levelTable[unlockedTrack * 9 + 0]));
        }

        fonts[0].animation.setPalette(0);
        drawText(textBuffer.toString(), 0, centerX, textY + 5, 136, -1, 3, true);

        int buttonY = (screenHeight >> 1) + 56 - 27;
        drawOrnament(centerX, buttonY - 2);
        fonts[0].animation.setPalette(1);
        drawString(getText(5), 0, centerX, buttonY, 17);
        drawButtons(2, false);
        return handleKey(stateIndex, 1, true, true);
    }

    /**
     * A two-option confirm box with the same frame as the message box. Option rows are 12 pixels
     * apart, and the selection resets to the first option whenever a redraw is requested.
     */
    private static boolean drawConfirmDialog(int stateIndex, int textId, int secondOptionId, int firstOptionId, boolean clearBackground) {
        if (needsLayout) {
            itemStates[stateIndex] = 0;
            needsLayout = false;
            setPosition(screenWidth >> 1, (screenHeight >> 1) + 56 - 36 - 2);
        }

        if (clearBackground) {
            drawTiledBackground();
        }
        drawButtons(2, false);

        int drawX = (screenWidth >> 1) - 73;
        int drawY = (screenHeight >> 1) - 56;
        screenGraphics.setColor(0xFFFFFF);
        fillRect(drawX, drawY, 146, 100);

        drawX += 2;
        drawY += 100;
        screenGraphics.setColor(0xA6A1A0);
        for (int j = 0; j < 2; j++) {
            screenGraphics.drawLine(drawX, drawY + j, drawX + 146 - 1, drawY + j);
        }

        int endX = drawX + 144;
        int startY = 2 + (screenHeight >> 1) - 56;
        screenGraphics.setColor(0xA6A1A0);
        for (int i = 0; i < 2; i++) {
            screenGraphics.drawLine(endX + i, startY, endX + i, startY + 100 - 1);
        }

        int centerX = screenWidth >> 1;
        int textY = (screenHeight >> 1) - 56 + 13;
        fonts[0].animation.setPalette(0);
        drawText(getText(textId), 0, centerX, textY, 136, -1, 17, true);

        int optionY = (screenHeight >> 1) + 56 - 36;
        setCursorPos(centerX, optionY + itemStates[stateIndex] * 12 - 2);
        drawOrnament(selectorX, cursorY);

        if (itemStates[stateIndex] == 0) {
            fonts[0].animation.setPalette(1);
        } else {
            fonts[0].animation.setPalette(0);
        }
        drawString(getText(firstOptionId), 0, centerX, optionY, 17);

        if (itemStates[stateIndex] == 1) {
            fonts[0].animation.setPalette(1);
        } else {
            fonts[0].animation.setPalette(0);
        }
        drawString(getText(secondOptionId), 0, centerX, optionY + 12, 17);

        return handleKey(stateIndex, 2, true, true);
    }

    /**
     * Draws up to 6 options starting from the window that keeps the selection visible; from
     * selection 6 upward the window starts at selection minus 5.
     */
    private static void drawCarouselSelector(int[] options, int currentSelection, int itemDrawY, int spacing) {
        int optionsCount = options.length;
        int start;

        for (int index = start = currentSelection < 6 ? 0 : currentSelection - 5; index < start + (6 > optionsCount ? optionsCount : 6); index++) {

            if (currentSelection == index) {
                drawHighlightBar(selectorX, itemDrawY - 2, false);
                fonts[0].animation.setPalette(3);
            } else {
                fonts[0].animation.setPalette(0);
            }

            System.out.println("*********" + ScreenMode.getMode());

            // In each ScreenMode mode only one option id (136, 137 or 138) gets a blinking marker after its
            // text, shown for the second half of every 2000 ms of the clock.
            switch (ScreenMode.getMode()) {
                case 0:
                    if (options[index] == 136) {
                        int markerYOffset;
                        if (currentSelection != index) {
                            fonts[0].animation.setPalette(2);
                            markerYOffset = 0;
                        } else {
                            markerYOffset = -1;
                        }

                        // The marker x position is the label start at 47 plus the value measureTextWidth
                        // returns for the label, plus a 7-pixel gap.
                        int markerX = 47 + measureTextWidth(getText(options[index]), 0) + 7;
                        if (promoUnseen && clock % 2000 > 1000) {
                            sprites[34].animation.setPalette(0);
                            sprites[34].animation.drawFrame(screenGraphics, 29, markerX, itemDrawY + markerYOffset, 0);
                        }
                    }
                    break;

                case 1:
                    if (options[index] == 137) {
                        int markerYOffset;
                        if (currentSelection != index) {
                            fonts[0].animation.setPalette(2);
                            markerYOffset = 0;
                        } else {
                            markerYOffset = -1;
                        }

                        int markerX = 47 + measureTextWidth(getText(options[index]), 0) + 7;
                        if (promoUnseen && clock % 2000 > 1000) {
                            sprites[34].animation.setPalette(0);
                            sprites[34].animation.drawFrame(screenGraphics, 29, markerX, itemDrawY + markerYOffset, 0);
                        }
                    }
                    break;

                case 2:
                    if (options[index] == 138) {
                        int markerYOffset;
                        if (currentSelection != index) {
                            fonts[0].animation.setPalette(2);
                            markerYOffset = 0;
                        } else {
                            markerYOffset = -1;
                        }

                        int markerX = 47 + measureTextWidth(getText(options[index]), 0) + 7;
                        if (promoUnseen && clock % 2000 > 1000) {
                            sprites[34].animation.setPalette(0);
                            sprites[34].animation.drawFrame(screenGraphics, 29, markerX, itemDrawY + markerYOffset, 0);
                        }
                    }
                    break;

                default:
                    break;
            }

            drawString(getText(options[index]), 0, 47, itemDrawY, 20);
            fonts[0].animation.setPalette(0);

            itemDrawY += spacing;
            // The selected row takes 4 extra pixels for its highlight frame.
            if (currentSelection == index) {
                itemDrawY += 4;
            }
        }
    }

    private static void drawOrnament(int x, int y) {
        drawOrnament(x, y, false);
    }

    // draws the ornament image twice, the second copy mirrored, meeting at x
    private static void drawOrnament(int x, int y, boolean verticalCenter) {
        int anchor = verticalCenter ? 2 : 16;
        int width = ornamentImage.getWidth();
        int height = ornamentImage.getHeight();
        // Anchor flag 8 (RIGHT) puts the first copy left of x; transform 2 (mirror) with flag 4
        // (LEFT) puts the second copy to its right.
        screenGraphics.drawRegion(ornamentImage, 0, 0, width, height, 0, x, y, anchor | 8);
        screenGraphics.drawRegion(ornamentImage, 0, 0, width, height, 2, x, y, anchor | 4);
    }

    /**
     * The highlight bar has a mirrored cap whose left edge is 78 pixels right of x, and it is
     * drawn one pixel higher than y.
     */
    private static void drawHighlightBar(int x, int y, boolean verticalCenter) {
        int capX = x + 78;
        y--;
        int anchor = verticalCenter ? 2 : 16;
        int width = barCapImage.getWidth();
        int height = barCapImage.getHeight();
        screenGraphics.drawRegion(barCapImage, 0, 0, width, height, 2, capX, y, anchor | 4);

        // tile the bar leftwards from the cap to the screen edge
        int tileWidth = barTileImage.getWidth();
        int tileHeight = barTileImage.getHeight();
        // Tiles are right-anchored, so the final tile may reach past x=0 and is clipped.
        for (int tileX = capX; tileX > 0; tileX -= tileWidth) {
            screenGraphics.drawRegion(barTileImage, 0, 0, tileWidth, tileHeight, 0, tileX, y, anchor | 8);
        }
    }

    private static void drawSideArrows(int centerX, int y, int gap) {
        y += 2;
        // The arrow animation advances one frame every 4 ticks.
        if (tick % 4 == 0) {
            int frameCount = sprites[34].animation.frameCount(2);
            arrowFrame = (arrowFrame + 1) % frameCount;
        }

        sprites[34].animation.getFrameBounds(bounds, 12, 0, 0, 0);
        // Centres the arrow frame vertically against the text line height.
        int arrowY = y - (bounds[3] - bounds[1] - textHeight >> 1);
        int leftX = centerX - 1 - (gap >> 1) - bounds[2];
        sprites[34].animation.drawAnimFrame(screenGraphics, 2, arrowFrame, leftX, arrowY, 0);

        int rightX = centerX + 1 + (gap >> 1) + bounds[2];
        // An odd gap is rounded down by the shift, so the right arrow moves one more pixel to stay
        // symmetric.
        int oddGap = gap % 2 == 0 ? 0 : 1;
        sprites[34].animation.drawAnimFrame(screenGraphics, 2, arrowFrame, rightX + oddGap, arrowY, 1);
    }

    /**
     * Full-screen notice in the current language asking to turn the device to landscape; an
     * unlisted language index leaves the screen blank black. Errors are printed, not rethrown.
     */
    private void drawPortraitNotice(Graphics gfx) {
        try {
            gfx.setColor(0x000000);
            gfx.setClip(0, 0, getWidth(), getHeight());
            gfx.fillRect(0, 0, getWidth(), getHeight());

            gfx.setColor(0xFFFFFF);
            int cx = getWidth() >> 1;
            int cy = getHeight() >> 1;

            if (languageIndex == 0) {
                gfx.drawString("THIS GAME", cx, cy - 70, 17);
                gfx.drawString("IS NOT SUPPORTED IN", cx, cy - 50, 17);
                gfx.drawString("PORTRAIT MODE.", cx, cy - 30, 17);
                gfx.drawString("PLEASE SWITCH", cx, cy - 10, 17);
                gfx.drawString("YOUR DEVICE", cx, cy + 10, 17);
                gfx.drawString("BACK TO", cx, cy + 30, 17);
                gfx.drawString("LANDSCAPE", cx, cy + 50, 17);
                gfx.drawString("MODE.", cx, cy + 70, 17);
                return;
            }
            if (languageIndex == 1) {
                gfx.drawString("DIESES SPIEL", cx, cy - 70, 17);
                gfx.drawString("FUNKTIONIERT", cx, cy - 50, 17);
                gfx.drawString("NICHT IM", cx, cy - 30, 17);
                gfx.drawString("HOCHFORMAT.", cx, cy - 10, 17);
                gfx.drawString("STELLE DAS DISPLAY", cx, cy + 10, 17);
                gfx.drawString("AUF QUERFORMAT", cx, cy + 30, 17);
                gfx.drawString("UM.", cx, cy + 50, 17);
                return;
            }
            if (languageIndex == 4) {
                gfx.drawString("EL JUEGO NO ES", cx, cy - 70, 17);
                gfx.drawString("COMPATIBLE CON", cx, cy - 50, 17);
                gfx.drawString("EL MODO", cx, cy - 30, 17);
                gfx.drawString("RETRATO. POR", cx, cy - 10, 17);
                gfx.drawString("FAVOR, CAMBIA", cx, cy + 10, 17);
                gfx.drawString("TU DISPOSITIVO", cx, cy + 30, 17);
                gfx.drawString("A MODO", cx, cy + 50, 17);
                gfx.drawString("APAISADO.", cx, cy + 70, 17);
                return;
            }
            if (languageIndex == 2) {
                gfx.drawString("CE JEU", cx, cy - 70, 17);
                gfx.drawString("N'EST PAS", cx, cy - 50, 17);
                gfx.drawString("SUPPORT\ufffd", cx, cy - 30, 17);
                gfx.drawString("EN MODE", cx, cy - 10, 17);
                gfx.drawString("PORTRAIT.", cx, cy + 10, 17);
                gfx.drawString("VEUILLEZ", cx, cy + 30, 17);
                gfx.drawString("PASSER EN", cx, cy + 50, 17);
                gfx.drawString("MODE PAYSAGE.", cx, cy + 70, 17);
                return;
            }
            if (languageIndex == 3) {
                gfx.drawString("QUESTO GIOCO", cx, cy - 70, 17);
                gfx.drawString("NON SUPPORTA", cx, cy - 50, 17);
                gfx.drawString("LA MODALIT\ufffd", cx, cy - 30, 17);
                gfx.drawString("PORTRAIT. RIPORTA", cx, cy - 10, 17);
                gfx.drawString("IL TUO DISPOSITIVO", cx, cy + 10, 17);
                gfx.drawString("IN MODALIT\ufffd", cx, cy + 30, 17);
                gfx.drawString("LANDSCAPE.", cx, cy + 50, 17);
                return;
            }
            if (languageIndex == 5) {
                gfx.drawString("ESTE JOGO N\ufffdO", cx, cy - 70, 17);
                gfx.drawString("\ufffd SUPORTADO", cx, cy - 50, 17);
                gfx.drawString("EM MODO", cx, cy - 30, 17);
                gfx.drawString("VERTICAL.", cx, cy - 10, 17);
                gfx.drawString("POR FAVOR,", cx, cy + 10, 17);
                gfx.drawString("TROCA O TEU", cx, cy + 30, 17);
                gfx.drawString("DISPOSITIVO PARA", cx, cy + 50, 17);
                gfx.drawString("O MODO HORIZONTAL.", cx, cy + 70, 17);
                return;
            }
            if (languageIndex == 6) {
                gfx.drawString("ESTE JOGO N\ufffdO ", cx, cy - 70, 17);
                gfx.drawString("RODA NO MODO", cx, cy - 50, 17);
                gfx.drawString("RETRATO.", cx, cy - 30, 17);
                gfx.drawString("FAVOR MUDAR ", cx, cy - 10, 17);
                gfx.drawString("SEU APARELHO", cx, cy + 10, 17);
                gfx.drawString("PARA O MODO", cx, cy + 30, 17);
                gfx.drawString(" PAISAGEM.", cx, cy + 50, 17);
            }
        } catch (Exception e) {
            System.out.println("ERROR in LANDSCAPE : " + e);
        }
    }

    /**
     * Portrait orientation (width below height) shows the rotate notice instead of the game;
     * portraitNoticeShown records that this happened so GloftFFER.onPortrait (which stops the sounds) runs only once.
     */
    final void updateFrame() throws Exception {
        if (getWidth() < getHeight()) {
            drawPortraitNotice(screenGraphics);
            if (!portraitNoticeShown) {
                portraitNoticeShown = true;
                GloftFFER.onPortrait();
            }
            return;
        }

        // Returning to landscape calls hideNotify then showNotify to restore the normal paused and
        // resumed state before normal updates go on.
        if (portraitNoticeShown) {
            portraitNoticeShown = false;
            hideNotify();
            showNotify();
        }
        runStateMachine();
    }

    private void runStateMachine() throws Exception {
        try {

            beginFrame();
            System.out.println("width = " + getWidth() + "height = " + getHeight());

            if (GameCanvas.repaintAll) {
                // After an interruption, elapsed time means nothing, so a nominal step derived
                // from one second (FIXED_ONE) is used and a full redraw is forced.
                delta = (GameCanvas.FIXED_ONE / 12);
                needsLayout = true;
            } else {
                delta = limitDelta(GameCanvas.frameTime);
            }

            // From state 35 on, an interruption or the pause key opens the pause menu
            if ((currentState >= 35 && (GameCanvas.repaintAll || GameCanvas.isKeyDown(18)))) {
                if (soundEnabled) {
                    Navigator.stop();
                }
                savedState = currentState;
                setState(21);

                GameCanvas.clearKeys();
            }

            System.out.println("****translating***********");
            screenGraphics.translate(0, 0);
            switch (currentState) {
                case -1:
                    GameCanvas.quit();
                    break;
                // Shutdown runs over three frames: blank the screen, save settings, then quit
                // through state -1.
                case 0:

                    if (subState == 0) {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        subState++;
                    } else if (subState == 1) {
                        saveSettings();
                        subState++;
                    } else {
                        setState(-1);
                    }
                    break;
                case 1:

                    screenGraphics.setColor(0);
                    fillClippedRect(0, 0, screenWidth, screenHeight);

                    if (subState == 0) {
                        ScreenMode.init(GloftFFER.instance, GloftFFER.display, 320, 222);
                        System.out.println("*********" + ScreenMode.isActive());
                    } else if (subState == 1) {

                        GameCanvas.setEncoding("UTF-8");
                        languageCodes = new byte[]
                                {
                                    0,
                                    1,
                                    2,
                                    3,
                                    4,
                                    5,
                                    6
                                };
                        System.out.println("*********starting up............");
                        initGame();
                        GameCanvas.openPack("/8");
                        loadSprite(34, false);
                        sprites[34].animation.buildImages(0, 0, -1, -1);
                        (sprites[34]).buildFrame(1, 30);
                        (sprites[34]).buildFrame(1, 32);
                        (sprites[34]).buildFrame(1, 33);
                        GameCanvas.collectGarbage();
                        GameCanvas.closePack();
                        setState(2);
                        // subState is set to 3 and then incremented to 4, so state 2 starts with
                        // a nonzero counter. Its first-frame branch is therefore skipped.
                        subState = 3;
                    }
                    subState++;
                    break;

                case 2:

                    if (GameCanvas.repaintAll) {
                        screenGraphics.setColor(0x00FFFFFF);
                        fillClippedRect(0, 0, screenWidth, screenHeight);
                    }


                    if (subState == 0) {
                        screenGraphics.setColor(0x00FFFFFF);
                        fillClippedRect(0, 0, screenWidth, screenHeight);
                        subState++;
                        screenTimer = 0;
                    }

                    System.out.println("************loading logo...........");
                    screenTimer += delta;

                    screenGraphics.setColor(0x00FFFFFF);
                    fillClippedRect(0, 0, screenWidth, screenHeight);
                    (sprites[34]).animation.drawFrame(screenGraphics, 8, 0, 0, 0);

                    loadStartupStep();
                    break;

                case 3:
                    if (GameCanvas.repaintAll || needsLayout) {
                        needsLayout = false;
                        screenTimer = 3000;
                    }

                    screenGraphics.setColor(0x00FFFFFF);
                    fillClippedRect(0, 0, screenWidth, screenHeight);

                    fonts[0].animation.setPalette(0x00);
                    drawText("\u00a9 2008 ACME GAMES. ALL RIGHTS RESERVED. ACME GAMES AND THE ACME GAMES LOGO ARE TRADEMARKS OF ACME GAMES IN THE US AND/OR OTHER COUNTRIES.",
                            0, 65, 23, 210, -1, 20, true);
                    drawText("PRODUCED UNDER LICENSE OF VELOCE AUTO. VELOCE, THE PRANCING HORSE DEVICE, ALL ASSOCIATED LOGOS AND DISTINCTIVE DESIGNS ARE PROPERTY OF VELOCE AUTO. THE BODY DESIGNS OF THE VELOCE CARS ARE PROTECTED AS VELOCE PROPERTY UNDER DESIGN, TRADEMARK AND TRADE DRESS REGULATIONS.",
                            0, 65, 112, 210, -1, 20, true);

                    (sprites[34]).draw(screenGraphics, 34, screenWidth >> 1,
                            75);

                    if (screenTimer <= 0) {
                        if (!hasProfile) {
                            setState(8);
                        } else {
                            setState(9);
                        }

                    }

                    screenTimer -= GameCanvas.frameTime;
                    break;

                case 4:
                    if (ScreenMode.isActive()) {

                        backgroundImage = null;
                        backBuffer = null;

                        String promoTitle = GameCanvas.getText(139);

                        int hintIndex = 0;
                        // A track index is redrawn until it differs from both excluded indices.
                        // This never ends if the track list offers no other index.
                        while (true) {

                            hintIndex = GameCanvas.random(0, Config.hintTextIds.length);
                            if (hintIndex != subtitleHintIndex && hintIndex != levelNameHintIndex) {
                                break;
                            }
                        }

                        levelNameHintIndex = hintIndex;
                        levelName = GameCanvas.getText(Config.hintTextIds[levelNameHintIndex]);
                        unloadMenu();

                        releaseTrackSprites();
                        promoUnseen = false;
                        saveSettings();

                        // The table maps key index to the screen code passed to processKey, and
                        // has one entry per key checked in state 5.
                        keyScreenCodes = new int[]
                                {
                                    0,
                                    21,
                                    32,
                                    23,
                                    24,
                                    25,
                                    0,
                                    0,
                                    21,
                                    0,
                                    23,
                                    25,
                                    24,
                                    0,
                                    32,
                                    0,
                                    0,
                                    0,
                                    25,
                                    26
                                };
                        ScreenMode.show(promoTitle, languageIndex);
                        moveToNode(0, false);

                    }
                    break;

                case 5:
                    if (ScreenMode.isActive()) {

                        int promoCode = 0;

                        // When several keys are down, the highest index wins.
                        for (int i = 0; i != keyScreenCodes.length; i++) {
                            if (GameCanvas.isKeyDown(i)) {
                                promoCode = keyScreenCodes[i];
                                GameCanvas.releaseKey(i);
                            }
                        }

                        if (GameCanvas.isKeyDown(18)) {
                            promoCode = 25;
                            // Key 18 also releases key 5, so the same press is not read again as a
                            // select.
                            GameCanvas.releaseKey(5);
                            GameCanvas.releaseKey(18);
                        } else if (GameCanvas.isKeyDown(19)) {
                            promoCode = 26;
                            GameCanvas.releaseKey(19);
                        }

                        ScreenMode.paint(screenGraphics);
                        if (ScreenMode.processKey(promoCode)) {
                            drawSubtitle();

                            changeState(6, 12);
                        }


                    }
                    break;

                case 6:
                    // framesSinceStart values below 3 are frames that only draw; 3 unloads resources; above
                    // 3, the menu loader steps until loadMenuStep reports it is done.
                    if (framesSinceStart < 3) {
                        loadSubStep = 0;
                        loadStep = 0;
                        if (previousState == 2) {
                            screenGraphics.setColor(0x00FFFFFF);
                            fillClippedRect(0, 0, screenWidth, screenHeight);
                            (sprites[34]).animation.drawFrame(screenGraphics, 8, 0, 0, 0);
                            drawProgressBar(Config.menuBarX, 186, loadStep, 34);
                        } else {

                            drawSubtitle();
                            drawProgressBar(Config.menuBarX, 186, loadStep, 34);
                        }
                    } else if (framesSinceStart == 3) {
                        Navigator.unload(6);
                        GameCanvas.collectGarbage();
                        unloadMenu();
                        if (previousState != 2) {
                            loadOverlay();
                        }
                    } else {
                        if (stateChangedBefore) {
                            loadStep = 0;
                            loadSubStep = 0;
                            if (previousState == 5) {
                                drawSubtitle();
                                loadOverlay();
                            }
                        }

                        if (needsLayout) {
                            if (previousState == 2) {
                                screenGraphics.setColor(0x00FFFFFF);
                                fillClippedRect(0, 0, screenWidth, screenHeight);
                                (sprites[34]).draw(screenGraphics, 8, 0, 0);
                            } else {
                                needsLayout = false;

                                drawSubtitle();

                            }
                        }

                        drawProgressBar(Config.menuBarX, 186, loadStep, 34);

                        if (loadMenuStep()) {
                            if (resumeTarget != 16 && resumeTarget != 9 &&
                                    resumeTarget != 13 && resumeTarget != 34 &&
                                    soundEnabled) {
                                Navigator.playSound(8, 1, 7);
                            }

                            if (resumeTarget != 9) {
                                canSelect = true;
                            }

                            resumeState();
                        }
                    }
                    break;
                case 7:

                    backgroundImage = null;
                    backBuffer = null;
                    drawLevelName();
                    if (subState == 0) {
                        int hintIndex = 0;
                        while (true) {

                            hintIndex = GameCanvas.random(0, Config.hintTextIds.length);
                            if (hintIndex != subtitleHintIndex && hintIndex != levelNameHintIndex) {
                                break;
                            }
                        }

                        levelNameHintIndex = hintIndex;

                        levelName = GameCanvas.getText(Config.hintTextIds[levelNameHintIndex]);
                    }
                    if (subState == 1) {

                        unloadMenu();
                        releaseTrackSprites();
                        resumeState();
                    } else {
                        subState++;
                    }
                    break;

                case 8:
                {
                    String[] menuItems = languageNames;

                    if (needsLayout) {
                        needsLayout = false;
                        itemStates[0] = 0;
                    }
                    if (handleKey(0, menuItems.length, true, true)) {
                        languageIndex = itemStates[0];


                        languagePath = pathSuffix(languageCodes[languageIndex]);

                        // Cached credit lines are cleared so they are rebuilt in the newly chosen
                        // language.
                        for (int i = creditLines.length - 1; i >= 0; i--) {
                            creditLines[i] = null;
                        }
                        loadCreditTexts();


                        loadMenuTexts();
                        fillCreditLines();
                        subtitleText = GameCanvas.getText(Config.hintTextIds[subtitleHintIndex]);
                        hintText = GameCanvas.getText(249);
                        GameCanvas.getText(159);

                        loadDriverNames(false);

                        hasProfile = true;

                        saveSettings();
                        setState(9);

                        return;
                    }

                    screenGraphics.setColor(0x00FFFFFF);
                    fillClippedRect(0, 0, screenWidth, screenHeight);
                    (sprites[34]).animation.drawFrame(screenGraphics, 7, 0, 0, 0);

                    drawAnimatedButtons(2);

                    fonts[0].animation.setPalette(0x00);


                    drawString(GameCanvas.getText(7), 0, 47, 125, 20);


                    drawHighlightBar(Config.menuCursorX,
                            142 + (barCapImage.getHeight() >> 1)
                            + (itemStates[0] * (1 + fonts[0].animation.lineHeight)),
                            true);

                    int y = 142;
                    for (int i = 0; i < menuItems.length; i++) {
                        drawMenuItem(menuItems[i], null, y, 152, i == itemStates[0], false);
                        y += ((i == itemStates[0] ? 3 : 1) + fonts[0].animation.lineHeight);
                    }
                    break;
                }

                case 9:
                    if (needsLayout) {
                        needsLayout = false;
                        itemStates[0] = 0;
                        setPosition(Config.soundMenuX, 166);
                        fonts[0].animation.setPalette(0x00);
                    }

                    // Draw cursor
                    setCursorPos(
                            selectorX,
                            166 + (itemStates[0] * Config.soundItemSpacing));
                    dirtyFlags[0] = false;
                    // Handle selection
                    if (handleKey(0, 2, true, true)) {
                        // Save sound choice
                        soundEnabled = itemStates[0] == 1;
                        canSelect = true;

                        setState(10);
                    }

                    screenGraphics.setColor(0x00FFFFFF);
                    fillClippedRect(0, 0, screenWidth, screenHeight);
                    (sprites[34]).animation.drawFrame(screenGraphics, 7, 0, 0, 0);

                    fonts[0].animation.setPalette(0x00);

                    // Draw menu heading

                    drawString(GameCanvas.getText(2), 0, 47, 139, 20);

                    // Draw menu items
                    drawCarouselSelector(Config.soundOptionIds, itemStates[0], 166, Config.soundItemSpacing);

                    drawAnimatedButtons(2);
                    break;

                case 10:
                {

                    if (GameCanvas.repaintAll || needsLayout) {
                        needsLayout = false;
                        // The quote screen waits for 6000 of frameTime (fixed seconds, about 1.5 s), or a key press,
                        // before moving to state 11.
                        screenTimer = 6000;
                    }

                    screenGraphics.setColor(0x00FFFFFF);
                    fillClippedRect(0, 0, screenWidth, screenHeight);
                    drawAnimatedButtons(2);

                    ChunkImage font;
                    (font = fonts[0].animation).setPalette(0x00);
                    drawString("\"", 0, 94 - font.charSpacing, 144, 24);

                    // Draw quote
                    String quote;
                    drawText(quote = GameCanvas.getText(280), 0, 94, 144, 135, -1, 20, true);
                    font.measure(quote);

                    // glyphBuffer[0] holds the number of laid-out lines, and the entry at twice
                    // that index gives the width of the last line. The closing quote is placed
                    // after it.
                    int quoteEndX = 94
                            + glyphBuffer[glyphBuffer[0] * 2];
                    int lastLineY = 144
                            + (glyphBuffer[0] - 1) *
                            (font.lineHeight + font.lineSpacing);
                    // Closing quote after the last line
                    drawString("\"", 0,
                            quoteEndX, lastLineY, 20);

                    int authorY = lastLineY
                            + (font.lineHeight + (font.lineSpacing << 1));
                    fonts[0].animation.setPalette(0x00);
                    drawString("- MARCO VELOCE", 0,
                            229, authorY, 24);


                    // Handle selection
                    if (screenTimer <= 0 || handleKey(0, 1, true, true)) {
                        setState(11);
                        if (soundEnabled) {
                            Navigator.playSound(8, 1, 7);
                        }
                    }
                    screenTimer -= GameCanvas.frameTime;

                    break;
                }

                case 11:
                {

                    if (GameCanvas.repaintAll && soundEnabled) {
                        Navigator.playSound(8, 1, 7);
                    }
                    if (needsLayout) {
                        needsLayout = false;
                    }
                    if (GameCanvas.keyPresses[5] > 0) {
                        setState(12);
                    }

                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    (sprites[34]).animation.drawFrame(screenGraphics, 6,
                            0, 0, 0);

                    // The prompt blinks with a two-second period, shown during the second half of
                    // each period.
                    if ((GameCanvas.clock % 2000) > 1000) {
                        fonts[0].animation.setPalette(0x01);
                        drawString(GameCanvas.getText(0), 0, screenWidth >> 1, Config.pressStartY, 33);
                    }
                    drawString("\u00a9 2008 ACME GAMES", 0,
                            screenWidth >> 1, Config.pressStartY + 20, 33);
                    break;
                }

                case 12:
                {

                    if ((needsLayout || GameCanvas.repaintAll) && (previousState == 11 || previousState == 6) &&
                            subState != 1001 &&
                            soundEnabled) {
                        Navigator.playSound(8, 1, 7);
                    }

                    int[] items;

                    if (ScreenMode.getMode() == 2) {
                        items = Config.modeTwoMenu;
                    } else if (ScreenMode.getMode() == 0) {
                        items = Config.modeZeroMenu;
                    } else if (ScreenMode.getMode() == 1) {
                        items = Config.modeOneMenu;
                    } else {
                        items = Config.defaultMenu;
                    }



                    if (needsLayout || dirtyFlags[0]) {
                        if (needsLayout) {
                            pushGraphics();
                        }

                        if (stateChangedBefore) {
                            if (ScreenMode.isActive()) {
                                resetNavigation(0);
                            } else {
                                resetNavigation(16);
                            }
                            itemStates[0] = 0;
                            slideDistance = Config.menuSlideDistance;
                            setPosition(screenWidth >> 1, 122);
                        }
                        if (dirtyFlags[0]) {
                            slideDistance = 0;
                        }
                        // The slide-in distance shrinks to two thirds each frame until integer
                        // division reaches 0, e.g. 30, 20, 13, 8, 5, 3, 2, 1, 0.
                        slideDistance = slideDistance * 2 / 3;
                        if (slideDistance <= 0) {
                            needsLayout = false;
                            dirtyFlags[0] = false;
                        }

                        fonts[0].animation.setPalette(0x00);

                        if (needsLayout) {
                            showOption(128, false);

                            (sprites[34]).animation.setPalette(0x01);

                            (sprites[34]).animation.drawFrame(screenGraphics, 33, 0, 0, 0);

                            (sprites[34]).animation.setPalette(0x00);
                            (sprites[34]).animation.drawFrame(screenGraphics, 4, 0, 0,
                                    0);

                            (sprites[34]).draw(screenGraphics, 5, 0,
                                    0);
                        }

                        popGraphics();

                        needsLayout = false;
                    }

                    drawBackground();

                    drawCarouselSelector(
                            items,
                            itemStates[0],
                            130, 11);

                    // subState 1001 is the exit confirmation and 1002 a pending message dialog.
                    // Both take over the menu until they are answered.
                    if (subState == 1001) {
                        // Exit confirmation
                        if (soundEnabled) {
                            Navigator.stop();
                        }

                        if (GameCanvas.repaintAll) {
                            itemStates[1] = 0;
                        }

                        Navigator.stopAll();
                        if (drawConfirmDialog(1, 1, 4, 3, true)) {
                            // Check response
                            if (itemStates[1] == 1) {
                                setState(0);
                                break;
                            }
                            subState = 0;
                            itemStates[0] = 0;
                        }
                        break;
                    }

                    if (subState == 1002) {
                        needsLayout = true;

                        if (drawMessageDialog(
                                dialogMessage[0],
                                dialogMessage[1], true)) {
                            unlockedTrack = -1;
                            subState = 0;
                        }
                        break;
                    }

                    if (6 < items.length) {
                        // Scroll arrows
                        (sprites[19]).animation.drawAnimFrame(screenGraphics,
                                3, ((GameCanvas.tick % 4) > 1 ? 0 : 1), screenWidth
                                >> 1, 123, 2);
                        (sprites[19]).animation.drawAnimFrame(screenGraphics,
                                3, ((GameCanvas.tick % 4) > 1 ? 0 : 1), screenWidth
                                >> 1, 198, 0);
                    }



                    drawAnimatedButtons(2);

                    animateCursor();

                    if (unlockNotice != 0) {
                        dialogMessage[0] = 3;

                        switch (unlockNotice) {
                            case 1:
                                dialogMessage[1] = 228;
                                break;
                            case 2:
                                dialogMessage[1] = 227;
                                break;
                            case 3:
                                dialogMessage[1] = 229;
                                break;
                            default:
                                break;
                        }
                        unlockNotice = 0;
                        subState = 1002;
                    }

                    if (handleKey(0, items.length, true, true)) {
                        // The last menu item is always exit; all other items lead to submenus
                        // through moveToNode.
                        if (itemStates[0] == items.length - 1) {
                            subState = 1001;
                            break;
                        }
                        // Go to a submenu
                        moveToNode(itemStates[0], true);
                    }
                    break;
                }

                case 13:

                drawOptionsMenu();
                break;

                case 14:

                drawHelpScreen();
                break;

                case 15:

                drawCreditsScroll();
                break;

                case 16:

                drawRaceResults();
                break;

                case 17:

                carSelected = false;
                raceSetup[2] = 0;
                needsLayout = false;
                drawLevelName();
                loadSubStep = loadStep = 0;
                setState(18);
                break;

                case 18:
                if (framesSinceStart < 3) {
                    loadStep = loadSubStep = 0;
                    drawLevelName();
                    drawProgressBar(Config.raceBarX, 186, loadStep, 32);
                } else if (framesSinceStart == 3) {
                    GameCanvas.closePack();
                    loadSubStep = loadStep = 0;
                    GameCanvas.collectGarbage();
                    clearGameData();
                } else {
                    // Race resources load one step per frame, so the loading screen keeps
                    // redrawing between the steps.
                    if (subState == 0) {

                        if (loadSubStep == 0) {
                            GameCanvas.openPack("/5");
                            loadSubStep++;
                        } else if (loadSubStep == 1) {
                            loadSubStep++;
                        } else if (loadSubStep == 2) {
                            loadSubStep++;
                        } else if (loadSubStep == 3) {
                            subState++;
                            loadSubStep = 0;
                        }
                        needsLayout = false;
                        drawLevelName();
                        break;
                    }
                    if (needsLayout) {
                        loadSubStep = loadStep = 0;
                        needsLayout = false;
                    }
                    drawProgressBar(Config.raceBarX, 186, loadStep, 35);
                    if (loadRaceStep()) {
                        startRace();
                    }
                }
                break;

                case 19:


                if (subState == 0) {
                    clearGameData();
                    loadOverlay();
                }

                drawSubtitle();
                if (subState == 0) {
                    drawProgressBar(Config.raceBarX, 186, 0, 28);
                }

                if (needsLayout) {
                    needsLayout = false;
                } else if (subState == 1) {
                    drawProgressBar(Config.raceBarX, 186, 0, 28);
                    if (quickRace) {
                        changeState(6, 12);
                        break;
                    }
                    // After a race, the next state depends on the game type: quick race or
                    // previousState 22 go back to the main menu, and a pending confirmation goes to
                    // state 34.
                    if (previousState == 22) {
                        changeState(6, 12);
                        break;
                    } else if (seasonEnded) {
                        seasonEnded = false;
                        changeState(6, 34);
                        break;
                    }
                    changeState(6, 25);
                    resetNavigation(5);
                    break;

                } else {
                    subState++;
                }

                break;

                case 20:
                setState(savedState);
                if (savedState != 35 &&
                        soundEnabled) {
                    Navigator.playSound(raceMusic, -1, 0);
                }
                    needsLayout = true;
                bannerRedraw = true;

                break;

                case 21:
                {

                if (needsLayout || framesSinceStart < 3) {
                    screenGraphics.setColor(backColor);
                    fillClippedRect(0, 0, fullWidth, topBarHeight);
                    screenGraphics.setColor(hudBandColor);
                    fillClippedRect(0, bottomY, fullWidth, screenHeight -
                            bottomY);
                        drawRoadView ();
                        drawTiledBackground();
                    drawButtons(3, false);
                    int menuHeight = (13 * Config.pauseMenuItems.length);
                    // The pause menu is centred with 13 pixels per row.
                    setPosition(screenWidth >> 1, ((screenHeight - menuHeight) >> 1) + 12 + 1 - 1);
                    itemStates[0] = 0;
                    dirtyFlags[0] = false;
                    needsLayout = false;
                }

                drawPanel((screenWidth >> 1) - 73,
                        (screenHeight >> 1) - 56,
                        146,
                        100, 12, 0, 0, 1, 2);
                drawButtons(3, false);
                int menuHeight = (13 * Config.pauseMenuItems.length);
                int menuX = screenWidth >> 1,
                        menuTop = ((screenHeight - menuHeight) >> 1) + 12 + 1;
                if (dirtyFlags[0]) {
                        setCursorPos(menuX,
                                menuTop + (itemStates[0] * 13)
                                - 1);
                    dirtyFlags[0] = false;
                }
                drawOrnament( selectorX, cursorY,
                        true);


                for (int i = 0; i < Config.pauseMenuItems.length; i++) {
                    fonts[0].animation.setPalette(0x00);
                    if (i == itemStates[0]) {
                        fonts[0].animation.setPalette(0x01);
                    }
                    int suffixId = -1;
                    if (i == 2) {
                        suffixId = (soundEnabled ? 10 : 9);
                    } else if (i == 3) {
                        suffixId = (vibrationOn ? 10 : 9);
                    }

                    if (suffixId == -1) {
                        drawString(GameCanvas.getText(Config.pauseMenuItems[i]),
                                0,
                                menuX,
                                menuTop + (13 * i) + 1,
                                3);
                    } else {
                        drawString(GameCanvas.getText(Config.pauseMenuItems[i])
                                + GameCanvas.getText(suffixId),
                                0,
                                menuX, menuTop + (13 * i)
                                + 1, 3);
                    }
                }
                // Item 0 (resume) leaves canSelect false while it is highlighted.
                canSelect = itemStates[0] != 0;

                // Handle sound options
                if (itemStates[0] == 2) {
                    dirtyFlags[0] = handleOptionKey(
                            0);
                } else if (itemStates[0] == 3) {
                    dirtyFlags[0] = handleOptionKey(1);
                }

                // Key 19 resumes the race at once, without going through the menu.
                if (GameCanvas.isKeyDown(19)) {
                    setState(20);
                    break;
                }
                if (handleKey(0, Config.pauseMenuItems.length, true, true)) {
                    switch (itemStates[0]) {
                        case 0:
                            canSelect = true;
                            setState(20);
                            break;
                        case 1:
                        case 5:
                        case 6:
                            setState(22);
                        break;
                        case 4:
                            setState(24);
                        break;
                        default:
                        break;
                    }
                }
                break;
                }

                case 22:
                if (needsLayout || GameCanvas.repaintAll || framesSinceStart < 3) {
                    screenGraphics.setColor(backColor);
                    fillClippedRect(0, 0, fullWidth, topBarHeight);
                    screenGraphics.setColor(hudBandColor);
                    fillClippedRect(0, screenHeight - 20, fullWidth, 20);
                    itemStates[1] = 0;
                        drawRoadView ();
                        drawTiledBackground();
                }

                if( drawConfirmDialog(
                        1,
                        11,
                        13,
                        12,
                        false) ) {
                    // Handle response
                    if (itemStates[1] == 1) {
                        canSelect = true;

                        raceEnded = false;

                        if (itemStates[0] == 5) {
                            // A random number is drawn here and its result is not used, which
                            // moves the random sequence on before the restart.
                            GameCanvas.random(0, 1);
                            setState(19);
                        } else if (itemStates[0] == 6) {
                            setState(0);
                        } else if (itemStates[0] == 1) {
                            startRace();
                        }
                    } else {
                        setState(21);
                    }
                }
                break;

                case 23:
                if (needsLayout || framesSinceStart < 3) {
                    screenGraphics.setColor(backColor);
                    fillClippedRect(0, 0, fullWidth, topBarHeight);
                    screenGraphics.setColor(hudBandColor);
                    fillClippedRect(0, bottomY, fullWidth, screenHeight -
                            bottomY);
                        drawRoadView ();
                    }

                    if( drawConfirmDialog(
                            1,
                            18,
                            13,
                            12,
                            true) ) {
                        if (itemStates[1] == 1) {
                            canSelect = true;
                            startRace();
                        } else {
                            setState(19);
                        }
                    }
                break;

                case 24:

                if (needsLayout || framesSinceStart < 3) {
                    screenGraphics.setColor(backColor);
                    fillClippedRect(0, 0, fullWidth, topBarHeight);
                    screenGraphics.setColor(hudBandColor);
                    fillClippedRect(0, bottomY, fullWidth, screenHeight -
                            bottomY);
                    drawRoadView ();
                    drawTiledBackground();
                    drawAnimatedButtons(1);
                    int x = (screenWidth >> 1) - 73,
                            y = (screenHeight >> 1) - 56;
                    drawPanel( x, y, 146, 100, 12, 2, 0, 1, 2);
                    y += 62;

                    fonts[0].animation.setPalette(0x00);
                    drawText(GameCanvas.getText(15), 0,
                            screenWidth >> 1, y, 146, -1,
                            3, true);

                    itemStates[0] = 0;
                    needsLayout = false;
                }

                drawAnimatedButtons(1);

                if (GameCanvas.isKeyDown(19)) {
                    revertState();
                }
                break;

                case 25:
                quickRace = false;
                tyreAnimFrame = 0;
                cursorY2 = 0;
                dragOffset = 0;
                moveToNode(0, false);
                break;

                case 27:
                if (!quickRace && seasonPilot != -1
                        && currentLevel < 9
                        ) {
                    raceSetup[0] = (byte) seasonPilot;
                    playerName = driverNames[seasonPilot];

                    chosenMode = seasonMode;
                    raceLaps = Integer.parseInt(GameCanvas.getText(
                            Config.lapCountTexts[
                            seasonMode]));
                    moveToNode(0, false);
                } else {
                    drawPilotMenu();
                }
                break;

                case 28:

                drawRecordsMenu();
                break;

                case 29:
                {

                if (needsLayout) {
                    (sprites[34]).animation.drawAnimFrame(screenGraphics, 1,
                            sliderFrame, 0, 0, 0);
                }

                if (GameCanvas.repaintAll) {
                    itemStates[1] = 0;
                }


                drawBackground();

                drawRadarOutline(currentLevel, 203, 74, Config.radarDistance,
                        Config.radarScale,
                        Config.radarScale, 13421772, false);

                drawRadarOutline(currentLevel, 202, 68, Config.radarDistance,
                        Config.radarScale,
                        Config.radarScale, 5329233, true);

                drawRadarOutline(currentLevel, 202, 66, Config.radarDistance,
                        Config.radarScale,
                        Config.radarScale, 13520977, true);

                drawHighlightBar((screenWidth >> 1) - 0,
                        164 + (itemStates[0] * (1 + fonts[0].animation.lineHeight)),
                        false);

                int y = 164;
                for (int i = 0; i < Config.seasonOptions.length; i++) {
                    drawLabeledOption(Config.seasonOptions[i],
                            -1,
                            y, 152, i == itemStates[0],
                            false);
                    y += ((i == itemStates[0] ? 3 : 1) + fonts[0].animation.lineHeight);
                }

                if(drawConfirmDialog(
                        1,
                        183,
                        184,
                        185,
                        true)) {
                    if (itemStates[1] == 1) {
                        resetChampionship();
                        if (ScreenMode.isActive()) {
                            resetNavigation(0);
                        } else {
                            resetNavigation(16);
                        }

                        setState(12);
                    } else {
                        revertState();
                    }
                }
                break;
                }

                case 30:
                drawRaceSetupMenu();
                break;

                case 31:
                quickRace = true;
                moveToNode(0, false);
                break;

                case 32:
                drawSeasonScreen();
                break;

                case 33:
                drawCarSetupMenu();
                break;

                case 34:
                drawCupResults();
                break;


                case 35:
                {
                // countdownStage is the countdown stage, and stageTime the time accumulated within it.
                if (countdownStage >= 0x01) {
                    stageTime += delta;
                }

                int countdownFrame = -1;

                switch (countdownStage) {
                    case 0x00:
                    {
                        stageTime = 0;
                        player.animIndex = 0;
                        bonusActive = false;

                        countdownStage++;
                    }
                    // Stage 0 has no break and falls into stage 1 in the same frame, so the camera
                    // starts moving on the first frame.
                    case 0x01:
                    {
                        cameraPosition = GameCanvas.fixedAdd(
                            cameraPosition, GameCanvas.fixedMul(
                            cameraSpeed, delta));

                        // cameraPosition is split into a segment index and a 0..1023 offset inside
                        // it; e.g. 2600 gives segment 2, offset 552. Java's % and / keep the sign,
                        // so a negative position needs the corrections below.
                        segmentFrac = cameraPosition % 1024;
                        segmentIndex = cameraPosition / 1024;

                        if (segmentFrac < 0) {
                            segmentFrac+= 1024;
                            segmentIndex--;
                        }
                        // Only one segmentCount is added, so this holds only while the position is
                        // at most one lap behind zero.
                        if (segmentIndex < 0) {
                            segmentIndex+= segmentCount;
                        }

                        int curveAngle;
                        // The result is used both as the wrapped scroll angle and, through curveAngle, as
                        // the raw angle that drives brakeTimer below.
                        scrollOffset = GameCanvas.wrapAngle(curveAngle = playerHeading
                                + (curveTable[player.segment] * player.segmentPos >> 10)
                                - (trackOffset << 1)) % 360 * angleScale;
                        // The six upcoming segments are weighted 6,5,4,3,2,1 with the nearest
                        // heaviest, and the weights sum to 21; the division by weightTotal below turns the
                        // sum into a weighted mean.
                        int weightedSum = 0,
                            weightTotal = 0,
                            fixedDrift = GameCanvas.toFixed(panelFrameHeight);
                        // Weighted average of the upcoming track heights
                        for (int i = 0;i < 6; i++){
                            weightedSum+=GameCanvas.fixedMul(GameCanvas.sinOf(slopeTable[(segmentIndex+6-i) % segmentCount])
                                    , fixedDrift)
                                *(i+1);
                            weightTotal+=(i+1);
                        }
                        // weightTotal is always 21 after the loop, so the division cannot be by zero.
                        int averageDrift = GameCanvas.fromFixed(weightedSum/weightTotal);

                        panelTop=rowScreenY[6] -panelFrameHeight-averageDrift+panelYOffset;
                        brakeTimer = GameCanvas.fromFixed(
                                GameCanvas.fixedMul(curveAngle << 1, brakeLimit));
                        while(brakeTimer > 0) brakeTimer-=brakeStep ;
                        skyFillTop = panelTop +bumpHeight;

                        cameraPitch = lerpClamped(
                            cameraPitch, slopeTable[segmentIndex],
                            delta * 3);

                        int sideOffset = player.posX - carOffset;
                        Racer.prevSteer = Racer.steer;
                        // The player's sideways distance from carOffset, scaled by steerDivisor,
                        // becomes a steering value clamped to the range -5..5.
                        Racer.steer = sideOffset / Racer.steerDivisor;

                        // Limit steering
                        if (Racer.steer > 5) {
                        Racer.steer = 5;
                        }
                        if (Racer.steer < -5) {
                        Racer.steer = -5;
                        }

                        if (cameraElevation < raceCameraHeight) {
                            cameraElevation = raceCameraHeight;
                        }

                        player.throttleState = 0;

                        // The intro ends after introDuration of accumulated delta, or earlier once
                        // the select key has set introSkipped.
                        if (stageTime > GameData.introDuration || introSkipped) {

                            // In a championship the player's Racer takes over its grid slot, and
                            // the car that held it passes its name on first.
                            if (!quickRace) {
                                actors[player.rank].name =
                                driverNames[actors[player
                                            .rank].id];
                                actors[player.rank] =
                                player;
                            }

                            segmentIndex = player.segment;
                            // The camera sits cameraLead behind the player. When that reaches back
                            // past the segment start, it borrows 1024 from the previous segment,
                            // wrapping below segment 0 to the last one.
                            segmentFrac = (player.segmentPos - cameraLead);
                            if (segmentFrac < 0) {
                                segmentFrac+= 1024;
                                segmentIndex--;
                                if (segmentIndex < 0) {
                                    segmentIndex+= segmentCount;
                                }
                            }

                            cameraYaw = 0;
                            cameraLateral = player.posY;

                            Racer.steer = 0;

                            layoutY = GameData.horizonY;
                            focalLength = 108;

                            cameraElevation = 345;
                            cameraLead = 670;
                            bottomY = screenHeight - 20;

                            stageTime = 0;

                            // Each stage change resets stageTime to zero, so every countdown stage
                            // times itself from zero.
                            countdownStage++;
                        }
                        break;
                    }
                    case 0x02:
                    countdownFrame = 0x00;
                    countdownFixedY = GameCanvas.fixedAdd(countdownFixedY, GameCanvas.fixedMul(countdownDropSpeed, delta));
                    countdownY = GameCanvas.fromFixed(countdownFixedY);
                    if (stageTime > GameData.countdownDelay) {
                        stageTime = 0;
                        countdownStage++;
                    }
                    break;
                    case 0x03:
                    // stageTime == delta holds only on the first frame of a stage, since the count
                    // was reset to zero and then advanced once. The beep therefore plays once per
                    // stage.
                    if (soundEnabled && stageTime == delta) {
                        Navigator.playSound(11, 1, 7);
                    }

                    countdownFrame = 0x01;
                    if (stageTime > GameData.countdownStep) {
                    stageTime = 0;
                    countdownStage++;
                    }
                    break;

                    case 0x04:
                    if (soundEnabled && stageTime == delta) {
                        Navigator.playSound(11, 1, 7);
                    }

                    countdownFrame = 0x02;
                    if (stageTime > GameData.countdownStep) {
                    stageTime = 0;
                    countdownStage++;
                    }
                    break;

                    case 0x05:
                    if (soundEnabled && stageTime == delta) {
                        Navigator.playSound(11, 1, 7);
                    }

                    countdownFrame = 0x03;
                    if (stageTime > GameData.countdownStep) {
                    stageTime = 0;
                    countdownStage++;
                    }
                    break;
                    case 0x06:
                    if (soundEnabled && stageTime == delta) {
                        Navigator.playSound(11, 1, 7);
                    }

                    countdownFrame = 0x04;
                    if (stageTime > GameData.countdownStep) {
                        stageTime = 0;
                        countdownStage++;
                    }
                    break;

                    case 0x07:
                    if (soundEnabled && stageTime == delta) {
                        Navigator.playSound(11, 1, 7);
                    }
                    // cameraElevation is forced to raceCameraHeight on this stage; stage 1 already keeps it from
                    // going lower.
                    cameraElevation = raceCameraHeight;

                    countdownFrame = 0x05;

                    if (stageTime > GameData.countdownStep) {
                        stageTime = 0;
                        countdownStage++;
                    }
                    break;

                    // Stage 8 plays a different sound and lets the player's throttle act; earlier
                    // stages hold throttleState at 0.
                    case 0x08:
                    if (soundEnabled && stageTime == delta) {
                        Navigator.playSound(10, 1, 7);
                    }
                    player.throttleState = 1;

                    countdownFrame = 0x06;
                    if (stageTime > GameData.countdownStep) {
                        stageTime = 0;
                        countdownStage++;
                    }
                    break;

                    // Stage 9 ends the countdown and hands over to the race state, 36.
                    case 0x09:
                    countdownFrame = -1;
                    setState(36);
                    hudDirtyBits|= 0x80;
                    if (weather == 1) {
                        pendingEvents |= 0x02;
                        eventCooldown = Config.messageCooldown;
                    }

                    if (soundEnabled && soundEnabled) {
                        Navigator.playSound(raceMusic, -1, 0);
                    }

                    break;
                    default:
                    break;
                }

                drawRoadView ();

                // countdownFrame stays -1 on stages that draw no countdown frame; stages 2 to 8 pick
                // frames 0 to 6.
                if (countdownFrame != -1) {
                    (sprites[33]).animation.drawFrame(screenGraphics, countdownFrame, screenWidth >> 1, countdownY, 0);
                }


                render();
                player.speed = lerpClamped(
                    player.speed, GameData.targetSpeed, delta * 3);
                if (GameCanvas.keyPresses[5] > 0) {
                    introSkipped = true;
                }

                // During the countdown, reaching launchSpeed before stage 8 sets bit 0x40; in
                // every other case bit 0x80 is set.
                if (countdownStage < 0x08 && player.speed >= GameData.launchSpeed) {
                    hudDirtyBits|= 0x40;
                } else {
                    hudDirtyBits|= 0x80;
                }

                    break;
                }

                case 36:
                {
                if (subState == 0x00) {
                    subState++;
                }

                // raceEnded latches once the player completes the lap count held in raceLaps, and
                // stays set for the rest of the race.
                raceEnded = (raceEnded || player.lap == raceLaps);
                if (!raceEnded) {
                    // Timing stops once the race is over, so lapTimes needs at least raceLaps+1
                    // entries; player.lap reaching raceLaps marks the finish.
                    lapTimes[player.lap] += delta;

                        raceTime += delta;
                }

                updateRace(delta);
                if (finished) {
                    updatePitStop();
                    segmentIndex = player.segment;
                    // When carSelected is set the camera sits on the player; otherwise it sits
                    // cameraLead+cameraLag behind.
                    segmentFrac = (player.segmentPos - (carSelected ? 0 : (cameraLead + cameraLag)));
                    
                    if (segmentFrac < 0) {
                        segmentFrac+= 1024;
                        segmentIndex--;
                        if (segmentIndex < 0) {
                            segmentIndex+= segmentCount;
                        }

                        // When the camera has moved back into the previous segment, its height is
                        // rebuilt from the full segment length (1024, hence << 10) plus the part
                        // of the current segment already covered.
                        cameraYaw = ((-(curveTable[player.segment]
                            * player.segmentPos)) >> 10) + trackOffset;

                        cameraLateral = player.posY;
                        cameraLateral -= GameCanvas.fromFixed(
                            GameCanvas.sinOf(cameraYaw) << 10);
                        cameraLateral -= GameCanvas.fromFixed(
                            GameCanvas.sinOf(cameraYaw + curveTable[player.segment]) *
                            player.segmentPos);
                    }else{
                    cameraYaw = (curveTable[player.segment]* (1024-player.segmentPos)>>10)
                            +trackOffset;
                    cameraLateral = player.posY -
                            GameCanvas.fromFixed(GameCanvas.sinOf(cameraYaw)*player.segmentPos);
                    }
                }
                projectRoad();
                randomizeSpeedLines();
                if (raceEnded) {
                    // finishTimer is zero until the race ends. It is then loaded with finishDelay and
                    // counts down before the results state, 16.
                    if (finishTimer == 0) {
                        finishTimer = GameData.finishDelay;
                        if (player.lap == raceLaps) {
                            // finishTimes is indexed by racer id and holds the finish time; 0 marks a
                            // player who did not finish.
                            finishTimes[player.id] = raceTime;
                            pendingEvents |= 0x04;
                            // Cars with the same time keep the earlier place
                            while (player.rank > 0 && finishTimes[player.id] == finishTimes[actors[player.rank - 1].id]) {
                                int ahead = player.rank - 1;
                                actors[ahead].rank++;
                                player.rank--;
                                actors[ahead + 1] =
                                actors[ahead];
                                actors[ahead] =
                                player;
                            }
                            int place = player.rank;
                            // This bubbles the times toward the front while a time is smaller than
                            // the one ahead. It swaps only the times in finishTimes and leaves the
                            // actors order as it is.
                            while (place > 0 && finishTimes[actors[place].id] < finishTimes[actors[place - 1].id]) {
                                int time =  finishTimes[actors[place].id];
                                 finishTimes[actors[place].id] =  finishTimes[actors[place - 1].id];
                                 finishTimes[actors[place - 1].id] = time;
                                place--;
                        }}  

                        else {
                            // Health at zero or below sets event bit 0x08; otherwise bit 0x04 is
                            // set and the time still counts as 0.
                            if (player.health <= 0x00) {
                                finishTimes[player.id] = 0x00;
                                pendingEvents |= 0x08;
                            } else {
                                finishTimes[player.id] = 0x00;
                                pendingEvents |= 0x04;
                            }
                        }
                    } else {
                        // The button game starts once, the frame after the finish message, when
                        // the player completed the laps.
                        if (!finished && player.lap == raceLaps) {
                            finished = true;
                            startPitStop();
                        }
                        finishTimer -= delta;
                        if (finishTimer <= 0x00) {
                            Racer.resetAll();
                            player.active = false;
                            finishTimer = 0x00;
                            carSelected = false;
                            // the results fly past the field, not the button game
                            finished = false;
                            setState(16);
                        }
                    }
                }

                drawRoadView ();
                render();
                // The layout request is kept when the results state was just entered, so that
                // screen builds its own layout.
                if (currentState != 16) {
                    needsLayout = false;
                }
                break;
                }

                default:
                break;
            }
            frameCounterTotal++;
            endFrame();
        } catch (Exception oops) {
            oops.printStackTrace();
        }
    }
	
	private static void drawPitStop() {
		// Layer order matters: base map first, then the eight lanes, with the overlay drawn
		// between lanes 3 and 4.
		sprites[42].draw(GameCanvas.screenGraphics, 0, player.screenX - 0, player.screenY - 0);
		for (int i = 0; i < 8; ++i) {
			final int stepIndex = laneStep[i];
			final int brickNo = GameData.lanePatterns[currentPattern][i][stepIndex];
			
			// 当前帧(反向播放时倒序)
			final int frame = GameData.stepDefs[brickNo][4] == 0 ? laneFrame[i] : laneEndFrame[i] - laneFrame[i];
			int skinOffset = 0;
			if (player.carType == 11) {
				skinOffset = 12;
			}
			final int sequence = GameData.stepDefs[brickNo][0];
			sprites[36].animation.drawAnimFrame(
					 GameCanvas.screenGraphics
					,sequence + skinOffset
					,frame
					,player.screenX - 77
					,player.screenY, 0);
			
			if (i == 3) {
				// 在第四条之后绘制叠加图层
				sprites[overlaySpriteIndex].draw(GameCanvas.screenGraphics, overlayFrame, player.screenX - 0, player.screenY - 0);
			}
		}
		
		// 按钮
		for (int i = 0; i < GameData.buttonLayout.length; i += 4) {
			// Button layout is stored for a 240x320 screen and scaled to the real size; each
			// button takes four ints: x, y, state, icon.
			int ix = GameData.buttonLayout[i + 0] * screenWidth / 240;
			int iy = GameData.buttonLayout[i + 1] * screenHeight / 320; 
			int buttonState = GameData.buttonLayout[i + 2];
			int buttonFrame = 0;
			int iconFrame = GameData.buttonLayout[i + 3];
			int iconPalette = 2;
			int buttonPalette = 3;
			
			if (buttonState == 1) {
				buttonPalette = 5;
				iconPalette = 1;
			} else if (buttonState == 2) {
				// The hit and pressed looks only show on even blink counts, so the button
				// flickers; the icon is hidden during that frame.
				if (hitBlink % 2 == 0) {
					buttonPalette = 1;
					buttonFrame = 1;
					iconFrame = -1;
				}
			} else if (buttonState == 3) {
				if (pressedBlink % 2 == 0) {
					buttonPalette = 2;
					buttonFrame = 2;
					iconFrame = -1;
				}
			} else if (iconFrame == 14) {
				buttonPalette = 4;
			}
			
			buttonSprite.animation.setPalette(buttonPalette);
			buttonSprite.draw(GameCanvas.screenGraphics, buttonFrame, ix, iy);
			
			if (iconFrame >= 0) {
				buttonIconSprite.animation.setPalette(iconPalette);
				buttonIconSprite.draw(GameCanvas.screenGraphics, iconFrame, ix, iy);	
			}
		}
		
		// The palettes are shared sprite state and are reset so later draws of these sets use the
		// default palette.
		buttonSprite.animation.setPalette(0);
		buttonIconSprite.animation.setPalette(0);
	}

	private void updatePitStop() {
		if (pressesLeft > 0) {
			if (GameCanvas.isKeyDown(6)) {
				// 终点	
				endPitStop();
				return;
			}
			if (GameCanvas.isKeyDown(targetKey)) {
				player.progress += progressStep;
				
				// Adding the remainder makes the last of the eight presses clamp progress to
				// exactly FIXED_ONE, so displayProgress snaps to full at the same moment.
				if (player.progress + progressRemainder >= GameCanvas.FIXED_ONE) {
					player.progress = GameCanvas.FIXED_ONE;
					player.displayProgress = GameCanvas.FIXED_ONE;
				}
				
				// A type-5 event sets skipPending, which lets the next skipCount correct presses
				// pass without moving to the next pattern group.
				if (skipPending && skipCount > 0) {					
					skipCount--;
				} else {
					advanceSequence();
					skipPending = false;				
				}
				
				pressesLeft--;
				if (pressesLeft > 0) {
					int oldKey = targetKey;
					int newKey = targetKey;
					int newButton = 0;
					
					// Any earlier hit flash is cleared before the old target is marked as hit
					// (state 2), so at most one button shows the hit state.
					if (hitButton != -1) {
						GameData.buttonLayout[hitButton * 4 + 2] = 0;
						hitButton = -1;
						hitBlink = 0;
					}
					
					hitButton = targetButton;
					GameData.buttonLayout[targetButton * 4 + 2] = 2;
					hitBlink = 2;
					
					// 随机选出与上次不同的目标按键
					do {
						newButton = GameCanvas.random(0, GameData.buttonKeys.length);
						newKey = GameData.buttonKeys[newButton];
					} while (oldKey == newKey);
					
					targetButton = newButton;
					targetKey = newKey;
					
					GameData.buttonLayout[targetButton * 4 + 2] = 1;
				}
			} else if (GameCanvas.pressedKeys() != 0) {					
				for (int m = 0; m < GameData.buttonKeys.length; ++m) {
					if (GameCanvas.isKeyDown(GameData.buttonKeys[m])) {
						if (pressedButton != -1) {
							GameData.buttonLayout[pressedButton * 4 + 2] = 0;
							pressedButton = -1;
							pressedBlink = 0;
						}
						
						pressedButton = m;
						GameData.buttonLayout[m * 4 + 2] = 3;
						pressedBlink = 2;
						
						break;
					}
				}
			}
		}
		
		{
			// The blink counters run down one per frame; when they reach zero the button goes back
			// to state 0.
			if (pressedBlink > 0) {
				--pressedBlink;
			} else if (pressedButton >= 0) {
				GameData.buttonLayout[pressedButton * 4 + 2] = 0;
				pressedButton = -1;
			}
		}
		
		{
			if (hitBlink > 0) {
				--hitBlink;
			} else if (hitButton >= 0) {
				GameData.buttonLayout[hitButton * 4 + 2] = 0;
				hitButton = -1;
			}
		}
		
		// Rewritten every frame so the target keeps state 1 even if a blink reset above set its
		// slot to 0.
		GameData.buttonLayout[targetButton * 4 + 2] = 1;
		
		for (int i = 0; i < 8; ++i) {
			final int stepIndex = laneStep[i];
			final int brickNo = GameData.lanePatterns[currentPattern][i][stepIndex];
			
			// Lanes marked done stay frozen on their last frame until advanceSequence or
			// startLaneStep resets them.
			if (laneDone[i] == 0) {
				// 本条尚未完成.
				if (laneFrame[i] >= laneEndFrame[i]) {
					// Column 3 equal to 1 marks a looping step: it jumps back to its start frame
					// and never sets laneDone.
					if (GameData.stepDefs[brickNo][3] == 1) {
						// 如果是循环碰撞块的话
						laneFrame[i] = GameData.stepDefs[brickNo][1];
					} else {
						// 已经播放完了
						laneFrame[i] = laneEndFrame[i];
						laneDone[i] = 1;
						
						if (laneStep[i] >= GameData.lanePatterns[currentPattern][i].length - 1) {
							// 已是最后一个游戏块.
						} else {
							// 移动到下一个游戏块
							laneStep[i]++;
							
							startLaneStep(i);
						}
					}
					
					// 显示执行事件
					if ((GameData.stepDefs[brickNo][5] & 0x10000) == 0) {
						triggerEvent(brickNo);
					}
				} else {
					
					// 推进帧
					laneFrame[i]++;
					
					// 如果超过了界限的话.
					if (laneFrame[i] > laneEndFrame[i]) {
						laneFrame[i]--;
					}
				}
			}
		}
	}

	private static void triggerEvent(int brickNo) {
		// 触发一个事件
		int type = GameData.stepDefs[brickNo][5];
		
		if (type == 1) {
			overlayFrame = 22; overlayAltFrame = 12; 
		} else if (type == 2) {
			overlayFrame = 1; overlayAltFrame = 1;
		} else if (type == 65542) {
			// 65542 is 0x10006, type 6 with the fire-at-start bit set; the full value is compared,
			// so the bit is part of the match.
			overlayFrame = 23; overlayAltFrame = -1;
		} else if (type == 3) {
			overlayFrame = 22; overlayAltFrame = 12;
		} else if (type == 4) {
			// 终点
			endPitStop();
		} else if (type == 5) {
			skipPending = true;
		}
	}

	/**
	 * Moving to the next group first fires the pending end events of lanes not yet done, then
	 * restarts all eight lanes at step 0 of the new pattern.
	 */
	private static void advanceSequence() {
		// 进入序列中的下一组
		int lastPattern = currentPattern;
		sequenceStep++;
		
		// Running past the last group of the sequence finishes the race.
		if (sequenceStep >= GameData.patternSequences[sequenceIndex].length) {
			// 最后一个步骤结束了
			endPitStop();
		} else {		
			currentPattern = GameData.patternSequences[sequenceIndex][sequenceStep];
			
			int tlast = 0;
			for (int i = 0; i < 8; ++i) {				
				if (laneDone[i] == 0) {
					// 上一个走过的游戏块 
					tlast = laneStep[i];
					
					int brickNo = GameData.lanePatterns[lastPattern][i][tlast];
					
					if ((GameData.stepDefs[brickNo][5] & 0x10000) == 0) {
						triggerEvent(brickNo);
					}
				}
				
				laneStep[i] = 0;
				startLaneStep(i);
			}
		}
	}	

	public static void startPitStop() throws Exception {
		boostActive = true;
		needsRepaint = true;
		pressedBlink = 0;
		
		GameCanvas.clearKeys();
			
		tapCount = 0;
		promptShown = false;
		hitShown = false;
		missShown = false;
		Racer.activeCount = 0;
		Racer.resetAll();
		player.startAnimation(player.animBase, boostAnimFrom, 0, boostAnimTo, 0);
		scrollSpeed = speedFactor * GameData.startSpeed;
		
		if (cinematicCamera) {
			cameraMode = GameData.horizonY;
			viewAnchorX = 108;
			viewAnchorY = 345;
			cameraZoom = 670;
			cameraHeight = screenHeight;
			scrollSpeed = speedFactor * GameData.startSpeed;
		}
		
		pressesLeft = 9;
		
		// Eight more presses split the remaining progress evenly; e.g. progress 0 and FIXED_ONE
		// 4096 give a step of 512 and a remainder of 0. pressesLeft must stay above 1 here or the
		// divide fails.
		progressStep = (GameCanvas.FIXED_ONE - player.progress) / (pressesLeft - 1);
		// The remainder is not added per press; it only lets the completion check on the last
		// press reach FIXED_ONE despite integer division.
		progressRemainder = (GameCanvas.FIXED_ONE - player.progress) % (pressesLeft - 1);
		
		{
			GameData.buttonLayout[targetButton * 4 + 2] = 0;
			targetButton = GameCanvas.random(0, GameData.buttonKeys.length);
			 
			GameData.buttonLayout[targetButton * 4 + 2] = 1;
			
			targetKey = GameData.buttonKeys[targetButton];
		}
		
		sequenceIndex = 1;
		skipCount = 1;
		sequenceStep = 0;
		currentPattern = GameData.patternSequences[sequenceIndex][sequenceStep];
		
		for (int i = 0; i < 8; ++i) {
			laneStep[i] = 0;
			startLaneStep(i);
		}
		
		overlayFrame = 1;
		overlayAltFrame = 1;
	}
	/**
	 * A negative end frame in column 2 means play to the last frame of the sprite sequence named
	 * by column 0.
	 */
	private static void startLaneStep(int index) {
		int stepIndex = laneStep[index];
		int brickNo = GameData.lanePatterns[currentPattern][index][stepIndex];
		
		laneFrame[index]	= GameData.stepDefs[brickNo][1];
		
		int endFrame = GameData.stepDefs[brickNo][2];
		if (endFrame < 0) {
			endFrame = sprites[36].animation.frameCount(GameData.stepDefs[brickNo][0]) - 1;
		}
		laneEndFrame[index] 	= endFrame;
		
		laneDone[index] = 0;
		
		// Steps with bit 0x10000 fire their event as soon as they start instead of when they end.
		if ((GameData.stepDefs[brickNo][5] & 0x10000) > 0) {
			// 显示执行事件
			triggerEvent(brickNo);
		}
	}
	
	/**
	 * Sets updateFlags bit 0 and stops all player motion before the finish animation, which
	 * scrolls at the reverse of the end speed.
	 */
	public static void endPitStop() {
		boostActive = false;
		player.finished = 1;
		scrollSpeed = 0;
		player.speedX = 0;
		player.speedY = 0;
		player.startAnimationScrolled(player.animBase + 1, finishAnimFrom, 0, finishAnimTo, 0, -speedFactor * GameData.endSpeed);
		updateFlags |= 1;
		player.onFinish();
		
		if (cinematicCamera) {
			cameraMode = GameData.cameraModeEnd;
			viewAnchorX = 200;
			viewAnchorY = 73;
			cameraZoom =  1;
		}
		
		GameCanvas.clearKeys();
		GameCanvas.collectGarbage();
	}
	
	/**
	 * Bubbles the player down one place at a time until at index 9, swapping rank with each
	 * racer passed. Expects actors to hold ten entries and player.rank in 0..9.
	 */
	private static void movePlayerToLast() {
		while(player.rank != 9) {
			Racer behind = actors[player.rank + 1];
			actors[player.rank] = behind;
			actors[player.rank + 1] = player;
			int oldRank = player.rank;
			player.rank = behind.rank;
			behind.rank = oldRank;
		}
	}

	private void drawSeasonScreen() throws Exception { 
		if (needsLayout) {
			itemStates[0] = 0;
			needsLayout = false;
			
			pushGraphics();
			{			
				showDialog(243, false, true);
				
				drawAnimatedButtons(3);
				drawMenuRow(2, 26, currentLevel);
				// 结果信息
				int infoTextId = GameData.levelTable[currentLevel * 9 + 1];
				
				fonts[0].animation.setPalette(0);
				drawString(GameCanvas.getText(195), 0, 39, 47, 20);
				
				fonts[0].animation.setPalette(2);
				drawString(GameCanvas.getText(infoTextId), 0, 39, 55, 20);
				
				fonts[0].animation.setPalette(0);
				drawString(GameCanvas.getText(177), 0, 39, 63, 20);
				
				// 最佳赛车与时间
				int driverIndex = bestDriverIds[currentLevel];
				int lapRecord = trackRecords[currentLevel];
				String recordHolder = driverIndex == -1 ? playerName : driverNames[driverIndex];
				
				fonts[0].animation.setPalette(0);
				drawString(recordHolder, 0, 39, 72, 20);
				
				formatTime(lapRecord);
				drawString(textBuffer.toString(), 0, 39 + measureTextWidth(recordHolder, 0) + (8 * fonts[0].animation.charSpacing) + 20 , 72, 20);
				
				fonts[0].animation.setPalette(0);
				drawString(GameCanvas.getText(199), 0, 39, 81, 20);
				
				sprites[34].draw(GameCanvas.screenGraphics, 27, 39, 89);
				
				// 车队排名
				drawRankList(39 + 9, 97);
				
				popGraphics();
			}
		}
		
		{
			if (handleKey(0, Config.seasonOptions.length, true, true)) {
				if ((GameCanvas.isKeyDown(5) || GameCanvas.isKeyDown(18)) && itemStates[0] == 1) {
					setState(33);								
				} else if ((GameCanvas.isKeyDown(5) || GameCanvas.isKeyDown(18)) && itemStates[0] == 2) {
					setState(29);										
				} else {
					raceSetup[1] = (byte) currentLevel;
					GameCanvas.random(0, 1);
					changeState(7, 17);
				}	
			} else if (GameCanvas.isKeyDown(19)) {
				setState(12);
			}
		}	
		
		drawBackground();		
		
		drawRadarOutline(currentLevel, 203, 74, Config.radarDistance, Config.radarScale, Config.radarScale, 0xCCCCCC, false);
		drawRadarOutline(currentLevel, 202, 68, Config.radarDistance, Config.radarScale, Config.radarScale, 0x515151, true);
		drawRadarOutline(currentLevel, 202, 66, Config.radarDistance, Config.radarScale, Config.radarScale, 0xCE5051, true);
		
		int optionY = 164;
		
		drawHighlightBar((screenWidth >> 1) - 0, 164 + itemStates[0] * (1 + fonts[0].animation.lineHeight) , false);
		for (int i = 0; i < Config.seasonOptions.length; ++i) {
			drawLabeledOption(Config.seasonOptions[i], -1, optionY, 152, i == itemStates[0], false);
			optionY += (i == itemStates[0] ? 3 : 1) + fonts[0].animation.lineHeight;
		}
		
		animateCursor();
	}
	
	private static void formatTime(int value) {
		// Times are 12-bit fixed point: the low 12 bits are the fraction and the rest whole
		// seconds. E.g. 250880 gives 61 seconds and fraction 1024, printed as 01:01.250.
		int fraction = value & (GameCanvas.FIXED_ONE - 1);
		int seconds = value >> 12;
		textBuffer.delete(0, textBuffer.length());
			
		int part = seconds / 60;
		if (part < 10) {
			textBuffer.append('0');
		}
		textBuffer.append(part);
		textBuffer.append(':');
		part = seconds % 60;
		if (part < 10) {
			textBuffer.append('0');
		}
		textBuffer.append(part);
		textBuffer.append('.');
		// Turns the fraction into milliseconds and pads it to three digits.
		part = fraction * 1000 / GameCanvas.FIXED_ONE;
		
		if (part < 10) {
			textBuffer.append('0');
			textBuffer.append('0');
		} else if (part < 100) {
			textBuffer.append('0');
		}
		textBuffer.append(part);
	}
	
	/**
	 * 绘制排名列表
	 *
	 */
	private static void drawRankList(int ox, int oy) {
		// 顶线
		GameCanvas.screenGraphics.setColor(0x00e0e0e0);
		GameCanvas.screenGraphics.drawLine(ox, oy, ox + 136, oy);
		
		int listedRows = 5;
		// When the player ranks below fifth, only four rows are listed so the fifth row can show
		// the player.
		if (playerRank > listedRows) {
			// 玩家名次在前五之外时为其留出一行
			listedRows--;
		}
		
		for (int k = 1; k <= listedRows; ++k) {
			int rowY = oy + (12 * k);
			rowY -= (12 >> 1) - 2;
			
			// 名次
			textBuffer.delete(0, textBuffer.length());
			rankNumber = k;
			textBuffer.append(rankNumber);
			
			if (k == playerRank) {
				// 自己
				fonts[0].animation.setPalette(2);
				drawString(textBuffer.toString(), 0, ox + 5 + 1, rowY, 3);
				drawString(playerName, 0, ox + 14, rowY, 6);
			} else {
				// 别人
				fonts[0].animation.setPalette(0);
				drawString(textBuffer.toString(), 0, ox + 5 + 1, rowY, 3);
				
				// 汽车名称
				fonts[0].animation.setPalette(0);
				// standingsOrder is read from its end, so standingsOrder[9] is first place.
				drawString(driverNames[standingsOrder[10 - k]], 0, 62, rowY, 6);
			}
			
			// 分数/成绩
			textBuffer.delete(0, textBuffer.length());
			textBuffer.append(championshipPoints[standingsOrder[10 - k]]);
			drawString(textBuffer.toString(), 0, ox + 102 + 11, rowY, 10);
			
			// 横线.
			GameCanvas.screenGraphics.setColor(0x00e0e0e0);
			GameCanvas.screenGraphics.drawLine(ox, oy + 12 * k, ox + 136, oy + 12 * k); // 下边框
			GameCanvas.screenGraphics.drawLine(ox, oy + 12 * k - 12, ox, oy + 12 * k); // 左边框
			GameCanvas.screenGraphics.drawLine(ox + 11, oy + 12 * k - 12, ox + 11, oy + 12 * k); // 名次右边框
		}
		
		// 自己的名次不在排行榜中
		if (playerRank > listedRows) {
			GameCanvas.screenGraphics.setColor(0x00e0e0e0);
			GameCanvas.screenGraphics.drawLine(ox, oy + 12 * (listedRows + 1), ox + 136, oy + 12 * (listedRows + 1)); // 底部多一条线
			GameCanvas.screenGraphics.drawLine(ox + 11, oy + 12 * listedRows, ox + 11, oy + 12 * listedRows+ 12); // 名次右边框
			GameCanvas.screenGraphics.drawLine(ox, oy + 12 * listedRows, ox, oy + 12 * listedRows + 12); // 左边框
			int rowY = oy + 12 * (listedRows + 1);
			// Pulled up one pixel less than the listed rows, so the extra player row sits one
			// pixel lower.
			rowY -= (12 >> 1) - 1;
			
			// 名次
			textBuffer.delete(0, textBuffer.length());
			textBuffer.append(playerRank);
			
			// 自己
			fonts[0].animation.setPalette(2);
			drawString(textBuffer.toString(), 0, ox + 5 + 1, rowY, 3);
			drawString(playerName, 0, ox + 14, rowY, 6);
			
			// 分数/成绩
			textBuffer.delete(0, textBuffer.length());
			textBuffer.append(championshipPoints[standingsOrder[10 - playerRank]]);
			drawString(textBuffer.toString(), 0, ox + 102 + 11, rowY, 10);
			
		}
	}
	
	private static void startRace() throws Exception {
		resetRace();
		setState(35);
	}

	
	/**
	 * 按进度绘制缩放动画帧, 返回所用帧序号
	 */	
	static int drawAnimatedFrame(int animId, int scale, int px, int py, int flip) {
		int frame = cursorAnimStart % frameImages[animId].length;
		
		// 动画的第frame帧.
		Image img[] = frameImages[animId][frame];
		
		int steps = img.length;
		if (scale > GameCanvas.FIXED_ONE) {
			scale = GameCanvas.FIXED_ONE;
		}
		
		// scale is fixed point in 0..FIXED_ONE and picks a scale step; e.g. with 8 steps and scale
		// FIXED_ONE/2 the index is 3. It is clamped to 0..steps-1.
		int idx = GameCanvas.fromFixed(steps * scale - 1);
		
		if (idx > (steps - 1)) {
			idx = steps - 1;
		} else if (idx < 0) {
			idx = 0;
		}
		
		int[] offData = frameImageOffsets[animId][frame];
		int offx = px + offData[idx << 1];
		int offy = py + offData[(idx << 1) + 1];
		
		Image timg = img[idx];
		
		GameCanvas.screenGraphics.drawRegion(timg, 0, 0, timg.getWidth(), timg.getHeight(), ChunkImage.transforms[flip], offx, offy, 20);
		
		return idx;
	}
	
	/**
	 * 生成缩放帧的图片和坐标偏移数据
	 */
	private static void buildSpriteFrames(int animId, int spriteIndex, int anim, int extraSprite, int extraFrame, int steps) {
		int offvx = 0;
		int offvy = 0;

		// 序列帧取回的矩阵坐标
		int[] rect = new int[4];
		
		int count = sprites[spriteIndex].animation.frameCount(anim);
		// 记录图片坐标偏移尺寸
		int[][] offsets = new int[count][];
		// 动画包含的所有缩放图片
		Image[][] images = new Image[count][];
		
		for(int i = 0; i < count; ++i) {
			int frame = sprites[spriteIndex].animation.sequenceFrame(anim, i);
			sprites[spriteIndex].animation.getFrameBounds(rect, frame, 0, 0, 0);
			int tx = rect[0];
			int ty = rect[1];
			int tw = rect[2] - tx;
			int th = rect[3] - ty;
			
			{
				// 附加帧数据
				if (extraSprite >= 0) {
					sprites[extraSprite].animation.getFrameBounds(rect, extraFrame, 0, 0, 0);
					offvx = tx;
					offvy = ty;
					
					rect[0] += offvx;
					rect[2] += offvx;
					rect[1] += offvy;
					rect[3] += offvy;
					
					if (rect[0] < tx) {
						tw += tx - rect[0];
						tx = rect[0];
					}
					
					if (rect[1] < ty) {
						th += ty - rect[1];
						ty = rect[1];
					}
					
					if (rect[2] > tx + tw) {
						tw = rect[2] - tx;
					}
					
					if (rect[3] > ty + th) {
						th = rect[3] - ty;
					}
				}
			}
			
			{
				// 像素缓冲不够大时重新分配
				if (tw * th > pixelBuffer.length) {
					pixelBuffer = null;
					ChunkImage.sharedBuffer = null;
					GameCanvas.collectGarbage();
					pixelBuffer = new int[tw * th];
					ChunkImage.sharedBuffer = pixelBuffer;
				}
			}
			
			{
				// 录制原始图片				
				Image src = Image.createImage(tw, th);
				
				Graphics imageGraphics = src.getGraphics();
				// The device may round the magenta key color, so the color it really shows is read
				// back and used for the transparency test (MicroEmulator's image graphics lack it).
				int mask = 0x00ff00ff;
				try { mask = imageGraphics.getDisplayColor(0x00ff00ff) & 0x00ffffff; } catch (RuntimeException e) { }
				imageGraphics.setColor(0x00ff00ff);
				imageGraphics.fillRect(0, 0, tw, th);
				
				if (extraSprite >= 0) {
					sprites[extraSprite].animation.drawFrame(imageGraphics, extraFrame, -tx + offvx, -ty + offvy, 0);
				}
				
				sprites[spriteIndex].animation.drawFrame(imageGraphics, frame, -tx, -ty, 0);
				
				// 将图片数据拷贝到像素缓冲
				shiftPixelRows(src, pixelBuffer, 0, tw, 0, 0, tw, th);
				GameCanvas.collectGarbage();
				 
				int[] pixels = new int[tw * th];
				offsets[i] = new int[steps << 1];
				images[i] = new Image[steps];
				
				// 缩放帧序列
				for(int k = 0; k < steps; ++k) {
					// Scale factor f is (k+1)/steps in fixed point; e.g. steps 4, k 1 gives half of
					// FIXED_ONE, so a 40-wide frame becomes 20.
					int f = GameCanvas.toFixed(k + 1) / steps;
					
					// 缩放后的尺寸
					int sw = GameCanvas.fromFixed(tw * f);
					int sh = GameCanvas.fromFixed(th * f);
					
					if (sw < 1) {
						sw = 1;
					}
					if (sh < 1) {
						sh = 1;
					}
					
					// 缩放后的坐标偏移
					offsets[i][k << 1] = (byte) GameCanvas.fromFixed(tx * f);
					offsets[i][(k << 1) + 1] = (byte) GameCanvas.fromFixed(ty * f);
					
					for(int y = 0; y < sh; ++y) {
						for(int x = 0; x < sw; ++x) {
							// 源图坐标映射计算
							int mx = GameCanvas.toFixed(x - (sw >> 1)) / f + (tw >> 1);
							int my = GameCanvas.toFixed(y - (sh >> 1)) / f + (th >> 1);
							
							if (mx < 0) {
								mx = 0; 
							}
							
							if (mx >= tw) {
								mx = tw - 1;
							}
							
							if (my < 0) {
								my = 0; 
							}
							
							if (my >= th) {
								my = th - 1;
							}
							
							// 遮罩色统一为 0xff00ff
				            int rgb = pixelBuffer[mx + my * tw];
				            // Every background pixel is turned into fully transparent magenta,
				            // because createRGBImage is called with alpha on.
				            if ((rgb & 0x00ffffff) == mask) {
				            	rgb = 0x00ff00ff;
				            }
						
							pixels[x + y * sw] = rgb;
						}	
					}
					
					images[i][k] = Image.createRGBImage(pixels, sw, sh, true);
				}
			}
		}
		
		frameImageOffsets[animId] = offsets;
		frameImages[animId] = images;
		
		GameCanvas.collectGarbage();
	}
	
	/**
	 * 将 shiftbits 位精度的定点数转换为 12 位精度
	 */
	private static int scaleFixed(int value, int shiftbits) {
		return shiftToScale(value, shiftbits, 12);
	}
	
	/**
	 * 在两种定点精度之间转换
	 */
	private static int shiftToScale(int value, int oshift, int nshift) {
		if (nshift > oshift) {
			value <<= nshift - oshift;
		} else if (nshift < oshift) {
			value >>= oshift - nshift;
		}
		return value;
	}
	
	/**
	 * 取调整后rgb的数据 已调整它的偏移
	 * @param image	源图片
	 * @param rgb		调整后rgb数据存储缓冲
	 * @param stride	偏移量 offset + height * stride  === 总画布底部高
	 * @param w			抠出图片宽
	 * @param h			抠出图片高
	 */
	static void shiftPixelRows(Image image,
			 int[] rgb, int offset, int stride, int x, int y, int w,
			int h) {
		
		// 取出指定范围的RGB图片数据		
		image.getRGB(rgb, 0, w, x, y, w, h);
		
		// 后面是移位运算
		int shift = ((stride - w) * h) + offset;
		
		int rowStart = 0;
		// With stride equal to w and offset 0 the rows are already in place.
		if (shift == 0) {
			// 不需要移位运算
			return;
		}
		
		// 重新移位再修改
		for(int cy = h - 1; cy >= 0; --cy) {
			shift -= (stride - w);
			
			rowStart = cy * w;
			for(int cx = 0; cx < w; ++cx) {
				rgb[rowStart + shift + cx] = rgb[rowStart + cx];
				rgb[rowStart + cx] = 0;
			}
		}
	}
	
	private static void initSparks(int sparkId) {
		sparkX = new int[100];
		sparkAngle = new int[100];
		sparkKind = new short[100];
		sparkVariant = new short[100];
		sparkY = new int[100];
		sparkYOffset = new int[100];
		
		sparkGroup = 0;
		
		sparkTotal = GameData.sparkCounts[sparkGroup];
		for (int i = 0; i < sparkTotal; ++i) {
			// 每行 14 个
			int row = i / 14;
			int py = 0 - row * GameData.sparkRowSpacing[sparkGroup];
			int column = i % 14;
			int offsetIndex = row % GameData.sparkRowOffsets.length;	
			
			// 奇数项在y轴上错开
			if (i % 2 != 0) {				
				py -= GameCanvas.random(0, 3);
			}
			
			sparkYOffset[i] = py;
			sparkY[i] = GameData.sparkColumnWidth * column + GameData.sparkRowOffsets[offsetIndex];
			sparkKind[i] = 0;
			
			// Rolls out of 100: 2 give kind 5, 2 kind 4, 4 kind 3, 4 kind 2, 18 kind 1, and the
			// other 70 stay kind 0.
			int rand = GameCanvas.random(0, 100);
			
			if (rand < 2) {
				sparkKind[i] = 5;
			} else if (rand < 4) {
				sparkKind[i] = 4;
			} else if (rand < 8) {
				sparkKind[i] = 3;
			} else if (rand < 12) {
				sparkKind[i] = 2;
			} else if (rand < 30) {
				sparkKind[i] = 1;
			}
			
			sparkX[i] = GameCanvas.random(-(sparkSpan + 300), sparkSpan + 300);
			sparkAngle[i] = GameCanvas.random(0, 1024);
			sparkVariant[i] = (short) GameCanvas.random(0, 3);
		}
	}
	
	private static void moveCamera(int x, int y) {
		// The graphics origin moves by the change only, so originX and originY must always match
		// the origin already applied.
		GameCanvas.translateOrigin(x - originX, y - originY);
		originX = x;
		originY = y;
	}
	
	private static void resetClip() {	
		GameCanvas.screenGraphics.setClip(0, 55, GameData.viewWidth, GameData.viewHeight);
	}
	
	private static void setClipOffset(int offx, int offy, int srcw, int srch) {
		// Clip coordinates are in world space and are shifted back by the camera offset.
		GameCanvas.screenGraphics.setClip(offx - originX, offy - originY, srcw, srch);
	}
	
	private static String pathSuffix(int language) {
		String suffix = "/";
		switch (language) {
		case 11:
			suffix += "PL";
			break;
		case 12:
			suffix += "TR";
			break;
		default:
			suffix += GameCanvas.languageCode(language);
			break;
		}
		 
		return suffix;
	}


    private static void setCameraClip(int x, int y, int w, int h) {
        screenGraphics.clipRect(x - originX, y - originY, w, h);
    }

    private static void fillClippedRect(int x, int y, int w, int h) {
        int clipX = screenGraphics.getClipX();
        int clipX2 = clipX + screenGraphics.getClipWidth();
        int clipY = screenGraphics.getClipY();
        int clipY2 = clipY + screenGraphics.getClipHeight();
        // If the rectangle lies fully outside the clip, nothing is drawn; otherwise it is trimmed
        // on each side to fit inside the clip before fillRect.
        if (x >= clipX2 || x + w < clipX || y >= clipY2 || y + h < clipY) return;
        if (x < clipX) { w -= (clipX - x); x = clipX; }
        if (x + w >= clipX2) w -= (x + w - clipX2);
        if (y < clipY) { h -= (clipY - y); y = clipY; }
        if (y + h >= clipY2) h -= (y + h - clipY2);
        fillRect(x, y, w, h);
    }

    private static void randomizeSpeedLines() {
        for (int i = 0; i < 5; i++) {
            speedLines[i][0] = GameCanvas.random(0, GameCanvas.canvasWidth);
            speedLines[i][1] = GameCanvas.random(0, 50);
        }
    }

    /** Scale game units: ×36/10 in fast mode, else ×2237/1000, then out of fixed point. */
    private static int scaleUnits(int units) {
        // Zero returns at once without scaling.
        if (units == 0) return 0;
        if (metricUnits) {
            return fromFixed(units * 36 / 10);
        }
        return fromFixed(units * 2237 / 1000);
    }

    /** Read a byte and decode it as a signed two's-complement value. */
    private static int readSignedByte() {
        int raw = GameCanvas.readByte();
        int sign = (raw & 0x80) >> 7;
        int magnitude = raw & 0x7F;
        // For a negative byte, (~m & 0x7F) + 1 is the two's-complement magnitude. For example, raw
        // 0xFF gives m = 0x7F, which becomes 0 + 1 and returns -1.
        return sign == 1 ? (((~magnitude) & 0x7F) + 1) * -1 : magnitude;
    }

    /** Read a short and decode it as a signed two's-complement value. */
    private static int readSignedShort() {
        int raw = GameCanvas.readShort();
        int sign = (raw & 0x8000) >> 15;
        int magnitude = raw & 0x7FFF;
        return sign == 1 ? (((~magnitude) & 0x7FFF) + 1) * -1 : magnitude;
    }

    /** Load image from packed data stream and release chunk buffer */
    private static Image loadImage(int index) throws Exception {
        byte[] data = loadResource(index);
        Image img = Image.createImage(data, 0, data.length);
        releaseResource();
        return img;
    }

    /** Fixed-point value of the input divided by 1000. */
    static int toSeconds(final int ms) {
        return toFixed(ms) / 1000;
    }

    /** Fixed-point value of the input scaled by 10 / 36. */
    static int toSpeedUnits(final int value) {
        return toFixed(value) * 10 / 36;
    }

    /** Linear interpolation: from + fixedMul(clamp(t, 0, FIXED_ONE), to - from). */
    static int lerpClamped(final int from, final int to, final int t) {
        // t is clamped to 0..FIXED_ONE, so the result never overshoots either end. With t at half
        // of FIXED_ONE, from 0 and to 100 give 50.
        return from + fixedMul(Math.min(Math.max(t, 0), GameCanvas.FIXED_ONE), to - from);
    }

    /** Read RGB color from 3 sequential bytes: (R<<16)|(G<<8)|B with full alpha. */
    private static int readColor() throws Exception {
        // Bytes are read in R, G, B order, and & 0xFF stops sign extension from bleeding into the
        // higher channels.
        return 0xFF000000 | ((GameCanvas.readByte() & 0xFF) << 16) | ((GameCanvas.readByte() & 0xFF) << 8) | (GameCanvas.readByte() & 0xFF);
    }

    protected final void pause() {
        // Sound is stopped and released before the engine pauses so no audio keeps running while
        // paused.
        Navigator.stopAll();
        Navigator.release();
        super.pause();
    }

    protected final void start() {
        framesSinceStart = 0;
        GameCanvas.repaintAll = true;
        try {
            // A pending command is taken only if the bridge reports one; a failure in the bridge
            // leaves pendingSound unchanged.
            if (Navigator.isAvailable() && Navigator.hasPending()) {
                pendingSound = Navigator.takePending();
            }
            Navigator.clearPending();
        } catch (Exception e) {
            // Ignore errors
        }
    }

    /** Save current graphics and switch to back buffer. */
    private static void pushGraphics() {
        savedGraphics = screenGraphics;
        screenGraphics = backBuffer;
    }

    /** Restore original graphics. */
    private static void popGraphics() {
        // Restoring only happens after a push, so a second pop does nothing.
        if (savedGraphics != null) {
            screenGraphics = savedGraphics;
            savedGraphics = null;
        }
    }

    /** Draw the background image at origin (0, 0). */
    private static void drawBackground() {
        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
    }

    /**
     * Draws one row of cells: segment blocks, vector shapes and sprites, projected
     * with the per-depth tables and, when fogLevel is non-zero, blended toward roadFogColor.
     */
    private static final void drawScene(final int cellCount, final int segment, final int slot,
                                        final int xOffset, final int distance, final int yOffset,
                                        final int scale, final int speedAdjust, final int fogLevel) {
        for (int i = 0; i < cellCount; i++) {
            short entry;
            // Each row of sceneryCells holds cellsPerSegment cells, so cell i of row segment sits at
            // segment * cellsPerSegment + i; an empty cell (0) or a distance of 500 or less draws
            // nothing.
            if ((entry = sceneryCells[segment * cellsPerSegment + i]) == 0 || distance <= 500) continue;
            // The top four bits (mask 61440 = 0xF000) pick the cell kind: 8192 is a segment block,
            // 12288 a vector shape, 4096 a sprite; the low bits index that kind's tables.
            if ((entry & 61440) == 8192) {
                // Segment block: front rectangle and a side face toward the next depth, drawn on both sides
                if (slot >= 5) continue;
                final int sprIdx = entry & 2047;
                // The block's inner edge sits at halfRoadWidth + blockGap from the centre line and
                // its outer edge one decal width further out.
                final int innerX = halfRoadWidth + blockGap;
                final short width = blockWidths[sprIdx];
                final int outerX = innerX + width;
                int bx1 = GameData.centerX + fromFixed((xOffset + innerX) * scale);
                int bx2 = GameData.centerX + fromFixed((xOffset + outerX) * scale);
                int sby1 = baseY - fromFixed((yOffset + blockHeights[sprIdx]) * scale);
                int sby2 = baseY - fromFixed(yOffset * scale);
                int nextDepth = roadScale[slot + 1];
                int nextYOffset = roadY[slot + 1];
                int sby1n = baseY - fromFixed((nextYOffset + blockHeights[sprIdx]) * nextDepth);
                int sby2n = baseY - fromFixed(nextYOffset * nextDepth);
                // The front face is blockColors blended toward black by blockFrontShade; the side face below
                // is blended toward white by shadeHigh, so the two faces shade differently.
                int frontColor = blendPixel(blockColors[sprIdx], 0, blockFrontShade);
                if (fogLevel != 0) {
                    frontColor = blendPixel(roadFogColor, frontColor, fogLevel);
                }
                screenGraphics.setColor(frontColor);
                fillClippedRect(bx1, sby1, bx2 - bx1, sby2 - sby1);
                // The far edge of the side face is projected with the next depth's x offset and
                // scale, which gives the face its perspective taper.
                int bxNext = GameData.centerX + fromFixed((roadX[slot + 1] + outerX) * nextDepth);
                int color = blendPixel(blockColors[sprIdx], 0xFFFFFF, shadeHigh);
                if (fogLevel != 0) {
                    color = blendPixel(roadFogColor, color, fogLevel);
                }
                screenGraphics.setColor(color);
                // The side face is a quadrilateral split into two triangles that share the
                // bx2/bxNext diagonal.
                screenGraphics.fillTriangle(bx2, sby1, bxNext, sby1n, bx2, sby2);
                screenGraphics.fillTriangle(bxNext, sby1n, bx2, sby2, bxNext, sby2n);
                int mirrorOuterX;
                // The mirrored block spans -innerX - width to -innerX, the same width
                // reflected across the centre line.
                int mirrorInnerX = (mirrorOuterX = -innerX - width) + width;
                int bx3 = GameData.centerX + fromFixed((xOffset + mirrorOuterX) * scale);
                int bx4 = GameData.centerX + fromFixed((xOffset + mirrorInnerX) * scale);
                int sby3 = baseY - fromFixed((yOffset + blockHeights[sprIdx]) * scale);
                int sby4 = baseY - fromFixed(yOffset * scale);
                int nextDepth2 = roadScale[slot + 1];
                int nextYOffset2 = roadY[slot + 1];
                int sby3n = baseY - fromFixed((nextYOffset2 + blockHeights[sprIdx]) * nextDepth2);
                int sby4n = baseY - fromFixed(nextYOffset2 * nextDepth2);
                screenGraphics.setColor(frontColor);
                fillClippedRect(bx3, sby3, bx4 - bx3, sby4 - sby3);
                int bxNext2 = GameData.centerX + fromFixed((roadX[slot + 1] + mirrorOuterX) * nextDepth2);
                screenGraphics.setColor(color);
                // The vertex order is swapped relative to the first side so the mirrored face
                // joins the outer edge of the left block.
                screenGraphics.fillTriangle(bxNext2, sby3n, bx3, sby3, bxNext2, sby4n);
                screenGraphics.fillTriangle(bx3, sby3, bxNext2, sby4n, bx3, sby4);
            }
            if ((entry & 61440) == 12288 && slot <= 6) {
                // Vector shape: colour, rectangle, triangle and line commands, optionally mirrored
                final boolean mirror = (entry & 2048) != 0;
                final int shapeId = entry & 255;
                int color = 0;
                // decorShapeCounts holds the command count for each shape and decorShapes the commands;
                // command 0 sets a colour that applies to every later command until the next
                // colour command.
                for (int commandIdx = 0; commandIdx < decorShapeCounts[shapeId]; commandIdx++) {
                    short[] shape;
                    if ((shape = decorShapes[shapeId][commandIdx])[0] == 0) {
                        // Packs R, G and B from shape[1..3] into 0xRRGGBB with no alpha byte; fog
                        // blending happens once here, not per primitive.
                        color = (color = shape[3] + (shape[2] << 8)) + (shape[1] << 16);
                        if (fogLevel != 0) {
                            color = blendPixel(roadFogColor, color, fogLevel);
                        }
                    } else if (shape[0] == 1) {
                        int right;
                        int left;
                        if (mirror) {
                            // Mirroring negates the x origin and grows the rectangle leftward, so
                            // width stays positive and fillClippedRect gets left < right.
                            left = (right = -shape[1] + xOffset) - shape[3];
                        } else {
                            right = (left = shape[1] + xOffset) + shape[3];
                        }
                        int bottom;
                        int top = (bottom = shape[2] + yOffset) + shape[4];
                        int sx1 = GameData.centerX + fromFixed(left * scale);
                        int sx2 = GameData.centerX + fromFixed(right * scale);
                        int sy1 = baseY - fromFixed(top * scale);
                        int sy2 = baseY - fromFixed(bottom * scale);
                        screenGraphics.setColor(color);
                        fillClippedRect(sx1, sy1, sx2 - sx1, sy2 - sy1);
                    } else if (shape[0] == 2) {
                        // The top two bits of each y word give a depth step added to slot; the
                        // low 13 bits (mask 8191) are the y offset added later.
                        int depth1 = slot + (shape[2] >> 14);
                        int depth2 = slot + (shape[4] >> 14);
                        int depth3 = slot + (shape[6] >> 14);
                        // The lerp below reads depth + 1, so triangle vertices must stay below
                        // depth 6.
                        if (depth1 >= 6 || depth2 >= 6 || depth3 >= 6) continue;
                        int d1 = roadScale[depth1];
                        int d2 = roadScale[depth2];
                        int d3 = roadScale[depth3];
                        int x1 = roadX[depth1];
                        int x2 = roadX[depth2];
                        int x3 = roadX[depth3];
                        int y1 = roadY[depth1];
                        int y2 = roadY[depth2];
                        int y3 = roadY[depth3];
                        // When the row's scale differs from its reference, x is interpolated
                        // between this depth and the next using the scale's position among the
                        // roadZ breakpoints. With roadX 100 to 200 and roadZ 10 to 20, lerpT
                        // 15 gives x = 150.
                        if (d1 != projectionDepthRef[depth1]) {
                            int lerpT = fromFixed(d1 / focalLength);
                            x1 = (roadX[depth1 + 1] - roadX[depth1]) * (lerpT - roadZ[depth1]) / (roadZ[depth1 + 1] - roadZ[depth1]) + roadX[depth1];
                        }
                        if (d2 != projectionDepthRef[depth2]) {
                            int lerpT = fromFixed(d2 / focalLength);
                            x2 = (roadX[depth2 + 1] - roadX[depth2]) * (lerpT - roadZ[depth2]) / (roadZ[depth2 + 1] - roadZ[depth2]) + roadX[depth2];
                        }
                        if (d3 != projectionDepthRef[depth3]) {
                            int lerpT = fromFixed(d3 / focalLength);
                            x3 = (roadX[depth3 + 1] - roadX[depth3]) * (lerpT - roadZ[depth3]) / (roadZ[depth3 + 1] - roadZ[depth3]) + roadX[depth3];
                        }
                        // A zero scale would collapse the vertex onto the vanishing point, so the
                        // whole primitive is skipped.
                        if (d1 == 0 || d2 == 0 || d3 == 0) continue;
                        y1 += shape[2] & 8191;
                        y2 += shape[4] & 8191;
                        y3 += shape[6] & 8191;
                        if (mirror) {
                            x1 = -shape[1] + x1;
                            x2 = -shape[3] + x2;
                            x3 = -shape[5] + x3;
                        } else {
                            x1 = shape[1] + x1;
                            x2 = shape[3] + x2;
                            x3 = shape[5] + x3;
                        }
                        x1 = GameData.centerX + fromFixed(x1 * d1);
                        x2 = GameData.centerX + fromFixed(x2 * d2);
                        x3 = GameData.centerX + fromFixed(x3 * d3);
                        y1 = baseY - fromFixed(y1 * d1);
                        y2 = baseY - fromFixed(y2 * d2);
                        y3 = baseY - fromFixed(y3 * d3);
                        screenGraphics.setColor(color);
                        screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
                    } else if (shape[0] == 3) {
                        int depth1 = slot + (shape[2] >> 14);
                        int depth2 = slot + (shape[4] >> 14);
                        // Lines allow depth 6, but they interpolate only below depth 5, so depth +
                        // 1 is not read past those rows.
                        if (depth1 > 6 || depth2 > 6) continue;
                        int d1 = roadScale[depth1];
                        int d2 = roadScale[depth2];
                        int x1 = roadX[depth1];
                        int x2 = roadX[depth2];
                        int y1 = roadY[depth1];
                        int y2 = roadY[depth2];
                        if (d1 != projectionDepthRef[depth1] && depth1 < 5) {
                            int lerpT = fromFixed(d1 / focalLength);
                            x1 = (roadX[depth1 + 1] - roadX[depth1]) * (lerpT - roadZ[depth1]) / (roadZ[depth1 + 1] - roadZ[depth1]) + roadX[depth1];
                        }
                        if (d2 != projectionDepthRef[depth2] && depth2 < 5) {
                            int lerpT = fromFixed(d2 / focalLength);
                            x2 = (roadX[depth2 + 1] - roadX[depth2]) * (lerpT - roadZ[depth2]) / (roadZ[depth2 + 1] - roadZ[depth2]) + roadX[depth2];
                        }
                        if (d1 == 0 || d2 == 0) continue;
                        y1 += shape[2] & 8191;
                        y2 += shape[4] & 8191;
                        if (mirror) {
                            x1 = -shape[1] + x1;
                            x2 = -shape[3] + x2;
                        } else {
                            x1 = shape[1] + x1;
                            x2 = shape[3] + x2;
                        }
                        x1 = GameData.centerX + fromFixed(x1 * d1);
                        x2 = GameData.centerX + fromFixed(x2 * d2);
                        y1 = baseY - fromFixed(y1 * d1);
                        y2 = baseY - fromFixed(y2 * d2);
                        screenGraphics.setColor(color);
                        screenGraphics.drawLine(x1, y1, x2, y2);
                    }
                }
            }
            if ((entry & 61440) == 4096 && distance != 0) {
                // Sprite object, sized by depth
                final boolean mirror = (entry & 2048) != 0;
                final int spriteIdx = entry & 2047;
                // A sprite's x comes from placementX and its frame from placementObjects, which is read
                // unsigned through & 255; the frame also indexes objectYOffsets for the sprite's y offset.
                final int spriteX = placementX[spriteIdx] + 0;
                final int frame = placementObjects[spriteIdx] & 255;
                final int x2 = spriteX + xOffset;
                final int y2 = objectYOffsets[frame] + yOffset;
                // Sprite scale falls linearly with depth: toFixed(2) * (5 - slot) / 6, so slot
                // 0 draws at 10/6 of unit size and slot 5 at zero.
                drawAnimatedFrame(66 + frame, toFixed(2) * (5 - slot) / 6,
                        GameData.centerX + fromFixed(x2 * scale),
                        baseY - fromFixed(y2 * scale), mirror ? 1 : 0);
            }
        }
    }

    protected final void update() {
        super.update();

        // Pending commands wait while currentState is 13, 14 or 15, are dropped on state 36 or subState
        // 1001, and are cleared once dispatch succeeds; a failed dispatch is retried on the next
        // update.
        if (pendingSound >= 0 && currentState != 13 && currentState != 14 && currentState != 15) {
            if (currentState == 36 || subState == 1001) {
                pendingSound = -1;
                return;
            }
            if (Navigator.playSound(pendingSound, 1, 7)) {
                pendingSound = -1;
            }
        }
    }

    private static void drawTriangleRight(int bottomX, int topX, int edgeA, int edgeB, int bottomY,
                                          int topY, int clipX, int color, int fillColor) {
        int cutY = bottomY;
        int rectX;
        int triY;
        int innerX;
        if (topX > bottomX) {
            if (bottomX < clipX) {
                // cut the slanted edge at the clip line
                cutY = topY + (bottomY - topY) * (clipX - topX) / (bottomX - topX) + 1;
                bottomX = clipX;
            }
            // Without clipping this moves cutY one row above bottomY, so cutY != bottomY always
            // holds on this branch and the rectangle below fills the last row.
            cutY--;
            rectX = bottomX;
            triY = cutY;
            innerX = topX;
        } else {
            if (topX < clipX) {
                topX = clipX;
            }
            rectX = topX;
            triY = topY;
            innerX = bottomX;
        }
        int outerX;
        if ((outerX = Math.max(edgeA, edgeB)) > clipX) {
            // 0xff00ff marks a transparent fill colour
            if ((fillColor & 0xffffff) != 16711935) {
                GameCanvas.screenGraphics.setColor(fillColor);
                if (innerX > clipX) {
                    // The fill colour covers everything from clipX up to the nearer point of the
                    // slope. The triangle and the outer rectangle are then drawn over it.
                    fillClippedRect(clipX, topY, innerX - clipX, bottomY - topY);
                }
            }
            GameCanvas.screenGraphics.setColor(color);
            if (innerX > clipX) {
                GameCanvas.screenGraphics.fillTriangle(innerX, cutY, topX, topY, bottomX, triY);
                if (cutY != bottomY) {
                    fillClippedRect(rectX, cutY, innerX - rectX, bottomY - cutY);
                }
            }
            // This fills the band between the slope and the farther of the two outer edges. It is
            // skipped when that edge is not past innerX.
            if (outerX > innerX) {
                fillClippedRect(innerX, topY, outerX - innerX, bottomY - topY);
            }
        }
    }

    private static void drawTriangleLeft(int bottomX, int topX, int edgeA, int edgeB, int bottomY, int topY,
                                         int clipLeft, int clipRight, int color, int fillColor) {
        int cutY = bottomY;
        int rectX;
        int innerX;
        int triY;
        if (topX < bottomX) {
            if (bottomX > clipRight) {
                // cut the slanted edge at the clip line
                cutY = topY + (bottomY - topY) * (clipRight - topX) / (bottomX - topX) + 1;
                bottomX = clipRight;
            }
            cutY--;
            rectX = bottomX;
            innerX = topX;
            triY = cutY;
        } else {
            if (topX > clipRight) {
                topX = clipRight;
            }
            rectX = topX;
            innerX = bottomX;
            triY = topY;
        }
        int outerX;
        if ((outerX = Math.min(edgeA, edgeB)) < clipRight) {
            // 0xff00ff marks a transparent fill colour
            if ((fillColor & 0xffffff) != 16711935) {
                GameCanvas.screenGraphics.setColor(fillColor);
                if (innerX < clipRight) {
                    fillClippedRect(innerX, topY, clipRight - innerX, bottomY - topY);
                }
            }
            GameCanvas.screenGraphics.setColor(color);
            if (innerX < clipRight) {
                GameCanvas.screenGraphics.fillTriangle(innerX, cutY, topX, topY, bottomX, triY);
                if (cutY != bottomY) {
                    fillClippedRect(topX, cutY, rectX - innerX, bottomY - cutY);
                }
            }
            if (outerX < innerX) {
                // Only this outer band is clamped to clipLeft. The other fills here are bounded by
                // clipRight alone.
                if (outerX < clipLeft) {
                    outerX = clipLeft;
                }
                fillClippedRect(outerX, topY, innerX - outerX, bottomY - topY);
            }
        }
    }

    private static void drawSpanEdges(boolean leftDone, boolean rightDone, int leftA, int leftB,
                                      int widthA, int widthB, int bottomY, int topY, int clipLeft, int clipRight,
                                      int color) {
        if (!leftDone) {
            // Each fill runs 4 pixels past the nearer edge so it overlaps the road edge and leaves
            // no gap between them.
            int edge = Math.max(leftA, leftB) + 4;
            int min = Math.min(edge, clipRight);
            if (clipLeft < min) {
                GameCanvas.screenGraphics.setColor(color);
                fillClippedRect(clipLeft, topY, min - clipLeft, bottomY - topY);
            }
        }
        if (!rightDone) {
            // The right edge is the smaller of the two left+width sums, pulled in by 4 for the
            // same overlap.
            int edge = Math.min(leftA + widthA, leftB + widthB) - 4;
            int max = Math.max(edge, clipLeft);
            if (clipRight > max) {
                GameCanvas.screenGraphics.setColor(color);
                fillClippedRect(max, topY, clipRight - max, bottomY - topY);
            }
        }
    }

    private static void drawRoadView() throws Exception {
        projectRoad();
        if (!roadViewDrawn) {
            roadViewDrawn = true;
        }
        if (roadClipWidth[6] > 0) {
            if (originY > 0) {
                GameCanvas.screenGraphics.setColor(backColor);
                fillClippedRect(roadViewX - originX, roadViewTop - originY, fullWidth, originY);
            }
            setCameraClip(roadClipX[6], roadViewTop, roadClipWidth[6], roadViewHeight);
            if (currentState == 35) {
                // This is refreshed only while currentState is 35. Otherwise the horizon and panelTop
                // from the last such frame are reused.
                panelTop = rowScreenY[6] - panelFrameHeight + panelYOffset;
                skyFillTop = panelTop + bumpHeight;
            }
            int groundTop = skyFillTop + dragStart;
            int horizonBottom = panelTop + panelFrameHeight;
            // Both bands are capped at rowScreenY[6], so the fills below never run past that row.
            if (groundTop > rowScreenY[6]) {
                groundTop = rowScreenY[6];
            }
            if (horizonBottom > rowScreenY[6]) {
                horizonBottom = rowScreenY[6];
            }
            GameCanvas.screenGraphics.setColor(backColor);
            fillClippedRect(0, roadViewTop, fullWidth, panelTop - roadViewTop);
            if (groundTop < rowScreenY[6]) {
                GameCanvas.screenGraphics.setColor(backColor);
                fillClippedRect(viewLeft - originX, groundTop, fullWidth, rowScreenY[6] - groundTop);
            }
            // wrap the scroll offset into one panel width
            int tileX;
            // These two loops bring tileX into [-panelFrameWidth, panelFrameWidth]. For example, with
            // panelFrameWidth 100 and scrollOffset 250, tileX goes 250 → 150 → 50.
            for (tileX = scrollOffset; tileX < -panelFrameWidth; tileX += panelFrameWidth) {
            }
            for (; tileX > panelFrameWidth; tileX -= panelFrameWidth) {
            }
            int leftX = tileX;
            // Panels are stepped left from tileX until the strip covers x = 0. The loop below then
            // tiles rightward to screenWidth.
            while (leftX > 0) {
                leftX -= panelFrameWidth;
                sprites[panelSprite].animation.drawFrame(GameCanvas.screenGraphics, panelFrame, leftX, panelTop, 0);
            }
            for (; tileX < screenWidth; tileX += panelFrameWidth) {
                sprites[panelSprite].animation.drawFrame(GameCanvas.screenGraphics, panelFrame, tileX, panelTop, 0);
            }
            if (horizonBottom < rowScreenY[6]) {
                GameCanvas.screenGraphics.setColor(roadFogColor);
                fillClippedRect(viewLeft - originX, horizonBottom, fullWidth, rowScreenY[6] - horizonBottom + 1);
            }
        } else {
            GameCanvas.screenGraphics.setColor(backColor);
            GameCanvas.screenGraphics.fillRect(roadViewX, roadViewTop, fillWidth, bottomY - roadViewTop);
        }
        drawRoad();
        // The per-segment actor lists are filled here so drawSprites can draw them in depth order.
        for (int i = 0; i < actors.length; i++) {
            insertActor(actors[i]);
        }
        drawSprites();
        // Speed lines are drawn only at or above 210 speed units and only while no dialog is open.
        // They use a clip one pixel inside the panel.
        if (player.speed >= toSpeedUnits(210) && !raceEnded) {
            setCameraClip(viewLeft + 1, topBarHeight + 1, fullWidth - 2, roadViewHeight - 2);
            for (int i = 0; i < 5; i++) {
                int dirX = GameCanvas.sinOf(speedLines[i][0]) << 4;
                int dirY = GameCanvas.cosOf(speedLines[i][0]) << 4;
                int length = (60 + speedLines[i][1]) / 10;
                // The line angle picks between the two colours: values from 624 to 1416 inclusive
                // use speedLineColor.
                if (speedLines[i][0] >= 624 && speedLines[i][0] <= 1416) {
                    GameCanvas.screenGraphics.setColor(speedLineColor);
                } else {
                    GameCanvas.screenGraphics.setColor(speedLineAltColor);
                }
                GameCanvas.screenGraphics.drawLine(GameData.centerX + GameCanvas.fromFixed(dirX * 20),
                        GameData.originY + GameCanvas.fromFixed(dirY * 20),
                        GameData.centerX + speedLineShift + GameCanvas.fromFixed(dirX * length),
                        GameData.originY + GameCanvas.fromFixed(dirY * length));
            }
            resetClip();
        }
    }

    private static void insertActor(Racer actor) {
        if (!actor.active)
            return;
        int slot;
        // slot is the actor's segment counted from roadSegments[0], wrapped past the end of the track.
        // For example, with segmentCount 40, roadSegments[0] 38 and segment 1, slot = 1 - 38 + 40 = 3.
        if ((slot = actor.segment - roadSegments[0]) < 0)
            slot += segmentCount;
        // Only actors in the next five segments are listed, plus those in the sixth segment whose
        // position is below segmentFrac.
        if (slot < 5 || (slot == 5 && actor.segmentPos < segmentFrac)) {
            if (!actor.project(slot))
                return;
            short count = roadRacerCounts[slot];
            Racer[] list = roadRacers[slot];
            // When the list for a segment is full, the actor is silently left out for this frame.
            if (count < list.length) {
                // keep each list sorted by descending position
                int i;
                // The new actor goes after every entry with an equal or greater position. Equal
                // positions therefore keep the order they were inserted in.
                for (i = 0; i < count && list[i].segmentPos >= actor.segmentPos; i++)
                    ;
                for (int j = count; j > i; j--)
                    list[j] = list[j - 1];
                list[i] = actor;
                roadRacerCounts[slot]++;
            }
        }
    }

    private static void resetRace() {
        bottomY = GameData.viewBottom;
        // resetEffect runs before the counters and flags below are cleared, so those resets win over
        // anything resetEffect sets.
        if (restartPending) {
            resetEffect();
        }
        for (int i = 0; i < 10; i++) {
            lapTimes[i] = 0;
        }
        raceTime = 0;
        focalLength = 108;
        raceEnded = false;
        messageId = 0;
        messageTimer = 0;
        steerLeft = false;
        steerRightHeld = false;
        braking = false;
        // Each pilot occupies 13 ints in pilotData, and the value at offset 1 is its car type.
        player.carType = GameData.pilotData[raceSetup[0] * 13 + 1];
        Racer.resetRacers();
        player.lap = 0;
        player.active = true;
        Racer.finishedCount = 0;
        Racer.passedCount = 0;
        finished = false;
        boostTime = 0;
        crashTime = 0;
        crashDirection = 0;
        stageTime = 0;
        countdownStage = 0;
        introSkipped = false;
        countdownFixedY = 0;
        countdownDropSpeed = GameCanvas.fixedDiv(GameCanvas.toFixed(60), GameData.lightsDropTime);
        countdownY = 40;
        maxSpeed = defaultMaxSpeed;
        driftAmount = 0;
        playerDistance = player.distance;
        gear = layoutY;
        steerAccum = 0;
        steerInput = 0;
        // Java's % and / truncate toward zero, so negative results are wrapped here. For example,
        // with cameraPosition -1024, segmentFrac is 0 and playerSegment becomes -1 + segmentCount,
        // the last segment.
        segmentFrac = cameraPosition % 1024;
        playerSegment = cameraPosition / 1024;
        if (segmentFrac < 0) {
            segmentFrac += 1024;
        }
        if (playerSegment < 0) {
            playerSegment += segmentCount;
        }
        int halfCount;
        // halfCount is ceil(actors.length / 2) in fixed point, scaled by 1024. For example, 7
        // actors gives 3 + 1 = 4 and 6 actors gives 3.
        if ((actors.length & 1) == 0) {
            halfCount = GameCanvas.fixedMul(GameCanvas.toFixed(actors.length >> 1), 1024);
        } else {
            halfCount = GameCanvas.fixedMul(GameCanvas.toFixed(actors.length >> 1) + GameCanvas.FIXED_ONE, 1024);
        }
        cameraSpeed = GameCanvas.fixedDiv(halfCount, -(GameData.trackDepth >> 2) - 335);
        // This is overwritten only after it has been used above, so every later reset starts one
        // segment (-1024) before the origin.
        cameraPosition = -1024;
        scrollSpeed = 0;
        trackOffset = 0;
        randomizeSpeedLines();
        Racer.placeRacers();
        overtakeCount = 0;
        initOpponents();
        frameCounterTotal = 0;
        Racer.crashCount = 0;
        overlayShown = false;
        // These label widths and the HUD icon bounds are measured for the current text. They are
        // taken again on each reset, after a language change.
        timeLabelWidth = measureTextWidth(GameCanvas.getText(16), 0);
        lapLabelWidth = measureTextWidth(GameCanvas.getText(17), 0);
        bottomHudY = 203;
        hudGaugeSprite.animation.getFrameBounds(bounds, 0, 0, 0, 0);
        barWidth = bounds[2] - bounds[0];
        standingsX = screenWidth - 13 - 60 - 2 - 1;
        playerStandingsX = screenWidth - 13 - 60 - 2 - 1;
        curveIndex = 0;
        // Curve and slope deltas always start from segment 0 toward segment 1, wrapping to 0 on a
        // one-segment track.
        curveDelta = ratioBetween(curveIndex, (curveIndex + 1) % segmentCount);
        curveProgress = 0;
        slopeDelta = slopeBetween(curveIndex, (curveIndex + 1) % segmentCount);
        slopeProgress = 0;
        updateCamera();
        messageTimer = 0;
        messageOffset = 0;
        messageId = 0;
        messageSpeed = GameData.baseMessageSpeed;
        bonusTimer = 0;
        bonusY = 0;
        bonusX = 0;
        pauseTime = 0;
    }

    private static void resetNavigation(int node) {
        // Only the first 10 item slots are cleared. itemStates and dirtyFlags need at least 10
        // entries.
        for (int j = 0; j < 10; j++) {
            itemStates[j] = 0;
            dirtyFlags[j] = false;
        }

        // Resetting the navigation empties the back stack, so popState does nothing until moveToNode
        // pushes a node.
        navDepth = 0;
        currentNode = node;
        ready = true;
        GameCanvas.clearKeys();
    }

    private static void moveToNode(int choice, boolean push) {
        int nextNode;
        // Columns from 3 onward of a routeTable row hold the target node for each choice, and -1
        // means go back. Column 0 holds the state to enter.
        if ((nextNode = GameData.routeTable[currentNode][choice + 3]) == -1) {
            popState();
            return;
        }
        int nextState = GameData.routeTable[nextNode][0];
        // With push set the current node is pushed and navDepth grows. Otherwise
        // navStack[navDepth] is written but navDepth is left as it is, so the next push overwrites
        // that slot.
        if (push) {
            navStack[navDepth] = currentNode;
            setState(nextState);
            currentNode = nextNode;
            navDepth++;
            return;
        }
        navStack[navDepth] = currentNode;
        forceState(nextState);
        currentNode = nextNode;
    }

    private static void popState() {
        // At the root (navDepth 0) this is a no-op.
        if (navDepth > 0) {
            navDepth--;
            currentNode = navStack[navDepth];
            ready = true;
            setState(GameData.routeTable[currentNode][0]);
        }
    }

    private static boolean handleKey(int index, int count, boolean vertical, boolean wrap) {
        boolean changed = true;
        // Keys 5 and 18 both select. Selecting always returns true, whether or not the sound
        // plays.
        if (ready && (GameCanvas.isKeyDown(5) || GameCanvas.isKeyDown(18))) {
            if (canSelect && soundEnabled) {
                boolean returning = (itemStates[0] == 0 || itemStates[0] == 1 ||
                        itemStates[0] == 2 || itemStates[0] == 3) && currentState == 13 && subState != 1000;
                if (returning) {
                    System.out.println("it is returning..");
                    return true;
                } else {
                    System.out.println("it is not returning..");
                    try {
                        if (!Navigator.isPlaying() && soundEnabled) {
                            Navigator.playSound(14, 1, 7);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
            return true;
        }
        if (GameCanvas.isKeyDown(vertical ? 1 : 3)) {
            try {
                // Options are saved before the value changes, and failures are ignored.
                playClickSound();
            } catch (Exception ex) {
            }
            // Without wrap the value stops at 0 or count - 1. With wrap it jumps to the other end.
            if (itemStates[index] == 0) {
                if (wrap)
                    itemStates[index] = count - 1;
            } else {
                itemStates[index]--;
            }
            // dirtyFlags marks the item for redraw on either direction key, even when the value
            // did not change at an end without wrap.
            dirtyFlags[index] = changed;
        }
        if (GameCanvas.isKeyDown(vertical ? 2 : 4)) {
            try {
                playClickSound();
            } catch (Exception ex) {
            }
            if (itemStates[index] == count - 1) {
                if (wrap)
                    itemStates[index] = 0;
            } else {
                itemStates[index]++;
            }
            dirtyFlags[index] = changed;
        }
        // Direction keys never count as a selection, so this returns false even after a change.
        return false;
    }

    private static void drawRadarChart(int track, int x, int y, int colour, boolean shaded) {
        // radarScale is passed both as the scaleX and the scaleY parameter, and radarDistance is
        // passed as the distance.
        drawRadarOutline(track, x, y, Config.radarDistance, Config.radarScale, Config.radarScale,
                colour, shaded);
    }

    private static void drawRadarOutline(int track, int x, int y, int distance, int scaleX, int scaleY, int colour,
                                      boolean shaded) {
        int prevX = 0;
        int prevY = 0;
        int red = 0;
        int green = 0;
        int blue = 0;
        int[][] points = trackOutlines[track];
        if (shaded) {
            red = (colour & 0xff0000) >> 16;
            green = (colour & 0xff00) >> 8;
            blue = colour & 0xff;
        }
        // The loop runs 37 steps over 36 points so the last line returns to point 0 and closes the
        // outline. Step 0 only seeds prevX and prevY.
        for (int step = 0; step <= 36; step++) {
            int index = step % 36;
            int angle = (GameCanvas.angleTick >> 4) + points[0][index];
            // Radius and height are rescaled: radius by 130/240 and height by 140/320.
            int radius = points[1][index] * 130 / 240;
            int height = points[2][index] * 140 / 320;
            int pointX = GameCanvas.fixedMul(radius, GameCanvas.sinOf(angle));
            int pointZ = GameCanvas.fixedMul(radius, GameCanvas.cosOf(angle));
            // rotate the point by the layout angle, then project it
            int rotated = GameCanvas.fixedAdd(GameCanvas.fixedMul(height, GameCanvas.cosOf(Config.radarTilt)),
                    GameCanvas.fixedMul(pointZ, GameCanvas.sinOf(Config.radarTilt)));
            int pointY = GameCanvas.subFixed(GameCanvas.fixedMul(rotated, GameCanvas.sinOf(Config.radarTilt)),
                    GameCanvas.fixedMul(pointZ, GameCanvas.cosOf(Config.radarTilt)));
            int depth = GameCanvas.subFixed(distance, pointZ);
            // pointZ is patched only after depth is computed, so only the shade below sees the
            // non-zero value.
            if (pointZ == 0) {
                pointZ = GameCanvas.FIXED_ONE;
            }
            int projX = GameCanvas.fixedDiv(GameCanvas.fixedMul(pointX, scaleX), depth);
            int projY = GameCanvas.fixedDiv(GameCanvas.fixedMul(pointY, scaleY), depth);
            int drawX = x + GameCanvas.fromFixed(projX);
            int drawY = y - GameCanvas.fromFixed(projY);
            if (step > 0) {
                if (shaded) {
                    // Shade is pointZ relative to the radar radius, clamped between minShade and
                    // FIXED_ONE. Each colour channel is then scaled by it.
                    int shade = clampValue(GameCanvas.FIXED_ONE, GameCanvas.minShade,
                            GameCanvas.fixedDiv(pointZ, Config.radarScale));
                    GameCanvas.setColorRgb(GameCanvas.fromFixed(red * shade), GameCanvas.fromFixed(green * shade),
                            GameCanvas.fromFixed(blue * shade));
                } else {
                    GameCanvas.screenGraphics.setColor(colour);
                }
                // Four offset lines give the outline a thickness of about 3 pixels.
                GameCanvas.screenGraphics.drawLine(prevX, prevY - 1, drawX, drawY - 1);
                GameCanvas.screenGraphics.drawLine(prevX, prevY, drawX, drawY);
                GameCanvas.screenGraphics.drawLine(prevX, prevY + 1, drawX, drawY + 1);
                GameCanvas.screenGraphics.drawLine(prevX + 1, prevY, drawX + 1, drawY);
            }
            prevX = drawX;
            prevY = drawY;
        }
    }

    private static void drawMenuRow(int x, int y, int selected) {
        fonts[0].animation.setPalette(0);
        // Cells before the selection use frame 25, cells after it use frame 26, and the selected
        // cell is drawn once more at the end.
        for (int item = 0; item < 9; item++) {
            int frame = 25;
            if (item < selected) {
                fonts[0].animation.setPalette(0);
                frame = 25;
            } else if (item > selected) {
                fonts[0].animation.setPalette(1);
                frame = 26;
            }
            sprites[34].draw(GameCanvas.screenGraphics, frame, x + (item * 25), y);
            // Each entry in table spans 9 ints, and the text id sits at offset 2.
            int textId = GameData.levelTable[item * 9 + 2];
            int textY = y + 4;
            int textX = (x + (item * 25)) + 6;
            drawString(GameCanvas.getText(textId), 0, textX, textY, 20);
        }

        sprites[34].draw(GameCanvas.screenGraphics, 27, 46, y + 13);
        sprites[34].animation.drawFrame(GameCanvas.screenGraphics, 27, 46, y + 13, 1);
        fonts[0].animation.setPalette(2);
        // The selected cell is redrawn last so it sits above its neighbours.
        sprites[34].draw(GameCanvas.screenGraphics, 25, x + (selected * 25), y);
        int textId = GameData.levelTable[selected * 9 + 2];
        int textY = y + 4;
        int textX = (x + (selected * 25)) + 6;
        drawString(GameCanvas.getText(textId), 0, textX, textY, 20);
    }

    private static void showOption(int textId, boolean opening) {
        showDialog(textId, opening, false);
    }

    private static void showDialog(int textId, boolean opening, boolean alternate) {
        drawDialog(textId, opening, alternate, true);
    }

    private static void drawDialog(int textId, boolean opening, boolean alternate, boolean full) {
        if (full) {
            GameCanvas.screenGraphics.setColor(16777215);
            fillClippedRect(0, 0, screenWidth, screenHeight);
        }
        Sprite fx = sprites[34];
        if (full)
            fx.draw(GameCanvas.screenGraphics, alternate ? 0 : 1, 0, 0);
        int frames = fx.animation.frameCount(0);
        if (opening) {
            // advance the opening animation, stopping at its last frame
            dialogFrame++;
            if (dialogFrame >= frames)
                dialogFrame--;
            fx.animation.drawAnimFrame(GameCanvas.screenGraphics, 0, dialogFrame, 0, 0, 0);
            fx.animation.drawAnimFrame(GameCanvas.screenGraphics, 1, dialogFrame, 0, 0, 0);
            if (full) {
                fonts[1].animation.setPalette(3);
                drawString(GameCanvas.getText(textId), 1, Config.centerX,
                        (5 - frames) + dialogFrame + 1, 17);
                return;
            }
        } else {
            fx.draw(GameCanvas.screenGraphics, 2, 0, 0);
            fx.draw(GameCanvas.screenGraphics, 3, 0, 0);
            if (full) {
                fonts[1].animation.setPalette(3);
                drawString(GameCanvas.getText(textId), 1, Config.centerX, 5, 17);
            }
        }
    }

    private static void drawAnimatedButtons(int mask) {
        drawButtons(mask, true);
    }

    private static void drawButtons(int mask, boolean animateArrow) {
        // mask is a bit set: bit 1 draws the arrow and bit 0 draws the second button. The value 4
        // adds the frame-2 overlay.
        if (mask == 4)
            sprites[19].draw(GameCanvas.screenGraphics, 2, 0, 0);
        if ((mask & 2) == 2)
            if (animateArrow) {
                // The arrow advances one frame every 4 ticks and loops over 4 frames.
                if (GameCanvas.tick % 4 == 0)
                    arrowFrame = (arrowFrame + 1) % 4;
                sprites[19].animation.drawAnimFrame(GameCanvas.screenGraphics, 0, arrowFrame, 0, 0, 0);
            } else {
                sprites[19].draw(GameCanvas.screenGraphics, 0, 0, 0);
            }
        if ((mask & 1) == 1)
            sprites[19].draw(GameCanvas.screenGraphics, 1, 0, 0);
    }

    private static void animateCursor() {
        if (currentState == 11) {
            Sprite fx = sprites[41];
            // The first call only records the start tick and draws nothing.
            if (cursorAnimStart == 0) {
                cursorAnimStart = GameCanvas.tick;
                return;
            }
            int frames = fx.animation.frameCount(0);
            // play the animation once, then pause for seven cycles
            if ((GameCanvas.tick - cursorAnimStart >> 2) % (frames << 3) < frames) {
                int frame = (GameCanvas.tick - cursorAnimStart >> 2) % frames;
                fx.animation.drawAnimFrame(GameCanvas.screenGraphics, 0, frame, 0, 0, 0);
                fx.animation.drawAnimFrame(GameCanvas.screenGraphics, 1, frame, 0, 0, 0);
            }
        }
    }

    private static void drawTiledBackground() {
        GameCanvas.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        // One extra row covers a partial tile at the bottom. For example, a height of 208 gives
        // 208/14 + 1 = 15 rows.
        int rows = screenHeight / 14 + 1;
        for (int j = 0; j < rows; j++)
            GameCanvas.screenGraphics.drawImage
                    (shadeStrip, 0, j * 14, 20);

    }

    private static void setPosition(int x, int y) {
        selectorX = x;
        cursorY = y;
    }

    private static void setCursorPos(int x, int y) {
        selectorX = x;
        cursorY = y;
    }

    private static boolean handleOptionKey(int option) {
        // Only the select keys run an action. With them, the action always runs in the forward
        // direction.
        if (!GameCanvas.isKeyDown(5) && !GameCanvas.isKeyDown(18))
            return false;
        return runMenuAction(option, true);
    }

    private static boolean runMenuAction(int option, boolean forward) {
        switch (option) {
            case 0:
                soundEnabled = !soundEnabled;
                try {
                    if (soundEnabled && !Navigator.isPlaying()) {
                        Navigator.playSound(14, 1, 7);
                    }
                    if (!soundEnabled) {
                        Navigator.stop();
                    }
                } catch (Exception exception) {
                    new StringBuffer().append("[!!] cGame.Menu_updateOptions: ").append(exception);
                }
                break;

            case 1:
                vibrationOn = !vibrationOn;
                if (vibrationOn)
                    GameCanvas.startVibration(100);
                break;

            case 2:
                metricUnits = !metricUnits;
                break;

            case 3:
                if (forward) {
                    // Language cycles through 7 entries in either direction, wrapping at both
                    // ends.
                    languageIndex = (languageIndex + 1) % 7;
                } else {
                    languageIndex--;
                    if (languageIndex < 0)
                        languageIndex = 6;
                }
                try {
                    languagePath = pathSuffix(languageCodes[languageIndex]);
                    // Cached credit lines are cleared so they are loaded again in the new
                    // language.
                    for (int j = creditLines.length - 1; j >= 0; j--)
                        creditLines[j] = null;

                    loadCreditTexts();
                    loadMenuTexts();
                    fillCreditLines();
                    // Texts held in fields are fetched again after fillCreditLines, since they still
                    // hold the old language.
                    subtitleText = GameCanvas.getText(Config.hintTextIds[subtitleHintIndex]);
                    hintText = GameCanvas.getText(249);
                    GameCanvas.getText(159);
                    loadDriverNames(false);
                } catch (Exception exception) {
                    new StringBuffer().append("[!!] cGame.Menu_updateOptions: ").append(exception);
                }
                break;

            default:
                break;
        }
        return true;
    }

    private static void drawLevelName() {
        GameCanvas.screenGraphics.setColor(16777215);
        fillClippedRect(0, 0, screenWidth, screenHeight);
        fonts[0].animation.setPalette(0);
        drawText(levelName, 0, 90, 124, 140, -1, 20, true);
    }

    private static void drawSubtitle() {
        if (needsLayout) {
            GameCanvas.screenGraphics.setColor(16777215);
            fillClippedRect(0, 0, screenWidth, screenHeight);
            needsLayout = false;
        }
        fonts[0].animation.setPalette(0);
        drawText(subtitleText, 0, 90, 124, 140, -1, 20, true);
    }

    private static void drawProgressBar(int centerX, int y, int value, int total) {
        // A negative value hides the bar. total must be non-zero.
        if (value >= 0) {
            int left = centerX - Config.barLength / 2;
            y--;
            // For example, with barLength 100, value 3 and total 4, 75 pixels are filled and 25
            // are left empty.
            int filled = value * Config.barLength / total;
            GameCanvas.screenGraphics.setColor(16747057);
            fillClippedRect(left, y, filled, 2);
            GameCanvas.screenGraphics.setColor(15132390);
            fillClippedRect(left + filled, y, Config.barLength - filled, 2);
            fonts[0].animation.setPalette(0);
            // The hint is not drawn while resumeTarget is 3.
            if (hintText != null && resumeTarget != 3) {
                drawString(hintText, 0, left, 190, 0);
            }
        }
    }

    // Opponents take their driver names and the player's car, a little slower toward the back of
    // the grid, and each keeps its own line across the road.
    private static void initOpponents() {
        int half = halfRoadWidth >> 2;
        for (int i = 0; i < actors.length; i++) {
            Racer r = actors[i];
            if (r == player) {
                continue;
            }
            r.name = driverNames[r.id];
            r.driverType = 1;
            r.topSpeed = player.topSpeed / 100 * (94 - (i >> 1) + GameCanvas.random(0, 5));
            r.speedSteps = player.speedSteps;
            r.handling = player.handling;
            r.mass = player.mass;
            r.applyStats(0, 0, 0, 0, 0);
            r.lineBias = GameCanvas.random(-half, half + 1);
        }
    }
}
