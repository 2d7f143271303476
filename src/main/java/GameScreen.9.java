import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu, dialog and panel drawing for the game canvas; almost all state is static, so one screen's
 * redraw flags and selections persist across calls.
 */
public final class GameScreen extends BaseCanvas {
    private static final int LINE_SPACING = 12;
    private static final int START_Y = 200;
    private static final int SCROLL_HEIGHT = 110;

    static Image backgroundImage;
    short[] wrappedText;
    static int messageIndex;
    static int subMode;
    static boolean musicEndPlaying;
    static boolean blinking;
    static boolean menuLocked;
    public static boolean isNetwork;
    static boolean needsRedraw;
    static int arrowFrame;
    static int languageIndex;
    static Image highlightImage;
    static Image ornamentImage;
    static Image highlightTileImage;
    static int repeatDelay;
    static Image titleImage;
    static int[] selectedItems;
    static boolean[] redrawFlags;
    static int[] frameBounds;
    static StringBuffer textBuffer;
    static short[] lineBreaks;
    static int contentX;
    static int contentY;
    static int listTop;
    static SpriteSet[] sprites;
    static int listCount;
    static SpriteSet[] buttons;
    static int itemLineCount;
    static int cursorX;
    static int cursorY;
    static int cursorWidth;
    static int cursorHeight;
    static int cursorFrame;
    static int screenWidth;
    static int screenHeight;
    static int scrollY;
    static int textHeight;

