/**
 * Основной экран игры (сцена).
 */
public final class GameScreen implements Screen {

    private int[] slots;
    private ScreenManager actor;
    public static BitmapFont config;
    private static final int lineHeight;
    private static int bgOffsetX;
    private static int bgOffsetY;
    private static boolean bgFlip;
    private boolean dirty;
    private boolean flagF;
    private boolean cancelPressed;
    private boolean active;
    private int dialogDelay;
    private int frameCounter;
    public static byte playerState = 1;
    private int sceneStartFrame;
    private int startFrame;
    private byte eventId;
    private byte[] script;
    private static final int LIMIT;
    private int delayStartTick;
    private int selectedIndex;
    private int itemRespawnLeft;
    private int itemRespawnRight;
    private int columns;
    private int rows;
    private int killCount;
    private int totalKills;
    private boolean controlEnabled;
    private int timerStartTick;
    private static int maxJumpHeight;
    private static int[] tileCache = new int[3];
    private static int maxFramesBetweenShots;
    private static int scrollStep = 5;
    private boolean showInfo;
    private int shift;
    private byte scriptPtr;
    private byte ch;
    private int scrollOffset;
    /**
     * Static, so the position outlives a single GameScreen. Scripts set playerX back to -1 when a
     * sequence ends.
     */
    private static int playerX = -1;
    private static int playerY = -1;
    private byte[] dialogBytes;
    private int itemCount;
    private int currentQuestion;
    private int currentUIMessage;
    private int markerX;
    private int markerY;
    private int dyingStartTick;
    private boolean flagE;
    private int scrollProgress;
    private boolean animatedSlot;

    // Плавно сдвигает камеру к цели и пересчитывает смещения фона.
    private void smoothTarget(int target) {
        // Moves the camera a third of the remaining distance per call, so 0 toward 90 goes 30, 50,
        // 63. Integer division stops it once the gap is under 3 (2 / 3 == 0), which is why callers
        // finish a pan at a gap below 3, or at most 3, instead of waiting for equality.
        scrollOffset += (target - scrollOffset) / 3;
        // Keeps the background tile origin left of the screen: for scrollOffset 130 and tile width
        // 50, -130 % 50 - 50 = -80. The tile width comes from frames[17] when ch is 2 and from
        // frames[16] otherwise.
        bgOffsetX = -scrollOffset % (ch != 2 ? Sprites.frames[16] : Sprites.frames[17]) - (ch != 2 ? Sprites.frames[16] : Sprites.frames[17]);
        bgOffsetY = -scrollOffset % Sprites.frames[14] - Sprites.frames[14];
        // The flip alternates every frames[14] pixels of scroll: with 40, scrollOffset 90 gives 90
        // / 40 = 2, so no flip.
        bgFlip = scrollOffset / Sprites.frames[14] % 2 == 0;
    }

