import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameView extends SpriteDrawer {

    /*
     * Central holder of game state, shared by the host and the active gameMap: fixed lookup tables,
     * selection and scroll indices, battle and stage data, and loaded images, all kept in public
     * fields. The constructor fills the fixed tables and loads the common images. createScene builds a
     * GameMap around this object. startNewGame resets the stores and creates a fresh gameMap. saveGame
     * snapshots hero stats and other tables into numbered records, and loadMenuResources swaps gameMap
     * images for menu images before handing control back to the host menu. Any code holding this
     * object can read or change the state, so the order of calls matters.
     */
    public byte pendingAction = 0;
    public RecordStore recordStore;
    /**
     * Seven index groups of different lengths: the first three are contiguous ranges (0 to 10, 36
     * to 55, 0 to 35), the fourth holds four values, and the last three are empty. Code that reads
     * a group must allow for a zero-length row.
     */
    public byte[][] indexTable = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10},
            {36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28,
            29, 30, 31, 32, 33, 34, 35}, {12, 13, 15, 16}, new byte[0], new byte[0], new byte[0]};
    /**
     * toggleStatesA and toggleStatesB start with identical six-entry patterns but are separate
     * arrays, so writing to one never changes the other.
     */
    public byte[] toggleStatesA = {0, 1, 1, 0, 1, 1};
    public byte[] toggleStatesB = {0, 1, 1, 0, 1, 1};
    public byte[] binaryOptions = {0, 1};
    public byte optionIndex = 0;
    public String[][] textTable;
    public byte[] byteBuffer;
    /**
     * Every cell starts at -1, in a four-by-four grid. saveGame writes the whole grid to record 8.
     */
    public short[][] equipSlots = {{-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}};
    public byte[][][] layerData;
    public byte menuIndex = 0;
    /** Pixels the marquee (drawScrollingText) moves left per call; initScrollingText does not set it. */
    public int stepSize = 1;
    public GameCanvas host;
    public GameMap gameMap;
    public byte speedLevel = 1;
    public byte subMenuIndex = 0;
    public byte selectedRow;
    public byte selectedColumn;
    public byte selectedPage;
    public byte selectedItem;
    public byte selectedTarget;
    public byte selectedSkill;
    public short loadProgress;
    public byte lastChoice = -1;
    public int offsetX = 0;
    public int offsetY = 0;
    public short[][] rectTable;
    public Image[] iconImages = null;
    public String[] dialogLines;
    public byte previousState = -1;
    private RecordStore backupStore;
    public Image[] animationFrames;
    public Image[] heroImages;
    public Image[] enemyImages;
    public Image[] effectImages;
    public Image[] itemImages;
    public Image[] colorImages;
    public Image[] panelImages;
    public byte tabIndex = 0;
    public byte pageIndex = 0;
    public byte visibleRows = 4;
    public byte scrollRow = 0;
    public byte scrollColumn = 0;
    public String[] menuLabels;
    public byte messageIndex = 0;
    public byte messageTimer = 0;
    public int cameraX = 0;
    public int cameraY = 0;
    public byte blinkCounter = 0;
    public byte frameCounter = 0;
    public byte[] itemTypes = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 4, 4, 3, 3, 3, 3, 3, 3};
    public byte[] itemFlags = {0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public byte battleTurn = 0;
    public byte battleActor = 0;
    public byte battleTarget = 0;
    public byte[][] choicePairs = {{0, 0}, {0, 0}, {0, 0}};
    public byte maxLines = 10;
    public byte lineIndex = 0;
    public byte[] levelData;
    public Image shadowImage;
    public byte effectIndex = 0;
    public byte[][][][] mapLayers;
    public byte mapX = 0;
    public byte mapY = 0;
    public byte mapFloor = 0;
    /**
     * Stays null until saveGame rebuilds it as a four-by-thirteen copy of stats.
     */
    public int[][] savedStats;
    public short[][][] animationTable;
    public int[][] positionTable;
    public short[] timerValues;
    public int tickCount;
    public byte lineHeight;
    public int scrollPosition;
    public byte dialogState;
    public String[] dialogTexts;
    public byte selectedOption;
    public byte optionCount;
    public byte confirmState;
    public String[] optionTexts;

    public String leftSoftKeyLabel;
    public String rightSoftKeyLabel;
    public String[] helpTexts;
    public byte helpPage;
    public Image[] panelParts;
    public int[][] barColors;
    public String[] attributeNames;
    public int[][] stats;
    public short[] currentValues;
    public short[] limitValues;
    public byte[][] dropLists;
    public int[][] rewardTable;
    public Image portraitImage;
    public byte formationIndex;
    public byte[] reserveIds;
    public byte[] enemyCounts;
    public byte attackerIndex;
    public byte defenderIndex;
    public byte targetIndex;
    public byte actionType;
    public byte actionStep;
    public byte[] turnOrder;
    public byte[] turnFlags;
    public byte[][] statusEffects;
    public byte[] statusTimers;
    public int[] hitPoints;
    public byte[] enemyLevels;
    public int[] damageValues;
    public int[] healValues;
    public byte[] skillIds;
    public byte[] skillTargets;
    public short[][][] skillFrames;
    public short[][][][] effectFrames;
    public byte[][][] mapTiles;
    public byte[] tileFlags;
    public byte[][][] eventData;
    public short[][][] npcPositions;
    public boolean inBattle;
    public short[][] itemStats;
    public String[][] itemDescriptions;
    public byte[] skillGroups;
    /**
     * Value 2 for the chosen skill makes the skill target screen frame only the row at cursorIndex; any
     * other value frames every party row.
     */
    public byte[] skillTargetKinds;
    public byte shopMode;
    public boolean soundOn;
    public boolean vibrationOn;
    public boolean isPaused;
    public boolean isLoading;
    public int elapsedTime;
    public int[][] preLevelStats;
    public byte maxLevel;
    public byte[] learnedSkills;
    public String[] skillNames;
    public byte skillIndex;
    public int scrollX;
    public int scrollY;
    public byte[] equipTypes;
    public short[][] stageRects;
    public byte[] stageUnlocks;
    public int[][] stageScores;
    public String[] stageNames;
    public String[] stageHints;
    public String[] stageRewards;
    public byte levelUpIndex;
    public int currency;
    public byte[][] miniGameBoard;
    public byte miniGameState;
    public byte[][] miniGameCells;
    public byte[] miniGameScores;
    public byte[] attackMultiplier;
    /**
     * When 1, startBattle adds 30% to expGained.
     */
    public byte expBoost;
    public String[] tipTexts;
    public byte tipIndex;
    public String[][] dialogScripts;
    public byte scriptIndex;
    public int scriptLine;
    public int scriptSpeed;
    public int scriptTimer;
    public int textX;
    public int textY;
    public int textWidth;
    public int textHeight;
    public String inputText;
    public short[][][] cutsceneData;
    public byte cutsceneIndex;
    public byte[] directionMap;

    /**
     * Fills the fixed tables and loads the shared images. The tables are built fresh here, so each
     * GameView gets its own arrays. Image loading goes through the static GameCanvas.loadImage, so
     * it does not depend on the host field assigned part-way through.
     */
    public GameView(GameCanvas host) {
        Font.getFont(0, 0, 8);
        rateTable = new byte[]{10, 7, 15};
        tickCount = 0;
        lineHeight = 8;
        int[] colors = {10443007, 10443007, 10443007, 10443007, 10443007, 10443007, 10443007, 7668145, 7668145, 16776960,
                16776960, 15515137, 15515137};
        dialogState = 0;
        selectedOption = -1;
        optionCount = 0;
        phase = 1;
        leftSoftKeyLabel = "\u5de6\u8f6f\u952e";
        rightSoftKeyLabel = "\u53f3\u8f6f\u952e";
        helpPage = 0;
        // Forty rows of four shorts each. Rows are addressed by index, so inserting a row shifts
        // every later index.
        frameLayout = new short[][]{{0, 0, 8, 45}, {8, 0, 65, 9}, {6, 82, 55, 37}, {61, 78, 35, 39}, {9, 82, 50, 27},
                {89, 0, 10, 28}, {60, 147, 33, 20}, {77, 64, 13, 13}, {62, 64, 13, 13}, {53, 119, 42, 23},
                {25, 157, 11, 12}, {2, 68, 4, 104}, {96, 97, 3, 29}, {21, 9, 67, 4}, {6, 169, 93, 3}, {96, 29, 3, 97},
                {64, 13, 24, 24}, {29, 119, 22, 22}, {7, 119, 22, 22}, {35, 13, 28, 32}, {8, 13, 27, 32},
                {13, 148, 33, 9}, {8, 13, 1, 28}, {11, 43, 24, 2}, {35, 13, 1, 30}, {38, 44, 25, 1}, {13, 145, 37, 3},
                {64, 36, 24, 1}, {0, 45, 6, 23}, {61, 78, 17, 39}, {9, 84, 50, 33}, {64, 41, 1, 21}, {8, 9, 9, 4},
                {7, 142, 6, 22}, {13, 142, 84, 3}, {61, 78, 35, 20}, {50, 146, 10, 22}, {64, 38, 24, 25},
                {7, 45, 54, 37}, {65, 14, 22, 20}};
        panelParts = null;
        barColors = new int[][]{{14498863, 12397601}, {3133405, 1741226}};
        attributeNames = new String[]{"\u547d", "\u5fc3", "\u653b", "\u9632", "\u901f"};
        // Four rows of four values. saveGame writes the whole table to record 17.
        equipIconIds = new short[][]{{0, 4, 6, 10}, {1, 4, 6, 10}, {2, 5, 7, 10}, {3, 5, 7, 10}};
        // Each row holds one to five byte entries, and many rows are just {0}. Rows are addressed
        // by position, so the row count and order must stay fixed.
        dropLists = new byte[][]{{9, 49}, {0}, {10, 49}, {50, 29, 11}, {0}, {29, 21, 34}, {22, 34, 30}, {0}, {18, 43, 45},
                {0}, {46, 37, 36}, {7, 12, 38}, {36, 32, 23}, {8, 39, 47}, {0}, {0}, {4, 13, 26}, {0}, {19, 31, 46},
                {0}, {36, 12}, {0}, {0}, {0}, {0}, {0}, {0}, {34, 22, 30, 17, 16}, {0}, {17, 6}, {0}, {0},
                {6, 18, 34, 22}, {0}, {7, 13, 23}, {0}, {0}, {7, 13, 23}, {7, 13, 23}, {19, 45, 37}, {43, 7, 23},
                {25, 32, 39}, {4, 47}, {0}, {0}, {26, 41}, {48, 44}, {8}, {0}, {47}, {26, 41}, {0}, {0}, {0}, {0}, {0},
                {0}, {0}, {14}, {0}, {27}, {0}, {0}, {15, 40}, {15, 40}, {15, 40}, {15, 40}, {15, 40}, {5, 20}, {5, 20},
                {5, 20}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
        portraitImage = null;
        // Two rows of four. saveGame writes only row 0, to record 7.
        roster = new byte[][]{{0, 1, 1, 1}, {0, 1, 2, 3}};
        // Six offset pairs. The last three mirror the first three: the first value is negated and
        // the second value (-28, 28, 84) is repeated.
        battlePositions = new byte[][]{{60, -28}, {50, 28}, {60, 84}, {-60, -28}, {-50, 28}, {-60, 84}};
        formationIndex = 0;
        attackerIndex = 0;
        defenderIndex = 0;
        targetIndex = -1;
        actionType = 0;
        actionStep = 0;
        // Fifty rows of four shorts, looked up by row index like frameLayout.
        buttonRects = new short[][]{{0, 0, 10, 37}, {10, 0, 11, 37}, {21, 0, 11, 37}, {33, 0, 30, 28}, {63, 0, 29, 27},
                {33, 28, 45, 12}, {79, 28, 13, 13}, {94, 32, 8, 8}, {0, 37, 31, 56}, {0, 93, 31, 26}, {0, 121, 40, 26},
                {31, 41, 36, 68}, {67, 41, 34, 59}, {40, 111, 39, 17}, {49, 128, 31, 40}, {83, 104, 12, 16},
                {80, 124, 21, 22}, {80, 146, 20, 21}, {0, 148, 44, 21}, {92, 0, 45, 32}, {102, 32, 53, 44},
                {101, 77, 58, 47}, {102, 124, 54, 41}, {138, 0, 46, 32}, {185, 0, 31, 19}, {160, 32, 38, 52},
                {219, 0, 21, 17}, {201, 20, 14, 31}, {216, 20, 18, 31}, {206, 65, 12, 12}, {198, 98, 7, 7},
                {206, 83, 25, 17}, {231, 53, 8, 7}, {232, 61, 5, 3}, {233, 66, 3, 3}, {232, 70, 5, 5}, {233, 76, 3, 3},
                {232, 80, 4, 4}, {231, 85, 6, 6}, {231, 92, 6, 6}, {219, 65, 12, 18}, {239, 96, 5, 4},
                {160, 84, 37, 23}, {160, 109, 32, 13}, {160, 124, 36, 34}, {160, 162, 29, 15}, {198, 138, 13, 21},
                {198, 112, 10, 24}, {208, 108, 20, 24}, {19, 0, 7, 37}};
        inBattle = false;
        // skillGroups and skillTargetKinds both have 22 entries, so one index reads a pair from each.
        // For example, index 7 gives group 2 and slot 2, and index 11 gives group 2 and slot 3.
        skillGroups = new byte[]{0, 0, 0, 0, 0, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4};
        skillTargetKinds = new byte[]{0, 0, 0, 1, 0, 0, 1, 2, 0, 2, 1, 3, 0, 1, 2, 0, 1, 2, 1, 0, 1, 0};
        shopMode = 0;
        animSequences = new byte[][]{{1}, {2}, {3}, {3}, {2}, {1}, {1}, {2}, {3}};
        soundOn = true;
        vibrationOn = false;
        isPaused = false;
        isLoading = false;
        preLevelStats = new int[4][5];
        // levelExp has 60 entries, the same as maxLevel. Entry k equals 105 + 40k +
        // 10k(k-1), so the gaps grow by 20 each step: 105, 145, 205, 285, and so on up to 36685 at
        // k = 59.
        maxLevel = 60;
        levelExp = new int[]{105, 145, 205, 285, 385, 505, 645, 805, 985, 1185, 1405, 1645, 1905, 2185, 2485, 2805, 3145,
                3505, 3885, 4285, 4705, 5145, 5605, 6085, 6585, 7105, 7645, 8205, 8785, 9385, 10005, 10645, 11305,
                11985, 12685, 13405, 14145, 14905, 15685, 16485, 17305, 18145, 19005, 19885, 20785, 21705, 22645, 23605,
                24585, 25585, 26605, 27645, 28705, 29785, 30885, 32005, 33145, 34305, 35485, 36685};
        skillIndex = 0;
        scrollX = 0;
        scrollY = 0;
        // Sixty-two entries: nine each for groups 0 to 3, five each for groups 4 to 7, and six for
        // group 8.
        equipTypes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3,
                3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 8};
        stageUnlocks = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                1, 1, 1, 1, 1, 1, 1, 0, 1};
        levelUpIndex = 0;
        // Twenty prices looked up by position. Several entries are 0.
        effectScale = new int[]{10, 30, 50, 5000, 10, 30, 50, 5000, 15, 40, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0};
        currency = 0;
        miniGameState = 0;
        // Ten edges over points 0 to 4, covering every pair of the five points exactly once. The
        // first five edges form the closed cycle 0-1-4-2-3-0, and the last five form the cycle
        // 0-2-1-3-4-0.
        specialTiles = new byte[][]{{0, 1}, {1, 4}, {4, 2}, {2, 3}, {3, 0}, {0, 2}, {2, 1}, {1, 3}, {3, 4}, {4, 0}};
        // Four flags, all starting at 1. saveGame writes them to record 18.
        attackMultiplier = new byte[]{1, 1, 1, 1};
        expBoost = 0;
        tipIndex = 0;
        scriptIndex = 0;
        scriptLine = 0;
        scriptSpeed = 4;
        scriptTimer = 0;
        textX = 0;
        textY = 0;
        textWidth = 0;
        textHeight = 0;
        inputText = "";
        byte[] stageGroupsCopy = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3,
                3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8};
        cutsceneIndex = 0;
        directionMap = new byte[]{0, 4, 2, 3};
        // Each image is loaded by its resource path. Those loaded here live as long as this view,
        // unlike the frames replaced in loadMenuResources.
        kuangImage = GameCanvas.loadImage("/kuang.png");
        coinIcon = GameCanvas.loadImage("/minigame/yuanbao.png");
        backdrop = GameCanvas.loadImage("/menu/2.png");
        dayImage = GameCanvas.loadImage("/dayede.png");
        this.host = host;
        digitSheet = GameCanvas.loadImage("/num.png");
        // Four images, filled by index in the order 0 to 3, from separate resource files.
        colorImages = new Image[4];
        colorImages[0] = GameCanvas.loadImage("/red.png");
        colorImages[1] = GameCanvas.loadImage("/green.png");
        colorImages[2] = GameCanvas.loadImage("/bule.png");
        colorImages[3] = GameCanvas.loadImage("/yellow.png");
        baojiImage = GameCanvas.loadImage("/baoji.png");
    }

    // Drops the current gameMap's resources and loads the animation and menu images.
    private void loadMenuResources() {
        // Clears per-gameMap state before the menu is shown. gameMap must be non-null here, because
        // the next lines dereference it and would throw a NullPointerException otherwise.
        loadProgress = 0;
        dialogLines = null;
        animationFrames = null;
        // Drops the gameMap's image cache so the gameMap no longer holds those images while the menu
        // runs.
        gameMap.cachedImages = null;
        // Only one animation frame is allocated, so the loop below loads just /donghua/0.png.
        animationFrames = new Image[1];
        for (int index = 0; index < animationFrames.length; index++) {
            animationFrames[index] = GameCanvas.loadImage(new StringBuffer().append("/donghua/").append(index).append(".png").toString());
        }
        // Loads /menu/0.png to /menu/5.png into the host's own array. This load is separate from
        // the backdrop loaded in the constructor.
        host.menuImages = new Image[6];
        for (int index = 0; index < host.menuImages.length; index++) {
            host.menuImages[index] = GameCanvas.loadImage(new StringBuffer().append("/menu/").append(index).append(".png").toString());
        }
        // Called only after every menu image slot has been filled, so the menu starts with its
        // images ready.
        host.showMainMenu();
    }

    public final void releaseScene() {
        // With no gameMap, nothing happens. The field is not cleared afterwards, so a second call
        // calls release on the same gameMap again.
        if (null != gameMap) {
            gameMap.release();
        }
    }

    public final void startNewGame() {
        // Order matters: the store call runs first, then openStore, and only then is a gameMap
        // built from that state.
        recordOp(0, null, 5);
        openStore();
        createScene();
        // saveGame sets saveData[0] to 1, and this line puts it back to 0 before the saveData
        // array is written to record 2.
        host.saveData[0] = 0;
        saveBytes(host.saveData, 2);
    }

    public final void createScene() {
        // The gameMap receives this view in its constructor. phase and screenId are set before
        // start runs, so start sees the new values.
        gameMap = new GameMap(this);
        phase = 2;
        phase = 3;
        gameMap.start();
        // Called on the class, after start has run on the new instance.
        GameMap.loadResources();
    }

    // Writes the game state into the numbered save records.
    private void saveGame() {
        // Any exception stops the remaining writes. Records already written stay as they are, and
        // the exception is only printed, so the caller is never told the save was partial.
        try {
            // Runs before any table is copied or written.
            gameMap.storeState();
            savedStats = new int[4][13];
            for (int index = 0; index < 4; index++) {
                // Copies stats[index].length ints into a row of 13. A longer hero row, or a
                // null stats, throws here and ends the save before record 1 is written.
                System.arraycopy(stats[index], 0, savedStats[index], 0, stats[index].length);
            }
            saveInts(savedStats, 1);
            // Marks saveData[0] as 1 and copies the current expBoost into saveData[2], then
            // writes the saveData to record 2.
            host.saveData[0] = 1;
            host.saveData[2] = expBoost;
            saveBytes(host.saveData, 2);
            loadItemLists();
            saveBytes(roster[0], 7);
            saveShorts(equipSlots, 8);
            saveShorts(skillLevels, 9);
            saveBytes(skillStep, 10);
            saveVectors(itemLists[5], 16);
            saveShorts(equipIconIds, 17);
            saveBytes(attackMultiplier, 18);
            saveInts(new int[][] {{gold}}, 11);
            // The final store call comes last, after every numbered record (1, 2, 7, 8, 9, 10, 16,
            // 17, 18, 11) and the loadItemLists writes have been issued.
            recordOp(0, null, 4);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /*
     * Runs a battle-and-menu screen as a state machine keyed on phase. advanceFrame is called once per
     * frame. For the current phase it steps a frame counter (timer, host.tick or the per-actor
     * actorFrame), and when a count runs out it moves phase on, changes actor animation states or
     * calls the round, damage and scene methods. Each turn follows a chain: the actor's animation
     * (-91), an optional effect sequence (-73), the target's reaction (-85), a pause with a defeat
     * check (-87), the defeat animation (-93), then advanceRound. Actor data lives in parallel arrays
     * indexed by actor, with indices below partyCount on one side and the rest on the other.
     */
    public byte[] categoryLists = {0, 1, 1, 0, 1, 1};
    /**
     * State code that advanceFrame switches on; it is a byte, so most codes are stored as negative
     * values.
     */
    public byte phase = 1;
    public byte subState = 0;
    public byte cursor;
    public byte groupIndex;
    public byte colIndex;
    public byte activeSlot;
    public byte cursorIndex;
    public int goldGained = 0;
    public short[][] actorStates;
    public String[] menuItems;
    public Image backdrop = null;
    public byte animateA = 0;
    public byte animateB = 0;
    public byte creditsRolling = 0;
    public byte bagInBattle = 0;
    public byte skillsInBattle = 0;
    public byte blinkFlag = 0;
    /**
     * Three rows of [flag, id]; when a row's flag is 1, battle end passes its id to addEntry(0,
     * id, 1) and clears the flag, so each row is settled at most once.
     */
    public byte[][] reservedItems = {{0, 0}, {0, 0}, {0, 0}};
    public Image background;
    public short[][][] tileLayers;
    public short[] eventIds;
    public int lastTick;
    public byte givenEquipId;
    public byte messageShown;
    public byte hintTimer;
    public byte category;
    public short[][] frameLayout;
    public short[] poseSetIds;
    /**
     * Per-actor battle values: column 0 is tested against zero for defeat and clamped to 0, and
     * columns 5 and 4 have defenseBuff and attackBuff subtracted at battle end.
     */
    public int[][] battleStats;
    public byte partyCount;
    public byte turnIndex;
    public byte commandActor;
    public byte enemyTarget;
    public byte[] order;
    public byte[][] actionTable;
    public byte[] statusCodes;
    public int[] statusDamage;
    public byte[] statusTurns;
    public int[] defenseBuff;
    public int[] attackBuff;
    public byte[] defenseBuffTurns;
    public byte[] attackBuffTurns;
    public byte[] livingEnemies;
    public byte[] livingParty;
    /**
     * Per-actor frame position within actorAnims[i][actorStates[i][3]]; the battle phases advance
     * it and reset it to 0 together with the state.
     */
    public byte[] actorFrame;
    public byte[][][] actorAnims;
    public short[][] skillAnims;
    public byte rateIndex;
    public byte[][] animSequences;
    public boolean battleOver;
    public boolean anyDefeated;
    public byte rewardCount;
    public byte[] avatarIndex;

    // Advances the per-frame state of the current phase.
    public final void advanceFrame() {
        switch (phase) {
            case -121:
            case -119:
            case -80:
            case -23:
            case 25:
                // animateA and animateB share host.tick, each running it through 0, 1, 2 and
                // clearing itself on reaching 2; if both are set the tick advances twice in one
                // frame.
                if (animateA == 1) {
                    if (host.tick != 2) {
                        host.tick++;
                    } else {
                        host.tick = 0;
                        animateA = 0;
                    }
                }
                if (animateB == 1) {
                    if (host.tick != 2) {
                        host.tick++;
                    } else {
                        host.tick = 0;
                        animateB = 0;
                    }
                }
                break;

            case -113:
            case -88:
            case -26:
                // The test comes before the add, so timer can overshoot before wrapping: with
                // lastTick 10 it runs 0, 3, 6, 9, 12, then 0.
                if (timer < lastTick) {
                    timer += 3;
                } else {
                    timer = 0;
                }
                if (animateA == 1) {
                    if (host.tick != 2) {
                        host.tick++;
                    } else {
                        host.tick = 0;
                        animateA = 0;
                    }
                }
                if (animateB == 1) {
                    if (host.tick != 2) {
                        host.tick++;
                    } else {
                        host.tick = 0;
                        animateB = 0;
                    }
                }
                break;

            case -93:
                // Defeat phase: each actor's frame climbs to the last frame of its current
                // sequence, and only a finished actor is looked at for whether the round may go
                // on.
                for (int i = 0; i < actorStates.length; i++) {
                    // The count stops at the last valid index: a 5-frame sequence runs 0 to 4 and
                    // then holds.
                    if (actorFrame[i] < actorAnims[i][actorStates[i][3]].length - 1) {
                        actorFrame[i]++;
                    } else {
                        switch (actionTable[order[turnIndex]][0]) {
                            case 0:
                                // For a single-target action the round goes on once the target's
                                // sequence has finished; living actors return to state 0 while
                                // those in state 4 keep their pose, and the return ends the pass.
                                if (i == actionTable[order[turnIndex]][1]) {
                                    for (int j = 0; j < actorStates.length; j++) {
                                        if (actorStates[j][3] != 4) {
                                            actorFrame[j] = 0;
                                            actorStates[j][3] = 0;
                                        }
                                    }
                                    advanceRound();
                                    return;
                                }
                                break;

                            case 1:
                                switch (actionTable[order[turnIndex]][2]) {
                                    case 0:
                                        if (i == actionTable[order[turnIndex]][1]) {
                                            for (int j = 0; j < actorStates.length; j++) {
                                                if (actorStates[j][3] != 4) {
                                                    actorFrame[j] = 0;
                                                    actorStates[j][3] = 0;
                                                }
                                            }
                                            advanceRound();
                                        }
                                        break;

                                    case 1:
                                        // timer is bumped once for each finished actor on every
                                        // pass, so with several actors done the count to 4 can be
                                        // reached in fewer frames; battleOver is raised before
                                        // advanceRound.
                                        if (timer != 4) {
                                            timer++;
                                        } else {
                                            for (int j = 0; j < actorStates.length; j++) {
                                                if (actorStates[j][3] != 4) {
                                                    actorFrame[j] = 0;
                                                    actorStates[j][3] = 0;
                                                }
                                            }
                                            battleOver = true;
                                            advanceRound();
                                            return;
                                        }
                                        break;
                                }
                                break;
                        }
                    }
                }

                break;

            case -91:
                // Acting-actor phase: waits for order[turnIndex] to show its last frame, while
                // other finished living actors loop their sequences by going back to frame 0.
                for (int i = 0; i < actorStates.length; i++) {
                    if (actorFrame[i] < actorAnims[i][actorStates[i][3]].length - 1) {
                        actorFrame[i]++;
                    } else if (i == order[turnIndex]) {
                        for (int j = 0; j < actorStates.length; j++) {
                            if (actorStates[j][3] != 4) {
                                actorFrame[j] = 0;
                                actorStates[j][3] = 0;
                            }
                        }

                        // Kind 0 goes straight to the reaction phase with the target in state 3;
                        // kind 1 first plays the effect sequence in phase -73.
                        switch (actionTable[order[turnIndex]][0]) {
                            case 0:
                                phase = -85;
                                timer = 0;
                                actorStates[actionTable[order[turnIndex]][1]][3] = 3;
                                break;
                            case 1:
                                phase = -73;
                                timer = 0;
                                break;
                        }
                    } else if (actorStates[i][3] != 4) {
                        actorFrame[i] = 0;
                    }
                }

                break;

            case -87:
                图片处理();
                // Seven frames pass (timer 0 to 6) after the effect is applied, then defeat is
                // checked. Any checked actor at or below zero is clamped to 0, put in state 4 with
                // frame 0, and phase -93 plays that sequence; otherwise the round advances at
                // once.
                if (timer < 6) {
                    timer++;
                } else {
                    switch (actionTable[order[turnIndex]][0]) {
                        case 0:
                            if (battleStats[actionTable[order[turnIndex]][1]][0] <= 0) {
                                battleStats[actionTable[order[turnIndex]][1]][0] = 0;
                                phase = -93;
                                actorStates[actionTable[order[turnIndex]][1]][3] = 4;
                                actorFrame[actionTable[order[turnIndex]][1]] = 0;
                                resetActorSteps();
                            } else {
                                resetActorSteps();
                                advanceRound();
                            }
                            break;
                        case 1:
                            byte target = actionTable[order[turnIndex]][1];
                            switch (actionTable[order[turnIndex]][2]) {
                                case 0:
                                    if (battleStats[actionTable[order[turnIndex]][1]][0] <= 0) {
                                        battleStats[actionTable[order[turnIndex]][1]][0] = 0;
                                        phase = -93;
                                        actorStates[actionTable[order[turnIndex]][1]][3] = 4;
                                        actorFrame[actionTable[order[turnIndex]][1]] = 0;
                                        resetActorSteps();
                                    } else {
                                        resetActorSteps();
                                        advanceRound();
                                    }
                                    break;
                                case 1:
                                    // For a whole-side action the target index picks the side to
                                    // check: a target below partyCount sends the check to livingParty,
                                    // otherwise to livingEnemies.
                                    anyDefeated = false;
                                    if (target < partyCount) {
                                        for (int i = 0; i < livingParty.length; i++) {
                                            if (battleStats[livingParty[i]][0] <= 0) {
                                                battleStats[livingParty[i]][0] = 0;
                                                actorStates[livingParty[i]][3] = 4;
                                                actorFrame[livingParty[i]] = 0;
                                                anyDefeated = true;
                                            }
                                        }
                                        // When any actor on that side fell, timer is zeroed
                                        // because phase -93 uses it as its own gate for whole-side
                                        // actions.
                                        if (anyDefeated) {
                                            timer = 0;
                                            resetActorSteps();
                                            phase = -93;
                                        } else {
                                            resetActorSteps();
                                            advanceRound();
                                        }
                                    } else {
                                        for (int i = 0; i < livingEnemies.length; i++) {
                                            if (battleStats[livingEnemies[i]][0] <= 0) {
                                                battleStats[livingEnemies[i]][0] = 0;
                                                actorStates[livingEnemies[i]][3] = 4;
                                                actorFrame[livingEnemies[i]] = 0;
                                                anyDefeated = true;
                                            }
                                        }
                                        if (anyDefeated) {
                                            timer = 0;
                                            resetActorSteps();
                                            phase = -93;
                                        } else {
                                            resetActorSteps();
                                            advanceRound();
                                        }
                                    }
                                    break;
                                // Scopes 2 and 3, and action kind 2, make no defeat check and go
                                // straight on to the next turn.
                                case 2:
                                case 3:
                                    resetActorSteps();
                                    advanceRound();
                                    break;
                            }
                            break;
                        case 2:
                            resetActorSteps();
                            advanceRound();
                            break;
                    }

                }
                break;

            case -85:
                // Reaction phase: once the target's sequence has finished, phase moves to -87 and
                // the effect is applied through applySkillEffect, plus applyOutcome for kind 1.
                // The target then goes back to state 0 unless the effect has put it in state 4.
                for (int i = 0; i < actorStates.length; i++) {
                    if (actorFrame[i] < actorAnims[i][actorStates[i][3]].length - 1) {
                        actorFrame[i]++;
                    } else {
                        switch (actionTable[order[turnIndex]][0]) {
                            case 0:
                                if (i == actionTable[order[turnIndex]][1]) {
                                    phase = -87;
                                    applySkillEffect();
                                    if (actorStates[actionTable[order[turnIndex]][1]][3] != 4) {
                                        actorStates[actionTable[order[turnIndex]][1]][3] = 0;
                                    }
                                    resetActorSteps();
                                    timer = 0;
                                }
                                break;

                            case 1:
                                switch (actionTable[order[turnIndex]][2]) {
                                    case 0:
                                        if (i == actionTable[order[turnIndex]][1]) {
                                            phase = -87;
                                            applySkillEffect();
                                            应用逻辑();
                                            if (actorStates[actionTable[order[turnIndex]][1]][3] != 4) {
                                                actorStates[actionTable[order[turnIndex]][1]][3] = 0;
                                            }

                                            resetActorSteps();
                                            timer = 0;
                                        }
                                        break;
                                    case 1:
                                    case 2:
                                    case 3:
                                        // Whole-side scopes wait on timer rather than on one
                                        // target, bumped once per finished actor on each pass, and
                                        // the effect ends the pass, so -87 starts from timer 0.
                                        // Afterwards only the opposing side is reset: indices from
                                        // partyCount up when the actor is below partyCount, else 0
                                        // to partyCount - 1.
                                        if (timer != 3) {
                                            timer++;
                                        } else {
                                            phase = -87;
                                            applySkillEffect();
                                            应用逻辑();
                                            if (order[turnIndex] < partyCount) {
                                                for (int j = partyCount; j < actorStates.length; j++) {
                                                    if (actorStates[j][3] != 4) {
                                                        actorStates[j][3] = 0;
                                                    }
                                                }
                                            } else {
                                                for (int j = 0; j < partyCount; j++) {
                                                    if (actorStates[j][3] != 4) {
                                                        actorStates[j][3] = 0;
                                                    }
                                                }
                                            }

                                            resetActorSteps();
                                            timer = 0;
                                            return;
                                        }
                                        break;
                                }
                                break;
                        }
                    }
                }

                break;

            case -76:
                图片处理();
                // After sixteen frames (timer 0 to 15) phase moves to -87 and the acting actor's
                // reservedItems flag is cleared; reservedItems has three rows, so this phase only fits
                // actor indices 0 to 2.
                if (timer < 15) {
                    timer++;
                } else {
                    phase = -87;
                    resetActorSteps();
                    timer = 0;
                    reservedItems[order[turnIndex]][0] = 0;
                }
                break;

            case 45:
            case -16:
            case -75:
                图片处理();
                break;

            case -73:
                图片处理();
                // timer walks the frame list skillAnims[actionTable[..][4]] to its last index.
                // Then every living actor is reset and the targets are put in state 3 for the
                // reaction phase.
                if (timer < skillAnims[actionTable[order[turnIndex]][4]].length - 1) {
                    timer++;
                } else {
                    phase = -85;
                    timer = 0;
                    for (int i = 0; i < actorStates.length; i++) {
                        if (actorStates[i][3] != 4) {
                            actorFrame[i] = 0;
                            actorStates[i][3] = 0;
                        }
                    }

                    switch (actionTable[order[turnIndex]][2]) {
                        case 0:
                            actorStates[actionTable[order[turnIndex]][1]][3] = 3;
                            break;

                        case 1:
                            // A whole-side effect marks every living actor on the side opposite
                            // the acting actor, split at partyCount as elsewhere.
                            if (order[turnIndex] < partyCount) {
                                for (int i = partyCount; i < actorStates.length; i++) {
                                    if (actorStates[i][3] != 4) {
                                        actorStates[i][3] = 3;
                                    }
                                }
                            } else {
                                for (int i = 0; i < partyCount; i++) {
                                    if (actorStates[i][3] != 4) {
                                        actorStates[i][3] = 3;
                                    }
                                }
                            }
                            break;
                        case 2:
                        case 3:
                            for (int i = 0; i < actorStates.length; i++) {
                                if (actorStates[i][3] != 4) {
                                    actorFrame[i] = 0;
                                    actorStates[i][3] = 0;
                                }
                            }
                            break;
                    }
                }

                break;

            case 50:
            case -72:
                图片处理();
                // timer stops at the last index of animSequences[rateIndex] and stays there;
                // nothing in this case moves the phase on.
                if (timer < animSequences[rateIndex].length - 1) {
                    timer++;
                }

                break;

            case -70:
                图片处理();
                // Once the current member's statusCodes is 2, host.tick is run up to 6. Then the
                // member's actionTable row gets [2] = 1 and [5] = 0, and commandActor moves to the
                // next actor whose battleStats value is above zero.
                if (statusCodes[commandActor] == 2) {
                    if (host.tick != 6) {
                        host.tick++;
                        return;
                    }
                    actionTable[commandActor][2] = 1;
                    actionTable[commandActor][5] = 0;
                    commandActor++;
                    // The skip loop stops only at a row with battleStats[..][0] above zero, so it needs
                    // such a row at or after the new index.
                    while (battleStats[commandActor][0] <= 0) {
                        commandActor++;
                    }

                    // Past the last party index means every member has been handled, so the round
                    // starts with turnIndex reset. Otherwise enemyTarget is set to the first living
                    // index from partyCount up and selectEnemy runs for the next member.
                    if (commandActor > partyCount - 1) {
                        for (int i = 0; i < actorStates.length; i++) {
                            if (actorStates[i][3] != 4) {
                                actorFrame[i] = 0;
                            }
                        }

                        turnIndex = -1;
                        advanceRound();

                        clearKeyLatch();
                    } else {
                        enemyTarget = partyCount;
                        while (battleStats[enemyTarget][0] <= 0) {
                            enemyTarget++;
                        }
                        enterSummary();

                        clearKeyLatch();
                    }
                }
                break;

            case -69:
                // timer counts down one per frame to -230. After that creditsRolling is 1 and host.tick
                // counts down to -230 the same way, so the two countdowns run one after the other.
                if (timer != -230) {
                    timer--;
                } else {
                    creditsRolling = 1;
                }
                if (creditsRolling == 1 && host.tick != -230) {
                    host.tick--;
                }
                break;

            case -60:
                图片处理();
                if (timer < 4) {
                    timer++;
                } else {
                    phase = -70;
                    cursor = 6;
                    timer = 0;
                }
                break;
            case -51:
                图片处理();
                // After seven frames, every actor whose statusCodes is 1 loses statusDamage[i] from
                // battleStats[i][0]. sideCleared then decides between ending the battle (phase 51) and
                // returning to selection for the first living actor with battleOver set.
                if (timer != 6) {
                    timer++;
                } else {
                    for (int i = 0; i < actorStates.length; i++) {
                        if (statusCodes[i] == 1) {
                            battleStats[i][0] -= statusDamage[i];
                        }
                    }
                    if (sideCleared()) {
                        battleOver = false;
                        phase = 51;
                        activeSlot = 0;
                        // Flagged reservedItems rows are settled here and their flags cleared, so the
                        // same settling in phase 51 cannot pass a row to addEntry a second time.
                        for (int i = 0; i < reservedItems.length; i++) {
                            if (reservedItems[i][0] == 1) {
                                addEntry(0, reservedItems[i][1], 1);
                                reservedItems[i][0] = 0;
                            }
                        }
                        for (int i = 0; i < actorStates.length; i++) {
                            if (actorStates[i][3] != 4) {
                                actorFrame[i] = 0;
                            }
                        }
                        // defenseBuff and attackBuff are subtracted from battleStats columns 5 and 4 and then
                        // zeroed, so each amount is removed exactly once; the per-actor flags are
                        // also cleared for the next battle.
                        for (int i = 0; i < actorStates.length; i++) {
                            battleStats[i][5] -= defenseBuff[i];
                            battleStats[i][4] -= attackBuff[i];
                            defenseBuff[i] = 0;
                            defenseBuffTurns[i] = 0;
                            attackBuff[i] = 0;
                            attackBuffTurns[i] = 0;
                            statusCodes[i] = 0;
                            statusTurns[i] = 0;
                        }
                    } else {
                        battleOver = true;
                        commandActor = 0;
                        // Finds the first actor whose battleStats value is above zero; this needs at
                        // least one such row to stop.
                        while (battleStats[commandActor][0] <= 0) {
                            commandActor++;
                        }

                        enterSummary();
                        turnIndex = -1;
                    }

                }
                break;

            case -50:
                图片处理();
                // timer is incremented before the test, so coming from -30 at 1, nine frames pass
                // before phase -60 with battleOver raised. -60 then waits through timer 0 to 4 and
                // hands to -70 with cursor 6.
                timer++;
                if (timer == 10) {
                    phase = -60;
                    timer = 0;
                    battleOver = true;
                }
                break;

            case -30:
                if (loadState == -1) {
                    // The position is checked only while loadState is -1. currX falls 8 per frame
                    // from 240, so at timer 31 it is 240 - 248 = -8 and phase moves to -50. timer
                    // is incremented after the reset, so -50 starts at 1.
                    int currX = 240 - timer * 8;
                    if (currX < 0) {
                        phase = -50;
                        timer = 0;
                    }
                }

                timer++;
                break;

            case -24:
                updateReadyLists(stats, gameMap.partyIds, reserveIds, 0);
                break;

            case -22:
                // With activeSlot 2, waits sixteen frames and then takes a randomBelow(10) result.
                // Below 6, each party member's battleStats row is copied back into the stats row chosen
                // by actorStates[i][0] and equipment bonuses are applied again.
                if (activeSlot == 2) {
                    if (timer < 15) {
                        timer++;
                        break;
                    }
                    int roll = randomBelow(10);

                    if (roll < 6) {
                        for (int i = 0; i < partyCount; i++) {
                            System.arraycopy(battleStats[i], 0, stats[actorStates[i][0]], 0, battleStats[i].length);
                        }
                        for (int i = 0; i < partyCount; i++) {
                            applyEquipBonus(stats, actorStates[i][0], 1);
                        }
                        // This runs after applyEquipBonus, so the revival values come from columns
                        // 1 and 3 as that call left them.
                        for (int i = 0; i < partyCount; i++) {
                            if (stats[actorStates[i][0]][0] <= 0) {
                                // Integer division truncates: a column value of 250 gives 50, 9
                                // gives 1, and anything below 5 gives 0.
                                stats[actorStates[i][0]][0] = (short) (stats[actorStates[i][0]][1] * 20 / 100);
                                stats[actorStates[i][0]][2] = (short) (stats[actorStates[i][0]][3] * 20 / 100);
                            }
                        }

                        // activeSlot records which branch was taken, 4 or 3, while phase stays -22
                        // so later frames see the new slot.
                        phase = -22;
                        activeSlot = 4;
                        cursor = 0;
                    } else {
                        phase = -22;
                        activeSlot = 3;
                    }
                }
                break;


            case -19:
            case -15:
                break;

            case -11:
                if (timer >= 4) {
                    leaveScene();
                }
                break;

            case -10:
                gameMap.update();
                break;

            case 51:
                图片处理();
                // Wrap-up waits for one of two flags. enemyDead moves to phase 50. partyDead
                // moves to phase 40, resets gameMap.state, requests garbage collection and settles
                // any reservedItems rows still flagged.
                if (enemyDead) {
                    phase = 50;
                    activeSlot = 0;
                    for (int i = 0; i < actorStates.length; i++) {
                        if (actorStates[i][3] != 4) {
                            actorFrame[i] = 0;
                        }
                    }
                } else if (partyDead) {
                    phase = 40;
                    for (int i = 0; i < actorStates.length; i++) {
                        if (actorStates[i][3] != 4) {
                            actorFrame[i] = 0;
                        }
                    }
                    System.gc();
                    gameMap.state = 0;
                    for (int i = 0; i < reservedItems.length; i++) {
                        if (reservedItems[i][0] == 1) {
                            addEntry(0, reservedItems[i][1], 1);
                            reservedItems[i][0] = 0;
                        }
                    }
                }
                break;

            case 55:
                gameMap.update();
                break;

            case 65:
                updateReadyLists(stats, order, reserveIds, 1);
                break;

            case 100:
                // Runs once, with subState 1 and timer 1; zeroing timer keeps the next frame from
                // repeating it. blinkFlag 0 leaves the scene, any other value returns to phase
                // -126 with both flags cleared, and either way game data is reloaded and
                // host.startSound(host.musicTrack, true) is called.
                if (subState == 1 && timer == 1) {
                    timer = 0;
                    if (blinkFlag == 0) {
                        leaveScene();
                    } else {
                        phase = -126;
                        subState = 0;
                        blinkFlag = 0;
                    }
                    saveGame();
                    host.startSound(host.musicTrack, true);
                }
                break;

            case 111:
                // host.frameCount cycles through 0, 1, 2; drawDressingRoom uses it to shift the
                // two backdrop images outward by up to 2 pixels.
                if (host.frameCount != 2) {
                    host.frameCount++;
                } else {
                    host.frameCount = 0;
                }

                if (animateA == 1) {
                    if (host.tick != 2) {
                        host.tick++;
                    } else {
                        host.tick = 0;
                        animateA = 0;
                    }
                }
                if (animateB == 1) {
                    if (host.tick != 2) {
                        host.tick++;
                    } else {
                        host.tick = 0;
                        animateB = 0;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns every actor not in state 4 to state 0 at frame 0; actors in state 4 keep both state
     * and frame, so a defeated pose stays on screen.
     */
    private void resetActorSteps() {
        for (int i = 0; i < actorStates.length; i++) {
            if (actorStates[i][3] != 4) {
                actorFrame[i] = 0;
                actorStates[i][3] = 0;
            }
        }
    }

    /**
     * Draws a framed popup with frame layer 3 centred on 120,160 and one rounded row per menuItems
     * entry, 22 pixels apart from y 107. Text anchor 17 (HCENTER|TOP) centres each label on x 120,
     * and the row at cursorIndex gets the lighter fill.
     */
    private void drawMenuPopup() {
        graphics.setColor(0x60775e);
        graphics.fillRect(52, 72, 136, 174);
        graphics.setColor(0x97a995);
        graphics.fillRect(57, 72, 126, 166);
        drawShortFrame(graphics, background, frameLayout, tileLayers, 3, 120, 160);

        for (int i = 0; i < menuItems.length; i++) {
            if (i == cursorIndex) {
                graphics.setColor(0xb8ccb6);
            } else {
                graphics.setColor(0x788777);
            }
            graphics.fillRoundRect(69, 107 + i * 22, 102, 18, 4, 4);

            if (i == cursorIndex) {
                graphics.setColor(0x573e1a);
            } else {
                graphics.setColor(0x322006);
            }
            drawText(graphics, menuItems[i], 120, 108 + i * 22, 17);

            // One of two fixed labels is drawn at 144,174, chosen by host.soundOn.
            if (host.soundOn)
                drawText(graphics, "\u5f00", 144, 174, 17);
            else
                drawText(graphics, "\u5173", 144, 174, 17);
        }
    }

    /**
     * Draws the full 240 by 320 equipment panel for member order[cursor]: avatar, menu, icons,
     * stats, details, slot labels and skills, then the scrolling text and both soft-key labels.
     */
    private void drawDressingRoom() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0x60775e);
        graphics.fillRect(0, 0, 240, 320);

        graphics.setColor(0x97a995);
        graphics.fillRect(5, 5, 232, 316);
        drawShortFrame(graphics, background, frameLayout, tileLayers, 0, 120, 160);

        graphics.setColor(0x525a3c);
        graphics.fillRoundRect(7, 9, 123, 139, 4, 4);
        graphics.setColor(0x888e74);
        graphics.fillRoundRect(8, 10, 121, 137, 4, 4);
        graphics.setColor(0x525a3c);
        graphics.fillRoundRect(9, 11, 119, 90, 4, 4);

        // Anchor 33 (HCENTER|BOTTOM) puts the avatar's bottom centre at 38,66; the image is found
        // through avatarIndex from the member's actor index.
        graphics.drawImage(gameMap.portraits[avatarIndex[order[cursor]]], 38, 66, 33);
        // The clip limits this second draw of frame layer 0 to the strip at 0,124, 40 by 20. The
        // full clip is restored right after so later drawing is not cut off.
        graphics.setClip(0, 124, 40, 20);
        drawShortFrame(graphics, background, frameLayout, tileLayers, 0, 120, 160);
        graphics.setClip(0, 0, 240, 320);

        // The backdrop images appear only when order has more than one member to page through;
        // each frame they are offset by host.frameCount in opposite directions.
        if (order.length > 1) {
            graphics.drawImage(backdrop, 10 - host.frameCount, 86, 20);
            GraphicsHelper.drawRegionFrame(backdrop, 62 + host.frameCount, 86, 20, 4);
        }

        // Menu rows sit 39 pixels apart from y 161 at x 11 with anchor 20 (TOP|LEFT); the row at
        // cursorIndex gets the highlight colour.
        for (int i = 0; i < menuItems.length; i++) {
            if (i == cursorIndex) {
                graphics.setColor(0xe4e4aa);
            } else {
                graphics.setColor(0x322006);
            }
            drawText(graphics, menuItems[i], 11, 161 + i * 39, 20);
        }

        drawIcon(0, 34, 151);
        drawIcon(1, 34, 260);
        drawStats(order[cursor]);
        drawDetails(order[cursor]);

        // Four slot labels are drawn at x 92, 26 pixels apart from y 164, all in the same dark
        // colour.
        String[] labels = {"\u6b66", "\u8863", "\u978b", "\u9970"};
        graphics.setColor(0x322006);
        for (int i = 0; i < labels.length; i++) {
            drawText(graphics, labels[i], 92, 164 + i * 26, 20);
        }
        drawEquipment(order[cursor]);
        drawScrollingText(graphics);
        drawLeftKey();
        drawRightKey();
    }


    /*
     * Draws every screen of the game on a 240x320 display. paint switches on the byte phase to pick a
     * screen: shop, sell and bag lists, the equipment sheet, the skill panel, battle animations,
     * rewards, stat panels, and save and pause prompts. Inside a screen, subState, activeSlot or
     * rewardCount pick the dialog drawn on top. All inputs are public fields that other code sets
     * between paints, though paint itself also advances timer and clears subState in a few places.
     * Battle actors sit at offsets from the screen centre (120,160), and actor indices below
     * partyCount form one side. After the switch, a HUD and any pending message are drawn over
     * whatever screen was chosen.
     */
/**
 * Keeps all screen state in public fields that paint reads. The message box, frame, digit, text
 * and soft-key helpers it calls are inherited from SpriteDrawer, which also holds the graphics
 * fields set at the start of paint.
 */
    /**
     * Names indexed [row][id]. Row 0 is read for battle and bag items and row 1 for gear in
     * equipSlots. The shop takes the row from categoryIds and the sell screen from tabIndex.
     */
    public String[][] itemNames;
    /**
     * Indexed [frameGroup][groupIndex][colIndex], giving the id whose requiredLevels value and
     * equipBonuses entry appear on the shop's gear line.
     */
    public byte[][][] charTypes;
    /**
     * Rewritten by the shop paint: category 2 gives 0, category 1 gives 1, and other categories
     * keep the previous value. It selects the classIndex row and the equipBonuses column shown.
     */
    public byte frameGroup = 0;
    /**
     * Quantity in the buy and sell dialogs. The lower arrow shows while it is above 1, and the
     * upper arrow until it equals the cap: the affordable count when buying, the held count when
     * selling.
     */
    public int buyCount = 1;
    /**
     * Money shown in the shop and sell boxes. Buying caps buyCount at gold divided by the unit
     * price; for example, 250 gold at price 60 gives a cap of 4.
     */
    public int gold = 0;
    public Image[] backImages;
    public Image[] itemIcons;
    public Image[] categoryIcons;
    public Image coinIcon;
    public Image dayImage;
    public byte listRows = 4;
    public byte skillMember = 0;
    public int chosenItem = 0;
    public int chosenSkill = 0;
    /**
     * Vertical shift subtracted from every y coordinate of the bag and skill panels, so the whole
     * panel moves up as one block.
     */
    public byte panelShift = 0;
    /**
     * Price factor in tenths for the shop total, computed as price*priceFactor/10*buyCount. For
     * example, price 35, priceFactor 8 and buyCount 3 gives 280/10 = 28, then 84. The division
     * truncates before the quantity is applied.
     */
    public byte priceFactor = 10;
    /**
     * When 1, the shop draws the battle background behind its panel; otherwise it draws over
     * whatever is already on screen.
     */
    public byte battleUnderShop = 0;
    public byte colorIndex = 0;
    public byte[][][][] skillSteps;
    public Image bgImage;
    public byte animPhase;
    public short[][] equipIconIds;
    public Image battleBgImage;
    public byte[] learnerIds;
    public byte focusIndex;
    public short[][] buttonRects;
    public short[][][] effectSeqs;
    public byte[] skillStep;
    public int expGained;
    /**
     * Per-class values shown in the left column of the stat panel, beside the current stats on the
     * right.
     */
    public int[][] baseStats;
    public String[] classNames;
    public byte numberStyle;
    public int scrollTop;
    /**
     * Index of the selected entry in the Vector being listed. It is read with elementAt, so it
     * must stay below that list's size.
     */
    public int listCursor;
    public short[][] equipBonuses;
    public int[][] itemPrices;
    public String[] helpText;
    /**
     * Up to three rewards as pairs: [0] is the item id used for the icon and the name, and [1] is
     * the itemNames row.
     */
    public byte[][] bootItems;
    /**
     * Value printed inside the gear requirement text, indexed by the type id from charTypes or by
     * an equipment id.
     */
    public byte[] requiredLevels;
    public String[] accessoryTexts;
    /**
     * Index into accessoryTexts shown in place of stat bonuses when the fourth gear slot is
     * selected.
     */
    public byte accessoryIndex;

    // Draws the screen of the current phase, then the shared overlays.
    public final void paint(Graphics graphics) {
        // Refreshed on every paint because a MIDP Graphics object is only valid inside the paint
        // call that received it. The adapted wrapper is rebuilt from it for the same reason.
        this.graphics = graphics;
        helper = new GraphicsHelper(graphics);
        // Cases that begin with drawBackground and drawUnits draw over the battle field, and cases
        // that begin with gameMap.draw draw over the gameMap scene. The remaining cases fill the
        // screen themselves.
        switch (phase) {
            // Prompt over the gameMap scene: subState 0 asks for confirmation and shows both soft
            // keys, while 1 and 2 are result messages with no keys.
            case -126:
                gameMap.draw(graphics);
                switch (subState) {
                    case 0:
                        drawDialog("\u786e\u5b9a\u8981\u56de\u590d\u5417\uff1f", 8, 70, 224, 22, 0);
                        drawLeftKey();
                        drawRightKey();
                        break;
                    case 1:
                        drawDialog("\u5168\u90e8\u4eba\u5df2\u56de\u590d", 8, 70, 224, 22, 0);
                        break;
                    case 2:
                        drawDialog("\u60a8\u7684\u94f6\u5b50\u4e0d\u591f", 8, 70, 224, 22, 0);
                        break;
                    default:
                        break;
                }
                break;
            case -121:
                {
                    // The battle field is only drawn under the shop when battleUnderShop is 1.
                    if (battleUnderShop == 1) {
                        drawBackground();
                    }
                    String[] titles = {"\u836f         \u54c1", "\u9632         \u5177", "\u6b66         \u5668",
                            "\u5962   \u4f88   \u54c1"};
                    // Fills the panel interior first so the frame tiles from drawShortFrame are
                    // layered over a solid colour.
                    graphics.setColor(9939349);
                    if (category == 2) {
                        frameGroup = 0;
                    } else if (category == 1) {
                        frameGroup = 1;
                    }
                    graphics.fillRect(28, 58, 184, 196);
                    drawShortFrame(graphics, background, frameLayout, tileLayers, 18, 120, 160);
                    drawOutlinedText(titles[category], 120, 63, 1);
                    drawItemPage(68, 87, 82, 228);
                    graphics.setColor(0);
                    SpriteDrawer.drawText(graphics, "\u5df2\u6709       \u4e2a", 76, 261, 20);
                    // Count already held for the highlighted stock entry. getEntryCount receives the
                    // category's categoryLists code and the indexTable id under cursorIndex.
                    SpriteDrawer.drawText(graphics, String.valueOf(getEntryCount(categoryLists[category], indexTable[category][cursorIndex])),
                            114, 261, 20);
                    graphics.setColor(0);
                    // Only categories 0 and 3 draw the list cursor; the gear categories show the
                    // requirement line instead.
                    if (category == 0 || category == 3) {
                        drawScrollingText(graphics);
                    }
                    // subState 1 is quantity entry, 2 an insufficient-money notice, 3 the
                    // total-price confirmation and 4 the purchase result naming the item.
                    switch (subState) {
                        case 1:
                            drawDialog("", 38, 130, 164, 26, 1);
                            graphics.setColor(0);
                            SpriteDrawer.drawText(graphics, "\u8d2d\u4e70         \u4e2a", 64, 135, 20);
                            graphics.setColor(5717530);
                            SpriteDrawer.drawText(graphics, String.valueOf(buyCount), 120, 135, 17);
                            if (buyCount > 1) {
                                drawIcon(0, 120, 130);
                            }
                            // The increase arrow hides once buyCount equals gold / unit price, the
                            // most that can be afforded. The full price is used here, not the
                            // priceFactor-adjusted one.
                            if (buyCount != gold / itemPrices[categoryIds[category]][indexTable[category][cursorIndex]]) {
                                drawIcon(1, 120, 151);
                            }
                            break;
                        case 2:
                            drawDialog("", 38, 130, 164, 26, 1);
                            graphics.setColor(0);
                            SpriteDrawer.drawText(graphics, "\u6ca1\u6709\u8db3\u591f\u7684\u91d1", 120, 135, 17);
                            drawLeftKey();
                            break;
                        case 3:
                            drawDialog("", 38, 130, 164, 52, 1);
                            graphics.setColor(0);
                            // Total uses integer math as price*priceFactor/10 and then times
                            // buyCount. For example, price 60, priceFactor 10 and buyCount 2 gives
                            // 120.
                            SpriteDrawer.drawText(graphics, "\u603b\u5171\u82b1\u8d39"
                                    + itemPrices[categoryIds[category]][indexTable[category][cursorIndex]] * priceFactor / 10 * buyCount
                                    + "\u91d1\u3002", 120, 135, 17);
                            SpriteDrawer.drawText(graphics, "\u786e\u5b9a\u8d2d\u4e70\u5417\uff1f", 120, 161, 17);
                            break;
                        case 4:
                            drawDialog("", 32, 130, 176, 26, 1);
                            graphics.setColor(0);
                            SpriteDrawer.drawText(graphics, "\u8d2d\u4e70\u4e86" + String.valueOf(buyCount) + "\u4e2a"
                                    + itemNames[categoryIds[category]][indexTable[category][cursorIndex]], 120, 135, 17);
                            break;
                        default:
                            break;
                    }
                    // Money box at the bottom of the screen. The gold digits go to x 136 with
                    // anchor 40 (Graphics.BOTTOM|RIGHT), so they line up on the right.
                    drawDialog("", 48, 294, 100, 22, 1);
                    graphics.drawImage(coinIcon, 56, 300, 20);
                    graphics.setColor(0);
                    SpriteDrawer.drawText(graphics, String.valueOf(gold), 136, 319, 40);
                    drawLeftKey();
                    drawRightKey();
                    graphics.setColor(3284998);
                    // Row 0 indexes classNames 0..3 and row 1 indexes the two-entry genders array
                    // as 0,1,0,1. frameGroup picks the row and groupIndex the column.
                    byte[][] classIndex = {{0, 1, 2, 3}, {0, 1, 0, 1}};
                    String[] genders = {"\u7537", "\u5973"};
                    // Categories other than 1 and 2 leave the case here, so the requirement and
                    // bonus line only appears for gear.
                    if (category != 1 && category != 2) {
                        break;
                    }
                    if (frameGroup == 0) {
                        SpriteDrawer.drawText(graphics, classNames[classIndex[frameGroup][groupIndex]]
                                + requiredLevels[charTypes[frameGroup][groupIndex][colIndex]]
                                + "\u7ea7\u7528." + "\u653b:", 110, 204, 17);
                    } else {
                        SpriteDrawer.drawText(graphics, genders[classIndex[frameGroup][groupIndex]]
                                + requiredLevels[charTypes[frameGroup][groupIndex][colIndex]]
                                + "\u7ea7\u7528." + "\u9632:", 110, 204, 17);
                    }
                    // Bonus figure of the selected type from column frameGroup, so frameGroup 0
                    // shows equipBonuses[..][0] and frameGroup 1 shows [..][1].
                    drawDigits(graphics, 190, 212,
                            String.valueOf(equipBonuses[charTypes[frameGroup][groupIndex][colIndex]][frameGroup]));
                    break;
                }
            // Sell list: one of two tabs with page arrows that bob by host.arrowOffset, a price
            // line, a quantity dialog and the money box.
            case -119:
                {
                    String[] tabTitles = {"\u7269    \u54c1", "\u88c5   \u5907"};
                    graphics.setColor(9939349);
                    graphics.fillRect(29, 50, 182, 202);
                    drawShortFrame(graphics, background, frameLayout, tileLayers, 1, 120, 150);
                    drawOutlinedText(tabTitles[tabIndex], 120, 53, 1);
                    drawDigits(graphics, 78, 57, String.valueOf(4));
                    drawDigits(graphics, 168, 57, String.valueOf(6));
                    // Second arrow is the same backdrop image drawn through GraphicsHelper with
                    // transform 4, placed mirrored to the first; both move apart as arrowOffset
                    // grows.
                    graphics.drawImage(backdrop, 60 - host.arrowOffset, 54, 20);
                    GraphicsHelper.drawRegionFrame(backdrop, 172 + host.arrowOffset, 54, 20, 4);
                    graphics.setColor(0);
                    drawItemList(68, 72, listRows, scrollTop, listCursor, 67, 230);
                    graphics.setColor(0);
                    SpriteDrawer.drawText(graphics, "\u8d29\u5356\u4ef7\u94b1:", 38, 233, 20);
                    // Sell price is a quarter of itemPrices for the selected entry's id, using
                    // integer division: 60 gives 15 and 3 gives 0. It is skipped for an empty
                    // list, where elementAt would throw.
                    if (itemLists[tabLists[tabIndex]].size() != 0) {
                        SpriteDrawer.drawText(graphics, String.valueOf(itemPrices[tabIndex][((int[]) itemLists[tabLists[tabIndex]]
                                .elementAt(listCursor))[0]] / 4), 134, 234, 20);
                    }
                    drawDialog("", 0, 0, 240, 26, 1);
                    // The cursor is drawn only for tabs 0 and 1 and only when the list has
                    // entries.
                    if (tabIndex != 0 && tabIndex != 1 || itemLists[tabLists[tabIndex]].size() <= 0) {
                        if (tabIndex == 2) {
                            itemLists[tabLists[tabIndex]].size();
                        }
                    } else {
                        drawScrollingText(graphics);
                    }
                    // subState 1 is quantity selection, 2 confirmation, 3 the result naming the
                    // item, and 4 a fixed refusal notice.
                    switch (subState) {
                        case 1:
                            drawDialog("\u8981\u5356" + String.valueOf(buyCount) + "\u4e2a", 38, 130, 164, 26, 0);
                            if (buyCount > 1) {
                                drawIcon(0, 120, 130);
                            }
                            // The increase arrow hides once buyCount equals the held count in
                            // entry[1], narrowed to a byte, so held counts above 127 would compare
                            // against a wrapped value.
                            if (buyCount != (byte) ((int[]) itemLists[tabLists[tabIndex]].elementAt(listCursor))[1]) {
                                drawIcon(1, 120, 151);
                            }
                            break;
                        case 2:
                            drawDialog("\u786e\u5b9a\u8981\u5356\u5417\uff1f", 38, 130, 164, 26, 0);
                            break;
                        case 3:
                            drawDialog("\u5356\u4e86" + String.valueOf(buyCount) + "\u4e2a"
                                    + itemNames[tabIndex][((int[]) itemLists[tabLists[tabIndex]].elementAt(listCursor))[0]],
                                    32, 130, 176, 26, 0);
                            break;
                        case 4:
                            drawDialog("\u9970\u54c1\u4e0d\u80fd\u5356\uff01", 38, 130, 164, 26, 0);
                            break;
                        default:
                            break;
                    }
                    drawDialog("", 48, 294, 100, 22, 1);
                    graphics.drawImage(coinIcon, 56, 298, 20);
                    graphics.setColor(0);
                    SpriteDrawer.drawText(graphics, String.valueOf(gold), 136, 315, 40);
                    drawLeftKey();
                    drawRightKey();
                    break;
                }
            // Help panel over the gameMap scene; drawHelpPanel supplies all of its content.
            case -113:
                gameMap.draw(graphics);
                drawHelpPanel();
                break;
            // Several battle phases draw only the field and units; each differs from the others
            // only in what other code does while it is active.
            case -93:
                drawBackground();
                画文信();
                break;
            case -91:
                drawBackground();
                画文信();
                break;
            // Equipment sheet for the character order[cursor]: portrait, menu column, stat blocks,
            // four gear slots with names and the selected slot's bonus.
            case -88:
                {
                    graphics.setColor(6322014);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(9939349);
                    graphics.fillRect(5, 5, 232, 316);
                    drawShortFrame(graphics, background, frameLayout, tileLayers, 0, 120, 160);
                    graphics.setColor(5397052);
                    graphics.fillRoundRect(7, 9, 123, 139, 4, 4);
                    graphics.setColor(8949364);
                    graphics.fillRoundRect(8, 10, 121, 137, 4, 4);
                    graphics.setColor(5397052);
                    graphics.fillRoundRect(9, 11, 119, 90, 4, 4);
                    // Anchor 33 is Graphics.BOTTOM|HCENTER, so the portrait's bottom centre sits
                    // at (38,66) whatever its size.
                    graphics.drawImage(gameMap.portraits[avatarIndex[order[cursor]]], 38, 66, 33);
                    // Redraws the frame only inside a 40x20 strip at x 0..40, y 124..144, then
                    // restores the full-screen clip so later drawing is not cut off.
                    graphics.setClip(0, 124, 40, 20);
                    drawShortFrame(graphics, background, frameLayout, tileLayers, 0, 120, 160);
                    graphics.setClip(0, 0, 240, 320);
                    // Menu labels are spaced 39 px apart from y 161. Only the first label uses the
                    // highlight colour, whatever the cursor.
                    for (int i = 0; i < menuItems.length; i++) {
                        if (i == 0) {
                            graphics.setColor(15000746);
                        } else {
                            graphics.setColor(3284998);
                        }
                        SpriteDrawer.drawText(graphics, menuItems[i], 11, 161 + i * 39, 20);
                    }
                    drawIcon(0, 34, 151);
                    drawIcon(1, 34, 260);
                    drawStats(order[cursor]);
                    drawDetails(order[cursor]);
                    String[] slotNames = {"\u6b66", "\u8863", "\u978b", "\u9970"};
                    graphics.setColor(3284998);
                    for (int i = 0; i < slotNames.length; i++) {
                        SpriteDrawer.drawText(graphics, slotNames[i], 92, 164 + i * 26, 20);
                    }
                    drawEquipment(order[cursor]);
                    // The expression reduces to 172 + cursorIndex*26, which is 8 px below each
                    // slot label starting at y 164. For example, cursorIndex 2 puts the frame
                    // centre at 224.
                    drawShortFrame(graphics, background, frameLayout, tileLayers, 12, 184,
                            106 + cursorIndex * 26 + 160 - 80 - 12 + 2 - 4);
                    // Each slot shows its category icon from equipIconIds. The gear name appears
                    // only when the slot is not -1, in the highlight colour for the slot under
                    // cursorIndex.
                    for (int i = 0; i < equipSlots[order[cursor]].length; i++) {
                        graphics.drawImage(categoryIcons[equipIconIds[order[cursor]][i]], 124, 162 + i * 26, 17);
                        if (equipSlots[order[cursor]][i] != -1) {
                            if (i == cursorIndex) {
                                graphics.setColor(15000746);
                            } else {
                                graphics.setColor(3284998);
                            }
                            SpriteDrawer.drawText(graphics, itemNames[1][equipSlots[order[cursor]][i]], 184, 163 + i * 26, 17);
                        }
                    }
                    // Details follow only for a filled slot. Slots 0..2 print the two stat labels,
                    // slot 0 shows bonus column 0, slots 1 and 2 show column 1, and slot 3 shows
                    // an accessoryTexts entry instead.
                    if (equipSlots[order[cursor]][cursorIndex] != -1) {
                        if (cursorIndex != 3) {
                            graphics.setColor(3284998);
                            SpriteDrawer.drawText(graphics, "\u653b:", 28, 298, 20);
                            SpriteDrawer.drawText(graphics, "\u9632:", 118, 298, 20);
                        }
                        switch (cursorIndex) {
                            case 0:
                                drawDigits(graphics, 74, 304, String.valueOf(equipBonuses[equipSlots[order[cursor]][cursorIndex]][0]));
                                break;
                            case 1:
                                drawDigits(graphics, 164, 304, String.valueOf(equipBonuses[equipSlots[order[cursor]][cursorIndex]][1]));
                                break;
                            case 2:
                                drawDigits(graphics, 164, 304, String.valueOf(equipBonuses[equipSlots[order[cursor]][cursorIndex]][1]));
                                break;
                            case 3:
                                graphics.setColor(0);
                                SpriteDrawer.drawText(graphics, accessoryTexts[accessoryIndex], 120, 298, 17);
                                break;
                            default:
                                break;
                        }
                    }
                    drawScrollingText(graphics);
                    drawLeftKey();
                    drawRightKey();
                    break;
                }
            case -87:
                drawBackground();
                画文信();
                drawDamageNumbers();
                break;
            case -85:
                drawBackground();
                画文信();
                break;
            // Skill panel: a row of five elements, the skill list, and dialogs or full-screen
            // target pickers chosen by subState. All y values are shifted up by panelShift.
            case -80:
                {
                    String[] elements = {"\u91d1", "\u6728", "\u6c34", "\u706b", "\u571f"};
                    graphics.setColor(9939349);
                    graphics.fillRect(51, 90 - panelShift, 140, 162);
                    drawShortFrame(graphics, background, frameLayout, tileLayers, 2, 120, 150 - panelShift);
                    graphics.drawImage(backdrop, 54 - host.arrowOffset, 102 - panelShift, 20);
                    GraphicsHelper.drawRegionFrame(backdrop, 178 + host.arrowOffset, 102 - panelShift, 20, 4);
                    // Elements are 24 px apart from x 62. The one equal to cursor gets dayImage
                    // behind it and the highlight colour; the rest are coloured by skillMember.
                    for (int i = 0; i < elements.length; i++) {
                        if (i == cursor) {
                            graphics.drawImage(dayImage, 64 + i * 24, 99 - panelShift, 20);
                            graphics.setColor(5717530);
                        } else {
                            // Each skillMember value 0..3 greys a fixed set of three of the five
                            // elements and leaves the other two black. Other values keep the
                            // previous colour.
                            switch (skillMember) {
                                case 0:
                                    if (i != 0 && i != 1 && i != 2) {
                                        graphics.setColor(0);
                                        break;
                                    }
                                    graphics.setColor(6710886);
                                    break;
                                case 1:
                                    if (i != 0 && i != 2 && i != 4) {
                                        graphics.setColor(0);
                                        break;
                                    }
                                    graphics.setColor(6710886);
                                    break;
                                case 2:
                                    if (i != 1 && i != 3 && i != 4) {
                                        graphics.setColor(0);
                                        break;
                                    }
                                    graphics.setColor(6710886);
                                    break;
                                case 3:
                                    if (i != 1 && i != 4 && i != 3) {
                                        graphics.setColor(0);
                                        break;
                                    }
                                    graphics.setColor(6710886);
                                    break;
                                default:
                                    break;
                            }
                        }
                        SpriteDrawer.drawText(graphics, elements[i], 62 + i * 24, 101 - panelShift, 20);
                    }
                    // drawSkillList takes the same scroll and selection fields as the item lists.
                    // Its upper and lower bounds, 126 and 220, are shifted by panelShift like the
                    // rest of the panel.
                    drawSkillList(4, 74, 132 - panelShift, listRows, scrollTop, listCursor, 126 - panelShift,
                            220 - panelShift, 1);
                    // subState 1 is the full-screen target picker, 2 and 3 are notices, 4 is a
                    // one-frame dressing-room draw, and 5 is a read-only party view.
                    switch (subState) {
                        case 1:
                            graphics.setColor(9939349);
                            graphics.fillRect(0, 0, 240, 320);
                            drawShortFrame(graphics, background, frameLayout, tileLayers, 20, 120, 160);
                            // Rows are 86 px apart from centre y 70. A single frame follows
                            // cursorIndex when skillTargetKinds marks a single target; otherwise every
                            // row is framed.
                            if (skillTargetKinds[chosenSkill] == 2) {
                                drawShortFrame(graphics, background, frameLayout, tileLayers, 7, 120, 70 + cursorIndex * 86);
                            } else {
                                for (int i = 0; i < order.length; i++) {
                                    drawShortFrame(graphics, background, frameLayout, tileLayers, 7, 120, 70 + i * 86);
                                }
                            }
                            for (int i = 0; i < order.length; i++) {
                                graphics.setColor(3284998);
                                SpriteDrawer.drawText(graphics, attributeNames[0], 102, 53 + 86 * i, 20);
                                SpriteDrawer.drawText(graphics, attributeNames[1], 102, 74 + 86 * i, 20);
                                drawStatBar(124, 67 + 86 * i, stats[order[i]][0], stats[order[i]][1], 0, 46);
                                drawStatBar(124, 85 + 86 * i, stats[order[i]][2], stats[order[i]][3], 1, 46);
                                drawDigits(graphics, 128, 55 + 86 * i,
                                        String.valueOf(stats[order[i]][0]) + "/" + String.valueOf(stats[order[i]][1]));
                                drawDigits(graphics, 128, 74 + 86 * i,
                                        String.valueOf(stats[order[i]][2]) + "/" + String.valueOf(stats[order[i]][3]));
                            }
                            graphics.setColor(0);
                            SpriteDrawer.drawText(graphics, "\u63092\uff0c8\u952e\u9009\u62e9\u76ee\u6807", 120, 268, 17);
                            SpriteDrawer.drawText(graphics, "\u63095\u952e\u786e\u5b9a", 120, 294, 17);
                            break;
                        case 2:
                            drawDialog("", 18, 130 - panelShift, 204, 26, 1);
                            graphics.setColor(0);
                            SpriteDrawer.drawText(graphics, "\u5fc3\u529b\u4e0d\u8db3\u7528\u7269\u54c1\u8865\u5145", 120,
                                    135 - panelShift, 17);
                            break;
                        case 3:
                            drawDialog("", 18, 130 - panelShift, 204, 26, 1);
                            graphics.setColor(0);
                            SpriteDrawer.drawText(graphics, "\u53ea\u80fd\u5728\u6218\u6597\u4e2d\u4f7f\u7528", 120,
                                    135 - panelShift, 17);
                            break;
                        // After drawing once, it drops back to subState 0 and restores cursor from
                        // colorIndex, so the next paint shows the skill panel again.
                        case 4:
                            drawDressingRoom();
                            subState = 0;
                            cursor = colorIndex;
                            break;
                        case 5:
                            graphics.setColor(9939349);
                            graphics.fillRect(0, 0, 240, 320);
                            drawShortFrame(graphics, background, frameLayout, tileLayers, 20, 120, 156);
                            for (int i = 0; i < order.length; i++) {
                                graphics.setColor(3284998);
                                SpriteDrawer.drawText(graphics, attributeNames[0], 102, 53 + 86 * i, 20);
                                SpriteDrawer.drawText(graphics, attributeNames[1], 102, 74 + 86 * i, 20);
                                drawStatBar(124, 67 + 86 * i, stats[order[i]][0], stats[order[i]][1], 0, 46);
                                drawStatBar(124, 85 + 86 * i, stats[order[i]][2], stats[order[i]][3], 1, 46);
                                drawDigits(graphics, 128, 55 + 86 * i,
                                        String.valueOf(stats[order[i]][0]) + "/" + String.valueOf(stats[order[i]][1]));
                                drawDigits(graphics, 128, 74 + 86 * i,
                                        String.valueOf(stats[order[i]][2]) + "/" + String.valueOf(stats[order[i]][3]));
                            }
                            graphics.setColor(0);
                            SpriteDrawer.drawText(graphics, "\u6309\u786e\u5b9a\u952e\u8fd4\u56de", 120, 294, 17);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            // Help text longer than 10 characters is split after the 9th into two lines in a
            // taller box. For example, 14 characters gives 9 and 5; exactly 10 stays on one line.
            case -79:
                {
                    int length;
                    if ((length = helpText[messageIndex].length()) > 10) {
                        drawDialog("", 0, 70, 240, 46, 1);
                        SpriteDrawer.drawText(graphics, helpText[messageIndex].substring(0, 9), 120, 73, 17);
                        SpriteDrawer.drawText(graphics, helpText[messageIndex].substring(9, length), 120, 93, 17);
                    } else {
                        drawDialog(helpText[messageIndex], 0, 70, 240, 22, 0);
                    }
                    drawRightKey();
                    break;
                }
            // Two-line notice for the acting actor: its class name, the target's class name from
            // actionTable[..][1], and the item name from row 0 at actionTable[..][5].
            case -76:
                drawBackground();
                画文信();
                drawDialog("", 0, 70, 240, 44, 1);
                SpriteDrawer.drawText(graphics, classNames[actorStates[order[turnIndex]][0]] + "\u5bf9"
                        + classNames[actorStates[actionTable[order[turnIndex]][1]][0]], 120, 73, 17);
                SpriteDrawer.drawText(graphics, "\u4f7f\u7528" + itemNames[0][actionTable[order[turnIndex]][5]], 120, 99, 17);
                break;
            // Target marker above the actor at targetIndex, 56 px above its centre, then battle
            // info. subState 1 and 8 overlay fixed notices.
            case -75:
                drawBackground();
                画文信();
                GraphicsHelper.drawRegionFrame(battleBgImage, 95 + actorStates[targetIndex][1],
                        160 + actorStates[targetIndex][2] - 56, 0, 4);
                GraphicsHelper.drawRegionFrame(battleBgImage, 95 + actorStates[targetIndex][1],
                        160 + actorStates[targetIndex][2] - 56, 0, 4);
                drawBattleInfo();
                switch (subState) {
                    case 1:
                        drawDialog("\u4e0d\u80fd\u4f7f\u7528", 48, 70, 144, 22, 0);
                        break;
                    case 8:
                        drawDialog("\u65e0\u9700\u4f7f\u7528\u6b64\u7269\u54c1", 28, 70, 184, 22, 0);
                        break;
                    default:
                        break;
                }
                break;
            // Battle effect animation. The frame comes from
            // skillAnims[actionTable[actor][4]][timer] and its placement from the target mode in
            // actionTable[actor][2].
            case -73:
                drawBackground();
                画文信();
                // Modes 0 and 2 draw on the single target actionTable[..][1]. Mode 1 draws on
                // every actor of the opposite side and mode 3 on every actor of the acting side,
                // skipping actors whose battleStats[i][0] is not above 0.
                switch (actionTable[order[turnIndex]][2]) {
                    case 0:
                    case 2:
                        drawShortFrame(graphics, bgImage, buttonRects, effectSeqs,
                                skillAnims[actionTable[order[turnIndex]][4]][timer],
                                120 + actorStates[actionTable[order[turnIndex]][1]][1],
                                160 + actorStates[actionTable[order[turnIndex]][1]][2]);
                        break;
                    case 1:
                        // An actor below partyCount counts as party, so its opposite side is
                        // indices partyCount and up. An enemy actor's opposite side is
                        // 0..partyCount-1.
                        if (order[turnIndex] < partyCount) {
                            for (int i = partyCount; i < actorStates.length; i++) {
                                if (battleStats[i][0] > 0) {
                                    drawShortFrame(graphics, bgImage, buttonRects, effectSeqs,
                                            skillAnims[actionTable[order[turnIndex]][4]][timer], 120 + actorStates[i][1],
                                            160 + actorStates[i][2]);
                                }
                            }
                            break;
                        }
                        for (int i = 0; i < partyCount; i++) {
                            if (battleStats[i][0] > 0) {
                                drawShortFrame(graphics, bgImage, buttonRects, effectSeqs,
                                        skillAnims[actionTable[order[turnIndex]][4]][timer], 120 + actorStates[i][1],
                                        160 + actorStates[i][2]);
                            }
                        }
                        break;
                    case 3:
                        // Same split as mode 1 but reversed, so the effect lands on the acting
                        // actor's own side.
                        if (order[turnIndex] < partyCount) {
                            for (int i = 0; i < partyCount; i++) {
                                if (battleStats[i][0] > 0) {
                                    drawShortFrame(graphics, bgImage, buttonRects, effectSeqs,
                                            skillAnims[actionTable[order[turnIndex]][4]][timer], 120 + actorStates[i][1],
                                            160 + actorStates[i][2]);
                                }
                            }
                            break;
                        }
                        for (int i = partyCount; i < actorStates.length; i++) {
                            if (battleStats[i][0] > 0) {
                                drawShortFrame(graphics, bgImage, buttonRects, effectSeqs,
                                        skillAnims[actionTable[order[turnIndex]][4]][timer], 120 + actorStates[i][1],
                                        160 + actorStates[i][2]);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Marker 46 px above the enemyTarget actor, followed by battle info and status icons.
            // The top-right icon depends on that actor's statusCodes code.
            case -72:
                drawBackground();
                画文信();
                drawImage(battleBgImage, 120 + actorStates[enemyTarget][1], 160 + actorStates[enemyTarget][2] - 46, 0);
                drawBattleInfo();
                画角标();
                // Codes are tested in the order 3, 10, 2, 1, and each break leaves the case, so at
                // most one icon is drawn. Any other code draws none.
                if (statusCodes[enemyTarget] == 3) {
                    graphics.drawImage(effectImages[4], 154, 5, 20);
                    break;
                }
                if (statusCodes[enemyTarget] == 10) {
                    graphics.drawImage(effectImages[2], 154, 5, 20);
                    break;
                }
                if (statusCodes[enemyTarget] == 2) {
                    graphics.drawImage(effectImages[3], 154, 5, 20);
                    break;
                }
                if (statusCodes[enemyTarget] == 1) {
                    graphics.drawImage(effectImages[1], 154, 5, 20);
                }
                break;
            // Five-way command pad around (120,110), 30 px between arms. A cursor of 6..10
            // highlights centre, left, right, top or bottom in that order.
            case -70:
                {
                    drawBackground();
                    画文信();
                    drawBattleInfo();
                    int baseX = 0;
                    int baseY = 0;
                    int offsetX = 0;
                    int offsetY = 0;
                    int step = 0;
                    // The highlighted element uses the alternate image, five entries further on
                    int centerShift;
                    if (cursor == 6) {
                        centerShift = 5;
                    } else {
                        centerShift = 0;
                    }
                    int leftShift;
                    if (cursor == 7) {
                        leftShift = 5;
                    } else {
                        leftShift = 0;
                    }
                    int rightShift;
                    if (cursor == 8) {
                        rightShift = 5;
                    } else {
                        rightShift = 0;
                    }
                    int topShift;
                    if (cursor == 9) {
                        topShift = 5;
                    } else {
                        topShift = 0;
                    }
                    int bottomShift;
                    if (cursor == 10) {
                        bottomShift = 5;
                    } else {
                        bottomShift = 0;
                    }
                    // Backing tiles go down first at the five positions. The icons are then drawn
                    // 4 px lower on top, using indices 0..4 or 5..9 when highlighted.
                    graphics.drawImage(animFrames[10], 120, 110, 17);
                    graphics.drawImage(animFrames[10], 120, 80, 17);
                    graphics.drawImage(animFrames[10], 120, 140, 17);
                    graphics.drawImage(animFrames[10], 90, 110, 17);
                    graphics.drawImage(animFrames[10], 150, 110, 17);
                    graphics.drawImage(animFrames[0 + centerShift], 120, 114, 17);
                    graphics.drawImage(animFrames[3 + topShift], 120, 84, 17);
                    graphics.drawImage(animFrames[4 + bottomShift], 120, 144, 17);
                    graphics.drawImage(animFrames[1 + leftShift], 90, 114, 17);
                    graphics.drawImage(animFrames[2 + rightShift], 150, 114, 17);
                    // A notice is shown when the current actor's statusCodes code is 2. The
                    // subState 1 notice is drawn afterwards at the same y, so it covers the first
                    // if both apply.
                    if (statusCodes[commandActor] == 2) {
                        drawDialog("\u6df7\u4e71\u72b6\u6001", 48, 70, 144, 22, 0);
                    }
                    if (subState == 1) {
                        drawDialog("\u7531\u4e8e\u88c5\u5907\u9c7c\u9aa8\u9879\u94fe,\u4e0d\u80fd\u7528\u6cd5\u672f", 0, 70,
                                240, 22, 0);
                    }
                    break;
                }
            case -69:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (this.creditsRolling == 0) {
                    break;
                }
                for (int i = 0; i < dialogTexts.length; i++) {
                    drawOutlinedText(6710886, 16777215, dialogTexts[i], 120, 0 + i * 16 + host.tick, 17);
                }
                // The continue prompt appears only when scrollY is exactly -230, so a scroll that
                // steps past that value never shows it.
                if (host.tick == -230) {
                    SpriteDrawer.drawText(graphics, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 86, 190, 17);
                }
                break;
            case -60:
                drawBackground();
                画文信();
                break;
            // Floating numbers over each actor whose statusCodes is 1. They start 42 px above the
            // actor's centre and rise one pixel per timer step; numberStyle is cleared to 0 first and
            // passed as the style.
            case -51:
                drawBackground();
                画文信();
                for (int i = 0; i < actorStates.length; i++) {
                    if (statusCodes[i] == 1) {
                        numberStyle = 0;
                        drawNumber(graphics, 120 + actorStates[i][1], 160 + actorStates[i][2] - 42 - timer,
                                String.valueOf(statusDamage[i]), numberStyle);
                    }
                }
                break;
            case -50:
                drawBackground();
                画文信();
                break;
            // Wipe built from 12 px bands split into two 6 px strips. The top strip grows from the
            // left edge and the bottom strip from the right, each by 25 px per timer step and 8 px
            // extra per band.
            case -30:
                {
                    int start = 0;
                    graphics.setColor(0);
                    int y = 0;
                    int stripe = 0;
                    while (y < 320) {
                        // The strip starts at x -240, so its right edge is at timer*25 + stripe*8
                        // - 240. For example, at timer 4 in band 0 it ends at -140, off screen,
                        // and at timer 10 it reaches 10.
                        graphics.fillRect(-240, y, timer * 25 + stripe * 8, 6);
                        graphics.fillRect(240 + stripe * 8 - timer * 25, y + 6, 240, 6);
                        y += 12;
                        stripe++;
                    }
                    break;
                }
            // Equipment chooser for list 2. The details and requirement dialog are skipped when
            // the selected entry's id is 100.
            case -26:
                graphics.setColor(9939349);
                graphics.fillRect(41, 86, 156, 148);
                drawShortFrame(graphics, background, frameLayout, tileLayers, 22, 120, 160);
                drawOutlinedText("\u88c5         \u5907", 120, 91, 1);
                drawItemList(90, 113, scrollTop, listCursor, listRows, (byte) 0);
                // elementAt(listCursor) runs before the size test on the next line, so this case
                // relies on list 2 holding at least listCursor+1 entries.
                if (((int[]) itemLists[2].elementAt(listCursor))[0] != 100) {
                    if (itemLists[2].size() != 0) {
                        if (cursorIndex != 3) {
                            graphics.setColor(3284998);
                            SpriteDrawer.drawText(graphics, "\u653b:", 62, 216, 20);
                            SpriteDrawer.drawText(graphics, "\u9632:", 120, 216, 20);
                        }
                        switch (cursorIndex) {
                            case 0:
                                drawDigits(graphics, 94, 222,
                                        String.valueOf(equipBonuses[((int[]) itemLists[2].elementAt(listCursor))[0]][0]));
                                break;
                            case 1:
                                drawDigits(graphics, 156, 222,
                                        String.valueOf(equipBonuses[((int[]) itemLists[2].elementAt(listCursor))[0]][1]));
                                break;
                            case 2:
                                drawDigits(graphics, 156, 222,
                                        String.valueOf(equipBonuses[((int[]) itemLists[2].elementAt(listCursor))[0]][1]));
                                break;
                            case 3:
                                // Marquee: the element text starts at x 126 and moves one pixel
                                // left per timer step, clipped to the 136x20 box at (52,216). The
                                // full clip is restored afterwards.
                                graphics.setClip(52, 216, 136, 20);
                                graphics.setColor(0);
                                SpriteDrawer.drawText(graphics, accessoryTexts[accessoryIndex], 126 - timer, 216, 20);
                                graphics.setClip(0, 0, 240, 320);
                                break;
                            default:
                                break;
                        }
                    }
                    // subState 1 shows the requirement from requiredLevels for the selected entry's id.
                    // The id is narrowed to a byte first, so ids above 127 would index with a
                    // negative value.
                    if (subState == 1) {
                        drawDialog("", 48, 130, 144, 26, 1);
                        graphics.setColor(0);
                        SpriteDrawer.drawText(graphics, "\u8981"
                                + requiredLevels[(byte) ((int[]) itemLists[2].elementAt(listCursor))[0]]
                                + "\u7ea7\u624d\u80fd\u88c5\u5907", 120, 135, 17);
                    }
                }
                drawLeftKey();
                drawRightKey();
                break;
            // Skill-gain panel for learnerIds[cursor], over the battle field only when focusIndex
            // is 1.
            case -23:
                if (focusIndex == 1) {
                    drawBackground();
                    画文信();
                }
                graphics.setColor(9939349);
                graphics.fillRect(50, 64, 140, 172);
                drawShortFrame(graphics, background, frameLayout, tileLayers, 3, 120, 150);
                graphics.setColor(0);
                SpriteDrawer.drawText(graphics, classNames[learnerIds[cursor]] + "\u6280\u80fd", 120, 66, 17);
                // Lines come from skillSteps[learner][skillStep[learner] - 2], so skillStep for that
                // learner must be at least 2. Each entry is {skillId, flag}, and flag 1 selects
                // the first wording while any other value selects the second.
                for (int i = 0; i < skillSteps[learnerIds[cursor]][skillStep[learnerIds[cursor]] - 2].length; i++) {
                    if (skillSteps[learnerIds[cursor]][skillStep[learnerIds[cursor]] - 2][i][1] == 1) {
                        SpriteDrawer.drawText(graphics, "\u5b66\u4f1a"
                                + skillNames[skillSteps[learnerIds[cursor]][skillStep[learnerIds[cursor]] - 2][i][0]], 120,
                                90 + i * 20, 17);
                    } else {
                        SpriteDrawer.drawText(graphics, skillNames[skillSteps[learnerIds[cursor]][skillStep[learnerIds[cursor]] - 2][i][0]]
                                + "\u5347\u7ea7\u4e86", 120, 90 + i * 20, 17);
                    }
                }
                drawLeftKey();
                break;
            // Battle notices chosen by activeSlot. Slot 2 includes the acting actor's class name,
            // and slot 1 or values above 4 draw nothing extra.
            case -22:
                drawBackground();
                画文信();
                switch (activeSlot) {
                    case 0:
                        drawDialog("\u5fc3\u529b\u4e0d\u8db3\u7528\u7269\u54c1\u8865\u5145", 8, 70, 224, 22, 0);
                        break;
                    case 2:
                        drawDialog(classNames[actorStates[order[turnIndex]][0]] + "\u5c1d\u8bd5\u9003\u8dd1", 28, 70, 184,
                                22, 0);
                        break;
                    case 3:
                        drawDialog("\u9003\u8dd1\u5931\u8d25", 48, 70, 144, 22, 0);
                        break;
                    case 4:
                        drawDialog("\u9003\u8dd1\u6210\u529f", 48, 70, 144, 22, 0);
                        break;
                    default:
                        break;
                }
                break;
            // Small pop-up menu: rows 20 px apart from y 126, each on a rounded 40x16 plate. The
            // row at cursorIndex gets the lighter plate and the highlight text colour.
            case -19:
                graphics.setColor(9939349);
                graphics.fillRect(88, 116, 62, 76);
                drawShortFrame(graphics, background, frameLayout, tileLayers, 5, 120, 200);
                for (int i = 0; i < menuItems.length; i++) {
                    if (i == cursorIndex) {
                        graphics.setColor(12111030);
                    } else {
                        graphics.setColor(7898999);
                    }
                    graphics.fillRoundRect(100, 126 + 20 * i, 40, 16, 4, 4);
                    if (i == cursorIndex) {
                        graphics.setColor(5717530);
                    } else {
                        graphics.setColor(3284998);
                    }
                    SpriteDrawer.drawText(graphics, menuItems[i], 120, 126 + 20 * i, 17);
                }
                drawLeftKey();
                drawRightKey();
                break;
            // Reward box with one to three centred lines, each made of a two-character prefix, an
            // item icon and the item name.
            case -16:
                drawBackground();
                画文信();
                if (rewardCount == 1) {
                    // Line width is charWidth times (2 prefix characters plus the name length),
                    // plus 20 px for the icon. For example, charWidth 12 and a 3-character name
                    // gives 80, so x = 80, the icon at 104 and the name at 124.
                    int width1 = host.charWidth * (2 + itemNames[bootItems[0][1]][bootItems[0][0]].length()) + 20;
                    drawDialog("", 18, 70, 224, 26, 1);
                    SpriteDrawer.drawText(graphics, "\u83b7\u5f97", (240 - width1) / 2, 75, 20);
                    graphics.drawImage(itemIcons[bootItems[0][0]], (240 - width1) / 2 + host.charWidth * 2, 73, 20);
                    SpriteDrawer.drawText(graphics, itemNames[bootItems[0][1]][bootItems[0][0]],
                            (240 - width1) / 2 + host.charWidth * 2 + 20, 75, 20);
                    break;
                }
                if (rewardCount == 2) {
                    int width1 = host.charWidth * (2 + itemNames[bootItems[0][1]][bootItems[0][0]].length()) + 20;
                    int width2 = host.charWidth * (2 + itemNames[bootItems[1][1]][bootItems[1][0]].length()) + 20;
                    drawDialog("", 18, 70, 224, 46, 1);
                    SpriteDrawer.drawText(graphics, "\u83b7\u5f97", (240 - width1) / 2, 75, 20);
                    SpriteDrawer.drawText(graphics, "\u83b7\u5f97", (240 - width2) / 2, 95, 20);
                    graphics.drawImage(itemIcons[bootItems[0][0]], (240 - width1) / 2 + host.charWidth * 2, 73, 20);
                    graphics.drawImage(itemIcons[bootItems[1][0]], (240 - width2) / 2 + host.charWidth * 2, 93, 20);
                    SpriteDrawer.drawText(graphics, itemNames[bootItems[0][1]][bootItems[0][0]],
                            (240 - width1) / 2 + host.charWidth * 2 + 20, 75, 20);
                    SpriteDrawer.drawText(graphics, itemNames[bootItems[1][1]][bootItems[1][0]],
                            (240 - width2) / 2 + host.charWidth * 2 + 20, 95, 20);
                    break;
                }
                // The third line sits 22 px lower rather than 20. In the three-line layout the
                // second name is also drawn at y 94 instead of 95.
                if (rewardCount == 3) {
                    int width1 = host.charWidth * (2 + itemNames[bootItems[0][1]][bootItems[0][0]].length()) + 20;
                    int width2 = host.charWidth * (2 + itemNames[bootItems[1][1]][bootItems[1][0]].length()) + 20;
                    int width3 = host.charWidth * (2 + itemNames[bootItems[2][1]][bootItems[2][0]].length()) + 20;
                    drawDialog("", 18, 70, 224, 66, 1);
                    SpriteDrawer.drawText(graphics, "\u83b7\u5f97", (240 - width1) / 2, 75, 20);
                    SpriteDrawer.drawText(graphics, "\u83b7\u5f97", (240 - width2) / 2, 95, 20);
                    SpriteDrawer.drawText(graphics, "\u83b7\u5f97", (240 - width3) / 2, 117, 20);
                    graphics.drawImage(itemIcons[bootItems[0][0]], (240 - width1) / 2 + host.charWidth * 2, 73, 20);
                    graphics.drawImage(itemIcons[bootItems[1][0]], (240 - width2) / 2 + host.charWidth * 2, 93, 20);
                    graphics.drawImage(itemIcons[bootItems[2][0]], (240 - width3) / 2 + host.charWidth * 2, 113, 20);
                    SpriteDrawer.drawText(graphics, itemNames[bootItems[0][1]][bootItems[0][0]],
                            (240 - width1) / 2 + host.charWidth * 2 + 20, 75, 20);
                    SpriteDrawer.drawText(graphics, itemNames[bootItems[1][1]][bootItems[1][0]],
                            (240 - width2) / 2 + host.charWidth * 2 + 20, 94, 20);
                    SpriteDrawer.drawText(graphics, itemNames[bootItems[2][1]][bootItems[2][0]],
                            (240 - width3) / 2 + host.charWidth * 2 + 20, 115, 20);
                }
                break;
            // Translucent fill repeated for the first four paints, counted with timer, so the tint
            // builds up on top of the previous frame and then stops.
            case -11:
                if (timer < 4) {
                    GraphicsHelper.setColor(1345532723);
                    graphics.fillRect(0, 0, 240, 320);
                    timer++;
                }
                break;
            // Draws only the gameMap scene and counts paints in timer, which other code can use to
            // time this phase.
            case -10:
                gameMap.draw(graphics);
                timer++;
                break;
            // Bag screen over the gameMap scene. The list comes from itemLists[categoryLists[category]],
            // and the dialogs and target pickers are chosen by subState, with every y shifted up
            // by panelShift.
            case 25:
                {
                    String[] titles = {"\u7269         \u54c1", "\u6750         \u6599"};
                    graphics.setColor(9939349);
                    graphics.fillRect(29, 50 - panelShift, 182, 202);
                    drawShortFrame(graphics, background, frameLayout, tileLayers, 1, 120, 150 - panelShift);
                    drawOutlinedText(titles[category], 120, 53 - panelShift, 1);
                    // Page arrows and the two digit labels appear only outside battle and only for
                    // list codes 0 and 6.
                    if (bagInBattle == 0 && (categoryLists[category] == 0 || categoryLists[category] == 6)) {
                        drawDigits(graphics, 78, 57 - panelShift, String.valueOf(4));
                        drawDigits(graphics, 168, 57 - panelShift, String.valueOf(6));
                        graphics.drawImage(backdrop, 60 - host.arrowOffset, 54 - panelShift, 20);
                        GraphicsHelper.drawRegionFrame(backdrop, 172 + host.arrowOffset, 54 - panelShift, 20, 4);
                    }
                    graphics.setColor(0);
                    drawItemListByTab(68, 72 - panelShift, listRows, scrollTop, listCursor, 67 - panelShift, 230 - panelShift);
                    if (itemLists[categoryLists[category]].size() > 0) {
                        drawScrollingText(graphics);
                    }
                    String selectHint = "\u63092\uff0c8\u952e\u9009\u62e9\u76ee\u6807";
                    String confirmHint = "\u63095\u952e\u786e\u5b9a";
                    switch (subState) {
                        case 1:
                            graphics.setColor(9939349);
                            graphics.fillRect(0, 0, 240, 320);
                            drawShortFrame(graphics, background, frameLayout, tileLayers, 20, 120, 160);
                            // When chosenItem is 10, every party row is framed and the target-select
                            // hint is left out, treating that item as affecting the whole party.
                            // Otherwise one row follows cursorIndex.
                            if (chosenItem != 10) {
                                drawShortFrame(graphics, background, frameLayout, tileLayers, 7, 120, 70 + cursorIndex * 86);
                            } else {
                                for (int i = 0; i < order.length; i++) {
                                    drawShortFrame(graphics, background, frameLayout, tileLayers, 7, 120, 70 + i * 86);
                                }
                            }
                            for (int i = 0; i < order.length; i++) {
                                graphics.drawImage(gameMap.portraits[avatarIndex[order[i]]], 58, 92 + i * 86, 33);
                                if (i == cursorIndex) {
                                    drawShortFrame(graphics, background, frameLayout, tileLayers, 7, 120, 70 + i * 86);
                                }
                                graphics.setColor(3284998);
                                SpriteDrawer.drawText(graphics, attributeNames[0], 102, 53 + 86 * i, 20);
                                SpriteDrawer.drawText(graphics, attributeNames[1], 102, 74 + 86 * i, 20);
                                drawStatBar(124, 67 + 86 * i, stats[order[i]][0], stats[order[i]][1], 0, 46);
                                drawStatBar(124, 85 + 86 * i, stats[order[i]][2], stats[order[i]][3], 1, 46);
                                drawDigits(graphics, 128, 55 + 86 * i,
                                        String.valueOf(stats[order[i]][0]) + "/" + String.valueOf(stats[order[i]][1]));
                                drawDigits(graphics, 128, 74 + 86 * i,
                                        String.valueOf(stats[order[i]][2]) + "/" + String.valueOf(stats[order[i]][3]));
                            }
                            graphics.setColor(0);
                            if (chosenItem != 10) {
                                SpriteDrawer.drawText(graphics, selectHint, 120, 268, 17);
                            }
                            SpriteDrawer.drawText(graphics, confirmHint, 120, 294, 17);
                            break;
                        case 2:
                            drawDialog("\u53ea\u80fd\u5728\u6218\u6597\u4e2d\u4f7f\u7528", 34, 130 - panelShift, 172, 26, 0);
                            break;
                        case 3:
                            drawDialog("\u6b64\u7269\u54c1\u4e0d\u80fd\u4f7f\u7528", 34, 130 - panelShift, 172, 26, 0);
                            break;
                        // Draws the dressing room once and returns to the list on the next paint
                        // by clearing subState here.
                        case 4:
                            drawDressingRoom();
                            subState = 0;
                            break;
                        case 5:
                            graphics.setColor(9939349);
                            graphics.fillRect(0, 0, 240, 320);
                            drawShortFrame(graphics, background, frameLayout, tileLayers, 20, 120, 160);
                            for (int i = 0; i < order.length; i++) {
                                graphics.drawImage(gameMap.portraits[avatarIndex[order[i]]], 58, 92 + i * 86, 33);
                                if (i == cursorIndex) {
                                    drawShortFrame(graphics, background, frameLayout, tileLayers, 7, 120, 70 + i * 86);
                                }
                                graphics.setColor(3284998);
                                SpriteDrawer.drawText(graphics, attributeNames[0], 102, 53 + 86 * i, 20);
                                SpriteDrawer.drawText(graphics, attributeNames[1], 102, 74 + 86 * i, 20);
                                drawStatBar(124, 67 + 86 * i, stats[order[i]][0], stats[order[i]][1], 0, 46);
                                drawStatBar(124, 85 + 86 * i, stats[order[i]][2], stats[order[i]][3], 1, 46);
                                drawDigits(graphics, 128, 55 + 86 * i,
                                        String.valueOf(stats[order[i]][0]) + "/" + String.valueOf(stats[order[i]][1]));
                                drawDigits(graphics, 128, 74 + 86 * i,
                                        String.valueOf(stats[order[i]][2]) + "/" + String.valueOf(stats[order[i]][3]));
                            }
                            graphics.setColor(0);
                            SpriteDrawer.drawText(graphics, "\u6309\u786e\u5b9a\u952e\u8fd4\u56de", 120, 294, 17);
                            break;
                        // chosenItem doubles as the item id for these notices, which print names from
                        // itemNames row 0.
                        case 6:
                            drawDialog("\u4f7f\u7528\u4e86" + itemNames[0][chosenItem], 34, 130 - panelShift, 172, 26, 0);
                            break;
                        case 7:
                            drawDialog("\u5df2\u6709" + itemNames[0][chosenItem] + "\u6548\u679c", 34, 130 - panelShift, 172,
                                    26, 0);
                            break;
                        // Same picker as subState 1 with an extra notice box on top, drawn last so
                        // it covers the rows beneath it.
                        case 8:
                            graphics.setColor(9939349);
                            graphics.fillRect(0, 0, 240, 320);
                            drawShortFrame(graphics, background, frameLayout, tileLayers, 20, 120, 160);
                            if (chosenItem != 10) {
                                drawShortFrame(graphics, background, frameLayout, tileLayers, 7, 120, 70 + cursorIndex * 86);
                            } else {
                                for (int i = 0; i < order.length; i++) {
                                    drawShortFrame(graphics, background, frameLayout, tileLayers, 7, 120, 70 + i * 86);
                                }
                            }
                            for (int i = 0; i < order.length; i++) {
                                graphics.drawImage(gameMap.portraits[avatarIndex[order[i]]], 58, 92 + i * 86, 33);
                                if (i == cursorIndex) {
                                    drawShortFrame(graphics, background, frameLayout, tileLayers, 7, 120, 70 + i * 86);
                                }
                                graphics.setColor(3284998);
                                SpriteDrawer.drawText(graphics, attributeNames[0], 102, 53 + 86 * i, 20);
                                SpriteDrawer.drawText(graphics, attributeNames[1], 102, 74 + 86 * i, 20);
                                drawStatBar(124, 67 + 86 * i, stats[order[i]][0], stats[order[i]][1], 0, 46);
                                drawStatBar(124, 85 + 86 * i, stats[order[i]][2], stats[order[i]][3], 1, 46);
                                drawDigits(graphics, 128, 55 + 86 * i,
                                        String.valueOf(stats[order[i]][0]) + "/" + String.valueOf(stats[order[i]][1]));
                                drawDigits(graphics, 128, 74 + 86 * i,
                                        String.valueOf(stats[order[i]][2]) + "/" + String.valueOf(stats[order[i]][3]));
                            }
                            graphics.setColor(0);
                            if (chosenItem != 10) {
                                SpriteDrawer.drawText(graphics, selectHint, 120, 268, 17);
                            }
                            SpriteDrawer.drawText(graphics, confirmHint, 120, 294, 17);
                            drawDialog("\u65e0\u9700\u4f7f\u7528\u6b64\u7269\u54c1", 34, 130 - panelShift, 172, 26, 0);
                            break;
                        default:
                            break;
                    }
                    drawLeftKey();
                    drawRightKey();
                    break;
                }
            // Battle field with a fixed result box.
            case 40:
                drawBackground();
                画文信();
                drawDialog("\u6218\u6597\u5931\u8d25", 48, 70, 144, 22, 0);
                break;
            case 41:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawMenu(120, 74, 30);
                break;
            // Stat panel over the battle field for the actor order[timer], using that actor's
            // class id from actorStates to read stats and preLevelStats.
            case 45:
            case 65:
                {
                    drawBackground();
                    画文信();
                    graphics.setColor(9939349);
                    graphics.fillRect(45, 82, 150, 166);
                    drawShortFrame(graphics, background, frameLayout, tileLayers, 26, 115, 200);
                    graphics.setColor(0);
                    // Heading built from the class name and stats[..][8].
                    SpriteDrawer.drawText(graphics, classNames[actorStates[order[timer]][0]] + "\u5347\u5230"
                            + String.valueOf(stats[actorStates[order[timer]][0]][8]) + "\u7ea7", 120, 94, 17);
                    String dashes = "----";
                    graphics.setColor(3284998);
                    for (int i = 0; i < 5; i++) {
                        // Five attribute labels use anchor 36 (Graphics.BOTTOM|LEFT), and a dash
                        // filler is centred on each row between the two columns.
                        SpriteDrawer.drawText(graphics, attributeNames[i], 52, 152 + 22 * i, 36);
                        SpriteDrawer.drawText(graphics, dashes, 120, 132 + 22 * i, 17);
                    }
                    // Left column: preLevelStats 0..4, one row each, 22 or 23 px apart.
                    drawDigits(graphics, 88, 138, String.valueOf(preLevelStats[actorStates[order[timer]][0]][0]));
                    drawDigits(graphics, 88, 160, String.valueOf(preLevelStats[actorStates[order[timer]][0]][1]));
                    drawDigits(graphics, 88, 183, String.valueOf(preLevelStats[actorStates[order[timer]][0]][2]));
                    drawDigits(graphics, 88, 204, String.valueOf(preLevelStats[actorStates[order[timer]][0]][3]));
                    drawDigits(graphics, 88, 226, String.valueOf(preLevelStats[actorStates[order[timer]][0]][4]));
                    // Right column: stats entries 1, 3, 4, 5 and 12, each drawn with style 3.
                    drawNumber(graphics, 145, 137, String.valueOf(stats[actorStates[order[timer]][0]][1]), 3);
                    drawNumber(graphics, 145, 159, String.valueOf(stats[actorStates[order[timer]][0]][3]), 3);
                    drawNumber(graphics, 145, 181, String.valueOf(stats[actorStates[order[timer]][0]][4]), 3);
                    drawNumber(graphics, 145, 203, String.valueOf(stats[actorStates[order[timer]][0]][5]), 3);
                    drawNumber(graphics, 145, 225, String.valueOf(stats[actorStates[order[timer]][0]][12]), 3);
                    break;
                }
            // activeSlot 0 shows a result line. activeSlot 1 shows experience and money, with
            // dashes in place of experience when expGained is not above 0.
            case 50:
                drawBackground();
                画文信();
                switch (activeSlot) {
                    case 0:
                        drawDialog("\u6218\u6597\u80dc\u5229", 48, 70, 144, 22, 0);
                        break;
                    case 1:
                        drawDialog("", 28, 70, 184, 40, 1);
                        if (expGained > 0) {
                            SpriteDrawer.drawText(graphics, "\u83b7\u5f97\u7ecf\u9a8c    " + expGained, 120, 73, 17);
                        } else {
                            SpriteDrawer.drawText(graphics, "\u83b7\u5f97\u7ecf\u9a8c    ----", 120, 73, 17);
                        }
                        SpriteDrawer.drawText(graphics, "\u83b7\u5f97\u91d1\u94b1    " + goldGained, 120, 91, 17);
                        break;
                    default:
                        break;
                }
                break;
            case 51:
                drawBackground();
                画文信();
                break;
            // Same stat panel as phases 45 and 65 but over the gameMap scene, taking the class id
            // from gameMap.partyIds[timer] instead of actorStates.
            case 55:
                {
                    gameMap.draw(graphics);
                    graphics.setColor(9939349);
                    gameMap.draw(graphics);
                    graphics.setColor(9939349);
                    graphics.fillRect(45, 82, 150, 166);
                    drawShortFrame(graphics, background, frameLayout, tileLayers, 26, 115, 200);
                    graphics.setColor(0);
                    int line = 0;
                    SpriteDrawer.drawText(graphics, classNames[gameMap.partyIds[timer]] + "\u5347\u5230"
                            + String.valueOf(stats[gameMap.partyIds[timer]][8]) + "\u7ea7", 120, 94, 17);
                    graphics.setColor(3284998);
                    String dashes = "----";
                    for (int i = 0; i < 5; i++) {
                        SpriteDrawer.drawText(graphics, attributeNames[i], 52, 152 + 22 * i, 36);
                        SpriteDrawer.drawText(graphics, dashes, 120, 132 + 22 * i, 17);
                    }
                    drawDigits(graphics, 88, 138, String.valueOf(preLevelStats[gameMap.partyIds[timer]][0]));
                    drawDigits(graphics, 88, 160, String.valueOf(preLevelStats[gameMap.partyIds[timer]][1]));
                    drawDigits(graphics, 88, 183, String.valueOf(preLevelStats[gameMap.partyIds[timer]][2]));
                    drawDigits(graphics, 88, 204, String.valueOf(preLevelStats[gameMap.partyIds[timer]][3]));
                    drawDigits(graphics, 88, 226, String.valueOf(preLevelStats[gameMap.partyIds[timer]][4]));
                    drawNumber(graphics, 145, 137, String.valueOf(stats[gameMap.partyIds[timer]][1]), 3);
                    drawNumber(graphics, 145, 159, String.valueOf(stats[gameMap.partyIds[timer]][3]), 3);
                    drawNumber(graphics, 145, 181, String.valueOf(stats[gameMap.partyIds[timer]][4]), 3);
                    drawNumber(graphics, 145, 203, String.valueOf(stats[gameMap.partyIds[timer]][5]), 3);
                    drawNumber(graphics, 145, 225, String.valueOf(stats[gameMap.partyIds[timer]][12]), 3);
                    break;
                }
            // Pause screen. The pending-message overlay below is suppressed for this phase.
            case 98:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawDialog("\u6e38\u620f\u6682\u505c\uff0c\u63090\u952e\u8fd4\u56de", 0, 70, 240, 22, 0);
                break;
            // subState 0 asks for confirmation with both soft keys. subState 1 shows a wait notice
            // and forces timer to 1 on every paint while it is shown.
            case 100:
                if (subState == 0) {
                    drawDialog("\u786e\u5b9a\u8981\u5b58\u50a8\u8bb0\u5f55\u5417\uff1f", 28, 70, 184, 22, 0);
                    drawLeftKey();
                    drawRightKey();
                    break;
                }
                if (subState == 1) {
                    timer = 1;
                    drawDialog("\u5b58\u50a8\u8bb0\u5f55\uff0c\u8bf7\u7a0d\u5019", 28, 70, 184, 22, 0);
                }
                break;
            // Pop-up menu from drawMenuPopup. subState 3 adds a confirmation line on top, and both
            // soft keys are always drawn.
            case 110:
                drawMenuPopup();
                if (subState == 3) {
                    drawDialog("\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355\u5417?", 4, 70, 232, 22, 0);
                }
                drawLeftKey();
                drawRightKey();
                break;
            case 111:
                drawDressingRoom();
                break;
            case 127:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // Anchor 17 is Graphics.TOP|HCENTER, so the top edge at 160 minus half the height
                // centres the logo vertically. For example, a height of 100 puts it at y 110.
                graphics.drawImage(host.logoImage, 120, 160 - host.logoImage.getHeight() / 2, 17);
                break;
            default:
                break;
        }
        // Overlays run for every phase unless gameMap is null or its state is -77. The pending
        // message needs messageShown to be non-zero and is skipped on the pause screen, and the HUD is
        // drawn last so it stays on top.
        if (null != gameMap && gameMap.state != -77) {
            if (messageShown != 0 && phase != 98) {
                drawMessageIfAny();
            }
            drawHint();
        }
    }

    /*
     * Runs a menu and battle screen as a state machine: the byte fields phase and subState choose what
     * handleSelection does with the pending keyCode. The open methods set phase, the cursor, the
     * scroll window and the help text before a list is shown. Item lists are Vectors of int arrays
     * whose element 0 is an item id, which indexes itemUseKinds and helpTexts. categoryLists maps a category
     * to one of the lists. Each key branch clears GameCanvas.keyDown, so one press is acted on once.
     */

	public int keyCode;
	public String caption;
	/**
	 * Item type indexed by item id; handleSelection branches on it. Outside battle, 0 or 2 opens
	 * target choice (subState 1), 1 sets subState 2, 3 sets subState 3, and 4 applies the item at
	 * once through applyItemEffect.
	 */
	public byte[] itemUseKinds = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 4, 4, 3, 3, 3, 3, 3, 3 };
	public short timer = 0;
	public byte[] tabLists = { 0, 1 };
	public byte scrollOffset;

	public Image[] battleImages;
	public Image[] actorSprites = null;
	public short[] spriteIds;
	

	public byte menuChoice = -1;

	public byte count2 = 0;


	public byte aimingItem = 0;

	public final void tick() {
		host.refresh();
	}

	public final void loadMonsterImages() {

		// Clearing the old array first lets its images be collected before the new array is
		// allocated.
		actorSprites = null;
		actorSprites = new Image[actorStates.length];
		for (int i = 0; i < actorStates.length; i++)
			actorSprites[i] = GameCanvas.loadImage("/mon/" + spriteIds[actorStates[i][0]] + ".png");
	}

	private void openCategoryMenu() {
		host.tick = 0;
		count2 = 0;
		phase = -121;
		// The row limit is 12 when drawFlagC is 1 and 10 otherwise; help text starts only for
		// categories 0 and 3.
		if (drawFlagC == 1) {
			priceFactor = 12;
		} else {
			priceFactor = 10;
		}
		cursorIndex = 0;
		scrollOffset = 0;
		subState = 0;
		visibleRows = 5;
		if (category == 0 || category == 3) {
			initScrollingText(helpTexts[indexTable[category][cursorIndex]], 38, 234, 164, 80);
		}
	}

	private void openItemMenu() {
		host.tick = 0;
		phase = -119;
		cursorIndex = 0;
		scrollOffset = 0;
		listCursor = 0;
		scrollTop = 0;
		subState = 0;
		listRows = 6;
		// The size check avoids elementAt(0) on an empty Vector, which throws
		// ArrayIndexOutOfBoundsException.
		if (itemLists[categoryLists[tabIndex]].size() > 0) {
			initScrollingText(helpTexts[((int[]) itemLists[tabLists[tabIndex]].elementAt(listCursor))[0]], 8, 5, 224, 80);
		}
	}

	/**
	 * Checks keys in a fixed order: the confirm test through isConfirmKey, then -3 and -4
	 * (ignored), -7 (back), -2 (next) and -1 (previous). Only the first match is handled on each
	 * call.
	 */
	private void handleSelection() {
		if (isConfirmKey()) {
			
			clearKeyLatch();
			switch (subState) {
			case 0:
				// Outside battle, in category 0, the selected item's itemUseKinds value decides the
				// next subState.
				if (bagInBattle == 0 && category == 0) {
					if (itemLists[categoryLists[category]].size() > 0) {
						if (itemUseKinds[((int[]) itemLists[categoryLists[category]].elementAt(listCursor))[0]] == 0
								|| itemUseKinds[((int[]) itemLists[categoryLists[category]].elementAt(listCursor))[0]] == 2) {

							chosenItem = ((int[]) itemLists[categoryLists[category]].elementAt(listCursor))[0];
							subState = 1;
							cursorIndex = 0;
							System.gc();
						} else if (itemUseKinds[((int[]) itemLists[categoryLists[category]].elementAt(listCursor))[0]] == 1) {
							subState = 2;
						} else if (itemUseKinds[((int[]) itemLists[categoryLists[category]].elementAt(listCursor))[0]] == 3) {
							subState = 3;
						} else if (itemUseKinds[((int[]) itemLists[categoryLists[category]].elementAt(listCursor))[0]] == 4) {
							chosenItem = ((int[]) itemLists[categoryLists[category]].elementAt(listCursor))[0];
							if (chosenItem == 12 || chosenItem == 13) {
								cursorIndex = 0;
							}
							applyItemEffect(stats, order[cursorIndex]);
							// applyItemEffect may shrink the list, so listCursor is clamped. With 3
							// entries and listCursor 2, losing one entry gives 1; an empty list
							// gives -1, which the next test raises to 0.
							if (listCursor > itemLists[categoryLists[category]].size() - 1) {
								listCursor = itemLists[categoryLists[category]].size() - 1;
							}
							if (listCursor < 0) {
								listCursor = 0;
							} else if (listCursor < scrollTop) {
								scrollTop = listCursor;
							}
						}
					}
				} else if (category == 0) {
					if (itemLists[categoryLists[category]].size() > 0) {
						// In battle, only items whose itemUseKinds is 0 or 1 can be used; others go
						// to subState 3.
						if (!(itemUseKinds[((int[]) itemLists[categoryLists[category]].elementAt(listCursor))[0]] == 0 || itemUseKinds[((int[]) itemLists[categoryLists[category]].elementAt(listCursor))[0]] == 1)) {
							subState = 3;
						} else {
							chosenItem = (byte) ((int[]) itemLists[categoryLists[category]].elementAt(listCursor))[0];
							// Item 10 is recorded as the current member's action, one copy is
							// removed from list 0, and commandActor moves to the next member whose
							// battleStats[...][0] is positive.
							if (chosenItem == 10) {
								actionTable[commandActor][5] = (byte) chosenItem;
								reservedItems[commandActor][0] = 1;
								reservedItems[commandActor][1] = actionTable[commandActor][5];
								removeEntry(0, reservedItems[commandActor][1], 1);
								actionTable[commandActor][1] = 0;
								commandActor++;
								while (commandActor <= partyCount - 1) {
									if (battleStats[commandActor][0] > 0) {
										break;
									}
									commandActor++;
								}
								// Once every member has an action, actorFrame is reset for
								// actors whose state element 3 is not 4, and the round advances
								// with turnIndex set to -1.
								if (commandActor > partyCount - 1) {
									for (int i = 0; i < actorStates.length; i++) {
										if (actorStates[i][3] != 4) {
											actorFrame[i] = 0;
										}
									}
									turnIndex = -1;
									advanceRound();
									clearKeyLatch();
									return;
								}
								// Looks for the first slot from partyCount onward with a positive
								// battleStats value; at least one such slot must exist for the loop to
								// stop.
								enemyTarget = partyCount;
								while (true) {
									if (battleStats[enemyTarget][0] > 0) {
										break;
									}
									enemyTarget++;
								}
								enterSummary();
								clearKeyLatch();
								return;
							}
							// Other usable items wait for a target: phase -75 starts with targetIndex
							// at the first battleStats row whose element 0 is positive.
							aimingItem = 1;
							actionTable[commandActor][5] = (byte) chosenItem;
							phase = -75;
							targetIndex = 0;
							while (true) {
								if (battleStats[targetIndex][0] > 0) {
									break;
								}
								targetIndex++;
							}
							subState = 0;
						}
					}
				}
				break;
			case 1:
				// Item ids pick which stat pairs are compared. Ids 0 to 2 compare elements 0 and
				// 1, ids 4 to 6 compare elements 2 and 3, and ids 3 and 7 compare both. Equal
				// pairs give subState 8. For example, stats[k][0] = stats[k][1] = 50 with item 1
				// gives 8, and the next confirm returns to 1.
				chosenItem = ((int[]) itemLists[categoryLists[category]].elementAt(listCursor))[0];
				if (chosenItem == 10) {
					applyItemEffect(stats, order[cursorIndex]);
					subState = 5;
				} else if (chosenItem == 0 || chosenItem == 1 || chosenItem == 2) {
					if (!(stats[order[cursorIndex]][0] == stats[order[cursorIndex]][1])) {
						applyItemEffect(stats, order[cursorIndex]);
						subState = 5;
					} else {
						subState = 8;
					}
				} else if (chosenItem == 4 || chosenItem == 5 || chosenItem == 6) {
					if (!(stats[order[cursorIndex]][2] == stats[order[cursorIndex]][3])) {
						applyItemEffect(stats, order[cursorIndex]);
						subState = 5;
					} else {
						subState = 8;
					}
				} else if (chosenItem == 3 || chosenItem == 7) {
					if (stats[order[cursorIndex]][0] == stats[order[cursorIndex]][1] && stats[order[cursorIndex]][2] == stats[order[cursorIndex]][3]) {
						subState = 8;
					} else {
						applyItemEffect(stats, order[cursorIndex]);
						subState = 5;
					}
				}
				break;
			case 5:
			case 6:
				// After use, one copy of chosenItem is removed, the cursor is clamped as above, and
				// the view returns to the category 0 list at phase 25.
				removeEntry(categoryLists[category], chosenItem, 1);
				if (listCursor > itemLists[categoryLists[category]].size() - 1) {
					listCursor = itemLists[categoryLists[category]].size() - 1;
				}
				if (listCursor < 0) {
					listCursor = 0;
				} else if (listCursor < scrollTop) {
					scrollTop = listCursor;
				}
				panelShift = 0;
				phase = 25;
				subState = 4;
				cursorIndex = 1;
				listRows = 4;
				category = 0;
				if (itemLists[categoryLists[category]].size() > 0) {
					initScrollingText(helpTexts[((int[]) itemLists[categoryLists[category]].elementAt(listCursor))[0]], 40, 233 - panelShift, 166, 80);
				}
				break;
			case 8:
				subState = 1;
				break;
			default:
				subState = 0;
				break;
			}
			return;
		}
		if (keyCode == -3 || keyCode == -4) {
			clearKeyLatch();
			return;
		}
		if (keyCode == -7) {
			clearKeyLatch();
			switch (subState) {
			case 0:
				// Back from subState 0 shows menu 1 outside battle; in battle it returns to the
				// summary with cursor 9.
				if (bagInBattle == 0) {
					showMenu((byte) 1);
					cursorIndex = 1;
				} else {
					enterSummary();
					cursor = 9;
				}
				break;
			case 1:
				if (bagInBattle == 0) {
					panelShift = 0;
					phase = 25;
					subState = 4;
					cursorIndex = 1;
					listRows = 4;
					category = 0;
					initScrollingText(helpTexts[((int[]) itemLists[categoryLists[category]].elementAt(listCursor))[0]], 40, 233 - panelShift, 166, 80);
				}
				break;
			case 5:
			case 6:
				break;
			case 8:
				subState = 1;
				break;
			default:
				subState = 0;
				break;
			}
			return;
		}
		if (keyCode == -2) {
			switch (subState) {
			case 0:
				clearKeyLatch();
				// The last entry wraps to 0 and resets the window. Otherwise the window follows
				// the cursor: with listRows 4 and scrollTop 0, listCursor 4 gives scrollTop 1.
				if (listCursor != itemLists[categoryLists[category]].size() - 1) {
					listCursor++;
				} else {
					listCursor = 0;
					scrollTop = 0;
				}
				if (listCursor >= listRows + scrollTop) {
					scrollTop = listCursor - listRows + 1;
				}
				// Help text is refreshed only when the category uses list 0 and that list has more
				// than one entry.
				if (!(categoryLists[category] != 0 || itemLists[categoryLists[category]].size() <= 1)) {
					initScrollingText(helpTexts[((int[]) itemLists[categoryLists[category]].elementAt(listCursor))[0]], 40, 233 - panelShift, 166, 80);
				}
				animateB = 1;
				break;
			case 1:
				clearKeyLatch();
				if (bagInBattle == 0) {
					if (cursorIndex != order.length - 1) {
						cursorIndex++;
					} else {
						cursorIndex = 0;
					}
				}
				break;
			}
			return;
		}
		if (keyCode == -1) {
			switch (subState) {
			case 0:
				clearKeyLatch();
				if (listCursor != 0) {
					listCursor--;
				} else if (itemLists[categoryLists[category]].size() > 0) {
					// At the first entry the cursor wraps to the last one and the window shows the
					// final listRows rows. With 7 entries and listRows 4, listCursor becomes 6
					// and scrollTop 3; lists shorter than listRows keep scrollTop at 0.
					listCursor = (byte) (itemLists[categoryLists[category]].size() - 1);
					scrollTop = (byte) (itemLists[categoryLists[category]].size() < listRows ? 0 : itemLists[categoryLists[category]].size() - listRows);
				}
				if (listCursor < scrollTop) {
					scrollTop = listCursor;
				}
				if (!(categoryLists[category] != 0 || itemLists[categoryLists[category]].size() <= 1)) {
					initScrollingText(helpTexts[((int[]) itemLists[categoryLists[category]].elementAt(listCursor))[0]], 40, 233 - panelShift, 166, 80);
				}
				animateA = 1;
				break;
			case 1:
				clearKeyLatch();
				if (bagInBattle == 0) {
					if (cursorIndex != 0) {
						cursorIndex--;
					} else {
						cursorIndex = (byte) (order.length - 1);
					}
				}
				break;
			}
			return;
		}
	}

	/**
	 * Sets the summary state that the in-battle branches of handleSelection return to.
	 */
	private void enterSummary() {
		cursor = 6;
		phase = -70;
		rateIndex = 0;
		host.tick = 0;
		subState = 0;
	}

	/**
	 * Nulls every image array and calls System.gc before and after the release, so the next
	 * screen's loads find the memory free.
	 */
	public final void releaseResources() {
		timer = 0;
		menuChoice = -1;
		gameMap.stepFramesLeft = 0;
		System.gc();
		phase = -11;
		battleImages = null;
		backImages = null;
		effectImages = null;
		actorSprites = null;
		System.gc();
		gameMap.reset();
	}

	private void resetListCursor() {
		phase = -26;
		scrollTop = 0;
		listCursor = 0;
		listRows = 4;
		host.tick = 0;
	}

	private void openItemList() {
		phase = 25;
		listRows = 4;
		scrollTop = 0;
		listCursor = 0;
		host.tick = 0;
		category = 0;
		if (itemLists[categoryLists[category]].size() > 0) {
			initScrollingText(helpTexts[((int[]) itemLists[categoryLists[category]].elementAt(listCursor))[0]], 40, 233 - panelShift, 166, 80);
		}
	}

	/**
	 * Static, because GameCanvas.keyDown is shared; clearing it keeps the next tick from handling
	 * the same press again.
	 */
	public static void clearKeyLatch() {
		GameCanvas.keyDown = false;
	}

	/**
	 * Stores the argument in host.sleepMs.
	 */
	public final void setSubMode(int subMode) {
		host.sleepMs = subMode;
	}

    /*
     * Routes every key press for a menu- and battle-driven game screen, choosing a branch from the
     * byte field phase. The branches cover buying and selling items for gold, paying 500 gold to
     * refill party values, changing equipment, browsing and casting skills, battle command and target
     * selection, level-up skill unlocks, save and load, reward pickup and the system and party menus.
     * handleKey first stores the key and handles two early exits, then switches on phase; within a
     * phase, subState steps through dialogs. All state is held in public fields shared with the host
     * object and drawing code: cursors (cursor, cursorIndex, listCursor, scrollTop, groupIndex,
     * colIndex), party values in stats and battleStats, inventory in the itemLists vectors, and per-actor
     * battle plans in actionTable and damageTable. Most branches call clearKeyLatch so one press is
     * handled once, and the method clears the latch again at the end if isConfirmKey still reports
     * true.
     */
    /**
     * Only read by command option 10, which skips the actor's turn and works only while this is 0.
     */
    public byte encounterMode = 0;
    /**
     * Indexed by category; selects the row of itemPrices used for buy prices, so categories 0 and
     * 3 price from row 0 and the others from row 1.
     */
    public byte[] categoryIds = {0, 1, 1, 0, 1, 1};
    /**
     * One row per party member with four slots; -1 marks an empty slot. Slot 0 feeds stats[4],
     * slots 1 and 2 feed stats[5], and slot 3 feeds the maxima stats[1] and stats[3] and holds the
     * ids 56 to 60 that get special icon, attackMultiplier and expBoost handling.
     */
    public Image[] faceImages;
    public byte dialogLock = 0;
    public byte savedCategory = 0;
    public int frameTick = 0;
    /**
     * Indexed by skill id; outside battle a skill can only be aimed when its entry is 1, otherwise
     * the skill list moves to subState 3.
     */
    public byte[] defenseMod = {0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public byte shopFromBattle = 0;
    public byte savedCursor = 0;
    public byte drawFlagB = 0;
    public byte resultFlag = 0;
    public int[][] damageTable;
    public byte[] rateTable;
    public short[] valueTable;
    public byte sceneFlag;
    public String promptText;
    public boolean learningSkill;
    /**
     * Level per [member][skill]; level 1 reads column 0 of skillCosts and skillPower, so the
     * column index is always level - 1.
     */
    public short[][] skillLevels;
    /**
     * Cost per [skill][level - 1], compared with the caster's value [2] before a skill can be
     * aimed.
     */
    public short[][] skillCosts;
    /**
     * Effect value per [skill][level - 1]; added to damage, used as a percentage of [1], or used
     * as is, depending on the skill.
     */
    public short[][] skillPower;
    public String[][] skillTexts;
    public boolean actionFinished;
    public byte viewMode;
    public int battleCount;
    /**
     * Rows of {id, type}; type indexes the listTypes array of phase -16.
     */
    /**
     * Per-index multiplier in kind-0 damage; accessory 59 sets it to 2 for its wearer, and 2 also
     * blocks the skill command in phase -70.
     */
    public String[] accessoryNames;
    public byte bossPhase;
    public byte menuLayer;

    // Dispatches a key press according to the current phase.
    public final void handleKey(int nKey) {
        // Kept for other code; the switch below reads nKey directly.
        this.keyCode = nKey;
        // Key 48 in phase 98 closes an overlay the host drove: menuItems, phase and host state
        // come back from the host's saved values, then either the main menu is shown (state 60) or
        // sound resumes at host.musicTrack. The return skips the phase switch and the final latch
        // clear.
        if (phase == 98 && nKey == 48) {
            menuItems = host.menuItems;
            phase = host.savedPhase;
            host.state = host.previousState;
            if (host.state == 60) {
                host.showMainMenu();
            } else if (host.soundActive) {
                host.startSound(host.musicTrack, true);
            }
            clearKeyLatch();
            return;
        } else if (phase == -10 && messageShown > 0) {
            messageShown = (byte) 0;
            bossPhase = (byte) 0;
            clearKeyLatch();
            return;
        }
        // Loop counter shared by the inn loops; each step passes through a byte cast, which holds
        // for the fixed range 0 to 3.
        int index;
        switch (phase) {
            // Inn payment: confirm on subState 0 pays or reports a shortage, confirm on subStates
            // 1 and 2 leaves, and key -7 leaves from any step.
            case -126:
                if (isConfirmKey()) {
                    switch (subState) {
                        case 0:
                            // Costs 500 gold: values [0] and [2] are refilled to their maxima, accessory bonus included.
                            if (gold >= 500) {
                                // The accessory in slot 3 raises the maxima only while the refill
                                // runs: maximum 100 with bonus 20 becomes 120, the current value
                                // is set to 120, then the maximum returns to 100. The subtraction
                                // loop below must mirror this loop or the maxima drift.
                                for (index = 0; index < 4; index = (byte) (index + 1)) {
                                    if (equipSlots[index][3] != (short) -1) {
                                        int i = (byte) 1;
                                        stats[index][i] = stats[index][i] + equipBonuses[equipSlots[index][3]][2];
                                        i = (byte) 3;
                                        stats[index][i] = stats[index][i] + equipBonuses[equipSlots[index][3]][3];
                                    }
                                }
                                for (index = 0; index < 4; index = (byte) (index + 1)) {
                                    stats[index][0] = stats[index][1];
                                    stats[index][2] = stats[index][3];
                                }
                                // Success goes to subState 1; a gold total below 500 falls through
                                // to subState 2 without touching stats or gold.
                                menuItems = null;
                                menuChoice = (byte) -1;
                                subState = (byte) 1;
                                for (index = 0; index < 4; index = (byte) (index + 1)) {
                                    if (equipSlots[index][3] != (short) -1) {
                                       int i = (byte) 1;
                                        stats[index][i] = stats[index][i] - equipBonuses[equipSlots[index][3]][2];
                                        i = (byte) 3;
                                        stats[index][i] = stats[index][i] - equipBonuses[equipSlots[index][3]][3];
                                    }
                                }
                                gameMap.redraw(graphics);
                                // Charged only after the check above, so gold stays at or above
                                // zero.
                                gold -= 500;
                                break;
                            }
                            menuItems = null;
                            menuChoice = (byte) -1;
                            subState = (byte) 2;
                            break;
                        case 1:
                            leaveScene();
                            cursor = (byte) 0;
                            timer = (short) 0;
                            subState = (byte) 0;
                            break;
                        case 2:
                            leaveScene();
                            cursor = (byte) 0;
                            timer = (short) 0;
                            subState = (byte) 0;
                            break;
                        default:
                            break;
                    }
                } else if (nKey == -7) {
                    leaveScene();
                    cursor = (byte) 0;
                    timer = (short) 0;
                    subState = (byte) 0;
                }
                break;
            // Buying. The unit price is itemPrices[categoryIds[category]][id] * priceFactor / 10 in
            // integer arithmetic: price 33 at priceFactor 15 gives 495 / 10 = 49.
            case -121:
                if (isConfirmKey()) {
                    clearKeyLatch();
                    // Confirm walks 0, 1 (quantity), 3 (confirm), 4 (done), back to 0 when one
                    // unit is affordable, or 0, 2, 0 when it is not.
                    if (subState == 0) {
                        if (gold >= ((itemPrices[categoryIds[category]][indexTable[category][cursorIndex]] * priceFactor) / 10)) {
                            buyCount = (byte) 1;
                            subState = (byte) 1;
                        } else {
                            gameMap.redraw(graphics);
                            subState = (byte) 2;
                        }
                    } else if (subState == 1) {
                       subState = (byte) 3;
                    } else if (subState == 2) {
                       subState = (byte) 0;
                    } else if (subState == 3) {
                        subState = (byte) 4;
                        // Adds buyCount units to list categoryLists[category] and charges unit price
                        // times count; buyCount never exceeds gold divided by the unit price, so
                        // gold stays non-negative.
                        addEntry(categoryLists[category], indexTable[category][cursorIndex], buyCount);
                        gold -= ((itemPrices[categoryIds[category]][indexTable[category][cursorIndex]] * priceFactor) / 10) * buyCount;
                    } else if (subState == 4) {
                        subState = (byte) 0;
                    }
                } else if (nKey == -7) {
                    colIndex = 0;
                    groupIndex = 0;
                    clearKeyLatch();
                    if (subState == 0) {
                        if (shopFromBattle == (byte) 0) {
                            openMenu();
                            cursorIndex = (byte) 0;
                            gameMap.redraw(graphics);
                            System.gc();
                        } else {
                            enterSummary();
                            cursor = (byte) 7;
                            shopFromBattle = (byte) 0;
                        }
                    } else if (subState != 2) {
                        subState = (byte) 0;
                    }
                } else if (nKey == -1) {
                    // Moving up: cursorIndex runs over every entry of the category while
                    // groupIndex and colIndex track the same position inside the rows of
                    // charTypes[frameGroup].
                    if (subState == 0) {
                        clearKeyLatch();
                        if (cursorIndex > 0) {
                            cursorIndex--;
                            if (colIndex > 0) {
                                colIndex--;
                            } else {
                                colIndex = (byte) (charTypes[frameGroup][groupIndex].length - 1);
                            }
                        } else {
                            // wrap to the last entry of the last group
                            groupIndex = (byte) 3;
                            colIndex = (byte) (charTypes[frameGroup][groupIndex].length - 1);
                            cursorIndex = (byte) (indexTable[category].length - 1);
                            // Scrolls so the last entry sits on the bottom row: 12 entries with
                            // visibleRows 5 give scrollOffset 7, showing entries 7 to 11.
                            scrollOffset = (byte) (indexTable[category].length - visibleRows);
                        }
                        // Keeps the cursor on screen when it moves above the first visible row.
                        if (cursorIndex < scrollOffset) {
                            scrollOffset--;
                        }
                        // Only categories 0 and 3 show scrolling help text for the highlighted
                        // entry.
                        if (category == 0 || category == 3) {
                            initScrollingText(helpTexts[indexTable[category][cursorIndex]], 38, 234, 164, 80);
                        }
                        animateA = (byte) 1;
                    } else if (subState == 1 && buyCount != (byte) 1) {
                        buyCount--;
                    }
                    // When colIndex ends on the last position of a row, the cursor has crossed
                    // back into the previous row, so groupIndex steps down; row 0 has no
                    // predecessor, and the wrap to the last entry and the quantity dialog move no
                    // row.
                    if (subState == 0 && cursorIndex != indexTable[category].length - 1 && groupIndex > 0 && colIndex == (byte) (charTypes[frameGroup][groupIndex].length - 1)) {
                        groupIndex = (byte) (groupIndex - 1);
                    }
                } else if (nKey == -2) {
                    if (subState == 0) {
                        clearKeyLatch();
                        if (cursorIndex < indexTable[category].length - 1) {
                            cursorIndex++;
                            if (colIndex < (byte) (charTypes[frameGroup][groupIndex].length - 1)) {
                                colIndex++;
                            } else {
                                colIndex = (byte) 0;
                            }
                        } else {
                            // wrap to the first entry
                            colIndex = (byte) 0;
                            cursorIndex = (byte) 0;
                            groupIndex = (byte) 0;
                            scrollOffset = (byte) 0;
                        }
                        if (cursorIndex - scrollOffset >= visibleRows) {
                            scrollOffset++;
                        }
                        if (category == 0 || category == 3) {
                            initScrollingText(helpTexts[indexTable[category][cursorIndex]], 38, 234, 164, 80);
                        }
                        animateB = (byte) 1;
                    } else if (subState == 1 && buyCount != gold / ((itemPrices[categoryIds[category]][indexTable[category][cursorIndex]] * priceFactor) / 10)) {
                        buyCount++;
                    }
                    // groupEnd totals the entries in rows 0 to groupIndex; reaching it means the
                    // cursor entered the next row. With row lengths 3 and 4, groupIndex 0 gives
                    // groupEnd 3, so cursorIndex 3 moves to group 1. Group 3 is the last.
                    int groupEnd = 0;
                    for (int row = 0; row <= groupIndex; row++) {
                        groupEnd += charTypes[frameGroup][row].length;
                    }
                    if (groupIndex < 3 && cursorIndex == groupEnd) {
                        groupIndex = (byte) (groupIndex + 1);
                    }
                }
                break;
            // Selling from the list picked by tabIndex. Confirm walks 0, 1, 2, 3 and the sale
            // happens on 3; entries whose id is above 55 go to subState 4, which confirm only
            // closes.
            case -119:
                if (isConfirmKey()) {
                    switch (subState) {
                        case 0:
                            if (itemLists[tabLists[tabIndex]].size() != 0) {
                                // battleCount is reused here to hold the highlighted entry's id.
                                battleCount = ((int[]) itemLists[tabLists[tabIndex]].elementAt(listCursor))[0];
                                if (battleCount > 55) {
                                    subState = (byte) 4;
                                    buyCount = (byte) 1;
                                    break;
                                }
                                subState = (byte) 1;
                                buyCount = (byte) 1;
                            }
                            break;
                        case 1:
                            subState = (byte) 2;
                            break;
                        case 2:
                            subState = (byte) 3;
                            break;
                        case 3:
                            battleCount = ((int[]) itemLists[tabLists[tabIndex]].elementAt(listCursor))[0];
                            removeEntry(tabLists[tabIndex], battleCount, buyCount);
                            // Pays a quarter of itemPrices[tabIndex][id] per unit, rounded down
                            // before multiplying: price 130 gives 32 per unit, so 3 units pay 96.
                            gold += (itemPrices[tabIndex][battleCount] / 4) * buyCount;
                            subState = (byte) 0;
                            // Removing the last units can shrink the list; listCursor is clamped
                            // to the new end, and an empty list yields -1, which is raised to 0.
                            if (listCursor > itemLists[tabLists[tabIndex]].size() - 1) {
                                listCursor = itemLists[tabLists[tabIndex]].size() - 1;
                            }
                            if (listCursor < 0) {
                                listCursor = 0;
                            } else if (listCursor < scrollTop) {
                                scrollTop = listCursor;
                            }
                            // Help text appears only on tab 0 and only while the list has entries,
                            // since elementAt on an empty Vector throws.
                            if (itemLists[tabLists[tabIndex]].size() > 0 && tabIndex == 0) {
                                initScrollingText(helpTexts[((int[]) itemLists[tabLists[tabIndex]].elementAt(listCursor))[0]], 8, 5, 224, 80);
                            }
                            gameMap.redraw(graphics);
                            System.gc();
                            break;
                        case 4:
                        case 5:
                            subState = (byte) 0;
                            break;
                    }
                }
                // A separate if rather than an else of the confirm branch, so the direction keys
                // are tested in the same call after confirm handling.
                if (nKey == -1) {
                    if (subState == 0) {
                        clearKeyLatch();
                        if (listCursor != 0) {
                            listCursor--;
                        } else if (itemLists[tabLists[tabIndex]].size() > 0) {
                            listCursor = (byte) (itemLists[tabLists[tabIndex]].size() - 1);
                            scrollTop = (byte) (itemLists[tabLists[tabIndex]].size() < listRows ? 0 : itemLists[tabLists[tabIndex]].size() - listRows);
                        }
                        if (listCursor < scrollTop) {
                            scrollTop = listCursor;
                        }
                        if (itemLists[tabLists[tabIndex]].size() > 0 && tabIndex == 0) {
                            initScrollingText(helpTexts[((int[]) itemLists[tabLists[tabIndex]].elementAt(listCursor))[0]], 8, 5, 224, 80);
                        }
                        animateA = (byte) 1;
                    } else if (subState == 1 && buyCount != (byte) 1) {
                        buyCount--;
                    }
                } else if (nKey == -2) {
                    if (subState == 0) {
                        clearKeyLatch();
                        if (listCursor != itemLists[tabLists[tabIndex]].size() - 1) {
                            listCursor++;
                        } else {
                            listCursor = (byte) 0;
                            scrollTop = (byte) 0;
                        }
                        // Scrolls one row once the cursor passes the last visible row: listCursor
                        // 4 with listRows 4 and scrollTop 0 gives scrollTop 1.
                        if (listCursor >= listRows + scrollTop) {
                            scrollTop = listCursor - listRows + 1;
                        }
                        if (itemLists[tabLists[tabIndex]].size() > 0 && tabIndex == 0) {
                            initScrollingText(helpTexts[((int[]) itemLists[tabLists[tabIndex]].elementAt(listCursor))[0]], 8, 5, 224, 80);
                        }
                        animateB = (byte) 1;
                    } else if (subState == 1 && buyCount != ((int[]) itemLists[tabLists[tabIndex]].elementAt(listCursor))[1]) {
                        buyCount++;
                    }
                } else if (nKey == -3) {
                    // Left and right flip tabIndex between 0 and 1 and restart the list at its
                    // top; only while browsing.
                    clearKeyLatch();
                    if (subState == 0) {
                        if (tabIndex != 0) {
                            tabIndex--;
                        } else {
                            tabIndex = (byte) 1;
                        }
                        scrollTop = (byte) 0;
                        listCursor = (byte) 0;
                        if (itemLists[tabLists[tabIndex]].size() > 0 && tabIndex == 0) {
                            initScrollingText(helpTexts[((int[]) itemLists[tabLists[tabIndex]].elementAt(listCursor))[0]], 8, 5, 224, 80);
                        }
                    }
                } else if (nKey == -4) {
                    clearKeyLatch();
                    if (subState == 0) {
                        if (tabIndex != 1) {
                            tabIndex++;
                        } else {
                            tabIndex = (byte) 0;
                        }
                        scrollTop = (byte) 0;
                        listCursor = (byte) 0;
                        if (itemLists[tabLists[tabIndex]].size() > 0 && tabIndex == 0) {
                            initScrollingText(helpTexts[((int[]) itemLists[tabLists[tabIndex]].elementAt(listCursor))[0]], 8, 5, 224, 80);
                        }
                    }
                } else if (nKey == -7) {
                    // Back from the list restores the category saved when the sell list opened and
                    // returns to the menu on its second entry.
                    clearKeyLatch();
                    if (subState == 0) {
                        category = savedCategory;
                        openMenu();
                        cursorIndex = (byte) 1;
                        gameMap.redraw(graphics);
                        System.gc();
                    } else {
                        subState = (byte) 0;
                    }
                }
                break;
            case -113:
                onKey(nKey);
                break;
            // Slot choice for member order[cursor]: cursorIndex moves over 0 to 3 without
            // wrapping. Reaching slot 3 maps the worn accessory id 56 to 60 onto accessoryIndex 0 to
            // 4 (id minus 56) and restarts timer.
            case -88:
                if (nKey == -1) {
                    clearKeyLatch();
                    if (cursorIndex != 0) {
                        cursorIndex--;
                    }
                } else if (nKey == -2) {
                    clearKeyLatch();
                    if (cursorIndex != 3) {
                        cursorIndex++;
                    }
                    if (cursorIndex == 3) {
                        if (equipSlots[order[cursor]][3] == 56) {
                            accessoryIndex = (byte) 0;
                        } else if (equipSlots[order[cursor]][3] == 57) {
                            accessoryIndex = (byte) 1;
                        } else if (equipSlots[order[cursor]][3] == 58) {
                            accessoryIndex = (byte) 2;
                        } else if (equipSlots[order[cursor]][3] == 59) {
                            accessoryIndex = (byte) 3;
                        } else if (equipSlots[order[cursor]][3] == 60) {
                            accessoryIndex = (byte) 4;
                        }
                        timer = (short) 0;
                    }
                } else if (nKey == -7) {
                    // Back goes to the party menu (phase 111) and resets host.frameCount.
                    clearKeyLatch();
                    phase = (byte) 111;
                    cursorIndex = (byte) 0;
                    host.frameCount = 0;
                } else if (isConfirmKey()) {
                    // Confirm calls refreshEquipList, then filterList for member order[cursor] and
                    // slot cursorIndex.
                    resetListCursor();
                    filterList(order[cursor], cursorIndex);
                }
                break;
            // Skill list. skillsInBattle 0 means it was opened from the party menu and skillsInBattle 1 from the
            // battle command; entries of itemLists[4] hold the skill id in [0].
            case -80:
                if (isConfirmKey()) {
                    clearKeyLatch();
                    switch (subState) {
                        case 0:
                            if (itemLists[4].size() > 0) {
                                switch (skillsInBattle) {
                                    case 0:
                                        if (defenseMod[((int[]) itemLists[4].elementAt(listCursor))[0]] == (byte) 1) {
                                            // The cost is skillCosts[id][level - 1] with level =
                                            // skillLevels[skillMember][id]. A cost above the
                                            // caster's current stats[2] moves to subState 2
                                            // instead of choosing a target.
                                            if (skillCosts[((int[]) itemLists[4].elementAt(listCursor))[0]][skillLevels[skillMember][((int[]) itemLists[4].elementAt(listCursor))[0]] - 1] > stats[skillMember][2]) {
                                                subState = (byte) 2;
                                                colorIndex = cursor;
                                                break;
                                            }
                                            subState = (byte) 1;
                                            chosenSkill = (byte) ((int[]) itemLists[4].elementAt(listCursor))[0];
                                            cursorIndex = (byte) 0;
                                            colorIndex = cursor;
                                            break;
                                        }
                                        subState = (byte) 3;
                                        colorIndex = cursor;
                                        break;
                                    case 1:
                                        // In battle the same cost is checked against the actor's
                                        // battleStats[commandActor][2] rather than stats.
                                        if (skillCosts[((int[]) itemLists[4].elementAt(listCursor))[0]][skillLevels[skillMember][((int[]) itemLists[4].elementAt(listCursor))[0]] - 1] > battleStats[commandActor][2]) {
                                            subState = (byte) 2;
                                            colorIndex = cursor;
                                            break;
                                        }
                                        colorIndex = cursor;
                                        chosenSkill = (byte) ((int[]) itemLists[4].elementAt(listCursor))[0];
                                        // skillTargetKinds of the skill picks the targeting: 0 one enemy
                                        // through phase -72, 1 all enemies at once, 2 one party
                                        // member through phase -75, 3 the whole party at once.
                                        switch (skillTargetKinds[chosenSkill]) {
                                            case 0:
                                                phase = (byte) -72;
                                                actionTable[commandActor][2] = (byte) 0;
                                                actionTable[commandActor][4] = (byte) chosenSkill;
                                                enemyTarget = partyCount;
                                                // Starts at the first enemy slot (partyCount) and
                                                // skips slots whose [0] is zero or less; this relies
                                                // on at least one enemy slot with [0] above zero.
                                                while (battleStats[enemyTarget][0] <= 0) {
                                                    enemyTarget = (byte) (enemyTarget + 1);
                                                }
                                                pickTarget(actionTable[commandActor][0], chosenSkill, commandActor, enemyTarget);
                                                break;
                                            case 1:
                                                enemyTarget = partyCount;
                                                while (battleStats[enemyTarget][0] <= 0) {
                                                    enemyTarget = (byte) (enemyTarget + 1);
                                                }
                                                actionTable[commandActor][2] = (byte) 1;
                                                actionTable[commandActor][4] = (byte) chosenSkill;
                                                actionTable[commandActor][1] = enemyTarget;
                                                rollCritical(commandActor);
                                                // Each enemy slot j gets (bonus + actor [4] - target
                                                // [5]) * rate / 10 * [7] / 10, truncating at each
                                                // division: bonus 20, values 50 and 30, rate 12 and
                                                // [7] 10 give 40 * 12 / 10 = 48, then 48 * 10 / 10 =
                                                // 48.
                                                for (int j = partyCount; j < actorStates.length; j++) {
                                                    pickTarget(actionTable[commandActor][0], chosenSkill, commandActor, j);
                                                    actionTable[commandActor][6] = rateTable[rateIndex];
                                                    damageTable[commandActor][j] = (skillPower[actionTable[commandActor][4]][skillLevels[actorStates[commandActor][0]][actionTable[commandActor][4]] - 1]
                                                            + battleStats[commandActor][4] - battleStats[j][5]) * actionTable[commandActor][6] / 10 * actionTable[commandActor][7] / 10;
                                                }
                                                // Moves to the next party slot with [0] above zero
                                                // and statusCodes not 2. When none is left the round
                                                // starts: actorFrame is zeroed for slots whose
                                                // actorStates[j][3] is not 4, turnIndex becomes -1
                                                // and advanceRound runs.
                                                commandActor++;
                                                while (commandActor <= partyCount - 1 && (battleStats[commandActor][0] <= 0 || statusCodes[commandActor] == 2)) {
                                                    commandActor++;
                                                }
                                                if (commandActor > partyCount - 1) {
                                                    for (int j = 0; j < actorStates.length; j++) {
                                                        if (actorStates[j][3] != 4) {
                                                            actorFrame[j] = (byte) 0;
                                                        }
                                                    }
                                                    turnIndex = (byte) -1;
                                                    advanceRound();
                                                    break;
                                                }
                                                // Otherwise the next actor begins command selection
                                                // with enemyTarget preset to the first enemy whose [0]
                                                // is above zero.
                                                enemyTarget = partyCount;
                                                while (battleStats[enemyTarget][0] <= 0) {
                                                    enemyTarget = (byte) (enemyTarget + 1);
                                                }
                                                enterSummary();
                                                break;
                                            case 2:
                                                phase = (byte) -75;
                                                // The party cursor starts on the first slot with [0]
                                                // above zero; aimingItem 0 tells phase -75 that a
                                                // skill, not an item, is being aimed.
                                                targetIndex = (byte) 0;
                                                while (battleStats[targetIndex][0] <= 0) {
                                                    targetIndex++;
                                                }
                                                actionTable[commandActor][2] = (byte) 2;
                                                actionTable[commandActor][4] = (byte) chosenSkill;
                                                subState = (byte) 0;
                                                aimingItem = 0;
                                                break;
                                            case 3:
                                                actionTable[commandActor][2] = (byte) 3;
                                                actionTable[commandActor][4] = (byte) chosenSkill;
                                                actionTable[commandActor][1] = commandActor;
                                                // Party-wide skills scale with each member's [1]:
                                                // bonus 30 on a member whose [1] is 200 gives 30 *
                                                // 200 / 100 = 60.
                                                for (int j = 0; j < partyCount; j++) {
                                                    damageTable[commandActor][j] = skillPower[actionTable[commandActor][4]][skillLevels[actorStates[commandActor][0]][actionTable[commandActor][4]] - 1] * battleStats[j][1] / 100;
                                                }
                                                commandActor++;
                                                while (commandActor <= partyCount - 1 && (battleStats[commandActor][0] <= 0 || statusCodes[commandActor] == 2)) {
                                                    commandActor++;
                                                }
                                                if (commandActor > partyCount - 1) {
                                                    for (int j = 0; j < actorStates.length; j++) {
                                                        if (actorStates[j][3] != 4) {
                                                            actorFrame[j] = (byte) 0;
                                                        }
                                                    }
                                                    turnIndex = (byte) -1;
                                                    advanceRound();
                                                    break;
                                                }
                                                enemyTarget = partyCount;
                                                while (battleStats[enemyTarget][0] <= 0) {
                                                    enemyTarget = (byte) (enemyTarget + 1);
                                                }
                                                enterSummary();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 1:
                            subState = (byte) 5;
                            // Outside battle, confirming the target calls applyEffect for member
                            // order[cursorIndex] and shows the outcome in subState 5.
                            applyEffect(stats, order[cursorIndex]);
                            break;
                        case 5:
                            // cursor comes back from savedCursor, where phase 111 stored the
                            // party-menu position before opening this list.
                            cursor = savedCursor;
                            savedCursor = cursor;
                            subState = (byte) 4;
                            cursorIndex = 2;
                            // Rebuilds the help line from the skill's cost (skillCosts), its two
                            // skillTexts fragments and its skillPower value at the caster's level;
                            // the same construction recurs wherever the highlighted skill changes.
                            initScrollingText(new StringBuffer().append("法力消耗")
                                    .append(skillCosts[((int[]) itemLists[4].elementAt(listCursor))[0]][skillLevels[skillMember][((int[]) itemLists[4].elementAt(listCursor))[0]] - 1]).append("点 ")
                                    .append(skillTexts[((int[]) itemLists[4].elementAt(listCursor))[0]][0])
                                    .append(skillPower[((int[]) itemLists[4].elementAt(listCursor))[0]][skillLevels[skillMember][((int[]) itemLists[4].elementAt(listCursor))[0]] - 1])
                                    .append(skillTexts[((int[]) itemLists[4].elementAt(listCursor))[0]][1]).toString(), 60, 233 - panelShift, 120, 80);
                            break;
                        default:
                            // Dialog steps 2, 3 and 4 settle on subState 4 outside battle and
                            // return to the list in battle.
                            if (skillsInBattle == (byte) 0) {
                                cursor = savedCursor;
                                savedCursor = cursor;
                                subState = (byte) 4;
                                break;
                            }
                            subState = (byte) 0;
                            break;
                    }
                } else if (nKey == -7) {
                    clearKeyLatch();
                    switch (subState) {
                        case 0:
                            // Back from the list goes to the party menu's third entry with the
                            // saved cursor outside battle, or to command selection with option 8
                            // highlighted in battle.
                            if (skillsInBattle == (byte) 0) {
                                showMenu((byte) 1);
                                cursor = savedCursor;
                                cursorIndex = 2;
                            } else {
                                enterSummary();
                                cursor = (byte) 8;
                            }
                            break;
                        case 1:
                            cursorIndex = 2;
                            if (skillsInBattle == (byte) 0) {
                                cursor = savedCursor;
                                savedCursor = cursor;
                                subState = (byte) 4;
                            }
                            break;
                        default:
                            if (skillsInBattle == (byte) 0) {
                                cursor = savedCursor;
                                savedCursor = cursor;
                                subState = (byte) 4;
                            } else {
                                subState = (byte) 0;
                            }
                            break;
                    }
                } else if (nKey == -3) {
                    switch (subState) {
                        case 0:
                            // Left and right call toggleSelect(skillMember), empty itemLists[4] and
                            // call useItemsOfType for skillMember, then return the cursor to the top
                            // before reading the list for help text.
                            clearKeyLatch();
                            scrollTop = (byte) 0;
                            listCursor = (byte) 0;
                            toggleSelect(skillMember);
                            itemLists[4].removeAllElements();
                            useItemsOfType(skillMember, cursor);
                            if (itemLists[4].size() > 0) {
                                initScrollingText(new StringBuffer().append("法力消耗")
                                        .append(skillCosts[((int[]) itemLists[4].elementAt(listCursor))[0]][skillLevels[skillMember][((int[]) itemLists[4].elementAt(listCursor))[0]] - 1]).append("点 ")
                                        .append(skillTexts[((int[]) itemLists[4].elementAt(listCursor))[0]][0])
                                        .append(skillPower[((int[]) itemLists[4].elementAt(listCursor))[0]][skillLevels[skillMember][((int[]) itemLists[4].elementAt(listCursor))[0]] - 1])
                                        .append(skillTexts[((int[]) itemLists[4].elementAt(listCursor))[0]][1]).toString(), 60, 233 - panelShift, 120, 80);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (nKey == -4) {
                    switch (subState) {
                        case 0:
                            clearKeyLatch();
                            scrollTop = (byte) 0;
                            listCursor = (byte) 0;
                            toggleSelect(skillMember);
                            itemLists[4].removeAllElements();
                            useItemsOfType(skillMember, cursor);
                            if (itemLists[4].size() > 0) {
                                initScrollingText(new StringBuffer().append("法力消耗")
                                        .append(skillCosts[((int[]) itemLists[4].elementAt(listCursor))[0]][skillLevels[skillMember][((int[]) itemLists[4].elementAt(listCursor))[0]] - 1]).append("点 ")
                                        .append(skillTexts[((int[]) itemLists[4].elementAt(listCursor))[0]][0])
                                        .append(skillPower[((int[]) itemLists[4].elementAt(listCursor))[0]][skillLevels[skillMember][((int[]) itemLists[4].elementAt(listCursor))[0]] - 1])
                                        .append(skillTexts[((int[]) itemLists[4].elementAt(listCursor))[0]][1]).toString(), 60, 233 - panelShift, 120, 80);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (nKey == -1) {
                    clearKeyLatch();
                    switch (subState) {
                        case 0:
                            if (itemLists[4].size() > 0) {
                                if (listCursor != 0) {
                                    listCursor--;
                                } else {
                                    listCursor = (byte) (itemLists[4].size() - 1);
                                    scrollTop = (byte) (itemLists[4].size() < listRows ? 0 : itemLists[4].size() - listRows);
                                }
                                if (listCursor < scrollTop) {
                                    scrollTop = listCursor;
                                }
                                // Help text is refreshed only when the list holds two or more
                                // skills, since with one entry the highlighted skill cannot
                                // change.
                                if (itemLists[4].size() > 1) {
                                    initScrollingText(new StringBuffer().append("法力消耗")
                                            .append(skillCosts[((int[]) itemLists[4].elementAt(listCursor))[0]][skillLevels[skillMember][((int[]) itemLists[4].elementAt(listCursor))[0]] - 1]).append("点 ")
                                            .append(skillTexts[((int[]) itemLists[4].elementAt(listCursor))[0]][0])
                                            .append(skillPower[((int[]) itemLists[4].elementAt(listCursor))[0]][skillLevels[skillMember][((int[]) itemLists[4].elementAt(listCursor))[0]] - 1])
                                            .append(skillTexts[((int[]) itemLists[4].elementAt(listCursor))[0]][1]).toString(), 60, 233 - panelShift, 120, 80);
                                }
                            }
                            animateA = (byte) 1;
                            break;
                        case 1:
                            // While aiming a single-member skill (skillTargetKinds 2) outside battle, up
                            // and down cycle cursorIndex over the party order with wrap.
                            if (skillsInBattle == (byte) 0 && skillTargetKinds[chosenSkill] == 2) {
                                if (cursorIndex != 0) {
                                    cursorIndex--;
                                } else {
                                    cursorIndex = (byte) (order.length - 1);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else if (nKey == -2) {
                    clearKeyLatch();
                    switch (subState) {
                        case 0:
                            if (itemLists[4].size() > 0) {
                                clearKeyLatch();
                                if (listCursor != itemLists[4].size() - 1) {
                                    listCursor++;
                                } else {
                                    listCursor = (byte) 0;
                                    scrollTop = (byte) 0;
                                }
                                if (listCursor >= listRows + scrollTop) {
                                    scrollTop = listCursor - listRows + 1;
                                }
                                if (itemLists[4].size() > 1) {
                                    initScrollingText(new StringBuffer().append("法力消耗")
                                            .append(skillCosts[((int[]) itemLists[4].elementAt(listCursor))[0]][skillLevels[skillMember][((int[]) itemLists[4].elementAt(listCursor))[0]] - 1]).append("点 ")
                                            .append(skillTexts[((int[]) itemLists[4].elementAt(listCursor))[0]][0])
                                            .append(skillPower[((int[]) itemLists[4].elementAt(listCursor))[0]][skillLevels[skillMember][((int[]) itemLists[4].elementAt(listCursor))[0]] - 1])
                                            .append(skillTexts[((int[]) itemLists[4].elementAt(listCursor))[0]][1]).toString(), 60, 233 - panelShift, 120, 80);
                                }
                            }
                            animateB = (byte) 1;
                            break;
                        case 1:
                            if (skillsInBattle == (byte) 0 && skillTargetKinds[chosenSkill] == 2) {
                                if (cursorIndex != order.length - 1) {
                                    cursorIndex++;
                                } else {
                                    cursorIndex = (byte) 0;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Message box: keys 49 and 51 close it only when dialogLock is 0, key -7 always closes
            // it, and left and right are swallowed.
            case -79:
                if (nKey == 49 || nKey == 51) {
                    if (dialogLock == (byte) 0) {
                        hintTimer = (byte) 1;
                        leaveScene();
                        titleText = null;
                        clearKeyLatch();
                    }
                } else if (nKey == -7) {
                    hintTimer = (byte) 1;
                    leaveScene();
                    titleText = null;
                    clearKeyLatch();
                } else if (nKey == -3) {
                    clearKeyLatch();
                } else if (nKey == -4) {
                    clearKeyLatch();
                }
                break;
            // Choosing a party target for an item (aimingItem 1, id in actionTable[..][5]) or a skill
            // (aimingItem 0, id in [4]). A refused target opens subState 1 or 8, which the next
            // confirm clears.
            case -75:
                clearKeyLatch();
                if (isConfirmKey()) {
                    if (subState == 0) {
                        if (aimingItem == 1) {
                            // Item rules: 8 and 9 need a target whose [0] is zero or less; 0 to 2
                            // are refused when [0] already equals [1]; 4 to 6 when [2] equals [3];
                            // 3 and 7 only when both pairs are full.
                            if ((actionTable[commandActor][5] == 9 || actionTable[commandActor][5] == 8) && battleStats[targetIndex][0] > 0) {
                                subState = (byte) 1;
                            } else if ((actionTable[commandActor][5] == 0 || actionTable[commandActor][5] == 1 || actionTable[commandActor][5] == 2) && battleStats[targetIndex][0] == battleStats[targetIndex][1]) {
                                subState = (byte) 8;
                            } else if ((actionTable[commandActor][5] == 4 || actionTable[commandActor][5] == 5 || actionTable[commandActor][5] == 6) && battleStats[targetIndex][2] == battleStats[targetIndex][3]) {
                                subState = (byte) 8;
                            } else if ((actionTable[commandActor][5] == 3 || actionTable[commandActor][5] == 7) && battleStats[targetIndex][0] == battleStats[targetIndex][1] && battleStats[targetIndex][2] == battleStats[targetIndex][3]) {
                                subState = (byte) 8;
                            } else {
                                // The item leaves list 0 now and is recorded in reservedItems, so
                                // phases -22 and 51 can give it back with addEntry while the flag
                                // is still 1.
                                reservedItems[commandActor][0] = 1;
                                reservedItems[commandActor][1] = actionTable[commandActor][5];
                                removeEntry(0, reservedItems[commandActor][1], 1);
                                actionTable[commandActor][1] = targetIndex;
                                commandActor++;
                                while (commandActor <= partyCount - 1 && battleStats[commandActor][0] <= 0) {
                                    commandActor++;
                                }
                                if (commandActor > partyCount - 1) {
                                    for (int i = 0; i < actorStates.length; i++) {
                                        if (actorStates[i][3] != 4) {
                                            actorFrame[i] = 0;
                                        }
                                    }
                                    turnIndex = (byte) -1;
                                    advanceRound();
                                    clearKeyLatch();
                                    break;
                                }
                                enemyTarget = partyCount;
                                while (battleStats[enemyTarget][0] <= 0) {
                                    enemyTarget = (byte) (enemyTarget + 1);
                                }
                                enterSummary();
                                clearKeyLatch();
                            }
                        } else if (aimingItem == 0) {
                            // Skill rules: 7 is refused when the target's [0] equals [1], and 9
                            // when the target's [0] is above zero.
                            if ((actionTable[commandActor][4] == 7 && battleStats[targetIndex][0] == battleStats[targetIndex][1]) || (actionTable[commandActor][4] == 9 && battleStats[targetIndex][0] > 0)) {
                                subState = (byte) 1;
                            } else {
                                actionTable[commandActor][1] = targetIndex;
                                // Skills 7 and 9 scale with the target's [1] (bonus 25 on [1] 120
                                // gives 30); 14 and 17 use the bonus value unchanged.
                                if (actionTable[commandActor][4] == 7 || actionTable[commandActor][4] == 9) {
                                    damageTable[commandActor][actionTable[commandActor][1]] = (skillPower[actionTable[commandActor][4]][skillLevels[actorStates[commandActor][0]][actionTable[commandActor][4]] - 1] * battleStats[actionTable[commandActor][1]][1]) / 100;
                                } else if (actionTable[commandActor][4] == 14 || actionTable[commandActor][4] == 17) {
                                    damageTable[commandActor][actionTable[commandActor][1]] = skillPower[actionTable[commandActor][4]][skillLevels[actorStates[commandActor][0]][actionTable[commandActor][4]] - 1];
                                }
                                // This advance uses do-while and skips only slots whose [0] is
                                // zero or less, without the statusCodes test used elsewhere.
                                do {
                                    commandActor++;
                                } while (commandActor <= partyCount - 1 && battleStats[commandActor][0] <= (byte) 0);
                                if (commandActor > partyCount - 1) {
                                    for (int i = 0; i < actorStates.length; i++) {
                                        if (actorStates[i][3] != 4) {
                                            actorFrame[i] = (byte) 0;
                                        }
                                    }
                                    turnIndex = (byte) -1;
                                    advanceRound();
                                    clearKeyLatch();
                                } else {
                                    enemyTarget = partyCount;
                                    while (battleStats[enemyTarget][0] <= 0) {
                                        enemyTarget = (byte) (enemyTarget + 1);
                                    }
                                    enterSummary();
                                    clearKeyLatch();
                                }
                            }
                        }
                    } else if (subState == 1) {
                        subState = 0;
                    } else if (subState == 8) {
                        subState = 0;
                    }
                } else if (nKey == -1) {
                    // The party cursor moves within 0 to partyCount - 1 without wrapping and
                    // without skipping members whose [0] is zero or less, since items 8 and 9 and
                    // skill 9 need such targets.
                    if (subState == 0 && targetIndex != 0) {
                        targetIndex--;
                    }
                } else if (nKey == -2) {
                    if (subState == 0 && targetIndex != partyCount - 1) {
                        targetIndex++;
                    }
                } else if (nKey == -7) {
                    // Back: an item returns to the item list (phase 25) with its help text, and a
                    // skill returns to the battle skill list (phase -80) with the action marked as
                    // a skill again.
                    clearKeyLatch();
                    if (subState == 0) {
                        if (aimingItem == 1) {
                            panelShift = (byte) 20;
                            phase = (byte) 25;
                            listRows = (byte) 4;
                            host.tick = 0;
                            if (itemLists[categoryLists[category]].size() > 0) {
                                initScrollingText(helpTexts[((int[]) itemLists[categoryLists[category]].elementAt(listCursor))[0]], 40, 233 - panelShift, 166, 80);
                            }
                        } else {
                            actionTable[commandActor][0] = (byte) 1;
                            actionTable[commandActor][3] = (byte) 2;
                            phase = (byte) -80;
                            panelShift = (byte) 16;
                            System.gc();
                            skillsInBattle = (byte) 1;
                            host.tick = 0;
                            subState = (byte) 0;
                            targetIndex = (byte) 0;
                            if (itemLists[4].size() > 0) {
                                initScrollingText(new StringBuffer().append("法力消耗")
                                        .append(skillCosts[((int[]) itemLists[4].elementAt(listCursor))[0]][skillLevels[skillMember][((int[]) itemLists[4].elementAt(listCursor))[0]] - 1]).append("点 ")
                                        .append(skillTexts[((int[]) itemLists[4].elementAt(listCursor))[0]][0])
                                        .append(skillPower[((int[]) itemLists[4].elementAt(listCursor))[0]][skillLevels[skillMember][((int[]) itemLists[4].elementAt(listCursor))[0]] - 1])
                                        .append(skillTexts[((int[]) itemLists[4].elementAt(listCursor))[0]][1]).toString(), 60, 233 - panelShift, 120, 80);
                            }
                        }
                    }
                }
                break;
            // Enemy target: confirm fills actionTable and damageTable for the current actor, then
            // advances to the next actor the same way the skill paths do.
            case -72:
                if (isConfirmKey()) {
                    actionTable[commandActor][1] = enemyTarget;
                    rollCritical(commandActor);
                    pickTarget(actionTable[commandActor][0], chosenSkill, commandActor, enemyTarget);
                    actionTable[commandActor][6] = rateTable[rateIndex];
                    // Kind 0: (actor [4] - target [5]) * rate / 10 * attackMultiplier * [7] / 10 +
                    // randomBelow(5). With 50 and 30, rate 10, attackMultiplier 1 and [7] 10: 20 * 10 / 10
                    // = 20, then 20 * 1 * 10 / 10 = 20 before randomBelow(5) is added; attackMultiplier 2
                    // doubles the product.
                    if (actionTable[commandActor][0] == 0) {
                        damageTable[commandActor][actionTable[commandActor][1]] = (battleStats[commandActor][4] - battleStats[actionTable[commandActor][1]][5]) * actionTable[commandActor][6] / 10
                                * attackMultiplier[actorStates[commandActor][0]] * actionTable[commandActor][7] / 10 + randomBelow(5);
                    } else if (actionTable[commandActor][0] == (byte) 1) {
                        damageTable[commandActor][actionTable[commandActor][1]] = (skillPower[actionTable[commandActor][4]][skillLevels[actorStates[commandActor][0]][actionTable[commandActor][4]] - 1]
                                + battleStats[commandActor][4] - battleStats[actionTable[commandActor][1]][5]) * actionTable[commandActor][6] / 10 * actionTable[commandActor][7] / 10 + randomBelow(5);
                    }
                    commandActor++;
                    while (commandActor <= partyCount - 1 && (battleStats[commandActor][0] <= 0 || statusCodes[commandActor] == 2)) {
                        commandActor++;
                    }
                    if (commandActor > partyCount - 1) {
                        for (int i = 0; i < actorStates.length; i++) {
                            if (actorStates[i][3] != 4) {
                                actorFrame[i] = (byte) 0;
                            }
                        }
                        turnIndex = (byte) -1;
                        advanceRound();
                        clearKeyLatch();
                    } else {
                        enemyTarget = partyCount;
                        while (battleStats[enemyTarget][0] <= 0) {
                            enemyTarget = (byte) (enemyTarget + 1);
                        }
                        enterSummary();
                        clearKeyLatch();
                    }
                    clearKeyLatch();
                } else if (nKey == -1) {
                    // The cursor steps with selectPrevious (or selectNext below) until it rests on
                    // an enemy whose [0] is above zero, or has come full circle back to its start.
                    clearKeyLatch();
                    byte start = enemyTarget;
                    if (enemyTarget >= 0) {
                        selectPrevious();
                        do {
                            if (battleStats[enemyTarget][0] > 0) {
                                break;
                            }
                            selectPrevious();
                        } while (enemyTarget != start);
                    }
                } else if (nKey == -2) {
                    clearKeyLatch();
                    byte start = enemyTarget;
                    if (enemyTarget >= 0) {
                        selectNext();
                        do {
                            if (battleStats[enemyTarget][0] > 0) {
                                break;
                            }
                            selectNext();
                        } while (enemyTarget != start);
                    }
                } else if (nKey == -7) {
                    // Back: a skill returns to the battle skill list, any other action to command
                    // selection.
                    if (actionTable[commandActor][0] == 1) {
                        actionTable[commandActor][0] = (byte) 1;
                        actionTable[commandActor][3] = (byte) 2;
                        phase = (byte) -80;
                        panelShift = (byte) 16;
                        skillsInBattle = (byte) 1;
                        host.tick = 0;
                        if (itemLists[4].size() > 0) {
                            initScrollingText(new StringBuffer().append("法力消耗")
                                    .append(skillCosts[((int[]) itemLists[4].elementAt(listCursor))[0]][skillLevels[skillMember][((int[]) itemLists[4].elementAt(listCursor))[0]] - 1]).append("点 ")
                                    .append(skillTexts[((int[]) itemLists[4].elementAt(listCursor))[0]][0])
                                    .append(skillPower[((int[]) itemLists[4].elementAt(listCursor))[0]][skillLevels[skillMember][((int[]) itemLists[4].elementAt(listCursor))[0]] - 1])
                                    .append(skillTexts[((int[]) itemLists[4].elementAt(listCursor))[0]][1]).toString(), 60, 233 - panelShift, 120, 80);
                        }
                    } else {
                        enterSummary();
                    }
                    clearKeyLatch();
                }
                break;
            case -70:
                // An actor whose statusCodes is 2 can only confirm, which records target kind 1
                // with [5] set to 0 and passes on to the next actor.
                if (statusCodes[commandActor] == 2) {
                    if (isConfirmKey()) {
                        actionTable[commandActor][2] = (byte) 1;
                        actionTable[commandActor][5] = (byte) 0;
                        commandActor++;
                        while (commandActor <= partyCount - 1 && battleStats[commandActor][0] <= 0) {
                            commandActor++;
                        }
                        if (commandActor > partyCount - 1) {
                            for (int i = 0; i < actorStates.length; i++) {
                                if (actorStates[i][3] != 4) {
                                    actorFrame[i] = 0;
                                }
                            }
                            turnIndex = (byte) -1;
                            advanceRound();
                            clearKeyLatch();
                        } else {
                            enemyTarget = partyCount;
                            while (battleStats[enemyTarget][0] <= 0) {
                                enemyTarget = (byte) (enemyTarget + 1);
                            }
                            enterSummary();
                            clearKeyLatch();
                        }
                    }
                } else if (isConfirmKey()) {
                    if (subState == 0) {
                        // The options form a cross around 6: 9 above, 10 below, 7 to the left and
                        // 8 to the right, matching the direction keys handled below.
                        switch (cursor) {
                            case 6:
                                // Option 6 aims at an enemy through phase -72 with action kind 0.
                                for (int i = 0; i < actorFrame.length; i++) {
                                    if (actorStates[i][3] != 4) {
                                        actorFrame[i] =  0;
                                    }
                                }
                                actionTable[commandActor][0] = 0;
                                actionTable[commandActor][3] = 1;
                                phase = (byte) -72;
                                enemyTarget = partyCount;
                                while (battleStats[enemyTarget][0] <= 0) {
                                    enemyTarget = (byte) (enemyTarget + 1);
                                }
                                pickTarget(actionTable[commandActor][0], chosenSkill, commandActor, enemyTarget);
                                break;
                            // Option 7 opens the buy list at 150% price (priceFactor 15) with five
                            // visible rows; drawFlagB 1 disables it.
                            case 7:
                                if (drawFlagB != (byte) 1) {
                                    phase = (byte) -121;
                                    priceFactor = (byte) 15;
                                    category = (byte) 0;
                                    shopFromBattle = (byte) 1;
                                    host.tick = 0;
                                    cursorIndex = (byte) 0;
                                    scrollOffset = (byte) 0;
                                    subState = (byte) 0;
                                    visibleRows = (byte) 5;
                                    initScrollingText(helpTexts[indexTable[category][cursorIndex]], 38, 234, 164, 80);
                                }
                                break;
                            case 8:
                                // Option 8 opens the battle skill list (skillsInBattle 1, three rows)
                                // unless the actor's attackMultiplier is 2, which shows subState 1
                                // instead.
                                if (attackMultiplier[actorStates[commandActor][0]] == 2) {
                                    subState =  1;
                                    break;
                                }
                                itemLists[4].removeAllElements();
                                skillMember = (byte) actorStates[commandActor][0];
                                setSelectMode(actorStates[commandActor][0]);
                                useItemsOfType(skillMember, cursor);
                                actionTable[commandActor][0] = 1;
                                actionTable[commandActor][3] = 2;
                                phase = (byte) -80;
                                panelShift = (byte) 16;
                                skillsInBattle = (byte) 1;
                                scrollTop = (byte) 0;
                                listCursor = (byte) 0;
                                listRows = (byte) 3;
                                host.tick = 0;
                                if (itemLists[4].size() > 0) {
                                    initScrollingText(new StringBuffer().append("法力消耗")
                                            .append(skillCosts[((int[]) itemLists[4].elementAt(listCursor))[0]][skillLevels[skillMember][((int[]) itemLists[4].elementAt(listCursor))[0]] - 1]).append("点 ")
                                            .append(skillTexts[((int[]) itemLists[4].elementAt(listCursor))[0]][0])
                                            .append(skillPower[((int[]) itemLists[4].elementAt(listCursor))[0]][skillLevels[skillMember][((int[]) itemLists[4].elementAt(listCursor))[0]] - 1])
                                            .append(skillTexts[((int[]) itemLists[4].elementAt(listCursor))[0]][1]).toString(), 60, 233 - panelShift, 120, 80);
                                }
                                break;
                            case 9:
                                // Option 9 sets action kind 2 and calls resetSkillMenu with four
                                // visible rows.
                                panelShift = (byte) 20;
                                openItemList();
                                actionTable[commandActor][0] = 2;
                                actionTable[commandActor][3] = 0;
                                bagInBattle =  1;
                                listRows = (byte) 4;
                                break;
                            case 10:
                                // Option 10 skips the actor with action kind 3, only while
                                // encounterMode is 0.
                                if (encounterMode == (byte) 0) {
                                    actionTable[commandActor][0] =  3;
                                    commandActor++;
                                    while (commandActor <= partyCount - 1 && (battleStats[commandActor][0] <= 0 || statusCodes[commandActor] == 2)) {
                                        commandActor++;
                                    }
                                    if (commandActor > partyCount - 1) {
                                        for (int i = 0; i < actorStates.length; i++) {
                                            if (actorStates[i][3] != 4) {
                                                actorFrame[i] = 0;
                                            }
                                        }
                                        turnIndex = (byte) -1;
                                        advanceRound();
                                        clearKeyLatch();
                                    } else {
                                        enemyTarget = partyCount;
                                        while (battleStats[enemyTarget][0] <= 0) {
                                            enemyTarget = (byte) (enemyTarget + 1);
                                        }
                                        enterSummary();
                                        clearKeyLatch();
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        subState = (byte) 0;
                    }
                } else if (nKey == -1) {
                    // Up and down move only along the 9, 6, 10 column; left and right only along
                    // the 7, 6, 8 row.
                    clearKeyLatch();
                    if (cursor == 6) {
                        cursor = (byte) 9;
                    } else if (cursor == 10) {
                        cursor = (byte) 6;
                    }
                } else if (nKey == -2) {
                    clearKeyLatch();
                    if (cursor == 9) {
                        cursor = (byte) 6;
                    } else if (cursor == 6) {
                        cursor = (byte) 10;
                    }
                } else if (nKey == -3) {
                    clearKeyLatch();
                    if (cursor == 8) {
                        cursor = (byte) 6;
                    } else if (cursor == 6) {
                        cursor = (byte) 7;
                    }
                } else if (nKey == -4) {
                    clearKeyLatch();
                    if (cursor == 6) {
                        cursor = (byte) 8;
                    } else if (cursor == 7) {
                        cursor = (byte) 6;
                    }
                } else if (nKey == -7) {
                    clearKeyLatch();
                    // Back steps to the previous actor that can act: first downward past slots
                    // with [0] at or below zero or statusCodes 2 (stopping at 0), then upward if
                    // slot 0 cannot act either. If that actor had chosen kind 2, one unit of its
                    // [5] returns to list 0, since it was taken when the target was set, and its
                    // reservedItems flag is cleared so the battle's end does not return it again.
                    if (commandActor != 0) {
                        commandActor--;
                        while ((battleStats[commandActor][0] <= 0 || statusCodes[commandActor] == 2) && commandActor != (byte) 0) {
                            commandActor--;
                        }
                        while (battleStats[commandActor][0] <= 0 || statusCodes[commandActor] == 2) {
                            commandActor++;
                        }
                        if (actionTable[commandActor][0] == 2) {
                            addEntry(0, actionTable[commandActor][5], 1);
                            reservedItems[commandActor][0] = 0;
                        }
                    }
                }
                break;
            case -69:
                // Keys do nothing here except that quitGame runs once creditsRolling is 1 and host.tick
                // equals -230.
                if (this.creditsRolling == 1 && host.tick == -230) {
                    quitGame();
                }
                break;
            // Equipment candidates in itemLists[2] for slot cursorIndex of member order[cursor];
            // back returns to slot choice and restores the accessoryIndex preview from the worn
            // accessory.
            case -26:
                if (nKey == -7) {
                    clearKeyLatch();
                    phase = (byte) -88;
                    if (cursorIndex == 3) {
                        if (equipSlots[order[cursor]][3] == 56) {
                            accessoryIndex = (byte) 0;
                        } else if (equipSlots[order[cursor]][3] == 57) {
                            accessoryIndex = (byte) 1;
                        } else if (equipSlots[order[cursor]][3] == 58) {
                            accessoryIndex = (byte) 2;
                        } else if (equipSlots[order[cursor]][3] == 59) {
                            accessoryIndex = (byte) 3;
                        } else if (equipSlots[order[cursor]][3] == 60) {
                            accessoryIndex = (byte) 4;
                        }
                        timer = (short) 0;
                    }
                } else if (nKey == -2) {
                    clearKeyLatch();
                    // Moves down without wrapping; the last entry stays selected at the end.
                    listCursor++;
                    if (listCursor > itemLists[2].size() - 1) {
                        listCursor = itemLists[2].size() - 1;
                    } else if (listCursor >= listRows + scrollTop) {
                        scrollTop = listCursor - listRows + 1;
                    }
                    animateB = (byte) 1;
                    // On the accessory slot the preview follows the highlighted id: 56 to 60 pick
                    // accessoryNames[id - 56], set lastTick to its length times 16 (a 4-character
                    // name gives 64) and set accessoryIndex to id - 56.
                    if (cursorIndex == 3 && ((int[]) itemLists[2].elementAt(listCursor))[0] != 100) {
                        if (((int[]) itemLists[2].elementAt(listCursor))[0] == 56) {
                            lastTick = accessoryNames[0].length() * 16;
                            accessoryIndex = (byte) 0;
                        } else if (((int[]) itemLists[2].elementAt(listCursor))[0] == 57) {
                            lastTick = accessoryNames[1].length() * 16;
                            accessoryIndex = (byte) 1;
                        } else if (((int[]) itemLists[2].elementAt(listCursor))[0] == 58) {
                            lastTick = accessoryNames[2].length() * 16;
                            accessoryIndex = (byte) 2;
                        } else if (((int[]) itemLists[2].elementAt(listCursor))[0] == 59) {
                            lastTick = accessoryNames[3].length() * 16;
                            accessoryIndex = (byte) 3;
                        } else if (((int[]) itemLists[2].elementAt(listCursor))[0] == 60) {
                            lastTick = accessoryNames[4].length() * 16;
                            accessoryIndex = (byte) 4;
                        }
                        timer = (short) 0;
                    }
                } else if (nKey == -1) {
                    clearKeyLatch();
                    listCursor--;
                    if (listCursor < 0) {
                        listCursor = 0;
                    } else if (listCursor < scrollTop) {
                        scrollTop = listCursor;
                    }
                    animateA = (byte) 1;
                    if (cursorIndex == 3 && ((int[]) itemLists[2].elementAt(listCursor))[0] != 100) {
                        if (((int[]) itemLists[2].elementAt(listCursor))[0] == 56) {
                            lastTick = accessoryNames[0].length() * 16;
                            accessoryIndex = (byte) 0;
                        } else if (((int[]) itemLists[2].elementAt(listCursor))[0] == 57) {
                            lastTick = accessoryNames[1].length() * 16;
                            accessoryIndex = (byte) 1;
                        } else if (((int[]) itemLists[2].elementAt(listCursor))[0] == 58) {
                            lastTick = accessoryNames[2].length() * 16;
                            accessoryIndex = (byte) 2;
                        } else if (((int[]) itemLists[2].elementAt(listCursor))[0] == 59) {
                            lastTick = accessoryNames[3].length() * 16;
                            accessoryIndex = (byte) 3;
                        } else if (((int[]) itemLists[2].elementAt(listCursor))[0] == 60) {
                            lastTick = accessoryNames[4].length() * 16;
                            accessoryIndex = (byte) 4;
                        }
                        timer = (short) 0;
                    }
                } else if (isConfirmKey() && itemLists[2].size() != 0) {
                    if (subState == 0) {
                        // Nothing happens when the slot is already empty and the removal entry is
                        // chosen.
                        if (equipSlots[order[cursor]][cursorIndex] != -1 || (byte) ((int[]) itemLists[2].elementAt(listCursor))[0] != 100) {
                            if (equipSlots[order[cursor]][cursorIndex] != -1 && (byte) ((int[]) itemLists[2].elementAt(listCursor))[0] == 100) {
                                // the "100" entry takes off the item in the selected slot
                                switch (cursorIndex) {
                                    // Removal takes back exactly what the item added: slot 0 from
                                    // [4], slots 1 and 2 from [5], slot 3 from the maxima [1] and
                                    // [3] with the current values clamped, so maximum 120, current
                                    // 115 and bonus 20 leave 100 and 100.
                                    case 0:
                                        stats[order[cursor]][4] -= equipBonuses[equipSlots[order[cursor]][0]][0];
                                        break;
                                    case 1:
                                        stats[order[cursor]][5] -= equipBonuses[equipSlots[order[cursor]][1]][1];
                                        break;
                                    case 2:
                                        stats[order[cursor]][5] -= equipBonuses[equipSlots[order[cursor]][2]][1];
                                        break;
                                    case 3:
                                        stats[order[cursor]][1] -= equipBonuses[equipSlots[order[cursor]][3]][2];
                                        if (stats[order[cursor]][0] > stats[order[cursor]][1]) {
                                            stats[order[cursor]][0] = stats[order[cursor]][1];
                                        }
                                        stats[order[cursor]][3] -= equipBonuses[equipSlots[order[cursor]][3]][3];
                                        if (stats[order[cursor]][2] > stats[order[cursor]][3]) {
                                            stats[order[cursor]][2] = stats[order[cursor]][3];
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // An empty accessory slot shows icon 10; removing 59 restores
                                // attackMultiplier to 1 and removing 57 resets expBoost to 0.
                                if (cursorIndex == 3) {
                                    equipIconIds[order[cursor]][3] = 10;
                                }
                                short oldEquipId = equipSlots[order[cursor]][cursorIndex];
                                if (cursorIndex == 3) {
                                    if (oldEquipId == 59) {
                                        attackMultiplier[order[cursor]] =  1;
                                    } else if (oldEquipId == 57) {
                                        expBoost =  0;
                                    }
                                }
                                // The removed item goes back into list 1 and the view returns to
                                // slot choice.
                                equipSlots[order[cursor]][cursorIndex] = -1;
                                addEntry(1, oldEquipId, 1);
                                phase = (byte) -88;
                            } else if (stats[order[cursor]][8] >= requiredLevels[(byte) ((int[]) itemLists[2].elementAt(listCursor))[0]]) {
                                // applyEquipBonus runs with 1 before and with 0 after the slot
                                // changes; the new id leaves list 1 and any item it replaced goes
                                // back there.
                                applyEquipBonus(stats, order[cursor], 1);
                                short oldEquipId = equipSlots[order[cursor]][cursorIndex];
                                removeEntry(1, (byte) ((int[]) itemLists[2].elementAt(listCursor))[0], 1);
                                equipSlots[order[cursor]][cursorIndex] = (short) (byte) ((int[]) itemLists[2].elementAt(listCursor))[0];
                                if (oldEquipId != -1) {
                                    addEntry(1, oldEquipId, 1);
                                }
                                applyEquipBonus(stats, order[cursor], 0);
                                // Accessory effects: 56 icon 8, 57 icon 9 with expBoost 1, 58
                                // icon 11, 59 icon 12 with attackMultiplier 2 and clamped current
                                // values, 60 icon 13. Each sets accessoryIndex to id - 56 and
                                // restarts timer.
                                if (cursorIndex == 3) {
                                    if ((byte) ((int[]) itemLists[2].elementAt(listCursor))[0] == 56) {
                                        equipIconIds[order[cursor]][3] = 8;
                                        attackMultiplier[order[cursor]] = 1;
                                        expBoost = 0;
                                        accessoryIndex = 0;
                                        timer = 0;
                                    } else if ((byte) ((int[]) itemLists[2].elementAt(listCursor))[0] == 57) {
                                        equipIconIds[order[cursor]][3] = 9;
                                        attackMultiplier[order[cursor]] = 1;
                                        expBoost = 1;
                                        accessoryIndex = 1;
                                        timer = 0;
                                    } else if ((byte) ((int[]) itemLists[2].elementAt(listCursor))[0] == 58) {
                                        equipIconIds[order[cursor]][3] = 11;
                                        attackMultiplier[order[cursor]] = 1;
                                        expBoost = 0;
                                        accessoryIndex = 2;
                                        timer = 0;
                                    } else if ((byte) ((int[]) itemLists[2].elementAt(listCursor))[0] == 59) {
                                        if (stats[order[cursor]][0] > stats[order[cursor]][1]) {
                                            stats[order[cursor]][0] = stats[order[cursor]][1];
                                        }
                                        if (stats[order[cursor]][2] > stats[order[cursor]][3]) {
                                            stats[order[cursor]][2] = stats[order[cursor]][3];
                                        }
                                        equipIconIds[order[cursor]][3] = 12;
                                        attackMultiplier[order[cursor]] = 2;
                                        expBoost = 0;
                                        accessoryIndex = 3;
                                        timer = 0;
                                    } else if ((byte) ((int[]) itemLists[2].elementAt(listCursor))[0] == 60) {
                                        equipIconIds[order[cursor]][3] = 13;
                                        attackMultiplier[order[cursor]] = 1;
                                        expBoost = 0;
                                        accessoryIndex = 4;
                                        timer = 0;
                                    }
                                }
                                phase = (byte) -88;
                            } else {
                                subState = (byte) 1;
                            }
                        }
                    } else {
                        subState = (byte) 0;
                    }
                }
                break;
            // Level-up screen: each confirm advances to the next member in learnerIds and
            // leaves after the last one.
            case -23:
                if (isConfirmKey()) {
                    clearKeyLatch();
                    gameMap.redraw(graphics);
                    if (cursor == learnerIds.length - 1) {
                        leaveScene();
                        clearKeyLatch();
                        break;
                    }
                    cursor++;
                    // apply the skill levels unlocked by the next member's level-up
                    for (int i = 0; i < skillSteps[learnerIds[cursor]][skillStep[learnerIds[cursor]] - 1].length; i++) {
                        skillLevels[learnerIds[cursor]][skillSteps[learnerIds[cursor]][skillStep[learnerIds[cursor]] - 1][i][0]] = (short) skillSteps[learnerIds[cursor]][skillStep[learnerIds[cursor]] - 1][i][1];
                    }
                    // Row skillStep - 1 of skillSteps[member] lists {skill id, level}
                    // pairs, so a pair {5, 2} sets skillLevels[member][5] to 2. The increment
                    // moves the next unlock to the following row. cursor advances before the table
                    // is read, so this loop starts with the member at index 1.
                    skillStep[learnerIds[cursor]]++;
                }
                break;
            // Outcome of an action, by activeSlot: 0 returns to the skill list, 1 raises the used
            // skill's level by one for the actor order[turnIndex] and continues, 3 continues the
            // round, 4 ends the battle.
            case -22:
                if (isConfirmKey()) {
                    switch (activeSlot) {
                        case 0:
                            phase = (byte) -80;
                            break;
                        case 1:
                            learningSkill = false;
                            actionFinished = true;
                            skillLevels[actorStates[order[turnIndex]][0]][actionTable[order[turnIndex]][4]]++;
                            advanceRound();
                            break;
                        case 3:
                            actionFinished = true;
                            advanceRound();
                            break;
                        case 4:
                            // Ending: items still flagged in reservedItems return to list 0, buffs are
                            // subtracted from battleStats [5] and [4] before being zeroed, turn counters
                            // are cleared, and the command cursor resets to 6.
                            phase = (byte) -10;
                            for (int i = 0; i < reservedItems.length; i++) {
                                if (reservedItems[i][0] == 1) {
                                    addEntry(0, reservedItems[i][1], 1);
                                    reservedItems[i][0] = 0;
                                }
                            }
                            for (int i = 0; i < actorStates.length; i++) {
                                battleStats[i][5] -= defenseBuff[i];
                                battleStats[i][4] -= attackBuff[i];
                                defenseBuff[i] = 0;
                                defenseBuffTurns[i] = 0;
                                attackBuff[i] = 0;
                                attackBuffTurns[i] = 0;
                                statusCodes[i] = 0;
                                statusTurns[i] = 0;
                            }
                            cursor = (byte) 6;
                            timer = (short) 0;
                            gameMap.resume();
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Shop counter: entry 0 opens the buy list, 1 the sell list, 2 or key -7 leaves; up
            // and down wrap over menuItems.
            case -19:
                if (isConfirmKey()) {
                    clearKeyLatch();
                    if (cursorIndex == 0) {
                        openCategoryMenu();
                        gameMap.redraw(graphics);
                        System.gc();
                        break;
                    }
                    if (cursorIndex == 2) {
                        menuItems = null;
                        leaveScene();
                        hintTimer = (byte) 1;
                        System.gc();
                        clearKeyLatch();
                        break;
                    }
                    if (cursorIndex == 1) {
                        openItemMenu();
                        gameMap.redraw(graphics);
                        System.gc();
                    }
                } else if (nKey == -7) {
                    menuItems = null;
                    leaveScene();
                    hintTimer = (byte) 1;
                    System.gc();
                    clearKeyLatch();
                } else if (nKey == -1) {
                    clearKeyLatch();
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = (byte) (menuItems.length - 1);
                    }
                } else if (nKey == -2) {
                    clearKeyLatch();
                    cursorIndex++;
                    if (cursorIndex > menuItems.length - 1) {
                        cursorIndex = (byte) 0;
                    }
                }
                break;
            case -16:
                if (isConfirmKey()) {
                    // Each bootItems row is {id, type}; listTypes sends type 0 to list 0 and
                    // type 1 to list 6 before prepareBattle runs.
                    byte[] listTypes = {0, 6};
                    for (int i = 0; i < bootItems.length; i++) {
                        addEntry(listTypes[bootItems[i][1]], bootItems[i][0], 1);
                    }
                    prepareBattle();
                    host.musicTrack = (byte) 1;
                    host.startSound(host.musicTrack, false);
                    clearKeyLatch();
                    host.musicTrack = (byte) 1;
                    host.startSound(host.musicTrack, false);
                }
                break;
            case -10:
                gameMap.keyPressed(nKey);
                break;
            case 25:
                // Any key calls resetBattle.
                handleSelection();
                break;
            case 40:
                clearKeyLatch();
                // Reads host.saveData[0]: 0 goes to phase -11 and drops the battle and background
                // images, 1 opens the two-entry choice of phase 41 with the first entry
                // highlighted.
                if (host.saveData[0] == 0) {
                    phase = (byte) -11;
                    battleImages = null;
                    backImages = null;
                } else if (host.saveData[0] == 1) {
                    phase = (byte) 41;
                    String[] entries = new String[2];
                    entries[0] = "再接再励";
                    entries[1] = "退出游戏";
                    menuItems = entries;
                    menuIndex = (byte) 0;
                }
                host.musicTrack = (byte) 1;
                host.startSound(host.musicTrack, false);
                break;
            case 41:
                if (isConfirmKey()) {
                    // Entry 0 stops sound and starts loading from host save slot 1; any other
                    // entry quits. Up and down stop at the ends.
                    if (menuIndex == (byte) 0) {
                        host.saveSlot = (byte) 1;
                        host.stopSound();
                        host.beginLoadingGame();
                        break;
                    }
                    quitGame();
                } else {
                    moveMenuCursor();
                }
                break;
            case 45:
                if (isConfirmKey()) {
                    // timer walks through order, calling gainLevel for one member id per
                    // confirm; after the last, setCursorMode runs with each member's stats[8].
                    if (timer != order.length - 1) {
                        timer++;
                        gainLevel(actorStates[order[timer]][0]);
                    } else {
                        for (int i = 0; i < order.length; i++) {
                            setCursorMode(stats[actorStates[order[i]][0]][8]);
                        }
                        // ranked holds each member's id from actorStates; the neighbour-swap
                        // passes below turn values 3, 7, 5 into 7, 5, 3.
                        byte[] ranked = new byte[order.length];
                        for (byte i = 0; i < ranked.length; i++) {
                            ranked[i] = (byte) actorStates[order[i]][0];
                        }
                        // sort by value [8] of battleStats, highest first
                        for (byte end = (byte) ranked.length; end > 0; end--) {
                            for (byte k = 0; k < end - 1; k++) {
                                if (battleStats[ranked[k + 1]][8] > battleStats[ranked[k]][8]) {
                                    byte tmp = ranked[k];
                                    ranked[k] = ranked[k + 1];
                                    ranked[k + 1] = tmp;
                                }
                            }
                        }
                        // Each reserve member whose stats[8] is below the top-ranked value gets
                        // one gainLevel call, then the view moves to phase 65.
                        for (int i = 0; i < reserveIds.length; i++) {
                            if (stats[reserveIds[i]][8] < battleStats[ranked[0]][8]) {
                                gainLevel(reserveIds[i]);
                            }
                        }
                        activeSlot = (byte) 1;
                        phase = (byte) 65;
                    }
                }
                break;
            case 50:
                if (isConfirmKey()) {
                    // The first confirm (activeSlot 0) moves to slot 1, calls refreshAvailable and
                    // adds goldGained to gold; the next confirm opens reward pickup when rewards are
                    // pending and drawFlagB is not 1, otherwise calls prepareBattle.
                    if (activeSlot != (byte) 1) {
                        activeSlot = (byte) (activeSlot + 1);
                        refreshAvailable();
                        gold += goldGained;
                        host.musicTrack = (byte) 1;
                        host.startSound(host.musicTrack, false);
                        clearKeyLatch();
                    } else if (rewardCount > 0 && drawFlagB != 1) {
                        phase = (byte) -16;
                        clearKeyLatch();
                    } else {
                        prepareBattle();
                        host.musicTrack = (byte) 1;
                        host.startSound(host.musicTrack, false);
                        clearKeyLatch();
                    }
                }
                break;
            case 51:
                if (isConfirmKey()) {
                    System.gc();
                    gameMap.stepsSinceBattle = (byte) 0;
                    clearKeyLatch();
                    // Returns items still flagged in reservedItems to list 0 after resetting the
                    // gameMap transition, then moves to phase 50.
                    for (int i = 0; i < reservedItems.length; i++) {
                        if (reservedItems[i][0] == (byte) 1) {
                            addEntry(0, reservedItems[i][1], 1);
                            reservedItems[i][0] = (byte) 0;
                        }
                    }
                    phase = (byte) 50;
                }
                break;
            case 55:
                advanceCursor();
                break;
            case 100:
                // Inn prompt: confirm moves to subState 1 with a transition; back returns to the
                // inn payment phase -126 when blinkFlag is 1, otherwise leaves the scene.
                if (subState == 0) {
                    if (isConfirmKey()) {
                        subState = (byte) 1;
                        gameMap.redraw(graphics);
                    } else if (nKey == -7) {
                        if (blinkFlag == 1) {
                            clearKeyLatch();
                            phase = (byte) -126;
                            subState = (byte) 0;
                            blinkFlag = (byte) 0;
                        } else {
                            leaveScene();
                            cursor = (byte) 0;
                            cursorIndex = (byte) 0;
                            timer = (short) 0;
                            subState = (byte) 0;
                        }
                    }
                }
                break;
            case 110:
                clearKeyLatch();
                if (isConfirmKey()) {
                    // Confirming subState 3 returns to phase 0: game data are cleared and one
                    // animation frame and six menu images are loaded again from their resource
                    // paths. The cursorIndex switch below still runs in the same call.
                    if (subState == 3) {
                        phase = (byte) 0;
                        menuItems = null;
                        clearGameData();
                        this.animationFrames = null;
                        this.animationFrames = new Image[1];
                        for (int i = 0; i < this.animationFrames.length; i++) {
                            this.animationFrames[i] = GameCanvas.loadImage(new StringBuffer().append("/donghua/").append(i).append(".png")
                                    .toString());
                        }
                        host.menuImages = new Image[6];
                        for (int i = 0; i < host.menuImages.length; i++) {
                            host.menuImages[i] = GameCanvas.loadImage(new StringBuffer().append("/menu/").append(i).append(".png")
                                    .toString());
                        }
                    }
                    // System menu by cursorIndex: 0 leaves (or first drops cursor from 1 to 0), 1
                    // opens the inn prompt, 2 the save menu, 3 toggles host.soundOn, 4 asks
                    // for confirmation through subState 3.
                    switch (cursorIndex) {
                        case 0:
                            if (cursor == 1) {
                                cursor = (byte) 0;
                                break;
                            }
                            menuItems = null;
                            leaveScene();
                            clearKeyLatch();
                            break;
                        case 1:
                            gameMap.redraw(graphics);
                            cursor = (byte) 0;
                            phase = (byte) 100;
                            timer = (short) 0;
                            subState = (byte) 0;
                            blinkFlag = (byte) 0;
                            break;
                        case 2:
                            resetHelpMenu();
                            break;
                        case 3:
                            if (host.soundOn) {
                                host.soundOn = false;
                                break;
                            }
                            host.soundOn = true;
                            break;
                        case 4:
                            subState = (byte) 3;
                            break;
                        default:
                            break;
                    }
                } else if (nKey == -7) {
                    clearKeyLatch();
                    if (cursor == 1) {
                        cursor = (byte) 0;
                        break;
                    }
                    menuItems = null;
                    leaveScene();
                    clearKeyLatch();
                } else if (nKey == -1) {
                    clearKeyLatch();
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = (byte) (menuItems.length - 1);
                    }
                } else if (nKey == -2) {
                    clearKeyLatch();
                    cursorIndex++;
                    if (cursorIndex > menuItems.length - 1) {
                        cursorIndex = (byte) 0;
                    }
                }
                break;
            case 111:
                if (isConfirmKey()) {
                    clearKeyLatch();
                    // Party menu for member order[cursor]: entry 0 opens equipment slots (phase
                    // -88), 1 calls resetSkillMenu, 2 opens the skill list outside battle.
                    switch (cursorIndex) {
                        case 0:
                            phase = (byte) -88;
                            cursorIndex = (byte) 0;
                            break;
                        case 1:
                            subState = (byte) 0;
                            bagInBattle = (byte) 0;
                            panelShift = (byte) 0;
                            openItemList();
                            break;
                        case 2:
                            itemLists[4].removeAllElements();
                            // savedCursor keeps cursor so the skill list can restore it;
                            // itemLists[4] is emptied before useItemsOfType runs for the member.
                            skillMember = order[cursor];
                            savedCursor = cursor;
                            setSelectMode(order[cursor]);
                            useItemsOfType(skillMember, cursor);
                            phase = (byte) -80;
                            panelShift = (byte) 0;
                            skillsInBattle = (byte) 0;
                            scrollTop = 0;
                            listCursor = 0;
                            listRows = (byte) 3;
                            host.tick = 0;
                            if (itemLists[4].size() > 0) {
                                initScrollingText(new StringBuffer().append("法力消耗")
                                        .append(skillCosts[((int[]) itemLists[4].elementAt(listCursor))[0]][skillLevels[skillMember][((int[]) itemLists[4].elementAt(listCursor))[0]] - 1]).append("点 ")
                                        .append(skillTexts[((int[]) itemLists[4].elementAt(listCursor))[0]][0])
                                        .append(skillPower[((int[]) itemLists[4].elementAt(listCursor))[0]][skillLevels[skillMember][((int[]) itemLists[4].elementAt(listCursor))[0]] - 1])
                                        .append(skillTexts[((int[]) itemLists[4].elementAt(listCursor))[0]][1]).toString(), 60, 233 - panelShift, 120, 80);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (nKey == -7) {
                    // Leaving calls applyEquipBonus with 1 for all four members before the scene
                    // closes.
                    for (int i = 0; i < 4; i++) {
                        applyEquipBonus(stats, i, 1);
                    }
                    menuItems = null;
                    host.frameCount = 0;
                    leaveScene();
                    clearKeyLatch();
                } else if (nKey == -1) {
                    clearKeyLatch();
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = (byte) (menuItems.length - 1);
                    }
                    animateA = (byte) 1;
                    // The hint is picked by cursorIndex from three fixed strings, so menuItems in
                    // this phase must hold at most three entries.
                    initScrollingText((new String[]{"按5键更换装备，按右软键返回",
                            "按5键使用道具，按右软键返回",
                            "按5键使用法术，按右软键返回"})[cursorIndex], 47,
                            274, 186, 120);
                } else if (nKey == -2) {
                    clearKeyLatch();
                    cursorIndex++;
                    if (cursorIndex > menuItems.length - 1) {
                        cursorIndex = (byte) 0;
                    }
                    animateB = (byte) 1;
                    initScrollingText((new String[]{"按5键更换装备，按右软键返回",
                            "按5键使用道具，按右软键返回",
                            "按5键使用法术，按右软键返回"})[cursorIndex], 47,
                            274, 186, 120);
                } else if (nKey == -3) {
                    // Left and right cycle cursor over the members in order, wrapping at both
                    // ends.
                    if (cursor != 0) {
                        cursor--;
                    } else {
                        cursor = (byte) (order.length - 1);
                    }
                    clearKeyLatch();
                } else if (nKey == -4) {
                    if (cursor != order.length - 1) {
                        cursor++;
                    } else {
                        cursor = (byte) 0;
                    }
                    clearKeyLatch();
                }
                break;
            default:
                break;
        }
        // Clears the latch once more so a special key seen in any branch above is not handled
        // again on the next call.
        if (isConfirmKey()) {
            clearKeyLatch();
        }
    }

    /*
     * Holds the game's main screen state and the helpers that drive menus, itemLists, rewards, saves
     * and resource loading. Save data lives in one record store, which recordOp creates on first use
     * with a fixed set of 92 blank records; the list and table loaders then read and write numbered
     * records through inherited helpers. Inventories are a fixed array of Vector groups whose entries
     * are int arrays with the count at index 1. Item ids 0 to 19 map to group 0, and ids 20 and up map
     * to group 6 with 20 subtracted. Reward methods fill hintLines and messageIcon, which drawMessage then
     * uses to draw a dialog box with an optional icon.
     */
/**
 * Drawing assumes a 240 by 320 screen, and the inherited graphics field must be set before any
 * draw method runs.
 */


	public byte[] toggleFlags = { 0, 1, 1, 0, 1, 1 };

	public byte stateFlag = 0;




	public int optionValue = 1;











	public byte loadState = -1;


	public int extraCount = 0;

	public Image[] tempImages = null;


	public byte menuType;


	public Image backgroundImage = null;


	public Image[] actorImages;




	public byte subPage = 0;

	public byte subIndex = 0;

	/**
	 * There are seven groups. Group 0 holds items 0 to 19, group 1 holds equipment, group 4 is
	 * filled by useItemsOfType and group 6 holds items 20 and up.
	 */
	public Vector[] itemLists = { new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector(),
			new Vector() };

	public byte slotCount = 4;

	public byte frameIndex = 0;

	public byte frameDelay = 0;

	public byte frameStep = 0;


	public Image kuangImage;







	public String[] messageLines;

	/**
	 * Tells drawMessage which icon to draw: 0 to 19 draws the item icon, -2 draws the equipment
	 * icon for givenEquipId, and any other value draws none.
	 */
	public byte messageIcon;



	public String[] hintLines;


	public String titleText;

	public String[] areaNames;

	public Image[] dialogImages;





	public short[][][][] animSets;





	public byte actionTarget;

	public byte actionValue;


	public byte eventStep;


	public byte lastResult;

	/** 存档操作 op：0 打开，1 读取，2 写入，3 删除存档，4 关闭，5 删除全部存档 */
	public final byte[] recordOp(int recordId, byte[] data, int op) {
		// Any RMS or I/O exception is printed and turns into a null return, so callers cannot tell
		// a failure from a normal null.
		try {
			if (op == 4) {
				if (this.recordStore != null) {
					this.recordStore.closeRecordStore();
					this.recordStore = null;
				}
				return null;
			}
			// The store is opened with create set to true, so the first call of any operation
			// except 4 brings the store into being.
			if (this.recordStore == null) this.recordStore = RecordStore.openRecordStore("s", true);
			// A new store gets 92 records so later setRecord calls always find an existing id. The
			// loop index 7 record is 328 bytes, the other indexes below 9 get 164 bytes with a
			// leading -1, and the rest get 300 bytes.
			if (this.recordStore.getNumRecords() == 0) {
				final byte[] smallRecord = new byte[164];
				final byte[] mediumRecord = new byte[328];
				final byte[] largeRecord = new byte[300];
				smallRecord[0] = -1;
				for (int i = 0; i < 92; ++i) {
					if (i == 7) {
						this.recordStore.addRecord(mediumRecord, 0, mediumRecord.length);
					} else if (i < 9) {
						this.recordStore.addRecord(smallRecord, 0, smallRecord.length);
					} else {
						this.recordStore.addRecord(largeRecord, 0, largeRecord.length);
					}
				}
			}
			if (op == 0) {
				return null;
			}
			if (op != 1) {
				if (op == 2) {
					// Overwrites the whole record with data, and a null data array throws, which
					// the catch turns into null.
					this.recordStore.setRecord(recordId, data, 0, data.length);
					return null;
				}
				if (op == 3) {
					if (this.recordStore != null) {
						this.recordStore.closeRecordStore();
						this.recordStore = null;
					}
					// Closing first is needed because deleteRecordStore fails on a store that is
					// still open.
					RecordStore.deleteRecordStore("s");
					return null;
				}
				if (op == 5) {
					if (this.recordStore != null) {
						this.recordStore.closeRecordStore();
						this.recordStore = null;
					}
					RecordStore.deleteRecordStore("s");
					RecordStore.deleteRecordStore("kaka");
				}
				return null;
			}
			// Operation 1 returns a fresh copy of the record bytes.
			return this.recordStore.getRecord(recordId);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes inventory groups 0 to 3 and 6 to records 3, 4, 5, 6 and 23, the same ids reloadLists
	 * reads back. Groups 4 and 5 are skipped.
	 */
	private void loadItemLists() {
		saveVectors(this.itemLists[0], 3);
		saveVectors(this.itemLists[1], 4);
		saveVectors(this.itemLists[2], 5);
		saveVectors(this.itemLists[3], 6);
		saveVectors(this.itemLists[6], 23);
	}

	public final void reloadLists() {
		// Replaces each Vector rather than refilling it, so any outside reference to an old group
		// list goes stale.
		this.itemLists[0] = loadVectors(3);
		this.itemLists[1] = loadVectors(4);
		this.itemLists[2] = loadVectors(5);
		this.itemLists[3] = loadVectors(6);
		loadShorts(equipIconIds, 17);
		loadBytes(attackMultiplier, 18);
		this.itemLists[6] = loadVectors(23);
	}

	public final void loadFlags() {
		loadShorts(skillLevels, 9);
		loadBytes(skillStep, 10);
	}

	private void drawBackground() {
		graphics.setColor(0);
		// Clears the full 240 by 320 screen to black. Image 1 is then tiled every 44 pixels along
		// row 80 (x is 0, 44 and so on up to 220), and image 2 every 120 pixels along row 298.
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(backImages[0], 0, 0, 20);
		for (int x = 0; x < 240; x += 44) {
			graphics.drawImage(backImages[1], x, 80, 20);
		}
		for (int x = 0; x < 240; x += 120) {
			graphics.drawImage(backImages[2], x, 298, 20);
		}
	}

	/** 画出有描边效果的String */
	public final void drawOutlinedText(int outlineColor, int fillColor, String text, int x, int y, int anchor) {
		// Drawing the text offset by one pixel left, up, right and down in the outline color, then
		// once in place in the fill color, leaves a one pixel border.
		graphics.setColor(outlineColor);
		drawText(graphics, text, x - 1, y, anchor);
		drawText(graphics, text, x, y - 1, anchor);
		drawText(graphics, text, x + 1, y, anchor);
		drawText(graphics, text, x, y + 1, anchor);
		graphics.setColor(fillColor);
		drawText(graphics, text, x, y, anchor);
	}

	/** 画一个矩形的量度条 */
	public final void drawBar(int x, int y, int value, int max, int color, int width) {
		if (value > 0) {
			graphics.setColor(color);
			// The fill width is value times width divided by max, using integer division. For
			// example, value 30, max 100 and width 50 give 15 pixels. A max of 0 throws
			// ArithmeticException.
			graphics.fillRoundRect(x + 1, y + 1, value * width / max, 3, 2, 2);
		}
	}

	/** 画菜单 */
	public final void drawMenu(int x, int y, int extra) {
		y += 50;
		// Rows are 26 pixels apart, matching the button height. The labels are drawn at x 120 with
		// anchor 17 (HCENTER plus TOP), 3 pixels below each row top.
		for (int i = 0; i < this.menuItems.length; i++) {
			this.drawButton(x - 36, y + i * 26, i == this.menuIndex);
			if (i == this.menuIndex) {
				this.graphics.setColor(5717530);
			} else {
				this.graphics.setColor(3284998);
			}
			drawText(this.graphics, this.menuItems[i], 120, y - 1 + 4 + i * 26, 17);
		}
	}

	private void drawButton(int x, int y, boolean highlighted) {
		// 背景
		if (highlighted) {
			graphics.setColor(12111030);
		} else {
			graphics.setColor(6322014);
		}
		// The button is always drawn 88 pixels wide from x 76, so it is centred on the 240 pixel
		// screen whatever x is passed in.
		graphics.fillRect(76, y, 88, 26);
		graphics.setColor(0);
		// 黑
		graphics.drawRect(76, y, 87, 25);
		graphics.drawRect(78, y + 2, 83, 21);
		// 亮边
		graphics.setColor(15061415);
		graphics.drawRect(77, y + 1, 85, 23);
		// Corner pieces from kuangImage go at the left and right edges (x 76 and 156), at both the
		// top and the y+19 bottom of the button.
		graphics.drawImage(kuangImage, 76, y + 19, 20);
		GraphicsHelper.drawRegionFrame(kuangImage, 156, y + 19, 20, 4);
		GraphicsHelper.drawRegionFrame(kuangImage, 76, y, 20, 2);
		GraphicsHelper.drawRegionFrame(kuangImage, 156, y, 20, 2);
	}

	private void setSelectMode(int member) {
		// Gives each member its starting cursor value. Members 2 and 3 both start at 0.
		switch (member) {
		case 0: {
			this.cursor = 4;
			break;
		}
		case 1: {
			this.cursor = 1;
			break;
		}
		case 2: {
			this.cursor = 0;
			break;
		}
		case 3: {
			this.cursor = 0;
			break;
		}
		}
	}

	/** 改变菜单选择 */
	public final void moveMenuCursor() {
		clearKeyLatch();
		// A key code of -2 moves down and -1 moves up, and the index is clamped to the range 0 to
		// length-1.
		if (this.keyCode == -2 && this.menuIndex < this.menuItems.length - 1) {
			++this.menuIndex;
			return;
		}
		if (this.keyCode == -1 && this.menuIndex > 0) {
			--this.menuIndex;
		}
	}

	/** 对指定队员身上所有该类型的道具各添加一项记录 */
	private void useItemsOfType(int member, int type) {
		// Scans one member's 22 item counts and adds one entry to group 4 for every held item
		// whose skillGroups entry matches type.
		for (int i = 0; i < this.skillLevels[member].length; ++i) {
			if (this.skillLevels[member][i] > 0 && this.skillGroups[i] == type) {
				this.addEntry(4, i, 1);
			}
		}
	}

	private void toggleSelect(int member) {
		// Each member flips the cursor between two values: 3 and 4, 1 and 3, or 0 and 2. A cursor
		// outside the pair jumps to the second value of the pair.
		switch (member) {
		case 0: {
			if (this.cursor == 3) {
				this.cursor = 4;
			} else {
				this.cursor = 3;
			}
			break;
		}
		case 1: {
			if (this.cursor == 1) {
				this.cursor = 3;
			} else {
				this.cursor = 1;
			}
			break;
		}
		case 2: {
			if (this.cursor == 0) {
				this.cursor = 2;
			} else {
				this.cursor = 0;
			}
			break;
		}
		case 3: {
			if (this.cursor == 0) {
				this.cursor = 2;
			} else {
				this.cursor = 0;
			}
			break;
		}
		}
		// The list position is reset because the newly selected list may be shorter than the old
		// one.
		cursorIndex = 0;
		scrollOffset = 0;
	}

	public final void loadMagicImage() {
		bgImage = GameCanvas.loadImage("/magic.png");
	}

	public final void loadTables() {
		baseStats = new int[4][13];
		// Base stats come from record 1 into a 4 by 13 grid. Each stats row must already exist
		// with at least 13 columns for the copy below.
		loadIntGrid(baseStats, 1);
		loadBytes(roster[0], 7);
		loadShorts(equipSlots, 8);
		int[][] savedGold = new int[1][1];
		loadIntGrid(savedGold, 11);
		gold = savedGold[0][0];

		for (int i = 0; i < 4; i++)
			System.arraycopy(baseStats[i], 0, stats[i], 0, baseStats[i].length);
	}

	public final void resetFlags() {
		loadSkillData();
		// Starts every member with zero of each of the 22 items, after loadSkillData has run.
		this.skillLevels = new short[][] {
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
		this.skillStep = new byte[] { 1, 1, 1, 1 };
	}

	public final void resetInventory() {
		itemLists[0].removeAllElements();
		itemLists[1].removeAllElements();
		itemLists[2].removeAllElements();
		itemLists[3].removeAllElements();
		itemLists[6].removeAllElements();
		// A new game starts with 10000 gold, levelUpIndex 0 and no equipment.
		this.gold = 10000;
		this.levelUpIndex = 0;
		equipSlots = new short[][] { { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 } };
	}

	/** 背包中指定道具的数量是否足够 */
	public final boolean hasEnoughItems(int itemId, int needCount) {
		int group;
		int offset;
		// Uses the same id split as giveReward. For example, id 23 is looked up as entry 3 of
		// group 6, and the count sits at index 1 of the entry.
		if (itemId > 19) {
			group = 6;
			offset = 20;
		} else {
			group = 0;
			offset = 0;
		}
		int index;
		if ((index = this.findEntry(group, itemId - offset)) == -1) return false;
		if (((int[]) this.itemLists[group].elementAt(index))[1] >= needCount) return true;
		return false;
	}

	private void advanceCursor() {
		// Each ready step moves timer to the next party index, and while animPhase is 0 it queues
		// that member.
		if (this.isConfirmKey()) {
			if (this.timer != this.gameMap.partyIds.length - 1) {
				++this.timer;
				if (this.animPhase == 0) {
					this.gainLevel(this.gameMap.partyIds[this.timer]);
					return;
				}
			} else {
				for (int i = 0; i < this.gameMap.partyIds.length; ++i) {
					// Once the last member is reached, every member's stat 8 is recorded, and a
					// copy of the party ids is bubble sorted by stat 8 from high to low. For
					// example, values 5, 9 and 7 sort to the ids holding 9, 7 and 5.
					setCursorMode(this.stats[this.gameMap.partyIds[i]][8]);
				}
				final byte[] ranked = new byte[this.gameMap.partyIds.length];
				for (byte i = 0; i < ranked.length; ++i) {
					ranked[i] = this.gameMap.partyIds[i];
				}
				// 按属性值从大到小排序
				for (byte end = (byte) ranked.length; end > 0; --end) {
					for (byte k = 0; k < end - 1; ++k) {
						if (this.stats[ranked[k + 1]][8] > this.stats[ranked[k]][8]) {
							final byte tmp = ranked[k];
							ranked[k] = ranked[k + 1];
							ranked[k + 1] = tmp;
						}
					}
				}
				if (this.animPhase == 0) {
					for (int j = 0; j < this.reserveIds.length; ++j) {
						// Only ranked[0], the party member with the highest stat 8, is compared:
						// each enemy with a strictly lower value is queued. Phase then moves to
						// -24.
						if (this.stats[this.reserveIds[j]][8] < this.stats[ranked[0]][8]) {
							this.gainLevel(this.reserveIds[j]);
						}
					}
				}
				this.phase = -24;
				this.timer = 0;
			}
		}
	}

	/** 添加现金 */
	public final byte addGold(int amount) {
		// The cash message has no icon (messageIcon -1), as in giveReward.
		messageIcon = -1;
		if (amount >= 0) {
			// A non-negative argument adds 100 per unit, while a negative one subtracts only 10
			// per unit. For example, 3 gives +300 and -5 gives -50, with the message showing 50.
			this.gold += amount * 100;
			this.messageLines = new String[1];
			messageLines[0] = new StringBuffer().append("获得现金").append(amount * 100).toString();
			this.setMessage(messageLines);
		} else {
			this.gold += amount * 10;
			this.messageLines = new String[1];
			messageLines[0] = new StringBuffer().append("失去现金").append(-amount * 10).toString();
			this.setMessage(messageLines);
		}
		return 1;
	}

	/** 是否有足够现金 */
	public final boolean canAfford(int priceInTens) {
		// Uses the 10 per unit scale of the loss branch of addGold, not the 100 per unit gain
		// scale.
		if (this.gold >= priceInTens * 10) return true;
		return false;
	}

	/**
	 * 获得装备
	 * 
	 * @param equipId
	 *            装备的ID
	 * @param quantity
	 *            装备的数量
	 */
	public final byte giveItem(int equipId, int quantity) {
		// Equipment goes to group 1. Setting messageIcon to -2 makes drawMessage draw
		// categoryIcons[buffer[givenEquipId]]. Because givenEquipId is a byte, ids above 127 wrap.
		this.addEntry(1, equipId, quantity);
		messageIcon = -2;
		givenEquipId = (byte) equipId;
		this.messageLines = new String[2];
		messageLines[0] = "获得";
		messageLines[1] = new StringBuffer().append(this.getItemName((byte) equipId)).append(quantity).append("个").toString();
		this.setMessage(messageLines);
		return 1;
	}

	/**
	 * 获得道具
	 * 
	 * @param itemId
	 *            道具的id
	 * @param quantity
	 *            道具的数量
	 */
	public final byte giveReward(int itemId, int quantity) {
		// Id 40 is paid out as cash at 100 per unit instead of being stored. Setting messageIcon to -1
		// leaves the dialog with no icon.
		if (itemId == 40) {
			this.gold += quantity * 100;
			this.messageLines = new String[1];
			messageLines[0] = new StringBuffer().append("获得现金").append(quantity * 100).toString();
			this.setMessage(messageLines);
			messageIcon = -1;
			return 1;
		}
		if (itemId > 19) {
			this.addEntry(6, itemId - 20, quantity);
		} else {
			this.addEntry(0, itemId, quantity);
		}
		this.messageLines = new String[2];
		messageLines[0] = "获得";
		messageLines[1] = new StringBuffer().append(this.getItemLabel((byte) itemId)).append(quantity).append("个").toString();
		this.setMessage(messageLines);
		// drawMessage draws an icon only for messageIcon below 20. For example, giveReward(25, 2)
		// stores entry 5 in group 6 with the label itemNames[1][5] and no icon.
		messageIcon = (byte) itemId;
		return 1;
	}

	public final void resetSession() {
		this.gameMap.active = false;
		cursorIndex = 0;
		cursor = 0;
		scrollOffset = 0;
		activeSlot = 0;
		subState = 0;
		System.gc();
		phase = -30;
		this.host.musicTrack = 2;
		this.host.startSound(this.host.musicTrack, false);
		// A new LoadThread is started only while loadState is still -1, so repeated calls do not
		// start a second one.
		if (this.loadState == -1) {
			new LoadThread(this, 1);
		}
		this.timer = 0;
	}

	private void drawMessageIfAny() {
		if (hintLines != null) {
			drawMessage();
		}
	}

	public final void loadEquipImages() {
		this.categoryIcons = null;
		// The old array is dropped before the new one is allocated, so both icon sets are never
		// held at once. The 14 icons come from /zhuangbei/0.png to 13.png.
		this.categoryIcons = new Image[14];
		for (int i = 0; i < this.categoryIcons.length; ++i) {
			this.categoryIcons[i] = GameCanvas.loadImage("/zhuangbei/" + i + ".png");
		}
	}

	public final void loadItemImages() {
		this.itemIcons = null;
		// Twenty icons match item ids 0 to 19 and the messageIcon below 20 test in drawMessage.
		this.itemIcons = new Image[20];
		for (int i = 0; i < this.itemIcons.length; ++i) {
			this.itemIcons[i] = GameCanvas.loadImage("/item/0_" + i + ".png");
		}
	}

	/** 显示菜单 */
	public final void showMenu(byte option) {
		subState = 0;
		timer = 0;
		// Option 0 opens the five entry system menu in phase 110 and takes a snapshot of the sound
		// setting. Any other option opens the three entry character menu in phase 111 with a
		// scrolling key hint.
		if (option == 0) {
			menuItems = new String[] { "返回游戏", "保存游戏", "游戏帮助", "声音     ", "回主菜单" };
			phase = 110;
			host.soundActive = host.soundManager.isPlaying();
			return;
		}
		menuItems = new String[] { "装备", "道具", "法术" };
		initScrollingText("按5键更换装备，按右软键返回", 27, 274, 186, 120);
		phase = 111;
		host.frameCount = 0;
		host.tick = 0;
	}

	public final void leaveScene() {
		// Scene images are released and System.gc is called before the gameMap is reset, to free
		// memory on the way back to the map in phase -10. Phase -10 is also the phase drawHint
		// requires.
		this.actorImages = null;
		this.effectImages = null;
		cursorIndex = 0;
		cursor = 0;
		scrollOffset = 0;
		activeSlot = 0;
		subState = 0;
		if (this.host.soundOn) {
			this.host.startSound(1, true);
		}
		this.host.state = 30;
		phase = -10;
		this.dialogImages = null;
		this.tempImages = null;
		System.gc();
		this.gameMap.reset();
		this.animPhase = 0;
	}

	/** 返回装备的名字 */
	private String getItemName(int equipId) {
		return itemNames[1][equipId];
	}

	/** 返回道具或装备的名字 */
	private String getItemLabel(int itemId) {
		// Ids 20 and up are offset into the second name list, mirroring the group 6 mapping.
		if (itemId > 19) return itemNames[1][itemId - 20];
		return itemNames[0][itemId];
	}

	/** 设置消息框的文本 */
	public final void setMessage(String[] messages) {
		// drawMessage draws the box only while menuChoice is positive, so this call makes a new
		// message visible.
		menuChoice = 3;
		this.hintLines = messages;
	}

	/**
	 * 从data文件里读取一组数据
	 * 
	 * @param index
	 *            数据组的序号
	 * @return 指定的数据组
	 */
	public final byte[] readResource(String fileName, int index) {
		byte[] data = null;
		try {
			DataInputStream dataInputStream;
			(dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/" + fileName))).readByte();
			for (byte b = 0; b < index; ++b) {
				dataInputStream.skipBytes(dataInputStream.readShort());
			}
			data = new byte[dataInputStream.readShort()];
			dataInputStream.readFully(data);
			dataInputStream.close();
		} catch (Exception ex) {}
		return data;
	}

	public final byte[] readDataChunk(int index) {
		return this.readResource("2.dat", index);
	}

	public final Image loadPicture(int index) {
		final byte[] resource = this.readResource("pic.dat", index);
		// The chunk bytes are decoded directly as an encoded image.
		return Image.createImage(resource, 0, resource.length);
	}

	public final Image[] loadSprites(byte[] map, int spriteCount, int start) {
		Image image = null;
		final Image[] sprites = new Image[spriteCount];
		byte sheetId = -1;
		final byte[] tile = new byte[3];
		for (int i = 0; i < spriteCount; ++i) {
			// From offset start, the first spriteCount bytes are passed over. Then three runs of spriteCount
			// bytes each give the picture id, tile index and last cropImage argument. For example,
			// spriteCount of 4 and start of 10 read ids at 14 to 17, tiles at 18 to 21 and the third run
			// at 22 to 25.
			tile[0] = map[start + spriteCount + i];
			tile[1] = map[start + spriteCount * 2 + i];
			tile[2] = map[start + spriteCount * 3 + i];
			// A picture is decoded again only when its id differs from the previous sprite's, so
			// sprites grouped by sheet load each sheet once.
			if (tile[0] != sheetId) {
				image = this.loadPicture(tile[0]);
				sheetId = tile[0];
			}
			sprites[i] = cropSprite(image, tile[1], 16, 16, tile[2]);
		}
		return sprites;
	}

	/** 从大图里抠出小图 */
	private static Image cropSprite(Image source, int index, int width, int height, int transform) {
		// The tile index is laid out row by row across the sheet. For example, a 64 pixel wide
		// sheet has 4 columns, so index 6 maps to x 32 and y 16.
		return cropImage(source, index % (source.getWidth() / width) * width, index / (source.getWidth() / width) * height, width, height, transform);
	}

	/** 画对话框以及文字 */
	public final void drawMessage() {
		if (menuChoice > 0) {
			drawDialog("", 0, 70, 240, 26, 1);
			int linesWidth = 0;
			graphics.setColor(0);
			if (hintLines.length > 1) {
				// With two or more lines, linesWidth is the total width of all lines. Only the first two
				// are drawn, starting at 120 - linesWidth/2 - 10, with a 20 pixel gap between them where
				// the icon is placed.
				for (int i = 0; i < hintLines.length; ++i) {
					linesWidth += host.font.stringWidth(hintLines[i]);
				}
				drawText(graphics, hintLines[0], 120 - linesWidth / 2 - 10, 77, 20);
				drawText(graphics, hintLines[1], 120 - linesWidth / 2 - 10 + host.font.stringWidth(hintLines[0]) + 20, 77, 20);
			} else {
				// A single line is centred with anchor 17 and linesWidth stays 0, so any icon is drawn at
				// 110 plus the width of the line.
				drawText(graphics, hintLines[0], 120, 77, 17);
			}
			if (messageIcon > -1 && messageIcon < 20) {
				graphics.drawImage(itemIcons[messageIcon], 120 - linesWidth / 2 - 10 + host.font.stringWidth(hintLines[0]), 73, 20);
				return;
			}
			if (messageIcon == -2) {
				graphics.drawImage(categoryIcons[buffer[givenEquipId]], 120 - linesWidth / 2 - 10 + host.font.stringWidth(hintLines[0]), 73, 20);
			}
		}
	}

	private void drawHint() {
		// The area title appears only on the map phase -10, while its timer is positive, and is
		// indexed by the gameMap's map id.
		if (this.hintTimer > 0 && phase == -10 && this.areaNames != null) {
			drawSmallPanel(0, 0);
			this.graphics.setColor(3284998);
			drawText(this.graphics, this.areaNames[this.gameMap.areaId], 44, 4, 17);
		}
	}

	public final void loadScene() {
		final byte[] dat = this.readDataChunk(3);
		// Parsing of chunk 3 starts at offset 2 of the chunk.
		readPos = 2;
		animSets = readShort4dArray(dat);

		// Each entry is indexed by gameMap.areaId in drawHint, so the order must match the map
		// numbering.
		areaNames = new String[]{"后山小径","老宅前院","老宅后院","南郊香居","南郊水岸","南郊树林","杏花小路","南郊渔场","西郊岔路","西郊树林","西郊药谷","西郊野居","深幽洞1层","深幽洞2层","深幽洞3层","深幽洞4层","深幽洞","东湖小岛","山洞1层","山洞2层","山洞","泗水镇","泗水镇南","东湖镇","东湖镇东","杏 花 村","杏 花 林","东郊小径","东郊野外","东郊绿林","东郊曲径","东郊密林","东湖小路","深幽废宅","深幽僻径","深幽乱坟","深幽枯地","深幽小径","杏花小路","还阳洞1层","还阳洞2层","还阳洞3层","试炼窟1层","试炼窟2层","试炼窟3层","试炼窟2层","试炼窟3层","蓬莱小路","蓬莱云径","蓬莱云峰","蓬莱仙阁","药  铺","民  宅","民  宅","客  栈","铁 匠 铺","后山古宅","小 翠 家","阴 阳 道","盘妖小径","百 目 村","百目崖北","百目崖南","舆  台","舆  台","舆  台","仪 式 场","隐 秘 崖","千 妖 径","千 妖 径","千 妖 径","民  宅","民  宅","王靖之宅","民  宅","百 花 坊","杨  宅","东湖书院","客  栈","商 铺 行"};
		// All seven inventory groups are cleared, including 4 and 5, which resetInventory leaves
		// alone.
		for (byte i = (byte) (itemLists.length - 1); i >= 0; --i) {
			itemLists[i].removeAllElements();
		}
	}

    /*
     * Loads game tables from numbered data chunks into shared arrays, draws the character status
     * screens, dialog frames and stat bars, and drives parts of the shop menu, target selection and
     * post-battle progression. The loaders fill fields such as stats, levelExp, skillStep, skillSteps
     * and skillLevels, which the drawing and progression methods then index by member number. Screen
     * flow is kept in byte fields: phase holds the current screen code, and cursor, timer and subState
     * are reset whenever a method switches phase. After a battle, refreshAvailable picks the standing
     * members and adds experience, and updateReadyLists applies skill upgrades for members that
     * reached a five-level step before it either opens the learn screen or calls leaveScene.
     */





    public byte[] buffer;



    public int modeIndex = 1;






    public byte secondaryCursor;








    public Image[] animFrames;






    public byte subMode = 0;



    public byte scrollFlag = 0;

    public byte waitFlag = 0;








    public String triggerText;

    public String softKeyText;












    public byte[] readyLearners;





    public short[][][] animData;

    public byte[][][] poseSequences;





    /**
     * Experience required per level, indexed by level - 1.
     */
    public int[] levelExp;





    public String[] buffNames;






    public byte viewFlag;


    public byte promptFlag;

    public short[][][] groupTable;

    public byte confirmFlag;

    /*** Reads the tables stored in data chunk 5. */
    public final void loadUnitData() {
        // The chunk is read as a sequence of tables; each reader continues from the shared
        // readPos, so the order of the calls below must follow the chunk layout.
        byte data[] = readDataChunk(5);
        // Table data starts two bytes into the chunk.
        readPos = 2;
        animData = readShort3dArray(data);
        stats = readInt2dArray(data);
        itemNames = readStringGrid(data);
        buffer = readByteArray(data);
        equipBonuses = readShort2dArray(data);
        itemPrices = readInt2dArray(data);
        buffNames = readStringArray(data);
        // Entries 7 to 9 are replaced after reading, so the stored array must hold at least ten
        // strings.
        buffNames[7] = "\u82cd\u5fc6\u77f3\u80fd\u4fdd\u5b58\u6e38\u620f\u8fdb\u5ea6";
        buffNames[8] = "\u6309\u5de6\u8f6f\u952e\u6253\u5f00\u4eba\u7269\u754c\u9762";
        buffNames[9] = "\u6309\u53f3\u8f6f\u952e\u6253\u5f00\u7cfb\u7edf\u754c\u9762";
        helpTexts = readStringArray(data);
        dropTable = readByteArray2d(data);
        spriteIds = readShortArray(data);
        poseSetIds = readShortArray(data);
        // The result is not kept, but the call stays so that the following tables are read from
        // the same position.
        readShortArray(data);
        poseSequences = readByteArray3d(data);
        // Also read only to move past this table; its result is not kept.
        readByteArray3d(data);
        charTypes = readByteArray3d(data);
        skillSteps = readByteArray4d(data);
    }

    /*** Reads the tables stored in data chunk 6 and builds the help texts. */
    public final void loadDialogData() {
        // Same sequential layout as chunk 5: reading starts at offset 2 and the call order below
        // must match the stored table order.
        byte data[] = readDataChunk(6);
        readPos = 2;
        tileLayers = readShort3dArray(data);
        dialogTexts = readStringArray(data);
        // Replaces only the first entry equal to the given text; the break stops after one match,
        // and no match leaves the array unchanged.
        for (int i = 0; i < dialogTexts.length; i++)
        {
            if (dialogTexts[i].equals("\u300a\u804a\u658b\u4e8c\u2014\u5996\u9b54\u9053\u300b"))
            {
                dialogTexts[i] = "\u300a\u804a\u658b\u4e8c\u2014\u9b3c\u72d0\u60c5\u4ec7\u300b";
                break;
            }
        }

        groupTable = readShort3dArray(data);
        accessoryTexts = readStringArray(data);
        // Result not kept; the read still has to happen before accessoryTexts' successors are read.
        readStringGrid(data);
        // Both soft-key labels must be set before helpEntries is built, because entries 3 to 6
        // embed them.
        triggerText = "\u53f3\u8f6f\u952e";
        softKeyText = "\u5de6\u8f6f\u952e";
        // Ten pairs of {title, body} text.
        helpEntries = new String[][] {
            {
                "\u6e38\u620f\u7b80\u4ecb", "\u6e38\u620f\u4ee5\u540d\u8457\u300a\u804a\u658b\u5fd7\u5f02\u300b\u4e3a\u84dd\u672c\uff0c\u8bb2\u8ff0\u4e86\u4e00\u6bb5\u51c4\u7f8e\u7684\u7231\u60c5\u6545\u4e8b"
            }, {
                "\u4ec0\u4e48\u662f\u4e94\u884c", "\u653b\u51fb\u654c\u4eba\u65f6\u5982\u679c\u51fa\u73b0\u201c \u514b \u201d\u5219\u4f24\u5bb3\u8f83\u9ad8\uff0c\u53cd\u4e4b\u201c \u751f \u201d\u5219\u8f83\u5c11"
            }, {
                "\u5982\u4f55\u67e5\u770b\u4efb\u52a1", "\u6309\u30101\u3011\u952e\u67e5\u770b\u5f53\u524d\u4e3b\u7ebf\u4efb\u52a1"
            }, {
                "\u5982\u4f55\u4f7f\u7528\u6cd5\u672f", (new StringBuffer()).append("\u5728\u3010").append(softKeyText).append("\u3011\u83dc\u5355\u4e2d\u9009\u3010\u6cd5\u672f\u3011\u6216\u6218\u6597\u4e2d\u9009\u3010\u6280\u3011\u6765\u4f7f\u7528").toString()
            }, {
                "\u5982\u4f55\u66f4\u6362\u88c5\u5907", (new StringBuffer()).append("\u5728\u3010").append(softKeyText).append("\u3011\u83dc\u5355\u4e2d\u9009\u3010\u88c5\u5907\u3011\u6765\u66f4\u6362\u65b0\u7684\u6b66\u5668\u9632\u5177").toString()
            }, {
                "\u5982\u4f55\u4f7f\u7528\u9053\u5177", (new StringBuffer()).append("\u5728\u3010").append(softKeyText).append("\u3011\u83dc\u5355\u4e2d\u9009\u3010\u9053\u5177\u3011\u6216\u6218\u6597\u4e2d\u9009\u3010\u7269\u3011\u6765\u4f7f\u7528").toString()
            }, {
                "\u5982\u4f55\u4fdd\u5b58\u6e38\u620f", (new StringBuffer()).append("\u6309\u3010").append(triggerText).append("\u3011\u9009\u62e9\u3010\u4fdd\u5b58\u6e38\u620f\u3011\u6216\u901a\u8fc7\u3010\u9999\u7089\u3011\u4fdd\u5b58\u6e38\u620f").toString()
            }, {
                "\u5982\u4f55\u6253\u9020\u88c5\u5907", "\u5728\u5404\u5730\u7684\u94c1\u5320\u548c\u88c1\u7f1d\u5904\u90fd\u53ef\u6253\u9020\u88c5\u5907"
            }, {
                "\u5982\u4f55\u66f4\u6362\u88c5\u5907", "\u6b66\u5668\u548c\u9632\u5177\u90fd\u6709\u4f7f\u7528\u7b49\u7ea7\u8981\u6c42\uff0c\u8fbe\u5230\u76f8\u5e94\u7684\u8981\u6c42\u5373\u53ef\u4f7f\u7528"
            }, {
                "\u5982\u4f55\u79fb\u52a8", "\u6309\u3010 2\uff0c4\uff0c6\uff0c8 \u3011\u952e\u79fb\u52a8\u6216\u6309\u5bfc\u822a\u952e\u79fb\u52a8"
            }
        };
        // These three tables follow the skipped grid in the chunk, so they are read last.
        requiredLevels = readByteArray(data);
        avatarIndex = readByteArray(data);
        classNames = readStringArray(data);
    }

    /*** Draws the left soft-key icon. */
    public final void drawLeftKey()
    {
        // Anchor 20 is TOP|LEFT, so the icon sits in the bottom-left corner at y 303.
        graphics.drawImage(host.icons[0], 0, 303, 20);
    }

    /*** Draws the right soft-key icon. */
    public final void drawRightKey() {
        // Anchor 24 is TOP|RIGHT, so the icon's right edge lines up with x 240.
        graphics.drawImage(host.icons[1], 240, 303, 24);
    }

    private static int randomBelow(int bound) {
        return GameCanvas.randomInt(bound);
    }

    /*** Whether the last key is the left soft key, the fire key or 5. */
    private boolean isConfirmKey()
    {
        return keyCode == -6 || keyCode == 53 || keyCode == -5;
    }

    /*** Loads the background images and the pointer image. */
    public final void loadBackgrounds() {
        backImages = new Image[3];
        backImages[0] = GameCanvas.loadImage("/bj/0.png");
        backImages[1] = GameCanvas.loadImage("/bj/_0.png");
        backImages[2] = GameCanvas.loadImage("/bj/__0.png");
        battleBgImage = GameCanvas.loadImage("/finger.png");
    }

    /*** Loads the command icons and the battle images. */
    public final void loadBattleImages() {
        battleImages = new Image[4];
        animFrames = new Image[11];
        for (int i = 0; i < animFrames.length; i++) {
            animFrames[i] = GameCanvas.loadImage((new StringBuffer()).append("/zhiling/").append(
                    i).append(".png").toString());
        }

        battleImages[0] = GameCanvas.loadImage("/battle_0.png");
        battleImages[1] = GameCanvas.loadImage("/battle_1.png");
        battleImages[2] = GameCanvas.loadImage("/battle_2.png");
        battleImages[3] = GameCanvas.loadImage("/battle_3.png");
    }

    /*** Draws a member's name, element, level, gold and experience bar. */
    private void drawStats(int member)
    {
        // Five element names indexed by stats[member][9], so that value must lie in 0 to 4.
        String elementLabels[] = {
            "\u91D1", "\u6728", "\u6C34", "\u706B", "\u571F"
        };
        graphics.setColor(0xe4e4aa);
        SpriteDrawer.drawText(graphics, classNames[member], 124, 36, 40);
        SpriteDrawer.drawText(graphics, elementLabels[stats[member][9]], 112, 91, 33);
        // Levels of 60 and above are always shown as the fixed 60 label.
        if (stats[member][8] >= maxLevel) {
            SpriteDrawer.drawText(graphics, "60 \u7ea7", 124, 59, 40);
        } else {
            SpriteDrawer.drawText(graphics, (new StringBuffer()).append(
                    stats[member][8]).append(" \u7ea7").toString(), 124, 59, 40);
        }
        graphics.drawImage(coinIcon, 12, 108, 20);
        drawDigits(graphics, 70, 110, String.valueOf(gold));
        // Experience bar maximum: levelExp[maxLevel - 1] at or above the cap, otherwise levelExp[level
        // - 1]; for example level 12 below a cap of 60 uses levelExp[11]. A level of 0 would index
        // -1.
        if (stats[member][8] >= maxLevel) {
            drawStatBar(43, 141, stats[member][10], levelExp[maxLevel - 1], 1, 70);
            drawDigits(
                    graphics,
                    47,
                    131,
                    (new StringBuffer()).append(
                            String.valueOf(stats[member][10])).append("/").append(
                            String.valueOf(levelExp[maxLevel - 1])).toString());
        } else {
            drawStatBar(43, 141, stats[member][10], levelExp[stats[member][8] - 1], 1,
                    70);
            drawDigits(
                    graphics,
                    47,
                    131,
                    (new StringBuffer()).append(
                            String.valueOf(stats[member][10])).append("/").append(
                            String.valueOf(levelExp[stats[member][8] - 1]))
                            .toString());
        }
    }

    /*** Draws a two-line bar filled in proportion to value / max. */
    private void drawStatBar(int x, int y, int value, int max, int colorIndex, int width) {
        // Integer division truncates: value 30, max 120, width 70 gives 2100 / 120 = 17 pixels;
        // max must not be zero.
        int filled = (value * width) / max;
        graphics.setColor(0x563717);
        // Dark background strip one pixel left of x, width + 3 wide and four rows high; the two
        // coloured lines cover rows y + 1 and y + 2 from x to x + filled.
        graphics.fillRect(x - 1, y, width + 3, 4);
        graphics.setColor(barColors[colorIndex][0]);
        graphics.drawLine(x, y + 1, x + filled, y + 1);
        graphics.setColor(barColors[colorIndex][1]);
        graphics.drawLine(x, y + 2, x + filled, y + 2);
    }

    /*** Draws the slot icons and the names of the equipped items. */
    private void drawEquipment(int actor)
    {
        graphics.setColor(0x322006);
        // One row per slot, 26 pixels apart from y 162; the icon comes from equipIconIds and the
        // name is drawn only for a filled slot.
        for (int i = 0; i < equipSlots[actor].length; i++) {
            graphics.drawImage(categoryIcons[equipIconIds[actor][i]], 124,
                    162 + i * 26, 17);
            if (equipSlots[actor][i] != -1) {
                SpriteDrawer.drawText(graphics, itemNames[1][equipSlots[actor][i]], 184, 163 + i * 26, 17);
            }
        }

    }

    /*** Draws the attribute labels, the two bars and the attribute values. */
    private void drawDetails(int actor) {
        graphics.setColor(0x322006);
        // Five labels 26 pixels apart starting at y 14, in the same rows as the values drawn
        // below.
        for (int i = 0; i < 5; i++) {
            SpriteDrawer.drawText(graphics, attributeNames[i], 138, 14 + 26 * i, 20);
        }

        // The two bars share the label column layout: first pair uses colour style 0 at y 29,
        // second pair style 1 at y 55.
        drawStatBar(162, 29, stats[actor][0], stats[actor][1], 0, 46);
        drawStatBar(162, 55, stats[actor][2], stats[actor][3], 1, 46);
        drawDigits(graphics, 166, 18, (new StringBuffer())
                .append(String.valueOf(stats[actor][0])).append("/")
                .append(String.valueOf(stats[actor][1])).toString());
        drawDigits(graphics, 166, 44, (new StringBuffer())
                .append(String.valueOf(stats[actor][2])).append("/")
                .append(String.valueOf(stats[actor][3])).toString());
        drawDigits(graphics, 170, 72, String.valueOf(stats[actor][4]));
        drawDigits(graphics, 170, 98, String.valueOf(stats[actor][5]));
        drawDigits(graphics, 170, 124, String.valueOf(stats[actor][12]));
    }

    /*** Draws a framed dialog box; style 0 centres a box sized to the title. */
    public final void drawDialog(String title, int x, int y, int width, int height, int style) {
        // The box is widened by 11 pixels on each side and made 5 pixels taller than requested.
        width += 22;
        x -= 11;
        height += 5;
        if (!title.equals("")) {
            // A non-empty title moves the whole box 50 pixels down.
            y += 50;
        }
        if (helper == null) {
            // Created on first use and kept in the field for later calls.
            helper = new GraphicsHelper(graphics);
        }
        if (style == 0) {
            // Style 0 ignores x and width: a 4-character title gives 4 * 20 + 15 = 95, and since
            // subtraction binds tighter than the shift, boxX = (240 - 95) >> 1 = 72.
            int boxWidth = title.length() * 20 + 15;
            int boxX = 240 - boxWidth >> 1;
            graphics.setColor(0x97a995);
            graphics.fillRect(boxX, y, boxWidth, height);
            graphics.setColor(0);
            graphics.drawRect(boxX, y, boxWidth - 1, height - 1);
            graphics.drawRect(boxX + 2, y + 2, boxWidth - 5, height - 5);
            graphics.setColor(0xe5d1a7);
            graphics.drawRect(boxX + 1, y + 1, boxWidth - 3, height - 3);
            // Corner pieces: the bottom ones sit at y + height - 7 and the right ones 4 pixels in
            // from the right edge; the title is centred at x 120.
            graphics.drawImage(kuangImage, 120 - boxWidth / 2 + 2, y + 15 + height - 22, 17);
            GraphicsHelper.drawRegionFrame(kuangImage, 120
                    + boxWidth / 2 - 4, y + 15 + height - 22, 17, 4);
            GraphicsHelper.drawRegionFrame(kuangImage, 120
                    - boxWidth / 2 + 2, y, 17, 2);
            GraphicsHelper.drawRegionFrame(kuangImage, 120
                    + boxWidth / 2 - 4, y, 17, 2);
            graphics.setColor(0);
            SpriteDrawer.drawText(graphics, title, 120, y + 4, 17);
        } else {
            // Other styles use the adjusted x and width as given, with the title drawn
            // left-aligned 20 pixels in.
            graphics.setColor(0x97a995);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(0);
            graphics.drawRect(x, y, width - 1, height - 1);
            graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
            graphics.setColor(0xe5d1a7);
            graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
            graphics.drawImage(kuangImage, x, y + 15 + height - 22, 20);
            GraphicsHelper.drawRegionFrame(kuangImage, x + width
                    - 8, y + 15 + height - 22, 20, 4);
            GraphicsHelper.drawRegionFrame(kuangImage, x, y, 20, 2);
            GraphicsHelper.drawRegionFrame(kuangImage, x + width
                    - 8, y, 20, 2);
            graphics.setColor(0);
            SpriteDrawer.drawText(graphics, title, x + 20, y + 3, 20);
        }
    }

    /*** Draws a small framed panel of 88 x 27 pixels. */
    private void drawSmallPanel(int x, int y) {
        // Same frame as drawDialog's non-zero style with a fixed size, so the right corners sit at
        // x + 80 and the bottom ones at y + 20.
        graphics.setColor(0x97a995);
        graphics.fillRect(x, y, 88, 27);
        graphics.setColor(0);
        graphics.drawRect(x, y, 88 - 1, 27 - 1);
        graphics.drawRect(x + 2, y + 2, 88 - 5, 27 - 5);
        graphics.setColor(0xe5d1a7);
        graphics.drawRect(x + 1, y + 1, 88 - 3, 27 - 3);
        graphics.drawImage(kuangImage, x, y + 15 + 5, 20);
        GraphicsHelper.drawRegionFrame(kuangImage, x + 72 + 8, y + 15 + 5,
                20, 4);
        GraphicsHelper.drawRegionFrame(kuangImage, x, y, 20, 2);
        GraphicsHelper.drawRegionFrame(kuangImage, x + 72 + 8, y, 20, 2);
    }

    /*** Opens the menu that belongs to the current category. */
    public final void openMenu()
    {
        // The first menu item depends on the category; the last two labels are shared by all shop
        // categories.
        String labels[] = {
            "\u8d2d\u4e70", "\u953b\u9020", "\u7f1d\u7eab", "\u51fa\u552e", "\u79bb\u5f00"
        };
        // Maps category to label: categories 0 to 3 use label 0, 4 uses label 1 and 5 uses label
        // 2; for example category 4 yields labels[1], labels[3], labels[4].
        byte labelIndex[] = {
            0, 0, 0, 0, 1, 2
        };
        // Every category clears the hint timer and records itself in savedCategory, even those whose
        // cases change nothing else.
        hintTimer = -1;
        savedCategory = category;
        switch (category) {
        default:
            break;

        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            phase = -19;
            menuItems = (new String[] {
                labels[labelIndex[category]], labels[3], labels[4]
            });
            visibleRows = 4;
            break;

        case 6:
            gameMap.draw(graphics);
            cursor = 0;
            phase = 100;
            timer = 0;
            subState = 0;
            break;

        case 7:
        case 8:
        case 9:
            break;

        case 10:
            phase = 100;
            timer = 0;
            subState = 0;
            // Same entry into phase 100 as category 6, but with blinkFlag set and without drawing
            // the gameMap or resetting cursor.
            blinkFlag = 1;
            break;
        }
    }

    /**
     * Steps back through opponent slots with wraparound: with partyCount 3 and six actor rows,
     * slot 3 goes to 2, which is below partyCount, so it wraps to 5.
     */
    private void selectPrevious() {
        enemyTarget--;
        if (enemyTarget < partyCount) {
            enemyTarget = (byte) (actorStates.length - 1);
        }
        // pickTarget runs only when more than one opponent row exists; with a single opponent the
        // slot changes but no new target is picked.
        if (actorStates.length - partyCount > 1) {
            pickTarget(actionTable[commandActor][0], chosenSkill,
                    commandActor, enemyTarget);
        }
    }

    /*** Moves to the next opponent slot, wrapping to the first one. */
    private void selectNext() {
        enemyTarget++;
        // With partyCount 3 and six actor rows, moving from slot 5 to 6 passes the last row and
        // wraps back to 3.
        if (enemyTarget > (byte) (actorStates.length - 1)) {
            enemyTarget = partyCount;
        }
        if (actorStates.length - partyCount > 1) {
            pickTarget(actionTable[commandActor][0], chosenSkill,
                    commandActor, enemyTarget);
        }
    }

    private void resetPhase() {
        phase = -91;
    }

    /*** Collects the party members still standing and adds the gained experience to those below the level cap. */
    private void refreshAvailable() {
        // Two passes: the first counts standing members so the array can be sized exactly, the
        // second fills it.
        byte count = 0;
        for (int i = 0; i < partyCount; i++) {
            if (battleStats[i][0] > 0) {
                count++;
            }
        }

        actionTable = null;
        actionTable = new byte[count][1];
        int index = 0;
        // Member indices keep their order: with partyCount 3 and [0] values 10, 0, 5, actionTable
        // becomes {{0}, {2}}.
        for (int j = 0; j < partyCount; j++) {
            if (battleStats[j][0] > 0) {
                actionTable[index][0] = (byte) j;
                index++;
            }
        }

        for (int k = 0; k < actionTable.length; k++) {
            // Members at or above the level cap get no experience.
            if (battleStats[actionTable[k][0]][8] < maxLevel) {
                int row[] = battleStats[actionTable[k][0]];

                row[10] += expGained;
            }
        }

    }

    /*** Finds members that reached a new skill step (every 5 levels below 56) and applies the skill upgrades. */
    private void updateReadyLists(int members[][], byte ids[], byte partyIds[],
            int source) {
        learnerIds = null;
        readyLearners = null;
        byte count = 0;
        // With source 0, ids holds member indices directly; with source 1, ids holds actorStates
        // rows whose [0] gives the member index.
        if (source == 0) {
            for (int i = 0; i < ids.length; i++) {
                // A member qualifies while its level is below 56 and equals skillStep * 5; for
                // example skillStep 2 qualifies at level 10 only.
                if (members[ids[i]][8] < 56
                        && members[ids[i]][8] == skillStep[ids[i]] * 5) {
                    count++;
                }
            }

            learnerIds = new byte[count];
            int n = 0;
            for (int j = 0; j < ids.length; j++) {
                if (members[ids[j]][8] < 56
                        && members[ids[j]][8] == skillStep[ids[j]] * 5) {
                    learnerIds[n] = ids[j];
                    n++;
                }
            }

            // focusIndex records which source filled learnerIds, 0 for member ids and 1 for
            // actorStates rows.
            focusIndex = 0;
        } else if (source == 1) {
            for (int i = 0; i < ids.length; i++) {
                if (members[actorStates[ids[i]][0]][8] < 56
                        && members[actorStates[ids[i]][0]][8] == skillStep[actorStates[ids[i]][0]] * 5) {
                    count++;
                }
            }

            learnerIds = new byte[count];
            int n = 0;
            for (int j = 0; j < ids.length; j++) {
                if (members[actorStates[ids[j]][0]][8] < 56
                        && members[actorStates[ids[j]][0]][8] == skillStep[actorStates[ids[j]][0]] * 5) {
                    learnerIds[n] = (byte) actorStates[ids[j]][0];
                    n++;
                }
            }

            focusIndex = 1;
        }
        // The party list is checked against stats rather than members, again counting first so
        // readyLearners can be sized exactly.
        byte partyCountReady = 0;
        for (int i = 0; i < partyIds.length; i++) {
            if (stats[partyIds[i]][8] < 56
                    && stats[partyIds[i]][8] == skillStep[partyIds[i]] * 5) {
                partyCountReady++;
            }
        }

        readyLearners = new byte[partyCountReady];
        int n = 0;
        for (int i = 0; i < partyIds.length; i++) {
            if (stats[partyIds[i]][8] < 56
                    && stats[partyIds[i]][8] == skillStep[partyIds[i]] * 5) {
                readyLearners[n] = partyIds[i];
                n++;
            }
        }

        if (readyLearners != null) {
            for (int i = 0; i < readyLearners.length; i++) {
                // Applies every {skill, value} pair of the member's current step, then advances
                // skillStep so the same step is not applied again.
                for (int k = 0; k < skillSteps[readyLearners[i]][skillStep[readyLearners[i]] - 1].length; k++) {
                    skillLevels[readyLearners[i]][skillSteps[readyLearners[i]][skillStep[readyLearners[i]] - 1][k][0]] = (short) skillSteps[readyLearners[i]][skillStep[readyLearners[i]] - 1][k][1];
                }

                skillStep[readyLearners[i]]++;
            }

        }
        // When any learner exists, only the first one (cursor 0) has its step applied here; the
        // method then switches to the learn screen and returns without calling leaveScene.
        if (learnerIds.length >= 1) {
            phase = -23;
            timer = 0;
            cursor = 0;
            for (int k = 0; k < skillSteps[learnerIds[cursor]][skillStep[learnerIds[cursor]] - 1].length; k++) {
                skillLevels[learnerIds[cursor]][skillSteps[learnerIds[cursor]][skillStep[learnerIds[cursor]] - 1][k][0]] = (short) skillSteps[learnerIds[cursor]][skillStep[learnerIds[cursor]] - 1][k][1];
            }

            skillStep[learnerIds[cursor]]++;
            host.tick = 0;
            gameMap.draw(graphics);
            return;
        }
        // Reached only when no learner qualified.
        leaveScene();
    }

    /*
     * Sets up, runs and closes a turn-based battle on top of SpriteDrawer. startBattle builds the
     * actor list from roster, with party slots first and then enemies that are either drawn at
     * random or passed in. It copies each unit's stats row into battleStats and sorts order into turn order.
     * applySkillEffect then changes battleStats and damageTable for the actor at order[turnIndex], and
     * prepareBattle ends the fight by writing battleStats back into stats and choosing the next phase. Every
     * per-actor array shares actorStates' indices, so all of them must be reallocated whenever
     * actorStates is.
     */
   


	/*战斗单位数据*/
//	变量名：actorStates 双位数组，行: 战斗单位, 列: 
//      0: 单位编号
//      1、2: 取自 battlePositions
//      3: 当前状态码, 0为正常
	

	/*图片*/
	

    public byte []hitCounts;




    /**
     * Per encounter group, the unit ids a random encounter draws from.
     */
    public byte[][] dropTable;
    /**
     * Row 0 is a flag per entry (0 puts the row 1 id into the party, 1 into reserveIds and
     * learnerIds), and row 1 is the unit id.
     */
    public byte[][] roster;
    /**
     * Rows 0 to 2 give columns 1 and 2 of actorStates for party slots, and rows 3 to 5 do so for
     * enemy slots.
     */
    public byte[][] battlePositions;
    public int total;
    /**
     * Percent of the maximum column that item kinds 0 to 2 and 4 to 6 restore.
     */
    public int[] effectScale;
	private void prepareBattle() {
        order = null;
        reserveIds = null;
        {
            // Counted first so that order can be allocated at its exact size, then filled with the
            // same test: column 8 below maxLevel and column 10 above levelExp[column 8 - 1].
            byte count = 0;
            for (int i = 0; i < partyCount; ++i) {
                if (battleStats[i][8] < maxLevel) {
                    if (battleStats[i][10] > levelExp[battleStats[i][8] - 1]) {
                        ++count;
                    }
                }
            }

            order = new byte[count];
            int index = 0;
            for (int i = 0; i < partyCount; ++i) {
                if (battleStats[i][8] < maxLevel) {
                    if (battleStats[i][10] > levelExp[battleStats[i][8] - 1]) {
                        order[index] = (byte) i;
                        ++index;
                    }
                }
            }
        }

        // reserveIds takes the row 1 id of every flag-1 entry, counted and then filled in the same
        // way.
        byte flagCount = 0;
        for (int i = 0; i < roster[0].length; ++i) {
            if (roster[0][i] == 1) {
                ++flagCount;
            }
        }
        reserveIds = new byte[flagCount];
        int reserveIndex = 0;
        for (int i = 0; i < roster[0].length; ++i) {
            if (roster[0][i] == 1) {
                reserveIds[reserveIndex] = roster[1][i];
                ++reserveIndex;
            }
        }

        // learnerIds uses the same flag test as reserveIds, so both arrays end up with the same ids.
        byte learnerCount = 0;
        for (int i = 0; i < roster[0].length; ++i) {
            if (roster[0][i] == 1) {
                ++learnerCount;
            }
        }

        learnerIds = null;
        learnerIds = new byte[learnerCount];
        int learnerIndex = 0;
        for (int i = 0; i < roster[0].length; ++i) {
            if (roster[0][i] == 1) {
                learnerIds[learnerIndex] = roster[1][i];
                ++learnerIndex;
            }
        }




        if (order.length >= 1) {
            phase = 45;
            // Party slots at zero or below come back with 20% of columns 1 and 3 in columns 0 and
            // 2; for example 250 gives 50 with integer division.
            for (int i = 0; i < partyCount; i++) {
                if (battleStats[i][0] <= 0) {
                    battleStats[i][0] = (short) (battleStats[i][1] * 20/100);
                    battleStats[i][2] = (short) (battleStats[i][3] * 20/100);
                }
            }
            for (int i = 0; i < partyCount; i++) {
                // Copies the whole battleStats row over the unit's stats row; this must come before the
                // equipment subtraction below, which then acts on stats.
                System.arraycopy(battleStats[i], 0, stats[actorStates[i][0]], 0, battleStats[i].length);
            }
            for (int i = 0; i < partyCount; i++) {
                // Slot 0 lowers stats column 4, slots 1 and 2 both lower column 5, and slot 3
                // lowers columns 1 and 3, each by the matching equipBonuses column.
                if (equipSlots[actorStates[i][0]][0] != -1) {
                    stats[actorStates[i][0]][4] -= equipBonuses[equipSlots[actorStates[i][0]][0]][0];
                }

                if (equipSlots[actorStates[i][0]][1] != -1) {
                    stats[actorStates[i][0]][5] -= equipBonuses[equipSlots[actorStates[i][0]][1]][1];
                }
                if (equipSlots[actorStates[i][0]][2] != -1) {
                    stats[actorStates[i][0]][5] -= equipBonuses[equipSlots[actorStates[i][0]][2]][1];
                }

                if (equipSlots[actorStates[i][0]][3] != -1) {
                    stats[actorStates[i][0]][1] -= equipBonuses[equipSlots[actorStates[i][0]][3]][2];
                    stats[actorStates[i][0]][3] -= equipBonuses[equipSlots[actorStates[i][0]][3]][3];
                }
            }

            timer = 0;
            // order holds party indices here, so order[0] is the first qualifying party slot, and
            // its unit id is what gets passed on.
            gainLevel(actorStates[order[timer]][0]);
            activeSlot = 0;
            // Actors with status 4 keep their frame position; all others are reset.
            for (int i = 0; i < actorStates.length; i++) {
                if (actorStates[i][3] != 4) {
                    actorFrame[i] = 0;
                }
            }
        } else {
            // Same write-back as the branch above, without the upgrade step, followed by phase
            // -11.
            for (int i = 0; i < partyCount; i++) {
                if (battleStats[i][0] <= 0) {
                    battleStats[i][0] = (short) (battleStats[i][1] * 20/100);
                    battleStats[i][2] = (short) (battleStats[i][3] * 20/100);
                }
            }
            for (int i = 0; i < partyCount; i++) {
                System.arraycopy(battleStats[i], 0, stats[actorStates[i][0]], 0, battleStats[i].length);
            }
            for (int i = 0; i < partyCount; i++) {
                if (equipSlots[actorStates[i][0]][0] != -1) {
                    stats[actorStates[i][0]][4] -= equipBonuses[equipSlots[actorStates[i][0]][0]][0];
                }

                if (equipSlots[actorStates[i][0]][1] != -1) {
                    stats[actorStates[i][0]][5] -= equipBonuses[equipSlots[actorStates[i][0]][1]][1];
                }
                if (equipSlots[actorStates[i][0]][2] != -1) {
                    stats[actorStates[i][0]][5] -= equipBonuses[equipSlots[actorStates[i][0]][2]][1];
                }

                if (equipSlots[actorStates[i][0]][3] != -1) {
                    stats[actorStates[i][0]][1] -= equipBonuses[equipSlots[actorStates[i][0]][3]][2];
                    stats[actorStates[i][0]][3] -= equipBonuses[equipSlots[actorStates[i][0]][3]][3];
                }
            }

            phase = -11;
            battleImages = null;
            backImages = null;
		}
	}



/**
 * 开始战斗
 */
	public final void startBattle(int group, int firstEnemy, int secondEnemy, int thirdEnemy) {
	// Rebuilt from zero each battle; enemies close to the party's lowest column 8 add to it below.
	expGained = 0; /* 奖励 */
	{
		byte partySize = 0;
        for (int i = 0; i < roster[0].length; i++) {
            if (roster[0][i] == 0) ++partySize;
        }

		/*1. 随机生成对手数量*/
		int number = 0;
		{
			if(encounterMode == 0){
				// With roll from randomBelow(8), 0 and 1 give one enemy, 2 to 4 give two, and the rest
				// give three; a larger party uses randomBelow(10) with cut points 2 and 6.
				if(partySize == 1){
					number = 1;
				}else if(partySize == 2){
					int roll;
					if((roll = randomBelow(8)) < 2){
						number = 1;
					}else if(roll < 5){
						number = 2;
					}else{
						number = 3;
					}
				}else{
					int roll;
					if((roll = randomBelow(10)) < 2){
						number = 1;
					}else if(roll < 6){
						number = 2;
					}else{
						number = 3;
					}
				}
			}else if(encounterMode == 1){
                // group is the enemy count here, and only the values 1 to 3 get ids assigned
                // below.
                number = group;
			}
            
            partyCount = partySize;
            // Party slots come first (0 to partySize-1) and enemies follow; every per-actor array
            // below is sized from this length.
            actorStates = new short[partySize + number][4];
            total = number + partySize;

            int slot = 0;
            for (int i = 0; i < roster[0].length; i++) {
                if (roster[0][i] == 0) {
                    actorStates[slot][0] = (short) roster[1][i];
                    ++slot;
                }
            }

            if(encounterMode == 0){
                int length = dropLists[group].length;
                for (int i = partySize; i < actorStates.length; i++) {
                    // Each enemy id is drawn independently from dropTable[group], so repeats are
                    // possible.
                    actorStates[i][0] = (short) dropLists[group][randomBelow(length)];
                }

            }else if(encounterMode == 1){
                // firstEnemy, secondEnemy and thirdEnemy are used as the unit ids of the first,
                // second and third enemy.
                if(group == 1){
                    actorStates[partySize][0] = (short) firstEnemy;
                }else if(group == 2){
                    actorStates[partySize][0] = (short) firstEnemy;
                    actorStates[partySize + 1][0] = (short) secondEnemy;
                }else if(group == 3){
                    actorStates[partySize][0] = (short) firstEnemy;
                    actorStates[partySize + 1][0] = (short) secondEnemy;
                    actorStates[partySize + 2][0] = (short) thirdEnemy;
                }
            }

		}

        for (int i = 0; i < partySize; i++) {
            // A lone party member takes template row 1 and a lone enemy row 4, the rows the middle
            // member of three would get; otherwise rows follow slot order.
            if (partySize == 1) {
                actorStates[i][1] = (short) battlePositions[1][0];
                actorStates[i][2] = (short) battlePositions[1][1];
            } else {
                actorStates[i][1] = (short) battlePositions[i][0];
                actorStates[i][2] = (short) battlePositions[i][1];
            }        
        }

        // With more than one enemy, rows 3, 4 and 5 are used in turn, so at most three enemies
        // fit.
        int nextTemplate = 3;
        for (int i = partySize; i < actorStates.length; i++) {
            if (number == 1) {
                actorStates[i][1] = (short) battlePositions[4][0];
                actorStates[i][2] = (short) battlePositions[4][1];
            } else {
                actorStates[i][1] = (short) battlePositions[nextTemplate][0];
                actorStates[i][2] = (short) battlePositions[nextTemplate][1];
                ++nextTemplate;
            }
        }
		actorFrame = new byte[actorStates.length];
		for(int i = 0;i < actorStates.length;i++){
            actorFrame[i] = 0;
		}
		/*5. 状态初始化*/
		for(int i = 0;i < actorStates.length;i++){
            actorStates[i][3] = 0;
		}

	order = null;
	order = new byte[actorStates.length];
	
	actorAnims = new byte[actorStates.length][5][];
	actionTable = new byte[actorStates.length][8];
	battleStats = new int[actorStates.length][13];
	damageTable = new int[actorStates.length][actorStates.length];
    eventIds = new short[actorStates.length];


{
        int i;
        for (i = 0; i < partyCount; i++) {
        	// Called before battleStats is copied from stats, so anything it writes into stats reaches
        	// this battle's battleStats rows.
        	applyEquipBonus(stats,actorStates[i][0], 0);
        }

		for(i = 0;i < actorStates.length;i++){		
			actionTable[i][3] = 0;
			actionTable[i][4] = 0;
			damageTable[i][i] = 0;
    		// The unit's stats row must be no longer than 13, the width of a battleStats row.
    		System.arraycopy(stats[actorStates[i][0]], 0, battleStats[i], 0, stats[actorStates[i][0]].length);
		}

		for(i = 0;i < partyCount;i++){
    		// Copies references to poseSequences's inner arrays, so actorAnims rows share them; the
    		// entry must have at most 5 elements.
    		System.arraycopy(poseSequences[poseSetIds[actorStates[i][0]]], 0, actorAnims[i], 0, poseSequences[poseSetIds[actorStates[i][0]]].length);
		}

		// i continues from partyCount, so this covers enemy slots only, and all of them use
		// poseSequences[4].
		for(;i < actorStates.length;i++){
    		System.arraycopy(poseSequences[4], 0, actorAnims[i], 0, poseSequences[4].length);
		}

			for(byte k = 0;k < partyCount;k++){
					order[k] = k;
			}
			for (i = 0; i < partyCount; i++) {
				// Runs after battleStats was filled, so any stats changes made here do not reach this
				// battle's battleStats rows.
				applyEquipBonus(stats,actorStates[i][0], 1);
			} 

			for(byte k = 0;k < partyCount;k++){
					order[k] = k;
			}
			// Bubble sort of the party indices by ascending column 8, so order[0] becomes the
			// party slot with the lowest value.
			for(byte n = partyCount;n > 0; n--){
				for(byte m = 0; m< n - 1;m++){
					if((battleStats[order[m + 1]][8]) < (battleStats[order[m]][8])){
				    	byte value = order[m];
						order[m] = order[m + 1];
						order[m + 1] = value;			
				    }
				}
			}
		// An enemy adds its column 10 only if its column 8 is at most 5 below that lowest value;
		// with 12, an enemy at 7 counts and one at 6 does not.
		for (i = partyCount; i < actorStates.length; i++) {
			if (battleStats[order[0]][8] - battleStats[i][8] <= 5) {  
				expGained += battleStats[i][10];
			}
		}

			// order is refilled with every actor index and sorted by descending column 12; the
			// strict comparison keeps ties in index order, so party slots win ties.
			for(byte k = 0;k < battleStats.length;k++){
					order[k] = k;
			}
			for(byte n = (byte)battleStats.length; n > 0; n--){
				for(byte m = 0; m< n - 1 ;m++){
					if((battleStats[order[m + 1]][12]) > (battleStats[order[m]][12])){
				    	byte value = order[m];
						order[m] = order[m + 1];
						order[m + 1] = value;			
				    }
				}
			}
	}
		expGained = expGained;
		// Integer boost, for example 45 becomes 45 + 13 = 58.
		if (expBoost == 1) {
			expGained += expGained * 3 / 10;
		}

	/*7. 加金钱*/
		goldGained = 0;
        for (int i = partyCount; i < actorStates.length; i++) {
            goldGained += battleStats[i][11];
        }

	/*8. 分配引用*/
	statusCodes = null;
	defenseBuff = null;
	defenseBuffTurns = null;
	attackBuff = null;
	attackBuffTurns = null;
	
	statusCodes = new byte[actorStates.length]; 
	statusTurns = new byte[actorStates.length];
	defenseBuff = new int[actorStates.length];
	defenseBuffTurns = new byte[actorStates.length];
	attackBuff = new int[actorStates.length];
	attackBuffTurns = new byte[actorStates.length];
	statusDamage = new int[actorStates.length];
	hitCounts = new byte[actorStates.length];

		
        for (int i = 0; i < actorStates.length; i++) {
            defenseBuffTurns[i] = 0;
            attackBuffTurns[i] = 0;
            statusTurns[i] = 0;
            statusDamage[i] = 0;
            hitCounts[i] = 0;
        }


    // Called with the enemy count once all per-actor arrays exist.
    rollDrops(number);


	commandActor = 0;
}

    }




  /**
   * Reads chunk 4 and parses six tables starting at offset 2; all reads share one buffer and the
   * readPos cursor, so their order must match the chunk's layout.
   */
  private void loadSkillData(){
      {
          byte[] data = readDataChunk(4);

          readPos = 2;
          effectSeqs = readShort3dArray(data);
          skillAnims = readShort2dArray(data);

          skillNames = readStringArray(data);

          skillCosts = readShort2dArray(data);

          skillPower = readShort2dArray(data);

          skillTexts = readStringGrid(data);
      }
  }

          /**
           * Applies the action of the actor at order[turnIndex]. Kind 0 and kind 1 sub-kinds 0 and
           * 1 subtract damageTable amounts from column 0. Kind 1 sub-kinds 2 and 3 restore by
           * skill id. Kind 2 restores by item kind and stores the amount it computed in
           * damageTable.
           */
          private void applySkillEffect(){

					switch(actionTable[order[turnIndex]][0]) {
						case 0:
							// A stored amount of zero or less is replaced by 1 + randomBelow(5) before
							// being subtracted.
							if(damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] <= 0){
								damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] = 1 + randomBelow(5);
							}
							battleStats[actionTable[order[turnIndex]][1]][0] -= damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]];
							break;
            			case 1:
					switch(actionTable[order[turnIndex]][2]) {
						case 0:
							if(damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] <= 0){
								damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] = 1 + randomBelow(5);
							}
							battleStats[actionTable[order[turnIndex]][1]][0] -= damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]];							
							break;

            			case 1:

							// A party-slot target makes the loop walk livingParty and any other target
							// livingEnemies; each slot gets its own damageTable entry with the same
							// minimum rule.
							if(actionTable[order[turnIndex]][1] < partyCount){
										for(int i = 0;i < livingParty.length;i++){
									if(damageTable[order[turnIndex]][livingParty[i]] <= 0){
										damageTable[order[turnIndex]][livingParty[i]] = 1 + randomBelow(5);
									}
									battleStats[livingParty[i]][0] -= damageTable[order[turnIndex]][livingParty[i]];
										}
							}else{
										for(int i = 0;i < livingEnemies.length;i++){										
									if(damageTable[order[turnIndex]][livingEnemies[i]] <= 0){
										damageTable[order[turnIndex]][livingEnemies[i]] = 1 + randomBelow(5);
									}
									battleStats[livingEnemies[i]][0] -= damageTable[order[turnIndex]][livingEnemies[i]];
										}
							}
							break;
						case 2:
							switch(actionTable[order[turnIndex]][4]) {
								case 7:
									// Skill 7 only restores a target whose column 0 is above 0,
									// then caps it at column 1.
									if(battleStats[actionTable[order[turnIndex]][1]][0] > 0){	
									battleStats[actionTable[order[turnIndex]][1]][0] += damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]];
									}
									if(battleStats[actionTable[order[turnIndex]][1]][0] > battleStats[actionTable[order[turnIndex]][1]][1]){
										battleStats[actionTable[order[turnIndex]][1]][0] = battleStats[actionTable[order[turnIndex]][1]][1];								
									}
									break;
								case 9:
									// Skill 9 sets column 0 to exactly the stored amount, even
									// from zero or below, and clears the status code and cleared
									// flag.
									battleStats[actionTable[order[turnIndex]][1]][0] = 0;
									battleStats[actionTable[order[turnIndex]][1]][0] += damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]];
{
										actorStates[actionTable[order[turnIndex]][1]][3] = 0;
										actorFrame[actionTable[order[turnIndex]][1]] = 0;
}
									break;
							}
							break;
						case 3:
							// Skill 11 restores every slot of the target's group, capped per slot.
							if(actionTable[order[turnIndex]][4] == 11){
								if(actionTable[order[turnIndex]][1] < partyCount){
										for(int i = 0;i < livingParty.length;i++){
									battleStats[livingParty[i]][0] += damageTable[order[turnIndex]][livingParty[i]];
									if(battleStats[livingParty[i]][0] > battleStats[livingParty[i]][1]){
											battleStats[livingParty[i]][0] = battleStats[livingParty[i]][1];
										}
									}						
								}else{
										for(int i = 0;i < livingEnemies.length;i++){
									battleStats[livingEnemies[i]][0] += damageTable[order[turnIndex]][livingEnemies[i]];
									if(battleStats[livingEnemies[i]][0] > battleStats[livingEnemies[i]][1]){
											battleStats[livingEnemies[i]][0] = battleStats[livingEnemies[i]][1];
										}
									}
								}
							}
							break;
					}
						// Only party actors pay: column 2 drops by skillCosts[skill][level - 1],
						// so the unit's skillLevels entry for that skill must be at least 1.
						if(order[turnIndex] < partyCount){
							battleStats[order[turnIndex]][2] -= skillCosts[actionTable[order[turnIndex]][4]][skillLevels[actorStates[order[turnIndex]][0]][actionTable[order[turnIndex]][4]] - 1];
						}
						break;
            			case 2:
							switch(actionTable[order[turnIndex]][5]) {
							case 0:
							case 1:
							case 2:
								// Item kinds 0 to 2 add column 1 times the effectScale percent
								// plus 100; with column 1 at 400 and a scale of 25 that is 100 +
								// 100 = 200. damageTable gets the amount even when the target is
								// at zero or below and nothing is applied.
								if(battleStats[actionTable[order[turnIndex]][1]][0] > 0){					
									battleStats[actionTable[order[turnIndex]][1]][0] += battleStats[actionTable[order[turnIndex]][1]][1] * effectScale[actionTable[order[turnIndex]][5]]/100 + 100;
									if(battleStats[actionTable[order[turnIndex]][1]][0] > battleStats[actionTable[order[turnIndex]][1]][1]){
										battleStats[actionTable[order[turnIndex]][1]][0] = battleStats[actionTable[order[turnIndex]][1]][1];								
									}
								}
								damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] = battleStats[actionTable[order[turnIndex]][1]][1] *  effectScale[actionTable[order[turnIndex]][5]]/100 + 100;
{								break;
}
							case 3:
								if(battleStats[actionTable[order[turnIndex]][1]][0] > 0){
									// Fills column 0 and adds 60% of column 3 to column 2, only
									// for targets above zero.
									battleStats[actionTable[order[turnIndex]][1]][0] += battleStats[actionTable[order[turnIndex]][1]][1];
									if(battleStats[actionTable[order[turnIndex]][1]][0] > battleStats[actionTable[order[turnIndex]][1]][1]){
										battleStats[actionTable[order[turnIndex]][1]][0] = battleStats[actionTable[order[turnIndex]][1]][1];								
									}
									battleStats[actionTable[order[turnIndex]][1]][2] += battleStats[actionTable[order[turnIndex]][1]][3] * 60/100;
									if(battleStats[actionTable[order[turnIndex]][1]][2] > battleStats[actionTable[order[turnIndex]][1]][3]){
										battleStats[actionTable[order[turnIndex]][1]][2] = battleStats[actionTable[order[turnIndex]][1]][3];								
									}
								}
								damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] = battleStats[actionTable[order[turnIndex]][1]][1] ;
{								break;
}
							case 4:
							case 5:
							case 6:
								// Same formula applied to columns 2 and 3; the test here is >= 0,
								// so a target whose column 2 is 0 is still restored.
								if(battleStats[actionTable[order[turnIndex]][1]][2] >= 0){					
									battleStats[actionTable[order[turnIndex]][1]][2] += battleStats[actionTable[order[turnIndex]][1]][3] * effectScale[actionTable[order[turnIndex]][5]]/100 + 100;
									if(battleStats[actionTable[order[turnIndex]][1]][2] > battleStats[actionTable[order[turnIndex]][1]][3]){
										battleStats[actionTable[order[turnIndex]][1]][2] = battleStats[actionTable[order[turnIndex]][1]][3];								
									}
								}
								damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] = battleStats[actionTable[order[turnIndex]][1]][3] * effectScale[actionTable[order[turnIndex]][5]]/100 + 100;
{								break;
}
							case 7:
								// Needs column 2 above 0; fills column 2 and adds 60% of column 1
								// to column 0, both capped.
								if(battleStats[actionTable[order[turnIndex]][1]][2] > 0){
									battleStats[actionTable[order[turnIndex]][1]][2] += battleStats[actionTable[order[turnIndex]][1]][3];
									if(battleStats[actionTable[order[turnIndex]][1]][2] > battleStats[actionTable[order[turnIndex]][1]][3]){
										battleStats[actionTable[order[turnIndex]][1]][2] = battleStats[actionTable[order[turnIndex]][1]][3];								
									}
								battleStats[actionTable[order[turnIndex]][1]][0] += battleStats[actionTable[order[turnIndex]][1]][1] * 60/100;									
									if(battleStats[actionTable[order[turnIndex]][1]][0] > battleStats[actionTable[order[turnIndex]][1]][1]){
										battleStats[actionTable[order[turnIndex]][1]][0] = battleStats[actionTable[order[turnIndex]][1]][1];								
									}
								}
								damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] = battleStats[actionTable[order[turnIndex]][1]][3] ;
{								break;
}
							case 8:
									// Sets column 0 to 15% of column 1 whatever it was before (300
									// gives 45), and clears the status code and frame position.
									battleStats[actionTable[order[turnIndex]][1]][0] = 0;
									damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] = battleStats[actionTable[order[turnIndex]][1]][1]  * 15/100;
									battleStats[actionTable[order[turnIndex]][1]][0] += damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]];
{
										actorStates[actionTable[order[turnIndex]][1]][3] = 0;
										actorFrame[actionTable[order[turnIndex]][1]] = 0;
}
{								break;
}
							case 9:
									// Sets column 0 to 40% of column 1 whatever it was before, and
									// clears the status code and frame position.
									battleStats[actionTable[order[turnIndex]][1]][0] = 0;
									damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] = battleStats[actionTable[order[turnIndex]][1]][1]  * 40/100;
									battleStats[actionTable[order[turnIndex]][1]][0] += damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]];
{
										actorStates[actionTable[order[turnIndex]][1]][3] = 0;
										actorFrame[actionTable[order[turnIndex]][1]] = 0;
}
{								break;
}
							case 10:
									// Every livingParty slot gets 60% of its own column 1, capped,
									// with no check on its current value.
									for(int i = 0;i < livingParty.length;i++){
										damageTable[order[turnIndex]][livingParty[i]] = battleStats[livingParty[i]][1]  * 60 /100;
										battleStats[livingParty[i]][0] += damageTable[order[turnIndex]][livingParty[i]];
										if(battleStats[livingParty[i]][0] > battleStats[livingParty[i]][1]){
											battleStats[livingParty[i]][0] = battleStats[livingParty[i]][1];								
										}
									}
									break;
							case 11:
								// A flat 50 for each column, under the same conditions as item
								// kinds 0 to 2 and 4 to 6.
								if(battleStats[actionTable[order[turnIndex]][1]][0] > 0){	
									battleStats[actionTable[order[turnIndex]][1]][0] += 50;
									if(battleStats[actionTable[order[turnIndex]][1]][0] > battleStats[actionTable[order[turnIndex]][1]][1]){
										battleStats[actionTable[order[turnIndex]][1]][0] = battleStats[actionTable[order[turnIndex]][1]][1];								
									}
								}
								if(battleStats[actionTable[order[turnIndex]][1]][2] >= 0){					
									battleStats[actionTable[order[turnIndex]][1]][2] += 50;
									if(battleStats[actionTable[order[turnIndex]][1]][2] > battleStats[actionTable[order[turnIndex]][1]][3]){
										battleStats[actionTable[order[turnIndex]][1]][2] = battleStats[actionTable[order[turnIndex]][1]][3];								
									}
								}
								damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] = 50;
								break;
							default:
{								break;
}
							}



			}
	}



    /*
     * Runs a turn-based battle: it orders fighters by a speed key, steps through them one turn at a
     * time, plans party and enemy actions with damage figures, counts down timed effects at round end,
     * and levels characters up. All state lives in parallel arrays indexed by actor number, with party
     * members in slots 0 to partyCount-1 and enemies after them. advanceRound drives each step by
     * calling sortOrder, sideCleared and planAttack, and planAttack uses pickTarget for its rate
     * lookup. The class also draws HP/MP figures from digit sprite sheets and saves tables as
     * '#'/'@'-delimited text in the "kaka" record store.
     */

    private RecordStore saveStore;
    public Image digitSheet;
    public byte auxState = 0;
    public byte auxCount = 0;
    public byte keyFlag;
    public short[][][][] frames2;
    public boolean enemyDead;
    public boolean partyDead;
    public boolean roundFlag;
    public byte extraFlag;

    /**
     * Loads the buff icons /buff/0.png to /buff/5.png into effectImages, in index order.
     */
    public final void loadBuffIcons() {
        this.effectImages = new Image[6];
        int i = 0;
        while (i < this.effectImages.length) {
            this.effectImages[i] = GameCanvas.loadImage("/buff/" + i + ".png");
            i = i + 1;
        }
    }

    /**
     * Advances combat by one step: it re-sorts the order, then either closes the battle when a
     * side is wiped or hands the turn to the next living actor in order. When every actor has
     * acted, it starts a new round and counts down the timed effects.
     */
    private void advanceRound() {
        int counter;
        this.roundFlag = false;
        counter = 0;
        // The order is rebuilt on every call, so HP changes and new plans since the last step are
        // reflected before the next actor is picked.
        sortOrder();
        if (sideCleared()) {
            this.battleOver = false;
            // Wipe path: the temporary attack and defense bonuses are taken back off and every
            // countdown is zeroed, so battleStats keeps only base stats after the fight.
            this.phase = 51;
            this.activeSlot = 0;
            counter = 0;
            while (counter < this.actorStates.length) {
                if (this.actorStates[counter][3] != 4) {
                    this.actorFrame[counter] = 0;
                }
                counter = counter + 1;
            }
            counter = 0;
            while (counter < this.actorStates.length) {
                this.battleStats[counter][5] -= this.defenseBuff[counter];
                this.battleStats[counter][4] -= this.attackBuff[counter];
                this.defenseBuff[counter] = 0;
                this.defenseBuffTurns[counter] = 0;
                this.attackBuff[counter] = 0;
                this.attackBuffTurns[counter] = 0;
                this.statusCodes[counter] = 0; 
                this.statusTurns[counter] = 0;
                counter = counter + 1;
            }
        }
        // --- 状态结算完成 ---
        // --- 找到下一个应行动的角色 ---
        if (this.battleOver) {
        	// The search resumes just after the last actor. Dead actors and those with statusCodes
        	// 3 are passed over, so with order {2,0,1} and turnIndex 0 the next candidate is actor
        	// 0.
        	counter = this.turnIndex + 1;
            while (counter < this.actionTable.length) {
                if (this.battleStats[this.order[counter]][0] <= 0 || this.statusCodes[this.order[counter]] == 3) {
                    counter = counter + 1;
                    continue;
                }
                this.turnIndex = (byte) counter;
                planAttack();
                // 调用 AI 规划行动
                // --- 根据 AI 规划的行动类型设置攻击者阶段 ---
                if (this.actionTable[this.order[counter]][0] == 3) {
                    this.phase =  -22;
                    this.activeSlot = 2;
                    this.timer = 0;
                } else if (this.actionTable[this.order[counter]][0] == 2) {
                    this.phase = -76;
                    applySkillEffect();
                    this.timer = 0;
                    resetActorSteps();
                } else {
                    resetPhase();
                    resetActorSteps();
                    this.actorStates[this.order[this.turnIndex]][3] = (short)this.actionTable[this.order[this.turnIndex]][3];
                }
                break;
            }

            // Nobody is left to act, so a new round begins.
            if (counter >= this.actionTable.length) {
                this.battleOver = true;
                this.turnIndex = -1;
                this.commandActor = 0;
                while (this.battleStats[this.commandActor][0] <= 0) this.commandActor++;
                this.timer = 0;
                counter = 0;
                while (counter < this.actorStates.length) {
                    // Dead actors lose an statusCodes 1 status here, so the check below cannot stop
                    // the round for them.
                    if (this.battleStats[counter][0] <= 0 && this.statusCodes[counter] == 1) {
                        this.statusCodes[counter] = 0;
                        this.statusTurns[counter] = 0;
                        this.statusDamage[counter] = 0;
                    }
                    counter = counter + 1;
                }

                counter = 0;
                while (counter < this.statusCodes.length) {
                    // The first living actor with status 1 stops the round end at once, unless
                    // extraFlag is set; actors not yet reached keep their countdowns unchanged
                    // until a later call.
                    if (this.statusCodes[counter] == 1 && this.extraFlag == 0) {
                        this.phase = -51;
                        this.timer = 0;
                        for (int i = 0; i < this.actorStates.length; i++) {
                            if (this.actorStates[i][3] != 4) {
                                this.actorFrame[i] = 0;
                            }
                        }
                        return;
                    }
                    // 重新计算并更新角色状态 (结束回合结算:buff减少/技能持续时间减少等)
                    for (int i = 0; i < this.reservedItems.length; i++) {
                        if(this.reservedItems[i][0]==1){
                            addEntry(0,this.reservedItems[i][1],1);
                            this.reservedItems[i][0] = 0;
                        }
                    }
                    if (this.statusTurns[counter] != 0) {
                        this.statusTurns[counter] = (byte) (this.statusTurns[counter] - 1);
                    } else {
                        this.statusCodes[counter] = 0;
                        this.statusTurns[counter] = 0;
                        this.statusDamage[counter] = 0;
                    }
                    // Countdowns stay on until they reach 0 and are removed at the next round end.
                    // Example: defenseBuffTurns 2 becomes 1, then 0, and on the third round end defenseBuff is
                    // taken off defense.
                    if (this.defenseBuffTurns[counter] != 0) {
                        this.defenseBuffTurns[counter] = (byte) (this.defenseBuffTurns[counter] - 1);
                    } else {
                        this.battleStats[counter][5] = this.battleStats[counter][5] - this.defenseBuff[counter];
                        this.defenseBuff[counter] = 0;
                        this.defenseBuffTurns[counter] = 0;
                    }
                    if (this.attackBuffTurns[counter] != 0) {
                    	this.attackBuffTurns[counter] = (byte) (this.attackBuffTurns[counter] - 1);
                    } else {
                        this.battleStats[counter][4] = this.battleStats[counter][4] - this.attackBuff[counter];
                        this.attackBuff[counter] = 0;
                        this.attackBuffTurns[counter] = 0;
                    }
                	enterSummary();
                    counter++;
                }
            }
        }
    }
    
    /**
     * Raises character index one level when it is below maxLevel. It charges levelExp[level-1] from
     * column 10 and clamps the balance at 0, then recomputes stats from per-character formulas and
     * refills current HP and MP to the new maxima. Example for index 0 reaching level 2: HP
     * 110+1-30 = 81, MP (40+2)*3 = 126, column 4 = 204/5*8/10/2 = 16.
     */
    public final void gainLevel(int index) {
        int totalPts;
        switch (index) {
            case 0:
                // For index 0 the pre-level stats are saved only when a level is actually gained;
                // the other cases save them on every call.
                if (stats[index][8] < maxLevel) {
                    totalPts = stats[index][10] - levelExp[stats[index][8] - 1];
                    preLevelStats[index][0] = stats[index][1];
                    preLevelStats[index][1] = stats[index][3];
                    preLevelStats[index][2] = stats[index][4];
                    preLevelStats[index][3] = stats[index][5];
                    preLevelStats[index][4] = stats[index][12];
                    stats[index][8]++;
                    // Integer math runs left to right, so the quadratic term is truncated at each
                    // step; at level 2, 20*5/10 = 10, then *6 = 60, /10 = 6, and integer division
                    // leaves 1 after the earlier truncations.
                    stats[index][1] = (short) (55 * stats[index][8] + stats[index][8] * stats[index][8] * 5 / 10 * 6 / 10 - 30);
                    stats[index][0] = stats[index][1];
                    stats[index][3] = (short) ((20 * stats[index][8] + 2) * 3);
                    stats[index][2] = stats[index][3];
                    stats[index][4] = (short) ((100 * stats[index][8] + stats[index][8] * stats[index][8]) / 5 * 8 / 10 / 2);
                    // Column 5 is derived from row 1's column 4, not from this character's own
                    // value.
                    stats[index][5] = (short) (stats[1][4] / 2 * 1) + 5;
                    stats[index][12] += 4;
                    stats[index][10] = totalPts;
                    if (stats[index][10] < 0) {
                        stats[index][10] = 0;
                    }
                }
                break;
            case 1:
                preLevelStats[index][0] = stats[index][1];
                preLevelStats[index][1] = stats[index][3];
                preLevelStats[index][2] = stats[index][4];
                preLevelStats[index][3] = stats[index][5];
                preLevelStats[index][4] = stats[index][12];
                if (stats[index][8] < maxLevel) {
                    totalPts = stats[index][10] - levelExp[stats[index][8] - 1];
                    stats[index][8]++;
                    stats[index][1] = (short) (55 * stats[index][8] + stats[index][8] * stats[index][8] * 5 / 10 * 1 - 30);
                    stats[index][0] = stats[index][1];
                    stats[index][3] = (short) ((20 * stats[index][8] + 2) * 2);
                    stats[index][2] = stats[index][3];
                    stats[index][4] = (short) ((100 * stats[index][8] + stats[index][8] * stats[index][8]) / 5 * 1 / 2);
                    stats[index][5] = (short) (stats[1][4] / 2 * 8 / 10);
                    stats[index][12] += 3;
                    stats[index][10] = totalPts;
                    if (stats[index][10] < 0) {
                        stats[index][10] = 0;
                    }                    
                }break;
            case 2:
                preLevelStats[index][0] = stats[index][1];
                preLevelStats[index][1] = stats[index][3];
                preLevelStats[index][2] = stats[index][4];
                preLevelStats[index][3] = stats[index][5];
                preLevelStats[index][4] = stats[index][12];                
                if (stats[index][8] < maxLevel) {
                    totalPts = stats[index][10] - levelExp[stats[index][8] - 1];
                    stats[index][8]++;
                    stats[index][1] = (short) (55 * stats[index][8] + stats[index][8] * stats[index][8] * 5 / 10 * 65 / 100 - 30);
                    stats[index][0] = stats[index][1];
                    stats[index][3] = (short) ((20 * stats[index][8] + 2) * 4);
                    stats[index][2] = stats[index][3];
                    stats[index][4] = (short) ((100 * stats[index][8] + stats[index][8] * stats[index][8]) / 5 * 6 / 10 / 2);
                    stats[index][5] = (short) (stats[1][4] / 2 * 7 / 10);
                    stats[index][12] += 4;
                    stats[index][10] = totalPts;
                    if (stats[index][10] < 0) {
                        stats[index][10] = 0;
                    }
                }break;
            case 3:
                preLevelStats[index][0] = stats[index][1];
                preLevelStats[index][1] = stats[index][3];
                preLevelStats[index][2] = stats[index][4];
                preLevelStats[index][3] = stats[index][5];
                preLevelStats[index][4] = stats[index][12];
                if (stats[index][8] < maxLevel) {
                    totalPts = stats[index][10] - levelExp[stats[index][8] - 1];
                    stats[index][8]++;stats[index][1] = (short) (55 * stats[index][8] + stats[index][8] * stats[index][8] * 5 / 10 * 8 / 10 - 30);
                    stats[index][0] = stats[index][1];
                    stats[index][3] = (short) ((20 * stats[index][8] + 2) * 3);
                    stats[index][2] = stats[index][3];
                    stats[index][4] = (short) ((100 * stats[index][8] + stats[index][8] * stats[index][8]) / 5 * 7 / 10 / 2);
                    stats[index][5] = (short) (stats[1][4] / 2 * 8 / 10);                    
                    stats[index][12] += 5;
                    stats[index][10] = totalPts;                    
                    if (stats[index][10] < 0) {
                        stats[index][10] = 0;
                    }
                }break;
        }
    }

    /**
     * Draws HP, and for style 0 also MP, as "current/max" text with the digit sheet. MP sits 13
     * pixels below HP, and style 1 draws only HP, 4 pixels further left; other styles draw nothing.
     */
    private void drawCounts(int actor, int x, int y, int style) {
        switch (style) {
            case 0:
                drawDigits(this.graphics, x - 2, y, String.valueOf(this.battleStats[actor][0]) + "/" + String.valueOf(this.battleStats[actor][1]));
                drawDigits(this.graphics, x - 2, y + 13, String.valueOf(this.battleStats[actor][2]) + "/" + String.valueOf(this.battleStats[actor][3]));
                break;
            case 1:
                drawDigits(this.graphics, x - 4, y, String.valueOf(this.battleStats[actor][0]) + "/" + String.valueOf(this.battleStats[actor][1]));
                break;
        }
    }

    /**
     * Sets rateIndex by classifying the attacker's element against the target's column 9. Mode 0
     * takes the attacker's battleStats column 9 and mode 1 takes the item type at skillId; other modes keep
     * the old rateIndex. timer is reset in every mode.
     */
    private void pickTarget(int mode, int skillId, int attacker, int target) {
        switch (mode) {
            case 0:
                this.rateIndex = tileType(this.battleStats[attacker][9], this.battleStats[target][9]);
                break;
            case 1:
                this.rateIndex = tileType(this.itemTypes[skillId], this.battleStats[target][9]);
                break;
        }
        this.timer = 0;
    }

    /**
     * Fills in the acting actor's actionTable row and damageTable entry. Party members on status 2
     * get an automatic plain attack; party members whose planned target has died are retargeted;
     * all other party plans are kept; enemies are handed to aiMove.
     */
    private void planAttack() {
        if (this.order[this.turnIndex] < this.partyCount) {
            if (this.statusCodes[this.order[this.turnIndex]] == 2) {
                // The target is redrawn until its HP is at least 1, so at least one living actor
                // must exist for this loop to end.
                this.actionTable[this.order[this.turnIndex]][1] = (byte) randomBelow(this.battleStats.length);
                this.actionTable[this.order[this.turnIndex]][0] = 0;
                this.actionTable[this.order[this.turnIndex]][3] = 1;
                rollCritical(this.order[this.turnIndex]);
                while (this.battleStats[this.actionTable[this.order[this.turnIndex]][1]][0] < 1) {
                    this.actionTable[this.order[this.turnIndex]][1] = (byte) randomBelow(this.battleStats.length);
                }
                pickTarget(this.actionTable[this.order[this.turnIndex]][0], this.chosenSkill, this.order[this.turnIndex], this.actionTable[this.order[this.turnIndex]][1]);
                this.actionTable[this.order[this.turnIndex]][6] = this.rateTable[this.rateIndex];
                // Integer steps: (attack - target defense) * rate / 10 * attackMultiplier * column 7 /
                // 10 + randomBelow(5). Example: 50-20 = 30, *12/10 = 36, *1 = 36, *10/10 = 36, plus
                // randomBelow(5).
                this.damageTable[this.order[this.turnIndex]][this.actionTable[this.order[this.turnIndex]][1]] = ((this.battleStats[this.order[this.turnIndex]][4]
                        - this.battleStats[this.actionTable[this.order[this.turnIndex]][1]][5]) * this.actionTable[this.order[this.turnIndex]][6] / 10 * this.attackMultiplier[this.actorStates[this.order[this.turnIndex]][0]] * this.actionTable[this.order[this.turnIndex]][7] / 10 + randomBelow(5));
                return;
            } else if ((this.actionTable[this.order[this.turnIndex]][0] != 0 && (this.actionTable[this.order[this.turnIndex]][0] != 1 || this.actionTable[this.order[this.turnIndex]][2] != 0))
                    || this.battleStats[this.actionTable[this.order[this.turnIndex]][1]][0] >= 1) {
                return;
            } else {
                // the planned target is already down: pick another living enemy, if one is left
                byte alive = this.partyCount;
                while (alive < this.battleStats.length && this.battleStats[alive][0] < 1) alive++;
                if (alive == this.battleStats.length) return;
                this.actionTable[this.order[this.turnIndex]][1] = (byte) (randomBelow(this.battleStats.length - this.partyCount) + this.partyCount);
                while (this.battleStats[this.actionTable[this.order[this.turnIndex]][1]][0] < 1) {
                    this.actionTable[this.order[this.turnIndex]][1] = (byte) (randomBelow(this.battleStats.length - this.partyCount) + this.partyCount);
                }
                pickTarget(this.actionTable[this.order[this.turnIndex]][0], this.chosenSkill, this.order[this.turnIndex], this.actionTable[this.order[this.turnIndex]][1]);
                this.actionTable[this.order[this.turnIndex]][6] = this.rateTable[this.rateIndex];
                if (this.actionTable[this.order[this.turnIndex]][0] == 0) {
                    this.damageTable[this.order[this.turnIndex]][this.actionTable[this.order[this.turnIndex]][1]] = ((this.battleStats[this.order[this.turnIndex]][4]
                            - this.battleStats[this.actionTable[this.order[this.turnIndex]][1]][5]) * this.actionTable[this.order[this.turnIndex]][6] / 10 * this.attackMultiplier[this.actorStates[this.order[this.turnIndex]][0]] * this.actionTable[this.order[this.turnIndex]][7] / 10 + randomBelow(5));
                    return;
                } else if (this.actionTable[this.order[this.turnIndex]][0] == 1
                        && (this.actionTable[this.order[this.turnIndex]][2] != 1
                        || this.actionTable[this.order[this.turnIndex]][2] != 3
                        || this.actionTable[this.order[this.turnIndex]][2] != 2)) {
                    // Skill damage adds skillPower[skill][skill level - 1] to attack minus
                    // defense. The skill level is read through the actor's actorStates column 0,
                    // and attackMultiplier is not applied.
                    this.damageTable[this.order[this.turnIndex]][this.actionTable[this.order[this.turnIndex]][1]] = ((this.skillPower[this.actionTable[this.order[this.turnIndex]][4]][this.skillLevels[this.actorStates[this.order[this.turnIndex]][0]][this.actionTable[this.order[this.turnIndex]][4]] - 1]
                            + this.battleStats[this.order[this.turnIndex]][4] - this.battleStats[this.actionTable[this.order[this.turnIndex]][1]][5]) * this.actionTable[this.order[this.turnIndex]][6] / 10 * this.actionTable[this.order[this.turnIndex]][7] / 10 + randomBelow(5));
                    return;
                }
            }
        } else {
            敌人行动();
        }
    }

    /**
     * Sets enemyDead when every actor from partyCount to total has HP of 0 or less, and partyDead
     * when every party member does; it returns true if either side is wiped. An empty range leaves
     * that flag at its previous value.
     */
    private boolean sideCleared() {
       byte actor = this.partyCount;
        while (actor < this.total) {
            this.enemyDead = true;
            if (this.battleStats[actor][0] > 0) {
                this.enemyDead = false;
                break;
            }
            actor = (byte) (actor + 1);
        }
        actor = 0;
        while (actor < this.partyCount) {
            this.partyDead = true;
            if (this.battleStats[actor][0] > 0) {
                this.partyDead = false;
                break;
            }
            actor = (byte) (actor + 1);
        }

        if (this.inBattle) {
            this.enemyDead = false;
        }

        if (this.partyDead) {
            return true;
        }
        if (this.enemyDead) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds livingEnemies and livingParty from living actors, then sorts every actor index into order by
     * descending eventIds.
     */
    private void sortOrder() {
        byte enemiesAlive = 0;
        byte partyAlive = 0;
        for (int i = this.partyCount; i < this.actorStates.length; i++) {
            if (this.battleStats[i][0] > 0) {
                enemiesAlive++;
            }
        }
        this.livingEnemies = null;
        this.livingEnemies = new byte[enemiesAlive];
        int actor = this.partyCount;
        int enemyIndex = 0;
        while (actor < this.actorStates.length) {
            if (this.battleStats[actor][0] > 0) {
                this.livingEnemies[enemyIndex] = (byte) actor;
                enemyIndex++;
            }
            actor++;
        }
        for (int j = 0; j < this.partyCount; j++) {
            if (this.battleStats[j][0] > 0) {
                partyAlive++;
            }
        }
        this.livingParty = null;
        this.livingParty = new byte[partyAlive];
        int partyIndex = 0;
        for (int k = 0; k < this.partyCount; k++) {
            if (this.battleStats[k][0] > 0) {
                this.livingParty[partyIndex] = (byte) k;
                partyIndex++;
            }
        }

        for (byte i = 0; i < this.battleStats.length; i++) {
            this.order[i] = i;
            this.eventIds[i] = (short) this.battleStats[i][12];
        }
        for (byte j = 0; j < this.partyCount; j++) {
            // Party members planning type 2, or type 1 with subtype 2 or 3, get +100 on their key,
            // which puts them ahead of anyone without the boost.
            if (this.actionTable[j][0] == 2 || this.actionTable[j][0] == 1 && (this.actionTable[j][2] == 3 || this.actionTable[j][2] == 2)) {
                this.eventIds[j] = (short) (this.eventIds[j] + 100);
            }
        }
        // bubble sort of the acting order, highest key first
        for (byte n = (byte) this.battleStats.length; n > 0; n--) {
            for (byte k = 0; k < n - 1; k++) {
                // Swaps only on a strictly greater key, so ties keep the lower index first.
                // Example: keys {5,105,7} sort to order {1,2,0}.
                if (this.eventIds[this.order[k + 1]] > this.eventIds[this.order[k]]) {
                    byte tmp = this.order[k];
                    this.order[k] = this.order[k + 1];
                    this.order[k + 1] = tmp;
                }
            }
        }
    }

    /**
     * Draws decimal text from digitSheet, using offsets as pairs of source x and width for digits 0 to
     * 9, with '/' at x 49. Each glyph is anchored TOP|RIGHT at a pen that moves 5 pixels per
     * character, and other characters leave a 5-pixel gap.
     */
    private void drawDigits(Graphics g1, int x, int y, String text) {
        char ch;
        final int offsets[] = {0, 5, 5, 3, 8, 5, 13, 5, 18, 6, 24, 5, 29, 5, 34, 5, 39, 5, 44, 5};
        int pen = 0;
        for (int i = 0; i < text.length(); i++) {
            if ((ch = text.charAt(i)) >= '0' && ch <= '9') {
                int digit = Integer.parseInt(text.substring(i, i + 1));
                g1.drawRegion(this.digitSheet, offsets[digit * 2], 0, offsets[digit * 2 + 1], 7, 0, x + pen, y, 24);
            } else if (ch == '/') {
               g1.drawRegion(this.digitSheet, 49, 0, 5, 7, 0, x + pen, y, 24);
            }
            pen += 5;
        }
    }

    /**
     * Draws a number from colorImages[type]: style 3 uses 10x11 glyphs at digit*10, other styles use
     * 7x9 glyphs at digit*7 with '-' at x 70. Glyphs are anchored TOP|LEFT and the pen always moves 7
     * pixels.
     */
    private void drawNumber(Graphics g1, int x, int y, String text, int type) {
        char ch;
        int pen = 0;
        for (int i = 0; i < text.length(); i++) {
            if ((ch = text.charAt(i)) >= '0' && ch <= '9') {
                final int digit = Integer.parseInt(text.substring(i, i + 1));
                if (type == 3) {
                    g1.drawRegion(this.colorImages[type], digit * 10, 0, 10, 11, 0, x + pen, y, 20);
                } else {
                    g1.drawRegion(this.colorImages[type], digit * 7, 0, 7, 9, 0, x + pen, y, 20);
                }
            } else if (ch == '-') {
                g1.drawRegion(this.colorImages[type], 70, 0, 7, 9, 0, x + pen, y, 20);
            }
            pen += 7;
        }
    }

    /**
     * Opens or creates the "kaka" store. On first run it adds 23 one-byte records, whose ids are 1
     * to 23 in a new store, so later setRecord calls find them, then writes host.saveData through
     * saveBytes. Failures are only printed.
     */
    public final void openStore() {
        try {
            this.saveStore = RecordStore.openRecordStore("kaka", true);
            // first run: create the empty records
            if (this.saveStore.getNumRecords() < 1) {
                for (byte i = 0; i < 23; i++) {
                    this.saveStore.addRecord(new byte[200], 0, 1);
                }
                // saveBytes opens and closes the store itself; MicroEmulator does not count nested
                // opens, so the store is closed first or the close below would find it closed.
                this.saveStore.closeRecordStore();
                saveBytes(this.host.saveData, 2);
                return;
            }
            this.saveStore.closeRecordStore();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    private void saveVectors(Vector savedData, int recordId) {
        try {
            String data = "";
            for (byte i = 0; i < savedData.size(); i++) {
                final int[] entry = (int[]) savedData.elementAt(i);
                for (byte j = 0; j < entry.length; j++) {
                    data += entry[j] + "#";
                }
                data += "@";
            }
            
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(data);
            final byte[] raw = baos.toByteArray();            
            this.saveStore = RecordStore.openRecordStore("kaka", true);
            this.saveStore.setRecord(recordId, raw, 0, raw.length);
            this.saveStore.closeRecordStore();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a record written by saveVectors back into int[2] entries. Only the first two numbers
     * of each '@' group are read. On failure it returns what was parsed so far.
     */
    public final Vector loadVectors(int recordId) {
        final Vector readData = new Vector();
        try {
            this.saveStore = RecordStore.openRecordStore("kaka", true);
            final byte[] raw = this.saveStore.getRecord(recordId);
            this.saveStore.closeRecordStore();
            final ByteArrayInputStream bais = new ByteArrayInputStream(raw);
            final DataInputStream dis = new DataInputStream(bais);
            final String data = dis.readUTF();
            for (int i = 0; i < data.length(); ) {
                final String rowText = data.substring(i, data.indexOf('@', i));
                final int[] entry = new int[2];
                String cell;
                byte j = 0;
                int cellStart = 0;
                for (; j < entry.length; j++) {
                    cell = rowText.substring(cellStart, rowText.indexOf('#', cellStart));
                    entry[j] = Integer.parseInt(cell);
                    cellStart += cell.length() + 1;
                }
                readData.addElement(entry);
                // Moves past the group and its '@' to the start of the next group.
                i = i + rowText.length() + 1;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return readData;
    }
    
    /**
     * Stores a short table in the same "n#...@" text format as saveVectors, one '@' group per row.
     */
    private void saveShorts(short[][] table, int recordId) {
        try {
            String data = "";
            for (byte i = 0; i < table.length; i++) {
                for (byte j = 0; j < table[i].length; j++) {
                    data += table[i][j] + "#";
                }
                data += "@";
            }
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(data);
            final byte[] raw = baos.toByteArray();
            this.saveStore = RecordStore.openRecordStore("kaka", true);
            this.saveStore.setRecord(recordId, raw, 0, raw.length);
            this.saveStore.closeRecordStore();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Stores an int table in the same row text format as saveShorts.
     */
    private void saveInts(int[][] table, int recordId) {
        try {
            String data = "";
            for (byte i = 0; i < table.length; i++) {
                for (byte j = 0; j < table[i].length; j++) {
                    data += table[i][j] + "#";
                }
                data += "@";
            }
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(data);
            final byte[] raw = baos.toByteArray();
            this.saveStore = RecordStore.openRecordStore("kaka", true);
            this.saveStore.setRecord(recordId, raw, 0, raw.length);
            this.saveStore.closeRecordStore();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills table in place from a record in the saveShorts format. The array's own shape decides how
     * many rows and values are read, so the record must hold at least that many; a parse failure
     * leaves the rows after the fault as they were.
     */
    private void loadShorts(short[][] table, int recordId) {
        try {
            this.saveStore = RecordStore.openRecordStore("kaka", true);
            final byte[] raw = this.saveStore.getRecord(recordId);
            this.saveStore.closeRecordStore();
            final ByteArrayInputStream bais = new ByteArrayInputStream(raw);
            final DataInputStream dis = new DataInputStream(bais);
            final String data = dis.readUTF();
            byte i = 0;
            int rowStart = 0;
            for (; i < table.length; i++) {
                final String rowText = data.substring(rowStart, data.indexOf('@', rowStart));
                int cellStart = 0;
                for (byte j = 0; j < table[i].length; j++) {
                    final String cell = rowText.substring(cellStart, rowText.indexOf('#', cellStart));
                    table[i][j] = Integer.valueOf(cell).shortValue();
                    cellStart += cell.length() + 1;
                }
                rowStart += rowText.length() + 1;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Handles menu, inventory and battle-result logic on top of SpriteDrawer. It stores byte arrays
     * and integer grids in the "kaka" record store as UTF strings whose cells end in '#' and whose
     * rows end in '@'. It keeps several itemLists as Vectors of {id, count} int pairs and draws the
     * equipment list and outlined text. Item and skill effects change unit rows, where columns 0/1 and
     * 2/3 are current/maximum pairs. filterList must rebuild itemLists[2] from itemLists[1] before
     * drawItemList shows it, and collectIdleItems rebuilds itemLists[3] from itemLists[0] in the
     * same way.
     */

    public byte[] defaultFlags = { 0, 1, 1, 0, 1, 1 };













    public Image[] extraImages;


    public Image[] arrowImages;

    public byte upArrowFrame = 0;

    public byte downArrowFrame = 0;


    public byte popupState = 0;

    public byte popupStep = 0;


    public short[] lookupTable;




    public boolean busy;






    public byte[] itemKinds;






    /**
     * tileType reads rows 0 to 9, so this table needs at least ten {x, y} rows.
     */
    public byte[][] specialTiles;

    // The record holds rows separated by '@', each row holding cells ended by '#'.
    private void loadIntGrid(int[][] grid, int recordId) {
        try {
            saveStore = RecordStore.openRecordStore("kaka", true);
            byte[] record = saveStore.getRecord(recordId);
            // The store is closed before parsing, as in loadBytes, so a bad cell still leaves it
            // closed; it is reopened on each call rather than kept open between calls.
            saveStore.closeRecordStore();
            ByteArrayInputStream byteArray = new ByteArrayInputStream(record);
            DataInputStream inputStream = new DataInputStream(byteArray);
            // Example: the text "1#2#@3#4#@" read into a 2x2 grid gives {{1,2},{3,4}}; each cell
            // and each row must end with its terminator.
            String text = inputStream.readUTF();
            int rowStart = 0;

            for (byte row = 0; row < grid.length; row++) {
                // If a terminator is missing, indexOf returns -1 and substring throws. The catch
                // block only prints the exception, so cells already parsed keep their new values
                // and the rest keep their old ones.
                String rowText = text.substring(rowStart, text.indexOf(64, rowStart));
                int cellStart = 0;
                for (byte col = 0; col < grid[row].length; col++) {
                    String cell = rowText.substring(cellStart, rowText.indexOf(35, cellStart));
                    // A cell that is not a decimal integer throws NumberFormatException, which is
                    // caught the same way and stops the parse at that cell.
                    grid[row][col] = Integer.valueOf(cell).intValue();
                    cellStart += cell.length() + 1;
                }
                rowStart += rowText.length() + 1;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reads record recordId as one '#'-terminated list and fills values in order. It is the inverse of
     * saveBytes, and the array length decides how many values are read.
     */
    public final void loadBytes(byte[] values, int recordId) {
        try {
            saveStore = RecordStore.openRecordStore("kaka", true);
            byte[] record = saveStore.getRecord(recordId);
            // The store is closed before parsing, so a bad value in the text still leaves the
            // store closed.
            saveStore.closeRecordStore();
            ByteArrayInputStream byteArray = new ByteArrayInputStream(record);
            DataInputStream inputStream = new DataInputStream(byteArray);
            String text = inputStream.readUTF();
            int i = 0;

            for (byte index = 0; index < values.length; index++) {
                String value = text.substring(i, text.indexOf(35, i));
                // byteValue keeps only the low 8 bits, so a stored "200" is read back as -56.
                values[index] = Integer.valueOf(value).byteValue();
                i += value.length() + 1;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Writes each byte as its decimal text followed by '#'; for example {0, 1, -3} becomes
     * "0#1#-3#". setRecord overwrites an existing record, so record recordId must already exist or the
     * call throws and the exception is only printed.
     */
    private void saveBytes(byte[] values, int recordId) {
        try {
            StringBuffer buffer = new StringBuffer("");

            for (byte index = 0; index < values.length; ++index) {
                buffer.append(values[index] + "#");
            }

            ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(byteArray);
            outputStream.writeUTF(buffer.toString());
            byte[] data = byteArray.toByteArray();
            saveStore = RecordStore.openRecordStore("kaka", true);
            saveStore.setRecord(recordId, data, 0, data.length);
            saveStore.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Sets levelUpIndex and the menu cursor to 0, sets game state 55 and passes
     * the id of the first party member to gainLevel.
     */
    public final void resetState() {
        this.levelUpIndex = 0;
        this.menuIndex = 0;
        this.phase = 55;
        this.gainLevel(this.gameMap.partyIds[this.levelUpIndex]);
    }

    /**
     * Draws up to listHeight rows from firstRow, 20 px apart, and highlights the row equal to
     * cursorRow. When mode is 1 the row number is used as the item id, which walks itemNames[1];
     * otherwise each row shows an itemLists[2] entry.
     */
    private void drawItemList(int x, int y, int firstRow, int cursorRow, int listHeight, byte mode) {
        byte itemId = 0;

        // row is a byte, so row positions past 127 wrap to negative values.
        for (byte row = (byte) firstRow; row < firstRow + listHeight && row < (mode == 1 ? this.itemNames[1].length - 1 : this.itemLists[2].size()); ++row) {
            if (row == cursorRow) {
                // The constants add up to +10, so the cursor is drawn 42 px right of x and 10 px
                // below the row's top.
                drawShortFrame(this.graphics, this.background, this.frameLayout, this.tileLayers, 13, x + 48 - 6, y + (row - firstRow) * 20 + 160 - 80 - 12 + 2 - 4 - 56);
            }

            itemId = mode == 1 ? row : (byte) ((int[]) this.itemLists[2].elementAt(row))[0];
            // 装备
            if (itemId != 100 && itemId == cursorRow && this.stats[this.order[this.cursor]][8] >= this.requiredLevels[itemId]) {
                this.graphics.setColor(0);
            } else {
                if (itemId != 100 && this.stats[this.order[this.cursor]][8] >= this.requiredLevels[itemId]) {
                    this.graphics.setColor(0);
                } else {
                    this.graphics.setColor(16711680);
                }
            }

            // Id 100 is the placeholder entry filterList always inserts first; it has no icon or
            // count and is drawn black with a fixed label.
            if (itemId == 100) {
                this.graphics.setColor(0);
                SpriteDrawer.drawText(this.graphics, "卸载装备", x + 40 - 8, y + 1 + (row - firstRow) * 20, 17);
            } else {
                this.graphics.drawImage(this.itemIcons[this.buffer[itemId]], x - 12 - 26 - 2, y + (row - firstRow) * 20, 0);
                SpriteDrawer.drawText(this.graphics, this.itemNames[1][itemId], x + 40 - 8, y + 1 + (row - firstRow) * 20, 1 | 16);
                SpriteDrawer.drawText(this.graphics, "  " + ((int[]) this.itemLists[2].elementAt(row))[1], x + 42 + 30 + 12, y + 20 + (row - firstRow) * 20, 8 | 32);
            }
        }

        if (this.itemLists[2].size() != 0) {
            // Example: with five entries, listCursor 0 shows only the down arrow, listCursor 4
            // shows only the up arrow, and a middle value shows both.
            if (this.listCursor > 0) {
                this.drawIcon(0, 120, 103);
            }

            if (this.listCursor != this.itemLists[2].size() - 1) {
                this.drawIcon(1, 120, 210);
            }
        }

    }

    /**
     * Adds amount to the count of itemId in inventory list, or appends {itemId, amount} if it is
     * absent; a negative id is ignored. Adding (5, 2) and then (5, 3) leaves a single {5, 5} entry.
     */
    private void addEntry(int list, int itemId, int amount) {
        if (itemId >= 0) {
            int pos;
            if ((pos = this.findEntry(list, itemId)) == -1) {
                this.itemLists[list].addElement(new int[]{itemId, amount});
            } else {
                ((int[]) this.itemLists[list].elementAt(pos))[1] += amount;
            }
        }
    }

    /**
     * Returns 0 both for a negative id and for an id that is not present, so a count of 0 never
     * tells these cases apart.
     */
    private int getEntryCount(int list, int itemId) {
        if (itemId < 0) {
            return 0;
        } else {
            int pos;
            return (pos = this.findEntry(list, itemId)) == -1 ? 0 : ((int[]) this.itemLists[list].elementAt(pos))[1];
        }
    }

    /**
     * Scans from the end and returns the last matching position, or -1. Because addEntry merges
     * duplicates, an id added only through addEntry has a single entry.
     */
    private int findEntry(int list, int itemId) {
        for (int k = this.itemLists[list].size() - 1; k >= 0; --k) {
            if (itemId == ((int[]) this.itemLists[list].elementAt(k))[0]) {
                return k;
            }
        }

        return -1;
    }

    /**
     * Subtracts amount from itemId's count and removes the entry once the count drops below 1; for
     * example, {5, 2} minus 3 is removed. An absent id is a no-op.
     */
    public final void removeEntry(int list, int itemId, int amount) {
        int pos;
        if ((pos = this.findEntry(list, itemId)) != -1 && (((int[]) this.itemLists[list].elementAt(pos))[1] -= amount) < 1) {
            this.itemLists[list].removeElementAt(pos);
        }

    }

    /**
     * Clears itemLists[2] and refills it with itemLists[1] entries whose equipTypes value
     * matches the chosen (member, slot) pair. The ids and counts are copied, and the id-100 entry is
     * always placed first.
     */
    private void filterList(int member, int slot) {
        this.itemLists[2].removeAllElements();
        // This entry is added before any item, so it always sits at row 0 of the filtered list.
        this.addEntry(2, 100, 1);
        int k = 0;
        // slot = 0 keeps type member (0 to 3). slot = 1 keeps type 4 when member is 0 or 1 and type 5 when member is 2
        // or 3. slot = 2 keeps type 6 or 7 on the same split, and slot = 3 keeps type 8 for every member. For
        // example, member = 2 and slot = 1 keeps type 5 items; a member or slot outside 0 to 3 leaves only the
        // id-100 entry.
        switch (member) {
        case 0:
            switch (slot) {
            case 0:
                for (k = 0; k < this.itemLists[1].size(); ++k) {
                    if (this.equipTypes[(byte) ((int[]) this.itemLists[1].elementAt(k))[0]] == 0) {
                        // Id and count are cast to byte before being added, so a count above 127
                        // wraps in the filtered copy.
                        this.addEntry(2, (byte) ((int[]) this.itemLists[1].elementAt(k))[0], (byte) ((int[]) this.itemLists[1].elementAt(k))[1]);
                    }
                }
                break;
            case 1:
                for (k = 0; k < this.itemLists[1].size(); ++k) {
                    if (this.equipTypes[(byte) ((int[]) this.itemLists[1].elementAt(k))[0]] == 4) {
                        this.addEntry(2, (byte) ((int[]) this.itemLists[1].elementAt(k))[0], (byte) ((int[]) this.itemLists[1].elementAt(k))[1]);
                    }
                }
                break;
            case 2:
                for (k = 0; k < this.itemLists[1].size(); ++k) {
                    if (this.equipTypes[(byte) ((int[]) this.itemLists[1].elementAt(k))[0]] == 6) {
                        this.addEntry(2, (byte) ((int[]) this.itemLists[1].elementAt(k))[0], (byte) ((int[]) this.itemLists[1].elementAt(k))[1]);
                    }
                }
                break;
            case 3:
                for (k = 0; k < this.itemLists[1].size(); ++k) {
                    if (this.equipTypes[(byte) ((int[]) this.itemLists[1].elementAt(k))[0]] == 8) {
                        this.addEntry(2, (byte) ((int[]) this.itemLists[1].elementAt(k))[0], (byte) ((int[]) this.itemLists[1].elementAt(k))[1]);
                    }
                }
            }
            break;
        case 1:
            switch (slot) {
            case 0:
                for (k = 0; k < this.itemLists[1].size(); ++k) {
                    if (this.equipTypes[(byte) ((int[]) this.itemLists[1].elementAt(k))[0]] == 1) {
                        this.addEntry(2, (byte) ((int[]) this.itemLists[1].elementAt(k))[0], (byte) ((int[]) this.itemLists[1].elementAt(k))[1]);
                    }
                }
                break;
            case 1:
                for (k = 0; k < this.itemLists[1].size(); ++k) {
                    if (this.equipTypes[(byte) ((int[]) this.itemLists[1].elementAt(k))[0]] == 4) {
                        this.addEntry(2, (byte) ((int[]) this.itemLists[1].elementAt(k))[0], (byte) ((int[]) this.itemLists[1].elementAt(k))[1]);
                    }
                }
                break;
            case 2:
                for (k = 0; k < this.itemLists[1].size(); ++k) {
                    if (this.equipTypes[(byte) ((int[]) this.itemLists[1].elementAt(k))[0]] == 6) {
                        this.addEntry(2, (byte) ((int[]) this.itemLists[1].elementAt(k))[0], (byte) ((int[]) this.itemLists[1].elementAt(k))[1]);
                    }
                }
                break;
            case 3:
                for (k = 0; k < this.itemLists[1].size(); ++k) {
                    if (this.equipTypes[(byte) ((int[]) this.itemLists[1].elementAt(k))[0]] == 8) {
                        this.addEntry(2, (byte) ((int[]) this.itemLists[1].elementAt(k))[0], (byte) ((int[]) this.itemLists[1].elementAt(k))[1]);
                    }
                }
            }
            break;
        case 2:
            switch (slot) {
            case 0:
                for (k = 0; k < this.itemLists[1].size(); ++k) {
                    if (this.equipTypes[(byte) ((int[]) this.itemLists[1].elementAt(k))[0]] == 2) {
                        this.addEntry(2, (byte) ((int[]) this.itemLists[1].elementAt(k))[0], (byte) ((int[]) this.itemLists[1].elementAt(k))[1]);
                    }
                }
                break;
            case 1:
                for (k = 0; k < this.itemLists[1].size(); ++k) {
                    if (this.equipTypes[(byte) ((int[]) this.itemLists[1].elementAt(k))[0]] == 5) {
                        this.addEntry(2, (byte) ((int[]) this.itemLists[1].elementAt(k))[0], (byte) ((int[]) this.itemLists[1].elementAt(k))[1]);
                    }
                }
                break;
            case 2:
                for (k = 0; k < this.itemLists[1].size(); ++k) {
                    if (this.equipTypes[(byte) ((int[]) this.itemLists[1].elementAt(k))[0]] == 7) {
                        this.addEntry(2, (byte) ((int[]) this.itemLists[1].elementAt(k))[0], (byte) ((int[]) this.itemLists[1].elementAt(k))[1]);
                    }
                }
                break;
            case 3:
                for (k = 0; k < this.itemLists[1].size(); ++k) {
                    if (this.equipTypes[(byte) ((int[]) this.itemLists[1].elementAt(k))[0]] == 8) {
                        this.addEntry(2, (byte) ((int[]) this.itemLists[1].elementAt(k))[0], (byte) ((int[]) this.itemLists[1].elementAt(k))[1]);
                    }
                }
            }
            break;
        case 3:
            switch (slot) {
            case 0:
                for (k = 0; k < this.itemLists[1].size(); ++k) {
                    if (this.equipTypes[(byte) ((int[]) this.itemLists[1].elementAt(k))[0]] == 3) {
                        this.addEntry(2, (byte) ((int[]) this.itemLists[1].elementAt(k))[0], (byte) ((int[]) this.itemLists[1].elementAt(k))[1]);
                    }
                }
                break;
            case 1:
                for (k = 0; k < this.itemLists[1].size(); ++k) {
                    if (this.equipTypes[(byte) ((int[]) this.itemLists[1].elementAt(k))[0]] == 5) {
                        this.addEntry(2, (byte) ((int[]) this.itemLists[1].elementAt(k))[0], (byte) ((int[]) this.itemLists[1].elementAt(k))[1]);
                    }
                }
                break;
            case 2:
                for (k = 0; k < this.itemLists[1].size(); ++k) {
                    if (this.equipTypes[(byte) ((int[]) this.itemLists[1].elementAt(k))[0]] == 7) {
                        this.addEntry(2, (byte) ((int[]) this.itemLists[1].elementAt(k))[0], (byte) ((int[]) this.itemLists[1].elementAt(k))[1]);
                    }
                }
                break;
            case 3:
                for (k = 0; k < this.itemLists[1].size(); ++k) {
                    if (this.equipTypes[(byte) ((int[]) this.itemLists[1].elementAt(k))[0]] == 8) {
                        this.addEntry(2, (byte) ((int[]) this.itemLists[1].elementAt(k))[0], (byte) ((int[]) this.itemLists[1].elementAt(k))[1]);
                    }
                }
            }
        }

    }

    /**
     * Rebuilds itemLists[3] from the itemLists[0] entries whose itemKinds value is 0, merging
     * by id through addEntry. As in filterList, counts pass through a byte cast.
     */
    public final void collectIdleItems() {
        this.itemLists[3].removeAllElements();

        for (int i = 0; i < this.itemLists[0].size(); ++i) {
            if (this.itemKinds[(byte) ((int[]) this.itemLists[0].elementAt(i))[0]] == 0) {
                this.addEntry(3, (byte) ((int[]) this.itemLists[0].elementAt(i))[0], (byte) ((int[]) this.itemLists[0].elementAt(i))[1]);
            }
        }

    }

    /**
     * fontSize is an index into the anchors table, not a size. Text is drawn four times at
     * one-pixel offsets in the dark colour and then once in the light colour on top, which gives a
     * one-pixel outline.
     */
    public final void drawOutlinedText(String text, int x, int y, int fontSize) {
        // These are MIDP Graphics anchor combinations: TOP|LEFT, TOP|HCENTER, BOTTOM|HCENTER,
        // BOTTOM|LEFT and BOTTOM|RIGHT. An index outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException.
        int[] anchors = new int[]{20, 17, 33, 36, 40};
        this.graphics.setColor(3284998);
        SpriteDrawer.drawText(this.graphics, text, x - 1, y, anchors[fontSize]);
        SpriteDrawer.drawText(this.graphics, text, x + 1, y, anchors[fontSize]);
        SpriteDrawer.drawText(this.graphics, text, x, y - 1, anchors[fontSize]);
        SpriteDrawer.drawText(this.graphics, text, x, y + 1, anchors[fontSize]);
        this.graphics.setColor(13948074);
        if (text.equals("更多游戏")) {
            this.graphics.setColor(255, 0, 0);
        }

        SpriteDrawer.drawText(this.graphics, text, x, y, anchors[fontSize]);
    }

    /**
     * Applies the effect picked by chosenItem to units[target]. Column 0 is clamped to column 1
     * and column 2 to column 3, so no effect raises a value above its maximum.
     */
    private void applyItemEffect(int[][] units, int target) {
        switch (this.chosenItem) {
        case 0:
        case 1:
        case 2:
            if (units[target][0] > 0) {
                // A percent heal plus a flat 100. With a maximum of 1000 and effectScale 30, the
                // unit gains 1000 * 30 / 100 + 100 = 400. A unit whose column 0 is 0 or lower is
                // skipped, so these items do not raise it.
                units[target][0] += units[target][1] * this.effectScale[this.chosenItem] / 100 + 100;
                if (units[target][0] > units[target][1]) {
                    units[target][0] = units[target][1];
                }
            }
            break;
        case 3:
            if (units[target][0] > 0) {
                // Restores column 0 fully, then adds 60% of column 3 to column 2.
                units[target][0] += units[target][1];
                if (units[target][0] > units[target][1]) {
                    units[target][0] = units[target][1];
                }

                units[target][2] += units[target][3] * 60 / 100;
                if (units[target][2] > units[target][3]) {
                    units[target][2] = units[target][3];
                }
            }
            break;
        case 4:
        case 5:
        case 6:
            // Unlike the column-0 cases, this guard also lets a column 2 value of exactly 0 be
            // restored.
            if (units[target][2] >= 0) {
                units[target][2] += units[target][3] * this.effectScale[this.chosenItem] / 100 + 100;
                if (units[target][2] > units[target][3]) {
                    units[target][2] = units[target][3];
                }
            }
            break;
        case 7:
            if (units[target][2] >= 0) {
                units[target][2] += units[target][3];
                if (units[target][2] > units[target][3]) {
                    units[target][2] = units[target][3];
                }

                units[target][0] += units[target][1] * 60 / 100;
                if (units[target][0] > units[target][1]) {
                    units[target][0] = units[target][1];
                }
            }
            break;
        case 8:
        case 9:
        default:
            break;
        // Heals every unit whose column 0 is positive by 60% of its maximum, ignoring target. For
        // example, a maximum of 500 adds 300 before clamping.
        case 10:
            for (int unit = 0; unit < units.length; ++unit) {
                if (units[unit][0] > 0) {
                    units[unit][0] += units[unit][1] * 60 / 100;
                    if (units[unit][0] > units[unit][1]) {
                        units[unit][0] = units[unit][1];
                    }
                }
            }

            // Returns here rather than breaking; the result is the same because nothing follows
            // the switch.
            return;
        case 11:
            if (units[target][0] > 0) {
                units[target][0] += 50;
                if (units[target][0] > units[target][1]) {
                    units[target][0] = units[target][1];
                }
            }

            if (units[target][2] >= 0) {
                units[target][2] += 50;
                if (units[target][2] > units[target][3]) {
                    units[target][2] = units[target][3];
                }
            }
            break;
        // Cases 12 and 13 equip an instrument type on the gameMap. subState becomes 7 if that
        // type is already set and 6 if it was switched, and a switch resets the frame and loads
        // the matching image.
        case 12:
            if (this.gameMap.instrumentType == 1) {
                this.subState = 7;
            } else {
                this.subState = 6;
                this.gameMap.instrumentType = 1;
                this.gameMap.instrumentFrame = 0;
                this.gameMap.instrumentImage = GameCanvas.loadImage("/guqin.png");
            }
            break;
        case 13:
            if (this.gameMap.instrumentType == 2) {
                this.subState = 7;
            } else {
                this.subState = 6;
                this.gameMap.instrumentType = 2;
                this.gameMap.instrumentFrame = 0;
                this.gameMap.instrumentImage = GameCanvas.loadImage("/juyaogu.png");
            }
        }

    }

    /**
     * Applies chosenSkill to units using the active member's level for that skill. The level must be
     * at least 1, because level - 1 indexes the power and cost tables.
     */
    private void applyEffect(int[][] units, int target) {
        switch (this.chosenSkill) {
        case 7:
            if (units[target][0] > 0) {
                // With power 3 and a maximum of 800, the target gains 800 * 3 / 10 = 240, clamped
                // to the maximum.
                units[target][0] += units[target][1] * this.skillPower[this.chosenSkill][this.skillLevels[this.skillMember][this.chosenSkill] - 1] / 10;
                if (units[target][0] > units[target][1]) {
                    units[target][0] = units[target][1];
                }
            }

            // The cost is charged to the caster's column 2 even when the target was skipped, and
            // it is not clamped here, so the value can go below 0.
            units[this.skillMember][2] -= this.skillCosts[this.chosenSkill][this.skillLevels[this.skillMember][this.chosenSkill] - 1];
            break;
        case 11:
            for (int unit = 0; unit < units.length; ++unit) {
                if (units[unit][0] > 0) {
                    units[unit][0] += units[unit][1] * this.skillPower[this.chosenSkill][this.skillLevels[this.skillMember][this.chosenSkill] - 1] / 10;
                    if (units[unit][0] > units[unit][1]) {
                        units[unit][0] = units[unit][1];
                    }
                }
            }

            units[this.skillMember][2] -= this.skillCosts[this.chosenSkill][this.skillLevels[this.skillMember][this.chosenSkill] - 1];
        default:
        }
    }

    /**
     * Draws arrow sprites with the TOP|HCENTER anchor (17). Cases 1 and 3 go through
     * GraphicsHelper.drawRegionFrame with modes 2 and 4, while cases 0 and 2 draw the image
     * directly. helper is fetched once, on first use.
     */
    private void drawIcon(int index, int x, int y) {
        if (this.helper == null) {
            this.helper = new GraphicsHelper(this.graphics);
        }

        switch (index) {
        case 0:
            this.graphics.drawImage(this.arrowImages[this.upArrowFrame], x, y, 17);
            break;
        case 1:
            GraphicsHelper.drawRegionFrame(this.arrowImages[this.downArrowFrame], x, y, 17, 2);
            break;
        case 2:
            this.graphics.drawImage(this.arrowImages[2], x, y, 17);
            break;
        case 3:
            GraphicsHelper.drawRegionFrame(this.arrowImages[2], x, y, 17, 4);
        }

    }

    /**
     * Rolls once for each of count enemies, starting at partyCount in actorStates. It counts
     * the passing rolls first so drops can be sized exactly, then fills it in a second pass with
     * the same rolls. drops stays null when nothing drops.
     */
    private void rollDrops(int count) {
        this.bootItems = null;
        this.rewardCount = 0;
        short[][] rolls = new short[count][2];

        for (int n = 0; n < rolls.length; ++n) {
            // The value from randomBelow(100) is cast to byte before it is stored, so only its low 8
            // bits are kept.
            rolls[n][1] = (short) (byte) randomBelow(100);
            rolls[n][0] = this.actorStates[n + this.partyCount][0];
        }

        // A roll passes when it is at or below the enemy type's threshold; with threshold 30, a
        // roll of 25 drops and a roll of 31 does not.
        for (int n = 0; n < rolls.length; ++n) {
            if (rolls[n][1] <= this.dropTable[rolls[n][0]][0]) {
                ++this.rewardCount;
            }
        }

        if (this.rewardCount > 0) {
            this.bootItems = new byte[this.rewardCount][2];
        }

        // The second pass reuses the stored rolls, so it picks exactly the rows counted above and
        // slot never passes rewardCount.
        if (this.bootItems != null) {
            int slot = 0;

            for (int n = 0; n < rolls.length; ++n) {
                if (rolls[n][1] <= this.dropTable[rolls[n][0]][0]) {
                    this.bootItems[slot][0] = this.dropTable[rolls[n][0]][1];
                    this.bootItems[slot][1] = this.dropTable[rolls[n][0]][2];
                    ++slot;
                }
            }
        }

    }

    /**
     * Returns 2 if (attackElement, targetElement) matches one of specialTiles rows 0 to 4, 1 if it matches one of rows 5
     * to 9, and 0 otherwise.
     */
    private byte tileType(int attackElement, int targetElement) {
        for (int n = 0; n < 5; ++n) {
            if (attackElement == this.specialTiles[n][0] && targetElement == this.specialTiles[n][1]) {
                return 2;
            }

            // Rows are checked in the pairs (n, n + 5), so a point in both row 1 and row 5 returns
            // 1: row 5 is tested during n = 0, before row 1 is reached.
            if (attackElement == this.specialTiles[n + 5][0] && targetElement == this.specialTiles[n + 5][1]) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Stores the result in actionTable[actor][7] and also returns it.
     */
    private byte rollCritical(int actor) {
        byte roll;
        // A roll inside 20–25, 40–45, 60–65 or 80–85 gives 13 and any other value gives 10; for
        // example, 42 gives 13 and 30 gives 10.
        if ((((roll = (byte) randomBelow(100)) < 20 || roll > 25) && (roll < 40 || roll > 45) && (roll < 60 || roll > 65) && (roll < 80 || roll > 85))) {
            this.actionTable[actor][7] = 10;
            return 10;
        } else {
            this.actionTable[actor][7] = 13;
            return 13;
        }
    }

    /*
     * Draws the battle and menu layers of the game on top of SpriteDrawer, and computes equipment stat
     * changes. During battle it reads the current actor's row in actionTable, found through
     * order[turnIndex], and draws damage numbers that rise as timer grows. In menus it draws item and
     * skill rows from Vectors of int[] records, highlights the cursor row with a frame and draws
     * scroll icons. A horizontal marquee keeps its position in the scrolling-text fields:
     * initScrollingText must set them before drawSkillList calls drawScrollingText each frame.
     */
// 游戏素材显示类
	public Image baojiImage;
	/**
	 * Current horizontal offset of the marquee text from scrollAreaX; it decreases each frame.
	 */
	public int roundCount;
	/**
	 * Left edge of the marquee clip box and text origin.
	 */
	public int scrollAreaX;
	/**
	 * Top of the marquee clip box and the text y.
	 */
	public int lossCount;
	/**
	 * Measured width of pendingText; the text restarts once it has moved this far left of the box.
	 */
	public int drawCount;
	/**
	 * Height of the marquee clip box, taken from the font height.
	 */
	public int escapeCount;
	/**
	 * Width of the marquee clip box, also the offset the text restarts from.
	 */
	public int hitCount;
	public String pendingText;

	/**
	 * Draws the number or numbers for the action of actor order[turnIndex], taking each value from
	 * damageTable[actor][target]. Each number sits at (120 + actorStates[t][1], 160 +
	 * actorStates[t][2] - 42 - timer). For example, offsets (30, -10) with timer 5 give the point
	 * (150, 103), and later frames move it higher.
	 */
	private void drawDamageNumbers() {
		int i;
		// Kind 0 draws one number over the single target.
		switch (actionTable[order[turnIndex]][0]) {
		case 0:
			if (actionTable[order[turnIndex]][7] == 13) {
				numberStyle = 3;
			} else {
				numberStyle = 0;
			}
			// The baoji image shows only on the first frame, when timer is 0, and sits 6 px left
			// of the number.
			if (numberStyle == 3 && timer == 0) {
				graphics.drawImage(baojiImage,
						120 + actorStates[actionTable[order[turnIndex]][1]][1]
								- 6, (160 + actorStates[actionTable[order[turnIndex]][1]][2])
								- 42, 20);
			}
			drawNumber(graphics,
					120 + actorStates[actionTable[order[turnIndex]][1]][1],
					(160 + actorStates[actionTable[order[turnIndex]][1]][2])
							- 42 - timer,
					String.valueOf(damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]]),
					numberStyle);

			return;
		case 1:
			// Kind 1 sub-kinds: 0 single target, 1 whole side in style 0 or 3, 2 single target in
			// style 1, 3 whole side in style 1.
			switch (actionTable[order[turnIndex]][2]) {
			case 0:
				if (actionTable[order[turnIndex]][7] == 13) {
					numberStyle = 3;
				} else {
					numberStyle = 0;
				}
				if (numberStyle == 3 && timer == 0) {
					graphics.drawImage(baojiImage,
							120 + actorStates[actionTable[order[turnIndex]][1]][1],
							(160 + actorStates[actionTable[order[turnIndex]][1]][2])
									- 42, 20);
				}

				drawNumber(graphics,
						120 + actorStates[actionTable[order[turnIndex]][1]][1],
						(160 + actorStates[actionTable[order[turnIndex]][1]][2])
								- 42 - timer,
						String.valueOf(damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]]),
						numberStyle);
				return;
			case 1:
				if (actionTable[order[turnIndex]][7] == 13) {
					numberStyle = 3;
				} else {
					numberStyle = 0;
				}
				if (numberStyle == 3 && timer == 0) {
					// A target index below partyCount selects the livingParty actors; otherwise the
					// livingEnemies actors get the image and numbers.
					if (actionTable[order[turnIndex]][1] < partyCount) {
						for (i = 0; i < livingParty.length; i++) {
							graphics.drawImage(baojiImage,
									120 + actorStates[livingParty[i]][1],
									(160 + actorStates[livingParty[i]][2]) - 42,
									20);
						}
					} else {
						for (i = 0; i < livingEnemies.length; i++) {
							graphics.drawImage(baojiImage,
									120 + actorStates[livingEnemies[i]][1],
									(160 + actorStates[livingEnemies[i]][2]) - 42,
									20);
						}
					}
				}
				if (actionTable[order[turnIndex]][1] < partyCount) {
					for (i = 0; i < livingParty.length; i++) {
						drawNumber(graphics,
								120 + actorStates[livingParty[i]][1],
								(160 + actorStates[livingParty[i]][2]) - 42 - timer,
								String.valueOf(damageTable[order[turnIndex]][livingParty[i]]),
								numberStyle);
					}
					return;
				}
				for (i = 0; i < livingEnemies.length; i++) {
					drawNumber(graphics,
							120 + actorStates[livingEnemies[i]][1],
							(160 + actorStates[livingEnemies[i]][2]) - 42 - timer,
							String.valueOf(damageTable[order[turnIndex]][livingEnemies[i]]),
							numberStyle);
				}
				return;
			case 2:
				numberStyle = 1;
				drawNumber(graphics,
						120 + actorStates[actionTable[order[turnIndex]][1]][1],
						(160 + actorStates[actionTable[order[turnIndex]][1]][2])
								- 42 - timer,
						String.valueOf(damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]]),
						numberStyle);

				return;
			case 3:
				numberStyle = 1;
				// Unlike sub-kind 1, the acting actor's own index is checked first: an actor below
				// partyCount always draws over livingParty, whatever the target.
				if (order[turnIndex] < partyCount) {
					for (i = 0; i < livingParty.length; i++) {
						drawNumber(graphics,
								120 + actorStates[livingParty[i]][1],
								(160 + actorStates[livingParty[i]][2]) - 42 - timer,
								String.valueOf(damageTable[order[turnIndex]][livingParty[i]]),
								numberStyle);
					}
					return;
				} else if (actionTable[order[turnIndex]][1] < partyCount) {
					for (i = 0; i < livingParty.length; i++) {
						drawNumber(graphics,
								120 + actorStates[livingParty[i]][1],
								(160 + actorStates[livingParty[i]][2]) - 42 - timer,
								String.valueOf(damageTable[order[turnIndex]][livingParty[i]]),
								numberStyle);
					}
					return;
				} else {
					for (i = 0; i < livingEnemies.length; i++) {
						drawNumber(graphics,
								120 + actorStates[livingEnemies[i]][1],
								(160 + actorStates[livingEnemies[i]][2]) - 42 - timer,
								String.valueOf(damageTable[order[turnIndex]][livingEnemies[i]]),
								numberStyle);
					}
					return;
				}
			default:
				return;
			}

		case 2:
			// Kind 2 branches on column 5 and fixes the style per case instead of reading column
			// 7.
			switch (actionTable[order[turnIndex]][5]) {
			case 0:
			case 1:
			case 2:
			case 8:
			case 9:
				numberStyle = 1;
				drawNumber(graphics,
						120 + actorStates[actionTable[order[turnIndex]][1]][1],
						(160 + actorStates[actionTable[order[turnIndex]][1]][2])
								- 42 - timer,
						String.valueOf(damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]]),
						numberStyle);
				return;
			case 3:
				numberStyle = 1;
				drawNumber(graphics,
						120 + actorStates[actionTable[order[turnIndex]][1]][1],
						(160 + actorStates[actionTable[order[turnIndex]][1]][2])
								- 42 - timer,
						String.valueOf(damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]]),
						numberStyle);
				// After three frames a second number appears 3 px lower, in style 2, showing 60%
				// of battleStats[target][3] rounded down; for example, 50 shows as 30.
				if (timer > 3) {
					drawNumber(graphics,
							120 + actorStates[actionTable[order[turnIndex]][1]][1],
							((160 + actorStates[actionTable[order[turnIndex]][1]][2]) - 42)
									- timer + 3,
							String.valueOf((battleStats[actionTable[order[turnIndex]][1]][3] * 60) / 100),
							2);
					return;
				}
				return;
			case 4:
			case 5:
			case 6:
				numberStyle = 2;
				drawNumber(graphics,
						120 + actorStates[actionTable[order[turnIndex]][1]][1],
						(160 + actorStates[actionTable[order[turnIndex]][1]][2])
								- 42 - timer,
						String.valueOf(damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]]),
						numberStyle);
				return;
			case 7:
				numberStyle = 2;
				drawNumber(graphics,
						120 + actorStates[actionTable[order[turnIndex]][1]][1],
						(160 + actorStates[actionTable[order[turnIndex]][1]][2])
								- 42 - timer,
						String.valueOf(damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]]),
						numberStyle);
				// Same delayed second number, built from battleStats[target][1] and drawn in style 1.
				if (timer > 3) {
					drawNumber(graphics,
							120 + actorStates[actionTable[order[turnIndex]][1]][1],
							((160 + actorStates[actionTable[order[turnIndex]][1]][2]) - 42)
									- timer + 3,
							String.valueOf((battleStats[actionTable[order[turnIndex]][1]][1] * 60) / 100),
							1);
					return;
				}
				return;
			case 10:
				numberStyle = 1;
				// Case 10 ignores the single target and draws over every livingParty actor.
				for (i = 0; i < livingParty.length; i++) {
					drawNumber(graphics,
							120 + actorStates[livingParty[i]][1],
							(160 + actorStates[livingParty[i]][2]) - 42 - timer,
							String.valueOf(damageTable[order[turnIndex]][livingParty[i]]),
							numberStyle);
				}
				return;
			case 11:
				numberStyle = 1;
				drawNumber(graphics,
						120 + actorStates[actionTable[order[turnIndex]][1]][1],
						(160 + actorStates[actionTable[order[turnIndex]][1]][2])
								- 42 - timer,
						String.valueOf(damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]]),
						numberStyle);
				// Case 11 repeats the same damage value in style 2, 3 px below the first.
				if (timer > 3) {
					drawNumber(graphics,
							120 + actorStates[actionTable[order[turnIndex]][1]][1],
							160 + actorStates[actionTable[order[turnIndex]][1]][2]
									- 42 - timer + 3,
							String.valueOf(damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]]),
							2);
					return;
				}
				return;
			default:
				return;
			}
		default:
			return;
		}
	}

	// 计算装备增加的人物属性
	public final void applyEquipBonus(int[][] stats, int member, int sign) {
		int oldMaxHp;
		int oldMaxMp;
		switch (sign) {
		case 0:
			if (equipSlots[member][0] != -1) {
				stats[member][4] += equipBonuses[equipSlots[member][0]][0];
			}
			if (equipSlots[member][1] != -1) {
				stats[member][5] += equipBonuses[equipSlots[member][1]][1];
			}
			if (equipSlots[member][2] != -1) {
				stats[member][5] += equipBonuses[equipSlots[member][2]][1];
			}
			if (equipSlots[member][3] != -1) {
				// The old maxima are saved so that a full current value can be raised with them:
				// 100/100 with a +20 bonus becomes 120/120, while 80/100 becomes 80/120.
				oldMaxHp = stats[member][1];
				oldMaxMp = stats[member][3];
				stats[member][1] += equipBonuses[equipSlots[member][3]][2];
				// 当前值原为满值时随上限一同增加
				if (stats[member][0] == oldMaxHp) {
					stats[member][0] = stats[member][1];
				}
				stats[member][3] += equipBonuses[equipSlots[member][3]][3];
				if (stats[member][2] == oldMaxMp) {
					stats[member][2] = stats[member][3];
				}
				return;
			}
			return;
		case 1:
			if (equipSlots[member][0] != -1) {
				stats[member][4] -= equipBonuses[equipSlots[member][0]][0];
			}
			if (equipSlots[member][1] != -1) {
				stats[member][5] -= equipBonuses[equipSlots[member][1]][1];
			}
			if (equipSlots[member][2] != -1) {
				stats[member][5] -= equipBonuses[equipSlots[member][2]][1];
			}
			if (equipSlots[member][3] != -1) {
				stats[member][1] -= equipBonuses[equipSlots[member][3]][2];
				// On removal, current values are only clamped to the new maximum: 120/120 minus 20
				// becomes 100/100, and 80/120 becomes 80/100.
				if (stats[member][0] > stats[member][1]) {
					stats[member][0] = stats[member][1];
				}
				stats[member][3] -= equipBonuses[equipSlots[member][3]][3];
				if (stats[member][2] > stats[member][3]) {
					stats[member][2] = stats[member][3];
				}
				return;
			}
			return;
		default:
			return;
		}
	}

	// 绘制物品列表
	private void drawItemPage(int x, int y, int upArrowY, int downArrowY) {
		int count = 0;
		for (int i = scrollOffset; i < indexTable[category].length; i++) {
			if (i == cursorIndex) {
				// The highlight frame sits at y+11, since 160 + y - 94 - 55 reduces to y + 11; y
				// already includes this row's offset.
				drawShortFrame(graphics, background, frameLayout, tileLayers,
						21, 131, 160 + y - 94 - 55);
				graphics.setColor(5717530);
			} else {
				graphics.setColor(3284998);
			}
			drawText(graphics,
			        itemNames[categoryIds[category]][indexTable[category][i]], x, y + 2, 20);
			graphics.setColor(0);
			drawDigits(graphics, x + 110, (y + 2) + 6,
					String.valueOf((itemPrices[categoryIds[category]][indexTable[category][i]] * priceFactor) / 10));
			if (category == 0||category == 3) {
				graphics.drawImage(itemIcons[indexTable[category][i]], x - 32,
						y, 20);
			}
			if (category == 2) {
				if (i < 9) {
					graphics.drawImage(categoryIcons[0], x - 32, y, 20);
				} else if (i >= 9 && i < 18) {
					graphics.drawImage(categoryIcons[1], x - 32, y, 20);
				} else if (i >= 18 && i < 27) {
					graphics.drawImage(categoryIcons[2], x - 32, y, 20);
				} else if (i >= 27) {
					graphics.drawImage(categoryIcons[3], x - 32, y, 20);
				}
			} else if (category == 1) {
				if (i < 5) {
					graphics.drawImage(categoryIcons[4], x - 32, y, 20);
				} else if (i >= 5 && i < 10) {
					graphics.drawImage(categoryIcons[5], x - 32, y, 20);
				} else if (i >= 10 && i < 15) {
					graphics.drawImage(categoryIcons[6], x - 32, y, 20);
				} else if (i >= 15) {
					graphics.drawImage(categoryIcons[7], x - 32, y, 20);
				}
			}
			count++;
			// The limit is checked after drawing, so at least one row is drawn even when
			// visibleRows is 0.
			if (count >= visibleRows) {
				break;
			}
			y += 20;
		}
		// Both icons are always drawn here, while the list methods below draw them only for more
		// than one entry.
		drawIcon(0, 120, upArrowY);
		drawIcon(1, 120, downArrowY);
	}

	//绘制物品列表(背景为动态列表)
	private void drawItemList(int x, int y,
			int maxVisible, int firstRow, int cursorRow
			,int upArrowY,int downArrowY) {
		int lineHeight = 20;
		graphics.setColor(0);
		// 物品记录不为0
		if (itemLists[tabLists[tabIndex]].size() != 0) {
			for (byte i = (byte) firstRow; i < firstRow + maxVisible
					&& i < itemLists[tabLists[tabIndex]].size(); i++) {

				if (i == cursorRow) {
					// 绘制选项背景框
					drawShortFrame(graphics, background, frameLayout, tileLayers,
							21, 131, (y + ((i - firstRow) * lineHeight)
							+ 160 - 80 - 12 + 2 - 4 - 56));
					graphics.setColor(0);
				} else {
					graphics.setColor(3284998);
				}
				final byte itemId = (byte) ((int[]) itemLists[tabLists[tabIndex]]
						.elementAt(i))[0];
				// 绘制文本（物品名）
				drawText(graphics, itemNames[tabIndex][itemId], x,
						y + 1 + ((i - firstRow) * lineHeight), 20);
				// 绘制文本（数量）
				drawDigits(graphics, x + 110, (y + 2) + 6 + ((i - firstRow) * lineHeight),
						String.valueOf(((int[]) itemLists[tabLists[tabIndex]].elementAt(i))[1]));
				// 绘制物品分类图像
				if (itemLists[tabLists[tabIndex]].size() > 0) {
					// Tab 0 uses one icon per item; other tabs look up a shared category icon
					// through buffer[itemId].
					if (tabIndex == 0) {
						graphics.drawImage(itemIcons[itemId], x - 34,
								y + ((i - firstRow) * lineHeight), 20);
					}
					else {
						graphics.drawImage(categoryIcons[buffer[itemId]],
								x - 34, y + ((i - firstRow) * lineHeight),
								20);
					}
				}
			}
		} else {
			// 绘制文本（提示无物品）
			drawText(graphics, "没有物品", 120, (150 - panelShift), 17);
		}
		if (itemLists[tabLists[tabIndex]].size() > 1) {
			drawIcon(0, 120, upArrowY);
			drawIcon(1, 120, downArrowY);
		}
	}

	//绘制物品列表（背景为动态列表）
	private void drawItemListByTab(int x, int y,
			int maxVisible, int firstRow, int cursorRow
			,int upArrowY,int downArrowY) {
		int lineHeight = 20;
		graphics.setColor(0);
		// 物品记录不为0
		if (itemLists[categoryLists[category]].size() != 0) {
			for (byte i = (byte) firstRow; i < firstRow + maxVisible
					&& i < itemLists[categoryLists[category]].size(); i++) {

				if (i == cursorRow) {
					// 绘制选项背景框
					drawShortFrame(graphics, background, frameLayout, tileLayers,
							21, 131, (y + ((i - firstRow) * lineHeight)
							+ 160 - 80 - 12 + 2 - 4 - 56));
					graphics.setColor(0);
				} else {
					graphics.setColor(3284998);
				}
				final byte itemId = (byte) ((int[]) itemLists[categoryLists[category]]
						.elementAt(i))[0];
				// 绘制文本（物品名）
				drawText(graphics, itemNames[categoryIds[category]][itemId], x,
						y + 1 + ((i - firstRow) * lineHeight), 20);
				// 绘制文本（数量）
				drawText(graphics,
						String.valueOf(((int[]) itemLists[categoryLists[category]].elementAt(i))[1]),
						(x + 120), y + 20 + ((i - firstRow) * lineHeight),
						40);
				// 绘制物品分类图像
				if (itemLists[categoryLists[category]].size() > 0) {
					if (categoryIds[category] == 0) {
						graphics.drawImage(itemIcons[itemId], x - 34,
								y + ((i - firstRow) * lineHeight), 20);
					} else {
						graphics.drawImage(categoryIcons[buffer[itemId]],
								x - 34, y + ((i - firstRow) * lineHeight),
								20);
					}
				}
			}
		} else {
			// 绘制文本（提示无物品）
			drawText(graphics, "没有物品", 120, (150 - panelShift), 17);
		}
		if (itemLists[categoryLists[category]].size() > 1) {
			drawIcon(0, 120, upArrowY);
			drawIcon(1, 120, downArrowY);
		}
	}

	// 绘制技能列表
	private void drawSkillList(int listIndex, int x,
			int y, int maxVisible, int firstRow, int cursorRow
			, int upArrowY, int downArrowY, int rightAttr) {
		int lineHeight = 22;
		graphics.setColor(0);

		if (itemLists[listIndex].size() > 0) {
			for (byte i = (byte) firstRow; i < (firstRow + maxVisible)
					&& i < itemLists[listIndex].size(); i++) {
				if (i == cursorRow) {
					drawShortFrame(graphics, background, frameLayout, tileLayers,
							13, 121,
							(y + ((i - firstRow) * lineHeight) + 160 - 80 - 12 + 2 - 4 - 55));
					graphics.setColor(0);
				} else {
					graphics.setColor(3284998);
				}

				final byte skillIndex = (byte) ((int[]) itemLists[listIndex]
						.elementAt(i))[0];
				// 绘制文本 （技能名称）
				drawText(graphics, skillNames[skillIndex], x - 16 + 8, (y + 2)
						+ ((i - firstRow) * lineHeight), 20);
				// 显示右侧属性
				if (rightAttr == 1) {
					drawText(graphics,
							String.valueOf(skillLevels[skillMember][skillIndex] + "级"),
							x + 100, (y + 3) + ((i - firstRow)
									* lineHeight), 24);
				}
			}
		} else {
			// 绘制文本（提示无技能）
			drawText(graphics, "没有法术", 120, 152 - panelShift, 17);
		}
		if (itemLists[listIndex].size() > 0) {
			// Advances the marquee on every draw of a non-empty list, so its fields must already
			// be set by initScrollingText.
			drawScrollingText(graphics);
		}
		if (itemLists[listIndex].size() > 1) {
			drawIcon(0, 120, upArrowY);
			drawIcon(1, 120, downArrowY);
		}

	}

	// 按给定值重置选择并设置 bossPhase
	private void setCursorMode(int level) {
		switch (level) {
		case 6:
		case 18:
		case 30:
		case 42:
		case 54:
			messageIcon = -1;
			bossPhase = (byte) 2;
			return;
		case 10:
		case 17:
		case 31:
		case 38:
		case 45:
		case 52:
		case 60:
			messageIcon = -1;
			bossPhase = (byte) 1;
			return;
		case 12:
		case 24:
		case 36:
		case 48:
			messageIcon = -1;
			bossPhase = (byte) 3;
			return;
		default:
			return;
		}
	}

	// 绘制滚动文字
	private void drawScrollingText(Graphics graphics) {
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.setClip(scrollAreaX, lossCount, hitCount,
				escapeCount);
		graphics.setColor(0);
		drawText(graphics, pendingText, scrollAreaX + roundCount, lossCount, 20);
		graphics.setClip(0, 0, clipWidth, clipHeight);
		roundCount -= stepSize;
		// Once the text has moved fully out on the left it restarts at the right edge: with box
		// width 100, text width 60 and step 2, roundCount goes from 100 down to -60 and then back
		// to 100.
		if (roundCount <= -drawCount) {
			roundCount = hitCount;
		}
	}

	// 初始化滚动文字
	private void initScrollingText(String text, int x, int y,
			int totalWidth, int initRoundCount) {
		pendingText = text;
		Font font = Font.getFont(0, 0, 8);
		scrollAreaX = x;
		lossCount = y;
		hitCount = totalWidth;
		drawCount = measureText(text, font);
		escapeCount = font.getHeight();
		roundCount = initRoundCount;
	}

	// 测量字符串宽度的方法
	private static int measureText(String text, Font f) {
		int textWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			textWidth += f.charWidth(text.charAt(i));
		}
		return textWidth;
	}


    /*
     * Chooses the acting unit's move and its damage, applies skill side effects, draws the battle
     * field and status panels, and runs a scrolling help list. 敌人行动 fills the actionTable and
     * damageTable rows for the unit at order[turnIndex]. 应用逻辑 then reads those same rows to set
     * statuses on the target, so the two must run in that order for one turn. Per-slot arrays are
     * shared by all of these methods: slots below partyCount are the party, and the rest are the other
     * side. resetHelpMenu sets the cursor state that onKey moves and drawHelpPanel renders.
     */

    public byte drawFlagC = 0;
    public String[][] helpEntries;

    // Picks the acting unit's skill and target at random and stores the expected damage.
    private void 敌人行动() {
        // weightSum is a byte, so one type's weights must total at most 127 to stay positive.
        byte weightSum = 0;
        // A first skill id of -1 means the type has no skills, so control skips to the plain
        // attack at the end.
        if (groupTable[actorStates[order[turnIndex]][0]][0][0] != -1) {
            // Rolls of 90 and up never take the plain-attack branch below, even when they exceed
            // weightSum.
            byte roll = (byte) randomBelow(101);
            for (int i = 0; i < groupTable[actorStates[order[turnIndex]][0]][1].length; i++) {
                weightSum += groupTable[actorStates[order[turnIndex]][0]][1][i];
            }
            // A roll above all skill weights falls back to a plain attack.
            if (roll > weightSum && roll < 90) {
                actionTable[order[turnIndex]][0] = 0;
                actionTable[order[turnIndex]][3] = 1;
                rollCritical(order[turnIndex]);
                // Status 2 on the actor lets it pick any slot; otherwise it picks among party
                // slots. Each loop redraws until battleStats[target][0] is at least 1, so at least one
                // such slot must exist or the loop never ends.
                if (statusCodes[order[turnIndex]] != 2) {
                    do {
                        actionTable[order[turnIndex]][1] = (byte) randomBelow(partyCount);
                    } while (battleStats[actionTable[order[turnIndex]][1]][0] < 1);
                } else {
                    actionTable[order[turnIndex]][1] = (byte) randomBelow(battleStats.length);
                    while (battleStats[actionTable[order[turnIndex]][1]][0] < 1) {
                        actionTable[order[turnIndex]][1] = (byte) randomBelow(battleStats.length);
                    }
                }
                // pickTarget runs first, then [6] is set, and the formula reads [6] and [7] as
                // tenths. Example: attack 30, defense 10, rate 12 and [7] 10 give 20*12/10 = 24,
                // then 24*10/10 = 24, plus randomBelow(5); each division truncates.
                pickTarget(actionTable[order[turnIndex]][0], chosenSkill, order[turnIndex], actionTable[order[turnIndex]][1]);
                actionTable[order[turnIndex]][6] = rateTable[rateIndex];
                damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] = (battleStats[order[turnIndex]][4]
                        - battleStats[actionTable[order[turnIndex]][1]][5]) * actionTable[order[turnIndex]][6] / 10
                        * actionTable[order[turnIndex]][7] / 10 + randomBelow(5);
                return;
            }
            byte slot;
            // With a single weight, that one skill is used without a second draw.
            if (groupTable[actorStates[order[turnIndex]][0]][1].length == 1) {
                slot = 0;
            } else {
                byte pick = (byte) randomBelow(weightSum);
                // slot is first drawn from the skill count. With two or three skills it is then
                // replaced by a weighted choice using pick; with more, the draw is kept as it is.
                slot = (byte) randomBelow(groupTable[actorStates[order[turnIndex]][0]][1].length);
                if (groupTable[actorStates[order[turnIndex]][0]][1].length == 2) {
                    if (pick < groupTable[actorStates[order[turnIndex]][0]][1][0]) {
                        slot = 0;
                    } else {
                        slot = 1;
                    }
                } else if (groupTable[actorStates[order[turnIndex]][0]][1].length == 3) {
                    // Example with weights 30, 20 and 10: pick 12 gives slot 0, pick 30 or 40
                    // gives slot 1, and pick 55 gives slot 2.
                    if (pick < groupTable[actorStates[order[turnIndex]][0]][1][0]) {
                        slot = 0;
                    } else if (pick >= groupTable[actorStates[order[turnIndex]][0]][1][0]
                            && pick < groupTable[actorStates[order[turnIndex]][0]][1][0]
                                    + groupTable[actorStates[order[turnIndex]][0]][1][1]) {
                        slot = 1;
                    } else {
                        slot = 2;
                    }
                }
            }
            // chosenSkill now holds the chosen skill id, and skillTargetKinds[chosenSkill] selects its
            // target scope below.
            chosenSkill = groupTable[actorStates[order[turnIndex]][0]][0][slot];
            actionTable[order[turnIndex]][0] = 1;
            actionTable[order[turnIndex]][3] = 2;
            rollCritical(order[turnIndex]);
            switch (skillTargetKinds[chosenSkill]) {
                case 0:
                    // single target
                    actionTable[order[turnIndex]][4] = (byte) chosenSkill;
                    if (statusCodes[order[turnIndex]] != 2) {
                        do {
                            actionTable[order[turnIndex]][1] = (byte) randomBelow(partyCount);
                        } while (battleStats[actionTable[order[turnIndex]][1]][0] < 1);
                    } else {
                        actionTable[order[turnIndex]][1] = (byte) randomBelow(battleStats.length);
                        while (battleStats[actionTable[order[turnIndex]][1]][0] < 1) {
                            actionTable[order[turnIndex]][1] = (byte) randomBelow(battleStats.length);
                        }
                    }
                    pickTarget(actionTable[order[turnIndex]][0], chosenSkill, order[turnIndex], actionTable[order[turnIndex]][1]);
                    actionTable[order[turnIndex]][6] = rateTable[rateIndex];
                    // This is the plain-attack formula with the skill power
                    // groupTable[type][2][slot] added to the attacker's value before the defense
                    // is subtracted.
                    damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] = (groupTable[actorStates[order[turnIndex]][0]][2][slot]
                            + battleStats[order[turnIndex]][4] - battleStats[actionTable[order[turnIndex]][1]][5])
                            * actionTable[order[turnIndex]][6] / 10 * actionTable[order[turnIndex]][7] / 10 + randomBelow(5);
                    return;
                case 1:
                    // whole side
                    actionTable[order[turnIndex]][4] = (byte) chosenSkill;
                    actionTable[order[turnIndex]][2] = 1;
                    // With status 2, a drawn slot decides the side: a draw below partyCount hits
                    // the whole party, otherwise every slot from partyCount up is hit.
                    if (statusCodes[order[turnIndex]] == 2) {
                        actionTable[order[turnIndex]][1] = (byte) randomBelow(battleStats.length);
                        if (actionTable[order[turnIndex]][1] < partyCount) {
                            for (int i = 0; i < partyCount; i++) {
                                pickTarget(actionTable[order[turnIndex]][0], chosenSkill, order[turnIndex], i);
                                actionTable[order[turnIndex]][6] = rateTable[rateIndex];
                                damageTable[order[turnIndex]][i] = (groupTable[actorStates[order[turnIndex]][0]][2][slot]
                                        + battleStats[order[turnIndex]][4] - battleStats[i][5])
                                        * actionTable[order[turnIndex]][6] / 10 * actionTable[order[turnIndex]][7] / 10 + randomBelow(5);
                            }
                            return;
                        }
                        for (int i = partyCount; i < actorStates.length; i++) {
                            pickTarget(actionTable[order[turnIndex]][0], chosenSkill, order[turnIndex], i);
                            actionTable[order[turnIndex]][6] = rateTable[rateIndex];
                            damageTable[order[turnIndex]][i] = (groupTable[actorStates[order[turnIndex]][0]][2][slot]
                                    + battleStats[order[turnIndex]][4] - battleStats[i][5])
                                    * actionTable[order[turnIndex]][6] / 10 * actionTable[order[turnIndex]][7] / 10 + randomBelow(5);
                        }
                        return;
                    }
                    // Normally the target field is set to 0, and every party slot gets its own
                    // amount using that slot's defense battleStats[i][5].
                    actionTable[order[turnIndex]][1] = 0;
                    for (int i = 0; i < partyCount; i++) {
                        pickTarget(actionTable[order[turnIndex]][0], chosenSkill, order[turnIndex], i);
                        actionTable[order[turnIndex]][6] = rateTable[rateIndex];
                        damageTable[order[turnIndex]][i] = (groupTable[actorStates[order[turnIndex]][0]][2][slot]
                                + battleStats[order[turnIndex]][4] - battleStats[i][5])
                                * actionTable[order[turnIndex]][6] / 10 * actionTable[order[turnIndex]][7] / 10 + randomBelow(5);
                    }
                    return;
                case 2:
                    // single ally
                    actionTable[order[turnIndex]][4] = (byte) chosenSkill;
                    // Status 2 picks any living slot. Otherwise the pick is shifted by partyCount
                    // onto the actor's own side; for example, partyCount 3 and battleStats.length 6 give
                    // slots 3 to 5.
                    if (statusCodes[order[turnIndex]] == 2) {
                        actionTable[order[turnIndex]][1] = (byte) randomBelow(battleStats.length);
                        while (battleStats[actionTable[order[turnIndex]][1]][0] < 1) {
                            actionTable[order[turnIndex]][1] = (byte) randomBelow(battleStats.length);
                        }
                    } else {
                        actionTable[order[turnIndex]][1] = (byte) (randomBelow(battleStats.length - partyCount) + partyCount);
                        while (battleStats[actionTable[order[turnIndex]][1]][0] < 1) {
                            actionTable[order[turnIndex]][1] = (byte) (randomBelow(battleStats.length - partyCount) + partyCount);
                        }
                    }
                    actionTable[order[turnIndex]][2] = 2;
                    // Skills 7, 14 and 17 store the raw power with no formula; any other skill
                    // breaks out and stores nothing.
                    if (actionTable[order[turnIndex]][4] == 7) {
                        damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] = groupTable[actorStates[order[turnIndex]][0]][2][slot];
                        return;
                    }
                    if (actionTable[order[turnIndex]][4] != 14 && actionTable[order[turnIndex]][4] != 17) {
                        break;
                    }
                    damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] = groupTable[actorStates[order[turnIndex]][0]][2][slot];
                    return;
                case 3:
                    // all allies
                    actionTable[order[turnIndex]][4] = (byte) chosenSkill;
                    actionTable[order[turnIndex]][2] = 3;
                    if (statusCodes[order[turnIndex]] == 2) {
                        actionTable[order[turnIndex]][1] = (byte) randomBelow(battleStats.length);
                        if (actionTable[order[turnIndex]][1] < partyCount) {
                            // Status 2 with a party-side draw fills the slots listed in livingParty
                            // with a formula amount instead of the raw power.
                            for (int i = 0; i < livingParty.length; i++) {
                                pickTarget(actionTable[order[turnIndex]][0], chosenSkill, order[turnIndex], livingParty[i]);
                                actionTable[order[turnIndex]][6] = rateTable[rateIndex];
                                damageTable[order[turnIndex]][livingParty[i]] = (groupTable[actorStates[order[turnIndex]][0]][2][slot]
                                        + battleStats[order[turnIndex]][4] - battleStats[livingParty[i]][5])
                                        * actionTable[order[turnIndex]][6] / 10 * actionTable[order[turnIndex]][7] / 10 + randomBelow(5);
                            }
                            return;
                        }
                        for (int i = 0; i < livingEnemies.length; i++) {
                            damageTable[order[turnIndex]][livingEnemies[i]] = groupTable[actorStates[order[turnIndex]][0]][2][slot];
                        }
                        return;
                    }
                    // In the normal case the actor itself is recorded as the target, and each slot
                    // listed in livingEnemies gets the raw power.
                    actionTable[order[turnIndex]][1] = order[turnIndex];
                    for (int i = 0; i < livingEnemies.length; i++) {
                        damageTable[order[turnIndex]][livingEnemies[i]] = groupTable[actorStates[order[turnIndex]][0]][2][slot];
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // Types with no skills always use the plain attack, with the same targeting and formula as
        // the fallback above.
        actionTable[order[turnIndex]][0] = 0;
        actionTable[order[turnIndex]][3] = 1;
        rollCritical(order[turnIndex]);
        if (statusCodes[order[turnIndex]] != 2) {
            do {
                actionTable[order[turnIndex]][1] = (byte) randomBelow(partyCount);
            } while (battleStats[actionTable[order[turnIndex]][1]][0] < 1);
        } else {
            actionTable[order[turnIndex]][1] = (byte) randomBelow(battleStats.length);
            while (battleStats[actionTable[order[turnIndex]][1]][0] < 1) {
                actionTable[order[turnIndex]][1] = (byte) randomBelow(battleStats.length);
            }
        }
        pickTarget(actionTable[order[turnIndex]][0], chosenSkill, order[turnIndex], actionTable[order[turnIndex]][1]);
        actionTable[order[turnIndex]][6] = rateTable[rateIndex];
        damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] = (battleStats[order[turnIndex]][4]
                - battleStats[actionTable[order[turnIndex]][1]][5]) * actionTable[order[turnIndex]][6] / 10
                * actionTable[order[turnIndex]][7] / 10 + randomBelow(5);
    }

    /**
     * Applies the side effect of the current actor's skill actionTable[..][4] to its recorded
     * target actionTable[..][1], using the amount 敌人行动 stored in damageTable.
     */
    private void 应用逻辑() {
        switch (actionTable[order[turnIndex]][4]) {
            case 1:
            case 5:
            case 19: {
                // Other-side targets are always affected when encounterMode is 0; party targets
                // are affected only on a roll.
                if (actionTable[order[turnIndex]][1] >= partyCount) {
                    if (encounterMode == 0) {
                        statusCodes[actionTable[order[turnIndex]][1]] = 3;
                        statusTurns[actionTable[order[turnIndex]][1]] = 2;
                        return;
                    }
                } else {
                    byte random = (byte) randomBelow(100);
                    // The effect lands only for rolls in 10..20, 40..50 or 70..80 inclusive; for
                    // example, 15 lands, while 25 returns with no change.
                    if ((random < 10 || random > 20) && ((random < 40 || random > 50) && (random < 70 || random > 80))) {
                        return;
                    }
                    statusCodes[actionTable[order[turnIndex]][1]] = 3;
                    statusTurns[actionTable[order[turnIndex]][1]] = 2;
                    return;
                }
                break;
            }
            case 2: {
                // Skill 2 sets status 1 and keeps the stored amount in statusDamage for that slot.
                statusCodes[actionTable[order[turnIndex]][1]] = 1;
                statusTurns[actionTable[order[turnIndex]][1]] = 2;
                statusDamage[actionTable[order[turnIndex]][1]] = damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]];
                return;
            }
            // These follow the same rules as skills 1, 5 and 19, but set status 2, which widens
            // that unit's own later target picks in 敌人行动.
            case 4:
            case 12:
            case 21: {
                if (actionTable[order[turnIndex]][1] >= partyCount) {
                    if (encounterMode == 0) {
                        statusCodes[actionTable[order[turnIndex]][1]] = 2;
                        statusTurns[actionTable[order[turnIndex]][1]] = 2;
                    }
                } else {
                    byte random = (byte) randomBelow(100);
                    if ((random < 10 || random > 20) && ((random < 40 || random > 50) && (random < 70 || random > 80))) {
                        return;
                    }
                    statusCodes[actionTable[order[turnIndex]][1]] = 2;
                    statusTurns[actionTable[order[turnIndex]][1]] = 2;
                    return;
                }
                break;
            }
            case 14: {
                // The stored amount is kept in attackBuff and added to the target's battleStats[..][4];
                // attackBuffTurns set to 4 makes 画角标 show its icon.
                attackBuff[actionTable[order[turnIndex]][1]] = damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]];
                battleStats[actionTable[order[turnIndex]][1]][4] += attackBuff[actionTable[order[turnIndex]][1]];
                attackBuffTurns[actionTable[order[turnIndex]][1]] = 4;
                return;
            }
            case 17: {
                // The stored amount is kept in defenseBuff and added to the target's battleStats[..][5];
                // defenseBuffTurns set to 4 makes 画角标 show its icon.
                defenseBuff[actionTable[order[turnIndex]][1]] = damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]];
                battleStats[actionTable[order[turnIndex]][1]][5] += defenseBuff[actionTable[order[turnIndex]][1]];
                defenseBuffTurns[actionTable[order[turnIndex]][1]] = 4;
            }
        }
    }

    /**
     * Draws the status icons of commandActor. Both flag icons can appear, but only one statusCodes
     * icon is drawn, checked in the order 3, 10, 2, 1. Coordinates are relative to the translation
     * set by 画血蓝, and anchor 20 is TOP|LEFT in MIDP Graphics.
     */
    private void 画角标() {
        if (defenseBuffTurns[commandActor] != 0) {
            graphics.drawImage(effectImages[0], 115, 168, 20);
        }
        if (attackBuffTurns[commandActor] != 0) {
            graphics.drawImage(effectImages[5], 100, 168, 20);
        }
        if (statusCodes[commandActor] == 3) {
            graphics.drawImage(effectImages[4], 116, 187, 20);
            return;
        }
        if (statusCodes[commandActor] == 10) {
            graphics.drawImage(effectImages[2], 116, 187, 20);
            return;
        }
        if (statusCodes[commandActor] == 2) {
            graphics.drawImage(effectImages[3], 116, 187, 20);
            return;
        }
        if (statusCodes[commandActor] == 1) {
            graphics.drawImage(effectImages[1], 116, 187, 20);
        }
    }

    public final void loadHelpText() {
        // helpText is parsed from data chunk 8, with readPos set to 2 before readStringArray reads
        // it.
        byte[] chunk = readDataChunk(8);
        readPos = 2;
        helpText = readStringArray(chunk);
    }

    private void 画文信() {
        // Party slots are drawn as animated frames at (120,160) plus the slot offset; the frame
        // index actorFrame[i] is advanced by 图片处理.
        for (int i = 0; i < actorStates.length; i++) {
            if (i < partyCount) {
                drawShortFrame(graphics, actorSprites[i], animData[spriteIds[actorStates[i][0]]], animSets[spriteIds[actorStates[i][0]]],
                        actorAnims[i][actorStates[i][3]][actorFrame[i]], 120 + actorStates[i][1], 160 + actorStates[i][2]);
            } else {
                int actorShift = 0;
                int targetShift = 0;
                // Other-side units in pose 4 are not drawn at all; the rest use anchor 33,
                // BOTTOM|HCENTER.
                if (actorStates[i][3] != 4) {
                    // the acting enemy steps right, its target steps left
                    if (phase == -91 && i == order[turnIndex]) {
                        actorShift = 1;
                    }
                    if (phase == -85 && i == actionTable[order[turnIndex]][1]) {
                        targetShift = 1;
                    }
                    // Example: with phase -91 and i the actor at x offset 10, the unit is drawn at
                    // x 138 instead of 130.
                    graphics.drawImage(actorSprites[i], 120 + actorStates[i][1] + actorShift * 8 + targetShift * -8, 160 + actorStates[i][2], 33);
                }
            }
        }
    }

    private void 画血蓝() {
        // All panel drawing is translated by (32,100), and 画角标 relies on this; the translate back
        // at the end must stay paired with this one.
        graphics.translate(32, 100);
        graphics.drawImage(battleImages[0], 0, 160, 20);
        // The second image is picked by the first entry of animSequences[rateIndex].
        graphics.drawImage(battleImages[animSequences[rateIndex][0]], 140, 170, 20);
        画角标();
        graphics.drawImage(gameMap.portraits[avatarIndex[actorStates[commandActor][0]]], 24, 204, 33);
        // Each bar takes a current and a maximum value from battleStats: [0]/[1] for the first bar, then
        // [2]/[3] for the second.
        drawStatBar(48, 183, battleStats[commandActor][0], battleStats[commandActor][1], 0, 46);
        drawStatBar(48, 196, battleStats[commandActor][2], battleStats[commandActor][3], 1, 46);
        drawCounts(commandActor, 54, 175, 0);
        graphics.translate(-32, -100);
    }

    private void 画敌信() {
        // Top banner for enemyTarget: the class name is looked up through avatarIndex, followed by
        // battleStats[enemyTarget][8] and a level suffix.
        drawDialog("", 0, 0, 240, 22, 1);
        graphics.setColor(0);
        String label = new StringBuffer().append(classNames[avatarIndex[actorStates[enemyTarget][0]]]).append(" ").append(battleStats[enemyTarget][8]).append(" 级").toString();
        drawText(graphics, label, 12, 4, 20);
        // The bar is placed after the text at 20 pixels per character; a 5-character label puts
        // the bar at x 112 and the counts at 122.
        drawStatBar(12 + label.length() * 20, 10, battleStats[enemyTarget][0], battleStats[enemyTarget][1], 0, 46);
        drawCounts(enemyTarget, 22 + label.length() * 20, 8, 1);
    }

    private void 图片处理() {
        // Advances each slot's frame index in actorFrame. At the last frame it wraps to 0,
        // except in pose 4, where it stays on the last frame; for example, 3 frames cycle 0, 1, 2,
        // 0.
        for (int i = 0; i < actorStates.length; i++) {
            if (actorFrame[i] >= actorAnims[i][actorStates[i][3]].length - 1) {
                if (actorStates[i][3] != 4) {
                    actorFrame[i] = 0;
                }
            } else {
                actorFrame[i] = (byte) (actorFrame[i] + 1);
            }
        }
    }

    public final void reloadImages() {
        // Old image references are released and nulled before loading. animFrames becomes one
        // image from /donghua/0.png, and host.menuImages gets six images from /menu/0.png to
        // /menu/5.png.
        releaseScene();
        this.host.releaseImages();
        this.bgImage = null;
        this.menuItems = null;
        this.animFrames = null;
        this.animFrames = new Image[1];
        this.host.menuImages = new Image[6];
        for (int i = 0; i < this.animFrames.length; i++) {
            this.animFrames[i] = GameCanvas.loadImage(new StringBuffer().append("/donghua/").append(i).append(".png").toString());
        }
        for (int i = 0; i < this.host.menuImages.length; i++) {
            this.host.menuImages[i] = GameCanvas.loadImage(new StringBuffer().append("/menu/").append(i).append(".png").toString());
        }
        host.showMainMenu();
    }

    public final void resetHelpMenu() {
        // Phase -113 is the help state. Cursor and scroll start at the top with three visible
        // rows, and the first entry's text is shown.
        phase = -113;
        cursorIndex = 0;
        scrollOffset = 0;
        visibleRows = 3;
        host.tick = 0;
        gameMap.showText(helpEntries[cursorIndex][1], 138);
        gameMap.linesPerPage = 4;
    }

    public final void onKey(int key) {
        switch (key) {
            // Key -1 moves back; from the first entry it wraps to the last and scrolls to show the
            // last page. For example, 5 entries and 3 visible rows give cursor 4 and scroll 2.
            case -1: {
                clearKeyLatch();
                if (cursorIndex > 0) {
                    cursorIndex--;
                } else {
                    cursorIndex = (byte) (helpEntries.length - 1);
                    scrollOffset = (byte) (helpEntries.length - visibleRows);
                }
                // Keeps the cursor inside the window from scrollOffset to
                // scrollOffset+visibleRows-1.
                if (cursorIndex < scrollOffset) scrollOffset--;
                gameMap.showText(helpEntries[cursorIndex][1], 138);
                animateA = 1;
                break;
            }

            // Key -2 moves forward and wraps to the top. For example, cursor 2 moving to 3 with
            // scroll 0 and 3 visible rows pushes scroll to 1.
            case -2: {
                clearKeyLatch();
                if (cursorIndex < helpEntries.length - 1) {
                    cursorIndex++;
                } else {
                    cursorIndex = 0;
                    scrollOffset = 0;
                }
                if (cursorIndex - scrollOffset >= visibleRows) scrollOffset++;
                gameMap.showText(helpEntries[cursorIndex][1], 138);
                animateB = 1;
                break;
            }
            default: {
                // On exit from host state 60, the main menu is shown and background and gameMap are
                // nulled, so drawHelpPanel must not run afterwards. Otherwise leaveScene runs and
                // the visible row count goes back to 4.
                if (isConfirmKey() || key == -7) {
                    if (host.state == 60) {
                        host.showMainMenu();
                        background = null;
                        gameMap = null;
                    } else {
                        leaveScene();
                        visibleRows = 4;
                        cursorIndex = 0;
                    }
                    clearKeyLatch();
                }
            }
        }
    }

    public final void drawHelpPanel() {
        // Fills the panel, then draws rows from scrollOffset until visibleRows rows are shown or
        // the entries run out.
        graphics.setColor(9939349);
        graphics.fillRect(18, 14, 204, 292);
        drawShortFrame(graphics, background, frameLayout, tileLayers, 19, 120, 160);
        drawOutlinedText("帮助列表", 120, 19, 1);
        byte y = 47;
        int shown = 0;
        int row = scrollOffset;
        while (row < helpEntries.length) {
            if (row == cursorIndex) {
                // The highlight frame's y reduces to y+18 and the text's y to y+10, so the first
                // row at y 47 gets its frame at 65 and its text at 57.
                drawShortFrame(graphics, background, frameLayout, tileLayers, 17, 120, y + 160 - 80 - 22 - 40);
                graphics.setColor(0);
                drawText(graphics, helpEntries[row][0], 120, y - 6 - 2 + 18, 17);
            } else {
                graphics.setColor(6710886);
            }
            drawText(graphics, helpEntries[row][0], 120, y - 6 - 2 + 18, 17);
            shown++;
            // Rows are spaced 22 pixels apart.
            if (shown >= visibleRows) break;
            row++;
            y += 22;
        }
        graphics.setColor(3284998);
        gameMap.drawPage(24, 170, 1);
        drawIcon(0, 120, 44);
        drawIcon(1, 120, 148);
        drawRightKey();
    }

    /*
     * 载入层与菜单: LoadThread 按阶段调用的载入步骤, 以及 GameCanvas 的标题、菜单和载入画面用到的成员。
     */
    // GameCanvas 在载入前置为 -1
    public byte pendingScreen;
    // GameCanvas 删除存档确认框的焦点: 0 是, 1 否
    public byte dialogFocus;

    // 新游戏 (LoadThread 阶段 0): 读入 2.dat 的数据表并设定新游戏的起始值
    public final void initGame() {
        loadUnitData();
        loadScene();
        loadHelpText();
        resetFlags();
    }

    // 新游戏: 清空背包与金钱, 新建存档并建立地图
    public final void loadMenuData() {
        resetInventory();
        startNewGame();
    }

    // 新游戏: 界面图 (pic.dat 第 16 段, 读档时由 LoadThread 读入) 和状态图标
    public final void loadMenuImages() {
        background = loadPicture(16);
        loadBuffIcons();
    }

    public final void loadCommonImages() {
        loadBackgrounds();
    }

    // 读取存档 (LoadThread 阶段 3): 数据表, 再读入存档的各条记录
    public final void loadStageData() {
        initGame();
        loadTables();
        loadFlags();
        reloadLists();
    }

    public final void loadStageImages() {
        loadBuffIcons();
    }

    public final void loadStageSprites() {
        openStore();
    }

    // 战斗载入 (LoadThread 阶段 1) 的最后一步: 图片都已载入, -30 的转场结束后进入战斗
    public final void startLevel() {
        System.gc();
    }

    public final void loadNextStage() {
        loadMenuResources();
    }

    // 退出游戏 (结局与战败菜单)
    public final void quitGame() {
        host.quitting = true;
        host.midlet.destroyApp(true);
    }

    // 回主菜单: 释放地图, 换回菜单图片并显示主菜单
    public final void clearGameData() {
        releaseScene();
        loadMenuResources();
        gameMap = null;
    }

    // 战斗画面下方的当前成员面板; 瞄准敌人时 (-72) 另画上方的敌人说明
    private void drawBattleInfo() {
        画血蓝();
        if (phase == -72) {
            画敌信();
        }
    }

    public final void drawSoftKeys() {
        drawLeftKey();
        drawRightKey();
    }

    // 声音询问框的两个选项
    public final void drawDialogOptions() {
        graphics.setColor(16777215);
        drawText(graphics, "\u662f", 0, 300, 20);
        drawText(graphics, "\u5426", 240, 300, 24);
    }

    // 菜单文字: 1 普通黑字, 2 描边字
    public final void drawLabel(String text, int x, int y, int mode) {
        if (mode == 2) {
            drawOutlinedText(16777215, 3284998, text, x, y, 33);
        } else {
            graphics.setColor(0);
            drawText(graphics, text, x, y, 17);
        }
    }
}
