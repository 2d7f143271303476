import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Per-frame update of the game's state machine: start-up screens, menus, loading and the race.
public final class GameScreen extends GameCanvas {

    static Graphics graphics = null;
    static Graphics backBuffer;
    static Image backgroundImage;
    static int currentStage = 0;
    static int[] cachedLevelData = null;
    static boolean multiPlayer;
    static int cost;
    static int pendingMessage;
    static int gameMode;
    static boolean soundOn;
    static int stateValue;
    static int[] menuBounds;
    static boolean blinking;
    static boolean hasProfile;
    static byte[] keyCodes;
    static String[] menuLabels;
    static String currentLabel;
    public static boolean debugMode;
    static int animTick;
    static int lastKey;
    static int jumpPoints;
    static int savedState;
    static int lastEvent;
    static boolean needsLayout;
    static boolean stateEntered;
    static int delta;
    static int languageIndex;
    static int scrollX;
    static Image arrowImage;
    static int rowCount;
    static String hintText;
    static String subtitleText;
    static String levelName;
    static int excludedIndexA, excludedIndexB;
    static int[] itemStates;
    static boolean canSelect;
    static boolean[] dirtyFlags;
    static int displayValue;
    static int currentNode;
    static byte[] flagBytes;
    static int humanSide;
    static int raceTime;
    static short[] glyphBuffer;
    static boolean bonusActive;
    static int barHeight, barWidth;
    static int cellHeight;
    static int flagCount;
    static boolean dialogOpen;
    static int bonusFrame;
    static int cursorX, cursorX2, cursorY;
    static boolean soundEnabled;
    static int bestLap;
    static String[] carNames;
    static int[] cardBuf;
    static int cameraX, cursorA, bottomBound;
    static int currentLevel;
    static boolean confirmPending;
    static int carCount;
    static int cursorY2;
    static int dragOffset;
    static int raceFlags;
    static Sprite[] sprites;
    static int cursorIndex;
    static int accumulator;
    static int bufferWidth, bufferHeight;
    static int hudPosition, hudGear;
    static Sprite[] buttons;
    static int menuOffsetA, menuOffsetB;
    static String[] creditLines;
    static int creditLine, lastScrollIndex;
    static boolean carSelected;
    static int cameraAngle, dialogY, trackOffset, carOffset, lastScrollX, lastScrollY, segmentIndex, segmentFrac;
    static int heightValue, attemptCount, keyCount, offsetY, offsetX, hudValue, hudLimit, bgShift, colorDim;
    static int segmentCount;
    static int[] curveTable, cosTable;
    static boolean finished;
    static int[] curveTable2;
    static int curveStep, scrollOffset, heading, driftFactor, angleScale, brakeTimer, cameraX3, bumpHeight, brakeStep,
            brakeLimit, backColor;
    private static String currentCarName;
    static Racer player;
    static Racer[] actors;
    static int pageCount, pageSize;
    static boolean hasSelection;
    static int itemSpacing, lineHeight, positionYTarget;
    static int cameraPosition, cameraSpeed;
    static int frameCounterTotal;
    static int[] lapTimes;
    static int difficulty;
    static int screenWidth, screenHeight, barHeight2, barWidth2, bottomY, layoutY;
    static boolean inCarSelect;
    static int eventFlags, eventCooldown;
    static int cursor, iconBase, layoutX, steerRight;
    private static int sliderFrame;

