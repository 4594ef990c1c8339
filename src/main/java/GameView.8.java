/*
 * Sets up, runs and closes a turn-based battle on top of SpriteDrawer. startBattle builds the
 * actor list from directionTable, with party slots first and then enemies that are either drawn at
 * random or passed in. It copies each unit's stats row into grid and sorts order into turn order.
 * applySkillEffect then changes grid and damageTable for the actor at order[turnIndex], and
 * prepareBattle ends the fight by writing grid back into stats and choosing the next phase. Every
 * per-actor array shares actorStates' indices, so all of them must be reallocated whenever
 * actorStates is.
 */
import javax.microedition.lcdui.Image;

public final class GameView extends SpriteDrawer {
   
    /**
     * 0 picks the enemy count and ids at random from dropTable, 1 takes them from startBattle's
     * arguments, and any other value gives no enemies.
     */
    public byte encounterMode = 0;

    /**
     * Indexed by unit id (actorStates[i][0]) and then by slot 0 to 3; a non-negative entry is a
     * row of equipBonuses.
     */
    public short[][] equipSlots = { {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1} };/* 主角方队装备信息：-1为无装备*/
    public byte[][][] byteTables;
	/* 状态 */
    public byte phase = 1;
    public byte cursor;
    public byte activeSlot;
    public byte cursorIndex;
    /**
     * prepareBattle sets this to 0 and uses it as an index into order.
     */
    public short timer;
    /**
     * Sum of the enemies' grid column 11, totalled in startBattle.
     */
    public int coins = 0;/* 掉落金币*/

	/*战斗单位数据*/
//	变量名：actorStates 双位数组，行: 战斗单位, 列: 
//      0: 单位编号
//      1、2: 取自 enemyTemplates
//      3: 当前状态码, 0为正常
	public short [][]actorStates;

	/*图片*/
	public Image[] battleImages, backImages;

    public byte []hitCounts;

	public byte[][][][] chainData;

	/**
	 * Row is the acting actor and column the target; it holds the amount an action applies, and
	 * applySkillEffect writes restore amounts back into it.
	 */
	public int[][] damageTable;

	public short[] eventIds;

    /**
     * Indexed by unit id, not actor slot; startBattle copies rows into grid and prepareBattle
     * copies grid back.
     */
    public int[][] stats;
    /**
     * Indexed by unit id; selects the effectData entry copied into a party member's animFrames2.
     */
    public short[] defenseTable;
    /**
     * Per encounter group, the unit ids a random encounter draws from.
     */
    public byte[][] dropTable;
    /**
     * Per-actor working stats with the same index as actorStates; restores keep column 0 at or
     * below column 1 and column 2 at or below column 3, column 8 drives the reward tests and
     * column 12 the turn order.
     */
    public int[][] grid;
    /**
     * Row 0 is a flag per entry (0 puts the row 1 id into the party, 1 into enemyIds and
     * learnerIds), and row 1 is the unit id.
     */
    public byte[][] directionTable;
    /**
     * Rows 0 to 2 give columns 1 and 2 of actorStates for party slots, and rows 3 to 5 do so for
     * enemy slots.
     */
    public byte[][] enemyTemplates;
    public byte partyCount;
    public byte[] learnerIds;
    public byte turnIndex;
    public byte currentIndex;
    /**
     * Holds actor indices in turn order after startBattle, but prepareBattle replaces it with the
     * party indices that pass its threshold test.
     */
    public byte[] order;
    public byte[] enemyIds;
    /**
     * Per actor: column 0 is the action kind, 1 the target actor, 2 the sub-kind for kind 1, 4 the
     * skill id and 5 the item kind for kind 2.
     */
    public byte[][] actionTable;
    public byte[] actionDone;
    public int[] counters;
    public byte[] categories;
    public int[] bonusA;
    public int[] bonusB;
    public byte[] hitFlags;
    public byte[] debuffFlags;
    /**
     * Actor indices hit by group effects; applySkillEffect walks backRow when the target is a
     * party slot and frontRow otherwise.
     */
    public byte[] frontRow;
    public byte[] backRow;
    public byte[][][] effectData;
    public byte[] clearedFlags;
    public byte[][][] animFrames2;
    /**
     * Indexed by unit id and then skill id; values start at 1 because the cost lookup subtracts 1.
     */
    public short[][] skillLevels;
    public int total;
    public byte frameRate;
    /**
     * Indexed by column 8 minus 1, so column 8 must be at least 1 when prepareBattle reads it.
     */
    public int[] costs;
    public short[][] equipBonuses;
    /**
     * Percent of the maximum column that item kinds 0 to 2 and 4 to 6 restore.
     */
    public int[] effectScale;
    /**
     * When 1, startBattle adds 30% to expGained.
     */
    public byte expBoost;

