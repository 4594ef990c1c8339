/*
 * Handles menu, inventory and battle-result logic on top of SpriteDrawer. It stores byte arrays
 * and integer grids in the "kaka" record store as UTF strings whose cells end in '#' and whose
 * rows end in '@'. It keeps several inventories as Vectors of {id, count} int pairs and draws the
 * equipment list and outlined text. Item and skill effects change unit rows, where columns 0/1 and
 * 2/3 are current/maximum pairs. filterList must rebuild inventories[2] from inventories[1] before
 * drawItemList shows it, and collectIdleItems rebuilds inventories[3] from inventories[0] in the
 * same way.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameView extends SpriteDrawer {

    public byte[] defaultFlags = { 0, 1, 1, 0, 1, 1 };

    public String[][] itemNames;

    public byte[] itemIconIndices;

    public byte pageIndex = 0;

    public Player player;

    public byte gameState = 1;

    public byte itemUseResult = 0;

    public byte selectedMember;

    public byte menuIndex;

    public byte subMenuIndex;

    public short stageIndex;

    public short[][] enemyFormation;

    private RecordStore recordStore;

    public Image[] extraImages;

    public Image[] itemIcons;

    public Image[] arrowImages;

    public byte upArrowFrame = 0;

    public byte downArrowFrame = 0;

    /**
     * Seven lists, each holding int[]{id, count} entries that addEntry merges by id. Index 2 is
     * rebuilt by filterList and index 3 by collectIdleItems; indices 0 and 1 are their sources.
     */
    public Vector[] inventories = { new Vector(), new Vector(),
            new Vector(), new Vector(), new Vector(),
            new Vector(), new Vector() };

    public byte tabIndex = 0;

    public byte activeMember = 0;

    public int itemEffect = 0;

    public int skillId = 0;

    public Image cursorImage;

    public byte popupState = 0;

    public byte popupStep = 0;

    public short[][][] cursorFrames;

    public short[] lookupTable;

    public short[][] cursorModules;

    /**
     * Indexed by partyMembers[selectedMember]; column 8 is compared with itemRequiredLevels to
     * decide whether an item is drawn black or red.
     */
    public int[][] memberStats;

    public byte enemyOffset;

    public byte[] partyMembers;

    public byte[][] unitData;

    public boolean busy;

    public short[][] skillLevels;

    public short[][] skillCosts;

    public short[][] skillPowers;

    public int listScroll;

    public byte[] itemTypes;

    public byte[] itemKinds;

    public int[] healPercents;

    /**
     * Indexed by enemy type from enemyFormation column 0. Column 0 is the roll threshold, and
     * columns 1 and 2 are copied into a drop row when the roll passes.
     */
    public byte[][] dropTable;

    public byte dropCount;

    public byte[][] drops;

    public byte[] itemRequiredLevels;

    /**
     * tileType reads rows 0 to 9, so this table needs at least ten {x, y} rows.
     */
    public byte[][] specialTiles;

    // The record holds rows separated by '@', each row holding cells ended by '#'.
    private void loadIntGrid(int[][] grid, int recordId) {
        try {
            recordStore = RecordStore.openRecordStore("kaka", true);
            byte[] record = recordStore.getRecord(recordId);
            ByteArrayInputStream byteArray = new ByteArrayInputStream(record);
            DataInputStream inputStream = new DataInputStream(byteArray);
            // Example: the text "1#2#@3#4#@" read into a 2x2 grid gives {{1,2},{3,4}}; each cell
            // and each row must end with its terminator.
            String text = inputStream.readUTF();
            int rowStart = 0;

            for (byte row = 0; row < grid.length; row++) {
                // If a terminator is missing, indexOf returns -1 and substring throws. The catch
                // block only prints the exception, so cells already parsed keep their new values
                // and the rest keep their old ones.
                String rowText = text.substring(rowStart, text.indexOf(64, rowStart));
                int cellStart = 0;
                for (byte col = 0; col < grid[row].length; col++) {
                    String cell = rowText.substring(cellStart, rowText.indexOf(35, cellStart));
                    // A cell that is not a decimal integer throws NumberFormatException, which is
                    // caught the same way and stops the parse at that cell.
                    grid[row][col] = Integer.valueOf(cell).intValue();
                    cellStart += cell.length() + 1;
                }
                rowStart += rowText.length() + 1;
            }

            // Close is reached only when every cell parses; the store is reopened on each call
            // rather than kept open between calls.
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reads record j as one '#'-terminated list and fills abyte0 in order. It is the inverse of
     * saveBytes, and the array length decides how many values are read.
     */
    public final void loadBytes(byte[] abyte0, int j) {
        try {
            recordStore = RecordStore.openRecordStore("kaka", true);
            byte[] arr = recordStore.getRecord(j);
            // The store is closed before parsing, so a bad value in the text still leaves the
            // store closed.
            recordStore.closeRecordStore();
            ByteArrayInputStream byteArray = new ByteArrayInputStream(arr);
            DataInputStream inputStream = new DataInputStream(byteArray);
            String text = inputStream.readUTF();
            int i = 0;

            for (byte index = 0; index < abyte0.length; index++) {
                String value = text.substring(i, text.indexOf(35, i));
                // byteValue keeps only the low 8 bits, so a stored "200" is read back as -56.
                abyte0[index] = Integer.valueOf(value).byteValue();
                i += value.length() + 1;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Writes each byte as its decimal text followed by '#'; for example {0, 1, -3} becomes
     * "0#1#-3#". setRecord overwrites an existing record, so record j must already exist or the
     * call throws and the exception is only printed.
     */
    private void saveBytes(byte[] abyte0, int j) {
        try {
            StringBuffer buffer = new StringBuffer("");

            for (byte index = 0; index < abyte0.length; ++index) {
                buffer.append(abyte0[index] + "#");
            }

            ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(byteArray);
            outputStream.writeUTF(buffer.toString());
            byte[] data = byteArray.toByteArray();
            recordStore = RecordStore.openRecordStore("kaka", true);
            recordStore.setRecord(j, data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Returns to the first stage with the menu cursor at the top, sets game state 55 and passes
     * the first stage id to upNot.
     */
    public final void resetState() {
        this.stageIndex = 0;
        this.menuIndex = 0;
        this.gameState = 55;
        this.upNot(this.player.stageIds[this.stageIndex]);
    }

    /**
     * Draws up to listHeight rows from startY, 20 px apart, and highlights the row equal to
     * scrollY. When index is 1 the row number is used as the item id, which walks itemNames[1];
     * otherwise each row shows an inventories[2] entry.
     */
    private void drawItemList(int x, int y, int startY, int scrollY, int listHeight, byte index) {
        byte itemId = 0;

        // row is a byte, so row positions past 127 wrap to negative values.
        for (byte row = (byte) startY; row < startY + listHeight && row < (index == 1 ? this.itemNames[1].length - 1 : this.inventories[2].size()); ++row) {
            if (row == scrollY) {
                // The constants add up to +10, so the cursor is drawn 42 px right of x and 10 px
                // below the row's top.
                drawShortFrame(this.graphics, this.cursorImage, this.cursorModules, this.cursorFrames, 13, x + 48 - 6, y + (row - startY) * 20 + 160 - 80 - 12 + 2 - 4 - 56);
            }

            itemId = index == 1 ? row : (byte) ((int[]) this.inventories[2].elementAt(row))[0];
            // 装备
            if (itemId != 100 && itemId == scrollY && this.memberStats[this.partyMembers[this.selectedMember]][8] >= this.itemRequiredLevels[itemId]) {
                this.graphics.setColor(0);
            } else {
                if (itemId != 100 && this.memberStats[this.partyMembers[this.selectedMember]][8] >= this.itemRequiredLevels[itemId]) {
                    this.graphics.setColor(0);
                } else {
                    this.graphics.setColor(16711680);
                }
            }

            // Id 100 is the placeholder entry filterList always inserts first; it has no icon or
            // count and is drawn black with a fixed label.
            if (itemId == 100) {
                this.graphics.setColor(0);
                SpriteDrawer.drawText(this.graphics, "卸载装备", x + 40 - 8, y + 1 + (row - startY) * 20, 17);
            } else {
                this.graphics.drawImage(this.itemIcons[this.itemIconIndices[itemId]], x - 12 - 26 - 2, y + (row - startY) * 20, 0);
                SpriteDrawer.drawText(this.graphics, this.itemNames[1][itemId], x + 40 - 8, y + 1 + (row - startY) * 20, 1 | 16);
                SpriteDrawer.drawText(this.graphics, "  " + ((int[]) this.inventories[2].elementAt(row))[1], x + 42 + 30 + 12, y + 20 + (row - startY) * 20, 8 | 32);
            }
        }

        if (this.inventories[2].size() != 0) {
            // Example: with five entries, listScroll 0 shows only the down arrow, listScroll 4
            // shows only the up arrow, and a middle value shows both.
            if (this.listScroll > 0) {
                this.drawIcon(0, 120, 103);
            }

            if (this.listScroll != this.inventories[2].size() - 1) {
                this.drawIcon(1, 120, 210);
            }
        }

    }

    /**
     * Adds k to the count of id j in inventory i, or appends {j, k} if j is absent; a negative id
     * is ignored. Adding (5, 2) and then (5, 3) leaves a single {5, 5} entry.
     */
    private void addEntry(int i, int j, int k) {
        if (j >= 0) {
            int l;
            if ((l = this.findEntry(i, j)) == -1) {
                this.inventories[i].addElement(new int[]{j, k});
            } else {
                ((int[]) this.inventories[i].elementAt(l))[1] += k;
            }
        }
    }

    /**
     * Returns 0 both for a negative id and for an id that is not present, so a count of 0 never
     * tells these cases apart.
     */
    private int getEntryCount(int i, int j) {
        if (j < 0) {
            return 0;
        } else {
            int k;
            return (k = this.findEntry(i, j)) == -1 ? 0 : ((int[]) this.inventories[i].elementAt(k))[1];
        }
    }

    /**
     * Scans from the end and returns the last matching position, or -1. Because addEntry merges
     * duplicates, an id added only through addEntry has a single entry.
     */
    private int findEntry(int i, int j) {
        for (int k = this.inventories[i].size() - 1; k >= 0; --k) {
            if (j == ((int[]) this.inventories[i].elementAt(k))[0]) {
                return k;
            }
        }

        return -1;
    }

    /**
     * Subtracts k from id j's count and removes the entry once the count drops below 1; for
     * example, {5, 2} minus 3 is removed. An absent id is a no-op.
     */
    public final void removeEntry(int i, int j, int k) {
        int l;
        if ((l = this.findEntry(i, j)) != -1 && (((int[]) this.inventories[i].elementAt(l))[1] -= k) < 1) {
            this.inventories[i].removeElementAt(l);
        }

    }

    /**
     * Clears inventories[2] and refills it with inventories[1] entries whose itemTypes value
     * matches the chosen (i, j) pair. The ids and counts are copied, and the id-100 entry is
     * always placed first.
     */
    private void filterList(int i, int j) {
        this.inventories[2].removeAllElements();
        // This entry is added before any item, so it always sits at row 0 of the filtered list.
        this.addEntry(2, 100, 1);
        int k = 0;
        // j = 0 keeps type i (0 to 3). j = 1 keeps type 4 when i is 0 or 1 and type 5 when i is 2
        // or 3. j = 2 keeps type 6 or 7 on the same split, and j = 3 keeps type 8 for every i. For
        // example, i = 2 and j = 1 keeps type 5 items; an i or j outside 0 to 3 leaves only the
        // id-100 entry.
        switch (i) {
        case 0:
            switch (j) {
            case 0:
                for (k = 0; k < this.inventories[1].size(); ++k) {
                    if (this.itemTypes[(byte) ((int[]) this.inventories[1].elementAt(k))[0]] == 0) {
                        // Id and count are cast to byte before being added, so a count above 127
                        // wraps in the filtered copy.
                        this.addEntry(2, (byte) ((int[]) this.inventories[1].elementAt(k))[0], (byte) ((int[]) this.inventories[1].elementAt(k))[1]);
                    }
                }
                break;
            case 1:
                for (k = 0; k < this.inventories[1].size(); ++k) {
                    if (this.itemTypes[(byte) ((int[]) this.inventories[1].elementAt(k))[0]] == 4) {
                        this.addEntry(2, (byte) ((int[]) this.inventories[1].elementAt(k))[0], (byte) ((int[]) this.inventories[1].elementAt(k))[1]);
                    }
                }
                break;
            case 2:
                for (k = 0; k < this.inventories[1].size(); ++k) {
                    if (this.itemTypes[(byte) ((int[]) this.inventories[1].elementAt(k))[0]] == 6) {
                        this.addEntry(2, (byte) ((int[]) this.inventories[1].elementAt(k))[0], (byte) ((int[]) this.inventories[1].elementAt(k))[1]);
                    }
                }
                break;
            case 3:
                for (k = 0; k < this.inventories[1].size(); ++k) {
                    if (this.itemTypes[(byte) ((int[]) this.inventories[1].elementAt(k))[0]] == 8) {
                        this.addEntry(2, (byte) ((int[]) this.inventories[1].elementAt(k))[0], (byte) ((int[]) this.inventories[1].elementAt(k))[1]);
                    }
                }
            }
            break;
        case 1:
            switch (j) {
            case 0:
                for (k = 0; k < this.inventories[1].size(); ++k) {
                    if (this.itemTypes[(byte) ((int[]) this.inventories[1].elementAt(k))[0]] == 1) {
                        this.addEntry(2, (byte) ((int[]) this.inventories[1].elementAt(k))[0], (byte) ((int[]) this.inventories[1].elementAt(k))[1]);
                    }
                }
                break;
            case 1:
                for (k = 0; k < this.inventories[1].size(); ++k) {
                    if (this.itemTypes[(byte) ((int[]) this.inventories[1].elementAt(k))[0]] == 4) {
                        this.addEntry(2, (byte) ((int[]) this.inventories[1].elementAt(k))[0], (byte) ((int[]) this.inventories[1].elementAt(k))[1]);
                    }
                }
                break;
            case 2:
                for (k = 0; k < this.inventories[1].size(); ++k) {
                    if (this.itemTypes[(byte) ((int[]) this.inventories[1].elementAt(k))[0]] == 6) {
                        this.addEntry(2, (byte) ((int[]) this.inventories[1].elementAt(k))[0], (byte) ((int[]) this.inventories[1].elementAt(k))[1]);
                    }
                }
                break;
            case 3:
                for (k = 0; k < this.inventories[1].size(); ++k) {
                    if (this.itemTypes[(byte) ((int[]) this.inventories[1].elementAt(k))[0]] == 8) {
                        this.addEntry(2, (byte) ((int[]) this.inventories[1].elementAt(k))[0], (byte) ((int[]) this.inventories[1].elementAt(k))[1]);
                    }
                }
            }
            break;
        case 2:
            switch (j) {
            case 0:
                for (k = 0; k < this.inventories[1].size(); ++k) {
                    if (this.itemTypes[(byte) ((int[]) this.inventories[1].elementAt(k))[0]] == 2) {
                        this.addEntry(2, (byte) ((int[]) this.inventories[1].elementAt(k))[0], (byte) ((int[]) this.inventories[1].elementAt(k))[1]);
                    }
                }
                break;
            case 1:
                for (k = 0; k < this.inventories[1].size(); ++k) {
                    if (this.itemTypes[(byte) ((int[]) this.inventories[1].elementAt(k))[0]] == 5) {
                        this.addEntry(2, (byte) ((int[]) this.inventories[1].elementAt(k))[0], (byte) ((int[]) this.inventories[1].elementAt(k))[1]);
                    }
                }
                break;
            case 2:
                for (k = 0; k < this.inventories[1].size(); ++k) {
                    if (this.itemTypes[(byte) ((int[]) this.inventories[1].elementAt(k))[0]] == 7) {
                        this.addEntry(2, (byte) ((int[]) this.inventories[1].elementAt(k))[0], (byte) ((int[]) this.inventories[1].elementAt(k))[1]);
                    }
                }
                break;
            case 3:
                for (k = 0; k < this.inventories[1].size(); ++k) {
                    if (this.itemTypes[(byte) ((int[]) this.inventories[1].elementAt(k))[0]] == 8) {
                        this.addEntry(2, (byte) ((int[]) this.inventories[1].elementAt(k))[0], (byte) ((int[]) this.inventories[1].elementAt(k))[1]);
                    }
                }
            }
            break;
        case 3:
            switch (j) {
            case 0:
                for (k = 0; k < this.inventories[1].size(); ++k) {
                    if (this.itemTypes[(byte) ((int[]) this.inventories[1].elementAt(k))[0]] == 3) {
                        this.addEntry(2, (byte) ((int[]) this.inventories[1].elementAt(k))[0], (byte) ((int[]) this.inventories[1].elementAt(k))[1]);
                    }
                }
                break;
            case 1:
                for (k = 0; k < this.inventories[1].size(); ++k) {
                    if (this.itemTypes[(byte) ((int[]) this.inventories[1].elementAt(k))[0]] == 5) {
                        this.addEntry(2, (byte) ((int[]) this.inventories[1].elementAt(k))[0], (byte) ((int[]) this.inventories[1].elementAt(k))[1]);
                    }
                }
                break;
            case 2:
                for (k = 0; k < this.inventories[1].size(); ++k) {
                    if (this.itemTypes[(byte) ((int[]) this.inventories[1].elementAt(k))[0]] == 7) {
                        this.addEntry(2, (byte) ((int[]) this.inventories[1].elementAt(k))[0], (byte) ((int[]) this.inventories[1].elementAt(k))[1]);
                    }
                }
                break;
            case 3:
                for (k = 0; k < this.inventories[1].size(); ++k) {
                    if (this.itemTypes[(byte) ((int[]) this.inventories[1].elementAt(k))[0]] == 8) {
                        this.addEntry(2, (byte) ((int[]) this.inventories[1].elementAt(k))[0], (byte) ((int[]) this.inventories[1].elementAt(k))[1]);
                    }
                }
            }
        }

    }

    /**
     * Rebuilds inventories[3] from the inventories[0] entries whose itemKinds value is 0, merging
     * by id through addEntry. As in filterList, counts pass through a byte cast.
     */
    public final void collectIdleItems() {
        this.inventories[3].removeAllElements();

        for (int i = 0; i < this.inventories[0].size(); ++i) {
            if (this.itemKinds[(byte) ((int[]) this.inventories[0].elementAt(i))[0]] == 0) {
                this.addEntry(3, (byte) ((int[]) this.inventories[0].elementAt(i))[0], (byte) ((int[]) this.inventories[0].elementAt(i))[1]);
            }
        }

    }

    /**
     * fontSize is an index into the anchors table, not a size. Text is drawn four times at
     * one-pixel offsets in the dark colour and then once in the light colour on top, which gives a
     * one-pixel outline.
     */
    public final void drawOutlinedText(String str, int x, int y, int fontSize) {
        // These are MIDP Graphics anchor combinations: TOP|LEFT, TOP|HCENTER, BOTTOM|HCENTER,
        // BOTTOM|LEFT and BOTTOM|RIGHT. An index outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException.
        int[] anchors = new int[]{20, 17, 33, 36, 40};
        this.graphics.setColor(3284998);
        SpriteDrawer.drawText(this.graphics, str, x - 1, y, anchors[fontSize]);
        SpriteDrawer.drawText(this.graphics, str, x + 1, y, anchors[fontSize]);
        SpriteDrawer.drawText(this.graphics, str, x, y - 1, anchors[fontSize]);
        SpriteDrawer.drawText(this.graphics, str, x, y + 1, anchors[fontSize]);
        this.graphics.setColor(13948074);
        if (str.equals("更多游戏")) {
            this.graphics.setColor(255, 0, 0);
        }

        SpriteDrawer.drawText(this.graphics, str, x, y, anchors[fontSize]);
    }

    /**
     * Applies the effect picked by itemEffect to units[target]. Column 0 is clamped to column 1
     * and column 2 to column 3, so no effect raises a value above its maximum.
     */
    private void applyItemEffect(int[][] units, int target) {
        switch (this.itemEffect) {
        case 0:
        case 1:
        case 2:
            if (units[target][0] > 0) {
                // A percent heal plus a flat 100. With a maximum of 1000 and healPercents 30, the
                // unit gains 1000 * 30 / 100 + 100 = 400. A unit whose column 0 is 0 or lower is
                // skipped, so these items do not raise it.
                units[target][0] += units[target][1] * this.healPercents[this.itemEffect] / 100 + 100;
                if (units[target][0] > units[target][1]) {
                    units[target][0] = units[target][1];
                }
            }
            break;
        case 3:
            if (units[target][0] > 0) {
                // Restores column 0 fully, then adds 60% of column 3 to column 2.
                units[target][0] += units[target][1];
                if (units[target][0] > units[target][1]) {
                    units[target][0] = units[target][1];
                }

                units[target][2] += units[target][3] * 60 / 100;
                if (units[target][2] > units[target][3]) {
                    units[target][2] = units[target][3];
                }
            }
            break;
        case 4:
        case 5:
        case 6:
            // Unlike the column-0 cases, this guard also lets a column 2 value of exactly 0 be
            // restored.
            if (units[target][2] >= 0) {
                units[target][2] += units[target][3] * this.healPercents[this.itemEffect] / 100 + 100;
                if (units[target][2] > units[target][3]) {
                    units[target][2] = units[target][3];
                }
            }
            break;
        case 7:
            if (units[target][2] >= 0) {
                units[target][2] += units[target][3];
                if (units[target][2] > units[target][3]) {
                    units[target][2] = units[target][3];
                }

                units[target][0] += units[target][1] * 60 / 100;
                if (units[target][0] > units[target][1]) {
                    units[target][0] = units[target][1];
                }
            }
            break;
        case 8:
        case 9:
        default:
            break;
        // Heals every unit whose column 0 is positive by 60% of its maximum, ignoring target. For
        // example, a maximum of 500 adds 300 before clamping.
        case 10:
            for (int unit = 0; unit < units.length; ++unit) {
                if (units[unit][0] > 0) {
                    units[unit][0] += units[unit][1] * 60 / 100;
                    if (units[unit][0] > units[unit][1]) {
                        units[unit][0] = units[unit][1];
                    }
                }
            }

            // Returns here rather than breaking; the result is the same because nothing follows
            // the switch.
            return;
        case 11:
            if (units[target][0] > 0) {
                units[target][0] += 50;
                if (units[target][0] > units[target][1]) {
                    units[target][0] = units[target][1];
                }
            }

            if (units[target][2] >= 0) {
                units[target][2] += 50;
                if (units[target][2] > units[target][3]) {
                    units[target][2] = units[target][3];
                }
            }
            break;
        // Cases 12 and 13 equip an instrument type on the player. itemUseResult becomes 7 if that
        // type is already set and 6 if it was switched, and a switch resets the frame and loads
        // the matching image.
        case 12:
            if (this.player.instrumentType == 1) {
                this.itemUseResult = 7;
            } else {
                this.itemUseResult = 6;
                this.player.instrumentType = 1;
                this.player.instrumentFrame = 0;
                this.player.instrumentImage = GameCanvas.loadImage("/guqin.png");
            }
            break;
        case 13:
            if (this.player.instrumentType == 2) {
                this.itemUseResult = 7;
            } else {
                this.itemUseResult = 6;
                this.player.instrumentType = 2;
                this.player.instrumentFrame = 0;
                this.player.instrumentImage = GameCanvas.loadImage("/juyaogu.png");
            }
        }

    }

    /**
     * Applies skillId to units using the active member's level for that skill. The level must be
     * at least 1, because level - 1 indexes the power and cost tables.
     */
    private void applyEffect(int[][] units, int target) {
        switch (this.skillId) {
        case 7:
            if (units[target][0] > 0) {
                // With power 3 and a maximum of 800, the target gains 800 * 3 / 10 = 240, clamped
                // to the maximum.
                units[target][0] += units[target][1] * this.skillPowers[this.skillId][this.skillLevels[this.activeMember][this.skillId] - 1] / 10;
                if (units[target][0] > units[target][1]) {
                    units[target][0] = units[target][1];
                }
            }

            // The cost is charged to the caster's column 2 even when the target was skipped, and
            // it is not clamped here, so the value can go below 0.
            units[this.activeMember][2] -= this.skillCosts[this.skillId][this.skillLevels[this.activeMember][this.skillId] - 1];
            break;
        case 11:
            for (int unit = 0; unit < units.length; ++unit) {
                if (units[unit][0] > 0) {
                    units[unit][0] += units[unit][1] * this.skillPowers[this.skillId][this.skillLevels[this.activeMember][this.skillId] - 1] / 10;
                    if (units[unit][0] > units[unit][1]) {
                        units[unit][0] = units[unit][1];
                    }
                }
            }

            units[this.activeMember][2] -= this.skillCosts[this.skillId][this.skillLevels[this.activeMember][this.skillId] - 1];
        default:
        }
    }

    /**
     * Draws arrow sprites with the TOP|HCENTER anchor (17). Cases 1 and 3 go through
     * GraphicsHelper.drawRegionFrame with modes 2 and 4, while cases 0 and 2 draw the image
     * directly. graphicsHelper is fetched once, on first use.
     */
    private void drawIcon(int index, int x, int y) {
        if (this.graphicsHelper == null) {
            this.graphicsHelper = GraphicsUtil.getHelper(this.graphics);
        }

        switch (index) {
        case 0:
            this.graphics.drawImage(this.arrowImages[this.upArrowFrame], x, y, 17);
            break;
        case 1:
            GraphicsHelper.drawRegionFrame(this.arrowImages[this.downArrowFrame], x, y, 17, 2);
            break;
        case 2:
            this.graphics.drawImage(this.arrowImages[2], x, y, 17);
            break;
        case 3:
            GraphicsHelper.drawRegionFrame(this.arrowImages[2], x, y, 17, 4);
        }

    }

    /**
     * Rolls once for each of count enemies, starting at enemyOffset in enemyFormation. It counts
     * the passing rolls first so drops can be sized exactly, then fills it in a second pass with
     * the same rolls. drops stays null when nothing drops.
     */
    private void rollDrops(int count) {
        this.drops = (byte[][]) null;
        this.dropCount = 0;
        short[][] rolls = new short[count][2];

        for (int n = 0; n < rolls.length; ++n) {
            // The value from toIndex(100) is cast to byte before it is stored, so only its low 8
            // bits are kept.
            rolls[n][1] = (short) (byte) toIndex(100);
            rolls[n][0] = this.enemyFormation[n + this.enemyOffset][0];
        }

        // A roll passes when it is at or below the enemy type's threshold; with threshold 30, a
        // roll of 25 drops and a roll of 31 does not.
        for (int n = 0; n < rolls.length; ++n) {
            if (rolls[n][1] <= this.dropTable[rolls[n][0]][0]) {
                ++this.dropCount;
            }
        }

        if (this.dropCount > 0) {
            this.drops = new byte[this.dropCount][2];
        }

        // The second pass reuses the stored rolls, so it picks exactly the rows counted above and
        // slot never passes dropCount.
        if (this.drops != null) {
            int slot = 0;

            for (int n = 0; n < rolls.length; ++n) {
                if (rolls[n][1] <= this.dropTable[rolls[n][0]][0]) {
                    this.drops[slot][0] = this.dropTable[rolls[n][0]][1];
                    this.drops[slot][1] = this.dropTable[rolls[n][0]][2];
                    ++slot;
                }
            }
        }

    }

    /**
     * Returns 2 if (i, j) matches one of specialTiles rows 0 to 4, 1 if it matches one of rows 5
     * to 9, and 0 otherwise.
     */
    private byte tileType(int i, int j) {
        for (int n = 0; n < 5; ++n) {
            if (i == this.specialTiles[n][0] && j == this.specialTiles[n][1]) {
                return 2;
            }

            // Rows are checked in the pairs (n, n + 5), so a point in both row 1 and row 5 returns
            // 1: row 5 is tested during n = 0, before row 1 is reached.
            if (i == this.specialTiles[n + 5][0] && j == this.specialTiles[n + 5][1]) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Stores the result in unitData[i][7] and also returns it.
     */
    private byte assignType(int i) {
        byte roll;
        // A roll inside 20–25, 40–45, 60–65 or 80–85 gives 13 and any other value gives 10; for
        // example, 42 gives 13 and 30 gives 10.
        if ((((roll = (byte) toIndex(100)) < 20 || roll > 25) && (roll < 40 || roll > 45) && (roll < 60 || roll > 65) && (roll < 80 || roll > 85))) {
            this.unitData[i][7] = 10;
            return 10;
        } else {
            this.unitData[i][7] = 13;
            return 13;
        }
    }
}
