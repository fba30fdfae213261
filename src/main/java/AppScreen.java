/**
 * Runs the front-end scenes: the sound prompt, splash, title, main menu, settings, instructions,
 * about, the confirm-new-game box and the loading bar, switching on host.getSceneIndex() in every
 * callback. onShow fills menuItems for the scene just entered, which can be menu labels, one sound
 * toggle label or wrapped text lines. tick advances timers and some scene changes, draw renders
 * from menuItems and selectedIndex, and onKeyPressed moves the selection or calls host.setScreen.
 * All scenes share menuItems and selectedIndex, so the paths that leave a scrolling or settings
 * scene reset selectedIndex to 0. Auto-repeat works only on scenes 8 and 9: onKeyPressed stores
 * the key with a 5-tick delay, tick counts it down and calls onKeyPressed again, and onKeyReleased
 * stops it.
 */
public final class AppScreen implements Screen {
    /**
     * Supplies the scene index, the shared mode value, the renderer, the app properties, setScreen
     * and stop.
     */
    private ScreenManager host;
    private BitmapFont font;
    /**
     * Static, and reassigned from GameScreen.titleFont by each constructor; it draws the large
     * heading letters on scenes 4, 5, 8 and 9.
     */
    private static BitmapFont titleFont;
    /**
     * On scene 1 it counts up until the splash ends. On scene 2 it cycles 0 to 9, and the prompt
     * shows while it is 6 or less, so 7 of every 10 ticks.
     */
    private int animTick = 0;
    /**
     * Holds the menu labels on scene 3, one sound toggle label on scenes 4 and 5, and wrapped text
     * lines on scenes 8, 9 and 12.
     */
    private String[] menuItems;
    /**
     * The current menu item on scene 3, the toggle row on scenes 4 and 5, and the first visible
     * text line on scenes 8 and 9.
     */
    private int selectedIndex;
    // Key held for auto-repeat, -9999 when none
    private int pendingKey;
    /**
     * Ticks left before tick repeats pendingKey.
     */
    private int keyTimer;
    /**
     * Never reset, so delays are measured as frameCount plus an offset and swing phases come from
     * frameCount modulo a period.
     */
    private int frameCount = 0;
    private final int linesPerPage;

    public AppScreen(ScreenManager host) {
        this.host = host;
        this.font = GameScreen.bodyFont;
        titleFont = GameScreen.titleFont;
        SpriteData.load();
        // Number of text rows that fit in the 95-pixel text area. For example, a cellHeight of 12
        // gives 7 rows. The scrolling screens draw one row fewer than this.
        this.linesPerPage = 95 / this.font.cellHeight;
    }

