/*
 * Holds the game's main screen state and the helpers that drive menus, inventories, rewards, saves
 * and resource loading. Save data lives in one record store, which recordOp creates on first use
 * with a fixed set of 92 blank records; the list and table loaders then read and write numbered
 * records through inherited helpers. Inventories are a fixed array of Vector groups whose entries
 * are int arrays with the count at index 1. Item ids 0 to 19 map to group 0, and ids 20 and up map
 * to group 6 with 20 subtracted. Reward methods fill hintLines and choice, which drawMessage then
 * uses to draw a dialog box with an optional icon.
 */
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Drawing assumes a 240 by 320 screen, and the inherited graphics field must be set before any
 * draw method runs.
 */
public final class GameView extends SpriteDrawer {

	/**
	 * Stays null while closed, and recordOp reopens it on demand.
	 */
	public RecordStore recordStore;

	public byte[] toggleFlags = { 0, 1, 1, 0, 1, 1 };

	public byte stateFlag = 0;

	public String[][] itemNames;

	public byte[] equipIconIndex;

	/**
	 * One row per party member with four equipment slots each, where -1 marks an empty slot.
	 */
	public short[][] equipSlots = { { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 } };

	public int optionValue = 1;

	public GameCanvas host;

	public Avatar avatar;

	public byte phase = 1;

	public byte subState = 0;

	public byte cursor;

	public byte auxState;

	public byte activeSlot;

	public byte cursorIndex;

	public byte scrollOffset;

	public short timer;

	public byte loadState = -1;

	public int money = 0;

	public int extraCount = 0;

	public Image[] tempImages = null;

	public String[] menuItems;

	public byte menuType;

	/**
	 * A value of -1 selects no row, so the first down key press in moveMenuCursor moves the
	 * selection to row 0.
	 */
	public byte menuIndex = -1;

	public Image backgroundImage = null;

	public Image[] frameImages;

	public Image[] actorImages;

	public Image[] effectImages;

	public Image[] itemIcons;

	public Image[] equipIcons;

	public byte subPage = 0;

	public byte subIndex = 0;

	/**
	 * There are seven groups. Group 0 holds items 0 to 19, group 1 holds equipment, group 4 is
	 * filled by useItemsOfType and group 6 holds items 20 and up.
	 */
	public Vector[] inventories = { new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector(),
			new Vector() };

	public byte slotCount = 4;

	public byte frameIndex = 0;

	public byte frameDelay = 0;

	public byte frameStep = 0;

	public byte[] itemFlags = { 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	public Image kuangImage;

	public byte[][][][] mapLayers;

	public int[][] baseStats;

	public short[][][] animFrames;

	public int keyCode;

	public Image magicImage;

	public byte animPhase;

	public String[] messageLines;

	/**
	 * Tells drawMessage which icon to draw: 0 to 19 draws the item icon, -2 draws the equipment
	 * icon for confirm, and any other value draws none.
	 */
	public byte choice;

	public byte confirm;

	public byte choice2;

	public String[] hintLines;

	public byte areaTitleTimer;

	public String titleText;

	public String[] areaNames;

	public Image[] dialogImages;

	public short[][] eventFlags;

	public int[][] stats;

	public byte[][] slotTables;

	public byte[] enemyIds;

	public short[][][][] animSets;

	public byte[] memberFlags;

	/**
	 * Per member counts, with four rows of 22 entries as rebuilt by resetFlags.
	 */
	public short[][] itemCounts;

	public byte[] itemTypes;

	public byte actionType;

	public byte actionTarget;

	public byte actionValue;

	public byte stageIndex;

	public byte eventStep;

	public byte[] unlockFlags;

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
		saveVectors(this.inventories[0], 3);
		saveVectors(this.inventories[1], 4);
		saveVectors(this.inventories[2], 5);
		saveVectors(this.inventories[3], 6);
		saveVectors(this.inventories[6], 23);
	}

	public final void reloadLists() {
		// Replaces each Vector rather than refilling it, so any outside reference to an old group
		// list goes stale.
		this.inventories[0] = loadVectors(3);
		this.inventories[1] = loadVectors(4);
		this.inventories[2] = loadVectors(5);
		this.inventories[3] = loadVectors(6);
		loadShorts(eventFlags, 17);
		loadBytes(unlockFlags, 18);
		this.inventories[6] = loadVectors(23);
	}

