/*
 * Paints the scenery of one game screen onto a Nokia full-screen canvas. paintScene picks an area
 * from currentMap and a screen within it from cellIndex. In most areas it clears the backdrop,
 * lays the layers shared by every screen of that area, then the screen's own pieces, and later
 * calls paint over earlier ones. Each position is a layout constant times scale, added to a shared
 * vertical base. baseY is recomputed on every call from screenHeight, offsetY, scale and hudMode.
 * baseY2, altRowY and buttonY3 are only read here, so they must hold current values before
 * painting starts.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All layout state is kept in static fields, so every instance shares one area, screen, scroll
 * position and scale. Only sprites, extraImage and labels belong to the instance. The TileBase
 * tables shiftX and shiftY are read directly by name in the area 5 strip.
 */
public final class GameCanvas extends FullCanvas implements TileData, TileBase, MapData, Runnable {
    /**
     * tileCol is the counter for every for loop in paintScene. Because it is a static field and
     * not a local, any call made inside a loop that changed it would change that loop's number of
     * passes. baseY is overwritten at the start of each paintScene call, so a value left from an
     * earlier frame is never used for placement.
     */
    private static int tileCol, baseY;
    /**
     * Sets the width of the full-screen fills. In area 5 it also sets how many 16-unit steps the
     * repeated strip takes, through screenWidth / 16 + 1.
     */
    public static int screenWidth;
    /**
     * screenHeight ties baseY to the bottom of the screen. scrollOffset is subtracted from the x
     * of most drawImageAtTile calls in areas 1 to 4 and 7, but not from the drawTiledRow x values.
     * offsetY moves baseY one pixel down per unit, and three per unit in area 6, which adds it
     * twice more.
     */
    private static int screenHeight, scrollOffset, offsetY;
    public static int coins = 0;
    /**
     * currentMap selects the outer case, 1 to 7. With its initial 0, or with any other value,
     * paintScene draws nothing at all, not even the white fill. cellIndex selects the screen
     * inside an area. A cellIndex with no case of its own still gets the shared layers that the
     * area draws before its inner switch.
     */
    private static int currentMap = 0, cellIndex = 0;
    /**
     * cellScale turns a checkpoints entry into an x position. For example, checkpoints[0] = 3 and
     * cellScale = 16 give x = 48. baseY2 is read but never assigned in this method, and most
     * pieces that stand on the ground line of a screen use it as their y.
     */
    private static int cellScale = 0, baseY2;
    /**
     * These are the y values of the two stacked rows on the early screens of areas 2 and 3:
     * screens up to 12 in area 2 and up to 7 in area 3. Area 4 uses altRowY alone on screens 1 to
     * 6. Later screens of those areas place their pieces from baseY2 instead.
     */
    private static int altRowY, buttonY3;
    /**
     * Three entries, indexes 0 to 2, all read here. Each is multiplied by cellScale to give the x
     * of label boxes and sprites. Those x values do not subtract scrollOffset, unlike the
     * fixed-position images beside them.
     */
    private static int[] checkpoints = new int[3];
    /**
     * Multiplies nearly every layout constant, so 1 gives the constants as raw pixels. Additions
     * written without it, such as + 2, + 5, - 20 and - 25, keep the same pixel size at every
     * scale.
     */
    private static int scale = 1;
    public static int dialogId = 0;
    /**
     * When it is 2, baseY moves 14 pixels further down before any piece is placed. The 14 is not
     * multiplied by scale. Any other value leaves baseY as computed.
     */
    private static int hudMode;
    /**
     * Indexed by the same number that is then passed as the last argument of drawImageAtTile, as
     * in sprites[145] with 145. An index past the array's end throws, and the catch in paintScene
     * ends the frame's drawing at that point.
     */
    private Image[] sprites;
    /**
     * Holds an image only while area 2, screen 28 draws it three times. It is set back to null
     * straight after the loop.
     */
    private Image extraImage;
    /**
     * Text passed to drawText. Only entries 61 and 65 are read in this method.
     */
    private String[] labels;

