public final class GameScreen implements Screen
{
	private int[] auxValues;

	public static BitmapFont bodyFont;

	private static final int lineHeight;

	private boolean keyUp;
	private boolean keyDown;
	private boolean keyLeft;
	private boolean keyRight;
	private boolean keyStar;
	private boolean keyPound;
	private boolean keyFire;
	private boolean keySoftRight;
	private boolean keySoftLeft;
	private boolean keyZero;

	private int frameCounter;

	public static byte currentMode = 1;

	public static byte lastEvent;

	private int itemPositionY;

	private byte roomKind;

	private int hintUntil;

	private String caption;

	private int barColor;

	private int barValue;

	private String[] hintLines;

	private String[] lines;

	private int hintLineCount;

	private int lineCount;

	private int hintFirstLine;

	private int firstLine;

	private int animationTime;

	private int lineOffset;

	private int scrollOffset;

	private static int auxCounter;

	private int fadeOutTarget;

	private boolean needsFadeOut;

	private int idleCounter;

	private static int auxTimer;

	private static int auxIndex;

	private static int maxLives = 5;

	private int actionType;

	private boolean facingLeft2;

	private byte fallSpeed;

	private int idleUntil;

	private int targetY;

	private int gridSize;

	private int gridStep;

	private byte difficulty;

	private byte doorIndex;

	private static int[] viewRect = new int[4];

	private int chainOffset;

	private int itemOffset;

	private boolean alerted;

	private int alarmPhase;

	private int activeItem;

	private boolean endReached;

	private int itemThreshold;

	private int exitX;

	private int exitY;

	private int exitFrame;

	private int introTime;

	private int itemHeight;

	private int creditsTime;

	private int hitRight;

	private boolean exiting;

	private void startTrap(int trap) {


		resetTrapBounds();

		alarmPhase = -GameData.itemKinds[trap];

		// the low three digits hold the set-up time, the rest the delay before it fires
		exitX = GameData.shortValues[trap] % 1000;

		// Set-up ends exitX frames from now, and the trap fires the thousands part after that. For
		// a value of 5020 that is 20 frames of set-up, then firing 25 frames from now.
		itemThreshold = frameCounter + exitX;

		activeItem = itemThreshold + GameData.shortValues[trap] / 1000;

		endReached = true;

		// Only phases 5, 6 and 7 get timing here and a sprite in updateTrap.
		switch (alarmPhase) {
			case 5:
				introTime = SpriteData.timings[7];
				itemHeight = 20;
				break;
			case 6:
				introTime = SpriteData.timings[8];
				itemHeight = 20;
				break;
			case 7:
				introTime = SpriteData.timings[9];
				itemHeight = 20;
				// With endReached false, the firing branch in updateTrap never runs for this trap.
				endReached = false;
				break;
		}

		// The trap sits half its timing beyond the view's left edge when facing left, otherwise
		// beyond its right edge (viewRect[0] + viewRect[2]).
		exitY = viewRect[0] + ((facingLeft2) ? (-introTime / 2) : (viewRect[2] + introTime / 2));

		exitFrame = targetY;
		handleEvent(2);
	}

	private void showText(String text) {
		lines = GameScreen.bodyFont.wrapText(text
				.toCharArray(), 178 - SpriteData.offsets[5]);
		this.lineCount = lines.length;
		this.firstLine = 0;
		changeState((byte) 4);
	}

	private void showHint(String text) {
		hintLines = GameScreen.bodyFont.wrapText(text.toCharArray(), 230);
		hintLineCount = hintLines.length;
		hintFirstLine = 0;
		// The hint stays for 40 frames.
		hintUntil = frameCounter + 40;
	}


	private void showProgressLabel(int percents, String text, int color) {
		barValue = percents;
		caption = text;
		barColor = color;
	}


	private void clearFlags() {
		keyDown = false;
		keyUp = false;
		keyRight = false;
		keyLeft = false;
		keyFire = false;
		keyPound = false;
		keyStar = false;
		keyZero = false;
		keySoftLeft = false;
		keySoftRight = false;
	}

	private void requestFadeOut(int target) {
		fadeOutTarget = target;
		needsFadeOut = true;
	}

