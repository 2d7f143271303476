import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    static Graphics graphics = null;
    static int lapCount;
    static int currentSpeed;
    static int playTime;
    static boolean aiOnly;
    static int raceType;
    static int isPaused;
    static int lastRank;
    static int trackIndex;
    static boolean record;
    static int commentaryMode;
    static int[] bounds;
    static boolean nearFinish;
    static boolean rankingFrozen;
    static int arrowFrame;
    static int arrowX;
    static int raceState;
    static int raceSubState;
    static int countdown;
    static int countdownTimer;
    static int resultTimer;
    static int menuIndex;
    static int menuScroll;
    static int redrawFlags;
    static Sprite[] sprites;
    static int[] mirrorPixels;
    static int[] pathY;
    static int bufferWidth;
    static int bufferHeight;
    static int hudPosition;
    static int hudGear;
    static boolean carSelected;
    static int cameraAngle;
    static int brakeForce;
    static int lap;
    static int lastScrollX;
    static int lastScrollY;
    static int segmentIndex;
    static int segmentFrac;
    static int heightValue;
    static int curveBase;
    static int baseY;
    static int roadCenter;
    static int roadFogColor;
    static int bgShift;
    static int fogStart;
    static Image[][] roadTextures;
    static int bottomOffset;
    static int segmentCount;
    static int laneCount;
    static int[] curveTable;
    static int[] cosTable;
    static int[][] racingLine;
    static int[][] columnBuffers;
    static int laneStart;
    static int finishSegment;
    static boolean finish;
    static boolean finishAnnounced;
    static int currentEvent;
    static int[] sideWidths;
    static int[][] sideColors;
    static byte[] sideMask;
    static int[] roadColors;
    static int[] roadColorIndex;
    static byte[] segmentFlags;
    static int[] segmentAngles;
    static byte[] segmentTexture;
    static int[] actorCounts;
    static int[] drawY;
    static int[] carSpeed;
    static int[] carAngle;
    static int[] carHealth;
    static int[] carBoost;
    static int[] carPos;
    static int[] carRank;
    static int[] rowBottom;
    static int[] rowLeft;
    static int[] rowWidth;
    static short[] actorSlots;
    static Racer[][] actorLists;
    static int roadTop;
    static int[] projectionDepthRef;
    static int[] savedCurve;
    static int[] laneAhead;
    static int[] obstacleX;
    static int[] collisionY;
    static int[] coinX;
    static int sideIncrement;
    static int steerOffset;
    static int steering;
    static int horizonOffset;
    static int steerRatio;
    static int rashBrakePos;
    static int hoverY;
    static int sideSpeed;
    static int rashBrake;
    static int overlaySpriteIndex;
    static int playerPos;
    static Racer player;
    static Racer[] racers;
    static int labelWidth;
    static int frameCounterTotal;
    static int viewWidth;
    static int clipBottom;
    static int clipTop;
    static int viewLeft;
    static int baseHorizon;
    static int eventCooldown;
    static int pendingEvents;
    static int curveStart;
    static int curveHugCount;
    static int lastCurveSegment;
    static boolean overtakeAnnounced;
    static boolean closeRaceAnnounced;
    static int cameraLead;
    static int cameraLag;
    static int viewShift;

    private static void loadPlayerSprite() throws Exception {
        loadAsset("/8");
        loadSprite(overlaySpriteIndex, false);
        sprites[overlaySpriteIndex].frame.setFrame(playerPos);
        sprites[overlaySpriteIndex].frame.setFrame(playerPos);
        sprites[overlaySpriteIndex].frame.setFrameRange(playerPos, 0, -1, -1);
        Racer.focusSprite = sprites[overlaySpriteIndex];
    }

    private static void stopRace() {
        if (player != null) {
            releaseSprite(overlaySpriteIndex);
        }
        Racer.focusSprite = null;
    }

    private static void updateCamera() {
        int speed;
        if (Racer.lapIndex == 0) {
            speed = 0;
        } else {
            int start = player.segmentStarts[Racer.lapIndex - 1];
            int end;
            if (Racer.lapIndex == player.segmentStarts.length) {
                end = player.segmentEnd;
            } else {
                end = player.segmentStarts[Racer.lapIndex];
            }
            // The screen range is spread over the current lap section. The integer division
            // truncates, so a section longer than the range gives a scale of 0, and equal start
            // and end values would divide by zero.
            int scale = (GameConfig.screenMax - GameConfig.screenMin) / (end - start);
            speed = (player.distance - start) * scale;
            if (speed > GameConfig.screenLimit - GameConfig.screenMin) {
                speed = GameConfig.screenLimit - GameConfig.screenMin;
            } else if (speed < 0) {
                speed = 0;
            }
        }
        // The low two bits of the frame counter add a 0–3 pixel jitter on every frame.
        player.cameraX = GameConfig.screenMin + speed + (frameCounterTotal & 3);
    }

    static int drawNumber(Sprite sprite, int baseFrame, int number, int x, int y, int spacing) {
        // Only two digits fit, so numbers above 99 draw nothing and return width 0. A number below
        // 10 still draws a leading zero.
        if (number > 99) {
            return 0;
        }
        int temp = drawDigit(sprite, baseFrame, number / 10, x, y);
        temp += drawDigit(sprite, baseFrame, number % 10, x + temp + spacing, y);
        // The returned advance counts the spacing twice, once between the digits and once after
        // the last.
        return temp + (spacing << 1);
    }

    static int drawDigit(Sprite sprite, int baseFrame, int digit, int x, int y) {
        int frameIndex = baseFrame + digit % 10;
        sprite.draw(screen, frameIndex, x, y);
        sprite.frame.measure(bounds, frameIndex, 0, 0, 0);
        // The width is measured from the frame bounds, with left and right extents added as sizes,
        // so digits may vary in width.
        return sizeOf(bounds[0]) + sizeOf(bounds[2]);
    }

    // Rotates the mirror buffer by deg around (hudPosition, hudGear) into pathY, 12-bit fixed point.
    private static void rotateView(int deg) {
        if (!carSelected) {
            return;
        }
        int dx = hudPosition;
        int dy = hudGear;
        int cos = cosOf(deg);
        int sin = sinOf(deg);
        for (int x = 0; x < bufferWidth; x++) {
            for (int y = 0; y < bufferHeight; y++) {
                // This is an inverse mapping: each destination pixel takes the source pixel
                // rotated back, so no holes appear. Sources outside the buffer leave the old pathY
                // value in place.
                int x_ = dx + ((((x - dx) * cos) + ((y - dy) * sin)) >> 12);
                int y_ = dy + ((((y - dy) * cos) - ((x - dx) * sin)) >> 12);
                if (x_ >= 0 && y_ >= 0 && x_ < bufferWidth && y_ < bufferHeight) {
                    pathY[(y * bufferWidth) + x] = mirrorPixels[(y_ * bufferWidth) + x_];
                }
            }
        }
    }

    private static void updateRacers() throws Exception {
        int x1 = 0;
        int y1 = 0;
        int z1 = 0;
        int seg = segmentIndex;
        int laneIndex = laneStart;
        int d = lastScrollX;
        int pixelY = cosTable[seg] - lastScrollY;
        int pixelW = -heightValue;
        int scale = -segmentFrac;
        // The vertical drop is found from the player's fraction inside the current segment. When
        // the camera segment lags behind the player's, a full segment of 1024 units of slope is
        // added.
        int drop = toScreen(player.fraction * sinOf(pixelY));
        if (player.segment != segmentIndex) {
            drop += toScreen(sinOf(cosTable[segmentIndex] - lastScrollY) << 10);
        }
        int pixelX = -brakeForce - drop;
        int depth = bottomOffset << 1;
        int newY = 0;
        int i;

        // Six road segments ahead of the camera are walked, and the projected data for each is
        // stored at index i. Index 6 is filled after the loop as the far end of the last segment.
        for (i = 0; i < 6; i++) {
            actorSlots[i] = 0;
            int dirX = -sinOf(d);
            segmentAngles[i] = d;
            newY = cosOf(pixelY);
            int newZ = sinOf(pixelY);
            actorCounts[i] = seg;
            savedCurve[i] = laneIndex;
            drawY[i] = pixelW;
            carSpeed[i] = scale;
            carAngle[i] = pixelX;
            carHealth[i] = dirX;
            carBoost[i] = newY;
            carPos[i] = newZ;
            int tmpX = pixelW - bottomOffset;
            int tmpY = scale;
            int tmpZ = pixelX;
            pixelW += shiftToScale(dirX, 12, 10);
            scale += shiftToScale(newY, 12, 10);
            pixelX += shiftToScale(newZ, 12, 10);
            x1 = pixelW - bottomOffset;
            y1 = scale;
            z1 = pixelX;
            coinX[i] = 0;
            carRank[i] = 0;

            // 500 is the near plane. Segment ends closer than this are not projected and keep
            // width 0, which marks the segment as not drawn.
            if (y1 >= 500) {
                // clip the near edge to the projection plane
                if (tmpY < 500) {
                    // The start point is interpolated along the segment to where its depth crosses
                    // 500. For example, tmpY=300 and y1=700 gives k=200 and total=400, so the
                    // point moves halfway.
                    int k = 500 - tmpY;
                    int total = y1 - tmpY;
                    tmpX += (k * (x1 - tmpX)) / total;
                    tmpZ += (k * (z1 - tmpZ)) / total;
                    tmpY = 500;
                }
                int H0 = focalLength(cameraAngle) / tmpY;
                int aTmp = baseY - toScreen(tmpZ * H0);
                int aMax = GameConfig.originX + toScreen(tmpX * H0);
                int aW = toScreen(depth * H0);
                // Rounding up to an even row keeps the road on the two-line step used by the
                // texture loop.
                aTmp = (aTmp + 1) & (~1);
                // The width is clamped to 22..350, the range the road textures cover. The x
                // position is shifted so the road stays centred, and beyond 350 it is also skewed
                // by the lateral offset heightValue.
                if (aW < 22) {
                    aMax += (aW - 22) >> 1;
                    aW = 22;
                } else if (aW > 350) {
                    int oth = aW - 350;
                    aMax += (oth >> 1) + ((heightValue * oth) / (bottomOffset << 1));
                    aW = 350;
                }
                obstacleX[i] = aMax;
                collisionY[i] = aTmp;
                coinX[i] = aW;
            }

            if (y1 >= 500) {
                int temp = scale - shiftToScale(newY, 12, 10);

                // A zero depth is forced to 1 to avoid dividing by zero. Depths under 500 project
                // at the near-plane scale.
                if (temp == 0) {
                    temp = 1;
                }
                projectionDepthRef[i] = Math.abs(focalLength(cameraAngle) / temp);
                int yd;
                if (temp < 500) {
                    yd = focalLength(cameraAngle) / 500;
                } else {
                    yd = focalLength(cameraAngle) / temp;
                }
                carRank[i] = yd;
            }

            seg++;
            if (seg >= segmentCount) {
                seg = 0;
            }

            int currentLane = laneIndex;
            // laneAhead looks at whether the next column buffer starts within six segments of the
            // first visible segment, allowing for wrap.
            int nextLane = (laneIndex + 1) % columnBuffers.length;
            if (isInRange(columnBuffers[nextLane][0], (actorCounts[0] + 6 - 1) % segmentCount)) {
                laneAhead[i] = nextLane;
            } else {
                laneAhead[i] = currentLane;
            }
            // The lane index moves on to the next column buffer only once seg is inside its
            // six-segment window, so it never skips a buffer.
            laneIndex = (currentLane + 1) % columnBuffers.length;
            if (!isInRange(columnBuffers[laneIndex][0], seg)) {
                laneIndex = currentLane;
            }
            d += curveTable[seg];
            pixelY = cosTable[seg] - lastScrollY;
        }

        coinX[i] = 0;
        carRank[i] = 0;
        if (y1 >= 500 && newY > 0) {
            int tmpW = focalLength(cameraAngle) / y1;
            int fy = baseY - toScreen(z1 * tmpW);
            int fx = GameConfig.originX + toScreen(x1 * tmpW);
            int fw = toScreen(depth * tmpW);
            fy = (fy + 1) & (~1);
            drawY[i] = pixelW;
            carSpeed[i] = scale;
            carAngle[i] = pixelX;
            if (fw < 22) {
                fx += (fw - 22) >> 1;
                fw = 22;
            }
            obstacleX[i] = fx;
            collisionY[i] = fy;
            coinX[i] = fw;
            carRank[i] = tmpW;
        }

        int laneInput = curveBase + (curveTable[player.segment] * player.fraction >> 10) - (lap << 1);
        steerOffset = fixedOf(laneInput) * steerRatio;

        // weighted average of the slope behind the camera, nearer segments count more
        int weighted = 0;
        int weightSum = 0;
        int horizonScale = focalLength(horizonOffset);
        for (int k = 0; k < 6; k++) {
            // Weights run from 1 for the farthest sample to 6 for the nearest, and weightSum is
            // therefore 21.
            weighted += fixedMul(sinOf(cosTable[(segmentIndex + 6 - k) % segmentCount]), horizonScale) * (k + 1);
            weightSum += k + 1;
        }
        int tilt = toScreen(weighted / weightSum);

        int sGB = steering;
        steering = approach(steering, collisionY[6] - horizonOffset - tilt, frameDelta) + sideIncrement;
        rashBrakePos = toScreen(fixedMul(laneInput << 1, rashBrake));

        // rashBrakePos is brought down to zero or below by repeated subtraction of sideSpeed. A
        // sideSpeed of zero or less would never end this loop.
        if (rashBrakePos > 0) {
            while (rashBrakePos > 0) {
                rashBrakePos -= sideSpeed;
            }
        }

        hoverY += steering - sGB;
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
        roadTop = clipBottom;
        int bottom = clipBottom;
        int rowX = viewLeft - viewShift;
        int rowW = viewWidth;
        beginRoadPass();
        for (int i = 0; i < 6; i++) {
            boolean leftDrawn = false;
            boolean rightDrawn = false;
            if (coinX[i] != 0 && coinX[i + 1] != 0) {
                rowBottom[i] = bottom;
                rowLeft[i] = rowX;
                rowWidth[i] = rowW;
                int x0 = obstacleX[i];
                int y0 = collisionY[i];
                int w0 = coinX[i];
                int x1 = obstacleX[i + 1];
                int y1 = collisionY[i + 1];
                int w1 = coinX[i + 1];
                if (y0 >= clipTop && y1 <= clipBottom) {
                    int depth = carSpeed[i];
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
                        rowBottom[i] = bottom;
                    } else if (y0 >= y1) {
                        int row = y0;
                        // Drawing starts just above the highest row already painted, so farther
                        // road never overdraws nearer road.
                        if (y0 >= roadTop) {
                            row = roadTop - 2;
                        } else if (row >= clipBottom) {
                            row = clipBottom - 2;
                        }
                        if (y1 < clipTop) {
                            y1 = clipTop;
                        }
                        if (row >= y1 && rowWidth[i] > 0) {
                            int baseColor = (seg & 1) == 0 ? roadColors[roadColorIndex[seg] * 4 + 0] : roadColors[roadColorIndex[seg] * 4 + 1];
                            int roadColor = blendPixel(roadFogColor, baseColor, fade);
                            if ((segmentFlags[seg] & 0xc0) == 64) {
                                int side = segmentFlags[seg] & 0xf;
                                int sideColor;
                                // The colour 0xFF00FF, given here in decimal, is excluded from the
                                // fog blend.
                                if (((sideColor = sideColors[side][seg & 1]) & 0xffffff) != 16711935) {
                                    sideColor = blendPixel(bgShift, sideColor, fade);
                                }
                                int sideWidth = sideWidths[side];
                                int nextScale = carRank[i + 1];
                                if (edgeStarted == 0) {
                                    drawLeft = 0;
                                    drawRight = 0;
                                    byte mask = sideMask[side];
                                    int startOffset = toScreen(sideWidth * carRank[i]);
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
                                int offset = toScreen(sideWidth * nextScale);
                                int edgeLimit = 0;
                                if (drawLeft != 0) {
                                    int prevX = leftEdgeX;
                                    leftEdgeX = x1 - offset - 1;
                                    drawLeftEdge(prevX, leftEdgeX, x0 + 4, x1 + 4, y0, y1, rowX, roadColor, sideColor);
                                    leftDrawn = true;
                                    edgeLimit = Math.max(x0, x1);
                                }
                                if (drawRight != 0) {
                                    int prevX = rightEdgeX;
                                    rightEdgeX = x1 + w1 + offset;
                                    drawRightEdge(prevX, rightEdgeX, x0 + w0 - 4, x1 + w1 - 4, y0, y1, edgeLimit, rowRight, roadColor, sideColor);
                                    rightDrawn = true;
                                }
                            }
                            fillRoadSegment(leftDrawn, rightDrawn, x0, x1, w0, w1, y0, y1, rowX, rowRight, roadColor);
                            // 16.16 fixed point steps per scanline, two lines per texture row
                            int xStep = (x1 - x0 << 16) / (y1 - y0 - 1);
                            int wStep = (w1 - w0 << 16) / (y1 - y0 - 1);
                            int xPos = (x0 << 16) + (row - y0) * xStep;
                            int wPos = (w0 << 16) + (row - y0) * wStep;
                            int xStep2 = xStep << 1;
                            int wStep2 = wStep << 1;
                            // Texture ids of 2 or more take the texture of the segment six
                            // earlier, which needs seg to be at least 6 there.
                            Image[] images = roadTextures[segmentTexture[seg] >= 2 ? segmentTexture[seg - 6] : segmentTexture[seg]];
                            while (row >= y1) {
                                int lineWidth = wPos >> 16;
                                // Each 8 pixels of line width above 22 selects the next texture,
                                // so widths of 22..350 map to indexes 0..41.
                                int texIndex = lineWidth - 22 >> 3;
                                int regionWidth = images[texIndex].getWidth();
                                int dstX = (xPos >> 16) - (regionWidth - lineWidth >> 1);
                                int srcX = 0;
                                int overLeft;
                                if ((overLeft = dstX - rowLeft[i]) < 0) {
                                    regionWidth += overLeft;
                                    srcX = 0 - overLeft;
                                    dstX = rowLeft[i];
                                }
                                int overRight;
                                // The region is clipped to this segment's recorded row span on
                                // both sides before drawRegion.
                                if ((overRight = rowLeft[i] + rowWidth[i] - (dstX + regionWidth)) < 0) {
                                    regionWidth += overRight;
                                }
                                if (regionWidth > 0) {
                                    screen.drawRegion(images[texIndex], srcX, 0, regionWidth, 2, 0, dstX, row, 20);
                                }
                                row -= 2;
                                xPos -= xStep2;
                                wPos -= wStep2;
                            }
                            roadTop = row + 2;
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
        rowLeft[6] = rowX;
        rowWidth[6] = rowW;
    }

    private static void updateRace(int delta) throws Exception {
        player.update(delta);
        for (int i = 0; i < racers.length; i++) {
            if (racers[i].driverType != 0) {
                racers[i].update(delta);
            }
        }
        if (eventCooldown <= 0) {
            // keep only the lowest pending event bit
            currentEvent = (pendingEvents & (pendingEvents - 1)) ^ pendingEvents;
            showEvent();
            pendingEvents = 0;
        }
        if (!rankingFrozen) {
            int lower = Math.max(0, player.rankIndex - 2);
            // The redraw window runs from two places ahead of the player to two places behind, and
            // always covers at least the first three places, so only swaps the HUD shows set
            // redraw bit 2.
            int upper = Math.min(Math.max(player.rankIndex + 1 + 1, 3), racers.length);
            // A single bubble pass from the back swaps adjacent active racers whose progress
            // compares ahead. Each frame a racer can gain at most one place per pair, and
            // rankIndex is kept equal to the array index of every swapped racer.
            for (int i = racers.length - 1; i > 0; i--) {
                Racer ahead = racers[i - 1];
                if (racers[i].active && ahead.active && racers[i].rankIndex > ahead.rankIndex) {
                    if (racers[i].compareProgress(ahead) > 0) {
                        racers[i].rankIndex = i - 1;
                        racers[i - 1].rankIndex = i;
                        Racer swap = racers[i];
                        racers[i] = racers[i - 1];
                        racers[i - 1] = swap;
                        if (lower <= i && i <= upper) {
                            redrawFlags |= 2;
                        }
                        if ((racers[i].driverType == 0 || racers[i - 1].driverType == 0) && !overtakeAnnounced && racers[i - 1].driverType == 0
                                && racers[i - 1].lap == racers[i].lap && randomInt(0, 100) < 5) {
                            overtakeAnnounced = true;
                            pendingEvents |= 0x2000;
                        }
                    } else {
                        overtakeAnnounced = false;
                    }
                }
            }
        }
        baseY = baseHorizon;
        segmentIndex = player.segment;
        // In the chase view the camera sits cameraLead + cameraLag behind the player. A negative
        // fraction borrows one segment of 1024 units and steps segmentIndex back, wrapping to the
        // last segment below zero.
        segmentFrac = player.fraction - (carSelected ? 0 : cameraLead + cameraLag);
        if (segmentFrac < 0) {
            segmentFrac += 1024;
            segmentIndex--;
            if (segmentIndex < 0) {
                segmentIndex += segmentCount;
            }
            lastScrollX = (-(curveTable[player.segment] * player.fraction) >> 10) + lap;
            heightValue = player.offsetX;
            heightValue -= toScreen(sinOf(lastScrollX) << 10);
            heightValue -= toScreen(sinOf(lastScrollX + curveTable[player.segment]) * player.fraction);
        } else {
            // Past the segment midpoint the camera is in the player's own segment, so the scroll
            // angle is the rest of the current segment's curve, scaled by 1024 minus the fraction;
            // a fraction of 256 on a curve of 40 gives 40*768>>10 = 30, plus lap.
            lastScrollX = (curveTable[player.segment] * (1024 - player.fraction) >> 10) + lap;
            heightValue = player.offsetX - toScreen(sinOf(lastScrollX) * player.fraction);
        }
        lastScrollY = approach(lastScrollY, cosTable[segmentIndex], delta * 3);
        if (curveTable[player.segment] != 0 && curveTable[player.nextSegment] == 0) {
            curveStart = player.segment;
            lastCurveSegment = curveStart;
            if (commentaryMode != 0 && randomInt(0, 100) < 10 && player.distance >= GameConfig.commentDistance) {
                pendingEvents |= 0x200;
            }
        } else if (curveTable[player.segment] == 0 && curveTable[player.nextSegment] != 0) {
            int curveLength = player.segment - curveStart;
            if (randomInt(0, 100) < 10) {
                if (curveHugCount > curveLength >> 1) {
                    pendingEvents |= 0x800;
                }
                curveHugCount = 0;
            }
        } else if (player.segment != lastCurveSegment && curveTable[player.segment] != 0 && curveTable[player.nextSegment] != 0) {
            lastCurveSegment = player.segment;
            if (Math.abs(player.offsetX - racingLine[player.segment][0]) <= 50) {
                curveHugCount++;
            }
        }
        // The close-race check runs only when the player is second, fourth or twenty-second and
        // within 4096 progress units of the racer just ahead. rankIndex 21 needs at least 22
        // racers in the array.
        if (player.rankIndex == 1 && player.compareProgress(racers[0]) >= -4096 || player.rankIndex == 3 && player.compareProgress(racers[2]) >= -4096
                || player.rankIndex == 21 && player.compareProgress(racers[20]) >= -4096) {
            if (!closeRaceAnnounced && randomInt(0, 100) < 5 && player.distance > racers[player.rankIndex - 1].distance) {
                closeRaceAnnounced = true;
                pendingEvents |= 0x4000;
            }
        } else {
            closeRaceAnnounced = false;
        }
        updateOpponents(delta);
        // "Near finish" means within the 30 segments before finishSegment. The segment index does
        // not wrap here, so a finishSegment below 30 shrinks the window.
        nearFinish = player.segment > finishSegment - 30 && player.segment < finishSegment;
        // The announcement is made once per approach and never on the last lap. It resets only
        // after the player leaves the window, and returning early skips that reset in the same
        // frame.
        if (!finishAnnounced && !finish && nearFinish && eventCooldown == 0 && player.lap < lapCount - 1) {
            pendingEvents |= 0x40;
            finishAnnounced = true;
            return;
        }
        if (!nearFinish) {
            finishAnnounced = false;
        }
    }

    private static int slopeBetween(int from, int to) {
        int ay1 = columnBuffers[from][1];
        int ax1 = columnBuffers[from][0];
        int ay2 = columnBuffers[to][1];
        int ax2 = columnBuffers[to][0];

        // This divides by zero when both column buffers start at the same wrapped index.
        int slope = shiftToScale(ay2 - ay1, 0, 10) /
                wrappedDiff(ax2, ax1);

        return slope;
    }

    private static int ratioBetween(int from, int to) {
        int ax1 = columnBuffers[from][0];
        int ax2 = columnBuffers[to][0];

        int depth = focalLength(255) /
                wrappedDiff(ax2, ax1);

        return depth;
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
        labelWidth = (drawY[3] - drawY[0]) / 10;
        Racer minNpc = null;
        Racer secondNpc = null;
        if (!finish) {
            for (int slot = 5; slot >= 0; slot--) {
                int seg = actorCounts[slot];
                int dx = drawY[slot];
                int dz = carSpeed[slot];
                int dxx = carAngle[slot];
                int scale = carRank[slot];

                int fade;
                if (dz > fogStart) {
                    fade = ((dz - fogStart) << 8) / (6144 - fogStart);
                } else {
                    fade = 0;
                }

                int color = 12303813;
                if (fade > 0) {
                    color = blendPixel(bgShift, color, fade);
                }

                // start segment: two triangles from the road edge up to the gantry
                if (seg == 0 && dz > 500) {
                    int left = obstacleX[slot];
                    int right = left + coinX[slot];
                    int top = collisionY[slot];
                    int cp = drawY[slot] - bottomOffset;
                    int ce = drawY[slot] + bottomOffset;
                    // The gantry top sits 30 units up the segment's slope, and its projected depth
                    // is forced to be non-zero.
                    int yd = toScreen(carBoost[slot] * 30) + carSpeed[slot];
                    if (yd == 0) {
                        yd = 1;
                    }
                    int H = focalLength(cameraAngle) / yd;
                    int sx0 = GameConfig.originX + toScreen(cp * H);
                    int sx1 = GameConfig.originX + toScreen(ce * H);
                    int sy = baseY - toScreen(carAngle[slot] * H);
                    screen.setColor(color);
                    screen.fillTriangle(left, top, sx0, sy, sx1, sy);
                    screen.fillTriangle(left, top, sx1, sy, right, top);
                }

                drawScene(3 > laneCount ? laneCount : 3, seg, slot, dx, dz, dxx, scale, 0, fade);

                // animated marker at the start segment during the final lap
                if (seg == 0 && player.lap == lapCount - 1 && dz != 0 && player.segment > 5) {
                    int cx = arrowX + dx;
                    int cy = dxx;
                    // The marker size comes from cameraLead over depth and is doubled. The depth
                    // must be non-zero, which the condition above checks.
                    int ss = focalLength(cameraLead) / dz << 1;
                    int ox = GameConfig.originX + toScreen(cx * scale);
                    int oy = baseY - toScreen(cy * scale);
                    // The arrow advances one frame every other tick and cycles through 6 frames.
                    if (tickCount % 2 == 0) {
                        arrowFrame = (arrowFrame + 1) % 6;
                    }
                    if (dz > 500) {
                        drawAnimatedFrame(60, ss, ox, oy, 0);
                    }
                }

                if (slot <= 6) {
                    Racer[] projections = actorLists[slot];
                    short count = actorSlots[slot];
                    for (int i = 0; i < count; i++) {
                        projections[i].updateState();
                        // The last two type-1 racers met while walking from far to near are kept,
                        // and finish is called on them after all slots are drawn.
                        if (projections[i].driverType == 1) {
                            secondNpc = minNpc;
                            minNpc = projections[i];
                        }
                    }
                }
            }
        }

        if (!finish) {
            if (secondNpc != null) {
                secondNpc.finish();
            }
            if (minNpc != null) {
                minNpc.finish();
            }
        }

        if (finish) {
            drawLevelMap();
        }
    }

}
