/*
 * Central holder of game state, shared by the canvas and the active scene: fixed lookup tables,
 * selection and scroll indices, battle and stage data, and loaded images, all kept in public
 * fields. The constructor fills the fixed tables and loads the common images. createScene builds a
 * GameScene around this object. startNewGame resets the stores and creates a fresh scene. saveGame
 * snapshots hero stats and other tables into numbered records, and loadMenuResources swaps scene
 * images for menu images before handing control back to the canvas menu. Any code holding this
 * object can read or change the state, so the order of calls matters.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameView extends SpriteDrawer {
    public byte pendingAction = 0;
    public RecordStore recordStore;
    /**
     * Seven index groups of different lengths: the first three are contiguous ranges (0 to 10, 36
     * to 55, 0 to 35), the fourth holds four values, and the last three are empty. Code that reads
     * a group must allow for a zero-length row.
     */
    public byte[][] indexGroups = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10},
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
    public short[][] slotAssignments = {{-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}};
    public byte[][][] layerData;
    public byte menuIndex = 0;
    public int stepSize = 1;
    public MainCanvas canvas;
    public GameScene scene;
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
    public byte gameState;
    public byte previousState = -1;
    private RecordStore backupStore;
    public Image menuImage = null;
    public Image[] animationFrames;
    public Image[] heroImages;
    public Image[] enemyImages;
    public Image[] effectImages;
    public Image[] itemImages;
    public Image numberImage;
    public Image[] colorImages;
    public Image ingotImage;
    public Image dayedeImage;
    public Image[] panelImages;
    public byte tabIndex = 0;
    public byte pageIndex = 0;
    /**
     * Seven independent lists. saveGame writes only list 5, to record 16; the others are not
     * written there.
     */
    public Vector[] itemLists = {new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(),
            new Vector<>(), new Vector<>()};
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
    public Image frameImage;
    public Image criticalImage;
    public Image shadowImage;
    public byte effectIndex = 0;
    public byte[][][][] mapLayers;
    public byte mapX = 0;
    public byte mapY = 0;
    public byte mapFloor = 0;
    /**
     * Stays null until saveGame rebuilds it as a four-by-thirteen copy of heroStats.
     */
    public int[][] savedStats;
    public short[][][] animationTable;
    public int[][] positionTable;
    public byte[] spacingValues;
    public short[] timerValues;
    public int tickCount;
    public byte lineHeight;
    public int scrollPosition;
    public Image backgroundImage;
    public byte dialogState;
    public String[] dialogTexts;
    public byte selectedOption;
    public byte optionCount;
    public byte confirmState;
    public String[] optionTexts;
    public byte screenId;
    public String leftSoftKeyLabel;
    public String rightSoftKeyLabel;
    public String[] helpTexts;
    public byte helpPage;
    public short[][] panelRegions;
    public Image[] panelParts;
    public int[][] barColors;
    public String[] attributeNames;
    public short[][] equipSlots;
    public int[][] heroStats;
    public short[] currentValues;
    public short[] limitValues;
    public byte[][] dropLists;
    public int[][] rewardTable;
    public Image portraitImage;
    public byte[][] partyMembers;
    public byte[][] formationOffsets;
    public byte formationIndex;
    public byte[] enemyIds;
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
    public byte[] skillLevels;
    public byte[] skillCosts;
    public byte[] skillTargets;
    public short[][][] skillFrames;
    public short[][][][] effectFrames;
    public byte[][][] mapTiles;
    public byte[] tileFlags;
    public byte[][][] eventData;
    public short[][] spriteRegions;
    public short[][][] npcPositions;
    public byte[] questFlags;
    public boolean inBattle;
    public short[][] shopStock;
    public short[][] inventory;
    public String[] itemNames;
    public short[][] itemStats;
    public short[][] itemPrices;
    public String[][] itemDescriptions;
    public byte[] skillGroups;
    public byte[] skillSlots;
    public int gold;
    public byte shopMode;
    public byte[][] levelRequirements;
    public boolean soundOn;
    public boolean vibrationOn;
    public boolean isPaused;
    public boolean isLoading;
    public int elapsedTime;
    public int[][] bonusStats;
    public byte maxLevel;
    public int[] experienceTable;
    public byte[] learnedSkills;
    public String[] skillNames;
    public byte skillIndex;
    public int scrollX;
    public int scrollY;
    public byte[] stageGroups;
    public short[][] stageRects;
    public byte[] stageUnlocks;
    public int[][] stageScores;
    public String[] stageNames;
    public String[] stageHints;
    public String[] stageRewards;
    public byte stageIndex;
    public int[] priceList;
    public int currency;
    public byte[][] miniGameBoard;
    public byte miniGameState;
    public byte[][] miniGameCells;
    public byte[] miniGameScores;
    public byte[][] starEdges;
    public byte[] unlockFlags;
    public byte difficulty;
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
     * GameView gets its own arrays. Image loading goes through the static MainCanvas.loadImage, so
     * it does not depend on the canvas field assigned part-way through.
     */
    public GameView(MainCanvas canvas) {
        Font.getFont(0, 0, 8);
        spacingValues = new byte[]{10, 7, 15};
        tickCount = 0;
        lineHeight = 8;
        int[] colors = {10443007, 10443007, 10443007, 10443007, 10443007, 10443007, 10443007, 7668145, 7668145, 16776960,
                16776960, 15515137, 15515137};
        dialogState = 0;
        selectedOption = -1;
        optionCount = 0;
        screenId = 1;
        leftSoftKeyLabel = "\u5de6\u8f6f\u952e";
        rightSoftKeyLabel = "\u53f3\u8f6f\u952e";
        helpPage = 0;
        // Forty rows of four shorts each. Rows are addressed by index, so inserting a row shifts
        // every later index.
        panelRegions = new short[][]{{0, 0, 8, 45}, {8, 0, 65, 9}, {6, 82, 55, 37}, {61, 78, 35, 39}, {9, 82, 50, 27},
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
        equipSlots = new short[][]{{0, 4, 6, 10}, {1, 4, 6, 10}, {2, 5, 7, 10}, {3, 5, 7, 10}};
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
        partyMembers = new byte[][]{{0, 1, 1, 1}, {0, 1, 2, 3}};
        // Six offset pairs. The last three mirror the first three: the first value is negated and
        // the second value (-28, 28, 84) is repeated.
        formationOffsets = new byte[][]{{60, -28}, {50, 28}, {60, 84}, {-60, -28}, {-50, 28}, {-60, 84}};
        formationIndex = 0;
        attackerIndex = 0;
        defenderIndex = 0;
        targetIndex = -1;
        actionType = 0;
        actionStep = 0;
        // Fifty rows of four shorts, looked up by row index like panelRegions.
        spriteRegions = new short[][]{{0, 0, 10, 37}, {10, 0, 11, 37}, {21, 0, 11, 37}, {33, 0, 30, 28}, {63, 0, 29, 27},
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
        // skillGroups and skillSlots both have 22 entries, so one index reads a pair from each.
        // For example, index 7 gives group 2 and slot 2, and index 11 gives group 2 and slot 3.
        skillGroups = new byte[]{0, 0, 0, 0, 0, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4};
        skillSlots = new byte[]{0, 0, 0, 1, 0, 0, 1, 2, 0, 2, 1, 3, 0, 1, 2, 0, 1, 2, 1, 0, 1, 0};
        shopMode = 0;
        levelRequirements = new byte[][]{{1}, {2}, {3}, {3}, {2}, {1}, {1}, {2}, {3}};
        soundOn = true;
        vibrationOn = false;
        isPaused = false;
        isLoading = false;
        bonusStats = new int[4][5];
        // experienceTable has 60 entries, the same as maxLevel. Entry k equals 105 + 40k +
        // 10k(k-1), so the gaps grow by 20 each step: 105, 145, 205, 285, and so on up to 36685 at
        // k = 59.
        maxLevel = 60;
        experienceTable = new int[]{105, 145, 205, 285, 385, 505, 645, 805, 985, 1185, 1405, 1645, 1905, 2185, 2485, 2805, 3145,
                3505, 3885, 4285, 4705, 5145, 5605, 6085, 6585, 7105, 7645, 8205, 8785, 9385, 10005, 10645, 11305,
                11985, 12685, 13405, 14145, 14905, 15685, 16485, 17305, 18145, 19005, 19885, 20785, 21705, 22645, 23605,
                24585, 25585, 26605, 27645, 28705, 29785, 30885, 32005, 33145, 34305, 35485, 36685};
        skillIndex = 0;
        scrollX = 0;
        scrollY = 0;
        // Sixty-two entries: nine each for groups 0 to 3, five each for groups 4 to 7, and six for
        // group 8.
        stageGroups = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3,
                3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 8};
        stageUnlocks = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                1, 1, 1, 1, 1, 1, 1, 0, 1};
        stageIndex = 0;
        // Twenty prices looked up by position. Several entries are 0.
        priceList = new int[]{10, 30, 50, 5000, 10, 30, 50, 5000, 15, 40, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0};
        currency = 0;
        miniGameState = 0;
        // Ten edges over points 0 to 4, covering every pair of the five points exactly once. The
        // first five edges form the closed cycle 0-1-4-2-3-0, and the last five form the cycle
        // 0-2-1-3-4-0.
        starEdges = new byte[][]{{0, 1}, {1, 4}, {4, 2}, {2, 3}, {3, 0}, {0, 2}, {2, 1}, {1, 3}, {3, 4}, {4, 0}};
        // Four flags, all starting at 1. saveGame writes them to record 18.
        unlockFlags = new byte[]{1, 1, 1, 1};
        difficulty = 0;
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
        frameImage = MainCanvas.loadImage("/kuang.png");
        ingotImage = MainCanvas.loadImage("/minigame/yuanbao.png");
        menuImage = MainCanvas.loadImage("/menu/2.png");
        dayedeImage = MainCanvas.loadImage("/dayede.png");
        this.canvas = canvas;
        numberImage = MainCanvas.loadImage("/num.png");
        // Four images, filled by index in the order 0 to 3, from separate resource files.
        colorImages = new Image[4];
        colorImages[0] = MainCanvas.loadImage("/red.png");
        colorImages[1] = MainCanvas.loadImage("/green.png");
        colorImages[2] = MainCanvas.loadImage("/bule.png");
        colorImages[3] = MainCanvas.loadImage("/yellow.png");
        criticalImage = MainCanvas.loadImage("/baoji.png");
    }

    // Drops the current scene's resources and loads the animation and menu images.
    private void loadMenuResources() {
        // Clears per-scene state before the menu is shown. scene must be non-null here, because
        // the next lines dereference it and would throw a NullPointerException otherwise.
        loadProgress = 0;
        dialogLines = null;
        animationFrames = null;
        // Drops the scene's image cache so the scene no longer holds those images while the menu
        // runs.
        scene.cachedImages = null;
        // Only one animation frame is allocated, so the loop below loads just /donghua/0.png.
        animationFrames = new Image[1];
        for (int index = 0; index < animationFrames.length; index++) {
            animationFrames[index] = MainCanvas.loadImage(new StringBuffer().append("/donghua/").append(index).append(".png").toString());
        }
        // Loads /menu/0.png to /menu/5.png into the canvas's own array. This load is separate from
        // the menuImage loaded in the constructor.
        canvas.menuImages = new Image[6];
        for (int index = 0; index < canvas.menuImages.length; index++) {
            canvas.menuImages[index] = MainCanvas.loadImage(new StringBuffer().append("/menu/").append(index).append(".png").toString());
        }
        // Called only after every menu image slot has been filled, so the menu starts with its
        // images ready.
        canvas.startMenu();
    }

    public final void releaseScene() {
        // With no scene, nothing happens. The field is not cleared afterwards, so a second call
        // calls release on the same scene again.
        if (null != scene) {
            scene.release();
        }
    }

    public final void startNewGame() {
        // Order matters: the store call runs first, then initNewGame, and only then is a scene
        // built from that state.
        storeAccess(0, null, 5);
        initNewGame();
        createScene();
        // saveGame sets settings[0] to 1, and this line puts it back to 0 before the settings
        // array is written to record 2.
        canvas.settings[0] = 0;
        writeBytes(canvas.settings, 2);
    }

    public final void createScene() {
        // The scene receives this view in its constructor. gameState and screenId are set before
        // start runs, so start sees the new values.
        scene = new GameScene(this);
        gameState = 2;
        screenId = 3;
        scene.start();
        // Called on the class, after start has run on the new instance.
        GameScene.loadResources();
    }

    // Writes the game state into the numbered save records.
    private void saveGame() {
        // Any exception stops the remaining writes. Records already written stay as they are, and
        // the exception is only printed, so the caller is never told the save was partial.
        try {
            // Runs before any table is copied or written.
            scene.storeState();
            savedStats = new int[4][13];
            for (int index = 0; index < 4; index++) {
                // Copies heroStats[index].length ints into a row of 13. A longer hero row, or a
                // null heroStats, throws here and ends the save before record 1 is written.
                System.arraycopy(heroStats[index], 0, savedStats[index], 0, heroStats[index].length);
            }
            writeIntTable(savedStats, 1);
            // Marks settings[0] as 1 and copies the current difficulty into settings[2], then
            // writes the settings to record 2.
            canvas.settings[0] = 1;
            canvas.settings[2] = difficulty;
            writeBytes(canvas.settings, 2);
            saveExtras();
            writeBytes(partyMembers[0], 7);
            writeShortTable(slotAssignments, 8);
            writeShortTable(inventory, 9);
            writeBytes(questFlags, 10);
            writeVector(itemLists[5], 16);
            writeShortTable(equipSlots, 17);
            writeBytes(unlockFlags, 18);
            // The final store call comes last, after every numbered record (1, 2, 7, 8, 9, 10, 16,
            // 17, 18) and the saveExtras writes have been issued.
            storeAccess(0, null, 4);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