	public final void changeState(byte newMode) {
		int fixedY;
		lastEvent = currentMode;
		// lastEvent keeps the mode being left. Both switches read it, and currentMode changes only
		// at the end.
		switch (lastEvent) {
			case 0:
				fixedY = GameData.shortCounters[difficulty];
				GameData.intSlots[fixedY] = 1;
				SoundManager.stopAll();
				break;
			case 4:
				// Mode 7 returns into mode 4 with the same text, so the lines are kept for it.
				if (newMode != 7) lines = null;
				break;
		}
		switch (newMode) {
			case 1:
				if (exiting) {
					this.idleCounter = this.frameCounter + 60;
					exiting = false;
				}
				// Drops keys still held from the previous mode.
				clearFlags();
				break;
			case 3:
				// Coming back from mode 7 backdates the start by 10 frames.
				if (this.lastEvent == 7) this.itemPositionY = this.frameCounter - 10;
				else
					this.itemPositionY = this.frameCounter;
				gridSize = this.doorIndex >= this.difficulty ? 240 : 0;
				gridStep = this.doorIndex >= this.difficulty ? 135 : 212;
				alerted = false;
				break;
			case 4:


				if (lastEvent == 7) {
					itemPositionY = 20;
				} else {
					scrollOffset = 0;
					itemPositionY = 0;
				}
				alerted = false;
				needsFadeOut = false;
				break;
			case 5:
				alerted = false;
				needsFadeOut = false;
				resetDoorState();
				break;
			case 6:
				if (this.roomKind != 0 && this.roomKind != 3 && this.roomKind != 6 && this.roomKind != 7)
					itemOffset = chainOffset;
				this.idleCounter = -1;
				maxLives = 6;
				break;
			case 7:
				animationTime = 0;
				break;
			case 8:
				lines = GameScreen.bodyFont.wrapText("Выбирайтесь из особняка и боритесь со злом. Найдите все ключи и предметы, чтобы  разобраться в чем дело, и вернуть Анне потерянную память.\n\n2/Вверх: Двигаться вверх,\n8/ Вниз: Двигаться вниз\n4/Влево: Двигаться влево\n6/ Вправо: Двигаться вправо\n5/Огонь: Освободиться от нападения / Поиск\n\n*: Предыдущий предмет\n#: Следующий предмет\n0: Использовать предмет / Использовать ловушку\n\nЛевая софт клавиша: Назад в главную меню\nПравая софт клавиша: Пауза".toCharArray(), 178);
				this.lineCount = lines.length;
				this.firstLine = 0;
				break;
			case 9:
				animationTime = 0;
				break;
			case 10:
				barValue = -1;
				if (lastEvent == 1 || lastEvent == 6) {
					itemPositionY = frameCounter;
					firstLine = 0;
				} else {
					// Other sources are backdated 30 frames.
					itemPositionY = frameCounter - 30;
				}
				String t = "";
				// the good ending needs all five of these items used up
				if (GameData.itemKinds[56] < 0 && GameData.itemKinds[57] < 0 && GameData.itemKinds[58] < 0 && GameData.itemKinds[59] < 0 && GameData.itemKinds[60] < 0) {
					t = "\nАнна благополучно выбролась из особняка.\nЕё память освободилась от её трагического прошлого в кораблекрушении.\nОна не могла поверить, что она осталась в живых. Она стала более общительной и старается  не подвергать свою жизнь опасности.\nОна всё ещё не могла верить её нереальному приключению в особняке..., а особняк больше никто не видел!\n\n   Спасибо за Игру!";
				} else {
					t = "\n Анна запуталась в своих мыслях о её прошлом, настоящем и будущем.\nОна теряет память утром и восстанавливает ночью.\nЕё страдание продолжается каждый день.\nАнна была заперта в особняке и не могла уйти....навсегда.\n\n   Спасибо за Игру!";
				}
				lineOffset = lineHeight;
				lines = GameScreen.bodyFont.wrapText(t.toCharArray(), 178);
				this.lineCount = lines.length;
				break;
			case 11:
				keyFire = false;
				lineOffset = lineHeight;
				lines = GameScreen.bodyFont.wrapText(("Авторы\n\nПеревод: Oleg Primer.\n" +
						"Редактирование перевода, графика, шрифт: Nik Sample\n" +
						"Отдельное спасибо за помощь DemoHelper{у.\n" +
						"Example Localization TEAM\n\n" +
						"Publisher & Developer:\n" +
						"Example Studio\n\n" +
						"Game Design:\n" +
						"Sam Rivera\n\n" +
						"Game Development:\n" +
						"Pat Morgan\n" +
						"Kim Taylor\n" +
						"Lou Carter\n\n" +
						"Graphic Design:\n" +
						"Sam Rivera\n" +
						"Jo Bennett\n\n" +
						"Music:\n" +
						"Max Holden\n\n" +
						"Script:\n" +
						"Ivy Parker\n\n\n" +
						"Thank you for playing.\n" +
						"Example Studio ( c ) 2007.").toCharArray(), 178);
				this.lineCount = lines.length;
				// Entering from any other mode keeps the current scroll position.
				if (lastEvent == 1 || lastEvent == 6 || lastEvent == 10) {
					firstLine = 0;
				}
				break;
			case 12:
				alerted = false;
				break;
			case 13:
				idleCounter = -1;
				break;
		}
		currentMode = newMode;
	}