    /**
     * Two modes share this method: the item list (musicEndPlaying false) and the description view
     * of the selected item (musicEndPlaying true). Redrawing happens only when needsRedraw is set;
     * the per-frame part below only blits and scrolls.
     */
    private void updateMenu() {
        // While the list is shown, each redraw resets the highlighted entry to the first item.
        if (needsRedraw && !musicEndPlaying) {
            selectedItems[0] = 0;
        }

        // Key 19 backs out one level: from the list it leaves via setState(12); from a description
        // it returns to the list and forces a redraw.
        if (wasKeyPressed(19)) {
            if (!musicEndPlaying) {
                setState(12);
                return;
            }
            musicEndPlaying = false;
            needsRedraw = true;
        }

        // Choosing an item switches to its description and restarts scrolling from the top.
        if (!musicEndPlaying && handleKey(0, Config.menuItems.length, true, true)) {
            needsRedraw = true;
            musicEndPlaying = true;
            scrollY = 0;
        }

        if (needsRedraw) {
            // -1 marks the circular-buffer scroll position as unset, so the first scroll frame
            // always repaints a row.
            itemLineCount = -1;

            if (!musicEndPlaying) {

                beginOffscreen();
                alertDialog(246, false, musicEndPlaying);
                selectLayer(3);
                sprites[34].view.setFrame(1);
                sprites[34].view.draw(auxGraphics, 33, 0, 0, 0);

                sprites[34].view.setFrame(0);
                sprites[34].view.draw(auxGraphics, 5, 0, 0, 0);
                sprites[34].view.draw(auxGraphics, 4, 0, 0, 0);

                endOffscreen();

            } else {

                // The wrapped result is kept because wrappedText[0] is read every frame as the
                // line count to pick the draw path; with 12-pixel lines, 10 lines give 120, which
                // exceeds the 110-pixel window and so scrolls.
                wrappedText = buttons[0].wrapText(getText(Config.menuDescriptions[selectedItems[0]]), 160, 0);

                // Text taller than the window is prerendered offscreen and scrolled; shorter text
                // is drawn once in place below.
                if (wrappedText[0] * LINE_SPACING > SCROLL_HEIGHT) {
                    // long description: render it into the offscreen buffer for scrolling
                    beginOffscreen();
                    setClipRegion(0, 0, screenWidth, screenHeight);
                    auxGraphics.setColor(0xFFFFFF);
                    fillRect(0, 0, screenWidth, screenHeight);

                    // Only text that fits the offscreen buffer height is rendered here in full;
                    // longer text is filled in row by row by the circular path in the per-frame
                    // code.
                    if (wrappedText[0] * LINE_SPACING < Config.textBufferHeight) {

                        buttons[0].view.setFrame(0);
                        int textId = Config.menuDescriptions[selectedItems[0]];
                        drawWrappedString(getText(textId), 0, screenWidth >> 1, 0, 160, -1, 17, true);
                    }

                    endOffscreen();

                    alertDialog(246, false, musicEndPlaying);

                    selectLayer(1);

                    buttons[0].view.setFrame(0);
                    drawString(getText(Config.menuItems[selectedItems[0]]), 0, screenWidth >> 1, 70, 3);

                    sprites[34].view.draw(auxGraphics, 24, 0, 78, 0);

                } else {

                    beginOffscreen();

                    alertDialog(246, false, musicEndPlaying);

                    selectLayer(1);
                    buttons[0].view.setFrame(0);
                    drawString(getText(Config.menuItems[selectedItems[0]]), 0, screenWidth >> 1, 70, 3);

                    sprites[34].view.draw(auxGraphics, 24, 0, 78, 0);
                    buttons[0].view.setFrame(0);
                    drawWrappedString(getText(Config.menuDescriptions[selectedItems[0]]), 0, screenWidth >> 1, 90, 160, -1, 17, true);

                    endOffscreen();
                }
            }

            redrawFlags[0] = false;
            needsRedraw = false;
        }

        // Per frame: list mode and short text only redraw the background; otherwise the window
        // from y=90 to y=200 (START_Y minus SCROLL_HEIGHT up to START_Y) shows the scrolled text.
        if (!musicEndPlaying) {
            drawScrollingBg();
        } else if (wrappedText[0] * LINE_SPACING < SCROLL_HEIGHT) {
            drawScrollingBg();
        } else if (wrappedText[0] * LINE_SPACING < Config.textBufferHeight) {
            auxGraphics.setClip(0, START_Y - SCROLL_HEIGHT, screenWidth, SCROLL_HEIGHT);
            auxGraphics.drawImage(backgroundImage, 0, START_Y + scrollY, 0);

            // Holding key 2 doubles the scroll speed from 2 to 4 pixels per frame.
            if (isPressed(2)) {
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
            auxGraphics.setClip(0, START_Y - SCROLL_HEIGHT, screenWidth, SCROLL_HEIGHT);

            int scrollClamped;
            if (isPressed(2)) {
                scrollY -= 4;
                // scrollClamped is the buffer row offset, wrapping at textBufferHeight; with a
                // 240-pixel buffer, 238 + 4 gives 2.
                scrollClamped = (itemLineCount + 4) % Config.textBufferHeight;

            } else {
                scrollY -= 2;
                scrollClamped = (itemLineCount + 2) % Config.textBufferHeight;
            }

            // the offscreen buffer is used circularly: redraw the row that just scrolled in
            int line = scrollClamped / LINE_SPACING;
            // Paint a new row only when the offset crosses a 12-pixel line boundary, so each text
            // line is drawn into the buffer once.
            if (itemLineCount / LINE_SPACING != line) {
                beginOffscreen();

                int lineY = line * LINE_SPACING;
                auxGraphics.setColor(0xFFFFFF);
                fillRect(0, lineY, screenWidth, LINE_SPACING);
                buttons[0].view.setFrame(0);

                // -scrollY / LINE_SPACING selects which text line fills the reused row, so the
                // buffer holds a moving window of the text.
                buttons[0].view.draw(auxGraphics, getText(Config.menuDescriptions[selectedItems[0]]), lineBreaks, screenWidth >> 1, lineY + buttons[0].view.offsetY, -scrollY / LINE_SPACING, 1, 17);
                endOffscreen();
            }

            itemLineCount = scrollClamped;

            // When the offset is near the buffer start, the window straddles the wrap point, so
            // the upper part is taken from the buffer's end and the lower part from its start.
            if (scrollClamped < SCROLL_HEIGHT) {
                setClipRegion(0, START_Y - SCROLL_HEIGHT, screenWidth, SCROLL_HEIGHT - scrollClamped);
                auxGraphics.drawImage(backgroundImage, 0, START_Y - SCROLL_HEIGHT - scrollClamped - (Config.textBufferHeight - SCROLL_HEIGHT), 0);
            }

            // The lower slice is at most the window height; it grows from 0 until it covers the
            // full 110 pixels.
            int tempBottom = (scrollClamped < SCROLL_HEIGHT) ? scrollClamped : SCROLL_HEIGHT;

            setClipRegion(0, START_Y - tempBottom, screenWidth, tempBottom);
            auxGraphics.drawImage(backgroundImage, 0, START_Y - scrollClamped, 0);

            // Resetting itemLineCount along with scrollY forces the first row to repaint after the
            // restart.
            if (scrollY < -(START_Y + wrappedText[0] * LINE_SPACING)) {
                itemLineCount = -1;
                scrollY = 0;
            }
        }

        if (!musicEndPlaying) {
            // The highlight follows the selection; the selected row is 2 pixels taller, matching
            // the extra spacing added in the loop below.
            drawFrame(screenWidth >> 1, 124 + selectedItems[0] * (buttons[0].view.rowHeight + 2), false);

            int yPos = 124;
            for (int i = 0; i < Config.menuItems.length; ++i) {
                boolean isNewStyle = selectedItems[0] == i;
                int labelId = Config.menuItems[i];

                drawLabeledOption(labelId, -1, yPos, 152, isNewStyle, false);
                // The selected entry takes 3 extra pixels and the others 1, on top of the font row
                // height.
                yPos += (isNewStyle ? 3 : 1) + buttons[0].view.rowHeight + 1;
            }
        }

        updateSelector();
    }

    /**
     * Draws a panel: a dark header, a one-pixel divider, a white body, and a drop shadow shadow
     * pixels wide along the bottom and right edges, darker beside the header. A titleId of -1 or
     * less draws no title.
     */
    private static void drawPanel(int x, int y, int width, int bodyHeight, int headerHeight, int titleId, int font, int fontFrame, int shadow) {
        int left = x;
        int top = y;
        auxGraphics.setColor(0x333333);
        fillRect(left, top, width, headerHeight);
        int lineY = top + headerHeight;
        auxGraphics.setColor(0xA6A1A0);
        auxGraphics.drawLine(left, lineY, left + width, lineY);
        lineY++;
        auxGraphics.setColor(0xFFFFFF);
        fillRect(left, lineY, width, bodyHeight);

        int shadowX = left + shadow;
        int shadowY = lineY + bodyHeight;
        auxGraphics.setColor(0xA6A1A0);
        for (int k = 0; k < shadow; k++) {
            auxGraphics.drawLine(shadowX, shadowY + k, shadowX + width - 1, shadowY + k);
        }

        int sideX = shadowX + (width - shadow);
        int sideY = shadow + y;
        auxGraphics.setColor(0x262120);
        for (int k = 0; k < shadow; k++) {
            auxGraphics.drawLine(sideX + k, sideY, sideX + k, sideY + headerHeight + 1);
        }

        int bodySideY = sideY + (headerHeight + 1);
        auxGraphics.setColor(0xA6A1A0);
        for (int k = 0; k < shadow; k++) {
            auxGraphics.drawLine(sideX + k, bodySideY, sideX + k, bodySideY + bodyHeight - 1);
        }

        if (titleId > -1) {
            int centerX = screenWidth >> 1;
            // The title is centred on the header including its divider line.
            int centerY = y + (headerHeight + 1 >> 1);
            buttons[font].view.setFrame(fontFrame);
            drawString(getText(titleId), font, centerX, centerY + 1, 3);
        }
    }

    /**
     * A one-button message box, 146 by 100, centred on screen with a two-pixel shadow. Returns
     * what handleKey returns for the single option.
     */
    private static boolean drawMessageDialog(int index, int textId, boolean clearBackground) {
        // The selector is placed on the button only on the first draw after a redraw request.
        if (needsRedraw) {
            needsRedraw = false;
            setPosition(screenWidth >> 1, (screenHeight >> 1) + 56 - 27 - 2);
        }

        if (clearBackground) {
            resetCursor();
        }

        int drawX = (screenWidth >> 1) - 73;
        int drawY = (screenHeight >> 1) - 56;
        auxGraphics.setColor(0xFFFFFF);
        fillRect(drawX, drawY, 146, 100);

        drawX += 2;
        drawY += 100;
        auxGraphics.setColor(0xA6A1A0);
        for (int j = 0; j < 2; j++) {
            auxGraphics.drawLine(drawX, drawY + j, drawX + 146 - 1, drawY + j);
        }

        int endX = drawX + 144;
        int startY = 2 + (screenHeight >> 1) - 56;
        auxGraphics.setColor(0xA6A1A0);
        for (int i = 0; i < 2; i++) {
            auxGraphics.drawLine(endX + i, startY, endX + i, startY + 100 - 1);
        }

        int centerX = screenWidth >> 1;
        int textY = (screenHeight >> 1) - 56 + 27 + 5;
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(getText(textId));
        // A messageIndex of -1 means no entry detail; otherwise the first column of that entry's
        // 9-column row is appended after a blank line.
        if (messageIndex != -1) {
            textBuffer.append('\n');
            textBuffer.append('\n');
            textBuffer.append(getText(DataTable.rows[messageIndex * 9 + 0]));
        }

        buttons[0].view.setFrame(0);
        drawWrappedString(textBuffer.toString(), 0, centerX, textY + 5, 136, -1, 3, true);

        int buttonY = (screenHeight >> 1) + 56 - 27;
        drawOrnament(centerX, buttonY - 2);
        buttons[0].view.setFrame(1);
        drawString(getText(5), 0, centerX, buttonY, 17);
        drawButtons(2, false);
        return handleKey(index, 1, true, true);
    }

    /**
     * A two-option confirm box with the same frame as the message box. Option rows are 12 pixels
     * apart, and the selection resets to the first option whenever a redraw is requested.
     */
    private static boolean drawInfoDialog(int dialogType, int textId, int secondOptionId, int firstOptionId, boolean isBackground) {
        if (needsRedraw) {
            selectedItems[dialogType] = 0;
            needsRedraw = false;
            setPosition(screenWidth >> 1, (screenHeight >> 1) + 56 - 36 - 2);
        }

        if (isBackground) {
            resetCursor();
        }
        drawButtons(2, false);

        int drawX = (screenWidth >> 1) - 73;
        int drawY = (screenHeight >> 1) - 56;
        auxGraphics.setColor(0xFFFFFF);
        fillRect(drawX, drawY, 146, 100);

        drawX += 2;
        drawY += 100;
        auxGraphics.setColor(0xA6A1A0);
        for (int j = 0; j < 2; j++) {
            auxGraphics.drawLine(drawX, drawY + j, drawX + 146 - 1, drawY + j);
        }

        int endX = drawX + 144;
        int startY = 2 + (screenHeight >> 1) - 56;
        auxGraphics.setColor(0xA6A1A0);
        for (int i = 0; i < 2; i++) {
            auxGraphics.drawLine(endX + i, startY, endX + i, startY + 100 - 1);
        }

        int centerX = screenWidth >> 1;
        int textY = (screenHeight >> 1) - 56 + 13;
        buttons[0].view.setFrame(0);
        drawWrappedString(getText(textId), 0, centerX, textY, 136, -1, 17, true);

        int optionY = (screenHeight >> 1) + 56 - 36;
        updateAnimationFrame(centerX, optionY + selectedItems[dialogType] * 12 - 2);
        drawOrnament(contentX, contentY);

        if (selectedItems[dialogType] == 0) {
            buttons[0].view.setFrame(1);
        } else {
            buttons[0].view.setFrame(0);
        }
        drawString(getText(firstOptionId), 0, centerX, optionY, 17);

        if (selectedItems[dialogType] == 1) {
            buttons[0].view.setFrame(1);
        } else {
            buttons[0].view.setFrame(0);
        }
        drawString(getText(secondOptionId), 0, centerX, optionY + 12, 17);

        return handleKey(dialogType, 2, true, true);
    }

    /**
     * Draws up to 6 options starting from the window that keeps the selection visible; from
     * selection 6 upward the window starts at selection minus 5.
     */
    private static void drawCarouselSelector(int[] options, int currentSelection, int itemDrawY, int spacing) {
        int optionsCount = options.length;
        // This offset is added again when indexing options, so from selection 8 upward the labels
        // and the blink marker both read past the window start.
        int firstVisibleIndex = currentSelection >= 8 ? currentSelection - 8 + 1 : 0;
        int start;

        for (int index = start = currentSelection < 6 ? 0 : currentSelection - 5; index < start + (6 > optionsCount ? optionsCount : 6); index++) {

            if (currentSelection == index) {
                drawFrame(contentX, itemDrawY - 2, false);
                buttons[0].view.setFrame(3);
            } else {
                buttons[0].view.setFrame(0);
            }

            System.out.println("*********" + Options.getLevel());

            // At each level only one option id (136, 137 or 138) gets a blinking marker after its
            // text, shown for the second half of every 2000-tick period.
            switch (Options.getLevel()) {
                case 0:
                    if (options[index] == 136) {
                        int isActiveYOffset;
                        if (currentSelection != index) {
                            buttons[0].view.setFrame(2);
                            isActiveYOffset = 0;
                        } else {
                            isActiveYOffset = -1;
                        }

                        // The marker x position is the label start at 47 plus the value readIntAt
                        // returns for the label, plus a 7-pixel gap.
                        int markerX = 47 + readIntAt(getText(options[firstVisibleIndex + index]), 0) + 7;
                        if (blinking && clock % 2000 > 1000) {
                            sprites[34].view.setFrame(0);
                            sprites[34].view.draw(auxGraphics, 29, markerX, itemDrawY + isActiveYOffset, 0);
                        }
                    }
                    break;

                case 1:
                    if (options[index] == 137) {
                        int isActiveYOffset;
                        if (currentSelection != index) {
                            buttons[0].view.setFrame(2);
                            isActiveYOffset = 0;
                        } else {
                            isActiveYOffset = -1;
                        }

                        int markerX = 47 + readIntAt(getText(options[firstVisibleIndex + index]), 0) + 7;
                        if (blinking && clock % 2000 > 1000) {
                            sprites[34].view.setFrame(0);
                            sprites[34].view.draw(auxGraphics, 29, markerX, itemDrawY + isActiveYOffset, 0);
                        }
                    }
                    break;

                case 2:
                    if (options[index] == 138) {
                        int isActiveYOffset;
                        if (currentSelection != index) {
                            buttons[0].view.setFrame(2);
                            isActiveYOffset = 0;
                        } else {
                            isActiveYOffset = -1;
                        }

                        int markerX = 47 + readIntAt(getText(options[firstVisibleIndex + index]), 0) + 7;
                        if (blinking && clock % 2000 > 1000) {
                            sprites[34].view.setFrame(0);
                            sprites[34].view.draw(auxGraphics, 29, markerX, itemDrawY + isActiveYOffset, 0);
                        }
                    }
                    break;

                default:
                    break;
            }

            drawString(getText(options[firstVisibleIndex + index]), 0, 47, itemDrawY, 20);
            buttons[0].view.setFrame(0);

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
        auxGraphics.drawRegion(ornamentImage, 0, 0, width, height, 0, x, y, anchor | 8);
        auxGraphics.drawRegion(ornamentImage, 0, 0, width, height, 2, x, y, anchor | 4);
    }

    /**
     * The highlight bar has a mirrored cap whose left edge is 78 pixels right of x, and it is
     * drawn one pixel higher than y.
     */
    private static void drawFrame(int x, int y, boolean verticalCenter) {
        int capX = x + 78;
        y--;
        int anchor = verticalCenter ? 2 : 16;
        int width = highlightImage.getWidth();
        int height = highlightImage.getHeight();
        auxGraphics.drawRegion(highlightImage, 0, 0, width, height, 2, capX, y, anchor | 4);

        // tile the bar leftwards from the cap to the screen edge
        int tileWidth = highlightTileImage.getWidth();
        int tileHeight = highlightTileImage.getHeight();
        // Tiles are right-anchored, so the final tile may reach past x=0 and is clipped.
        for (int tileX = capX; tileX > 0; tileX -= tileWidth) {
            auxGraphics.drawRegion(highlightTileImage, 0, 0, tileWidth, tileHeight, 0, tileX, y, anchor | 8);
        }
    }

    private static void drawSideArrows(int centerX, int y, int gap) {
        y += 2;
        // The arrow animation advances one frame every 4 ticks.
        if (tickCount % 4 == 0) {
            int frameCount = sprites[34].view.getFrameCount(2);
            arrowFrame = (arrowFrame + 1) % frameCount;
        }

        sprites[34].view.getBounds(frameBounds, 12, 0, 0, 0);
        // Centres the arrow frame vertically against the text line height.
        int arrowY = y - (frameBounds[3] - frameBounds[1] - textHeight >> 1);
        int leftX = centerX - 1 - (gap >> 1) - frameBounds[2];
        sprites[34].view.drawAnimation(auxGraphics, 2, arrowFrame, leftX, arrowY, 0);

        int rightX = centerX + 1 + (gap >> 1) + frameBounds[2];
        // An odd gap is rounded down by the shift, so the right arrow moves one more pixel to stay
        // symmetric.
        int oddGap = gap % 2 == 0 ? 0 : 1;
        sprites[34].view.drawAnimation(auxGraphics, 2, arrowFrame, rightX + oddGap, arrowY, 1);
    }

    /**
     * Full-screen notice in the current language asking to turn the device to landscape; an
     * unlisted language index leaves the screen blank black. Errors are printed, not rethrown.
     */
    private void drawDialogOverlay(Graphics gfx) {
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
     * isNetwork records that this happened so the main loop starts only once.
     */
    final void showTextEntry() throws Exception {
        if (getWidth() < getHeight()) {
            drawDialogOverlay(auxGraphics);
            if (!isNetwork) {
                isNetwork = true;
                GameApp.runMainLoop();
            }
            return;
        }

        // Returning to landscape calls hideNotify then showNotify to restore the normal paused and
        // resumed state before normal updates go on.
        if (isNetwork) {
            isNetwork = false;
            hideNotify();
            showNotify();
        }
        runStateMachine();
    }
}
