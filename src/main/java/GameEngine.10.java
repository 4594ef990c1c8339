/*
 * Runs a turn-based battle between two groups of units kept in shared per-unit arrays: indices
 * below unitCount form one side and the rest form the other. updateTurnOrder rebuilds the per-side
 * lists of living units and sorts actionOrder by priority. pickAction then prepares the acting
 * unit's record and pre-computes its amount in damageTable, and resolveAction applies that record
 * to unitStats. isBattleOver reports whether either side has no unit above zero. Every step finds
 * the actor as actionOrder[turnIndex], so the sort and turnIndex must be settled before the
 * others run; the class also loads data tables, rolls a random layout, grows a wrapping bonus and
 * loads six icons.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * randomInt, readDataFile, readPos and the table readers used below are not declared here, so they
 * come from ImageTools or its ancestors.
 */
public final class GameEngine extends ImageTools
{

    public String[][] itemNames;
    public byte[] multiLoByte1;
    public short[][] equipSlots = {
            {-1, -1, -1, -1},
            {-1, -1, -1, -1},
            {-1, -1, -1, -1},
            {-1, -1, -1, -1}
    };

    public int quantity = 1;
    public byte mode2;
    public byte phase;
    public byte count;
    /**
     * Per-unit rows: column 0 selects the spellLevels row, and column 3 is zeroed when a kind-2
     * case resets a unit's column 0.
     */
    public short[][] unitTable;

    private RecordStore recordStore;

    public Image arrowImage;
    public int chosenSpell;
    public byte defaultSlot;
    /**
     * Indexed [actor][target]; it holds the amount pickAction computed for resolveAction to apply,
     * and after a kind-2 action it holds the amount restored.
     */
    public int[][] damageTable;
    /**
     * Tenths applied in the damage formula and chosen by bonusCount: 10 leaves the base unchanged,
     * 7 gives 70 percent and 15 gives 150 percent, so bonusCount must stay in 0..2.
     */
    public byte[] powerScale = {10, 7, 15};

    /**
     * Scratch sort keys for updateTurnOrder, indexed by unit rather than by position.
     */
    public short[] hiScores;
    public Image[] backImages;
    /**
     * Per-unit values: restoring paths keep column 0 at or below column 1 and column 2 at or below
     * column 3. Column 4 is the actor's term and column 5 the target's term in the damage formula,
     * and column 12 is the turn-order score. A unit whose column 0 is below 1 is treated as down.
     */
    public int[][] unitStats;
    /**
     * Every side test compares a unit index with this value, and the (byte) casts used on indices
     * assume at most 127 units.
     */
    public byte unitCount;
    /**
     * A position in actionOrder, not a unit index; actionOrder[turnIndex] is the unit that acts.
     */
    public byte turnIndex;
    public byte[] actionOrder;


    /**
     * One record per unit: [0] action kind, [1] target, [2] sub-kind for kind 1, [3] set to 1 for
     * random actions, [4] row into the level, cost and bonus tables, [5] effect selector for kind
     * 2, [6] power in tenths, [7] a second multiplier in tenths.
     */
    public byte[][] actionRecords;

    /**
     * A value of 2 makes pickAction give that unit a random kind-0 target, which may be on either
     * side.
     */
    public byte[] statusFlags;
    /**
     * Living units at or above unitCount, rebuilt by updateTurnOrder; group actions aimed at that
     * side walk this list.
     */
    public byte[] livingEnemies;
    /**
     * Living units below unitCount, rebuilt the same way and walked by group actions aimed at that
     * side.
     */
    public byte[] livingAllies;
    /**
     * Cleared for a unit when a kind-2 case resets its column 0.
     */
    public byte[] unitFrames;

    /**
     * Zero makes initLayout draw its three picks with randomInt(18); any other value uses
     * randomInt(7).
     */
    public byte confirmFlag;

    public int pickA;
    public int pickB;
    public int pickC;
    public int rainCount;

    public int rowOffset;
    public int colOffset;
    public int formation;

    /**
     * Three rows of [pick, value, flag]; exactly one row has flag 1, and that row carries
     * rainCount.
     */
    public int[][] layout;

