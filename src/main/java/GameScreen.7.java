import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
   static Graphics graphics = null;
   static boolean multiPlayer;
   static int cost;
   static byte[] flagsTwo;
   static byte[] cellFlags;
   static byte[] cachedBytes;
   static int gameMode;
   static int selectedIndex;
   static int[][] costTable;
   static int frameCounter;
   static int[] menuBounds;
   public static boolean debugMode;
   static int lastEvent;
   static boolean needsLayout;
   static boolean flagH;
   static int frameDelta;
   static Image arrowImage;
   static int rowCount;
   static int[] itemStates;
   static boolean[] dirtyFlags;
   static int displayValue;
   static byte[] flagBytes;
   static int humanSide;
   static StringBuffer textBuffer;
   static boolean soundEnabled;
   static int[] firstPlaces;
   static int[] secondPlaces;
   static int[] thirdPlaces;
   static int[] bestTimes;
   static int[] bestTimes2;
   static int[] bestDriverIds;
   static int[] bonusScores;
   static int[] firstPlaces2;
   static int[] secondPlaces2;
   static int[] counts;
   static int pendingPilot;
   static int bestLap;
   static int lastPilot;
   static int lastCar;
   static int[] cardOrder;
   static String[] driverNames;
   static int[] raceTimes;
   static int cameraX;
   static int leftBound;
   static int scrollStep;
   static int cursorA;
   static int bottomBound;
   static int currentLevel;
   static int playerRank;
   static boolean blinkOn;
   static int[] defaultSelection;
   static int[] activeSelection;
   static int cursorY2;
   static int cameraX2;
   static int panelOffset;
   static Sprite[] sprites;
   static int listTop;
   static int bufferHeight;
   static int hudPosition;
   static int hudGear;
   static Sprite[] buttons;
   static int menuOffsetA;
   static int menuOffsetB;
   static int creditLine;
   static int cameraAngle;
   static int dialogY;
   static int carOffset;
   static int lastScrollX;
   static int lastScrollY;
   static int segmentIndex;
   static int segmentFrac;
   static int heightValue;
   static int attemptCount;
   static int keyCount;
   static int bgShift;
   static int brakeForce;
   static int bottomOffset;
   static int colorDim;
   static int segmentCount;
   static int[] curveTable;
   static int[] cosTable;
   static int[] curveTable2;
   static int curveStep;
   static int scrollOffset;
   static int heading;
   static int driftFactor;
   static int angleScale;
   static int brakeTimer;
   static int cameraX3;
   static int bumpHeight;
   static int brakeStep;
   static int brakeLimit;
   static int backColor;
   private static String playerName;
   static Racer player;
   static Racer[] actors;
   static int randomSeed;
   static int[] lapTimes;
   static int screenWidth;
   static int screenHeight;
   static int barHeight2;
   static int barWidth2;
   static int bottomY;
   static int layoutY;
   static int[] iconOffset;
   static int layoutX;

   /**
    * Pilot selection screen. itemStates[0] is the focused row (0 pilot, 1 mode), itemStates[1] the
    * pilot and itemStates[2] the mode. lastEvent 1003 means a "locked" dialog is open.
    */
   private void drawPilotMenu() {
      // On first layout, multiplayer restores the previous choice and single-player starts at
      // entry 0.
      if (needsLayout && lastEvent == 0) {
         itemStates[0] = 0;
         if (multiPlayer) {
            itemStates[1] = pendingPilot;
            itemStates[2] = bestLap;
         } else {
            itemStates[1] = 0;
            itemStates[2] = 0;
         }
      }

      // The locks are read before any key handling, so a confirm this frame acts on the values
      // shown last frame.
      boolean pilotUnlocked = flagsTwo[itemStates[1]] == 1;
      boolean modeUnlocked = cachedBytes[itemStates[2]] == 1;
      boolean pilotRowActive = false;
      boolean modeRowActive = false;
      int offsetX = 0;
      int offsetY = 0;
      if (needsLayout || dirtyFlags[1]) {
         pushGraphics();
         needsLayout = false;
         dirtyFlags[1] = false;
         showDialog(140, false, true);
         GameCanvas.setDrawColor(-8813161);
         GameCanvas.fillArea(81, 108, 138, 108);
         // pilotData has 13 ints per pilot. Offsets 0 (name text), 1 (costTable row), 2, 3, 4 and
         // 5 (title and info texts) are used here.
         int portraitFrame = GameData.pilotData[itemStates[1] * 13 + 2];
         sprites[40].layer.measureFrame(iconOffset, portraitFrame, 0, 0, 0);
         sprites[40].layer.drawAt(GameCanvas.canvasGraphics, portraitFrame, 139 - iconOffset[2], 108 - iconOffset[3], 0);
         sprites[34].layer.setFrame(1);
         sprites[34].layer.drawAt(GameCanvas.canvasGraphics, GameData.pilotData[itemStates[1] * 13 + 3], 33, 42, 0);
         sprites[34].layer.setFrame(0);
         if (flagsTwo[itemStates[1]] == 0) {
            buttons[0].layer.setFrame(0);
            drawString(GameCanvas.getText(278), 0, 110, 126, 17);
            buttons[0].layer.setFrame(0);
            int blockWidth = Config.descriptionWidth;
            drawTextBlock(GameCanvas.getText(143), 0, 156, 28, blockWidth, -1, 20, true);
         } else {
            buttons[0].layer.setFrame(2);
            int titleText = GameData.pilotData[itemStates[1] * 13 + 4];
            int titleWidth = Config.descriptionWidth;
            int titleCopy = titleText;
            drawTextBlock(GameCanvas.getText(titleText), 0, 156, 28, titleWidth, -1, 20, true);
            buttons[0].layer.setFrame(0);
            int infoText = GameData.pilotData[itemStates[1] * 13 + 5];
            int infoWidth = Config.descriptionWidth;
            int infoCopy = infoText;
            drawTextBlock(GameCanvas.getText(infoText), 0, 156, 61, infoWidth, -1, 20, true);
            drawString(GameCanvas.getText(250), 0, 46, 124, 20);
            drawString(GameCanvas.getText(251), 0, 46, 136, 20);
            drawString(GameCanvas.getText(252), 0, 46, 148, 20);
            // each rating bar is drawn by clipping the full bar sprite to the rating's width
            int firstStat;
            // The bar width is 44 scaled by the rating, divided by 4, truncated and multiplied by
            // 4 again, so widths come in 4-pixel steps.
            setClipOffset(175, 125, GameCanvas.toInt(GameCanvas.div(firstStat = GameCanvas.mul(GameCanvas.toFixed(44), costTable[GameData.pilotData[itemStates[1] * 13 + 1]][0]), GameCanvas.toFixed(4))) * 4, 6);
            sprites[34].paint(GameCanvas.canvasGraphics, 11, 175, 125);
            int secondStat;
            setClipOffset(175, 137, GameCanvas.toInt(GameCanvas.div(secondStat = GameCanvas.mul(GameCanvas.toFixed(44), costTable[GameData.pilotData[itemStates[1] * 13 + 1]][1]), GameCanvas.toFixed(4))) * 4, 6);
            sprites[34].paint(GameCanvas.canvasGraphics, 11, 175, 137);
            int thirdStat;
            setClipOffset(175, 149, GameCanvas.toInt(GameCanvas.div(thirdStat = GameCanvas.mul(GameCanvas.toFixed(44), costTable[GameData.pilotData[itemStates[1] * 13 + 1]][2]), GameCanvas.toFixed(4))) * 4, 6);
            sprites[34].paint(GameCanvas.canvasGraphics, 11, 175, 149);
            // Restores the full-screen clip, otherwise everything drawn later would stay limited
            // to the last bar.
            setClipOffset(0, 0, screenWidth, screenHeight);
         }

         popGraphics();
      }

      int pilotLabel;
      // Locked pilots show text 169 in place of their name.
      if (flagsTwo[itemStates[1]] == 0) {
         pilotLabel = 169;
      } else {
         pilotLabel = GameData.pilotData[itemStates[1] * 13 + 0];
      }

      drawBackground();
      if (lastEvent == 0) {
         if (this.handleKey(0, 2, true, true)) {
            if (pilotUnlocked && modeUnlocked) {
               flagBytes[0] = (byte)itemStates[1];
               playerName = GameCanvas.getText(GameData.pilotData[itemStates[1] * 13 + 0]);
               if (multiPlayer) {
                  pendingPilot = itemStates[1];
                  bestLap = itemStates[2];
               } else {
                  // Single-player starts a new season from the chosen pilot and mode, with the lap
                  // count parsed from the mode's text.
                  resetSeason();
                  activeSelection = defaultSelection;
                  cursorA = itemStates[1];
                  bottomBound = itemStates[2];
                  cost = Integer.parseInt(GameCanvas.getText(Config.lapCountTexts[bottomBound]));
                  playerRank = 1;
                  // Pilot 1 swaps entries 8 and 9 of cardOrder.
                  if (cursorA == 1) {
                     cardOrder[9] = 1;
                     cardOrder[8] = 0;
                  }
               }

               humanSide = itemStates[2];
               moveToNode(0, true);
            } else {
               // Picks the dialog message for whichever focused row is locked. If neither check
               // matches, menuBounds[1] keeps its previous message.
               menuBounds[0] = 3;
               if (!pilotUnlocked && itemStates[0] == 0) {
                  menuBounds[1] = 143;
               } else if (!modeUnlocked && itemStates[0] == 1) {
                  menuBounds[1] = 282;
               }

               GameCanvas.clearKeys();
               lastEvent = 1003;
               // Forces a full redraw so the dialog appears over a fresh background. Line 257
               // keeps it set while the dialog stays open.
               needsLayout = true;
            }
         }

         if (itemStates[0] == 0) {
            pilotRowActive = true;
            // Multiplayer offers three pilots, single-player only two.
            this.handleKey(1, multiPlayer ? 3 : 2, false, true);
         } else if (itemStates[0] == 1) {
            modeRowActive = true;
            this.handleKey(2, Config.modeTexts.length, false, true);
         }

         if (GameCanvas.isKeyDown(19)) {
            openMenu();
         }
      }

      int modeLabel;
      if (cachedBytes[itemStates[2]] == 0) {
         modeLabel = 169;
      } else {
         modeLabel = Config.modeTexts[itemStates[2]];
      }

      this.drawMenuCursor(Config.pilotMenuX, 170 + (arrowImage.getHeight() >> 1) + itemStates[0] * (1 + buttons[0].layer.cellHeight), true);
      if (lastEvent == 1003) {
         if (itemStates[0] == 0) {
            pilotRowActive = true;
         } else if (itemStates[0] == 1) {
            modeRowActive = true;
         }
      }

      this.drawLabeledOption(141, pilotLabel, 170, 152, pilotRowActive, !pilotUnlocked);
      // The focused row above is taller by 2 pixels, so the next row moves down to match.
      this.drawLabeledOption(15, modeLabel, 170 + ((pilotRowActive ? 3 : 1) + buttons[0].layer.cellHeight), 152, modeRowActive, !modeUnlocked);
      if (lastEvent == 1003) {
         needsLayout = true;
         if (drawConfirmDialog(menuBounds[0], menuBounds[1], true)) {
            lastEvent = 0;
         }
      } else {
         this.setPhase(3);
         this.animateCursor();
      }
   }

   /**
    * Car and lap selection screen. itemStates[1] is the car (0..8), itemStates[2] the lap-count
    * entry and row 3 a separate action.
    */
   private void drawCarMenu() throws Exception {
      int firstUnused = 0;
      boolean locked = cellFlags[itemStates[1]] == 0;
      if ((needsLayout || dirtyFlags[1]) && lastEvent == 0) {
         if (needsLayout) {
            needsLayout = false;
            itemStates[0] = 0;
            itemStates[1] = lastPilot;
            itemStates[2] = lastCar;
         }

         dirtyFlags[1] = false;
         pushGraphics();
         showDialog(150, false, true);
         sprites[34].paint(GameCanvas.canvasGraphics, 9, 0, -91);
         if (locked) {
            sprites[35].layer.setFrame(1);
         } else {
            sprites[35].layer.setFrame(0);
         }

         // carData has 9 ints per car. Offsets 0 (name text), 3 (stored into flagBytes[1]) and 4
         // (sprite frame) are used.
         sprites[35].paint(GameCanvas.canvasGraphics, GameData.carData[itemStates[1] * 9 + 4], 53, 1);
         if (locked) {
            buttons[0].layer.setFrame(0);
            drawString(GameCanvas.getText(169), 0, 180, 88, 17);
            sprites[35].layer.setFrame(1);
         }

         buttons[0].layer.setFrame(0);
         drawString(GameCanvas.getText(177), 0, 88, 88, 20);
         int driverIndex;
         String recordHolder;
         // -1 marks a record set by the player
         if ((driverIndex = bestDriverIds[itemStates[1]]) == -1) {
            recordHolder = playerName;
         } else {
            recordHolder = driverNames[driverIndex];
         }

         buttons[0].layer.setFrame(0);
         drawString(recordHolder, 0, 88, 98, 20);
         formatTime(bestTimes2[itemStates[1]]);
         // The time starts after the holder's name plus 8 character cells plus 20 pixels of gap.
         drawString(textBuffer.toString(), 0, 88 + textWidth(recordHolder, 0) + 8 * buttons[0].layer.cellWidth + 20, 98, 20);
         popGraphics();
      }

      drawBackground();
      if (lastEvent == 0) {
         if (this.handleKey(0, 4, true, true)) {
            // A confirm key on row 3 leaves for state 33 and keeps the current choice. Any other
            // confirm tries to start the race.
            if (!GameCanvas.isKeyDown(5) && !GameCanvas.isKeyDown(18) || itemStates[0] != 3) {
               if (cellFlags[itemStates[1]] == 1) {
                  flagBytes[1] = (byte)GameData.carData[itemStates[1] * 9 + 3];
                  GameCanvas.playTone(0, 1);
                  cost = Integer.parseInt(GameCanvas.getText(Config.lapCountTexts[itemStates[2]]));
                  lastPilot = itemStates[1];
                  lastCar = itemStates[2];
                  changeState(7, 17);
                  return;
               }

               menuBounds[0] = 3;
               menuBounds[1] = 281;
               GameCanvas.clearKeys();
               lastEvent = 1003;
               needsLayout = true;
            } else {
               lastPilot = itemStates[1];
               lastCar = itemStates[2];
               setState(33);
            }
         }

         if (GameCanvas.isKeyDown(19)) {
            openMenu();
         }
      }

      int secondUnused = 0;
      if (lastEvent == 0) {
         if (itemStates[0] == 1) {
            this.handleKey(1, 9, false, true);
         } else if (itemStates[0] == 2) {
            this.handleKey(2, Config.lapCountTexts.length, false, true);
         }
      }

      this.drawMenuCursor(Config.carMenuX, 153 + itemStates[0] * (1 + buttons[0].layer.cellHeight), false);
      int carLabel = GameData.carData[itemStates[1] * 9 + 0];
      int thirdUnused = 0;
      this.drawLabeledOption(151, -1, 153, 152, itemStates[0] == 0, false);
      int carRowY = 153 + ((itemStates[0] == 0 ? 3 : 1) + buttons[0].layer.cellHeight);
      this.drawLabeledOption(152, carLabel, carRowY, 152, itemStates[0] == 1, false);
      int lapRowY = carRowY + ((itemStates[0] == 1 ? 3 : 1) + buttons[0].layer.cellHeight);
      this.drawLabeledOption(153, Config.lapCountTexts[itemStates[2]], lapRowY, 152, itemStates[0] == 2, false);
      this.drawLabeledOption(154, -1, lapRowY + ((itemStates[0] == 2 ? 3 : 1) + buttons[0].layer.cellHeight), 152, itemStates[0] == 3, false);
      int previewColor;
      if (locked) {
         previewColor = 9803157;
         sprites[35].layer.setFrame(1);
      } else {
         previewColor = 13520977;
         sprites[35].layer.setFrame(0);
      }

      // Three passes from largest to smallest (69, 63, 61), so each later one is drawn on top of
      // the one before.
      this.drawAnimatedFrame(itemStates[1], Config.previewY + 1, 69, 13421772, false);
      this.drawAnimatedFrame(itemStates[1], Config.previewY, 63, 5329233, true);
      this.drawAnimatedFrame(itemStates[1], Config.previewY, 61, previewColor, true);
      if (lastEvent == 1003) {
         if (drawConfirmDialog(menuBounds[0], menuBounds[1], true)) {
            lastEvent = 0;
         }
      } else {
         this.setPhase(3);
         this.animateCursor();
      }
   }

   /**
    * Records screen. Per-car statistics are indexed by mode + car * 3, so each car has three mode
    * columns.
    */
   private void drawTrackMenu() {
      if (needsLayout) {
         itemStates[0] = 0;
         needsLayout = false;
      }

      this.handleKey(0, 2, true, true);
      boolean carRowActive = false;
      if (itemStates[0] == 0) {
         carRowActive = true;
         // Only one of the car or mode selectors reacts in a frame, depending on the focused row.
         this.handleKey(1, 9, false, true);
      } else if (itemStates[0] == 1) {
         this.handleKey(2, Config.modeTexts.length, false, true);
      }

      if (GameCanvas.isKeyDown(19)) {
         openMenu();
      }

      // Any change in selection or focus redraws the whole panel.
      if (flagH || dirtyFlags[0] || dirtyFlags[1] || dirtyFlags[2] || dirtyFlags[3]) {
         dirtyFlags[3] = dirtyFlags[2] = dirtyFlags[1] = dirtyFlags[0] = false;
         pushGraphics();
         showDialog(244, false, true);
         setPhase(1);
         sprites[34].paint(GameCanvas.canvasGraphics, 27, 32, 64);
         buttons[0].layer.setFrame(0);
         drawString(GameCanvas.getText(171), 0, 43, 67, 20);
         drawString(GameCanvas.getText(172), 0, 168, 67, 17);
         // Each stat row is placed one text height below the previous one.
         int rowY = 67 + textHeight(GameCanvas.getText(171), 0) + 0 - 1;
         buttons[0].layer.setFrame(0);
         drawString(GameCanvas.getText(173), 0, 49, rowY, 20);
         textBuffer.delete(0, textBuffer.length());
         textBuffer.append(firstPlaces[itemStates[2] + itemStates[1] * 3]);
         drawString(textBuffer.toString(), 0, 168, rowY, 17);
         rowY += textHeight(GameCanvas.getText(173), 0) + 0;
         drawString(GameCanvas.getText(174), 0, 49, rowY, 20);
         textBuffer.delete(0, textBuffer.length());
         textBuffer.append(secondPlaces[itemStates[2] + itemStates[1] * 3]);
         drawString(textBuffer.toString(), 0, 168, rowY, 17);
         rowY += textHeight(GameCanvas.getText(174), 0) + 0;
         drawString(GameCanvas.getText(175), 0, 49, rowY, 20);
         textBuffer.delete(0, textBuffer.length());
         textBuffer.append(thirdPlaces[itemStates[2] + itemStates[1] * 3]);
         drawString(textBuffer.toString(), 0, 168, rowY, 17);
         textHeight(GameCanvas.getText(175), 0);
         sprites[34].paint(GameCanvas.canvasGraphics, 28, 54, 104);
         buttons[0].layer.setFrame(0);
         drawString(GameCanvas.getText(177), 0, 43, 107, 20);
         buttons[0].layer.setFrame(0);
         formatTime(bestTimes[itemStates[2] + itemStates[1] * 3]);
         drawString(textBuffer.toString(), 0, 168, 107, 17);
         buttons[0].layer.setFrame(0);
         drawString(GameCanvas.getText(178), 0, 47, 117, 20);
         sprites[34].paint(GameCanvas.canvasGraphics, 27, 32, 127);
         buttons[0].layer.setFrame(0);
         drawString(GameCanvas.getText(179), 0, 43, 130, 20);
         drawString(GameCanvas.getText(172), 0, 168, 130, 17);
         buttons[0].layer.setFrame(0);
         drawString(GameCanvas.getText(180), 0, 49, 140, 20);
         textBuffer.delete(0, textBuffer.length());
         textBuffer.append(bonusScores[itemStates[2]]);
         drawString(textBuffer.toString(), 0, 168, 140, 17);
         sprites[34].paint(GameCanvas.canvasGraphics, 28, 54, 148);
         buttons[0].layer.setFrame(0);
         drawString(GameCanvas.getText(182), 0, 43, 157, 20);
         rowY = 157 + (textHeight(GameCanvas.getText(182), 0) + 0);
         buttons[0].layer.setFrame(0);
         drawString(GameCanvas.getText(173), 0, 49, rowY, 20);
         textBuffer.delete(0, textBuffer.length());
         textBuffer.append(firstPlaces2[itemStates[2]]);
         drawString(textBuffer.toString(), 0, 168, rowY, 17);
         rowY += textHeight(GameCanvas.getText(173), 0) + 0;
         drawString(GameCanvas.getText(174), 0, 49, rowY, 20);
         textBuffer.delete(0, textBuffer.length());
         textBuffer.append(secondPlaces2[itemStates[2]]);
         drawString(textBuffer.toString(), 0, 168, rowY, 17);
         rowY += textHeight(GameCanvas.getText(174), 0) + 0;
         drawString(GameCanvas.getText(175), 0, 49, rowY, 20);
         textBuffer.delete(0, textBuffer.length());
         textBuffer.append(counts[itemStates[2]]);
         drawString(textBuffer.toString(), 0, 168, rowY, 17);
         popGraphics();
      }

      drawBackground();
      this.drawMenuCursor(99, 40 + (arrowImage.getHeight() >> 1) + itemStates[0] * (1 + buttons[0].layer.cellHeight), true);
      this.drawLabeledOption(170, GameData.carData[itemStates[1] * 9 + 0], 40, 168, carRowActive, false);
      int modeRowY = 40 + ((carRowActive ? 3 : 1) + buttons[0].layer.cellHeight);
      // With two rows, whichever row does not hold the car is the mode row.
      this.drawLabeledOption(15, Config.modeTexts[itemStates[2]], modeRowY, 168, !carRowActive, false);
      this.animateCursor();
   }

   private void drawRaceResults() {
      if (needsLayout && cameraX == 0) {
         // Reorders the field by rank only when the player neither finished nor completed the set
         // lap count, so an abandoned race still gets a valid order.
         if (player.finished == 0 && player.lapCount < cost) {
            reorderByRank();
         }

         lastScrollX = 0;
         attemptCount = 0;
         heightValue = 0;
         carOffset = 0;
         layoutY = GameData.horizonY;
         cameraAngle = 108;
         dialogY = 345;
         layoutX = 670;
         bottomY = screenHeight - 20;
         cameraX = 0;
         // The row slide-in runs in fixed point from 77 - screenWidth (off the left edge) to 77,
         // the left edge of the table.
         leftBound = GameCanvas.toFixed(77 - screenWidth);
         // Divides the screen width into 300 steps, so each row needs about 300 steps (scaled by
         // stepScale) to slide fully in.
         scrollStep = GameCanvas.toFixed(screenWidth) / 300;
         if (soundEnabled) {
            Navigator.reset();
            Navigator.setTrack(6, 1, 7);
         }

         needsLayout = false;
      }

      GameCanvas.canvasGraphics.setColor(backColor);
      fillClippedRect(0, 0, barWidth2, barHeight2);
      GameCanvas.canvasGraphics.setColor(colorDim);
      fillClippedRect(0, bottomY, barWidth2, screenHeight - bottomY);
      randomSeed = GameCanvas.advanceSeed(randomSeed, GameCanvas.mul(6144, frameDelta));
      // The low 10 bits are the fraction within a segment (0..1023), the rest picks the segment.
      // For example, 5000 gives frac 904 and raw index 4, before the wrap by segmentCount.
      segmentFrac = randomSeed % 1024;
      segmentIndex = randomSeed / 1024 % segmentCount;
      if (segmentIndex >= segmentCount) {
         segmentIndex -= segmentCount;
      }

      attemptCount += curveTable[segmentIndex];
      keyCount += cosTable[segmentIndex];
      // Scales the segment's curve by the part of the segment still ahead, (1024 - frac) / 1024.
      lastScrollX = curveTable[segmentIndex] * (1024 - segmentFrac) >> 10;
      lastScrollX += carOffset;
      heightValue = 0 - GameCanvas.toInt(GameCanvas.toAngleUnit(lastScrollX) * segmentFrac);
      // Eases the vertical scroll toward the current segment's value instead of jumping, at a rate
      // of three times the frame delta.
      lastScrollY = lerpClamped(lastScrollY, cosTable[segmentIndex], frameDelta * 3);
      int curveAngle = attemptCount + (curveTable[segmentIndex] * segmentFrac >> 10);
      curveAngle -= carOffset << 1;
      // The angle is normalized into 0..359 before scaling, so the scroll offset stays bounded
      // however far the track has run.
      scrollOffset = GameCanvas.normalize(curveAngle) % 360 * angleScale;
      int weightedSum = 0;
      int weightTotal = 0;
      // Samples segments segmentIndex+1 through +6, wrapping by segmentCount, which must therefore
      // be non-zero.
      int fixedDrift = GameCanvas.toFixed(driftFactor);

      // weighted average over the last six segments, newest weighted least
      for(int step = 0; step < 6; ++step) {
         weightedSum += GameCanvas.mul(GameCanvas.toAngleUnit(cosTable[(segmentIndex + 6 - step) % segmentCount]), fixedDrift) * (step + 1);
         weightTotal += step + 1;
      }

      // weightTotal is always 1+2+...+6 = 21.
      int averageDrop = GameCanvas.toInt(weightedSum / weightTotal);
      int previousHeading = heading;
      // Heading eases toward the target with GameCanvas.damping, then curveStep is added on top.
      heading = lerpClamped(heading, curveTable2[6] - driftFactor - averageDrop, GameCanvas.damping) + curveStep;
      brakeTimer = GameCanvas.toInt(GameCanvas.mul(curveAngle << 1, brakeLimit));
      if (brakeTimer > 0) {
         // Repeatedly subtracts brakeStep until the timer is at or below zero. brakeStep must be
         // positive or this never ends.
         while(brakeTimer > 0) {
            brakeTimer -= brakeStep;
         }
      }

      // Uses the mean of the old and new heading to smooth the camera between frames.
      cameraX3 = (heading + previousHeading >> 1) + bumpHeight;

      // A failure while drawing the track is caught and not rethrown, so the table and the overlay
      // are still drawn this frame.
      try {
         this.drawRaceTrack();
      } catch (Exception exception) {
         (new StringBuffer()).append("[!!] cGame.Menu_drawRaceResultsScreen: ").append(exception);
      }

      // Resets the clip, because track drawing may leave a narrower one and the table must not be
      // cut off.
      GameCanvas.canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
      this.drawOverlay();
      // Toggles every 6 ticks. The player's time is drawn only while blinkOn, which makes it
      // flash.
      if (GameCanvas.tickCount % 6 == 0) {
         blinkOn = !blinkOn;
      }

      int rowY = 16;
      int titleWidth = textWidth(GameCanvas.getText(21), 0);
      this.drawPanel(77, 16, titleWidth + 55, 14, 3355443, 6316128, 1842204, 0, 0, 16777215, 10920352, 10920352);
      int titleX = 77 + (titleWidth + 55 >> 1);
      buttons[0].layer.setFrame(1);
      drawString(GameCanvas.getText(21), 0, titleX, 25, 3);
      rowY += 14;
      this.drawPanel(77, 30, 170, 14, 3355443, 6316128, 1842204, 0, 0, 16777215, 10920352, 10920352);
      buttons[0].layer.setFrame(1);
      drawString(GameCanvas.getText(25), 0, 81, 34, 20);
      GameCanvas.canvasGraphics.setColor(2434341);
      GameCanvas.canvasGraphics.drawLine(102, 34, 102, 41);
      buttons[0].layer.setFrame(1);
      drawString(GameCanvas.getText(26), 0, 104, 34, 20);
      int columnX = 247;
      if (!multiPlayer) {
         columnX -= 23;
         GameCanvas.canvasGraphics.setColor(2434341);
         GameCanvas.canvasGraphics.drawLine(224, 34, 224, 41);
         buttons[0].layer.setFrame(1);
         drawString(GameCanvas.getText(24), 0, 245, 34, 24);
      }

      columnX -= 54;
      int timeHeaderX = columnX + 2;
      GameCanvas.canvasGraphics.setColor(2434341);
      GameCanvas.canvasGraphics.drawLine(columnX, 34, columnX, 41);
      buttons[0].layer.setFrame(1);
      drawString(GameCanvas.getText(16), 0, timeHeaderX, 34, 20);
      rowY += 14;
      GameCanvas.canvasGraphics.setColor(1842204);
      GameCanvas.canvasGraphics.drawLine(78, 44, 245, 44);
      rowY += 3;
      boolean playerListed = false;
      // cameraX counts the rows already revealed. Once the slide reaches x = 77, the next row
      // starts from off screen again.
      if (cameraX < 9) {
         leftBound += scrollStep * GameCanvas.stepScale;
         if (leftBound >= GameCanvas.toFixed(77)) {
            ++cameraX;
            leftBound = GameCanvas.toFixed(77 - screenWidth);
         }
      }

      for(int row = 0; row < 9 && row < 10; ++row) {
         this.drawRowPanel(77, rowY, 25, 3355443, 6316128, 1842204, 144, 14, 16777215, 10920352, 10920352);
         Racer racer;
         int position;
         // the last row shows the player when not already among the first eight
         if (row == 8 && !playerListed) {
            racer = player;
            position = player.place + 1;
         } else {
            racer = actors[row];
            position = row + 1;
         }

         int textY = rowY + 4;
         buttons[0].layer.setFrame(1);
         textBuffer.delete(0, textBuffer.length());
         // Always two digits, so place 7 prints as "07". Values of 100 or more would print more
         // than two characters.
         textBuffer.append(position / 10);
         textBuffer.append(position % 10);
         drawString(textBuffer.toString(), 0, 81, textY, 20);
         if (racer == player) {
            buttons[0].layer.setFrame(2);
            playerListed = true;
         } else {
            buttons[0].layer.setFrame(0);
         }

         drawString(racer.name, 0, 104, textY, 20);
         int lineX = 247;
         if (!multiPlayer) {
            lineX -= 23;
            GameCanvas.canvasGraphics.setColor(13158600);
            GameCanvas.canvasGraphics.drawLine(224, textY, 224, textY + 7);
            int points;
            // Only places 0..7 have an entry in racePoints. Any lower place scores zero.
            if (racer.place < 8) {
               points = GameData.racePoints[racer.place];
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
         GameCanvas.canvasGraphics.setColor(13158600);
         GameCanvas.canvasGraphics.drawLine(lineX, textY, lineX, textY + 7);
         if (racer != player || blinkOn) {
            // A zero race time means no finish, so text 23 is drawn instead. For the player this
            // also requires finished == 0.
            if (raceTimes[racer.id] == 0 && racer != player || raceTimes[racer.id] == 0 && racer == player && player.finished == 0) {
               drawString(GameCanvas.getText(23), 0, timeX, textY, 20);
            } else {
               formatTime(raceTimes[racer.id]);
               drawString(textBuffer.toString(), 0, timeX, textY, 20);
            }
         }

         rowY += 17;
         // Stops at the row being revealed, so later rows stay hidden until their turn.
         if (cameraX == row) {
            break;
         }
      }

      // The buttons appear only once all nine rows are shown.
      if (cameraX == 9) {
         drawButtons(2, false);
      }

      // A confirm key pressed during the reveal skips straight to the full table. A press after
      // the reveal commits the results.
      if (!GameCanvas.isKeyDown(5) && !GameCanvas.isKeyDown(18) || cameraX >= 9) {
         if (GameCanvas.isKeyDown(18) || GameCanvas.isKeyDown(5)) {
            ResourceCleaner.collect(0);
            int recordRow;
            int recordColumn;
            if (multiPlayer) {
               recordRow = lastPilot;
               recordColumn = bestLap;
            } else {
               recordRow = currentLevel;
               recordColumn = bottomBound;
            }

            int place = player.place;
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

            // Zero lap times are skipped as unset entries.
            for(int lap = 0; lap < player.lapCount; ++lap) {
               if (lapTimes[lap] != 0 && lapTimes[lap] < fastestLap) {
                  fastestLap = lapTimes[lap];
               }
            }

            int recordIndex = recordRow * 3 + recordColumn;
            // A zero stored best time counts as "no record yet", so any lap replaces it.
            if (bestTimes[recordIndex] == 0 || fastestLap < bestTimes[recordIndex]) {
               bestTimes[recordIndex] = fastestLap;
            }

            if (bestTimes2[recordRow] == 0 || fastestLap < bestTimes2[recordRow]) {
               bestTimes2[recordRow] = fastestLap;
               // Stores the racer id, which the car menu maps back to a driver name. The id -1
               // stands for the player.
               bestDriverIds[recordRow] = player.id;
            }

            if (multiPlayer) {
               // a podium finish unlocks the next entry
               if (player.place < 3 && recordRow < 8 && cellFlags[recordRow + 1] == 0) {
                  selectedIndex = recordRow + 1;
                  cellFlags[selectedIndex] = 1;
                  gameMode = 3;
               }

               // A multiplayer race returns here, and season standings are updated only in
               // single-player.
               setState(23);
               return;
            }

            updateStandings();
         }

         return;
      }

      cameraX = 9;
   }
}
