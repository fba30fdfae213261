// Drawing code for the room list, the backdrop, the pause menu, the floor map, the world view,
// the floor transition and the confirm screen, plus the state update of the floor transition.
public final class GameScreen implements Screen {
  private int[] values;

  private ScreenManager screenManager;

  public static BitmapFont iconFont;

  public static BitmapFont bodyFont;

  private static final int lineHeight;

  private static int sharedCounter;

  private static int sharedIndex;

  private boolean ready;

  private boolean started;

  private boolean finished;

  private boolean visible;

  private boolean locked;

  private static boolean globalFlag = false;

  private int currentIndex;

  private int previousIndex;

  private int frameCounter;

  private int stepCount;

  public static byte currentMode = 1;

  public static byte lastEvent;

  private int startTick;

  private int cursorY3;

  private byte eventId;

  private byte[] script;

  private int deadline2;

  private String caption;

  private int barColor;

  private int barValue;

  private static final int LIMIT;

  private boolean refreshScreen;

  private String[] hintLines;

  private String[] itemNames;

  private int hintLineCount;

  private int itemCount2;

  private int listPosition;

  private int idleCounter;

  private int highlightIndex;

  private boolean busy;

  private static int bonus;

  private static int musicCounter;

  private int fadeColor;

  private boolean needsFadeOut;

  private int deadline;

  private static boolean[] hitFlags = new boolean[3];

  private static int[] animFrames = new int[3];

  private static int frameCount;

  private static int[] cueTable = new int[3];

  private static boolean[] facingLeft = new boolean[3];

  private static int[] bounds = new int[3];

  private static int maxLives = 5;

  private int actionType;

  private boolean facingLeft2;

  private byte energy;

  private int idleUntil;

  private int targetX;

  private int targetY;

  private int gridX;

  private int gridSize;

  private int gridStep;

  private byte roomIndex;

  private byte difficulty;

  private byte doorIndex;

  private int markerX;

  private int attempts;

  private int animTick;

  private int baseOffset;

  private static int[] buttonRects = new int[4];

  private static int cursorX = -1;

  private static int cursorY = -1;

  private static int lastMarkerX;

  private static boolean isAlarmOn = false;

  private static byte alarmLevel;

  private static boolean bossEngaged;

  private static int alarmEndTick;

  private byte[] dialogText;

  private int comboCount;

  private int bestCombo;

  private byte panelState;

  private int hintIndex;

  private int dropTimer;

  private int blinkIndex;

  private boolean alerted;

  private int alarmPhase;

  private int activeItem;

  private boolean endReached;

  private int itemThreshold;

  private int exitY;

  private int exitFrame;

  private int introTime;

  private int itemHeight;

  private int[] buttonIds;

  private static boolean gameLost;

  private boolean pauseMenuActive;

  private boolean exiting;

  private void drawRoomList(ImageRenderer g) {

    // The box must fit both the list and the highlighted image. A highlightIndex of -1 means no
    // image.
    int rectHeight = highlightIndex == -1 ? (lineHeight + 2) * itemCount2 : max((lineHeight + 2) * itemCount2, SpriteData.imageHeights[highlightIndex] + 5);
    g.setColor(592137);
    g.fillRect(0, 50, 239, rectHeight);
    g.setColor(16777215);
    g.drawFrame(0, 50, 239, rectHeight);
    if (highlightIndex != -1)
      g.drawImage(highlightIndex, 240 - SpriteData.imageWidths[highlightIndex] - 5, 52);
    // At most LIMIT rows are drawn even when itemCount2 is larger.
    for (int i = 0, j = 0; i < itemCount2 && j < LIMIT; i++, j++) {
      bodyFont.drawAligned(g, 5, 52 + j * lineHeight, itemNames[i], (byte) 0);
    }
  }