    /**
     * Scenes with no case here keep their old menuItems and selectedIndex.
     */
    public final void onShow() {
        switch (this.host.getSceneIndex()) {
            case 2:
                // The title scene keeps its state, so animTick keeps cycling for the blinking
                // prompt.
                return;
            case 3:
                // Builds one of four menus. Mode 1 puts "Продолжить игру" first (6 or 5 items),
                // and exactly one "DT2_" record adds "Загрузить игру" (6 or 4 items).
                // selectedIndex is not reset here.
                if (this.host.mode == 1) {
                    if (RecordStoreHelper.getRecordCount("DT2_") == 1) {
                        this.menuItems = new String[]{"Продолжить игру", "Новая игра", "Загрузить игру", "Настройки", "Инструкции", "Об игре"};
                        return;
                    }
                    this.menuItems = new String[]{"Продолжить игру", "Новая игра", "Настройки", "Инструкции", "Об игре"};
                    return;
                } else if (RecordStoreHelper.getRecordCount("DT2_") == 1) {
                    this.menuItems = new String[]{"Новая игра", "Загрузить игру", "Настройки", "Инструкции", "Об игре"};
                    return;
                } else {
                    this.menuItems = new String[]{"Новая игра", "Настройки", "Инструкции", "Об игре"};
                    return;
                }
            case 4:
            case 5:
                this.selectedIndex = 0;
                // A one-entry list whose text, " Вкл" or " Выкл", mirrors the current sound state.
                // Key presses edit only this text, and SoundManager changes only when key -7
                // commits it.
                this.menuItems = new String[1];
                this.menuItems[0] = "";
                if (SoundManager.isSoundEnabled()) {
                    this.menuItems[0] = new StringBuffer().append(this.menuItems[0]).append(" Вкл").toString();
                    return;
                }
                this.menuItems[0] = new StringBuffer().append(this.menuItems[0]).append(" Выкл").toString();
                return;
            case 8:
                // Wraps to 128 minus image 6's width plus 2 pixels; if image 6 were 20 pixels wide
                // the lines would be 110 pixels. selectedIndex 0 starts the view at the first
                // line.
                this.menuItems = this.font.wrapText("Выбирайтесь из особняка и боритесь со злом. Найдите все ключи и предметы, чтобы  разобраться в чем дело, и вернуть Анне потерянную память.\n\n2/Вверх: Двигаться вверх,\n8/ Вниз: Двигаться вниз\n4/Влево: Двигаться влево\n6/ Вправо: Двигаться вправо\n5/Огонь: Освободиться от нападения / Поиск\n\n*: Предыдущий предмет\n#: Следующий предмет\n0: Использовать предмет / Использовать ловушку\n\nЛевая софт клавиша: Назад в главную меню\nПравая софт клавиша: Пауза".toCharArray(), 128 - SpriteData.imageWidths[6] + 2);
                this.selectedIndex = 0;
                return;
            case 9:
                this.selectedIndex = 0;
                StringBuffer aboutText = new StringBuffer();
                aboutText.append(new StringBuffer().append("bluepeak\nDeath Trap 2:\nThe Unlocked Code").append("\n").toString());
                String version = this.host.getAppProperty("MIDlet-Version");
                // The version line is shown only when MIDlet-Version is non-blank and its second
                // character is '.'. "1.0" gives "Версия: 1.0", while null or "10.1" gives an empty
                // line.
                aboutText.append(new StringBuffer().append("\n").append((version == null || version.trim().equals("") || version.length() < 2 || version.charAt(1) != '.') ? "" : new StringBuffer().append("Версия: ").append(version).toString()).append("\n").toString());
                aboutText.append("Перевод: Petrov.\nРедактирование перевода, графика, шрифт: Sokolov\nОтдельное спасибо за помощь Volkov{у.\nOrion TEAM\n\nProgram by bluepeak.\n(c) bluepeak 2007.\nAll Rights Reserved.\nhttp://corp.bluepeak.example");
                this.menuItems = this.font.wrapText(aboutText.toString().toCharArray(), 128 - SpriteData.imageWidths[6] + 2);
                return;
            case 12:
                // Wrapped to 116 pixels so the lines fit inside the 180-pixel box that draw
                // centres on x 120.
                this.menuItems = this.font.wrapText("Текущие данные игры будут потеряны!\nВы уверены?".toCharArray(), 116);
                break;
            case 13:
                // Zero sends tick on scene 13 into the timed progress branch.
                this.loadedImages = 0;
                return;
            default:
                break;
        }
    }

    public final void onHide() {
        // Leaving any scene drops the renderer's loaded images.
        this.host.getRenderer().clearImages();
    }

    public final void onPause() {
        // All sound is stopped while the app is paused.
        SoundManager.stopAll();
    }

