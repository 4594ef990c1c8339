/*
 * Chooses the acting unit's move and its damage, applies skill side effects, draws the battle
 * field and status panels, and runs a scrolling help list. 敌人行动 fills the actionTable and
 * damageTable rows for the unit at order[turnIndex]. 应用逻辑 then reads those same rows to set
 * statuses on the target, so the two must run in that order for one turn. Per-slot arrays are
 * shared by all of these methods: slots below partyCount are the party, and the rest are the other
 * side. resetHelpMenu sets the cursor state that onKey moves and drawHelpPanel renders.
 */
import javax.microedition.lcdui.Image;

public final class GameView extends SpriteDrawer {

    /**
     * When this is nonzero, 应用逻辑 skips the status effects of skills 1, 5, 19, 4, 12 and 21 on
     * slots at or above partyCount.
     */
    public byte encounterMode = 0;
    public byte[] altFlags = {0, 1, 1, 0, 1, 1};
    public GameCanvas host;
    public ScreenTransition avatar;
    public byte phase = 1;
    public byte cursor;
    public byte colIndex;
    public byte cursorIndex;
    public byte scrollOffset;
    /**
     * Per-slot row: [0] is a type index into groupTable, cooldowns, moveCosts and avatarIndex; [1]
     * and [2] are x and y offsets from the point (120,160); [3] is a pose, where 4 hides
     * other-side units and freezes the frame.
     */
    public short[][] actorStates;
    public Image[] bgImages = null;
    public String[] menuItems;
    public Image[] animFrames;
    public Image[] battleImages;
    public byte animateA = 0;
    public byte animateB = 0;
    public int charIndex = 0;
    public byte blinkFlag = 0;
    public Image background;
    public byte[][][][] chainData;
    public byte drawFlagB = 0;
    public byte drawFlagC = 0;
    public short[][][] tileLayers;
    /**
     * damageTable[actor][slot] holds the amount 敌人行动 computes for each slot an action reaches;
     * 应用逻辑 copies it into counters, bonusA or bonusB.
     */
    public int[][] damageTable;
    public byte[] rateTable;
    public short[] eventIds;
    public byte maxVisible;
    public Image bgImage;
    public byte animPhase;
    public byte choice;
    public String titleText;
    public short[][] frameLayout;
    public Image[] effectImages;
    public short[] cooldowns;
    /**
     * Per-slot stats: [0]/[1] feed the first bar, and [0] below 1 excludes a slot as a target;
     * [2]/[3] feed the second bar; [4] is added for the attacker; [5] is subtracted for the
     * target; [8] is shown in the enemy banner.
     */
    public int[][] grid;
    public byte partyCount;
    public byte turnIndex;
    public byte currentIndex;
    public byte enemySlot;
    public byte[] order;
    /**
     * Per-actor action row: [0] is 0 for a plain attack or 1 for a skill, [1] the target slot, [2]
     * a scope code, [3] 1 or 2 set before startAction, [4] the skill id, [6] a rate from
     * rateTable, and [7] a second multiplier read as tenths.
     */
    public byte[][] actionTable;
    /**
     * Per-slot status code. A value of 2 widens an actor's target pick to all slots, and 画角标 shows
     * an icon for 1, 2, 3 and 10.
     */
    public byte[] actionDone;
    public int[] counters;
    public byte[] categories;
    public int[] bonusA;
    public int[] bonusB;
    public byte[] hitFlags;
    public byte[] debuffFlags;
    public byte[] frontRow;
    public byte[] backRow;
    public short[][][] animData;
    public short[][][][] animSets;
    public byte[] clearedFlags;
    public byte[][][] animFrames2;
    public byte[] rewardFlags;
    public byte rateIndex;
    public byte[][] animSequences;
    public byte[] moveCosts;
    public String[] classNames;
    public String[] helpText;
    public byte rewardCount;
    public String[][] helpEntries;
    /**
     * groupTable[type] holds [0] the skill ids (first entry -1 when the type has none), [1] the
     * per-skill weights, and [2] the per-skill power added in the damage formula.
     */
    public short[][][] groupTable;
    public byte[] avatarIndex;

