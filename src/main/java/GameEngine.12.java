/*
 * Draws the battle damage numbers, the item list pages and the equipment crafting panel, and adds
 * or removes equipment bonuses on unit stats. During a battle, drawItemValues reads the current
 * actor's row of actionRecords and draws numbers above the targets; each number's y falls by
 * timer, so the number rises as the caller advances timer. The list screens share the cursor
 * fields scrollOffset, count, activeTab, category and cursor, which index the name, image and
 * value tables and the seven itemLists vectors. applyEquipBonus and drawEquipPanel both read
 * equipStats: column 0 goes with stat 4 and column 1 with stat 5.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameEngine extends ImageTools {
   public byte mode = 0;
   /**
    * Item indices shown on each activeTab page, in display order. Tabs 4 to 6 are empty arrays, so
    * drawItemPage draws no rows for them, only the two arrows.
    */
   public byte[][] itemIndexTable = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {0, 1, 2, 3, 4, 5, 6, 7, 8},
         {9, 10, 11, 12, 13, 14, 15, 16, 8}, {12, 13, 15, 16}, new byte[0], new byte[0], new byte[0]};
   /**
    * Maps activeTab to the first index of itemNames, itemImages and valueTable. Groups 0 and 1 use
    * itemImages, and any other group uses enemyImages through bytesTable.
    */
   public byte[] categoryGroup = {0, 1, 1, 0, 2, 2};
   /**
    * Maps activeTab to an itemLists vector. Tabs 1 and 2 both read list 6, tabs 4 and 5 both read
    * list 1, and tabs 0 and 3 read list 0.
    */
   public byte[] categoryListGroup = {0, 6, 6, 0, 1, 1};
   /**
    * Maps category (0 to 2) to the itemLists vector that drawItemRows shows.
    */
   public byte[] cursorPath = {0, 6, 1};
   public byte category = 0;
   public String[][] itemNames;
   public byte[] bytesTable;
   /**
    * Four units by four equipment slots, each holding an equipStats row or -1 for an empty slot.
    */
   public short[][] equipSlots = {{-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}};
   public byte[][][] recipes;
   public byte[][][] recipeIcons;
   public byte[][][] recipeLists;
   public byte panelTab = 0;
   public byte phase = 0;
   public byte cursor;
   public byte index;
   public byte count;
   public byte scrollOffset;
   public short timer;
   public short[][] unitTable;
   public Image[][] itemImages;
   public Image[] enemyImages;
   public Image bigWordImage;
   /**
    * Each element is an int[] whose [0] is an item index and whose [1] is the quantity drawn
    * beside its name. drawEquipPanel reads list 6 for owned crafting materials.
    */
   public Vector[] itemLists = {new Vector(), new Vector(), new Vector(), new Vector(), new Vector(),
         new Vector(), new Vector()};
   public byte emptyTextOffset = 0;
   /**
    * Price scale in tenths, used by drawItemPage: 10 leaves values unchanged and 8 would show 250
    * as 200.
    */
   public byte boardWidth = 10;
   public Image background2;
   public Image frameSheet;
   public byte[][][][] frameTable;
   public int[][] damageTable;
   /**
    * The largest number of rows one page draws before the loops stop.
    */
   public byte maxVisibleRows = 8;
   public byte activeTab;
   public byte[][][] frameRegions;
   public int[][] statTable;
   public int[][] unitStats;
   public byte unitCount;
   public byte turnIndex;
   public byte[] actionOrder;
   public byte[][] actionRecords;
   public byte[] livingEnemies;
   public byte[] livingAllies;
   public String[] classNames;
   public byte bonusLevel;
   public short[][] equipStats;
   public int[][] valueTable;
   public byte[] requiredLevels;
   public byte lastAction;

   private void drawItemValues() {
      // actionRecords row of the acting unit: [0] is the action kind, [1] the single target, [2]
      // the sub-kind for kind 1, [5] the sub-kind for kind 2, and [7] equal to 13 selects
      // drawNumber style 3.
      switch(actionRecords[actionOrder[turnIndex]][0]) {
         case 0:
            if (actionRecords[actionOrder[turnIndex]][7] == 13) {
               // Style 3 also draws background2 behind the number on the first frame only, when
               // timer is still 0.
               bonusLevel = 3;
            } else {
               bonusLevel = 0;
            }

            if (bonusLevel == 3 && timer == 0) {
               // This case shifts background2 6 pixels left of the number; case 1 sub-kind 0 draws
               // it without that shift.
               graphics.drawImage(background2, 88 + unitTable[actionRecords[actionOrder[turnIndex]][1]][1] - 6, 104 + unitTable[actionRecords[actionOrder[turnIndex]][1]][2] - 42, 20);
            }

            // The number sits at screen x 88 plus the target's unitTable x, and at y 104 plus the
            // unitTable y minus 42 minus timer. For example, unit x 20, unit y 50 and timer 5 give
            // (108, 107), one pixel higher than the frame before.
            drawNumber(graphics, 88 + unitTable[actionRecords[actionOrder[turnIndex]][1]][1], 104 + unitTable[actionRecords[actionOrder[turnIndex]][1]][2] - 42 - timer, String.valueOf(damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]]), bonusLevel);
            break;
         case 1:
            label511:
            switch(actionRecords[actionOrder[turnIndex]][2]) {
               case 0:
                  if (actionRecords[actionOrder[turnIndex]][7] == 13) {
                     bonusLevel = 3;
                  } else {
                     bonusLevel = 0;
                  }

                  if (bonusLevel == 3 && timer == 0) {
                     graphics.drawImage(background2, 88 + unitTable[actionRecords[actionOrder[turnIndex]][1]][1], 104 + unitTable[actionRecords[actionOrder[turnIndex]][1]][2] - 42, 20);
                  }

                  drawNumber(graphics, 88 + unitTable[actionRecords[actionOrder[turnIndex]][1]][1], 104 + unitTable[actionRecords[actionOrder[turnIndex]][1]][2] - 42 - timer, String.valueOf(damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]]), bonusLevel);
                  break;
               case 1:
                  if (actionRecords[actionOrder[turnIndex]][7] == 13) {
                     bonusLevel = 3;
                  } else {
                     bonusLevel = 0;
                  }

                  if (bonusLevel == 3 && timer == 0) {
                     // A target index below unitCount selects the livingAllies group, and any
                     // other index selects livingEnemies. The same rule chooses both the backgrounds
                     // here and the numbers below.
                     if (actionRecords[actionOrder[turnIndex]][1] < unitCount) {
                        for(int n = 0; n < livingAllies.length; ++n) {
                           graphics.drawImage(background2, 88 + unitTable[livingAllies[n]][1], 104 + unitTable[livingAllies[n]][2] - 42, 20);
                        }
                     } else {
                        for(int n = 0; n < livingEnemies.length; ++n) {
                           graphics.drawImage(background2, 88 + unitTable[livingEnemies[n]][1], 104 + unitTable[livingEnemies[n]][2] - 42, 20);
                        }
                     }
                  }

                  if (actionRecords[actionOrder[turnIndex]][1] < unitCount) {
                     for(int n = 0; n < livingAllies.length; ++n) {
                        drawNumber(graphics, 88 + unitTable[livingAllies[n]][1], 104 + unitTable[livingAllies[n]][2] - 42 - timer, String.valueOf(damageTable[actionOrder[turnIndex]][livingAllies[n]]), bonusLevel);
                     }
                  } else {
                     for(int n = 0; n < livingEnemies.length; ++n) {
                        drawNumber(graphics, 88 + unitTable[livingEnemies[n]][1], 104 + unitTable[livingEnemies[n]][2] - 42 - timer, String.valueOf(damageTable[actionOrder[turnIndex]][livingEnemies[n]]), bonusLevel);
                     }
                  }
                  break;
               case 2:
                  // Style 1 is fixed here, so record field 7 has no effect on this sub-kind.
                  bonusLevel = 1;
                  drawNumber(graphics, 88 + unitTable[actionRecords[actionOrder[turnIndex]][1]][1], 104 + unitTable[actionRecords[actionOrder[turnIndex]][1]][2] - 42 - timer, String.valueOf(damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]]), bonusLevel);
                  break;
               case 3:
                  bonusLevel = 1;
                  // The acting unit's own index is checked first. When it is below unitCount,
                  // livingAllies is drawn no matter which target the record names.
                  if (actionOrder[turnIndex] < unitCount) {
                     for(int n = 0; n < livingAllies.length; ++n) {
                        drawNumber(graphics, 88 + unitTable[livingAllies[n]][1], 104 + unitTable[livingAllies[n]][2] - 42 - timer, String.valueOf(damageTable[actionOrder[turnIndex]][livingAllies[n]]), bonusLevel);
                     }
                  } else if (actionRecords[actionOrder[turnIndex]][1] < unitCount) {
                     for(int n = 0; n < livingAllies.length; ++n) {
                        drawNumber(graphics, 88 + unitTable[livingAllies[n]][1], 104 + unitTable[livingAllies[n]][2] - 42 - timer, String.valueOf(damageTable[actionOrder[turnIndex]][livingAllies[n]]), bonusLevel);
                     }
                  } else {
                     for(int n = 0; n < livingEnemies.length; ++n) {
                        drawNumber(graphics, 88 + unitTable[livingEnemies[n]][1], 104 + unitTable[livingEnemies[n]][2] - 42 - timer, String.valueOf(damageTable[actionOrder[turnIndex]][livingEnemies[n]]), bonusLevel);
                     }
                  }
                  break;
               default:
                  // Leaves only the inner switch. The break that follows then ends case 1 with
                  // nothing drawn.
                  break label511;
            }
            break;
         case 2:
            // Field 5 selects the style and whether a second number follows: 0 to 3 and 8 to 11
            // use style 1, and 4 to 7 use style 2.
            switch(actionRecords[actionOrder[turnIndex]][5]) {
               case 0:
               case 1:
               case 2:
               case 8:
               case 9:
                  bonusLevel = 1;
                  drawNumber(graphics, 88 + unitTable[actionRecords[actionOrder[turnIndex]][1]][1], 104 + unitTable[actionRecords[actionOrder[turnIndex]][1]][2] - 42 - timer, String.valueOf(damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]]), bonusLevel);
                  // Returning here has the same effect as break, because nothing follows the outer
                  // switch.
                  return;
               case 3:
                  bonusLevel = 1;
                  drawNumber(graphics, 88 + unitTable[actionRecords[actionOrder[turnIndex]][1]][1], 104 + unitTable[actionRecords[actionOrder[turnIndex]][1]][2] - 42 - timer, String.valueOf(damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]]), bonusLevel);
                  // The second number appears only after timer passes 3. It is drawn 3 pixels
                  // below the first, so the two do not overlap.
                  if (timer > 3) {
                     // Shows 60 percent of the target's unitStats column 3, truncated by integer
                     // division. For example, 150 shows 90 and 55 shows 33.
                     drawNumber(graphics, 88 + unitTable[actionRecords[actionOrder[turnIndex]][1]][1], 104 + unitTable[actionRecords[actionOrder[turnIndex]][1]][2] - 42 - timer + 3, String.valueOf(unitStats[actionRecords[actionOrder[turnIndex]][1]][3] * 60 / 100), 2);
                  }
                  break;
               case 4:
               case 5:
               case 6:
                  bonusLevel = 2;
                  drawNumber(graphics, 88 + unitTable[actionRecords[actionOrder[turnIndex]][1]][1], 104 + unitTable[actionRecords[actionOrder[turnIndex]][1]][2] - 42 - timer, String.valueOf(damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]]), bonusLevel);
                  break;
               case 7:
                  bonusLevel = 2;
                  drawNumber(graphics, 88 + unitTable[actionRecords[actionOrder[turnIndex]][1]][1], 104 + unitTable[actionRecords[actionOrder[turnIndex]][1]][2] - 42 - timer, String.valueOf(damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]]), bonusLevel);
                  if (timer > 3) {
                     // Same pattern, but with 60 percent of unitStats column 1 and style 1.
                     drawNumber(graphics, 88 + unitTable[actionRecords[actionOrder[turnIndex]][1]][1], 104 + unitTable[actionRecords[actionOrder[turnIndex]][1]][2] - 42 - timer + 3, String.valueOf(unitStats[actionRecords[actionOrder[turnIndex]][1]][1] * 60 / 100), 1);
                  }
                  break;
               case 10:
                  bonusLevel = 1;

                  // Draws on every livingAllies member and ignores the record's target field.
                  for(int n = 0; n < livingAllies.length; ++n) {
                     drawNumber(graphics, 88 + unitTable[livingAllies[n]][1], 104 + unitTable[livingAllies[n]][2] - 42 - timer, String.valueOf(damageTable[actionOrder[turnIndex]][livingAllies[n]]), bonusLevel);
                  }
                  break;
               case 11:
                  bonusLevel = 1;
                  drawNumber(graphics, 88 + unitTable[actionRecords[actionOrder[turnIndex]][1]][1], 104 + unitTable[actionRecords[actionOrder[turnIndex]][1]][2] - 42 - timer, String.valueOf(damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]]), bonusLevel);
                  if (timer > 3) {
                     // Repeats the damage value in style 2 as the delayed second line.
                     drawNumber(graphics, 88 + unitTable[actionRecords[actionOrder[turnIndex]][1]][1], 104 + unitTable[actionRecords[actionOrder[turnIndex]][1]][2] - 42 - timer + 3, String.valueOf(damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]]), 2);
                  }
                  break;
               default:
                  break;
            }
      }

   }

   // direction 0 adds the equipment bonuses of the unit, 1 removes them
   public final void applyEquipBonus(int[][] stats, int unit, int direction) {
      switch(direction) {
         case 0:
            if (equipSlots[unit][0] != -1) {
               // Slot 0 gives stat 4 its equipStats column 0 value. Slots 1 and 2 both feed stat
               // 5 from column 1.
               stats[unit][4] += equipStats[equipSlots[unit][0]][0];
            }

            if (equipSlots[unit][1] != -1) {
               stats[unit][5] += equipStats[equipSlots[unit][1]][1];
            }

            if (equipSlots[unit][2] != -1) {
               stats[unit][5] += equipStats[equipSlots[unit][2]][1];
            }

            if (equipSlots[unit][3] != -1) {
               // The pre-bonus maxima are saved so the code can tell whether the current values
               // (stats 0 and 2) were full before the change.
               int prev1 = stats[unit][1];
               int prev3 = stats[unit][3];
               stats[unit][1] += equipStats[equipSlots[unit][3]][2];
               // A value that was at its maximum stays full. For example, stat 1 at 100, stat 0 at
               // 100 and a bonus of 20 give 120 and 120, while a stat 0 of 80 stays at 80.
               if (stats[unit][0] == prev1) {
                  stats[unit][0] = stats[unit][1];
               }

               stats[unit][3] += equipStats[equipSlots[unit][3]][3];
               if (stats[unit][2] == prev3) {
                  stats[unit][2] = stats[unit][3];
               }
            }
            break;
         case 1:
            // Removal subtracts the bonus of whatever equipSlots holds at call time. To change
            // gear, call this with 1, then change equipSlots, then call it with 0, or the wrong
            // amount comes off.
            if (equipSlots[unit][0] != -1) {
               stats[unit][4] -= equipStats[equipSlots[unit][0]][0];
            }

            if (equipSlots[unit][1] != -1) {
               stats[unit][5] -= equipStats[equipSlots[unit][1]][1];
            }

            if (equipSlots[unit][2] != -1) {
               stats[unit][5] -= equipStats[equipSlots[unit][2]][1];
            }

            if (equipSlots[unit][3] != -1) {
               stats[unit][1] -= equipStats[equipSlots[unit][3]][2];
               // Clamps the current value to the lowered maximum. For example, stat 1 drops from
               // 120 to 100 and a stat 0 of 120 becomes 100, while 90 is left as is.
               if (stats[unit][0] > stats[unit][1]) {
                  stats[unit][0] = stats[unit][1];
               }

               stats[unit][3] -= equipStats[equipSlots[unit][3]][3];
               if (stats[unit][2] > stats[unit][3]) {
                  stats[unit][2] = stats[unit][3];
               }
            }
            break;
         default:
            break;
      }

   }

   private void drawItemPage(int x, int y, int arrowY1, int arrowY2) {
      int shown = 0;
      // Starts at scrollOffset so a scrolled page skips the rows above it. count is the absolute
      // index of the highlighted row.
      int row = scrollOffset;

      while(row < itemIndexTable[activeTab].length) {
         if (row == count) {
            // The highlight frame is placed 10 pixels below the row's y (104 + y - 94).
            drawFrame(graphics, frameSheet, frameRegions[2], frameTable[2], 17, 102, 104 + y - 94);
            graphics.setColor(5717530);
         } else {
            graphics.setColor(3284998);
         }

         graphics.drawString(itemNames[categoryGroup[activeTab]][itemIndexTable[activeTab][row]], x, y + 2, 20);
         graphics.setColor(0);
         // Anchor 24 is TOP|RIGHT, so prices line up on their right edge at x + 98. The value is
         // scaled by boardWidth / 10 with integer division.
         graphics.drawString(String.valueOf(valueTable[categoryGroup[activeTab]][itemIndexTable[activeTab][row]] * boardWidth / 10), x + 98, y + 2, 24);
         graphics.drawImage(itemImages[categoryGroup[activeTab]][itemIndexTable[activeTab][row]], x - 40, y, 20);
         ++shown;
         // Counting before the increment stops the loop with the scroll state untouched once
         // maxVisibleRows rows are drawn.
         if (shown >= maxVisibleRows) {
            break;
         }

         ++row;
         y += 20;
      }

      // Both arrows are always drawn here, even when the page fits in one screen.
      drawArrow(0, 88, arrowY1);
      drawArrow(1, 88, arrowY2);
   }

   private void drawItemRows(int x, int y, int count, int startIndex, int selected, int arrowY1, int arrowY2) {
      int drawn = 0;
      graphics.setColor(0);
      if (itemLists[cursorPath[category]].size() != 0) {
         // Rows run from startIndex for at most count entries and never past the end of the
         // vector. Row k of the page is drawn at y + k * 20.
         for(byte row = (byte)startIndex; row < startIndex + count && row < itemLists[cursorPath[category]].size(); ++row) {
            if (row == selected) {
               // The constant terms add up to 10, which gives the same frame offset as
               // drawItemPage.
               drawFrame(graphics, frameSheet, frameRegions[2], frameTable[2], 13, 100, y + (row - startIndex) * 20 + 104 - 80 - 12 + 2 - 4);
               graphics.setColor(0);
            } else {
               graphics.setColor(3284998);
            }

            // Names are looked up by category while the list comes from cursorPath[category]. The
            // two indices must therefore agree on which item table the stored index belongs to.
            byte itemIndex = (byte)((int[])itemLists[cursorPath[category]].elementAt(row))[0];
            graphics.drawString(itemNames[category][itemIndex], x, y + 1 + (row - startIndex) * 20, 20);
            // Anchor 40 is BOTTOM|RIGHT, so the quantity ends at x + 76 on the bottom line of its
            // row.
            graphics.drawString(String.valueOf(((int[])itemLists[cursorPath[category]].elementAt(row))[1]), x + 42 + 34, y + 20 + (row - startIndex) * 20, 40);
            // Categories 0 and 1 have their own item images. Other categories reach enemyImages
            // through bytesTable.
            if (category != 0 && category != 1) {
               graphics.drawImage(enemyImages[bytesTable[itemIndex]], x - 34, y + (row - startIndex) * 20, 20);
            } else {
               graphics.drawImage(itemImages[category][itemIndex], x - 34, y + (row - startIndex) * 20, 20);
            }
         }
      } else {
         // An empty list shows a centred notice (anchor 17 is TOP|HCENTER) at a height raised by
         // emptyTextOffset.
         graphics.drawString("没有物品", 88, 96 - emptyTextOffset, 17);
      }

      // Arrows appear only when the list has at least two entries.
      if (itemLists[cursorPath[category]].size() > 1) {
         drawArrow(0, 88, arrowY1);
         drawArrow(1, 88, arrowY2);
      }

   }

   /**
    * Same layout as drawItemRows, but the list and the name table are chosen from activeTab
    * through categoryListGroup and categoryGroup, not from category.
    */
   private void drawAltItemRows(int x, int y, int count, int startIndex, int selected, int arrowY1, int arrowY2) {
      int drawn = 0;
      graphics.setColor(0);
      if (itemLists[categoryListGroup[activeTab]].size() != 0) {
         for(byte row = (byte)startIndex; row < startIndex + count && row < itemLists[categoryListGroup[activeTab]].size(); ++row) {
            if (row == selected) {
               drawFrame(graphics, frameSheet, frameRegions[2], frameTable[2], 13, 100, y + (row - startIndex) * 20 + 104 - 80 - 12 + 2 - 4);
               graphics.setColor(0);
            } else {
               graphics.setColor(3284998);
            }

            byte itemIndex = (byte)((int[])itemLists[categoryListGroup[activeTab]].elementAt(row))[0];
            graphics.drawString(itemNames[categoryGroup[activeTab]][itemIndex], x, y + 1 + (row - startIndex) * 20, 20);
            graphics.drawString(String.valueOf(((int[])itemLists[categoryListGroup[activeTab]].elementAt(row))[1]), x + 42 + 34, y + 20 + (row - startIndex) * 20, 40);
            if (itemLists[categoryListGroup[activeTab]].size() > 0) {
               if (categoryGroup[activeTab] != 0 && categoryGroup[activeTab] != 1) {
                  graphics.drawImage(enemyImages[bytesTable[itemIndex]], x - 34, y + (row - startIndex) * 20, 20);
               } else {
                  graphics.drawImage(itemImages[categoryGroup[activeTab]][itemIndex], x - 34, y + (row - startIndex) * 20, 20);
               }
            }
         }
      } else {
         graphics.drawString("没有物品", 88, 96 - emptyTextOffset, 17);
      }

      if (itemLists[categoryListGroup[activeTab]].size() > 1) {
         drawArrow(0, 88, arrowY1);
         drawArrow(1, 88, arrowY2);
      }

   }

   private void drawEquipPanel(int x, int y, int arrowY1, int arrowY2) {
      int shown = 0;
      // Row 0 holds the four attack-gear column titles and row 1 the four defence-gear titles.
      // panelTab picks the row and cursor the highlighted column.
      String[][] tabNames = new String[][]{{"扇", "刀", "带", "爪"}, {"衣", "裙", "鞋", "履"}};

      for(int tab = 0; tab < tabNames[panelTab].length; ++tab) {
         if (tab == cursor) {
            // bigWordImage marks the selected title, 26 pixels apart per column and 4 pixels left
            // of its text.
            graphics.drawImage(bigWordImage, 40 + tab * 26, 15, 20);
            graphics.setColor(0);
         } else {
            graphics.setColor(3284998);
         }

         graphics.drawString(tabNames[panelTab][tab], 44 + tab * 26, 16, 20);
      }

      int row = scrollOffset;

      // Lists the recipes of the current column, reading recipeLists for names and recipeIcons
      // for icon indices, from scrollOffset onwards.
      while(row < recipeLists[panelTab][cursor].length) {
         if (row == count) {
            drawFrame(graphics, frameSheet, frameRegions[2], frameTable[2], 17, 102, 9 + y);

            // For the highlighted recipe, recipes[recipe][0] lists the material item indices and
            // recipes[recipe][1] the quantities required.
            for(int slot = 0; slot < recipes[recipeLists[panelTab][cursor][count]][0].length; ++slot) {
               graphics.drawString(itemNames[1][recipes[recipeLists[panelTab][cursor][count]][0][slot]], 76, 102 + slot * 18, 17);
               graphics.drawImage(itemImages[1][recipes[recipeLists[panelTab][cursor][count]][0][slot]], 38, 102 + slot * 18, 17);
               int entryIndex;
               // findEntryIndex looks the material up in itemLists[6]. A result of -1 means none
               // is owned, so the line reads 0/need, for example 0/5. Otherwise it shows the owned
               // quantity, for example 3/5.
               if ((entryIndex = findEntryIndex(6, recipes[recipeLists[panelTab][cursor][count]][0][slot])) == -1) {
                  drawDigits(graphics, 114, 108 + slot * 18, new StringBuffer().append(String.valueOf(0)).append("/").append(String.valueOf(recipes[recipeLists[panelTab][cursor][count]][1][slot])).toString());
               } else {
                  drawDigits(graphics, 114, 108 + slot * 18, new StringBuffer().append(String.valueOf(((int[])itemLists[6].elementAt(entryIndex))[1])).append("/").append(String.valueOf(recipes[recipeLists[panelTab][cursor][count]][1][slot])).toString());
               }
            }

            if (panelTab == 0) {
               // Attack gear is checked against the level (statTable column 8) of the unit whose
               // index equals the column. A level below requiredLevels switches to colour
               // 16711680.
               if (statTable[cursor][8] >= requiredLevels[recipeLists[panelTab][cursor][count]]) {
                  graphics.setColor(0);
               } else {
                  graphics.setColor(16711680);
               }
            } else if (cursor != 0 && cursor != 2) {
               if (cursor == 1 || cursor == 3) {
                  if (statTable[2][8] >= statTable[3][8]) {
                     if (statTable[2][8] >= requiredLevels[recipeLists[panelTab][cursor][count]]) {
                        graphics.setColor(0);
                     } else {
                        graphics.setColor(16711680);
                     }
                  } else if (statTable[3][8] >= requiredLevels[recipeLists[panelTab][cursor][count]]) {
                     graphics.setColor(0);
                  } else {
                     graphics.setColor(16711680);
                  }
               }
            } else if (statTable[0][8] >= statTable[1][8]) {
               if (statTable[0][8] >= requiredLevels[recipeLists[panelTab][cursor][count]]) {
                  graphics.setColor(0);
               } else {
                  graphics.setColor(16711680);
               }
            } else if (statTable[1][8] >= requiredLevels[recipeLists[panelTab][cursor][count]]) {
               graphics.setColor(0);
            } else {
               graphics.setColor(16711680);
            }
         } else if (panelTab == 0) {
            // Unhighlighted attack rows that meet the level use colour 3284998, and the
            // highlighted row uses 0.
            if (statTable[cursor][8] >= requiredLevels[recipeLists[panelTab][cursor][row]]) {
               graphics.setColor(3284998);
            } else {
               graphics.setColor(16711680);
            }
         } else if (cursor != 0 && cursor != 2) {
            if (cursor == 1 || cursor == 3) {
               // The strict comparison picks the second unit on a tie, which gives the same colour
               // because the levels are equal.
               if (statTable[2][8] > statTable[3][8]) {
                  if (statTable[2][8] >= requiredLevels[recipeLists[panelTab][cursor][row]]) {
                     graphics.setColor(0);
                  } else {
                     graphics.setColor(16711680);
                  }
               } else if (statTable[3][8] >= requiredLevels[recipeLists[panelTab][cursor][row]]) {
                  graphics.setColor(0);
               } else {
                  graphics.setColor(16711680);
               }
            }
         } else if (statTable[0][8] > statTable[1][8]) {
            if (statTable[0][8] >= requiredLevels[recipeLists[panelTab][cursor][row]]) {
               graphics.setColor(0);
            } else {
               graphics.setColor(16711680);
            }
         } else if (statTable[1][8] >= requiredLevels[recipeLists[panelTab][cursor][row]]) {
            graphics.setColor(0);
         } else {
            graphics.setColor(16711680);
         }

         // The colour chosen above applies to this name; the icon is drawn 32 pixels to its left.
         graphics.drawString(itemNames[2][recipeLists[panelTab][cursor][row]], x, y, 20);
         graphics.drawImage(enemyImages[recipeIcons[panelTab][cursor][row]], x - 32, y - 2, 20);
         ++shown;
         if (shown >= maxVisibleRows) {
            break;
         }

         ++row;
         y += 20;
      }

      // Maps cursor to a classNames index for attack gear, and to index 0 or 1 of genderNames
      // for defence gear, alternating by column.
      byte[][] typeIndex = new byte[][]{{0, 1, 2, 3}, {0, 1, 0, 1}};
      String[] genderNames = new String[]{"男", "女"};
      graphics.setColor(3284998);
      graphics.drawString(panelTab == 0 ? "攻" : "防", 104, 174, 20);
      if (panelTab == 0) {
         // The footer always describes the highlighted recipe (count), whatever rows are scrolled
         // into view.
         graphics.drawString(new StringBuffer().append(classNames[typeIndex[panelTab][cursor]]).append(requiredLevels[recipeLists[panelTab][cursor][count]]).append(" 级用:").toString(), 18, 174, 20);
      } else {
         graphics.drawString(new StringBuffer().append(genderNames[typeIndex[panelTab][cursor]]).append(requiredLevels[recipeLists[panelTab][cursor][count]]).append(" 级用:").toString(), 18, 174, 20);
      }

      // Shows equipStats column 0 for attack gear and column 1 for defence gear. These are the
      // same columns applyEquipBonus adds to stats 4 and 5.
      drawDigits(graphics, 136, 180, String.valueOf(equipStats[recipeLists[panelTab][cursor][count]][panelTab]));
      drawArrow(0, 88, arrowY1);
      drawArrow(1, 88, arrowY2);
   }
}