    /**
     * Intro: a dialogue line, a pan toward shift, a run back left, then the marker and item 14.
     */
    private void advanceIntro() {
        clearFlags();
        switch (script[eventId]) {
            case 0:
                showMessage("Анна, \"О боже! Здесь висит так много кукол! \"", 29);
                dialogDelay = 60;
                changeState((byte) 12);
                advanceScript();
                break;
            case 1:
                controlEnabled = false;
                int target = shift - 240 + 30;
                // Shifts playerX by exactly the step smoothTarget is about to add to scrollOffset,
                // so playerX + scrollOffset (the world position) stays fixed while the camera
                // pans. This must be computed before smoothTarget changes scrollOffset.
                playerX -= (target - scrollOffset) / 3;
                smoothTarget(target);
                if (abs(target - scrollOffset) <= 3) {
                    advanceScript();
                }
                break;
            case 2:
                // Scrolls back at a fixed scrollStep per frame and stops at 0. The background
                // offsets are recomputed here because smoothTarget's one-third easing is not used.
                scrollOffset -= scrollStep;
                scrollOffset = max(scrollOffset, 0);
                bgOffsetX = -scrollOffset % Sprites.frames[16] - Sprites.frames[16];
                bgOffsetY = -scrollOffset % Sprites.frames[14] - Sprites.frames[14];
                bgFlip = scrollOffset / Sprites.frames[14] % 2 == 0;
                Sprites.playAnimation(35, false);
                // The camera moves left by scrollStep this frame, so adding scrollStep back
                // cancels it and leaves a 6 px walk left in world space. With scrollStep 5 the
                // sprite moves 1 px on screen.
                playerX = playerX - 6 + scrollStep;
                flagF = true;
                if (frameCounter - startFrame > 20) {
                    advanceScript();
                    flagE = true;
                }
                break;
            case 3:
                if (frameCounter - startFrame > 2) {
                    advanceScript();
                    dyingStartTick = frameCounter;
                }
                break;
            case 4:
                // Fires on exactly one frame, the fourth after startFrame; the check below ends
                // the step after frame 10.
                if (frameCounter - startFrame == 4) {
                    dyingStartTick = frameCounter;
                    flagE = true;
                }
                if (frameCounter - startFrame > 10) {
                    advanceScript();
                }
                break;
            case 5:
                flagF = true;
                if (frameCounter - startFrame > 15) {
                    // Stores the marker in world coordinates. It must be read before playerX is
                    // reset to -1.
                    markerX = playerX + scrollOffset;
                    markerY = playerY;
                    playerX = -1;
                    changeState((byte) 1);
                    collectItem((byte) 14);
                }
                break;
            default:
                changeState((byte) 1);
                break;
        }
    }

