public final class GameScreen extends GameCanvas {
    static int cost;
    static int selectedIndex;
    static int frameCounter;
    static int animTick;
    static int lastEvent;
    static boolean needsLayout;
    static int animFrame;
    static int frameDelta;
    static int rowCount;
    static int displayValue;
    static int[] bounds;
    static StringBuffer textBuffer;
    static short[] glyphBuffer;
    static int[][] markers;
    static int borderColor;
    static int boardTop;
    static int[][] checkpoints;
    static boolean bonusActive;
    static int bonus;
    static int baseX;
    static int barHeight;
    static int barWidth;
    static int cellHeight;
    static int flagCount;
    static boolean dialogOpen;
    static boolean fastMode;
    static int cameraX;
    static int leftBound;
    static int animateCursorValue;
    static Sprite[] sprites;
    static Sprite countWidget;
    static Sprite digitWidget;
    static int cursorIndex;
    static int accumulator;
    static int[] pathY;
    static int bufferWidth;
    static int bufferHeight;
    static Sprite[] buttons;
    static Sprite activeScreen;
    static boolean carSelected;
    static int colorDim;
    static int segmentCount;
    static int[] curveTable;
    static boolean finished;
    static int lowestFlag;
    static int backColor;
    static Racer player;
    static Racer[] actors;
    static int[] lapTimes;
    static int screenWidth;
    static int screenHeight;
    static int barHeight2;
    static int barWidth2;
    static int msgWidth;
    static int msgHeight;
    static boolean inCarSelect;
    static int menuPhase;
    static String locale;
    static int eventMask;
    static int eventCooldown;
    static int messageSound;