    /**
     * Draws the current screen in back-to-front order. The area's backdrop and shared rows come
     * first, and the switch on cellIndex follows, so the screen's own pieces are painted over
     * them. It keeps no state of its own between calls apart from the static fields it writes:
     * baseY, tileCol and, briefly, extraImage.
     */
    private void paintScene(Graphics graphics) {
        // Any exception thrown anywhere in the body, such as an index past the end of sprites or
        // labels, is caught and ignored. Whatever was drawn before the throw stays on screen, the
        // rest of that frame is skipped, and the method returns normally.
        try {
            // baseY measures up from the screen bottom. With screenHeight 208, offsetY 0 and scale
            // 1 it is 208 - 202 = 6, so a piece at baseY + 109 * scale lands at y 115. At scale 2
            // with screenHeight 416 it is 416 - 404 = 12, and the same piece lands at 230.
            baseY = screenHeight + offsetY - 202 * scale;
            // Applied before the switch, so the 14-pixel shift reaches every area. In area 6 it
            // also comes before the extra offsetY term is added.
            if (hudMode == 2) {
                baseY += 14;
            }
            // outer switch picks the area, inner switch the screen within it
            switch (currentMap) {

                // Area 1: white fill, the 146 row across the top, then the 33 and 34 rows 4 scale
                // units above baseY2, then clouds. The 33 and 34 rows share one x and y, so 34 is
                // painted over 33, and the clouds follow both. Each screen below only adds pieces
                // on top of this shared backdrop.
                case 1:
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawTiledRow(graphics, 0, 0, 8, 146);
                    drawTiledRow(graphics, 0, baseY2 - 4 * scale, 24, 33);
                    drawTiledRow(graphics, 0, baseY2 - 4 * scale, 24, 34);
                    drawClouds(graphics);
                    switch (cellIndex) {

                    case 1:
                        // Most screens of area 1 put index 38 at baseY + 109 * scale and vary only
                        // its x. With scale 1 and baseY 6 that row sits at y 115, whatever the
                        // screen.
                        drawTiledRow(graphics, 143 * scale, baseY + 109 * scale, 240, 38);
                        drawTiledRow(graphics, 0, baseY2, 70, 39);
                        break;

                    case 2:
                        drawTiledRow(graphics, 0, baseY + 109 * scale, 240, 38);
                        drawTiledRow(graphics, 72 * scale, baseY2, 240, 39);
                        drawTiledRow(graphics, 95 * scale, baseY2, 240, 39);
                        drawTiledRow(graphics, 30 * scale, baseY2, 240, 50);
                        // The + 2 is not scaled. At scale 2 this y is baseY + 222, not baseY +
                        // 224, and the twin row on the next line shares the same nudge.
                        drawTiledRow(graphics, 48 * scale, baseY + 110 * scale + 2, 95, 49);
                        drawTiledRow(graphics, 74 * scale, baseY + 110 * scale + 2, 95, 49);
                        drawTiledRow(graphics, 53 * scale, baseY2, 176, 54);
                        break;

                    case 3:
                        drawTiledRow(graphics, 70 * scale, baseY + 109 * scale, 240, 38);
                        drawTiledRow(graphics, 27 * scale, baseY + 116 * scale, 240, 66);
                        drawTiledRow(graphics, 50 * scale, baseY2, 100, 39);
                        drawTiledRow(graphics, 110 * scale, baseY2, 240, 55);
                        break;

                    case 4:
                        drawTiledRow(graphics, 120 * scale, baseY + 109 * scale, 240, 38);
                        drawTiledRow(graphics, 25 * scale, baseY2, 240, 63);
                        drawTiledRow(graphics, 47 * scale, baseY2, 240, 53);
                        // The image from loadBackground(64) is placed with drawImageAtTile and
                        // index 64 is passed again as the last argument. Its x subtracts
                        // scrollOffset itself, while the drawTiledRow calls just above pass their
                        // x with no such subtraction.
                        drawImageAtTile(graphics, 95 * scale - scrollOffset, baseY2, loadBackground(64), 64);
                        break;

                    case 5:
                        drawTiledRow(graphics, 27 * scale, baseY + 116 * scale, 240, 66);
                        drawTiledRow(graphics, 0, baseY2, 240, 55);
                        drawTiledRow(graphics, 144 * scale, baseY2, 240, 39);
                        drawTiledRow(graphics, 167 * scale, baseY2, 240, 39);
                        drawTiledRow(graphics, 76 * scale, baseY2, 240, 46);
                        break;

                    case 6:
                        // A negative x is allowed here: at scale 1 this row starts 20 pixels left
                        // of the screen edge.
                        drawTiledRow(graphics, -20 * scale, baseY + 109 * scale, 240, 38);
                        drawTiledRow(graphics, 70 * scale, baseY2, 70, 39);
                        // This line mixes scaled and unscaled parts. At scale 2, x is 130 + 5 =
                        // 135 and y is baseY + 184 + 3 = baseY + 187, while at scale 1 they are 70
                        // and baseY + 95.
                        drawTiledRow(graphics, 65 * scale + 5, baseY + 92 * scale + 3, 240, 47);
                        drawTiledRow(graphics, 98 * scale, baseY + 119 * scale, 240, 48);
                        drawTiledRow(graphics, 0, baseY2, 176, 54);
                        drawTiledRow(graphics, 92 * scale, baseY2, 240, 126);
                        drawTiledRow(graphics, 55 * scale, baseY2, 240, 65);
                        drawTiledRow(graphics, 155 * scale, baseY2, 240, 65);
                        break;

                    case 7:
                        // Screens 7 to 9 repeat parts of the other area 1 screens, such as index
                        // 39 at baseY2, index 66 at baseY + 116 * scale and index 38 at baseY +
                        // 109 * scale, each with its own x.
                        drawTiledRow(graphics, 0, baseY2, 140, 39);
                        drawTiledRow(graphics, 0, baseY + 116 * scale, 240, 66);
                        drawTiledRow(graphics, 128 * scale, baseY + 109 * scale, 240, 38);
                        drawImageAtTile(graphics, 47 * scale - scrollOffset, baseY2, loadBackground(59), 59);
                        drawTiledRow(graphics, 142 * scale, baseY + 110 * scale + 2, 50, 49);
                        break;

                    case 8:
                        drawTiledRow(graphics, 48 * scale, baseY + 116 * scale, 160, 66);
                        drawTiledRow(graphics, 0, baseY2, 70, 39);
                        drawTiledRow(graphics, 96 * scale, baseY2, 24, 65);
                        drawTiledRow(graphics, 82 * scale, baseY + 110 * scale + 2, 160, 49);
                        drawTiledRow(graphics, 46 * scale, baseY2, 240, 68);
                        drawTiledRow(graphics, 72 * scale, baseY2, 240, 68);
                        break;

                    case 9:
                        drawTiledRow(graphics, 0, baseY2, 144, 39);
                        drawTiledRow(graphics, 0, baseY + 116 * scale, 240, 66);
                        drawTiledRow(graphics, 147 * scale, baseY + 109 * scale, 240, 38);
                        drawTiledRow(graphics, 120 * scale, baseY + 66 * scale, 240, 61);
                        drawTiledRow(graphics, 120 * scale, baseY + 53 * scale, 240, 75);
                        drawTiledRow(graphics, 0, baseY + 84 * scale, 12, 74);
                        // Sprites 70 and 71 are each drawn twice. The drawImageCentered call sits
                        // one scale unit to the right and passes the extra argument 1. Because it
                        // comes second, it paints over the drawImageAtTile copy wherever the two
                        // overlap.
                        drawImageAtTile(graphics, 82 * scale - scrollOffset, baseY + 74 * scale, sprites[70], 70);
                        drawImageCentered(graphics, 83 * scale - scrollOffset, baseY + 74 * scale, sprites[70], 1, 70);
                        drawImageAtTile(graphics, 83 * scale - scrollOffset, baseY2, sprites[71], 71);
                        drawImageCentered(graphics, 84 * scale - scrollOffset, baseY2, sprites[71], 1, 71);
                        // Drawn after both sprite pairs, so index 72 and then index 73 cover any
                        // part of those sprites they overlap.
                        drawTiledRow(graphics, 60 * scale, baseY + 106 * scale, 320, 72);
                        drawTiledRow(graphics, 24 * scale, baseY2, 120, 73);
                        break;
                    }
                    // Leaves the outer switch. Without it, area 1 would fall through into area 2
                    // and paint a second backdrop over this one.
                    break;

                // Area 2 has screens 1 to 29 after its white fill. Screens 1 to 12 draw a divider
                // at baseY + 78 and two stacked rows at altRowY and buttonY3. Each row is index 86
                // one scale unit down, then index 19 at the row's own y on top. Screens 13 and
                // above draw a divider at baseY + 108 and a single 167/4 row 3 units above baseY2.
                case 2:
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (cellIndex <= 12) {
                        drawDivider(graphics, baseY + 78, 15);
                        drawTiledRow(graphics, 0, altRowY + 1 * scale, 24, 86);
                        drawTiledRow(graphics, 0, altRowY, 15, 19);
                        drawTiledRow(graphics, 0, buttonY3 + 1 * scale, 24, 86);
                        drawTiledRow(graphics, 0, buttonY3, 15, 19);
                    } else {
                        drawDivider(graphics, baseY + 108, 23);
                        drawTiledRow(graphics, 0, baseY2 - 3 * scale, 24, 167);
                        drawTiledRow(graphics, 0, baseY2 - 3 * scale, 15, 4);
                    }
                    switch (cellIndex) {

                    case 1:
                        // On screens 1 to 12 the pieces are split between the two rows: those at
                        // buttonY3 and those at altRowY. Offsets such as - 38 * scale or - 54 *
                        // scale raise a piece above its row.
                        drawTiledRow(graphics, 145 * scale, buttonY3 - 38 * scale, 240, 111);
                        drawTiledRow(graphics, 48 * scale, buttonY3, 136, 105);
                        drawTiledRow(graphics, 82 * scale, buttonY3, 136, 105);
                        drawLabelBox(graphics, 0, altRowY - 54 * scale, 5);
                        drawTiledRow(graphics, 145 * scale, altRowY, 240, 91);
                        break;

                    case 2:
                        // The label box's x comes from checkpoints[0] * cellScale and does not
                        // move with scrollOffset. Sprite 144 is then placed 34 scale units further
                        // right of the same checkpoint, at x = checkpoints[0] * cellScale + 34 *
                        // scale.
                        drawLabelBox(graphics, checkpoints[0] * cellScale, buttonY3 - 53 * scale, 58);
                        drawImageAtTile(graphics, checkpoints[0] * cellScale + 34 * scale, altRowY - 42 * scale, sprites[144], 144);
                        // Four copies of sprite 145 spaced 23 scale units apart. At scale 1 with
                        // scrollOffset 0 the x values are 81, 104, 127 and 150, since the + 5 is
                        // added after the scaled 76. Screens 5, 8 and 11 repeat this exact run.
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            drawImageAtTile(graphics, 76 * scale + tileCol * 23 * scale - scrollOffset + 5, buttonY3, sprites[145], 145);
                        }
                        drawImageAtTile(graphics, 100 * scale - scrollOffset, altRowY - 19 * scale, loadBackground(82), 82);
                        break;

                    case 3:
                        // The same four-sprite run starting near the left edge instead. At scale 1
                        // with no scroll the x values are 5, 28, 51 and 74. Screens 6, 18, 20 and
                        // others reuse this spacing.
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            drawImageAtTile(graphics, 5 * scale + tileCol * 23 * scale - scrollOffset, buttonY3, sprites[145], 145);
                        }
                        // The - 20 on buttonY3 is not scaled, unlike the - 19 * scale used for
                        // similar images on other screens. At scale 2 this image therefore sits 20
                        // pixels, not 40, above the row.
                        drawImageAtTile(graphics, 118 * scale - scrollOffset, buttonY3 - 20, loadBackground(81), 81);
                        drawTiledRow(graphics, 90 * scale, altRowY, 240, 88);
                        drawTiledRow(graphics, 35 * scale, altRowY, 90, 80);
                        break;

                    case 4:
                        drawImageAtTile(graphics, 75 * scale - scrollOffset, buttonY3, loadBackground(62), 62);
                        drawTiledRow(graphics, 110 * scale, buttonY3 - 28 * scale, 240, 111);
                        drawTiledRow(graphics, 75 * scale, altRowY, 176, 80);
                        drawTiledRow(graphics, 20 * scale, altRowY, 130, 7);
                        break;

                    case 5:
                        drawLabelBox(graphics, checkpoints[0] * cellScale, buttonY3 - 53 * scale, 59);
                        // Here the sprite's x is taken from checkpoints[2] minus 33 scale units,
                        // while the label box above uses checkpoints[0]. The two pieces follow
                        // different entries, so changing one entry moves only its own piece.
                        drawImageAtTile(graphics, checkpoints[2] * cellScale - 33 * scale, altRowY - 42 * scale, sprites[144], 144);
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            drawImageAtTile(graphics, 76 * scale + tileCol * 23 * scale - scrollOffset + 5, buttonY3, sprites[145], 145);
                        }
                        break;

                    case 6:
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            drawImageAtTile(graphics, 5 * scale + tileCol * 23 * scale - scrollOffset, buttonY3, sprites[145], 145);
                        }
                        drawImageAtTile(graphics, 75 * scale - scrollOffset, altRowY, loadBackground(62), 62);
                        drawTiledRow(graphics, 10 * scale, altRowY, 240, 100);
                        drawTiledRow(graphics, 23 * scale, altRowY, 240, 90);
                        drawTiledRow(graphics, 155 * scale, altRowY, 60, 104);
                        drawTiledRow(graphics, 120 * scale, altRowY, 240, 91);
                        break;

