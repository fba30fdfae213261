/**
 * Runs the play session one frame at a time: dialogue scripts, movement and room changes, enemy
 * hit tests and draw-order sorting.
 */
public final class GameScreen implements Screen {
    private int[] slots;
    private ScreenManager actor;
    public static BitmapFont config, bodyFont;
    private static final int lineHeight;
    private static int bgOffsetX, bgOffsetY;
    private static boolean bgFlip;
    private boolean paused, exitRequested, dirty, armed, leftPressed, cancelPressed;
    private boolean centerPressed, prevItemPressed, nextItemPressed, active;
    private int baseTick, cursorY2, frameCounter, hits;
    public static byte currentMode = 1;
    private int startFrame, cursorY3;
    private byte eventId;
    private byte[] script;
    private int deadline2, barValue;
    private String[] itemNames, lines;
    private int lineCount, itemCount2, lineCursor, highlightIndex;
    private boolean busy;
    private int lineOffset, animCounter;
    private static int bonus, musicCounter;
    private boolean fresh;
    private int fadeColor, phase, deadline;
    private static String roomCode;
    private static int roomChecksum;

    private static byte[] frameBytes = null;
    private static int[] frameOffsets = null;
    private static boolean[] hitFlags = new boolean[3];
    private static int[] animFrames = new int[3];
    private static byte[] enemyStates = new byte[3];
    private static boolean firstEncounter;
    private static int frameCount;
    private static int[] pendingX = new int[3];
    private static int[] pendingY = new int[3];
    private static boolean[] facingLeft = new boolean[3];
    private static int[] bounds = new int[3];
    private static int choiceIndex;
    private static int maxLives = 5;
    private int actionType;
    private boolean facingLeft2;
    private byte energy, fallSpeed;
    private int idleUntil, targetX, targetY, gridX, gridY;
    private byte roomIndex, difficulty, doorIndex;
    private int animTick, baseOffset, collisionIndex;
    private static int[] buttonRects = new int[4];
    private static int cursorX = -1, cursorY = -1, lastMarkerX, pulseY;
    private static boolean bossEngaged;
    private byte[] dialogBytes;
    private int itemCount, chainIndex, chainOffset, itemOffset;
    private int comboCount, bestCombo;
    private byte panelState;
    private int dropTimer;
    private boolean blinking;
    private int animTicks, blinkIndex;
    private boolean alerted;
    private int itemThreshold, exitFrame;
    private int[] buttonIds;
    private static boolean showBearHint = true;
    private boolean exiting, hasBonus;

