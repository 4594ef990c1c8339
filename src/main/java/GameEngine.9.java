/*
 * Runs the battle set-up and wrap-up and several menu and minigame screens, and draws the panels
 * they show. enterStage picks a screen from activeTab and sets the state code screenState. initBattle
 * builds the battle from party entries in codeTable and from opponents that are rolled or passed
 * in, copying each character's statTable row into a per-slot unitStats row. collectAlive and
 * startBattle later copy results back into statTable and find units that advance. buildTargetLists
 * handles class steps. unitTable[slot][0] maps a battle slot to the character id that statTable,
 * equipSlots and classIndex are indexed by.
 */
import javax.microedition.lcdui.Image;

public final class GameEngine extends ImageTools {
    public byte mode = 0;
    public String[][] itemNames;
    public byte[] itemBytes;
    /**
     * One row per character id and one entry per equipment slot; -1 marks an empty slot, and any
     * other value indexes itemNames[2] and equipStats.
     */
    public short[][] equipSlots = {new short[]{-1, -1, -1, -1}, new short[]{-1, -1, -1, -1}, new short[]{-1, -1, -1, -1}, new short[]{-1, -1, -1, -1}};
    public byte[][][] stageData;
    public byte menuState = 0;
    public GameScreen canvas;
    public GameResources canvasView;
    /**
     * State code chosen by enterStage, buildTargetLists, startBattle and resetState; each path
     * writes a different value, and nothing here reads it back.
     */
    public byte screenState = 1;
    public byte subState = 0;
    public byte cursor;
    public byte phase;
    public byte count;
    public byte selectFlag;
    public short timer;
    public byte hoverIndex = -1;
    public int gold = 0;
    public int income = 0;
    /**
     * Battle slots: party slots 0..unitCount-1 come first, then opponents. Column 0 is a character
     * id, columns 1 and 2 come from a battlePositions row, and column 3 starts at 0.
     */
    public short[][] unitTable;
    public String[] menuItems;
    public Image[] backgroundImages;
    public Image[] enemyImages;
    public Image background = null;
    public byte animPhase2 = 0;
    public int chosenSpell = 0;
    public byte confirmFlag2 = 0;
    public byte pageIndex = 0;
    public byte[] ranks;
    public Image buttonSheet;
    public int[][] damageTable;
    public short[] hiScores;
    public byte maxVisibleRows = 8;
    public byte stepIndex;
    public byte hintTimer;
    public byte activeTab;
    public String[] labels;
    public short[][] equipIconIds;
    public byte comboCount;
    /**
     * Persistent stat rows indexed by character id. Column 0 is shown as a share of column 1 and
     * column 2 as a share of column 3; column 8 is kept below maxLevel.
     */
    public int[][] statTable;
    public short[] classIds2;
    public byte[][] encounterTable;
    /**
     * Per-battle copy of statTable rows, indexed by battle slot rather than character id, so every
     * lookup goes through unitTable[slot][0].
     */
    public int[][] unitStats;
    /**
     * Row 0 holds a flag per entry and row 1 the character id. Flag 0 entries join the battle
     * party, and flag 1 entries feed reserveIds and learnerIds in startBattle.
     */
    public byte[][] codeTable;
    public byte[][] battlePositions;
    public byte unitCount;
    public byte[] learnerIds;
    public byte[] attackers;
    public byte flagW;
    public byte commandUnit;
    public byte activeSlot;
    public byte[] actionOrder;
    public byte[] reserveIds;
    public byte[][] actionRecords;
    public byte[] statusFlags;
    public int[] damage;
    public byte[] attacked;
    public int[] defenceBonus;
    public int[] attackBonus;
    public byte[] defenceTimer;
    public byte[] attackTimer;
    public byte[][][] animations;
    public byte[] unitFrames;
    public byte[][][] frameSelectors;
    public byte confirmFlag;
    public short bonus;
    public byte turnFlag;
    public int elapsed;
    public byte frameIndex;
    public Image[] effectImages;
    public byte[] classIndex;
    public short[][] spellLevels;
    public int expGained;
    public byte battleFlag;
    public int unitTotal;
    public byte maxLevel;
    public int[] expTable;
    public byte resultFlag;
    public short[][] equipStats;
    public byte flagAi;
    public byte expBoost;

