/*
 * A per-frame renderer for a game engine with a 176 by 208 screen. The field screenState selects which
 * screen is drawn, such as a shop, a sell list, equipment, a spell list, a quest list, battle
 * scenes, level-up panels, the minigames and the menus; subState or phase then picks the dialog
 * drawn on top. Layout and sprite data come from the public tables here and from drawing helpers
 * inherited from ImageTools. A few branches also advance timer or reset subState while drawing, so
 * screen logic elsewhere relies on paint running once per frame.
 */
import com.nokia.mid.ui.DirectUtils;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends ImageTools {
    /**
     * Index into drumImages; the map screen draws that image at the spot chosen by doorState while
     * phase is 0.
     */
    public byte blinkPhase = 0;
    public byte modeFlag = 0;
    /**
     * Item ids listed on each shop tab, indexed [activeTab][row]; the last three tabs have no
     * entries.
     */
    public byte[][] itemIndexTable = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {0, 1, 2, 3, 4, 5, 6, 7, 8},
            {9, 10, 11, 12, 13, 14, 15, 16, 8}, {12, 13, 15, 16}, new byte[0], new byte[0], new byte[0]};
    /**
     * Maps a shop tab to its item category, the first index into valueTable and itemNames; tabs 1
     * and 2 share category 1, and tabs 4 and 5 share category 2.
     */
    public byte[] categoryGroup = {0, 1, 1, 0, 2, 2};
    /**
     * Maps a shop tab to the itemLists index and getEntryValue group that holds the owned items of
     * that category, so category 1 lives in list 6 and category 2 in list 1.
     */
    public byte[] categoryListGroup = {0, 6, 6, 0, 1, 1};
    /**
     * Maps the sell-screen category (0..2) to its itemLists index, so category 1 reads list 6 and
     * category 2 reads list 1, matching categoryListGroup.
     */
    public byte[] cursorPath = {0, 6, 1};
    /**
     * Current tab on the sell screen; it indexes the title array, cursorPath, valueTable and
     * itemNames, so it must stay in 0..2.
     */
    public byte category = 0;
    /**
     * Item names indexed [category][item id]; category 2 holds the names drawn in the equipment
     * slots.
     */
    public String[][] itemNames;
    /**
     * Four slots per party member, indexed [member][slot], each holding an item id into
     * itemNames[2] and equipStats, or -1 when the slot is empty.
     */
    public short[][] equipSlots = {{-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}};
    /**
     * Amount chosen in the buy and sell dialogs; the down arrow is hidden at 1 and the up arrow at
     * the upper bound of the dialog.
     */
    public int quantity = 1;
    /**
     * When true, the map screen draws equipImages[1] over the base map image in equipImages[0].
     */
    public boolean blinking = false;
    public byte eventFlag = 0;
    /**
     * Supplies frameCounter for the scrolling text, backgroundImage for markers and backdrops, and
     * the loading progress shown on the loading screen.
     */
    public GameCanvas canvas;
    /**
     * Supplies portrait sheets, the map view and panel drawing; its viewState also decides whether
     * the hint overlay runs after the screen is drawn.
     */
    public MapView canvasView;
    /**
     * Screen selector switched on by drawScreen; a value with no case draws nothing before the
     * overlay.
     */
    public byte screenState = 1;
    /**
     * Dialog selector within the current screen; several screens treat 0 as the plain screen and
     * higher values as message boxes drawn on top.
     */
    public byte subState = 0;
    /**
     * Shared cursor whose meaning depends on the screen: the element column, a party row via
     * actionOrder, an index into learnerIds, a map spot, or the frame of backgroundImages[1].
     */
    public byte cursor;
    /**
     * Step selector for the escape and victory message screens, and the map index on the map
     * screen.
     */
    public byte phase;
    /**
     * Selected row in several menus; on the equipment screen it is the slot 0..3, and on the party
     * panel it is the highlighted member row.
     */
    public byte count;
    /**
     * First quest entry drawn in the main quest list.
     */
    public byte scrollOffset;
    /**
     * Per-screen counter used as an animation frame index, a marquee offset for descriptions, a
     * wipe progress and the index of the unit shown on a level-up panel.
     */
    public short timer;
    /**
     * Money shown in the coin box; the buy dialog also divides it by the item price to find how
     * many can be afforded.
     */
    public int gold = 0;
    /**
     * Money reported in the victory summary.
     */
    public int income = 0;
    /**
     * Battle units, one row each: [0] unit type, [1] and [2] x and y offsets from the screen
     * centre (88, 104), [3] pose used to pick a frame.
     */
    public short[][] unitTable;
    /**
     * In battle, one sprite sheet per unit; on the map screen [0] is the base map and [1] is the
     * blink overlay.
     */
    public Image[] equipImages = null;
    public String[] menuItems;
    /**
     * Paging arrow drawn as is on the left and mirrored through DirectGraphics on the right.
     */
    public Image arrowImage = null;
    public Image[] backgroundImages;
    public Image[][] itemIcons;
    public Image[] enemyImages;
    public Image coinImage;
    public Image selectionImage;
    public Image[] extraImages;
    public Image background = null;
    public Image[] drumImages = null;
    /**
     * Seven lists of owned entries; each element is an int[] whose [0] is an item id and [1] is a
     * count, read with elementAt(selected) for the selected row.
     */
    public Vector[] itemLists = {new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(),
            new Vector<>(), new Vector<>()};
    /**
     * Rows passed to the list drawing helpers as the visible window.
     */
    public byte visibleRows = 4;
    /**
     * 0 selects the main quest list; any other value selects the side list in itemLists[5].
     */
    public byte listTab = 0;
    /**
     * The scrolling text screen stays fully black until this becomes nonzero.
     */
    public byte done = 0;
    public String[] messageLines;
    /**
     * Picks which three of the five element columns are drawn greyed on the spell screen.
     */
    public byte leftIndex = 0;
    public byte listMode = 0;
    /**
     * Item id chosen on the item menu; the value 10 highlights every party row at once and hides
     * the target prompt.
     */
    public int itemId = 0;
    /**
     * Index into spellTargetTypes for the spell being cast.
     */
    public int chosenSpell = 0;
    public byte itemMenuMode = 0;
    public byte waitFlag = 0;
    public byte doorState = 0;
    /**
     * Pixels by which the item and spell menus are raised; every y coordinate on those screens
     * subtracts it.
     */
    public byte verticalOffset = 0;
    public byte animFlag = 0;
    /**
     * Price multiplier in tenths applied to the buy total, so 10 leaves prices unchanged and 12
     * adds a fifth.
     */
    public byte boardWidth = 10;
    /**
     * When 1, the shop screen draws the backdrop behind its panel.
     */
    public byte backdropMode = 0;
    public Image panelImage;
    /**
     * Shared sheet of panels and highlight bars, always drawn with frameRegions[2] and
     * frameTable[2].
     */
    public Image frameSheet;
    /**
     * Value restored into cursor after the spell screen shows the equipment view.
     */
    public byte defaultSlot = 0;
    /**
     * Font used to measure strings so composite captions can be centred.
     */
    public Font font;
    public int[][] layoutTable;
    public byte[][][][] frameTable;
    /**
     * Most quest rows drawn at once before the loop stops.
     */
    public byte maxVisibleRows = 8;
    /**
     * Effect sheet drawn over targets on the effect screen, with effectOffsets and dataTables.
     */
    public Image cachedImage;
    /**
     * When nonzero and the pause screen is not showing, tickMessage runs after each frame.
     */
    public byte messageFlag;
    public byte rewardItem;
    /**
     * Selects the icon and name table for the reward: 6 uses row 1 and 0 uses row 0.
     */
    public byte rewardCategory;
    public byte betCursor;
    /**
     * Screen position {x, y} of each betting square, indexed by slot.
     */
    public short[][] betPositions;
    /**
     * The two squares that hold bets; their markers are drawn 4 px up and 2 px down so both stay
     * visible when they share a square.
     */
    public byte[] betSlots;
    /**
     * Frame of the result drawn over the dice board after a roll.
     */
    public byte resultFrame;
    public byte diceIndex;
    /**
     * Board frames; diceIndex chooses which one forms the base of the dice screen.
     */
    public byte[] diceFrames;
    public short winnings;
    /**
     * Added to winnings for the amount shown after a win, so a stake of 50 and winnings of 100
     * show 150.
     */
    public short stake;
    /**
     * Frame offsets for backgroundImages, paired with animData as the anchor table for each sheet.
     */
    public short[][][] eventData;
    public short[][][][] animData;
    /**
     * Current shop or item-menu tab; it indexes the title arrays and the tab mapping tables.
     */
    public byte activeTab;
    /**
     * Index into rodFrames for the frame drawn at the anchor on the rod screen.
     */
    public byte musicId;
    /**
     * Per-sheet frame offset tables: [2] pairs with frameSheet, while [0] and [1] pair with
     * background on the dice and rod screens.
     */
    public byte[][][] frameRegions;
    public Image[] backImages;
    public int[][] pointTable;
    /**
     * Captions; the first two label the two bars of each party row, and the first five label the
     * rows of the level-up panel.
     */
    public String[] labels;
    /**
     * Per member and slot, the index into enemyImages of the icon drawn beside each equipment
     * slot.
     */
    public short[][] equipIconIds;
    public byte[] rodFrames;
    public byte correctCount;
    /**
     * Stats per party member: columns 0/1 and 2/3 are current/maximum pairs for the two bars,
     * column 8 is the level shown on level-up, and columns 1, 3, 4, 5 and 12 fill the level-up
     * list.
     */
    public int[][] statTable;
    /**
     * Maps a unit type to its row in bodyOffsets and bodyAnchors.
     */
    public short[] memberTypeIndex;
    /**
     * Stats per battle unit: [0]/[1] and [2]/[3] feed the two bars, [8] is the level in the top
     * caption, and a unit whose [0] is 0 or less gets no area effect drawn.
     */
    public int[][] unitStats;
    public Image bgImage;
    /**
     * Units with an index below this form one side and the rest form the other; area effects use
     * it to pick a side.
     */
    public byte unitCount;
    /**
     * Indexes classNames, levelStage and spellUpgrades for the skill screen, selected through
     * cursor.
     */
    public byte[] learnerIds;
    public byte inBattle;
    /**
     * Position in actionOrder of the acting unit, whose actionRecords row drives the item and
     * effect screens.
     */
    public byte turnIndex;
    /**
     * Unit whose portrait, bars and conditions fill the bottom-left corner in battle.
     */
    public byte commandUnit;
    public byte actorB;
    public byte activeSlot;
    /**
     * Maps a party row to a member index; its length is the number of rows drawn on party panels.
     */
    public byte[] actionOrder;
    /**
     * Per unit action record: [1] target unit, [2] target kind, [4] row in costTable for the
     * effect frames, [5] item id.
     */
    public byte[][] actionRecords;
    /**
     * Per unit state value; 1 also makes the damage screen draw that unit's number, and 2 brings
     * up the message on the spell screen.
     */
    public byte[] statusFlags;
    public int[] damage;
    /**
     * Frame offset tables for unit bodies, chosen through memberTypeIndex of each unit's type.
     */
    public short[][][] bodyOffsets;
    public short[][][][] bodyAnchors;
    /**
     * Per unit flag used as the last index into frameSelectors to pick a frame variant.
     */
    public byte[] unitFrames;
    /**
     * Frame chosen per unit as [unit][pose from unitTable[3]][unitFrames entry].
     */
    public byte[][][] frameSelectors;
    public String[][] poemLines;
    public String[][] poemLinesAlt;
    /**
     * 0 draws from poemLines and any other value from poemLinesAlt.
     */
    public byte poemSet;
    /**
     * Round number that decides which of the three choices is the right answer.
     */
    public int poemRound;
    /**
     * Three choices, each {poem index, line index}; the right choice's line index must be at least
     * 1, since the line before it is shown as the prompt.
     */
    public int[][] poemChoices;
    /**
     * Horizontal offset of canvas.backgroundImage on the rod screen.
     */
    public short bonus;
    public byte caughtCount;
    /**
     * Indexed by frameIndex to choose the image in fishImages and the row of iconOffsets.
     */
    public byte[] checkpointFlags;
    /**
     * X positions per image, indexed by counter, for the image moving across the rod screen.
     */
    public short[][] iconOffsets;
    public short counter;
    public byte frameIndex;
    public Image[] fishImages;
    public short[][] effectOffsets;
    public short[][][] dataTables;
    /**
     * Per page stage; the skill screen reads spellUpgrades at levelStage - 2, so it must be at least 2
     * there.
     */
    public byte[] levelStage;
    /**
     * Effect frame numbers indexed [effect row][timer].
     */
    public short[][] costTable;
    /**
     * Skill names indexed by the first value of each spellUpgrades entry.
     */
    public String[] labels2;
    /**
     * Target kind per spell; 2 highlights one party row, any other value highlights all rows.
     */
    public byte[] spellTargetTypes;
    public int expGained;
    /**
     * Row of animTable whose frames play on the battle overlay sheet as timer advances.
     */
    public byte bonusTimer;
    public byte[][] animTable;
    /**
     * Per member values drawn in the left column of the level-up list, one per label.
     */
    public int[][] comboTable;
    /**
     * Maps a unit type to its classNames entry for the top caption on the target screen.
     */
    public byte[] classIndex;
    public String[] classNames;
    /**
     * Style argument for drawNumber; the damage screen resets it to 0 before each number.
     */
    public byte bonusLevel;
    public int scrollTop;
    /**
     * Selected entry index within the active itemLists vector; several screens read
     * elementAt(selected) directly.
     */
    public int selected;
    /**
     * Per equipment item {attack, defence}; slot 0 shows column 0 and slots 1 and 2 show column 1.
     */
    public short[][] equipStats;
    /**
     * Prices indexed [category][item id]; the sell price is a quarter of it with integer division.
     */
    public int[][] valueTable;
    public String[] menuTexts;
    public String[] loadingCaptions;
    /**
     * One-based index of the current main quest; the entry at itemIndex - 1 is drawn outlined.
     */
    public byte itemIndex;
    /**
     * Indexes into menuTexts, one per quest row.
     */
    public byte[] listEntries;
    /**
     * Number of loot entries drawn, 1 to 3; other values draw no box.
     */
    public byte lootCount;
    /**
     * Each loot entry is {item id, category}, used as itemIcons[category][id] and
     * itemNames[category][id].
     */
    public byte[][] lootItems;
    /**
     * Level needed per equipment id, shown when the level is too low.
     */
    public byte[] requiredLevels;
    public String[] descTable2;
    /**
     * Index into descTable2 for the description marquee.
     */
    public byte descIndex;
    /**
     * Per item, a value that decides which equipped slot and stat the crafted item is compared
     * with.
     */
    public byte[] equipLevel;
    /**
     * Item id whose stats are compared with the chosen member's equipment on the crafting screen.
     */
    public short chosenEquip;
    public byte optionFlag;
    /**
     * Maps a member index to its portrait in the canvasView tables.
     */
    public byte[] portraitIndex;

    /** Draws the screen for the current state, then the overlay hints. */
    public final void drawScreen(Graphics g) {
        // The inherited helpers draw through this stored Graphics and through directGraphics, so
        // both are set before any branch runs.
        this.graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        // Every case ends with a plain break or a break to this label; where a case's inner switch
        // uses break screen, nothing after that inner switch runs.
        screen: switch (screenState) {
            // Restore prompt drawn over whatever the previous frame left on screen, since this
            // case paints no background.
            case -126:
                switch (subState) {
                    case 0:
                        // Frames are drawn before their text because drawFrame leaves the colour
                        // changed; setColor(0) follows each one for the same reason.
                        drawFrame(8, 70, 160, 22);
                        g.setColor(0);
                        // Anchor 17 is Graphics.TOP | HCENTER, so x 88 centres the text on the 176
                        // px screen; anchor 20 used elsewhere is TOP | LEFT.
                        g.drawString("\u786e\u5b9a\u8981\u56de\u590d\u5417\uff1f", 88, 73, 17);
                        // Subcase 0 expects a yes or no answer, so it shows both soft-key icons;
                        // the other subcases are plain notices without them.
                        drawLeftIcon();
                        drawRightIcon();
                        break screen;
                    case 1:
                        drawFrame(8, 70, 160, 22);
                        g.setColor(0);
                        g.drawString("\u5168\u90e8\u4eba\u5df2\u56de\u590d", 88, 73, 17);
                        break screen;
                    case 2:
                        // The same 160 px box from x 8 as the other subcases, centred with its
                        // text on 88.
                        drawFrame(8, 70, 160, 22);
                        g.setColor(0);
                        g.drawString("\u60a8\u7684\u94f6\u5b50\u4e0d\u591f", 88, 73, 17);
                        break screen;
                    default:
                        break screen;
                }
            // Shop screen: the panel, the item page, the owned count and the scrolling text are
            // drawn first, then the subState dialog, then the coin box and soft keys on top.
            case -121:
                {
                    if (backdropMode == 1) {
                        drawBackground();
                    }
                    // Tab titles indexed by activeTab; the spaces inside them pad the titles to a
                    // similar width.
                    String[] titles = {"\u836f         \u54c1", "\u5e03         \u6599", "\u77f3         \u6599",
                            "\u5962   \u4f88   \u54c1"};
                    g.setColor(9939349);
                    // Filling the panel area first gives the frameSheet frame a solid fill behind
                    // its edges.
                    g.fillRect(0, 30, 176, 128);
                    drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 18, 88, 104);
                    drawOutlinedText(titles[activeTab], 88, 35, 1);
                    drawItemPage(56, 55, 50, 134);
                    g.setColor(0);
                    g.drawString("\u5df2\u6709          \u4e2a", 54, 159, 20);
                    // The owned count comes from the tab's list group and the item id at the
                    // selected row, so count must stay within that tab's row of itemIndexTable.
                    g.drawString(String.valueOf(getEntryValue(categoryListGroup[activeTab], itemIndexTable[activeTab][count])), 86, 159, 20);
                    g.setColor(0);
                    drawScrollingText(g);
                    switch (subState) {
                        case 1:
                            drawFrame(38, 88, 100, 22);
                            g.setColor(0);
                            g.drawString("\u8d2d\u4e70            \u4e2a", 52, 91, 20);
                            g.setColor(5717530);
                            // Anchor 40 is BOTTOM | RIGHT, so the number ends at x 106 whatever
                            // its length.
                            g.drawString(String.valueOf(quantity), 106, 108, 40);
                            // The up arrow above the quantity is hidden at 1, the least amount one
                            // can buy.
                            if (quantity > 1) {
                                drawArrow(0, 88, 87);
                            }
                            // The upper bound is the gold divided by the base price; with 350 gold
                            // and a price of 100 it is 3, so the arrow below hides at a quantity
                            // of 3.
                            if (quantity != gold / valueTable[categoryGroup[activeTab]][itemIndexTable[activeTab][count]]) {
                                drawArrow(1, 88, 105);
                            }
                            break;
                        case 2:
                            drawFrame(38, 88, 100, 22);
                            g.setColor(0);
                            g.drawString("\u6ca1\u6709\u8db3\u591f\u7684\u91d1", 88, 91, 17);
                            break;
                        case 3:
                            drawFrame(28, 88, 120, 44);
                            g.setColor(0);
                            // The total applies boardWidth in tenths before multiplying by
                            // quantity: price 15 with boardWidth 12 gives 180 / 10 = 18, and a
                            // quantity of 3 shows 54.
                            g.drawString("\u603b\u5171\u82b1\u8d39"
                                    + valueTable[categoryGroup[activeTab]][itemIndexTable[activeTab][count]] * boardWidth / 10 * quantity
                                    + "\u91d1\u3002", 88, 95, 17);
                            g.drawString("\u786e\u5b9a\u8d2d\u4e70\u5417\uff1f", 52, 111, 20);
                            break;
                        case 4:
                            drawFrame(4, 88, 168, 22);
                            g.setColor(0);
                            g.drawString("\u60a8\u8d2d\u4e70\u4e86", 14, 91, 20);
                            g.drawString("\u4e2a", 88, 91, 20);
                            g.setColor(5717530);
                            g.drawString(String.valueOf(quantity), 76, 91, 17);
                            // The item name is centred at x 133, right of the quantity drawn at x
                            // 76.
                            g.drawString(itemNames[categoryGroup[activeTab]][itemIndexTable[activeTab][count]], 133, 91, 17);
                            break;
                        default:
                            break;
                    }
                    // Coin box at the bottom-left corner; the gold amount is right-aligned at x 88
                    // by anchor 40.
                    drawFrame(16, 186, 80, 22);
                    g.drawImage(coinImage, 24, 190, 20);
                    g.setColor(0);
                    g.drawString(String.valueOf(gold), 88, 207, 40);
                    drawLeftIcon();
                    drawRightIcon();
                    break;
                }
            // Sell screen: category tabs with paging digits 4 and 6, the owned list, the sell
            // price of the selected entry, then the subState dialogs.
            case -119:
                {
                    String[] titles = {"\u7269         \u54c1", "\u6750         \u6599", "\u88c5         \u5907"};
                    g.setColor(9939349);
                    g.fillRect(26, 38, 124, 128);
                    drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 1, 88, 94);
                    drawOutlinedText(titles[category], 88, 43, 1);
                    // The digits 4 and 6 beside the arrows mark the keys that change category.
                    drawDigits(g, 54, 49, String.valueOf(4));
                    drawDigits(g, 128, 49, String.valueOf(6));
                    g.drawImage(arrowImage, 36, 46, 20);
                    // Transform 8192 is the Nokia DirectGraphics horizontal flip, so the same
                    // arrow image points the other way on the right.
                    directGraphics.drawImage(arrowImage, 132, 46, 20, 8192);
                    g.setColor(0);
                    // The row helper takes the list window start and the selected entry, so
                    // selected must index a real element of the active list.
                    drawItemRows(64, 62, visibleRows, scrollTop, selected, 56, 140);
                    g.setColor(0);
                    g.drawString("\u8d29\u5356\u4ef7\u94b1:", 38, 146, 20);
                    // The price lookup is guarded by the size check because elementAt on an empty
                    // vector throws.
                    if (itemLists[cursorPath[category]].size() != 0) {
                        // Sell price is the category price divided by 4 with integer division: 100
                        // sells for 25 and 7 sells for 1.
                        g.drawString(String.valueOf(valueTable[category][((int[]) itemLists[cursorPath[category]].elementAt(selected))[0]] / 4),
                                98, 146, 20);
                    }
                    drawFrame(0, 0, 176, 22);
                    // The description marquee runs only for categories 0 and 1 and only when their
                    // list has entries.
                    if (category != 0 && category != 1 || itemLists[cursorPath[category]].size() <= 0) {
                        if (category == 2) {
                            itemLists[cursorPath[category]].size();
                        }
                    } else {
                        drawScrollingText(g);
                    }
                    switch (subState) {
                        case 1:
                            drawFrame(38, 88, 100, 22);
                            g.setColor(0);
                            g.drawString("\u8981\u5356            \u4e2a", 52, 91, 20);
                            g.setColor(5717530);
                            g.drawString(String.valueOf(quantity), 106, 109, 40);
                            if (quantity > 1) {
                                drawArrow(0, 88, 87);
                            }
                            // The up arrow stays until quantity reaches the owned count held in
                            // [1] of the selected entry, cast to byte.
                            if (quantity != (byte) ((int[]) itemLists[cursorPath[category]].elementAt(selected))[1]) {
                                drawArrow(1, 88, 105);
                            }
                            break;
                        case 2:
                            drawFrame(38, 88, 100, 22);
                            g.setColor(0);
                            g.drawString("\u786e\u5b9a\u8981\u5356\u5417\uff1f", 88, 91, 17);
                            break;
                        case 3:
                            drawFrame(4, 88, 168, 22);
                            g.setColor(0);
                            g.drawString("   \u60a8\u5356\u4e86", 14, 91, 20);
                            g.drawString("\u4e2a", 88, 91, 20);
                            g.setColor(5717530);
                            g.drawString(String.valueOf(quantity), 76, 91, 17);
                            // The sold item's name comes from the same selected entry's [0] id,
                            // read in this category's name row.
                            g.drawString(itemNames[category][((int[]) itemLists[cursorPath[category]].elementAt(selected))[0]], 133, 91, 17);
                            break;
                        case 4:
                            drawFrame(38, 88, 100, 22);
                            g.setColor(0);
                            g.drawString("\u9970\u54c1\u4e0d\u80fd\u5356\uff01", 88, 91, 17);
                            break;
                        default:
                            break;
                    }
                    drawFrame(16, 186, 80, 22);
                    g.drawImage(coinImage, 24, 190, 20);
                    g.setColor(0);
                    g.drawString(String.valueOf(gold), 88, 207, 40);
                    drawLeftIcon();
                    drawRightIcon();
                    break;
                }
            // A full list screen drawn entirely by drawListScreen.
            case -113:
                drawListScreen();
                break;
            // Battle scene only: the backdrop, then each unit's current frame at its offset from
            // the screen centre.
            case -93:
                drawBackground();
                // Each unit's body tables come from memberTypeIndex of its type, and its frame
                // from frameSelectors by pose and unitFrames entry.
                for (int idx = 0; idx < unitTable.length; idx++) {
                    drawMediumFrame2(g, equipImages[idx], bodyOffsets[memberTypeIndex[unitTable[idx][0]]], bodyAnchors[memberTypeIndex[unitTable[idx][0]]],
                            frameSelectors[idx][unitTable[idx][3]][unitFrames[idx]], 88 + unitTable[idx][1], 104 + unitTable[idx][2]);
                }
                break;
            case -91:
                drawBackground();
                for (int idx = 0; idx < unitTable.length; idx++) {
                    drawMediumFrame2(g, equipImages[idx], bodyOffsets[memberTypeIndex[unitTable[idx][0]]], bodyAnchors[memberTypeIndex[unitTable[idx][0]]],
                            frameSelectors[idx][unitTable[idx][3]][unitFrames[idx]], 88 + unitTable[idx][1], 104 + unitTable[idx][2]);
                }
                break;
            // Equipment screen for the party member at actionOrder[cursor]: portrait, slot
            // names, the four slots with icons and names, then the stat or description of the
            // selected slot.
            case -88:
                {
                    g.setColor(6322014);
                    // Two nested fills draw a border around the whole screen before the panel
                    // frame goes on top.
                    g.fillRect(0, 0, 176, 208);
                    g.setColor(9939349);
                    g.fillRect(5, 5, 168, 196);
                    drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 0, 88, 104);
                    g.setColor(5397052);
                    // Three stacked rounded rectangles frame the portrait box in the top-left
                    // area.
                    g.fillRoundRect(7, 7, 79, 81, 4, 4);
                    g.setColor(8949364);
                    g.fillRoundRect(8, 8, 77, 79, 4, 4);
                    g.setColor(5397052);
                    g.fillRoundRect(9, 9, 75, 46, 4, 4);
                    drawMediumFrame2(g, canvasView.portraitImages[portraitIndex[actionOrder[cursor]]],
                            canvasView.portraitOffsets[portraitIndex[actionOrder[cursor]]],
                            canvasView.portraitAnims[portraitIndex[actionOrder[cursor]]], 0, 8, 56);
                    String[] slotNames = {"\u6b66", "\u8863", "\u978b", "\u9970"};
                    for (int idx = 0; idx < slotNames.length; idx++) {
                        // The selected slot's label uses the highlight colour; the others use the
                        // normal text colour.
                        if (idx == count) {
                            g.setColor(15000746);
                        } else {
                            g.setColor(3284998);
                        }
                        g.drawString(slotNames[idx], 52, 94 + idx * 20, 20);
                    }
                    for (int idx = 0; idx < menuItems.length; idx++) {
                        // Only the first menu item is ever highlighted here.
                        if (idx == 0) {
                            g.setColor(15000746);
                        } else {
                            g.setColor(3284998);
                        }
                        g.drawString(menuItems[idx], 11, 95 + idx * 28, 20);
                    }
                    g.translate(0, 0);
                    // Status and stats are drawn for the same member as the portrait, so
                    // cursor must index actionOrder.
                    drawStatus(actionOrder[cursor]);
                    drawStats(actionOrder[cursor]);
                    g.translate(0, 0);
                    // The offsets reduce to 102 + count * 20, so slot 0 puts the highlight bar at
                    // y 102 and slot 3 at 162.
                    drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 12, 130, 92 + count * 20 + 104 - 80 - 12 + 2 - 4);
                    for (int idx = 0; idx < equipSlots[actionOrder[cursor]].length; idx++) {
                        // The icon beside each slot comes from equipIconIds for that member and
                        // slot, drawn even when the slot is empty.
                        g.drawImage(enemyImages[equipIconIds[actionOrder[cursor]][idx]], 76, 92 + idx * 20, 17);
                        // Empty slots, marked -1, show only their icon and no name.
                        if (equipSlots[actionOrder[cursor]][idx] != -1) {
                            if (idx == count) {
                                g.setColor(15000746);
                            } else {
                                g.setColor(3284998);
                            }
                            g.drawString(itemNames[2][equipSlots[actionOrder[cursor]][idx]], 130, 93 + idx * 20, 17);
                        }
                    }
                    // The stat readout appears only when the selected slot holds an item, because
                    // equipStats is indexed by that id.
                    if (equipSlots[actionOrder[cursor]][count] != -1) {
                        // Slot 3 has no attack or defence labels; it shows the scrolling
                        // description instead.
                        if (count != 3) {
                            g.setColor(3284998);
                            g.drawString("\u653b:", 28, 182, 20);
                            g.drawString("\u9632:", 94, 182, 20);
                        }
                        switch (count) {
                            case 0:
                                // Slot 0 shows the attack column; slots 1 and 2 show the defence
                                // column at the right-hand position.
                                drawDigits(g, 56, 188, String.valueOf(equipStats[equipSlots[actionOrder[cursor]][count]][0]));
                                break;
                            case 1:
                                drawDigits(g, 120, 188, String.valueOf(equipStats[equipSlots[actionOrder[cursor]][count]][1]));
                                break;
                            case 2:
                                drawDigits(g, 120, 188, String.valueOf(equipStats[equipSlots[actionOrder[cursor]][count]][1]));
                                break;
                            case 3:
                                // The clip keeps the description, which moves left as timer grows
                                // from x 136, inside the bottom strip; the full-screen clip is
                                // restored after it.
                                g.setClip(4, 182, 168, 20);
                                g.setColor(0);
                                g.drawString(descTable2[descIndex], 136 - timer, 182, 20);
                                g.setClip(0, 0, 176, 208);
                                break;
                            default:
                                break;
                        }
                    }
                    drawLeftIcon();
                    drawRightIcon();
                    break;
                }
            // Battle scene plus the item value overlay from drawItemValues.
            case -87:
                drawBackground();
                for (int idx = 0; idx < unitTable.length; idx++) {
                    drawMediumFrame2(g, equipImages[idx], bodyOffsets[memberTypeIndex[unitTable[idx][0]]], bodyAnchors[memberTypeIndex[unitTable[idx][0]]],
                            frameSelectors[idx][unitTable[idx][3]][unitFrames[idx]], 88 + unitTable[idx][1], 104 + unitTable[idx][2]);
                }
                drawItemValues();
                break;
            case -85:
                drawBackground();
                for (int idx = 0; idx < unitTable.length; idx++) {
                    drawMediumFrame2(g, equipImages[idx], bodyOffsets[memberTypeIndex[unitTable[idx][0]]], bodyAnchors[memberTypeIndex[unitTable[idx][0]]],
                            frameSelectors[idx][unitTable[idx][3]][unitFrames[idx]], 88 + unitTable[idx][1], 104 + unitTable[idx][2]);
                }
                break;
            // Crafting screen: the equip panel under paging arrows, then dialogs for missing
            // materials, confirmation, completion and the member picker.
            case -82:
                g.setColor(9939349);
                g.fillRect(10, 12, 156, 182);
                drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 4, 88, 104);
                // Paging digits and arrows mirror the sell screen layout, moved to the top of this
                // larger panel.
                drawDigits(g, 38, 21, String.valueOf(4));
                drawDigits(g, 144, 21, String.valueOf(6));
                g.drawImage(arrowImage, 20, 18, 20);
                directGraphics.drawImage(arrowImage, 148, 18, 20, 8192);
                drawEquipPanel(50, 40, 34, 96);
                switch (subState) {
                    case 1:
                        drawFrame(48, 70, 80, 22);
                        g.setColor(0);
                        g.drawString("\u6750\u6599\u4e0d\u591f", 88, 73, 17);
                        break;
                    case 2:
                        drawFrame(38, 82, 100, 22);
                        g.setColor(0);
                        g.drawString("\u786e\u5b9a\u8981\u5236\u4f5c\u5417\uff1f", 88, 85, 17);
                        break;
                    case 3:
                        drawFrame(18, 82, 140, 22);
                        g.setColor(0);
                        g.drawString("\u5236\u4f5c\u5b8c\u6210\u3002\u8981\u88c5\u5907\u5417\uff1f", 88, 85, 17);
                        break;
                    // Member picker after crafting: the party panel, a highlight over row count,
                    // and a stat comparison of chosenEquip against that member's current item.
                    case 4:
                        g.setColor(9939349);
                        g.fillRect(17, 8, 142, 180);
                        // Frame 20 is the large party panel and frame 7 the row highlight, moved
                        // 52 px per row.
                        drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 20, 88, 100);
                        drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 7, 88, 46 + count * 52);
                        for (int idx = 0; idx < actionOrder.length; idx++) {
                            // Each row shows the portrait, two captions, two bars and their
                            // current/max numbers; rows are 52 px apart for portraits and 51 px
                            // for text.
                            drawMediumFrame2(g, canvasView.portraitImages[portraitIndex[actionOrder[idx]]], canvasView.portraitOffsets[portraitIndex[actionOrder[idx]]],
                                    canvasView.portraitAnims[portraitIndex[actionOrder[idx]]], 0, 34, 60 + idx * 52);
                            g.setColor(3284998);
                            g.drawString(labels[0], 76, 31 + 51 * idx, 20);
                            g.drawString(labels[1], 76, 46 + 51 * idx, 20);
                            // Each bar takes a current value, a maximum, a style and a width of 46
                            // px.
                            drawBar2(92, 41 + 51 * idx, statTable[actionOrder[idx]][0], statTable[actionOrder[idx]][1], 0, 46);
                            drawBar2(92, 57 + 51 * idx, statTable[actionOrder[idx]][2], statTable[actionOrder[idx]][3], 1, 46);
                            drawDigits(g, 96, 33 + 51 * idx,
                                    String.valueOf(statTable[actionOrder[idx]][0]) + "/" + String.valueOf(statTable[actionOrder[idx]][1]));
                            drawDigits(g, 96, 50 + 51 * idx,
                                    String.valueOf(statTable[actionOrder[idx]][2]) + "/" + String.valueOf(statTable[actionOrder[idx]][3]));
                        }
                        g.setColor(16777215);
                        // equipLevel values 0 to 3 compare attack with slot 0, 4 and 5 compare
                        // defence with slot 1, 6 and 7 compare defence with slot 2, and any other
                        // value draws no comparison.
                        if (equipLevel[chosenEquip] != 0 && equipLevel[chosenEquip] != 1 && equipLevel[chosenEquip] != 2 && equipLevel[chosenEquip] != 3) {
                            if (equipLevel[chosenEquip] != 4 && equipLevel[chosenEquip] != 5) {
                                if (equipLevel[chosenEquip] != 6 && equipLevel[chosenEquip] != 7) {
                                    break;
                                }
                                // An empty slot compares against nothing, so the full defence of
                                // the new item is shown as the gain.
                                if (equipSlots[actionOrder[count]][2] == -1) {
                                    g.drawString("\u9632\u5fa1\u529b\u63d0\u5347 ", 40, 174, 20);
                                    drawDigits(g, 122, 180, String.valueOf(equipStats[chosenEquip][1]));
                                    break;
                                }
                                // A gain shows the difference: new defence 12 against a current 9
                                // shows 3; an equal value shows the no-change text; a loss shows
                                // the current value minus the new one.
                                if (equipStats[chosenEquip][1] > equipStats[equipSlots[actionOrder[count]][2]][1]) {
                                    g.drawString("\u9632\u5fa1\u529b\u63d0\u5347 ", 40, 174, 20);
                                    drawDigits(g, 122, 180, String.valueOf(equipStats[chosenEquip][1] - equipStats[equipSlots[actionOrder[count]][2]][1]));
                                    break;
                                }
                                if (equipStats[chosenEquip][1] == equipStats[equipSlots[actionOrder[count]][2]][1]) {
                                    g.drawString("\u9632\u5fa1\u529b\u6ca1\u6709\u63d0\u5347", 88, 174, 17);
                                    break;
                                }
                                if (equipStats[chosenEquip][1] < equipStats[equipSlots[actionOrder[count]][2]][1]) {
                                    g.drawString("\u9632\u5fa1\u529b\u4e0b\u964d ", 40, 174, 20);
                                    drawDigits(g, 122, 180, String.valueOf(equipStats[equipSlots[actionOrder[count]][2]][1] - equipStats[chosenEquip][1]));
                                }
                                break;
                            }
                            // Same comparison as above for slot 1, reached for equipLevel values 4
                            // and 5.
                            if (equipSlots[actionOrder[count]][1] == -1) {
                                g.drawString("\u9632\u5fa1\u529b\u63d0\u5347 ", 40, 174, 20);
                                drawDigits(g, 122, 180, String.valueOf(equipStats[chosenEquip][1]));
                                break;
                            }
                            if (equipStats[chosenEquip][1] > equipStats[equipSlots[actionOrder[count]][1]][1]) {
                                g.drawString("\u9632\u5fa1\u529b\u63d0\u5347 ", 40, 174, 20);
                                drawDigits(g, 122, 180, String.valueOf(equipStats[chosenEquip][1] - equipStats[equipSlots[actionOrder[count]][1]][1]));
                                break;
                            }
                            if (equipStats[chosenEquip][1] == equipStats[equipSlots[actionOrder[count]][1]][1]) {
                                g.drawString("\u9632\u5fa1\u529b\u6ca1\u6709\u63d0\u5347", 88, 174, 17);
                                break;
                            }
                            if (equipStats[chosenEquip][1] < equipStats[equipSlots[actionOrder[count]][1]][1]) {
                                g.drawString("\u9632\u5fa1\u529b\u4e0b\u964d ", 40, 174, 20);
                                drawDigits(g, 122, 180, String.valueOf(equipStats[equipSlots[actionOrder[count]][1]][1] - equipStats[chosenEquip][1]));
                            }
                            break;
                        }
                        // Attack comparison against slot 0, reached for equipLevel values 0 to 3;
                        // new 20 against current 25 takes the loss branch and shows 5.
                        if (equipSlots[actionOrder[count]][0] == -1) {
                            g.drawString("\u653b\u51fb\u529b\u63d0\u5347 ", 40, 174, 20);
                            drawDigits(g, 122, 180, String.valueOf(equipStats[chosenEquip][0]));
                            break;
                        }
                        if (equipStats[chosenEquip][0] > equipStats[equipSlots[actionOrder[count]][0]][0]) {
                            g.drawString("\u653b\u51fb\u529b\u63d0\u5347 ", 40, 174, 20);
                            drawDigits(g, 122, 180, String.valueOf(equipStats[chosenEquip][0] - equipStats[equipSlots[actionOrder[count]][0]][0]));
                            break;
                        }
                        if (equipStats[chosenEquip][0] == equipStats[equipSlots[actionOrder[count]][0]][0]) {
                            g.drawString("\u653b\u51fb\u529b\u6ca1\u6709\u63d0\u5347", 88, 174, 17);
                            break;
                        }
                        if (equipStats[chosenEquip][0] < equipStats[equipSlots[actionOrder[count]][0]][0]) {
                            g.drawString("\u653b\u51fb\u529b\u4e0b\u964d ", 40, 174, 20);
                            drawDigits(g, 122, 180, String.valueOf(equipStats[equipSlots[actionOrder[count]][0]][0] - equipStats[chosenEquip][0]));
                        }
                        break;
                    // The party panel drawn again with a notice box over it; no row highlight text
                    // or comparison here.
                    case 5:
                        g.setColor(9939349);
                        g.fillRect(17, 8, 142, 180);
                        drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 20, 88, 100);
                        drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 7, 88, 46 + count * 52);
                        for (int idx = 0; idx < actionOrder.length; idx++) {
                            drawMediumFrame2(g, canvasView.portraitImages[portraitIndex[actionOrder[idx]]], canvasView.portraitOffsets[portraitIndex[actionOrder[idx]]],
                                    canvasView.portraitAnims[portraitIndex[actionOrder[idx]]], 0, 34, 60 + idx * 52);
                            g.setColor(3284998);
                            g.drawString(labels[0], 76, 31 + 51 * idx, 20);
                            g.drawString(labels[1], 76, 46 + 51 * idx, 20);
                            drawBar2(92, 41 + 51 * idx, statTable[actionOrder[idx]][0], statTable[actionOrder[idx]][1], 0, 46);
                            drawBar2(92, 57 + 51 * idx, statTable[actionOrder[idx]][2], statTable[actionOrder[idx]][3], 1, 46);
                            drawDigits(g, 96, 33 + 51 * idx,
                                    String.valueOf(statTable[actionOrder[idx]][0]) + "/" + String.valueOf(statTable[actionOrder[idx]][1]));
                            drawDigits(g, 96, 50 + 51 * idx,
                                    String.valueOf(statTable[actionOrder[idx]][2]) + "/" + String.valueOf(statTable[actionOrder[idx]][3]));
                        }
                        drawFrame(48, 70, 80, 22);
                        g.setColor(0);
                        g.drawString("\u4e0d\u80fd\u88c5\u5907", 88, 73, 17);
                        break;
                    // Same panel with a different notice box, for the level check on the crafting
                    // screen.
                    case 6:
                        g.setColor(9939349);
                        g.fillRect(17, 8, 142, 180);
                        drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 20, 88, 100);
                        drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 7, 88, 46 + count * 52);
                        for (int idx = 0; idx < actionOrder.length; idx++) {
                            drawMediumFrame2(g, canvasView.portraitImages[portraitIndex[actionOrder[idx]]], canvasView.portraitOffsets[portraitIndex[actionOrder[idx]]],
                                    canvasView.portraitAnims[portraitIndex[actionOrder[idx]]], 0, 34, 60 + idx * 52);
                            g.setColor(3284998);
                            g.drawString(labels[0], 76, 31 + 51 * idx, 20);
                            g.drawString(labels[1], 76, 46 + 51 * idx, 20);
                            drawBar2(92, 41 + 51 * idx, statTable[actionOrder[idx]][0], statTable[actionOrder[idx]][1], 0, 46);
                            drawBar2(92, 57 + 51 * idx, statTable[actionOrder[idx]][2], statTable[actionOrder[idx]][3], 1, 46);
                            drawDigits(g, 96, 33 + 51 * idx,
                                    String.valueOf(statTable[actionOrder[idx]][0]) + "/" + String.valueOf(statTable[actionOrder[idx]][1]));
                            drawDigits(g, 96, 50 + 51 * idx,
                                    String.valueOf(statTable[actionOrder[idx]][2]) + "/" + String.valueOf(statTable[actionOrder[idx]][3]));
                        }
                        drawFrame(48, 70, 80, 22);
                        g.setColor(0);
                        g.drawString("\u7b49\u7ea7\u4e0d\u591f", 88, 73, 17);
                        break;
                    default:
                        break;
                }
                drawLeftIcon();
                drawRightIcon();
                break;
            // Spell screen: five element columns with the selection image under the chosen one,
            // then the spell list, then the subState dialogs; every y is raised by verticalOffset.
            case -80:
                {
                    String[] elements = {"\u91d1", "\u6728", " \u6c34", " \u706b", " \u571f"};
                    g.setColor(9939349);
                    g.fillRect(28, 38 - verticalOffset, 120, 128);
                    drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 2, 88, 94 - verticalOffset);
                    for (int idx = 0; idx < elements.length; idx++) {
                        if (idx == cursor) {
                            // The selection image sits under the chosen column, 18 px per column,
                            // starting at x 44.
                            g.drawImage(selectionImage, 43 + idx * 18 + 1 + 0, 46 - verticalOffset, 20);
                            g.setColor(5717530);
                        } else {
                            // greyed-out elements depend on the current character
                            switch (leftIndex) {
                                case 0:
                                    if (idx != 0 && idx != 1 && idx != 2) {
                                        g.setColor(0);
                                        break;
                                    }
                                    g.setColor(6710886);
                                    break;
                                case 1:
                                    if (idx != 0 && idx != 2 && idx != 4) {
                                        g.setColor(0);
                                        break;
                                    }
                                    g.setColor(6710886);
                                    break;
                                case 2:
                                    if (idx != 1 && idx != 3 && idx != 4) {
                                        g.setColor(0);
                                        break;
                                    }
                                    g.setColor(6710886);
                                    break;
                                case 3:
                                    if (idx != 1 && idx != 4 && idx != 3) {
                                        g.setColor(0);
                                        break;
                                    }
                                    g.setColor(6710886);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Column labels are 18 px apart starting at x 45; for a leftIndex outside
                        // 0..3 each label keeps the colour set by the one before it.
                        g.drawString(elements[idx], 45 + idx * 18, 48 - verticalOffset, 20);
                    }
                    // Spell list with four columns of layout starting at x 50; the list bounds
                    // share the verticalOffset shift.
                    drawSpellList(4, 50, 74 - verticalOffset, visibleRows, scrollTop, selected, 66 - verticalOffset, 138 - verticalOffset, 1);
                    switch (subState) {
                        case 1:
                            // Target picker for a spell, drawn as a full party panel over the
                            // spell list.
                            g.setColor(9939349);
                            g.fillRect(17, 8, 142, 180);
                            drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 20, 88, 100);
                            // A single-target spell highlights only row count; any other target
                            // kind highlights every row, because it reaches the whole party.
                            if (spellTargetTypes[chosenSpell] == 2) {
                                drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 7, 88, 46 + count * 52);
                            } else {
                                for (int idx = 0; idx < actionOrder.length; idx++) {
                                    drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 7, 88, 46 + idx * 52);
                                }
                            }
                            for (int idx = 0; idx < actionOrder.length; idx++) {
                                drawMediumFrame2(g, canvasView.portraitImages[portraitIndex[actionOrder[idx]]], canvasView.portraitOffsets[portraitIndex[actionOrder[idx]]],
                                        canvasView.portraitAnims[portraitIndex[actionOrder[idx]]], 0, 34, 60 + idx * 52);
                                g.setColor(3284998);
                                g.drawString(labels[0], 76, 31 + 51 * idx, 20);
                                g.drawString(labels[1], 76, 46 + 51 * idx, 20);
                                drawBar2(92, 41 + 51 * idx, statTable[actionOrder[idx]][0], statTable[actionOrder[idx]][1], 0, 46);
                                drawBar2(92, 57 + 51 * idx, statTable[actionOrder[idx]][2], statTable[actionOrder[idx]][3], 1, 46);
                                drawDigits(g, 96, 33 + 51 * idx,
                                        String.valueOf(statTable[actionOrder[idx]][0]) + "/" + String.valueOf(statTable[actionOrder[idx]][1]));
                                drawDigits(g, 96, 50 + 51 * idx,
                                        String.valueOf(statTable[actionOrder[idx]][2]) + "/" + String.valueOf(statTable[actionOrder[idx]][3]));
                            }
                            g.setColor(0);
                            g.drawString("\u63092\uff0c8\u9009\u62e9\u76ee\u6807", 40, 172, 20);
                            break screen;
                        case 2:
                            drawFrame(26, 82 - verticalOffset, 124, 22);
                            g.setColor(0);
                            g.drawString("\u5fc3\u529b\u4e0d\u8db3\u7528\u7269\u54c1\u8865\u5145", 88, 85 - verticalOffset, 17);
                            break screen;
                        case 3:
                            drawFrame(26, 82 - verticalOffset, 124, 22);
                            g.setColor(0);
                            g.drawString("\u53ea\u80fd\u5728\u6218\u6597\u4e2d\u4f7f\u7528", 88, 85 - verticalOffset, 17);
                            break screen;
                        // The equipment view is drawn once and subState and cursor are reset
                        // during the paint, so the next frame returns to the plain spell screen.
                        case 4:
                            drawEquipScreen();
                            subState = 0;
                            cursor = defaultSlot;
                            break screen;
                        // Party panel without any highlight, shown after a spell has been cast.
                        case 5:
                            g.setColor(9939349);
                            g.fillRect(17, 8, 142, 180);
                            drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 20, 88, 100);
                            for (int idx = 0; idx < actionOrder.length; idx++) {
                                drawMediumFrame2(g, canvasView.portraitImages[portraitIndex[actionOrder[idx]]], canvasView.portraitOffsets[portraitIndex[actionOrder[idx]]],
                                        canvasView.portraitAnims[portraitIndex[actionOrder[idx]]], 0, 34, 60 + idx * 52);
                                g.setColor(3284998);
                                g.drawString(labels[0], 76, 31 + 51 * idx, 20);
                                g.drawString(labels[1], 76, 46 + 51 * idx, 20);
                                drawBar2(92, 41 + 51 * idx, statTable[actionOrder[idx]][0], statTable[actionOrder[idx]][1], 0, 46);
                                drawBar2(92, 57 + 51 * idx, statTable[actionOrder[idx]][2], statTable[actionOrder[idx]][3], 1, 46);
                                drawDigits(g, 96, 33 + 51 * idx,
                                        String.valueOf(statTable[actionOrder[idx]][0]) + "/" + String.valueOf(statTable[actionOrder[idx]][1]));
                                drawDigits(g, 96, 50 + 51 * idx,
                                        String.valueOf(statTable[actionOrder[idx]][2]) + "/" + String.valueOf(statTable[actionOrder[idx]][3]));
                            }
                            break screen;
                        default:
                            break screen;
                    }
                }
            // Quest screen with paging arrows: the main list when listTab is 0, otherwise the side
            // list from itemLists[5].
            case -79:
                g.setColor(9939349);
                g.fillRect(10, 14, 156, 178);
                drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 19, 88, 104);
                g.drawImage(arrowImage, 20, 18, 20);
                drawDigits(g, 38, 21, String.valueOf(4));
                directGraphics.drawImage(arrowImage, 146, 18, 20, 8192);
                drawDigits(g, 144, 21, String.valueOf(6));
                if (listTab == 0) {
                    drawOutlinedText("\u4e3b\u7ebf\u4efb\u52a1\u5217\u8868", 88, 15, 1);
                    g.setColor(3284998);
                    // The detail panel for the selected quest is drawn before the list.
                    canvasView.drawPanel(17, 104, 1);
                    int column = 0;
                    byte rowY = 47;
                    int shown = 0;
                    // Rows start at scrollOffset and step down 20 px; the loop stops at the end of
                    // listEntries or after maxVisibleRows rows.
                    int entry = this.scrollOffset;
                    while (entry < listEntries.length) {
                        if (entry == count) {
                            // The highlight offset reduces to rowY + 1, so the first row at rowY
                            // 47 gets its bar at y 48.
                            drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 17, 88, rowY + 104 - 80 - 23);
                        }
                        // the current quest is drawn outlined
                        if (entry == itemIndex - 1) {
                            // The text is drawn four times in a light colour at one pixel offsets
                            // and once in black on top, producing the outline.
                            g.setColor(16318436);
                            g.drawString(menuTexts[listEntries[entry]], 88, rowY - 6, 17);
                            g.drawString(menuTexts[listEntries[entry]], 89, rowY - 6, 17);
                            g.drawString(menuTexts[listEntries[entry]], 88, rowY - 6 - 1, 17);
                            g.drawString(menuTexts[listEntries[entry]], 88, rowY - 6 + 1, 17);
                            g.setColor(0);
                            g.drawString(menuTexts[listEntries[entry]], 88, rowY - 6, 17);
                        } else {
                            g.setColor(6710886);
                            g.drawString(menuTexts[listEntries[entry]], 88, rowY - 6, 17);
                        }
                        shown++;
                        // Counting rows before incrementing means exactly maxVisibleRows rows are
                        // drawn when the list is long enough.
                        if (shown >= maxVisibleRows) {
                            break;
                        }
                        entry++;
                        rowY += 20;
                    }
                } else {
                    drawOutlinedText("\u5206\u652f\u4efb\u52a1\u5217\u8868", 88, 15, 1);
                    g.setColor(3284998);
                    // A side entry whose [1] is -2 replaces the detail panel with a fixed message;
                    // an empty list shows neither.
                    if (itemLists[5].size() != 0 && (byte) ((int[]) itemLists[5].elementAt(selected))[1] != -2) {
                        canvasView.drawPanel(17, 104, 1);
                    } else if (itemLists[5].size() != 0) {
                        g.drawString("\u6b64\u4efb\u52a1\u5df2\u5b8c\u6210", 88, 120, 17);
                    }
                    g.setColor(3284998);
                    // The side list draws from x 39 with the shared window and selection fields.
                    drawItemList(39, scrollTop, selected, visibleRows, (byte) 0);
                }
                drawRightIcon();
                break;
            // Battle scene with a message box naming the user, the target from actionRecords [1]
            // and the item from [5].
            case -76:
                drawBackground();
                for (int idx = 0; idx < unitTable.length; idx++) {
                    drawMediumFrame2(g, equipImages[idx], bodyOffsets[memberTypeIndex[unitTable[idx][0]]], bodyAnchors[memberTypeIndex[unitTable[idx][0]]],
                            frameSelectors[idx][unitTable[idx][3]][unitFrames[idx]], 88 + unitTable[idx][1], 104 + unitTable[idx][2]);
                }
                drawFrame(0, 70, 176, 22);
                g.setColor(0);
                // Both names use the class of the unit's type, so the target in [1] must be a
                // valid unitTable index.
                g.drawString(classNames[unitTable[actionOrder[turnIndex]][0]] + "\u5bf9"
                        + classNames[unitTable[actionRecords[actionOrder[turnIndex]][1]][0]] + "\u4f7f\u7528"
                        + itemNames[0][actionRecords[actionOrder[turnIndex]][5]], 88, 73, 17);
                break;
            // Item-use overlay over the battle scene: the overlay sheet, a mirrored marker above
            // actorB, that unit's portrait and bars, then a notice when subState is 1 or 8.
            case -75:
                drawBackground();
                for (int idx = 0; idx < unitTable.length; idx++) {
                    drawMediumFrame2(g, equipImages[idx], bodyOffsets[memberTypeIndex[unitTable[idx][0]]], bodyAnchors[memberTypeIndex[unitTable[idx][0]]],
                            frameSelectors[idx][unitTable[idx][3]][unitFrames[idx]], 88 + unitTable[idx][1], 104 + unitTable[idx][2]);
                }
                drawMediumFrame2(g, backgroundImages[0], eventData[0], animData[0], 0, 88, 104);
                // The marker is flipped with transform 8192 and placed 25 px left of and 56 px
                // above the unit's centre.
                directGraphics.drawImage(bgImage, 63 + unitTable[actorB][1], 104 + unitTable[actorB][2] - 46 - 10, 0, 8192);
                drawStatusIcons();
                drawMediumFrame2(g, canvasView.portraitImages[portraitIndex[unitTable[actorB][0]]], canvasView.portraitOffsets[portraitIndex[unitTable[actorB][0]]],
                        canvasView.portraitAnims[portraitIndex[unitTable[actorB][0]]], 0, 4, 204);
                drawBar2(48, 183, unitStats[actorB][0], unitStats[actorB][1], 0, 46);
                drawBar2(48, 196, unitStats[actorB][2], unitStats[actorB][3], 1, 46);
                drawConditionIcons(actorB, 54, 175, 0);
                switch (subState) {
                    case 1:
                        drawFrame(48, 70, 80, 22);
                        g.setColor(0);
                        g.drawString("\u4e0d\u80fd\u4f7f\u7528", 88, 73, 17);
                        break screen;
                    case 8:
                        drawFrame(28, 70, 120, 22);
                        g.setColor(0);
                        g.drawString("\u65e0\u9700\u4f7f\u7528\u6b64\u7269\u54c1", 88, 73, 17);
                        break screen;
                    default:
                        break screen;
                }
            // Effect screen: the battle scene with the action's effect frame, costTable[effect
            // row][timer], drawn on each unit the target kind selects.
            case -73:
                drawBackground();
                for (int idx = 0; idx < unitTable.length; idx++) {
                    drawMediumFrame2(g, equipImages[idx], bodyOffsets[memberTypeIndex[unitTable[idx][0]]], bodyAnchors[memberTypeIndex[unitTable[idx][0]]],
                            frameSelectors[idx][unitTable[idx][3]][unitFrames[idx]], 88 + unitTable[idx][1], 104 + unitTable[idx][2]);
                }
                // effect target: 0/2 a single unit, 1 the opposing side, 3 the own side
                switch (actionRecords[actionOrder[turnIndex]][2]) {
                    case 0:
                    case 2:
                        // Target kinds 0 and 2 draw the effect once, at the target unit stored in
                        // [1] of the action record.
                        drawMediumFrame2(g, cachedImage, effectOffsets, dataTables, costTable[actionRecords[actionOrder[turnIndex]][4]][timer],
                                88 + unitTable[actionRecords[actionOrder[turnIndex]][1]][1],
                                104 + unitTable[actionRecords[actionOrder[turnIndex]][1]][2]);
                        break screen;
                    case 1:
                        // The acting unit's side is judged by its index against unitCount; kind 1
                        // covers the other side and kind 3 the same side.
                        if (actionOrder[turnIndex] < unitCount) {
                            for (int idx = unitCount; idx < unitTable.length; idx++) {
                                // Units whose first stat is 0 or less get no effect frame, so
                                // defeated units are skipped.
                                if (unitStats[idx][0] > 0) {
                                    drawMediumFrame2(g, cachedImage, effectOffsets, dataTables, costTable[actionRecords[actionOrder[turnIndex]][4]][timer],
                                            88 + unitTable[idx][1], 104 + unitTable[idx][2]);
                                }
                            }
                            break screen;
                        }
                        for (int idx = 0; idx < unitCount; idx++) {
                            if (unitStats[idx][0] > 0) {
                                drawMediumFrame2(g, cachedImage, effectOffsets, dataTables, costTable[actionRecords[actionOrder[turnIndex]][4]][timer],
                                        88 + unitTable[idx][1], 104 + unitTable[idx][2]);
                            }
                        }
                        break screen;
                    case 3:
                        if (actionOrder[turnIndex] < unitCount) {
                            for (int idx = 0; idx < unitCount; idx++) {
                                if (unitStats[idx][0] > 0) {
                                    drawMediumFrame2(g, cachedImage, effectOffsets, dataTables, costTable[actionRecords[actionOrder[turnIndex]][4]][timer],
                                            88 + unitTable[idx][1], 104 + unitTable[idx][2]);
                                }
                            }
                            break screen;
                        }
                        for (int idx = unitCount; idx < unitTable.length; idx++) {
                            if (unitStats[idx][0] > 0) {
                                drawMediumFrame2(g, cachedImage, effectOffsets, dataTables, costTable[actionRecords[actionOrder[turnIndex]][4]][timer],
                                        88 + unitTable[idx][1], 104 + unitTable[idx][2]);
                            }
                        }
                        break screen;
                    default:
                        break screen;
                }
            // Target selection in battle: the scene, the overlay frame from animTable, a marker
            // over activeSlot, the acting unit's panel at the bottom and the target's caption at
            // the top.
            case -72:
                {
                    drawBackground();
                    for (int idx = 0; idx < unitTable.length; idx++) {
                        drawMediumFrame2(g, equipImages[idx], bodyOffsets[memberTypeIndex[unitTable[idx][0]]], bodyAnchors[memberTypeIndex[unitTable[idx][0]]],
                                frameSelectors[idx][unitTable[idx][3]][unitFrames[idx]], 88 + unitTable[idx][1], 104 + unitTable[idx][2]);
                    }
                    drawMediumFrame2(g, backgroundImages[0], eventData[0], animData[0], animTable[bonusTimer][timer], 88, 104);
                    drawStatusIcons();
                    // The marker is drawn 46 px above the target's centre.
                    drawImage(bgImage, 88 + unitTable[activeSlot][1], 104 + unitTable[activeSlot][2] - 46, 0);
                    drawMediumFrame2(g, canvasView.portraitImages[portraitIndex[unitTable[commandUnit][0]]],
                            canvasView.portraitOffsets[portraitIndex[unitTable[commandUnit][0]]],
                            canvasView.portraitAnims[portraitIndex[unitTable[commandUnit][0]]], 0, 4, 204);
                    drawBar2(48, 183, unitStats[commandUnit][0], unitStats[commandUnit][1], 0, 46);
                    drawBar2(48, 196, unitStats[commandUnit][2], unitStats[commandUnit][3], 1, 46);
                    drawConditionIcons(commandUnit, 54, 175, 0);
                    drawFrame(0, 0, 176, 22);
                    g.setColor(0);
                    // Caption is the target's class name, then its level from unitStats column 8.
                    String classInfo = classNames[classIndex[unitTable[activeSlot][0]]] + " " + unitStats[activeSlot][8] + " \u7ea7";
                    g.drawString(classInfo, 12, 3, 20);
                    // The target's bar and condition icons start just after the measured caption
                    // width, so they follow the text whatever its length.
                    drawBar2(font.stringWidth(classInfo) + 8 + 16, 10, unitStats[activeSlot][0], unitStats[activeSlot][1], 0, 46);
                    drawConditionIcons(activeSlot, font.stringWidth(classInfo) + 18 + 16, 8, 1);
                    // State 3 shows backImages[4], 10 shows [2], 2 shows [3] and 1 shows [1]; any
                    // other state shows no icon.
                    if (statusFlags[activeSlot] == 3) {
                        g.drawImage(backImages[4], 154, 5, 20);
                        break;
                    }
                    if (statusFlags[activeSlot] == 10) {
                        g.drawImage(backImages[2], 154, 5, 20);
                        break;
                    }
                    if (statusFlags[activeSlot] == 2) {
                        g.drawImage(backImages[3], 154, 5, 20);
                        break;
                    }
                    if (statusFlags[activeSlot] == 1) {
                        g.drawImage(backImages[1], 154, 5, 20);
                    }
                    break;
                }
            // Spell-casting overlay in battle: both overlay sheets, with cursor as the frame
            // of the second, then the caster's panel and any notices.
            case -70:
                drawBackground();
                g.setColor(16711680);
                for (int idx = 0; idx < unitTable.length; idx++) {
                    drawMediumFrame2(g, equipImages[idx], bodyOffsets[memberTypeIndex[unitTable[idx][0]]], bodyAnchors[memberTypeIndex[unitTable[idx][0]]],
                            frameSelectors[idx][unitTable[idx][3]][unitFrames[idx]], 88 + unitTable[idx][1], 104 + unitTable[idx][2]);
                }
                drawMediumFrame2(g, backgroundImages[0], eventData[0], animData[0], 0, 88, 104);
                drawMediumFrame2(g, backgroundImages[1], eventData[1], animData[1], cursor, 88, 104);
                drawStatusIcons();
                drawMediumFrame2(g, canvasView.portraitImages[portraitIndex[unitTable[commandUnit][0]]],
                        canvasView.portraitOffsets[portraitIndex[unitTable[commandUnit][0]]],
                        canvasView.portraitAnims[portraitIndex[unitTable[commandUnit][0]]], 0, 4, 204);
                drawBar2(48, 183, unitStats[commandUnit][0], unitStats[commandUnit][1], 0, 46);
                drawBar2(48, 196, unitStats[commandUnit][2], unitStats[commandUnit][3], 1, 46);
                drawConditionIcons(commandUnit, 54, 175, 0);
                // A unit whose statusFlags value is 2 gets a message box over the scene.
                if (statusFlags[commandUnit] == 2) {
                    drawFrame(48, 70, 80, 22);
                    g.setColor(0);
                    g.drawString("\u6df7\u4e71\u72b6\u6001", 88, 73, 17);
                }
                // subState 1 adds a full-width notice about the equipment blocking spells.
                if (subState == 1) {
                    drawFrame(0, 70, 176, 22);
                    g.setColor(0);
                    g.drawString("\u7531\u4e8e\u88c5\u5907\u9c7c\u9aa8\u9879\u94fe,\u4e0d\u80fd\u7528\u6cd5\u672f",
                            88, 73, 17);
                }
                break;
            // Scrolling text on black; it stays blank until done is set.
            case -69:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                if (done == 0) {
                    break;
                }
                // scrolling text with a grey outline
                for (int idx = 0; idx < messageLines.length; idx++) {
                    g.setColor(6710886);
                    g.drawString(messageLines[idx], 87, 0 + idx * 16 + canvas.frameCounter, 17);
                    g.drawString(messageLines[idx], 89, 0 + idx * 16 + canvas.frameCounter, 17);
                    g.drawString(messageLines[idx], 88, -1 + idx * 16 + canvas.frameCounter, 17);
                    g.drawString(messageLines[idx], 88, 1 + idx * 16 + canvas.frameCounter, 17);
                    g.setColor(16777215);
                    g.drawString(messageLines[idx], 88, 0 + idx * 16 + canvas.frameCounter, 17);
                }
                // The continue prompt appears only on the frame where the counter equals -230
                // exactly.
                if (canvas.frameCounter == -230) {
                    g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 86, 190, 17);
                }
                break;
            // Battle scene with an overlay frame picked from a fixed list by timer, so timer must
            // stay in 0..10.
            case -60:
                {
                    byte[] frames = {0, 5, 4, 3, 1, 1, 2, 2, 2, 2, 2};
                    drawBackground();
                    for (int idx = 0; idx < unitTable.length; idx++) {
                        drawMediumFrame2(g, equipImages[idx], bodyOffsets[memberTypeIndex[unitTable[idx][0]]], bodyAnchors[memberTypeIndex[unitTable[idx][0]]],
                                frameSelectors[idx][unitTable[idx][3]][unitFrames[idx]], 88 + unitTable[idx][1], 104 + unitTable[idx][2]);
                    }
                    drawMediumFrame2(g, backgroundImages[1], eventData[1], animData[1], frames[timer], 88, 104);
                    break;
                }
            // Battle scene with rising numbers: a unit whose statusFlags value is 1 shows its
            // damage 42 px above its centre, moving up one pixel per timer step.
            case -51:
                drawBackground();
                for (int idx = 0; idx < unitTable.length; idx++) {
                    drawMediumFrame2(g, equipImages[idx], bodyOffsets[memberTypeIndex[unitTable[idx][0]]], bodyAnchors[memberTypeIndex[unitTable[idx][0]]],
                            frameSelectors[idx][unitTable[idx][3]][unitFrames[idx]], 88 + unitTable[idx][1], 104 + unitTable[idx][2]);
                    if (statusFlags[idx] == 1) {
                        bonusLevel = 0;
                        drawNumber(g, 88 + unitTable[idx][1], 104 + unitTable[idx][2] - 42 - timer, String.valueOf(damage[idx]), bonusLevel);
                    }
                }
                break;
            case -50:
                drawBackground();
                for (int idx = 0; idx < unitTable.length; idx++) {
                    drawMediumFrame2(g, equipImages[idx], bodyOffsets[memberTypeIndex[unitTable[idx][0]]], bodyAnchors[memberTypeIndex[unitTable[idx][0]]],
                            frameSelectors[idx][unitTable[idx][3]][unitFrames[idx]], 88 + unitTable[idx][1], 104 + unitTable[idx][2]);
                }
                break;
            // Interlaced wipe: each 12 px band has a top strip growing from the left and a bottom
            // strip growing from the right.
            case -30:
                {
                    int startX = 0;
                    int startY = 0;
                    g.setColor(0);
                    int rowY = 0;
                    int row = 0;
                    // interlaced wipe transition
                    while (rowY < 208) {
                        // The top strip's right edge is timer * 25 + row * 8 - 176; in row 0 it
                        // first reaches the screen at timer 8 (edge 24), and each lower band leads
                        // by 8 px.
                        g.fillRect(-176, rowY, timer * 25 + row * 8, 6);
                        // The bottom strip starts at 176 + row * 8 - timer * 25, so at timer 4 row
                        // 0 it covers from x 76 rightward and lower bands trail by 8 px.
                        g.fillRect(176 + row * 8 - timer * 25, rowY + 6, 176, 6);
                        rowY += 12;
                        row++;
                    }
                    break;
                }
            // Equipment choice list with the stat or description of the selected entry in the
            // current slot, and a level-requirement box when subState is 1.
            case -26:
                g.setColor(9939349);
                g.fillRect(26, 48, 124, 128);
                drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 1, 88, 104);
                drawItemList(58, 73, scrollTop, selected, visibleRows, (byte) 0);
                // An entry whose item id is 100 shows no stat readout, since the stat tables are
                // indexed by that id.
                if (((int[]) itemLists[2].elementAt(selected))[0] != 100) {
                    if (itemLists[2].size() != 0) {
                        if (count != 3) {
                            g.setColor(3284998);
                            g.drawString("\u653b:", 34, 156, 20);
                            g.drawString("\u9632:", 92, 156, 20);
                        }
                        switch (count) {
                            case 0:
                                drawDigits(g, 56, 162, String.valueOf(equipStats[((int[]) itemLists[2].elementAt(selected))[0]][0]));
                                break;
                            case 1:
                                drawDigits(g, 118, 162, String.valueOf(equipStats[((int[]) itemLists[2].elementAt(selected))[0]][1]));
                                break;
                            case 2:
                                drawDigits(g, 118, 162, String.valueOf(equipStats[((int[]) itemLists[2].elementAt(selected))[0]][1]));
                                break;
                            case 3:
                                g.setClip(26, 156, 124, 20);
                                g.setColor(0);
                                g.drawString(descTable2[descIndex], 136 - timer, 156, 20);
                                g.setClip(0, 0, 176, 208);
                                break;
                            default:
                                break;
                        }
                    }
                    if (subState == 1) {
                        drawFrame(24, 70, 128, 22);
                        g.setColor(0);
                        // The required level is read for the selected entry's id, cast to byte as
                        // an index into requiredLevels.
                        g.drawString("\u7b49\u7ea7\u4e0d\u591f\uff0c\u9700\u8981"
                                + requiredLevels[(byte) ((int[]) itemLists[2].elementAt(selected))[0]] + "\u7ea7", 88, 73, 17);
                    }
                }
                break;
            // Skill-learning panel, drawn over the battle scene only when inBattle is 1.
            case -23:
                if (inBattle == 1) {
                    drawBackground();
                    for (int idx = 0; idx < unitTable.length; idx++) {
                        drawMediumFrame2(g, equipImages[idx], bodyOffsets[memberTypeIndex[unitTable[idx][0]]], bodyAnchors[memberTypeIndex[unitTable[idx][0]]],
                                frameSelectors[idx][unitTable[idx][3]][unitFrames[idx]], 88 + unitTable[idx][1], 104 + unitTable[idx][2]);
                    }
                }
                g.setColor(9939349);
                g.fillRect(34, 24, 108, 142);
                drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 24, 88, 94);
                g.setColor(0);
                g.drawString(classNames[learnerIds[cursor]] + "\u6280\u80fd", 88, 28, 17);
                // The entries for this page and stage come from spellUpgrades at levelStage - 2; each
                // entry's [0] names the skill and [1] equal to 1 picks the learned wording, any
                // other value the upgraded wording.
                for (int idx = 0; idx < spellUpgrades[learnerIds[cursor]][levelStage[learnerIds[cursor]] - 2].length; idx++) {
                    if (spellUpgrades[learnerIds[cursor]][levelStage[learnerIds[cursor]] - 2][idx][1] == 1) {
                        g.drawString("\u5b66\u4f1a\u4e86" + labels2[spellUpgrades[learnerIds[cursor]][levelStage[learnerIds[cursor]] - 2][idx][0]],
                                88, 50 + idx * 16, 17);
                    } else {
                        g.drawString(labels2[spellUpgrades[learnerIds[cursor]][levelStage[learnerIds[cursor]] - 2][idx][0]] + "\u5347\u7ea7\u4e86",
                                88, 50 + idx * 16, 17);
                    }
                }
                drawLeftIcon();
                break;
            // Battle scene with a phase message; phase 1 and values past 4 show only the scene.
            case -22:
                drawBackground();
                for (int idx = 0; idx < unitTable.length; idx++) {
                    drawMediumFrame2(g, equipImages[idx], bodyOffsets[memberTypeIndex[unitTable[idx][0]]], bodyAnchors[memberTypeIndex[unitTable[idx][0]]],
                            frameSelectors[idx][unitTable[idx][3]][unitFrames[idx]], 88 + unitTable[idx][1], 104 + unitTable[idx][2]);
                }
                switch (phase) {
                    case 0:
                        drawFrame(8, 70, 160, 22);
                        g.setColor(0);
                        g.drawString("\u5fc3\u529b\u4e0d\u8db3\u7528\u7269\u54c1\u8865\u5145", 88, 73, 17);
                        break screen;
                    case 2:
                        drawFrame(28, 70, 120, 22);
                        g.setColor(0);
                        // The escape message names the class of the acting unit from
                        // actionOrder[turnIndex].
                        g.drawString(classNames[unitTable[actionOrder[turnIndex]][0]] + "\u5c1d\u8bd5\u9003\u8dd1", 88, 73, 17);
                        break screen;
                    case 3:
                        drawFrame(48, 70, 80, 22);
                        g.setColor(0);
                        g.drawString("\u9003\u8dd1\u5931\u8d25", 88, 73, 17);
                        break screen;
                    case 4:
                        drawFrame(48, 70, 80, 22);
                        g.setColor(0);
                        g.drawString("\u9003\u8dd1\u6210\u529f", 88, 73, 17);
                        break screen;
                    default:
                        break screen;
                }
            // Small vertical menu: each item sits on a rounded bar 18 px apart, with the selected
            // row in a brighter bar and a different text colour.
            case -19:
                g.setColor(9939349);
                g.fillRect(65, 52, 46, 68);
                drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 5, 88, 144);
                for (int idx = 0; idx < menuItems.length; idx++) {
                    g.setColor(idx == count ? 12111030 : 7898999);
                    g.fillRoundRect(71, 62 + 18 * idx, 34, 13, 2, 2);
                    g.setColor(idx == count ? 5717530 : 3284998);
                    g.drawString(menuItems[idx], 88, 60 + 18 * idx, 17);
                }
                drawLeftIcon();
                drawRightIcon();
                break;
            // Battle scene with a loot box sized for one, two or three entries, 20 px taller per
            // extra entry.
            case -16:
                drawBackground();
                for (int idx = 0; idx < unitTable.length; idx++) {
                    drawMediumFrame2(g, equipImages[idx], bodyOffsets[memberTypeIndex[unitTable[idx][0]]], bodyAnchors[memberTypeIndex[unitTable[idx][0]]],
                            frameSelectors[idx][unitTable[idx][3]][unitFrames[idx]], 88 + unitTable[idx][1], 104 + unitTable[idx][2]);
                }
                if (lootCount == 1) {
                    drawFrame(18, 70, 140, 26);
                    g.setColor(0);
                    g.drawString("\u83b7\u5f97", 36, 75, 20);
                    // Each loot icon and name are read as [category][id] from the {id, category}
                    // pair.
                    g.drawImage(itemIcons[lootItems[0][1]][lootItems[0][0]], 64, 73, 20);
                    g.drawString(itemNames[lootItems[0][1]][lootItems[0][0]], 92, 75, 20);
                    break;
                }
                if (lootCount == 2) {
                    drawFrame(18, 70, 140, 46);
                    g.setColor(0);
                    g.drawString("\u83b7\u5f97", 36, 75, 20);
                    g.drawString("\u83b7\u5f97    ", 36, 95, 20);
                    g.drawImage(itemIcons[lootItems[0][1]][lootItems[0][0]], 64, 73, 20);
                    g.drawImage(itemIcons[lootItems[1][1]][lootItems[1][0]], 64, 93, 20);
                    g.drawString(itemNames[lootItems[0][1]][lootItems[0][0]], 92, 75, 20);
                    g.drawString(itemNames[lootItems[1][1]][lootItems[1][0]], 92, 94, 20);
                    break;
                }
                if (lootCount == 3) {
                    drawFrame(18, 70, 140, 66);
                    g.setColor(0);
                    g.drawString("\u83b7\u5f97", 36, 75, 20);
                    g.drawString("\u83b7\u5f97    ", 36, 95, 20);
                    g.drawString("\u83b7\u5f97    ", 36, 117, 20);
                    g.drawImage(itemIcons[lootItems[0][1]][lootItems[0][0]], 64, 73, 20);
                    g.drawImage(itemIcons[lootItems[1][1]][lootItems[1][0]], 64, 93, 20);
                    g.drawImage(itemIcons[lootItems[2][1]][lootItems[2][0]], 64, 113, 20);
                    g.drawString(itemNames[lootItems[0][1]][lootItems[0][0]], 92, 75, 20);
                    g.drawString(itemNames[lootItems[1][1]][lootItems[1][0]], 92, 94, 20);
                    g.drawString(itemNames[lootItems[2][1]][lootItems[2][0]], 92, 115, 20);
                }
                break;
            // Fills the screen with an ARGB colour over the previous frame for the first four
            // frames, counting timer up each frame.
            case -11:
                if (timer < 4) {
                    directGraphics.setARGBColor(1345532723);
                    g.fillRect(0, 0, 176, 208);
                    timer++;
                }
                break;
            // Map view that also advances timer once per drawn frame.
            case -10:
                canvasView.drawView(g);
                timer++;
                break;
            // Rod screen: map view, base frame, rod frame at the first anchor, the moving image
            // when subState is nonzero, then the prompts.
            case 21:
                canvasView.drawView(g);
                drawMediumFrame2(g, background, frameRegions[1], frameTable[1], 0, 88, 104);
                // The rod frame is placed 8 px right of and 15 px below the first anchor on the
                // map.
                drawMediumFrame2(g, background, frameRegions[1], frameTable[1], rodFrames[musicId], canvasView.originX + canvasView.anchors[0][0] + 8,
                        canvasView.originY + canvasView.anchors[0][1] + 16 - 1);
                if (subState != 0) {
                    // The moving image and its x position per counter step both come from the
                    // entry selected by frameIndex.
                    g.drawImage(fishImages[checkpointFlags[frameIndex]], 0 + iconOffsets[checkpointFlags[frameIndex]][counter], 9, 20);
                }
                // The background image is moved horizontally by bonus.
                g.drawImage(canvas.backgroundImage, 5 + bonus, 7, 20);
                switch (subState) {
                    case 0:
                        drawFrame(8, 70, 160, 22);
                        g.setColor(0);
                        g.drawString("\u9700\u6263100\u91d1\uff0c\u5f00\u59cb\u5417\uff1f", 88, 73, 17);
                        drawLeftIcon();
                        drawRightIcon();
                        break screen;
                    case 2:
                        drawFrame(48, 70, 80, 22);
                        g.setColor(0);
                        g.drawString("\u60a8\u6210\u529f\u4e86", 88, 73, 17);
                        drawLeftIcon();
                        break screen;
                    case 3:
                        drawFrame(48, 70, 80, 22);
                        g.setColor(0);
                        g.drawString("\u60a8\u5931\u8d25\u4e86", 88, 73, 17);
                        drawLeftIcon();
                        break screen;
                    case 4:
                        drawFrame(28, 78, 120, 22);
                        g.setColor(0);
                        g.drawString("\u60a8\u9493\u5230\u4e86 " + caughtCount + " \u6761", 88, 81, 17);
                        drawLeftIcon();
                        break screen;
                    case 5:
                        drawFrame(8, 70, 160, 22);
                        g.setColor(0);
                        g.drawString("\u7ee7\u7eed\u9493\u9c7c\u5417\uff1f", 88, 73, 17);
                        drawLeftIcon();
                        drawRightIcon();
                        break screen;
                    case 6:
                        drawMediumFrame2(g, background, frameRegions[1], frameTable[1], 0, 88, 104);
                        // This subcase redraws the rod at the cursor position, 32 px further right
                        // and down, before the notice.
                        drawMediumFrame2(g, background, frameRegions[1], frameTable[1], rodFrames[musicId], canvasView.originX + canvasView.cursorX + 8 + 32,
                                canvasView.originY + canvasView.cursorY + 16 - 1 + 32);
                        drawFrame(28, 70, 120, 22);
                        g.setColor(0);
                        g.drawString("\u60a8\u7684\u91d1\u94b1\u4e0d\u8db3", 88, 73, 17);
                        drawLeftIcon();
                        break screen;
                    default:
                        break screen;
                }
            // Poem game: a confirmation, the three choices with the prompt line, then the result
            // and reward boxes.
            case 22:
                switch (subState) {
                    case 0:
                        drawFrame(8, 70, 160, 22);
                        g.setColor(0);
                        g.drawString("\u9700\u6263100\u91d1\uff0c\u5f00\u59cb\u5417\uff1f", 88, 73, 17);
                        drawLeftIcon();
                        drawRightIcon();
                        break screen;
                    case 1:
                        g.setColor(9939349);
                        g.fillRect(18, 86, 140, 112);
                        drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 16, 88, 158);
                        // Each choice is {poem, line}, drawn 20 px apart, with the selected one
                        // coloured differently.
                        for (int idx = 0; idx < poemChoices.length; idx++) {
                            if (idx == count) {
                                g.setColor(15061415);
                            } else {
                                g.setColor(2633734);
                            }
                            if (poemSet == 0) {
                                g.drawString(poemLines[poemChoices[idx][0]][poemChoices[idx][1]], 88, 110 + idx * 20, 17);
                            } else {
                                g.drawString(poemLinesAlt[poemChoices[idx][0]][poemChoices[idx][1]], 88, 110 + idx * 20, 17);
                            }
                        }
                        drawFrame(18, 40, 140, 46);
                        g.setColor(0);
                        g.drawString("\u4e0a\u53e5\u662f\uff1a", 30, 44, 20);
                        g.drawString("\u8bf7\u9009\u62e9\u4e0b\u53e5\uff1a", 30, 90, 20);
                        // the first line belongs to whichever choice is the right answer this round
                        if (poemRound != 0 && poemRound != 4 && poemRound != 6) {
                            if (poemRound != 1 && poemRound != 8 && poemRound != 5) {
                                if (poemRound == 2 || poemRound == 3 || poemRound == 7) {
                                    if (poemSet == 0) {
                                        g.drawString(poemLines[poemChoices[2][0]][poemChoices[2][1] - 1], 88, 64, 17);
                                    } else {
                                        g.drawString(poemLinesAlt[poemChoices[2][0]][poemChoices[2][1] - 1], 88, 64, 17);
                                    }
                                }
                            } else if (poemSet == 0) {
                                g.drawString(poemLines[poemChoices[1][0]][poemChoices[1][1] - 1], 88, 64, 17);
                            } else {
                                g.drawString(poemLinesAlt[poemChoices[1][0]][poemChoices[1][1] - 1], 88, 64, 17);
                            }
                        } else if (poemSet == 0) {
                            g.drawString(poemLines[poemChoices[0][0]][poemChoices[0][1] - 1], 88, 64, 17);
                        } else {
                            g.drawString(poemLinesAlt[poemChoices[0][0]][poemChoices[0][1] - 1], 88, 64, 17);
                        }
                        g.setColor(0);
                        g.drawString("\u60a8\u8fde\u5bf9\u4e86 " + correctCount + " \u53e5", 26, 178, 20);
                        drawLeftIcon();
                        break screen;
                    case 2:
                        drawFrame(8, 78, 160, 22);
                        g.setColor(0);
                        g.drawString("\u5f88\u53ef\u60dc\uff0c\u60a8\u53ea\u8fde\u5bf9\u4e86 " + correctCount + " \u53e5", 88, 81, 17);
                        drawLeftIcon();
                        break screen;
                    case 3:
                        drawFrame(8, 78, 160, 22);
                        g.setColor(0);
                        g.drawString("\u606d\u559c\u60a8\uff0c\u60a8\u8fde\u5bf9\u4e86 " + correctCount + " \u53e5", 88, 81, 17);
                        drawLeftIcon();
                        break screen;
                    case 4:
                        drawFrame(8, 76, 160, 26);
                        g.setColor(0);
                        g.drawString("\u83b7\u5f97 1 \u4e2a", 24, 81, 20);
                        // Reward category 6 draws from row 1 of the icon and name tables, category
                        // 0 from row 0, and other categories show only the caption.
                        if (rewardCategory == 6) {
                            g.drawImage(itemIcons[1][rewardItem], 78, 79, 20);
                            g.drawString(itemNames[1][rewardItem], 108, 81, 20);
                        } else if (rewardCategory == 0) {
                            g.drawImage(itemIcons[0][rewardItem], 78, 79, 20);
                            g.drawString(itemNames[0][rewardItem], 108, 81, 20);
                        }
                        drawLeftIcon();
                        break screen;
                    case 5:
                        drawFrame(8, 78, 160, 22);
                        g.setColor(0);
                        // The money reward is ten per right answer, so 7 right answers show 70.
                        g.drawString("\u60a8\u5f97\u5230\u4e86 " + correctCount * 10 + " \u91d1", 88, 81, 17);
                        drawLeftIcon();
                        break screen;
                    case 6:
                        drawFrame(28, 78, 120, 22);
                        g.setColor(0);
                        g.drawString("\u60a8\u7684\u91d1\u94b1\u4e0d\u8db3", 88, 81, 17);
                        drawLeftIcon();
                        break screen;
                    default:
                        break screen;
                }
            // Dice screen: board frame and coin box first, then markers and dialogs chosen by
            // subState.
            case 23:
                g.setColor(8938299);
                g.fillRect(20, 52, 135, 105);
                drawMediumFrame2(g, background, frameRegions[0], frameTable[0], diceFrames[diceIndex], 88, 104);
                drawFrame(16, 186, 80, 22);
                g.drawImage(coinImage, 24, 190, 20);
                g.setColor(0);
                g.drawString(String.valueOf(gold), 88, 207, 40);
                switch (subState) {
                    // Subcases -2 and 6 leave this switch with a plain break, so the two bet
                    // markers after it are drawn; all other subcases skip them.
                    case -2:
                        break;
                    case -1:
                    case 2:
                        // Markers for the two bets and the cursor marker at betCursor, all drawn
                        // with canvas.backgroundImage.
                        g.drawImage(canvas.backgroundImage, betPositions[betSlots[0]][0], betPositions[betSlots[0]][1] - 4, 20);
                        g.drawImage(canvas.backgroundImage, betPositions[betSlots[1]][0], betPositions[betSlots[1]][1] + 2, 20);
                        g.drawImage(canvas.backgroundImage, betPositions[betCursor][0], betPositions[betCursor][1], 20);
                        break screen;
                    case 0:
                        drawFrame(8, 70, 160, 22);
                        g.setColor(0);
                        g.drawString("\u5f00\u59cb\u8d4c\u535a\u5417\uff1f", 88, 73, 17);
                        drawLeftIcon();
                        drawRightIcon();
                        break screen;
                    case 1:
                        drawFrame(38, 88, 100, 22);
                        g.setColor(0);
                        g.drawString("\u6ca1\u6709\u8db3\u591f\u7684\u91d1", 88, 91, 17);
                        break screen;
                    case 3:
                        g.drawImage(canvas.backgroundImage, betPositions[betSlots[0]][0], betPositions[betSlots[0]][1] - 4, 20);
                        drawFrame(8, 70, 160, 22);
                        g.setColor(0);
                        g.drawString("\u7ee7\u7eed\u4e0b\u6ce8\u5417\uff1f", 88, 73, 17);
                        drawLeftIcon();
                        drawRightIcon();
                        break screen;
                    case 4:
                        g.drawImage(canvas.backgroundImage, betPositions[betSlots[0]][0], betPositions[betSlots[0]][1] - 4, 20);
                        g.drawImage(canvas.backgroundImage, betPositions[betSlots[1]][0], betPositions[betSlots[1]][1] + 2, 20);
                        drawFrame(28, 88, 120, 22);
                        g.setColor(0);
                        g.drawString("\u4e0d\u80fd\u5728\u8fd9\u91cc\u4e0b\u6ce8", 88, 91, 17);
                        break screen;
                    case 5:
                        g.drawImage(canvas.backgroundImage, betPositions[betSlots[0]][0], betPositions[betSlots[0]][1] - 4, 20);
                        g.drawImage(canvas.backgroundImage, betPositions[betSlots[1]][0], betPositions[betSlots[1]][1] + 2, 20);
                        drawFrame(8, 70, 160, 22);
                        g.setColor(0);
                        g.drawString("\u91cd\u65b0\u4e0b\u6ce8\u5417\uff1f", 88, 73, 17);
                        drawLeftIcon();
                        drawRightIcon();
                        break screen;
                    case 6:
                        // Frame 9 is drawn under the result frame for the roll outcome.
                        drawMediumFrame2(g, background, frameRegions[0], frameTable[0], 9, 88, 104);
                        drawMediumFrame2(g, background, frameRegions[0], frameTable[0], resultFrame, 88, 104);
                        break;
                    case 7:
                        drawMediumFrame2(g, background, frameRegions[0], frameTable[0], 9, 88, 104);
                        drawMediumFrame2(g, background, frameRegions[0], frameTable[0], resultFrame, 88, 104);
                        g.drawImage(canvas.backgroundImage, betPositions[betSlots[0]][0], betPositions[betSlots[0]][1] - 4, 20);
                        g.drawImage(canvas.backgroundImage, betPositions[betSlots[1]][0], betPositions[betSlots[1]][1] + 2, 20);
                        drawFrame(28, 70, 120, 22);
                        g.setColor(0);
                        // The win box shows the winnings plus the returned stake.
                        g.drawString("  \u60a8\u8d62\u4e86 " + (winnings + stake) + " \u4e24", 88, 73, 17);
                        break screen;
                    case 8:
                        drawMediumFrame2(g, background, frameRegions[0], frameTable[0], 9, 88, 104);
                        drawMediumFrame2(g, background, frameRegions[0], frameTable[0], resultFrame, 88, 104);
                        g.drawImage(canvas.backgroundImage, betPositions[betSlots[0]][0], betPositions[betSlots[0]][1] - 4, 20);
                        g.drawImage(canvas.backgroundImage, betPositions[betSlots[1]][0], betPositions[betSlots[1]][1] + 2, 20);
                        drawFrame(48, 70, 80, 22);
                        g.setColor(0);
                        g.drawString("\u60a8\u8f93\u4e86", 88, 73, 17);
                        break screen;
                    case 9:
                        drawFrame(8, 70, 160, 22);
                        g.setColor(0);
                        g.drawString("\u7ee7\u7eed\u8d4c\u535a\u5417\uff1f", 88, 73, 17);
                        drawLeftIcon();
                        drawRightIcon();
                        break screen;
                    default:
                        break screen;
                }
                g.drawImage(canvas.backgroundImage, betPositions[betSlots[0]][0], betPositions[betSlots[0]][1] - 4, 20);
                g.drawImage(canvas.backgroundImage, betPositions[betSlots[1]][0], betPositions[betSlots[1]][1] + 2, 20);
                break;
            // Map select: base map, optional blink overlay, the drum at doorState and the cursor
            // marker at the chosen spot, with a hint on certain spots.
            case 24:
                {
                    // marker positions per map
                    short[][][] spots = {{{91, 44}, {81, 74}, {37, 77}, {76, 105}, {120, 85}, {32, 123}, {64, 151},
                            {103, 136}, {140, 150}},
                            {{42, 44}, {87, 42}, {129, 69}, {88, 122}, {134, 120}, {66, 60}, {83, 158}},
                            {{44, 60}, {97, 67}, {58, 112}, {112, 138}},
                            {{34, 89}, {75, 71}, {110, 66}, {138, 100}, {28, 128}, {98, 140}}};
                    g.setColor(6322014);
                    g.fillRect(0, 0, 176, 208);
                    g.setColor(4993048);
                    g.fillRect(2, 24, 172, 158);
                    drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 14, 88, 104);
                    g.translate(0, 0);
                    g.drawImage(arrowImage, 18, 6, 20);
                    drawDigits(g, 36, 9, String.valueOf(4));
                    directGraphics.drawImage(arrowImage, 148, 6, 20, 8192);
                    drawDigits(g, 146, 9, String.valueOf(6));
                    // The base map image is skipped when it has not been loaded.
                    if (equipImages[0] != null) {
                        g.drawImage(equipImages[0], 5, 26, 20);
                    }
                    g.setColor(12111030);
                    g.drawString(menuItems[cursor], 65, 5, 20);
                    // The enter hint appears only on map 0 when the cursor is on spot 1, 6 or 7.
                    if (phase == 0 && (cursor == 1 || cursor == 6 || cursor == 7)) {
                        drawOutlinedText2("\u63095\u952e\u6216\u8005\u786e\u5b9a\u952e\u8fdb\u5165", 90, 186, 17);
                    }
                    if (blinking) {
                        g.drawImage(equipImages[1], 5, 26, 20);
                    }
                    if (phase == 0) {
                        // The drum image is offset 8 px left and 14 px up from its spot, and
                        // appears only on map 0.
                        g.drawImage(drumImages[blinkPhase], spots[phase][doorState][0] - 8, spots[phase][doorState][1] - 14, 20);
                    }
                    // The cursor marker is drawn 16 px above the chosen spot.
                    g.drawImage(bgImage, spots[phase][cursor][0], spots[phase][cursor][1] - 16, 20);
                    g.translate(0, 0);
                    break;
                }
            // Item menu: tab title, paging arrows for list groups 0 and 6, the inventory rows, the
            // description marquee, then the use dialogs.
            case 25:
                {
                    // Only the first two tabs have titles; later tabs draw an empty string.
                    String[] titles = {"\u7269         \u54c1", "\u6750         \u6599", "", "", "", ""};
                    g.setColor(9939349);
                    g.fillRect(26, 38 - verticalOffset, 124, 128);
                    drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 1, 88, 94 - verticalOffset);
                    drawOutlinedText(titles[activeTab], 88, 43 - verticalOffset, 1);
                    // Paging arrows appear only in mode 0 and only for tabs whose list group is 0
                    // or 6.
                    if (itemMenuMode == 0 && (categoryListGroup[activeTab] == 0 || categoryListGroup[activeTab] == 6)) {
                        drawDigits(g, 54, 49 - verticalOffset, String.valueOf(4));
                        drawDigits(g, 128, 49 - verticalOffset, String.valueOf(6));
                        g.drawImage(arrowImage, 36, 46 - verticalOffset, 20);
                        directGraphics.drawImage(arrowImage, 132, 46 - verticalOffset, 20, 8192);
                    }
                    g.setColor(0);
                    drawInventoryRows(64, 62 - verticalOffset, visibleRows, scrollTop, selected, 56 - verticalOffset, 140 - verticalOffset);
                    // The marquee runs only when the tab's list has entries.
                    if (itemLists[categoryListGroup[activeTab]].size() > 0) {
                        drawScrollingText(g);
                    }
                    switch (subState) {
                        case 1:
                            g.setColor(9939349);
                            g.fillRect(17, 8, 142, 180);
                            drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 20, 88, 100);
                            // An item id of 10 highlights every row and hides the target prompt;
                            // any other id highlights only row count.
                            if (itemId != 10) {
                                drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 7, 88, 46 + count * 52);
                            } else {
                                for (int idx = 0; idx < actionOrder.length; idx++) {
                                    drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 7, 88, 46 + idx * 52);
                                }
                            }
                            for (int idx = 0; idx < actionOrder.length; idx++) {
                                drawMediumFrame2(g, canvasView.portraitImages[portraitIndex[actionOrder[idx]]], canvasView.portraitOffsets[portraitIndex[actionOrder[idx]]],
                                        canvasView.portraitAnims[portraitIndex[actionOrder[idx]]], 0, 34, 60 + idx * 52);
                                g.setColor(3284998);
                                g.drawString(labels[0], 76, 31 + 51 * idx, 20);
                                g.drawString(labels[1], 76, 46 + 51 * idx, 20);
                                drawBar2(92, 41 + 51 * idx, statTable[actionOrder[idx]][0], statTable[actionOrder[idx]][1], 0, 46);
                                drawBar2(92, 57 + 51 * idx, statTable[actionOrder[idx]][2], statTable[actionOrder[idx]][3], 1, 46);
                                drawDigits(g, 96, 33 + 51 * idx,
                                        String.valueOf(statTable[actionOrder[idx]][0]) + "/" + String.valueOf(statTable[actionOrder[idx]][1]));
                                drawDigits(g, 96, 50 + 51 * idx,
                                        String.valueOf(statTable[actionOrder[idx]][2]) + "/" + String.valueOf(statTable[actionOrder[idx]][3]));
                            }
                            g.setColor(0);
                            if (itemId != 10) {
                                g.drawString("\u63092\uff0c8\u9009\u62e9\u76ee\u6807", 40, 172, 20);
                            }
                            break screen;
                        case 2:
                            drawFrame(24, 82 - verticalOffset, 128, 22);
                            g.setColor(0);
                            g.drawString("\u53ea\u80fd\u5728\u6218\u6597\u4e2d\u4f7f\u7528", 88, 85 - verticalOffset, 17);
                            break screen;
                        case 3:
                            drawFrame(24, 82 - verticalOffset, 128, 22);
                            g.setColor(0);
                            g.drawString("\u6b64\u7269\u54c1\u4e0d\u80fd\u4f7f\u7528", 88, 85 - verticalOffset, 17);
                            break screen;
                        // As on the spell screen, the equipment view shows for one frame and
                        // subState is cleared during the paint.
                        case 4:
                            drawEquipScreen();
                            subState = 0;
                            break screen;
                        case 5:
                            g.setColor(9939349);
                            g.fillRect(17, 8, 142, 180);
                            drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 20, 88, 100);
                            for (int idx = 0; idx < actionOrder.length; idx++) {
                                drawMediumFrame2(g, canvasView.portraitImages[portraitIndex[actionOrder[idx]]], canvasView.portraitOffsets[portraitIndex[actionOrder[idx]]],
                                        canvasView.portraitAnims[portraitIndex[actionOrder[idx]]], 0, 34, 60 + idx * 52);
                                g.setColor(3284998);
                                g.drawString(labels[0], 76, 31 + 51 * idx, 20);
                                g.drawString(labels[1], 76, 46 + 51 * idx, 20);
                                drawBar2(92, 41 + 51 * idx, statTable[actionOrder[idx]][0], statTable[actionOrder[idx]][1], 0, 46);
                                drawBar2(92, 57 + 51 * idx, statTable[actionOrder[idx]][2], statTable[actionOrder[idx]][3], 1, 46);
                                drawDigits(g, 96, 33 + 51 * idx,
                                        String.valueOf(statTable[actionOrder[idx]][0]) + "/" + String.valueOf(statTable[actionOrder[idx]][1]));
                                drawDigits(g, 96, 50 + 51 * idx,
                                        String.valueOf(statTable[actionOrder[idx]][2]) + "/" + String.valueOf(statTable[actionOrder[idx]][3]));
                            }
                            break screen;
                        case 6:
                            drawFrame(24, 82 - verticalOffset, 128, 22);
                            g.setColor(0);
                            g.drawString("\u4f7f\u7528\u4e86", 42, 85 - verticalOffset, 20);
                            g.setColor(5717530);
                            // The used item's name comes from row 0 of itemNames at itemId.
                            g.drawString(itemNames[0][itemId], 94, 85 - verticalOffset, 20);
                            break screen;
                        case 7:
                            drawFrame(24, 82 - verticalOffset, 128, 22);
                            g.setColor(0);
                            g.drawString("\u5df2\u6709" + itemNames[0][itemId] + "\u6548\u679c", 88, 85 - verticalOffset, 17);
                            break screen;
                        // The target picker drawn again with a notice over it, for an item that
                        // has no effect on that target.
                        case 8:
                            g.setColor(9939349);
                            g.fillRect(17, 8, 142, 180);
                            drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 20, 88, 100);
                            if (itemId != 10) {
                                drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 7, 88, 46 + count * 52);
                            } else {
                                for (int idx = 0; idx < actionOrder.length; idx++) {
                                    drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 7, 88, 46 + idx * 52);
                                }
                            }
                            for (int idx = 0; idx < actionOrder.length; idx++) {
                                drawMediumFrame2(g, canvasView.portraitImages[portraitIndex[actionOrder[idx]]], canvasView.portraitOffsets[portraitIndex[actionOrder[idx]]],
                                        canvasView.portraitAnims[portraitIndex[actionOrder[idx]]], 0, 34, 60 + idx * 52);
                                g.setColor(3284998);
                                g.drawString(labels[0], 76, 31 + 51 * idx, 20);
                                g.drawString(labels[1], 76, 46 + 51 * idx, 20);
                                drawBar2(92, 41 + 51 * idx, statTable[actionOrder[idx]][0], statTable[actionOrder[idx]][1], 0, 46);
                                drawBar2(92, 57 + 51 * idx, statTable[actionOrder[idx]][2], statTable[actionOrder[idx]][3], 1, 46);
                                drawDigits(g, 96, 33 + 51 * idx,
                                        String.valueOf(statTable[actionOrder[idx]][0]) + "/" + String.valueOf(statTable[actionOrder[idx]][1]));
                                drawDigits(g, 96, 50 + 51 * idx,
                                        String.valueOf(statTable[actionOrder[idx]][2]) + "/" + String.valueOf(statTable[actionOrder[idx]][3]));
                            }
                            g.setColor(0);
                            if (itemId != 10) {
                                g.drawString("\u63092\uff0c8\u9009\u62e9\u76ee\u6807", 40, 172, 20);
                            }
                            drawFrame(24, 82 - verticalOffset, 128, 22);
                            g.setColor(0);
                            g.drawString("\u65e0\u9700\u4f7f\u7528\u6b64\u7269\u54c1", 88, 85 - verticalOffset, 17);
                            break screen;
                        default:
                            break screen;
                    }
                }
            // Battle scene with the defeat notice and a single soft key.
            case 40:
                drawBackground();
                for (int idx = 0; idx < unitTable.length; idx++) {
                    drawMediumFrame2(g, equipImages[idx], bodyOffsets[memberTypeIndex[unitTable[idx][0]]], bodyAnchors[memberTypeIndex[unitTable[idx][0]]],
                            frameSelectors[idx][unitTable[idx][3]][unitFrames[idx]], 88 + unitTable[idx][1], 104 + unitTable[idx][2]);
                }
                drawFrame(48, 70, 80, 22);
                g.setColor(0);
                g.drawString("\u6218\u6597\u5931\u8d25", 88, 73, 17);
                drawLeftIcon();
                break;
            // Black screen with the menu items laid out from y 74, 30 px apart.
            case 41:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                drawMenuItems(88, 74, 30);
                break;
            // Level-up panel over the battle scene for the party member at actionOrder[timer], so
            // timer counts through the members here.
            case 45:
            case 65:
                {
                    drawBackground();
                    for (int idx = 0; idx < unitTable.length; idx++) {
                        drawMediumFrame2(g, equipImages[idx], bodyOffsets[memberTypeIndex[unitTable[idx][0]]], bodyAnchors[memberTypeIndex[unitTable[idx][0]]],
                                frameSelectors[idx][unitTable[idx][3]][unitFrames[idx]], 88 + unitTable[idx][1], 104 + unitTable[idx][2]);
                    }
                    g.setColor(9939349);
                    g.fillRect(32, 30, 112, 108);
                    drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 21, 88, 84);
                    g.setColor(0);
                    // The caption is split in two so the new level can be drawn as a number
                    // between them.
                    String[] parts = {classNames[unitTable[actionOrder[timer]][0]] + "\u5347\u5230", "\u7ea7"};
                    // The two parts are measured together and a 16 px gap is left for the number:
                    // with a total width of 80 and a first part of 60, the first part starts at
                    // 40, the number at 100 and the second part at 116.
                    int textWidth = font.stringWidth(parts[0] + parts[1]);
                    g.drawString(parts[0], 88 - textWidth / 2 - 8, 34, 20);
                    g.drawString(parts[1], 88 - textWidth / 2 - 8 + font.stringWidth(parts[0]) + 16, 34, 20);
                    drawNumber(g, 88 - textWidth / 2 - 8 + font.stringWidth(parts[0]), 37,
                            String.valueOf(statTable[unitTable[actionOrder[timer]][0]][8]), 3);
                    g.setColor(3284998);
                    String dashes = "----";
                    // Five rows 16 px apart, each with its label and a dash separator between the
                    // left and right values.
                    for (int idx = 0; idx < 5; idx++) {
                        g.drawString(labels[idx], 42, 54 + 16 * idx, 20);
                        g.drawString(dashes, 84, 54 + 16 * idx, 20);
                    }
                    // Left column from comboTable, right column from statTable columns 1, 3, 4, 5
                    // and 12, all for the member's type.
                    drawDigits(g, 64, 60, String.valueOf(comboTable[unitTable[actionOrder[timer]][0]][0]));
                    drawDigits(g, 64, 76, String.valueOf(comboTable[unitTable[actionOrder[timer]][0]][1]));
                    drawDigits(g, 64, 92, String.valueOf(comboTable[unitTable[actionOrder[timer]][0]][2]));
                    drawDigits(g, 64, 108, String.valueOf(comboTable[unitTable[actionOrder[timer]][0]][3]));
                    drawDigits(g, 64, 124, String.valueOf(comboTable[unitTable[actionOrder[timer]][0]][4]));
                    drawNumber(g, 106, 59, String.valueOf(statTable[unitTable[actionOrder[timer]][0]][1]), 3);
                    drawNumber(g, 106, 75, String.valueOf(statTable[unitTable[actionOrder[timer]][0]][3]), 3);
                    drawNumber(g, 106, 91, String.valueOf(statTable[unitTable[actionOrder[timer]][0]][4]), 3);
                    drawNumber(g, 106, 107, String.valueOf(statTable[unitTable[actionOrder[timer]][0]][5]), 3);
                    drawNumber(g, 106, 123, String.valueOf(statTable[unitTable[actionOrder[timer]][0]][12]), 3);
                    break;
                }
            // Battle scene with the victory steps: phase 0 a notice, phase 1 the experience and
            // money summary.
            case 50:
                drawBackground();
                for (int idx = 0; idx < unitTable.length; idx++) {
                    drawMediumFrame2(g, equipImages[idx], bodyOffsets[memberTypeIndex[unitTable[idx][0]]], bodyAnchors[memberTypeIndex[unitTable[idx][0]]],
                            frameSelectors[idx][unitTable[idx][3]][unitFrames[idx]], 88 + unitTable[idx][1], 104 + unitTable[idx][2]);
                }
                switch (phase) {
                    case 0:
                        drawFrame(48, 70, 80, 22);
                        g.setColor(0);
                        g.drawString("\u6218\u6597\u80dc\u5229", 88, 73, 17);
                        break screen;
                    case 1:
                        drawFrame(28, 70, 120, 40);
                        g.setColor(0);
                        // Zero or negative experience shows dashes instead of a number.
                        if (expGained > 0) {
                            g.drawString("\u83b7\u5f97\u7ecf\u9a8c    " + expGained, 88, 73, 17);
                        } else {
                            g.drawString("\u83b7\u5f97\u7ecf\u9a8c    ----", 88, 73, 17);
                        }
                        g.drawString("\u83b7\u5f97\u91d1\u94b1    " + income, 88, 91, 17);
                        break screen;
                    default:
                        break screen;
                }
            // Battle scene only, without any overlay.
            case 51:
                drawBackground();
                for (int idx = 0; idx < unitTable.length; idx++) {
                    drawMediumFrame2(g, equipImages[idx], bodyOffsets[memberTypeIndex[unitTable[idx][0]]], bodyAnchors[memberTypeIndex[unitTable[idx][0]]],
                            frameSelectors[idx][unitTable[idx][3]][unitFrames[idx]], 88 + unitTable[idx][1], 104 + unitTable[idx][2]);
                }
                break;
            // Level-up panel over the map view, for the unit at canvasView.levelUpUnits[timer];
            // its layout matches the battle version.
            case 55:
                {
                    canvasView.drawView(g);
                    g.setColor(9939349);
                    g.fillRect(32, 30, 112, 108);
                    drawMediumFrame2(g, frameSheet, frameRegions[2], frameTable[2], 21, 88, 84);
                    g.setColor(0);
                    String[] parts = {classNames[canvasView.levelUpUnits[timer]] + "\u5347\u5230", "\u7ea7"};
                    int textWidth = font.stringWidth(parts[0] + parts[1]);
                    g.drawString(parts[0], 88 - textWidth / 2 - 8, 34, 20);
                    g.drawString(parts[1], 88 - textWidth / 2 - 8 + font.stringWidth(parts[0]) + 16, 34, 20);
                    drawNumber(g, 88 - textWidth / 2 - 8 + font.stringWidth(parts[0]), 37,
                            String.valueOf(statTable[canvasView.levelUpUnits[timer]][8]), 3);
                    g.setColor(3284998);
                    String dashes = "----";
                    for (int idx = 0; idx < 5; idx++) {
                        g.drawString(labels[idx], 42, 54 + 16 * idx, 20);
                        g.drawString(dashes, 84, 54 + 16 * idx, 20);
                    }
                    drawDigits(g, 64, 60, String.valueOf(comboTable[canvasView.levelUpUnits[timer]][0]));
                    drawDigits(g, 64, 76, String.valueOf(comboTable[canvasView.levelUpUnits[timer]][1]));
                    drawDigits(g, 64, 92, String.valueOf(comboTable[canvasView.levelUpUnits[timer]][2]));
                    drawDigits(g, 64, 108, String.valueOf(comboTable[canvasView.levelUpUnits[timer]][3]));
                    drawDigits(g, 64, 124, String.valueOf(comboTable[canvasView.levelUpUnits[timer]][4]));
                    drawNumber(g, 106, 59, String.valueOf(statTable[canvasView.levelUpUnits[timer]][1]), 3);
                    drawNumber(g, 106, 75, String.valueOf(statTable[canvasView.levelUpUnits[timer]][3]), 3);
                    drawNumber(g, 106, 91, String.valueOf(statTable[canvasView.levelUpUnits[timer]][4]), 3);
                    drawNumber(g, 106, 107, String.valueOf(statTable[canvasView.levelUpUnits[timer]][5]), 3);
                    drawNumber(g, 106, 123, String.valueOf(statTable[canvasView.levelUpUnits[timer]][12]), 3);
                    break;
                }
            // Pause screen on black with a notice box.
            case 98:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                drawFrame(0, 70, 176, 22);
                g.setColor(0);
                g.drawString("\u6e38\u620f\u6682\u505c\uff0c\u63090\u952e\u8fd4\u56de", 88, 75, 17);
                break;
            // Save screen: subState 0 asks for confirmation; subState 1 shows the waiting notice
            // and sets timer to 1 during the paint.
            case 100:
                if (subState == 0) {
                    drawFrame(28, 70, 120, 22);
                    g.setColor(0);
                    g.drawString("\u786e\u5b9a\u8981\u5b58\u50a8\u8bb0\u5f55\u5417\uff1f", 88, 73, 17);
                    drawLeftIcon();
                    drawRightIcon();
                    break;
                }
                if (subState == 1) {
                    timer = 1;
                    drawFrame(28, 70, 120, 22);
                    g.setColor(0);
                    g.drawString("\u5b58\u50a8\u8bb0\u5f55\uff0c\u8bf7\u7a0d\u5019", 88, 73, 17);
                }
                break;
            // Tab menu with an optional confirmation box when subState is 3.
            case 110:
                drawTabMenu();
                if (subState == 3) {
                    drawFrame(4, 70, 168, 22);
                    g.setColor(0);
                    g.drawString("\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 88, 73, 17);
                }
                drawLeftIcon();
                drawRightIcon();
                break;
            case 111:
                drawEquipScreen();
                break;
            // Loading screen: backdrop, progress bar and the caption chosen by canvas.labelIndex.
            case 127:
                g.drawImage(canvas.backgroundImage, 0, 0, 20);
                // The bar takes the loading progress as its current value against a maximum of 27,
                // 133 px wide.
                drawBar(19, 191, canvas.loadingProgress, 27, 12452042, 133);
                g.setColor(8124671);
                g.drawString(loadingCaptions[canvas.labelIndex], 88, 170, 17);
                break;
            default:
                break;
        }
        // The hint overlay runs after any screen unless there is no canvasView or its viewState is
        // -77.
        if (null != canvasView && canvasView.viewState != -77) {
            // The pending message advances only while messageFlag is set and the pause screen is not
            // showing, so pausing holds the message where it is.
            if (messageFlag != 0 && screenState != 98) {
                tickMessage();
            }
            drawHint();
        }
    }
}
