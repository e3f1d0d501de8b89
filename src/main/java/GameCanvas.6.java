/*
 * A full-screen Nokia game canvas that keeps nearly all game state in static fields and switches
 * between screen modes. The main work is in changeMode: it frees the previous mode's images and
 * texts, saves the old mode, resets the shared counters and then prepares the new mode. Preparing
 * a mode may mean drawing title art, starting the menu demo, building a room from the tile and
 * object tables, loading intro scenes, or advancing a quest. Room building can also jump to an
 * event mode and return early. hideNotify and showNotify pause and resume through the shared
 * Zol.running flag, and small helpers handle text wrapping, range checks and random numbers.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most state is static, so every method and every instance reads and writes the same values. Only
 * the images, string tables and the pause and defer flags belong to the instance.
 */
public final class GameCanvas extends FullCanvas implements TileData, TileBase, MapData, Runnable {
    /**
     * Shared scratch counter used as a loop index by several loops, so any loop over it overwrites
     * the value left by an earlier one; modes 0, 24, 99 and 100 also leave a result in it.
     */
    private static int row;
    /**
     * In two-layer rooms this holds the layer (0 or 1) while the tile loop runs; single-layer
     * rooms reset it to 0.
     */
    private static int buttonState;
    private static int stackIndex;
    private static int tempIndex;
    private static int minutes;
    private static int seconds;
    private static int secondsTens;
    private static int mapRow;
    private static int drawY;
    /**
     * countLines sets this to the index where the current line ends; it ends at the last space
     * that fits, or at the text length.
     */
    private static int lineEnd;
    /**
     * The active mode; it is set to 800 when a switch is deferred.
     */
    public static int gameMode = 0;
    /**
     * The mode that was active before the last switch that was not deferred.
     */
    private static int lastMode = 0;
    public static int gameState = 0;
    private static int centerX;
    private static int centerY;
    public static int screenWidth;
    private static int screenHeight;
    private static int offsetY;
    private static int animFrame = 0;
    /**
     * Cleared on every mode switch; a room build sets it to 1 while it works and back to 0 when
     * done.
     */
    public static int coins = 0;
    public static int timer = 0;
    private static int[] counters = new int[8];
    private static int currentMap = 0;
    private static int cellIndex = 0;
    private static int baseOffset = 0;
    private static int allEnemiesDefeated = 0;
    private static int animStep = 0;
    /**
     * Holds the tile code of each room cell at index column + layer * 11, so two layers of 11 use
     * indices 0 to 21.
     */
    private static int[] animFrames = new int[23];
    /**
     * Holds the object code of each cell at the same index as animFrames, or 0 when the code is 10
     * or below or is filtered out.
     */
    private static int[] attackState = new int[23];
    private static int columns = 0;
    private static int cellScale = 0;
    /**
     * The player is placed at bounds[0] - 1 when facing 1 and at bounds[1] + 1 when facing 0.
     */
    private static int[] bounds = new int[4];
    public static int level = 0;
    private static int[][] effectPositions = new int[5][3];
    private static int actionType = 0;
    private static int layoutMode = 0;
    private static int idleTimer = 0;
    public static int bonus = 0;
    private static int comboTimer = 0;
    private static int baseY2;
    private static int altRowY;
    private static int cellX, cellY, iconCol, endRow, autoMove;
    private static int[] checkpoints = new int[3];
    private static int blinkFlag, itemCount;
    private static int introStep, sceneWidthCode, questIndex, entryIndex;
    private static int distance;
    private static int areaIndex2 = 0;
    private static int bossFlag2 = 0;
    private static int bossIndex;
    /**
     * Multiplier for every pixel offset in the layout; it starts at 1.
     */
    private static int scale = 1;
    public static int dialogId = 0;
    private static int[] itemCounts2 = new int[6];
    private static int extraFlagA = 0;
    private static int extraFlagB = 0;
    private static int hudMode;
    private static int bonusCount = 0;
    private static dataStore dataStore;
    private static soundPlayer soundPlayer;
    public static actors[] actors;
    private Image[] sprites;
    private static int drawState;
    private String[] menuLabels;
    private String[] mapNames;
    private Image hudImage;
    private Image bigImageA;
    private Image bigImageB;
    private Image extraImage;
    private String[] labels;
    private boolean paused;
    private static Random random;
    /**
     * When true, changeMode only records the requested mode in cursorX and sets gameMode to 800.
     */
    private boolean deferSwitch;
    /**
     * Receives the mode that was requested while deferSwitch was set.
     */
    private int cursorX;