    /**
     * Lists the unit's four equipment slots 20 pixels apart from y=92. Each row always draws an
     * enemyImages icon chosen by equipIconIds, and draws a name only for slots that are not -1.
     * Anchor 17 is the MIDP HCENTER|TOP combination.
     */
    private void drawEquipment(int unitIndex) {
        graphics.setColor(3284998);
        for (int i = 0; i < equipSlots[unitIndex].length; i++) {
            graphics.drawImage(enemyImages[equipIconIds[unitIndex][i]], 76, 92 + (i * 20), 17);
            if (equipSlots[unitIndex][i] != -1) {
                graphics.drawString(itemNames[2][equipSlots[unitIndex][i]], 130, 93 + (i * 20), 17);
            }
        }
    }

    /**
     * Draws five labels 16 pixels apart, then two bars and "current/max" text for columns 0/1 and
     * 2/3. It finishes with plain numbers for columns 4, 5 and 12 of statTable.
     */
    private void drawStats(int unitIndex) {
        graphics.setColor(3284998);
        for (int i = 0; i < 5; i++) {
            graphics.drawString(labels[i], 94, 6 + (i * 16), 20);
        }
        drawBar2(112, 17, statTable[unitIndex][0], statTable[unitIndex][1], 0, 46);
        drawBar2(112, 33, statTable[unitIndex][2], statTable[unitIndex][3], 1, 46);
        drawDigits(graphics, 116, 10, new StringBuffer().append(String.valueOf(statTable[unitIndex][0])).append("/").append(String.valueOf(statTable[unitIndex][1])).toString());
        drawDigits(graphics, 116, 26, new StringBuffer().append(String.valueOf(statTable[unitIndex][2])).append("/").append(String.valueOf(statTable[unitIndex][3])).toString());
        drawDigits(graphics, 120, 44, String.valueOf(statTable[unitIndex][4]));
        drawDigits(graphics, 120, 60, String.valueOf(statTable[unitIndex][5]));
        drawDigits(graphics, 120, 76, String.valueOf(statTable[unitIndex][12]));
    }

    /**
     * Fills the box, then draws three nested outlines: the outer and inner one in black and the
     * middle one in a second colour. It places buttonSheet pieces on all four corners. Bottom
     * corners sit at y+height-7 and right ones at x+width-8, so drawFrame(10, 20, 100, 50) puts
     * them at y=63 and x=102.
     */
    public final void drawFrame(int x, int y, int width, int height) {
        graphics.setColor(9939349);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
        graphics.setColor(15061415);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        graphics.drawImage(buttonSheet, x, y + 15 + height + -22, 20);
        FrameSet.drawImage(buttonSheet, (x + width) - 8, y + 15 + height + -22, 20, 8192);
        FrameSet.drawImage(buttonSheet, x, y, 20, 16384);
        FrameSet.drawImage(buttonSheet, (x + width) - 8, y, 20, 180);
    }

    /**
     * Draws the same pixels as drawFrame(x, y, 72, 22) with the sizes worked out ahead of time:
     * bottom corners at y+15 and right corners at x+64.
     */
    private void drawSmallFrame(int x, int y) {
        graphics.setColor(9939349);
        graphics.fillRect(x, y, 72, 22);
        graphics.setColor(0);
        graphics.drawRect(x, y, 71, 21);
        graphics.drawRect(x + 2, y + 2, 67, 17);
        graphics.setColor(15061415);
        graphics.drawRect(x + 1, y + 1, 69, 19);
        graphics.drawImage(buttonSheet, x, y + 15, 20);
        FrameSet.drawImage(buttonSheet, x + 56 + 8, y + 15, 20, 8192);
        FrameSet.drawImage(buttonSheet, x, y, 20, 16384);
        FrameSet.drawImage(buttonSheet, x + 56 + 8, y, 20, 180);
    }

