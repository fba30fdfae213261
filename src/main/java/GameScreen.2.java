/**
 * Screen whose render() runs one frame of the state machine picked by the static currentMode.
 * Modes 2, 8 and any unlisted value do nothing but clear the per-frame flags at the end.
 */
public final class GameScreen implements Screen {

    private int[] slots;
    private ScreenManager actor;
    private static final int lineHeight;
    private static int bgOffsetY = 0;
    private boolean paused;
    private boolean flagC2;
    private boolean dirty;
    private boolean armed;
    private boolean flagF;
    private boolean cancelPressed;
    private boolean centerPressed;
    private boolean flagI2;
    private boolean flagJ2;
    private boolean active;
    private static boolean debug = false;
    private int baseTick;
    private int cursorY2;
    private int frameCounter;
    private int hits;
    public static byte currentMode = 1;
    public static byte lastEvent;
    private int startFrame;
    private int cursorY3;
    private byte eventId;
    private byte[] script;
    private int barColor;
    private static final int LIMIT;
    private boolean menuOpen;
    private int chapter;
    private int hintLineCount;
    private int itemCount2;
    private int lineCount;
    private int columnCount;
    private int lineCursor;
    private int firstLine;
    private int menuSelection;
    private int highlightIndex;
    private boolean busy;
    private int lineOffset;
    private int animCounter;
    private static int bonus;
    private int deadline;
    private static int frameCount;
    private static int[] cueTable = new int[3];
    private int actionType;
    private byte energy;
    private int idleUntil;
    private int targetX;
    private int targetY;
    private byte roomIndex;
    private int baseOffset;
    private static int cursorX = -1;
    private byte[] dialogBytes;
    private int itemCount;
    private int chainIndex;
    private int chainOffset;
    private boolean dragging;
    private boolean exiting;