    /**
     * Grown by gainEnergy and reset to 0 once it passes 150.
     */
    public short bonus;
    /**
     * A single call counter shared by every kind in gainEnergy.
     */
    public int elapsed;
    public short[][][] dataTables;

    /**
     * When set, isBattleOver ignores the upper-side check, so only a downed lower side ends the
     * battle.
     */
    public boolean battleEnded;

    /**
     * Read by loadTables but not used by any code here.
     */
    public short[][] costTable;

    /**
     * Indexed by unitTable[unit][0] and then record [4]; each entry is used minus 1 as a column
     * index, so entries start at 1. loadTables does not fill it.
     */
    public short[][] spellLevels;
    public String[] labels2;
    /**
     * Indexed by record [4] and then level minus 1; this amount is taken from the actor's column 2
     * after a kind-1 action.
     */
    public short[][] spellCosts;

    /**
     * A flat amount added to the actor's column 4 in the kind-1 damage formula, indexed like
     * spellCosts.
     */
    public short[][] spellPower;
    public String[][] descriptions;

    public byte bonusCount;
    /**
     * Set by isBattleOver; true means that no scanned unit on that side was above 0.
     */
    public boolean enemiesDead;
    public boolean alliesDead;
    /**
     * The exclusive upper bound of the upper-side scan in isBattleOver.
     */
    public int unitTotal;

    public byte flagAi;
    /**
     * Percentages indexed by record [5] in kind-2 cases 0-2 and 4-6, so the array needs at least
     * seven entries.
     */
    public int[] bonusTable;

    public byte dropCount;
    /**
     * A per-actor whole-number multiplier in the kind-0 damage formula.
     */
    public byte[] attackMultipliers;
    public byte expBoost;
    public byte accessoryIndex;

    public byte actionKind;

    /**
     * Draws three distinct picks, three small random values and a formation, then writes them into
     * layout so that each row's column 1 gets a different value. The nine formation values split
     * into three groups of three, so every result fills all nine cells. For example, formation 5
     * puts rowOffset in row 0, rainCount in row 1 (marked with flag 1) and colOffset in row 2.
     */
    private void initLayout()
    {
        layout = new int[3][3];

        // Duplicates are re-rolled rather than shuffled away; each loop ends only once randomInt
        // returns a value not already taken.
        if (confirmFlag == 0)
        {
            pickA = randomInt(18);
            pickB = randomInt(18);
            pickC = randomInt(18);

            for (; pickB == pickA; )
            {
                pickB = randomInt(18);
            }

            for (; pickC == pickA || pickC == pickB; )
            {
                pickC = randomInt(18);
            }
        }
        else
        {
            pickA = randomInt(7);
            pickB = randomInt(7);
            pickC = randomInt(7);

            for (; pickB == pickA; )
            {
                pickB = randomInt(7);
            }

            for (; pickC == pickA || pickC == pickB; )
            {
                pickC = randomInt(7);
            }
        }

        // Because of the +1, rainCount is at least 1 as long as randomInt returns non-negative
        // values.
        rainCount = randomInt(3) + 1;
        rowOffset = randomInt(4);
        colOffset = randomInt(4);

        formation = randomInt(9);

        if (formation == 0 || formation == 4 || formation == 6)
        {
            layout[0][0] = pickA;
            layout[0][1] = rainCount;
            layout[1][0] = pickB;
            layout[1][1] = rowOffset;
            layout[2][0] = pickC;
            layout[2][1] = colOffset;
            layout[0][2] = 1;
            layout[1][2] = 0;
            layout[2][2] = 0;
        }
        else if (formation == 1 || formation == 8 || formation == 5)
        {
            layout[0][0] = pickA;
            layout[0][1] = rowOffset;
            layout[1][0] = pickB;
            layout[1][1] = rainCount;
            layout[2][0] = pickC;
            layout[2][1] = colOffset;
            layout[0][2] = 0;
            layout[1][2] = 1;
            layout[2][2] = 0;
        }
        else if (formation == 2 || formation == 3 || formation == 7)
        {
            layout[0][0] = pickA;
            layout[0][1] = colOffset;
            layout[1][0] = pickB;
            layout[1][1] = rowOffset;
            layout[2][0] = pickC;
            layout[2][1] = rainCount;
            layout[0][2] = 0;
            layout[1][2] = 0;
            layout[2][2] = 1;
        }
    }

