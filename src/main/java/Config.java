// Screen layout and the text-id lists of the menus and the race.
// Ids are menu-pack ids, except pauseMenuItems (race pack). Times are fixed seconds.
final class Config {

    private Config() {
    }

    // Centre x of the loading bars, in the menus and before a race.
    static final int raceBarX = 160;
    /**
     * Same as raceBarX, so both loading bars share one centre.
     */
    static final int menuBarX = 160;
    static final int barLength = 140;
    // Dialog title x, and centre of the cockpit overlay.
    static final int centerX = 160;
    static final int centerY = 180;
    // Cockpit wheels and body x.
    static final int carX = 160;
    // Highlight bar x of the language, sound, pilot and car menus.
    static final int menuCursorX = 160;
    static final int soundMenuX = 160;
    static final int pilotMenuX = 160;
    static final int carMenuX = 160;
    static final int soundItemSpacing = 11;
    // "Press start" line; the copyright goes 20 px lower.
    static final int pressStartY = 195;
    // Main menu slide-in distance, shrunk by 2/3 each frame.
    static final int menuSlideDistance = 30;
    // x of the track map on the car menu.
    static final int trackMapX = 202;
    // Wrap width of the pilot texts at x 156.
    static final int descriptionWidth = 150;
    // Wrap width of the season result text.
    static final int seasonTextWidth = 240;
    // Height of the scrolling text buffer (rows of 12 px).
    static final int textBufferHeight = 216;
    static final int scrollPadding = 7;
    // Track map scale, numerator / denominator.
    static final int scaleNumerator = 1;
    /**
     * A ratio of 1/1 leaves the track map scale as it is.
     */
    static final int scaleDenominator = 1;
    // Track map: camera distance 220 and scale 96 (fixed), tilt in degrees.
    static final int radarDistance = 901120;
    static final int radarScale = 393216;
    static final int radarTilt = 30;

    // Race banner: show time, cooldown between messages, widths. It is drawn only on a layout
    // frame, so it starts at full width.
    static final int messageTime = 12288;
    static final int messageCooldown = 20480;
    static final int bannerWidth = 320;
    static final int messageMaxWidth = 320;
    /**
     * Equal to bannerWidth, which gives the full-width start described above.
     */
    static final int messageStartWidth = 320;
    static final int messageTextWidth = 224;
    // Rev gauge full value (100).
    static final int maxRevs = 409600;

    // Tyre heat colours: [4] cold ... [1] above 1/2; [0] unused.
    static final int[] heatColors = {0xFF0000, 0xFFFF00, 0x00FF00, 0x00FFFF, 0x0000FF};
    // Wheel indicators {x, y, w, h} relative to (179, 202); alt is for car type 11.
    static final int[][] indicatorRects = {{2, 2, 4, 5}, {18, 2, 4, 5}, {2, 12, 4, 6}, {18, 12, 4, 6}};
    /**
     * These are the same values as indicatorRects, so both car types share one layout.
     */
    static final int[][] altIndicatorRects = {{2, 2, 4, 5}, {18, 2, 4, 5}, {2, 12, 4, 6}, {18, 12, 4, 6}};

    // Loading hints, picked at random (at least 3).
    static final int[] hintTextIds = {233, 234, 235, 236, 237, 238, 239, 240, 241, 242};
    // Sound question: NO, YES.
    static final int[] soundOptionIds = {3, 4};
    // Main menus: championship, quick race, records, options, help, credits, [extra,] exit.
    // The last item is always exit; the others follow routeTable node 16 or node 0.
    static final int[] defaultMenu = {129, 130, 131, 132, 133, 134, 135};
    /**
     * Each mode menu is defaultMenu with one more id (136, 137 or 138) placed before exit 135.
     */
    static final int[] modeZeroMenu = {129, 130, 131, 132, 133, 134, 136, 135};
    static final int[] modeOneMenu = {129, 130, 131, 132, 133, 134, 137, 135};
    static final int[] modeTwoMenu = {129, 130, 131, 132, 133, 134, 138, 135};
    // Pause menu (race pack): resume, restart, sound, music, help, quit to menu, exit.
    static final int[] pauseMenuItems = {1, 3, 4, 5, 2, 6, 7};
    // Season screen: start race, setup, quit championship.
    static final int[] seasonOptions = {151, 154, 155};
    // Modes, and the lap count of each mode (texts that parse as ints).
    static final int[] modeTexts = {144, 145, 146};
    /**
     * Parallel to modeTexts: entry i is the lap count text of mode i.
     */
    static final int[] lapCountTexts = {156, 157, 158};
    // Car setup rows, and the 3 value texts of each setting (row 3 is for car type 11).
    static final int[] rowNames = {210, 212, 209};
    /**
     * Four rows against three rowNames; the fourth is the car type 11 row.
     */
    static final int[][] optionValues = {
        {213, 214, 215}, {216, 217, 218}, {219, 220, 221}, {222, 223, 224}
    };
    // Options: sound, vibration, units, language, reset records.
    static final int[] optionItems = {14, 16, 17, 18, 19};
    // Help topics and their texts.
    static final int[] helpTopicIds = {20, 21, 22, 23, 24};
    /**
     * Parallel to helpTopicIds: entry i is the text of topic i.
     */
    static final int[] helpTextIds = {25, 26, 27, 28, 29};
    // Credit slots with no blank line after them.
    static final int[] skipRows = {9, 11, 13, 15, 21, 25, 28, 30, 32, 34, 36, 38, 40, 61, 63};
}