    // Picks the acting unit's skill and target at random and stores the expected damage.
    private void 敌人行动() {
        // weightSum is a byte, so one type's weights must total at most 127 to stay positive.
        byte weightSum = 0;
        // A first skill id of -1 means the type has no skills, so control skips to the plain
        // attack at the end.
        if (groupTable[actorStates[order[turnIndex]][0]][0][0] != -1) {
            // Rolls of 90 and up never take the plain-attack branch below, even when they exceed
            // weightSum.
            byte roll = (byte) toIndex(101);
            for (int i = 0; i < groupTable[actorStates[order[turnIndex]][0]][1].length; i++) {
                weightSum += groupTable[actorStates[order[turnIndex]][0]][1][i];
            }
            // A roll above all skill weights falls back to a plain attack.
            if (roll > weightSum && roll < 90) {
                actionTable[order[turnIndex]][0] = 0;
                actionTable[order[turnIndex]][3] = 1;
                startAction(order[turnIndex]);
                // Status 2 on the actor lets it pick any slot; otherwise it picks among party
                // slots. Each loop redraws until grid[target][0] is at least 1, so at least one
                // such slot must exist or the loop never ends.
                if (actionDone[order[turnIndex]] != 2) {
                    do {
                        actionTable[order[turnIndex]][1] = (byte) toIndex(partyCount);
                    } while (grid[actionTable[order[turnIndex]][1]][0] < 1);
                } else {
                    actionTable[order[turnIndex]][1] = (byte) toIndex(grid.length);
                    while (grid[actionTable[order[turnIndex]][1]][0] < 1) {
                        actionTable[order[turnIndex]][1] = (byte) toIndex(grid.length);
                    }
                }
                // setupHit runs first, then [6] is set, and the formula reads [6] and [7] as
                // tenths. Example: attack 30, defense 10, rate 12 and [7] 10 give 20*12/10 = 24,
                // then 24*10/10 = 24, plus toIndex(5); each division truncates.
                setupHit(actionTable[order[turnIndex]][0], charIndex, order[turnIndex], actionTable[order[turnIndex]][1]);
                actionTable[order[turnIndex]][6] = rateTable[rateIndex];
                damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] = (grid[order[turnIndex]][4]
                        - grid[actionTable[order[turnIndex]][1]][5]) * actionTable[order[turnIndex]][6] / 10
                        * actionTable[order[turnIndex]][7] / 10 + toIndex(5);
                return;
            }
            byte slot;
            // With a single weight, that one skill is used without a second draw.
            if (groupTable[actorStates[order[turnIndex]][0]][1].length == 1) {
                slot = 0;
            } else {
                byte pick = (byte) toIndex(weightSum);
                // slot is first drawn from the skill count. A draw of 2 or 3 is then replaced by a
                // weighted choice using pick; any other draw is kept as it is.
                if ((slot = (byte) toIndex(groupTable[actorStates[order[turnIndex]][0]][1].length)) == 2) {
                    if (pick < groupTable[actorStates[order[turnIndex]][0]][1][0]) {
                        slot = 0;
                    } else {
                        slot = 1;
                    }
                } else if (slot == 3) {
                    // Example with weights 30, 20 and 10: pick 12 gives slot 0, pick 40 gives slot
                    // 1, and pick 55 gives slot 2; pick exactly 30 passes neither test and also
                    // gives slot 2.
                    if (pick < groupTable[actorStates[order[turnIndex]][0]][1][0]) {
                        slot = 0;
                    } else if (pick > groupTable[actorStates[order[turnIndex]][0]][1][0]
                            && pick < groupTable[actorStates[order[turnIndex]][0]][1][0]
                                    + groupTable[actorStates[order[turnIndex]][0]][1][1]) {
                        slot = 1;
                    } else {
                        slot = 2;
                    }
                }
            }
            // charIndex now holds the chosen skill id, and rewardFlags[charIndex] selects its
            // target scope below.
            charIndex = groupTable[actorStates[order[turnIndex]][0]][0][slot];
            actionTable[order[turnIndex]][0] = 1;
            actionTable[order[turnIndex]][3] = 2;
            startAction(order[turnIndex]);
            switch (rewardFlags[charIndex]) {
                case 0:
                    // single target
                    actionTable[order[turnIndex]][4] = (byte) charIndex;
                    if (actionDone[order[turnIndex]] != 2) {
                        do {
                            actionTable[order[turnIndex]][1] = (byte) toIndex(partyCount);
                        } while (grid[actionTable[order[turnIndex]][1]][0] < 1);
                    } else {
                        actionTable[order[turnIndex]][1] = (byte) toIndex(grid.length);
                        while (grid[actionTable[order[turnIndex]][1]][0] < 1) {
                            actionTable[order[turnIndex]][1] = (byte) toIndex(grid.length);
                        }
                    }
                    setupHit(actionTable[order[turnIndex]][0], charIndex, order[turnIndex], actionTable[order[turnIndex]][1]);
                    actionTable[order[turnIndex]][6] = rateTable[rateIndex];
                    // This is the plain-attack formula with the skill power
                    // groupTable[type][2][slot] added to the attacker's value before the defense
                    // is subtracted.
                    damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] = (groupTable[actorStates[order[turnIndex]][0]][2][slot]
                            + grid[order[turnIndex]][4] - grid[actionTable[order[turnIndex]][1]][5])
                            * actionTable[order[turnIndex]][6] / 10 * actionTable[order[turnIndex]][7] / 10 + toIndex(5);
                    return;
                case 1:
                    // whole side
                    actionTable[order[turnIndex]][4] = (byte) charIndex;
                    actionTable[order[turnIndex]][2] = 1;
                    // With status 2, a drawn slot decides the side: a draw below partyCount hits
                    // the whole party, otherwise every slot from partyCount up is hit.
                    if (actionDone[order[turnIndex]] == 2) {
                        actionTable[order[turnIndex]][1] = (byte) toIndex(grid.length);
                        if (actionTable[order[turnIndex]][1] < partyCount) {
                            for (int i = 0; i < partyCount; i++) {
                                setupHit(actionTable[order[turnIndex]][0], charIndex, order[turnIndex], i);
                                actionTable[order[turnIndex]][6] = rateTable[rateIndex];
                                damageTable[order[turnIndex]][i] = (groupTable[actorStates[order[turnIndex]][0]][2][slot]
                                        + grid[order[turnIndex]][4] - grid[i][5])
                                        * actionTable[order[turnIndex]][6] / 10 * actionTable[order[turnIndex]][7] / 10 + toIndex(5);
                            }
                            return;
                        }
                        for (int i = partyCount; i < actorStates.length; i++) {
                            setupHit(actionTable[order[turnIndex]][0], charIndex, order[turnIndex], i);
                            actionTable[order[turnIndex]][6] = rateTable[rateIndex];
                            damageTable[order[turnIndex]][i] = (groupTable[actorStates[order[turnIndex]][0]][2][slot]
                                    + grid[order[turnIndex]][4] - grid[i][5])
                                    * actionTable[order[turnIndex]][6] / 10 * actionTable[order[turnIndex]][7] / 10 + toIndex(5);
                        }
                        return;
                    }
                    // Normally the target field is set to 0, and every party slot gets its own
                    // amount using that slot's defense grid[i][5].
                    actionTable[order[turnIndex]][1] = 0;
                    for (int i = 0; i < partyCount; i++) {
                        setupHit(actionTable[order[turnIndex]][0], charIndex, order[turnIndex], i);
                        actionTable[order[turnIndex]][6] = rateTable[rateIndex];
                        damageTable[order[turnIndex]][i] = (groupTable[actorStates[order[turnIndex]][0]][2][slot]
                                + grid[order[turnIndex]][4] - grid[i][5])
                                * actionTable[order[turnIndex]][6] / 10 * actionTable[order[turnIndex]][7] / 10 + toIndex(5);
                    }
                    return;
                case 2:
                    // single ally
                    actionTable[order[turnIndex]][4] = (byte) charIndex;
                    // Status 2 picks any living slot. Otherwise the pick is shifted by partyCount
                    // onto the actor's own side; for example, partyCount 3 and grid.length 6 give
                    // slots 3 to 5.
                    if (actionDone[order[turnIndex]] == 2) {
                        actionTable[order[turnIndex]][1] = (byte) toIndex(grid.length);
                        while (grid[actionTable[order[turnIndex]][1]][0] < 1) {
                            actionTable[order[turnIndex]][1] = (byte) toIndex(grid.length);
                        }
                    } else {
                        actionTable[order[turnIndex]][1] = (byte) (toIndex(grid.length - partyCount) + partyCount);
                        while (grid[actionTable[order[turnIndex]][1]][0] < 1) {
                            actionTable[order[turnIndex]][1] = (byte) (toIndex(grid.length - partyCount) + partyCount);
                        }
                    }
                    actionTable[order[turnIndex]][2] = 2;
                    // Skills 7, 14 and 17 store the raw power with no formula; any other skill
                    // breaks out and stores nothing.
                    if (actionTable[order[turnIndex]][4] == 7) {
                        damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] = groupTable[actorStates[order[turnIndex]][0]][2][slot];
                        return;
                    }
                    if (actionTable[order[turnIndex]][4] != 14 && actionTable[order[turnIndex]][4] != 17) {
                        break;
                    }
                    damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] = groupTable[actorStates[order[turnIndex]][0]][2][slot];
                    return;
                case 3:
                    // all allies
                    actionTable[order[turnIndex]][4] = (byte) charIndex;
                    actionTable[order[turnIndex]][2] = 3;
                    if (actionDone[order[turnIndex]] == 2) {
                        actionTable[order[turnIndex]][1] = (byte) toIndex(grid.length);
                        if (actionTable[order[turnIndex]][1] < partyCount) {
                            // Status 2 with a party-side draw fills the slots listed in backRow
                            // with a formula amount instead of the raw power.
                            for (int i = 0; i < backRow.length; i++) {
                                damageTable[order[turnIndex]][backRow[i]] = (groupTable[actorStates[order[turnIndex]][0]][2][slot]
                                        + grid[order[turnIndex]][4] - grid[i][5])
                                        * actionTable[order[turnIndex]][6] / 10 * actionTable[order[turnIndex]][7] / 10 + toIndex(5);
                            }
                            return;
                        }
                        for (int i = 0; i < frontRow.length; i++) {
                            damageTable[order[turnIndex]][frontRow[i]] = groupTable[actorStates[order[turnIndex]][0]][2][slot];
                        }
                        return;
                    }
                    // In the normal case the actor itself is recorded as the target, and each slot
                    // listed in frontRow gets the raw power.
                    actionTable[order[turnIndex]][1] = order[turnIndex];
                    for (int i = 0; i < frontRow.length; i++) {
                        damageTable[order[turnIndex]][frontRow[i]] = groupTable[actorStates[order[turnIndex]][0]][2][slot];
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // Types with no skills always use the plain attack, with the same targeting and formula as
        // the fallback above.
        actionTable[order[turnIndex]][0] = 0;
        actionTable[order[turnIndex]][3] = 1;
        startAction(order[turnIndex]);
        if (actionDone[order[turnIndex]] != 2) {
            do {
                actionTable[order[turnIndex]][1] = (byte) toIndex(partyCount);
            } while (grid[actionTable[order[turnIndex]][1]][0] < 1);
        } else {
            actionTable[order[turnIndex]][1] = (byte) toIndex(grid.length);
            while (grid[actionTable[order[turnIndex]][1]][0] < 1) {
                actionTable[order[turnIndex]][1] = (byte) toIndex(grid.length);
            }
        }
        setupHit(actionTable[order[turnIndex]][0], charIndex, order[turnIndex], actionTable[order[turnIndex]][1]);
        actionTable[order[turnIndex]][6] = rateTable[rateIndex];
        damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]] = (grid[order[turnIndex]][4]
                - grid[actionTable[order[turnIndex]][1]][5]) * actionTable[order[turnIndex]][6] / 10
                * actionTable[order[turnIndex]][7] / 10 + toIndex(5);
    }

    /**
     * Applies the side effect of the current actor's skill actionTable[..][4] to its recorded
     * target actionTable[..][1], using the amount 敌人行动 stored in damageTable.
     */
    private void 应用逻辑() {
        switch (actionTable[order[turnIndex]][4]) {
            case 1:
            case 5:
            case 19: {
                // Other-side targets are always affected when encounterMode is 0; party targets
                // are affected only on a roll.
                if (actionTable[order[turnIndex]][1] >= partyCount) {
                    if (encounterMode == 0) {
                        actionDone[actionTable[order[turnIndex]][1]] = 3;
                        categories[actionTable[order[turnIndex]][1]] = 2;
                        return;
                    }
                } else {
                    byte random = (byte) toIndex(100);
                    // The effect lands only for rolls in 10..20, 40..50 or 70..80 inclusive; for
                    // example, 15 lands, while 25 returns with no change.
                    if ((random < 10 || random > 20) && ((random < 40 || random > 50) && (random < 70 || random > 80))) {
                        return;
                    }
                    actionDone[actionTable[order[turnIndex]][1]] = 3;
                    categories[actionTable[order[turnIndex]][1]] = 2;
                    return;
                }
                break;
            }
            case 2: {
                // Skill 2 sets status 1 and keeps the stored amount in counters for that slot.
                actionDone[actionTable[order[turnIndex]][1]] = 1;
                categories[actionTable[order[turnIndex]][1]] = 2;
                counters[actionTable[order[turnIndex]][1]] = damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]];
                return;
            }
            // These follow the same rules as skills 1, 5 and 19, but set status 2, which widens
            // that unit's own later target picks in 敌人行动.
            case 4:
            case 12:
            case 21: {
                if (actionTable[order[turnIndex]][1] >= partyCount) {
                    if (encounterMode == 0) {
                        actionDone[actionTable[order[turnIndex]][1]] = 2;
                        categories[actionTable[order[turnIndex]][1]] = 2;
                    }
                } else {
                    byte random = (byte) toIndex(100);
                    if ((random < 10 || random > 20) && ((random < 40 || random > 50) && (random < 70 || random > 80))) {
                        return;
                    }
                    actionDone[actionTable[order[turnIndex]][1]] = 2;
                    categories[actionTable[order[turnIndex]][1]] = 2;
                    return;
                }
                break;
            }
            case 14: {
                // The stored amount is kept in bonusB and added to the target's grid[..][4];
                // debuffFlags set to 4 makes 画角标 show its icon.
                bonusB[actionTable[order[turnIndex]][1]] = damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]];
                grid[actionTable[order[turnIndex]][1]][4] += bonusB[actionTable[order[turnIndex]][1]];
                debuffFlags[actionTable[order[turnIndex]][1]] = 4;
                return;
            }
            case 17: {
                // The stored amount is kept in bonusA and added to the target's grid[..][5];
                // hitFlags set to 4 makes 画角标 show its icon.
                bonusA[actionTable[order[turnIndex]][1]] = damageTable[order[turnIndex]][actionTable[order[turnIndex]][1]];
                grid[actionTable[order[turnIndex]][1]][5] += bonusA[actionTable[order[turnIndex]][1]];
                hitFlags[actionTable[order[turnIndex]][1]] = 4;
            }
        }
    }

    /**
     * Draws the status icons of currentIndex. Both flag icons can appear, but only one actionDone
     * icon is drawn, checked in the order 3, 10, 2, 1. Coordinates are relative to the translation
     * set by 画血蓝, and anchor 20 is TOP|LEFT in MIDP Graphics.
     */
    private void 画角标() {
        if (hitFlags[currentIndex] != 0) {
            graphics.drawImage(effectImages[0], 115, 168, 20);
        }
        if (debuffFlags[currentIndex] != 0) {
            graphics.drawImage(effectImages[5], 100, 168, 20);
        }
        if (actionDone[currentIndex] == 3) {
            graphics.drawImage(effectImages[4], 116, 187, 20);
            return;
        }
        if (actionDone[currentIndex] == 10) {
            graphics.drawImage(effectImages[2], 116, 187, 20);
            return;
        }
        if (actionDone[currentIndex] == 2) {
            graphics.drawImage(effectImages[3], 116, 187, 20);
            return;
        }
        if (actionDone[currentIndex] == 1) {
            graphics.drawImage(effectImages[1], 116, 187, 20);
        }
    }

    public final void loadHelpText() {
        // helpText is parsed from data chunk 8, with readPos set to 2 before readStringArray reads
        // it.
        byte[] chunk = readDataChunk(8);
        readPos = 2;
        helpText = readStringArray(chunk);
    }

    private void 画文信() {
        // Party slots are drawn as animated frames at (120,160) plus the slot offset; the frame
        // index clearedFlags[i] is advanced by 图片处理.
        for (int i = 0; i < actorStates.length; i++) {
            if (i < partyCount) {
                drawScrollingFrame(graphics, bgImages[i], animData[cooldowns[actorStates[i][0]]], animSets[cooldowns[actorStates[i][0]]],
                        animFrames2[i][actorStates[i][3]][clearedFlags[i]], 120 + actorStates[i][1], 160 + actorStates[i][2]);
            } else {
                int actorShift = 0;
                int targetShift = 0;
                // Other-side units in pose 4 are not drawn at all; the rest use anchor 33,
                // BOTTOM|HCENTER.
                if (actorStates[i][3] != 4) {
                    // the acting enemy steps right, its target steps left
                    if (phase == -91 && i == order[turnIndex]) {
                        actorShift = 1;
                    }
                    if (phase == -85 && i == actionTable[order[turnIndex]][1]) {
                        targetShift = 1;
                    }
                    // Example: with phase -91 and i the actor at x offset 10, the unit is drawn at
                    // x 138 instead of 130.
                    graphics.drawImage(bgImages[i], 120 + actorStates[i][1] + actorShift * 8 + targetShift * -8, 160 + actorStates[i][2], 33);
                }
            }
        }
    }

    private void 画血蓝() {
        // All panel drawing is translated by (32,100), and 画角标 relies on this; the translate back
        // at the end must stay paired with this one.
        graphics.translate(32, 100);
        graphics.drawImage(battleImages[0], 0, 160, 20);
        // The second image is picked by the first entry of animSequences[rateIndex].
        graphics.drawImage(battleImages[animSequences[rateIndex][0]], 140, 170, 20);
        画角标();
        graphics.drawImage(avatar.avatarImages[avatarIndex[actorStates[currentIndex][0]]], 24, 204, 33);
        // Each bar takes a current and a maximum value from grid: [0]/[1] for the first bar, then
        // [2]/[3] for the second.
        drawBar2(48, 183, grid[currentIndex][0], grid[currentIndex][1], 0, 46);
        drawBar2(48, 196, grid[currentIndex][2], grid[currentIndex][3], 1, 46);
        drawCounts(currentIndex, 54, 175, 0);
        graphics.translate(-32, -100);
    }

    private void 画敌信() {
        // Top banner for enemySlot: the class name is looked up through moveCosts, followed by
        // grid[enemySlot][8] and a level suffix.
        drawDialog("", 0, 0, 240, 22, 1);
        graphics.setColor(0);
        String label = new StringBuffer().append(classNames[moveCosts[actorStates[enemySlot][0]]]).append(" ").append(grid[enemySlot][8]).append(" 级").toString();
        drawText(graphics, label, 12, 4, 20);
        // The bar is placed after the text at 20 pixels per character; a 5-character label puts
        // the bar at x 112 and the counts at 122.
        drawBar2(12 + label.length() * 20, 10, grid[enemySlot][0], grid[enemySlot][1], 0, 46);
        drawCounts(enemySlot, 22 + label.length() * 20, 8, 1);
    }

    private void 图片处理() {
        // Advances each slot's frame index in clearedFlags. At the last frame it wraps to 0,
        // except in pose 4, where it stays on the last frame; for example, 3 frames cycle 0, 1, 2,
        // 0.
        for (int i = 0; i < actorStates.length; i++) {
            if (clearedFlags[i] >= animFrames2[i][actorStates[i][3]].length - 1) {
                if (actorStates[i][3] != 4) {
                    clearedFlags[i] = 0;
                }
            } else {
                clearedFlags[i] = (byte) (clearedFlags[i] + 1);
            }
        }
    }

    public final void reloadImages() {
        // Old image references are released and nulled before loading. animFrames becomes one
        // image from /donghua/0.png, and host.menuImages gets six images from /menu/0.png to
        // /menu/5.png.
        updateMenu();
        this.host.releaseImages();
        this.bgImage = null;
        this.menuItems = null;
        this.animFrames = null;
        this.animFrames = new Image[1];
        this.host.menuImages = new Image[6];
        for (int i = 0; i < this.animFrames.length; i++) {
            this.animFrames[i] = GameCanvas.loadImage(new StringBuffer().append("/donghua/").append(i).append(".png").toString());
        }
        for (int i2 = 0; i2 < this.host.menuImages.length; i2++) {
            this.host.menuImages[i2] = GameCanvas.loadImage(new StringBuffer().append("/menu/").append(i2).append(".png").toString());
        }
        loadFrameImages();
    }

    public final void resetHelpMenu() {
        // Phase -113 is the help state. Cursor and scroll start at the top with three visible
        // rows, and the first entry's text is shown.
        phase = -113;
        cursorIndex = 0;
        scrollOffset = 0;
        maxVisible = 3;
        host.tick = 0;
        avatar.showText(helpEntries[cursorIndex][1], 138);
        avatar.frameCount = 4;
    }

    public final void onKey(int key) {
        switch (key) {
            // Key -1 moves back; from the first entry it wraps to the last and scrolls to show the
            // last page. For example, 5 entries and 3 visible rows give cursor 4 and scroll 2.
            case -1: {
                clearKeyLatch();
                if (cursorIndex > 0) {
                    cursorIndex--;
                } else {
                    cursorIndex = (byte) (helpEntries.length - 1);
                    scrollOffset = (byte) (helpEntries.length - maxVisible);
                }
                // Keeps the cursor inside the window from scrollOffset to
                // scrollOffset+maxVisible-1.
                if (cursorIndex < scrollOffset) scrollOffset--;
                avatar.showText(helpEntries[cursorIndex][1], 138);
                animateA = 1;
                break;
            }

            // Key -2 moves forward and wraps to the top. For example, cursor 2 moving to 3 with
            // scroll 0 and 3 visible rows pushes scroll to 1.
            case -2: {
                clearKeyLatch();
                if (cursorIndex < helpEntries.length - 1) {
                    cursorIndex++;
                } else {
                    cursorIndex = 0;
                    scrollOffset = 0;
                }
                if (cursorIndex - scrollOffset >= maxVisible) scrollOffset++;
                avatar.showText(helpEntries[cursorIndex][1], 138);
                animateB = 1;
                break;
            }
            default: {
                // On exit from host state 60, the main menu is shown and background and avatar are
                // nulled, so drawHelpPanel must not run afterwards. Otherwise leaveScene runs and
                // the visible row count goes back to 4.
                if (isSpecialKey() || key == -7) {
                    if (host.state == 60) {
                        host.showMainMenu();
                        background = null;
                        avatar = null;
                    } else {
                        leaveScene();
                        maxVisible = 4;
                        cursorIndex = 0;
                    }
                    clearKeyLatch();
                }
            }
        }
    }

    public final void drawHelpPanel() {
        // Fills the panel, then draws rows from scrollOffset until maxVisible rows are shown or
        // the entries run out.
        graphics.setColor(9939349);
        graphics.fillRect(18, 14, 204, 292);
        drawScrollingFrame(graphics, background, frameLayout, tileLayers, 19, 120, 160);
        drawOutlinedText("帮助列表", 120, 19, 1);
        byte y = 47;
        int shown = 0;
        int row = scrollOffset;
        while (row < helpEntries.length) {
            if (row == cursorIndex) {
                // The highlight frame's y reduces to y+18 and the text's y to y+10, so the first
                // row at y 47 gets its frame at 65 and its text at 57.
                drawScrollingFrame(graphics, background, frameLayout, tileLayers, 17, 120, y + 160 - 80 - 22 - 40);
                graphics.setColor(0);
                drawText(graphics, helpEntries[row][0], 120, y - 6 - 2 + 18, 17);
            } else {
                graphics.setColor(6710886);
            }
            drawText(graphics, helpEntries[row][0], 120, y - 6 - 2 + 18, 17);
            shown++;
            // Rows are spaced 22 pixels apart.
            if (shown >= maxVisible) break;
            row++;
            y += 22;
        }
        graphics.setColor(3284998);
        avatar.setPosition(24, 170, 1);
        drawIcon(0, 120, 44);
        drawIcon(1, 120, 148);
        drawRightKey();
    }
}
