/*
 * Routes every key press for a menu- and battle-driven game screen, choosing a branch from the
 * byte field phase. The branches cover buying and selling items for gold, paying 500 gold to
 * refill party values, changing equipment, browsing and casting skills, battle command and target
 * selection, level-up skill unlocks, save and load, reward pickup and the system and party menus.
 * handleKey first stores the key and handles two early exits, then switches on phase; within a
 * phase, subState steps through dialogs. All state is held in public fields shared with the host
 * object and drawing code: cursors (cursor, cursorIndex, comboCount, scrollTop, groupIndex,
 * colIndex), party values in stats and grid, inventory in the itemLists vectors, and per-actor
 * battle plans in actionTable and damageTable. Most branches call clearKeyLatch so one press is
 * handled once, and the method clears the latch again at the end if isSpecialKey still reports
 * true.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameView extends SpriteDrawer {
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
     * Indexed by category; the itemLists index that bought items are added to, and the list whose
     * help text is shown when an item target is cancelled in phase -75.
     */
    public byte[] altFlags = {0, 1, 1, 0, 1, 1};
    /**
     * Maps tabIndex (0 or 1) to the itemLists vector shown in the sell list; with {0, 1}, tab 0
     * sells from list 0 and tab 1 from list 1.
     */
    public byte[] listSubIndex = {0, 1};
    public byte tabIndex = 0;
    /**
     * One row per party member with four slots; -1 marks an empty slot. Slot 0 feeds stats[4],
     * slots 1 and 2 feed stats[5], and slot 3 feeds the maxima stats[1] and stats[3] and holds the
     * ids 56 to 60 that get special icon, cornerFlags and difficulty handling.
     */
    public short[][] equipSlots = {{-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}};
    public byte[][][] charTypes;
    public byte frameGroup = 0;
    /**
     * Quantity chosen in the buy and sell dialogs; reset to 1 when a dialog opens and bounded by
     * what gold buys when buying, or by the stack count when selling.
     */
    public int buyCount = 1;
    public GameHost host;
    public ScreenEffect avatar;
    /**
     * Picks the branch of handleKey's switch; branches move between screens by assigning it.
     */
    public byte phase = 1;
    /**
     * Step inside the current phase; in the buy phase, for example, 0 browses, 1 chooses a
     * quantity, 2 reports too little gold, 3 confirms and 4 reports the purchase.
     */
    public byte subState = 0;
    public byte cursor;
    public byte groupIndex;
    public byte colIndex;
    public byte activeSlot;
    public byte cursorIndex;
    public byte scrollOffset;
    public short timer;
    /**
     * Spent by the inn and by buying, raised by selling and by coins on the result screen; every
     * spend path checks the amount first.
     */
    public int gold = 0;
    public int coins = 0;
    /**
     * One row per battle slot; [0] is the member id used to index skillLevels, and a [3] of 4
     * keeps that slot's clearedFlags when a round starts.
     */
    public short[][] actorStates;
    public Image[] iconImages = null;
    public String[] menuItems;
    public byte choice2 = -1;
    public Image[] animationFrames;
    public Image[] battleImages;
    public Image[] backImages;
    public Image[] effectImages;
    public Image[] faceImages;
    public byte animateA = 0;
    public byte animateB = 0;
    /**
     * Lists of int[] entries where [0] is an id and [1] a count. Lists 0 and 1 are sold from, list
     * 1 also receives equipment, list 2 holds equipment candidates (id 100 removes the worn item),
     * list 4 holds the skill list and list 6 receives type-1 rewards.
     */
    public Vector[] itemLists = {new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(),
            new Vector<>(), new Vector<>()};
    /**
     * Rows visible in comboCount lists; scrollTop is kept so comboCount stays between scrollTop
     * and scrollTop + frameStyle - 1. Skill lists use 3 and item lists 4.
     */
    public byte frameStyle = 4;
    public byte dialogLock = 0;
    public byte colIndex2 = 0;
    public byte hasTarget = 0;
    public byte savedCategory = 0;
    public int frameTick = 0;
    public int charIndex = 0;
    public byte defaultMode = 0;
    public byte flash = 0;
    /**
     * Indexed by skill id; outside battle a skill can only be aimed when its entry is 1, otherwise
     * the skill list moves to subState 3.
     */
    public byte[] defenseMod = {0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public byte innReturn = 0;
    public byte emptyOffset = 0;
    public byte counter = 0;
    /**
     * One row per party battle index 0 to 2: [0] is 1 while an item chosen for that actor has
     * already been taken from list 0, and [1] is its id. Phases -22 and 51 return such items with
     * addEntry and clear the flag.
     */
    public byte[][] costTable = {{0, 0}, {0, 0}, {0, 0}};
    /**
     * Price factor in tenths: 10 charges the listed price and 15, set when buying from the battle
     * command, charges 150%.
     */
    public byte maxCount = 10;
    public byte shopFromBattle = 0;
    public byte colorIndex = 0;
    public byte[][][][] skillUnlockTable;
    public byte drawFlagA = 0;
    public byte drawFlagB = 0;
    public byte resultFlag = 0;
    public int[][] damageTable;
    public byte[] rateTable;
    public short[] valueTable;
    public int lastTick;
    public byte visibleRows;
    public int keyCode;
    public byte sceneFlag;
    public byte exitFlag;
    public byte hintTimer;
    public String promptText;
    public byte category;
    public short[][] equipIconIds;
    /**
     * Per-member values outside battle: [0] with maximum [1] and [2] with maximum [3] are refilled
     * by the inn, [4] and [5] receive equipment bonuses, and [8] must reach hpTable[id] before an
     * item can be worn.
     */
    public int[][] stats;
    /**
     * Per battle slot, party first (0 to partyCount - 1) and enemies after. [0] above zero means
     * the slot can act or be targeted, [1] and [3] cap [0] and [2], [4] of the actor minus [5] of
     * the target drives damage, and [8] is used for ranking.
     */
    public int[][] grid;
    public byte partyCount;
    public byte[] levelUpMembers;
    public byte optionIndex;
    public byte turnIndex;
    public byte currentIndex;
    public byte targetIndex;
    public byte enemySlot;
    /**
     * Member ids in party order; cursor and cursorIndex index it in the party, equipment and skill
     * phases.
     */
    public byte[] order;
    public byte[] reserveMembers;
    /**
     * Per party slot battle plan: [0] action kind (0 from option 6, 1 skill, 2 from option 9, 3
     * skip), [1] target slot, [2] target kind, [4] skill id, [5] item id, [6] rate from rateTable
     * and [7] a further factor in tenths.
     */
    public byte[][] actionTable;
    /**
     * Per party slot; a value of 2 makes the turn advance skip the actor and lets phase -70 only
     * confirm a fixed action for it.
     */
    public byte[] actionDone;
    public byte[] statusTurns;
    public int[] defenseBuffs;
    public int[] attackBuffs;
    public byte[] defenseBuffTurns;
    public byte[] attackBuffTurns;
    public byte[] clearedFlags;
    public byte[] learnedCounts;
    public boolean learningSkill;
    /**
     * Level per [member][skill]; level 1 reads column 0 of elementTable and bonusTableB, so the
     * column index is always level - 1.
     */
    public short[][] skillLevels;
    /**
     * Cost per [skill][level - 1], compared with the caster's value [2] before a skill can be
     * aimed.
     */
    public short[][] elementTable;
    /**
     * Effect value per [skill][level - 1]; added to damage, used as a percentage of [1], or used
     * as is, depending on the skill.
     */
    public short[][] bonusTableB;
    public String[][] cellTexts;
    /**
     * Target kind per skill id: 0 one enemy, 1 all enemies, 2 one party member, 3 the whole party.
     */
    public byte[] enemyIds;
    public byte rateIndex;
    public boolean actionFinished;
    public byte viewMode;
    public int scrollTop;
    public int comboCount;
    /**
     * Per item id: [0] goes to stats[4], [1] to stats[5], [2] to the maximum stats[1] and [3] to
     * the maximum stats[3].
     */
    public short[][] equipBonuses;
    public int[][] itemPrices;
    public String[] titleText;
    public String[] helpTexts;
    public int battleCount;
    public byte rewardCount;
    /**
     * Rows of {id, type}; type indexes the listTypes array of phase -16.
     */
    public byte[][] rewardItems;
    /**
     * Per item id, the minimum stats[8] a member needs to wear it.
     */
    public byte[] hpTable;
    /**
     * Per-index multiplier in kind-0 damage; accessory 59 sets it to 2 for its wearer, and 2 also
     * blocks the skill command in phase -70.
     */
    public byte[] cornerFlags;
    public byte difficulty;
    public String[] accessoryNames;
    public byte difficulty2;
    public byte bossPhase;
    public byte menuLayer;

    // Dispatches a key press according to the current phase.
    public final void handleKey(int nKey) {
        // Kept for other code; the switch below reads nKey directly.
        this.keyCode = nKey;
        // Key 48 in phase 98 closes an overlay the host drove: menuItems, phase and host state
        // come back from the host's saved values, then either the main menu is shown (state 60) or
        // sound resumes at host.soundLevel. The return skips the phase switch and the final latch
        // clear.
        if (phase == 98 && nKey == 48) {
            menuItems = host.menuItems;
            phase = host.savedState;
            host.state = host.previousState;
            if (host.state == 60) {
                host.showMainMenu();
            } else if (host.soundActive) {
                host.startSound(host.soundLevel, true);
            }
            clearKeyLatch();
            return;
        } else if (phase == -10 && exitFlag > 0) {
            exitFlag = (byte) 0;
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
                if (isSpecialKey()) {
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
                                choice2 = (byte) -1;
                                subState = (byte) 1;
                                for (index = 0; index < 4; index = (byte) (index + 1)) {
                                    if (equipSlots[index][3] != (short) -1) {
                                       int i = (byte) 1;
                                        stats[index][i] = stats[index][i] - equipBonuses[equipSlots[index][3]][2];
                                        i = (byte) 3;
                                        stats[index][i] = stats[index][i] - equipBonuses[equipSlots[index][3]][3];
                                    }
                                }
                                avatar.startTransition(graphics);
                                // Charged only after the check above, so gold stays at or above
                                // zero.
                                gold -= 500;
                                break;
                            }
                            menuItems = null;
                            choice2 = (byte) -1;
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
            // Buying. The unit price is itemPrices[categoryIds[category]][id] * maxCount / 10 in
            // integer arithmetic: price 33 at maxCount 15 gives 495 / 10 = 49.
            case -121:
                if (isSpecialKey()) {
                    clearKeyLatch();
                    // Confirm walks 0, 1 (quantity), 3 (confirm), 4 (done), back to 0 when one
                    // unit is affordable, or 0, 2, 0 when it is not.
                    if (subState == 0) {
                        if (gold >= ((itemPrices[categoryIds[category]][indexTable[category][cursorIndex]] * maxCount) / 10)) {
                            buyCount = (byte) 1;
                            subState = (byte) 1;
                        } else {
                            avatar.startTransition(graphics);
                            subState = (byte) 2;
                        }
                    } else if (subState == 1) {
                       subState = (byte) 3;
                    } else if (subState == 2) {
                       subState = (byte) 0;
                    } else if (subState == 3) {
                        subState = (byte) 4;
                        // Adds buyCount units to list altFlags[category] and charges unit price
                        // times count; buyCount never exceeds gold divided by the unit price, so
                        // gold stays non-negative.
                        addEntry(altFlags[category], indexTable[category][cursorIndex], buyCount);
                        gold -= ((itemPrices[categoryIds[category]][indexTable[category][cursorIndex]] * maxCount) / 10) * buyCount;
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
                            avatar.startTransition(graphics);
                            System.gc();
                        } else {
                            startTargetSelect();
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
                    // predecessor.
                    if (groupIndex > 0 && colIndex == (byte) (charTypes[frameGroup][groupIndex].length - 1)) {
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
                    } else if (subState == 1 && buyCount != gold / ((itemPrices[categoryIds[category]][indexTable[category][cursorIndex]] * maxCount) / 10)) {
                        buyCount++;
                    }
                    // count1 totals the entries in rows 0 to groupIndex; reaching it means the
                    // cursor entered the next row. With row lengths 3 and 4, groupIndex 0 gives
                    // count1 3, so cursorIndex 3 moves to group 1. Group 3 is the last.
                    int count1 = 0;
                    for (int row = 0; row <= groupIndex; row++) {
                        count1 += charTypes[frameGroup][row].length;
                    }
                    if (groupIndex < 3 && cursorIndex == count1) {
                        groupIndex = (byte) (groupIndex + 1);
                    }
                }
                break;
            // Selling from the list picked by tabIndex. Confirm walks 0, 1, 2, 3 and the sale
            // happens on 3; entries whose id is above 55 go to subState 4, which confirm only
            // closes.
            case -119:
                if (isSpecialKey()) {
                    switch (subState) {
                        case 0:
                            if (itemLists[listSubIndex[tabIndex]].size() != 0) {
                                // battleCount is reused here to hold the highlighted entry's id.
                                battleCount = ((int[]) itemLists[listSubIndex[tabIndex]].elementAt(comboCount))[0];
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
                            battleCount = ((int[]) itemLists[listSubIndex[tabIndex]].elementAt(comboCount))[0];
                            removeEntry(listSubIndex[tabIndex], battleCount, buyCount);
                            // Pays a quarter of itemPrices[tabIndex][id] per unit, rounded down
                            // before multiplying: price 130 gives 32 per unit, so 3 units pay 96.
                            gold += (itemPrices[tabIndex][battleCount] / 4) * buyCount;
                            subState = (byte) 0;
                            // Removing the last units can shrink the list; comboCount is clamped
                            // to the new end, and an empty list yields -1, which is raised to 0.
                            if (comboCount > itemLists[listSubIndex[tabIndex]].size() - 1) {
                                comboCount = itemLists[listSubIndex[tabIndex]].size() - 1;
                            }
                            if (comboCount < 0) {
                                comboCount = 0;
                            } else if (comboCount < scrollTop) {
                                scrollTop = comboCount;
                            }
                            // Help text appears only on tab 0 and only while the list has entries,
                            // since elementAt on an empty Vector throws.
                            if (itemLists[listSubIndex[tabIndex]].size() > 0 && tabIndex == 0) {
                                initScrollingText(helpTexts[((int[]) itemLists[listSubIndex[tabIndex]].elementAt(comboCount))[0]], 8, 5, 224, 80);
                            }
                            avatar.startTransition(graphics);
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
                        if (comboCount != 0) {
                            comboCount--;
                        } else if (itemLists[listSubIndex[tabIndex]].size() > 0) {
                            comboCount = (byte) (itemLists[listSubIndex[tabIndex]].size() - 1);
                            scrollTop = (byte) (itemLists[listSubIndex[tabIndex]].size() < frameStyle ? 0 : itemLists[listSubIndex[tabIndex]].size() - frameStyle);
                        }
                        if (comboCount < scrollTop) {
                            scrollTop = comboCount;
                        }
                        if (itemLists[listSubIndex[tabIndex]].size() > 0 && tabIndex == 0) {
                            initScrollingText(helpTexts[((int[]) itemLists[listSubIndex[tabIndex]].elementAt(comboCount))[0]], 8, 5, 224, 80);
                        }
                        animateA = (byte) 1;
                    } else if (subState == 1 && buyCount != (byte) 1) {
                        buyCount--;
                    }
                } else if (nKey == -2) {
                    if (subState == 0) {
                        clearKeyLatch();
                        if (comboCount != itemLists[listSubIndex[tabIndex]].size() - 1) {
                            comboCount++;
                        } else {
                            comboCount = (byte) 0;
                            scrollTop = (byte) 0;
                        }
                        // Scrolls one row once the cursor passes the last visible row: comboCount
                        // 4 with frameStyle 4 and scrollTop 0 gives scrollTop 1.
                        if (comboCount >= frameStyle + scrollTop) {
                            scrollTop = comboCount - frameStyle + 1;
                        }
                        if (itemLists[listSubIndex[tabIndex]].size() > 0 && tabIndex == 0) {
                            initScrollingText(helpTexts[((int[]) itemLists[listSubIndex[tabIndex]].elementAt(comboCount))[0]], 8, 5, 224, 80);
                        }
                        animateB = (byte) 1;
                    } else if (subState == 1 && buyCount != ((int[]) itemLists[listSubIndex[tabIndex]].elementAt(comboCount))[1]) {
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
                        comboCount = (byte) 0;
                        if (itemLists[listSubIndex[tabIndex]].size() > 0 && tabIndex == 0) {
                            initScrollingText(helpTexts[((int[]) itemLists[listSubIndex[tabIndex]].elementAt(comboCount))[0]], 8, 5, 224, 80);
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
                        comboCount = (byte) 0;
                        if (itemLists[listSubIndex[tabIndex]].size() > 0 && tabIndex == 0) {
                            initScrollingText(helpTexts[((int[]) itemLists[listSubIndex[tabIndex]].elementAt(comboCount))[0]], 8, 5, 224, 80);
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
                        avatar.startTransition(graphics);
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
            // wrapping. Reaching slot 3 maps the worn accessory id 56 to 60 onto difficulty2 0 to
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
                            difficulty2 = (byte) 0;
                        } else if (equipSlots[order[cursor]][3] == 57) {
                            difficulty2 = (byte) 1;
                        } else if (equipSlots[order[cursor]][3] == 58) {
                            difficulty2 = (byte) 2;
                        } else if (equipSlots[order[cursor]][3] == 59) {
                            difficulty2 = (byte) 3;
                        } else if (equipSlots[order[cursor]][3] == 60) {
                            difficulty2 = (byte) 4;
                        }
                        timer = (short) 0;
                    }
                } else if (nKey == -7) {
                    // Back goes to the party menu (phase 111) and resets host.frameCount.
                    clearKeyLatch();
                    phase = (byte) 111;
                    cursorIndex = (byte) 0;
                    host.frameCount = 0;
                } else if (isSpecialKey()) {
                    // Confirm calls refreshEquipList, then filterList for member order[cursor] and
                    // slot cursorIndex.
                    refreshEquipList();
                    filterList(order[cursor], cursorIndex);
                }
                break;
            // Skill list. flash 0 means it was opened from the party menu and flash 1 from the
            // battle command; entries of itemLists[4] hold the skill id in [0].
            case -80:
                if (isSpecialKey()) {
                    clearKeyLatch();
                    switch (subState) {
                        case 0:
                            if (itemLists[4].size() > 0) {
                                switch (flash) {
                                    case 0:
                                        if (defenseMod[((int[]) itemLists[4].elementAt(comboCount))[0]] == (byte) 1) {
                                            // The cost is elementTable[id][level - 1] with level =
                                            // skillLevels[hasTarget][id]. A cost above the
                                            // caster's current stats[2] moves to subState 2
                                            // instead of choosing a target.
                                            if (elementTable[((int[]) itemLists[4].elementAt(comboCount))[0]][skillLevels[hasTarget][((int[]) itemLists[4].elementAt(comboCount))[0]] - 1] > stats[hasTarget][2]) {
                                                subState = (byte) 2;
                                                colorIndex = cursor;
                                                break;
                                            }
                                            subState = (byte) 1;
                                            charIndex = (byte) ((int[]) itemLists[4].elementAt(comboCount))[0];
                                            cursorIndex = (byte) 0;
                                            colorIndex = cursor;
                                            break;
                                        }
                                        subState = (byte) 3;
                                        colorIndex = cursor;
                                        break;
                                    case 1:
                                        // In battle the same cost is checked against the actor's
                                        // grid[currentIndex][2] rather than stats.
                                        if (elementTable[((int[]) itemLists[4].elementAt(comboCount))[0]][skillLevels[hasTarget][((int[]) itemLists[4].elementAt(comboCount))[0]] - 1] > grid[currentIndex][2]) {
                                            subState = (byte) 2;
                                            colorIndex = cursor;
                                            break;
                                        }
                                        colorIndex = cursor;
                                        charIndex = (byte) ((int[]) itemLists[4].elementAt(comboCount))[0];
                                        // enemyIds of the skill picks the targeting: 0 one enemy
                                        // through phase -72, 1 all enemies at once, 2 one party
                                        // member through phase -75, 3 the whole party at once.
                                        switch (enemyIds[charIndex]) {
                                            case 0:
                                                phase = (byte) -72;
                                                actionTable[currentIndex][2] = (byte) 0;
                                                actionTable[currentIndex][4] = (byte) charIndex;
                                                enemySlot = partyCount;
                                                // Starts at the first enemy slot (partyCount) and
                                                // skips slots whose [0] is zero or less; this relies
                                                // on at least one enemy slot with [0] above zero.
                                                while (grid[enemySlot][0] <= 0) {
                                                    enemySlot = (byte) (enemySlot + 1);
                                                }
                                                pickTarget(actionTable[currentIndex][0], charIndex, currentIndex, enemySlot);
                                                break;
                                            case 1:
                                                enemySlot = partyCount;
                                                while (grid[enemySlot][0] <= 0) {
                                                    enemySlot = (byte) (enemySlot + 1);
                                                }
                                                actionTable[currentIndex][2] = (byte) 1;
                                                actionTable[currentIndex][4] = (byte) charIndex;
                                                actionTable[currentIndex][1] = enemySlot;
                                                assignType(currentIndex);
                                                // Each enemy slot j gets (bonus + actor [4] - target
                                                // [5]) * rate / 10 * [7] / 10, truncating at each
                                                // division: bonus 20, values 50 and 30, rate 12 and
                                                // [7] 10 give 40 * 12 / 10 = 48, then 48 * 10 / 10 =
                                                // 48.
                                                for (int j = partyCount; j < actorStates.length; j++) {
                                                    pickTarget(actionTable[currentIndex][0], charIndex, currentIndex, j);
                                                    actionTable[currentIndex][6] = rateTable[rateIndex];
                                                    damageTable[currentIndex][j] = (bonusTableB[actionTable[currentIndex][4]][skillLevels[actorStates[currentIndex][0]][actionTable[currentIndex][4]] - 1]
                                                            + grid[currentIndex][4] - grid[j][5]) * actionTable[currentIndex][6] / 10 * actionTable[currentIndex][7] / 10;
                                                }
                                                // Moves to the next party slot with [0] above zero
                                                // and actionDone not 2. When none is left the round
                                                // starts: clearedFlags is zeroed for slots whose
                                                // actorStates[j][3] is not 4, turnIndex becomes -1
                                                // and advanceRound runs.
                                                currentIndex++;
                                                while (currentIndex <= partyCount - 1 && (grid[currentIndex][0] <= 0 || actionDone[currentIndex] == 2)) {
                                                    currentIndex++;
                                                }
                                                if (currentIndex > partyCount - 1) {
                                                    for (int j = 0; j < actorStates.length; j++) {
                                                        if (actorStates[j][3] != 4) {
                                                            clearedFlags[j] = (byte) 0;
                                                        }
                                                    }
                                                    turnIndex = (byte) -1;
                                                    advanceRound();
                                                    break;
                                                }
                                                // Otherwise the next actor begins command selection
                                                // with enemySlot preset to the first enemy whose [0]
                                                // is above zero.
                                                enemySlot = partyCount;
                                                while (grid[enemySlot][0] <= 0) {
                                                    enemySlot = (byte) (enemySlot + 1);
                                                }
                                                startTargetSelect();
                                                break;
                                            case 2:
                                                phase = (byte) -75;
                                                // The party cursor starts on the first slot with [0]
                                                // above zero; counter 0 tells phase -75 that a
                                                // skill, not an item, is being aimed.
                                                targetIndex = (byte) 0;
                                                while (grid[targetIndex][0] <= 0) {
                                                    targetIndex++;
                                                }
                                                actionTable[currentIndex][2] = (byte) 2;
                                                actionTable[currentIndex][4] = (byte) charIndex;
                                                subState = (byte) 0;
                                                counter = 0;
                                                break;
                                            case 3:
                                                actionTable[currentIndex][2] = (byte) 3;
                                                actionTable[currentIndex][4] = (byte) charIndex;
                                                actionTable[currentIndex][1] = currentIndex;
                                                // Party-wide skills scale with each member's [1]:
                                                // bonus 30 on a member whose [1] is 200 gives 30 *
                                                // 200 / 100 = 60.
                                                for (int j = 0; j < partyCount; j++) {
                                                    damageTable[currentIndex][j] = bonusTableB[actionTable[currentIndex][4]][skillLevels[actorStates[currentIndex][0]][actionTable[currentIndex][4]] - 1] * grid[j][1] / 100;
                                                }
                                                currentIndex++;
                                                while (currentIndex <= partyCount - 1 && (grid[currentIndex][0] <= 0 || actionDone[currentIndex] == 2)) {
                                                    currentIndex++;
                                                }
                                                if (currentIndex > partyCount - 1) {
                                                    for (int j = 0; j < actorStates.length; j++) {
                                                        if (actorStates[j][3] != 4) {
                                                            clearedFlags[j] = (byte) 0;
                                                        }
                                                    }
                                                    turnIndex = (byte) -1;
                                                    advanceRound();
                                                    break;
                                                }
                                                enemySlot = partyCount;
                                                while (grid[enemySlot][0] <= 0) {
                                                    enemySlot = (byte) (enemySlot + 1);
                                                }
                                                startTargetSelect();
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
                            // cursor comes back from drawFlagA, where phase 111 stored the
                            // party-menu position before opening this list.
                            cursor = drawFlagA;
                            drawFlagA = cursor;
                            subState = (byte) 4;
                            cursorIndex = 2;
                            // Rebuilds the help line from the skill's cost (elementTable), its two
                            // cellTexts fragments and its bonusTableB value at the caster's level;
                            // the same construction recurs wherever the highlighted skill changes.
                            initScrollingText(new StringBuffer().append("法力消耗")
                                    .append(elementTable[((int[]) itemLists[4].elementAt(comboCount))[0]][skillLevels[hasTarget][((int[]) itemLists[4].elementAt(comboCount))[0]] - 1]).append("点 ")
                                    .append(cellTexts[((int[]) itemLists[4].elementAt(comboCount))[0]][0])
                                    .append(bonusTableB[((int[]) itemLists[4].elementAt(comboCount))[0]][skillLevels[hasTarget][((int[]) itemLists[4].elementAt(comboCount))[0]] - 1])
                                    .append(cellTexts[((int[]) itemLists[4].elementAt(comboCount))[0]][1]).toString(), 60, 233 - emptyOffset, 120, 80);
                            break;
                        default:
                            // Dialog steps 2, 3 and 4 settle on subState 4 outside battle and
                            // return to the list in battle.
                            if (flash == (byte) 0) {
                                cursor = drawFlagA;
                                drawFlagA = cursor;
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
                            if (flash == (byte) 0) {
                                showMenu((byte) 1);
                                cursor = drawFlagA;
                                cursorIndex = 2;
                            } else {
                                startTargetSelect();
                                cursor = (byte) 8;
                            }
                            break;
                        case 1:
                            cursorIndex = 2;
                            if (flash == (byte) 0) {
                                cursor = drawFlagA;
                                drawFlagA = cursor;
                                subState = (byte) 4;
                            }
                            break;
                        default:
                            if (flash == (byte) 0) {
                                cursor = drawFlagA;
                                drawFlagA = cursor;
                                subState = (byte) 4;
                            } else {
                                subState = (byte) 0;
                            }
                            break;
                    }
                } else if (nKey == -3) {
                    switch (subState) {
                        case 0:
                            // Left and right call toggleSelect(hasTarget), empty itemLists[4] and
                            // call useItemsOfType for hasTarget, then return the cursor to the top
                            // before reading the list for help text.
                            clearKeyLatch();
                            scrollTop = (byte) 0;
                            comboCount = (byte) 0;
                            toggleSelect(hasTarget);
                            itemLists[4].removeAllElements();
                            useItemsOfType(hasTarget, cursor);
                            if (itemLists[4].size() > 0) {
                                initScrollingText(new StringBuffer().append("法力消耗")
                                        .append(elementTable[((int[]) itemLists[4].elementAt(comboCount))[0]][skillLevels[hasTarget][((int[]) itemLists[4].elementAt(comboCount))[0]] - 1]).append("点 ")
                                        .append(cellTexts[((int[]) itemLists[4].elementAt(comboCount))[0]][0])
                                        .append(bonusTableB[((int[]) itemLists[4].elementAt(comboCount))[0]][skillLevels[hasTarget][((int[]) itemLists[4].elementAt(comboCount))[0]] - 1])
                                        .append(cellTexts[((int[]) itemLists[4].elementAt(comboCount))[0]][1]).toString(), 60, 233 - emptyOffset, 120, 80);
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
                            comboCount = (byte) 0;
                            toggleSelect(hasTarget);
                            itemLists[4].removeAllElements();
                            useItemsOfType(hasTarget, cursor);
                            if (itemLists[4].size() > 0) {
                                initScrollingText(new StringBuffer().append("法力消耗")
                                        .append(elementTable[((int[]) itemLists[4].elementAt(comboCount))[0]][skillLevels[hasTarget][((int[]) itemLists[4].elementAt(comboCount))[0]] - 1]).append("点 ")
                                        .append(cellTexts[((int[]) itemLists[4].elementAt(comboCount))[0]][0])
                                        .append(bonusTableB[((int[]) itemLists[4].elementAt(comboCount))[0]][skillLevels[hasTarget][((int[]) itemLists[4].elementAt(comboCount))[0]] - 1])
                                        .append(cellTexts[((int[]) itemLists[4].elementAt(comboCount))[0]][1]).toString(), 60, 233 - emptyOffset, 120, 80);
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
                                if (comboCount != 0) {
                                    comboCount--;
                                } else {
                                    comboCount = (byte) (itemLists[4].size() - 1);
                                    scrollTop = (byte) (itemLists[4].size() < frameStyle ? 0 : itemLists[4].size() - frameStyle);
                                }
                                if (comboCount < scrollTop) {
                                    scrollTop = comboCount;
                                }
                                // Help text is refreshed only when the list holds two or more
                                // skills, since with one entry the highlighted skill cannot
                                // change.
                                if (itemLists[4].size() > 1) {
                                    initScrollingText(new StringBuffer().append("法力消耗")
                                            .append(elementTable[((int[]) itemLists[4].elementAt(comboCount))[0]][skillLevels[hasTarget][((int[]) itemLists[4].elementAt(comboCount))[0]] - 1]).append("点 ")
                                            .append(cellTexts[((int[]) itemLists[4].elementAt(comboCount))[0]][0])
                                            .append(bonusTableB[((int[]) itemLists[4].elementAt(comboCount))[0]][skillLevels[hasTarget][((int[]) itemLists[4].elementAt(comboCount))[0]] - 1])
                                            .append(cellTexts[((int[]) itemLists[4].elementAt(comboCount))[0]][1]).toString(), 60, 233 - emptyOffset, 120, 80);
                                }
                            }
                            animateA = (byte) 1;
                            break;
                        case 1:
                            // While aiming a single-member skill (enemyIds 2) outside battle, up
                            // and down cycle cursorIndex over the party order with wrap.
                            if (flash == (byte) 0 && enemyIds[charIndex] == 2) {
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
                                if (comboCount != itemLists[4].size() - 1) {
                                    comboCount++;
                                } else {
                                    comboCount = (byte) 0;
                                    scrollTop = (byte) 0;
                                }
                                if (comboCount >= frameStyle + scrollTop) {
                                    scrollTop = comboCount - frameStyle + 1;
                                }
                                if (itemLists[4].size() > 1) {
                                    initScrollingText(new StringBuffer().append("法力消耗")
                                            .append(elementTable[((int[]) itemLists[4].elementAt(comboCount))[0]][skillLevels[hasTarget][((int[]) itemLists[4].elementAt(comboCount))[0]] - 1]).append("点 ")
                                            .append(cellTexts[((int[]) itemLists[4].elementAt(comboCount))[0]][0])
                                            .append(bonusTableB[((int[]) itemLists[4].elementAt(comboCount))[0]][skillLevels[hasTarget][((int[]) itemLists[4].elementAt(comboCount))[0]] - 1])
                                            .append(cellTexts[((int[]) itemLists[4].elementAt(comboCount))[0]][1]).toString(), 60, 233 - emptyOffset, 120, 80);
                                }
                            }
                            animateB = (byte) 1;
                            break;
                        case 1:
                            if (flash == (byte) 0 && enemyIds[charIndex] == 2) {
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
            // Choosing a party target for an item (counter 1, id in actionTable[..][5]) or a skill
            // (counter 0, id in [4]). A refused target opens subState 1 or 8, which the next
            // confirm clears.
            case -75:
                clearKeyLatch();
                if (isSpecialKey()) {
                    if (subState == 0) {
                        if (counter == 1) {
                            // Item rules: 8 and 9 need a target whose [0] is zero or less; 0 to 2
                            // are refused when [0] already equals [1]; 4 to 6 when [2] equals [3];
                            // 3 and 7 only when both pairs are full.
                            if ((actionTable[currentIndex][5] == 9 || actionTable[currentIndex][5] == 8) && grid[targetIndex][0] > 0) {
                                subState = (byte) 1;
                            } else if ((actionTable[currentIndex][5] == 0 || actionTable[currentIndex][5] == 1 || actionTable[currentIndex][5] == 2) && grid[targetIndex][0] == grid[targetIndex][1]) {
                                subState = (byte) 8;
                            } else if ((actionTable[currentIndex][5] == 4 || actionTable[currentIndex][5] == 5 || actionTable[currentIndex][5] == 6) && grid[targetIndex][2] == grid[targetIndex][3]) {
                                subState = (byte) 8;
                            } else if ((actionTable[currentIndex][5] == 3 || actionTable[currentIndex][5] == 7) && grid[targetIndex][0] == grid[targetIndex][1] && grid[targetIndex][2] == grid[targetIndex][3]) {
                                subState = (byte) 8;
                            } else {
                                // The item leaves list 0 now and is recorded in costTable, so
                                // phases -22 and 51 can give it back with addEntry while the flag
                                // is still 1.
                                costTable[currentIndex][0] = 1;
                                costTable[currentIndex][1] = actionTable[currentIndex][5];
                                removeEntry(0, costTable[currentIndex][1], 1);
                                actionTable[currentIndex][1] = targetIndex;
                                currentIndex++;
                                while (currentIndex <= partyCount - 1 && grid[currentIndex][0] <= 0) {
                                    currentIndex++;
                                }
                                if (currentIndex > partyCount - 1) {
                                    for (int i = 0; i < actorStates.length; i++) {
                                        if (actorStates[i][3] != 4) {
                                            clearedFlags[i] = 0;
                                        }
                                    }
                                    turnIndex = (byte) -1;
                                    advanceRound();
                                    clearKeyLatch();
                                    break;
                                }
                                enemySlot = partyCount;
                                while (grid[enemySlot][0] <= 0) {
                                    enemySlot = (byte) (enemySlot + 1);
                                }
                                startTargetSelect();
                                clearKeyLatch();
                            }
                        } else if (counter == 0) {
                            // Skill rules: 7 is refused when the target's [0] equals [1], and 9
                            // when the target's [0] is above zero.
                            if ((actionTable[currentIndex][4] == 7 && grid[targetIndex][0] == grid[targetIndex][1]) || (actionTable[currentIndex][4] == 9 && grid[targetIndex][0] > 0)) {
                                subState = (byte) 1;
                            } else {
                                actionTable[currentIndex][1] = targetIndex;
                                // Skills 7 and 9 scale with the target's [1] (bonus 25 on [1] 120
                                // gives 30); 14 and 17 use the bonus value unchanged.
                                if (actionTable[currentIndex][4] == 7 || actionTable[currentIndex][4] == 9) {
                                    damageTable[currentIndex][actionTable[currentIndex][1]] = (bonusTableB[actionTable[currentIndex][4]][skillLevels[actorStates[currentIndex][0]][actionTable[currentIndex][4]] - 1] * grid[actionTable[currentIndex][1]][1]) / 100;
                                } else if (actionTable[currentIndex][4] == 14 || actionTable[currentIndex][4] == 17) {
                                    damageTable[currentIndex][actionTable[currentIndex][1]] = bonusTableB[actionTable[currentIndex][4]][skillLevels[actorStates[currentIndex][0]][actionTable[currentIndex][4]] - 1];
                                }
                                // This advance uses do-while and skips only slots whose [0] is
                                // zero or less, without the actionDone test used elsewhere.
                                do {
                                    currentIndex++;
                                } while (currentIndex <= partyCount - 1 && grid[currentIndex][0] <= (byte) 0);
                                if (currentIndex > partyCount - 1) {
                                    for (int i = 0; i < actorStates.length; i++) {
                                        if (actorStates[i][3] != 4) {
                                            clearedFlags[i] = (byte) 0;
                                        }
                                    }
                                    turnIndex = (byte) -1;
                                    advanceRound();
                                    clearKeyLatch();
                                } else {
                                    enemySlot = partyCount;
                                    while (grid[enemySlot][0] <= 0) {
                                        enemySlot = (byte) (enemySlot + 1);
                                    }
                                    startTargetSelect();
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
                        if (counter == 1) {
                            emptyOffset = (byte) 20;
                            phase = (byte) 25;
                            frameStyle = (byte) 4;
                            host.tick = 0;
                            if (itemLists[altFlags[category]].size() > 0) {
                                initScrollingText(helpTexts[((int[]) itemLists[altFlags[category]].elementAt(comboCount))[0]], 40, 233 - emptyOffset, 166, 80);
                            }
                        } else {
                            actionTable[currentIndex][0] = (byte) 1;
                            actionTable[currentIndex][3] = (byte) 2;
                            phase = (byte) -80;
                            emptyOffset = (byte) 16;
                            System.gc();
                            flash = (byte) 1;
                            host.tick = 0;
                            subState = (byte) 0;
                            targetIndex = (byte) 0;
                            if (itemLists[4].size() > 0) {
                                initScrollingText(new StringBuffer().append("法力消耗")
                                        .append(elementTable[((int[]) itemLists[4].elementAt(comboCount))[0]][skillLevels[hasTarget][((int[]) itemLists[4].elementAt(comboCount))[0]] - 1]).append("点 ")
                                        .append(cellTexts[((int[]) itemLists[4].elementAt(comboCount))[0]][0])
                                        .append(bonusTableB[((int[]) itemLists[4].elementAt(comboCount))[0]][skillLevels[hasTarget][((int[]) itemLists[4].elementAt(comboCount))[0]] - 1])
                                        .append(cellTexts[((int[]) itemLists[4].elementAt(comboCount))[0]][1]).toString(), 60, 233 - emptyOffset, 120, 80);
                            }
                        }
                    }
                }
                break;
            // Enemy target: confirm fills actionTable and damageTable for the current actor, then
            // advances to the next actor the same way the skill paths do.
            case -72:
                if (isSpecialKey()) {
                    actionTable[currentIndex][1] = enemySlot;
                    assignType(currentIndex);
                    pickTarget(actionTable[currentIndex][0], charIndex, currentIndex, enemySlot);
                    actionTable[currentIndex][6] = rateTable[rateIndex];
                    // Kind 0: (actor [4] - target [5]) * rate / 10 * cornerFlags * [7] / 10 +
                    // toIndex(5). With 50 and 30, rate 10, cornerFlags 1 and [7] 10: 20 * 10 / 10
                    // = 20, then 20 * 1 * 10 / 10 = 20 before toIndex(5) is added; cornerFlags 2
                    // doubles the product.
                    if (actionTable[currentIndex][0] == 0) {
                        damageTable[currentIndex][actionTable[currentIndex][1]] = (grid[currentIndex][4] - grid[actionTable[currentIndex][1]][5]) * actionTable[currentIndex][6] / 10
                                * cornerFlags[currentIndex] * actionTable[currentIndex][7] / 10 + toIndex(5);
                    } else if (actionTable[currentIndex][0] == (byte) 1) {
                        damageTable[currentIndex][actionTable[currentIndex][1]] = (bonusTableB[actionTable[currentIndex][4]][skillLevels[actorStates[currentIndex][0]][actionTable[currentIndex][4]] - 1]
                                + grid[currentIndex][4] - grid[actionTable[currentIndex][1]][5]) * actionTable[currentIndex][6] / 10 * actionTable[currentIndex][7] / 10 + toIndex(5);
                    }
                    currentIndex++;
                    while (currentIndex <= partyCount - 1 && (grid[currentIndex][0] <= 0 || actionDone[currentIndex] == 2)) {
                        currentIndex++;
                    }
                    if (currentIndex > partyCount - 1) {
                        for (int i = 0; i < actorStates.length; i++) {
                            if (actorStates[i][3] != 4) {
                                clearedFlags[i] = (byte) 0;
                            }
                        }
                        turnIndex = (byte) -1;
                        advanceRound();
                        clearKeyLatch();
                    } else {
                        enemySlot = partyCount;
                        while (grid[enemySlot][0] <= 0) {
                            enemySlot = (byte) (enemySlot + 1);
                        }
                        startTargetSelect();
                        clearKeyLatch();
                    }
                    clearKeyLatch();
                } else if (nKey == -1) {
                    // The cursor steps with selectPrevious (or selectNext below) until it rests on
                    // an enemy whose [0] is above zero, or has come full circle back to its start.
                    clearKeyLatch();
                    byte start = enemySlot;
                    if (enemySlot >= 0) {
                        selectPrevious();
                        do {
                            if (grid[enemySlot][0] > 0) {
                                break;
                            }
                            selectPrevious();
                        } while (enemySlot != start);
                    }
                } else if (nKey == -2) {
                    clearKeyLatch();
                    byte start = enemySlot;
                    if (enemySlot >= 0) {
                        selectNext();
                        do {
                            if (grid[enemySlot][0] > 0) {
                                break;
                            }
                            selectNext();
                        } while (enemySlot != start);
                    }
                } else if (nKey == -7) {
                    // Back: a skill returns to the battle skill list, any other action to command
                    // selection.
                    if (actionTable[currentIndex][0] == 1) {
                        actionTable[currentIndex][0] = (byte) 1;
                        actionTable[currentIndex][3] = (byte) 2;
                        phase = (byte) -80;
                        emptyOffset = (byte) 16;
                        flash = (byte) 1;
                        host.tick = 0;
                        if (itemLists[4].size() > 0) {
                            initScrollingText(new StringBuffer().append("法力消耗")
                                    .append(elementTable[((int[]) itemLists[4].elementAt(comboCount))[0]][skillLevels[hasTarget][((int[]) itemLists[4].elementAt(comboCount))[0]] - 1]).append("点 ")
                                    .append(cellTexts[((int[]) itemLists[4].elementAt(comboCount))[0]][0])
                                    .append(bonusTableB[((int[]) itemLists[4].elementAt(comboCount))[0]][skillLevels[hasTarget][((int[]) itemLists[4].elementAt(comboCount))[0]] - 1])
                                    .append(cellTexts[((int[]) itemLists[4].elementAt(comboCount))[0]][1]).toString(), 60, 233 - emptyOffset, 120, 80);
                        }
                    } else {
                        startTargetSelect();
                    }
                    clearKeyLatch();
                }
                break;
            case -70:
                // An actor whose actionDone is 2 can only confirm, which records target kind 1
                // with [5] set to 0 and passes on to the next actor.
                if (actionDone[currentIndex] == 2) {
                    if (isSpecialKey()) {
                        actionTable[currentIndex][2] = (byte) 1;
                        actionTable[currentIndex][5] = (byte) 0;
                        currentIndex++;
                        while (currentIndex <= partyCount - 1 && grid[currentIndex][0] <= 0) {
                            currentIndex++;
                        }
                        if (currentIndex > partyCount - 1) {
                            for (int i = 0; i < actorStates.length; i++) {
                                if (actorStates[i][3] != 4) {
                                    clearedFlags[i] = 0;
                                }
                            }
                            turnIndex = (byte) -1;
                            advanceRound();
                            clearKeyLatch();
                        } else {
                            enemySlot = partyCount;
                            while (grid[enemySlot][0] <= 0) {
                                enemySlot = (byte) (enemySlot + 1);
                            }
                            startTargetSelect();
                            clearKeyLatch();
                        }
                    }
                } else if (isSpecialKey()) {
                    if (subState == 0) {
                        // The options form a cross around 6: 9 above, 10 below, 7 to the left and
                        // 8 to the right, matching the direction keys handled below.
                        switch (cursor) {
                            case 6:
                                // Option 6 aims at an enemy through phase -72 with action kind 0.
                                for (int i = 0; i < clearedFlags.length; i++) {
                                    if (actorStates[i][3] != 4) {
                                        clearedFlags[i] =  0;
                                    }
                                }
                                actionTable[currentIndex][0] = 0;
                                actionTable[currentIndex][3] = 1;
                                phase = (byte) -72;
                                enemySlot = partyCount;
                                while (grid[enemySlot][0] <= 0) {
                                    enemySlot = (byte) (enemySlot + 1);
                                }
                                pickTarget(actionTable[currentIndex][0], charIndex, currentIndex, enemySlot);
                                break;
                            // Option 7 opens the buy list at 150% price (maxCount 15) with five
                            // visible rows; drawFlagB 1 disables it.
                            case 7:
                                if (drawFlagB != (byte) 1) {
                                    phase = (byte) -121;
                                    maxCount = (byte) 15;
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
                                // Option 8 opens the battle skill list (flash 1, three rows)
                                // unless the actor's cornerFlags is 2, which shows subState 1
                                // instead.
                                if (cornerFlags[actorStates[currentIndex][0]] == 2) {
                                    subState =  1;
                                    break;
                                }
                                itemLists[4].removeAllElements();
                                hasTarget = (byte) actorStates[currentIndex][0];
                                selectSkillMode(actorStates[currentIndex][0]);
                                useItemsOfType(hasTarget, cursor);
                                actionTable[currentIndex][0] = 1;
                                actionTable[currentIndex][3] = 2;
                                phase = (byte) -80;
                                emptyOffset = (byte) 16;
                                flash = (byte) 1;
                                scrollTop = (byte) 0;
                                comboCount = (byte) 0;
                                frameStyle = (byte) 3;
                                host.tick = 0;
                                if (itemLists[4].size() > 0) {
                                    initScrollingText(new StringBuffer().append("法力消耗")
                                            .append(elementTable[((int[]) itemLists[4].elementAt(comboCount))[0]][skillLevels[hasTarget][((int[]) itemLists[4].elementAt(comboCount))[0]] - 1]).append("点 ")
                                            .append(cellTexts[((int[]) itemLists[4].elementAt(comboCount))[0]][0])
                                            .append(bonusTableB[((int[]) itemLists[4].elementAt(comboCount))[0]][skillLevels[hasTarget][((int[]) itemLists[4].elementAt(comboCount))[0]] - 1])
                                            .append(cellTexts[((int[]) itemLists[4].elementAt(comboCount))[0]][1]).toString(), 60, 233 - emptyOffset, 120, 80);
                                }
                                break;
                            case 9:
                                // Option 9 sets action kind 2 and calls resetSkillMenu with four
                                // visible rows.
                                emptyOffset = (byte) 20;
                                resetSkillMenu();
                                actionTable[currentIndex][0] = 2;
                                actionTable[currentIndex][3] = 0;
                                defaultMode =  1;
                                frameStyle = (byte) 4;
                                break;
                            case 10:
                                // Option 10 skips the actor with action kind 3, only while
                                // encounterMode is 0.
                                if (encounterMode == (byte) 0) {
                                    actionTable[currentIndex][0] =  3;
                                    currentIndex++;
                                    while (currentIndex <= partyCount - 1 && (grid[currentIndex][0] <= 0 || actionDone[currentIndex] == 2)) {
                                        currentIndex++;
                                    }
                                    if (currentIndex > partyCount - 1) {
                                        for (int i = 0; i < actorStates.length; i++) {
                                            if (actorStates[i][3] != 4) {
                                                clearedFlags[i] = 0;
                                            }
                                        }
                                        turnIndex = (byte) -1;
                                        advanceRound();
                                        clearKeyLatch();
                                    } else {
                                        enemySlot = partyCount;
                                        while (grid[enemySlot][0] <= 0) {
                                            enemySlot = (byte) (enemySlot + 1);
                                        }
                                        startTargetSelect();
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
                    // with [0] at or below zero or actionDone 2 (stopping at 0), then upward if
                    // slot 0 cannot act either. If that actor had chosen kind 2, one unit of its
                    // [5] returns to list 0, since it was taken when the target was set.
                    if (currentIndex != 0) {
                        currentIndex--;
                        while ((grid[currentIndex][0] <= 0 || actionDone[currentIndex] == 2) && currentIndex != (byte) 0) {
                            currentIndex--;
                        }
                        while (grid[currentIndex][0] <= 0 || actionDone[currentIndex] == 2) {
                            currentIndex++;
                        }
                        if (actionTable[currentIndex][0] == 2) {
                            addEntry(0, actionTable[currentIndex][5], 1);
                        }
                    }
                }
                break;
            case -69:
                // Keys do nothing here except that quitGame runs once colIndex2 is 1 and host.tick
                // equals -230.
                if (this.colIndex2 == 1 && host.tick == -230) {
                    quitGame();
                }
                break;
            // Equipment candidates in itemLists[2] for slot cursorIndex of member order[cursor];
            // back returns to slot choice and restores the difficulty2 preview from the worn
            // accessory.
            case -26:
                if (nKey == -7) {
                    clearKeyLatch();
                    phase = (byte) -88;
                    if (cursorIndex == 3) {
                        if (equipSlots[order[cursor]][3] == 56) {
                            difficulty2 = (byte) 0;
                        } else if (equipSlots[order[cursor]][3] == 57) {
                            difficulty2 = (byte) 1;
                        } else if (equipSlots[order[cursor]][3] == 58) {
                            difficulty2 = (byte) 2;
                        } else if (equipSlots[order[cursor]][3] == 59) {
                            difficulty2 = (byte) 3;
                        } else if (equipSlots[order[cursor]][3] == 60) {
                            difficulty2 = (byte) 4;
                        }
                        timer = (short) 0;
                    }
                } else if (nKey == -2) {
                    clearKeyLatch();
                    // Moves down without wrapping; the last entry stays selected at the end.
                    comboCount++;
                    if (comboCount > itemLists[2].size() - 1) {
                        comboCount = itemLists[2].size() - 1;
                    } else if (comboCount >= frameStyle + scrollTop) {
                        scrollTop = comboCount - frameStyle + 1;
                    }
                    animateB = (byte) 1;
                    // On the accessory slot the preview follows the highlighted id: 56 to 60 pick
                    // accessoryNames[id - 56], set lastTick to its length times 16 (a 4-character
                    // name gives 64) and set difficulty2 to id - 56.
                    if (cursorIndex == 3 && ((int[]) itemLists[2].elementAt(comboCount))[0] != 100) {
                        if (((int[]) itemLists[2].elementAt(comboCount))[0] == 56) {
                            lastTick = accessoryNames[0].length() * 16;
                            difficulty2 = (byte) 0;
                        } else if (((int[]) itemLists[2].elementAt(comboCount))[0] == 57) {
                            lastTick = accessoryNames[1].length() * 16;
                            difficulty2 = (byte) 1;
                        } else if (((int[]) itemLists[2].elementAt(comboCount))[0] == 58) {
                            lastTick = accessoryNames[2].length() * 16;
                            difficulty2 = (byte) 2;
                        } else if (((int[]) itemLists[2].elementAt(comboCount))[0] == 59) {
                            lastTick = accessoryNames[3].length() * 16;
                            difficulty2 = (byte) 3;
                        } else if (((int[]) itemLists[2].elementAt(comboCount))[0] == 60) {
                            lastTick = accessoryNames[4].length() * 16;
                            difficulty2 = (byte) 4;
                        }
                        timer = (short) 0;
                    }
                } else if (nKey == -1) {
                    clearKeyLatch();
                    comboCount--;
                    if (comboCount < 0) {
                        comboCount = 0;
                    } else if (comboCount < scrollTop) {
                        scrollTop = comboCount;
                    }
                    animateA = (byte) 1;
                    if (cursorIndex == 3 && ((int[]) itemLists[2].elementAt(comboCount))[0] != 100) {
                        if (((int[]) itemLists[2].elementAt(comboCount))[0] == 56) {
                            lastTick = accessoryNames[0].length() * 16;
                            difficulty2 = (byte) 0;
                        } else if (((int[]) itemLists[2].elementAt(comboCount))[0] == 57) {
                            lastTick = accessoryNames[1].length() * 16;
                            difficulty2 = (byte) 1;
                        } else if (((int[]) itemLists[2].elementAt(comboCount))[0] == 58) {
                            lastTick = accessoryNames[2].length() * 16;
                            difficulty2 = (byte) 2;
                        } else if (((int[]) itemLists[2].elementAt(comboCount))[0] == 59) {
                            lastTick = accessoryNames[3].length() * 16;
                            difficulty2 = (byte) 3;
                        } else if (((int[]) itemLists[2].elementAt(comboCount))[0] == 60) {
                            lastTick = accessoryNames[4].length() * 16;
                            difficulty2 = (byte) 4;
                        }
                        timer = (short) 0;
                    }
                } else if (isSpecialKey() && itemLists[2].size() != 0) {
                    if (subState == 0) {
                        // Nothing happens when the slot is already empty and the removal entry is
                        // chosen.
                        if (equipSlots[order[cursor]][cursorIndex] != -1 || (byte) ((int[]) itemLists[2].elementAt(comboCount))[0] != 100) {
                            if (equipSlots[order[cursor]][cursorIndex] != -1 && (byte) ((int[]) itemLists[2].elementAt(comboCount))[0] == 100) {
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
                                // cornerFlags to 1 and removing 57 resets difficulty to 0.
                                if (cursorIndex == 3) {
                                    equipIconIds[order[cursor]][3] = 10;
                                }
                                short nSlot = equipSlots[order[cursor]][cursorIndex];
                                if (cursorIndex == 3) {
                                    if (nSlot == 59) {
                                        cornerFlags[order[cursor]] =  1;
                                    } else if (nSlot == 57) {
                                        difficulty =  0;
                                    }
                                }
                                // The removed item goes back into list 1 and the view returns to
                                // slot choice.
                                equipSlots[order[cursor]][cursorIndex] = -1;
                                addEntry(1, nSlot, 1);
                                phase = (byte) -88;
                            } else if (stats[order[cursor]][8] >= hpTable[(byte) ((int[]) itemLists[2].elementAt(comboCount))[0]]) {
                                // applyEquipBonus runs with 1 before and with 0 after the slot
                                // changes; the new id leaves list 1 and any item it replaced goes
                                // back there.
                                applyEquipBonus(stats, order[cursor], 1);
                                short nSlot = equipSlots[order[cursor]][cursorIndex];
                                removeEntry(1, (byte) ((int[]) itemLists[2].elementAt(comboCount))[0], 1);
                                equipSlots[order[cursor]][cursorIndex] = (short) (byte) ((int[]) itemLists[2].elementAt(comboCount))[0];
                                if (nSlot != -1) {
                                    addEntry(1, nSlot, 1);
                                }
                                applyEquipBonus(stats, order[cursor], 0);
                                // Accessory effects: 56 icon 8, 57 icon 9 with difficulty 1, 58
                                // icon 11, 59 icon 12 with cornerFlags 2 and clamped current
                                // values, 60 icon 13. Each sets difficulty2 to id - 56 and
                                // restarts timer.
                                if (cursorIndex == 3) {
                                    if ((byte) ((int[]) itemLists[2].elementAt(comboCount))[0] == 56) {
                                        equipIconIds[order[cursor]][3] = 8;
                                        cornerFlags[order[cursor]] = 1;
                                        difficulty = 0;
                                        difficulty2 = 0;
                                        timer = 0;
                                    } else if ((byte) ((int[]) itemLists[2].elementAt(comboCount))[0] == 57) {
                                        equipIconIds[order[cursor]][3] = 9;
                                        cornerFlags[order[cursor]] = 1;
                                        difficulty = 1;
                                        difficulty2 = 1;
                                        timer = 0;
                                    } else if ((byte) ((int[]) itemLists[2].elementAt(comboCount))[0] == 58) {
                                        equipIconIds[order[cursor]][3] = 11;
                                        cornerFlags[order[cursor]] = 1;
                                        difficulty = 0;
                                        difficulty2 = 2;
                                        timer = 0;
                                    } else if ((byte) ((int[]) itemLists[2].elementAt(comboCount))[0] == 59) {
                                        if (stats[order[cursor]][0] > stats[order[cursor]][1]) {
                                            stats[order[cursor]][0] = stats[order[cursor]][1];
                                        }
                                        if (stats[order[cursor]][2] > stats[order[cursor]][3]) {
                                            stats[order[cursor]][2] = stats[order[cursor]][3];
                                        }
                                        equipIconIds[order[cursor]][3] = 12;
                                        cornerFlags[order[cursor]] = 2;
                                        difficulty = 0;
                                        difficulty2 = 3;
                                        timer = 0;
                                    } else if ((byte) ((int[]) itemLists[2].elementAt(comboCount))[0] == 60) {
                                        equipIconIds[order[cursor]][3] = 13;
                                        cornerFlags[order[cursor]] = 1;
                                        difficulty = 0;
                                        difficulty2 = 4;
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
            // Level-up screen: each confirm advances to the next member in levelUpMembers and
            // leaves after the last one.
            case -23:
                if (isSpecialKey()) {
                    clearKeyLatch();
                    avatar.startTransition(graphics);
                    if (cursor == levelUpMembers.length - 1) {
                        leaveScene();
                        clearKeyLatch();
                        break;
                    }
                    cursor++;
                    // apply the skill levels unlocked by the next member's level-up
                    for (int i = 0; i < skillUnlockTable[levelUpMembers[cursor]][learnedCounts[levelUpMembers[cursor]] - 1].length; i++) {
                        skillLevels[levelUpMembers[cursor]][skillUnlockTable[levelUpMembers[cursor]][learnedCounts[levelUpMembers[cursor]] - 1][i][0]] = (short) skillUnlockTable[levelUpMembers[cursor]][learnedCounts[levelUpMembers[cursor]] - 1][i][1];
                    }
                    // Row learnedCounts - 1 of skillUnlockTable[member] lists {skill id, level}
                    // pairs, so a pair {5, 2} sets skillLevels[member][5] to 2. The increment
                    // moves the next unlock to the following row. cursor advances before the table
                    // is read, so this loop starts with the member at index 1.
                    learnedCounts[levelUpMembers[cursor]]++;
                }
                break;
            // Outcome of an action, by activeSlot: 0 returns to the skill list, 1 raises the used
            // skill's level by one for the actor order[turnIndex] and continues, 3 continues the
            // round, 4 ends the battle.
            case -22:
                if (isSpecialKey()) {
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
                            // Ending: items still flagged in costTable return to list 0, buffs are
                            // subtracted from grid [5] and [4] before being zeroed, turn counters
                            // are cleared, and the command cursor resets to 6.
                            phase = (byte) -10;
                            for (int i = 0; i < costTable.length; i++) {
                                if (costTable[i][0] == 1) {
                                    addEntry(0, costTable[i][1], 1);
                                    costTable[i][0] = 0;
                                }
                            }
                            for (int i = 0; i < actorStates.length; i++) {
                                grid[i][5] -= defenseBuffs[i];
                                grid[i][4] -= attackBuffs[i];
                                defenseBuffs[i] = 0;
                                defenseBuffTurns[i] = 0;
                                attackBuffs[i] = 0;
                                attackBuffTurns[i] = 0;
                                actionDone[i] = 0;
                                statusTurns[i] = 0;
                            }
                            cursor = (byte) 6;
                            timer = (short) 0;
                            avatar.clearEffects();
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Save menu: entry 0 calls saveToSlot, 1 calls loadFromSlot, 2 or key -7 leaves; up
            // and down wrap over menuItems.
            case -19:
                if (isSpecialKey()) {
                    clearKeyLatch();
                    if (cursorIndex == 0) {
                        saveToSlot();
                        avatar.startTransition(graphics);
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
                        loadFromSlot();
                        avatar.startTransition(graphics);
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
                if (isSpecialKey()) {
                    // Each rewardItems row is {id, type}; listTypes sends type 0 to list 0 and
                    // type 1 to list 6 before prepareBattle runs.
                    byte[] listTypes = {0, 6};
                    for (int i = 0; i < rewardItems.length; i++) {
                        addEntry(listTypes[rewardItems[i][1]], rewardItems[i][0], 1);
                    }
                    prepareBattle();
                    host.soundLevel = (byte) 1;
                    host.startSound(host.soundLevel, false);
                    clearKeyLatch();
                    host.soundLevel = (byte) 1;
                    host.startSound(host.soundLevel, false);
                }
                break;
            case -10:
                avatar.setTransitionType(nKey);
                break;
            case 25:
                // Any key calls resetBattle.
                resetBattle();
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
                    String[] strArr = new String[2];
                    strArr[0] = "再接再励";
                    strArr[1] = "退出游戏";
                    menuItems = strArr;
                    choice2 = (byte) 0;
                }
                host.soundLevel = (byte) 1;
                host.startSound(host.soundLevel, false);
                break;
            case 41:
                if (isSpecialKey()) {
                    // Entry 0 stops sound and starts loading from host save slot 1; any other
                    // entry quits. Up and down stop at the ends.
                    if (choice2 == (byte) 0) {
                        host.saveSlot = (byte) 1;
                        host.stopSound();
                        host.beginLoadingGame();
                        break;
                    }
                    quitGame();
                } else if (nKey == -1) {
                    if (choice2 != (byte) 0) {
                        choice2 = (byte) (choice2 - 1);
                    }
                } else if (nKey == -2) {
                    if (choice2 != menuItems.length - 1) {
                        choice2 = (byte) (choice2 + 1);
                    }
                }
                break;
            case 45:
                if (isSpecialKey()) {
                    // timer walks through order, calling upgradeTower for one member id per
                    // confirm; after the last, setCursorMode runs with each member's stats[8].
                    if (timer != order.length - 1) {
                        timer++;
                        upgradeTower(actorStates[order[timer]][0]);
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
                        // sort by value [8] of grid, highest first
                        for (byte end = (byte) ranked.length; end > 0; end--) {
                            for (byte k = 0; k < end - 1; k++) {
                                if (grid[ranked[k + 1]][8] > grid[ranked[k]][8]) {
                                    byte tmp = ranked[k];
                                    ranked[k] = ranked[k + 1];
                                    ranked[k + 1] = tmp;
                                }
                            }
                        }
                        // Each reserve member whose stats[8] is below the top-ranked value gets
                        // one upgradeTower call, then the view moves to phase 65.
                        for (int i = 0; i < reserveMembers.length; i++) {
                            if (stats[reserveMembers[i]][8] < grid[ranked[0]][8]) {
                                upgradeTower(reserveMembers[i]);
                            }
                        }
                        activeSlot = (byte) 1;
                        phase = (byte) 65;
                    }
                }
                break;
            case 50:
                if (isSpecialKey()) {
                    // The first confirm (activeSlot 0) moves to slot 1, calls refreshAvailable and
                    // adds coins to gold; the next confirm opens reward pickup when rewards are
                    // pending and drawFlagB is not 1, otherwise calls prepareBattle.
                    if (activeSlot != (byte) 1) {
                        activeSlot = (byte) (activeSlot + 1);
                        refreshAvailable();
                        gold += coins;
                        host.soundLevel = (byte) 1;
                        host.startSound(host.soundLevel, false);
                        clearKeyLatch();
                    } else if (rewardCount > 0 && drawFlagB != 1) {
                        phase = (byte) -16;
                        clearKeyLatch();
                    } else {
                        prepareBattle();
                        host.soundLevel = (byte) 1;
                        host.startSound(host.soundLevel, false);
                        clearKeyLatch();
                    }
                }
                break;
            case 51:
                if (isSpecialKey()) {
                    System.gc();
                    avatar.transitionState = (byte) 0;
                    clearKeyLatch();
                    // Returns items still flagged in costTable to list 0 after resetting the
                    // avatar transition, then moves to phase 50.
                    for (int ii = 0; ii < costTable.length; ii++) {
                        if (costTable[ii][0] == (byte) 1) {
                            addEntry(0, costTable[ii][1], 1);
                            costTable[ii][0] = (byte) 0;
                        }
                    }
                    phase = (byte) 50;
                }
                break;
            case 55:
                handleEventKey();
                break;
            case 100:
                // Inn prompt: confirm moves to subState 1 with a transition; back returns to the
                // inn payment phase -126 when innReturn is 1, otherwise leaves the scene.
                if (subState == 0) {
                    if (isSpecialKey()) {
                        subState = (byte) 1;
                        avatar.startTransition(graphics);
                    } else if (nKey == -7) {
                        if (innReturn == 1) {
                            clearKeyLatch();
                            phase = (byte) -126;
                            subState = (byte) 0;
                            innReturn = (byte) 0;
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
                if (isSpecialKey()) {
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
                            this.animationFrames[i] = GameHost.loadImage(new StringBuffer().append("/donghua/").append(i).append(".png")
                                    .toString());
                        }
                        host.menuImages = new Image[6];
                        for (int i = 0; i < host.menuImages.length; i++) {
                            host.menuImages[i] = GameHost.loadImage(new StringBuffer().append("/menu/").append(i).append(".png")
                                    .toString());
                        }
                    }
                    // System menu by cursorIndex: 0 leaves (or first drops cursor from 1 to 0), 1
                    // opens the inn prompt, 2 the save menu, 3 toggles host.musicEnabled, 4 asks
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
                            avatar.startTransition(graphics);
                            cursor = (byte) 0;
                            phase = (byte) 100;
                            timer = (short) 0;
                            subState = (byte) 0;
                            innReturn = (byte) 0;
                            break;
                        case 2:
                            openSaveMenu();
                            break;
                        case 3:
                            if (host.musicEnabled) {
                                host.musicEnabled = false;
                                break;
                            }
                            host.musicEnabled = true;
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
                if (isSpecialKey()) {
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
                            defaultMode = (byte) 0;
                            emptyOffset = (byte) 0;
                            resetSkillMenu();
                            break;
                        case 2:
                            itemLists[4].removeAllElements();
                            // drawFlagA keeps cursor so the skill list can restore it;
                            // itemLists[4] is emptied before useItemsOfType runs for the member.
                            hasTarget = order[cursor];
                            drawFlagA = cursor;
                            selectSkillMode(order[cursor]);
                            useItemsOfType(hasTarget, cursor);
                            phase = (byte) -80;
                            emptyOffset = (byte) 0;
                            flash = (byte) 0;
                            scrollTop = 0;
                            comboCount = 0;
                            frameStyle = (byte) 3;
                            host.tick = 0;
                            if (itemLists[4].size() > 0) {
                                initScrollingText(new StringBuffer().append("法力消耗")
                                        .append(elementTable[((int[]) itemLists[4].elementAt(comboCount))[0]][skillLevels[hasTarget][((int[]) itemLists[4].elementAt(comboCount))[0]] - 1]).append("点 ")
                                        .append(cellTexts[((int[]) itemLists[4].elementAt(comboCount))[0]][0])
                                        .append(bonusTableB[((int[]) itemLists[4].elementAt(comboCount))[0]][skillLevels[hasTarget][((int[]) itemLists[4].elementAt(comboCount))[0]] - 1])
                                        .append(cellTexts[((int[]) itemLists[4].elementAt(comboCount))[0]][1]).toString(), 60, 233 - emptyOffset, 120, 80);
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
        if (isSpecialKey()) {
            clearKeyLatch();
        }
    }
}