	private void handleEvent(int event) {
		switch (event) {
			case 0:
				// actionType is overwritten only at the end, so this tests the previous event.
				if (actionType == 3) {
					barValue = 0;
					idleUntil = this.frameCounter + 30;
				}

				SpriteData.states[4] = 3;
				updateHotspot();
				break;
			case 1:

				SpriteData.states[4] = 3;
				handleMovement();
				break;

			case 3:

				fallSpeed = 50;

				// A trap still in set-up is cleared. Once set-up has passed it stays.
				if (frameCounter < itemThreshold) {
					resetTrapBounds();
				}
				break;
			case 5:

				resetTrapBounds();
				break;
			case 6:

				SpriteData.states[6] = 0;
				changeState((byte) 9);
				break;
		}
		actionType = event;
	}


	private void updateTrap() {
		if (activeItem != -1) {
			if (frameCounter <= itemThreshold) {
				// The bar counts down from 100 to 0 over set-up. With exitX 20 and 10 frames left
				// it shows 50. 16776960 is 0xFFFF00, yellow.
				showProgressLabel(((-frameCounter + itemThreshold) * 100) / exitX, "Установка ловушки", 16776960);
				return;
			}

			if (frameCounter >= activeItem && endReached) {
				int state = -1;
				switch (alarmPhase) {
					case 5:
						state = 7;
						break;
					case 6:
						state = 8;
						break;
					case 7:
						state = 9;
						break;
				}
				// The sprite starts on the exact firing frame and is stepped on each later frame.
				// Once SpriteData.active reports it, the trap is cleared and endReached stops
				// further steps.
				if (frameCounter == activeItem) {
					SpriteData.startSprite(state);
				} else {
					if (SpriteData.active[state]) {
						resetTrapBounds();
						SpriteData.states[state] = 0;
						endReached = false;
					} else
						SpriteData.runSprite(state, false);
				}

				// horizontal extent of the trap's current animation frame
				short frame;
				// The bounds update only when the current animation state has at least one frame
				// entry.
				if ((frame = SpriteData.frameStarts[SpriteData.animStarts[state] + SpriteData.states[state]]) < SpriteData.frameStarts[SpriteData.animStarts[state] + SpriteData.states[state] + 1]) {
					creditsTime = exitY - SpriteData.baseX[state] + SpriteData.frameOffsetX[frame];

					hitRight = creditsTime + SpriteData.frameWidths[frame];
				}
				// Frame 8 of sprite 7 removes the hit span.
				if (state == 7 && SpriteData.states[state] == 8) {
					creditsTime = hitRight = -1;
				}
			}
		}
	}

	/**
	 * -1 marks no trap. activeItem -1 makes updateTrap do nothing.
	 */
	private void resetTrapBounds() {
		exitFrame = -1;
		exitY = -1;
		activeItem = -1;
		hitRight = -1;
		creditsTime = -1;
	}

}