    /**
     * Moves the cursor to a position set by kind and adds to bonus at a kind-dependent rate. Kind
     * 0 adds 1 on every call, kind 1 adds 2 when elapsed is even, and kind 2 adds 4 when elapsed
     * is a multiple of 3. elapsed is shared and counted before the test, so one kind's payout
     * depends on calls made with the others: kind 2 at elapsed 5 raises it to 6 and adds 4.
     */
    private void gainEnergy(int kind)
    {
        switch (kind)
        {
        case 2:
            setCursor(1);
            ++elapsed;
            if (elapsed % 3 == 0)
            {
                bonus += 4;
            }
            break;

        case 1:
            setCursor(2);
            ++elapsed;
            if (elapsed % 2 == 0)
            {
                bonus += 2;
            }
            break;

        case 0:
            setCursor(4);
            ++elapsed;
            bonus += 1;
            break;

        default:
            break;
        }
        // Passing 150 wraps to 0 instead of clamping: bonus 148 plus 4 gives 152, which becomes 0.
        // Unknown kinds still reach this check but change nothing.
        if (bonus > 150)
        {
            bonus = 0;
        }
    }

    /**
     * Reads data file 4 and fills the tables in the order they are stored. Setting readPos to 2
     * skips the first two bytes, and each reader then continues where the previous one stopped.
     * The calls must therefore stay in this order, including the one whose result is dropped.
     */
    private void loadTables()
    {
        byte[] data = readDataFile(4);
        readPos = 2;
        dataTables = readShortCube(data);
        costTable = readShortMatrix(data);
        // this table is read past and not kept
        readShortMatrix(data);
        labels2 = readStringArray(data);
        spellCosts = readShortMatrix(data);
        spellPower = readShortMatrix(data);
        descriptions = readStringMatrix(data);
    }

