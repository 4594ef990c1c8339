/*
 * Runs a menu and battle screen as a state machine: the byte fields phase and subState choose what
 * handleSelection does with the pending keyCode. The open methods set phase, the cursor, the
 * scroll window and the help text before a list is shown. Item lists are Vectors of int arrays
 * whose element 0 is an item id, which indexes attackCost and helpTexts. altFlags maps a category
 * to one of the lists. Each key branch clears GameCanvas.keyDown, so one press is acted on once.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameView extends SpriteDrawer {

	public GameCanvas host;
	public byte phase = 1;
	public byte cursor;
	public byte maxVisible;
	public byte focusIndex;
	public byte drawFlagC;
	public byte groupIndex;
	public int keyCode;
	public String caption;
	public int counter;
	public byte category;
	public byte battleFlag;
	/**
	 * Item type indexed by item id; handleSelection branches on it. Outside battle, 0 or 2 opens
	 * target choice (subState 1), 1 sets subState 2, 3 sets subState 3, and 4 applies the item at
	 * once through tickProgress.
	 */
	public byte[] attackCost = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 4, 4, 3, 3, 3, 3, 3, 3 };
	public byte[][] costTable = { { 0, 0 }, { 0, 0 }, { 0, 0 } };
	public byte turnIndex;
	public byte rateIndex;
	public short timer = 0;
	public byte subState;
	public byte cursorIndex;
	public byte colIndex;
	public ScreenTransition avatar;
	public int scrollTop;
	public String[] helpTexts;
	public byte tabIndex = 0;
	public int comboCount;
	public byte emptyOffset = 0;
	/**
	 * Maps a category or tabIndex to the itemLists slot it shows; with these values category 2
	 * reads list 1 and category 3 reads list 0.
	 */
	public byte[] altFlags = { 0, 1, 1, 0, 1, 1 };
	public byte[] listSubIndex = { 0, 1 };
	public byte scrollOffset;

	public byte[] clearedFlags;
	public short[][] actorStates;
	public int[][] stats;
	public Image[] backImages;
	public Image[] battleImages;
	public Image[] bgImages = null;
	public Image[] effectImages;
	public short[] cooldowns;
	public int[][] grid;
	public byte enemySlot;
	
	public byte[][] actionTable;
	public byte partyCount;
	public byte difficulty2;
	public byte currentIndex;
	public byte rowIndex;
	public byte[] order;
	public String[] menuItems;

	public byte choice2 = -1;

	public byte count2 = 0;

	/**
	 * Seven lists of int[] entries; element 0 of each entry is the item id used by every lookup in
	 * handleSelection.
	 */
	public Vector[] itemLists = { new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), };

	/**
	 * Number of visible rows in the scroll window; the key handlers keep comboCount between
	 * scrollTop and scrollTop + frameStyle - 1.
	 */
	public byte frameStyle = 4;
	public byte exitFlag2 = 0;
	public byte animateA = 0;
	public byte animateB = 0;
	public byte maxCount = 10;

	public final void tick() {
		updateFrame();
	}

	public final void loadBackgrounds() {

		// Clearing the old array first lets its images be collected before the new array is
		// allocated.
		bgImages = null;
		bgImages = new Image[actorStates.length];
		for (int i = 0; i < actorStates.length; i++)
			bgImages[i] = GameCanvas.loadImage("/mon/" + cooldowns[actorStates[i][0]] + ".png");
	}

	private void openCategoryMenu() {
		host.tick = 0;
		count2 = 0;
		phase = -121;
		// The row limit is 12 when drawFlagC is 1 and 10 otherwise; help text starts only for
		// categories 0 and 3.
		if (drawFlagC == 1) {
			maxCount = 12;
		} else {
			maxCount = 10;
		}
		cursorIndex = 0;
		scrollOffset = 0;
		subState = 0;
		groupIndex = 5;
		if (category == 0 || category == 3) {
			initScrollingText(helpTexts[indexTable[category][cursorIndex]], 38, 234, 164, 80);
		}
	}

	private void openItemMenu() {
		host.tick = 0;
		phase = -119;
		cursorIndex = 0;
		scrollOffset = 0;
		comboCount = 0;
		scrollTop = 0;
		subState = 0;
		frameStyle = 6;
		// The size check avoids elementAt(0) on an empty Vector, which throws
		// ArrayIndexOutOfBoundsException.
		if (itemLists[altFlags[tabIndex]].size() > 0) {
			initScrollingText(helpTexts[((int[]) itemLists[listSubIndex[tabIndex]].elementAt(comboCount))[0]], 8, 5, 224, 80);
		}
	}

	/**
	 * Checks keys in a fixed order: the confirm test through isSpecialKey, then -3 and -4
	 * (ignored), -7 (back), -2 (next) and -1 (previous). Only the first match is handled on each
	 * call.
	 */
	private void handleSelection() {
		if (isSpecialKey()) {
			
			clearKeyLatch();
			switch (subState) {
			case 0:
				// Outside battle, in category 0, the selected item's attackCost value decides the
				// next subState.
				if (battleFlag == 0 && category == 0) {
					if (itemLists[altFlags[category]].size() > 0) {
						if (attackCost[((int[]) itemLists[altFlags[category]].elementAt(comboCount))[0]] == 0
								|| attackCost[((int[]) itemLists[altFlags[category]].elementAt(comboCount))[0]] == 2) {

							counter = ((int[]) itemLists[altFlags[category]].elementAt(comboCount))[0];
							subState = 1;
							cursorIndex = 0;
							System.gc();
						} else if (attackCost[((int[]) itemLists[altFlags[category]].elementAt(comboCount))[0]] == 1) {
							subState = 2;
						} else if (attackCost[((int[]) itemLists[altFlags[category]].elementAt(comboCount))[0]] == 3) {
							subState = 3;
						} else if (attackCost[((int[]) itemLists[altFlags[category]].elementAt(comboCount))[0]] == 4) {
							counter = ((int[]) itemLists[altFlags[category]].elementAt(comboCount))[0];
							if (counter == 12 || counter == 13) {
								cursorIndex = 0;
							}
							tickProgress(stats, order[cursorIndex]);
							// tickProgress may shrink the list, so comboCount is clamped. With 3
							// entries and comboCount 2, losing one entry gives 1; an empty list
							// gives -1, which the next test raises to 0.
							if (comboCount > itemLists[altFlags[category]].size() - 1) {
								comboCount = itemLists[altFlags[category]].size() - 1;
							}
							if (comboCount < 0) {
								comboCount = 0;
							} else if (comboCount < scrollTop) {
								scrollTop = comboCount;
							}
						}
					}
				} else if (category == 0) {
					if (itemLists[altFlags[category]].size() > 0) {
						// In battle, only items whose attackCost is 0 or 1 can be used; others go
						// to subState 3.
						if (!(attackCost[((int[]) itemLists[altFlags[category]].elementAt(comboCount))[0]] == 0 || attackCost[((int[]) itemLists[altFlags[category]].elementAt(comboCount))[0]] == 1)) {
							subState = 3;
						} else {
							counter = (byte) ((int[]) itemLists[altFlags[category]].elementAt(comboCount))[0];
							// Item 10 is recorded as the current member's action, one copy is
							// removed from list 0, and currentIndex moves to the next member whose
							// grid[...][0] is positive.
							if (counter == 10) {
								actionTable[currentIndex][5] = (byte) counter;
								costTable[currentIndex][0] = 1;
								costTable[currentIndex][1] = actionTable[currentIndex][5];
								removeEntry(0, costTable[currentIndex][1], 1);
								actionTable[currentIndex][1] = 0;
								currentIndex++;
								while (currentIndex <= partyCount - 1) {
									if (grid[currentIndex][0] > 0) {
										break;
									}
									currentIndex++;
								}
								// Once every member has an action, clearedFlags is reset for
								// actors whose state element 3 is not 4, and the round advances
								// with turnIndex set to -1.
								if (currentIndex > partyCount - 1) {
									for (int i = 0; i < actorStates.length; i++) {
										if (actorStates[i][3] != 4) {
											clearedFlags[i] = 0;
										}
									}
									turnIndex = -1;
									advanceRound();
									clearKeyLatch();
									return;
								}
								// Looks for the first slot from partyCount onward with a positive
								// grid value; at least one such slot must exist for the loop to
								// stop.
								enemySlot = partyCount;
								while (true) {
									if (grid[enemySlot][0] > 0) {
										break;
									}
									enemySlot++;
								}
								enterSummary();
								clearKeyLatch();
								return;
							}
							// Other usable items wait for a target: phase -75 starts with rowIndex
							// at the first grid row whose element 0 is positive.
							exitFlag2 = 1;
							actionTable[currentIndex][5] = (byte) counter;
							phase = -75;
							rowIndex = 0;
							while (true) {
								if (grid[rowIndex][0] > 0) {
									break;
								}
								rowIndex++;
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
				counter = ((int[]) itemLists[altFlags[category]].elementAt(comboCount))[0];
				if (counter == 10) {
					tickProgress(stats, order[cursorIndex]);
					subState = 5;
				} else if (counter == 0 || counter == 1 || counter == 2) {
					if (!(stats[order[cursorIndex]][0] == stats[order[cursorIndex]][1])) {
						tickProgress(stats, order[cursorIndex]);
						subState = 5;
					} else {
						subState = 8;
					}
				} else if (counter == 4 || counter == 5 || counter == 6) {
					if (!(stats[order[cursorIndex]][2] == stats[order[cursorIndex]][3])) {
						tickProgress(stats, order[cursorIndex]);
						subState = 5;
					} else {
						subState = 8;
					}
				} else if (counter == 3 || counter == 7) {
					if (stats[order[cursorIndex]][0] == stats[order[cursorIndex]][1] && stats[order[cursorIndex]][2] == stats[order[cursorIndex]][3]) {
						subState = 8;
					} else {
						tickProgress(stats, order[cursorIndex]);
						subState = 5;
					}
				}
				break;
			case 5:
			case 6:
				// After use, one copy of counter is removed, the cursor is clamped as above, and
				// the view returns to the category 0 list at phase 25.
				removeEntry(altFlags[category], counter, 1);
				if (comboCount > itemLists[altFlags[category]].size() - 1) {
					comboCount = itemLists[altFlags[category]].size() - 1;
				}
				if (comboCount < 0) {
					comboCount = 0;
				} else if (comboCount < scrollTop) {
					scrollTop = comboCount;
				}
				emptyOffset = 0;
				phase = 25;
				subState = 4;
				cursorIndex = 1;
				frameStyle = 4;
				category = 0;
				if (itemLists[altFlags[category]].size() > 0) {
					initScrollingText(helpTexts[((int[]) itemLists[altFlags[category]].elementAt(comboCount))[0]], 40, 233 - emptyOffset, 166, 80);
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
				if (battleFlag == 0) {
					showMenu((byte) 1);
					cursorIndex = 1;
				} else {
					enterSummary();
					cursor = 9;
				}
				break;
			case 1:
				if (battleFlag == 0) {
					emptyOffset = 0;
					phase = 25;
					subState = 4;
					cursorIndex = 1;
					frameStyle = 4;
					category = 0;
					initScrollingText(helpTexts[((int[]) itemLists[altFlags[category]].elementAt(comboCount))[0]], 40, 233 - emptyOffset, 166, 80);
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
				// the cursor: with frameStyle 4 and scrollTop 0, comboCount 4 gives scrollTop 1.
				if (comboCount != itemLists[altFlags[category]].size() - 1) {
					comboCount++;
				} else {
					comboCount = 0;
					scrollTop = 0;
				}
				if (comboCount >= frameStyle + scrollTop) {
					scrollTop = comboCount - frameStyle + 1;
				}
				// Help text is refreshed only when the category uses list 0 and that list has more
				// than one entry.
				if (!(altFlags[category] != 0 || itemLists[altFlags[category]].size() <= 1)) {
					initScrollingText(helpTexts[((int[]) itemLists[altFlags[category]].elementAt(comboCount))[0]], 40, 233 - emptyOffset, 166, 80);
				}
				animateB = 1;
				break;
			case 1:
				clearKeyLatch();
				if (battleFlag == 0) {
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
				if (comboCount != 0) {
					comboCount--;
				} else if (itemLists[altFlags[category]].size() > 0) {
					// At the first entry the cursor wraps to the last one and the window shows the
					// final frameStyle rows. With 7 entries and frameStyle 4, comboCount becomes 6
					// and scrollTop 3; lists shorter than frameStyle keep scrollTop at 0.
					comboCount = (byte) (itemLists[altFlags[category]].size() - 1);
					scrollTop = (byte) (itemLists[altFlags[category]].size() < frameStyle ? 0 : itemLists[altFlags[category]].size() - frameStyle);
				}
				if (comboCount < scrollTop) {
					scrollTop = comboCount;
				}
				if (!(altFlags[category] != 0 || itemLists[altFlags[category]].size() <= 1)) {
					initScrollingText(helpTexts[((int[]) itemLists[altFlags[category]].elementAt(comboCount))[0]], 40, 233 - emptyOffset, 166, 80);
				}
				animateA = 1;
				break;
			case 1:
				clearKeyLatch();
				if (battleFlag == 0) {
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
		choice2 = -1;
		avatar.flag = 0;
		System.gc();
		phase = -11;
		battleImages = null;
		backImages = null;
		effectImages = null;
		bgImages = null;
		System.gc();
		avatar.reset();
	}

	private void resetListCursor() {
		phase = -26;
		scrollTop = 0;
		comboCount = 0;
		frameStyle = 4;
		host.tick = 0;
	}

	private void openItemList() {
		phase = 25;
		frameStyle = 4;
		scrollTop = 0;
		comboCount = 0;
		host.tick = 0;
		category = 0;
		if (itemLists[altFlags[category]].size() > 0) {
			initScrollingText(helpTexts[((int[]) itemLists[altFlags[category]].elementAt(comboCount))[0]], 40, 233 - emptyOffset, 166, 80);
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
}
