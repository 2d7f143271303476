import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    static int gameMode;
    static int subMode;
    static byte[] keyCodes;
    static String currentLabel;
    static int tickCount;
    static int menuCursor;
    static boolean isPaused;
    static boolean needsRepaint;
    static int raceLap;
    static int languageIndex;
    static int boardTop;
    static int[][] checkpoints;
    static int layoutX;
    static int layoutY;
    static int layoutWidth;
    static int layoutHeight;
    static int layoutGap;
    static int basePos;
    static String[] carNames;
    static Sprite[] sprites;
    static int[] pixelBuffer;
    static String[] creditLines;
    static int[] headerFields;
    static int[] backdropPixels;
    static Image[] backdropImages;
    static int bonusCount;
    static int colorA;
    static int brakeForce;
    static Image[][] carImages;
    static int bottomOffset;
    static int trackHeightUnits;
    static int activeColor;
    static int inactiveColor;
    static int colorDim;
    static byte segmentDivisor;
    static int segmentLength;
    static int segmentCount;
    static int laneCount;
    static int[] curveTable;
    static int[] cosTable;
    static byte[] mapBytes;
    static byte[] segmentMarks;
    static int[][] rowBuffers;
    static int[][] columnBuffers;
    static int finishSegment;
    static int brakeForce2;
    static int panelOffsetA;
    static int gearRatio;
    static int exitX;
    static int drag;
    static int directionSign;
    static int decorCount;
    static byte[] attrBytes;
    static short[][][] decorShapes;
    static int signCount;
    static int[] bulletX;
    static int[][] bulletFlags;
    static byte[] signTypes;
    static int propCount;
    static int[] bulletY;
    static int[] angleSpeed;
    static int[][] cornerPoints;
    static short[][] animData;
    static short[][] actionData;
    static int[] carX;
    static int[] carY;
    static byte[] paletteBytes;
    static int tunnelCount;
    static byte[] musicData;
    static short[] soundIds;
    static short[] effectIds;
    static byte[] segmentFlags;
    static byte[] carType;
    static byte[] configBytes;
    static byte[] recordBytes;
    static byte[] scoreBytes;
    static int gridRows;
    static int gridColumns;
    static int shadeHigh;
    static int zoneCount;
    static int[] coinY;
    static short[] decalIds;
    static short[] decalFlags;
    static int activePanel;
    static int panelFrame;
    static int curveStep;
    static int heading;
    static int driftFactor;
    static int previewWidth;
    static int angleScale;
    static int cameraX3;
    static int bumpHeight;
    static int screenWidth;
    static boolean[] solidFlags;

    /**
     * Reads one track entry from resource "/3" strictly in file order, so every read, skip and
     * ignored byte below must stay in this sequence or all later fields shift. Any exception ends
     * loading early, leaving the fields read so far set and the rest as before.
     */
    private static void loadTrack2(int trackIndex) {
        String trackFile;
        try {
            trackFile = "";
            trackFile += "/3";
            GameCanvas.openResource(trackFile);
            GameCanvas.selectEntry(trackIndex);
            headerFields = new int[17];
            // The first 144 bytes of the entry are not used here.
            GameCanvas.skipBytes(144);
            headerFields[8] = GameCanvas.readByte() & 0xFF;
            headerFields[9] = readColor();
            headerFields[10] = readColor();
            bonusCount = readColor();
            headerFields[11] = readColor();
            headerFields[12] = readColor();
            headerFields[13] = readColor();
            headerFields[14] = readColor();
            brakeForce = GameCanvas.readShort();
            headerFields[2] = GameCanvas.readByte() & 0xFF;
            headerFields[3] = GameCanvas.readByte() & 0xFF;
            headerFields[4] = GameCanvas.readByte() & 0xFF;
            headerFields[5] = GameCanvas.readShort();
            headerFields[6] = GameCanvas.readShort();
            headerFields[7] = GameCanvas.readShort();
            bottomOffset = GameCanvas.readShort();
            trackHeightUnits = GameCanvas.readShort();
            activeColor = readColor();
            inactiveColor = readColor();
            byte laneCount5 = (byte) (GameCanvas.readByte() & 0xFF);
            // Bits 4 to 6 of the byte give the divisor, so it ranges 0 to 7; for example 0x35
            // gives 3.
            segmentDivisor = (byte) ((laneCount5 & 112) >> 4);
            // The track width is twice bottomOffset, split into segmentDivisor lanes; bottomOffset
            // 300 with divisor 3 gives 200.
            segmentLength = bottomOffset << 1;
            segmentLength /= segmentDivisor;
            colorDim = readColor();
            // Read only to advance past this field.
            readColor();
            headerFields[15] = readColor();
            headerFields[16] = readColor();
            boardTop = GameCanvas.readByte() & 0xFF;
            // With a zero count the previous checkpoints array is kept, not cleared.
            if (boardTop != 0) {
                checkpoints = new int[boardTop][2];
                for (int checkpoint = 0; checkpoint < boardTop; ++checkpoint) {
                    checkpoints[checkpoint][0] = GameCanvas.readShort();
                    checkpoints[checkpoint][1] = GameCanvas.readShort();
                }
            }
            basePos = GameCanvas.readShort();
            gridRows = GameCanvas.readShort();
            gridColumns = GameCanvas.readByte() & 0xFF;
            GameCanvas.readByte();
            shadeHigh = GameCanvas.readByte() & 0xFF;
            zoneCount = GameCanvas.readShort();
            if (zoneCount != 0) {
                coinY = new int[zoneCount];
                decalIds = new short[zoneCount];
                decalFlags = new short[zoneCount];
                for (int zone = 0; zone < zoneCount; ++zone) {
                    coinY[zone] = readColor();
                    decalIds[zone] = (short) GameCanvas.readShort();
                    decalFlags[zone] = (short) GameCanvas.readShort();
                }
            } else {
                coinY = null;
                decalIds = null;
                decalFlags = null;
            }
            int carCount = GameCanvas.readShort();
            // Arrays are allocated even for a count of zero, so car arrays are never null after
            // this point.
            if (carCount >= 0) {
                carX = new int[carCount];
                carY = new int[carCount];
                paletteBytes = new byte[carCount];
                animData = new short[carCount][];
                actionData = new short[carCount][];
                for (int car = 0; car < carCount; ++car) {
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
                    // the entry stays null, and applyBorders skips nulls.
                    if (animFirst >= 0 && animSecond >= 0) {
                        animData[car] = new short[5];
                        animData[car][0] = (short) animFirst;
                        animData[car][1] = (short) animSecond;
                        animData[car][2] = animOffset;
                        animData[car][3] = (short) animParamA;
                        animData[car][4] = (short) animParamB;
                    }
                    // Likewise the action pair is kept only when both halves are present.
                    if (actionFirst >= 0 && actionSecond >= 0) {
                        actionData[car] = new short[2];
                        actionData[car][0] = (short) actionFirst;
                        actionData[car][1] = (short) actionSecond;
                    }
                    carX[car] = GameCanvas.readShort();
                    carY[car] = GameCanvas.readShort();
                    // Skipped byte between position and palette.
                    GameCanvas.readByte();
                    paletteBytes[car] = (byte) (GameCanvas.readByte() & 0xFF);
                }
            }
            int skipCount;
            // Length-prefixed block that is skipped whole.
            if ((skipCount = GameCanvas.readByte() & 0xFF) > 0) {
                GameCanvas.skipBytes(skipCount);
            }
            decorCount = GameCanvas.readShort();
            if (decorCount > 0) {
                attrBytes = new byte[decorCount];
                decorShapes = new short[decorCount][][];
                for (int decor = 0; decor < decorCount; ++decor) {
                    attrBytes[decor] = (byte) (GameCanvas.readByte() & 0xFF);
                    // The shape count comes from the attribute byte, which is stored signed.
                    decorShapes[decor] = new short[attrBytes[decor]][];
                    for (int shape = 0; shape < attrBytes[decor]; ++shape) {
                        byte shapeType = (byte) (GameCanvas.readByte() & 0xFF);
                        // Each shape type has its own fixed length: type 0 has three bytes, types
                        // 1 and 3 four shorts, type 2 six, type 6 nine and type 5 one; index 0
                        // always repeats the type.
                        if (shapeType == 0) {
                            decorShapes[decor][shape] = new short[4];
                            decorShapes[decor][shape][0] = (short) shapeType;
                            decorShapes[decor][shape][1] = (short) (GameCanvas.readByte() & 0xFF);
                            decorShapes[decor][shape][2] = (short) (GameCanvas.readByte() & 0xFF);
                            decorShapes[decor][shape][3] = (short) (GameCanvas.readByte() & 0xFF);
                            continue;
                        }
                        if (shapeType == 1) {
                            decorShapes[decor][shape] = new short[5];
                            decorShapes[decor][shape][0] = (short) shapeType;
                            decorShapes[decor][shape][1] = (short) GameCanvas.readShort();
                            decorShapes[decor][shape][2] = (short) GameCanvas.readShort();
                            decorShapes[decor][shape][3] = (short) GameCanvas.readShort();
                            decorShapes[decor][shape][4] = (short) GameCanvas.readShort();
                            continue;
                        }
                        if (shapeType == 2) {
                            decorShapes[decor][shape] = new short[7];
                            decorShapes[decor][shape][0] = (short) shapeType;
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
                            decorShapes[decor][shape][0] = (short) shapeType;
                            decorShapes[decor][shape][1] = (short) GameCanvas.readShort();
                            decorShapes[decor][shape][2] = (short) GameCanvas.readShort();
                            decorShapes[decor][shape][3] = (short) GameCanvas.readShort();
                            decorShapes[decor][shape][4] = (short) GameCanvas.readShort();
                            continue;
                        }
                        if (shapeType == 6) {
                            decorShapes[decor][shape] = new short[10];
                            decorShapes[decor][shape][0] = (short) shapeType;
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
                        decorShapes[decor][shape][0] = (short) shapeType;
                        decorShapes[decor][shape][1] = (short) GameCanvas.readShort();
                    }
                }
            }
            signCount = GameCanvas.readShort();
            if (signCount > 0) {
                bulletX = new int[signCount];
                signTypes = new byte[signCount];
                bulletFlags = new int[signCount][2];
                for (int sign = 0; sign < signCount; ++sign) {
                    bulletX[sign] = GameCanvas.readShort();
                    signTypes[sign] = (byte) (GameCanvas.readByte() & 0xFF);
                    for (int flag = 0; flag < 2; ++flag) {
                        bulletFlags[sign][flag] = readColor();
                    }
                }
            }
            propCount = GameCanvas.readByte() & 0xFF;
            if (propCount > 0) {
                // Four ints per prop, stored flat: two colours then two bytes.
                bulletY = new int[propCount * 4];
                for (int prop = 0; prop < propCount; ++prop) {
                    bulletY[prop * 4 + 0] = readColor();
                    bulletY[prop * 4 + 1] = readColor();
                    bulletY[prop * 4 + 2] = GameCanvas.readByte() & 0xFF;
                    bulletY[prop * 4 + 3] = GameCanvas.readByte() & 0xFF;
                }
            }
            tunnelCount = GameCanvas.readShort();
            if (tunnelCount > 0) {
                musicData = new byte[tunnelCount];
                soundIds = new short[tunnelCount];
                for (int tunnel = 0; tunnel < tunnelCount; ++tunnel) {
                    musicData[tunnel] = (byte) (GameCanvas.readByte() & 0xFF);
                    soundIds[tunnel] = (short) GameCanvas.readShort();
                }
            }
            segmentCount = GameCanvas.readShort();
            laneCount = GameCanvas.readByte() & 0xFF;
            headerFields[0] = GameCanvas.readByte() & 0xFF;
            headerFields[1] = GameCanvas.readByte() & 0xFF;
            // The same value seeds both bumpHeight and cameraX3.
            bumpHeight = readSignedShort();
            cameraX3 = bumpHeight;
            curveTable = new int[segmentCount];
            cosTable = new int[segmentCount];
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
                cosTable[segment] = GameCanvas.scaleCurve(value);
                mapBytes[segment] = (byte) (packed & 0x1F);
                segmentMarks[segment] = (byte) (packed >> 15 & 1);
            }
            angleSpeed = new int[segmentCount];
            for (int segment = 0; segment < segmentCount; ++segment) {
                angleSpeed[segment] = GameCanvas.readByte() & 0xFF;
            }
            carType = new byte[segmentCount];
            configBytes = new byte[segmentCount];
            recordBytes = new byte[segmentCount];
            scoreBytes = new byte[segmentCount];
            for (int segment = 0; segment < segmentCount; ++segment) {
                int packed = GameCanvas.readShort();
                // Four 4-bit fields per segment, highest nibble first.
                carType[segment] = (byte) (packed >> 12 & 0xF);
                configBytes[segment] = (byte) (packed >> 8 & 0xF);
                recordBytes[segment] = (byte) (packed >> 4 & 0xF);
                scoreBytes[segment] = (byte) (packed & 0xF);
            }
            // One id per lane of every segment, so a lane's id sits at segment * laneCount + lane.
            int effectCount = segmentCount * laneCount;
            effectIds = new short[effectCount];
            for (int effect = 0; effect < effectCount; ++effect) {
                effectIds[effect] = (short) GameCanvas.readShort();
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
            // Each column holds a segment index, a lane, and one more byte; computeSlopes expects
            // them ordered by segment index.
            columnBuffers = new int[columnCount = GameCanvas.readShort()][];
            for (int column = 0; column < columnCount; ++column) {
                columnBuffers[column] = new int[3];
                columnBuffers[column][0] = GameCanvas.readShort();
                columnBuffers[column][1] = (short) (GameCanvas.readByte() & 0xFF);
                columnBuffers[column][2] = (short) (GameCanvas.readByte() & 0xFF);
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
            activePanel = GameCanvas.readByte() & 0xFF;
            panelFrame = GameCanvas.readByte() & 0xFF;
            curveStep = readSignedShort();
            // The same value seeds both curveStep and heading.
            heading = curveStep;
            GameCanvas.closeResource();
            trackFile = "";
            // The panel sprite lives in "/8", so "/3" is closed first and only one resource is
            // open at a time.
            trackFile = trackFile + "/8";
            GameCanvas.openResource(trackFile);
            loadSprite(activePanel, false);
            GameCanvas.closeResource();
            int[] bounds = new int[4];
            // The bounds come back as left, top, right, bottom, so the differences are width and
            // height.
            sprites[activePanel].frameSet.getFrameBounds(bounds, panelFrame, 0, 0, 0);
            previewWidth = bounds[2] - bounds[0];
            driftFactor = bounds[3] - bounds[1];
            // Example: preview width 720 on a 120-pixel screen gives 720*240/120/360 = 4. Narrow
            // previews round down to 0, so the value is clamped to at least 1.
            angleScale = previewWidth * 240 / screenWidth / 360;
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
     * defaults to Integer.MAX_VALUE. Needs columnBuffers, curveTable and the lane geometry from
     * loadTrack2.
     */
    private static void computeSlopes() {
        int column = 0;
        int columnCount = columnBuffers.length;
        int laneWidth = (bottomOffset << 1) / segmentDivisor;
        int segment = 0;
        rowBuffers = new int[segmentCount][];
        while (column < columnCount) {
            // The centre of lane n: -bottomOffset plus half a lane plus n lanes. With bottomOffset
            // 300 and lane width 200, lane 1 is at 0.
            int startX = -bottomOffset + (laneWidth >> 1) + laneWidth * columnBuffers[column][1];
            int next = column + 1;
            // columns on the same lane keep a constant offset
            while (next < columnCount && columnBuffers[column][1] == columnBuffers[next][1]) {
                while (segment <= columnBuffers[next][0]) {
                    rowBuffers[segment] = new int[2];
                    rowBuffers[segment][0] = startX;
                    rowBuffers[segment][1] = Integer.MAX_VALUE;
                    ++segment;
                }
                column = next++;
            }
            if (next < columnCount) {
                // interpolate towards the lane of the next column
                int endX = -bottomOffset + (laneWidth >> 1) + laneWidth * columnBuffers[next][1];
                // The lane change is spread evenly over the segments between the two columns,
                // divided in fixed point to keep fractions; segment counts are taken from the
                // column indices.
                int step = GameCanvas.fromFixed(GameCanvas.toFixed(endX - startX) / (columnBuffers[next][0] - columnBuffers[column][0]));
                int x = startX + step;
                while (segment <= columnBuffers[next][0]) {
                    rowBuffers[segment] = new int[2];
                    rowBuffers[segment][0] = x;
                    rowBuffers[segment][1] = Integer.MAX_VALUE;
                    ++segment;
                    x += step;
                }
                column = next;
                continue;
            }
            int step;
            int x;
            // the last column wraps around towards the first one
            if (columnBuffers[column][1] != columnBuffers[0][1]) {
                int endX = -bottomOffset + (laneWidth >> 1) + laneWidth * columnBuffers[0][1];
                step = GameCanvas.fromFixed(GameCanvas.toFixed(endX - startX) / (columnBuffers[0][0] - columnBuffers[column][0]));
                x = startX + step;
            } else {
                x = startX;
                step = 0;
            }
            // Every remaining segment up to segmentCount gets a row, so each row exists after the
            // loop.
            while (segment < segmentCount) {
                rowBuffers[segment] = new int[2];
                rowBuffers[segment][0] = x;
                rowBuffers[segment][1] = Integer.MAX_VALUE;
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
                rowBuffers[index - 5 - offset][1] = Data.borderLimit;
            }
            // Skips the rest of the curved run so only its first segment is marked; the decrement
            // leaves index on the first straight segment, which the loop's own increment then
            // passes.
            while (curveTable[index++] != 0) {
            }
            --index;
        }
    }

    /**
     * For each car with animation data, either builds its frame images into sprite slot 66 + index
     * or only marks its sprites as solid, depending on buildFrames. Nothing happens when no car
     * data is loaded.
     */
    private static void applyBorders(boolean buildFrames) {
        if (animData == null) {
            return;
        }
        for (int index = 0; index < animData.length; ++index) {
            if (animData[index] == null) continue;
            short firstSprite = animData[index][0];
            short secondSprite = animData[index][1];
            if (buildFrames) {
                buildSpriteFrames(66 + index, firstSprite, secondSprite, -1, -1, 3);
            } else {
                markSolid(firstSprite);
            }
            short actionSprite;
            if (actionData[index] == null || (actionSprite = actionData[index][0]) < 0 || buildFrames) continue;
            markSolid(actionSprite);
        }
        if (buildFrames) {
            for (int index = 0; index < animData.length; ++index) {
                Sprite sprite;
                // Action sprites whose raw data is already released have been built, so they are
                // skipped. After release only the images remain.
                if (actionData[index] == null || (sprite = sprites[actionData[index][0]]).frameSet.rawData == null) continue;
                sprite.frameSet.buildImages(0, 0, -1, -1);
                sprite.frameSet.releaseRaw();
            }
        }
        GameCanvas.collectGarbage();
    }

    /**
     * The source image is copied into backdropPixels and its slot cleared before the strip is
     * built, so both are not held in memory at once.
     */
    private static void renderTrackImages(int index) throws Exception {
        shiftPixelRows(backdropImages[index], backdropPixels, 0, 64, 0, 0, 64, 16);
        backdropImages[index] = null;
        int[] pixels = backdropPixels;
        GameCanvas.collectGarbage();
        buildImageStrip(pixels, carImages[index], 22, 350, bonusCount, colorA, headerFields[6], headerFields[7], headerFields[5]);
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

    private static void markSolid(int index) {
        solidFlags[index] = true;
    }

    /**
     * Loads entry index from the open resource. With prepare, images are built for every palette
     * and the raw data is released, so the raw data can't be used afterwards.
     */
    private static Sprite createSprite(int index, boolean prepare, int offset, int mode) throws Exception {
        Sprite sprite;
        (sprite = new Sprite()).load(GameCanvas.readEntry(index), 0);
        if (prepare) {
            for (int palette = 0; palette < sprite.frameSet.paletteCount; ++palette) {
                sprite.frameSet.buildImages(palette, offset, mode, -1);
            }
            sprite.frameSet.releaseRaw();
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
        String string;
        if (sprites[34] == null) {
            string = "";
            string = string + "/8";
            GameCanvas.openResource(string);
            loadSprite(34, false);
            sprites[34].frameSet.buildImages(0, 0, -1, -1);
            sprites[34].prepareModule(1, 30);
            sprites[34].prepareModule(1, 32);
            sprites[34].prepareModule(1, 33);
            sprites[34].frameSet.releaseRaw();
            GameCanvas.closeResource();
        }
    }

    /**
     * Loads the texts named by currentLabel and closes the resource.
     */
    private static void playMusic() throws Exception {
        GameCanvas.loadTexts(currentLabel, 0);
        GameCanvas.closeResource();
    }

    /**
     * Fills 22 names from every ninth entry of the car table; slot 10 is then replaced by a fixed
     * text. With stripPrefix, everything up to and including the first '.' is dropped.
     */
    private static void loadTrackNames(boolean stripPrefix) {
        carNames = new String[23];
        for (int i = 0; i < 22; ++i) {
            carNames[i] = GameCanvas.getText(Data.carTable[i * 9 + 0]);
            int dot;
            if (!stripPrefix || (dot = carNames[i].indexOf(46)) < 0) continue;
            carNames[i] = carNames[i].substring(dot + 1);
        }
        // Runs exactly once.
        for (int i = 0; i < 1; ++i) {
            carNames[10] = GameCanvas.getText(Data.textTable[26]);
            int dot;
            if (!stripPrefix || (dot = carNames[10].indexOf(46)) < 0) continue;
            carNames[10] = carNames[10].substring(dot + 1);
        }
    }

    private static void loadMenuLabels() {
        // Any stored language other than 2 falls back to keyCodes[0], so codes 11 and 12 only take
        // effect through keyCodes[0].
        byte language = keyCodes[languageIndex];
        if (language != 2) {
            language = keyCodes[0];
        }
        if (language == 11) {
            GameCanvas.loadTexts("/PL", 0);
        } else if (language == 12) {
            GameCanvas.loadTexts("/TR", 0);
        } else {
            String string = "";
            string = string + "/" + GameCanvas.languageCode(language);
            GameCanvas.loadTexts(string, 0);
        }
        // Texts must be fetched before closeResource below. The credit slots skipped here keep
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
        GameCanvas.closeResource();
        GameCanvas.applyTexts();
    }

}
