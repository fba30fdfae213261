public final class GameScreen implements Screen {
    private int[] slots;
    private static final int BASE_OFFSET;
    private boolean stateFlag;
    private boolean dirty;
    private boolean modeFlag;
    private boolean active;
    private int frameCounter;
    private int startFrame;
    private byte eventId;
    private byte[] script;
    private int attackStartFrame;
    private int chapter;
    private String caption2;
    private int fadeColor;
    private int msgY;
    private int deathAnimIndex;
    private int menuY;
    private static int roomChecksum;
    private static boolean[] hitFlags = new boolean[3];
    private static int[] animFrames = new int[3];
    private static byte[] enemyStates = new byte[3];
    private static int frameCount;
    private boolean facingLeft;
    private int targetX;
    private int targetY;
    private byte roomIndex;
    private byte difficulty;
    private int hotspotX;
    private int attempts;
    private int cameraX;
    private int collisionIndex;
    private static int[] buttonRects = new int[4];
    private byte[] dialogBytes;
    private int itemCount;
    private int chainIndex;
    private int chainOffset;
    private byte knockCount;
    private int comboCount;
    private int bestCombo;
    private byte panelState;
    private int hintIndex;
    /**
     * Written only when findHitSprite finds a hit. collectItem reads whatever values were stored
     * last.
     */
    private int hitX;
    private int hitY;

    // Looks for an animated object (type 9, kind 3) in the columns around the player whose
    // current frame box overlaps rect {x, y, w, h}; stores its hit point and returns its tile index, or -1.
    private final int findHitSprite(int room, int layer, int[] rect, boolean nextFrame) {
        // Only five tile columns around targetX are scanned, clamped to column 0. endCol is
        // exclusive and capped at the room width in tiles.
        int startCol = max(targetX / LevelData.tileWidth[difficulty] - 2, 0);
        int endCol = min(targetX / LevelData.tileWidth[difficulty] + 2,
                GameData.roomWidths[room] / LevelData.tileWidth[difficulty]);
        // Rows are scanned top to bottom, then columns, so the first overlapping object in that
        // order is returned.
        for (int row = 0; row < LevelData.rowCount[difficulty]; row++) {
            for (int col = startCol; col < endCol; col++) {
                byte tile;
                if ((tile = LevelData.tileMap[layer][col + GameData.roomTileOffsets[room]
                        + row * LevelData.rowStride[difficulty]]) != -1) {
                    byte type = LevelData.tileType[layer][tile];
                    short sprite = LevelData.tileSprite[layer][tile];
                    if (type == 9 && LevelData.spriteKind[sprite] == 3) {
                        byte anim = LevelData.spriteAnim[sprite];
                        int y = row * LevelData.tileHeight[difficulty] + LevelData.spriteY[sprite] - LevelData.baseX[anim];
                        int x = col * LevelData.tileWidth[difficulty] + LevelData.spriteX[sprite] - LevelData.baseY[anim];
                        // With nextFrame set, the animation's second frame is tested instead of
                        // its first.
                        int frame = LevelData.frameIndex[LevelData.frameStart[anim]] + (nextFrame ? 1 : 0);
                        // Once boolBuffer[18] is set, animation 20 is always tested at its third
                        // frame.
                        if (anim == 20 && GameData.boolBuffer[18]) {
                            frame = LevelData.frameIndex[LevelData.frameStart[anim] + 2];
                        }
                        // The frame must still belong to this animation, meaning it lies before
                        // the first frame of anim + 1. The box test uses >= on every edge, so
                        // boxes that only touch still count.
                        if (frame < LevelData.frameIndex[LevelData.frameStart[anim + 1]]
                                && x + LevelData.frameW[frame] + LevelData.boxWidth[frame] >= rect[0]
                                && rect[0] + rect[2] >= x + LevelData.frameW[frame]
                                && y + LevelData.frameY[frame] + LevelData.boxHeight[frame] >= rect[1]
                                && rect[1] + rect[3] >= y + LevelData.frameY[frame]) {
                            // The reported hit point comes from the frame before the tested one:
                            // the horizontal centre and top of that frame's box.
                            int prev = frame - 1;
                            hitX = x + LevelData.frameW[prev] + (LevelData.boxWidth[prev] >> 1);
                            hitY = y + LevelData.frameY[prev];
                            return tile;
                        }
                    }
                }
            }
        }
        return -1;
    }

    private void describeRoom() {
        boolean described = false;
        //генерация описания комнаты
        if (collisionIndex != -1) {
            // The layer for this lookup is difficulty * 2.
            short lv_spr_idx = LevelData.tileSprite[difficulty << 1][collisionIndex];
            for (int j = LevelData.actionStart[lv_spr_idx]; j < LevelData.actionStart[lv_spr_idx + 1]; j++) {
                // Each action overwrites described. An action of an unhandled type, or a case 8
                // whose flag is already set, clears a description made by an earlier action of the
                // same sprite.
                switch (LevelData.actionType[j]) {
                    case 1: {
                        // The door code always comes from the second argument of the sprite's
                        // action list, whatever j is. The room number is (difficulty + 1) * 100 +
                        // code + 1, so difficulty 1 with code 4 reads 205.
                        byte door_code = GameData.byteTable[LevelData.actionArgs[LevelData.actionStart[lv_spr_idx] + 1]];
                        // Sprite 105 adds the lost-password line until boolBuffer[20] is set.
                        // Sprites 109, 110, 141 and 142 show fixed room numbers instead of the
                        // computed one.
                        if (lv_spr_idx == 105 && !GameData.boolBuffer[20]) {
                            loadHint("Дверь от Комнаты "
                                    + ((difficulty + 1) * 100 + door_code + 1)
                                    + "\n"
                                    + "Пароль потерян.");
                        } else if (lv_spr_idx == 109) {
                            loadHint("Дверь от Комнаты 202");
                        } else if (lv_spr_idx == 110) {
                            loadHint("Дверь от Комнаты 113");
                        } else if (lv_spr_idx == 141) {
                            loadHint("Дверь от Комнаты 301");
                        } else if (lv_spr_idx == 142) {
                            loadHint("Дверь от Комнаты 215");
                        } else {
                            loadHint("Дверь от Комнаты " + ((difficulty + 1) * 100 + door_code + 1));
                        }
                        described = true;
                        break;
                    }
                    case 4:
                        // Only the first action of the sprite walks its whole item list.
                        if (j == LevelData.actionStart[lv_spr_idx]) {
                            int offset = 0;
                            do {
                                byte itemId;
                                if ((itemId = LevelData.actionArgs[LevelData.actionStart[lv_spr_idx] + offset]) != -1
                                        && GameData.itemKinds[itemId] == 9) {
                                    showMessage("Анна, \" 408-562?\"", 2 * 14 + 1);
                                    changeState((byte) 13);
                                    described = true;
                                }
                                // The walk stops at the first item that is actually collected.
                                // Kind-9 items still mark the room as described even if they are
                                // not collected.
                                if (collectItem(itemId)) {
                                    described = true;
                                    break;
                                }
                                offset++;
                            } while (LevelData.actionStart[lv_spr_idx] + offset < LevelData.actionStart[lv_spr_idx + 1]);
                        }
                        break;
                    case 6:
                        loadHint(GameData.introTexts[LevelData.actionArgs[j]]);

                        // For these three sprites, once their flag is set, a second hint follows
                        // the intro text.
                        if ((lv_spr_idx == 8 && GameData.boolFlags[1]) || (lv_spr_idx == 16 && GameData.boolFlags[2]) || (lv_spr_idx == 18 && GameData.boolFlags[3])) {
                            loadHint("Анна, \" Теперь всё на своём месте. \"");
                        }
                        described = true;
                        break;
                    case 8:
                        described = true;
                        if (!GameData.boolFlags[LevelData.actionArgs[j]]) {
                            // Each "continue" below resumes the outer action loop, so described
                            // stays true and the flag-set tail after this switch is skipped. Only
                            // case 0 clears it first.
                            switch (LevelData.actionArgs[j]) {
                                case 0:
                                    described = false;
                                    continue;
                                case 4:
                                    // This branch records the frame it started on. The message is
                                    // skipped if boolBuffer[18] was already set, then the pair 18
                                    // is set and flag 4 closes this action for later visits.
                                    attackStartFrame = frameCounter;
                                    if (!GameData.boolBuffer[18]) {
                                        showMessage("Анна, \" Чёрт возьми! Шкаф сдвигается!\"\n"
                                                + "Комната 112 открыта!", 2 * 14 + 1);
                                    }
                                    GameData.byteSlots[LevelData.actionArgs[j]]++;
                                    changeState((byte) 13);
                                    setFlagPair(18);
                                    GameData.boolFlags[4] = true;
                                    continue;
                                case 5:
                                    loadHint("Анна, \" Что-то запутанно в паутине... Попробую разрезать паутину.\"");
                                    continue;
                                case 6:
                                    loadHint("Анна, \" Слишком сложно открыть. Я должна использовать что-нибудь, чтобы открыть это. \"");
                                    continue;
                                case 7:
                                    loadHint("Вневременной Момент.\n Аналогия Времени.");
                                    continue;
                                case 8:
                                    loadHint("Анна, \" Нет куклы для этой веревки. \"");
                                    continue;
                                case 9:
                                    loadHint("Меч Воинов Веры , покрылся ржавчиной, без защиты щита.");
                                    continue;
                                case 10:
                                    loadHint("Анна, \" Слишком сложно открыть. Я должна использовать что-нибудь, чтобы открыть это. \"");
                                    continue;
                                case 11:
                                    // Item 40 is granted once, because flag 11 then makes later
                                    // visits fall through to the flag-set tail.
                                    collectItem((byte) 40);
                                    GameData.byteSlots[11]++;
                                    GameData.boolFlags[11] = true;
                                    continue;
                                case 12:
                                    // The slot counts uses of this action. Uses 1 and 2 only hint,
                                    // use 3 grants item 22, and use 4 grants item 28 and sets flag
                                    // 12.
                                    GameData.byteSlots[LevelData.actionArgs[j]]++;
                                    if (GameData.byteSlots[LevelData.actionArgs[j]] < 3) {
                                        loadHint("Закрыто! Попытайтесь снова!");
                                        continue;
                                    }
                                    if (GameData.byteSlots[LevelData.actionArgs[j]] == 3) {
                                        collectItem((byte) 22);
                                        continue;
                                    }
                                    if (GameData.byteSlots[LevelData.actionArgs[j]] == 4) {
                                        collectItem((byte) 28);
                                        GameData.boolFlags[12] = true;
                                    }
                                    continue;
                                case 14:
                                    // Uses 1 and 2 only hint and use 3 grants item 15. Flag 14 is
                                    // set only from the fourth use on.
                                    GameData.byteSlots[LevelData.actionArgs[j]]++;
                                    if (GameData.byteSlots[LevelData.actionArgs[j]] < 3) {
                                        loadHint("Здесь, кажется, что-то есть! Попробуйте ещё раз!");
                                        continue;
                                    }
                                    if (GameData.byteSlots[LevelData.actionArgs[j]] == 3) {
                                        collectItem((byte) 15);
                                        continue;
                                    }
                                    GameData.boolFlags[14] = true;
                                    continue;
                                case 15:
                                    // The first use grants item 34. The second grants item 32 and
                                    // sets flag 15.
                                    GameData.byteSlots[LevelData.actionArgs[j]]++;
                                    if (GameData.byteSlots[LevelData.actionArgs[j]] == 1) {
                                        collectItem((byte) 34);
                                        continue;
                                    }
                                    if (GameData.byteSlots[LevelData.actionArgs[j]] == 2) {
                                        collectItem((byte) 32);
                                        GameData.boolFlags[15] = true;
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
            loadHint("Здесь ничего нет.");
        }
    }

    private boolean collectItem(byte itemIndex) {
        // A positive kind means the item is still in the world, since pickup negates it. The
        // inventory holds at most 30 entries, and false is returned when either check fails.
        if (GameData.itemKinds[itemIndex] > 0 && itemCount < 30) {
            if (GameData.itemKinds[itemIndex] == 13) {
                knockCount++;
            }
            if (GameData.itemKinds[itemIndex] == 4) {
                caption2 = "ИСТОРИЯ";
                showMessage("Анна, \"Некоторые страницы отсутствуют. \"", 2 * 14 + 1);
                changeState((byte) 13);
            }
            if (GameData.itemKinds[itemIndex] == 25 || GameData.itemKinds[itemIndex] == 24) {
                chapter = GameData.itemKinds[itemIndex] == 25 ? 3 : 2;
                panelState = itemIndex;
                hintIndex = itemIconFrame(26);
                // Keeps the last hit point from findHitSprite, with x made relative to cameraX.
                comboCount = hitX - cameraX;
                bestCombo = hitY;
                GameData.itemKinds[itemIndex] = (byte) -GameData.itemKinds[itemIndex];
                // Runs after the negation, so picked items show up as negative kinds. The last
                // entry of kind 4 wins. With no such entry, chainIndex keeps its previous value.
                for (int j = 0; j < itemCount; j++) {
                    if (-GameData.itemKinds[dialogBytes[j]] == 4) {
                        chainIndex = j;
                    }
                }
                caption2 = "РЕГИСТР. КНИГА";
                active = true;
                // Each inventory entry is 50 units apart, so index 3 gives an offset of 150.
                chainOffset = chainIndex * 50;

            } else if (GameData.itemKinds[itemIndex] == 27) {
                chapter = 4;
                panelState = itemIndex;
                hintIndex = itemIconFrame(26);
                comboCount = hitX - cameraX;
                bestCombo = hitY;
                GameData.itemKinds[itemIndex] = (byte) -GameData.itemKinds[itemIndex];
                for (int j = 0; j < itemCount; j++) {
                    if (-GameData.itemKinds[dialogBytes[j]] == 4) {
                        chainIndex = j;
                    }
                }
                caption2 = "ЗАГАДКА СУДНА";
                active = true;
                chainOffset = chainIndex * 50;
            } else if (GameData.itemKinds[itemIndex] == 13 && knockCount > 1) {

                panelState = itemIndex;

                hintIndex = itemIconFrame(GameData.itemKinds[itemIndex]);
                comboCount = hitX - cameraX;
                bestCombo = hitY;

                GameData.itemKinds[itemIndex] = (byte) -GameData.itemKinds[itemIndex];
                for (int j = 0; j < itemCount; j++) {
                    if (-GameData.itemKinds[dialogBytes[j]] == 13) {
                        chainIndex = j;
                    }
                }

                chainOffset = chainIndex * 50;
            } else {
                // Before the new item is appended, the previously selected item is written back
                // into the last inventory slot.
                if (panelState != -1) {
                    dialogBytes[itemCount - 1] = panelState;
                }
                panelState = itemIndex;
                hintIndex = itemIconFrame(GameData.itemKinds[itemIndex]);
                comboCount = hitX - cameraX;
                bestCombo = hitY;
                // The new item is appended at itemCount and becomes the selected entry. Its kind
                // is negated only after the append, so a later pickup of the same index fails the
                // positive-kind check.
                dialogBytes[itemCount] = (byte) (itemIndex);
                chainIndex = itemCount;
                chainOffset = chainIndex * 50;
                itemCount++;
                GameData.itemKinds[itemIndex] = (byte) -GameData.itemKinds[itemIndex];
            }

            // The kind is negated once the item has been picked up.
            switch (-GameData.itemKinds[itemIndex]) {
                case 1:
                case 2:
                case 3:
                    loadHint("Вы нашли " + GameData.keyNames[itemIndex] + "!");
                    break;
                case 4:
                    loadHint("Вы нашли " + GameData.keyNames[itemIndex] + "!");
                    break;
                case 5:
                case 6:
                case 7:
                case 14:
                    loadHint("Вы нашли ловушку, " + GameData.keyHints[itemIndex] + "!");
                    break;
                case 20:
                    loadHint("Вы нашли кусок Проволоки!");
                    break;

                case 21:
                    loadHint("Вы нашли фрагмент Газеты!");
                    break;

                case 24:
                case 25:
                    loadHint("Вы нашли страницу Регистрационной Книги!");
                    break;

                case 27:
                    switch (itemIndex) {
                        case 56:
                            loadHint("Вы нашли первую Часть Загадки Судна!");
                            break;
                        case 57:
                            loadHint("Вы нашли вторую Часть Загадки Судна!");
                            break;
                        case 58:
                            loadHint("Вы нашли третью Часть Загадки Судна!");
                            break;
                        case 59:
                            loadHint("Вы нашли четвёртую Часть Загадки Судна!");
                            break;
                        case 60:
                            loadHint("Вы нашли пятую Часть Загадки Судна!");
                            break;
                        default:
                            loadHint("Вы нашли " + GameData.keyNames[itemIndex] + " из Загадки Судна!");
                            break;
                    }
                    break;
                default:
                    loadHint("Вы нашли " + GameData.keyNames[itemIndex] + "!");
                    break;
            }

            if (SoundManager.isVibrationEnabled()) {

                SoundManager.vibrate();
            }
            return true;
        }

        return false;
    }

    private void layoutButtons() {
        // The rectangle uses the same {x, y, w, h} order that findHitSprite expects: 35 by 18,
        // starting 10 above targetY. The left edge shifts by 15 when facing left and by 18
        // otherwise.
        buttonRects[0] = targetX + (facingLeft ? -15 : -18);
        buttonRects[1] = targetY - 3 - 7;
        buttonRects[2] = 35;
        buttonRects[3] = 18;
    }

    private void updateHotspot() {
        short frame = LevelData.frameIndex[LevelData.frameStart[4] + LevelData.frameOffset[4]];
        // The offset uses the current frame of animation 4 and is mirrored when facing left. The
        // vertical result is stored in attempts.
        hotspotX = targetX + (facingLeft
                ? LevelData.baseY[4] - LevelData.frameW[frame]
                : LevelData.frameW[frame] - LevelData.baseY[4]);
        attempts = targetY + LevelData.frameY[frame] - LevelData.baseX[4];
    }

    private static void setFlagPair(int idx) {
        SoundManager.play(2, false);
        GameData.boolBuffer[idx] = true;
        // The partner index comes from byteBuffer[idx], so both entries are set together with
        // sound 2.
        GameData.boolBuffer[GameData.byteBuffer[idx]] = true;
    }

    /** Clears the paired boolean flag associated with index {@code idx}. */
    private static void clearFlagPair(int idx) {
        // Unlike setFlagPair, no sound is played here.
        GameData.boolBuffer[idx] = false;
        GameData.boolBuffer[GameData.byteBuffer[idx]] = false;
    }

    private void startAction(byte type) {
        // Flags are cleared before the new event starts. The event's script position is reset to
        // 0, and its start frame is taken from frameCounter.
        clearFlags();
        eventId = type;
        script[eventId] = 0;
        startFrame = frameCounter;
        changeState((byte) 6);
    }

    private void resetRoomState() {
        // The enemy count is the gap between consecutive byteTable2 entries. hitFlags, animFrames
        // and enemyStates hold three entries, so a room may have at most three.
        for (int i = 0; i < GameData.byteTable2[roomIndex + 1] - GameData.byteTable2[roomIndex]; i++) {
            // Rooms 3, 8 and 13 always use state 2; the others pick state 1 or 2 at random.
            if (roomIndex == 3 || roomIndex == 8 || roomIndex == 13) {
                enemyStates[i] = 2;
                hitFlags[i] = false;
            } else if (ScreenManager.randomUpTo(2) == 0) {
                enemyStates[i] = 1;
                hitFlags[i] = false;
            } else {
                enemyStates[i] = 2;
                hitFlags[i] = false;
            }
            animFrames[i] = 0;
        }
    }

}
