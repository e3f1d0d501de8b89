/*
 * Full-screen game canvas that keeps nearly all game state in static fields, loads shared images,
 * strings and MIDI sounds, and runs its own loop on a thread it starts at the end of construction.
 * The constructor maps key codes, loads resources, creates five reusable Actor and Effect slots
 * plus a GameLogic and SoundPlayer, then calls initScreen. initScreen reads the canvas size, picks
 * text metrics, speeds and a layout row from TileBase.layoutTable, resets progress arrays and
 * draws the first frame into an off-screen buffer. The LogoScreen and the thread are created only
 * after that, because they depend on the size and layout values.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Public static fields such as gameMode, level, coins, timer and actors can be read and written
 * directly by other classes, so all of that state is shared by one program-wide game.
 */
public final class GameCanvas
        extends FullCanvas
        implements TileData, TileBase, MapData, Runnable {
    private static byte keyUp;
    private static byte keyLeft;
    private static byte keyRight;
    private static byte keyDown;
    private static byte keyFire;
    private static byte keySoftLeft;
    private static byte keySoftRight;
    /**
     * These loop counters are static fields, not locals, so a loop running on loopIndex must not
     * call code that also loops on loopIndex, or the outer loop's position is overwritten.
     */
    private static int loopIndex;
    private static int innerIndex;
    private static int tempX;
    private static int tempY;
    private static int tempWidth;
    private static int tempHeight;
    /**
     * Start of the current layout's block of 17 values in TileBase.layoutTable, chosen from
     * layoutType in initScreen.
     */
    private static int layoutBase;
    private static int drawX;
    private static int drawY;
    private static int frameIndex;
    private static int frameCount;
    private static int animTimer;
    private static int animStep;
    private static int moveX;
    private static int moveY;
    private static int targetX;
    private static int targetY;
    private static int stepCount;
    private static int waitTicks;
    public static int gameMode = 0;
    private static int previousMode = 0;
    public static int mainState = 0;
    private static int halfWidth;
    private static int halfHeight;
    public static int screenWidth;
    private static int screenHeight;
    private static int narrowMargin;
    private static int bottomOffset;
    private static int subState = 0;
    public static int level = 0;
    public static int stage = 0;
    private static int menuCursor = 0;
    private static int pageIndex = 0;
    private static int lives = 3;
    private static int screenState = 0;
    private static int pauseTicks = 0;
    private static int loadProgress = 0;
    /**
     * Zeroed on every initScreen call, together with slotData and counters.
     */
    private static byte[] flags = new byte[64];
    private static byte[] keyBuffer = new byte[3];
    private static int cameraX;
    private static int cameraY;
    private static int[] scores = new int[8];
    private static int score = 0;
    private static int highScore = 0;
    private static int combo = 0;
    private static int bonusTicks = 0;
    private static int timeLeft = 0;
    private static int[] itemCounts = new int[23];
    private static int[] itemPrices = new int[23];
    private static int textRowGap = 0;
    private static int textRowCount = 0;
    private static int scrollIndex = 0;
    /**
     * initScreen sets index 0 to screenWidth minus 8*scale, index 1 to 8*scale and index 3 to
     * screenHeight plus 15*scale.
     */
    private static int[] scrollBounds = new int[4];
    private static int selectedItem = 0;
    public static int coins = 0;
    private static int[] keyStates = new int[4];
    private static int[][] slotData = new int[5][3];
    private static int dialogIndex = 0;
    private static int dialogLine = 0;
    private static int dialogTicks = 0;
    private static int hintIndex = 0;
    private static int hintTicks = 0;
    public static int bonus = 0;
    private static int shakeTicks = 0;
    private static int shakeOffset = 0;
    private static int statusBarY;
    private static int dialogY;
    private static int dialogTopY;
    private static int mapWidth;
    private static int mapHeight;
    private static int mapX;
    private static int mapY;
    private static int tileWidth;
    private static int tileHeight;
    /**
     * Three step sizes: 3, 6 and 9 on most screens, lowered to 2, 4 and 6 on the narrow or tall
     * layouts chosen in initScreen.
     */
    private static int[] speedSteps = new int[3];
    private static int enemyCount;
    private static int enemyTimer;
    private static int menuLeft;
    private static int menuItemLeft;
    private static int titleLeft;
    private static int textLeft;
    private static int iconLeft;
    private static int iconTop;
    private static int titleTop;
    private static int menuY;
    private static int menuSpacing;
    private static int textTop;
    private static int textWidth;
    private static int textHeight;
    private static int barLeft;
    private static int barTop;
    private static int barWidth;
    private static int barHeight;
    private static int hintTop;
    private static int softKeyY;
    private static int helpPage;
    private static int helpPageCount;
    private static int aboutPage;
    private static int scrollTicks;
    private static int blinkTicks;
    private static int soundVolume = 0;
    private static int soundTrack = 0;
    private static int musicIndex;
    private static int vibrateTicks = 0;
    /**
     * 2 only when the canvas is 240 pixels wide, otherwise 1; fixed pixel offsets in initScreen
     * are multiplied by it.
     */
    private static int scale = 1;
    private static int gameSpeed = 0;
    public static int timer = 0;
    private static int menuIndex;
    private static int menuOffset;
    private static int[] counters = new int[6];
    private static int purchaseState = 0;
    private static int purchaseIndex = 0;
    private static int layoutType;
    private static int saveSlot = 0;
    private static int loadSlot = 0;
    private static int recordCount = 0;
    private static GameLogic logic;
    private static SoundPlayer soundPlayer;
    public static Actor[] actors;
    private static Effect[] effects;
    private static Thread gameThread;
    private static Zol midlet;
    private Image[] tileImages;
    private Image[] characterImages;
    private Image[] iconImages;
    private Image[] effectImages;
    private Image[] uiImages;
    private Image helpFrameImage;
    private Image pauseImage;
    private Image loadingImage;
    private Image progressBarImage;
    private Image progressFillImage;
    private Image cursorImage;
    private Image tipImage;
    private Image[] tipImages;
    private static boolean soundOn = true;
    private static boolean running;
    private static boolean paused;
    private static int keyCode;
    private static int keyRepeat;
    private static int keyHoldTicks;
    private static int lastKey;
    private static int keyFlags;
    private String[] helpText;
    private String[] aboutText;
    private Graphics bufferGraphics;
    private Image backBuffer;
    private Image titleImage;
    private Image backgroundImage;
    private Image frameImage;
    private Image arrowImage;
    private Image digitImage;
    private Image logoImage;
    private String[] menuNames;
    private Navigator navigator;
    private LogoScreen logoScreen;
    private int frameTicks = 0;
    private int frameCounter = 0;
    private boolean needsRepaint;
    private static Random random;
    private int loadStep = 0;
    private int loadSteps = 6;
    private boolean loadingDone;
    private int paintMode;
    private int paintArg;
    private short[] palette;
    private static int languageIndex = 0;
    private static String[] languageCodes = {"CN", ""};

    /**
     * Steps run in a fixed order: resources and objects first, then initScreen for size-dependent
     * values, then LogoScreen, which takes screenWidth and screenHeight, and finally the thread.
     */
    GameCanvas(Zol midletRef) {
        midlet = midletRef;
        navigator = new Navigator(midletRef, Zol.display);
        running = true;
        // Nokia key codes: fire, soft keys, then the four directions
        byte[] keyCodes = {-5, -6, -7, -1, -2, -3, -4, -20, -21, -22, -1, -6, -2, -5, 20, 21, 22, 1, 6, 2, 5};
        // Only the first seven entries are read, in the order fire, left soft key, right soft key,
        // up, down, left, right.
        keyFire = keyCodes[0];
        keySoftLeft = keyCodes[1];
        keySoftRight = keyCodes[2];
        keyUp = keyCodes[3];
        keyDown = keyCodes[4];
        keyLeft = keyCodes[5];
        keyRight = keyCodes[6];
        // Arrays are sized up front but stay empty here apart from characterImages[49].
        tileImages = new Image[177];
        characterImages = new Image[120];
        iconImages = new Image[12];
        effectImages = new Image[40];
        uiImages = new Image[16];
        tipImages = new Image[12];
        // If one createImage call throws, the images after it in this block are not loaded and
        // stay null; the stack trace is printed and construction continues.
        try {
            helpFrameImage = Image.createImage("/help_kuang.png");
            pauseImage = Image.createImage("/zanting.png");
            loadingImage = Image.createImage("/duquzhong.png");
            progressBarImage = Image.createImage("/jindutiao.png");
            progressFillImage = Image.createImage("/jindu102.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Any exception here is caught without output, so characterImages[49] or tipImage can
        // remain null.
        try {
            characterImages[49] = Image.createImage("/jola/chr[49].png");
            tipImage = Image.createImage("/t/t07.png");
        } catch (Exception e) {}
        menuNames = loadStrings("menuname");
        // Every actor and effect slot is filled with a fresh object, so after construction neither
        // array holds a null entry.
        actors = new Actor[5];
        loopIndex = 0;
        while (loopIndex < 5) {
            actors[loopIndex] = new Actor();
            loopIndex++;
        }
        effects = new Effect[5];
        loopIndex = 0;
        while (loopIndex < 5) {
            effects[loopIndex] = new Effect();
            loopIndex++;
        }
        logic = new GameLogic();
        soundPlayer = new SoundPlayer();
        // The eight MIDI paths are handed over in this array order.
        String[] soundFiles = {"/snd/0.mid", "/snd/21.mid", "/snd/22.mid", "/snd/23.mid", "/snd/24.mid", "/snd/25.mid",
                "/snd/26.mid", "/snd/27.mid"};
        soundPlayer.loadSounds(soundFiles);
        initScreen();
        logoScreen = new LogoScreen(keySoftLeft, keySoftRight, screenWidth, screenHeight);
        logoScreen.setMusic("/G+Logo/0.mid");
        (gameThread = new Thread(this)).start();
    }

    // Picks layout values for the current screen size and prepares the back buffer
    private void initScreen() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        halfWidth = screenWidth / 2;
        halfHeight = screenHeight / 2;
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
                textRowGap = 10;
                textRowCount = 16;
            } else if (screenWidth == 128) {
                textRowGap = 8;
                textRowCount = 16;
            } else {
                textRowGap = 8;
                textRowCount = 15;
            }
        } else {
            textRowGap = 11;
            textRowCount = 16;
        }
        // A 240-wide screen overrides the choice above: taller than 280 gives gap 8 with 30 rows,
        // for example 240x320, otherwise gap 11 with 16 rows.
        if (screenWidth == 240) {
            if (screenHeight > 280) {
                textRowGap = 8;
                textRowCount = 30;
            } else {
                textRowGap = 11;
                textRowCount = 16;
            }
        }
        speedSteps[0] = 3;
        speedSteps[1] = 6;
        speedSteps[2] = 9;
        // The narrow branch applies to widths below 160 and to 240-wide screens taller than 280;
        // for 240x320, scale 2 gives narrowMargin 56 and bottomOffset 20. Width 212 sets only
        // bottomOffset and leaves narrowMargin at whatever value it already holds.
        if (screenWidth >= 160 && (screenWidth != 240 || screenHeight <= 280)) {
            if (screenWidth == 212) {
                bottomOffset = 10;
            } else {
                narrowMargin = 0;
                bottomOffset = 0;
            }
        } else {
            narrowMargin = 28 * scale;
            bottomOffset = 10 * scale;
            speedSteps[0] = 2;
            speedSteps[1] = 4;
            speedSteps[2] = 6;
        }
        // Bars are anchored to the bottom edge: at 176x208, statusBarY is 154, dialogY 167 and
        // dialogTopY 107; at 240x320, they are 232, 258 and 138 before the layout-2 shift below.
        statusBarY = screenHeight - 54 * scale + bottomOffset;
        dialogY = screenHeight - 41 * scale + bottomOffset;
        dialogTopY = screenHeight - 41 * scale - 60 * scale + bottomOffset;
        scrollIndex = 0;
        scrollBounds[1] = 8 * scale;
        scrollBounds[0] = screenWidth - 8 * scale;
        scrollBounds[3] = screenHeight + 15 * scale;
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
            layoutBase = 34;
        } else if (layoutType == 5) {
            layoutBase = 68;
        } else {
            layoutBase = layoutType * 17;
        }
        menuLeft = TileBase.layoutTable[layoutBase];
        menuItemLeft = TileBase.layoutTable[layoutBase + 1];
        titleLeft = TileBase.layoutTable[layoutBase + 2];
        textLeft = TileBase.layoutTable[layoutBase + 3];
        iconLeft = TileBase.layoutTable[layoutBase + 4];
        iconTop = TileBase.layoutTable[layoutBase + 5];
        titleTop = TileBase.layoutTable[layoutBase + 6];
        menuY = TileBase.layoutTable[layoutBase + 7];
        menuSpacing = TileBase.layoutTable[layoutBase + 8];
        textTop = TileBase.layoutTable[layoutBase + 9];
        textWidth = TileBase.layoutTable[layoutBase + 10];
        textHeight = TileBase.layoutTable[layoutBase + 11];
        barLeft = TileBase.layoutTable[layoutBase + 12];
        barTop = TileBase.layoutTable[layoutBase + 13];
        barWidth = TileBase.layoutTable[layoutBase + 14];
        barHeight = TileBase.layoutTable[layoutBase + 15];
        hintTop = TileBase.layoutTable[layoutBase + 16];
        // Only the horizontal positions are shifted, 7 pixels right at width 128 and 20 pixels
        // left at width 220, because these widths share a table block with other sizes.
        if (screenWidth == 128) {
            menuLeft += 7;
            menuItemLeft += 7;
            titleLeft += 7;
            textLeft += 7;
            iconLeft += 7;
        } else if (screenWidth == 220) {
            menuLeft -= 20;
            menuItemLeft -= 20;
            titleLeft -= 20;
            textLeft -= 20;
            iconLeft -= 20;
        }
        // Tall 240-wide screens move the icon and both dialog lines; at 240x320, dialogY becomes
        // 272 and dialogTopY 152.
        if (layoutType == 2) {
            iconLeft += 5;
            iconTop -= 7;
            dialogY += 14;
            dialogTopY += 14;
        }
        // Width 212 uses the smaller 25-pixel offset, like screens narrower than 160.
        if (screenWidth >= 160 && screenWidth != 212) {
            softKeyY = screenHeight - 36;
        } else {
            softKeyY = screenHeight - 25;
        }
        // Because this reset lives in initScreen, calling it again clears flags, slotData and
        // counters as well as recomputing the layout.
        loopIndex = 0;
        while (loopIndex < flags.length) {
            flags[loopIndex] = 0;
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 5) {
            innerIndex = 0;
            while (innerIndex < 3) {
                slotData[loopIndex][innerIndex] = 0;
                innerIndex++;
            }
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 6) {
            counters[loopIndex] = 0;
            loopIndex++;
        }
        // Runs after all layout fields are set, so the game and menu setup can use them.
        initGameData();
        initMenuData();
        menuIndex = 0;
        menuOffset = 0;
        screenState = 1;
        // The back buffer matches the canvas size and is filled with colour 0, black, before
        // drawFrame paints frame 0 into it.
        backBuffer = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = backBuffer.getGraphics();
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
        drawFrame(bufferGraphics, 0);
    }
}
