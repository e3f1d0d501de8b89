/*
 * Draws the in-game HUD, the options menu, help pages, a page counter and the result screen, and
 * steps a walker one cell at a time across a grid map. All of the state lives in static fields
 * shared by every method, and drawX, drawY2, baseY and row are reused as scratch values from one
 * call to the next. updatePlayer reads the flat map arrays cells and rowWidths, moves one cell,
 * and then hands control to changeMode. paintHud reads the actors array, so actors[0] must exist,
 * and so must actors[animStep] whenever animStep is above 0. paintMenu, paintHelp and paintResult
 * all read the same menuLabels array.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends FullCanvas
  implements TileData, TileBase, MapData, Runnable
{
  private static int row;
  private static int baseY;
  public static int gameMode = 0;
  private static int centerX;
  private static int centerY;
  public static int screenWidth;
  private static int screenHeight;
  private static int animFrame = 0;
  public static int timer = 0;
  private static int choiceIndex = 0;
  private static int count = 3;
  private static int actionIndex = 0;
  private static int currentMap = 0;
  private static int cellIndex = 0;
  private static int allEnemiesDefeated = 0;
  private static int animStep = 0;
  public static int level = 0;
  /**
   * Each of the 5 rows holds a countdown, an x and a y. paintHud draws rows 3 and 4 while the
   * countdown is above 0. It also lowers that countdown by one on every paint.
   */
  private static int[][] effectPositions = new int[5][3];
  private static int actionType = 0;
  private static int bonusFlag = 0;
  private static int cellX;
  private static int cellY;
  private static int loadIndex;
  private static int colorA;
  private static int colorB;
  private static int colorC;
  private static int colorD;
  private static int colorE;
  private static int colorF;
  private static int colorG;
  private static int colorH;
  private static int colorI;
  private static int colorJ;
  private static int colorK;
  private static int colorL;
  private static int colorM;
  private static int colorN;
  private static int colorO;
  private static int colorP;
  private static int colorQ;
  public static GamePlayer[] actors;
  private Image helpFrame;
  private Image menuBackground;
  private Image[] effectSprites;
  private Image[] enemyIcons;
  private static int drawX;
  private static int drawY2;
  private String[] menuLabels;
  private Graphics graphics;
  private Image cursorImage;
  private Image arrowImage;
  private String[] commandLabels;
  private static int bottomY;
  private static int questIndex;
  private static int entryIndex;
  private static int distance;
  private static int areaIndex2 = 0;
  private static int questType;
  private static int bonusCount = 0;
  private static int bonusKills = 0;
  
  // Moves one cell along the current direction, turning at the corner cells of the map.
  private void updatePlayer()
  {
    // loadIndex is cleared on every step and set to 1 only when the turn tables below fire, or on
    // cell 28 of map 2.
    loadIndex = 0;
    // When allEnemiesDefeated is 3, maps 6, 5 and 2 jump straight to a fixed cell and switch to
    // mode 3 without taking a step. On map 5, cells 7 and 9 swap with each other, while any cell
    // value not handled keeps its position but still switches mode.
    if (allEnemiesDefeated == 3)
    {
      if (currentMap == 6)
      {
        cellX = 6;
        cellY = 1;
        actionType = cellIndex = 8;
        changeMode(graphics, 3);
        return;
      }
      if (currentMap == 5)
      {
        if (cellIndex == 7)
        {
          cellX = 0;
          cellY = 1;
          actionType = 16;
          cellIndex = 9;
        }
        else if (cellIndex == 9)
        {
          cellX = 6;
          cellY = 0;
          actionType = 16;
          cellIndex = 7;
        }
        else if (cellIndex == 8)
        {
          cellX = 5;
          cellY = 2;
          actionType = 4;
          cellIndex = 14;
        }
        changeMode(graphics, 3);
        return;
      }
      if (currentMap == 2)
      {
        if (cellIndex == 1)
        {
          cellX = 0;
          cellY = 2;
          actionType = 16;
          cellIndex = 7;
        }
        else if (cellIndex == 7)
        {
          cellX = 0;
          cellY = 6;
          actionType = 16;
          cellIndex = 1;
        }
        changeMode(graphics, 3);
        return;
      }
    }
    // actionType works as the direction code used by the switch below: 8 moves left, 4 right, 2 up
    // and 1 down. The cell value reached on the last step picks the turn. For example, heading 8
    // on map 2 onto cell 21 makes actionType 2, so this step moves up.
    if (currentMap == 2)
    {
      if (actionType == 8)
      {
        switch (cellIndex)
        {
        case 17: 
        case 19: 
        case 25: 
          actionType = 1;
          loadIndex = 1;
          break;
        case 21: 
        case 23: 
          actionType = 2;
          loadIndex = 1;
        }
      }
      else if (actionType == 4)
      {
        switch (cellIndex)
        {
        case 16: 
        case 22: 
        case 24: 
          actionType = 2;
          loadIndex = 1;
          break;
        case 26: 
          actionType = 1;
          loadIndex = 1;
        }
      }
      else if (actionType == 1)
      {
        if (cellIndex == 28) {
          loadIndex = 1;
        }
      }
    }
    else if (currentMap == 3)
    {
      if (actionType == 8)
      {
        switch (cellIndex)
        {
        case 8: 
        case 9: 
        case 10: 
          actionType = 2;
          loadIndex = 1;
          break;
        case 13: 
        case 16: 
          actionType = 1;
          loadIndex = 1;
        }
      }
      else if (actionType == 4)
      {
        switch (cellIndex)
        {
        case 12: 
          actionType = 2;
          loadIndex = 1;
          break;
        case 15: 
        case 18: 
          actionType = 1;
          loadIndex = 1;
        }
      }
    }
    else if ((currentMap == 4) && (actionType == 8))
    {
      switch (cellIndex)
      {
      case 7: 
      case 8: 
        actionType = 2;
        loadIndex = 1;
      }
    }
    switch (actionType)
    {
    case 8: 
      cellX--;
      break;
    case 4: 
      cellX++;
      break;
    case 2: 
      cellY--;
      break;
    case 1: 
      cellY++;
    }
    // Cells are stored row by row, and currentMap counts from 1. With a row width of 10, cellX 3
    // and cellY 2, the offset is 2*10+3 = 23.
    int cellOffset = cellY * rowWidths[(currentMap - 1)][0] + cellX;
    // A negative offset comes from stepping above row 0, or left from (0,0). This check runs
    // before the array read and ends the walk in mode 22.
    if (cellOffset < 0)
    {
      timer = 0;
      cellX = 0;
      cellY = 0;
      changeMode(graphics, 22);
      return;
    }
    cellIndex = cells[(currentMap - 1)][cellOffset];
    // When cellY is above 0, cellX -1 gives a valid offset in the previous row, so the left edge
    // is caught here. That happens only when gameMode is not 10.
    if ((gameMode != 10) && (cellX < 0))
    {
      timer = 0;
      cellX = 0;
      cellY = 0;
      changeMode(graphics, 22);
      return;
    }
    // The right edge (cellX equal to the row width) ends the walk unless gameMode is 10. A cell
    // value of 0 always ends it.
    if (((gameMode != 10) && (cellX == rowWidths[(currentMap - 1)][0])) || (cellIndex == 0))
    {
      timer = 0;
      cellX = 0;
      cellY = 0;
      changeMode(graphics, 22);
      return;
    }
    // After a successful step, the current mode is entered again.
    changeMode(graphics, gameMode);
  }
  
  private void paintHud(Graphics g)
  {
    // While bonusCount is above 0, the top-right corner shows an arrow icon and bonusKills.
    // Otherwise it shows the level digits.
    if (bonusCount > 0)
    {
      drawX = screenWidth - 30 - 8;
      drawY2 = 5;
      // The 18x14 clip shows one frame of the arrowImage sheet. Drawing the sheet 8 px to the left
      // picks that frame.
      g.setClip(drawX, drawY2, 18, 14);
      g.drawImage(arrowImage, drawX - 8, drawY2, 20);
      drawNumber(g, screenWidth - 17, 9, bonusKills, 0);
    }
    else
    {
      drawScoreDigits(g, screenWidth - 3, 6, level);
    }
    // The frame behind the first bar is drawn at full length colorA, and the bar is then filled
    // from actors[0] hit points.
    fillFrame(g, colorJ, bottomY + colorL + 1 - 9, colorA, 3, 192, 0, 0);
    baseY = barLength(0, colorA);
    if (baseY > 0)
    {
      drawBar(g, colorJ, bottomY + colorL - 9, baseY, 3, 255, 192, 0);
      drawBar(g, colorJ, bottomY + colorL + 1 - 9, baseY, 1, 255, 255, 128);
      drawBar(g, colorJ, bottomY + colorL + 3 - 9, baseY, 1, 255, 160, 0);
    }
    // Lives are cut to tens before scaling, so lives 1000 fills colorB. For example, lives 555
    // gives colorB*55/100.
    baseY = colorB * (actors[0].lives / 10) / 100;
    if (baseY > 0)
    {
      drawBar(g, colorJ, bottomY + colorM - 9, baseY, 3, 0, 128, 255);
      drawBar(g, colorJ, bottomY + colorM + 1 - 9, baseY, 1, 128, 192, 255);
    }
    // The clamp is written back into the actor, so moveCount never goes above 1000 and the bar
    // never passes colorC.
    if (actors[0].moveCount > 1000) {
      actors[0].moveCount = 1000;
    }
    baseY = colorC * (actors[0].moveCount / 10) / 100;
    if (baseY > 0) {
      // bonusFlag 1 only changes the colours of this bar.
      if (bonusFlag == 1)
      {
        drawBar(g, colorJ, bottomY + colorN - 9, baseY, 3, 96, 174, 174);
        drawBar(g, colorJ, bottomY + colorN + 1 - 9, baseY, 1, 96, 174, 174);
      }
      else
      {
        drawBar(g, colorJ, bottomY + colorN - 9, baseY, 3, 255, 64, 0);
        drawBar(g, colorJ, bottomY + colorN + 1 - 9, baseY, 1, 255, 160, 128);
      }
    }
    // The mp bar is scaled by a per-job divisor indexed by jobId-1. Jobs below 9 draw the scaled
    // length, job 9 always draws the full colorH length, and higher jobs draw nothing.
    baseY = colorH * (actors[0].mp / 10) / divisors[(actors[0].jobId - 1)];
    if (actors[0].jobId < 9) {
      if (baseY > 0)
      {
        drawBar(g, colorK, bottomY + colorO - 9, baseY, 1, 128, 255, 0);
        drawBar(g, colorK, bottomY + colorO + 1 - 9, baseY, 1, 0, 160, 0);
      }
    }
    else if (actors[0].jobId == 9)
    {
      drawBar(g, colorK, bottomY + colorO - 9, colorH, 1, 128, 255, 0);
      drawBar(g, colorK, bottomY + colorO + 1 - 9, colorH, 1, 0, 160, 0);
    }
    // A second portrait and bar show actors[animStep] only while it is alive. jobId 10 uses
    // effectSprites[0], and every other job uses the first of the four enemyIcons kept for each
    // classId.
    if ((animStep > 0) && (actors[animStep].alive > 0))
    {
      drawX = colorE - 24;
      drawY2 = bottomY + colorF - 9;
      g.setClip(drawX + 3, drawY2 + 4, 19, 17);
      if (actors[animStep].jobId == 10) {
        g.drawImage(effectSprites[0], drawX, drawY2, 20);
      } else {
        g.drawImage(enemyIcons[(actors[animStep].classId - 1) << 2], drawX, drawY2, 20);
      }
      // The clip is reset here because the portrait clip would otherwise cut off the bar drawn
      // next.
      g.setClip(0, 0, screenWidth, screenHeight);
      baseY = barLength(animStep, colorI);
      fillFrame(g, colorD, bottomY + colorG + 1 - 9, colorI, 2, 128, 0, 0);
      if (baseY > 0)
      {
        drawBar(g, colorD, bottomY + colorG - 9, baseY, 3, 255, 0, 255);
        drawBar(g, colorD, bottomY + colorG + 1 - 9, baseY, 1, 255, 160, 255);
      }
    }
    drawTinyDigit(g, colorP, bottomY + colorQ - 9, actors[0].jobId);
    row = 0;
    while (row < 5)
    {
      if (effectPositions[row][0] > 0)
      {
        int textX = 0;
        switch (row)
        {
        case 3: 
          // x is clamped into 2..screenWidth-41. The y offset of -(3-countdown) lifts the text 1
          // px on each paint as the countdown falls from 3. The second line is drawn 10 px lower.
          if ((textX = effectPositions[row][1]) < 2) {
            textX = 2;
          } else if (textX > screenWidth - 41) {
            textX = screenWidth - 41;
          }
          drawText(g, textX, effectPositions[row][2] - (3 - effectPositions[row][0]), commandLabels[17], 4, 1);
          drawText(g, textX, effectPositions[row][2] - (3 - effectPositions[row][0]) + 10, commandLabels[18], 4, 1);
          break;
        case 4: 
          // Row 4 is clamped against screenWidth-65, which leaves more room than row 3.
          if ((textX = effectPositions[row][1]) < 2) {
            textX = 2;
          } else if (textX > screenWidth - 65) {
            textX = screenWidth - 65;
          }
          drawText(g, textX, effectPositions[row][2] - (3 - effectPositions[row][0]), commandLabels[26], 4, 1);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // The text stays on screen for as many paints as the countdown was set to.
        effectPositions[row][0]--;
      }
      row++;
    }
  }
  
  // Scales the actor's hit points to a bar of the given full length; never 0 while still alive.
  private static int barLength(int index, int fullLength)
  {
    // Both values are cut to tens first. With fullLength 40, hp 255 and maxHp 1000, the result is
    // 40*25/100 = 10.
    int length = fullLength * (actors[index].hp / 10) / (actors[index].maxHp / 10);
    if ((actors[index].hp > 0) && (length == 0)) {
      length = 1;
    }
    return length;
  }
  
  private static void drawFrame(Graphics g, int halfWidth, int halfHeight, int offsetY)
  {
    // The clip is reset first, so that an earlier sprite clip cannot hide the box.
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(255, 219, 85);
    // The box reaches 30 px past the requested half sizes on each side. With halfWidth 50, it is
    // 160 px wide. Two outlines follow, the second inset by 1 px.
    g.fillRect(centerX - halfWidth - 30, centerY - halfHeight + offsetY - 30, (halfWidth << 1) + 60, (halfHeight << 1) + 60);
    g.setColor(181, 107, 0);
    g.drawRect(centerX - halfWidth - 30, centerY - halfHeight + offsetY - 30, (halfWidth << 1) - 1 + 60, (halfHeight << 1) - 1 + 60);
    g.setColor(255, 170, 0);
    g.drawRect(centerX - halfWidth + 1 - 30, centerY - halfHeight + 1 + offsetY - 30, (halfWidth << 1) - 3 + 60, (halfHeight << 1) - 3 + 60);
  }
  
  private void paintMenu(Graphics g)
  {
    // paintMenu and paintHelp fill menuLabels only when it is null, so it has to be cleared
    // between screens or the old strings stay.
    if (menuLabels == null) {
      menuLabels = loadStrings("option");
    }
    // Mode 6 uses the menuBackground image at a fixed place. Other modes draw a box with drawFrame
    // and use slightly different row spacing.
    if (gameMode == 6)
    {
      g.drawImage(this.menuBackground, 40, 90, 0);
      drawText(g, centerX, centerY - 55, menuLabels[0], 1, 1);
      // The highlight reaches 15 px per character on each side of centre. actionIndex 0 highlights
      // the first item, whose value is label 4+choiceIndex. actionIndex 1 highlights the second
      // item, whose value is count.
      int highlightWidth = menuLabels[1].length() * 15;
      if (actionIndex == 0)
      {
        g.setColor(255, 170, 0);
        g.fillRect(centerX - highlightWidth, centerY - 31 - 2, highlightWidth << 1, 23);
      }
      drawText(g, centerX, centerY - 32, menuLabels[1], 1, 2);
      drawText(g, centerX, centerY - 17 + 5, menuLabels[(4 + choiceIndex)], 1, 2);
      if (actionIndex == 1)
      {
        int secondWidth = menuLabels[3].length() * 15;
        g.setColor(255, 170, 0);
        g.fillRect(centerX - secondWidth, centerY - 1 + 10 - 2, secondWidth << 1, 23);
      }
      drawText(g, centerX, centerY - 2 + 10, menuLabels[3], 1, 2);
      drawText(g, centerX, centerY + 13 + 15, new StringBuffer(String.valueOf(count)).toString(), 1, 2);
      // An actionIndex of 2 or more hides the arrows. Each arrow is a 5x8 clip window into
      // cursorImage, and the two sheet offsets pick the left and right pieces.
      if (actionIndex < 2)
      {
        drawX = centerX - 28;
        drawY2 = centerY - 8 + actionIndex * 40;
        g.setClip(drawX, drawY2, 5, 8);
        g.drawImage(cursorImage, drawX - 126, drawY2 - 73, 20);
        drawX = centerX + 22;
        g.setClip(drawX, drawY2, 5, 8);
        g.drawImage(cursorImage, drawX - 131, drawY2 - 73, 20);
      }
    }
    else
    {
      drawFrame(g, 50, 40, -9);
      drawText(g, centerX, centerY - 47, menuLabels[0], 1, 1);
      int highlightWidth = menuLabels[1].length() * 15;
      if (actionIndex == 0)
      {
        g.setColor(255, 170, 0);
        g.fillRect(centerX - highlightWidth, centerY - 46 + 21 - 4, highlightWidth << 1, 23);
      }
      drawText(g, centerX, centerY - 46 + 22, menuLabels[1], 1, 2);
      drawText(g, centerX, centerY - 46 + 42, menuLabels[(4 + choiceIndex)], 1, 2);
      if (actionIndex == 1)
      {
        int secondWidth = menuLabels[3].length() * 15;
        g.setColor(255, 170, 0);
        g.fillRect(centerX - secondWidth, centerY - 46 + 62 - 4, secondWidth << 1, 23);
      }
      drawText(g, centerX, centerY - 46 + 63, menuLabels[3], 1, 2);
      drawText(g, centerX, centerY - 46 + 83, new StringBuffer(String.valueOf(count)).toString(), 1, 2);
      if (actionIndex < 2)
      {
        drawX = centerX - 28;
        drawY2 = centerY - 2 + actionIndex * 41;
        g.setClip(drawX, drawY2, 5, 8);
        g.drawImage(cursorImage, drawX - 126, drawY2 - 73, 20);
        drawX = centerX + 22;
        g.setClip(drawX, drawY2, 5, 8);
        g.drawImage(cursorImage, drawX - 131, drawY2 - 73, 20);
      }
    }
    drawMenuLabel(g, 2, 1);
  }
  
  private void paintHelp(Graphics g, int page)
  {
    if (menuLabels == null)
    {
      // The strings for each help page come from the resource named "help" plus the page number.
      // Page 7 uses six lines built in here instead.
      menuLabels = loadStrings("help" + page);
      if (page == 7)
      {
        menuLabels = null;
        menuLabels = new String[6];
        
        menuLabels[0] = "按键控制";
        menuLabels[1] = "控制跑:4,4 ; 6,6";
        menuLabels[2] = "跳:1,2,3";
        menuLabels[3] = "拳击:5(OK)";
        menuLabels[4] = "脚踢:7,9  蹲:8";
        menuLabels[5] = "特殊攻击: 0";
      }
    }
    g.drawImage(this.helpFrame, 20, 50, 0);
    
    // Extra lines in the wrapped title push the body down 12 px each, plus 3 px. A title that
    // wraps to 2 lines gives an offset of 15.
    int offset = (drawWrappedText(g, centerX, centerY - 60 - 10, menuLabels[0], 140, 1, 1, 1) - 1) * 12 + 3;
    
    // 16777215 is 0xFFFFFF, which is white.
    g.setColor(16777215);
    for (int line = 1; line < menuLabels.length; line++)
    {
      int lineY = centerY - 40 + (line - 1) * 20 + offset - 10;
      // Body lines start 20 px apart, and each extra wrapped line adds 12 px to every line after
      // it.
      offset += (drawWrappedText(g, centerX - 60, lineY, menuLabels[line], 120, 4, 2, 2) - 1) * 12;
    }
  }
  
  private void paintLevelCounter(Graphics g, int page, int pageCount)
  {
    drawX = centerX - 58 + animFrame;
    drawY2 = centerY + 50 + 10 + 10;
    g.setClip(drawX, drawY2, 5, 8);
    g.drawImage(cursorImage, drawX - 126, drawY2 - 73, 20);
    // animFrame is toggled twice per call, so it ends where it started. The left arrow is shifted
    // by animFrame and the right one by the opposite value.
    if (animFrame == 0) {
      animFrame = 1;
    } else {
      animFrame = 0;
    }
    drawX = centerX + 52 + animFrame;
    drawY2 = centerY + 50 + 10 + 10;
    g.setClip(drawX, drawY2, 5, 8);
    g.drawImage(cursorImage, drawX - 131, drawY2 - 73, 20);
    if (animFrame == 0) {
      animFrame = 1;
    } else {
      animFrame = 0;
    }
    // Page numbers count from 0 and are shown from 1. A single digit gets a leading space, so page
    // 0 shows " 1/10" and keeps the width steady.
    String str = new StringBuffer(String.valueOf(page + 1)).append("/10").toString();
    if (page < 9) {
      str = new StringBuffer(" ").append(str).toString();
    }
    drawText(g, centerX - 14, drawY2 - 2, str, 4, 2);
  }
  
  private void paintResult(Graphics g)
  {
    drawFrame(g, 70, 80, 0);
    // The title is wrapped at 150 px with 20 px per line. One line gives top -55, and -52 after
    // the next 3 px.
    int top = -75 + drawWrappedText(g, centerX, centerY - 75, menuLabels[0], 150, 1, 1, 1) * 20;
    top += 3;
    int offset = top + drawWrappedText(g, centerX - 55, centerY + top, menuLabels[1], 110, 4, 2, 1) * 20 + 3;
    offset += 3;
    drawText(g, centerX, centerY + offset - 5, commandLabels[34], 1, 1);
    offset += 3;
    // For questType 0, the entries from index 2 onward are listed, and the ones picked by
    // questIndex are marked with ">>".
    if (questType == 0)
    {
      int marked = 0;
      for (int entry = 2; entry < menuLabels.length; entry++)
      {
        if (questIndex == 1)
        {
          // questIndex 1 marks the entry equal to entryIndex.
          if (entryIndex == entry) {
            marked = 1;
          } else {
            marked = 0;
          }
        }
        else if (questIndex == 2)
        {
          // questIndex 2 maps entryIndex 7 to entry 2 and entryIndex 9 to entry 3.
          if (((entryIndex == 7) && (entry == 2)) || ((entryIndex == 9) && (entry == 3))) {
            marked = 1;
          } else {
            marked = 0;
          }
        }
        else if (questIndex == 3) {
          marked = 1;
        } else if (questIndex == 4) {
          // questIndex 4, 5 and 6 mark the entry whose index plus 12, 16 or 20 equals entryIndex.
          // For example, questIndex 4 with entryIndex 15 marks entry 3. questIndex 3 and 7 mark
          // every entry, and any other value marks none.
          if (entryIndex == entry + 12) {
            marked = 1;
          } else {
            marked = 0;
          }
        } else if (questIndex == 5) {
          if (entryIndex == entry + 16) {
            marked = 1;
          } else {
            marked = 0;
          }
        } else if (questIndex == 6) {
          if (entryIndex == entry + 20) {
            marked = 1;
          } else {
            marked = 0;
          }
        } else if (questIndex == 7) {
          marked = 1;
        }
        String text;
        if (marked == 1) {
          text = ">>".concat(menuLabels[entry]);
        } else {
          text = menuLabels[entry];
        }
        // Each entry starts 20 px below the one before, and every extra wrapped line adds 9 px
        // more.
        offset += (drawWrappedText(g, centerX - 55, centerY + offset + (entry - 2) * 20 + 10, text, 110, 4, 2, 1) - 1) * 9;
      }
      return;
    }
    // Other quest types list their entries narrower and lower, then show the commandLabels[24]
    // line.
    offset += 20;
    for (int entry = 2; entry < menuLabels.length; entry++)
    {
      offset += (drawWrappedText(g, centerX - 40, centerY + offset + (entry - 2) * 20, menuLabels[entry], 100, 4, 2, 1) - 1) * 9;
    }
    offset += 15;
    
    drawText(g, centerX - 40, centerY + offset + 10 + 15, commandLabels[24], 4, 1);
    if (areaIndex2 == 2)
    {
      // The icon sits just after the label, which is measured at 7 px per character.
      drawX = centerX - 40 + commandLabels[24].length() * 7 + 1 + 5;
      drawY2 = centerY + offset + 23;
      // distance 0 to 4 each picks a different arrowImage frame, through its own clip size and
      // sheet offset. Any other distance draws no icon.
      if (distance == 0)
      {
        drawX -= 4;
        drawY2 -= 10;
        g.setClip(drawX, drawY2, 12, 9);
        g.drawImage(arrowImage, drawX - 40, drawY2, 20);
      }
      else if (distance == 1)
      {
        drawX -= 3;
        drawY2 -= 14;
        g.setClip(drawX, drawY2, 8, 16);
        g.drawImage(arrowImage, drawX, drawY2, 20);
      }
      else if (distance == 2)
      {
        drawX -= 6;
        drawY2 -= 12;
        g.setClip(drawX, drawY2, 14, 13);
        g.drawImage(arrowImage, drawX - 26, drawY2, 20);
      }
      else if (distance == 3)
      {
        drawX -= 6;
        drawY2 -= 10;
        g.setClip(drawX, drawY2, 15, 9);
        g.drawImage(arrowImage, drawX - 52, drawY2, 20);
      }
      else if (distance == 4)
      {
        drawX -= 5;
        drawY2 -= 13;
        g.setClip(drawX, drawY2, 18, 14);
        g.drawImage(arrowImage, drawX - 8, drawY2, 20);
      }
    }
  }
}
