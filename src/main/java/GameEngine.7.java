/*
 * Holds the game's shared state and persists it in one RMS record store. That state covers
 * inventory lists, gold, equipment and stat tables. The store is opened lazily and seeded with
 * default records the first time it is found empty. It reads length-prefixed segments from packed
 * resource files and cuts 16x16 tiles from picture sheets. It also draws the menus, the help list
 * and the message box on the inherited graphics, and handles their keys. Input handlers change
 * shared fields such as count, scrollOffset, cursor, timer and screenState, and the next draw call
 * renders those values. setMessage arms a frame countdown, and drawMessage uses it up one frame
 * per call.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameEngine extends ImageTools {

	public byte mode = 0;

	/**
	 * Converts price units in canAfford and loss amounts in addMoney, so a loss of 5 removes 50
	 * gold.
	 */
	private static final byte SCALE_FACTOR = 10;

	/**
	 * Key codes compared against keyCode in moveSelection, and against the argument in handleKey2.
	 */
	private static final int RETURN_KEY = -7;

	private static final int SCROLL_DOWN_KEY = -2;

	private static final int SCROLL_UP_KEY = -1;

	private static final String TABLE_STORE_NAME = "kaka";

	private static final String RECORD_STORE_NAME = "s";

	/**
	 * Gains are scaled by 100, while addMoney scales losses by SCALE_FACTOR instead.
	 */
	private static final byte MONEY_MULTIPLIER = 100;

	public RecordStore saveStore;

	public byte[] categoryGroup = { 0, 1, 1, 0, 2, 2 };

	public byte[] categoryListGroup = { 0, 6, 6, 0, 1, 1 };

	public byte[] cursorPath = { 0, 6, 1 };

	public String itemNames[][];

	public byte bytesTable[];

	/**
	 * Four rows of four shorts, every cell starting at -1; resetState2 restores this same shape.
	 */
	public short equipSlots[][] = { { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 } };

	public byte recipeIcons[][][];

	public byte mode2 = 0;

	public GameScreen canvas;

	public GameResources canvasView;

	public byte screenState = 1;

	public byte subState = 0;

	public byte cursor;

	public byte phase, count, scrollOffset;

	public short timer;

	public byte hoverIndex = -1;

	public int gold = 0;

	public Image[] equipImages = null;

	public String[] menuItems;

	public byte focus;

	public byte lastKey = -1;

	public Image arrowImage = null;

	public Image animFrames[];

	public Image backgroundImages[];

	public Image itemImages[][];

	public Image enemyImages[];

	public byte armed = 0;

	public byte downArrowFrame = 0;

	/**
	 * Index 0 holds items with ids 0 to 19, and index 6 holds ids 20 and up stored minus 20.
	 * hasItemCount reads each element as an int[] with the count at [1]. Only indices 0, 1, 2, 3
	 * and 6 are saved and loaded.
	 */
	public Vector itemLists[] = { new Vector<Object>(), new Vector<Object>(), new Vector<Object>(),
			new Vector<Object>(), new Vector<Object>(), new Vector<Object>(), new Vector<Object>() };

	public byte visibleRows = 4;

	public byte listTab = 0;

	public byte done = 0;

	public byte spellUnit = 0;

	public byte animPhase2 = 0;

	public byte busy = 0;

	public byte flags[] = { 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	public byte armor = 0;

	public Image buttonSheet;

	public Image frameSheet;

	public Font font;

	public int equipTable[][];

	public byte frameTable[][][][];

	public short hiScores[];

	public byte maxVisibleRows = 8;

	public int keyCode;

	public Image cachedImage;

	public byte messageIcon;

	public byte messageEquip;

	public byte messageFlag;

	public String messageParts[];

	public byte messageTimer;

	public byte hits;

	public byte hintTimer;

	public String[] hintLines;

	public byte[][][] frameRegions;

	public Image backImages[];

	public short[][] equipIconIds;

	public byte[] costTable3;

	public byte comboCount;

	public int statTable[][];

	public byte[][] codeTable;

	public byte unitCount;

	public byte flagW;

	public byte turnIndex;

	public byte commandUnit;

	public byte flagZ;

	public byte[] reserveIds;

	public byte[] classIndex;

	public short[][] spellLevels;

	public byte[] spellElements;

	public byte flagAi;

	public byte flagAj;

	public byte[] savedBytes;

	public String[][] gameInfo;

	// opens the save record store (creating the default records when it is empty),
	// then closes (4), reads (1), writes (2) or deletes (3, 5) depending on mode
	public final byte[] accessRecordStore(int sp, byte[] data, int mode) {
		try {

			// Mode 4 returns before the open below, so closing never creates the store.
			if (mode == 4) {
				if (this.saveStore != null) {
					this.saveStore.closeRecordStore();
					this.saveStore = null;
				}
				return null;
			}

			if (this.saveStore == null) {
				this.saveStore = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
			}
			// An empty store is seeded with 92 records, getting ids 1 to 92 in insertion order.
			// Ids 1 to 7 and 9 hold 164 bytes whose first byte is -1, id 8 holds 328 zero bytes,
			// and ids 10 to 92 hold 20 zero bytes.
			if (this.saveStore.getNumRecords() == 0) {
				byte[] HELLO = new byte[164];
				byte[] bb = new byte[328];
				byte[] byte2 = new byte[20];
				HELLO[0] = -1;

				for (int i = 0; i < 92; i++) {
					if (i == 7) {
						this.saveStore.addRecord(bb, 0, bb.length);
					} else if (i < 9) {
						this.saveStore.addRecord(HELLO, 0, HELLO.length);
					} else {
						this.saveStore.addRecord(byte2, 0, byte2.length);
					}
				}
			}
			// Mode 0 only makes sure the store is open and seeded.
			if (mode == 0) {
				return null;
			}
			// Here sp is the record id, counted from 1.
			if (mode == 1) {// read a record
				byte[] HELLO;
				return HELLO = this.saveStore.getRecord(sp);
			}
			if (mode == 2) {
				// Replaces the whole record with all of data.
				this.saveStore.setRecord(sp, data, 0, data.length);
				return null;
			}
			if (mode == 3) {// 删除存档
				// The store is closed first because RMS refuses to delete a record store that is
				// still open.
				if (this.saveStore != null) {
					this.saveStore.closeRecordStore();
					this.saveStore = null;
				}
				RecordStore.deleteRecordStore(RECORD_STORE_NAME);
				return null;
			}
			// Like mode 3, but it also deletes the TABLE_STORE_NAME store.
			if (mode == 5) {// 重置
				if (this.saveStore != null) {
					this.saveStore.closeRecordStore();
					this.saveStore = null;
				}
				RecordStore.deleteRecordStore(RECORD_STORE_NAME);
				RecordStore.deleteRecordStore(TABLE_STORE_NAME);
			}
			return null;
		} catch (Exception myException) {
			// Any failure is printed and null returned, which callers cannot tell apart from the
			// modes that return null normally.
			myException.printStackTrace();
		}
		return null;
	}

	// saves the item lists
	private void reloadLists() {
		// The record ids here must match those read back in loadLists.
		saveVector(this.itemLists[0], 3);
		saveVector(this.itemLists[1], 4);
		saveVector(this.itemLists[2], 5);
		saveVector(this.itemLists[3], 6);
		saveVector(this.itemLists[6], 23);
	}

	// loads the item lists and the equipIconIds and byte tables
	public final void loadLists() {
		this.itemLists[0] = loadVector(3);
		this.itemLists[1] = loadVector(4);
		this.itemLists[2] = loadVector(5);
		this.itemLists[3] = loadVector(6);
		// Records 17 and 18 are only read here; reloadLists does not write them.
		loadShortTable(this.equipIconIds, 17);
		loadByteArray(this.savedBytes, 18);
		this.itemLists[6] = loadVector(23);
	}

	// loads the level table and the class indices
	public final void loadTables2() {
		loadShortTable(this.spellLevels, 9);
		loadByteArray(this.classIndex, 10);
	}

	// draws the tiled background
	private void drawBackground() {
		// Clears the 176x208 screen before drawing the layers.
		this.graphics.setColor(0);
		this.graphics.fillRect(0, 0, 176, 208);

		this.graphics.drawImage(this.animFrames[0], 0, 0, 20);
		int i = 0;
		// Frame 1 is tiled every 44 px across the 176 px width, giving 4 copies at y 60. Frame 2
		// is tiled every 88 px, giving 2 copies at y 193.
		for (; i < 176; i += 44) {
			this.graphics.drawImage(this.animFrames[1], i, 60, 20);
		}
		i = 0;
		for (; i < 176; i += 88) {
			this.graphics.drawImage(this.animFrames[2], i, 193, 20);
		}
	}

	// draws a progress bar scaled proportionally
	public final void drawBar(int x, int y, int cur, int max, int color, int width) {
		if (cur > 0) {
			this.graphics.setColor(color);
			// Fill length is cur*width/max in integer math; for example cur 30, max 120, width 40
			// gives 10 px. max must not be 0, and nothing is drawn when cur is 0 or below.
			this.graphics.fillRoundRect(x + 1, y + 1, (cur * width / max), 3, 2, 2);
		}
	}

	// draws a vertical list of menu items with selection highlight
	public final void drawMenuItems(int x, int y, int gap) {
		for (int i = 0; i < this.menuItems.length; i++) {
			// The 72-wide button starts at x-36, so it is centered on x. lastKey is the selected
			// index that moveSelection moves.
			drawButton(x - 36, y + i * gap, i == this.lastKey);
			if (i == this.lastKey) {
				this.graphics.setColor(5717530);
			} else {
				this.graphics.setColor(3284998);
			}
			// Anchor 17 is HCENTER|TOP, so the label is centered on x, 3 px below the button top.
			this.graphics.drawString(this.menuItems[i], x, y - 1 + 4 + (i * gap), 17);
		}
	}

	// draws a single menu button with a highlight, border, and rounded corners
	private void drawButton(int x, int y, boolean selected) {
		if (selected) {
			this.graphics.setColor(12111030);
		} else {
			this.graphics.setColor(6322014);
		}
		// The filled box and three nested rectangles give a two-tone bevelled border.
		this.graphics.fillRect(x, y, 72, 22);

		this.graphics.setColor(0);
		this.graphics.drawRect(x, y, 71, 21);
		this.graphics.drawRect(x + 2, y + 2, 67, 17);
		this.graphics.setColor(15061415);
		this.graphics.drawRect(x + 1, y + 1, 69, 19);

		// draw圆角按钮
		this.graphics.drawImage(this.buttonSheet, x, y + 15, 20);
		// The same corner image is drawn at all four corners, each with its own transform
		// argument.
		directGraphics.drawImage(this.buttonSheet, x + 56 + 8, y + 15, 20, 8192);
		directGraphics.drawImage(this.buttonSheet, x, y, 20, 16384);
		directGraphics.drawImage(this.buttonSheet, x + 56 + 8, y, 20, 180);

	}

	// sets the starting tab for the given category
	private void setTabState(int state) {
		// Values other than 0 to 3 leave cursor unchanged.
		switch (state) {
			case 0:
				this.cursor = 3;
				break;
			case 1:
				this.cursor = 1;
				break;
			case 2:
				this.cursor = 0;
				break;
			case 3:
				this.cursor = 0;
				break;
		}

	}

	// moves the menu selection cursor up or down
	public final void moveSelection() {
		clearGlobalFlag();
		// Movement is clamped with no wrap-around; from the initial -1, Down goes to 0.
		if (this.keyCode == SCROLL_DOWN_KEY && this.lastKey < this.menuItems.length - 1) {
			this.lastKey++;
		} else if (this.keyCode == SCROLL_UP_KEY && this.lastKey > 0) {
			this.lastKey--;
		}
	}

	// adds one of every spell that is set in the unit's spellLevels row and has the given element
	private void fillSpellList(int unit, int element) {
		// spellElements must be at least as long as the row, which resetTables makes 22 entries.
		for (int j = 0; j < this.spellLevels[unit].length; j++) {
			if (this.spellLevels[unit][j] > 0 && this.spellElements[j] == element) {
				// Adds one to entry j of list 4.
				addToEntry(4, j, 1);
			}
		}
	}

	// toggles the tab for the given category and resets the cursor and scroll position
	private void changeTab(int state) {
		// Each category flips between two values: 0 between 3 and 4, 1 between 1 and 3, and 2 and
		// 3 between 0 and 2. Any other current value goes to the first of the pair.
		switch (state) {
			case 0:
				if (this.cursor == 3) {
					this.cursor = 4;
					break;
				} else {
					this.cursor = 3;
					break;
				}
			case 1:
				if (this.cursor == 1) {
					this.cursor = 3;
					break;
				} else {
					this.cursor = 1;
					break;
				}
			case 2:
				if (this.cursor == 0) {
					this.cursor = 2;
					break;
				} else {
					this.cursor = 0;
					break;
				}
			case 3:
				if (this.cursor == 0) {
					this.cursor = 2;
					break;
				} else {
					this.cursor = 0;
					break;
				}
		}
		// The list restarts at its top after a tab change, so a stale index cannot point past the
		// new list.
		this.count = 0;
		this.scrollOffset = 0;
	}

	// loads the magic image
	public final void loadMagicImage() {
		this.cachedImage = GameScreen.loadImage("/magic.png");
	}

	// loads the equipment table and slots and copies the equipment table into the stat table
	public final void initTables() {
		// A fresh 4x13 table is built before record 1 fills it.
		this.equipTable = new int[4][13];
		loadIntTable(this.equipTable, 1);
		loadByteArray(this.codeTable[0], 7);
		loadShortTable(this.equipSlots, 8);
		// statTable rows must already exist and be at least 13 long. The rows are copied, so later
		// stat changes leave equipTable unchanged.
		for (int i = 0; i < 4; i++) {
			System.arraycopy(this.equipTable[i], 0, this.statTable[i], 0, this.equipTable[i].length);
		}
	}

	// resets the level table and the class indices to their defaults
	public final void resetTables() {
		loadTables();
		// These assignments replace whatever the call above left in spellLevels and classIndex.
		this.spellLevels = new short[][] {
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
		this.classIndex = new byte[] { 1, 1, 1, 1 };
	}

	// clears the item lists and resets gold and the equipment slots
	public final void resetState2() {
		this.itemLists[0].removeAllElements();
		this.itemLists[1].removeAllElements();
		this.itemLists[2].removeAllElements();
		this.itemLists[3].removeAllElements();
		this.itemLists[6].removeAllElements();
		// Starting gold is 10000; lists 4 and 5 are not cleared here.
		this.gold = 10000;
		this.flagAi = 0;
		this.equipSlots = new short[][] { { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 } };
	}

	// checks if the player has enough of a specific item in inventory
	public final boolean hasItemCount(int itemId, int needCount) {
		int listIndex = 0;

		int localIndex = 0;
		int offset = 0;
		// Id 23 maps to list 6, local index 3; id 5 maps to list 0, index 5.
		if (itemId > 19) {
			listIndex = 6;
			offset = 20;
		} else {
			listIndex = 0;
		}
		localIndex = itemId - offset;
		// findEntryIndex returns the vector position or -1, and the result replaces localIndex.
		if ((localIndex = findEntryIndex(listIndex, localIndex)) == -1) {
			return false;
		}

		int totalCount = 0;
		int[] item = (int[]) this.itemLists[listIndex].elementAt(localIndex);
		totalCount = item[1];

		return totalCount >= needCount ? true : false;
	}

	// steps through the slot order; after the last slot, sorts the slots by stat 8
	// and upgrades every camera mode entry that ranks below the best slot
	private void updateSelection() {
		// Nothing happens unless canAfford2 passes.
		if (canAfford2()) {
			// timer walks slotOrder, and each step upgrades the next slot, so the first upgrade
			// hits slotOrder[timer+1].
			if (this.timer != this.canvasView.slotOrder.length - 1) {

				this.timer++;

				upgrade(this.canvasView.slotOrder[this.timer]);
			} else {

				for (int i = 0; i < this.canvasView.slotOrder.length; i++) {
					setActionType(this.statTable[this.canvasView.slotOrder[i]][8]);
				}
				byte[] orders = new byte[this.canvasView.slotOrder.length];

				for (byte b = 0; b < orders.length; b = (byte) (b + 1)) {
					orders[b] = this.canvasView.slotOrder[b];
				}
				// bubble sort, highest stat first
				for (byte b = (byte) orders.length; b > 0; b = (byte) (b - 1)) {
					for (byte b2 = 0; b2 < b - 1; b2 = (byte) (b2 + 1)) {
						if (this.statTable[orders[b2 + 1]][8] > this.statTable[orders[b2]][8]) {
							byte b3 = orders[b2];
							orders[b2] = orders[b2 + 1];
							orders[b2 + 1] = b3;
						}
					}
				}

				// Every reserveIds entry whose stat 8 is below the best slot's value is upgraded
				// once.
				for (int i = 0; i < this.reserveIds.length; i++) {
					if (this.statTable[this.reserveIds[i]][8] < this.statTable[orders[0]][8]) {
						upgrade(this.reserveIds[i]);
					}
				}
				// timer is reset so the next round starts its walk again.
				this.screenState = -24;
				this.timer = 0;
			}
		}
	}

	// adds or removes gold and shows a message
	public final byte addMoney(int moneyAmount) {
		// messageIcon -1: the cash message shows no icon, as kind 40 in obtainItem.
		this.messageIcon = -1;
		if (moneyAmount >= 0) {
			// Passing 5 adds 500 gold and shows 500; passing -5 removes 50 and shows 50.
			this.gold += moneyAmount * MONEY_MULTIPLIER;
			setMessage(
					new String[] { new StringBuffer().append("获得现金").append(moneyAmount * MONEY_MULTIPLIER).toString() });
		} else {
			this.gold += moneyAmount * SCALE_FACTOR;
			setMessage(
					new String[] { new StringBuffer().append("失去现金").append(moneyAmount * -SCALE_FACTOR).toString() });
		}
		return 1;
	}

	// checks if the player has at least the given price (in tens of gold)
	public final boolean canAfford(int priceInTenGold) {
		// A price of 30 needs at least 300 gold.
		return this.gold >= priceInTenGold * SCALE_FACTOR ? true : false;
	}

	// gives the player a number of pieces of an equipment and shows a message
	public final byte obtainEquip(int equipId, int rarity) {
		addToEntry(1, equipId, rarity);
		// -2 tells drawMessage to draw an equipment icon, with messageEquip holding the equipment id.
		this.messageIcon = -2;
		this.messageEquip = (byte) equipId;
		// Two message lines make drawMessage place the icon between them.
		setMessage(new String[] { "获得",
				new StringBuffer().append(getEquipName((byte) equipId)).append(rarity).append("个").toString() });
		return 1;
	}

	// gives the player items, or gold when the item kind is 40
	public final byte obtainItem(int itemKind, int count) {
		// Kind 40 is paid as count*100 gold, and messageIcon -1 shows no icon.
		if (itemKind == 40) {
			this.gold += count * MONEY_MULTIPLIER;
			setMessage(
					new String[] { new StringBuffer().append("获得现金").append(count * MONEY_MULTIPLIER).toString() });
			this.messageIcon = -1;
			return 1;
		}
		// Kind 25 goes to list 6 entry 5, and its icon is itemImages[1][5].
		if (itemKind > 19) {

			addToEntry(6, itemKind - 20, count);
		} else {
			addToEntry(0, itemKind, count);
		}

		setMessage(
				new String[] { "获得", new StringBuffer().append(getItemName((byte) itemKind)).append(count).append("个").toString() });
		this.messageIcon = (byte) itemKind;
		return 1;
	}

	// resets the cursor and menu state and starts the init thread when needed
	public final void resetGame2() {

		this.canvasView.ready = false;
		this.count = 0;
		this.cursor = 0;
		this.scrollOffset = 0;
		this.phase = 0;
		this.subState = 0;
		System.gc();
		this.screenState = -30;
		this.canvas.setSound(8, true);

		// The init thread gets this engine and 1 only when hoverIndex is -1.
		if (this.hoverIndex == -1) {
			new GameInitThread(this, 1);
		}
		this.timer = 0;
	}

	// draws the current message while it is still shown
	private void tickMessage() {
		// messageTimer counts the message frames that remain.
		if (this.messageParts != null && this.messageTimer > 0) {
			drawMessage();
		}
	}

	// loads equipment images
	public final void loadEquipImages() {
		this.enemyImages = null;
		// drawMessage indexes these 14 images through bytesTable for equipment icons.
		this.enemyImages = new Image[14];

		for (int i = 0; i < this.enemyImages.length; i++) {
			this.enemyImages[i] = GameScreen.loadImage(new StringBuffer().append("/zhuangbei/").append(i).append(".png").toString());
		}
	}

	// loads item images
	public final void loadItemImages() {
		this.itemImages = null;
		// Row 0 holds icons for item ids 0 to 19, and row 1 for ids 20 to 39.
		this.itemImages = new Image[2][20];
		for (int i = 0; i < this.itemImages.length; i++) {
			for (int j = 0; j < this.itemImages[i].length; j++) {
				this.itemImages[i][j] = GameScreen.loadImage(new StringBuffer().append("/item/").append(i).append("_")
						.append(j).append(".png").toString());
			}
		}
	}

	// opens the help screen
	public final void enterHelp() {
		// Each gameInfo entry is a title at [0] and a body at [1]; count is the selected entry.
		this.screenState = -113;
		this.count = 0;
		this.scrollOffset = 0;
		// The help list shows 3 rows, and Return restores 4.
		this.maxVisibleRows = 3;
		this.canvas.frameCounter = 0;
		this.canvasView.showText(this.gameInfo[this.count][1], 134);
		this.canvasView.pendingAction = 4;
	}

	// processes input while the help screen is open
	public final void handleKey2(int keyCode) {
		if (keyCode == SCROLL_UP_KEY) {
			clearGlobalFlag();
			if (this.count > 0) {
				this.count = (byte) (this.count - 1);
			} else {
				// Up from the first entry wraps to the last and scrolls so it is visible; with 10
				// entries and 3 rows that is count 9, offset 7.
				this.count = (byte) (this.gameInfo.length - 1);
				this.scrollOffset = (byte) (this.gameInfo.length - this.maxVisibleRows);
			}
			if (this.count < this.scrollOffset) {
				this.scrollOffset = (byte) (this.scrollOffset - 1);
			}
			this.canvasView.showText(this.gameInfo[this.count][1], 134);
			this.canvasView.pendingAction = 4;
			this.armed = 1;
		} else if (keyCode == SCROLL_DOWN_KEY) {
			clearGlobalFlag();
			// Down past the last entry wraps to the top.
			if (this.count < this.gameInfo.length - 1) {
				this.count = (byte) (this.count + 1);
			} else {
				this.count = 0;
				this.scrollOffset = 0;
			}
			// Scrolls one row when the selection moves below the visible window.
			if (this.count - this.scrollOffset >= this.maxVisibleRows) {
				this.scrollOffset = (byte) (this.scrollOffset + 1);
			}
			this.canvasView.showText(this.gameInfo[this.count][1], 134);
			this.canvasView.pendingAction = 4;
			this.downArrowFrame = 1;
		} else if (keyCode == RETURN_KEY) {
			// In state 60, Return restarts the canvas and drops the view and background instead of
			// going back to the menu.
			if (this.canvas.state == 60) {
				this.canvas.restart();
				this.canvasView = null;
				this.frameSheet = null;
				return;
			}
			resetMenu();
			this.maxVisibleRows = 4;
			this.count = 0;
			clearGlobalFlag();
		}
	}

	// draws the help list UI
	public final void drawHelpList() {

		this.graphics.setColor(9939349);
		this.graphics.fillRect(10, 14, 156, 178);
		drawPanel(this.graphics, this.frameSheet, this.frameRegions[2], this.frameTable[2], 19, 88, 104);
		drawOutlinedText("帮助列表", 88, 15, 1);

		// Rows start at y 47 and are 20 px apart, beginning at scrollOffset.
		byte b = 47;
		int k = 0;
		for (int i = this.scrollOffset; i < this.gameInfo.length; i++) {
			if (i == this.count) {
				// The panel's y works out to b-1, placing it behind the selected row.
				drawPanel(this.graphics, this.frameSheet, this.frameRegions[2], this.frameTable[2], 17, 88,
						b + 104 - 80 - 23 - 2);
				// outline the selected entry
				this.graphics.setColor(16318436);
				this.graphics.drawString(this.gameInfo[i][0], 88 - 1, b - 6 - 2, 17);
				this.graphics.drawString(this.gameInfo[i][0], 88 + 1, b - 6 - 2, 17);
				this.graphics.drawString(this.gameInfo[i][0], 88, b - 6 - 2 - 1, 17);
				this.graphics.drawString(this.gameInfo[i][0], 88, b - 6 - 2 + 1, 17);
				this.graphics.setColor(0);
				this.graphics.drawString(this.gameInfo[i][0], 88, b - 6 - 2, 17);
			} else {
				this.graphics.setColor(6710886);
			}
			// The selected row has already set black, so it is drawn once more in black.
			this.graphics.drawString(this.gameInfo[i][0], 88, b - 6 - 2, 17);
			// Stops after maxVisibleRows rows.
			if (++k >= this.maxVisibleRows) {
				break;
			}
			b += 20;
		}
		this.graphics.setColor(3284998);
		this.canvasView.drawTab(17, 104, 1);

		drawArrow(0, 88, 35);
		drawArrow(1, 88, 98);
		drawOverlay();

	}

	// sets up the pause menu (menuType 0) or the inventory menu
	public final void setMenuType(byte menuType) {
		this.subState = 0;
		this.timer = 0;
		if (menuType == 0) {
			this.menuItems = new String[] { "返  回  游  戏", "保  存  游  戏", "游  戏  帮  助", "声  音        ",
					"回  主  菜  单" };
			// screenState becomes 110 for the pause menu and 111 for the inventory menu.
			this.screenState = 110;
		} else {
			this.menuItems = new String[] { "装  备", "道  具", "法  术" };
			this.screenState = 111;
			this.canvas.loadingProgress = 0;
			this.canvas.frameCounter = 0;
		}
	}

	// closes the menu and frees its images
	private void resetMenu() {
		// Image arrays are cleared before System.gc so that their memory can be reclaimed.
		this.backgroundImages = null;
		this.count = 0;
		this.cursor = 0;
		this.scrollOffset = 0;
		this.phase = 0;
		this.subState = 0;
		// canvas.state 30 and screenState -10 are set on every menu exit; drawHint only draws while
		// screenState is -10.
		this.canvas.state = 30;
		this.screenState = -10;
		this.backImages = null;
		this.equipImages = null;
		System.gc();
		this.canvasView.reset();
	}

	// returns the name of the equipment item by its id
	private String getEquipName(int equipId) {
		return this.itemNames[2][equipId];
	}

	// returns the name of the item by its id
	private String getItemName(int itemId) {
		// Ids above 19 index the second name row minus 20, matching the list 6 mapping.
		if (itemId > 19) {
			return this.itemNames[1][itemId - 20];
		}
		return this.itemNames[0][itemId];
	}

	// sets the message lines to show
	public final void setMessage(String[] line) {
		// The message is shown for 25 drawMessage calls.
		this.messageFlag = 3;
		this.messageParts = line;
		this.messageTimer = 25;
	}

	// reads binary data segment from a data file
	public final byte[] readData(String fileName, int index) {
		byte[] ret = null;
		try {
			// The file has one leading byte, then segments each prefixed by a short length. Index
			// 2 skips the byte and segments 0 and 1, then reads segment 2.
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(fileName).toString()));
			dis.readByte();
			// The loop counter is a byte, so index must stay below 128.
			for (byte i = 0; i < index; i = (byte) (i + 1)) {
				int skip = dis.readShort();
				dis.skipBytes(skip);
			}
			ret = new byte[dis.readShort()];
			dis.readFully(ret);
			dis.close();
		} catch (Exception localException) {
		}

		return ret;
	}

	// reads binary data from the primary data file
	public final byte[] readDataFile(int index) {
		return readData("2.dat", index);
	}

	// loads an image resource
	private Image loadPicture(int i) {
		// Decodes segment i of pic.dat as an image.
		byte[] data = readData("pic.dat", i);
		Image tt = null;
		return tt = Image.createImage(data, 0, data.length);
	}

	// builds 16x16 tile images from the picture sheets described in data
	public final Image[] loadTileImages(byte[] data, int imageW, int pos) {
		Image temp = null;
		Image[] images = new Image[imageW];
		byte id = -1;
		byte[] prop = new byte[3];
		for (int i = 0; i < imageW; i++) {
			// After the first imageW bytes at pos come three rows of imageW bytes: sheet id, tile
			// index and transform.
			prop[0] = data[pos + imageW + i];
			prop[1] = data[pos + imageW * 2 + i];
			prop[2] = data[pos + imageW * 3 + i];
			// A sheet is decoded again only when the id changes, so grouping tiles by sheet saves
			// decoding work.
			if (prop[0] != id) {
				temp = loadPicture(prop[0]);
				id = prop[0];
			}
			images[i] = cropTile(temp, prop[1], 16, 16, prop[2]);
		}
		return images;
	}

	// cuts one tile out of an image sheet
	private static Image cropTile(Image image, int tileId, int tileWidth, int tileHeight, int transform) {
		Image tile = null;
		// Tiles are counted row by row; a 64 px sheet holds 4 per row, so tile 6 sits at x 32, y
		// 16.
		tile = cropImage(image, (tileId % (image.getWidth() / tileWidth))
				* tileWidth, (tileId / (image.getWidth() / tileWidth))
				* tileHeight, tileWidth, tileHeight, transform);

		return tile;
	}

	// draws the current message text with background box
	public final void drawMessage() {

		if (this.messageFlag > 0) {
			if (this.hits == 0) {
			}
			drawFrame(0, 70, 176, 26);
			this.graphics.setColor(0);

			int len = 0;

			// For two lines, len is their combined width. The first line starts at 88-len/2-10,
			// and the second follows it after a 20 px gap where the icon goes.
			if (this.messageParts.length > 1) {
				for (int i = 0; i < this.messageParts.length; i++) {
					len += this.font.stringWidth(this.messageParts[i]);
				}
				this.graphics.drawString(this.messageParts[0], 88 - (len / 2) - 10, 77, 20);
				this.graphics.drawString(this.messageParts[1], 88 - (len / 2) - 10
						+ this.font.stringWidth(this.messageParts[0]) + 20, 77, 20);
			} else {
				// A single line is centered at x 88, leaving len at 0 for the icon position.
				this.graphics.drawString(this.messageParts[0], 88, 77, 17);
			}
			// Ids 0 to 19 draw from row 0 and ids 20 and up from row 1, while -2 draws the
			// equipment image.
			if (this.messageIcon > -1 && this.messageIcon < 20) {
				this.graphics.drawImage(this.itemImages[0][this.messageIcon],
						88 - (len / 2) - 10 + this.font.stringWidth(this.messageParts[0]), 73, 20);
			} else if (this.messageIcon > -1 && this.messageIcon > 19) {
				this.graphics.drawImage(this.itemImages[1][this.messageIcon - 20],
						88 - (len / 2) - 10 + this.font.stringWidth(this.messageParts[0]), 73, 20);
			} else if (this.messageIcon == -2) {
				this.graphics.drawImage(this.enemyImages[this.bytesTable[this.messageEquip]],
						88 - (len / 2) - 10 + this.font.stringWidth(this.messageParts[0]), 73, 20);
			}
		}
		// The countdown runs even when messageFlag is 0; reaching 0 clears the icon, the messageFlag and hits.
		this.messageTimer = (byte) (this.messageTimer - 1);
		if (this.messageTimer <= 0) {
			this.messageIcon = -1;
			this.messageFlag = 0;
			this.hits = 0;
			this.messageTimer = 0;
		}
	}

	// draws the hint box overlay at the top of the screen
	private void drawHint() {
		// hintTimer rises each frame, so a hint started at 1 is drawn 24 times and then stops.
		if (this.hintTimer > 0 && this.hintTimer < 25 && this.screenState == -10 && this.hintLines != null) {
			this.hintTimer++;

			drawSmallFrame(0, 0);
			this.graphics.setColor(3284998);

			this.graphics.drawString(this.hintLines[this.canvasView.hintIndex], 36, 5, 17);
		}
	}
}