    private void playDialogueStep() {
        // Each script value is a step. Message steps set state 12 with baseTick 60 and advance at
        // once. Camera steps repeat every frame until the view is within 3 pixels of the target.
        // Values past the last case do nothing.
        switch (this.script[this.eventId]) {
            case 0:
                this.facingLeft2 = false;
                this.showMessage("Anna, \" Кто ты?\"", 29);
                this.baseTick = 60;
                this.changeState((byte) 12);
                this.advanceScript();
                return;
            case 1: {
                this.busy = false;
                int target = max(0, cursorX - 120);
                this.smoothTarget(target);
                if (abs(target - this.baseOffset) <= 3) {
                    this.advanceScript();
                    return;
                }
                break;
            }
            case 2:
                this.showMessage("Девочка, \"Я - маленькая Анна. Я - ваше подобие, в детстве.\"", 58);
                this.baseTick = 60;
                this.changeState((byte) 12);
                this.advanceScript();
                return;
            case 3: {
                this.busy = false;
                int target = max(0, this.targetX - 120);
                this.smoothTarget(target);
                if (abs(target - this.baseOffset) <= 3) {
                    this.advanceScript();
                    return;
                }
                break;
            }
            case 4:
                this.showMessage("Анна, \"......\"", 29);
                this.baseTick = 60;
                this.changeState((byte) 12);
                this.advanceScript();
                return;
            case 5: {
                int target = max(0, cursorX - 120);
                this.smoothTarget(target);
                if (abs(target - this.baseOffset) <= 3) {
                    this.advanceScript();
                    return;
                }
                break;
            }
            case 6:
                this.showMessage("Девочка, \"Я пребываю в печали, которую ты оставила мне.\"", 58);
                this.baseTick = 60;
                this.changeState((byte) 12);
                this.advanceScript();
                return;
            case 7: {
                this.busy = false;
                int target = max(0, this.targetX - 120);
                this.smoothTarget(target);
                if (abs(target - this.baseOffset) <= 3) {
                    this.advanceScript();
                    return;
                }
                break;
            }
            case 8:
                this.showMessage("Победите маленькую Анну и остальных противников.", -1);
                this.baseTick = 60;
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

    private void checkDialogueEnd() {
        switch (this.script[this.eventId]) {
            case 0:
                // Waits more than 12 frames after startFrame before the next step.
                if (this.frameCounter - this.startFrame > 12) {
                    this.advanceScript();
                    bossEngaged = false;
                    return;
                }
                break;
            case 1:
                this.baseTick = 60;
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
        // Records the frame at which the new step began.
        this.cursorY3 = this.frameCounter;
        this.script[this.eventId]++;
    }

    private void showMessage(String text, int index) {
        this.busy = true;
        this.highlightIndex = index;
        if (index != -1) {
            // With an index, the wrap width is 236 minus that sprite's offset; an offset of 40
            // leaves 196. Index -1 uses a fixed 220. lineCursor restarts at the first wrapped
            // line.
            this.itemNames = bodyFont.wrapText(text.toCharArray(), 236 - SpriteData.spriteOffsets[this.highlightIndex]);
        } else {
            this.itemNames = bodyFont.wrapText(text.toCharArray(), 220);
        }
        this.lineCount = this.itemNames.length;
        this.lineCursor = 0;
    }

    private void updateFrame() {
        GameScreen game = this;
        SpriteData.setSpriteVisible(37, false);
        game.animTicks++;
        if (game.dropTimer == -1) {
            // Alternates frames 3 and 4 every 6 ticks: ticks 0-5 show 3, ticks 6-11 show 4.
            SpriteData.spriteFrames[11] = 3 + game.animTicks / 6 % 2;
            SpriteData.spriteFrames[12] = 3 + game.animTicks / 6 % 2;
            // A 1-in-100 chance per frame. Even frames decide whether sprites 11 and 12 show while
            // the drop is running.
            if (ScreenManager.randomUpTo(100) < 1) {
                game.dropTimer = game.frameCounter;
                game.blinking = game.frameCounter % 2 == 0;
            }
        } else {
            if (SpriteData.spriteTriggers[11]) {
                game.dropTimer = -1;
                SpriteData.resetSprite(11);
                SpriteData.spriteFrames[11] = 3 + game.animTicks / 6 % 2;
            }
            if (SpriteData.spriteTriggers[12]) {
                game.dropTimer = -1;
                SpriteData.resetSprite(12);
                SpriteData.spriteFrames[12] = 3 + game.animTicks / 6 % 2;
            }
            SpriteData.setSpriteVisible(11, game.blinking);
            SpriteData.setSpriteVisible(12, game.blinking);
        }
        if (game.blinkIndex == -1) {
            if (ScreenManager.randomUpTo(200) < 1) {
                game.blinkIndex = game.frameCounter;
                game.alerted = true;
            }
        } else if (game.frameCounter - game.blinkIndex > 2) {
            game.blinkIndex = -1;
            game.alerted = false;
        } else if (ScreenManager.randomUpTo(100) < 30) {
            game.blinkIndex = game.frameCounter;
            game.alerted = false;
        }
        // Last frame's position, taken before any movement this frame. handleMovement restores X
        // or Y from it when a step hits a hotspot.
        gridX = targetX;
        gridY = targetY;
        switch (actionType) {
            case 0:
                if (isDirectionPressed()) {
                    handleEvent(1);
                }
                break;
            case 1:
                if (isDirectionPressed()) {
                    handleMovement();
                    break;
                }
                handleEvent(0);
                break;
            case 2:
                if (frameCounter > itemThreshold) {
                    handleEvent(0);
                    break;
                }
                if (isDirectionPressed()) {
                    resetTrapBounds();
                    barValue = 0;
                    handleEvent(1);
                }
                break;
            case 3:
                fallSpeed -= 2;
                if (frameCounter % 2 == 0) {
                    energy--;
                }
                // In action 3 the center press is consumed here to feed the bar. The general
                // handler below therefore never sees it in that action.
                if (centerPressed) {
                    centerPressed = false;
                    fallSpeed += 10;
                    SpriteData.setSpriteVisible(5, false);
                }
                // fallSpeed is a byte. It drops by 2 per frame and each press adds 10, so it peaks
                // near 108 before the > 100 test ends the action, which stays within byte range.
                showProgressLabel(fallSpeed, "", 255);
                if (fallSpeed <= 0) {
                    fallSpeed = 1;
                    barValue = 1;
                    break;
                }
                if (fallSpeed > 100) {
                    handleEvent(0);
                    barValue = 0;
                }
                break;
            case 5:
                if (SpriteData.spriteFrames[6] == 0) {
                    setDelay(1);
                }
                if (SpriteData.spriteTriggers[6]) {
                    handleEvent(6);
                    SpriteData.spriteTriggers[6] = false;
                }
                SpriteData.setSpriteVisible(6, false);
                break;
            default:
                break;
        }
        if (energy <= 0) {
            handleEvent(5);
            barValue = 0;
        }
        // The general center-press handler is suppressed in room 5 of difficulty 2.
        if (centerPressed && (difficulty != 2 || roomIndex != 5)) {
            centerPressed = false;
            handleCenterPress();
        }
        if (panelState != -1) {
            // comboCount closes a quarter of its gap to 152 each frame and settles just below 150.
            int step = (150 - comboCount + 2) / 4;
            comboCount += step;
            bestCombo += (284 - bestCombo) / 4;
            // Integer quarter-steps stop moving once the gap drops below 4 (gap / 4 == 0). Without
            // the "< 4" test bestCombo would stall at about 281 and the panel would never close.
            // From 0 it runs 71, 124, 164, ... and closes near 281.
            if (284 - bestCombo < 4 || prevItemPressed || nextItemPressed) {
                panelState = -1;
            }
        }
        if (paused) {
            SoundManager.stopAll();
            this.actor.mode = (byte) 1;
            exitToMenu();
        }
        if (exitRequested) {
            SoundManager.stopAll();
            changeState((byte) 7);
        }
        animTick++;
        updateTrap();
        if (active) {
            active = false;
            if (dialogBytes[chainIndex] != -1) {
                // itemOffset snaps to the selected item before it runs, skipping the easing.
                itemOffset = chainOffset;
                processEvent(chainIndex);
            }
            alerted = false;
        }
        if (prevItemPressed) {
            prevItemPressed = false;
            if (chainIndex > 0) {
                chainIndex--;
                // Each item is 50 pixels down the list; index 3 sits at offset 150.
                chainOffset = chainIndex * 50;
            }
            if (dialogBytes[chainIndex] != -1) {
                startAction(GameData.keyHints[dialogBytes[chainIndex]]);
            }
        } else if (nextItemPressed) {
            nextItemPressed = false;
            if (chainIndex < itemCount - 1) {
                chainIndex++;
                chainOffset = chainIndex * 50;
            }
            if (dialogBytes[chainIndex] != -1) {
                startAction(GameData.keyHints[dialogBytes[chainIndex]]);
            }
        }
        if (chainOffset > itemOffset) {
            // Moves a third of the gap each frame but at least 1 pixel, so the list always lands
            // exactly. A gap of 10 moves 3, a gap of 2 moves 1.
            itemOffset += max((chainOffset - itemOffset) / 3, 1);
        } else if (chainOffset < itemOffset) {
            itemOffset += min((chainOffset - itemOffset) / 3, -1);
        }
        int frameSpan = SpriteData.layerBounds[1] - SpriteData.layerBounds[0];
        if (difficulty == 1) {
            if (currentMode != 6 && currentMode != 12) {
                for (int i = 0; i < GameData.byteTable2[roomIndex + 1] - GameData.byteTable2[roomIndex]; i++) {
                    int objectIndex = GameData.byteTable2[roomIndex] + i;
                    // The hit window is asymmetric: 42 pixels on one side of the object and 65 on
                    // the other, swapped by facingLeft[i], and ±20 vertically. The per-slot arrays
                    // hold 3 entries, so rooms reaching this loop have at most 3 objects.
                    if (GameData.byteTable3[objectIndex] != 5 && enemyStates[i] == 2
                            && targetX < GameData.intBuffer3[objectIndex] + (facingLeft[i] ? 42 : 65)
                            && targetX > GameData.intBuffer3[objectIndex] - (facingLeft[i] ? 65 : 42)
                            && targetY < GameData.intBuffer4[objectIndex] + 20
                            && targetY > GameData.intBuffer4[objectIndex] - 20) {
                        hitFlags[i] = true;
                    }
                    if (hitFlags[i] && GameData.byteTable3[objectIndex] != 5) {
                        // The hit animation advances one frame per update until frameSpan - 1.
                        // barValue stays -1 while it plays.
                        if (animFrames[i] < frameSpan - 1) {
                            barValue = -1;
                            animFrames[i]++;
                            GameData.byteTable3[objectIndex] = 1;
                        }
                        if (animFrames[i] == frameSpan - 1) {
                            updateEnemies();
                        }
                    }
                }
            }
        } else {
            updateEnemies();
        }
        // one bubble-sort pass ordering the objects by their Y position
        for (int i = 0; i < frameCount + 1 + 1; i++) {
            if (buttonIds[i] != -1 && buttonIds[i + 1] != -1 && getObjectY(buttonIds[i]) > getObjectY(buttonIds[i + 1])) {
                int swap = buttonIds[i];
                buttonIds[i] = buttonIds[i + 1];
                buttonIds[i + 1] = swap;
            }
        }
        // These room-specific checks return early, so updateBossRoom below runs only when none of
        // them apply.
        if (difficulty == 0 && roomIndex == 2 && GameData.boolBuffer[5]
                && GameData.byteTable3[GameData.byteTable2[roomIndex]] != 5) {
            clearFlag(5);
            return;
        }
        if (difficulty == 1 && roomIndex == 3 && GameData.boolBuffer[30]
                && GameData.byteTable3[GameData.byteTable2[roomIndex]] != 5) {
            clearFlag(30);
            return;
        }
        if (difficulty == 1 && roomIndex == 8 && GameData.boolBuffer[42]
                && GameData.byteTable3[GameData.byteTable2[roomIndex]] != 5
                && GameData.byteTable3[GameData.byteTable2[roomIndex] + 1] != 5) {
            clearFlag(43);
            hasBonus = GameData.boolBuffer[44];
            clearFlag(44);
            return;
        }
        if (difficulty == 2 && roomIndex == 3 && GameData.boolBuffer[62]
                && GameData.byteTable3[GameData.byteTable2[roomIndex]] != 5
                && GameData.byteTable3[GameData.byteTable2[roomIndex] + 1] != 5) {
            return;
        }
        if (difficulty == 2 && roomIndex == 5 && currentMode != 6 && currentMode != 12) {
            updateBossRoom();
        }
    }

    private boolean isDirectionPressed() {
        // These four flags are the movement keys as handleMovement uses them: leftPressed moves
        // left, cancelPressed right, dirty up, armed down.
        if (!this.cancelPressed && !this.leftPressed && !this.dirty && !this.armed) {
            return false;
        }
        return true;
    }

    private void updateScroll(boolean snap) {
        // This centers the player in a 240-pixel view, clamped to the room. For a room 480 wide,
        // targetX 300 gives 180, and targetX 400 gives 280, clamped to 240.
        int target = min(GameData.shortBuffer4[this.roomIndex] - 240, max(this.targetX - 120, 0));
        if (snap) {
            this.baseOffset = target;
        } else {
            // Dividing by 3 eases the scroll. Integer division leaves it up to 2 pixels short of
            // the target.
            this.baseOffset += (target - this.baseOffset) / 3;
        }
        int cfgW = this.difficulty != 2 ? SpriteData.spriteOffsets[16] : SpriteData.spriteOffsets[17];
        // The remainder is in (-w, 0], so tiling starts one tile width further left and the tiles
        // cover the whole view.
        bgOffsetX = -this.baseOffset % cfgW - cfgW;
        bgOffsetY = -this.baseOffset % SpriteData.spriteOffsets[14] - SpriteData.spriteOffsets[14];
        // Flips on each successive tile of width spriteOffsets[14].
        bgFlip = this.baseOffset / SpriteData.spriteOffsets[14] % 2 == 0;
    }

    private int getObjectY(int index) {
        // Ids below frameCount are room objects; frameCount is the player, frameCount+1 the exit
        // marker, and anything higher the cursor.
        if (index < frameCount) {
            return GameData.intBuffer4[GameData.byteTable2[this.roomIndex] + index];
        }
        if (index == frameCount) {
            return this.targetY;
        }
        if (index == frameCount + 1) {
            return this.exitFrame;
        }
        return cursorY;
    }

    private void handleMovement() {
        if (this.leftPressed) {
            // maxLives is used as the step size, 5 pixels per frame.
            this.targetX -= maxLives;
            if (!this.facingLeft2) {
                this.facingLeft2 = true;
            }
        } else if (this.cancelPressed) {
            this.targetX += maxLives;
            if (this.facingLeft2) {
                this.facingLeft2 = false;
            }
        }
        this.describeRoom();
        // The axes are tested separately. A blocked horizontal step is undone before the vertical
        // step is tried, so movement can slide along an obstacle instead of stopping dead.
        this.collisionIndex = this.findHotspot(this.roomIndex, this.difficulty << 1, buttonRects, false);
        if (this.collisionIndex != -1) {
            this.targetX = this.gridX;
        }
        if (this.dirty) {
            this.targetY -= maxLives;
            this.describeRoom();
        } else if (this.armed) {
            this.targetY += maxLives;
            this.describeRoom();
        }
        this.collisionIndex = this.findHotspot(this.roomIndex, this.difficulty << 1, buttonRects, false);
        if (this.collisionIndex != -1) {
            this.targetY = this.gridY;
        }
        // The third lookup passes true and checks the hotspot under the player after both moves.
        this.collisionIndex = this.findHotspot(this.roomIndex, this.difficulty << 1, buttonRects, true);
        if (this.collisionIndex != -1) {
            short collisionZoneIndex = SpriteData.spriteIndexes[this.difficulty << 1][this.collisionIndex];
            if (SpriteData.spriteStarts[collisionZoneIndex] < SpriteData.spriteStarts[collisionZoneIndex + 1]) {
                switch (SpriteData.spriteTypes[SpriteData.spriteStarts[collisionZoneIndex]]) {
                    case 1:
                        // A door opens only when its flag in boolBuffer is set and the held
                        // direction matches its code: 17 with dirty, 37 with armed, 16 with
                        // cancelPressed, 15 with leftPressed.
                        if (GameData.boolBuffer[SpriteData.spriteArgs[SpriteData.spriteStarts[collisionZoneIndex]]]
                                && (this.dirty && SpriteData.spriteCodes[collisionZoneIndex] == 17
                                        || this.armed && SpriteData.spriteCodes[collisionZoneIndex] == 37
                                        || this.cancelPressed && SpriteData.spriteCodes[collisionZoneIndex] == 16
                                        || this.leftPressed && SpriteData.spriteCodes[collisionZoneIndex] == 15)) {
                            this.collisionIndex = -1;
                            firstEncounter = false;
                            SoundManager.stopAll();
                            this.busy = false;
                            short zoneStart = SpriteData.spriteStarts[collisionZoneIndex];
                            byte transitionCode = SpriteData.spriteArgs[zoneStart + 1];
                            // The frame of leaving is stored in the room's visit slot. The slot
                            // index is the room plus shortCounters for the current difficulty. A
                            // slot value of 0 is read as "never visited", so a visit stamped at
                            // frameCounter 0 looks unvisited.
                            GameData.intSlots[this.roomIndex + GameData.shortCounters[this.difficulty]] = this.frameCounter;
                            // doors that lead to another level
                            if (this.difficulty == 0 && transitionCode == 25) {
                                this.doorIndex = 0;
                                this.difficulty = 1;
                                this.roomIndex = 1;
                                this.startLevel(this.difficulty);
                            } else if (this.difficulty == 1 && transitionCode == 24) {
                                this.doorIndex = 1;
                                this.difficulty = 0;
                                this.roomIndex = 12;
                                this.startLevel(this.difficulty);
                            } else if (this.difficulty == 1 && transitionCode == 57) {
                                this.doorIndex = 1;
                                this.difficulty = 2;
                                this.roomIndex = 0;
                                this.startLevel(this.difficulty);
                            } else if (this.difficulty == 2 && transitionCode == 56) {
                                this.roomIndex = 14;
                                this.doorIndex = 2;
                                this.difficulty = 1;
                                this.startLevel(this.difficulty);
                            }
                            if (this.difficulty == 2) {
                                int row = GameData.rowCounts[this.difficulty];
                                int offset = 0;
                                while (row < GameData.rowCounts[this.difficulty + 1]) {
                                    GameData.boolBuffer2[GameData.rowCounts[this.difficulty] + offset] = true;
                                    GameData.byteTable3[offset] = 0;
                                    row++;
                                    offset++;
                                }
                            }
                            if (this.difficulty == 0 && transitionCode == 13 && GameData.byteTable3[GameData.byteTable2[7]] != 5) {
                                this.startAction((byte) 9);
                                this.exiting = true;
                            } else if (this.difficulty == 1 && transitionCode == 43 && this.script[10] == -1) {
                                this.startAction((byte) 10);
                                this.exiting = true;
                            } else if (this.difficulty == 2 && transitionCode == 65 && this.script[11] == -1) {
                                clearFlag(65);
                                this.startAction((byte) 11);
                                this.exiting = true;
                            } else if (this.difficulty == 2 && transitionCode == 66 && showBearHint) {
                                this.showMessage("Анна, \"О боже! Здесь висит так много кукол! \"", 29);
                                this.changeState((byte) 13);
                                this.busy = true;
                                showBearHint = false;
                            } else if (this.difficulty == 2 && transitionCode == 67 && this.script[13] == -1) {
                                // -1 marks the cursor as unset. It starts at the middle of the
                                // room at Y 206.
                                if (cursorX == -1 || cursorY == -1) {
                                    lastMarkerX = cursorX = GameData.shortBuffer4[this.roomIndex] / 2;
                                    cursorY = 206;
                                    pulseY = 206;
                                }
                                this.startAction((byte) 13);
                                this.exiting = true;
                                clearFlag(67);
                            }
                            // This runs after any level switch above, so transitionCode is looked
                            // up against the new difficulty's rooms.
                            this.roomIndex = GameData.byteTable[transitionCode];
                            frameCount = GameData.byteTable2[this.roomIndex + 1] - GameData.byteTable2[this.roomIndex];
                            for (int n5 = 0; n5 < 6; n5++) {
                                // Slots 0..frameCount+2 hold the room objects, the player, the
                                // exit marker and the cursor, in that order, matching getObjectY.
                                // The rest are -1 and skipped by the sort.
                                this.buttonIds[n5] = n5 >= frameCount + 2 + 1 ? -1 : n5;
                            }
                            // elapsed is non-zero only for a revisited room. In that case its
                            // objects are put back at the positions held in intBuffer and
                            // intBuffer2.
                            int elapsed = GameData.intSlots[this.roomIndex + GameData.shortCounters[this.difficulty]] != 0
                                    ? this.frameCounter - GameData.intSlots[this.roomIndex + GameData.shortCounters[this.difficulty]]
                                    : 0;
                            if (elapsed != 0) {
                                for (int n6 = GameData.byteTable2[this.roomIndex]; n6 < GameData.byteTable2[this.roomIndex + 1]; n6++) {
                                    GameData.intBuffer3[n6] = GameData.intBuffer[n6];
                                    GameData.intBuffer4[n6] = GameData.intBuffer2[n6];
                                }
                            }
                            int objectIndex = GameData.byteTable2[this.roomIndex];
                            int slot = 0;
                            while (objectIndex < GameData.byteTable2[this.roomIndex + 1]) {
                                // Only objects with state 3 or less are reset. States above 3,
                                // including 5, keep their values across room changes.
                                if (GameData.byteTable3[objectIndex] <= 3) {
                                    GameData.byteTable3[objectIndex] = 0;
                                    bounds[slot] = 0;
                                    pendingX[slot] = GameData.intBuffer3[objectIndex];
                                    pendingY[slot] = GameData.intBuffer4[objectIndex];
                                }
                                objectIndex++;
                                slot++;
                            }
                            if (this.difficulty == 1) {
                                this.resetRoomState();
                            }
                            this.targetX = GameData.shortBuffer2[transitionCode];
                            this.targetY = GameData.shortTable[transitionCode];
                            // The room code is "R" plus (difficulty + 1) * 100 + room + 1.
                            // Difficulty 0, room 4 gives "R105", which also triggers action 0 on
                            // its first visit below.
                            roomCode = new StringBuffer().append("R").append((this.difficulty + 1) * 100 + this.roomIndex + 1).toString();
                            if (GameData.intSlots[this.roomIndex + GameData.shortCounters[this.difficulty]] == 0) {
                                this.phase = 1;
                                this.deadline = this.frameCounter + 60;
                                int length = roomCode.length();
                                // The buffers are reallocated only when the code length changes;
                                // otherwise encodeRoom writes into the existing arrays.
                                if (frameBytes == null || frameBytes.length != length) {
                                    frameBytes = new byte[length];
                                    frameOffsets = new int[length];
                                }
                                roomChecksum = SpriteData.encodeRoom(SpriteData.encodeTableA, SpriteData.encodeTableB, roomCode, frameBytes, frameOffsets);
                                if ((this.difficulty + 1) * 100 + this.roomIndex + 1 == 105) {
                                    this.startAction((byte) 0);
                                    this.exiting = true;
                                }
                            } else {
                                this.phase = 2;
                                this.deadline = this.frameCounter + 60;
                            }
                            GameData.intSlots[this.roomIndex + GameData.shortCounters[this.difficulty]] = this.frameCounter;
                            this.resetTrapBounds();
                            // Setting these one frame in the past makes both timers already
                            // expired on entry to the new room.
                            this.deadline2 = this.frameCounter - 1;
                            this.idleUntil = this.frameCounter - 1;
                            this.updateScroll(true);
                            if (this.fresh) {
                                this.fresh = false;
                                this.showMessage("Для того, чтобы сохранить свой прогресс, выберите Книгу Сохранения и нажмите 0.", 46);
                                this.changeState((byte) 13);
                                this.exiting = true;
                            }
                            if (currentMode == 13) {
                                this.deadline = -1;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        this.targetY = max(188, min(this.targetY, 236));
        // The shift binds looser than the subtraction, so inset is (targetY - 188) / 2. The
        // horizontal limits widen lower on screen: at Y 188 X stays within 35..width-35, and at Y
        // 236 the inset is 24, giving 11..width-11.
        int inset = this.targetY - 188 >> 1;
        this.targetX = max(35 - inset, min(this.targetX, GameData.shortBuffer4[this.roomIndex] - 35 + inset));
        this.describeRoom();
        SpriteData.setSpriteVisible(4, false);
        this.updateHotspot();
    }

}
