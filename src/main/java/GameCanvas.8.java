/*
 * Draws a scrolling stage backdrop, scatters random decorative sprites, locates marker columns in
 * stage tile maps and rolls items and enemies for map columns. All state lives in static fields,
 * many of which (loopIndex, rowIndex, baseY, tempX, tempY, tempCount, tempLimit) are scratch
 * values that each method overwrites. Order matters: drawBackground sets baseY, and
 * drawScatteredSprites then reads it. spawnAt reads loopIndex and rowIndex as the current column
 * and row, so it must run while the caller's column loop holds them. spawnAt also replaces baseY
 * with a random roll.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements TileData, TileBase, MapData, Runnable {
   private static int loopIndex;
   private static int rowIndex;
   private static int spawnPoints;
   private static int spawnTier;
   private static int baseY;
   private static int tempX;
   private static int tempY;
   private static int tempCount;
   private static int tempLimit;
   private static int mapRow;
   private static int spawnBase;
   private static int gameState = 0;
   public static int status = 0;
   private static int objectX;
   private static int limitY;
   public static int screenWidth;
   private static int screenHeight;
   private static int scrollX;
   private static int offsetY;
   public static int enemyCount = 0;
   public static int auxCount = 0;
   private static int world = 0;
   private static int stage = 0;
   private static int baseRowY = 0;
   /**
    * Item per slot, where 0 means empty; spawnAt fills a slot only while it is still 0.
    */
   private static int[] items = new int[23];
   private static int columnCount = 0;
   private static int columnWidth = 0;
   private static int mapMode = 0;
   private static int markerColumn;
   private static int secondMarkerColumn;
   private static int stageVariant;
   private static int questIndex;
   private static int questActive = 0;
   private static int bossMode = 0;
   private static int scale = 1;
   private static int extraCount = 0;
   /**
    * Index 0 is read as the player (level and x guide enemy choice); spawnAt fills new enemies in
    * from index enemyCount upward.
    */
   public static GamePlayer[] actors;
   private Image[] images;

   // Scatters sprite 42 at random spots in four quadrants, and sometimes draws sprite 43
   private void drawScatteredSprites(Graphics graphics) {
      // tempCount is the number of 13-pixel columns and tempLimit is half the number of 10-pixel
      // rows below baseY. For example, a 128x128 screen with offsetY 0 gives tempCount 9 and
      // tempLimit 6.
      tempCount = screenWidth / 13;
      tempLimit = (screenHeight + offsetY) / 10 / 2;
      loopIndex = 0;
      // Each pass places one sprite in each quadrant, splitting left and right at tempCount/2 and
      // top and bottom at tempLimit/2, so up to eight copies are drawn.
      while(loopIndex < 2) {
         tempX = randomRange(0, tempCount / 2) * 13 + randomRange(0, 6);
         tempY = randomRange(1, tempLimit / 2) * 10 + randomRange(0, 5);
         // A copy is skipped when its y lands at or below limitY + 20.
         if (baseY + offsetY + tempY < limitY + 20) {
            this.drawSprite(graphics, tempX, baseY + offsetY + tempY, this.images[42], 42);
         }

         tempX = randomRange(tempCount / 2, tempCount) * 13 + randomRange(0, 6);
         tempY = randomRange(1, tempLimit / 2) * 10 + randomRange(0, 5);
         if (baseY + offsetY + tempY < limitY + 20) {
            this.drawSprite(graphics, tempX, baseY + offsetY + tempY, this.images[42], 42);
         }

         tempX = randomRange(0, tempCount / 2) * 13 + randomRange(0, 6);
         tempY = randomRange(tempLimit / 2, tempLimit) * 10 + randomRange(0, 5);
         if (baseY + offsetY + tempY < limitY + 20) {
            this.drawSprite(graphics, tempX, baseY + offsetY + tempY, this.images[42], 42);
         }

         tempX = randomRange(tempCount / 2, tempCount) * 13 + randomRange(0, 6);
         tempY = randomRange(tempLimit / 2, tempLimit) * 10 + randomRange(0, 5);
         if (baseY + offsetY + tempY < limitY + 20) {
            this.drawSprite(graphics, tempX * scale, baseY + offsetY + tempY * scale, this.images[42], 42);
         }

         ++loopIndex;
      }

      // Only a roll below 3 adds the extra sprite 43, snapped to a 25-pixel grid horizontally and
      // to one of a few 25-pixel steps below baseY.
      if (randomRange(0, 4) < 3) {
         this.drawSprite(graphics, randomRange(0, screenWidth / 50 * scale) * 25 * scale, baseY + offsetY + 20 * scale + randomRange(0, 3) * 25 * scale, this.images[43], 43);
      }

   }

   // Finds the columns that hold tile 10 in the current stage map
   private void findMarkers() {
      // Both markers reset to 0, so a map without tile 10 leaves column 0, which cannot be told
      // apart from a real marker in column 0.
      secondMarkerColumn = markerColumn = 0;
      if (mapMode == 2) {
         for(loopIndex = 0; loopIndex < columnCount; ++loopIndex) {
            for(rowIndex = 0; rowIndex < 2; ++rowIndex) {
               // In this mode each stage holds two 11-entry rows (stride 22). For example, stage
               // 2, row 1, column 3 reads index 22 + 11 + 3 = 36. columnCount must not exceed 11,
               // or the read runs into the next row.
               switch(tempX = MapData.stageTiles[world - 1][(stage - 1) * 22 + rowIndex * 11 + loopIndex]) {
               case 10:
                  // Row 0 sets markerColumn and row 1 sets secondMarkerColumn; if a row has
                  // several matches, the last one wins.
                  if (rowIndex == 0) {
                     markerColumn = loopIndex;
                  } else {
                     secondMarkerColumn = loopIndex;
                  }
               }
            }
         }
      } else {
         // Each stage otherwise holds one 11-entry row, with its row number offset per world. For
         // example, world 3, stage 1 gives mapRow 8 and a start index of 77.
         if (world == 3) {
            mapRow = stage + 7;
         } else if (world == 2) {
            mapRow = stage + 12;
         } else {
            mapRow = stage;
         }

         for(loopIndex = 0; loopIndex < columnCount; ++loopIndex) {
            tempX = MapData.stageTiles[world - 1][(mapRow - 1) * 11 + loopIndex];
            switch(tempX) {
            case 10:
               markerColumn = loopIndex;
            }
         }
      }

   }

   private void drawBackground(Graphics graphics) {
      baseY = screenHeight - 36 * scale + offsetY;
      graphics.setColor(192, 224, 255);
      // Clears the full screen to the sky colour before any layer is drawn, so earlier frames
      // leave no trace.
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      this.drawRegion(graphics, 0, 0, 8, 146);
      this.drawSprite(graphics, 40 * scale, 30 * scale, this.images[43], 43);
      this.drawRegion(graphics, 0, baseY + 18 * scale, 24, 33);
      this.drawRegion(graphics, 0, baseY, 24, 33);

      loopIndex = 0;
      // One tile more than screenWidth/12 covers the partly visible tile at the right edge. All
      // tiles shift left by scrollX plus 35.
      while(loopIndex < screenWidth / 12 + 1) {
         this.drawSprite(graphics, 42 * scale + 12 * loopIndex * scale - scrollX - 35, baseY, this.images[140], 140);
         ++loopIndex;
      }

      loopIndex = 0;
      // Four repeats of a 72-pixel group: two sprite 121s at offsets 0 and 12, then two sprite
      // 141s at offsets 25 and 48, all 15 pixels above the ground line.
      while(loopIndex < 4) {
         this.drawSprite(graphics, 42 * scale + 72 * loopIndex * scale - scrollX - 35, baseY - 15 * scale, this.images[121], 121);
         this.drawSprite(graphics, 42 * scale + 12 * scale + 72 * loopIndex * scale - scrollX - 35, baseY - 15 * scale, this.images[121], 121);
         this.drawSprite(graphics, 42 * scale + 25 * scale + 72 * loopIndex * scale - scrollX - 35, baseY - 15 * scale, this.images[141], 141);
         this.drawSprite(graphics, 42 * scale + 48 * scale + 72 * loopIndex * scale - scrollX - 35, baseY - 15 * scale, this.images[141], 141);
         ++loopIndex;
      }

      // These sprites follow objectX rather than scrollX, so they move apart from the scrolling
      // strips.
      this.drawSprite(graphics, objectX + 50 * scale, baseY - 3 * scale, this.images[143], 143);
      this.drawSprite(graphics, objectX, baseY - 2 * scale, this.images[136], 136);
      this.drawSprite(graphics, 18 * scale, baseY - 7 * scale + 2, this.images[49], 49);
      this.drawSprite(graphics, 18 * scale + 25 * scale, baseY - 7 * scale + 2, this.images[49], 49);
      // Resets the clip before the bottom bar, so that the 11-pixel black strip is drawn over the
      // whole width.
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, screenHeight - 11, screenWidth, 11);
   }

   // Rolls an item for the slot and may spawn an enemy in the current column
   private void spawnAt(int slot, int spawnY) {
      // The body runs in every gameState except 17, 18 and 19. In state 16 it runs only when
      // bossMode is 1.
      if (gameState != 18) {
         if (gameState != 19) {
            if (gameState != 17) {
               if (gameState == 16 && bossMode != 1) {
                  ;
               } else {
                  if (items[slot] == 0) {
                     // A roll below 5 gives item 42, but only when extraCount is positive. A roll
                     // from 5 to 8 picks from the weighted table below. Any other roll leaves the
                     // slot empty.
                     if ((tempY = randomRange(0, 200)) < 9) {
                        if (tempY < 5) {
                           if (extraCount > 0) {
                              items[slot] = 42;
                           }
                        } else {
                           // baseY is reused here as the roll, which overwrites the ground line
                           // until drawBackground recomputes it. The bands work as follows: under
                           // 15 gives 25, 15 to 37 gives 33, 38 to 54 gives 43, and so on up to 98
                           // and above, which gives 35.
                           if ((baseY = randomRange(0, 100)) < 15) {
                              tempX = 25;
                           } else if (baseY < 38) {
                              tempX = 33;
                           } else if (baseY < 55) {
                              tempX = 43;
                           } else if (baseY < 68) {
                              tempX = 32;
                           } else if (baseY < 86) {
                              tempX = 31;
                           } else if (baseY < 94) {
                              tempX = 37;
                           } else if (baseY < 98) {
                              tempX = 34;
                           } else {
                              tempX = 35;
                           }

                           items[slot] = tempX;
                        }
                     } else {
                        items[slot] = 0;
                     }

                     // Quest items placed at fixed stages
                     if (slot == 5 && questActive == 1 && questIndex == 0 && world == 3 && stage == 9) {
                        items[slot] = 39;
                     }

                     if (slot == 5 && questActive == 1 && questIndex == 1 && world == 2 && stage == 15) {
                        items[slot] = 38;
                     }

                     if (slot == 5 && questActive == 1 && questIndex == 2 && world == 1 && stage == 7) {
                        items[slot] = 40;
                     }

                     if (slot == 5 && questActive == 1 && questIndex == 3 && world == 2 && stage == 27) {
                        items[slot] = 41;
                     }

                     if (slot == 5 && questActive == 1 && questIndex == 4 && world == 7 && stage == 4) {
                        items[slot] = 42;
                     }
                  }

                  // No enemy spawns once enemyCount reaches 5, and none spawns in the first or
                  // last column.
                  if (enemyCount != 5) {
                     if (loopIndex == 0 || loopIndex == columnCount - 1) {
                        return;
                     }

                     // Chance (in percent) that no enemy spawns, per world
                     switch(world) {
                     case 1:
                        tempLimit = 75;
                        if (stageVariant == 4) {
                           tempLimit -= 5;
                        }
                        break;
                     case 2:
                        tempLimit = 85;
                        if (stageVariant == 2 || stageVariant == 6) {
                           tempLimit -= 5;
                        }
                        break;
                     case 3:
                        tempLimit = 90;
                        if (stageVariant == 1) {
                           tempLimit -= 5;
                        }
                        break;
                     case 4:
                        tempLimit = 80;
                        break;
                     case 5:
                        tempLimit = 65;
                        if (stageVariant == 7) {
                           tempLimit -= 5;
                        }
                        break;
                     case 6:
                        tempLimit = 70;
                        if (stageVariant == 5) {
                           tempLimit -= 5;
                        }
                        break;
                     case 7:
                        tempLimit = 80;
                        if (stageVariant == 3) {
                           tempLimit -= 5;
                        }
                     }

                     // In boss mode, column 6 sets the skip chance to 0, so the roll starting at 0
                     // cannot fall below it and an enemy always spawns there.
                     if (bossMode == 1 && loopIndex == 6) {
                        tempLimit = 0;
                     }

                     // For example, world 1 with stageVariant 4 gives tempLimit 70, so only rolls
                     // of 70 or more go on to spawn.
                     if (randomRange(0, 100) < tempLimit) {
                        return;
                     }

                     // The enemy level starts at the player's level, plus 1 or 2 for higher rolls.
                     // For example, with player level 3, a roll of 72 gives 4 and a roll of 95
                     // gives 5.
                     if ((baseY = randomRange(0, 100)) < 65) {
                        tempY = actors[0].level;
                     } else if (baseY < 90) {
                        tempY = actors[0].level + 1;
                     } else {
                        tempY = actors[0].level + 2;
                     }

                     // Rolls from 56 to 69 replace the result with randomRange(0, level) + 1, but
                     // only once the player is above level 1.
                     if (actors[0].level > 1 && baseY > 55 && baseY < 70) {
                        tempY = randomRange(0, actors[0].level) + 1;
                     }

                     // Levels above 9 are pulled back to randomRange(0, 3) + 7.
                     if (tempY > 9) {
                        tempY = randomRange(0, 3) + 7;
                     }

                     // The boss column uses a fixed level per stageVariant in place of the rolled
                     // one. Variants not listed keep the roll.
                     if (bossMode == 1 && loopIndex == 6) {
                        switch(stageVariant) {
                        case 2:
                        case 3:
                           tempY = 8;
                           break;
                        case 4:
                        case 5:
                        case 6:
                           tempY = 9;
                           break;
                        case 7:
                           tempY = 10;
                        }
                     }

                     // Levels 1 to 4 map to tier 1, levels 5 to 7 to tier 2, and the rest to tier
                     // 3.
                     if (tempY < 5) {
                        spawnTier = 1;
                     } else if (tempY < 8) {
                        spawnTier = 2;
                     } else {
                        spawnTier = 3;
                     }

                     // Each row sits 60 pixels (scaled) above the previous one, counted up from
                     // baseRowY.
                     actors[enemyCount].y = baseRowY - rowIndex * 60 * scale;
                     // tempCount is 0 when the player stands right of the spawn x and 1 otherwise.
                     // It is passed to addEnemy as a side flag.
                     if (actors[0].x > 0 + loopIndex * columnWidth + 7 * scale) {
                        tempCount = 0;
                     } else {
                        tempCount = 1;
                     }

                     if (bossMode == 1 && loopIndex == 6) {
                        // Points are enemyScores[level - 1] times 10, tripled for the boss column.
                        // For example, a score of 5 gives 50, or 150 for the boss.
                        spawnPoints = TileBase.enemyScores[0 + (tempY - 1)] * 10 * 3;
                     } else {
                        spawnPoints = TileBase.enemyScores[0 + (tempY - 1)] * 10;
                     }

                     // The post-increment claims the next actor slot, and the spawn x is the
                     // column start plus 7 pixels (scaled).
                     this.addEnemy(enemyCount++, 1, 0 + loopIndex * columnWidth + 7 * scale, spawnBase, tempCount, spawnPoints, spawnTier, tempY, spawnY);
                  }
               }
            }
         }
      }
   }
}