   // Counts the lines the text needs when wrapped at word breaks to the given width.
   private static int countLines(String text, int maxWidth, int preset) {
      int length, start, next, snap;
      // The preset is applied first because the width divisor below reads dataStore.alpha.
      dataStore.setPreset(preset);
      length = text.length();
      start = 0;
      snap = 0;
      // The pixel width becomes a character count, because it is compared with index differences;
      // for example 120 with alpha 5 gives 20.
      maxWidth = maxWidth / (dataStore.alpha + 1);
      int lines = 0;

      for (; start <= length; start = next) {
         // A space at the start of a line is skipped, and if it was the last character the count
         // ends.
         if (text.charAt(start) == ' ' && ++start >= length) {
            break;
         }

         // Scans forward from start, with snap remembering the last space that still fit. When a
         // space or the end of the text lies more than maxWidth past start, the line is cut back
         // to snap.
         for (lineEnd = next = start + 1; next <= length; ++next) {
            lineEnd = next;
            if (next < length) {
               if (text.charAt(next) == ' ') {
                  if (next - start > maxWidth) {
                     lineEnd = snap;
                     break;
                  }

                  snap = next;
               }
            } else if (next - start > maxWidth) {
               lineEnd = snap;
               break;
            }
         }

         // The next line starts where this one was cut, so the space at the cut is skipped by the
         // check above.
         next = lineEnd;
         if (next >= length) {
            break;
         }

         ++lines;
      }

      // The loop counts only the lines that are followed by more text, so one is added for the
      // last line. For example, "aa bb cc" with a limit of 5 ends its first line at the space at
      // index 5, skips it, fits "cc" and returns 2.
      return lines + 1;
   }

   /**
    * True only when value lies strictly inside the radius; with center 10 and radius 3, values 8
    * to 12 pass and 7 and 13 fail.
    */
   private static boolean isNear(int center, int value, int radius) {
      boolean result = false;
      if (center - radius < value && value < center + radius) {
         result = true;
      }

      return result;
   }

   /**
    * Stops the current sound and raises Zol.running, which showNotify checks before it resumes.
    */
   public final void hideNotify() {
      soundPlayer.stop(soundPlayer.state);
      Zol.running = true;
   }

   /**
    * Acts only after hideNotify set the flag. A room in state 3 is moved to state 7, and the flag
    * is cleared so that a second showNotify does nothing.
    */
   public final void showNotify() {
      if (Zol.running) {
         if (gameState == 3) {
            gameState = 7;
         }

         paused = false;
         Zol.running = false;
      }
   }

   /**
    * Creates the generator on first use. The result lies from low up to high - 1, so (0, 2) gives
    * 0 or 1, and equal bounds return low without drawing a number.
    */
   private static int randomBetween(int low, int high) {
      if (random == null) {
         random = new Random();
      }

      return low == high ? low : Math.abs(random.nextInt()) % (high - low) + low;
   }