	private void prepareBattle() {
        order = null;
        enemyIds = null;
        {
            // Counted first so that order can be allocated at its exact size, then filled with the
            // same test: column 8 below frameRate and column 10 above costs[column 8 - 1].
            byte count = 0;
            for (int i = 0; i < partyCount; ++i) {
                if (grid[i][8] < frameRate) {
                    if (grid[i][10] > costs[grid[i][8] - 1]) {
                        ++count;
                    }
                }
            }

            order = new byte[count];
            int index = 0;
            for (int i = 0; i < partyCount; ++i) {
                if (grid[i][8] < frameRate) {
                    if (grid[i][10] > costs[grid[i][8] - 1]) {
                        order[index] = (byte) i;
                        ++index;
                    }
                }
            }
        }

        // enemyIds takes the row 1 id of every flag-1 entry, counted and then filled in the same
        // way.
        byte flagCount = 0;
        for (int i = 0; i < directionTable[0].length; ++i) {
            if (directionTable[0][i] == 1) {
                ++flagCount;
            }
        }
        enemyIds = new byte[flagCount];
        int index2 = 0;
        for (int i = 0; i < directionTable[0].length; ++i) {
            if (directionTable[0][i] == 1) {
                enemyIds[index2] = (byte) directionTable[1][i];
                ++index2;
            }
        }

        // learnerIds uses the same flag test as enemyIds, so both arrays end up with the same ids.
        byte learnerCount = 0;
        for (int i = 0; i < directionTable[0].length; ++i) {
            if (directionTable[0][i] == 1) {
                ++learnerCount;
            }
        }

        learnerIds = null;
        learnerIds = new byte[learnerCount];
        int index3 = 0;
        for (int i = 0; i < directionTable[0].length; ++i) {
            if (directionTable[0][i] == 1) {
                learnerIds[index3] = (byte) directionTable[1][i];
                ++index3;
            }
        }




        if (order.length >= 1) {
            phase = 45;
            // Party slots at zero or below come back with 20% of columns 1 and 3 in columns 0 and
            // 2; for example 250 gives 50 with integer division.
            for (int i = 0; i < partyCount; i++) {
                if (grid[i][0] <= 0) {
                    grid[i][0] = (short) (grid[i][1] * 20/100);
                    grid[i][2] = (short) (grid[i][3] * 20/100);
                }
            }
            for (int i = 0; i < partyCount; i++) {
                // Copies the whole grid row over the unit's stats row; this must come before the
                // equipment subtraction below, which then acts on stats.
                System.arraycopy(grid[i], 0, stats[actorStates[i][0]], 0, grid[i].length);
            }
            for (int i = 0; i < partyCount; i++) {
                // Slot 0 lowers stats column 4, slots 1 and 2 both lower column 5, and slot 3
                // lowers columns 1 and 3, each by the matching equipBonuses column.
                if (equipSlots[actorStates[i][0]][0] != -1) {
                    stats[actorStates[i][0]][4] -= equipBonuses[equipSlots[actorStates[i][0]][0]][0];
                }

                if (equipSlots[actorStates[i][0]][1] != -1) {
                    stats[actorStates[i][0]][5] -= equipBonuses[equipSlots[actorStates[i][0]][1]][1];
                }
                if (equipSlots[actorStates[i][0]][2] != -1) {
                    stats[actorStates[i][0]][5] -= equipBonuses[equipSlots[actorStates[i][0]][2]][1];
                }

                if (equipSlots[actorStates[i][0]][3] != -1) {
                    stats[actorStates[i][0]][1] -= equipBonuses[equipSlots[actorStates[i][0]][3]][2];
                    stats[actorStates[i][0]][3] -= equipBonuses[equipSlots[actorStates[i][0]][3]][3];
                }
            }

            timer = 0;
            // order holds party indices here, so order[0] is the first qualifying party slot, and
            // its unit id is what gets passed on.
            upgradeTower(actorStates[order[timer]][0]);
            activeSlot = 0;
            // Actors with status 4 keep their cleared flag; all others are reset.
            for (int i = 0; i < actorStates.length; i++) {
                if (actorStates[i][3] != 4) {
                    clearedFlags[i] = 0;
                }
            }
        } else {
            // Same write-back as the branch above, without the upgrade step, followed by phase
            // -11.
            for (int i = 0; i < partyCount; i++) {
                if (grid[i][0] <= 0) {
                    grid[i][0] = (short) (grid[i][1] * 20/100);
                    grid[i][2] = (short) (grid[i][3] * 20/100);
                }
            }
            for (int i = 0; i < partyCount; i++) {
                System.arraycopy(grid[i], 0, stats[actorStates[i][0]], 0, grid[i].length);
            }
            for (int i = 0; i < partyCount; i++) {
                if (equipSlots[actorStates[i][0]][0] != -1) {
                    stats[actorStates[i][0]][4] -= equipBonuses[equipSlots[actorStates[i][0]][0]][0];
                }

                if (equipSlots[actorStates[i][0]][1] != -1) {
                    stats[actorStates[i][0]][5] -= equipBonuses[equipSlots[actorStates[i][0]][1]][1];
                }
                if (equipSlots[actorStates[i][0]][2] != -1) {
                    stats[actorStates[i][0]][5] -= equipBonuses[equipSlots[actorStates[i][0]][2]][1];
                }

                if (equipSlots[actorStates[i][0]][3] != -1) {
                    stats[actorStates[i][0]][1] -= equipBonuses[equipSlots[actorStates[i][0]][3]][2];
                    stats[actorStates[i][0]][3] -= equipBonuses[equipSlots[actorStates[i][0]][3]][3];
                }
            }

            phase = -11;
            battleImages = null;
            backImages = null;
		}
	}


