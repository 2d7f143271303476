// Data tables and gameplay, camera and timing constants of the game.
// Times are fixed seconds (12 bits), speeds fixed m/s (km/h * 10 / 36 << 12).
// Only literals here: GameScreen reads some of these while its own statics are set up.
final class GameData {

    /**
     * Holds constants and tables only; it is never instantiated.
     */
    private GameData() {
    }

    // Projection centre x, the middle of the 320 px view.
    static final int centerX = 160;
    // Origin of the speed lines, the centre of the 3-D view (55 + 147 / 2).
    static final int originY = 128;
    // Horizon (projection) y at race start and on the results screen; initial road mode.
    static final int horizonY = 128;
    // Horizon y of the finish camera.
    static final int cameraModeEnd = 128;
    // The 3-D view: x 0..320, y 55..202.
    static final int viewWidth = 320;
    /**
     * Keep viewBottom equal to 55 + viewHeight; all three are literals, so changing one does not
     * update the others.
     */
    static final int viewHeight = 147;
    /**
     * 55 + 147 = 202.
     */
    static final int viewBottom = 202;

    // Countdown: fly-by 3 s, settle 1 s, then 1 s per start light.
    static final int introDuration = 12288;
    /**
     * 4096 is one second in 12-bit fixed point, so introDuration 12288 is the 3 s fly-by.
     */
    static final int countdownDelay = 4096;
    /**
     * One second per start light.
     */
    static final int countdownStep = 4096;
    // Camera height over the road from the last start light on; the fly-in uses 345.
    static final int raceCameraHeight = 300;
    // Time after the player finishes before the results; the button game runs meanwhile.
    static final int finishDelay = 32768;
    // Speed the car is held at on the grid, and the jump-start threshold (10 km/h).
    static final int targetSpeed = 0;
    /**
     * 10 km/h: 10 * 10 / 36 = 2.78 m/s, and 2.78 << 12 = 11377. curveSpeedCap is worked the same
     * way: 150 km/h gives 170666.
     */
    static final int launchSpeed = 11377;
    // AI speed cap just before a curve (150 km/h).
    static final int curveSpeedCap = 170666;
    // The start lights drop 60 px per lightsDropTime (one second) while the second stage runs.
    static final int lightsDropTime = 4096;
    // Sets the fly-in speed: the camera passes the whole grid in (trackDepth >> 2) + 335, about
    // introDuration, and the grid rows are spaced by what it covers.
    static final int trackDepth = 49152;
    /**
     * 4096 is 1.0 in fixed point.
     */
    static final int baseMessageSpeed = 4096;
    // Camera x range over the lap (updateCamera).
    static final int screenMin = 0;
    /**
     * Both equal viewWidth, the full 320 px width.
     */
    static final int screenMax = 320;
    static final int screenLimit = 320;
    // Curve commentary starts after 10 segments.
    static final int commentDistance = 10240;
    // Scroll multipliers of the pit animations.
    static final int startSpeed = 1;
    /**
     * A multiplier of 1 leaves the scroll speed unchanged.
     */
    static final int endSpeed = 1;
    /**
     * Width in px; the second row offset, 20, is half of it.
     */
    static final int sparkColumnWidth = 40;

    // 9 tracks x 9: name id, info id, cell label id, "/3" entry, sprite 35 frame,
    // record holder (driver id), record minutes, seconds, milliseconds.
    static final int[] levelTable = {
        186, 200, 160, 0, 0, 2, 1, 20, 0,
        187, 201, 161, 1, 1, 3, 1, 23, 0,
        188, 202, 162, 2, 2, 4, 1, 26, 0,
        189, 203, 163, 3, 3, 5, 1, 29, 0,
        190, 204, 164, 4, 4, 6, 1, 32, 0,
        191, 205, 165, 5, 5, 7, 1, 35, 0,
        192, 206, 166, 6, 6, 8, 1, 38, 0,
        193, 207, 167, 7, 7, 9, 1, 41, 0,
        194, 208, 168, 8, 8, 11, 1, 44, 0
    };

    // 3 pilots x 13: name id, car type, portrait frame (sprite 40), emblem frame (sprite 34),
    // title id, info id, 7 unused. Pilot 1 drives type 2, a car that corners better; pilot 2
    // (quick race only) drives the special type 11.
    static final int[] pilotData = {
        253, 0, 0, 12, 196, 276, 0, 0, 0, 0, 0, 0, 0,
        254, 2, 1, 13, 197, 277, 0, 0, 0, 0, 0, 0, 0,
        275, 11, 2, 14, 198, 279, 0, 0, 0, 0, 0, 0, 0
    };

