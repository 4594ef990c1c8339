/*
 * Holds the game's shared state as public fields and owns the stage object, a GameResources built
 * around this engine. The constructor fills the lookup tables and loads the images every screen
 * uses through GameScreen.loadImage. reloadImages drops stage images and loads animation and menu
 * frames. initStage builds a fresh GameResources. restart clears storage and starts a new stage.
 * saveState first syncs the stage, then writes tables to numbered records and closes with a final
 * record-store call. canvasView must be non-null before saveState runs, because it is used without
 * a null check.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Every image loaded here goes through the static GameScreen.loadImage, and text drawing uses the
 * font taken from the GameScreen passed to the constructor.
 */
public final class GameEngine extends ImageTools {
    public byte phase = 0;
    public byte[] cursorPath = {0, 6, 1};
    public byte[] flagBytes;
    /**
     * Four rows of four entries, all starting at -1. saveState writes the whole table to record 8.
     */
    public short[][] equipSlots = {{-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}};
    public byte subPhase = 0;
    public GameScreen canvas;
    public GameResources canvasView;
    public byte savedCursor;
    public byte focus;
    public Image shakaImage = null;
    public Image[] animFrames;
    public Image[][] itemImages;
    public Image[] enemyImages;
    public Image numberImage;
    public Image[] colorImages;
    public Image coinImage;
    public Image dayedeImage;
    public Image[] arrowImages;
    public Image[] drumImages = null;
    /**
     * Seven independent lists. Only itemLists[5] is persisted by saveState, to record 16.
     */
    public Vector[] itemLists = {new Vector(), new Vector(), new Vector(), new Vector(), new Vector(),
            new Vector(), new Vector()};
    public Image frameImage;
    public Image criticalImage;
    public Image frameSheet;
    public byte displayMode = 0;
    public Font font;
    public int[][] equipTable;
    public byte selectedIndex;
    public byte hoverIndex;
    public byte tickLimit;
    public byte tickCount;
    public byte hintTimer;
    public byte menuIndex;
    public byte menuOffset;
    public byte menuState;
    public short[][] slotPositions;
    public byte[] gridSize;
    public byte gridIndex;
    public byte[] sequence;
    public byte sequenceIndex;
    public byte[] patternTable;
    public short elapsedTime;
    public short moveTimer;
    public short waitTimer;
    public byte lastIndex;
    public byte animPhase;
    public byte animStep;
    public byte[][][] frameRegions;
    public Image[] panelImages;
    public int[][] barColors;
    public String[] trapNames;
    public short[][] equipIconIds;
    public byte[] waveTable;
    public byte waveIndex;
    public byte[][] offsetTable;
    public int[][] statTable;
    public byte[][] encounterTable;
    public Image portraitImage;
    public byte[][] codeTable;
    public byte[][] ambientTable;
    public byte effectState;
    public byte effectTimer;
    public byte effectIndex;
    public byte targetIndex;
    public byte targetState;
    public byte comboCount;
    public byte comboTimer;
    public short bonus;
    public byte shakeTimer;
    public byte speed;
    public int score;
    public byte[] levelGroups;
    public byte[] levelSizes;
    public byte[][] groupLimits;
    public short chosenEquip;
    public byte bossState;
    public Image[] bossImages;
    public byte[] progressFlags;
    public boolean battleEnded;
    public short[][] spellLevels;
    public byte[] classIndex;
    public byte[] classOffsets;
    public byte actionKind;
    public byte[][] animTable;
    public boolean inputEnabled;
    public boolean paused;
    public boolean shaking;
    public boolean flashing;
    public int[][] statGrid;
    public byte levelCap;
    public int[] expTable;
    public byte levelIndex;
    public int totalExp;
    public int gainedExp;
    public byte[] rankTable;
    public byte[] bonusFlags;
    public byte bonusIndex;
    public int[] priceTable;
    public int money;
    public byte shopIndex;
    public byte[] itemTypes;
    public byte[][] linkPairs;
    public byte[] attackMultipliers;
    public byte expBoost;
    public byte accessoryIndex;
    public byte cursorMode;
    public int startX;
    public int stepCount;
    public int posX;
    public int posY;
    public int targetX;
    public int targetY;
    public int distance;
    public String message;
    public byte[] gradeTable;
    public short bossY;
    public byte bossFrame;
    public byte bossTimer;
    public byte[] orderTable;