	public final void loadFlags() {
		loadShorts(itemCounts, 9);
		loadBytes(memberFlags, 10);
	}

	private void drawBackground() {
		graphics.setColor(0);
		// Clears the full 240 by 320 screen to black. Image 1 is then tiled every 44 pixels along
		// row 80 (x is 0, 44 and so on up to 220), and image 2 every 120 pixels along row 298.
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(frameImages[0], 0, 0, 20);
		for (int x = 0; x < 240; x += 44) {
			graphics.drawImage(frameImages[1], x, 80, 20);
		}
		for (int x = 0; x < 240; x += 120) {
			graphics.drawImage(frameImages[2], x, 298, 20);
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
		ImageTools.drawRegionFrame(kuangImage, 156, y + 19, 20, 4);
		ImageTools.drawRegionFrame(kuangImage, 76, y, 20, 2);
		ImageTools.drawRegionFrame(kuangImage, 156, y, 20, 2);
	}

	private void setSelectMode(int mode) {
		// Gives each list mode its starting cursor value. Modes 2 and 3 both start at 0.
		switch (mode) {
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
		updateKeys();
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
		// whose itemTypes entry matches type.
		for (int i = 0; i < this.itemCounts[member].length; ++i) {
			if (this.itemCounts[member][i] > 0 && this.itemTypes[i] == type) {
				this.addEntry(4, i, 1);
			}
		}
	}

	private void toggleSelect(int i) {
		// Each mode flips the cursor between two values: 3 and 4, 1 and 3, or 0 and 2. A cursor
		// outside the pair jumps to the second value of the pair.
		switch (i) {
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
		magicImage = GameCanvas.loadImage("/magic.png");
	}

	public final void loadTables() {
		baseStats = new int[4][13];
		// Base stats come from record 1 into a 4 by 13 grid. Each stats row must already exist
		// with at least 13 columns for the copy below.
		loadIntGrid(baseStats, 1);
		loadBytes(slotTables[0], 7);
		loadShorts(equipSlots, 8);

		for (int i = 0; i < 4; i++)
			System.arraycopy(baseStats[i], 0, stats[i], 0, baseStats[i].length);
	}

	public final void resetFlags() {
		loadBattleData();
		// Starts every member with zero of each of the 22 items, after loadBattleData has run.
		this.itemCounts = new short[][] {
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
		this.memberFlags = new byte[] { 1, 1, 1, 1 };
	}

	public final void resetInventory() {
		inventories[0].removeAllElements();
		inventories[1].removeAllElements();
		inventories[2].removeAllElements();
		inventories[3].removeAllElements();
		inventories[6].removeAllElements();
		// A new game starts with 10000 money, stage 0 and no equipment.
		this.money = 10000;
		this.stageIndex = 0;
		equipSlots = new short[][] { { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 } };
	}

	/** 背包中指定道具的数量是否足够 */
	public final boolean hasEnoughItems(int arg1, int arg2) {
		int group;
		int offset;
		// Uses the same id split as giveReward. For example, id 23 is looked up as entry 3 of
		// group 6, and the count sits at index 1 of the entry.
		if (arg1 > 19) {
			group = 6;
			offset = 20;
		} else {
			group = 0;
			offset = 0;
		}
		int index;
		if ((index = this.findEntry(group, arg1 - offset)) == -1) return false;
		if (((int[]) this.inventories[group].elementAt(index))[1] >= arg2) return true;
		return false;
	}

	private void advanceCursor() {
		// Each ready step moves timer to the next party index, and while animPhase is 0 it queues
		// that member.
		if (this.isStepReady()) {
			if (this.timer != this.avatar.partyIds.length - 1) {
				++this.timer;
				if (this.animPhase == 0) {
					this.queueMember(this.avatar.partyIds[this.timer]);
					return;
				}
			} else {
				for (int i = 0; i < this.avatar.partyIds.length; ++i) {
					// Once the last member is reached, every member's stat 8 is recorded, and a
					// copy of the party ids is bubble sorted by stat 8 from high to low. For
					// example, values 5, 9 and 7 sort to the ids holding 9, 7 and 5.
					recordOrder(this.stats[this.avatar.partyIds[i]][8]);
				}
				final byte[] array = new byte[this.avatar.partyIds.length];
				for (byte b = 0; b < array.length; ++b) {
					array[b] = this.avatar.partyIds[b];
				}
				// 按属性值从大到小排序
				for (byte n = (byte) array.length; n > 0; --n) {
					for (byte n2 = 0; n2 < n - 1; ++n2) {
						if (this.stats[array[n2 + 1]][8] > this.stats[array[n2]][8]) {
							final byte b2 = array[n2];
							array[n2] = array[n2 + 1];
							array[n2 + 1] = b2;
						}
					}
				}
				if (this.animPhase == 0) {
					for (int j = 0; j < this.enemyIds.length; ++j) {
						// Only array[0], the party member with the highest stat 8, is compared:
						// each enemy with a strictly lower value is queued. Phase then moves to
						// -24.
						if (this.stats[this.enemyIds[j]][8] < this.stats[array[0]][8]) {
							this.queueMember(this.enemyIds[j]);
						}
					}
				}
				this.phase = -24;
				this.timer = 0;
			}
		}
	}

	/** 添加现金 */
	public final byte addGold(int arg1) {
		if (arg1 >= 0) {
			// A non-negative argument adds 100 per unit, while a negative one subtracts only 10
			// per unit. For example, 3 gives +300 and -5 gives -50, with the message showing 50.
			this.money += arg1 * 100;
			this.messageLines = new String[1];
			String[] messageLines = this.messageLines;
			final int n = 0;
			messageLines[n] = new StringBuffer().append("获得现金").append(arg1 * 100).toString();
			this.setMessage(messageLines);
		} else {
			this.money += arg1 * 10;
			this.messageLines = new String[1];
			String[] messageLines2 = this.messageLines;
			final int n2 = 0;
			messageLines2[n2] = new StringBuffer().append("失去现金").append(-arg1 * 10).toString();
			this.setMessage(messageLines2);
		}
		return 1;
	}

	/** 是否有足够现金 */
	public final boolean canAfford(int arg1) {
		// Uses the 10 per unit scale of the loss branch of addGold, not the 100 per unit gain
		// scale.
		if (this.money >= arg1 * 10) return true;
		return false;
	}

	/**
	 * 获得装备
	 * 
	 * @param arg1
	 *            装备的ID
	 * @param arg2
	 *            装备的数量
	 */
	public final byte giveItem(int arg1, int arg2) {
		// Equipment goes to group 1. Setting choice to -2 makes drawMessage draw
		// equipIcons[equipIconIndex[confirm]]. Because confirm is a byte, ids above 127 wrap.
		this.addEntry(1, arg1, arg2);
		choice = -2;
		confirm = (byte) arg1;
		this.messageLines = new String[2];
		messageLines[0] = "获得";
		messageLines[1] = new StringBuffer().append(this.getItemName((byte) arg1)).append(arg2).append("个").toString();
		this.setMessage(messageLines);
		return 1;
	}

	/**
	 * 获得道具
	 * 
	 * @param arg1
	 *            道具的id
	 * @param arg2
	 *            道具的数量
	 */
	public final byte giveReward(int arg1, int arg2) {
		// Id 40 is paid out as cash at 100 per unit instead of being stored. Setting choice to -1
		// leaves the dialog with no icon.
		if (arg1 == 40) {
			this.money += arg2 * 100;
			this.messageLines = new String[1];
			String[] messageLines = this.messageLines;
			final int n = 0;
			messageLines[n] = new StringBuffer().append("获得现金").append(arg2 * 100).toString();
			this.setMessage(messageLines);
			choice = -1;
			return 1;
		}
		if (arg1 > 19) {
			this.addEntry(6, arg1 - 20, arg2);
		} else {
			this.addEntry(0, arg1, arg2);
		}
		this.messageLines = new String[2];
		messageLines[0] = "获得";
		messageLines[1] = new StringBuffer().append(this.getItemLabel((byte) arg1)).append(arg2).append("个").toString();
		this.setMessage(messageLines);
		// drawMessage draws an icon only for choice below 20. For example, giveReward(25, 2)
		// stores entry 5 in group 6 with the label itemNames[1][5] and no icon.
		choice = (byte) arg1;
		return 1;
	}

	public final void resetSession() {
		this.avatar.active = false;
		cursorIndex = 0;
		cursor = 0;
		scrollOffset = 0;
		activeSlot = 0;
		subState = 0;
		System.gc();
		phase = -30;
		this.host.musicId = 2;
		this.host.playMusic(this.host.musicId, false);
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
		this.equipIcons = null;
		// The old array is dropped before the new one is allocated, so both icon sets are never
		// held at once. The 14 icons come from /zhuangbei/0.png to 13.png.
		this.equipIcons = new Image[14];
		for (int i = 0; i < this.equipIcons.length; ++i) {
			this.equipIcons[i] = GameCanvas.loadImage("/zhuangbei/" + i + ".png");
		}
	}

	public final void loadItemImages() {
		this.itemIcons = null;
		// Twenty icons match item ids 0 to 19 and the choice below 20 test in drawMessage.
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
			host.soundActive = host.soundManager.isEnabled();
			return;
		}
		menuItems = new String[] { "装备", "道具", "法术" };
		initScrollingText("按5键更换装备，按右软键返回", 27, 274, 186, 120);
		phase = 111;
		host.frameCount = 0;
		host.tick = 0;
	}

	private void leaveScene() {
		// Scene images are released and System.gc is called before the avatar is reset, to free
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
			this.host.playMusic(1, true);
		}
		this.host.state = 30;
		phase = -10;
		this.dialogImages = null;
		this.tempImages = null;
		System.gc();
		this.avatar.reset();
		this.animPhase = 0;
	}

	/** 返回装备的名字 */
	private String getItemName(int arg1) {
		return itemNames[1][arg1];
	}

	/** 返回道具或装备的名字 */
	private String getItemLabel(int arg1) {
		// Ids 20 and up are offset into the second name list, mirroring the group 6 mapping.
		if (arg1 > 19) return itemNames[1][arg1 - 20];
		return itemNames[0][arg1];
	}

	/** 设置消息框的文本 */
	public final void setMessage(String[] messages) {
		// drawMessage draws the box only while choice2 is positive, so this call makes a new
		// message visible.
		choice2 = 3;
		this.hintLines = messages;
	}

	/**
	 * 从data文件里读取一组数据
	 * 
	 * @param arg2
	 *            数据组的序号
	 * @return 指定的数据组
	 */
	public final byte[] readResource(String arg1, int arg2) {
		byte[] array = null;
		try {
			DataInputStream dataInputStream;
			(dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/" + arg1))).readByte();
			for (byte b = 0; b < arg2; ++b) {
				dataInputStream.skip(dataInputStream.readShort());
			}
			array = new byte[dataInputStream.readShort()];
			dataInputStream.read(array);
			dataInputStream.close();
		} catch (Exception ex) {}
		return array;
	}

	public final byte[] readDataChunk(int arg1) {
		return this.readResource("2.dat", arg1);
	}

	private Image loadPicture(int arg1) {
		final byte[] resource = this.readResource("pic.dat", arg1);
		// The chunk bytes are decoded directly as an encoded image.
		return Image.createImage(resource, 0, resource.length);
	}

	public final Image[] loadSprites(byte[] map, int arg2, int arg3) {
		Image image = null;
		final Image[] array = new Image[arg2];
		byte b = -1;
		final byte[] array2 = new byte[3];
		for (int i = 0; i < arg2; ++i) {
			// From offset arg3, the first arg2 bytes are passed over. Then three runs of arg2
			// bytes each give the picture id, tile index and last cropImage argument. For example,
			// arg2 of 4 and arg3 of 10 read ids at 14 to 17, tiles at 18 to 21 and the third run
			// at 22 to 25.
			array2[0] = map[arg3 + arg2 + i];
			array2[1] = map[arg3 + arg2 * 2 + i];
			array2[2] = map[arg3 + arg2 * 3 + i];
			// A picture is decoded again only when its id differs from the previous sprite's, so
			// sprites grouped by sheet load each sheet once.
			if (array2[0] != b) {
				image = this.loadPicture(array2[0]);
				b = array2[0];
			}
			array[i] = cropSprite(image, array2[1], 16, 16, array2[2]);
		}
		return array;
	}

	/** 从大图里抠出小图 */
	private static Image cropSprite(Image source, int index, int width, int height, int arg4) {
		// The tile index is laid out row by row across the sheet. For example, a 64 pixel wide
		// sheet has 4 columns, so index 6 maps to x 32 and y 16.
		return cropImage(source, index % (source.getWidth() / width) * width, index / (source.getWidth() / width) * height, width, height, arg4);
	}

	/** 画对话框以及文字 */
	public final void drawMessage() {
		if (choice2 > 0) {
			drawDialog("", 0, 70, 240, 26, 1);
			int n = 0;
			graphics.setColor(0);
			if (hintLines.length > 1) {
				// With two or more lines, n is the total width of all lines. Only the first two
				// are drawn, starting at 120 - n/2 - 10, with a 20 pixel gap between them where
				// the icon is placed.
				for (int i = 0; i < hintLines.length; ++i) {
					n += host.font.stringWidth(hintLines[i]);
				}
				drawText(graphics, hintLines[0], 120 - n / 2 - 10, 77, 20);
				drawText(graphics, hintLines[1], 120 - n / 2 - 10 + host.font.stringWidth(hintLines[0]) + 20, 77, 20);
			} else {
				// A single line is centred with anchor 17 and n stays 0, so any icon is drawn at
				// 110 plus the width of the line.
				drawText(graphics, hintLines[0], 120, 77, 17);
			}
			if (choice > -1 && choice < 20) {
				graphics.drawImage(itemIcons[choice], 120 - n / 2 - 10 + host.font.stringWidth(hintLines[0]), 73, 20);
				return;
			}
			if (choice == -2) {
				graphics.drawImage(equipIcons[equipIconIndex[confirm]], 120 - n / 2 - 10 + host.font.stringWidth(hintLines[0]), 73, 20);
			}
		}
	}

	private void drawHint() {
		// The area title appears only on the map phase -10, while its timer is positive, and is
		// indexed by the avatar's map id.
		if (this.areaTitleTimer > 0 && phase == -10 && this.areaNames != null) {
			drawSmallPanel(0, 0);
			this.graphics.setColor(3284998);
			drawText(this.graphics, this.areaNames[this.avatar.mapId], 44, 4, 17);
		}
	}

	public final void loadScene() {
		final byte[] dat = this.readDataChunk(3);
		// Parsing of chunk 3 starts at offset 2 of the chunk.
		readPos = 2;
		animSets = readShort4dArray(dat);

		// Each entry is indexed by avatar.mapId in drawHint, so the order must match the map
		// numbering.
		areaNames = new String[]{"后山小径","老宅前院","老宅后院","南郊香居","南郊水岸","南郊树林","杏花小路","南郊渔场","西郊岔路","西郊树林","西郊药谷","西郊野居","深幽洞1层","深幽洞2层","深幽洞3层","深幽洞4层","深幽洞","东湖小岛","山洞1层","山洞2层","山洞","泗水镇","泗水镇南","东湖镇","东湖镇东","杏 花 村","杏 花 林","东郊小径","东郊野外","东郊绿林","东郊曲径","东郊密林","东湖小路","深幽废宅","深幽僻径","深幽乱坟","深幽枯地","深幽小径","杏花小路","还阳洞1层","还阳洞2层","还阳洞3层","试炼窟1层","试炼窟2层","试炼窟3层","试炼窟2层","试炼窟3层","蓬莱小路","蓬莱云径","蓬莱云峰","蓬莱仙阁","药  铺","民  宅","民  宅","客  栈","铁 匠 铺","后山古宅","小 翠 家","阴 阳 道","盘妖小径","百 目 村","百目崖北","百目崖南","舆  台","舆  台","舆  台","仪 式 场","隐 秘 崖","千 妖 径","千 妖 径","千 妖 径","民  宅","民  宅","王靖之宅","民  宅","百 花 坊","杨  宅","东湖书院","客  栈","商 铺 行"};
		// All seven inventory groups are cleared, including 4 and 5, which resetInventory leaves
		// alone.
		for (byte i = (byte) (inventories.length - 1); i >= 0; --i) {
			inventories[i].removeAllElements();
		}
	}
}