    /**
     * Draws one frame of the race HUD. Parts of it are redrawn only on certain ticks unless
     * needsLayout forces a full redraw, so what stays on screen from earlier frames matters.
     */
    private static void render() throws Exception {
        setClipOffset(0, 0, screenWidth, screenHeight);
        moveCamera(0, 0);
        // The car is drawn only once a car is selected, the race is not finished and animTick is
        // not 35.
        if (carSelected && animTick != 35 && !finished) {
            player.update(frameDelta);
            int steerMagnitude;
            // Steering is turned into a frame index as twice the magnitude of steer / cursorIndex,
            // because each steering step uses two frames: the front wheel at steerFrame and the
            // rear at steerFrame + 1.
            int steerFrame = (steerMagnitude = player.steer / cursorIndex < 0 ? -(player.steer / cursorIndex) : player.steer / cursorIndex) << 1;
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
            int speedLevel = GameCanvas.magnitude(player.speed) / player.speedScale;
            // The accumulator grows by speed every frame, so the wheel and body animation frames
            // below advance faster the faster the car goes.
            accumulator += speedLevel;
            // no shaking at low speed
            if (speedLevel <= 408) {
                bodyShakeY = bodyShakeX = 0;
                rearShakeX = rearShakeY = 0;
                wheelShakeX = wheelShakeY = 0;
            }
            int wheelFrame = GameCanvas.toInt(accumulator) % 3;
            int bodyFrame = GameCanvas.toInt(accumulator) % countWidget.frames.frameCount(0);
            // Off road at speed, the global Racer.shakeX and shakeY are added on top of the local
            // shake.
            if (player.offRoad != 0 && speedLevel > 408) {
                digitWidget.frames.draw(GameCanvas.graphics, steerFrame, wheelFrame, Config.carX + wheelShakeY + Racer.shakeX, 251 + wheelShakeY + Racer.shakeY, flip);
                digitWidget.frames.draw(GameCanvas.graphics, steerFrame + 1, wheelFrame, Config.carX + rearShakeX + Racer.shakeY, 251 + rearShakeY + Racer.shakeY, flip);
                countWidget.frames.draw(GameCanvas.graphics, 0, bodyFrame, Config.carX + bodyShakeX + Racer.shakeX, 251 + bodyShakeY + Racer.shakeY, 0);
            } else {
                digitWidget.frames.draw(GameCanvas.graphics, steerFrame, wheelFrame, Config.carX + wheelShakeX, 251 + wheelShakeY, flip);
                digitWidget.frames.draw(GameCanvas.graphics, steerFrame + 1, wheelFrame, Config.carX + rearShakeX, 251 + rearShakeY, flip);
                countWidget.frames.draw(GameCanvas.graphics, 0, bodyFrame, Config.carX, 251, 0);
            }
            int halfWidth = bufferWidth >> 1;
            int overlayX = Config.centerX - halfWidth;
            int overlayY = Config.centerY - (bufferHeight >> 1);
            // Rotates the overlay buffer by twice the steering value before it is blitted centred
            // on Config.centerX/centerY.
            rotateView(player.steer << 1);
            GameCanvas.graphics.drawRGB(pathY, 0, bufferWidth, overlayX + wheelShakeY, overlayY + wheelShakeX, bufferWidth, bufferHeight, true);
        }
        boolean messageActive = false;
        // When a message has just started (menuPhase at Config.messageTime) or has just ended
        // (-1), the whole HUD is laid out again. This repaints the area the banner covered. -1 is
        // then reset to 0 so this happens only once.
        if (menuPhase == Config.messageTime || menuPhase == -1) {
            needsLayout = true;
            if (menuPhase == -1) menuPhase = 0;
        }
        if (menuPhase > 0) {
            messageActive = true;
            if (needsLayout) inCarSelect = true;
        }
        int redrawMask = 63;
        animateCursorValue |= 32;
        animateCursorValue |= 8;
        // A full layout clears the top area to black while a message starts, or to backColor
        // otherwise, and repaints the bottom 20-pixel strip.
        if (needsLayout) {
            redrawMask = 127;
            if (menuPhase == Config.messageTime) GameCanvas.graphics.setColor(0);
            else GameCanvas.graphics.setColor(backColor);
            fillClippedRect(0, 0, barWidth2, barHeight2);
            GameCanvas.graphics.setColor(colorDim);
            fillClippedRect(0, screenHeight - 20, barWidth2, 20);
            // OR with -1 sets every bit, so every part of the HUD that is gated on a bit redraws
            // this frame.
            animateCursorValue |= -1;
        }
        setPhase(4);
        int lapTime;
        // On the final lap with dialogOpen, player.lap equals cost and is one past the last timed
        // lap, so the time of the previous lap is shown instead.
        if (player.lap == cost && dialogOpen) lapTime = lapTimes[player.lap - 1];
        else lapTime = lapTimes[player.lap];
        // Partial redraws are spread across a 12-tick cycle at offsets 0, 8, 4, 6 and 2, so each
        // frame repaints only one or two HUD blocks.
        if ((needsLayout || GameCanvas.tick % 12 == 0) && !messageActive) {
            drawPanel(2, 3, bonus + 4, 10, 3355443, 7960953, 1842204, 47, 10, 16777215, 10920352, 6316128);
            buttons[0].frames.setStyle(1);
            int labelX = 4 + (bonus >> 1);
            drawString(GameCanvas.text(16), 0, labelX, 4, 17);
            formatTime(lapTime);
            buttons[0].frames.setStyle(0);
            drawString(textBuffer.toString(), 0, 4, 14, 20);
            int lapNumber = player.lap + 1;
            // The lap counter is capped at cost, so the finished state reads "cost/cost" rather
            // than one past it.
            if (player.lap == cost) lapNumber = cost;
            // Bit 1 asks for a lap panel redraw. It is cleared here so the panel is drawn once per
            // request.
            if ((animateCursorValue & 1) != 0) {
                animateCursorValue &= -2;
                drawPanel(2, 33, baseX + 4, 10, 3355443, 7960953, 1842204, 47, 10, 16777215, 10920352, 6316128);
                buttons[0].frames.setStyle(1);
                int lapLabelX = 4 + (baseX >> 1);
                drawString(GameCanvas.text(17), 0, lapLabelX, 34, 17);
                buttons[0].frames.setStyle(0);
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(lapNumber);
                textBuffer.append('/');
                textBuffer.append(cost);
                drawString(textBuffer.toString(), 0, 4, 44, 20);
            }
        }
        if ((needsLayout || (animateCursorValue & 2) != 0 || (GameCanvas.tick + 8) % 12 == 0) && !messageActive) {
            int mapX;
            // The minimap is a 51x51 box centred in the free space between the left and right HUD
            // panels, and the clip keeps the trail inside it.
            setClipOffset(mapX = 34 + (screenWidth - 32 - 59 >> 1) - 25, 3, 51, 51);
            GameCanvas.graphics.setColor(borderColor);
            fillClippedRect(mapX + 1, 4, 49, 49);
            GameCanvas.graphics.drawLine(mapX, 3, mapX + 51, 3);
            GameCanvas.graphics.drawLine(mapX, 53, mapX + 51, 53);
            GameCanvas.graphics.drawLine(mapX, 3, mapX, 54);
            GameCanvas.graphics.drawLine(mapX + 51 - 1, 3, mapX + 51 - 1, 54);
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
                        GameCanvas.graphics.setColor(3158064);
                        fillClippedRect(markX - 1, markY - 1, 3, 3);
                        break;
                    }
                    case 1: {
                        int markX = markers[index][1];
                        int markY = markers[index][2];
                        GameCanvas.graphics.setColor(1579184);
                        GameCanvas.graphics.drawLine(markX - 4, markY - 1, markX + 5, markY - 1);
                        GameCanvas.graphics.drawLine(markX - 4, markY, markX + 5, markY);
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
            GameCanvas.graphics.setColor(11540504);
            GameCanvas.graphics.fillTriangle(arrowX + 1, arrowY - 1, arrowX - 2, arrowY + 2, arrowX + 1, arrowY + 2);
            GameCanvas.graphics.fillTriangle(arrowX + 1, arrowY, arrowX + 1, arrowY + 2, arrowX + 3, arrowY + 2);
            GameCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        if (((animateCursorValue & 2) != 0 && !messageActive) || (finished && (needsLayout || (GameCanvas.tick + 8) % 12 == 0))) {
            animateCursorValue &= -3;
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
                    drawFrame(flagCount, rowY, 13, 11935005, 13065281, 7736332, 60, 13, 16777215, 10920352, 6316128);
                    // One-digit ranks use the single-digit drawer, offset to centre them in the
                    // 13-pixel cell.
                    if (rank < 10) {
                        drawDigit(activeScreen, 31, rank, flagCount + 7, textY);
                    } else {
                        drawNumber(activeScreen, 31, rank, flagCount + 2 + 0, textY, 1);
                    }
                    textX = flagCount + 13 + 2;
                    buttons[0].frames.setStyle(0);
                    drawString(actors[index].name, 0, textX, textY, 20);
                } else {
                    textX = cellHeight + 7;
                    drawFrame(cellHeight, rowY, 13, 3355443, 7960953, 1842204, 60, 13, 16777215, 10920352, 6316128);
                    buttons[0].frames.setStyle(1);
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(rank);
                    drawString(textBuffer.toString(), 0, textX, textY, 24);
                    textX += 7;
                    if (actors[index].retired) {
                        buttons[0].frames.setStyle(2);
                        drawString(GameCanvas.text(22), 0, textX, textY, 20);
                    } else {
                        buttons[0].frames.setStyle(0);
                        drawString(actors[index].name, 0, textX, textY, 20);
                    }
                }
                rowY += 17;
            }
        }
        // (redrawMask & 96) is nonzero for both 63 and 127, so this block is gated only by the
        // tick and by bit 32, which was set above.
        if ((needsLayout || (GameCanvas.tick + 4) % 12 == 0) && (animateCursorValue & 32) != 0 && (redrawMask & 96) != 0) {
            int speedValue = scaleUnits(player.speed);
            int panelY = barHeight;
            int digitY = panelY + 1;
            drawPanel(75, panelY - 1, 30, 10, 3355443, 7960953, 1842204, 30, 12, 16777215, 10920352, 6316128);
            buttons[0].frames.setStyle(1);
            int labelId = fastMode ? 19 : 20;
            int labelY = digitY - 1;
            drawString(GameCanvas.text(labelId), 0, 77, labelY, 20);
            int digitX = 95;
            digitY += 10;

            // three digits, right to left
            for (int index = 0; index < 3; digitX -= 9, speedValue /= 10, index++) {
                int digitValue = speedValue % 10;
                drawDigit(activeScreen, 41, digitValue, digitX, digitY);
            }
            animateCursorValue &= -33;
        }
        if (needsLayout || (GameCanvas.tick + 6) % 12 == 0) {
            // fixedDiv gives the energy fraction in fixed point. Multiplying by barWidth and then
            // calling toInt gives the filled pixel width used by the clip below.
            int fill = GameCanvas.fixedDiv(player.energy, Config.maxEnergy) * barWidth;
            int gaugeY = barHeight;
            activeScreen.draw(GameCanvas.graphics, 1, 123, gaugeY);
            setClipOffset(123, gaugeY, GameCanvas.toInt(fill) - 1, barWidth);
            activeScreen.draw(GameCanvas.graphics, 0, 123, gaugeY);
            setClipOffset(0, 0, screenWidth, screenHeight);
            activeScreen.frames.draw(GameCanvas.graphics, 0, Racer.gaugeFrame, 123, gaugeY - 1, 0);
        }
        if (needsLayout || (GameCanvas.tick + 2) % 12 == 0) {
            sprites[17].frames.setStyle(2);
            int module = 11;
            sprites[17].frames.drawModule(GameCanvas.graphics, module, 234, 202, 0);
            sprites[17].frames.getModuleBounds(bounds, module, 0, 0, 0);
            // The empty part of the charge gauge is (1 - charge) times the module height in fixed
            // point. The filled module is drawn clipped below that height.
            int emptyPart = (GameCanvas.fixedOne - player.charge) * (bounds[3] - bounds[1]);
            int emptyHeight = GameCanvas.toInt(emptyPart);
            // A nonzero charge that rounds to a fully empty gauge keeps one pixel row, so any
            // charge stays visible.
            if (player.charge != 0 && emptyHeight == bounds[3] - bounds[1]) --emptyHeight;
            setClipOffset(234, 202 + emptyHeight, bounds[2] - bounds[0], bounds[3] - bounds[1] - emptyHeight);
            module = 12;
            sprites[17].frames.drawModule(GameCanvas.graphics, module, 234, 202, 0);
            setClipOffset(0, 0, screenWidth, screenHeight);
            sprites[17].frames.drawModule(GameCanvas.graphics, 10, 234, 202, 0);
            int heatColor;
            // Heat 0 uses levelColors[4], and each further quarter of fixedOne steps down to the
            // next colour. Heat above three quarters uses colorDim.
            if (player.heat == 0) heatColor = Config.levelColors[4];
            else if (player.heat <= (GameCanvas.fixedOne >> 2)) heatColor = Config.levelColors[3];
            else if (player.heat <= (GameCanvas.fixedOne >> 1)) heatColor = Config.levelColors[2];
            else if (player.heat <= 3 * (GameCanvas.fixedOne >> 2)) heatColor = Config.levelColors[1];
            else heatColor = colorDim;
            GameCanvas.graphics.setColor(heatColor);
            // Car type 11 uses its own indicator rectangles and module 52 instead of 51.
            int[][] rects = player.carType == 11 ? Config.altIndicatorRects : Config.indicatorRects;
            int index;
            for (index = 0; index < 4; ++index) {
                fillClippedRect(rects[index][0] + 179, rects[index][1] + 202, rects[index][2], rects[index][3]);
            }
            module = 51;
            if (player.carType == 11) module = 52;
            activeScreen.frames.drawModule(GameCanvas.graphics, module, 179, 202, 0);
        }
        if (menuPhase > 0) {
            if (inCarSelect) {
                // The banner is uncovered through a clip that grows with msgWidth and msgHeight,
                // so it appears to unroll from the left.
                GameCanvas.graphics.setClip(0, 55 - msgHeight, msgWidth, msgHeight);
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.fillRect(0, -3, Config.bannerWidth, 58);
                GameCanvas.graphics.setColor(9605778);
                GameCanvas.graphics.drawLine(0, -4, 0 + Config.bannerWidth, -4);
                GameCanvas.graphics.setColor(11316396);
                GameCanvas.graphics.drawLine(0, 0, 0 + Config.bannerWidth, 0);
                GameCanvas.graphics.setColor(6250335);
                GameCanvas.graphics.fillRect(0, -3, Config.bannerWidth, 0);
                GameCanvas.graphics.fillRect(7, 55, Config.messageMaxWidth, 0);
                int shade = 212;
                for (int line = 0; line < 4; ++line) {
                    GameCanvas.graphics.setColor(shade, shade, shade);
                    GameCanvas.graphics.drawLine(0, 1 + line, 0 + Config.bannerWidth, 1 + line);
                    GameCanvas.graphics.drawLine(0, 54 - line, 0 + Config.bannerWidth, 54 - line);
                    shade += 10;
                }
            }
            sprites[39].render();
            // messageSound 0 is the only case that shows the animated sprite. showMessage sets it
            // to 0 only for flag 64.
            if (messageSound == 0) {
                int frameTotal = sprites[17].frames.frameCount(0);
                if (GameCanvas.tick % 2 == 0) {
                    animFrame = (animFrame + 1) % frameTotal;
                }
                sprites[17].frames.draw(GameCanvas.graphics, 0, animFrame, 180, 5, 0);
            }
            if (inCarSelect) {
                // For flags 128 and 256 the previous lap time is written after the wrapped
                // message, followed by a full stop.
                if (lowestFlag == 128 || lowestFlag == 256) {
                    formatTime(lapTimes[player.lap - 1]);
                    textBuffer.insert(0, ' ');
                    String timeText;
                    int timeWidth = readIntAt(timeText = textBuffer.toString(), 0);
                    int lineHeight = buttons[0].frames.ascent + buttons[0].frames.descent;
                    glyphBuffer = buttons[0].frames.wrap(locale, Dimens.messageTextWidth);
                    // The time is placed after the last wrapped line, using the offset at index 2
                    // * glyphBuffer[0] of the wrap result. The text block is centred on y = 28 by
                    // its line count.
                    int timeX = 48 + glyphBuffer[glyphBuffer[0] * 2];
                    int timeY = 28 + ((glyphBuffer[0] - 1) * lineHeight + 1 >> 1);
                    int textShift = 0;
                    // the time does not fit after the last line, so it goes on a line of its own
                    if (timeX + timeWidth > 48 + Dimens.messageTextWidth) {
                        timeX = 48;
                        timeY += lineHeight >> 1;
                        textShift = lineHeight >> 1;
                    }
                    buttons[0].frames.setStyle(0);
                    drawWrappedText(locale, 0, 48, 28 - textShift, Dimens.messageTextWidth, -1, 6, true);
                    buttons[0].frames.setStyle(2);
                    drawString(timeText, 0, timeX, timeY, 6);
                    int dotX = timeX + (timeWidth + buttons[0].frames.spacing);
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append('.');
                    buttons[0].frames.setStyle(0);
                    drawString(textBuffer.toString(), 0, dotX, timeY, 6);
                } else {
                    buttons[0].frames.setStyle(0);
                    drawWrappedText(locale, 0, 48, 28, Dimens.messageTextWidth, -1, 6, true);
                }
            }
            // The message counts down by frameDelta. When it reaches zero or below it becomes -1,
            // which triggers one full relayout on the next frame.
            menuPhase -= frameDelta;
            sprites[39].advance(1);
            // The banner first widens by 22 per frame up to messageMaxWidth, and only then grows
            // taller by 13 up to 55.
            if (msgWidth < Config.messageMaxWidth) msgWidth += 22;
            else if (msgHeight < 55) msgHeight += 13;
            inCarSelect = false;
            if (menuPhase <= 0) menuPhase = -1;
            GameCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);
        } else {
            menuPhase = 0;
        }
        eventCooldown -= frameDelta;
        if (eventCooldown < 0) eventCooldown = 0;
        // This bonus animation shares animFrame with the message animation above.
        if (bonusActive && !finished) {
            int frameTotal = sprites[43].frames.frameCount(0);
            if (GameCanvas.tick % 2 == 0) {
                animFrame = (animFrame + 1) % frameTotal;
            }
            sprites[43].frames.draw(GameCanvas.graphics, 0, animFrame, 130, 56, 0);
        }
    }

    /**
     * Starts the banner message for lowestFlag. It does nothing after the finish and for any flag
     * not listed here.
     */
    private static void showMessage() {
        if (finished) return;
        boolean shouldShow = false;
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
                locale = GameCanvas.text(65);
                break;
            }
            case 4: {
                // Different texts for first place, second or third, fourth to eighth, and anything
                // lower.
                if (player.position == 0) {
                    locale = GameCanvas.text(61);
                    break;
                }
                if (player.position == 1 || player.position == 2) {
                    locale = GameCanvas.text(62);
                    break;
                }
                if (player.position > 2 && player.position < 8) {
                    locale = GameCanvas.text(63);
                    shouldShow = true;
                    break;
                }
                locale = GameCanvas.text(64);
                shouldShow = true;
                break;
            }
            case 8: {
                locale = GameCanvas.text(60);
                shouldShow = true;
                break;
            }
            case 16: {
                locale = GameCanvas.text(53);
                messageSound = 10;
                shouldShow = true;
                break;
            }
            case 32: {
                locale = GameCanvas.text(52);
                messageSound = 9;
                shouldShow = true;
                break;
            }
            case 64: {
                locale = GameCanvas.text(51);
                messageSound = 0;
                break;
            }
            case 128: {
                locale = GameCanvas.text(49);
                // The text is wrapped now because render reads glyphBuffer to place the lap time
                // after it.
                glyphBuffer = buttons[0].frames.wrap(locale, Dimens.messageTextWidth);
                break;
            }
            case 256: {
                locale = GameCanvas.text(50);
                shouldShow = true;
                glyphBuffer = buttons[0].frames.wrap(locale, Dimens.messageTextWidth);
                break;
            }
            case 512: {
                locale = GameCanvas.text(54);
                shouldShow = true;
                break;
            }
            case 1024: {
                locale = GameCanvas.text(59);
                shouldShow = true;
                break;
            }
            case 2048: {
                locale = GameCanvas.text(56);
                break;
            }
            case 4096: {
                locale = GameCanvas.text(57);
                shouldShow = true;
                break;
            }
            case 8192: {
                locale = GameCanvas.text(58);
                break;
            }
            case 16384: {
                locale = GameCanvas.text(55);
                break;
            }
            default: {
                return;
            }
        }
        inCarSelect = true;
        menuPhase = Config.messageTime;
        msgWidth = Dimens.messageStartWidth;
        msgHeight = 55;
        sprites[39].setPosition(0, 0);
        // shouldShow selects animation 1 instead of 0 for the banner sprite.
        sprites[39].setAnimation(shouldShow ? 1 : 0, -1);
    }

    /**
     * Draws a bevelled panel as a top tab with a body below it. When the tab is narrower than the
     * body, a light line closes the body's top edge beside the tab. A part with zero or negative
     * size is skipped.
     */
    private static void drawPanel(int x, int y, int topWidth, int topHeight, int topFill, int topLight, int topShadow, int bottomWidth, int bottomHeight, int bottomFill, int bottomLight, int bottomShadow) {
        if (topWidth > 0 && topHeight > 0) {
            GameCanvas.graphics.setColor(topFill);
            fillClippedRect(x + 1, y + 1, topWidth - 2, topHeight - 1);
            GameCanvas.graphics.setColor(topLight);
            GameCanvas.graphics.drawLine(x, y + 1, x, y + topHeight - 1);
            GameCanvas.graphics.drawLine(x + 1, y, x + topWidth - 2, y);
            GameCanvas.graphics.setColor(topShadow);
            GameCanvas.graphics.drawLine(x + topWidth - 1, y + 1, x + topWidth - 1, y + topHeight - 1);
        }
        if (bottomWidth > 0 && bottomHeight > 0) {
            int bottomY = y + topHeight;
            GameCanvas.graphics.setColor(bottomFill);
            fillClippedRect(x + 1, bottomY, bottomWidth - 2, bottomHeight - 1);
            GameCanvas.graphics.setColor(bottomLight);
            if (topWidth < bottomWidth) GameCanvas.graphics.drawLine(x + topWidth, bottomY - 1, x + bottomWidth - 1, bottomY - 1);
            GameCanvas.graphics.drawLine(x, bottomY, x, bottomY + bottomHeight - 2);
            GameCanvas.graphics.setColor(bottomShadow);
            GameCanvas.graphics.drawLine(x + bottomWidth - 1, bottomY, x + bottomWidth - 1, bottomY + bottomHeight - 2);
            GameCanvas.graphics.drawLine(x, bottomY + bottomHeight - 1, x + bottomWidth - 1, bottomY + bottomHeight - 1);
        }
    }

    /**
     * Draws a two-part row cell: a left cell leftWidth wide, and a right cell directly after it,
     * both of the same height.
     */
    private static void drawFrame(int x, int y, int leftWidth, int leftFill, int leftTop, int leftEdge, int rightWidth, int height, int rightFill, int rightTop, int rightEdge) {
        GameCanvas.graphics.setColor(leftFill);
        fillClippedRect(x + 1, y + 1, leftWidth - 1, height - 2);
        GameCanvas.graphics.setColor(leftTop);
        GameCanvas.graphics.drawLine(x + 1, y, x + leftWidth, y);
        GameCanvas.graphics.setColor(leftEdge);
        GameCanvas.graphics.drawLine(x, y + 1, x, y + height - 2);
        GameCanvas.graphics.drawLine(x + 1, y + height - 1, x + leftWidth - 1, y + height - 1);
        int rightX = x + leftWidth;
        GameCanvas.graphics.setColor(rightFill);
        fillClippedRect(rightX, y + 1, rightWidth, height - 2);
        GameCanvas.graphics.setColor(rightTop);
        GameCanvas.graphics.drawLine(rightX, y, rightX + rightWidth - 1, y);
        GameCanvas.graphics.setColor(rightEdge);
        GameCanvas.graphics.drawLine(rightX + rightWidth, y, rightX + rightWidth, y + height - 1);
        GameCanvas.graphics.drawLine(rightX, y + height - 1, rightX + rightWidth - 1, y + height - 1);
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

        GameCanvas.graphics.setColor(15329769);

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
                    markers[markIdx][0] = 3;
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

                for (int checkpointX = 0; checkpointX < boardTop; ++checkpointX) {
                    int[] checkpoint = checkpoints[checkpointX];

                    if (checkpoint[0] == curSeg && drawCheckpoints) {
                        int curCheck = ahead ? -GameCanvas.rightAngle : GameCanvas.rightAngle;
                        // Even and odd checkpoints branch to opposite sides. The branches pass
                        // false for drawCheckpoints, so a branch never branches again.
                        if (checkpointX % 2 == 0) {
                            drawTrail(x, y, heading + curCheck,
                                    checkpoint[1], left, top, right, bottom, false, true);
                            drawTrail(x, y, heading - curCheck,
                                    checkpoint[1] - 1, left, top, right, bottom, false, false);
                            continue;
                        }

                        drawTrail(x, y, heading - curCheck,
                                checkpoint[1], left, top, right, bottom, false, true);
                        drawTrail(x, y, heading + curCheck,
                                checkpoint[1] - 1, left, top, right, bottom, false, false);
                    }
                }
            }
            int nextX = x + GameCanvas.toInt(GameCanvas.sin(heading) * 4);
            int nextY = y - GameCanvas.toInt(GameCanvas.cos(heading) * 4);
            GameCanvas.graphics.drawLine(x, y, nextX, nextY);
            GameCanvas.graphics.drawLine(x, y + 1, nextX, nextY + 1);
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
}