    /**
     * Java runs the field initializers above before this body, so fields such as phase, cursorPath
     * and equipSlots already hold their declared values when these assignments start.
     */
    public GameEngine(GameScreen canvas) {
        int[] colors = {10443007, 10443007, 10443007, 10443007, 10443007, 10443007, 10443007, 7668145, 7668145,
                16776960, 16776960, 15515137, 15515137};
        selectedIndex = -1;
        hoverIndex = 0;
        tickLimit = 25;
        tickCount = 0;
        hintTimer = 1;
        menuIndex = 0;
        menuOffset = 0;
        menuState = 0;
        // Nine coordinate pairs. The first two share y = 72. The next six share y = 134 and step x
        // by 20, from 30 to 130. The last pair is (-100, -100).
        slotPositions = new short[][]{{38, 72}, {120, 72}, {30, 134}, {50, 134}, {70, 134}, {90, 134}, {110, 134},
                {130, 134}, {-100, -100}};
        gridSize = new byte[]{8, 8};
        gridIndex = 0;
        // Twenty-four entries, each from 3 to 8, and every value appears exactly four times;
        // sequenceIndex starts at 0 to walk it.
        sequence = new byte[]{4, 6, 3, 7, 5, 8, 4, 7, 5, 3, 8, 6, 3, 4, 5, 6, 7, 8, 8, 7, 6, 5, 4, 3};
        sequenceIndex = 0;
        patternTable = new byte[]{0, 1, 0, 2, 1, 0, 2, 1, 0, 2};
        elapsedTime = 0;
        moveTimer = 0;
        waitTimer = 0;
        lastIndex = -1;
        animPhase = 0;
        animStep = 0;
        // Three groups of four-number entries. The groups hold 16, 13 and 39 entries, so an index
        // into one group is not valid for another.
        frameRegions = new byte[][][]{{{0, 46, 112, 7}, {106, 18, 6, 18}, {103, 0, 9, 18}, {106, 36, 2, 10},
                {87, 32, 19, 14}, {87, 16, 16, 16}, {87, 0, 16, 16}, {77, 0, 10, 34}, {82, 42, 5, 4}, {83, 35, 4, 3},
                {77, 34, 6, 6}, {77, 42, 4, 4}, {67, 0, 10, 46}, {21, 0, 46, 45}, {0, 0, 21, 23}, {0, 23, 21, 23}},
                {{0, 0, 10, 19}, {0, 19, 13, 21}, {13, 0, 6, 40}, {19, 0, 6, 40}, {25, 0, 13, 11}, {25, 11, 15, 11},
                {25, 22, 15, 12}, {0, 41, 40, 3}, {40, 0, 30, 9}, {40, 9, 30, 9}, {40, 18, 30, 9}, {40, 27, 30, 9},
                {40, 36, 30, 9}},
                {{0, 0, 8, 45}, {8, 0, 35, 7}, {0, 103, 40, 27}, {22, 84, 17, 19}, {39, 85, 4, 11}, {36, 65, 5, 19},
                {21, 65, 10, 6}, {22, 71, 13, 13}, {8, 80, 13, 13}, {4, 65, 17, 15}, {0, 86, 8, 7}, {1, 35, 4, 22},
                {1, 57, 3, 29}, {11, 10, 32, 3}, {11, 7, 32, 3}, {8, 17, 3, 28}, {24, 45, 19, 20}, {27, 29, 16, 16},
                {11, 29, 16, 16}, {27, 13, 16, 16}, {11, 13, 16, 16}, {16, 1, 14, 6}, {11, 13, 1, 14}, {13, 28, 14, 1},
                {27, 13, 1, 16}, {29, 28, 14, 1}, {39, 107, 1, 20}, {24, 64, 19, 1}, {22, 84, 3, 19}, {22, 84, 9, 19},
                {1, 104, 27, 25}, {5, 48, 1, 16}, {6, 96, 16, 7}, {0, 93, 6, 10}, {6, 94, 16, 9}, {0, 98, 3, 5},
                {28, 107, 10, 19}, {5, 45, 19, 20}, {0, 127, 41, 26}}};
        panelImages = null;
        barColors = new int[][]{{14498863, 12397601}, {3133405, 1741226}};
        trapNames = new String[]{"命", "心", "攻", "防", "速"};
        // The first column of each row equals the row index (0 to 3), and the last column is
        // always 10.
        equipIconIds = new short[][]{{0, 4, 6, 10}, {1, 4, 6, 10}, {2, 5, 7, 10}, {3, 5, 7, 10}};
        waveTable = new byte[]{1, 1, 2, 2, 3, 3, 2, 2, 1, 1, 4, 4, 3, 3, 2, 2};
        waveIndex = 0;
        offsetTable = new byte[][]{{0, 0}, {4, 0}, {12, 0}, {0, 6}, {4, 6}, {6, 6}, {9, 6}, {11, 6}, {14, 6}};
        // Rows differ in length, from one value up to seven, so any reader must bound its index by
        // the row's own length rather than a fixed width.
        encounterTable = new byte[][]{{9, 110}, {71}, {101, 10, 81}, {111, 82, 64}, {63, 35, 112}, {70, 11, 83},
                {47, 65, 102}, {51, 71, 36}, {13, 77, 53}, {14, 77, 54}, {43, 48, 78}, {49, 56, 19}, {103, 73, 37},
                {104, 18, 37}, {105, 19, 58}, {58, 79, 38}, {45, 4, 29}, {27, 99, 42}, {85, 15, 55}, {86, 66, 55},
                {86, 50, 57}, {71}, {71}, {71}, {71}, {71}, {71}, {12, 31, 16}, {32, 17, 72}, {24, 59, 33},
                {60, 52, 87}, {92, 25, 60}, {113, 6, 61}, {20}, {75, 73}, {21}, {62}, {39}, {50, 67, 44},
                {26, 95, 84}, {88, 93, 96}, {7, 74, 89}, {40, 76, 106, 115}, {76, 106, 115}, {90, 98, 116}, {97, 40},
                {41, 98, 94}, {8, 114, 100, 109, 108, 91}, {8, 114, 100, 109, 108, 91}, {100, 109, 108, 91},
                {108, 109, 91, 109}, {71}, {71}, {71}, {71}, {71}, {71}, {71}, {22, 68, 107, 41}, {22, 68, 107, 41},
                {71}, {22, 68, 107, 41}, {22, 68, 107, 41}, {23, 80, 5, 30, 46, 69, 28}, {23, 80, 5, 30, 46, 69, 28},
                {23, 80, 5, 30, 46, 69, 28}, {23, 80, 5, 30, 46, 69, 28}, {23, 80, 5, 30, 46, 69, 28},
                {23, 80, 5, 30, 46, 69, 28}, {23, 80, 5, 30, 46, 69, 28}, {23, 80, 5, 30, 46, 69, 28}, {71}, {71},
                {71}, {71}, {71}, {71}, {71}, {71}, {71}};
        portraitImage = null;
        codeTable = new byte[][]{{0, 1, 1, 1}, {0, 1, 2, 3}};
        ambientTable = new byte[][]{{60, -28}, {50, 28}, {60, 84}, {-60, -28}, {-50, 28}, {-60, 84}};
        effectState = 0;
        effectTimer = 0;
        effectIndex = 0;
        targetIndex = -1;
        targetState = 0;
        comboCount = 0;
        comboTimer = 0;
        bonus = 0;
        shakeTimer = 0;
        speed = 1;
        score = 0;
        // levelGroups and levelSizes are parallel, with 11 entries each: group 0 pairs with size
        // 52, group 1 with 33 and group 2 with 20. The three group numbers match the three rows of
        // groupLimits.
        levelGroups = new byte[]{0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2};
        levelSizes = new byte[]{52, 52, 52, 33, 33, 33, 33, 20, 20, 20, 20};
        groupLimits = new byte[][]{{10, 7}, {10, 4}, {4, 2}};
        chosenEquip = 0;
        bossState = 0;
        bossImages = null;
        byte[][] pairs = {{51, 42}, {112, 98}};
        battleEnded = false;
        // classIndex and classOffsets are parallel, with 22 entries each. classIndex holds five
        // 0s, two 1s, then five each of 2, 3 and 4.
        classIndex = new byte[]{0, 0, 0, 0, 0, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4};
        classOffsets = new byte[]{0, 0, 0, 1, 0, 0, 1, 2, 0, 2, 1, 3, 0, 1, 2, 0, 1, 2, 1, 0, 1, 0};
        actionKind = 0;
        // Some rows are reversals of others, so a motion can be played back in the opposite order:
        // row 5 reverses row 1, row 6 reverses row 2, and row 4 reverses row 3.
        animTable = new byte[][]{{0}, {0, 1, 2, 3, 4}, {0, 10, 11, 12}, {17, 18, 19, 20, 21}, {21, 20, 19, 18, 17},
                {4, 3, 2, 1, 0}, {12, 11, 10, 0}, {5, 5, 6, 7, 8, 8}, {13, 13, 14, 15, 16, 16}};
        inputEnabled = true;
        paused = false;
        shaking = false;
        flashing = false;
        statGrid = new int[4][5];
        // levelCap equals expTable's length of 60, so levelIndex values 0 to 59 stay in bounds.
        levelCap = 60;
        // Sixty ascending thresholds whose gaps grow by 20 each step. For example, 145 - 105 = 40,
        // 205 - 145 = 60 and 285 - 205 = 80, ending at 36685.
        expTable = new int[]{105, 145, 205, 285, 385, 505, 645, 805, 985, 1185, 1405, 1645, 1905, 2185, 2485, 2805,
                3145, 3505, 3885, 4285, 4705, 5145, 5605, 6085, 6585, 7105, 7645, 8205, 8785, 9385, 10005, 10645,
                11305, 11985, 12685, 13405, 14145, 14905, 15685, 16485, 17305, 18145, 19005, 19885, 20785, 21705,
                22645, 23605, 24585, 25585, 26605, 27645, 28705, 29785, 30885, 32005, 33145, 34305, 35485, 36685};
        levelIndex = 0;
        totalExp = 0;
        gainedExp = 0;
        // Sixty-two entries: ranks 0 to 3 each fill nine slots, ranks 4 to 7 fill five, and rank 8
        // fills six.
        rankTable = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3,
                3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 8};
        // Starts at index 0 through bonusIndex. Entries 10 to 38 and the final one are 1; the rest
        // are 0.
        bonusFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1};
        bonusIndex = 0;
        priceTable = new int[]{10, 30, 50, 5000, 10, 30, 50, 5000, 15, 40, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0};
        money = 0;
        shopIndex = 0;
        itemTypes = new byte[]{1, 6, 1, 1, 1, 1, 7, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 5, 3, 3, 3, 6, 6, 5, 5, 7, 7, 1, 1,
                1, 1, 1, 1, 3, 3, 3, 3, 3, 7, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 0, 0, 0, 0, 0, 6, 0, 3, 3, 3, 3, 3, 3,
                3, 3, 3, 3, 3, 3, 3, 0, 0, 6, 0, 6, 6, 5, 0, 6};
        // Ten pairs over indices 0 to 4. The first five form the cycle 0-1-4-2-3-0 and the last
        // five form 0-2-1-3-4-0, so together they cover each of the ten unordered pairs of five
        // items exactly once.
        linkPairs = new byte[][]{{0, 1}, {1, 4}, {4, 2}, {2, 3}, {3, 0}, {0, 2}, {2, 1}, {1, 3}, {3, 4}, {4, 0}};
        attackMultipliers = new byte[]{1, 1, 1, 1};
        expBoost = 0;
        accessoryIndex = 0;
        cursorMode = 0;
        startX = 0;
        stepCount = 4;
        posX = 0;
        posY = 0;
        targetX = 0;
        targetY = 0;
        distance = 0;
        message = "";
        // Same layout as rankTable except rank 8 fills five slots, giving 61 entries.
        gradeTable = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3,
                3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8};
        bossY = 0;
        bossFrame = 0;
        bossTimer = 0;
        orderTable = new byte[]{0, 4, 2, 3};
        // canvas must be stored before the next line reads its font.
        this.canvas = canvas;
        font = canvas.font;
        frameImage = GameScreen.loadImage("/kuang.png");
        coinImage = GameScreen.loadImage("/minigame/yuanbao.png");
        shakaImage = GameScreen.loadImage("/shaka.png");
        dayedeImage = GameScreen.loadImage("/dayede.png");
        // Both arrays have fixed sizes, and the loop fills indexes 0 and 1 of drumImages and 0 to
        // 2 of arrowImages by appending the index to the path.
        drumImages = new Image[2];
        for (int i = 0; i < drumImages.length; i++) {
            drumImages[i] = GameScreen.loadImage("/nao_" + i + ".png");
        }
        numberImage = GameScreen.loadImage("/num.png");
        arrowImages = new Image[3];
        for (int i = 0; i < arrowImages.length; i++) {
            arrowImages[i] = GameScreen.loadImage("/jiantou/jian_" + i + ".png");
        }
        colorImages = new Image[4];
        colorImages[0] = GameScreen.loadImage("/red.png");
        colorImages[1] = GameScreen.loadImage("/green.png");
        colorImages[2] = GameScreen.loadImage("/bule.png");
        colorImages[3] = GameScreen.loadImage("/yellow.png");
        criticalImage = GameScreen.loadImage("/baoji.png");
    }

    /**
     * Clears references to stage images, static GameResources.cache included, then loads 24
     * animation frames and 15 menu images into canvas.menuImages.
     */
    public final void reloadImages() {
        // The sound call is made only when canvas.soundOn is set.
        if (canvas.soundOn) {
            canvas.setSound(1, true);
        }
        // Nulling these before loading lets the garbage collector reclaim the old images before
        // the new ones take memory.
        itemImages = null;
        enemyImages = null;
        animFrames = null;
        GameResources.cache = null;
        frameSheet = null;
        releaseStage();
        canvasView = null;

        animFrames = null;
        // Frames are loaded by index, so the folder must hold 0.png to 23.png.
        animFrames = new Image[24];
        for (int i = 0; i < animFrames.length; i++) {
            animFrames[i] = GameScreen.loadImage("/donghua/" + i + ".png");
        }

        // Replaces the canvas's menu array outright; any earlier images there are dropped.
        canvas.menuImages = new Image[15];
        for (int i = 0; i < canvas.menuImages.length; i++) {
            canvas.menuImages[i] = GameScreen.loadImage("/menu/" + i + ".png");
        }
    }

    /**
     * Does nothing when no stage exists, so it is harmless to call before initStage.
     */
    public final void releaseStage() {
        if (null != canvasView) {
            canvasView.dispose();
        }
    }

    /**
     * Order matters. Storage is accessed and opened before the stage is built, and saveData is
     * written last, so that record 2 stores the flag reset on top of whatever the new stage
     * leaves.
     */
    public final void restart() {
        accessRecordStore(0, null, 5);
        openStorage();
        initStage();
        // saveState writes 1 into this same byte, so record 2's first byte is 0 after a restart
        // and 1 after a save.
        canvas.saveData[0] = 0;
        saveByteArray(canvas.saveData, 2);
    }

    public final void initStage() {
        // The new GameResources receives this engine, and focus and hintTimer are set before its
        // init runs.
        canvasView = new GameResources(this);
        focus = 2;
        hintTimer = 3;
        canvasView.init();
        // The static cache is reset only after init has finished on the new stage.
        GameResources.resetCache();
    }

    // Writes the current game state to the record store.
    private void saveState() {
        // Called first so every table written below reflects the stage's latest state.
        canvasView.syncState();
        // A fresh 4 by 13 table on every save. Each statTable row is copied into the front of its
        // row, so statTable needs at least four rows of at most 13 values, or arraycopy throws.
        equipTable = new int[4][13];
        for (int i = 0; i < 4; i++) {
            System.arraycopy(statTable[i], 0, equipTable[i], 0, statTable[i].length);
        }
        // Records used here are 1, 2, 7, 8, 9, 10, 16, 17 and 18. Each table keeps its own record
        // number, and loading code must read the same numbers.
        saveIntTable(equipTable, 1);

        // Byte 1 takes canvasView.stage and byte 2 takes expBoost, so both must fit in a byte.
        canvas.saveData[0] = 1;
        canvas.saveData[1] = canvasView.stage;
        canvas.saveData[2] = expBoost;
        saveByteArray(canvas.saveData, 2);

        // Runs before the remaining writes, so the list and tables saved below are written after
        // it has run. Only row 0 of codeTable is stored.
        reloadLists();
        saveByteArray(codeTable[0], 7);
        saveShortTable(equipSlots, 8);
        saveShortTable(spellLevels, 9);
        saveByteArray(progressFlags, 10);
        saveVector(itemLists[5], 16);
        saveShortTable(equipIconIds, 17);
        saveByteArray(attackMultipliers, 18);

        // Runs after every table write, and uses mode 4 where restart uses mode 5.
        accessRecordStore(0, null, 4);
    }
}
