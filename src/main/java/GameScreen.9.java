public final class GameScreen implements Screen {
  private int[] values;
  private Game game;
  public static GameFont titleFont;
  public static GameFont textFont;
  private static final int LINE_HEIGHT;
  private static int counter;
  private static int globalState;
  private boolean loaded;
  private boolean started;
  private boolean finished;
  private boolean waiting;
  private boolean keyPressed;
  private int clock;
  private int tick;
  public static byte cutsceneId = 1;
  private int openStep;
  private byte eventId;
  private byte[] script;
  private int barValue;
  private static final int VISIBLE_LINES;
  private String[] lines;
  private int page;
  private String panelTitle;
  private int lineCount;
  private int lineTotal;
  private int dialogueScroll;
  private int firstLine;
  private int portraitImage;
  private boolean paused;
  private int textOffsetY;
  private int panelHeight;
  private int flashTime;
  private int state;
  private static boolean[] enemyActive = new boolean[3];
  private static boolean bossHintPending;
  private static boolean enemyNoticed;
  private static int[] eid = new int[3];
  private static int[] eframe = new int[3];
  private static boolean[] eflip = new boolean[3];
  private static int[] enemyFrame = new int[3];
  private static int defeatTime;
  private int playerState;
  private boolean playerFlipped;
  private int graceTime;
  private int playerX;
  private int playerY;
  private byte room;
  private byte difficulty;
  private int cameraX;
  private static int[] shadowRect = new int[4];
  private static int cursorX = -1;
  private static int cursorY = -1;
  private static int cursorTargetX;
  private static int cursorTargetY;
  private static boolean cursorMovingLeft = false;
  private static byte cursorHealth;
  private static boolean cursorHit;
  private static int cursorHitTime;
  private byte[] itemSlots;
  private int selectedSlot;
  private int weaponType;
  private int attackTime;
  private boolean attackActive;
  private int attackX;
  private int attackY;
  private int attackWidth;
  private int attackHeight;
  private int attackLeft;
  private int attackRight;
  private static int[] starX = new int[5];
  private static int[] starY = new int[5];
  private static boolean starsLanded;
  private boolean itemsFell;
  private boolean extraReward;

  // Enemy states: 0 wander, 1 chase, 2 holding the player, 3 retreat, 4 hit, 5 defeated
  private void updateEnemies() {
    // Enemies stay frozen while cutscene 6 or 12 plays one of the listed events. Event 0 freezes
    // them only on script steps 0, 8 and 9.
    if (((cutsceneId == 6 && this.eventId == 0 && (this.script[0] == 0 || this.script[0] == 9 || this.script[0] == 8))
        || ((cutsceneId == 6 || cutsceneId == 12) && (this.eventId == 9 || this.eventId == 1 || this.eventId == 3 || this.eventId == 10
            || this.eventId == 4 || this.eventId == 6 || this.eventId == 7 || this.eventId == 11 || this.eventId == 12 || this.eventId == 13))))
      return;

    // A room's enemies are the entries from intBuffer2[room] up to intBuffer2[room + 1] - 1.
    // ColorId counts from 0 within the room and indexes the three-slot static arrays, so a room
    // can hold at most three enemies.
    for (int i = Data.intBuffer2[this.room], ColorId = 0; i < Data.intBuffer2[this.room + 1]; ++i, ++ColorId) {
      // On difficulty 1 an inactive enemy is skipped completely: no movement, no hit test, and no
      // room-clear check on its pass.
      if (this.difficulty == 1 && enemyActive[ColorId] == false)
        continue;

      // In room 7 on difficulty 0, enemies that are not hit or defeated are forced back to
      // wandering. The chase, hit and catch checks below are also disabled there.
      if (this.difficulty == 0 && this.room == 7) {
        if (Data.byteTable3[i] != 4 && Data.byteTable3[i] != 5)
          Data.byteTable3[i] = 0;
      }

      // Step is the speed in pixels per tick: 1 while wandering, 3 while chasing, 0 in the other
      // states. Room 2 on difficulty 2 doubles it.
      int step = 0;
      switch (Data.byteTable3[i]) {
        case 0:
          step = 1;

          // Start chasing when the player is close in front of the enemy
          if (this.playerState <= 2 && (this.difficulty != 0 || this.room != 7)) {
            // eflip is true after moving left. The chase starts only when the enemy faces the
            // player from within 120 px: to the right and facing left, or to the left and facing
            // right.
            if ((Data.shortBuffer2[i] > this.playerX && (eflip[ColorId] && Data.shortBuffer2[i] < this.playerX + 120) || (Data.shortBuffer2[i] < this.playerX
                && (!eflip[ColorId] && Data.shortBuffer2[i] > this.playerX - 120)))) {
              Data.byteTable3[i] = 1;
              eid[ColorId] = this.playerFlipped ? max(0, this.playerX) : min(Data.roomWidths[this.room], this.playerX);
              eframe[ColorId] = this.playerY;
              step = 3;
              break;
            }
          }

          // If the enemy has reached its target, find a new random location to move towards
          if (Data.shortBuffer2[i] == eid[ColorId] && Data.shortBuffer3[i] == eframe[ColorId]) {
            // The random offset is added to a 42 px window around the current x, clamped into the
            // room. For example, x = 100 in a 300 px room gives a window starting at 79.
            eid[ColorId] = (Game.random(42)) + (min(
                max(Data.shortBuffer2[i] - 21, 0),
                Data.roomWidths[this.room] - 42));
            // Target y lies in the same 188..236 band used to clamp y below.
            eframe[ColorId] = 188 + (Game.random(48));
          }
          break;
        case 1:
          step = 3;

          // The step of 3 still applies for this tick even when the chase is dropped.
          if (this.playerState >= 3)
            Data.byteTable3[i] = 0;

          if (Data.shortBuffer2[i] == eid[ColorId] && Data.shortBuffer3[i] == eframe[ColorId]) {
            eid[ColorId] = (this.playerFlipped ? max(0, this.playerX) : min(Data.roomWidths[this.room] - 50, this.playerX));
            eframe[ColorId] = this.playerY;
          }

          break;
        case 2:
          // A holding enemy targets its own position, so it does not move. It lets go into retreat
          // once the player state is 2 or lower, or 5.
          eid[ColorId] = Data.shortBuffer2[i];
          eframe[ColorId] = Data.shortBuffer3[i];

          if (this.playerState <= 2) {
            Data.byteTable3[i] = 3;
            enemyFrame[ColorId] = 0;
          }

          if (this.playerState == 5) {
            Data.byteTable3[i] = 3;
            enemyFrame[ColorId] = 0;
          }

          break;
        case 3:
          // Backs away 4 px per tick against its facing.
          Data.shortBuffer2[i] = (short) (eflip[ColorId] ? max(0, Data.shortBuffer2[i] + 4)
              : min(Data.roomWidths[this.room], Data.shortBuffer2[i] - 4));
          break;
        case 4:
          // defeatTime is static and shared, so the latest hit on any enemy delays every pending
          // defeat. The boolBuffer2 entry for this enemy's chapter slot is cleared on defeat.
          if (this.tick > defeatTime) {
            Data.byteTable3[i] = 5;
            Data.boolBuffer2[Data.chapterOffsets[this.difficulty] + i] = false;
          }
          break;
        default:
          break;
      }

      if (this.difficulty == 2 && this.room == 2)
        step <<= 1;

      // Check the player's attack against this enemy
      if (this.attackTime != -1 && Data.byteTable3[i] <= 3 && (this.difficulty != 0 || this.room != 7)) {
        byte adr = 0;
        // This is a per-weapon horizontal offset on the enemy position, mirrored by the enemy's
        // facing.
        switch (this.weaponType) {
          case 5:
            adr = (byte) (eflip[ColorId] ? 2 : -2);
            break;
          case 6:
            adr = (byte) (eflip[ColorId] ? -5 : 5);
            break;
          case 7:
            adr = (byte) (eflip[ColorId] ? 12 : -12);
            break;
          default:
            break;
        }
        // Weapon 7 works in two phases. Its box (centre ± half width and height) first has to
        // touch an enemy. That arms the attack for the next tick, when the range test below
        // applies.
        if (this.weaponType == 7 && this.tick > this.attackTime && !this.attackActive) {
          if (abs((Data.shortBuffer2[i] + adr) - this.attackX) < this.attackWidth / 2
              && abs(Data.shortBuffer3[i] - this.attackY) < this.attackHeight / 2) {
            this.attackActive = true;
            this.attackTime = this.tick + 1;
          }
        } else if (this.tick >= this.attackTime && this.attackActive) {
          // Each enemy counts as 25 px wide on each side, except against weapon 6, which uses its
          // bare x. On difficulty 2 only weapon 7 does damage.
          if ((Data.shortBuffer2[i] + adr
              + (this.weaponType != 6 ? 25 : 0) >= this.attackLeft
            ) && Data.shortBuffer2[i] + adr - (this.weaponType != 6 ? 25 : 0) <= this.attackRight
              && abs(Data.shortBuffer3[i] - this.attackY) < this.attackHeight / 2
              && (this.difficulty != 2 || this.weaponType == 7)) {
            SoundManager.play(3, false);
            // A hit on the enemy holding the player also frees the player.
            if (Data.byteTable3[i] == 2)
              this.setPlayerState(0);

            Data.byteTable3[i] = 4;
            defeatTime = this.tick + 10;

          }
        }
      }

      // This switch sees any state change made above in this same tick.
      switch (Data.byteTable3[i]) {
        case 0:
        case 1:
          if (abs(Data.shortBuffer2[i] - this.playerX) < 80 & !enemyNoticed)
            enemyNoticed = true;

          // During the grace period enemies are steered to 35 px beside the player, and catching
          // is blocked until it ends.
          if (this.tick <= this.graceTime) {
            eid[ColorId] = this.playerFlipped ? max(0, this.playerX - 35) : min(Data.roomWidths[this.room] - 50,
                this.playerX + 35);
            eframe[ColorId] = this.playerY;
          }

          // Movement is capped at step per axis. For example, a target 10 px to the left with step
          // 3 gives dx = -3 until the last tick, which moves the rest.
          int dx = eid[ColorId] <= Data.shortBuffer2[i] ? max(eid[ColorId] - Data.shortBuffer2[i], -step)
              : min(eid[ColorId] - Data.shortBuffer2[i], step);
          int dy = eframe[ColorId] <= Data.shortBuffer3[i] ? max(eframe[ColorId] - Data.shortBuffer3[i], -step)
              : min(eframe[ColorId] - Data.shortBuffer3[i], step);

          Data.shortBuffer2[i] += dx;
          // y is clamped to 188..236 before the random jitter is added.
          Data.shortBuffer3[i] = max(188, min(Data.shortBuffer3[i] + dy, 236)) + (Game.random(2)) - 1;
          // Facing changes only on horizontal movement.
          if (dx != 0)
            eflip[ColorId] = dx < 0;

          // The enemy catches the player
          if (this.playerState <= 2 && this.tick > this.graceTime && (this.difficulty != 0 || this.room != 7) &&
              (this.playerX < Data.shortBuffer2[i] + 50 && this.playerX > Data.shortBuffer2[i] - 50) &&
              (this.playerY < Data.shortBuffer3[i] + 10 && this.playerY > Data.shortBuffer3[i] - 10)) {
            Data.byteTable3[i] = 2;
            enemyFrame[ColorId] = 0;
            this.playerY = Data.shortBuffer3[i] + 1;
            // The enemy takes the side of the player that leaves at least 25 px to the room edge.
            // It is drawn one pixel below the player.
            if (Data.shortBuffer2[i] < this.playerX && this.playerX - 25 >= 0
                || Data.shortBuffer2[i] >= this.playerX && this.playerX + 25 > Data.roomWidths[this.room]) {
              Data.shortBuffer2[i] = this.playerX - 50;
              Data.shortBuffer3[i] = this.playerY + 1;
              eflip[ColorId] = false;
            } else {
              Data.shortBuffer2[i] = this.playerX + 50;
              Data.shortBuffer3[i] = this.playerY + 1;
              eflip[ColorId] = true;
            }
            // The player is turned to face the enemy.
            this.playerFlipped = !eflip[ColorId];
            this.layoutButtons();
            this.updateHotspot();
            this.setPlayerState(3);
          }

          // The animation advances only while the enemy moves.
          if (dx == 0 && dy == 0)
            break;

          enemyFrame[ColorId]++;
          // Cycle lengths come from differences of adjacent animFrames entries. Walking uses 3..4,
          // holding uses 1..2 and retreat uses 2..3.
          if (enemyFrame[ColorId] == Sprites.animFrames[4] - Sprites.animFrames[3])
            enemyFrame[ColorId] = 0;
          break;

        case 2:
          enemyFrame[ColorId]++;
          if (enemyFrame[ColorId] == Sprites.animFrames[2] - Sprites.animFrames[1])
            enemyFrame[ColorId] = 0;
          break;
        case 3:
          enemyFrame[ColorId]++;
          if (enemyFrame[ColorId] == Sprites.animFrames[3] - Sprites.animFrames[2]) {
            enemyFrame[ColorId] = 0;
            // Retreat plays its cycle once and then returns to wandering.
            Data.byteTable3[i] = 0;
          }
          break;

        default:
          break;
      }

      // Rewards once a room has been cleared
      if (this.difficulty == 0 && this.room == 2 && this.allDefeated() && Data.itemKinds[4] > 0) {
        this.collectItem((byte) 4);
        this.collectItem((byte) 5);
        this.setFlagPair(5);
        this.loadHint("\u0412\u044b \u043d\u0430\u0448\u043b\u0438 \u041a\u043b\u044e\u0447 106 \u0438 \u041a\u043b\u044e\u0447 107!");

      }

      else if (this.difficulty == 1 && this.room == 3 && this.allDefeated() && !Data.boolBuffer[30]) {
        this.setFlagPair(32);
        this.setFlagPair(36);

      }

      else if (this.difficulty == 1 && this.room == 13 && this.allDefeated() && !Data.boolBuffer[54]) {
        this.setFlagPair(54);
        this.loadHint("\u041a\u043e\u043c\u043d\u0430\u0442\u0430 215 \u043e\u0442\u043a\u0440\u044b\u0442\u0430.");

      }

      else if (this.difficulty == 1 && this.room == 8 && this.allDefeated() && !Data.boolBuffer[42]) {
        this.setFlagPair(42);
        if (this.extraReward)
          this.setFlagPair(44);

      }

      else if (this.difficulty == 2 && this.room == 3 && this.allDefeated() && !Data.boolBuffer[62]) {
        this.setFlagPair(62);
        this.setFlagPair(63);

      }

      else if (this.difficulty == 2 && this.room == 0) {
        // First time the player is caught here: show the hint once
        if (Data.byteTable3[i] == 2 && bossHintPending) {
          this.showMessage("\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439\u0442\u0435 \"\u0421\u043c\u0435\u0440\u0442\u0435\u043b\u044c\u043d\u0443\u044e \u0417\u0430\u043f\u0430\u0434\u043d\u044e\" \u043f\u0440\u043e\u0442\u0438\u0432 \u043c\u043e\u0449\u043d\u043e\u0433\u043e \u0437\u043b\u0430!", 45);
          bossHintPending = false;
          this.setMode((byte) 13);
          this.paused = true;
          if (this.state > this.tick)
            this.state = this.clock + 60;

        }

        else if (!Data.boolBuffer[58] && this.allDefeated()) {
          this.setFlagPair(58);
          this.loadHint("\u041a\u043e\u043c\u043d\u0430\u0442\u0430 302 \u043e\u0442\u043a\u0440\u044b\u0442\u0430!");

        }
      }

      else if (this.difficulty == 2 && this.room == 2 && this.allDefeated() && this.script[7] == -1) {
        this.startCutscene((byte) 7);

      }
    }
  }

  /**
   * The cursor roams the room with its own health. Both coordinates at -1 mean it has not been
   * placed yet.
   */
  private void updateCursor() {
    // Place the cursor in the middle of the room on first use
    if (cursorX == -1 || cursorY == -1) {
      cursorTargetX = cursorX = (Data.roomWidths[this.room] / 2);
      cursorTargetY = cursorY = 206;
    }

    // It moves 6 px per tick horizontally and 1 px vertically. The ≤ 6 arrival test matches the 6
    // px step.
    cursorX += cursorMovingLeft ? -6 : 6;
    cursorY += cursorTargetY <= cursorY ? -1 : 1;
    if (abs(cursorTargetY - cursorY) <= 1)
      cursorTargetY = 188 + ((Game.random(48)));

    // Target reached: turn around and pick a new horizontal target
    if (abs(cursorTargetX - cursorX) <= 6) {
      cursorMovingLeft = !cursorMovingLeft;
      // The next horizontal target is up to Game.random(200) px ahead in the new direction,
      // clamped into the room.
      cursorTargetX = max(0, min(cursorX + (Game.random(200)) * (cursorMovingLeft ? -1 : 1), Data.roomWidths[this.room]));
    }

    // Once every enemy is down, head for the middle of the room
    if (!this.allDefeated()) {
      Sprites.advance(35, false);
    } else {
      // Once all enemies are defeated, it heads for the room's middle. Cutscene 8 starts when it
      // gets there.
      cursorMovingLeft = (cursorTargetX = Data.roomWidths[this.room] / 2) < cursorX;
      Sprites.advance(35, false);
      if (abs(cursorTargetX - cursorX) <= 6)
        this.startCutscene((byte) 8);

    }

    // An attack is in progress
    if (this.attackTime != -1) {
      if (this.weaponType == 7 && this.tick > this.attackTime && !this.attackActive) {
        if (abs(cursorX - this.attackX) < this.attackWidth / 2
            && abs(cursorY - this.attackY) < this.attackHeight / 2) {
          this.attackActive = true;
          this.attackTime = this.tick + 1;
        }
      }

      // The attack hits the cursor
      else if (this.attackActive) {
        if (cursorX >= this.attackLeft
            && cursorX <= this.attackRight
            && abs(cursorY - this.attackY) < this.attackHeight / 2
            && (this.difficulty != 2 || this.weaponType == 7) && !cursorHit) {
          SoundManager.play(3, false);
          cursorHealth--;
          cursorHit = true;
          cursorHitTime = this.tick + 10;
          defeatTime = this.tick + 10;
        }
      }
    }

    // Out of health: every enemy in the room is hit
    if (cursorHealth <= 0) {
      // At zero health every enemy not yet defeated is put into the hit state. The shared
      // defeatTime then finishes them off.
      byte b = (byte) (Data.intBuffer2[this.room + 1] - Data.intBuffer2[this.room]);
      for (byte i = 0; i < b; i++)
        if (Data.byteTable3[Data.intBuffer2[this.room] + i] != 5)
          Data.byteTable3[Data.intBuffer2[this.room] + i] = 4;

      this.playerState = 0;
      // A script entry of -1 means the cutscene has not run yet. The return skips the mode change
      // on this tick.
      if (this.script[14] == -1) {
        this.startCutscene((byte) 14);
        this.barValue = -1;
        return;
      }

      if (this.script[14] > 2) {
        this.setMode((byte) 10);
      }
    }
  }

  /**
   * Gives true for a room without enemies. The count is kept in a byte.
   */
  private boolean allDefeated() {
    boolean allDefeated = true;
    byte max = (byte) (Data.intBuffer2[this.room + 1] - Data.intBuffer2[this.room]);
    for (byte i = 0; i < max; i++)
      if (Data.byteTable3[Data.intBuffer2[this.room] + i] != 5)
        allDefeated = false;

    return allDefeated;
  }

  // Falling items: a trail is drawn until they reach the player's height
  private void drawEffects(ImageRenderer g) {
    // Every star shares the landed flag, so the first one within 5 px of the player's height stops
    // all trails. setDelay and cutscene 12 happen only once.
    for (int i = 0; i < starX.length; ++i) {
      if (this.playerY - starY[i] >= 5 && !starsLanded) {
        g.setColor(0x413F26);
        g.drawLine(starX[i], 0, starX[i], starY[i]);
        Sprites.drawFrame(g, 31, starX[i], starY[i], 0, false);
      } else {
        if (!starsLanded) {
          this.setDelay(0xffffff);
        }
        starsLanded = true;
      }
      if (starsLanded) {
        if (this.script[12] == -1) {
          this.startCutscene((byte) 12);

          this.itemsFell = true;
        }
        // A landed star uses frame 0 left of the player's screen x and frame 1 otherwise.
        if (starX[i] < this.playerX - this.cameraX) {
          Sprites.drawFrame(g, 33, starX[i],
              starY[i] + ((Game.random(4))) - 2, 0, false);
        } else {
          Sprites.drawFrame(g, 33, starX[i],
              starY[i] + ((Game.random(4))) - 2, 1, false);
        }

      }
    }
  }

  private void leaveScreen() {
    if (SoundManager.isEnabled()) {
      SoundManager.play(0, false);
    }
    this.game.changeState((byte) 3);
  }

  /**
   * Paint has side effects: case 6/12 sets state to -1, and the cutscene text resets lineCount and
   * dialogueScroll.
   */
  public final void paint(ImageRenderer g) {
    switch (cutsceneId) {
      case 0: {
        int arrowX = 210 - Sprites.imageWidths[6] - 2;
        drawBackdrop(g);
        g.setColor(464145);
        g.fillRect(30, 46, 180, 126);
        g.setColor(4276006);
        g.drawRect(30, 46, 180, 126);
        g.setClip(30, 46, 180, 126);
        // The intro box shows one line fewer than VISIBLE_LINES.
        for (int line = this.firstLine, row = 0; line < this.lineTotal && row < VISIBLE_LINES - 1; line++, row++) {
          textFont.drawString(g, 32, 50 + row * LINE_HEIGHT + this.textOffsetY, this.lines[line]);
        }
        g.drawImage(6, arrowX, 48);
        g.drawImageFlipped(6, arrowX, 172 - Sprites.imageHeights[6] - 2, 2);
        return;
      }
      case 1:
        this.drawRoom(g);
        if (this.paused) {
          this.drawMessageOverlay(g);
          return;
        }
        break;
      case 3:
        this.drawMap(g);
        return;
      case 4: {
        this.drawRoom(g);
        // The panel grows 20 px per openStep on each side of y = 160. For example, step 3 gives a
        // 120 px box at y = 100. The full panel is drawn once the half height passes 65.
        this.panelHeight = this.openStep * 20;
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
        g.fillRect(30, 95 - LINE_HEIGHT - 2, 180, LINE_HEIGHT + 2);
        g.drawRect(30, 95 - LINE_HEIGHT - 2, 180, LINE_HEIGHT + 2);
        g.drawRect(30, 95, 180, 130);
        textFont.drawAligned(g, 120, 95 - LINE_HEIGHT - 1, this.panelTitle, (byte) 1);
        // Page arrows in the title bar
        if (-Data.itemKinds[this.itemSlots[this.selectedSlot]] == 4) {
          if (this.page == 2 && Data.itemKinds[20] < 0 || this.page == 3 && (Data.itemKinds[48] < 0 || Data.itemKinds[20] < 0)
              || this.page == 4 && (Data.itemKinds[43] < 0 || Data.itemKinds[48] < 0 || Data.itemKinds[20] < 0)) {
            g.drawImage(7, 32, 95 - LINE_HEIGHT);
          }
          if (this.page == 1 && (Data.itemKinds[43] < 0 || Data.itemKinds[48] < 0 || Data.itemKinds[56] < 0 || Data.itemKinds[57] < 0
              || Data.itemKinds[58] < 0 || Data.itemKinds[59] < 0 || Data.itemKinds[60] < 0) || this.page == 2 && (Data.itemKinds[48] < 0
              || Data.itemKinds[56] < 0 || Data.itemKinds[57] < 0 || Data.itemKinds[58] < 0 || Data.itemKinds[59] < 0
              || Data.itemKinds[60] < 0) || this.page == 3 && (Data.itemKinds[56] < 0 || Data.itemKinds[57] < 0
              || Data.itemKinds[58] < 0 || Data.itemKinds[59] < 0 || Data.itemKinds[60] < 0)) {
            g.drawImageFlipped(7, 208 - Sprites.imageWidths[7], 95 - LINE_HEIGHT, 1);
          }
        }
        if (-Data.itemKinds[this.itemSlots[this.selectedSlot]] == 4 && this.page == 4) {
          int groupX = 120 - (Sprites.groupWidths[0] >> 1);
          for (int part = Sprites.groupStarts[0], item = 0; part < Sprites.groupStarts[1]; part++, item++) {
            // Page 4 draws only the parts whose itemKinds entry from 56 on is negative.
            if (Data.itemKinds[item + 56] < 0) {
              g.drawImage(Sprites.groupImages[part + 0], groupX + Sprites.groupOffsetX[part + 0],
                  103 + Sprites.groupOffsetY[part + 0]);
            }
          }
        } else {
          g.setClip(30, 95, 180, 130);
          for (int line = this.firstLine, row = 0; line < this.lineTotal && row < VISIBLE_LINES; line++, row++) {
            textFont.drawString(g, 32, 96 + row * LINE_HEIGHT, this.lines[line]);
          }
        }
        // Scroll arrows
        if (this.page != 4 || -Data.itemKinds[this.itemSlots[this.selectedSlot]] == 21) {
          // The up arrow appears when scrolled; the down arrow when lines remain below the visible
          // ones.
          if (this.firstLine != 0) {
            g.drawImage(6, 208 - Sprites.imageWidths[6], 97);
          }
          if (this.firstLine < this.lineTotal - VISIBLE_LINES) {
            g.drawImageFlipped(6, 208 - Sprites.imageWidths[6], 223 - Sprites.imageHeights[6], 2);
          }
        }
        return;
      }
      case 5:
        this.drawRoom(g);
        this.drawInventory(g);
        return;
      case 6:
      case 12: {
        this.state = -1;
        this.drawRoom(g);
        // Corner marks of the cutscene frame
        g.setColorRGB(255, 255, 255);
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
              this.drawCharacter(g, 36, 0);
            } else {
              this.drawCharacter(g, 35, 0);
            }
            break;
          case 3:
            if (this.script[3] < 2) {
              this.drawCharacter(g, 36, 1);
            } else if (this.script[3] < 4) {
              this.drawCharacter(g, 35, 1);
            } else {
              g.drawImage(41, cursorX, cursorY - 10);
            }
            break;
          case 4:
            if (this.script[4] <= 7) {
              this.drawCharacter(g, 36, 0);
            } else if (this.script[4] <= 8) {
              this.drawCharacter(g, 35, 0);
            }
            break;
          case 5:
            // Blinks on step 5
            if (this.script[5] == 4 || this.script[5] == 5 && this.tick % 2 == 0) {
              Sprites.drawFrame(g, 3, this.playerFlipped ? 55 : 185, this.playerY, this.playerFlipped ? 1 : 0, false);
            }
            break;
          case 6:
            if (this.script[this.eventId] <= 10) {
              this.drawCharacter(g, 36, 0);
            } else {
              this.drawCharacter(g, 35, 0);
            }
            if (this.script[this.eventId] == 9) {
              g.setColor(0);
              String[] text = textFont.wrapText("\u0414\u0435\u0432\u043e\u0447\u043a\u0430, \"\u0412\u044b\u0436\u0438\u0432\u0438! \u041c\u043e\u044f \u0434\u0435\u0432\u043e\u0447\u043a\u0430! \u041d\u0435 \u0442\u0435\u0440\u044f\u0439 \u043d\u0430\u0434\u0435\u0436\u0434\u0443, \u0442\u044b \u0432\u0441\u0451 \u0435\u0449\u0451 \u0436\u0438\u0432\u0430!\""
                  .toCharArray(), 178);
              this.lineCount = text.length;
              this.dialogueScroll = 0;
              // The box is at least as tall as the portrait plus 5 px.
              int boxHeight = max((LINE_HEIGHT + 2) * this.lineCount, Sprites.imageHeights[this.portraitImage] + 5);
              g.setColor(592137);
              g.fillRect(0, boxHeight + 100, 240, boxHeight + 15);
              g.setColor(16777215);
              g.drawRect(0, boxHeight + 100, 239, boxHeight + 15);
              g.drawImage(58, 240 - Sprites.imageWidths[58] - 5, boxHeight + 100 + 2 + 2);
              for (int line = 0, row = 0; line < this.lineCount && row < VISIBLE_LINES; line++, row++) {
                textFont.drawAligned(g, 5, boxHeight + 100 + 2 + 2 + row * LINE_HEIGHT, text[line], (byte) 0);
              }
            }
            break;
          case 7:
            if (this.script[7] >= 3 && this.script[7] <= 7) {
              this.drawCharacter(g, 36, 0);
            } else if (this.script[7] > 7) {
              this.drawCharacter(g, 35, 0);
            }
            if (this.script[7] == 5 || this.script[7] == 6) {
              g.drawImage(42, this.playerFlipped ? cursorX + 10 : cursorX - 10, cursorY - Sprites.frameHeights[36] / 2);
            }
            break;
          case 13:
            g.setColor(0);
            g.fillArc(cursorX - this.cameraX - 15, cursorY - 5, shadowRect[2] - 5, shadowRect[3], 0, 360);
            Sprites.drawFrame(g, 36, cursorX - this.cameraX, cursorY, 0, false);
            break;
          default:
            break;
        }
        if (this.paused) {
          this.drawMessageOverlay(g);
          return;
        }
        break;
      }
      case 7:
        this.drawTitle(g);
        return;
      case 9:
        this.drawOptions(g);
        return;
      case 10:
        this.drawRoom(g);
        this.drawEnding(g);
        return;
      case 11:
        this.drawCredits(g);
        return;
      case 13:
        this.drawRoom(g);
        this.drawMessageOverlay(g);
        break;
      default:
        return;
    }
  }
}
