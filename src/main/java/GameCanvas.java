/*
 * Full-screen game canvas that keeps nearly all game state in static fields, loads shared images,
 * strings and MIDI sounds, and runs its own loop on a thread it starts at the end of construction.
 * The constructor maps key codes, loads resources, creates five reusable GamePlayer and Effect
 * slots plus a ColorState and SoundPlayer, then calls initScreen. initScreen reads the canvas size,
 * picks text metrics, speeds and a layout row from TileBase.layoutTable, resets progress arrays and
 * draws the first frame into an off-screen buffer. The IntroAnimation and the thread are created
 * only after that, because they depend on the size and layout values.
 */
/**
 * Public static fields such as gameMode, money, modeStep, timer and actors can be read and written
 * directly by other classes, so all of that state is shared by one program-wide game.
 */

import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas
        extends FullCanvas
        implements TileData, TileBase, MapData, Runnable {
    /**
     * Compared with the key argument in addition to the MIDP keypad digit codes (48 to 57), so a
     * navigation key and its digit usually run the same branch.
     */
    /**
     * Compared against incoming key codes; the handlers also accept the numeric keypad codes 50,
     * 52, 54, 56 and 53 ('2', '4', '6', '8', '5') as up, left, right, down and select.
     */
    private static byte keyUp;
    private static byte keyLeft;
    private static byte keyRight;
    private static byte keyDown;
    private static byte keyFire;
    private static byte keySoftLeft;
    private static byte keyBack;
    /**
     * These loop counters are static fields, not locals, so a loop running on row must not
     * call code that also loops on row, or the outer loop's position is overwritten.
     */
    /**
    * Static loop counter shared by almost every loop in paint; its value after a loop is sometimes
    * used too, such as the digit count in mode 13.
    */
    /**
     * Shared loop counter. drawActorSprite also reads it as the index of the actor to draw, so the
     * caller must set it first.
     */
    /**
     * Shared scratch counter used as a loop index by several loops, so any loop over it overwrites
     * the value left by an earlier one; modes 0, 24, 99 and 100 also leave a result in it.
     */
    /**
     * row is the counter for every for loop in paintScene. Because it is a static field and
     * not a local, any call made inside a loop that changed it would change that loop's number of
     * passes. baseY is overwritten at the start of each paintScene call, so a value left from an
     * earlier frame is never used for placement.
     */
    /**
     * Static cursor used by both loops in paintActors: actor slots from 4 down to 0, then effect
     * slots 0 to 4.
     */
    /**
     * Scratch fields shared across methods: row and buttonState are loop counters, and
     * attackReach, attackHeight, areaIndex and cellHeight hold the current move's horizontal
     * reach, vertical reach, the state given to whoever is hit, and the damage subtracted from hp.
     */
    /**
     * row, buttonState and baseY are shared scratch. drawSwitchTiles and spawnEffect use them as
     * loop counters, and baseY also carries results (free effect slot, drawn number width, dialog
     * cursor phase), so any call may overwrite what another left there.
     */
    private static int row;
    /**
    * Style argument for drawText: 1 marks the highlighted row and 2 the others. Mode 13 also uses
    * it as scratch space while counting digits.
    */
    /**
     * In two-layer rooms this holds the layer (0 or 1) while the tile loop runs; single-layer
     * rooms reset it to 0.
     */
    private static int buttonState;
    private static int lineIndex;
    /**
     * Scratch value: the low four tile bits in loadCellFlags and the five-int entry base in
     * loadEntry.
     */
    private static int tempIndex;
    private static int baseY;
    /**
     * Reused as the string length in drawWrappedText and as the marker's x offset in drawWorld.
     */
    /**
     * Horizontal sprite offset read from byte 0 of the current frame entry; raw values above 90
     * stand for negatives, so a stored 95 becomes -5.
     */
    private static int attackReach;
    /**
     * Start of the current layout's block of 17 values in TileBase.layoutTable, chosen from
     * layoutType in initScreen.
     */
    /**
     * Vertical sprite offset from byte 1 of the frame entry, decoded the same way as attackReach.
     */
    private static int attackHeight;
    /**
     * Holds currentMap - 1 in drawWorld, selecting the pair of point-table rows for that map.
     */
    private static int areaIndex;
    /**
     * Either 11 or 12; picks which atlas piece a map point uses.
     */
    private static int cellHeight;
    private static int mapRow;
    /**
     * Y of the current cell: set by the room build, drawCellItems and drawSwitchTiles; spawnAt
     * reads the room build's value as the spawn y.
     */
    private static int cellDrawY;
    private static int animTimer;
    private static int lastHitEnemy = 0;
    private static int moveX;
    private static int moveY;
    private static int targetX;
    private static int targetY;
    private static int stepCount;
    private static int waitTicks;
    /**
    * Top-level mode read by the switch in paint; besides changeMode, mode 100 and the loading mode
    * 800 also assign it directly.
    */
    /**
     * The first switch in keyPressed selects its handler from this value; modes without a case
     * ignore keys.
     */
    /**
     * The active mode; it is set to 800 when a switch is deferred.
     */
    public static int gameMode = 0;
    /**
    * Read only by mode 13, which blanks the bottom strip unless this equals 22.
    */
    /**
     * Screen that modes 5 and 6 return to when Back is pressed.
     */
    /**
     * The mode that was active before the last switch that was not deferred.
     */
    private static int lastMode = 0;
    /**
    * Sub-state for modes 2, 3 and 22, for example 3 for live play, 5 for a text dialog and 7 or 20
    * for a pop-up list.
    */
    /**
     * Sub-screen inside modes 2, 3 and 22; in mode 3, value 3 is live play and 4 to 11 and 20 are
     * the item, message and menu screens handled below.
     */
    public static int gameState = 0;
    private static int centerX;
    private static int centerY;
    /**
     * Sets the width of the full-screen fills. In area 5 it also sets how many 16-unit steps the
     * repeated strip takes, through screenWidth / 16 + 1.
     */
    public static int screenWidth;
    /**
     * screenHeight ties baseY to the bottom of the screen. scrollX is subtracted from the x
     * of most drawSprite calls in areas 1 to 4 and 7, but not from the drawTiledRow x values.
     * offsetY moves baseY one pixel down per unit, and three per unit in area 6, which adds it
     * twice more.
     */
    private static int screenHeight;
    private static int scrollX;
    private static int offsetY;
    private static int animFrame = 0;
    /**
    * Used as a per-mode step counter rather than only a count: loading modes index their batches
    * with it, dialog modes pass it to drawDialog as the page, and mode 14 uses it as the scroll
    * offset.
    */
    /**
     * Reused as a small step counter: the shop panel state 0 to 5, a confirm-press count in modes
     * 16, 17 and 19, and a gate on the item screen, which only takes keys while it is 0.
     */
    /**
     * Cleared on every mode switch; a room build sets it to 1 while it works and back to 0 when
     * done.
     */
    public static int modeStep = 0;
    /**
    * Secondary frame counter; the shop modes also use it as the selected item index from 0 to 5.
    */
    /**
     * Selected slot 0 to 5 on the item and shop grids, which the code navigates as two rows of
     * three.
     */
    public static int timer = 0;
    private static int musicOption = 0;
    /**
     * Sets the frame delay in run(): 3 gives 50 ms, 2 gives 80 ms, 0 gives 140 ms.
     */
    private static int speedOption = 3;
    private static int pauseFlag = 0;
    /**
    * Index of the highlighted row in the menu lists; a row is drawn highlighted when this equals
    * its index.
    */
    /**
     * Used in keyPressed as the highlighted row of whichever menu is open; each menu wraps it to
     * its own row count.
     */
    private static int menuRow = 0;
    private static int actionIndex = 0;
    /**
     * Zeroed on every initScreen call, together with effectPositions and itemCounts.
     */
    /**
     * Save buffer of 32 little-endian 16-bit slots; slot n occupies bytes 2n and 2n+1, and
     * saveGameState uses slots 3 to 30.
     */
    private static byte[] saveBuffer = new byte[64];
    /**
     * Config record layout: byte 0 musicOption, byte 1 speedOption, byte 2 languageIndex.
     */
    private static byte[] configBuffer = new byte[3];
    private static int actorFrame;
    /**
     * +1 when getActorFacing returns 0, otherwise -1; it flips every horizontal offset so the
     * drawing follows the actor's facing.
     */
    private static int facingSign;
    /**
     * Combo bookkeeping: slots 0 to 3 track repeated left and right presses, slots 5 and 7 are the
     * step of the fire and 7/9 combos, and slots 4 and 6 are set to 6 and 7 after those steps.
     */
    /**
     * Entries 0, 1, 4 and 6 count down once per frame; entries 5 and 7 are cleared once 4 and 6
     * reach zero.
     */
    private static int[] counters = new int[8];
    /**
     * currentMap selects the outer case, 1 to 7. With its initial 0, or with any other value,
     * paintScene draws nothing at all, not even the white fill. cellIndex selects the screen
     * inside an area. A cellIndex with no case of its own still gets the shared layers that the
     * area draws before its inner switch.
     */
    private static int currentMap = 0;
    private static int cellIndex = 0;
    private static int roomFloorY = 0;
    /**
     * Latch set to 1 by updateClearedState; once it is positive that method returns at once.
     */
    private static int allEnemiesDefeated = 0;
    /**
     * Both arrays are indexed by the player's tileIndex; specific values in them decide which
     * special state an Up or Down press starts.
     */
    /**
     * Holds the tile code of each room cell at index column + layer * 11, so two layers of 11 use
     * indices 0 to 21.
     */
    /**
     * Indexed by actor slot (23 slots); values 40 to 49 hold an actor 15*scale above its ground
     * line.
     */
    /**
     * Tile codes in layers of 11 cells, indexed row + layer * 11. cellTiles decides blocking and
     * raised drawing, and cellItems picks the icon. Slot 22 is the fallback that moveUnitX reads
     * when the column passes 10.
     */
    /**
     * drawSwitchTiles reads entry row + buttonState * 11, so each grid row takes 11 entries and two
     * rows use entries 0 to 21.
     */
    private static int[] cellTiles = new int[23];
    /**
     * Holds the object code of each cell at the same index as cellTiles, or 0 when the code is 10
     * or below or is filtered out.
     */
    /**
    * Item per slot, where 0 means empty; spawnAt fills a slot only while it is still 0.
    */
    /**
     * Item or effect id per actor slot, read and cleared when an actor in state 44 finishes its
     * frame.
     */
    private static int[] cellItems = new int[23];
    /**
     * columns is how many cells per layer drawCellItems paints. cellWidth is the cell width used to
     * turn an x position into a column, so it must be nonzero before resetUnit or moveUnitX divide
     * by it.
     */
    private static int columns = 0;
    /**
     * cellWidth turns a checkpoints entry into an x position. For example, checkpoints[0] = 3 and
     * cellWidth = 16 give x = 48. floorRowY is read but never assigned in this method, and most
     * pieces that stand on the ground line of a screen use it as their y.
     */
    private static int cellWidth = 0;
    private static int scrollIndex = 0;
    /**
     * initScreen sets index 0 to screenWidth minus 8*scale, index 1 to 8*scale and index 3 to
     * screenHeight plus 15*scale.
     */
    /**
    * bounds[0] and bounds[1] are compared with actor 0's posX to decide whether an exit action
    * fires.
    */
    /**
     * bounds[0] and bounds[1] are the right and left x limits used for side door markers and for
     * turning the scripted character.
     */
    /**
     * The player is placed at bounds[0] - 1 when facing 1 and at bounds[1] + 1 when facing 0.
     */
    /**
     * Horizontal limits used by moveUnitX: bounds[0] is the largest allowed posX and bounds[1] the
     * smallest.
     */
    private static int[] bounds = new int[4];
    /**
     * At 1 the state-7 attack deals 1000; at 2 every attack's damage is set to 500 before the
     * bonus is applied.
     */
    private static int   difficulty = 0;
    public static int money = 0;
    /**
    * A nonzero entry enables the matching exit action once allEnemiesDefeated is set.
    */
    /**
     * Four 0/1 door flags filled by loadCellFlags from tile bits 4, 8, 2 and 1, in that order.
     */
    private static int[] exitFlags = new int[4];
    /**
    * Only effectPositions[2][0] is read here; a positive value opens confirmation dialog 99.
    */
    /**
     * Each of the 5 rows holds a countdown, an x and a y. paintHud draws rows 3 and 4 while the
     * countdown is above 0. It also lowers that countdown by one on every paint.
     */
    /**
     * Five popup rows of {value, x, y}; rows 0-2 are filled by item pickups, row 3 when rage fills
     * and row 4 on level-up.
     */
    private static int[][] effectPositions = new int[5][3];
    private static int actionType = 0;
    private static int layoutMode = 0;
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
    /**
     * In the start sub-menu a nonzero value sends row 1 to mode 12 instead of mode 11.
     */
    public static int bonus = 0;
    private static int bonusFrameCounter = 0;
    /**
     * When 1, the fire key starts a random state instead of the regular combo.
     */
    /**
     * When 1, the player's melee damage is raised by a quarter and hits taken by the player stop
     * adding power.
     */
    private static int  rageActive = 0;
    private static int floorRowY;
    /**
     * These are the y values of the two stacked rows on the early screens of areas 2 and 3:
     * screens up to 12 in area 2 and up to 7 in area 3. Area 4 uses lowerRowY alone on screens 1 to
     * 6. Later screens of those areas place their pieces from floorRowY instead.
     */
    private static int lowerRowY;
    private static int upperRowY;
    private static int cellX;
    private static int cellY;
    private static int lowerDoorColumn;
    private static int upperDoorColumn;
    private static int autoMove;
    private static int tileBits;
    /**
     * Three step sizes: 3, 6 and 9 on most screens, lowered to 2, 4 and 6 on the narrow or tall
     * layouts chosen in initScreen.
     */
    /**
     * Three entries, indexes 0 to 2, all read here. Each is multiplied by cellWidth to give the x
     * of label boxes and sprites. Those x values do not subtract scrollX, unlike the
     * fixed-position images beside them.
     */
    private static int[] checkpoints = new int[3];
    private static int switchOn;
    private static int switchTileStep;
    private static int hpBarWidth;
    private static int powerBarWidth;
    private static int rageBarWidth;
    private static int enemyBarX;
    private static int enemyPortraitX;
    private static int enemyPortraitY;
    private static int enemyBarY;
    private static int expBarWidth;
    private static int enemyBarWidth;
    private static int statBarX;
    private static int expBarX;
    private static int hpBarY;
    private static int powerBarY;
    private static int rageBarY;
    private static int expBarY;
    private static int levelDigitX;
    private static int levelDigitY;
    private static int bottomY;
    /**
    * Scene index for mode 14; steps 0 to 5 and 6 to 11 follow different paths when a scene
    * finishes.
    */
    /**
     * Progress counter for the sequence shown in mode 14; the values 6 and 11 trigger jumps there.
     */
    private static int introStep;
    /**
    * X position passed to drawWrappedText for the scrolling intro text.
    */
    private static int introTextX;
    /**
     * Read when a new game starts (0 goes to mode 14) and in mode 15 (4 or 6 load an entry and
     * enter play).
     */
    private static int questIndex;
    private static int entryIndex;
    private static int subQuestIndex;
    private static int subQuestPhase = 0;
    /**
     * Moved from 1 to 2 by updateClearedState once the room counts as cleared.
     */
    private static int bossState = 0;
    private static int bossIndex;
    private static int humanSpriteBase = 0;
    /**
     * 2 only when the canvas is 240 pixels wide, otherwise 1; fixed pixel offsets in initScreen
     * are multiplied by it.
     */
    /**
    * Multiplier on several vertical offsets, such as the speech bubble height and bottom bars.
    */
    /**
     * Multiplier applied to every sprite frame offset and door-marker distance.
     */
    /**
     * Multiplier for every pixel offset in the layout; it starts at 1.
     */
    /**
     * Multiplies nearly every layout constant, so 1 gives the constants as raw pixels. Additions
     * written without it, such as + 2, + 5, - 20 and - 25, keep the same pixel size at every
     * scale.
     */
    /**
     * Multiplier applied to almost every pixel offset and sprite size in this class.
     */
    /**
     * Multiplier applied to reaches, moves and drawing offsets; for example, at 2 a reach of 25
     * checks 50 pixels.
     */
    private static int scale = 1;
    /**
     * Set to 300 by the sixth item slot.
     */
    /**
     * Set to 300 by item 25 and lowered by one per paintActors call; while it is positive the
     * player gets a blinking marker.
     */
    /**
     * While positive, attackFrom returns before any enemy can damage the player.
     */
    private static int freezeTimer = 0;
    /**
     * Selects the message in gameState 5: 99 asks to save, 98 follows a save, and 1 and 3 grant a
     * reward on confirm.
     */
    public static int dialogId = 0;
    private static int questType;
    private static int itemView;
    /**
    * Six counts drawn as tiny digits over the shop grid.
    */
    /**
     * Six item stacks; the shop and reward code stop each stack at 9.
     */
    private static int[] itemCounts = new int[6];
    private static int shopEventLatch = 0;
    private static int healerEventLatch = 0;
    /**
     * When it is 2, baseY moves 14 pixels further down before any piece is placed. The 14 is not
     * multiplied by scale. Any other value leaves baseY as computed.
     */
    private static int layoutType;
    /**
    * Countdown that the block after the switch lowers by one every ten qualifying frames. While it
    * is above zero, list lengths and the map header position change.
    */
    /**
     * Nonzero cuts the pause menu down to two rows and is set to 300 when mode 12 starts a run.
     */
    private static int bonusCount = 0;
    /**
    * Drawn in mode 13 after a colon.
    */
    private static int bonusKills = 0;
    private static int flashCounter = 0;
    private static ColorState textStyle;
    private static SoundPlayer soundPlayer;
    /**
    * Index 0 is read as the player (level and x guide enemy choice); spawnAt fills new enemies in
    * from index modeStep upward.
    */
    public static GamePlayer[] actors;
    private static Effect[] effects;
    private static Thread gameThread;
    private static Zol midlet;
    /**
     * Indexed by the same number that is then passed as the last argument of drawSprite, as
     * in sprites[145] with 145. An index past the array's end throws, and the catch in paintScene
     * ends the frame's drawing at that point.
     */
    private Image[] sprites;
    private Image[] actorSprites;
    /**
    * Filled six per step by mode 100, twelve slots in all.
    */
    private Image[] effectImages;
    private Image[] headImages;
    /**
    * Filled four per step by mode 100, sixteen slots in all.
    */
    private Image[] iconImages;
    private Image helpFrame;
    private Image menuBackground;
    private Image loadingBackground;
    private Image loadingFrameLeft;
    private Image loadingFrameRight;
    private Image numImage;
    private Image mediumDigitImage;
    /**
    * Filled four per step by mode 24, twelve slots in all.
    */
    private Image[] enemyHeadImages;
    /**
    * True until the first run of loading mode 800 ends; that run always takes 40 steps and also
    * loads the character sprites.
    */
    private static boolean firstLoad = true;
    private static boolean musicEnabled;
    /**
    * One-shot flag for intro steps 9 and 10, set when a step starts so its drawing through
    * this.graphics happens on a single frame.
    */
    private static boolean introDrawPending;
    /**
     * Counts frames so the highlight box in drawWorld alternates between two colors.
     */
    private static int blinkCounter;
    /**
     * Scratch coordinates reused by several drawing steps, so their value is only meaningful just
     * after they are set.
     */
    private static int drawX;
    private static int drawY;
    private static int drawState;
    /**
     * Extra lines taken by the wrapped item name (line count minus one), used to push the
     * description down.
     */
    private static int cursorRow;
    /**
     * Set to null each time keyPressed leaves or switches a menu screen.
     */
    private String[] menuLabels;
    private String[] mapNames;
    private Graphics graphics;
    private Image offscreenImage;
    private Image hudImage;
    /**
     * Atlas image. Each piece is shown by setting a clip rectangle and drawing the whole image
     * offset so the wanted piece falls inside it.
     */
    private Image cursorImage;
    private Image arrowImage;
    private Image bigImageA;
    private Image bigImageB;
    /**
     * The door marker image /t/t06.png, loaded on first use by drawDoorMarkers and dropped by
     * changeMode.
     */
    private Image doorMarkerImage;
    /**
     * Text passed to drawText. Only entries 61 and 65 are read in this method.
     */
    private String[] labels;
    private SmsPayCanvas navigator;
    /**
     * Receives every key in mode 77 while it is not null.
     */
    private IntroAnimation introAnimation;
    // Move combos: the last key codes pressed are packed into comboKeys
    private int comboKeys = 0;
    /**
     * Counts key presses in play; from the tenth press onward comboKeys is cleared before the new
     * input is added.
     */
    private int comboKeyCount = 0;
    private boolean paused;
    private static Random random;
    /**
     * Substring bounds [dialogTextStart, dialogTextEnd) that drawDialog advances six characters per
     * line and resets to [0, 6) after each box.
     */
    private int dialogTextStart = 0;
    private int dialogTextEnd = 6;
    /**
    * When true, mode 800 clears the sprites cache on its next frame before loading starts.
    */
    /**
     * When true, changeMode only records the requested mode in pendingMode and sets gameMode to
     * 800.
     */
    private boolean deferSwitch;
    /**
    * Mode that loading mode 800 switches to when done; 2 selects the menu load list and 3 a
    * per-map list.
    */
    /**
     * Receives the mode that was requested while deferSwitch was set.
     */
    private int pendingMode;
    /**
    * Index of the current step in mode 800; it rises by one per frame and is reset when loading
    * ends.
    */
    private int loadStep;
    /**
    * Sprite ids for mode 800 to load, one per frame; it is chosen on the first loading frame and
    * cleared at the end.
    */
    private short[] loadSequence;
    private static int languageIndex = 0;
    /**
     * The first entry names the language folder in the path built by loadStrings.
     */
    private static String[] languageCodes = {"CN", ""};
    /**
     * Start index of the line being laid out in drawWrappedText.
     */
    private static int wordStart;
    /**
     * Most characters allowed on one wrapped line.
     */
    private static int maxLineChars;
    /**
     * countLines sets this to the index where the current line ends; it ends at the last space
     * that fits, or at the text length.
     */
    private static int lineEnd;
    private static int newX;
    private static int column;
    private static int targetCell;

    /**
     * Steps run in a fixed order: resources and objects first, then initScreen for size-dependent
     * values, then IntroAnimation, which takes screenWidth and screenHeight, and finally the
     * thread.
     */
    GameCanvas(Zol midletRef) {
        midlet = midletRef;
        navigator = new SmsPayCanvas(midletRef, Zol.display);
        musicEnabled = true;
        // Nokia key codes: fire, soft keys, then the four directions
        byte[] keyCodes = {-5, -6, -7, -1, -2, -3, -4, -20, -21, -22, -1, -6, -2, -5, 20, 21, 22, 1, 6, 2, 5};
        // Only the first seven entries are read, in the order fire, left soft key, right soft key,
        // up, down, left, right.
        keyFire = keyCodes[0];
        keySoftLeft = keyCodes[1];
        keyBack = keyCodes[2];
        keyUp = keyCodes[3];
        keyDown = keyCodes[4];
        keyLeft = keyCodes[5];
        keyRight = keyCodes[6];
        // Arrays are sized up front but stay empty here apart from actorSprites[49].
        sprites = new Image[177];
        actorSprites = new Image[120];
        effectImages = new Image[12];
        headImages = new Image[40];
        iconImages = new Image[16];
        enemyHeadImages = new Image[12];
        // If one createImage call throws, the images after it in this block are not loaded and
        // stay null; the stack trace is printed and construction continues.
        try {
            helpFrame = Image.createImage("/help_kuang.png");
            menuBackground = Image.createImage("/zanting.png");
            loadingBackground = Image.createImage("/duquzhong.png");
            loadingFrameLeft = Image.createImage("/jindutiao.png");
            loadingFrameRight = Image.createImage("/jindu102.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Any exception here is caught without output, so actorSprites[49] or mediumDigitImage can
        // remain null.
        try {
            actorSprites[49] = Image.createImage("/jola/chr[49].png");
            mediumDigitImage = Image.createImage("/t/t07.png");
        } catch (Exception e) {}
        labels = loadStrings("menuname");
        // Every actor and effect slot is filled with a fresh object, so after construction neither
        // array holds a null entry.
        actors = new GamePlayer[5];
        row = 0;
        while (row < 5) {
            actors[row] = new GamePlayer();
            row++;
        }
        effects = new Effect[5];
        row = 0;
        while (row < 5) {
            effects[row] = new Effect();
            row++;
        }
        textStyle = new ColorState();
        soundPlayer = new SoundPlayer();
        // The eight MIDI paths are handed over in this array order.
        String[] soundFiles = {"/snd/0.mid", "/snd/21.mid", "/snd/22.mid", "/snd/23.mid", "/snd/24.mid", "/snd/25.mid",
                "/snd/26.mid", "/snd/27.mid"};
        soundPlayer.loadSounds(soundFiles);
        initScreen();
        introAnimation = new IntroAnimation(keySoftLeft, keyBack, screenWidth, screenHeight);
        introAnimation.loadResources("/G+Logo/0.mid");
        (gameThread = new Thread(this)).start();
    }

    // Picks layout values for the current screen size and prepares the back buffer
    private void initScreen() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        // The width is read again from getWidth(), which matches screenWidth set above.
        if (getWidth() == 240) {
            scale = 2;
        } else {
            scale = 1;
        }
        // Widths 176, 212, 220 and 320 get an 11-pixel row gap with 16 rows, 160 gets 10 and 16,
        // 128 gets 8 and 16, and any other width gets 8 and 15.
        if (screenWidth != 176 && screenWidth != 212 && screenWidth != 220 && screenWidth != 320) {
            if (screenWidth == 160) {
                columns = 10;
                cellWidth = 16;
            } else if (screenWidth == 128) {
                columns = 8;
                cellWidth = 16;
            } else {
                columns = 8;
                cellWidth = 15;
            }
        } else {
            columns = 11;
            cellWidth = 16;
        }
        // A 240-wide screen overrides the choice above: taller than 280 gives gap 8 with 30 rows,
        // for example 240x320, otherwise gap 11 with 16 rows.
        if (screenWidth == 240) {
            if (screenHeight > 280) {
                columns = 8;
                cellWidth = 30;
            } else {
                columns = 11;
                cellWidth = 16;
            }
        }
        checkpoints[0] = 3;
        checkpoints[1] = 6;
        checkpoints[2] = 9;
        // The narrow branch applies to widths below 160 and to 240-wide screens taller than 280;
        // for 240x320, scale 2 gives scrollX 56 and offsetY 20. Width 212 sets only
        // offsetY and leaves scrollX at whatever value it already holds.
        if (screenWidth >= 160 && (screenWidth != 240 || screenHeight <= 280)) {
            if (screenWidth == 212) {
                offsetY = 10;
            } else {
                scrollX = 0;
                offsetY = 0;
            }
        } else {
            scrollX = 28 * scale;
            offsetY = 10 * scale;
            checkpoints[0] = 2;
            checkpoints[1] = 4;
            checkpoints[2] = 6;
        }
        // Bars are anchored to the bottom edge: at 176x208, floorRowY is 154, lowerRowY 167 and
        // upperRowY 107; at 240x320, they are 232, 258 and 138 before the layout-2 shift below.
        floorRowY = screenHeight - 54 * scale + offsetY;
        lowerRowY = screenHeight - 41 * scale + offsetY;
        upperRowY = screenHeight - 41 * scale - 60 * scale + offsetY;
        scrollIndex = 0;
        bounds[1] = 8 * scale;
        bounds[0] = screenWidth - 8 * scale;
        bounds[3] = screenHeight + 15 * scale;
        // Layout types are 0 for other widths, 1 for 176, 3 for 212, 4 for 220 and for short
        // 240-wide screens, 2 for tall 240, and 5 for 320.
        if (screenWidth == 240) {
            if (screenHeight > 280) {
                layoutType = 2;
            } else {
                layoutType = 4;
            }
        } else if (screenWidth == 320) {
            layoutType = 5;
        } else if (screenWidth == 220) {
            layoutType = 4;
        } else if (screenWidth == 212) {
            layoutType = 3;
        } else if (screenWidth == 176) {
            layoutType = 1;
        } else {
            layoutType = 0;
        }
        // each layout occupies 17 entries of the table
        if (layoutType == 4) {
            attackHeight = 34;
        } else if (layoutType == 5) {
            attackHeight = 68;
        } else {
            attackHeight = layoutType * 17;
        }
        hpBarWidth = TileBase.layoutTable[attackHeight];
        powerBarWidth = TileBase.layoutTable[attackHeight + 1];
        rageBarWidth = TileBase.layoutTable[attackHeight + 2];
        enemyBarX = TileBase.layoutTable[attackHeight + 3];
        enemyPortraitX = TileBase.layoutTable[attackHeight + 4];
        enemyPortraitY = TileBase.layoutTable[attackHeight + 5];
        enemyBarY = TileBase.layoutTable[attackHeight + 6];
        expBarWidth = TileBase.layoutTable[attackHeight + 7];
        enemyBarWidth = TileBase.layoutTable[attackHeight + 8];
        statBarX = TileBase.layoutTable[attackHeight + 9];
        expBarX = TileBase.layoutTable[attackHeight + 10];
        hpBarY = TileBase.layoutTable[attackHeight + 11];
        powerBarY = TileBase.layoutTable[attackHeight + 12];
        rageBarY = TileBase.layoutTable[attackHeight + 13];
        expBarY = TileBase.layoutTable[attackHeight + 14];
        levelDigitX = TileBase.layoutTable[attackHeight + 15];
        levelDigitY = TileBase.layoutTable[attackHeight + 16];
        // Only the horizontal positions are shifted, 7 pixels right at width 128 and 20 pixels
        // left at width 220, because these widths share a table block with other sizes.
        if (screenWidth == 128) {
            hpBarWidth += 7;
            powerBarWidth += 7;
            rageBarWidth += 7;
            enemyBarX += 7;
            enemyPortraitX += 7;
        } else if (screenWidth == 220) {
            hpBarWidth -= 20;
            powerBarWidth -= 20;
            rageBarWidth -= 20;
            enemyBarX -= 20;
            enemyPortraitX -= 20;
        }
        // Tall 240-wide screens move the enemy portrait and both layer rows; at 240x320, lowerRowY
        // becomes 272 and upperRowY 152.
        if (layoutType == 2) {
            enemyPortraitX += 5;
            enemyPortraitY -= 7;
            lowerRowY += 14;
            upperRowY += 14;
        }
        // Width 212 uses the smaller 25-pixel offset, like screens narrower than 160.
        if (screenWidth >= 160 && screenWidth != 212) {
            bottomY = screenHeight - 36;
        } else {
            bottomY = screenHeight - 25;
        }
        // Because this reset lives in initScreen, calling it again clears saveBuffer,
        // effectPositions and itemCounts as well as recomputing the layout.
        row = 0;
        while (row < saveBuffer.length) {
            saveBuffer[row] = 0;
            row++;
        }
        row = 0;
        while (row < 5) {
            buttonState = 0;
            while (buttonState < 3) {
                effectPositions[row][buttonState] = 0;
                buttonState++;
            }
            row++;
        }
        row = 0;
        while (row < 6) {
            itemCounts[row] = 0;
            row++;
        }
        // Runs after all layout fields are set, so the game and menu setup can use them.
        loadGame();
        loadConfig();
        questType = 0;
        itemView = 0;
        pauseFlag = 1;
        // The back buffer matches the canvas size and is filled with colour 0, black, before
        // drawFrame paints frame 0 into it.
        offscreenImage = Image.createImage(screenWidth, screenHeight);
        graphics = offscreenImage.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        changeMode(graphics, 0);
    }

/*
 * Draws one frame of the game and also drives its step-by-step logic, because paint both renders
 * and advances per-frame counters. Each call first copies offscreenImage to the screen, then
 * switches on gameMode, and inside some modes on gameState, to draw menus, gameplay, dialogs, the
 * shop, intro scenes and the loading screens. Many modes use the shared static counters modeStep,
 * timer and animFrame as frame or step counters and call changeMode once a counter reaches its
 * limit, so mode changes happen only from inside paint. Several modes load images a few at a time
 * over successive frames. A single catch around the body drops the rest of any frame that throws.
 */
/**
 * Full-screen canvas whose state lives mostly in static fields, so every instance shares the same
 * mode, counters and actors; the image and string fields belong to the instance.
 */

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

         System.out.println("GameMode = " + gameMode);
         switch (gameMode) {
            case 0:
               // Boot step: from the second call on, each call loads ten head images. modeStep 1
               // loads indices 0 to 9 and modeStep 4 loads 30 to 39; indices above 37 reuse
               // actorSprites[49] instead of loading a file.
               if (modeStep > 0) {
                  for (row = modeStep * 10 - 10; row < modeStep * 10; ++row) {
                     if (row > 37) {
                        this.headImages[row] = this.actorSprites[49];
                     } else {
                        this.headImages[row] = Image.createImage("/jola/head[" + row + "].png");
                        System.gc();
                     }
                  }
               }

               ++modeStep;
               // After the fifth call, modeStep is cleared for the next mode and loading goes on in
               // mode 24.
               if (modeStep == 5) {
                  modeStep = 0;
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
                        drawY = centerY - 80 + row * 22;
                        g.setColor(6, 0, 127);
                        g.drawRect(drawX, drawY, 99, 19);
                        g.setColor(83, 80, 127);
                        g.drawRect(drawX + 1, drawY + 1, 97, 17);
                        g.setColor(152, 168, 181);
                        g.fillRect(drawX + 2, drawY + 2, 96, 16);
                        // The text y is drawY + 2 - (2 - buttonState), so the highlighted row
                        // (state 1) sits at drawY + 1 and the others at drawY + 2, a one-pixel
                        // lift.
                        buttonState = 2;
                        if (menuRow == row) {
                           buttonState = 1;
                        }

                        // The more-games entry is drawn in red through the native drawString,
                        // centred by anchor 17, instead of through drawText.
                        if (entries[row].equals("更多游戏")) {
                           g.setColor(16711680);
                           g.drawString(entries[row], centerX, drawY + 2 - (2 - buttonState), 17);
                        } else {
                           drawText(g, centerX, drawY + 2 - (2 - buttonState), entries[row], 1, buttonState);
                        }
                     }

                     // After the loop drawX still holds the last row's left edge, so the cursor is
                     // placed 20 pixels left of the buttons and next to the highlighted row.
                     drawX -= 20;
                     drawY = centerY - 79 + menuRow * 22;
                     // The 19 by 15 clip plus the negative offset shows only one region of the
                     // cursorImage sheet; the clip is reset right after so later drawing is not
                     // cut off.
                     g.setClip(drawX, drawY, 19, 15);
                     g.drawImage(this.cursorImage, drawX - 120, drawY - 49, 20);
                     g.setClip(0, 0, screenWidth, screenHeight);
                     g.setColor(0, 0, 0);
                     // A black 20-pixel band at the bottom sits behind the soft-key labels.
                     g.fillRect(0, screenHeight - 20, screenWidth, 20);
                     drawSoftKeyLabel(g, 0, 0);
                     break;
                  case 1:
                  case 2:
                     // Two-button sub-menu shared by states 1 and 2; the label index is 6 +
                     // ((gameState - 1) << 1) + row, so state 1 uses labels 6 and 7 and state 2
                     // uses 8 and 9.
                     for (row = 0; row < 2; ++row) {
                        drawX = centerX - 58;
                        drawY = centerY - 40 + row * 22;
                        g.setColor(6, 0, 127);
                        g.drawRect(drawX, drawY, 115, 19);
                        g.setColor(83, 80, 127);
                        g.drawRect(drawX + 1, drawY + 1, 113, 17);
                        g.setColor(152, 168, 181);
                        g.fillRect(drawX + 2, drawY + 2, 112, 16);
                        buttonState = 2;
                        if (menuRow == row) {
                           buttonState = 1;
                        }

                        drawText(g, centerX, drawY + 2 - (2 - buttonState), this.labels[6 + (gameState - 1 << 1) + row], 1, buttonState);
                     }

                     drawX -= 20;
                     drawY = centerY - 39 + menuRow * 22;
                     g.setClip(drawX, drawY, 19, 15);
                     g.drawImage(this.cursorImage, drawX - 120, drawY - 49, 20);
                     g.setClip(0, 0, screenWidth, screenHeight);
                     g.setColor(0, 0, 0);
                     g.fillRect(0, screenHeight - 20, screenWidth, 20);
                     drawSoftKeyLabel(g, 0, 0);
                     drawSoftKeyLabel(g, 2, 1);
                     break;
                  default:
                     break;
               }

               // Runs for every gameState of mode 2, so the frame and scene are drawn over
               // whichever menu was drawn above.
               runNpcScript(g);
               g.setClip(0, 0, screenWidth, screenHeight);
               paintActors(g);
               drawSoftKeyLabel(g, 0, 0);
               break;
            case 3:
               switch (gameState) {
                  case 3:
                     // Live play: map tiles and cells are drawn first, then enemies move unless
                     // idleTimer is still counting down.
                     drawSwitchTiles(g);
                     drawCellItems(g);
                     if (idleTimer == 0) {
                        updateEnemies();
                     } else {
                        --idleTimer;
                     }

                     paintActors(g);
                     paintHud(g);
                     // Switches to dialog 99 with the cursor on the first option; the switch takes
                     // effect on the next frame because this frame keeps drawing.
                     if (effectPositions[2][0] > 0) {
                        dialogId = 99;
                        menuRow = 0;
                        gameState = 5;
                     }

                     updateClearedState();
                     // When bossState is 2 the map is reloaded through mode 3 and the frame ends
                     // here, skipping the exit checks and the bonus countdown.
                     if (bossState == 2) {
                        changeMode(this.graphics, 3);
                        return;
                     }

                     // Once allEnemiesDefeated is set, at most one exit action fires per frame,
                     // checked in this order: right exit, left exit, then actions 2 and 1 when the
                     // value is 2, and a plain update when it is 3.
                     if (allEnemiesDefeated > 0) {
                        // The right exit needs getActorFacing(0) to be 0, exitFlags[0] set and posX
                        // of at least bounds[0]; posX > bounds[0] - 1 is the same test as posX >=
                        // bounds[0].
                        if (getActorFacing(0) == 0 && exitFlags[0] != 0 && actors[0].posX > bounds[0] - 1) {
                           actionType = 4;
                           moveToNextRoom();
                        } else if (getActorFacing(0) == 1 && exitFlags[1] != 0 && actors[0].posX < bounds[1] + 1) {
                           // The left exit is blocked at one spot: map 2, cell 1, with actor 0 at
                           // x 11.
                           if (currentMap != 2 || cellIndex != 1 || actors[0].tileBase != 11) {
                              actionType = 8;
                              moveToNextRoom();
                           }
                        } else if (exitFlags[2] != 0 && allEnemiesDefeated == 2) {
                           actionType = 2;
                           moveToNextRoom();
                        } else if (exitFlags[3] != 0 && allEnemiesDefeated == 2) {
                           actionType = 1;
                           moveToNextRoom();
                        } else if (allEnemiesDefeated == 3) {
                           moveToNextRoom();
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

                     drawBonusTimer(g);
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
                           drawSoftKeyLabel(g, 0, 4);
                           drawSoftKeyLabel(g, 2, 5);
                        } else if (dialogId == 98) {
                           drawFrame(g, 40, 10, 0);
                           drawText(g, centerX, centerY - 7, this.labels[21], 1, 2);
                           drawSoftKeyLabel(g, 0, 2);
                        }
                     } else {
                        if (this.menuLabels == null) {
                           this.menuLabels = loadStrings("pus" + dialogId);
                        }

                        paintHud(g);
                        cursorRow = countLines(this.menuLabels[0], 110, 2);
                        drawFrame(g, 60, (cursorRow * 20 >> 1) + 5, 0);
                        drawWrappedText(g, centerX, centerY - (cursorRow * 20 >> 1) - 3, this.menuLabels[0], 110, 1, 2, 1);
                        drawSoftKeyLabel(g, 0, 2);
                     }
                     break;
                  case 6:
                     // The quest result text is loaded once: questType 0 uses the table for
                     // questIndex - 1, other types use the one for subQuestIndex.
                     if (this.menuLabels == null) {
                        if (questType == 0) {
                           this.menuLabels = loadStrings("quest" + (questIndex - 1));
                        } else {
                           this.menuLabels = loadStrings("subqe" + subQuestIndex);
                        }
                     }

                     paintHud(g);
                     paintQuestInfo(g);
                     drawSoftKeyLabel(g, 2, 1);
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
                        cursorRow = this.labels[getRoomValue(3, menuRow)].length() * 20 + 6;
                        g.fillRect(centerX - cursorRow / 2, centerY - 40 + menuRow * 20 - 2, cursorRow + 1, 20);

                        for (row = 0; row < 4; ++row) {
                           drawX = centerX - 40;
                           drawY = centerY - 43 + row * 20;
                           drawText(g, centerX, drawY, this.labels[getRoomValue(3, row)], 1, 1);
                        }
                     } else {
                        int rowCount;
                        int listShiftY;
                        // The length of the state 20 list depends on progress. It has four rows
                        // with no shift when no bonus is running, subQuestPhase is 0 to 2 and
                        // subQuestIndex is below 5, three rows shifted down 10 otherwise, and two
                        // rows shifted 15 while bonusCount is above zero.
                        if (bonusCount == 0) {
                           if (subQuestPhase >= 0 && subQuestPhase < 3 && subQuestIndex < 5) {
                              rowCount = 4;
                              listShiftY = 0;
                           } else {
                              rowCount = 3;
                              listShiftY = 10;
                           }
                        } else {
                           rowCount = 2;
                           listShiftY = 15;
                        }

                        cursorRow = this.labels[52 + menuRow].length() * 20 + 6;
                        g.fillRect(centerX - cursorRow / 2, centerY - 40 + menuRow * 20 - 2 + listShiftY, cursorRow + 1, 20);

                        for (row = 0; row < rowCount; ++row) {
                           drawX = centerX - 40;
                           drawY = centerY - 43 + row * 20 + listShiftY;
                           drawText(g, centerX, drawY, this.labels[52 + row], 1, 1);
                        }
                     }

                     drawSoftKeyLabel(g, 0, 0);
                     drawSoftKeyLabel(g, 2, 1);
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

                     paintPageCounter(g, actionIndex, 9);
                     drawSoftKeyLabel(g, 2, 1);
                     break;
                  case 10:
                     paintHud(g);
                     paintQuitPrompt(g);
                     break;
                  case 11:
                     paintHud(g);
                     // The state 11 pop-up keeps the scene moving underneath; its two buttons are
                     // 32 pixels apart, and the selected one is marked by a dark outline rather
                     // than a text style.
                     drawCellItems(g);
                     updateEnemies();
                     paintActors(g);
                     paintHud(g);
                     g.setColor(255, 219, 85);
                     g.fillRect(centerX - 45, centerY - 50 - 20, 90, 110);
                     g.setColor(255, 170, 0);
                     g.drawRect(centerX - 44, centerY - 49 - 20, 87, 107);
                     drawText(g, centerX, centerY - 42 - 20, this.labels[66], 1, 2);

                     for (row = 0; row < 2; ++row) {
                        drawX = centerX - 40;
                        drawY = centerY - 24 + (row << 5) - 20;
                        g.setColor(255, 170, 0);
                        g.fillRect(drawX + 2, drawY + 2, 76, 23);
                        buttonState = 2;
                        if (menuRow == row) {
                           g.setColor(222, 73, 0);
                           g.drawRect(drawX + 1, drawY + 1, 77, 24);
                        }

                        drawText(g, centerX, drawY + 2, this.labels[getRoomValue(4, row)], 1, buttonState);
                     }

                     // modeStep counts frames from 1 to 25 and then wraps, so playMusic(0) fires
                     // once on the fifth frame of each cycle unless something else resets modeStep.
                     ++modeStep;
                     if (modeStep == 5) {
                        playMusic(0);
                     }

                     if (modeStep == 25) {
                        modeStep = 0;
                     }

                     // Soft-key label for the first two rows, the quit prompt otherwise.
                     if (menuRow < 2) {
                        drawSoftKeyLabel(g, 0, 0);
                     } else {
                        paintQuitPrompt(g);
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

               paintPageCounter(g, actionIndex, 9);
               drawSoftKeyLabel(g, 2, 1);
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
                  this.menuLabels = loadStrings("gamestr" + pageIndex * 5);
               }

               cursorRow = countLines(this.menuLabels[0], 100, 2);
               drawWrappedText(g, centerX - 50, centerY - (cursorRow * 20 >> 1) - 3, this.menuLabels[0], 100, 4, 2, 1);
               drawSoftKeyLabel(g, 0, 4);
               drawSoftKeyLabel(g, 2, 5);
               break;
            }
            case 9: {
               g.drawImage(this.menuBackground, 40, 80, 0);
               drawText(g, centerX, centerY - 55 - 10, "<" + this.labels[3] + ">", 1, 1);
               drawText(g, centerX, centerY - 55 + 5, "[" + this.labels[7] + "]", 1, 2);
               // drawWrappedText returns the number of lines, so the score goes (lines - 1) × 12 +
               // 20 below the label; for two lines that is 32 pixels.
               int scoreOffset = (drawWrappedText(g, centerX, centerY - 30, this.labels[64], 140, 1, 1, 1) - 1) * 12 + 20;
               // goldHundreds is shown with "00" appended; zero is drawn as a single "0" so that
               // "000" never appears.
               if (goldHundreds > 0) {
                  drawText(g, centerX, centerY - 30 + scoreOffset, goldHundreds + "00", 1, 2);
               } else {
                  drawText(g, centerX, centerY - 30 + scoreOffset, "0", 1, 2);
               }

               scoreOffset += 25;
               // The high-score label starts 25 pixels below the score, and its own wrapped height
               // pushes the value further down.
               int highScoreOffset = scoreOffset + ((drawWrappedText(g, centerX, centerY - 30 + scoreOffset, this.labels[32], 140, 1, 1, 1) - 1) * 12 + 20);
               if (highScore > 0) {
                  drawText(g, centerX, centerY - 30 + highScoreOffset, highScore + "00", 1, 2);
               } else {
                  drawText(g, centerX, centerY - 30 + highScoreOffset, "0", 1, 2);
               }

               drawSoftKeyLabel(g, 2, 1);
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
               drawSoftKeyLabel(g, 2, 1);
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
               drawY = centerY + 28 - 13;
               g.setClip(drawX, drawY, 18, 14);
               g.drawImage(this.arrowImage, drawX - 8, drawY, 20);
               drawSoftKeyLabel(g, 0, 2);
               drawSoftKeyLabel(g, 2, 1);
               break;
            case 13:
               drawBonusTimer(g);
               drawFrame(g, 52, 48, 0);
               drawX = centerX - 10 - 8;
               drawY = centerY - 25 - 13;
               g.setClip(drawX, drawY, 18, 14);
               g.drawImage(this.arrowImage, drawX - 8, drawY, 20);
               g.setClip(0, 0, screenWidth, screenHeight);
               // Result panel: the kill count next to the arrow, then the score and high-score
               // labels.
               drawText(g, centerX + 5, centerY - 35, ":" + bonusKills, 4, 2);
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

               drawSoftKeyLabel(g, 0, 2);
               break;
            case 14:
               if (this.menuLabels == null) {
                  // The intro text table for the current step is loaded once; a finished scene
                  // sets menuLabels to null so the next step loads its own.
                  this.menuLabels = loadStrings("ops" + introStep);
               }

               // modeStep rises by one each frame and is subtracted from the text y, so the text
               // scrolls up one pixel per frame; areaIndex adds up the wrapped lines so each entry
               // starts below the last.
               ++modeStep;
               areaIndex = 0;

               for (lineIndex = 0; lineIndex < this.menuLabels.length; ++lineIndex) {
                  areaIndex += drawWrappedText(g, introTextX, screenHeight - 8 * scale - modeStep + areaIndex * 20, this.menuLabels[lineIndex], 240, 4, 1, 0);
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
                     g.drawImage(Image.createImage("/jola/npc[" + animFrame + "].png"), centerX - 20 + (animFrame << 1), baseY + 57, 33);
                     drawImageFull(g, centerX + 17, baseY + 57 - 20, this.headImages[0]);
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
                     if (introDrawPending) {
                        this.graphics.setClip(0, 0, screenWidth, screenHeight);
                        this.bigImageA = Image.createImage("/t/effect[43].png");
                        drawImageFull(this.graphics, centerX - 120, baseY + 15, this.bigImageA);
                        drawImageFull(this.graphics, centerX, baseY + 15, this.bigImageA);
                        this.bigImageA = null;
                        introDrawPending = false;
                        System.gc();
                     } else {
                        if (++timer == 2) {
                           setState(0, 2, 0);
                        } else if (timer == 5) {
                           setState(0, 6, 0);
                        } else if (timer == 7) {
                           setState(0, 47, 1);
                        }

                        paintActors(g);
                     }
                     break;
                  case 10:
                     if (introDrawPending) {
                        // Step 10 draws the cut image once, then redraws only the top half of
                        // offscreenImage by clipping to centerY.
                        this.graphics.drawImage(Image.createImage("/t/cut[0].png"), centerX, baseY + 15 + 41, 33);
                        introDrawPending = false;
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
               drawText(g, 3, screenHeight - 23, this.labels[11] + ":" + this.labels[13], 4, 1);
               // A scene ends when the scroll passes areaIndex × 20 + screenHeight / 2 - 10 ×
               // scale + 25. For five lines on a 320-pixel screen with scale 1 that is 100 + 160 -
               // 10 + 25 = 275 frames.
               if (modeStep > areaIndex * 20 + screenHeight / 2 - 10 * scale + 25) {
                  modeStep = 0;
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
                     menuRow = 0;
                     changeMode(this.graphics, 2);
                  } else {
                     // Steps 6 to 10 advance within mode 14. Reaching 9 places actor 0 for the
                     // scripted scene, and moving past 10 clears the intro images and goes to mode
                     // 15.
                     ++introStep;
                     introDrawPending = true;
                     if (introStep == 9) {
                        this.graphics.setClip(0, 0, screenWidth, screenHeight);
                        resetUnit(0, 1, centerX - 60, baseY + 50, 0, 1000, 1, 1, 0);
                        // actor 0 keeps this y as anchorY, matching the place where resetUnit put
                        // it.
                        roomFloorY = baseY + 50;
                        actors[0].groundY = roomFloorY;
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
               actors[0].facing = 0;
               actors[0].posX = centerX - 40;
               // With bossIndex of 7 or more, actor 1 stays visible except on late pages of
               // entries 12 and 18. Lower values draw an NPC image from bossIndex × 2 instead,
               // except on late pages of entries 17 and 18.
               if (bossIndex >= 7) {
                  actors[1].active = 1;
                  switch (entryIndex) {
                     case 12:
                        if (modeStep >= 3) {
                           actors[1].active = 0;
                        }
                        break;
                     case 18:
                        if (modeStep >= 5) {
                           actors[1].active = 0;
                        }
                        break;
                     default:
                        break;
                  }
               } else if (bossIndex >= 0) {
                  if ((entryIndex != 17 || modeStep < 7) && (entryIndex != 18 || modeStep < 5)) {
                     g.drawImage(Image.createImage("/jola/npc[" + (bossIndex << 1) + "].png"), centerX + 40, actors[0].posY - 9, 33);
                     System.gc();
                  } else {
                     actors[1].active = 0;
                  }
               }

               // byteAt returns 33 when the conversation for this entry and page is over;
               // otherwise 0 or 1 picks the side of the speech bubble.
               baseY = byteAt(TileData.storyBubbleSides[entryIndex], modeStep);
               if (baseY == 33) {
                  stopAudio();
                  if (entryIndex == 0) {
                     playMusic(26);
                  }

                  // Ending an entry advances entryIndex. When it reaches the threshold for the
                  // current quest, mode 14 follows quest 7 and mode 15 follows any other quest,
                  // and the frame ends.
                  ++entryIndex;
                  if (bossState == 2) {
                     bossState = 3;
                  }

                  if (TileData.questLastEntries[questIndex - 1] == entryIndex) {
                     if (questIndex == 7) {
                        changeMode(this.graphics, 14);
                     } else {
                        changeMode(this.graphics, 15);
                     }

                     return;
                  }

                  // Entering the first entry after the previous quest's threshold also triggers
                  // playMusic(26).
                  if (questIndex > 1 && TileData.questLastEntries[questIndex - 2] + 1 == entryIndex) {
                     playMusic(26);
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

               // The bubble is 90 wide and sits 37 × scale above actor 0; modeStep is passed as the
               // page and 0 as the dialog kind.
               drawDialog(g, attackReach, actors[0].posY - 37 * scale, 90, modeStep, 0);
               paintActors(g);
               g.setClip(0, 0, screenWidth, screenHeight);
               drawSoftKeyLabel(g, 0, 2);
               break;
            case 17:
               g.setColor(0);
               g.fillRect(0, 0, screenWidth, (centerY << 1) / 8);
               g.fillRect(0, screenHeight - 45, screenWidth, 46);
               actors[0].facing = 0;
               actors[0].posX = centerX - 40;
               if (bossIndex >= 0) {
                  g.drawImage(Image.createImage("/jola/npc[" + (bossIndex << 1) + "].png"), centerX + 40, actors[0].posY - 9, 33);
               }

               // Pattern index is subQuestIndex × 2 + subQuestPhase / 2, so subQuestPhase values 0
               // and 1 share one pattern and 2 uses the next; subQuestIndex 1 with subQuestPhase 2
               // gives index 3.
               baseY = byteAt(TileData.sideBubbleSides[(subQuestIndex << 1) + subQuestPhase / 2], modeStep);
               if (baseY == 33) {
                  stopAudio();
                  // When subQuestPhase reaches 3 it jumps to 4 and clears questType; dialog
                  // subQuestIndex × 2 + 1 then opens. subQuestPhase is left at 5 unless a further
                  // subQuestIndex remains below questIndex - 1, which restarts it at 0.
                  ++subQuestPhase;
                  if (subQuestPhase == 3) {
                     subQuestPhase = 4;
                     questType = 0;
                  }

                  changeMode(this.graphics, 3);
                  if (subQuestPhase == 4) {
                     dialogId = (subQuestIndex << 1) + 1;
                     gameState = 5;
                     subQuestPhase = 5;
                     if (subQuestIndex < questIndex - 1) {
                        subQuestPhase = 0;
                        ++subQuestIndex;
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

               drawDialog(g, attackReach, actors[0].posY - 37 * scale, 90, modeStep, 1);
               paintActors(g);
               drawSoftKeyLabel(g, 0, 2);
               break;
            case 18:
               g.setColor(0);
               g.fillRect(0, 0, screenWidth, (centerY << 1) / 8);
               g.fillRect(0, screenHeight - 45, screenWidth, 46);
               actors[0].facing = 0;
               actors[0].posX = centerX - 40;
               g.drawImage(Image.createImage("/jola/npc[4].png"), centerX + 40, actors[0].posY - 9, 33);
               System.gc();
               // Shop: modeStep 0 to 3 are the shopkeeper's dialog pages, and page 0 has two soft
               // keys; 4 shows the item grid and 5 the purchase confirmation over it.
               switch (modeStep) {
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

                     drawDialog(g, attackReach, actors[0].posY - 37 * scale, 90, modeStep, 2);
                     paintActors(g);
                     if (modeStep == 0) {
                        drawSoftKeyLabel(g, 0, 4);
                        drawSoftKeyLabel(g, 2, 5);
                     } else {
                        drawSoftKeyLabel(g, 0, 2);
                     }
                     break;
                  case 4:
                  case 5:
                     drawScoreDigits(g, screenWidth - 3, 6, money);
                     paintActors(g);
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
                     drawText(g, centerX - 33, centerY + 42, this.labels[42] + "$" + TileBase.tableData[48 + timer] / 100 + "." + TileBase.tableData[48 + timer] % 100 / 10 + "0", 4, 2);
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
                        drawTinyDigit(g, centerX + TileBase.tableData[36 + row] - 2, centerY + TileBase.tableData[42 + row] + 1, itemCounts[row]);
                     }

                     // Step 5 overlays the purchase question and two soft keys, and the text is
                     // lifted by the height of the wrapped name.
                     if (modeStep == 5) {
                        drawFrame(g, 50, 15, 0);
                        g.setColor(255, 255, 255);
                        g.drawString("确定购买?", centerX - 45, centerY - 8 - cursorRow * 20, 20);
                        drawSoftKeyLabel(g, 0, 4);
                        drawSoftKeyLabel(g, 2, 5);
                     } else {
                        drawSoftKeyLabel(g, 0, 0);
                        drawSoftKeyLabel(g, 2, 1);
                     }
                     break;
                  default:
                     break;
               }
               break;
            case 19:
               // Pages 0 and 1 put the bubble on the right and page 2 on the left. The text page
               // is modeStep + 4, or always 7 when healerEventLatch is 1.
               if (modeStep < 3) {
                  g.setColor(0);
                  g.fillRect(0, 0, screenWidth, (centerY << 1) / 8);
                  g.fillRect(0, screenHeight - 45, screenWidth, 46);
                  actors[0].facing = 0;
                  actors[0].posX = centerX - 40;
                  g.drawImage(Image.createImage("/jola/npc[8].png"), centerX + 40, actors[0].posY - 9, 33);
                  System.gc();
                  if (modeStep < 2) {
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

                  if (this.healerEventLatch == 1) {
                     drawDialog(g, attackReach, actors[0].posY - 37 * scale, 90, 7, 2);
                  } else {
                     drawDialog(g, attackReach, actors[0].posY - 37 * scale, 90, modeStep + 4, 2);
                  }

                  paintActors(g);
                  break;
               }

               g.setColor(0);
               g.fillRect(0, 0, screenWidth, (centerY << 1) / 8);
               g.fillRect(0, screenHeight - 45, screenWidth, 46);
               g.drawImage(Image.createImage("/jola/npc[8].png"), centerX + 40, actors[0].posY - 9, 33);
               System.gc();
               paintActors(g);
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
               drawY = centerY + getRoomValue(6, currentMap - 1) - 28 - 15;
               g.setClip(drawX, drawY, 19, 22);
               g.drawImage(this.cursorImage, drawX - 120, drawY - 27, 20);
               // While a bonus is running, the header and arrows move 190 pixels down.
               tempIndex = 0;
               if (bonusCount > 0) {
                  tempIndex = 190;
               }

               drawImageRegion(g, centerX - 64, centerY - 133 + tempIndex, this.cursorImage, 0, 7, 9, 170, 34);
               drawImageRegion(g, centerX + 64, centerY - 133 + tempIndex, this.cursorImage, 1, 7, 9, 170, 34);
               g.setClip(0, 0, screenWidth, screenHeight);
               if (screenWidth >= 160 && screenWidth != 212 && screenHeight != 160) {
                  baseY = 0;
               } else {
                  baseY = -7;
               }

               cursorRow = countLines(this.mapNames[currentMap - 1], 150, 1);
               drawWrappedText(g, centerX, centerY - 130 - (cursorRow * 20 >> 1) + tempIndex, this.mapNames[currentMap - 1], 150, 1, 1, 1);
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
                  drawBonusTimer(g);
               }

               // States 7 to 10 draw their overlay over the map screen and end the case, so the
               // blinking prompt is drawn only in other states.
               if (gameState == 7) {
                  g.setColor(0);
                  g.fillRect(0, centerY - 45, screenWidth, 104);
                  g.setColor(255, 195, 0);
                  // This list uses 15 pixels per character for the highlight width, where
                  // gameState 7 in mode 3 uses 20.
                  cursorRow = this.labels[getRoomValue(3, menuRow)].length() * 15 + 6;
                  g.fillRect(centerX - cursorRow / 2, centerY - 40 + menuRow * 20 - 2, cursorRow + 1, 20);

                  for (row = 0; row < 4; ++row) {
                     drawX = centerX - 40;
                     drawY = centerY - 43 + row * 20;
                     drawText(g, centerX, drawY, this.labels[getRoomValue(3, row)], 1, 1);
                  }

                  drawSoftKeyLabel(g, 0, 0);
                  drawSoftKeyLabel(g, 2, 1);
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

                  paintPageCounter(g, actionIndex, 9);
                  drawSoftKeyLabel(g, 2, 1);
                  break;
               }

               if (gameState == 10) {
                  paintQuitPrompt(g);
                  break;
               }

               // blinkCounter toggles between 0 and 1, so the prompt shows on every other frame.
               if (blinkCounter % 2 == 0) {
                  drawText(g, centerX, centerY + 113 - 15, "5:" + this.labels[12], 1, 1);
               }

               blinkCounter = (blinkCounter + 1) % 2;
               drawSoftKeyLabel(g, 0, 3);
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
               drawSoftKeyLabel(g, 2, 1);
               if (drawX >= 650) {
                  drawX = 0;
               }
               break;
            case 24:
               if (modeStep == 0) {
                  // Step 0 loads three shared sheets. Steps 1 to 3 load four enemyHeadImages each,
                  // step 1 loading 0 to 3 and step 3 loading 8 to 11, with two-digit file numbers
                  // built from row / 10 and row % 10.
                  this.cursorImage = Image.createImage("/t/t04.png");
                  this.hudImage = Image.createImage("/t/t03.png");
                  this.arrowImage = Image.createImage("/t/t05.png");
               } else if (modeStep <= 3) {
                  for (row = (modeStep << 2) - 4; row < modeStep << 2; ++row) {
                     this.enemyHeadImages[row] = Image.createImage("/t/he" + row / 10 + row % 10 + ".png");
                  }
               }

               System.gc();
               ++modeStep;
               if (modeStep == 5) {
                  modeStep = 0;
                  changeMode(this.graphics, 99);
               }
               break;
            case 77:
               g.setColor(0);
               g.fillRect(0, 0, screenWidth, screenHeight);
               // modeStep marks whether the label tables are loaded, so they are read only on the
               // first frame of this mode.
               if (modeStep == 0) {
                  this.labels = loadStrings("menuname");
                  this.mapNames = loadStrings("gamestr4");
                  modeStep = 1;
               }

               if (this.introAnimation != null) {
                  this.introAnimation.render(g);
                  // getResult stays -1 until a choice is made. Both choices store their value in
                  // musicOption through drawX, and choice 1 also triggers playMusic(21); the
                  // introAnimation is then released and mode 1 follows.
                  if (this.introAnimation.getResult() != -1) {
                     if (this.introAnimation.getResult() == 0) {
                        drawX = 0;
                        modeStep = 0;
                        musicOption = drawX;
                     } else if (this.introAnimation.getResult() == 1) {
                        drawX = 1;
                        modeStep = 0;
                        musicOption = drawX;
                        playMusic(21);
                     }

                     this.introAnimation.release();
                     this.introAnimation = null;
                     changeMode(this.graphics, 1);
                  }
               }
               break;
            case 88:
               g.setColor(0);
               g.fillRect(0, 0, screenWidth, screenHeight);
               drawSoftKeyLabel(g, 0, 0);
               if (modeStep == 0) {
                  // modeStep works as a phase flag: 0 loads the option table, 1 waits, and 2, set
                  // outside paint, saves the configuration and moves to mode 77.
                  this.menuLabels = loadStrings("option");
                  drawX = 0;
                  modeStep = 1;
               }

               drawText(g, centerX, centerY - 60, this.menuLabels[6], 1, 1);

               for (row = 7; row <= 12; ++row) {
                  drawText(g, centerX, centerY - 40 + (row - 7) * 20, this.menuLabels[row], 1, 1);
               }

               g.setColor(16777215);
               // drawX selects the outlined option.
               g.drawRect(centerX - 40, centerY - 40 + drawX * 14, 79, 13);
               if (modeStep == 2) {
                  modeStep = 0;
                  drawX = 1;
                  saveConfig();
                  changeMode(this.graphics, 77);
               }
               break;
            case 99:
               // Pause of ten frames before mode 100; modeStep is cleared after changeMode returns.
               ++modeStep;
               if (modeStep == 10) {
                  changeMode(this.graphics, 100);
                  modeStep = 0;
               }
               break;
            case 100:
               // modeStep 0 loads numImage. Steps 1 and 2 fill effectImages six at a time. Steps 3
               // to 6 fill iconImages four at a time from (modeStep - 2) × 4 - 4, so step 3 loads 0
               // to 3 and step 6 loads 12 to 15.
               if (modeStep == 0) {
                  this.numImage = Image.createImage("/title2/numT.png");
               } else if (modeStep <= 2) {
                  for (row = modeStep * 6 - 6; row < modeStep * 6; ++row) {
                     this.effectImages[row] = Image.createImage("/jola/effect[" + row + "].png");
                  }
               } else if (modeStep <= 6) {
                  for (row = (modeStep - 2 << 2) - 4; row < modeStep - 2 << 2; ++row) {
                     this.iconImages[row] = Image.createImage("/jola/item2[" + row + "].png");
                  }
               }

               ++modeStep;
               // After seven steps gameMode is set to 77 directly, not through changeMode, with
               // modeStep cleared so mode 77 loads its tables on its first frame.
               if (modeStep == 7) {
                  this.deferSwitch = false;
                  if (languageIndex >= 0) {
                     modeStep = 0;
                     drawX = 1;
                     gameMode = 77;
                  } else {
                     modeStep = 0;

                     for (int index = 0; index < languageCodes.length; ++index) {
                        if (((String)null).equals(languageCodes[index])) {
                           languageIndex = index;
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
               actors[0].facing = 0;
               actors[0].posX = centerX - 40;
               g.drawImage(Image.createImage("/jola/npc[4].png"), centerX + 40, actors[0].posY - 9, 33);
               switch (modeStep) {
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

                     drawDialog(g, attackReach - 8, actors[0].posY - (37 * scale << 1), 90, modeStep, 2);
                     paintActors(g);
                     if (modeStep == 0) {
                        drawSoftKeyLabel(g, 0, 4);
                        drawSoftKeyLabel(g, 2, 5);
                     } else {
                        drawSoftKeyLabel(g, 0, 2);
                     }
                     break;
                  case 4:
                  case 5:
                     drawScoreDigits(g, screenWidth - 3, 6, money);
                     paintActors(g);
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
                     drawText(g, centerX - 33, centerY + 42, this.labels[42] + "$" + TileBase.tableData[48 + timer] / 100 + "." + TileBase.tableData[48 + timer] % 100 / 10 + "0", 4, 2);
                     ++blinkCounter;
                     if (blinkCounter % 2 == 0) {
                        g.setColor(16777215);
                     } else {
                        g.setColor(65535);
                     }

                     g.drawRect(centerX + TileBase.tableData[36 + timer], centerY + TileBase.tableData[42 + timer], 18, 15);

                     for (row = 0; row < 6; ++row) {
                        drawTinyDigit(g, centerX + TileBase.tableData[36 + row] - 2, centerY + TileBase.tableData[42 + row] + 1, itemCounts[row]);
                     }

                     if (modeStep == 5) {
                        drawFrame(g, 50, 15, 0);
                        g.setColor(255, 255, 255);
                        g.drawString("确定购买?", centerX - 45, centerY - 8 - cursorRow * 20, 20);
                        drawSoftKeyLabel(g, 0, 4);
                        drawSoftKeyLabel(g, 2, 5);
                     } else {
                        drawSoftKeyLabel(g, 0, 0);
                        drawSoftKeyLabel(g, 2, 1);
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
                     if (this.pendingMode == 2) {
                        this.loadSequence = TileBase.loadListMenu;
                     } else if (this.pendingMode == 3) {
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
                  if (this.loadStep < this.loadSequence.length) {
                     short spriteId = this.loadSequence[this.loadStep];
                     this.sprites[spriteId] = loadSprite(spriteId);
                     System.gc();
                  }

                  if (firstLoad) {
                     // Step 0 copies the actorSprites[49] reference into the listed slots. Steps 1
                     // to 12 then load any still-null slot in a ten-slot block, step 1 covering 0
                     // to 9 and step 12 covering 110 to 119.
                     if (this.loadStep == 0) {
                        byte[] sharedIds = new byte[]{50, 51, 55, 56, 57, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 82, 83, 84, 85, 86, 88, 115, 116, 117};

                        for (row = 0; row < sharedIds.length; ++row) {
                           this.actorSprites[sharedIds[row]] = this.actorSprites[49];
                        }

                        System.gc();
                     } else if (this.loadStep < 13) {
                        for (row = (this.loadStep - 1) * 10; row < (this.loadStep - 1) * 10 + 10; ++row) {
                           if (this.actorSprites[row] == null) {
                              this.actorSprites[row] = Image.createImage("/jola/chr[" + row + "].png");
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
               ++this.loadStep;
               int totalSteps;
               if (firstLoad) {
                  totalSteps = 40;
               } else {
                  totalSteps = this.loadSequence.length;
               }

               // Once every step is done, firstLoad is cleared, the step and list are reset for
               // the next load, and the target mode in pendingMode takes over.
               if (this.loadStep >= totalSteps) {
                  firstLoad = false;
                  this.loadStep = 0;
                  this.loadSequence = null;
                  gameMode = this.pendingMode;
                  changeMode(this.graphics, gameMode);
                  break;
               }

               g.drawImage(this.loadingFrameLeft, 12, 240, 0);
               g.setColor(15310128);
               // The bar is 200 × step / total + 10 wide, so step 20 of 40 gives 110 pixels; the
               // right end cap follows 10 pixels past the bar's end.
               g.fillRect(18, 243, 200 * this.loadStep / totalSteps + 10, 7);
               g.drawImage(this.loadingFrameRight, 200 * this.loadStep / totalSteps + 20, 240, 0);
               // The background image is skipped on every step where step % 5 is 1, which makes it
               // flicker as loading goes on.
               if (this.loadStep % 5 != 1) {
                  g.drawImage(this.loadingBackground, 90, 200, 0);
               }
               break;
            }
            default:
               break;
         }

         // bonus countdown while playing; on expiry the high score is saved
         if (gameMode != 800 && bonusCount > 0 && (gameMode == 22 || gameMode == 3) && gameState == 3 && ++bonusFrameCounter >= 10) {
            bonusFrameCounter = 0;
            --bonusCount;
            // The frame ends here until the countdown reaches zero.
            if (bonusCount != 0) {
               return;
            }

            // A score above the best one is made the new high score and saved through
            // saveGameState and saveConfig. Either way, the results screen in mode 13 follows.
            if (goldHundreds > highScore) {
               loadGame();

               row = 31;

               highScore = goldHundreds;
               saveGameState();
               saveConfig();
            }

            changeMode(this.graphics, 13);
         }
      } catch (Exception ignored) {
      }

   }

/*
 * Handles every key press for a full-screen game canvas by switching first on the static gameMode
 * and then, in modes 2, 3 and 22, on gameState. Most branches only move shared static cursors
 * (menuRow, timer, modeStep, cellIndex) or switch screens through changeMode. In active play,
 * recent presses are packed into comboKeys, and later tests on that value or on the counters array
 * pick special player states through setState. All of these statics are shared with the rest of the
 * class, so any value left here stays in effect after the key handler returns.
 */

	// ========================================
	// Key pressed handler
	// ========================================

	public final void keyPressed(int key) {

		// No key is handled at all while getActorState(0) returns 31, 32, 33, 14 or 50.
		if(getActorState(0)!=31&&getActorState(0)!=32&&getActorState(0)!=33&&getActorState(0)!=14&&getActorState(0)!=50){
			
		
		switch (gameMode) {

			case 1:
				// 53 is the MIDP keypad 5 code; in mode 1 it stops audio and opens the main menu.
				if (key == 53) {
					stopAudio();
					deferSwitch = true;
					changeMode(graphics, 2);
				}
				break;

			case 2:
				if (gameState == 0) {
					// Menu selection
					if (key == keyUp || key == 50) {
						// The post-decrement compares the old value, so Up from row 0 wraps to row
						// 6; the main menu has rows 0 to 6.
						if (menuRow-- == 0) {
							menuRow = 6;
							flashCounter = 0;
						}
					} else if (key == keyDown || key == 56) {
						// Down from row 6 wraps back to row 0 in the same way.
						if (menuRow++ == 6) {
							menuRow = 0;
							flashCounter = 0;
						}
					} else if (key == keySoftLeft || key == keyFire || key == 53) {
						actionIndex = 0;
						// The confirmed row picks the action: 0 opens the start sub-menu, 1 hands
						// a URL to the platform and exits, and 2 to 6 open other screens.
						switch (menuRow) {
							case 0:
								menuRow = 0;
								gameState = 1;
								break;
							case 1:
								// platformRequest asks the device to open the address and
								// notifyDestroyed then ends the MIDlet; if either throws,
								// keyPressed returns without exiting.
								try {
									midlet.platformRequest("http://wap.portal.example/gamecms/go/jpgd?cpId=CP_ID&contentID=CONTENT_ID");
									midlet.notifyDestroyed();
								}
								catch (Exception e) {
									e.printStackTrace();
									return;
								}
								break;
							case 2:
								loadConfig();
								changeMode(graphics, 6);
								break;
							case 3:
								changeMode(graphics, 5);
								break;
							case 4:
								changeMode(graphics, 9);
								break;
							case 5:
								drawX = 0;
								changeMode(graphics, 23);
								break;
							case 6:
								changeMode(graphics, 8);
								break;
						}
					}
				} else { // Sub-menu handling
					// Both sub-menus have two rows, so any vertical key simply toggles between 0
					// and 1.
					if (key == keyUp || key == 50 || key == keyDown || key == 56) {
						if (menuRow == 0) {
							menuRow = 1;
						} else {
							menuRow = 0;
						}
					} else if (key == keySoftLeft || key == keyFire || key == 53) {
						if (gameState == 1) {
							// With questIndex 0, row 0 plays the mode 14 sequence from step 6;
							// otherwise it opens gameState 2 with row 1 preselected.
							if (menuRow == 0) {
								if (questIndex == 0) {
									playMusic(22);
									actors[1].active = 0;
									introStep = 6;
									changeMode(graphics, 14);
								} else {
									menuRow = 0;
									gameState = 2;
									menuRow = 1;
								}
							} else if (bonus == 0) {
								changeMode(graphics, 11);
							} else {
								changeMode(graphics, 12);
							}
						} else if (menuRow == 1) {
							// Row 1 of gameState 2 resets unit 0, then loads the saved game and
							// config before it enters play mode 3.
							resetUnit(0, 1, 0, 0, 0, 1000, 0, 0, 0);
							loadGame();
							loadConfig();
							deferSwitch = true;
							changeMode(graphics, 3);
						} else {
							changeMode(graphics, 7);
						}
					} else if (key == keyBack || key == -11) {
						menuRow = 0;
						gameState -= 1;
					}
				}
				break;

			case 3:
				if (gameState == 3) {
					// Game control
					// Move combo input
					int comboInput = 0;
					// Once comboKeyCount reaches 10 the buffer is cleared on every press, so only the
					// newest input survives the shift below.
					if (++comboKeyCount >= 10) {
						comboKeys = 0;
					}

					if (key == 53 || key == keySoftLeft || key == keyFire) {
						// Fire adds 53 unless the last three inputs were already 53, 53, 53; in
						// that case the buffer is cleared and a fourth press does not extend the
						// run.
						if ((comboKeys & 0xFFFFFF) != 0x353535) {
							comboInput = 53;
						} else {
							comboKeys = 0;
						}
					} else if (key == 55 || key == 57) {
						comboInput = 55;
					} else if (key == 50 || key == keyUp) {
						comboInput = 50;
					} else if (key == 52 || key == keyLeft) {
						// Left is recorded only while the player's facing is 1 and right only
						// while it is 0; a press the other way clears the buffer.
						if (getActorFacing(0) != 1) {
							comboKeys = 0;
						} else {
							comboInput = 52;
						}
					} else if (key == 54 || key == keyRight) {
						if (getActorFacing(0) == 0) {
							comboInput = 54;
						} else {
							comboKeys = 0;
						}
					}

					// The & -256 keeps all bytes but the low one, which receives the new code.
					// Example: inputs 53, 53, 50 leave 0x353532 in the low three bytes. A key that
					// matches no branch pushes 0.
					comboKeys = comboInput | (comboKeys << 8 & -256);

					// Player actions
					if (key == 49) {
						if (getActorState(0) == 6) {
							if (getActorFrame(0) == 3 || getActorFrame(0) == 4) {
								setState(0, 17, 1);
							}
						} else {
							if (getActorState(0) == 0 || getActorState(0) == 9 || getActorState(0) == 24 || getActorState(0) == 26) {
								setState(0, 1, 0);
							}
							setState(0, 6, 0);
						}
						setFacing(0, 1);
					} else if (key == 51) {
						if (getActorState(0) == 6) {
							if (getActorFrame(0) == 3 || getActorFrame(0) == 4) {
								setState(0, 17, 1);
							}
						} else {
							if (getActorState(0) == 0 || getActorState(0) == 9 || getActorState(0) == 24 || getActorState(0) == 26) {
								setState(0, 1, 0);
							}
							setState(0, 6, 0);
						}
						setFacing(0, 0);
					} else {
						// Direction keys
						if (key == keyUp || key == 50) {
							// With difficulty 1 the direction keys skip the state logic and pass a
							// single bit (up 2, down 1, right 4, left 8) to moveToNextRoom.
							if (difficulty == 1) {
								actionType = 2;
								moveToNextRoom();
								return;
							}

							// Inputs 53, 53, 50, or fire combo step 2 or 3, turn Up into state 41.
							if ((comboKeys & 0xFFFFFF) == 0x353532 || counters[5] == 2 || counters[5] == 3) {
								setState(0, 41, 0);
								return;
							}

							if ((comboKeys & 0xFFFFFF) == 0x373732 || counters[7] == 2) {
								setState(0, 40, 0);
								return;
							}

							// Tile value 50 starts state 18; in area 11 this also needs
							// allEnemiesDefeated to be 1.
							if (actors[0].tileBase == 0 && cellTiles[actors[0].tileIndex] == 50 ||
									actors[0].tileBase == 11 && cellTiles[actors[0].tileIndex] == 50 && allEnemiesDefeated == 1) {
								setState(0, 18, 0);
								// Rounds posX down to a cell boundary, then adds 8*scale. Example:
								// cellWidth 16, scale 1, posX 37 gives 32 + 8 = 40.
								actors[0].posX = actors[0].posX / cellWidth * cellWidth + 8 * scale;
								return;
							}

							if (getActorState(0) == 15 || getActorState(0) == 9) {
								setState(0, 0, 0);
								return;
							}

							setState(0, 6, 0);
						} else if (key == keyDown || key == 56) {
							if (difficulty == 1) {
								actionType = 1;
								moveToNextRoom();
								return;
							}

							// Down checks special tiles only when the current tile has a nonzero
							// value in either array; otherwise it goes straight to state 9.
							if (cellItems[actors[0].tileIndex] != 0 || cellTiles[actors[0].tileIndex] != 0) {
								if (allEnemiesDefeated == 1) {
									if (cellTiles[actors[0].tileIndex] == 10) {
										setState(0, 51, 0);
										actors[0].posX = actors[0].posX / cellWidth * cellWidth + 8 * scale;
										return;
									}

									if (cellTiles[actors[0].tileIndex] == 11 && switchOn == 1) {
										setState(0, 52, 0);
										actors[0].posX = actors[0].posX / cellWidth * cellWidth + 8 * scale;
										return;
									}
								}

								// Tile value 51 in area 11 always starts state 43; in area 0 it
								// needs allEnemiesDefeated, and any other positive cellItems
								// value other than 27 starts state 44.
								if (actors[0].tileBase != 11 || cellTiles[actors[0].tileIndex] != 51) {
									if (actors[0].tileBase == 0 && cellTiles[actors[0].tileIndex] == 51 && allEnemiesDefeated == 1) {
										setState(0, 43, 0);
										actors[0].posX = actors[0].posX / cellWidth * cellWidth + 8 * scale;
										return;
									}

									if (cellItems[actors[0].tileIndex] > 0 && cellItems[actors[0].tileIndex] != 27) {
										setState(0, 44, 0);
										return;
									}
								} else {
									setState(0, 43, 0);
									actors[0].posX = actors[0].posX / cellWidth * cellWidth + 8 * scale;
									return;
								}
							}

							setState(0, 9, 0);
						} else if (key == keyRight || key == 54) {
							if (difficulty == 1) {
								actionType = 4;
								moveToNextRoom();
								return;
							}

							// 0x35353536 is the inputs 53, 53, 53, 54 packed into all four bytes,
							// so this test needs exactly that four-press sequence.
							if (comboKeys == 0x35353536 || counters[5] == 3 && getActorFacing(0) == 0) {
								setState(0, 49, 0);
								return;
							}

							if (counters[7] >= 2 && getActorFacing(0) == 1) {
								setState(0, 39, 0);
								return;
							}

							// The first right press sets counters[0] to 5; a second one while it is
							// still nonzero sets counters[3], which turns state 1 into state 2
							// while facing 0.
							if (counters[0] == 0) {
								counters[0] = 5;
							} else {
								counters[3] = 1;
							}

							if (actors[0].facing == 0) {
								if (counters[3] == 1) {
									setState(0, 2, 0);
								} else {
									setState(0, 1, 0);
								}
							} else {
								// Pressing right while facing the other way clears the left-side
								// counters so a pending left double-tap is dropped.
								setState(0, 1, 0);
								counters[2] = 0;
								counters[1] = 0;
							}

							// A nonzero locked keeps the current facing.
							if (actors[0].locked != 0) {
								return;
							}

							setFacing(0, 0);
						} else if (key == keyLeft || key == 52) {
							if (difficulty == 1) {
								actionType = 8;
								moveToNextRoom();
								return;
							}

							if (comboKeys == 0x35353534 || counters[5] == 3 && getActorFacing(0) == 1) {
								setState(0, 49, 0);
								return;
							}

							if (counters[7] >= 2 && getActorFacing(0) == 0) {
								setState(0, 39, 0);
								return;
							}

							// Mirror of the right logic, using counters 1 and 2 and facing 1.
							if (counters[1] == 0) {
								counters[1] = 5;
							} else {
								counters[2] = 1;
							}

							if (actors[0].facing == 1) {
								if (counters[2] == 1) {
									setState(0, 2, 0);
								} else {
									setState(0, 1, 0);
								}
							} else {
								setState(0, 1, 0);
								counters[3] = 0;
								counters[0] = 0;
							}

							if (actors[0].locked != 0) {
								return;
							}

							setFacing(0, 1);
						} else if (key == keyFire || key == 53) {
							switch (getActorState(0)) {
								case 0:
								case 1:
									// A positive weaponCharges replays weaponState instead of
									// starting a new attack.
									if (actors[0].weaponCharges > 0) {
										setState(0, actors[0].weaponState, 0);
										return;
									}

									if (rageActive == 1) {
										// Results 0 to 10 each map to a state; any other result
										// reaches default and nothing starts.
										switch (randomBetween(0, 11)) {
											case 0:
												setState(0, 8, 0);
												return;
											case 1:
											case 2:
												setState(0, 49, 0);
												return;
											case 3:
												setState(0, 13, 0);
												return;
											case 4:
												setState(0, 5, 0);
												return;
											case 5:
												setState(0, 23, 0);
												return;
											case 6:
												setState(0, 29, 0);
												return;
											case 7:
												setState(0, 40, 0);
												return;
											case 8:
												setState(0, 41, 0);
												return;
											case 9:
												setState(0, 47, 0);
												return;
											case 10:
												setState(0, 40, 0);
												return;
											default:
												return;
										}
									} else {
										// Combo steps 0, 1, 2 and 3 start states 3, 3, 4 and 8;
										// after state 8 the step wraps back to 0. Example: four
										// presses give 3, 3, 4, 8.
										if (counters[5] == 0) {
											setState(0, 3, 0);
										} else if (counters[5] == 1) {
											setState(0, 3, 0);
										} else if (counters[5] == 2) {
											setState(0, 4, 0);
										} else {
											setState(0, 8, 0);
										}

										if (++counters[5] == 4) {
											counters[5] = 0;
										}

										counters[4] = 6;
										return;
									}
								// Every path in cases 0 and 1 returns, so nothing falls through
								// into case 2.
								case 2:
									if (actors[0].weaponCharges > 0) {
										setState(0, actors[0].weaponState, 0);
										return;
									}

									setState(0, 16, 0);
									return;
								default:
									return;
								// Order of the case labels has no effect; case 6 only acts when
								// getActorFrame(0) is 2, 3 or 4, and otherwise breaks without a
								// state.
								case 6:
									if (getActorFrame(0) > 1 && getActorFrame(0) < 5) {
										setState(0, 7, 1);
										return;
									}
									break;
								case 9:
									setState(0, 10, 0);
									return;
								case 15:
									actors[0].getUpCount = 0;
									setState(0, 29, 0);
									return;
								case 24:
								case 26:
									setState(0, actors[0].weaponState, 0);
									return;
							}
						} else if (key == 55 || key == 57) {
							switch (getActorState(0)) {
								case 0:
								case 1:
									if (actors[0].weaponCharges > 0) {
										setState(0, actors[0].weaponState, 0);
										return;
									}

									// Steps 0, 1 and 2 of the 7/9 combo start states 22, 5 and 23;
									// four-byte input 53, 53, 53, 55 or fire step 3 starts state
									// 13 and resets the fire combo.
									if (comboKeys != 0x35353537 && counters[5] != 3) {
										if (counters[7] == 0) {
											setState(0, 22, 0);
										} else if (counters[7] == 1) {
											setState(0, 5, 0);
										} else {
											setState(0, 23, 0);
										}

										if (++counters[7] == 3) {
											counters[7] = 0;
										}

										counters[6] = 7;
										return;
									}

									setState(0, 13, 0);
									counters[5] = 0;
									return;
								case 2:
									setState(0, 30, 0);
									return;
								case 6:
									if (getActorFrame(0) > 1 && getActorFrame(0) < 5) {
										setState(0, 47, 1);
										return;
									}
									break;
								case 9:
									setState(0, 11, 0);
									return;
								case 24:
								case 26:
									setState(0, actors[0].weaponState, 0);
									return;
								default:
									return;
							}
						} else if (key == 48) {
							// Key 0 picks by power: exactly 1000 gives 20, above 500 gives 48,
							// above 130 gives 12, and 130 or less does nothing. Example: power 600
							// gives 48.
							if (actors[0].power == 1000) {
								setState(0, 20, 0);
							} else if (actors[0].power > 500) {
								setState(0, 48, 0);
							} else if (actors[0].power > 130) {
								setState(0, 12, 0);
							}
						} else if (key == keySoftLeft) {
							menuRow = 0;
							actionIndex = 0;
							gameState = 7;
							menuLabels = null;
						} else if (key == keyBack) {
							menuRow = 0;
							actionIndex = 0;
							gameState = 20;
							menuLabels = null;
						}
					}
				} else if (gameState == 4) {
					// Item usage
					if (itemView == 0) {
						if (key == keyBack || key == -11) {
							gameState = 20;
						}
					} else {
						// Only modeStep value 0 is handled, so the item grid ignores keys while it is
						// anything else.
						switch (modeStep) {
							case 0:
								// The six slots form two rows of three: left and right step by one
								// and wrap between 0 and 5, up and down move by 3 modulo 6.
								// Example: slot 4 plus Down gives 7, minus 6, so slot 1.
								if (key != keyLeft && key != 52) {
									if (key != keyRight && key != 54) {
										if (key != keyUp && key != 50) {
											if (key != keyDown && key != 56) {
												if (key == keySoftLeft || key == keyFire || key == 53) {
													// An empty slot uses nothing, but modeStep is still
													// reset to 0.
													if (itemCounts[timer] > 0) {
														itemCounts[timer]--;
														switch (timer) {
															case 0:
																addActorHp(0, 100);
																break;
															case 1:
																addActorHp(0, 180);
																break;
															case 2:
																addActorGauge(0, 130);
																break;
															case 3:
																addActorHp(0, 280);
																break;
															case 4:
																// Slot 4 restores hp to maxHp and sets power to its
																// 1000 top.
																actors[0].hp = actors[0].maxHp;
																actors[0].power = 1000;
																break;
															case 5:
																freezeTimer = 300;
																break;
														}
													}

													modeStep = 0;
												} else if (key == keyBack || key == -11) {
													modeStep = 0;
													timer = 0;
													gameState = 20;
												}
											} else {
												if ((timer += 3) > 5) {
													timer -= 6;
												}
											}
										} else {
											if ((timer -= 3) < 0) {
												timer += 6;
											}
										}
									} else {
										if (timer++ == 5) {
											timer = 0;
										}
									}
								} else {
									if (timer-- == 0) {
										timer = 5;
									}
								}
								break;
						}
					}
				} else if (gameState == 5) {
					// dialogId 99 saves state and config on confirm and switches to the 98
					// message; Back returns to play unsaved.
					if (dialogId == 99) {
						if (key == keySoftLeft || key == keyFire) {
							saveGameState();
							saveConfig();
							dialogId = 98;
						} else if (key == keyBack) {
							gameState = 3;
						}
					} else if (dialogId == 98) {
						if (key == keySoftLeft || key == keyFire) {
							gameState = 3;
						}
					} else if (key == keySoftLeft || key == keyFire) {
						menuLabels = null;
						gameState = 3;

						// Confirm on reward 1 adds 300 gold; reward 3 adds two to slot 3, stopping
						// at 9.
						switch (dialogId) {
							case 1:
								addMoney(300);
								break;
							case 3:
								itemCounts[3] += 2;
								if (itemCounts[3] > 9) {
									itemCounts[3] = 9;
								}
								break;
						}
					}
				} else if (gameState == 6) {
					if (key == keyBack || key == -11) {
						menuLabels = null;
						// Asks the VM to collect after the labels are dropped.
						System.gc();
						gameState = 20;
					}
				} else if (gameState == 7) {
					handlePauseMenuKey(key);
					if (key == keyBack) {
						gameState = 3;
						menuLabels = null;
					}
				} else if (gameState == 20) {
					if (key == keyUp || key == 50) {
						if (bonusCount == 0) {
							// Row count depends on state: 4 rows when bossIndex is 0 to 2 and
							// subQuestIndex is below 5, otherwise 3, and 2 whenever bonusCount is
							// nonzero.
							if (subQuestPhase >= 0 && subQuestPhase < 3 && subQuestIndex < 5) {
								if (menuRow-- == 0) {
									menuRow = 3;
								}
							} else if (menuRow-- == 0) {
								menuRow = 2;
							}
						} else if (menuRow-- == 0) {
							menuRow = 1;
						}
					} else if (key == keyDown || key == 56) {
						if (bonusCount == 0) {
							if (subQuestPhase >= 0 && subQuestPhase < 3 && subQuestIndex < 5) {
								if (menuRow++ == 3) {
									menuRow = 0;
								}
							} else if (menuRow++ == 2) {
								menuRow = 0;
							}
						} else if (menuRow++ == 1) {
							menuRow = 0;
						}
					} else if (key == keySoftLeft || key == keyFire || key == 53) {
						menuLabels = null;
						actionIndex = 0;

						switch (menuRow) {
							case 0:
							case 1:
								timer = 0;
								// Rows 0 and 1 open the item screen, with itemView 1 for row 0 and
								// 0 for row 1; rows 2 and 3 open gameState 6 with questType 0 or
								// 1.
								itemView = 1 - menuRow;
								gameState = 4;
								break;
							case 2:
							case 3:
								menuLabels = null;
								questType = menuRow - 2;
								gameState = 6;
								break;
						}
					} else if (key == keyBack || key == -11) {
						gameState = 3;
						menuLabels = null;
					}
				} else if (gameState == 8) {
					if (key == keyBack || key == -11) {
						saveConfig();
						gameState = 7;
						menuLabels = null;
					} else {
						handleOptionsKey(key);
					}
				} else if (gameState == 9) {
					if (key == keyBack || key == -11) {
						menuLabels = null;
						gameState = 7;
					} else {
						turnHelpPage(key);
					}
				} else if (gameState == 10) {
					handleQuitPromptKey(key);
				} else if (gameState == 11) {
					// Rows 0 and 1 form a yes/no choice; row 0 reloads the saved game and row 1
					// sets menuRow to 2, after which confirm returns to the main menu.
					if (menuRow < 2) {
						if (key == keyUp || key == 50 || key == keyDown || key == 56) {
							if (menuRow == 0) {
								menuRow = 1;
							} else {
								menuRow = 0;
							}
						} else if (key == keySoftLeft || key == keyFire || key == 53) {
							if (menuRow == 0) {
								resetUnit(0, 1, 0, 0, 0, 1000, 0, 0, 0);
								loadGame();
								loadConfig();
								deferSwitch = true;
								changeMode(graphics, 3);
							} else {
								menuRow = 2;
							}
						} else if (key == keyBack || key == -11) {
							menuRow = 1;
						}
					} else if (key == keySoftLeft || key == keyFire) {
						menuRow = 0;
						rageActive = 0;
						deferSwitch = true;
						changeMode(graphics, 2);
					} else if (key == keyBack || key == -11) {
						menuRow = 1;
					}
				}
				break;

			case 4:
				// Back leaves mode 4 only while cellIndex is below 10.
				if (key == keyBack && currentMap < 10) {
					changeMode(graphics, 20);
				}
				break;

			case 5:
				turnHelpPage(key);
				if (key == keyBack || key == -11) {
					changeMode(graphics, lastMode);
				}
				break;

			case 6:
				if (key == keyBack || key == -11) {
					saveConfig();
					changeMode(graphics, lastMode);
				} else {
					handleOptionsKey(key);
				}
				break;

			case 7:
				if (key == keyBack || key == -11) {
					changeMode(graphics, 2);
					gameState = 2;
				} else if (key == keySoftLeft || key == keyFire) {
					playMusic(22);
					actors[1].active = 0;
					introStep = 6;
					changeMode(graphics, 14);
				}
				break;

			case 8:
				if (key == keyBack || key == -11) {
					changeMode(graphics, 2);
					gameState = 0;
				} else if (key == keySoftLeft) {
					midlet.destroyApp(true);
				}
				break;

			case 9:
			case 23:
				if (key == keyBack || key == -11) {
					changeMode(graphics, 2);
					gameState = 0;
				}
				break;

			case 11:
				if (key == keyBack || key == -11) {
					changeMode(graphics, 2);
					gameState = 1;
				}
				break;

			case 12:
				if (key == keySoftLeft || key == keyFire) {
					// Starts a fresh run: unit 0 is reset with hp 1000, power 500 and no exp, gold
					// and all item stacks are zeroed, and bonusCount is set to 300 before mode 22
					// opens.
					resetUnit(0, 1, 0, 0, 0, 1000, 0, 1, 0);
					actors[0].hp = 1000;
					actors[0].power = 500;
					actors[0].exp = 0;
					goldHundreds = 0;

					for (int i = 0; i < 6; i++) {
						itemCounts[i] = 0;
					}

					bonusCount = 300;
					bonusKills = 0;
					cellX = 0;
					cellY = 0;
					currentMap = 1;
					gameState = 3;
					changeMode(graphics, 22);
				}

				if (key == keyBack || key == -11) {
					changeMode(graphics, 2);
					gameState = 1;
				}
				break;

			case 13:
				if (key == keySoftLeft || key == keyFire) {
					menuRow = 0;
					deferSwitch = true;
					changeMode(graphics, 2);
					gameState = 0;
				}
				break;

			case 14:
				if (key == keySoftLeft || key == keyFire) {
					// Confirm advances by 10 each press.
					modeStep += 10;
				} else if (key == keyBack) {
					modeStep = 0;
					timer = 0;
					// Trace from the value 6 set by a new game: each Back adds one, 9 places the
					// player and 11 opens mode 15 and resets to 0. From below 6, a step that
					// reaches 6 jumps to 11 and restarts mode 14; Back at 11 returns to the main
					// menu.
					if (introStep < 6) {
						stopAudio();
						if (introStep < 5) {
							loadEntry();
						}

						++introStep;
						if (introStep == 6) {
							introStep = 11;
							changeMode(graphics, 14);
							return;
						}

						deferSwitch = true;
						changeMode(graphics, 3);
					} else if (introStep == 11) {
						stopAudio();
						deferSwitch = true;
						menuRow = 0;
						changeMode(graphics, 2);
					} else {
						menuLabels = null;
						introDrawPending = true;

						++introStep;
						if (introStep == 9) {
							// Places unit 0 120 pixels left of centre and 50 below, and uses the
							// same y as its groundY.
							resetUnit(0, 1, centerX - 120, centerY + 50, 0, 1000, 1, 1, 0);
							roomFloorY = centerY + 50;
							actors[0].groundY = roomFloorY;
							setState(0, 0, 0);
						}

						if (introStep == 11) {
							stopAudio();
							introStep = 0;
							changeMode(graphics, 15);
						}
					}
				}
				break;

			case 15:
				if (key == keySoftLeft || key == keyFire) {
					if (questIndex == 4 || questIndex == 6) {
						loadEntry();
						deferSwitch = true;
						changeMode(graphics, 3);
					} else {
						changeMode(graphics, 14);
					}
				}
				break;

			case 16:
				if (key == keySoftLeft || key == keyFire) {
					modeStep++;

					// In some worlds a given count of confirm presses changes actor 1: worlds 20,
					// 25 and 29 set state 14 with getUpCount -30000.
					switch (entryIndex) {
						case 19:
							if (modeStep == 4) {
								bossIndex = 11;
								actors[1].aiMode = 3;
								actors[1].aiTarget = 9;
							}
							break;
						case 20:
							if (modeStep == 6) {
								setState(1, 14, 0);
								actors[1].getUpCount = -30000;
							}
							break;
						case 25:
						case 29:
							if (modeStep == 2) {
								setState(1, 14, 0);
								actors[1].getUpCount = -30000;
							}
							break;
					}
				}
				break;

			case 17:
				if (key == keySoftLeft || key == keyFire) {
					modeStep++;
				}
				break;

			// Shop panels: 0 greets, 4 browses the grid, 2 and 3 report a failed buy, 5 confirms a
			// purchase and 1 is the goodbye that returns to play.
			case 18: // Shop
				if (modeStep == 0) {
					if (key == keySoftLeft || key == keyFire) {
						modeStep = 4;
						timer = 0;
					} else if (key == keyBack || key == -11) {
						changeMode(graphics, 3);
					}
				} else if (modeStep == 1) {
					if (key == keySoftLeft || key == keyFire) {
						changeMode(graphics, 3);
					}
				} else if (modeStep == 2 || modeStep == 3) {
					if (key == keySoftLeft || key == keyFire) {
						modeStep = 4;
					}
				} else if (modeStep == 4) {
					if (key != keyLeft && key != 52) {
						if (key != keyRight && key != 54) {
							if (key != keyUp && key != 50) {
								if (key != keyDown && key != 56) {
									if (key == keySoftLeft || key == keyFire || key == 53) {
										// tableData[48 + slot] is the price checked against money;
										// too little gives panel 2, a full stack of 9 gives panel
										// 3, otherwise panel 5 asks to confirm.
										if (money < TileBase.tableData[timer + 48]) {
											modeStep = 2;
										} else if (itemCounts[timer] >= 9) {
											modeStep = 3;
										} else {
											modeStep = 5;
										}
									} else if (key == keyBack || key == -11) {
										modeStep = 1;
									}
								} else {
									if ((timer += 3) > 5) {
										timer -= 6;
									}
								}
							} else {
								if ((timer -= 3) < 0) {
									timer += 6;
								}
							}
						} else {
							if (timer++ == 5) {
								timer = 0;
							}
						}
					} else {
						if (timer-- == 0) {
							timer = 5;
						}
					}
				} else if (modeStep == 5) {
					if (key == keySoftLeft || key == keyFire) {
						// Adds one to the stack and takes the price from money, then returns to
						// browsing.
						itemCounts[timer]++;
						money -= TileBase.tableData[timer + 48];
						modeStep = 4;
					} else if (key == keyBack || key == -11) {
						modeStep = 4;
					}
				}
				break;

			case 19:
				if (key == keySoftLeft || key == keyFire) {
					// In story mode the first confirm returns to play.
					if (healerEventLatch == 1) {
						if (++modeStep == 1) {
							changeMode(graphics, 3);
						}
					} else if (modeStep < 3 && ++modeStep == 3) {
						timer = 0;
					}
				}
				break;

			case 88:
				// Any key in mode 88 sets modeStep to 2.
				modeStep = 2;
				break;

			case 22:
				if (gameState == 7) {
					handlePauseMenuKey(key);
					if (key == keyBack) {
						gameState = 3;
						menuLabels = null;
					}
				} else if (gameState == 8) {
					if (key == keyBack || key == -11) {
						saveConfig();
						gameState = 7;
						menuLabels = null;
					} else {
						handleOptionsKey(key);
					}
				} else if (gameState == 9) {
					turnHelpPage(key);
					if (key == keyBack || key == -11) {
						gameState = 7;
						menuLabels = null;
					}
				} else if (gameState == 10) {
					handleQuitPromptKey(key);
				} else {
					// currentMap cycles through 1 to 7 with wrap in both directions.
					if (key == keyLeft || key == 52) {
						if (--currentMap == 0) {
							currentMap = 7;
						}
					} else if (key == keyRight || key == 54) {
						if (++currentMap == 8) {
							currentMap = 1;
						}
					} else if (key == 53) {
						// Defaults are room 1 with action 4; map 3 starts in room 4 at cell
						// (3, 2) with action 2 and load index 1, and map 2 starts at cell (0, 6).
						cellIndex = 1;
						actionType = 4;
						if (currentMap == 3) {
							cellX = 3;
							cellY = 2;
							cellIndex = 4;
							actionType = 2;
							autoMove = 1;
						} else if (currentMap == 2) {
							cellX = 0;
							cellY = 6;
						}
						deferSwitch = true;
						changeMode(graphics, 3);
					} else if (key == keySoftLeft) {
						menuRow = 0;
						gameState = 7;
					}
				}
				break;

			case 77:
				if (introAnimation != null) {
					introAnimation.onKey(key);
				}
				break;

			// Same shop logic as mode 18, panel for panel.
			case 101: // Shop
				if (modeStep == 0) {
					if (key == keySoftLeft || key == keyFire) {
						modeStep = 4;
						timer = 0;
					} else if (key == keyBack || key == -11) {
						changeMode(graphics, 3);
					}
				} else if (modeStep == 1) {
					if (key == keySoftLeft || key == keyFire) {
						changeMode(graphics, 3);
					}
				} else if (modeStep == 2 || modeStep == 3) {
					if (key == keySoftLeft || key == keyFire) {
						modeStep = 4;
					}
				} else if (modeStep == 4) {
					if (key != keyLeft && key != 52) {
						if (key != keyRight && key != 54) {
							if (key != keyUp && key != 50) {
								if (key != keyDown && key != 56) {
									if (key == keySoftLeft || key == keyFire || key == 53) {
										if (money < TileBase.tableData[timer + 48]) {
											modeStep = 2;
										} else if (itemCounts[timer] >= 9) {
											modeStep = 3;
										} else {
											modeStep = 5;
										}
									} else if (key == keyBack || key == -11) {
										modeStep = 1;
									}
								} else {
									if ((timer += 3) > 5) {
										timer -= 6;
									}
								}
							} else {
								if ((timer -= 3) < 0) {
									timer += 6;
								}
							}
						} else {
							if (timer++ == 5) {
								timer = 0;
							}
						}
					} else {
						if (timer-- == 0) {
							timer = 5;
						}
					}
				} else if (modeStep == 5) {
					if (key == keySoftLeft || key == keyFire) {
						itemCounts[timer]++;
						money -= TileBase.tableData[timer + 48];
						modeStep = 4;
					} else if (key == keyBack || key == -11) {
						modeStep = 4;
					}
				}
				break;
		}
		
	}

}

/*
 * Draws the in-game HUD, the options menu, help pages, a page counter and the quest info screen,
 * and steps a walker one cell at a time across a grid map. All of the state lives in static fields
 * shared by every method, and drawX, drawY, baseY and row are reused as scratch values from one
 * call to the next. moveToNextRoom reads the map arrays roomIndex and rowWidths, moves one cell,
 * and then hands control to changeMode. paintHud reads the actors array, so actors[0] must exist,
 * and so must actors[lastHitEnemy] whenever lastHitEnemy is above 0. paintMenu, paintHelp and
 * paintQuestInfo all read the same menuLabels array.
 */

  
  // Moves one cell along the current direction, turning at the corner cells of the map.
  private void moveToNextRoom()
  {
    // autoMove is cleared on every step and set to 1 only when the turn tables below fire, or on
    // cell 28 of map 2.
    autoMove = 0;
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
          autoMove = 1;
          break;
        case 21: 
        case 23: 
          actionType = 2;
          autoMove = 1;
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
          autoMove = 1;
          break;
        case 26: 
          actionType = 1;
          autoMove = 1;
        }
      }
      else if (actionType == 1)
      {
        if (cellIndex == 28) {
          autoMove = 1;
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
          autoMove = 1;
          break;
        case 13: 
        case 16: 
          actionType = 1;
          autoMove = 1;
        }
      }
      else if (actionType == 4)
      {
        switch (cellIndex)
        {
        case 12: 
          actionType = 2;
          autoMove = 1;
          break;
        case 15: 
        case 18: 
          actionType = 1;
          autoMove = 1;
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
        autoMove = 1;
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
    cellIndex = roomIndex[(currentMap - 1)][cellOffset];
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
    // Otherwise it shows the money digits.
    if (bonusCount > 0)
    {
      drawX = screenWidth - 30 - 8;
      drawY = 5;
      // The 18x14 clip shows one frame of the arrowImage sheet. Drawing the sheet 8 px to the left
      // picks that frame.
      g.setClip(drawX, drawY, 18, 14);
      g.drawImage(arrowImage, drawX - 8, drawY, 20);
      drawNumber(g, screenWidth - 17, 9, bonusKills, 0);
    }
    else
    {
      drawScoreDigits(g, screenWidth - 3, 6, money);
    }
    // The frame behind the first bar is drawn at full length hpBarWidth, and the bar is then
    // filled from actors[0] hit points.
    fillFrame(g, statBarX, bottomY + hpBarY + 1 - 9, hpBarWidth, 3, 192, 0, 0);
    baseY = barLength(0, hpBarWidth);
    if (baseY > 0)
    {
      drawBar(g, statBarX, bottomY + hpBarY - 9, baseY, 3, 255, 192, 0);
      drawBar(g, statBarX, bottomY + hpBarY + 1 - 9, baseY, 1, 255, 255, 128);
      drawBar(g, statBarX, bottomY + hpBarY + 3 - 9, baseY, 1, 255, 160, 0);
    }
    // Power is cut to tens before scaling, so power 1000 fills powerBarWidth. For example, power
    // 555 gives powerBarWidth*55/100.
    baseY = powerBarWidth * (actors[0].power / 10) / 100;
    if (baseY > 0)
    {
      drawBar(g, statBarX, bottomY + powerBarY - 9, baseY, 3, 0, 128, 255);
      drawBar(g, statBarX, bottomY + powerBarY + 1 - 9, baseY, 1, 128, 192, 255);
    }
    // The clamp is written back into the actor, so rage never goes above 1000 and the bar never
    // passes rageBarWidth.
    if (actors[0].rage > 1000) {
      actors[0].rage = 1000;
    }
    baseY = rageBarWidth * (actors[0].rage / 10) / 100;
    if (baseY > 0) {
      // rageActive 1 only changes the colours of this bar.
      if (rageActive == 1)
      {
        drawBar(g, statBarX, bottomY + rageBarY - 9, baseY, 3, 96, 174, 174);
        drawBar(g, statBarX, bottomY + rageBarY + 1 - 9, baseY, 1, 96, 174, 174);
      }
      else
      {
        drawBar(g, statBarX, bottomY + rageBarY - 9, baseY, 3, 255, 64, 0);
        drawBar(g, statBarX, bottomY + rageBarY + 1 - 9, baseY, 1, 255, 160, 128);
      }
    }
    // The exp bar is scaled by a per-level divisor indexed by level-1. Levels below 9 draw the
    // scaled length, level 9 always draws the full expBarWidth length, and higher levels draw
    // nothing.
    baseY = expBarWidth * (actors[0].exp / 10) / levelLimits[(actors[0].level - 1)];
    if (actors[0].level < 9) {
      if (baseY > 0)
      {
        drawBar(g, expBarX, bottomY + expBarY - 9, baseY, 1, 128, 255, 0);
        drawBar(g, expBarX, bottomY + expBarY + 1 - 9, baseY, 1, 0, 160, 0);
      }
    }
    else if (actors[0].level == 9)
    {
      drawBar(g, expBarX, bottomY + expBarY - 9, expBarWidth, 1, 128, 255, 0);
      drawBar(g, expBarX, bottomY + expBarY + 1 - 9, expBarWidth, 1, 0, 160, 0);
    }
    // A second portrait and bar show actors[lastHitEnemy] only while it is alive. Level 10 uses
    // headImages[0], and every other level uses the first of the four enemyHeadImages kept for
    // each rank.
    if ((lastHitEnemy > 0) && (actors[lastHitEnemy].active > 0))
    {
      drawX = enemyPortraitX - 24;
      drawY = bottomY + enemyPortraitY - 9;
      g.setClip(drawX + 3, drawY + 4, 19, 17);
      if (actors[lastHitEnemy].level == 10) {
        g.drawImage(headImages[0], drawX, drawY, 20);
      } else {
        g.drawImage(enemyHeadImages[(actors[lastHitEnemy].rank - 1) << 2], drawX, drawY, 20);
      }
      // The clip is reset here because the portrait clip would otherwise cut off the bar drawn
      // next.
      g.setClip(0, 0, screenWidth, screenHeight);
      baseY = barLength(lastHitEnemy, enemyBarWidth);
      fillFrame(g, enemyBarX, bottomY + enemyBarY + 1 - 9, enemyBarWidth, 2, 128, 0, 0);
      if (baseY > 0)
      {
        drawBar(g, enemyBarX, bottomY + enemyBarY - 9, baseY, 3, 255, 0, 255);
        drawBar(g, enemyBarX, bottomY + enemyBarY + 1 - 9, baseY, 1, 255, 160, 255);
      }
    }
    drawTinyDigit(g, levelDigitX, bottomY + levelDigitY - 9, actors[0].level);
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
          drawText(g, textX, effectPositions[row][2] - (3 - effectPositions[row][0]), labels[17], 4, 1);
          drawText(g, textX, effectPositions[row][2] - (3 - effectPositions[row][0]) + 10, labels[18], 4, 1);
          break;
        case 4: 
          // Row 4 is clamped against screenWidth-65, which leaves more room than row 3.
          if ((textX = effectPositions[row][1]) < 2) {
            textX = 2;
          } else if (textX > screenWidth - 65) {
            textX = screenWidth - 65;
          }
          drawText(g, textX, effectPositions[row][2] - (3 - effectPositions[row][0]), labels[26], 4, 1);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // The text stays on screen for as many paints as the countdown was set to.
        effectPositions[row][0]--;
      }
      row++;
    }
  }

  
  // Scales the actor's hit points to a bar of the given full length; never 0 while still alive.
  private static int barLength(int actor, int fullLength)
  {
    // Both values are cut to tens first. With fullLength 40, hp 255 and maxHp 1000, the result is
    // 40*25/100 = 10.
    int length = fullLength * (actors[actor].hp / 10) / (actors[actor].maxHp / 10);
    if ((actors[actor].hp > 0) && (length == 0)) {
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
      // the first item, whose value is label 4+musicOption. actionIndex 1 highlights the second
      // item, whose value is speedOption.
      int highlightWidth = menuLabels[1].length() * 15;
      if (actionIndex == 0)
      {
        g.setColor(255, 170, 0);
        g.fillRect(centerX - highlightWidth, centerY - 31 - 2, highlightWidth << 1, 23);
      }
      drawText(g, centerX, centerY - 32, menuLabels[1], 1, 2);
      drawText(g, centerX, centerY - 17 + 5, menuLabels[(4 + musicOption)], 1, 2);
      if (actionIndex == 1)
      {
        int secondWidth = menuLabels[3].length() * 15;
        g.setColor(255, 170, 0);
        g.fillRect(centerX - secondWidth, centerY - 1 + 10 - 2, secondWidth << 1, 23);
      }
      drawText(g, centerX, centerY - 2 + 10, menuLabels[3], 1, 2);
      drawText(g, centerX, centerY + 13 + 15, String.valueOf(speedOption), 1, 2);
      // An actionIndex of 2 or more hides the arrows. Each arrow is a 5x8 clip window into
      // cursorImage, and the two sheet offsets pick the left and right pieces.
      if (actionIndex < 2)
      {
        drawX = centerX - 28;
        drawY = centerY - 8 + actionIndex * 40;
        g.setClip(drawX, drawY, 5, 8);
        g.drawImage(cursorImage, drawX - 126, drawY - 73, 20);
        drawX = centerX + 22;
        g.setClip(drawX, drawY, 5, 8);
        g.drawImage(cursorImage, drawX - 131, drawY - 73, 20);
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
      drawText(g, centerX, centerY - 46 + 42, menuLabels[(4 + musicOption)], 1, 2);
      if (actionIndex == 1)
      {
        int secondWidth = menuLabels[3].length() * 15;
        g.setColor(255, 170, 0);
        g.fillRect(centerX - secondWidth, centerY - 46 + 62 - 4, secondWidth << 1, 23);
      }
      drawText(g, centerX, centerY - 46 + 63, menuLabels[3], 1, 2);
      drawText(g, centerX, centerY - 46 + 83, String.valueOf(speedOption), 1, 2);
      if (actionIndex < 2)
      {
        drawX = centerX - 28;
        drawY = centerY - 2 + actionIndex * 41;
        g.setClip(drawX, drawY, 5, 8);
        g.drawImage(cursorImage, drawX - 126, drawY - 73, 20);
        drawX = centerX + 22;
        g.setClip(drawX, drawY, 5, 8);
        g.drawImage(cursorImage, drawX - 131, drawY - 73, 20);
      }
    }
    drawSoftKeyLabel(g, 2, 1);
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

  
  private void paintPageCounter(Graphics g, int page, int pageCount)
  {
    drawX = centerX - 58 + animFrame;
    drawY = centerY + 50 + 10 + 10;
    g.setClip(drawX, drawY, 5, 8);
    g.drawImage(cursorImage, drawX - 126, drawY - 73, 20);
    // animFrame is toggled twice per call, so it ends where it started. The left arrow is shifted
    // by animFrame and the right one by the opposite value.
    if (animFrame == 0) {
      animFrame = 1;
    } else {
      animFrame = 0;
    }
    drawX = centerX + 52 + animFrame;
    drawY = centerY + 50 + 10 + 10;
    g.setClip(drawX, drawY, 5, 8);
    g.drawImage(cursorImage, drawX - 131, drawY - 73, 20);
    if (animFrame == 0) {
      animFrame = 1;
    } else {
      animFrame = 0;
    }
    // Page numbers count from 0 and are shown from 1. A single digit gets a leading space, so page
    // 0 shows " 1/10" and keeps the width steady.
    String str = (page + 1) + "/10";
    if (page < 9) {
      str = " " + str;
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    drawText(g, centerX - 14, drawY - 2, str, 4, 2);
  }

  
  private void paintQuestInfo(Graphics g)
  {
    drawFrame(g, 70, 80, 0);
    // The title is wrapped at 150 px with 20 px per line. One line gives top -55, and -52 after
    // the next 3 px.
    int top = -75 + drawWrappedText(g, centerX, centerY - 75, menuLabels[0], 150, 1, 1, 1) * 20;
    top += 3;
    int offset = top + drawWrappedText(g, centerX - 55, centerY + top, menuLabels[1], 110, 4, 2, 1) * 20 + 3;
    offset += 3;
    drawText(g, centerX, centerY + offset - 5, labels[34], 1, 1);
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
    // Other quest types list their entries narrower and lower, then show the labels[24]
    // line.
    offset += 20;
    for (int entry = 2; entry < menuLabels.length; entry++)
    {
      offset += (drawWrappedText(g, centerX - 40, centerY + offset + (entry - 2) * 20, menuLabels[entry], 100, 4, 2, 1) - 1) * 9;
    }
    offset += 15;
    
    drawText(g, centerX - 40, centerY + offset + 10 + 15, labels[24], 4, 1);
    if (subQuestPhase == 2)
    {
      // The icon sits just after the label, which is measured at 7 px per character.
      drawX = centerX - 40 + labels[24].length() * 7 + 1 + 5;
      drawY = centerY + offset + 23;
      // subQuestIndex 0 to 4 each picks a different arrowImage frame, through its own clip size and
      // sheet offset. Any other subQuestIndex draws no icon.
      if (subQuestIndex == 0)
      {
        drawX -= 4;
        drawY -= 10;
        g.setClip(drawX, drawY, 12, 9);
        g.drawImage(arrowImage, drawX - 40, drawY, 20);
      }
      else if (subQuestIndex == 1)
      {
        drawX -= 3;
        drawY -= 14;
        g.setClip(drawX, drawY, 8, 16);
        g.drawImage(arrowImage, drawX, drawY, 20);
      }
      else if (subQuestIndex == 2)
      {
        drawX -= 6;
        drawY -= 12;
        g.setClip(drawX, drawY, 14, 13);
        g.drawImage(arrowImage, drawX - 26, drawY, 20);
      }
      else if (subQuestIndex == 3)
      {
        drawX -= 6;
        drawY -= 10;
        g.setClip(drawX, drawY, 15, 9);
        g.drawImage(arrowImage, drawX - 52, drawY, 20);
      }
      else if (subQuestIndex == 4)
      {
        drawX -= 5;
        drawY -= 13;
        g.setClip(drawX, drawY, 18, 14);
        g.drawImage(arrowImage, drawX - 8, drawY, 20);
      }
    }
  }

/*
 * Draws a full-screen game view: a map or item screen built from clipped pieces of one atlas
 * image, door markers around the current room, a scripted character animation, a timer readout and
 * text taken from a label table. run() loops forever, repainting the whole screen and waiting for
 * that paint to finish before it sleeps. Helpers pass values through shared static fields such as
 * row, drawX, upperDoorColumn and exitFlags instead of locals. A caller loses any of these it holds
 * across a call into a helper that resets them; drawWrappedText, drawTiledRow and loadCellFlags
 * all reset row. Room data comes from the table interfaces, indexed by currentMap - 1 and by a
 * row-major cell index.
 */

    /**
     * Draws the map view when itemView is 0 and the item view otherwise, then draws the frame on
     * top. In the map view it also draws the title, the map points and the marker on the current
     * cell.
     */
    private void drawWorld(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (itemView == 0) {
            // Fills a 10 by 9 grid of 9-pixel cells from the atlas column at x 170: a 90 by 81
            // backdrop starting 47 pixels left of and 42 pixels above the center.
            buttonState = 0;
            while (buttonState < 9) {
                row = 0;
                while (row < 10) {
                    drawX = (centerX - 55) + 8 + (row * 9);
                    drawY = (centerY - 60) + 18 + (buttonState * 9);
                    g.setClip(drawX, drawY, 9, 9);
                    g.drawImage(cursorImage, drawX - 170, drawY, 20);
                    row++;
                }
                buttonState++;
            }
            drawSoftKeyLabel(g, 2, 1);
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
            cursorRow = drawWrappedText(g, centerX, centerY + 1, labels[36 + timer], 80, 1, 2, 1) - 1;
            drawWrappedText(g, centerX, centerY + 11 + (cursorRow * 9) + 8, labels[43 + timer], 80, 1, 2, 1);
            g.translate(2, 0);

            blinkCounter++;
            // Even frames use white (0xFFFFFF), odd frames cyan (0x00FFFF), so the box blinks
            // every frame.
            if (blinkCounter % 2 == 0) {
                g.setColor(16777215);
            } else {
                g.setColor(65535);
            }
            // timer picks the selected slot. Its x and y offsets come from TileBase.tableData
            // entries 36 to 41 and 42 to 47, the same ones used for the six counts below.
            g.drawRect(centerX + TileBase.tableData[36 + timer] - 3, centerY + TileBase.tableData[42 + timer], 18, 15);
            row = 0;
            while (row < 6) {
                drawTinyDigit(g, (centerX + TileBase.tableData[36 + row]) - 2 - 3, (centerY + TileBase.tableData[42 + row]) + 1, itemCounts[row]);
                row++;
            }
            drawSoftKeyLabel(g, 0, 0);
            drawSoftKeyLabel(g, 2, 1);
        }

        // The frame goes last, as five clipped pieces: top tab, top band, left and right strips,
        // bottom band. The left strip overlaps the backdrop's edge, so the frame covers it.
        drawX = centerX - 5;
        drawY = centerY - 60;
        g.setClip(drawX, drawY, 13, 9);
        g.drawImage(cursorImage, drawX - 126, drawY - 64, 20);

        drawX = centerX - 55;
        drawY = centerY - 51;
        g.setClip(drawX, drawY, 110, 13);
        g.drawImage(cursorImage, drawX - 29, drawY, 20);

        drawX = centerX - 55;
        drawY = centerY - 38;
        g.setClip(drawX, drawY, 12, 73);
        g.drawImage(cursorImage, drawX - 17, drawY, 20);

        drawX = centerX + 38;
        drawY = centerY - 38;
        g.setClip(drawX, drawY, 17, 73);
        g.drawImage(cursorImage, drawX, drawY, 20);

        drawX = centerX - 55;
        drawY = centerY + 35;
        g.setClip(drawX, drawY, 110, 14);
        g.drawImage(cursorImage, drawX - 29, drawY - 13, 20);

        g.setClip(0, 0, screenWidth, screenHeight);
        if (itemView == 0) {
            drawText(g, centerX - 39, centerY - 40, labels[27], 4, 1);
            drawX = centerX - 38;
            drawY = centerY + 20;
            g.setClip(drawX, drawY, 11, 12);
            g.drawImage(cursorImage, drawX - 139, drawY, 20);

            // Even point-table rows hold x offsets and odd rows hold y offsets; map n uses rows
            // 2(n-1) and 2(n-1)+1.
            areaIndex = currentMap - 1;
            row = 0;
            while (row < TileBase.counts[1][areaIndex]) {
                // The first 7 points of map 3 and the first 12 of map 2 use piece 12, taken from
                // atlas x 160; every other point uses piece 11 at x 150.
                if ((currentMap == 3 && row < 7) || (currentMap == 2 && row < 12)) {
                    cellHeight = 12;
                } else {
                    cellHeight = 11;
                }

                drawX = (centerX - 43) + MapData.pointTable[areaIndex << 1][row];
                drawY = (centerY - 38) + MapData.pointTable[(areaIndex << 1) + 1][row];
                g.setClip(drawX, drawY, 10, 11);
                g.drawImage(cursorImage, drawX - 150 - (cellHeight - 11) * 10, drawY, 20);

                row++;
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            // cellIndex is one-based here; a value of 0 would index position -1.
            attackReach = MapData.pointTable[areaIndex << 1][cellIndex - 1];
            attackHeight = MapData.pointTable[(areaIndex << 1) + 1][cellIndex - 1];
            fillFrame(g, centerX - 43 + attackReach + 1, centerY - 38 + attackHeight + 1, 8, 9, 96, 174, 174);
        }
    }

    /**
     * Draws the door marker images for the current room from a second image, loaded on first use.
     * If loading fails the field stays null and the load is tried again on the next call. Side
     * markers sit 12*scale outside bounds; the right one passes mirror flag 1, so it ends at that
     * x.
     */
    private void drawDoorMarkers(Graphics g) {
        if (doorMarkerImage == null) {
            try {
                doorMarkerImage = Image.createImage("/t/t06.png");
            } catch (Exception localException) {
            }
        }
        // In layout mode 1 the room has one row of doors, placed around centerY and floorRowY.
        if (layoutMode == 1) {
            if (exitFlags[0] != 0) {
                drawImageRegion(g, bounds[0] - 12 * scale, centerY - 5 * scale, doorMarkerImage, 0, 32, 20, 0, 0);
            }
            if (exitFlags[1] != 0) {
                drawImageRegion(g, bounds[1] + 12 * scale, centerY - 5 * scale, doorMarkerImage, 1, 32, 20, 0, 0);
            }
            if ((exitFlags[2] != 0) || (exitFlags[3] != 0)) {
                drawImageRegion(g, lowerDoorColumn * cellWidth + 4 * scale, floorRowY - 55 * scale, doorMarkerImage, 0, 20, 32, 32, 0);
            }
            if ((switchOn == 1) && (switchTileStep != 0)) {
                drawImageRegion(g, 6 * cellWidth + 4, floorRowY - 55 * scale, doorMarkerImage, 0, 20, 32, 32, 0);
            }
        } else if (((currentMap == 3) && (cellIndex == 4)) || ((currentMap == 2) && ((cellIndex == 1) || (cellIndex == 7)))) {
            if (actors[0].groundY > upperRowY) {
                // loadCellFlags overwrites exitFlags, so each following test reads the flags of
                // the cell loaded just before it.
                loadCellFlags(cellX, cellY - 1);
                if (exitFlags[0] != 0) {
                    drawImageRegion(g, bounds[0] - 12 * scale, upperRowY - 30 * scale, doorMarkerImage, 0, 32, 20, 0, 0);
                }
                if (exitFlags[1] != 0) {
                    drawImageRegion(g, bounds[1] + 12 * scale, upperRowY - 30 * scale, doorMarkerImage, 1, 32, 20, 0, 0);
                }
                loadCellFlags(cellX, cellY);
                if (exitFlags[0] != 0) {
                    drawImageRegion(g, bounds[0] - 12 * scale, lowerRowY - 30 * scale, doorMarkerImage, 0, 32, 20, 0, 0);
                }
                if (exitFlags[1] != 0) {
                    drawImageRegion(g, bounds[1] + 12 * scale, lowerRowY - 30 * scale, doorMarkerImage, 1, 32, 20, 0, 0);
                }
                if (switchTileStep != 0) {
                    drawImageRegion(g, 6 * cellWidth + 4, lowerRowY - 55 * scale, doorMarkerImage, 0, 20, 32, 32, 0);
                }
            } else {
                loadCellFlags(cellX, cellY);
                if (exitFlags[0] != 0) {
                    drawImageRegion(g, bounds[0] - 12 * scale, upperRowY - 30 * scale, doorMarkerImage, 0, 32, 20, 0, 0);
                }
                if (exitFlags[1] != 0) {
                    drawImageRegion(g, bounds[1] + 12 * scale, upperRowY - 30 * scale, doorMarkerImage, 1, 32, 20, 0, 0);
                }
                loadCellFlags(cellX, cellY + 1);
                if (exitFlags[0] != 0) {
                    drawImageRegion(g, bounds[0] - 12 * scale, lowerRowY - 30 * scale, doorMarkerImage, 0, 32, 20, 0, 0);
                }
                if (exitFlags[1] != 0) {
                    drawImageRegion(g, bounds[1] + 12 * scale, lowerRowY - 30 * scale, doorMarkerImage, 1, 32, 20, 0, 0);
                }
                if (switchTileStep != 0) {
                    drawImageRegion(g, 6 * cellWidth + 4, lowerRowY - 55 * scale, doorMarkerImage, 0, 20, 32, 32, 0);
                }
            }
            // Reads flag 3 of whichever cell was loaded last in the branch above.
            if (exitFlags[3] != 0) {
                drawImageRegion(g, lowerDoorColumn * cellWidth + 4 * scale, lowerRowY - 55 * scale, doorMarkerImage, 1, 20, 32, 32, 0);
            }
        } else if (actors[0].groundY > upperRowY) {
            if (exitFlags[0] != 0) {
                drawImageRegion(g, bounds[0] - 12 * scale, lowerRowY - 30 * scale, doorMarkerImage, 0, 32, 20, 0, 0);
            }
            if (exitFlags[1] != 0) {
                drawImageRegion(g, bounds[1] + 12 * scale, lowerRowY - 30 * scale, doorMarkerImage, 1, 32, 20, 0, 0);
            }
            if (exitFlags[3] != 0) {
                drawImageRegion(g, lowerDoorColumn * cellWidth + 4 * scale, lowerRowY - 55 * scale, doorMarkerImage, 1, 20, 32, 32, 0);
            }
        } else {
            if (exitFlags[0] != 0) {
                drawImageRegion(g, bounds[0] - 12 * scale, upperRowY - 30 * scale, doorMarkerImage, 0, 32, 20, 0, 0);
            }
            if (exitFlags[1] != 0) {
                drawImageRegion(g, bounds[1] + 12 * scale, upperRowY - 30 * scale, doorMarkerImage, 1, 32, 20, 0, 0);
            }
            if (exitFlags[2] != 0) {
                drawImageRegion(g, upperDoorColumn * cellWidth + 4 * scale, upperRowY - 55 * scale, doorMarkerImage, 1, 20, 32, 32, 0);
            }
        }
    }

    /**
     * Clears the four flags, then sets them from the low four bits of the tile at row-major index
     * y * stride + x. For example, a tile whose low bits are 13 (8 + 4 + 1) gives flags {1, 1, 0,
     * 1}.
     */
    private void loadCellFlags(int x, int y) {
        row = 0;
        while (row < 4) {
            exitFlags[row] = 0;
            row++;
        }
        tileBits = MapData.cellExits[currentMap - 1][y * TileBase.rowWidths[currentMap - 1][0] + x];
        tempIndex = tileBits & 0xF;
        if ((tempIndex & 8) != 0) {
            exitFlags[1] = 1;
        }
        if ((tempIndex & 4) != 0) {
            exitFlags[0] = 1;
        }
        if ((tempIndex & 2) != 0) {
            exitFlags[2] = 1;
        }
        if ((tempIndex & 1) != 0) {
            exitFlags[3] = 1;
        }
    }

    /**
     * Each entry is five ints; fields 0, 1, 2 and 4 give map, cell x, cell y and boss index, and
     * field 3 is not read here. For entryIndex 2 the entry is storyRooms[10..14]. cellIndex comes
     * from MapData.roomIndex at the same row-major position.
     */
    private void loadEntry() {
        tempIndex = entryIndex * 5;
        currentMap = TileData.storyRooms[tempIndex];
        cellX = TileData.storyRooms[tempIndex + 1];
        cellY = TileData.storyRooms[tempIndex + 2];
        bossIndex = TileData.storyRooms[tempIndex + 4];
        cellIndex = MapData.roomIndex[currentMap - 1][cellY * TileBase.rowWidths[currentMap - 1][0] + cellX];
        actionType = 4;
    }

    /**
     * Normally the room is cleared when actors 1 to 4 all have active 0. In layout 2 of map 3
     * outside cell 4, and in map 2 outside cells 1 and 7, the room is split at upperRowY. There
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
            if (actors[0].posY > upperRowY) {
                row = 1;
                while (row < 5) {
                    if ((actors[row].active > 0) && (actors[row].posY > upperRowY)) {
                        allEnemiesDefeated = 0;
                        break;
                    }
                    row++;
                }
            } else {
                row = 1;
                while (row < 5) {
                    if ((actors[row].active > 0) && (actors[row].posY <= upperRowY)) {
                        allEnemiesDefeated = 0;
                        break;
                    }
                    row++;
                }
            }
        }
        if ((allEnemiesDefeated == 1) && (bossState == 1)) {
            bossState = 2;
        }
    }

    /**
     * Step machine driven by modeStep. 0 waits for actor 1 to pass centerX. 1 to 24 hide it and
     * draw a two-frame animation from image files. 25 walks it. 26 to 34 and 35 to 42 show poses.
     * 43 and above walk it back and restart. Any exception skips the rest of the step, so counters
     * stay unchanged and the step repeats next frame.
     */
    private void runNpcScript(Graphics g) {
        try {
            if (modeStep == 0) {
                if (actors[1].posX > centerX) {
                    setState(1, 0, 0);
                    modeStep = 1;
                    animFrame = 0;
                    // Picks a sprite set base of 14 times a value from randomBetween(0, 2).
                    humanSpriteBase = 14 * randomBetween(0, 2);
                }
            } else if (modeStep < 25) {
                if (modeStep == 24) {
                    actors[1].active = 1;
                    setState(1, 2, 0);
                } else {
                    actors[1].active = 0;
                    g.drawImage(Image.createImage("/jola/npc[" + (humanSpriteBase + animFrame) + "].png"), actors[1].posX, actors[1].posY - 9, 33);
                    System.gc();
                }
                // timer is also the item-slot index read by drawWorld, so this animation and
                // that screen share the counter.
                timer++;
                if (timer % 4 == 0) {
                    if (animFrame == 0) {
                        animFrame = 1;
                    } else {
                        animFrame = 0;
                    }
                }
                modeStep++;
            } else if (modeStep == 25) {
                // getActorFacing returns the facing. With facing 0 the actor turns once it is
                // past bounds[0] - 2; otherwise it stops after crossing back below centerX.
                if (getActorFacing(1) == 0) {
                    if (actors[1].posX > bounds[0] - 2) {
                        setFacing(1, 1);
                        setState(1, 1, 0);
                    }
                } else if (actors[1].posX < centerX) {
                    setState(1, 0, 0);
                    modeStep++;
                    humanSpriteBase = 6 * randomBetween(0, 2);
                }
            } else if (modeStep < 35) {
                actors[1].active = 0;
                g.drawImage(Image.createImage("/jola/npc[" + (humanSpriteBase + 10) + "].png"), actors[1].posX, actors[1].posY - 9, 33);
                System.gc();
                modeStep++;
            } else if (modeStep < 43) {
                if (modeStep == 42) {
                    actors[1].active = 1;
                    setState(1, 2, 0);
                } else {
                    if (humanSpriteBase == 0) {
                        g.drawImage(Image.createImage("/jola/npc[11].png"), actors[1].posX, actors[1].posY - 9, 33);
                    } else {
                        g.drawImage(Image.createImage("/jola/npc[" + (humanSpriteBase + 10) + "].png"), actors[1].posX, actors[1].posY - 9, 33);
                    }
                    System.gc();
                }
                modeStep++;
            } else {
                actors[1].active = 1;
                if (actors[1].posX < bounds[1] + 2) {
                    setFacing(1, 0);
                    setState(1, 1, 0);
                    modeStep = 0;
                }
            }
        } catch (Exception localException) {
        }
    }

    /**
     * Draws the timer only while it is positive, 13 pixels from the top in HUD modes 1 and 2 and 5
     * pixels otherwise.
     */
    private void drawBonusTimer(Graphics g) {
        if (bonusCount <= 0) {
            return;
        }
        if ((layoutType == 1) || (layoutType == 2)) {
            drawTime(g, centerX - 20, 13, bonusCount);
        } else {
            drawTime(g, centerX - 20, 5, bonusCount);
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
                Thread.sleep(50 + (3 - speedOption) * 30);
            } catch (InterruptedException localInterruptedException) {
            }
        }
    }

    private static int getRoomValue(int table, int index) {
        return TileBase.counts[table][index];
    }

    private static int getActorState(int actorIdx) {
        return actors[actorIdx].state;
    }

    /**
     * Returns facing. It is used as the mirror flag in drawActorSprite and as a direction test in
     * runNpcScript.
     */
    private static int getActorFacing(int actorIdx) {
        return actors[actorIdx].facing;
    }

    private static int getActorFrame(int actorIdx) {
        return actors[actorIdx].frameIndex;
    }

    private static int getActorLevel(int actorIdx) {
        return actors[actorIdx].level;
    }

    /**
     * Copy count is (screenWidth - x + scrollX) / spacing * scale + 1, with the division done
     * first. For width 176, x 0, scrollX 0, spacing 32 and scale 1 that gives 6 copies at 0, 32,
     * ... 160, before scroll and frame offsets are subtracted.
     */
    private void drawTiledRow(Graphics g, int x, int y, int spacing, int spriteId) {
        row = 0;
        while (row < (screenWidth - x + scrollX) / spacing * scale + 1) {
            drawImageFull(
                    g,
                    spacing * scale * row + x - scrollX - TileBase.spriteShiftX[spriteId] * scale,
                    y - TileBase.spriteShiftY[spriteId] * scale,
                    sprites[spriteId]);
            row++;
        }
    }

    /**
     * Draws only when actorFrame equals frame1 or frame2. The sprite is anchored to actor row, its
     * x offset flips with facingSign, and its facing chooses mirrored drawing.
     */
    private void drawActorSprite(Graphics g, int frame1, int frame2, int xOffset, int yOffset, int imageIdx) {
        if ((actorFrame == frame1) || (actorFrame == frame2)) {
            drawImageFacing(g,
                    actors[GameCanvas.row].posX + xOffset * facingSign * scale,
                    actors[GameCanvas.row].posY - yOffset * scale,
                    effectImages[imageIdx],
                    getActorFacing(GameCanvas.row),
                    effectImages[imageIdx].getWidth(),
                    effectImages[imageIdx].getHeight(),
                    0,
                    0);
        }
    }

    /**
     * Clamps hp to 0..maxHp; for example, hp 90 of 100 plus 25 ends at 100.
     */
    private static void addActorHp(int actorIdx, int delta) {
        actors[actorIdx].hp += delta;
        if (actors[actorIdx].hp > actors[actorIdx].maxHp) {
            actors[actorIdx].hp = actors[actorIdx].maxHp;
        }
        if (actors[actorIdx].hp < 0) {
            actors[actorIdx].hp = 0;
        }
    }

    /**
     * Same clamp, with a fixed range of 0 to 1000.
     */
    private static void addActorGauge(int actorIdx, int delta) {
        actors[actorIdx].power += delta;
        if (actors[actorIdx].power > 1000) {
            actors[actorIdx].power = 1000;
        }
        if (actors[actorIdx].power < 0) {
            actors[actorIdx].power = 0;
        }
    }

    private static void addMoney(int delta) {
        money += delta;
    }

    /**
     * Resets the clip first so a clip left by an earlier helper cannot cut the image.
     */
    private static void drawImageFull(Graphics g, int x, int y, Image image) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(image, x, y, 20);
    }

    // A non-zero mirror draws the image mirrored, one pixel column at a time.
    private static void drawImageFacing(Graphics g, int x, int y, Image image, int mirror, int width, int height, int anchorX, int anchorY) {
        if (mirror != 0) {
            // The mirrored copy covers x from x - width + anchorX for width columns. Column k
            // shows image column width - 1 - k; with width 4, k 0 shows column 3 and k 3 shows
            // column 0.
            int left = x - width + anchorX;
            int top = y - anchorY;
            int columnIndex = 0;
            while (columnIndex < width) {
                g.setClip(left + columnIndex, top, 1, height);
                g.drawImage(image, (left - width) + (columnIndex << 1) + 1, top, 20);
                columnIndex++;
            }
        } else {
            g.drawImage(image, x - anchorX, y - anchorY, 20);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // A non-zero mirror draws the clipped region mirrored, one pixel column at a time.
    private static void drawImageRegion(Graphics g, int x, int y, Image image, int mirror, int width, int height, int srcX, int srcY) {
        // mirror is both the mirror flag and a multiplier, so callers pass 0 or 1; with 1 the image
        // ends at x instead of starting there. An even width moves the mirrored start one pixel
        // left.
        int left = x - mirror * width;
        if (mirror != 0) {
            if (width % 2 == 0) {
                left--;
            }
            int columnIndex = 0;
            while (columnIndex < width) {
                g.setClip(left + columnIndex, y, 1, height);
                // Screen column left + k shows image column width - 1 - k + srcX, so srcX picks
                // which frame of a wider image is mirrored. Vertical door markers pass 32 to use
                // columns 32 to 51.
                g.drawImage(image, (left - width) + (columnIndex << 1) + 1 - srcX, y - srcY, 20);
                columnIndex++;
            }
        } else {
            // Unmirrored: clips width by height at (left, y) and shifts the image by (srcX, srcY)
            // to pick the region.
            g.setClip(left, y, width, height);
            g.drawImage(image, left - srcX, y - srcY, 20);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawSprite(Graphics g, int x, int y, Image image, int spriteId) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(image, x - TileBase.spriteShiftX[spriteId] * scale, y - TileBase.spriteShiftY[spriteId] * scale, 20);
    }

    private void drawSpriteMirrored(Graphics g, int x, int y, Image image, int attrId, int spriteId) {
        // Always draws the whole image mirrored, shifted by sprite spriteId's offsets times scale.
        drawImageRegion(g,
                x - TileBase.spriteShiftX[spriteId] * scale,
                y - TileBase.spriteShiftY[spriteId] * scale,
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
        textStyle.setPreset(fontId);
        // Font 32, 0, 8 is monospace, plain, small in MIDP; the color comes from the preset chosen
        // by fontId.
        g.setFont(Font.getFont(32, 0, 8));
        int length = str.length();
        // Estimated per-character width: one less than charWidth for font 1 and one more for the
        // others.
        int charWidth = textStyle.charWidth + (fontId == 1 ? -1 : 1);
        if (str != null) {
            // Align 1 ignores x and uses anchor 17 (top, horizontal center) at textX, where textX
            // is derived from the estimated string width. Align 8 uses anchor 24 (top, right) at x
            // - (length + 1) * charWidth. Any other value draws top-left at x.
            if (align == 1) {
                int textX = (screenWidth - length * charWidth) >> 1;
                g.setColor(textStyle.red, textStyle.green, textStyle.blue);
                g.drawString(str, textX, y, 17);
            } else if (align == 8) {
                int textX = x - (length + 1) * textStyle.charWidth;
                g.setColor(textStyle.red, textStyle.green, textStyle.blue);
                g.drawString(str, textX, y, 24);
            } else {
                g.setColor(textStyle.red, textStyle.green, textStyle.blue);
                g.drawString(str, x, y, 20);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // Breaks the text at spaces into lines that fit the width and returns the number of lines drawn.
    private static int drawWrappedText(Graphics g, int x, int y, String str, int width, int align, int fontId, int lineGap) {
        textStyle.setPreset(fontId);
        attackReach = str.length();
        wordStart = 0;
        int lastSpace = 0;
        maxLineChars = width / (textStyle.charWidth + 1);
        GameCanvas.row = 0;
        // A space at the start of a line is skipped by advancing wordStart past it before the line
        // is measured.
        while ((wordStart < attackReach) && (str.charAt(wordStart) != ' '
                || ++wordStart < attackReach)) {

            lineEnd = wordStart + 1;
            buttonState = lineEnd;
            // Scans forward, remembering the last space seen. When a space or the string's end
            // lies more than the limit past the line start, the line ends at that remembered
            // space, or at that space or end when none was seen in this line.
            while (buttonState <= attackReach) {
                lineEnd = buttonState;
                if (buttonState < attackReach) {
                    if (str.charAt(buttonState) == ' ') {
                        if (buttonState - wordStart > maxLineChars) {
                            lineEnd = lastSpace > wordStart ? lastSpace : buttonState;
                            break;
                        }
                        lastSpace = buttonState;
                    }
                } else if (buttonState - wordStart > maxLineChars) {
                    lineEnd = lastSpace > wordStart ? lastSpace : buttonState;
                    break;
                }
                buttonState++;
            }
            drawText(g, x, y + (textStyle.lineHeight + 2 + lineGap) * GameCanvas.row, str.substring(wordStart, lineEnd), align, fontId);
            wordStart = lineEnd;
            if (wordStart >= attackReach) {
                break;
            }
            GameCanvas.row++;
        }
        return GameCanvas.row + 1;
    }

/*
 * A full-screen Nokia game canvas that keeps nearly all game state in static fields and switches
 * between screen modes. The main work is in changeMode: it frees the previous mode's images and
 * texts, saves the old mode, resets the shared counters and then prepares the new mode. Preparing
 * a mode may mean drawing title art, starting the menu demo, building a room from the tile and
 * object tables, loading intro scenes, or advancing a quest. Room building can also jump to an
 * event mode and return early. hideNotify and showNotify pause and resume through the shared
 * Zol.hidden flag, and small helpers handle text wrapping, range checks and random numbers.
 */
/**
 * Most state is static, so every method and every instance reads and writes the same values. Only
 * the images, string tables and the pause and defer flags belong to the instance.
 */

   // Counts the lines the text needs when wrapped at word breaks to the given width.
   private static int countLines(String text, int maxWidth, int fontId) {
      int length, start, next, lastSpace;
      // The preset is applied first because the width divisor below reads textStyle.charWidth.
      textStyle.setPreset(fontId);
      length = text.length();
      start = 0;
      lastSpace = 0;
      // The pixel width becomes a character count, because it is compared with index differences;
      // for example 120 with charWidth 5 gives 20.
      maxWidth = maxWidth / (textStyle.charWidth + 1);
      int lines = 0;

      for (; start <= length; start = next) {
         // A space at the start of a line is skipped, and if it was the last character the count
         // ends.
         if (text.charAt(start) == ' ' && ++start >= length) {
            break;
         }

         // Scans forward from start, with lastSpace remembering the last space that still fit. When
         // a space or the end of the text lies more than maxWidth past start, the line is cut back
         // to lastSpace, or, when no space fits in this line, at that space or end.
         for (lineEnd = next = start + 1; next <= length; ++next) {
            lineEnd = next;
            if (next < length) {
               if (text.charAt(next) == ' ') {
                  if (next - start > maxWidth) {
                     lineEnd = lastSpace > start ? lastSpace : next;
                     break;
                  }

                  lastSpace = next;
               }
            } else if (next - start > maxWidth) {
               lineEnd = lastSpace > start ? lastSpace : next;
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
   private static boolean withinDistance(int center, int value, int radius) {
      return center - radius < value && value < center + radius;
   }

   /**
    * Stops the current sound and raises Zol.hidden, which showNotify checks before it resumes.
    */
   public final void hideNotify() {
      soundPlayer.stop(soundPlayer.currentTrack);
      Zol.hidden = true;
   }

   /**
    * Acts only after hideNotify set the flag. A room in state 3 is moved to state 7, and the flag
    * is cleared so that a second showNotify does nothing.
    */
   public final void showNotify() {
      if (Zol.hidden) {
         if (gameState == 3) {
            gameState = 7;
         }

         paused = false;
         Zol.hidden = false;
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
        bigImageA = null;

        bigImageB = null;

        doorMarkerImage = null;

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
                this.pendingMode = mode;
                gameMode = 800;
                return;
            }

            // The old mode is saved before it is overwritten, so lastMode always names the mode
            // that was just left.
            lastMode = gameMode;
            gameMode = mode;
            modeStep = 0;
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
                    bonusFrameCounter = 0;

                    // Clears the tile and object code of all 23 cells so that no codes from the
                    // previous room remain.
                    for(row = 0; row < 23; ++row) {
                        cellItems[row] = 0;
                        cellTiles[row] = 0;
                    }

                    gameState = 0;
                    clearUnits();
                    clearShots();
                    drawBackground(graphics);
                    resetUnit(1, 1, -15, floorRowY, 0, 1000, 1, 1, 0);
                    // Sets the floor 16 scaled pixels above the bottom plus offsetY; for example,
                    // height 208, scale 1 and offsetY 0 give 192. Unit 1 is then moved onto this
                    // floor while actor 0 stays inactive.
                    roomFloorY = screenHeight - 16 * scale + offsetY;
                    actors[0].active = 0;
                    actors[1].posY = roomFloorY;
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

                    // floorRowY is the floor row, 54 scaled pixels above the bottom (48 on map 5),
                    // plus 14 when layoutType is 2. For example, height 208, scale 1, offsetY 0 and
                    // layoutType 2 give 168, so maps 1, 6 and 7 get roomFloorY 180.
                    switch(currentMap) {
                        case 1:
                        case 6:
                        case 7:
                            floorRowY = screenHeight - 54 * scale + offsetY;
                            floorRowY += layoutType == 2 ? 14 : 0;
                            roomFloorY = floorRowY + 12 * scale;
                            break;
                        case 2:
                            floorRowY = screenHeight - 54 * scale + offsetY;
                            floorRowY += layoutType == 2 ? 14 : 0;
                            // Early rooms of maps 2, 3 and 4 take their floor from lowerRowY
                            // instead of from floorRowY.
                            if (cellIndex <= 12) {
                                roomFloorY = lowerRowY;
                            } else {
                                roomFloorY = floorRowY + 6 * scale;
                            }
                            break;
                        case 3:
                            floorRowY = screenHeight - 54 * scale + offsetY;
                            floorRowY += layoutType == 2 ? 14 : 0;
                            if (cellIndex <= 7) {
                                roomFloorY = lowerRowY;
                            } else {
                                roomFloorY = floorRowY + 6 * scale;
                            }
                            break;
                        case 4:
                            floorRowY = screenHeight - 54 * scale + offsetY;
                            floorRowY += layoutType == 2 ? 14 : 0;
                            if (cellIndex <= 6) {
                                roomFloorY = lowerRowY;
                            } else {
                                roomFloorY = floorRowY + 6 * scale;
                            }
                            break;
                        case 5:
                            floorRowY = screenHeight - 48 * scale + offsetY;
                            floorRowY += layoutType == 2 ? 14 : 0;
                            roomFloorY = floorRowY;
                    }

                    lastHitEnemy = 0;
                    switchTileStep = 0;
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

                    modeStep = 1;
                    // Only in single-layer rooms is actor 0's state reset; in two-layer rooms it
                    // keeps state 11, which the placement below may use.
                    if (layoutMode == 1) {
                        actors[0].tileBase = 0;
                    }

                    // Runs before the placement switch, which reads bounds and checkpoints.
                    findMarkers();
                    // actionType picks where the player enters. Types 1 and 2 depend on the entry
                    // point or on autoMove, 4 enters just past bounds[1] facing 0, 8 enters just
                    // before bounds[0] facing 1, and 16 enters at column 6.
                    switch(actionType) {
                        case 1:
                            // With autoMove set, the player appears at column upperDoorColumn on
                            // the upper layer, 60 scaled pixels above the floor, in state 11 and
                            // facing at random.
                            if (autoMove == 1) {
                                actors[0].facing = randomBetween(0, 2);
                                actors[0].posX = upperDoorColumn * cellWidth + 10 * scale;
                                actors[0].tileBase = 11;
                                actors[0].posY = roomFloorY - 60 * scale;
                                actors[0].groundY = actors[0].posY;
                            } else {
                                // Entering through checkpoints[2] places the player at the left
                                // bound facing 1; any other entry places the player at the right
                                // bound facing 0.
                                if (actors[0].tileIndex == checkpoints[2]) {
                                    actors[0].facing = 1;
                                    actors[0].posX = bounds[0] - 1;
                                } else {
                                    actors[0].facing = 0;
                                    actors[0].posX = bounds[1] + 1;
                                }

                                actors[0].posY = roomFloorY;
                                actors[0].groundY = actors[0].posY;
                            }
                            break;
                        case 2:
                            if (autoMove == 1) {
                                actors[0].facing = randomBetween(0, 2);
                                actors[0].posX = lowerDoorColumn * cellWidth + 10 * scale;
                                actors[0].posY = roomFloorY;
                                actors[0].groundY = actors[0].posY;
                            } else {
                                // In this type the entry point is compared with the checkpoints
                                // plus 11. Entry at checkpoints[1] + 11 places the player at
                                // column lowerDoorColumn.
                                if (actors[0].tileIndex == checkpoints[2] + 11) {
                                    actors[0].facing = 1;
                                    actors[0].posX = bounds[0] - 1;
                                } else if (actors[0].tileIndex == checkpoints[1] + 11) {
                                    actors[0].facing = randomBetween(0, 2);
                                    actors[0].posX = lowerDoorColumn * cellWidth + 8 * scale;
                                } else {
                                    actors[0].facing = 0;
                                    actors[0].posX = bounds[1] + 1;
                                }

                                actors[0].posY = roomFloorY;
                                actors[0].groundY = actors[0].posY;
                            }
                            break;
                        case 4:
                            actors[0].facing = 0;
                            actors[0].posX = bounds[1] + 1;
                            // A player in state 11 keeps the upper-layer height, 60 scaled pixels
                            // above the floor.
                            if (actors[0].tileBase == 11) {
                                actors[0].posY = roomFloorY - 60 * scale;
                            } else {
                                actors[0].posY = roomFloorY;
                            }

                            actors[0].groundY = actors[0].posY;
                            break;
                        case 8:
                            actors[0].facing = 1;
                            actors[0].posX = bounds[0] - 1;
                            if (actors[0].tileBase == 11) {
                                actors[0].posY = roomFloorY - 60 * scale;
                            } else {
                                actors[0].posY = roomFloorY;
                            }

                            actors[0].groundY = actors[0].posY;
                            break;
                        case 16:
                            actors[0].facing = 1;
                            actors[0].posX = 6 * cellWidth + 4 * scale;
                            actors[0].posY = roomFloorY;
                            actors[0].groundY = actors[0].posY;
                    }

                    this.resetActorState(0);
                    actors[0].active = 1;
                    // Event checks run only when bonusCount is 0. Each check that matches switches
                    // to another mode and returns before the room tiles are built.
                    if (bonusCount == 0) {
                        // For these entries bossState becomes 1, which stops the storyRooms check
                        // below from matching.
                        switch(entryIndex) {
                            case 8:
                            case 12:
                            case 16:
                            case 20:
                            case 25:
                            case 29:
                                if (bossState == 0) {
                                    bossState = 1;
                                }
                                break;
                            default:
                                break;
                        }

                        if (entryIndex == 3) {
                            shopEventLatch = 1;
                        }

                        // storyRooms has 5 values per entry, with map, x and y in the first three;
                        // for example, entry 2 reads storyRooms[10] to storyRooms[12].
                        tempIndex = entryIndex * 5;
                        if (currentMap == TileData.storyRooms[tempIndex] && cellX == TileData.storyRooms[tempIndex + 1] && cellY == TileData.storyRooms[tempIndex + 2] && bossState != 1) {
                            areaIndex = 3;
                            // Quest 1 gives attackHeight 1 and areaIndex 1, quests 2 to 7 keep
                            // areaIndex 3 with the listed attackHeight, and any other quest leaves
                            // attackHeight as it was.
                            switch(questIndex) {
                                case 1:
                                    attackHeight = 1;
                                    areaIndex = 1;
                                    break;
                                case 2:
                                    attackHeight = 8;
                                    break;
                                case 3:
                                    attackHeight = 8;
                                    break;
                                case 4:
                                    attackHeight = 9;
                                    break;
                                case 5:
                                    attackHeight = 9;
                                    break;
                                case 6:
                                    attackHeight = 9;
                                    break;
                                case 7:
                                    attackHeight = 10;
                            }

                            // Unit 1 is set up 40 pixels right of centre on the player's ground,
                            // then aligned to the player's height.
                            resetUnit(1, 0, centerX + 40, actors[0].groundY, 1, 10, areaIndex, attackHeight, actors[0].tileBase);
                            setState(1, 0, 1);
                            actors[1].posY = actors[0].posY;
                            this.loadEntry();
                            drawState = 0;
                            gameMode = 16;
                            // The save runs after gameMode is set to 16 and before modeStep is
                            // cleared.
                            this.saveGameState();
                            modeStep = 0;
                            // When this entry is the last one before the quest's threshold, track
                            // 24 plays instead of 23; for example, a threshold of 4 makes entry 3
                            // the last. questIndex must be at least 1 here.
                            if (TileData.questLastEntries[questIndex - 1] - 1 == entryIndex) {
                                playMusic(24);
                            } else {
                                playMusic(23);
                            }
                            return;
                        }

                        // sideQuestRooms has 6 values per entry, indexed by subQuestIndex; map, x
                        // and y are compared, and offset 5 supplies bossIndex.
                        if ((subQuestPhase == 0 || subQuestPhase == 2) && subQuestIndex < 5) {
                            tempIndex = subQuestIndex * 6;
                            if (currentMap == TileData.sideQuestRooms[tempIndex] && cellX == TileData.sideQuestRooms[tempIndex + 1] && cellY == TileData.sideQuestRooms[tempIndex + 2]) {
                                if (subQuestIndex == 4 && subQuestPhase == 2) {
                                    bonus = 1;
                                }

                                tempIndex = subQuestIndex * 6;
                                currentMap = TileData.sideQuestRooms[tempIndex];
                                cellX = TileData.sideQuestRooms[tempIndex + 1];
                                cellY = TileData.sideQuestRooms[tempIndex + 2];
                                bossIndex = TileData.sideQuestRooms[tempIndex + 5];
                                // Inside this branch subQuestPhase is 0 or 2, so bossIndex 8 is
                                // cleared only when subQuestPhase is 2.
                                if (bossIndex == 8 && subQuestPhase / 2 == 1) {
                                    bossIndex = 0;
                                }

                                // Looks up the room in row-major order using the map width from
                                // TileBase.rowWidths; for example, width 4, x 1 and y 2 give index
                                // 9.
                                cellIndex = MapData.roomIndex[currentMap - 1][cellY * TileBase.rowWidths[currentMap - 1][0] + cellX];
                                // actionType 4 makes the next room build place the player just
                                // past bounds[1], facing 0.
                                actionType = 4;
                                drawState = 0;
                                gameMode = 17;
                                this.saveGameState();
                                modeStep = 0;
                                if (subQuestPhase == 2) {
                                    playMusic(24);
                                } else {
                                    playMusic(22);
                                }

                                return;
                            }
                        }

                        // shopEventLatch blocks this event on the very next build. Any build that
                        // gets past the check sets the flag back to 0, and entry 3 also sets it
                        // above.
                        if (currentMap == 4 && cellX == 0 && cellY == 1 && shopEventLatch == 0 && entryIndex >= 4) {
                            shopEventLatch = 1;
                            gameMode = 18;
                            drawState = 0;
                            modeStep = 0;
                            return;
                        }

                        shopEventLatch = 0;
                        // Works like the event above with healerEventLatch. It fires when
                        // subQuestIndex is 3 or more, or when subQuestIndex is 2 and subQuestPhase
                        // is 5.
                        if (currentMap == 3 && cellX == 2 && cellY == 3 && healerEventLatch == 0 && (subQuestIndex >= 3 || subQuestIndex == 2 && subQuestPhase == 5)) {
                            healerEventLatch = 2;
                            gameMode = 19;
                            modeStep = 0;
                            return;
                        }

                        healerEventLatch = 0;
                    }

                    if (layoutMode == 2) {
                        // two stacked rows of 11 cells each
                        for(row = 0; row < columns; ++row) {
                            for(buttonState = 0; buttonState < 2; ++buttonState) {
                                // Each room uses 22 codes, one row of 11 per layer; for example,
                                // room 2, layer 1, column 3 reads index 22 + 11 + 3 = 36. Code 10
                                // draws sprite 175 and records lowerDoorColumn on layer 0 or
                                // upperDoorColumn on layer 1, 40 to 42 draw sprite code + 130, 50
                                // stacks five copies of sprite 99 12 scaled pixels apart, and 51
                                // draws one copy below the floor on layer 0.
                                switch(attackReach = MapData.tileLayers[currentMap - 1][(cellIndex - 1) * 22 + buttonState * 11 + row]) {
                                    case 10:
                                        // The icon's x is column * cellWidth minus 19 scaled
                                        // pixels; for example, column 3 with cellWidth 16 and
                                        // scale 1 gives 29. It is anchored top-left.
                                        graphics.drawImage(this.sprites[175], 0 + row * cellWidth - 32 * scale + 13 * scale, lowerRowY - buttonState * 60 * scale - 42 * scale - 9, 20);
                                        if (buttonState == 0) {
                                            lowerDoorColumn = row;
                                        } else {
                                            upperDoorColumn = row;
                                        }
                                        break;
                                    case 40:
                                    case 41:
                                    case 42:
                                        drawImageFull(graphics, 0 + row * cellWidth + 7 * scale, roomFloorY - buttonState * 60 * scale - 9, this.sprites[attackReach + 130]);
                                        break;
                                    case 50:
                                        if (buttonState == 0) {
                                            for(lineIndex = 0; lineIndex < 5; ++lineIndex) {
                                                drawSprite(graphics, 0 + row * cellWidth + 7 * scale, roomFloorY - lineIndex * 12 * scale - 9, this.sprites[99], 99);
                                            }
                                        } else {
                                            for(lineIndex = 0; lineIndex < 5; ++lineIndex) {
                                                drawSprite(graphics, 0 + row * cellWidth + 7 * scale, roomFloorY - 60 * scale - lineIndex * 12 * scale - 9, this.sprites[99], 99);
                                            }
                                        }
                                        break;
                                    case 51:
                                        if (buttonState == 0) {
                                            drawSprite(graphics, 0 + row * cellWidth + 7 * scale, roomFloorY + 12 * scale - 9, this.sprites[99], 99);
                                        }
                                }

                                cellTiles[row + buttonState * 11] = attackReach;
                                attackHeight = MapData.objectLayers[currentMap - 1][(cellIndex - 1) * 22 + buttonState * 11 + row];
                                // Codes 1 to 49 raise cellDrawY by 15 scaled pixels, and each
                                // upper-layer cell is raised a further 60.
                                if (attackReach > 0 && attackReach < 50) {
                                    cellDrawY = roomFloorY - 15 * scale - buttonState * 60 * scale;
                                } else {
                                    cellDrawY = roomFloorY - buttonState * 60 * scale;
                                }

                                // Object codes above 10 are kept, except code 36 while bonusCount
                                // is positive.
                                if (attackHeight > 10 && (bonusCount <= 0 || attackHeight != 36)) {
                                    cellItems[row + buttonState * 11] = attackHeight;
                                } else {
                                    cellItems[row + buttonState * 11] = 0;
                                }

                                // The first and last columns never spawn enemies.
                                if (row > 0 && row < columns - 1) {
                                    this.spawnAt(row + buttonState * 11, buttonState * 11);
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
                            switch(attackReach = MapData.tileLayers[currentMap - 1][(mapRow - 1) * 11 + row]) {
                                case 10:
                                    // Map 4 draws its icon on lowerRowY, the same row its early
                                    // rooms use as their floor.
                                    if (currentMap == 4) {
                                        graphics.drawImage(this.sprites[175], 0 + row * cellWidth - 32 * scale + 13 * scale, lowerRowY - 42 * scale - 9, 20);
                                    } else {
                                        graphics.drawImage(this.sprites[175], 0 + row * cellWidth - 32 * scale + 13 * scale, floorRowY - 42 * scale - 9, 20);
                                    }
                                    lowerDoorColumn = row;
                                    break;
                                case 40:
                                case 41:
                                case 42:
                                case 43:
                                case 44:
                                    // Codes 40 to 44 are shifted by the per-sprite offsets in
                                    // spriteShiftX and spriteShiftY, scaled, with a further 2
                                    // pixels to the left.
                                    drawImageFull(graphics, 0 + row * cellWidth + 7 * scale - TileBase.spriteShiftX[attackReach + 130] * scale - 2, roomFloorY - TileBase.spriteShiftY[attackReach + 130] * scale - 9, this.sprites[attackReach + 130]);
                            }

                            cellTiles[row] = attackReach;
                            attackHeight = MapData.objectLayers[currentMap - 1][(mapRow - 1) * 11 + row];
                            if (attackReach > 0 && attackReach < 50) {
                                cellDrawY = roomFloorY - 15 * scale;
                            } else {
                                cellDrawY = roomFloorY;
                            }

                            if (attackHeight > 10 && (bonusCount <= 0 || attackHeight != 36)) {
                                cellItems[row] = attackHeight;
                            } else {
                                cellItems[row] = 0;
                            }

                            // Keeps the layer at 0 for single-layer rooms.
                            buttonState = 0;
                            if (row > 0 && row < columns - 1) {
                                this.spawnAt(row, 0);
                            }
                        }

                        this.loadCellFlags(cellX, cellY);
                    }

                    // The HUD image is drawn anchored top-left, 45 pixels above the bottom.
                    graphics.drawImage(this.hudImage, 0, screenHeight - 36 - 9, 20);
                    if (bonusCount > 0) {
                        this.drawTitle(graphics);
                    }

                    modeStep = 0;
                    allEnemiesDefeated = 0;
                    lastHitEnemy = 0;
                    // State 3 marks the room as ready; showNotify turns state 3 into 7 after an
                    // interruption.
                    gameState = 3;
                    break;
                case 14:
                    // Each supported width gets its own code, and any other width falls back to
                    // 10, the same value as 128.
                    if (screenWidth == 120) {
                        introTextX = 6;
                    } else if (screenWidth == 128) {
                        introTextX = 10;
                    } else if (screenWidth == 160) {
                        introTextX = 11;
                    } else if (screenWidth == 176) {
                        introTextX = 13;
                    } else if (screenWidth == 212) {
                        introTextX = 16;
                    } else if (screenWidth == 220) {
                        introTextX = 14;
                    } else if (screenWidth == 240) {
                        introTextX = 24;
                    } else if (screenWidth == 320) {
                        introTextX = 64;
                    } else {
                        introTextX = 10;
                    }

                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(16777215);
                    // Step 6 resets the player's progress and counters to the starting values of a
                    // new game.
                    if (introStep == 6) {
                        actors[0].level = 1;
                        actors[0].power = 500;
                        actors[0].rage = 0;
                        actors[0].exp = 0;
                        actors[0].rank = 1;
                        questIndex = 0;
                        currentMap = 1;
                        money = 300;
                        entryIndex = 0;
                        subQuestIndex = 0;
                        subQuestPhase = 0;
                        bossState = 0;
                        switchOn = 0;

                        for(row = 0; row < 6; ++row) {
                            itemCounts[row] = 0;
                        }
                    }

                    // Steps 6 and above play no music.
                    switch(introStep) {
                        case 0:
                            playMusic(22);
                            break;
                        case 1:
                            playMusic(25);
                            break;
                        case 2:
                            playMusic(22);
                            break;
                        case 3:
                            playMusic(25);
                            break;
                        case 4:
                            playMusic(25);
                            break;
                        case 5:
                            playMusic(22);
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
                        cellItems[row] = 0;
                        cellTiles[row] = 0;
                    }

                    // The quest advances only up to 7. Each advance refills energy and clears
                    // bossState.
                    if (questIndex < 7) {
                        actors[0].hp = actors[0].maxHp;
                        ++questIndex;
                        bossState = 0;
                        // A finished area lets subQuestIndex catch up; for example, moving to quest
                        // 3 with subQuestIndex 1 and subQuestPhase 5 gives subQuestIndex 2 and
                        // subQuestPhase 0.
                        if (subQuestIndex < questIndex - 1 && subQuestPhase == 5) {
                            subQuestPhase = 0;
                            ++subQuestIndex;
                        }
                    }

                    if (this.menuLabels == null) {
                        // menuLabels was released at the top, so the texts for the quest just
                        // entered are always reloaded here.
                        this.menuLabels = this.loadStrings("quest" + (questIndex - 1));
                    }

                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    this.drawSoftKeyLabel(graphics, 0, 2);
                    break;
                case 22:
                    playMusic(27);
                    switchOn = 0;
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

/*
 * Paints the scenery of one game screen onto a Nokia full-screen canvas. paintScene picks an area
 * from currentMap and a screen within it from cellIndex. In most areas it clears the backdrop, lays
 * the layers shared by every screen of that area, then the screen's own pieces, and later calls
 * paint over earlier ones. Each position is a layout constant times scale, added to a shared
 * vertical base. baseY is recomputed on every call from screenHeight, offsetY, scale and
 * layoutType. floorRowY, lowerRowY and upperRowY are only read here, so they must hold current
 * values before painting starts.
 */
/**
 * All layout state is kept in static fields, so every instance shares one area, screen, scroll
 * position and scale. Only sprites, doorMarkerImage and labels belong to the instance. The TileBase
 * tables TileBase.spriteShiftX and TileBase.spriteShiftY are read directly by name in the area 5
 * strip.
 */

    /**
     * Draws the current screen in back-to-front order. The area's backdrop and shared rows come
     * first, and the switch on cellIndex follows, so the screen's own pieces are painted over
     * them. It keeps no state of its own between calls apart from the static fields it writes:
     * baseY, row and, briefly, doorMarkerImage.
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
            if (layoutType == 2) {
                baseY += 14;
            }
            // outer switch picks the area, inner switch the screen within it
            switch (currentMap) {

                // Area 1: white fill, the 146 row across the top, then the 33 and 34 rows 4 scale
                // units above floorRowY, then clouds. The 33 and 34 rows share one x and y, so 34
                // is painted over 33, and the clouds follow both. Each screen below only adds
                // pieces on top of this shared backdrop.
                case 1:
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawTiledRow(graphics, 0, 0, 8, 146);
                    drawTiledRow(graphics, 0, floorRowY - 4 * scale, 24, 33);
                    drawTiledRow(graphics, 0, floorRowY - 4 * scale, 24, 34);
                    drawScatteredSprites(graphics);
                    switch (cellIndex) {

                    case 1:
                        // Most screens of area 1 put index 38 at baseY + 109 * scale and vary only
                        // its x. With scale 1 and baseY 6 that row sits at y 115, whatever the
                        // screen.
                        drawTiledRow(graphics, 143 * scale, baseY + 109 * scale, 240, 38);
                        drawTiledRow(graphics, 0, floorRowY, 70, 39);
                        break;

                    case 2:
                        drawTiledRow(graphics, 0, baseY + 109 * scale, 240, 38);
                        drawTiledRow(graphics, 72 * scale, floorRowY, 240, 39);
                        drawTiledRow(graphics, 95 * scale, floorRowY, 240, 39);
                        drawTiledRow(graphics, 30 * scale, floorRowY, 240, 50);
                        // The + 2 is not scaled. At scale 2 this y is baseY + 222, not baseY +
                        // 224, and the twin row on the next line shares the same nudge.
                        drawTiledRow(graphics, 48 * scale, baseY + 110 * scale + 2, 95, 49);
                        drawTiledRow(graphics, 74 * scale, baseY + 110 * scale + 2, 95, 49);
                        drawTiledRow(graphics, 53 * scale, floorRowY, 176, 54);
                        break;

                    case 3:
                        drawTiledRow(graphics, 70 * scale, baseY + 109 * scale, 240, 38);
                        drawTiledRow(graphics, 27 * scale, baseY + 116 * scale, 240, 66);
                        drawTiledRow(graphics, 50 * scale, floorRowY, 100, 39);
                        drawTiledRow(graphics, 110 * scale, floorRowY, 240, 55);
                        break;

                    case 4:
                        drawTiledRow(graphics, 120 * scale, baseY + 109 * scale, 240, 38);
                        drawTiledRow(graphics, 25 * scale, floorRowY, 240, 63);
                        drawTiledRow(graphics, 47 * scale, floorRowY, 240, 53);
                        // The image from loadSprite(64) is placed with drawSprite and
                        // index 64 is passed again as the last argument. Its x subtracts
                        // scrollX itself, while the drawTiledRow calls just above pass their
                        // x with no such subtraction.
                        drawSprite(graphics, 95 * scale - scrollX, floorRowY, loadSprite(64), 64);
                        break;

                    case 5:
                        drawTiledRow(graphics, 27 * scale, baseY + 116 * scale, 240, 66);
                        drawTiledRow(graphics, 0, floorRowY, 240, 55);
                        drawTiledRow(graphics, 144 * scale, floorRowY, 240, 39);
                        drawTiledRow(graphics, 167 * scale, floorRowY, 240, 39);
                        drawTiledRow(graphics, 76 * scale, floorRowY, 240, 46);
                        break;

                    case 6:
                        // A negative x is allowed here: at scale 1 this row starts 20 pixels left
                        // of the screen edge.
                        drawTiledRow(graphics, -20 * scale, baseY + 109 * scale, 240, 38);
                        drawTiledRow(graphics, 70 * scale, floorRowY, 70, 39);
                        // This line mixes scaled and unscaled parts. At scale 2, x is 130 + 5 =
                        // 135 and y is baseY + 184 + 3 = baseY + 187, while at scale 1 they are 70
                        // and baseY + 95.
                        drawTiledRow(graphics, 65 * scale + 5, baseY + 92 * scale + 3, 240, 47);
                        drawTiledRow(graphics, 98 * scale, baseY + 119 * scale, 240, 48);
                        drawTiledRow(graphics, 0, floorRowY, 176, 54);
                        drawTiledRow(graphics, 92 * scale, floorRowY, 240, 126);
                        drawTiledRow(graphics, 55 * scale, floorRowY, 240, 65);
                        drawTiledRow(graphics, 155 * scale, floorRowY, 240, 65);
                        break;

                    case 7:
                        // Screens 7 to 9 repeat parts of the other area 1 screens, such as index
                        // 39 at floorRowY, index 66 at baseY + 116 * scale and index 38 at baseY +
                        // 109 * scale, each with its own x.
                        drawTiledRow(graphics, 0, floorRowY, 140, 39);
                        drawTiledRow(graphics, 0, baseY + 116 * scale, 240, 66);
                        drawTiledRow(graphics, 128 * scale, baseY + 109 * scale, 240, 38);
                        drawSprite(graphics, 47 * scale - scrollX, floorRowY, loadSprite(59), 59);
                        drawTiledRow(graphics, 142 * scale, baseY + 110 * scale + 2, 50, 49);
                        break;

                    case 8:
                        drawTiledRow(graphics, 48 * scale, baseY + 116 * scale, 160, 66);
                        drawTiledRow(graphics, 0, floorRowY, 70, 39);
                        drawTiledRow(graphics, 96 * scale, floorRowY, 24, 65);
                        drawTiledRow(graphics, 82 * scale, baseY + 110 * scale + 2, 160, 49);
                        drawTiledRow(graphics, 46 * scale, floorRowY, 240, 68);
                        drawTiledRow(graphics, 72 * scale, floorRowY, 240, 68);
                        break;

                    case 9:
                        drawTiledRow(graphics, 0, floorRowY, 144, 39);
                        drawTiledRow(graphics, 0, baseY + 116 * scale, 240, 66);
                        drawTiledRow(graphics, 147 * scale, baseY + 109 * scale, 240, 38);
                        drawTiledRow(graphics, 120 * scale, baseY + 66 * scale, 240, 61);
                        drawTiledRow(graphics, 120 * scale, baseY + 53 * scale, 240, 75);
                        drawTiledRow(graphics, 0, baseY + 84 * scale, 12, 74);
                        // Sprites 70 and 71 are each drawn twice. The drawSpriteMirrored call sits
                        // one scale unit to the right and passes the extra argument 1. Because it
                        // comes second, it paints over the drawSprite copy wherever the two
                        // overlap.
                        drawSprite(graphics, 82 * scale - scrollX, baseY + 74 * scale, sprites[70], 70);
                        drawSpriteMirrored(graphics, 83 * scale - scrollX, baseY + 74 * scale, sprites[70], 1, 70);
                        drawSprite(graphics, 83 * scale - scrollX, floorRowY, sprites[71], 71);
                        drawSpriteMirrored(graphics, 84 * scale - scrollX, floorRowY, sprites[71], 1, 71);
                        // Drawn after both sprite pairs, so index 72 and then index 73 cover any
                        // part of those sprites they overlap.
                        drawTiledRow(graphics, 60 * scale, baseY + 106 * scale, 320, 72);
                        drawTiledRow(graphics, 24 * scale, floorRowY, 120, 73);
                        break;
                    }
                    // Leaves the outer switch. Without it, area 1 would fall through into area 2
                    // and paint a second backdrop over this one.
                    break;

                // Area 2 has screens 1 to 29 after its white fill. Screens 1 to 12 draw a divider
                // at baseY + 78 and two stacked rows at lowerRowY and upperRowY. Each row is index
                // 86 one scale unit down, then index 19 at the row's own y on top. Screens 13 and
                // above draw a divider at baseY + 108 and a single 167/4 row 3 units above
                // floorRowY.
                case 2:
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (cellIndex <= 12) {
                        drawDivider(graphics, baseY + 78, 15);
                        drawTiledRow(graphics, 0, lowerRowY + 1 * scale, 24, 86);
                        drawTiledRow(graphics, 0, lowerRowY, 15, 19);
                        drawTiledRow(graphics, 0, upperRowY + 1 * scale, 24, 86);
                        drawTiledRow(graphics, 0, upperRowY, 15, 19);
                    } else {
                        drawDivider(graphics, baseY + 108, 23);
                        drawTiledRow(graphics, 0, floorRowY - 3 * scale, 24, 167);
                        drawTiledRow(graphics, 0, floorRowY - 3 * scale, 15, 4);
                    }
                    switch (cellIndex) {

                    case 1:
                        // On screens 1 to 12 the pieces are split between the two rows: those at
                        // upperRowY and those at lowerRowY. Offsets such as - 38 * scale or - 54 *
                        // scale raise a piece above its row.
                        drawTiledRow(graphics, 145 * scale, upperRowY - 38 * scale, 240, 111);
                        drawTiledRow(graphics, 48 * scale, upperRowY, 136, 105);
                        drawTiledRow(graphics, 82 * scale, upperRowY, 136, 105);
                        drawLabelBox(graphics, 0, lowerRowY - 54 * scale, 5);
                        drawTiledRow(graphics, 145 * scale, lowerRowY, 240, 91);
                        break;

                    case 2:
                        // The label box's x comes from checkpoints[0] * cellWidth and does not
                        // move with scrollX. Sprite 144 is then placed 34 scale units further
                        // right of the same checkpoint, at x = checkpoints[0] * cellWidth + 34 *
                        // scale.
                        drawLabelBox(graphics, checkpoints[0] * cellWidth, upperRowY - 53 * scale, 58);
                        drawSprite(graphics, checkpoints[0] * cellWidth + 34 * scale, lowerRowY - 42 * scale, sprites[144], 144);
                        // Four copies of sprite 145 spaced 23 scale units apart. At scale 1 with
                        // scrollX 0 the x values are 81, 104, 127 and 150, since the + 5 is
                        // added after the scaled 76. Screens 5, 8 and 11 repeat this exact run.
                        for (row = 0; row < 4; row++) {
                            drawSprite(graphics, 76 * scale + row * 23 * scale - scrollX + 5, upperRowY, sprites[145], 145);
                        }
                        drawSprite(graphics, 100 * scale - scrollX, lowerRowY - 19 * scale, loadSprite(82), 82);
                        break;

                    case 3:
                        // The same four-sprite run starting near the left edge instead. At scale 1
                        // with no scroll the x values are 5, 28, 51 and 74. Screens 6, 18, 20 and
                        // others reuse this spacing.
                        for (row = 0; row < 4; row++) {
                            drawSprite(graphics, 5 * scale + row * 23 * scale - scrollX, upperRowY, sprites[145], 145);
                        }
                        // The - 20 on upperRowY is not scaled, unlike the - 19 * scale used for
                        // similar images on other screens. At scale 2 this image therefore sits 20
                        // pixels, not 40, above the row.
                        drawSprite(graphics, 118 * scale - scrollX, upperRowY - 20, loadSprite(81), 81);
                        drawTiledRow(graphics, 90 * scale, lowerRowY, 240, 88);
                        drawTiledRow(graphics, 35 * scale, lowerRowY, 90, 80);
                        break;

                    case 4:
                        drawSprite(graphics, 75 * scale - scrollX, upperRowY, loadSprite(62), 62);
                        drawTiledRow(graphics, 110 * scale, upperRowY - 28 * scale, 240, 111);
                        drawTiledRow(graphics, 75 * scale, lowerRowY, 176, 80);
                        drawTiledRow(graphics, 20 * scale, lowerRowY, 130, 7);
                        break;

                    case 5:
                        drawLabelBox(graphics, checkpoints[0] * cellWidth, upperRowY - 53 * scale, 59);
                        // Here the sprite's x is taken from checkpoints[2] minus 33 scale units,
                        // while the label box above uses checkpoints[0]. The two pieces follow
                        // different entries, so changing one entry moves only its own piece.
                        drawSprite(graphics, checkpoints[2] * cellWidth - 33 * scale, lowerRowY - 42 * scale, sprites[144], 144);
                        for (row = 0; row < 4; row++) {
                            drawSprite(graphics, 76 * scale + row * 23 * scale - scrollX + 5, upperRowY, sprites[145], 145);
                        }
                        break;

                    case 6:
                        for (row = 0; row < 4; row++) {
                            drawSprite(graphics, 5 * scale + row * 23 * scale - scrollX, upperRowY, sprites[145], 145);
                        }
                        drawSprite(graphics, 75 * scale - scrollX, lowerRowY, loadSprite(62), 62);
                        drawTiledRow(graphics, 10 * scale, lowerRowY, 240, 100);
                        drawTiledRow(graphics, 23 * scale, lowerRowY, 240, 90);
                        drawTiledRow(graphics, 155 * scale, lowerRowY, 60, 104);
                        drawTiledRow(graphics, 120 * scale, lowerRowY, 240, 91);
                        break;

                    case 7:
                        drawTiledRow(graphics, 10 * scale, upperRowY, 320, 80);
                        drawTiledRow(graphics, 40 * scale, upperRowY, 320, 104);
                        drawTiledRow(graphics, 60 * scale, upperRowY, 176, 104);
                        drawTiledRow(graphics, 100 * scale, upperRowY, 25, 7);
                        drawTiledRow(graphics, 30 * scale, lowerRowY, 240, 91);
                        break;

                    case 8:
                        // Screen 8 draws the run at both rows. The loop runs twice, and row is
                        // reset to 0 by the second for statement.
                        for (row = 0; row < 4; row++) {
                            drawSprite(graphics, 76 * scale + row * 23 * scale - scrollX + 5, upperRowY, sprites[145], 145);
                        }
                        for (row = 0; row < 4; row++) {
                            drawSprite(graphics, 76 * scale + row * 23 * scale - scrollX + 5, lowerRowY, sprites[145], 145);
                        }
                        drawLabelBox(graphics, checkpoints[0] * cellWidth, upperRowY - 53 * scale, 62);
                        drawLabelBox(graphics, checkpoints[0] * cellWidth, lowerRowY - 53 * scale, 60);
                        break;

                    case 9:
                        for (row = 0; row < 4; row++) {
                            // The extra - 25 shifts the run 25 pixels left. At scale 1 the x
                            // values become -20, 3, 26 and 49, so the first copy starts partly off
                            // screen. Screens 12 and area 3 screens 3 and 7 use the same shift.
                            drawSprite(graphics, 5 * scale + row * 23 * scale - scrollX - 25, upperRowY, sprites[145], 145);
                        }
                        for (row = 0; row < 4; row++) {
                            drawSprite(graphics, 5 * scale + row * 23 * scale - scrollX - 25, lowerRowY, sprites[145], 145);
                        }
                        // Both label boxes take their x from checkpoints[2], matching the
                        // left-shifted sprite run. Screen 8 uses checkpoints[0] with its
                        // right-hand run.
                        drawLabelBox(graphics, checkpoints[2] * cellWidth, upperRowY - 53 * scale, 62);
                        drawLabelBox(graphics, checkpoints[2] * cellWidth, lowerRowY - 53 * scale, 60);
                        drawTiledRow(graphics, 25 * scale, lowerRowY, 240, 88);
                        break;

                    case 10:
                        drawSprite(graphics, 75 * scale - scrollX, lowerRowY, loadSprite(62), 62);
                        drawTiledRow(graphics, 20 * scale, lowerRowY, 240, 91);
                        drawTiledRow(graphics, 150 * scale, lowerRowY, 60, 104);
                        drawTiledRow(graphics, 13 * scale, upperRowY - 18 * scale, 49, 108);
                        break;

                    case 11:
                        for (row = 0; row < 4; row++) {
                            drawSprite(graphics, 76 * scale + row * 23 * scale - scrollX + 5, lowerRowY, sprites[145], 145);
                        }
                        // Screen 11 draws index 76 as an image and writes labels[61] over it, 7
                        // pixels right and 3 pixels down from the image's x and y. Both nudges are
                        // unscaled. Screen 12 instead passes 61 to drawLabelBox at checkpoints[2].
                        drawSprite(graphics, checkpoints[1] * cellWidth - 33 * scale, upperRowY - 42 * scale, sprites[107], 107);
                        drawSprite(graphics, checkpoints[0] * cellWidth, lowerRowY - 53 * scale, sprites[76], 76);
                        drawText(graphics, checkpoints[0] * cellWidth + 7, lowerRowY - 53 * scale + 3, labels[61], 4, 1);
                        drawTiledRow(graphics, 140 * scale, upperRowY, 320, 88);
                        drawTiledRow(graphics, 110 * scale, lowerRowY, 40, 104);
                        break;

                    case 12:
                        for (row = 0; row < 4; row++) {
                            drawSprite(graphics, 5 * scale + row * 23 * scale - scrollX - 25, lowerRowY, sprites[145], 145);
                        }
                        drawLabelBox(graphics, checkpoints[2] * cellWidth, lowerRowY - 53 * scale, 61);
                        drawTiledRow(graphics, 33 * scale, upperRowY - 18 * scale, 49, 108);
                        break;

                    case 13:
                        // From screen 13 on, pieces hang off floorRowY and baseY offsets such as 63
                        // and 65 scale units, because the lowerRowY and upperRowY rows are no
                        // longer drawn.
                        drawTiledRow(graphics, 68 * scale, baseY + 63 * scale, 50, 27);
                        drawTiledRow(graphics, 58 * scale, floorRowY, 30, 32);
                        drawTiledRow(graphics, 65 * scale, floorRowY, 30, 31);
                        drawSprite(graphics, 5 * scale - scrollX, floorRowY, loadSprite(79), 79);
                        drawTiledRow(graphics, 25 * scale, floorRowY, 320, 29);
                        drawTiledRow(graphics, 30 * scale, baseY + 65 * scale, 320, 11);
                        break;

                    case 14:
                        drawTiledRow(graphics, 11 * scale, baseY + 63 * scale, 240, 27);
                        drawTiledRow(graphics, 110 * scale, baseY + 63 * scale, 50, 27);
                        drawTiledRow(graphics, 0, floorRowY, 240, 32);
                        drawTiledRow(graphics, 7 * scale, floorRowY, 240, 31);
                        drawTiledRow(graphics, 30 * scale, floorRowY, 240, 32);
                        drawTiledRow(graphics, 37 * scale, floorRowY, 240, 31);
                        drawTiledRow(graphics, 118 * scale, floorRowY, 30, 32);
                        drawTiledRow(graphics, 125 * scale, floorRowY, 30, 31);
                        drawTiledRow(graphics, 84 * scale, floorRowY - 80 * scale, 240, 94);
                        drawTiledRow(graphics, 102 * scale, floorRowY, 240, 88);
                        break;

                    case 15:
                        // Three copies of sprite 27, 50 scale units apart: x 12, 62 and 112 at
                        // scale 1 with no scroll.
                        for (row = 0; row < 3; row++) {
                            drawSprite(graphics, 12 * scale + row * 50 * scale - scrollX, baseY + 63 * scale, sprites[27], 27);
                        }
                        drawTiledRow(graphics, 0, floorRowY, 30, 32);
                        drawTiledRow(graphics, 7 * scale, floorRowY, 30, 31);
                        break;

                    case 16:
                        drawTiledRow(graphics, 5 * scale, baseY + 63 * scale, 176, 27);
                        drawTiledRow(graphics, 55 * scale, baseY + 63 * scale, 176, 27);
                        for (row = 0; row < 4; row++) {
                            // Each pass draws sprite 32 and then sprite 31 seven scale units to
                            // its right. Over four passes the 32 copies land at x 0, 30, 60 and
                            // 90, and the 31 copies at 7, 37, 67 and 97, at scale 1.
                            drawSprite(graphics, row * 30 * scale - scrollX, floorRowY, sprites[32], 32);
                            drawSprite(graphics, 7 * scale + row * 30 * scale - scrollX, floorRowY, sprites[31], 31);
                        }
                        drawTiledRow(graphics, 127 * scale, floorRowY - 80 * scale, 240, 94);
                        drawTiledRow(graphics, 132 * scale, floorRowY, 240, 83);
                        drawTiledRow(graphics, 132 * scale, floorRowY - 22 * scale, 240, 83);
                        drawTiledRow(graphics, 145 * scale, baseY + 65 * scale, 176, 14);
                        break;

                    case 17:
                        for (row = 0; row < 4; row++) {
                            // From screen 17 to 26, odd screens place the four-sprite run at x 76
                            // to 145 and even screens at x 5 to 74, both 12 scale units above
                            // floorRowY. Screens 27 to 29 draw no run.
                            drawSprite(graphics, 76 * scale + row * 23 * scale - scrollX, floorRowY - 12 * scale, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 61 * scale, floorRowY, 39, 102);
                        drawTiledRow(graphics, 75 * scale, floorRowY, 39, 103);
                        drawSprite(graphics, 11 * scale - scrollX, baseY + 73 * scale, loadSprite(106), 106);
                        drawTiledRow(graphics, 13 * scale, floorRowY - 38 * scale, 240, 111);
                        drawTiledRow(graphics, 11 * scale, floorRowY, 320, 29);
                        drawTiledRow(graphics, 25 * scale, floorRowY, 320, 88);
                        break;

                    case 18:
                        for (row = 0; row < 4; row++) {
                            drawSprite(graphics, 5 * scale + row * 23 * scale - scrollX, floorRowY - 12 * scale, sprites[145], 145);
                        }
                        // Rows 102 and 103 alternate at x 0, 14, 39 and 53 scale units on the even
                        // screens 18 to 26. Each 103 row sits 14 units right of its 102 row.
                        drawTiledRow(graphics, 0, floorRowY, 240, 102);
                        drawTiledRow(graphics, 14 * scale, floorRowY, 240, 103);
                        drawTiledRow(graphics, 39 * scale, floorRowY, 240, 102);
                        drawTiledRow(graphics, 53 * scale, floorRowY, 240, 103);
                        drawSprite(graphics, 146 * scale - scrollX, floorRowY, loadSprite(77), 77);
                        drawTiledRow(graphics, 130 * scale, floorRowY - 85 * scale, 240, 94);
                        drawTiledRow(graphics, 106 * scale, floorRowY - 31 * scale, 176, 105);
                        break;

                    case 19:
                        for (row = 0; row < 4; row++) {
                            drawSprite(graphics, 76 * scale + row * 23 * scale - scrollX, floorRowY - 12 * scale, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 50 * scale, baseY + 65 * scale, 240, 11);
                        drawTiledRow(graphics, 61 * scale, floorRowY, 39, 102);
                        drawTiledRow(graphics, 75 * scale, floorRowY, 39, 103);
                        drawTiledRow(graphics, 30 * scale, floorRowY - 29 * scale, 240, 105);
                        drawTiledRow(graphics, 46 * scale, floorRowY - 29 * scale, 240, 105);
                        drawTiledRow(graphics, 11 * scale, floorRowY, 320, 88);
                        break;

                    case 20:
                        for (row = 0; row < 4; row++) {
                            drawSprite(graphics, 5 * scale + row * 23 * scale - scrollX, floorRowY - 12 * scale, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 0, floorRowY, 240, 102);
                        drawTiledRow(graphics, 14 * scale, floorRowY, 240, 103);
                        drawTiledRow(graphics, 39 * scale, floorRowY, 240, 102);
                        drawTiledRow(graphics, 53 * scale, floorRowY, 240, 103);
                        drawSprite(graphics, 146 * scale - scrollX, floorRowY, loadSprite(77), 77);
                        drawTiledRow(graphics, 160 * scale, floorRowY - 90 * scale, 240, 94);
                        break;

                    case 21:
                        for (row = 0; row < 4; row++) {
                            drawSprite(graphics, 76 * scale + row * 23 * scale - scrollX, floorRowY - 12 * scale, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 30 * scale, baseY + 65 * scale, 240, 11);
                        drawTiledRow(graphics, 61 * scale, floorRowY, 39, 102);
                        drawTiledRow(graphics, 75 * scale, floorRowY, 39, 103);
                        drawTiledRow(graphics, 7 * scale, floorRowY, 240, 104);
                        drawTiledRow(graphics, 27 * scale, floorRowY, 240, 104);
                        drawTiledRow(graphics, 3 * scale, baseY + 111 * scale, 240, 9);
                        drawTiledRow(graphics, 24 * scale, baseY + 111 * scale, 240, 9);
                        break;

                    case 22:
                        for (row = 0; row < 4; row++) {
                            drawSprite(graphics, 5 * scale + row * 23 * scale - scrollX, floorRowY - 12 * scale, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 0, floorRowY, 240, 102);
                        drawTiledRow(graphics, 14 * scale, floorRowY, 240, 103);
                        drawTiledRow(graphics, 39 * scale, floorRowY, 240, 102);
                        drawTiledRow(graphics, 53 * scale, floorRowY, 240, 103);
                        for (row = 0; row < 3; row++) {
                            // Three copies of sprite 12 stacked upward at one x. The y values are
                            // floorRowY, floorRowY - 23 * scale and floorRowY - 46 * scale.
                            drawSprite(graphics, 147 * scale - scrollX, floorRowY - 23 * row * scale, sprites[12], 12);
                        }
                        break;

                    case 23:
                        for (row = 0; row < 4; row++) {
                            drawSprite(graphics, 76 * scale + row * 23 * scale - scrollX, floorRowY - 12 * scale, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 61 * scale, floorRowY, 39, 102);
                        drawTiledRow(graphics, 75 * scale, floorRowY, 39, 103);
                        drawTiledRow(graphics, 50 * scale, baseY + 65 * scale, 240, 11);
                        drawSprite(graphics, 0 - scrollX, floorRowY, loadSprite(89), 89);
                        drawTiledRow(graphics, 15 * scale, floorRowY - 49 * scale, 240, 109);
                        break;

                    case 24:
                        for (row = 0; row < 4; row++) {
                            drawSprite(graphics, 5 * scale + row * 23 * scale - scrollX, floorRowY - 12 * scale, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 0, floorRowY, 240, 102);
                        drawTiledRow(graphics, 14 * scale, floorRowY, 240, 103);
                        drawTiledRow(graphics, 39 * scale, floorRowY, 240, 102);
                        drawTiledRow(graphics, 53 * scale, floorRowY, 240, 103);
                        drawSprite(graphics, 115 * scale - scrollX, floorRowY - 50 * scale, loadSprite(82), 82);
                        break;

                    case 25:
                        for (row = 0; row < 4; row++) {
                            drawSprite(graphics, 76 * scale + row * 23 * scale - scrollX, floorRowY - 12 * scale, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 61 * scale, floorRowY, 39, 102);
                        drawTiledRow(graphics, 75 * scale, floorRowY, 39, 103);
                        drawTiledRow(graphics, 50 * scale, baseY + 65 * scale, 240, 11);
                        drawTiledRow(graphics, 10 * scale, floorRowY - 90 * scale, 240, 94);
                        drawTiledRow(graphics, 31 * scale, baseY + 80 * scale, 176, 14);
                        drawTiledRow(graphics, 8 * scale, floorRowY, 320, 83);
                        drawTiledRow(graphics, 8 * scale, floorRowY - 22 * scale, 320, 83);
                        break;

                    case 26:
                        for (row = 0; row < 4; row++) {
                            drawSprite(graphics, 5 * scale + row * 23 * scale - scrollX, floorRowY - 12 * scale, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 0, floorRowY, 240, 102);
                        drawTiledRow(graphics, 14 * scale, floorRowY, 240, 103);
                        drawTiledRow(graphics, 39 * scale, floorRowY, 240, 102);
                        drawTiledRow(graphics, 53 * scale, floorRowY, 240, 103);
                        drawTiledRow(graphics, 120 * scale, baseY + 65 * scale, 240, 11);
                        drawSprite(graphics, 146 * scale - scrollX, floorRowY, loadSprite(77), 77);
                        break;

                    case 27:
                        drawTiledRow(graphics, 6 * scale, floorRowY, 240, 29);
                        drawTiledRow(graphics, 6 * scale, floorRowY - 15 * scale, 240, 29);
                        drawTiledRow(graphics, 20 * scale, floorRowY, 240, 100);
                        drawTiledRow(graphics, 40 * scale, floorRowY, 136, 103);
                        drawTiledRow(graphics, 60 * scale, floorRowY, 136, 103);
                        drawTiledRow(graphics, 80 * scale, floorRowY, 136, 103);
                        drawTiledRow(graphics, 40 * scale, floorRowY - 21 * scale, 320, 103);
                        drawTiledRow(graphics, 60 * scale, floorRowY - 21 * scale, 136, 102);
                        drawTiledRow(graphics, 66 * scale, floorRowY - 21 * scale, 136, 97);
                        drawTiledRow(graphics, 80 * scale, floorRowY - 21 * scale, 136, 166);
                        drawTiledRow(graphics, 60 * scale, floorRowY - 45 * scale, 320, 166);
                        drawTiledRow(graphics, 115 * scale, floorRowY - 23 * scale, 320, 102);
                        drawTiledRow(graphics, 132 * scale, floorRowY - 23 * scale, 320, 102);
                        // Drawn after the many 102, 103, 97 and 166 rows, so this image covers any
                        // of them it overlaps. Rows 90 and 111 follow and cover it in turn.
                        drawSprite(graphics, 110 * scale - scrollX, floorRowY, loadSprite(18), 18);
                        drawTiledRow(graphics, 160 * scale, floorRowY, 240, 90);
                        drawTiledRow(graphics, 165 * scale, floorRowY - 38 * scale, 240, 111);
                        break;

                    case 28:
                        // Like screen 11, this draws index 76 and then writes labels[65] over it.
                        // Here the text is 4 pixels right rather than 7, and it still sits 3
                        // pixels down.
                        drawSprite(graphics, checkpoints[1] * cellWidth, floorRowY - 53 * scale, sprites[76], 76);
                        drawText(graphics, checkpoints[1] * cellWidth + 4, floorRowY - 53 * scale + 3, labels[65], 4, 1);
                        drawTiledRow(graphics, 10 * scale, floorRowY, 240, 100);
                        drawTiledRow(graphics, 20 * scale, floorRowY, 240, 100);
                        drawTiledRow(graphics, 33 * scale, floorRowY, 240, 90);
                        // The image is fetched once and reused for all three stacked draws,
                        // instead of calling loadSprite on every pass. Clearing the field
                        // afterwards means doorMarkerImage holds nothing between frames.
                        doorMarkerImage = loadSprite(18);
                        // The y values step upward by 23 scale units: floorRowY, floorRowY - 23 *
                        // scale and floorRowY - 46 * scale.
                        for (row = 0; row < 3; row++) {
                            drawSprite(graphics, 126 * scale - scrollX, floorRowY - 23 * row * scale, doorMarkerImage, 18);
                        }
                        doorMarkerImage = null;
                        break;

                    case 29:
                        drawTiledRow(graphics, 75 * scale, baseY + 65 * scale, 240, 11);
                        drawTiledRow(graphics, 6 * scale, floorRowY, 320, 102);
                        drawTiledRow(graphics, 10 * scale, floorRowY - 4 * scale, 320, 102);
                        drawTiledRow(graphics, 28 * scale, floorRowY, 320, 102);
                        drawTiledRow(graphics, 34 * scale, floorRowY, 320, 97);
                        drawTiledRow(graphics, 63 * scale, floorRowY - 21 * scale, 136, 102);
                        drawTiledRow(graphics, 89 * scale, floorRowY, 136, 103);
                        drawTiledRow(graphics, 115 * scale, floorRowY, 136, 103);
                        drawTiledRow(graphics, 63 * scale, floorRowY, 136, 103);
                        drawTiledRow(graphics, 69 * scale, floorRowY - 21 * scale, 136, 97);
                        drawTiledRow(graphics, 89 * scale, floorRowY - 21 * scale, 136, 102);
                        drawTiledRow(graphics, 95 * scale, floorRowY - 21 * scale, 136, 97);
                        drawTiledRow(graphics, 115 * scale, floorRowY - 21 * scale, 240, 166);
                        drawTiledRow(graphics, 141 * scale, floorRowY, 240, 166);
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
                        drawTiledRow(graphics, 0, lowerRowY + 1 * scale, 24, 86);
                        drawTiledRow(graphics, 0, lowerRowY, 15, 87);
                        drawTiledRow(graphics, 0, upperRowY + 1 * scale, 24, 86);
                        drawTiledRow(graphics, 0, upperRowY, 15, 87);
                    } else {
                        drawDivider(graphics, baseY + 108, 23);
                        drawTiledRow(graphics, 0, floorRowY - 3 * scale, 24, 98);
                        drawTiledRow(graphics, 0, floorRowY - 3 * scale, 15, 4);
                    }
                    switch (cellIndex) {

                    case 1:
                        for (row = 0; row < 4; row++) {
                            drawSprite(graphics, 76 * scale + row * 23 * scale - scrollX + 5, upperRowY, sprites[145], 145);
                        }
                        drawLabelBox(graphics, checkpoints[0] * cellWidth, upperRowY - 53 * scale, 56);
                        drawTiledRow(graphics, 16 * scale, lowerRowY, 176, 80);
                        drawSprite(graphics, checkpoints[1] * cellWidth - 33 * scale, lowerRowY - 42 * scale, sprites[3], 3);
                        break;

                    case 2:
                        for (row = 0; row < 3; row++) {
                            // Two runs of three sprites per pass with a gap between them. At scale
                            // 1 with no scroll the x values are 0, 23 and 46, then 107, 130 and
                            // 153. Screens 6, 14 and 17 repeat the split.
                            drawSprite(graphics, 0 + row * 23 * scale - scrollX, upperRowY, sprites[145], 145);
                            drawSprite(graphics, 107 * scale + row * 23 * scale - scrollX, upperRowY, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 84 * scale, upperRowY - 60 * scale, 240, 94);
                        drawTiledRow(graphics, 140 * scale, upperRowY, 240, 88);
                        drawSprite(graphics, 75 * scale - scrollX, lowerRowY, loadSprite(62), 62);
                        drawTiledRow(graphics, 10 * scale, lowerRowY, 240, 100);
                        drawTiledRow(graphics, 23 * scale, lowerRowY, 240, 90);
                        drawTiledRow(graphics, 120 * scale, lowerRowY, 240, 91);
                        drawTiledRow(graphics, 154 * scale, lowerRowY, 176, 104);
                        break;

                    case 3:
                        for (row = 0; row < 4; row++) {
                            drawSprite(graphics, 5 * scale + row * 23 * scale - scrollX - 25, upperRowY, sprites[145], 145);
                        }
                        drawLabelBox(graphics, checkpoints[2] * cellWidth, upperRowY - 53 * scale, 56);
                        // The sprite's x uses checkpoints[1] while the label box on this screen
                        // uses checkpoints[2]. Each follows its own entry.
                        drawSprite(graphics, checkpoints[1] * cellWidth - 33 * scale, lowerRowY - 42 * scale, sprites[147], 147);
                        drawTiledRow(graphics, 40 * scale, lowerRowY, 240, 88);
                        break;

                    case 4:
                        drawSprite(graphics, 65 * scale - scrollX, upperRowY - 19 * scale, loadSprite(82), 82);
                        drawTiledRow(graphics, 142 * scale, upperRowY, 240, 91);
                        // Unlike the other label boxes in this area, this one sits on the lowerRowY
                        // row and takes its x from checkpoints[1].
                        drawLabelBox(graphics, checkpoints[1] * cellWidth, lowerRowY - 53 * scale, 5);
                        drawTiledRow(graphics, 142 * scale, lowerRowY, 176, 104);
                        break;

                    case 5:
                        for (row = 0; row < 4; row++) {
                            drawSprite(graphics, 76 * scale + row * 23 * scale - scrollX + 5, upperRowY, sprites[145], 145);
                        }
                        drawLabelBox(graphics, checkpoints[0] * cellWidth, upperRowY - 53 * scale, 57);
                        drawTiledRow(graphics, 116 * scale, lowerRowY, 30, 104);
                        drawSprite(graphics, checkpoints[0] * cellWidth + 34 * scale, lowerRowY - 42 * scale, sprites[149], 149);
                        break;

                    case 6:
                        for (row = 0; row < 3; row++) {
                            drawSprite(graphics, row * 23 * scale - scrollX, upperRowY, sprites[145], 145);
                            drawSprite(graphics, 107 * scale + row * 23 * scale - scrollX, upperRowY, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 84 * scale, upperRowY - 60 * scale, 240, 94);
                        drawTiledRow(graphics, 30 * scale, lowerRowY, 176, 7);
                        drawSprite(graphics, 65 * scale - scrollX, lowerRowY - 19 * scale, loadSprite(82), 82);
                        drawTiledRow(graphics, 135 * scale, lowerRowY, 176, 80);
                        break;

                    case 7:
                        for (row = 0; row < 4; row++) {
                            drawSprite(graphics, 5 * scale + row * 23 * scale - scrollX - 25, upperRowY, sprites[145], 145);
                        }
                        drawLabelBox(graphics, checkpoints[2] * cellWidth, upperRowY - 53 * scale, 57);
                        drawTiledRow(graphics, 50 * scale, upperRowY, 176, 104);
                        drawSprite(graphics, checkpoints[2] * cellWidth - 33 * scale, lowerRowY - 42 * scale, sprites[149], 149);
                        drawTiledRow(graphics, 30 * scale, lowerRowY, 240, 91);
                        drawTiledRow(graphics, 80 * scale, lowerRowY, 240, 88);
                        break;

                    case 8:
                        // From screen 8 on, area 3 uses floorRowY and baseY offsets, matching its
                        // switch to the single ground row above.
                        drawSprite(graphics, 10 * scale - scrollX, floorRowY, loadSprite(110), 110);
                        drawTiledRow(graphics, 55 * scale, floorRowY, 176, 6);
                        drawTiledRow(graphics, 150 * scale, floorRowY, 176, 80);
                        drawSprite(graphics, 90 * scale - scrollX, floorRowY, loadSprite(10), 10);
                        drawTiledRow(graphics, 60 * scale, baseY + 65 * scale, 320, 11);
                        break;

                    case 9:
                        drawSprite(graphics, 10 * scale - scrollX, baseY + 63 * scale, loadSprite(16), 16);
                        drawSprite(graphics, 119 * scale - scrollX, baseY + 63 * scale, loadSprite(21), 21);
                        drawTiledRow(graphics, 3 * scale, floorRowY, 176, 15);
                        drawTiledRow(graphics, 110 * scale, floorRowY, 176, 15);
                        drawTiledRow(graphics, 70 * scale, floorRowY, 176, 23);
                        break;

                    case 10:
                        // Screens 10 and 12 share the image from loadSprite(1) at the same
                        // spot, plus index 2 rows at x 2 and 59 scale units. They differ in the
                        // rest: screen 12 adds rows 101, 8 and 94, while screen 10 adds 7 and 9.
                        drawSprite(graphics, 26 * scale - scrollX, baseY + 70 * scale, loadSprite(1), 1);
                        drawTiledRow(graphics, 2 * scale, floorRowY, 140, 2);
                        drawTiledRow(graphics, 59 * scale, floorRowY, 140, 2);
                        drawTiledRow(graphics, 45 * scale, floorRowY, 140, 5);
                        drawTiledRow(graphics, 102 * scale, floorRowY, 140, 6);
                        drawTiledRow(graphics, 128 * scale, floorRowY, 140, 7);
                        drawTiledRow(graphics, 7 * scale, baseY + 118 * scale, 140, 9);
                        drawTiledRow(graphics, 147 * scale, floorRowY - 49 * scale, 176, 109);
                        break;

                    case 11:
                        drawTiledRow(graphics, 2 * scale, floorRowY, 140, 2);
                        drawTiledRow(graphics, 45 * scale, floorRowY, 140, 5);
                        drawTiledRow(graphics, 7 * scale, baseY + 118 * scale, 140, 9);
                        drawTiledRow(graphics, 70 * scale, floorRowY, 176, 12);
                        drawTiledRow(graphics, 105 * scale, floorRowY, 240, 88);
                        drawSprite(graphics, 118 * scale - scrollX, floorRowY, loadSprite(79), 79);
                        drawTiledRow(graphics, 55 * scale, baseY + 65 * scale, 240, 11);
                        break;

                    case 12:
                        drawSprite(graphics, 26 * scale - scrollX, baseY + 70 * scale, loadSprite(1), 1);
                        drawTiledRow(graphics, 2 * scale, floorRowY, 176, 2);
                        drawTiledRow(graphics, 59 * scale, floorRowY, 176, 2);
                        drawTiledRow(graphics, 45 * scale, floorRowY, 140, 5);
                        drawTiledRow(graphics, 102 * scale, floorRowY, 140, 6);
                        drawTiledRow(graphics, 135 * scale, floorRowY, 140, 101);
                        drawTiledRow(graphics, 84 * scale, baseY + 106 * scale, 176, 8);
                        drawTiledRow(graphics, 130 * scale, floorRowY - 85 * scale, 240, 94);
                        drawTiledRow(graphics, 150 * scale, floorRowY - 49 * scale, 176, 109);
                        break;

                    case 13:
                        for (row = 0; row < 4; row++) {
                            drawSprite(graphics, 76 * scale + row * 23 * scale - scrollX, floorRowY - 12 * scale, sprites[145], 145);
                        }
                        drawSprite(graphics, 11 * scale - scrollX, baseY + 73 * scale, loadSprite(106), 106);
                        drawTiledRow(graphics, 13 * scale, floorRowY - 38 * scale, 240, 111);
                        drawTiledRow(graphics, 61 * scale, floorRowY, 39, 102);
                        // 61 * scale + 14 * scale is the same as 75 * scale. It keeps the usual
                        // 14-unit gap between a 102 row and its 103 row.
                        drawTiledRow(graphics, 61 * scale + 14 * scale, floorRowY, 39, 103);
                        drawTiledRow(graphics, 11 * scale, floorRowY, 320, 29);
                        drawTiledRow(graphics, 25 * scale, floorRowY, 320, 88);
                        break;

                    case 14:
                        for (row = 0; row < 3; row++) {
                            drawSprite(graphics, row * 23 * scale - scrollX, floorRowY - 12 * scale, sprites[145], 145);
                            drawSprite(graphics, 107 * scale + row * 23 * scale - scrollX, floorRowY - 12 * scale, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 78 * scale, baseY + 58 * scale, 176, 11);
                        drawTiledRow(graphics, 82 * scale, floorRowY - 62 * scale, 176, 14);
                        drawTiledRow(graphics, 0, floorRowY, 39, 102);
                        drawTiledRow(graphics, 14 * scale, floorRowY, 39, 103);
                        break;

                    case 15:
                        for (row = 0; row < 4; row++) {
                            drawSprite(graphics, 5 * scale + row * 23 * scale - scrollX, floorRowY - 12 * scale, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 0, floorRowY, 240, 102);
                        drawTiledRow(graphics, 14 * scale, floorRowY, 240, 103);
                        drawTiledRow(graphics, 39 * scale, floorRowY, 240, 102);
                        drawTiledRow(graphics, 53 * scale, floorRowY, 240, 103);
                        drawSprite(graphics, 146 * scale - scrollX, floorRowY, loadSprite(77), 77);
                        break;

                    case 16:
                        for (row = 0; row < 4; row++) {
                            drawSprite(graphics, 76 * scale + row * 23 * scale - scrollX, floorRowY - 12 * scale, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 100 * scale, floorRowY, 39, 102);
                        drawTiledRow(graphics, 114 * scale, floorRowY, 39, 103);
                        drawSprite(graphics, 11 * scale - scrollX, floorRowY - 35 * scale, loadSprite(81), 81);
                        drawSprite(graphics, 0 - scrollX, floorRowY, loadSprite(89), 89);
                        drawTiledRow(graphics, 46 * scale, floorRowY, 320, 88);
                        drawTiledRow(graphics, 58 * scale, floorRowY, 320, 29);
                        break;

                    case 17:
                        for (row = 0; row < 3; row++) {
                            drawSprite(graphics, row * 23 * scale - scrollX, floorRowY - 12 * scale, sprites[145], 145);
                            drawSprite(graphics, 107 * scale + row * 23 * scale - scrollX, floorRowY - 12 * scale, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 78 * scale, baseY + 58 * scale, 176, 11);
                        drawTiledRow(graphics, 87 * scale, floorRowY - 42 * scale, 240, 111);
                        drawTiledRow(graphics, 0, floorRowY, 39, 102);
                        drawTiledRow(graphics, 14 * scale, floorRowY, 39, 103);
                        break;

                    case 18:
                        for (row = 0; row < 4; row++) {
                            drawSprite(graphics, 5 * scale + row * 23 * scale - scrollX, floorRowY - 12 * scale, sprites[145], 145);
                        }
                        drawTiledRow(graphics, 0, floorRowY, 240, 102);
                        drawTiledRow(graphics, 14 * scale, floorRowY, 240, 103);
                        drawTiledRow(graphics, 39 * scale, floorRowY, 240, 102);
                        drawTiledRow(graphics, 53 * scale, floorRowY, 240, 103);
                        drawSprite(graphics, 146 * scale - scrollX, floorRowY, loadSprite(77), 77);
                        drawTiledRow(graphics, 109 * scale, floorRowY - 48 * scale, 176, 8);
                        break;
                    }
                    break;

                // Area 4 always draws the divider at baseY + 108. On screens 1 to 6 it draws a
                // single row at lowerRowY, using index 19 for screens 1 to 3 and index 87 for 4 to
                // 6, with index 86 one scale unit lower. Screens 7 and above get the 167/4 row
                // above floorRowY.
                case 4:
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawDivider(graphics, baseY + 108, 23);
                    if (cellIndex <= 6) {
                        if (cellIndex <= 3) {
                            // On screens 1 to 6 this row is drawn before its 86 row, the reverse
                            // of the order in areas 2 and 3, so here 86 ends up painted over 19 or
                            // 87.
                            drawTiledRow(graphics, 0, lowerRowY, 15, 19);
                        } else {
                            drawTiledRow(graphics, 0, lowerRowY, 15, 87);
                        }
                        drawTiledRow(graphics, 0, lowerRowY + 1 * scale, 24, 86);
                    } else {
                        drawTiledRow(graphics, 0, floorRowY - 3 * scale, 24, 167);
                        drawTiledRow(graphics, 0, floorRowY - 3 * scale, 15, 4);
                    }
                    switch (cellIndex) {

                    case 1:
                        // On screens 1 to 6 of this area every piece is placed from lowerRowY or
                        // baseY. upperRowY is not used in area 4.
                        drawSprite(graphics, checkpoints[1] * cellWidth - 33 * scale, lowerRowY - 42 * scale, sprites[160], 160);
                        drawTiledRow(graphics, 85 * scale, baseY + 58 * scale, 240, 94);
                        // The x here is scrollX itself, not a constant, while the labels[65]
                        // text placed on it stays at a fixed x of 4. Area 6 screens 1 and 10 use
                        // the same pairing.
                        drawTiledRow(graphics, scrollX, lowerRowY - 54 * scale, 320, 76);
                        drawText(graphics, 4, lowerRowY - 54 * scale + 3, labels[65], 4, 1);
                        break;

                    case 2:
                        drawSprite(graphics, 65 * scale - scrollX, baseY + 120 * scale, loadSprite(81), 81);
                        drawTiledRow(graphics, 30 * scale, lowerRowY, 110, 104);
                        break;

                    case 3:
                        drawSprite(graphics, 63 * scale - scrollX, baseY + 120 * scale, loadSprite(82), 82);
                        drawTiledRow(graphics, 85 * scale, baseY + 58 * scale, 240, 94);
                        break;

                    case 4:
                        drawSprite(graphics, checkpoints[1] * cellWidth - 33 * scale, lowerRowY - 42 * scale, sprites[157], 157);
                        drawTiledRow(graphics, 125 * scale, lowerRowY, 240, 88);
                        break;

                    case 5:
                        drawTiledRow(graphics, 85 * scale, baseY + 58 * scale, 240, 94);
                        drawTiledRow(graphics, 10 * scale, lowerRowY, 45, 7);
                        break;

                    case 6:
                        drawSprite(graphics, 75 * scale - scrollX, lowerRowY, loadSprite(62), 62);
                        drawTiledRow(graphics, 110 * scale, lowerRowY, 240, 91);
                        break;

                    case 7:
                        drawTiledRow(graphics, 90 * scale, baseY + 72 * scale, 50, 27);
                        drawTiledRow(graphics, 3 * scale, floorRowY, 121, 32);
                        drawTiledRow(graphics, 32 * scale, floorRowY, 121, 32);
                        drawTiledRow(graphics, 61 * scale, floorRowY, 121, 32);
                        // Six copies of sprite 31, 15 scale units apart, at x 4 to 79 at scale 1.
                        // The following loop adds three more, 30 units apart, at 130, 160 and 190.
                        for (row = 0; row < 6; row++) {
                            drawSprite(graphics, 4 * scale + row * 15 * scale - scrollX, floorRowY, sprites[31], 31);
                        }
                        for (row = 0; row < 3; row++) {
                            drawSprite(graphics, 130 * scale + row * 30 * scale - scrollX, floorRowY, sprites[31], 31);
                        }
                        break;

                    case 8:
                        drawSprite(graphics, 10 * scale - scrollX, baseY + 63 * scale, loadSprite(16), 16);
                        drawTiledRow(graphics, 3 * scale, floorRowY, 176, 15);
                        drawTiledRow(graphics, 110 * scale, floorRowY, 176, 15);
                        break;

                    case 9:
                        // The image starts 25 scale units left of the screen edge plus any scroll,
                        // so at scale 1 with no scroll its x is -25.
                        drawSprite(graphics, -25 * scale - scrollX, baseY + 63 * scale, loadSprite(16), 16);
                        drawTiledRow(graphics, 3 * scale, floorRowY, 60, 15);
                        break;
                    }
                    break;

                // Area 5 has no white fill. The 146 row drawn first at 0, 0 is the bottom layer,
                // followed by the repeated strip, then clouds and the 162 row. Pieces in this area
                // mostly pass x without subtracting scrollX. Screen 13's sprite 154 is the
                // exception.
                case 5:
                    drawTiledRow(graphics, 0, 0, 8, 146);
                    // The loop runs screenWidth / 16 + 1 times with integer division. For example,
                    // width 176 gives 12 passes at x 0 to 176 at scale 1, and width 128 gives 9
                    // passes. The count depends only on screenWidth, while each step grows with
                    // scale.
                    for (row = 0; row < screenWidth / 16 + 1; row++) {
                        // drawImageFull receives no tile index, so the TileBase.spriteShiftX and
                        // TileBase.spriteShiftY entries for 171 are scaled and subtracted here from
                        // both coordinates. The y also adds 16 scale units below floorRowY.
                        drawImageFull(graphics, 16 * row * scale - TileBase.spriteShiftX[171] * scale, floorRowY + 16 * scale - TileBase.spriteShiftY[171] * scale, sprites[171]);
                    }
                    drawScatteredSprites(graphics);
                    drawTiledRow(graphics, 0, floorRowY, 49, 162);
                    // The three-sprite pattern repeats every three screens. Screens 1, 4, 7, 10,
                    // 13 and 16 give remainder 1, and screens 2, 5, 8, 11 and 14 give remainder 2.
                    // Screens 3, 6, 9, 12 and 15, and any cellIndex that is a multiple of 3, take
                    // the last branch.
                    if (cellIndex % 3 == 1) {
                        drawSprite(graphics, 0, floorRowY, sprites[151], 151);
                        drawSprite(graphics, 92 * scale, floorRowY, sprites[150], 150);
                        drawSprite(graphics, 191 * scale, floorRowY, sprites[151], 151);
                    } else if (cellIndex % 3 == 2) {
                        // The first sprite begins 45 scale units left of the screen edge, so only
                        // part of it shows.
                        drawSprite(graphics, -45 * scale, floorRowY, sprites[150], 150);
                        drawSprite(graphics, 54 * scale, floorRowY, sprites[151], 151);
                        drawSprite(graphics, 146 * scale, floorRowY, sprites[150], 150);
                    } else {
                        drawSprite(graphics, 0, floorRowY, sprites[150], 150);
                        drawSprite(graphics, 99 * scale, floorRowY, sprites[151], 151);
                        drawSprite(graphics, 191 * scale, floorRowY, sprites[150], 150);
                    }
                    switch (cellIndex) {

                    // Screen 1 adds nothing beyond the shared backdrop and the remainder-1 pattern
                    // above.
                    case 1:
                        break;

                    case 2:
                        drawTiledRow(graphics, 45 * scale, floorRowY, 95, 156);
                        break;

                    case 3:
                        // The + 2 on floorRowY is unscaled, unlike the * scale offsets of the
                        // neighbouring screens. Screen 9 uses the same nudge for sprite 155.
                        drawSprite(graphics, 90 * scale, floorRowY + 2, sprites[155], 155);
                        break;

                    case 4:
                        drawSprite(graphics, 20 * scale, floorRowY, sprites[156], 156);
                        drawTiledRow(graphics, 110 * scale, floorRowY - 10 * scale, 80, 136);
                        break;

                    case 5:
                        drawSprite(graphics, 75 * scale, floorRowY - 10 * scale, sprites[143], 143);
                        break;

                    case 6:
                        drawTiledRow(graphics, 45 * scale, floorRowY - 20 * scale, 320, 136);
                        drawSprite(graphics, 110 * scale, floorRowY - 8 * scale, sprites[153], 153);
                        break;

                    case 7:
                        drawTiledRow(graphics, 20 * scale, floorRowY - 10 * scale, 120, 136);
                        drawSprite(graphics, 50 * scale, floorRowY, sprites[152], 152);
                        break;

                    case 8:
                        drawSprite(graphics, 10 * scale, floorRowY + 7 * scale, sprites[158], 158);
                        drawSprite(graphics, 95 * scale, floorRowY - 10 * scale, sprites[143], 143);
                        break;

                    case 9:
                        drawSprite(graphics, 60 * scale, floorRowY + 2, sprites[155], 155);
                        break;

                    case 10:
                        drawTiledRow(graphics, 0, floorRowY - 10 * scale, 25, 136);
                        break;

                    case 11:
                        drawSprite(graphics, 20 * scale, floorRowY + 3 * scale, sprites[154], 154);
                        drawTiledRow(graphics, 120 * scale, floorRowY - 15 * scale, 20, 156);
                        break;

                    case 12:
                        drawTiledRow(graphics, 10 * scale, floorRowY - 15 * scale, 20, 156);
                        break;

                    case 13:
                        drawTiledRow(graphics, 10 * scale, floorRowY - 15 * scale, 240, 156);
                        drawTiledRow(graphics, 25 * scale, floorRowY - 15 * scale, 240, 156);
                        drawSprite(graphics, 80 * scale - scrollX, floorRowY + 3 * scale, sprites[154], 154);
                        break;

                    case 14:
                        drawTiledRow(graphics, 75 * scale, floorRowY - 10 * scale, 30, 143);
                        break;

                    case 15:
                        drawTiledRow(graphics, 25 * scale, floorRowY - 10 * scale, 50, 143);
                        drawTiledRow(graphics, 5 * scale, floorRowY - 10 * scale, 50, 136);
                        break;

                    case 16:
                        drawSprite(graphics, 5 * scale, floorRowY - 10 * scale, sprites[143], 143);
                        drawSprite(graphics, 115 * scale, floorRowY - 10 * scale, sprites[143], 143);
                        drawTiledRow(graphics, 90 * scale, floorRowY - 10 * scale, 80, 136);
                        drawTiledRow(graphics, 110 * scale, floorRowY - 10 * scale, 30, 143);
                        drawTiledRow(graphics, 140 * scale, floorRowY - 10 * scale, 25, 136);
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
                    // with floorRowY 180, white covers y 138 to 156 and green 0xBBDFBB covers 157
                    // to
                    // 175. The 116 row then starts at 176. The white fill paints over any earlier
                    // row that reaches into that band.
                    graphics.fillRect(0, floorRowY - 4 * scale - 38 * scale, screenWidth, 19 * scale);
                    graphics.setColor(0xBBDFBB);
                    graphics.fillRect(0, floorRowY - 4 * scale - 19 * scale, screenWidth, 19 * scale);
                    drawTiledRow(graphics, 0, floorRowY - 4 * scale, 24, 116);
                    switch (cellIndex) {
                    case 1:
                        drawTiledRow(graphics, 0, floorRowY, 176, 112);
                        drawTiledRow(graphics, 52 * scale, floorRowY, 240, 114);
                        drawTiledRow(graphics, 96 * scale, floorRowY, 240, 114);
                        drawTiledRow(graphics, 144 * scale, floorRowY, 240, 126);
                        drawTiledRow(graphics, 0, baseY + 59 * scale, 94, 127);
                        // Screen 1 passes 320 as the row's third argument, and screen 10 passes
                        // 240 for the same piece at the same place.
                        drawTiledRow(graphics, scrollX, floorRowY - 68 * scale, 320, 76);
                        drawText(graphics, 4, floorRowY - 68 * scale + 3, labels[65], 4, 1);
                        break;
                    case 2:
                        drawTiledRow(graphics, 24 * scale, floorRowY, 176, 128);
                        drawTiledRow(graphics, 72 * scale, floorRowY, 240, 128);
                        drawTiledRow(graphics, 120 * scale, floorRowY, 240, 125);
                        drawTiledRow(graphics, 144 * scale, floorRowY, 240, 125);
                        break;
                    case 3:
                        drawTiledRow(graphics, 72 * scale, baseY + 82 * scale, 240, 129);
                        drawTiledRow(graphics, 47 * scale, floorRowY - 5 * scale, 80, 119);
                        drawTiledRow(graphics, 108 * scale, floorRowY, 240, 126);
                        drawTiledRow(graphics, 64 * scale, baseY + 59 * scale, 94, 127);
                        break;
                    case 4:
                        drawTiledRow(graphics, 47 * scale, floorRowY - 5 * scale, 176, 130);
                        drawTiledRow(graphics, 120 * scale, floorRowY, 240, 114);
                        drawTiledRow(graphics, 24 * scale, floorRowY, 80, 124);
                        break;
                    case 5:
                        // Screen 5 adds only index 113, and screen 7 adds nothing beyond the
                        // shared layers.
                        drawTiledRow(graphics, 0, floorRowY, 48, 113);
                        break;
                    case 6:
                        drawTiledRow(graphics, 36 * scale, floorRowY - 5 * scale, 90, 120);
                        drawTiledRow(graphics, 22 * scale, floorRowY, 240, 114);
                        drawTiledRow(graphics, 76 * scale, floorRowY, 240, 114);
                        break;
                    case 7:
                        break;
                    case 8:
                        drawTiledRow(graphics, 65 * scale, floorRowY - 5 * scale, 80, 119);
                        drawTiledRow(graphics, 10 * scale, floorRowY, 80, 132);
                        drawTiledRow(graphics, 34 * scale, floorRowY, 80, 132);
                        drawTiledRow(graphics, 0, baseY + 59 * scale, 64, 127);
                        break;
                    case 9:
                        drawTiledRow(graphics, 25 * scale, floorRowY, 80, 132);
                        drawTiledRow(graphics, 49 * scale, floorRowY, 80, 132);
                        drawTiledRow(graphics, 37 * scale, floorRowY - 23 * scale, 80, 132);
                        break;
                    case 10:
                        drawTiledRow(graphics, 65 * scale, floorRowY - 5 * scale, 80, 119);
                        drawTiledRow(graphics, 10 * scale, floorRowY, 80, 132);
                        drawTiledRow(graphics, 34 * scale, floorRowY, 80, 132);
                        drawTiledRow(graphics, 22 * scale, floorRowY - 23 * scale, 80, 132);
                        drawTiledRow(graphics, 0, baseY + 59 * scale, 64, 127);
                        drawTiledRow(graphics, scrollX, floorRowY - 68 * scale, 240, 76);
                        drawText(graphics, 4, floorRowY - 68 * scale + 3, labels[65], 4, 1);
                        break;
                    }
                    break;

                // Area 7: white fill, the 146 row at the top, index 33 at floorRowY, clouds, then
                // the 140 row also at floorRowY. The upper band, 15 scale units above floorRowY,
                // follows and differs by screen.
                case 7:
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawTiledRow(graphics, 0, 0, 8, 146);
                    drawTiledRow(graphics, 0, floorRowY, 24, 33);
                    drawScatteredSprites(graphics);
                    drawTiledRow(graphics, 0, floorRowY, 12, 140);
                    // Screens 1, 7 and 8 get one 121 row. Screens 3 and 5 get a 141, 141, 121, 121
                    // mix. Screens 2, 4 and 6, and any other cellIndex, take the last branch with
                    // a 121, 121, 141, 141 mix at different x positions.
                    if (cellIndex == 1 || cellIndex == 7 || cellIndex == 8) {
                        drawTiledRow(graphics, 0, floorRowY - 15 * scale, 12, 121);
                    } else if (cellIndex == 3 || cellIndex == 5) {
                        drawTiledRow(graphics, 0, floorRowY - 15 * scale, 72, 141);
                        drawTiledRow(graphics, 47 * scale, floorRowY - 15 * scale, 72, 141);
                        drawTiledRow(graphics, 24 * scale, floorRowY - 15 * scale, 72, 121);
                        drawTiledRow(graphics, 36 * scale, floorRowY - 15 * scale, 72, 121);
                    } else {
                        drawTiledRow(graphics, 0, floorRowY - 15 * scale, 72, 121);
                        drawTiledRow(graphics, 12 * scale, floorRowY - 15 * scale, 72, 121);
                        drawTiledRow(graphics, 25 * scale, floorRowY - 15 * scale, 72, 141);
                        drawTiledRow(graphics, 48 * scale, floorRowY - 15 * scale, 72, 141);
                    }
                    switch (cellIndex) {

                    case 1:
                        break;

                    case 2:
                        drawTiledRow(graphics, 0, floorRowY, 48, 142);
                        break;

                    case 3:
                        // baseY + 139 * scale + 2 puts these index 49 rows 30 scale units lower
                        // than area 1's matching rows at baseY + 109 * scale + 2. The + 2 stays
                        // unscaled.
                        drawTiledRow(graphics, 48 * scale, baseY + 139 * scale + 2, 120, 49);
                        drawTiledRow(graphics, 73 * scale, baseY + 139 * scale + 2, 120, 49);
                        drawTiledRow(graphics, 28 * scale, floorRowY, 118, 142);
                        break;

                    case 4:
                        drawTiledRow(graphics, 18 * scale, floorRowY, 200, 136);
                        drawTiledRow(graphics, 72 * scale, floorRowY, 240, 68);
                        drawTiledRow(graphics, 96 * scale, floorRowY, 240, 68);
                        break;

                    case 5:
                        drawTiledRow(graphics, 72 * scale, baseY + 139 * scale + 2, 120, 49);
                        drawTiledRow(graphics, 48 * scale, floorRowY, 176, 143);
                        break;

                    case 6:
                        drawTiledRow(graphics, 50 * scale, floorRowY, 118, 142);
                        drawTiledRow(graphics, 15 * scale, floorRowY, 200, 136);
                        drawTiledRow(graphics, 135 * scale, floorRowY, 200, 136);
                        drawTiledRow(graphics, 72 * scale, baseY + 139 * scale + 2, 120, 49);
                        drawTiledRow(graphics, 97 * scale, baseY + 139 * scale + 2, 120, 49);
                        break;

                    case 7:
                        drawTiledRow(graphics, 0, baseY + 139 * scale + 2, 50, 49);
                        drawTiledRow(graphics, 75 * scale, baseY + 139 * scale + 2, 100, 49);
                        drawTiledRow(graphics, 30 * scale, floorRowY, 100, 142);
                        break;

                    case 8:
                        drawTiledRow(graphics, 24 * scale, floorRowY, 240, 68);
                        // Three copies of sprite 68, 18 scale units apart: x 46, 64 and 82 at
                        // scale 1 with no scroll. They sit over the 68 row just drawn at 24 scale
                        // units.
                        for (row = 0; row < 3; row++) {
                            drawSprite(graphics, 46 * scale + 18 * row * scale - scrollX, floorRowY, sprites[68], 68);
                        }
                        break;
                    }
                    break;
            }
        } catch (Exception ex) {
        }
    }

/*
 * Draws a scrolling stage backdrop, scatters random decorative sprites, locates marker columns in
 * stage tile maps and rolls items and enemies for map columns. All state lives in static fields,
 * many of which (row, buttonState, baseY, attackReach, attackHeight, areaIndex, cellHeight) are
 * scratch values that each method overwrites. Order matters: drawBackground sets baseY, and
 * drawScatteredSprites then reads it. spawnAt reads row and buttonState as the current column and
 * row, so it must run while the caller's column loop holds them. spawnAt also replaces baseY with a
 * random roll.
 */

   // Scatters sprite 42 at random spots in four quadrants, and sometimes draws sprite 43
   private void drawScatteredSprites(Graphics graphics) {
      // areaIndex is the number of 13-pixel columns and cellHeight is half the number of 10-pixel
      // rows below baseY. For example, a 128x128 screen with offsetY 0 gives areaIndex 9 and
      // cellHeight 6.
      areaIndex = screenWidth / 13;
      cellHeight = (screenHeight + offsetY) / 10 / 2;
      row = 0;
      // Each pass places one sprite in each quadrant, splitting left and right at areaIndex/2 and
      // top and bottom at cellHeight/2, so up to eight copies are drawn.
      while(row < 2) {
         attackReach = randomBetween(0, areaIndex / 2) * 13 + randomBetween(0, 6);
         attackHeight = randomBetween(1, cellHeight / 2) * 10 + randomBetween(0, 5);
         // A copy is skipped when its y lands at or below centerY + 20.
         if (baseY + offsetY + attackHeight < centerY + 20) {
            this.drawSprite(graphics, attackReach, baseY + offsetY + attackHeight, this.sprites[42], 42);
         }

         attackReach = randomBetween(areaIndex / 2, areaIndex) * 13 + randomBetween(0, 6);
         attackHeight = randomBetween(1, cellHeight / 2) * 10 + randomBetween(0, 5);
         if (baseY + offsetY + attackHeight < centerY + 20) {
            this.drawSprite(graphics, attackReach, baseY + offsetY + attackHeight, this.sprites[42], 42);
         }

         attackReach = randomBetween(0, areaIndex / 2) * 13 + randomBetween(0, 6);
         attackHeight = randomBetween(cellHeight / 2, cellHeight) * 10 + randomBetween(0, 5);
         if (baseY + offsetY + attackHeight < centerY + 20) {
            this.drawSprite(graphics, attackReach, baseY + offsetY + attackHeight, this.sprites[42], 42);
         }

         attackReach = randomBetween(areaIndex / 2, areaIndex) * 13 + randomBetween(0, 6);
         attackHeight = randomBetween(cellHeight / 2, cellHeight) * 10 + randomBetween(0, 5);
         if (baseY + offsetY + attackHeight < centerY + 20) {
            this.drawSprite(graphics, attackReach * scale, baseY + offsetY + attackHeight * scale, this.sprites[42], 42);
         }

         ++row;
      }

      // Only a roll below 3 adds the extra sprite 43, snapped to a 25-pixel grid horizontally and
      // to one of a few 25-pixel steps below baseY.
      if (randomBetween(0, 4) < 3) {
         this.drawSprite(graphics, randomBetween(0, screenWidth / 50 * scale) * 25 * scale, baseY + offsetY + 20 * scale + randomBetween(0, 3) * 25 * scale, this.sprites[43], 43);
      }

   }

   // Finds the columns that hold tile 10 in the current stage map
   private void findMarkers() {
      // Both markers reset to 0, so a map without tile 10 leaves column 0, which cannot be told
      // apart from a real marker in column 0.
      upperDoorColumn = lowerDoorColumn = 0;
      if (layoutMode == 2) {
         for(row = 0; row < columns; ++row) {
            for(buttonState = 0; buttonState < 2; ++buttonState) {
               // In this mode each stage holds two 11-entry rows (stride 22). For example, stage
               // 2, row 1, column 3 reads index 22 + 11 + 3 = 36. columns must not exceed 11,
               // or the read runs into the next row.
               switch(attackReach = MapData.tileLayers[currentMap - 1][(cellIndex - 1) * 22 + buttonState * 11 + row]) {
               case 10:
                  // Row 0 sets lowerDoorColumn and row 1 sets upperDoorColumn; if a row has
                  // several matches, the last one wins.
                  if (buttonState == 0) {
                     lowerDoorColumn = row;
                  } else {
                     upperDoorColumn = row;
                  }
               }
            }
         }
      } else {
         // Each stage otherwise holds one 11-entry row, with its row number offset per world. For
         // example, world 3, stage 1 gives mapRow 8 and a start index of 77.
         if (currentMap == 3) {
            mapRow = cellIndex + 7;
         } else if (currentMap == 2) {
            mapRow = cellIndex + 12;
         } else {
            mapRow = cellIndex;
         }

         for(row = 0; row < columns; ++row) {
            attackReach = MapData.tileLayers[currentMap - 1][(mapRow - 1) * 11 + row];
            switch(attackReach) {
            case 10:
               lowerDoorColumn = row;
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
      this.drawTiledRow(graphics, 0, 0, 8, 146);
      this.drawSprite(graphics, 40 * scale, 30 * scale, this.sprites[43], 43);
      this.drawTiledRow(graphics, 0, baseY + 18 * scale, 24, 33);
      this.drawTiledRow(graphics, 0, baseY, 24, 33);

      row = 0;
      // One tile more than screenWidth/12 covers the partly visible tile at the right edge. All
      // tiles shift left by scrollX plus 35.
      while(row < screenWidth / 12 + 1) {
         this.drawSprite(graphics, 42 * scale + 12 * row * scale - scrollX - 35, baseY, this.sprites[140], 140);
         ++row;
      }

      row = 0;
      // Four repeats of a 72-pixel group: two sprite 121s at offsets 0 and 12, then two sprite
      // 141s at offsets 25 and 48, all 15 pixels above the ground line.
      while(row < 4) {
         this.drawSprite(graphics, 42 * scale + 72 * row * scale - scrollX - 35, baseY - 15 * scale, this.sprites[121], 121);
         this.drawSprite(graphics, 42 * scale + 12 * scale + 72 * row * scale - scrollX - 35, baseY - 15 * scale, this.sprites[121], 121);
         this.drawSprite(graphics, 42 * scale + 25 * scale + 72 * row * scale - scrollX - 35, baseY - 15 * scale, this.sprites[141], 141);
         this.drawSprite(graphics, 42 * scale + 48 * scale + 72 * row * scale - scrollX - 35, baseY - 15 * scale, this.sprites[141], 141);
         ++row;
      }

      // These sprites follow centerX rather than scrollX, so they move apart from the scrolling
      // strips.
      this.drawSprite(graphics, centerX + 50 * scale, baseY - 3 * scale, this.sprites[143], 143);
      this.drawSprite(graphics, centerX, baseY - 2 * scale, this.sprites[136], 136);
      this.drawSprite(graphics, 18 * scale, baseY - 7 * scale + 2, this.sprites[49], 49);
      this.drawSprite(graphics, 18 * scale + 25 * scale, baseY - 7 * scale + 2, this.sprites[49], 49);
      // Resets the clip before the bottom bar, so that the 11-pixel black strip is drawn over the
      // whole width.
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, screenHeight - 11, screenWidth, 11);
   }

   // Rolls an item for the slot and may spawn an enemy in the current column
   private void spawnAt(int cell, int tileBase) {
      // The body runs in every gameState except 17, 18 and 19. In state 16 it runs only when
      // bossState is 1.
      if (lastMode != 18) {
         if (lastMode != 19) {
            if (lastMode != 17) {
               if (lastMode != 16 || bossState == 1) {
                  if (cellItems[cell] == 0) {
                     // A roll below 5 gives item 42, but only when bonusCount is positive. A roll
                     // from 5 to 8 picks from the weighted table below. Any other roll leaves the
                     // slot empty.
                     if ((attackHeight = randomBetween(0, 200)) < 9) {
                        if (attackHeight < 5) {
                           if (bonusCount > 0) {
                              cellItems[cell] = 42;
                           }
                        } else {
                           // baseY is reused here as the roll, which overwrites the ground line
                           // until drawBackground recomputes it. The bands work as follows: under
                           // 15 gives 25, 15 to 37 gives 33, 38 to 54 gives 43, and so on up to 98
                           // and above, which gives 35.
                           if ((baseY = randomBetween(0, 100)) < 15) {
                              attackReach = 25;
                           } else if (baseY < 38) {
                              attackReach = 33;
                           } else if (baseY < 55) {
                              attackReach = 43;
                           } else if (baseY < 68) {
                              attackReach = 32;
                           } else if (baseY < 86) {
                              attackReach = 31;
                           } else if (baseY < 94) {
                              attackReach = 37;
                           } else if (baseY < 98) {
                              attackReach = 34;
                           } else {
                              attackReach = 35;
                           }

                           cellItems[cell] = attackReach;
                        }
                     } else {
                        cellItems[cell] = 0;
                     }

                     // Quest items placed at fixed stages
                     if (cell == 5 && subQuestPhase == 1 && subQuestIndex == 0 && currentMap == 3 && cellIndex == 9) {
                        cellItems[cell] = 39;
                     }

                     if (cell == 5 && subQuestPhase == 1 && subQuestIndex == 1 && currentMap == 2 && cellIndex == 15) {
                        cellItems[cell] = 38;
                     }

                     if (cell == 5 && subQuestPhase == 1 && subQuestIndex == 2 && currentMap == 1 && cellIndex == 7) {
                        cellItems[cell] = 40;
                     }

                     if (cell == 5 && subQuestPhase == 1 && subQuestIndex == 3 && currentMap == 2 && cellIndex == 27) {
                        cellItems[cell] = 41;
                     }

                     if (cell == 5 && subQuestPhase == 1 && subQuestIndex == 4 && currentMap == 7 && cellIndex == 4) {
                        cellItems[cell] = 42;
                     }
                  }

                  // No enemy spawns once modeStep reaches 5, and none spawns in the first or
                  // last column.
                  if (modeStep != 5) {
                     if (row == 0 || row == columns - 1) {
                        return;
                     }

                     // Chance (in percent) that no enemy spawns, per world
                     switch(currentMap) {
                     case 1:
                        cellHeight = 75;
                        if (questIndex == 4) {
                           cellHeight -= 5;
                        }
                        break;
                     case 2:
                        cellHeight = 85;
                        if (questIndex == 2 || questIndex == 6) {
                           cellHeight -= 5;
                        }
                        break;
                     case 3:
                        cellHeight = 90;
                        if (questIndex == 1) {
                           cellHeight -= 5;
                        }
                        break;
                     case 4:
                        cellHeight = 80;
                        break;
                     case 5:
                        cellHeight = 65;
                        if (questIndex == 7) {
                           cellHeight -= 5;
                        }
                        break;
                     case 6:
                        cellHeight = 70;
                        if (questIndex == 5) {
                           cellHeight -= 5;
                        }
                        break;
                     case 7:
                        cellHeight = 80;
                        if (questIndex == 3) {
                           cellHeight -= 5;
                        }
                     }

                     // In boss mode, column 6 sets the skip chance to 0, so the roll starting at 0
                     // cannot fall below it and an enemy always spawns there.
                     if (bossState == 1 && row == 6) {
                        cellHeight = 0;
                     }

                     // For example, world 1 with questIndex 4 gives cellHeight 70, so only rolls
                     // of 70 or more go on to spawn.
                     if (randomBetween(0, 100) < cellHeight) {
                        return;
                     }

                     // The enemy level starts at the player's level, plus 1 or 2 for higher rolls.
                     // For example, with player level 3, a roll of 72 gives 4 and a roll of 95
                     // gives 5.
                     if ((baseY = randomBetween(0, 100)) < 65) {
                        attackHeight = actors[0].level;
                     } else if (baseY < 90) {
                        attackHeight = actors[0].level + 1;
                     } else {
                        attackHeight = actors[0].level + 2;
                     }

                     // Rolls from 56 to 69 replace the result with randomBetween(0, level) + 1, but
                     // only once the player is above level 1.
                     if (actors[0].level > 1 && baseY > 55 && baseY < 70) {
                        attackHeight = randomBetween(0, actors[0].level) + 1;
                     }

                     // Levels above 9 are pulled back to randomBetween(0, 3) + 7.
                     if (attackHeight > 9) {
                        attackHeight = randomBetween(0, 3) + 7;
                     }

                     // The boss column uses a fixed level per questIndex in place of the rolled
                     // one. Variants not listed keep the roll.
                     if (bossState == 1 && row == 6) {
                        switch(questIndex) {
                        case 2:
                        case 3:
                           attackHeight = 8;
                           break;
                        case 4:
                        case 5:
                        case 6:
                           attackHeight = 9;
                           break;
                        case 7:
                           attackHeight = 10;
                        }
                     }

                     // Levels 1 to 4 map to tier 1, levels 5 to 7 to tier 2, and the rest to tier
                     // 3.
                     if (attackHeight < 5) {
                        tempIndex = 1;
                     } else if (attackHeight < 8) {
                        tempIndex = 2;
                     } else {
                        tempIndex = 3;
                     }

                     // Each row sits 60 pixels (scaled) above the previous one, counted up from
                     // roomFloorY.
                     actors[modeStep].groundY = roomFloorY - buttonState * 60 * scale;
                     // areaIndex is 0 when the player stands right of the spawn x and 1 otherwise.
                     // It is passed to resetUnit as a side flag.
                     if (actors[0].posX > 0 + row * cellWidth + 7 * scale) {
                        areaIndex = 0;
                     } else {
                        areaIndex = 1;
                     }

                     if (bossState == 1 && row == 6) {
                        // Enemy hp is TileBase.tableData[level - 1] times 10, tripled for the boss
                        // column. For example, a value of 5 gives 50, or 150 for the boss.
                        lineIndex = TileBase.tableData[0 + (attackHeight - 1)] * 10 * 3;
                     } else {
                        lineIndex = TileBase.tableData[0 + (attackHeight - 1)] * 10;
                     }

                     // The post-increment claims the next actor slot, and the spawn x is the
                     // column start plus 7 pixels (scaled).
                     this.resetUnit(modeStep++, 1, 0 + row * cellWidth + 7 * scale, cellDrawY, areaIndex, lineIndex, tempIndex, attackHeight, tileBase);
                  }
               }
            }
         }
      }
   }

/*
 * Advances and draws one frame of the actors and short-lived effects on a Nokia full-screen
 * canvas. paintActors visits actor slots 4 down to 0. For each actor it applies a per-state
 * movement step, clamps it to the ground, draws its sprite and overlay, fires attacks or skill
 * visuals on chosen action frames, and resolves what happens when the actor's frame counter
 * reaches its limit. After that it moves up to five effects, counts down input timers, and updates
 * the player's rage, charge and level. All state lives in static fields shared across these steps,
 * so the order of the blocks matters.
 */
/**
 * All game state lives in static fields, so every call to paintActors reads and writes the same
 * values.
 */

	/**
	 * Everything below is drawn shifted up 9 pixels; the shift is undone on the last line.
	 */
	private void paintActors(Graphics graphics) {
		graphics.translate(0, -9);
		// Slots run from 4 down to 0, so the player in slot 0 is drawn last, on top of the others.
		for (row = 4; row >= 0; row--) {
			if (actors[row].active == 0) {
				continue;
			}
			// The action index picks entries from the per-kind tables and parameter arrays below.
			actorFrame = getActorFrame(row);
			if (getActorFacing(row) == 0) {
				facingSign = 1;
			} else {
				facingSign = -1;
			}

			// Movement
			switch (getActorState(row)) {
				// The value from getActorState selects the movement rule. Many cases take their step
				// from TileBase.moveSteps at a fixed base plus actorFrame; for example, state
				// 16 at action 3 moves by moveSteps[14] horizontally and by 50 vertically.
				case 8:
					break;
				case 14:
					if (actorFrame == 5) {
						moveUnitY(row, 50);
					}
					moveUnitX(row, -2);
					break;
				case 16:
					moveUnitX(row, TileBase.moveSteps[(11 + actorFrame)]);
					moveUnitY(row, 50);
					break;
				case 13:
					if (actorFrame > 2) {
						moveUnitX(row, 2);
						moveUnitY(row, TileBase.moveSteps[(4 + actorFrame)]);
					}
					break;
				// The player always moves 4. Other actors move 2 or 3 plus randomBetween(0, 2)
				// while getActorLevel is below 5 or 8, and a flat 4 after that.
				case 1:
					if (row > 0) {
						if (getActorLevel(row) < 5) {
							moveUnitX(row, 2 + randomBetween(0, 2));
						} else if (getActorLevel(row) < 8) {
							moveUnitX(row, 3 + randomBetween(0, 2));
						} else {
							moveUnitX(row, 4);
						}
					} else {
						moveUnitX(row, 4);
					}
					break;
				case 2:
					if (row > 0) {
						moveUnitX(row, 6);
					} else {
						moveUnitX(row, 8);
					}
					break;
				case 17:
					moveUnitX(row, TileBase.moveSteps[(17 + actorFrame)]);
					moveUnitY(row, TileBase.moveSteps[(25 + actorFrame)]);
					break;
				// The actor rises 5 per frame until action 8, then snaps into place. With scale 1
				// and roomFloorY 200 it lands on y 150 at action 8 and on 140 at action 9.
				case 18:
					if (actorFrame < 8) {
						moveUnitY(row, -5);
					}
					if (actorFrame == 8) {
						actors[row].posY = roomFloorY - 60 * scale + 10 * scale;
					}
					if (actorFrame == 9) {
						actors[row].posY = roomFloorY - 60 * scale;
					}
					break;
				case 50:
					moveUnitX(row, TileBase.moveSteps[103 + actorFrame]);
					break;
				case 40:
					if (actorFrame > 1) {
						moveUnitX(row, TileBase.moveSteps[(80 + actorFrame)]);
						moveUnitY(row, TileBase.moveSteps[(88 + actorFrame)]);
					}
					break;
				case 30:
					moveUnitX(row, TileBase.moveSteps[(61 + actorFrame)]);
					moveUnitY(row, TileBase.moveSteps[(71 + actorFrame)]);
					break;
				case 33:
					moveUnitX(row, TileBase.moveSteps[(41 + actorFrame)]);
					moveUnitY(row, TileBase.moveSteps[(48 + actorFrame)]);
					break;
				case 31:
					moveUnitX(row, -1);
					break;
				case 32:
					moveUnitX(row, -2);
					break;
				// Horizontal speed depends on phase: 7 for phase 2, 5 for phase 1, and no
				// horizontal move otherwise.
				case 6:
					if (actors[row].prevState == 2) {
						moveUnitX(row, 7);
					} else if (actors[row].prevState == 1) {
						moveUnitX(row, 5);
					}
					moveUnitY(row, TileBase.moveSteps[actorFrame]);
					break;
				case 7:
					if (actorFrame == 4) {
						moveUnitY(row, 50);
					} else if (actors[row].prevState == 2) {
						moveUnitX(row, 7);
					} else {
						moveUnitX(row, 3);
					}
					break;
				case 47:
					if (actorFrame == 7) {
						moveUnitY(row, 50);
					} else {
						if (actors[row].prevState == 2) {
							moveUnitX(row, 8);
						} else {
							moveUnitX(row, 5);
						}
					}
					break;
				case 48:
					if (actorFrame >= 6) {
						moveUnitX(row, 12);
					}
					if (actorFrame == 6) {
						moveUnitY(row, -12);
					}
					break;
				case 49:
					if (actorFrame > 0 && actorFrame <= 5) {
						moveUnitX(row, TileBase.moveSteps[(97 + actorFrame)]);
					}
					break;
				// At action 2 the actor is held at roomFloorY - 45*scale, unless it is in mode 0
				// and allEnemiesDefeated is 1. Later actions descend by 5 per frame.
				case 43:
					if (actorFrame == 2 && (actors[row].tileBase != 0 || allEnemiesDefeated != 1)) {
						actors[row].posY = roomFloorY - 60 * scale + 15 * scale;
					} else {
						if (actorFrame > 2) {
							moveUnitY(row, 5);
						}
					}
					break;
				default:
					break;
			}

			// Enemy-specific drawing
			switch (getActorState(row)) {
				// From action 6 on, one strip of effectImages[11] is drawn. For actions 3 to 5,
				// effectImages[10] is drawn 0x30 pixels to each side, and the right-hand copy is
				// mirrored.
				case 48:
					if ((actorFrame) >= 6) {
						drawImageFacing(graphics, actors[row].posX, actors[row].posY, effectImages[11],
								getActorFacing(row), 0x72, 0x42, 0x4c, 0x20);
					} else {
						if ((actorFrame) >= 3) {
							drawImageFull(graphics, actors[row].posX - 0x30,
									actors[row].posY + 5 - 0x34 * scale, effectImages[10]);
							drawImageFacing(graphics, actors[row].posX + 0x30,
									actors[row].posY + 5 - 0x34 * scale, effectImages[10], 1, 0x30, 0x6a, 0, 0);
						}
					}
					break;
				default:
					break;
			}

			updateTileIndex(row);

			// Item 27 under the player standing on the ground
			if (row == 0 && actors[0].posY == actors[0].groundY
					&& cellItems[actors[row].tileIndex] == 27) {
				setState(row, 38, 1);
				addActorHp(row, -15);
				cellItems[actors[row].tileIndex] = 0;
			}

			// Slots marked 40-49 in cellTiles only cap how low the actor may go. Otherwise the
			// actor snaps to groundY in two cases: when it is beyond groundY and is not kind 43,
			// or when it is at or above groundY in states 0, 1, 2, 24 or 26.
			if (cellTiles[actors[row].tileIndex] >= 40 && cellTiles[actors[row].tileIndex] < 50) {
				if (actors[row].posY > actors[row].groundY - 15 * scale) {
					actors[row].posY = actors[row].groundY - 15 * scale;
				}
			} else if (actors[row].posY > actors[row].groundY
					? actors[row].state != 43
					: getActorState(row) == 1 || getActorState(row) == 2 || getActorState(row) == 0
							|| getActorState(row) == 24 || getActorState(row) == 26) {
				actors[row].posY = actors[row].groundY;
			}

			// The kind and action select a frame entry. Bytes 0 and 1 give signed drawing offsets,
			// and byte 2 gives the overlay index.
			tempIndex = TileBase.stateFrames[actors[row].state][actorFrame];

			byte[] frameData = TileBase.headOverlays[tempIndex];
			if ((attackReach = frameData[0]) > 90) {
				attackReach -= 100;
			}

			if ((attackHeight = frameData[1]) > 90) {
				attackHeight -= 100;
			}

			areaIndex = frameData[2];

			// While freezeTimer runs, outside modes 16 and 17, the player gets a marker.
			// blinkCounter toggles each frame, so the 15x17 clip alternates between two adjacent
			// cells of arrowImage.
			if ((gameMode != 16) && (gameMode != 17) && (freezeTimer > 0) && (row == 0)) {
				if ((tempIndex != 53) && (tempIndex != 54) && (tempIndex != 109) && (tempIndex != 110)
						&& (tempIndex != 111)) {
					if (blinkCounter == 0) {
						blinkCounter = 1;
					} else {
						blinkCounter = 0;
					}

					int clipX = ((actors[row].posX - attackReach * facingSign * scale) + 12 * facingSign - 7);
					int clipY = (actors[row].posY - attackHeight * scale - 0x13);

					graphics.setClip(clipX, clipY, 15, 17);
					// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the negative x shift chooses
					// which part of the image shows through the clip.
					graphics.drawImage(arrowImage, clipX - 67 - blinkCounter * 15, clipY, 20);
					graphics.setClip(0, 0, screenWidth, screenHeight);
				}
			}
			drawImageFacing(graphics, actors[row].posX, actors[row].posY, actorSprites[tempIndex],
					getActorFacing(row), actorSprites[tempIndex].getWidth(),
					actorSprites[tempIndex].getHeight(), TileBase.frameAnchorX[tempIndex],
					TileBase.frameAnchorY[tempIndex]);

			// Overlay for non-player actors. Level 10 draws from headImages. Otherwise the sheet
			// is areaIndex / 7 + (rank - 1) * 4 with a column of areaIndex % 7 * 23; for example,
			// areaIndex 9 at rank 2 uses sheet 5 at x 46.
			if (row > 0) {
				drawX = actors[row].posX - attackReach * facingSign * scale;
				drawY = actors[row].posY - attackHeight * scale;

				if (actors[row].level == 0xa) {
					drawImageFacing(graphics, drawX, drawY, headImages[areaIndex], getActorFacing(row), 12 * scale,
							12 * scale, 0, 0);
				} else {
					drawImageRegion(graphics, drawX, drawY,
							enemyHeadImages[areaIndex / 7 + (actors[row].rank - 1 << 2)],
							getActorFacing(row), 12 * scale, 12 * scale, areaIndex % 7 * 0x17, 0);
				}

				graphics.setClip(0, 0, screenWidth, screenHeight);
			} else {
				// For the player, while rageActive is set and areaIndex is not 28, an extra overlay
				// is drawn at size 9 (area 29) or 12. The overlay below is always drawn 2 pixels
				// lower, sized 18x14 for area 28 and 12 otherwise.
				if ((rageActive == 1) && (areaIndex != 28)) {
					if (areaIndex == 29) {
						drawY = drawX = 9 * scale;
					} else {
						drawY = drawX = 12 * scale;
					}

					drawImageFacing(graphics, actors[row].posX - attackReach * facingSign * scale,
							actors[row].posY - attackHeight * scale,
							headImages[areaIndex], getActorFacing(row), drawX, drawY, 0, 0);
				} else {
					if (areaIndex == 28) {
						drawX = 18 * scale;
						drawY = 14 * scale;
					} else {
						drawY = drawX = 12 * scale;
					}
				}
				drawImageFacing(graphics, actors[row].posX - attackReach * facingSign * scale,
						actors[row].posY - attackHeight * scale + 2, headImages[areaIndex],
						getActorFacing(row), drawX, drawY, 0, 0);
			}

			// Skill visuals by state
			switch (getActorState(row)) {
				// Skill visuals keyed by the same state value. In state 12 at action 3, each frame
				// drains 130 from the player's power and spawns an effect; the last spawn argument
				// is 1 when randomBetween(0, 3) returns 1.
				case 12:
					if (actorFrame == 3) {
						actors[0].power -= 130;
						if (randomBetween(0, 3) == 1) {
							spawnEffect(row, actors[row].posX + 2 * facingSign * scale,
									actors[row].posY - 5 * scale, 1, 8 * scale, 200, 1, 1);
						} else {
							spawnEffect(row, actors[row].posX + 2 * facingSign * scale,
									actors[row].posY - 5 * scale, 1, 8 * scale, 200, 1, 0);
						}
					}
					break;
				case 34:
					if (actorFrame == 2) {
						spawnEffect(row, actors[row].posX - 6 * facingSign * scale,
								actors[row].posY - 13 * scale, 4, 10 * scale, 200, 1, 1);
					}
					// In state 34, weaponCharges is zeroed on every frame.
					actors[row].weaponCharges = 0;
					break;
				case 20:
					if (actorFrame >= 6 && actorFrame <= 9) {
						// At action 6, the player's power is set to 250 before the attack. Actions
						// 6 to 9 draw 40 segments 6 pixels wide, a 240-pixel strip running in the
						// facing direction.
						if (actorFrame == 6) {
							actors[0].power = 250;
							attackFrom(row);
						}
						for (buttonState = 0; buttonState < 40; buttonState++) {
							drawImageRegion(graphics, ((actors[row].posX + 28 * facingSign * scale) + 6
									* buttonState * facingSign), (actors[row].posY - 10 * scale - 10),
									cursorImage, getActorFacing(row), 6, 20, 164, 25);
						}
						drawImageRegion(graphics, (actors[row].posX + 11 * facingSign * scale),
								(actors[row].posY - 10 * scale - 8 * scale), cursorImage,
								getActorFacing(row), 38, 32, 139, 49);
					}
					break;
				case 13:
					drawActorSprite(graphics, 3, 4, 3, 0x21, 3);
					break;
				case 23:
					drawActorSprite(graphics, 3, 3, 12, 0x1b, 1);
					break;
				case 41:
					drawActorSprite(graphics, 4, 5, 3, 0x1d, 7);
					break;
				case 47:
					drawActorSprite(graphics, 2, 5, 2, 12, 4);
					break;
				case 39:
					drawActorSprite(graphics, 2, 3, -12, 28, 2);
					break;
				case 40:
					drawActorSprite(graphics, 3, 3, 10, 30, 6);
					drawActorSprite(graphics, 4, 4, -10, 35, 5);
					break;
				case 11:
					drawActorSprite(graphics, 2, 2, 3, 11, 0);
					break;
				case 14:
				case 31:
				case 32:
				case 33:
				case 50:
				{
					if (actorFrame != 1) {
						break;
					}
					// States 14, 31, 32, 33 and 50 draw a 24x24 cell of cursorImage above the
					// actor only at action 1.
					drawX = actors[row].posX - 6 * scale;
					drawY = actors[row].posY - 20 * scale - 6 * scale;

					graphics.setClip(drawX, drawY, 24, 24);
					graphics.drawImage(cursorImage, drawX - 139, drawY - 12, 20);
					graphics.setClip(0, 0, screenWidth, screenHeight);
				}
					break;
				case 42:
					drawX = actors[row].posX - 13 * facingSign * scale - 10;
					drawY = actors[row].posY - 12 * scale;
					graphics.setClip(drawX, drawY, 20, 6);
					graphics.drawImage(cursorImage, drawX - 139, drawY - 37, 20);

					// The first six entries are x shifts and the entries from index 6 are y
					// shifts, both picked by actorFrame - 1. For example, action 1 moves the
					// second cell by +8 in x and -4 in y. This assumes actorFrame is between 1
					// and 6.
					byte[] offsets = new byte[12];
					offsets[0] = 8;
					offsets[1] = 0x10;
					offsets[2] = 8;
					offsets[3] = -2;
					offsets[4] = 8;
					offsets[5] = 0x10;
					offsets[6] = -4;
					offsets[8] = 4;
					offsets[10] = -4;

					drawX += offsets[actorFrame - 1];
					drawY += offsets[actorFrame + 6 - 1];
					graphics.setClip(drawX, drawY, 6, 6);
					graphics.drawImage(cursorImage, drawX - 15, drawY - 73, 20);

					graphics.setClip(0, 0, screenWidth, screenHeight);
					break;
				case 46:
					if (actorFrame == 3) {
						attackFrom(row);
					}
					break;
				case 48:
					if (actorFrame == 4) {
						actors[0].power -= 500;
					}
					break;
				default:
					break;
			}

			// attackFrom runs on each frame where the state's listed action is current, so the hit
			// lands on chosen animation frames rather than on every frame.
			switch (getActorState(row)) {
				case 3:
					if (actorFrame == 1) {
						attackFrom(row);
					}
					break;
				case 21:
				case 39:
				case 4:
				case 5:
				case 11:
				case 10:
				case 7:
				case 22:
				case 45:
				case 25:
				case 27:
					if (actorFrame == 2) {
						attackFrom(row);
					}
					break;
				case 23:
				case 41:
				case 28:
				case 13:
				case 8:
					if (actorFrame == 3) {
						attackFrom(row);
					}
					break;
				case 16:
					if ((actorFrame == 2) || (actorFrame == 3)) {
						attackFrom(row);
					}
					break;
				case 29:
					if ((actorFrame == 1) || (actorFrame == 3) || (actorFrame == 5) || (actorFrame == 7)) {
						attackFrom(row);
					}
					break;
				case 40:
					if ((actorFrame == 3) || (actorFrame == 4)) {
						attackFrom(row);
					}
					break;
				case 49:
				case 30:
					if ((actorFrame == 3) || (actorFrame == 4) || (actorFrame == 5)) {
						attackFrom(row);
					}
					break;
				case 48:
					if (actorFrame >= 3 && actorFrame < 14) {
						attackFrom(row);
					}
					break;
				case 47:
					if ((actorFrame >= 2 && actorFrame <= 5)) {
						attackFrom(row);
					}
					break;
				default:
					break;
			}
			// The post-increment compares the old count with frameLimit, so this block runs on the
			// frame the limit is reached. Looping states restart by setting frameIndex back to 1.
			if (actors[row].frameLimit == actors[row].frameIndex++) {
				switch (getActorState(row)) {
					case 0:
					case 9:
					case 24:
					case 26:
					case 36:
					case 37:
						actors[row].frameIndex = 1;
						break;
					case 10:
					case 11:
					case 21:
						setState(row, 9, 1);
						break;
					case 14:
					case 33:
					case 50:
						// An actor with shots left goes to state 15; otherwise it goes to 42.
						if (actors[row].hp > 0) {
							setState(row, 15, 1);
						} else {
							setState(row, 42, 1);
						}
						break;
					// State 15 replays its last frame 8 times and then returns the actor to state
					// 0.
					case 15:
						actors[row].frameIndex = 1;
						actors[row].getUpCount++;
						if (actors[row].getUpCount == 8) {
							actors[row].getUpCount = 0;
							setState(row, 0, 0);
						}
						break;
					// State 42 counts down a per-actor counter. When it reaches zero, the player
					// either ends the bonus round or enters state 37 with gameState 11, and any
					// other actor is removed.
					case 42:
						if (actors[row].counter > 0) {
							actors[row].counter--;
						}
						if (actors[row].counter == 0) {
							if (row == 0) {
								// Ending a bonus round stores goldHundreds as the high score only
								// when it is beaten. It then switches to mode 13 and returns,
								// which skips the remaining actors and the effect update for this
								// frame.
								if (bonusCount > 0) {
									bonusCount = 0;
									bonusFrameCounter = 0;

									if (goldHundreds > highScore) {
										loadGame();
										row = 31;
										highScore = goldHundreds;
										saveGameState();
									}

									changeMode(this.graphics, 13);
									return;
								} else {
									setState(0, 37, 1);
									menuRow = 0;
									gameState = 11;
								}
							} else {
								actors[row].active = 0;
								resetActorState(row);
								if (bonusCount > 0) {
									goldHundreds += actors[row].level;
								}
							}
						} else {
							// With counter left, the actor restarts in state 46 with full shots
							// and 500 power, while the player's rage, charge and rageActive are
							// cleared.
							setState(row, 46, 1);
							actors[row].hp = actors[row].maxHp;
							actors[row].power = 500;
							actors[0].rage = 0;
							actors[0].exp = 0;
							rageActive = 0;
						}

						// Reward for a defeated actor of level L: gauge + L*10 + 30, and charge +
						// L*3 + 5 while the player is below level 9. For example, level 3 gives 60
						// gauge and 14 charge.
						if (row > 0) {
							addActorGauge(0, actors[row].level * 10 + 30);

							if (actors[0].level < 9) {
								actors[0].exp += actors[row].level * 3 + 5;
								if (actors[0].exp < 0) {
									actors[0].exp = 0;
								}
							}

							// Drop roll for kind group 10 with an empty slot: 6 in 10 by
							// randomBetween(0, 10). A second roll from 0 to 99 then picks the
							// item: under 30 gives 31, under 50 gives 33, under 65 gives 43, under
							// 75 gives 32, under 95 gives 34, and the rest give 35.
							if ((actors[row].aiMode == 0xa)
									&& (cellItems[actors[row].tileIndex] == 0)
									&& (cellTiles[actors[row].tileIndex] == 0)
									&& (randomBetween(0, 0xa) < 6)) {
								tempIndex = randomBetween(0, 0x64);
								if (tempIndex < 30) {
									lineIndex = 31;
								} else if (tempIndex < 50) {
									lineIndex = 33;
								} else if (tempIndex < 65) {
									lineIndex = 43;
								} else if (tempIndex < 75) {
									lineIndex = 32;
								} else if (tempIndex < 95) {
									lineIndex = 34;
								} else {
									lineIndex = 35;
								}

								// In mode 10 only rolls below 75 (items 31, 33, 43, 32) are
								// stored. Other modes store any item, but only for slots below 22.
								if (gameMode == 10) {
									if (tempIndex < 75) {
										cellItems[actors[row].tileIndex] = lineIndex;
									}
								} else {
									if (actors[row].tileIndex < 22) {
										cellItems[actors[row].tileIndex] = lineIndex;
									}
								}
							}
						}
						break;
					case 1:
					case 2:
						// While pauseFlag is 1, states 1 and 2 hold on their frame instead of
						// resetting.
						if (pauseFlag == 1) {
							actors[row].frameIndex = 1;
							break;
						} else {
							resetActorState(row);
						}
						break;
					case 18:
						actors[row].tileBase = 11;
						actors[row].groundY = roomFloorY - 60 * scale;
						updateTileIndex(row);
						cellY--;
						resetActorState(row);
						break;
					case 43:
					{
						actors[row].tileBase = 0;
						actors[row].groundY = roomFloorY;
						updateTileIndex(row);
						cellY++;
						resetActorState(row);
					}
						break;
					case 44:
						// The item id in the actor's slot decides the pickup effect.
						switch (cellItems[actors[row].tileIndex]) {
							case 21:
								equipWeapon(row, 25, 24, 4);
								break;
							case 22:
								equipWeapon(row, 45, 24, 5);
								break;
							case 23:
								equipWeapon(row, 34, 24, 1);
								break;
							case 24:
								equipWeapon(row, 27, 26, 3);
								break;
							case 25:
								resetActorState(row);
								freezeTimer = 300;
								break;
							case 26:
								resetActorState(row);
								break;
							case 27:
								break;
							case 28:
								if ((switchOn == 0)) {
									switchOn = 1;
								} else {
									switchOn = 0;
								}
								resetActorState(row);
								break;
							case 31:
								addActorGauge(row, 130);
								resetActorState(row);
								break;
							case 32:
								addActorHp(row, 280);
								resetActorState(row);
								break;
							case 33:
								addActorHp(row, 100);
								resetActorState(row);
								break;
							case 34:
								addMoney(10);
								// The popup x comes from the slot, and slots above 10 wrap by
								// subtracting 11; for example, slot 14 gives 3.
								effectPositions[0][0] = 4;
								effectPositions[0][1] = actors[row].tileIndex;
								effectPositions[0][2] = (actors[row].groundY - 10 * scale);
								if (effectPositions[0][1] > 10) {
									effectPositions[0][1] -= 11;
								}
								resetActorState(row);
								break;
							case 35:
								addMoney(50);
								effectPositions[1][0] = 4;
								effectPositions[1][1] = actors[row].tileIndex;
								effectPositions[1][2] = (actors[row].groundY - 10 * scale);
								if (effectPositions[1][1] > 10) {
									effectPositions[1][1] -= 11;
								}
								resetActorState(row);
								break;
							case 36:
								resetActorState(row);
								effectPositions[2][0] = 4;
								effectPositions[2][1] = actors[row].tileIndex;
								effectPositions[2][2] = (actors[row].groundY - 10 * scale);
								if (effectPositions[2][1] > 10) {
									effectPositions[2][1] -= 11;
								}
								break;
							case 37:
								actors[row].hp = actors[row].maxHp;
								actors[row].power = 1000;
								resetActorState(row);
								break;
							// Items 38 to 41 open dialogs 2, 0, 4 and 6, set gameState 5 and
							// advance subQuestPhase.
							case 38:
								dialogId = 2;
								gameState = 5;
								subQuestPhase++;
								resetActorState(row);
								break;
							case 39:
								dialogId = 0;
								gameState = 5;
								subQuestPhase++;
								resetActorState(row);
								break;
							case 40:
								dialogId = 4;
								gameState = 5;
								subQuestPhase++;
								resetActorState(row);
								break;
							case 41:
								dialogId = 6;
								gameState = 5;
								subQuestPhase++;
								resetActorState(row);
								break;
							case 42:
								// During a bonus round, item 42 adds 20 to goldHundreds and counts
								// a kill; otherwise it opens dialog 8 like the stage items.
								if (bonusCount > 0) {
									goldHundreds += 20;
									resetActorState(row);
									bonusKills++;
								} else {
									dialogId = 8;
									gameState = 5;
									subQuestPhase++;
									resetActorState(row);
								}
								break;
							case 43:
								addActorHp(row, 180);
								resetActorState(row);
								break;
							default:
								resetActorState(row);
								break;
						}
						// Every item except 28 is removed from the slot after handling.
						if (cellItems[actors[row].tileIndex] != 28) {
							cellItems[actors[row].tileIndex] = 0;
						}
						break;
					case 51:
						resetActorState(row);

						// The action type is chosen from the player's mode and the matching item
						// count, and allEnemiesDefeated moves to 2.
						if ((actors[0].tileBase == 11)) {
							if (exitFlags[2] != 0) {
								actionType = 2;
							}
						}
						if ((actors[0].tileBase == 0)) {
							if (exitFlags[3] != 0) {
								actionType = 1;
							}
						}
						allEnemiesDefeated = 2;
						break;
					case 52:
						resetActorState(row);
						break;
					default:
						resetActorState(row);
						break;
				}
			}
		}

		// Effects move by their speed, left when direction is 1 and right otherwise, and are
		// switched off once x leaves 0 to screenWidth. Only kind 12 is drawn here, and resolveShotHits
		// runs for every effect still on screen.
		for (row = 0; row < 5; row++) {
			if (effects[row].active == 0) {
				continue;
			}

			if (effects[row].direction == 1) {
				effects[row].posX -= effects[row].speed;
			} else {
				effects[row].posX += effects[row].speed;
			}
			if ((effects[row].posX > screenWidth) || (effects[row].posX < 0)) {
				effects[row].active = 0;
			} else {
				if (effects[row].kind == 12) {
						drawImageFacing(graphics, effects[row].posX, effects[row].posY,
								effectImages[8 + effects[row].variant], effects[row].direction, 0x30,
								0x20, 0, 0x1d);
					}

				// frameIndex wraps back to 0 when it reaches frameCount.
				effects[row].frame++;
				if (effects[row].frame == effects[row].frameCount) {
					effects[row].frame = 0;
				}

				resolveShotHits(row);
			}
		}
		// Input timers count down to zero. Entries 5 and 7 stay set only while their timers (4 and
		// 6) are running.
		if (counters[1] > 0) {
			counters[1]--;
		}
		if (counters[0] > 0) {
			counters[0]--;
		}
		if (counters[4] > 0) {
			counters[4]--;
		}
		if (counters[6] > 0) {
			counters[6]--;
		}
		if (counters[4] == 0) {
			counters[5] = 0;
		}
		if (counters[6] == 0) {
			counters[7] = 0;
		}

		// Full rage is capped at 1000, turns on rageActive and fills popup row 3 near the player.
		if (actors[0].rage >= 1000) {
			actors[0].rage = 1000;
			effectPositions[3][0] = 5;
			effectPositions[3][1] = actors[0].posX - 11;
			effectPositions[3][2] = actors[0].groundY - 45;
			rageActive = 1;
		}

		// Levels 1 to 8 compare exp / 10 against levelLimits[level - 1]; for example, exp 450
		// counts as 45. Leveling up clears exp, refills hp, sets power to 1000 and adds 100 to
		// money.
		if ((actors[0].level < 9) && ((actors[0].exp / 10) >= TileBase.levelLimits[actors[0].level - 1])) {
				effectPositions[4][0] = 8;
				effectPositions[4][1] = actors[0].posX - 15;
				effectPositions[4][2] = actors[0].groundY - 45;
				actors[0].exp = 0;
				actors[0].level++;
				actors[0].hp = actors[0].maxHp;
				actors[0].power = 1000;
				money += 100;
		}
		// While rageActive is 1, rage drains by 3 per frame outside modes 16 to 19, so a full 1000 runs
		// out after 334 frames.
		if ((rageActive == 1) && (gameMode != 16) && (gameMode != 17) && (gameMode != 18) && (gameMode != 19)) {
				actors[0].rage -= 3;
				if (actors[0].rage <= 0) {
					rageActive = 0;
					actors[0].rage = 0;
				}
		}
		if (freezeTimer > 0) {
			freezeTimer--;
		}
		// Undoes the 9-pixel shift applied at the start.
		graphics.translate(0, 9);
	}

/*
 * Runs the combat and movement rules of a side-scrolling brawler on a Nokia full-screen canvas.
 * actors[0] is the player, actors[1] to actors[4] are enemies, and effects holds up to five
 * projectiles. updateEnemies picks each enemy's next state from its distance to the player, while
 * attackFrom and resolveShotHits apply melee and projectile damage from per-move reach and damage
 * values. moveUnitX walks actors over a row of tile cells whose codes 40 to 49 act as raised
 * blocks, and drawCellItems paints the cell icons. All state lives in static fields, including the
 * loop counters row and buttonState that several methods reuse, so these methods must not run
 * inside one another's loops.
 */

    
    /**
     * Sets the move parameters from the attacker's getActorState value, then applies them: the
     * player hits every enemy in reach, and an enemy hits only the player. A value with no case
     * leaves the static parameters from the previous call, so an unlisted move reuses whatever move
     * ran last.
     */
    private void attackFrom(int attacker) {
        switch (getActorState(attacker)) {
            case 3:
                attackReach = 23;
                attackHeight = 10;
                areaIndex = 31;
                cellHeight = 30;
                break;
            case 4:
                attackReach = 23;
                attackHeight = 10;
                areaIndex = 31;
                cellHeight = 40;
                break;
            case 5:
                attackReach = 26;
                attackHeight = 10;
                areaIndex = 31;
                cellHeight = 50;
                break;
            case 7:
                attackReach = 25;
                attackHeight = 20;
                areaIndex = 14;
                cellHeight = 50;
                // On difficulty 1 this move's damage becomes 1000.
                if (difficulty == 1) {
                    cellHeight = 1000;
                }
                break;
            case 8:
                attackReach = 25;
                attackHeight = 10;
                areaIndex = 14;
                cellHeight = 60;
                break;
            case 10:
                attackReach = 20;
                attackHeight = 16;
                areaIndex = 31;
                cellHeight = 15;
                break;
            case 11:
                attackReach = 25;
                attackHeight = 16;
                areaIndex = 31;
                cellHeight = 18;
                break;
            case 13:
                attackReach = 25;
                attackHeight = 30;
                areaIndex = 33;
                cellHeight = 90;
                break;
            case 16:
                attackReach = 25;
                attackHeight = 10;
                areaIndex = 14;
                cellHeight = 30;
                break;
            case 19:
                attackReach = 25;
                attackHeight = 10;
                areaIndex = 31;
                cellHeight = 40;
                break;
            case 20:
                attackReach = 320;
                attackHeight = 40;
                areaIndex = 33;
                cellHeight = 1000;
                break;
            case 21:
                attackReach = 25;
                attackHeight = 16;
                areaIndex = 31;
                cellHeight = 15;
                break;
            case 22:
                attackReach = 24;
                attackHeight = 10;
                areaIndex = 31;
                cellHeight = 40;
                break;
            case 23:
                attackReach = 25;
                attackHeight = 10;
                areaIndex = 33;
                cellHeight = 70;
                break;
            case 25:
                attackReach = 32;
                attackHeight = 10;
                areaIndex = 14;
                cellHeight = 120;
                break;
            case 27:
                attackReach = 240;
                attackHeight = 30;
                areaIndex = 33;
                cellHeight = 250;
                break;
            case 28:
                attackReach = 10;
                attackHeight = 5;
                areaIndex = 31;
                cellHeight = 10;
                break;
            case 29:
                attackReach = 20;
                attackHeight = 10;
                areaIndex = 31;
                cellHeight = 20;
                break;
            case 30:
                attackReach = 25;
                attackHeight = 15;
                areaIndex = 14;
                cellHeight = 30;
                break;
            case 39:
                attackReach = -25;
                attackHeight = 10;
                areaIndex = 33;
                cellHeight = 55;
                break;
            case 40:
                attackReach = 25;
                attackHeight = 30;
                areaIndex = 33;
                cellHeight = 90;
                break;
            case 41:
                attackReach = 28;
                attackHeight = 10;
                areaIndex = 33;
                cellHeight = 80;
                break;
            case 45:
                attackReach = 40;
                attackHeight = 10;
                areaIndex = 32;
                cellHeight = 80;
                break;
            case 46:
                attackReach = 240;
                attackHeight = 10;
                areaIndex = 33;
                cellHeight = 300;
                break;
            case 47:
                attackReach = 25;
                attackHeight = 20;
                areaIndex = 31;
                cellHeight = 40;
                break;
            case 48:
                attackReach = 35;
                attackHeight = 15;
                areaIndex = 14;
                cellHeight = 80;
                break;
            case 49:
                attackReach = 25;
                attackHeight = 10;
                areaIndex = 50;
                cellHeight = 100;
                break;
            default:
                break;
        }
        
        // Applied after the switch, so it overrides every move, including the difficulty 1 value,
        // for both player and enemy attacks.
        if (difficulty == 2) {
            cellHeight = 500;
        }
        // Player branch. hitDone is cleared first so a charge-consuming move spends at most one
        // charge per call, however many enemies it hits.
        if (attacker == 0) {
            actors[0].hitDone = 0;
            if (rageActive == 1) {
                // Integer arithmetic: a damage of 50 becomes 250 / 4 = 62, and the difficulty 2
                // value 500 becomes 625.
                cellHeight = cellHeight * 5 / 4;
            }
            //<editor-fold desc="ヒーローが敵にダメージを与える">
            for (buttonState = 4; buttonState > 0; buttonState--) {
                // For moves with value 10 or 11, enemies with a smaller posY than the player are
                // skipped.
                if (((getActorState(0) == 10) || (getActorState(0) == 11)) && (actors[0].posY > actors[buttonState].posY)) {
                    continue;
                }
                // Type 0 marks an empty slot, as clearUnits leaves it.
                if (actors[buttonState].type == 0) {
                    continue;
                }
                // Targets whose value is 15 or 42 cannot be hit.
                if (getActorState(buttonState) == 15) {
                    continue;
                }
                if (getActorState(buttonState) == 42) {
                    continue;
                }
                if (isNear(0, buttonState, attackReach, attackHeight)) {
                    // For moves 25, 45 and 34, the first hit in this sweep takes one from charges;
                    // the hitDone flag stops later hits from doing so.
                    if ((actors[0].hitDone == 0) && ((getActorState(0) == 25)
                            || (getActorState(0) == 45) || (getActorState(0) == 34))) {
                        actors[0].weaponCharges--;
                        actors[0].hitDone = 1;
                    }
                    // The hit reaction is set without force, so a locked enemy keeps its current
                    // state; the knockdown below does use force.
                    setState(buttonState, areaIndex, 0);
                    // The target gets facing 1 when the attacker is at a lower posX, and 0
                    // otherwise.
                    if (actors[attacker].posX < actors[buttonState].posX) {
                        setFacing(buttonState, 1);
                    } else {
                        setFacing(buttonState, 0);
                    }
                    // A target within 13 pixels is pushed 8 pixels through moveUnitX. That call
                    // flips the sign for actors whose getActorFacing value is 1 and stops at bounds
                    // and raised cells.
                    if (isNear(0, buttonState, 13, attackHeight)) {
                        moveUnitX(buttonState, -8);
                    }
                    actors[buttonState].hp -= cellHeight;
                    
                    // Hp is clamped at zero and the actor is forced into state 14, bypassing the
                    // lock that setState otherwise honors.
                    if (actors[buttonState].hp <= 0) {
                        // An enemy defeated while the player is in state 20 gets aiMode 10.
                        if (actors[0].state == 20) {
                            actors[buttonState].aiMode = 10;
                        }
                        actors[buttonState].hp = 0;
                        setState(buttonState, 14, 1);
                    }
                    randomBetween(0, 2);
                    // Records the slot of the last enemy hit.
                    lastHitEnemy = buttonState;
                }
            }
            //</editor-fold>
            return;
        }
        
        // Enemy branch: while freezeTimer is positive, nothing below runs.
        if (freezeTimer > 0) {
            return;
        }
        
        //<editor-fold desc="敵がヒーローにダメージを与える">
        if ((getActorState(attacker) != 15) && (getActorState(attacker) != 42)
                && (getActorState(attacker) != 37)) {
            if (isNear(attacker, 0, attackReach, attackHeight)) {
                setState(0, areaIndex, 0);
                if (actors[attacker].posX < actors[0].posX) {
                    setFacing(0, 1);
                } else {
                    setFacing(0, 0);
                }
                if (isNear(attacker, 0, 13, attackHeight)) {
                    moveUnitX(0, -8);
                }
                // Each hit adds 6/5 of the damage to the player's power, clamped to 0 to 1000.
                // Damage 40 adds 48, and damage 500 at difficulty 2 adds 600 before the clamp.
                // When rageActive is 1 this step is skipped.
                if (rageActive == 0) {
                    actors[0].rage += cellHeight * 6 / 5;
                    if (actors[0].rage > 1000) {
                        actors[0].rage = 1000;
                    }
                    if (actors[0].rage < 0) {
                        actors[0].rage = 0;
                    }
                }
                // The player loses three quarters of the damage: 40 costs 30 and 500 costs 375.
                actors[0].hp -= cellHeight * 3 / 4;
                if (actors[0].hp <= 0) {
                    actors[0].hp = 0;
                    setState(0, 14, 1);
                }
                randomBetween(0, 2);
            }
        }
        //</editor-fold>
    }

    
    /**
     * Returns true when target passes withinDistance on both axes from actor, on the side chosen by
     * actor's getActorFacing value. Both reaches are first multiplied by scale. A getActorFacing
     * value other than 0 or 1 always gives false.
     */
    private boolean isNear(int actor, int target, int reachX, int reachY) {
        boolean ret = false;
        reachX = reachX * scale;
        reachY = reachY * scale;
        // With a positive reach, value 0 accepts targets whose posX is at or above actor's, and
        // value 1 accepts those at or below.
        if (reachX > 0) {
            switch (getActorFacing(actor)) {
                case 0:
                    if (actors[actor].posX <= actors[target].posX) {
                        if (withinDistance(actors[actor].posX, actors[target].posX, reachX)
                                && withinDistance(actors[actor].posY, actors[target].posY, reachY)) {
                            ret = true;
                        }
                    }
                    break;
                case 1:
                    if (actors[actor].posX >= actors[target].posX) {
                        if (withinDistance(actors[actor].posX, actors[target].posX, reachX)
                                && withinDistance(actors[actor].posY, actors[target].posY, reachY)) {
                            ret = true;
                        }
                    }
                    // With value 1, a target whose posX is exactly 4, 6 or 8 above actor's is
                    // also accepted if it passes the same distance checks.
                    if ((actors[target].posX - actors[actor].posX == 4)
                            || (actors[target].posX - actors[actor].posX == 6)
                            || (actors[target].posX - actors[actor].posX == 8)) {
                        if (withinDistance(actors[actor].posX, actors[target].posX, reachX)
                                && withinDistance(actors[actor].posY, actors[target].posY, reachY)) {
                            ret = true;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (getActorFacing(actor)) {
                case 0:
                    if (actors[actor].posX >= actors[target].posX) {
                        if (withinDistance(actors[actor].posX, actors[target].posX, -reachX)
                                && withinDistance(actors[actor].posY, actors[target].posY, reachY)) {
                            ret = true;
                        }
                    }
                    break;
                case 1:
                    if (actors[actor].posX <= actors[target].posX) {
                        if (withinDistance(actors[actor].posX, actors[target].posX, -reachX)
                                && withinDistance(actors[actor].posY, actors[target].posY, reachY)) {
                            ret = true;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return ret;
    }

    
    /**
     * Sets damage for effect shot from its kind, then hits every eligible enemy it touches. Kinds
     * other than 12 and 34 keep the previous move's values in the shared fields.
     */
    private void resolveShotHits(int shot) {
        switch (effects[shot].kind) {
            case 12:
                attackReach = 24;
                attackHeight = 20;
                // Variant 0 deals 150 and gives state 31; any other variant deals 200 and gives
                // state 33.
                if (effects[shot].variant == 0) {
                    areaIndex = 31;
                    cellHeight = 150;
                } else {
                    areaIndex = 33;
                    cellHeight = 200;
                }
                break;
            case 34:
                attackReach = 18;
                attackHeight = 25;
                areaIndex = 14;
                cellHeight = 100;
                break;
            default:
                break;
        }
        // Enemies already in one of the reaction states this code assigns (14, 31, 32, 33, 50), or
        // in 15 or 42, are skipped. An enemy a shot has just put into state 31 or 33 is therefore
        // not hit again while it holds that state. A shot that has gone inactive hits no one more.
        for (buttonState = 1; buttonState < 5 && effects[shot].active != 0; buttonState++) {
            if (actors[buttonState].type == 0) {
                continue;
            }
            if (getActorState(buttonState) == 15) {
                continue;
            }
            if (getActorState(buttonState) == 42) {
                continue;
            }
            if (getActorState(buttonState) == 31) {
                continue;
            }
            if (getActorState(buttonState) == 32) {
                continue;
            }
            if (getActorState(buttonState) == 33) {
                continue;
            }
            if (getActorState(buttonState) == 14) {
                continue;
            }
            if (getActorState(buttonState) == 50) {
                continue;
            }
            if (shotHits(shot, buttonState, attackReach, attackHeight)) {
                setState(buttonState, areaIndex, 0);
                if (effects[shot].posX < actors[buttonState].posX) {
                    setFacing(buttonState, 1);
                } else {
                    setFacing(buttonState, 0);
                }
                if (shotHits(shot, buttonState, 13, attackHeight)) {
                    moveUnitX(buttonState, -8);
                }
                actors[buttonState].hp -= cellHeight;
                if (actors[buttonState].hp <= 0) {
                    actors[buttonState].hp = 0;
                    setState(buttonState, 14, 1);
                }
                // Variant 0 shots stop at their first hit by clearing active; other variants carry
                // on through the remaining enemies in this loop.
                if (effects[shot].variant == 0) {
                    effects[shot].active = 0;
                }
                randomBetween(0, 2);
                lastHitEnemy = buttonState;
            }
        }
    }

    
    /**
     * Unlike isNear, the reaches are not multiplied by scale, and the side tests are strict.
     * Direction 0 needs the actor's posX above the effect's, direction 1 needs it below, and an
     * equal posX or any other direction value never hits.
     */
    private boolean shotHits(int shot, int actor, int reachX, int reachY) {
        switch (effects[shot].direction) {
            case 0:
                if (effects[shot].posX < actors[actor].posX) {
                    if (withinDistance(effects[shot].posX, actors[actor].posX, reachX)
                            && withinDistance(effects[shot].posY, actors[actor].posY, reachY)) {
                        return true;
                    }
                }
                break;
            case 1:
                if (effects[shot].posX > actors[actor].posX) {
                    if (withinDistance(effects[shot].posX, actors[actor].posX, reachX)
                            && withinDistance(effects[shot].posY, actors[actor].posY, reachY)) {
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    
    /**
     * Runs one AI step for each live enemy, choosing its state through setState. Nothing happens
     * while the player is in state 37 or 42.
     */
    private void updateEnemies() {
        if (actors[0].state == 37) {
            return;
        }
        if (actors[0].state == 42) {
            return;
        }
        // Enemies in excluded states (15, 31, 32, 33, 14, 50, 42) are left to finish their current
        // state.
        for (row = 1; row < 5; row++) {
            if (actors[row].type == 0) {
                continue;
            }
            if (getActorState(row) == 15) {
                continue;
            }
            if ((getActorState(row) == 31) || (getActorState(row) == 32)
                    || (getActorState(row) == 33)) {
                continue;
            }
            if ((getActorState(row) == 14) || (getActorState(row) == 50)) {
                continue;
            }
            if (getActorState(row) == 42) {
                continue;
            }
            
            //<editor-fold desc="プレイヤーとの距離に応じて攻撃">
            if (isNear(row, 0, 20, 10) && randomBetween(0, 10) == 1) {
                baseY = randomBetween(0, 100);
                switch (getActorLevel(row)) {
                    case 1:
                        if (baseY < 50) {
                            setState(row, 3, 0);
                        } else {
                            setState(row, 4, 0);
                        }
                        break;
                    case 2:
                        if (baseY < 50) {
                            setState(row, 22, 0);
                        } else {
                            setState(row, 5, 0);
                        }
                        break;
                    case 3:
                        // The first two bands both give state 3, so in this tier any roll below 50
                        // gives state 3.
                        if (baseY < 25) {
                            setState(row, 3, 0);
                        } else {
                            if (baseY < 50) {
                                setState(row, 3, 0);
                            } else {
                                if (baseY < 75) {
                                    setState(row, 22, 0);
                                } else {
                                    setState(row, 5, 0);
                                }
                            }
                        }
                        break;
                    case 4:
                        if (baseY < 30) {
                            setState(row, 3, 0);
                        } else {
                            if (baseY < 60) {
                                setState(row, 4, 0);
                            } else {
                                setState(row, 23, 0);
                            }
                        }
                        break;
                    case 5:
                        if (baseY < 30) {
                            setState(row, 3, 0);
                        } else {
                            if (baseY < 60) {
                                setState(row, 4, 0);
                            } else {
                                setState(row, 8, 0);
                            }
                        }
                        break;
                    case 6:
                        if (baseY < 30) {
                            setState(row, 22, 0);
                        } else {
                            if (baseY < 60) {
                                setState(row, 5, 0);
                            } else {
                                setState(row, 8, 0);
                            }
                        }
                        break;
                    case 7:
                        if (baseY < 30) {
                            setState(row, 22, 0);
                        } else {
                            if (baseY < 60) {
                                setState(row, 5, 0);
                            } else {
                                setState(row, 23, 0);
                            }
                        }
                        break;
                    case 8:
                        if (baseY < 30) {
                            setState(row, 3, 0);
                        } else {
                            if (baseY < 60) {
                                setState(row, 4, 0);
                            } else {
                                setState(row, 13, 0);
                            }
                        }
                        break;
                    case 9:
                        if (baseY < 30) {
                            setState(row, 3, 0);
                        } else {
                            if (baseY < 60) {
                                setState(row, 16, 0);
                            } else {
                                setState(row, 13, 0);
                            }
                        }
                        break;
                    case 10:
                        if (baseY < 25) {
                            setState(row, 3, 0);
                        } else {
                            if (baseY < 50) {
                                setState(row, 16, 0);
                            } else {
                                if (baseY < 75) {
                                    setState(row, 23, 0);
                                } else {
                                    setState(row, 13, 0);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else if (actors[row].aiMode == 1) {
                //<editor-fold desc="プレイヤーへ走って行く">
                if (actors[row].posX < (actors[0].posX - 13)) {
                    setFacing(row, 0);
                    // moveUnitX raises stuckCount each time a raised cell blocks this actor; past
                    // 10 the enemy switches to state 6 and the count restarts. setState writes the
                    // current state into prevState whenever it switches, so the 1 written just
                    // before is kept only when setState returns without switching.
                    if (actors[row].stuckCount > 10) {
                        actors[row].prevState = 1;
                        setState(row, 6, 0);
                        actors[row].stuckCount = 0;
                    } else {
                        setState(row, 1, 0);
                    }
                } else if (actors[row].posX > (actors[0].posX + 13)) {
                    setFacing(row, 1);
                    if (actors[row].stuckCount > 10) {
                        actors[row].prevState = 1;
                        setState(row, 6, 0);
                        actors[row].stuckCount = 0;
                    } else {
                        setState(row, 1, 0);
                    }
                } else if (getActorFacing(row) == 1 && actors[row].posX < (actors[0].posX - 2)) {
                    setFacing(row, 0);
                } else if (getActorFacing(row) == 0 && actors[row].posX > (actors[0].posX + 2)) {
                    setFacing(row, 1);
                } else if (++actors[row].stuckCount == 8) {
                    actors[row].stuckCount = 0;
                    switch (randomBetween(0, 3)) {
                        case 0:
                            setState(row, 0, 0);
                            break;
                        case 1:
                            setState(row, 1, 0);
                            break;
                        case 2:
                            setState(row, 2, 0);
                            break;
                        default:
                            break;
                    }
                } else {
                    setState(row, 0, 0);
                }
                //</editor-fold>
            } else {
                //<editor-fold desc="プレイヤーに気付いたら追跡開始">
                if (getActorLevel(row) > 2) {
                    if (actors[row].turnDelay == 0) {
                        if (randomBetween(0, 6) == 1) {
                            setFacing(row, 1);
                            actors[row].turnDelay = 3;
                        }
                        if (randomBetween(0, 6) == 2) {
                            setFacing(row, 0);
                            actors[row].turnDelay = 3;
                        }
                    } else if (actors[row].turnDelay > 0) {
                        actors[row].turnDelay = 0;
                        setState(row, 1, 0);
                    }
                }
                // Sight range comes from TileBase.tableData[level - 1 + 10], so level 1 reads entry
                // 10. Passing either test sets aiMode 1, which starts the chase on the next step.
                if (isNear(row, 0, TileBase.tableData[getActorLevel(row) - 1 + 10], 20)) {
                    actors[row].turnDelay = 0;
                    actors[row].aiMode = 1;
                }
                // The second test runs with facing inverted and vertical reach 10. The flip after
                // it restores facing, so the field ends unchanged.
                if (actors[row].facing == 0) {
                    actors[row].facing = 1;
                } else {
                    actors[row].facing = 0;
                }
                if (isNear(row, 0, TileBase.tableData[getActorLevel(row) - 1 + 10], 10)) {
                    actors[row].turnDelay = 0;
                    actors[row].aiMode = 1;
                }
                if (actors[row].facing == 0) {
                    actors[row].facing = 1;
                } else {
                    actors[row].facing = 0;
                }
                //</editor-fold>
            }
            //</editor-fold>
        }
    }

    
    /**
     * Moves an actor by step times scale, with the sign flipped when its getActorFacing value is 1,
     * and clamps the result between bounds[1] and bounds[0]. The column is newX / cellWidth added
     * to tileBase, or slot 22 once the column passes 10; for example, cellWidth 20 and newX 130
     * read column 6. A raised cell (code 40 to 49) blocks the move while posY is greater than
     * groundY minus 15 times scale. With groundY 100 and scale 1, posY 90 is above 85 and is
     * blocked.
     */
    private void moveUnitX(int actor, int step) {
        boolean stop = false;
        step = step * scale;
        if (getActorFacing(actor) == 1) {
            step = -step;
        }
        // An actor already at a limit and pushed further out returns at once, leaving stuckCount
        // untouched.
        if ((actors[actor].posX == bounds[0]) && (step > 0)) {
            return;
        }
        if ((actors[actor].posX == bounds[1]) && (step < 0)) {
            return;
        }
        newX = actors[actor].posX + step;
        if (newX > bounds[0]) {
            newX = bounds[0];
        }
        if (newX < bounds[1]) {
            newX = bounds[1];
        }
        if ((column = newX / cellWidth) > 10) {
            targetCell = 22;
        } else {
            targetCell = actors[actor].tileBase + column;
        }
        if ((cellTiles[targetCell] >= 40)
                && (cellTiles[targetCell] < 50)) {
            if (actors[actor].posY > (actors[actor].groundY - 15 * scale)) {
                actors[actor].stuckCount++;
                stop = true;
            } else {
                actors[actor].stuckCount = 0;
            }
        }
        // When blocked, posX stays where it was, so repeated pushes into a raised cell only grow
        // stuckCount, which updateEnemies acts on past 10.
        if (!stop) {
            actors[actor].posX = newX;
        }
    }

    
    /**
     * Adds dy times scale to posY with no bounds or cell checks.
     */
    private static void moveUnitY(int actor, int dy) {
        actors[actor].posY += dy * scale;
    }

    
    /**
     * Changes an actor's state and restarts its animation at frame 1, using the first stateFrames
     * timing of the new state. Setting the current state again does nothing, and a locked actor
     * only changes when forced is nonzero. Only states 0, 1, 2, 9, 15, 24, 26 and 36 leave the
     * actor unlocked; every other state locks it, so unforced calls are ignored while that lock
     * holds.
     */
    final void setState(int actor, int state, int forced) {
        if (actors[actor].state == state) {
            return;
        }
        if ((actors[actor].locked == 1) && (forced == 0)) {
            return;
        }
        // State 6 is never stored as prevState, so leaving state 6 keeps the state recorded before
        // it.
        if (actors[actor].state != 6) {
            actors[actor].prevState = actors[actor].state;
        }
        actors[actor].state = state;
        actors[actor].frameIndex = 1;
        actors[actor].frameLimit = TileBase.stateFrames[state][0];
        if ((state == 1) || (state == 2)
                || (state == 0) || (state == 9)
                || (state == 15) || (state == 24)
                || (state == 26) || (state == 36)) {
            actors[actor].locked = 0;
        } else {
            actors[actor].locked = 1; // disable state change from this state
        }
    }

    
    private static void setFacing(int actor, int facing) {
        actors[actor].facing = facing;
    }

    
    /**
     * Puts an actor into a freshly spawned condition: both hp fields set to hp, state 0, unlocked
     * and visible. tileIndex is set to the cell under x, so tileBase 3, x 50 and cellWidth 20 give
     * 3 + 2 = 5. groundY is not set here.
     */
    private void resetUnit(int actor, int type, int x, int y, int facing, int hp, int rank, int actorLevel, int tileBase) {
        actors[actor].type = type;
        actors[actor].posX = x;
        actors[actor].posY = y;
        actors[actor].facing = facing;
        actors[actor].maxHp = hp;
        actors[actor].hp = hp;
        actors[actor].rank = rank;
        actors[actor].level = actorLevel;
        actors[actor].tileBase = tileBase;
        actors[actor].weaponCharges = 0;
        actors[actor].weaponState = 0;
        actors[actor].weaponIdleState = 0;
        actors[actor].tileIndex = tileBase + x / cellWidth;
        actors[actor].counter = 0;
        actors[actor].rage = 0;
        actors[actor].getUpCount = 0;
        actors[actor].state = 0;
        actors[actor].prevState = 0;
        actors[actor].frameIndex = 1;
        actors[actor].frameLimit = TileBase.stateFrames[0][0];
        actors[actor].locked = 0;
        actors[actor].status = 0;
        actors[actor].aiMode = 0;
        actors[actor].hitDone = 0;
        actors[actor].active = 1;
        actors[actor].turnDelay = 0;
        actors[actor].stuckCount = 0;
    }

    
    /**
     * Empties enemy slots 1 to 4 by zeroing every field; type 0 is what the other loops test to
     * skip a slot. Slot 0, the player, is not touched.
     */
    private static void clearUnits() {
        for (int i = 1; i < 5; i++) {
            actors[i].type = 0;
            actors[i].posX = 0;
            actors[i].posY = 0;
            actors[i].groundY = 0;
            actors[i].state = 0;
            actors[i].prevState = 0;
            actors[i].frameIndex = 0;
            actors[i].frameLimit = 0;
            actors[i].facing = 0;
            actors[i].hp = 0;
            actors[i].maxHp = 0;
            actors[i].counter = 0;
            actors[i].rage = 0;
            actors[i].getUpCount = 0;
            actors[i].locked = 0;
            actors[i].rank = 0;
            actors[i].level = 0;
            actors[i].status = 0;
            actors[i].aiMode = 0;
            actors[i].weaponCharges = 0;
            actors[i].weaponState = 0;
            actors[i].weaponIdleState = 0;
            actors[i].hitDone = 0;
            actors[i].tileBase = 0;
            actors[i].active = 0;
            actors[i].tileIndex = 0;
            actors[i].turnDelay = 0;
            actors[i].stuckCount = 0;
        }
    }

    
    /**
     * Deactivates and zeroes all five effect slots.
     */
    private static void clearShots() {
        for (int i = 0; i < 5; i++) {
            effects[i].active = 0;
            effects[i].posX = 0;
            effects[i].posY = 0;
            effects[i].kind = 0;
            effects[i].frame = 0;
            effects[i].frameCount = 0;
            effects[i].direction = 0;
            effects[i].speed = 0;
            effects[i].variant = 0;
        }
    }

    
    /**
     * Draws one icon per cell for layoutMode layers of columns cells each. Each layer sits 60
     * scaled pixels above the one before, and raised cells (cellTiles 40 to 49) sit another 15
     * scaled pixels higher. The x centre is row * cellWidth + 7 * scale, so row 3, cellWidth 20
     * and scale 1 give 67.
     */
    private void drawCellItems(Graphics g) {
        int iconX;
        int iconIndex;
        for (buttonState = 0; buttonState < layoutMode; buttonState++) {
            for (row = 0; row < columns; row++) {
                // raised cells are drawn higher
                if ((cellTiles[row + buttonState * 11] >= 40)
                        && (cellTiles[row + buttonState * 11] < 50)) {
                    cellDrawY = roomFloorY - 15 * scale - buttonState * 60 * scale;
                } else {
                    cellDrawY = roomFloorY - buttonState * 60 * scale;
                }
                iconX = 0 + row * cellWidth + (14 * scale) / 2;
                iconIndex = -1;
                // Maps the cell type to an icon index; types with no case keep -1 and draw
                // nothing. Type 28 adds switchOn to 14, so its icon changes with that flag.
                switch (cellItems[row + buttonState * 11]) {
                    case 25:
                        iconIndex = 2;
                        break;
                    case 28:
                        iconIndex = 14 + switchOn;
                        break;
                    case 31:
                        iconIndex = 1;
                        break;
                    case 32:
                        iconIndex = 5;
                        break;
                    case 33:
                        iconIndex = 7;
                        break;
                    case 34:
                        iconIndex = 11;
                        break;
                    case 35:
                        iconIndex = 12;
                        break;
                    case 36:
                        iconIndex = 13;
                        break;
                    case 37:
                        iconIndex = 3;
                        break;
                    case 38:
                        iconIndex = 0;
                        break;
                    case 39:
                        iconIndex = 9;
                        break;
                    case 40:
                        iconIndex = 8;
                        break;
                    case 41:
                        iconIndex = 10;
                        break;
                    case 42:
                        iconIndex = 4;
                        break;
                    case 43:
                        iconIndex = 6;
                        break;
                    default:
                        break;
                }
                if (iconIndex >= 0) {
                    // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the icon's bottom centre
                    // sits at iconX, 7 pixels above cellDrawY.
                    g.drawImage(iconImages[iconIndex], iconX, cellDrawY + 2 - 9, 33);
                }
            }
        }
    }

/*
 * Draws a full-screen game view and its menus, and keeps game progress in the device record store.
 * drawSwitchTiles, drawDialog, the digit painters and paintQuitPrompt all paint through clip
 * windows and reset the clip to the full screen afterwards. The key handlers change the static menu
 * fields (actionIndex, menuRow, musicOption, speedOption, gameState), which other code reads later.
 * saveGameState packs values into saveBuffer through writeValue and stores it as record 1 of
 * "zola"; loadGame reverses this with readValue. Text tables load lazily into menuLabels or labels,
 * and setting menuLabels to null forces the next draw to reload.
 */

    private void drawSwitchTiles(Graphics g) {

        // The early return comes before the translate, so the translate at the end always has a
        // matching one here.
        if (switchOn == 0) {
            return;
        }
        g.translate(0, -9);

        for (buttonState = 0; buttonState < layoutMode; buttonState++) {
            for (row = 0; row < columns; row++) {
                // Each grid row sits 60 pixels above the one before it; with roomFloorY 200 the
                // rows are at y 200 and 140.
                cellDrawY = roomFloorY - buttonState * 60;
                switch (cellTiles[row + buttonState * 11]) {
                    case 11:
                        // Until actor 0's state reads 52, the plain sprite is drawn and
                        // switchTileStep stays at 1. From then on each frame advances
                        // switchTileStep: frames 1 to 3 draw a resource image, 4 deactivates actor
                        // 0, 5 draws a striped sprite, 6 and 7 draw nothing, 8 sets
                        // allEnemiesDefeated, and later frames draw nothing.
                        if (getActorState(0) != 52) {
                            // X is the cell column plus 7, minus the sprite's scaled anchor
                            // offset; for row 2, cellWidth 20, offsetX 3 and scale 1 that is 40 +
                            // 7 - 3 = 44.
                            drawImageFull(
                                    g, 0 + row * cellWidth + 7 - TileBase.spriteShiftX[176] * scale, cellDrawY - TileBase.spriteShiftY[176] * scale, sprites[176]);
                            switchTileStep = 1;
                            break;
                        }
                        // animation step of the pressed tile
                        switch (switchTileStep++) {
                            case 1:
                            case 2:
                            case 3:
                                try {
                                    // The image is created again on every frame of this step; a
                                    // failed load leaves nothing drawn, and the gc below frees the
                                    // temporary image.
                                    g.drawImage(
                                            Image.createImage("/t/map[12].png"), 0 + row * cellWidth + 7 - TileBase.spriteShiftX[176] * scale, cellDrawY - TileBase.spriteShiftY[176] * scale, 20);
                                } catch (Exception e) {
                                }
                                System.gc();
                                break;
                            case 4:
                                actors[0].active = 0;
                                drawImageFull(
                                        g, 0 + row * cellWidth + 7 - TileBase.spriteShiftX[176] * scale, cellDrawY - TileBase.spriteShiftY[176] * scale, loadSprite(176));
                                break;
                            case 5:
                                // Clips to one-pixel columns at odd offsets 1, 3, 5 and so on and
                                // redraws the whole sprite into each, so only every other column
                                // shows.
                                for (int x = 1;
                                        x < sprites[176].getWidth(); x += 2) {
                                    g.setClip(0 + row * cellWidth + 7 + x - TileBase.spriteShiftX[176] * scale, cellDrawY - TileBase.spriteShiftY[176] * scale, 1, sprites[176].getHeight());
                                    g.drawImage(sprites[176], 0 + row * cellWidth + 7 - TileBase.spriteShiftX[176] * scale, cellDrawY - TileBase.spriteShiftY[176] * scale, 20);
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

    private static void spawnEffect(int actor, int x, int y, int frameCount, int speed, int extraA, int extraB, int variant) {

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
        effects[baseY].kind = actors[actor].state;
        effects[baseY].frame = 0;
        effects[baseY].frameCount = frameCount;
        effects[baseY].direction = actors[actor].facing;

        effects[baseY].speed = speed;

        effects[baseY].variant = variant;
    }

    private void equipWeapon(int actor, int weaponState, int idleState, int charges) {
        actors[actor].weaponState = weaponState;
        actors[actor].weaponIdleState = idleState;
        actors[actor].weaponCharges = charges;
        setState(actor, idleState, 1);
    }

    private void resetActorState(int actor) {
        // While the actor's weaponCharges is positive its weaponIdleState is passed back to
        // setState; otherwise 0 is passed.
        if (actors[actor].weaponCharges > 0) {
            setState(actor, actors[actor].weaponIdleState, 1);
        } else {
            setState(actor, 0, 1);
        }
    }

    private static void updateTileIndex(int actor) {
        // Converts the horizontal position to a grid column, e.g. posX 65 with cellWidth 20 gives
        // column 3 and tileIndex tileBase + 3. Columns above 10 all map to tileIndex 22. cellWidth
        // must not be zero, or the division throws ArithmeticException.
        baseY = actors[actor].posX / cellWidth;
        if (baseY > 10) {
            actors[actor].tileIndex = 22;
            return;
        }
        actors[actor].tileIndex = actors[actor].tileBase + baseY;
    }

    private static int byteAt(byte[] bytes, int index) {
        // Returns the signed byte, so stored values 128 to 255 come back as -128 to -1.
        return bytes[index];
    }

    // wrapWidth is not read: the text always wraps at 90, the width every caller passes.
    private void drawDialog(Graphics g, int x, int y, int wrapWidth, int textIndex, int kind) {
        String name = null;
        if (kind == 0) {
            name = "mqs" + entryIndex;
        } else if (kind == 1) {
            // The table number combines subQuestIndex and half of subQuestPhase, e.g. subQuestIndex
            // 3 and subQuestPhase 5 give "sqs8".
            name = "sqs" + ((subQuestIndex << 1) + subQuestPhase / 2);
        } else if (kind == 2) {
            name = "etcs";
        }
        // The table is cached across calls regardless of kind or entryIndex, so callers must set
        // menuLabels to null before a different table is needed.
        if (menuLabels == null) {
            menuLabels = loadStrings(name);
        }
        String text = menuLabels[textIndex];
        textStyle.setPreset(2);
        // Sizes the box from the text length at six characters a line, e.g. 14 characters give
        // (14 - 1) / 6 + 1 = 3 lines and a box 3 * 20 + 8 = 68 pixels tall above y.
        lineIndex = ((text.length() - 1) / 6) + 1;
        if (textIndex >= 13 && textIndex <= 17 && (screenWidth < 160 || screenWidth == 212) && actors[0].tileBase == 11) {
            y += 70;
        }
        g.setColor(16777215);
        // The box grows upward from y, so y is the bottom edge; 16777215 is white and 0 is black
        // for the outline.
        g.fillRoundRect(x - 8, (y - (lineIndex * 20)) + 2, 120, (lineIndex * 20) + 8, 6, 6);
        g.setColor(0);
        g.drawRoundRect(x - 8, (y - (lineIndex * 20)) + 2, 119, (lineIndex * 20) + 7, 6, 6);
        // Two 8x5 crops of cursorImage, 7 pixels apart, placed at x + 45 or x + 25, depending on
        // the phase in baseY.
        if (baseY == 0) {
            drawX = (x - 5) + 50;
            drawY = y + 9;
            g.setClip(drawX, drawY, 8, 5);
            g.drawImage(cursorImage, drawX, drawY - 73, 20);
        } else {
            drawX = (x - 5) + 30;
            drawY = y + 9;
            g.setClip(drawX, drawY, 8, 5);
            g.drawImage(cursorImage, drawX - 7, drawY - 73, 20);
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
            for (int line = 0; line < lineIndex; line++) {
                // Each line takes six characters, e.g. 14 characters are drawn as [0, 6), [6, 12)
                // and [12, 14), with dialogTextEnd clamped to the text length on the last line.
                drawWrappedText(g, x - 5, (y - ((lineIndex - line) * 20)) + 6, text.substring(this.dialogTextStart, this.dialogTextEnd), 90, 4, 2, 1);
                this.dialogTextStart += 6;
                this.dialogTextEnd += 6;
                if (this.dialogTextEnd >= text.length()) {
                    this.dialogTextEnd = text.length();
                }
            }
            // Resets the bounds so the next box starts at the start of its string.
            this.dialogTextStart = 0;
            this.dialogTextEnd = 6;
            return;
        }
        drawWrappedText(g, x - 5, (y - (lineIndex * 20)) + 6, text, 90, 4, 2, 1);
    }

    static void flushPending() {
    }

    private static void playMusic(int track) {

        // The current track is reloaded on every call, even when nothing is played afterwards.
        soundPlayer.stop(soundPlayer.currentTrack);

        if (musicEnabled && musicOption == 1) {
            int loop = 0;
            // Tracks 21 to 25 become tracks 1 to 5 and pass -1 instead of 1 to play. Any track of
            // 21 or more is reduced by 20, so 23 plays track 3 with -1 while 27 plays track 7 with
            // 1.
            if (track >= 21 && track <= 25) {
                loop = 1;
            }
            if (track >= 21) {
                track -= 20;
            }
            soundPlayer.play(track, loop != 0 ? -1 : 1);
        }
    }

    private static void stopAudio() {
        // Guards calls made before the player exists.
        if (soundPlayer != null) {

            soundPlayer.stop(soundPlayer.currentTrack);
        }
    }

    final void saveGameState() {
        // Each value is cut to 16 bits as it is packed, e.g. gauge 800 is stored as bytes 32 and
        // 3; slots 0 to 2 and 31 are not written here.
        writeValue(3, actors[0].tileBase);
        writeValue(4, currentMap);
        writeValue(5, cellIndex);
        writeValue(6, actors[0].level);
        writeValue(7, actors[0].power);
        writeValue(8, actors[0].hp);
        writeValue(9, actors[0].rage);
        writeValue(10, actors[0].exp);
        writeValue(11, actors[0].rank);
        writeValue(12, itemCounts[0]);
        writeValue(13, itemCounts[1]);
        writeValue(14, itemCounts[2]);
        writeValue(15, money);
        writeValue(16, highScore);
        writeValue(17, bonus);
        writeValue(18, questIndex);
        writeValue(19, cellX);
        writeValue(20, cellY);
        writeValue(21, entryIndex);
        writeValue(22, switchOn);
        writeValue(23, actionType);
        writeValue(24, introStep);
        writeValue(25, subQuestPhase);
        writeValue(26, subQuestIndex);
        writeValue(27, bossState);
        writeValue(28, itemCounts[3]);
        writeValue(29, itemCounts[4]);
        writeValue(30, itemCounts[5]);
        writeRecord(saveBuffer, "zola");
    }

    // stores a little-endian 16-bit value in the save buffer
    private static void writeValue(int index, int value) {
        // Index 31 is the highest that fits the 64-byte buffer; index 32 would write past its end.
        int offset = index << 1;
        saveBuffer[offset] = (byte) value;
        saveBuffer[offset + 1] = (byte) (value >> 8);
    }

    private static int readValue(int index) {
        int offset = index << 1;
        // Rebuilds an unsigned value from 0 to 65535, so a negative value saved by writeValue
        // comes back as a large positive one, e.g. -1 becomes 65535.
        return (saveBuffer[offset] & 255) | ((saveBuffer[offset + 1] << 8) & 65280);
    }

    final void saveConfig() {
        // Each setting is cut to one byte.
        configBuffer[0] = (byte) musicOption;
        configBuffer[1] = (byte) speedOption;
        configBuffer[2] = (byte) languageIndex;
        writeRecord(configBuffer, "zolaconf");
    }

    private void loadConfig() {
        // With no stored record, readRecord returns a zeroed array, so musicOption and speedOption
        // become 0 rather than the defaults set in loadGame.
        configBuffer = readRecord("zolaconf", 3);
        musicOption = configBuffer[0];
        speedOption = configBuffer[1];
        // The stored slot byte is ignored; languageIndex always restarts at 0.
        languageIndex = 0;
    }

    private void loadGame() {
        if (recordStoreExists("zola")) {
            // The returned buffer has the stored record's length, which saveGameState always wrote
            // as 64 bytes.
            saveBuffer = readRecord("zola", 64);
            actors[0].tileBase = readValue(3);
            currentMap = readValue(4);
            cellIndex = readValue(5);
            actors[0].level = readValue(6);
            actors[0].power = readValue(7);
            actors[0].hp = readValue(8);
            // MP is saved in slot 9 but always restarts at 0 when loaded.
            actors[0].rage = 0;
            actors[0].exp = readValue(10);
            actors[0].rank = readValue(11);
            itemCounts[0] = readValue(12);
            itemCounts[1] = readValue(13);
            itemCounts[2] = readValue(14);
            money = readValue(15);
            highScore = readValue(16);
            bonus = readValue(17);
            questIndex = readValue(18);
            cellX = readValue(19);
            cellY = readValue(20);
            entryIndex = readValue(21);
            switchOn = readValue(22);
            actionType = readValue(23);
            introStep = readValue(24);
            subQuestPhase = readValue(25);
            subQuestIndex = readValue(26);
            bossState = readValue(27);
            itemCounts[3] = readValue(28);
            itemCounts[4] = readValue(29);
            itemCounts[5] = readValue(30);
        } else {
            // no save yet: start with default values and store them
            saveBuffer[62] = 123;
            musicOption = 1;
            speedOption = 3;
            pauseFlag = 1;
            currentMap = 0;
            cellIndex = 0;
            actors[0].level = 1;
            actors[0].power = 800;
            actors[0].hp = 0;
            actors[0].rage = 0;
            actors[0].exp = 0;
            actors[0].rank = 1;
            actors[0].weaponCharges = 0;
            actors[0].weaponState = 0;
            actors[0].weaponIdleState = 0;
            money = 0;
            highScore = 0;
            bonus = 0;
            questIndex = 0;
            cellX = 0;
            cellY = 0;
            entryIndex = 0;
            actionType = 4;
            introStep = 0;
            subQuestIndex = 0;
            subQuestPhase = 0;
            bossState = 0;
            languageIndex = 0;
            // Writes the defaults at once, so the next start takes the branch that reads "zola".
            saveGameState();
            saveConfig();
        }
        // Cleared on both paths, so a loaded game never starts with autoMove set.
        autoMove = 0;
    }

    private static void drawBar(Graphics g, int x, int y, int width, int height, int red, int green, int blue) {
        g.setColor(red, green, blue);
        // drawRect covers width + 1 by height + 1 pixels, so subtracting one makes the outline
        // match the area fillFrame fills with the same arguments.
        g.drawRect(x, y, width - 1, height - 1);
    }

    private static void fillFrame(Graphics g, int x, int y, int width, int height, int red, int green, int blue) {

        g.setColor(red, green, blue);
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
        g.drawImage(mediumDigitImage, x - (digit * 10), y, 20);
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

    private int drawNumber(Graphics g, int x, int y, int value, int appendZeros) {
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
        // For a positive value with appendZeros positive, two zeros follow the number, e.g. 12
        // shows as 1200, but the returned width still counts only the original digits.
        if (appendZeros > 0 && value > 0) {
            drawTinyDigit(g, x + baseY, y, 0);
            drawTinyDigit(g, x + baseY + 5, y, 0);
        }
        return baseY;
    }

    private void drawTime(Graphics g, int x, int y, int seconds) {
        // Splits seconds into minutes and two second digits, e.g. 125 draws 2 at x, 0 at x + 18
        // and 5 at x + 30; the shared fields attackReach, attackHeight, areaIndex and cellHeight
        // are overwritten as scratch.
        attackReach = seconds / 60;
        areaIndex = (attackHeight = seconds % 60) / 10;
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

    private void handleOptionsKey(int key) {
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
            // On row 0, left and right both toggle musicOption between 0 and 1; on row 1,
            // speedOption cycles 1 to 3, left turning 1 into 3 and right turning 3 into 1.
            switch (actionIndex) {
                case 0:
                    if (musicOption == 0) {
                        musicOption = 1;
                        break;
                    } else {
                        musicOption = 0;
                        break;
                    }
                case 1:
                    switch (speedOption--) {
                        case 1:
                            speedOption = 3;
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
                    if (musicOption == 0) {
                        musicOption = 1;
                        break;
                    } else {
                        musicOption = 0;
                        break;
                    }
                case 1:
                    switch (speedOption++) {
                        case 3:
                            speedOption = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        // Loads the menu label table once; drawSoftKeyLabel reads it without loading it.
        if (labels == null) {
            labels = loadStrings("menuName");
        }
    }

    private static Image loadSprite(int spriteId) {
        try {
            // Builds "/bg2/bg2[spriteId].png"; a failed load returns null after a collection.
            return Image.createImage("/bg2/bg2[" + spriteId + "].png");
        } catch (Exception e) {
            System.gc();
            return null;
        }
    }

    private void drawSoftKeyLabel(Graphics g, int align, int kind) {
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
        String path = "/tx/" + languageCodes[0] + "/" + name + ".str.efm";
        String[] strings = null;
        DataInputStream stream = null;
        byte[] buffer = null;
        // A missing resource gives a null stream; the first read then throws inside the try, so
        // showError runs and null is returned.
        stream = new DataInputStream(getClass().getResourceAsStream(path));
        try {
            int count = (stream.readByte() & 255) | ((stream.readByte() << 8) & 65280);
            int[] offsets = new int[count + 1];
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

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // A new or still empty store gets its first record through addRecord, which becomes
            // record 1, and later saves overwrite record 1; any failure is silently dropped, and
            // the store is closed either way.
            if (!exists || store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    private synchronized byte[] readRecord(String name, int size) {

        // This zeroed array is returned if the store is missing or the read fails; on success the
        // stored record replaces it at its own length, whatever size was asked for.
        byte[] data = new byte[size];
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            data = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception e) {
            // A store that opened is closed here too; a null one throws into the empty catch.
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
        return data;
    }

    private void turnHelpPage(int key) {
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

    private void handlePauseMenuKey(int key) {
        if (key == keyUp || key == 50) {
            // menuRow runs 0 to 3 here, wrapping by the same post-decrement
            // and post-increment trick as handleOptionsKey.
            switch (menuRow--) {
                case 0:
                    menuRow = 3;
                    break;
                default:
                    break;
            }
        } else if (key == keyDown || key == 56) {
            switch (menuRow++) {
                case 3:
                    menuRow = 0;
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
                switch (menuRow) {
                    case 0:
                        menuRow = 0;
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

    private void handleQuitPromptKey(int key) {
        // Confirm resets the menu row and sets deferSwitch before changeMode is called with mode
        // 2.
        if (key == keySoftLeft || key == keyFire) {
            menuRow = 0;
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

    private void paintQuitPrompt(Graphics g) {
        drawSoftKeyLabel(g, 0, 4);
        drawSoftKeyLabel(g, 2, 5);
        drawFrame(g, 60, 20, 0);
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