	public short[][][] effectSeqs;
	public short[][] attackTable;
    public String[] skillNames;
    public short[][] elementTable;
    public String[][] cellTexts;
	public short[][] bonusTableB;

/**
 * 开始战斗
 */
	public final void startBattle(int group, int aggression, int sourceType, int sourceId) {
	// Rebuilt from zero each battle; enemies close to the party's lowest column 8 add to it below.
	expGained = 0; /* 奖励 */
	{
		byte partySize = 0;
        for (int i = 0; i < directionTable[0].length; i++) {
            if (directionTable[0][i] == 0) ++partySize;
        }

		/*1. 随机生成对手数量*/
		int number = 0;
		{
			if(encounterMode == 0){
				// With r from toIndex(8), 0 and 1 give one enemy, 2 to 4 give two, and the rest
				// give three; a larger party uses toIndex(10) with cut points 2 and 6.
				if(partySize == 1){
					number = 1;
				}else if(partySize == 2){
					int r;
					if((r = toIndex(8)) < 2){
						number = 1;
					}else if(r < 5){
						number = 2;
					}else{
						number = 3;
					}
				}else{
					int r;
					if((r = toIndex(10)) < 2){
						number = 1;
					}else if(r < 6){
						number = 2;
					}else{
						number = 3;
					}
				}
			}else if(encounterMode == 1){
                // group is the enemy count here, and only the values 1 to 3 get ids assigned
                // below.
                number = group;
			}
            
            partyCount = partySize;
            // Party slots come first (0 to partySize-1) and enemies follow; every per-actor array
            // below is sized from this length.
            actorStates = new short[partySize + number][4];
            total = number + partySize;

            int slot = 0;
            for (int i = 0; i < directionTable[0].length; i++) {
                if (directionTable[0][i] == 0) {
                    actorStates[slot][0] = (short) directionTable[1][i];
                    ++slot;
                }
            }

            if(encounterMode == 0){
                int length = dropTable[group].length;
                for (int i = partySize; i < actorStates.length; i++) {
                    // Each enemy id is drawn independently from dropTable[group], so repeats are
                    // possible.
                    actorStates[i][0] = (short) dropTable[group][toIndex(length)];
                }

            }else if(encounterMode == 1){
                // aggression, sourceType and sourceId are used as the unit ids of the first,
                // second and third enemy.
                if(group == 1){
                    actorStates[partySize][0] = (short) aggression;
                }else if(group == 2){
                    actorStates[partySize][0] = (short) aggression;
                    actorStates[partySize + 1][0] = (short) sourceType;
                }else if(group == 3){
                    actorStates[partySize][0] = (short) aggression;
                    actorStates[partySize + 1][0] = (short) sourceType;
                    actorStates[partySize + 2][0] = (short) sourceId;
                }
            }

		}

        for (int i = 0; i < partySize; i++) {
            // A lone party member takes template row 1 and a lone enemy row 4, the rows the middle
            // member of three would get; otherwise rows follow slot order.
            if (partySize == 1) {
                actorStates[i][1] = (short) enemyTemplates[1][0];
                actorStates[i][2] = (short) enemyTemplates[1][1];
            } else {
                actorStates[i][1] = (short) enemyTemplates[i][0];
                actorStates[i][2] = (short) enemyTemplates[i][1];
            }        
        }

        // With more than one enemy, rows 3, 4 and 5 are used in turn, so at most three enemies
        // fit.
        int nextTemplate = 3;
        for (int i = partySize; i < actorStates.length; i++) {
            if (number == 1) {
                actorStates[i][1] = (short) enemyTemplates[4][0];
                actorStates[i][2] = (short) enemyTemplates[4][1];
            } else {
                actorStates[i][1] = (short) enemyTemplates[nextTemplate][0];
                actorStates[i][2] = (short) enemyTemplates[nextTemplate][1];
                ++nextTemplate;
            }
        }
		clearedFlags = new byte[actorStates.length];
		for(int i = 0;i < actorStates.length;i++){
            clearedFlags[i] = 0;
		}
		/*5. 状态初始化*/
		for(int i = 0;i < actorStates.length;i++){
            actorStates[i][3] = 0;
		}

	order = null;
	order = new byte[actorStates.length];
	
	animFrames2 = new byte[actorStates.length][5][];
	actionTable = new byte[actorStates.length][8];
	grid = new int[actorStates.length][13];
	damageTable = new int[actorStates.length][actorStates.length];
    eventIds = new short[actorStates.length];


{
        int i;
        for (i = 0; i < partyCount; i++) {
        	// Called before grid is copied from stats, so anything it writes into stats reaches
        	// this battle's grid rows.
        	applyEquipBonus(stats,actorStates[i][0], 0);
        }

		for(i = 0;i < actorStates.length;i++){		
			actionTable[i][3] = 0;
			actionTable[i][4] = 0;
			damageTable[i][i] = 0;
    		// The unit's stats row must be no longer than 13, the width of a grid row.
    		System.arraycopy(stats[actorStates[i][0]], 0, grid[i], 0, stats[actorStates[i][0]].length);
		}

		for(i = 0;i < partyCount;i++){
    		// Copies references to effectData's inner arrays, so animFrames2 rows share them; the
    		// entry must have at most 5 elements.
    		System.arraycopy(effectData[defenseTable[actorStates[i][0]]], 0, animFrames2[i], 0, effectData[defenseTable[actorStates[i][0]]].length);
		}

		// i continues from partyCount, so this covers enemy slots only, and all of them use
		// effectData[4].
		for(;i < actorStates.length;i++){
    		System.arraycopy(effectData[4], 0, animFrames2[i], 0, effectData[4].length);
		}

			for(byte k = 0;k < partyCount;k++){
					order[k] = k;
			}
			for (i = 0; i < partyCount; i++) {
				// Runs after grid was filled, so any stats changes made here do not reach this
				// battle's grid rows.
				applyEquipBonus(stats,actorStates[i][0], 1);
			} 

			for(byte k = 0;k < partyCount;k++){
					order[k] = k;
			}
			// Bubble sort of the party indices by ascending column 8, so order[0] becomes the
			// party slot with the lowest value.
			for(byte n = partyCount;n > 0; n--){
				for(byte m = 0; m< n - 1;m++){
					if((grid[order[m + 1]][8]) < (grid[order[m]][8])){
				    	byte value = order[m];
						order[m] = order[m + 1];
						order[m + 1] = value;			
				    }
				}
			}
		// An enemy adds its column 10 only if its column 8 is at most 5 below that lowest value;
		// with 12, an enemy at 7 counts and one at 6 does not.
		for (i = partyCount; i < actorStates.length; i++) {
			if (grid[order[0]][8] - grid[i][8] <= 5) {  
				expGained += grid[i][10];
			}
		}

			// order is refilled with every actor index and sorted by descending column 12; the
			// strict comparison keeps ties in index order, so party slots win ties.
			for(byte k = 0;k < grid.length;k++){
					order[k] = k;
			}
			for(byte n = (byte)grid.length; n > 0; n--){
				for(byte m = 0; m< n - 1 ;m++){
					if((grid[order[m + 1]][12]) > (grid[order[m]][12])){
				    	byte value = order[m];
						order[m] = order[m + 1];
						order[m + 1] = value;			
				    }
				}
			}
	}
		expGained = expGained;
		// Integer boost, for example 45 becomes 45 + 13 = 58.
		if (expBoost == 1) {
			expGained += expGained * 3 / 10;
		}

	/*7. 加金钱*/
		coins = 0;
        for (int i = partyCount; i < actorStates.length; i++) {
            coins += grid[i][11];
        }

	/*8. 分配引用*/
	actionDone = null;
	bonusA = null;
	hitFlags = null;
	bonusB = null;
	debuffFlags = null;
	
	actionDone = new byte[actorStates.length]; 
	categories = new byte[actorStates.length];
	bonusA = new int[actorStates.length];
	hitFlags = new byte[actorStates.length];
	bonusB = new int[actorStates.length];
	debuffFlags = new byte[actorStates.length];
	counters = new int[actorStates.length];
	hitCounts = new byte[actorStates.length];

		
        for (int i = 0; i < actorStates.length; i++) {
            hitFlags[i] = 0;
            debuffFlags[i] = 0;
            categories[i] = 0;
            counters[i] = 0;
            hitCounts[i] = 0;
        }


    // Called with the enemy count once all per-actor arrays exist.
    rollDrops(number);


	currentIndex = 0;
}

    }




