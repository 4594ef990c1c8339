/*
 * Runs a battle-and-menu screen as a state machine keyed on phase. advanceFrame is called once per
 * frame. For the current phase it steps a frame counter (timer, host.tick or the per-actor
 * clearedFlags), and when a count runs out it moves phase on, changes actor animation states or
 * calls the round, damage and scene methods. Each turn follows a chain: the actor's animation
 * (-91), an optional effect sequence (-73), the target's reaction (-85), a pause with a defeat
 * check (-87), the defeat animation (-93), then advanceRound. Actor data lives in parallel arrays
 * indexed by actor, with indices below partyCount on one side and the rest on the other.
 */
import javax.microedition.lcdui.Image;

public final class GameView extends SpriteDrawer {
    public byte[] altFlags = {0, 1, 1, 0, 1, 1};
    public GameCanvas host;
    public ScreenTransition avatar;
    /**
     * State code that advanceFrame switches on; it is a byte, so most codes are stored as negative
     * values.
     */
    public byte phase = 1;
    public byte subState = 0;
    public byte cursor;
    public byte groupIndex;
    public byte colIndex;
    public byte activeSlot;
    public byte cursorIndex;
    /**
     * Shared per-phase frame counter; most phases reset it to 0 when they hand over, and phase -69
     * drives it down to -230.
     */
    public short timer;
    public byte keyState = -1;
    public int coins = 0;
    public short[][] actorStates;
    public String[] menuItems;
    public Image backdrop = null;
    public byte animateA = 0;
    public byte animateB = 0;
    public byte colIndex2 = 0;
    public byte battleFlag = 0;
    public byte flash = 0;
    public byte blinkFlag = 0;
    /**
     * Three rows of [flag, id]; when a row's flag is 1, battle end passes its id to addEntry(0,
     * id, 1) and clears the flag, so each row is settled at most once.
     */
    public byte[][] costTable = {{0, 0}, {0, 0}, {0, 0}};
    public Image background;
    public short[][][] tileLayers;
    public short[] eventIds;
    public int lastTick;
    public byte confirm;
    public byte exitFlag;
    public byte hintTimer;
    public byte category;
    public short[][] frameLayout;
    public int[][] stats;
    public short[] defenseTable;
    /**
     * Per-actor battle values: column 0 is tested against zero for defeat and clamped to 0, and
     * columns 5 and 4 have bonusA and bonusB subtracted at battle end.
     */
    public int[][] grid;
    public byte partyCount;
    public byte turnIndex;
    public byte currentIndex;
    public byte enemySlot;
    public byte[] order;
    public byte[] enemyIds;
    public byte[][] actionTable;
    public byte[] actionDone;
    public int[] counters;
    public byte[] categories;
    public int[] bonusA;
    public int[] bonusB;
    public byte[] hitFlags;
    public byte[] debuffFlags;
    public byte[] frontRow;
    public byte[] backRow;
    /**
     * Per-actor frame position within animFrames2[i][actorStates[i][3]]; the battle phases advance
     * it and reset it to 0 together with the state.
     */
    public byte[] clearedFlags;
    public byte[][][] animFrames2;
    public short[][] attackTable;
    public byte rateIndex;
    public byte[][] animSequences;
    public boolean battleOver;
    public boolean highEmpty;
    public boolean fullScreen;
    public boolean anyDefeated;
    public byte rewardCount;
    public byte[] avatarIndex;

