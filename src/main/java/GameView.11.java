/*
 * Draws the battle and menu layers of the game on top of SpriteDrawer, and computes equipment stat
 * changes. During battle it reads the current actor's row in actionTable, found through
 * order[turnIndex], and draws damage numbers that rise as timer grows. In menus it draws item and
 * skill rows from Vectors of int[] records, highlights the cursor row with a frame and draws
 * scroll icons. A horizontal marquee keeps its position in the scrolling-text fields:
 * initScrollingText must set them before drawSkillList calls drawScrollingText each frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏素材显示类
public final class GameView extends SpriteDrawer {
	/**
	 * Maps a category to the row used in itemNames and itemPrices; in drawItemListByTab a value of
	 * 0 also selects per-item icons.
	 */
	public byte[] categoryIds = { 0, 1, 1, 0, 1, 1};
	/**
	 * Maps a category to the itemLists vector that drawItemListByTab reads.
	 */
	public byte[] altFlags = { (byte) 0, (byte) 1, (byte) 1, 0, 1, 1};
	/**
	 * Maps tabIndex to the itemLists vector that drawItemList reads.
	 */
	public byte[] listSubIndex = { (byte) 0, (byte) 1};
	public byte tabIndex = (byte) 0;
	public String[][] itemNames;
	public byte[] buffer;
	/**
	 * One row per character with four slots, each holding an equipBonuses row index or -1 for
	 * empty; applyEquipBonus reads these at call time.
	 */
	public short[][] equipSlots = {{-1, -1, -1, -1}, {-1, -1, -1, -1},
			{-1, -1, -1, -1}, {-1, -1, -1, -1}};
	public byte cursor;
	public byte cursorIndex;
	public byte scrollOffset;
	/**
	 * Subtracted from the y of floating numbers, so they rise one pixel per step; it also gates
	 * the baoji image (timer 0) and secondary numbers (timer above 3).
	 */
	public short timer;
	/**
	 * Per actor, columns 1 and 2 are offsets added to the screen point (120, 160) to place that
	 * actor's numbers.
	 */
	public short[][] actorStates;
	public Image[] itemIcons;
	public Image[] categoryIcons;
	/**
	 * Each element is an int[] whose [0] is an item or skill id and whose [1] is the count shown
	 * beside it.
	 */
	public Vector[] itemLists = { new Vector(), new Vector(), new Vector(),
			new Vector(), new Vector(), new Vector(), new Vector()};
	public byte hasTarget = (byte) 0;
	public byte emptyOffset = (byte) 0;
	/**
	 * Price scale in tenths: 10 leaves prices unchanged, 8 shows a price of 150 as 150*8/10 = 120.
	 */
	public byte maxCount = (byte) 10;
	public Image baojiImage;
	public Image background;
	public short[][][] tileLayers;
	public int[][] damageTable;
	public byte maxVisible;
	public byte choice;
	public byte category;
	public short[][] frameLayout;
	public int[][] grid;
	public byte partyCount;
	public byte turnIndex;
	public byte[] order;
	/**
	 * Per actor: [0] action kind, [1] target actor, [2] sub-kind for kind 1, [5] sub-kind for kind
	 * 2, and [7] equal to 13 switches numbers to style 3.
	 */
	public byte[][] actionTable;
	/**
	 * Actor indices drawn when a group action's target index is not below partyCount.
	 */
	public byte[] frontRow;
	/**
	 * Actor indices drawn when a group action's target (or, in kind 1 sub-kind 3, the actor
	 * itself) is below partyCount.
	 */
	public byte[] backRow;
	public short[][] skillLevels;
	public String[] skillNames;
	/**
	 * Style argument passed to drawNumber; drawCellInfo sets it before every draw.
	 */
	public byte ambush;
	public short[][] equipBonuses;
	public int[][] itemPrices;
	public byte bossPhase;
	/**
	 * Current horizontal offset of the marquee text from scrollAreaX; it decreases each frame.
	 */
	public int roundCount;
	/**
	 * Pixels the marquee moves left per drawScrollingText call; initScrollingText does not set it.
	 */
	public int maxRounds;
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
	private void drawCellInfo() {
		int i;
		// Kind 0 draws one number over the single target.
		switch (actionTable[order[turnIndex]][0]) {
		case 0:
			if (actionTable[order[turnIndex]][7] == 13) {
				ambush = 3;
			} else {
				ambush = 0;
			}
			// The baoji image shows only on the first frame, when timer is 0, and sits 6 px left
			// of the number.
			if (ambush == 3 && timer == 0) {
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
					ambush);

			return;
		case 1:
			// Kind 1 sub-kinds: 0 single target, 1 whole side in style 0 or 3, 2 single target in
			// style 1, 3 whole side in style 1.
			switch (actionTable[order[turnIndex]][2]) {
			case 0:
				if (actionTable[order[turnIndex]][7] == 13) {
					ambush = 3;
				} else {
					ambush = 0;
				}
				if (ambush == 3 && timer == 0) {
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
						ambush);
				return;
			case 1:
				if (actionTable[order[turnIndex]][7] == 13) {
					ambush = 3;
				} else {
					ambush = 0;
				}
				if (ambush == 3 && timer == 0) {
					// A target index below partyCount selects the backRow actors; otherwise the
					// frontRow actors get the image and numbers.
					if (actionTable[order[turnIndex]][1] < partyCount) {
						for (i = 0; i < backRow.length; i++) {
							graphics.drawImage(baojiImage,
									120 + actorStates[backRow[i]][1],
									(160 + actorStates[backRow[i]][2]) - 42,
									20);
						}
					} else {
						for (i = 0; i < frontRow.length; i++) {
							graphics.drawImage(baojiImage,
									120 + actorStates[frontRow[i]][1],
									(160 + actorStates[frontRow[i]][2]) - 42,
									20);
						}
					}
				}
				if (actionTable[order[turnIndex]][1] < partyCount) {
					for (i = 0; i < backRow.length; i++) {
						drawNumber(graphics,
								120 + actorStates[backRow[i]][1],
								(160 + actorStates[backRow[i]][2]) - 42 - timer,
								String.valueOf(damageTable[order[turnIndex]][backRow[i]]),
								ambush);
					}
					return;
				}
				for (i = 0; i < frontRow.length; i++) {
					drawNumber(graphics,
							120 + actorStates[frontRow[i]][1],
							(160 + actorStates[frontRow[i]][2]) - 42 - timer,
							String.valueOf(damageTable[order[turnIndex]][frontRow[i]]),
							ambush);
				}
				return;
			case 2:
				ambush = 1;
				drawNumber(graphics,
						120 + actorStates[actionTable[order[turnIndex]][1]][1],
						(160 + actorStates[actionTable[order[turnIndex]][1]][2])
								- 42 - timer,
						String.valueOf(damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]]),
						ambush);

				return;
			case 3:
				ambush = 1;
				// Unlike sub-kind 1, the acting actor's own index is checked first: an actor below
				// partyCount always draws over backRow, whatever the target.
				if (order[turnIndex] < partyCount) {
					for (i = 0; i < backRow.length; i++) {
						drawNumber(graphics,
								120 + actorStates[backRow[i]][1],
								(160 + actorStates[backRow[i]][2]) - 42 - timer,
								String.valueOf(damageTable[order[turnIndex]][backRow[i]]),
								ambush);
					}
					return;
				} else if (actionTable[order[turnIndex]][1] < partyCount) {
					for (i = 0; i < backRow.length; i++) {
						drawNumber(graphics,
								120 + actorStates[backRow[i]][1],
								(160 + actorStates[backRow[i]][2]) - 42 - timer,
								String.valueOf(damageTable[order[turnIndex]][backRow[i]]),
								ambush);
					}
					return;
				} else {
					for (i = 0; i < frontRow.length; i++) {
						drawNumber(graphics,
								120 + actorStates[frontRow[i]][1],
								(160 + actorStates[frontRow[i]][2]) - 42 - timer,
								String.valueOf(damageTable[order[turnIndex]][frontRow[i]]),
								ambush);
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
				ambush = 1;
				drawNumber(graphics,
						120 + actorStates[actionTable[order[turnIndex]][1]][1],
						(160 + actorStates[actionTable[order[turnIndex]][1]][2])
								- 42 - timer,
						String.valueOf(damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]]),
						ambush);
				return;
			case 3:
				ambush = 1;
				drawNumber(graphics,
						120 + actorStates[actionTable[order[turnIndex]][1]][1],
						(160 + actorStates[actionTable[order[turnIndex]][1]][2])
								- 42 - timer,
						String.valueOf(damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]]),
						ambush);
				// After three frames a second number appears 3 px lower, in style 2, showing 60%
				// of grid[target][3] rounded down; for example, 50 shows as 30.
				if (timer > 3) {
					drawNumber(graphics,
							120 + actorStates[actionTable[order[turnIndex]][1]][1],
							((160 + actorStates[actionTable[order[turnIndex]][1]][2]) - 42)
									- timer + 3,
							String.valueOf((grid[actionTable[order[turnIndex]][1]][3] * 60) / 100),
							2);
					return;
				}
				return;
			case 4:
			case 5:
			case 6:
				ambush = 2;
				drawNumber(graphics,
						120 + actorStates[actionTable[order[turnIndex]][1]][1],
						(160 + actorStates[actionTable[order[turnIndex]][1]][2])
								- 42 - timer,
						String.valueOf(damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]]),
						ambush);
				return;
			case 7:
				ambush = 2;
				drawNumber(graphics,
						120 + actorStates[actionTable[order[turnIndex]][1]][1],
						(160 + actorStates[actionTable[order[turnIndex]][1]][2])
								- 42 - timer,
						String.valueOf(damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]]),
						ambush);
				// Same delayed second number, built from grid[target][1] and drawn in style 1.
				if (timer > 3) {
					drawNumber(graphics,
							120 + actorStates[actionTable[order[turnIndex]][1]][1],
							((160 + actorStates[actionTable[order[turnIndex]][1]][2]) - 42)
									- timer + 3,
							String.valueOf((grid[actionTable[order[turnIndex]][1]][1] * 60) / 100),
							1);
					return;
				}
				return;
			case 10:
				ambush = 1;
				// Case 10 ignores the single target and draws over every backRow actor.
				for (i = 0; i < backRow.length; i++) {
					drawNumber(graphics,
							120 + actorStates[backRow[i]][1],
							(160 + actorStates[backRow[i]][2]) - 42 - timer,
							String.valueOf(damageTable[order[turnIndex]][backRow[i]]),
							ambush);
				}
				return;
			case 11:
				ambush = 1;
				drawNumber(graphics,
						120 + actorStates[actionTable[order[turnIndex]][1]][1],
						(160 + actorStates[actionTable[order[turnIndex]][1]][2])
								- 42 - timer,
						String.valueOf(damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]]),
						ambush);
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
	public final void applyEquipBonus(int[][] stats, int slot, int sign) {
		int oldMax;
		int oldMax2;
		switch (sign) {
		case 0:
			if (equipSlots[slot][0] != -1) {
				stats[slot][4] += equipBonuses[equipSlots[slot][0]][0];
			}
			if (equipSlots[slot][1] != -1) {
				stats[slot][5] += equipBonuses[equipSlots[slot][1]][1];
			}
			if (equipSlots[slot][2] != -1) {
				stats[slot][5] += equipBonuses[equipSlots[slot][2]][1];
			}
			if (equipSlots[slot][3] != -1) {
				// The old maxima are saved so that a full current value can be raised with them:
				// 100/100 with a +20 bonus becomes 120/120, while 80/100 becomes 80/120.
				oldMax = stats[slot][1];
				oldMax2 = stats[slot][3];
				stats[slot][1] += equipBonuses[equipSlots[slot][3]][2];
				// 当前值原为满值时随上限一同增加
				if (stats[slot][0] == oldMax) {
					stats[slot][0] = stats[slot][1];
				}
				stats[slot][3] += equipBonuses[equipSlots[slot][3]][3];
				if (stats[slot][2] == oldMax2) {
					stats[slot][2] = stats[slot][3];
				}
				return;
			}
			return;
		case 1:
			if (equipSlots[slot][0] != -1) {
				stats[slot][4] -= equipBonuses[equipSlots[slot][0]][0];
			}
			if (equipSlots[slot][1] != -1) {
				stats[slot][5] -= equipBonuses[equipSlots[slot][1]][1];
			}
			if (equipSlots[slot][2] != -1) {
				stats[slot][5] -= equipBonuses[equipSlots[slot][2]][1];
			}
			if (equipSlots[slot][3] != -1) {
				stats[slot][1] -= equipBonuses[equipSlots[slot][3]][2];
				// On removal, current values are only clamped to the new maximum: 120/120 minus 20
				// becomes 100/100, and 80/120 becomes 80/100.
				if (stats[slot][0] > stats[slot][1]) {
					stats[slot][0] = stats[slot][1];
				}
				stats[slot][3] -= equipBonuses[equipSlots[slot][3]][3];
				if (stats[slot][2] > stats[slot][3]) {
					stats[slot][2] = stats[slot][3];
				}
				return;
			}
			return;
		default:
			return;
		}
	}

	// 绘制物品列表
	private void drawItemPage(int x, int y, int v, int h) {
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
					String.valueOf((itemPrices[categoryIds[category]][indexTable[category][i]] * maxCount) / 10));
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
			// maxVisible is 0.
			if (count >= maxVisible) {
				break;
			}
			y += 20;
		}
		// Both icons are always drawn here, while the list methods below draw them only for more
		// than one entry.
		drawIcon(0, 120, v);
		drawIcon(1, 120, h);
	}

	//绘制物品列表(背景为动态列表)
	private void drawItemList(int x, int y,
			int maxVisible, int scrollOffset, int cursorIndex
			,int v,int h) {
		int lineHeight = 20;
		graphics.setColor(0);
		// 物品记录不为0
		if (itemLists[listSubIndex[tabIndex]].size() != 0) {
			for (byte i = (byte) scrollOffset; i < scrollOffset + maxVisible
					&& i < itemLists[listSubIndex[tabIndex]].size(); i++) {

				if (i == cursorIndex) {
					// 绘制选项背景框
					drawShortFrame(graphics, background, frameLayout, tileLayers,
							21, 131, (y + ((i - scrollOffset) * lineHeight)
							+ 160 - 80 - 12 + 2 - 4 - 56));
					graphics.setColor(0);
				} else {
					graphics.setColor(3284998);
				}
				final byte itemId = (byte) ((int[]) itemLists[listSubIndex[tabIndex]]
						.elementAt(i))[0];
				// 绘制文本（物品名）
				drawText(graphics, itemNames[tabIndex][itemId], x,
						y + 1 + ((i - scrollOffset) * lineHeight), 20);
				// 绘制文本（数量）
				drawDigits(graphics, x + 110, (y + 2) + 6 + ((i - scrollOffset) * lineHeight),
						String.valueOf(((int[]) itemLists[listSubIndex[tabIndex]].elementAt(i))[1]));
				// 绘制物品分类图像
				if (itemLists[listSubIndex[tabIndex]].size() > 0) {
					// Tab 0 uses one icon per item; other tabs look up a shared category icon
					// through buffer[itemId].
					if (tabIndex == 0) {
						graphics.drawImage(itemIcons[itemId], x - 34,
								y + ((i - scrollOffset) * lineHeight), 20);
					}
					else {
						graphics.drawImage(categoryIcons[buffer[itemId]],
								x - 34, y + ((i - scrollOffset) * lineHeight),
								20);
					}
				}
			}
		} else {
			// 绘制文本（提示无物品）
			drawText(graphics, "没有物品", 120, (150 - emptyOffset), 17);
		}
		if (itemLists[listSubIndex[tabIndex]].size() > 1) {
			drawIcon(0, 120, v);
			drawIcon(1, 120, h);
		}
	}

	//绘制物品列表（背景为动态列表）
	private void drawItemListByTab(int x, int y,
			int maxVisible, int scrollOffset, int cursorIndex
			,int v,int h) {
		int lineHeight = 20;
		graphics.setColor(0);
		// 物品记录不为0
		if (itemLists[altFlags[category]].size() != 0) {
			for (byte i = (byte) scrollOffset; i < scrollOffset + maxVisible
					&& i < itemLists[altFlags[category]].size(); i++) {

				if (i == cursorIndex) {
					// 绘制选项背景框
					drawShortFrame(graphics, background, frameLayout, tileLayers,
							21, 131, (y + ((i - scrollOffset) * lineHeight)
							+ 160 - 80 - 12 + 2 - 4 - 56));
					graphics.setColor(0);
				} else {
					graphics.setColor(3284998);
				}
				final byte itemId = (byte) ((int[]) itemLists[altFlags[category]]
						.elementAt(i))[0];
				// 绘制文本（物品名）
				drawText(graphics, itemNames[categoryIds[category]][itemId], x,
						y + 1 + ((i - scrollOffset) * lineHeight), 20);
				// 绘制文本（数量）
				drawText(graphics,
						String.valueOf(((int[]) itemLists[altFlags[category]].elementAt(i))[1]),
						(x + 120), y + 20 + ((i - scrollOffset) * lineHeight),
						40);
				// 绘制物品分类图像
				if (itemLists[altFlags[category]].size() > 0) {
					if (categoryIds[category] == 0) {
						graphics.drawImage(itemIcons[itemId], x - 34,
								y + ((i - scrollOffset) * lineHeight), 20);
					} else {
						graphics.drawImage(categoryIcons[buffer[itemId]],
								x - 34, y + ((i - scrollOffset) * lineHeight),
								20);
					}
				}
			}
		} else {
			// 绘制文本（提示无物品）
			drawText(graphics, "没有物品", 120, (150 - emptyOffset), 17);
		}
		if (itemLists[altFlags[category]].size() > 1) {
			drawIcon(0, 120, v);
			drawIcon(1, 120, h);
		}
	}

	// 绘制技能列表
	private void drawSkillList(int listIndex, int x,
			int y, int maxVisible, int scrollOffset, int cursorIndex
			, int v, int h, int rightAttr) {
		int lineHeight = 22;
		graphics.setColor(0);

		if (itemLists[listIndex].size() > 0) {
			for (byte i = (byte) scrollOffset; i < (scrollOffset + maxVisible)
					&& i < itemLists[listIndex].size(); i++) {
				if (i == cursorIndex) {
					drawShortFrame(graphics, background, frameLayout, tileLayers,
							13, 121,
							(y + ((i - scrollOffset) * lineHeight) + 160 - 80 - 12 + 2 - 4 - 55));
					graphics.setColor(0);
				} else {
					graphics.setColor(3284998);
				}

				final byte skillIndex = (byte) ((int[]) itemLists[listIndex]
						.elementAt(i))[0];
				// 绘制文本 （技能名称）
				drawText(graphics, skillNames[skillIndex], x - 16 + 8, (y + 2)
						+ ((i - scrollOffset) * lineHeight), 20);
				// 显示右侧属性
				if (rightAttr == 1) {
					drawText(graphics,
							String.valueOf(skillLevels[hasTarget][skillIndex] + "级"),
							x + 100, (y + 3) + ((i - scrollOffset)
									* lineHeight), 24);
				}
			}
		} else {
			// 绘制文本（提示无技能）
			drawText(graphics, "没有法术", 120, 152 - emptyOffset, 17);
		}
		if (itemLists[listIndex].size() > 0) {
			// Advances the marquee on every draw of a non-empty list, so its fields must already
			// be set by initScrollingText.
			drawScrollingText(graphics);
		}
		if (itemLists[listIndex].size() > 1) {
			drawIcon(0, 120, v);
			drawIcon(1, 120, h);
		}

	}

	// 按给定值重置选择并设置 bossPhase
	private void setCursorMode(int c) {
		switch (c) {
		case 6:
		case 18:
		case 30:
		case 42:
		case 54:
			choice = -1;
			bossPhase = (byte) 2;
			return;
		case 10:
		case 17:
		case 31:
		case 38:
		case 45:
		case 52:
		case 60:
			choice = -1;
			bossPhase = (byte) 1;
			return;
		case 12:
		case 24:
		case 36:
		case 48:
			choice = -1;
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
		roundCount -= maxRounds;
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

}