  /**
   * Reads chunk 4 and parses six tables starting at offset 2; all reads share one buffer and the
   * readPos cursor, so their order must match the chunk's layout.
   */
  private void loadBattleData(){
      {
          byte[] data = readDataChunk(4);

          readPos = 2;
          effectSeqs = readShort3dArray(data);
          attackTable = readShort2dArray(data);

          skillNames = readStringArray(data);

          elementTable = readShort2dArray(data);

          bonusTableB = readShort2dArray(data);

          cellTexts = readStringGrid(data);
      }
  }

        /**
         * Column 10 total of qualifying enemies, plus the expBoost bonus.
         */
        public int expGained;
          /**
           * Applies the action of the actor at order[turnIndex]. Kind 0 and kind 1 sub-kinds 0 and
           * 1 subtract damageTable amounts from column 0. Kind 1 sub-kinds 2 and 3 restore by
           * skill id. Kind 2 restores by item kind and stores the amount it computed in
           * damageTable.
           */
          private void applySkillEffect(){

					switch(actionTable[order[turnIndex]][0]) {
						case 0:
							// A stored amount of zero or less is replaced by 1 + toIndex(5) before
							// being subtracted.
							if(damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] <= 0){
								damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] = 1 + toIndex(5);
							}
							grid[actionTable[order[turnIndex]][1]][0] -= damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]];
							break;
            			case 1:
					switch(actionTable[order[turnIndex]][2]) {
						case 0:
							if(damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] <= 0){
								damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] = 1 + toIndex(5);
							}
							grid[actionTable[order[turnIndex]][1]][0] -= damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]];							
							break;

            			case 1:

							// A party-slot target makes the loop walk backRow and any other target
							// frontRow; each slot gets its own damageTable entry with the same
							// minimum rule.
							if(actionTable[order[turnIndex]][1] < partyCount){
										for(int i = 0;i < backRow.length;i++){
									if(damageTable[order[turnIndex]][backRow[i]] <= 0){
										damageTable[order[turnIndex]][backRow[i]] = 1 + toIndex(5);
									}
									grid[backRow[i]][0] -= damageTable[order[turnIndex]][backRow[i]];
										}
							}else{
										for(int i = 0;i < frontRow.length;i++){										
									if(damageTable[order[turnIndex]][frontRow[i]] <= 0){
										damageTable[order[turnIndex]][frontRow[i]] = 1 + toIndex(5);
									}
									grid[frontRow[i]][0] -= damageTable[order[turnIndex]][frontRow[i]];
										}
							}
							break;
						case 2:
							switch(actionTable[order[turnIndex]][4]) {
								case 7:
									// Skill 7 only restores a target whose column 0 is above 0,
									// then caps it at column 1.
									if(grid[actionTable[order[turnIndex]][1]][0] > 0){	
									grid[actionTable[order[turnIndex]][1]][0] += damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]];
									}
									if(grid[actionTable[order[turnIndex]][1]][0] > grid[actionTable[order[turnIndex]][1]][1]){
										grid[actionTable[order[turnIndex]][1]][0] = grid[actionTable[order[turnIndex]][1]][1];								
									}
									break;
								case 9:
									// Skill 9 sets column 0 to exactly the stored amount, even
									// from zero or below, and clears the status code and cleared
									// flag.
									grid[actionTable[order[turnIndex]][1]][0] = 0;
									grid[actionTable[order[turnIndex]][1]][0] += damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]];
{
										actorStates[actionTable[order[turnIndex]][1]][3] = 0;
										clearedFlags[actionTable[order[turnIndex]][1]] = 0;
}
									break;
							}
							break;
						case 3:
							// Skill 11 restores every slot of the target's group, capped per slot.
							if(actionTable[order[turnIndex]][4] == 11){
								if(actionTable[order[turnIndex]][1] < partyCount){
										for(int i = 0;i < backRow.length;i++){
									grid[backRow[i]][0] += damageTable[order[turnIndex]][backRow[i]];
									if(grid[backRow[i]][0] > grid[backRow[i]][1]){
											grid[backRow[i]][0] = grid[backRow[i]][1];
										}
									}						
								}else{
										for(int i = 0;i < frontRow.length;i++){
									grid[frontRow[i]][0] += damageTable[order[turnIndex]][frontRow[i]];
									if(grid[frontRow[i]][0] > grid[frontRow[i]][1]){
											grid[frontRow[i]][0] = grid[frontRow[i]][1];
										}
									}
								}
							}
							break;
					}
						// Only party actors pay: column 2 drops by elementTable[skill][level - 1],
						// so the unit's skillLevels entry for that skill must be at least 1.
						if(order[turnIndex] < partyCount){
							grid[order[turnIndex]][2] -= elementTable[actionTable[order[turnIndex]][4]][skillLevels[actorStates[order[turnIndex]][0]][actionTable[order[turnIndex]][4]] - 1];
						}
						break;
            			case 2:
							switch(actionTable[order[turnIndex]][5]) {
							case 0:
							case 1:
							case 2:
								// Item kinds 0 to 2 add column 1 times the effectScale percent
								// plus 100; with column 1 at 400 and a scale of 25 that is 100 +
								// 100 = 200. damageTable gets the amount even when the target is
								// at zero or below and nothing is applied.
								if(grid[actionTable[order[turnIndex]][1]][0] > 0){					
									grid[actionTable[order[turnIndex]][1]][0] += grid[actionTable[order[turnIndex]][1]][1] * effectScale[actionTable[order[turnIndex]][5]]/100 + 100;
									if(grid[actionTable[order[turnIndex]][1]][0] > grid[actionTable[order[turnIndex]][1]][1]){
										grid[actionTable[order[turnIndex]][1]][0] = grid[actionTable[order[turnIndex]][1]][1];								
									}
								}
								damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] = grid[actionTable[order[turnIndex]][1]][1] *  effectScale[actionTable[order[turnIndex]][5]]/100 + 100;
{								break;
}
							case 3:
								if(grid[actionTable[order[turnIndex]][1]][0] > 0){
									// Fills column 0 and adds 60% of column 3 to column 2, only
									// for targets above zero.
									grid[actionTable[order[turnIndex]][1]][0] += grid[actionTable[order[turnIndex]][1]][1];
									if(grid[actionTable[order[turnIndex]][1]][0] > grid[actionTable[order[turnIndex]][1]][1]){
										grid[actionTable[order[turnIndex]][1]][0] = grid[actionTable[order[turnIndex]][1]][1];								
									}
									grid[actionTable[order[turnIndex]][1]][2] += grid[actionTable[order[turnIndex]][1]][3] * 60/100;
									if(grid[actionTable[order[turnIndex]][1]][2] > grid[actionTable[order[turnIndex]][1]][3]){
										grid[actionTable[order[turnIndex]][1]][2] = grid[actionTable[order[turnIndex]][1]][3];								
									}
								}
								damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] = grid[actionTable[order[turnIndex]][1]][1] ;
{								break;
}
							case 4:
							case 5:
							case 6:
								// Same formula applied to columns 2 and 3; the test here is >= 0,
								// so a target whose column 2 is 0 is still restored.
								if(grid[actionTable[order[turnIndex]][1]][2] >= 0){					
									grid[actionTable[order[turnIndex]][1]][2] += grid[actionTable[order[turnIndex]][1]][3] * effectScale[actionTable[order[turnIndex]][5]]/100 + 100;
									if(grid[actionTable[order[turnIndex]][1]][2] > grid[actionTable[order[turnIndex]][1]][3]){
										grid[actionTable[order[turnIndex]][1]][2] = grid[actionTable[order[turnIndex]][1]][3];								
									}
								}
								damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] = grid[actionTable[order[turnIndex]][1]][3] * effectScale[actionTable[order[turnIndex]][5]]/100 + 100;
{								break;
}
							case 7:
								// Needs column 2 above 0; fills column 2 and adds 60% of column 1
								// to column 0, both capped.
								if(grid[actionTable[order[turnIndex]][1]][2] > 0){
									grid[actionTable[order[turnIndex]][1]][2] += grid[actionTable[order[turnIndex]][1]][3];
									if(grid[actionTable[order[turnIndex]][1]][2] > grid[actionTable[order[turnIndex]][1]][3]){
										grid[actionTable[order[turnIndex]][1]][2] = grid[actionTable[order[turnIndex]][1]][3];								
									}
								grid[actionTable[order[turnIndex]][1]][0] += grid[actionTable[order[turnIndex]][1]][1] * 60/100;									
									if(grid[actionTable[order[turnIndex]][1]][0] > grid[actionTable[order[turnIndex]][1]][1]){
										grid[actionTable[order[turnIndex]][1]][0] = grid[actionTable[order[turnIndex]][1]][1];								
									}
								}
								damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] = grid[actionTable[order[turnIndex]][1]][3] ;
{								break;
}
							case 8:
									// Sets column 0 to 15% of column 1 whatever it was before (300
									// gives 45), and clears the status code and cleared flag.
									grid[actionTable[order[turnIndex]][1]][0] = 0;
									damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] = grid[actionTable[order[turnIndex]][1]][1]  * 15/100;
									grid[actionTable[order[turnIndex]][1]][0] += damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]];
{
										actorStates[actionTable[order[turnIndex]][1]][3] = 0;
										clearedFlags[actionTable[order[turnIndex]][1]] = 0;
}
{								break;
}
							case 9:
									// Adds 40% of column 1 to column 0 and clears the status code
									// and cleared flag.
									damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] = grid[actionTable[order[turnIndex]][1]][1]  * 40/100;
									grid[actionTable[order[turnIndex]][1]][0] += damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]];
{
										actorStates[actionTable[order[turnIndex]][1]][3] = 0;
										clearedFlags[actionTable[order[turnIndex]][1]] = 0;
}
{								break;
}
							case 10:
									// Every backRow slot gets 60% of its own column 1, capped,
									// with no check on its current value.
									for(int i = 0;i < backRow.length;i++){
										damageTable[order[turnIndex]][backRow[i]] = grid[backRow[i]][1]  * 60 /100;
										grid[backRow[i]][0] += damageTable[order[turnIndex]][backRow[i]];
										if(grid[backRow[i]][0] > grid[backRow[i]][1]){
											grid[backRow[i]][0] = grid[backRow[i]][1];								
										}
									}
									break;
							case 11:
								// A flat 50 for each column, under the same conditions as item
								// kinds 0 to 2 and 4 to 6.
								if(grid[actionTable[order[turnIndex]][1]][0] > 0){	
									grid[actionTable[order[turnIndex]][1]][0] += 50;
									if(grid[actionTable[order[turnIndex]][1]][0] > grid[actionTable[order[turnIndex]][1]][1]){
										grid[actionTable[order[turnIndex]][1]][0] = grid[actionTable[order[turnIndex]][1]][1];								
									}
								}
								if(grid[actionTable[order[turnIndex]][1]][2] >= 0){					
									grid[actionTable[order[turnIndex]][1]][2] += 50;
									if(grid[actionTable[order[turnIndex]][1]][2] > grid[actionTable[order[turnIndex]][1]][3]){
										grid[actionTable[order[turnIndex]][1]][2] = grid[actionTable[order[turnIndex]][1]][3];								
									}
								}
								damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] = 50;
								break;
							default:
{								break;
}
							}



			}
	}


}
