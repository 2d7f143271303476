import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas {

	static Image Image_Background;
	String currentLine;
	int currIndex;
	short[] textPositions;
	static boolean multiPlayer;
	static byte[] mainGameMode;
	static byte[] gameMode;
	static int GetPlatform;
	static int tempCount;
	static boolean isMusicOn;
	static int tempIndex;
	public static final int BUILD_CONSTANT;
	public static boolean isGamePaused;
	static int state;
	static boolean doLayout;
	static int savedIndex;
	static int[] menuSelection;
	static int GetMultiplayerMode;
	static int savedCount;
	static boolean debug;
	static boolean isSoundEnabled;
	static int[] GetTotalNumRaces;
	static int[] GetNumFirstPlaceFinishes;
	static int[] GetNumSecondPlaceFinishes;
	static int[] GetNumThirdPlaceFinishes;
	static int customSelectIndexGlobal;
	static int[] enemiesKilledArray;
	static int[] rotationOffsets;
	static int[] rotationStates;
	static int customPlayerIndexGlobal;
	static int GetCurrentCupId;
	static int currentLap;
	static int playerRankGlobal;
	static boolean unlockedAllCups;
	static int[] playerPreferences;
	static int[] secondPlayerPreferences;
	static int[] currentPlayerPreferences;
	static boolean flagAnimate1;
	static boolean flagAnimate2;
	static boolean flagAnimate3;
	static int carCount;
	static int cursorY;
	static int thirdAnimFrame;
	static int backState;
	static int pendingValue;
	static Sprite[] sprites;
	static Sprite[] fonts;
	static int listOffset;
	static String[] currentLevelTexts;
	static int currY;
	static int lastScroll;
	static String appVersion;
	static int menuOffset;
	static int menuCount;
	static int scrollOffset;
	static int scrollCount;
	static int savedX;
	static int savedY;
	static int savedState;
	static Car playerCar;
	static Car[] cars;
	static int SCREEN_WIDTH;
	static int SCREEN_HEIGHT;
	static int imageHeight;

	/**
	 * Runs after a race. It adds points for the top eight of the ten cars, re-ranks the
	 * championship totals, and works out the player's place (1 = best). It updates the cup
	 * statistics when the ninth race ends.
	 */
	private static void updateStandings() {
		for (int i = 0; i < 10; i++) {
			Car currentCar;
			// cars[i] is read in race finishing order. Points are added by car id, not by
			// finishing slot.
			int carId = (currentCar = cars[i]).id4;
			// Only the first eight cars earn points
			if (i < 8) {
				enemiesKilledArray[carId] += GameData.scoreTable[currentCar.typeId];
			}
			// rotationStates records which car id finished in slot i of this race.
			rotationStates[i] = carId;
		}
		// Order car ids by points
		rotationOffsets = rank(enemiesKilledArray);
		// Find player's rank (position in the sorted array of total points)
		int playerRank = 0;
		int temp;
		for (int i = 0; i < rotationOffsets.length; i++) {
			if (rotationOffsets[i] == playerCar.id4) {
				// rotationOffsets comes from rank() and is read from the end, so index i maps to
				// place 10 - i. For example, i = 9 is first place and i = 0 is tenth. The loop
				// below then refines this for ties.
				playerRankGlobal = 10 - i;
				playerRank = i;
			}
		}
		// Step past the player's slot in the sorted order, so the loop below starts at the next
		// car.
		playerRank++;
		// Each following car whose total is no higher than the player's moves the player one place
		// up. Ties therefore favour the player, and the loop stops at the end of the array or at
		// the first car with more points.
		for (temp = enemiesKilledArray[rotationOffsets[playerRank - 1]]; playerRank < rotationOffsets.length
				&& enemiesKilledArray[rotationOffsets[playerRank]] <= temp; playerRank++) {
			playerRankGlobal--;
		}
		currentLap++;
		// After the ninth race the cup is over. Only then are the cup counters and podium unlocks
		// updated.
		if (currentLap == 9) { // isCupEnd
			unlockedAllCups = true;
			GetTotalNumRaces[GetCurrentCupId]++;
			boolean hasAchievement = true;
			if (playerRankGlobal == 1) {
				GetNumFirstPlaceFinishes[GetCurrentCupId]++;
			} else if (playerRankGlobal == 2) {
				GetNumSecondPlaceFinishes[GetCurrentCupId]++;
			} else if (playerRankGlobal == 3) {
				GetNumThirdPlaceFinishes[GetCurrentCupId]++;
			} else {
				hasAchievement = false;
			}
			if (hasAchievement) {
				// A podium finish unlocks the third entry of the mode array that matches the
				// current multiplayer mode, and only if it is still locked. GetPlatform records
				// which one was unlocked.
				if (GetMultiplayerMode == 1 && gameMode[2] == 0) {
					gameMode[2] = 1;
					GetPlatform = 2;
				} else if (GetMultiplayerMode == 2 && mainGameMode[2] == 0) {
					mainGameMode[2] = 1;
					GetPlatform = 1;
				}
			}
		}
		// State 19 is entered only after all standings and cup counters are updated.
		setState(19);
	}

	/**
	 * Clears every championship total and both orderings. All three preferences are set to 1,
	 * which is the neutral value for the bar widths drawn on the championship screen. The result
	 * is then persisted.
	 */
	private static void resetChampionship() {
		currentLap = 0;
		customPlayerIndexGlobal = -1;
		GetCurrentCupId = -1;
		playerRankGlobal = 0;
		playerPreferences = new int[3];
		playerPreferences[2] = 1;
		playerPreferences[0] = 1;
		playerPreferences[1] = 1;

		for (int i = 0; i < 10; i++) {
			rotationStates[i] = i;
			// This descending start order matches what rank() would produce with all totals at
			// zero, read from the end.
			rotationOffsets[i] = 9 - i;
			enemiesKilledArray[i] = 0;
		}
		try {
			saveSettings();
		} catch (Exception e) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("[!!] cGame.Championship_InitData(): ");
			buffer.append(e);
		}
	}

	private void drawChampionshipScreen() {
		Sprite cup = sprites[34];
		if (doLayout) {
			menuSelection[0] = 0;
			backState = 0;
			doLayout = false;
			if (multiPlayer) {
				// Both players edit their own array through this alias, so later key presses
				// change the chosen player's preferences directly.
				currentPlayerPreferences = secondPlayerPreferences;
			} else {
				currentPlayerPreferences = playerPreferences;
			}
			// The static parts are drawn once into the background buffer on layout. The per-frame
			// drawing below only adds the animated parts.
			pushGraphics();
			initButton(248, false, true);

			Sprite results = sprites[18];
			results.animation.drawFrame(GameCanvas.graphics, 18, 0, 0, 0);

			if (multiPlayer) {
				// carTable rows are 13 ints wide. Entry 1 selects the results frame and entry 3
				// selects the cup frame for that car.
				if (11 == GameData.carTable[customSelectIndexGlobal * 13 + 1]) {
					results.draw(GameCanvas.graphics, 20, 0, 0);
				} else {
					results.draw(GameCanvas.graphics, 19, 0, 0);
				}
				cup.draw(GameCanvas.graphics, GameData.carTable[customSelectIndexGlobal * 13 + 3], 0, -20);
			} else {
				results.draw(GameCanvas.graphics, 19, 0, 0);
				cup.draw(GameCanvas.graphics, GameData.carTable[customPlayerIndexGlobal * 13 + 3], 0, -20);
			}
			popGraphics();
		}
		drawBackground();

		sprites[18].animation.drawAnimFrame(GameCanvas.graphics, 1, cursorY, 0, 0, 0);
		if (multiPlayer) {
			if (11 == GameData.carTable[customSelectIndexGlobal * 13 + 1]) {
				sprites[18].animation.drawAnimFrame(GameCanvas.graphics, 3, thirdAnimFrame, 0, 0, 0);
			} else {
				sprites[18].animation.drawAnimFrame(GameCanvas.graphics, 2, thirdAnimFrame, 0, 0, 0);
			}
		} else {
			sprites[18].animation.drawAnimFrame(GameCanvas.graphics, 2, thirdAnimFrame, 0, 0, 0);
		}
		if (multiPlayer) {
			cup.draw(GameCanvas.graphics, GameData.carTable[customSelectIndexGlobal * 13 + 3], 0, -20);
		} else {
			cup.draw(GameCanvas.graphics, GameData.carTable[customPlayerIndexGlobal * 13 + 3], 0, -20);
		}
		sprites[18].animation.drawAnimFrame(GameCanvas.graphics, 0, carCount, 0, 0, 0);
		setTextMode(1);
		cup.draw(GameCanvas.graphics, 24, 0, 160);

		// The cursor frame is drawn on the row of the selected setting.
		drawFrame((SCREEN_WIDTH >> 1) - 0, 167 + backState * (imageHeight + 0), false);
		animateCursor();

		boolean bl2 = backState == 0;
		drawLabeledOption(210, Config.optionValues[0][currentPlayerPreferences[0]], 167, 152, bl2, false);

		// The selected row is drawn 3 pixels lower, so every row below it shifts down by the same
		// amount.
		int y = 167 + ((bl2 ? 3 : 0) + fonts[0].animation.spacing);
		bl2 = backState == 1;
		drawLabeledOption(multiPlayer && 11 == GameData.carTable[customSelectIndexGlobal * 13 + 1] ? 211
				: 212,
				Config.optionValues[multiPlayer && 11 == GameData.carTable[customSelectIndexGlobal * 13 + 1] ? 3 : 1][currentPlayerPreferences[1]],
				y, 152, bl2, false);

		y += (bl2 ? 3 : 0) + fonts[0].animation.spacing;
		bl2 = backState == 2;
		drawLabeledOption(209, Config.optionValues[2][currentPlayerPreferences[2]], y, 152, bl2, false);

		fonts[0].animation.setLayer(0);
		drawString(getString(149), 0, 174, 125, 24);
		drawString(getString(147), 0, 174, 136, 24);
		drawString(getString(148), 0, 174, 147, 24);

		// Bar widths follow the balance of the three chosen settings
		final int clipHeight = 6;
		// Each setting is 0, 1 or 2 with 1 as neutral, and each bar is 18 pixels wide at neutral.
		// Each step away from neutral changes a bar by 6 pixels. For example, settings 2, 1, 2
		// give (2*(1+1)+6)*3 = 30 pixels.
		int tickWidth = (2 * (currentPlayerPreferences[0] - 1 + (currentPlayerPreferences[2] - 1)) + 6) * 3;
		setClipOffset(182, 127, tickWidth, clipHeight);
		cup.draw(GameCanvas.graphics, 10, 182, 127);

		// This bar shrinks as settings 1 and 2 rise. With both at 2, it becomes (2*(-2)+6)*3 = 6
		// pixels.
		tickWidth = (2 * (-1 * (currentPlayerPreferences[1] - 1) + -1 * (currentPlayerPreferences[2] - 1)) + 6) * 3;
		setClipOffset(182, 138, tickWidth, clipHeight);
		cup.draw(GameCanvas.graphics, 10, 182, 138);

		tickWidth = (2 * (currentPlayerPreferences[1] - 1 + -1 * (currentPlayerPreferences[0] - 1)) + 6) * 3;
		setClipOffset(182, 149, tickWidth, clipHeight);
		cup.draw(GameCanvas.graphics, 10, 182, 149);

		// Restores the full-screen clip so later drawing is not cut to the last bar.
		setClipOffset(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		if (GameCanvas.isPressed(19)) {
			if (multiPlayer) {
				setState(30);
				return;
			}
			setState(32);
			return;
		}
		if (GameCanvas.wasPressed(1)) {
			saveOptions();
			--backState;
			if (backState < 0) {
				// Moving up from the first row wraps to the last. The row count comes from
				// Config.rowNames.
				backState += Config.rowNames.length;
			}
			return;
		}
		if (GameCanvas.wasPressed(2)) {
			saveOptions();
			++backState;
			if (backState == Config.rowNames.length) {
				backState = 0;
			}
			return;
		}
		if (GameCanvas.wasPressed(3)) {
			saveOptions();
			// Values wrap around within the option list of the current row. Changing a value also
			// starts that row's animation.
			--currentPlayerPreferences[backState];
			if (currentPlayerPreferences[backState] < 0) {
				currentPlayerPreferences[backState] += Config.optionValues[backState].length;
			}
			switch (backState) {
			case 0:
				flagAnimate1 = true;
				break;
			case 1:
				flagAnimate3 = true;
				break;
			case 2:
				flagAnimate2 = true;
				break;
			}
			return;
		}
		if (GameCanvas.wasPressed(4)) {
			saveOptions();
			++currentPlayerPreferences[backState];
			if (currentPlayerPreferences[backState] == Config.optionValues[backState].length) {
				currentPlayerPreferences[backState] = 0;
			}
			switch (backState) {
			case 0:
				flagAnimate1 = true;
				break;
			case 1:
				flagAnimate3 = true;
				break;
			case 2:
				flagAnimate2 = true;
				break;
			}

			return;
		}
		int numFrames = 0;
		// Animations advance only on every sixth tick. Each one plays once through its frames and
		// then stops.
		if (flagAnimate1 && GameCanvas.frameTicks % 6 == 0) {
			numFrames = sprites[18].animation.frameCount(0);
			carCount++;
			if (carCount == numFrames) {
				carCount = 0;
				flagAnimate1 = false;
			}
		}
		if (flagAnimate2 && GameCanvas.frameTicks % 6 == 0) {
			numFrames = sprites[18].animation.frameCount(1);

			cursorY++;

			if (cursorY == numFrames) {
				cursorY = 0;
				flagAnimate2 = false;
			}
		}
		if (flagAnimate3 && GameCanvas.frameTicks % 6 == 0) {
			numFrames = sprites[18].animation.frameCount(2);

			thirdAnimFrame++;

			if (thirdAnimFrame == numFrames) {
				thirdAnimFrame = 0;
				flagAnimate3 = false;
			}
		}
	}

	/**
	 * Plays the click sound only when sound is on and nothing is already playing. Any error is
	 * printed and otherwise ignored.
	 */
	private static void saveOptions() {
		try {
			if (isSoundEnabled && !Navigator.isPlaying())
				Navigator.play(12, 1, 7);

			return;
		} catch (Exception ex) {
			Exception arg2 = ex;
			ex.printStackTrace();
			return;
		}
	}

	private void drawLabeledOption(int index1, int index2, int posY, int posX, boolean selected,
			boolean blinking) {
		String valStr = null;
		String title = null;
		// A negative id means there is no text, so that part of the item is left null and not
		// drawn.
		if (index2 >= 0) {
			valStr = getString(index2);
		}
		if (index1 >= 0) {
			title = getString(index1);
		}

		drawMenuItem(title, valStr, posY, posX, selected, blinking);
	}

	private static void drawMenuItem(String title, String value, int y, int x, boolean selected,
			boolean blinking) {
		if (selected) {
			fonts[0].animation.setLayer(3);
			if (title != null) {
				drawString(title, 0, 47, y + 2, 20);
			}
			if (value != null) {
				// When blinking, the value is shown for about the first half of each two-second
				// clock cycle.
				if (!blinking || GameCanvas.clock % 2000 <= 1000) {
					drawString(value, 0, x, y + 2, 17);
				}
				// The icon is drawn whenever a value exists, even while the value text is hidden
				// by blinking.
				drawIcon(x, y, readIntAt(value, 0));
			}
		} else {
			fonts[0].animation.setLayer(0);
			// Unlike the selected branch, title is not checked for null here.
			drawString(title, 0, 47, y, 20);
			if (value != null && (!blinking || GameCanvas.clock % 2000 <= 1000)) {
				fonts[0].animation.setLayer(0);
				drawString(value, 0, x, y, 17);
			}
		}
	}

	private void drawOptionsMenu() {
		if (doLayout && state == 0) {
			menuSelection[0] = 0;
			doLayout = false;
		}
		showOption(245, false);
		setTextMode(1);

		sprites[34].animation.setLayer(1);
		sprites[34].animation.drawFrame(GameCanvas.graphics, 33, 0, 0, 0);
		sprites[34].animation.setLayer(0);
		sprites[34].animation.drawFrame(GameCanvas.graphics, 5, 0, 0, 0);
		sprites[34].animation.drawFrame(GameCanvas.graphics, 4, 0, 0, 0);

		final int posX = SCREEN_WIDTH >> 1;
		// Rows are 11 pixels apart, so the cursor sits at 130 + 11 × row.
		final int posY = 130 + menuSelection[0] * 11;
		drawFrame(posX, posY, false);

		boolean selected = menuSelection[0] == 0;
		drawLabeledOption(Config.menuItems[0], isSoundEnabled ? 10 : 11, 130, 152, selected, false);
		int y = 130;
		y += selected ? 14 : 11;
		selected = menuSelection[0] == 1;
		drawLabeledOption(Config.menuItems[1], isMusicOn ? 10 : 11, y, 152, selected, false);
		y += selected ? 14 : 11;
		selected = menuSelection[0] == 2;
		drawLabeledOption(Config.menuItems[2], debug ? 12 : 13, y, 152, selected, false);
		y += selected ? 14 : 11;
		selected = menuSelection[0] == 3;
		drawLabeledOption(Config.menuItems[3], 9, y, 152, selected, false);
		y += selected ? 14 : 11;
		selected = menuSelection[0] == 4;
		drawLabeledOption(19, -1, y, 152, selected, false);

		// State 1000 is the reset confirmation dialog. While it is open, all other input on this
		// screen is ignored.
		if (state == 1000) {
			if (GameCanvas.paused) {
				menuSelection[1] = 0;
			}
			if (drawOptionDialog(1, 183, 184, 185, true)) {
				if (menuSelection[1] == 1) {
					// Only choice 1 in the dialog clears level progress and saves it. Any other
					// choice returns the cursor to the first row.
					resetLevels();
					try {
						saveSettings();
					} catch (Exception e) {
						StringBuffer buffer = new StringBuffer();
						buffer.append("[!!] cGame.Menu_drawOptionsScreen: ").append(e);
					}
				} else {
					menuSelection[0] = 0;
				}
				state = 0;
			}
			return;
		}
		// At this point, selected is true only when the last row is chosen.
		if (selected) {
			setTextMode(2);
		}
		animateCursor();
		if (GameCanvas.isPressed(19)) {
			try {
				saveSettings();
			} catch (Exception e) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("[!!] cGame.Menu_drawOptionsScreen: ");
				buffer.append(e);
			}
			setState(12);
			return;
		}
		// The last entry asks for confirmation first
		if ((GameCanvas.isPressed(5) || GameCanvas.isPressed(18)) && selected) {
			state = 1000;
			menuSelection[1] = 0;
			return;
		}
		if (GameCanvas.isPressed(3)) {
			if (menuSelection[0] != 0) {
				saveOptions();
			}
			runMenuAction(menuSelection[0], false);
			// Row 3 settings are saved right after each change.
			if (menuSelection[0] == 3) {
				try {
					saveSettings();
				} catch (Exception e) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("[!!] cGame.Menu_drawOptionsScreen: ");
					buffer.append(e);
				}
				return;
			}
		} else if (GameCanvas.isPressed(4)) {
			if (menuSelection[0] != 0) {
				saveOptions();
			}
			runMenuAction(menuSelection[0], true);
			if (menuSelection[0] == 3) {
				try {
					saveSettings();
				} catch (Exception e) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("[!!] cGame.Menu_drawOptionsScreen: ");
					buffer.append(e);
				}
			}
		} else {
			handleKey(0, Config.menuItems.length, true, true);
		}
	}

	private void drawResultsScreen() {
		if (doLayout) {
			// Places 1 to 3 play one tune, and any lower place plays another. This happens only
			// once, on layout.
			if (playerRankGlobal <= 3) {
				if (isSoundEnabled) {
					Navigator.stop();
					Navigator.play(9, 1, 7);
				}
			} else {
				if (isSoundEnabled) {
					Navigator.stop();
					Navigator.play(7, 1, 7);
				}
			}
			menuSelection[0] = 0;
			doLayout = false;
		}
		GameCanvas.graphics.setColor(0xffffff);
		fillClippedRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		GameCanvas.graphics.drawImage(Image_Background, 0, -75, 20);
		// Four lines, two pixels apart, shade down from grey to white starting at y = 82.
		int colors[] = { 0xBDBDBC, 0xD6D5D5, 0xEEEEEE, 0xFFFFFF };
		int c = colors.length;
		for (int j = 0; j < c; j++) {
			GameCanvas.graphics.setColor(colors[j]);
			GameCanvas.graphics.drawLine(0, 82 + j * 2, SCREEN_WIDTH, 82 + j * 2);
		}

		GameCanvas.graphics.setColor(0xffffff);
		fillClippedRect(0, 90, SCREEN_WIDTH, 127);

		initSoftButtons(231, false, true, false);
		setTextMode(1);
		int y = 0;
		int x = 0;

		animateCursor();
		if (playerRankGlobal <= 3) {
			fonts[0].animation.setLayer(2);
			x = SCREEN_WIDTH >> 1;
			int y2 = 95;
			drawString(getString(225), 0, x, y2, 17);
			fonts[0].animation.setLayer(0);
			int posy = Config.x;
			x = SCREEN_WIDTH >> 1;
			y = 106;
			final boolean isSelected = true;
			drawTextBlock(getString(226), 0, x, y, posy, -1, 17, isSelected);
			fonts[0].animation.setLayer(0);
			drawString(getString(232), 0, 39, 120, 20);

			Sprite cup = sprites[34];
			x = 39;
			y = 130;
			cup.draw(GameCanvas.graphics, 27, x, y);

			x = 48;
			y = 138;
			drawRankList(x, y);
		} else {
			fonts[0].animation.setLayer(2);
			x = SCREEN_WIDTH >> 1;
			int y2 = 95;

			drawString(getString(225), 0, x, y2, 17);

			fonts[0].animation.setLayer(0);

			int posy = Config.x;
			x = SCREEN_WIDTH >> 1;
			y = 106;
			final boolean isSelected = true;
			drawTextBlock(getString(230), 0, x, y, posy, -1, 17, isSelected);
			fonts[0].animation.setLayer(0);
			drawString(getString(232), 0, 39, 120, 20);

			sprites[34].animation.drawFrame(GameCanvas.graphics, 27, 39, 130, 0);

			x = 48;
			y = 138;
			drawRankList(x, y);
		}
		if (GameCanvas.isPressed(19)) {
			if (isSoundEnabled) {
				Navigator.stopAll();
				Navigator.play(8, 1, 7);
			}
			setState(12);
		}
	}

	/**
	 * Scrolls the credits in 12-pixel rows. A new row is written into the background image only
	 * when the scroll offset crosses a row boundary. The visible part of that image is then copied
	 * out in two clipped pieces.
	 */
	private void drawCreditsScroll() {
		if (doLayout) {
			if (!GameCanvas.paused) {
				lastScroll = -1;
				currY = 0;
				this.currIndex = 0;
				currentLine = currentLevelTexts[currY];
				textPositions = fonts[0].wrapText(currentLine, 160, 0);

				pushGraphics();
				setClipOffset(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				GameCanvas.graphics.setColor(0xFFFFFF);
				fillClippedRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				popGraphics();
			}
			showOption(247, false);
			setTextMode(1);
			sprites[34].animation.drawFrame(GameCanvas.graphics, 5, 0, 0, 0);
			// A missing or empty version property falls back to "0.0.0".
			appVersion = ((MIDlet) GloftFFER.midlet).getAppProperty("MIDlet-Version");
			if (appVersion == null || appVersion.length() == 0) {
				appVersion = "0.0.0";
			}
			doLayout = false;
		}
		if (GameCanvas.isPressed(19)) {
			setState(12);
		}
		int dy = 0;
		int drawY = 0;
		// Scroll faster while the key is held
		if (GameCanvas.isHeld(2)) {
			// The offset wraps at Config.scrollHeight. It starts at -1, so the first frame always
			// crosses into row 0.
			dy = (lastScroll + 4) % Config.scrollHeight;
		} else {
			dy = (lastScroll + 2) % Config.scrollHeight;
		}
		drawY = dy / 12;
		int lastDrawY = lastScroll / 12;
		if (lastDrawY != drawY) {
			// Only once the current text is fully drawn does the scroll move to the next entry.
			if (currIndex >= currentLine.length()) {
				currY++;
				int skip = fonts[0].animation.spacing;
				if (currY - 1 == 0) {
					skip = fonts[0].animation.spacing;
				}
				if ((currY - 1 == 2) || (currY - 1 == 3)) {
					skip = 0;
				}
				for (int j = Config.skipRows.length - 1; j >= 0; j--) {
					if (currY - 1 == Config.skipRows[j]) {
						skip = 0;
					}
				}
				// Entry 6 is a spacer row filled by a sprite. From there on, text index currY - 1
				// is used, so the spacer does not skip a text entry.
				if (currY < 103) {
					if (currY == 6) {
						final String SPACER = "          ";
						currentLine = SPACER.substring(0, SPACER.length() >> 1);
					} else {
						if ((skip == 0) || currentLine.equals(" ")) {
							currentLine = null;
							currentLine = currentLevelTexts[currY > 6 ? currY - 1 : currY];
						} else {
							// Insert a blank line before the next entry
							currY--;
							currentLine = " ";
						}
					}
					int maxTextWidth = 160;
					textPositions = fonts[0].wrapText(currentLine, maxTextWidth, 0);
					currIndex = 0;
				}
			}
			pushGraphics();
			int posy = drawY * 12;
			GameCanvas.graphics.setColor(0xFFFFFF);
			fillClippedRect(0, posy, SCREEN_WIDTH, 12);
			if (currY != 6 || currentLine.length() == 1) {
				if (currY < 103) {
					int currentIndex = currIndex;

					// Advance to the end of the next wrapped line
					for (int line = 0, position = 0; line < textPositions.length
							&& (line < textPositions[0]); line++) {
						if (position == currIndex) {
							currIndex = textPositions[(line << 1) + 1];
							break;
						}

						position = textPositions[(line << 1) + 1];
					}
					// These bounds limit drawString to the current wrapped line. They are reset to
					// -1 right after drawing.
					DataReader.startIndex = currentIndex;
					DataReader.endIndex = currIndex;
					int justification = -1;
					if (currY == 0) {
						justification = 2;
					} else {
						int i = Config.skipRows.length - 1;

						if (currY != 31) {
							justification = 0;
							for (; i >= 0; i--) {
								if (currY - 1 == Config.skipRows[i]) {
									justification = 0;
									break;
								}
							}
						} else {
							justification = 0;
						}
					}

					fonts[0].animation.setLayer(justification);
					int x = SCREEN_WIDTH >> 1;
					int y = posy + fonts[0].animation.baseline;

					drawString(currentLine, 0, x, y, 17);
					DataReader.startIndex = -1;
					DataReader.endIndex = -1;
				}
			} else {
				// For the spacer row the sprite is drawn 12 pixels higher on each later row, so it
				// appears in slices as the scroll moves.
				sprites[34].animation.drawFrame(GameCanvas.graphics, 34, SCREEN_WIDTH >> 1, (posy + (
						fonts[0].animation.baseline + 12) - (12 * currIndex++)), 0);
			}
			popGraphics();
		}
		lastScroll = dy;
		int height = dy;
		// Until the offset reaches 82, the top of the image is drawn in the gap at the top of the
		// viewport.
		if (height < 82) {
			setClipOffset(0, 119, SCREEN_WIDTH, 82 - height);
			GameCanvas.graphics.drawImage(Image_Background, 0, 119 - height - (Config.scrollHeight - 82), 0);
		}
		height = dy < 82 ? dy : 82;
		setClipOffset(0, 201 - height, SCREEN_WIDTH, height);
		GameCanvas.graphics.drawImage(Image_Background, 0, 201 - dy, 0);
		// The credits start over from the first entry once the last entry and the padding rows
		// have scrolled past.
		if (currY > 103 + Config.scrollPadding + 1) {
			lastScroll = -1;
			currY = 0;
			this.currIndex = 0;
			currentLine = currentLevelTexts[currY];
			int maxWidth = 160;
			textPositions = fonts[0].wrapText(currentLine, maxWidth, 0);
		}
		animateCursor();
	}

}
