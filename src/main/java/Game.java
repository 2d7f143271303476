import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends BaseCanvas {
    static Graphics graphics = null;
    static int currentStage = 0;
    static byte[] cachedBytes;
    static int gameMode;
    static int menuState;
    static boolean vibrationOn;
    static int frameCounter;
    static boolean hasProfile;
    static boolean blinking;
    static byte[] languageCodes;
    static String currentLabel;
    public static boolean started;
    static int animTick;
    static int jumpPoints;
    static int lastEvent;
    static boolean needsLayout;
    static int arrowFrame;
    static int languageIndex;
    static int menuOffset;
    static int menuLimit;
    static Image backgroundImage2;
    static String hintText;
    static String subtitleText;
    static String levelName;
    static int selectedIndex;
    static int[] itemStates;
    static boolean ready;
    static boolean canSelect;
    static boolean[] dirtyFlags;
    static int[] navStack;
    static int navDepth;
    static int currentNode;
    static byte[] raceSelection;
    static int raceScore;
    static int[] boundsBuffer;
    static int posY;
    static int posZ;
    static boolean overlayShown;
    static int firstLabelWidth;
    static int secondLabelWidth;
    static int hudTop;
    static int hudIconWidth;
    static int gaugeX;
    static int gaugeTargetX;
    static boolean dialogOpen;
    static int menuTimer;
    static int cursorX;
    static int cursorY;
    static int[][][] radarShapes;
    static boolean fastMode;
    static boolean soundEnabled;
    static int raceStartTime;
    static int pauseTime;
    static int scoreValue;
    static int bestScore;
    static int lapCount;
    static int lapTarget;
    static int raceRank;
    static int raceTotal;
    static int overtakeCount;
    static Sprite[] sprites;
    static int menuScroll;
    static int menuScrollMax;
    static int menuSpeed;
    static Sprite[] buttons;
    static Sprite hudSprite;
    static String[] creditLines;
    static boolean finished;
    static int countdown;
    static int maxSpeed;
    static int steerInput;
    static int steerAccum;
    static int driftAmount;
    static int boostTime;
    static int playerSegment;
    static int segmentFrac;
    static int playerDistance;
    static int crashTime;
    static int crashDirection;
    static int gear;
    static int hudFlash;
    static int colorA;
    static int activeColor;
    static int inactiveColor;
    static int segmentCount;
    static int curveIndex;
    static int curveDelta;
    static int curveProgress;
    static int slopeDelta;
    static int slopeProgress;
    static boolean restartPending;
    static boolean steerLeft;
    static boolean steerRight;
    static boolean braking;
    static int[] segmentBase;
    static int[] boundsX;
    static int[] bounds;
    static short[] actorSlots;
    static Racer[][] actorLists;
    static int[] curveTable2;
    static int activePanel;
    static int panelFrame;
    static int curveStep;
    static int trackOffset;
    static int horizonY;
    static int driftFactor;
    static int previewWidth;
    static int scrollSpeed;
    static int heading;
    static int bumpHeight;
    static int dragStart;
    static int backColor;
    static Racer player;
    static Racer[] actors;
    static int collisionTime;
    static int collisionSide;
    static boolean collided;
    static int collisionDelay;
    static int shakeTime;
    static int shakeStep;
    static int startPosition;
    static int startSpacing;
    static int[][] cardData;
    static int labelWidth;
    static int raceFrames;
    static int[] raceCounters;
    static int screenWidth;
    static int screenHeight;
    static int screenX;
    static int barHeight2;
    static int barWidth2;
    static int panelHeightFull;
    static int bottomY;
    static int minSegment;
    static int endX;
    static int fillWidth;
    static int startGear;
    static int messageTimer;
    static int messageId;
    static int messageOffset;
    static int messageSpeed;
    static int bonusX;
    static int bonusY;
    static int bonusTimer;
    static int defaultMaxSpeed;
    static boolean setup;
    private static int dialogFrame;
    static int cameraX4;
    static int cameraY;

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
                BaseCanvas.canvasGraphics.setColor(fillColor);
                if (innerX > clipX) {
                    // The fill colour covers everything from clipX up to the nearer point of the
                    // slope. The triangle and the outer rectangle are then drawn over it.
                    fillClippedRect(clipX, topY, innerX - clipX, bottomY - topY);
                }
            }
            BaseCanvas.canvasGraphics.setColor(color);
            if (innerX > clipX) {
                BaseCanvas.canvasGraphics.fillTriangle(innerX, cutY, topX, topY, bottomX, triY);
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
                BaseCanvas.canvasGraphics.setColor(fillColor);
                if (innerX < clipRight) {
                    fillClippedRect(innerX, topY, clipRight - innerX, bottomY - topY);
                }
            }
            BaseCanvas.canvasGraphics.setColor(color);
            if (innerX < clipRight) {
                BaseCanvas.canvasGraphics.fillTriangle(innerX, cutY, topX, topY, bottomX, triY);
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
                BaseCanvas.canvasGraphics.setColor(color);
                fillClippedRect(clipLeft, topY, min - clipLeft, bottomY - topY);
            }
        }
        if (!rightDone) {
            // The right edge is the smaller of the two left+width sums, pulled in by 4 for the
            // same overlap.
            int edge = Math.min(leftA + widthA, leftB + widthB) - 4;
            int max = Math.max(edge, clipLeft);
            if (clipRight > max) {
                BaseCanvas.canvasGraphics.setColor(color);
                fillClippedRect(max, topY, clipRight - max, bottomY - topY);
            }
        }
    }

    private static void drawRoadView() throws Exception {
        playMusic();
        if (!setup) {
            setup = true;
        }
        if (bounds[6] > 0) {
            if (cameraY > 0) {
                BaseCanvas.canvasGraphics.setColor(backColor);
                fillClippedRect(endX - cameraX4, minSegment - cameraY, barWidth2, cameraY);
            }
            setCameraClip(boundsX[6], minSegment, bounds[6], panelHeightFull);
            if (animTick == 35) {
                // This is refreshed only while animTick is 35. Otherwise the horizon and heading
                // from the last such frame are reused.
                horizonY = curveTable2[6] - driftFactor + curveStep;
                heading = horizonY + bumpHeight;
            }
            int groundTop = heading + dragStart;
            int horizonBottom = horizonY + driftFactor;
            // Both bands are capped at curveTable2[6], so the fills below never run past that row.
            if (groundTop > curveTable2[6]) {
                groundTop = curveTable2[6];
            }
            if (horizonBottom > curveTable2[6]) {
                horizonBottom = curveTable2[6];
            }
            BaseCanvas.canvasGraphics.setColor(backColor);
            fillClippedRect(0, minSegment, barWidth2, horizonY - minSegment);
            if (groundTop < curveTable2[6]) {
                BaseCanvas.canvasGraphics.setColor(backColor);
                fillClippedRect(screenX - cameraX4, groundTop, barWidth2, curveTable2[6] - groundTop);
            }
            // wrap the scroll offset into one panel width
            int tileX;
            // These two loops bring tileX into [-previewWidth, previewWidth]. For example, with
            // previewWidth 100 and trackOffset 250, tileX goes 250 → 150 → 50.
            for (tileX = trackOffset; tileX < -previewWidth; tileX += previewWidth) {
            }
            for (; tileX > previewWidth; tileX -= previewWidth) {
            }
            int leftX = tileX;
            // Panels are stepped left from tileX until the strip covers x = 0. The loop below then
            // tiles rightward to screenWidth.
            while (leftX > 0) {
                leftX -= previewWidth;
                sprites[activePanel].body.drawFrame(BaseCanvas.canvasGraphics, panelFrame, leftX, horizonY, 0);
            }
            for (; tileX < screenWidth; tileX += previewWidth) {
                sprites[activePanel].body.drawFrame(BaseCanvas.canvasGraphics, panelFrame, tileX, horizonY, 0);
            }
            if (horizonBottom < curveTable2[6]) {
                BaseCanvas.canvasGraphics.setColor(colorA);
                fillClippedRect(screenX - cameraX4, horizonBottom, barWidth2, curveTable2[6] - horizonBottom + 1);
            }
        } else {
            BaseCanvas.canvasGraphics.setColor(backColor);
            BaseCanvas.canvasGraphics.fillRect(endX, minSegment, fillWidth, bottomY - minSegment);
        }
        drawTrack();
        // The per-segment actor lists are filled here so drawSprites can draw them in depth order.
        for (int k6 = 0; k6 < actors.length; k6++) {
            insertActor(actors[k6]);
        }
        drawSprites();
        // Speed lines are drawn only at or above 210 speed units and only while no dialog is open.
        // They use a clip one pixel inside the panel.
        if (player.speed >= toSpeedUnits(210) && !dialogOpen) {
            setCameraClip(screenX + 1, barHeight2 + 1, barWidth2 - 2, panelHeightFull - 2);
            for (int k7 = 0; k7 < 5; k7++) {
                int dirX = BaseCanvas.sinOf(cardData[k7][0]) << 4;
                int dirY = BaseCanvas.cosOf(cardData[k7][0]) << 4;
                int length = (60 + cardData[k7][1]) / 10;
                // The card angle picks between the two colours: values from 624 to 1416 inclusive
                // use activeColor.
                if (cardData[k7][0] >= 624 && cardData[k7][0] <= 1416) {
                    BaseCanvas.canvasGraphics.setColor(activeColor);
                } else {
                    BaseCanvas.canvasGraphics.setColor(inactiveColor);
                }
                BaseCanvas.canvasGraphics.drawLine(TrackData.originX + BaseCanvas.toPixels(dirX * 20),
                        TrackData.originY + BaseCanvas.toPixels(dirY * 20),
                        TrackData.originX + labelWidth + BaseCanvas.toPixels(dirX * length),
                        TrackData.originY + BaseCanvas.toPixels(dirY * length));
            }
            resetClip();
        }
    }

    private static void insertActor(Racer gh) {
        if (!gh.active)
            return;
        int k;
        // k is the actor's segment counted from segmentBase[0], wrapped past the end of the track.
        // For example, with segmentCount 40, base 38 and lane 1, k = 1 - 38 + 40 = 3.
        if ((k = gh.lane - segmentBase[0]) < 0)
            k += segmentCount;
        // Only actors in the next five segments are listed, plus those in the sixth segment whose
        // position is below segmentFrac.
        if (k < 5 || (k == 5 && gh.position < segmentFrac)) {
            if (!gh.canEnter(k))
                return;
            short count = actorSlots[k];
            Racer[] list = actorLists[k];
            // When the list for a segment is full, the actor is silently left out for this frame.
            if (count < list.length) {
                // keep each list sorted by descending position
                int i;
                // The new actor goes after every entry with an equal or greater position. Equal
                // positions therefore keep the order they were inserted in.
                for (i = 0; i < count && list[i].position >= gh.position; i++)
                    ;
                for (int j = count; j > i; j--)
                    list[j] = list[j - 1];
                list[i] = gh;
                actorSlots[k]++;
            }
        }
    }

    private static void resetRace() {
        bottomY = TrackData.viewBottom;
        // restart runs before the counters and flags below are cleared, so those resets win over
        // anything restart sets.
        if (restartPending) {
            restart();
        }
        for (int i = 0; i < 10; i++) {
            raceCounters[i] = 0;
        }
        raceScore = 0;
        countdown = 108;
        dialogOpen = false;
        messageId = 0;
        messageTimer = 0;
        steerLeft = false;
        steerRight = false;
        braking = false;
        // Each car occupies 13 ints in carTable, and the value at offset 1 is its top speed.
        player.maxSpeed = TrackData.carTable[raceSelection[0] * 13 + 1];
        Racer.resetRacers();
        player.laps = 0;
        player.active = true;
        Racer.finishedCount = 0;
        Racer.passedCount = 0;
        finished = false;
        boostTime = 0;
        crashTime = 0;
        crashDirection = 0;
        collisionTime = 0;
        collisionSide = 0;
        collided = false;
        shakeTime = 0;
        shakeStep = BaseCanvas.divFixed(BaseCanvas.toFixed(60), TrackData.tickRate);
        collisionDelay = 40;
        maxSpeed = defaultMaxSpeed;
        driftAmount = 0;
        playerDistance = player.distance;
        gear = startGear;
        steerAccum = 0;
        steerInput = 0;
        // Java's % and / truncate toward zero, so negative results are wrapped here. For example,
        // with startPosition -1024, segmentFrac is 0 and playerSegment becomes -1 + segmentCount,
        // the last segment.
        segmentFrac = startPosition % 1024;
        playerSegment = startPosition / 1024;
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
            halfCount = BaseCanvas.mulFixed(BaseCanvas.toFixed(actors.length >> 1), 1024);
        } else {
            halfCount = BaseCanvas.mulFixed(BaseCanvas.toFixed(actors.length >> 1) + BaseCanvas.fixedOne, 1024);
        }
        startSpacing = BaseCanvas.divFixed(halfCount, -(TrackData.trackDepth >> 2) - 335);
        // This is overwritten only after it has been used above, so every later reset starts one
        // segment (-1024) before the origin.
        startPosition = -1024;
        scrollSpeed = 0;
        trackOffset = 0;
        initBackground();
        Racer.placeRacers();
        overtakeCount = 0;
        initOpponents();
        raceFrames = 0;
        Racer.crashCount = 0;
        overlayShown = false;
        // These label widths and the HUD icon bounds are measured for the current text. They are
        // taken again on each reset, after a language change.
        firstLabelWidth = textWidth(BaseCanvas.getText(16), 0);
        secondLabelWidth = textWidth(BaseCanvas.getText(17), 0);
        hudTop = 203;
        hudSprite.body.getBounds(boundsBuffer, 0, 0, 0, 0);
        hudIconWidth = boundsBuffer[2] - boundsBuffer[0];
        gaugeX = screenWidth - 13 - 60 - 2 - 1;
        gaugeTargetX = screenWidth - 13 - 60 - 2 - 1;
        curveIndex = 0;
        // Curve and slope deltas always start from segment 0 toward segment 1, wrapping to 0 on a
        // one-segment track.
        curveDelta = curveBetween(curveIndex, (curveIndex + 1) % segmentCount);
        curveProgress = 0;
        slopeDelta = slopeBetween(curveIndex, (curveIndex + 1) % segmentCount);
        slopeProgress = 0;
        initRoad();
        messageTimer = 0;
        messageOffset = 0;
        messageId = 0;
        messageSpeed = TrackData.baseMessageSpeed;
        bonusTimer = 0;
        bonusY = 0;
        bonusX = 0;
        pauseTime = 0;
    }

    private static void startLevel(int node) {
        // Only the first 10 item slots are cleared. itemStates and dirtyFlags need at least 10
        // entries.
        for (int j = 0; j < 10; j++) {
            itemStates[j] = 0;
            dirtyFlags[j] = false;
        }

        // Starting a level empties the back stack, so popState does nothing until moveToNode
        // pushes a node.
        navDepth = 0;
        currentNode = node;
        ready = true;
        BaseCanvas.clearKeys();
    }

    private static void moveToNode(int i, boolean flag) {
        int j;
        // Columns from 3 onward of a routeTable row hold the target node for each choice, and -1
        // means go back. Column 0 holds the state to enter.
        if ((j = routeTable[currentNode][i + 3]) == -1) {
            popState();
            return;
        }
        int k = routeTable[j][0];
        // With flag set the current node is pushed and navDepth grows. Otherwise
        // navStack[navDepth] is written but navDepth is left as it is, so the next push overwrites
        // that slot.
        if (flag) {
            navStack[navDepth] = currentNode;
            setState(k);
            currentNode = j;
            navDepth++;
            return;
        }
        navStack[navDepth] = currentNode;
        forceState(k);
        currentNode = j;
    }

    private static void popState() {
        // At the root (navDepth 0) this is a no-op.
        if (navDepth > 0) {
            navDepth--;
            currentNode = navStack[navDepth];
            ready = true;
            setState(routeTable[currentNode][0]);
        }
    }

    private static boolean handleKey(int index, int count, boolean vertical, boolean wrap) {
        boolean changed = true;
        // Keys 5 and 18 both select. Selecting always returns true, whether or not the sound
        // plays.
        if (ready && (BaseCanvas.isKeyDown(5) || BaseCanvas.isKeyDown(18))) {
            if (canSelect && soundEnabled) {
                boolean returning = (itemStates[0] == 0 || itemStates[0] == 1 ||
                        itemStates[0] == 2 || itemStates[0] == 3) && animTick == 13 && lastEvent != 1000;
                if (returning) {
                    System.out.println("it is returning..");
                    return true;
                } else {
                    System.out.println("it is not returning..");
                    try {
                        if (!SoundPlayer.isPlaying() && soundEnabled) {
                            SoundPlayer.play(14, 1, 7);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
            return true;
        }
        if (BaseCanvas.isKeyDown(vertical ? 1 : 3)) {
            try {
                // Options are saved before the value changes, and failures are ignored.
                saveOptions();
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
        if (BaseCanvas.isKeyDown(vertical ? 2 : 4)) {
            try {
                saveOptions();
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

    private static void drawRadarChart(int shape, int x, int y, int colour, boolean shaded) {
        // radarRadiusY is passed both as the scaleX and the scaleY parameter, and radarRadiusX is
        // passed as the distance.
        drawRadarFill(shape, x, y, MenuLayout.radarRadiusX, MenuLayout.radarRadiusY, MenuLayout.radarRadiusY,
                colour, shaded);
    }

    private static void drawRadarFill(int shape, int x, int y, int distance, int scaleX, int scaleY, int colour,
                                      boolean shaded) {
        int prevX = 0;
        int prevY = 0;
        int red = 0;
        int green = 0;
        int blue = 0;
        int[][] points = radarShapes[shape];
        if (shaded) {
            red = (colour & 0xff0000) >> 16;
            green = (colour & 0xff00) >> 8;
            blue = colour & 0xff;
        }
        // The loop runs 37 steps over 36 points so the last line returns to point 0 and closes the
        // outline. Step 0 only seeds prevX and prevY.
        for (int step = 0; step <= 36; step++) {
            int index = step % 36;
            int angle = (BaseCanvas.angleTick >> 4) + points[0][index];
            // Radius and height are rescaled: radius by 130/240 and height by 140/320.
            int radius = points[1][index] * 130 / 240;
            int height = points[2][index] * 140 / 320;
            int pointX = BaseCanvas.mulFixed(radius, BaseCanvas.sinOf(angle));
            int pointZ = BaseCanvas.mulFixed(radius, BaseCanvas.cosOf(angle));
            // rotate the point by the layout angle, then project it
            int rotated = BaseCanvas.addFixed(BaseCanvas.mulFixed(height, BaseCanvas.cosOf(MenuLayout.heading)),
                    BaseCanvas.mulFixed(pointZ, BaseCanvas.sinOf(MenuLayout.heading)));
            int pointY = BaseCanvas.subFixed(BaseCanvas.mulFixed(rotated, BaseCanvas.sinOf(MenuLayout.heading)),
                    BaseCanvas.mulFixed(pointZ, BaseCanvas.cosOf(MenuLayout.heading)));
            int depth = BaseCanvas.subFixed(distance, pointZ);
            // pointZ is patched only after depth is computed, so only the shade below sees the
            // non-zero value.
            if (pointZ == 0) {
                pointZ = BaseCanvas.fixedOne;
            }
            int projX = BaseCanvas.divFixed(BaseCanvas.mulFixed(pointX, scaleX), depth);
            int projY = BaseCanvas.divFixed(BaseCanvas.mulFixed(pointY, scaleY), depth);
            int drawX = x + BaseCanvas.toPixels(projX);
            int drawY = y - BaseCanvas.toPixels(projY);
            if (step > 0) {
                if (shaded) {
                    // Shade is pointZ relative to the radar radius, clamped between fixedLow and
                    // fixedOne. Each colour channel is then scaled by it.
                    int shade = clampValue(BaseCanvas.fixedOne, BaseCanvas.fixedLow,
                            BaseCanvas.divFixed(pointZ, MenuLayout.radarRadiusY));
                    BaseCanvas.setColorRgb(BaseCanvas.toPixels(red * shade), BaseCanvas.toPixels(green * shade),
                            BaseCanvas.toPixels(blue * shade));
                } else {
                    BaseCanvas.canvasGraphics.setColor(colour);
                }
                // Four offset lines give the outline a thickness of about 3 pixels.
                BaseCanvas.canvasGraphics.drawLine(prevX, prevY - 1, drawX, drawY - 1);
                BaseCanvas.canvasGraphics.drawLine(prevX, prevY, drawX, drawY);
                BaseCanvas.canvasGraphics.drawLine(prevX, prevY + 1, drawX, drawY + 1);
                BaseCanvas.canvasGraphics.drawLine(prevX + 1, prevY, drawX + 1, drawY);
            }
            prevX = drawX;
            prevY = drawY;
        }
    }

    private static void drawMenuRow(int x, int y, int selected) {
        buttons[0].body.setFrame(0);
        // Cells before the selection use frame 25, cells after it use frame 26, and the selected
        // cell is drawn once more at the end.
        for (int item = 0; item < 9; item++) {
            int frame = 25;
            if (item < selected) {
                buttons[0].body.setFrame(0);
                frame = 25;
            } else if (item > selected) {
                buttons[0].body.setFrame(1);
                frame = 26;
            }
            sprites[34].draw(BaseCanvas.canvasGraphics, frame, x + (item * 25), y);
            // Each entry in table spans 9 ints, and the text id sits at offset 2.
            int textId = TrackData.table[item * 9 + 2];
            int textY = y + 4;
            int textX = (x + (item * 25)) + 6;
            drawString(BaseCanvas.getText(textId), 0, textX, textY, 20);
        }

        sprites[34].draw(BaseCanvas.canvasGraphics, 27, 46, y + 13);
        sprites[34].body.drawFrame(BaseCanvas.canvasGraphics, 27, 46, y + 13, 1);
        buttons[0].body.setFrame(2);
        // The selected cell is redrawn last so it sits above its neighbours.
        sprites[34].draw(BaseCanvas.canvasGraphics, 25, x + (selected * 25), y);
        int textId = TrackData.table[selected * 9 + 2];
        int textY = y + 4;
        int textX = (x + (selected * 25)) + 6;
        drawString(BaseCanvas.getText(textId), 0, textX, textY, 20);
    }

    private static void showOption(int i, boolean flag) {
        showDialog(i, flag, false);
    }

    private static void showDialog(int i, boolean flag, boolean flag1) {
        drawDialog(i, flag, flag1, true);
    }

    private static void drawDialog(int textId, boolean opening, boolean alternate, boolean full) {
        if (full) {
            BaseCanvas.canvasGraphics.setColor(16777215);
            fillClippedRect(0, 0, screenWidth, screenHeight);
        }
        Sprite fx = sprites[34];
        if (full)
            fx.draw(BaseCanvas.canvasGraphics, alternate ? 0 : 1, 0, 0);
        int frames = fx.body.frameCount(0);
        if (opening) {
            // advance the opening animation, stopping at its last frame
            dialogFrame++;
            if (dialogFrame >= frames)
                dialogFrame--;
            fx.body.drawAnimFrame(BaseCanvas.canvasGraphics, 0, dialogFrame, 0, 0, 0);
            fx.body.drawAnimFrame(BaseCanvas.canvasGraphics, 1, dialogFrame, 0, 0, 0);
            if (full) {
                buttons[1].body.setFrame(3);
                drawString(BaseCanvas.getText(textId), 1, MenuLayout.centerX,
                        (5 - frames) + dialogFrame + 1, 17);
                return;
            }
        } else {
            fx.draw(BaseCanvas.canvasGraphics, 2, 0, 0);
            fx.draw(BaseCanvas.canvasGraphics, 3, 0, 0);
            if (full) {
                buttons[1].body.setFrame(3);
                drawString(BaseCanvas.getText(textId), 1, MenuLayout.centerX, 5, 17);
            }
        }
    }

    private static void drawFlags(int i) {
        drawButtons(i, true);
    }

    private static void drawButtons(int i, boolean flag) {
        // i is a bit set: bit 1 draws the arrow and bit 0 draws the second button. The value 4
        // adds the frame-2 overlay.
        if (i == 4)
            sprites[19].draw(BaseCanvas.canvasGraphics, 2, 0, 0);
        if ((i & 2) == 2)
            if (flag) {
                // The arrow advances one frame every 4 ticks and loops over 4 frames.
                if (BaseCanvas.frameTicks % 4 == 0)
                    arrowFrame = (arrowFrame + 1) % 4;
                sprites[19].body.drawAnimFrame(BaseCanvas.canvasGraphics, 0, arrowFrame, 0, 0, 0);
            } else {
                sprites[19].draw(BaseCanvas.canvasGraphics, 0, 0, 0);
            }
        if ((i & 1) == 1)
            sprites[19].draw(BaseCanvas.canvasGraphics, 1, 0, 0);
    }

    private static void animateCursor() {
        if (animTick == 11) {
            Sprite fx = sprites[41];
            // The first call only records the start tick and draws nothing.
            if (frameCounter == 0) {
                frameCounter = BaseCanvas.frameTicks;
                return;
            }
            int i = fx.body.frameCount(0);
            // play the animation once, then pause for seven cycles
            if ((BaseCanvas.frameTicks - frameCounter >> 2) % (i << 3) < i) {
                int j = (BaseCanvas.frameTicks - frameCounter >> 2) % i;
                fx.body.drawAnimFrame(BaseCanvas.canvasGraphics, 0, j, 0, 0, 0);
                fx.body.drawAnimFrame(BaseCanvas.canvasGraphics, 1, j, 0, 0, 0);
            }
        }
    }

    private static void drawTiledBackground() {
        BaseCanvas.canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
        // One extra row covers a partial tile at the bottom. For example, a height of 208 gives
        // 208/14 + 1 = 15 rows.
        int i = screenHeight / 14 + 1;
        for (int j = 0; j < i; j++)
            BaseCanvas.canvasGraphics.drawImage
                    (backgroundImage2, 0, j * 14, 20);

    }

    private static void setPosition(int i, int j) {
        cursorX = i;
        cursorY = j;
    }

    private static void setCursorPos(int i, int j) {
        cursorX = i;
        cursorY = j;
    }

    private static boolean handleOptionKey(int i) {
        // Only the select keys run an action. With them, the action always runs in the forward
        // direction.
        if (!BaseCanvas.isKeyDown(5) && !BaseCanvas.isKeyDown(18))
            return false;
        return runMenuAction(i, true);
    }

    private static boolean runMenuAction(int i, boolean flag) {
        switch (i) {
            case 0:
                soundEnabled = !soundEnabled;
                try {
                    if (soundEnabled && !SoundPlayer.isPlaying()) {
                        SoundPlayer.play(14, 1, 7);
                    }
                    if (!soundEnabled) {
                        SoundPlayer.stop();
                    }
                } catch (Exception exception) {
                    new StringBuffer().append("[!!] cGame.Menu_updateOptions: ").append(exception);
                }
                break;

            case 1:
                vibrationOn = !vibrationOn;
                if (vibrationOn)
                    BaseCanvas.startVibration(100);
                break;

            case 2:
                fastMode = !fastMode;
                break;

            case 3:
                if (flag) {
                    // Language cycles through 7 entries in either direction, wrapping at both
                    // ends.
                    languageIndex = (languageIndex + 1) % 7;
                } else {
                    languageIndex--;
                    if (languageIndex < 0)
                        languageIndex = 6;
                }
                try {
                    currentLabel = pathSuffix(languageCodes[languageIndex]);
                    // Cached credit lines are cleared so they are loaded again in the new
                    // language.
                    for (int j = creditLines.length - 1; j >= 0; j--)
                        creditLines[j] = null;

                    loadMenuLabels();
                    loadRaceInfo();
                    initTexts();
                    // Texts held in fields are fetched again after initTexts, since they still
                    // hold the old language.
                    subtitleText = BaseCanvas.getText(MenuLayout.titleIds[selectedIndex]);
                    hintText = BaseCanvas.getText(249);
                    BaseCanvas.getText(159);
                    loadRaceText(false);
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
        BaseCanvas.canvasGraphics.setColor(16777215);
        fillClippedRect(0, 0, screenWidth, screenHeight);
        buttons[0].body.setFrame(0);
        drawFrame(levelName, 0, 90, 124, 140, -1, 20, true);
    }

    private static void drawSubtitle() {
        if (needsLayout) {
            BaseCanvas.canvasGraphics.setColor(16777215);
            fillClippedRect(0, 0, screenWidth, screenHeight);
            needsLayout = false;
        }
        buttons[0].body.setFrame(0);
        drawFrame(subtitleText, 0, 90, 124, 140, -1, 20, true);
    }

    private static void drawProgressBar(int centerX, int y, int value, int total) {
        // A negative value hides the bar. total must be non-zero.
        if (value >= 0) {
            int left = centerX - MenuLayout.barLength / 2;
            y--;
            // For example, with barLength 100, value 3 and total 4, 75 pixels are filled and 25
            // are left empty.
            int filled = value * MenuLayout.barLength / total;
            BaseCanvas.canvasGraphics.setColor(16747057);
            fillClippedRect(left, y, filled, 2);
            BaseCanvas.canvasGraphics.setColor(15132390);
            fillClippedRect(left + filled, y, MenuLayout.barLength - filled, 2);
            buttons[0].body.setFrame(0);
            // The hint is not drawn while jumpPoints is 3.
            if (hintText != null && jumpPoints != 3) {
                drawString(hintText, 0, left, 190, 0);
            }
        }
    }
}