  private static void drawBackdrop(ImageRenderer g) {

    g.setColor(464145);
    g.fillRect(0, 0, 240, 320);
    // The loop variable is the horizontal position, stepping by the tile width plus a 1-pixel gap.
    // b alternates the tile 2 pixels up or down.
    for (int y = 30, b = 1; y < 210; y += SpriteData.imageWidths[14] + 1) {
      g.drawImage(14, y, 231 + (b != 0 ? 2 : -2));
      b = b == 0 ? 1 : 0;
    }
    g.drawImage(12, 0, 226);
    g.drawImage(13, 240 - SpriteData.imageWidths[13], 226);
    SpriteData.drawAnimation(g, 14, 120, 266, 0, false);
  }

  private void drawPauseMenu(ImageRenderer gg) {

    String[] items = { "", "", "" };
    if (!pauseMenuActive) {
      items[0] = "Продолжить игру";
      items[1] = "Настройки";
      items[2] = "В главное меню";
    } else {
      items[0] = "Продолжить игру";
    }
    int len = items.length;
    // Row pitch is lineHeight + 5, matching the text rows below, so the bar lands on entry
    // idleCounter.
    int startY = 83 + (lineHeight + 5) * idleCounter + 1;
    // The world is redrawn behind the menu only once after refreshScreen is set. Later frames
    // repaint just the menu over the previous image.
    if (refreshScreen) {
      refreshScreen = false;
      drawWorld(gg);
    }
    gg.setColor(464145);
    gg.fillRect(51, 63, 140, 122);
    gg.setColor(4276006);
    gg.drawFrame(51, 63, 140, 122);
    // Gradient bar behind the selected entry
    for (int y = startY - 1, color = 4276006; y < startY - 1 + lineHeight; y++, color += 394758) {
      gg.setColor(color);
      gg.fillRect(52, y, 139, 1);
    }
    for (int i = 0; i < len; i++) {
      bodyFont.drawAligned(gg, 120, 83 + (lineHeight + 5) * i, items[i], (byte) 1);
    }
    bodyFont.drawAligned(gg, 53, 185 - lineHeight, "Выбрать", (byte) 0);
    gg.drawImage(7, 55 + bodyFont.textWidth("Выбрать".toCharArray()), 185 - SpriteData.imageHeights[7] - 2);
  }

  private static void drawMarker(ImageRenderer g, int id, int left2) {

    g.setColor(0);
    // The shadow is three quarters of the player's shadow size.
    g.fillCircle(cursorX + (left2 != 0 ? -14 : -12), cursorY - 5, buttonRects[2] * 3 / 4, buttonRects[3] * 3 / 4, 0, 360);
    SpriteData.drawAnimation(g, id, cursorX, cursorY, left2, false);
  }