    /**
     * Counts every frame on every screen. The rope swing in drawBackdrop and the delayed music
     * restart both read this counter.
     */
    public final void tick() {
        this.frameCount++;
        switch (this.host.getSceneIndex()) {
            case 1:
                this.animTick++;
                if (this.animTick > 20) {
                    // animTick starts at 0 and goes up one per tick, so the splash lasts 21 ticks
                    // before loading scene 13.
                    this.host.setScreen((byte) 13);
                    return;
                }
                return;
            case 2:
                this.animTick++;
                this.animTick %= 10;
                return;
            case 3:
                // Equality, not >=, so the music restarts only if scene 3 is ticking on exactly
                // the frame resumeFrame names.
                if (this.soundWaiting && this.frameCount == this.resumeFrame) {
                    this.soundWaiting = false;
                    SoundManager.play(0, false);
                    return;
                }
                return;
            case 8:
            case 9:
                // Only these two scenes fall through to the auto-repeat code below; every other
                // case returns first.
                break;
            case 13:
                if (this.loadedImages != 0) {
                    long currentTimeMillis = System.currentTimeMillis();
                    ImageRenderer imageRenderer = this.host.getRenderer();
                    while (System.currentTimeMillis() - currentTimeMillis < 100 && this.loadedImages < 0) {
                        int i;
                        for (i = this.loadedImages; i < this.loadedImages + 5 && i < 0; i++) {
                            imageRenderer.loadImage(i);
                        }
                        this.loadedImages = i;
                    }
                    this.loadPercent = (this.loadedImages * 100) / 0;
                    return;
                }
                // With nothing to load, loadPercent rises one per tick. The bar fills at 100 and
                // "completed" shows until the value passes 110, about 111 ticks from 0; then the
                // title scene starts with music 0.
                this.loadPercent++;
                if (this.loadPercent > 110) {
                    this.host.setScreen((byte) 2);
                    SoundManager.play(0, false);
                    return;
                }
                return;
            default:
                return;
        }
        // Repeat the held key once its delay runs out
        if (this.pendingKey != -9999 && this.keyTimer > 0) {
            this.keyTimer--;
            if (this.keyTimer == 0) {
                // onKeyPressed sets keyTimer back to 5, so a held key acts once on the press and
                // then again every 5 ticks.
                onKeyPressed(this.pendingKey);
            }
        }
    }