                    case 7:
                        drawTiledRow(graphics, 10 * scale, buttonY3, 320, 80);
                        drawTiledRow(graphics, 40 * scale, buttonY3, 320, 104);
                        drawTiledRow(graphics, 60 * scale, buttonY3, 176, 104);
                        drawTiledRow(graphics, 100 * scale, buttonY3, 25, 7);
                        drawTiledRow(graphics, 30 * scale, altRowY, 240, 91);
                        break;

                    case 8:
                        // Screen 8 draws the run at both rows. The loop runs twice, and tileCol is
                        // reset to 0 by the second for statement.
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            drawImageAtTile(graphics, 76 * scale + tileCol * 23 * scale - scrollOffset + 5, buttonY3, sprites[145], 145);
                        }
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            drawImageAtTile(graphics, 76 * scale + tileCol * 23 * scale - scrollOffset + 5, altRowY, sprites[145], 145);
                        }
                        drawLabelBox(graphics, checkpoints[0] * cellScale, buttonY3 - 53 * scale, 62);
                        drawLabelBox(graphics, checkpoints[0] * cellScale, altRowY - 53 * scale, 60);
                        break;

                    case 9:
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            // The extra - 25 shifts the run 25 pixels left. At scale 1 the x
                            // values become -20, 3, 26 and 49, so the first copy starts partly off
                            // screen. Screens 12 and area 3 screens 3 and 7 use the same shift.
                            drawImageAtTile(graphics, 5 * scale + tileCol * 23 * scale - scrollOffset - 25, buttonY3, sprites[145], 145);
                        }
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            drawImageAtTile(graphics, 5 * scale + tileCol * 23 * scale - scrollOffset - 25, altRowY, sprites[145], 145);
                        }
                        // Both label boxes take their x from checkpoints[2], matching the
                        // left-shifted sprite run. Screen 8 uses checkpoints[0] with its
                        // right-hand run.
                        drawLabelBox(graphics, checkpoints[2] * cellScale, buttonY3 - 53 * scale, 62);
                        drawLabelBox(graphics, checkpoints[2] * cellScale, altRowY - 53 * scale, 60);
                        drawTiledRow(graphics, 25 * scale, altRowY, 240, 88);
                        break;

                    case 10:
                        drawImageAtTile(graphics, 75 * scale - scrollOffset, altRowY, loadBackground(62), 62);
                        drawTiledRow(graphics, 20 * scale, altRowY, 240, 91);
                        drawTiledRow(graphics, 150 * scale, altRowY, 60, 104);
                        drawTiledRow(graphics, 13 * scale, buttonY3 - 18 * scale, 49, 108);
                        break;

                    case 11:
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            drawImageAtTile(graphics, 76 * scale + tileCol * 23 * scale - scrollOffset + 5, altRowY, sprites[145], 145);
                        }
                        // Screen 11 draws index 76 as an image and writes labels[61] over it, 7
                        // pixels right and 3 pixels down from the image's x and y. Both nudges are
                        // unscaled. Screen 12 instead passes 61 to drawLabelBox at checkpoints[2].
                        drawImageAtTile(graphics, checkpoints[1] * cellScale - 33 * scale, buttonY3 - 42 * scale, sprites[107], 107);
                        drawImageAtTile(graphics, checkpoints[0] * cellScale, altRowY - 53 * scale, sprites[76], 76);
                        drawText(graphics, checkpoints[0] * cellScale + 7, altRowY - 53 * scale + 3, labels[61], 4, 1);
                        drawTiledRow(graphics, 140 * scale, buttonY3, 320, 88);
                        drawTiledRow(graphics, 110 * scale, altRowY, 40, 104);
                        break;

                    case 12:
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            drawImageAtTile(graphics, 5 * scale + tileCol * 23 * scale - scrollOffset - 25, altRowY, sprites[145], 145);
                        }
                        drawLabelBox(graphics, checkpoints[2] * cellScale, altRowY - 53 * scale, 61);
                        drawTiledRow(graphics, 33 * scale, buttonY3 - 18 * scale, 49, 108);
                        break;

                    case 13:
                        // From screen 13 on, pieces hang off baseY2 and baseY offsets such as 63
                        // and 65 scale units, because the altRowY and buttonY3 rows are no longer
                        // drawn.
                        drawTiledRow(graphics, 68 * scale, baseY + 63 * scale, 50, 27);
                        drawTiledRow(graphics, 58 * scale, baseY2, 30, 32);
                        drawTiledRow(graphics, 65 * scale, baseY2, 30, 31);
                        drawImageAtTile(graphics, 5 * scale - scrollOffset, baseY2, loadBackground(79), 79);
                        drawTiledRow(graphics, 25 * scale, baseY2, 320, 29);
                        drawTiledRow(graphics, 30 * scale, baseY + 65 * scale, 320, 11);
                        break;

                    case 14:
                        drawTiledRow(graphics, 11 * scale, baseY + 63 * scale, 240, 27);
                        drawTiledRow(graphics, 110 * scale, baseY + 63 * scale, 50, 27);
                        drawTiledRow(graphics, 0, baseY2, 240, 32);
                        drawTiledRow(graphics, 7 * scale, baseY2, 240, 31);
                        drawTiledRow(graphics, 30 * scale, baseY2, 240, 32);
                        drawTiledRow(graphics, 37 * scale, baseY2, 240, 31);
                        drawTiledRow(graphics, 118 * scale, baseY2, 30, 32);
                        drawTiledRow(graphics, 125 * scale, baseY2, 30, 31);
                        drawTiledRow(graphics, 84 * scale, baseY2 - 80 * scale, 240, 94);
                        drawTiledRow(graphics, 102 * scale, baseY2, 240, 88);
                        break;

                    case 15:
                        // Three copies of sprite 27, 50 scale units apart: x 12, 62 and 112 at
                        // scale 1 with no scroll.
                        for (tileCol = 0; tileCol < 3; tileCol++) {
                            drawImageAtTile(graphics, 12 * scale + tileCol * 50 * scale - scrollOffset, baseY + 63 * scale, sprites[27], 27);
                        }
                        drawTiledRow(graphics, 0, baseY2, 30, 32);
                        drawTiledRow(graphics, 7 * scale, baseY2, 30, 31);
                        break;

                    case 16:
                        drawTiledRow(graphics, 5 * scale, baseY + 63 * scale, 176, 27);
                        drawTiledRow(graphics, 55 * scale, baseY + 63 * scale, 176, 27);
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            // Each pass draws sprite 32 and then sprite 31 seven scale units to
                            // its right. Over four passes the 32 copies land at x 0, 30, 60 and
                            // 90, and the 31 copies at 7, 37, 67 and 97, at scale 1.
                            drawImageAtTile(graphics, tileCol * 30 * scale - scrollOffset, baseY2, sprites[32], 32);
                            drawImageAtTile(graphics, 7 * scale + tileCol * 30 * scale - scrollOffset, baseY2, sprites[31], 31);
                        }
                        drawTiledRow(graphics, 127 * scale, baseY2 - 80 * scale, 240, 94);
                        drawTiledRow(graphics, 132 * scale, baseY2, 240, 83);
                        drawTiledRow(graphics, 132 * scale, baseY2 - 22 * scale, 240, 83);
                        drawTiledRow(graphics, 145 * scale, baseY + 65 * scale, 176, 14);
                        break;

                    case 17:
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            // From screen 17 to 26, odd screens place the four-sprite run at x 76
                            // to 145 and even screens at x 5 to 74, both 12 scale units above
                            // baseY2. Screens 27 to 29 draw no run.
                            drawImageAtTile(graphics, 76 * scale + tileCol * 23 * scale - scrollOffset, baseY2 - 12 * scale, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 61 * scale, baseY2, 39, 102);
                        drawTiledRow(graphics, 75 * scale, baseY2, 39, 103);
                        drawImageAtTile(graphics, 11 * scale - scrollOffset, baseY + 73 * scale, loadBackground(106), 106);
                        drawTiledRow(graphics, 13 * scale, baseY2 - 38 * scale, 240, 111);
                        drawTiledRow(graphics, 11 * scale, baseY2, 320, 29);
                        drawTiledRow(graphics, 25 * scale, baseY2, 320, 88);
                        break;

                    case 18:
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            drawImageAtTile(graphics, 5 * scale + tileCol * 23 * scale - scrollOffset, baseY2 - 12 * scale, sprites[145], 145);
                        }
                        // Rows 102 and 103 alternate at x 0, 14, 39 and 53 scale units on the even
                        // screens 18 to 26. Each 103 row sits 14 units right of its 102 row.
                        drawTiledRow(graphics, 0, baseY2, 240, 102);
                        drawTiledRow(graphics, 14 * scale, baseY2, 240, 103);
                        drawTiledRow(graphics, 39 * scale, baseY2, 240, 102);
                        drawTiledRow(graphics, 53 * scale, baseY2, 240, 103);
                        drawImageAtTile(graphics, 146 * scale - scrollOffset, baseY2, loadBackground(77), 77);
                        drawTiledRow(graphics, 130 * scale, baseY2 - 85 * scale, 240, 94);
                        drawTiledRow(graphics, 106 * scale, baseY2 - 31 * scale, 176, 105);
                        break;

                    case 19:
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            drawImageAtTile(graphics, 76 * scale + tileCol * 23 * scale - scrollOffset, baseY2 - 12 * scale, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 50 * scale, baseY + 65 * scale, 240, 11);
                        drawTiledRow(graphics, 61 * scale, baseY2, 39, 102);
                        drawTiledRow(graphics, 75 * scale, baseY2, 39, 103);
                        drawTiledRow(graphics, 30 * scale, baseY2 - 29 * scale, 240, 105);
                        drawTiledRow(graphics, 46 * scale, baseY2 - 29 * scale, 240, 105);
                        drawTiledRow(graphics, 11 * scale, baseY2, 320, 88);
                        break;

                    case 20:
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            drawImageAtTile(graphics, 5 * scale + tileCol * 23 * scale - scrollOffset, baseY2 - 12 * scale, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 0, baseY2, 240, 102);
                        drawTiledRow(graphics, 14 * scale, baseY2, 240, 103);
                        drawTiledRow(graphics, 39 * scale, baseY2, 240, 102);
                        drawTiledRow(graphics, 53 * scale, baseY2, 240, 103);
                        drawImageAtTile(graphics, 146 * scale - scrollOffset, baseY2, loadBackground(77), 77);
                        drawTiledRow(graphics, 160 * scale, baseY2 - 90 * scale, 240, 94);
                        break;

                    case 21:
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            drawImageAtTile(graphics, 76 * scale + tileCol * 23 * scale - scrollOffset, baseY2 - 12 * scale, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 30 * scale, baseY + 65 * scale, 240, 11);
                        drawTiledRow(graphics, 61 * scale, baseY2, 39, 102);
                        drawTiledRow(graphics, 75 * scale, baseY2, 39, 103);
                        drawTiledRow(graphics, 7 * scale, baseY2, 240, 104);
                        drawTiledRow(graphics, 27 * scale, baseY2, 240, 104);
                        drawTiledRow(graphics, 3 * scale, baseY + 111 * scale, 240, 9);
                        drawTiledRow(graphics, 24 * scale, baseY + 111 * scale, 240, 9);
                        break;

                    case 22:
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            drawImageAtTile(graphics, 5 * scale + tileCol * 23 * scale - scrollOffset, baseY2 - 12 * scale, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 0, baseY2, 240, 102);
                        drawTiledRow(graphics, 14 * scale, baseY2, 240, 103);
                        drawTiledRow(graphics, 39 * scale, baseY2, 240, 102);
                        drawTiledRow(graphics, 53 * scale, baseY2, 240, 103);
                        for (tileCol = 0; tileCol < 3; tileCol++) {
                            // Three copies of sprite 12 stacked upward at one x. The y values are
                            // baseY2, baseY2 - 23 * scale and baseY2 - 46 * scale.
                            drawImageAtTile(graphics, 147 * scale - scrollOffset, baseY2 - 23 * tileCol * scale, sprites[12], 12);
                        }
                        break;

                    case 23:
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            drawImageAtTile(graphics, 76 * scale + tileCol * 23 * scale - scrollOffset, baseY2 - 12 * scale, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 61 * scale, baseY2, 39, 102);
                        drawTiledRow(graphics, 75 * scale, baseY2, 39, 103);
                        drawTiledRow(graphics, 50 * scale, baseY + 65 * scale, 240, 11);
                        drawImageAtTile(graphics, 0 - scrollOffset, baseY2, loadBackground(89), 89);
                        drawTiledRow(graphics, 15 * scale, baseY2 - 49 * scale, 240, 109);
                        break;

                    case 24:
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            drawImageAtTile(graphics, 5 * scale + tileCol * 23 * scale - scrollOffset, baseY2 - 12 * scale, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 0, baseY2, 240, 102);
                        drawTiledRow(graphics, 14 * scale, baseY2, 240, 103);
                        drawTiledRow(graphics, 39 * scale, baseY2, 240, 102);
                        drawTiledRow(graphics, 53 * scale, baseY2, 240, 103);
                        drawImageAtTile(graphics, 115 * scale - scrollOffset, baseY2 - 50 * scale, loadBackground(82), 82);
                        break;

                    case 25:
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            drawImageAtTile(graphics, 76 * scale + tileCol * 23 * scale - scrollOffset, baseY2 - 12 * scale, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 61 * scale, baseY2, 39, 102);
                        drawTiledRow(graphics, 75 * scale, baseY2, 39, 103);
                        drawTiledRow(graphics, 50 * scale, baseY + 65 * scale, 240, 11);
                        drawTiledRow(graphics, 10 * scale, baseY2 - 90 * scale, 240, 94);
                        drawTiledRow(graphics, 31 * scale, baseY + 80 * scale, 176, 14);
                        drawTiledRow(graphics, 8 * scale, baseY2, 320, 83);
                        drawTiledRow(graphics, 8 * scale, baseY2 - 22 * scale, 320, 83);
                        break;

                    case 26:
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            drawImageAtTile(graphics, 5 * scale + tileCol * 23 * scale - scrollOffset, baseY2 - 12 * scale, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 0, baseY2, 240, 102);
                        drawTiledRow(graphics, 14 * scale, baseY2, 240, 103);
                        drawTiledRow(graphics, 39 * scale, baseY2, 240, 102);
                        drawTiledRow(graphics, 53 * scale, baseY2, 240, 103);
                        drawTiledRow(graphics, 120 * scale, baseY + 65 * scale, 240, 11);
                        drawImageAtTile(graphics, 146 * scale - scrollOffset, baseY2, loadBackground(77), 77);
                        break;

                    case 27:
                        drawTiledRow(graphics, 6 * scale, baseY2, 240, 29);
                        drawTiledRow(graphics, 6 * scale, baseY2 - 15 * scale, 240, 29);
                        drawTiledRow(graphics, 20 * scale, baseY2, 240, 100);
                        drawTiledRow(graphics, 40 * scale, baseY2, 136, 103);
                        drawTiledRow(graphics, 60 * scale, baseY2, 136, 103);
                        drawTiledRow(graphics, 80 * scale, baseY2, 136, 103);
                        drawTiledRow(graphics, 40 * scale, baseY2 - 21 * scale, 320, 103);
                        drawTiledRow(graphics, 60 * scale, baseY2 - 21 * scale, 136, 102);
                        drawTiledRow(graphics, 66 * scale, baseY2 - 21 * scale, 136, 97);
                        drawTiledRow(graphics, 80 * scale, baseY2 - 21 * scale, 136, 166);
                        drawTiledRow(graphics, 60 * scale, baseY2 - 45 * scale, 320, 166);
                        drawTiledRow(graphics, 115 * scale, baseY2 - 23 * scale, 320, 102);
                        drawTiledRow(graphics, 132 * scale, baseY2 - 23 * scale, 320, 102);
                        // Drawn after the many 102, 103, 97 and 166 rows, so this image covers any
                        // of them it overlaps. Rows 90 and 111 follow and cover it in turn.
                        drawImageAtTile(graphics, 110 * scale - scrollOffset, baseY2, loadBackground(18), 18);
                        drawTiledRow(graphics, 160 * scale, baseY2, 240, 90);
                        drawTiledRow(graphics, 165 * scale, baseY2 - 38 * scale, 240, 111);
                        break;

                    case 28:
                        // Like screen 11, this draws index 76 and then writes labels[65] over it.
                        // Here the text is 4 pixels right rather than 7, and it still sits 3
                        // pixels down.
                        drawImageAtTile(graphics, checkpoints[1] * cellScale, baseY2 - 53 * scale, sprites[76], 76);
                        drawText(graphics, checkpoints[1] * cellScale + 4, baseY2 - 53 * scale + 3, labels[65], 4, 1);
                        drawTiledRow(graphics, 10 * scale, baseY2, 240, 100);
                        drawTiledRow(graphics, 20 * scale, baseY2, 240, 100);
                        drawTiledRow(graphics, 33 * scale, baseY2, 240, 90);
                        // The image is fetched once and reused for all three stacked draws,
                        // instead of calling loadBackground on every pass. Clearing the field
                        // afterwards means extraImage holds nothing between frames.
                        extraImage = loadBackground(18);
                        // The y values step upward by 23 scale units: baseY2, baseY2 - 23 * scale
                        // and baseY2 - 46 * scale.
                        for (tileCol = 0; tileCol < 3; tileCol++) {
                            drawImageAtTile(graphics, 126 * scale - scrollOffset, baseY2 - 23 * tileCol * scale, extraImage, 18);
                        }
                        extraImage = null;
                        break;

                    case 29:
                        drawTiledRow(graphics, 75 * scale, baseY + 65 * scale, 240, 11);
                        drawTiledRow(graphics, 6 * scale, baseY2, 320, 102);
                        drawTiledRow(graphics, 10 * scale, baseY2 - 4 * scale, 320, 102);
                        drawTiledRow(graphics, 28 * scale, baseY2, 320, 102);
                        drawTiledRow(graphics, 34 * scale, baseY2, 320, 97);
                        drawTiledRow(graphics, 63 * scale, baseY2 - 21 * scale, 136, 102);
                        drawTiledRow(graphics, 89 * scale, baseY2, 136, 103);
                        drawTiledRow(graphics, 115 * scale, baseY2, 136, 103);
                        drawTiledRow(graphics, 63 * scale, baseY2, 136, 103);
                        drawTiledRow(graphics, 69 * scale, baseY2 - 21 * scale, 136, 97);
                        drawTiledRow(graphics, 89 * scale, baseY2 - 21 * scale, 136, 102);
                        drawTiledRow(graphics, 95 * scale, baseY2 - 21 * scale, 136, 97);
                        drawTiledRow(graphics, 115 * scale, baseY2 - 21 * scale, 240, 166);
                        drawTiledRow(graphics, 141 * scale, baseY2, 240, 166);
                        break;
                    }
                    break;

                // Area 3 follows area 2's layout with a lower threshold. Screens 1 to 7 get the
                // divider at baseY + 78 and the two stacked rows, using index 87 where area 2 uses
                // 19. Screens 8 and above get the divider at baseY + 108 and a 98/4 row where area
                // 2 uses 167/4.
                case 3:
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (cellIndex <= 7) {
                        drawDivider(graphics, baseY + 78, 15);
                        drawTiledRow(graphics, 0, altRowY + 1 * scale, 24, 86);
                        drawTiledRow(graphics, 0, altRowY, 15, 87);
                        drawTiledRow(graphics, 0, buttonY3 + 1 * scale, 24, 86);
                        drawTiledRow(graphics, 0, buttonY3, 15, 87);
                    } else {
                        drawDivider(graphics, baseY + 108, 23);
                        drawTiledRow(graphics, 0, baseY2 - 3 * scale, 24, 98);
                        drawTiledRow(graphics, 0, baseY2 - 3 * scale, 15, 4);
                    }
                    switch (cellIndex) {

                    case 1:
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            drawImageAtTile(graphics, 76 * scale + tileCol * 23 * scale - scrollOffset + 5, buttonY3, sprites[145], 145);
                        }
                        drawLabelBox(graphics, checkpoints[0] * cellScale, buttonY3 - 53 * scale, 56);
                        drawTiledRow(graphics, 16 * scale, altRowY, 176, 80);
                        drawImageAtTile(graphics, checkpoints[1] * cellScale - 33 * scale, altRowY - 42 * scale, sprites[3], 3);
                        break;

                    case 2:
                        for (tileCol = 0; tileCol < 3; tileCol++) {
                            // Two runs of three sprites per pass with a gap between them. At scale
                            // 1 with no scroll the x values are 0, 23 and 46, then 107, 130 and
                            // 153. Screens 6, 14 and 17 repeat the split.
                            drawImageAtTile(graphics, 0 + tileCol * 23 * scale - scrollOffset, buttonY3, sprites[145], 145);
                            drawImageAtTile(graphics, 107 * scale + tileCol * 23 * scale - scrollOffset, buttonY3, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 84 * scale, buttonY3 - 60 * scale, 240, 94);
                        drawTiledRow(graphics, 140 * scale, buttonY3, 240, 88);
                        drawImageAtTile(graphics, 75 * scale - scrollOffset, altRowY, loadBackground(62), 62);
                        drawTiledRow(graphics, 10 * scale, altRowY, 240, 100);
                        drawTiledRow(graphics, 23 * scale, altRowY, 240, 90);
                        drawTiledRow(graphics, 120 * scale, altRowY, 240, 91);
                        drawTiledRow(graphics, 154 * scale, altRowY, 176, 104);
                        break;

                    case 3:
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            drawImageAtTile(graphics, 5 * scale + tileCol * 23 * scale - scrollOffset - 25, buttonY3, sprites[145], 145);
                        }
                        drawLabelBox(graphics, checkpoints[2] * cellScale, buttonY3 - 53 * scale, 56);
                        // The sprite's x uses checkpoints[1] while the label box on this screen
                        // uses checkpoints[2]. Each follows its own entry.
                        drawImageAtTile(graphics, checkpoints[1] * cellScale - 33 * scale, altRowY - 42 * scale, sprites[147], 147);
                        drawTiledRow(graphics, 40 * scale, altRowY, 240, 88);
                        break;

                    case 4:
                        drawImageAtTile(graphics, 65 * scale - scrollOffset, buttonY3 - 19 * scale, loadBackground(82), 82);
                        drawTiledRow(graphics, 142 * scale, buttonY3, 240, 91);
                        // Unlike the other label boxes in this area, this one sits on the altRowY
                        // row and takes its x from checkpoints[1].
                        drawLabelBox(graphics, checkpoints[1] * cellScale, altRowY - 53 * scale, 5);
                        drawTiledRow(graphics, 142 * scale, altRowY, 176, 104);
                        break;

                    case 5:
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            drawImageAtTile(graphics, 76 * scale + tileCol * 23 * scale - scrollOffset + 5, buttonY3, sprites[145], 145);
                        }
                        drawLabelBox(graphics, checkpoints[0] * cellScale, buttonY3 - 53 * scale, 57);
                        drawTiledRow(graphics, 116 * scale, altRowY, 30, 104);
                        drawImageAtTile(graphics, checkpoints[0] * cellScale + 34 * scale, altRowY - 42 * scale, sprites[149], 149);
                        break;

                    case 6:
                        for (tileCol = 0; tileCol < 3; tileCol++) {
                            drawImageAtTile(graphics, tileCol * 23 * scale - scrollOffset, buttonY3, sprites[145], 145);
                            drawImageAtTile(graphics, 107 * scale + tileCol * 23 * scale - scrollOffset, buttonY3, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 84 * scale, buttonY3 - 60 * scale, 240, 94);
                        drawTiledRow(graphics, 30 * scale, altRowY, 176, 7);
                        drawImageAtTile(graphics, 65 * scale - scrollOffset, altRowY - 19 * scale, loadBackground(82), 82);
                        drawTiledRow(graphics, 135 * scale, altRowY, 176, 80);
                        break;

                    case 7:
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            drawImageAtTile(graphics, 5 * scale + tileCol * 23 * scale - scrollOffset - 25, buttonY3, sprites[145], 145);
                        }
                        drawLabelBox(graphics, checkpoints[2] * cellScale, buttonY3 - 53 * scale, 57);
                        drawTiledRow(graphics, 50 * scale, buttonY3, 176, 104);
                        drawImageAtTile(graphics, checkpoints[2] * cellScale - 33 * scale, altRowY - 42 * scale, sprites[149], 149);
                        drawTiledRow(graphics, 30 * scale, altRowY, 240, 91);
                        drawTiledRow(graphics, 80 * scale, altRowY, 240, 88);
                        break;

                    case 8:
                        // From screen 8 on, area 3 uses baseY2 and baseY offsets, matching its
                        // switch to the single ground row above.
                        drawImageAtTile(graphics, 10 * scale - scrollOffset, baseY2, loadBackground(110), 110);
                        drawTiledRow(graphics, 55 * scale, baseY2, 176, 6);
                        drawTiledRow(graphics, 150 * scale, baseY2, 176, 80);
                        drawImageAtTile(graphics, 90 * scale - scrollOffset, baseY2, loadBackground(10), 10);
                        drawTiledRow(graphics, 60 * scale, baseY + 65 * scale, 320, 11);
                        break;

                    case 9:
                        drawImageAtTile(graphics, 10 * scale - scrollOffset, baseY + 63 * scale, loadBackground(16), 16);
                        drawImageAtTile(graphics, 119 * scale - scrollOffset, baseY + 63 * scale, loadBackground(21), 21);
                        drawTiledRow(graphics, 3 * scale, baseY2, 176, 15);
                        drawTiledRow(graphics, 110 * scale, baseY2, 176, 15);
                        drawTiledRow(graphics, 70 * scale, baseY2, 176, 23);
                        break;

                    case 10:
                        // Screens 10 and 12 share the image from loadBackground(1) at the same
                        // spot, plus index 2 rows at x 2 and 59 scale units. They differ in the
                        // rest: screen 12 adds rows 101, 8 and 94, while screen 10 adds 7 and 9.
                        drawImageAtTile(graphics, 26 * scale - scrollOffset, baseY + 70 * scale, loadBackground(1), 1);
                        drawTiledRow(graphics, 2 * scale, baseY2, 140, 2);
                        drawTiledRow(graphics, 59 * scale, baseY2, 140, 2);
                        drawTiledRow(graphics, 45 * scale, baseY2, 140, 5);
                        drawTiledRow(graphics, 102 * scale, baseY2, 140, 6);
                        drawTiledRow(graphics, 128 * scale, baseY2, 140, 7);
                        drawTiledRow(graphics, 7 * scale, baseY + 118 * scale, 140, 9);
                        drawTiledRow(graphics, 147 * scale, baseY2 - 49 * scale, 176, 109);
                        break;

                    case 11:
                        drawTiledRow(graphics, 2 * scale, baseY2, 140, 2);
                        drawTiledRow(graphics, 45 * scale, baseY2, 140, 5);
                        drawTiledRow(graphics, 7 * scale, baseY + 118 * scale, 140, 9);
                        drawTiledRow(graphics, 70 * scale, baseY2, 176, 12);
                        drawTiledRow(graphics, 105 * scale, baseY2, 240, 88);
                        drawImageAtTile(graphics, 118 * scale - scrollOffset, baseY2, loadBackground(79), 79);
                        drawTiledRow(graphics, 55 * scale, baseY + 65 * scale, 240, 11);
                        break;

                    case 12:
                        drawImageAtTile(graphics, 26 * scale - scrollOffset, baseY + 70 * scale, loadBackground(1), 1);
                        drawTiledRow(graphics, 2 * scale, baseY2, 176, 2);
                        drawTiledRow(graphics, 59 * scale, baseY2, 176, 2);
                        drawTiledRow(graphics, 45 * scale, baseY2, 140, 5);
                        drawTiledRow(graphics, 102 * scale, baseY2, 140, 6);
                        drawTiledRow(graphics, 135 * scale, baseY2, 140, 101);
                        drawTiledRow(graphics, 84 * scale, baseY + 106 * scale, 176, 8);
                        drawTiledRow(graphics, 130 * scale, baseY2 - 85 * scale, 240, 94);
                        drawTiledRow(graphics, 150 * scale, baseY2 - 49 * scale, 176, 109);
                        break;

                    case 13:
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            drawImageAtTile(graphics, 76 * scale + tileCol * 23 * scale - scrollOffset, baseY2 - 12 * scale, sprites[145], 145);
                        }
                        drawImageAtTile(graphics, 11 * scale - scrollOffset, baseY + 73 * scale, loadBackground(106), 106);
                        drawTiledRow(graphics, 13 * scale, baseY2 - 38 * scale, 240, 111);
                        drawTiledRow(graphics, 61 * scale, baseY2, 39, 102);
                        // 61 * scale + 14 * scale is the same as 75 * scale. It keeps the usual
                        // 14-unit gap between a 102 row and its 103 row.
                        drawTiledRow(graphics, 61 * scale + 14 * scale, baseY2, 39, 103);
                        drawTiledRow(graphics, 11 * scale, baseY2, 320, 29);
                        drawTiledRow(graphics, 25 * scale, baseY2, 320, 88);
                        break;

                    case 14:
                        for (tileCol = 0; tileCol < 3; tileCol++) {
                            drawImageAtTile(graphics, tileCol * 23 * scale - scrollOffset, baseY2 - 12 * scale, sprites[145], 145);
                            drawImageAtTile(graphics, 107 * scale + tileCol * 23 * scale - scrollOffset, baseY2 - 12 * scale, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 78 * scale, baseY + 58 * scale, 176, 11);
                        drawTiledRow(graphics, 82 * scale, baseY2 - 62 * scale, 176, 14);
                        drawTiledRow(graphics, 0, baseY2, 39, 102);
                        drawTiledRow(graphics, 14 * scale, baseY2, 39, 103);
                        break;

                    case 15:
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            drawImageAtTile(graphics, 5 * scale + tileCol * 23 * scale - scrollOffset, baseY2 - 12 * scale, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 0, baseY2, 240, 102);
                        drawTiledRow(graphics, 14 * scale, baseY2, 240, 103);
                        drawTiledRow(graphics, 39 * scale, baseY2, 240, 102);
                        drawTiledRow(graphics, 53 * scale, baseY2, 240, 103);
                        drawImageAtTile(graphics, 146 * scale - scrollOffset, baseY2, loadBackground(77), 77);
                        break;

                    case 16:
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            drawImageAtTile(graphics, 76 * scale + tileCol * 23 * scale - scrollOffset, baseY2 - 12 * scale, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 100 * scale, baseY2, 39, 102);
                        drawTiledRow(graphics, 114 * scale, baseY2, 39, 103);
                        drawImageAtTile(graphics, 11 * scale - scrollOffset, baseY2 - 35 * scale, loadBackground(81), 81);
                        drawImageAtTile(graphics, 0 - scrollOffset, baseY2, loadBackground(89), 89);
                        drawTiledRow(graphics, 46 * scale, baseY2, 320, 88);
                        drawTiledRow(graphics, 58 * scale, baseY2, 320, 29);
                        break;

                    case 17:
                        for (tileCol = 0; tileCol < 3; tileCol++) {
                            drawImageAtTile(graphics, tileCol * 23 * scale - scrollOffset, baseY2 - 12 * scale, sprites[145], 145);
                            drawImageAtTile(graphics, 107 * scale + tileCol * 23 * scale - scrollOffset, baseY2 - 12 * scale, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 78 * scale, baseY + 58 * scale, 176, 11);
                        drawTiledRow(graphics, 87 * scale, baseY2 - 42 * scale, 240, 111);
                        drawTiledRow(graphics, 0, baseY2, 39, 102);
                        drawTiledRow(graphics, 14 * scale, baseY2, 39, 103);
                        break;

                    case 18:
                        for (tileCol = 0; tileCol < 4; tileCol++) {
                            drawImageAtTile(graphics, 5 * scale + tileCol * 23 * scale - scrollOffset, baseY2 - 12 * scale, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 0, baseY2, 240, 102);
                        drawTiledRow(graphics, 14 * scale, baseY2, 240, 103);
                        drawTiledRow(graphics, 39 * scale, baseY2, 240, 102);
                        drawTiledRow(graphics, 53 * scale, baseY2, 240, 103);
                        drawImageAtTile(graphics, 146 * scale - scrollOffset, baseY2, loadBackground(77), 77);
                        drawTiledRow(graphics, 109 * scale, baseY2 - 48 * scale, 176, 8);
                        break;
                    }
                    break;

                // Area 4 always draws the divider at baseY + 108. On screens 1 to 6 it draws a
                // single row at altRowY, using index 19 for screens 1 to 3 and index 87 for 4 to
                // 6, with index 86 one scale unit lower. Screens 7 and above get the 167/4 row
                // above baseY2.
                case 4:
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawDivider(graphics, baseY + 108, 23);
                    if (cellIndex <= 6) {
                        if (cellIndex <= 3) {
                            // On screens 1 to 6 this row is drawn before its 86 row, the reverse
                            // of the order in areas 2 and 3, so here 86 ends up painted over 19 or
                            // 87.
                            drawTiledRow(graphics, 0, altRowY, 15, 19);
                        } else {
                            drawTiledRow(graphics, 0, altRowY, 15, 87);
                        }
                        drawTiledRow(graphics, 0, altRowY + 1 * scale, 24, 86);
                    } else {
                        drawTiledRow(graphics, 0, baseY2 - 3 * scale, 24, 167);
                        drawTiledRow(graphics, 0, baseY2 - 3 * scale, 15, 4);
                    }
                    switch (cellIndex) {

                    case 1:
                        // On screens 1 to 6 of this area every piece is placed from altRowY or
                        // baseY. buttonY3 is not used in area 4.
                        drawImageAtTile(graphics, checkpoints[1] * cellScale - 33 * scale, altRowY - 42 * scale, sprites[160], 160);
                        drawTiledRow(graphics, 85 * scale, baseY + 58 * scale, 240, 94);
                        // The x here is scrollOffset itself, not a constant, while the labels[65]
                        // text placed on it stays at a fixed x of 4. Area 6 screens 1 and 10 use
                        // the same pairing.
                        drawTiledRow(graphics, scrollOffset, altRowY - 54 * scale, 320, 76);
                        drawText(graphics, 4, altRowY - 54 * scale + 3, labels[65], 4, 1);
                        break;

                    case 2:
                        drawImageAtTile(graphics, 65 * scale - scrollOffset, baseY + 120 * scale, loadBackground(81), 81);
                        drawTiledRow(graphics, 30 * scale, altRowY, 110, 104);
                        break;

                    case 3:
                        drawImageAtTile(graphics, 63 * scale - scrollOffset, baseY + 120 * scale, loadBackground(82), 82);
                        drawTiledRow(graphics, 85 * scale, baseY + 58 * scale, 240, 94);
                        break;

                    case 4:
                        drawImageAtTile(graphics, checkpoints[1] * cellScale - 33 * scale, altRowY - 42 * scale, sprites[157], 157);
                        drawTiledRow(graphics, 125 * scale, altRowY, 240, 88);
                        break;

                    case 5:
                        drawTiledRow(graphics, 85 * scale, baseY + 58 * scale, 240, 94);
                        drawTiledRow(graphics, 10 * scale, altRowY, 45, 7);
                        break;

                    case 6:
                        drawImageAtTile(graphics, 75 * scale - scrollOffset, altRowY, loadBackground(62), 62);
                        drawTiledRow(graphics, 110 * scale, altRowY, 240, 91);
                        break;

                    case 7:
                        drawTiledRow(graphics, 90 * scale, baseY + 72 * scale, 50, 27);
                        drawTiledRow(graphics, 3 * scale, baseY2, 121, 32);
                        drawTiledRow(graphics, 32 * scale, baseY2, 121, 32);
                        drawTiledRow(graphics, 61 * scale, baseY2, 121, 32);
                        // Six copies of sprite 31, 15 scale units apart, at x 4 to 79 at scale 1.
                        // The following loop adds three more, 30 units apart, at 130, 160 and 190.
                        for (tileCol = 0; tileCol < 6; tileCol++) {
                            drawImageAtTile(graphics, 4 * scale + tileCol * 15 * scale - scrollOffset, baseY2, sprites[31], 31);
                        }
                        for (tileCol = 0; tileCol < 3; tileCol++) {
                            drawImageAtTile(graphics, 130 * scale + tileCol * 30 * scale - scrollOffset, baseY2, sprites[31], 31);
                        }
                        break;

                    case 8:
                        drawImageAtTile(graphics, 10 * scale - scrollOffset, baseY + 63 * scale, loadBackground(16), 16);
                        drawTiledRow(graphics, 3 * scale, baseY2, 176, 15);
                        drawTiledRow(graphics, 110 * scale, baseY2, 176, 15);
                        break;

                    case 9:
                        // The image starts 25 scale units left of the screen edge plus any scroll,
                        // so at scale 1 with no scroll its x is -25.
                        drawImageAtTile(graphics, -25 * scale - scrollOffset, baseY + 63 * scale, loadBackground(16), 16);
                        drawTiledRow(graphics, 3 * scale, baseY2, 60, 15);
                        break;
                    }
                    break;

                // Area 5 has no white fill. The 146 row drawn first at 0, 0 is the bottom layer,
                // followed by the repeated strip, then clouds and the 162 row. Pieces in this area
                // mostly pass x without subtracting scrollOffset. Screen 13's sprite 154 is the
                // exception.
                case 5:
                    drawTiledRow(graphics, 0, 0, 8, 146);
                    // The loop runs screenWidth / 16 + 1 times with integer division. For example,
                    // width 176 gives 12 passes at x 0 to 176 at scale 1, and width 128 gives 9
                    // passes. The count depends only on screenWidth, while each step grows with
                    // scale.
                    for (tileCol = 0; tileCol < screenWidth / 16 + 1; tileCol++) {
                        // drawImageFull receives no tile index, so the shiftX and shiftY entries
                        // for 171 are scaled and subtracted here from both coordinates. The y also
                        // adds 16 scale units below baseY2.
                        drawImageFull(graphics, 16 * tileCol * scale - TileBase.shiftX[171] * scale, baseY2 + 16 * scale - TileBase.shiftY[171] * scale, sprites[171]);
                    }
                    drawClouds(graphics);
                    drawTiledRow(graphics, 0, baseY2, 49, 162);
                    // The three-sprite pattern repeats every three screens. Screens 1, 4, 7, 10,
                    // 13 and 16 give remainder 1, and screens 2, 5, 8, 11 and 14 give remainder 2.
                    // Screens 3, 6, 9, 12 and 15, and any cellIndex that is a multiple of 3, take
                    // the last branch.
                    if (cellIndex % 3 == 1) {
                        drawImageAtTile(graphics, 0, baseY2, sprites[151], 151);
                        drawImageAtTile(graphics, 92 * scale, baseY2, sprites[150], 150);
                        drawImageAtTile(graphics, 191 * scale, baseY2, sprites[151], 151);
                    } else if (cellIndex % 3 == 2) {
                        // The first sprite begins 45 scale units left of the screen edge, so only
                        // part of it shows.
                        drawImageAtTile(graphics, -45 * scale, baseY2, sprites[150], 150);
                        drawImageAtTile(graphics, 54 * scale, baseY2, sprites[151], 151);
                        drawImageAtTile(graphics, 146 * scale, baseY2, sprites[150], 150);
                    } else {
                        drawImageAtTile(graphics, 0, baseY2, sprites[150], 150);
                        drawImageAtTile(graphics, 99 * scale, baseY2, sprites[151], 151);
                        drawImageAtTile(graphics, 191 * scale, baseY2, sprites[150], 150);
                    }
                    switch (cellIndex) {

                    // Screen 1 adds nothing beyond the shared backdrop and the remainder-1 pattern
                    // above.
                    case 1:
                        break;

                    case 2:
                        drawTiledRow(graphics, 45 * scale, baseY2, 95, 156);
                        break;

                    case 3:
                        // The + 2 on baseY2 is unscaled, unlike the * scale offsets of the
                        // neighbouring screens. Screen 9 uses the same nudge for sprite 155.
                        drawImageAtTile(graphics, 90 * scale, baseY2 + 2, sprites[155], 155);
                        break;

                    case 4:
                        drawImageAtTile(graphics, 20 * scale, baseY2, sprites[156], 156);
                        drawTiledRow(graphics, 110 * scale, baseY2 - 10 * scale, 80, 136);
                        break;

                    case 5:
                        drawImageAtTile(graphics, 75 * scale, baseY2 - 10 * scale, sprites[143], 143);
                        break;

                    case 6:
                        drawTiledRow(graphics, 45 * scale, baseY2 - 20 * scale, 320, 136);
                        drawImageAtTile(graphics, 110 * scale, baseY2 - 8 * scale, sprites[153], 153);
                        break;

                    case 7:
                        drawTiledRow(graphics, 20 * scale, baseY2 - 10 * scale, 120, 136);
                        drawImageAtTile(graphics, 50 * scale, baseY2, sprites[152], 152);
                        break;

                    case 8:
                        drawImageAtTile(graphics, 10 * scale, baseY2 + 7 * scale, sprites[158], 158);
                        drawImageAtTile(graphics, 95 * scale, baseY2 - 10 * scale, sprites[143], 143);
                        break;

                    case 9:
                        drawImageAtTile(graphics, 60 * scale, baseY2 + 2, sprites[155], 155);
                        break;

                    case 10:
                        drawTiledRow(graphics, 0, baseY2 - 10 * scale, 25, 136);
                        break;

                    case 11:
                        drawImageAtTile(graphics, 20 * scale, baseY2 + 3 * scale, sprites[154], 154);
                        drawTiledRow(graphics, 120 * scale, baseY2 - 15 * scale, 20, 156);
                        break;

                    case 12:
                        drawTiledRow(graphics, 10 * scale, baseY2 - 15 * scale, 20, 156);
                        break;

                    case 13:
                        drawTiledRow(graphics, 10 * scale, baseY2 - 15 * scale, 240, 156);
                        drawTiledRow(graphics, 25 * scale, baseY2 - 15 * scale, 240, 156);
                        drawImageAtTile(graphics, 80 * scale - scrollOffset, baseY2 + 3 * scale, sprites[154], 154);
                        break;

                    case 14:
                        drawTiledRow(graphics, 75 * scale, baseY2 - 10 * scale, 30, 143);
                        break;

                    case 15:
                        drawTiledRow(graphics, 25 * scale, baseY2 - 10 * scale, 50, 143);
                        drawTiledRow(graphics, 5 * scale, baseY2 - 10 * scale, 50, 136);
                        break;

                    case 16:
                        drawImageAtTile(graphics, 5 * scale, baseY2 - 10 * scale, sprites[143], 143);
                        drawImageAtTile(graphics, 115 * scale, baseY2 - 10 * scale, sprites[143], 143);
                        drawTiledRow(graphics, 90 * scale, baseY2 - 10 * scale, 80, 136);
                        drawTiledRow(graphics, 110 * scale, baseY2 - 10 * scale, 30, 143);
                        drawTiledRow(graphics, 140 * scale, baseY2 - 10 * scale, 25, 136);
                        break;
                    }
                    break;

                // Area 6 has its own vertical layout. It adds offsetY twice more to baseY and
                // stacks rows 134, 131, 132, 133, 117, 118 and 123 downward from that base before
                // any screen pieces are drawn.
                case 6:
                    // offsetY << 1 is offsetY * 2. Together with the term already in baseY,
                    // offsetY counts three times here. For example, offsetY 4 moves this area's
                    // base 12 pixels down, against 4 in the other areas.
                    baseY += offsetY << 1;
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawTiledRow(graphics, 0, baseY, 6, 134);
                    drawTiledRow(graphics, 0, baseY + 22 * scale, 72, 131);
                    drawTiledRow(graphics, 0, baseY + 6 * scale, 24, 132);
                    // The x of 8 is not multiplied by scale, unlike the y offset beside it.
                    drawTiledRow(graphics, 8, baseY + 10 * scale, 24, 133);
                    drawTiledRow(graphics, 0, baseY + 49 * scale, 24, 117);
                    drawTiledRow(graphics, 0, baseY + 73 * scale, 24, 118);
                    drawTiledRow(graphics, 0, baseY + 90 * scale, 24, 123);
                    graphics.setColor(0xFFFFFF);
                    // Two bands of 19 scale units are stacked just above the 116 row. At scale 1
                    // with baseY2 180, white covers y 138 to 156 and green 0xBBDFBB covers 157 to
                    // 175. The 116 row then starts at 176. The white fill paints over any earlier
                    // row that reaches into that band.
                    graphics.fillRect(0, baseY2 - 4 * scale - 38 * scale, screenWidth, 19 * scale);
                    graphics.setColor(0xBBDFBB);
                    graphics.fillRect(0, baseY2 - 4 * scale - 19 * scale, screenWidth, 19 * scale);
                    drawTiledRow(graphics, 0, baseY2 - 4 * scale, 24, 116);
                    switch (cellIndex) {
                    case 1:
                        drawTiledRow(graphics, 0, baseY2, 176, 112);
                        drawTiledRow(graphics, 52 * scale, baseY2, 240, 114);
                        drawTiledRow(graphics, 96 * scale, baseY2, 240, 114);
                        drawTiledRow(graphics, 144 * scale, baseY2, 240, 126);
                        drawTiledRow(graphics, 0, baseY + 59 * scale, 94, 127);
                        // Screen 1 passes 320 as the row's third argument, and screen 10 passes
                        // 240 for the same piece at the same place.
                        drawTiledRow(graphics, scrollOffset, baseY2 - 68 * scale, 320, 76);
                        drawText(graphics, 4, baseY2 - 68 * scale + 3, labels[65], 4, 1);
                        break;
                    case 2:
                        drawTiledRow(graphics, 24 * scale, baseY2, 176, 128);
                        drawTiledRow(graphics, 72 * scale, baseY2, 240, 128);
                        drawTiledRow(graphics, 120 * scale, baseY2, 240, 125);
                        drawTiledRow(graphics, 144 * scale, baseY2, 240, 125);
                        break;
                    case 3:
                        drawTiledRow(graphics, 72 * scale, baseY + 82 * scale, 240, 129);
                        drawTiledRow(graphics, 47 * scale, baseY2 - 5 * scale, 80, 119);
                        drawTiledRow(graphics, 108 * scale, baseY2, 240, 126);
                        drawTiledRow(graphics, 64 * scale, baseY + 59 * scale, 94, 127);
                        break;
                    case 4:
                        drawTiledRow(graphics, 47 * scale, baseY2 - 5 * scale, 176, 130);
                        drawTiledRow(graphics, 120 * scale, baseY2, 240, 114);
                        drawTiledRow(graphics, 24 * scale, baseY2, 80, 124);
                        break;
                    case 5:
                        // Screen 5 adds only index 113, and screen 7 adds nothing beyond the
                        // shared layers.
                        drawTiledRow(graphics, 0, baseY2, 48, 113);
                        break;
                    case 6:
                        drawTiledRow(graphics, 36 * scale, baseY2 - 5 * scale, 90, 120);
                        drawTiledRow(graphics, 22 * scale, baseY2, 240, 114);
                        drawTiledRow(graphics, 76 * scale, baseY2, 240, 114);
                        break;
                    case 7:
                        break;
                    case 8:
                        drawTiledRow(graphics, 65 * scale, baseY2 - 5 * scale, 80, 119);
                        drawTiledRow(graphics, 10 * scale, baseY2, 80, 132);
                        drawTiledRow(graphics, 34 * scale, baseY2, 80, 132);
                        drawTiledRow(graphics, 0, baseY + 59 * scale, 64, 127);
                        break;
                    case 9:
                        drawTiledRow(graphics, 25 * scale, baseY2, 80, 132);
                        drawTiledRow(graphics, 49 * scale, baseY2, 80, 132);
                        drawTiledRow(graphics, 37 * scale, baseY2 - 23 * scale, 80, 132);
                        break;
                    case 10:
                        drawTiledRow(graphics, 65 * scale, baseY2 - 5 * scale, 80, 119);
                        drawTiledRow(graphics, 10 * scale, baseY2, 80, 132);
                        drawTiledRow(graphics, 34 * scale, baseY2, 80, 132);
                        drawTiledRow(graphics, 22 * scale, baseY2 - 23 * scale, 80, 132);
                        drawTiledRow(graphics, 0, baseY + 59 * scale, 64, 127);
                        drawTiledRow(graphics, scrollOffset, baseY2 - 68 * scale, 240, 76);
                        drawText(graphics, 4, baseY2 - 68 * scale + 3, labels[65], 4, 1);
                        break;
                    }
                    break;

                // Area 7: white fill, the 146 row at the top, index 33 at baseY2, clouds, then the
                // 140 row also at baseY2. The upper band, 15 scale units above baseY2, follows and
                // differs by screen.
                case 7:
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawTiledRow(graphics, 0, 0, 8, 146);
                    drawTiledRow(graphics, 0, baseY2, 24, 33);
                    drawClouds(graphics);
                    drawTiledRow(graphics, 0, baseY2, 12, 140);
                    // Screens 1, 7 and 8 get one 121 row. Screens 3 and 5 get a 141, 141, 121, 121
                    // mix. Screens 2, 4 and 6, and any other cellIndex, take the last branch with
                    // a 121, 121, 141, 141 mix at different x positions.
                    if (cellIndex == 1 || cellIndex == 7 || cellIndex == 8) {
                        drawTiledRow(graphics, 0, baseY2 - 15 * scale, 12, 121);
                    } else if (cellIndex == 3 || cellIndex == 5) {
                        drawTiledRow(graphics, 0, baseY2 - 15 * scale, 72, 141);
                        drawTiledRow(graphics, 47 * scale, baseY2 - 15 * scale, 72, 141);
                        drawTiledRow(graphics, 24 * scale, baseY2 - 15 * scale, 72, 121);
                        drawTiledRow(graphics, 36 * scale, baseY2 - 15 * scale, 72, 121);
                    } else {
                        drawTiledRow(graphics, 0, baseY2 - 15 * scale, 72, 121);
                        drawTiledRow(graphics, 12 * scale, baseY2 - 15 * scale, 72, 121);
                        drawTiledRow(graphics, 25 * scale, baseY2 - 15 * scale, 72, 141);
                        drawTiledRow(graphics, 48 * scale, baseY2 - 15 * scale, 72, 141);
                    }
                    switch (cellIndex) {

                    case 1:
                        break;

                    case 2:
                        drawTiledRow(graphics, 0, baseY2, 48, 142);
                        break;

                    case 3:
                        // baseY + 139 * scale + 2 puts these index 49 rows 30 scale units lower
                        // than area 1's matching rows at baseY + 109 * scale + 2. The + 2 stays
                        // unscaled.
                        drawTiledRow(graphics, 48 * scale, baseY + 139 * scale + 2, 120, 49);
                        drawTiledRow(graphics, 73 * scale, baseY + 139 * scale + 2, 120, 49);
                        drawTiledRow(graphics, 28 * scale, baseY2, 118, 142);
                        break;

                    case 4:
                        drawTiledRow(graphics, 18 * scale, baseY2, 200, 136);
                        drawTiledRow(graphics, 72 * scale, baseY2, 240, 68);
                        drawTiledRow(graphics, 96 * scale, baseY2, 240, 68);
                        break;

                    case 5:
                        drawTiledRow(graphics, 72 * scale, baseY + 139 * scale + 2, 120, 49);
                        drawTiledRow(graphics, 48 * scale, baseY2, 176, 143);
                        break;

                    case 6:
                        drawTiledRow(graphics, 50 * scale, baseY2, 118, 142);
                        drawTiledRow(graphics, 15 * scale, baseY2, 200, 136);
                        drawTiledRow(graphics, 135 * scale, baseY2, 200, 136);
                        drawTiledRow(graphics, 72 * scale, baseY + 139 * scale + 2, 120, 49);
                        drawTiledRow(graphics, 97 * scale, baseY + 139 * scale + 2, 120, 49);
                        break;

                    case 7:
                        drawTiledRow(graphics, 0, baseY + 139 * scale + 2, 50, 49);
                        drawTiledRow(graphics, 75 * scale, baseY + 139 * scale + 2, 100, 49);
                        drawTiledRow(graphics, 30 * scale, baseY2, 100, 142);
                        break;

                    case 8:
                        drawTiledRow(graphics, 24 * scale, baseY2, 240, 68);
                        // Three copies of sprite 68, 18 scale units apart: x 46, 64 and 82 at
                        // scale 1 with no scroll. They sit over the 68 row just drawn at 24 scale
                        // units.
                        for (tileCol = 0; tileCol < 3; tileCol++) {
                            drawImageAtTile(graphics, 46 * scale + 18 * tileCol * scale - scrollOffset, baseY2, sprites[68], 68);
                        }
                        break;
                    }
                    break;
            }
        } catch (Exception ex) {
        }
    }
}
