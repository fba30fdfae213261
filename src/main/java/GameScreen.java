/*
 * Runs the in-game screen. tick() advances one frame of a state machine selected by the static
 * currentMode (0 intro text, 1 play, 3 floor transition, 4 text panel, 5 floor map, 6 scripted
 * scene, 7 pause menu, 9 continue or quit, 10 ending, 11 credits, 12 timed message, 13 message
 * waiting for center), and draw() renders the same mode. onKeyPressed and onKeyReleased only set
 * input flags, which tick, updateFrame and the scene steps read and clear. In play, updateFrame
 * moves the player through handleMovement, whose tile probes feed doors, search and item use, and
 * then runs traps, enemies and the girl; scenes drive that same update with scripted flags.
 * Progress lives in these fields and in the shared GameData and SpriteData tables, which saveState
 * and loadState write and read in one fixed order, while changeState performs every mode switch
 * with its exit and entry actions.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameScreen implements Screen
{
	/**
	 * Built once in the static initializer, before any instance exists. titleFont draws the room
	 * code and the one-letter headings of the map, confirm, ending and credits screens. bodyFont
	 * wraps and draws every other text block, so its cellHeight fixes lineHeight and
	 * VISIBLE_LINES.
	 */
	public static BitmapFont titleFont;
	public static BitmapFont bodyFont;
	/**
	 * Pixel pitch between rows of bodyFont text. The scrolling code also uses it as the range of
	 * lineOffset: a row starts lineHeight pixels low and moves up until lineOffset reaches 0, then
	 * firstLine advances and lineOffset is set back to lineHeight.
	 */
	private static final int lineHeight;
	/**
	 * Left x of the first lower-row and upper-row background tiles. For a non-negative cameraX,
	 * -cameraX % w - w lies between -2w + 1 and -w, so the first tile always starts at least one
	 * tile width left of the screen and drawStripes can tile rightward to 240 without a gap.
	 */
	private static int upperStripeX;
	private static int lowerStripeX;
	/**
	 * Parity of cameraX / imageWidths[14]. drawStripes flips it once per lower tile to move
	 * alternate tiles 1 px up or down, then restores it, so the pattern stays tied to the world
	 * position instead of changing from frame to frame.
	 */
	private static boolean bgFlip;
	/**
	 * Key flags written by onKeyPressed. The four direction flags stay set until onKeyReleased,
	 * while tick clears the soft keys, center and the three item keys at the end of every frame.
	 * Scripted scenes call clearFlags and then set the flags they want, so a scene replaces the
	 * player's own input.
	 */
	private boolean leftSoftPressed;
	private boolean rightSoftPressed;
	private boolean upPressed;
	private boolean downPressed;
	private boolean leftPressed;
	private boolean rightPressed;
	private boolean centerPressed;
	private boolean prevItemPressed;
	private boolean nextItemPressed;
	private boolean useItemPressed;
	/**
	 * Used in two ways. Mode 12 decrements it once per tick as a countdown, while mode 1, the
	 * intro handoff and the refused-save message store an absolute frame in it that mode 1
	 * compares with frameCounter to hide the message.
	 */
	private int messageTimer;
	/**
	 * Ticks spent in mode 13. A center press only closes the message once more than 10 ticks have
	 * passed, so presses in the first 10 ticks are ignored.
	 */
	private int messageFrames;
	/**
	 * The game clock. Only modes 0, 1, 3 and 6 and the ending and credits helpers advance it, so
	 * the hint, title, invulnerability and trap timers, all stored as absolute frames, stand still
	 * during the pause menu, the map, text panels and messages. It is saved, so those absolute
	 * frames stay consistent after loading.
	 */
	private int frameCounter;
	/**
	 * Counts mode-0 ticks from startNewGame; the intro music starts on the tenth.
	 */
	private int introFrames;
			/**
			 * Static, so it outlives the instance. changeState is the usual writer, startNewGame
			 * assigns 0 directly, and both tick and draw switch on it.
			 */
			public static byte currentMode = 1;	
	/**
	 * The mode that changeState most recently left. Mode 12 and the pause menu's resume entry
	 * return to it, and changeState reads it to pick start values: modes 3 and 4 skip their
	 * opening, and modes 10 and 11 keep their scroll, when it is 7.
	 */
	public static byte previousMode;
	/**
	 * Index of the running scripted scene. It selects the step handler in mode 6, the figure draw
	 * shows for the scene, and the slot of script that holds the scene's current step.
	 */
	private byte eventId;
	/**
	 * One step counter per scene. -1 means the scene has never started, which is what every door,
	 * tile and inventory trigger tests; startScene sets 0 and advanceScript adds one. The array is
	 * saved, so a finished scene does not play again after loading.
	 */
	private byte[] script;
	/**
	 * Last frame on which drawWorld shows the hint strip. Since the test is hintUntil >=
	 * frameCounter, values such as -42, -1 and frameCounter - 1 hide it.
	 */
	private int hintUntil;
	/**
	 * barValue is the width in pixels of the progress bar drawn at the top of drawWorld, out of a
	 * 100-pixel frame, and barColor its fill. A value of 0 or less hides the bar and lets the hint
	 * strip show; -1 is the usual no-bar value.
	 */
	private int barColor;
	private int barValue;
	/**
	 * Number of bodyFont rows that fit in a 130-pixel text area; the panels, message boxes and
	 * credits cap their row loops with it.
	 */
	private static final int VISIBLE_LINES;
	/**
	 * Set when the pause menu opens the settings screen, so that the next drawPauseMenu repaints
	 * the world once behind the menu and then clears the flag.
	 */
	private boolean refreshScreen;
	/**
	 * Wrapped lines of the current message, filled by showMessage and drawn by drawMessageBox.
	 */
	private String[] messageLines;
	/**
	 * The scrollable text shared by the intro, the item panel (mode 4), the help text, the ending
	 * and the credits. changeState drops it when mode 4 is left for anything but the pause menu,
	 * so a resumed panel keeps its page.
	 */
	private String[] lines;
	/**
	 * Page of the book panel, 1 to 4: the story page (item 20), the logbook pages (items 43 and
	 * 48) and the riddle page (items 56 to 60). advanceStory pages through it, skipping pages
	 * whose item is missing, and collectItem jumps to the page of a page item just picked up.
	 */
	private int chapter;
	/**
	 * Heading drawn in the title bar of the mode-4 panel; it is set next to the page text it
	 * belongs to.
	 */
	private String panelTitle;
	private int hintLineCount;
	private int messageLineCount;
	private int lineCount;
	private int hintFirstLine;
	private int lineCursor;
	/**
	 * Index of the top visible entry of lines. The scrolling code keeps it between 0 and lineCount
	 * - 1, and the ending and credits use reaching the end as their signal to move on.
	 */
	private int firstLine;
	/**
	 * Highlighted entry of the pause menu (0 to 2) or of the continue/quit screen (0 or 1);
	 * changeState resets it to 0 on entering either.
	 */
	private int menuSelection;
	/**
	 * Image shown at the right of the message box, or -1 for none. It also narrows the wrap width
	 * in showMessage and sets a minimum box height in drawMessageBox.
	 */
	private int messageImage;
	/**
	 * While true, modes 1 and 6 draw the message box over the world. Mode 12, mode 13, mode 1's
	 * end-frame check and many scene steps clear it.
	 */
	private boolean showingMessage;
	/**
	 * Extra pixel offset added to every text row while the intro, ending and credits creep upward;
	 * it runs from lineHeight down to 0.
	 */
	private int lineOffset;
	/**
	 * Half height of the opening mode-4 panel. draw writes it from startFrame * 20 and
	 * advanceStory reads it, so the panel only accepts the close input after it has been drawn
	 * fully open.
	 */
	private int panelHeight;
	/**
	 * Static scroll of the floor map in map pixels. centerFloorMap sets it around the player and
	 * updateFloorMap nudges it in steps of 3.
	 */
	private static int mapScrollX;
	private static int mapScrollY;
	/**
	 * True only in a new game: the first door the player passes shows the save hint and clears it.
	 * loadState sets it false.
	 */
	private boolean showSaveHint;
	/**
	 * One-shot full-screen flash. requestFlash stores the colour and sets flashPending; the next
	 * drawWorld consumes it, fills the whole screen and draws nothing else that frame.
	 */
	private int flashColor;
	private boolean flashPending;
	/**
	 * 1 plays the wave-in title built from the glyph buffers, chosen on a room's first visit and
	 * at the start of a new game; 2 draws roomCode plainly.
	 */
	private int roomTitleStyle;
	/**
	 * Last frame on which the room title shows. Scenes and message modes set it to -1 to hide the
	 * title, and roomTitlePending restores it 60 frames ahead once play resumes.
	 */
	private int roomTitleUntil;
	/**
	 * Room label built from floor and roomIndex, such as R101. roomCodeAdvances and roomCodeAtlasX
	 * hold per-character advances and atlas positions for drawGlyphs, and roomCodeWidth the total
	 * width, all filled by SpriteData.buildText.
	 */
	private static String roomCode;
	private static int roomCodeWidth;
	private static byte[] roomCodeAdvances = null;
	private static int[] roomCodeAtlasX = null;
	/**
	 * Per-room enemy slots, indexed by the enemy's position within its room (0 to 2). Only floor 1
	 * uses sleeping enemies: updateEnemies skips a slot there until its enemyAwake entry is true.
	 */
	private static boolean[] enemyAwake = new boolean[3];
	/**
	 * How far each floor-1 enemy has played its wake-up animation (animation 0); updateFrame
	 * counts it up to frameSpan - 1, after which the enemy acts.
	 */
	private static int[] wakeFrames = new int[3];
	/**
	 * Set by resetRoomState to 1 or 2 for each enemy of a floor-1 room. Only value 2 lets
	 * updateFrame wake the enemy when the player comes near.
	 */
	private static byte[] wakeModes = new byte[3];
	/**
	 * True until an enemy first holds the player in floor 2, room 0; updateEnemies then shows the
	 * trap message once. Saved with the game.
	 */
	private static boolean showTrapMessage;
	/**
	 * Set by updateEnemies when a wandering or chasing enemy comes within 80 px of the player, and
	 * cleared at every door.
	 */
	private static boolean firstEncounter;
	/**
	 * Number of enemies in the current room, the gap between roomEntityStarts[roomIndex + 1] and
	 * roomEntityStarts[roomIndex]. drawOrder and getObjectY use it as the player's id, so ids
	 * below it are enemies.
	 */
	private static int enemyCount;
	/**
	 * Point each enemy slot walks toward; updateEnemies picks a new one when the enemy reaches it
	 * or switches state.
	 */
	private static int[] enemyTargetX = new int[3];
	private static int[] enemyTargetY = new int[3];
	/**
	 * Facing of each enemy slot, set from the sign of its last horizontal move and used for
	 * drawing, the wake box and the trap hit offsets.
	 */
	private static boolean[] facingLeft = new boolean[3];
	/**
	 * Frame within each enemy's current animation; reset on state changes and wrapped by
	 * updateEnemies at the animation's length.
	 */
	private static int[] enemyFrame = new int[3];
	private static int defeatTime;
	/**
	 * Static and never reset: the first changeState into mode 6 raises it from 5 to 6 for the rest
	 * of the process. That speeds up handleMovement and shortens the floor-transition walk from
	 * 240 / 5 = 48 to 240 / 6 = 40 frames.
	 */
	private static int walkStep = 5;
	/**
	 * Player action: 0 standing, 1 walking, 2 setting a trap, 3 held by an enemy, 5 dying, 6 dead.
	 * changeAction is the usual way to switch it, and updateFrame runs one branch per value each
	 * frame.
	 */
	private int actionType;
	private boolean playerFacingLeft;
	/**
	 * Player health, 0 to 100 in a byte. It falls while an enemy holds the player and in the room
	 * of the falling objects, rises through elixirs, and reaching 0 starts the dying action.
	 */
	private byte energy;
	/**
	 * Struggle meter while held (action 3): it starts at 50, loses 2 a frame and gains 10 per
	 * center press, and above 100 the player is free.
	 */
	private byte escapeMeter;
	/**
	 * Last frame on which enemies cannot catch the player; drawPlayer blinks the sprite until
	 * then.
	 */
	private int invulnerableUntil;
	/**
	 * Player position in world pixels. handleMovement keeps playerY within 188 to 236 and playerX
	 * inside the room margins.
	 */
	private int playerX;
	private int playerY;
	/**
	 * Position at the start of the frame, saved by updateFrame so that handleMovement can undo a
	 * move that runs into an object, one axis at a time.
	 */
	private int prevPlayerX;
	private int prevPlayerY;
	/**
	 * Screen position of the walking figure in the floor-transition animation; changeState(3)
	 * places it and updateTransition moves it.
	 */
	private int stairsX;
	private int stairsY;
	/**
	 * Index of the room within the current floor. Tables such as roomWidths, roomEntityStarts and
	 * roomFirstColumns take it directly, while roomVisitFrames, roomMapX and roomMapY add
	 * floorFirstRoom[floor] first.
	 */
	private byte roomIndex;
	private byte floor;                // 0..2: the floors of rooms R1xx, R2xx and R3xx
	/**
	 * Floor left by the last stair door; compared with floor to choose the direction of the
	 * transition walk.
	 */
	private byte previousFloor;
	/**
	 * World position where drawPlayer draws animation 10 or 11; updateHotspot recomputes it from
	 * the current frame of animation 4.
	 */
	private int markerX;
	private int markerY;
	/**
	 * Counts updateFrame calls from 2; drawPlayer divides it by 6 to alternate the frames of
	 * animation 10.
	 */
	private int animTick;
	/**
	 * World x at the left edge of the 240-pixel view; objects are drawn at their world x minus
	 * cameraX.
	 */
	private int cameraX;
	/**
	 * Tile index of the object the player touches, as found by the last probe in handleMovement,
	 * or -1. searchHotspot and useItem act on that object, and the value is saved.
	 */
	private int collisionIndex;
	/**
	 * Static so that the static drawMarker can size the girl's shadow from it.
	 */
	private static int[] playerBox = new int[4];
	/**
	 * The girl's position, shared by the scenes and the boss room; -1 in either coordinate means
	 * not placed. Scenes set girlX in screen coordinates (tile x minus cameraX) and shift it as
	 * the camera pans, whereas updateBoss moves it in world coordinates and draw subtracts
	 * cameraX.
	 */
	private static int girlX = -1;
	private static int girlY = -1;
	/**
	 * Point the boss-room girl walks toward; updateBoss picks a new one when she is within 6 px
	 * horizontally or 1 px vertically.
	 */
	private static int girlTargetX;
	private static int girlTargetY;
	private static boolean girlMovingLeft = false;
	/**
	 * Hits the girl can take in the boss room. It is not saved: startNewGame and loadState set it
	 * to 3.
	 */
	private static byte girlHealth;
	/**
	 * Set by updateBoss when a trap hits the girl, which blocks further hits; drawWorld blinks her
	 * and clears the flag once frameCounter passes girlHurtUntil.
	 */
	private static boolean girlHurt;
	private static int girlHurtUntil;
	/**
	 * Whether the placed trap may fire. Kinds 5 and 6 start armed; kind 7 starts unarmed and is
	 * armed once an enemy or the girl stands inside its box after trapFireFrame.
	 */
	private boolean trapArmed;
	private int trapHeight;
	/**
	 * Six draw slots holding object ids: the room's enemies, then the player, the trap and the
	 * girl, with -1 in unused slots. updateFrame sorts them by y with one pass per frame so lower
	 * objects are drawn later.
	 */
	private int[] drawOrder;
	/**
	 * Next slot of the falling-object arrays; drawMap advances it once per object it handles and
	 * wraps it at 5.
	 */
	private int effectSlot;
	/**
	 * Positions and drifts of up to five falling objects in floor 2, room 4. -1 means the slot has
	 * not been placed yet. They are saved, so a fall in progress resumes after loading.
	 */
	private static int[] effectX = new int[5];
	private static int[] effectY = new int[5];
	private static int[] effectDriftX = new int[5];
	private static int[] effectDriftY = new int[5];
	/**
	 * Static flag for the one-time message at door code 66 on floor 2; startNewGame and loadState
	 * set it back to true.
	 */
	private static boolean showDollsMessage = true;
	private ScreenManager screenManager;
	/**
	 * Resets a run to its first frame: floor 0, room 0, full energy, items 18 and 19 in hand,
	 * fresh door, puzzle, enemy and effect tables, and the intro text in mode 0. handleChoice
	 * calls it when the player restarts after dying.
	 */
	public final void startNewGame()
	{
		frameCounter = 0;
		floor = 0;
		roomIndex = 0;
		// Start position in world pixels; 212 lies inside the 188 to 236 band that handleMovement
		// enforces.
		playerX = 60;
		playerY = 212;
		girlY = 206;
		playerFacingLeft = false;
		actionType = 0;
		invulnerableUntil = -1;
		energy = 100;
		itemCount = 0;
		chapter = 1;
		panelTitle = "\u0418\u0421\u0422\u041e\u0420\u0418\u042f";
		// Loads the floor's sprite and tile tables first, because updateScroll, updatePlayerBox
		// and updateHotspot below read SpriteData sizes and frames.
		SpriteData.loadLevel(floor);
		// Number of entries this room owns in roomEntityStarts. For example, entries 3 and 7 give 4, so
		// enemyCount + 3 = 7 and all six drawOrder slots get ids 0 to 5.
		enemyCount = GameData.roomEntityStarts[roomIndex + 1] - GameData.roomEntityStarts[roomIndex];

		// A -1 id ends the object loop in drawWorld and is skipped by the sort in updateFrame.
		for(int i = 0; i < drawOrder.length; i++)
			drawOrder[i] = i < (enemyCount + 2 + 1) ? i : -1;

		// Snaps the camera onto the player, then builds the collision box and the hotspot;
		// updateHotspot needs only playerX, playerY and animation 4.
		updateScroll(true);
		updatePlayerBox();
		updateHotspot();

		animTick = 2;
		barValue = -1;
		trapFireFrame = -1;
		// -42 lies below any reachable frameCounter, so neither a hint nor a room title shows
		// until something sets a new end frame.
		hintUntil = -42;
		roomTitleUntil = -42;
		selectedSlot = 0;
		itemOffset = 0;
		targetItemOffset = 0;
		// dropTimer -1 selects the idle branch of the marker animation in updateFrame, and
		// flashFrame -1 lets the random flash start again.
		dropTimer = -1;
		flashFrame = -1;
		flashing = false;
		firstEncounter = false;
		showTrapMessage = true;
		// Elixirs are counted here instead of each taking an inventory slot, so the count starts
		// from nothing.
		elixirCount = 0;
		girlHealth = 3;

		showSaveHint = true;
		showDollsMessage = true;

		// -1 in every slot marks every scene as not yet played, which is what all scene triggers
		// check.
		for(int i = 0; i < script.length; i++)
			script[i] = -1;

		// puzzleSteps is cleared with the length of puzzleDone, so it must be at least that long.
		for(int i = 0; i < GameData.puzzleDone.length; i++)
		{
			GameData.puzzleDone[i] = false;
			GameData.puzzleSteps[i] = 0;
		}

		// An empty inventory; with itemCount 0 this matches the rule that held items are packed at
		// the front.
		for(int i = 0; i < inventory.length; i++)
			inventory[i] = -1;


		// The sign of an itemKinds entry is the collected flag, since collectItem negates it on
		// pickup. Taking the absolute value of every entry makes all items collectable again
		// without losing their kinds.
		for(int i = 0; i < GameData.itemKinds.length; i++)
			GameData.itemKinds[i] = (byte)abs(GameData.itemKinds[i]);

		// Gives items 18 (i = 0) and 19 (i = 1) as the starting inventory, negating their kinds
		// just as collectItem does but without a hint or pickup animation.
		for(byte i = 0; i < 2; i++)
		{
			byte item = (byte)(i != 0 ? 19 : 18);

			inventory[itemCount] = item;
			itemCount++;
			GameData.itemKinds[item] = (byte)(-GameData.itemKinds[item]);
		}

		// Door flags 39 to 43 and 46 to 49 start open; all others start locked.
		for(int i = 0; i < GameData.doorUnlocked.length; i++)
			if((i >= 39 && i <= 43) || (i >= 46 && i <= 49))
				GameData.doorUnlocked[i] = true;
			else
				GameData.doorUnlocked[i] = false;

		// A zero visit frame means the room was never visited: the map hides it and its first
		// entry plays the wave title.
		for(int i = 0; i < GameData.roomVisitFrames.length; i++)
			GameData.roomVisitFrames[i] = 0;

		// Restores the first floorEntityCounts[floor] entries of the working copies from their
		// source tables and clears the matching entityModes entries.
		for(int i = 0; i < GameData.floorEntityCounts[floor]; i++)
		{
			GameData.entityModes[i] = 0;
			GameData.entityX[i] = GameData.entitySpawnX[i];
			GameData.entityY[i] = GameData.entitySpawnY[i];
		}

		// All enemies start asleep and without a wake mode; floor 1 assigns wake modes when its
		// rooms are entered.
		for(int i = 0; i < enemyAwake.length; i++)
			enemyAwake[i] = false;

		for(int i = 0; i < wakeModes.length; i++)
			wakeModes[i] = 0;

		// Every enemy on every floor starts alive.
		for(int i = 0; i < GameData.entityAlive.length; i++)
			GameData.entityAlive[i] = true;

		// -1 marks each falling-object slot as unplaced, so drawMap places it on first use.
		for(int i = 0; i < effectX.length; i++)
			effectX[i] = -1;

		for(int i = 0; i < effectY.length; i++)
			effectY[i] = -1;

		for(int i = 0; i < effectDriftX.length; i++)
			effectDriftX[i] = -1;

		for(int i = 0; i < effectDriftY.length; i++)
			effectDriftY[i] = -1;

		effectsDone = false;
		effectsPending = false;
		// Assigned directly instead of through changeState, so no exit action for the previous
		// mode runs and previousMode keeps whatever it held before.
		currentMode = 0;
		// A new run shows the wave title for its first room.
		roomTitleStyle = 1;
		// Encodes floor and room: floor 0, room 0 gives "R101", and floor 1, room 4
		// gives "R205".
		roomCode = (new StringBuffer()).append("R").append((floor + 1) * 100 + roomIndex + 1).toString();
		// The room title shows until 60 frames after the current frame.
		roomTitleUntil = frameCounter + 60;

		// The glyph buffers are reused when the code length matches and reallocated otherwise.
		int length = roomCode.length();

		if(roomCodeAdvances == null || roomCodeAdvances.length != length)
		{
			roomCodeAdvances = new byte[length];
			roomCodeAtlasX = new int[length];
		}

		// buildText fills both buffers from the big-font tables and returns the total width that
		// drawRoomTitle passes on to drawGlyphs.
		roomCodeWidth = SpriteData.buildText(SpriteData.bigFontAdvances, SpriteData.bigFontChars, roomCode, roomCodeAdvances, roomCodeAtlasX);
		centerPressed = false;
		// Wrap width is 176 minus the width of image 6, the scroll arrow that draw places at the
		// right edge of the intro's text box.
		lines = bodyFont.wrapText("<\n><\n><\n><\n><\n>\u0427\u0435\u043b\u043e\u0432\u0435\u0447\u0435\u0441\u043a\u0438\u0439 \u0440\u0430\u0437\u0443\u043c \u043d\u0435\u043e\u0433\u0440\u0430\u043d\u0438\u0447\u0435\u043d. \u0412\u0441\u043f\u043e\u043c\u0438\u043d\u0430\u0442\u044c \u043f\u0440\u043e\u0448\u043b\u043e\u0435 \u0432\u0441\u0435\u0433\u0434\u0430 \u0442\u0440\u0443\u0434\u043d\u043e, \u043f\u043e\u043a\u0430 \u0432 \u043d\u0451\u043c \u0435\u0441\u0442\u044c, \u0447\u0442\u043e-\u0442\u043e \u0442\u0440\u0430\u0433\u0438\u0447\u0435\u0441\u043a\u043e\u0435 - \u0433\u043e\u0442\u043e\u0432\u043e\u0435 \u043f\u0440\u0435\u0441\u043b\u0435\u0434\u043e\u0432\u0430\u0442\u044c \u0432\u0430\u0441. \u0412\u0441\u0435 \u0432\u0430\u0448\u0438 \u0432\u043e\u0441\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u044f \u0438\u0437 \u043f\u0440\u043e\u0448\u043b\u043e\u0433\u043e \u044d\u0442\u043e \u0442\u043e, \u0447\u0435\u043c \u0432\u044b \u044f\u0432\u043b\u044f\u0435\u0442\u0435\u0441\u044c \u0441\u0435\u0433\u043e\u0434\u043d\u044f, \u043d\u043e \u0432\u044b \u0440\u0435\u0434\u043a\u043e \u0437\u0430\u043c\u0435\u0447\u0430\u0435\u0442\u0435 \u044d\u0442\u043e. 1910 \u0433\u043e\u0434, \u0410\u043d\u0433\u043b\u0438\u044f....\u0421\u043b\u0443\u0447\u0438\u043b\u0441\u044f \u043a\u043e\u0448\u043c\u0430\u0440. \u0412 \u043e\u0434\u043d\u0443 \u0438\u0437 \u043d\u043e\u0447\u0435\u0439 \u0410\u043d\u043d\u0430 \u043f\u0440\u043e\u0431\u0443\u0434\u0438\u043b\u0430\u0441\u044c \u0438 \u043e\u0431\u043d\u0430\u0440\u0443\u0436\u0438\u043b\u0430, \u0447\u0442\u043e \u043d\u0430\u0445\u043e\u0434\u0438\u0442\u0441\u044f \u0432 \u043e\u0441\u043e\u0431\u043d\u044f\u043a\u0435 \u0441 \u0443\u0436\u0430\u0441\u043d\u044b\u043c\u0438 \u043f\u0440\u0438\u0437\u0440\u0430\u043a\u0430\u043c\u0438 \u0438 \u0437\u043b\u044b\u043c\u0438  \u0434\u0443\u0445\u0430\u043c\u0438, \u043a\u043e\u0442\u043e\u0440\u044b\u0435 \u043f\u0440\u0435\u0441\u043b\u0435\u0434\u0443\u044e\u0442 \u0435\u0451.".toCharArray(), 176 - SpriteData.imageWidths[6]);
		lineCount = lines.length;
		firstLine = 0;
		// The first row starts one full line lower; mode 0 then creeps the text up by one pixel a
		// frame.
		lineOffset = lineHeight;
		collisionIndex = -1;
		SpriteData.animSteps[36] = 0;
		showRiddleHint = true;
		// drawMap shows door animation 17 at frame min(2, frameCounter - animStartFrame), so
		// starting two frames back makes unlocked doors of that kind appear fully open right away.
		animStartFrame = frameCounter - 2;
		interrupted = false;
		roomTitlePending = false;
		introFrames = 0;
		messageFrames = 0;
		door44WasOpen = false;
	}

	private int[] slots;
	/**
	 * Overloaded. As an absolute frame it marks when the current script step, floor transition or
	 * ending began, and the scene steps wait on frameCounter - startFrame. In mode 4 it is instead
	 * a tick count from 0 that draw turns into the panel height.
	 */
	private int startFrame;
	/**
	 * Frame on which startScene began the current scene; the first step of several scenes waits on
	 * it instead of startFrame.
	 */
	private int sceneStartFrame;
	/**
	 * Frame on which puzzle 4 was triggered; drawMap plays the cabinet animation from it, holding
	 * at animFrameCounts[20] - 1.
	 */
	private int cabinetMoveFrame;
	/**
	 * Frame on which a key opened a door drawn with animation 17; drawMap shows that door at frame
	 * min(2, frameCounter - animStartFrame).
	 */
	private int animStartFrame;

	/**
	 * Text drawn over the progress bar, set together with it by showProgressLabel.
	 */
	private String caption;

	// Writes the game state into record 1 of the "DT2_" store
		private void saveState()
	{
		// The record has no version or length fields, so loadState must read exactly this
		// sequence; a new field has to be added to both methods at the same position, and the
		// table sizes must match between writer and reader.
		try {
			// The store is created on the first save.
			if (!RecordStoreHelper.storeExists("DT2_")) {
				RecordStoreHelper.createStore("DT2_");
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			// Header: playerX and playerY as ints; energy, roomIndex and floor as bytes; the
			// facing flag; frameCounter and collisionIndex as ints; then the trap-message flag,
			// the elixir count and door44WasOpen.
			dos.writeInt(playerX);
			dos.writeInt(playerY);
			dos.writeByte(energy);
			dos.writeByte(roomIndex);
			dos.writeByte(floor);
			dos.writeBoolean(playerFacingLeft);
			dos.writeInt(frameCounter);
			dos.writeInt(collisionIndex);

			dos.writeBoolean(showTrapMessage);
			dos.writeByte(elixirCount);
			dos.writeBoolean(door44WasOpen);

			// Each table follows in full, with its length taken from the live array rather than
			// written into the record.
			for (int i = 0; i < GameData.itemKinds.length; i++)
				dos.writeByte(GameData.itemKinds[i]);


			for (int i = 0; i < inventory.length; i++) {
				dos.writeByte(inventory[i]);
			}

			for (int i = 0; i < GameData.doorUnlocked.length; i++) {
				dos.writeBoolean(GameData.doorUnlocked[i]);
			}

			// A byte loop index is enough for the 15 script slots.
			for (byte i = 0; i < script.length; i++)
				dos.writeByte(script[i]);

			for (int i = 0; i < GameData.roomVisitFrames.length; i++) {
				dos.writeInt(GameData.roomVisitFrames[i]);
			}

			for (int i = 0; i < GameData.puzzleDone.length; i++) {
				dos.writeBoolean(GameData.puzzleDone[i]);
			}

			for (int i = 0; i < GameData.puzzleSteps.length; i++) {
				dos.writeByte(GameData.puzzleSteps[i]);
			}

			for (int i = 0; i < GameData.entityAlive.length; i++) {
				dos.writeBoolean(GameData.entityAlive[i]);
			}

			for (int i = 0; i < effectX.length; i++) {
				dos.writeInt(effectX[i]);
			}

			for (int i = 0; i < effectY.length; i++) {
				dos.writeInt(effectY[i]);
			}


			for (int i = 0; i < effectDriftX.length; i++) {
				dos.writeInt(effectDriftX[i]);
			}

			for (int i = 0; i < effectDriftY.length; i++) {
				dos.writeInt(effectDriftY[i]);
			}

			dos.writeBoolean(effectsDone);
			dos.writeBoolean(effectsPending);

			// The first save adds the record; later saves overwrite record 1, the one loadState
			// reads.
			if (RecordStoreHelper.getRecordCount("DT2_") == 0) {
				RecordStoreHelper.addRecord("DT2_", bos.toByteArray());
			} else {
				RecordStoreHelper.setRecord("DT2_", 1, bos.toByteArray());
			}
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Restores what saveState wrote, then rebuilds the runtime state that is not saved.
	 * girlHealth, showDollsMessage, enemy state, drawOrder and timers are reset here rather than read.
	 */
	public final void loadState() {
		// itemCount is not saved; it is rebuilt below by counting the non-empty inventory entries.
		itemCount = 0;
		ByteArrayInputStream bis = new ByteArrayInputStream(RecordStoreHelper.readRecord("DT2_", 1));
		DataInputStream dis = new DataInputStream(bis);

		try {
			playerX = dis.readInt();
			playerY = dis.readInt();
			energy = dis.readByte();
			roomIndex = dis.readByte();
			floor = dis.readByte();
			playerFacingLeft = dis.readBoolean();
			frameCounter = dis.readInt();
			collisionIndex = dis.readInt();
			showTrapMessage = dis.readBoolean();
			elixirCount = dis.readByte();
			door44WasOpen = dis.readBoolean();
			girlHealth = 3;

			for (int i = 0; i < GameData.itemKinds.length; i++) {
				GameData.itemKinds[i] = dis.readByte();
			}

			// Counting non-empty entries gives the right itemCount because useItem keeps held
			// items packed at the front with -1 after them.
			for (int i = 0; i < inventory.length; i++) {
				inventory[i] = dis.readByte();
				if (inventory[i] != -1) {
					itemCount++;
				}
			}

			for (int i = 0; i < GameData.doorUnlocked.length; i++) {
				GameData.doorUnlocked[i] = dis.readBoolean();
			}

			for (byte i = 0; i < script.length; i++)
				script[i] = dis.readByte();

			for (int i = 0; i < GameData.roomVisitFrames.length; i++) {
				GameData.roomVisitFrames[i] = dis.readInt();
			}

			for (int i = 0; i < GameData.puzzleDone.length; i++) {
				GameData.puzzleDone[i] = dis.readBoolean();
			}

			for (int i = 0; i < GameData.puzzleSteps.length; i++) {
				GameData.puzzleSteps[i] = dis.readByte();
			}

			for (int i = 0; i < GameData.entityAlive.length; i++) {
				GameData.entityAlive[i] = dis.readBoolean();
			}

			for (int i = 0; i < effectX.length; i++) {
				effectX[i] = dis.readInt();
			}

			for (int i = 0; i < effectY.length; i++) {
				effectY[i] = dis.readInt();
			}

			for (int i = 0; i < effectDriftX.length; i++) {
				effectDriftX[i] = dis.readInt();
			}

			for (int i = 0; i < effectDriftY.length; i++) {
				effectDriftY[i] = dis.readInt();
			}

			effectsDone = dis.readBoolean();
			effectsPending = dis.readBoolean();
			showDollsMessage = true;

			// Entering play here also clears every input flag, and the mode being left gets
			// changeState's exit action; leaving mode 0, for example, marks the floor's first room
			// as visited.
			changeState((byte)1);
		}
		catch (IOException e) {
			System.err.println("Load Game Exception");
			e.printStackTrace();
		}

		// Loads the tables of the saved floor before the entity, scroll and hotspot code below
		// reads them.
		SpriteData.loadLevel(floor);
		// Walks this floor's entities from floorFirstEntity[floor] up to floorFirstEntity[floor + 1],
		// with i counting from 0. An entity whose entityAlive flag is true gets 0, otherwise 5.
		for (int i = 0, j = GameData.floorFirstEntity[floor]; j < GameData.floorFirstEntity[floor + 1]; j++, i++) {
			if (GameData.entityAlive[GameData.floorFirstEntity[floor] + i])
				GameData.entityModes[i] = 0;
			else
				GameData.entityModes[i] = 5;
		}

		// Wake state is not saved, so every enemy starts asleep again.
		for (int i = 0; i < 3; i++) {
			enemyAwake[i] = false;
		}

		for (int i = 0; i < 3; i++) {
			wakeModes[i] = 0;
		}

		// Floor-1 rooms reroll their wake modes, as on every room entry there.
		if (floor == 1) {
			resetRoomState();
		}

		// With cabinetMoveFrame at -(n - 1), where n is animFrameCounts[20], frameCounter -
		// cabinetMoveFrame is at least n - 1 for any frameCounter of 0 or more, so drawMap shows
		// the cabinet at its last frame at once instead of replaying the move.
		if (GameData.roomVisitFrames[4] == 1) {
			cabinetMoveFrame = -(SpriteData.animFrameCounts[20] - 1);
		}

		enemyCount = GameData.roomEntityStarts[roomIndex + 1] - GameData.roomEntityStarts[roomIndex];
		for (int i = 0; i < 5; i++) {
			drawOrder[i] = i < enemyCount + 2 + 1 ? i : -1;
		}

		updateScroll(true);
		updatePlayerBox();
		updateHotspot();

		// Style 2 draws roomCode directly through titleFont, so the glyph buffers used by the wave
		// title are not rebuilt here.
		roomCode = (new StringBuffer()).append("R").append((floor + 1) * 100 + roomIndex + 1).toString();
		roomTitleStyle = 2;
		roomTitleUntil = frameCounter + 60;
		// Sets hintUntil to a frame that has already passed.
		hintUntil = frameCounter - 1;
		showingMessage = false;
		actionType = 0;
		invulnerableUntil = -1;
		// The struggle meter is full; changeAction(3) sets it to 50 when an enemy next grabs the
		// player.
		escapeMeter = 100;
		barValue = -1;
		selectedSlot = 0;
		itemOffset = 0;
		targetItemOffset = 0;
		// No trap is pending after loading.
		trapReadyFrame = -1;
		trapFireFrame = -1;
		firstEncounter = false;
		girlY = 206;
		// A loaded game never shows the save hint.
		showSaveHint = false;

		for (int i = 0; i < enemyFrame.length; i++) {
			enemyFrame[i] = 0;
		}

		for (int i = 0; i < slots.length; i++) {
			slots[i] = -1;
		}

		chapter = 1;
		panelTitle = "\u0418\u0421\u0422\u041e\u0420\u0418\u042f";
		SpriteData.animSteps[36] = 0;

		// showRiddleHint becomes true only when none of the five riddle parts has been collected
		// (all five kinds still positive); otherwise advanceStory does not show the collect-five
		// message after this load.
		if(GameData.itemKinds[56] > 0 &&
				GameData.itemKinds[57] > 0 &&
				GameData.itemKinds[58] > 0 &&
				GameData.itemKinds[59] > 0 &&
				GameData.itemKinds[60] > 0)
		{
			showRiddleHint = true;
		}
		else
		{
			showRiddleHint = false;
		}


		animStartFrame = frameCounter - 2;
		interrupted = false;
		roomTitlePending = false;
		messageFrames = 0;
	}



	/**
	 * Builds the fonts before any instance exists, because lineHeight and VISIBLE_LINES are final and
	 * derived from the small font.
	 */
	static
	{
		titleFont = new BitmapFont((short)3, SpriteData.bigFontAdvances, (byte)35, SpriteData.bigFontChars);
		BitmapFont smallFont = new BitmapFont((short)2, SpriteData.smallFontAdvances, (byte)17, SpriteData.smallFontChars);
		bodyFont = smallFont;
		// VISIBLE_LINES is the number of text lines that fit in 130 pixels. A cellHeight of 10 gives 13,
		// and a cellHeight of 0 would throw during class initialisation.
		lineHeight = smallFont.cellHeight;
		VISIBLE_LINES = 130 / lineHeight;
	}


	/**
	 * Allocates the per-instance arrays and fills the sentinels: -1 for no scene, no message
	 * image, no pickup and no trap. The play state itself is set by startNewGame or loadState.
	 */
	public GameScreen(ScreenManager screenManager)
	{
		// These array sizes are part of the save format. Changing script (15), inventory (30) or
		// the GameData arrays changes the record layout.
		slots = new int[3];
		eventId = -1;
		script = new byte[15];
		hintUntil = -42;
		barValue = -1;
		messageImage = -1;
		panelHeight = 0;
		roomTitleUntil = -42;
		inventory = new byte[30];
		pickupItem = -1;
		trapFireFrame = -1;
		trapArmed = true;
		drawOrder = new int[6];

		interrupted = false;
		roomTitlePending = false;
		door44WasOpen = false;

		this.screenManager = screenManager;
		GameData.init();
		SpriteData.setFinished(-1, true);
		SpriteData.reset();
	}






	/**
	 * Plain int helpers; abs(Integer.MIN_VALUE) stays negative because its negation overflows.
	 */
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
	 * A screenManager.mode of 2 is turned into 0 when the screen is shown; other values are left
	 * as they are.
	 */
	public final void onShow()
{
	switch(screenManager.mode)
	{
		case 2:
			screenManager.mode = 0;
			break;
		default:
			break;
	}
}

	/**
	 * Pausing stops all sound and opens the pause menu with interrupted set; drawPauseMenu then
	 * lists only the resume entry and handleMenu ignores up and down until the first confirm.
	 */
	public final void onPause()
	{
		SoundManager.stopAll();
		interrupted = true;

		changeState((byte)7);
	}

	public final void onHide()
	{
	}

	/**
	 * Held item ids, packed at the front with -1 after them; itemCount entries are in use. The
	 * kind of an item comes from GameData.itemKinds, negated once collected.
	 */
	private byte[] inventory;
	private int itemCount;
	/**
	 * Selected inventory entry. targetItemOffset is kept at selectedSlot * 50, the scroll of the
	 * HUD strip, and itemOffset eases toward it in updateFrame.
	 */
	private int selectedSlot;
	private int targetItemOffset;
	private int itemOffset;
	/**
	 * Elixirs held. Only the first elixir takes an inventory slot; later ones only raise this
	 * count, and useItem removes the slot when it drops to 0.
	 */
	private byte elixirCount;
	/**
	 * Screen position of the picked-up item while it flies to the inventory bar.
	 */
	private int pickupX;
	private int pickupY;

	/**
	 * Item shown flying from the world to the inventory bar, or -1. While it is set drawHud leaves
	 * out the last inventory entry, and updateFrame clears it when the flight ends or an item key
	 * is pressed.
	 */
	private byte pickupItem;
	/**
	 * World x range of the trap's current animation frame, used as its damage zone by
	 * updateEnemies and updateBoss; -1 when there is none.
	 */
	private int hitLeft;
	private int hitRight;
	/**
	 * Image drawn for the flying item, taken from mapSpriteId.
	 */
	private int pickupImage;
	/**
	 * Wrapped lines of the current hint, drawn as a strip at the top of drawWorld.
	 */
	private String[] hintLines;
	/**
	 * World point where a pickup flight starts: findHitSprite writes the touched object's point,
	 * and two scenes write the girl's last position.
	 */
	private int hitX;
	private int hitY;
	/**
	 * -1 while the marker animation idles; otherwise the frame on which animations 11 and 12
	 * started a random one-shot play.
	 */
	private int dropTimer;
	/**
	 * Passed to advanceAnimation for animations 11 and 12, chosen from the parity of the frame on
	 * which the play started.
	 */
	private boolean blinking;
	/**
	 * Counts updateFrame calls; divided by 6 it alternates the idle steps 3 and 4 of animations 11
	 * and 12.
	 */
	private int animTicks;
	/**
	 * Random flash state. flashFrame is -1 when idle, otherwise the frame on which the flash or
	 * its flicker began; flashing makes drawWorld paint a pale background and only the tiles
	 * marked in alertVisible.
	 */
	private int flashFrame;
	private boolean flashing;
	/**
	 * Kind of the placed trap, 5, 6 or 7, taken from the negated itemKinds entry; it selects the
	 * animation, size and hit offsets.
	 */
	private int trapKind;
	/**
	 * Frame on which the trap fires, or -1 when no trap is placed. updateTrap, the enemy and boss
	 * hit tests and drawWorld all read -1 as no trap.
	 */
	private int trapFireFrame;

	/**
	 * Frame on which set-up ends; until then updateTrap shows the set-up bar and moving cancels
	 * the trap.
	 */
	private int trapReadyFrame;
	private int trapSetupTime;
	/**
	 * World position of the trap; trapY is the player's y when it was placed.
	 */
	private int trapX;
	private int trapY;
	private int trapWidth;



	/**
	 * Static state of the falling objects. effectsPending asks the next drawWorld to call
	 * drawEffects; effectsDone is set once an object reaches the player's height and then stays
	 * set. Both are saved.
	 */
	private static boolean effectsDone;
	private static boolean effectsPending;

	/**
	 * Set by onPause and cleared by the first confirm in handleMenu.
	 */
	private boolean interrupted;
	/**
	 * Asks the next entry into mode 1, or the closing of a mode-13 message, to show the room title
	 * for 60 frames; set when a scene or message hides the title on entering a room.
	 */
	private boolean roomTitlePending;


	/**
	 * Whether door 44 was open when the enemies of floor 1, room 8 locked it; the room-clear
	 * reward reopens it only in that case. Saved.
	 */
	private boolean door44WasOpen;

	/**
	 * Static, so the collect-five message in advanceStory appears at most once per process unless
	 * loadState sets it again.
	 */
	private static boolean showRiddleHint = true;

	/**
	 * Horizontal sway for the strips of the room title. drawRoomTitle divides each entry by 5, so
	 * the first entry shifts a strip 20 px and later entries swing around 0 with shrinking
	 * amplitude.
	 */
	private final int waveTable[] = {
			100, 94, 77, 51, 22, -5, -26, -38,
			-40, -32, -18, -1, 15, 26, 30, 27,
			17, 4, -9, -19, -25, -24, -17, -7, 5
	};


/**
 * Screen whose tick() runs one frame of the state machine picked by the static currentMode.
 * Modes 2, 8 and any unlisted value do nothing but clear the per-frame flags at the end.
 */


    @Override
    public final void tick() {
        // Only modes 0, 1, 3 and 6 and the ending and credits helpers advance frameCounter, so
        // every absolute-frame timer stands still in the other modes.
        switch (currentMode) {
            case 0: {
                ++this.introFrames;
                // Music track 1 starts looping on the tenth intro tick.
                if (this.introFrames == 10) {
                    SoundManager.play(1, true);
                }
                ++this.frameCounter;
                // Intro scroll: upPressed pulls text back 4 px per frame, downPressed pushes it forward 4
                // px, and with no key it creeps 1 px per frame. For a line height of H, a held key
                // moves one line about every H/4 frames and idle scrolling every H frames.
                if (this.upPressed) {
                    if (this.firstLine > 0) {
                        this.lineOffset += 4;
                    }
                    if (this.lineOffset >= lineHeight) {
                        this.lineOffset = 0;
                        --this.firstLine;
                    }
                } else if (this.downPressed) {
                    if (this.firstLine < this.lineCount - 1) {
                        this.lineOffset -= 4;
                    }
                    if (this.lineOffset <= 0) {
                        this.lineOffset = lineHeight;
                        ++this.firstLine;
                    }
                } else if (this.firstLine < this.lineCount - 1) {
                    --this.lineOffset;
                    if (this.lineOffset <= 0) {
                        this.lineOffset = lineHeight;
                        ++this.firstLine;
                    }
                }
                // The intro ends on a center press or once the last line has reached the top.
                if (!this.centerPressed && this.firstLine != this.lineCount - 1) {
                    break;
                }
                this.showMessage("Анна, \" Где я?\n Я должна выяснить это, для начала поищу какие-нибудь ключи от комнат и вещи. \"", 29);
                // The message shows for 50 frames, and roomTitleUntil lands 60 frames after that, 110
                // frames from now. roomTitlePending makes mode 13 restart roomTitleUntil once the message is
                // dismissed.
                this.messageTimer = this.frameCounter + 50;
                this.roomTitleUntil = this.messageTimer + 60;
                this.changeState((byte)13);
                this.roomTitlePending = true;
                break;
            }
            case 1: {
                this.frameCounter += 1;
                // Mode 1 eases the camera a third of the way to the player each frame, then runs
                // the whole play update.
                this.updateScroll(false);
                this.updateFrame();
                // Mode 1 releases showingMessage only once the clock reaches messageTimer.
                if (this.frameCounter >= this.messageTimer) {
                    this.showingMessage = false;
                }
                break;
            }
            case 3: {
                this.frameCounter += 1;
                // Mode 3 only advances the clock and the transition timeline; keys have no effect.
                this.updateTransition();
                break;
            }
            case 4: {
                // Mode 4 counts its own ticks in startFrame; once draw has computed a height above
                // 65 (startFrame 4 gives 80), advanceStory starts accepting the close input.
                ++this.startFrame;
                this.updateScroll(false);
                this.advanceStory();
                break;
            }
            case 5: {
                // Mode 5 leaves frameCounter alone, so timers pause while the map is open.
                this.updateScroll(false);
                this.updateFloorMap();
                break;
            }
            case 6: {
                this.frameCounter += 1;
                // the scene selects which scripted sequence drives this frame
                scene: switch (this.eventId) {
                    // Scene 0, started on the first entry into room R105, scripts the room's first
                    // enemy chasing the player, a run of tutorial messages, the escape from its
                    // grip and a first trap use.
                    case 0: {
                        // The steps below set upPressed, leftPressed, rightPressed or centerPressed
                        // themselves after this call, so the scripted scene supplies its own
                        // input.
                        this.clearFlags();
                        switch (this.script[this.eventId]) {
                            case 0: {
                                // Frames 0-4 after sceneStartFrame press upPressed and leftPressed, and frames
                                // 5-11 press only leftPressed. On frame 12 the room's entry in
                                // entityModes is set to 1.
                                if (this.frameCounter - this.sceneStartFrame < 5) {
                                    this.upPressed = true;
                                    this.leftPressed = true;
                                    break;
                                }
                                if (this.frameCounter - this.sceneStartFrame < 12) {
                                    this.leftPressed = true;
                                    break;
                                }
                                // entityModes is reached through roomEntityStarts[roomIndex]. Steps 1 and
                                // 11 wait for this same entry to become 2 and 5, and nothing in
                                // this scene sets those values.
                                GameData.entityModes[GameData.roomEntityStarts[this.roomIndex]] = 1;
                                this.advanceScript();
                                break;
                            }
                            case 1: {
                                this.panCameraTo(max(GameData.entityX[GameData.roomEntityStarts[this.roomIndex]] - 50, 0));
                                if (GameData.entityModes[GameData.roomEntityStarts[this.roomIndex]] == 2) {
                                    this.advanceScript();
                                }
                                break;
                            }
                            // Message steps set messageTimer and switch to mode 12 before
                            // showMessage. changeState records 6 as previousMode, so when the
                            // message ends mode 12 returns to the scene and the next step runs.
                            case 2: {
                                this.messageTimer = 60;
                                this.changeState((byte)12);
                                this.showMessage("Анна, \" Ай!\"", 29);
                                this.advanceScript();
                                break;
                            }
                            case 3: {
                                this.messageTimer = 60;
                                this.changeState((byte)12);
                                this.showMessage("Освободите себя от зла, используйте ловушку СЕЙЧАС или Вы умрёте!", 29);
                                this.advanceScript();
                                break;
                            }
                            case 4: {
                                this.messageTimer = 60;
                                this.changeState((byte)12);
                                this.showMessage("Нажмите 5, чтобы освободиться от врага.", 29);
                                this.advanceScript();
                                break;
                            }
                            case 5: {
                                // While the player is held (action 3) the step presses center on
                                // even frames, and updateFrame's action-3 branch turns each press
                                // into 10 points of escape meter. Once she is free the scene moves
                                // on.
                                if (this.actionType == 3) {
                                    if (this.frameCounter % 2 == 0) {
                                        this.centerPressed = true;
                                    }
                                    break;
                                }
                                this.advanceScript();
                                break;
                            }
                            case 6: {
                                this.messageTimer = 60;
                                this.changeState((byte)12);
                                this.showMessage("Перемещяйтесь по списку предметов с помощью * или #.", -1);
                                this.advanceScript();
                                break;
                            }
                            case 7: {
                                this.messageTimer = 60;
                                this.changeState((byte)12);
                                this.showMessage("Нажмите 0, чтобы выбрать ловушку против зла.", -1);
                                // Advances the clock one extra frame in this tick.
                                ++this.frameCounter;
                                this.advanceScript();
                                break;
                            }
                            case 8: {
                                // Only the first item 23 is swapped for 25. targetItemOffset is the
                                // index times 50, so index 3 gives 150. With no item 23 the step
                                // still advances.
                                for (int i = 0; i < this.itemCount; ++i) {
                                    if (this.inventory[i] != 23) continue;
                                    GameData.itemKinds[25] = (byte)(- GameData.itemKinds[25]);
                                    this.inventory[i] = 25;
                                    this.selectedSlot = i;
                                    this.targetItemOffset = this.selectedSlot * 50;
                                    break;
                                }
                                this.advanceScript();
                                break;
                            }
                            case 9: {
                                // Delays in these steps count frames since startFrame, not since
                                // sceneStartFrame.
                                if (this.frameCounter - this.startFrame > 10) {
                                    this.messageTimer = 60;
                                    this.changeState((byte)12);
                                    this.showMessage("Ловушка, Падающие кольца, упадёт с потолка, через некоторое время после установки.", -1);
                                    this.advanceScript();
                                }
                                break;
                            }
                            // Walks right for 4 frames, then presses left and the use key
                            // together; updateFrame later in the same tick uses the selected item,
                            // the one step 8 selected.
                            case 10: {
                                if (this.frameCounter - this.startFrame < 4) {
                                    this.rightPressed = true;
                                    break;
                                }
                                this.leftPressed = true;
                                this.useItemPressed = true;
                                this.advanceScript();
                                break;
                            }
                            // Holds right for two more frames, then waits until the room's first
                            // enemy reaches mode 5.
                            case 11: {
                                if (this.frameCounter - this.startFrame < 2) {
                                    this.rightPressed = true;
                                }
                                if (GameData.entityModes[GameData.roomEntityStarts[this.roomIndex]] == 5) {
                                    this.advanceScript();
                                }
                                break;
                            }
                            case 12: {
                                // Eases the camera back to the player while waiting.
                                this.updateScroll(false);
                                if (this.frameCounter - this.startFrame > 6) {
                                    this.messageTimer = 60;
                                    this.changeState((byte)12);
                                    this.showMessage("Вы можете использовать, только одну ловушку за раз.", -1);
                                    this.advanceScript();
                                }
                                break;
                            }
                            case 13: {
                                // Ends the scene; script[0] stays at 13, so the scene cannot start
                                // again.
                                this.showingMessage = false;
                                this.changeState((byte)1);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    // Scene 1, started by drawMap when the girl's tile in floor 0, room 11 is
                    // drawn, pans to her, shows Anna's question and walks her off the right side
                    // of the screen.
                    case 1: {
                        this.clearFlags();
                        switch (this.script[this.eventId]) {
                            case 0: {
                                if (this.frameCounter - this.sceneStartFrame < 5) {
                                    this.rightPressed = true;
                                    // break scene leaves the whole scene switch without reaching
                                    // the changeState(1) below.
                                    break scene;
                                }
                                this.advanceScript();
                                break scene;
                            }
                            case 1: {
                                int target;
                                // target is 50 px left of playerX, and the step advances once
                                // cameraX is within 3 px of it. girlX moves by a third of the
                                // remaining gap, so a 30 px gap shifts it by 10.
                                if (abs((target = this.playerX - 50) - this.cameraX) < 3) {
                                    this.advanceScript();
                                }
                                girlX -= (target - this.cameraX) / 3;
                                this.panCameraTo(target);
                                break scene;
                            }
                            case 2: {
                                this.messageTimer = 60;
                                this.changeState((byte)12);
                                this.showMessage("Анна, \"Эй, девочка! Подскажи, как мне выбраться отсюда? \"", 29);
                                this.advanceScript();
                                break scene;
                            }
                            case 3: {
                                this.advanceScript();
                                break scene;
                            }
                            case 4: {
                                SpriteData.advanceAnimation(35, false);
                                // girlX grows by 3 when sprite 35 has an odd width and by 6
                                // otherwise. The step advances once girlX minus the sprite
                                // height passes 240.
                                if ((girlX += SpriteData.animSteps[35] % 2 != 0 ? 3 : 6) - SpriteData.animWidths[35] > 240) {
                                    this.advanceScript();
                                }
                                break scene;
                            }
                            case 5: {
                                this.showingMessage = false;
                                if (this.frameCounter - this.startFrame > 20) {
                                    // -1 is also girlX's initial value.
                                    girlX = -1;
                                    break;
                                }
                                break scene;
                            }
                            default:
                                break;
                        }
                        // Reached only by a plain break out of the step switch, that is step 5
                        // after its 20-frame wait or a step past the last case; every other step
                        // leaves through break scene and stays in mode 6.
                        this.changeState((byte)1);
                        break;
                    }
                    // Scene 2, started by drawWorld once item 33 is in the inventory, explains the
                    // item keys, uses item 33 automatically, opens door pair 24 and returns to
                    // play.
                    case 2: {
                        this.clearFlags();
                        switch (this.script[this.eventId]) {
                            case 0: {
                                if (this.frameCounter - this.sceneStartFrame > 5) {
                                    this.messageTimer = 60;
                                    this.changeState((byte)12);
                                    this.showMessage("Перемещяйтесь по списку предметов с помощью * или #.", -1);
                                    this.advanceScript();
                                }
                                break scene;
                            }
                            case 1: {
                                if (this.frameCounter - this.startFrame > 20) {
                                    this.messageTimer = 60;
                                    this.changeState((byte)12);
                                    this.showMessage("Нажмите 0, чтобы выбрать ловушку против зла.", -1);
                                    this.advanceScript();
                                }
                                break scene;
                            }
                            case 2: {
                                if (this.frameCounter - this.startFrame > 20) {
                                    this.messageTimer = 60;
                                    this.changeState((byte)12);
                                    this.showMessage("Ловушка, \"Сила Колебания\", сработает через определенное время после установки.", -1);
                                    this.advanceScript();
                                }
                                break scene;
                            }
                            case 3: {
                                this.showingMessage = false;
                                // With no item 33, selectedSlot and targetItemOffset keep their previous
                                // values.
                                for (int i = 0; i < this.itemCount; ++i) {
                                    if (this.inventory[i] == 33) {
                                        this.selectedSlot = i;
                                        this.targetItemOffset = this.selectedSlot * 50;
                                        break;
                                    }
                                }
                                // updateFrame uses the item in selectedSlot later in this tick;
                                // with no item 33 that is whatever was selected before.
                                this.useItemPressed = true;
                                this.advanceScript();
                                break scene;
                            }
                            case 4: {
                                if (this.frameCounter - this.startFrame > 20) {
                                    this.messageTimer = 60;
                                    this.changeState((byte)12);
                                    this.showMessage("Вы можете использовать, только одну ловушку за раз.", -1);
                                    this.advanceScript();
                                }
                                break scene;
                            }
                            case 5: {
                                // Opens door pair 24 and falls out to the changeState(1) below;
                                // script[2] stays at 5.
                                setFlagPair(24);
                                this.showingMessage = false;
                                girlX = -1;
                                break;
                            }
                            default:
                                break;
                        }
                        this.changeState((byte)1);
                        break;
                    }
                    case 3: {
                        // Scenes 3 to 14 have their own step methods; 10 and 11 share one because
                        // both only show the locked-doors messages.
                        this.advanceIntro();
                        break;
                    }
                    case 4: {
                        this.advanceMeeting();
                        break;
                    }
                    case 5: {
                        this.advanceTrapTutorial();
                        break;
                    }
                    case 6: {
                        this.advanceFlashback();
                        break;
                    }
                    case 7: {
                        this.advanceEscape();
                        break;
                    }
                    case 8: {
                        this.advanceSpirit();
                        break;
                    }
                    case 9: {
                        this.advanceGhostAppear();
                        break;
                    }
                    case 10:
                    case 11: {
                        this.advanceDoors();
                        break;
                    }
                    case 12: {
                        this.advanceDollWarning();
                        break;
                    }
                    case 13: {
                        this.advanceBossIntro();
                        break;
                    }
                    case 14: {
                        this.advanceBossDefeat();
                        break;
                    }
                    default:
                        break;
                }
                // The play update runs after the step, so the flags a step set are handled in this
                // same tick; updateEnemies holds the enemies still during the scenes it lists.
                this.updateFrame();
                break;
            }
            case 7: {
                // Modes 7 and 9 leave the clock alone; the ending and credits helpers advance it
                // themselves.
                this.handleMenu();
                break;
            }
            case 9: {
                this.handleChoice();
                break;
            }
            case 10: {
                this.updateEnding();
                break;
            }
            case 11: {
                this.updateCredits();
                break;
            }
            case 12: {
                --this.messageTimer;
                // Message countdown. Callers set messageTimer to 60, so it ends after 60 frames or on
                // any center press, since the first decrement already drops below 60. A start
                // value of 0 or less never reaches 0, so then only center ends it.
                if (this.messageTimer != 0 && (this.messageTimer >= 60 || !this.centerPressed)) {
                    break;
                }
                this.messageTimer = 0;
                this.showingMessage = false;
                // If the pause menu opened during the message, previousMode is 7 once it resumes;
                // turning that into 6 sends the finished message back to the running scene instead
                // of the menu.
                if (previousMode == 7) {
                    previousMode = 6;
                }
                this.changeState(previousMode);
                break;
            }
            case 13: {
                ++this.messageFrames;
                // A center press after more than 10 ticks closes the message and returns to play;
                // a room title put off when the message opened is shown now for 60 frames.
                if (this.centerPressed && this.messageFrames > 10) {
                    this.messageFrames = 0;
                    this.changeState((byte)1);
                    this.showingMessage = false;
                    if (this.roomTitlePending) {
                        this.roomTitleUntil = this.frameCounter + 60;
                        this.roomTitlePending = false;
                    }
                }
                // leftSoftPressed and rightSoftPressed are acted on even without a center press, after the center
                // check.
                if (this.leftSoftPressed) {
                    // The left soft key quits to screen 3 even while the message is up.
                    SoundManager.stopAll();
                    this.screenManager.setMode((byte)1);
                    this.leaveScreen();
                }
                if (this.rightSoftPressed) {
                    SoundManager.stopAll();
                    this.changeState((byte)7);
                }
                break;
            }
            default:
                break;
        }
        // These flags last for one frame only; every mode sees a press only in the frame it
        // arrives. upPressed, downPressed, rightPressed and leftPressed are not cleared here.
        this.nextItemPressed = false;
        this.prevItemPressed = false;
        this.useItemPressed = false;
        this.centerPressed = false;
        this.rightSoftPressed = false;
        this.leftSoftPressed = false;
    }

    /**
     * Mode 9, entered when the death animation ends. Choice 0 continues in place with full energy
     * and 30 invulnerable frames; choice 1 restarts the run and leaves the screen.
     */
    private void handleChoice() {
        // Two choices, 0 and 1. Unlike handleMenu, upPressed and downPressed are not consumed here.
        if (this.upPressed && this.menuSelection > 0) {
            --this.menuSelection;
        } else if (this.downPressed && this.menuSelection < 1) {
            ++this.menuSelection;
        }
        if (this.leftSoftPressed || this.centerPressed) {
            switch (this.menuSelection) {
                case 0: {
                    this.actionType = 0;
                    this.invulnerableUntil = this.frameCounter + 30;
                    this.energy = 100;
                    this.changeState((byte)1);
                    break;
                }
                case 1: {
                    this.screenManager.mode = 0;
                    // screenManager.mode must be 0 before startNewGame and leaveScreen run.
                    this.startNewGame();
                    this.leaveScreen();
                    break;
                }
                default:
                    break;
            }
        }
        // The right soft key leaves the screen without restoring energy.
        if (this.rightSoftPressed) {
            this.leaveScreen();
        }
    }

    private void updateEnding() {
        // The track is picked exactly 15 frames after startFrame: track 1 when itemKinds 56 to 60
        // are all negative, otherwise track 4. handleMenu repeats the same choice when resuming
        // mode 10.
        if (this.frameCounter - this.startFrame == 15) {
            if (GameData.itemKinds[56] < 0 && GameData.itemKinds[57] < 0 && GameData.itemKinds[58] < 0 && GameData.itemKinds[59] < 0 && GameData.itemKinds[60] < 0) {
                SoundManager.play(1, true);
            } else {
                SoundManager.play(4, true);
            }
        }
        ++this.frameCounter;
        if (this.firstLine < this.lineCount - 1) {
            // Precedence makes this (frameCounter % 2) << 1 == 0, true on even frames, so the
            // ending text rises one pixel every other frame, half the speed of the credits.
            if (this.frameCounter % 2 << 1 == 0) {
                --this.lineOffset;
            }
            if (this.lineOffset <= 0) {
                this.lineOffset = lineHeight;
                ++this.firstLine;
            }
        }
        // Once the last line reaches the top, the credits start.
        if (this.firstLine == this.lineCount - 1) {
            this.changeState((byte)11);
        }
    }

    private void updateCredits() {
        ++this.frameCounter;
        // The credits stop scrolling two lines before the end, so the last two lines stay in view.
        if (this.firstLine < this.lineCount - 2) {
            --this.lineOffset;
            if (this.lineOffset <= 0) {
                this.lineOffset = lineHeight;
                ++this.firstLine;
            }
        }
        // Center leaves for screen 3 with screenManager.mode 0; sound is stopped first.
        if (this.centerPressed) {
            SoundManager.stopAll();
            this.screenManager.mode = 0;
            this.screenManager.setScreen((byte)3);
        }
    }

    private void handleMenu() {
        // While interrupted, upPressed and downPressed are left untouched. Otherwise each is consumed here, so
        // one press moves the selection one step within 0..2.
        if (!this.interrupted) {
            if (this.upPressed) {
                this.upPressed = false;
                if (this.menuSelection > 0) {
                    --this.menuSelection;
                }
            } else if (this.downPressed) {
                this.downPressed = false;
                if (this.menuSelection < 2) {
                    ++this.menuSelection;
                }
            }
        }
        if (this.centerPressed || this.leftSoftPressed) {
            if (this.interrupted) {
                this.interrupted = false;
            }
            this.leftSoftPressed = false;
            this.centerPressed = false;
            this.rightSoftPressed = false;
            switch (this.menuSelection) {
                case 0: {
                    // previousMode is 7 when the menu was opened again from itself by onPause;
                    // resuming then falls back to play mode.
                    if (previousMode == 7) {
                        previousMode = 1;
                    }
                    // onPause stopped all sound, so resuming the ending restarts its track, with
                    // the same good-or-bad choice updateEnding makes.
                    if (previousMode == 10 && this.startFrame > 15) {
                        if (GameData.itemKinds[56] < 0 && GameData.itemKinds[57] < 0 && GameData.itemKinds[58] < 0 && GameData.itemKinds[59] < 0 && GameData.itemKinds[60] < 0) {
                            SoundManager.play(1, true);
                        } else {
                            SoundManager.play(4, true);
                        }
                    }
                    this.changeState(previousMode);
                    return;
                }
                case 1: {
                    // refreshScreen is set before the switch to screen 5.
                    this.refreshScreen = true;
                    SoundManager.stopAll();
                    this.screenManager.mode = 1;
                    this.screenManager.setScreen((byte)5);
                    return;
                }
                case 2: {
                    // Quitting to the main menu stops sound, plays sound 0 when sound is on and
                    // leaves for screen 3.
                    SoundManager.stopAll();
                    if (SoundManager.isSoundEnabled()) {
                        SoundManager.play(0, false);
                    }
                    this.screenManager.mode = 1;
                    this.leaveScreen();
                    break;
                }
                default:
                    break;
            }
        }
    }


	/**
	 * Mode 4 handler for the text panel: whole-line scrolling with up and down, closing with
	 * center or the use key once the panel is open, and, when the selected item id is 20, paging
	 * with right and left.
	 */
	private void advanceStory() {
		if (upPressed) {
			if (firstLine > 0) {
				--firstLine;
			}
		} else if (downPressed) {
			// Scrolling down stops once the last VISIBLE_LINES lines are visible; with VISIBLE_LINES lines or
			// fewer, firstLine stays at 0.
			if (firstLine < lineCount - VISIBLE_LINES) {
				++firstLine;
			}
		}
		if (centerPressed || useItemPressed) {
			// The exit input is ignored until panelHeight passes 65.
			if (panelHeight > 65) {
				// Hides any hint left over from paging.
				hintUntil = -1;
				// showRiddleHint is static, so the "collect five riddle parts" message and state 13 come
				// at most once per run; after that, exit always goes to state 1.
				if (showRiddleHint) {
					// Any single collected part, a negative kind, is enough to show the message.
					if (GameData.itemKinds[56] < 0 || GameData.itemKinds[57] < 0 || GameData.itemKinds[58] < 0 || GameData.itemKinds[59] < 0 || GameData.itemKinds[60] < 0) {
						showMessage("Соберите 5 частей загадки, чтобы решить Загадку о Судне. Посмотрите Регистрационную Книгу, там все найденные вами части загадки.", -1);
						showRiddleHint = false;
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
		if (inventory[selectedSlot] == 20) {
			// Right paging walks the pages in order and shows a page only if its source item is
			// collected. For example, from page 1 with item 48 but not item 43 held, case 2 shows
			// the 24 December page and moves chapter on to 3. When nothing lies ahead, chapter is
			// put back.
			if (rightPressed && chapter < 4) {
				++chapter;
				switch (chapter) {
					case 2 :
						if (GameData.itemKinds[43] < 0) {
							panelTitle = "РЕГИСТР. КНИГА";
							hintUntil = -1;
							lines = bodyFont.wrapText(
									"23 декабря 1895\nПогода: Ветренная/ 29} \nНочью сильный юго-западный ветер. Необходимо взять это во внимание, выбирая место, чтобы бросить якорь.".toCharArray(),
									178 - SpriteData.imageWidths[5]);
						} else if (GameData.itemKinds[48] < 0) {
							panelTitle = "РЕГИСТР. КНИГА";
							hintUntil = -1;
							lines = bodyFont.wrapText(
									"24 декабря 1895\nПогода: Сильная облачность/ 14} \nКанун рождества был серый и неясный. Скорости судна снизилась до 4 узлов или даже ниже. Море всё ещё бушует. Повар подготовил большой Рождественский обед мне и другим пассажирам. "
											.toCharArray(),
									178 - SpriteData.imageWidths[5]);
							++chapter;
						} else {
							if (GameData.itemKinds[56] >= 0 && GameData.itemKinds[57] >= 0 && GameData.itemKinds[58] >= 0 && GameData.itemKinds[59] >= 0 && GameData.itemKinds[60] >= 0) {
								--chapter;
							} else {
								// With at least one riddle part held the jump goes straight to
								// page 4, where draw shows the collected parts; lines keep the
								// previous page.
								panelTitle = "ЗАГАДКА СУДНА";
								showHint("Соберите 5 частей загадки, чтобы решить Загадку о Судне.");
								chapter += 2;
							}
						}
						break;
					case 3 :
						if (GameData.itemKinds[48] < 0) {
							panelTitle = "РЕГИСТР. КНИГА";
							hintUntil = -1;
							lines = bodyFont.wrapText(
									"24 декабря 1895\nПогода: Сильная облачность/ 14} \nКанун рождества был серый и неясный. Скорости судна снизилась до 4 узлов или даже ниже. Море всё ещё бушует. Повар подготовил большой Рождественский обед мне и другим пассажирам. "
											.toCharArray(),
									178 - SpriteData.imageWidths[5]);
						} else if (GameData.itemKinds[56] >= 0 && GameData.itemKinds[57] >= 0 && GameData.itemKinds[58] >= 0 && GameData.itemKinds[59] >= 0 && GameData.itemKinds[60] >= 0) {
							--chapter;
						} else {
							panelTitle = "ЗАГАДКА СУДНА";
							showHint("Соберите 5 частей загадки, чтобы решить Загадку о Судне.");
							++chapter;
						}
						break;
					case 4 :
						if (GameData.itemKinds[56] >= 0 && GameData.itemKinds[57] >= 0 && GameData.itemKinds[58] >= 0 && GameData.itemKinds[59] >= 0 && GameData.itemKinds[60] >= 0) {
							--chapter;
						} else {
							panelTitle = "ЗАГАДКА СУДНА";
							showHint("Соберите 5 частей загадки, чтобы решить Загадку о Судне.");
						}
						break;
					default :
						break;
				}
				// Every page change scrolls back to the top.
				lineCount = lines.length;
				firstLine = 0;
				// Returning here stops the same frame from also paging back when leftPressed is set.
				return;
			}
			if (leftPressed) {
				// Left paging mirrors right paging, stepping one page further back when a page's
				// item is missing; at page 1 a missing story item puts chapter back where it was.
				if (chapter > 1) {
					--chapter;
					switch (chapter) {
						case 1 :
							if (GameData.itemKinds[20] < 0) {
								panelTitle = "ИСТОРИЯ";
								hintUntil = -1;
								lines = bodyFont.wrapText(
										"Особняк принадлежит Браунам с 1850.\n Брауны также владеют фабрикой. Женщины в семье Браунов также работают на фабрике.\nБрауны любят путешествовать в Рождество."
												.toCharArray(),
										178 - SpriteData.imageWidths[5]);
							} else {
								++chapter;
							}
							break;
						case 2 :
							if (GameData.itemKinds[43] < 0) {
								panelTitle = "РЕГИСТР. КНИГА";
								hintUntil = -1;
								lines = bodyFont.wrapText(
										"23 декабря 1895\nПогода: Ветренная/ 29} \nНочью сильный юго-западный ветер. Необходимо взять это во внимание, выбирая место, чтобы бросить якорь."
												.toCharArray(),
										178 - SpriteData.imageWidths[5]);
							} else {
								panelTitle = "ИСТОРИЯ";
								hintUntil = -1;
								lines = bodyFont.wrapText(
										"Особняк принадлежит Браунам с 1850.\n Брауны также владеют фабрикой. Женщины в семье Браунов также работают на фабрике.\nБрауны любят путешествовать в Рождество."
												.toCharArray(),
										178 - SpriteData.imageWidths[5]);
								--chapter;
							}
							break;
						case 3 :
							if (GameData.itemKinds[48] < 0) {
								panelTitle = "РЕГИСТР. КНИГА";
								hintUntil = -1;
								lines = bodyFont.wrapText(
										"24 декабря 1895\nПогода: Сильная облачность/ 14} \nКанун рождества был серый и неясный. Скорости судна снизилась до 4 узлов или даже ниже. Море всё ещё бушует. Повар подготовил большой Рождественский обед мне и другим пассажирам. "
												.toCharArray(),
										178 - SpriteData.imageWidths[5]);
							} else if (GameData.itemKinds[43] < 0) {
								panelTitle = "РЕГИСТР. КНИГА";
								hintUntil = -1;
								lines = bodyFont.wrapText(
										"23 декабря 1895\nПогода: Ветренная/ 29} \nНочью сильный юго-западный ветер. Необходимо взять это во внимание, выбирая место, чтобы бросить якорь."
												.toCharArray(),
										178 - SpriteData.imageWidths[5]);
								--chapter;
							} else if (GameData.itemKinds[20] < 0) {
								panelTitle = "ИСТОРИЯ";
								hintUntil = -1;
								lines = bodyFont.wrapText(
										"Особняк принадлежит Браунам с 1850.\n Брауны также владеют фабрикой. Женщины в семье Браунов также работают на фабрике.\nБрауны любят путешествовать в Рождество."
												.toCharArray(),
										178 - SpriteData.imageWidths[5]);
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

	/**
	 * Mode 5: the arrows scroll the map in steps of 3, center re-centres it on the player and the
	 * use key closes it; each direction keeps the floor's outermost room inside the frame.
	 */
	private void updateFloorMap() {
		if (rightPressed) {
			// The test runs before the step of 3, so the sum mapScrollX + offset/20 never drops below
			// 1. In the same way, the leftPressed branch caps it at 125.
			if (mapScrollX + GameData.roomMapX[GameData.floorFirstRoom[floor] + GameData.rightmostRoom] / 20 > 3) {
				mapScrollX -= 3;
			}
		} else if (leftPressed) {
			if (mapScrollX + (GameData.roomMapX[GameData.floorFirstRoom[floor] + GameData.leftmostRoom] + GameData.roomWidths[GameData.leftmostRoom]) / 20 < 123) {
				mapScrollX += 3;
			}
		}
		if (downPressed) {
			// The mapScrollY window works the same way: the sum stays from 1 to 75.
			if (mapScrollY + GameData.roomMapY[GameData.floorFirstRoom[floor] + GameData.lowestRoom] > 3) {
				mapScrollY -= 3;
			}
		} else if (upPressed) {
			if (mapScrollY + GameData.roomMapY[GameData.floorFirstRoom[floor] + GameData.highestRoom] + 5 < 73) {
				mapScrollY += 3;
			}
		}
		if (centerPressed) {
			centerFloorMap();
		}
		if (useItemPressed) {
			// The use key closes the map, just as using the map item (kind 10) in useItem opened
			// it.
			changeState((byte) 1);
		}
	}

	private void centerFloorMap() {
		// 63 and 38 are the midpoints of the 3..123 and 3..73 windows. For example, an offset of
		// 200 with playerX 40 gives mapScrollX = 63 - 240/20 = 51, since integer division truncates.
		mapScrollX = 63 - (GameData.roomMapX[GameData.floorFirstRoom[floor] + roomIndex] + playerX) / 20;
		mapScrollY = 38 - GameData.roomMapY[GameData.floorFirstRoom[floor] + roomIndex];
	}




    // Плавно сдвигает камеру к цели и пересчитывает смещения фона.
    private void panCameraTo(int target) {
        // Integer division stops the move once the gap is under 3 px (2 / 3 == 0), which is why
        // the callers treat a gap of 3 or less as arrival; a gap of exactly 3 still moves 1 px.
        // Scenes use this rather than updateScroll so the camera can follow any target, not just
        // the player.
        cameraX += (target - cameraX) / 3;
        // Keeps the background tile origin left of the screen: for cameraX 130 and tile width
        // 50, -130 % 50 - 50 = -80. The tile width comes from imageWidths[17] when floor is 2 and from
        // imageWidths[16] otherwise.
        upperStripeX = -cameraX % (floor != 2 ? SpriteData.imageWidths[16] : SpriteData.imageWidths[17]) - (floor != 2 ? SpriteData.imageWidths[16] : SpriteData.imageWidths[17]);
        lowerStripeX = -cameraX % SpriteData.imageWidths[14] - SpriteData.imageWidths[14];
        // The flip alternates every imageWidths[14] pixels of scroll: with 40, cameraX 90 gives 90
        // / 40 = 2, so no flip.
        bgFlip = cameraX / SpriteData.imageWidths[14] % 2 == 0;
    }

    /**
     * Intro: a dialogue line, a pan toward playerX, a run back left, then the marker and item 14.
     */
    private void advanceIntro() {
        // Scene 3 starts from drawMap in floor 1, room 0, once the girl's tile centre is right of
        // x -5 on screen.
        clearFlags();
        switch (script[eventId]) {
            case 0:
                showMessage("Анна, \"О боже! Здесь висит так много кукол! \"", 29);
                messageTimer = 60;
                changeState((byte) 12);
                advanceScript();
                break;
            case 1:
                showingMessage = false;
                // This target puts the player at x 210 in the view, near its right edge.
                int target = playerX - 240 + 30;
                // Shifts girlX by exactly the step panCameraTo is about to add to cameraX,
                // so girlX + cameraX (the world position) stays fixed while the camera
                // pans. This must be computed before panCameraTo changes cameraX.
                girlX -= (target - cameraX) / 3;
                panCameraTo(target);
                if (abs(target - cameraX) <= 3) {
                    advanceScript();
                }
                break;
            case 2:
                // Scrolls back at a fixed walkStep per frame and stops at 0. The background
                // offsets are recomputed here because panCameraTo's one-third easing is not used.
                cameraX -= walkStep;
                cameraX = max(cameraX, 0);
                upperStripeX = -cameraX % SpriteData.imageWidths[16] - SpriteData.imageWidths[16];
                lowerStripeX = -cameraX % SpriteData.imageWidths[14] - SpriteData.imageWidths[14];
                bgFlip = cameraX / SpriteData.imageWidths[14] % 2 == 0;
                SpriteData.advanceAnimation(35, false);
                // The camera moves left by walkStep this frame, so adding walkStep back
                // cancels it and leaves a 6 px walk left in world space. With walkStep 5 the
                // sprite moves 1 px on screen.
                girlX = girlX - 6 + walkStep;
                leftPressed = true;
                // After 20 frames of walking the camera back, the screen starts flashing.
                if (frameCounter - startFrame > 20) {
                    advanceScript();
                    // Steps 2 to 4 set flashing and flashFrame by hand; updateFrame's flash timer
                    // turns flashing off more than 2 frames after flashFrame.
                    flashing = true;
                }
                break;
            case 3:
                if (frameCounter - startFrame > 2) {
                    advanceScript();
                    flashFrame = frameCounter;
                }
                break;
            case 4:
                if (frameCounter - startFrame == 4) {
                    flashFrame = frameCounter;
                    flashing = true;
                }
                if (frameCounter - startFrame > 10) {
                    advanceScript();
                }
                break;
            case 5:
                leftPressed = true;
                if (frameCounter - startFrame > 15) {
                    // Stores the marker in world coordinates. It must be read before girlX is
                    // reset to -1.
                    hitX = girlX + cameraX;
                    hitY = girlY;
                    girlX = -1;
                    changeState((byte) 1);
                    // Item 14 is collected after leaving the scene; its pickup flight starts at
                    // hitX - cameraX, the girl's last position.
                    collectItem((byte) 14);
                }
                break;
            default:
                changeState((byte) 1);
                break;
        }
    }

    /**
     * Scene 4, started by drawMap when the girl's tile in floor 1, room 13 is drawn, pans to the
     * player, plays the dialogue, walks the girl off to the right and ends with a white flash.
     */
    private void advanceMeeting() {
        clearFlags();
        switch (script[eventId]) {
            case 0:
                // For the first 5 frames after the scene starts, rightPressed is held on each
                // call.
                if (frameCounter - sceneStartFrame < 5) {
                    rightPressed = true;
                }
                else {
                    advanceScript();
                }
                break;
            case 1:
                int target;
                // The view settles with the player 30 px from its left edge; the girlX shift keeps
                // the girl fixed in the world while the camera moves.
                if (abs((target = playerX - 30) - cameraX) < 3) {
                    advanceScript();
                }
                girlX -= (target - cameraX) / 3;
                panCameraTo(target);
                break;
            case 2:
                messageTimer = 60;
                changeState((byte) 12);
                showMessage("Девочка, \"Почему ты всё ещё жива?\"", 58);
                advanceScript();
                break;
            case 3:
                messageTimer = 60;
                changeState((byte) 12);
                showMessage("Anna, \" Кто ты? \"", 29);
                advanceScript();
                break;
            case 4:
                messageTimer = 60;
                changeState((byte) 12);
                showMessage("Девочка, \"Все они ужасно утонули.\"", 58);
                advanceScript();
                break;
            case 5:
                messageTimer = 60;
                changeState((byte) 12);
                showMessage("Почему ты всё ещё жива?", 58);
                advanceScript();
                break;
            case 6:
                messageTimer = 60;
                changeState((byte) 12);
                showMessage("Это несправедливо! \"", 58);
                advanceScript();
                break;
            case 7:
                advanceScript();
                break;
            case 8:
                showingMessage = false;
                girlX += 6;
                // The walk animation is started only while currentMode is not 12.
                if (currentMode != 12) {
                    SpriteData.advanceAnimation(35, false);
                }
                if (frameCounter - startFrame > 20) {
                    girlX = -1;
                    advanceScript();
                    // The next drawWorld fills the screen with white and skips the rest of that
                    // frame.
                    requestFlash(16777215);
                }
                break;
            case 9:
                if (frameCounter - startFrame > 1) {
                    girlX = -1;
                    // script[4] stays at 9, so the scene never restarts.
                    startFrame = frameCounter;
                    changeState((byte) 1);
                }
                break;
            default:
                changeState((byte) 1);
                break;
        }
    }

    /**
     * Scene 5, started by drawWorld once item 45 is in the inventory, selects that trap, uses it,
     * forces it to fire and opens door pair 56.
     */
    private void advanceTrapTutorial() {
        clearFlags();
        switch (script[eventId]) {
            case 0:
                if (frameCounter - sceneStartFrame > 10) {
                    messageTimer = 60;
                    changeState((byte) 12);
                    showMessage("Среди списка предметов, выберите ловушку против зла и нажмите 0, для использования.", -1);
                    advanceScript();
                }
                break;
            case 1:
                messageTimer = 60;
                changeState((byte) 12);
                showMessage("Смертельная Ловушка: ловушка будет инициирована, как только враг вступит в круг.", -1);
                advanceScript();
                break;
            case 2:
                showingMessage = false;
                // Picks the first of the itemCount entries equal to 45; index 3 gives a message
                // offset of 150. If there is none, selectedSlot and targetItemOffset keep their
                // previous values.
                for (int i = 0; i < itemCount; i++) {
                    if (inventory[i] == 45) {
                        selectedSlot = i;
                        targetItemOffset = selectedSlot * 50;
                        break;
                    }
                }
                startFrame = frameCounter;
                // updateFrame handles the use press in this same tick and places the selected trap
                // through useItem and startTrap.
                useItemPressed = true;
                advanceScript();
                break;
            case 3:
                if (frameCounter - startFrame > 20) {
                    advanceScript();
                }
                break;
            case 4:
                if (frameCounter - startFrame > 20) {
                    advanceScript();
                    // Sets the fire frame to now and arms the trap, so it fires at once even if
                    // its own delay or, for kind 7, an enemy touch has not happened yet.
                    trapFireFrame = frameCounter;
                    trapArmed = true;
                }
                break;
            case 5:
                if (frameCounter - startFrame < 20) {
                    // Calls updateTrap on top of the call inside updateFrame while the firing
                    // plays out.
                    updateTrap();
                    return;
                }
                messageTimer = 60;
                changeState((byte) 12);
                showMessage("По отдельности, вы можете использовать ловушки в любое время.", -1);
                // Opens door pair 56, with sound 2.
                setFlagPair(56);
                advanceScript();
                break;
            case 6:
                advanceScript();
                break;
            case 7:
                showingMessage = false;
                changeState((byte) 1);
                break;
            default:
                changeState((byte) 1);
                break;
        }
    }

    /**
     * Scene 6, started by drawMap in floor 2, room 1, pans to the player, plays the shipwreck
     * dialogue, walks the girl away, gives items 46 and 51 and opens door pair 60.
     */
    private void advanceFlashback() {
        clearFlags();
        switch (script[eventId]) {
            case 0:
                // For the first 10 frames after the scene starts, rightPressed is held on each
                // call.
                if (frameCounter - sceneStartFrame < 10) {
                    rightPressed = true;
                } else {
                    advanceScript();
                }
                break;
            case 1:
                int target;
                if (abs((target = max(0, playerX - 60)) - cameraX) < 3) {
                    messageTimer = 10;
                    changeState((byte) 12);
                    advanceScript();
                }
                girlX -= (target - cameraX) / 3;
                panCameraTo(target);
                break;
            case 2:
                messageTimer = 60;
                changeState((byte) 12);
                showMessage("Анна, \" 15 лет тому назад, Я была одной из пассажиров на судне Надежда\".", 29);
                advanceScript();
                break;
            case 3:
                messageTimer = 60;
                changeState((byte) 12);
                showMessage("Кораблекрушение убило всех... кроме меня. Я была единственной уцелевшей.", 29);
                advanceScript();
                break;
            case 4:
                messageTimer = 60;
                changeState((byte) 12);
                showMessage("Я была виновата в этом.", 29);
                advanceScript();
                break;
            case 5:
                messageTimer = 60;
                changeState((byte) 12);
                showMessage("Это ввело меня в сильную депрессию и иногда я не могу поверить, что я всё ещё жива. \"", 29);
                advanceScript();
                break;
            case 6:
                messageTimer = 60;
                changeState((byte) 12);
                showMessage("Девочка, \"Я замёрзла в холодной морской воде, ищущая надежду.\"", 58);
                advanceScript();
                break;
            case 7:
                messageTimer = 60;
                changeState((byte) 12);
                showMessage("Анна, \" Да..., я припоминаю, что находилась в холодной воде.... и чей-то слабый голос, поблизости, шептал ...\"", 29);
                advanceScript();
                break;
            case 8:
                messageTimer = 60;
                changeState((byte) 12);
                showMessage("Анна, \"Выживи! Моя девочка! Не теряй надежду, ты всё ещё жива!\"", 29);
                advanceScript();
                break;
            case 9:
                messageTimer = 60;
                changeState((byte) 12);
                showMessage("Девочка, \"Ты наконец вспомнила слова моей мамы?", 58);
                advanceScript();
                break;
            case 10:
                advanceScript();
                break;
            case 11:
                SpriteData.advanceAnimation(35, false);
                if (SpriteData.animSteps[35] % 2 == 0) {
                    girlX += 6;
                } else {
                    girlX += 3;
                }
                if (frameCounter - startFrame > 15) {
                    showingMessage = false;
                    advanceScript();
                }
                break;
            case 12:
                if (frameCounter - startFrame > 15) {
                    collectItem((byte) 46);
                    collectItem((byte) 51);
                    showHint("Вы нашли 2 эликсира.");
                    advanceScript();
                }
                break;
            case 13:
                if (frameCounter - startFrame > 15) {
                    setFlagPair(60);
                    showHint("Комната 303 открыта!");
                    girlX = -1;
                    changeState((byte) 1);
                }
                break;
            default:
                changeState((byte) 1);
                break;
        }
    }

    /**
     * Escape: the girl enters from the side of the level playerX lies in, speaks, and item 47 is
     * collected.
     */
    private void advanceEscape() {
        clearFlags();
        switch (script[eventId]) {
            case 0:
                // The side of the level decides the entry: for length 800, playerX below 200 picks
                // the right side and above 600 the left. Between the two, playerFacingLeft keeps its
                // earlier value.
                if (playerX < GameData.roomWidths[roomIndex] / 4) {
                    rightPressed = true;
                    playerFacingLeft = false;
                } else if (playerX > GameData.roomWidths[roomIndex] / 4 * 3) {
                    leftPressed = true;
                    playerFacingLeft = true;
                }
                if (frameCounter - sceneStartFrame > 2) {
                    advanceScript();
                }
                break;
            case 1:
                // Starts just off the screen edge, using the sprite speed as a margin: from the
                // left when playerFacingLeft is set, past x 240 otherwise.
                girlX = playerFacingLeft ? -SpriteData.animWidths[35] : 240 + SpriteData.animWidths[35];
                advanceScript();
                break;
            case 2:
                SpriteData.advanceAnimation(35, false);
                girlX += playerFacingLeft ? 6 : -6;
                // Walks until the sprite's world x is within 100 px of playerX.
                if (abs(playerX - (girlX + cameraX)) < 100) {
                    advanceScript();
                }
                break;
            case 3:
                int target;
                // Left entry keeps playerX 180 px in from the left edge, never below 0. Right entry
                // clamps to length - 240 so the view stays inside the level: length 800, playerX 700
                // gives min(640, 560) = 560.
                if (abs((target = playerFacingLeft ? max(playerX - 240 + 60, 0) : min(playerX - 60, GameData.roomWidths[roomIndex] - 240)) - cameraX) < 3) {
                    messageTimer = 30;
                    changeState((byte) 12);
                    advanceScript();
                }
                girlX -= (target - cameraX) / 3;
                panCameraTo(target);
                break;
            case 4:
                messageTimer = 60;
                changeState((byte) 12);
                showMessage("Девочка, \"Вот - ваш ключ к будущему. Удачи!\"", 58);
                advanceScript();
                break;
            case 5:
                showingMessage = false;
                if (frameCounter - startFrame > 2) {
                    flashing = true;
                    flashFrame = frameCounter;
                    advanceScript();
                }
                break;
            case 6:
                if (playerFacingLeft) {
                    leftPressed = true;
                }
                else {
                    rightPressed = true;
                }
                if (frameCounter - startFrame > 4) {
                    requestFlash(16777215);
                    advanceScript();
                    flashFrame = frameCounter;
                }
                break;
            case 7:
                if (frameCounter - startFrame == 4) {
                    flashFrame = frameCounter;
                    flashing = true;
                }
                if (frameCounter - startFrame > 20) {
                    requestFlash(16777215);
                    hitX = girlX + cameraX;
                    // The marker height is fixed here, unlike the intro, which uses girlY.
                    hitY = 212;
                    girlX = -1;
                    collectItem((byte) 47);
                    changeState((byte) 1);
                    startFrame = frameCounter;
                }
                break;
        }
    }

    /**
     * Pans to 120 px left of girlX, shows the line, then revives the scene's enemies and clears
     * enemyFrame.
     */
    private void advanceSpirit() {
        switch (script[eventId]) {
            case 0:
                int target;
                if (abs((target = girlX - 120) - cameraX) < 3) {
                    advanceScript();
                }
                panCameraTo(target);
                break;
            case 1:
                showMessage("Анна, \" Зло, оживай!\"", 58);
                messageTimer = frameCounter + 20;
                SpriteData.advanceAnimation(36, false);
                if (frameCounter - startFrame > 20) {
                    showingMessage = false;
                    advanceScript();
                }
                break;
            case 2:
                // Resets every enemy of the current scene, from roomEntityStarts[roomIndex] up to but not
                // including roomEntityStarts[roomIndex + 1], so roomEntityStarts needs an entry at roomIndex + 1.
                // Because k is a byte, a scene must hold fewer than 128 enemies.
                for (byte k = 0; k < GameData.roomEntityStarts[roomIndex + 1] - GameData.roomEntityStarts[roomIndex]; k++) {
                    GameData.entityModes[GameData.roomEntityStarts[roomIndex] + k] = 1;
                    // Restores each enemy's position from entitySpawnX.
                    GameData.entityX[GameData.roomEntityStarts[roomIndex] + k] = GameData.entitySpawnX[GameData.roomEntityStarts[roomIndex] + k];
                }
                for (int i = 0; i < enemyFrame.length; i++) {
                    enemyFrame[i] = 0;
                }
                changeState((byte) 1);
                break;
        }
    }

    private void advanceGhostAppear() {
        switch (script[eventId]) {
            case 0:
                showMessage("Анна, \"Ничего себе! Это же призрак! И он хочет напасть на меня!\"", 29);
                messageTimer = 60;
                changeState((byte) 12);
                advanceScript();
                break;
            case 1:
                showingMessage = false;
                int target = max(0, GameData.entityX[GameData.roomEntityStarts[roomIndex]] - 120);
                panCameraTo(target);
                if (abs(target - cameraX) <= 3) {
                    advanceScript();
                }
                break;
            case 2:
                showMessage("Призрак, \"Привет! Меня зовут Дэниель. Я жду мисс Браун.\"", -1);
                messageTimer = 60;
                changeState((byte) 12);
                advanceScript();
                break;
            case 3:
                changeState((byte) 1);
                break;
        }
    }

    private void advanceDoors() {
        switch (script[eventId]) {
            case 0:
                showMessage("Анна, \"Похоже, все двери захлопнулись.\"", 29);
                messageTimer = 60;
                changeState((byte) 12);
                advanceScript();
                break;
            case 1:
                showingMessage = false;
                int target = max(0, GameData.entityX[GameData.roomEntityStarts[roomIndex]] - 120);
                panCameraTo(target);
                if (abs(target - cameraX) <= 3) {
                    advanceScript();
                }
                break;
            case 2:
                showMessage("Победите всех врагов, чтобы отпереть двери.", -1);
                messageTimer = 60;
                changeState((byte) 12);
                advanceScript();
                break;
            case 3:
                changeState((byte) 1);
                break;
        }
    }

    private void advanceDollWarning() {
        switch (script[eventId]) {
            case 0:
                showMessage("Все куклы движутся к Анне! Уклонитесь от их нападения!", -1);
                messageTimer = 60;
                changeState((byte) 12);
                advanceScript();
                break;
            case 1:
                showMessage("Кукла тихо сидит на диване.", -1);
                messageTimer = 60;
                changeState((byte) 12);
                advanceScript();
                break;
            case 2:
                script[eventId] = 0;
                changeState((byte) 1);
                break;
        }
    }




    private void advanceBossIntro() {
        // Each script value is a step. Message steps set state 12 with messageTimer 60 and advance at
        // once. Camera steps repeat every frame until the view is within 3 pixels of the target.
        // Values past the last case do nothing.
        switch (this.script[this.eventId]) {
            case 0:
                this.playerFacingLeft = false;
                this.showMessage("Anna, \" Кто ты?\"", 29);
                this.messageTimer = 60;
                this.changeState((byte) 12);
                this.advanceScript();
                return;
            case 1: {
                this.showingMessage = false;
                int target = max(0, girlX - 120);
                this.panCameraTo(target);
                if (abs(target - this.cameraX) <= 3) {
                    this.advanceScript();
                    return;
                }
                break;
            }
            case 2:
                this.showMessage("Девочка, \"Я - маленькая Анна. Я - ваше подобие, в детстве.\"", 58);
                this.messageTimer = 60;
                this.changeState((byte) 12);
                this.advanceScript();
                return;
            case 3: {
                this.showingMessage = false;
                int target = max(0, this.playerX - 120);
                this.panCameraTo(target);
                if (abs(target - this.cameraX) <= 3) {
                    this.advanceScript();
                    return;
                }
                break;
            }
            case 4:
                this.showMessage("Анна, \"......\"", 29);
                this.messageTimer = 60;
                this.changeState((byte) 12);
                this.advanceScript();
                return;
            case 5: {
                int target = max(0, girlX - 120);
                this.panCameraTo(target);
                if (abs(target - this.cameraX) <= 3) {
                    this.advanceScript();
                    return;
                }
                break;
            }
            case 6:
                this.showMessage("Девочка, \"Я пребываю в печали, которую ты оставила мне.\"", 58);
                this.messageTimer = 60;
                this.changeState((byte) 12);
                this.advanceScript();
                return;
            case 7: {
                this.showingMessage = false;
                int target = max(0, this.playerX - 120);
                this.panCameraTo(target);
                if (abs(target - this.cameraX) <= 3) {
                    this.advanceScript();
                    return;
                }
                break;
            }
            case 8:
                this.showMessage("Победите маленькую Анну и остальных противников.", -1);
                this.messageTimer = 60;
                this.changeState((byte) 12);
                this.advanceScript();
                return;
            case 9:
                this.changeState((byte) 1);
                break;
            default:
                return;
        }
    }

    private void advanceBossDefeat() {
        switch (this.script[this.eventId]) {
            case 0:
                // Waits more than 12 frames after sceneStartFrame before the next step.
                if (this.frameCounter - this.sceneStartFrame > 12) {
                    this.advanceScript();
                    girlHurt = false;
                    return;
                }
                break;
            case 1:
                this.messageTimer = 60;
                this.changeState((byte) 12);
                this.showMessage("Девочка, \" Надейся на лучшее и береги свою жизнь. \"", 58);
                this.advanceScript();
                return;
            case 2:
                this.advanceScript();
                this.changeState((byte) 1);
                break;
            default:
                break;
        }
    }

    private void advanceScript() {
        this.startFrame = this.frameCounter;
        this.script[this.eventId]++;
    }

    private void showMessage(String text, int portraitImage) {
        this.showingMessage = true;
        this.messageImage = portraitImage;
        if (portraitImage != -1) {
            // With an image, the wrap width is 236 minus that sprite's offset; an offset of 40
            // leaves 196. Image -1 uses a fixed 220. lineCursor restarts at the first wrapped
            // line.
            this.messageLines = bodyFont.wrapText(text.toCharArray(), 236 - SpriteData.imageWidths[this.messageImage]);
        } else {
            this.messageLines = bodyFont.wrapText(text.toCharArray(), 220);
        }
        this.messageLineCount = this.messageLines.length;
        this.lineCursor = 0;
    }

    private void updateFrame() {
        SpriteData.advanceAnimation(37, false);
        this.animTicks++;
        if (this.dropTimer == -1) {
            SpriteData.animSteps[11] = 3 + this.animTicks / 6 % 2;
            SpriteData.animSteps[12] = 3 + this.animTicks / 6 % 2;
            if (ScreenManager.randomUpTo(100) < 1) {
                this.dropTimer = this.frameCounter;
                this.blinking = this.frameCounter % 2 == 0;
            }
        } else {
            if (SpriteData.animFinished[11]) {
                this.dropTimer = -1;
                SpriteData.startSprite(11);
                SpriteData.animSteps[11] = 3 + this.animTicks / 6 % 2;
            }
            if (SpriteData.animFinished[12]) {
                this.dropTimer = -1;
                SpriteData.startSprite(12);
                SpriteData.animSteps[12] = 3 + this.animTicks / 6 % 2;
            }
            SpriteData.advanceAnimation(11, this.blinking);
            SpriteData.advanceAnimation(12, this.blinking);
        }
        if (this.flashFrame == -1) {
            if (ScreenManager.randomUpTo(200) < 1) {
                this.flashFrame = this.frameCounter;
                this.flashing = true;
            }
        } else if (this.frameCounter - this.flashFrame > 2) {
            this.flashFrame = -1;
            this.flashing = false;
        } else if (ScreenManager.randomUpTo(100) < 30) {
            this.flashFrame = this.frameCounter;
            this.flashing = false;
        }
        prevPlayerX = playerX;
        prevPlayerY = playerY;
        switch (actionType) {
            case 0:
                if (isDirectionPressed()) {
                    changeAction(1);
                }
                break;
            case 1:
                if (isDirectionPressed()) {
                    handleMovement();
                    break;
                }
                changeAction(0);
                break;
            case 2:
                if (frameCounter > trapReadyFrame) {
                    changeAction(0);
                    break;
                }
                if (isDirectionPressed()) {
                    resetTrapBounds();
                    barValue = 0;
                    changeAction(1);
                }
                break;
            case 3:
                escapeMeter -= 2;
                if (frameCounter % 2 == 0) {
                    energy--;
                }
                if (centerPressed) {
                    centerPressed = false;
                    escapeMeter += 10;
                    SpriteData.advanceAnimation(5, false);
                }
                // escapeMeter is a byte. It drops by 2 per frame and each press adds 10, so it peaks
                // near 108 before the > 100 test ends the action, which stays within byte range.
                showProgressLabel(escapeMeter, "", 255);
                if (escapeMeter <= 0) {
                    escapeMeter = 1;
                    barValue = 1;
                    break;
                }
                if (escapeMeter > 100) {
                    changeAction(0);
                    barValue = 0;
                }
                break;
            case 5:
                if (SpriteData.animSteps[6] == 0) {
                    requestFlash(1);
                }
                if (SpriteData.animFinished[6]) {
                    changeAction(6);
                    SpriteData.animFinished[6] = false;
                }
                SpriteData.advanceAnimation(6, false);
                break;
            default:
                break;
        }
        if (energy <= 0) {
            changeAction(5);
            barValue = 0;
        }
        // The general center-press handler is suppressed in room 5 of floor 2.
        if (centerPressed && (floor != 2 || roomIndex != 5)) {
            centerPressed = false;
            searchHotspot();
        }
        if (pickupItem != -1) {
            // pickupX closes a quarter of its gap to 152 each frame and settles just below 150.
            int step = (150 - pickupX + 2) / 4;
            pickupX += step;
            pickupY += (284 - pickupY) / 4;
            // Integer quarter-steps stop moving once the gap drops below 4 (gap / 4 == 0). Without
            // the "< 4" test pickupY would stall at about 281 and the panel would never close.
            // From 0 it runs 71, 124, 164, ... and closes near 281.
            if (284 - pickupY < 4 || prevItemPressed || nextItemPressed) {
                pickupItem = -1;
            }
        }
        if (leftSoftPressed) {
            SoundManager.stopAll();
            this.screenManager.mode = 1;
            leaveScreen();
        }
        if (rightSoftPressed) {
            SoundManager.stopAll();
            changeState((byte) 7);
        }
        animTick++;
        updateTrap();
        if (useItemPressed) {
            useItemPressed = false;
            if (inventory[selectedSlot] != -1) {
                itemOffset = targetItemOffset;
                useItem(selectedSlot);
            }
            flashing = false;
        }
        if (prevItemPressed) {
            prevItemPressed = false;
            if (selectedSlot > 0) {
                selectedSlot--;
                targetItemOffset = selectedSlot * 50;
            }
            if (inventory[selectedSlot] != -1) {
                showHint(GameData.itemDescriptions[inventory[selectedSlot]]);
            }
        } else if (nextItemPressed) {
            nextItemPressed = false;
            if (selectedSlot < itemCount - 1) {
                selectedSlot++;
                targetItemOffset = selectedSlot * 50;
            }
            if (inventory[selectedSlot] != -1) {
                showHint(GameData.itemDescriptions[inventory[selectedSlot]]);
            }
        }
        if (targetItemOffset > itemOffset) {
            itemOffset += max((targetItemOffset - itemOffset) / 3, 1);
        } else if (targetItemOffset < itemOffset) {
            itemOffset += min((targetItemOffset - itemOffset) / 3, -1);
        }
        int frameSpan = SpriteData.animStarts[1] - SpriteData.animStarts[0];
        if (floor == 1) {
            if (currentMode != 6 && currentMode != 12) {
                for (int i = 0; i < GameData.roomEntityStarts[roomIndex + 1] - GameData.roomEntityStarts[roomIndex]; i++) {
                    int objectIndex = GameData.roomEntityStarts[roomIndex] + i;
                    if (GameData.entityModes[objectIndex] != 5 && wakeModes[i] == 2
                            && playerX < GameData.entityX[objectIndex] + (facingLeft[i] ? 42 : 65)
                            && playerX > GameData.entityX[objectIndex] - (facingLeft[i] ? 65 : 42)
                            && playerY < GameData.entityY[objectIndex] + 20
                            && playerY > GameData.entityY[objectIndex] - 20) {
                        enemyAwake[i] = true;
                    }
                    if (enemyAwake[i] && GameData.entityModes[objectIndex] != 5) {
                        if (wakeFrames[i] < frameSpan - 1) {
                            barValue = -1;
                            wakeFrames[i]++;
                            GameData.entityModes[objectIndex] = 1;
                        }
                        if (wakeFrames[i] == frameSpan - 1) {
                            updateEnemies();
                        }
                    }
                }
            }
        } else {
            updateEnemies();
        }
        // one bubble-sort pass ordering the objects by their Y position
        for (int i = 0; i < enemyCount + 1 + 1; i++) {
            if (drawOrder[i] != -1 && drawOrder[i + 1] != -1 && getObjectY(drawOrder[i]) > getObjectY(drawOrder[i + 1])) {
                int swap = drawOrder[i];
                drawOrder[i] = drawOrder[i + 1];
                drawOrder[i + 1] = swap;
            }
        }
        // These room-specific checks return early, so updateBoss below runs only when none of
        // them apply.
        if (floor == 0 && roomIndex == 2 && GameData.doorUnlocked[5]
                && GameData.entityModes[GameData.roomEntityStarts[roomIndex]] != 5) {
            clearFlagPair(5);
            return;
        }
        if (floor == 1 && roomIndex == 3 && GameData.doorUnlocked[30]
                && GameData.entityModes[GameData.roomEntityStarts[roomIndex]] != 5) {
            clearFlagPair(30);
            return;
        }
        if (floor == 1 && roomIndex == 8 && GameData.doorUnlocked[42]
                && GameData.entityModes[GameData.roomEntityStarts[roomIndex]] != 5
                && GameData.entityModes[GameData.roomEntityStarts[roomIndex] + 1] != 5) {
            clearFlagPair(43);
            door44WasOpen = GameData.doorUnlocked[44];
            clearFlagPair(44);
            return;
        }
        if (floor == 2 && roomIndex == 3 && GameData.doorUnlocked[62]
                && GameData.entityModes[GameData.roomEntityStarts[roomIndex]] != 5
                && GameData.entityModes[GameData.roomEntityStarts[roomIndex] + 1] != 5) {
            return;
        }
        if (floor == 2 && roomIndex == 5 && currentMode != 6 && currentMode != 12) {
            updateBoss();
        }
    }

    private boolean isDirectionPressed() {
        // These four flags are the movement keys as handleMovement uses them: leftPressed moves
        // left, rightPressed right, upPressed up, downPressed down.
        if (!this.rightPressed && !this.leftPressed && !this.upPressed && !this.downPressed) {
            return false;
        }
        return true;
    }

    private void updateScroll(boolean snap) {
        // This centers the player in a 240-pixel view, clamped to the room. For a room 480 wide,
        // playerX 300 gives 180, and playerX 400 gives 280, clamped to 240.
        int target = min(GameData.roomWidths[this.roomIndex] - 240, max(this.playerX - 120, 0));
        if (snap) {
            this.cameraX = target;
        } else {
            this.cameraX += (target - this.cameraX) / 3;
        }
        int tileWidth = this.floor != 2 ? SpriteData.imageWidths[16] : SpriteData.imageWidths[17];
        upperStripeX = -this.cameraX % tileWidth - tileWidth;
        lowerStripeX = -this.cameraX % SpriteData.imageWidths[14] - SpriteData.imageWidths[14];
        // Flips on each successive tile of width imageWidths[14].
        bgFlip = this.cameraX / SpriteData.imageWidths[14] % 2 == 0;
    }

    private int getObjectY(int index) {
        // Ids below enemyCount are the room's enemies; enemyCount is the player, enemyCount+1 the
        // trap, and anything higher the girl.
        if (index < enemyCount) {
            return GameData.entityY[GameData.roomEntityStarts[this.roomIndex] + index];
        }
        if (index == enemyCount) {
            return this.playerY;
        }
        if (index == enemyCount + 1) {
            return this.trapY;
        }
        return girlY;
    }

    private void handleMovement() {
        if (this.leftPressed) {
            // walkStep is used as the step size, 5 pixels per frame.
            this.playerX -= walkStep;
            if (!this.playerFacingLeft) {
                this.playerFacingLeft = true;
            }
        } else if (this.rightPressed) {
            this.playerX += walkStep;
            if (this.playerFacingLeft) {
                this.playerFacingLeft = false;
            }
        }
        this.updatePlayerBox();
        this.collisionIndex = this.findHitSprite(this.roomIndex, this.floor << 1, playerBox, false);
        if (this.collisionIndex != -1) {
            this.playerX = this.prevPlayerX;
        }
        if (this.upPressed) {
            this.playerY -= walkStep;
            this.updatePlayerBox();
        } else if (this.downPressed) {
            this.playerY += walkStep;
            this.updatePlayerBox();
        }
        this.collisionIndex = this.findHitSprite(this.roomIndex, this.floor << 1, playerBox, false);
        if (this.collisionIndex != -1) {
            this.playerY = this.prevPlayerY;
        }
        this.collisionIndex = this.findHitSprite(this.roomIndex, this.floor << 1, playerBox, true);
        if (this.collisionIndex != -1) {
            short collisionZoneIndex = SpriteData.tileIds[this.floor << 1][this.collisionIndex];
            if (SpriteData.objectStarts[collisionZoneIndex] < SpriteData.objectStarts[collisionZoneIndex + 1]) {
                switch (SpriteData.actionTypes[SpriteData.objectStarts[collisionZoneIndex]]) {
                    case 1:
                        // A door opens only when its flag in doorUnlocked is set and the held
                        // direction matches its code: 17 with upPressed, 37 with downPressed, 16 with
                        // rightPressed, 15 with leftPressed.
                        if (GameData.doorUnlocked[SpriteData.actionArgs[SpriteData.objectStarts[collisionZoneIndex]]]
                                && (this.upPressed && SpriteData.animIds[collisionZoneIndex] == 17
                                        || this.downPressed && SpriteData.animIds[collisionZoneIndex] == 37
                                        || this.rightPressed && SpriteData.animIds[collisionZoneIndex] == 16
                                        || this.leftPressed && SpriteData.animIds[collisionZoneIndex] == 15)) {
                            this.collisionIndex = -1;
                            firstEncounter = false;
                            SoundManager.stopAll();
                            this.showingMessage = false;
                            short zoneStart = SpriteData.objectStarts[collisionZoneIndex];
                            byte transitionCode = SpriteData.actionArgs[zoneStart + 1];
                            // The frame of leaving is stored in the room's visit slot. The slot
                            // index is the room plus floorFirstRoom for the current floor. A
                            // slot value of 0 is read as "never visited", so a visit stamped at
                            // frameCounter 0 looks unvisited.
                            GameData.roomVisitFrames[this.roomIndex + GameData.floorFirstRoom[this.floor]] = this.frameCounter;
                            // doors that lead to another level
                            if (this.floor == 0 && transitionCode == 25) {
                                this.previousFloor = 0;
                                this.floor = 1;
                                this.roomIndex = 1;
                                this.startLevel(this.floor);
                            } else if (this.floor == 1 && transitionCode == 24) {
                                this.previousFloor = 1;
                                this.floor = 0;
                                this.roomIndex = 12;
                                this.startLevel(this.floor);
                            } else if (this.floor == 1 && transitionCode == 57) {
                                this.previousFloor = 1;
                                this.floor = 2;
                                this.roomIndex = 0;
                                this.startLevel(this.floor);
                            } else if (this.floor == 2 && transitionCode == 56) {
                                this.roomIndex = 14;
                                this.previousFloor = 2;
                                this.floor = 1;
                                this.startLevel(this.floor);
                            }
                            if (this.floor == 2) {
                                int row = GameData.floorFirstEntity[this.floor];
                                int offset = 0;
                                while (row < GameData.floorFirstEntity[this.floor + 1]) {
                                    GameData.entityAlive[GameData.floorFirstEntity[this.floor] + offset] = true;
                                    GameData.entityModes[offset] = 0;
                                    row++;
                                    offset++;
                                }
                            }
                            if (this.floor == 0 && transitionCode == 13 && GameData.entityModes[GameData.roomEntityStarts[7]] != 5) {
                                this.startScene((byte) 9);
                                this.roomTitlePending = true;
                            } else if (this.floor == 1 && transitionCode == 43 && this.script[10] == -1) {
                                this.startScene((byte) 10);
                                this.roomTitlePending = true;
                            } else if (this.floor == 2 && transitionCode == 65 && this.script[11] == -1) {
                                clearFlagPair(65);
                                this.startScene((byte) 11);
                                this.roomTitlePending = true;
                            } else if (this.floor == 2 && transitionCode == 66 && showDollsMessage) {
                                this.showMessage("Анна, \"О боже! Здесь висит так много кукол! \"", 29);
                                this.changeState((byte) 13);
                                this.showingMessage = true;
                                showDollsMessage = false;
                            } else if (this.floor == 2 && transitionCode == 67 && this.script[13] == -1) {
                                // -1 marks the girl as unset. It starts at the middle of the
                                // room at Y 206.
                                if (girlX == -1 || girlY == -1) {
                                    girlTargetX = girlX = GameData.roomWidths[this.roomIndex] / 2;
                                    girlY = 206;
                                    girlTargetY = 206;
                                }
                                this.startScene((byte) 13);
                                this.roomTitlePending = true;
                                clearFlagPair(67);
                            }
                            // This runs after any level switch above, so transitionCode is looked
                            // up against the new floor's rooms.
                            this.roomIndex = GameData.doorRooms[transitionCode];
                            enemyCount = GameData.roomEntityStarts[this.roomIndex + 1] - GameData.roomEntityStarts[this.roomIndex];
                            for (int i = 0; i < drawOrder.length; i++) {
                                // Slots 0..enemyCount+2 hold the room's enemies, the player, the
                                // trap and the girl, in that order, matching getObjectY.
                                // The rest are -1 and skipped by the sort.
                                this.drawOrder[i] = i >= enemyCount + 2 + 1 ? -1 : i;
                            }
                            // elapsed is non-zero only for a revisited room. In that case its
                            // objects are put back at the positions held in entitySpawnX and
                            // entitySpawnY.
                            int elapsed = GameData.roomVisitFrames[this.roomIndex + GameData.floorFirstRoom[this.floor]] != 0
                                    ? this.frameCounter - GameData.roomVisitFrames[this.roomIndex + GameData.floorFirstRoom[this.floor]]
                                    : 0;
                            if (elapsed != 0) {
                                for (int entity = GameData.roomEntityStarts[this.roomIndex]; entity < GameData.roomEntityStarts[this.roomIndex + 1]; entity++) {
                                    GameData.entityX[entity] = GameData.entitySpawnX[entity];
                                    GameData.entityY[entity] = GameData.entitySpawnY[entity];
                                }
                            }
                            int objectIndex = GameData.roomEntityStarts[this.roomIndex];
                            int slot = 0;
                            while (objectIndex < GameData.roomEntityStarts[this.roomIndex + 1]) {
                                if (GameData.entityModes[objectIndex] <= 3) {
                                    GameData.entityModes[objectIndex] = 0;
                                    enemyFrame[slot] = 0;
                                    enemyTargetX[slot] = GameData.entityX[objectIndex];
                                    enemyTargetY[slot] = GameData.entityY[objectIndex];
                                }
                                objectIndex++;
                                slot++;
                            }
                            if (this.floor == 1) {
                                this.resetRoomState();
                            }
                            this.playerX = GameData.doorArrivalX[transitionCode];
                            this.playerY = GameData.doorArrivalY[transitionCode];
                            // The room code is "R" plus (floor + 1) * 100 + room + 1.
                            // Difficulty 0, room 4 gives "R105", which also triggers action 0 on
                            // its first visit below.
                            roomCode = new StringBuffer().append("R").append((this.floor + 1) * 100 + this.roomIndex + 1).toString();
                            if (GameData.roomVisitFrames[this.roomIndex + GameData.floorFirstRoom[this.floor]] == 0) {
                                this.roomTitleStyle = 1;
                                this.roomTitleUntil = this.frameCounter + 60;
                                int length = roomCode.length();
                                // The buffers are reallocated only when the code length changes;
                                // otherwise buildText writes into the existing arrays.
                                if (roomCodeAdvances == null || roomCodeAdvances.length != length) {
                                    roomCodeAdvances = new byte[length];
                                    roomCodeAtlasX = new int[length];
                                }
                                roomCodeWidth = SpriteData.buildText(SpriteData.bigFontAdvances, SpriteData.bigFontChars, roomCode, roomCodeAdvances, roomCodeAtlasX);
                                if ((this.floor + 1) * 100 + this.roomIndex + 1 == 105) {
                                    this.startScene((byte) 0);
                                    this.roomTitlePending = true;
                                }
                            } else {
                                this.roomTitleStyle = 2;
                                this.roomTitleUntil = this.frameCounter + 60;
                            }
                            GameData.roomVisitFrames[this.roomIndex + GameData.floorFirstRoom[this.floor]] = this.frameCounter;
                            this.resetTrapBounds();
                            this.hintUntil = this.frameCounter - 1;
                            this.invulnerableUntil = this.frameCounter - 1;
                            this.updateScroll(true);
                            if (this.showSaveHint) {
                                this.showSaveHint = false;
                                this.showMessage("Для того, чтобы сохранить свой прогресс, выберите Книгу Сохранения и нажмите 0.", 46);
                                this.changeState((byte) 13);
                                this.roomTitlePending = true;
                            }
                            if (currentMode == 13) {
                                this.roomTitleUntil = -1;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        this.playerY = max(188, min(this.playerY, 236));
        // The shift binds looser than the subtraction, so inset is (playerY - 188) / 2. The
        // horizontal limits widen lower on screen: at Y 188 X stays within 35..width-35, and at Y
        // 236 the inset is 24, giving 11..width-11.
        int inset = this.playerY - 188 >> 1;
        this.playerX = max(35 - inset, min(this.playerX, GameData.roomWidths[this.roomIndex] - 35 + inset));
        this.updatePlayerBox();
        SpriteData.advanceAnimation(4, false);
        this.updateHotspot();
    }


    // Looks for an animated object (type 9, kind 3) in the columns around the player whose
    // current frame box overlaps rect {x, y, w, h}; stores its hit point and returns its tile index, or -1.
    private final int findHitSprite(int room, int layer, int[] rect, boolean nextFrame) {
        // Only five tile columns around playerX are scanned, clamped to column 0. endCol is
        // exclusive and capped at the room width in tiles.
        int startCol = max(playerX / SpriteData.tileWidths[floor] - 2, 0);
        int endCol = min(playerX / SpriteData.tileWidths[floor] + 3,
                GameData.roomWidths[room] / SpriteData.tileWidths[floor]);
        for (int row = 0; row < SpriteData.rowCounts[floor]; row++) {
            for (int col = startCol; col < endCol; col++) {
                byte tile;
                if ((tile = SpriteData.tileMaps[layer][col + GameData.roomFirstColumns[room]
                        + row * SpriteData.rowStrides[floor]]) != -1) {
                    byte type = SpriteData.tileTypes[layer][tile];
                    short sprite = SpriteData.tileIds[layer][tile];
                    if (type == 9 && SpriteData.objectDrawTypes[sprite] == 3) {
                        byte anim = SpriteData.animIds[sprite];
                        int y = row * SpriteData.tileHeights[floor] + SpriteData.objectOffsetY[sprite] - SpriteData.animOffsetY[anim];
                        int x = col * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[sprite] - SpriteData.animOffsetX[anim];
                        int frame = SpriteData.frameStarts[SpriteData.animStarts[anim]] + (nextFrame ? 1 : 0);
                        // Once doorUnlocked[18] is set, animation 20 is always tested at its third
                        // frame.
                        if (anim == 20 && GameData.doorUnlocked[18]) {
                            frame = SpriteData.frameStarts[SpriteData.animStarts[anim] + 2];
                        }
                        if (frame < SpriteData.frameStarts[SpriteData.animStarts[anim + 1]]
                                && x + SpriteData.partOffsetX[frame] + SpriteData.partWidths[frame] >= rect[0]
                                && rect[0] + rect[2] >= x + SpriteData.partOffsetX[frame]
                                && y + SpriteData.partOffsetY[frame] + SpriteData.partHeights[frame] >= rect[1]
                                && rect[1] + rect[3] >= y + SpriteData.partOffsetY[frame]) {
                            int prev = frame - 1;
                            hitX = x + SpriteData.partOffsetX[prev] + (SpriteData.partWidths[prev] >> 1);
                            hitY = y + SpriteData.partOffsetY[prev];
                            return tile;
                        }
                    }
                }
            }
        }
        return -1;
    }

    private void searchHotspot() {
        boolean described = false;
        //генерация описания комнаты
        if (collisionIndex != -1) {
            // The layer for this lookup is floor * 2.
            short spriteId = SpriteData.tileIds[floor << 1][collisionIndex];
            for (int j = SpriteData.objectStarts[spriteId]; j < SpriteData.objectStarts[spriteId + 1]; j++) {
                switch (SpriteData.actionTypes[j]) {
                    case 1: {
                        // The door code always comes from the second argument of the sprite's
                        // action list, whatever j is. The room number is (floor + 1) * 100 +
                        // code + 1, so floor 1 with code 4 reads 205.
                        byte targetRoom = GameData.doorRooms[SpriteData.actionArgs[SpriteData.objectStarts[spriteId] + 1]];
                        // Sprite 105 adds the lost-password line until doorUnlocked[20] is set.
                        // Sprites 109, 110, 141 and 142 show fixed room numbers instead of the
                        // computed one.
                        if (spriteId == 105 && !GameData.doorUnlocked[20]) {
                            showHint("Дверь от Комнаты "
                                    + ((floor + 1) * 100 + targetRoom + 1)
                                    + "\n"
                                    + "Пароль потерян.");
                        } else if (spriteId == 109) {
                            showHint("Дверь от Комнаты 202");
                        } else if (spriteId == 110) {
                            showHint("Дверь от Комнаты 113");
                        } else if (spriteId == 141) {
                            showHint("Дверь от Комнаты 301");
                        } else if (spriteId == 142) {
                            showHint("Дверь от Комнаты 215");
                        } else {
                            showHint("Дверь от Комнаты " + ((floor + 1) * 100 + targetRoom + 1));
                        }
                        described = true;
                        break;
                    }
                    case 4:
                        // Only the first action of the sprite walks its whole item list.
                        if (j == SpriteData.objectStarts[spriteId]) {
                            int offset = 0;
                            do {
                                byte itemId;
                                if ((itemId = SpriteData.actionArgs[SpriteData.objectStarts[spriteId] + offset]) != -1
                                        && GameData.itemKinds[itemId] == 9) {
                                    showMessage("Анна, \" 408-562?\"", 2 * 14 + 1);
                                    changeState((byte) 13);
                                    described = true;
                                }
                                // The walk stops at the first item that is actually collected.
                                // Kind-9 items still mark the room as described even if they are
                                // not collected. An empty entry (-1) is skipped.
                                if (itemId != -1 && collectItem(itemId)) {
                                    described = true;
                                    break;
                                }
                                offset++;
                            } while (SpriteData.objectStarts[spriteId] + offset < SpriteData.objectStarts[spriteId + 1]);
                        }
                        break;
                    case 6:
                        showHint(GameData.objectTexts[SpriteData.actionArgs[j]]);

                        if ((spriteId == 8 && GameData.puzzleDone[1]) || (spriteId == 16 && GameData.puzzleDone[2]) || (spriteId == 18 && GameData.puzzleDone[3])) {
                            showHint("Анна, \" Теперь всё на своём месте. \"");
                        }
                        described = true;
                        break;
                    case 8:
                        described = true;
                        if (!GameData.puzzleDone[SpriteData.actionArgs[j]]) {
                            switch (SpriteData.actionArgs[j]) {
                                case 0:
                                    described = false;
                                    continue;
                                case 4:
                                    // This branch records the frame it started on. The message is
                                    // skipped if doorUnlocked[18] was already set, then the pair 18
                                    // is set and flag 4 closes this action for later visits.
                                    cabinetMoveFrame = frameCounter;
                                    if (!GameData.doorUnlocked[18]) {
                                        showMessage("Анна, \" Чёрт возьми! Шкаф сдвигается!\"\n"
                                                + "Комната 112 открыта!", 2 * 14 + 1);
                                    }
                                    GameData.puzzleSteps[SpriteData.actionArgs[j]]++;
                                    changeState((byte) 13);
                                    setFlagPair(18);
                                    GameData.puzzleDone[4] = true;
                                    continue;
                                case 5:
                                    showHint("Анна, \" Что-то запутанно в паутине... Попробую разрезать паутину.\"");
                                    continue;
                                case 6:
                                    showHint("Анна, \" Слишком сложно открыть. Я должна использовать что-нибудь, чтобы открыть это. \"");
                                    continue;
                                case 7:
                                    showHint("Вневременной Момент.\n Аналогия Времени.");
                                    continue;
                                case 8:
                                    showHint("Анна, \" Нет куклы для этой веревки. \"");
                                    continue;
                                case 9:
                                    showHint("Меч Воинов Веры , покрылся ржавчиной, без защиты щита.");
                                    continue;
                                case 10:
                                    showHint("Анна, \" Слишком сложно открыть. Я должна использовать что-нибудь, чтобы открыть это. \"");
                                    continue;
                                case 11:
                                    collectItem((byte) 40);
                                    GameData.puzzleSteps[11]++;
                                    GameData.puzzleDone[11] = true;
                                    continue;
                                case 12:
                                    GameData.puzzleSteps[SpriteData.actionArgs[j]]++;
                                    if (GameData.puzzleSteps[SpriteData.actionArgs[j]] < 3) {
                                        showHint("Закрыто! Попытайтесь снова!");
                                        continue;
                                    }
                                    if (GameData.puzzleSteps[SpriteData.actionArgs[j]] == 3) {
                                        collectItem((byte) 22);
                                        continue;
                                    }
                                    if (GameData.puzzleSteps[SpriteData.actionArgs[j]] == 4) {
                                        collectItem((byte) 28);
                                        GameData.puzzleDone[12] = true;
                                    }
                                    continue;
                                case 14:
                                    GameData.puzzleSteps[SpriteData.actionArgs[j]]++;
                                    if (GameData.puzzleSteps[SpriteData.actionArgs[j]] < 3) {
                                        showHint("Здесь, кажется, что-то есть! Попробуйте ещё раз!");
                                        continue;
                                    }
                                    if (GameData.puzzleSteps[SpriteData.actionArgs[j]] == 3) {
                                        collectItem((byte) 15);
                                        continue;
                                    }
                                    GameData.puzzleDone[14] = true;
                                    continue;
                                case 15:
                                    GameData.puzzleSteps[SpriteData.actionArgs[j]]++;
                                    if (GameData.puzzleSteps[SpriteData.actionArgs[j]] == 1) {
                                        collectItem((byte) 34);
                                        continue;
                                    }
                                    if (GameData.puzzleSteps[SpriteData.actionArgs[j]] == 2) {
                                        collectItem((byte) 32);
                                        GameData.puzzleDone[15] = true;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        }
                        // The flag is already set: nothing left to do here.
                        described = false;
                        break;
                    default:
                        described = false;
                        break;
                }
            }
        }
        if (!described) {
            showHint("Здесь ничего нет.");
        }
    }

    private boolean collectItem(byte itemIndex) {
        if (GameData.itemKinds[itemIndex] > 0 && itemCount < inventory.length) {
            if (GameData.itemKinds[itemIndex] == 13) {
                elixirCount++;
            }
            if (GameData.itemKinds[itemIndex] == 4) {
                panelTitle = "ИСТОРИЯ";
                showMessage("Анна, \"Некоторые страницы отсутствуют. \"", 2 * 14 + 1);
                changeState((byte) 13);
            }
            if (GameData.itemKinds[itemIndex] == 25 || GameData.itemKinds[itemIndex] == 24) {
                chapter = GameData.itemKinds[itemIndex] == 25 ? 3 : 2;
                pickupItem = itemIndex;
                pickupImage = mapSpriteId(26);
                pickupX = hitX - cameraX;
                pickupY = hitY;
                GameData.itemKinds[itemIndex] = (byte) -GameData.itemKinds[itemIndex];
                // Runs after the negation, so picked items show up as negative kinds. The last
                // entry of kind 4 wins. With no such entry, selectedSlot keeps its previous value.
                for (int j = 0; j < itemCount; j++) {
                    if (-GameData.itemKinds[inventory[j]] == 4) {
                        selectedSlot = j;
                    }
                }
                panelTitle = "РЕГИСТР. КНИГА";
                useItemPressed = true;
                targetItemOffset = selectedSlot * 50;

            } else if (GameData.itemKinds[itemIndex] == 27) {
                chapter = 4;
                pickupItem = itemIndex;
                pickupImage = mapSpriteId(26);
                pickupX = hitX - cameraX;
                pickupY = hitY;
                GameData.itemKinds[itemIndex] = (byte) -GameData.itemKinds[itemIndex];
                for (int j = 0; j < itemCount; j++) {
                    if (-GameData.itemKinds[inventory[j]] == 4) {
                        selectedSlot = j;
                    }
                }
                panelTitle = "ЗАГАДКА СУДНА";
                useItemPressed = true;
                targetItemOffset = selectedSlot * 50;
            } else if (GameData.itemKinds[itemIndex] == 13 && elixirCount > 1) {

                pickupItem = itemIndex;

                pickupImage = mapSpriteId(GameData.itemKinds[itemIndex]);
                pickupX = hitX - cameraX;
                pickupY = hitY;

                GameData.itemKinds[itemIndex] = (byte) -GameData.itemKinds[itemIndex];
                for (int j = 0; j < itemCount; j++) {
                    if (-GameData.itemKinds[inventory[j]] == 13) {
                        selectedSlot = j;
                    }
                }

                targetItemOffset = selectedSlot * 50;
            } else {
                if (pickupItem != -1) {
                    inventory[itemCount - 1] = pickupItem;
                }
                pickupItem = itemIndex;
                pickupImage = mapSpriteId(GameData.itemKinds[itemIndex]);
                pickupX = hitX - cameraX;
                pickupY = hitY;
                inventory[itemCount] = itemIndex;
                selectedSlot = itemCount;
                targetItemOffset = selectedSlot * 50;
                itemCount++;
                GameData.itemKinds[itemIndex] = (byte) -GameData.itemKinds[itemIndex];
            }

            // The kind is negated once the item has been picked up.
            switch (-GameData.itemKinds[itemIndex]) {
                case 1:
                case 2:
                case 3:
                    showHint("Вы нашли " + GameData.itemNames[itemIndex] + "!");
                    break;
                case 4:
                    showHint("Вы нашли " + GameData.itemNames[itemIndex] + "!");
                    break;
                case 5:
                case 6:
                case 7:
                case 14:
                    showHint("Вы нашли ловушку, " + GameData.itemDescriptions[itemIndex] + "!");
                    break;
                case 20:
                    showHint("Вы нашли кусок Проволоки!");
                    break;

                case 21:
                    showHint("Вы нашли фрагмент Газеты!");
                    break;

                case 24:
                case 25:
                    showHint("Вы нашли страницу Регистрационной Книги!");
                    break;

                case 27:
                    switch (itemIndex) {
                        case 56:
                            showHint("Вы нашли первую Часть Загадки Судна!");
                            break;
                        case 57:
                            showHint("Вы нашли вторую Часть Загадки Судна!");
                            break;
                        case 58:
                            showHint("Вы нашли третью Часть Загадки Судна!");
                            break;
                        case 59:
                            showHint("Вы нашли четвёртую Часть Загадки Судна!");
                            break;
                        case 60:
                            showHint("Вы нашли пятую Часть Загадки Судна!");
                            break;
                        default:
                            showHint("Вы нашли " + GameData.itemNames[itemIndex] + " из Загадки Судна!");
                            break;
                    }
                    break;
                default:
                    showHint("Вы нашли " + GameData.itemNames[itemIndex] + "!");
                    break;
            }

            if (SoundManager.isVibrationEnabled()) {

                SoundManager.vibrate();
            }
            return true;
        }

        return false;
    }

    private void updatePlayerBox() {
        // The rectangle uses the same {x, y, w, h} order that findHitSprite expects: 35 by 18,
        // starting 10 above playerY. The left edge shifts by 15 when facing left and by 18
        // otherwise.
        playerBox[0] = playerX + (playerFacingLeft ? -15 : -18);
        playerBox[1] = playerY - 3 - 7;
        playerBox[2] = 35;
        playerBox[3] = 18;
    }

    private void updateHotspot() {
        short frame = SpriteData.frameStarts[SpriteData.animStarts[4] + SpriteData.animSteps[4]];
        // The offset uses the current frame of animation 4 and is mirrored when facing left. The
        // vertical result is stored in markerY.
        markerX = playerX + (playerFacingLeft
                ? SpriteData.animOffsetX[4] - SpriteData.partOffsetX[frame]
                : SpriteData.partOffsetX[frame] - SpriteData.animOffsetX[4]);
        markerY = playerY + SpriteData.partOffsetY[frame] - SpriteData.animOffsetY[4];
    }

    private static void setFlagPair(int idx) {
        SoundManager.play(2, false);
        GameData.doorUnlocked[idx] = true;
        // The partner index comes from doorPartners[idx], so both entries are set together with
        // sound 2.
        GameData.doorUnlocked[GameData.doorPartners[idx]] = true;
    }

    /** Clears the paired boolean flag associated with index {@code idx}. */
    private static void clearFlagPair(int idx) {
        GameData.doorUnlocked[idx] = false;
        GameData.doorUnlocked[GameData.doorPartners[idx]] = false;
    }

    private void startScene(byte scene) {
        // Flags are cleared before the new scene starts. The scene's script position is reset to
        // 0, and its start frame is taken from frameCounter.
        clearFlags();
        eventId = scene;
        script[eventId] = 0;
        sceneStartFrame = frameCounter;
        changeState((byte) 6);
    }

    private void resetRoomState() {
        // The enemy count is the gap between consecutive roomEntityStarts entries. enemyAwake, wakeFrames
        // and wakeModes hold three entries, so a room may have at most three.
        for (int i = 0; i < GameData.roomEntityStarts[roomIndex + 1] - GameData.roomEntityStarts[roomIndex]; i++) {
            // Rooms 3, 8 and 13 always use state 2; the others pick state 1 or 2 at random.
            if (roomIndex == 3 || roomIndex == 8 || roomIndex == 13) {
                wakeModes[i] = 2;
                enemyAwake[i] = false;
            } else if (ScreenManager.randomUpTo(2) == 0) {
                wakeModes[i] = 1;
                enemyAwake[i] = false;
            } else {
                wakeModes[i] = 2;
                enemyAwake[i] = false;
            }
            wakeFrames[i] = 0;
        }
    }


    /**
     * Applies the inventory entry at index (which must be below itemCount) to the object under
     * collisionIndex. When clear is set, the entry is used up and removed from inventory.
     */
    private void useItem( int index) 
	{
		if( actionType >= 3 )
			return;
		
		boolean clear = false;
		switch( -GameData.itemKinds[ inventory[ index ]] )
		{
			case 10:
				changeState( (byte) 5 );
				break;
			
			case 2:
				
			case 1:
				
			case 3:
				
				if( collisionIndex != -1 )
				{		
					// Floor objects are read from even rows only: floor 1 reads row 2.
					int entry = SpriteData.tileIds[ floor << 1 ][ collisionIndex ];
					int firstAction = SpriteData.objectStarts[ entry ];
					// An object whose action range is empty has no actions, so the item is kept.
					if( SpriteData.objectStarts[ entry + 1 ] == SpriteData.objectStarts[ entry ] )
						return;
					
					if( SpriteData.actionTypes[ firstAction ] == 1 )
					{	
						
						if( GameData.itemParams[ inventory[ index ] ] == SpriteData.actionArgs[ firstAction ] )
						{	
							
							if( SpriteData.animIds[entry] == 17 )
							{	
								
								animStartFrame = frameCounter;
							}
							
							setFlagPair( SpriteData.actionArgs[ firstAction ] );
							
							
							int roomIndex = GameData.doorRooms[ SpriteData.actionArgs[ SpriteData.objectStarts[ entry ] + 1 ]];
							// The room number is (floor + 1) * 100 + roomIndex + 1, so
							// floor 1 with roomIndex 4 shows 205.
							showHint("Комната " + ( ( ( floor + 1 ) * 100 ) + roomIndex + 1 ) + " открыта." );		
							clear = true;
						}
						else
						{	
							if( GameData.itemParams[ inventory[ index ] ] == 34 && SpriteData.actionArgs[ firstAction ] == 31 )		
							{
								showMessage("Анна, \"Ключ не подходит! Интересно, есть ли другая дверь для Комнаты 205?\"", 29);	
								
								changeState( (byte) 13 );
								
								break;
							}
														
							else if( !GameData.doorUnlocked[ SpriteData.actionArgs[ firstAction ] ] )
							{
								showHint("Заперто." );
							}
						}
					}
				}
				break;	
			
			case 4:
										
				roomTitleUntil = hintUntil = -1;			
				
				switch( chapter )
				{
					case 1:					
	
						panelTitle = "ИСТОРИЯ";
						showText("Особняк принадлежит Брауна" +
								 "м с 1850.\n Брауны также владеют фабр" +
								 "икой. Женщины в семье Бр" +
								 "ауно" +
								 "в также работают на фабрике.\n" +
								 "Брауны любят путешествовать в Ро" +
								 "ждест" +
								 "во.");					
								
						break;
	
					case 2:
	
						panelTitle = "РЕГИСТР. КНИГА";
						showText( "23 декабря 1895\n" +
								  "Погода: Ветренная/ 29} \n" +
								  "Ночью сильный юго-западный ветер" +
								  ". Необходимо взять это во в" +
								  "нимание, выбирая место, чтобы " +
								  "бросить якорь.");	
						
						break;

					case 3:
					
						panelTitle = "РЕГИСТР. КНИГА";
						showText( "24 декабря 1895\n" +
								  "Погода: Сильная облачность/ 14} \n" +
								  "Канун рождества был серый и неясн" +
								  "ый. С" +
								  "корости судна снизилась до 4 у" +
								  "злов или даже ниже. Море всё ещ" +
								  "ё бушует. Повар подготовил боль" +
								  "шо" +
								  "й Рождественский обед мне и друг" +
								  "им пассажирам. ");

						break;
						
					case 4:				
						
						panelTitle = "ЗАГАДКА СУДНА";
						showHint("Соберите 5 частей загадки, чтобы решить Загадку о Судне.");
						showText("ЗАГАДКА");
						
						break;
				}	
				
				break;
				
			case 25:
			
				showText("23 декабря 1895\n" +
						  "Погода: Ветренная/ 29} \n" +
						  "Ночью сильный юго-западный ветер" +
						  ". Необходимо взять это во в" +
						  "нимание, выбирая место, чтобы " +
						  "бросить якорь.");	
				
				break;		
							
			case 24:
			
				showText("24 декабря 1895\n" +
						  "Погода: Сильная облачность/ 14} \n" +
						  "Канун рождества был серый и неясн" +
						  "ый. С" +
						  "корости судна снизилась до 4 у" +
						  "злов или даже ниже. Море всё ещ" +
						  "ё бушует. Повар подготовил боль" +
						  "шо" +
						  "й Рождественский обед мне и друг" +
						  "им пассажирам. ");					
						  
				break;
			
			case 12:
				
				// Saving is refused at floor 2, and the action is held for 40 frames.
				if( floor == 2 )
				{
					showMessage( "Вы не можете сохраняться на 3-м Этаже.\n" + 
							"Пожалуйста, перейдите на 2-ой Этаж, если вы хотит" +
							"е сохранить свой прогресс.", 46);
					
					messageTimer = frameCounter + 40;
					showingMessage = true;
					
				}
				else
				{	
					showHint("Игра сохранена");
					
					// Scans this room's entries. Any entityModes value below 4 blocks the save, and
					// the early return also keeps the item.
					for( int x = GameData.roomEntityStarts[ roomIndex ]; x < GameData.roomEntityStarts[ roomIndex + 1 ]; x++ )	
					{
						if( GameData.entityModes[ x ] < 4 )
						{	
							showHint("Вы не можете сохраняться, когда в комнате призраки.");
							return;
						}
					}
					
					saveState();					
				}
	
				break;

			case 15:
			
				if( collisionIndex != -1 )
				{		
					int entry = SpriteData.tileIds[ floor << 1 ][ collisionIndex ];
					int firstAction = SpriteData.objectStarts[ entry ];
					if( entry == 37 )
					{
						GameData.puzzleDone[SpriteData.actionArgs[firstAction]] = true;						
						GameData.puzzleSteps[SpriteData.actionArgs[firstAction]]++;
						clear = true;
						
						if( !GameData.doorUnlocked[ 27 ] )
						{	
							
							showMessage("Анна, \"Кажется, поблизости о" +
										"ткрылась дверь.\"", 29);	
										
							changeState( (byte) 13 );
						}
						
						setFlagPair( 27 );
						showHint("Комната  201 открыта!" );
					}
				}			
			
				break;
			
			case 13:
			
				// Only works below 100 energy. The item is removed only after elixirCount uses,
				// when it reaches zero.
				if( energy < 100 )
				{
					elixirCount--;				
					showHint("Силы восстановлены" );
					
					energy = (byte)min( 100, energy + 50 );		
					
					if( elixirCount == 0 )
					{
						clear = true;					
					}				
				}
				break;
			
			case 16:
			
				if( collisionIndex != -1 )
				{		
					int entry = SpriteData.tileIds[ floor << 1 ][ collisionIndex ];
					int firstAction = SpriteData.objectStarts[ entry ];
					if( entry == 29 )
					{
						GameData.puzzleDone[SpriteData.actionArgs[firstAction]] = true;						
						GameData.puzzleSteps[SpriteData.actionArgs[firstAction]]++;
						clear = true;
						collectItem( (byte)41 );
						showMessage("Злая кукла, \" Смерть! Глупцы просят про" +
								  "щения за грехи. УМРИ! \"", 104);
								  
						changeState( (byte) 13 );
					}
				}			
			
				break;	
				
				case 8:
							
				if( collisionIndex != -1 )
				{		
					int entry = SpriteData.tileIds[ floor << 1 ][ collisionIndex ];
					int firstAction = SpriteData.objectStarts[ entry ];
					if( SpriteData.actionTypes[firstAction] == 8 && SpriteData.actionArgs[firstAction] == 0 )
					{
						GameData.puzzleSteps[SpriteData.actionArgs[ firstAction ]]++;
						clear = true;					
						
						if( GameData.puzzleSteps[SpriteData.actionArgs[ firstAction ]] == 2 )
						{
							collectItem( (byte) 2 );	
						}
					}	
				}
				
				break;				
				
				case 26:
				{
					for( int x = GameData.roomEntityStarts[ roomIndex ]; x < GameData.roomEntityStarts[ roomIndex + 1 ]; x++ )	
					{
						if( playerX - 20 < GameData.entityX[ x ]  + 50 && playerX + 20  > GameData.entityX[ x ] - 50 && playerY < GameData.entityY[ x ] + 10 && playerY > GameData.entityY[ x ] - 10)
						{	
							GameData.entityModes[ x ] = 4;
							defeatTime =  frameCounter + 10;
							
							clear = true;
							collectItem( (byte) 8 );	
						
							showMessage("Призрак, \"Спасибо! Я надеюсь, чт" +
									  "о я встречу мисс Браун в дру" +
									  "гом мире.\"",-1);
									  
							changeState( (byte) 13 );	
							showingMessage = true;
						}
					}	
				}
				
				break;
				
				case 5:
				case 6:
				case 7:
								
						startTrap( inventory[ index ] );
						break;
				case 9:				
								
						showHint( GameData.itemDescriptions[ 31 ] );
						
						if( collisionIndex != -1 )
						{		
							int entry = SpriteData.tileIds[ floor << 1 ][ collisionIndex ];
							int firstAction = SpriteData.objectStarts[ entry ];
							if( entry == 105 )
							{
								clear = true;
								
								
								setFlagPair( SpriteData.actionArgs[ firstAction ] );
								
								
								int roomIndex = GameData.doorRooms[ SpriteData.actionArgs[ SpriteData.objectStarts[ entry ] + 1 ]];
								showHint("Комната " + ( ( ( floor + 1 ) * 100 ) + roomIndex + 1 ) + " открыта." );									
							}
						}
						
						break;		
						
				case 11:	
				
								
						if( collisionIndex != -1 )
						{		
							int entry = SpriteData.tileIds[ floor << 1 ][ collisionIndex ];
							int firstAction = SpriteData.objectStarts[ entry ];
							if( entry == 32 )
							{
								clear = true;
								GameData.puzzleDone[SpriteData.actionArgs[firstAction]] = true;					
								collectItem( (byte) 9 );
							}
						}						
						
						break;		
						
				case 20:
				
					if( collisionIndex != -1 )
					{		
						int entry = SpriteData.tileIds[ floor << 1 ][ collisionIndex ];
						int firstAction = SpriteData.objectStarts[ entry ];
						if( entry == 20 )
						{
							GameData.puzzleDone[SpriteData.actionArgs[firstAction]] = true;						
							collectItem( (byte) 11 );
							collectItem( (byte) 12 );
							showHint("Вы нашли Ключ 204 и Ключ 205!");
						}
						else if( entry == 44  )
						{
							GameData.puzzleDone[SpriteData.actionArgs[firstAction]] = true;
							collectItem( (byte) 16 );
						}
					}						
						
					break;
					
			case 21:
				
				showText( "26 декабря 1895\n" +
						  "500 человек погибло в Рождественском Корабле" +
						  "крушении.\n\n" +
						  "Судно, названное Надеждой, " +
						  "быстро заполнилось водой.... Капитан и пассажиры нашли убежище в небольшой шлюпке... но и она утонула... 500 человек погибло. Только 8-летняя девочка осталась в живых. ");					
						  
				panelTitle = "Газета";
				
				break;
				
			case 23:
				
				if( collisionIndex != -1 )
				{		
					int entry = SpriteData.tileIds[ floor << 1 ][ collisionIndex ];
					int firstAction = SpriteData.objectStarts[ entry ];
					if( entry == 53 )
					{							
						requestFlash( 0xFFFFFF );
						showMessage("Собрание кукол окончено. Всё уре" +
										  "гулировано.", -1);
										  
						changeState( (byte) 13 );
								
						GameData.puzzleDone[SpriteData.actionArgs[firstAction]] = true;
						GameData.puzzleSteps[SpriteData.actionArgs[firstAction]]++;
						clear = true;
						collectItem( (byte) 55 );
					}
				}			
			
				break;
					
				case 22:

					if( collisionIndex != -1 )
					{		
						int entry = SpriteData.tileIds[ floor << 1 ][ collisionIndex ];
						int firstAction = SpriteData.objectStarts[ entry ];
						if( entry == 40 )
						{
							GameData.puzzleDone[SpriteData.actionArgs[firstAction]] = true;						
							GameData.puzzleSteps[SpriteData.actionArgs[firstAction]]++;
							clear = true;							
							
							setFlagPair( 44 );
							
							showHint("Комната  210 открыта!" );									
							
							showMessage("Анна, \" Кажется я слышу, что по" +
										  "близости открылась дверь .\"", 29);
	
							changeState( (byte) 13 );	
							setFlagPair( 44 );
						}
					}
					
					break;
			
			case 17:
			case 18:
			case 19:
			
				if( collisionIndex != -1 )
				{		
					int entry = SpriteData.tileIds[ floor << 1 ][ collisionIndex ];
					int firstAction = SpriteData.objectStarts[ entry ];
					if( entry == 8 ||  entry == 16 || entry == 18 )
					{
						if( SpriteData.actionArgs[ firstAction ] == -GameData.itemKinds[ inventory[ index ] ] - 17 + 1 ) 
						{
							GameData.puzzleSteps[ SpriteData.actionArgs[ firstAction ] ] = SpriteData.actionArgs[ firstAction ];
							clear = true;
							GameData.puzzleDone[SpriteData.actionArgs[firstAction]] = true;
							showHint("Анна, \" Теперь всё на своём месте. \"" );			
						}
						else
						{	
							if( GameData.puzzleDone[ SpriteData.actionArgs[ firstAction ] ] )
								showHint("Анна, \" Теперь всё на своём месте. \"" );		
								
							else	
								showHint("Анна, \" Эта книга должна находиться не здесь. \"" );	
						}
					}
					
					if( GameData.puzzleDone[ 1 ] && GameData.puzzleDone[ 2 ] && GameData.puzzleDone[ 3 ] )
					{
						collectItem( (byte) 6 );
						collectItem( (byte) 7 );
						collectItem( (byte) 30 );
						showHint("Теперь все книжные полки в порядке.\n" +
								"Вы нашли ключ 108 и ключ 113!\n" +
								"Вы нашли нож!" );
								
						// Keeps the hint up for 120 frames after the reward.
						hintUntil = frameCounter + 120;
					}
				}
				
				break;

		}
		
		// remove the used entry and shift the rest down
		if( clear )
		{
			for( ; index < itemCount - 1 ; index++ )
			{
				inventory[ index  ] = inventory[ index + 1 ];
			}
			
			inventory[ index ] = -1;
			
			itemCount--;
			
			// Moves the list window back one step, keeping targetItemOffset at selectedSlot * 50:
			// selectedSlot 3 becomes 2 with offset 100.
			if( selectedSlot > 0 )
			{
				selectedSlot--;
				targetItemOffset = selectedSlot * 50;
			}
		}
	}


	private void startTrap(int trap) {


		resetTrapBounds();

		trapKind = -GameData.itemKinds[trap];

		// the low three digits hold the set-up time, the rest the delay before it fires
		trapSetupTime = GameData.itemParams[trap] % 1000;

		// Set-up ends trapSetupTime frames from now, and the trap fires the thousands part after that. For
		// a value of 5020 that is 20 frames of set-up, then firing 25 frames from now.
		trapReadyFrame = frameCounter + trapSetupTime;

		trapFireFrame = trapReadyFrame + GameData.itemParams[trap] / 1000;

		trapArmed = true;

		switch (trapKind) {
			case 5:
				trapWidth = SpriteData.animWidths[7];
				trapHeight = 20;
				break;
			case 6:
				trapWidth = SpriteData.animWidths[8];
				trapHeight = 20;
				break;
			case 7:
				trapWidth = SpriteData.animWidths[9];
				trapHeight = 20;
				// With trapArmed false, updateTrap fires this trap only once an enemy or the boss
				// has touched its box (updateEnemies and updateBoss then set trapArmed).
				trapArmed = false;
				break;
		}

		// The trap sits half its timing beyond the view's left edge when facing left, otherwise
		// beyond its right edge (playerBox[0] + playerBox[2]).
		trapX = playerBox[0] + ((playerFacingLeft) ? (-trapWidth / 2) : (playerBox[2] + trapWidth / 2));

		trapY = playerY;
		changeAction(2);
	}

	private void showText(String text) {
		lines = GameScreen.bodyFont.wrapText(text
				.toCharArray(), 178 - SpriteData.imageWidths[5]);
		this.lineCount = lines.length;
		this.firstLine = 0;
		changeState((byte) 4);
	}

	private void showHint(String text) {
		hintLines = GameScreen.bodyFont.wrapText(text.toCharArray(), 230);
		hintLineCount = hintLines.length;
		hintFirstLine = 0;
		hintUntil = frameCounter + 40;
	}


	private void showProgressLabel(int percents, String text, int color) {
		barValue = percents;
		caption = text;
		barColor = color;
	}


	private void clearFlags() {
		rightSoftPressed = false;
		leftSoftPressed = false;
		downPressed = false;
		upPressed = false;
		centerPressed = false;
		rightPressed = false;
		leftPressed = false;
		useItemPressed = false;
		nextItemPressed = false;
		prevItemPressed = false;
	}

	private void requestFlash(int color) {
		flashColor = color;
		flashPending = true;
	}

	public final void changeState(byte newMode) {
		previousMode = currentMode;
		// previousMode keeps the mode being left. Both switches read it, and currentMode changes only
		// at the end.
		switch (previousMode) {
			case 0:
				GameData.roomVisitFrames[GameData.floorFirstRoom[floor]] = 1;
				SoundManager.stopAll();
				break;
			case 4:
				if (newMode != 7) lines = null;
				break;
		}
		switch (newMode) {
			case 1:
				if (roomTitlePending) {
					this.roomTitleUntil = this.frameCounter + 60;
					roomTitlePending = false;
				}
				clearFlags();
				break;
			case 3:
				if (this.previousMode == 7) this.startFrame = this.frameCounter - 10;
				else
					this.startFrame = this.frameCounter;
				stairsX = this.previousFloor >= this.floor ? 240 : 0;
				stairsY = this.previousFloor >= this.floor ? 135 : 212;
				flashing = false;
				break;
			case 4:


				if (previousMode == 7) {
					startFrame = 20;
				} else {
					panelHeight = 0;
					startFrame = 0;
				}
				flashing = false;
				flashPending = false;
				break;
			case 5:
				flashing = false;
				flashPending = false;
				centerFloorMap();
				break;
			case 6:
				if (this.eventId != 0 && this.eventId != 3 && this.eventId != 6 && this.eventId != 7)
					itemOffset = targetItemOffset;
				this.roomTitleUntil = -1;
				walkStep = 6;
				break;
			case 7:
				menuSelection = 0;
				break;
			case 8:
				lines = GameScreen.bodyFont.wrapText("Выбирайтесь из особняка и боритесь со злом. Найдите все ключи и предметы, чтобы  разобраться в чем дело, и вернуть Анне потерянную память.\n\n2/Вверх: Двигаться вверх,\n8/ Вниз: Двигаться вниз\n4/Влево: Двигаться влево\n6/ Вправо: Двигаться вправо\n5/Огонь: Освободиться от нападения / Поиск\n\n*: Предыдущий предмет\n#: Следующий предмет\n0: Использовать предмет / Использовать ловушку\n\nЛевая софт клавиша: Назад в главную меню\nПравая софт клавиша: Пауза".toCharArray(), 178);
				this.lineCount = lines.length;
				this.firstLine = 0;
				break;
			case 9:
				menuSelection = 0;
				break;
			case 10:
				barValue = -1;
				if (previousMode == 1 || previousMode == 6) {
					startFrame = frameCounter;
					firstLine = 0;
				} else {
					startFrame = frameCounter - 30;
				}
				String endingText = "";
				// the good ending needs all five of these items used up
				if (GameData.itemKinds[56] < 0 && GameData.itemKinds[57] < 0 && GameData.itemKinds[58] < 0 && GameData.itemKinds[59] < 0 && GameData.itemKinds[60] < 0) {
					endingText = "\nАнна благополучно выбролась из особняка.\nЕё память освободилась от её трагического прошлого в кораблекрушении.\nОна не могла поверить, что она осталась в живых. Она стала более общительной и старается  не подвергать свою жизнь опасности.\nОна всё ещё не могла верить её нереальному приключению в особняке..., а особняк больше никто не видел!\n\n   Спасибо за Игру!";
				} else {
					endingText = "\n Анна запуталась в своих мыслях о её прошлом, настоящем и будущем.\nОна теряет память утром и восстанавливает ночью.\nЕё страдание продолжается каждый день.\nАнна была заперта в особняке и не могла уйти....навсегда.\n\n   Спасибо за Игру!";
				}
				lineOffset = lineHeight;
				lines = GameScreen.bodyFont.wrapText(endingText.toCharArray(), 178);
				this.lineCount = lines.length;
				break;
			case 11:
				centerPressed = false;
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
				if (previousMode == 1 || previousMode == 6 || previousMode == 10) {
					firstLine = 0;
				}
				break;
			case 12:
				flashing = false;
				break;
			case 13:
				roomTitleUntil = -1;
				break;
		}
		currentMode = newMode;
	}

	private void changeAction(int action) {
		switch (action) {
			case 0:
				// actionType is overwritten only at the end, so this tests the previous action.
				if (actionType == 3) {
					barValue = 0;
					invulnerableUntil = this.frameCounter + 30;
				}

				SpriteData.animSteps[4] = 3;
				updateHotspot();
				break;
			case 1:

				SpriteData.animSteps[4] = 3;
				handleMovement();
				break;

			case 3:

				escapeMeter = 50;

				if (frameCounter < trapReadyFrame) {
					resetTrapBounds();
				}
				break;
			case 5:

				resetTrapBounds();
				break;
			case 6:

				SpriteData.animSteps[6] = 0;
				changeState((byte) 9);
				break;
		}
		actionType = action;
	}


	private void updateTrap() {
		if (trapFireFrame != -1) {
			if (frameCounter <= trapReadyFrame) {
				// The bar counts down from 100 to 0 over set-up. With trapSetupTime 20 and 10 frames left
				// it shows 50. 16776960 is 0xFFFF00, yellow.
				showProgressLabel(((-frameCounter + trapReadyFrame) * 100) / trapSetupTime, "Установка ловушки", 16776960);
				return;
			}

			if (frameCounter >= trapFireFrame && trapArmed) {
				int trapAnim = -1;
				switch (trapKind) {
					case 5:
						trapAnim = 7;
						break;
					case 6:
						trapAnim = 8;
						break;
					case 7:
						trapAnim = 9;
						break;
				}
				// The sprite starts on the exact firing frame and is stepped on each later frame.
				// Once SpriteData.animFinished reports it, the trap is cleared and trapArmed stops
				// further steps.
				if (frameCounter == trapFireFrame) {
					SpriteData.startSprite(trapAnim);
				} else {
					if (SpriteData.animFinished[trapAnim]) {
						resetTrapBounds();
						SpriteData.animSteps[trapAnim] = 0;
						trapArmed = false;
					} else
						SpriteData.advanceAnimation(trapAnim, false);
				}

				// horizontal extent of the trap's current animation frame
				short frame;
				if ((frame = SpriteData.frameStarts[SpriteData.animStarts[trapAnim] + SpriteData.animSteps[trapAnim]]) < SpriteData.frameStarts[SpriteData.animStarts[trapAnim] + SpriteData.animSteps[trapAnim] + 1]) {
					hitLeft = trapX - SpriteData.animOffsetX[trapAnim] + SpriteData.partOffsetX[frame];

					hitRight = hitLeft + SpriteData.partWidths[frame];
				}
				if (trapAnim == 7 && SpriteData.animSteps[trapAnim] == 8) {
					hitLeft = hitRight = -1;
				}
			}
		}
	}

	/**
	 * -1 marks no trap. trapFireFrame -1 makes updateTrap do nothing.
	 */
	private void resetTrapBounds() {
		trapY = -1;
		trapX = -1;
		trapFireFrame = -1;
		hitRight = -1;
		hitLeft = -1;
	}


  // Enemy states: 0 wander, 1 chase, 2 holding the player, 3 retreat, 4 hit, 5 defeated
  private void updateEnemies() {
    if (((currentMode == 6 && this.eventId == 0 && (this.script[0] == 0 || this.script[0] == 9 || this.script[0] == 8))
        || ((currentMode == 6 || currentMode == 12) && (this.eventId == 9 || this.eventId == 1 || this.eventId == 3 || this.eventId == 10
            || this.eventId == 4 || this.eventId == 6 || this.eventId == 7 || this.eventId == 11 || this.eventId == 12 || this.eventId == 13))))
      return;

    // A room's enemies are the entries from roomEntityStarts[room] up to roomEntityStarts[room + 1] - 1.
    // slot counts from 0 within the room and indexes the three-slot static arrays, so a room
    // can hold at most three enemies.
    for (int i = GameData.roomEntityStarts[this.roomIndex], slot = 0; i < GameData.roomEntityStarts[this.roomIndex + 1]; ++i, ++slot) {
      // On floor 1 an inactive enemy is skipped completely: no movement, no hit test, and no
      // room-clear check on its pass.
      if (this.floor == 1 && enemyAwake[slot] == false)
        continue;

      // In room 7 on floor 0, enemies that are not hit or defeated are forced back to
      // wandering. The chase, hit and catch checks below are also disabled there.
      if (this.floor == 0 && this.roomIndex == 7) {
        if (GameData.entityModes[i] != 4 && GameData.entityModes[i] != 5)
          GameData.entityModes[i] = 0;
      }

      // Step is the speed in pixels per tick: 1 while wandering, 3 while chasing, 0 in the other
      // states. Room 2 on floor 2 doubles it.
      int step = 0;
      switch (GameData.entityModes[i]) {
        case 0:
          step = 1;

          // Start chasing when the player is close in front of the enemy
          if (this.actionType <= 2 && (this.floor != 0 || this.roomIndex != 7)) {
            // facingLeft is true after moving left. The chase starts only when the enemy faces the
            // player from within 120 px: to the right and facing left, or to the left and facing
            // right.
            if ((GameData.entityX[i] > this.playerX && (facingLeft[slot] && GameData.entityX[i] < this.playerX + 120) || (GameData.entityX[i] < this.playerX
                && (!facingLeft[slot] && GameData.entityX[i] > this.playerX - 120)))) {
              GameData.entityModes[i] = 1;
              enemyTargetX[slot] = this.playerFacingLeft ? max(0, this.playerX) : min(GameData.roomWidths[this.roomIndex], this.playerX);
              enemyTargetY[slot] = this.playerY;
              step = 3;
              break;
            }
          }

          // If the enemy has reached its target, find a new random location to move towards
          if (GameData.entityX[i] == enemyTargetX[slot] && GameData.entityY[i] == enemyTargetY[slot]) {
            enemyTargetX[slot] = (ScreenManager.randomUpTo(42)) + (min(
                max(GameData.entityX[i] - 21, 0),
                GameData.roomWidths[this.roomIndex] - 42));
            enemyTargetY[slot] = 188 + (ScreenManager.randomUpTo(48));
          }
          break;
        case 1:
          step = 3;

          if (this.actionType >= 3)
            GameData.entityModes[i] = 0;

          if (GameData.entityX[i] == enemyTargetX[slot] && GameData.entityY[i] == enemyTargetY[slot]) {
            enemyTargetX[slot] = (this.playerFacingLeft ? max(0, this.playerX) : min(GameData.roomWidths[this.roomIndex] - 50, this.playerX));
            enemyTargetY[slot] = this.playerY;
          }

          break;
        case 2:
          enemyTargetX[slot] = GameData.entityX[i];
          enemyTargetY[slot] = GameData.entityY[i];

          if (this.actionType <= 2) {
            GameData.entityModes[i] = 3;
            enemyFrame[slot] = 0;
          }

          if (this.actionType == 5) {
            GameData.entityModes[i] = 3;
            enemyFrame[slot] = 0;
          }

          break;
        case 3:
          GameData.entityX[i] = (short) (facingLeft[slot] ? max(0, GameData.entityX[i] + 4)
              : min(GameData.roomWidths[this.roomIndex], GameData.entityX[i] - 4));
          break;
        case 4:
          // defeatTime is static and shared, so the latest hit on any enemy delays every pending
          // defeat. The entityAlive entry for this enemy's chapter slot is cleared on defeat.
          if (this.frameCounter > defeatTime) {
            GameData.entityModes[i] = 5;
            GameData.entityAlive[GameData.floorFirstEntity[this.floor] + i] = false;
          }
          break;
        default:
          break;
      }

      if (this.floor == 2 && this.roomIndex == 2)
        step <<= 1;

      // Check the player's attack against this enemy
      if (this.trapFireFrame != -1 && GameData.entityModes[i] <= 3 && (this.floor != 0 || this.roomIndex != 7)) {
        byte hitOffsetX = 0;
        // This is a per-trap-kind horizontal offset on the enemy position, mirrored by the enemy's
        // facing.
        switch (this.trapKind) {
          case 5:
            hitOffsetX = (byte) (facingLeft[slot] ? 2 : -2);
            break;
          case 6:
            hitOffsetX = (byte) (facingLeft[slot] ? -5 : 5);
            break;
          case 7:
            hitOffsetX = (byte) (facingLeft[slot] ? 12 : -12);
            break;
          default:
            break;
        }
        if (this.trapKind == 7 && this.frameCounter > this.trapFireFrame && !this.trapArmed) {
          if (abs((GameData.entityX[i] + hitOffsetX) - this.trapX) < this.trapWidth / 2
              && abs(GameData.entityY[i] - this.trapY) < this.trapHeight / 2) {
            this.trapArmed = true;
            this.trapFireFrame = this.frameCounter + 1;
          }
        } else if (this.frameCounter >= this.trapFireFrame && this.trapArmed) {
          // Each enemy counts as 25 px wide on each side, except against trap kind 6, which uses its
          // bare x. On floor 2 only trap kind 7 does damage.
          if ((GameData.entityX[i] + hitOffsetX
              + (this.trapKind != 6 ? 25 : 0) >= this.hitLeft
            ) && GameData.entityX[i] + hitOffsetX - (this.trapKind != 6 ? 25 : 0) <= this.hitRight
              && abs(GameData.entityY[i] - this.trapY) < this.trapHeight / 2
              && (this.floor != 2 || this.trapKind == 7)) {
            SoundManager.play(3, false);
            if (GameData.entityModes[i] == 2)
              this.changeAction(0);

            GameData.entityModes[i] = 4;
            defeatTime = this.frameCounter + 10;

          }
        }
      }

      switch (GameData.entityModes[i]) {
        case 0:
        case 1:
          if (abs(GameData.entityX[i] - this.playerX) < 80 & !firstEncounter)
            firstEncounter = true;

          if (this.frameCounter <= this.invulnerableUntil) {
            enemyTargetX[slot] = this.playerFacingLeft ? max(0, this.playerX - 35) : min(GameData.roomWidths[this.roomIndex] - 50,
                this.playerX + 35);
            enemyTargetY[slot] = this.playerY;
          }

          int dx = enemyTargetX[slot] <= GameData.entityX[i] ? max(enemyTargetX[slot] - GameData.entityX[i], -step)
              : min(enemyTargetX[slot] - GameData.entityX[i], step);
          int dy = enemyTargetY[slot] <= GameData.entityY[i] ? max(enemyTargetY[slot] - GameData.entityY[i], -step)
              : min(enemyTargetY[slot] - GameData.entityY[i], step);

          GameData.entityX[i] += dx;
          GameData.entityY[i] = max(188, min(GameData.entityY[i] + dy, 236)) + (ScreenManager.randomUpTo(2)) - 1;
          if (dx != 0)
            facingLeft[slot] = dx < 0;

          // The enemy catches the player
          if (this.actionType <= 2 && this.frameCounter > this.invulnerableUntil && (this.floor != 0 || this.roomIndex != 7) &&
              (this.playerX < GameData.entityX[i] + 50 && this.playerX > GameData.entityX[i] - 50) &&
              (this.playerY < GameData.entityY[i] + 10 && this.playerY > GameData.entityY[i] - 10)) {
            GameData.entityModes[i] = 2;
            enemyFrame[slot] = 0;
            this.playerY = GameData.entityY[i] + 1;
            if (GameData.entityX[i] < this.playerX && this.playerX - 25 >= 0
                || GameData.entityX[i] >= this.playerX && this.playerX + 25 > GameData.roomWidths[this.roomIndex]) {
              GameData.entityX[i] = this.playerX - 50;
              GameData.entityY[i] = this.playerY + 1;
              facingLeft[slot] = false;
            } else {
              GameData.entityX[i] = this.playerX + 50;
              GameData.entityY[i] = this.playerY + 1;
              facingLeft[slot] = true;
            }
            this.playerFacingLeft = !facingLeft[slot];
            this.updatePlayerBox();
            this.updateHotspot();
            this.changeAction(3);
          }

          if (dx == 0 && dy == 0)
            break;

          enemyFrame[slot]++;
          // Cycle lengths come from differences of adjacent wakeFrames entries. Walking uses 3..4,
          // holding uses 1..2 and retreat uses 2..3.
          if (enemyFrame[slot] == SpriteData.animStarts[4] - SpriteData.animStarts[3])
            enemyFrame[slot] = 0;
          break;

        case 2:
          enemyFrame[slot]++;
          if (enemyFrame[slot] == SpriteData.animStarts[2] - SpriteData.animStarts[1])
            enemyFrame[slot] = 0;
          break;
        case 3:
          enemyFrame[slot]++;
          if (enemyFrame[slot] == SpriteData.animStarts[3] - SpriteData.animStarts[2]) {
            enemyFrame[slot] = 0;
            GameData.entityModes[i] = 0;
          }
          break;

        default:
          break;
      }

      // Rewards once a room has been cleared
      if (this.floor == 0 && this.roomIndex == 2 && this.allDefeated() && GameData.itemKinds[4] > 0) {
        this.collectItem((byte) 4);
        this.collectItem((byte) 5);
        this.setFlagPair(5);
        this.showHint("\u0412\u044b \u043d\u0430\u0448\u043b\u0438 \u041a\u043b\u044e\u0447 106 \u0438 \u041a\u043b\u044e\u0447 107!");

      }

      else if (this.floor == 1 && this.roomIndex == 3 && this.allDefeated() && !GameData.doorUnlocked[30]) {
        this.setFlagPair(32);
        this.setFlagPair(36);

      }

      else if (this.floor == 1 && this.roomIndex == 13 && this.allDefeated() && !GameData.doorUnlocked[54]) {
        this.setFlagPair(54);
        this.showHint("\u041a\u043e\u043c\u043d\u0430\u0442\u0430 215 \u043e\u0442\u043a\u0440\u044b\u0442\u0430.");

      }

      else if (this.floor == 1 && this.roomIndex == 8 && this.allDefeated() && !GameData.doorUnlocked[42]) {
        this.setFlagPair(42);
        if (this.door44WasOpen)
          this.setFlagPair(44);

      }

      else if (this.floor == 2 && this.roomIndex == 3 && this.allDefeated() && !GameData.doorUnlocked[62]) {
        this.setFlagPair(62);
        this.setFlagPair(63);

      }

      else if (this.floor == 2 && this.roomIndex == 0) {
        // First time the player is caught here: show the hint once
        if (GameData.entityModes[i] == 2 && showTrapMessage) {
          this.showMessage("\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439\u0442\u0435 \"\u0421\u043c\u0435\u0440\u0442\u0435\u043b\u044c\u043d\u0443\u044e \u0417\u0430\u043f\u0430\u0434\u043d\u044e\" \u043f\u0440\u043e\u0442\u0438\u0432 \u043c\u043e\u0449\u043d\u043e\u0433\u043e \u0437\u043b\u0430!", 45);
          showTrapMessage = false;
          this.changeState((byte) 13);
          this.showingMessage = true;
          if (this.roomTitleUntil > this.frameCounter)
            this.roomTitleUntil = this.messageTimer + 60;

        }

        else if (!GameData.doorUnlocked[58] && this.allDefeated()) {
          this.setFlagPair(58);
          this.showHint("\u041a\u043e\u043c\u043d\u0430\u0442\u0430 302 \u043e\u0442\u043a\u0440\u044b\u0442\u0430!");

        }
      }

      else if (this.floor == 2 && this.roomIndex == 2 && this.allDefeated() && this.script[7] == -1) {
        this.startScene((byte) 7);

      }
    }
  }

  /**
   * The girl roams the room with her own health. Both coordinates at -1 mean it has not been
   * placed yet.
   */
  private void updateBoss() {
    // Place the girl in the middle of the room on first use
    if (girlX == -1 || girlY == -1) {
      girlTargetX = girlX = (GameData.roomWidths[this.roomIndex] / 2);
      girlTargetY = girlY = 206;
    }

    girlX += girlMovingLeft ? -6 : 6;
    girlY += girlTargetY <= girlY ? -1 : 1;
    if (abs(girlTargetY - girlY) <= 1)
      girlTargetY = 188 + ((ScreenManager.randomUpTo(48)));

    // Target reached: turn around and pick a new horizontal target
    if (abs(girlTargetX - girlX) <= 6) {
      girlMovingLeft = !girlMovingLeft;
      // The next horizontal target is up to ScreenManager.randomUpTo(200) px ahead in the new direction,
      // clamped into the room.
      girlTargetX = max(0, min(girlX + (ScreenManager.randomUpTo(200)) * (girlMovingLeft ? -1 : 1), GameData.roomWidths[this.roomIndex]));
    }

    // Once every enemy is down, head for the middle of the room
    if (!this.allDefeated()) {
      SpriteData.advanceAnimation(35, false);
    } else {
      girlMovingLeft = (girlTargetX = GameData.roomWidths[this.roomIndex] / 2) < girlX;
      SpriteData.advanceAnimation(35, false);
      if (abs(girlTargetX - girlX) <= 6)
        this.startScene((byte) 8);

    }

    // An attack is in progress
    if (this.trapFireFrame != -1) {
      if (this.trapKind == 7 && this.frameCounter > this.trapFireFrame && !this.trapArmed) {
        if (abs(girlX - this.trapX) < this.trapWidth / 2
            && abs(girlY - this.trapY) < this.trapHeight / 2) {
          this.trapArmed = true;
          this.trapFireFrame = this.frameCounter + 1;
        }
      }

      // The attack hits the girl
      else if (this.trapArmed) {
        if (girlX >= this.hitLeft
            && girlX <= this.hitRight
            && abs(girlY - this.trapY) < this.trapHeight / 2
            && (this.floor != 2 || this.trapKind == 7) && !girlHurt) {
          SoundManager.play(3, false);
          girlHealth--;
          girlHurt = true;
          girlHurtUntil = this.frameCounter + 10;
          defeatTime = this.frameCounter + 10;
        }
      }
    }

    // Out of health: every enemy in the room is hit
    if (girlHealth <= 0) {
      byte count = (byte) (GameData.roomEntityStarts[this.roomIndex + 1] - GameData.roomEntityStarts[this.roomIndex]);
      for (byte i = 0; i < count; i++)
        if (GameData.entityModes[GameData.roomEntityStarts[this.roomIndex] + i] != 5)
          GameData.entityModes[GameData.roomEntityStarts[this.roomIndex] + i] = 4;

      this.actionType = 0;
      if (this.script[14] == -1) {
        this.startScene((byte) 14);
        this.barValue = -1;
        return;
      }

      if (this.script[14] > 2) {
        this.changeState((byte) 10);
      }
    }
  }

  private boolean allDefeated() {
    boolean allDefeated = true;
    byte count = (byte) (GameData.roomEntityStarts[this.roomIndex + 1] - GameData.roomEntityStarts[this.roomIndex]);
    for (byte i = 0; i < count; i++)
      if (GameData.entityModes[GameData.roomEntityStarts[this.roomIndex] + i] != 5)
        allDefeated = false;

    return allDefeated;
  }

  // Falling items: a trail is drawn until they reach the player's height
  private void drawEffects(ImageRenderer g) {
    // Every star shares the landed flag, so the first one within 5 px of the player's height stops
    // all trails. requestFlash and cutscene 12 happen only once.
    for (int i = 0; i < effectX.length; ++i) {
      if (this.playerY - effectY[i] >= 5 && !effectsDone) {
        g.setColor(0x413F26);
        g.drawLine(effectX[i], 0, effectX[i], effectY[i]);
        SpriteData.drawAnimation(g, 31, effectX[i], effectY[i], 0, false);
      } else {
        if (!effectsDone) {
          this.requestFlash(0xffffff);
        }
        effectsDone = true;
      }
      if (effectsDone) {
        if (this.script[12] == -1) {
          this.startScene((byte) 12);

          this.roomTitlePending = true;
        }
        if (effectX[i] < this.playerX - this.cameraX) {
          SpriteData.drawAnimation(g, 33, effectX[i],
              effectY[i] + ((ScreenManager.randomUpTo(4))) - 2, 0, false);
        } else {
          SpriteData.drawAnimation(g, 33, effectX[i],
              effectY[i] + ((ScreenManager.randomUpTo(4))) - 2, 1, false);
        }

      }
    }
  }

  private void leaveScreen() {
    if (SoundManager.isSoundEnabled()) {
      SoundManager.play(0, false);
    }
    this.screenManager.setScreen((byte) 3);
  }

  /**
   * Paint has side effects: case 6/12 sets state to -1, and the cutscene text resets lineCursor.
   */
  public final void draw(ImageRenderer g) {
    switch (currentMode) {
      case 0: {
        int arrowX = 210 - SpriteData.imageWidths[6] - 2;
        drawBackdrop(g);
        g.setColor(464145);
        g.fillRect(30, 46, 180, 126);
        g.setColor(4276006);
        g.drawRect(30, 46, 180, 126);
        g.setClip(30, 46, 180, 126);
        for (int line = this.firstLine, row = 0; line < this.lineCount && row < VISIBLE_LINES - 1; line++, row++) {
          bodyFont.drawText(g, 32, 50 + row * lineHeight + this.lineOffset, this.lines[line]);
        }
        g.drawImage(6, arrowX, 48);
        g.drawAndRestoreClip(6, arrowX, 172 - SpriteData.imageHeights[6] - 2, 2);
        return;
      }
      case 1:
        this.drawWorld(g);
        if (this.showingMessage) {
          this.drawMessageBox(g);
          return;
        }
        break;
      case 3:
        this.drawTransition(g);
        return;
      case 4: {
        this.drawWorld(g);
        // The panel grows 20 px per startFrame on each side of y = 160. For example, step 3 gives a
        // 120 px box at y = 100. The full panel is drawn once the half height passes 65.
        this.panelHeight = this.startFrame * 20;
        // The panel is still opening
        if (this.panelHeight <= 65) {
          g.setColor(464145);
          g.fillRect(30, 160 - this.panelHeight, 180, this.panelHeight << 1);
          g.setColor(4276006);
          g.drawRect(30, 160 - this.panelHeight, 180, this.panelHeight << 1);
          return;
        }
        g.setColor(464145);
        g.fillRect(30, 95, 180, 130);
        g.setColor(4276006);
        g.fillRect(30, 95 - lineHeight - 2, 180, lineHeight + 2);
        g.drawRect(30, 95 - lineHeight - 2, 180, lineHeight + 2);
        g.drawRect(30, 95, 180, 130);
        bodyFont.drawAligned(g, 120, 95 - lineHeight - 1, this.panelTitle, (byte) 1);
        // Page arrows in the title bar
        if (-GameData.itemKinds[this.inventory[this.selectedSlot]] == 4) {
          if (this.chapter == 2 && GameData.itemKinds[20] < 0 || this.chapter == 3 && (GameData.itemKinds[48] < 0 || GameData.itemKinds[20] < 0)
              || this.chapter == 4 && (GameData.itemKinds[43] < 0 || GameData.itemKinds[48] < 0 || GameData.itemKinds[20] < 0)) {
            g.drawImage(7, 32, 95 - lineHeight);
          }
          if (this.chapter == 1 && (GameData.itemKinds[43] < 0 || GameData.itemKinds[48] < 0 || GameData.itemKinds[56] < 0 || GameData.itemKinds[57] < 0
              || GameData.itemKinds[58] < 0 || GameData.itemKinds[59] < 0 || GameData.itemKinds[60] < 0) || this.chapter == 2 && (GameData.itemKinds[48] < 0
              || GameData.itemKinds[56] < 0 || GameData.itemKinds[57] < 0 || GameData.itemKinds[58] < 0 || GameData.itemKinds[59] < 0
              || GameData.itemKinds[60] < 0) || this.chapter == 3 && (GameData.itemKinds[56] < 0 || GameData.itemKinds[57] < 0
              || GameData.itemKinds[58] < 0 || GameData.itemKinds[59] < 0 || GameData.itemKinds[60] < 0)) {
            g.drawAndRestoreClip(7, 208 - SpriteData.imageWidths[7], 95 - lineHeight, 1);
          }
        }
        if (-GameData.itemKinds[this.inventory[this.selectedSlot]] == 4 && this.chapter == 4) {
          int groupX = 120 - (SpriteData.groupWidths[0] >> 1);
          for (int part = SpriteData.groupStarts[0], item = 0; part < SpriteData.groupStarts[1]; part++, item++) {
            if (GameData.itemKinds[item + 56] < 0) {
              g.drawImage(SpriteData.groupImages[part + 0], groupX + SpriteData.groupOffsetX[part + 0],
                  103 + SpriteData.groupOffsetY[part + 0]);
            }
          }
        } else {
          g.setClip(30, 95, 180, 130);
          for (int line = this.firstLine, row = 0; line < this.lineCount && row < VISIBLE_LINES; line++, row++) {
            bodyFont.drawText(g, 32, 96 + row * lineHeight, this.lines[line]);
          }
        }
        // Scroll arrows
        if (this.chapter != 4 || -GameData.itemKinds[this.inventory[this.selectedSlot]] == 21) {
          if (this.firstLine != 0) {
            g.drawImage(6, 208 - SpriteData.imageWidths[6], 97);
          }
          if (this.firstLine < this.lineCount - VISIBLE_LINES) {
            g.drawAndRestoreClip(6, 208 - SpriteData.imageWidths[6], 223 - SpriteData.imageHeights[6], 2);
          }
        }
        return;
      }
      case 5:
        this.drawWorld(g);
        this.drawFloorMap(g);
        return;
      case 6:
      case 12: {
        this.roomTitleUntil = -1;
        this.drawWorld(g);
        // Corner marks of the cutscene frame
        g.setColorRgb(255, 255, 255);
        g.drawLine(20, 20, 20, 30);
        g.drawLine(20, 20, 30, 20);
        g.drawLine(220, 20, 210, 20);
        g.drawLine(220, 20, 220, 30);
        g.drawLine(20, 216, 30, 216);
        g.drawLine(20, 216, 20, 206);
        g.drawLine(220, 216, 220, 206);
        g.drawLine(220, 216, 210, 216);
        switch (this.eventId) {
          case 1:
            if (this.script[this.eventId] < 4) {
              this.drawMarker(g, 36, 0);
            } else {
              this.drawMarker(g, 35, 0);
            }
            break;
          case 3:
            if (this.script[3] < 2) {
              this.drawMarker(g, 36, 1);
            } else if (this.script[3] < 4) {
              this.drawMarker(g, 35, 1);
            } else {
              g.drawImage(41, girlX, girlY - 10);
            }
            break;
          case 4:
            if (this.script[4] <= 7) {
              this.drawMarker(g, 36, 0);
            } else if (this.script[4] <= 8) {
              this.drawMarker(g, 35, 0);
            }
            break;
          case 5:
            // Blinks on step 5
            if (this.script[5] == 4 || this.script[5] == 5 && this.frameCounter % 2 == 0) {
              SpriteData.drawAnimation(g, 3, this.playerFacingLeft ? 55 : 185, this.playerY, this.playerFacingLeft ? 1 : 0, false);
            }
            break;
          case 6:
            if (this.script[this.eventId] <= 10) {
              this.drawMarker(g, 36, 0);
            } else {
              this.drawMarker(g, 35, 0);
            }
            if (this.script[this.eventId] == 9) {
              g.setColor(0);
              String[] text = bodyFont.wrapText("\u0414\u0435\u0432\u043e\u0447\u043a\u0430, \"\u0412\u044b\u0436\u0438\u0432\u0438! \u041c\u043e\u044f \u0434\u0435\u0432\u043e\u0447\u043a\u0430! \u041d\u0435 \u0442\u0435\u0440\u044f\u0439 \u043d\u0430\u0434\u0435\u0436\u0434\u0443, \u0442\u044b \u0432\u0441\u0451 \u0435\u0449\u0451 \u0436\u0438\u0432\u0430!\""
                  .toCharArray(), 178);
              // A local count: messageLineCount belongs to the message in messageLines, drawn by drawMessageBox.
              int count = text.length;
              this.lineCursor = 0;
              int boxHeight = max((lineHeight + 2) * count, SpriteData.imageHeights[this.messageImage] + 5);
              g.setColor(592137);
              g.fillRect(0, boxHeight + 100, 240, boxHeight + 15);
              g.setColor(16777215);
              g.drawRect(0, boxHeight + 100, 239, boxHeight + 15);
              g.drawImage(58, 240 - SpriteData.imageWidths[58] - 5, boxHeight + 100 + 2 + 2);
              for (int line = 0, row = 0; line < count && row < VISIBLE_LINES; line++, row++) {
                bodyFont.drawAligned(g, 5, boxHeight + 100 + 2 + 2 + row * lineHeight, text[line], (byte) 0);
              }
            }
            break;
          case 7:
            if (this.script[7] >= 3 && this.script[7] <= 7) {
              this.drawMarker(g, 36, 0);
            } else if (this.script[7] > 7) {
              this.drawMarker(g, 35, 0);
            }
            if (this.script[7] == 5 || this.script[7] == 6) {
              g.drawImage(42, this.playerFacingLeft ? girlX + 10 : girlX - 10, girlY - SpriteData.animHeights[36] / 2);
            }
            break;
          case 13:
            g.setColor(0);
            g.fillCircle(girlX - this.cameraX - 15, girlY - 5, playerBox[2] - 5, playerBox[3], 0, 360);
            SpriteData.drawAnimation(g, 36, girlX - this.cameraX, girlY, 0, false);
            break;
          default:
            break;
        }
        if (this.showingMessage) {
          this.drawMessageBox(g);
          return;
        }
        break;
      }
      case 7:
        this.drawPauseMenu(g);
        return;
      case 9:
        this.drawConfirmScreen(g);
        return;
      case 10:
        this.drawWorld(g);
        this.drawEnding(g);
        return;
      case 11:
        this.drawCredits(g);
        return;
      case 13:
        this.drawWorld(g);
        this.drawMessageBox(g);
        break;
      default:
        return;
    }
  }


// Drawing code for the message box, the backdrop, the pause menu, the floor map, the world view,
// the floor transition and the confirm screen, plus the state update of the floor transition.


  private void drawMessageBox(ImageRenderer g) {

    // The box must fit both the list and the highlighted image. A messageImage of -1 means no
    // image.
    int rectHeight = messageImage == -1 ? (lineHeight + 2) * messageLineCount : max((lineHeight + 2) * messageLineCount, SpriteData.imageHeights[messageImage] + 5);
    g.setColor(592137);
    g.fillRect(0, 50, 239, rectHeight);
    g.setColor(16777215);
    g.drawRect(0, 50, 239, rectHeight);
    if (messageImage != -1)
      g.drawImage(messageImage, 240 - SpriteData.imageWidths[messageImage] - 5, 52);
    // At most VISIBLE_LINES rows are drawn even when messageLineCount is larger.
    for (int i = 0, j = 0; i < messageLineCount && j < VISIBLE_LINES; i++, j++) {
      bodyFont.drawAligned(g, 5, 52 + j * lineHeight, messageLines[i], (byte) 0);
    }
  }

  private static void drawBackdrop(ImageRenderer g) {

    g.setColor(464145);
    g.fillRect(0, 0, 240, 320);
    // x steps by the tile width plus a 1-pixel gap.
    // b alternates the tile 2 pixels up or down.
    for (int x = 30, b = 1; x < 210; x += SpriteData.imageWidths[14] + 1) {
      g.drawImage(14, x, 231 + (b != 0 ? 2 : -2));
      b = b == 0 ? 1 : 0;
    }
    g.drawImage(12, 0, 226);
    g.drawImage(13, 240 - SpriteData.imageWidths[13], 226);
    SpriteData.drawAnimation(g, 14, 120, 266, 0, false);
  }

  private void drawPauseMenu(ImageRenderer g) {

    String[] items = { "", "", "" };
    if (!interrupted) {
      items[0] = "Продолжить игру";
      items[1] = "Настройки";
      items[2] = "В главное меню";
    } else {
      items[0] = "Продолжить игру";
    }
    // Row pitch is lineHeight + 5, matching the text rows below, so the bar lands on entry
    // menuSelection.
    int startY = 83 + (lineHeight + 5) * menuSelection + 1;
    if (refreshScreen) {
      refreshScreen = false;
      drawWorld(g);
    }
    g.setColor(464145);
    g.fillRect(51, 63, 140, 122);
    g.setColor(4276006);
    g.drawRect(51, 63, 140, 122);
    // Gradient bar behind the selected entry
    for (int y = startY - 1, color = 4276006; y < startY - 1 + lineHeight; y++, color += 394758) {
      g.setColor(color);
      g.fillRect(52, y, 139, 1);
    }
    for (int i = 0; i < items.length; i++) {
      bodyFont.drawAligned(g, 120, 83 + (lineHeight + 5) * i, items[i], (byte) 1);
    }
    bodyFont.drawAligned(g, 53, 185 - lineHeight, "Выбрать", (byte) 0);
    g.drawImage(7, 55 + bodyFont.textWidth("Выбрать".toCharArray()), 185 - SpriteData.imageHeights[7] - 2);
  }

  private static void drawMarker(ImageRenderer g, int id, int mode) {

    g.setColor(0);
    g.fillCircle(girlX + (mode != 0 ? -14 : -12), girlY - 5, playerBox[2] * 3 / 4, playerBox[3] * 3 / 4, 0, 360);
    SpriteData.drawAnimation(g, id, girlX, girlY, mode, false);
  }

  private void drawFloorMap(ImageRenderer g) {

    g.setColor(464145);
    g.fillRect(51, 63, 140, 122);
    g.setColor(4276006);
    g.drawRect(51, 63, 140, 122);
    String floorName = "";
    switch (floor) {
    case 0:
      floorName = "1-ый Этаж";
      break;
    case 1:
      floorName = "2-ой Этаж";
      break;
    case 2:
      floorName = "3-ий Этаж";
      break;
    }
    // Room number is (floor + 1) * 100 plus roomIndex + 1. With floor 1 and roomIndex 2 this gives 203.
    String roomName = "Комната " + ((((floor + 1) * 100) + roomIndex + 1));
    titleFont.drawText(g, 56, 64, "M");
    bodyFont.drawText(g, 186 - bodyFont.stringWidth(floorName), 68, floorName);
    bodyFont.drawText(g, 186 - bodyFont.stringWidth(roomName), 83, roomName);
    g.setColor(16777215);
    // Map positions are world units divided by 20, shifted by mapScrollX and mapScrollY. The clip
    // keeps shifted rooms inside the map frame.
    g.setClip(58, 100, 126, 76);
    for (int r = 0; r < GameData.floorRoomCounts[floor]; r++) {
      if (GameData.roomVisitFrames[GameData.floorFirstRoom[floor] + r] == 0) {
        continue;
      }
      int x = mapScrollX + 58 + GameData.roomMapX[GameData.floorFirstRoom[floor] + r] / 20;
      int y = mapScrollY + 100 + GameData.roomMapY[GameData.floorFirstRoom[floor] + r];
      g.setColor(16777215);
      g.drawRect(x, y, GameData.roomWidths[r] / 20, 5);
      for (int i = GameData.roomDoorStarts[r]; i < GameData.roomDoorStarts[r + 1]; i++) {
        byte door = SpriteData.actionArgs[SpriteData.objectStarts[GameData.roomDoorObjects[i]]];
        short doorX = GameData.doorArrivalX[door];
        g.setColor(GameData.doorUnlocked[door] ? 255 : 16711680);
        switch (SpriteData.animIds[GameData.roomDoorObjects[i]]) {
        case 15:
          g.drawLine(x, y + 1, x, y + 1 + 3);
          break;
        case 16:
          g.drawLine(x + GameData.roomWidths[r] / 20, y + 1, x + GameData.roomWidths[r] / 20, y + 1 + 3);
          break;
        case 17:
          g.drawLine(x + (doorX) / 20 - 1, y, x + (doorX) / 20 + 1, y);
          break;
        case 37:
          g.drawLine(x + (doorX) / 20 - 1, y + 5, x + (doorX) / 20 + 1, y + 5);
          break;
        }
      }
    }
    g.resetClip();
    g.setColor(16777215);
    g.drawRect(58, 100, 126, 76);
    g.setColor(16776960);
    g
        .fillCircle(
            (58 + (GameData.roomMapX[GameData.floorFirstRoom[floor] + roomIndex] + playerX) / 20) + mapScrollX - 2,
            (100 + GameData.roomMapY[GameData.floorFirstRoom[floor] + roomIndex]) + mapScrollY, 4, 4, 0, 360);
  }

  private void drawWorld(ImageRenderer g) {

    // One-shot flash: fills the whole screen and skips the rest of the frame. A flashColor other
    // than 1 or 16777215 keeps whatever colour is already set.
    if (flashPending) {
      flashPending = false;
      switch (flashColor) {
      case 1:
        g.setColorRgb(255, 0, 0);
        break;
      case 16777215:
        g.setColorRgb(255, 255, 255);
        break;
      }
      g.fillRect(0, 0, 240, 320);
      return;
    }
    if (flashing) {
      if (flashFrame != frameCounter) {
        g.setColor(0xe5e5ff);
      } else {
        g.setColor(0xffffff);
      }
    } else {
      g.setColor(464145);
    }
    g.fillRect(0, 0, 240, 320);
    if (flashing) {
      drawMap(g);
    } else {
      if (floor == 2) {
        drawStripes(g, (byte) 2);
      } else {
        drawStripes(g, (byte) 1);
      }
      drawMap(g);
      g.resetClip();
      g.setColorRgb(0, 0, 0);
      // Shadows under the player and the enemies
      if (actionType == 6 || actionType == 5) {
        g.fillCircle(playerBox[0] - cameraX + (playerFacingLeft ? -playerBox[2] : 0), playerBox[1], playerBox[2] << 1, playerBox[3], 0, 360);
      } else {
        g.fillCircle(playerBox[0] - cameraX, playerBox[1], playerBox[2], playerBox[3], 0, 360);
      }
      for (int i = 0; i < GameData.roomEntityStarts[roomIndex + 1] - GameData.roomEntityStarts[roomIndex]; i++) {
        if (GameData.entityModes[GameData.roomEntityStarts[roomIndex] + i] == 5) {
          continue;
        }
        if (floor == 1 && !enemyAwake[i]) {
          g.fillCircle(GameData.entityX[GameData.roomEntityStarts[roomIndex] + i] - SpriteData.animWidths[3] / 2 - cameraX + (facingLeft[i] ? -26 : 0), GameData.entityY[GameData.roomEntityStarts[roomIndex] + i] - 12, 110, playerBox[3], 0, 360);
        } else {
          g.fillCircle(GameData.entityX[GameData.roomEntityStarts[roomIndex] + i] - SpriteData.animWidths[3] / 2 - cameraX + (facingLeft[i] ? 18 : 2), GameData.entityY[GameData.roomEntityStarts[roomIndex] + i] - 6, 70, playerBox[3], 0, 360);
        }
      }
      if (floor == 2 && roomIndex == 5 && girlHealth > 0) {
        g.fillCircle(girlX - 15 - cameraX, girlY - 7, playerBox[2], playerBox[3], 0, 360);
      }
      // The item's shadow appears only after trapReadyFrame.
      if (trapFireFrame != -1 && frameCounter > trapReadyFrame) {
        g.resetClip();
        g.setColor(0xffffff);
        g.fillCircle(trapX - trapWidth / 2 - cameraX, trapY - trapHeight / 2, trapWidth, trapHeight, 0, 360);
      }
    }
    // Draw order: enemies below enemyCount, then the player, then the trap, then the girl
    for (int order = 0; order < enemyCount + 2 + 1; order++) {
      if (drawOrder[order] < enemyCount) {
        if (drawOrder[order] == -1) {
          break;
        }
        int slot = drawOrder[order];
        int count = (SpriteData.animStarts[1] - SpriteData.animStarts[0]);
        if (floor == 1) {
          // On floor 1 a hit enemy plays animation 0 until its last frame and only then switches
          // to its normal sprite. Enemies of type 4 or 5 are never drawn in animation 0.
          if (enemyAwake[slot]) {
            if (wakeFrames[slot] == count - 1) {
              drawEntity(g, drawOrder[order]);
            } else if (GameData.entityModes[GameData.roomEntityStarts[roomIndex] + slot] != 5 && GameData.entityModes[GameData.roomEntityStarts[roomIndex] + slot] != 4) {
              SpriteData.drawAnimationFrame(g, 0, wakeFrames[slot], GameData.entityX[GameData.roomEntityStarts[roomIndex] + slot] - cameraX, GameData.entityY[GameData.roomEntityStarts[roomIndex] + slot], facingLeft[slot] ? 0 : 1, false);
            }
          } else if (GameData.entityModes[GameData.roomEntityStarts[roomIndex] + slot] != 5 && GameData.entityModes[GameData.roomEntityStarts[roomIndex] + slot] != 4) {
            SpriteData.drawAnimationFrame(g, 0, wakeFrames[slot], GameData.entityX[GameData.roomEntityStarts[roomIndex] + slot] - cameraX, GameData.entityY[GameData.roomEntityStarts[roomIndex] + slot], facingLeft[slot] ? 0 : 1, false);
          }
        } else {
          drawEntity(g, drawOrder[order]);
        }
      } else if (drawOrder[order] == enemyCount) {
        drawPlayer(g, false);
        if (pickupItem != -1) {
          g.drawImage(pickupImage, pickupX - SpriteData.imageWidths[pickupImage] / 2, pickupY - SpriteData.imageHeights[pickupImage] / 2);
        }
      } else if (drawOrder[order] == enemyCount + 1) {
        if (trapFireFrame != -1 && frameCounter >= trapFireFrame && trapArmed) {
          switch (trapKind) {
          case 5:
            SpriteData.drawAnimation(g, 7, trapX - cameraX, trapY, 0, false);
            break;
          case 6:
            SpriteData.drawAnimation(g, 8, trapX - cameraX, trapY, 0, false);
            break;
          case 7:
            SpriteData.clipRect[0] = trapX - cameraX - SpriteData.animOffsetX[9];
            SpriteData.clipRect[1] = trapY - SpriteData.animOffsetY[9];
            SpriteData.clipRect[2] = SpriteData.animWidths[9];
            SpriteData.clipRect[3] = SpriteData.animHeights[9] / 5 + 2;
            SpriteData.drawAnimation(g, 9, trapX - cameraX, trapY, 0, true);
            g.resetClip();
            break;
          }
        }
      } else if (floor == 2 && roomIndex == 5 && (currentMode != 6 || eventId != 13) && currentMode != 12) {
        if (allDefeated() && (abs(girlTargetX - girlX) <= 6)) {
          SpriteData.drawStillFrame(g, 3, 36, girlX - cameraX, girlY);
        } else if (girlHurt) {
          if (frameCounter > girlHurtUntil) {
            girlHurt = false;
          }
          if (frameCounter % 2 == 0) {
            SpriteData.drawAnimation(g, 35, girlX - cameraX, girlY, girlMovingLeft ? 1 : 0, false);
          }
        } else if (girlHealth > 0) {
          SpriteData.drawAnimation(g, 35, girlX - cameraX, girlY, girlMovingLeft ? 1 : 0, false);
        }
      }
    }
    // Hints show only while no bar is active and hintUntil has not passed.
    if (barValue <= 0 && hintUntil >= frameCounter) {
      g.setColorRgb(100, 100, 100);
      g.fillRect(0, 0 + 5, 240, (lineHeight + 2) * hintLineCount);
      for (int line = 0; line < hintLineCount; line++) {
        bodyFont.drawAligned(g, 120, 0 + 6 + line * lineHeight, hintLines[line], (byte) 1);
      }
    }
    if (roomTitleUntil >= frameCounter) {
      drawRoomTitle(g);
    }
    if (barValue > 0) {
      g.resetClip();
      g.setColor(4276006);
      g.fillRect(70, 10, 100, 10);
      g.setColor(barColor);
      g.fillRect(70, 10, barValue, 10);
      bodyFont.drawAligned(g, 120, 10, caption, (byte) 1);
    }
    if (effectsPending) {
      drawEffects(g);
      effectsPending = false;
    }
    if (flashing) {
      g.resetClip();
      g.setColor(464145);
      g.fillRect(0, 236, 240, 320);
    }
    g.resetClip();
    if (energy > 65) {
      g.drawImage(29, 4, 250);
    } else if (energy > 30) {
      g.drawImage(30, 4, 250);
    } else {
      g.drawImage(31, 4, 250);
    }
    g.drawAndRestoreClip(32, 23, 308 - SpriteData.imageHeights[33], 0);
    g.drawTransformed(33, 23, 308 - SpriteData.imageHeights[33] * energy / 100, SpriteData.imageWidths[11], SpriteData.imageHeights[11], 0,
        -(SpriteData.imageHeights[11] - SpriteData.imageHeights[11] * energy / 100), 0);
    bodyFont.drawText(g, 6, 295, "АННА");
    drawHud(g);
    // This draw routine also starts scenes. A byte of 33 or 45 in inventory starts scene 2 or 5
    // only while the matching script slot is still -1.
    for (int b = 0; b < inventory.length; b++) {
      if (inventory[b] == 33 && script[2] == -1) {
        startScene((byte) 2);
      } else if (inventory[b] == 45 && script[5] == -1) {
        startScene((byte) 5);
      }
    }
  }

  private void drawEntity(ImageRenderer g, int slot) {

    switch (GameData.entityModes[GameData.roomEntityStarts[roomIndex] + slot]) {
    case 0:
    case 1:
      SpriteData.drawAnimationFrame(g, 3, enemyFrame[slot], GameData.entityX[GameData.roomEntityStarts[roomIndex] + slot] - cameraX,
          GameData.entityY[GameData.roomEntityStarts[roomIndex] + slot], facingLeft[slot] ? 0 : 1, false);
      break;
    case 2:
      SpriteData.drawAnimationFrame(g, 1, enemyFrame[slot], GameData.entityX[GameData.roomEntityStarts[roomIndex] + slot] - cameraX,
          GameData.entityY[GameData.roomEntityStarts[roomIndex] + slot], facingLeft[slot] ? 0 : 1, false);
      break;
    case 3:
      SpriteData.drawAnimationFrame(g, 2, enemyFrame[slot], GameData.entityX[GameData.roomEntityStarts[roomIndex] + slot] - cameraX,
          GameData.entityY[GameData.roomEntityStarts[roomIndex] + slot], facingLeft[slot] ? 0 : 1, false);
      break;
    case 4:
      // Blinks every other frame
      if (frameCounter % 2 == 1) {
        SpriteData.drawAnimationFrame(g, 3, 0, GameData.entityX[GameData.roomEntityStarts[roomIndex] + slot] - cameraX,
            GameData.entityY[GameData.roomEntityStarts[roomIndex] + slot], facingLeft[slot] ? 0 : 1, false);
      }
      break;
    }
  }

  private void drawPlayer(ImageRenderer g, boolean clipped) {

    // When clipped, everything is drawn 5 pixels right and 5 pixels up.
    int inc = clipped ? 5 : 0;
    int x = playerX - cameraX + inc;
    int y = playerY - inc;
    switch (actionType) {
    case 0:
    case 1:
    case 2:
      // While invulnerableUntil lies ahead the player blinks
      if (!(invulnerableUntil < frameCounter || (invulnerableUntil >= frameCounter && frameCounter % 2 == 0)))
        break;
      SpriteData.drawAnimation(g, 4, x, y, playerFacingLeft ? 1 : 0, clipped);
      if (dropTimer == -1) {
        // The frame alternates every 6 ticks. When prevPlayerX equals playerX, 2 is added to select the
        // second pair.
        SpriteData.drawAnimationFrame(g, 10, abs(animTick / 6 % 2 + (prevPlayerX != playerX ? 0 : 2)),
            markerX - cameraX + (clipped ? 5 : 0), markerY + (clipped ? -5 : 0), playerFacingLeft ? 1 : 0, clipped);
      } else {
        if (clipped) {
          if (!(markerX - cameraX + 5 > (SpriteData.clipRect[0])
              && markerX - cameraX + 5 < (SpriteData.clipRect[0] + SpriteData.clipRect[2])))
            break;
        }
        SpriteData.drawAnimationFrame(g, 11, abs(SpriteData.animSteps[11] + (playerFacingLeft ? -7 : 0)),
            markerX - cameraX + (clipped ? 5 : 0), markerY + (clipped ? -5 : 0), playerFacingLeft ? 1 : 0, clipped);
      }
      break;
    case 3:
    case 4:
      SpriteData.drawAnimation(g, 5, x, y, playerFacingLeft ? 1 : 0, clipped);
      break;
    case 5:
      SpriteData.drawAnimation(g, 6, x, y, playerFacingLeft ? 1 : 0, clipped);
      break;
    }
  }

  private void updateTransition() {

    // Transition timeline, counted from startFrame: up to 10 frames wipe in, then the walk, then 10
    // frames of wipe out. drawTransition uses the same boundaries, so any change to them must be
    // made in both methods.
    int elapsed = (frameCounter - startFrame);
    // Every tick clears roomTitleUntil first, so only the tick that ends the transition leaves it set,
    // 60 frames ahead, for drawRoomTitle in drawWorld.
    roomTitleUntil = -1;
    if (elapsed <= 10) {
      return;
    }
    // With walkStep 5 this walk phase lasts 240 / 5 = 48 frames (elapsed 11 to 58). stairsX moves
    // walkStep pixels per frame, so the figure crosses 48 * 5 = 240 pixels, the full screen width.
    if (elapsed <= 10 + 240 / walkStep) {
      SpriteData.advanceAnimation(4, false);
      stairsX += (previousFloor >= floor) ? -walkStep : walkStep;
      if (stairsX > 70) {
        stairsY += (previousFloor >= floor) ? 3 : -3;
        return;
      }
    } else if (elapsed > 10 + 240 / walkStep + 10) {
      if (floor == 2 && roomIndex == 0) {
        showMessage(
            "Анна, \" Это - последний этаж. Я больше не могу тратить свое время впустую!\"",
            29);
        changeState((byte) 13);
        roomTitlePending = true;
        showingMessage = true;
        return;
      }
      roomTitleUntil = frameCounter + 60;
      changeState((byte) 1);
    }
  }

  private void drawTransition(ImageRenderer g) {

    g.setColor(-16380657);
    int elapsed = (frameCounter - startFrame);
    if (elapsed <= 10) {
      for (int r = 0; r < 33; r++) {
        g.fillRect(0, r * 10, 240, elapsed);
      }
      return;
    }
    if (elapsed <= 10 + 240 / walkStep) {
      g.fillRect(0, 0, 240, 320);
      if (previousFloor == 0 && floor == 1 || previousFloor == 1 && floor == 0) {
        drawStripes(g, (byte) 1);
      } else {
        drawStripes(g, (byte) 2);
      }
      g.drawImage(101, 30, 60);
      g.drawImage(101, 210 - SpriteData.imageWidths[101], 60);
      SpriteData.drawAnimationFrame(g, 12, frameCounter % 5 != 0 ? 4 : 3, 10, SpriteData.animHeights[12] + 5, 0, false);
      SpriteData.drawAnimationFrame(g, 12, frameCounter % 5 != 0 ? 4 : 3, 120, SpriteData.animHeights[12] + 5, 0, false);
      SpriteData.drawAnimationFrame(g, 12, frameCounter % 5 != 0 ? 4 : 3, 230, SpriteData.animHeights[12] + 5, 0, false);
      g.drawImage(102, 5, 70);
      SpriteData.drawAnimation(g, 4, stairsX, stairsY, (previousFloor >= floor) ? 1 : 0, false);

      SpriteData.drawAnimation(g, 10, stairsX + ((previousFloor >= floor) ? -20 : 20), stairsY - 68,
          (previousFloor >= floor) ? 1 : 0, false);

      // Staircase steps
      for (int stepX = 60 + SpriteData.animWidths[32], stepY = 220; stepX < 240 + SpriteData.animWidths[32]; stepX += SpriteData.animWidths[32], stepY -= 28) {
        g.fillRect(stepX - SpriteData.animWidths[32], stepY, SpriteData.animWidths[32], 320 - stepY);
        SpriteData.drawAnimation(g, 32, stepX, stepY, 1, false);
      }
      return;
    }
    drawWorld(g);
    g.setColor(464145);

    for (int b = 0; b < 33; b++) {
      // Band height is 68 - elapsed with walkStep 5. It shrinks from 9 at elapsed 59 to 0 at 68,
      // mirroring the opening wipe.
      g.fillRect(0, b * 10, 240, 20 + 240 / walkStep - elapsed);
    }
  }

  private void drawConfirmScreen(ImageRenderer g) {
    g.setColor(464145);
    g.fillRect(0, 0, 240, 320);
    titleFont.drawAligned(g, 120, 100, "G", (byte) 1);
    SpriteData.drawAnimation(g, 18, 120, 135, 0, false);
    g.drawImage(102, 65, 120);
    g.drawImage(102, 178, 70);

    String[] items = { "Продолжить", "В главное меню" };

    for (int i = 0, len = items.length; i < len; i++) {
      bodyFont.drawAligned(g, 120, 185 + (lineHeight - 1) * i, items[i], (byte) 1);
    }
    // Arrows flank the selected entry, the left one mirrored. menuSelection must be 0 or 1.
    g.drawImage(7, 120 + bodyFont.stringWidth(items[menuSelection]) / 2 + 5,
        187 + menuSelection * (lineHeight - 1));
    g.drawAndRestoreClip(7, 120 - bodyFont.stringWidth(items[menuSelection]) / 2 - 5 - SpriteData.imageWidths[7],
        187 + menuSelection * (lineHeight - 1), 1);
    bodyFont.drawText(g, 2, 320 - bodyFont.cellHeight - 1, "Подтвердить");
    bodyFont.drawAligned(g, 238, 320 - bodyFont.cellHeight - 1, "Назад", (byte) 2);
  }


	private void drawEnding(ImageRenderer g) {
		// Nothing is drawn for the first 20 frames after startFrame.
		if (frameCounter - startFrame <= 20) {
			return;
		}

		// short striped fade before the screen itself
		if (frameCounter - startFrame > 20 && frameCounter - startFrame <= 30) {
			g.setColor(0x000000);
			for (int i = 0; i < 33; i++) {
				g.fillRect(0, i * 10, 240, frameCounter - startFrame - 20);
			}
			return;
		}

		g.setColor(0x071511);
		g.fillRect(0, 0, 240, 320);
		SpriteData.drawAnimation(g, 18, 240 / 2, 5 + SpriteData.imageHeights[8] + 5 + SpriteData.animHeights[18], 0, false);
		titleFont.drawAligned(g, 240 / 2, 5 + SpriteData.imageHeights[8] + 15, "F", (byte) 1);
		if (GameData.itemKinds[56] < 0 && GameData.itemKinds[57] < 0 && GameData.itemKinds[58] < 0 && GameData.itemKinds[59] < 0 && GameData.itemKinds[60] < 0) {
			g.drawImage(8, (240 - SpriteData.imageWidths[8]) >> 1, 5);
		} else {
			g.drawImage(9, (240 - SpriteData.imageWidths[9]) / 2, 5);
		}
		g.setClip(32, 96, 180, 65);
		for (int i = 0, j = firstLine; j < lineCount && i < 4; i++, j++) {
			bodyFont.drawAligned(g, 240 / 2, 255 - (lineHeight << 1) + 1 + i * lineHeight + lineOffset, lines[j], (byte) 1);
		}
	}

	private void drawCredits(ImageRenderer g) {
		drawBackdrop(g);
		g.setColor(0x071511);
		g.fillRect(30, 75, 240 - (30 << 1), 105);
		SpriteData.drawAnimation(g, 18, 240 / 2, 5 + SpriteData.animHeights[18], 0, false);
		titleFont.drawAligned(g, 240 / 2, 15, "C", (byte) 1);
		g.setColor(0x413F26);
		g.drawRect(30, 75, 240 - (30 << 1), 105);
		g.setClip(30, 75, 240 - (30 << 1), 105);
		// The menu panel shows at most VISIBLE_LINES - 2 lines.
		for (int i = 0, j = firstLine; j < lineCount && i < VISIBLE_LINES - 2; i++, j++) {
			bodyFont.drawText(g, 30 + 2, 76 + i * lineHeight + lineOffset, lines[j]);
		}
	}

	private void drawRoomTitle(ImageRenderer g) {
		switch (roomTitleStyle) {
		case 1:
			SpriteData.clipRect[0] = 0;
			SpriteData.clipRect[2] = 240;
			SpriteData.clipRect[3] = 4;
			// frames counts up from 0 once roomTitleUntil is 60 frames away: roomTitleUntil - frameCounter =
			// 45 gives 15 strips. Strip i reads waveTable[i + frames], so every strip walks
			// through the sway table as frames grows.
			int frames = 60 - roomTitleUntil + frameCounter;
			boolean allStripsDrawn = true;
			for (int i = 0; i < frames; i++) {
				SpriteData.clipRect[1] = 30 + (i << 1);
				if (i + frames < waveTable.length) {
					SpriteData.drawGlyphs(g, 3, 240 / 2 + waveTable[i + frames] / 5, 30, (byte) 1, SpriteData.clipRect, roomCodeWidth, roomCodeAtlasX, roomCodeAdvances);
				} else if (i + frames < waveTable.length + titleFont.cellHeight) {
					SpriteData.drawGlyphs(g, 3, 240 / 2, 30, (byte) 1, SpriteData.clipRect, roomCodeWidth, roomCodeAtlasX, roomCodeAdvances);
				} else {
					allStripsDrawn = false;
				}
			}
			if (!allStripsDrawn) {
				titleFont.drawAligned(g, 240 / 2, 30, roomCode, (byte) 1);
			}
			if (roomTitleUntil - frameCounter < 60) {
				SpriteData.drawAnimation(g, 18, 240 / 2, 30 + titleFont.cellHeight + 5, 0, false);
			}
			break;
		case 2:
			titleFont.drawAligned(g, 240 / 2, 30, roomCode, (byte) 1);
			SpriteData.drawAnimation(g, 18, 240 / 2, 30 + titleFont.cellHeight + 5, 0, false);
			break;
		}
	}

	private void drawHud(ImageRenderer g) {
		int topY = 320 - 12 - SpriteData.imageHeights[39];
		int rightArrowX = 68 + SpriteData.imageWidths[39] + 100 - SpriteData.imageWidths[7];
		int iconY = topY + 10;
		int labelX = 120 - 2 + (SpriteData.imageWidths[39] >> 1);
		int labelY = topY + SpriteData.imageHeights[39] - bodyFont.cellHeight;
		for (int i = 0; i < 240 + 1; i += SpriteData.imageWidths[10]) {
			g.drawImage(10, i, 246);
		}
		for (int i = 0; i < 240 + 1; i += SpriteData.imageWidths[10]) {
			g.drawImage(10, i, 315 - SpriteData.imageHeights[10]);
		}
		g.setClip(68 + SpriteData.imageWidths[7], 236, rightArrowX - (68 + SpriteData.imageWidths[7]), 84);
		// items scroll in steps of 50 pixels; start one before the visible one
		int start = itemOffset / 50;
		if (start != 0) {
			start -= 1;
		}
		// When pickupItem is -1 every item is shown; any other value leaves the last item out.
		int end = (pickupItem == -1 ? itemCount : itemCount - 1);
		for (int i = start, j = 0; i < end && j <= 3; i++, j++) {
			if (inventory[i] >= 0) {
				// The item id is the negated itemKinds entry. mapSpriteId gives -1 for unlisted
				// ids, so every item shown here is expected to map to a sprite.
				int imageId = mapSpriteId(-GameData.itemKinds[inventory[i]]);
				g.drawImage(imageId, labelX - (SpriteData.imageWidths[imageId] / 2) + i * 50 - itemOffset, 284 - (SpriteData.imageHeights[imageId] / 2) - 3);
			}
		}
		g.resetClip();
		if (selectedSlot > 0) {
			g.drawImage(7, 68, iconY);
		}
		g.drawImage(39, 120 - 2, topY);
		if (inventory[selectedSlot] >= 0) {
			if (-GameData.itemKinds[inventory[selectedSlot]] == 13 && elixirCount > 1) {
				g.setColor(0x071511);
				g.fillRect(labelX - bodyFont.textWidth((GameData.itemNames[inventory[selectedSlot]] + " x " + elixirCount).toCharArray()) / 2, labelY + 1, bodyFont.textWidth(
				    (GameData.itemNames[inventory[selectedSlot]] + " x " + elixirCount).toCharArray()), lineHeight);
				bodyFont.drawAligned(g, labelX, labelY, GameData.itemNames[inventory[selectedSlot]] + " x " + elixirCount, (byte) 1);
			} else {
				g.setColor(0x071511);
				g.fillRect(labelX - (bodyFont.textWidth(GameData.itemNames[inventory[selectedSlot]].toCharArray()) / 2), labelY + 1, bodyFont.textWidth(GameData.itemNames[inventory[selectedSlot]].toCharArray()), lineHeight);
				bodyFont.drawAligned(g, labelX, labelY, GameData.itemNames[inventory[selectedSlot]], (byte) 1);
			}
		}
		if (selectedSlot < itemCount - 1) {
			g.drawAndRestoreClip(7, rightArrowX, iconY, 1);
		}
	}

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

	public final void onKeyPressed(int keyCode) {
		// in mode 6 only the soft keys are handled
		if (currentMode == 6 && keyCode != -6 && keyCode != -7) {
			return;
		}

		// The character codes of '2', '8', '4', '6' and '5' share flags with the negative key
		// codes. Flags are set on press.
		switch (keyCode) {
		case -6:
			leftSoftPressed = true;
			break;
		case -7:
			rightSoftPressed = true;
			break;
		case -1:
		case 50:
			upPressed = true;
			break;
		case -2:
		case 56:
			downPressed = true;
			break;
		case -3:
		case 52:
			leftPressed = true;
			break;
		case -4:
		case 54:
			rightPressed = true;
			break;
		case -5:
		case 53:
			centerPressed = true;
			break;
		case 42:
			prevItemPressed = true;
			break;
		case 35:
			nextItemPressed = true;
			break;
		case 48:
			useItemPressed = true;
			break;
        default:
            break;
        }
	}

	/**
	 * Only the four direction flags are cleared on release; the others are left as they are.
	 */
	public final void onKeyReleased(int keyCode) {
		switch (keyCode) {
		case -1:
		case 50:
			upPressed = false;
			break;
		case -2:
		case 56:
			downPressed = false;
			break;
		case -3:
		case 52:
			leftPressed = false;
			break;
		case -4:
		case 54:
			rightPressed = false;
			break;
		default:
            break;
        }
	}

	private static void drawStripes(ImageRenderer g, byte type) {
		boolean savedFlip = bgFlip;
		for (int i = lowerStripeX; i < 240; i += SpriteData.imageWidths[14] + 1) {
			g.drawImage(14, i, 320 - 132 + (bgFlip ? 1 : -1));
			bgFlip = !bgFlip;
		}

		bgFlip = savedFlip;
		for (int i = upperStripeX; i < 240; i += (type != 2 ? SpriteData.imageWidths[16] : SpriteData.imageWidths[17])) {
			g.drawImage((type != 2 ? 16 : 17), i, 320 - 132 - SpriteData.imageHeights[16]);
		}
	}

	private void drawMap(ImageRenderer g) {
		// Visible columns get a two-tile margin on each side. With a tile width of 16 and
		// cameraX 100 this gives columns 4 to 23, capped at the room width in tiles.
		int start = Math.max(cameraX / SpriteData.tileWidths[floor] - 2, 0);
		int end = Math.min((cameraX + 240) / SpriteData.tileWidths[floor] + 2, GameData.roomWidths[roomIndex] / SpriteData.tileWidths[floor]);
		for (int i = 0; i < SpriteData.rowCounts[floor]; i++) {
			for (int j = start; j < end; j++) {
				byte tile;
				if ((tile = SpriteData.tileMaps[floor << 1][j + GameData.roomFirstColumns[roomIndex] + i * SpriteData.rowStrides[floor]]) != -1) {
					byte type = SpriteData.tileTypes[floor << 1][tile];
					short tileObject = SpriteData.tileIds[floor << 1][tile];
					g.resetClip();
					switch (type) {
					case 9:
						if (!flashing || (flashing && SpriteData.alertVisible[tileObject])) {
							byte objectAction = -1;
							// An object's actions run from objectStarts[tileObject] up to objectStarts[tileObject
							// + 1]. An empty range leaves objectAction at -1, which is drawn like kinds
							// 0 and 4.
							if (SpriteData.objectStarts[tileObject] < SpriteData.objectStarts[tileObject + 1]) {
								objectAction = SpriteData.actionTypes[SpriteData.objectStarts[tileObject]];
							}
							switch (objectAction) {
							case -1:
							case 0:
							case 4:
								if (tileObject == 58 || tileObject == 59) {
									g.setColor(0x413F26);
									if (floor == 2 && roomIndex == 4) {
										if (!GameData.puzzleDone[13]) {
											if (currentMode == 1 && previousMode != 13 && frameCounter % 10 == 0) {
												// Energy drops by one every 10 frames, only in mode
												// 1 and only while previousMode is not 13. It stops
												// once puzzleDone[13] is set.
												energy--;
											}
											// pieces drift toward the target, then fall once it is reached
											if (effectX[effectSlot] == -1) {
												effectX[effectSlot] = j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX;
												effectDriftX[effectSlot] = (ScreenManager.randomUpTo(8) - 4);
											} else if (playerY - effectY[effectSlot] < 5) {
												// Each frame the piece drifts a tenth of the gap to
												// playerX - cameraX plus its fixed random offset,
												// and is then held at 0 or more. A 50 px gap with
												// offset 2 gives a 7 px step.
												effectX[effectSlot] += (playerX - cameraX - effectX[effectSlot]) / 10 + effectDriftX[effectSlot];
												effectX[effectSlot] = max(0, effectX[effectSlot]);
											}
											if (effectY[effectSlot] == -1) {
												effectY[effectSlot] = i * SpriteData.tileHeights[floor] + SpriteData.objectOffsetY[tileObject];
												effectDriftY[effectSlot] = 0;
												startFrame = frameCounter;
											}
											if (playerY - effectY[effectSlot] < 5 || effectsDone) {
												if (!effectsDone) {
													requestFlash(0);
												}
												// Near the target the piece closes a tenth of the
												// gap to playerY + 10 plus effectDriftY, which starts
												// at 0. A 60 px gap gives a 6 px step.
												effectY[effectSlot] += (playerY + 10 - effectY[effectSlot]) / 10 + effectDriftY[effectSlot];
											} else {
												// Away from the target the step is twice the frames
												// since startFrame, so the fall speeds up: 7 frames
												// after the mark it moves 14 px a frame. startFrame
												// is set when the slot's y is first placed.
												effectY[effectSlot] += (frameCounter - startFrame) << 1;
												effectsPending = true;
											}
											if (effectsDone) {
												effectsPending = true;
											}
											SpriteData.advanceAnimation(33, false);
											effectSlot++;
											if (effectSlot > effectX.length - 1) {
												effectSlot = 0;
											}
										} else {
											g.drawLine(j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX, 0, j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX, i * SpriteData.tileHeights[floor] + SpriteData.objectOffsetY[tileObject]);
											SpriteData.drawTile(g, SpriteData.objectDrawTypes[tileObject], SpriteData.animIds[tileObject], j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX, i * SpriteData.tileHeights[floor] + SpriteData.objectOffsetY[tileObject]);
										}
									} else {
										g.setColor(0x413F26);
										g.drawLine(j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX, 0, j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX + (frameCounter % 20 < 10 ? frameCounter % 20 : 20 - frameCounter % 20) - 5, i * SpriteData.tileHeights[floor] + SpriteData.objectOffsetY[tileObject]);
										SpriteData.drawTile(g, SpriteData.objectDrawTypes[tileObject], SpriteData.animIds[tileObject], j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX + (frameCounter % 20 < 10 ? frameCounter % 20 : 20 - frameCounter % 20) - 5, i * SpriteData.tileHeights[floor] + SpriteData.objectOffsetY[tileObject]);
									}
								} else if (tileObject == 84) {
									if (floor == 0 && roomIndex == 11) {
										if (script[1] == -1) {
											girlX = j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX;
											girlY = 206;
											startScene((byte) 1);
										}
									} else if (floor == 1 && roomIndex == 0) {
										if (script[3] == -1) {
											girlX = j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX;
											girlY = 206;
											if (j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX + SpriteData.animWidths[SpriteData.animIds[tileObject]] / 2 > -5) {
												startScene((byte) 3);
											}
										}
									} else if (floor == 2 && roomIndex == 1) {
										if (script[6] == -1) {
											girlX = j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX;
											girlY = 206;
											startScene((byte) 6);
											roomTitlePending = true;
										}
									} else if (floor == 1 && roomIndex == 13 && script[4] == -1) {
										girlX = j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX;
										girlY = 206;
										SpriteData.animSteps[35] = 0;
										startScene((byte) 4);
									}
								} else if (SpriteData.animIds[tileObject] == 34) {
									SpriteData.drawAnimationFrame(g, SpriteData.animIds[tileObject], SpriteData.animSteps[34], j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX, i * SpriteData.tileHeights[floor] + SpriteData.objectOffsetY[tileObject], 0, false);
									SpriteData.advanceAnimation(34, false);
								} else {
									SpriteData.drawTile(g, SpriteData.objectDrawTypes[tileObject], SpriteData.animIds[tileObject], j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX, i * SpriteData.tileHeights[floor] + SpriteData.objectOffsetY[tileObject]);
								}
								break;
							case 1:
								byte bufferId = SpriteData.actionArgs[SpriteData.objectStarts[tileObject]];
								if (SpriteData.animIds[tileObject] == 17) {
									SpriteData.drawAnimationFrame(g, SpriteData.animIds[tileObject], (GameData.doorUnlocked[bufferId] ? min(2, frameCounter - animStartFrame) : 0), j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX, i * SpriteData.tileHeights[floor] + SpriteData.objectOffsetY[tileObject], 0, false);
								} else if (SpriteData.animIds[tileObject] == 37) {
									SpriteData.drawAnimationFrame(g, SpriteData.animIds[tileObject], (GameData.doorUnlocked[bufferId] ? SpriteData.animSteps[37] : 0), j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX, i * SpriteData.tileHeights[floor] + SpriteData.objectOffsetY[tileObject], 0, false);
								} else {
									SpriteData.drawAnimationFrame(g, SpriteData.animIds[tileObject], (GameData.doorUnlocked[bufferId] ? 1 : 0), j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX, i * SpriteData.tileHeights[floor] + SpriteData.objectOffsetY[tileObject], 0, false);
								}
								break;
							case 7:
								SpriteData.drawTile(g, SpriteData.objectDrawTypes[tileObject], SpriteData.animIds[tileObject], j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX, i * SpriteData.tileHeights[floor] + SpriteData.objectOffsetY[tileObject]);
								SpriteData.clipRect[0] = j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] + 6 - cameraX;
								SpriteData.clipRect[1] = i * SpriteData.tileHeights[floor] + SpriteData.objectOffsetY[tileObject] + 4;
								SpriteData.clipRect[2] = SpriteData.imageWidths[98] - 12;
								SpriteData.clipRect[3] = SpriteData.imageHeights[98] - 4;
								drawPlayer(g, true);
								g.resetClip();
								break;
							case 8:
								switch (SpriteData.actionArgs[SpriteData.objectStarts[tileObject]]) {
								case 1:
								case 2:
								case 3:
									SpriteData.drawAnimationFrame(g, SpriteData.animIds[tileObject], GameData.puzzleSteps[SpriteData.actionArgs[SpriteData.objectStarts[tileObject]]], j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX, i * SpriteData.tileHeights[floor] + SpriteData.objectOffsetY[tileObject], 0, false);
									break;
								case 0:
									SpriteData.drawAnimationFrame(g, SpriteData.animIds[tileObject], SpriteData.animSteps[34], j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX, i * SpriteData.tileHeights[floor] + SpriteData.objectOffsetY[tileObject], 0, false);
									SpriteData.advanceAnimation(34, false);
									switch (GameData.puzzleSteps[SpriteData.actionArgs[SpriteData.objectStarts[tileObject]]]) {
									case 2:
										g.drawImage(100, j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX + (SpriteData.animWidths[34]) - 5 - (SpriteData.imageWidths[100]), i * SpriteData.tileHeights[floor] + SpriteData.objectOffsetY[tileObject] - SpriteData.imageHeights[100] + 1);
									case 1:
										g.drawImage(100, j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX + 5, i * SpriteData.tileHeights[floor] + SpriteData.objectOffsetY[tileObject] - SpriteData.imageHeights[100] + 1);
										break;
									default:
										break;
									}
									break;
								case 4:
									// The frame is held at the last frame of animation 20, not of
									// this tileObject's own animation.
									SpriteData.drawAnimationFrame(g, SpriteData.animIds[tileObject], (GameData.puzzleSteps[SpriteData.actionArgs[SpriteData.objectStarts[tileObject]]] != 0 ? min(SpriteData.animFrameCounts[20] - 1, frameCounter - cabinetMoveFrame) : 0), j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX, i * SpriteData.tileHeights[floor] + SpriteData.objectOffsetY[tileObject], 0, false);
									break;
								case 5:
									if (!GameData.puzzleDone[5]) {
										SpriteData.drawTile(g, SpriteData.objectDrawTypes[tileObject], SpriteData.animIds[tileObject], j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX, i * SpriteData.tileHeights[floor] + SpriteData.objectOffsetY[tileObject]);
									}
									break;
								case 7:
									SpriteData.drawAnimationFrame(g, SpriteData.animIds[tileObject], SpriteData.animSteps[34], j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX, i * SpriteData.tileHeights[floor] + SpriteData.objectOffsetY[tileObject], 0, false);
									SpriteData.advanceAnimation(34, false);
									if (GameData.puzzleSteps[SpriteData.actionArgs[SpriteData.objectStarts[tileObject]]] == 1) {
										g.drawImage(53, j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX + (SpriteData.animWidths[34] / 2) - (SpriteData.imageWidths[53] / 2), i * SpriteData.tileHeights[floor] + SpriteData.objectOffsetY[tileObject] - SpriteData.imageHeights[53]);
									}
									break;
								case 8:
									g.setColorRgb(65, 65, 53);
									g.drawLine(j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX, 0, j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX + (frameCounter % 20 < 10 ? frameCounter % 20 : 20 - frameCounter % 20), i * SpriteData.tileHeights[floor] + SpriteData.objectOffsetY[tileObject]);
									SpriteData.drawAnimationFrame(g, SpriteData.animIds[tileObject], GameData.puzzleSteps[SpriteData.actionArgs[SpriteData.objectStarts[tileObject]]], j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX + (frameCounter % 20 < 10 ? frameCounter % 20 : 20 - frameCounter % 20), i * SpriteData.tileHeights[floor] + SpriteData.objectOffsetY[tileObject], 0, false);
									break;
								case 13:
									g.setColorRgb(65, 65, 53);
									if (GameData.puzzleSteps[13] == 1) {
										g.drawLine(j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX, 0, j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX, i * SpriteData.tileHeights[floor] + SpriteData.objectOffsetY[tileObject]);
									}
									SpriteData.drawAnimationFrame(g, SpriteData.animIds[tileObject], GameData.puzzleSteps[SpriteData.actionArgs[SpriteData.objectStarts[tileObject]]], j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX, i * SpriteData.tileHeights[floor] + SpriteData.objectOffsetY[tileObject], 0, false);
									break;
								case 9:
								case 0xb:
								case 0xf:
									SpriteData.drawAnimationFrame(g, SpriteData.animIds[tileObject], (GameData.puzzleDone[SpriteData.actionArgs[SpriteData.objectStarts[tileObject]]] ? 1 : 0), j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX, i * SpriteData.tileHeights[floor] + SpriteData.objectOffsetY[tileObject], 0, false);
									break;
								default:
									SpriteData.drawTile(g, SpriteData.objectDrawTypes[tileObject], SpriteData.animIds[tileObject], j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX, i * SpriteData.tileHeights[floor] + SpriteData.objectOffsetY[tileObject]);
									break;
								}
								break;
							default:
								SpriteData.drawTile(g, SpriteData.objectDrawTypes[tileObject], SpriteData.animIds[tileObject], j * SpriteData.tileWidths[floor] + SpriteData.objectOffsetX[tileObject] - cameraX, i * SpriteData.tileHeights[floor] + SpriteData.objectOffsetY[tileObject]);
								break;
							}
						}
						break;
					default:
						SpriteData.drawTile(g, type, tileObject, j * SpriteData.tileWidths[floor] - cameraX, i * SpriteData.tileHeights[floor]);
						break;
					}
				}
			}
		}
	}

	private void startLevel(int floor) {
		SpriteData.loadLevel(floor);
		int j = 0;
		// The room range comes from the field this.floor, which the parameter of the same
		// name shadows. entityModes is indexed from 0 within the level: a cleared room gets 0 and
		// any other room gets 5.
		for (int i = GameData.floorFirstEntity[this.floor]; i < GameData.floorFirstEntity[this.floor + 1]; i++, j++) {
			if (GameData.entityAlive[GameData.floorFirstEntity[this.floor] + j]) {
				GameData.entityModes[j] = 0;
			} else {
				GameData.entityModes[j] = 5;
			}
		}
		clearFlags();
		// The state changes only after entityModes and the flags are set.
		changeState((byte) 3);
	}
}
