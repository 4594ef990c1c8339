/*
 * Turns one key press into a change of game state. screenState is the screen code that picks the
 * branch, and subState is the step inside a multi-step dialog, such as choose, quantity, confirm
 * and done in the shop. Every branch edits shared fields directly: list cursors
 * (count/scrollOffset and selected/scrollTop windows), gold, statTable and equipSlots for the
 * party, and per-unit battle arrays such as actionRecords and damageTable. Item lists are Vectors
 * of int[] whose [0] is an id and [1] an owned count. In battle, commandUnit walks the units
 * below unitCount and collects one action from each; passing the last one resets unitFrames entries and
 * calls updateWave.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// main game logic
public final class GameEngine extends ImageTools {
    public byte mode = 0;
    /**
     * Item ids offered by each shop tab, indexed by activeTab. The shop cursor count indexes into
     * the row, so the row's length bounds count and its wrap. Rows 4 to 6 are empty.
     */
    public byte[][] itemIndexTable = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {0, 1, 2, 3, 4, 5, 6, 7, 8},
            {9, 10, 11, 12, 13, 14, 15, 16, 8}, {12, 13, 15, 16}, new byte[0], new byte[0], new byte[0]};
    /**
     * Maps activeTab to the row of valueTable and entryLabels used for prices and descriptions.
     * With {0,1,1,0,2,2}, tabs 1 and 2 share row 1, and tabs 4 and 5 share row 2.
     */
    public byte[] categoryGroup = {0, 1, 1, 0, 2, 2};
    /**
     * Maps activeTab to the itemLists index that a purchase is credited to through addToEntry.
     * Tabs 0 and 3 credit list 0, tabs 1 and 2 credit list 6, and tabs 4 and 5 credit list 1.
     */
    public byte[] categoryListGroup = {0, 6, 6, 0, 1, 1};
    /**
     * Maps the sell screen's category 0, 1 and 2 to itemLists 0, 6 and 1. When the sale price is
     * computed, valueTable is indexed by the category itself, not by this mapping.
     */
    public byte[] cursorPath = {0, 6, 1};
    public byte category = 0;
    public byte[] extraBytes;
    /**
     * Four party members by four slots, each holding an item id or -1 for empty. Slot 3 takes ids
     * 56 to 60, which get extra handling of accessoryIndex, equipIconIds and attackMultipliers when equipped or
     * removed.
     */
    public short[][] equipSlots = {{-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}};
    public byte[][][] recipes;
    public byte[][][] recipeLists;
    public byte panelTab = 0;
    /**
     * Number of units chosen in the shop and sell quantity steps. It starts at 1, and the up/down
     * keys keep it between 1 and the affordable or owned limit.
     */
    public int quantity = 1;
    public boolean blinking = false;
    public byte mode2 = 0;
    public GameScreen canvas;
    public GameView canvasView;
    /**
     * Screen code that handleKey switches on. A branch moves to another screen by assigning it.
     */
    public byte screenState = 1;
    public byte subState = 0;
    public byte cursor;
    public byte phase;
    public byte count;
    public byte scrollOffset;
    public short timer;
    public int gold = 0;
    public int income = 0;
    public short[][] unitTable;
    public Image[] equipImages = null;
    public String[] menuItems;
    public byte menuIndex;
    /**
     * Also serves as the two-entry cursor of state 41 (0 or 1). Other screens set it back to -1.
     */
    public byte lastKey = -1;
    private RecordStore recordStore;
    public Image[] backgroundImages;
    public Image[] extraImages;
    public byte armed = 0;
    public byte downArrowFrame = 0;
    /**
     * Seven inventory lists of int[] {id, count}. In this code list 2 feeds the equip picker, list
     * 4 holds the spell list filled by fillSpellList, list 5 is the second tab of state -79, list 6
     * holds crafting materials, and list 1 receives equipment returned on swaps.
     */
    public Vector[] itemLists = {new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(),
            new Vector<>(), new Vector<>()};
    /**
     * Window height for the selected/scrollTop cursor. scrollTop is the first visible row, and
     * selected is kept between scrollTop and scrollTop + visibleRows - 1.
     */
    public byte visibleRows = 4;
    public byte listTab = 0;
    public byte done = 0;
    public byte actorB = 0;
    public byte animPhase2 = 0;
    public int chosenSpell = 0;
    public byte itemMode = 0;
    public byte spellListMode = 0;
    /**
     * Indexed by spell id in state -80 when spellListMode is 0. Only ids whose entry is 1 reach the cost
     * check; the others go to subState 3.
     */
    public byte[] flags = {0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public byte confirmFlag2 = 0;
    public byte emptyTextOffset = 0;
    public byte armor = 0;
    /**
     * One row per unit. [0] is 1 while an item chosen in battle is held, and [1] is that item's
     * id. The item leaves list 0 when chosen; state 51 and phase 4 of state -22 put it back and
     * clear [0].
     */
    public byte[][] cellStates = {{0, 0}, {0, 0}, {0, 0}};
    /**
     * Price multiplier in tenths: the unit price is value * boardWidth / 10. At 10 items cost
     * their table value. Battle command row 8 sets 15, so a value of 40 costs 40 * 15 / 10 = 60.
     */
    public byte boardWidth = 10;
    public byte boardHeight = 0;
    public Image titleImage;
    public byte defaultSlot = 0;
    public byte savedCursor = 0;
    public Font font;
    public int[][] damageTable;
    /**
     * Indexed by focus and copied into actionRecords[unit][6]. The damage formulas divide it by
     * 10, so the three entries scale damage to 100, 70 or 150 percent.
     */
    public byte[] powerScale = {10, 7, 15};
    public int labelWidth = 0;
    /**
     * Rows visible in the count/scrollOffset lists. scrollOffset keeps count between scrollOffset
     * and scrollOffset + maxVisibleRows - 1.
     */
    public byte maxVisibleRows = 8;
    public int keyCode;
    public byte messageFlag;
    public byte messageTimer;
    public byte hits;
    public byte hintTimer;
    public String[] itemNameList;
    public String[][] choiceTexts;
    public byte listMode;
    public byte listPage;
    public byte questStep;
    public byte rowMode;
    public byte activeTab;
    public byte turnFlag;
    public short[][] equipIconIds;
    public byte[] slotBytes;
    public int[][] statTable;
    public int[][] unitStats;
    public byte unitCount;
    public byte[] learnerIds;
    public byte waveIndex;
    public byte turnIndex;
    public byte commandUnit;
    public byte frameIndex;
    public byte activeSlot;
    public byte[] actionOrder;
    public byte[] reserveIds;
    /**
     * Each unit's battle choice, as used here: [0] action kind (0 and 1 reach target selection in
     * state -72, 2 is an item, 3 is row 10), [1] target slot, [2] spell targeting mode, [4] spell
     * id, [5] item id, [6] power scale in tenths, and [7] a further tenths multiplier in the
     * damage formulas.
     */
    public byte[][] actionRecords;
    public byte[] statusFlags;
    public byte[] attacked;
    /**
     * Bonus amounts applied to unitStats[i][5] and unitStats[i][4] respectively. Phase 4 of state
     * -22 subtracts them back and zeroes them along with their timers.
     */
    public int[] defenceBonus;
    public int[] attackBonus;
    public byte[] defenceTimer;
    public byte[] attackTimer;
    public byte[] unitFrames;
    public byte blinkTimer;
    public byte cursorTimer;
    public byte dialogStep;
    public byte effectStep;
    /**
     * Each member's 1-based step into spellUpgrades. State -23 applies step classIndex - 1 and then
     * advances it.
     */
    public byte[] classIndex;
    public boolean battleEnded;
    public short[][] spellLevels;
    public short[][] spellCosts;
    public short[][] spellPower;
    public String[][] descriptions;
    public byte[] spellTargetTypes;
    public byte focus;
    public boolean battleOver;
    public byte gainStep;
    public byte hintStep;
    public int scrollTop;
    public int selected;
    public short[][] equipStats;
    public int[][] valueTable;
    public String[] menuTexts;
    public String[] itemNames2;
    public String[][] entryLabels;
    public byte entryCount;
    public byte[] listEntries;
    public int selectedItem;
    public byte dropCount;
    public byte[][] dropItems;
    public byte[] requiredLevels;
    public byte[] attackMultipliers;
    public byte expBoost;
    public String[] slotNames;
    public byte accessoryIndex;
    public byte menuTab;
    public byte[] equipLevel;
    /**
     * Holds the id of the item just crafted in state -82, from subState 2 until the equip choice
     * in subState 4. savedCount keeps the recipe cursor so it can be restored afterwards.
     */
    public short chosenEquip;
    public byte savedCount;

    // Dispatches a key press according to the current screen state.
    public final void handleKey(int keyCode) {
        // Stored before anything else, so the argument-free handlers reached below (handleKey(),
        // updateBattle(), updateMove() and others) run after the field already holds this press.
        this.keyCode = keyCode;
        // State 98 responds only to key 48, the MIDP code for the 0 key. The menu, state code and
        // canvas sub-state saved on the canvas are put back, and if sound is active the last sound
        // is replayed. The early return skips the dispatch switch.
        if (screenState == 98 && keyCode == 48) {
            menuItems = canvas.savedMenu;
            screenState = canvas.savedState;
            canvas.state = canvas.savedSubState;
            if (canvas.soundActive) {
                canvas.setSound(canvas.soundPlayer.lastSound, false);
            }
            clearGlobalFlag();
            return;
        }
        // In state -10 a positive messageFlag swallows the press: messageFlag, hits, menuTab and messageTimer are
        // zeroed and the method returns. The -10 case below therefore passes keys to
        // canvasView.handleKey only once messageFlag is 0.
        if (screenState == -10 && messageFlag > 0) {
            messageFlag = 0;
            hits = 0;
            menuTab = 0;
            messageTimer = 0;
            clearGlobalFlag();
            return;
        }
        // The label lets nested switches leave the whole dispatch with break dispatch. A plain
        // break inside an inner switch ends only that inner switch, and execution continues with
        // the later key tests of the same case. Those tests compare other key codes, so nothing
        // else fires. Throughout, -1 and -2 move a cursor back and forward, -3 and -4 move it
        // sideways, and -7 backs out.
        dispatch: switch (screenState) {
            // Paid restore. subState 0 charges 500 gold, 1 is the success notice and 2 the
            // not-enough-gold notice. On either notice, any action key or -7 returns to the menu
            // through resetMenu.
            case -126:
                if (isActionKey()) {
                    switch (subState) {
                        case 0:
                            // The slot-3 stat bonuses are added to the maxima [1] and [3], the
                            // current values [0] and [2] are set to those raised maxima, and the
                            // bonuses are taken off again. Example: a max of 100 with a slot-3
                            // bonus of 20 ends with current 120 and max 100. Members with an empty
                            // slot 3 simply get current equal to max.
                            if (gold >= 500) {
                                for (int i = 0; i < 4; i++) {
                                    if (equipSlots[i][3] != -1) {
                                        statTable[i][1] += equipStats[equipSlots[i][3]][2];
                                        statTable[i][3] += equipStats[equipSlots[i][3]][3];
                                    }
                                }
                                for (int i = 0; i < 4; i++) {
                                    statTable[i][0] = statTable[i][1];
                                    statTable[i][2] = statTable[i][3];
                                }
                                // menuItems and lastKey are cleared and subState set before the
                                // redraw draws the notice. Gold is deducted only after the redraw,
                                // and only on this path.
                                menuItems = null;
                                lastKey = -1;
                                subState = 1;
                                for (int i = 0; i < 4; i++) {
                                    if (equipSlots[i][3] != -1) {
                                        statTable[i][1] -= equipStats[equipSlots[i][3]][2];
                                        statTable[i][3] -= equipStats[equipSlots[i][3]][3];
                                    }
                                }
                                canvasView.redraw(graphics);
                                gold -= 500;
                                break dispatch;
                            }
                            menuItems = null;
                            lastKey = -1;
                            subState = 2;
                            break dispatch;
                        case 1:
                            resetMenu();
                            cursor = 0;
                            timer = 0;
                            subState = 0;
                            break dispatch;
                        case 2:
                            resetMenu();
                            cursor = 0;
                            timer = 0;
                            subState = 0;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                // -7 leaves from any subState with the same reset the notices use. The action-key
                // path ends in break dispatch, so this test only sees other keys.
                if (keyCode == -7) {
                    resetMenu();
                    cursor = 0;
                    timer = 0;
                    subState = 0;
                }
                break;
            // Shop purchase. subState 0 is the item list, 1 the quantity chooser, 3 the
            // confirmation, 4 the done notice and 2 the cannot-afford notice. The unit price is
            // recomputed each time from valueTable, the tab's row and boardWidth, and is never
            // stored.
            case -121:
                if (isActionKey()) {
                    clearGlobalFlag();
                    switch (subState) {
                        case 0:
                            // Checks whether a single unit is affordable. A value of 50 at
                            // boardWidth 15 costs 50 * 15 / 10 = 75, so 75 gold or more opens the
                            // quantity step with quantity reset to 1.
                            if (gold >= valueTable[categoryGroup[activeTab]][itemIndexTable[activeTab][count]] * boardWidth / 10) {
                                quantity = 1;
                                subState = 1;
                                break dispatch;
                            }
                            canvasView.redraw(graphics);
                            subState = 2;
                            break dispatch;
                        case 1:
                            subState = 3;
                            break dispatch;
                        case 2:
                            subState = 0;
                            break dispatch;
                        case 3:
                            subState = 4;
                            // The purchase happens on the confirm press. The item goes to the list
                            // chosen by categoryListGroup, and gold drops by unit price times
                            // quantity. The division by 10 happens before the multiply, so value
                            // 33 at boardWidth 15 gives 49 per unit and 98 for two, matching the
                            // affordability and quantity limits.
                            addToEntry(categoryListGroup[activeTab], itemIndexTable[activeTab][count], quantity);
                            gold -= valueTable[categoryGroup[activeTab]][itemIndexTable[activeTab][count]] * boardWidth / 10 * quantity;
                            break dispatch;
                        case 4:
                            subState = 0;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (keyCode == -7) {
                    clearGlobalFlag();
                    switch (subState) {
                        case 0:
                            // boardHeight is 1 only when battle command row 8 opened the shop. In
                            // that case -7 hands back through advanceUnit with cursor on row 8
                            // and clears the marker; otherwise the shop is left through
                            // enterStage. On the cannot-afford notice -7 does nothing, and on the
                            // other notices it returns to the list.
                            if (boardHeight == 0) {
                                enterStage();
                                count = 0;
                                canvasView.redraw(graphics);
                                System.gc();
                                break dispatch;
                            }
                            advanceUnit();
                            cursor = 8;
                            boardHeight = 0;
                            break dispatch;
                        case 2:
                            break dispatch;
                        default:
                            subState = 0;
                            break dispatch;
                    }
                }
                if (keyCode == -1) {
                    switch (subState) {
                        case 0:
                            clearGlobalFlag();
                            // Up with wrap. From the first row the cursor jumps to the last and
                            // scrollOffset to length - maxVisibleRows; for example, 9 items with 4
                            // rows gives count 8 and offset 5. Moving above the window pulls the
                            // offset up one, and the description box is refreshed for the new
                            // item.
                            if (count > 0) {
                                count--;
                            } else {
                                count = (byte) (itemIndexTable[activeTab].length - 1);
                                scrollOffset = (byte) (itemIndexTable[activeTab].length - maxVisibleRows);
                            }
                            if (count < scrollOffset) {
                                scrollOffset--;
                            }
                            initScrollText(entryLabels[categoryGroup[activeTab]][itemIndexTable[activeTab][count]], 6, 138, 164, 80);
                            armed = 1;
                            break dispatch;
                        case 1:
                            if (quantity != 1) {
                                quantity--;
                            }
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (keyCode == -2) {
                    switch (subState) {
                        case 0:
                            clearGlobalFlag();
                            // Down wraps back to row 0 with offset 0. When count - scrollOffset
                            // reaches maxVisibleRows, the window slides down one row.
                            if (count < itemIndexTable[activeTab].length - 1) {
                                count++;
                            } else {
                                count = 0;
                                scrollOffset = 0;
                            }
                            if (count - scrollOffset >= maxVisibleRows) {
                                scrollOffset++;
                            }
                            initScrollText(entryLabels[categoryGroup[activeTab]][itemIndexTable[activeTab][count]], 6, 138, 164, 80);
                            downArrowFrame = 1;
                            break;
                        case 1:
                            // The quantity ceiling is gold divided by the unit price: 250 gold at
                            // 60 per unit allows 4. Reaching it stops further increments, with no
                            // wrap.
                            if (quantity != gold / (valueTable[categoryGroup[activeTab]][itemIndexTable[activeTab][count]] * boardWidth / 10)) {
                                quantity++;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Selling. category 0..2 picks the inventory list through cursorPath, and selected
            // is the row in it. subState 0 is the list, 1 the quantity, 2 and 3 confirmation
            // steps, and 4 the notice for ids above 55. -3/-4 change category only in subState 0.
            case -119:
                if (isActionKey()) {
                    switch (subState) {
                        case 0:
                            if (itemLists[cursorPath[category]].size() != 0) {
                                selectedItem = ((int[]) itemLists[cursorPath[category]].elementAt(selected))[0];
                                // Ids above 55 skip the quantity step and show subState 4, which
                                // the next action key closes. This range covers the slot-3 ids 56
                                // to 60.
                                if (selectedItem > 55) {
                                    subState = 4;
                                    quantity = 1;
                                    break;
                                }
                                subState = 1;
                                quantity = 1;
                            }
                            break;
                        case 1:
                            subState = 2;
                            break;
                        case 2:
                            subState = 3;
                            break;
                        case 3:
                            // The sale happens here. The entry is re-read from the current row and
                            // quantity units are removed. Gold rises by a quarter of the table
                            // value per unit, rounded down before multiplying, so value 30 sold
                            // three times gives 30 / 4 * 3 = 21.
                            selectedItem = ((int[]) itemLists[cursorPath[category]].elementAt(selected))[0];
                            subtractEntry(cursorPath[category], selectedItem, quantity);
                            gold += valueTable[category][selectedItem] / 4 * quantity;
                            subState = 0;
                            // After removal the list may be shorter or empty. The row is clamped
                            // to the new last index, an empty list's -1 is raised to 0, and the
                            // window start follows the cursor up if needed.
                            if (selected > itemLists[cursorPath[category]].size() - 1) {
                                selected = itemLists[cursorPath[category]].size() - 1;
                            }
                            if (selected < 0) {
                                selected = 0;
                            } else if (selected < scrollTop) {
                                scrollTop = selected;
                            }
                            if (itemLists[cursorPath[category]].size() > 0) {
                                // The description box is refreshed only for categories 0 and 1.
                                // Category 2 keeps whatever text was shown before.
                                if (category == 0) {
                                    initScrollText(entryLabels[0][((int[]) itemLists[cursorPath[category]].elementAt(selected))[0]], 8, 5, 160, 80);
                                } else if (category == 1) {
                                    initScrollText(entryLabels[1][((int[]) itemLists[cursorPath[category]].elementAt(selected))[0]], 8, 5, 160, 80);
                                }
                            }
                            canvasView.redraw(graphics);
                            System.gc();
                            break;
                        case 4:
                        case 5:
                            subState = 0;
                            break;
                        default:
                            break;
                    }
                }
                if (keyCode == -1) {
                    switch (subState) {
                        case 0:
                            clearGlobalFlag();
                            if (selected != 0) {
                                selected--;
                            } else if (itemLists[cursorPath[category]].size() > 0) {
                                selected = (byte) (itemLists[cursorPath[category]].size() - 1);
                                scrollTop = (byte) (itemLists[cursorPath[category]].size() < visibleRows ? 0
                                        : itemLists[cursorPath[category]].size() - visibleRows);
                            }
                            if (selected < scrollTop) {
                                scrollTop = selected;
                            }
                            if (itemLists[cursorPath[category]].size() > 0) {
                                if (category == 0) {
                                    initScrollText(entryLabels[0][((int[]) itemLists[cursorPath[category]].elementAt(selected))[0]], 8, 5, 160, 80);
                                } else if (category == 1) {
                                    initScrollText(entryLabels[1][((int[]) itemLists[cursorPath[category]].elementAt(selected))[0]], 8, 5, 160, 80);
                                }
                            }
                            armed = 1;
                            break dispatch;
                        case 1:
                            if (quantity != 1) {
                                quantity--;
                            }
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (keyCode == -2) {
                    switch (subState) {
                        case 0:
                            clearGlobalFlag();
                            // Down wraps from the last row to 0. Otherwise a cursor that leaves
                            // the window drags its start: row 4 with 4 visible rows starting at 0
                            // moves scrollTop to 4 - 4 + 1 = 1.
                            if (selected != itemLists[cursorPath[category]].size() - 1) {
                                selected++;
                            } else {
                                selected = 0;
                                scrollTop = 0;
                            }
                            if (selected >= visibleRows + scrollTop) {
                                scrollTop = selected - visibleRows + 1;
                            }
                            if (itemLists[cursorPath[category]].size() > 0) {
                                if (category == 0) {
                                    initScrollText(entryLabels[0][((int[]) itemLists[cursorPath[category]].elementAt(selected))[0]], 8, 5, 160, 80);
                                } else if (category == 1) {
                                    initScrollText(entryLabels[1][((int[]) itemLists[cursorPath[category]].elementAt(selected))[0]], 8, 5, 160, 80);
                                }
                            }
                            downArrowFrame = 1;
                            break dispatch;
                        case 1:
                            // The quantity ceiling is the owned count in the current entry's [1].
                            if (quantity != ((int[]) itemLists[cursorPath[category]].elementAt(selected))[1]) {
                                quantity++;
                            }
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                // Changing category resets the row cursor before the first entry is read, so the
                // description refers to row 0 of the newly chosen list.
                if (keyCode == -3) {
                    clearGlobalFlag();
                    selected = 0;
                    if (subState == 0) {
                        if (category != 0) {
                            category--;
                        } else {
                            category = 2;
                        }
                        if (itemLists[cursorPath[category]].size() > 0) {
                            if (category == 0) {
                                initScrollText(entryLabels[0][((int[]) itemLists[cursorPath[category]].elementAt(selected))[0]], 8, 5, 160, 80);
                            } else if (category == 1) {
                                initScrollText(entryLabels[1][((int[]) itemLists[cursorPath[category]].elementAt(selected))[0]], 8, 5, 160, 80);
                            }
                        }
                        scrollTop = 0;
                        selected = 0;
                    }
                    break;
                }
                if (keyCode == -4) {
                    clearGlobalFlag();
                    selected = 0;
                    if (subState == 0) {
                        if (category != 2) {
                            category++;
                        } else {
                            category = 0;
                        }
                        if (itemLists[cursorPath[category]].size() > 0) {
                            if (category == 0) {
                                initScrollText(entryLabels[0][((int[]) itemLists[cursorPath[category]].elementAt(selected))[0]], 8, 5, 160, 80);
                            } else if (category == 1) {
                                initScrollText(entryLabels[1][((int[]) itemLists[cursorPath[category]].elementAt(selected))[0]], 8, 5, 160, 80);
                            }
                        }
                        scrollTop = 0;
                        selected = 0;
                    }
                    break;
                }
                // Leaving the sell list restores activeTab from animPhase2 and exits through
                // enterStage with count 1. In any other subState, -7 only steps back to the list.
                if (keyCode == -7) {
                    clearGlobalFlag();
                    switch (subState) {
                        case 0:
                            activeTab = animPhase2;
                            enterStage();
                            count = 1;
                            canvasView.redraw(graphics);
                            System.gc();
                            break;
                        default:
                            subState = 0;
                            break;
                    }
                }
                break;
            case -113:
                handleKey2(keyCode);
                break;
            // Equipment slot chooser for party member actionOrder[cursor]. count is the slot,
            // 0 to 3, and moves without wrapping. The action key calls resetCursor and passes the
            // member and slot to refreshList; -7 returns to the party menu (state 111) with count
            // reset.
            case -88:
                if (keyCode == -1) {
                    clearGlobalFlag();
                    if (count != 0) {
                        count--;
                    }
                    break;
                }
                if (keyCode == -2) {
                    clearGlobalFlag();
                    if (count != 3) {
                        count++;
                    }
                    // Landing on slot 3 sets accessoryIndex to the position of the equipped id among
                    // 56..60, so 56 gives 0 and 60 gives 4, and restarts timer. Any other slot
                    // content leaves accessoryIndex unchanged.
                    if (count == 3) {
                        if (equipSlots[actionOrder[cursor]][3] == 56) {
                            accessoryIndex = 0;
                        } else if (equipSlots[actionOrder[cursor]][3] == 57) {
                            accessoryIndex = 1;
                        } else if (equipSlots[actionOrder[cursor]][3] == 58) {
                            accessoryIndex = 2;
                        } else if (equipSlots[actionOrder[cursor]][3] == 59) {
                            accessoryIndex = 3;
                        } else if (equipSlots[actionOrder[cursor]][3] == 60) {
                            accessoryIndex = 4;
                        }
                        timer = 0;
                    }
                    break;
                }
                if (keyCode == -7) {
                    clearGlobalFlag();
                    screenState = 111;
                    count = 0;
                    canvas.menuOffset = 0;
                    break;
                }
                if (isActionKey()) {
                    resetCursor();
                    refreshList(actionOrder[cursor], count);
                }
                break;
            // Crafting. panelTab (0 or 1, from activeTab 4 or 5 in state -19) and the column
            // cursor (0..3, wrapping on -3/-4) select a recipe list in recipeLists, and count
            // is the row. recipes[recipe][0] lists material ids and recipes[recipe][1] the
            // required amounts, matched by index.
            case -82:
                if (keyCode == -3) {
                    switch (subState) {
                        case 0:
                            clearGlobalFlag();
                            if (cursor != 0) {
                                cursor--;
                            } else {
                                cursor = 3;
                            }
                            count = 0;
                            scrollOffset = 0;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (keyCode == -4) {
                    switch (subState) {
                        case 0:
                            clearGlobalFlag();
                            if (cursor != 3) {
                                cursor++;
                            } else {
                                cursor = 0;
                            }
                            count = 0;
                            scrollOffset = 0;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (keyCode == -1) {
                    clearGlobalFlag();
                    switch (subState) {
                        case 0:
                            if (count != 0) {
                                count--;
                            } else {
                                // Same wrap and window rule as the shop list. In subState 4, count
                                // instead cycles over actionOrder to pick who equips the new item.
                                count = (byte) (recipeLists[panelTab][cursor].length - 1);
                                scrollOffset = (byte) (recipeLists[panelTab][cursor].length - maxVisibleRows);
                            }
                            if (count < scrollOffset) {
                                scrollOffset--;
                            }
                            armed = 1;
                            break dispatch;
                        case 4:
                            if (count != 0) {
                                count--;
                                break dispatch;
                            }
                            count = (byte) (actionOrder.length - 1);
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (keyCode == -2) {
                    clearGlobalFlag();
                    switch (subState) {
                        case 0:
                            if (count != recipeLists[panelTab][cursor].length - 1) {
                                count++;
                            } else {
                                count = 0;
                                scrollOffset = 0;
                            }
                            if (count - scrollOffset >= maxVisibleRows) {
                                scrollOffset++;
                            }
                            downArrowFrame = 1;
                            break dispatch;
                        case 4:
                            if (count != actionOrder.length - 1) {
                                count++;
                                break dispatch;
                            }
                            count = 0;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (isActionKey()) {
                    clearGlobalFlag();
                    switch (subState) {
                        case 0:
                            // every required material must be owned in sufficient quantity
                            for (int i = 0; i < recipes[recipeLists[panelTab][cursor][count]][0].length; i++) {
                                int entryIndex;
                                if ((entryIndex = findEntryIndex(6, recipes[recipeLists[panelTab][cursor][count]][0][i])) == -1) {
                                    subState = 1;
                                    break;
                                }
                                byte owned;
                                if ((owned = (byte) ((int[]) itemLists[6].elementAt(entryIndex))[1])
                                        < recipes[recipeLists[panelTab][cursor][count]][1][i]) {
                                    subState = 1;
                                    break;
                                }
                                subState = 2;
                            }
                            break dispatch;
                        case 1:
                            subState = 0;
                            break dispatch;
                        case 2:
                            // Crafting commits here. The recipe's output id goes to chosenEquip and the
                            // row to savedCount, one unit is credited to list 1, and each material
                            // amount is removed from list 6 at its matching index.
                            chosenEquip = (short) recipeLists[panelTab][cursor][count];
                            savedCount = count;
                            addToEntry(1, recipeLists[panelTab][cursor][count], 1);
                            for (int i = 0; i < recipes[recipeLists[panelTab][cursor][count]][0].length; i++) {
                                subtractEntry(6, recipes[recipeLists[panelTab][cursor][count]][0][i],
                                        recipes[recipeLists[panelTab][cursor][count]][1][i]);
                            }
                            subState = 3;
                            break dispatch;
                        case 3:
                            // applyEquipBonus mode 0 is called for all four members on entering
                            // the member picker (subState 4). Every way out of subState 4, either
                            // the equip below or -7, calls mode 1 for all four, so the calls stay
                            // paired.
                            subState = 4;
                            for (int i = 0; i < 4; i++) {
                                applyEquipBonus(statTable, i, 0);
                            }
                            count = 0;
                            canvasView.redraw(graphics);
                            break dispatch;
                        case 4:
                            clearGlobalFlag();
                            // A member may equip the item when their index equals
                            // equipLevel[item], when members 0 or 1 take classes 4 or 6, or when
                            // members 2 or 3 take classes 5 or 7. Example: member 2 with
                            // equipLevel 7 passes the third clause, while member 0 with equipLevel
                            // 5 fails all three and gets subState 5.
                            if (actionOrder[count] != equipLevel[chosenEquip]
                                    && (actionOrder[count] != 0 && actionOrder[count] != 1 || equipLevel[chosenEquip] != 4 && equipLevel[chosenEquip] != 6)
                                    && (actionOrder[count] != 2 && actionOrder[count] != 3 || equipLevel[chosenEquip] != 5 && equipLevel[chosenEquip] != 7)) {
                                subState = 5;
                                break dispatch;
                            }
                            // The member's statTable[..][8] must reach requiredLevels[item], else
                            // subState 6. The slot follows equipLevel: 0 to 3 go to slot 0, 4 and
                            // 5 to slot 1, 6 and 7 to slot 2, and any other value keeps slot 0.
                            if (statTable[actionOrder[count]][8] >= requiredLevels[chosenEquip]) {
                                int slot = 0;
                                if (equipLevel[chosenEquip] != 0 && equipLevel[chosenEquip] != 1 && equipLevel[chosenEquip] != 2 && equipLevel[chosenEquip] != 3) {
                                    if (equipLevel[chosenEquip] != 4 && equipLevel[chosenEquip] != 5) {
                                        if (equipLevel[chosenEquip] == 6 || equipLevel[chosenEquip] == 7) {
                                            slot = 2;
                                        }
                                    } else {
                                        slot = 1;
                                    }
                                } else {
                                    slot = 0;
                                }
                                // The swap is bracketed by applyEquipBonus modes 1 and 0 for that
                                // member, as in state -26. The new item leaves list 1 and takes
                                // the slot, and any previous item returns to list 1.
                                applyEquipBonus(statTable, actionOrder[count], 1);
                                short previousItem = equipSlots[actionOrder[count]][slot];
                                subtractEntry(1, chosenEquip, 1);
                                equipSlots[actionOrder[count]][slot] = chosenEquip;
                                if (previousItem != -1) {
                                    addToEntry(1, previousItem, 1);
                                }
                                applyEquipBonus(statTable, actionOrder[count], 0);
                                subState = 0;
                                for (int i = 0; i < 4; i++) {
                                    applyEquipBonus(statTable, i, 1);
                                }
                                count = savedCount;
                                canvasView.redraw(graphics);
                                System.gc();
                                break dispatch;
                            }
                            subState = 6;
                            break dispatch;
                        case 5:
                        case 6:
                            subState = 4;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                // -7 leaves crafting from the list and is ignored on the missing-material notice.
                // In the member picker it cancels with the paired mode-1 calls and restores the
                // recipe row, and on the 5/6 notices it returns to the picker.
                if (keyCode == -7) {
                    clearGlobalFlag();
                    switch (subState) {
                        case 0:
                            enterStage();
                            count = 0;
                            cursor = 0;
                            canvasView.redraw(graphics);
                            System.gc();
                            break;
                        case 1:
                            break;
                        case 4:
                            for (int i = 0; i < 4; i++) {
                                applyEquipBonus(statTable, i, 1);
                            }
                            count = savedCount;
                            subState = 0;
                            canvasView.redraw(graphics);
                            System.gc();
                            break;
                        case 5:
                        case 6:
                            subState = 4;
                            break;
                        default:
                            subState = 0;
                            break;
                    }
                }
                break;
            // Spell list, filled by fillSpellList into itemLists[4]. spellListMode 0 is the mode entered
            // from the party menu (state 111), and 1 the mode entered from states -70, -72 and
            // -75. Cost and power come from column level - 1 of spellCosts and spellPower, where
            // level is spellLevels[actor][spell], so level 2 reads column 1.
            case -80:
                if (isActionKey()) {
                    clearGlobalFlag();
                    switch (subState) {
                        case 0:
                            if (itemLists[4].size() > 0) {
                                switch (spellListMode) {
                                    case 0:
                                        if (flags[((int[]) itemLists[4].elementAt(selected))[0]] == 1) {
                                            // With spellListMode 0 the caster's statTable[actorB][2]
                                            // must cover the cost, else subState 2. A usable spell
                                            // moves to subState 1, with count 0 choosing the
                                            // target member and defaultSlot remembering the member
                                            // column.
                                            if (spellCosts[((int[]) itemLists[4].elementAt(selected))[0]][spellLevels[actorB][((int[]) itemLists[4]
                                                    .elementAt(selected))[0]] - 1] > statTable[actorB][2]) {
                                                subState = 2;
                                                defaultSlot = cursor;
                                                break;
                                            }
                                            subState = 1;
                                            chosenSpell = (byte) ((int[]) itemLists[4].elementAt(selected))[0];
                                            count = 0;
                                            defaultSlot = cursor;
                                            break;
                                        }
                                        subState = 3;
                                        defaultSlot = cursor;
                                        break;
                                    case 1:
                                        // With spellListMode 1 the cost is checked against
                                        // unitStats[commandUnit][2], while spellLevels is still
                                        // read with actorB, which state -70 set from this unit's
                                        // id. spellTargetTypes[spell] then picks the target rule: 0 a
                                        // single slot, 1 all slots from unitCount up, 2 one of the
                                        // first unitCount units, 3 all of those.
                                        if (spellCosts[((int[]) itemLists[4].elementAt(selected))[0]][spellLevels[actorB][((int[]) itemLists[4]
                                                .elementAt(selected))[0]] - 1] > unitStats[commandUnit][2]) {
                                            subState = 2;
                                            defaultSlot = cursor;
                                            break;
                                        }
                                        defaultSlot = cursor;
                                        chosenSpell = (byte) ((int[]) itemLists[4].elementAt(selected))[0];
                                        switch (spellTargetTypes[chosenSpell]) {
                                            case 0:
                                                // Rule 0 hands off to state -72 with the cursor on
                                                // the first slot from unitCount whose stat 0 is
                                                // above zero.
                                                screenState = -72;
                                                actionRecords[commandUnit][2] = 0;
                                                actionRecords[commandUnit][4] = (byte) chosenSpell;
                                                activeSlot = unitCount;
                                                while (unitStats[activeSlot][0] <= 0) {
                                                    activeSlot++;
                                                }
                                                computeResult(actionRecords[commandUnit][0], chosenSpell, commandUnit, activeSlot);
                                                break dispatch;
                                            case 1:
                                                {
                                                    activeSlot = unitCount;
                                                    while (unitStats[activeSlot][0] <= 0) {
                                                        activeSlot++;
                                                    }
                                                    actionRecords[commandUnit][2] = 1;
                                                    actionRecords[commandUnit][4] = (byte) chosenSpell;
                                                    actionRecords[commandUnit][1] = activeSlot;
                                                    rollRarity(commandUnit);
                                                    // Rule 1 fills damageTable for every slot from
                                                    // unitCount to the end with (bonus + own stat 4 -
                                                    // target stat 5) * scale / 10 * rec[7] / 10.
                                                    // Example: bonus 20, own stat 4 of 40, target stat 5
                                                    // of 30, scale 15 and rec[7] of 10 give 30 * 15 / 10
                                                    // = 45, then 45 * 10 / 10 = 45.
                                                    for (int i = unitCount; i < unitTable.length; i++) {
                                                        computeResult(actionRecords[commandUnit][0], chosenSpell, commandUnit, i);
                                                        actionRecords[commandUnit][6] = powerScale[focus];
                                                        damageTable[commandUnit][i] = (spellPower[actionRecords[commandUnit][4]][spellLevels[unitTable[commandUnit][0]][actionRecords[commandUnit][4]] - 1]
                                                                + unitStats[commandUnit][4] - unitStats[i][5]) * actionRecords[commandUnit][6] / 10 * actionRecords[commandUnit][7]
                                                                / 10;
                                                    }
                                                    // Advances to the next unit that can act, skipping
                                                    // units with stat 0 at or below zero or with
                                                    // statusFlags 2. Past the last one, unitFrames is cleared
                                                    // for every unit whose unitTable[i][3] is not 4,
                                                    // turnIndex becomes -1 and updateWave takes over.
                                                    // Otherwise activeSlot is reset to the first living
                                                    // slot from unitCount and advanceUnit moves on.
                                                    commandUnit++;
                                                    while (commandUnit <= unitCount - 1 && (unitStats[commandUnit][0] <= 0 || statusFlags[commandUnit] == 2)) {
                                                        commandUnit++;
                                                    }
                                                    if (commandUnit > unitCount - 1) {
                                                        for (int i = 0; i < unitTable.length; i++) {
                                                            if (unitTable[i][3] != 4) {
                                                                unitFrames[i] = 0;
                                                            }
                                                        }
                                                        turnIndex = -1;
                                                        updateWave();
                                                        break dispatch;
                                                    }
                                                    activeSlot = unitCount;
                                                    while (unitStats[activeSlot][0] <= 0) {
                                                        activeSlot++;
                                                    }
                                                    advanceUnit();
                                                    break dispatch;
                                                }
                                            case 2:
                                                // Rule 2 hands off to state -75 with frameIndex on
                                                // the first unit whose stat 0 is above zero. armor 0
                                                // marks a spell rather than an item there.
                                                screenState = -75;
                                                frameIndex = 0;
                                                while (unitStats[frameIndex][0] <= 0) {
                                                    frameIndex++;
                                                }
                                                actionRecords[commandUnit][2] = 2;
                                                actionRecords[commandUnit][4] = (byte) chosenSpell;
                                                subState = 0;
                                                armor = 0;
                                                break dispatch;
                                            case 3:
                                                actionRecords[commandUnit][2] = 3;
                                                actionRecords[commandUnit][4] = (byte) chosenSpell;
                                                actionRecords[commandUnit][1] = commandUnit;
                                                // Rule 3 gives every unit below unitCount a
                                                // percentage of its own stat 1. Bonus 30 on a unit
                                                // with stat 1 of 200 stores 30 * 200 / 100 = 60 in
                                                // damageTable.
                                                for (int i = 0; i < unitCount; i++) {
                                                    damageTable[commandUnit][i] = spellPower[actionRecords[commandUnit][4]][spellLevels[unitTable[commandUnit][0]][actionRecords[commandUnit][4]] - 1]
                                                            * unitStats[i][1] / 100;
                                                }
                                                commandUnit++;
                                                while (commandUnit <= unitCount - 1 && (unitStats[commandUnit][0] <= 0 || statusFlags[commandUnit] == 2)) {
                                                    commandUnit++;
                                                }
                                                if (commandUnit > unitCount - 1) {
                                                    for (int i = 0; i < unitTable.length; i++) {
                                                        if (unitTable[i][3] != 4) {
                                                            unitFrames[i] = 0;
                                                        }
                                                    }
                                                    turnIndex = -1;
                                                    updateWave();
                                                    break dispatch;
                                                }
                                                activeSlot = unitCount;
                                                while (unitStats[activeSlot][0] <= 0) {
                                                    activeSlot++;
                                                }
                                                advanceUnit();
                                                break dispatch;
                                            default:
                                                break dispatch;
                                        }
                                    default:
                                        break;
                                }
                            }
                            break dispatch;
                        case 1:
                            // With spellListMode 0 the chosen spell is applied through applyStatusDecay
                            // to member actionOrder[count], and subState 5 then shows the result.
                            subState = 5;
                            applyStatusDecay(statTable, actionOrder[count]);
                            break dispatch;
                        case 5:
                            // Both closing paths return to subState 4 with count 2 and cursor
                            // restored from savedCursor. The description is rebuilt as description
                            // part 0, then the power, then part 1, then the cost.
                            cursor = savedCursor;
                            savedCursor = cursor;
                            subState = 4;
                            count = 2;
                            initScrollText(new StringBuffer().append(descriptions[((int[]) itemLists[4].elementAt(selected))[0]][0]).append("")
                                    .append(spellPower[((int[]) itemLists[4].elementAt(selected))[0]][spellLevels[actorB][((int[]) itemLists[4]
                                    .elementAt(selected))[0]] - 1])
                                    .append(descriptions[((int[]) itemLists[4].elementAt(selected))[0]][1])
                                    .append(spellCosts[((int[]) itemLists[4].elementAt(selected))[0]][spellLevels[actorB][((int[]) itemLists[4]
                                    .elementAt(selected))[0]] - 1]).toString(), 34, 145 - emptyTextOffset, 108, 66);
                            break dispatch;
                        default:
                            if (spellListMode == 0) {
                                cursor = savedCursor;
                                savedCursor = cursor;
                                subState = 4;
                                break dispatch;
                            }
                            subState = 0;
                            break dispatch;
                    }
                }
                // -7 from the list: with spellListMode 0 it calls setMenuType(1) and restores the member
                // cursor with count on row 2. In battle it hands back through advanceUnit with
                // cursor on command row 7.
                if (keyCode == -7) {
                    clearGlobalFlag();
                    switch (subState) {
                        case 0:
                            if (spellListMode == 0) {
                                setMenuType((byte) 1);
                                cursor = savedCursor;
                                count = 2;
                                break dispatch;
                            }
                            advanceUnit();
                            cursor = 7;
                            break dispatch;
                        case 1:
                            count = 2;
                            if (spellListMode == 0) {
                                cursor = savedCursor;
                                savedCursor = cursor;
                                subState = 4;
                            }
                            break dispatch;
                        default:
                            if (spellListMode == 0) {
                                cursor = savedCursor;
                                savedCursor = cursor;
                                subState = 4;
                                break dispatch;
                            }
                            subState = 0;
                            break dispatch;
                    }
                }
                // Left and right run the same rebuild. changeTab(actorB) is called, the list is
                // emptied and refilled by fillSpellList for the current column, and the cursor and
                // window return to the top. The box text is a fixed label, the cost, a second
                // fixed label, then the two description parts around the power value.
                if (keyCode == -3) {
                    switch (subState) {
                        case 0:
                            clearGlobalFlag();
                            scrollTop = 0;
                            selected = 0;
                            changeTab(actorB);
                            itemLists[4].removeAllElements();
                            fillSpellList(actorB, cursor);
                            if (itemLists[4].size() > 0) {
                                initScrollText(new StringBuffer().append("\u6cd5\u529b\u6d88\u8017")
                                        .append(spellCosts[((int[]) itemLists[4].elementAt(selected))[0]][spellLevels[actorB][((int[]) itemLists[4]
                                        .elementAt(selected))[0]] - 1]).append("\u70b9 ")
                                        .append(descriptions[((int[]) itemLists[4].elementAt(selected))[0]][0])
                                        .append(spellPower[((int[]) itemLists[4].elementAt(selected))[0]][spellLevels[actorB][((int[]) itemLists[4]
                                        .elementAt(selected))[0]] - 1])
                                        .append(descriptions[((int[]) itemLists[4].elementAt(selected))[0]][1]).toString(), 34,
                                        145 - emptyTextOffset, 108, 66);
                            }
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (keyCode == -4) {
                    switch (subState) {
                        case 0:
                            clearGlobalFlag();
                            scrollTop = 0;
                            selected = 0;
                            changeTab(actorB);
                            itemLists[4].removeAllElements();
                            fillSpellList(actorB, cursor);
                            if (itemLists[4].size() > 0) {
                                initScrollText(new StringBuffer().append("\u6cd5\u529b\u6d88\u8017")
                                        .append(spellCosts[((int[]) itemLists[4].elementAt(selected))[0]][spellLevels[actorB][((int[]) itemLists[4]
                                        .elementAt(selected))[0]] - 1]).append("\u70b9 ")
                                        .append(descriptions[((int[]) itemLists[4].elementAt(selected))[0]][0])
                                        .append(spellPower[((int[]) itemLists[4].elementAt(selected))[0]][spellLevels[actorB][((int[]) itemLists[4]
                                        .elementAt(selected))[0]] - 1])
                                        .append(descriptions[((int[]) itemLists[4].elementAt(selected))[0]][1]).toString(), 34,
                                        145 - emptyTextOffset, 108, 66);
                            }
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (keyCode == -1) {
                    clearGlobalFlag();
                    switch (subState) {
                        case 0:
                            if (itemLists[4].size() > 0) {
                                // The list cursor follows the same wrap and window rule as the
                                // sell screen. The description is rebuilt only when the list holds
                                // more than one entry.
                                if (selected != 0) {
                                    selected--;
                                } else {
                                    selected = (byte) (itemLists[4].size() - 1);
                                    scrollTop = (byte) (itemLists[4].size() < visibleRows ? 0 : itemLists[4].size() - visibleRows);
                                }
                                if (selected < scrollTop) {
                                    scrollTop = selected;
                                }
                                if (itemLists[4].size() > 1) {
                                    initScrollText(new StringBuffer().append("\u6cd5\u529b\u6d88\u8017")
                                            .append(spellCosts[((int[]) itemLists[4].elementAt(selected))[0]][spellLevels[actorB][((int[]) itemLists[4]
                                            .elementAt(selected))[0]] - 1]).append("\u70b9 ")
                                            .append(descriptions[((int[]) itemLists[4].elementAt(selected))[0]][0])
                                            .append(spellPower[((int[]) itemLists[4].elementAt(selected))[0]][spellLevels[actorB][((int[]) itemLists[4]
                                            .elementAt(selected))[0]] - 1])
                                            .append(descriptions[((int[]) itemLists[4].elementAt(selected))[0]][1]).toString(),
                                            34, 145 - emptyTextOffset, 108, 66);
                                }
                            }
                            armed = 1;
                            break dispatch;
                        case 1:
                            // In subState 1, -1 and -2 move the target member only when spellListMode is
                            // 0 and the targeting rule is 2; in all other cases count stays fixed.
                            if (spellListMode == 0 && spellTargetTypes[chosenSpell] == 2) {
                                if (count != 0) {
                                    count--;
                                } else {
                                    count = (byte) (actionOrder.length - 1);
                                }
                            }
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (keyCode == -2) {
                    clearGlobalFlag();
                    switch (subState) {
                        case 0:
                            if (itemLists[4].size() > 0) {
                                clearGlobalFlag();
                                if (selected != itemLists[4].size() - 1) {
                                    selected++;
                                } else {
                                    selected = 0;
                                    scrollTop = 0;
                                }
                                if (selected >= visibleRows + scrollTop) {
                                    scrollTop = selected - visibleRows + 1;
                                }
                                if (itemLists[4].size() > 1) {
                                    initScrollText(new StringBuffer().append("\u6cd5\u529b\u6d88\u8017")
                                            .append(spellCosts[((int[]) itemLists[4].elementAt(selected))[0]][spellLevels[actorB][((int[]) itemLists[4]
                                            .elementAt(selected))[0]] - 1]).append("\u70b9 ")
                                            .append(descriptions[((int[]) itemLists[4].elementAt(selected))[0]][0])
                                            .append(spellPower[((int[]) itemLists[4].elementAt(selected))[0]][spellLevels[actorB][((int[]) itemLists[4]
                                            .elementAt(selected))[0]] - 1])
                                            .append(descriptions[((int[]) itemLists[4].elementAt(selected))[0]][1]).toString(),
                                            34, 145 - emptyTextOffset, 108, 66);
                                }
                            }
                            downArrowFrame = 1;
                            break;
                        case 1:
                            if (spellListMode == 0 && spellTargetTypes[chosenSpell] == 2) {
                                if (count != actionOrder.length - 1) {
                                    count++;
                                    break;
                                }
                                count = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Two-tab viewer. Tab 0 lists itemNames2 with count/scrollOffset; tab 1 lists
            // itemLists[5] with selected/scrollTop, where an entry whose [1] is -2 has no text.
            // Key 49 closes only from tab 0 and key 51 only from tab 1 (the MIDP 1 and 3 keys),
            // and -7 closes from either, each with the same reset.
            case -79:
                if (keyCode == 49) {
                    if (listTab == 0) {
                        hintTimer = 1;
                        resetMenu();
                        menuTexts = null;
                        itemNames2 = null;
                        itemNameList = null;
                        choiceTexts = null;
                        maxVisibleRows = 4;
                        count = 0;
                        clearGlobalFlag();
                    }
                    break;
                }
                if (keyCode == 51) {
                    if (listTab == 1) {
                        hintTimer = 1;
                        resetMenu();
                        menuTexts = null;
                        itemNames2 = null;
                        itemNameList = null;
                        choiceTexts = null;
                        maxVisibleRows = 4;
                        count = 0;
                        clearGlobalFlag();
                    }
                    break;
                }
                if (keyCode == -7) {
                    hintTimer = 1;
                    resetMenu();
                    menuTexts = null;
                    itemNames2 = null;
                    itemNameList = null;
                    choiceTexts = null;
                    maxVisibleRows = 4;
                    count = 0;
                    clearGlobalFlag();
                    break;
                }
                if (keyCode == -1) {
                    clearGlobalFlag();
                    if (listTab == 0) {
                        // Tab 0 moves without wrap, and every move shows the selected name while
                        // the window follows the cursor. The down limit comes from
                        // listEntries.length, while the names come from itemNames2.
                        if (count > 0) {
                            count--;
                            canvasView.showText(itemNames2[count], 138);
                        }
                        if (count < scrollOffset) {
                            scrollOffset--;
                            canvasView.showText(itemNames2[count], 138);
                        }
                    } else {
                        clearGlobalFlag();
                        // Tab 1 also stops at both ends. choiceTexts is indexed by the entry's [0]
                        // and [1], and the sound cue is set only when text exists.
                        if (selected != 0) {
                            selected--;
                            if (itemLists[5].size() != 0 && (byte) ((int[]) itemLists[5].elementAt(selected))[1] != -2) {
                                canvasView.showText(choiceTexts[(byte) ((int[]) itemLists[5].elementAt(selected))[0]][(byte) ((int[]) itemLists[5]
                                        .elementAt(selected))[1]], 138);
                                canvasView.pendingSfx = 4;
                            }
                        }
                        if (selected < scrollTop) {
                            scrollTop = selected;
                        }
                    }
                    armed = 1;
                    break;
                }
                if (keyCode == -2) {
                    clearGlobalFlag();
                    if (listTab == 0) {
                        if (count < listEntries.length - 1) {
                            count++;
                            canvasView.showText(itemNames2[count], 138);
                            canvasView.pendingSfx = 4;
                        }
                        if (count - scrollOffset >= maxVisibleRows) {
                            scrollOffset++;
                            canvasView.showText(itemNames2[count], 138);
                            canvasView.pendingSfx = 4;
                        }
                    } else {
                        clearGlobalFlag();
                        if (selected != itemLists[5].size() - 1) {
                            selected++;
                            if (itemLists[5].size() != 0 && (byte) ((int[]) itemLists[5].elementAt(selected))[1] != -2) {
                                canvasView.showText(choiceTexts[(byte) ((int[]) itemLists[5].elementAt(selected))[0]][(byte) ((int[]) itemLists[5]
                                        .elementAt(selected))[1]], 138);
                                canvasView.pendingSfx = 4;
                            }
                        }
                        if (selected >= visibleRows + scrollTop) {
                            scrollTop = selected - visibleRows + 1;
                        }
                    }
                    downArrowFrame = 1;
                    break;
                }
                // Left and right switch tabs. The block prepares the tab being entered, then
                // listTab flips. Leaving tab 1 puts tab 0's cursor on the last entry with a 3-row
                // window ending there, so entryCount 5 gives count 4 and scrollOffset 2. Leaving
                // tab 0 resets tab 1 to its top with 3 visible rows.
                if (keyCode != -3 && keyCode != -4) {
                    break;
                }
                clearGlobalFlag();
                if (listTab == 1) {
                    maxVisibleRows = 3;
                    count = (byte) (entryCount - 1);
                    if (entryCount > 2) {
                        scrollOffset = (byte) (entryCount - 1 - 2);
                    } else {
                        scrollOffset = 0;
                    }
                    canvasView.showText(itemNames2[(byte) (entryCount - 1)], 138);
                    canvasView.pendingSfx = 4;
                } else {
                    scrollTop = 0;
                    selected = 0;
                    visibleRows = 3;
                    if (itemLists[5].size() != 0 && (byte) ((int[]) itemLists[5].elementAt(selected))[1] != -2) {
                        canvasView.showText(choiceTexts[(byte) ((int[]) itemLists[5].elementAt(selected))[0]][(byte) ((int[]) itemLists[5]
                                .elementAt(selected))[1]], 138);
                        canvasView.pendingSfx = 4;
                    }
                }
                if (listTab != 1) {
                    listTab = 1;
                    break;
                }
                listTab = 0;
                break;
            // Target choice among the first unitCount units, with frameIndex moving without wrap.
            // armor 1 means an item from list 0 is being used; armor 0 means a spell with
            // targeting rule 2 from state -80. Refusals set subState 1 or 8, which the next action
            // key clears.
            case -75:
                clearGlobalFlag();
                if (isActionKey()) {
                    switch (subState) {
                        case 0:
                            if (armor == 1) {
                                // Item checks against the target, in this order. Ids 8 and 9 need
                                // stat 0 at or below zero, else subState 1. With subState 8, ids 0
                                // to 2 are refused when stat 0 equals stat 1, ids 4 to 6 when stat
                                // 2 equals stat 3, and ids 3 and 7 when both pairs are equal.
                                // Other ids are not checked.
                                if (actionRecords[commandUnit][5] != 9 && actionRecords[commandUnit][5] != 8 || unitStats[frameIndex][0] <= 0) {
                                    if (actionRecords[commandUnit][5] != 0 && actionRecords[commandUnit][5] != 1 && actionRecords[commandUnit][5] != 2
                                            || unitStats[frameIndex][0] != unitStats[frameIndex][1]) {
                                        if (actionRecords[commandUnit][5] != 4 && actionRecords[commandUnit][5] != 5 && actionRecords[commandUnit][5] != 6
                                                || unitStats[frameIndex][2] != unitStats[frameIndex][3]) {
                                            if (actionRecords[commandUnit][5] != 3 && actionRecords[commandUnit][5] != 7
                                                    || unitStats[frameIndex][0] != unitStats[frameIndex][1]
                                                    || unitStats[frameIndex][2] != unitStats[frameIndex][3]) {
                                                // An accepted item is reserved in cellStates,
                                                // removed from list 0 at once, and the target is
                                                // recorded. This advance skips only units with stat
                                                // 0 at or below zero, not those with statusFlags 2.
                                                cellStates[commandUnit][0] = 1;
                                                cellStates[commandUnit][1] = actionRecords[commandUnit][5];
                                                subtractEntry(0, cellStates[commandUnit][1], 1);
                                                actionRecords[commandUnit][1] = frameIndex;
                                                commandUnit++;
                                                while (commandUnit <= unitCount - 1 && unitStats[commandUnit][0] <= 0) {
                                                    commandUnit++;
                                                }
                                                if (commandUnit > unitCount - 1) {
                                                    for (int i = 0; i < unitTable.length; i++) {
                                                        if (unitTable[i][3] != 4) {
                                                            unitFrames[i] = 0;
                                                        }
                                                    }
                                                    turnIndex = -1;
                                                    updateWave();
                                                    clearGlobalFlag();
                                                    break dispatch;
                                                }
                                                activeSlot = unitCount;
                                                while (unitStats[activeSlot][0] <= 0) {
                                                    activeSlot++;
                                                }
                                                advanceUnit();
                                                clearGlobalFlag();
                                                break dispatch;
                                            }
                                            subState = 8;
                                            break dispatch;
                                        }
                                        subState = 8;
                                        break dispatch;
                                    }
                                    subState = 8;
                                    break dispatch;
                                }
                                subState = 1;
                                break dispatch;
                            }
                            if (armor == 0) {
                                // Spell checks: spell 7 is refused on a target whose stat 0 equals
                                // stat 1, and spell 9 on a target whose stat 0 is above zero.
                                // Spells 7 and 9 store bonus * target stat 1 / 100 in damageTable,
                                // spells 14 and 17 store the flat bonus, and other spells write
                                // nothing here.
                                if (actionRecords[commandUnit][4] == 7 && unitStats[frameIndex][0] == unitStats[frameIndex][1]) {
                                    subState = 1;
                                } else if (actionRecords[commandUnit][4] == 9 && unitStats[frameIndex][0] > 0) {
                                    subState = 1;
                                } else {
                                    actionRecords[commandUnit][1] = frameIndex;
                                    if (actionRecords[commandUnit][4] != 7 && actionRecords[commandUnit][4] != 9) {
                                        if (actionRecords[commandUnit][4] == 14 || actionRecords[commandUnit][4] == 17) {
                                            damageTable[commandUnit][actionRecords[commandUnit][1]] = spellPower[actionRecords[commandUnit][4]][spellLevels[unitTable[commandUnit][0]][actionRecords[commandUnit][4]] - 1];
                                        }
                                    } else {
                                        damageTable[commandUnit][actionRecords[commandUnit][1]] = spellPower[actionRecords[commandUnit][4]][spellLevels[unitTable[commandUnit][0]][actionRecords[commandUnit][4]] - 1]
                                                * unitStats[actionRecords[commandUnit][1]][1] / 100;
                                    }
                                    // A do-while, so the current unit always advances at least
                                    // once before the skip test.
                                    do {
                                        commandUnit++;
                                    } while (commandUnit <= unitCount - 1 && unitStats[commandUnit][0] <= 0);
                                    if (commandUnit > unitCount - 1) {
                                        for (int i = 0; i < unitTable.length; i++) {
                                            if (unitTable[i][3] != 4) {
                                                unitFrames[i] = 0;
                                            }
                                        }
                                        turnIndex = -1;
                                        updateWave();
                                        clearGlobalFlag();
                                    } else {
                                        activeSlot = unitCount;
                                        while (unitStats[activeSlot][0] <= 0) {
                                            activeSlot++;
                                        }
                                        advanceUnit();
                                        clearGlobalFlag();
                                    }
                                }
                            }
                            break dispatch;
                        case 1:
                        case 8:
                            subState = 0;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (keyCode == -1) {
                    if (subState == 0 && frameIndex != 0) {
                        frameIndex--;
                    }
                    break;
                }
                if (keyCode == -2) {
                    if (subState == 0 && frameIndex != unitCount - 1) {
                        frameIndex++;
                    }
                    break;
                }
                // -7 goes back. From an item it returns to state 25, with the text box raised by
                // emptyTextOffset 20 to y 125. From a spell it returns to the battle spell list
                // (-80) with frameIndex reset to 0.
                if (keyCode == -7) {
                    clearGlobalFlag();
                    if (subState == 0) {
                        if (armor == 1) {
                            emptyTextOffset = 20;
                            screenState = 25;
                            visibleRows = 4;
                            canvas.frameCounter = 0;
                            if (itemLists[categoryListGroup[activeTab]].size() > 0) {
                                initScrollText(entryLabels[categoryGroup[activeTab]][((int[]) itemLists[categoryListGroup[activeTab]].elementAt(selected))[0]], 34, 145 - emptyTextOffset, 106, 66);
                            }
                            break;
                        }
                        actionRecords[commandUnit][0] = 1;
                        actionRecords[commandUnit][3] = 2;
                        screenState = -80;
                        emptyTextOffset = 16;
                        System.gc();
                        spellListMode = 1;
                        canvas.frameCounter = 0;
                        subState = 0;
                        frameIndex = 0;
                        if (itemLists[4].size() > 0) {
                            initScrollText(new StringBuffer().append("\u6cd5\u529b\u6d88\u8017")
                                    .append(spellCosts[((int[]) itemLists[4].elementAt(selected))[0]][spellLevels[actorB][((int[]) itemLists[4]
                                    .elementAt(selected))[0]] - 1]).append("\u70b9 ")
                                    .append(descriptions[((int[]) itemLists[4].elementAt(selected))[0]][0])
                                    .append(spellPower[((int[]) itemLists[4].elementAt(selected))[0]][spellLevels[actorB][((int[]) itemLists[4]
                                    .elementAt(selected))[0]] - 1])
                                    .append(descriptions[((int[]) itemLists[4].elementAt(selected))[0]][1]).toString(), 34,
                                    145 - emptyTextOffset, 108, 66);
                        }
                    }
                }
                break;
            // Single-slot target choice for action kinds 0 and 1. The action key records the
            // target, calls rollRarity and computeResult, stores powerScale[focus] and computes
            // damage. The turn then advances to the next unit exactly as on the spell paths.
            case -72:
                if (isActionKey()) {
                    actionRecords[commandUnit][1] = activeSlot;
                    rollRarity(commandUnit);
                    computeResult(actionRecords[commandUnit][0], chosenSpell, commandUnit, activeSlot);
                    actionRecords[commandUnit][6] = powerScale[focus];
                    // Kind 0 damage is (own stat 4 - target stat 5) * scale / 10 *
                    // attackMultipliers[unit's id] * rec[7] / 10 + randomInt(5). Example: 50 - 20 = 30, scale
                    // 15 gives 45, attackMultipliers 2 gives 90, rec[7] of 10 keeps 90, and then the
                    // random term is added. Kind 1 adds the spell bonus inside the bracket and has
                    // no attackMultipliers factor.
                    if (actionRecords[commandUnit][0] == 0) {
                        damageTable[commandUnit][actionRecords[commandUnit][1]] = (unitStats[commandUnit][4] - unitStats[actionRecords[commandUnit][1]][5]) * actionRecords[commandUnit][6] / 10
                                * attackMultipliers[unitTable[commandUnit][0]] * actionRecords[commandUnit][7] / 10 + randomInt(5);
                    } else if (actionRecords[commandUnit][0] == 1) {
                        damageTable[commandUnit][actionRecords[commandUnit][1]] = (spellPower[actionRecords[commandUnit][4]][spellLevels[unitTable[commandUnit][0]][actionRecords[commandUnit][4]] - 1]
                                + unitStats[commandUnit][4] - unitStats[actionRecords[commandUnit][1]][5]) * actionRecords[commandUnit][6] / 10 * actionRecords[commandUnit][7] / 10
                                + randomInt(5);
                    }
                    commandUnit++;
                    while (commandUnit <= unitCount - 1 && (unitStats[commandUnit][0] <= 0 || statusFlags[commandUnit] == 2)) {
                        commandUnit++;
                    }
                    if (commandUnit > unitCount - 1) {
                        for (int i = 0; i < unitTable.length; i++) {
                            if (unitTable[i][3] != 4) {
                                unitFrames[i] = 0;
                            }
                        }
                        turnIndex = -1;
                        updateWave();
                        clearGlobalFlag();
                    } else {
                        activeSlot = unitCount;
                        while (unitStats[activeSlot][0] <= 0) {
                            activeSlot++;
                        }
                        advanceUnit();
                        clearGlobalFlag();
                    }
                    clearGlobalFlag();
                    break;
                }
                if (keyCode == -1) {
                    clearGlobalFlag();
                    // The cursor steps with selectPrevious until it lands on a slot whose stat 0
                    // is above zero. If it comes round to the starting slot the loop stops there,
                    // so a single living target leaves the cursor in place.
                    byte startSlot = activeSlot;
                    if (activeSlot >= 0) {
                        selectPrevious();
                        do {
                            if (unitStats[activeSlot][0] > 0) {
                                break;
                            }
                            selectPrevious();
                        } while (activeSlot != startSlot);
                    }
                    break;
                }
                if (keyCode == -2) {
                    clearGlobalFlag();
                    byte startSlot = activeSlot;
                    if (activeSlot >= 0) {
                        selectNext();
                        do {
                            if (unitStats[activeSlot][0] > 0) {
                                break;
                            }
                            selectNext();
                        } while (activeSlot != startSlot);
                    }
                    break;
                }
                // -7 returns a spell user to the battle spell list; for other action kinds it
                // hands control back through advanceUnit.
                if (keyCode == -7) {
                    if (actionRecords[commandUnit][0] == 1) {
                        actionRecords[commandUnit][0] = 1;
                        actionRecords[commandUnit][3] = 2;
                        screenState = -80;
                        emptyTextOffset = 16;
                        spellListMode = 1;
                        canvas.frameCounter = 0;
                        if (itemLists[4].size() > 0) {
                            initScrollText(new StringBuffer().append("\u6cd5\u529b\u6d88\u8017")
                                    .append(spellCosts[((int[]) itemLists[4].elementAt(selected))[0]][spellLevels[actorB][((int[]) itemLists[4]
                                    .elementAt(selected))[0]] - 1]).append("\u70b9 ")
                                    .append(descriptions[((int[]) itemLists[4].elementAt(selected))[0]][0])
                                    .append(spellPower[((int[]) itemLists[4].elementAt(selected))[0]][spellLevels[actorB][((int[]) itemLists[4]
                                    .elementAt(selected))[0]] - 1])
                                    .append(descriptions[((int[]) itemLists[4].elementAt(selected))[0]][1]).toString(), 34,
                                    145 - emptyTextOffset, 108, 66);
                        }
                    } else {
                        advanceUnit();
                    }
                    clearGlobalFlag();
                }
                break;
            // Battle command menu for unit commandUnit. A unit with statusFlags 2 can only
            // confirm: it records targeting mode 1 and item id 0 and passes the turn, skipping
            // only units with stat 0 at or below zero.
            case -70:
                if (statusFlags[commandUnit] == 2) {
                    if (isActionKey()) {
                        actionRecords[commandUnit][2] = 1;
                        actionRecords[commandUnit][5] = 0;
                        commandUnit++;
                        while (commandUnit <= unitCount - 1 && unitStats[commandUnit][0] <= 0) {
                            commandUnit++;
                        }
                        if (commandUnit > unitCount - 1) {
                            for (int i = 0; i < unitTable.length; i++) {
                                if (unitTable[i][3] != 4) {
                                    unitFrames[i] = 0;
                                }
                            }
                            turnIndex = -1;
                            updateWave();
                            clearGlobalFlag();
                            break;
                        }
                        activeSlot = unitCount;
                        while (unitStats[activeSlot][0] <= 0) {
                            activeSlot++;
                        }
                        advanceUnit();
                        clearGlobalFlag();
                    }
                    break;
                }
                if (isActionKey()) {
                    if (subState == 0) {
                        // Rows: 6 clears unitFrames for units whose unitTable[i][3] is not 4 and starts
                        // a kind-0 action with target choice in state -72. 7 opens the spell list
                        // unless attackMultipliers for this unit's id is 2. 8 opens the shop at price
                        // factor 15 unless mode2 is 1. 9 opens items. 10 records kind 3 and passes
                        // the turn only when mode is 0.
                        switch (cursor) {
                            case 6:
                                for (int i = 0; i < unitFrames.length; i++) {
                                    if (unitTable[i][3] != 4) {
                                        unitFrames[i] = 0;
                                    }
                                }
                                actionRecords[commandUnit][0] = 0;
                                actionRecords[commandUnit][3] = 1;
                                screenState = -72;
                                activeSlot = unitCount;
                                while (unitStats[activeSlot][0] <= 0) {
                                    activeSlot++;
                                }
                                computeResult(actionRecords[commandUnit][0], chosenSpell, commandUnit, activeSlot);
                                break dispatch;
                            case 7:
                                if (attackMultipliers[unitTable[commandUnit][0]] == 2) {
                                    subState = 1;
                                    break dispatch;
                                }
                                itemLists[4].removeAllElements();
                                // actorB and the tab state come from the unit's id in unitTable
                                // before fillSpellList fills list 4, because the cost and level
                                // lookups in state -80 read actorB.
                                actorB = (byte) unitTable[commandUnit][0];
                                setTabState(unitTable[commandUnit][0]);
                                fillSpellList(actorB, cursor);
                                actionRecords[commandUnit][0] = 1;
                                actionRecords[commandUnit][3] = 2;
                                screenState = -80;
                                emptyTextOffset = 16;
                                spellListMode = 1;
                                scrollTop = 0;
                                selected = 0;
                                visibleRows = 3;
                                canvas.frameCounter = 0;
                                if (itemLists[4].size() > 0) {
                                    initScrollText(new StringBuffer().append("\u6cd5\u529b\u6d88\u8017")
                                            .append(spellCosts[((int[]) itemLists[4].elementAt(selected))[0]][spellLevels[actorB][((int[]) itemLists[4]
                                            .elementAt(selected))[0]] - 1]).append("\u70b9 ")
                                            .append(descriptions[((int[]) itemLists[4].elementAt(selected))[0]][0])
                                            .append(spellPower[((int[]) itemLists[4].elementAt(selected))[0]][spellLevels[actorB][((int[]) itemLists[4]
                                            .elementAt(selected))[0]] - 1])
                                            .append(descriptions[((int[]) itemLists[4].elementAt(selected))[0]][1]).toString(),
                                            34, 145 - emptyTextOffset, 108, 66);
                                }
                                break dispatch;
                            case 8:
                                if (mode2 != 1) {
                                    boardWidth = 15;
                                    screenState = -121;
                                    activeTab = 0;
                                    // boardHeight 1 marks the shop as opened from battle, so -7 in
                                    // state -121 returns here with cursor on row 8.
                                    boardHeight = 1;
                                    canvas.frameCounter = 0;
                                    count = 0;
                                    scrollOffset = 0;
                                    maxVisibleRows = 4;
                                    subState = 0;
                                    initScrollText(entryLabels[categoryGroup[activeTab]][itemIndexTable[activeTab][count]], 6, 138, 164, 80);
                                }
                                break dispatch;
                            case 9:
                                emptyTextOffset = 20;
                                resetToTop();
                                actionRecords[commandUnit][0] = 2;
                                actionRecords[commandUnit][3] = 0;
                                itemMode = 1;
                                visibleRows = 4;
                                break dispatch;
                            case 10:
                                if (mode == 0) {
                                    actionRecords[commandUnit][0] = 3;
                                    commandUnit++;
                                    while (commandUnit <= unitCount - 1 && (unitStats[commandUnit][0] <= 0 || statusFlags[commandUnit] == 2)) {
                                        commandUnit++;
                                    }
                                    if (commandUnit > unitCount - 1) {
                                        for (int i = 0; i < unitTable.length; i++) {
                                            if (unitTable[i][3] != 4) {
                                                unitFrames[i] = 0;
                                            }
                                        }
                                        turnIndex = -1;
                                        updateWave();
                                        clearGlobalFlag();
                                    } else {
                                        activeSlot = unitCount;
                                        while (unitStats[activeSlot][0] <= 0) {
                                            activeSlot++;
                                        }
                                        advanceUnit();
                                        clearGlobalFlag();
                                    }
                                }
                                break dispatch;
                            default:
                                break dispatch;
                        }
                    }
                    // Reached only when subState is not 0, since every subState 0 path above ends
                    // in break dispatch. The action key just dismisses the notice.
                    subState = 0;
                    break;
                }
                // The rows form a cross around 6: 9 above, 10 below, 8 to the left and 7 to the
                // right. Moves only go between 6 and an arm, so from an arm only the opposite
                // direction returns to 6.
                if (keyCode == -1) {
                    clearGlobalFlag();
                    if (cursor == 6) {
                        cursor = 9;
                        break;
                    }
                    if (cursor == 10) {
                        cursor = 6;
                    }
                    break;
                }
                if (keyCode == -2) {
                    clearGlobalFlag();
                    if (cursor == 9) {
                        cursor = 6;
                        break;
                    }
                    if (cursor == 6) {
                        cursor = 10;
                    }
                    break;
                }
                if (keyCode == -3) {
                    clearGlobalFlag();
                    if (cursor == 7) {
                        cursor = 6;
                        break;
                    }
                    if (cursor == 6) {
                        cursor = 8;
                    }
                    break;
                }
                if (keyCode == -4) {
                    clearGlobalFlag();
                    if (cursor == 6) {
                        cursor = 7;
                        break;
                    }
                    if (cursor == 8) {
                        cursor = 6;
                    }
                    break;
                }
                // -7 steps back to the previous unit that can act. The first loop walks down but
                // stops at unit 0; the second walks up when unit 0 itself cannot act. Example:
                // with unit 1 defeated and commandUnit at 2, it ends on 0. If that unit had
                // chosen an item (kind 2), its [5] id is credited back to list 0, because the item
                // was removed when chosen, and its cellStates reservation is dropped.
                if (keyCode == -7) {
                    clearGlobalFlag();
                    if (commandUnit != 0) {
                        commandUnit--;
                        while ((unitStats[commandUnit][0] <= 0 || statusFlags[commandUnit] == 2) && commandUnit != 0) {
                            commandUnit--;
                        }
                        while (unitStats[commandUnit][0] <= 0 || statusFlags[commandUnit] == 2) {
                            commandUnit++;
                        }
                        if (actionRecords[commandUnit][0] == 2) {
                            addToEntry(0, actionRecords[commandUnit][5], 1);
                            cellStates[commandUnit][0] = 0;
                        }
                    }
                }
                break;
            case -69:
                // The end screen ignores keys until done is 1 and canvas.frameCounter equals
                // exactly -230. Then the game is reset and the canvas restarted.
                if (this.done == 1 && canvas.frameCounter == -230) {
                    menuItems = null;
                    resetGame();
                    canvas.restart();
                }
                break;
            // Item picker for slot count of member actionOrder[cursor], reading itemLists[2],
            // where id 100 empties the slot. The cursor stops at both ends. -7 returns to the slot
            // chooser (-88) and resyncs accessoryIndex for slot 3 the same way.
            case -26:
                if (keyCode == -7) {
                    clearGlobalFlag();
                    screenState = -88;
                    if (count == 3) {
                        if (equipSlots[actionOrder[cursor]][3] == 56) {
                            accessoryIndex = 0;
                        } else if (equipSlots[actionOrder[cursor]][3] == 57) {
                            accessoryIndex = 1;
                        } else if (equipSlots[actionOrder[cursor]][3] == 58) {
                            accessoryIndex = 2;
                        } else if (equipSlots[actionOrder[cursor]][3] == 59) {
                            accessoryIndex = 3;
                        } else if (equipSlots[actionOrder[cursor]][3] == 60) {
                            accessoryIndex = 4;
                        }
                        timer = 0;
                    }
                    break;
                }
                if (keyCode == -2) {
                    clearGlobalFlag();
                    if (++selected > itemLists[2].size() - 1) {
                        selected = itemLists[2].size() - 1;
                    } else if (selected >= visibleRows + scrollTop) {
                        scrollTop = selected - visibleRows + 1;
                    }
                    downArrowFrame = 1;
                    // On slot 3 the highlighted id 56..60 sets accessoryIndex 0..4 and labelWidth to the
                    // slot name's length times 16, so a 3-character name gives 48. timer restarts.
                    if (count == 3 && ((int[]) itemLists[2].elementAt(selected))[0] != 100) {
                        if (((int[]) itemLists[2].elementAt(selected))[0] == 56) {
                            labelWidth = slotNames[0].length() * 16;
                            accessoryIndex = 0;
                        } else if (((int[]) itemLists[2].elementAt(selected))[0] == 57) {
                            labelWidth = slotNames[1].length() * 16;
                            accessoryIndex = 1;
                        } else if (((int[]) itemLists[2].elementAt(selected))[0] == 58) {
                            labelWidth = slotNames[2].length() * 16;
                            accessoryIndex = 2;
                        } else if (((int[]) itemLists[2].elementAt(selected))[0] == 59) {
                            labelWidth = slotNames[3].length() * 16;
                            accessoryIndex = 3;
                        } else if (((int[]) itemLists[2].elementAt(selected))[0] == 60) {
                            labelWidth = slotNames[4].length() * 16;
                            accessoryIndex = 4;
                        }
                        timer = 0;
                    }
                    break;
                }
                if (keyCode == -1) {
                    clearGlobalFlag();
                    if (--selected < 0) {
                        selected = 0;
                    } else if (selected < scrollTop) {
                        scrollTop = selected;
                    }
                    armed = 1;
                    if (count == 3 && ((int[]) itemLists[2].elementAt(selected))[0] != 100) {
                        if (((int[]) itemLists[2].elementAt(selected))[0] == 56) {
                            labelWidth = slotNames[0].length() * 16;
                            accessoryIndex = 0;
                        } else if (((int[]) itemLists[2].elementAt(selected))[0] == 57) {
                            labelWidth = slotNames[1].length() * 16;
                            accessoryIndex = 1;
                        } else if (((int[]) itemLists[2].elementAt(selected))[0] == 58) {
                            labelWidth = slotNames[2].length() * 16;
                            accessoryIndex = 2;
                        } else if (((int[]) itemLists[2].elementAt(selected))[0] == 59) {
                            labelWidth = slotNames[3].length() * 16;
                            accessoryIndex = 3;
                        } else if (((int[]) itemLists[2].elementAt(selected))[0] == 60) {
                            labelWidth = slotNames[4].length() * 16;
                            accessoryIndex = 4;
                        }
                        timer = 0;
                    }
                    break;
                }
                if (isActionKey() && itemLists[2].size() != 0) {
                    if (subState == 0) {
                        // Choosing 100 on an empty slot does nothing. On a filled slot it removes
                        // the item's stats. Slot 0 lowers stat 4 by equipStats[id][0]. Slots 1 and
                        // 2 lower stat 5 by equipStats[id][1]. Slot 3 lowers maxima 1 and 3 by
                        // equipStats[id][2] and [3] and clamps current values 0 and 2 to them, so
                        // current 110 under max 120 with bonus 20 becomes 100 under 100.
                        if (equipSlots[actionOrder[cursor]][count] == -1 && (byte) ((int[]) itemLists[2].elementAt(selected))[0] == 100) {
                            break;
                        }
                        if (equipSlots[actionOrder[cursor]][count] != -1 && (byte) ((int[]) itemLists[2].elementAt(selected))[0] == 100) {
                            switch (count) {
                                case 0:
                                    statTable[actionOrder[cursor]][4] -= equipStats[equipSlots[actionOrder[cursor]][0]][0];
                                    break;
                                case 1:
                                    statTable[actionOrder[cursor]][5] -= equipStats[equipSlots[actionOrder[cursor]][1]][1];
                                    break;
                                case 2:
                                    statTable[actionOrder[cursor]][5] -= equipStats[equipSlots[actionOrder[cursor]][2]][1];
                                    break;
                                case 3:
                                    statTable[actionOrder[cursor]][1] -= equipStats[equipSlots[actionOrder[cursor]][3]][2];
                                    if (statTable[actionOrder[cursor]][0] > statTable[actionOrder[cursor]][1]) {
                                        statTable[actionOrder[cursor]][0] = statTable[actionOrder[cursor]][1];
                                    }
                                    statTable[actionOrder[cursor]][3] -= equipStats[equipSlots[actionOrder[cursor]][3]][3];
                                    if (statTable[actionOrder[cursor]][2] > statTable[actionOrder[cursor]][3]) {
                                        statTable[actionOrder[cursor]][2] = statTable[actionOrder[cursor]][3];
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Emptying slot 3 sets equipIconIds[member][3] to 10. Removing id 59
                            // resets attackMultipliers to 1, and removing 57 resets expBoost. The item
                            // goes back to list 1 and the screen returns to -88.
                            if (count == 3) {
                                equipIconIds[actionOrder[cursor]][3] = 10;
                            }
                            short previousItem = equipSlots[actionOrder[cursor]][count];
                            if (count == 3) {
                                if (previousItem == 59) {
                                    attackMultipliers[actionOrder[cursor]] = 1;
                                } else if (previousItem == 57) {
                                    expBoost = 0;
                                }
                            }
                            equipSlots[actionOrder[cursor]][count] = -1;
                            addToEntry(1, previousItem, 1);
                            screenState = -88;
                            break;
                        }
                        // Equipping a real item needs statTable[member][8] to reach
                        // requiredLevels[id], else subState 1. The swap is bracketed by
                        // applyEquipBonus modes 1 and 0, and any previous item returns to list 1.
                        if (statTable[actionOrder[cursor]][8] >= requiredLevels[(byte) ((int[]) itemLists[2].elementAt(selected))[0]]) {
                            applyEquipBonus(statTable, actionOrder[cursor], 1);
                            short previousItem = equipSlots[actionOrder[cursor]][count];
                            subtractEntry(1, (byte) ((int[]) itemLists[2].elementAt(selected))[0], 1);
                            equipSlots[actionOrder[cursor]][count] = (short) (byte) ((int[]) itemLists[2].elementAt(selected))[0];
                            if (previousItem != -1) {
                                addToEntry(1, previousItem, 1);
                            }
                            applyEquipBonus(statTable, actionOrder[cursor], 0);
                            // Slot-3 ids set per-member values. equipIconIds[..][3] becomes 8, 9,
                            // 11, 12 or 13 for ids 56 to 60. attackMultipliers is 2 only for 59 and feeds
                            // the kind-0 damage factor and the row-7 check in state -70. expBoost
                            // is 1 only for 57, and accessoryIndex follows the id order.
                            if (count == 3) {
                                if ((byte) ((int[]) itemLists[2].elementAt(selected))[0] == 56) {
                                    equipIconIds[actionOrder[cursor]][3] = 8;
                                    attackMultipliers[actionOrder[cursor]] = 1;
                                    expBoost = 0;
                                    accessoryIndex = 0;
                                    timer = 0;
                                } else if ((byte) ((int[]) itemLists[2].elementAt(selected))[0] == 57) {
                                    equipIconIds[actionOrder[cursor]][3] = 9;
                                    attackMultipliers[actionOrder[cursor]] = 1;
                                    expBoost = 1;
                                    accessoryIndex = 1;
                                    timer = 0;
                                } else if ((byte) ((int[]) itemLists[2].elementAt(selected))[0] == 58) {
                                    equipIconIds[actionOrder[cursor]][3] = 11;
                                    attackMultipliers[actionOrder[cursor]] = 1;
                                    expBoost = 0;
                                    accessoryIndex = 2;
                                    timer = 0;
                                } else if ((byte) ((int[]) itemLists[2].elementAt(selected))[0] == 59) {
                                    equipIconIds[actionOrder[cursor]][3] = 12;
                                    attackMultipliers[actionOrder[cursor]] = 2;
                                    expBoost = 0;
                                    accessoryIndex = 3;
                                    timer = 0;
                                } else if ((byte) ((int[]) itemLists[2].elementAt(selected))[0] == 60) {
                                    equipIconIds[actionOrder[cursor]][3] = 13;
                                    attackMultipliers[actionOrder[cursor]] = 1;
                                    expBoost = 0;
                                    accessoryIndex = 4;
                                    timer = 0;
                                }
                            }
                            screenState = -88;
                            break;
                        }
                        subState = 1;
                        break;
                    }
                    subState = 0;
                }
                break;
            // Level-up pages, one per entry of learnerIds. Each action key redraws first, then
            // moves to the next page. It writes that member's spellUpgrades step classIndex - 1, a
            // list of {spell index, new level} pairs, into spellLevels before advancing classIndex.
            // After the last page the menu closes through openSelectedMenu.
            case -23:
                if (isActionKey()) {
                    clearGlobalFlag();
                    canvasView.redraw(graphics);
                    if (cursor != learnerIds.length - 1) {
                        cursor++;
                        for (int i = 0; i < spellUpgrades[learnerIds[cursor]][classIndex[learnerIds[cursor]] - 1].length; i++) {
                            spellLevels[learnerIds[cursor]][spellUpgrades[learnerIds[cursor]][classIndex[learnerIds[cursor]] - 1][i][0]] = (short) spellUpgrades[learnerIds[cursor]][classIndex[learnerIds[cursor]] - 1][i][1];
                        }
                        classIndex[learnerIds[cursor]]++;
                        break;
                    }
                    resetMenu();
                    openSelectedMenu();
                    clearGlobalFlag();
                }
                break;
            // Result pages chosen by phase. Phase 0 returns to the spell list. Phase 1 marks the
            // battle over and raises by one the level of the spell recorded in [4] for the acting
            // unit before updateWave. Phase 3 marks it over, and phase 4 cleans up and goes to
            // state -10.
            case -22:
                if (isActionKey()) {
                    switch (phase) {
                        case 0:
                            screenState = -80;
                            break;
                        case 1:
                            battleEnded = false;
                            battleOver = true;
                            spellLevels[unitTable[actionOrder[turnIndex]][0]][actionRecords[actionOrder[turnIndex]][4]]++;
                            updateWave();
                            break;
                        case 3:
                            battleOver = true;
                            updateWave();
                            break;
                        case 4:
                            screenState = -10;
                            // Cleanup. Reserved items return to list 0, then each unit's stat 5
                            // and stat 4 lose defenceBonus and attackBonus. Those bonuses are
                            // zeroed together with their timers, statusFlags and attacked.
                            // cursor 6 leaves the next command menu on its centre row.
                            for (int i = 0; i < cellStates.length; i++) {
                                if (cellStates[i][0] == 1) {
                                    addToEntry(0, cellStates[i][1], 1);
                                    cellStates[i][0] = 0;
                                }
                            }
                            for (int i = 0; i < unitTable.length; i++) {
                                unitStats[i][5] -= defenceBonus[i];
                                unitStats[i][4] -= attackBonus[i];
                                defenceBonus[i] = 0;
                                defenceTimer[i] = 0;
                                attackBonus[i] = 0;
                                attackTimer[i] = 0;
                                statusFlags[i] = 0;
                                attacked[i] = 0;
                            }
                            cursor = 6;
                            timer = 0;
                            canvasView.reset();
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Three-row menu. Row 0 calls showFirstEntry, except that tabs 4 and 5 go to crafting
            // (-82) with panelTab 0 or 1 and a 3-row window. Row 1 calls showCategoryEntry, and
            // row 2 and -7 close the menu. Up and down wrap over menuItems.
            case -19:
                if (isActionKey()) {
                    clearGlobalFlag();
                    if (count == 0) {
                        if (activeTab != 4 && activeTab != 5) {
                            showFirstEntry();
                        } else {
                            screenState = -82;
                            subState = 0;
                            cursor = 0;
                            count = 0;
                            scrollOffset = 0;
                            canvas.frameCounter = 0;
                            maxVisibleRows = 3;
                            if (activeTab == 4) {
                                panelTab = 0;
                            } else if (activeTab == 5) {
                                panelTab = 1;
                            }
                        }
                        canvasView.redraw(graphics);
                        System.gc();
                        break;
                    }
                    if (count == 2) {
                        menuItems = null;
                        resetMenu();
                        hintTimer = 1;
                        System.gc();
                        clearGlobalFlag();
                        break;
                    }
                    if (count == 1) {
                        showCategoryEntry();
                        canvasView.redraw(graphics);
                        System.gc();
                    }
                    break;
                }
                if (keyCode == -7) {
                    menuItems = null;
                    resetMenu();
                    hintTimer = 1;
                    System.gc();
                    clearGlobalFlag();
                    break;
                }
                if (keyCode == -1) {
                    clearGlobalFlag();
                    count--;
                    if (count < 0) {
                        count = (byte) (menuItems.length - 1);
                    }
                    break;
                }
                if (keyCode == -2) {
                    clearGlobalFlag();
                    count++;
                    if (count > menuItems.length - 1) {
                        count = 0;
                    }
                }
                break;
            case -16:
                if (isActionKey()) {
                    // Each dropItems row is {item id, list selector}, and this array maps selector
                    // 0 to list 0 and selector 1 to list 6. startBattle runs after all drops are
                    // credited.
                    byte[] listIds = {0, 6};
                    for (int i = 0; i < dropItems.length; i++) {
                        addToEntry(listIds[dropItems[i][1]], dropItems[i][0], 1);
                    }
                    startBattle();
                    clearGlobalFlag();
                }
                break;
            case -10:
                // Once messageFlag is 0, state -10 passes every key to the view's own handler.
                canvasView.handleKey(keyCode);
                break;
            // States 21, 22, 23, 25 and 55 hand the press to their own handlers, which take no
            // argument.
            case 21:
                updateBattle();
                break;
            case 22:
                updateMove();
                break;
            case 23:
                updateChoice();
                break;
            // Map choice. In phase 0, rows 1, 6 and 7 enter phases 1, 2 and 3, each with its own
            // location menu and map image. equipImages[0] is released and gc requested before the
            // new image is loaded into slot 1, so the old image can be collected first. Other rows
            // or phases ignore the action key.
            case 24:
                if (isActionKey()) {
                    clearGlobalFlag();
                    if (cursor == 1 && phase == 0) {
                        blinking = true;
                        phase = 1;
                        timer = 0;
                        cursor = 0;
                        menuItems = new String[]{"\u6768\u4e8e\u754f\u5bb6", " \u5546 \u94fa \u884c", "  \u836f    \u94fa ",
                                "  \u9152    \u697c ", "\u738b\u9756\u4e4b\u5b85", " \u94c1 \u5320 \u94fa",
                                " \u82b1    \u5e97"};
                        equipImages[0] = null;
                        System.gc();
                        equipImages[1] = GameScreen.loadImage("/map/1.png");
                        break;
                    }
                    if (cursor == 6 && phase == 0) {
                        blinking = true;
                        cursor = 0;
                        phase = 2;
                        timer = 0;
                        menuItems = new String[]{"  \u836f    \u94fa ", "  \u9152    \u697c ", " \u5927 \u5b85 \u9662",
                                " \u94c1 \u5320 \u94fa"};
                        equipImages[0] = null;
                        System.gc();
                        equipImages[1] = GameScreen.loadImage("/map/2.png");
                        break;
                    }
                    if (cursor == 7 && phase == 0) {
                        blinking = true;
                        cursor = 0;
                        phase = 3;
                        timer = 0;
                        menuItems = new String[]{"\u4e1c\u6e56\u4e66\u9662", "  \u9152    \u697c ", "  \u836f    \u94fa ",
                                " \u4e1c \u7801 \u5934", " \u5357 \u7801 \u5934", " \u94c1 \u5320 \u94fa"};
                        equipImages[0] = null;
                        System.gc();
                        equipImages[1] = GameScreen.loadImage("/map/3.png");
                    }
                    break;
                }
                // -1 and -3 move back and -2 and -4 forward, wrapping over menuItems. -7 or key 48
                // closes the map, clearing blinking and dropping equipImages.
                if (keyCode != -7 && keyCode != 48) {
                    if (keyCode != -1 && keyCode != -3) {
                        if (keyCode != -2 && keyCode != -4) {
                            break;
                        }
                        clearGlobalFlag();
                        cursor++;
                        if (cursor > menuItems.length - 1) {
                            cursor = 0;
                        }
                        break;
                    }
                    clearGlobalFlag();
                    cursor--;
                    if (cursor < 0) {
                        cursor = (byte) (menuItems.length - 1);
                    }
                    break;
                }
                resetMenu();
                clearGlobalFlag();
                blinking = false;
                equipImages = null;
                break;
            case 25:
                handleKey();
                break;
            // Save check. saveData[0] of 0 goes to state -11 and frees backgroundImages; 1 offers
            // a two-entry menu in state 41 with lastKey as its cursor. Any other value stays in
            // this state.
            case 40:
                clearGlobalFlag();
                if (canvas.saveData[0] == 0) {
                    screenState = -11;
                    backgroundImages = null;
                    break;
                }
                if (canvas.saveData[0] == 1) {
                    screenState = 41;
                    menuItems = new String[]{"\u518d\u63a5\u518d\u52b1", "\u9000\u51fa\u6e38\u620f"};
                    lastKey = 0;
                }
                break;
            case 41:
                // Entry 0 sets canvas.menuMode to 1, refreshes and starts loading; entry 1 resets
                // the game into state 0. The cursor stops at both ends.
                if (isActionKey()) {
                    if (lastKey == 0) {
                        canvas.menuMode = 1;
                        canvas.refresh();
                        canvas.startLoading();
                        break;
                    }
                    screenState = 0;
                    menuItems = null;
                    resetGame();
                    break;
                }
                if (keyCode == -1) {
                    if (lastKey != 0) {
                        lastKey--;
                    }
                    break;
                }
                if (keyCode == -2 && lastKey != menuItems.length - 1) {
                    lastKey++;
                }
                break;
            // Level-up sequence. timer walks actionOrder, and each press calls upgrade for the
            // next member's id. On the last member, setActionType runs for each member's level,
            // then the party ids are bubble-sorted by unitStats[id][8] in descending order, so
            // levels 3, 5, 4 become 5, 4, 3.
            case 45:
                if (isActionKey()) {
                    if (timer != actionOrder.length - 1) {
                        timer++;
                        upgrade(unitTable[actionOrder[timer]][0]);
                        break;
                    }
                    for (int i = 0; i < actionOrder.length; i++) {
                        setActionType(statTable[unitTable[actionOrder[i]][0]][8]);
                    }
                    byte[] partyIds = new byte[actionOrder.length];
                    for (byte n = 0; n < partyIds.length; n++) {
                        partyIds[n] = (byte) unitTable[actionOrder[n]][0];
                    }
                    // sort party members by descending level
                    for (byte pass = (byte) partyIds.length; pass > 0; pass--) {
                        for (byte n = 0; n < pass - 1; n++) {
                            if (unitStats[partyIds[n + 1]][8] > unitStats[partyIds[n]][8]) {
                                byte swap = partyIds[n];
                                partyIds[n] = partyIds[n + 1];
                                partyIds[n + 1] = swap;
                            }
                        }
                    }
                    // Every id in reserveIds whose statTable level is below the top party level
                    // is upgraded once. The screen then moves to phase 1 and state 65.
                    for (int i = 0; i < reserveIds.length; i++) {
                        if (statTable[reserveIds[i]][8] < unitStats[partyIds[0]][8]) {
                            upgrade(reserveIds[i]);
                        }
                    }
                    phase = 1;
                    screenState = 65;
                }
                break;
            // Turn intro. While phase is not 1, each press increments phase, reorders turns with
            // updateTurnOrder and adds income to gold. At phase 1 the press goes to the drop
            // screen (-16) when dropCount is positive, or straight to startBattle otherwise.
            case 50:
                if (isActionKey()) {
                    if (phase != 1) {
                        phase++;
                        updateTurnOrder();
                        gold += income;
                        clearGlobalFlag();
                        break;
                    }
                    if (dropCount > 0) {
                        screenState = -16;
                        clearGlobalFlag();
                        break;
                    }
                    startBattle();
                    clearGlobalFlag();
                }
                break;
            // Returns reserved battle items to list 0 and resets canvasView.scrollState before
            // going to state 50.
            case 51:
                if (isActionKey()) {
                    System.gc();
                    canvasView.scrollState = 0;
                    clearGlobalFlag();
                    for (int i = 0; i < cellStates.length; i++) {
                        if (cellStates[i][0] == 1) {
                            addToEntry(0, cellStates[i][1], 1);
                            cellStates[i][0] = 0;
                        }
                    }
                    screenState = 50;
                }
                break;
            case 55:
                updateSelection();
                break;
            // Confirm screen, taking keys only in subState 0. The action key shows subState 1. -7
            // with confirmFlag2 1 goes to the paid restore (-126); otherwise it returns to the
            // menu.
            case 100:
                if (subState == 0) {
                    if (isActionKey()) {
                        subState = 1;
                        canvasView.redraw(graphics);
                        break;
                    }
                    if (keyCode == -7) {
                        if (confirmFlag2 == 1) {
                            clearGlobalFlag();
                            screenState = -126;
                            subState = 0;
                            confirmFlag2 = 0;
                            break;
                        }
                        resetMenu();
                        cursor = 0;
                        count = 0;
                        timer = 0;
                        subState = 0;
                    }
                }
                break;
            // System menu. subState 3, set by row 4, makes the next action key start a reload:
            // state 127, a loading image with a random background index, and a GameInitThread with
            // argument 4. Row 0 closes (or clears cursor when it is 1), row 1 opens confirm
            // screen 100 with confirmFlag2 0, row 2 opens help and row 3 toggles canvas.soundOn.
            // Up and down wrap.
            case 110:
                if (isActionKey()) {
                    clearGlobalFlag();
                    if (subState == 3) {
                        screenState = 127;
                        canvas.backgroundImage = GameScreen.loadImage("/loading.png");
                        canvas.labelIndex = (byte) randomInt(12);
                        canvas.beginLoad();
                        new GameInitThread(this, 4);
                        break;
                    }
                    switch (count) {
                        case 0:
                            if (cursor == 1) {
                                cursor = 0;
                                break dispatch;
                            }
                            menuItems = null;
                            resetMenu();
                            clearGlobalFlag();
                            openSelectedMenu();
                            break dispatch;
                        case 1:
                            canvasView.redraw(graphics);
                            cursor = 0;
                            screenState = 100;
                            timer = 0;
                            subState = 0;
                            confirmFlag2 = 0;
                            break dispatch;
                        case 2:
                            enterHelp();
                            break dispatch;
                        case 3:
                            if (canvas.soundOn) {
                                canvas.soundOn = false;
                                break dispatch;
                            }
                            canvas.soundOn = true;
                            break dispatch;
                        case 4:
                            subState = 3;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (keyCode == -7) {
                    clearGlobalFlag();
                    if (cursor == 1) {
                        cursor = 0;
                        break;
                    }
                    menuItems = null;
                    resetMenu();
                    openSelectedMenu();
                    clearGlobalFlag();
                    break;
                }
                if (keyCode == -1) {
                    clearGlobalFlag();
                    count--;
                    if (count < 0) {
                        count = (byte) (menuItems.length - 1);
                    }
                    break;
                }
                if (keyCode == -2) {
                    clearGlobalFlag();
                    count++;
                    if (count > menuItems.length - 1) {
                        count = 0;
                    }
                }
                break;
            // Party menu for member actionOrder[cursor], chosen with -3/-4 and wrapping. Row 0
            // opens the slot chooser (-88), row 1 opens items with itemMode 0, and row 2 opens the
            // spell list (-80) with spellListMode 0. savedCursor keeps the member so the spell screens
            // can restore it.
            case 111:
                if (isActionKey()) {
                    clearGlobalFlag();
                    switch (count) {
                        case 0:
                            screenState = -88;
                            count = 0;
                            break dispatch;
                        case 1:
                            subState = 0;
                            itemMode = 0;
                            emptyTextOffset = 0;
                            resetToTop();
                            break dispatch;
                        case 2:
                            itemLists[4].removeAllElements();
                            actorB = actionOrder[cursor];
                            savedCursor = cursor;
                            setTabState(actionOrder[cursor]);
                            fillSpellList(actorB, cursor);
                            screenState = -80;
                            emptyTextOffset = 0;
                            spellListMode = 0;
                            scrollTop = 0;
                            selected = 0;
                            visibleRows = 3;
                            canvas.frameCounter = 0;
                            if (itemLists[4].size() > 0) {
                                initScrollText(new StringBuffer().append("\u6cd5\u529b\u6d88\u8017")
                                        .append(spellCosts[((int[]) itemLists[4].elementAt(selected))[0]][spellLevels[actorB][((int[]) itemLists[4]
                                        .elementAt(selected))[0]] - 1]).append("\u70b9 ")
                                        .append(descriptions[((int[]) itemLists[4].elementAt(selected))[0]][0])
                                        .append(spellPower[((int[]) itemLists[4].elementAt(selected))[0]][spellLevels[actorB][((int[]) itemLists[4]
                                        .elementAt(selected))[0]] - 1])
                                        .append(descriptions[((int[]) itemLists[4].elementAt(selected))[0]][1]).toString(), 34,
                                        145 - emptyTextOffset, 108, 66);
                            }
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                // Closing calls applyEquipBonus mode 1 for all four members before the menu is
                // torn down.
                if (keyCode == -7) {
                    for (int i = 0; i < 4; i++) {
                        applyEquipBonus(statTable, i, 1);
                    }
                    menuItems = null;
                    canvas.menuOffset = 0;
                    resetMenu();
                    clearGlobalFlag();
                    break;
                }
                if (keyCode == -1) {
                    clearGlobalFlag();
                    count--;
                    if (count < 0) {
                        count = (byte) (menuItems.length - 1);
                    }
                    armed = 1;
                    break;
                }
                if (keyCode == -2) {
                    clearGlobalFlag();
                    count++;
                    if (count > menuItems.length - 1) {
                        count = 0;
                    }
                    downArrowFrame = 1;
                    break;
                }
                if (keyCode == -3) {
                    if (cursor != 0) {
                        cursor--;
                    } else {
                        cursor = (byte) (actionOrder.length - 1);
                    }
                    clearGlobalFlag();
                    break;
                }
                if (keyCode == -4) {
                    if (cursor != actionOrder.length - 1) {
                        cursor++;
                    } else {
                        cursor = 0;
                    }
                    clearGlobalFlag();
                }
                break;
            default:
                break;
        }
        // After any branch, the action key clears the global flag once more, even where the branch
        // already cleared it.
        if (isActionKey()) {
            clearGlobalFlag();
        }
    }
}