    // Frees the previous mode's images and texts and sets up the given mode.
    private synchronized void changeMode(Graphics graphics, int mode) {
        // Resets the clip so the new mode's drawing can cover the whole screen.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawState = 0;
        // Only the references are dropped here; the System.gc call below is what can reclaim them.
        if (bigImageA != null) {
            bigImageA = null;
        }

        if (bigImageB != null) {
            bigImageB = null;
        }

        if (extraImage != null) {
            extraImage = null;
        }

        this.menuLabels = null;
        this.mapNames = null;
        // Only mode 22 releases every sprite; all other modes keep the sprite table loaded.
        if (mode == 22) {
            for(row = 0; row < this.sprites.length; ++row) {
                this.sprites[row] = null;
            }
        }

        System.gc();

        try {
            // A deferred switch returns before lastMode, the counters or any mode setup change,
            // but after the images and texts above have already been released.
            if (this.deferSwitch) {
                this.cursorX = mode;
                gameMode = 800;
                return;
            }

            // The old mode is saved before it is overwritten, so lastMode always names the mode
            // that was just left.
            lastMode = gameMode;
            gameMode = mode;
            coins = 0;
            timer = 0;
            animFrame = 0;
            switch(mode) {
                case 0:
                case 24:
                case 99:
                case 100:
                    // Modes 99 and 100 leave row at 3, and modes 0 and 24 leave it at 2.
                    if (mode == 24) {
                        row = 2;
                    } else if (mode == 99) {
                        row = 3;
                    } else if (mode == 100) {
                        row = 3;
                    } else {
                        row = 2;
                    }
                    break;
                case 1:
                    // drawState was cleared at the top, so this branch always runs. It draws three
                    // strips 110 pixels apart anchored top-left, then the title image centred at
                    // the top.
                    if (drawState == 0) {
                        for(row = 0; row < 3; ++row) {
                            graphics.drawImage(Image.createImage("/title2/title" + row + ".png"), 0, row * 110, 20);
                        }

                        graphics.drawImage(Image.createImage("/title2/title3.png"), screenWidth / 2, 0, 17);
                        drawState = 1;
                    }
                    break;
                case 2:
                    // Loaded only once, because labels is never released when the mode changes.
                    if (this.labels == null) {
                        this.labels = loadStrings("menuname");
                    }

                    drawState = 0;
                    bonusCount = 0;
                    comboTimer = 0;

                    // Clears the tile and object code of all 23 cells so that no codes from the
                    // previous room remain.
                    for(row = 0; row < 23; ++row) {
                        attackState[row] = 0;
                        animFrames[row] = 0;
                    }

                    gameState = 0;
                    clearUnits();
                    clearShots();
                    drawBackground(graphics);
                    resetUnit(1, 1, -15, baseY2, 0, 1000, 1, 1, 0);
                    // Sets the floor 16 scaled pixels above the bottom plus offsetY; for example,
                    // height 208, scale 1 and offsetY 0 give 192. Unit 1 is then moved onto this
                    // floor while actor 0 stays inactive.
                    baseOffset = screenHeight - 16 * scale + offsetY;
                    actors[0].active = 0;
                    actors[1].posY = baseOffset;
                    setState(1, 1, 1);
                    break;
                case 3:
                    graphics.setColor(0);
                    idleTimer = 3;
                    // Rooms 1 to 7 of map 3 and 1 to 12 of map 2 use two stacked layers; every
                    // other room has one layer.
                    if (currentMap == 3 && cellIndex <= 7 || currentMap == 2 && cellIndex <= 12) {
                        layoutMode = 2;
                    } else {
                        layoutMode = 1;
                    }

                    // baseY2 is the floor row, 54 scaled pixels above the bottom (48 on map 5),
                    // plus 14 when hudMode is 2. For example, height 208, scale 1, offsetY 0 and
                    // hudMode 2 give 168, so maps 1, 6 and 7 get baseOffset 180.
                    switch(currentMap) {
                        case 1:
                        case 6:
                        case 7:
                            baseY2 = screenHeight - 54 * scale + offsetY;
                            baseY2 += hudMode == 2 ? 14 : 0;
                            baseOffset = baseY2 + 12 * scale;
                            break;
                        case 2:
                            baseY2 = screenHeight - 54 * scale + offsetY;
                            baseY2 += hudMode == 2 ? 14 : 0;
                            // Early rooms of maps 2, 3 and 4 take their floor from altRowY instead
                            // of from baseY2.
                            if (cellIndex <= 12) {
                                baseOffset = altRowY;
                            } else {
                                baseOffset = baseY2 + 6 * scale;
                            }
                            break;
                        case 3:
                            baseY2 = screenHeight - 54 * scale + offsetY;
                            baseY2 += hudMode == 2 ? 14 : 0;
                            if (cellIndex <= 7) {
                                baseOffset = altRowY;
                            } else {
                                baseOffset = baseY2 + 6 * scale;
                            }
                            break;
                        case 4:
                            baseY2 = screenHeight - 54 * scale + offsetY;
                            baseY2 += hudMode == 2 ? 14 : 0;
                            if (cellIndex <= 6) {
                                baseOffset = altRowY;
                            } else {
                                baseOffset = baseY2 + 6 * scale;
                            }
                            break;
                        case 5:
                            baseY2 = screenHeight - 48 * scale + offsetY;
                            baseY2 += hudMode == 2 ? 14 : 0;
                            baseOffset = baseY2;
                    }

                    animStep = 0;
                    itemCount = 0;
                    // The scene is painted 9 pixels higher, which matches the -9 applied to every
                    // tile drawn below.
                    graphics.translate(0, -9);
                    paintScene(graphics);
                    graphics.translate(0, 9);
                    // Units and shots are cleared after the scene is painted and before the player
                    // is placed.
                    clearUnits();
                    clearShots();
                    effectPositions[4][0] = 0;

                    for(row = 0; row < 8; ++row) {
                        counters[row] = 0;
                    }

                    coins = 1;
                    // Only in single-layer rooms is actor 0's state reset; in two-layer rooms it
                    // keeps state 11, which the placement below may use.
                    if (layoutMode == 1) {
                        actors[0].state = 0;
                    }

                    // Runs before the placement switch, which reads bounds and checkpoints.
                    locateMarkers();
                    // actionType picks where the player enters. Types 1 and 2 depend on the entry
                    // point or on autoMove, 4 enters just past bounds[1] facing 0, 8 enters just
                    // before bounds[0] facing 1, and 16 enters at column 6.
                    switch(actionType) {
                        case 1:
                            // With autoMove set, the player appears at column endRow on the upper
                            // layer, 60 scaled pixels above the floor, in state 11 and facing at
                            // random.
                            if (autoMove == 1) {
                                actors[0].facing = randomBetween(0, 2);
                                actors[0].posX = endRow * cellScale + 10 * scale;
                                actors[0].state = 11;
                                actors[0].posY = baseOffset - 60 * scale;
                                actors[0].groundY = actors[0].posY;
                            } else {
                                // Entering through checkpoints[2] places the player at the left
                                // bound facing 1; any other entry places the player at the right
                                // bound facing 0.
                                if (actors[0].entryPoint == checkpoints[2]) {
                                    actors[0].facing = 1;
                                    actors[0].posX = bounds[0] - 1;
                                } else {
                                    actors[0].facing = 0;
                                    actors[0].posX = bounds[1] + 1;
                                }

                                actors[0].posY = baseOffset;
                                actors[0].groundY = actors[0].posY;
                            }
                            break;
                        case 2:
                            if (autoMove == 1) {
                                actors[0].facing = randomBetween(0, 2);
                                actors[0].posX = iconCol * cellScale + 10 * scale;
                                actors[0].posY = baseOffset;
                                actors[0].groundY = actors[0].posY;
                            } else {
                                // In this type the entry point is compared with the checkpoints
                                // plus 11. Entry at checkpoints[1] + 11 places the player at
                                // column iconCol.
                                if (actors[0].entryPoint == checkpoints[2] + 11) {
                                    actors[0].facing = 1;
                                    actors[0].posX = bounds[0] - 1;
                                } else if (actors[0].entryPoint == checkpoints[1] + 11) {
                                    actors[0].facing = randomBetween(0, 2);
                                    actors[0].posX = iconCol * cellScale + 8 * scale;
                                } else {
                                    actors[0].facing = 0;
                                    actors[0].posX = bounds[1] + 1;
                                }

                                actors[0].posY = baseOffset;
                                actors[0].groundY = actors[0].posY;
                            }
                            break;
                        case 4:
                            actors[0].facing = 0;
                            actors[0].posX = bounds[1] + 1;
                            // A player in state 11 keeps the upper-layer height, 60 scaled pixels
                            // above the floor.
                            if (actors[0].state == 11) {
                                actors[0].posY = baseOffset - 60 * scale;
                            } else {
                                actors[0].posY = baseOffset;
                            }

                            actors[0].groundY = actors[0].posY;
                            break;
                        case 8:
                            actors[0].facing = 1;
                            actors[0].posX = bounds[0] - 1;
                            if (actors[0].state == 11) {
                                actors[0].posY = baseOffset - 60 * scale;
                            } else {
                                actors[0].posY = baseOffset;
                            }

                            actors[0].groundY = actors[0].posY;
                            break;
                        case 16:
                            actors[0].facing = 1;
                            actors[0].posX = 6 * cellScale + 4 * scale;
                            actors[0].posY = baseOffset;
                            actors[0].groundY = actors[0].posY;
                    }

                    this.resetActorState(0);
                    actors[0].active = 1;
                    // Event checks run only when bonusCount is 0. Each check that matches switches
                    // to another mode and returns before the room tiles are built.
                    if (bonusCount == 0) {
                        // For these entries bossFlag2 becomes 1, which stops the offsets check
                        // below from matching.
                        switch(entryIndex) {
                            case 8:
                            case 12:
                            case 16:
                            case 20:
                            case 25:
                            case 29:
                                if (bossFlag2 == 0) {
                                    bossFlag2 = 1;
                                }
                                break;
                            default:
                                break;
                        }

                        if (entryIndex == 3) {
                            extraFlagA = 1;
                        }

                        // offsets has 5 values per entry, with map, x and y in the first three;
                        // for example, entry 2 reads offsets[10] to offsets[12].
                        tempIndex = entryIndex * 5;
                        if (currentMap == TileData.offsets[tempIndex] && cellX == TileData.offsets[tempIndex + 1] && cellY == TileData.offsets[tempIndex + 2] && bossFlag2 != 1) {
                            secondsTens = 3;
                            // Quest 1 gives seconds 1 and secondsTens 1, quests 2 to 7 keep
                            // secondsTens 3 with the listed seconds, and any other quest leaves
                            // seconds as it was.
                            switch(questIndex) {
                                case 1:
                                    seconds = 1;
                                    secondsTens = 1;
                                    break;
                                case 2:
                                    seconds = 8;
                                    break;
                                case 3:
                                    seconds = 8;
                                    break;
                                case 4:
                                    seconds = 9;
                                    break;
                                case 5:
                                    seconds = 9;
                                    break;
                                case 6:
                                    seconds = 9;
                                    break;
                                case 7:
                                    seconds = 10;
                            }

                            // Unit 1 is set up 40 pixels right of centre on the player's ground,
                            // then aligned to the player's height.
                            resetUnit(1, 0, centerX + 40, actors[0].groundY, 1, 10, secondsTens, seconds, actors[0].state);
                            setState(1, 0, 1);
                            actors[1].posY = actors[0].posY;
                            this.loadEntry();
                            drawState = 0;
                            gameMode = 16;
                            // The save runs after gameMode is set to 16 and before coins is
                            // cleared.
                            this.saveGameState();
                            coins = 0;
                            // When this entry is the last one before the quest's threshold, key 24
                            // is used instead of 23; for example, a threshold of 4 makes entry 3
                            // the last. questIndex must be at least 1 here.
                            if (TileData.thresholds[questIndex - 1] - 1 == entryIndex) {
                                applyMenuKey(24);
                            } else {
                                applyMenuKey(23);
                            }
                            return;
                        }

                        // lengths has 6 values per entry, indexed by distance; map, x and y are
                        // compared, and offset 5 supplies bossIndex.
                        if ((areaIndex2 == 0 || areaIndex2 == 2) && distance < 5) {
                            tempIndex = distance * 6;
                            if (currentMap == TileData.lengths[tempIndex] && cellX == TileData.lengths[tempIndex + 1] && cellY == TileData.lengths[tempIndex + 2]) {
                                if (distance == 4 && areaIndex2 == 2) {
                                    bonus = 1;
                                }

                                tempIndex = distance * 6;
                                currentMap = TileData.lengths[tempIndex];
                                cellX = TileData.lengths[tempIndex + 1];
                                cellY = TileData.lengths[tempIndex + 2];
                                bossIndex = TileData.lengths[tempIndex + 5];
                                // Inside this branch areaIndex2 is 0 or 2, so bossIndex 8 is
                                // cleared only when areaIndex2 is 2.
                                if (bossIndex == 8 && areaIndex2 / 2 == 1) {
                                    bossIndex = 0;
                                }

                                // Looks up the room in row-major order using the map width from
                                // mapSizes; for example, width 4, x 1 and y 2 give index 9.
                                cellIndex = MapData.roomIndex[currentMap - 1][cellY * TileBase.mapSizes[currentMap - 1][0] + cellX];
                                // actionType 4 makes the next room build place the player just
                                // past bounds[1], facing 0.
                                actionType = 4;
                                drawState = 0;
                                gameMode = 17;
                                this.saveGameState();
                                coins = 0;
                                if (areaIndex2 == 2) {
                                    applyMenuKey(24);
                                } else {
                                    applyMenuKey(22);
                                }

                                return;
                            }
                        }

                        // extraFlagA blocks this event on the very next build. Any build that gets
                        // past the check sets the flag back to 0, and entry 3 also sets it above.
                        if (currentMap == 4 && cellX == 0 && cellY == 1 && extraFlagA == 0 && entryIndex >= 4) {
                            extraFlagA = 1;
                            gameMode = 18;
                            drawState = 0;
                            coins = 0;
                            return;
                        }

                        extraFlagA = 0;
                        // Works like the event above with extraFlagB. It fires when distance is 3
                        // or more, or when distance is 2 and areaIndex2 is 5.
                        if (currentMap == 3 && cellX == 2 && cellY == 3 && extraFlagB == 0 && (distance >= 3 || distance == 2 && areaIndex2 == 5)) {
                            extraFlagB = 2;
                            gameMode = 19;
                            coins = 0;
                            return;
                        }

                        extraFlagB = 0;
                    }

                    if (layoutMode == 2) {
                        // two stacked rows of 11 cells each
                        for(row = 0; row < columns; ++row) {
                            for(buttonState = 0; buttonState < 2; ++buttonState) {
                                // Each room uses 22 codes, one row of 11 per layer; for example,
                                // room 2, layer 1, column 3 reads index 22 + 11 + 3 = 36. Code 10
                                // draws sprite 175 and records iconCol on layer 0 or endRow on
                                // layer 1, 40 to 42 draw sprite code + 130, 50 stacks five copies
                                // of sprite 99 12 scaled pixels apart, and 51 draws one copy below
                                // the floor on layer 0.
                                switch(minutes = MapData.tileLayers[currentMap - 1][(cellIndex - 1) * 22 + buttonState * 11 + row]) {
                                    case 10:
                                        // The icon's x is column * cellScale minus 19 scaled
                                        // pixels; for example, column 3 with cellScale 16 and
                                        // scale 1 gives 29. It is anchored top-left.
                                        graphics.drawImage(this.sprites[175], 0 + row * cellScale - 32 * scale + 13 * scale, altRowY - buttonState * 60 * scale - 42 * scale - 9, 20);
                                        if (buttonState == 0) {
                                            iconCol = row;
                                        } else {
                                            endRow = row;
                                        }
                                        break;
                                    case 40:
                                    case 41:
                                    case 42:
                                        drawImageFull(graphics, 0 + row * cellScale + 7 * scale, baseOffset - buttonState * 60 * scale - 9, this.sprites[minutes + 130]);
                                        break;
                                    case 50:
                                        if (buttonState == 0) {
                                            for(stackIndex = 0; stackIndex < 5; ++stackIndex) {
                                                drawImageAtTile(graphics, 0 + row * cellScale + 7 * scale, baseOffset - stackIndex * 12 * scale - 9, this.sprites[99], 99);
                                            }
                                        } else {
                                            for(stackIndex = 0; stackIndex < 5; ++stackIndex) {
                                                drawImageAtTile(graphics, 0 + row * cellScale + 7 * scale, baseOffset - 60 * scale - stackIndex * 12 * scale - 9, this.sprites[99], 99);
                                            }
                                        }
                                        break;
                                    case 51:
                                        if (buttonState == 0) {
                                            drawImageAtTile(graphics, 0 + row * cellScale + 7 * scale, baseOffset + 12 * scale - 9, this.sprites[99], 99);
                                        }
                                }

                                animFrames[row + buttonState * 11] = minutes;
                                seconds = MapData.objectLayers[currentMap - 1][(cellIndex - 1) * 22 + buttonState * 11 + row];
                                // Codes 1 to 49 raise drawY by 15 scaled pixels, and each
                                // upper-layer cell is raised a further 60.
                                if (minutes > 0 && minutes < 50) {
                                    drawY = baseOffset - 15 * scale - buttonState * 60 * scale;
                                } else {
                                    drawY = baseOffset - buttonState * 60 * scale;
                                }

                                // Object codes above 10 are kept, except code 36 while bonusCount
                                // is positive.
                                if (seconds > 10 && (bonusCount <= 0 || seconds != 36)) {
                                    attackState[row + buttonState * 11] = seconds;
                                } else {
                                    attackState[row + buttonState * 11] = 0;
                                }

                                // The first and last columns never spawn enemies.
                                if (row > 0 && row < columns - 1) {
                                    this.spawnEnemy(row + buttonState * 11, buttonState * 11);
                                }
                            }
                        }

                        this.loadCellFlags(cellX, cellY);
                    } else {
                        // Single-layer rooms index 11 codes per room, so rooms in maps 3 and 2
                        // skip past the two-layer rooms. For example, map 3 room 8 gives mapRow 15
                        // and offset 154, which equals 7 * 22.
                        if (currentMap == 3) {
                            mapRow = cellIndex + 7;
                        } else if (currentMap == 2) {
                            mapRow = cellIndex + 12;
                        } else {
                            mapRow = cellIndex;
                        }

                        for(row = 0; row < columns; ++row) {
                            switch(minutes = MapData.tileLayers[currentMap - 1][(mapRow - 1) * 11 + row]) {
                                case 10:
                                    // Map 4 draws its icon on altRowY, the same row its early
                                    // rooms use as their floor.
                                    if (currentMap == 4) {
                                        graphics.drawImage(this.sprites[175], 0 + row * cellScale - 32 * scale + 13 * scale, altRowY - 42 * scale - 9, 20);
                                    } else {
                                        graphics.drawImage(this.sprites[175], 0 + row * cellScale - 32 * scale + 13 * scale, baseY2 - 42 * scale - 9, 20);
                                    }
                                    iconCol = row;
                                    break;
                                case 40:
                                case 41:
                                case 42:
                                case 43:
                                case 44:
                                    // Codes 40 to 44 are shifted by the per-sprite offsets in
                                    // spriteShiftX and spriteShiftY, scaled, with a further 2
                                    // pixels to the left.
                                    drawImageFull(graphics, 0 + row * cellScale + 7 * scale - TileBase.spriteShiftX[minutes + 130] * scale - 2, baseOffset - TileBase.spriteShiftY[minutes + 130] * scale - 9, this.sprites[minutes + 130]);
                            }

                            animFrames[row] = minutes;
                            seconds = MapData.objectLayers[currentMap - 1][(mapRow - 1) * 11 + row];
                            if (minutes > 0 && minutes < 50) {
                                drawY = baseOffset - 15 * scale;
                            } else {
                                drawY = baseOffset;
                            }

                            if (seconds > 10 && (bonusCount <= 0 || seconds != 36)) {
                                attackState[row] = seconds;
                            } else {
                                attackState[row] = 0;
                            }

                            // Keeps the layer at 0 for single-layer rooms.
                            buttonState = 0;
                            if (row > 0 && row < columns - 1) {
                                this.spawnEnemy(row, 0);
                            }
                        }

                        this.loadCellFlags(cellX, cellY);
                    }

                    // The HUD image is drawn anchored top-left, 45 pixels above the bottom.
                    graphics.drawImage(this.hudImage, 0, screenHeight - 36 - 9, 20);
                    if (bonusCount > 0) {
                        this.drawTitle(graphics);
                    }

                    coins = 0;
                    allEnemiesDefeated = 0;
                    animStep = 0;
                    // State 3 marks the room as ready; showNotify turns state 3 into 7 after an
                    // interruption.
                    gameState = 3;
                    break;
                case 14:
                    // Each supported width gets its own code, and any other width falls back to
                    // 10, the same value as 128.
                    if (screenWidth == 120) {
                        sceneWidthCode = 6;
                    } else if (screenWidth == 128) {
                        sceneWidthCode = 10;
                    } else if (screenWidth == 160) {
                        sceneWidthCode = 11;
                    } else if (screenWidth == 176) {
                        sceneWidthCode = 13;
                    } else if (screenWidth == 212) {
                        sceneWidthCode = 16;
                    } else if (screenWidth == 220) {
                        sceneWidthCode = 14;
                    } else if (screenWidth == 240) {
                        sceneWidthCode = 24;
                    } else if (screenWidth == 320) {
                        sceneWidthCode = 64;
                    } else {
                        sceneWidthCode = 10;
                    }

                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(16777215);
                    // Step 6 resets the player's progress and counters to the starting values of a
                    // new game.
                    if (introStep == 6) {
                        actors[0].rank = 1;
                        actors[0].gold = 500;
                        actors[0].kills = 0;
                        actors[0].score = 0;
                        actors[0].weaponLevel = 1;
                        questIndex = 0;
                        currentMap = 1;
                        level = 300;
                        entryIndex = 0;
                        distance = 0;
                        areaIndex2 = 0;
                        bossFlag2 = 0;
                        blinkFlag = 0;

                        for(row = 0; row < 6; ++row) {
                            itemCounts2[row] = 0;
                        }
                    }

                    // Steps 6 and above send no key.
                    switch(introStep) {
                        case 0:
                            applyMenuKey(22);
                            break;
                        case 1:
                            applyMenuKey(25);
                            break;
                        case 2:
                            applyMenuKey(22);
                            break;
                        case 3:
                            applyMenuKey(25);
                            break;
                        case 4:
                            applyMenuKey(25);
                            break;
                        case 5:
                            applyMenuKey(22);
                    }

                    try {
                        bigImageA = null;
                        bigImageB = null;
                        // Steps 0 to 5 load scenes 2n and 2n + 1, so step 2 loads scene[4] and
                        // scene[5]. Steps 6, 7 and 11 load fixed images, and any other step leaves
                        // both images empty.
                        if (introStep < 6) {
                            bigImageA = Image.createImage("/menu/scene[" + (introStep << 1) + "].png");
                            bigImageB = Image.createImage("/menu/scene[" + ((introStep << 1) + 1) + "].png");
                        } else if (introStep == 6) {
                            bigImageA = Image.createImage("/menu/scene[12].png");
                            bigImageB = Image.createImage("/jola/npc[0].png");
                        } else if (introStep == 7) {
                            bigImageA = Image.createImage("/menu/scene[12].png");
                        } else if (introStep == 11) {
                            bigImageA = Image.createImage("/menu/scene[13].png");
                        }
                    } catch (Exception e) {
                        // a scene image that fails to load stays empty
                    }

                    System.gc();
                    break;
                case 15:
                    graphics.setColor(16777215);

                    for(row = 0; row < 23; ++row) {
                        attackState[row] = 0;
                        animFrames[row] = 0;
                    }

                    // The quest advances only up to 7. Each advance refills energy and clears
                    // bossFlag2.
                    if (questIndex < 7) {
                        actors[0].energy = actors[0].maxEnergy;
                        ++questIndex;
                        bossFlag2 = 0;
                        // A finished area lets distance catch up; for example, moving to quest 3
                        // with distance 1 and areaIndex2 5 gives distance 2 and areaIndex2 0.
                        if (distance < questIndex - 1 && areaIndex2 == 5) {
                            areaIndex2 = 0;
                            ++distance;
                        }
                    }

                    if (this.menuLabels == null) {
                        // menuLabels was released at the top, so the texts for the quest just
                        // entered are always reloaded here.
                        this.menuLabels = this.loadStrings("quest" + (questIndex - 1));
                    }

                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    this.drawMenuLabel(graphics, 0, 2);
                    break;
                case 22:
                    applyMenuKey(27);
                    blinkFlag = 0;
                    // Fills the screen with a solid blue, then draws two images meeting at one
                    // point: the first is anchored bottom-centre and the second top-centre, so
                    // they join at centerY - 35.
                    graphics.setColor(0, 140, 206);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(Image.createImage("/t/t00.png"), centerX, centerY - 20 - 15, 33);
                    graphics.drawImage(Image.createImage("/t/t01.png"), centerX, centerY - 20 - 15, 17);
                    System.gc();
                    if (bonusCount > 0) {
                        this.drawTitle(graphics);
                    }
            }

            // The clip is reset again because the mode setup may have changed it.
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } catch (Exception e) {
            // Any exception is reported with the tag shown, and the state already changed before
            // it stays in place.
            Zol.showError(e, "ChangeMode");
        }

    }
}
