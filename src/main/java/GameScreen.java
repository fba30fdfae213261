import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameScreen implements Screen
{
	public static BitmapFont config;
	public static BitmapFont bodyFont;
	private static final int lineHeight;
	private static int globalTimer;
	private static int keyState;
	private static boolean soundOn;
	private boolean paused;
	private boolean menuOpen;
	private boolean inventoryOpen;
	private boolean mapOpen;
	private boolean dialogOpen;
	private boolean textShown;
	private boolean centerPressed;
	private boolean leftPressed;
	private boolean rightPressed;
	private boolean upPressed;
	private static boolean downPressed = false;
	private int menuIndex;
	private int cursorY2;
	private int frameCounter;
	private int hits;
			public static byte currentMode = 1;	
	public static byte previousMode;
	private byte eventId;
	private byte[] script;
	private int deadline2;
	private int messageTimer;
	private int barValue;
	private static final int LIMIT;
	private boolean textScrolling;
	private String[] menuLines;
	private String[] lines;
	private int chapter;
	private String caption2;
	private int textX;
	private int textY;
	private int lineCount;
	private int textWidth;
	private int textHeight;
	private int firstLine;
	private int selectedLine;
	private int highlightIndex;
	private boolean busy;
	private int lineOffset;
	private int animCounter;
	private static int shakeX;
	private static int shakeY;
	private boolean fresh;
	private int fadeLevel;
	private boolean fading;
	private int phase;
	private int deadline;
	private static String roomCode;
	private static int roomChecksum;
	private static byte[] frameBytes = null;
	private static int[] frameOffsets = null;
	private static boolean[] hitFlags = new boolean[3];
	private static int[] enemyX = new int[3];
	private static byte[] enemyStates = new byte[3];
	private static boolean enabled;
	private static boolean firstEncounter;
	private static int attempts;
	private static int[] enemyY = new int[3];
	private static int[] enemyTimers = new int[3];
	private static boolean[] enemyVisible = new boolean[3];
	private static int[] bounds = new int[3];
	private static int enemyCount;
	private static int stepSize = 5;
	private int actionType;
	private boolean facingLeft2;
	private byte energy;
	private byte fallSpeed;
	private int idleUntil;
	private int targetX;
	private int targetY;
	private int playerX;
	private int playerY;
	private int walkFrame;
	private int walkSpeed;
	private byte roomIndex;
	private byte difficulty;
	private byte direction;
	private int actionX;
	private int actionY;
	private int animTick;
	private int animFrame;
	private int collisionIndex;
	private static int[] viewport = new int[4];
	private static int cursorX = -1;
	private static int cursorY = -1;
	private static int scrollX;
	private static int scrollY;
	private static boolean scrolling = false;
	private static byte alarmLevel;
	private static boolean alarmOn;
	private static int alarmTimer;
	private boolean endReached;
	private int outroTime;
	private int[] buttonIds;
	private int buttonCount;
	private static int[] effectX = new int[5];
	private static int[] effectY = new int[5];
	private static int[] gateLevels = new int[5];
	private static int[] gateCounts = new int[5];
	private static boolean showBearHint = true;
	private ScreenManager actor;
	/**
	 * Puts every field, static or not, back to the start of a new game. The static arrays outlive
	 * this instance, so they must be cleared here too.
	 */
	public final void startNewGame()
	{
		frameCounter = 0;
		difficulty = 0;
		roomIndex = 0;
		targetX = 60;
		targetY = 212;
		cursorY = 206;
		facingLeft2 = false;
		actionType = 0;
		idleUntil = -1;
		energy = 100;
		itemCount = 0;
		chapter = 1;
		caption2 = "\u0418\u0421\u0422\u041e\u0420\u0418\u042f";
		SpriteData.selectRoom(difficulty);
		// Number of entries this room owns in byteTable2. For example, entries 3 and 7 give 4, so
		// attempts + 3 = 7 and all six buttons get ids 0 to 5.
		attempts = GameData.byteTable2[roomIndex + 1] - GameData.byteTable2[roomIndex];

		for(int i = 0; i < 6; i++)
			buttonIds[i] = i < (attempts + 2 + 1) ? i : -1;

		updateScroll(true);
		layoutButtons();
		updateHotspot();

		animTick = 2;
		barValue = -1;
		activeItem = -1;
		deadline2 = -42;
		deadline = -42;
		chainIndex = 0;
		itemOffset = 0;
		chainOffset = 0;
		dropTimer = -1;
		blinkIndex = -1;
		alerted = false;
		firstEncounter = false;
		enabled = true;
		knockCount = 0;
		alarmLevel = 3;

		fresh = true;
		showBearHint = true;

		// -1 marks an unused script entry.
		for(int i = 0; i < script.length; i++)
			script[i] = -1;

		// byteSlots is cleared with the length of boolFlags, so it must be at least that long.
		for(int i = 0; i < GameData.boolFlags.length; i++)
		{
			GameData.boolFlags[i] = false;
			GameData.byteSlots[i] = 0;
		}

		for(int i = 0; i < 30; i++)
			dialogBytes[i] = -1;

		int count = GameData.itemKinds.length;

		// Clears every sign so that a restart does not carry negated kinds over. A stored -128
		// becomes 128 here and casts back to -128.
		for(int i = 0; i < count; i++)
			GameData.itemKinds[i] = (byte)abs(GameData.itemKinds[i]);

		// Puts items 18 and 19 into slots 0 and 1 and negates their kinds, marking them as the two
		// items the game starts with.
		for(byte i = 0; i < 2; i++)
		{
			byte item = (byte)(i != 0 ? 19 : 18);

			dialogBytes[itemCount] = item;
			itemCount++;
			GameData.itemKinds[item] = (byte)(-GameData.itemKinds[item]);
		}

		// Only indices 39 to 43 and 46 to 49 start true.
		for(int i = 0; i < GameData.boolBuffer.length; i++)
			if((i >= 39 && i <= 43) || (i >= 46 && i <= 49))
				GameData.boolBuffer[i] = true;
			else
				GameData.boolBuffer[i] = false;

		for(int i = 0; i < GameData.intSlots.length; i++)
			GameData.intSlots[i] = 0;

		// Restores the first resetBytes[difficulty] entries of the working copies from their
		// source tables and clears the matching byteTable3 entries.
		for(int i = 0; i < GameData.resetBytes[difficulty]; i++)
		{
			GameData.byteTable3[i] = 0;
			GameData.intBuffer3[i] = GameData.intBuffer[i];
			GameData.intBuffer4[i] = GameData.intBuffer2[i];
		}

		for(int i = 0; i < hitFlags.length; i++)
			hitFlags[i] = false;

		for(int i = 0; i < enemyStates.length; i++)
			enemyStates[i] = 0;

		for(int i = 0; i < GameData.boolBuffer2.length; i++)
			GameData.boolBuffer2[i] = true;

		for(int i = 0; i < effectX.length; i++)
			effectX[i] = -1;

		for(int i = 0; i < effectY.length; i++)
			effectY[i] = -1;

		for(int i = 0; i < gateLevels.length; i++)
			gateLevels[i] = -1;

		for(int i = 0; i < gateCounts.length; i++)
			gateCounts[i] = -1;

		effectsDone = false;
		gameLost = false;
		currentMode = 0;
		phase = 1;
		// Encodes difficulty and room: difficulty 0, room 0 gives "R101", and difficulty 1, room 4
		// gives "R205".
		roomCode = (new StringBuffer()).append("R").append((difficulty + 1) * 100 + roomIndex + 1).toString();
		// The deadline falls 60 frames after the current frame.
		deadline = frameCounter + 60;

		int length = roomCode.length();

		// The glyph buffers are reallocated only when the code length changes, so a same-length
		// code reuses them.
		if(frameBytes == null || frameBytes.length != length)
		{
			frameBytes = new byte[length];
			frameOffsets = new int[length];
		}

		roomChecksum = SpriteData.buildText(SpriteData.glyphSheet, SpriteData.glyphWidths, roomCode, frameBytes, frameOffsets);
		centerPressed = false;
		lines = bodyFont.wrapText("<\n><\n><\n><\n><\n>\u0427\u0435\u043b\u043e\u0432\u0435\u0447\u0435\u0441\u043a\u0438\u0439 \u0440\u0430\u0437\u0443\u043c \u043d\u0435\u043e\u0433\u0440\u0430\u043d\u0438\u0447\u0435\u043d. \u0412\u0441\u043f\u043e\u043c\u0438\u043d\u0430\u0442\u044c \u043f\u0440\u043e\u0448\u043b\u043e\u0435 \u0432\u0441\u0435\u0433\u0434\u0430 \u0442\u0440\u0443\u0434\u043d\u043e, \u043f\u043e\u043a\u0430 \u0432 \u043d\u0451\u043c \u0435\u0441\u0442\u044c, \u0447\u0442\u043e-\u0442\u043e \u0442\u0440\u0430\u0433\u0438\u0447\u0435\u0441\u043a\u043e\u0435 - \u0433\u043e\u0442\u043e\u0432\u043e\u0435 \u043f\u0440\u0435\u0441\u043b\u0435\u0434\u043e\u0432\u0430\u0442\u044c \u0432\u0430\u0441. \u0412\u0441\u0435 \u0432\u0430\u0448\u0438 \u0432\u043e\u0441\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u044f \u0438\u0437 \u043f\u0440\u043e\u0448\u043b\u043e\u0433\u043e \u044d\u0442\u043e \u0442\u043e, \u0447\u0435\u043c \u0432\u044b \u044f\u0432\u043b\u044f\u0435\u0442\u0435\u0441\u044c \u0441\u0435\u0433\u043e\u0434\u043d\u044f, \u043d\u043e \u0432\u044b \u0440\u0435\u0434\u043a\u043e \u0437\u0430\u043c\u0435\u0447\u0430\u0435\u0442\u0435 \u044d\u0442\u043e. 1910 \u0433\u043e\u0434, \u0410\u043d\u0433\u043b\u0438\u044f....\u0421\u043b\u0443\u0447\u0438\u043b\u0441\u044f \u043a\u043e\u0448\u043c\u0430\u0440. \u0412 \u043e\u0434\u043d\u0443 \u0438\u0437 \u043d\u043e\u0447\u0435\u0439 \u0410\u043d\u043d\u0430 \u043f\u0440\u043e\u0431\u0443\u0434\u0438\u043b\u0430\u0441\u044c \u0438 \u043e\u0431\u043d\u0430\u0440\u0443\u0436\u0438\u043b\u0430, \u0447\u0442\u043e \u043d\u0430\u0445\u043e\u0434\u0438\u0442\u0441\u044f \u0432 \u043e\u0441\u043e\u0431\u043d\u044f\u043a\u0435 \u0441 \u0443\u0436\u0430\u0441\u043d\u044b\u043c\u0438 \u043f\u0440\u0438\u0437\u0440\u0430\u043a\u0430\u043c\u0438 \u0438 \u0437\u043b\u044b\u043c\u0438  \u0434\u0443\u0445\u0430\u043c\u0438, \u043a\u043e\u0442\u043e\u0440\u044b\u0435 \u043f\u0440\u0435\u0441\u043b\u0435\u0434\u0443\u044e\u0442 \u0435\u0451.".toCharArray(), 176 - SpriteData.sizeTable[6]);
		lineCount = lines.length;
		firstLine = 0;
		lineOffset = lineHeight;
		collisionIndex = -1;
		SpriteData.flags[36] = 0;
		allKeysHeld = true;
		// Treats the animation as having started two frames earlier.
		animStartFrame = frameCounter - 2;
		dragging = false;
		exiting = false;
		hits = 0;
		cursorY2 = 0;
		hasBonus = false;
	}

	private int[] slots;
	private int baseTick;
	private int startFrame;
	private int attackStartFrame;
	private int animStartFrame;

	private String caption;

	// Writes the game state into record 1 of the "DT2_" store
		private void saveState()
	{
		try {
			if (!SaveStore.exists("DT2_")) {
				SaveStore.create("DT2_");
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			dos.writeInt(targetX);
			dos.writeInt(targetY);
			dos.writeByte(energy);
			dos.writeByte(roomIndex);
			dos.writeByte(difficulty);
			dos.writeBoolean(facingLeft2);
			dos.writeInt(frameCounter);
			dos.writeInt(collisionIndex);

			dos.writeBoolean(enabled);
			dos.writeByte(knockCount);
			dos.writeBoolean(hasBonus);

			for (int i = 0; i < GameData.itemKinds.length; i++)
				dos.writeByte(GameData.itemKinds[i]);


			for (int i = 0; i < dialogBytes.length; i++) {
				dos.writeByte(dialogBytes[i]);
			}

			for (int i = 0; i < GameData.boolBuffer.length; i++) {
				dos.writeBoolean(GameData.boolBuffer[i]);
			}

			// A byte counter limits script to 127 entries; a longer array would make this loop
			// never end.
			for (byte i = 0; i < script.length; i++)
				dos.writeByte(script[i]);

			for (int i = 0; i < GameData.intSlots.length; i++) {
				dos.writeInt(GameData.intSlots[i]);
			}

			for (int i = 0; i < GameData.boolFlags.length; i++) {
				dos.writeBoolean(GameData.boolFlags[i]);
			}

			for (int i = 0; i < GameData.byteSlots.length; i++) {
				dos.writeByte(GameData.byteSlots[i]);
			}

			for (int i = 0; i < GameData.boolBuffer2.length; i++) {
				dos.writeBoolean(GameData.boolBuffer2[i]);
			}

			for (int i = 0; i < effectX.length; i++) {
				dos.writeInt(effectX[i]);
			}

			for (int i = 0; i < effectY.length; i++) {
				dos.writeInt(effectY[i]);
			}


			for (int i = 0; i < gateLevels.length; i++) {
				dos.writeInt(gateLevels[i]);
			}

			for (int i = 0; i < gateCounts.length; i++) {
				dos.writeInt(gateCounts[i]);
			}

			dos.writeBoolean(effectsDone);
			dos.writeBoolean(gameLost);

			// The first save adds the record; later saves overwrite record 1, the id that
			// loadState reads.
			if (SaveStore.recordCount("DT2_") == 0) {
				SaveStore.addRecord("DT2_", bos.toByteArray());
			} else {
				SaveStore.setRecord("DT2_", 1, bos.toByteArray());
			}
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Restores what saveState wrote, then rebuilds the runtime state that is not saved.
	 * alarmLevel, showBearHint, enemy state, buttons and timers are reset here rather than read.
	 */
	public final void loadState() {
		itemCount = 0;
		ByteArrayInputStream bis = new ByteArrayInputStream(SaveStore.getRecord("DT2_", 1));
		DataInputStream dis = new DataInputStream(bis);

		try {
			targetX = dis.readInt();
			targetY = dis.readInt();
			energy = dis.readByte();
			roomIndex = dis.readByte();
			difficulty = dis.readByte();
			facingLeft2 = dis.readBoolean();
			frameCounter = dis.readInt();
			collisionIndex = dis.readInt();
			enabled = dis.readBoolean();
			knockCount = dis.readByte();
			hasBonus = dis.readBoolean();
			alarmLevel = 3;

			for (int i = 0; i < GameData.itemKinds.length; i++) {
				GameData.itemKinds[i] = dis.readByte();
			}

			// A slot of -1 is empty, so itemCount becomes the number of used slots. startNewGame
			// keeps this by writing -1 into all 30 slots before adding items.
			for (int i = 0; i < dialogBytes.length; i++) {
				dialogBytes[i] = dis.readByte();
				if (dialogBytes[i] != -1) {
					itemCount++;
				}
			}

			for (int i = 0; i < GameData.boolBuffer.length; i++) {
				GameData.boolBuffer[i] = dis.readBoolean();
			}

			for (byte i = 0; i < script.length; i++)
				script[i] = dis.readByte();

			for (int i = 0; i < GameData.intSlots.length; i++) {
				GameData.intSlots[i] = dis.readInt();
			}

			for (int i = 0; i < GameData.boolFlags.length; i++) {
				GameData.boolFlags[i] = dis.readBoolean();
			}

			for (int i = 0; i < GameData.byteSlots.length; i++) {
				GameData.byteSlots[i] = dis.readByte();
			}

			for (int i = 0; i < GameData.boolBuffer2.length; i++) {
				GameData.boolBuffer2[i] = dis.readBoolean();
			}

			for (int i = 0; i < effectX.length; i++) {
				effectX[i] = dis.readInt();
			}

			for (int i = 0; i < effectY.length; i++) {
				effectY[i] = dis.readInt();
			}

			for (int i = 0; i < gateLevels.length; i++) {
				gateLevels[i] = dis.readInt();
			}

			for (int i = 0; i < gateCounts.length; i++) {
				gateCounts[i] = dis.readInt();
			}

			effectsDone = dis.readBoolean();
			gameLost = dis.readBoolean();
			showBearHint = true;

			// Runs only when every field was read. After an IOException the rest of the method
			// still runs on whatever fields were read before the failure.
			changeState((byte)1);
		}
		catch (IOException e) {
			System.err.println("Load Game Exception");
			e.printStackTrace();
		}

		SpriteData.selectRoom(difficulty);
		// Walks this difficulty's rows from rowCounts[difficulty] up to rowCounts[difficulty + 1],
		// with i counting from 0. A row whose boolBuffer2 flag is true gets 0, otherwise 5.
		for (int i = 0, j = GameData.rowCounts[difficulty]; j < GameData.rowCounts[difficulty + 1]; j++, i++) {
			if (GameData.boolBuffer2[GameData.rowCounts[difficulty] + i])
				GameData.byteTable3[i] = 0;
			else
				GameData.byteTable3[i] = 5;
		}

		for (int i = 0; i < 3; i++) {
			hitFlags[i] = false;
		}

		for (int i = 0; i < 3; i++) {
			enemyStates[i] = 0;
		}

		if (difficulty == 1) {
			resetRoomState();
		}

		if (GameData.intSlots[4] == 1) {
			// The attack start is placed offsets[20] - 1 frames before frame 0.
			attackStartFrame = -(SpriteData.offsets[20] - 1);
		}

		attempts = GameData.byteTable2[roomIndex + 1] - GameData.byteTable2[roomIndex];
		for (int i = 0; i < 5; i++) {
			buttonIds[i] = i < attempts + 2 ? i : -1;
		}

		updateScroll(true);
		layoutButtons();
		updateHotspot();

		roomCode = (new StringBuffer()).append("R").append((difficulty + 1) * 100 + roomIndex + 1).toString();
		phase = 2;
		deadline = frameCounter + 60;
		// Sets deadline2 to a frame that has already passed.
		deadline2 = frameCounter - 1;
		busy = false;
		actionType = 0;
		idleUntil = -1;
		fallSpeed = 100;
		barValue = -1;
		chainIndex = 0;
		itemOffset = 0;
		chainOffset = 0;
		itemThreshold = -1;
		activeItem = -1;
		firstEncounter = false;
		cursorY = 206;
		fresh = false;

		for (int i = 0; i < bounds.length; i++) {
			bounds[i] = 0;
		}

		for (int i = 0; i < slots.length; i++) {
			slots[i] = -1;
		}

		chapter = 1;
		caption2 = "\u0418\u0421\u0422\u041e\u0420\u0418\u042f";
		SpriteData.flags[36] = 0;

		// True only when kinds 56 to 60 are all positive. A negated or zero kind in any of them
		// clears the flag.
		if(GameData.itemKinds[56] > 0 &&
				GameData.itemKinds[57] > 0 &&
				GameData.itemKinds[58] > 0 &&
				GameData.itemKinds[59] > 0 &&
				GameData.itemKinds[60] > 0)
		{
			allKeysHeld = true;
		}
		else
		{
			allKeysHeld = false;
		}


		animStartFrame = frameCounter - 2;
		dragging = false;
		exiting = false;
		cursorY2 = 0;
	}



	/**
	 * Builds the fonts before any instance exists, because lineHeight and LIMIT are final and
	 * derived from the small font.
	 */
	static
	{
		config = new BitmapFont((short)3, SpriteData.glyphSheet, (byte)35, SpriteData.glyphWidths);
		BitmapFont smallFont = new BitmapFont((short)2, SpriteData.smallSheet, (byte)17, SpriteData.smallWidths);
		bodyFont = smallFont;
		BitmapFont sameFont = smallFont;
		// LIMIT is the number of text lines that fit in 130 pixels. A baseOffset of 10 gives 13,
		// and a baseOffset of 0 would throw during class initialisation.
		lineHeight = smallFont.baseOffset;
		LIMIT = 130 / lineHeight;
	}


	public GameScreen(ScreenManager screenManager)
	{
		// These array sizes are part of the save format. Changing script (15), dialogBytes (30) or
		// the GameData arrays changes the record layout.
		slots = new int[3];
		eventId = -1;
		script = new byte[15];
		deadline2 = -42;
		barValue = -1;
		highlightIndex = -1;
		animCounter = 0;
		deadline = -42;
		dialogBytes = new byte[30];
		panelState = -1;
		activeItem = -1;
		endReached = true;
		buttonIds = new int[6];

		dragging = false;
		exiting = false;
		hasBonus = false;

		this.actor = screenManager;
		GameData.init();
		SpriteData.setState(-1, true);
		SpriteData.reset();
	}






	public static int min(int i, int j)
	{
		if(i > j)
			return j;
		else
			return i;
	}

	private static int max(int i, int j)
	{
		if(i < j)
			return j;
		else
			return i;
	}

	private static int abs(int i)
	{
		if(i < 0)
			return -i;
		else
			return i;
	}

	/**
	 * Mode 2 is reset to 0 whenever this screen is shown; other modes are left unchanged.
	 */
	public final void onShow()
{
	switch(actor.mode)
	{
		case 2:
			actor.mode = 0;
			break;
		default:
			break;
	}
}

	/**
	 * Stops all sound before switching to state 7.
	 */
	public final void update()
	{
		SoundManager.stopAll();
		dragging = true;

		changeState((byte)7);
	}

	public final void onHide()
	{
	}

	private byte[] dialogBytes;
	private int itemCount;
	private int chainIndex;
	private int chainOffset;
	private int itemOffset;
	private byte knockCount;
	private int comboCount;
	private int style;

	private byte panelState;
	private int lastMarkerX;
	private int pulseY;
	private int hintIndex;
	private String[] hintLines;
	private int hitX;
	private int hitY;
	private int dropTimer;
	private boolean blinking;
	private int animTicks;
	private int blinkIndex;
	private boolean alerted;
	private int alarmPhase;
	private int activeItem;

	private int itemThreshold;
	private int exitX;
	private int exitY;
	private int exitFrame;
	private int introTime;



	private static boolean effectsDone;
	private static boolean gameLost;

	private boolean dragging;
	private boolean exiting;


	private boolean hasBonus;

	private static boolean allKeysHeld = true;

	/**
	 * 25 samples of a decaying oscillation, starting at 100 and ending at 5.
	 */
	private final int waveTable[] = {
			100, 94, 77, 51, 22, -5, -26, -38,
			-40, -32, -18, -1, 15, 26, 30, 27,
			17, 4, -9, -19, -25, -24, -17, -7, 5
	};

}
