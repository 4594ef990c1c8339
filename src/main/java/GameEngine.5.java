/*
 * Drives the item menu, tab menus and the battle item step through a state machine, keeping all
 * its state in the public fields below. screenState picks the screen and subState the step inside
 * it, and each handler call reads the position the previous call left there. Lists in itemLists
 * hold int[] entries whose [0] is an item id, and that id indexes itemTypes and the texts tables.
 * During battle, combatants and commands are walked by actor, and control passes on to beginTurn
 * or startRound. When battle ends, leaveBattle drops the loaded images and resumes the scene.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Tab and category numbers map to a texts row and an itemLists slot through the tables below; for
 * example, tab 1 reads texts[1] and itemLists[6], and tab 0 reads texts[0] and itemLists[0].
 */
public final class GameEngine extends ImageTools {
    // Entry indices of each menu tab
    public byte[][] menuEntries = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {0, 1, 2, 3, 4, 5, 6, 7, 8},
            {9, 10, 11, 12, 13, 14, 15, 16, 8}, {12, 13, 15, 16}, new byte[0], new byte[0], new byte[0]};
    // Text table used by each tab
    public byte[] tabTextTable = {0, 1, 1, 0, 2, 2};
    // Item list used by each tab
    public byte[] tabItemList = {0, 6, 6, 0, 1, 1};
    // Item list used by each category
    public byte[] categoryItemList = {0, 6, 1};
    public byte category = 0;
    public byte subMode = 0;
    public GameCanvas canvas;
    public MapScene scene;
    /**
     * Starts at 1; the handlers here set it to codes such as -121, -119, -75, -70, -26, 25 and
     * -11.
     */
    public byte screenState = 1;
    /**
     * Step inside the item menu: 0 browses the list, 1 picks a party member, 5 and 6 follow a use,
     * and 8 follows a use refused because the stats are full; confirm or back from any other value
     * returns to 0.
     */
    public byte subState = 0;
    public byte phase;
    public byte row;
    /**
     * While a party member is being picked this is an index into partyOrder, and openMenu reuses
     * it as the index into menuEntries[tab].
     */
    public byte cursor;
    public byte cursorScroll;
    public short animTick;
    /**
     * Each row describes one monster: [0] selects an entry of monsterImageIds, and when a new
     * round starts, rows whose [3] equals 4 keep their monsterFlags value.
     */
    public short[][] monsters;
    public Image[] monsterImages = null;
    /**
     * -1 marks nothing loaded; leaveBattle restores this value.
     */
    public byte loadedSlot = -1;
    public Image[] menuImages;
    public byte upPressed = 0;
    public byte downPressed = 0;
    /**
     * Entries are int[] with the item id at [0]; which list a tab uses comes from tabItemList, so
     * tabs 1 and 2 share itemLists[6].
     */
    public Vector[] itemLists = {new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(),
            new Vector<>(), new Vector<>()};
    /**
     * Number of list rows shown at once; down and up scrolling keep selected inside scrollTop to
     * scrollTop + visibleRows - 1.
     */
    public byte visibleRows = 4;
    public int itemId = 0;
    public byte battleMode = 0;
    // Usage type of each item id
    public byte[] itemTypes = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 4, 4, 3, 3, 3, 3, 3, 3};
    public byte listShiftY = 0;
    public byte itemChosen = 0;
    /**
     * One {kind, item id} row per party slot; using item 10 in battle stores {1, 10} for the
     * acting member.
     */
    public byte[][] actionQueue = {{0, 0}, {0, 0}, {0, 0}};
    public byte menuStep = 0;
    public Font font;
    public byte lineCount = 8;
    public int keyCode;
    public byte panelMode;
    public byte panelPage;
    public byte panelRow;
    public byte panelCol;
    public byte tab;
    public byte panelFlag;
    public Image[] battleImages;
    /**
     * Each row holds two current/limit pairs, [0] with [1] and [2] with [3]; the item checks treat
     * equality as nothing to restore.
     */
    public int[][] partyStats;
    public short[] monsterImageIds;
    /**
     * Rows below partySize are party members and rows from partySize on are enemies; a positive
     * [0] means still standing, and the search loops step over the rest.
     */
    public int[][] combatants;
    public byte partySize;
    public byte targetIndex;
    public byte actor;
    public byte itemTarget;
    public byte enemyIndex;
    public byte[] partyOrder;
    public byte[][] commands;
    public byte[] monsterFlags;
    public byte turnStep;
    /**
     * First visible list row; it moves only when selected would otherwise fall outside the visible
     * window.
     */
    public int scrollTop;
    public int selected;
    public String[][] texts;
    public byte roundState;

    public final void setPendingState(int state) {
        canvas.pendingState = state;
    }

    /**
     * Image i always belongs to monsters row i; for example, if monsters[0][0] is 2 and
     * monsterImageIds[2] is 7, slot 0 loads "/mon/7.png". Clearing the old array first lets the
     * previous images be collected before the new ones are allocated.
     */
    public final void loadMonsterImages() {
        monsterImages = null;
        monsterImages = new Image[monsters.length];
        for (int i1 = 0; i1 < monsters.length; i1++) {
            monsterImages[i1] = GameCanvas.loadImage(new StringBuffer().append("/mon/").append(monsterImageIds[monsters[i1][0]]).append(".png").toString());
        }
    }

    public final void loadCurrentArea() {
        // The current area index selects an area id from scene.areaIds, and that id is what
        // loadArea receives.
        loadArea(scene.areaIds[scene.currentArea]);
    }

    private void openMenu() {
        canvas.frameCount = 0;
        menuStep = 0;
        screenState = -121;
        cursor = 0;
        cursorScroll = 0;
        lineCount = 4;
        subState = 0;
        // Shows the text of the first entry of the current tab; for tab 2, menuEntries[2][0] is 9
        // and tabTextTable[2] is 1, so this shows texts[1][9].
        showText(texts[tabTextTable[tab]][menuEntries[tab][cursor]], 6, 138, 164, 80);
    }

    private void openCategory() {
        canvas.frameCount = 0;
        screenState = -119;
        cursor = 0;
        cursorScroll = 0;
        selected = 0;
        scrollTop = 0;
        subState = 0;
        visibleRows = 4;
        // The size is checked on the list tabItemList gives, while the entry is read from the list
        // categoryItemList gives; for categories 0 and 1 both tables point at the same list (0 and
        // 6), so the check covers the read.
        if (itemLists[tabItemList[category]].size() > 0) {
            if (category == 0) {
                showText(texts[0][((int[]) itemLists[categoryItemList[category]].elementAt(selected))[0]], 8, 5, 160, 80);
                return;
            }
            if (category == 1) {
                showText(texts[1][((int[]) itemLists[categoryItemList[category]].elementAt(selected))[0]], 8, 5, 160, 80);
            }
        }
    }

    /**
     * Handles one key per call and consumes it with clearKey before acting: confirm advances
     * subState, back steps back, up and down move through the list or the party, and left or right
     * switches tabs. The list index, scroll and tab it leaves behind are what the next call and
     * the drawing code work from.
     */
    private void handleItemMenu() {
        if (isConfirmPressed()) {
            clearKey();
            switch (subState) {
                case 0:
                    // Outside battle the item type decides the next step: type 1 goes to subState
                    // 2, type 3 to subState 3, and type 4 is applied at once, while types 0 and 2
                    // fall through to member selection below.
                    if (battleMode == 0 && tab == 0) {
                        if (itemLists[tabItemList[tab]].size() > 0) {
                            if (itemTypes[((int[]) itemLists[tabItemList[tab]].elementAt(selected))[0]] != 0
                                    && itemTypes[((int[]) itemLists[tabItemList[tab]].elementAt(selected))[0]] != 2) {
                                if (itemTypes[((int[]) itemLists[tabItemList[tab]].elementAt(selected))[0]] == 1) {
                                    subState = 2;
                                    return;
                                }
                                if (itemTypes[((int[]) itemLists[tabItemList[tab]].elementAt(selected))[0]] == 3) {
                                    subState = 3;
                                    return;
                                }
                                if (itemTypes[((int[]) itemLists[tabItemList[tab]].elementAt(selected))[0]] == 4) {
                                    itemId = ((int[]) itemLists[tabItemList[tab]].elementAt(selected))[0];
                                    // Items 12 and 13 are always applied to the first member in
                                    // partyOrder, whatever member was last picked.
                                    if (itemId == 12 || itemId == 13) {
                                        cursor = 0;
                                    }
                                    applyItem(partyStats, partyOrder[cursor]);
                                    // After an immediate use, selected is clamped to the last
                                    // index and then to zero, and scrollTop is pulled up so the
                                    // selection stays visible.
                                    if (selected > itemLists[tabItemList[tab]].size() - 1) {
                                        selected = itemLists[tabItemList[tab]].size() - 1;
                                    }
                                    if (selected < 0) {
                                        selected = 0;
                                        return;
                                    }
                                    if (selected < scrollTop) {
                                        scrollTop = selected;
                                        return;
                                    }
                                }
                                break;
                            }
                            itemId = ((int[]) itemLists[tabItemList[tab]].elementAt(selected))[0];
                            subState = 1;
                            cursor = 0;
                            System.gc();
                            return;
                        }
                        break;
                    }
                    // Item chosen during battle
                    if (tab == 0 && itemLists[tabItemList[tab]].size() > 0) {
                        // In battle, any type other than 0 or 1 goes to subState 3; the remaining
                        // items are either queued at once (item 10) or need a target.
                        if (itemTypes[((int[]) itemLists[tabItemList[tab]].elementAt(selected))[0]] != 0
                                && itemTypes[((int[]) itemLists[tabItemList[tab]].elementAt(selected))[0]] != 1) {
                            subState = 3;
                            return;
                        }
                        itemId = (byte) ((int[]) itemLists[tabItemList[tab]].elementAt(selected))[0];
                        // Item 10 needs no target: it is queued for the current actor and one is
                        // removed from itemLists[0] right away, then the turn passes on.
                        if (itemId == 10) {
                            commands[actor][5] = (byte) itemId;
                            actionQueue[actor][0] = 1;
                            actionQueue[actor][1] = commands[actor][5];
                            removeItem(0, actionQueue[actor][1], 1);
                            commands[actor][1] = 0;
                            actor++;
                            // Skip defeated party members
                            while (actor <= partySize - 1 && combatants[actor][0] <= 0) {
                                actor++;
                            }
                            // Once every party member has a command, monster flags are cleared
                            // (except where [3] is 4), the target is reset and the round starts.
                            if (actor > partySize - 1) {
                                for (int i1 = 0; i1 < monsters.length; i1++) {
                                    if (monsters[i1][3] != 4) {
                                        monsterFlags[i1] = 0;
                                    }
                                }
                                targetIndex = -1;
                                startRound();
                                clearKey();
                                return;
                            }
                            // The next enemy to act is the first standing combatant from partySize
                            // onward; the loop needs at least one, or it runs past the end of the
                            // array.
                            enemyIndex = partySize;
                            while (combatants[enemyIndex][0] <= 0) {
                                enemyIndex++;
                            }
                            beginTurn();
                            clearKey();
                            return;
                        }
                        // Other items wait for a target: screenState -75 starts target choice,
                        // with itemTarget on the first standing combatant from index 0.
                        itemChosen = 1;
                        commands[actor][5] = (byte) itemId;
                        screenState = -75;
                        itemTarget = 0;
                        while (combatants[itemTarget][0] <= 0) {
                            itemTarget++;
                        }
                        subState = 0;
                        return;
                    }
                    break;
                case 1:
                    itemId = ((int[]) itemLists[tabItemList[tab]].elementAt(selected))[0];
                    if (itemId == 10) {
                        applyItem(partyStats, partyOrder[cursor]);
                        subState = 5;
                        return;
                    }
                    // Ids 0 to 2 need [0] below its limit [1], ids 4 to 6 need [2] below [3], and
                    // ids 3 and 7 need either pair not full. For example, a row {30, 50, 10, 10}
                    // accepts id 1 but sends id 4 to subState 8.
                    if (itemId != 0 && itemId != 1 && itemId != 2) {
                        if (itemId != 4 && itemId != 5 && itemId != 6) {
                            if (itemId != 3 && itemId != 7) {
                                break;
                            }
                            // Nothing to restore when both values are full
                            if (partyStats[partyOrder[cursor]][0] == partyStats[partyOrder[cursor]][1] && partyStats[partyOrder[cursor]][2] == partyStats[partyOrder[cursor]][3]) {
                                subState = 8;
                                return;
                            }
                            applyItem(partyStats, partyOrder[cursor]);
                            subState = 5;
                            return;
                        }
                        if (partyStats[partyOrder[cursor]][2] != partyStats[partyOrder[cursor]][3]) {
                            applyItem(partyStats, partyOrder[cursor]);
                            subState = 5;
                            return;
                        }
                        subState = 8;
                        return;
                    }
                    if (partyStats[partyOrder[cursor]][0] != partyStats[partyOrder[cursor]][1]) {
                        applyItem(partyStats, partyOrder[cursor]);
                        subState = 5;
                        return;
                    }
                    subState = 8;
                    return;
                case 5:
                case 6:
                    // One of the used item is taken from the tab's list; for example, with 3
                    // entries and selected 2, the list drops to 2 and selected becomes 1, and an
                    // emptied list gives -1, which is then raised to 0.
                    removeItem(tabItemList[tab], itemId, 1);
                    if (selected > itemLists[tabItemList[tab]].size() - 1) {
                        selected = itemLists[tabItemList[tab]].size() - 1;
                    }
                    if (selected < 0) {
                        selected = 0;
                    } else if (selected < scrollTop) {
                        scrollTop = selected;
                    }
                    // Goes back to the item list on tab 0 with subState 4 and cursor 1, the same
                    // layout openItemList sets up.
                    listShiftY = 0;
                    screenState = 25;
                    subState = 4;
                    cursor = 1;
                    visibleRows = 4;
                    tab = 0;
                    if (itemLists[tabItemList[tab]].size() > 0) {
                        showText(texts[tabTextTable[tab]][((int[]) itemLists[tabItemList[tab]].elementAt(selected))[0]], 34, 145 - listShiftY, 106, 66);
                        return;
                    }
                    break;
                // A refused use returns to picking a party member so another member can be chosen.
                case 8:
                    subState = 1;
                    return;
                default:
                    subState = 0;
                    return;
            }
        } else if (keyCode != -3 && keyCode != -4) {
            if (keyCode == -7) {
                // Back key
                clearKey();
                switch (subState) {
                    case 0:
                        // Back from the list leaves to screen 1 outside battle; in battle it
                        // restarts the actor's turn with phase 9.
                        if (battleMode == 0) {
                            setScreen((byte) 1);
                            cursor = 1;
                            return;
                        }
                        beginTurn();
                        phase = 9;
                        return;
                    case 1:
                        if (battleMode == 0) {
                            listShiftY = 0;
                            screenState = 25;
                            subState = 4;
                            cursor = 1;
                            visibleRows = 4;
                            tab = 0;
                            showText(texts[tabTextTable[tab]][((int[]) itemLists[tabItemList[tab]].elementAt(selected))[0]], 34, 145 - listShiftY, 106, 66);
                            return;
                        }
                        break;
                    case 5:
                    case 6:
                        // Back after a use still removes the item, exactly as confirm does.
                        removeItem(tabItemList[tab], itemId, 1);
                        if (selected > itemLists[tabItemList[tab]].size() - 1) {
                            selected = itemLists[tabItemList[tab]].size() - 1;
                        }
                        if (selected < 0) {
                            selected = 0;
                        } else if (selected < scrollTop) {
                            scrollTop = selected;
                        }
                        listShiftY = 0;
                        screenState = 25;
                        subState = 4;
                        cursor = 1;
                        visibleRows = 4;
                        tab = 0;
                        if (itemLists[tabItemList[tab]].size() > 0) {
                            showText(texts[tabTextTable[tab]][((int[]) itemLists[tabItemList[tab]].elementAt(selected))[0]], 34, 145 - listShiftY, 106, 66);
                            return;
                        }
                        break;
                    case 8:
                        subState = 1;
                        return;
                    default:
                        subState = 0;
                        return;
                }
            } else {
                if (keyCode == -2) {
                    // Down key
                    switch (subState) {
                        case 0:
                            clearKey();
                            // Down wraps from the last entry to the first and resets the scroll.
                            // Otherwise the window follows the selection: with 6 entries, 4 rows
                            // and scrollTop 0, moving from 3 to 4 sets scrollTop to 1.
                            if (selected != itemLists[tabItemList[tab]].size() - 1) {
                                selected++;
                            } else {
                                selected = 0;
                                scrollTop = 0;
                            }
                            if (selected >= visibleRows + scrollTop) {
                                scrollTop = selected - visibleRows + 1;
                            }
                            // With a single entry the selection cannot change, so the text is only
                            // refreshed when there are at least two.
                            if (itemLists[tabItemList[tab]].size() > 1) {
                                showText(texts[tabTextTable[tab]][((int[]) itemLists[tabItemList[tab]].elementAt(selected))[0]], 34, 145 - listShiftY, 106, 66);
                            }
                            downPressed = 1;
                            return;
                        case 1:
                            clearKey();
                            // Member selection wraps over partyOrder and only responds outside
                            // battle.
                            if (battleMode == 0) {
                                if (cursor != partyOrder.length - 1) {
                                    cursor++;
                                    return;
                                }
                                cursor = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (keyCode == -1) {
                    // Up key
                    switch (subState) {
                        case 0:
                            clearKey();
                            if (selected != 0) {
                                selected--;
                            } else if (itemLists[tabItemList[tab]].size() > 0) {
                                // Up from the first entry wraps to the last and scrolls so the
                                // last page fills the window; with 6 entries and 4 rows, selected
                                // becomes 5 and scrollTop 2.
                                selected = (byte) (itemLists[tabItemList[tab]].size() - 1);
                                scrollTop = (byte) (itemLists[tabItemList[tab]].size() < visibleRows ? 0 : itemLists[tabItemList[tab]].size() - visibleRows);
                            }
                            if (selected < scrollTop) {
                                scrollTop = selected;
                            }
                            if (itemLists[tabItemList[tab]].size() > 1) {
                                showText(texts[tabTextTable[tab]][((int[]) itemLists[tabItemList[tab]].elementAt(selected))[0]], 34, 145 - listShiftY, 106, 66);
                            }
                            upPressed = 1;
                            return;
                        case 1:
                            clearKey();
                            if (battleMode == 0) {
                                if (cursor != 0) {
                                    cursor--;
                                    return;
                                }
                                cursor = (byte) (partyOrder.length - 1);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            // Left or right key switches between the two tabs
            clearKey();
            // Only tabs 0 and 1 toggle, and only outside battle; the list position restarts at the
            // top because the two tabs read different lists.
            if (battleMode == 0) {
                if (tab == 0) {
                    tab = 1;
                } else if (tab == 1) {
                    tab = 0;
                }
                scrollTop = 0;
                selected = 0;
                if (itemLists[tabItemList[tab]].size() > 0) {
                    showText(texts[tabTextTable[tab]][((int[]) itemLists[tabItemList[tab]].elementAt(selected))[0]], 34, 145 - listShiftY, 106, 66);
                    return;
                }
            }
        }
    }

    /**
     * Starts a turn step: phase 6 with screen -70, and the frame counter and step counters reset
     * so the turn sequence begins from its start.
     */
    private void beginTurn() {
        phase = 6;
        screenState = -70;
        turnStep = 0;
        canvas.frameCount = 0;
        subState = 0;
    }

    /**
     * Clears the movement state and the menu, battle and monster image arrays, so they can be
     * collected before scene.resume() runs.
     */
    public final void leaveBattle() {
        animTick = 0;
        loadedSlot = -1;
        scene.moveState = 0;
        System.gc();
        screenState = -11;
        menuImages = null;
        battleImages = null;
        monsterImages = null;
        System.gc();
        scene.resume();
    }

    /**
     * Opens screen -26 with the list position at the top and a 4-row window.
     */
    private void openList() {
        screenState = -26;
        scrollTop = 0;
        selected = 0;
        visibleRows = 4;
        canvas.frameCount = 0;
    }

    /**
     * Opens the item list on tab 0 and shows the first entry's text only when that list has
     * entries, since elementAt(0) needs one.
     */
    private void openItemList() {
        screenState = 25;
        visibleRows = 4;
        scrollTop = 0;
        selected = 0;
        canvas.frameCount = 0;
        tab = 0;
        if (itemLists[tabItemList[tab]].size() > 0) {
            showText(texts[tabTextTable[tab]][((int[]) itemLists[tabItemList[tab]].elementAt(selected))[0]], 34, 145 - listShiftY, 106, 66);
        }
    }

    /**
     * Handlers call this before acting so that one press is handled only once.
     */
    public static void clearKey() {
        GameCanvas.keyPressed = false;
    }
}
