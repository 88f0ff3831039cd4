import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameScreen extends FullCanvas implements Runnable {

    private static GameMIDlet midlet;
    private static int screenWidth;
    private static int screenHeight;

    private static int frameRate = 15;
    private static int frameDelay = 1000 / frameRate;

    private static final int pixelFormat = 4444;
    private static long frameStartTime;
    private static long frameElapsed;
    private static int gameState = 0;
    private static DirectGraphics directGraphics;
    private static Graphics graphics;

    private static int keyAction = 0;
    private static int keyState = 0;

    private static long frameCounter = 0L;
    private static boolean soundOn = true;
    private static boolean isPaused = false;
    private static boolean isRunning = true;
    private static boolean isResized = false;
    private static Thread gameThread;

    private static Image levelImage;
    private static RecordStore recordStore;
    private Sound sound = new Sound(440, 500L);

    public static final int PI = 205887;
    public static final int HALF_PI = 102943;
    public static final int HALF = fixedDiv(65536, 131072);
    public static final int ONE = 65536;
    public static final int QUARTER = fixedDiv(65536, 262144);
    private static int health;
    private static int healthDrain = 1;
    private static int[] healthDrainDelay = {300, 280, 270, 240, 210};
    private static int[] healthStart = {15, 20, 20, 20, 24};
    private static int[] healthGain = {10, 10, 10, 10, 10};
    private static int[] healthLoss = {10, 11, 12, 13, 14};
    private static int headDelay;
    private static int headWindow;
    private static int minHeadDelay = 720;
    private static int minHeadWindow = 630;
    private static int[] headDelays = {900, 820, 790, 770, 720};
    private static int[] headWindows = {900, 800, 700, 660, 630};
    private static int[] headDelayStep = {2, 3, 3, 3, 4};
    private static int[] headWindowStep = {2, 3, 3, 4, 4};
    private static int[] headDelayPenalty = {10, 11, 12, 14, 16};
    private static int[] headDelayDecay = {10, 11, 12, 14, 16};
    private static int[] headWindowPenalty = {10, 11, 12, 14, 16};
    private static int[] headWindowDecay = {10, 11, 12, 14, 16};
    private static int hitScore = 10;
    private static int specialScore = 50;
    private static int slowPenalty = 10;
    private static int missPenalty = 10;
    private static byte[][] soundData = {
            {2, 74, 58, -128, 64, 1, 49, 40, 113, -70, 26, -95, -102, 24, -93, 9, -80, 0},
            {2, 74, 58, -128, 64, 0, -47, -23, 113, -56, 48, -101, 0, 0},
            {2, 74, 58, -128, 64, 2, 17, -88, 35, 2, -80, 49, 4, -111, -127, 8, 34, 57, 4, 104, 86, -122, 40, -110, 52,
                    0},
            {2, 74, 58, -128, 64, 1, -79, -56, 54, -61, 76, 54, -61, 76, 54, -61, 76, 50, -61, 12, 46, -62, -52, 42, 64,
                    0}};
    private static int floppedFlag;
    private static int stageIndex;
    private static final int spriteSlots = 10;
    private static Sprite[] sprites = new Sprite[spriteSlots];
    public static Sprite scoreTracker = new Sprite();
    private static byte[] spriteAnim = new byte[spriteSlots];
    private static int activeSpriteCount;
    private static long lightsTime;
    private static int[] polyX = new int[22];
    private static int[] polyY = new int[22];
    private static long now;
    private static long lastSpawnTime;
    private static int animSpeed;
    private static boolean hitFlash;
    private static long healthDrainTime;
    private static int highScore;
    private static int totalScore;
    private static int maxSpecialHits = 4;
    private static int bonusCounter;
    private static int bonusY;
    private static boolean hitDone;
    private static boolean forceSpecial;
    private static int spawnCount;
    private static boolean hitPowerFull;
    private static boolean bonusPending;
    private static Image barImage;
    private static Image lifeEmptyImage;
    private static Image lifeFullImage;
    private static Image headImage0;
    private static Image headImage1;
    private static Image headImage2;
    private static Image headImage3;
    private static Image foregroundImage;
    private static final Random random = new Random();
    private static long actionStartTime;
    private static boolean actionActive;
    private static int pendingAction;
    private static int actionWeightSum;
    private static int specialHitCount;
    private static int bannerX;
    private static int bannerY;
    private static Image bannerImage;
    private static int stateCounter;
    private static int creditsY;
    private static int selectedIndex;
    private static long clearTime;
    private static long stageStartTime;
    private static int remainingTimeBonus;
    private static int hitPercent;
    private static int perfectBonus;
    private static int hitStreak;
    private static int bestStreak;
    private static int totalHits;
    private static int totalAttempts;
    private static Image logoImage;
    private static int logoX = 12;
    private static int logoScrollY;
    private static int logoY;
    private static int menuPhase;
    private static int menuSelection;
    private static int menuDirty;
    private static Image backgroundImage;
    private static int backgroundX;
    private static int textColor;
    private static Sprite gameOverSprite = new Sprite();
    private static Sprite rotatingSprite = new Sprite();
    private static String[] menuItems = {"START", "GAMEPLAY", "SOUND:", "EXIT"};
    private static String[] creditLines = {"GAME DESIGN", "ALEX DOE", "", "ORIGINAL ART", "SAM TESTER", "", "GRAPHICS",
            "KIM EXAMPLE", "", "PROGRAMMING", "LEE SAMPLE", "", "PAIN IN THE BRAIN", "J. ROE", "",
            "TO BE CONTINUED...", ""};
    private static String[][] wrappedText;
    private static int[][] textBoxes = new int[6][19];
    private static StringBuffer textBuffer = new StringBuffer();
    private static byte[] stageOrder = {0, 2, 3, 4};
    private static String[] stageNames = {"RED LIGHT DISTRICT", "", "CITY BEACH", "ALPINE RESORT", "YACHT PARTY"};
    private static byte[][] clearBoxes = {{0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}};
    private static byte[][] introBoxes = {{2, 3}, {2, 3}, {2, 3}, {2, 3}, {2, 3}};
    private static byte[][] gameOverBoxes = {{4, 5}, {4, 5}, {4, 5}, {4, 5}, {4, 5}};
    static byte[] poseWeights = {100, 100, 100, 50};
    static int[] poseKeys = {KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM5};
    private static int[][][] animTable;
    private static int[][][] animFrames;
    static boolean firstRun = true;
    static final int sineSize = 129;
    static final int[] sineTable = new int[sineSize];
    static int transitionStep;
    static short[] headX = {8, 52, 42, 95, 4};
    static short[] headY = {40, 11, 14, 16, 40};
    static int barX = 34;
    static int barY = 1;
    static int barWidth = 60;
    static int lifeCount;
    static int score = 0;
    static int scoreX = 0;
    static int scoreY = 1;
    private static boolean[] animDone = new boolean[spriteSlots];
    private static int[] animDirection = new int[spriteSlots];
    boolean redrawPending;
    int animStep;
    boolean dirtyFlag;
    int lineHeight;
    int textPhase;
    int textLine;
    int textStartLine;
    int textOffsetY;
    int textCharIndex;
    int textAlign;
    static final short maxSpriteIndex = 10;
    static final short lastSpriteIndex = 9;
    private static final short[][] frameData = new short[9][];
    private static int spriteCount;
    private static int[][] frameOffsets = new int[10][];
    private static byte[][] frameBanks = new byte[10][];
    private static byte[][] frameWidths = new byte[10][];
    private static byte[][] frameHeights = new byte[10][];
    private static short[] pixelBuffer = new short[3136];
    static final int defaultBank = 1;
    static short[][] fontPixels = new short[1][];
    static int[][] fontOffsets = new int[1][];
    static byte[][] fontAdvance = new byte[1][];
    static byte[][] fontRows = new byte[1][];
    static byte[][] fontSpacingRight = new byte[1][];
    static byte[][] fontOffsetY = new byte[1][];
    static byte[][] fontSpacingLeft = new byte[1][];
    static short[] scratchPixels = new short[64];
    static final String fontCharset = " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00dc()%'*#+-!?.,:=c<";
    static final byte[] fontWidths = {4, 8, 6, 8, 8, 8, 8, 8, 8, 8, 8, 8, 7, 7, 7, 6, 6, 8, 8, 4, 7, 7, 6, 8, 8, 8, 7,
            8, 8, 7, 8, 8, 8, 8, 7, 7, 7, 7, 8, 8, 6, 6, 8, 6, 8, 8, 8, 8, 4, 7, 3, 4, 3, 6, 8, 6};
    static final byte[] fontHeights = {8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 7, 8, 8, 8, 8,
            8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 5, 8, 8, 8, 4, 8, 8, 3, 4, 6, 5, 8, 8};
    static final byte[] fontSpacingsRight = {0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 1, 0, 0, 0, 0, 2, 0, 0, 1, 1, 1, 0, 1};
    static final byte[] fontOffsetsY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 5, 4, 1, 2, -1, 1};
    static final byte[] fontSpacingsLeft = {0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};

    private static final void setFrameRate(int rate) {
        frameRate = rate;
        frameDelay = 1000 / rate;
    }

    void loadAnimTable(String path, boolean toFrames) {
        int[][][] table = null;
        int col = 0;
        int group = 0;
        int row = 0;
        int inHeader = 0;
        int[][] values = new int[10][40];
        int[] rowLengths = new int[10];
        textBuffer.setLength(0);
        int lineState = 0;
        try {
            InputStream stream = getClass().getResourceAsStream(path);
            while (lineState != -1) {
                int value = stream.read();
                char ch = (char) value;
                switch (value) {
                    case -1:
                        values[row][col++] = Integer.parseInt(textBuffer.toString());
                        rowLengths[row] = col;
                        table[group] = new int[row + 1][];
                        for (int ri = 0; ri < table[group].length; ri++) {
                            table[group][ri] = new int[rowLengths[ri]];
                            for (int ci = 0; ci < table[group][ri].length; ci++) {
                                table[group][ri][ci] = values[ri][ci];
                            }
                        }
                        lineState = -1;
                        break;
                    case '\n':
                        if (inHeader == 0) {
                            values[row][col++] = Integer.parseInt(textBuffer.toString());
                            rowLengths[row] = col;
                            row++;
                            col = 0;
                        } else {
                            inHeader = 0;
                        }
                        lineState = 1;
                        textBuffer.setLength(0);
                        break;
                    case '\r':
                    case ' ':
                        break;
                    case ',':
                        switch (lineState) {
                            case 0:
                                table = new int[Integer.parseInt(textBuffer.toString())][][];
                                break;
                            default:
                                values[row][col++] = Integer.parseInt(textBuffer.toString());
                                break;
                        }
                        textBuffer.setLength(0);
                        lineState++;
                        break;
                    case '|':
                        values[row][col++] = Integer.parseInt(textBuffer.toString());
                        rowLengths[row] = col;
                        table[group] = new int[row + 1][];
                        for (int ri = 0; ri < table[group].length; ri++) {
                            table[group][ri] = new int[rowLengths[ri]];
                            for (int ci = 0; ci < table[group][ri].length; ci++) {
                                table[group][ri][ci] = values[ri][ci];
                            }
                        }
                        row = 0;
                        col = 0;
                        group++;
                        inHeader = 1;
                        break;
                    default:
                        textBuffer.append(ch);
                        break;
                }
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (toFrames) {
            animFrames = table;
        } else {
            animTable = table;
        }
    }

    public GameScreen(MIDlet app) {
        lineHeight = 10;
        textPhase = -1;
        screenWidth = 128;
        screenHeight = 128;
        if (getHeight() > screenHeight) {
            isResized = true;
        }
        midlet = (GameMIDlet) app;
        random.setSeed(System.currentTimeMillis());
        gameThread = new Thread(this);
        gameThread.start();
    }

    public void run() {
        while (isRunning) {
            if (!isPaused) {
                try {
                    frameStartTime = System.currentTimeMillis();
                    now = frameStartTime;
                    frameCounter += 1L;
                    switch (gameState) {
                        case 0: //INIT
                            loadSineTable();
                            loadFont(0, "/f.png", fontCharset, 8, fontWidths, fontHeights, fontSpacingsRight,
                                    fontOffsetsY, fontSpacingsLeft);
                            for (int i = 0; i < sprites.length; i++) {
                                sprites[i] = new Sprite();
                            }
                            loadHighScore();
                            gameState = 2;
                            break;
                        case 3: { //TITLE INIT
                            loadTextConfig("/gp.dat");
                            loadTextLayout("/g.dat");
                            for (int i = 0; i < sprites.length; i++) {
                                spriteAnim[i] = -1;
                            }
                            loadAnimTable("/ai.dat", false);
                            loadAnimTable("/ki.dat", true);
                            loadSpriteTable("/si.dat");
                            loadFrames(0, "/ib.png");
                            loadFrames(1, "/ih.png");
                            loadFrames(2, "/ir.png");
                            loadFrames(4, "/1l.png");
                            loadFrames(5, "/1bl.png");
                            loadFrames(6, "/1c.png");
                            activeSpriteCount = 9;
                            setSpriteFrame(sprites[0], 1, 0, 79, 12, 0);
                            setSpriteFrame(sprites[1], 2, 0, 94, 25, 0);
                            setSpriteFrame(sprites[2], -1, 0, 98, 55, 0);
                            setSpriteFrame(sprites[3], 4, 0, 47, 31, 0);
                            setSpriteFrame(sprites[4], 5, 0, 3, 50, 0);
                            setSpriteFrame(sprites[5], 6, 0, 18, 42, 0);
                            setSpriteFrame(sprites[6], 7, 0, 28, 92, 0);
                            setSpriteFrame(sprites[7], 8, 0, 108, 43, 0);
                            setSpriteFrame(sprites[8], 8, 0, 60, 47, 0);
                            levelImage = Image.createImage(screenWidth, screenHeight);
                            backgroundImage = DirectUtils.createImage(63, 39, 0);
                            backgroundX = 56;
                            Graphics backgroundGraphics = backgroundImage.getGraphics();
                            backgroundGraphics.translate(-56, 0);
                            drawShapes(backgroundGraphics, 0,
                                    new int[][]{{56, 0, 56, 3, 56, 6, 56, 11, 58, 17, 62, 24, 67, 29, 74, 34, 80,
                                            37, 85, 38, 90, 38, 99, 38, 105, 36, 109, 33, 114, 29, 117, 24, 118, 19,
                                            118, 9, 117, 6, 116, 3, 115, 0}},
                                    new int[][]{{21, -1152013569, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
                                            15, 16, 17, 18, 19, 20}});
                            Graphics levelGraphics = levelImage.getGraphics();
                            drawShapes(levelGraphics, -16759672,
                                    new int[][]{{0, 56, 10, 56, 10, 26, 32, 26, 32, 56, 38, 56, 38, 44, 46, 44, 46,
                                            32, 62, 32, 62, 56, 109, 56, 109, 26, 128, 26, 128, 128, 0, 128, 14, 28,
                                            18, 28, 18, 32, 14, 32, 20, 28, 24, 28, 24, 32, 20, 32, 41, 46, 45, 46, 45,
                                            50, 41, 50, 56, 34, 60, 34, 60, 38, 56, 38, 117, 34, 121, 34, 121, 38, 117,
                                            38, 122, 28, 126, 28, 126, 32, 122, 32},
                                            {0, 122, 79, 121, 102, 121, 128, 122, 128, 128, 0, 128}},
                                    new int[][]{{16, -16764058, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
                                            15, 4, -16759672, 16, 17, 18, 19, 4, -16759672, 20, 21, 22, 23, 4,
                                            -16759672, 24, 25, 26, 27, 4, -16759672, 28, 29, 30, 31, 4, -16759672, 32,
                                            33, 34, 35, 4, -16759672, 36, 37, 38, 39}, {6, -16777216, 0, 1, 2, 3, 4, 5}});
                            try {
                                levelGraphics.drawImage(Image.createImage("/1m.png"), 27, 6, 20);
                            } catch (Exception ex) {
                                //image missing: background stays without it
                            }
                            System.gc();
                            try {
                                logoImage = Image.createImage("/t.png");
                            } catch (Exception ex) {
                                //image missing: logo stays null
                            }
                            logoY = -35;
                            logoScrollY = 0;
                            frameCounter = 0L;
                            byte[] tune = new byte[143];
                            try {
                                InputStream stream = getClass().getResourceAsStream("/t.ott");
                                stream.read(tune, 0, tune.length);
                                stream.close();
                            } catch (Exception ex) {
                                //tune missing: plays silence
                            }
                            if (soundOn) {
                                sound.init(tune, 1);
                                while (sound.getState() == 3) {
                                }
                                sound.play(3);
                            }
                            gameState = 4;
                            break;
                        }
                        case 5: //MENU
                            switch (menuPhase) {
                                case 0: { //MAIN MENU
                                    if (keyAction == DOWN) {
                                        keyAction = 0;
                                        keyState = 0;
                                        menuSelection++;
                                        menuSelection %= menuItems.length;
                                        menuDirty = 1;
                                    }
                                    if (keyAction == UP) {
                                        keyAction = 0;
                                        keyState = 0;
                                        menuSelection--;
                                        if (menuSelection < 0) {
                                            menuSelection = menuItems.length - 1;
                                        }
                                        menuDirty = 1;
                                    }
                                    if (keyAction != FIRE && keyState != -6) {
                                        break;
                                    }
                                    keyAction = 0;
                                    keyState = 0;
                                    int item = 0;
                                    if (menuSelection == item++) {
                                        logoImage = null;
                                        updateSprites();
                                        gameState = 9;
                                        frameCounter = 0L;
                                    }
                                    if (menuSelection == item++) {
                                        menuDirty = 1;
                                        textPhase = 0;
                                        menuPhase = 1;
                                    }
                                    if (menuSelection == item++) {
                                        soundOn = !soundOn;
                                        if (!soundOn) {
                                            sound.stop();
                                        }
                                        menuDirty = 1;
                                    }
                                    if (menuSelection == item++) {
                                        isRunning = false;
                                        sound.stop();
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        case 9: //INGAME INIT
                            if (barImage == null) {
                                barImage = Image.createImage(62, 7);
                                lifeEmptyImage = DirectUtils.createImage(8, 7, 0);
                                lifeFullImage = DirectUtils.createImage(8, 7, 0);
                                headImage0 = DirectUtils.createImage(24, 21, 0);
                                headImage1 = DirectUtils.createImage(24, 21, 0);
                                headImage2 = DirectUtils.createImage(24, 21, 0);
                                headImage3 = DirectUtils.createImage(24, 21, 0);
                                try {
                                    Image bar = Image.createImage("/b.png");
                                    Image hearts = Image.createImage("/h.png");
                                    Image heads = Image.createImage("/bt.png");
                                    barImage.getGraphics().drawImage(bar, 0, 0, 20);
                                    lifeEmptyImage.getGraphics().drawImage(hearts, -8, 0, 20);
                                    lifeFullImage.getGraphics().drawImage(hearts, 0, 0, 20);
                                    headImage0.getGraphics().drawImage(heads, 0, 0, 20);
                                    headImage1.getGraphics().drawImage(heads, -24, 0, 20);
                                    headImage2.getGraphics().drawImage(heads, -48, 0, 20);
                                    headImage3.getGraphics().drawImage(heads, -72, 0, 20);
                                } catch (Exception ex) {
                                    //images missing: indicators stay blank
                                }
                                System.gc();
                            }
                            for (int i = 0; i < spriteAnim.length; i++) {
                                spriteAnim[i] = -1;
                            }
                            for (int i = 0; i < animDirection.length; i++) {
                                animDirection[i] = 0;
                            }
                            for (int i = 0; i < animDone.length; i++) {
                                animDone[i] = false;
                            }
                            score = 0;
                            stageIndex = 0;
                            lifeCount = 3;
                            health = healthStart[stageOrder[stageIndex]];
                            headWindow = headWindows[stageOrder[stageIndex]];
                            headDelay = headDelays[stageOrder[stageIndex]];
                            gameState = 6;
                            break;
                        case 10: { //RED LIGHT DISTRICT INIT
                            try {
                                Image image = Image.createImage("/1c.png");
                                Graphics levelGraphics = levelImage.getGraphics();
                                levelGraphics.setClip(88, 54, 5, 8);
                                levelGraphics.drawImage(image, -35, 23, 20);
                                levelGraphics.setClip(0, 0, levelImage.getWidth(), levelImage.getHeight());
                            } catch (Exception ex) {
                                //image missing: background stays without it
                            }
                            System.gc();
                            try {
                                Image image = Image.createImage("/1bl.png");
                                levelImage.getGraphics().drawImage(image, 94, 25, 20);
                            } catch (Exception ex) {
                                //image missing: background stays without it
                            }
                            System.gc();
                            loadAnimTable("/a1.dat", false);
                            loadAnimTable("/k1.dat", true);
                            loadSpriteTable("/s1.dat");
                            loadFrames(0, "/1b1.png");
                            loadFrames(1, "/1b2.png");
                            loadFrames(2, "/1b3.png");
                            loadFrames(3, "/1b4.png");
                            loadFrames(4, "/1c.png");
                            loadFrames(5, "/1g.png");
                            loadFrames(6, "/1r.png");
                            loadFrames(7, "/1m.png");
                            activeSpriteCount = 7;
                            setSpriteFrame(sprites[0], 1, 0, 54, 44, 0);
                            setSpriteFrame(sprites[1], 2, 0, 21, 46, 0);
                            setSpriteFrame(sprites[2], 3, 0, 1, 89, 0);
                            setSpriteFrame(sprites[3], 4, 0, 50, 28, 0);
                            setSpriteFrame(sprites[4], 5, 0, 27, 6, 0);
                            setSpriteFrame(sprites[5], 6, 0, 108, 43, 0);
                            setSpriteFrame(sprites[6], 6, 0, 67, 60, 0);
                            setSpriteAnim(0, 0);
                            setSpriteAnim(1, 0);
                            setSpriteAnim(2, 0);
                            setSpriteAnim(3, 0);
                            setSpriteAnim(4, 0);
                            setSpriteAnim(5, 0);
                            setSpriteAnim(6, 0);
                            health = healthStart[stageOrder[stageIndex]];
                            stateCounter = 2;
                            gameState = 110;
                            break;
                        }
                        case 11:
                        case 12: //CITY BEACH INIT
                            loadAnimTable("/a3.dat", false);
                            loadAnimTable("/k3.dat", true);
                            loadSpriteTable("/s3.dat");
                            loadFrames(0, "/3b.png");
                            loadFrames(1, "/3g.png");
                            loadFrames(2, "/3a.png");
                            loadFrames(3, "/3m.png");
                            loadFrames(4, "/3s.png");
                            activeSpriteCount = 9;
                            setSpriteFrame(sprites[0], 1, 0, 37, 40, 0);
                            setSpriteFrame(sprites[1], 2, 0, 47, 42, 0);
                            setSpriteFrame(sprites[2], 3, 0, 45, 62, 0);
                            setSpriteFrame(sprites[3], 4, 0, 7, 76, 0);
                            setSpriteFrame(sprites[4], 5, 0, 3, 67, 0);
                            setSpriteFrame(sprites[5], 6, 0, 3, 13, 0);
                            setSpriteFrame(sprites[6], 7, 0, 103, 59, 0);
                            setSpriteFrame(sprites[7], 8, 0, 42, 37, 0);
                            setSpriteFrame(sprites[8], 9, 0, 78, 44, 0);
                            setSpriteAnim(0, 0);
                            setSpriteAnim(1, 0);
                            setSpriteAnim(2, 0);
                            setSpriteAnim(3, 0);
                            setSpriteAnim(4, 0);
                            setSpriteAnim(5, 0);
                            setSpriteAnim(6, 0);
                            setSpriteAnim(7, -1);
                            setSpriteAnim(8, -1);
                            health = healthStart[stageOrder[stageIndex]];
                            gameState = 110;
                            break;
                        case 13: //ALPINE RESORT INIT
                            loadSpriteTable("/s4.dat");
                            loadFrames(5, "/4l.png");
                            loadFrames(0, "/4b1.png");
                            loadFrames(6, "/4b2.png");
                            loadFrames(7, "/4b3.png");
                            loadFrames(1, "/4p.png");
                            loadFrames(2, "/4s1.png");
                            loadFrames(3, "/4s2.png");
                            activeSpriteCount = 10;
                            setSpriteFrame(sprites[0], 1, 0, 38, 44, 0);
                            setSpriteFrame(sprites[1], 2, 0, 16, 80, 0);
                            setSpriteFrame(sprites[2], 3, 0, 7, 71, 0);
                            setSpriteFrame(sprites[3], 4, 0, 30, 36, 0);
                            setSpriteFrame(sprites[4], 5, 0, 79, 82, 0);
                            setSpriteFrame(sprites[5], 6, 0, 99, 84, 0);
                            setSpriteFrame(sprites[6], 7, 0, 0, 37, 0);
                            setSpriteFrame(sprites[7], 8, 0, 0, 40, 0);
                            setSpriteFrame(sprites[8], 9, 0, 26, 36, 0);
                            setSpriteFrame(sprites[9], 10, 0, 72, 26, 0);
                            loadAnimTable("/a4.dat", false);
                            loadAnimTable("/k4.dat", true);
                            setSpriteAnim(0, 0);
                            setSpriteAnim(1, 0);
                            setSpriteAnim(2, -1);
                            setSpriteAnim(3, 0);
                            setSpriteAnim(4, -1);
                            setSpriteAnim(5, -1);
                            setSpriteAnim(6, 0);
                            setSpriteAnim(7, 0);
                            setSpriteAnim(8, -1);
                            setSpriteAnim(9, 0);
                            health = healthStart[stageOrder[stageIndex]];
                            gameState = 110;
                            break;
                        case 14: //YACHT PARTY INIT
                            loadAnimTable("/a5.dat", false);
                            loadAnimTable("/k5.dat", true);
                            loadSpriteTable("/s5.dat");
                            loadFrames(0, "/5b1.png");
                            loadFrames(1, "/5b2.png");
                            loadFrames(2, "/5b3.png");
                            loadFrames(3, "/5g.png");
                            loadFrames(4, "/5a.png");
                            activeSpriteCount = 8;
                            setSpriteFrame(sprites[0], 1, 0, 19, 23, 0);
                            setSpriteFrame(sprites[1], 2, 0, 44, 28, 0);
                            setSpriteFrame(sprites[2], 3, 0, 69, 12, 0);
                            setSpriteFrame(sprites[3], 4, 0, 83, 71, 0);
                            setSpriteFrame(sprites[4], 5, 0, 77, 47, 0);
                            setSpriteFrame(sprites[5], 6, 0, 37, 36, 0);
                            setSpriteFrame(sprites[6], 7, 0, 51, 63, 0);
                            setSpriteFrame(sprites[7], 8, 0, 62, 36, 0);
                            setSpriteAnim(0, 0);
                            setSpriteAnim(1, 0);
                            setSpriteAnim(2, 0);
                            setSpriteAnim(3, 0);
                            setSpriteAnim(4, -1);
                            setSpriteAnim(5, -1);
                            setSpriteAnim(6, -1);
                            setSpriteAnim(7, -1);
                            health = healthStart[stageOrder[stageIndex]];
                            gameState = 110;
                            break;
                        case 20: //INGAME
                            if ((spawnCount == 0 && now - stageStartTime > 15000L
                                    || spawnCount > 0 && now - lastSpawnTime > 15000L) && specialHitCount == 0
                                    && !forceSpecial) {
                                lastSpawnTime = now;
                                spawnCount++;
                                forceSpecial = true;
                            }
                            if (hitFlash) {
                                hitFlash = false;
                                actionStartTime = now;
                                actionActive = false;
                            }
                            if (!hitDone && !hitPowerFull) {
                                if (!actionActive) {
                                    if (now - actionStartTime > headDelay) {
                                        actionStartTime = now;
                                        totalAttempts++;
                                        actionActive = true;
                                        if (!forceSpecial) {
                                            int length = poseWeights.length;
                                            if (bonusPending || specialHitCount == maxSpecialHits) {
                                                length--;
                                            }
                                            actionWeightSum = 0;
                                            for (int i = 0; i < length; i++) {
                                                actionWeightSum += poseWeights[i];
                                            }
                                            int roll = 1 + (random.nextInt() & 0xffff) * (actionWeightSum - 1) >> 16;
                                            int cumulative = 0;
                                            for (int i = 0; i < length; i++) {
                                                cumulative += poseWeights[i];
                                                if (roll < cumulative) {
                                                    pendingAction = i;
                                                    break;
                                                }
                                            }
                                        } else {
                                            pendingAction = 3;
                                            forceSpecial = false;
                                        }
                                    }
                                } else if (now - actionStartTime > headWindow) {
                                    keyAction = 0;
                                    keyState = 0;
                                    actionStartTime = now;
                                    actionActive = false;
                                    score -= slowPenalty;
                                    headWindow -= headWindowDecay[stageOrder[stageIndex]];
                                    headDelay -= headDelayDecay[stageOrder[stageIndex]];
                                } else if (pendingAction == 3) {
                                    if (keyState == poseKeys[pendingAction]) {
                                        headDelay -= headDelayStep[stageOrder[stageIndex]];
                                        headWindow -= headWindowStep[stageOrder[stageIndex]];
                                        hitStreak++;
                                        totalHits++;
                                        score += specialScore;
                                        keyAction = 0;
                                        keyState = 0;
                                        hitFlash = true;
                                        hitDone = true;
                                        specialHitCount++;
                                        switch (stageOrder[stageIndex]) {
                                            case 0:
                                                setSpriteAnim(0, 1);
                                                setSpriteAnim(1, 1);
                                                setSpriteAnim(2, 1);
                                                setSpriteAnim(3, 1);
                                                setSpriteAnim(5, -1);
                                                setSpriteAnim(6, -1);
                                                break;
                                            case 1:
                                            case 2:
                                                setSpriteAnim(0, 1);
                                                setSpriteAnim(1, 1);
                                                setSpriteAnim(2, 1);
                                                setSpriteAnim(3, 1);
                                                setSpriteAnim(4, -1);
                                                break;
                                            case 3:
                                                setSpriteAnim(0, 1);
                                                setSpriteAnim(1, 1);
                                                setSpriteAnim(2, 0);
                                                setSpriteAnim(3, 1);
                                                setSpriteAnim(6, 1);
                                                setSpriteAnim(7, -1);
                                                setSpriteAnim(8, 0);
                                                setSpriteAnim(9, -1);
                                                break;
                                            case 4:
                                                setSpriteAnim(0, 1);
                                                setSpriteAnim(1, 1);
                                                setSpriteAnim(2, 2);
                                                setSpriteAnim(3, 1);
                                                setSpriteAnim(7, 0);
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (keyState != 0) {
                                        playSound(1);
                                        bestStreak = Math.max(hitStreak, bestStreak);
                                        hitStreak = 0;
                                        keyAction = 0;
                                        keyState = 0;
                                        actionStartTime = now;
                                        actionActive = false;
                                        health -= healthLoss[stageOrder[stageIndex]];
                                        score -= missPenalty;
                                        headWindow -= headWindowPenalty[stageOrder[stageIndex]];
                                        headDelay -= headDelayPenalty[stageOrder[stageIndex]];
                                        if (health < 0) {
                                            health = 0;
                                        }
                                    }
                                } else if (keyState == poseKeys[pendingAction]) {
                                    headDelay -= headDelayStep[stageOrder[stageIndex]];
                                    headWindow -= headWindowStep[stageOrder[stageIndex]];
                                    hitStreak++;
                                    totalHits++;
                                    keyAction = 0;
                                    keyState = 0;
                                    hitFlash = true;
                                    health += healthGain[stageOrder[stageIndex]];
                                    score += hitScore;
                                    if (health >= 100) {
                                        hitPowerFull = true;
                                        health = 100;
                                    }
                                } else if (keyState != 0) {
                                    playSound(1);
                                    bestStreak = Math.max(hitStreak, bestStreak);
                                    hitStreak = 0;
                                    keyAction = 0;
                                    keyState = 0;
                                    actionStartTime = now;
                                    actionActive = false;
                                    health -= healthLoss[stageOrder[stageIndex]];
                                    score -= missPenalty;
                                    headWindow -= headWindowPenalty[stageOrder[stageIndex]];
                                    headDelay -= headDelayPenalty[stageOrder[stageIndex]];
                                    if (health < 0) {
                                        health = 0;
                                    }
                                }
                            }
                            if (score < 0) {
                                score = 0;
                            }
                            if (headWindow < minHeadWindow) {
                                headWindow = minHeadWindow;
                            }
                            if (headDelay < minHeadDelay) {
                                headDelay = minHeadDelay;
                            }
                            updateSprites();
                            if (now - healthDrainTime > healthDrainDelay[stageOrder[stageIndex]] && !hitDone
                                    && !hitPowerFull) {
                                healthDrainTime = now;
                                health -= healthDrain;
                                if (health < 0) {
                                    health = 0;
                                }
                            }
                            animSpeed = (160 - health) / 20 << 16;
                            setAnimSpeed(stageOrder[stageIndex], animSpeed);
                            if (hitDone) {
                                switch (stageOrder[stageIndex]) {
                                    case 0:
                                        if (animDone[2] && spriteAnim[2] == 1) {
                                            hitDone = false;
                                            actionStartTime = now;
                                            actionActive = false;
                                            setSpriteAnim(0, 0);
                                            setSpriteAnim(1, 0);
                                            setSpriteAnim(3, 0);
                                            setSpriteAnim(5, 0);
                                            setSpriteAnim(6, 0);
                                            if (specialHitCount < maxSpecialHits) {
                                                bonusPending = true;
                                                setSpriteAnim(2, 3);
                                                break;
                                            }
                                            setSpriteAnim(2, -1);
                                        }
                                        break;
                                    case 1:
                                    case 2:
                                        if (animDone[3] && spriteAnim[3] == 1) {
                                            hitDone = false;
                                            actionStartTime = now;
                                            actionActive = false;
                                            setSpriteAnim(0, 0);
                                            setSpriteAnim(1, 0);
                                            setSpriteAnim(2, 0);
                                            if (specialHitCount < maxSpecialHits) {
                                                bonusPending = true;
                                                setSpriteAnim(3, 2);
                                                setSpriteAnim(4, 0);
                                                break;
                                            }
                                            setSpriteAnim(3, -1);
                                            setSpriteAnim(4, -1);
                                        }
                                        break;
                                    case 3:
                                        if (animDone[6] && spriteAnim[6] == 1) {
                                            hitDone = false;
                                            actionStartTime = now;
                                            actionActive = false;
                                            setSpriteAnim(0, 0);
                                            setSpriteAnim(1, 0);
                                            setSpriteAnim(2, -1);
                                            setSpriteAnim(3, 0);
                                            setSpriteAnim(7, -1);
                                            setSpriteAnim(8, -1);
                                            setSpriteAnim(9, 0);
                                            if (specialHitCount < maxSpecialHits) {
                                                bonusPending = true;
                                                setSpriteAnim(6, 2);
                                                break;
                                            }
                                            setSpriteAnim(6, -1);
                                        }
                                        break;
                                    case 4:
                                        if (animDone[7] && spriteAnim[7] == 0) {
                                            hitDone = false;
                                            actionStartTime = now;
                                            actionActive = false;
                                            setSpriteAnim(0, 0);
                                            setSpriteAnim(1, 0);
                                            setSpriteAnim(2, 0);
                                            setSpriteAnim(3, 0);
                                            setSpriteAnim(7, -1);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            switch (stageOrder[stageIndex]) {
                                case 0:
                                    sprites[6].frame = sprites[5].frame;
                                    if (bonusPending && animDone[2] && spriteAnim[2] == 3 && sprites[1].step == 0) {
                                        setSpriteAnim(2, 0);
                                        sprites[2].startTime = sprites[1].startTime;
                                        bonusPending = false;
                                    }
                                    break;
                                case 1:
                                case 2:
                                    if (spriteAnim[4] >= 0) {
                                        int frameIdx = animTable[4][spriteAnim[4]][2 + sprites[4].step * 2];
                                        int offsetY = animFrames[4][frameIdx][1];
                                        int offsetX = animFrames[4][frameIdx][0];
                                        sprites[4].y = sprites[3].y - 9 + offsetY;
                                        sprites[4].x = sprites[3].x - 4 + offsetX;
                                    }
                                    if (bonusPending && animDone[3] && spriteAnim[3] == 2) {
                                        setSpriteAnim(3, 0);
                                        bonusPending = false;
                                    }
                                    break;
                                case 3:
                                    if (bonusPending && animDone[6] && spriteAnim[6] == 2) {
                                        setSpriteAnim(6, 0);
                                        setSpriteAnim(7, 0);
                                        bonusPending = false;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (hitPowerFull) {
                                spawnCount = 0;
                                bestStreak = Math.max(hitStreak, bestStreak);
                                if (totalHits == totalAttempts) {
                                    perfectBonus = 1;
                                }
                                hitStreak = 0;
                                actionStartTime = now;
                                clearTime = now - stageStartTime;
                                actionActive = false;
                                switch (stageOrder[stageIndex]) {
                                    case 0:
                                        if (spriteAnim[0] != 2) {
                                            if (soundOn) {
                                                try {
                                                    DeviceControl.startVibra(30, 5000L);
                                                } catch (Exception ex) {
                                                    //vibration not available
                                                }
                                            }
                                            setSpriteAnim(0, 2);
                                            setSpriteAnim(1, 2);
                                            setSpriteAnim(5, -1);
                                            setSpriteAnim(6, -1);
                                            if (specialHitCount < maxSpecialHits) {
                                                setSpriteAnim(2, 2);
                                            }
                                            setSpriteAnim(3, 2);
                                        }
                                        if (animDone[3]) {
                                            hitPowerFull = false;
                                            bonusPending = false;
                                            specialHitCount = 0;
                                            gameState = 30;
                                        }
                                        break;
                                    case 1:
                                    case 2:
                                        if (spriteAnim[0] != 2) {
                                            if (soundOn) {
                                                try {
                                                    DeviceControl.startVibra(30, 4500L);
                                                } catch (Exception ex) {
                                                    //vibration not available
                                                }
                                            }
                                            setSpriteAnim(0, 2);
                                            setSpriteAnim(1, 2);
                                            setSpriteAnim(2, -1);
                                            if (specialHitCount < maxSpecialHits) {
                                                setSpriteAnim(3, 3);
                                                setSpriteAnim(4, -1);
                                            }
                                            setSpriteAnim(7, 0);
                                            setSpriteAnim(8, 0);
                                        }
                                        if (animDone[7]) {
                                            hitPowerFull = false;
                                            bonusPending = false;
                                            specialHitCount = 0;
                                            gameState = 30;
                                        }
                                        break;
                                    case 3:
                                        if (spriteAnim[0] != 2) {
                                            if (soundOn) {
                                                try {
                                                    DeviceControl.startVibra(30, 4500L);
                                                } catch (Exception ex) {
                                                    //vibration not available
                                                }
                                            }
                                            setSpriteAnim(0, 2);
                                            setSpriteAnim(1, -1);
                                            setSpriteAnim(2, -1);
                                            setSpriteAnim(3, 2);
                                            setSpriteAnim(4, 0);
                                            setSpriteAnim(5, 0);
                                        }
                                        if (animDone[3]) {
                                            hitPowerFull = false;
                                            bonusPending = false;
                                            specialHitCount = 0;
                                            gameState = 30;
                                        }
                                        break;
                                    case 4:
                                        if (spriteAnim[0] != 2) {
                                            if (soundOn) {
                                                try {
                                                    DeviceControl.startVibra(30, 4500L);
                                                } catch (Exception ex) {
                                                    //vibration not available
                                                }
                                            }
                                            setSpriteAnim(0, 2);
                                            setSpriteAnim(1, 2);
                                            setSpriteAnim(2, 1);
                                            setSpriteAnim(3, 2);
                                            setSpriteAnim(4, 0);
                                            setSpriteAnim(5, 0);
                                            setSpriteAnim(6, 0);
                                            setSpriteAnim(7, 1);
                                        }
                                        if (animDone[1]) {
                                            hitPowerFull = false;
                                            bonusPending = false;
                                            specialHitCount = 0;
                                            gameState = 30;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (health == 0) {
                                spawnCount = 0;
                                bestStreak = 0;
                                hitStreak = 0;
                                gameState = 111;
                                playSound(0);
                            }
                            if (keyState != 0) {
                                keyAction = 0;
                                keyState = 0;
                            }
                            break;
                        case 21: //OUTRO
                            updateSprites();
                            bannerX = sprites[0].x - 26;
                            bannerY = sprites[0].y - 8;
                            break;
                        case 108: //STAGE BACKGROUND INIT
                            switch (stageOrder[stageIndex]) {
                                case 0: {
                                    levelImage = Image.createImage(screenWidth, screenHeight);
                                    Graphics levelGraphics = levelImage.getGraphics();
                                    drawShapes(levelGraphics, -16759672,
                                            new int[][]{{0, 56, 10, 56, 10, 26, 32, 26, 32, 56, 38, 56, 38, 44, 46,
                                                    44, 46, 32, 62, 32, 62, 56, 109, 56, 109, 26, 128, 26, 128, 128, 0,
                                                    128, 14, 28, 18, 28, 18, 32, 14, 32, 20, 28, 24, 28, 24, 32, 20, 32,
                                                    41, 46, 45, 46, 45, 50, 41, 50, 56, 34, 60, 34, 60, 38, 56, 38, 117,
                                                    34, 121, 34, 121, 38, 117, 38, 122, 28, 126, 28, 126, 32, 122, 32},
                                                    {0, 122, 79, 121, 102, 121, 128, 122, 128, 128, 0, 128},
                                                    {56, 0, 56, 3, 56, 6, 56, 11, 58, 17, 62, 24, 67, 29, 74, 34, 80,
                                                    37, 85, 38, 90, 38, 99, 38, 105, 36, 109, 33, 114, 29, 117, 24, 118,
                                                    19, 118, 9, 117, 6, 116, 3, 115, 0}},
                                            new int[][]{{16, -16764058, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
                                                    13, 14, 15, 4, -16759672, 16, 17, 18, 19, 4, -16759672, 20, 21, 22,
                                                    23, 4, -16759672, 24, 25, 26, 27, 4, -16759672, 28, 29, 30, 31, 4,
                                                    -16759672, 32, 33, 34, 35, 4, -16759672, 36, 37, 38, 39},
                                                    {6, -16777216, 0, 1, 2, 3, 4, 5},
                                                    {21, -15636805, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
                                                    15, 16, 17, 18, 19, 20}});
                                    textColor = -16759672;
                                    try {
                                        levelGraphics.drawImage(Image.createImage("/1l.png"), 79, 12, 20);
                                    } catch (Exception ex) {
                                        //image missing: background stays without it
                                    }
                                    System.gc();
                                    break;
                                }
                                case 2: {
                                    loadTextConfig("/tp3.dat");
                                    loadTextLayout("/t3.dat");
                                    levelImage = Image.createImage(screenWidth, screenHeight);
                                    Graphics levelGraphics = levelImage.getGraphics();
                                    drawShapes(levelGraphics, -12259602,
                                            new int[][]{{0, 70, 128, 70, 128, 128, 0, 128},
                                                    {0, 80, 5, 79, 19, 79, 64, 85, 91, 91, 106, 97, 127, 103, 128, 128,
                                                    0, 128},
                                                    {0, 72, 4, 71, 7, 72, 12, 71, 16, 73, 19, 72, 11, 75, 18, 75, 24,
                                                    77, 38, 76, 42, 75, 46, 77, 51, 76, 104, 73, 109, 72, 113, 74, 115,
                                                    73, 117, 74, 97, 89, 109, 91, 112, 90, 115, 92, 118, 91},
                                                    {2, 85, 3, 85, 8, 110, 9, 110, 13, 113, 13, 114, 21, 112, 22, 113,
                                                    33, 103, 34, 103, 57, 109, 59, 109, 87, 103, 88, 103, 86, 126, 87,
                                                    126, 102, 116, 103, 115}},
                                            new int[][]{{4, -16750951, 0, 1, 2, 3},
                                                    {9, -662155, 0, 1, 2, 3, 4, 5, 6, 7, 8},
                                                    {2, -1, 0, 1, 2, -1, 1, 2, 2, -1, 2, 3, 2, -1, 3, 4, 2, -1, 4, 5,
                                                    2, -1, 6, 7, 2, -1, 7, 8, 2, -1, 9, 10, 2, -1, 10, 11, 2, -1, 11,
                                                    12, 2, -1, 13, 14, 2, -1, 14, 15, 2, -1, 15, 16, 2, -1, 16, 17, 2,
                                                    -1, 18, 19, 2, -1, 19, 20, 2, -1, 20, 21, 2, -1, 21, 22},
                                                    {2, -10066381, 0, 0, 2, -10066381, 2, 2, 2, -10066381, 4, 4, 2,
                                                    -10066381, 6, 7, 2, -10066381, 8, 8, 2, -10066381, 10, 11, 2,
                                                    -10066381, 12, 12, 2, -10066381, 14, 15, 2, -10066381, 16, 16}});
                                    textColor = -12259602;
                                    levelGraphics.setColor(-14042932);
                                    levelGraphics.drawLine(0, 69, screenWidth, 69);
                                    foregroundImage = DirectUtils.createImage(14, 13, 0);
                                    try {
                                        Image image = Image.createImage("/3p.png");
                                        levelGraphics.drawImage(image, 67, 18, 20);
                                        foregroundImage.getGraphics().drawImage(image, -22, -41, 20);
                                        levelGraphics.setClip(102, 77, 23, 21);
                                        levelGraphics.drawImage(image, 41, 77, 20);
                                        levelGraphics.setClip(0, 0, levelImage.getWidth(), levelImage.getHeight());
                                    } catch (Exception ex) {
                                        //image missing: background stays without it
                                    }
                                    System.gc();
                                    break;
                                }
                                case 3: {
                                    loadTextConfig("/tp4.dat");
                                    loadTextLayout("/t4.dat");
                                    levelImage = Image.createImage(screenWidth, screenHeight - 30);
                                    Graphics levelGraphics = levelImage.getGraphics();
                                    levelGraphics.setColor(-10053172);
                                    levelGraphics.fillRect(0, 0, screenWidth, 93);
                                    levelGraphics.setColor(-1);
                                    levelGraphics.fillRect(0, 89, screenWidth, 100);
                                    textColor = -10053172;
                                    try {
                                        Image image = Image.createImage("/4h.png");
                                        levelGraphics.drawImage(image, 0, 30, 20);
                                        levelGraphics.setClip(4, 15, 27, 8);
                                        levelGraphics.drawImage(image, -90, 1, 20);
                                        levelGraphics.setClip(0, 0, levelImage.getWidth(), levelImage.getHeight());
                                    } catch (Exception ex) {
                                        //image missing: background stays without it
                                    }
                                    System.gc();
                                    break;
                                }
                                case 4: {
                                    loadTextConfig("/tp5.dat");
                                    loadTextLayout("/t5.dat");
                                    levelImage = Image.createImage(screenWidth, screenHeight);
                                    Graphics levelGraphics = levelImage.getGraphics();
                                    levelGraphics.setColor(-10053172);
                                    levelGraphics.fillRect(0, 0, screenWidth, 60);
                                    levelGraphics.setColor(-16764058);
                                    levelGraphics.fillRect(0, 60, screenWidth, 70);
                                    textColor = -10053172;
                                    try {
                                        levelGraphics.drawImage(Image.createImage("/5bg.png"), 0, 8, 20);
                                    } catch (Exception ex) {
                                        //image missing: background stays without it
                                    }
                                    System.gc();
                                    try {
                                        levelGraphics.drawImage(Image.createImage("/5s.png"), -5, 11, 20);
                                    } catch (Exception ex) {
                                        //image missing: background stays without it
                                    }
                                    System.gc();
                                    break;
                                }
                                default:
                                    break;
                            }
                            gameState = 109;
                            break;
                        default:
                            break;
                    }
                    if (now - lightsTime > 4000L) {
                        DeviceControl.setLights(0, 100);
                        lightsTime = now;
                    }
                    repaint();
                    serviceRepaints();
                    frameElapsed = System.currentTimeMillis() - frameStartTime;
                    if (frameElapsed < frameDelay) {
                        System.gc();
                        Thread.sleep(frameDelay - frameElapsed);
                    }
                } catch (InterruptedException ex) {
                    //interrupted sleep: next frame starts at once
                }
            }
        }
        midlet.quit();
    }

    protected void paint(Graphics g) {
        if (firstRun) {
            graphics = g;
            directGraphics = DirectUtils.getDirectGraphics(g);
            firstRun = false;
            if (isResized) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                graphics.translate(0, 16);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }
        switch (gameState) {
            case 0:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                gameState = 3;
                break;
            case 2:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawText("c2004 GAMESTUDIO", 0, screenWidth / 2 - textWidth(0, "c2004 GAMESTUDIO") / 2,
                        screenHeight / 2 - 4);
                stateCounter++;
                if (stateCounter > 30) {
                    stateCounter = 0;
                    menuPhase = 0;
                    gameState = 3;
                }
                break;
            case 4: { //TITLE INTRO
                int menuX = 43;
                int menuY = 50;
                if (frameCounter > 0L && frameCounter <= 10L) {
                    int step = (int) frameCounter - 1;
                    graphics.setClip(0, 0, step * 15, screenHeight);
                    graphics.drawImage(levelImage, 0, 0, 20);
                    graphics.drawImage(backgroundImage, backgroundX, 0, 20);
                    drawSprite(sprites[0]);
                    drawSprite(sprites[1]);
                    drawSprite(sprites[2]);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                if (frameCounter > 10L && frameCounter <= 16L) {
                    graphics.drawImage(levelImage, 0, 0, 20);
                    graphics.drawImage(backgroundImage, backgroundX, 0, 20);
                    drawSprite(sprites[0]);
                    drawSprite(sprites[1]);
                    drawSprite(sprites[2]);
                    if (logoY < 1) {
                        logoY += 6;
                    } else {
                        logoY = 1;
                    }
                    graphics.drawImage(logoImage, logoX, logoY, 20);
                }
                if (frameCounter > 16L && frameCounter <= 33L) {
                    graphics.drawImage(levelImage, 0, 0, 20);
                    graphics.drawImage(backgroundImage, backgroundX, 0, 20);
                    drawSprite(sprites[0]);
                    drawSprite(sprites[1]);
                    drawSprite(sprites[2]);
                    graphics.drawImage(logoImage, logoX, logoY, 20);
                    for (int i = 0; i < menuItems.length; i++) {
                        String label;
                        if (menuItems[i].compareTo("SOUND:") == 0) {
                            if (soundOn) {
                                label = menuItems[i] + " ON";
                            } else {
                                label = menuItems[i] + "OFF";
                            }
                        } else {
                            label = menuItems[i];
                        }
                        int slide = 130 - ((int) frameCounter - 17) * 25 + i * 60;
                        if (slide <= 0) {
                            slide = 0;
                        }
                        if (i == 0) {
                            drawTextColored(label, 0, menuX - textWidth(0, label) / 2 - slide, i * 12 + menuY,
                                    (short) -198);
                        } else {
                            drawText(label, 0, menuX - textWidth(0, label) / 2 - slide, i * 12 + menuY);
                        }
                    }
                }
                if (frameCounter > 33L) {
                    menuDirty = 1;
                    gameState = 5;
                }
                break;
            }
            case 5: //MAIN MENU
                switch (menuPhase) {
                    case 0:
                        if (menuDirty != 0) {
                            graphics.drawImage(levelImage, 0, 0, 20);
                            graphics.drawImage(backgroundImage, backgroundX, 0, 20);
                            drawSprite(sprites[0]);
                            drawSprite(sprites[1]);
                            drawSprite(sprites[2]);
                            graphics.drawImage(logoImage, logoX, logoY, 20);
                            int x = 43;
                            int y = 50;
                            int rowH = 12;
                            for (int i = 0; i < menuItems.length; i++) {
                                String label;
                                if (menuItems[i].compareTo("SOUND:") == 0) {
                                    if (soundOn) {
                                        label = menuItems[i] + " ON";
                                    } else {
                                        label = menuItems[i] + "OFF";
                                    }
                                } else {
                                    label = menuItems[i];
                                }
                                if (i != menuSelection) {
                                    drawText(label, 0, x - textWidth(0, label) / 2, i * rowH + y);
                                } else {
                                    drawTextColored(label, 0, x - textWidth(0, label) / 2, i * rowH + y,
                                            (short) -198);
                                }
                            }
                            drawTextColored("HISCORE:" + highScore, 0,
                                    screenWidth / 2 - textWidth(0, "HISCORE:" + highScore) / 2, screenHeight - 9,
                                    (short) -1330);
                            menuDirty = 0;
                        }
                        break;
                    case 1: //GAMEPLAY INSTRUCTIONS
                        if (dirtyFlag) {
                            graphics.drawImage(levelImage, 0, 0, 20);
                            graphics.drawImage(backgroundImage, backgroundX, 0, 20);
                            drawSprite(sprites[0]);
                            drawSprite(sprites[1]);
                            drawSprite(sprites[2]);
                            graphics.drawImage(logoImage, logoX, logoY, 20);
                        }
                        textAlign = 1;
                        drawTextBox(0, true);
                        if (textPhase == -1) {
                            menuPhase = 0;
                            stateCounter = 0;
                            selectedIndex = 0;
                            menuDirty = 1;
                            textAlign = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6: //INGAME TRANSITION
                directGraphics.setARGBColor(855638016);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                stateCounter++;
                if (stateCounter == 7) {
                    stateCounter = 0;
                    gameState = 7;
                }
                break;
            case 7:
                graphics.drawImage(levelImage, 0, 0, 20);
                directGraphics.setARGBColor(15 - stateCounter * 3 << 28 | 15 - stateCounter * 3 << 24);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                stateCounter++;
                if (stateCounter == 5) {
                    setSpriteAnim(0, 0);
                    setSpriteAnim(1, 0);
                    setSpriteAnim(2, 0);
                    setSpriteAnim(3, 0);
                    setSpriteAnim(4, 0);
                    setSpriteAnim(5, 0);
                    setSpriteAnim(6, 0);
                    setSpriteAnim(7, 0);
                    setSpriteAnim(8, 0);
                    loadTextConfig("/tp1.dat");
                    loadTextLayout("/t1.dat");
                    stateCounter = 0;
                    gameState = 8;
                }
                break;
            case 8:
                if (stateCounter == 0) {
                    updateSprites();
                    backgroundX = sprites[0].x - 23;
                    if (frameCounter % 7L == 0L) {
                        sprites[4].flags ^= 0x2000;
                    }
                    if (frameCounter % 3L == 0L) {
                        sprites[7].frame ^= 0x80;
                        sprites[8].frame ^= 0x80;
                    }
                    graphics.drawImage(levelImage, 0, 0, 20);
                    graphics.drawImage(backgroundImage, backgroundX, 0, 20);
                    drawSprites();
                    if (keyState == -6 || keyState == -7 || keyAction == FIRE) {
                        sound.release();
                        keyAction = 0;
                        keyState = 0;
                        gameState = 108;
                        levelImage = null;
                        backgroundImage = null;
                        for (int i = 0; i < 8; i++) {
                            unloadFrames(i);
                            unloadGroup(i + 1);
                        }
                        stateCounter = 0;
                        textPhase = 0;
                        stateCounter = 0;
                    }
                    if (animDone[0] && animDone[4]) {
                        selectedIndex = 0;
                        stateCounter++;
                        textPhase = 0;
                    }
                }
                if (stateCounter == 1) {
                    if (dirtyFlag) {
                        graphics.drawImage(levelImage, 0, 0, 20);
                        drawSprites();
                    }
                    drawTextBox(introBoxes[stageOrder[stageIndex]][selectedIndex], false);
                    if (textPhase == -1) {
                        selectedIndex++;
                        if (selectedIndex >= introBoxes[stageIndex].length) {
                            sound.release();
                            gameState = 108;
                            levelImage = null;
                            backgroundImage = null;
                            for (int i = 0; i < 8; i++) {
                                unloadFrames(i);
                                unloadGroup(i + 1);
                            }
                            stateCounter = 0;
                        }
                        textPhase = 0;
                    }
                }
                break;
            case 20: //INGAME
                if (stageOrder[stageIndex] == 3) { //ALPINE RESORT: white strip at the bottom
                    graphics.setColor(-1);
                    graphics.fillRect(0, screenHeight - 30, screenWidth, 30);
                }
                if (!hitDone) {
                    graphics.drawImage(levelImage, 0, 0, 20);
                    drawSprites();
                    if (stageOrder[stageIndex] == 2 && sprites[6].x < 108 && sprites[6].x > 67) {
                        graphics.drawImage(foregroundImage, 89, 59, 20);
                    }
                    drawPowerBar();
                    drawLives();
                    drawScore();
                } else {
                    graphics.setClip(0, 10, screenWidth, screenHeight - 10);
                    graphics.drawImage(levelImage, 0, 0, 20);
                    if (stageOrder[stageIndex] == 3) {
                        graphics.setColor(-1);
                        graphics.fillRect(0, screenHeight - 30, screenWidth, 30);
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawSprites();
                    if (stageOrder[stageIndex] == 2 && sprites[6].x < 108 && sprites[6].x > 67) {
                        graphics.drawImage(foregroundImage, 89, 59, 20);
                    }
                }
                if (actionActive) {
                    drawHeadIndicator(pendingAction);
                }
                break;
            case 21: //OUTRO
                if (!animDone[0]) {
                    graphics.setClip(0, 10, screenWidth, screenHeight - 10);
                    graphics.drawImage(levelImage, 0, 0, 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(bannerImage, bannerX, bannerY, 20);
                    drawSprites();
                    break;
                }
                if (stateCounter == 0) {
                    unloadFrames(1);
                    unloadGroup(1);
                    DirectGraphics levelDirect = DirectUtils.getDirectGraphics(levelImage.getGraphics());
                    levelDirect.getPixels(pixelBuffer, 0, 56, 0, 0, 56, 56, pixelFormat);
                    for (int i = 0; i < pixelBuffer.length; i++) {
                        if (pixelBuffer[i] == -10) {
                            pixelBuffer[i] = -107;
                        }
                        if (pixelBuffer[i] == -281) {
                            pixelBuffer[i] = -362;
                        }
                        if (pixelBuffer[i] == -537) {
                            pixelBuffer[i] = -618;
                        }
                        if (pixelBuffer[i] == -808) {
                            pixelBuffer[i] = -873;
                        }
                        if (pixelBuffer[i] == -1336) {
                            pixelBuffer[i] = -1383;
                        }
                    }
                    levelDirect.drawPixels(pixelBuffer, true, 0, 56, 0, 0, 56, 56, 0, pixelFormat);
                }
                if (stateCounter < 5) {
                    Graphics levelGraphics = levelImage.getGraphics();
                    DirectUtils.getDirectGraphics(levelGraphics).setARGBColor(285212672);
                    levelGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    stateCounter++;
                    graphics.drawImage(levelImage, 0, 0, 20);
                    break;
                }
                stateCounter = 0;
                creditsY = 8519680;
                gameState = 22;
                setFrameRate(10);
                break;
            case 22: { //CREDITS
                graphics.drawImage(levelImage, 0, 0, 20);
                int y = creditsY >> 16;
                int lineInGroup;
                for (int group = 0; group < creditLines.length && keyAction != FIRE; group += lineInGroup + 1) {
                    for (lineInGroup = 0; creditLines[group + lineInGroup].length() != 0; lineInGroup++) {
                        int x = screenWidth / 2 - textWidth(0, creditLines[group + lineInGroup]) / 2;
                        if (lineInGroup == 0) {
                            if (y > -9 && y < screenHeight) {
                                drawTextColored(creditLines[lineInGroup + group], 0, x, y, (short) -109);
                            }
                        } else if (y > -9 && y < screenHeight) {
                            drawText(creditLines[lineInGroup + group], 0, x, y);
                        }
                        y += 9;
                    }
                    y += 40;
                }
                if (y >= 90) {
                    creditsY -= ONE;
                    break;
                }
                drawTextColored("PRESS A KEY", 0, screenWidth / 2 - textWidth(0, "PRESS A KEY") / 2,
                        screenHeight - 9, (short) -150);
                if (keyState != 0) {
                    keyAction = 0;
                    keyState = 0;
                    setFrameRate(15);
                    stateCounter = 0;
                    menuPhase = 0;
                    stageIndex = 0;
                    levelImage = null;
                    bannerImage = null;
                    for (int i = 0; i < frameData.length; i++) {
                        unloadFrames(i);
                    }
                    for (int i = 0; i < sprites.length; i++) {
                        unloadGroup(sprites[i].group);
                    }
                    gameState = 3;
                }
                break;
            }
            case 30: //STAGE CLEAR ANIMATION
                if (stateCounter == 0) {
                    drawPowerBar();
                    textPhase = 0;
                    selectedIndex = 0;
                    stateCounter++;
                    break;
                }
                if (dirtyFlag) {
                    graphics.setClip(0, 10, screenWidth, screenHeight - 10);
                    graphics.drawImage(levelImage, 0, 0, 20);
                    if (stageOrder[stageIndex] == 3) {
                        graphics.setColor(-1);
                        graphics.fillRect(0, screenHeight - 30, screenWidth, 30);
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawSprites();
                    drawScore();
                    drawLives();
                    drawPowerBar();
                }
                drawTextBox(clearBoxes[stageIndex][selectedIndex], false);
                if (textPhase == -1) {
                    selectedIndex++;
                    if (selectedIndex >= clearBoxes[stageIndex].length) {
                        stateCounter = 0;
                        gameState = 31;
                        playSound(2);
                    }
                    textPhase = 0;
                }
                break;
            case 31: { //SCORECARD
                int boxX = 3;
                int boxY = 10;
                int boxW = screenWidth - 6;
                int boxH = screenHeight - 13;
                int rowStep = 11;
                if (stateCounter < 4) {
                    directGraphics.setARGBColor(-15645441);
                    graphics.fillRoundRect(boxX + boxW / 2 - boxW / 2 * stateCounter / 3, boxY,
                            boxW * stateCounter / 3, boxH, 8, 8);
                    directGraphics.setARGBColor(-5583634);
                    graphics.drawRoundRect(boxX + boxW / 2 - boxW / 2 * stateCounter / 3, boxY,
                            boxW * stateCounter / 3, boxH, 8, 8);
                    graphics.drawRoundRect(boxX + boxW / 2 - boxW / 2 * stateCounter / 3 + 1, boxY + 1,
                            boxW * stateCounter / 3 - 2, boxH - 2, 7, 7);
                    menuPhase = 0;
                }
                if (stateCounter == 4) {
                    directGraphics.setARGBColor(-15645441);
                    graphics.fillRoundRect(boxX, boxY, boxW, boxH, 8, 8);
                    directGraphics.setARGBColor(-5583634);
                    graphics.drawRoundRect(boxX, boxY, boxW, boxH, 8, 8);
                    graphics.drawRoundRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2, 7, 7);
                    if (stageIndex < stageOrder.length - 1) {
                        drawTextColored("STAGE " + formatNumber(stageIndex + 1, 1) + " COMPLETE!", 0,
                                screenWidth / 2
                                        - textWidth(0, "STAGE " + formatNumber(stageIndex + 1, 1) + " COMPLETE!") / 2,
                                boxY + 5, (short) -142);
                        drawText("STAGE BONUS", 0, screenWidth / 2 - textWidth(0, "STAGE BONUS") / 2, boxY + 5 + 11);
                    } else {
                        drawTextColored("YOU MADE IT!", 0, screenWidth / 2 - textWidth(0, "YOU MADE IT!") / 2,
                                boxY + 5, (short) -142);
                        drawText("END-BONUS", 0, screenWidth / 2 - textWidth(0, "END-BONUS") / 2, boxY + 5 + 11);
                    }
                    boxY += 31;
                    perfectBonus *= (stageIndex + 1) * 100;
                    hitPercent = totalHits * 100 / totalAttempts;
                    menuPhase = 1;
                }
                if (menuPhase == 1) {
                    bonusY = 41;
                    if (stateCounter > 12) {
                        stateCounter = 4;
                        drawText("POINTS", 0, boxX + 4, bonusY);
                        menuPhase++;
                        bonusCounter = 0;
                    }
                }
                if (menuPhase == 2 && stateCounter > 10) {
                    stateCounter = 4;
                    drawText(Integer.toString(score), 0, boxX + boxW - 4 - textWidth(0, Integer.toString(score)),
                            bonusY);
                    menuPhase++;
                    bonusY += rowStep;
                    bonusCounter = 0;
                }
                if (menuPhase == 3 && stateCounter > 12) {
                    stateCounter = 4;
                    drawText("HIT STREAK", 0, boxX + 4, bonusY);
                    menuPhase++;
                    bonusCounter = 0;
                }
                int toneLength = 200;
                if (menuPhase == 4 && stateCounter > 10) {
                    if (bonusCounter <= bestStreak) {
                        graphics.setColor(-15645441);
                        graphics.fillRect(boxX + boxW / 2 + 20, bonusY, boxW / 2 - 20 - 2, 9);
                        drawText(Integer.toString(bonusCounter), 0,
                                boxX + boxW - 4 - textWidth(0, Integer.toString(bonusCounter)) - 18, bonusY);
                        drawTextColored("*5", 0, boxX + boxW - 4 - textWidth(0, "*5"), bonusY, (short) -142);
                    }
                    if (bonusCounter == bestStreak) {
                        menuPhase++;
                        stateCounter = 4;
                        bonusY += rowStep;
                    }
                    bonusCounter++;
                    if (soundOn) {
                        try {
                            sound.init(650, toneLength);
                            sound.play(1);
                        } catch (Exception ex) {
                            //tone not available
                        }
                    }
                    if (bonusCounter > bestStreak) {
                        bonusCounter = bestStreak;
                    }
                }
                if (menuPhase == 5 && stateCounter > 12) {
                    stateCounter = 4;
                    drawText("% HITS", 0, boxX + 4, bonusY);
                    menuPhase++;
                    bonusCounter = 0;
                }
                if (menuPhase == 6 && stateCounter > 10) {
                    if (bonusCounter <= hitPercent) {
                        graphics.setColor(-15645441);
                        graphics.fillRect(boxX + boxW / 2 + 10, bonusY, boxW / 2 - 10 - 2, 9);
                        drawText(Integer.toString(bonusCounter), 0,
                                boxX + boxW - 4 - textWidth(0, Integer.toString(bonusCounter)) - 18, bonusY);
                        drawTextColored("*2", 0, boxX + boxW - 4 - textWidth(0, "*2"), bonusY, (short) -142);
                    }
                    if (bonusCounter == hitPercent) {
                        menuPhase++;
                        stateCounter = 4;
                        bonusY += rowStep;
                    }
                    bonusCounter += 7;
                    if (soundOn) {
                        try {
                            sound.init(650, toneLength);
                            sound.play(1);
                        } catch (Exception ex) {
                            //tone not available
                        }
                    }
                    if (bonusCounter > hitPercent) {
                        bonusCounter = hitPercent;
                    }
                }
                if (menuPhase == 7 && stateCounter > 12) {
                    stateCounter = 4;
                    drawText("<2 MIN.", 0, boxX + 4, bonusY);
                    remainingTimeBonus = 120000 - (int) clearTime;
                    if (remainingTimeBonus < 0) {
                        remainingTimeBonus = 0;
                    }
                    menuPhase++;
                    bonusCounter = 120000;
                }
                if (menuPhase == 8 && stateCounter > 10) {
                    if (bonusCounter >= remainingTimeBonus) {
                        graphics.setColor(-15645441);
                        graphics.fillRect(boxX + boxW / 2, bonusY, boxW / 2 - 2, 9);
                        int minutes = bonusCounter / 60000;
                        int seconds = bonusCounter % 60000 / 1000;
                        drawText(Integer.toString(minutes) + ":" + formatNumber(seconds, 2), 0,
                                boxX + boxW - 4
                                        - textWidth(0, Integer.toString(minutes) + ":" + formatNumber(seconds, 2))
                                        - 18, bonusY);
                        drawTextColored("*5", 0, boxX + boxW - 4 - textWidth(0, "*5"), bonusY, (short) -142);
                    }
                    if (bonusCounter == remainingTimeBonus) {
                        menuPhase++;
                        stateCounter = 4;
                        bonusY += rowStep;
                    }
                    bonusCounter -= 5000;
                    if (soundOn) {
                        try {
                            sound.init(650, toneLength);
                            sound.play(1);
                        } catch (Exception ex) {
                            //tone not available
                        }
                    }
                    if (bonusCounter < remainingTimeBonus) {
                        bonusCounter = remainingTimeBonus;
                    }
                }
                if (menuPhase == 9) {
                    if (perfectBonus == 0) {
                        stateCounter = 4;
                        menuPhase += 2;
                        bonusCounter = 0;
                        bonusY++;
                    }
                    if (stateCounter > 12) {
                        stateCounter = 4;
                        drawText("PERFECT", 0, boxX + 4, bonusY);
                        menuPhase++;
                        bonusCounter = 0;
                    }
                }
                if (menuPhase == 10 && stateCounter > 10) {
                    if (bonusCounter <= perfectBonus) {
                        graphics.setColor(-15645441);
                        graphics.fillRect(boxX + boxW / 2 + 20, bonusY, boxW / 2 - 20 - 2, 9);
                        drawText(Integer.toString(bonusCounter), 0,
                                boxX + boxW - 4 - textWidth(0, Integer.toString(bonusCounter)), bonusY);
                    }
                    if (bonusCounter == perfectBonus) {
                        menuPhase++;
                        stateCounter = 4;
                        bonusY += rowStep;
                    }
                    bonusCounter += 47;
                    if (soundOn) {
                        try {
                            sound.init(650, toneLength);
                            sound.play(1);
                        } catch (Exception ex) {
                            //tone not available
                        }
                    }
                    if (bonusCounter > perfectBonus) {
                        bonusCounter = perfectBonus;
                    }
                }
                if (menuPhase == 11 && stateCounter > 8) {
                    graphics.setColor(-21982);
                    graphics.drawLine(7, bonusY - 1, screenWidth - 7, bonusY - 1);
                    graphics.setColor(0);
                    graphics.drawLine(7, bonusY, screenWidth - 7, bonusY);
                    stateCounter = 4;
                    menuPhase++;
                    bonusY += 3;
                    bonusCounter = 0;
                }
                if (menuPhase == 12 && stateCounter > 10) {
                    stateCounter = 4;
                    drawText("TOTAL", 0, boxX + 4, bonusY);
                    menuPhase++;
                    bonusCounter = score;
                    totalScore = score + perfectBonus + 2 * hitPercent + 5 * bestStreak
                            + 5 * (remainingTimeBonus / 1000);
                }
                if (menuPhase == 13 && stateCounter > 5) {
                    if (bonusCounter <= totalScore) {
                        score = bonusCounter;
                        graphics.setColor(-15645441);
                        graphics.fillRect(boxX + boxW / 2 + 20, bonusY, boxW / 2 - 20 - 2, 9);
                        drawText(Integer.toString(bonusCounter), 0,
                                boxX + boxW - 4 - textWidth(0, Integer.toString(bonusCounter)), bonusY);
                        graphics.setColor(textColor);
                        graphics.fillRect(scoreX, scoreY, 32, 8);
                        drawScore();
                    }
                    if (bonusCounter == totalScore) {
                        menuPhase++;
                        stateCounter = 4;
                        bonusY += rowStep + 4;
                    }
                    bonusCounter += 137;
                    if (soundOn) {
                        try {
                            sound.init(650, toneLength);
                            sound.play(1);
                        } catch (Exception ex) {
                            //tone not available
                        }
                    }
                    if (bonusCounter > totalScore) {
                        bonusCounter = totalScore;
                    }
                }
                if (menuPhase == 14 && stateCounter > 10) {
                    stateCounter = 4;
                    drawTextColored("PRESS A KEY", 0, boxX + boxW / 2 - textWidth(0, "PRESS A KEY") / 2, bonusY,
                            (short) -94);
                    menuPhase++;
                    bonusCounter = 0;
                }
                if (menuPhase == 15 && keyState != 0) {
                    specialHitCount = 0;
                    bonusPending = false;
                    hitStreak = 0;
                    totalHits = 0;
                    if (stageIndex >= stageOrder.length - 1) {
                        for (int i = 0; i < wrappedText.length; i++) {
                            for (int j = 0; j < wrappedText[i].length; j++) {
                                wrappedText[i][j] = null;
                            }
                            wrappedText[i] = null;
                        }
                        System.gc();
                        setSpriteAnim(0, 3);
                        setSpriteAnim(1, -1);
                        setSpriteAnim(2, -1);
                        setSpriteAnim(3, -1);
                        setSpriteAnim(4, -1);
                        setSpriteAnim(5, -1);
                        setSpriteAnim(6, -1);
                        setSpriteAnim(7, -1);
                        unloadFrames(0);
                        unloadFrames(2);
                        unloadFrames(3);
                        unloadFrames(4);
                        unloadFrames(5);
                        for (int i = 1; i < sprites.length; i++) {
                            unloadGroup(sprites[i].group);
                        }
                        Graphics levelGraphics = levelImage.getGraphics();
                        levelGraphics.setColor(-10053172);
                        levelGraphics.fillRect(0, 0, screenWidth, 60);
                        levelGraphics.setColor(-16764058);
                        levelGraphics.fillRect(0, 60, screenWidth, 70);
                        try {
                            levelGraphics.drawImage(Image.createImage("/5bg.png"), 0, 8, 20);
                        } catch (Exception ex) {
                            //image missing: background stays without it
                        }
                        System.gc();
                        try {
                            bannerImage = Image.createImage("/5s.png");
                        } catch (Exception ex) {
                            //image missing: banner stays null
                        }
                        bannerX = -5;
                        bannerY = 11;
                        stateCounter = -1;
                        bonusCounter = 0;
                        menuPhase = 0;
                        if (score > highScore) {
                            highScore = score;
                            saveHighScore();
                        }
                        gameState = 21;
                    } else {
                        stateCounter = -1;
                        bonusCounter = 0;
                        menuPhase = 0;
                        stageIndex++;
                        headDelay = headDelays[stageOrder[stageIndex]];
                        headWindow = headWindows[stageOrder[stageIndex]];
                        foregroundImage = null;
                        levelImage = null;
                        backgroundImage = null;
                        logoImage = null;
                        bannerImage = null;
                        for (int i = 0; i < frameData.length; i++) {
                            unloadFrames(i);
                        }
                        for (int i = 0; i < sprites.length; i++) {
                            unloadGroup(sprites[i].group);
                        }
                        for (int i = 0; i < wrappedText.length; i++) {
                            for (int j = 0; j < wrappedText[i].length; j++) {
                                wrappedText[i][j] = null;
                            }
                            wrappedText[i] = null;
                        }
                        animTable = null;
                        animFrames = null;
                        gameState = 108;
                    }
                }
                stateCounter++;
                break;
            }
            case 109: //STAGE WIPE IN
                if (stateCounter == 0) {
                    stateCounter++;
                }
                if (stateCounter == 1) {
                    graphics.setClip(0, 0, transitionStep * 10, screenHeight);
                    graphics.drawImage(levelImage, 0, 0, 20);
                    if (stageOrder[stageIndex] == 3) {
                        graphics.setColor(-1);
                        graphics.fillRect(0, screenHeight - 30, screenWidth, 30);
                    }
                    transitionStep++;
                    if (transitionStep >= 14) {
                        transitionStep = 0;
                        stateCounter = 0;
                        gameState = 10 + stageOrder[stageIndex];
                    }
                }
                break;
            case 110: //STAGE INTRO
                if (stateCounter == 0) {
                    selectedIndex = 0;
                    stateCounter++;
                }
                if (stateCounter == 1) {
                    if (dirtyFlag) {
                        graphics.drawImage(levelImage, 0, 0, 20);
                        if (stageOrder[stageIndex] == 3) {
                            graphics.setColor(-1);
                            graphics.fillRect(0, screenHeight - 30, screenWidth, 30);
                        }
                    }
                    drawTextBox(introBoxes[stageOrder[stageIndex]][selectedIndex], false);
                    if (textPhase == -1) {
                        selectedIndex++;
                        if (selectedIndex >= introBoxes[stageIndex].length) {
                            actionStartTime = now;
                            stateCounter++;
                            selectedIndex = 0;
                        }
                        textPhase = 0;
                    }
                }
                if (stateCounter == 2) {
                    int y = screenHeight / 2 - 24;
                    drawText("GET READY!", 0, screenWidth / 2 - textWidth(0, "GET READY!") / 2, y);
                    y += 16;
                    drawText("STAGE 0" + (stageIndex + 1), 0,
                            screenWidth / 2 - textWidth(0, "STAGE 0" + (stageIndex + 1)) / 2, y);
                    y += 16;
                    drawText(stageNames[stageOrder[stageIndex]], 0,
                            screenWidth / 2 - textWidth(0, stageNames[stageOrder[stageIndex]]) / 2, y);
                    drawLives();
                    drawPowerBar();
                    drawScore();
                    transitionStep++;
                    if (transitionStep >= 50) {
                        transitionStep = 0;
                        stateCounter = 0;
                        actionStartTime = now;
                        bestStreak = 0;
                        totalHits = 0;
                        totalAttempts = 0;
                        clearTime = 0L;
                        stageStartTime = now;
                        perfectBonus = 0;
                        headDelay = headDelays[stageOrder[stageIndex]];
                        headWindow = headWindows[stageOrder[stageIndex]];
                        gameState = 20;
                    }
                }
                break;
            case 111: //PLAYER FLOPPED
                switch (menuPhase) {
                    case 0: {
                        graphics.drawImage(levelImage, 0, 0, 20);
                        drawSprites();
                        drawLives();
                        drawPowerBar();
                        drawScore();
                        graphics.setColor(textColor);
                        int textW = textWidth(0, "YOU FLOPPED!");
                        graphics.fillRoundRect(screenWidth / 2 - textW / 2 - 5, screenHeight / 2 - 4 - 5, textW + 10,
                                18, 8, 8);
                        graphics.setColor(-1);
                        graphics.drawRoundRect(screenWidth / 2 - textW / 2 - 5, screenHeight / 2 - 4 - 5, textW + 10,
                                18, 8, 8);
                        drawText("YOU FLOPPED!", 0, screenWidth / 2 - textW / 2, screenHeight / 2 - 4);
                        stateCounter++;
                        if (stateCounter == 16) {
                            stateCounter = 0;
                            menuPhase++;
                        }
                        break;
                    }
                    case 1: //lives flicker, then one is removed
                        if (stateCounter < 48) {
                            int savedLives = lifeCount;
                            if (stateCounter % 8 < 4) {
                                lifeCount--;
                            }
                            drawLives();
                            lifeCount = savedLives;
                            stateCounter++;
                            break;
                        }
                        stateCounter = 0;
                        lifeCount--;
                        if (lifeCount == 0) {
                            floppedFlag = 1;
                            stateCounter = 0;
                            menuPhase = -1;
                            gameState = 112;
                        }
                        drawLives();
                        menuPhase++;
                        break;
                    case 2:
                        if (stateCounter == 0) {
                            health = healthStart[stageOrder[stageIndex]];
                            drawPowerBar();
                        }
                        graphics.drawImage(levelImage, 0, 0, 20);
                        drawSprites();
                        drawLives();
                        drawPowerBar();
                        drawScore();
                        if (stateCounter % 16 < 13) {
                            drawText("GET READY!", 0, screenWidth / 2 - textWidth(0, "GET READY!") / 2,
                                    screenHeight / 2 - 4);
                        }
                        stateCounter++;
                        if (stateCounter == 64) {
                            switch (stageOrder[stageIndex]) {
                                case 0:
                                    setSpriteAnim(2, 0);
                                    sprites[2].startTime = sprites[1].startTime;
                                    sprites[2].step = sprites[1].step;
                                    sprites[2].frame = sprites[1].frame;
                                    animDirection[2] = animDirection[1];
                                    break;
                                case 2:
                                    setSpriteAnim(3, 0);
                                    setSpriteAnim(4, 0);
                                    break;
                                case 3:
                                    setSpriteAnim(6, 0);
                                    setSpriteAnim(7, 0);
                                    break;
                                default:
                                    break;
                            }
                            bestStreak = 0;
                            totalHits = 0;
                            totalAttempts = 0;
                            clearTime = 0L;
                            stageStartTime = now;
                            perfectBonus = 0;
                            stateCounter = 0;
                            menuPhase = 0;
                            health = healthStart[stageOrder[stageIndex]];
                            headDelay = headDelays[stageOrder[stageIndex]];
                            headWindow = headWindows[stageOrder[stageIndex]];
                            specialHitCount = 0;
                            hitDone = false;
                            bonusPending = false;
                            actionStartTime = now;
                            gameState = 20;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 112: //GAME OVER
                switch (menuPhase) {
                    case 0:
                        if (stateCounter == 0) {
                            textPhase = 0;
                            selectedIndex = 0;
                            stateCounter++;
                            break;
                        }
                        if (dirtyFlag) {
                            graphics.drawImage(levelImage, 0, 0, 20);
                            if (stageOrder[stageIndex] == 3) {
                                graphics.setColor(-1);
                                graphics.fillRect(0, screenHeight - 30, screenWidth, 30);
                            }
                            drawSprites();
                            drawScore();
                            drawLives();
                            drawPowerBar();
                        }
                        drawTextBox(gameOverBoxes[stageIndex][selectedIndex], false);
                        if (textPhase == -1) {
                            selectedIndex++;
                            if (selectedIndex >= clearBoxes[stageIndex].length) {
                                stateCounter = 0;
                                menuPhase++;
                            }
                            textPhase = 0;
                        }
                        break;
                    case 1: //load game over assets
                        levelImage = null;
                        backgroundImage = null;
                        logoImage = null;
                        bannerImage = null;
                        for (int i = 0; i < frameData.length; i++) {
                            unloadFrames(i);
                        }
                        for (int i = 0; i < sprites.length; i++) {
                            unloadGroup(sprites[i].group);
                        }
                        for (int i = 0; i < wrappedText.length; i++) {
                            wrappedText[i] = null;
                        }
                        animTable = null;
                        animFrames = null;
                        loadSpriteTable("/sg.dat");
                        loadFrames(0, "/g.png");
                        setSpriteFrame(gameOverSprite, 1, 0, 42, 32, 0);
                        setSpriteFrame(rotatingSprite, 2, 0, 60, 61, 0);
                        menuPhase++;
                        break;
                    case 2: //box grows
                        graphics.setColor(-16764058);
                        graphics.fillRect(screenWidth / 2 - stateCounter * 10, screenHeight / 2 - stateCounter * 10,
                                stateCounter * 20, stateCounter * 20);
                        graphics.setClip(screenWidth / 2 - stateCounter * 10, screenHeight / 2 - stateCounter * 10,
                                stateCounter * 20, stateCounter * 20);
                        graphics.setColor(-16764007);
                        graphics.fillRoundRect(33, 30, 62, 70, 7, 7);
                        graphics.setColor(-256);
                        graphics.drawRoundRect(33, 30, 62, 70, 7, 7);
                        drawSprite(gameOverSprite);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        stateCounter++;
                        if (stateCounter == 16) {
                            stateCounter = 0;
                            menuPhase++;
                            logoY = 4778;
                            playSound(3);
                        }
                        break;
                    case 3: //rotating sprite
                        if (stateCounter > 5) {
                            graphics.setColor(-16764058);
                            graphics.fillRect(screenWidth / 2 - stateCounter * 10,
                                    screenHeight / 2 - stateCounter * 10, stateCounter * 20, stateCounter * 20);
                            graphics.setColor(-16764007);
                            graphics.fillRoundRect(33, 30, 62, 70, 7, 7);
                            graphics.setColor(-256);
                            graphics.drawRoundRect(33, 30, 62, 70, 7, 7);
                            drawSprite(gameOverSprite);
                            graphics.setClip(33, 30, 62, 70);
                            drawSpriteRotated(rotatingSprite, logoY, 31, 46, ONE);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            logoY -= 300;
                            if (logoY <= 4096) {
                                gameOverSprite.frame = 1;
                                gameOverSprite.x = 36;
                                gameOverSprite.y = 34;
                            }
                            if (logoY <= 3526) {
                                stateCounter = -1;
                                menuPhase++;
                            }
                        }
                        stateCounter++;
                        break;
                    case 4:
                        if (stateCounter == 0) {
                            graphics.setColor(-16764058);
                            graphics.fillRect(screenWidth / 2 - stateCounter * 10,
                                    screenHeight / 2 - stateCounter * 10, stateCounter * 20, stateCounter * 20);
                            graphics.setColor(-16764007);
                            graphics.fillRoundRect(33, 30, 62, 70, 7, 7);
                            graphics.setColor(-256);
                            graphics.drawRoundRect(33, 30, 62, 70, 7, 7);
                            drawSprite(gameOverSprite);
                        }
                        if (stateCounter == 9) {
                            gameOverSprite.frame = 0;
                            gameOverSprite.x = 42;
                            gameOverSprite.y = 32;
                            graphics.setColor(-16764058);
                            graphics.fillRect(screenWidth / 2 - stateCounter * 10,
                                    screenHeight / 2 - stateCounter * 10, stateCounter * 20, stateCounter * 20);
                            graphics.setColor(-16764007);
                            graphics.fillRoundRect(33, 30, 62, 70, 7, 7);
                            graphics.setColor(-256);
                            graphics.drawRoundRect(33, 30, 62, 70, 7, 7);
                            drawSprite(gameOverSprite);
                            drawText("GAME OVER DUDE!", 0, screenWidth / 2 - textWidth(0, "GAME OVER DUDE!") / 2, 18);
                        }
                        if (stateCounter == 18) {
                            drawText("SCORE:" + formatNumber(score, 4), 0,
                                    screenWidth / 2 - textWidth(0, "SCORE:" + formatNumber(score, 4)) / 2, 104);
                        }
                        if (stateCounter == 24) {
                            if (score > highScore) {
                                highScore = score;
                                saveHighScore();
                            }
                            drawTextColored("PRESS A KEY", 0, screenWidth / 2 - textWidth(0, "PRESS A KEY") / 2,
                                    screenHeight - 9, (short) -150);
                        }
                        if (stateCounter > 25 && keyState != 0) {
                            keyAction = 0;
                            keyState = 0;
                            unloadFrames(0);
                            unloadGroup(1);
                            unloadGroup(1);
                            gameState = 3;
                            stateCounter = -1;
                            menuPhase = 0;
                        }
                        stateCounter++;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    void loadSineTable() {
        int value = 0;
        int shift = 24;
        int idx = 0;
        try {
            InputStream stream = getClass().getResourceAsStream("/s.bin");
            int read;
            while ((read = stream.read()) != -1) {
                value |= (read & 0xff) << shift;
                if (shift == 0) {
                    sineTable[idx++] = value;
                    value = 0;
                    shift = 32;
                }
                shift -= 8;
            }
            stream.close();
        } catch (IOException e) {
            //table stays zeroed
        }
    }

    int sin(int angle) {
        int phase = angle - (angle >> 12 << 12);
        if (phase > 3072) {
            return -sineTable[4096 - phase >> 3];
        }
        if (phase > 2048) {
            return -sineTable[phase - 2048 >> 3];
        }
        if (phase > 1024) {
            return sineTable[2048 - phase >> 3];
        }
        return sineTable[phase >> 3];
    }

    int cos(int angle) {
        return sin(angle + 1024);
    }

    static int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    static int fixedDiv(int a, int b) {
        return (int) (((long) a << 32) / b >> 16);
    }

    void loadHighScore() {
        try {
            recordStore = RecordStore.openRecordStore("SITCHigh", true);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                byte[] record = enumeration.nextRecord();
                highScore = record[0] | record[1] << 8;
                highScore = record[0] << 8 & 0xff00 | record[1] & 0xff;
                recordStore.closeRecordStore();
            } else {
                recordStore.closeRecordStore();
                highScore = 1000;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        saveHighScore();
    }

    void saveHighScore() {
        byte[] record = new byte[30];
        record[0] = (byte) (highScore >> 8);
        record[1] = (byte) (highScore & 0xff);
        try {
            recordStore = RecordStore.openRecordStore("SITCHigh", true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.deleteRecord(recordStore.getNextRecordID() - 1);
            }
            recordStore.addRecord(record, 0, 30);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            //high score not saved
        }
    }

    void drawHeadIndicator(int pose) {
        short x = headX[stageOrder[stageIndex]];
        short y = headY[stageOrder[stageIndex]];
        switch (pose) {
            case 0:
                graphics.drawImage(headImage0, x, y, 20);
                break;
            case 1:
                graphics.drawImage(headImage1, x, y, 20);
                break;
            case 2:
                graphics.drawImage(headImage2, x, y, 20);
                break;
            case 3:
                graphics.drawImage(headImage3, x, y, 20);
                break;
            default:
                break;
        }
        if (hitFlash) {
            graphics.setColor(-52463);
            graphics.drawLine(x - 3, y - 3, x - 1, y - 1);
            graphics.drawLine(x + 12, y - 2, x + 12, y - 4);
            graphics.drawLine(x + 24, y - 1, x + 27, y - 3);
            graphics.drawLine(x - 1, y + 21, x - 3, y + 23);
            graphics.drawLine(x + 12, y + 22, x + 12, y + 24);
            graphics.drawLine(x + 24, y + 21, x + 27, y + 23);
        }
    }

    void drawPowerBar() {
        int filled = health * barWidth / 100;
        graphics.drawImage(barImage, barX, barY, 20);
        if (!hitPowerFull) {
            directGraphics.setARGBColor(1996488704);
            graphics.fillRect(barX + filled + 1, barY + 1, barWidth - filled, 5);
        } else {
            int shade = (int) frameCounter % 12 + 3;
            directGraphics.setARGBColor(shade << 24 | shade << 28 | 0xffffff);
            graphics.fillRect(barX + 1, barY + 1, barWidth, 5);
        }
    }

    static void drawShapes(Graphics g, int color, int[][] points, int[][] shapes) {
        DirectGraphics shapeGraphics = DirectUtils.getDirectGraphics(g);
        shapeGraphics.setARGBColor(color);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        for (int i = 0; i < points.length; i++) {
            int k = 0;
            // each shape: vertex count, ARGB color, then the vertex indices
            while (k < shapes[i].length) {
                int vertexCount = shapes[i][k++];
                int shapeColor = shapes[i][k++];
                for (int j = 0; j < vertexCount; j++) {
                    polyX[j] = points[i][shapes[i][k] * 2];
                    polyY[j] = points[i][shapes[i][k++] * 2 + 1];
                }
                if (vertexCount == 2) {
                    shapeGraphics.setARGBColor(shapeColor);
                    g.drawLine(polyX[0], polyY[0], polyX[1], polyY[1]);
                    continue;
                }
                shapeGraphics.fillPolygon(polyX, 0, polyY, 0, vertexCount, shapeColor);
            }
        }
    }

    void drawLives() {
        int x = 119;
        for (int i = 0; i < lifeCount; i++) {
            graphics.drawImage(lifeFullImage, x, 1, 20);
            x -= 10;
        }
        for (int i = 0; i < 3 - lifeCount; i++) {
            graphics.drawImage(lifeEmptyImage, x, 1, 20);
            x -= 10;
        }
    }

    void drawScore() {
        drawText(formatNumber(score, 4), 0, scoreX, scoreY);
    }

    static String formatNumber(int value, int digits) {
        textBuffer.setLength(digits);
        for (int i = 0; i < digits; i++) {
            int digit = value % 10;
            textBuffer.setCharAt(digits - 1 - i, (char) (digit + '0'));
            value /= 10;
        }
        return textBuffer.toString();
    }

    void drawSprites() {
        for (int layer = 0; layer < 6; layer++) {
            for (int i = 0; i < activeSpriteCount; i++) {
                if (sprites[i].layer == layer && sprites[i].frame >= 0 && spriteAnim[i] >= 0) {
                    if (sprites[i].scaleX == ONE && sprites[i].scaleY == ONE && sprites[i].angle == 0) {
                        drawSprite(sprites[i]);
                    } else {
                        int angle = sprites[i].angle;
                        int w = frameWidths[sprites[i].group - 1][sprites[i].frame];
                        int h = frameHeights[sprites[i].group - 1][sprites[i].frame];
                        int fullW = w << 16;
                        int fullH = h << 16;
                        if (sprites[i].scaleX != ONE) {
                            w = fixedMul(sprites[i].scaleX, fullW) >> 16;
                        }
                        if (sprites[i].scaleY != ONE) {
                            h = fixedMul(sprites[i].scaleY, fullH) >> 16;
                        }
                        if (angle != 0) {
                            drawSpriteRotated(sprites[i], angle, sprites[i].pivotX, sprites[i].pivotY,
                                    sprites[i].scaleX);
                        } else if (fullW >> 16 == w && fullH >> 16 == h) {
                            drawSprite(sprites[i]);
                        } else {
                            drawSpriteTiled(sprites[i], w, h);
                        }
                    }
                }
            }
        }
    }

    void setAnimSpeed(int stage, int speed) {
        switch (stage) {
            case 0:
                animTable[0][0][1] = speed;
                animTable[1][0][1] = speed;
                animTable[2][0][1] = speed;
                animTable[3][0][1] = speed;
                animTable[6][0][1] = speed;
                break;
            case 1:
                animTable[0][0][1] = speed;
                animTable[1][0][1] = speed;
                break;
            case 2:
                animTable[0][0][1] = speed;
                animTable[1][0][1] = speed;
                animTable[2][0][1] = speed;
                break;
            case 3:
                animTable[0][0][1] = speed;
                animTable[1][0][1] = speed;
                animTable[3][0][1] = speed;
                break;
            case 4:
                animTable[0][0][1] = speed;
                animTable[1][0][1] = speed;
                animTable[2][0][1] = speed;
                animTable[3][0][1] = speed;
                break;
            default:
                break;
        }
    }

    void setSpriteAnim(int index, int state) {
        spriteAnim[index] = (byte) state;
        if (state >= 0) {
            sprites[index].startTime = now;
            int frameIdx = animTable[index][spriteAnim[index]][2];
            if (frameIdx >= 0 && frameIdx < animFrames[index].length) {
                sprites[index].frame = (byte) animFrames[index][frameIdx][2];
                sprites[index].x = sprites[index].baseX + animFrames[index][frameIdx][0];
                sprites[index].y = sprites[index].baseY + animFrames[index][frameIdx][1];
                sprites[index].flags = animFrames[index][frameIdx][9];
                sprites[index].scaleX = animFrames[index][frameIdx][4];
                sprites[index].scaleY = animFrames[index][frameIdx][5];
                sprites[index].angle = animFrames[index][frameIdx][6];
                sprites[index].pivotX = animFrames[index][frameIdx][7];
                sprites[index].pivotY = animFrames[index][frameIdx][8];
                sprites[index].layer = (byte) animFrames[index][frameIdx][3];
                sprites[index].step = 0;
                animDone[index] = false;
                animDirection[index] = 0;
            } else {
                sprites[index].frame = -1;
                sprites[index].step = 0;
                animDone[index] = false;
                animDirection[index] = 0;
            }
        }
    }

    void updateSprites() {
        int nextStep = 0;
        long nowTime = now;
        for (int i = 0; i < activeSpriteCount; i++) {
            if (!animDone[i] && spriteAnim[i] >= 0) {
                int looping = 0;
                int interpolate = 0;
                int animFlags = animTable[i][spriteAnim[i]][0];
                if ((animFlags & 0x40) != 0) {
                    looping = 1;
                }
                if ((animFlags & 0x80) != 0) {
                    interpolate = 1;
                }
                int mode = animFlags & 0x3f;
                switch (mode) {
                    case 0:
                        if (sprites[i].step < (animTable[i][spriteAnim[i]].length - 2) / 2 - 1) {
                            nextStep = sprites[i].step + 1;
                            break;
                        }
                        if (looping != 0) {
                            nextStep = 0;
                            break;
                        }
                        nextStep = sprites[i].step;
                        break;
                    case 1:
                        if (animDirection[i] == 0) {
                            nextStep = sprites[i].step + 1;
                            if (nextStep > (animTable[i][spriteAnim[i]].length - 2) / 2 - 1) {
                                nextStep = sprites[i].step - 1;
                                animDirection[i] = -1;
                            }
                            break;
                        }
                        nextStep = sprites[i].step - 1;
                        if (looping != 0) {
                            if (nextStep < 0) {
                                nextStep = sprites[i].step + 1;
                                animDirection[i] = 0;
                            }
                            break;
                        }
                        if (nextStep < 0) {
                            nextStep = 0;
                        }
                        break;
                    default:
                        break;
                }
                if (interpolate != 0) {
                    int curKey = animTable[i][spriteAnim[i]][2 + sprites[i].step * 2];
                    int nextKey = animTable[i][spriteAnim[i]][2 + nextStep * 2];
                    int dur = animTable[i][spriteAnim[i]][2 + sprites[i].step * 2 + 1];
                    int elapsed = (int) (nowTime - sprites[i].startTime);
                    int ratio;
                    if (dur > 0) {
                        ratio = fixedDiv(elapsed << 16, dur << 16);
                    } else {
                        ratio = 0;
                    }
                    if (elapsed < dur && (looping == 0 || mode != 0 || nextStep != 0)) {
                        int fromX = sprites[i].baseX + animFrames[i][curKey][0] << 16;
                        int toX = sprites[i].baseX + animFrames[i][nextKey][0] << 16;
                        int fromY = sprites[i].baseY + animFrames[i][curKey][1] << 16;
                        int toY = sprites[i].baseY + animFrames[i][nextKey][1] << 16;
                        int fromScaleX = animFrames[i][curKey][4];
                        int toScaleX = animFrames[i][nextKey][4];
                        int fromScaleY = animFrames[i][curKey][5];
                        int toScaleY = animFrames[i][nextKey][5];
                        int fromAngle = animFrames[i][curKey][6] << 16;
                        int toAngle = animFrames[i][nextKey][6] << 16;
                        int fromPivotX = animFrames[i][curKey][7] << 16;
                        int toPivotX = animFrames[i][nextKey][7] << 16;
                        int fromPivotY = animFrames[i][curKey][8] << 16;
                        int toPivotY = animFrames[i][nextKey][8] << 16;
                        sprites[i].x = fromX + fixedMul(toX - fromX, ratio) >> 16;
                        sprites[i].y = fromY + fixedMul(toY - fromY, ratio) >> 16;
                        sprites[i].scaleX = fromScaleX + fixedMul(toScaleX - fromScaleX, ratio);
                        sprites[i].scaleY = fromScaleY + fixedMul(toScaleY - fromScaleY, ratio);
                        sprites[i].angle = fromAngle + fixedMul(toAngle - fromAngle, ratio) >> 16;
                        sprites[i].pivotX = fromPivotX + fixedMul(toPivotX - fromPivotX, ratio) >> 16;
                        sprites[i].pivotY = fromPivotY + fixedMul(toPivotY - fromPivotY, ratio) >> 16;
                    }
                    if (elapsed >= dur) {
                        if (sprites[i].step != nextStep) {
                            sprites[i].startTime = nowTime;
                            sprites[i].step = nextStep;
                            sprites[i].frame = (byte) animFrames[i][nextKey][2];
                            sprites[i].x = sprites[i].baseX + animFrames[i][nextKey][0];
                            sprites[i].y = sprites[i].baseY + animFrames[i][nextKey][1];
                            sprites[i].flags = animFrames[i][nextKey][9];
                            sprites[i].scaleX = animFrames[i][nextKey][4];
                            sprites[i].scaleY = animFrames[i][nextKey][5];
                            sprites[i].layer = (byte) animFrames[i][nextKey][3];
                            sprites[i].angle = animFrames[i][nextKey][6];
                            sprites[i].pivotX = animFrames[i][nextKey][7];
                            sprites[i].pivotY = animFrames[i][nextKey][8];
                        } else {
                            animDone[i] = true;
                        }
                    }
                } else if (nowTime - sprites[i].startTime
                        >= fixedMul(animTable[i][spriteAnim[i]][1],
                        animTable[i][spriteAnim[i]][2 + sprites[i].step * 2 + 1] << 16) >> 16) {
                    if (sprites[i].step != nextStep) {
                        sprites[i].startTime = nowTime;
                        sprites[i].step = nextStep;
                        int length = animFrames[i].length;
                        int stepKey = animTable[i][spriteAnim[i]][2 + sprites[i].step * 2];
                        if (stepKey >= 0 && stepKey < length) {
                            sprites[i].frame = (byte) animFrames[i][stepKey][2];
                            sprites[i].x = sprites[i].baseX + animFrames[i][stepKey][0];
                            sprites[i].y = sprites[i].baseY + animFrames[i][stepKey][1];
                            sprites[i].flags = animFrames[i][stepKey][9];
                            sprites[i].scaleX = animFrames[i][stepKey][4];
                            sprites[i].scaleY = animFrames[i][stepKey][5];
                            sprites[i].layer = (byte) animFrames[i][stepKey][3];
                            sprites[i].angle = animFrames[i][stepKey][6];
                            sprites[i].pivotX = animFrames[i][stepKey][7];
                            sprites[i].pivotY = animFrames[i][stepKey][8];
                        } else {
                            sprites[i].frame = -1;
                        }
                    } else {
                        animDone[i] = true;
                    }
                }
            }
        }
    }

    void loadTextConfig(String path) {
        int row = 0;
        int col = 0;
        textBuffer.setLength(0);
        int lineState = 0;
        try {
            InputStream stream = getClass().getResourceAsStream(path);
            while (lineState != -1) {
                int value = stream.read();
                char ch = (char) value;
                switch (value) {
                    case -1:
                        textBoxes[row][col++] = Integer.parseInt(textBuffer.toString());
                        lineState = -1;
                        break;
                    case '\n':
                        textBoxes[row][col++] = Integer.parseInt(textBuffer.toString());
                        lineState = 0;
                        textBuffer.setLength(0);
                        row++;
                        col = 0;
                        break;
                    case '\r':
                    case ' ':
                        break;
                    case ',':
                        // fields 4, 5 and 16 are hexadecimal colours
                        switch (lineState) {
                            case 4:
                                textBoxes[row][col++] = (int) Long.parseLong(textBuffer.toString(), 16);
                                break;
                            case 5:
                                textBoxes[row][col++] = (int) Long.parseLong(textBuffer.toString(), 16);
                                break;
                            case 16:
                                textBoxes[row][col++] = (int) Long.parseLong(textBuffer.toString(), 16);
                                break;
                            default:
                                textBoxes[row][col++] = Integer.parseInt(textBuffer.toString());
                                break;
                        }
                        textBuffer.setLength(0);
                        lineState++;
                        break;
                    default:
                        textBuffer.append(ch);
                        break;
                }
            }
            stream.close();
        } catch (Exception e) {
            //config stays as before
        }
    }

    void loadTextLayout(String path) {
        int afterBreak = 0;
        int boxIndex = 0;
        int lineIndex = 0;
        int[] lineCounts = new int[10];
        textBuffer.setLength(0);
        StringBuffer word = new StringBuffer();
        String[][] lines = new String[10][50];
        int[] box = textBoxes[boxIndex];
        int imageLeft = 0;
        if (box[0] + box[9] + box[11] / 2 < box[0] + box[2] / 2) {
            imageLeft = 1;
        }
        int lineX = box[0] + box[17];
        int lineY = box[1] + box[18];
        if (imageLeft != 0 && lineY <= box[1] + box[10] + box[12] && lineY >= box[1] + box[10] - lineHeight) {
            lineX += box[9] + box[11];
        }
        int readState = 0;
        try {
            InputStream stream = getClass().getResourceAsStream(path);
            while (readState != -1) {
                int value = stream.read();
                char ch = (char) value;
                switch (value) {
                    case -1:
                        if (imageLeft != 0) {
                            if (lineX + textWidth(box[15], word.toString()) <= box[0] + box[2] - box[17] + 1) {
                                textBuffer.append(word);
                            } else {
                                lines[boxIndex][lineIndex] = textBuffer.toString();
                                lineIndex++;
                                textBuffer.setLength(0);
                                if (lineY + lineHeight + 8 > box[1] + box[3] - box[18] + 2) {
                                    lineY = box[1] + box[18];
                                } else {
                                    lineY += lineHeight;
                                }
                                textBuffer.append(word);
                            }
                        } else {
                            int limit;
                            if (lineY <= box[1] + box[10] + box[12] && lineY >= box[1] + box[10] - lineHeight
                                    && box[6] >= 0) {
                                limit = box[0] + box[9];
                            } else {
                                limit = box[0] + box[2];
                            }
                            if (lineX + textWidth(box[15], word.toString()) <= limit) {
                                textBuffer.append(word);
                            } else {
                                lines[boxIndex][lineIndex] = textBuffer.toString();
                                lineIndex++;
                                textBuffer.setLength(0);
                                if (lineY + lineHeight + 8 > box[1] + box[3] - box[18] + 2) {
                                    lineY = box[1] + box[18];
                                } else {
                                    lineY += lineHeight;
                                }
                                textBuffer.append(word);
                            }
                        }
                        lines[boxIndex][lineIndex] = textBuffer.toString();
                        lineCounts[boxIndex] = lineIndex + 1;
                        wrappedText = new String[boxIndex + 1][];
                        for (int i = 0; i < wrappedText.length; i++) {
                            wrappedText[i] = new String[lineCounts[i]];
                            for (int j = 0; j < wrappedText[i].length; j++) {
                                wrappedText[i][j] = lines[i][j];
                            }
                        }
                        readState = -1;
                        break;
                    case '\n':
                        if (imageLeft != 0) {
                            if (lineX + textWidth(box[15], word.toString()) <= box[0] + box[2] - box[17] + 1) {
                                textBuffer.append(word);
                            } else {
                                lines[boxIndex][lineIndex] = textBuffer.toString();
                                lineIndex++;
                                textBuffer.setLength(0);
                                textBuffer.append(word);
                            }
                        } else {
                            int limit;
                            if (lineY <= box[1] + box[10] + box[12] && lineY >= box[1] + box[10] - lineHeight
                                    && box[6] >= 0) {
                                limit = box[0] + box[9];
                            } else {
                                limit = box[0] + box[2];
                            }
                            if (lineX + textWidth(box[15], word.toString()) <= limit) {
                                textBuffer.append(word);
                            } else {
                                lines[boxIndex][lineIndex] = textBuffer.toString();
                                lineIndex++;
                                textBuffer.setLength(0);
                                textBuffer.append(word);
                            }
                        }
                        lines[boxIndex][lineIndex] = textBuffer.toString();
                        lineCounts[boxIndex] = lineIndex + 1;
                        word.setLength(0);
                        textBuffer.setLength(0);
                        boxIndex++;
                        if (boxIndex < textBoxes.length) {
                            box = textBoxes[boxIndex];
                        }
                        imageLeft = 0;
                        if (box[0] + box[9] + box[11] / 2 < box[0] + box[2] / 2) {
                            imageLeft = 1;
                        }
                        lineX = box[0] + box[17];
                        lineY = box[1] + box[18];
                        if (imageLeft != 0 && lineY <= box[1] + box[10] + box[12]
                                && lineY >= box[1] + box[10] - lineHeight && box[6] >= 0) {
                            lineX += box[9] + box[11];
                        }
                        afterBreak = 0;
                        lineIndex = 0;
                        break;
                    case '\r':
                        break;
                    case ' ':
                    case '|':
                        if (imageLeft != 0) {
                            if (lineX + textWidth(box[15], word.toString()) <= box[0] + box[2] - box[17]
                                    && afterBreak == 0) {
                                if (value == ' ') {
                                    word.append(ch);
                                }
                                textBuffer.append(word);
                                lineX += textWidth(box[15], word.toString());
                                word.setLength(0);
                            } else {
                                if (afterBreak != 0) {
                                    afterBreak = 0;
                                }
                                lines[boxIndex][lineIndex] = textBuffer.toString();
                                lineIndex++;
                                textBuffer.setLength(0);
                                if (lineY + lineHeight + 8 > box[1] + box[3] - box[18] + 2) {
                                    lineY = box[1] + box[18];
                                } else {
                                    lineY += lineHeight;
                                }
                                int startX = box[0] + box[17];
                                if (lineY <= box[1] + box[10] + box[12] && lineY >= box[1] + box[10] - lineHeight
                                        && box[6] >= 0) {
                                    startX += box[9] + box[11];
                                }
                                if (value == ' ') {
                                    word.append(ch);
                                }
                                textBuffer.append(word);
                                lineX = startX + textWidth(box[15], word.toString());
                                word.setLength(0);
                            }
                        } else {
                            int limit;
                            if (lineY <= box[1] + box[10] + box[12] && lineY >= box[1] + box[10] - lineHeight
                                    && box[6] >= 0) {
                                limit = box[0] + box[9];
                            } else {
                                limit = box[0] + box[2] - box[17] + 1;
                            }
                            if (lineX + textWidth(box[15], word.toString()) <= limit && afterBreak == 0) {
                                if (value == ' ') {
                                    word.append(ch);
                                }
                                textBuffer.append(word);
                                lineX += textWidth(box[15], word.toString());
                                word.setLength(0);
                            } else {
                                if (afterBreak != 0) {
                                    afterBreak = 0;
                                }
                                lines[boxIndex][lineIndex] = textBuffer.toString();
                                lineIndex++;
                                textBuffer.setLength(0);
                                if (lineY + lineHeight + 8 > box[1] + box[3] - box[18] + 2) {
                                    lineY = box[1] + box[18];
                                } else {
                                    lineY += lineHeight;
                                }
                                int startX = box[0] + box[17];
                                if (value == ' ') {
                                    word.append(ch);
                                }
                                textBuffer.append(word);
                                lineX = startX + textWidth(box[15], word.toString());
                                word.setLength(0);
                            }
                        }
                        // '|' forces a line break before the next word
                        if (value == '|') {
                            afterBreak = 1;
                        }
                        break;
                    default:
                        word.append(ch);
                        break;
                }
            }
            stream.close();
        } catch (Exception e) {
            //layout stays as before
        }
    }

    void drawTextBox(int boxIndex, boolean instant) {
        int[] box = textBoxes[boxIndex];
        dirtyFlag = false;
        if (redrawPending) {
            directGraphics.setARGBColor(box[5]);
            graphics.fillRoundRect(box[0], box[1], box[2], box[3], 8, 8);
            directGraphics.setARGBColor(box[4]);
            graphics.drawRoundRect(box[0], box[1], box[2], box[3], 8, 8);
            graphics.drawRoundRect(box[0] + 1, box[1] + 1, box[2] - 2, box[3] - 2, 7, 7);
            if (box[6] >= 0) {
                int savedX = sprites[box[6]].x;
                int savedY = sprites[box[6]].y;
                byte savedFrame = sprites[box[6]].frame;
                int savedFlags = sprites[box[6]].flags;
                graphics.setClip(box[0] + box[9], box[1] + box[10], box[11], box[12]);
                sprites[box[6]].x = box[0] + box[9] + box[13];
                sprites[box[6]].y = box[1] + box[10] + box[14];
                sprites[box[6]].frame = (byte) box[7];
                sprites[box[6]].flags = box[8];
                drawSprite(sprites[box[6]]);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                sprites[box[6]].x = savedX;
                sprites[box[6]].y = savedY;
                sprites[box[6]].frame = savedFrame;
                sprites[box[6]].flags = savedFlags;
            }
            redrawPending = false;
        }
        switch (textPhase) {
            case -1:
                textStartLine = 0;
                break;
            case 0: { //box opens
                textStartLine = 0;
                int halfW = box[2] / 2 * animStep / 3;
                directGraphics.setARGBColor(box[5]);
                graphics.fillRect(box[0] + box[2] / 2 - halfW, box[1], 2 * halfW, box[3]);
                directGraphics.setARGBColor(box[4]);
                graphics.drawRect(box[0] + box[2] / 2 - halfW, box[1], 2 * halfW, box[3]);
                graphics.drawRect(box[0] + box[2] / 2 - halfW + 1, box[1] + 1, 2 * halfW - 2, box[3] - 2);
                animStep++;
                if (animStep > 3) {
                    textPhase = 1;
                    animStep = 0;
                    redrawPending = true;
                }
                dirtyFlag = true;
                break;
            }
            case 1: { //text output
                int imageLeft = 0;
                if (box[0] + box[9] + box[11] / 2 < box[0] + box[2] / 2) {
                    imageLeft = 1;
                }
                if (keyState == 0 && !instant) {
                    int lineX = box[0] + box[17];
                    int lineY = box[1] + box[18] + textOffsetY;
                    if (wrappedText[boxIndex][textLine] != null) {
                        if (imageLeft != 0 && lineY <= box[1] + box[10] + box[12]
                                && lineY >= box[1] + box[10] - lineHeight && box[6] >= 0) {
                            lineX += box[9] + box[11];
                        }
                        if (box[16] == 0) {
                            drawText(wrappedText[boxIndex][textLine].substring(0, textCharIndex), box[15],
                                    lineX, lineY);
                        } else {
                            drawTextColored(wrappedText[boxIndex][textLine].substring(0, textCharIndex),
                                    box[15], lineX, lineY, (short) box[16]);
                        }
                    }
                    textCharIndex++;
                    if (textCharIndex > wrappedText[boxIndex][textLine].length()) {
                        textCharIndex = 0;
                        textLine++;
                        textOffsetY += lineHeight;
                        if (textLine >= wrappedText[boxIndex].length) {
                            textLine = 0;
                            textCharIndex = 0;
                            textPhase = 3;
                            break;
                        }
                        if (lineY + lineHeight + 8 > box[1] + box[3] - box[18] + 2) {
                            textCharIndex = 0;
                            textPhase = 2;
                        }
                    }
                    break;
                }
                textLine = textStartLine;
                keyAction = 0;
                keyState = 0;
                int complete = 1;
                for (int row = 0; row < wrappedText[boxIndex].length - textStartLine; row++) {
                    int rowX = box[0] + box[17];
                    int rowY = box[1] + box[18] + row * lineHeight;
                    if (wrappedText[boxIndex][textLine] != null) {
                        if (imageLeft != 0 && rowY <= box[1] + box[10] + box[12]
                                && rowY >= box[1] + box[10] - lineHeight && box[6] >= 0) {
                            rowX += box[9] + box[11];
                        }
                        if (box[16] == 0) {
                            switch (textAlign) {
                                case 0:
                                    drawText(wrappedText[boxIndex][textLine], box[15], rowX, rowY);
                                    break;
                                case 1:
                                    drawText(wrappedText[boxIndex][textLine], box[15],
                                            box[0] + box[2] / 2
                                                    - textWidth(box[15], wrappedText[boxIndex][textLine].trim())
                                                    / 2, rowY);
                                    break;
                                case 2:
                                    drawText(wrappedText[boxIndex][textLine], box[15],
                                            box[0] + box[2] - box[17]
                                                    - textWidth(box[15], wrappedText[boxIndex][textLine].trim()),
                                            rowY);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (textAlign) {
                                case 0:
                                    drawTextColored(wrappedText[boxIndex][textLine], box[15], rowX, rowY,
                                            (short) box[16]);
                                    break;
                                case 1:
                                    drawTextColored(wrappedText[boxIndex][textLine], box[15],
                                            box[0] + box[2] / 2
                                                    - textWidth(box[15], wrappedText[boxIndex][textLine]) / 2,
                                            rowY, (short) box[16]);
                                    break;
                                case 2:
                                    drawTextColored(wrappedText[boxIndex][textLine], box[15],
                                            box[0] + box[2] - box[17]
                                                    - textWidth(box[15], wrappedText[boxIndex][textLine]),
                                            rowY, (short) box[16]);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    textLine++;
                    if (textLine < wrappedText[boxIndex].length
                            && rowY + lineHeight + 8 > box[1] + box[3] - box[18] + 2) {
                        complete = 0;
                        break;
                    }
                }
                if (complete != 0) {
                    textLine = 0;
                    textCharIndex = 0;
                    textPhase = 3;
                    break;
                }
                textCharIndex = 0;
                textPhase = 2;
                break;
            }
            case 2: //waiting for next page
                directGraphics.fillTriangle(box[0] + box[2] / 2 - 6, box[1] + box[3] - 4, box[0] + box[2] / 2 + 6,
                        box[1] + box[3] - 4, box[0] + box[2] / 2, box[1] + box[3] + 2, -1);
                directGraphics.drawTriangle(box[0] + box[2] / 2 - 6, box[1] + box[3] - 4, box[0] + box[2] / 2 + 6,
                        box[1] + box[3] - 4, box[0] + box[2] / 2, box[1] + box[3] + 2, -16777216);
                if (keyState != 0) {
                    keyAction = 0;
                    keyState = 0;
                    redrawPending = true;
                    dirtyFlag = true;
                    textOffsetY = 0;
                    textStartLine = textLine;
                    textPhase = 1;
                }
                break;
            case 3: //waiting for close
                if (keyState != 0) {
                    keyAction = 0;
                    keyState = 0;
                    textOffsetY = 0;
                    textLine = 0;
                    textCharIndex = 0;
                    textPhase = 4;
                }
                break;
            case 4: //box closes
                if (animStep < 3) {
                    int halfW = box[2] / 2 * animStep / 3;
                    directGraphics.setARGBColor(box[5]);
                    graphics.fillRect(box[0] + halfW, box[1], box[2] - 2 * halfW, box[3]);
                    directGraphics.setARGBColor(box[4]);
                    graphics.drawRect(box[0] + halfW, box[1], box[2] - 2 * halfW, box[3]);
                    graphics.drawRect(box[0] + halfW + 1, box[1] + 1, box[2] - 2 * halfW - 2, box[3] - 2);
                    animStep++;
                } else {
                    animStep++;
                    if (animStep >= 9) {
                        textPhase = -1;
                        animStep = 0;
                    }
                }
                dirtyFlag = true;
                break;
            default:
                break;
        }
    }

    void drawSprite(Sprite sprite) {
        if (sprite.group > 0) {
            byte width = frameWidths[sprite.group - 1][sprite.frame];
            byte height = frameHeights[sprite.group - 1][sprite.frame];
            directGraphics.drawPixels(frameData[frameBanks[sprite.group - 1][sprite.frame]], true,
                    frameOffsets[sprite.group - 1][sprite.frame], width, sprite.x, sprite.y, width, height,
                    sprite.flags, pixelFormat);
        }
    }

    void drawSpriteTiled(Sprite sprite, int width, int height) {
        if (sprite.group > 0) {
            byte srcWidth = frameWidths[sprite.group - 1][sprite.frame];
            byte srcHeight = frameHeights[sprite.group - 1][sprite.frame];
            int srcIdx = frameOffsets[sprite.group - 1][sprite.frame] + srcWidth * srcHeight - 1;
            int dstIdx = width * height - 1;
            short[] tileData = frameData[frameBanks[sprite.group - 1][sprite.frame]];
            int rowStep = srcHeight / height * srcWidth;
            int rowRemainder = srcHeight % height;
            int colStep = srcWidth / width;
            int colRemainder = srcWidth % width;
            int carryY = 0;
            int carryX = 0;
            // fills the buffer backwards until an index runs out of range
            try {
                while (true) {
                    int col = srcIdx;
                    for (int c = width - 1; c >= 0; c--) {
                        pixelBuffer[dstIdx--] = tileData[col];
                        col -= colStep;
                        carryX += colRemainder;
                        if (carryX >= width) {
                            carryX -= width;
                            col--;
                        }
                    }
                    srcIdx -= rowStep;
                    carryY += rowRemainder;
                    if (carryY >= height) {
                        carryY -= height;
                        srcIdx -= srcWidth;
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                directGraphics.drawPixels(pixelBuffer, true, 0, width, sprite.x - (width - srcWidth >> 1),
                        sprite.y - (height - srcHeight >> 1), width, height, sprite.flags, pixelFormat);
            }
        }
    }

    void drawSpriteRotated(Sprite sprite, int angle, int pivotX, int pivotY, int scale) {
        byte width = frameWidths[sprite.group - 1][sprite.frame];
        byte height = frameHeights[sprite.group - 1][sprite.frame];
        int cosA = cos(angle);
        int sinA = sin(angle);
        int halfW = width >> 1;
        int halfH = height >> 1;
        int rowShift = 0;
        int w = width;
        for (int i = 0; i < 8; i++) {
            w >>= 1;
            rowShift++;
            if (w == 1) {
                break;
            }
        }
        int offsetX = cosA * (halfW - pivotX) - sinA * (halfH - pivotY) >> 16;
        int offsetY = sinA * (halfW - pivotX) + cosA * (halfH - pivotY) >> 16;
        short[] src = frameData[frameBanks[sprite.group - 1][sprite.frame]];
        int srcStart = frameOffsets[sprite.group - 1][sprite.frame];
        int boundsW = (int) ((long) (Math.abs(cosA * width) + Math.abs(sinA * height)) * scale >> 16);
        int boundsH = (int) ((long) (Math.abs(sinA * width) + Math.abs(cosA * height)) * scale >> 16);
        int dstW = (boundsW >> 16) + 1;
        int dstH = (boundsH >> 16) + 1;
        int stepUx = (int) (((long) cosA << 32) / scale >> 16);
        int stepVx = (int) (((long) -sinA << 32) / scale >> 16);
        int stepUy = -stepVx;
        int stepVy = stepUx;
        int padX = dstW - width >> 1;
        int padY = dstH - height >> 1;
        int startU = (int) (((long) ((padX + halfW) * cosA + (padY + halfH) * sinA) << 32) / scale >> 16);
        int startV = (int) (((long) (-(padX + halfW) * sinA + (padY + halfH) * cosA) << 32) / scale >> 16);
        int centerU = halfW << 16;
        int centerV = halfH << 16;
        int rowU = startU + centerU;
        int rowV = startV + centerV;
        int dstIdx = dstW * dstH - 1;
        // fills the buffer backwards until an index runs out of range
        try {
            while (true) {
                int u = rowU;
                int v = rowV;
                for (int c = dstW - 1; c >= 0; c--) {
                    int srcX = u >> 16;
                    int srcY = v >> 16;
                    if (srcX >= 0 && srcX < width && srcY >= 0 && srcY < height) {
                        pixelBuffer[dstIdx--] = src[srcStart + srcX + (srcY << rowShift)];
                    } else {
                        pixelBuffer[dstIdx--] = 0;
                    }
                    u -= stepUx;
                    v -= stepVx;
                }
                rowU -= stepUy;
                rowV -= stepVy;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            int drawX = sprite.x + padX + (offsetX + pivotX) + (width >> 1) - dstW;
            int drawY = sprite.y + padY + (offsetY + pivotY) + (height >> 1) - dstH;
            directGraphics.drawPixels(pixelBuffer, true, 0, dstW, drawX, drawY, dstW, dstH, sprite.flags, pixelFormat);
            return;
        }
    }

    void setSpriteFrame(Sprite sprite, int group, int frame, int x, int y, int flags) {
        sprite.group = (byte) group;
        sprite.x = x;
        sprite.y = y;
        sprite.baseX = x;
        sprite.baseY = y;
        sprite.frame = (byte) frame;
        sprite.flags = flags;
    }

    void unloadGroup(int group) {
        if (group > 0) {
            frameOffsets[group - 1] = null;
            frameBanks[group - 1] = null;
            frameWidths[group - 1] = null;
            frameHeights[group - 1] = null;
            System.gc();
        }
    }

    void unloadFrames(int bank) {
        if (frameData[bank] != null) {
            frameData[bank] = null;
            System.gc();
        }
    }

    void loadFrames(int bank, String imageName) {
        Image image = null;
        try {
            image = Image.createImage(imageName);
        } catch (IOException e) {
            //image stays null
        }
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        DirectGraphics imageGraphics = DirectUtils.getDirectGraphics(DirectUtils.createImage(imageWidth, imageHeight,
                0).getGraphics());
        imageGraphics.drawImage(image, 0, 0, 20, 0);
        System.gc();
        short[] pixels = new short[imageWidth * imageHeight];
        imageGraphics.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight, pixelFormat);
        System.gc();
        int groupCount = frameOffsets.length;
        int size = 0;
        for (int group = 0; group < groupCount; group++) {
            if (frameOffsets[group] != null) {
                int frameCount = frameOffsets[group].length;
                for (int frame = 0; frame < frameCount; frame++) {
                    if (frameBanks[group][frame] == bank) {
                        if (size % frameWidths[group][frame] != 0) {
                            size = size - size % frameWidths[group][frame] + frameWidths[group][frame];
                        }
                        byte rows = frameHeights[group][frame];
                        byte cols = frameWidths[group][frame];
                        for (int r = 0; r < rows; r++) {
                            for (int c = 0; c < cols; c++) {
                                size++;
                            }
                        }
                    }
                }
            }
        }
        frameData[bank] = new short[size];
        int pos = 0;
        for (int group = 0; group < groupCount; group++) {
            if (frameOffsets[group] != null) {
                int frameCount = frameOffsets[group].length;
                for (int frame = 0; frame < frameCount; frame++) {
                    if (frameBanks[group][frame] == bank) {
                        int srcX = frameOffsets[group][frame] >> 16;
                        int srcY = frameOffsets[group][frame] & 0xffff;
                        if (pos % frameWidths[group][frame] != 0) {
                            pos = pos - pos % frameWidths[group][frame] + frameWidths[group][frame];
                        }
                        frameOffsets[group][frame] = pos;
                        byte rows = frameHeights[group][frame];
                        byte cols = frameWidths[group][frame];
                        for (int r = 0; r < rows; r++) {
                            for (int c = 0; c < cols; c++) {
                                frameData[bank][pos++] = pixels[srcX + imageWidth * srcY + c + r * imageWidth];
                            }
                        }
                    }
                }
            }
        }
        System.gc();
    }

    void loadSpriteTable(String path) {
        int inComment = 0;
        int inCommentLine = 0;
        int atLineStart = 0;
        String text = "";
        String num = "";
        int lineCount = 0;
        try {
            InputStream stream = getClass().getResourceAsStream(path);
            byte ch;
            while ((ch = (byte) stream.read()) != -1) {
                if (lineCount == 0 && ch == '#') { //'#' at the very start: whole line is a comment
                    inCommentLine = 1;
                }
                if (ch == '#') {
                    inComment = 1;
                    if (atLineStart != 0) {
                        inCommentLine = 1;
                    }
                }
                if (inComment == 0) {
                    text = text + (char) ch;
                    if (ch == '\n') {
                        atLineStart = 1;
                        lineCount++;
                        continue;
                    }
                    atLineStart = 0;
                    continue;
                }
                if (inCommentLine != 0) {
                    if (ch == '\n') {
                        atLineStart = 1;
                        inComment = 0;
                        inCommentLine = 0;
                        continue;
                    }
                    atLineStart = 0;
                    continue;
                }
                if (ch == '\n') {
                    text = text + (char) ch;
                    inComment = 0;
                    lineCount++;
                    atLineStart = 1;
                    continue;
                }
                atLineStart = 0;
            }
            stream.close();
        } catch (Exception e) {
            //table stays empty
        }
        short[] groups = new short[lineCount];
        short[] banks = new short[lineCount];
        int[] frameNumbers = new int[lineCount];
        int[] srcX = new int[lineCount];
        int[] srcY = new int[lineCount];
        short[] widths = new short[lineCount];
        short[] heights = new short[lineCount];
        int param = 0;
        int line = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '\t':
                case '\u000b':
                case '\r':
                case ' ':
                    break;
                case '\n':
                    heights[line] = (short) Integer.parseInt(num);
                    param = 0;
                    line++;
                    num = "";
                    break;
                case ',': {
                    int parsed = Integer.parseInt(num);
                    switch (param) {
                        case 0:
                            groups[line] = (short) parsed;
                            break;
                        case 1:
                            banks[line] = (short) parsed;
                            break;
                        case 2:
                            frameNumbers[line] = parsed;
                            break;
                        case 3:
                            srcX[line] = parsed;
                            break;
                        case 4:
                            srcY[line] = parsed;
                            break;
                        case 5:
                            widths[line] = (short) parsed;
                            break;
                        default:
                            break;
                    }
                    num = "";
                    param++;
                    break;
                }
                default:
                    num = num + ch;
                    break;
            }
        }
        short max = 0;
        for (int i = 0; i < groups.length; i++) {
            if (max < groups[i]) {
                max = groups[i];
            }
        }
        spriteCount = max;
        for (int i = 0; i < max; i++) {
            int count = 0;
            short group = -1;
            for (int j = 0; j < groups.length; j++) {
                if (groups[j] == i + 1) {
                    count++;
                    group = groups[j];
                }
            }
            if (count > 0) {
                frameOffsets[group - 1] = new int[count];
                frameBanks[group - 1] = new byte[count];
                frameWidths[group - 1] = new byte[count];
                frameHeights[group - 1] = new byte[count];
            }
        }
        for (int i = 0; i < max; i++) {
            for (int j = 0; j < groups.length; j++) {
                if (groups[j] == i + 1) {
                    frameOffsets[i][frameNumbers[j]] = srcX[j] << 16 | srcY[j];
                    frameBanks[i][frameNumbers[j]] = (byte) banks[j];
                    frameWidths[i][frameNumbers[j]] = (byte) widths[j];
                    frameHeights[i][frameNumbers[j]] = (byte) heights[j];
                }
            }
        }
        System.gc();
    }

    int textWidth(int font, String input) {
        int width = 0;
        for (int i = input.length() - 1; i >= 0; i--) {
            int code = input.charAt(i) - 32;
            width += fontAdvance[font][code] + fontSpacingLeft[font][code] + fontSpacingRight[font][code];
        }
        return width;
    }

    static void unloadFont(int font) {
        fontPixels[font] = null;
        System.gc();
    }

    void loadFont(int font, String imagePath, String fontString, int cellWidth, byte[] advance, byte[] rows,
                  byte[] spacingRight, byte[] offsetY, byte[] spacingLeft) {
        Image image = null;
        try {
            image = Image.createImage(imagePath);
        } catch (IOException e) {
            //image stays null
        }
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        DirectGraphics fontDirect = DirectUtils.getDirectGraphics(DirectUtils.createImage(imageWidth, imageHeight, 0)
                .getGraphics());
        fontDirect.drawImage(image, 0, 0, 20, 0);
        System.gc();
        short[] pixels = new short[imageWidth * imageHeight];
        fontDirect.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight, pixelFormat);
        System.gc();
        fontOffsets[font] = new int[224];
        fontAdvance[font] = new byte[224];
        fontRows[font] = new byte[224];
        fontSpacingRight[font] = new byte[224];
        fontOffsetY[font] = new byte[224];
        fontSpacingLeft[font] = new byte[224];
        for (int i = 0; i < fontAdvance[font].length; i++) {
            fontOffsets[font][i] = -1;
            fontAdvance[font][i] = -1;
            fontRows[font][i] = -1;
            fontSpacingRight[font][i] = -1;
            fontOffsetY[font][i] = -1;
            fontSpacingLeft[font][i] = -1;
        }
        for (int i = 0; i < fontString.length(); i++) {
            fontAdvance[font][fontString.charAt(i) - 32] = advance[i];
            fontRows[font][fontString.charAt(i) - 32] = rows[i];
            fontSpacingRight[font][fontString.charAt(i) - 32] = spacingRight[i];
            fontOffsetY[font][fontString.charAt(i) - 32] = offsetY[i];
            fontSpacingLeft[font][fontString.charAt(i) - 32] = spacingLeft[i];
        }
        int pixelCount = 0;
        int charCount = imageWidth / cellWidth;
        // the font image starts with the second charset character; the space has no glyph
        for (int c = 0; c < charCount; c++) {
            int code = fontString.charAt(c + 1) - 32;
            byte glyphWidth = fontAdvance[font][code];
            byte glyphHeight = fontRows[font][code];
            if (pixelCount % glyphWidth != 0) {
                pixelCount = pixelCount - pixelCount % glyphWidth + glyphWidth;
            }
            for (int r = 0; r < glyphHeight; r++) {
                for (int x = 0; x < glyphWidth; x++) {
                    pixelCount++;
                }
            }
        }
        fontPixels[font] = new short[pixelCount];
        int pos = 0;
        for (int c = 0; c < charCount; c++) {
            int code = fontString.charAt(c + 1) - 32;
            byte glyphWidth = fontAdvance[font][code];
            byte glyphHeight = fontRows[font][code];
            if (pos % glyphWidth != 0) {
                pos = pos - pos % glyphWidth + glyphWidth;
            }
            fontOffsets[font][code] = pos;
            for (int r = 0; r < glyphHeight; r++) {
                for (int x = 0; x < glyphWidth; x++) {
                    fontPixels[font][pos++] = pixels[cellWidth * c + (x + r * cellWidth * charCount)];
                }
            }
        }
        System.gc();
    }

    void drawText(String str, int font, int x, int y) {
        int strLen = str.length();
        int[] currFontOffsets = fontOffsets[font];
        byte[] currFontAdvance = fontAdvance[font];
        byte[] currFontRows = fontRows[font];
        byte[] currFontSpacingRight = fontSpacingRight[font];
        byte[] currOffsetY = fontOffsetY[font];
        byte[] currFontSpacingLeft = fontSpacingLeft[font];
        int penX = x;
        for (int i = 0; i < strLen; i++) {
            int code = str.charAt(i) - 32;
            if (code != 0) {
                directGraphics.drawPixels(fontPixels[font], true, currFontOffsets[code], currFontAdvance[code],
                        penX + currFontSpacingRight[code], y + currOffsetY[code], currFontAdvance[code],
                        currFontRows[code], 0, pixelFormat);
            }
            penX += currFontAdvance[code] + currFontSpacingLeft[code] + currFontSpacingRight[code];
        }
    }

    void drawTextColored(String str, int font, int x, int y, short color) {
        int strLen = str.length();
        int[] currFontOffsets = fontOffsets[font];
        byte[] currFontAdvance = fontAdvance[font];
        byte[] currFontRows = fontRows[font];
        byte[] currFontSpacingRight = fontSpacingRight[font];
        byte[] currOffsetY = fontOffsetY[font];
        byte[] currFontSpacingLeft = fontSpacingLeft[font];
        int penX = x;
        for (int i = 0; i < strLen; i++) {
            int code = str.charAt(i) - 32;
            if (code != 0) {
                int last = currFontAdvance[code] * currFontRows[code] - 1;
                System.arraycopy(fontPixels[font], currFontOffsets[code], scratchPixels, 0, last + 1);
                // recolours every visible pixel until the index runs below zero
                try {
                    while (true) {
                        if ((scratchPixels[last] & 0xfff) != 0) {
                            scratchPixels[last] = color;
                        }
                        last--;
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    directGraphics.drawPixels(scratchPixels, true, 0, currFontAdvance[code],
                            penX + currFontSpacingRight[code], y + currOffsetY[code], currFontAdvance[code],
                            currFontRows[code], 0, pixelFormat);
                }
            }
            penX += currFontAdvance[code] + currFontSpacingLeft[code] + currFontSpacingRight[code];
        }
    }

    void playSound(int index) {
        if (soundOn) {
            sound.init(soundData[index], 1);
            sound.play(1);
        }
    }

    protected void hideNotify() {
        keyAction = 0;
        keyState = 0;
        isPaused = true;
        sound.stop();
    }

    protected void showNotify() {
        keyAction = 0;
        keyState = 0;
        isPaused = false;
    }

    public void keyPressed(int key) {
        keyState = key;
        keyAction = getGameAction(key);
    }

    public void keyReleased(int key) {
        keyState = 0;
        keyAction = 0;
    }
}
