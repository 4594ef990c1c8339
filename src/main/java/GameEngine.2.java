/*
 * Runs a turn-based battle, a roll-and-bet round and several menu animations, one tick per call to
 * updateState, with all progress held in public fields. updateState switches on the state code in
 * screenState; most battle states first step every unit's frame counter in unitFrames, then wait on timer
 * before moving screenState on. A typical action passes from -91 to -73 or -85, then to -87, and to -93
 * when a target's first stat drops to zero. The current action is always the row
 * actionOrder[turnIndex] of actionRecords. unitCount splits the unit rows into the group below
 * it and the group from it upward.
 */
import javax.microedition.lcdui.Image;

public final class GameEngine extends ImageTools {
    /**
     * Flipped between 0 and 1 by XOR on every tick of state 24.
     */
    public byte blinkPhase = 0;
    public byte[] sounds = {0, 1, 1, 0, 2, 2};
    public byte[] layout = {0, 6, 1};
    public byte[] itemFlags;
    public int quantity = 1;
    /**
     * While true, state 24 counts timer up to 3 and then holds it there.
     */
    public boolean blinking = false;
    public byte status = 0;
    public GameScreen canvas;
    public GameResources canvasView;
    /**
     * State code that updateState dispatches on; the battle states rewrite it to chain from one
     * step to the next.
     */
    public byte screenState = 1;
    /**
     * Sub-step inside a state: state 23 reads -2, 6, 7 and 8, state 21 reads 1, and state 100
     * reads 1.
     */
    public byte subState = 0;
    public byte cursor;
    public byte phase;
    public byte menuRow;
    /**
     * Per-state tick counter; a state that hands off to another usually sets it back to 0 first,
     * so the next state starts its wait from zero.
     */
    public short timer;
    /**
     * The value -1 allows states -30 and 127 to move on; any other value holds them.
     */
    public byte hoverIndex = -1;
    public int frameTicks = 0;
    /**
     * One row per unit; column 3 holds its pose, which picks its frame list in frameSelectors, and
     * column 0 indexes statTable. Pose 4 is set when the unit's first stat reaches zero, and every
     * reset loop leaves rows in pose 4 alone.
     */
    public short[][] unitTable;
    /**
     * One-shot flag: runs canvas.frameCounter through 0, 1, 2 and then clears itself.
     */
    public byte armed = 0;
    /**
     * Same one-shot pattern as armed and shares canvas.frameCounter with it, so when both are set
     * the counter moves twice in one tick.
     */
    public byte downArrowFrame = 0;
    /**
     * Set to 1 by state -69 once timer has counted down to -230; this starts the
     * canvas.frameCounter countdown.
     */
    public byte done = 0;
    public byte spellListMode = 0;
    public byte bossPhase = 0;
    /**
     * Three rows of {flag, value}. When flag is 1, states -51 and 51 pass value to updateCell and
     * clear the flag. State -76 indexes it by the acting unit, so that index must be 0 to 2.
     */
    public byte[][] cellStates = {{0, 0}, {0, 0}, {0, 0}};
    public Image background2;
    /**
     * Upper bound for the timer scroll in states -113, -88, -79 and -26.
     */
    public int scrollLimit = 0;
    public Image cachedImage;
    public byte bonusIndex;
    public byte levelIndex;
    public byte side;
    /**
     * The two picks scored in state 23: each is compared to rollSide and to rolledValue.
     */
    public byte[] chipSlots;
    public byte rolledValue;
    /**
     * Values drawn from in state 23. A draw above 5 sets rollSide 0, and any other draw sets
     * rollSide 1.
     */
    public byte[] rollTable;
    public byte rollFrame;
    public byte[] rollFrames;
    public short bonusA;
    public short bonusB;
    /**
     * The round succeeds (subState 7) when bonusA + bonusB reaches this value; otherwise subState
     * becomes 8.
     */
    public short bonusTarget;
    public byte rollSide;
    public byte frameIndex;
    public byte[] animFrames;
    public int[][] statTable;
    public int[][] unitStats;
    /**
     * Rows 0 to unitCount-1 form one group and the rows from unitCount to the end form the other.
     * Group-wide steps pick the group by comparing a unit index with this.
     */
    public byte unitCount;
    /**
     * Index into actionOrder for the action being played; set to -1 when a round of choices ends
     * or begins.
     */
    public byte turnIndex;
    /**
     * Walks the units below unitCount in state -70 and from state -51, skipping those whose first
     * stat is at or below zero.
     */
    public byte commandUnit;
    public byte activeSlot;
    /**
     * Maps the position in the turn to a unit index; that unit index is also the row of
     * actionRecords that holds its chosen action.
     */
    public byte[] actionOrder;
    public byte[] reserveIds;
    /**
     * Per-unit action. Column 0 picks the branch (0, 1 or 2), column 1 is a target unit, column 2
     * is a scope (0 is one target, 1 is a whole group, 2 and 3 take no defeat check), and column 4
     * indexes effectFrames.
     */
    public byte[][] actionRecords;
    /**
     * Value 1 makes state -51 subtract damage from that unit. Value 2 makes state -70 pause on
     * that unit before moving to the next.
     */
    public byte[] statusFlags;
    /**
     * Amount that state -51 subtracts from a unit's first stat when its status flag is 1.
     */
    public int[] damage;
    public byte[] attacked;
    /**
     * Amount added to unitStats column 5. State -51 subtracts it back when the battle ends and
     * then zeroes it, so the stat returns to its base value exactly once.
     */
    public int[] defenceBonus;
    /**
     * Amount added to unitStats column 4, which is undone the same way as defenceBonus when the
     * battle ends.
     */
    public int[] attackBonus;
    public byte[] defenceTimer;
    public byte[] attackTimer;
    /**
     * Unit rows checked for defeat when a group-wide action targets a unit at or above unitCount.
     */
    public byte[] livingEnemies;
    public byte[] livingAllies;
    /**
     * Per-unit frame position inside frameSelectors[i][pose]. It stops at the list's last index,
     * so it always stays a valid index.
     */
    public byte[] unitFrames;
    /**
     * Frame lists indexed [unit][pose]; only the length of each list is used in this code.
     */
    public byte[][][] frameSelectors;
    public byte[] itemIds;
    public byte itemIndex;
    /**
     * Effect animations indexed by actionRecords column 4; state -73 steps timer through one of
     * them.
     */
    public short[][] effectFrames;
    public byte bonusCount;
    /**
     * Frame lists indexed by bonusCount; states -72, 50 and -70 step timer through one.
     */
    public byte[][] animTable;
    public boolean turnActive;
    public boolean enemiesDead;
    /**
     * Checked after enemiesDead in state 51, so when both flags are true, state 50 is chosen.
     */
    public boolean alliesDead;
    /**
     * Set when a group-wide action leaves any unit at or below zero, which sends the flow to state
     * -93.
     */
    public boolean anyDefeated;
    public byte combo;
    public byte subPhase;

