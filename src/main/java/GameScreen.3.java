public final class GameScreen implements Screen {
	public static BitmapFont config;
	public static BitmapFont bodyFont;

	private static boolean debug = false;
	private static final int lineHeight;
	/** Number of text lines visible at once. */
	private static final int LIMIT;

	private static int musicCounter;

	private boolean centerPressed;
	private boolean dirty;
	private boolean armed;
	private boolean cancelPressed;
	private boolean flagF;
	private boolean active;

	private byte difficulty;
	private byte roomIndex;

	private static int bonus;
	private int targetX;
	private int chainIndex;
	private int targetDeadline;
	private int progress;
	private int startFrame;
	private int[] slots;
	private static byte[] frameBytes = null;
	private byte[] dialogBytes;
	private int animCounter;
	private static byte[] enemyStates = new byte[3];
	private static int[] bounds = new int[3];
	private static boolean canSave = true;
	private int hits;
	private String caption;
	private String caption2;
	private int sticks;
	private String[] lines;
	private int chapter;
	private int lineCount;

	private int deadline2;
	private int firstLine;

	/**
	 * Handles one input frame of the story screen: scroll the text, leave the screen, or page
	 * through the book entries.
	 */
	private void advanceStory() {
		if (dirty) {
			if (firstLine > 0) {
				--firstLine;
			}
		} else if (armed) {
			// Scrolling down stops once the last LIMIT lines are visible; with LIMIT lines or
			// fewer, firstLine stays at 0.
			if (firstLine < lineCount - LIMIT) {
				++firstLine;
			}
		}
		if (centerPressed || active) {
			// The exit input is ignored until animCounter passes 65.
			if (animCounter > 65) {
				deadline2 = -1;
				// canSave is static, so the "collect five riddle parts" message and state 13 come
				// at most once per run; after that, exit always goes to state 1.
				if (canSave) {
					if (GameData.itemKinds[56] < 0 || GameData.itemKinds[57] < 0 || GameData.itemKinds[58] < 0 || GameData.itemKinds[59] < 0 || GameData.itemKinds[60] < 0) {
						showMessage("Соберите 5 частей загадки, чтобы решить Загадку о Судне. Посмотрите Регистрационную Книгу, там все найденные вами части загадки.", -1);
						canSave = false;
						changeState((byte) 13);
					} else {
						changeState((byte) 1);
					}
				} else {
					changeState((byte) 1);
				}
			}
		}

		// Page forward or back through the found book entries
		if (dialogBytes[chainIndex] == (byte) 20) {
			if (cancelPressed && chapter < 4) {
				++chapter;
				// A page is shown only while its itemKinds value is negative: 20 for chapter 1, 43
				// for 2, 48 for 3, and for 4 any of 56..60. Otherwise chapter moves on to the next
				// page that applies.
				switch (chapter) {
					case 2 :
						if (GameData.itemKinds[43] < 0) {
							caption2 = "РЕГИСТР. КНИГА";
							deadline2 = -1;
							lines = bodyFont.wrapText(
									"23 декабря 1895\nПогода: Ветренная/ 29} \nНочью сильный юго-западный ветер. Необходимо взять это во внимание, выбирая место, чтобы бросить якорь.".toCharArray(),
									178 - SpriteData.metrics[5]);
						} else if (GameData.itemKinds[48] < 0) {
							caption2 = "РЕГИСТР. КНИГА";
							deadline2 = -1;
							lines = bodyFont.wrapText(
									"24 декабря 1895\nПогода: Сильная облачность/ 14} \nКанун рождества был серый и неясный. Скорости судна снизилась до 4 узлов или даже ниже. Море всё ещё бушует. Повар подготовил большой Рождественский обед мне и другим пассажирам. "
											.toCharArray(),
									178 - SpriteData.metrics[5]);
							++chapter;
						} else {
							if (GameData.itemKinds[56] >= 0 && GameData.itemKinds[57] >= 0 && GameData.itemKinds[58] >= 0 && GameData.itemKinds[59] >= 0 && GameData.itemKinds[60] >= 0) {
								// With all five riddle parts present there is no page 4, so
								// chapter steps back and lines keep the page already shown.
								--chapter;
							} else {
								caption2 = "ЗАГАДКА СУДНА";
								loadHint("Соберите 5 частей загадки, чтобы решить Загадку о Судне.");
								chapter += 2;
							}
						}
						break;
					case 3 :
						if (GameData.itemKinds[48] < 0) {
							caption2 = "РЕГИСТР. КНИГА";
							deadline2 = -1;
							lines = bodyFont.wrapText(
									"24 декабря 1895\nПогода: Сильная облачность/ 14} \nКанун рождества был серый и неясный. Скорости судна снизилась до 4 узлов или даже ниже. Море всё ещё бушует. Повар подготовил большой Рождественский обед мне и другим пассажирам. "
											.toCharArray(),
									178 - SpriteData.metrics[5]);
						} else if (GameData.itemKinds[56] >= 0 && GameData.itemKinds[57] >= 0 && GameData.itemKinds[58] >= 0 && GameData.itemKinds[59] >= 0 && GameData.itemKinds[60] >= 0) {
							--chapter;
						} else {
							caption2 = "ЗАГАДКА СУДНА";
							loadHint("Соберите 5 частей загадки, чтобы решить Загадку о Судне.");
							++chapter;
						}
						break;
					case 4 :
						if (GameData.itemKinds[56] >= 0 && GameData.itemKinds[57] >= 0 && GameData.itemKinds[58] >= 0 && GameData.itemKinds[59] >= 0 && GameData.itemKinds[60] >= 0) {
							--chapter;
						} else {
							caption2 = "ЗАГАДКА СУДНА";
							loadHint("Соберите 5 частей загадки, чтобы решить Загадку о Судне.");
						}
						break;
					default :
						break;
				}
				// Every page change restarts the view at the first line of the new text.
				lineCount = lines.length;
				firstLine = 0;
				// Returning here stops the same frame from also paging back when flagF is set.
				return;
			}
			if (flagF) {
				// Chapter 4 cannot come up here, because it drops to 3 or lower before the switch.
				if (chapter > 1) {
					--chapter;
					switch (chapter) {
						case 1 :
							if (GameData.itemKinds[20] < 0) {
								caption2 = "ИСТОРИЯ";
								deadline2 = -1;
								lines = bodyFont.wrapText(
										"Особняк принадлежит Браунам с 1850.\n Брауны также владеют фабрикой. Женщины в семье Браунов также работают на фабрике.\nБрауны любят путешествовать в Рождество."
												.toCharArray(),
										178 - SpriteData.metrics[5]);
							} else {
								++chapter;
							}
							break;
						case 2 :
							if (GameData.itemKinds[43] < 0) {
								caption2 = "РЕГИСТР. КНИГА";
								deadline2 = -1;
								lines = bodyFont.wrapText(
										"23 декабря 1895\nПогода: Ветренная/ 29} \nНочью сильный юго-западный ветер. Необходимо взять это во внимание, выбирая место, чтобы бросить якорь."
												.toCharArray(),
										178 - SpriteData.metrics[5]);
							} else {
								caption2 = "ИСТОРИЯ";
								deadline2 = -1;
								lines = bodyFont.wrapText(
										"Особняк принадлежит Браунам с 1850.\n Брауны также владеют фабрикой. Женщины в семье Браунов также работают на фабрике.\nБрауны любят путешествовать в Рождество."
												.toCharArray(),
										178 - SpriteData.metrics[5]);
								--chapter;
							}
							break;
						case 3 :
							if (GameData.itemKinds[48] < 0) {
								caption2 = "РЕГИСТР. КНИГА";
								deadline2 = -1;
								lines = bodyFont.wrapText(
										"24 декабря 1895\nПогода: Сильная облачность/ 14} \nКанун рождества был серый и неясный. Скорости судна снизилась до 4 узлов или даже ниже. Море всё ещё бушует. Повар подготовил большой Рождественский обед мне и другим пассажирам. "
												.toCharArray(),
										178 - SpriteData.metrics[5]);
							} else if (GameData.itemKinds[43] < 0) {
								caption2 = "РЕГИСТР. КНИГА";
								deadline2 = -1;
								lines = bodyFont.wrapText(
										"23 декабря 1895\nПогода: Ветренная/ 29} \nНочью сильный юго-западный ветер. Необходимо взять это во внимание, выбирая место, чтобы бросить якорь."
												.toCharArray(),
										178 - SpriteData.metrics[5]);
								--chapter;
							} else if (GameData.itemKinds[20] < 0) {
								caption2 = "ИСТОРИЯ";
								deadline2 = -1;
								lines = bodyFont.wrapText(
										"Особняк принадлежит Браунам с 1850.\n Брауны также владеют фабрикой. Женщины в семье Браунов также работают на фабрике.\nБрауны любят путешествовать в Рождество."
												.toCharArray(),
										178 - SpriteData.metrics[5]);
								chapter -= 2;
							} else {
								++chapter;
							}
							break;
						default :
							break;
					}
					lineCount = lines.length;
					firstLine = 0;
				}
			}
		}
	}

	private void updateCounters() {
		if (cancelPressed) {
			// The test runs before the step of 3, so the sum bonus + offset/20 never drops below
			// 1. In the same way, the flagF branch caps it at 125.
			if (bonus + GameData.shortBuffer5[GameData.shortCounters[difficulty] + GameData.byteState1] / 20 > 3) {
				bonus -= 3;
			}
		} else if (flagF) {
			if (bonus + (GameData.shortBuffer5[GameData.shortCounters[difficulty] + GameData.byteState2] + GameData.shortBuffer4[GameData.byteState2]) / 20 < 123) {
				bonus += 3;
			}
		}
		if (armed) {
			// The musicCounter window works the same way: the sum stays from 1 to 75.
			if (musicCounter + GameData.shortBuffer6[GameData.shortCounters[difficulty] + GameData.byteState3] > 3) {
				musicCounter -= 3;
			}
		} else if (dirty) {
			if (musicCounter + GameData.shortBuffer6[GameData.shortCounters[difficulty] + GameData.byteState4] + 5 < 73) {
				musicCounter += 3;
			}
		}
		if (centerPressed) {
			applyRoomOffsets();
		}
		if (active) {
			changeState((byte) 1);
		}
	}

	private void applyRoomOffsets() {
		// 63 and 38 are the midpoints of the 3..123 and 3..73 windows. For example, an offset of
		// 200 with targetX 40 gives bonus = 63 - 240/20 = 51, since integer division truncates.
		bonus = 63 - (GameData.shortBuffer5[GameData.shortCounters[difficulty] + roomIndex] + targetX) / 20;
		musicCounter = 38 - GameData.shortBuffer6[GameData.shortCounters[difficulty] + roomIndex];
	}

}