    /**
     * Meeting with the girl: a pan, five dialogue lines, then the player walks off right.
     */
    private void advanceMeeting() {
        clearFlags();
        switch (script[eventId]) {
            case 0:
                // For the first 5 frames after the scene starts, cancelPressed is held on each
                // call.
                if (frameCounter - sceneStartFrame < 5) {
                    cancelPressed = true;
                }
                else {
                    advanceScript();
                }
                break;
            case 1:
                int target;
                // The gap is tested before this frame's camera step, so the pan still moves once
                // more after advancing.
                if (abs((target = shift - 30) - scrollOffset) < 3) {
                    advanceScript();
                }
                playerX -= (target - scrollOffset) / 3;
                smoothTarget(target);
                break;
            case 2:
                dialogDelay = 60;
                changeState((byte) 12);
                showMessage("Девочка, \"Почему ты всё ещё жива?\"", 58);
                advanceScript();
                break;
            case 3:
                dialogDelay = 60;
                changeState((byte) 12);
                showMessage("Anna, \" Кто ты? \"", 29);
                advanceScript();
                break;
            case 4:
                dialogDelay = 60;
                changeState((byte) 12);
                showMessage("Девочка, \"Все они ужасно утонули.\"", 58);
                advanceScript();
                break;
            case 5:
                dialogDelay = 60;
                changeState((byte) 12);
                showMessage("Почему ты всё ещё жива?", 58);
                advanceScript();
                break;
            case 6:
                dialogDelay = 60;
                changeState((byte) 12);
                showMessage("Это несправедливо! \"", 58);
                advanceScript();
                break;
            case 7:
                advanceScript();
                break;
            case 8:
                controlEnabled = false;
                playerX += 6;
                // The walk animation is started only while playerState is not 12.
                if (playerState != 12) {
                    Sprites.playAnimation(35, false);
                }
                if (frameCounter - startFrame > 20) {
                    playerX = -1;
                    advanceScript();
                    setDelay(16777215);
                }
                break;
            case 9:
                if (frameCounter - startFrame > 1) {
                    playerX = -1;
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
     * Trap tutorial: two hints, the first trap item is selected, the trap runs for 20 frames, then
     * flag pair 56 is set.
     */
    private void advanceRiddle() {
        clearFlags();
        switch (script[eventId]) {
            case 0:
                if (frameCounter - sceneStartFrame > 10) {
                    dialogDelay = 60;
                    changeState((byte) 12);
                    showMessage("Среди списка предметов, выберите ловушку против зла и нажмите 0, для использования.", -1);
                    advanceScript();
                }
                break;
            case 1:
                dialogDelay = 60;
                changeState((byte) 12);
                showMessage("Смертельная Ловушка: ловушка будет инициирована, как только враг вступит в круг.", -1);
                advanceScript();
                break;
            case 2:
                controlEnabled = false;
                // Picks the first of the itemCount entries equal to 45; index 3 gives a message
                // offset of 150. If there is none, currentQuestion and currentUIMessage keep their
                // previous values.
                for (int i = 0; i < itemCount; i++) {
                    if (dialogBytes[i] == 45) {
                        currentQuestion = i;
                        currentUIMessage = currentQuestion * 50;
                        break;
                    }
                }
                startFrame = frameCounter;
                active = true;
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
                    scrollProgress = frameCounter;
                    animatedSlot = true;
                }
                break;
            case 5:
                // For the first 20 frames of this step only the trap updates. The return skips the
                // message and advanceScript below.
                if (frameCounter - startFrame < 20) {
                    updateTrap();
                    return;
                }
                dialogDelay = 60;
                changeState((byte) 12);
                showMessage("По отдельности, вы можете использовать ловушки в любое время.", -1);
                setFlagPair(56);
                advanceScript();
                break;
            case 6:
                advanceScript();
                break;
            case 7:
                controlEnabled = false;
                changeState((byte) 1);
                break;
            default:
                changeState((byte) 1);
                break;
        }
    }

    /**
     * Flashback dialogue, then two items and flag pair 60.
     */
    private void advanceFlashback() {
        clearFlags();
        switch (script[eventId]) {
            case 0:
                // For the first 10 frames after the scene starts, cancelPressed is held on each
                // call.
                if (frameCounter - sceneStartFrame < 10) {
                    cancelPressed = true;
                } else {
                    advanceScript();
                }
                break;
            case 1:
                int bound;
                // The target is clamped at 0 so the camera never aims at a negative scroll.
                if (abs((bound = max(0, shift - 60)) - scrollOffset) < 3) {
                    dialogDelay = 10;
                    changeState((byte) 12);
                    advanceScript();
                }
                playerX -= (bound - scrollOffset) / 3;
                smoothTarget(bound);
                break;
            case 2:
                dialogDelay = 60;
                changeState((byte) 12);
                showMessage("Анна, \" 15 лет тому назад, Я была одной из пассажиров на судне Надежда\".", 29);
                advanceScript();
                break;
            case 3:
                dialogDelay = 60;
                changeState((byte) 12);
                showMessage("Кораблекрушение убило всех... кроме меня. Я была единственной уцелевшей.", 29);
                advanceScript();
                break;
            case 4:
                dialogDelay = 60;
                changeState((byte) 12);
                showMessage("Я была виновата в этом.", 29);
                advanceScript();
                break;
            case 5:
                dialogDelay = 60;
                changeState((byte) 12);
                showMessage("Это ввело меня в сильную депрессию и иногда я не могу поверить, что я всё ещё жива. \"", 29);
                advanceScript();
                break;
            case 6:
                dialogDelay = 60;
                changeState((byte) 12);
                showMessage("Девочка, \"Я замёрзла в холодной морской воде, ищущая надежду.\"", 58);
                advanceScript();
                break;
            case 7:
                dialogDelay = 60;
                changeState((byte) 12);
                showMessage("Анна, \" Да..., я припоминаю, что находилась в холодной воде.... и чей-то слабый голос, поблизости, шептал ...\"", 29);
                advanceScript();
                break;
            case 8:
                dialogDelay = 60;
                changeState((byte) 12);
                showMessage("Анна, \"Выживи! Моя девочка! Не теряй надежду, ты всё ещё жива!\"", 29);
                advanceScript();
                break;
            case 9:
                dialogDelay = 60;
                changeState((byte) 12);
                showMessage("Девочка, \"Ты наконец вспомнила слова моей мамы?", 58);
                advanceScript();
                break;
            case 10:
                advanceScript();
                break;
            case 11:
                Sprites.playAnimation(35, false);
                // Alternates 6 and 3 px per animation frame, 4.5 px per frame on average.
                if (Sprites.animFrames[35] % 2 == 0) {
                    playerX += 6;
                } else {
                    playerX += 3;
                }
                if (frameCounter - startFrame > 15) {
                    controlEnabled = false;
                    advanceScript();
                }
                break;
            case 12:
                if (frameCounter - startFrame > 15) {
                    collectItem((byte) 46);
                    collectItem((byte) 51);
                    loadHint("Вы нашли 2 эликсира.");
                    advanceScript();
                }
                break;
            case 13:
                if (frameCounter - startFrame > 15) {
                    setFlagPair(60);
                    loadHint("Комната 303 открыта!");
                    playerX = -1;
                    changeState((byte) 1);
                }
                break;
            default:
                changeState((byte) 1);
                break;
        }
    }

    /**
     * Escape: the girl enters from the side of the level shift lies in, speaks, and item 47 is
     * collected.
     */
    private void advanceEscape() {
        clearFlags();
        switch (script[eventId]) {
            case 0:
                // The side of the level decides the entry: for length 800, shift below 200 picks
                // the right side and above 600 the left. Between the two, showInfo keeps its
                // earlier value.
                if (shift < ArrayUtil.shortBuffer4[scriptPtr] / 4) {
                    cancelPressed = true;
                    showInfo = false;
                } else if (shift > ArrayUtil.shortBuffer4[scriptPtr] / 4 * 3) {
                    flagF = true;
                    showInfo = true;
                }
                if (frameCounter - sceneStartFrame > 2) {
                    advanceScript();
                }
                break;
            case 1:
                // Starts just off the screen edge, using the sprite speed as a margin: from the
                // left when showInfo is set, past x 240 otherwise.
                playerX = showInfo ? -Sprites.speeds[35] : 240 + Sprites.speeds[35];
                advanceScript();
                break;
            case 2:
                Sprites.playAnimation(35, false);
                playerX += showInfo ? 6 : -6;
                // Walks until the sprite's world x is within 100 px of shift.
                if (abs(shift - (playerX + scrollOffset)) < 100) {
                    advanceScript();
                }
                break;
            case 3:
                int target;
                // Left entry keeps shift 180 px in from the left edge, never below 0. Right entry
                // clamps to length - 240 so the view stays inside the level: length 800, shift 700
                // gives min(640, 560) = 560.
                if (abs((target = showInfo ? max(shift - 240 + 60, 0) : min(shift - 60, ArrayUtil.shortBuffer4[scriptPtr] - 240)) - scrollOffset) < 3) {
                    dialogDelay = 30;
                    changeState((byte) 12);
                    advanceScript();
                }
                playerX -= (target - scrollOffset) / 3;
                smoothTarget(target);
                break;
            case 4:
                dialogDelay = 60;
                changeState((byte) 12);
                showMessage("Девочка, \"Вот - ваш ключ к будущему. Удачи!\"", 58);
                advanceScript();
                break;
            case 5:
                controlEnabled = false;
                if (frameCounter - startFrame > 2) {
                    flagE = true;
                    dyingStartTick = frameCounter;
                    advanceScript();
                }
                break;
            case 6:
                if (showInfo) {
                    flagF = true;
                }
                else {
                    cancelPressed = true;
                }
                if (frameCounter - startFrame > 4) {
                    setDelay(16777215);
                    advanceScript();
                    dyingStartTick = frameCounter;
                }
                break;
            case 7:
                if (frameCounter - startFrame == 4) {
                    dyingStartTick = frameCounter;
                    flagE = true;
                }
                if (frameCounter - startFrame > 20) {
                    setDelay(16777215);
                    markerX = playerX + scrollOffset;
                    // The marker height is fixed here, unlike the intro, which uses playerY.
                    markerY = 212;
                    playerX = -1;
                    collectItem((byte) 47);
                    changeState((byte) 1);
                    startFrame = frameCounter;
                }
                break;
        }
    }

    /**
     * Pans to 120 px left of playerX, shows the line, then revives the scene's enemies and clears
     * tileCache.
     */
    private void advanceSpirit() {
        switch (script[eventId]) {
            case 0:
                int target;
                if (abs((target = playerX - 120) - scrollOffset) < 3) {
                    advanceScript();
                }
                smoothTarget(target);
                break;
            case 1:
                showMessage("Анна, \" Зло, оживай!\"", 58);
                dialogDelay = frameCounter + 20;
                Sprites.playAnimation(36, false);
                if (frameCounter - startFrame > 20) {
                    controlEnabled = false;
                    advanceScript();
                }
                break;
            case 2:
                // Resets every enemy of the current scene, from enemyPtr[scriptPtr] up to but not
                // including enemyPtr[scriptPtr + 1], so enemyPtr needs an entry at scriptPtr + 1.
                // Because k is a byte, a scene must hold fewer than 128 enemies.
                for (byte k = 0; k < ArrayUtil.enemyPtr[scriptPtr + 1] - ArrayUtil.enemyPtr[scriptPtr]; k++) {
                    ArrayUtil.byteBuffer[ArrayUtil.enemyPtr[scriptPtr] + k] = 1;
                    // Restores each enemy's position from intBuffer.
                    ArrayUtil.intBuffer2[ArrayUtil.enemyPtr[scriptPtr] + k] = ArrayUtil.intBuffer[ArrayUtil.enemyPtr[scriptPtr] + k];
                }
                for (int i = 0; i < tileCache.length; i++) {
                    tileCache[i] = 0;
                }
                changeState((byte) 1);
                break;
        }
    }

    private void advanceGhostAppear() {
        switch (script[eventId]) {
            case 0:
                showMessage("Анна, \"Ничего себе! Это же призрак! И он хочет напасть на меня!\"", 29);
                dialogDelay = 60;
                changeState((byte) 12);
                advanceScript();
                break;
            case 1:
                controlEnabled = false;
                // Centres the camera 120 px left of the scene's first enemy, never below 0: an
                // enemy at 100 gives 0.
                int bound = max(0, ArrayUtil.intBuffer2[ArrayUtil.enemyPtr[scriptPtr]] - 120);
                smoothTarget(bound);
                if (abs(bound - scrollOffset) <= 3) {
                    advanceScript();
                }
                break;
            case 2:
                showMessage("Призрак, \"Привет! Меня зовут Дэниель. Я жду мисс Браун.\"", -1);
                dialogDelay = 60;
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
                dialogDelay = 60;
                changeState((byte) 12);
                advanceScript();
                break;
            case 1:
                controlEnabled = false;
                int bound = max(0, ArrayUtil.intBuffer2[ArrayUtil.enemyPtr[scriptPtr]] - 120);
                smoothTarget(bound);
                if (abs(bound - scrollOffset) <= 3) {
                    advanceScript();
                }
                break;
            case 2:
                showMessage("Победите всех врагов, чтобы отпереть двери.", -1);
                dialogDelay = 60;
                changeState((byte) 12);
                advanceScript();
                break;
            case 3:
                changeState((byte) 1);
                break;
        }
    }

    private void advanceFinale() {
        switch (script[eventId]) {
            case 0:
                showMessage("Все куклы движутся к Анне! Уклонитесь от их нападения!", -1);
                dialogDelay = 60;
                changeState((byte) 12);
                advanceScript();
                break;
            case 1:
                showMessage("Кукла тихо сидит на диване.", -1);
                dialogDelay = 60;
                changeState((byte) 12);
                advanceScript();
                break;
            case 2:
                // Resets this event's step to 0 so the sequence starts again from its first
                // message next time.
                script[eventId] = 0;
                changeState((byte) 1);
                break;
        }
    }
}
