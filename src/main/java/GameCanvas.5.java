/*
 * Draws a full-screen game view: a map or item screen built from clipped pieces of one atlas
 * image, door markers around the current room, a scripted character animation, a timer readout and
 * text taken from a label table. run() loops forever, repainting the whole screen and waiting for
 * that paint to finish before it sleeps. Helpers pass values through shared static fields such as
 * tileX, endCol, endRow and itemCounts instead of locals. A caller loses any of these it holds
 * across a call into a helper that resets them; drawWrappedText, drawTiledRow and loadCellFlags
 * all reset tileX. Room data comes from the table interfaces, indexed by currentMap - 1 and by a
 * row-major cell index.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements TileData, TileBase, MapData, Runnable {
    /**
     * Shared loop counter. drawActorSprite also reads it as the index of the actor to draw, so the
     * caller must set it first.
     */
    private static int tileX;

    private static int tileY;

    /**
     * Scratch value: the low four tile bits in loadCellFlags and the five-int entry base in
     * loadEntry.
     */
    private static int tempIndex;

    /**
     * Reused as the string length in drawWrappedText and as the marker's x offset in drawWorld.
     */
    private static int minutes;

    private static int seconds;

    /**
     * Holds currentMap - 1 in drawWorld, selecting the pair of point-table rows for that map.
     */
    private static int secondsTens;

    /**
     * Either 11 or 12; picks which atlas piece a map point uses.
     */
    private static int secondsOnes;

    /**
     * Start index of the line being laid out in drawWrappedText.
     */
    private static int textRow;

    /**
     * Most characters allowed on one wrapped line.
     */
    private static int textScrollX;

    private static int lineEnd;

    public static int gameState = 0;

    private static int centerX;

    private static int centerY;

    public static int screenWidth;

    private static int screenHeight;

    private static int scrollX;

    private static int animFrame = 0;

    public static int animCounter = 0;

    public static int digitTimer = 0;

    /**
     * Sets the frame delay in run(): 3 gives 50 ms, 2 gives 80 ms, 0 gives 140 ms.
     */
    private static int count = 3;

    private static int cursorX;

    private static int facingSign;

    private static int currentMap = 0;

    private static int cellIndex = 0;

    /**
     * Latch set to 1 by updateClearedState; once it is positive that method returns at once.
     */
    private static int allEnemiesDefeated = 0;

    private static int cellScale = 0;

    /**
     * bounds[0] and bounds[1] are the left and right x limits used for side door markers and for
     * turning the scripted character.
     */
    private static int[] bounds = new int[4];

    public static int level = 0;

    /**
     * Despite the name, these are four 0/1 door flags filled by loadCellFlags from tile bits 4, 8,
     * 2 and 1, in that order.
     */
    private static int[] itemCounts = new int[4];

    private static int actionType = 0;

    private static int layoutMode = 0;

    private static int baseY2;

    private static int altRowY;

    private static int buttonY3;

    private static int cellX;

    private static int cellY;

    private static int doorCol1;

    private static int doorCol2;

    private static int tileBits;

    private static int blinkFlag;

    private static int itemCount;

    private static int entryIndex;

    /**
     * Moved from 1 to 2 by updateClearedState once the room counts as cleared.
     */
    private static int bossFlag = 0;

    private static int bossIndex;

    private static int humanSpriteBase = 0;

    /**
     * Multiplier applied to every sprite frame offset and door-marker distance.
     */
    private static int scale = 1;

    private static int hasItems;

    private static int[] itemCounts2 = new int[6];

    private static int hudMode;

    private static int timer = 0;

    private static TextStyle dataStore;

    public static Actor[] actors;

    private Image[] sprites;

    private Image[] digitImages;

    /**
     * Counts frames so the highlight box in drawWorld alternates between two colors.
     */
    private static int blinkCounter;

    private static int endCol;

    private static int endRow;

    /**
     * Extra lines taken by the wrapped item name (line count minus one), used to push the
     * description down.
     */
    private static int cursorRow;

    /**
     * Atlas image. Each piece is shown by setting a clip rectangle and drawing the whole image
     * offset so the wanted piece falls inside it.
     */
    private Image cursorImage;

    private Image extraImage;

    private String[] labels;

    /**
     * Draws the map view when hasItems is 0 and the item view otherwise, then draws the frame on
     * top. In the map view it also draws the title, the map points and the marker on the current
     * cell.
     */
    private void drawWorld(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (hasItems == 0) {
            // Fills a 10 by 9 grid of 9-pixel cells from the atlas column at x 170: a 90 by 81
            // backdrop starting 47 pixels left of and 42 pixels above the center.
            tileY = 0;
            while (tileY < 9) {
                tileX = 0;
                while (tileX < 10) {
                    endCol = (centerX - 55) + 8 + (tileX * 9);
                    endRow = (centerY - 60) + 18 + (tileY * 9);
                    g.setClip(endCol, endRow, 9, 9);
                    g.drawImage(cursorImage, endCol - 170, endRow, 20);
                    tileX++;
                }
                tileY++;
            }
            drawMenuLabel(g, 2, 1);
        } else {
            // The item picture is a 91 by 40 region, taken 34 pixels right of and 28 pixels below
            // the atlas origin.
            g.setClip(centerX - 43, centerY - 38, 91, 40);
            g.drawImage(cursorImage, centerX - 43 - 34, centerY - 38 - 28, 20);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(74, 0, 0);
            g.drawRect(centerX - 44, centerY, 86, 23);
            g.setColor(255, 148, 0);
            g.drawRect(centerX - 43, centerY + 1, 80, 33);
            g.setColor(255, 182, 0);
            g.fillRect(centerX - 42, centerY + 2, 79, 32);
            // Shifts the name and description 2 pixels left; the matching translate after them
            // restores the origin for later drawing.
            g.translate(-2, 0);
            // If the name wraps to two lines, cursorRow is 1 and the description starts at centerY
            // + 11 + 9 + 8 = centerY + 28.
            cursorRow = drawWrappedText(g, centerX, centerY + 1, labels[36 + digitTimer], 80, 1, 2, 1) - 1;
            drawWrappedText(g, centerX, centerY + 11 + (cursorRow * 9) + 8, labels[43 + digitTimer], 80, 1, 2, 1);
            g.translate(2, 0);

            blinkCounter++;
            // Even frames use white (0xFFFFFF), odd frames cyan (0x00FFFF), so the box blinks
            // every frame.
            if (blinkCounter % 2 == 0) {
                g.setColor(16777215);
            } else {
                g.setColor(65535);
            }
            // digitTimer picks the selected slot. Its x and y offsets come from spriteOffset
            // entries 36 to 41 and 42 to 47, the same ones used for the six counts below.
            g.drawRect(centerX + TileBase.spriteOffset[36 + digitTimer] - 3, centerY + TileBase.spriteOffset[42 + digitTimer], 18, 15);
            tileX = 0;
            while (tileX < 6) {
                drawTinyDigit(g, (centerX + TileBase.spriteOffset[36 + tileX]) - 2 - 3, (centerY + TileBase.spriteOffset[42 + tileX]) + 1, itemCounts2[tileX]);
                tileX++;
            }
            drawMenuLabel(g, 0, 0);
            drawMenuLabel(g, 2, 1);
        }

        // The frame goes last, as five clipped pieces: top tab, top band, left and right strips,
        // bottom band. The left strip overlaps the backdrop's edge, so the frame covers it.
        endCol = centerX - 5;
        endRow = centerY - 60;
        g.setClip(endCol, endRow, 13, 9);
        g.drawImage(cursorImage, endCol - 126, endRow - 64, 20);

        endCol = centerX - 55;
        endRow = centerY - 51;
        g.setClip(endCol, endRow, 110, 13);
        g.drawImage(cursorImage, endCol - 29, endRow, 20);

        endCol = centerX - 55;
        endRow = centerY - 38;
        g.setClip(endCol, endRow, 12, 73);
        g.drawImage(cursorImage, endCol - 17, endRow, 20);

        endCol = centerX + 38;
        endRow = centerY - 38;
        g.setClip(endCol, endRow, 17, 73);
        g.drawImage(cursorImage, endCol, endRow, 20);

        endCol = centerX - 55;
        endRow = centerY + 35;
        g.setClip(endCol, endRow, 110, 14);
        g.drawImage(cursorImage, endCol - 29, endRow - 13, 20);

        g.setClip(0, 0, screenWidth, screenHeight);
        if (hasItems == 0) {
            drawText(g, centerX - 39, centerY - 40, labels[27], 4, 1);
            endCol = centerX - 38;
            endRow = centerY + 20;
            g.setClip(endCol, endRow, 11, 12);
            g.drawImage(cursorImage, endCol - 139, endRow, 20);

            // Even point-table rows hold x offsets and odd rows hold y offsets; map n uses rows
            // 2(n-1) and 2(n-1)+1.
            secondsTens = currentMap - 1;
            tileX = 0;
            while (tileX < TileBase.counts[1][secondsTens]) {
                // The first 7 points of map 3 and the first 12 of map 2 use piece 12, taken from
                // atlas x 160; every other point uses piece 11 at x 150.
                if ((currentMap == 3 && tileX < 7) || (currentMap == 2 && tileX < 12)) {
                    secondsOnes = 12;
                } else {
                    secondsOnes = 11;
                }

                endCol = (centerX - 43) + MapData.pointTable[secondsTens << 1][tileX];
                endRow = (centerY - 38) + MapData.pointTable[(secondsTens << 1) + 1][tileX];
                g.setClip(endCol, endRow, 10, 11);
                g.drawImage(cursorImage, endCol - 150 - (secondsOnes - 11) * 10, endRow, 20);

                tileX++;
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            // cellIndex is one-based here; a value of 0 would index position -1.
            minutes = MapData.pointTable[secondsTens << 1][cellIndex - 1];
            seconds = MapData.pointTable[(secondsTens << 1) + 1][cellIndex - 1];
            fillFrame(g, centerX - 43 + minutes + 1, centerY - 38 + seconds + 1, 8, 9, 96, 174, 174);
        }
    }

    /**
     * Draws the door marker images for the current room from a second image, loaded on first use.
     * If loading fails the field stays null and the load is tried again on the next call. Side
     * markers sit 12*scale outside bounds; the right one passes mirror flag 1, so it ends at that
     * x.
     */
    private void drawDoorMarkers(Graphics graphics1) {
        if (extraImage == null) {
            try {
                extraImage = Image.createImage("/t/t06.png");
            } catch (Exception localException) {
            }
        }
        // In layout mode 1 the room has one row of doors, placed around centerY and baseY2.
        if (layoutMode == 1) {
            if (itemCounts[0] != 0) {
                drawImageRepeated(graphics1, bounds[0] - 12 * scale, centerY - 5 * scale, extraImage, 0, 32, 20, 0, 0);
            }
            if (itemCounts[1] != 0) {
                drawImageRepeated(graphics1, bounds[1] + 12 * scale, centerY - 5 * scale, extraImage, 1, 32, 20, 0, 0);
            }
            if ((itemCounts[2] != 0) || (itemCounts[3] != 0)) {
                drawImageRepeated(graphics1, doorCol1 * cellScale + 4 * scale, baseY2 - 55 * scale, extraImage, 0, 20, 32, 32, 0);
            }
            if ((blinkFlag == 1) && (itemCount != 0)) {
                drawImageRepeated(graphics1, 6 * cellScale + 4, baseY2 - 55 * scale, extraImage, 0, 20, 32, 32, 0);
            }
        } else if (((currentMap == 3) && (cellIndex == 4)) || ((currentMap == 2) && ((cellIndex == 1) || (cellIndex == 7)))) {
            if (actors[0].footY > buttonY3) {
                // loadCellFlags overwrites itemCounts, so each following test reads the flags of
                // the cell loaded just before it.
                loadCellFlags(cellX, cellY - 1);
                if (itemCounts[0] != 0) {
                    drawImageRepeated(graphics1, bounds[0] - 12 * scale, buttonY3 - 30 * scale, extraImage, 0, 32, 20, 0, 0);
                }
                if (itemCounts[1] != 0) {
                    drawImageRepeated(graphics1, bounds[1] + 12 * scale, buttonY3 - 30 * scale, extraImage, 1, 32, 20, 0, 0);
                }
                loadCellFlags(cellX, cellY);
                if (itemCounts[0] != 0) {
                    drawImageRepeated(graphics1, bounds[0] - 12 * scale, altRowY - 30 * scale, extraImage, 0, 32, 20, 0, 0);
                }
                if (itemCounts[1] != 0) {
                    drawImageRepeated(graphics1, bounds[1] + 12 * scale, altRowY - 30 * scale, extraImage, 1, 32, 20, 0, 0);
                }
                if (itemCount != 0) {
                    drawImageRepeated(graphics1, 6 * cellScale + 4, altRowY - 55 * scale, extraImage, 0, 20, 32, 32, 0);
                }
            } else {
                loadCellFlags(cellX, cellY);
                if (itemCounts[0] != 0) {
                    drawImageRepeated(graphics1, bounds[0] - 12 * scale, buttonY3 - 30 * scale, extraImage, 0, 32, 20, 0, 0);
                }
                if (itemCounts[1] != 0) {
                    drawImageRepeated(graphics1, bounds[1] + 12 * scale, buttonY3 - 30 * scale, extraImage, 1, 32, 20, 0, 0);
                }
                loadCellFlags(cellX, cellY + 1);
                if (itemCounts[0] != 0) {
                    drawImageRepeated(graphics1, bounds[0] - 12 * scale, altRowY - 30 * scale, extraImage, 0, 32, 20, 0, 0);
                }
                if (itemCounts[1] != 0) {
                    drawImageRepeated(graphics1, bounds[1] + 12 * scale, altRowY - 30 * scale, extraImage, 1, 32, 20, 0, 0);
                }
                if (itemCount != 0) {
                    drawImageRepeated(graphics1, 6 * cellScale + 4, altRowY - 55 * scale, extraImage, 0, 20, 32, 32, 0);
                }
            }
            // Reads flag 3 of whichever cell was loaded last in the branch above.
            if (itemCounts[3] != 0) {
                drawImageRepeated(graphics1, doorCol1 * cellScale + 4 * scale, altRowY - 55 * scale, extraImage, 1, 20, 32, 32, 0);
            }
        } else if (actors[0].footY > buttonY3) {
            if (itemCounts[0] != 0) {
                drawImageRepeated(graphics1, bounds[0] - 12 * scale, altRowY - 30 * scale, extraImage, 0, 32, 20, 0, 0);
            }
            if (itemCounts[1] != 0) {
                drawImageRepeated(graphics1, bounds[1] + 12 * scale, altRowY - 30 * scale, extraImage, 1, 32, 20, 0, 0);
            }
            if (itemCounts[3] != 0) {
                drawImageRepeated(graphics1, doorCol1 * cellScale + 4 * scale, altRowY - 55 * scale, extraImage, 1, 20, 32, 32, 0);
            }
        } else {
            if (itemCounts[0] != 0) {
                drawImageRepeated(graphics1, bounds[0] - 12 * scale, buttonY3 - 30 * scale, extraImage, 0, 32, 20, 0, 0);
            }
            if (itemCounts[1] != 0) {
                drawImageRepeated(graphics1, bounds[1] + 12 * scale, buttonY3 - 30 * scale, extraImage, 1, 32, 20, 0, 0);
            }
            if (itemCounts[2] != 0) {
                drawImageRepeated(graphics1, doorCol2 * cellScale + 4 * scale, buttonY3 - 55 * scale, extraImage, 1, 20, 32, 32, 0);
            }
        }
    }

    /**
     * Clears the four flags, then sets them from the low four bits of the tile at row-major index
     * y * stride + x. For example, a tile whose low bits are 13 (8 + 4 + 1) gives flags {1, 1, 0,
     * 1}.
     */
    private void loadCellFlags(int x, int y) {
        tileX = 0;
        while (tileX < 4) {
            itemCounts[tileX] = 0;
            tileX++;
        }
        tileBits = MapData.mapTiles[currentMap - 1][y * TileBase.strides[currentMap - 1][0] + x];
        tempIndex = tileBits & 0xF;
        if ((tempIndex & 8) != 0) {
            itemCounts[1] = 1;
        }
        if ((tempIndex & 4) != 0) {
            itemCounts[0] = 1;
        }
        if ((tempIndex & 2) != 0) {
            itemCounts[2] = 1;
        }
        if ((tempIndex & 1) != 0) {
            itemCounts[3] = 1;
        }
    }

    /**
     * Each entry is five ints; fields 0, 1, 2 and 4 give map, cell x, cell y and boss index, and
     * field 3 is not read here. For entryIndex 2 the entry is offsets[10..14]. cellIndex comes
     * from cellTypes at the same row-major position.
     */
    private void loadEntry() {
        tempIndex = entryIndex * 5;
        currentMap = TileData.offsets[tempIndex];
        cellX = TileData.offsets[tempIndex + 1];
        cellY = TileData.offsets[tempIndex + 2];
        bossIndex = TileData.offsets[tempIndex + 4];
        cellIndex = MapData.cellTypes[currentMap - 1][cellY * TileBase.strides[currentMap - 1][0] + cellX];
        actionType = 4;
    }

    /**
     * Normally the room is cleared when actors 1 to 4 all have active 0. In layout 2 of map 3
     * outside cell 4, and in map 2 outside cells 1 and 7, the room is split at buttonY3. There
     * only enemies on the player's side of that line block clearing.
     */
    private static void updateClearedState() {
        if (allEnemiesDefeated > 0) {
            return;
        }
        if (((layoutMode != 2) || (currentMap != 3) || (cellIndex == 4)) && ((currentMap != 2) || ((cellIndex == 1) || (cellIndex == 7)))) {
            if ((actors[1].active + actors[2].active + actors[3].active + actors[4].active) == 0) {
                allEnemiesDefeated = 1;
            }
        } else {
            allEnemiesDefeated = 1;
            if (actors[0].y > buttonY3) {
                tileX = 1;
                while (tileX < 5) {
                    if ((actors[tileX].active > 0) && (actors[tileX].y > buttonY3)) {
                        allEnemiesDefeated = 0;
                        break;
                    }
                    tileX++;
                }
            } else if (actors[0].y <= buttonY3) {
                tileX = 1;
                while (tileX < 5) {
                    if ((actors[tileX].active > 0) && (actors[tileX].y <= buttonY3)) {
                        allEnemiesDefeated = 0;
                        break;
                    }
                    tileX++;
                }
            }
        }
        if ((allEnemiesDefeated == 1) && (bossFlag == 1)) {
            bossFlag = 2;
        }
    }

    /**
     * Step machine driven by animCounter. 0 waits for actor 1 to pass centerX. 1 to 24 hide it and
     * draw a two-frame animation from image files. 25 walks it. 26 to 34 and 35 to 42 show poses.
     * 43 and above walk it back and restart. Any exception skips the rest of the step, so counters
     * stay unchanged and the step repeats next frame.
     */
    private void runNpcScript(Graphics g) {
        try {
            if (animCounter == 0) {
                if (actors[1].x > centerX) {
                    setState(1, 0, 0);
                    animCounter = 1;
                    animFrame = 0;
                    // Picks a sprite set base of 14 times a value from randomBetween(0, 2).
                    humanSpriteBase = 14 * randomBetween(0, 2);
                }
            } else if (animCounter < 25) {
                if (animCounter == 24) {
                    actors[1].active = 1;
                    setState(1, 2, 0);
                } else {
                    actors[1].active = 0;
                    g.drawImage(Image.createImage("/jola/npc[" + (humanSpriteBase + animFrame) + "].png"), actors[1].x, actors[1].y - 9, 33);
                    System.gc();
                }
                // digitTimer is also the item-slot index read by drawWorld, so this animation and
                // that screen share the counter.
                digitTimer++;
                if (digitTimer % 4 == 0) {
                    if (animFrame == 0) {
                        animFrame = 1;
                    } else {
                        animFrame = 0;
                    }
                }
                animCounter++;
            } else if (animCounter == 25) {
                // getActorMp returns the facing value. With facing 0 the actor turns once it is
                // past bounds[0] - 2; otherwise it stops after crossing back below centerX.
                if (getActorMp(1) == 0) {
                    if (actors[1].x > bounds[0] - 2) {
                        setFacing(1, 1);
                        setState(1, 1, 0);
                    }
                } else if (actors[1].x < centerX) {
                    setState(1, 0, 0);
                    animCounter++;
                    humanSpriteBase = 6 * randomBetween(0, 2);
                }
            } else if (animCounter < 35) {
                actors[1].active = 0;
                g.drawImage(Image.createImage("/jola/npc[" + (humanSpriteBase + 10) + "].png"), actors[1].x, actors[1].y - 9, 33);
                System.gc();
                animCounter++;
            } else if (animCounter < 43) {
                if (animCounter == 42) {
                    actors[1].active = 1;
                    setState(1, 2, 0);
                } else {
                    if (humanSpriteBase == 0) {
                        g.drawImage(Image.createImage("/jola/npc[11].png"), actors[1].x, actors[1].y - 9, 33);
                    } else {
                        g.drawImage(Image.createImage("/jola/npc[" + (humanSpriteBase + 10) + "].png"), actors[1].x, actors[1].y - 9, 33);
                    }
                    System.gc();
                }
                animCounter++;
            } else {
                actors[1].active = 1;
                if (actors[1].x < bounds[1] + 2) {
                    setFacing(1, 0);
                    setState(1, 1, 0);
                    animCounter = 0;
                }
            }
        } catch (Exception localException) {
        }
    }

    /**
     * Draws the timer only while it is positive, 13 pixels from the top in HUD modes 1 and 2 and 5
     * pixels otherwise.
     */
    private void drawMessage(Graphics g) {
        if (timer <= 0) {
            return;
        }
        if ((hudMode == 1) || (hudMode == 2)) {
            drawTime(g, centerX - 20, 13, timer);
        } else {
            drawTime(g, centerX - 20, 5, timer);
        }
    }


    /**
     * serviceRepaints blocks until the paint is done, so each frame is fully drawn before the
     * sleep. Interrupts are ignored and the loop never ends.
     */
    public final void run() {
        while (true) {
            Thread.yield();
            repaint(0, 0, screenWidth, screenHeight);
            serviceRepaints();
            try {
                Thread.sleep(50 + (3 - count) * 30);
            } catch (InterruptedException localInterruptedException) {
            }
        }
    }

    private static int getRoomValue(int i1, int i2) {
        return TileBase.counts[i1][i2];
    }

    private static int getActorHp(int actorIdx) {
        return actors[actorIdx].hp;
    }

    /**
     * Returns facing. It is used as the mirror flag in drawActorSprite and as a direction test in
     * runNpcScript.
     */
    private static int getActorMp(int actorIdx) {
        return actors[actorIdx].facing;
    }

    private static int getActorAtk(int actorIdx) {
        return actors[actorIdx].attack;
    }

    private static int getActorExp(int actorIdx) {
        return actors[actorIdx].exp;
    }

    /**
     * Copy count is (screenWidth - x + scrollX) / spacing * scale + 1, with the division done
     * first. For width 176, x 0, scrollX 0, spacing 32 and scale 1 that gives 6 copies at 0, 32,
     * ... 160, before scroll and frame offsets are subtracted.
     */
    private void drawTiledRow(Graphics g, int x, int y, int spacing, int spriteId) {
        tileX = 0;
        while (tileX < (screenWidth - x + scrollX) / spacing * scale + 1) {
            drawImageFull(
                    g,
                    spacing * scale * tileX + x - scrollX - TileBase.frameOffsetX[spriteId] * scale,
                    y - TileBase.frameOffsetY[spriteId] * scale,
                    sprites[spriteId]);
            tileX++;
        }
    }

    /**
     * Draws only when cursorX equals row or col. The sprite is anchored to actor tileX, its x
     * offset flips with facingSign, and its facing chooses mirrored drawing.
     */
    private void drawActorSprite(Graphics g, int row, int col, int xOffset, int yOffset, int imageIdx) {
        if ((cursorX == row) || (cursorX == col)) {
            drawImageStrip(g,
                    actors[tileX].x + xOffset * facingSign * scale,
                    actors[tileX].y - yOffset * scale,
                    digitImages[imageIdx],
                    getActorMp(tileX),
                    digitImages[imageIdx].getWidth(),
                    digitImages[imageIdx].getHeight(),
                    0,
                    0);
        }
    }

    /**
     * Clamps energy to 0..maxEnergy; for example, energy 90 of 100 plus 25 ends at 100.
     */
    private static void addActorHp(int actorIdx, int delta) {
        actors[actorIdx].energy += delta;
        if (actors[actorIdx].energy > actors[actorIdx].maxEnergy) {
            actors[actorIdx].energy = actors[actorIdx].maxEnergy;
        }
        if (actors[actorIdx].energy < 0) {
            actors[actorIdx].energy = 0;
        }
    }

    /**
     * Same clamp, with a fixed range of 0 to 1000.
     */
    private static void addActorGauge(int actorIdx, int delta) {
        actors[actorIdx].gauge += delta;
        if (actors[actorIdx].gauge > 1000) {
            actors[actorIdx].gauge = 1000;
        }
        if (actors[actorIdx].gauge < 0) {
            actors[actorIdx].gauge = 0;
        }
    }

    private static void addGold(int delta) {
        level += delta;
    }

    /**
     * Resets the clip first so a clip left by an earlier helper cannot cut the image.
     */
    private static void drawImageFull(Graphics g, int x, int y, Image image) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(image, x, y, 20);
    }

    // A non-zero count draws the image mirrored, one pixel column at a time.
    private static void drawImageStrip(Graphics g, int row, int col, Image image, int count, int rowSpan, int colSpan, int oriX, int oriY) {
        if (count != 0) {
            // The mirrored copy covers x from row - rowSpan + oriX for rowSpan columns. Column k
            // shows image column rowSpan - 1 - k; with rowSpan 4, k 0 shows column 3 and k 3 shows
            // column 0.
            int d2 = row - rowSpan + oriX;
            int d3 = col - oriY;
            int k2 = 0;
            while (k2 < rowSpan) {
                g.setClip(d2 + k2, d3, 1, colSpan);
                g.drawImage(image, (d2 - rowSpan) + (k2 << 1) + 1, d3, 20);
                k2++;
            }
        } else {
            g.drawImage(image, row - oriX, col - oriY, 20);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // A non-zero count draws the clipped region mirrored, one pixel column at a time.
    private static void drawImageRepeated(Graphics g, int row, int col, Image image, int count, int rowSpan, int colSpan, int oriX, int oriY) {
        // count is both the mirror flag and a multiplier, so callers pass 0 or 1; with 1 the image
        // ends at row instead of starting there. An even rowSpan moves the mirrored start one
        // pixel left.
        int d2 = row - count * rowSpan;
        if (count != 0) {
            if (rowSpan % 2 == 0) {
                d2--;
            }
            int k2 = 0;
            while (k2 < rowSpan) {
                g.setClip(d2 + k2, col, 1, colSpan);
                // Screen column d2 + k shows image column rowSpan - 1 - k + oriX, so oriX picks
                // which frame of a wider image is mirrored. Vertical door markers pass 32 to use
                // columns 32 to 51.
                g.drawImage(image, (d2 - rowSpan) + (k2 << 1) + 1 - oriX, col - oriY, 20);
                k2++;
            }
        } else {
            // Unmirrored: clips rowSpan by colSpan at (d2, col) and shifts the image by (oriX,
            // oriY) to pick the region.
            g.setClip(d2, col, rowSpan, colSpan);
            g.drawImage(image, d2 - oriX, col - oriY, 20);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }


    private static void drawImageAtTile(Graphics g, int x, int y, Image image, int attrId) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(image, x - TileBase.frameOffsetX[attrId] * scale, y - TileBase.frameOffsetY[attrId] * scale, 20);
    }

    private void drawImageCentered(Graphics g, int x, int y, Image image, int attrId, int frameId) {
        // Always draws the whole image mirrored, shifted by frame frameId's offsets times scale.
        drawImageRepeated(g,
                x - TileBase.frameOffsetX[frameId] * scale,
                y - TileBase.frameOffsetY[frameId] * scale,
                image,
                1,
                image.getWidth(),
                image.getHeight(),
                0,
                0);
    }

    private void drawLabelBox(Graphics g, int x, int y, int labelIdx) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(sprites[76], x, y, 20);
        int offsetX = 7;
        // Label 5 is shown as label 65, drawn 3 pixels further left.
        if (labelIdx == 5) {
            labelIdx = 65;
            offsetX -= 3;
        }
        drawText(g, x + offsetX, y + 2, labels[labelIdx], 4, 1);
    }

    private static void drawText(Graphics g, int x, int y, String str, int align, int fontId) {
        dataStore.setPreset(fontId);
        // Font 32, 0, 8 is monospace, plain, small in MIDP; the color comes from the preset chosen
        // by fontId.
        g.setFont(Font.getFont(32, 0, 8));
        int k2 = str.length();
        // Estimated per-character width: one less than charWidth for font 1 and one more for the
        // others.
        int k3 = dataStore.charWidth + (fontId == 1 ? -1 : 1);
        if (str != null) {
            // Align 1 ignores x and uses anchor 17 (top, horizontal center) at m, where m is
            // derived from the estimated string width. Align 8 uses anchor 24 (top, right) at x -
            // (length + 1) * charWidth. Any other value draws top-left at x.
            if (align == 1) {
                int m = (screenWidth - k2 * k3) >> 1;
                g.setColor(dataStore.red, dataStore.green, dataStore.blue);
                g.drawString(str, m, y, 17);
            } else if (align == 8) {
                int m = x - (k2 + 1) * dataStore.charWidth;
                g.setColor(dataStore.red, dataStore.green, dataStore.blue);
                g.drawString(str, m, y, 24);
            } else {
                int m = x;
                g.setColor(dataStore.red, dataStore.green, dataStore.blue);
                g.drawString(str, m, y, 20);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // Breaks the text at spaces into lines that fit the width and returns the number of lines drawn.
    private static int drawWrappedText(Graphics g, int row, int col, String str, int width, int align, int fontId, int characterSpacing) {
        dataStore.setPreset(fontId);
        minutes = str.length();
        textScrollX = 0;
        textRow = 0;
        int lastSpace = 0;
        textScrollX = width / (dataStore.charWidth + 1);
        tileX = 0;
        // A space at the start of a line is skipped by advancing textRow past it before the line
        // is measured.
        while ((textRow < minutes) && (str.charAt(textRow) != ' '
                || ++textRow < minutes)) {

            lineEnd = textRow + 1;
            tileY = lineEnd;
            // Scans forward, remembering the last space seen. When a space or the string's end
            // lies more than the limit past the line start, the line ends at that remembered
            // space.
            while (tileY <= minutes) {
                lineEnd = tileY;
                if (tileY < minutes) {
                    if (str.charAt(tileY) == ' ') {
                        if (tileY - textRow > textScrollX) {
                            lineEnd = lastSpace;
                            break;
                        }
                        lastSpace = tileY;
                    }
                } else if (tileY - textRow > textScrollX) {
                    lineEnd = lastSpace;
                    break;
                }
                tileY++;
            }
            drawText(g, row, col + (dataStore.lineHeight + 2 + characterSpacing) * tileX, str.substring(textRow, lineEnd), align, fontId);
            textRow = lineEnd;
            if (textRow >= minutes) {
                break;
            }
            tileX++;
        }
        return tileX + 1;
    }
}