    private void runStateMachine() throws Exception {
        try {

            beginFrame();
            System.out.println("width = " + getWidth() + "height = " + getHeight());

            if (GameCanvas.repaintAll) {
                // After an interruption, elapsed time means nothing, so a nominal step derived
                // from frameInterval is used and a full redraw is forced.
                delta = (GameCanvas.frameInterval / 12);
                needsLayout = true;
            } else {
                delta = limitDelta(GameCanvas.elapsedTime);
            }

            // From state 35 on, an interruption or the pause key opens the pause menu
            if ((animTick >= 35 && (GameCanvas.repaintAll || GameCanvas.isKeyPressed(18)))) {
                if (soundEnabled) {
                    Navigator.stopSound();
                }
                savedState = animTick;
                setState(21);

                GameCanvas.resetKeys();
            }

            System.out.println("****translating***********");
            screenGraphics.translate(0, 0);
            switch (animTick) {
                case -1:
                    GameCanvas.quit();
                    break;
                // Shutdown runs over three frames: blank the screen, save settings, then quit
                // through state -1.
                case 0:

                    if (lastEvent == 0) {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        lastEvent++;
                    } else if (lastEvent == 1) {
                        saveSettings();
                        lastEvent++;
                    } else {
                        setState(-1);
                    }
                    break;
                case 1:

                    screenGraphics.setColor(0);
                    fillClippedRect(0, 0, screenWidth, screenHeight);

                    if (lastEvent == 0) {
                        ScreenMode.init(GloftFFER.instance, GloftFFER.display, 320, 222);
                        System.out.println("*********" + ScreenMode.isActive());
                    } else if (lastEvent == 1) {

                        GameCanvas.setEncoding("UTF-8");
                        keyCodes = new byte[]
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
                        GameCanvas.loadPack("/8");
                        loadSprite(34, false);
                        sprites[34].image.loadRegion(0, 0, -1, -1);
                        (sprites[34]).buildFrame(1, 30);
                        (sprites[34]).buildFrame(1, 32);
                        (sprites[34]).buildFrame(1, 33);
                        GameCanvas.clearCache();
                        GameCanvas.releasePack();
                        setState(2);
                        // lastEvent is set to 3 and then incremented to 4, so state 2 starts with
                        // a nonzero counter. Its first-frame branch is therefore skipped.
                        lastEvent = 3;
                    }
                    lastEvent++;
                    break;

                case 2:

                    if (GameCanvas.repaintAll) {
                        screenGraphics.setColor(0x00FFFFFF);
                        fillClippedRect(0, 0, screenWidth, screenHeight);
                    }


                    if (lastEvent == 0) {
                        screenGraphics.setColor(0x00FFFFFF);
                        fillClippedRect(0, 0, screenWidth, screenHeight);
                        lastEvent++;
                        scrollX = 0;
                    }

                    System.out.println("************loading logo...........");
                    scrollX += delta;

                    screenGraphics.setColor(0x00FFFFFF);
                    fillClippedRect(0, 0, screenWidth, screenHeight);
                    (sprites[34]).image.paintFrame(screenGraphics, 8, 0, 0, 0);

                    runStateStep();
                    break;

                case 3:
                    if (GameCanvas.repaintAll || needsLayout) {
                        needsLayout = false;
                        scrollX = 3000;
                    }

                    screenGraphics.setColor(0x00FFFFFF);
                    fillClippedRect(0, 0, screenWidth, screenHeight);

                    buttons[0].image.setPalette(0x00);
                    drawWrappedText("\u00a9 2008 ACME GAMES. ALL RIGHTS RESERVED. ACME GAMES AND THE ACME GAMES LOGO ARE TRADEMARKS OF ACME GAMES IN THE US AND/OR OTHER COUNTRIES.",
                            0, 65, 23, 210, -1, 20, true);
                    drawWrappedText("PRODUCED UNDER LICENSE OF VELOCE AUTO. VELOCE, THE PRANCING HORSE DEVICE, ALL ASSOCIATED LOGOS AND DISTINCTIVE DESIGNS ARE PROPERTY OF VELOCE AUTO. THE BODY DESIGNS OF THE VELOCE CARS ARE PROTECTED AS VELOCE PROPERTY UNDER DESIGN, TRADEMARK AND TRADE DRESS REGULATIONS.",
                            0, 65, 112, 210, -1, 20, true);

                    (sprites[34]).drawFrame(screenGraphics, 34, screenWidth >> 1,
                            75);

                    if (scrollX <= 0) {
                        if (!hasProfile) {
                            setState(8);
                        } else {
                            setState(9);
                        }

                    }

                    scrollX -= GameCanvas.elapsedTime;
                    break;

                case 4:
                    if (ScreenMode.isActive()) {

                        backgroundImage = null;
                        backBuffer = null;

                        String sNextScreen = GameCanvas.getString(139);

                        int iController = 0;
                        // A track index is redrawn until it differs from both excluded indices.
                        // This never ends if the track list offers no other index.
                        while (true) {

                            iController = GameCanvas.random(0, Config.trackNameIds.length);
                            if (iController != excludedIndexA && iController != excludedIndexB) {
                                break;
                            }
                        }

                        excludedIndexB = iController;
                        levelName = GameCanvas.getString(Config.trackNameIds[excludedIndexB]);
                        unloadLevel();

                        initTrack();
                        blinking = false;
                        saveSettings();

                        // The table maps key index to the screen code passed to processKey, and
                        // has one entry per key checked in state 5.
                        cachedLevelData = new int[]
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
                        ScreenMode.show(sNextScreen, languageIndex);
                        moveToNode(0, false);

                    }
                    break;

                case 5:
                    if (ScreenMode.isActive()) {

                        int iNextScreen = 0;

                        // When several keys are down, the highest index wins.
                        for (int i = 0; i != cachedLevelData.length; i++) {
                            if (GameCanvas.isKeyDown(i)) {
                                iNextScreen = cachedLevelData[i];
                                GameCanvas.releaseKey(i);
                            }
                        }

                        if (GameCanvas.isKeyDown(18)) {
                            iNextScreen = 25;
                            // Key 18 also releases key 5, so the same press is not read again as a
                            // select.
                            GameCanvas.releaseKey(5);
                            GameCanvas.releaseKey(18);
                        } else if (GameCanvas.isKeyDown(19)) {
                            iNextScreen = 26;
                            GameCanvas.releaseKey(19);
                        }

                        ScreenMode.paint(screenGraphics);
                        if (ScreenMode.processKey(iNextScreen)) {
                            drawMenuScreen();

                            changeState(6, 12);
                        }


                    }
                    break;

                case 6:
                    // cursor values below 3 are frames that only draw; 3 unloads resources; above
                    // 3, the menu loader steps until menuLoadStep reports it is done.
                    if (cursor < 3) {
                        menuOffsetB = 0;
                        menuOffsetA = 0;
                        if (lastKey == 2) {
                            screenGraphics.setColor(0x00FFFFFF);
                            fillClippedRect(0, 0, screenWidth, screenHeight);
                            (sprites[34]).image.paintFrame(screenGraphics, 8, 0, 0, 0);
                            drawProgressBar(Config.menuBarX, 186, menuOffsetA, 34);
                        } else {

                            drawMenuScreen();
                            drawProgressBar(Config.menuBarX, 186, menuOffsetA, 34);
                        }
                    } else if (cursor == 3) {
                        unloadState(6);
                        GameCanvas.clearCache();
                        unloadLevel();
                        if (lastKey != 2) {
                            prepareScreen();
                        }
                    } else {
                        if (stateEntered) {
                            menuOffsetA = 0;
                            menuOffsetB = 0;
                            if (lastKey == 5) {
                                drawMenuScreen();
                                prepareScreen();
                            }
                        }

                        if (needsLayout) {
                            if (lastKey == 2) {
                                screenGraphics.setColor(0x00FFFFFF);
                                fillClippedRect(0, 0, screenWidth, screenHeight);
                                (sprites[34]).drawFrame(screenGraphics, 8, 0, 0);
                            } else {
                                needsLayout = false;

                                drawMenuScreen();

                            }
                        }

                        drawProgressBar(Config.menuBarX, 186, menuOffsetA, 34);

                        if (menuLoadStep()) {
                            if (jumpPoints != 16 && jumpPoints != 9 &&
                                    jumpPoints != 13 && jumpPoints != 34 &&
                                    soundEnabled) {
                                Navigator.playSound(8, 1, 7);
                            }

                            if (jumpPoints != 9) {
                                canSelect = true;
                            }

                            resumeState();
                        }
                    }
                    break;
                case 7:

                    backgroundImage = null;
                    backBuffer = null;
                    drawLoadingScreen();
                    if (lastEvent == 0) {
                        int iController = 0;
                        while (true) {

                            iController = GameCanvas.random(0, Config.trackNameIds.length);
                            if (iController != excludedIndexA && iController != excludedIndexB) {
                                break;
                            }
                        }

                        excludedIndexB = iController;

                        levelName = GameCanvas.getString(Config.trackNameIds[excludedIndexB]);
                    }
                    if (lastEvent == 1) {

                        unloadLevel();
                        initTrack();
                        resumeState();
                    } else {
                        lastEvent++;
                    }
                    break;

                case 8:
                {
                    String[] menuItems = menuLabels;

                    if (needsLayout) {
                        needsLayout = false;
                        itemStates[0] = 0;
                    }
                    if (handleKey(0, menuItems.length, true, true)) {
                        languageIndex = itemStates[0];


                        currentLabel = languageName(keyCodes[languageIndex]);

                        // Cached credit lines are cleared so they are rebuilt in the newly chosen
                        // language.
                        for (int i = creditLines.length - 1; i >= 0; i--) {
                            creditLines[i] = null;
                        }
                        loadMenuLabels();


                        playMusic();
                        clearGameData();
                        subtitleText = GameCanvas.getString(Config.trackNameIds[excludedIndexA]);
                        hintText = GameCanvas.getString(249);
                        GameCanvas.getString(159);

                        loadTrackNames(false);

                        hasProfile = true;

                        saveSettings();
                        setState(9);

                        return;
                    }

                    screenGraphics.setColor(0x00FFFFFF);
                    fillClippedRect(0, 0, screenWidth, screenHeight);
                    (sprites[34]).image.paintFrame(screenGraphics, 7, 0, 0, 0);

                    drawSoftKeys(2);

                    buttons[0].image.setPalette(0x00);


                    drawString(GameCanvas.getString(7), 0, 47, 125, 20);


                    drawFrame(Config.menuCursorX,
                            142 + (arrowImage.getHeight() >> 1)
                            + (itemStates[0] * (1 + buttons[0].image.lineHeight)),
                            true);

                    int y = 142;
                    for (int i = 0; i < menuItems.length; i++) {
                        drawMenuItem(menuItems[i], null, y, 152, i == itemStates[0], false);
                        y += ((i == itemStates[0] ? 3 : 1) + buttons[0].image.lineHeight);
                    }
                    break;
                }

                case 9:
                    if (needsLayout) {
                        needsLayout = false;
                        itemStates[0] = 0;
                        setPosition(Config.soundMenuX, 166);
                        buttons[0].image.setPalette(0x00);
                    }

                    // Draw cursor
                    moveCursor(
                            cursorX2,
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
                    (sprites[34]).image.paintFrame(screenGraphics, 7, 0, 0, 0);

                    buttons[0].image.setPalette(0x00);

                    // Draw menu heading

                    drawString(GameCanvas.getString(2), 0, 47, 139, 20);

                    // Draw menu items
                    drawItemList(Config.soundOptionIds, itemStates[0], 166, Config.soundItemSpacing);

                    drawSoftKeys(2);
                    break;

                case 10:
                {

                    if (GameCanvas.repaintAll || needsLayout) {
                        needsLayout = false;
                        // The quote screen gives up to 6000 ms of elapsed time, or a key press,
                        // before moving to state 11.
                        scrollX = 6000;
                    }

                    screenGraphics.setColor(0x00FFFFFF);
                    fillClippedRect(0, 0, screenWidth, screenHeight);
                    drawSoftKeys(2);

                    ChunkImage font;
                    (font = buttons[0].image).setPalette(0x00);
                    drawString("\"", 0, 94 - font.glyphWidth, 144, 24);

                    // Draw quote
                    String quote;
                    drawWrappedText(quote = GameCanvas.getString(280), 0, 94, 144, 135, -1, 20, true);
                    font.layoutText(quote);

                    // glyphBuffer[0] holds the number of laid-out lines, and the entry at twice
                    // that index gives the width of the last line. The closing quote is placed
                    // after it.
                    int a_h = 94
                            + glyphBuffer[glyphBuffer[0] * 2];
                    int paintTop_ = 144
                            + (glyphBuffer[0] - 1) *
                            (font.lineHeight + font.lineSpacing);
                    // Closing quote after the last line
                    drawString("\"", 0,
                            a_h, paintTop_, 20);

                    int authorY = paintTop_
                            + (font.lineHeight + (font.lineSpacing << 1));
                    buttons[0].image.setPalette(0x00);
                    drawString("- MARCO VELOCE", 0,
                            229, authorY, 24);


                    // Handle selection
                    if (scrollX <= 0 || handleKey(0, 1, true, true)) {
                        setState(11);
                        if (soundEnabled) {
                            Navigator.playSound(8, 1, 7);
                        }
                    }
                    scrollX -= GameCanvas.elapsedTime;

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
                    (sprites[34]).image.paintFrame(screenGraphics, 6,
                            0, 0, 0);

                    // The prompt blinks with a two-second period, shown during the second half of
                    // each period.
                    if ((GameCanvas.currentTime % 2000) > 1000) {
                        buttons[0].image.setPalette(0x01);
                        int xO_070 = screenWidth >> 1,
                                yO_073 = Config.pressStartY;
                        drawString(GameCanvas.getString(0), 0, xO_070, yO_073, 33);
                    }
                    drawString("\u00a9 2008 ACME GAMES", 0,
                            screenWidth >> 1, Config.pressStartY + 20, 33);
                    break;
                }

                case 12:
                {

                    if ((needsLayout || GameCanvas.repaintAll) && (lastKey == 11 || lastKey == 6) &&
                            lastEvent != 1001 &&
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

                        if (stateEntered) {
                            if (ScreenMode.isActive()) {
                                startLevel(0);
                            } else {
                                startLevel(16);
                            }
                            itemStates[0] = 0;
                            rowCount = Config.menuSlideDistance;
                            setPosition(screenWidth >> 1, 122);
                        }
                        if (dirtyFlags[0]) {
                            rowCount = 0;
                        }
                        // The slide-in distance shrinks to two thirds each frame until integer
                        // division reaches 0, e.g. 30, 20, 13, 8, 5, 3, 2, 1, 0.
                        rowCount = rowCount * 2 / 3;
                        if (rowCount <= 0) {
                            needsLayout = false;
                            dirtyFlags[0] = false;
                        }

                        buttons[0].image.setPalette(0x00);

                        if (needsLayout) {
                            showOption(128, false);

                            (sprites[34]).image.setPalette(0x01);

                            (sprites[34]).image.paintFrame(screenGraphics, 33, 0, 0, 0);

                            (sprites[34]).image.setPalette(0x00);
                            (sprites[34]).image.paintFrame(screenGraphics, 4, 0, 0,
                                    0);

                            (sprites[34]).drawFrame(screenGraphics, 5, 0,
                                    0);
                        }

                        popGraphics();

                        needsLayout = false;
                    }

                    drawBackground();

                    drawItemList(
                            items,
                            itemStates[0],
                            130, 11);

                    // lastEvent 1001 is the exit confirmation and 1002 a pending message dialog.
                    // Both take over the menu until they are answered.
                    if (lastEvent == 1001) {
                        // Exit confirmation
                        if (soundEnabled) {
                            Navigator.stopSound();
                        }

                        if (GameCanvas.repaintAll) {
                            itemStates[1] = 0;
                        }

                        Navigator.stopAll();
                        if (drawOptionDialog(1, 1, 4, 3, true)) {
                            // Check response
                            if (itemStates[1] == 1) {
                                setState(0);
                                break;
                            }
                            lastEvent = 0;
                            itemStates[0] = 0;
                        }
                        break;
                    }

                    if (lastEvent == 1002) {
                        needsLayout = true;

                        if (drawConfirmDialog(
                                menuBounds[0],
                                menuBounds[1], true)) {
                            gameMode = -1;
                            lastEvent = 0;
                        }
                        break;
                    }

                    if (6 < items.length) {
                        // Scroll arrows
                        (sprites[19]).image.paintAnimFrame(screenGraphics,
                                3, ((GameCanvas.frameCount % 4) > 1 ? 0 : 1), screenWidth
                                >> 1, 123, 2);
                        (sprites[19]).image.paintAnimFrame(screenGraphics,
                                3, ((GameCanvas.frameCount % 4) > 1 ? 0 : 1), screenWidth
                                >> 1, 198, 0);
                    }



                    drawSoftKeys(2);

                    animateCursor();

                    if (pendingMessage != 0) {
                        menuBounds[0] = 3;

                        switch (pendingMessage) {
                            case 1:
                                menuBounds[1] = 228;
                                break;
                            case 2:
                                menuBounds[1] = 227;
                                break;
                            case 3:
                                menuBounds[1] = 229;
                                break;
                            default:
                                break;
                        }
                        pendingMessage = 0;
                        lastEvent = 1002;
                    }

                    if (handleKey(0, items.length, true, true)) {
                        // The last menu item is always exit; all other items lead to submenus
                        // through moveToNode.
                        if (itemStates[0] == items.length - 1) {
                            lastEvent = 1001;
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

                updateMenu();
                break;

                case 15:

                drawCreditsScroll();
                break;

                case 16:

                drawRaceResults();
                break;

                case 17:

                carSelected = false;
                flagBytes[2] = 0;
                needsLayout = false;
                drawLoadingScreen();
                menuOffsetB = menuOffsetA = 0;
                setState(18);
                break;

                case 18:
                if (cursor < 3) {
                    menuOffsetA = menuOffsetB = 0;
                    drawLoadingScreen();
                    drawProgressBar(Config.raceBarX, 186, menuOffsetA, 32);
                } else if (cursor == 3) {
                    GameCanvas.releasePack();
                    menuOffsetB = menuOffsetA = 0;
                    GameCanvas.clearCache();
                    resetRaceData();
                } else {
                    // Race resources load one step per frame, so the loading screen keeps
                    // redrawing between the steps.
                    if (lastEvent == 0) {

                        if (menuOffsetB == 0) {
                            GameCanvas.loadPack("/5");
                            menuOffsetB++;
                        } else if (menuOffsetB == 1) {
                            menuOffsetB++;
                        } else if (menuOffsetB == 2) {
                            menuOffsetB++;
                        } else if (menuOffsetB == 3) {
                            lastEvent++;
                            menuOffsetB = 0;
                        }
                        needsLayout = false;
                        drawLoadingScreen();
                        break;
                    }
                    if (needsLayout) {
                        menuOffsetB = menuOffsetA = 0;
                        needsLayout = false;
                    }
                    drawProgressBar(Config.raceBarX, 186, menuOffsetA, 35);
                    if (raceLoadStep()) {
                        openResults();
                    }
                }
                break;

                case 19:


                if (lastEvent == 0) {
                    resetRaceData();
                    prepareScreen();
                }

                drawMenuScreen();
                if (lastEvent == 0) {
                    drawProgressBar(Config.raceBarX, 186, 0, 28);
                }

                if (needsLayout) {
                    needsLayout = false;
                } else if (lastEvent == 1) {
                    drawProgressBar(Config.raceBarX, 186, 0, 28);
                    if (multiPlayer) {
                        changeState(6, 12);
                        break;
                    }
                    // After a race, the next state depends on the game type: multiplayer or
                    // lastKey 22 go back to the main menu, and a pending confirmation goes to
                    // state 34.
                    if (lastKey == 22) {
                        changeState(6, 12);
                        break;
                    } else if (confirmPending) {
                        confirmPending = false;
                        changeState(6, 34);
                        break;
                    }
                    changeState(6, 25);
                    startLevel(5);
                    break;

                } else {
                    lastEvent++;
                }

                break;

                case 20:
                setState(savedState);
                if (savedState != 35 &&
                        soundEnabled) {
                    Navigator.playSound(currentStage, -1, 0);
                }
                    needsLayout = true;
                inCarSelect = true;

                break;

                case 21:
                {

                if (needsLayout || cursor < 3) {
                    screenGraphics.setColor(backColor);
                    fillClippedRect(0, 0, barWidth2, barHeight2);
                    screenGraphics.setColor(colorDim);
                    fillClippedRect(0, bottomY, barWidth2, screenHeight -
                            bottomY);
                        drawTrailEdge ();
                        drawHudBar();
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
                int xS_229 = screenWidth >> 1,
                        yS_22b = ((screenHeight - menuHeight) >> 1) + 12 + 1;
                if (dirtyFlags[0]) {
                        moveCursor(xS_229,
                                yS_22b + (itemStates[0] * 13)
                                - 1);
                    dirtyFlags[0] = false;
                }
                drawSelectorRegion( cursorX2, cursorY,
                        true);


                for (int i = 0; i < Config.pauseMenuItems.length; i++) {
                    buttons[0].image.setPalette(0x00);
                    if (i == itemStates[0]) {
                        buttons[0].image.setPalette(0x01);
                    }
                    int suffixId = -1;
                    if (i == 2) {
                        suffixId = (soundEnabled ? 10 : 9);
                    } else if (i == 3) {
                        suffixId = (soundOn ? 10 : 9);
                    }

                    if (suffixId == -1) {
                        int textAttribute_22c = Config.pauseMenuItems[i];

                        drawString(GameCanvas.getString(textAttribute_22c),
                                0,
                                xS_229,
                                yS_22b + (13 * i) + 1,
                                3);
                    } else {
                        drawString(GameCanvas.getString(Config.pauseMenuItems[i])
                                + GameCanvas.getString(suffixId),
                                0,
                                xS_229, yS_22b + (13 * i)
                                + 1, 3);
                    }
                }
                // Item 0 (resume) leaves canSelect false while it is highlighted.
                canSelect = itemStates[0] != 0;

                // Handle sound options
                if (itemStates[0] == 2) {
                    dirtyFlags[0] = toggleSetting(
                            0);
                } else if (itemStates[0] == 3) {
                    dirtyFlags[0] = toggleSetting(1);
                }

                // Key 19 resumes the race at once, without going through the menu.
                if (GameCanvas.isKeyPressed(19)) {
                    setState(20);
                    if (savedState != 35) {
                        Navigator.playSound(currentStage, -1, 0);
                    }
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
                if (needsLayout || GameCanvas.repaintAll || cursor < 3) {
                    screenGraphics.setColor(backColor);
                    fillClippedRect(0, 0, barWidth2, barHeight2);
                    screenGraphics.setColor(colorDim);
                    fillClippedRect(0, screenHeight - 20, barWidth2, 20);
                    itemStates[1] = 0;
                        drawTrailEdge ();
                        drawHudBar();
                }

                if( drawOptionDialog(
                        1,
                        11,
                        13,
                        12,
                        false) ) {
                    // Handle response
                    if (itemStates[1] == 1) {
                        canSelect = true;

                        dialogOpen = false;

                        if (itemStates[0] == 5) {
                            // A random number is drawn here and its result is not used, which
                            // moves the random sequence on before the restart.
                            GameCanvas.random(0, 1);
                            setState(19);
                        } else if (itemStates[0] == 6) {
                            setState(0);
                        } else if (itemStates[0] == 1) {
                            openResults();
                        }
                    } else {
                        setState(21);
                    }
                }
                break;

                case 23:
                if (needsLayout || cursor < 3) {
                    screenGraphics.setColor(backColor);
                    fillClippedRect(0, 0, barWidth2, barHeight2);
                    screenGraphics.setColor(colorDim);
                    fillClippedRect(0, bottomY, barWidth2, screenHeight -
                            bottomY);
                        drawTrailEdge ();
                    }

                    if( drawOptionDialog(
                            1,
                            18,
                            13,
                            12,
                            true) ) {
                        if (itemStates[1] == 1) {
                            canSelect = true;
                            openResults();
                        } else {
                            setState(19);
                        }
                    }
                break;

                case 24:

                if (needsLayout || cursor < 3) {
                    screenGraphics.setColor(backColor);
                    fillClippedRect(0, 0, barWidth2, barHeight2);
                    screenGraphics.setColor(colorDim);
                    fillClippedRect(0, bottomY, barWidth2, screenHeight -
                            bottomY);
                    drawTrailEdge ();
                    drawHudBar();
                    drawSoftKeys(1);
                    int xS_239 = (screenWidth >> 1) - 73,
                            yS_23b = (screenHeight >> 1) - 56;
                    drawPanel( xS_239, yS_23b, 146, 100, 12, 2, 0, 1, 2);
                    yS_23b += 62;

                    buttons[0].image.setPalette(0x00);
                    int xS_240 = (screenWidth >> 1);
                    drawWrappedText(GameCanvas.getString(15), 0,
                            xS_240, yS_23b, 146, -1,
                            3, true);

                    itemStates[0] = 0;
                    needsLayout = false;
                }

                drawSoftKeys(1);

                if (GameCanvas.isKeyPressed(19)) {
                    closeDialog();
                }
                break;

                case 25:
                multiPlayer = false;
                carCount = 0;
                cursorY2 = 0;
                dragOffset = 0;
                moveToNode(0, false);
                break;

                case 27:
                if (!multiPlayer && cursorA != -1
                        && currentLevel < 9
                        ) {
                    flagBytes[0] = (byte) cursorA;
                    currentCarName = carNames[cursorA];

                    humanSide = bottomBound;
                    cost = Integer.parseInt(GameCanvas.getString(
                            Config.lapCountIds[
                            bottomBound]));
                    moveToNode(0, false);
                } else {
                    updatePilotMenu();
                }
                break;

                case 28:

                drawCarMenu();
                break;

                case 29:
                {

                if (needsLayout) {
                    (sprites[34]).image.paintAnimFrame(screenGraphics, 1,
                            sliderFrame, 0, 0, 0);
                }

                if (GameCanvas.repaintAll) {
                    itemStates[1] = 0;
                }


                drawBackground();

                drawRadarFill(currentLevel, 203, 74, GameCanvas.toFixed(220),
                        GameCanvas.toFixed(96),
                        GameCanvas.toFixed(96), 13421772, false);

                drawRadarFill(currentLevel, 202, 68, GameCanvas.toFixed(220),
                        GameCanvas.toFixed(96),
                        GameCanvas.toFixed(96), 5329233, true);

                drawRadarFill(currentLevel, 202, 66, GameCanvas.toFixed(220),
                        GameCanvas.toFixed(96),
                        GameCanvas.toFixed(96), 13520977, true);

                drawFrame((screenWidth >> 1) - 0,
                        164 + (itemStates[0] * (1 + buttons[0].image.lineHeight)),
                        false);

                int y = 164;
                for (int i = 0; i < Config.confirmMenuItems.length; i++) {
                    drawMenuEntry(Config.confirmMenuItems[i],
                            -1,
                            y, 152, i == itemStates[0],
                            false);
                    y += ((i == itemStates[0] ? 3 : 1) + buttons[0].image.lineHeight);
                }

                if(drawOptionDialog(
                        1,
                        183,
                        184,
                        185,
                        true)) {
                    if (itemStates[1] == 1) {
                        updateMenu2();
                        if (ScreenMode.isActive()) {
                            startLevel(0);
                        } else {
                            startLevel(16);
                        }

                        setState(12);
                    } else {
                        closeDialog();
                    }
                }
                break;
                }

                case 30:
                updateStandings();
                break;

                case 31:
                multiPlayer = true;
                moveToNode(0, false);
                break;

                case 32:
                resetChampionship();
                break;

                case 33:
                drawChampionshipScreen();
                break;

                case 34:
                drawResultsScreen();
                break;


                case 35:
                {
                // pageSize is the countdown stage, and pageCount the time accumulated within it.
                if (pageSize >= 0x01) {
                    pageCount += delta;
                }

                int P122_Y = -1;

                switch (pageSize) {
                    case 0x00:
                    {
                        pageCount = 0;
                        player.animIndex = 0;
                        bonusActive = false;

                        pageSize++;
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
                        }
                        // Only one segmentCount is added, so this holds only while the position is
                        // at most one lap behind zero.
                        if (segmentIndex < 0) {
                            segmentIndex+= segmentCount;
                        }

                        int yT;
                        // The result is used both as the wrapped scroll angle and, through yT, as
                        // the raw angle that drives brakeTimer below.
                        scrollOffset = GameCanvas.wrapAngle(yT = attemptCount
                                + (curveTable[player.segment] * player.segmentPos >> 10)
                                - (trackOffset << 1)) % 360 * angleScale;
                        // The six upcoming segments are weighted 6,5,4,3,2,1 with the nearest
                        // heaviest, and the weights sum to 21; the division by w_ below turns the
                        // sum into a weighted mean.
                        int xD = 0,
                            w_ = 0,
                            w_1 = GameCanvas.toFixed(driftFactor);
                        // Weighted average of the upcoming track heights
                        for (int i = 0;i < 6; i++){
                            xD+=GameCanvas.fixedMul(GameCanvas.sine(cosTable[(segmentIndex+6-i) % segmentCount])
                                    , w_1)
                                *(i+1);
                            w_+=(i+1);
                        }
                        // w_ is always 21 after the loop, so the division cannot be by zero.
                        int averageDrift = GameCanvas.fromFixed(xD/w_);

                        heading=curveTable2[6] -driftFactor-averageDrift+curveStep;
                        brakeTimer = GameCanvas.fromFixed(
                                GameCanvas.fixedMul(yT << 1, brakeLimit));
                        while(brakeTimer > 0) brakeTimer-=brakeStep ;
                        cameraX3 = heading +bumpHeight;

                        lastScrollY = lerpClamped(
                            lastScrollY, cosTable[segmentIndex],
                            delta * 3);

                        int guide_00 = player.posX - carOffset;
                        Racer.prevSteer = Racer.steer;
                        // The player's sideways distance from carOffset, scaled by steerDivisor,
                        // becomes a steering value clamped to the range -5..5.
                        Racer.steer = guide_00 / Racer.steerDivisor;

                        // Limit steering
                        if (Racer.steer > 5) {
                        Racer.steer = 5;
                        }
                        if (Racer.steer < -5) {
                        Racer.steer = -5;
                        }

                        if (dialogY < iconBase) {
                            dialogY = iconBase;
                        }

                        player.throttleState = 0;

                        // The intro ends after introDuration of accumulated delta, or earlier once
                        // the select key has set hasSelection.
                        if (pageCount > GameData.introDuration || hasSelection) {

                            // In single player the player's Racer takes over its grid slot, and
                            // the car that held it passes its name on first.
                            if (!multiPlayer) {
                                actors[player.rank].name =
                                carNames[actors[player
                                            .rank].id];
                                actors[player.rank] =
                                player;
                            }

                            segmentIndex = player.segment;
                            // The camera sits layoutX behind the player. When that reaches back
                            // past the segment start, it borrows 1024 from the previous segment,
                            // wrapping below segment 0 to the last one.
                            segmentFrac = (player.segmentPos - layoutX);
                            if (segmentFrac < 0) {
                                segmentFrac+= 1024;
                                segmentIndex--;
                                if (segmentIndex < 0) {
                                    segmentIndex+= segmentCount;
                                }
                            }

                            lastScrollX = 0;
                            heightValue = player.posY;

                            Racer.steer = 0;

                            layoutY = GameData.raceLayoutY;
                            cameraAngle = 108;

                            dialogY = 345;
                            layoutX = 670;
                            bottomY = screenHeight - 20;

                            pageCount = 0;

                            // Each stage change resets pageCount to zero, so every countdown stage
                            // times itself from zero.
                            pageSize++;
                        }
                        break;
                    }
                    case 0x02:
                    P122_Y = 0x00;
                    lineHeight = GameCanvas.fixedAdd(lineHeight, GameCanvas.fixedMul(positionYTarget, delta));
                    itemSpacing = GameCanvas.fromFixed(lineHeight);
                    if (pageCount > GameData.countdownDelay) {
                        pageCount = 0;
                        pageSize++;
                    }
                    break;
                    case 0x03:
                    // pageCount == delta holds only on the first frame of a stage, since the count
                    // was reset to zero and then advanced once. The beep therefore plays once per
                    // stage.
                    if (soundEnabled && pageCount == delta) {
                        Navigator.playSound(11, 1, 7);
                    }

                    P122_Y = 0x01;
                    if (pageCount > GameData.countdownStep) {
                    pageCount = 0;
                    pageSize++;
                    }
                    break;

                    case 0x04:
                    if (soundEnabled && pageCount == delta) {
                        Navigator.playSound(11, 1, 7);
                    }

                    P122_Y = 0x02;
                    if (pageCount > GameData.countdownStep) {
                    pageCount = 0;
                    pageSize++;
                    }
                    break;

                    case 0x05:
                    if (soundEnabled && pageCount == delta) {
                        Navigator.playSound(11, 1, 7);
                    }

                    P122_Y = 0x03;
                    if (pageCount > GameData.countdownStep) {
                    pageCount = 0;
                    pageSize++;
                    }
                    break;
                    case 0x06:
                    if (soundEnabled && pageCount == delta) {
                        Navigator.playSound(11, 1, 7);
                    }

                    P122_Y = 0x04;
                    if (pageCount > GameData.countdownStep) {
                        pageCount = 0;
                        pageSize++;
                    }
                    break;

                    case 0x07:
                    if (soundEnabled && pageCount == delta) {
                        Navigator.playSound(11, 1, 7);
                    }
                    // dialogY is forced to iconBase on this stage; stage 1 already keeps it from
                    // going lower.
                    dialogY = iconBase;

                    P122_Y = 0x05;

                    if (pageCount > GameData.countdownStep) {
                        pageCount = 0;
                        pageSize++;
                    }
                    break;

                    // Stage 8 plays a different sound and lets the player's throttle act; earlier
                    // stages hold throttleState at 0.
                    case 0x08:
                    if (soundEnabled && pageCount == delta) {
                        Navigator.playSound(10, 1, 7);
                    }
                    player.throttleState = 1;

                    P122_Y = 0x06;
                    if (pageCount > GameData.countdownStep) {
                        pageCount = 0;
                        pageSize++;
                    }
                    break;

                    // Stage 9 ends the countdown and hands over to the race state, 36.
                    case 0x09:
                    P122_Y = -1;
                    setState(36);
                    raceFlags|= 0x80;
                    if (difficulty == 1) {
                        eventFlags |= 0x02;
                        eventCooldown = GameData.eventDuration;
                    }

                    if (soundEnabled && soundEnabled) {
                        Navigator.playSound(currentStage, -1, 0);
                    }

                    break;
                    default:
                    break;
                }

                drawTrailEdge ();

                // P122_Y stays -1 on stages that draw no countdown frame; stages 2 to 8 pick
                // frames 0 to 6.
                if (P122_Y != -1) {
                    (sprites[33]).image.paintFrame(screenGraphics, P122_Y, screenWidth >> 1, itemSpacing, 0);
                }


                drawCursorPanel();
                player.speed = lerpClamped(
                    player.speed, GameData.targetSpeed, delta * 3);
                if (GameCanvas.keyPresses[5] > 0) {
                    hasSelection = true;
                }

                // During the countdown, reaching launchSpeed before stage 8 sets bit 0x40; in
                // every other case bit 0x80 is set.
                if (pageSize < 0x08 && player.speed >= GameData.launchSpeed) {
                    raceFlags|= 0x40;
                } else {
                    raceFlags|= 0x80;
                }

                    break;
                }

                case 36:
                {
                if (lastEvent == 0x00) {
                    lastEvent++;
                }

                // dialogOpen latches once the player completes the lap count held in cost, and
                // stays set for the rest of the race.
                dialogOpen = (dialogOpen || player.lap == cost);
                if (!dialogOpen) {
                    // Timing stops once the race is over, so lapTimes needs at least cost+1
                    // entries; player.lap reaching cost marks the finish.
                    lapTimes[player.lap] += delta;

                        raceTime += delta;
                }

                updateFrame(delta);
                if (finished) {
                    updateMovement();
                    segmentIndex = player.segment;
                    // When carSelected is set the camera sits on the player; otherwise it sits
                    // layoutX+steerRight behind.
                    segmentFrac = (player.segmentPos - (carSelected ? 0 : (layoutX + steerRight)));
                    
                    if (segmentFrac < 0) {
                        segmentFrac+= 1024;
                        segmentIndex--;
                        if (segmentIndex < 0) {
                            segmentIndex+= segmentCount;
                        }

                        // When the camera has moved back into the previous segment, its height is
                        // rebuilt from the full segment length (1024, hence << 10) plus the part
                        // of the current segment already covered.
                        lastScrollX = ((-(curveTable[player.segment]
                            * player.segmentPos)) >> 10) + trackOffset;

                        heightValue = player.posY;
                        heightValue -= GameCanvas.fromFixed(
                            GameCanvas.sine(lastScrollX) << 10);
                        heightValue -= GameCanvas.fromFixed(
                            GameCanvas.sine(lastScrollX + curveTable[player.segment]) *
                            player.segmentPos);
                    }else{
                    lastScrollX = (curveTable[player.segment]* (1024-player.segmentPos)>>10)
                            +trackOffset;
                    heightValue = player.posY -
                            GameCanvas.fromFixed(GameCanvas.sine(lastScrollX)*player.segmentPos);
                    }
                }
                updateRacers();
                initParticles();
                if (dialogOpen) {
                    // cursorX is zero until the race ends. It is then loaded with finishDelay and
                    // counts down before the results state, 16.
                    if (cursorX == 0) {
                        cursorX = GameData.finishDelay;
                        if (player.lap == cost) {
                            // cardBuf is indexed by racer id and holds the finish time; 0 marks a
                            // player who did not finish.
                            cardBuf[player.id] = raceTime;
                            eventFlags |= 0x04;
                            // Cars with the same time keep the earlier place
                            while (player.rank > 0 && cardBuf[player.id] == cardBuf[actors[player.rank - 1].id]) {
                                int ahead = player.rank - 1;
                                actors[ahead].rank++;
                                player.rank--;
                                actors[ahead + 1] =
                                actors[ahead];
                                actors[ahead] =
                                player;
                            }
                            int guac_00 = player.rank;
                            // This bubbles the times toward the front while a time is smaller than
                            // the one ahead. It swaps only the times in cardBuf and leaves the
                            // actors order as it is.
                            while (guac_00 > 0 && cardBuf[actors[guac_00].id] < cardBuf[actors[guac_00 - 1].id]) {
                                int gc =  cardBuf[actors[guac_00].id];
                                 cardBuf[actors[guac_00].id] =  cardBuf[actors[guac_00 - 1].id];
                                 cardBuf[actors[guac_00 - 1].id] = gc;
                                guac_00--;
                        }}  

                        else {
                            // Health at zero or below sets event bit 0x08; otherwise bit 0x04 is
                            // set and the time still counts as 0.
                            if (player.health <= 0x00) {
                                cardBuf[player.id] = 0x00;
                                eventFlags |= 0x08;
                            } else {
                                cardBuf[player.id] = 0x00;
                                eventFlags |= 0x04;
                            }
                        }
                    } else {
                        cursorX -= delta;
                        if (cursorX <= 0x00) {
                            Racer.resetAll();
                            player.active = false;
                            cursorX = 0x00;
                            carSelected = false;
                            setState(16);
                        }
                    }
                }

                drawTrailEdge ();
                drawCursorPanel();
                // The layout request is kept when the results state was just entered, so that
                // screen builds its own layout.
                if (animTick != 16) {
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
}
