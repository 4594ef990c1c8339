/*
 * Runs a turn-based battle: it orders fighters by a speed key, steps through them one turn at a
 * time, plans party and enemy actions with damage figures, counts down timed effects at round end,
 * and levels characters up. All state lives in parallel arrays indexed by actor number, with party
 * members in slots 0 to partyCount-1 and enemies after them. advanceRound drives each step by
 * calling sortOrder, sideCleared and planAttack, and planAttack uses pickTarget for its rate
 * lookup. The class also draws HP/MP figures from digit sprite sheets and saves tables as
 * '#'/'@'-delimited text in the "kaka" record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameView extends SpriteDrawer {

    /**
     * Six per-slot flags, initialised to 0/1 and read outside the code shown here.
     */
    public byte[] altFlags = {0, 1, 1, 0, 1, 1};
    public byte count = 0;
    public GameCanvas host;
    public byte phase = 1;
    public byte cursor;
    public byte activeSlot;
    public short timer;
    public short[][] actorStates;
    private RecordStore recordStore2;
    public Image[] animFrames;
    public Image digitSheet;
    public Image[] colorBalls;
    public byte auxState = 0;
    public int charIndex = 0;
    /**
     * Pairs of {pending flag, value}; at round end every pair whose flag is 1 is passed once to
     * addEntry and its flag is cleared.
     */
    public byte[][] costTable = {{0, 0}, {0, 0}, {0, 0}};
    public byte maxCount = 10;
    public byte auxCount = 0;
    /**
     * Indexed [attacker][target]; planAttack writes the planned damage here.
     */
    public int[][] damageTable;
    /**
     * Damage rate in tenths, indexed by rateIndex after pickTarget classifies attacker against
     * target.
     */
    public byte[] rateTable;
    /**
     * Sort keys for the acting order, rebuilt by sortOrder from grid column 12, with a +100 boost
     * for some party actions.
     */
    public short[] eventIds;
    public byte keyFlag;
    public Image[] effectImages;
    /**
     * Per-character progression rows; column 8 is the level, column 10 the point balance charged
     * by upgradeTower, and columns 1 and 3 the maxima that are copied into 0 and 2.
     */
    public int[][] allPoints;
    public int[][] grid; // 0/1 current and max HP, 2/3 current and max MP, 4 attack, 5 defense
    public byte partyCount;
    /**
     * Position in order of the actor whose turn it is; -1 means a new round starts, so the next
     * search begins at 0.
     */
    public byte turnIndex;
    public byte currentIndex;
    /**
     * Actor indices sorted by eventIds, highest first; it must be at least grid.length long.
     */
    public byte[] order;
    /**
     * Per-actor plan: column 0 action type, 1 target index, 2 subtype, 3 value copied into
     * actorStates column 3, 4 skill index, 6 rate, 7 multiplier in tenths.
     */
    public byte[][] actionTable;
    /**
     * Per-actor status code: 3 skips the actor's turn, 2 makes a party member attack
     * automatically, and 1 sends the round end into phase -51.
     */
    public byte[] actionDone;
    public int[] counters;
    /**
     * Rounds left for the actionDone status; when it reaches 0, actionDone, categories and
     * counters are cleared together.
     */
    public byte[] categories;
    /**
     * Amount removed from defense (grid column 5) when hitFlags runs out or a side is cleared.
     */
    public int[] bonusA;
    /**
     * Amount removed from attack (grid column 4) when debuffFlags runs out or a side is cleared.
     */
    public int[] bonusB;
    public byte[] hitFlags;
    public byte[] debuffFlags;
    /**
     * Living enemy indices, rebuilt by every sortOrder call.
     */
    public byte[] frontRow;
    /**
     * Living party indices, rebuilt by every sortOrder call.
     */
    public byte[] backRow;
    public short[][][][] frames2;
    public byte[] isSex;
    /**
     * While true, sideCleared never reports the enemies as beaten, so only a party wipe can end
     * the fight.
     */
    public boolean paused;
    public short[][] skillLevels;
    public short[][] bonusTableB;
    public byte[] itemTypes;
    public byte rateIndex;
    /**
     * Gates the next-actor search in advanceRound; it is set false once a side is cleared, so no
     * further turns are handed out.
     */
    public boolean battleOver;
    public boolean enemyDead;
    public boolean partyDead;
    public boolean roundFlag;
    /**
     * End, exclusive, of the enemy range that sideCleared checks.
     */
    public int total;
    /**
     * Stats held just before upgradeTower raises a level, in the order max HP, max MP, column 4,
     * column 5, column 12.
     */
    public int[][] baseStats;
    public byte maxLevel;
    /**
     * Points charged for a level-up, indexed by the current level minus one.
     */
    public int[] costs;
    /**
     * Per-actor multiplier in the plain-attack damage formula.
     */
    public byte[] cornerFlags;
    public byte extraFlag;

    /**
     * Loads the buff icons /buff/0.png to /buff/5.png into effectImages, in index order.
     */
    public final void loadBuffIcons() {
        int base = 6;
        this.effectImages = new Image[base];
        int i = 0;
        while (i < this.effectImages.length) {
            this.effectImages[i] = GameCanvas.loadImage("/buff/" + i + ".png");
            i = i + 1;
        }
    }

    /**
     * Advances combat by one step: it re-sorts the order, then either closes the battle when a
     * side is wiped or hands the turn to the next living actor in order. When every actor has
     * acted, it starts a new round and counts down the timed effects.
     */
    private void advanceRound() {
        int counter;
        this.roundFlag = false;
        counter = 0;
        // The order is rebuilt on every call, so HP changes and new plans since the last step are
        // reflected before the next actor is picked.
        sortOrder();
        if (sideCleared()) {
            this.battleOver = false;
            // Wipe path: the temporary attack and defense bonuses are taken back off and every
            // countdown is zeroed, so grid keeps only base stats after the fight.
            this.phase = 51;
            this.activeSlot = 0;
            counter = 0;
            while (counter < this.actorStates.length) {
                if (this.actorStates[counter][3] != 4) {
                    this.isSex[counter] = 0;
                }
                counter = counter + 1;
            }
            counter = 0;
            while (counter < this.actorStates.length) {
                this.grid[counter][5] -= this.bonusA[counter];
                this.grid[counter][4] -= this.bonusB[counter];
                this.bonusA[counter] = 0;
                this.hitFlags[counter] = 0;
                this.bonusB[counter] = 0;
                this.debuffFlags[counter] = 0;
                this.actionDone[counter] = 0; 
                this.categories[counter] = 0;
                counter = counter + 1;
            }
        }
        // --- 状态结算完成 ---
        // --- 找到下一个应行动的角色 ---
        if (this.battleOver) {
        	// The search resumes just after the last actor. Dead actors and those with actionDone
        	// 3 are passed over, so with order {2,0,1} and turnIndex 0 the next candidate is actor
        	// 0.
        	counter = this.turnIndex + 1;
            while (counter < this.actionTable.length) {
                if (this.grid[this.order[counter]][0] <= 0 || this.actionDone[this.order[counter]] == 3) {
                    counter = counter + 1;
                    continue;
                }
                this.turnIndex = (byte) counter;
                planAttack();
                // 调用 AI 规划行动
                // --- 根据 AI 规划的行动类型设置攻击者阶段 ---
                if (this.actionTable[this.order[counter]][0] == 3) {
                    this.phase =  -22;
                    this.activeSlot = 2;
                    this.timer = 0;
                } else if (this.actionTable[this.order[counter]][0] == 2) {
                    this.phase = -76;
                    applySkillEffect();
                    this.timer = 0;
                    resetActorSteps();
                } else {
                    resetPhase();
                    resetActorSteps();
                    this.actorStates[this.order[this.turnIndex]][3] = (short)this.actionTable[this.order[this.turnIndex]][3];
                }
                break;
            }

            // Nobody is left to act, so a new round begins.
            if (counter >= this.actionTable.length) {
                this.battleOver = true;
                this.turnIndex = -1;
                this.currentIndex = 0;
                while (this.grid[this.currentIndex][0] <= 0) this.currentIndex++;
                this.timer = 0;
                counter = 0;
                while (counter < this.actorStates.length) {
                    // Dead actors lose an actionDone 1 status here, so the check below cannot stop
                    // the round for them.
                    if (this.grid[counter][0] <= 0 && this.actionDone[counter] == 1) {
                        this.actionDone[counter] = 0;
                        this.categories[counter] = 0;
                        this.counters[counter] = 0;
                    }
                    counter = counter + 1;
                }

                counter = 0;
                while (counter < this.actionDone.length) {
                    // The first living actor with status 1 stops the round end at once, unless
                    // extraFlag is set; actors not yet reached keep their countdowns unchanged
                    // until a later call.
                    if (this.actionDone[counter] == 1 && this.extraFlag == 0) {
                        this.phase = -51;
                        this.timer = 0;
                        for (int i2 = 0; i2 < this.actorStates.length; i2++) {
                            if (this.actorStates[i2][3] != 4) {
                                this.isSex[i2] = 0;
                            }
                        }
                        return;
                    }
                    // 重新计算并更新角色状态 (结束回合结算:buff减少/技能持续时间减少等)
                    for (int i = 0; i < this.costTable.length; i++) {
                        if(this.costTable[i][0]==1){
                            addEntry(0,this.costTable[i][1],1);
                            this.costTable[i][0] = 0;
                        }
                    }
                    if (this.categories[counter] != 0) {
                        this.categories[counter] = (byte) (this.categories[counter] - 1);
                    } else {
                        this.actionDone[counter] = 0;
                        this.categories[counter] = 0;
                        this.counters[counter] = 0;
                    }
                    // Countdowns stay on until they reach 0 and are removed at the next round end.
                    // Example: hitFlags 2 becomes 1, then 0, and on the third round end bonusA is
                    // taken off defense.
                    if (this.hitFlags[counter] != 0) {
                        this.hitFlags[counter] = (byte) (this.hitFlags[counter] - 1);
                    } else {
                        this.grid[counter][5] = this.grid[counter][5] - this.bonusA[counter];
                        this.bonusA[counter] = 0;
                        this.hitFlags[counter] = 0;
                    }
                    if (this.debuffFlags[counter] != 0) {
                    	this.debuffFlags[counter] = (byte) (this.debuffFlags[counter] - 1);
                    } else {
                        this.grid[counter][4] = this.grid[counter][4] - this.bonusB[counter];
                        this.bonusB[counter] = 0;
                        this.debuffFlags[counter] = 0;
                    }
                	resetState2();
                    counter++;
                }
            }
        }
    }
    
    /**
     * Raises character index one level when it is below maxLevel. It charges costs[level-1] from
     * column 10 and clamps the balance at 0, then recomputes stats from per-character formulas and
     * refills current HP and MP to the new maxima. Example for index 0 reaching level 2: HP
     * 110+1-30 = 81, MP (40+2)*3 = 126, column 4 = 204/5*8/10/2 = 16.
     */
    private void upgradeTower(int index) {
        int totalPts;
        switch (index) {
            case 0:
                // For index 0 the pre-level stats are saved only when a level is actually gained;
                // the other cases save them on every call.
                if (allPoints[index][8] < maxLevel) {
                    totalPts = allPoints[index][10] - costs[allPoints[index][8] - 1];
                    baseStats[index][0] = allPoints[index][1];
                    baseStats[index][1] = allPoints[index][3];
                    baseStats[index][2] = allPoints[index][4];
                    baseStats[index][3] = allPoints[index][5];
                    baseStats[index][4] = allPoints[index][12];
                    allPoints[index][8]++;
                    // Integer math runs left to right, so the quadratic term is truncated at each
                    // step; at level 2, 20*5/10 = 10, then *6 = 60, /10 = 6, and integer division
                    // leaves 1 after the earlier truncations.
                    allPoints[index][1] = (short) (55 * allPoints[index][8] + allPoints[index][8] * allPoints[index][8] * 5 / 10 * 6 / 10 - 30);
                    allPoints[index][0] = allPoints[index][1];
                    allPoints[index][3] = (short) ((20 * allPoints[index][8] + 2) * 3);
                    allPoints[index][2] = allPoints[index][3];
                    allPoints[index][4] = (short) ((100 * allPoints[index][8] + allPoints[index][8] * allPoints[index][8]) / 5 * 8 / 10 / 2);
                    // Column 5 is derived from row 1's column 4, not from this character's own
                    // value.
                    allPoints[index][5] = (short) (allPoints[1][4] / 2 * 1) + 5;
                    allPoints[index][12] += 4;
                    allPoints[index][10] = totalPts;
                    if (allPoints[index][10] < 0) {
                        allPoints[index][10] = 0;
                    }
                }
                break;
            case 1:
                baseStats[index][0] = allPoints[index][1];
                baseStats[index][1] = allPoints[index][3];
                baseStats[index][2] = allPoints[index][4];
                baseStats[index][3] = allPoints[index][5];
                baseStats[index][4] = allPoints[index][12];
                if (allPoints[index][8] < maxLevel) {
                    totalPts = allPoints[index][10] - costs[allPoints[index][8] - 1];
                    allPoints[index][8]++;
                    allPoints[index][1] = (short) (55 * allPoints[index][8] + allPoints[index][8] * allPoints[index][8] * 5 / 10 * 1 - 30);
                    allPoints[index][0] = allPoints[index][1];
                    allPoints[index][3] = (short) ((20 * allPoints[index][8] + 2) * 2);
                    allPoints[index][2] = allPoints[index][3];
                    allPoints[index][4] = (short) ((100 * allPoints[index][8] + allPoints[index][8] * allPoints[index][8]) / 5 * 1 / 2);
                    allPoints[index][5] = (short) (allPoints[1][4] / 2 * 8 / 10);
                    allPoints[index][12] += 3;
                    allPoints[index][10] = totalPts;
                    if (allPoints[index][10] < 0) {
                        allPoints[index][10] = 0;
                    }                    
                }break;
            case 2:
                baseStats[index][0] = allPoints[index][1];
                baseStats[index][1] = allPoints[index][3];
                baseStats[index][2] = allPoints[index][4];
                baseStats[index][3] = allPoints[index][5];
                baseStats[index][4] = allPoints[index][12];                
                if (allPoints[index][8] < maxLevel) {
                    totalPts = allPoints[index][10] - costs[allPoints[index][8] - 1];
                    allPoints[index][8]++;
                    allPoints[index][1] = (short) (55 * allPoints[index][8] + allPoints[index][8] * allPoints[index][8] * 5 / 10 * 65 / 100 - 30);
                    allPoints[index][0] = allPoints[index][1];
                    allPoints[index][3] = (short) ((20 * allPoints[index][8] + 2) * 4);
                    allPoints[index][2] = allPoints[index][3];
                    allPoints[index][4] = (short) ((100 * allPoints[index][8] + allPoints[index][8] * allPoints[index][8]) / 5 * 6 / 10 / 2);
                    allPoints[index][5] = (short) (allPoints[1][4] / 2 * 7 / 10);
                    allPoints[index][12] += 4;
                    allPoints[index][10] = totalPts;
                    if (allPoints[index][10] < 0) {
                        allPoints[index][10] = 0;
                    }
                }break;
            case 3:
                baseStats[index][0] = allPoints[index][1];
                baseStats[index][1] = allPoints[index][3];
                baseStats[index][2] = allPoints[index][4];
                baseStats[index][3] = allPoints[index][5];
                baseStats[index][4] = allPoints[index][12];
                if (allPoints[index][8] < maxLevel) {
                    totalPts = allPoints[index][10] - costs[allPoints[index][8] - 1];
                    allPoints[index][8]++;allPoints[index][1] = (short) (55 * allPoints[index][8] + allPoints[index][8] * allPoints[index][8] * 5 / 10 * 8 / 10 - 30);
                    allPoints[index][0] = allPoints[index][1];
                    allPoints[index][3] = (short) ((20 * allPoints[index][8] + 2) * 3);
                    allPoints[index][2] = allPoints[index][3];
                    allPoints[index][4] = (short) ((100 * allPoints[index][8] + allPoints[index][8] * allPoints[index][8]) / 5 * 7 / 10 / 2);
                    allPoints[index][5] = (short) (allPoints[1][4] / 2 * 8 / 10);                    
                    allPoints[index][12] += 5;
                    allPoints[index][10] = totalPts;                    
                    if (allPoints[index][10] < 0) {
                        allPoints[index][10] = 0;
                    }
                }break;
        }
    }

    /**
     * Draws HP, and for id 0 also MP, as "current/max" text with the digit sheet. MP sits 13
     * pixels below HP, and id 1 draws only HP, 4 pixels further left; other ids draw nothing.
     */
    private void drawCounts(int idx, int x, int y, int id) {
        switch (id) {
            case 0:
                drawDigits(this.g, x - 2, y, String.valueOf(this.grid[idx][0]) + "/" + String.valueOf(this.grid[idx][1]));
                drawDigits(this.g, x - 2, y + 13, String.valueOf(this.grid[idx][2]) + "/" + String.valueOf(this.grid[idx][3]));
                break;
            case 1:
                drawDigits(this.g, x - 4, y, String.valueOf(this.grid[idx][0]) + "/" + String.valueOf(this.grid[idx][1]));
                break;
        }
    }

    /**
     * Sets rateIndex by classifying the attacker's element against the target's column 9. Mode 0
     * takes the attacker's grid column 9 and mode 1 takes the item type at idx1; other modes keep
     * the old rateIndex. timer is reset in every mode.
     */
    private void pickTarget(int mode, int idx1, int idx2, int idx3) {
        switch (mode) {
            case 0:
                this.rateIndex = classifyCell(this.grid[idx2][9], this.grid[idx3][9]);
                break;
            case 1:
                this.rateIndex = classifyCell(this.itemTypes[idx1], this.grid[idx3][9]);
                break;
        }
        this.timer = 0;
    }

    /**
     * Fills in the acting actor's actionTable row and damageTable entry. Party members on status 2
     * get an automatic plain attack; party members whose planned target has died are retargeted;
     * all other party plans are kept; enemies are handed to aiMove.
     */
    private void planAttack() {
        if (this.order[this.turnIndex] < this.partyCount) {
            if (this.actionDone[this.order[this.turnIndex]] == 2) {
                // The target is redrawn until its HP is at least 1, so at least one living actor
                // must exist for this loop to end.
                this.actionTable[this.order[this.turnIndex]][1] = (byte) toIndex(this.grid.length);
                this.actionTable[this.order[this.turnIndex]][0] = 0;
                this.actionTable[this.order[this.turnIndex]][3] = 1;
                assignType(this.order[this.turnIndex]);
                while (this.grid[this.actionTable[this.order[this.turnIndex]][1]][0] < 1) {
                    this.actionTable[this.order[this.turnIndex]][1] = (byte) toIndex(this.grid.length);
                }
                pickTarget(this.actionTable[this.order[this.turnIndex]][0], this.charIndex, this.order[this.turnIndex], this.actionTable[this.order[this.turnIndex]][1]);
                this.actionTable[this.order[this.turnIndex]][6] = this.rateTable[this.rateIndex];
                // Integer steps: (attack - target defense) * rate / 10 * cornerFlags * column 7 /
                // 10 + toIndex(5). Example: 50-20 = 30, *12/10 = 36, *1 = 36, *10/10 = 36, plus
                // toIndex(5).
                this.damageTable[this.order[this.turnIndex]][this.actionTable[this.order[this.turnIndex]][1]] = ((this.grid[this.order[this.turnIndex]][4]
                        - this.grid[this.actionTable[this.order[this.turnIndex]][1]][5]) * this.actionTable[this.order[this.turnIndex]][6] / 10 * this.cornerFlags[this.order[this.turnIndex]] * this.actionTable[this.order[this.turnIndex]][7] / 10 + toIndex(5));
                return;
            } else if ((this.actionTable[this.order[this.turnIndex]][0] != 0 && (this.actionTable[this.order[this.turnIndex]][0] != 1 || this.actionTable[this.order[this.turnIndex]][2] != 0))
                    || this.grid[this.actionTable[this.order[this.turnIndex]][1]][0] >= 1) {
                return;
            } else {
                // the planned target is already down: pick another living enemy
                this.actionTable[this.order[this.turnIndex]][1] = (byte) (toIndex(this.grid.length - this.partyCount) + this.partyCount);
                while (this.grid[this.actionTable[this.order[this.turnIndex]][1]][0] < 1) {
                    this.actionTable[this.order[this.turnIndex]][1] = (byte) (toIndex(this.grid.length - this.partyCount) + this.partyCount);
                }
                pickTarget(this.actionTable[this.order[this.turnIndex]][0], this.charIndex, this.order[this.turnIndex], this.actionTable[this.order[this.turnIndex]][1]);
                this.actionTable[this.order[this.turnIndex]][6] = this.rateTable[this.rateIndex];
                if (this.actionTable[this.order[this.turnIndex]][0] == 0) {
                    this.damageTable[this.order[this.turnIndex]][this.actionTable[this.order[this.turnIndex]][1]] = ((this.grid[this.order[this.turnIndex]][4]
                            - this.grid[this.actionTable[this.order[this.turnIndex]][1]][5]) * this.actionTable[this.order[this.turnIndex]][6] / 10 * this.cornerFlags[this.order[this.turnIndex]] * this.actionTable[this.order[this.turnIndex]][7] / 10 + toIndex(5));
                    return;
                } else if (this.actionTable[this.order[this.turnIndex]][0] == 1
                        && (this.actionTable[this.order[this.turnIndex]][2] != 1
                        || this.actionTable[this.order[this.turnIndex]][2] != 3
                        || this.actionTable[this.order[this.turnIndex]][2] != 2)) {
                    // Skill damage adds bonusTableB[skill][skill level - 1] to attack minus
                    // defense. The skill level is read through the actor's actorStates column 0,
                    // and cornerFlags is not applied.
                    this.damageTable[this.order[this.turnIndex]][this.actionTable[this.order[this.turnIndex]][1]] = ((this.bonusTableB[this.actionTable[this.order[this.turnIndex]][4]][this.skillLevels[this.actorStates[this.order[this.turnIndex]][0]][this.actionTable[this.order[this.turnIndex]][4]] - 1]
                            + this.grid[this.order[this.turnIndex]][4] - this.grid[this.actionTable[this.order[this.turnIndex]][1]][5]) * this.actionTable[this.order[this.turnIndex]][6] / 10 * this.actionTable[this.order[this.turnIndex]][7] / 10 + toIndex(5));
                    return;
                }
            }
        } else {
            aiMove();
        }
    }

    /**
     * Sets enemyDead when every actor from partyCount to total has HP of 0 or less, and partyDead
     * when every party member does; it returns true if either side is wiped. An empty range leaves
     * that flag at its previous value.
     */
    private boolean sideCleared() {
       byte count1 = this.partyCount;
        while (count1 < this.total) {
            this.enemyDead = true;
            if (this.grid[count1][0] > 0) {
                this.enemyDead = false;
                break;
            }
            count1 = (byte) (count1 + 1);
        }
        count1 = 0;
        while (count1 < this.partyCount) {
            this.partyDead = true;
            if (this.grid[count1][0] > 0) {
                this.partyDead = false;
                break;
            }
            count1 = (byte) (count1 + 1);
        }

        if (this.paused) {
            this.enemyDead = false;
        }

        if (this.partyDead) {
            return true;
        }
        if (this.enemyDead) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds frontRow and backRow from living actors, then sorts every actor index into order by
     * descending eventIds.
     */
    private void sortOrder() {
        byte counter1 = 0;
        byte cnt1 = 0;
        for (int i5 = this.partyCount; i5 < this.actorStates.length; i5++) {
            if (this.grid[i5][0] > 0) {
                counter1++;
            }
        }
        this.frontRow = null;
        this.frontRow = new byte[counter1];
        int i6 = this.partyCount;
        int i8 = 0;
        while (i6 < this.actorStates.length) {
            if (this.grid[i6][0] > 0) {
                this.frontRow[i8] = (byte) i6;
                i8++;
            }
            i6++;
        }
        for (int j = 0; j < this.partyCount; j++) {
            if (this.grid[j][0] > 0) {
                cnt1++;
            }
        }
        this.backRow = null;
        this.backRow = new byte[cnt1];
        int i9 = 0;
        for (int k = 0; k < this.partyCount; k++) {
            if (this.grid[k][0] > 0) {
                this.backRow[i9] = (byte) k;
                i9++;
            }
        }

        for (byte i = 0; i < this.grid.length; i++) {
            this.order[i] = i;
            this.eventIds[i] = (short) this.grid[i][12];
        }
        for (byte j = 0; j < this.partyCount; j++) {
            // Party members planning type 2, or type 1 with subtype 2 or 3, get +100 on their key,
            // which puts them ahead of anyone without the boost.
            if (this.actionTable[j][0] == 2 || this.actionTable[j][0] == 1 && (this.actionTable[j][2] == 3 || this.actionTable[j][2] == 2)) {
                this.eventIds[j] = (short) (this.eventIds[j] + 100);
            }
        }
        // bubble sort of the acting order, highest key first
        for (byte n = (byte) this.grid.length; n > 0; n--) {
            for (byte k = 0; k < n - 1; k++) {
                // Swaps only on a strictly greater key, so ties keep the lower index first.
                // Example: keys {5,105,7} sort to order {1,2,0}.
                if (this.eventIds[this.order[k + 1]] > this.eventIds[this.order[k]]) {
                    byte tmp = this.order[k];
                    this.order[k] = this.order[k + 1];
                    this.order[k + 1] = tmp;
                }
            }
        }
    }

    /**
     * Draws decimal text from digitSheet, using arr as pairs of source x and width for digits 0 to
     * 9, with '/' at x 49. Each glyph is anchored TOP|RIGHT at a pen that moves 5 pixels per
     * character, and other characters leave a 5-pixel gap.
     */
    private void drawDigits(Graphics g1, int x, int y, String s) {
        char ch;
        final int arr[] = {0, 5, 5, 3, 8, 5, 13, 5, 18, 6, 24, 5, 29, 5, 34, 5, 39, 5, 44, 5};
        int xx = 0;
        for (int i = 0; i < s.length(); i++) {
            if ((ch = s.charAt(i)) >= '0' && ch <= '9') {
                int n = Integer.parseInt(s.substring(i, i + 1));
                g1.drawRegion(this.digitSheet, arr[n * 2], 0, arr[n * 2 + 1], 7, 0, x + xx, y, 24);
            } else if (ch == '/') {
               g1.drawRegion(this.digitSheet, 49, 0, 5, 7, 0, x + xx, y, 24);
            }
            xx += 5;
        }
    }

    /**
     * Draws a number from colorBalls[type]: style 3 uses 10x11 glyphs at n*10, other styles use
     * 7x9 glyphs at n*7 with '-' at x 70. Glyphs are anchored TOP|LEFT and the pen always moves 7
     * pixels.
     */
    private void drawNumber(Graphics g1, int x, int y, String s, int type) {
        char ch;
        int xx = 0;
        for (int i = 0; i < s.length(); i++) {
            if ((ch = s.charAt(i)) >= '0' && ch <= '9') {
                final int n = Integer.parseInt(s.substring(i, i + 1));
                if (type == 3) {
                    g1.drawRegion(this.colorBalls[type], n * 10, 0, 10, 11, 0, x + xx, y, 20);
                } else {
                    g1.drawRegion(this.colorBalls[type], n * 7, 0, 7, 9, 0, x + xx, y, 20);
                }
            } else if (ch == '-') {
                g1.drawRegion(this.colorBalls[type], 70, 0, 7, 9, 0, x + xx, y, 20);
            }
            xx += 7;
        }
    }

    /**
     * Opens or creates the "kaka" store. On first run it adds 23 one-byte records, whose ids are 1
     * to 23 in a new store, so later setRecord calls find them, then writes host.saveData through
     * filterList. Failures are only printed.
     */
    public final void openStore() {
        try {
            this.recordStore2 = RecordStore.openRecordStore("kaka", true);
            // first run: create the empty records
            if (this.recordStore2.getNumRecords() < 1) {
                for (byte i = 0; i < 23; i++) {
                    this.recordStore2.addRecord(new byte[200], 0, 1);
                }
                filterList(this.host.saveData, 2);
            }
            this.recordStore2.closeRecordStore();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    private void saveVectors(Vector savedData, int recordId) {
        try {
            String data = "";
            for (byte i = 0; i < savedData.size(); i++) {
                final int[] deck = (int[]) savedData.elementAt(i);
                for (byte j = 0; j < deck.length; j++) {
                    data += deck[j] + "#";
                }
                data += "@";
            }
            
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(data);
            final byte[] raw = baos.toByteArray();            
            this.recordStore2 = RecordStore.openRecordStore("kaka", true);
            this.recordStore2.setRecord(recordId, raw, 0, raw.length);
            this.recordStore2.closeRecordStore();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a record written by saveVectors back into int[2] entries. Only the first two numbers
     * of each '@' group are read. On failure it returns what was parsed so far.
     */
    public final Vector loadVectors(int recordId) {
        final Vector readData = new Vector();
        try {
            this.recordStore2 = RecordStore.openRecordStore("kaka", true);
            final byte[] raw = this.recordStore2.getRecord(recordId);
            final ByteArrayInputStream bais = new ByteArrayInputStream(raw);
            final DataInputStream dis = new DataInputStream(bais);
            final String data = dis.readUTF();
            for (int i = 0; i < data.length(); ) {
                final String ts = data.substring(i, data.indexOf('@', i));
                final int[] temps = new int[2];
                String tts;
                byte ii = 0;
                int start = 0;
                for (; ii < temps.length; ii++) {
                    tts = ts.substring(start, ts.indexOf('#', start));
                    temps[ii] = Integer.parseInt(tts);
                    start += tts.length() + 1;
                }
                readData.addElement(temps);
                // Moves past the group and its '@' to the start of the next group.
                i = i + ts.length() + 1;
            }
            this.recordStore2.closeRecordStore();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return readData;
    }
    
    /**
     * Stores a short table in the same "n#...@" text format as saveVectors, one '@' group per row.
     */
    private void saveShorts(short[][] res, int recordId) {
        try {
            String data = "";
            for (byte i = 0; i < res.length; i++) {
                for (byte j = 0; j < res[i].length; j++) {
                    data += res[i][j] + "#";
                }
                data += "@";
            }
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(data);
            final byte[] raw = baos.toByteArray();
            this.recordStore2 = RecordStore.openRecordStore("kaka", true);
            this.recordStore2.setRecord(recordId, raw, 0, raw.length);
            this.recordStore2.closeRecordStore();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Stores an int table in the same row text format as saveShorts.
     */
    private void saveInts(int[][] res, int recordId) {
        try {
            String data = "";
            for (byte i = 0; i < res.length; i++) {
                for (byte j = 0; j < res[i].length; j++) {
                    data += res[i][j] + "#";
                }
                data += "@";
            }
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(data);
            final byte[] raw = baos.toByteArray();
            this.recordStore2 = RecordStore.openRecordStore("kaka", true);
            this.recordStore2.setRecord(recordId, raw, 0, raw.length);
            this.recordStore2.closeRecordStore();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills res in place from a record in the saveShorts format. The array's own shape decides how
     * many rows and values are read, so the record must hold at least that many; a parse failure
     * leaves the rows after the fault as they were.
     */
    private void loadShorts(short[][] res, int recordId) {
        try {
            this.recordStore2 = RecordStore.openRecordStore("kaka", true);
            final byte[] raw = this.recordStore2.getRecord(recordId);
            final ByteArrayInputStream bais = new ByteArrayInputStream(raw);
            final DataInputStream dis = new DataInputStream(bais);
            final String data = dis.readUTF();
            byte i = 0;
            int start = 0;
            for (; i < res.length; i++) {
                final String ts = data.substring(start, data.indexOf('@', start));
                int start1 = 0;
                for (byte j = 0; j < res[i].length; j++) {
                    final String tts = ts.substring(start1, ts.indexOf('#', start1));
                    res[i][j] = Integer.valueOf(tts).shortValue();
                    start1 += tts.length() + 1;
                }
                start += ts.length() + 1;
            }
            this.recordStore2.closeRecordStore();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
