/*
 * Holds the game's shared tables, images and counters as public fields, loads them from numbered
 * data files, and runs three key-driven screens that charge gold per round. Each loader resets the
 * inherited readPos to 2, then calls the read* parsers in the exact order the values sit in the
 * file, so each call starts where the last one stopped. The three update methods are state
 * machines that branch on subState, react to keyCode, and call canvasView.drawScreen after most
 * steps. Rounds spend gold in steps of 100 and pay rewards back into gold or through addToEntry.
 * drawStatus and drawBar2 render an entry's level, gold and progress from statTable, expTable
 * and barColors.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameEngine extends GameBase {

    public byte mode = 0;
    public RecordStore saveStore;
    /**
     * Seven rows of different lengths; the last three rows start empty.
     */
    public byte[][] bytesTable = new byte[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {0, 1, 2, 3, 4, 5, 6, 7, 8}, {9, 10, 11, 12, 13, 14, 15, 16, 8}, {12, 13, 15, 16}, new byte[0], new byte[0], new byte[0]};
    /**
     * Maps six categories onto three groups, numbered 0 to 2.
     */
    public byte[] categoryGroup = new byte[]{0, 1, 1, 0, 2, 2};
    public String[][] itemNames;
    public byte[] equipTable;
    /**
     * Four rows of four slots, all starting at -1.
     */
    public short[][] equipSlots = new short[][]{{-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}};
    public byte[][][] recipes;
    public byte[][][] recipeLists;
    public byte[][][] recipeIcons;
    public byte equipCategory = 0;
    public GameScreen canvas;
    public GameResources canvasView;
    /**
     * Step of whichever update method is running; updateChoice also uses -1 and -2, so its values
     * are not limited to 0 and up.
     */
    public byte subState = 0;
    public byte phase;
    public byte count;
    /**
     * Each round on the update screens costs 100; updateChoice only starts when at least 200 is on
     * hand.
     */
    public int gold = 0;
    public Image arrowImage = null;
    public Image[] animFrames;
    public Image[] backgroundImages;
    public Image coinImage;
    public Image background = null;
    /**
     * One Vector per list; loadAnimations empties all seven.
     */
    public Vector[] itemLists = new Vector[]{new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector()};
    public String[] messageLines;
    public byte mode1 = 0;
    public byte mode2 = 0;
    public byte activeSlot = 0;
    public byte doorState = 0;
    public byte spellListMode = 0;
    public byte boardWidth = 10;
    public Font font;
    public byte[][][][] frameTable;
    /**
     * Last key pressed; isActionKey treats three codes as confirm, and the update methods compare
     * it against -1, -2, -3, -4 and -7.
     */
    public int keyCode;
    public String[] hintLines;
    public byte prizeItem;
    public byte prizeList;
    public byte commandUnit;
    /**
     * Only its length is used here, to wrap commandUnit over the choices 0 to length - 2.
     */
    public short[][] buttonPositions;
    /**
     * Two choices made in updateChoice; 8 is the value both entries are reset to between rounds.
     */
    public byte[] chipSlots;
    public byte blinkTick;
    public short bonusA;
    public short bonusB;
    public short bossY;
    public short[][][] eventData;
    public short[][][][] animData;
    /**
     * Two colours per row, read by drawBar2 for its upper and lower line.
     */
    public int[][] barColors;
    public byte comboCount;
    public byte[][] prizeTable;
    public int[][] statTable;
    public short[] memberTypeIndex;
    public short[] classIds2;
    public Image bgImage;
    public byte confirmFlag2;
    public byte emptyTextOffset;
    public short[][][] bodyOffsets;
    public short[][][][] bodyAnchors;
    public byte[][][] animations;
    public String[][] helpTexts;
    public String[][] descTable;
    public byte confirmFlag;
    /**
     * Rows of the updateMove screen; column 2 equal to 1 marks the row that counts as correct.
     */
    public int[][] layout;
    public short bonus;
    public byte caughtCount;
    public byte exitFlag;
    public int elapsed;
    /**
     * Maps the round number in frameIndex to the row of iconOffsets and margins used for that
     * round.
     */
    public byte[] checkpointFlags;
    /**
     * Per-round width added to the target position in the updateBattle hit test.
     */
    public byte[] checkpointIds;
    /**
     * Per-row left margin in column 0 and right margin in column 1 of the updateBattle hit window.
     */
    public byte[][] margins;
    public short[][] iconOffsets;
    public short counter;
    public byte frameIndex;
    /**
     * Threshold per level, read at index level - 1; index 59 serves every level from 60 up.
     */
    public int[] expTable;
    public byte[] classIds;
    public String[] classNames;
    public short[][] hpBarConfig;
    public int[][] valueTable;
    public String[] descriptions2;
    public String[][] entryLabels;
    public byte stateFlag;
    public byte[][] areaTable;
    public byte[] requiredLevels;
    public String[] descriptions;
    public String[][] gameInfo;
    public short[][][] enemySpells;

    /** Loads the animation anchors from data files 3 and 6 and concatenates them into one table. */
    public final void loadAnimations() {
        // Both files start parsing at offset 2; without resetting readPos before the second file,
        // parsing would begin where the first file's data ended.
        byte[] firstData = this.readDataFile(3);
        this.readPos = 2;
        short[][][][] baseAnchors = this.readShortCube4(firstData);
        byte[] secondData = this.readDataFile(6);
        this.readPos = 2;
        short[][][][] extraAnchors = this.readShortCube4(secondData);
        // The result holds the groups of file 3 first, then those of file 6; with 5 and 3 groups,
        // extra group 0 lands at index 5 of 8.
        this.bodyAnchors = new short[baseAnchors.length + extraAnchors.length][][][];

        int group;
        int frame;
        int part;
        int k;
        // Copies element by element, so bodyAnchors shares no inner arrays with the parsed tables.
        for(group = 0; group < baseAnchors.length; ++group) {
            this.bodyAnchors[group] = new short[baseAnchors[group].length][][];

            for(frame = 0; frame < baseAnchors[group].length; ++frame) {
                this.bodyAnchors[group][frame] = new short[baseAnchors[group][frame].length][];

                for(part = 0; part < baseAnchors[group][frame].length; ++part) {
                    this.bodyAnchors[group][frame][part] = new short[baseAnchors[group][frame][part].length];

                    for(k = 0; k < baseAnchors[group][frame][part].length; ++k) {
                        this.bodyAnchors[group][frame][part][k] = baseAnchors[group][frame][part][k];
                    }
                }
            }
        }

        // group - baseAnchors.length maps each new slot back to its index in extraAnchors.
        for(group = baseAnchors.length; group < this.bodyAnchors.length; ++group) {
            this.bodyAnchors[group] = new short[extraAnchors[group - baseAnchors.length].length][][];

            for(frame = 0; frame < extraAnchors[group - baseAnchors.length].length; ++frame) {
                this.bodyAnchors[group][frame] = new short[extraAnchors[group - baseAnchors.length][frame].length][];

                for(part = 0; part < extraAnchors[group - baseAnchors.length][frame].length; ++part) {
                    this.bodyAnchors[group][frame][part] = new short[extraAnchors[group - baseAnchors.length][frame][part].length];

                    for(k = 0; k < extraAnchors[group - baseAnchors.length][frame][part].length; ++k) {
                        this.bodyAnchors[group][frame][part][k] = extraAnchors[group - baseAnchors.length][frame][part][k];
                    }
                }
            }
        }

        // A fixed list built here, not read from any data file; it replaces whatever hintLines
        // held before.
        this.hintLines = new String[]{"\u540e\u5c71\u5c0f\u5f84", "\u8001\u5b85\u524d\u9662", "\u8001\u5b85\u540e\u9662", "\u5357\u90ca\u9999\u5c45", "\u5357\u90ca\u6c34\u5cb8", "\u5357\u90ca\u6811\u6797", "\u674f\u82b1\u5c0f\u8def", "\u5357\u90ca\u6e14\u573a", "\u897f\u90ca\u5c94\u8def", "\u897f\u90ca\u6811\u6797", "\u897f\u90ca\u836f\u8c37", "\u897f\u90ca\u91ce\u5c45", "\u6df1\u5e7d\u6d1e1\u5c42", "\u6df1\u5e7d\u6d1e2\u5c42", "\u6df1\u5e7d\u6d1e3\u5c42", "\u6df1\u5e7d\u6d1e4\u5c42", "\u6df1\u5e7d\u6d1e5\u5c42", "\u4e1c\u6e56\u5c0f\u5c9b", "\u5c71\u6d1e1\u5c42", "\u5c71\u6d1e2\u5c42", "\u5c71\u6d1e3\u5c42", "\u6cd7\u6c34\u9547\u5317", "\u6cd7\u6c34\u9547\u5357", "\u4e1c\u6e56\u9547\u897f", "\u4e1c\u6e56\u9547\u4e1c", "\u674f \u82b1 \u6751", "\u674f \u82b1 \u6797", "\u4e1c\u90ca\u5c0f\u5f84", "\u4e1c\u90ca\u91ce\u5916", "\u4e1c\u90ca\u7eff\u6797", "\u4e1c\u90ca\u66f2\u5f84", "\u4e1c\u90ca\u5bc6\u6797", "\u4e1c\u6e56\u5c0f\u8def", "\u6df1\u5e7d\u5e9f\u5b85", "\u6df1\u5e7d\u50fb\u5f84", "\u6df1\u5e7d\u4e71\u575f", "\u6df1\u5e7d\u67af\u5730", "\u6df1\u5e7d\u5c0f\u5f84", "\u674f\u82b1\u5c0f\u8def", "\u8fd8\u9633\u6d1e1\u5c42", "\u8fd8\u9633\u6d1e2\u5c42", "\u8fd8\u9633\u6d1e3\u5c42", "\u8bd5\u70bc\u7a9f1\u5c42", "\u8bd5\u70bc\u7a9f2\u5c42", "\u8bd5\u70bc\u7a9f3\u5c42", "\u8bd5\u70bc\u7a9f4\u5c42", "\u8bd5\u70bc\u7a9f5\u5c42", "\u84ec\u83b1\u5c0f\u8def", "\u84ec\u83b1\u4e91\u5f84", "\u84ec\u83b1\u4e91\u5cf0", "\u84ec\u83b1\u4ed9\u9601", "\u836f  \u94fa", "\u6c11  \u5b85", "\u6c11  \u5b85", "\u5ba2  \u6808", "\u94c1 \u5320 \u94fa", "\u540e\u5c71\u53e4\u5b85", "\u5c0f \u7fe0 \u5bb6", "\u9634 \u9633 \u9053", "\u76d8\u5996\u5c0f\u5f84", "\u767e \u76ee \u6751", "\u767e\u76ee\u5d16\u5317", "\u767e\u76ee\u5d16\u5357", "\u8206  \u53f0", "\u8206  \u53f0", "\u8206  \u53f0", "\u4eea \u5f0f \u573a", "\u9690 \u79d8 \u5d16", "\u5343 \u5996 \u5f84", "\u5343 \u5996 \u5f84", "\u5343 \u5996 \u5f84", "\u6c11  \u5b85", "\u6c11  \u5b85", "\u738b\u9756\u4e4b\u5b85", "\u6c11  \u5b85", "\u767e \u82b1 \u574a", "\u6768  \u5b85", "\u4e1c\u6e56\u4e66\u9662", "\u5ba2  \u6808", "\u5546 \u94fa \u884c"};

        // Reuses frame as a counter and empties the lists from last to first, leaving all seven
        // Vectors in place but empty.
        for(frame = (byte)(this.itemLists.length - 1); frame >= 0; --frame) {
            this.itemLists[frame].removeAllElements();
        }

    }

    /** Reads the tables stored in data file 5, in file order. */
    public final void loadTables3() {
        // Every read call advances readPos, so the calls below must keep the file's layout order;
        // moving or dropping one misparses every table after it.
        byte[] dataBytes = this.readDataFile(5);
        this.readPos = 2;
        this.bodyOffsets = this.readShortCube(dataBytes);
        this.statTable = this.readIntMatrix(dataBytes);
        this.itemNames = this.readStringMatrix(dataBytes);
        this.equipTable = this.readByteArray(dataBytes);
        this.hpBarConfig = this.readShortMatrix(dataBytes);
        this.recipes = this.readByteCube3(dataBytes);
        this.iconOffsets = this.readShortMatrix(dataBytes);
        this.valueTable = this.readIntMatrix(dataBytes);
        this.descriptions2 = this.readStringArray(dataBytes);
        this.entryLabels = this.readStringMatrix(dataBytes);
        this.areaTable = this.readByteMatrix(dataBytes);
        this.memberTypeIndex = this.readShortArray(dataBytes);
        this.classIds2 = this.readShortArray(dataBytes);
        // this table is read only to advance the read position
        this.readShortArray(dataBytes);
        this.animations = this.readByteCube3(dataBytes);
        this.recipeLists = this.readByteCube3(dataBytes);
        this.recipeIcons = this.readByteCube3(dataBytes);
    }

    /** Reads the texts and tables stored in data file 7. */
    public final void loadTexts() {
        // Same offset-2 start as the other loaders; the reads below must follow the file order.
        byte[] dataBytes = this.readDataFile(7);
        this.readPos = 2;
        this.frameTable = this.readByteCube4(dataBytes);
        this.messageLines = this.readStringArray(dataBytes);

        int row;
        // replaces one title with its display form
        for(row = 0; row < this.messageLines.length; ++row) {
            // Only an exact match is replaced, and the break stops after the first one.
            if (this.messageLines[row].equals("\u300a\u804a\u658b\u4e8c\u2014\u60c5\u9501\u300b")) {
                this.messageLines[row] = "\u300a\u804a\u658b\u4e8c\u2014\u9b3c\u72d0\u60c5\u4ec7\u300b";
                break;
            }
        }

        // Reading resumes right after the string array; the replacement above changes no read
        // position.
        this.enemySpells = this.readShortCube(dataBytes);
        this.descriptions = this.readStringArray(dataBytes);
        String[][] infoEntries = this.readStringMatrix(dataBytes);
        // the first entry is the built-in game introduction, followed by the entries from the file
        this.gameInfo = new String[infoEntries.length + 1][2];
        this.gameInfo[0][0] = "\u6e38\u620f\u7b80\u4ecb";
        this.gameInfo[0][1] = "\u6e38\u620f\u4ee5\u540d\u8457\u300a\u804a\u658b\u5fd7\u5f02\u300b\u4e3a\u84dd\u672c,\u8bb2\u8ff0\u4e86\u4e00\u4e2a\u7a7f\u63d2\u9634\u9633\u4ed9\u7684\u7231\u60c5\u6545\u4e8b";

        for(row = 0; row < infoEntries.length; ++row) {
            for(int column = 0; column < infoEntries[row].length; ++column) {
                this.gameInfo[row + 1][column] = infoEntries[row][column];
            }
        }

        // These reads continue the same pass through the file.
        this.requiredLevels = this.readByteArray(dataBytes);
        this.classIds = this.readByteArray(dataBytes);
        this.classNames = this.readStringArray(dataBytes);
        this.eventData = this.readShortCube(dataBytes);
        this.animData = this.readShortCube4(dataBytes);
    }

    public final void drawLeftIcon() {
        // Anchor 20 is TOP | LEFT, so the image's top-left corner sits at (0, 191).
        graphics.drawImage(this.canvas.logoImages[0], 0, 191, 20);
    }

    public final void drawRightIcon() {
        // Anchor 24 is TOP | RIGHT, so the image's right edge sits at x = 176.
        graphics.drawImage(this.canvas.logoImages[1], 176, 191, 24);
    }

    /**
     * Round-based state machine on subState: 0 pays 100 gold to start, 1 tests whether bonus lies
     * inside the target window, 2 and 3 show a hit or a miss and move to the next round, 4 pays
     * out the hits, 5 resets for a new game, and 6 is the not-enough-gold exit. Only confirm and
     * key -7 act; -1, -2 and other keys do nothing.
     */
    private void updateBattle() {
        if (this.isActionKey()) {
            clearGlobalFlag();
            switch(this.subState) {
                case 0:
                    if (this.gold >= 100) {
                        // Picks a target column in the iconOffsets row chosen by the current
                        // round's checkpointFlags entry.
                        this.counter = (short)randomInt(this.iconOffsets[this.checkpointFlags[this.frameIndex]].length);
                        this.subState = 1;
                        this.gold -= 100;
                        this.canvasView.drawScreen(graphics);
                    } else {
                        this.subState = 6;
                        this.canvasView.drawScreen(graphics);
                    }
                    break;
                case 1:
                    // Hit when bonus + 7 passes the left edge and bonus + 13 stays inside the
                    // right edge. Example: target 40, margins 2 and 3, width 30 gives 40 + 2 = 42
                    // and 40 + 30 - 3 = 67, so bonus must be from 36 to 53.
                    if (this.bonus + 7 > this.iconOffsets[this.checkpointFlags[this.frameIndex]][this.counter] + this.margins[this.checkpointFlags[this.frameIndex]][0] && this.bonus + 13 < this.iconOffsets[this.checkpointFlags[this.frameIndex]][this.counter] + this.checkpointIds[this.frameIndex] - this.margins[this.checkpointFlags[this.frameIndex]][1]) {
                        this.subState = 2;
                        ++this.caughtCount;
                    } else {
                        this.subState = 3;
                    }
                    break;
                case 2:
                case 3:
                    // With exitFlag reset to 1 by state 5, this counts rounds 1 to 10; the tenth
                    // result moves on to the payout.
                    if (this.exitFlag != 10) {
                        this.subState = 1;
                        // bonus and elapsed restart at 0 for each round, and frameIndex moves to
                        // the next round's row before the new target is drawn.
                        this.bonus = 0;
                        this.elapsed = 0;
                        ++this.exitFlag;
                        ++this.frameIndex;
                        this.counter = (short)randomInt(this.iconOffsets[this.checkpointFlags[this.frameIndex]].length);
                        this.canvasView.drawScreen(graphics);
                    } else {
                        this.subState = 4;
                        this.canvasView.drawScreen(graphics);
                    }
                    break;
                case 4:
                    // Nothing is added when no round was a hit.
                    if (this.caughtCount > 0) {
                        this.addToEntry(0, 11, this.caughtCount);
                    }

                    this.subState = 5;
                    this.canvasView.drawScreen(graphics);
                    break;
                case 5:
                    // The target is drawn from the row of the last round's frameIndex, before
                    // frameIndex goes back to 0.
                    this.counter = (short)randomInt(this.iconOffsets[this.checkpointFlags[this.frameIndex]].length);
                    this.frameIndex = 0;
                    this.elapsed = 0;
                    this.exitFlag = 1;
                    // Same reset values as the -7 exit from state 5 below, so both routes start
                    // the next game alike.
                    this.bonus = 5;
                    this.caughtCount = 0;
                    this.subState = 0;
                    this.canvasView.drawScreen(graphics);
                    break;
                case 6:
                    this.resetMenu();
                    this.canvas.backgroundImage = null;
                    this.background = null;
                    this.subState = 0;
            }
        } else if (this.keyCode != -1) {
            // Keys -1 and -2 pass through here with no effect on this screen.
            if (this.keyCode != -2) {
                if (this.keyCode == -7) {
                    clearGlobalFlag();
                    switch(this.subState) {
                        // From state 0 nothing was paid yet, so leaving only drops the screen's
                        // images.
                        case 0:
                            this.resetMenu();
                            this.canvas.backgroundImage = null;
                            this.background = null;
                            this.subState = 0;
                            break;
                        case 5:
                            this.resetMenu();
                            this.canvas.backgroundImage = null;
                            this.background = null;
                            this.subState = 0;
                            this.frameIndex = 0;
                            this.elapsed = 0;
                            this.exitFlag = 1;
                            this.bonus = 5;
                            this.caughtCount = 0;
                    }
                }

            }
        }
    }

    /**
     * All random picks in this class go through here.
     */
    private static int randomInt(int bound) {
        return GameScreen.randomInt(bound);
    }

    /**
     * State machine on subState: 0 pays 100 gold, 1 lets the player move count over layout rows
     * and confirm one, 2 and 5 end after a wrong pick and pay 10 gold per correct pick, and 3 and
     * 4 award a random prizeTable entry after ten correct picks. 6 is the not-enough-gold exit.
     */
    private void updateMove() {
        if (this.isActionKey()) {
            clearGlobalFlag();
            switch(this.subState) {
                case 0:
                    if (this.gold >= 100) {
                        this.subState = 1;
                        this.gold -= 100;
                        this.canvasView.drawScreen(graphics);
                    } else {
                        this.subState = 6;
                        this.canvasView.drawScreen(graphics);
                    }
                    break;
                case 1:
                    // A correct pick rebuilds the layout with count back at 0; reaching 10 ends
                    // the streak with the prize states instead.
                    if (this.layout[this.count][2] == 1) {
                        ++this.comboCount;
                        if (this.comboCount != 10) {
                            this.confirmFlag = (byte)randomInt(2);
                            this.count = 0;
                            this.initLayout();
                        } else {
                            this.subState = 3;
                            this.canvasView.drawScreen(graphics);
                        }
                    } else {
                        this.subState = 2;
                        this.canvasView.drawScreen(graphics);
                    }
                    break;
                case 2:
                    // Pays nothing here; state 5 pays on the next confirm.
                    this.subState = 5;
                    break;
                case 3:
                    this.subState = 4;
                    // prizeItem first holds a random row index, so prizeList must read column 1 of that
                    // row before prizeItem is replaced by column 0.
                    this.prizeItem = (byte)randomInt(this.prizeTable.length);
                    this.prizeList = this.prizeTable[this.prizeItem][1];
                    this.prizeItem = this.prizeTable[this.prizeItem][0];
                    break;
                case 4:
                    // Adds one unit of the entry picked in state 3.
                    this.addToEntry(this.prizeList, this.prizeItem, 1);
                    this.resetMenu();
                    this.helpTexts = null;
                    this.descTable = null;
                    this.canvas.backgroundImage = null;
                    this.subState = 0;
                    this.comboCount = 0;
                    break;
                case 5:
                    // Pays comboCount * 10, for example 4 correct picks then a wrong one gives 40
                    // gold.
                    this.gold += this.comboCount * 10;
                    this.resetMenu();
                    this.helpTexts = null;
                    this.descTable = null;
                    this.canvas.backgroundImage = null;
                    this.subState = 0;
                    this.comboCount = 0;
                    break;
                case 6:
                    clearGlobalFlag();
                    this.resetMenu();
                    this.helpTexts = null;
                    this.descTable = null;
                    this.canvas.backgroundImage = null;
                    this.subState = 0;
            }
        } else if (this.keyCode == -7) {
            switch(this.subState) {
                case 0:
                    this.resetMenu();
                    this.helpTexts = null;
                    this.descTable = null;
                    this.canvas.backgroundImage = null;
                    this.subState = 0;
                    clearGlobalFlag();
            }
        } else if (this.keyCode == -1) {
            clearGlobalFlag();
            switch(this.subState) {
                case 1:
                    // Keys -1 and -2 move count within 0 to layout.length - 1 and only in state 1;
                    // at either end the key does nothing.
                    if (this.count != 0) {
                        --this.count;
                    }
            }
        } else if (this.keyCode == -2) {
            clearGlobalFlag();
            switch(this.subState) {
                case 1:
                    if (this.count < this.layout.length - 1) {
                        ++this.count;
                    }
            }
        }

    }

    /**
     * State machine for picking two values with commandUnit: 0 and 9 check for 200 gold, -1 takes
     * the first pick and pays 100, 3 leads to 2 for the second pick, and 2 either repeats via 4 or
     * pays another 100 and goes to 5. States 7 and 8 lead to 9, with 7 paying bonusA + bonusB.
     * bossY adds up the 100s paid. clearGlobalFlag runs first for every key.
     */
    private void updateChoice() {
        clearGlobalFlag();
        if (this.isActionKey()) {
            switch(this.subState) {
                case -1:
                    this.chipSlots[0] = this.commandUnit;
                    this.gold -= 100;
                    this.bossY += 100;
                    this.subState = 3;
                    break;
                case 0:
                    // Less than 200 leads to state 1, whose confirm leaves the screen without
                    // charging.
                    if (this.gold < 200) {
                        this.subState = 1;
                    } else {
                        this.subState = -1;
                        this.commandUnit = 0;
                    }
                    break;
                case 1:
                    this.resetMenu();
                    this.canvas.backgroundImage = null;
                    this.background = null;
                    this.subState = 0;
                    break;
                case 2:
                    this.chipSlots[1] = this.commandUnit;
                    // commandUnit only takes values from 0 up, so the sum is 1 only when the two
                    // picks are 0 and 1 in either order; that case leads to state 4.
                    if (this.chipSlots[0] + this.chipSlots[1] == 1) {
                        this.subState = 4;
                    } else {
                        this.subState = 5;
                        this.commandUnit = 0;
                        this.gold -= 100;
                        this.bossY += 100;
                    }
                    break;
                case 3:
                    this.subState = 2;
                    this.commandUnit = 0;
                    break;
                case 4:
                    this.subState = 2;
                    this.commandUnit = 0;
                    // The second pick goes back to 8 before it is chosen again in state 2.
                    this.chipSlots[1] = 8;
                    break;
                case 5:
                    this.subState = -1;
                    this.commandUnit = 0;
                    this.chipSlots[0] = 8;
                    this.chipSlots[1] = 8;
                    // Both picks reset to 8 and 200 gold is added before a new first pick.
                    this.gold += 200;
                    break;
                case 7:
                    this.gold += this.bonusA + this.bonusB;
                    this.subState = 9;
                    break;
                case 8:
                    this.subState = 9;
                    break;
                case 9:
                    // Same gold check as state 0, but also clears the bonuses, bossY and both
                    // picks for a new game.
                    if (this.gold < 200) {
                        this.subState = 1;
                    } else {
                        this.subState = -1;
                        this.commandUnit = 0;
                        this.chipSlots[0] = 8;
                        this.chipSlots[1] = 8;
                        this.bonusA = 0;
                        this.bonusB = 0;
                        this.bossY = 0;
                    }
            }
        } else if (this.keyCode == -1) {
            // Keys -1 and -2 are ignored on this screen.
            return;
        } else if (this.keyCode == -2) {
            return;
        } else if (this.keyCode == -3) {
            switch(this.subState) {
                case -1:
                case 2:
                    // Left wraps from 0 to the last choice; with six button positions the choices
                    // are 0 to 4, so left from 0 goes to 4.
                    if (this.commandUnit != 0) {
                        --this.commandUnit;
                    } else {
                        this.commandUnit = (byte)(this.buttonPositions.length - 2);
                    }
            }
        } else if (this.keyCode == -4) {
            switch(this.subState) {
                case -1:
                case 2:
                    // Right wraps from the last choice back to 0, mirroring the left key.
                    if (this.commandUnit != this.buttonPositions.length - 2) {
                        ++this.commandUnit;
                    } else {
                        this.commandUnit = 0;
                    }
            }
        } else if (this.keyCode == -7) {
            clearGlobalFlag();
            switch(this.subState) {
                // Backing out of the first pick returns to state 0; nothing was paid in state -1
                // yet.
                case -1:
                    this.subState = 0;
                    break;
                case 0:
                    this.resetMenu();
                    this.canvas.backgroundImage = null;
                    this.background = null;
                    this.subState = 0;
                    break;
                // States 3 and 5 both go to state -2 with blinkTick back at 0.
                case 3:
                    this.subState = -2;
                    this.blinkTick = 0;
                    break;
                case 5:
                    this.subState = -2;
                    this.blinkTick = 0;
                    break;
                // Leaving from state 9 also clears the picks, bonuses and bossY so the next visit
                // starts fresh.
                case 9:
                    this.resetMenu();
                    this.canvas.backgroundImage = null;
                    this.background = null;
                    this.subState = 0;
                    this.commandUnit = 0;
                    this.chipSlots[0] = 8;
                    this.chipSlots[1] = 8;
                    this.bonusA = 0;
                    this.bonusB = 0;
                    this.bossY = 0;
            }
        }

    }

    private boolean isActionKey() {
        // 53 is the MIDP key code for the 5 key; the two negative codes also count as confirm.
        return this.keyCode == -6 || this.keyCode == 53 || this.keyCode == -5;
    }

    /** Draws text with a light one-pixel outline around it. */
    private void drawOutlinedText2(String text, int x, int y, int anchor) {
        // The outline is drawn first at all eight neighbouring offsets, so the final centred draw
        // in the second colour lands on top.
        graphics.setColor(15466218);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.setColor(4129131);
        graphics.drawString(text, x, y, anchor);
    }

    private void loadBackgrounds(int index) {
        // Loads three images from /bj/ with prefixes "", "_" and "__"; index 2 gives /bj/2.png,
        // /bj/_2.png and /bj/__2.png.
        this.animFrames = new Image[3];
        this.animFrames[0] = GameScreen.loadImage("/bj/" + index + ".png");
        this.animFrames[1] = GameScreen.loadImage("/bj/_" + index + ".png");
        this.animFrames[2] = GameScreen.loadImage("/bj/__" + index + ".png");
        this.bgImage = GameScreen.loadImage("/finger.png");
    }

    public final void loadBattleImages() {
        // Always replaces the array with two freshly loaded images.
        this.backgroundImages = new Image[2];
        this.backgroundImages[0] = GameScreen.loadImage("/battle.png");
        this.backgroundImages[1] = GameScreen.loadImage("/battle1.png");
    }

    /** Draws name, element, level, gold and experience bar of the given entry; the level is capped at 60. */
    private void drawStatus(int index) {
        // statTable column 9 indexes this five-entry array, so it must be from 0 to 4.
        String[] elements = new String[]{"\u91d1", "\u6728", "\u6c34", "\u706b", "\u571f"};
        graphics.setColor(15000746);
        graphics.drawString(this.classNames[index], 82, 24, 40);
        graphics.drawString(elements[this.statTable[index][9]], 76, 55, 33);
        // Column 8 is the level; from 60 up the fixed text replaces the number.
        if (this.statTable[index][8] >= 60) {
            graphics.drawString("60 \u7ea7", 82, 39, 40);
        } else {
            graphics.drawString(this.statTable[index][8] + " \u7ea7", 82, 39, 40);
        }

        graphics.drawImage(this.coinImage, 12, 60, 20);
        this.drawDigits(graphics, 44, 65, String.valueOf(this.gold));
        if (this.statTable[index][8] >= 60) {
            // At the cap the bar uses expTable[59] as both value and max, so it is drawn full.
            this.drawBar2(11, 81, this.expTable[59], this.expTable[59], 1, 70);
            this.drawDigits(graphics, 27, 79, String.valueOf(this.expTable[59]) + "/" + String.valueOf(this.expTable[59]));
        } else {
            // Below the cap progress is column 10 over the threshold at level - 1, for example
            // level 12 reads expTable[11]; a level below 1 would index -1.
            this.drawBar2(11, 81, this.statTable[index][10], this.expTable[this.statTable[index][8] - 1], 1, 70);
            this.drawDigits(graphics, 27, 79, String.valueOf(this.statTable[index][10]) + "/" + String.valueOf(this.expTable[this.statTable[index][8] - 1]));
        }

    }

    /** Draws a two-line bar filled in proportion to value / max over the given width. */
    private void drawBar2(int x, int y, int value, int max, int colorIndex, int width) {
        // Integer division truncates: value 30, max 120, width 70 gives 2100 / 120 = 17 pixels.
        // max must not be 0, and the bar only stays within width when value is at most max.
        int filled = value * width / max;
        graphics.setColor(5650199);
        // The dark backing starts one pixel left of x and is width + 3 wide and 4 high, framing
        // the two coloured lines on rows y + 1 and y + 2.
        graphics.fillRect(x - 1, y, width + 3, 4);
        graphics.setColor(this.barColors[colorIndex][0]);
        graphics.drawLine(x, y + 1, x + filled, y + 1);
        graphics.setColor(this.barColors[colorIndex][1]);
        graphics.drawLine(x, y + 2, x + filled, y + 2);
    }

}
