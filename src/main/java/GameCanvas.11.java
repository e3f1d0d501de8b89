/*
 * Draws a full-screen game view and its menus, and keeps game progress in the device record store.
 * drawTiles, drawDialog, the digit painters and drawStatusBar all paint through clip windows and
 * reset the clip to the full screen afterwards. The key handlers change the static menu fields
 * (actionIndex, cooldown, choiceIndex, count, gameState), which other code reads later.
 * saveGameState packs values into frameBuffer through writeValue and stores it as record 1 of
 * "zola"; loadGame reverses this with readValue. Text tables load lazily into menuLabels or
 * labels, and setting menuLabels to null forces the next draw to reload.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends FullCanvas implements TileData, TileBase, MapData, Runnable {

    /**
     * Compared against incoming key codes; the handlers also accept the numeric keypad codes 50,
     * 52, 54, 56 and 53 ('2', '4', '6', '8', '5') as up, left, right, down and select.
     */
    private static byte keyUp, keyLeft, keyRight, keyDown, keyFire;
    private static byte keySoftLeft, keyBack;
    /**
     * row, buttonState and baseY are shared scratch. drawTiles and spawnEffect use them as loop
     * counters, and baseY also carries results (free effect slot, drawn number width, dialog
     * cursor phase), so any call may overwrite what another left there.
     */
    private static int row, buttonState, textLineCount, baseY;
    private static int attackReach, attackHeight, areaIndex;
    private static int cellHeight, drawY, wordStart, maxLineChars;

    public static int gameState = 0;
    private static int centerX, centerY;
    public static int screenWidth;
    private static int screenHeight;
    public static int coins = 0;
    public static int timer = 0;
    private static int choiceIndex = 0;

    private static int bossFlag = 0;
    private static int count = 3;
    private static int pauseFlag = 0;
    private static int cooldown = 0;
    private static int actionIndex = 0;

    /**
     * Save buffer of 32 little-endian 16-bit slots; slot n occupies bytes 2n and 2n+1, and
     * saveGameState uses slots 3 to 30.
     */
    private static byte[] frameBuffer = new byte[64];
    /**
     * Config record layout: byte 0 choiceIndex, byte 1 count, byte 2 savedSlot.
     */
    private static byte[] keyBuffer = new byte[3];

    private static int currentMap = 0;
    private static int cellIndex = 0;
    private static int baseOffset = 0;
    private static int allEnemiesDefeated = 0;
    /**
     * drawTiles reads entry row + buttonState * 11, so each grid row takes 11 entries and two rows
     * use entries 0 to 21.
     */
    private static int[] animFrames = new int[23];
    private static int columns = 0;
    private static int cellScale = 0;
    public static int level = 0;
    private static int actionType = 0;
    private static int layoutMode = 0;
    private static int highScore = 0;
    public static int bonus = 0;
    private static int cellX, cellY;

    private static int autoMove;
    private static int blinkFlag;
    private static int itemCount;
    private static int introStep;

    private static int questIndex, entryIndex, distance;

    private static int areaIndex2 = 0, bossFlag2 = 0;
    private static int scale = 1;
    public static int dialogId = 0;
    private static int[] itemCounts2 = new int[6];
    private static ColorState dataStore;
    private static MusicPlayer soundPlayer;
    public static GamePlayer[] actors;
    private static Effect[] effects;
    private Image[] sprites;

    private Image[] iconImages;
    private Image numImage, tileImage;

    private static boolean musicEnabled;
    private static int drawX, drawY2, cursorRow;
    private String[] menuLabels;
    private Graphics graphics;
    private Image cursorImage;
    private String[] labels;

    /**
     * Substring bounds [frameCounter, frameLimit) that drawDialog advances six characters per line
     * and resets to [0, 6) after each box.
     */
    private int frameCounter = 0;
    private int frameLimit = 6;

    private boolean deferSwitch;

    private static int savedSlot = 0;

    /**
     * The first entry names the language folder in the path built by loadStrings.
     */
    private static String[] codeNames = {"CN", ""};

    private void drawTiles(Graphics g) {

        // The early return comes before the translate, so the translate at the end always has a
        // matching one here.
        if (blinkFlag == 0) {
            return;
        }
        g.translate(0, -9);

        for (buttonState = 0; buttonState < layoutMode; buttonState++) {
            for (row = 0; row < columns; row++) {
                // Each grid row sits 60 pixels above the one before it; with baseOffset 200 the
                // rows are at y 200 and 140.
                drawY = baseOffset - buttonState * 60;
                switch (animFrames[row + buttonState * 11]) {
                    case 11:
                        // Until actor 0's HP reads 52, the plain sprite is drawn and itemCount
                        // stays at 1. From then on each frame advances itemCount: frames 1 to 3
                        // draw a resource image, 4 deactivates actor 0, 5 draws a striped sprite,
                        // 6 and 7 draw nothing, 8 sets allEnemiesDefeated, and later frames draw
                        // nothing.
                        if (getActorHp(0) != 52) {
                            // X is the cell column plus 7, minus the sprite's scaled anchor
                            // offset; for row 2, cellScale 20, offsetX 3 and scale 1 that is 40 +
                            // 7 - 3 = 44.
                            drawImageFull(
                                    g, 0 + row * cellScale + 7 - TileBase.offsetX[176] * scale, drawY - TileBase.offsetY[176] * scale, sprites[176]);
                            itemCount = 1;
                            break;
                        }
                        // animation step of the pressed tile
                        switch (itemCount++) {
                            case 1:
                            case 2:
                            case 3:
                                try {
                                    // The image is created again on every frame of this step; a
                                    // failed load leaves nothing drawn, and the gc below frees the
                                    // temporary image.
                                    g.drawImage(
                                            Image.createImage("/t/map[12].png"), 0 + row * cellScale + 7 - TileBase.offsetX[176] * scale, drawY - TileBase.offsetY[176] * scale, 20);
                                } catch (Exception e) {
                                }
                                System.gc();
                                break;
                            case 4:
                                actors[0].active = 0;
                                drawImageFull(
                                        g, 0 + row * cellScale + 7 - TileBase.offsetX[176] * scale, drawY - TileBase.offsetY[176] * scale, loadBackground(176));
                                break;
                            case 5:
                                // Clips to one-pixel columns at odd offsets 1, 3, 5 and so on and
                                // redraws the whole sprite into each, so only every other column
                                // shows.
                                for (int x = 1;
                                        x < sprites[176].getWidth(); x += 2) {
                                    g.setClip(0 + row * cellScale + 7 + x - TileBase.offsetX[176] * scale, drawY - TileBase.offsetY[176] * scale, 1, sprites[176].getHeight());
                                    g.drawImage(sprites[176], 0 + row * cellScale + 7 - TileBase.offsetX[176] * scale, drawY - TileBase.offsetY[176] * scale, 20);
                                }
                                // Restores the full-screen clip, which the strip loop left as a
                                // one-pixel column.
                                g.setClip(0, 0, screenWidth, screenHeight);
                                break;
                            case 8:
                                allEnemiesDefeated = 3;
                                break;
                        }
                        break;
                }
            }
        }
        g.translate(0, 9);
    }

    private static void spawnEffect(int actor, int x, int y, int timer, int step, int extraA, int extraB, int param) {

        // Effects form a fixed pool of five; the first slot with active 0 is taken, and baseY
        // keeps its index.
        for (buttonState = 0; buttonState < 5; buttonState++) {
            if (effects[buttonState].active == 0) {
                baseY = buttonState;
                break;
            }
        }
        // buttonState reaches 5 only when no slot was free, so the effect is dropped.
        if (buttonState == 5) {
            return;
        }
        effects[baseY].active = 1;
        effects[baseY].posX = x;
        effects[baseY].posY = y;
        // Image and frame index come from the spawning actor, so the effect shows that actor's
        // current look at the given position.
        effects[baseY].imageId = actors[actor].imageId;
        effects[baseY].frame = 0;
        effects[baseY].timer = timer;
        effects[baseY].frameIndex = actors[actor].frameIndex;

        effects[baseY].step = step;

        effects[baseY].param = param;
    }

    private void setActorTarget(int actor, int targetX, int targetY, int timer) {
        actors[actor].targetX = targetX;
        actors[actor].targetY = targetY;
        actors[actor].timer = timer;
        setState(actor, targetY, 1);
    }

    private void resetActorState(int actor) {
        // While the actor's timer is positive its stored targetY is passed back to setState;
        // otherwise 0 is passed.
        if (actors[actor].timer > 0) {
            setState(actor, actors[actor].targetY, 1);
        } else {
            setState(actor, 0, 1);
        }
    }

    private static void updateActorFrame(int actor) {
        // Converts the vertical position to a grid row, e.g. posY 65 with cellScale 20 gives row 3
        // and animFrame baseFrame + 3. Rows above 10 all map to frame 22. cellScale must not be
        // zero, or the division throws ArithmeticException.
        baseY = actors[actor].posY / cellScale;
        if (baseY > 10) {
            actors[actor].animFrame = 22;
            return;
        }
        actors[actor].animFrame = actors[actor].baseFrame + baseY;
    }

    private static int byteAt(byte[] bytes, int index) {
        // Returns the signed byte, so stored values 128 to 255 come back as -128 to -1.
        return bytes[index];
    }

    private void drawDialog(Graphics g, int x, int y, int arg3, int textIndex, int kind) {
        String name = null;
        if (kind == 0) {
            name = new StringBuffer().append("mqs").append(entryIndex).toString();
        } else if (kind == 1) {
            // The table number combines distance and half of areaIndex2, e.g. distance 3 and
            // areaIndex2 5 give "sqs8".
            name = new StringBuffer().append("sqs").append((distance << 1) + areaIndex2 / 2).toString();
        } else if (kind == 2) {
            name = "etcs";
        }
        // The table is cached across calls regardless of kind or entryIndex, so callers must set
        // menuLabels to null before a different table is needed.
        if (menuLabels == null) {
            menuLabels = loadStrings(name);
        }
        String text = menuLabels[textIndex];
        dataStore.setPreset(2);
        text.length();
        // Sizes the box from the text length, e.g. 14 characters give 14 / 7 + 1 = 3 lines and a
        // box 3 * 20 + 8 = 68 pixels tall above y.
        textLineCount = (text.length() / 7) + 1;
        if (textIndex >= 13 && textIndex <= 17 && (screenWidth < 160 || screenWidth == 212) && actors[0].baseFrame == 11) {
            y += 70;
        }
        g.setColor(16777215);
        // The box grows upward from y, so y is the bottom edge; 16777215 is white and 0 is black
        // for the outline.
        g.fillRoundRect(x - 8, (y - (textLineCount * 20)) + 2, 120, (textLineCount * 20) + 8, 6, 6);
        g.setColor(0);
        g.drawRoundRect(x - 8, (y - (textLineCount * 20)) + 2, 119, (textLineCount * 20) + 7, 6, 6);
        // Two 8x5 crops of cursorImage, 7 pixels apart, placed at x + 45 or x + 25, depending on
        // the phase in baseY.
        if (baseY == 0) {
            drawX = (x - 5) + 50;
            drawY2 = y + 9;
            g.setClip(drawX, drawY2, 8, 5);
            g.drawImage(cursorImage, drawX, drawY2 - 73, 20);
        } else {
            drawX = (x - 5) + 30;
            drawY2 = y + 9;
            g.setClip(drawX, drawY2, 8, 5);
            g.drawImage(cursorImage, drawX - 7, drawY2 - 73, 20);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // Only screens at least 176 wide flip the phase, so the cursor alternates between calls
        // there. baseY is shared scratch, so drawing a number between calls also changes it.
        if (screenWidth >= 176) {
            if (baseY == 0) {
                baseY = 1;
            } else {
                baseY = 0;
            }
        }
        maxLineChars = 0;
        wordStart = 0;
        if (text.length() > 6) {
            // draw the text in chunks of six characters per line
            for (int line = 0; line < textLineCount; line++) {
                // Each line takes six characters, e.g. 14 characters are drawn as [0, 6), [6, 12)
                // and [12, 14), with frameLimit clamped to the text length on the last line.
                drawWrappedText(g, x - 5, (y - ((textLineCount - line) * 20)) + 6, text.substring(this.frameCounter, this.frameLimit), 90, 4, 2, 1);
                this.frameCounter += 6;
                this.frameLimit += 6;
                if (this.frameLimit >= text.length()) {
                    this.frameLimit = text.length();
                }
            }
            // Resets the bounds so the next box starts at the start of its string.
            this.frameCounter = 0;
            this.frameLimit = 6;
            return;
        }
        drawWrappedText(g, x - 5, (y - (textLineCount * 20)) + 6, text, 90, 4, 2, 1);
    }

    static void flushPending() {
        if (bossFlag == 0) {
            return;
        }
    }

    private static void applyMenuKey(int key) {

        // The current track is reloaded on every call, even when nothing is played afterwards.
        soundPlayer.load(soundPlayer.currentTrack);

        if (musicEnabled && choiceIndex == 1) {
            int flag = 0;
            // Keys 21 to 25 become tracks 1 to 5 and pass -1 instead of 1 to play. Any key of 21
            // or more is reduced by 20, so 23 plays track 3 with -1 while 27 plays track 7 with 1.
            if (key >= 21 && key <= 25) {
                flag = 1;
            }
            if (key >= 21) {
                key -= 20;
            }
            soundPlayer.play(key, flag != 0 ? -1 : 1);
        }
    }

    private static void stopAudio() {
        // Guards calls made before the player exists.
        if (soundPlayer != null) {

            soundPlayer.load(soundPlayer.currentTrack);
        }
    }

    final void saveGameState() {
        // Each value is cut to 16 bits as it is packed, e.g. gauge 800 is stored as bytes 32 and
        // 3; slots 0 to 2 and 31 are not written here.
        writeValue(3, actors[0].baseFrame);
        writeValue(4, currentMap);
        writeValue(5, cellIndex);
        writeValue(6, actors[0].facing);
        writeValue(7, actors[0].gauge);
        writeValue(8, actors[0].hp);
        writeValue(9, actors[0].mp);
        writeValue(10, actors[0].attack);
        writeValue(11, actors[0].rank);
        writeValue(12, itemCounts2[0]);
        writeValue(13, itemCounts2[1]);
        writeValue(14, itemCounts2[2]);
        writeValue(15, level);
        writeValue(16, highScore);
        writeValue(17, bonus);
        writeValue(18, questIndex);
        writeValue(19, cellX);
        writeValue(20, cellY);
        writeValue(21, entryIndex);
        writeValue(22, blinkFlag);
        writeValue(23, actionType);
        writeValue(24, introStep);
        writeValue(25, areaIndex2);
        writeValue(26, distance);
        writeValue(27, bossFlag2);
        writeValue(28, itemCounts2[3]);
        writeValue(29, itemCounts2[4]);
        writeValue(30, itemCounts2[5]);
        writeRecord(frameBuffer, "zola");
    }

    // stores a little-endian 16-bit value in the save buffer
    private static void writeValue(int index, int value) {
        // Index 31 is the highest that fits the 64-byte buffer; index 32 would write past its end.
        int offset = index << 1;
        frameBuffer[offset] = (byte) value;
        frameBuffer[offset + 1] = (byte) (value >> 8);
    }

    private static int readValue(int index) {
        int offset = index << 1;
        // Rebuilds an unsigned value from 0 to 65535, so a negative value saved by writeValue
        // comes back as a large positive one, e.g. -1 becomes 65535.
        return (((frameBuffer[offset] & 255) | ((frameBuffer[offset + 1] << 8) & 65280)) << 0) >> 0;
    }

    final void saveConfig() {
        // Each setting is cut to one byte.
        keyBuffer[0] = (byte) choiceIndex;
        keyBuffer[1] = (byte) count;
        keyBuffer[2] = (byte) savedSlot;
        writeRecord(keyBuffer, "zolaconf");
    }

    private void loadConfig() {
        // With no stored record, readRecord returns a zeroed array, so choiceIndex and count
        // become 0 rather than the defaults set in loadGame.
        keyBuffer = readRecord("zolaconf", 3);
        choiceIndex = keyBuffer[0];
        count = keyBuffer[1];
        // The stored slot byte is ignored; savedSlot always restarts at 0.
        savedSlot = 0;
    }

    private void loadGame() {
        if (recordStoreExists("zola")) {
            // The returned buffer has the stored record's length, which saveGameState always wrote
            // as 64 bytes.
            frameBuffer = readRecord("zola", 64);
            actors[0].baseFrame = readValue(3);
            currentMap = readValue(4);
            cellIndex = readValue(5);
            actors[0].facing = readValue(6);
            actors[0].gauge = readValue(7);
            actors[0].hp = readValue(8);
            // MP is saved in slot 9 but always restarts at 0 when loaded.
            actors[0].mp = 0;
            actors[0].attack = readValue(10);
            actors[0].rank = readValue(11);
            itemCounts2[0] = readValue(12);
            itemCounts2[1] = readValue(13);
            itemCounts2[2] = readValue(14);
            level = readValue(15);
            highScore = readValue(16);
            bonus = readValue(17);
            questIndex = readValue(18);
            cellX = readValue(19);
            cellY = readValue(20);
            entryIndex = readValue(21);
            blinkFlag = readValue(22);
            actionType = readValue(23);
            introStep = readValue(24);
            areaIndex2 = readValue(25);
            distance = readValue(26);
            bossFlag2 = readValue(27);
            itemCounts2[3] = readValue(28);
            itemCounts2[4] = readValue(29);
            itemCounts2[5] = readValue(30);
        } else {
            // no save yet: start with default values and store them
            frameBuffer[62] = 123;
            choiceIndex = 1;
            bossFlag = 1;
            count = 3;
            pauseFlag = 1;
            currentMap = 0;
            cellIndex = 0;
            actors[0].facing = 1;
            actors[0].gauge = 800;
            actors[0].hp = 0;
            actors[0].mp = 0;
            actors[0].attack = 0;
            actors[0].rank = 1;
            actors[0].timer = 0;
            actors[0].targetX = 0;
            actors[0].targetY = 0;
            level = 0;
            highScore = 0;
            bonus = 0;
            questIndex = 0;
            cellX = 0;
            cellY = 0;
            entryIndex = 0;
            actionType = 4;
            introStep = 0;
            distance = 0;
            areaIndex2 = 0;
            bossFlag2 = 0;
            savedSlot = 0;
            // Writes the defaults at once, so the next start takes the branch that reads "zola".
            saveGameState();
            saveConfig();
        }
        // Cleared on both paths, so a loaded game never starts with autoMove set.
        autoMove = 0;
    }

    private static void drawFrame(Graphics g, int x, int y, int width, int height, int r, int gr, int bl) {
        g.setColor(r, gr, bl);
        // drawRect covers width + 1 by height + 1 pixels, so subtracting one makes the outline
        // match the area fillFrame fills with the same arguments.
        g.drawRect(x, y, width - 1, height - 1);
    }

    private static void fillFrame(Graphics g, int x, int y, int width, int height, int r, int gr, int bl) {

        g.setColor(r, gr, bl);
        g.fillRect(x, y, width, height);
    }

    private void drawTinyDigit(Graphics g, int x, int y, int digit) {
        // The digit strip holds glyphs 5 pixels apart; a 6x7 window is clipped and the strip is
        // shifted left by digit * 5, e.g. digit 3 draws the image at x - 15.
        g.setClip(x, y, 6, 7);
        g.drawImage(numImage, x - (digit * 5), y, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawDigit(Graphics g, int x, int y, int digit) {
        g.setClip(x, y, 10, 16);
        // Glyphs here are 10 pixels apart and start 7 pixels down the same strip, so the image is
        // also raised by 7.
        g.drawImage(numImage, x - (digit * 10), y - 7, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawMediumDigit(Graphics g, int x, int y, int digit) {
        g.setClip(x, y, 10, 14);
        g.drawImage(tileImage, x - (digit * 10), y, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawScoreDigits(Graphics g, int x, int y, int score) {
        int place = 10;
        int digits = 1;
        // Draws digits right to left from the tens place at 10-pixel pitch; digits from the
        // hundreds up shift 6 more pixels left to leave a gap at x - 25. For score 7 the first
        // pass draws zeros at x - 35 and x - 19, then the ones digit at x - 9, giving three digits
        // with the gap.
        while (digits < 6) {
            if (score / place != 0) {
                if (digits >= 2) {
                    drawMediumDigit(g, ((x - 9) - (digits * 10)) - 6, 6, (score / place) % 10);
                } else {
                    drawMediumDigit(g, (x - 9) - (digits * 10), 6, (score / place) % 10);
                }
                place *= 10;
                digits++;
                continue;
            }
            if (score < 100) {
                drawMediumDigit(g, (x - 29) - 6, 6, 0);
                if (score < 10) {
                    drawMediumDigit(g, (x - 9) - 10, 6, 0);
                }
                digits = 2;
            } else {
                // The last increment passed the leading digit, so digits is stepped back to the
                // count actually drawn, which then places the icon.
                digits--;
            }
            break;
        }

        drawMediumDigit(g, x - 9, 6, score % 10);

        // The icon sits left of the leading digit, e.g. at x - 53 when digits is 2.
        g.drawImage(iconImages[11], (x - (27 + digits * 10)) - 6, 5, 20);
        g.setColor(0);
        // Blacks out the 6-pixel gap and puts a 2x2 orange dot near its bottom.
        g.fillRect(x - 25, 6, 6, 14);
        g.setColor(255, 167, 17);
        g.fillRect(x - 23, 17, 2, 2);
    }

    private int drawNumber(Graphics g, int x, int y, int value, int flag) {
        // Digits are drawn left to right at 5-pixel pitch; baseY ends up as the drawn width and is
        // returned, e.g. 345 draws three digits and returns 15.
        if (value > 9999) {
            drawTinyDigit(g, x, y, value / 10000);
            drawTinyDigit(g, x + 5, y, (value % 10000) / 1000);
            drawTinyDigit(g, x + 10, y, (value % 1000) / 100);
            drawTinyDigit(g, x + 15, y, (value % 100) / 10);
            drawTinyDigit(g, x + 20, y, value % 10);
            baseY = 25;
        } else if (value > 999) {
            drawTinyDigit(g, x, y, value / 1000);
            drawTinyDigit(g, x + 5, y, (value % 1000) / 100);
            drawTinyDigit(g, x + 10, y, (value % 100) / 10);
            drawTinyDigit(g, x + 15, y, value % 10);
            baseY = 20;
        } else if (value > 99) {
            drawTinyDigit(g, x, y, value / 100);
            drawTinyDigit(g, x + 5, y, (value % 100) / 10);
            drawTinyDigit(g, x + 10, y, value % 10);
            baseY = 15;
        } else if (value > 9) {
            drawTinyDigit(g, x, y, value / 10);
            drawTinyDigit(g, x + 5, y, value % 10);
            baseY = 10;
        } else {
            drawTinyDigit(g, x, y, value);
            baseY = 5;
        }
        // For a positive value with flag set, two zeros follow the number, e.g. 12 shows as 1200,
        // but the returned width still counts only the original digits.
        if (flag > 0 && value > 0) {
            drawTinyDigit(g, x + baseY, y, 0);
            drawTinyDigit(g, x + baseY + 5, y, 0);
        }
        return baseY;
    }

    private void drawTime(Graphics g, int x, int y, int value) {
        // Splits seconds into minutes and two second digits, e.g. 125 draws 2 at x, 0 at x + 18
        // and 5 at x + 30; the shared fields attackReach, attackHeight, areaIndex and cellHeight
        // are overwritten as scratch.
        attackReach = value / 60;
        areaIndex = (attackHeight = value % 60) / 10;
        cellHeight = attackHeight % 10;
        drawDigit(g, x, y, attackReach);
        drawDigit(g, x + 18, y, areaIndex);
        drawDigit(g, x + 30, y, cellHeight);
    }

    private void drawTitle(Graphics g) {
        try {
            // The title image is loaded on every call, and a failed load draws nothing.
            drawImageFull(g, centerX - 36, 0, Image.createImage("/title2/Num3[10].png"));
        } catch (Exception e) {
        }
        System.gc();
    }

    private void handleKeyPress(int key) {
        if (key == keyUp || key == 50) {
            // Switching on the old value wraps the two rows: up from 0 gives -1, which case 0
            // turns into 1, and down from 1 gives 2, which case 1 turns into 0.
            switch (actionIndex--) {
                case 0:
                    actionIndex = 1;
                    break;
                default:
                    break;
            }
        } else if (key == keyDown || key == 56) {
            switch (actionIndex++) {
                case 1:
                    actionIndex = 0;
                    break;
                default:
                    break;
            }
        } else if (key == keyLeft || key == 52) {
            // On row 0, left and right both toggle choiceIndex between 0 and 1; on row 1, count
            // cycles 1 to 3, left turning 1 into 3 and right turning 3 into 1.
            switch (actionIndex) {
                case 0:
                    if (choiceIndex == 0) {
                        choiceIndex = 1;
                        break;
                    } else {
                        choiceIndex = 0;
                        break;
                    }
                case 1:
                    switch (count--) {
                        case 1:
                            count = 3;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else if (key == keyRight || key == 54) {
            switch (actionIndex) {
                case 0:
                    if (choiceIndex == 0) {
                        choiceIndex = 1;
                        break;
                    } else {
                        choiceIndex = 0;
                        break;
                    }
                case 1:
                    switch (count++) {
                        case 3:
                            count = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        // Loads the menu label table once; drawMenuLabel reads it without loading it.
        if (labels == null) {
            labels = loadStrings("menuName");
        }
    }

    private static Image loadBackground(int index) {
        try {
            // Builds "/bg2/bg2[index].png"; a failed load returns null after a collection.
            return Image.createImage(new StringBuffer().append("/bg2/bg2[").append(index).append("].png").toString());
        } catch (Exception e) {
            System.gc();
            return null;
        }
    }

    private void drawMenuLabel(Graphics g, int align, int kind) {
        String text = null;
        if (kind == 0) {
            text = labels[12];
        } else if (kind == 1) {
            text = labels[16];
        } else if (kind == 2) {
            text = labels[11];
        } else if (kind == 3) {
            text = labels[51];
        } else if (kind == 4) {
            text = labels[29];
        } else if (kind == 5) {
            text = labels[30];
        }
        // Anchors 36, 33 and 40 are BOTTOM with LEFT, HCENTER and RIGHT, so the label's bottom
        // sits 3 pixels above the screen bottom at the left edge, center or right edge.
        int labelX = 3;
        int anchor = 36;
        if (align == 1) {
            labelX = centerX;
            anchor = 33;
        } else if (align == 2) {
            labelX = screenWidth - 3;
            anchor = 40;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        g.drawString(text, labelX, screenHeight - 3, anchor);
    }

    // reads a string table: a 16-bit count, count + 1 offsets, then UTF-8 data
    private String[] loadStrings(String name) {
        // Path is "/tx/" + language folder + "/" + name + ".str.efm".
        String path = new StringBuffer().append("/tx/").append(codeNames[0]).append("/").append(name).append(".str.efm").toString();
        String[] strings = null;
        DataInputStream stream = null;
        byte[] buffer = null;
        // A missing resource gives a null stream; the first read then throws inside the try, so
        // showError runs and null is returned.
        stream = new DataInputStream(getClass().getResourceAsStream(path));
        try {
            int count = (stream.readByte() & 255) | ((stream.readByte() << 8) & 65280);
            int[] offsets = new int[count + 1];
            strings = null;
            strings = new String[count];
            for (int i = 0; i < count + 1; i++) {
                offsets[i] = (stream.readByte() & 255) | ((stream.readByte() << 8) & 65280);
            }
            for (int i2 = 0; i2 < count; i2++) {
                // Only differences between offsets matter because the data is read in order, e.g.
                // offsets 0, 5, 9 give strings of 5 and 4 bytes.
                buffer = new byte[offsets[i2 + 1] - offsets[i2]];
                stream.readFully(buffer);
                strings[i2] = new String(buffer, "UTF-8");
            }
            stream.close();
            System.gc();
        } catch (Exception e) {
            Zol.showError(e, "makeString");
        }
        return strings;
    }

    private static boolean recordStoreExists(String name) {
        RecordStore store = null;
        // Record store names are limited to 32 characters, so longer names are reported absent
        // without trying to open them.
        if (name.length() > 32) {
            return false;
        }
        try {
            // Opening without create fails with RecordStoreNotFoundException for a missing store.
            // Any other failure is swallowed, and the close on a null store then throws into the
            // empty catch, so true is still returned.
            store = RecordStore.openRecordStore(name, false);
        } catch (RecordStoreNotFoundException e) {
            return false;
        } catch (Exception e2) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e3) {
        }
        return true;
    }

    private synchronized void writeRecord(byte[] data, String name) {
        // Existence must be checked before opening with create set, since that open would create
        // the store.
        boolean exists = recordStoreExists(name);

        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // A new store gets its first record through addRecord, which becomes record 1, and
            // later saves overwrite record 1; any failure is silently dropped.
            if (!exists) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private synchronized byte[] readRecord(String name, int size) {

        // This zeroed array is returned if the store is missing or the read fails; on success the
        // stored record replaces it at its own length, whatever size was asked for.
        byte[] data = new byte[size];
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            data = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return data;
    }

    private void moveMenuCursor(int key) {
        if (key == keyLeft || key == 52) {

            menuLabels = null;
            // Cycles actionIndex through 0 to 9; adding 9 mod 10 steps back without going
            // negative, e.g. 0 becomes 9. Clearing menuLabels makes the next draw load text for
            // the new entry.
            actionIndex = ((actionIndex + 9) % 10);
        } else if (key == keyRight || key == 54) {

            menuLabels = null;
            actionIndex = ((actionIndex + 1) % 10);
        }
    }

    private void handleMenuSelect(int key) {
        if (key == keyUp || key == 50) {
            // cooldown serves as the menu row here, 0 to 3, wrapping by the same post-decrement
            // and post-increment trick as handleKeyPress.
            switch (cooldown--) {
                case 0:
                    cooldown = 3;
                    break;
                default:
                    break;
            }
        } else if (key == keyDown || key == 56) {
            switch (cooldown++) {
                case 3:
                    cooldown = 0;
                    break;
                default:
                    break;
            }
        } else {
            if (key == keySoftLeft || key == keyFire || key == 53) {
                menuLabels = null;
                actionIndex = 0;
                // Rows map to gameState 3, 8, 9 and 10; actionIndex is preset to 0, or to 1 for
                // row 3, for the screen entered.
                switch (cooldown) {
                    case 0:
                        cooldown = 0;
                        gameState = 3;
                        return;
                    case 1:
                        gameState = 8;
                        return;
                    case 2:
                        actionIndex = 0;
                        gameState = 9;
                        return;
                    case 3:
                        actionIndex = 1;
                        gameState = 10;
                        return;
                    default:
                        return;
                }
            }
        }
    }

    private void handleSoftKey(int key) {
        // Confirm resets the menu row and sets deferSwitch before changeMode is called with mode
        // 2.
        if (key == keySoftLeft || key == keyFire) {
            cooldown = 0;
            deferSwitch = true;
            changeMode(graphics, 2);
        } else if (key == keyBack || key == -11) {
            gameState = 7;
            menuLabels = null;
        }
    }

    private void drawDivider(Graphics g, int y, int offset) {
        // 11250603 is mid grey (0xABABAB); sprite 169 is drawn at centerX - 92 and centerX + 25,
        // raised by offset above the bar.
        g.setColor(11250603);
        g.fillRect(0, y, screenWidth, 2);
        g.drawImage(sprites[169], (centerX - 92), y - offset, 20);
        g.drawImage(sprites[169], centerX + 25, y - offset, 20);
    }

    private void drawStatusBar(Graphics g) {
        drawMenuLabel(g, 0, 4);
        drawMenuLabel(g, 2, 5);
        drawPanel(g, 60, 20, 0);
        // Shares the menuLabels cache with drawDialog, so a table left loaded there is used
        // instead of "gamestr3" unless menuLabels was cleared first.
        if (menuLabels == null) {
            menuLabels = loadStrings("gamestr3");
        }
        cursorRow = countLines(menuLabels[0], 100, 2);
        // The value countLines returns is treated as a number of 20-pixel lines to center the
        // text, e.g. 3 lines start at centerY - 30 - 3.
        drawWrappedText(g, centerX - 50, (centerY - ((cursorRow * 20) >> 1)) - 3, menuLabels[0], 100, 4, 2, 1);
    }
}