    // Advances animations and the battle flow by one tick for the current state.
    public final void updateState() {
        // The label lets inner switches leave the whole dispatch. Nothing follows the switch, so
        // break dispatch ends the tick just as return does.
        dispatch:
        switch (screenState) {
            // For these codes only the one-shot flags run. For example, with armed set and
            // frameCounter at 0, the next ticks give 1, then 2, then 0 with armed cleared.
            case -121:
            case -119:
            case -82:
            case -80:
            case -23:
            case 25:
                if (armed == 1) {
                    if (canvas.frameCounter != 2) {
                        canvas.frameCounter++;
                    } else {
                        canvas.frameCounter = 0;
                        armed = 0;
                    }
                }
                if (downArrowFrame == 1) {
                    if (canvas.frameCounter != 2) {
                        canvas.frameCounter++;
                        return;
                    }
                    canvas.frameCounter = 0;
                    downArrowFrame = 0;
                    return;
                }
                break;
            case -113:
            case -88:
            case -79:
            case -26:
                // Scrolls timer by 3 and wraps it to 0 once it reaches scrollLimit. With a limit
                // of 10 the sequence is 0, 3, 6, 9, 12, then 0, so it can overshoot by up to 2.
                if (timer < scrollLimit) {
                    timer += 3;
                } else {
                    timer = 0;
                }
                if (armed == 1) {
                    if (canvas.frameCounter != 2) {
                        canvas.frameCounter++;
                    } else {
                        canvas.frameCounter = 0;
                        armed = 0;
                    }
                }
                if (downArrowFrame == 1) {
                    if (canvas.frameCounter != 2) {
                        canvas.frameCounter++;
                        return;
                    }
                    canvas.frameCounter = 0;
                    downArrowFrame = 0;
                    return;
                }
                break;
            // Plays defeat animations. Finished units hold their last frame here, because unitFrames is
            // not reset. The action's target or group then decides when the turn moves on.
            case -93:
                for (int i = 0; i < unitTable.length; i++) {
                    // Compares with length - 1 so unitFrames stops on the last valid frame. A list of 5
                    // frames gives 0 to 4.
                    if (unitFrames[i] < frameSelectors[i][unitTable[i][3]].length - 1) {
                        unitFrames[i]++;
                    } else {
                        // Kind 0: the turn moves on only when the finished unit is the action's
                        // single target.
                        switch (actionRecords[actionOrder[turnIndex]][0]) {
                            case 0:
                                if (i == actionRecords[actionOrder[turnIndex]][1]) {
                                    resetSlots();
                                    updateWave();
                                    return;
                                }
                                break;
                            case 1:
                                switch (actionRecords[actionOrder[turnIndex]][2]) {
                                    case 0:
                                        if (i == actionRecords[actionOrder[turnIndex]][1]) {
                                            resetSlots();
                                            updateWave();
                                        }
                                        // The scan goes on to the next unit in every branch of
                                        // this inner switch, so control never falls through to the
                                        // outer default.
                                        continue;
                                    case 1:
                                        // timer goes up once for each finished unit per tick. With
                                        // three finished units it moves by 3 in one tick, and the
                                        // fifth finished count ends the turn.
                                        if (timer != 4) {
                                            timer++;
                                            continue;
                                        }
                                        resetSlots();
                                        turnActive = true;
                                        updateWave();
                                        return;
                                    default:
                                        continue;
                                }
                            default:
                                break;
                        }
                    }
                }
                return;
            // Plays the acting unit's animation. Only when that unit's list ends does the flow
            // pick the next state; other finished units loop back to frame 0.
            case -91:
                for (int i = 0; i < unitTable.length; i++) {
                    if (unitFrames[i] < frameSelectors[i][unitTable[i][3]].length - 1) {
                        unitFrames[i]++;
                    } else if (i == actionOrder[turnIndex]) {
                        // Returns every live unit to pose 0 and frame 0 before the hit or effect
                        // stage picks new poses.
                        for (int j = 0; j < unitTable.length; j++) {
                            if (unitTable[j][3] != 4) {
                                unitFrames[j] = 0;
                                unitTable[j][3] = 0;
                            }
                        }
                        switch (actionRecords[actionOrder[turnIndex]][0]) {
                            case 0:
                                screenState = -85;
                                timer = 0;
                                // Puts the single target in pose 3, so during state -85 its frames
                                // come from frameSelectors[target][3].
                                unitTable[actionRecords[actionOrder[turnIndex]][1]][3] = 3;
                                break;
                            case 1:
                                screenState = -73;
                                timer = 0;
                                break;
                            default:
                                break;
                        }
                    } else if (unitTable[i][3] != 4) {
                        unitFrames[i] = 0;
                    }
                }
                return;
            // Lets animations loop while timer waits. Starting from 0, it reaches 6 on the sixth
            // tick, and the defeat check runs on the seventh.
            case -87:
                for (int i = 0; i < unitTable.length; i++) {
                    if (unitFrames[i] < frameSelectors[i][unitTable[i][3]].length - 1) {
                        unitFrames[i]++;
                    } else if (unitTable[i][3] != 4) {
                        unitFrames[i] = 0;
                    }
                }
                if (timer < 6) {
                    timer++;
                    return;
                }
                switch (actionRecords[actionOrder[turnIndex]][0]) {
                    case 0:
                        // Clamps the target's first stat to zero, gives it pose 4 with its frame
                        // restarted, and plays its defeat in state -93. A target still above zero
                        // goes straight to resetSlots and updateWave.
                        if (unitStats[actionRecords[actionOrder[turnIndex]][1]][0] <= 0) {
                            unitStats[actionRecords[actionOrder[turnIndex]][1]][0] = 0;
                            screenState = -93;
                            unitTable[actionRecords[actionOrder[turnIndex]][1]][3] = 4;
                            unitFrames[actionRecords[actionOrder[turnIndex]][1]] = 0;
                            resetSlots();
                            break dispatch;
                        }
                        resetSlots();
                        updateWave();
                        break dispatch;
                    case 1:
                        switch (actionRecords[actionOrder[turnIndex]][2]) {
                            case 0:
                                if (unitStats[actionRecords[actionOrder[turnIndex]][1]][0] <= 0) {
                                    unitStats[actionRecords[actionOrder[turnIndex]][1]][0] = 0;
                                    screenState = -93;
                                    unitTable[actionRecords[actionOrder[turnIndex]][1]][3] = 4;
                                    unitFrames[actionRecords[actionOrder[turnIndex]][1]] = 0;
                                    resetSlots();
                                    break;
                                }
                                resetSlots();
                                updateWave();
                                break;
                            case 1:
                                // A target below unitCount means the action hit that group, so
                                // defeat is checked through livingAllies; otherwise livingEnemies is
                                // used.
                                anyDefeated = false;
                                if (actionRecords[actionOrder[turnIndex]][1] < unitCount) {
                                    for (int i = 0; i < livingAllies.length; i++) {
                                        if (unitStats[livingAllies[i]][0] <= 0) {
                                            unitStats[livingAllies[i]][0] = 0;
                                            unitTable[livingAllies[i]][3] = 4;
                                            unitFrames[livingAllies[i]] = 0;
                                            anyDefeated = true;
                                        }
                                    }
                                    if (anyDefeated) {
                                        timer = 0;
                                        resetSlots();
                                        screenState = -93;
                                        break;
                                    }
                                    resetSlots();
                                    updateWave();
                                    break;
                                }
                                for (int i = 0; i < livingEnemies.length; i++) {
                                    if (unitStats[livingEnemies[i]][0] <= 0) {
                                        unitStats[livingEnemies[i]][0] = 0;
                                        unitTable[livingEnemies[i]][3] = 4;
                                        unitFrames[livingEnemies[i]] = 0;
                                        anyDefeated = true;
                                    }
                                }
                                if (anyDefeated) {
                                    timer = 0;
                                    resetSlots();
                                    screenState = -93;
                                    break;
                                }
                                resetSlots();
                                updateWave();
                                break;
                            // Scopes 2 and 3 move on without any defeat check.
                            case 2:
                            case 3:
                                resetSlots();
                                updateWave();
                                break dispatch;
                            default:
                                break dispatch;
                        }
                        break;
                    case 2:
                        resetSlots();
                        updateWave();
                        break;
                    default:
                        break;
                }
                return;
            // Waits for the hit animation to end, then applies the action, moves to state -87 and
            // restarts timer for its wait there.
            case -85:
                for (int i = 0; i < unitTable.length; i++) {
                    if (unitFrames[i] < frameSelectors[i][unitTable[i][3]].length - 1) {
                        unitFrames[i]++;
                    } else {
                        switch (actionRecords[actionOrder[turnIndex]][0]) {
                            case 0:
                                if (i == actionRecords[actionOrder[turnIndex]][1]) {
                                    screenState = -87;
                                    resolveAction();
                                    // Checked after resolveAction, so a target that is in pose 4
                                    // at that point keeps it and is not returned to idle.
                                    if (unitTable[actionRecords[actionOrder[turnIndex]][1]][3] != 4) {
                                        unitTable[actionRecords[actionOrder[turnIndex]][1]][3] = 0;
                                    }
                                    resetSlots();
                                    timer = 0;
                                }
                                break;
                            case 1:
                                switch (actionRecords[actionOrder[turnIndex]][2]) {
                                    case 0:
                                        if (i == actionRecords[actionOrder[turnIndex]][1]) {
                                            screenState = -87;
                                            resolveAction();
                                            applyExtraEffects();
                                            if (unitTable[actionRecords[actionOrder[turnIndex]][1]][3] != 4) {
                                                unitTable[actionRecords[actionOrder[turnIndex]][1]][3] = 0;
                                            }
                                            resetSlots();
                                            timer = 0;
                                        }
                                        continue;
                                    case 1:
                                    case 2:
                                    case 3:
                                        // For group scopes, timer counts finished units up to 3
                                        // before the action is applied once and the tick ends. The
                                        // whole other group, chosen by comparing the acting unit
                                        // with unitCount, then returns to pose 0 unless its pose is 4.
                                        if (timer != 3) {
                                            timer++;
                                            continue;
                                        }
                                        screenState = -87;
                                        resolveAction();
                                        applyExtraEffects();
                                        if (actionOrder[turnIndex] < unitCount) {
                                            for (int j = unitCount; j < unitTable.length; j++) {
                                                if (unitTable[j][3] != 4) {
                                                    unitTable[j][3] = 0;
                                                }
                                            }
                                        } else {
                                            for (int j = 0; j < unitCount; j++) {
                                                if (unitTable[j][3] != 4) {
                                                    unitTable[j][3] = 0;
                                                }
                                            }
                                        }
                                        resetSlots();
                                        timer = 0;
                                        return;
                                    default:
                                        continue;
                                }
                            default:
                                break;
                        }
                    }
                }
                return;
            // Waits 16 ticks (timer 0 to 15), then goes to state -87 and clears the acting unit's
            // cell flag without calling updateCell.
            case -76:
                for (int i = 0; i < unitTable.length; i++) {
                    if (unitFrames[i] < frameSelectors[i][unitTable[i][3]].length - 1) {
                        unitFrames[i]++;
                    } else if (unitTable[i][3] != 4) {
                        unitFrames[i] = 0;
                    }
                }
                if (timer < 15) {
                    timer++;
                    return;
                }
                screenState = -87;
                resetSlots();
                timer = 0;
                cellStates[actionOrder[turnIndex]][0] = 0;
                return;
            case -75:
                for (int i = 0; i < unitTable.length; i++) {
                    if (unitFrames[i] < frameSelectors[i][unitTable[i][3]].length - 1) {
                        unitFrames[i]++;
                    } else if (unitTable[i][3] != 4) {
                        unitFrames[i] = 0;
                    }
                }
                return;
            // Plays the effect animation picked by actionRecords column 4. With 8 frames, timer
            // runs 0 to 7 and the hand-off happens on the tick it already holds 7.
            case -73:
                for (int i = 0; i < unitTable.length; i++) {
                    if (unitFrames[i] < frameSelectors[i][unitTable[i][3]].length - 1) {
                        unitFrames[i]++;
                    } else if (unitTable[i][3] != 4) {
                        unitFrames[i] = 0;
                    }
                }
                if (timer < effectFrames[actionRecords[actionOrder[turnIndex]][4]].length - 1) {
                    timer++;
                    return;
                }
                screenState = -85;
                timer = 0;
                for (int i = 0; i < unitTable.length; i++) {
                    if (unitTable[i][3] != 4) {
                        unitFrames[i] = 0;
                        unitTable[i][3] = 0;
                    }
                }
                // Scope 0 puts only the target in pose 3. Scope 1 puts every live unit of the
                // other group in pose 3. Scopes 2 and 3 leave everyone in pose 0.
                switch (actionRecords[actionOrder[turnIndex]][2]) {
                    case 0:
                        unitTable[actionRecords[actionOrder[turnIndex]][1]][3] = 3;
                        break dispatch;
                    case 1:
                        if (actionOrder[turnIndex] < unitCount) {
                            for (int i = unitCount; i < unitTable.length; i++) {
                                if (unitTable[i][3] != 4) {
                                    unitTable[i][3] = 3;
                                }
                            }
                            break dispatch;
                        }
                        for (int i = 0; i < unitCount; i++) {
                            if (unitTable[i][3] != 4) {
                                unitTable[i][3] = 3;
                            }
                        }
                        break dispatch;
                    case 2:
                    case 3:
                        for (int i = 0; i < unitTable.length; i++) {
                            if (unitTable[i][3] != 4) {
                                unitFrames[i] = 0;
                                unitTable[i][3] = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Plays the bonus animation, animTable[bonusCount], and then stays in this state with
            // timer held at its last index.
            case -72:
            case 50:
                for (int i = 0; i < unitTable.length; i++) {
                    if (unitFrames[i] < frameSelectors[i][unitTable[i][3]].length - 1) {
                        unitFrames[i]++;
                    } else if (unitTable[i][3] != 4) {
                        unitFrames[i] = 0;
                    }
                }
                if (timer < animTable[bonusCount].length - 1) {
                    timer++;
                    return;
                }
                break;
            // Unlike -72, timer stops at the last bonus frame without ending the tick, so the
            // per-unit pause below still runs.
            case -70:
                for (int i = 0; i < unitTable.length; i++) {
                    if (unitFrames[i] < frameSelectors[i][unitTable[i][3]].length - 1) {
                        unitFrames[i]++;
                    } else if (unitTable[i][3] != 4) {
                        unitFrames[i] = 0;
                    }
                }
                if (timer < animTable[bonusCount].length - 1) {
                    timer++;
                }
                // Holds on a unit with status flag 2 until canvas.frameCounter reaches 6. Its
                // record then gets column 2 set to 1 and column 5 set to 0, and commandUnit moves
                // on past units at or below zero.
                if (statusFlags[commandUnit] == 2) {
                    if (canvas.frameCounter != 6) {
                        canvas.frameCounter++;
                        return;
                    }
                    actionRecords[commandUnit][2] = 1;
                    actionRecords[commandUnit][5] = 0;
                    commandUnit++;
                    while (unitStats[commandUnit][0] <= 0) {
                        commandUnit++;
                    }
                    // Once commandUnit passes unitCount-1, every unit in that group has been
                    // handled. For example, with unitCount 3, moving from 1 past a fallen unit 2
                    // gives 3, so the choice round ends.
                    if (commandUnit > unitCount - 1) {
                        for (int i = 0; i < unitTable.length; i++) {
                            if (unitTable[i][3] != 4) {
                                unitFrames[i] = 0;
                            }
                        }
                        turnIndex = -1;
                        updateWave();
                        clearGlobalFlag();
                        return;
                    }
                    // Otherwise activeSlot starts at the first live unit at or above unitCount
                    // before selectTarget runs.
                    activeSlot = unitCount;
                    while (unitStats[activeSlot][0] <= 0) {
                        activeSlot++;
                    }
                    selectTarget();
                    clearGlobalFlag();
                    return;
                }
                break;
            // Counts timer down by one per tick to -230. From the tick that sets done,
            // canvas.frameCounter follows it down to -230.
            case -69:
                if (timer != -230) {
                    timer--;
                } else {
                    done = 1;
                }
                if (done == 1 && canvas.frameCounter != -230) {
                    canvas.frameCounter--;
                    return;
                }
                break;
            // Waits 11 ticks (timer 0 to 10), then enters state -70 with cursor set to 6.
            case -60:
                for (int i = 0; i < unitTable.length; i++) {
                    if (unitFrames[i] < frameSelectors[i][unitTable[i][3]].length - 1) {
                        unitFrames[i]++;
                    } else if (unitTable[i][3] != 4) {
                        unitFrames[i] = 0;
                    }
                }
                if (timer < 10) {
                    timer++;
                    return;
                }
                screenState = -70;
                cursor = 6;
                timer = 0;
                return;
            // After a 7-tick wait, subtracts each flagged unit's damage. Then it either ends the
            // battle or starts a new choice round at the first live unit below unitCount.
            case -51:
                for (int i = 0; i < unitTable.length; i++) {
                    if (unitFrames[i] < frameSelectors[i][unitTable[i][3]].length - 1) {
                        unitFrames[i]++;
                    } else if (unitTable[i][3] != 4) {
                        unitFrames[i] = 0;
                    }
                }
                if (timer != 6) {
                    timer++;
                    return;
                }
                for (int i = 0; i < unitTable.length; i++) {
                    if (statusFlags[i] == 1) {
                        unitStats[i][0] -= damage[i];
                    }
                }
                if (isBattleOver()) {
                    turnActive = false;
                    screenState = 51;
                    phase = 0;
                    for (int i = 0; i < cellStates.length; i++) {
                        if (cellStates[i][0] == 1) {
                            updateCell(0, cellStates[i][1], 1);
                            cellStates[i][0] = 0;
                        }
                    }
                    for (int i = 0; i < unitTable.length; i++) {
                        if (unitTable[i][3] != 4) {
                            unitFrames[i] = 0;
                        }
                    }
                    // Subtracts the bonuses first and zeroes them afterwards, so each stat is
                    // restored once. Repeating the loop would subtract zero.
                    for (int i = 0; i < unitTable.length; i++) {
                        unitStats[i][5] -= defenceBonus[i];
                        unitStats[i][4] -= attackBonus[i];
                        defenceBonus[i] = 0;
                        defenceTimer[i] = 0;
                        attackBonus[i] = 0;
                        attackTimer[i] = 0;
                        statusFlags[i] = 0;
                        attacked[i] = 0;
                    }
                    return;
                }
                turnActive = true;
                commandUnit = 0;
                while (unitStats[commandUnit][0] <= 0) {
                    commandUnit++;
                }
                selectTarget();
                turnIndex = -1;
                return;
            // timer is already 1 when this state is entered from -30, so it reaches 10 after nine
            // more ticks. The flow then moves to state -60 with turnActive set.
            case -50:
                for (int i = 0; i < unitTable.length; i++) {
                    if (unitFrames[i] < frameSelectors[i][unitTable[i][3]].length - 1) {
                        unitFrames[i]++;
                    } else if (unitTable[i][3] != 4) {
                        unitFrames[i] = 0;
                    }
                }
                timer++;
                if (timer == 10) {
                    screenState = -60;
                    turnActive = true;
                    timer = 0;
                    return;
                }
                break;
            case -30:
                // Moves on once 176 - timer * 8 goes negative, which first happens at timer 23
                // (176 - 184 = -8); at timer 22 the value is exactly 0. The increment below still
                // runs after the reset, so the next state starts at 1.
                if (hoverIndex == -1 && 176 - timer * 8 < 0) {
                    screenState = -50;
                    timer = 0;
                }
                timer++;
                return;
            case -24:
                buildTargetLists(statTable, canvasView.backgroundImage, reserveIds, 0);
                return;
            case -22:
                if (phase == 2) {
                    if (timer < 15) {
                        timer++;
                        return;
                    }
                    // Draws from randomInt(10); values 0 to 5 take the copy-back branch, and any
                    // other value sets phase 3.
                    int winsPlayer1 = randomInt(10);
                    if (winsPlayer1 < 6) {
                        for (int i = 0; i < unitCount; i++) {
                            // Copies unitStats[i].length values, so each statTable row must be at
                            // least that long.
                            System.arraycopy(unitStats[i], 0, statTable[unitTable[i][0]], 0, unitStats[i].length);
                        }
                        for (int i = 0; i < unitCount; i++) {
                            applyEquipBonus(statTable, unitTable[i][0], 1);
                        }
                        // Any unit left at or below zero gets 20 percent of column 1 into column 0
                        // and of column 3 into column 2. For example, 150 gives 30, and any value
                        // under 5 gives 0 under integer division.
                        for (int i = 0; i < unitCount; i++) {
                            if (statTable[unitTable[i][0]][0] <= 0) {
                                statTable[unitTable[i][0]][0] = (short) (statTable[unitTable[i][0]][1] * 20 / 100);
                                statTable[unitTable[i][0]][2] = (short) (statTable[unitTable[i][0]][3] * 20 / 100);
                            }
                        }
                        screenState = -22;
                        phase = 4;
                        cursor = 0;
                        break;
                    }
                    screenState = -22;
                    phase = 3;
                    return;
                }
                break;
            case -19:
                return;
            case -16:
                for (int i = 0; i < unitTable.length; i++) {
                    if (unitFrames[i] < frameSelectors[i][unitTable[i][3]].length - 1) {
                        unitFrames[i]++;
                    } else if (unitTable[i][3] != 4) {
                        unitFrames[i] = 0;
                    }
                }
                return;
            case -15:
                return;
            // timer is not advanced here, so endTurn runs only once timer has reached 4 some other
            // way.
            case -11:
                if (timer >= 4) {
                    endTurn();
                    return;
                }
                break;
            case -10:
                canvasView.resetMenu();
                return;
            // Cycles frameIndex through animFrames. While subState is 1, selectItem is called
            // again on every tick.
            case 21:
                if (frameIndex < animFrames.length - 1) {
                    frameIndex++;
                } else {
                    frameIndex = 0;
                }
                if (subState == 1) {
                    selectItem(itemIds[itemIndex]);
                    return;
                }
                break;
            case 23:
                switch (subState) {
                    case -2:
                        // Steps rollFrame through rollFrames, then draws once and moves to
                        // subState 6 with rollFrame and timer reset.
                        if (rollFrame < rollFrames.length - 1) {
                            rollFrame++;
                            break dispatch;
                        }
                        rollSide = -1;
                        timer = 0;
                        subState = 6;
                        rolledValue = rollTable[(byte) randomInt(rollTable.length)];
                        if (rolledValue > 5) {
                            rollSide = 0;
                        } else {
                            rollSide = 1;
                        }
                        rollFrame = 0;
                        break dispatch;
                    case 6:
                        if (timer != 6) {
                            timer++;
                            break dispatch;
                        }
                        // After a 7-tick wait, each pick either adds 200 when it equals rollSide,
                        // adds 400 when it is exactly one below rolledValue, or resets its total
                        // to 0. For example, a roll of 7 gives side 0, so picks {0, 6} add 200 and
                        // 400.
                        if (chipSlots[0] == rollSide) {
                            bonusA += 200;
                        } else if (rolledValue - chipSlots[0] == 1) {
                            bonusA += 400;
                        } else {
                            bonusA = 0;
                        }
                        if (chipSlots[1] == rollSide) {
                            bonusB += 200;
                        } else if (rolledValue - chipSlots[1] == 1) {
                            bonusB += 400;
                        } else {
                            bonusB = 0;
                        }
                        if (bonusA + bonusB >= bonusTarget) {
                            subState = 7;
                            break dispatch;
                        }
                        subState = 8;
                        break;
                    default:
                        break;
                }
                return;
            case 24:
                blinkPhase ^= 1;
                // Once timer reaches 3, later ticks return at the check below, and blinkPhase
                // keeps toggling.
                if (blinking && timer != 3) {
                    timer++;
                }
                if (timer == 3) {
                    return;
                }
                break;
            case 35:
                return;
            case 45:
                for (int i = 0; i < unitTable.length; i++) {
                    if (unitFrames[i] < frameSelectors[i][unitTable[i][3]].length - 1) {
                        unitFrames[i]++;
                    } else if (unitTable[i][3] != 4) {
                        unitFrames[i] = 0;
                    }
                }
                return;
            case 51:
                for (int i = 0; i < unitTable.length; i++) {
                    if (unitFrames[i] < frameSelectors[i][unitTable[i][3]].length - 1) {
                        unitFrames[i]++;
                    } else if (unitTable[i][3] != 4) {
                        unitFrames[i] = 0;
                    }
                }
                // A true enemiesDead leads to state 50. A true alliesDead leads to state 40, drops
                // cachedImage before System.gc so it can be reclaimed if nothing else holds it,
                // resets menuIndex and flushes flagged cells.
                if (enemiesDead) {
                    screenState = 50;
                    phase = 0;
                    for (int i = 0; i < unitTable.length; i++) {
                        if (unitTable[i][3] != 4) {
                            unitFrames[i] = 0;
                        }
                    }
                    return;
                }
                if (alliesDead) {
                    screenState = 40;
                    cachedImage = null;
                    for (int i = 0; i < unitTable.length; i++) {
                        if (unitTable[i][3] != 4) {
                            unitFrames[i] = 0;
                        }
                    }
                    System.gc();
                    canvasView.menuIndex = 0;
                    for (int i = 0; i < cellStates.length; i++) {
                        if (cellStates[i][0] == 1) {
                            updateCell(0, cellStates[i][1], 1);
                            cellStates[i][0] = 0;
                        }
                    }
                    return;
                }
                break;
            case 55:
                canvasView.resetMenu();
                return;
            case 65:
                buildTargetLists(statTable, actionOrder, reserveIds, 1);
                return;
            case 100:
                // Runs only when subState is 1 and timer is 1. bossPhase 0 calls endTurn and then
                // startBattle; any other value moves to state -126 and clears subState and
                // bossPhase.
                if (subState == 1 && timer == 1) {
                    finishStage();
                    timer = 0;
                    if (bossPhase == 0) {
                        endTurn();
                        startBattle();
                        return;
                    }
                    screenState = -126;
                    subState = 0;
                    bossPhase = 0;
                    return;
                }
                break;
            case 111:
                // Cycles canvas.counter through 0, 1, 2 in addition to the one-shot flags used by
                // the first case group.
                if (canvas.counter != 2) {
                    canvas.counter++;
                } else {
                    canvas.counter = 0;
                }
                if (armed == 1) {
                    if (canvas.frameCounter != 2) {
                        canvas.frameCounter++;
                    } else {
                        canvas.frameCounter = 0;
                        armed = 0;
                    }
                }
                if (downArrowFrame == 1) {
                    if (canvas.frameCounter != 2) {
                        canvas.frameCounter++;
                        return;
                    }
                    canvas.frameCounter = 0;
                    downArrowFrame = 0;
                    return;
                }
                break;
            case 127:
                // canvas.counter climbs to 29, which takes 29 ticks from 0. While hoverIndex is
                // not -1 it stays at 29 and the check repeats each tick; otherwise the canvas gets
                // waitTime 60, counter 0 and advance().
                if (canvas.counter <= 28) {
                    canvas.counter++;
                    return;
                }
                if (hoverIndex == -1) {
                    canvas.waitTime = 60;
                    canvas.counter = 0;
                    canvas.advance();
                }
                break;
            default:
                break;
        }
    }
}