    @Override
    public final void render() {
        switch (currentMode) {
            case 0: {
                ++this.hits;
                if (this.hits == 10) {
                    SoundManager.play(1, true);
                }
                GameScreen self = this;
                ++this.frameCounter;
                // Intro scroll: dirty pulls text back 4 px per frame, armed pushes it forward 4
                // px, and with no key it creeps 1 px per frame. For a line height of H, a held key
                // moves one line about every H/4 frames and idle scrolling every H frames.
                if (self.dirty) {
                    if (self.firstLine > 0) {
                        self.lineOffset += 4;
                    }
                    if (self.lineOffset >= lineHeight) {
                        self.lineOffset = 0;
                        --self.firstLine;
                    }
                } else if (self.armed) {
                    if (self.firstLine < self.lineCount - 1) {
                        self.lineOffset -= 4;
                    }
                    if (self.lineOffset <= 0) {
                        self.lineOffset = lineHeight;
                        ++self.firstLine;
                    }
                } else if (self.firstLine < self.lineCount - 1) {
                    --self.lineOffset;
                    if (self.lineOffset <= 0) {
                        self.lineOffset = lineHeight;
                        ++self.firstLine;
                    }
                }
                // Stays in mode 0 until center is pressed or the last line is on screen.
                if (!self.centerPressed && self.firstLine != self.lineCount - 1) {
                    break;
                }
                self.showMessage("Анна, \" Где я?\n Я должна выяснить это, для начала поищу какие-нибудь ключи от комнат и вещи. \"", 29);
                // The message shows for 50 frames, and deadline lands 60 frames after that, 110
                // frames from now. exiting makes mode 13 restart deadline once the message is
                // dismissed.
                self.baseTick = self.frameCounter + 50;
                self.deadline = self.baseTick + 60;
                self.changeState((byte)13);
                self.exiting = true;
                break;
            }
            case 1: {
                this.frameCounter += 1;
                this.updateScroll(false);
                this.updateFrame();
                // Mode 1 releases busy only once the clock reaches baseTick.
                if (this.frameCounter >= this.baseTick) {
                    this.busy = false;
                }
                break;
            }
            case 3: {
                this.frameCounter += 1;
                this.updateTick();
                break;
            }
            case 4: {
                ++this.cursorY3;
                this.updateScroll(false);
                this.advanceFade();
                break;
            }
            case 5: {
                this.updateScroll(false);
                this.advancePause();
                break;
            }
            case 6: {
                this.frameCounter += 1;
                GameScreen self = this;
                // the scene selects which scripted sequence drives this frame
                scene: switch (this.eventId) {
                    case 0: {
                        GameScreen current = self;
                        // The steps below set dirty, flagF, cancelPressed or centerPressed
                        // themselves after this call, so the scripted scene supplies its own
                        // input.
                        self.clearFlags();
                        // Each scene reads its current step from its own slot of script, indexed
                        // by the scene number.
                        switch (current.script[current.eventId]) {
                            case 0: {
                                // Frames 0-4 after startFrame press dirty and flagF, and frames
                                // 5-11 press only flagF. On frame 12 the room's entry in
                                // byteTable3 is set to 1.
                                if (current.frameCounter - current.startFrame < 5) {
                                    current.dirty = true;
                                    current.flagF = true;
                                    break;
                                }
                                if (current.frameCounter - current.startFrame < 12) {
                                    current.flagF = true;
                                    break;
                                }
                                // byteTable3 is reached through byteTable2[roomIndex]. Steps 1 and
                                // 11 wait for this same entry to become 2 and 5, and nothing in
                                // this scene sets those values.
                                GameData.byteTable3[GameData.byteTable2[current.roomIndex]] = (byte)1;
                                current.advanceScript();
                                break;
                            }
                            case 1: {
                                // Aims 50 px before the stored position, clamped so the target
                                // never goes below 0.
                                current.smoothTarget(max(GameData.intBuffer3[GameData.byteTable2[current.roomIndex]] - 50, 0));
                                if (GameData.byteTable3[GameData.byteTable2[current.roomIndex]] == 2) {
                                    current.advanceScript();
                                }
                                break;
                            }
                            case 2: {
                                current.baseTick = 60;
                                current.changeState((byte)12);
                                current.showMessage("Анна, \" Ай!\"", 29);
                                current.advanceScript();
                                break;
                            }
                            case 3: {
                                current.baseTick = 60;
                                current.changeState((byte)12);
                                current.showMessage("Освободите себя от зла, используйте ловушку СЕЙЧАС или Вы умрёте!", 29);
                                current.advanceScript();
                                break;
                            }
                            case 4: {
                                current.baseTick = 60;
                                current.changeState((byte)12);
                                current.showMessage("Нажмите 5, чтобы освободиться от врага.", 29);
                                current.advanceScript();
                                break;
                            }
                            case 5: {
                                // While actionType stays 3, center is pressed on every even frame.
                                if (current.actionType == 3) {
                                    if (current.frameCounter % 2 == 0) {
                                        current.centerPressed = true;
                                    }
                                    break;
                                }
                                current.advanceScript();
                                break;
                            }
                            case 6: {
                                current.baseTick = 60;
                                current.changeState((byte)12);
                                current.showMessage("Перемещяйтесь по списку предметов с помощью * или #.", -1);
                                current.advanceScript();
                                break;
                            }
                            case 7: {
                                current.baseTick = 60;
                                current.changeState((byte)12);
                                current.showMessage("Нажмите 0, чтобы выбрать ловушку против зла.", -1);
                                ++current.frameCounter;
                                current.advanceScript();
                                break;
                            }
                            case 8: {
                                // Only the first item 23 is swapped for 25. chainOffset is the
                                // index times 50, so index 3 gives 150. With no item 23 the step
                                // still advances.
                                for (int i = 0; i < current.itemCount; ++i) {
                                    if (current.dialogBytes[i] != 23) continue;
                                    // Flips the sign of itemKinds[25]; this class elsewhere tests
                                    // the sign of itemKinds entries.
                                    GameData.itemKinds[25] = (byte)(- GameData.itemKinds[25]);
                                    current.dialogBytes[i] = 25;
                                    current.chainIndex = i;
                                    current.chainOffset = current.chainIndex * 50;
                                    break;
                                }
                                current.advanceScript();
                                break;
                            }
                            case 9: {
                                // Delays in these steps count frames since cursorY3, not since
                                // startFrame.
                                if (current.frameCounter - current.cursorY3 > 10) {
                                    current.baseTick = 60;
                                    current.changeState((byte)12);
                                    current.showMessage("Ловушка, Падающие кольца, упадёт с потолка, через некоторое время после установки.", -1);
                                    current.advanceScript();
                                }
                                break;
                            }
                            case 10: {
                                if (current.frameCounter - current.cursorY3 < 4) {
                                    current.cancelPressed = true;
                                    break;
                                }
                                current.flagF = true;
                                current.active = true;
                                current.advanceScript();
                                break;
                            }
                            case 11: {
                                if (current.frameCounter - current.cursorY3 < 2) {
                                    current.cancelPressed = true;
                                }
                                if (GameData.byteTable3[GameData.byteTable2[current.roomIndex]] == 5) {
                                    current.advanceScript();
                                }
                                break;
                            }
                            case 12: {
                                current.updateScroll(false);
                                if (current.frameCounter - current.cursorY3 > 6) {
                                    current.baseTick = 60;
                                    current.changeState((byte)12);
                                    current.showMessage("Вы можете использовать, только одну ловушку за раз.", -1);
                                    current.advanceScript();
                                }
                                break;
                            }
                            case 13: {
                                current.busy = false;
                                current.changeState((byte)1);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 1: {
                        GameScreen current = self;
                        self.clearFlags();
                        switch (current.script[current.eventId]) {
                            case 0: {
                                if (current.frameCounter - current.startFrame < 5) {
                                    current.cancelPressed = true;
                                    // break scene skips the changeState(1) after this switch. Only
                                    // a plain break (step 5 after its delay, or an unknown step)
                                    // ends the scene.
                                    break scene;
                                }
                                current.advanceScript();
                                break scene;
                            }
                            case 1: {
                                int n;
                                // n is 50 px left of targetX, and the step advances once
                                // baseOffset is within 3 px of it. cursorX moves by a third of the
                                // remaining gap, so a 30 px gap shifts it by 10.
                                if (abs((n = current.targetX - 50) - current.baseOffset) < 3) {
                                    current.advanceScript();
                                }
                                cursorX -= (n - current.baseOffset) / 3;
                                current.smoothTarget(n);
                                break scene;
                            }
                            case 2: {
                                current.baseTick = 60;
                                current.changeState((byte)12);
                                current.showMessage("Анна, \"Эй, девочка! Подскажи, как мне выбраться отсюда? \"", 29);
                                current.advanceScript();
                                break scene;
                            }
                            case 3: {
                                current.advanceScript();
                                break scene;
                            }
                            case 4: {
                                SpriteData.loadSprite(35, false);
                                // cursorX grows by 3 when sprite 35 has an odd width and by 6
                                // otherwise. The step advances once cursorX minus the sprite
                                // height passes 240.
                                if ((cursorX += SpriteData.widths[35] % 2 != 0 ? 3 : 6) - SpriteData.heights[35] > 240) {
                                    current.advanceScript();
                                }
                                break scene;
                            }
                            case 5: {
                                current.busy = false;
                                if (current.frameCounter - current.cursorY3 > 20) {
                                    // -1 is also cursorX's initial value.
                                    cursorX = -1;
                                    break;
                                }
                                break scene;
                            }
                            default:
                                break;
                        }
                        // Reached only through a plain break out of the step switch.
                        current.changeState((byte)1);
                        break;
                    }
                    case 2: {
                        GameScreen current = self;
                        self.clearFlags();
                        switch (current.script[current.eventId]) {
                            case 0: {
                                if (current.frameCounter - current.startFrame > 5) {
                                    current.baseTick = 60;
                                    current.changeState((byte)12);
                                    current.showMessage("Перемещяйтесь по списку предметов с помощью * или #.", -1);
                                    current.advanceScript();
                                }
                                break scene;
                            }
                            case 1: {
                                if (current.frameCounter - current.cursorY3 > 20) {
                                    current.baseTick = 60;
                                    current.changeState((byte)12);
                                    current.showMessage("Нажмите 0, чтобы выбрать ловушку против зла.", -1);
                                    current.advanceScript();
                                }
                                break scene;
                            }
                            case 2: {
                                if (current.frameCounter - current.cursorY3 > 20) {
                                    current.baseTick = 60;
                                    current.changeState((byte)12);
                                    current.showMessage("Ловушка, \"Сила Колебания\", сработает через определенное время после установки.", -1);
                                    current.advanceScript();
                                }
                                break scene;
                            }
                            case 3: {
                                current.busy = false;
                                // With no item 33, chainIndex and chainOffset keep their previous
                                // values.
                                for (int i = 0; i < current.itemCount; ++i) {
                                    if (current.dialogBytes[i] == 33) {
                                        current.chainIndex = i;
                                        current.chainOffset = current.chainIndex * 50;
                                        break;
                                    }
                                }
                                current.active = true;
                                current.advanceScript();
                                break scene;
                            }
                            case 4: {
                                if (current.frameCounter - current.cursorY3 > 20) {
                                    current.baseTick = 60;
                                    current.changeState((byte)12);
                                    current.showMessage("Вы можете использовать, только одну ловушку за раз.", -1);
                                    current.advanceScript();
                                }
                                break scene;
                            }
                            case 5: {
                                // Final step of scene 2: a plain break, so it falls through to
                                // changeState(1).
                                triggerItem(24);
                                current.busy = false;
                                cursorX = -1;
                                break;
                            }
                            default:
                                break;
                        }
                        current.changeState((byte)1);
                        break;
                    }
                    case 3: {
                        self.advanceIntro();
                        break;
                    }
                    case 4: {
                        self.advanceMeeting();
                        break;
                    }
                    case 5: {
                        self.advanceRiddle();
                        break;
                    }
                    case 6: {
                        self.advanceFlashback();
                        break;
                    }
                    case 7: {
                        self.advanceEscape();
                        break;
                    }
                    case 8: {
                        self.advanceSpirit();
                        break;
                    }
                    case 9: {
                        self.advanceGhostAppear();
                        break;
                    }
                    case 10:
                    case 11: {
                        self.advanceDoors();
                        break;
                    }
                    case 12: {
                        self.advanceFinale();
                        break;
                    }
                    case 13: {
                        self.advanceEpilogue();
                        break;
                    }
                    case 14: {
                        self.advanceEnding();
                        break;
                    }
                    default:
                        break;
                }
                this.updateFrame();
                break;
            }
            case 7: {
                this.handleMenu();
                break;
            }
            case 9: {
                this.handleChoice();
                break;
            }
            case 10: {
                this.updateFalling();
                break;
            }
            case 11: {
                this.updateWaiting();
                break;
            }
            case 12: {
                --this.baseTick;
                // Message countdown. Callers set baseTick to 60, so it ends after 60 frames or on
                // any center press, since the first decrement already drops below 60. A start
                // value of 0 or less never reaches 0, so then only center ends it.
                if (this.baseTick != 0 && (this.baseTick >= 60 || !this.centerPressed)) {
                    break;
                }
                this.baseTick = 0;
                this.busy = false;
                // A message raised from mode 7 returns to mode 6 instead of 7.
                if (lastEvent == 7) {
                    lastEvent = (byte)6;
                }
                this.changeState(lastEvent);
                break;
            }
            case 13: {
                ++this.cursorY2;
                // Center is ignored for the first 10 frames, so the earliest dismissal is on frame
                // 11.
                if (this.centerPressed && this.cursorY2 > 10) {
                    this.cursorY2 = 0;
                    this.changeState((byte)1);
                    this.busy = false;
                    if (this.exiting) {
                        this.deadline = this.frameCounter + 60;
                        this.exiting = false;
                    }
                }
                // paused and flagC2 are acted on even without a center press, after the center
                // check.
                if (this.paused) {
                    SoundManager.stopAll();
                    this.actor.switchState((byte)1);
                    this.exitToMenu();
                }
                if (this.flagC2) {
                    SoundManager.stopAll();
                    this.changeState((byte)7);
                }
                break;
            }
            default:
                break;
        }
        // These flags last for one frame only; every mode sees a press only in the frame it
        // arrives. dirty, armed, cancelPressed and flagF are not cleared here.
        this.flagJ2 = false;
        this.flagI2 = false;
        this.active = false;
        this.centerPressed = false;
        this.flagC2 = false;
        this.paused = false;
    }

    private void handleChoice() {
        // Two choices, 0 and 1. Unlike handleMenu, dirty and armed are not consumed here.
        if (this.dirty && this.menuSelection > 0) {
            --this.menuSelection;
        } else if (this.armed && this.menuSelection < 1) {
            ++this.menuSelection;
        }
        if (this.paused || this.centerPressed) {
            switch (this.menuSelection) {
                case 0: {
                    this.actionType = 0;
                    // Resuming gives 30 idle frames and sets energy to 100.
                    this.idleUntil = this.frameCounter + 30;
                    this.energy = (byte)100;
                    this.changeState((byte)1);
                    break;
                }
                case 1: {
                    this.actor.mode = (byte)0;
                    // actor.mode must be 0 before startNewGame and exitToMenu run.
                    this.startNewGame();
                    this.exitToMenu();
                    break;
                }
                default:
                    break;
            }
        }
        if (this.flagC2) {
            this.exitToMenu();
        }
    }

    private void updateFalling() {
        // The track is picked exactly 15 frames after cursorY3: track 1 when itemKinds 56 to 60
        // are all negative, otherwise track 4. handleMenu repeats the same choice when resuming
        // mode 10.
        if (this.frameCounter - this.cursorY3 == 15) {
            if (GameData.itemKinds[56] < 0 && GameData.itemKinds[57] < 0 && GameData.itemKinds[58] < 0 && GameData.itemKinds[59] < 0 && GameData.itemKinds[60] < 0) {
                SoundManager.play(1, true);
            } else {
                SoundManager.play(4, true);
            }
        }
        ++this.frameCounter;
        if (this.firstLine < this.lineCount - 1) {
            // Parsed as ((frameCounter % 2) << 1) == 0, which is true on even frames, so this
            // scroll runs at half speed.
            if (this.frameCounter % 2 << 1 == 0) {
                --this.lineOffset;
            }
            if (this.lineOffset <= 0) {
                this.lineOffset = lineHeight;
                ++this.firstLine;
            }
        }
        // Reaching the last line hands over to mode 11.
        if (this.firstLine == this.lineCount - 1) {
            this.changeState((byte)11);
        }
    }

    private void updateWaiting() {
        ++this.frameCounter;
        // Stops scrolling two lines before the end, one earlier than the other scrolling modes.
        if (this.firstLine < this.lineCount - 2) {
            --this.lineOffset;
            if (this.lineOffset <= 0) {
                this.lineOffset = lineHeight;
                ++this.firstLine;
            }
        }
        // Center leaves for screen 3 with actor.mode 0; sound is stopped first.
        if (this.centerPressed) {
            SoundManager.stopAll();
            this.actor.mode = (byte)0;
            this.actor.setScreen((byte)3);
        }
    }

    private void handleMenu() {
        // While dragging, dirty and armed are left untouched. Otherwise each is consumed here, so
        // one press moves the selection one step within 0..2.
        if (!this.dragging) {
            if (this.dirty) {
                this.dirty = false;
                if (this.menuSelection > 0) {
                    --this.menuSelection;
                }
            } else if (this.armed) {
                this.armed = false;
                if (this.menuSelection < 2) {
                    ++this.menuSelection;
                }
            }
        }
        if (this.centerPressed || this.paused) {
            if (this.dragging) {
                this.dragging = false;
            }
            // Cleared before changeState runs, so the target state does not see the same press.
            this.paused = false;
            this.centerPressed = false;
            this.flagC2 = false;
            switch (this.menuSelection) {
                case 0: {
                    // Resuming from mode 7 goes to mode 1, so resume never reopens this menu.
                    if (lastEvent == 7) {
                        lastEvent = (byte)1;
                    }
                    // Mode 10's track is picked only on its fifteenth frame, so resuming after
                    // that point replays the same choice here.
                    if (lastEvent == 10 && this.cursorY3 > 15) {
                        if (GameData.itemKinds[56] < 0 && GameData.itemKinds[57] < 0 && GameData.itemKinds[58] < 0 && GameData.itemKinds[59] < 0 && GameData.itemKinds[60] < 0) {
                            SoundManager.play(1, true);
                        } else {
                            SoundManager.play(4, true);
                        }
                    }
                    this.changeState(lastEvent);
                    return;
                }
                case 1: {
                    // menuOpen is set before the switch to screen 5.
                    this.menuOpen = true;
                    SoundManager.stopAll();
                    this.actor.mode = (byte)1;
                    this.actor.setScreen((byte)5);
                    return;
                }
                case 2: {
                    SoundManager.stopAll();
                    if (SoundManager.isSoundEnabled()) {
                        SoundManager.play(0, false);
                    }
                    this.actor.mode = (byte)1;
                    this.exitToMenu();
                    break;
                }
                default:
                    break;
            }
        }
    }

}