    /**
     * Every scene first gets the full 240 by 320 screen filled with the background colour; x 120
     * is the horizontal centre used below.
     */
    public final void draw(ImageRenderer renderer) {
        renderer.setColor(464145);
        renderer.fillRect(0, 0, 240, 320);
        switch (this.host.getSceneIndex()) {
            case 0:
                renderer.setColor(464145);
                renderer.fillRect(0, 0, 240, 320);
                // Vertical centring: a cellHeight of 12 gives y = (320 - 12) >> 1 = 154.
                this.font.drawAligned(renderer, 120, (320 - this.font.cellHeight) >> 1, "Включить звук?", (byte) 1);
                drawSoftKeys(renderer, "Да", "Нет");
                return;
            case 1:
                renderer.setColorRgb(255, 255, 255);
                renderer.fillRect(0, 0, 240, 320);
                // Image 0 is centred on a white screen using its own width and height.
                renderer.drawImage(0, (240 - renderer.getImageWidth(0)) >> 1, (320 - renderer.getImageHeight(0)) >> 1);
                return;
            case 2:
                renderer.drawImage(1, 0, 0);
                if (this.animTick <= 6) {
                    this.font.drawAligned(renderer, 120, 240, "Нажмите любую клавишу", (byte) 1);
                    return;
                }
                return;
            case 3:
                renderer.drawImage(1, 0, 0);
                // Only the selected label is drawn. Image 4 above it means there is an item before
                // it, and image 5 below means there is one after.
                this.font.drawAligned(renderer, 120, 260, this.menuItems[this.selectedIndex], (byte) 1);
                if (this.selectedIndex != 0) {
                    renderer.drawImage(4, 120 - (SpriteData.imageWidths[4] / 2), 254 - SpriteData.imageHeights[4]);
                }
                if (this.selectedIndex != this.menuItems.length - 1) {
                    renderer.drawImage(5, 120 - (SpriteData.imageWidths[5] / 2), (260 + this.font.cellHeight) + 6);
                }
                drawSoftKeys(renderer, "Выбрать", "Выход");
                return;
            case 4:
            case 5:
                drawBackdrop(renderer, true);
                titleFont.drawAligned(renderer, 120, 30, "S", (byte) 1);
                this.font.drawText(renderer, 58, 100, "Звук");
                for (int index = 0; index < this.menuItems.length; index++) {
                    // Labels are right-aligned to end 2 pixels left of image 7, whose left edge is
                    // at 182 minus its width. Rows are 40 pixels apart from y 100, and image 7
                    // marks the selected row.
                    this.font.drawText(renderer, (182 - SpriteData.imageWidths[7]) - 2 - this.font.stringWidth(this.menuItems[index]), 100 + (index * 40), this.menuItems[index]);
                }
                renderer.drawImage(7, 182 - SpriteData.imageWidths[7], 100 + (this.selectedIndex * 40));
                drawSoftKeys(renderer, "Выбрать", "Подтвердить");
                return;
            case 8:
                drawBackdrop(renderer, true);
                // "IT" is centred as a pair, then drawn as two letters with alignment 0, the T
                // shifted right by the width of 'I'.
                titleFont.drawAligned(renderer, (240 - titleFont.stringWidth("IT")) >> 1, 30, "I", (byte) 0);
                titleFont.drawAligned(renderer, ((240 - titleFont.stringWidth("IT")) >> 1) + titleFont.charWidth('I'), 30, "T", (byte) 0);
                renderer.setColor(464145);
                int line = this.selectedIndex;
                int row = 0;
                // Shows at most linesPerPage - 1 rows starting at selectedIndex. With linesPerPage
                // 7 that is 6 rows at y 100, 112, 124 and so on for a cellHeight of 12.
                for (; line < this.menuItems.length && row < this.linesPerPage - 1; line++, row++) {
                    this.font.drawText(renderer, 58, 100 + (row * this.font.cellHeight), this.menuItems[line]);
                }
                if (this.selectedIndex != 0) {
                    renderer.drawImage(4, 184 - SpriteData.imageWidths[4], 100 - SpriteData.imageHeights[4]);
                }
                if (this.selectedIndex != (this.menuItems.length - this.linesPerPage) + 1) {
                    renderer.drawImage(5, 184 - SpriteData.imageWidths[5], (195 - this.font.cellHeight) - 5);
                }
                drawSoftKeys(renderer, null, "Назад");
                return;
            case 9:
                drawBackdrop(renderer, true);
                titleFont.drawAligned(renderer, 120, 30, "A", (byte) 1);
                renderer.setColor(464145);
                int aboutLine = this.selectedIndex;
                int aboutRow = 0;
                // Same paging and arrows as the instructions scene, over the about text.
                for (; aboutLine < this.menuItems.length && aboutRow < this.linesPerPage - 1; aboutLine++, aboutRow++) {
                    this.font.drawText(renderer, 58, 100 + (aboutRow * this.font.cellHeight), this.menuItems[aboutLine]);
                }
                if (this.selectedIndex != 0) {
                    renderer.drawImage(4, 184 - SpriteData.imageWidths[4], 100 - SpriteData.imageHeights[4]);
                }
                if (this.selectedIndex != (this.menuItems.length - this.linesPerPage) + 1) {
                    renderer.drawImage(5, 184 - SpriteData.imageWidths[5], (195 - this.font.cellHeight) - 5);
                }
                drawSoftKeys(renderer, null, "Назад");
                return;
            case 12:
                renderer.drawImage(1, 0, 0);
                renderer.setColor(464145);
                // A 180 by 150 box at (30, 80) with the wrapped question spaced cellHeight - 1
                // apart. "Да" and "Нет" sit at its bottom corners to match the -6 and -7 keys.
                renderer.fillRect(30, 80, 180, 150);
                renderer.setColor(4276006);
                renderer.drawRect(30, 80, 180, 150);
                for (int lineIndex = 0; lineIndex < this.menuItems.length; lineIndex++) {
                    this.font.drawAligned(renderer, 120, 90 + ((this.font.cellHeight - 1) * lineIndex), this.menuItems[lineIndex], (byte) 1);
                }
                this.font.drawAligned(renderer, 32, 230 - this.font.cellHeight, "Да", (byte) 0);
                this.font.drawAligned(renderer, 208, 230 - this.font.cellHeight, "Нет", (byte) 2);
                return;
            case 13:
                drawBackdrop(renderer, false);
                renderer.setColor(4276006);
                renderer.drawRect(70, 160, 100, 10);
                // The bar is ten 1-pixel rows from y 160, each row a shade stepped by adding a
                // fixed value. Its width is loadPercent pixels inside the 100-pixel frame, so one
                // pixel per percent; from 100 on, a full bar and the "completed" text are drawn.
                if (this.loadPercent < 100) {
                    int y = 160;
                    int color = 4276006;
                    while (y < 170) {
                        renderer.setColor(color);
                        renderer.fillRect(70, y, this.loadPercent, 1);
                        y++;
                        color += 394758;
                    }
                    this.font.drawAligned(renderer, 120, (320 - this.font.cellHeight) >> 1, "Загрузка...", (byte) 1);
                } else {
                    int y = 160;
                    int color = 4276006;
                    while (y < 170) {
                        renderer.setColor(color);
                        renderer.fillRect(70, y, 100, 1);
                        y++;
                        color += 394758;
                    }
                    this.font.drawAligned(renderer, 120, (320 - this.font.cellHeight) >> 1, "Загрузка... Завершена", (byte) 1);
                    return;
                }
                break;
        }
    }

