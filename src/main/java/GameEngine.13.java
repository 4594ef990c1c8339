/*
 * Runs the battle screen's turn logic and drawing. For an enemy unit it chooses a plain attack or
 * a spell by a weighted roll, picks a living target, and writes the expected damage into
 * damageTable[attacker][target]. It then applies the spell's status or stat effect to that target.
 * It also draws the spell list with its selection frame, scroll arrows and marquee text, and draws
 * the status icons of the focused unit. Text tables are loaded from numbered data files. The
 * per-turn methods share state through actionOrder[turnIndex], which names the acting unit and
 * its row in actionRecords.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameEngine extends GameScreen {
	/**
	 * Read by applyStatusEffect: while this is 0, status spells cast on a unit at index unitCount
	 * or above always take effect, with no roll.
	 */
	public byte mode = 0;
	public byte[] bytesTable;
	public byte mode2 = 0;
	public byte phase;
	public short[][] unitTable;
	public byte focus;
	private RecordStore recordStore;
	public Image auxImage = null;
	/**
	 * Seven lists of int[] entries; element [0] of each entry is an item id that indexes labels2
	 * and spellLevels[spellUnit].
	 */
	public Vector[] itemLists = {new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(),
			new Vector<>(), new Vector<>()};
	public byte spellUnit = 0;
	public int chosenSpell = 0;
	public byte emptyTextOffset = 0;
	public Image frameSheet;
	public byte[][][][] frameTable;
	/**
	 * Indexed [attacker][target]; the planning code stores a damage or effect amount here, and
	 * applyStatusEffect later reads it back.
	 */
	public int[][] damageTable;
	/**
	 * Indexed by bonusCount and copied into slot 6 of the attacker's action record, where it acts
	 * as a multiplier in tenths.
	 */
	public byte[] powerScale = {10, 7, 15};
	public byte messageIcon;
	public byte messageTimer;
	public String[] itemNameList;
	public String[][] choiceTexts;
	public byte[][][] frameRegions;
	public Image[] backImages;
	/**
	 * Per-unit stats: a unit counts as alive while slot 0 is at least 1; slot 4 is added and slot
	 * 5 subtracted in the damage formula.
	 */
	public int[][] unitStats;
	/**
	 * Units with indexes 0 to unitCount-1 form one side; the indexes from unitCount up to the
	 * array length form the other side.
	 */
	public byte unitCount;
	public byte turnIndex;
	public byte commandUnit;
	/**
	 * Maps a turn position, turnIndex, to the index of the unit that acts at that position.
	 */
	public byte[] actionOrder;
	/**
	 * One record per unit: slot 0 is 0 for an attack and 1 for a spell, slot 1 is the target, slot
	 * 2 is the spell's target scope, slot 4 is the spell id, and slots 6 and 7 are damage
	 * multipliers in tenths.
	 */
	public byte[][] actionRecords;
	/**
	 * Values 1, 2, 3 and 10 each have an icon in drawStatusIcons; while a unit's value is 2, its
	 * targets are drawn from every unit instead of only indexes below unitCount.
	 */
	public byte[] statusFlags;
	public int damage[];
	public byte attacked[];
	public int defenceBonus[];
	public int attackBonus[];
	/**
	 * Set to 4 when spell 17 raises a unit's slot-5 stat; while it is nonzero an icon is drawn.
	 */
	public byte defenceTimer[];
	/**
	 * Set to 4 when spell 14 raises a unit's slot-4 stat; while it is nonzero an icon is drawn.
	 */
	public byte attackTimer[];
	/**
	 * The unit indexes that a scope-3 spell writes its amount to in damageTable.
	 */
	public byte[] livingEnemies;
	public byte[] livingAllies;
	public String[][] helpTexts;
	public String[][] descTable;
	public short[][] spellLevels;
	public String[] labels2;
	public byte[] spellTargetTypes;
	public byte bonusCount;
	public String[] menuTexts;
	public String[] itemNames2;
	public byte actionKind;
	/**
	 * Current horizontal offset of the marquee text from clipX; it is lowered on every draw.
	 */
	public int goldCount;
	/**
	 * The number of pixels the marquee moves left on each draw.
	 */
	public int maxLives;
	public int clipX;
	public int clipY;
	/**
	 * The pixel width of the marquee text; once the offset reaches minus this value, the text has
	 * fully left the box.
	 */
	public int delay;
	public int clipHeight;
	public int clipWidth;
	public String message;
	/**
	 * Indexed by unitTable[unit][0]: row [0] holds spell ids (a first entry of -1 means the unit
	 * has no spells), row [1] holds their pick weights, and row [2] holds their base power.
	 */
	public short[][][] enemySpells;

	/**
	 * Draws up to visibleCount rows of itemLists[listIndex], starting at startIndex, with rows 20
	 * pixels apart. The row at selectedIndex gets a frame and black text, and the other rows use a
	 * second color. showLevel == 1 adds each item's level, right-aligned 76 pixels to the right of
	 * x.
	 */
	private void drawSpellList(int listIndex, int x, int y, int visibleCount, int startIndex, int selectedIndex, int arrowY1, int arrowY2, int showLevel) {
		int unusedIndex = 0;
		this.graphics.setColor(0);
		if (this.itemLists[listIndex].size() > 0) {
			for (byte row = (byte) startIndex; row < startIndex + visibleCount && row < this.itemLists[listIndex].size(); row++) {
				if (row == selectedIndex) {
					// The constants add up to 10, so for the third visible row (row - startIndex =
					// 2) the frame is drawn at y + 50.
					drawFrame(this.graphics, this.frameSheet, this.frameRegions[2], this.frameTable[2], 13, 88, y + (row - startIndex) * 20 + 104 - 80 - 12 + 2 - 4);
					this.graphics.setColor(0);
				} else {
					this.graphics.setColor(3284998);
				}
				// Each element is an int[]; only element [0], the id, is used, and it is narrowed
				// to a byte.
				byte itemId = (byte) ((int[]) this.itemLists[listIndex].elementAt(row))[0];
				this.graphics.drawString(this.labels2[itemId], x, y + 1 + (row - startIndex) * 20, 20);
				if (showLevel == 1) {
					// Anchor 24 is RIGHT|TOP, so the level ends at x + 76, while the name on the
					// same row starts at x with anchor LEFT|TOP.
					this.graphics.drawString(String.valueOf(this.spellLevels[this.spellUnit][itemId]), x + 76, y + 1 + (row - startIndex) * 20, 24);
				}
			}
		} else {
			// An empty list shows only this fixed centered message, raised by emptyTextOffset;
			// neither the marquee nor the arrows are drawn for it.
			this.graphics.drawString("\u6ca1\u6709\u9b54\u6cd5", 88, 96 - this.emptyTextOffset, 17);
		}
		if (this.itemLists[listIndex].size() > 0) {
			drawScrollingText(this.graphics);
		}
		// Arrows appear only when there is more than one entry, since with one entry there is
		// nothing to scroll to.
		if (this.itemLists[listIndex].size() > 1) {
			drawArrow(0, 88, arrowY1);
			drawArrow(1, 88, arrowY2);
		}
	}

	/**
	 * Sorts an action code into actionKind 1, 2 or 3 and clears messageIcon to -1; any code not
	 * listed leaves both fields as they are.
	 */
	private void setActionType(int actionType) {
		switch (actionType) {
			case 6:
			case 18:
			case 30:
			case 42:
			case 54:
				this.messageIcon = -1;
				this.actionKind = 2;
				return;
			case 10:
			case 17:
			case 31:
			case 38:
			case 45:
			case 52:
			case 60:
				this.messageIcon = -1;
				this.actionKind = 1;
				return;
			case 12:
			case 24:
			case 36:
			case 48:
				this.messageIcon = -1;
				this.actionKind = 3;
				break;
		}
	}

	// Draws the marquee text inside its clip box and advances it; wraps around once fully scrolled out.
	private void drawScrollingText(Graphics graphics) {
		// Only the clip's width and height are saved; the clip is reset to those sizes at the
		// origin after the text is drawn.
		int savedWidth = graphics.getClipWidth();
		int savedHeight = graphics.getClipHeight();
		graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
		graphics.setColor(0);
		graphics.drawString(this.message, this.clipX + this.goldCount, this.clipY, 20);
		graphics.setClip(0, 0, savedWidth, savedHeight);
		// Example: with clipWidth 100, a text 60 wide and a step of 2, the offset goes 100, 98, …
		// down to -60, then jumps back to 100, so the text enters again from the box's right edge.
		this.goldCount -= this.maxLives;
		if (this.goldCount <= -this.delay) {
			this.goldCount = this.clipWidth;
		}
	}

	/**
	 * Sets the marquee's box, measures the text so drawScrollingText knows when it has fully
	 * scrolled out, and sets the starting offset. This must run before drawScrollingText, which
	 * reads every field set here.
	 */
	private void initScrollText(String text, int x, int y, int width, int offset) {
		x += 0;
		this.message = text;
		// Constants 0, 0, 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL; the box height and the
		// text width are both taken from this font.
		Font font = Font.getFont(0, 0, 8);
		this.clipX = x;
		this.clipY = y;
		this.clipWidth = width;
		this.delay = measureText(text, font);
		this.clipHeight = font.getHeight();
		this.goldCount = offset;
	}

	private static int measureText(String s, Font font) {
		return font.stringWidth(s);
	}

	// Chooses the current unit's action: a plain attack, or one of its spells picked by weighted roll.
	private void planEnemyTurn() {
		int unusedA = 0;
		int unusedB = 0;
		byte total = 0;
		// A first spell id of -1 marks a unit type with no spells; such a unit skips to the
		// plain-attack code at the end of the method.
		if (this.enemySpells[this.unitTable[this.actionOrder[this.turnIndex]][0]][0][0] != -1) {
			byte roll = (byte) randomInt(101);
			// Sums the spell weights. total is a byte, so the weights must add up to no more than
			// 127.
			for (int j = 0; j < this.enemySpells[this.unitTable[this.actionOrder[this.turnIndex]][0]][1].length; j++) {
				total += this.enemySpells[this.unitTable[this.actionOrder[this.turnIndex]][0]][1][j];
			}
			// A plain attack is chosen only when the roll lands above the weight sum and below 90.
			// Example: with weights summing to 60, rolls 61 to 89 attack, and every other roll
			// casts a spell.
			if (roll > total && roll < 90) {
				this.actionRecords[this.actionOrder[this.turnIndex]][0] = 0;
				this.actionRecords[this.actionOrder[this.turnIndex]][3] = 1;
				rollRarity(this.actionOrder[this.turnIndex]);
				// Target loop: it keeps rolling until it hits a unit whose slot 0 is at least 1,
				// so at least one such unit must exist in the range or the loop never ends.
				if (this.statusFlags[this.actionOrder[this.turnIndex]] != 2) {
					do {
						this.actionRecords[this.actionOrder[this.turnIndex]][1] = (byte) randomInt(this.unitCount);
					} while (this.unitStats[this.actionRecords[this.actionOrder[this.turnIndex]][1]][0] < 1);
				} else {
					this.actionRecords[this.actionOrder[this.turnIndex]][1] = (byte) randomInt(this.unitStats.length);
					while (this.unitStats[this.actionRecords[this.actionOrder[this.turnIndex]][1]][0] < 1) {
						this.actionRecords[this.actionOrder[this.turnIndex]][1] = (byte) randomInt(this.unitStats.length);
					}
				}
				computeResult(this.actionRecords[this.actionOrder[this.turnIndex]][0], this.chosenSpell, this.actionOrder[this.turnIndex], this.actionRecords[this.actionOrder[this.turnIndex]][1]);
				// Example of the damage formula: attack 30, defense 10 and slot 6 = 15 give 20 *
				// 15 / 10 = 30. With slot 7 = 10 this gives 30 * 10 / 10 = 30, plus randomInt(5).
				// Each division by 10 is an integer division, so fractions are dropped at each
				// step.
				this.actionRecords[this.actionOrder[this.turnIndex]][6] = this.powerScale[this.bonusCount];
				this.damageTable[this.actionOrder[this.turnIndex]][this.actionRecords[this.actionOrder[this.turnIndex]][1]] = (this.unitStats[this.actionOrder[this.turnIndex]][4] - this.unitStats[this.actionRecords[this.actionOrder[this.turnIndex]][1]][5]) * this.actionRecords[this.actionOrder[this.turnIndex]][6] / 10
						* this.actionRecords[this.actionOrder[this.turnIndex]][7] / 10 + randomInt(5);
				return;
			}
			byte pick;
			// With only one spell there is nothing to weigh, so index 0 is used without a roll.
			if (this.enemySpells[this.unitTable[this.actionOrder[this.turnIndex]][0]][1].length == 1) {
				pick = 0;
			} else {
				byte roll2 = (byte) randomInt(total);
				// A raw random index is drawn first. With two or three spells it is replaced by a
				// choice of roll2 against the weights; with more, the raw index is used as it is.
				// Example: weights {40, 30, 20} with roll2 = 50 gives 50 ≥ 40 and 50 < 70, so the
				// pick is 1.
				pick = (byte) randomInt(this.enemySpells[this.unitTable[this.actionOrder[this.turnIndex]][0]][1].length);
				if (this.enemySpells[this.unitTable[this.actionOrder[this.turnIndex]][0]][1].length == 2) {
					if (roll2 < this.enemySpells[this.unitTable[this.actionOrder[this.turnIndex]][0]][1][0]) {
						pick = 0;
					} else {
						pick = 1;
					}
				} else if (this.enemySpells[this.unitTable[this.actionOrder[this.turnIndex]][0]][1].length == 3) {
					if (roll2 < this.enemySpells[this.unitTable[this.actionOrder[this.turnIndex]][0]][1][0]) {
						pick = 0;
					} else if (roll2 >= this.enemySpells[this.unitTable[this.actionOrder[this.turnIndex]][0]][1][0]
							&& roll2 < this.enemySpells[this.unitTable[this.actionOrder[this.turnIndex]][0]][1][0] + this.enemySpells[this.unitTable[this.actionOrder[this.turnIndex]][0]][1][1]) {
						pick = 1;
					} else {
						pick = 2;
					}
				}
			}
			this.chosenSpell = this.enemySpells[this.unitTable[this.actionOrder[this.turnIndex]][0]][0][pick];
			this.actionRecords[this.actionOrder[this.turnIndex]][0] = 1;
			this.actionRecords[this.actionOrder[this.turnIndex]][3] = 2;
			rollRarity(this.actionOrder[this.turnIndex]);
			// spellTargetTypes gives the spell's target scope: 0 is one damaged target, 1 is a whole
			// side, 2 is one unit given a raw amount, and 3 is the livingEnemies group.
			switch (this.spellTargetTypes[this.chosenSpell]) {
				case 0:
					this.actionRecords[this.actionOrder[this.turnIndex]][4] = (byte) this.chosenSpell;
					if (this.statusFlags[this.actionOrder[this.turnIndex]] != 2) {
						do {
							this.actionRecords[this.actionOrder[this.turnIndex]][1] = (byte) randomInt(this.unitCount);
						} while (this.unitStats[this.actionRecords[this.actionOrder[this.turnIndex]][1]][0] < 1);
					} else {
						this.actionRecords[this.actionOrder[this.turnIndex]][1] = (byte) randomInt(this.unitStats.length);
						while (this.unitStats[this.actionRecords[this.actionOrder[this.turnIndex]][1]][0] < 1) {
							this.actionRecords[this.actionOrder[this.turnIndex]][1] = (byte) randomInt(this.unitStats.length);
						}
					}
					computeResult(this.actionRecords[this.actionOrder[this.turnIndex]][0], this.chosenSpell, this.actionOrder[this.turnIndex], this.actionRecords[this.actionOrder[this.turnIndex]][1]);
					this.actionRecords[this.actionOrder[this.turnIndex]][6] = this.powerScale[this.bonusCount];
					// The same formula as a plain attack, but the spell's base power from enemySpells
					// row 2 is added to the caster's slot-4 stat first.
					this.damageTable[this.actionOrder[this.turnIndex]][this.actionRecords[this.actionOrder[this.turnIndex]][1]] = (this.enemySpells[this.unitTable[this.actionOrder[this.turnIndex]][0]][2][pick] + this.unitStats[this.actionOrder[this.turnIndex]][4] - this.unitStats[this.actionRecords[this.actionOrder[this.turnIndex]][1]][5]) * this.actionRecords[this.actionOrder[this.turnIndex]][6] / 10
							* this.actionRecords[this.actionOrder[this.turnIndex]][7] / 10 + randomInt(5);
					return;
				case 1:
					this.actionRecords[this.actionOrder[this.turnIndex]][4] = (byte) this.chosenSpell;
					// Slot 2 = 1 marks a spell that hits every unit on one side, so damage is
					// computed for each unit of that side.
					this.actionRecords[this.actionOrder[this.turnIndex]][2] = 1;
					if (this.statusFlags[this.actionOrder[this.turnIndex]] == 2) {
						this.actionRecords[this.actionOrder[this.turnIndex]][1] = (byte) randomInt(this.unitStats.length);
						// A status-2 caster picks one side at random by rolling a target across
						// all units and keeping only which side it fell on.
						if (this.actionRecords[this.actionOrder[this.turnIndex]][1] < this.unitCount) {
							for (int j = 0; j < this.unitCount; j++) {
								computeResult(this.actionRecords[this.actionOrder[this.turnIndex]][0], this.chosenSpell, this.actionOrder[this.turnIndex], j);
								this.actionRecords[this.actionOrder[this.turnIndex]][6] = this.powerScale[this.bonusCount];
								this.damageTable[this.actionOrder[this.turnIndex]][j] = (this.enemySpells[this.unitTable[this.actionOrder[this.turnIndex]][0]][2][pick] + this.unitStats[this.actionOrder[this.turnIndex]][4] - this.unitStats[j][5])
										* this.actionRecords[this.actionOrder[this.turnIndex]][6] / 10 * this.actionRecords[this.actionOrder[this.turnIndex]][7] / 10 + randomInt(5);
							}
							return;
						}
						for (int j = this.unitCount; j < this.unitTable.length; j++) {
							computeResult(this.actionRecords[this.actionOrder[this.turnIndex]][0], this.chosenSpell, this.actionOrder[this.turnIndex], j);
							this.actionRecords[this.actionOrder[this.turnIndex]][6] = this.powerScale[this.bonusCount];
							this.damageTable[this.actionOrder[this.turnIndex]][j] = (this.enemySpells[this.unitTable[this.actionOrder[this.turnIndex]][0]][2][pick] + this.unitStats[this.actionOrder[this.turnIndex]][4] - this.unitStats[j][5])
									* this.actionRecords[this.actionOrder[this.turnIndex]][6] / 10 * this.actionRecords[this.actionOrder[this.turnIndex]][7] / 10 + randomInt(5);
						}
						return;
					}
					// A caster without status 2 always hits units 0 to unitCount-1. Slot 1 is set
					// to 0 only as a placeholder, since every target gets its own entry.
					this.actionRecords[this.actionOrder[this.turnIndex]][1] = 0;
					for (int j = 0; j < this.unitCount; j++) {
						computeResult(this.actionRecords[this.actionOrder[this.turnIndex]][0], this.chosenSpell, this.actionOrder[this.turnIndex], j);
						this.actionRecords[this.actionOrder[this.turnIndex]][6] = this.powerScale[this.bonusCount];
						this.damageTable[this.actionOrder[this.turnIndex]][j] = (this.enemySpells[this.unitTable[this.actionOrder[this.turnIndex]][0]][2][pick] + this.unitStats[this.actionOrder[this.turnIndex]][4] - this.unitStats[j][5]) * this.actionRecords[this.actionOrder[this.turnIndex]][6]
								/ 10 * this.actionRecords[this.actionOrder[this.turnIndex]][7] / 10 + randomInt(5);
					}
					return;
				case 2:
					this.actionRecords[this.actionOrder[this.turnIndex]][4] = (byte) this.chosenSpell;
					if (this.statusFlags[this.actionOrder[this.turnIndex]] == 2) {
						this.actionRecords[this.actionOrder[this.turnIndex]][1] = (byte) randomInt(this.unitStats.length);
						while (this.unitStats[this.actionRecords[this.actionOrder[this.turnIndex]][1]][0] < 1) {
							this.actionRecords[this.actionOrder[this.turnIndex]][1] = (byte) randomInt(this.unitStats.length);
						}
					} else {
						// Without status 2 the target is picked among the indexes from unitCount
						// up, using an offset roll over that side's size.
						this.actionRecords[this.actionOrder[this.turnIndex]][1] = (byte) (randomInt(this.unitStats.length - this.unitCount) + this.unitCount);
						while (this.unitStats[this.actionRecords[this.actionOrder[this.turnIndex]][1]][0] < 1) {
							this.actionRecords[this.actionOrder[this.turnIndex]][1] = (byte) (randomInt(this.unitStats.length - this.unitCount) + this.unitCount);
						}
					}
					this.actionRecords[this.actionOrder[this.turnIndex]][2] = 2;
					// For spells 7, 14 and 17 the spell's base power is stored as it is, with no
					// stat formula. applyStatusEffect then uses this value as the bonus for 14 and
					// 17.
					if (this.actionRecords[this.actionOrder[this.turnIndex]][4] == 7) {
						this.damageTable[this.actionOrder[this.turnIndex]][this.actionRecords[this.actionOrder[this.turnIndex]][1]] = this.enemySpells[this.unitTable[this.actionOrder[this.turnIndex]][0]][2][pick];
						return;
					}
					if (this.actionRecords[this.actionOrder[this.turnIndex]][4] != 14 && this.actionRecords[this.actionOrder[this.turnIndex]][4] != 17) {
						break;
					}
					this.damageTable[this.actionOrder[this.turnIndex]][this.actionRecords[this.actionOrder[this.turnIndex]][1]] = this.enemySpells[this.unitTable[this.actionOrder[this.turnIndex]][0]][2][pick];
					return;
				case 3:
					this.actionRecords[this.actionOrder[this.turnIndex]][4] = (byte) this.chosenSpell;
					// Scope 3 writes the amount for every listed index, while slot 1 records the
					// caster itself as the target.
					this.actionRecords[this.actionOrder[this.turnIndex]][2] = 3;
					if (this.statusFlags[this.actionOrder[this.turnIndex]] == 2) {
						this.actionRecords[this.actionOrder[this.turnIndex]][1] = (byte) randomInt(this.unitStats.length);
						if (this.actionRecords[this.actionOrder[this.turnIndex]][1] < this.unitCount) {
							for (int j = 0; j < this.livingAllies.length; j++) {
								computeResult(this.actionRecords[this.actionOrder[this.turnIndex]][0], this.chosenSpell, this.actionOrder[this.turnIndex], this.livingAllies[j]);
								this.actionRecords[this.actionOrder[this.turnIndex]][6] = this.powerScale[this.bonusCount];
								this.damageTable[this.actionOrder[this.turnIndex]][this.livingAllies[j]] = (this.enemySpells[this.unitTable[this.actionOrder[this.turnIndex]][0]][2][pick] + this.unitStats[this.actionOrder[this.turnIndex]][4] - this.unitStats[this.livingAllies[j]][5])
										* this.actionRecords[this.actionOrder[this.turnIndex]][6] / 10 * this.actionRecords[this.actionOrder[this.turnIndex]][7] / 10 + randomInt(5);
							}
							return;
						}
						for (int j = 0; j < this.livingEnemies.length; j++) {
							this.damageTable[this.actionOrder[this.turnIndex]][this.livingEnemies[j]] = this.enemySpells[this.unitTable[this.actionOrder[this.turnIndex]][0]][2][pick];
						}
						return;
					}
					this.actionRecords[this.actionOrder[this.turnIndex]][1] = this.actionOrder[this.turnIndex];
					for (int j = 0; j < this.livingEnemies.length; j++) {
						this.damageTable[this.actionOrder[this.turnIndex]][this.livingEnemies[j]] = this.enemySpells[this.unitTable[this.actionOrder[this.turnIndex]][0]][2][pick];
					}
					break;
			}
			return;
		}
		// This is reached only for units with no spells: it is always a plain attack, with the
		// same target rules and formula as the attack branch above.
		this.actionRecords[this.actionOrder[this.turnIndex]][0] = 0;
		this.actionRecords[this.actionOrder[this.turnIndex]][3] = 1;
		rollRarity(this.actionOrder[this.turnIndex]);
		if (this.statusFlags[this.actionOrder[this.turnIndex]] != 2) {
			do {
				this.actionRecords[this.actionOrder[this.turnIndex]][1] = (byte) randomInt(this.unitCount);
			} while (this.unitStats[this.actionRecords[this.actionOrder[this.turnIndex]][1]][0] < 1);
		} else {
			this.actionRecords[this.actionOrder[this.turnIndex]][1] = (byte) randomInt(this.unitStats.length);
			while (this.unitStats[this.actionRecords[this.actionOrder[this.turnIndex]][1]][0] < 1) {
				this.actionRecords[this.actionOrder[this.turnIndex]][1] = (byte) randomInt(this.unitStats.length);
			}
		}
		computeResult(this.actionRecords[this.actionOrder[this.turnIndex]][0], this.chosenSpell, this.actionOrder[this.turnIndex], this.actionRecords[this.actionOrder[this.turnIndex]][1]);
		this.actionRecords[this.actionOrder[this.turnIndex]][6] = this.powerScale[this.bonusCount];
		this.damageTable[this.actionOrder[this.turnIndex]][this.actionRecords[this.actionOrder[this.turnIndex]][1]] = (this.unitStats[this.actionOrder[this.turnIndex]][4] - this.unitStats[this.actionRecords[this.actionOrder[this.turnIndex]][1]][5]) * this.actionRecords[this.actionOrder[this.turnIndex]][6] / 10 * this.actionRecords[this.actionOrder[this.turnIndex]][7]
				/ 10 + randomInt(5);
	}

	/**
	 * Applies the effect of the current unit's recorded spell (slot 4) to its recorded target
	 * (slot 1). Spell ids that are not listed here change nothing.
	 */
	private void applyStatusEffect() {
		switch (this.actionRecords[this.actionOrder[this.turnIndex]][4]) {
			case 1:
			case 5:
			case 19:
				if (this.actionRecords[this.actionOrder[this.turnIndex]][1] < this.unitCount) {
					byte roll;
					// A value lands in one of the windows 10–20, 40–50 or 70–80, which is 33 of
					// the values 0 through 99. Example: a roll of 45 sets status 3, and a roll of
					// 30 does nothing.
					if ((roll = (byte) randomInt(100)) >= 10 && roll <= 20 || roll >= 40 && roll <= 50 || roll >= 70 && roll <= 80) {
						this.statusFlags[this.actionRecords[this.actionOrder[this.turnIndex]][1]] = 3;
						this.attacked[this.actionRecords[this.actionOrder[this.turnIndex]][1]] = 2;
					}
					return;
				}
				// For a target at index unitCount or above, the status is applied with no roll,
				// but only while mode is 0.
				if (this.mode == 0) {
					this.statusFlags[this.actionRecords[this.actionOrder[this.turnIndex]][1]] = 3;
					this.attacked[this.actionRecords[this.actionOrder[this.turnIndex]][1]] = 2;
					return;
				}
				break;
			case 2:
				// Status 1 also stores the planned damage amount in the target's damage entry.
				this.statusFlags[this.actionRecords[this.actionOrder[this.turnIndex]][1]] = 1;
				this.attacked[this.actionRecords[this.actionOrder[this.turnIndex]][1]] = 2;
				this.damage[this.actionRecords[this.actionOrder[this.turnIndex]][1]] = this.damageTable[this.actionOrder[this.turnIndex]][this.actionRecords[this.actionOrder[this.turnIndex]][1]];
				return;
			case 4:
			case 12:
			case 21:
				if (this.actionRecords[this.actionOrder[this.turnIndex]][1] < this.unitCount) {
					byte roll;
					if ((roll = (byte) randomInt(100)) >= 10 && roll <= 20 || roll >= 40 && roll <= 50 || roll >= 70 && roll <= 80) {
						this.statusFlags[this.actionRecords[this.actionOrder[this.turnIndex]][1]] = 2;
						this.attacked[this.actionRecords[this.actionOrder[this.turnIndex]][1]] = 2;
					}
					return;
				}
				if (this.mode == 0) {
					this.statusFlags[this.actionRecords[this.actionOrder[this.turnIndex]][1]] = 2;
					this.attacked[this.actionRecords[this.actionOrder[this.turnIndex]][1]] = 2;
				}
				break;
			case 14:
				// The stored amount is added to the target's slot-4 stat and kept in attackBonus,
				// so the same amount can later be taken off when the 4-step timer runs out.
				this.attackBonus[this.actionRecords[this.actionOrder[this.turnIndex]][1]] = this.damageTable[this.actionOrder[this.turnIndex]][this.actionRecords[this.actionOrder[this.turnIndex]][1]];
				this.unitStats[this.actionRecords[this.actionOrder[this.turnIndex]][1]][4] += this.attackBonus[this.actionRecords[this.actionOrder[this.turnIndex]][1]];
				this.attackTimer[this.actionRecords[this.actionOrder[this.turnIndex]][1]] = 4;
				return;
			case 17:
				// Works the same way for the slot-5 stat, using defenceBonus and defenceTimer.
				this.defenceBonus[this.actionRecords[this.actionOrder[this.turnIndex]][1]] = this.damageTable[this.actionOrder[this.turnIndex]][this.actionRecords[this.actionOrder[this.turnIndex]][1]];
				this.unitStats[this.actionRecords[this.actionOrder[this.turnIndex]][1]][5] += this.defenceBonus[this.actionRecords[this.actionOrder[this.turnIndex]][1]];
				this.defenceTimer[this.actionRecords[this.actionOrder[this.turnIndex]][1]] = 4;
				return;
		}
	}

	/**
	 * Draws icons for unit commandUnit. The two timer icons can appear together, but only one
	 * status icon is drawn, checked in the order 3, 10, 2, 1.
	 */
	private void drawStatusIcons() {
		if (this.defenceTimer[this.commandUnit] != 0) {
			this.graphics.drawImage(this.backImages[0], 115, 168, 20);
		}
		if (this.attackTimer[this.commandUnit] != 0) {
			this.graphics.drawImage(this.backImages[5], 100, 168, 20);
		}
		if (this.statusFlags[this.commandUnit] == 3) {
			this.graphics.drawImage(this.backImages[4], 116, 187, 20);
			return;
		}
		if (this.statusFlags[this.commandUnit] == 10) {
			this.graphics.drawImage(this.backImages[2], 116, 187, 20);
			return;
		}
		if (this.statusFlags[this.commandUnit] == 2) {
			this.graphics.drawImage(this.backImages[3], 116, 187, 20);
			return;
		}
		if (this.statusFlags[this.commandUnit] == 1) {
			this.graphics.drawImage(this.backImages[1], 116, 187, 20);
		}
	}

	private void loadHelpTexts() {
		byte[] data = readDataFile(8);
		// Sets the read position to 2, skipping the first two bytes of the file. The two matrices
		// are then read one after the other from the same buffer, so the order of these calls must
		// match the file's layout.
		readPos = 2;
		this.helpTexts = readStringMatrix(data);
		this.descTable = readStringMatrix(data);
	}

	/**
	 * Reads three string arrays and then one matrix from data file 9, starting past its first two
	 * bytes. The calls must stay in this order to match the file's layout.
	 */
	public final void loadMenuTexts() {
		byte[] data = readDataFile(9);
		readPos = 2;
		this.menuTexts = readStringArray(data);
		this.itemNames2 = readStringArray(data);
		this.itemNameList = readStringArray(data);
		this.choiceTexts = readStringMatrix(data);
	}
}
