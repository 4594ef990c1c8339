/*
 * Keeps a turn-based battle's state in parallel per-unit arrays, steps that battle one unit at a
 * time, levels units up, draws numbers from image strips, and saves and loads tables in an RMS
 * record store. updateWave walks actionOrder from the position after turnIndex. It hands the
 * next living unit to pickAction and branches on that unit's action record. When no unit is left,
 * it counts down per-unit timers and removes expired bonuses from unitStats. Every save method
 * writes the same text format: each value followed by '#', each row followed by '@', stored as one
 * writeUTF string at a fixed record index. openStorage must run first so that those indices exist.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameEngine extends ImageTools {
    public byte mode = 0;
    public byte[] cursorPath = {0, 6, 1};
    public byte category = 0;
    public byte[] bytesTable;
    public int quantity = 1;
    public byte mode2 = 0;
    public GameScreen canvas;
    public byte screenState = 1;
    public byte phase;
    public byte scrollOffset;
    public short timer;
    public short[][] unitTable;
    private RecordStore recordStore;
    public Image backgroundImage;
    public Image[] bulletImages;
    public byte done = 0;
    /**
     * Pairs in which [0] == 1 marks a pending entry whose [1] value updateWave passes to
     * addToEntry before clearing the pair.
     */
    public byte[][] cellStates = {{0, 0}, {0, 0}, {0, 0}};
    public byte moveState = 0;
    public short[] hiScores;
    public byte roomNumber;
    public byte hintTimer;
    public int[][] statTable;
    public int[][] unitStats;
    public byte turnIndex;
    public byte commandUnit;
    public byte[] actionOrder;
    public byte[][] actionRecords;
    public byte[] statusFlags;
    /**
     * The arrays from here to unitFrames are indexed by unit slot in step with unitTable and unitStats.
     */
    public int[] damage;
    public byte[] attacked;
    /**
     * The amount that is subtracted back out of unitStats[s][5] when defenceTimer[s] has run down
     * or the battle ends; attackBonus does the same for unitStats[s][4] with attackTimer.
     */
    public int[] defenceBonus;
    public int[] attackBonus;
    public byte[] defenceTimer;
    public byte[] attackTimer;
    public byte[] unitFrames;
    public byte[] spellElements;
    public byte bonusCount;
    /**
     * updateWave steps units only while this is true. It is set when a sweep passes the end of
     * actionOrder and cleared when isBattleOver() reports true.
     */
    public boolean battleOver;
    public boolean flashing;
    public int[][] comboTable;
    public byte maxLevel;
    public int[] expTable;
    public byte spawnCount;
    public byte expBoost;
    public byte accessoryIndex;
    public byte animPhase;
    public byte lastAction;

    /**
     * Advances the battle by at most one unit per call. turnIndex is an index into actionOrder,
     * and actionOrder[turnIndex] is the unit slot.
     */
    private void updateWave() {
        flashing = false;
        updateTurnOrder();

        // Clearing battleOver here skips the unit sweep below on the same call. Every temporary
        // modifier is then undone and all per-unit counters are zeroed.
        if (isBattleOver()) {
            battleOver = false;
            screenState = 51;
            phase = 0;
            for (int s = 0; s < unitTable.length; s++) {
                // Units whose unitTable column 3 equals 4 keep their unitFrames entry.
                if (unitTable[s][3] != 4) {
                    unitFrames[s] = 0;
                }
            }
            for(int s=0;s<unitTable.length;s++){
                // Bonuses are subtracted before they are zeroed so that unitStats returns to its
                // base values. Zeroing first would leave the bonus in place for good.
                unitStats[s][5]-=defenceBonus[s];
                unitStats[s][4]-=attackBonus[s];
                defenceBonus[s]=0;
                defenceTimer[s]=0;
                attackBonus[s]=0;
                attackTimer[s]=0;
                statusFlags[s]=0;
                attacked[s]=0;
            }
        }

        if (battleOver) {
            // The scan starts just after the current position. A turnIndex of -1, set when a
            // sweep ends, makes the next sweep start at index 0.
            byte a = (byte) (turnIndex + 1);
            while (a < actionRecords.length) {
                // Skips units whose unitStats value 0 is zero or below and units whose status flag
                // is 3.
                if (unitStats[actionOrder[a]][0] > 0 && statusFlags[actionOrder[a]] != 3) {
                    turnIndex = a;
                    pickAction();
                    // The record is read after pickAction() runs, so it reflects that call's
                    // choice. Type 3 waits in phase 2 with screenState at -22. Type 2 resolves at once.
                    // Any other type copies the record's entry 3 into unitTable column 3.
                    if (actionRecords[actionOrder[a]][0] == 3) {
                        screenState = -22;
                        phase = 2;
                        timer = 0;
                    } else if (actionRecords[actionOrder[a]][0] == 2) {
                        screenState = -76;
                        resolveAction();
                        timer = 0;
                        resetSlots();
                    } else {
                        resetState();
                        resetSlots();
                        unitTable[actionOrder[turnIndex]][3] = (short) actionRecords[actionOrder[turnIndex]][3];
                    }
                    // Stops after one acting unit, so each call advances the sweep by a single
                    // unit.
                    break;
                } else {
                    a++;
                }
            }
            // The sweep has passed the last unit, which ends the round.
            if (a >= actionRecords.length) {
                battleOver = true;
                turnIndex = -1;
                commandUnit = 0;
                // Points commandUnit at the first unit whose value 0 is still positive.
                while (unitStats[commandUnit][0] <= 0) {
                    commandUnit++;
                }
                timer = 0;
                for (int a2 = 0; a2 < unitTable.length; a2++) {
                    // Units at zero or below lose status 1 along with its counter and damage.
                    if (unitStats[a2][0] <= 0 && statusFlags[a2] == 1) {
                        statusFlags[a2] = 0;
                        attacked[a2] = 0;
                        damage[a2] = 0;
                    }
                }
                for (int s = 0; s < statusFlags.length; s++) {
                    // The first unit still holding status 1 while lastAction is 0 ends the call
                    // with screenState at -51. Units earlier in the loop have already ticked their
                    // timers, but this unit and those after it have not.
                    if (statusFlags[s] == 1 && lastAction == 0) {
                        screenState = -51;
                        timer = 0;
                        for (int b = 0; b < unitTable.length; b++) {
                            if (unitTable[b][3] != 4) {
                                unitFrames[b] = 0;
                            }
                        }
                        return;
                    } else {
                        // Pending cellStates entries are flushed and cleared. Clearing them means
                        // the later iterations of the outer loop do not add them a second time.
                        for (int s2 = 0; s2 < cellStates.length; s2++) {
                            if (cellStates[s2][0] == 1) {
                                addToEntry(0, cellStates[s2][1], 1);
                                cellStates[s2][0] = 0;
                            }
                        }
                        // attacked counts the rounds left. A value of 2 ticks to 1 and then 0, and
                        // the status and damage clear on the third round end.
                        if (attacked[s] != 0) {
                            attacked[s]--;
                        } else {
                            statusFlags[s] = 0;
                            attacked[s] = 0;
                            damage[s] = 0;
                        }
                        // For example, a bonus of 10 with timer 1 drops the timer to 0 this round,
                        // and the 10 is taken off unitStats[s][5] next round.
                        if (defenceTimer[s] != 0) {
                            defenceTimer[s]--;
                        } else {
                            unitStats[s][5] -= defenceBonus[s];
                            defenceBonus[s] = 0;
                            defenceTimer[s] = 0;
                        }
                        if (attackTimer[s] != 0) {
                            attackTimer[s]--;
                        } else {
                            unitStats[s][4] -= attackBonus[s];
                            attackBonus[s] = 0;
                            attackTimer[s] = 0;
                        }
                    }
                    // resetTurn runs once for each unit index inside this loop, not once per
                    // round.
                    resetTurn();
                }
            }
        }
    }

    // Levels up unit a, keeping the previous stats and carrying over leftover experience
    private void upgrade(int a) {
        // reduct becomes the new value in column 10: the old value minus the threshold
        // expTable[level - 1]. For example, at level 1 with 150 stored and a threshold of 100,
        // reduct is 50 and the unit reaches level 2. Only rows 0 to 3 level up; the default case
        // changes nothing.
        int reduct = 0;
        switch (a) {
            case 0:
                // For unit 0 the previous values are copied into comboTable only when a level is
                // actually gained. Cases 1 to 3 copy them before the maxLevel check.
                if (statTable[a][8] < maxLevel) {
                    reduct = statTable[a][10] - expTable[statTable[a][8] - 1];
                // comboTable keeps the pre-level values of columns 1, 3, 4, 5 and 12, in that
                // order.
                comboTable[a][0] = statTable[a][1];
                comboTable[a][1] = statTable[a][3];
                comboTable[a][2] = statTable[a][4];
                comboTable[a][3] = statTable[a][5];
                comboTable[a][4] = statTable[a][12];
                statTable[a][8]++;
                // Integer division applies at each step. At level 2: 4*5/10 = 2, times 6 is 12,
                // divided by 10 is 1, so the value is 110 + 1 - 30 = 81. Column 0 is then refilled
                // to this new maximum.
                statTable[a][1] = (short) (55 * statTable[a][8] + statTable[a][8] * statTable[a][8] * 5 / 10 * 6 / 10 - 30);
                statTable[a][0] = statTable[a][1];
                // At level 2: (40 + 2) * 3 = 126, and column 2 is refilled to match.
                statTable[a][3] = (short) ((20 * statTable[a][8] + 2) * 3);
                statTable[a][2] = statTable[a][3];
                // At level 2: (200 + 4) / 5 = 40, times 8 is 320, divided by 10 is 32, divided by
                // 2 is 16.
                statTable[a][4] = (short) ((100 * statTable[a][8] + statTable[a][8] * statTable[a][8]) / 5 * 8 / 10 / 2);
                statTable[a][5] = (short) (statTable[1][4] / 2 * 1) + 5;
                statTable[a][12] += 4;
                statTable[a][10] = reduct;
                // Recurses while the leftover still reaches the next threshold, and each call uses
                // up one threshold. Once maxLevel is reached, the recursive call changes nothing
                // and the leftover stays stored.
                if (statTable[a][10] >= expTable[statTable[a][8] - 1]) {
                    upgrade(a);
                }
                // A negative leftover means the stored value was below the threshold, so it is
                // clamped to 0.
                if (statTable[a][10] < 0) {
                    statTable[a][10] = 0;
                    return;
                }
                }
                break;
            case 1:
                comboTable[a][0] = statTable[a][1];
                comboTable[a][1] = statTable[a][3];
                comboTable[a][2] = statTable[a][4];
                comboTable[a][3] = statTable[a][5];
                comboTable[a][4] = statTable[a][12];
                if (statTable[a][8] < maxLevel) {
                    reduct = statTable[a][10] - expTable[statTable[a][8] - 1];
                statTable[a][8]++;
                // At level 2: 4*5/10*1 = 2, so 110 + 2 - 30 = 82. Column 3 becomes 42*2 = 84, and
                // column 4 becomes 204/5 = 40, then 40/2 = 20.
                statTable[a][1] = (short) (55 * statTable[a][8] + statTable[a][8] * statTable[a][8] * 5 / 10 * 1 - 30);
                statTable[a][0] = statTable[a][1];
                statTable[a][3] = (short) ((20 * statTable[a][8] + 2) * 2);
                statTable[a][2] = statTable[a][3];
                statTable[a][4] = (short) ((100 * statTable[a][8] + statTable[a][8] * statTable[a][8]) / 5 * 1 / 2);
                statTable[a][5] = (short) (statTable[1][4] / 2 * 8 / 10);
                statTable[a][12] += 3;
                statTable[a][10] = reduct;
                if (statTable[a][10] >= expTable[statTable[a][8] - 1]) {
                    upgrade(a);
                }
                if (statTable[a][10] < 0) {
                    statTable[a][10] = 0;
                    return;
                }
                }
                break;
            case 2:
                comboTable[a][0] = statTable[a][1];
                comboTable[a][1] = statTable[a][3];
                comboTable[a][2] = statTable[a][4];
                comboTable[a][3] = statTable[a][5];
                comboTable[a][4] = statTable[a][12];
                if (statTable[a][8] < maxLevel) {
                    reduct = statTable[a][10] - expTable[statTable[a][8] - 1];
                statTable[a][8]++;
                // At level 2: 2*65/100 = 1, so 81. Column 3 becomes 42*4 = 168, and column 4
                // becomes 40*6/10/2 = 12.
                statTable[a][1] = (short) (55 * statTable[a][8] + statTable[a][8] * statTable[a][8] * 5 / 10 * 65 / 100 - 30);
                statTable[a][0] = statTable[a][1];
                statTable[a][3] = (short) ((20 * statTable[a][8] + 2) * 4);
                statTable[a][2] = statTable[a][3];
                statTable[a][4] = (short) ((100 * statTable[a][8] + statTable[a][8] * statTable[a][8]) / 5 * 6 / 10 / 2);
                statTable[a][5] = (short) (statTable[1][4] / 2 * 7 / 10);
                statTable[a][12] += 4;
                statTable[a][10] = reduct;
                if (statTable[a][10] >= expTable[statTable[a][8] - 1]) {
                    upgrade(a);
                }
                if (statTable[a][10] < 0) {
                    statTable[a][10] = 0;
                    return;
                }
                }
                break;
            case 3:
                comboTable[a][0] = statTable[a][1];
                comboTable[a][1] = statTable[a][3];
                comboTable[a][2] = statTable[a][4];
                comboTable[a][3] = statTable[a][5];
                comboTable[a][4] = statTable[a][12];
                if (statTable[a][8] < maxLevel) {
                    reduct = statTable[a][10] - expTable[statTable[a][8] - 1];
                statTable[a][8]++;
                // At level 2: 2*8/10 = 1, so 81. Column 3 becomes 126, and column 4 becomes
                // 40*7/10/2 = 14.
                statTable[a][1] = (short) (55 * statTable[a][8] + statTable[a][8] * statTable[a][8] * 5 / 10 * 8 / 10 - 30);
                statTable[a][0] = statTable[a][1];
                statTable[a][3] = (short) ((20 * statTable[a][8] + 2) * 3);
                statTable[a][2] = statTable[a][3];
                statTable[a][4] = (short) ((100 * statTable[a][8] + statTable[a][8] * statTable[a][8]) / 5 * 7 / 10 / 2);
                statTable[a][5] = (short) (statTable[1][4] / 2 * 8 / 10);
                statTable[a][12] += 5;
                statTable[a][10] = reduct;
                if (statTable[a][10] >= expTable[statTable[a][8] - 1]) {
                    upgrade(a);
                }
                // This case has no return, but the break that follows has the same effect.
                if (statTable[a][10] < 0) {
                    statTable[a][10] = 0;
                }
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Draws "value/max" text for unit a at (b, c). q 0 draws the column 0/1 pair and, 13 px lower,
     * the column 2/3 pair. q 1 draws only the first pair, 2 px further left. Other values of q
     * draw nothing.
     */
    private void drawStats(int a, int b, int c, int q) {
        switch (q) {
            case 0:
                drawDigits(graphics, b - 2, c, new StringBuffer().append(String.valueOf(unitStats[a][0])).append("/").append(String.valueOf(unitStats[a][1])).toString());
                drawDigits(graphics, b - 2, c + 13, new StringBuffer().append(String.valueOf(unitStats[a][2])).append("/").append(String.valueOf(unitStats[a][3])).toString());
                return;
            case 1:
                drawDigits(graphics, b - 4, c, new StringBuffer().append(String.valueOf(unitStats[a][0])).append("/").append(String.valueOf(unitStats[a][1])).toString());
                break;
            default:
                break;
        }
    }

    /**
     * a picks the first operand for pairType. With a = 0 it is unit h1's column 9 and b is
     * ignored; with a = 1 it is spellElements[b]. The result goes to bonusCount. timer resets even
     * when a matches neither case.
     */
    private void computeResult(int a, int b, int h1, int h2) {
        switch (a) {
            case 0:
                bonusCount = pairType(unitStats[h1][9], unitStats[h2][9]);
                break;
            case 1:
                bonusCount = pairType(spellElements[b], unitStats[h2][9]);
                break;
            default:
                break;
        }
        timer = 0;
    }

    private void drawDigits(Graphics g, int x, int y, String string) {
        // x position and width of each digit in backgroundImage
        final int[] offsets = {0, 5, 5, 3, 8, 5, 13, 5, 18, 6, 24, 5, 29, 5, 34, 5, 39, 5, 44, 5};
        // The advance is 5 px for every character, even unrecognised ones, which leave a blank
        // gap. For example, "12/30" spans 25 px. With the TOP | RIGHT anchor, each glyph's right
        // edge sits at the pen position.
        int yOffset = 0;
        for (int i = 0; i < string.length(); i++) {
            char currentChar;
            if (((currentChar = string.charAt(i)) >= '0') && (currentChar <= '9')) {
                // A single character parses to 0-9, which selects the pair offsets[2d], offsets[2d
                // + 1]. For example, '3' takes a region 5 px wide starting at x 13.
                int currentDigit = Integer.parseInt(string.substring(i, i + 1));
                g.drawRegion(backgroundImage, offsets[currentDigit * 2], 0, offsets[currentDigit * 2 + 1], 7, 0, x + yOffset, y, Graphics.TOP | Graphics.RIGHT);
            } else if (currentChar == '/') {
                // The slash glyph follows the ten digits in the strip, at x 49.
                g.drawRegion(backgroundImage, 49, 0, 5, 7, 0, x + yOffset, y, Graphics.TOP | Graphics.RIGHT);
            }
            yOffset += 5;
        }
    }

    /**
     * type selects the strip in bulletImages. Type 3 uses 10x11 digit cells and every other type
     * uses 7x9 cells. The pen still advances 7 px for every type.
     */
    private void drawNumber(Graphics g, int x, int y, String string, int type) {
        int yOffset = 0;
        for (int i = 0; i < string.length(); i++) {
            char currentChar;
            if (((currentChar = string.charAt(i)) >= '0') && (currentChar <= '9')) {
                int currentDigit = Integer.parseInt(string.substring(i, i + 1));
                if (type == 3) {
                    // For example, digit 5 is taken from x 50 in the type 3 strip, or from x 35 in
                    // the others.
                    g.drawRegion(bulletImages[type], currentDigit * 10, 0, 10, 11, 0, x + yOffset, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawRegion(bulletImages[type], currentDigit * 7, 0, 7, 9, 0, x + yOffset, y, Graphics.TOP | Graphics.LEFT);
                }
            } else if (currentChar == '-') {
                // The minus glyph sits after the ten 7 px digits, at x 70, and is always 7x9.
                g.drawRegion(bulletImages[type], 70, 0, 7, 9, 0, x + yOffset, y, Graphics.TOP | Graphics.LEFT);
            }
            yOffset += 7;
        }
    }

    /**
     * setRecord can only overwrite IDs that already exist. On first run this creates 23 one-byte
     * placeholder records, IDs 1 to 23, so that every save index has a target. Record 2 is then
     * filled with canvas.saveData. Failures are printed and swallowed.
     */
    public final void openStorage() {
        try {
            recordStore = RecordStore.openRecordStore("kaka", true);
            if (recordStore.getNumRecords() < 1) {
                for (byte i = 0; i < 23; i++) {
                    recordStore.addRecord(new byte[]{1}, 0, 1);
                }
                saveByteArray(canvas.saveData, 2);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Records are stored as text: each value ends with '#', each row with '@'
    private void saveVector(Vector saveData, int index) {
        // Each element must be an int[], and all of its values are written. loadVector reads back
        // only the first two values of each row.
        try {
            StringBuffer dataBuffer = new StringBuffer("");
            for (byte v = 0; v < saveData.size(); v++) {
                int[] l = (int[]) saveData.elementAt(v);
                for (byte i = 0; i < l.length; i++) {
                    dataBuffer.append(new StringBuffer().append(l[i]).append("#").toString());
                }
                dataBuffer.append("@");
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // writeUTF throws once the encoded text exceeds 65535 bytes. The catch then leaves the
            // stored record unchanged.
            dos.writeUTF(dataBuffer.toString());
            byte[] data = bos.toByteArray();
            recordStore = RecordStore.openRecordStore("kaka", true);
            recordStore.setRecord(index, data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final Vector loadVector(int index) {
        Vector out = new Vector();
        try {
            recordStore = RecordStore.openRecordStore("kaka", true);
            byte[] data = recordStore.getRecord(index);
            recordStore.closeRecordStore();
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            String ref = dis.readUTF();
            for (int v = 0; v < ref.length();) {
                // A row runs to the next '@', and v then skips past that '@'.
                String now = ref.substring(v, ref.indexOf('@', v));
                int[] l = new int[2];
                int x = 0;
                for (byte i = 0; i < l.length; i++) {
                    String now2 = now.substring(x, now.indexOf('#', x));
                    l[i] = Integer.parseInt(now2);
                    x += now2.length() + 1;
                }
                out.addElement(l);
                v += now.length() + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Same text format as saveVector, with every column of every row written.
     */
    private void saveShortTable(short[][] table, int index) {
        try {
            StringBuffer dataBuffer = new StringBuffer("");
            for (byte v = 0; v < table.length; v++) {
                for (byte i = 0; i < table[v].length; i++) {
                    dataBuffer.append(new StringBuffer().append(table[v][i]).append("#").toString());
                }
                dataBuffer.append("@");
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeUTF(dataBuffer.toString());
            byte[] data = bos.toByteArray();
            recordStore = RecordStore.openRecordStore("kaka", true);
            recordStore.setRecord(index, data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveIntTable(int[][] table, int index) {
        try {
            StringBuffer dataBuffer = new StringBuffer("");
            for (byte r = 0; r < table.length; r++) {
                for (byte c = 0; c < table[r].length; c++) {
                    dataBuffer.append(new StringBuffer().append(table[r][c]).append("#").toString());
                }
                dataBuffer.append("@");
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeUTF(dataBuffer.toString());
            byte[] data = bos.toByteArray();
            recordStore = RecordStore.openRecordStore("kaka", true);
            recordStore.setRecord(index, data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the caller's array in place. Its shape decides how many rows and columns are parsed,
     * so the record must hold at least that many. Values that do not fit in a short are truncated
     * by shortValue().
     */
    private void loadShortTable(short[][] out, int index) {
        try {
            recordStore = RecordStore.openRecordStore("kaka", true);
            byte[] data = recordStore.getRecord(index);
            recordStore.closeRecordStore();
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            String ref = dis.readUTF();
            int n = 0;
            for (byte r = 0; r < out.length; r++) {
                String now = ref.substring(n, ref.indexOf('@', n));
                int x = 0;
                for (byte c = 0; c < out[r].length; c++) {
                    String now2 = now.substring(x, now.indexOf('#', x));
                    out[r][c] = Integer.valueOf(now2).shortValue();
                    x += now2.length() + 1;
                }
                n += now.length() + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as loadShortTable but keeps full int values. On failure, any cells parsed so far remain
     * overwritten.
     */
    private void loadIntTable(int[][] out, int index) {
        try {
            recordStore = RecordStore.openRecordStore("kaka", true);
            byte[] data = recordStore.getRecord(index);
            recordStore.closeRecordStore();
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            String ref = dis.readUTF();
            int n = 0;
            for (byte r = 0; r < out.length; r++) {
                String now = ref.substring(n, ref.indexOf('@', n));
                int x = 0;
                for (byte c = 0; c < out[r].length; c++) {
                    String now2 = now.substring(x, now.indexOf('#', x));
                    out[r][c] = Integer.valueOf(now2).intValue();
                    x += now2.length() + 1;
                }
                n += now.length() + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a flat list of '#'-terminated values with no '@' row marks. The store is closed before
     * parsing, so a parse error does not leave it open. byteValue() truncates, so "200" would load
     * as -56.
     */
    public final void loadByteArray(byte[] out, int index) {
        try {
            recordStore = RecordStore.openRecordStore("kaka", true);
            byte[] data = recordStore.getRecord(index);
            recordStore.closeRecordStore();
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            String ref = dis.readUTF();
            int v = 0;
            for (byte i = 0; i < out.length; i++) {
                String now = ref.substring(v, ref.indexOf('#', v));
                out[i] = Integer.valueOf(now).byteValue();
                v += now.length() + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bytes are written as signed decimal text, so a value such as -56 round-trips through
     * loadByteArray unchanged.
     */
    private void saveByteArray(byte[] s, int index) {
        try {
            StringBuffer dataBuffer = new StringBuffer("");
            for (byte i = 0; i < s.length; i++) {
                dataBuffer.append(new StringBuffer().append(s[i]).append("#").toString());
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeUTF(dataBuffer.toString());
            byte[] data = bos.toByteArray();
            recordStore = RecordStore.openRecordStore("kaka", true);
            recordStore.setRecord(index, data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