    /**
     * Draws the shared backdrop: a row of image 14 tiles, corner images 12 and 13 at y 226,
     * animation 14 at the bottom centre, an optional title plate, and four swinging ropes.
     */
    private void drawBackdrop(ImageRenderer renderer, boolean withTitlePlate) {
        int yShift;
        renderer.setColor(464145);
        renderer.fillRect(0, 0, 240, 320);
        int i = 1;
        for (int x = 30; x < 210; x += SpriteData.imageWidths[14] + 1) {
            // Tiles alternate 2 pixels down and 2 pixels up, starting with down, and step by the
            // tile width plus 1 from x 30 while x stays below 210.
            yShift = i != 0 ? 2 : -2;
            renderer.drawImage(14, x, 231 + yShift);
            i = i == 0 ? 1 : 0;
        }
        renderer.drawImage(12, 0, 226);
        renderer.drawImage(13, 240 - SpriteData.imageWidths[13], 226);
        SpriteData.drawAnimation(renderer, 14, 120, 266, 0, false);
        if (withTitlePlate) {
            SpriteData.drawAnimation(renderer, 18, 120, 70, 0, false);
        }
        int[] ropeXs = {25, 219, 40, 200};
        int[] ropeEndYs = {134, 185, 85, 96};
        int[] swingPeriods = {30, 50, 20, 10};
        byte[] drawModes = {1, 1, 0, 0};
        renderer.setColor(4276006);
        // Each pendulum swings around its anchor. For a period of 30, time runs 0 to 29 and offset
        // rises 0 to 15, then falls back to 1. Subtracting a quarter period (7) gives a sideways shift
        // from -7 to +8 pixels.
        for (int n = 0; n < ropeXs.length; n++) {
            // Swing back and forth around the anchor point
            int time = frameCount % swingPeriods[n];
            int offset = time >= (swingPeriods[n] >> 1) ? swingPeriods[n] - time : time;
            int toX = ropeXs[n] + offset - (swingPeriods[n] >> 2);
            // Each rope runs from the top edge at its anchor to the swung end, where animation 31
            // hangs.
            renderer.drawLine(ropeXs[n], 0, toX, ropeEndYs[n]);
            SpriteData.drawAnimation(renderer, 31, toX, ropeEndYs[n], drawModes[n], false);
        }
    }