    // Advances the per-frame state of the current phase.
    public final void advanceFrame() {
        switch (phase) {
            case -121:// '\207'
            case -119:// '\211'
            case -80:// '\260'
            case -23:// '\351'
            case 25: // '\031'
                // animateA and animateB share host.tick, each running it through 0, 1, 2 and
                // clearing itself on reaching 2; if both are set the tick advances twice in one
                // frame.
                if (animateA == 1) {
                    if (host.tick != 2) {
                        host.tick++;
                    } else {
                        host.tick = 0;
                        animateA = 0;
                    }
                }
                if (animateB == 1) {
                    if (host.tick != 2) {
                        host.tick++;
                    } else {
                        host.tick = 0;
                        animateB = 0;
                    }
                }
                break;

            case -113: // '\217'
            case -88: // '\250'
            case -26: // '\346'
                // The test comes before the add, so timer can overshoot before wrapping: with
                // lastTick 10 it runs 0, 3, 6, 9, 12, then 0.
                if (timer < lastTick) {
                    timer += 3;
                } else {
                    timer = 0;
                }
                if (animateA == 1) {
                    if (host.tick != 2) {
                        host.tick++;
                    } else {
                        host.tick = 0;
                        animateA = 0;
                    }
                }
                if (animateB == 1) {
                    if (host.tick != 2) {
                        host.tick++;
                    } else {
                        host.tick = 0;
                        animateB = 0;
                    }
                }
                break;

            case -93: // '\243'
                // Defeat phase: each actor's frame climbs to the last frame of its current
                // sequence, and only a finished actor is looked at for whether the round may go
                // on.
                for (int i = 0; i < actorStates.length; i++) {
                    // The count stops at the last valid index: a 5-frame sequence runs 0 to 4 and
                    // then holds.
                    if (clearedFlags[i] < animFrames2[i][actorStates[i][3]].length - 1) {
                        clearedFlags[i]++;
                    } else {
                        switch (actionTable[order[turnIndex]][0]) {
                            case 0: // '\0'
                                // For a single-target action the round goes on once the target's
                                // sequence has finished; living actors return to state 0 while
                                // those in state 4 keep their pose, and the return ends the pass.
                                if (i == actionTable[order[turnIndex]][1]) {
                                    for (int j = 0; j < actorStates.length; j++) {
                                        if (actorStates[j][3] != 4) {
                                            clearedFlags[j] = 0;
                                            actorStates[j][3] = 0;
                                        }
                                    }
                                    advanceRound();
                                    return;
                                }
                                break;

                            case 1: // '\001'
                                switch (actionTable[order[turnIndex]][2]) {
                                    case 0: // '\0'
                                        if (i == actionTable[order[turnIndex]][1]) {
                                            for (int j = 0; j < actorStates.length; j++) {
                                                if (actorStates[j][3] != 4) {
                                                    clearedFlags[j] = 0;
                                                    actorStates[j][3] = 0;
                                                }
                                            }
                                            advanceRound();
                                        }
                                        break;

                                    case 1: // '\001'
                                        // timer is bumped once for each finished actor on every
                                        // pass, so with several actors done the count to 4 can be
                                        // reached in fewer frames; battleOver is raised before
                                        // advanceRound.
                                        if (timer != 4) {
                                            timer++;
                                        } else {
                                            for (int j = 0; j < actorStates.length; j++) {
                                                if (actorStates[j][3] != 4) {
                                                    clearedFlags[j] = 0;
                                                    actorStates[j][3] = 0;
                                                }
                                            }
                                            battleOver = true;
                                            advanceRound();
                                            return;
                                        }
                                        break;
                                }
                                break;
                        }
                    }
                }

                break;

            case -91: // '\245'
                // Acting-actor phase: waits for order[turnIndex] to show its last frame, while
                // other finished living actors loop their sequences by going back to frame 0.
                for (int i = 0; i < actorStates.length; i++) {
                    if (clearedFlags[i] < animFrames2[i][actorStates[i][3]].length - 1) {
                        clearedFlags[i]++;
                    } else if (i == order[turnIndex]) {
                        for (int j = 0; j < actorStates.length; j++) {
                            if (actorStates[j][3] != 4) {
                                clearedFlags[j] = 0;
                                actorStates[j][3] = 0;
                            }
                        }

                        // Kind 0 goes straight to the reaction phase with the target in state 3;
                        // kind 1 first plays the effect sequence in phase -73.
                        switch (actionTable[order[turnIndex]][0]) {
                            case 0: // '\0'
                                phase = -85;
                                timer = 0;
                                actorStates[actionTable[order[turnIndex]][1]][3] = 3;
                                break;
                            case 1: // '\001'
                                phase = -73;
                                timer = 0;
                                break;
                        }
                    } else if (actorStates[i][3] != 4) {
                        clearedFlags[i] = 0;
                    }
                }

                break;

            case -87: // '\251'
                advanceFrames();
                // Seven frames pass (timer 0 to 6) after the effect is applied, then defeat is
                // checked. Any checked actor at or below zero is clamped to 0, put in state 4 with
                // frame 0, and phase -93 plays that sequence; otherwise the round advances at
                // once.
                if (timer < 6) {
                    timer++;
                } else {
                    switch (actionTable[order[turnIndex]][0]) {
                        case 0: // '\0'
                            if (grid[actionTable[order[turnIndex]][1]][0] <= 0) {
                                grid[actionTable[order[turnIndex]][1]][0] = 0;
                                phase = -93;
                                actorStates[actionTable[order[turnIndex]][1]][3] = 4;
                                clearedFlags[actionTable[order[turnIndex]][1]] = 0;
                                resetActorSteps();
                            } else {
                                resetActorSteps();
                                advanceRound();
                            }
                            break;
                        case 1: // '\001'
                            byte target = actionTable[order[turnIndex]][1];
                            switch (actionTable[order[turnIndex]][2]) {
                                case 0: // '\0'
                                    if (grid[actionTable[order[turnIndex]][1]][0] <= 0) {
                                        grid[actionTable[order[turnIndex]][1]][0] = 0;
                                        phase = -93;
                                        actorStates[actionTable[order[turnIndex]][1]][3] = 4;
                                        clearedFlags[actionTable[order[turnIndex]][1]] = 0;
                                        resetActorSteps();
                                    } else {
                                        resetActorSteps();
                                        advanceRound();
                                    }
                                    break;
                                case 1: // '\001'
                                    // For a whole-side action the target index picks the side to
                                    // check: a target below partyCount sends the check to backRow,
                                    // otherwise to frontRow.
                                    if (target < partyCount) {
                                        for (int i = 0; i < backRow.length; i++) {
                                            if (grid[backRow[i]][0] <= 0) {
                                                grid[backRow[i]][0] = 0;
                                                actorStates[backRow[i]][3] = 4;
                                                clearedFlags[backRow[i]] = 0;
                                                anyDefeated = true;
                                            }
                                        }
                                        // When any actor on that side fell, timer is zeroed
                                        // because phase -93 uses it as its own gate for whole-side
                                        // actions.
                                        if (anyDefeated) {
                                            timer = 0;
                                            resetActorSteps();
                                            phase = -93;
                                        } else {
                                            resetActorSteps();
                                            advanceRound();
                                        }
                                    } else {
                                        for (int i = 0; i < frontRow.length; i++) {
                                            if (grid[frontRow[i]][0] <= 0) {
                                                grid[frontRow[i]][0] = 0;
                                                actorStates[frontRow[i]][3] = 4;
                                                clearedFlags[frontRow[i]] = 0;
                                                anyDefeated = true;
                                            }
                                        }
                                        if (anyDefeated) {
                                            timer = 0;
                                            resetActorSteps();
                                            phase = -93;
                                        } else {
                                            resetActorSteps();
                                            advanceRound();
                                        }
                                    }
                                    break;
                                // Scopes 2 and 3, and action kind 2, make no defeat check and go
                                // straight on to the next turn.
                                case 2: // '\002'
                                case 3: // '\003'
                                    resetActorSteps();
                                    advanceRound();
                                    break;
                            }
                            break;
                        case 2: // '\002'
                            resetActorSteps();
                            advanceRound();
                            break;
                    }

                }
                break;

            case -85: // '\253'
                // Reaction phase: once the target's sequence has finished, phase moves to -87 and
                // the effect is applied through applySkillEffect, plus applyOutcome for kind 1.
                // The target then goes back to state 0 unless the effect has put it in state 4.
                for (int i = 0; i < actorStates.length; i++) {
                    if (clearedFlags[i] < animFrames2[i][actorStates[i][3]].length - 1) {
                        clearedFlags[i]++;
                    } else {
                        switch (actionTable[order[turnIndex]][0]) {
                            case 0: // '\0'
                                if (i == actionTable[order[turnIndex]][1]) {
                                    phase = -87;
                                    applySkillEffect();
                                    if (actorStates[actionTable[order[turnIndex]][1]][3] != 4) {
                                        actorStates[actionTable[order[turnIndex]][1]][3] = 0;
                                    }
                                    resetActorSteps();
                                    timer = 0;
                                }
                                break;

                            case 1: // '\001'
                                switch (actionTable[order[turnIndex]][2]) {
                                    case 0: // '\0'
                                        if (i == actionTable[order[turnIndex]][1]) {
                                            phase = -87;
                                            applySkillEffect();
                                            applyOutcome();
                                            if (actorStates[actionTable[order[turnIndex]][1]][3] != 4) {
                                                actorStates[actionTable[order[turnIndex]][1]][3] = 0;
                                            }

                                            resetActorSteps();
                                            timer = 0;
                                        }
                                        break;
                                    case 1: // '\001'
                                    case 2: // '\002'
                                    case 3: // '\003'
                                        // Whole-side scopes wait on timer rather than on one
                                        // target, bumped once per finished actor on each pass.
                                        // Afterwards only the opposing side is reset: indices from
                                        // partyCount up when the actor is below partyCount, else 0
                                        // to partyCount - 1.
                                        if (timer != 3) {
                                            timer++;
                                        } else {
                                            phase = -87;
                                            applySkillEffect();
                                            applyOutcome();
                                            if (order[turnIndex] < partyCount) {
                                                for (int j = partyCount; j < actorStates.length; j++) {
                                                    if (actorStates[j][3] != 4) {
                                                        actorStates[j][3] = 0;
                                                    }
                                                }
                                            } else {
                                                for (int j = 0; j < partyCount; j++) {
                                                    if (actorStates[j][3] != 4) {
                                                        actorStates[j][3] = 0;
                                                    }
                                                }
                                            }

                                            resetActorSteps();
                                            timer = 0;
                                        }
                                        break;
                                }
                                break;
                        }
                    }
                }

                break;

            case -76: // '\264'
                advanceFrames();
                // After sixteen frames (timer 0 to 15) phase moves to -87 and the acting actor's
                // costTable flag is cleared; costTable has three rows, so this phase only fits
                // actor indices 0 to 2.
                if (timer < 15) {
                    timer++;
                } else {
                    phase = -87;
                    resetActorSteps();
                    timer = 0;
                    costTable[order[turnIndex]][0] = 0;
                }
                break;

            case 45: // '-'
            case -16: // '\360'
            case -75: // '\265'
                advanceFrames();
                break;

            case -73: // '\267'
                advanceFrames();
                // timer walks the frame list attackTable[actionTable[..][4]] to its last index.
                // Then every living actor is reset and the targets are put in state 3 for the
                // reaction phase.
                if (timer < attackTable[actionTable[order[turnIndex]][4]].length - 1) {
                    timer++;
                } else {
                    phase = -85;
                    timer = 0;
                    for (int i = 0; i < actorStates.length; i++) {
                        if (actorStates[i][3] != 4) {
                            clearedFlags[i] = 0;
                            actorStates[i][3] = 0;
                        }
                    }

                    switch (actionTable[order[turnIndex]][2]) {
                        case 0: // '\0'
                            actorStates[actionTable[order[turnIndex]][1]][3] = 3;
                            break;

                        case 1: // '\001'
                            // A whole-side effect marks every living actor on the side opposite
                            // the acting actor, split at partyCount as elsewhere.
                            if (order[turnIndex] < partyCount) {
                                for (int i = partyCount; i < actorStates.length; i++) {
                                    if (actorStates[i][3] != 4) {
                                        actorStates[i][3] = 3;
                                    }
                                }
                            } else {
                                for (int i = 0; i < partyCount; i++) {
                                    if (actorStates[i][3] != 4) {
                                        actorStates[i][3] = 3;
                                    }
                                }
                            }
                            break;
                        case 2: // '\002'
                        case 3: // '\003'
                            for (int i = 0; i < actorStates.length; i++) {
                                if (actorStates[i][3] != 4) {
                                    clearedFlags[i] = 0;
                                    actorStates[i][3] = 0;
                                }
                            }
                            break;
                    }
                }

                break;

            case 50: // '2'
            case -72: // '\270'
                advanceFrames();
                // timer stops at the last index of animSequences[rateIndex] and stays there;
                // nothing in this case moves the phase on.
                if (timer < animSequences[rateIndex].length - 1) {
                    timer++;
                }

                break;

            case -70: // '\272'
                advanceFrames();
                // Once the current member's actionDone is 2, host.tick is run up to 6. Then the
                // member's actionTable row gets [2] = 1 and [5] = 0, and currentIndex moves to the
                // next actor whose grid value is above zero.
                if (actionDone[currentIndex] == 2) {
                    if (host.tick != 6) {
                        host.tick++;
                        return;
                    }
                    actionTable[currentIndex][2] = 1;
                    actionTable[currentIndex][5] = 0;
                    currentIndex++;
                    // The skip loop stops only at a row with grid[..][0] above zero, so it needs
                    // such a row at or after the new index.
                    while (grid[currentIndex][0] <= 0) {
                        currentIndex++;
                    }

                    // Past the last party index means every member has been handled, so the round
                    // starts with turnIndex reset. Otherwise enemySlot is set to the first living
                    // index from partyCount up and selectEnemy runs for the next member.
                    if (currentIndex > partyCount - 1) {
                        for (int i = 0; i < actorStates.length; i++) {
                            if (actorStates[i][3] != 4) {
                                clearedFlags[i] = 0;
                            }
                        }

                        turnIndex = -1;
                        advanceRound();

                        clearKeyLatch();
                    } else {
                        enemySlot = partyCount;
                        while (grid[enemySlot][0] <= 0) {
                            enemySlot++;
                        }
                        selectEnemy();

                        clearKeyLatch();
                    }
                }
                break;

            case -69: // '\273'
                // timer counts down one per frame to -230. After that colIndex2 is 1 and host.tick
                // counts down to -230 the same way, so the two countdowns run one after the other.
                if (timer != -230) {
                    timer--;
                } else {
                    colIndex2 = 1;
                }
                if (colIndex2 == 1 && host.tick != -230) {
                    host.tick--;
                }
                break;

            case -60: // '\304'
                advanceFrames();
                if (timer < 4) {
                    timer++;
                } else {
                    phase = -70;
                    cursor = 6;
                    timer = 0;
                }
                break;
            case -51:
                advanceFrames();
                // After seven frames, every actor whose actionDone is 1 loses counters[i] from
                // grid[i][0]. sideCleared then decides between ending the battle (phase 51) and
                // returning to selection for the first living actor with battleOver set.
                if (timer != 6) {
                    timer++;
                } else {
                    for (int i = 0; i < actorStates.length; i++) {
                        if (actionDone[i] == 1) {
                            grid[i][0] -= counters[i];
                        }
                    }
                    if (sideCleared()) {
                        battleOver = false;
                        phase = 51;
                        activeSlot = 0;
                        // Flagged costTable rows are settled here and their flags cleared, so the
                        // same settling in phase 51 cannot pass a row to addEntry a second time.
                        for (int i = 0; i < costTable.length; i++) {
                            if (costTable[i][0] == 1) {
                                addEntry(0, costTable[i][1], 1);
                                costTable[i][0] = 0;
                            }
                        }
                        for (int i = 0; i < actorStates.length; i++) {
                            if (actorStates[i][3] != 4) {
                                clearedFlags[i] = 0;
                            }
                        }
                        // bonusA and bonusB are subtracted from grid columns 5 and 4 and then
                        // zeroed, so each amount is removed exactly once; the per-actor flags are
                        // also cleared for the next battle.
                        for (int i = 0; i < actorStates.length; i++) {
                            grid[i][5] -= bonusA[i];
                            grid[i][4] -= bonusB[i];
                            bonusA[i] = 0;
                            hitFlags[i] = 0;
                            bonusB[i] = 0;
                            debuffFlags[i] = 0;
                            actionDone[i] = 0;
                            categories[i] = 0;
                        }
                    } else {
                        battleOver = true;
                        currentIndex = 0;
                        // Finds the first actor whose grid value is above zero; this needs at
                        // least one such row to stop.
                        while (grid[currentIndex][0] <= 0) {
                            currentIndex++;
                        }

                        selectEnemy();
                        turnIndex = -1;
                    }

                }
                break;

            case -50: // '\316'
                advanceFrames();
                // timer is incremented before the test, so coming from -30 at 1, nine frames pass
                // before phase -60 with battleOver raised. -60 then waits through timer 0 to 4 and
                // hands to -70 with cursor 6.
                timer++;
                if (timer == 10) {
                    phase = -60;
                    timer = 0;
                    battleOver = true;
                }
                break;

            case -30: // '\342'
                if (keyState == -1) {
                    // The position is checked only while keyState is -1. currX falls 8 per frame
                    // from 240, so at timer 31 it is 240 - 248 = -8 and phase moves to -50. timer
                    // is incremented after the reset, so -50 starts at 1.
                    int currX = 240 - timer * 8;
                    if (currX < 0) {
                        phase = -50;
                        timer = 0;
                    }
                }

                timer++;
                break;

            case -24: // '\350'
                updateReadyLists(stats, avatar.image, enemyIds, 0);
                break;

            case -22: // '\352'
                // With activeSlot 2, waits sixteen frames and then takes a toIndex(10) result.
                // Below 6, each party member's grid row is copied back into the stats row chosen
                // by actorStates[i][0] and equipment bonuses are applied again.
                if (activeSlot == 2) {
                    if (timer < 15) {
                        timer++;
                        break;
                    }
                    int roll = toIndex(10);

                    if (roll < 6) {
                        for (int i = 0; i < partyCount; i++) {
                            System.arraycopy(grid[i], 0, stats[actorStates[i][0]], 0, grid[i].length);
                        }
                        for (int i = 0; i < partyCount; i++) {
                            applyEquipBonus(stats, actorStates[i][0], 1);
                        }
                        // This runs after applyEquipBonus, so the revival values come from columns
                        // 1 and 3 as that call left them.
                        for (int i = 0; i < partyCount; i++) {
                            if (stats[actorStates[i][0]][0] <= 0) {
                                // Integer division truncates: a column value of 250 gives 50, 9
                                // gives 1, and anything below 5 gives 0.
                                stats[actorStates[i][0]][0] = (short) (stats[actorStates[i][0]][1] * 20 / 100);
                                stats[actorStates[i][0]][2] = (short) (stats[actorStates[i][0]][3] * 20 / 100);
                            }
                        }

                        // activeSlot records which branch was taken, 4 or 3, while phase stays -22
                        // so later frames see the new slot.
                        phase = -22;
                        activeSlot = 4;
                        cursor = 0;
                    } else {
                        phase = -22;
                        activeSlot = 3;
                    }
                }
                break;


            case -19: // '\355'
            case -15: // '\361'
                break;

            case -11: // '\365'
                if (timer >= 4) {
                    leaveScene();
                }
                break;

            case -10: // '\366'
                avatar.update();
                break;

            case 51: // '3'
                advanceFrames();
                // Wrap-up waits for one of two flags. highEmpty moves to phase 50. fullScreen
                // moves to phase 40, resets avatar.state, requests garbage collection and settles
                // any costTable rows still flagged.
                if (highEmpty) {
                    phase = 50;
                    activeSlot = 0;
                    for (int i = 0; i < actorStates.length; i++) {
                        if (actorStates[i][3] != 4) {
                            clearedFlags[i] = 0;
                        }
                    }
                } else if (fullScreen) {
                    phase = 40;
                    for (int i = 0; i < actorStates.length; i++) {
                        if (actorStates[i][3] != 4) {
                            clearedFlags[i] = 0;
                        }
                    }
                    System.gc();
                    avatar.state = 0;
                    for (int i = 0; i < costTable.length; i++) {
                        if (costTable[i][0] == 1) {
                            addEntry(0, costTable[i][1], 1);
                            costTable[i][0] = 0;
                        }
                    }
                }
                break;

            case 55: // '7'
                avatar.update();
                break;

            case 65: // 'A'
                updateReadyLists(stats, order, enemyIds, 1);
                break;

            case 100: // 'd'
                // Runs once, with subState 1 and timer 1; zeroing timer keeps the next frame from
                // repeating it. blinkFlag 0 leaves the scene, any other value returns to phase
                // -126 with both flags cleared, and either way game data is reloaded and
                // host.startSound(host.coins, true) is called.
                if (subState == 1 && timer == 1) {
                    timer = 0;
                    if (blinkFlag == 0) {
                        leaveScene();
                    } else {
                        phase = -126;
                        subState = 0;
                        blinkFlag = 0;
                    }
                    loadGameData();
                    host.startSound(host.coins, true);
                }
                break;

            case 111: // 'o'
                // host.frameCount cycles through 0, 1, 2; drawDressingRoom uses it to shift the
                // two backdrop images outward by up to 2 pixels.
                if (host.frameCount != 2) {
                    host.frameCount++;
                } else {
                    host.frameCount = 0;
                }

                if (animateA == 1) {
                    if (host.tick != 2) {
                        host.tick++;
                    } else {
                        host.tick = 0;
                        animateA = 0;
                    }
                }
                if (animateB == 1) {
                    if (host.tick != 2) {
                        host.tick++;
                    } else {
                        host.tick = 0;
                        animateB = 0;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns every actor not in state 4 to state 0 at frame 0; actors in state 4 keep both state
     * and frame, so a defeated pose stays on screen.
     */
    private void resetActorSteps() {
        for (int i = 0; i < actorStates.length; i++) {
            if (actorStates[i][3] != 4) {
                clearedFlags[i] = 0;
                actorStates[i][3] = 0;
            }
        }
    }

    /**
     * Draws a framed popup with frame layer 3 centred on 120,160 and one rounded row per menuItems
     * entry, 22 pixels apart from y 107. Text anchor 17 (HCENTER|TOP) centres each label on x 120,
     * and the row at cursorIndex gets the lighter fill.
     */
    private void drawMenuPopup() {
        graphics.setColor(0x60775e);
        graphics.fillRect(52, 72, 136, 174);
        graphics.setColor(0x97a995);
        graphics.fillRect(57, 72, 126, 166);
        drawShortFrame(graphics, background, frameLayout, tileLayers, 3, 120, 160);

        for (int i = 0; i < menuItems.length; i++) {
            if (i == cursorIndex) {
                graphics.setColor(0xb8ccb6);
            } else {
                graphics.setColor(0x788777);
            }
            graphics.fillRoundRect(69, 107 + i * 22, 102, 18, 4, 4);

            if (i == cursorIndex) {
                graphics.setColor(0x573e1a);
            } else {
                graphics.setColor(0x322006);
            }
            drawText(graphics, menuItems[i], 120, 108 + i * 22, 17);

            // One of two fixed labels is drawn at 144,174, chosen by host.soundOn.
            if (host.soundOn)
                drawText(graphics, "\u5f00", 144, 174, 17);
            else
                drawText(graphics, "\u5173", 144, 174, 17);
        }
    }

    /**
     * Draws the full 240 by 320 equipment panel for member order[cursor]: avatar, menu, icons,
     * stats, details, slot labels and skills, then the scrolling text and both soft-key labels.
     */
    private void drawDressingRoom() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0x60775e);
        graphics.fillRect(0, 0, 240, 320);

        graphics.setColor(0x97a995);
        graphics.fillRect(5, 5, 232, 316);
        drawShortFrame(graphics, background, frameLayout, tileLayers, 0, 120, 160);

        graphics.setColor(0x525a3c);
        graphics.fillRoundRect(7, 9, 123, 139, 4, 4);
        graphics.setColor(0x888e74);
        graphics.fillRoundRect(8, 10, 121, 137, 4, 4);
        graphics.setColor(0x525a3c);
        graphics.fillRoundRect(9, 11, 119, 90, 4, 4);

        // Anchor 33 (HCENTER|BOTTOM) puts the avatar's bottom centre at 38,66; the image is found
        // through avatarIndex from the member's actor index.
        graphics.drawImage(avatar.images[avatarIndex[order[cursor]]], 38, 66, 33);
        // The clip limits this second draw of frame layer 0 to the strip at 0,124, 40 by 20. The
        // full clip is restored right after so later drawing is not cut off.
        graphics.setClip(0, 124, 40, 20);
        drawShortFrame(graphics, background, frameLayout, tileLayers, 0, 120, 160);
        graphics.setClip(0, 0, 240, 320);

        // The backdrop images appear only when order has more than one member to page through;
        // each frame they are offset by host.frameCount in opposite directions.
        if (order.length > 1) {
            graphics.drawImage(backdrop, 10 - host.frameCount, 86, 20);
            GraphicsHelper.drawRegionFrame(backdrop, 62 + host.frameCount, 86, 20, 4);
        }

        // Menu rows sit 39 pixels apart from y 161 at x 11 with anchor 20 (TOP|LEFT); the row at
        // cursorIndex gets the highlight colour.
        for (int i = 0; i < menuItems.length; i++) {
            if (i == cursorIndex) {
                graphics.setColor(0xe4e4aa);
            } else {
                graphics.setColor(0x322006);
            }
            drawText(graphics, menuItems[i], 11, 161 + i * 39, 20);
        }

        drawIcon(0, 34, 151);
        drawIcon(1, 34, 260);
        drawStats(order[cursor]);
        drawDetails(order[cursor]);

        // Four slot labels are drawn at x 92, 26 pixels apart from y 164, all in the same dark
        // colour.
        String[] labels = {"\u6b66", "\u8863", "\u978b", "\u9970"};
        graphics.setColor(0x322006);
        for (int i = 0; i < labels.length; i++) {
            drawText(graphics, labels[i], 92, 164 + i * 26, 20);
        }
        drawSkills(order[cursor]);
        drawScrollingText(graphics);
        drawLeftKey();
        drawRightKey();
    }

}
