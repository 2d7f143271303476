import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
	
	/**
	 * 当前绘图对象
	 */
	static Graphics currentGraphics;
	
	/**
	 * 按钮图标
	 */
	static SpriteSet buttonIconSprite;
	
	/**
	 * 按钮底图
	 */
	static SpriteSet buttonSprite;
	
	static byte[] recordData;
	
	static int selectIndex;
	
	static int selectCount;
	
	static boolean showGameInfo;
	
	public static int MAX_LEVEL;
	
	static boolean paused;
	
	/**
	 * 调试模式
	 */
	public static boolean debugMode;
	
	static int menuIndex;
	
	/**
	 * 需要重绘静态画面
	 */
	static boolean needsRepaint;
	
	static int stateTime;
	
	static int itemIndex;
	
	static int number;
	
	/**
	 * 菜单选中项
	 */
	static int[] menuItems;
	
	static int carShowX;
	
	static int menuPosition;
	
	/**
	 * 存档数据
	 */
	static byte[] saveData;
	
	/**
	 * 数字/文本缓冲
	 */
	static StringBuffer textBuffer;
	
	/**
	 * 关卡最短时间
	 */
	static int[] bestTimes;
	
	/**
	 * 时间最短赛车
	 */
	static int[] bestCars;
	
	/**
	 * 分数
	 */
	static int[] scores;
	
	/**
	 * 排名顺序
	 */
	static int[] rankOrder;
	
	/**
	 * 赛车名称
	 */
	static String[] carNames;
	
	/**
	 * 当前关卡
	 */
	static int currentLevel;
	
	/**
	 * 玩家名次
	 */
	static int playerRank;
	
	static int showCarIndex;
	
	static int updateFlags;
	
	static SpriteSet[] sprites;
	
	/**
	 * 像素缓冲
	 */
	static int[] pixelBuffer;
	
	/**
	 * 缩放帧坐标偏移
	 */
	static int[][][] scaledOffsets;
	
	/**
	 * 缩放帧图片
	 */
	static Image[][][] scaledFrames;
	
	/**
	 * 字体
	 */
	static SpriteSet[] fonts;
	
	static boolean cinematicCamera;
	
	static int viewAnchorX;
	
	static int viewAnchorY;
	
	static int scrollSpeed;
	
	static int touchStartX;
	
	static int touchStartY;
	
	static int touchX;
	
	static int touchY;
	
	static int dragDistance;
	
	static int dragSpeed;
	
	static int scrollOffset;
	
	static int hudOffsetX;
	
	static int hudOffsetY;
	
	static int sparkSpan;
	
	static int boostAnimFrom;
	
	static int boostAnimTo;
	
	static int finishAnimFrom;
	
	static int finishAnimTo;
	
	static int speedFactor;
	
	static boolean boostActive;
	
	/**
	 * 剩余按键次数
	 */
	static int pressesLeft;
	
	/**
	 * 目标按键
	 */
	static int targetKey;
	
	/**
	 * 目标按钮序号
	 */
	static int targetButton;
	
	static int progressStep;
	
	static int progressRemainder;
	
	static int pressedButton;
	
	static int pressedBlink;
	
	static int hitBlink;
	
	static int hitButton;
	
	static boolean promptShown;
	
	static boolean hitShown;
	
	static boolean missShown;
	
	static int sequenceIndex;
	
	static int sequenceStep;
	
	static int currentPattern;
	
	static int skipCount;
	
	static boolean skipPending;
	
	/**
	 * 每条的当前步骤
	 */
	static int[] laneStep;
	
	/**
	 * 每条的当前帧
	 */
	static int[] laneFrame;
	
	/**
	 * 每条的结束帧
	 */
	static int[] laneEndFrame;
	
	/**
	 * 每条是否已完成
	 */
	static int[] laneDone;
	
	static int overlayFrame;
	
	static int overlayAltFrame;
	
	static int overlaySprite;
	
	private static String playerName;
	
	static Racer player;
	
	static Racer[] racers;
	
	static int frameCounter;
	
	/**
	 * 屏幕宽
	 */
	static int screenWidth;
	
	/**
	 * 屏幕高
	 */	
	static int screenHeight;
	
	static int cameraHeight;
	
	static int cameraMode;
	
	static int tapCount;
	
	static int cameraZoom;
	
	static int rankNumber;
	
	static int sparkGroup;
	
	static int sparkTotal;
	
	static int[] sparkX;
	
	static int[] sparkAngle;
	
	static short[] sparkKind;
	
	static short[] sparkVariant;
	
	static int[] sparkY;
	
	static int[] sparkYOffset;
	
	static int cameraX;
	
	static int cameraY;
	
	private static void drawLevelMap() {
		// Layer order matters: base map first, then the eight lanes, with the overlay drawn
		// between lanes 3 and 4.
		sprites[42].paint(GameCanvas.screenGraphics, 0, player.screenX - 0, player.screenY - 0);
		for (int i = 0; i < 8; ++i) {
			final int stepIndex = laneStep[i];
			final int brickNo = GameData.lanePatterns[currentPattern][i][stepIndex];
			
			// 当前帧(反向播放时倒序)
			final int py = GameData.stepDefs[brickNo][4] == 0 ? laneFrame[i] : laneEndFrame[i] - laneFrame[i];
			int skinOffset = 0;
			if (player.skin == 11) {
				skinOffset = 12;
			}
			final int level = GameData.stepDefs[brickNo][0];
			sprites[36].animation.drawAnimationFrame(
					 GameCanvas.screenGraphics
					,level + skinOffset
					,py
					,player.screenX - 77
					,player.screenY, 0);
			
			if (i == 3) {
				// 在第四条之后绘制叠加图层
				sprites[overlaySprite].paint(GameCanvas.screenGraphics, overlayFrame, player.screenX - 0, player.screenY - 0);
			}
		}
		
		// 按钮
		for (int i = 0; i < GameData.buttonLayout.length; i += 4) {
			// Button layout is stored for a 240x320 screen and scaled to the real size; each
			// button takes four ints: x, y, state, icon.
			int ix = GameData.buttonLayout[i + 0] * screenWidth / 240;
			int iy = GameData.buttonLayout[i + 1] * screenHeight / 320; 
			int type = GameData.buttonLayout[i + 2];
			int offy = 0;
			int selectType = GameData.buttonLayout[i + 3];
			int iconPalette = 2;
			int imgindex = 3;
			
			if (type == 1) {
				imgindex = 5;
				iconPalette = 1;
			} else if (type == 2) {
				// The hit and pressed looks only show on even blink counts, so the button
				// flickers; the icon is hidden during that frame.
				if (hitBlink % 2 == 0) {
					imgindex = 1;
					offy = 1;
					selectType = -1;
				}
			} else if (type == 3) {
				if (pressedBlink % 2 == 0) {
					imgindex = 2;
					offy = 2;
					selectType = -1;
				}
			} else if (selectType == 14) {
				imgindex = 4;
			}
			
			buttonSprite.animation.setPalette(imgindex);
			buttonSprite.paint(GameCanvas.screenGraphics, offy, ix, iy);
			
			if (selectType >= 0) {
				buttonIconSprite.animation.setPalette(iconPalette);
				buttonIconSprite.paint(GameCanvas.screenGraphics, selectType, ix, iy);	
			}
		}
		
		// The palettes are shared sprite state and are reset so later draws of these sets use the
		// default palette.
		buttonSprite.animation.setPalette(0);
		buttonIconSprite.animation.setPalette(0);
	}

	private void updateMovement() {
		if (pressesLeft > 0) {
			if (GameCanvas.wasKeyPressed(6)) {
				// 终点	
				endGame();
				return;
			}
			if (GameCanvas.wasKeyPressed(targetKey)) {
				player.progress += progressStep;
				
				// Adding the remainder makes the last of the eight presses clamp progress to
				// exactly FIXED_ONE, so displayProgress snaps to full at the same moment.
				if (player.progress + progressRemainder >= GameCanvas.FIXED_ONE) {
					player.progress = GameCanvas.FIXED_ONE;
					player.displayProgress = GameCanvas.FIXED_ONE;
				}
				
				// A type-5 event sets skipPending, which lets the next skipCount correct presses
				// pass without moving to the next pattern group.
				if (skipPending && skipCount > 0) {					
					skipCount--;
				} else {
					advanceSequence();
					skipPending = false;				
				}
				
				pressesLeft--;
				if (pressesLeft > 0) {
					int oLoc = targetKey;
					int h = targetKey;
					int j = 0;
					
					// Any earlier hit flash is cleared before the old target is marked as hit
					// (state 2), so at most one button shows the hit state.
					if (hitButton != -1) {
						GameData.buttonLayout[hitButton * 4 + 2] = 0;
						hitButton = -1;
						hitBlink = 0;
					}
					
					hitButton = targetButton;
					GameData.buttonLayout[targetButton * 4 + 2] = 2;
					hitBlink = 2;
					
					// 随机选出与上次不同的目标按键
					do {
						j = GameCanvas.random(0, GameData.buttonKeys.length);
						h = GameData.buttonKeys[j];
					} while (oLoc == h);
					
					targetButton = j;
					targetKey = h;
					
					GameData.buttonLayout[targetButton * 4 + 2] = 1;
				}
			} else if (GameCanvas.pressedKeys() != 0) {					
				for (int m = 0; m < GameData.buttonKeys.length; ++m) {
					if (GameCanvas.wasKeyPressed(GameData.buttonKeys[m])) {
						if (pressedButton != -1) {
							GameData.buttonLayout[pressedButton * 4 + 2] = 0;
							pressedButton = -1;
							pressedBlink = 0;
						}
						
						pressedButton = m;
						GameData.buttonLayout[m * 4 + 2] = 3;
						pressedBlink = 2;
						
						break;
					}
				}
			}
		}
		
		{
			// The blink counters run down one per frame; when they reach zero the button goes back
			// to state 0.
			if (pressedBlink > 0) {
				--pressedBlink;
			} else if (pressedButton >= 0) {
				GameData.buttonLayout[pressedButton * 4 + 2] = 0;
				pressedButton = -1;
			}
		}
		
		{
			if (hitBlink > 0) {
				--hitBlink;
			} else if (hitButton >= 0) {
				GameData.buttonLayout[hitButton * 4 + 2] = 0;
				hitButton = -1;
			}
		}
		
		// Rewritten every frame so the target keeps state 1 even if a blink reset above set its
		// slot to 0.
		GameData.buttonLayout[targetButton * 4 + 2] = 1;
		
		for (int i = 0; i < 8; ++i) {
			final int stepIndex = laneStep[i];
			final int brickNo = GameData.lanePatterns[currentPattern][i][stepIndex];
			
			// Lanes marked done stay frozen on their last frame until advanceSequence or
			// startLaneStep resets them.
			if (laneDone[i] == 0) {
				// 本条尚未完成.
				if (laneFrame[i] >= laneEndFrame[i]) {
					// Column 3 equal to 1 marks a looping step: it jumps back to its start frame
					// and never sets laneDone.
					if (GameData.stepDefs[brickNo][3] == 1) {
						// 如果是循环碰撞块的话
						laneFrame[i] = GameData.stepDefs[brickNo][1];
					} else {
						// 已经播放完了
						laneFrame[i] = laneEndFrame[i];
						laneDone[i] = 1;
						
						if (laneStep[i] >= GameData.lanePatterns[currentPattern][i].length - 1) {
							// 已是最后一个游戏块.
						} else {
							// 移动到下一个游戏块
							laneStep[i]++;
							
							startLaneStep(i);
						}
					}
					
					// 显示执行事件
					if ((GameData.stepDefs[brickNo][5] & 0x10000) == 0) {
						triggerEvent(brickNo);
					}
				} else {
					
					// 推进帧
					laneFrame[i]++;
					
					// 如果超过了界限的话.
					if (laneFrame[i] > laneEndFrame[i]) {
						laneFrame[i]--;
					}
				}
			}
		}
	}

	private static void triggerEvent(int brickNo) {
		// 触发一个事件
		int type = GameData.stepDefs[brickNo][5];
		
		if (type == 1) {
			overlayFrame = 22; overlayAltFrame = 12; 
		} else if (type == 2) {
			overlayFrame = 1; overlayAltFrame = 1;
		} else if (type == 65542) {
			// 65542 is 0x10006, type 6 with the fire-at-start bit set; the full value is compared,
			// so the bit is part of the match.
			overlayFrame = 23; overlayAltFrame = -1;
		} else if (type == 3) {
			overlayFrame = 22; overlayAltFrame = 12;
		} else if (type == 4) {
			// 终点
			endGame();
		} else if (type == 5) {
			skipPending = true;
		}
	}

	/**
	 * Moving to the next group first fires the pending end events of lanes not yet done, then
	 * restarts all eight lanes at step 0 of the new pattern.
	 */
	private static void advanceSequence() {
		// 进入序列中的下一组
		int lastPattern = currentPattern;
		sequenceStep++;
		
		// Running past the last group of the sequence finishes the race.
		if (sequenceStep >= GameData.patternSequences[sequenceIndex].length) {
			// 最后一个步骤结束了
			endGame();
		} else {		
			currentPattern = GameData.patternSequences[sequenceIndex][sequenceStep];
			
			int tlast = 0;
			for (int i = 0; i < 8; ++i) {				
				if (laneDone[i] == 0) {
					// 上一个走过的游戏块 
					tlast = laneStep[i];
					
					int uniqueid = GameData.lanePatterns[lastPattern][i][tlast];
					
					if ((GameData.stepDefs[uniqueid][5] & 0x10000) == 0) {
						triggerEvent(uniqueid);
					}
				}
				
				laneStep[i] = 0;
				startLaneStep(i);
			}
		}
	}	

	public static void startGame() throws Exception {
		boostActive = true;
		needsRepaint = true;
		pressedBlink = 0;
		
		GameCanvas.resetKeys();
			
		tapCount = 0;
		promptShown = false;
		hitShown = false;
		missShown = false;
		Racer.activeCount = 0;
		Racer.resetAll();
		player.startAnimation(player.animBase, boostAnimFrom, 0, boostAnimTo, 0);
		scrollSpeed = speedFactor * GameData.startSpeed;
		
		if (cinematicCamera) {
			cameraMode = GameData.cameraModeStart;
			viewAnchorX = 108;
			viewAnchorY = 345;
			cameraZoom = 670;
			cameraHeight = screenHeight;
			scrollSpeed = speedFactor * GameData.startSpeed;
		}
		
		pressesLeft = 9;
		
		// Eight more presses split the remaining progress evenly; e.g. progress 0 and FIXED_ONE
		// 4096 give a step of 512 and a remainder of 0. pressesLeft must stay above 1 here or the
		// divide fails.
		progressStep = (GameCanvas.FIXED_ONE - player.progress) / (pressesLeft - 1);
		// The remainder is not added per press; it only lets the completion check on the last
		// press reach FIXED_ONE despite integer division.
		progressRemainder = (GameCanvas.FIXED_ONE - player.progress) % (pressesLeft - 1);
		
		{
			GameData.buttonLayout[targetButton * 4 + 2] = 0;
			targetButton = GameCanvas.random(0, GameData.buttonKeys.length);
			 
			GameData.buttonLayout[targetButton * 4 + 2] = 1;
			
			targetKey = GameData.buttonKeys[targetButton];
		}
		
		sequenceIndex = 1;
		skipCount = 1;
		sequenceStep = 0;
		currentPattern = GameData.patternSequences[sequenceIndex][sequenceStep];
		
		for (int i = 0; i < 8; ++i) {
			laneStep[i] = 0;
			startLaneStep(i);
		}
		
		overlayFrame = 1;
		overlayAltFrame = 1;
	}
	/**
	 * A negative end frame in column 2 means play to the last frame of the sprite sequence named
	 * by column 0.
	 */
	private static void startLaneStep(int index) {
		int stepIndex = laneStep[index];
		int brickNo = GameData.lanePatterns[currentPattern][index][stepIndex];
		
		laneFrame[index]	= GameData.stepDefs[brickNo][1];
		
		int h = GameData.stepDefs[brickNo][2];
		if (h < 0) {
			h = sprites[36].animation.sequenceLength(GameData.stepDefs[brickNo][0]) - 1;
		}
		laneEndFrame[index] 	= h;
		
		laneDone[index] = 0;
		
		// Steps with bit 0x10000 fire their event as soon as they start instead of when they end.
		if ((GameData.stepDefs[brickNo][5] & 0x10000) > 0) {
			// 显示执行事件
			triggerEvent(brickNo);
		}
	}
	
	/**
	 * Sets updateFlags bit 0 and stops all player motion before the finish animation, which
	 * scrolls at the reverse of the end speed.
	 */
	public static void endGame() {
		boostActive = false;
		player.finished = true;
		scrollSpeed = 0;
		player.speedX = 0;
		player.speedY = 0;
		player.startAnimationScrolled(player.animBase + 1, finishAnimFrom, 0, finishAnimTo, 0, -speedFactor * GameData.endSpeed);
		updateFlags |= 1;
		player.onFinish();
		
		if (cinematicCamera) {
			cameraMode = GameData.cameraModeEnd;
			viewAnchorX = 200;
			viewAnchorY = 73;
			cameraZoom =  1;
		}
		
		GameCanvas.resetKeys();
		GameCanvas.collectGarbage();
	}
	
	/**
	 * Bubbles the player down one place at a time until at index 9, swapping rankIndex with each
	 * racer passed. Expects racers to hold ten entries and player.rankIndex in 0..9.
	 */
	private static void reorderByRank() {
		while(player.rankIndex != 9) {
			Racer p = racers[player.rankIndex + 1];
			racers[player.rankIndex] = p;
			racers[player.rankIndex + 1] = player;
			int tp = player.rankIndex;
			player.rankIndex = p.rankIndex;
			p.rankIndex = tp;
		}
	}

	private void updateMenu2() throws Exception { 
		if (needsRepaint) {
			menuItems[0] = 0;
			needsRepaint = false;
			
			pushGraphics();
			{			
				drawFrame(243, false, true);
				
				setRows(3);
				drawMenuRow(2, 26, currentLevel);
				// 结果信息
				int timeIndex = GameData.levelData[currentLevel * 9 + 1];
				
				fonts[0].animation.setPalette(0);
				drawString(GameCanvas.getText(195), 0, 39, 47, 20);
				
				fonts[0].animation.setPalette(2);
				drawString(GameCanvas.getText(timeIndex), 0, 39, 55, 20);
				
				fonts[0].animation.setPalette(0);
				drawString(GameCanvas.getText(177), 0, 39, 63, 20);
				
				// 最佳赛车与时间
				int playerCar = bestCars[currentLevel];
				int sTime = bestTimes[currentLevel];
				String carStr = playerCar == -1 ? playerName : carNames[playerCar];
				
				fonts[0].animation.setPalette(0);
				drawString(carStr, 0, 39, 72, 20);
				
				formatTime(sTime);
				drawString(textBuffer.toString(), 0, 39 + readIntAt(carStr, 0) + (8 * fonts[0].animation.charSpacing) + 20 , 72, 20);
				
				fonts[0].animation.setPalette(0);
				drawString(GameCanvas.getText(199), 0, 39, 81, 20);
				
				sprites[34].paint(GameCanvas.screenGraphics, 27, 39, 89);
				
				// 车队排名
				drawRankList(39 + 9, 97);
				
				popGraphics();
			}
		}
		
		{
			if (handleMenuInput(0, MenuText.resultOptions.length, true, true)) {
				if ((GameCanvas.isKeyHeld(5) || GameCanvas.isKeyHeld(18)) && menuItems[0] == 1) {
					setState(33);								
				} else if ((GameCanvas.isKeyHeld(5) || GameCanvas.isKeyHeld(18)) && menuItems[0] == 2) {
					setState(29);										
				} else {
					saveData[1] = (byte) currentLevel;
					GameCanvas.random(0, 1);
					changeState(7, 17);
				}	
			} else if (GameCanvas.isKeyHeld(19)) {
				setState(12);
			}
		}	
		
		drawBackground();		
		
		drawRadarFill(currentLevel, 203, 74, GameCanvas.toFixed(220), GameCanvas.toFixed(96), GameCanvas.toFixed(96), 0xCCCCCC, false);
		drawRadarFill(currentLevel, 202, 68, GameCanvas.toFixed(220), GameCanvas.toFixed(96), GameCanvas.toFixed(96), 0x515151, true);
		drawRadarFill(currentLevel, 202, 66, GameCanvas.toFixed(220), GameCanvas.toFixed(96), GameCanvas.toFixed(96), 0xCE5051, true);
		
		int coffy = 164;
		
		drawCursor((screenWidth >> 1) - 0, 164 + menuItems[0] * (1 + fonts[0].animation.lineHeight) , false);
		for (int i = 0; i < MenuText.resultOptions.length; ++i) {
			drawLabeledOption(MenuText.resultOptions[i], -1, coffy, 152, i == menuItems[0], false);
			coffy += (i == menuItems[0] ? 3 : 1) + fonts[0].animation.lineHeight;
		}
		
		animateCursor();
	}
	
	private static void formatTime(int value) {
		// Times are 12-bit fixed point: the low 12 bits are the fraction and the rest whole
		// seconds. E.g. 250880 gives 61 seconds and fraction 1024, printed as 01:01.250.
		int second = value & (GameCanvas.FIXED_ONE - 1);
		int time = value >> 12;
		textBuffer.delete(0, textBuffer.length());
			
		int tt = time / 60;
		if (tt < 10) {
			textBuffer.append('0');
		}
		textBuffer.append(tt);
		textBuffer.append(':');
		tt = time % 60;
		if (tt < 10) {
			textBuffer.append('0');
		}
		textBuffer.append(tt);
		textBuffer.append('.');
		// Turns the fraction into milliseconds and pads it to three digits.
		tt = second * 1000 / GameCanvas.FIXED_ONE;
		
		if (tt < 10) {
			textBuffer.append('0');
			textBuffer.append('0');
		} else if (tt < 100) {
			textBuffer.append('0');
		}
		textBuffer.append(tt);
	}
	
	/**
	 * 绘制排名列表
	 *
	 */
	private static void drawRankList(int ox, int oy) {
		// 顶线
		GameCanvas.screenGraphics.setColor(0x00e0e0e0);
		GameCanvas.screenGraphics.drawLine(ox, oy, ox + 136, oy);
		
		int ins = 5;
		// When the player ranks below fifth, only four rows are listed so the fifth row can show
		// the player.
		if (playerRank > ins) {
			// 玩家名次在前五之外时为其留出一行
			ins--;
		}
		
		for (int k = 1; k <= ins; ++k) {
			int offy = oy + (12 * k);
			offy -= (12 >> 1) - 2;
			
			// 名次
			textBuffer.delete(0, textBuffer.length());
			rankNumber = k;
			textBuffer.append(rankNumber);
			
			if (k == playerRank) {
				// 自己
				fonts[0].animation.setPalette(2);
				drawString(textBuffer.toString(), 0, ox + 5 + 1, offy, 3);
				drawString(playerName, 0, ox + 14, offy, 6);
			} else {
				// 别人
				fonts[0].animation.setPalette(0);
				drawString(textBuffer.toString(), 0, ox + 5 + 1, offy, 3);
				
				// 汽车名称
				fonts[0].animation.setPalette(0);
				// rankOrder is read from its end, so rankOrder[9] is first place.
				String nname = carNames[rankOrder[10 - k]];
				drawString(nname, 0, 62, offy, 6);
			}
			
			// 分数/成绩
			textBuffer.delete(0, textBuffer.length());
			int score = rankOrder[10 - k];
			textBuffer.append(scores[score]);
			drawString(textBuffer.toString(), 0, ox + 102 + 11, offy, 10);
			
			// 横线.
			GameCanvas.screenGraphics.setColor(0x00e0e0e0);
			GameCanvas.screenGraphics.drawLine(ox, oy + 12 * k, ox + 136, oy + 12 * k); // 下边框
			GameCanvas.screenGraphics.drawLine(ox, oy + 12 * k - 12, ox, oy + 12 * k); // 左边框
			GameCanvas.screenGraphics.drawLine(ox + 11, oy + 12 * k - 12, ox + 11, oy + 12 * k); // 名次右边框
		}
		
		// 自己的名次不在排行榜中
		if (playerRank > ins) {
			GameCanvas.screenGraphics.setColor(0x00e0e0e0);
			GameCanvas.screenGraphics.drawLine(ox, oy + 12 * (ins + 1), ox + 136, oy + 12 * (ins + 1)); // 底部多一条线
			GameCanvas.screenGraphics.drawLine(ox + 11, oy + 12 * ins, ox + 11, oy + 12 * ins+ 12); // 名次右边框
			GameCanvas.screenGraphics.drawLine(ox, oy + 12 * ins, ox, oy + 12 * ins + 12); // 左边框
			int offy = oy + 12 * (ins + 1);
			// Pulled up one pixel less than the listed rows, so the extra player row sits one
			// pixel lower.
			offy -= (12 >> 1) - 1;
			
			// 名次
			textBuffer.delete(0, textBuffer.length());
			textBuffer.append(playerRank);
			
			// 自己
			fonts[0].animation.setPalette(2);
			drawString(textBuffer.toString(), 0, ox + 5 + 1, offy, 3);
			drawString(playerName, 0, ox + 14, offy, 6);
			
			// 分数/成绩
			textBuffer.delete(0, textBuffer.length());
			textBuffer.append(scores[rankOrder[10 - playerRank]]);
			drawString(textBuffer.toString(), 0, ox + 102 + 11, offy, 10);
			
		}
	}
	
	private static void openResults() throws Exception {
		resetDrag();
		setState(35);
	}

	
	/**
	 * 按进度绘制缩放动画帧, 返回所用帧序号
	 */	
	static int drawAnimatedFrame(int animId, int time, int px, int py, int anchor) {
		int frame = frameCounter % scaledFrames[animId].length;
		
		// 动画的第frame帧.
		Image img[] = scaledFrames[animId][frame];
		
		int w = img.length;
		if (time > GameCanvas.FIXED_ONE) {
			time = GameCanvas.FIXED_ONE;
		}
		
		// time is fixed point in 0..FIXED_ONE and picks a scale step; e.g. with 8 steps and time
		// FIXED_ONE/2 the index is 3. It is clamped to 0..w-1.
		int idx = GameCanvas.fromFixed(w * time - 1);
		
		if (idx > (w - 1)) {
			idx = w - 1;
		} else if (idx < 0) {
			idx = 0;
		}
		
		int[] offData = scaledOffsets[animId][frame];
		int offx = px + offData[idx << 1];
		int offy = py + offData[(idx << 1) + 1];
		
		Image timg = img[idx];
		
		GameCanvas.screenGraphics.drawRegion(timg, 0, 0, timg.getWidth(), timg.getHeight(), ImageUtil.transforms[anchor], offx, offy, 20);
		
		return idx;
	}
	
	/**
	 * 生成缩放帧的图片和坐标偏移数据
	 */
	private static void buildSpriteFrames(int animId, int spriteIndex, int typeIndex, int spriteIndex2, int tframe2, int w) {
		int offvx = 0;
		int offvy = 0;

		// 序列帧取回的矩阵坐标
		int[] s = new int[4];
		
		int count = sprites[spriteIndex].animation.sequenceLength(typeIndex);
		// 记录图片坐标偏移尺寸
		int[][] mRegion = new int[count][];
		// 动画包含的所有缩放图片
		Image[][] mImgs = new Image[count][];
		
		for(int i = 0; i < count; ++i) {
			int frame = sprites[spriteIndex].animation.sequenceFrame(typeIndex, i);
			sprites[spriteIndex].animation.getFrameBounds(s, frame, 0, 0, 0);
			int tx = s[0];
			int ty = s[1];
			int tw = s[2] - tx;
			int th = s[3] - ty;
			
			{
				// 附加帧数据
				if (spriteIndex2 >= 0) {
					sprites[spriteIndex2].animation.getFrameBounds(s, tframe2, 0, 0, 0);
					offvx = tx;
					offvy = ty;
					
					s[0] += offvx;
					s[2] += offvx;
					s[1] += offvy;
					s[3] += offvy;
					
					if (s[0] < tx) {
						tw += tx - s[0];
						tx = s[0];
					}
					
					if (s[1] < ty) {
						th += ty - s[1];
						ty = s[1];
					}
					
					if (s[2] > tx + tw) {
						tw = s[2] - tx;
					}
					
					if (s[3] > ty + th) {
						th = s[3] - ty;
					}
				}
			}
			
			{
				// 像素缓冲不够大时重新分配
				if (tw * th > pixelBuffer.length) {
					pixelBuffer = null;
					ImageUtil.sharedPixels = null;
					GameCanvas.collectGarbage();
					pixelBuffer = new int[tw * th];
					ImageUtil.sharedPixels = pixelBuffer;
				}
			}
			
			{
				// 录制原始图片				
				Image src = Image.createImage(tw, th);
				
				Graphics enew_g = src.getGraphics();
				// The device may round the magenta key color, so the color it really shows is read
				// back and used for the transparency test.
				int mask = enew_g.getDisplayColor(0x00ff00ff) & 0x00ffffff;			
				enew_g.setColor(0x00ff00ff);
				enew_g.fillRect(0, 0, tw, th);
				
				if (spriteIndex2 >= 0) {
					sprites[spriteIndex2].animation.drawFrame(enew_g, tframe2, -tx + offvx, -ty + offvy, 0);
				}
				
				sprites[spriteIndex].animation.drawFrame(enew_g, frame, -tx, -ty, 0);
				
				// 将图片数据拷贝到像素缓冲
				shiftPixelRows(src, pixelBuffer, 0, tw, 0, 0, tw, th);
				GameCanvas.collectGarbage();
				 
				int[] pixels = new int[tw * th];
				mRegion[i] = new int[w << 1];
				mImgs[i] = new Image[w];
				
				// 缩放帧序列
				for(int k = 0; k < w; ++k) {
					// Scale factor f is (k+1)/w in fixed point; e.g. w 4, k 1 gives half of
					// FIXED_ONE, so a 40-wide frame becomes 20.
					int f = GameCanvas.toFixed(k + 1) / w;
					
					// 缩放后的尺寸
					int sw = GameCanvas.fromFixed(tw * f);
					int sh = GameCanvas.fromFixed(th * f);
					
					if (sw < 1) {
						sw = 1;
					}
					if (sh < 1) {
						sh = 1;
					}
					
					// 缩放后的坐标偏移
					mRegion[i][k << 1] = (byte) GameCanvas.fromFixed(s[0] * f);
					mRegion[i][(k << 1) + 1] = (byte) GameCanvas.fromFixed(s[1] * f);
					
					for(int y = 0; y < sh; ++y) {
						for(int x = 0; x < sw; ++x) {
							// 源图坐标映射计算
							int mx = GameCanvas.toFixed(x - (sw >> 1)) / f + (tw >> 1);
							int my = GameCanvas.toFixed(y - (sh >> 1)) / f + (th >> 1);
							
							if (mx < 0) {
								mx = 0; 
							}
							
							if (mx >= tw) {
								mx = tw - 1;
							}
							
							if (my < 0) {
								my = 0; 
							}
							
							if (my >= th) {
								my = th - 1;
							}
							
							// 遮罩色统一为 0xff00ff
				            int rgb = pixelBuffer[mx + my * tw];
				            // Every background pixel is turned into fully transparent magenta,
				            // because createRGBImage is called with alpha on.
				            if ((rgb & 0x00ffffff) == mask) {
				            	rgb = 0x00ff00ff;
				            }
						
							pixels[x + y * sw] = rgb;
						}	
					}
					
					mImgs[i][k] = Image.createRGBImage(pixels, sw, sh, true);
				}
			}
		}
		
		scaledOffsets[animId] = mRegion;
		scaledFrames[animId] = mImgs;
		
		GameCanvas.collectGarbage();
	}
	
	/**
	 * 将 shiftbits 位精度的定点数转换为 12 位精度
	 */
	private static int scaleFixed(int value, int shiftbits) {
		return shiftToScale(value, shiftbits, 12);
	}
	
	/**
	 * 在两种定点精度之间转换
	 */
	private static int shiftToScale(int value, int oshift, int nshift) {
		if (nshift > oshift) {
			value <<= nshift - oshift;
		} else if (nshift < oshift) {
			value >>= oshift - nshift;
		}
		return value;
	}
	
	/**
	 * 取调整后rgb的数据 已调整它的偏移
	 * @param dstImg	源图片
	 * @param rgb		调整后rgb数据存储缓冲
	 * @param stride	偏移量 offset + height * stride  === 总画布底部高
	 * @param w			抠出图片宽
	 * @param h			抠出图片高
	 */
	static void shiftPixelRows(Image dstImg,
			 int[] rgb, int offset, int stride, int x, int y, int w,
			int h) {
		
		// 取出指定范围的RGB图片数据		
		dstImg.getRGB(rgb, 0, w, x, y, w, h);
		
		// 后面是移位运算
		int nlen = ((stride - w) * h) + offset;
		
		int tts = 0;
		// With stride equal to w and offset 0 the rows are already in place.
		if (nlen == 0) {
			// 不需要移位运算
			return;
		}
		
		// 重新移位再修改
		for(int cy = h - 1; cy >= 0; --cy) {
			nlen -= (stride - w);
			
			tts = cy * w;
			for(int cx = 0; cx < w; ++cx) {
				rgb[tts + nlen + cx] = rgb[tts + cx];
				rgb[tts + cx] = 0;
			}
		}
	}
	
	private static void initSparks(int sparkId) {
		sparkX = new int[100];
		sparkAngle = new int[100];
		sparkKind = new short[100];
		sparkVariant = new short[100];
		sparkY = new int[100];
		sparkYOffset = new int[100];
		
		sparkGroup = 0;
		
		sparkTotal = GameData.sparkCounts[sparkGroup];
		for (int i = 0; i < sparkTotal; ++i) {
			// 每行 14 个
			int lines = i / 14;
			int py = 0 - lines * GameData.sparkRowSpacing[sparkGroup];
			int x = i % 14;
			int seq = lines % GameData.sparkRowOffsets.length;	
			
			// 奇数项在y轴上错开
			if (i % 2 != 0) {				
				py -= GameCanvas.random(0, 3);
			}
			
			sparkYOffset[i] = py;
			sparkY[i] = GameData.sparkColumnWidth * x + GameData.sparkRowOffsets[seq];
			sparkKind[i] = 0;
			
			// Rolls out of 100: 2 give kind 5, 2 kind 4, 4 kind 3, 4 kind 2, 18 kind 1, and the
			// other 70 stay kind 0.
			int rand = GameCanvas.random(0, 100);
			
			if (rand < 2) {
				sparkKind[i] = 5;
			} else if (rand < 4) {
				sparkKind[i] = 4;
			} else if (rand < 8) {
				sparkKind[i] = 3;
			} else if (rand < 12) {
				sparkKind[i] = 2;
			} else if (rand < 30) {
				sparkKind[i] = 1;
			}
			
			sparkX[i] = GameCanvas.random(-(sparkSpan + 300), sparkSpan + 300);
			sparkAngle[i] = GameCanvas.random(0, 1024);
			sparkVariant[i] = (short) GameCanvas.random(0, 3);
		}
	}
	
	private static void moveCamera(int dx, int dy) {
		// The graphics origin moves by the change only, so cameraX and cameraY must always match
		// the origin already applied.
		GameCanvas.translateOrigin(dx - cameraX, dy - cameraY);
		cameraX = dx;
		cameraY = dy;
	}
	
	private static void resetClip() {	
		GameCanvas.screenGraphics.setClip(0, 55, GameData.viewWidth, GameData.viewHeight);
	}
	
	private static void setClipOffset(int offx, int offy, int srcw, int srch) {
		// Clip coordinates are in world space and are shifted back by the camera offset.
		GameCanvas.screenGraphics.setClip(offx - cameraX, offy - cameraY, srcw, srch);
	}
	
	private static String pathSuffix(int i) {
		String suffix = "/";
		switch (i) {
		case 11:
			suffix += "PL";
			break;
		case 12:
			suffix += "TR";
			break;
		default:
			suffix += GameCanvas.languageCode(i);
			break;
		}
		 
		return suffix;
	}
}