  private void drawFloorMap(ImageRenderer gg) {

    gg.setColor(464145);
    gg.fillRect(51, 63, 140, 122);
    gg.setColor(4276006);
    gg.drawFrame(51, 63, 140, 122);
    String s = "";
    switch (difficulty) {
    case 0:
      s = "1-ый Этаж";
      break;
    case 1:
      s = "2-ой Этаж";
      break;
    case 2:
      s = "3-ий Этаж";
      break;
    }
    // Room number is floor * 100 plus room. With difficulty 1 and roomIndex 2 this gives 203.
    String roomName = "Комната " + ((((difficulty + 1) * 100) + roomIndex + 1));
    iconFont.drawText(gg, 56, 64, "M");
    bodyFont.drawText(gg, 186 - bodyFont.stringWidth(s), 68, s);
    bodyFont.drawText(gg, 186 - bodyFont.stringWidth(roomName), 83, roomName);
    gg.setColor(16777215);
    // Map positions are world units divided by 20, shifted by bonus and musicCounter. The clip
    // keeps shifted rooms inside the map frame.
    gg.setClip(58, 100, 126, 76);
    for (int r = 0; r < GameData.triggerBytes[difficulty]; r++) {
      // Rooms with a zero slot are left off the map.
      if (GameData.intSlots[GameData.shortCounters[difficulty] + r] == 0) {
        continue;
      }
      int x = bonus + 58 + GameData.shortBuffer5[GameData.shortCounters[difficulty] + r] / 20;
      int y = musicCounter + 100 + GameData.shortBuffer6[GameData.shortCounters[difficulty] + r];
      gg.setColor(16777215);
      gg.drawFrame(x, y, GameData.shortBuffer4[r] / 20, 5);
      for (int i = GameData.byteBuffer2[r]; i < GameData.byteBuffer2[r + 1]; i++) {
        byte n = SpriteData.linkTargets[SpriteData.objectLinks[GameData.shortBuffer[i]]];
        short rex = GameData.shortBuffer2[n];
        gg.setColor(GameData.boolBuffer[n] ? 255 : 16711680);
        // Types 15 and 16 mark the left and right walls of the room frame. Types 17 and 37 mark
        // the top and bottom edge at the linked position.
        switch (SpriteData.objectTypes[GameData.shortBuffer[i]]) {
        case 15:
          gg.drawLine(x, y + 1, x, y + 1 + 3);
          break;
        case 16:
          gg.drawLine(x + GameData.shortBuffer4[r] / 20, y + 1, x + GameData.shortBuffer4[r] / 20, y + 1 + 3);
          break;
        case 17:
          gg.drawLine(x + (rex) / 20 - 1, y, x + (rex) / 20 + 1, y);
          break;
        case 37:
          gg.drawLine(x + (rex) / 20 - 1, y + 5, x + (rex) / 20 + 1, y + 5);
          break;
        }
      }
    }
    gg.resetClip();
    gg.setColor(16777215);
    gg.drawFrame(58, 100, 126, 76);
    gg.setColor(16776960);
    // The 4-pixel dot is moved left by 2 so it is centred on the player's scaled position.
    gg
        .fillCircle(
            (58 + (GameData.shortBuffer5[GameData.shortCounters[difficulty] + roomIndex] + targetX) / 20) + bonus - 2,
            (100 + GameData.shortBuffer6[GameData.shortCounters[difficulty] + roomIndex]) + musicCounter, 4, 4, 0, 360);
  }

