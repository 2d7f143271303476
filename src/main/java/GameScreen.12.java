import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {

    static int frameCount;
    static int scrWait;
    static int lastEvent;
    static boolean redrawFlag;
    static boolean sceneFlag;
    static boolean menuFlag;
    static boolean fastMode;
    static int cameraAngle;
    static int baseY;
    static int viewTop;
    static int colorA;
    static int colorB;
    static int bottomOffset;
    static int laneCount;
    static byte[] attrBytes;
    static short[][][] decorShapes;
    static int[] carX;
    static byte[] musicData;
    static short[] soundIds;
    static short[] effectIds;
    static int[] drawY;
    static int[] carSpeed;
    static int[] carAngle;
    static int[] carRank;
    static int[] projectionDepthRef;
    static int gridRows;
    static int gridColumns;
    static int shadeHigh;
    static int[] coinY;
    static short[] decalIds;
    static short[] decalFlags;
    static int[][] cardData;
    static int cursor;
    static int cameraX4;
    static int cameraY;
    private static int pendingCommand;


    private static void setCameraClip(int x, int y, int w, int h) {
        screenGraphics.clipRect(x - cameraX4, y - cameraY, w, h);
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

    private static void initParticles() {
        for (int i = 0; i < 5; i++) {
            cardData[i][0] = Engine.randomRange(0, Engine.screenWidth);
            cardData[i][1] = Engine.randomRange(0, 50);
        }
    }

    /** Scale game units: ×36/10 in fast mode, else ×2237/1000, then out of fixed point. */
    private static int scaleUnits(int units) {
        // Zero returns at once without scaling.
        if (units == 0) return 0;
        if (fastMode) {
            return fromFixed(units * 36 / 10);
        }
        return fromFixed(units * 2237 / 1000);
    }

    /** Read a byte and decode it as a signed two's-complement value. */
    private static int readSignedByte() {
        int raw = Engine.readByte();
        int sign = (raw & 0x80) >> 7;
        int magnitude = raw & 0x7F;
        // For a negative byte, (~m & 0x7F) + 1 is the two's-complement magnitude. For example, raw
        // 0xFF gives m = 0x7F, which becomes 0 + 1 and returns -1.
        return sign == 1 ? (((~magnitude) & 0x7F) + 1) * -1 : magnitude;
    }

    /** Read a short and decode it as a signed two's-complement value. */
    private static int readSignedShort() {
        int raw = Engine.readShort();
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

    /** Linear interpolation: from + fixedMul(clamp(t, 0, fixedOne), to - from). */
    static int lerpClamped(final int from, final int to, final int t) {
        // t is clamped to 0..fixedOne, so the result never overshoots either end. With t at half
        // of fixedOne, from 0 and to 100 give 50.
        return from + fixedMul(Math.min(Math.max(t, 0), Engine.fixedOne), to - from);
    }

    /** Read RGB color from 3 sequential bytes: (R<<16)|(G<<8)|B with full alpha. */
    private static int readColor() throws Exception {
        // Bytes are read in R, G, B order, and & 0xFF stops sign extension from bleeding into the
        // higher channels.
        return 0xFF000000 | ((Engine.readByte() & 0xFF) << 16) | ((Engine.readByte() & 0xFF) << 8) | (Engine.readByte() & 0xFF);
    }

    protected final void pause() {
        // Sound is stopped and released before the engine pauses so no audio keeps running while
        // paused.
        Sound.stopAll();
        Sound.release();
        super.pause();
    }

    protected final void start() {
        cursor = 0;
        Engine.needsRepaint = true;
        try {
            // A pending command is taken only if the bridge reports one; a failure in the bridge
            // leaves pendingCommand unchanged.
            if (PlatformBridge.isAvailable() && PlatformBridge.hasPending()) {
                pendingCommand = PlatformBridge.takePending();
            }
            PlatformBridge.reset();
        } catch (Exception e) {
            // Ignore errors
        }
    }

    static Graphics graphics = null;
    static Graphics backBuffer;
    static Image backgroundImage;
    static int currentStage = 0;

    /** Save current graphics and switch to back buffer. */
    private static void pushGraphics() {
        graphics = screenGraphics;
        screenGraphics = backBuffer;
    }

    /** Restore original graphics. */
    private static void popGraphics() {
        // Restoring only happens after a push, so a second pop does nothing.
        if (graphics != null) {
            screenGraphics = graphics;
            graphics = null;
        }
    }

    /** Draw the background image at origin (0, 0). */
    private static void drawBackground() {
        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
    }

    /**
     * Draws one row of cells: segment blocks, vector shapes and sprites, projected
     * with the per-depth tables and, when fogLevel is non-zero, blended toward colorA.
     */
    private static final void drawScene(final int rampCount, final int startIdx, final int endIdx,
                                        final int xOffset, final int distance, final int yOffset,
                                        final int speedSecs, final int speedAdjust, final int fogLevel) {
        for (int i = 0; i < rampCount; i++) {
            short entry;
            // Each row of effectIds holds laneCount cells, so cell i of row startIdx sits at
            // startIdx * laneCount + i; an empty cell (0) or a distance of 500 or less draws
            // nothing.
            if ((entry = effectIds[startIdx * laneCount + i]) == 0 || distance <= 500) continue;
            // The top four bits (mask 61440 = 0xF000) pick the cell kind: 8192 is a segment block,
            // 12288 a vector shape, 4096 a sprite; the low bits index that kind's tables.
            if ((entry & 61440) == 8192) {
                // Segment block: front rectangle and a side face toward the next depth, drawn on both sides
                if (endIdx >= 5) continue;
                final int sprIdx = entry & 2047;
                // The block's inner edge sits at bottomOffset + gridRows from the centre line and
                // its outer edge one decal width further out.
                final int shadowX1 = bottomOffset + gridRows;
                final short width = decalIds[sprIdx];
                final int shadowX2 = shadowX1 + width;
                int bx1 = Viewport.centerX + fromFixed((xOffset + shadowX1) * speedSecs);
                int bx2 = Viewport.centerX + fromFixed((xOffset + shadowX2) * speedSecs);
                int sby1 = baseY - fromFixed((yOffset + decalFlags[sprIdx]) * speedSecs);
                int sby2 = baseY - fromFixed(yOffset * speedSecs);
                int nextDepth = carRank[endIdx + 1];
                int nextYOffset = carAngle[endIdx + 1];
                int sby1n = baseY - fromFixed((nextYOffset + decalFlags[sprIdx]) * nextDepth);
                int sby2n = baseY - fromFixed(nextYOffset * nextDepth);
                // The front face is coinY blended toward black by gridColumns; the side face below
                // is blended toward white by shadeHigh, so the two faces shade differently.
                int frontColor = blendPixel(coinY[sprIdx], 0, gridColumns);
                if (fogLevel != 0) {
                    frontColor = blendPixel(colorA, frontColor, fogLevel);
                }
                screenGraphics.setColor(frontColor);
                fillClippedRect(bx1, sby1, bx2 - bx1, sby2 - sby1);
                // The far edge of the side face is projected with the next depth's x offset and
                // scale, which gives the face its perspective taper.
                int bxNext = Viewport.centerX + fromFixed((drawY[endIdx + 1] + shadowX2) * nextDepth);
                int color = blendPixel(coinY[sprIdx], 0xFFFFFF, shadeHigh);
                if (fogLevel != 0) {
                    color = blendPixel(colorA, color, fogLevel);
                }
                screenGraphics.setColor(color);
                // The side face is a quadrilateral split into two triangles that share the
                // bx2/bxNext diagonal.
                screenGraphics.fillTriangle(bx2, sby1, bxNext, sby1n, bx2, sby2);
                screenGraphics.fillTriangle(bxNext, sby1n, bx2, sby2, bxNext, sby2n);
                int shadowX3;
                // The mirrored block spans -shadowX1 - width to -shadowX1, the same width
                // reflected across the centre line.
                int shadowX4 = (shadowX3 = -shadowX1 - width) + width;
                int bx3 = Viewport.centerX + fromFixed((xOffset + shadowX3) * speedSecs);
                int bx4 = Viewport.centerX + fromFixed((xOffset + shadowX4) * speedSecs);
                int sby3 = baseY - fromFixed((yOffset + decalFlags[sprIdx]) * speedSecs);
                int sby4 = baseY - fromFixed(yOffset * speedSecs);
                int nextDepth2 = carRank[endIdx + 1];
                int nextYOffset2 = carAngle[endIdx + 1];
                int sby3n = baseY - fromFixed((nextYOffset2 + decalFlags[sprIdx]) * nextDepth2);
                int sby4n = baseY - fromFixed(nextYOffset2 * nextDepth2);
                screenGraphics.setColor(frontColor);
                fillClippedRect(bx3, sby3, bx4 - bx3, sby4 - sby3);
                int bxNext2 = Viewport.centerX + fromFixed((drawY[endIdx + 1] + shadowX3) * nextDepth2);
                screenGraphics.setColor(color);
                // The vertex order is swapped relative to the first side so the mirrored face
                // joins the outer edge of the left block.
                screenGraphics.fillTriangle(bxNext2, sby3n, bx3, sby3, bxNext2, sby4n);
                screenGraphics.fillTriangle(bx3, sby3, bxNext2, sby4n, bx3, sby4);
            }
            if ((entry & 61440) == 12288 && endIdx <= 6) {
                // Vector shape: colour, rectangle, triangle and line commands, optionally mirrored
                final boolean mirror = (entry & 2048) != 0;
                final int masterIdx2 = entry & 255;
                int color = 0;
                // attrBytes holds the command count for each shape and decorShapes the commands;
                // command 0 sets a colour that applies to every later command until the next
                // colour command.
                for (int shapeIdx = 0; shapeIdx < attrBytes[masterIdx2]; shapeIdx++) {
                    short[] shape;
                    if ((shape = decorShapes[masterIdx2][shapeIdx])[0] == 0) {
                        // Packs R, G and B from shape[1..3] into 0xRRGGBB with no alpha byte; fog
                        // blending happens once here, not per primitive.
                        color = (color = shape[3] + (shape[2] << 8)) + (shape[1] << 16);
                        if (fogLevel != 0) {
                            color = blendPixel(colorA, color, fogLevel);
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
                        int sx1 = Viewport.centerX + fromFixed(left * speedSecs);
                        int sx2 = Viewport.centerX + fromFixed(right * speedSecs);
                        int sy1 = baseY - fromFixed(top * speedSecs);
                        int sy2 = baseY - fromFixed(bottom * speedSecs);
                        screenGraphics.setColor(color);
                        fillClippedRect(sx1, sy1, sx2 - sx1, sy2 - sy1);
                    } else if (shape[0] == 2) {
                        // The top two bits of each y word give a depth step added to endIdx; the
                        // low 13 bits (mask 8191) are the y offset added later.
                        int depth1 = endIdx + (shape[2] >> 14);
                        int depth2 = endIdx + (shape[4] >> 14);
                        int depth3 = endIdx + (shape[6] >> 14);
                        // The lerp below reads depth + 1, so triangle vertices must stay below
                        // depth 6.
                        if (depth1 >= 6 || depth2 >= 6 || depth3 >= 6) continue;
                        int d1 = carRank[depth1];
                        int d2 = carRank[depth2];
                        int d3 = carRank[depth3];
                        int x1 = drawY[depth1];
                        int x2 = drawY[depth2];
                        int x3 = drawY[depth3];
                        int y1 = carAngle[depth1];
                        int y2 = carAngle[depth2];
                        int y3 = carAngle[depth3];
                        // When the row's scale differs from its reference, x is interpolated
                        // between this depth and the next using the scale's position among the
                        // carSpeed breakpoints. With drawY 100 to 200 and carSpeed 10 to 20, lerpT
                        // 15 gives x = 150.
                        if (d1 != projectionDepthRef[depth1]) {
                            int lerpT = fromFixed(d1 / cameraAngle);
                            x1 = (drawY[depth1 + 1] - drawY[depth1]) * (lerpT - carSpeed[depth1]) / (carSpeed[depth1 + 1] - carSpeed[depth1]) + drawY[depth1];
                        }
                        if (d2 != projectionDepthRef[depth2]) {
                            int lerpT = fromFixed(d2 / cameraAngle);
                            x2 = (drawY[depth2 + 1] - drawY[depth2]) * (lerpT - carSpeed[depth2]) / (carSpeed[depth2 + 1] - carSpeed[depth2]) + drawY[depth2];
                        }
                        if (d3 != projectionDepthRef[depth3]) {
                            int lerpT = fromFixed(d3 / cameraAngle);
                            x3 = (drawY[depth3 + 1] - drawY[depth3]) * (lerpT - carSpeed[depth3]) / (carSpeed[depth3 + 1] - carSpeed[depth3]) + drawY[depth3];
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
                        x1 = Viewport.centerX + fromFixed(x1 * d1);
                        x2 = Viewport.centerX + fromFixed(x2 * d2);
                        x3 = Viewport.centerX + fromFixed(x3 * d3);
                        y1 = baseY - fromFixed(y1 * d1);
                        y2 = baseY - fromFixed(y2 * d2);
                        y3 = baseY - fromFixed(y3 * d3);
                        screenGraphics.setColor(color);
                        screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
                    } else if (shape[0] == 3) {
                        int depth1 = endIdx + (shape[2] >> 14);
                        int depth2 = endIdx + (shape[4] >> 14);
                        // Lines allow depth 6, but they interpolate only below depth 5, so depth +
                        // 1 is not read past those rows.
                        if (depth1 > 6 || depth2 > 6) continue;
                        int d1 = carRank[depth1];
                        int d2 = carRank[depth2];
                        int x1 = drawY[depth1];
                        int x2 = drawY[depth2];
                        int y1 = carAngle[depth1];
                        int y2 = carAngle[depth2];
                        if (d1 != projectionDepthRef[depth1] && depth1 < 5) {
                            int lerpT = fromFixed(d1 / cameraAngle);
                            x1 = (drawY[depth1 + 1] - drawY[depth1]) * (lerpT - carSpeed[depth1]) / (carSpeed[depth1 + 1] - carSpeed[depth1]) + drawY[depth1];
                        }
                        if (d2 != projectionDepthRef[depth2] && depth2 < 5) {
                            int lerpT = fromFixed(d2 / cameraAngle);
                            x2 = (drawY[depth2 + 1] - drawY[depth2]) * (lerpT - carSpeed[depth2]) / (carSpeed[depth2 + 1] - carSpeed[depth2]) + drawY[depth2];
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
                        x1 = Viewport.centerX + fromFixed(x1 * d1);
                        x2 = Viewport.centerX + fromFixed(x2 * d2);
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
                // A sprite's x comes from soundIds and its frame from musicData, which is read
                // unsigned through & 255; the frame also indexes carX for the sprite's y offset.
                final int spriteX = soundIds[spriteIdx] + 0;
                final int frame = musicData[spriteIdx] & 255;
                final int x2 = spriteX + xOffset;
                final int y2 = carX[frame] + yOffset;
                // Sprite scale falls linearly with depth: toFixed(2) * (5 - endIdx) / 6, so endIdx
                // 0 draws at 10/6 of unit size and endIdx 5 at zero.
                drawSprite(66 + frame, toFixed(2) * (5 - endIdx) / 6,
                        Viewport.centerX + fromFixed(x2 * speedSecs),
                        baseY - fromFixed(y2 * speedSecs), mirror ? 1 : 0);
            }
        }
    }

    protected final void update() {
        super.update();

        // Pending commands wait while scrWait is 13, 14 or 15, are dropped on scrWait 36 or event
        // 1001, and are cleared once dispatch succeeds; a failed dispatch is retried on the next
        // update.
        if (pendingCommand >= 0 && scrWait != 13 && scrWait != 14 && scrWait != 15) {
            if (scrWait == 36 || lastEvent == 1001) {
                pendingCommand = -1;
                return;
            }
            if (PlatformBridge.dispatch(pendingCommand, 1, 7)) {
                pendingCommand = -1;
            }
        }
    }
}