    /**
     * The left label goes at x 2 with image 7 just after it and is skipped when null. The right
     * label is right-anchored at x 238 with image 7 to its left, and every caller passes one.
     */
    private void drawSoftKeys(ImageRenderer renderer, String left, String right) {
        if (left != null) {
            this.font.drawText(renderer, 2, (320 - this.font.cellHeight) - 1, left);
            renderer.drawImage(7, 2 + this.font.stringWidth(left) + 2, 320 - this.font.cellHeight);
        }
        this.font.drawAligned(renderer, 238, 320 - this.font.cellHeight - 1, right, (byte) 2);
        renderer.drawAndRestoreClip(7, 238 - this.font.stringWidth(right) - SpriteData.imageWidths[7] - 2, 320 - this.font.cellHeight, 1);
    }

    public final void onKeyReleased(int key) {
        // Any release clears the repeat, whichever key was held.
        this.pendingKey = -9999;
    }

    public final void onKeyPressed(int key) {
        // Every press restarts the repeat delay, including the repeats that tick fires itself.
        this.pendingKey = key;
        this.keyTimer = 5;
        switch (this.host.getSceneIndex()) {
            case 0:
                switch (key) {
                    // -7 is the right key, labelled "Нет", and turns sound off; -6 is the left
                    // key, "Да", and turns it on. Both then go to splash scene 1, and other keys
                    // are ignored.
                    case -7:
                        SoundManager.stopAll();
                        SoundManager.setSoundEnabled(false);
                        this.host.setScreen((byte) 1);
                        return;
                    case -6:
                        SoundManager.stopAll();
                        SoundManager.setSoundEnabled(true);
                        this.host.setScreen((byte) 1);
                        return;
                    default:
                        return;
                }
            case 1:
                return;
            case 2:
                // Any key leaves the title scene for the main menu.
                this.host.setScreen((byte) 3);
                return;
            case 3:
                switch (key) {
                    // On the main menu, the right soft key calls host.stop, which ends the game loop.
                    case -7:
                        SoundManager.stopAll();
                        this.host.stop();
                        return;
                    case -6:
                    case -5:
                    case 53:
                        // Items are matched by label, so these strings must equal the ones onShow
                        // builds; -5 and 53, the code of '5', also select.
                        String str = this.menuItems[this.selectedIndex];
                        if (str.equals("Продолжить игру")) {
                            this.host.mode = 2;
                            SoundManager.stopAll();
                            this.host.setScreen((byte) 11);
                        } else if (str.equals("Новая игра")) {
                            this.loadSaved = false;
                            this.selectedIndex = 0;
                            // A "Продолжить игру" first item means a game is in progress, so new
                            // or load first asks on scene 12, with loadSaved recording which was
                            // chosen. Otherwise it starts scene 11 directly with mode 0 for new or
                            // 3 for load.
                            if (this.menuItems[0].equals("Продолжить игру")) {
                                this.host.setScreen((byte) 12);
                            } else {
                                SoundManager.stopAll();
                                this.host.mode = 0;
                                this.host.setScreen((byte) 11);
                            }
                        } else if (str.equals("Загрузить игру")) {
                            this.loadSaved = true;
                            if (this.menuItems[0].equals("Продолжить игру")) {
                                this.host.setScreen((byte) 12);
                            } else {
                                SoundManager.stopAll();
                                this.host.mode = 3;
                                this.host.setScreen((byte) 11);
                                this.selectedIndex = 0;
                            }
                        } else if (str.equals("Настройки")) {
                            this.host.setScreen((byte) 4);
                        } else if (str.equals("Инструкции")) {
                            this.host.setScreen((byte) 8);
                        } else if (str.equals("Об игре")) {
                            this.host.setScreen((byte) 9);
                        }
                        return;
                    case -2:
                    case 56:
                        // Down is -2 or 56, the code of '8'; up is -1 or 50, the code of '2'. Both
                        // stop at the list ends without wrapping.
                        if (this.selectedIndex < this.menuItems.length - 1) {
                            this.selectedIndex++;
                            return;
                        }
                        return;
                    case -1:
                    case 50:
                        if (this.selectedIndex > 0) {
                            this.selectedIndex--;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 4:
            case 5:
                switch (key) {
                    case -7:
                        // Commits the toggle text to SoundManager, changing it only if the two
                        // differ. Scene 4 then returns to the menu and scene 5 returns to scene
                        // 11.
                        boolean soundEnabled = SoundManager.isSoundEnabled();
                        if (!soundEnabled && this.menuItems[0].endsWith(" Вкл")) {
                            SoundManager.setSoundEnabled(true);
                        } else if (soundEnabled && this.menuItems[0].endsWith(" Выкл")) {
                            SoundManager.setSoundEnabled(false);
                        }
                        switch (this.host.getSceneIndex()) {
                            case 4:
                                // Sound is stopped now and restarted 15 frames later by tick on
                                // screen 3.
                                if (this.menuItems[0].endsWith(" Вкл")) {
                                    this.soundWaiting = true;
                                    this.resumeFrame = this.frameCount + 15;
                                    SoundManager.stopAll();
                                }
                                this.host.setScreen((byte) 3);
                                return;
                            case 5:
                                this.host.setScreen((byte) 11);
                                return;
                            default:
                                return;
                        }
                    case -6:
                    case -5:
                    case 53:
                        // Selecting only flips the label text; nothing is applied until -7.
                        if (this.selectedIndex == 0) {
                            if (this.menuItems[0].endsWith(" Выкл")) {
                                this.menuItems[0] = " Вкл";
                                return;
                            }
                            this.menuItems[0] = " Выкл";
                            return;
                        } else if (this.selectedIndex == 1) {
                            if (this.menuItems[1].endsWith(" Выкл")) {
                                this.menuItems[1] = " Вкл";
                                SoundManager.vibrate();
                                return;
                            }
                            this.menuItems[1] = " Выкл";
                            return;
                        } else {
                            return;
                        }
                    case -2:
                    case 56:
                        if (this.selectedIndex < this.menuItems.length - 1) {
                            this.selectedIndex++;
                            return;
                        }
                        return;
                    case -1:
                    case 50:
                        if (this.selectedIndex > 0) {
                            this.selectedIndex--;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 8:
            case 9:
                // Both text scenes share paging and the back key.
                navigate(key);
                return;
            case 12:
                switch (key) {
                    // -7, "Нет", goes back to the menu. -6, "Да", starts scene 11 in mode 3 if
                    // load was chosen or mode 0 for a new game.
                    case -7:
                        this.host.setScreen((byte) 3);
                        return;
                    case -6:
                        SoundManager.stopAll();
                        if (this.loadSaved) {
                            this.host.mode = 3;
                        } else {
                            this.host.mode = 0;
                        }
                        this.host.setScreen((byte) 11);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    private void navigate(int key) {
        switch (key) {
            case -7:
                // Reset so the menu, which shares selectedIndex, opens on its first item.
                this.selectedIndex = 0;
                this.host.setScreen((byte) 3);
                return;
            case -2:
            case 56:
                // The upper bound is length - linesPerPage + 1, so the last page ends exactly on
                // the last wrapped line. It matches the arrow test in draw.
                if (this.selectedIndex < (this.menuItems.length - this.linesPerPage) + 1) {
                    this.selectedIndex++;
                }
                return;
            case -1:
            case 50:
                // Scrolling up stops at the first line.
                if (this.selectedIndex > 0) {
                    this.selectedIndex--;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Set to 0 each time scene 13 is shown; 0 selects the timed progress branch in tick.
     */
    private int loadedImages;
    /**
     * Read by draw as the bar width in pixels and compared with 100 and 110 in tick.
     */
    private int loadPercent = 0;
    /**
     * The frameCount value at which scene 3 restarts the music; only read while soundWaiting is
     * true.
     */
    private int resumeFrame;
    /**
     * Set when leaving settings with sound on and cleared once the music restarts.
     */
    private boolean soundWaiting;
    /**
     * Set by the "Новая игра" or "Загрузить игру" choice and read by scene 12 to choose mode 0 or
     * 3.
     */
    private boolean loadSaved;
}