    // 22 drivers x 9: name id, team (car type), 7 unused. Drivers 0 and 1 are pilots 0 and 1.
    static final int[] entries = {
        253, 0, 0, 0, 0, 0, 0, 0, 0,
        254, 0, 0, 0, 0, 0, 0, 0, 0,
        255, 1, 0, 0, 0, 0, 0, 0, 0,
        256, 1, 0, 0, 0, 0, 0, 0, 0,
        257, 2, 0, 0, 0, 0, 0, 0, 0,
        258, 2, 0, 0, 0, 0, 0, 0, 0,
        259, 3, 0, 0, 0, 0, 0, 0, 0,
        260, 3, 0, 0, 0, 0, 0, 0, 0,
        261, 4, 0, 0, 0, 0, 0, 0, 0,
        262, 4, 0, 0, 0, 0, 0, 0, 0,
        263, 5, 0, 0, 0, 0, 0, 0, 0,
        264, 5, 0, 0, 0, 0, 0, 0, 0,
        265, 6, 0, 0, 0, 0, 0, 0, 0,
        266, 6, 0, 0, 0, 0, 0, 0, 0,
        267, 7, 0, 0, 0, 0, 0, 0, 0,
        268, 7, 0, 0, 0, 0, 0, 0, 0,
        269, 8, 0, 0, 0, 0, 0, 0, 0,
        270, 8, 0, 0, 0, 0, 0, 0, 0,
        271, 9, 0, 0, 0, 0, 0, 0, 0,
        272, 9, 0, 0, 0, 0, 0, 0, 0,
        273, 10, 0, 0, 0, 0, 0, 0, 0,
        274, 10, 0, 0, 0, 0, 0, 0, 0
    };

    // 12 car types x 6: "/2" entry, unused, scaled-frame slots of the side sprite
    // (only row 0 is read; same in every row), 2 unused.
    static final int[] carSpecs = {
        0, 0, 61, 62, 0, 0,
        1, 0, 61, 62, 0, 0,
        2, 0, 61, 62, 0, 0,
        3, 0, 61, 62, 0, 0,
        4, 0, 61, 62, 0, 0,
        5, 0, 61, 62, 0, 0,
        6, 0, 61, 62, 0, 0,
        7, 0, 61, 62, 0, 0,
        8, 0, 61, 62, 0, 0,
        9, 0, 61, 62, 0, 0,
        10, 0, 61, 62, 0, 0,
        11, 0, 61, 62, 0, 0
    };

    // Championship points for places 1..8.
    static final int[] racePoints = {10, 8, 6, 5, 4, 3, 2, 1};

    // Menu graph, one row per node: {state, 0, 0, target node of item 0, item 1, ...};
    // -1 goes back. Node 0 is the main menu with the extra item (ScreenMode active),
    // node 16 the main menu without it, node 5 the championship start.
    static final int[][] routeTable = {
        {12, 0, 0, 5, 1, 7, 8, 9, 10, 11, -1},
        {31, 0, 0, 2},
        {27, 0, 0, 3},
        {30, 0, 0, -1},
        {32, 0, 0, -1},
        {25, 0, 0, 6},
        {27, 0, 0, 4},
        {28, 0, 0, -1},
        {13, 0, 0, -1},
        {14, 0, 0, -1},
        {15, 0, 0, -1},
        {4, 0, 0, 12},
        {5, 0, 0, -1},
        {12, 0, 0, -1},
        {12, 0, 0, -1},
        {12, 0, 0, -1},
        {12, 0, 0, 5, 1, 7, 8, 9, 10, -1}
    };

    // Pit-stop buttons, 4 ints each: x, y on a 240x320 layout, state (0 idle, 1 target,
    // 2 hit, 3 wrong; written at run time), icon frame. A 3x3 keypad.
    static final int[] buttonLayout = {
        60, 200, 0, 0, 120, 200, 0, 1, 180, 200, 0, 2,
        60, 240, 0, 3, 120, 240, 0, 4, 180, 240, 0, 5,
        60, 280, 0, 6, 120, 280, 0, 7, 180, 280, 0, 8
    };
    // Key of each button: digits 1..9.
    static final int[] buttonKeys = {7, 8, 9, 10, 11, 12, 13, 14, 15};

    // Pit-stop lane steps: {sprite 36 sequence, start frame, end frame (-1 last), loop,
    // reverse, event}. Events 1 and 2 switch the car overlay (wheel off / on).
    static final int[][] stepDefs = {
        {0, 0, -1, 1, 0, 0},
        {1, 0, -1, 0, 0, 0},
        {1, 0, -1, 0, 1, 0},
        {2, 0, -1, 0, 0, 1},
        {2, 0, -1, 0, 1, 2}
    };
    // Patterns: 8 lanes each, a list of stepDefs rows; the last step of a lane loops or holds.
    static final int[][][] lanePatterns = {
        {{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}},
        {{3, 0}, {3, 0}, {3, 0}, {3, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 0}},
        {{4, 0}, {4, 0}, {4, 0}, {4, 0}, {2, 0}, {2, 0}, {2, 0}, {2, 0}}
    };
    // Pattern order. The game plays sequence 1; each right press moves one step, and the
    // 9th press runs past the end and finishes.
    static final int[][] patternSequences = {
        {0},
        {1, 2, 1, 2, 1, 2, 1, 2, 0}
    };

    // Sparks: count (5 rows of 14), row spacing, x offset per row.
    static final int[] sparkCounts = {70};
    /**
     * 70 sparks = 5 rows x 14; one entry each.
     */
    static final int[] sparkRowSpacing = {100};
    /**
     * Two row offsets, in px.
     */
    static final int[] sparkRowOffsets = {0, 20};
}
