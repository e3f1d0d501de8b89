/*
 * Draws one frame of the game and also drives its step-by-step logic, because paint both renders
 * and advances per-frame counters. Each call first copies offscreenImage to the screen, then
 * switches on gameMode, and inside some modes on gameState, to draw menus, gameplay, dialogs, the
 * shop, intro scenes and the loading screens. Many modes use the shared static counters coins,
 * timer and animFrame as frame or step counters and call changeMode once a counter reaches its
 * limit, so mode changes happen only from inside paint. Several modes load images a few at a time
 * over successive frames. A single catch around the body drops the rest of any frame that throws.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose state lives mostly in static fields, so every instance shares the same
 * mode, counters and actors; the image and string fields belong to the instance.
 */
public final class GameCanvas
   extends FullCanvas
   implements TileData, TileBase, MapData, Runnable {
   /**
    * Static loop counter shared by almost every loop in paint; its value after a loop is sometimes
    * used too, such as the digit count in mode 13.
    */
   private static int row;
   /**
    * Style argument for drawText: 1 marks the highlighted row and 2 the others. Mode 13 also uses
    * it as scratch space while counting digits.
    */
   private static int buttonState;
   private static int lineIndex;
   private static int menuOffset;
   private static int baseY;
   private static int attackReach;
   private static int areaIndex;
   /**
    * Top-level mode read by the switch in paint; besides changeMode, mode 100 and the loading mode
    * 800 also assign it directly.
    */
   public static int gameMode = 0;
   /**
    * Read only by mode 13, which blanks the bottom strip unless this equals 22.
    */
   private static int lastMode = 0;
   /**
    * Sub-state for modes 2, 3 and 22, for example 3 for live play, 5 for a text dialog and 7 or 20
    * for a pop-up list.
    */
   public static int gameState = 0;
   private static int centerX;
   private static int centerY;
   public static int screenWidth;
   private static int screenHeight;
   private static int animFrame = 0;
   /**
    * Used as a per-mode step counter rather than only a count: loading modes index their batches
    * with it, dialog modes pass it to drawDialog as the page, and mode 14 uses it as the scroll
    * offset.
    */
   public static int coins = 0;
   /**
    * Secondary frame counter; the shop modes also use it as the selected item index from 0 to 5.
    */
   public static int timer = 0;
   private static int choiceIndex = 0;
   /**
    * Index of the highlighted row in the menu lists; a row is drawn highlighted when this equals
    * its index.
    */
   private static int cooldown = 0;
   private static int actionIndex = 0;
   private static int currentMap = 0;
   private static int cellIndex = 0;
   private static int baseOffset = 0;
   private static int allEnemiesDefeated = 0;
   /**
    * bounds[0] and bounds[1] are compared with actor 0's posX to decide whether an exit action
    * fires.
    */
   private static int[] bounds = new int[4];
   public static int level = 0;
   /**
    * A nonzero entry enables the matching exit action once allEnemiesDefeated is set.
    */
   private static int[] itemCounts = new int[4];
   /**
    * Only effectPositions[2][0] is read here; a positive value opens confirmation dialog 99.
    */
   private static int[][] effectPositions = new int[5][3];
   private static int actionType = 0;
   /**
    * Score stored in hundreds: the screens append "00", so 12 is shown as 1200.
    */
   private static int goldHundreds = 0;
   /**
    * Best score in the same hundreds units as goldHundreds; it is replaced and saved when the
    * bonus countdown ends with a higher score.
    */
   private static int highScore = 0;
   /**
    * While nonzero, enemy updates are skipped in live play and it counts down by one per frame.
    */
   private static int idleTimer = 0;
   public static int bonus = 0;
   private static int comboTimer = 0;
   /**
    * Scene index for mode 14; steps 0 to 5 and 6 to 11 follow different paths when a scene
    * finishes.
    */
   private static int introStep;
   /**
    * X position passed to drawWrappedText for the scrolling intro text.
    */
   private static int sceneWidthCode;
   private static int questIndex;
   private static int entryIndex;
   private static int distance;
   private static int areaIndex2 = 0;
   private static int bossFlag2 = 0;
   private static int bossIndex;
   /**
    * Multiplier on several vertical offsets, such as the speech bubble height and bottom bars.
    */
   private static int scale = 1;
   public static int dialogId = 0;
   private static int questType;
   /**
    * Six counts drawn as tiny digits over the shop grid.
    */
   private static int[] itemCounts2 = new int[6];
   private static int extraFlagB = 0;
   /**
    * Countdown that the block after the switch lowers by one every ten qualifying frames. While it
    * is above zero, list lengths and the map header position change.
    */
   private static int bonusCount = 0;
   /**
    * Drawn in mode 13 after a colon.
    */
   private static int bonusKills = 0;
   public static GamePlayer[] actors;
   private Image[] sprites;
   private Image[] actorSprites;
   /**
    * Filled six per step by mode 100, twelve slots in all.
    */
   private Image[] digitImages;
   private Image[] effectImages;
   /**
    * Filled four per step by mode 100, sixteen slots in all.
    */
   private Image[] iconImages;
   private Image menuBackground;
   private Image loadingBackground;
   private Image loadingFrameLeft;
   private Image loadingFrameRight;
   private Image numImage;
   /**
    * Filled four per step by mode 24, twelve slots in all.
    */
   private Image[] effectSprites;
   /**
    * True until the first run of loading mode 800 ends; that run always takes 40 steps and also
    * loads the character sprites.
    */
   private static boolean firstLoad = true;
   /**
    * One-shot flag for intro steps 9 and 10, set when a step starts so its drawing through
    * this.graphics happens on a single frame.
    */
   private static boolean finished;
   private static int blinkCounter;
   private static int drawX;
   private static int drawY2;
   private static int cursorRow;
   private String[] menuLabels;
   private String[] mapNames;
   private Graphics graphics;
   private Image offscreenImage;
   private Image hudImage;
   private Image cursorImage;
   private Image arrowImage;
   private Image bigImageA;
   private Image bigImageB;
   private String[] labels;
   private IntroAnimation dialog;
   /**
    * When true, mode 800 clears the sprites cache on its next frame before loading starts.
    */
   private boolean deferSwitch;
   /**
    * Mode that loading mode 800 switches to when done; 2 selects the menu load list and 3 a
    * per-map list.
    */
   private int cursorX;
   /**
    * Index of the current step in mode 800; it rises by one per frame and is reset when loading
    * ends.
    */
   private int cursorY;
   /**
    * Sprite ids for mode 800 to load, one per frame; it is chosen on the first loading frame and
    * cleared at the end.
    */
   private short[] loadSequence;
   private static int savedSlot = 0;
   private static String[] codeNames = new String[]{"CN", ""};

   /**
    * Runs the whole frame; no frame or loop timing is shown, so the counters here advance once per
    * paint call.
    */
   public final void paint(Graphics g) {
      // Resets the clip on each call, because many cases narrow it to draw one region of a sprite
      // sheet.
      g.setClip(0, 0, screenWidth, screenHeight);

      try {
         // The offscreen image is the backdrop for every mode; anchor 20 is TOP|LEFT, so it covers
         // the canvas from the origin.
         g.drawImage(this.offscreenImage, 0, 0, 20);
         // Blacks out a 9-pixel strip at the bottom in mode 3, where the corner markers are drawn
         // later.
         if (gameMode == 3) {
            g.setColor(0);
            g.fillRect(0, screenHeight - 9, screenWidth, 9);
         }

         System.out.println(new StringBuffer("GameMode = ").append(gameMode).toString());
         switch (gameMode) {
            case 0:
               // Boot step: from the second call on, each call loads ten head images. coins 1
               // loads indices 0 to 9 and coins 4 loads 30 to 39; indices above 37 reuse
               // actorSprites[49] instead of loading a file.
               if (coins > 0) {
                  for (row = coins * 10 - 10; row < coins * 10; ++row) {
                     if (row > 37) {
                        this.effectImages[row] = this.actorSprites[49];
                     } else {
                        this.effectImages[row] = Image.createImage(new StringBuffer("/jola/head[").append(row).append("].png").toString());
                        System.gc();
                     }
                  }
               }

               ++coins;
               // After the fifth call, coins is cleared for the next mode and loading goes on in
               // mode 24.
               if (coins == 5) {
                  coins = 0;
                  changeMode(this.graphics, 24);
               }
               break;
            case 1:
               // animFrame cycles 0, 1, 2, so labels[10] shows on two frames out of every three
               // and blinks.
               if (animFrame < 2) {
                  g.setColor(16711680);
                  drawText(g, centerX, centerY + 80, this.labels[10], 1, 1);
               }

               ++animFrame;
               if (animFrame == 3) {
                  animFrame = 0;
               }
               break;
            case 2:
               switch (gameState) {
                  case 0:
                     // Seven buttons spaced 22 pixels apart, starting 80 pixels above the centre;
                     // each is a two-tone border over a grey fill.
                     for (row = 0; row < 7; ++row) {
                        String[] entries = new String[]{"开始游戏", "更多游戏", "设置", "帮助", "积分", "关于", "退出"};
                        drawX = centerX - 50;
                        drawY2 = centerY - 80 + row * 22;
                        g.setColor(6, 0, 127);
                        g.drawRect(drawX, drawY2, 99, 19);
                        g.setColor(83, 80, 127);
                        g.drawRect(drawX + 1, drawY2 + 1, 97, 17);
                        g.setColor(152, 168, 181);
                        g.fillRect(drawX + 2, drawY2 + 2, 96, 16);
                        // The text y is drawY2 + 2 - (2 - buttonState), so the highlighted row
                        // (state 1) sits at drawY2 + 1 and the others at drawY2 + 2, a one-pixel
                        // lift.
                        buttonState = 2;
                        if (cooldown == row) {
                           buttonState = 1;
                        }

                        // The more-games entry is drawn in red through the native drawString,
                        // centred by anchor 17, instead of through drawText.
                        if (entries[row].equals("更多游戏")) {
                           g.setColor(16711680);
                           g.drawString(entries[row], centerX, drawY2 + 2 - (2 - buttonState), 17);
                        } else {
                           drawText(g, centerX, drawY2 + 2 - (2 - buttonState), entries[row], 1, buttonState);
                        }
                     }

                     // After the loop drawX still holds the last row's left edge, so the cursor is
                     // placed 20 pixels left of the buttons and next to the highlighted row.
                     drawX -= 20;
                     drawY2 = centerY - 79 + cooldown * 22;
                     // The 19 by 15 clip plus the negative offset shows only one region of the
                     // cursorImage sheet; the clip is reset right after so later drawing is not
                     // cut off.
                     g.setClip(drawX, drawY2, 19, 15);
                     g.drawImage(this.cursorImage, drawX - 120, drawY2 - 49, 20);
                     g.setClip(0, 0, screenWidth, screenHeight);
                     g.setColor(0, 0, 0);
                     // A black 20-pixel band at the bottom sits behind the soft-key labels.
                     g.fillRect(0, screenHeight - 20, screenWidth, 20);
                     drawMenuLabel(g, 0, 0);
                     break;
                  case 1:
                  case 2:
                     // Two-button sub-menu shared by states 1 and 2; the label index is 6 +
                     // ((gameState - 1) << 1) + row, so state 1 uses labels 6 and 7 and state 2
                     // uses 8 and 9.
                     for (row = 0; row < 2; ++row) {
                        drawX = centerX - 58;
                        drawY2 = centerY - 40 + row * 22;
                        g.setColor(6, 0, 127);
                        g.drawRect(drawX, drawY2, 115, 19);
                        g.setColor(83, 80, 127);
                        g.drawRect(drawX + 1, drawY2 + 1, 113, 17);
                        g.setColor(152, 168, 181);
                        g.fillRect(drawX + 2, drawY2 + 2, 112, 16);
                        buttonState = 2;
                        if (cooldown == row) {
                           buttonState = 1;
                        }

                        drawText(g, centerX, drawY2 + 2 - (2 - buttonState), this.labels[6 + (gameState - 1 << 1) + row], 1, buttonState);
                     }

                     drawX -= 20;
                     drawY2 = centerY - 39 + cooldown * 22;
                     g.setClip(drawX, drawY2, 19, 15);
                     g.drawImage(this.cursorImage, drawX - 120, drawY2 - 49, 20);
                     g.setClip(0, 0, screenWidth, screenHeight);
                     g.setColor(0, 0, 0);
                     g.fillRect(0, screenHeight - 20, screenWidth, 20);
                     drawMenuLabel(g, 0, 0);
                     drawMenuLabel(g, 2, 1);
                     break;
                  default:
                     break;
               }

               // Runs for every gameState of mode 2, so the frame and scene are drawn over
               // whichever menu was drawn above.
               drawMenuFrame(g);
               g.setClip(0, 0, screenWidth, screenHeight);
               paintScene2(g);
               drawMenuLabel(g, 0, 0);
               break;
            case 3:
               switch (gameState) {
                  case 3:
                     // Live play: map tiles and cells are drawn first, then enemies move unless
                     // idleTimer is still counting down.
                     drawTiles(g);
                     drawCells(g);
                     if (idleTimer == 0) {
                        updateEnemies();
                     } else {
                        --idleTimer;
                     }

                     paintScene2(g);
                     paintHud(g);
                     // Switches to dialog 99 with the cursor on the first option; the switch takes
                     // effect on the next frame because this frame keeps drawing.
                     if (effectPositions[2][0] > 0) {
                        dialogId = 99;
                        cooldown = 0;
                        gameState = 5;
                     }

                     updateClearedState();
                     // When bossFlag2 is 2 the map is reloaded through mode 3 and the frame ends
                     // here, skipping the exit checks and the bonus countdown.
                     if (bossFlag2 == 2) {
                        changeMode(this.graphics, 3);
                        return;
                     }

                     // Once allEnemiesDefeated is set, at most one exit action fires per frame,
                     // checked in this order: left exit, right exit, then actions 2 and 1 when the
                     // value is 2, and a plain update when it is 3.
                     if (allEnemiesDefeated > 0) {
                        // The left exit needs getActorMp(0) to be 0, itemCounts[0] set and posX of
                        // at least bounds[0]; posX > bounds[0] - 1 is the same test as posX >=
                        // bounds[0].
                        if (getActorMp(0) == 0 && itemCounts[0] != 0 && actors[0].posX > bounds[0] - 1) {
                           actionType = 4;
                           updatePlayer();
                        } else if (getActorMp(0) == 1 && itemCounts[1] != 0 && actors[0].posX < bounds[1] + 1) {
                           // The right exit is blocked at one spot: map 2, cell 1, with actor 0 at
                           // x 11.
                           if (currentMap != 2 || cellIndex != 1 || actors[0].x != 11) {
                              actionType = 8;
                              updatePlayer();
                           }
                        } else if (itemCounts[2] != 0 && allEnemiesDefeated == 2) {
                           actionType = 2;
                           updatePlayer();
                        } else if (itemCounts[3] != 0 && allEnemiesDefeated == 2) {
                           actionType = 1;
                           updatePlayer();
                        } else if (allEnemiesDefeated == 3) {
                           updatePlayer();
                        }

                        // timer cycles 0 to 3, so the door markers show on three frames out of
                        // four.
                        if (timer > 0) {
                           drawDoorMarkers(g);
                        }

                        ++timer;
                        if (timer == 4) {
                           timer = 0;
                        }
                     }

                     drawMessage(g);
                     // Copies two 9 by 9 regions of cursorImage into the bottom corners; the clip
                     // limits each draw to its region.
                     g.setClip(screenWidth - 12, screenHeight - 9, 9, 9);
                     g.drawImage(this.cursorImage, screenWidth - 12 - 170, screenHeight - 9 - 25, 20);
                     g.setClip(1, screenHeight - 9, 9, 9);
                     g.drawImage(this.cursorImage, -169, screenHeight - 9 - 25, 20);
                     g.setClip(1, screenHeight - 9, 9, 9);
                     g.drawImage(this.cursorImage, -169, screenHeight - 9 - 25, 20);
                     break;
                  case 4:
                     paintHud(g);
                     drawWorld(g);
                     break;
                  case 5:
                     // Dialogs 99 and 98 use fixed labels, 99 with two soft keys; any other id
                     // loads the "pus" string table for that id on its first frame and keeps it in
                     // menuLabels.
                     if (dialogId == 99 || dialogId == 98) {
                        paintHud(g);
                        if (dialogId == 99) {
                           cursorRow = countLines(this.labels[15], 100, 2);
                           // The frame's half height is half of lines × 20, plus 5. For three
                           // lines that gives 35, and the text starts 33 pixels above the centre.
                           drawFrame(g, 60, (cursorRow * 20 >> 1) + 5, 0);
                           drawWrappedText(g, centerX, centerY - (cursorRow * 20 >> 1) - 3, this.labels[15], 100, 1, 2, 1);
                           drawMenuLabel(g, 0, 4);
                           drawMenuLabel(g, 2, 5);
                        } else if (dialogId == 98) {
                           drawFrame(g, 40, 10, 0);
                           drawText(g, centerX, centerY - 7, this.labels[21], 1, 2);
                           drawMenuLabel(g, 0, 2);
                        }
                     } else {
                        if (this.menuLabels == null) {
                           this.menuLabels = loadStrings(new StringBuffer("pus").append(dialogId).toString());
                        }

                        paintHud(g);
                        cursorRow = countLines(this.menuLabels[0], 110, 2);
                        drawFrame(g, 60, (cursorRow * 20 >> 1) + 5, 0);
                        drawWrappedText(g, centerX, centerY - (cursorRow * 20 >> 1) - 3, this.menuLabels[0], 110, 1, 2, 1);
                        drawMenuLabel(g, 0, 2);
                     }
                     break;
                  case 6:
                     // The quest result text is loaded once: questType 0 uses the table for
                     // questIndex - 1, other types use the one for distance.
                     if (this.menuLabels == null) {
                        if (questType == 0) {
                           this.menuLabels = loadStrings(new StringBuffer("quest").append(questIndex - 1).toString());
                        } else {
                           this.menuLabels = loadStrings(new StringBuffer("subqe").append(distance).toString());
                        }
                     }

                     paintHud(g);
                     paintResult(g);
                     drawMenuLabel(g, 2, 1);
                     break;
                  case 7:
                  case 20:
                     // States 7 and 20 are pop-up lists over the HUD; the label table is loaded
                     // here if it was cleared.
                     if (this.labels == null) {
                        this.labels = loadStrings("menuname");
                     }

                     paintHud(g);
                     g.setColor(0);
                     g.drawImage(this.menuBackground, 40, 90, 0);
                     if (gameState == 7) {
                        // The highlight bar is label length × 20 + 6 wide and centred, so a
                        // four-character label gets an 86-pixel bar. getRoomValue(3, row) maps
                        // each row to its label index.
                        cursorRow = this.labels[getRoomValue(3, cooldown)].length() * 20 + 6;
                        g.fillRect(centerX - cursorRow / 2, centerY - 40 + cooldown * 20 - 2, cursorRow + 1, 20);

                        for (row = 0; row < 4; ++row) {
                           drawX = centerX - 40;
                           drawY2 = centerY - 43 + row * 20;
                           drawText(g, centerX, drawY2, this.labels[getRoomValue(3, row)], 1, 1);
                        }
                     } else {
                        int itemCount;
                        int offsetY;
                        // The length of the state 20 list depends on progress. It has four rows
                        // with no shift when no bonus is running, areaIndex2 is 0 to 2 and
                        // distance is below 5, three rows shifted down 10 otherwise, and two rows
                        // shifted 15 while bonusCount is above zero.
                        if (bonusCount == 0) {
                           if (areaIndex2 >= 0 && areaIndex2 < 3 && distance < 5) {
                              itemCount = 4;
                              offsetY = 0;
                           } else {
                              itemCount = 3;
                              offsetY = 10;
                           }
                        } else {
                           itemCount = 2;
                           offsetY = 15;
                        }

                        cursorRow = this.labels[52 + cooldown].length() * 20 + 6;
                        g.fillRect(centerX - cursorRow / 2, centerY - 40 + cooldown * 20 - 2 + offsetY, cursorRow + 1, 20);

                        for (row = 0; row < itemCount; ++row) {
                           drawX = centerX - 40;
                           drawY2 = centerY - 43 + row * 20 + offsetY;
                           drawText(g, centerX, drawY2, this.labels[52 + row], 1, 1);
                        }
                     }

                     drawMenuLabel(g, 0, 0);
                     drawMenuLabel(g, 2, 1);
                     break;
                  case 8:
                     paintHud(g);
                     paintMenu(g);
                     break;
                  case 9:
                     paintHud(g);
                     // Help pages above 7 skip one page number, so actionIndex 8 shows page 9; the
                     // counter still shows actionIndex out of 9.
                     if (actionIndex <= 7) {
                        paintHelp(g, actionIndex);
                     } else {
                        paintHelp(g, actionIndex + 1);
                     }

                     paintLevelCounter(g, actionIndex, 9);
                     drawMenuLabel(g, 2, 1);
                     break;
                  case 10:
                     paintHud(g);
                     drawStatusBar(g);
                     break;
                  case 11:
                     paintHud(g);
                     // The state 11 pop-up keeps the scene moving underneath; its two buttons are
                     // 32 pixels apart, and the selected one is marked by a dark outline rather
                     // than a text style.
                     drawCells(g);
                     updateEnemies();
                     paintScene2(g);
                     paintHud(g);
                     g.setColor(255, 219, 85);
                     g.fillRect(centerX - 45, centerY - 50 - 20, 90, 110);
                     g.setColor(255, 170, 0);
                     g.drawRect(centerX - 44, centerY - 49 - 20, 87, 107);
                     drawText(g, centerX, centerY - 42 - 20, this.labels[66], 1, 2);

                     for (row = 0; row < 2; ++row) {
                        drawX = centerX - 40;
                        drawY2 = centerY - 24 + (row << 5) - 20;
                        g.setColor(255, 170, 0);
                        g.fillRect(drawX + 2, drawY2 + 2, 76, 23);
                        buttonState = 2;
                        if (cooldown == row) {
                           g.setColor(222, 73, 0);
                           g.drawRect(drawX + 1, drawY2 + 1, 77, 24);
                        }

                        drawText(g, centerX, drawY2 + 2, this.labels[getRoomValue(4, row)], 1, buttonState);
                     }

                     // coins counts frames from 1 to 25 and then wraps, so applyMenuKey(0) fires
                     // once on the fifth frame of each cycle unless something else resets coins.
                     ++coins;
                     if (coins == 5) {
                        applyMenuKey(0);
                     }

                     if (coins == 25) {
                        coins = 0;
                     }

                     // Soft-key label for the first two rows, status bar otherwise.
                     if (cooldown < 2) {
                        drawMenuLabel(g, 0, 0);
                     } else {
                        drawStatusBar(g);
                     }
                     break;
                  default:
                     break;
               }
               break;
            case 5:
               // Same help pager as gameState 9, but drawn without the HUD.
               if (actionIndex <= 7) {
                  paintHelp(g, actionIndex);
               } else {
                  paintHelp(g, actionIndex + 1);
               }

               paintLevelCounter(g, actionIndex, 9);
               drawMenuLabel(g, 2, 1);
               break;
            case 6:
               paintMenu(g);
               break;
            case 7:
            case 8: {
               drawFrame(g, 60, 25, 0);
               // Mode 7 loads the "gamestr0" table and mode 8 loads "gamestr5", because pageIndex
               // × 5 is 0 or 5.
               int pageIndex = gameMode - 7;
               if (this.menuLabels == null) {
                  this.menuLabels = loadStrings(new StringBuffer("gamestr").append(pageIndex * 5).toString());
               }

               cursorRow = countLines(this.menuLabels[0], 100, 2);
               drawWrappedText(g, centerX - 50, centerY - (cursorRow * 20 >> 1) - 3, this.menuLabels[0], 100, 4, 2, 1);
               drawMenuLabel(g, 0, 4);
               drawMenuLabel(g, 2, 5);
               break;
            }
            case 9: {
               g.drawImage(this.menuBackground, 40, 80, 0);
               drawText(g, centerX, centerY - 55 - 10, new StringBuffer("<").append(this.labels[3]).append(">").toString(), 1, 1);
               drawText(g, centerX, centerY - 55 + 5, new StringBuffer("[").append(this.labels[7]).append("]").toString(), 1, 2);
               // drawWrappedText returns the number of lines, so the score goes (lines - 1) × 12 +
               // 20 below the label; for two lines that is 32 pixels.
               int scoreOffset = (drawWrappedText(g, centerX, centerY - 30, this.labels[64], 140, 1, 1, 1) - 1) * 12 + 20;
               // goldHundreds is shown with "00" appended; zero is drawn as a single "0" so that
               // "000" never appears.
               if (goldHundreds > 0) {
                  drawText(g, centerX, centerY - 30 + scoreOffset, new StringBuffer(String.valueOf(goldHundreds)).append("00").toString(), 1, 2);
               } else {
                  drawText(g, centerX, centerY - 30 + scoreOffset, "0", 1, 2);
               }

               scoreOffset += 25;
               // The high-score label starts 25 pixels below the score, and its own wrapped height
               // pushes the value further down.
               int highScoreOffset = scoreOffset + ((drawWrappedText(g, centerX, centerY - 30 + scoreOffset, this.labels[32], 140, 1, 1, 1) - 1) * 12 + 20);
               if (highScore > 0) {
                  drawText(g, centerX, centerY - 30 + highScoreOffset, new StringBuffer(String.valueOf(highScore)).append("00").toString(), 1, 2);
               } else {
                  drawText(g, centerX, centerY - 30 + highScoreOffset, "0", 1, 2);
               }

               drawMenuLabel(g, 2, 1);
               break;
            }
            // Fixed text screen: the "gamestr1" table is loaded once and drawn in a frame with a
            // single soft key.
            case 11:
               if (this.menuLabels == null) {
                  this.menuLabels = loadStrings("gamestr1");
               }

               drawFrame(g, 60, 35, 0);
               cursorRow = countLines(this.menuLabels[0], 100, 2);
               drawWrappedText(g, centerX - 50, centerY - (cursorRow * 20 >> 1) - 3, this.menuLabels[0], 100, 4, 2, 1);
               drawMenuLabel(g, 2, 1);
               break;
            case 12:
               if (this.menuLabels == null) {
                  this.menuLabels = loadStrings("gamestr2");
               }

               // The arrow is taken from arrowImage through an 18 by 14 clip at an 8-pixel offset.
               drawFrame(g, 60, 37, -2);
               cursorRow = countLines(this.menuLabels[0], 100, 2);
               drawWrappedText(g, centerX, centerY - (cursorRow * 9 >> 1) - 15, this.menuLabels[0], 100, 1, 2, 1);
               drawX = centerX - 3 - 8;
               drawY2 = centerY + 28 - 13;
               g.setClip(drawX, drawY2, 18, 14);
               g.drawImage(this.arrowImage, drawX - 8, drawY2, 20);
               drawMenuLabel(g, 0, 2);
               drawMenuLabel(g, 2, 1);
               break;
            case 13:
               drawMessage(g);
               drawFrame(g, 52, 48, 0);
               drawX = centerX - 10 - 8;
               drawY2 = centerY - 25 - 13;
               g.setClip(drawX, drawY2, 18, 14);
               g.drawImage(this.arrowImage, drawX - 8, drawY2, 20);
               // Result panel: the kill count next to the arrow, then the score and high-score
               // labels.
               drawText(g, centerX + 5, centerY - 35, new StringBuffer(":").append(bonusKills).toString(), 4, 2);
               drawText(g, centerX, centerY - 20, this.labels[31], 1, 2);
               drawText(g, centerX, centerY + 8, this.labels[32], 1, 2);
               buttonState = goldHundreds;

               // count the digits to centre the number
               for (row = 0; buttonState > 0; ++row) {
                  buttonState /= 10;
               }

               // After the loop row holds the digit count, 0 for a score of 0, and the number
               // shifts left by row × 5 / 2 + (row % 2) × 3. Three digits give 7 + 3, so it starts
               // at centerX - 10.
               drawNumber(g, centerX - (row * 5 / 2 + row % 2 * 3), centerY - 5, goldHundreds, 1);
               buttonState = highScore;

               // Same digit count and centring for the high score.
               for (row = 0; buttonState > 0; ++row) {
                  buttonState /= 10;
               }

               drawNumber(g, centerX - (row * 5 / 2 + row % 2 * 3), centerY + 23, highScore, 1);
               if (lastMode != 22) {
                  g.setColor(0);
                  g.fillRect(0, screenHeight - 9, screenWidth, 9);
               }

               drawMenuLabel(g, 0, 2);
               break;
            case 14:
               if (this.menuLabels == null) {
                  // The intro text table for the current step is loaded once; a finished scene
                  // sets menuLabels to null so the next step loads its own.
                  this.menuLabels = loadStrings(new StringBuffer("ops").append(introStep).toString());
               }

               // coins rises by one each frame and is subtracted from the text y, so the text
               // scrolls up one pixel per frame; areaIndex adds up the wrapped lines so each entry
               // starts below the last.
               ++coins;
               areaIndex = 0;

               for (lineIndex = 0; lineIndex < this.menuLabels.length; ++lineIndex) {
                  areaIndex += drawWrappedText(g, sceneWidthCode, screenHeight - 8 * scale - coins + areaIndex * 20, this.menuLabels[lineIndex], 240, 4, 1, 0);
               }

               // Centres a 72-pixel picture in the upper half: on a 320-pixel-high screen, (160 -
               // 72) / 2 = 44.
               baseY = (screenHeight / 2 - 72) / 2;
               // Steps 9 and 10 keep the upper half instead of clearing it, because they draw
               // their picture through this.graphics rather than g.
               if (introStep != 9 && introStep != 10) {
                  fillFrame(g, 0, 0, screenWidth, screenHeight / 2, 0, 0, 0);
               }

               // Steps 0 to 5 draw bigImageA and bigImageB side by side, with bigImageA starting
               // 101 pixels left of centre.
               if (introStep < 6) {
                  drawImageFull(g, centerX - 101, baseY, this.bigImageA);
                  drawImageFull(g, centerX, baseY, this.bigImageB);
               }

               switch (introStep) {
                  case 6:
                     g.drawImage(this.bigImageA, centerX, baseY, 17);
                     g.drawImage(this.bigImageB, centerX - 20, baseY + 57, 33);
                     break;
                  case 7:
                     g.drawImage(this.bigImageA, centerX, baseY, 17);
                     // The NPC frame swaps between 0 and 1 every four frames and shifts two pixels
                     // with it; the image is loaded again on every frame of this step.
                     g.drawImage(Image.createImage(new StringBuffer("/jola/npc[").append(animFrame).append("].png").toString()), centerX - 20 + (animFrame << 1), baseY + 57, 33);
                     drawImageFull(g, centerX + 17, baseY + 57 - 20, this.effectImages[0]);
                     g.drawImage(this.iconImages[2], centerX + 55, baseY + 57, 33);
                     ++timer;
                     if (timer % 4 == 0) {
                        if (animFrame == 0) {
                           animFrame = 1;
                        } else {
                           animFrame = 0;
                        }
                     }

                     System.gc();
                     break;
                  case 8:
                     // The test uses timer's old value, so it flashes on five frames, from old
                     // values 0 to 4. The new value after the increment is odd first, so the flash
                     // starts black and then alternates with white.
                     if (timer++ <= 4) {
                        if (timer % 2 == 0) {
                           g.setColor(16777215);
                        } else {
                           g.setColor(0);
                        }

                        g.fillRect(0, 0, screenWidth, screenHeight - 10);
                     }
                     break;
                  case 9:
                     // The first frame of step 9 draws the effect image twice through
                     // this.graphics and then drops the reference. Later frames call setState on
                     // actor 0 at timer 2, 5 and 7.
                     if (finished) {
                        this.graphics.setClip(0, 0, screenWidth, screenHeight);
                        this.bigImageA = Image.createImage("/t/effect[43].png");
                        drawImageFull(this.graphics, centerX - 120, baseY + 15, this.bigImageA);
                        drawImageFull(this.graphics, centerX, baseY + 15, this.bigImageA);
                        this.bigImageA = null;
                        finished = false;
                        System.gc();
                     } else {
                        if (++timer == 2) {
                           setState(0, 2, 0);
                        } else if (timer == 5) {
                           setState(0, 6, 0);
                        } else if (timer == 7) {
                           setState(0, 47, 1);
                        }

                        paintScene2(g);
                     }
                     break;
                  case 10:
                     if (finished) {
                        // Step 10 draws the cut image once, then redraws only the top half of
                        // offscreenImage by clipping to centerY.
                        this.graphics.drawImage(Image.createImage("/t/cut[0].png"), centerX, baseY + 15 + 41, 33);
                        finished = false;
                     }

                     g.setClip(0, 0, screenWidth, centerY);
                     g.drawImage(this.offscreenImage, 0, 0, 20);
                     break;
                  case 11:
                     g.drawImage(this.bigImageA, centerX, baseY, 17);
                     break;
                  default:
                     break;
               }

               g.setClip(0, 0, screenWidth, screenHeight);
               // Bottom bar with labels[50] on the right and labels[11]:labels[13] on the left.
               fillFrame(g, 0, screenHeight - 20 * scale, screenWidth, screenHeight, 0, 0, 0);
               g.setColor(16777215);
               drawText(g, screenWidth - 4 - this.labels[50].length() * 20, screenHeight - 23, this.labels[50], 4, 1);
               drawText(g, 3, screenHeight - 23, new StringBuffer(String.valueOf(this.labels[11])).append(":").append(this.labels[13]).toString(), 4, 1);
               // A scene ends when the scroll passes areaIndex × 20 + screenHeight / 2 - 10 ×
               // scale + 25. For five lines on a 320-pixel screen with scale 1 that is 100 + 160 -
               // 10 + 25 = 275 frames.
               if (coins > areaIndex * 20 + screenHeight / 2 - 10 * scale + 25) {
                  coins = 0;
                  timer = 0;
                  this.menuLabels = null;
                  // Steps 0 to 4 call loadEntry and return to play through mode 3. When step 5
                  // ends, introStep jumps to 11 and mode 14 restarts.
                  if (introStep < 6) {
                     stopAudio();
                     if (introStep < 5) {
                        loadEntry();
                     }

                     ++introStep;
                     if (introStep == 6) {
                        introStep = 11;
                        changeMode(this.graphics, 14);
                     } else {
                        this.deferSwitch = true;
                        changeMode(this.graphics, 3);
                     }
                  } else if (introStep == 11) {
                     stopAudio();
                     this.deferSwitch = true;
                     cooldown = 0;
                     changeMode(this.graphics, 2);
                  } else {
                     // Steps 6 to 10 advance within mode 14. Reaching 9 places actor 0 for the
                     // scripted scene, and moving past 10 clears the intro images and goes to mode
                     // 15.
                     ++introStep;
                     finished = true;
                     if (introStep == 9) {
                        this.graphics.setClip(0, 0, screenWidth, screenHeight);
                        setupActor(0, 1, centerX - 60, baseY + 50, 0, 1000, 1, 1, 0);
                        // actor 0 keeps this y as anchorY, matching the place where setupActor put
                        // it.
                        baseOffset = baseY + 50;
                        actors[0].anchorY = baseOffset;
                        setState(0, 0, 0);
                     }

                     if (introStep == 11) {
                        stopAudio();
                        introStep = 0;
                        this.bigImageA = null;
                        this.bigImageB = null;
                        System.gc();
                        changeMode(this.graphics, 15);
                     }
                  }
               }
               break;
            case 15:
               // The title bobs on a four-frame cycle: animFrame is -1 at timer 1, 1 at timer 3
               // and 0 otherwise, so the title moves up one pixel and down one pixel.
               drawText(g, centerX, centerY - 31 - animFrame, this.labels[23], 1, 1);
               drawWrappedText(g, centerX, centerY - 10, this.menuLabels[0], 120, 1, 1, 1);
               ++timer;
               if (timer == 1) {
                  animFrame = -1;
               } else if (timer == 3) {
                  animFrame = 1;
               } else {
                  animFrame = 0;
               }

               if (timer == 4) {
                  timer = 0;
               }
               break;
            case 16:
               g.setColor(0);
               // Letterbox bars: the top one is centerY × 2 / 8 high and the bottom one covers the
               // last 45 pixels; actor 0 is parked 40 pixels left of centre.
               g.fillRect(0, 0, screenWidth, (centerY << 1) / 8);
               g.fillRect(0, screenHeight - 45, screenWidth, 46);
               actors[0].animIndex = 0;
               actors[0].posX = centerX - 40;
               // With bossIndex of 7 or more, actor 1 stays visible except on late pages of
               // entries 12 and 18. Lower values draw an NPC image from bossIndex × 2 instead,
               // except on late pages of entries 17 and 18.
               if (bossIndex >= 7) {
                  actors[1].visible = 1;
                  switch (entryIndex) {
                     case 12:
                        if (coins >= 3) {
                           actors[1].visible = 0;
                        }
                        break;
                     case 18:
                        if (coins >= 5) {
                           actors[1].visible = 0;
                        }
                        break;
                     default:
                        break;
                  }
               } else if (bossIndex >= 0) {
                  if ((entryIndex != 17 || coins < 7) && (entryIndex != 18 || coins < 5)) {
                     g.drawImage(Image.createImage(new StringBuffer("/jola/npc[").append(bossIndex << 1).append("].png").toString()), centerX + 40, actors[0].posY - 9, 33);
                     System.gc();
                  } else {
                     actors[1].visible = 0;
                  }
               }

               // barLength returns 33 when the conversation for this entry and page is over;
               // otherwise its sign picks the side of the speech bubble.
               baseY = barLength(TileData.patterns[entryIndex], coins);
               if (baseY == 33) {
                  stopAudio();
                  if (entryIndex == 0) {
                     applyMenuKey(26);
                  }

                  // Ending an entry advances entryIndex. When it reaches the threshold for the
                  // current quest, mode 14 follows quest 7 and mode 15 follows any other quest,
                  // and the frame ends.
                  ++entryIndex;
                  if (bossFlag2 == 2) {
                     bossFlag2 = 3;
                  }

                  if (TileData.thresholds[questIndex - 1] == entryIndex) {
                     if (questIndex == 7) {
                        changeMode(this.graphics, 14);
                     } else {
                        changeMode(this.graphics, 15);
                     }

                     return;
                  }

                  // Entering the first entry after the previous quest's threshold also triggers
                  // applyMenuKey(26).
                  if (questIndex > 1 && TileData.thresholds[questIndex - 2] + 1 == entryIndex) {
                     applyMenuKey(26);
                  }

                  changeMode(this.graphics, 3);
                  // Entry 4 opens dialog 10 as soon as play resumes; gameState is set after
                  // changeMode so it is not overwritten.
                  if (entryIndex == 4) {
                     dialogId = 10;
                     gameState = 5;
                  }
                  return;
               }

               // A positive result puts the bubble right of centre, at centerX - 19 on screens up
               // to 128 wide and centerX + 9 otherwise; zero or negative puts it left, at centerX
               // - 52 or centerX - 81.
               if (baseY > 0) {
                  if (screenWidth <= 128) {
                     attackReach = centerX - 19;
                  } else {
                     attackReach = centerX + 9;
                  }
               } else if (screenWidth <= 128) {
                  attackReach = centerX - 52;
               } else {
                  attackReach = centerX - 81;
               }

               // The bubble is 90 wide and sits 37 × scale above actor 0; coins is passed as the
               // page and 0 as the dialog kind.
               drawDialog(g, attackReach, actors[0].posY - 37 * scale, 90, coins, 0);
               paintScene2(g);
               g.setClip(0, 0, screenWidth, screenHeight);
               drawMenuLabel(g, 0, 2);
               break;
            case 17:
               g.setColor(0);
               g.fillRect(0, 0, screenWidth, (centerY << 1) / 8);
               g.fillRect(0, screenHeight - 45, screenWidth, 46);
               actors[0].animIndex = 0;
               actors[0].posX = centerX - 40;
               if (bossIndex >= 0) {
                  g.drawImage(Image.createImage(new StringBuffer("/jola/npc[").append(bossIndex << 1).append("].png").toString()), centerX + 40, actors[0].posY - 9, 33);
               }

               // Pattern index is distance × 2 + areaIndex2 / 2, so areaIndex2 values 0 and 1
               // share one pattern and 2 uses the next; distance 1 with areaIndex2 2 gives index
               // 3.
               baseY = barLength(TileData.groupPatterns[(distance << 1) + areaIndex2 / 2], coins);
               if (baseY == 33) {
                  stopAudio();
                  // When areaIndex2 reaches 3 it jumps to 4 and clears questType; dialog distance
                  // × 2 + 1 then opens. areaIndex2 is left at 5 unless a further distance remains
                  // below questIndex - 1, which restarts it at 0.
                  ++areaIndex2;
                  if (areaIndex2 == 3) {
                     areaIndex2 = 4;
                     questType = 0;
                  }

                  changeMode(this.graphics, 3);
                  if (areaIndex2 == 4) {
                     dialogId = (distance << 1) + 1;
                     gameState = 5;
                     areaIndex2 = 5;
                     if (distance < questIndex - 1) {
                        areaIndex2 = 0;
                        ++distance;
                     }
                  }
                  return;
               }

               if (baseY > 0) {
                  if (screenWidth <= 128) {
                     attackReach = centerX - 19;
                  } else {
                     attackReach = centerX + 9;
                  }
               } else if (screenWidth <= 128) {
                  attackReach = centerX - 52;
               } else {
                  attackReach = centerX - 81;
               }

               drawDialog(g, attackReach, actors[0].posY - 37 * scale, 90, coins, 1);
               paintScene2(g);
               drawMenuLabel(g, 0, 2);
               break;
            case 18:
               g.setColor(0);
               g.fillRect(0, 0, screenWidth, (centerY << 1) / 8);
               g.fillRect(0, screenHeight - 45, screenWidth, 46);
               actors[0].animIndex = 0;
               actors[0].posX = centerX - 40;
               g.drawImage(Image.createImage("/jola/npc[4].png"), centerX + 40, actors[0].posY - 9, 33);
               System.gc();
               // Shop: coins 0 to 3 are the shopkeeper's dialog pages, and page 0 has two soft
               // keys; 4 shows the item grid and 5 the purchase confirmation over it.
               switch (coins) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                     baseY = 1;
                     if (baseY > 0) {
                        if (screenWidth <= 128) {
                           attackReach = centerX - 19;
                        } else {
                           attackReach = centerX + 9;
                        }
                     } else if (screenWidth <= 128) {
                        attackReach = centerX - 52;
                     } else {
                        attackReach = centerX - 81;
                     }

                     drawDialog(g, attackReach, actors[0].posY - 37 * scale, 90, coins, 2);
                     paintScene2(g);
                     if (coins == 0) {
                        drawMenuLabel(g, 0, 4);
                        drawMenuLabel(g, 2, 5);
                     } else {
                        drawMenuLabel(g, 0, 2);
                     }
                     break;
                  case 4:
                  case 5:
                     drawScoreDigits(g, screenWidth - 3, 6, level);
                     paintScene2(g);
                     g.setColor(255, 182, 0);
                     g.fillRect(centerX - 51, centerY, 103, 65);
                     g.setClip(centerX - 45, centerY - 39, 91, 40);
                     g.drawImage(this.cursorImage, centerX - 45 - 29, centerY - 39 - 27, 20);
                     g.setClip(centerX - 48, centerY - 53, 97, 14);
                     g.drawImage(this.cursorImage, centerX - 48 - 29, centerY - 53 - 67, 20);
                     g.setClip(0, 0, screenWidth, screenHeight);
                     g.setColor(16777215);
                     cursorRow = drawWrappedText(g, centerX, centerY + 1, this.labels[timer + 36], 80, 1, 2, 1) - 1;
                     drawWrappedText(g, centerX, centerY + 21 + cursorRow * 20, this.labels[timer + 43], 80, 1, 2, 1);
                     // Prices are stored in hundredths and shown to one decimal with a forced
                     // trailing zero: 250 shows as $2.50, and 199 becomes 199 / 100 = 1 and 99 /
                     // 10 = 9, so $1.90.
                     drawText(g, centerX - 33, centerY + 42, new StringBuffer(String.valueOf(this.labels[42])).append("$").append(TileBase.tableData[48 + timer] / 100).append(".").append(TileBase.tableData[48 + timer] % 100 / 10).append("0").toString(), 4, 2);
                     ++blinkCounter;
                     if (blinkCounter % 2 == 0) {
                        g.setColor(16777215);
                     } else {
                        g.setColor(65535);
                     }

                     // The selection box position comes from tableData entries 36 to 41 for x and
                     // 42 to 47 for y, indexed by timer; its colour alternates each frame.
                     g.drawRect(centerX + TileBase.tableData[36 + timer], centerY + TileBase.tableData[42 + timer], 18, 15);

                     for (row = 0; row < 6; ++row) {
                        drawTinyDigit(g, centerX + TileBase.tableData[36 + row] - 2, centerY + TileBase.tableData[42 + row] + 1, itemCounts2[row]);
                     }

                     // Step 5 overlays the purchase question and two soft keys, and the text is
                     // lifted by the height of the wrapped name.
                     if (coins == 5) {
                        drawFrame(g, 50, 15, 0);
                        g.setColor(255, 255, 255);
                        g.drawString("确定购买?", centerX - 45, centerY - 8 - cursorRow * 20, 20);
                        drawMenuLabel(g, 0, 4);
                        drawMenuLabel(g, 2, 5);
                     } else {
                        drawMenuLabel(g, 0, 0);
                        drawMenuLabel(g, 2, 1);
                     }
                     break;
                  default:
                     break;
               }
               break;
            case 19:
               // Pages 0 and 1 put the bubble on the right and page 2 on the left. The text page
               // is coins + 4, or always 7 when extraFlagB is 1.
               if (coins < 3) {
                  g.setColor(0);
                  g.fillRect(0, 0, screenWidth, (centerY << 1) / 8);
                  g.fillRect(0, screenHeight - 45, screenWidth, 46);
                  actors[0].animIndex = 0;
                  actors[0].posX = centerX - 40;
                  g.drawImage(Image.createImage("/jola/npc[8].png"), centerX + 40, actors[0].posY - 9, 33);
                  System.gc();
                  if (coins < 2) {
                     baseY = 1;
                  } else {
                     baseY = 0;
                  }

                  if (baseY > 0) {
                     if (screenWidth <= 128) {
                        attackReach = centerX - 19;
                     } else {
                        attackReach = centerX + 9;
                     }
                  } else if (screenWidth <= 128) {
                     attackReach = centerX - 52;
                  } else {
                     attackReach = centerX - 81;
                  }

                  if (this.extraFlagB == 1) {
                     drawDialog(g, attackReach, actors[0].posY - 37 * scale, 90, 7, 2);
                  } else {
                     drawDialog(g, attackReach, actors[0].posY - 37 * scale, 90, coins + 4, 2);
                  }

                  paintScene2(g);
                  break;
               }

               g.setColor(0);
               g.fillRect(0, 0, screenWidth, (centerY << 1) / 8);
               g.fillRect(0, screenHeight - 45, screenWidth, 46);
               g.drawImage(Image.createImage("/jola/npc[8].png"), centerX + 40, actors[0].posY - 9, 33);
               System.gc();
               paintScene2(g);
               // After the dialog, frame 1 adds randomBetween(10, 50) × 10 HP to actor 0, and
               // frame 8 returns to play.
               if (timer++ == 1) {
                  addActorHp(0, randomBetween(10, 50) * 10);
               } else if (timer == 8) {
                  changeMode(this.graphics, 3);
               }
               break;
            case 22: {
               // Loading the label table also clears mapNames, so both tables are reloaded
               // together.
               if (this.labels == null) {
                  this.labels = loadStrings("menuname");
                  this.mapNames = null;
               }

               if (this.mapNames == null) {
                  this.mapNames = loadStrings("mapname");
               }

               // currentMap is 1-based, so the marker offsets read from getRoomValue tables 5 and
               // 6 use currentMap - 1.
               drawX = centerX + getRoomValue(5, currentMap - 1);
               drawY2 = centerY + getRoomValue(6, currentMap - 1) - 28 - 15;
               g.setClip(drawX, drawY2, 19, 22);
               g.drawImage(this.cursorImage, drawX - 120, drawY2 - 27, 20);
               // While a bonus is running, the header and arrows move 190 pixels down.
               menuOffset = 0;
               if (bonusCount > 0) {
                  menuOffset = 190;
               }

               drawImageRegion(g, centerX - 64, centerY - 133 + menuOffset, this.cursorImage, 0, 7, 9, 170, 34);
               drawImageRegion(g, centerX + 64, centerY - 133 + menuOffset, this.cursorImage, 1, 7, 9, 170, 34);
               g.setClip(0, 0, screenWidth, screenHeight);
               if (screenWidth >= 160 && screenWidth != 212 && screenHeight != 160) {
                  baseY = 0;
               } else {
                  baseY = -7;
               }

               cursorRow = countLines(this.mapNames[currentMap - 1], 150, 1);
               drawWrappedText(g, centerX, centerY - 130 - (cursorRow * 20 >> 1) + menuOffset, this.mapNames[currentMap - 1], 150, 1, 1, 1);
               if (bonusCount == 0 && gameState == 3) {
                  if (screenWidth >= 160 && screenWidth != 212 && screenHeight != 160) {
                     baseY = 78;
                  } else {
                     baseY = 0;
                  }

                  if (currentMap == 3 || currentMap == 2 || currentMap == 4) {
                     g.setColor(16777215);
                     g.fillRect(centerX - 90, centerY + 62 - 15, 180, 50);
                     g.setColor(0);
                     g.drawRect(centerX - 90, centerY + 62 - 15, 179, 49);
                     int firstLine = 7 + (currentMap - 2 << 2);
                     int lineY = 0;

                     for (row = firstLine; row < firstLine + 4 - (currentMap / 4 << 1); ++row) {
                        drawText(g, centerX, centerY + 62 + lineY - 15, this.mapNames[row], 1, 2);
                        lineY += 12;
                     }
                  }
               } else {
                  drawMessage(g);
               }

               // States 7 to 10 draw their overlay over the map screen and end the case, so the
               // blinking prompt is drawn only in other states.
               if (gameState == 7) {
                  g.setColor(0);
                  g.fillRect(0, centerY - 45, screenWidth, 104);
                  g.setColor(255, 195, 0);
                  // This list uses 15 pixels per character for the highlight width, where
                  // gameState 7 in mode 3 uses 20.
                  cursorRow = this.labels[getRoomValue(3, cooldown)].length() * 15 + 6;
                  g.fillRect(centerX - cursorRow / 2, centerY - 40 + cooldown * 20 - 2, cursorRow + 1, 20);

                  for (row = 0; row < 4; ++row) {
                     drawX = centerX - 40;
                     drawY2 = centerY - 43 + row * 20;
                     drawText(g, centerX, drawY2, this.labels[getRoomValue(3, row)], 1, 1);
                  }

                  drawMenuLabel(g, 0, 0);
                  drawMenuLabel(g, 2, 1);
                  break;
               }

               if (gameState == 8) {
                  paintMenu(g);
                  break;
               }

               if (gameState == 9) {
                  if (actionIndex <= 7) {
                     paintHelp(g, actionIndex);
                  } else {
                     paintHelp(g, actionIndex + 1);
                  }

                  paintLevelCounter(g, actionIndex, 9);
                  drawMenuLabel(g, 2, 1);
                  break;
               }

               if (gameState == 10) {
                  drawStatusBar(g);
                  break;
               }

               // blinkCounter toggles between 0 and 1, so the prompt shows on every other frame.
               if (blinkCounter % 2 == 0) {
                  drawText(g, centerX, centerY + 113 - 15, new StringBuffer("5:").append(this.labels[12]).toString(), 1, 1);
               }

               blinkCounter = (blinkCounter + 1) % 2;
               drawMenuLabel(g, 0, 3);
               break;
            }
            case 23:
               if (this.menuLabels == null) {
                  this.menuLabels = new String[]{"开发商：", "示例星河软件", "工作室", "客服电话：", "4000000000", "客服邮箱：", "support@mail.example", "示例星河软件", "工作室为黑", "衣侠大战外星人游", "戏的软件著作权人。", "示例星河软件工作", "室在中国大", "陆从事本游戏的商业", "运营。示例星河软件", "工作室同", "时负责处理本游戏运", "营的相关客户服务及", "技术支持。"};
               }

               g.setColor(0);
               g.fillRect(0, 0, screenWidth, screenHeight);
               // drawX rises two pixels per frame as the scroll offset for the fixed credit lines
               // and wraps to 0 once it reaches 650.
               drawX = drawX + 2;

               for (lineIndex = 0; lineIndex < this.menuLabels.length; ++lineIndex) {
                  drawText(g, centerX, screenHeight - 8 - drawX + lineIndex * 20, this.menuLabels[lineIndex], 1, 1);
               }

               g.setClip(0, 0, screenWidth, screenHeight);
               fillFrame(g, 0, screenHeight - 10 * scale, screenWidth, screenHeight, 0, 0, 0);
               drawMenuLabel(g, 2, 1);
               if (drawX >= 650) {
                  drawX = 0;
               }
               break;
            case 24:
               if (coins == 0) {
                  // Step 0 loads three shared sheets. Steps 1 to 3 load four effectSprites each,
                  // step 1 loading 0 to 3 and step 3 loading 8 to 11, with two-digit file numbers
                  // built from row / 10 and row % 10.
                  this.cursorImage = Image.createImage("/t/t04.png");
                  this.hudImage = Image.createImage("/t/t03.png");
                  this.arrowImage = Image.createImage("/t/t05.png");
               } else if (coins <= 3) {
                  for (row = (coins << 2) - 4; row < coins << 2; ++row) {
                     this.effectSprites[row] = Image.createImage(new StringBuffer("/t/he").append(row / 10).append(row % 10).append(".png").toString());
                  }
               }

               System.gc();
               ++coins;
               if (coins == 5) {
                  coins = 0;
                  changeMode(this.graphics, 99);
               }
               break;
            case 77:
               g.setColor(0);
               g.fillRect(0, 0, screenWidth, screenHeight);
               // coins marks whether the label tables are loaded, so they are read only on the
               // first frame of this mode.
               if (coins == 0) {
                  this.labels = loadStrings("menuname");
                  this.mapNames = loadStrings("gamestr4");
                  coins = 1;
               }

               if (this.dialog != null) {
                  this.dialog.render(g);
                  // getResult stays -1 until a choice is made. Both choices store their value in
                  // choiceIndex through drawX, and choice 1 also triggers applyMenuKey(21); the
                  // dialog is then released and mode 1 follows.
                  if (this.dialog.getResult() != -1) {
                     if (this.dialog.getResult() == 0) {
                        drawX = 0;
                        coins = 0;
                        choiceIndex = drawX;
                     } else if (this.dialog.getResult() == 1) {
                        drawX = 1;
                        coins = 0;
                        choiceIndex = drawX;
                        applyMenuKey(21);
                     }

                     this.dialog.release();
                     this.dialog = null;
                     changeMode(this.graphics, 1);
                  }
               }
               break;
            case 88:
               g.setColor(0);
               g.fillRect(0, 0, screenWidth, screenHeight);
               drawMenuLabel(g, 0, 0);
               if (coins == 0) {
                  // coins works as a phase flag: 0 loads the option table, 1 waits, and 2, set
                  // outside paint, saves the configuration and moves to mode 77.
                  this.menuLabels = loadStrings("option");
                  drawX = 0;
                  coins = 1;
               }

               drawText(g, centerX, centerY - 60, this.menuLabels[6], 1, 1);

               for (row = 7; row <= 12; ++row) {
                  drawText(g, centerX, centerY - 40 + (row - 7) * 20, this.menuLabels[row], 1, 1);
               }

               g.setColor(16777215);
               // drawX selects the outlined option.
               g.drawRect(centerX - 40, centerY - 40 + drawX * 14, 79, 13);
               if (coins == 2) {
                  coins = 0;
                  drawX = 1;
                  saveConfig();
                  changeMode(this.graphics, 77);
               }
               break;
            case 99:
               // Pause of ten frames before mode 100; coins is cleared after changeMode returns.
               ++coins;
               if (coins == 10) {
                  changeMode(this.graphics, 100);
                  coins = 0;
               }
               break;
            case 100:
               // coins 0 loads numImage. Steps 1 and 2 fill digitImages six at a time. Steps 3 to
               // 6 fill iconImages four at a time from (coins - 2) × 4 - 4, so step 3 loads 0 to 3
               // and step 6 loads 12 to 15.
               if (coins == 0) {
                  this.numImage = Image.createImage("/title2/numT.png");
               } else if (coins <= 2) {
                  for (row = coins * 6 - 6; row < coins * 6; ++row) {
                     this.digitImages[row] = Image.createImage(new StringBuffer("/jola/effect[").append(row).append("].png").toString());
                  }
               } else if (coins <= 6) {
                  for (row = (coins - 2 << 2) - 4; row < coins - 2 << 2; ++row) {
                     this.iconImages[row] = Image.createImage(new StringBuffer("/jola/item2[").append(row).append("].png").toString());
                  }
               }

               ++coins;
               // After seven steps gameMode is set to 77 directly, not through changeMode, with
               // coins cleared so mode 77 loads its tables on its first frame.
               if (coins == 7) {
                  this.deferSwitch = false;
                  if (savedSlot >= 0) {
                     coins = 0;
                     drawX = 1;
                     gameMode = 77;
                  } else {
                     coins = 0;

                     for (int index = 0; index < codeNames.length; ++index) {
                        if (((String)null).equals(codeNames[index])) {
                           savedSlot = index;
                           break;
                        }
                     }

                     drawX = 1;
                     gameMode = 77;
                  }
               }
               break;
            case 101:
               // White-background version of the shop. Its bubble places use a 176-pixel width
               // threshold, and its bubble sits twice as high above actor 0.
               g.setColor(16777215);
               g.fillRect(0, 0, screenWidth, screenHeight);
               actors[0].animIndex = 0;
               actors[0].posX = centerX - 40;
               g.drawImage(Image.createImage("/jola/npc[4].png"), centerX + 40, actors[0].posY - 9, 33);
               switch (coins) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                     baseY = 1;
                     if (baseY > 0) {
                        if (screenWidth <= 176) {
                           attackReach = centerX;
                        } else {
                           attackReach = centerX + 9;
                        }
                     } else if (screenWidth <= 176) {
                        attackReach = centerX - 72;
                     } else {
                        attackReach = centerX - 81;
                     }

                     drawDialog(g, attackReach - 8, actors[0].posY - (37 * scale << 1), 90, coins, 2);
                     paintScene2(g);
                     if (coins == 0) {
                        drawMenuLabel(g, 0, 4);
                        drawMenuLabel(g, 2, 5);
                     } else {
                        drawMenuLabel(g, 0, 2);
                     }
                     break;
                  case 4:
                  case 5:
                     drawScoreDigits(g, screenWidth - 3, 6, level);
                     paintScene2(g);
                     g.setColor(255, 182, 0);
                     g.fillRect(centerX - 51, centerY + 3, 103, 61);
                     g.setClip(centerX - 45, centerY - 39, 91, 40);
                     g.drawImage(this.cursorImage, centerX - 45 - 29, centerY - 39 - 27, 20);
                     g.setClip(centerX - 48, centerY - 53, 97, 14);
                     g.drawImage(this.cursorImage, centerX - 48 - 29, centerY - 53 - 67, 20);
                     g.setClip(0, 0, screenWidth, screenHeight);
                     g.setColor(16777215);
                     cursorRow = drawWrappedText(g, centerX, centerY + 1, this.labels[timer + 36], 80, 1, 2, 1) - 1;
                     drawWrappedText(g, centerX, centerY + 21 + cursorRow * 20, this.labels[timer + 43], 80, 1, 2, 1);
                     drawText(g, centerX - 33, centerY + 42, new StringBuffer(String.valueOf(this.labels[42])).append("$").append(TileBase.tableData[48 + timer] / 100).append(".").append(TileBase.tableData[48 + timer] % 100 / 10).append("0").toString(), 4, 2);
                     ++blinkCounter;
                     if (blinkCounter % 2 == 0) {
                        g.setColor(16777215);
                     } else {
                        g.setColor(65535);
                     }

                     g.drawRect(centerX + TileBase.tableData[36 + timer], centerY + TileBase.tableData[42 + timer], 18, 15);

                     for (row = 0; row < 6; ++row) {
                        drawTinyDigit(g, centerX + TileBase.tableData[36 + row] - 2, centerY + TileBase.tableData[42 + row] + 1, itemCounts2[row]);
                     }

                     if (coins == 5) {
                        drawFrame(g, 50, 15, 0);
                        g.setColor(255, 255, 255);
                        g.drawString("确定购买?", centerX - 45, centerY - 8 - cursorRow * 20, 20);
                        drawMenuLabel(g, 0, 4);
                        drawMenuLabel(g, 2, 5);
                     } else {
                        drawMenuLabel(g, 0, 0);
                        drawMenuLabel(g, 2, 1);
                     }
                     break;
                  default:
                     break;
               }
               break;
            case 800: {
               // loading screen: loads one resource per frame and draws the progress bar
               if (this.deferSwitch) {
                  // Dropping every cached sprite before a new load list starts lets the collector
                  // free the old map's images.
                  for (int index = 0; index < this.sprites.length; ++index) {
                     this.sprites[index] = null;
                  }

                  this.deferSwitch = false;
                  System.gc();
               }

               try {
                  if (this.loadSequence == null) {
                     // The load list is chosen only on the first frame of a load: the menu list
                     // for target mode 2, or the list for currentMap when the target is mode 3.
                     if (this.cursorX == 2) {
                        this.loadSequence = TileBase.loadListMenu;
                     } else if (this.cursorX == 3) {
                        if (currentMap == 1) {
                           this.loadSequence = TileBase.loadListMap1;
                        } else if (currentMap == 6) {
                           this.loadSequence = TileBase.loadListMap6;
                        } else if (currentMap == 7) {
                           this.loadSequence = TileBase.loadListMap7;
                        } else if (currentMap == 3) {
                           this.loadSequence = TileBase.loadListMap3;
                        } else if (currentMap == 2) {
                           this.loadSequence = TileBase.loadListMap2;
                        } else if (currentMap == 4) {
                           this.loadSequence = TileBase.loadListMap4;
                        } else if (currentMap == 5) {
                           this.loadSequence = TileBase.loadListMap5;
                        }
                     }
                  }

                  // At most one sprite is loaded per frame; a first load can outlast its list
                  // because it always runs 40 steps.
                  if (this.cursorY < this.loadSequence.length) {
                     short spriteId = this.loadSequence[this.cursorY];
                     this.sprites[spriteId] = loadSprite(spriteId);
                     System.gc();
                  }

                  if (firstLoad) {
                     // Step 0 copies the actorSprites[49] reference into the listed slots. Steps 1
                     // to 12 then load any still-null slot in a ten-slot block, step 1 covering 0
                     // to 9 and step 12 covering 110 to 119.
                     if (this.cursorY == 0) {
                        byte[] sharedIds = new byte[]{50, 51, 55, 56, 57, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 82, 83, 84, 85, 86, 88, 115, 116, 117};

                        for (row = 0; row < sharedIds.length; ++row) {
                           this.actorSprites[sharedIds[row]] = this.actorSprites[49];
                        }

                        System.gc();
                     } else if (this.cursorY < 13) {
                        for (row = (this.cursorY - 1) * 10; row < (this.cursorY - 1) * 10 + 10; ++row) {
                           if (this.actorSprites[row] == null) {
                              this.actorSprites[row] = Image.createImage(new StringBuffer("/jola/chr[").append(row).append("].png").toString());
                           }

                           System.gc();
                        }
                     }
                  }
               } catch (Exception ignored) {
               }

               g.setColor(0);
               g.fillRect(0, 0, screenWidth, screenHeight);
               // The step advances even when loading threw, since the catch above is empty, so the
               // bar keeps moving.
               ++this.cursorY;
               int totalSteps;
               if (firstLoad) {
                  totalSteps = 40;
               } else {
                  totalSteps = this.loadSequence.length;
               }

               // Once every step is done, firstLoad is cleared, the step and list are reset for
               // the next load, and the target mode in cursorX takes over.
               if (this.cursorY >= totalSteps) {
                  firstLoad = false;
                  this.cursorY = 0;
                  this.loadSequence = null;
                  gameMode = this.cursorX;
                  changeMode(this.graphics, gameMode);
                  break;
               }

               g.drawImage(this.loadingFrameLeft, 12, 240, 0);
               g.setColor(15310128);
               // The bar is 200 × step / total + 10 wide, so step 20 of 40 gives 110 pixels; the
               // right end cap follows 10 pixels past the bar's end.
               g.fillRect(18, 243, 200 * this.cursorY / totalSteps + 10, 7);
               g.drawImage(this.loadingFrameRight, 200 * this.cursorY / totalSteps + 20, 240, 0);
               // The background image is skipped on every step where step % 5 is 1, which makes it
               // flicker as loading goes on.
               if (this.cursorY % 5 != 1) {
                  g.drawImage(this.loadingBackground, 90, 200, 0);
               }
               break;
            }
            default:
               break;
         }

         // bonus countdown while playing; on expiry the high score is saved
         if (gameMode != 800 && bonusCount > 0 && (gameMode == 22 || gameMode == 3) && gameState == 3 && ++comboTimer >= 10) {
            comboTimer = 0;
            --bonusCount;
            // The frame ends here until the countdown reaches zero.
            if (bonusCount != 0) {
               return;
            }

            // A score above the best one is made the new high score and saved through
            // saveGameState and saveConfig. Either way, the results screen in mode 13 follows.
            if (goldHundreds > highScore) {
               loadGame();

               for (row = 0; row < 31; ++row) {
               }

               highScore = goldHundreds;
               saveGameState();
               saveConfig();
            }

            changeMode(this.graphics, 13);
         }
      } catch (Exception ignored) {
      }

   }
}