    // applies the chosen action of the unit whose turn it is
    private void resolveAction()
    {
        switch (actionRecords[actionOrder[turnIndex]][0])
        {
        case 0:
            // A stored amount of 0 or less, as when the target's column 5 exceeds the actor's
            // column 4, is replaced by 1 + randomInt(5), so a weak hit still lands a small amount.
            if (damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]] <= 0)
            {
                damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]] = 1 + randomInt(5);
            }
            unitStats[actionRecords[actionOrder[turnIndex]][1]][0] -= damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]];
            break;

        case 1:
            switch (actionRecords[actionOrder[turnIndex]][2])
            {
            case 0:
                if (damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]] <= 0)
                {
                    damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]] = 1 + randomInt(5);
                }
                unitStats[actionRecords[actionOrder[turnIndex]][1]][0] -= damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]];
                break;

            case 1:
                // Group attack: a target below unitCount means the lower side, so every living
                // unit in livingAllies is hit; otherwise livingEnemies is used. Each unit uses its
                // own damageTable entry, with the same small fallback.
                if (actionRecords[actionOrder[turnIndex]][1] < unitCount)
                {
                    for (int idx = 0; idx < livingAllies.length; ++idx)
                    {
                        if (damageTable[actionOrder[turnIndex]][livingAllies[idx]] <= 0)
                        {
                            damageTable[actionOrder[turnIndex]][livingAllies[idx]] = 1 + randomInt(5);
                        }
                        unitStats[livingAllies[idx]][0] -= damageTable[actionOrder[turnIndex]][livingAllies[idx]];
                    }
                    break;
                }
                for (int idx = 0; idx < livingEnemies.length; ++idx)
                {
                    if (damageTable[actionOrder[turnIndex]][livingEnemies[idx]] <= 0)
                    {
                        damageTable[actionOrder[turnIndex]][livingEnemies[idx]] = 1 + randomInt(5);
                    }
                    unitStats[livingEnemies[idx]][0] -= damageTable[actionOrder[turnIndex]][livingEnemies[idx]];
                }
                break;

            case 2:
                switch (actionRecords[actionOrder[turnIndex]][4])
                {
                case 7:
                    // Single restore: column 0 grows only while it is above 0, so a downed unit
                    // stays down, and the result is then capped at column 1.
                    if (unitStats[actionRecords[actionOrder[turnIndex]][1]][0] > 0)
                    {
                        unitStats[actionRecords[actionOrder[turnIndex]][1]][0] += damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]];
                    }
                    if (unitStats[actionRecords[actionOrder[turnIndex]][1]][0] > unitStats[actionRecords[actionOrder[turnIndex]][1]][1])
                    {
                        unitStats[actionRecords[actionOrder[turnIndex]][1]][0] = unitStats[actionRecords[actionOrder[turnIndex]][1]][1];
                    }
                    break;

                case 9:
                    // Raises the target: column 0 is zeroed and then set to the stored amount, and
                    // its unitTable column 3 and unitFrames entry are cleared.
                    unitStats[actionRecords[actionOrder[turnIndex]][1]][0] = 0;
                    unitStats[actionRecords[actionOrder[turnIndex]][1]][0] += damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]];
                    unitTable[actionRecords[actionOrder[turnIndex]][1]][3] = 0;
                    unitFrames[actionRecords[actionOrder[turnIndex]][1]] = 0;
                    break;
                }
                break;

            case 3:
                // Group restore on the target's side happens only when record [4] is 11; other
                // values apply nothing but still reach the cost step.
                if (actionRecords[actionOrder[turnIndex]][4] == 11)
                {
                    if (actionRecords[actionOrder[turnIndex]][1] < unitCount)
                    {
                        for (int idx = 0; idx < livingAllies.length; ++idx)
                        {
                            unitStats[livingAllies[idx]][0] += damageTable[actionOrder[turnIndex]][livingAllies[idx]];
                            if (unitStats[livingAllies[idx]][0] > unitStats[livingAllies[idx]][1])
                            {
                                unitStats[livingAllies[idx]][0] = unitStats[livingAllies[idx]][1];
                            }
                        }
                    }
                    else
                    {
                        for (int idx = 0; idx < livingEnemies.length; ++idx)
                        {
                            unitStats[livingEnemies[idx]][0] += damageTable[actionOrder[turnIndex]][livingEnemies[idx]];
                            if (unitStats[livingEnemies[idx]][0] > unitStats[livingEnemies[idx]][1])
                            {
                                unitStats[livingEnemies[idx]][0] = unitStats[livingEnemies[idx]][1];
                            }
                        }
                    }
                }
                break;
            }
            // Only units below unitCount pay a cost; for all others the method returns here.
            if (actionOrder[turnIndex] >= unitCount)
            {
                return;
            }
            // The cost is looked up by record [4] and the actor's level for it; level 2, for
            // example, reads column 1 of that spellCosts row. It is charged after every kind-1
            // sub-kind.
            unitStats[actionOrder[turnIndex]][2] -= spellCosts[actionRecords[actionOrder[turnIndex]][4]][spellLevels[unitTable[actionOrder[turnIndex]][0]][actionRecords[actionOrder[turnIndex]][4]] - 1];
            break;

        case 2:
            // Kind 2: record [5] picks the effect. Unlike the other kinds, the amount is worked
            // out here and written to damageTable after it is applied.
            switch (actionRecords[actionOrder[turnIndex]][5])
            {
            case 0:
            case 1:
            case 2:
                // Restores column 0 by column 1 times bonusTable[k] / 100 plus a flat 100, only
                // when column 0 is above 0. Column 1 of 500 at 30 percent gives 150 + 100 = 250.
                // damageTable keeps that full amount even when the cap or the down check cut it.
                if (unitStats[actionRecords[actionOrder[turnIndex]][1]][0] > 0)
                {
                    unitStats[actionRecords[actionOrder[turnIndex]][1]][0] += unitStats[actionRecords[actionOrder[turnIndex]][1]][1] * bonusTable[actionRecords[actionOrder[turnIndex]][5]] / 100 + 100;
                    if (unitStats[actionRecords[actionOrder[turnIndex]][1]][0] > unitStats[actionRecords[actionOrder[turnIndex]][1]][1])
                    {
                        unitStats[actionRecords[actionOrder[turnIndex]][1]][0] = unitStats[actionRecords[actionOrder[turnIndex]][1]][1];
                    }
                }
                damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]] = unitStats[actionRecords[actionOrder[turnIndex]][1]][1] * bonusTable[actionRecords[actionOrder[turnIndex]][5]] / 100 + 100;
                break;

            case 3:
                // For a unit above 0, fills column 0 up to column 1 and adds 60 percent of column
                // 3 to column 2, both capped; damageTable records column 1.
                if (unitStats[actionRecords[actionOrder[turnIndex]][1]][0] > 0)
                {
                    unitStats[actionRecords[actionOrder[turnIndex]][1]][0] += unitStats[actionRecords[actionOrder[turnIndex]][1]][1];
                    if (unitStats[actionRecords[actionOrder[turnIndex]][1]][0] > unitStats[actionRecords[actionOrder[turnIndex]][1]][1])
                    {
                        unitStats[actionRecords[actionOrder[turnIndex]][1]][0] = unitStats[actionRecords[actionOrder[turnIndex]][1]][1];
                    }
                    unitStats[actionRecords[actionOrder[turnIndex]][1]][2] += unitStats[actionRecords[actionOrder[turnIndex]][1]][3] * 60 / 100;
                    if (unitStats[actionRecords[actionOrder[turnIndex]][1]][2] > unitStats[actionRecords[actionOrder[turnIndex]][1]][3])
                    {
                        unitStats[actionRecords[actionOrder[turnIndex]][1]][2] = unitStats[actionRecords[actionOrder[turnIndex]][1]][3];
                    }
                }
                damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]] = unitStats[actionRecords[actionOrder[turnIndex]][1]][1];
                break;

            case 4:
            case 5:
            case 6:
                // Uses the same formula as cases 0-2 on columns 2 and 3, but the gate is column 2
                // above 0 rather than column 0.
                if (unitStats[actionRecords[actionOrder[turnIndex]][1]][2] > 0)
                {
                    unitStats[actionRecords[actionOrder[turnIndex]][1]][2] += unitStats[actionRecords[actionOrder[turnIndex]][1]][3] * bonusTable[actionRecords[actionOrder[turnIndex]][5]] / 100 + 100;
                    if (unitStats[actionRecords[actionOrder[turnIndex]][1]][2] > unitStats[actionRecords[actionOrder[turnIndex]][1]][3])
                    {
                        unitStats[actionRecords[actionOrder[turnIndex]][1]][2] = unitStats[actionRecords[actionOrder[turnIndex]][1]][3];
                    }
                }
                damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]] = unitStats[actionRecords[actionOrder[turnIndex]][1]][3] * bonusTable[actionRecords[actionOrder[turnIndex]][5]] / 100 + 100;
                break;

            case 7:
                // Gated on column 2 above 0: fills column 2 up to column 3 and adds 60 percent of
                // column 1 to column 0, both capped.
                if (unitStats[actionRecords[actionOrder[turnIndex]][1]][2] > 0)
                {
                    unitStats[actionRecords[actionOrder[turnIndex]][1]][2] += unitStats[actionRecords[actionOrder[turnIndex]][1]][3];
                    if (unitStats[actionRecords[actionOrder[turnIndex]][1]][2] > unitStats[actionRecords[actionOrder[turnIndex]][1]][3])
                    {
                        unitStats[actionRecords[actionOrder[turnIndex]][1]][2] = unitStats[actionRecords[actionOrder[turnIndex]][1]][3];
                    }
                    unitStats[actionRecords[actionOrder[turnIndex]][1]][0] += unitStats[actionRecords[actionOrder[turnIndex]][1]][1] * 60 / 100;
                    if (unitStats[actionRecords[actionOrder[turnIndex]][1]][0] > unitStats[actionRecords[actionOrder[turnIndex]][1]][1])
                    {
                        unitStats[actionRecords[actionOrder[turnIndex]][1]][0] = unitStats[actionRecords[actionOrder[turnIndex]][1]][1];
                    }
                }
                damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]] = unitStats[actionRecords[actionOrder[turnIndex]][1]][3];
                break;

            case 8:
                // Raises the target with 15 percent of column 1: 400 gives 60. The product is
                // taken before the integer division, so odd results round down.
                unitStats[actionRecords[actionOrder[turnIndex]][1]][0] = 0;
                damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]] = unitStats[actionRecords[actionOrder[turnIndex]][1]][1] * 15 / 100;
                unitStats[actionRecords[actionOrder[turnIndex]][1]][0] += damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]];
                unitTable[actionRecords[actionOrder[turnIndex]][1]][3] = 0;
                unitFrames[actionRecords[actionOrder[turnIndex]][1]] = 0;
                break;

            case 9:
                // Raises the target with 40 percent of column 1, zeroing it first as case 8
                // does, then clears the same two flags.
                unitStats[actionRecords[actionOrder[turnIndex]][1]][0] = 0;
                damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]] = unitStats[actionRecords[actionOrder[turnIndex]][1]][1] * 40 / 100;
                unitStats[actionRecords[actionOrder[turnIndex]][1]][0] += damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]];
                unitTable[actionRecords[actionOrder[turnIndex]][1]][3] = 0;
                unitFrames[actionRecords[actionOrder[turnIndex]][1]] = 0;
                break;

            case 10:
                // Ignores the chosen target and gives every living lower-side unit 60 percent of
                // its own column 1, capped at that column.
                for (int idx = 0; idx < livingAllies.length; ++idx)
                {
                    damageTable[actionOrder[turnIndex]][livingAllies[idx]] = unitStats[livingAllies[idx]][1] * 60 / 100;
                    unitStats[livingAllies[idx]][0] += damageTable[actionOrder[turnIndex]][livingAllies[idx]];
                    if (unitStats[livingAllies[idx]][0] > unitStats[livingAllies[idx]][1])
                    {
                        unitStats[livingAllies[idx]][0] = unitStats[livingAllies[idx]][1];
                    }
                }

                break;

            case 11:
                // Adds a flat 50 to column 0 and to column 2 where each is above 0, each capped;
                // damageTable records 50 even when less was added.
                if (unitStats[actionRecords[actionOrder[turnIndex]][1]][0] > 0)
                {
                    unitStats[actionRecords[actionOrder[turnIndex]][1]][0] += 50;
                    if (unitStats[actionRecords[actionOrder[turnIndex]][1]][0] > unitStats[actionRecords[actionOrder[turnIndex]][1]][1])
                    {
                        unitStats[actionRecords[actionOrder[turnIndex]][1]][0] = unitStats[actionRecords[actionOrder[turnIndex]][1]][1];
                    }
                }
                if (unitStats[actionRecords[actionOrder[turnIndex]][1]][2] > 0)
                {
                    unitStats[actionRecords[actionOrder[turnIndex]][1]][2] += 50;
                    if (unitStats[actionRecords[actionOrder[turnIndex]][1]][2] > unitStats[actionRecords[actionOrder[turnIndex]][1]][3])
                    {
                        unitStats[actionRecords[actionOrder[turnIndex]][1]][2] = unitStats[actionRecords[actionOrder[turnIndex]][1]][3];
                    }
                }
                damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]] = 50;
                break;
            }

            break;
        }
    }

    /**
     * Prepares the acting unit's record before resolveAction runs. A lower-side unit with
     * statusFlags 2 gets a random kind-0 target. Other lower-side units with a single-target
     * attack keep their target unless it is down, in which case a living upper-side unit is drawn.
     * Units at or above unitCount are handed to planEnemyTurn.
     */
    private void pickAction()
    {
        if (actionOrder[turnIndex] < unitCount)
        {
            if (statusFlags[actionOrder[turnIndex]] == 2)
            {
                // Any unit may be drawn, the actor included. rollRarity gets only the actor and
                // runs before the target is final, while computeResult runs after the re-roll;
                // that loop ends only on a unit whose column 0 is at least 1.
                actionRecords[actionOrder[turnIndex]][1] = (byte) randomInt(unitStats.length);
                actionRecords[actionOrder[turnIndex]][0] = 0;
                actionRecords[actionOrder[turnIndex]][3] = 1;
                rollRarity(actionOrder[turnIndex]);
                for (; unitStats[actionRecords[actionOrder[turnIndex]][1]][0] < 1; )
                {
                    actionRecords[actionOrder[turnIndex]][1] = (byte) randomInt(unitStats.length);
                }
                computeResult(actionRecords[actionOrder[turnIndex]][0], chosenSpell, actionOrder[turnIndex], actionRecords[actionOrder[turnIndex]][1]);

                // Damage is (actor column 4 - target column 5) * power / 10 * attackMultipliers * record
                // [7] / 10 + randomInt(5), evaluated left to right in integers. With 40 and 25,
                // power 10, attackMultipliers 1 and record [7] 10: 15 * 10 / 10 = 15, then 15 * 1 * 10 /
                // 10 = 15, plus the random part.
                actionRecords[actionOrder[turnIndex]][6] = powerScale[bonusCount];
                damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]] = (unitStats[actionOrder[turnIndex]][4] - unitStats[actionRecords[actionOrder[turnIndex]][1]][5]) * actionRecords[actionOrder[turnIndex]][6] / 10 * attackMultipliers[unitTable[actionOrder[turnIndex]][0]] * actionRecords[actionOrder[turnIndex]][7] / 10 + randomInt(5);
            }
            else if (actionRecords[actionOrder[turnIndex]][0] == 0 || (actionRecords[actionOrder[turnIndex]][0] == 1 && actionRecords[actionOrder[turnIndex]][2] == 0))
            {
                // A living target keeps whatever damageTable already holds for it; only a downed
                // target leads to a new draw and a recomputation.
                if (unitStats[actionRecords[actionOrder[turnIndex]][1]][0] < 1)
                {
                    // Offsetting the draw by unitCount keeps the new target on the upper side;
                    // with no living unit left there the plan is kept.
                    byte alive = unitCount;
                    while (alive < unitStats.length && unitStats[alive][0] < 1) alive++;
                    if (alive == unitStats.length) return;
                    actionRecords[actionOrder[turnIndex]][1] = (byte) (randomInt(unitStats.length - unitCount) + unitCount);
                    for (; unitStats[actionRecords[actionOrder[turnIndex]][1]][0] < 1; )
                    {
                        actionRecords[actionOrder[turnIndex]][1] = (byte) (randomInt(unitStats.length - unitCount) + unitCount);
                    }
                    computeResult(actionRecords[actionOrder[turnIndex]][0], chosenSpell, actionOrder[turnIndex], actionRecords[actionOrder[turnIndex]][1]);
                    actionRecords[actionOrder[turnIndex]][6] = powerScale[bonusCount];
                    if (actionRecords[actionOrder[turnIndex]][0] == 0)
                    {
                        damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]] = (unitStats[actionOrder[turnIndex]][4] - unitStats[actionRecords[actionOrder[turnIndex]][1]][5]) * actionRecords[actionOrder[turnIndex]][6] / 10 * attackMultipliers[unitTable[actionOrder[turnIndex]][0]] * actionRecords[actionOrder[turnIndex]][7] / 10 + randomInt(5);
                    }
                    else if (actionRecords[actionOrder[turnIndex]][0] == 1 && (actionRecords[actionOrder[turnIndex]][2] != 1 || actionRecords[actionOrder[turnIndex]][2] != 3 || actionRecords[actionOrder[turnIndex]][2] != 2))
                    {
                        // The kind-1 form adds spellPower's amount for record [4] at the actor's
                        // level before subtracting the target's column 5, and it has no attackMultipliers
                        // factor.
                        damageTable[actionOrder[turnIndex]][actionRecords[actionOrder[turnIndex]][1]] = (spellPower[actionRecords[actionOrder[turnIndex]][4]][spellLevels[unitTable[actionOrder[turnIndex]][0]][actionRecords[actionOrder[turnIndex]][4]] - 1] + unitStats[actionOrder[turnIndex]][4] - unitStats[actionRecords[actionOrder[turnIndex]][1]][5]) * actionRecords[actionOrder[turnIndex]][6] / 10 * actionRecords[actionOrder[turnIndex]][7] / 10 + randomInt(5);
                    }
                }
            }
        }
        else
        {
            planEnemyTurn();
        }
    }

    /**
     * Returns true when every scanned unit on either side has column 0 at 0 or below, and leaves
     * enemiesDead and alliesDead set for the caller. The upper-side scan stops at unitTotal, not
     * at the table length.
     */
    private boolean isBattleOver()
    {
        // Each flag is set true for every slot visited and cleared at the first living unit. If
        // the range is empty, the loop never runs and the flag keeps its earlier value.
        for (byte slot = unitCount; slot < unitTotal; ++slot)
        {
            enemiesDead = true;
            if (unitStats[slot][0] > 0)
            {
                enemiesDead = false;
                break;
            }
        }

        for (byte slot = 0; slot < unitCount; ++slot)
        {
            alliesDead = true;
            if (unitStats[slot][0] > 0)
            {
                alliesDead = false;
                break;
            }
        }
        // battleEnded clears the upper-side result, so only alliesDead can then make this return
        // true.
        if (battleEnded)
        {
            enemiesDead = false;
        }

        if (alliesDead)
        {
            return true;
        }
        if (enemiesDead)
        {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the living-unit lists for both sides and then sorts actionOrder by priority. Each
     * list is sized by a counting pass and filled by a second pass, so its length equals the
     * number of units above 0, and group actions never visit a downed unit.
     */
    private void updateTurnOrder()
    {
        byte enemyAlive = 0;
        byte allyAlive = 0;

        byte outIdx;

        for (int idx = unitCount; idx < unitTable.length; ++idx)
        {
            if (unitStats[idx][0] > 0)
            {
                ++enemyAlive;
            }
        }
        livingEnemies = null;
        livingEnemies = new byte[enemyAlive];
        int idx = unitCount;

        for (outIdx = 0; idx < unitTable.length; ++idx)
        {
            if (unitStats[idx][0] > 0)
            {
                livingEnemies[outIdx] = (byte) idx;
                ++outIdx;
            }
        }

        for (int idx2 = 0; idx2 < unitCount; ++idx2)
        {
            if (unitStats[idx2][0] > 0)
            {
                ++allyAlive;
            }
        }
        livingAllies = null;
        livingAllies = new byte[allyAlive];
        int outIdx2 = 0;

        for (int idx3 = 0; idx3 < unitCount; ++idx3)
        {
            if (unitStats[idx3][0] > 0)
            {
                livingAllies[outIdx2] = (byte) idx3;
                ++outIdx2;
            }
        }

        byte slot;

        // Starts from identity order with column 12 as the key; actionOrder and hiScores must be
        // at least as long as unitStats.
        for (slot = 0; slot < unitStats.length; ++slot)
        {
            actionOrder[slot] = slot;
            hiScores[slot] = (short) unitStats[slot][12];
        }

        // Lower-side units whose queued action is kind 2, or kind 1 with sub-kind 2 or 3, move
        // ahead by 100 points.
        for (slot = 0; slot < unitCount; ++slot)
        {
            if (actionRecords[slot][0] == 2 || (actionRecords[slot][0] == 1 && (actionRecords[slot][2] == 3 || actionRecords[slot][2] == 2)))
            {
                hiScores[slot] += 100;
            }
        }

        // bubble sort: highest priority acts first
        for (byte limit = (byte) unitStats.length; limit > 0; --limit)
        {
            for (byte pos = 0; pos < limit - 1; ++pos)
            {
                if (hiScores[actionOrder[pos + 1]] > hiScores[actionOrder[pos]])
                {
                    byte tmp = actionOrder[pos];
                    actionOrder[pos] = actionOrder[pos + 1];
                    actionOrder[pos + 1] = tmp;
                }
            }
        }
    }

    /**
     * Loads six images named /buff/0.png through /buff/5.png into a new backImages array,
     * replacing the old array on every call.
     */
    public final void loadBuffIcons()
    {
        backImages = new Image[6];

        for (int idx = 0; idx < backImages.length; ++idx)
        {
            backImages[idx] = GameScreen.loadImage(new StringBuffer().append("/buff/").append(idx).append(".png").toString());
        }
    }
}
