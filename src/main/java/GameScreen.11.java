public final class GameScreen implements Screen {
	private int[] slots;
	public static BitmapFont config, bodyFont;
	private static final int lineHeight;
	private static int bgOffsetX, bgOffsetY;
	private static boolean bgFlip;
	private boolean paused, rightSoftPressed, dirty, armed, leftPressed, cancelPressed, centerPressed, starPressed, poundPressed, active;
	private static boolean debug = false;
	private int frameCounter;
	public static byte currentMode = 1, lastEvent;
	private int markFrame;
	private byte[] script;
	private int attackStartFrame, animStartFrame, barColor, barValue;
	private static final int LIMIT;
	private String[] lines;
	private int lineCount, firstLine, lineOffset, phase, deadline;
	private static String roomCode;
	private static int roomChecksum;
	private static byte[] frameBytes = null;
	private static int[] frameOffsets = null;
	private static int frameCount;
	private byte energy;
	private int targetX, targetY;
	private byte roomIndex, difficulty;
	private int baseOffset;
	private static int cursorX = -1, cursorY = -1;
	private byte[] dialogBytes;
	private int itemCount, chainIndex, itemOffset;
	private byte knockCount, panelState;
	private boolean alerted;
	private int buttonCount;
	/**
	 * These five slots are static, so they persist across instances. An x or y of -1 marks a slot
	 * whose position is not placed yet.
	 */
	private static int[] effectX = new int[5], effectY = new int[5], gateLevels = new int[5], gateCounts = new int[5];
	private static boolean effectsDone, gameLost;
	private boolean exiting;
	// horizontal sway of the title rows, one value per row
	private final int[] waveTable = {100, 94, 77, 51, 22, -5, -26, -38, -40, -32, -18, -1, 15, 26, 30, 27, 17, 4, -9, -19,
			-25, -24, -17, -7, 5};

	private void drawIntro(ImageRenderer g) {
		// Nothing is drawn for the first 20 frames after markFrame.
		if (frameCounter - markFrame <= 20) {
			return;
		}

		// short striped fade before the screen itself
		if (frameCounter - markFrame > 20 && frameCounter - markFrame <= 30) {
			g.setColor(0x000000);
			// 33 stripes 10 px apart cover 330 rows. Their height grows from 1 to 10, so by frame
			// 30 the screen is solid black.
			for (int i = 0; i < 33; i++) {
				g.fillRect(0, i * 10, 240, frameCounter - markFrame - 20);
			}
			return;
		}

		g.setColor(0x071511);
		g.fillRect(0, 0, 240, 320);
		SpriteData.drawAnimation(g, 18, 240 / 2, 5 + SpriteData.imageHeights[8] + 5 + SpriteData.animHeights[18], 0, false);
		config.drawAligned(g, 240 / 2, 5 + SpriteData.imageHeights[8] + 15, "F", (byte) 1);
		// Image 8 is used only while all five entries are negative.
		if (GameData.itemValues[56] < 0 && GameData.itemValues[57] < 0 && GameData.itemValues[58] < 0 && GameData.itemValues[59] < 0 && GameData.itemValues[60] < 0) {
			g.drawImage(8, (240 - SpriteData.imageWidths[8]) >> 1, 5);
		} else {
			g.drawImage(9, (240 - SpriteData.imageWidths[9]) / 2, 5);
		}
		g.setClip(32, 96, 180, 65);
		int stop = firstLine;
		for (int i = 0, j = stop; j < lineCount && i < 4; i++, j++) {
			// With lineHeight 12, the first line sits at y 232 + lineOffset.
			bodyFont.drawAligned(g, 240 / 2, 255 - (lineHeight << 1) + 1 + i * lineHeight + lineOffset, lines[j], (byte) 1);
		}
	}

	private void drawMenu(ImageRenderer g) {
		drawBackdrop(g);
		g.setColor(0x071511);
		g.fillRect(30, 75, 240 - (30 << 1), 105);
		SpriteData.drawAnimation(g, 18, 240 / 2, 5 + SpriteData.animHeights[18], 0, false);
		config.drawAligned(g, 240 / 2, 15, "C", (byte) 1);
		g.setColor(0x413F26);
		g.drawRect(30, 75, 240 - (30 << 1), 105);
		g.setClip(30, 75, 240 - (30 << 1), 105);
		int stop = firstLine;
		// The menu panel shows at most LIMIT - 2 lines.
		for (int i = 0, j = stop; j < lineCount && i < LIMIT - 2; i++, j++) {
			bodyFont.drawText(g, 30 + 2, 76 + i * lineHeight + lineOffset, lines[j]);
		}
	}

	private void drawPhase(ImageRenderer g) {
		switch (phase) {
		case 1:
			SpriteData.clipRect[0] = 0;
			SpriteData.clipRect[2] = 240;
			SpriteData.clipRect[3] = 4;
			// frames counts up from 0 once deadline is 60 frames away: deadline - frameCounter =
			// 45 gives 15 strips. Strip i reads waveTable[i + frames], so every strip walks
			// through the sway table as frames grows.
			int frames = 60 - deadline + frameCounter;
			boolean ready = true;
			for (int i = 0; i < frames; i++) {
				SpriteData.clipRect[1] = 30 + (i << 1);
				if (i + frames < waveTable.length) {
					SpriteData.drawRawImage(g, 3, 240 / 2 + waveTable[i + frames] / 5, 30, (byte) 1, SpriteData.clipRect, roomChecksum, frameOffsets, frameBytes);
				} else if (i + frames < waveTable.length + config.baseOffset) {
					SpriteData.drawRawImage(g, 3, 240 / 2, 30, (byte) 1, SpriteData.clipRect, roomChecksum, frameOffsets, frameBytes);
				} else {
					ready = false;
				}
			}
			if (!ready) {
				config.drawAligned(g, 240 / 2, 30, roomCode, (byte) 1);
			}
			// This matches frames > 0, so the animation appears only once at least one strip is
			// drawn.
			if (deadline - frameCounter < 60) {
				SpriteData.drawAnimation(g, 18, 240 / 2, 30 + config.baseOffset + 5, 0, false);
			}
			break;
		case 2:
			config.drawAligned(g, 240 / 2, 30, roomCode, (byte) 1);
			SpriteData.drawAnimation(g, 18, 240 / 2, 30 + config.baseOffset + 5, 0, false);
			break;
		}
	}

	private void drawHud(ImageRenderer g) {
		int topY = 320 - 12 - SpriteData.imageHeights[39];
		int startX = 68 + SpriteData.imageWidths[39] + 100 - SpriteData.imageWidths[7];
		int iconY = topY + 10;
		int labelX = 120 - 2 + (SpriteData.imageWidths[39] >> 1);
		int labelY = topY + SpriteData.imageHeights[39] - bodyFont.baseOffset;
		// The step needs a positive tile width. The bound of 241 lets the last tile reach the
		// right edge.
		for (int i = 0; i < 240 + 1; i += SpriteData.imageWidths[10]) {
			g.drawImage(10, i, 246);
		}
		for (int i = 0; i < 240 + 1; i += SpriteData.imageWidths[10]) {
			g.drawImage(10, i, 315 - SpriteData.imageHeights[10]);
		}
		g.setClip(68 + SpriteData.imageWidths[7], 236, startX - (68 + SpriteData.imageWidths[7]), 84);
		// items scroll in steps of 50 pixels; start one before the visible one
		int start = itemOffset / 50;
		if (start != 0) {
			start -= 1;
		}
		// When panelState is -1 every item is shown; any other value leaves the last item out.
		int end = (panelState == -1 ? itemCount : itemCount - 1);
		for (int i = start, j = 0; i < end && j <= 3; i++, j++) {
			if (dialogBytes[i] >= 0) {
				// The item id is the negated itemValues entry. mapSpriteId gives -1 for unlisted
				// ids, so every item shown here is expected to map to a sprite.
				int objId = -GameData.itemValues[dialogBytes[i]];
				objId = mapSpriteId(objId);
				g.drawImage(objId, labelX - (SpriteData.imageWidths[objId] / 2) + i * 50 - itemOffset, 284 - (SpriteData.imageHeights[objId] / 2) - 3);
			}
		}
		g.resetClip();
		if (chainIndex > 0) {
			g.drawImage(7, 68, iconY);
		}
		g.drawImage(39, 120 - 2, topY);
		if (dialogBytes[chainIndex] >= 0) {
			// The " x N" suffix only appears for raw item id 13 with more than one knock. Its
			// backing box matches the text width.
			if (-GameData.itemValues[dialogBytes[chainIndex]] == 13 && knockCount > 1) {
				g.setColor(0x071511);
				g.fillRect(labelX - bodyFont.textWidth((GameData.itemNames[dialogBytes[chainIndex]] + " x " + knockCount).toCharArray()) / 2, labelY + 1, bodyFont.textWidth(
				    (GameData.itemNames[dialogBytes[chainIndex]] + " x " + knockCount).toCharArray()), lineHeight);
				bodyFont.drawAligned(g, labelX, labelY, GameData.itemNames[dialogBytes[chainIndex]] + " x " + knockCount, (byte) 1);
			} else {
				g.setColor(0x071511);
				g.fillRect(labelX - (bodyFont.textWidth(GameData.itemNames[dialogBytes[chainIndex]].toCharArray()) / 2), labelY + 1, bodyFont.textWidth(GameData.itemNames[dialogBytes[chainIndex]].toCharArray()), lineHeight);
				bodyFont.drawAligned(g, labelX, labelY, GameData.itemNames[dialogBytes[chainIndex]], (byte) 1);
			}
		}
		if (chainIndex < itemCount - 1) {
			g.drawImageTransformed(7, startX, iconY, 1);
		}
	}

	/**
	 * Maps a raw item id to a sprite index, giving -1 for unlisted ids. Several ids share a
	 * sprite: 5 and 14; 9, 21 and 26; 12, 24 and 25.
	 */
	private static int mapSpriteId(int objId) {
		int result = -1;
		switch (objId) {
		case 1:
			result = 40;
			break;
		case 2:
			result = 41;
			break;
		case 3:
			result = 42;
			break;
		case 4:
			result = 38;
			break;
		case 5:
		case 14:
			result = 43;
			break;
		case 6:
			result = 44;
			break;
		case 7:
			result = 45;
			break;
		case 8:
			result = 100;
			break;
		case 9:
		case 26:
			result = 47;
			break;
		case 10:
			result = 48;
			break;
		case 11:
			result = 51;
			break;
		case 12:
			result = 46;
			break;
		case 13:
			result = 52;
			break;
		case 15:
			result = 53;
			break;
		case 16:
			result = 34;
			break;
		case 17:
			result = 36;
			break;
		case 18:
			result = 37;
			break;
		case 19:
			result = 35;
			break;
		case 20:
			result = 50;
			break;
		case 21:
			result = 47;
			break;
		case 22:
			result = 54;
			break;
		case 23:
			result = 49;
			break;
		case 24:
		case 25:
			result = 46;
			break;
		default:
			break;
		}
		return result;
	}

	public final void onKeyReleased(int keyCode) {
		// in mode 6 only the soft keys are handled
		if (currentMode == 6 && keyCode != -6 && keyCode != -7) {
			return;
		}

		// The character codes of '2', '8', '4', '6' and '5' share flags with the negative key
		// codes. Flags are set on release.
		switch (keyCode) {
		case -6:
			paused = true;
			break;
		case -7:
			rightSoftPressed = true;
			break;
		case -1:
		case 50:
			dirty = true;
			break;
		case -2:
		case 56:
			armed = true;
			break;
		case -3:
		case 52:
			leftPressed = true;
			break;
		case -4:
		case 54:
			cancelPressed = true;
			break;
		case -5:
		case 53:
			centerPressed = true;
			break;
		case 42:
			starPressed = true;
			break;
		case 35:
			poundPressed = true;
			break;
		case 48:
			active = true;
			break;
        default:
            break;
        }
	}

	/**
	 * Only the four direction flags are cleared on press; the others are left as they are.
	 */
	public final void onKeyPressed(int keyCode) {
		switch (keyCode) {
		case -1:
		case 50:
			dirty = false;
			break;
		case -2:
		case 56:
			armed = false;
			break;
		case -3:
		case 52:
			leftPressed = false;
			break;
		case -4:
		case 54:
			cancelPressed = false;
			break;
		default:
            break;
        }
	}

	private static void drawStripes(ImageRenderer g, byte type) {
		// bgFlip is saved and restored so every call starts the alternation from the same value.
		// Without this, an odd tile count would flip the pattern each frame.
		boolean reflect = bgFlip;
		for (int i = bgOffsetY; i < 240; i += SpriteData.imageWidths[14] + 1) {
			g.drawImage(14, i, 320 - 132 + (bgFlip ? 1 : -1));
			bgFlip = !bgFlip;
		}

		bgFlip = reflect;
		// Type 2 uses image 17, but the y position uses the height of image 16 in both cases.
		for (int i = bgOffsetX; i < 240; i += (type != 2 ? SpriteData.imageWidths[16] : SpriteData.imageWidths[17])) {
			g.drawImage((type != 2 ? 16 : 17), i, 320 - 132 - SpriteData.imageHeights[16]);
		}
	}

	private void drawMap(ImageRenderer g) {
		// Visible columns get a two-tile margin on each side. With a tile width of 16 and
		// baseOffset 100 this gives columns 4 to 23, capped at the room width in tiles.
		int start = Math.max(baseOffset / SpriteData.tileWidths[difficulty] - 2, 0);
		int end = Math.min((baseOffset + 240) / SpriteData.tileWidths[difficulty] + 2, GameData.roomWidths[roomIndex] / SpriteData.tileWidths[difficulty]);
		for (int i = 0; i < SpriteData.rowCounts[difficulty]; i++) {
			for (int j = start; j < end; j++) {
				byte tile;
				// -1 in the tile map marks an empty cell.
				if ((tile = SpriteData.tileMaps[difficulty << 1][j + GameData.roomOffsets[roomIndex] + i * SpriteData.rowStrides[difficulty]]) != -1) {
					byte type = SpriteData.tileTypes[difficulty << 1][tile];
					short file = SpriteData.tileIds[difficulty << 1][tile];
					// Every tile starts unclipped, whatever clip the previous tile or the caller
					// left.
					g.resetClip();
					switch (type) {
					case 9:
						if (!alerted || (alerted && SpriteData.alertVisible[file])) {
							byte isEvent = -1;
							// A file's entries run from objectStarts[file] up to objectStarts[file
							// + 1]. An empty range leaves isEvent at -1, which is drawn like kinds
							// 0 and 4.
							if (SpriteData.objectStarts[file] < SpriteData.objectStarts[file + 1]) {
								isEvent = SpriteData.objectKinds[SpriteData.objectStarts[file]];
							}
							switch (isEvent) {
							case -1:
							case 0:
							case 4:
								if (file == 58 || file == 59) {
									g.setColor(0x413F26);
									if (difficulty == 2 && roomIndex == 4) {
										if (!GameData.boolFlags[13]) {
											if (currentMode == 1 && lastEvent != 13 && frameCounter % 10 == 0) {
												// Energy drops by one every 10 frames, only in mode
												// 1 and only while lastEvent is not 13. It stops
												// once boolFlags[13] is set.
												energy--;
											}
											// pieces drift toward the target, then fall once it is reached
											if (effectX[buttonCount] == -1) {
												effectX[buttonCount] = j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset;
												gateLevels[buttonCount] = (ScreenManager.randomInt(8) - 4);
											} else if (targetY - effectY[buttonCount] < 5) {
												// Each frame the piece drifts a tenth of the gap to
												// targetX - baseOffset plus its fixed random offset,
												// and is then held at 0 or more. A 50 px gap with
												// offset 2 gives a 7 px step.
												effectX[buttonCount] += (targetX - baseOffset - effectX[buttonCount]) / 10 + gateLevels[buttonCount];
												effectX[buttonCount] = max(0, effectX[buttonCount]);
											}
											if (effectY[buttonCount] == -1) {
												effectY[buttonCount] = i * SpriteData.tileHeights[difficulty] + SpriteData.objectOffsetY[file];
												gateCounts[buttonCount] = 0;
												markFrame = frameCounter;
											}
											if (targetY - effectY[buttonCount] < 5 || effectsDone) {
												if (!effectsDone) {
													setDelay(0);
												}
												// Near the target the piece closes a tenth of the
												// gap to targetY + 10 plus gateCounts, which starts
												// at 0. A 60 px gap gives a 6 px step.
												effectY[buttonCount] += (targetY + 10 - effectY[buttonCount]) / 10 + gateCounts[buttonCount];
											} else {
												// Away from the target the step is twice the frames
												// since markFrame, so the fall speeds up: 7 frames
												// after the mark it moves 14 px a frame. markFrame
												// is set when the slot's y is first placed.
												effectY[buttonCount] += (frameCounter - markFrame) << 1;
												gameLost = true;
											}
											if (effectsDone) {
												gameLost = true;
											}
											SpriteData.advanceAnimation(33, false);
											// Each matching tile, in draw order, takes the next of
											// the five slots and wraps to 0 after 4. More than
											// five such tiles on screen would share slots.
											buttonCount++;
											if (buttonCount > effectX.length - 1) {
												buttonCount = 0;
											}
										} else {
											g.drawLine(j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset, 0, j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset, i * SpriteData.tileHeights[difficulty] + SpriteData.objectOffsetY[file]);
											SpriteData.drawTile(g, SpriteData.spriteTypes[file], SpriteData.animIds[file], j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset, i * SpriteData.tileHeights[difficulty] + SpriteData.objectOffsetY[file]);
										}
									} else {
										g.setColor(0x413F26);
										// The sway is a triangle wave from 0 to 10, shifted to
										// -5..5: frameCounter 13 gives 7 - 5 = 2. The line end and
										// the tile use the same offset, so the tile hangs at the
										// line's lower end.
										g.drawLine(j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset, 0, j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset + (frameCounter % 20 < 10 ? frameCounter % 20 : 20 - frameCounter % 20) - 5, i * SpriteData.tileHeights[difficulty] + SpriteData.objectOffsetY[file]);
										SpriteData.drawTile(g, SpriteData.spriteTypes[file], SpriteData.animIds[file], j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset + (frameCounter % 20 < 10 ? frameCounter % 20 : 20 - frameCounter % 20) - 5, i * SpriteData.tileHeights[difficulty] + SpriteData.objectOffsetY[file]);
									}
								} else if (file == 84) {
									if (difficulty == 0 && roomIndex == 11) {
										if (script[1] == -1) {
											cursorX = j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset;
											cursorY = 206;
											startAction((byte) 1);
										}
									} else if (difficulty == 1 && roomIndex == 0) {
										if (script[3] == -1) {
											cursorX = j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset;
											cursorY = 206;
											// Action 3 starts only once the tile's centre is
											// greater than -5, that is, no more than 5 px past the
											// left edge.
											if (j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset + SpriteData.animWidths[SpriteData.animIds[file]] / 2 > -5) {
												startAction((byte) 3);
											}
										}
									} else if (difficulty == 2 && roomIndex == 1) {
										if (script[6] == -1) {
											cursorX = j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset;
											cursorY = 206;
											startAction((byte) 6);
											exiting = true;
										}
									} else if (difficulty == 1 && roomIndex == 13 && script[4] == -1) {
										cursorX = j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset;
										cursorY = 206;
										SpriteData.animFrames[35] = 0;
										startAction((byte) 4);
									}
								} else if (SpriteData.animIds[file] == 34) {
									SpriteData.drawAnimationFrame(g, SpriteData.animIds[file], SpriteData.animFrames[34], j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset, i * SpriteData.tileHeights[difficulty] + SpriteData.objectOffsetY[file], 0, false);
									SpriteData.advanceAnimation(34, false);
								} else {
									SpriteData.drawTile(g, SpriteData.spriteTypes[file], SpriteData.animIds[file], j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset, i * SpriteData.tileHeights[difficulty] + SpriteData.objectOffsetY[file]);
								}
								break;
							case 1:
								byte bufferId = SpriteData.objectParams[SpriteData.objectStarts[file]];
								if (SpriteData.animIds[file] == 17) {
									// Animation 17 advances one frame per tick after
									// animStartFrame and holds at frame 2.
									SpriteData.drawAnimationFrame(g, SpriteData.animIds[file], (GameData.boolBuffer[bufferId] ? min(2, frameCounter - animStartFrame) : 0), j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset, i * SpriteData.tileHeights[difficulty] + SpriteData.objectOffsetY[file], 0, false);
								} else if (SpriteData.animIds[file] == 37) {
									SpriteData.drawAnimationFrame(g, SpriteData.animIds[file], (GameData.boolBuffer[bufferId] ? SpriteData.animFrames[37] : 0), j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset, i * SpriteData.tileHeights[difficulty] + SpriteData.objectOffsetY[file], 0, false);
								} else {
									SpriteData.drawAnimationFrame(g, SpriteData.animIds[file], (GameData.boolBuffer[bufferId] ? 1 : 0), j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset, i * SpriteData.tileHeights[difficulty] + SpriteData.objectOffsetY[file], 0, false);
								}
								break;
							case 7:
								SpriteData.drawTile(g, SpriteData.spriteTypes[file], SpriteData.animIds[file], j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset, i * SpriteData.tileHeights[difficulty] + SpriteData.objectOffsetY[file]);
								SpriteData.clipRect[0] = j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] + 6 - baseOffset;
								SpriteData.clipRect[1] = i * SpriteData.tileHeights[difficulty] + SpriteData.objectOffsetY[file] + 4;
								// This is the inner area of image 98: 6 px in from each side and 4
								// px down from the top.
								SpriteData.clipRect[2] = SpriteData.imageWidths[98] - 12;
								SpriteData.clipRect[3] = SpriteData.imageHeights[98] - 4;
								drawPlayer(g, true);
								g.resetClip();
								break;
							case 8:
								switch (SpriteData.objectParams[SpriteData.objectStarts[file]]) {
								case 1:
								case 2:
								case 3:
									SpriteData.drawAnimationFrame(g, SpriteData.animIds[file], GameData.objectStates[SpriteData.objectParams[SpriteData.objectStarts[file]]], j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset, i * SpriteData.tileHeights[difficulty] + SpriteData.objectOffsetY[file], 0, false);
									break;
								case 0:
									SpriteData.drawAnimationFrame(g, SpriteData.animIds[file], SpriteData.animFrames[34], j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset, i * SpriteData.tileHeights[difficulty] + SpriteData.objectOffsetY[file], 0, false);
									SpriteData.advanceAnimation(34, false);
									switch (GameData.objectStates[SpriteData.objectParams[SpriteData.objectStarts[file]]]) {
									case 2:
										g.drawImage(100, j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset + (SpriteData.animWidths[34]) - 5 - (SpriteData.imageWidths[100]), i * SpriteData.tileHeights[difficulty] + SpriteData.objectOffsetY[file] - SpriteData.imageHeights[100] + 1);
									// State 2 falls through into case 1, so state 2 draws both
									// markers (right, then left) and state 1 draws only the left
									// one.
									case 1:
										g.drawImage(100, j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset + 5, i * SpriteData.tileHeights[difficulty] + SpriteData.objectOffsetY[file] - SpriteData.imageHeights[100] + 1);
										break;
									default:
										break;
									}
									break;
								case 4:
									// The frame is held at the last frame of animation 20, not of
									// this file's own animation.
									SpriteData.drawAnimationFrame(g, SpriteData.animIds[file], (GameData.objectStates[SpriteData.objectParams[SpriteData.objectStarts[file]]] != 0 ? min(SpriteData.animFrameCounts[20] - 1, frameCounter - attackStartFrame) : 0), j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset, i * SpriteData.tileHeights[difficulty] + SpriteData.objectOffsetY[file], 0, false);
									break;
								case 5:
									if (!GameData.boolFlags[5]) {
										SpriteData.drawTile(g, SpriteData.spriteTypes[file], SpriteData.animIds[file], j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset, i * SpriteData.tileHeights[difficulty] + SpriteData.objectOffsetY[file]);
									}
									break;
								case 7:
									SpriteData.drawAnimationFrame(g, SpriteData.animIds[file], SpriteData.animFrames[34], j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset, i * SpriteData.tileHeights[difficulty] + SpriteData.objectOffsetY[file], 0, false);
									SpriteData.advanceAnimation(34, false);
									if (GameData.objectStates[SpriteData.objectParams[SpriteData.objectStarts[file]]] == 1) {
										g.drawImage(53, j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset + (SpriteData.animWidths[34] / 2) - (SpriteData.imageWidths[53] / 2), i * SpriteData.tileHeights[difficulty] + SpriteData.objectOffsetY[file] - SpriteData.imageHeights[53]);
									}
									break;
								case 8:
									g.setColorRgb(65, 65, 53);
									// Same triangle wave without the shift, so the sway here runs
									// 0..10.
									g.drawLine(j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset, 0, j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset + (frameCounter % 20 < 10 ? frameCounter % 20 : 20 - frameCounter % 20), i * SpriteData.tileHeights[difficulty] + SpriteData.objectOffsetY[file]);
									SpriteData.drawAnimationFrame(g, SpriteData.animIds[file], GameData.objectStates[SpriteData.objectParams[SpriteData.objectStarts[file]]], j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset + (frameCounter % 20 < 10 ? frameCounter % 20 : 20 - frameCounter % 20), i * SpriteData.tileHeights[difficulty] + SpriteData.objectOffsetY[file], 0, false);
									break;
								case 13:
									g.setColorRgb(65, 65, 53);
									if (GameData.objectStates[13] == 1) {
										g.drawLine(j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset, 0, j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset, i * SpriteData.tileHeights[difficulty] + SpriteData.objectOffsetY[file]);
									}
									SpriteData.drawAnimationFrame(g, SpriteData.animIds[file], GameData.objectStates[SpriteData.objectParams[SpriteData.objectStarts[file]]], j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset, i * SpriteData.tileHeights[difficulty] + SpriteData.objectOffsetY[file], 0, false);
									break;
								case 9:
								case 0xb:
								case 0xf:
									SpriteData.drawAnimationFrame(g, SpriteData.animIds[file], (GameData.boolFlags[SpriteData.objectParams[SpriteData.objectStarts[file]]] ? 1 : 0), j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset, i * SpriteData.tileHeights[difficulty] + SpriteData.objectOffsetY[file], 0, false);
									break;
								default:
									SpriteData.drawTile(g, SpriteData.spriteTypes[file], SpriteData.animIds[file], j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset, i * SpriteData.tileHeights[difficulty] + SpriteData.objectOffsetY[file]);
									break;
								}
								break;
							default:
								SpriteData.drawTile(g, SpriteData.spriteTypes[file], SpriteData.animIds[file], j * SpriteData.tileWidths[difficulty] + SpriteData.objectOffsetX[file] - baseOffset, i * SpriteData.tileHeights[difficulty] + SpriteData.objectOffsetY[file]);
								break;
							}
						}
						break;
					default:
						SpriteData.drawTile(g, type, file, j * SpriteData.tileWidths[difficulty] - baseOffset, i * SpriteData.tileHeights[difficulty]);
						break;
					}
				}
			}
		}
	}

	private void startLevel(int difficulty) {
		SpriteData.loadLevel(difficulty);
		int j = 0;
		// The room range comes from the field this.difficulty, which the parameter of the same
		// name shadows. roomStates is indexed from 0 within the level: a cleared room gets 0 and
		// any other room gets 5.
		for (int i = GameData.levelRoomStarts[this.difficulty]; i < GameData.levelRoomStarts[this.difficulty + 1]; i++, j++) {
			if (GameData.roomCleared[GameData.levelRoomStarts[this.difficulty] + j]) {
				GameData.roomStates[j] = 0;
			} else {
				GameData.roomStates[j] = 5;
			}
		}
		clearFlags();
		// The state changes only after roomStates and the flags are set.
		changeState((byte) 3);
	}
}