  private void drawWorld(ImageRenderer g) {

    // One-shot flash: fills the whole screen and skips the rest of the frame. A fadeColor other
    // than 1 or 16777215 keeps whatever colour is already set.
    if (needsFadeOut) {
      needsFadeOut = false;
      switch (fadeColor) {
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
    if (alerted) {
      if (blinkIndex != frameCounter) {
        g.setColor(0xe5e5ff);
      } else {
        g.setColor(0xffffff);
      }
    } else {
      g.setColor(464145);
    }
    g.fillRect(0, 0, 240, 320);
    if (alerted) {
      drawMap(g);
    } else {
      if (difficulty == 2) {
        drawStripes(g, (byte) 2);
      } else {
        drawStripes(g, (byte) 1);
      }
      drawMap(g);
      g.resetClip();
      g.setColorRgb(0, 0, 0);
      // Shadows under the player and the enemies
      if (actionType == 6 || actionType == 5) {
        g.fillCircle(buttonRects[0] - baseOffset + (facingLeft2 ? -buttonRects[2] : 0), buttonRects[1], buttonRects[2] << 1, buttonRects[3], 0, 360);
      } else {
        g.fillCircle(buttonRects[0] - baseOffset, buttonRects[1], buttonRects[2], buttonRects[3], 0, 360);
      }
      for (int i = 0; i < GameData.byteTable2[roomIndex + 1] - GameData.byteTable2[roomIndex]; i++) {
        // Type 5 entries cast no shadow.
        if (GameData.byteTable3[GameData.byteTable2[roomIndex] + i] == 5) {
          continue;
        }
        if (difficulty == 1 && !hitFlags[i]) {
          g.fillCircle(GameData.intBuffer3[GameData.byteTable2[roomIndex] + i] - SpriteData.animWidths[3] / 2 - baseOffset + (facingLeft[i] ? -26 : 0), GameData.intBuffer4[GameData.byteTable2[roomIndex] + i] - 12, 110, buttonRects[3], 0, 360);
        } else {
          g.fillCircle(GameData.intBuffer3[GameData.byteTable2[roomIndex] + i] - SpriteData.animWidths[3] / 2 - baseOffset + (facingLeft[i] ? 18 : 2), GameData.intBuffer4[GameData.byteTable2[roomIndex] + i] - 6, 70, buttonRects[3], 0, 360);
        }
      }
      if (difficulty == 2 && roomIndex == 5 && alarmLevel > 0) {
        g.fillCircle(cursorX - 15 - baseOffset, cursorY - 7, buttonRects[2], buttonRects[3], 0, 360);
      }
      // The item's shadow appears only after itemThreshold.
      if (activeItem != -1 && frameCounter > itemThreshold) {
        g.resetClip();
        g.setColor(0xffffff);
        g.fillCircle(exitY - introTime / 2 - baseOffset, exitFrame - itemHeight / 2, introTime, itemHeight, 0, 360);
      }
    }
    // Draw order: enemies below frameCount, then the player, then the item, then the alarm figure
    for (int vvv = 0; vvv < frameCount + 2 + 1; vvv++) {
      if (buttonIds[vvv] < frameCount) {
        if (buttonIds[vvv] == -1) {
          break;
        }
        int uu = buttonIds[vvv];
        int count = (SpriteData.animFrameStarts[1] - SpriteData.animFrameStarts[0]);
        if (difficulty == 1) {
          // On floor 2 a hit enemy plays animation 0 until its last frame and only then switches
          // to its normal sprite. Enemies of type 4 or 5 are never drawn in animation 0.
          if (hitFlags[uu]) {
            if (animFrames[uu] == count - 1) {
              drawEntity(g, buttonIds[vvv]);
            } else if (GameData.byteTable3[GameData.byteTable2[roomIndex] + uu] != 5 && GameData.byteTable3[GameData.byteTable2[roomIndex] + uu] != 4) {
              SpriteData.drawAnimationFrame(g, 0, animFrames[uu], GameData.intBuffer3[GameData.byteTable2[roomIndex] + uu] - baseOffset, GameData.intBuffer4[GameData.byteTable2[roomIndex] + uu], facingLeft[uu] ? 0 : 1, false);
            }
          } else if (GameData.byteTable3[GameData.byteTable2[roomIndex] + uu] != 5 && GameData.byteTable3[GameData.byteTable2[roomIndex] + uu] != 4) {
            SpriteData.drawAnimationFrame(g, 0, animFrames[uu], GameData.intBuffer3[GameData.byteTable2[roomIndex] + uu] - baseOffset, GameData.intBuffer4[GameData.byteTable2[roomIndex] + uu], facingLeft[uu] ? 0 : 1, false);
          }
        } else {
          drawEntity(g, buttonIds[vvv]);
        }
      } else if (buttonIds[vvv] == frameCount) {
        drawPlayer(g, false);
        if (panelState != -1) {
          g.drawImage(hintIndex, comboCount - SpriteData.imageWidths[hintIndex] / 2, bestCombo - SpriteData.imageHeights[hintIndex] / 2);
        }
      } else if (buttonIds[vvv] == frameCount + 1) {
        if (activeItem != -1 && frameCounter >= activeItem && endReached) {
          switch (alarmPhase) {
          case 5:
            SpriteData.drawAnimation(g, 7, exitY - baseOffset, exitFrame, 0, false);
            break;
          case 6:
            SpriteData.drawAnimation(g, 8, exitY - baseOffset, exitFrame, 0, false);
            break;
          case 7:
            SpriteData.clipRect[0] = exitY - baseOffset - SpriteData.animOffsetX[9];
            SpriteData.clipRect[1] = exitFrame - SpriteData.animOffsetY[9];
            SpriteData.clipRect[2] = SpriteData.animWidths[9];
            SpriteData.clipRect[3] = SpriteData.animHeights[9] / 5 + 2;
            SpriteData.drawAnimation(g, 9, exitY - baseOffset, exitFrame, 0, true);
            g.resetClip();
            break;
          }
        }
      } else if (difficulty == 2 && roomIndex == 5 && (currentMode != 6 || eventId != 13) && currentMode != 12) {
        if (allDefeated() && (abs(lastMarkerX - cursorX) <= 6)) {
          SpriteData.drawStillFrame(g, 3, 36, cursorX - baseOffset, cursorY);
        } else if (bossEngaged) {
          if (frameCounter > alarmEndTick) {
            bossEngaged = false;
          }
          if (frameCounter % 2 == 0) {
            SpriteData.drawAnimation(g, 35, cursorX - baseOffset, cursorY, isAlarmOn ? 1 : 0, false);
          }
        } else if (alarmLevel > 0) {
          SpriteData.drawAnimation(g, 35, cursorX - baseOffset, cursorY, isAlarmOn ? 1 : 0, false);
        }
      }
    }
    // Hints show only while no bar is active and deadline2 has not passed.
    if (barValue <= 0 && deadline2 >= frameCounter) {
      g.setColorRgb(100, 100, 100);
      g.fillRect(0, 0 + 5, 240, (lineHeight + 2) * hintLineCount);
      for (int hhh = 0; hhh < hintLineCount; hhh++) {
        bodyFont.drawAligned(g, 120, 0 + 6 + hhh * lineHeight, hintLines[hhh], (byte) 1);
      }
    }
    if (deadline >= frameCounter) {
      drawPhase(g);
    }
    if (barValue > 0) {
      g.resetClip();
      g.setColor(4276006);
      g.fillRect(70, 10, 100, 10);
      g.setColor(barColor);
      // barValue is drawn as pixels on a 100-pixel track.
      g.fillRect(70, 10, barValue, 10);
      bodyFont.drawAligned(g, 120, 10, caption, (byte) 1);
    }
    if (gameLost) {
      drawEffects(g);
      gameLost = false;
    }
    // This clears the bottom band so the HUD drawn after it sits on the plain colour.
    if (alerted) {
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
    // The filled part of the gauge is scaled by energy out of 100. At 50, half the image height is
    // shown.
    g.drawTransformed(33, 23, 308 - SpriteData.imageHeights[33] * energy / 100, SpriteData.imageWidths[11], SpriteData.imageHeights[11], 0,
        -(SpriteData.imageHeights[11] - SpriteData.imageHeights[11] * energy / 100), 0);
    bodyFont.drawText(g, 6, 295, "АННА");
    drawHud(g);
    // This draw routine also starts actions. A byte of 33 or 45 in dialogText starts action 2 or 5
    // only while the matching script slot is still -1.
    for (int b = 0; b < dialogText.length; b++) {
      if (dialogText[b] == 33 && script[2] == -1) {
        startAction((byte) 2);
      } else if (dialogText[b] == 45 && script[5] == -1) {
        startAction((byte) 5);
      }
    }
  }

  private void drawEntity(ImageRenderer g, int uu) {

    switch (GameData.byteTable3[GameData.byteTable2[roomIndex] + uu]) {
    case 0:
    case 1:
      SpriteData.drawAnimationFrame(g, 3, bounds[uu], GameData.intBuffer3[GameData.byteTable2[roomIndex] + uu] - baseOffset,
          GameData.intBuffer4[GameData.byteTable2[roomIndex] + uu], facingLeft[uu] ? 0 : 1, false);
      break;
    case 2:
      SpriteData.drawAnimationFrame(g, 1, bounds[uu], GameData.intBuffer3[GameData.byteTable2[roomIndex] + uu] - baseOffset,
          GameData.intBuffer4[GameData.byteTable2[roomIndex] + uu], facingLeft[uu] ? 0 : 1, false);
      break;
    case 3:
      SpriteData.drawAnimationFrame(g, 2, bounds[uu], GameData.intBuffer3[GameData.byteTable2[roomIndex] + uu] - baseOffset,
          GameData.intBuffer4[GameData.byteTable2[roomIndex] + uu], facingLeft[uu] ? 0 : 1, false);
      break;
    case 4:
      // Blinks every other frame
      if (frameCounter % 2 == 1) {
        SpriteData.drawAnimationFrame(g, 3, 0, GameData.intBuffer3[GameData.byteTable2[roomIndex] + uu] - baseOffset,
            GameData.intBuffer4[GameData.byteTable2[roomIndex] + uu], facingLeft[uu] ? 0 : 1, false);
      }
      break;
    }
  }

  private void drawPlayer(ImageRenderer g, boolean b) {

    // With b set, everything is drawn 5 pixels right and 5 pixels up.
    int inc = b ? 5 : 0;
    int x = targetX - baseOffset + inc;
    int y = targetY - inc;
    switch (actionType) {
    case 0:
    case 1:
    case 2:
      // While idleUntil lies ahead the player blinks
      if (!(idleUntil < frameCounter || (idleUntil >= frameCounter && frameCounter % 2 == 0)))
        break;
      SpriteData.drawAnimation(g, 4, x, y, facingLeft2 ? 1 : 0, b);
      if (dropTimer == -1) {
        // The frame alternates every 6 ticks. When gridX equals targetX, 2 is added to select the
        // second pair.
        SpriteData.drawAnimationFrame(g, 10, abs(animTick / 6 % 2 + (gridX != targetX ? 0 : 2)),
            markerX - baseOffset + (b ? 5 : 0), attempts + (b ? -5 : 0), facingLeft2 ? 1 : 0, b);
      } else {
        if (b) {
          // The shifted companion is drawn only when its x lies strictly inside the clip
          // rectangle's horizontal span.
          if (!(markerX - baseOffset + 5 > (SpriteData.clipRect[0])
              && markerX - baseOffset + 5 < (SpriteData.clipRect[0] + SpriteData.clipRect[2])))
            break;
        }
        SpriteData.drawAnimationFrame(g, 11, abs(SpriteData.currentFrames[11] + (facingLeft2 ? -7 : 0)),
            markerX - baseOffset + (b ? 5 : 0), attempts + (b ? -5 : 0), facingLeft2 ? 1 : 0, b);
      }
      break;
    case 3:
    case 4:
      SpriteData.drawAnimation(g, 5, x, y, facingLeft2 ? 1 : 0, b);
      break;
    case 5:
      SpriteData.drawAnimation(g, 6, x, y, facingLeft2 ? 1 : 0, b);
      break;
    }
  }

  private void updateTick() {

    // Transition timeline, counted from cursorY3: up to 10 frames wipe in, then the walk, then 10
    // frames of wipe out. drawTransition uses the same boundaries, so any change to them must be
    // made in both methods.
    int elapsed = (frameCounter - cursorY3);
    // Every tick clears deadline first, so only the tick that ends the transition leaves it set,
    // 60 frames ahead, for drawPhase in drawWorld.
    deadline = -1;
    if (elapsed <= 10) {
      return;
    }
    // With maxLives 5 this walk phase lasts 240 / 5 = 48 frames (elapsed 11 to 58). gridSize moves
    // maxLives pixels per frame, so the figure crosses 48 * 5 = 240 pixels, the full screen width.
    if (elapsed <= 10 + 240 / maxLives) {
      SpriteData.advanceAnimation(4, false);
      gridSize += (doorIndex >= difficulty) ? -maxLives : maxLives;
      // Past x 70 the figure is on the stairs and climbs or descends 3 pixels per frame. The
      // direction matches the 28-pixel rise per step drawn in drawTransition.
      if (gridSize > 70) {
        gridStep += (doorIndex >= difficulty) ? 3 : -3;
        return;
      }
    } else if (elapsed > 10 + 240 / maxLives + 10) {
      // On the last floor's first room the transition ends in state 13 with a message instead of
      // returning to state 1.
      if (difficulty == 2 && roomIndex == 0) {
        showMessage(
            "Анна, \" Это - последний этаж. Я больше не могу тратить свое время впустую!\"",
            29);
        changeState((byte) 13);
        exiting = true;
        busy = true;
        return;
      }
      deadline = frameCounter + 60;
      changeState((byte) 1);
    }
  }

  private void drawTransition(ImageRenderer g) {

    g.setColor(-16380657);
    int elapsed = (frameCounter - cursorY3);
    if (elapsed <= 10) {
      // 33 bands 10 pixels apart cover all 320 rows. Each band grows one row per frame, so at
      // elapsed 10 the screen is fully covered.
      for (int r = 0; r < 33; r++) {
        g.fillRect(0, r * 10, 240, elapsed);
      }
      return;
    }
    if (elapsed <= 10 + 240 / maxLives) {
      g.fillRect(0, 0, 240, 320);
      if (doorIndex == 0 && difficulty == 1 || doorIndex == 1 && difficulty == 0) {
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
      SpriteData.drawAnimation(g, 4, gridSize, gridStep, (doorIndex >= difficulty) ? 1 : 0, false);

      SpriteData.drawAnimation(g, 10, gridSize + ((doorIndex >= difficulty) ? -20 : 20), gridStep - 68,
          (doorIndex >= difficulty) ? 1 : 0, false);

      // Staircase steps
      for (int ll = 60 + SpriteData.animWidths[32], kk = 220; ll < 240 + SpriteData.animWidths[32]; ll += SpriteData.animWidths[32], kk -= 28) {
        g.fillRect(ll - SpriteData.animWidths[32], kk, SpriteData.animWidths[32], 320 - kk);
        SpriteData.drawAnimation(g, 32, ll, kk, 1, false);
      }
      return;
    }
    drawWorld(g);
    g.setColor(464145);

    for (int b = 0; b < 33; b++) {
      // Band height is 68 - elapsed with maxLives 5. It shrinks from 9 at elapsed 59 to 0 at 68,
      // mirroring the opening wipe.
      g.fillRect(0, b * 10, 240, 20 + 240 / maxLives - elapsed);
    }
  }

  private void drawConfirmScreen(ImageRenderer g) {
    g.setColor(464145);
    g.fillRect(0, 0, 240, 320);
    iconFont.drawAligned(g, 120, 100, "G", (byte) 1);
    SpriteData.drawAnimation(g, 18, 120, 135, 0, false);
    g.drawImage(102, 65, 120);
    g.drawImage(102, 178, 70);

    String[] items = { "Продолжить", "В главное меню" };

    for (int i = 0, len = items.length; i < len; i++) {
      bodyFont.drawAligned(g, 120, 185 + (lineHeight - 1) * i, items[i], (byte) 1);
    }
    // Arrows flank the selected entry, the left one mirrored. idleCounter must be 0 or 1.
    g.drawImage(7, 120 + bodyFont.stringWidth(items[idleCounter]) / 2 + 5,
        187 + idleCounter * (lineHeight - 1));
    g.drawAndRestoreClip(7, 120 - bodyFont.stringWidth(items[idleCounter]) / 2 - 5 - SpriteData.imageWidths[7],
        187 + idleCounter * (lineHeight - 1), 1);
    String left = "Назад";
    String right = "Подтвердить";
    bodyFont.drawText(g, 2, 320 - bodyFont.baseOffset - 1, right);
    bodyFont.drawAligned(g, 238, 320 - bodyFont.baseOffset - 1, left, (byte) 2);
  }

}