    /**
     * Sets up the screen for activeTab. Tabs outside 0–10 change only hintTimer and animPhase2.
     */
    public final void enterStage() {
        String[] buttonNames = {"\u8d2d  \u4e70", "\u953b  \u9020", "\u7f1d  \u7eab", "\u51fa  \u552e", "\u79bb  \u5f00"};
        // Picks the first menu entry for tabs 0–5. Tabs 0–3 get entry 0, tab 4 gets entry 1 and
        // tab 5 gets entry 2, so activeTab 4 builds {buttonNames[1], buttonNames[3],
        // buttonNames[4]}.
        byte[] indexMap = {0, 0, 0, 0, 1, 2};
        // A hintTimer of -1 keeps the hint box from being drawn.
        hintTimer = -1;
        animPhase2 = activeTab;
        switch (activeTab) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                screenState = -19;
                menuItems = new String[]{buttonNames[indexMap[activeTab]], buttonNames[3], buttonNames[4]};
                maxVisibleRows = 4;
                break;
            case 6:
                canvasView.drawScreen(graphics);
                cursor = 0;
                screenState = 100;
                timer = 0;
                subState = 0;
                break;
            case 7:
                screenState = 23;
                canvas.backgroundImage = GameScreen.loadImage("/minigame/yuanbao.png");
                background = GameScreen.loadImage("/minigame/0.png");
                subState = 0;
                break;
            case 8:
                screenState = 21;
                frameIndex = 0;
                bonus = 0;
                elapsed = 0;
                timer = 0;
                // Entering this tab always takes 100 from gold.
                gold -= 100;
                background = GameScreen.loadImage("/minigame/1.png");
                canvas.backgroundImage = GameScreen.loadImage("/minigame/flash.png");
                effectImages = new Image[3];
                // Loads diaoyu_0.png to diaoyu_2.png into the three effect slots.
                for (int i = 0; i < effectImages.length; i++) {
                    effectImages[i] = GameScreen.loadImage(new StringBuffer().append("/minigame/diaoyu_").append(i).append(".png").toString());
                }
                subState = 0;
                break;
            case 9:
                screenState = 22;
                loadHelpTexts();
                confirmFlag = (byte) randomInt(2);
                count = 0;
                initLayout();
                subState = 0;
                comboCount = 0;
                break;
            case 10:
                screenState = 100;
                timer = 0;
                subState = 0;
                confirmFlag2 = 1;
                break;
        }
    }

    /**
     * Moves the target cursor back through opponent slots only, wrapping from the first opponent
     * slot to the last one. With unitCount 2 and five slots, slot 2 goes to 4. The result is
     * recomputed only when more than one opponent slot exists, because with one the target cannot
     * change.
     */
    private void selectPrevious() {
        activeSlot = (byte) (activeSlot - 1);
        if (activeSlot < unitCount) {
            activeSlot = (byte) (unitTable.length - 1);
        }
        if (unitTable.length - unitCount > 1) {
            computeResult(actionRecords[commandUnit][0], chosenSpell, commandUnit, activeSlot);
        }
    }

    /**
     * Moves the target cursor forward through opponent slots, wrapping from the last slot back to
     * unitCount; with five slots and unitCount 2, slot 4 goes to 2.
     */
    private void selectNext() {
        activeSlot = (byte) (activeSlot + 1);
        if (activeSlot > (byte) (unitTable.length - 1)) {
            activeSlot = unitCount;
        }
        if (unitTable.length - unitCount > 1) {
            computeResult(actionRecords[commandUnit][0], chosenSpell, commandUnit, activeSlot);
        }
    }

    private void resetState() {
        screenState = -91;
    }

    /**
     * Finds party slots whose column 0 is still above zero and gives each survivor below maxLevel
     * the pooled expGained in column 10.
     */
    private void collectAlive() {
        byte aliveCount = 0;
        for (int i = 0; i < unitCount; i++) {
            if (unitStats[i][0] > 0) {
                aliveCount = (byte) (aliveCount + 1);
            }
        }
        // Replaces the eight-column per-slot records made by initBattle with a one-column list of
        // surviving slot indices. Later readers of actionRecords[x][0] therefore get a slot
        // number.
        actionRecords = null;
        actionRecords = new byte[aliveCount][1];
        int idx = 0;
        for (int j = 0; j < unitCount; j++) {
            if (unitStats[j][0] > 0) {
                actionRecords[idx][0] = (byte) j;
                idx++;
            }
        }
        for (int j = 0; j < actionRecords.length; j++) {
            if (unitStats[actionRecords[j][0]][8] < maxLevel) {
                unitStats[actionRecords[j][0]][10] = unitStats[actionRecords[j][0]][10] + expGained;
            }
        }
    }

    /**
     * Finds characters whose column 8 is below 56 and equals five times their classIndex, so
     * classIndex 2 qualifies at exactly 10. In mode 0, groupA holds character ids and is checked
     * in the stats passed in. In mode 1, groupA holds battle slots that are mapped to ids through
     * unitTable. groupB is always checked in statTable.
     */
    private void buildTargetLists(int[][] stats, byte[] groupA, byte[] groupB, int mode) {
        learnerIds = null;
        attackers = null;
        byte count1 = 0;
        if (mode == 0) {
            for (int p = 0; p < groupA.length; p++) {
                // Counting first and filling second makes the array exactly as long as the number
                // of matches.
                if (stats[groupA[p]][8] < 56 && stats[groupA[p]][8] == classIndex[groupA[p]] * 5) {
                    count1 = (byte) (count1 + 1);
                }
            }
            learnerIds = new byte[count1];
            int q = 0;
            for (int r = 0; r < groupA.length; r++) {
                if (stats[groupA[r]][8] < 56 && stats[groupA[r]][8] == classIndex[groupA[r]] * 5) {
                    learnerIds[q] = groupA[r];
                    q++;
                }
            }
            flagW = 0;
        } else if (mode == 1) {
            for (int p = 0; p < groupA.length; p++) {
                if (stats[unitTable[groupA[p]][0]][8] < 56 && stats[unitTable[groupA[p]][0]][8] == classIndex[unitTable[groupA[p]][0]] * 5) {
                    count1 = (byte) (count1 + 1);
                }
            }
            learnerIds = new byte[count1];
            int q = 0;
            for (int r = 0; r < groupA.length; r++) {
                if (stats[unitTable[groupA[r]][0]][8] < 56 && stats[unitTable[groupA[r]][0]][8] == classIndex[unitTable[groupA[r]][0]] * 5) {
                    learnerIds[q] = (byte) unitTable[groupA[r]][0];
                    q++;
                }
            }
            flagW = 1;
        }
        byte count2 = 0;
        for (int p = 0; p < groupB.length; p++) {
            if (statTable[groupB[p]][8] < 56 && statTable[groupB[p]][8] == classIndex[groupB[p]] * 5) {
                count2 = (byte) (count2 + 1);
            }
        }
        attackers = new byte[count2];
        int q = 0;
        for (int r = 0; r < groupB.length; r++) {
            if (statTable[groupB[r]][8] < 56 && statTable[groupB[r]][8] == classIndex[groupB[r]] * 5) {
                attackers[q] = groupB[r];
                q++;
            }
        }
        // Applies every step to each groupB match: each spellUpgrades pair gives a spellLevels column
        // and the value to store there. classIndex is then raised, so the same threshold does not
        // match again. A match needs classIndex of at least 1 because the lookup uses classIndex -
        // 1.
        if (attackers != null) {
            for (int r = 0; r < attackers.length; r++) {
                for (int s = 0; s < spellUpgrades[attackers[r]][classIndex[attackers[r]] - 1].length; s++) {
                    spellLevels[attackers[r]][spellUpgrades[attackers[r]][classIndex[attackers[r]] - 1][s][0]] = (short) spellUpgrades[attackers[r]][classIndex[attackers[r]] - 1][s][1];
                }
                classIndex[attackers[r]] = (byte) (classIndex[attackers[r]] + 1);
            }
        }
        // From the groupA matches, only the first entry is stepped here, because cursor is
        // reset to 0. When there are no matches the menu is reset and reopened.
        if (learnerIds.length >= 1) {
            screenState = -23;
            timer = 0;
            cursor = 0;
            for (int s = 0; s < spellUpgrades[learnerIds[cursor]][classIndex[learnerIds[cursor]] - 1].length; s++) {
                spellLevels[learnerIds[cursor]][spellUpgrades[learnerIds[cursor]][classIndex[learnerIds[cursor]] - 1][s][0]] = (short) spellUpgrades[learnerIds[cursor]][classIndex[learnerIds[cursor]] - 1][s][1];
            }
            classIndex[learnerIds[cursor]] = (byte) (classIndex[learnerIds[cursor]] + 1);
            for (int s = 0; s < classIndex.length; s++) {
                System.out.println(new StringBuffer().append("sss   ").append(classIndex[s]).toString());
            }
            canvas.timer = 0;
            canvasView.drawScreen(graphics);
            return;
        }
        resetMenu();
        openSelectedMenu();
    }

    /**
     * Collects party slots below maxLevel whose column 10 has passed expTable at column 8 minus
     * one; a unit at 3 is compared with expTable[2]. It then writes battle results back to
     * statTable. Both branches below do the same restore steps, so any change to them must be made
     * twice.
     */
    private void startBattle() {
        actionOrder = null;
        reserveIds = null;
        byte count1 = 0;
        for (int i = 0; i < unitCount; i++) {
            if (unitStats[i][8] < maxLevel && unitStats[i][10] > expTable[unitStats[i][8] - 1]) {
                count1 = (byte) (count1 + 1);
            }
        }
        actionOrder = new byte[count1];
        int idx = 0;
        for (int j = 0; j < unitCount; j++) {
            if (unitStats[j][8] < maxLevel && unitStats[j][10] > expTable[unitStats[j][8] - 1]) {
                actionOrder[idx] = (byte) j;
                idx++;
            }
        }
        byte count2 = 0;
        // reserveIds and learnerIds get the same list: the character ids of every codeTable entry
        // flagged 1.
        for (int i = 0; i < codeTable[0].length; i++) {
            if (codeTable[0][i] == 1) {
                count2 = (byte) (count2 + 1);
            }
        }
        reserveIds = new byte[count2];
        int idx2 = 0;
        for (int i = 0; i < codeTable[0].length; i++) {
            if (codeTable[0][i] == 1) {
                reserveIds[idx2] = codeTable[1][i];
                idx2++;
            }
        }
        byte count3 = 0;
        for (int i = 0; i < codeTable[0].length; i++) {
            if (codeTable[0][i] == 1) {
                count3 = (byte) (count3 + 1);
            }
        }
        learnerIds = null;
        learnerIds = new byte[count3];
        int idx3 = 0;
        for (int j = 0; j < codeTable[0].length; j++) {
            if (codeTable[0][j] == 1) {
                learnerIds[idx3] = codeTable[1][j];
                idx3++;
            }
        }
        if (actionOrder.length >= 1) {
            screenState = 45;
            for (int i = 0; i < unitCount; i++) {
                // Defeated party slots return at 20% of columns 1 and 3 with integer division. A
                // column 1 of 250 gives 50, and 4 gives 0.
                if (unitStats[i][0] <= 0) {
                    unitStats[i][0] = (short) ((unitStats[i][1] * 20) / 100);
                    unitStats[i][2] = (short) ((unitStats[i][3] * 20) / 100);
                }
            }
            for (int i = 0; i < unitCount; i++) {
                // Copies the whole battle row back over the character's persistent row, so
                // anything changed during battle is kept.
                System.arraycopy(unitStats[i], 0, statTable[unitTable[i][0]], 0, unitStats[i].length);
            }
            // Removes equipment values from the copied-back row. Slot 0 subtracts equipStats
            // entry 0 from column 4, slots 1 and 2 subtract entry 1 from column 5, and slot 3
            // subtracts entries 2 and 3 from columns 1 and 3.
            for (int i = 0; i < unitCount; i++) {
                if (equipSlots[unitTable[i][0]][0] != -1) {
                    statTable[unitTable[i][0]][4] -= equipStats[equipSlots[unitTable[i][0]][0]][0];
                }
                if (equipSlots[unitTable[i][0]][1] != -1) {
                    statTable[unitTable[i][0]][5] -= equipStats[equipSlots[unitTable[i][0]][1]][1];
                }
                if (equipSlots[unitTable[i][0]][2] != -1) {
                    statTable[unitTable[i][0]][5] -= equipStats[equipSlots[unitTable[i][0]][2]][1];
                }
                if (equipSlots[unitTable[i][0]][3] != -1) {
                    statTable[unitTable[i][0]][1] -= equipStats[equipSlots[unitTable[i][0]][3]][2];
                    statTable[unitTable[i][0]][3] -= equipStats[equipSlots[unitTable[i][0]][3]][3];
                }
            }
            timer = 0;
            // timer is 0 here, so the first unit in actionOrder is the one upgraded.
            upgrade(unitTable[actionOrder[timer]][0]);
            phase = 0;
            // Clears unitFrames for every slot except those whose unitTable column 3 is 4.
            for (int i = 0; i < unitTable.length; i++) {
                if (unitTable[i][3] != 4) {
                    unitFrames[i] = 0;
                }
            }
            return;
        }
        for (int i = 0; i < unitCount; i++) {
            if (unitStats[i][0] <= 0) {
                unitStats[i][0] = (short) ((unitStats[i][1] * 20) / 100);
                unitStats[i][2] = (short) ((unitStats[i][3] * 20) / 100);
            }
        }
        for (int i = 0; i < unitCount; i++) {
            System.arraycopy(unitStats[i], 0, statTable[unitTable[i][0]], 0, unitStats[i].length);
        }
        for (int i = 0; i < unitCount; i++) {
            if (equipSlots[unitTable[i][0]][0] != -1) {
                statTable[unitTable[i][0]][4] -= equipStats[equipSlots[unitTable[i][0]][0]][0];
            }
            if (equipSlots[unitTable[i][0]][1] != -1) {
                statTable[unitTable[i][0]][5] -= equipStats[equipSlots[unitTable[i][0]][1]][1];
            }
            if (equipSlots[unitTable[i][0]][2] != -1) {
                statTable[unitTable[i][0]][5] -= equipStats[equipSlots[unitTable[i][0]][2]][1];
            }
            if (equipSlots[unitTable[i][0]][3] != -1) {
                statTable[unitTable[i][0]][1] -= equipStats[equipSlots[unitTable[i][0]][3]][2];
                statTable[unitTable[i][0]][3] -= equipStats[equipSlots[unitTable[i][0]][3]][3];
            }
        }
        screenState = -11;
        backgroundImages = null;
        openSelectedMenu();
    }

    /**
     * In mode 0, kind selects the encounterTable row that random opponent ids come from. In mode 1,
     * kind is the opponent count (1–3), and first, second and third are their ids. Per-slot arrays
     * are rebuilt here, so every battle starts from fresh state.
     */
    public final void initBattle(int kind, int first, int second, int third) {
        expGained = 0;
        byte partySize = 0;
        for (int i = 0; i < codeTable[0].length; i++) {
            if (codeTable[0][i] == 0) {
                partySize = (byte) (partySize + 1);
            }
        }
        int extra = 0;
        if (mode == 0) {
            // the number of opponents is rolled, weighted by the party size
            if (partySize == 1) {
                extra = 1;
            } else if (partySize == 2) {
                int roll;
                // Rolls below 2 give one opponent, rolls 2–4 give two, and higher rolls give
                // three. The larger party below uses a roll out of 10 with cut points 2 and 6.
                if ((roll = randomInt(8)) < 2) {
                    extra = 1;
                } else if (roll < 5) {
                    extra = 2;
                } else {
                    extra = 3;
                }
            } else {
                int roll;
                if ((roll = randomInt(10)) < 2) {
                    extra = 1;
                } else if (roll < 6) {
                    extra = 2;
                } else {
                    extra = 3;
                }
            }
        } else if (mode == 1) {
            extra = kind;
        }
        unitCount = partySize;
        // Party slots fill the front of unitTable in codeTable order, and opponents fill the rest.
        unitTable = new short[partySize + extra][4];
        unitTotal = extra + partySize;
        int slot = 0;
        for (int i = 0; i < codeTable[0].length; i++) {
            if (codeTable[0][i] == 0) {
                unitTable[slot][0] = (short) codeTable[1][i];
                slot++;
            }
        }
        if (mode == 0) {
            int candidateCount = encounterTable[kind].length;
            for (int i = partySize; i < unitTable.length; i++) {
                unitTable[i][0] = (short) encounterTable[kind][randomInt(candidateCount)];
            }
        } else if (mode == 1) {
            if (kind == 1) {
                unitTable[partySize][0] = (short) first;
            } else if (kind == 2) {
                unitTable[partySize][0] = (short) first;
                unitTable[partySize + 1][0] = (short) second;
            } else if (kind == 3) {
                unitTable[partySize][0] = (short) first;
                unitTable[partySize + 1][0] = (short) second;
                unitTable[partySize + 2][0] = (short) third;
            }
        }
        for (int i = 0; i < partySize; i++) {
            // A lone party member uses battlePositions row 1, and larger parties use rows 0 upward. A
            // single opponent uses row 4, while two or three opponents use rows 3, 4 and 5 in
            // turn.
            if (partySize == 1) {
                unitTable[i][1] = (short) battlePositions[1][0];
                unitTable[i][2] = (short) battlePositions[1][1];
            } else {
                unitTable[i][1] = (short) battlePositions[i][0];
                unitTable[i][2] = (short) battlePositions[i][1];
            }
        }
        int nextPosition = 3;
        for (int j = partySize; j < unitTable.length; j++) {
            if (extra == 1) {
                unitTable[j][1] = (short) battlePositions[4][0];
                unitTable[j][2] = (short) battlePositions[4][1];
            } else {
                unitTable[j][1] = (short) battlePositions[nextPosition][0];
                unitTable[j][2] = (short) battlePositions[nextPosition][1];
                nextPosition++;
            }
        }
        unitFrames = new byte[unitTable.length];
        for (int i = 0; i < unitTable.length; i++) {
            unitFrames[i] = 0;
        }
        for (int i = 0; i < unitTable.length; i++) {
            unitTable[i][3] = 0;
        }
        actionOrder = null;
        actionOrder = new byte[unitTable.length];
        // Each slot holds five frame selector entries, so the animations entry copied in must not
        // be longer than five. System.arraycopy copies the inner array references, not their
        // contents.
        frameSelectors = new byte[unitTable.length][5][];
        actionRecords = new byte[unitTable.length][8];
        unitStats = new int[unitTable.length][13];
        damageTable = new int[unitTable.length][unitTable.length];
        hiScores = new short[unitTable.length];
        // The stat copy into unitStats sits between the two applyEquipBonus passes. unitStats
        // therefore takes statTable as left by the mode-0 pass, and the mode-1 pass affects only
        // statTable afterwards.
        for (int i = 0; i < unitCount; i++) {
            applyEquipBonus(statTable, unitTable[i][0], 0);
        }
        for (int i = 0; i < unitTable.length; i++) {
            actionRecords[i][3] = 0;
            actionRecords[i][4] = 0;
            damageTable[i][i] = 0;
            System.arraycopy(animations[classIds2[unitTable[i][0]]], 0, frameSelectors[i], 0, animations[classIds2[unitTable[i][0]]].length);
            System.arraycopy(statTable[unitTable[i][0]], 0, unitStats[i], 0, statTable[unitTable[i][0]].length);
        }
        // The party part of actionOrder is reset to slot order before the sort below. This repeats
        // the filling done just above.
        for (byte p = 0; p < unitCount; p = (byte) (p + 1)) {
            actionOrder[p] = p;
        }
        for (int i = 0; i < unitCount; i++) {
            applyEquipBonus(statTable, unitTable[i][0], 1);
        }
        for (byte p2 = 0; p2 < unitCount; p2 = (byte) (p2 + 1)) {
            actionOrder[p2] = p2;
        }
        // order the party by level, lowest first
        for (byte p3 = unitCount; p3 > 0; p3 = (byte) (p3 - 1)) {
            for (byte q = 0; q < p3 - 1; q = (byte) (q + 1)) {
                if (unitStats[actionOrder[q + 1]][8] < unitStats[actionOrder[q]][8]) {
                    byte tmp = actionOrder[q];
                    actionOrder[q] = actionOrder[q + 1];
                    actionOrder[q + 1] = tmp;
                }
            }
        }
        // Pools column 10 of each opponent whose column 8 is no more than 5 below the lowest party
        // value. With a lowest of 12, an opponent at 7 counts, one at 6 does not, and one at 20
        // counts.
        for (int i = unitCount; i < unitTable.length; i++) {
            if (unitStats[actionOrder[0]][8] - unitStats[i][8] <= 5) {
                expGained += unitStats[i][10];
            }
        }
        // actionOrder is reused for all slots. It has the same length as unitStats, and the
        // swap-only-when-greater sort keeps ties in slot order, party first.
        for (byte p4 = 0; p4 < unitStats.length; p4 = (byte) (p4 + 1)) {
            actionOrder[p4] = p4;
        }
        // order all units by stat 12, highest first
        for (byte p5 = (byte) unitStats.length; p5 > 0; p5 = (byte) (p5 - 1)) {
            for (byte q2 = 0; q2 < p5 - 1; q2 = (byte) (q2 + 1)) {
                if (unitStats[actionOrder[q2 + 1]][12] > unitStats[actionOrder[q2]][12]) {
                    byte tmp2 = actionOrder[q2];
                    actionOrder[q2] = actionOrder[q2 + 1];
                    actionOrder[q2 + 1] = tmp2;
                }
            }
        }
        expGained = expGained;
        // Adds 30% with integer division, so a pool of 47 becomes 61.
        if (expBoost == 1) {
            expGained += (expGained * 3) / 10;
        }
        income = 0;
        // income is the sum of column 11 over the opponent slots only.
        for (int i = unitCount; i < unitTable.length; i++) {
            income += unitStats[i][11];
        }
        statusFlags = null;
        defenceBonus = null;
        defenceTimer = null;
        attackBonus = null;
        attackTimer = null;
        statusFlags = new byte[unitTable.length];
        attacked = new byte[unitTable.length];
        defenceBonus = new int[unitTable.length];
        defenceTimer = new byte[unitTable.length];
        attackBonus = new int[unitTable.length];
        attackTimer = new byte[unitTable.length];
        damage = new int[unitTable.length];
        ranks = new byte[unitTable.length];
        for (int i = 0; i < unitTable.length; i++) {
            defenceTimer[i] = 0;
            attackTimer[i] = 0;
            attacked[i] = 0;
            damage[i] = 0;
            ranks[i] = 0;
        }
        // rollDrops runs only after all per-slot arrays exist. commandUnit then starts from the
        // first record.
        rollDrops(extra);
        commandUnit = 0;
    }
}
