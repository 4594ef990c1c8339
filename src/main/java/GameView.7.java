/*
 * Loads game tables from numbered data chunks into shared arrays, draws the character status
 * screens, dialog frames and stat bars, and drives parts of the shop menu, target selection and
 * post-battle progression. The loaders fill fields such as stats, costs, counts, classPortraits
 * and skillLevels, which the drawing and progression methods then index by member number. Screen
 * flow is kept in byte fields: phase holds the current screen code, and cursor, timer and subState
 * are reset whenever a method switches phase. After a battle, refreshAvailable picks the standing
 * members and adds experience, and updateReadyLists applies skill upgrades for members that
 * reached a five-level step before it either opens the learn screen or calls finishUpdate.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameView extends SpriteDrawer {

    public RecordStore recordStore;

    public byte[] categoryIds = {0, 1, 1, 0, 1, 1};

    public byte[] altFlags = {0, 1, 1, 0, 1, 1};

    public String[][] itemNames;

    public byte[] buffer;

    /**
     * Four rows of four item ids, one row per actor; -1 marks an empty slot, which drawSkills
     * skips, and any other value indexes itemNames[1].
     */
    public short[][] equipSlots = {{-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}};

    public byte[][][] classTypes;

    public int modeIndex = 1;

    public GameCanvas host;

    public Avatar avatar;

    /**
     * Screen state code; the shown code sets -19 for the shop list, 100 from openMenu, -23 for the
     * skill-learned screen and -91 in resetPhase.
     */
    public byte phase = 1;

    public byte subState = 0;

    public byte cursor;

    public byte secondaryCursor;

    public byte scrollOffset;

    public short timer;

    public int gold = 0;

    /**
     * Rows below partyCount belong to party members and rows from partyCount to the end belong to
     * opponents; element [0] of a row is a member index, as updateReadyLists uses it with source
     * 1.
     */
    public short[][] actorStates;

    public String[] menuItems;

    public Image[] backImages;

    public Image[] battleImages;

    public Image[] animFrames;

    public Image[] categoryIcons;

    public Image coinIcon;

    public String[] dialogTexts;

    public byte defaultMode = 0;

    public int charIndex = 0;

    public byte subMode = 0;

    public byte optionIndex = 0;

    public byte blinkFlag = 0;

    public byte scrollFlag = 0;

    public byte waitFlag = 0;

    public Image kuangImage;

    /**
     * Indexed [member][step - 1][k]; each entry is a pair {skill index, new value} that is written
     * into skillLevels when that step is reached.
     */
    public byte[][][][] classPortraits;

    public short[][][] tileLayers;

    public short[] indexTable;

    public byte maxVisible;

    public int keyCode;

    public byte hintTimer;

    public String triggerText;

    public String softKeyText;

    public byte category;

    /**
     * Each row holds the two line colours of one bar style; drawBar2 uses row 0 for the first stat
     * bar and row 1 for the second bar and the experience bar.
     */
    public int[][] barColors;

    public String[] attributeNames;

    public short[][] equipIconIds;

    /**
     * Per member row: [0]/[1] and [2]/[3] are current/maximum pairs for the two bars, [4], [5] and
     * [12] are shown as plain values, [8] is the level, [9] indexes the five element names in
     * drawStats, and [10] is experience.
     */
    public int[][] stats;

    public short[] cooldowns;

    public short[] defenseTable;

    /**
     * Per party member row read by refreshAvailable: [0] above zero counts as still standing, [8]
     * is the level and [10] collects experience.
     */
    public int[][] battleTable;

    public Image battleBgImage;

    public byte partyCount;

    public byte[] learnerIds;

    public byte[] costs2;

    public byte focusIndex;

    public byte currentIndex;

    /**
     * Target slot; selectPrevious and selectNext keep it within partyCount to actorStates.length -
     * 1.
     */
    public byte enemySlot;

    /**
     * One row per standing member, each row holding only that member's index; rebuilt by
     * refreshAvailable.
     */
    public byte[][] actionTable;

    public short[][][] animData;

    public byte[][][] effectData;

    /**
     * Skill steps taken per member; the next step is due when the level equals counts * 5, and the
     * step's upgrades come from classPortraits[member][counts - 1], so a due member needs counts
     * of at least 1.
     */
    public byte[] counts;

    public short[][] skillLevels;

    public int expGained;

    /**
     * Acts as the level cap: members at or above it get no experience in refreshAvailable, and
     * drawStats then measures experience against costs[frameRate - 1].
     */
    public byte frameRate;

    /**
     * Experience required per level, indexed by level - 1.
     */
    public int[] costs;

    public byte[] dialogValues;

    public String[] classNames;

    public short[][] equipBonuses;

    public int[][] itemPrices;

    public String[] buffNames;

    public String[] helpTexts;

    public byte[][] dropTable2;

    public byte resultFlag;

    public byte[] dialogFlags;

    public String[] elementNames;

    public byte viewFlag;

    public String[][] helpMessages;

    public byte promptFlag;

    public short[][][] groupTable;

    public byte confirmFlag;

    /*** Reads the tables stored in data chunk 5. */
    public final void loadBattleData2() {
        // The chunk is read as a sequence of tables; each reader continues from the shared
        // readPos, so the order of the calls below must follow the chunk layout.
        byte data[] = readDataChunk(5);
        // Table data starts two bytes into the chunk.
        readPos = 2;
        animData = readShort3dArray(data);
        stats = readInt2dArray(data);
        itemNames = readStringGrid(data);
        buffer = readByteArray(data);
        equipBonuses = readShort2dArray(data);
        itemPrices = readInt2dArray(data);
        buffNames = readStringArray(data);
        // Entries 7 to 9 are replaced after reading, so the stored array must hold at least ten
        // strings.
        buffNames[7] = "\u82cd\u5fc6\u77f3\u80fd\u4fdd\u5b58\u6e38\u620f\u8fdb\u5ea6";
        buffNames[8] = "\u6309\u5de6\u8f6f\u952e\u6253\u5f00\u4eba\u7269\u754c\u9762";
        buffNames[9] = "\u6309\u53f3\u8f6f\u952e\u6253\u5f00\u7cfb\u7edf\u754c\u9762";
        helpTexts = readStringArray(data);
        dropTable2 = readByte2dArray(data);
        cooldowns = readShortArray(data);
        defenseTable = readShortArray(data);
        // The result is not kept, but the call stays so that the following tables are read from
        // the same position.
        readShortArray(data);
        effectData = readByte3dArray(data);
        // Also read only to move past this table; its result is not kept.
        readByte3dArray(data);
        classTypes = readByte3dArray(data);
        classPortraits = readByte4dArray(data);
    }

    /*** Reads the tables stored in data chunk 6 and builds the help texts. */
    public final void loadDialogData() {
        // Same sequential layout as chunk 5: reading starts at offset 2 and the call order below
        // must match the stored table order.
        byte data[] = readDataChunk(6);
        readPos = 2;
        tileLayers = readShort3dArray(data);
        dialogTexts = readStringArray(data);
        // Replaces only the first entry equal to the given text; the break stops after one match,
        // and no match leaves the array unchanged.
        for (int i = 0; i < dialogTexts.length; i++)
        {
            if (dialogTexts[i].equals("\u300a\u804a\u658b\u4e8c\u2014\u5996\u9b54\u9053\u300b"))
            {
                dialogTexts[i] = "\u300a\u804a\u658b\u4e8c\u2014\u9b3c\u72d0\u60c5\u4ec7\u300b";
                break;
            }
        }

        groupTable = readShort3dArray(data);
        elementNames = readStringArray(data);
        // Result not kept; the read still has to happen before elementNames' successors are read.
        readStringGrid(data);
        // Both soft-key labels must be set before helpMessages is built, because entries 3 to 6
        // embed them.
        triggerText = "\u53f3\u8f6f\u952e";
        softKeyText = "\u5de6\u8f6f\u952e";
        // Ten pairs of {title, body} text.
        helpMessages = new String[][] {
            {
                "\u6e38\u620f\u7b80\u4ecb", "\u6e38\u620f\u4ee5\u540d\u8457\u300a\u804a\u658b\u5fd7\u5f02\u300b\u4e3a\u84dd\u672c\uff0c\u8bb2\u8ff0\u4e86\u4e00\u6bb5\u51c4\u7f8e\u7684\u7231\u60c5\u6545\u4e8b"
            }, {
                "\u4ec0\u4e48\u662f\u4e94\u884c", "\u653b\u51fb\u654c\u4eba\u65f6\u5982\u679c\u51fa\u73b0\u201c \u514b \u201d\u5219\u4f24\u5bb3\u8f83\u9ad8\uff0c\u53cd\u4e4b\u201c \u751f \u201d\u5219\u8f83\u5c11"
            }, {
                "\u5982\u4f55\u67e5\u770b\u4efb\u52a1", "\u6309\u30101\u3011\u952e\u67e5\u770b\u5f53\u524d\u4e3b\u7ebf\u4efb\u52a1"
            }, {
                "\u5982\u4f55\u4f7f\u7528\u6cd5\u672f", (new StringBuffer()).append("\u5728\u3010").append(softKeyText).append("\u3011\u83dc\u5355\u4e2d\u9009\u3010\u6cd5\u672f\u3011\u6216\u6218\u6597\u4e2d\u9009\u3010\u6280\u3011\u6765\u4f7f\u7528").toString()
            }, {
                "\u5982\u4f55\u66f4\u6362\u88c5\u5907", (new StringBuffer()).append("\u5728\u3010").append(softKeyText).append("\u3011\u83dc\u5355\u4e2d\u9009\u3010\u88c5\u5907\u3011\u6765\u66f4\u6362\u65b0\u7684\u6b66\u5668\u9632\u5177").toString()
            }, {
                "\u5982\u4f55\u4f7f\u7528\u9053\u5177", (new StringBuffer()).append("\u5728\u3010").append(softKeyText).append("\u3011\u83dc\u5355\u4e2d\u9009\u3010\u9053\u5177\u3011\u6216\u6218\u6597\u4e2d\u9009\u3010\u7269\u3011\u6765\u4f7f\u7528").toString()
            }, {
                "\u5982\u4f55\u4fdd\u5b58\u6e38\u620f", (new StringBuffer()).append("\u6309\u3010").append(triggerText).append("\u3011\u9009\u62e9\u3010\u4fdd\u5b58\u6e38\u620f\u3011\u6216\u901a\u8fc7\u3010\u9999\u7089\u3011\u4fdd\u5b58\u6e38\u620f").toString()
            }, {
                "\u5982\u4f55\u6253\u9020\u88c5\u5907", "\u5728\u5404\u5730\u7684\u94c1\u5320\u548c\u88c1\u7f1d\u5904\u90fd\u53ef\u6253\u9020\u88c5\u5907"
            }, {
                "\u5982\u4f55\u66f4\u6362\u88c5\u5907", "\u6b66\u5668\u548c\u9632\u5177\u90fd\u6709\u4f7f\u7528\u7b49\u7ea7\u8981\u6c42\uff0c\u8fbe\u5230\u76f8\u5e94\u7684\u8981\u6c42\u5373\u53ef\u4f7f\u7528"
            }, {
                "\u5982\u4f55\u79fb\u52a8", "\u6309\u3010 2\uff0c4\uff0c6\uff0c8 \u3011\u952e\u79fb\u52a8\u6216\u6309\u5bfc\u822a\u952e\u79fb\u52a8"
            }
        };
        // These three tables follow the skipped grid in the chunk, so they are read last.
        dialogFlags = readByteArray(data);
        dialogValues = readByteArray(data);
        classNames = readStringArray(data);
    }

    /*** Draws the left soft-key icon. */
    public final void drawLeftKey()
    {
        // Anchor 20 is TOP|LEFT, so the icon sits in the bottom-left corner at y 303.
        graphics.drawImage(host.icons[0], 0, 303, 20);
    }

    /*** Draws the right soft-key icon. */
    public final void drawRightKey() {
        // Anchor 24 is TOP|RIGHT, so the icon's right edge lines up with x 240.
        graphics.drawImage(host.icons[1], 240, 303, 24);
    }

    private static int toIndex(int i) {
        return GameCanvas.randomInt(i);
    }

    /*** Whether the last key is the left soft key, the fire key or 5. */
    private boolean isSpecialKey()
    {
        return keyCode == -6 || keyCode == 53 || keyCode == -5;
    }

    /*** Loads the background images and the pointer image. */
    private void loadBackgrounds() {
        backImages = new Image[3];
        backImages[0] = GameCanvas.loadImage("/bj/0.png");
        backImages[1] = GameCanvas.loadImage("/bj/_0.png");
        backImages[2] = GameCanvas.loadImage("/bj/__0.png");
        battleBgImage = GameCanvas.loadImage("/finger.png");
    }

    /*** Loads the command icons and the battle images. */
    public final void loadBattleImages() {
        battleImages = new Image[4];
        animFrames = new Image[11];
        for (int i = 0; i < animFrames.length; i++) {
            animFrames[i] = GameCanvas.loadImage((new StringBuffer()).append("/zhiling/").append(
                    i).append(".png").toString());
        }

        battleImages[0] = GameCanvas.loadImage("/battle_0.png");
        battleImages[1] = GameCanvas.loadImage("/battle_1.png");
        battleImages[2] = GameCanvas.loadImage("/battle_2.png");
        battleImages[3] = GameCanvas.loadImage("/battle_3.png");
    }

    /*** Draws a member's name, element, level, gold and experience bar. */
    private void drawStats(int member)
    {
        // Five element names indexed by stats[member][9], so that value must lie in 0 to 4.
        String s2[] = {
            "\u91D1", "\u6728", "\u6C34", "\u706B", "\u571F"
        };
        graphics.setColor(0xe4e4aa);
        SpriteDrawer.drawText(graphics, classNames[member], 124, 36, 40);
        SpriteDrawer.drawText(graphics, s2[stats[member][9]], 112, 91, 33);
        // Levels of 60 and above are always shown as the fixed 60 label.
        if (stats[member][8] >= 60) {
            SpriteDrawer.drawText(graphics, "60 \u7ea7", 124, 59, 40);
        } else {
            SpriteDrawer.drawText(graphics, (new StringBuffer()).append(
                    stats[member][8]).append(" \u7ea7").toString(), 124, 59, 40);
        }
        graphics.drawImage(coinIcon, 12, 108, 20);
        drawDigits(graphics, 70, 110, String.valueOf(gold));
        // Experience bar maximum: costs[frameRate - 1] at or above the cap, otherwise costs[level
        // - 1]; for example level 12 below a cap of 60 uses costs[11]. A level of 0 would index
        // -1.
        if (stats[member][8] >= frameRate) {
            drawBar2(43, 141, stats[member][10], costs[frameRate - 1], 1, 70);
            drawDigits(
                    graphics,
                    47,
                    131,
                    (new StringBuffer()).append(
                            String.valueOf(stats[member][10])).append("/").append(
                            String.valueOf(costs[frameRate - 1])).toString());
        } else {
            drawBar2(43, 141, stats[member][10], costs[stats[member][8] - 1], 1,
                    70);
            drawDigits(
                    graphics,
                    47,
                    131,
                    (new StringBuffer()).append(
                            String.valueOf(stats[member][10])).append("/").append(
                            String.valueOf(costs[stats[member][8] - 1]))
                            .toString());
        }
    }

    /*** Draws a two-line bar filled in proportion to value / max. */
    private void drawBar2(int x, int y, int value, int max, int colorIndex, int width) {
        // Integer division truncates: value 30, max 120, width 70 gives 2100 / 120 = 17 pixels;
        // max must not be zero.
        int filled = (value * width) / max;
        graphics.setColor(0x563717);
        // Dark background strip one pixel left of x, width + 3 wide and four rows high; the two
        // coloured lines cover rows y + 1 and y + 2 from x to x + filled.
        graphics.fillRect(x - 1, y, width + 3, 4);
        graphics.setColor(barColors[colorIndex][0]);
        graphics.drawLine(x, y + 1, x + filled, y + 1);
        graphics.setColor(barColors[colorIndex][1]);
        graphics.drawLine(x, y + 2, x + filled, y + 2);
    }

    /*** Draws the slot icons and the names of the equipped items. */
    private void drawSkills(int actor)
    {
        graphics.setColor(0x322006);
        // One row per slot, 26 pixels apart from y 162; the icon comes from equipIconIds and the
        // name is drawn only for a filled slot.
        for (int i = 0; i < equipSlots[actor].length; i++) {
            graphics.drawImage(categoryIcons[equipIconIds[actor][i]], 124,
                    162 + i * 26, 17);
            if (equipSlots[actor][i] != -1) {
                SpriteDrawer.drawText(graphics, itemNames[1][equipSlots[actor][i]], 184, 163 + i * 26, 17);
            }
        }

    }

    /*** Draws the attribute labels, the two bars and the attribute values. */
    private void drawDetails(int actor) {
        graphics.setColor(0x322006);
        // Five labels 26 pixels apart starting at y 14, in the same rows as the values drawn
        // below.
        for (int i = 0; i < 5; i++) {
            SpriteDrawer.drawText(graphics, attributeNames[i], 138, 14 + 26 * i, 20);
        }

        // The two bars share the label column layout: first pair uses colour style 0 at y 29,
        // second pair style 1 at y 55.
        drawBar2(162, 29, stats[actor][0], stats[actor][1], 0, 46);
        drawBar2(162, 55, stats[actor][2], stats[actor][3], 1, 46);
        drawDigits(graphics, 166, 18, (new StringBuffer())
                .append(String.valueOf(stats[actor][0])).append("/")
                .append(String.valueOf(stats[actor][1])).toString());
        drawDigits(graphics, 166, 44, (new StringBuffer())
                .append(String.valueOf(stats[actor][2])).append("/")
                .append(String.valueOf(stats[actor][3])).toString());
        drawDigits(graphics, 170, 72, String.valueOf(stats[actor][4]));
        drawDigits(graphics, 170, 98, String.valueOf(stats[actor][5]));
        drawDigits(graphics, 170, 124, String.valueOf(stats[actor][12]));
    }

    /*** Draws a framed dialog box; style 0 centres a box sized to the title. */
    public final void drawDialog(String title, int x, int y, int width, int height, int style) {
        // The box is widened by 11 pixels on each side and made 5 pixels taller than requested.
        width += 22;
        x -= 11;
        height += 5;
        if (!title.equals("")) {
            // A non-empty title moves the whole box 50 pixels down.
            y += 50;
        }
        if (graphicsHelper == null) {
            // Created on first use and kept in the field for later calls.
            graphicsHelper = GraphicsUtil.createHelper(graphics);
        }
        if (style == 0) {
            // Style 0 ignores x and width: a 4-character title gives 4 * 20 + 15 = 95, and since
            // subtraction binds tighter than the shift, boxX = (240 - 95) >> 1 = 72.
            int boxWidth = title.length() * 20 + 15;
            int boxX = 240 - boxWidth >> 1;
            graphics.setColor(0x97a995);
            graphics.fillRect(boxX, y, boxWidth, height);
            graphics.setColor(0);
            graphics.drawRect(boxX, y, boxWidth - 1, height - 1);
            graphics.drawRect(boxX + 2, y + 2, boxWidth - 5, height - 5);
            graphics.setColor(0xe5d1a7);
            graphics.drawRect(boxX + 1, y + 1, boxWidth - 3, height - 3);
            // Corner pieces: the bottom ones sit at y + height - 7 and the right ones 4 pixels in
            // from the right edge; the title is centred at x 120.
            graphics.drawImage(kuangImage, 120 - boxWidth / 2 + 2, y + 15 + height - 22, 17);
            GraphicsHelper.drawRegionFrame(kuangImage, 120
                    + boxWidth / 2 - 4, y + 15 + height - 22, 17, 4);
            GraphicsHelper.drawRegionFrame(kuangImage, 120
                    - boxWidth / 2 + 2, y, 17, 2);
            GraphicsHelper.drawRegionFrame(kuangImage, 120
                    + boxWidth / 2 - 4, y, 17, 2);
            graphics.setColor(0);
            SpriteDrawer.drawText(graphics, title, 120, y + 4, 17);
        } else {
            // Other styles use the adjusted x and width as given, with the title drawn
            // left-aligned 20 pixels in.
            graphics.setColor(0x97a995);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(0);
            graphics.drawRect(x, y, width - 1, height - 1);
            graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
            graphics.setColor(0xe5d1a7);
            graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
            graphics.drawImage(kuangImage, x, y + 15 + height - 22, 20);
            GraphicsHelper.drawRegionFrame(kuangImage, x + width
                    - 8, y + 15 + height - 22, 20, 4);
            GraphicsHelper.drawRegionFrame(kuangImage, x, y, 20, 2);
            GraphicsHelper.drawRegionFrame(kuangImage, x + width
                    - 8, y, 20, 2);
            graphics.setColor(0);
            SpriteDrawer.drawText(graphics, title, x + 20, y + 3, 20);
        }
    }

    /*** Draws a small framed panel of 88 x 27 pixels. */
    private void drawSmallPanel(int x, int y) {
        // Same frame as drawDialog's non-zero style with a fixed size, so the right corners sit at
        // x + 80 and the bottom ones at y + 20.
        graphics.setColor(0x97a995);
        graphics.fillRect(x, y, 88, 27);
        graphics.setColor(0);
        graphics.drawRect(x, y, 88 - 1, 27 - 1);
        graphics.drawRect(x + 2, y + 2, 88 - 5, 27 - 5);
        graphics.setColor(0xe5d1a7);
        graphics.drawRect(x + 1, y + 1, 88 - 3, 27 - 3);
        graphics.drawImage(kuangImage, x, y + 15 + 5, 20);
        GraphicsHelper.drawRegionFrame(kuangImage, x + 72 + 8, y + 15 + 5,
                20, 4);
        GraphicsHelper.drawRegionFrame(kuangImage, x, y, 20, 2);
        GraphicsHelper.drawRegionFrame(kuangImage, x + 72 + 8, y, 20, 2);
    }

    /*** Opens the menu that belongs to the current category. */
    public final void openMenu()
    {
        // The first menu item depends on the category; the last two labels are shared by all shop
        // categories.
        String labels[] = {
            "\u8d2d\u4e70", "\u953b\u9020", "\u7f1d\u7eab", "\u51fa\u552e", "\u79bb\u5f00"
        };
        // Maps category to label: categories 0 to 3 use label 0, 4 uses label 1 and 5 uses label
        // 2; for example category 4 yields labels[1], labels[3], labels[4].
        byte labelIndex[] = {
            0, 0, 0, 0, 1, 2
        };
        // Every category clears the hint timer and records itself in defaultMode, even those whose
        // cases change nothing else.
        hintTimer = -1;
        defaultMode = category;
        switch (category) {
        default:
            break;

        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            phase = -19;
            menuItems = (new String[] {
                labels[labelIndex[category]], labels[3], labels[4]
            });
            maxVisible = 4;
            break;

        case 6:
            avatar.draw(graphics);
            cursor = 0;
            phase = 100;
            timer = 0;
            subState = 0;
            break;

        case 7:
        case 8:
        case 9:
            break;

        case 10:
            phase = 100;
            timer = 0;
            subState = 0;
            // Same entry into phase 100 as category 6, but with blinkFlag set and without drawing
            // the avatar or resetting cursor.
            blinkFlag = 1;
            break;
        }
    }

    /**
     * Steps back through opponent slots with wraparound: with partyCount 3 and six actor rows,
     * slot 3 goes to 2, which is below partyCount, so it wraps to 5.
     */
    private void selectPrevious() {
        enemySlot--;
        if (enemySlot < partyCount) {
            enemySlot = (byte) (actorStates.length - 1);
        }
        // pickTarget runs only when more than one opponent row exists; with a single opponent the
        // slot changes but no new target is picked.
        if (actorStates.length - partyCount > 1) {
            pickTarget((int) actionTable[currentIndex][0], charIndex,
                    currentIndex, enemySlot);
        }
    }

    /*** Moves to the next opponent slot, wrapping to the first one. */
    private void selectNext() {
        enemySlot++;
        // With partyCount 3 and six actor rows, moving from slot 5 to 6 passes the last row and
        // wraps back to 3.
        if (enemySlot > (byte) (actorStates.length - 1)) {
            enemySlot = partyCount;
        }
        if (actorStates.length - partyCount > 1) {
            pickTarget((int) actionTable[currentIndex][0], charIndex,
                    currentIndex, enemySlot);
        }
    }

    private void resetPhase() {
        phase = -91;
    }

    /*** Collects the party members still standing and adds the gained experience to those below the level cap. */
    private void refreshAvailable() {
        // Two passes: the first counts standing members so the array can be sized exactly, the
        // second fills it.
        byte count = 0;
        for (int i = 0; i < partyCount; i++) {
            if (battleTable[i][0] > 0) {
                count++;
            }
        }

        actionTable = (byte[][]) null;
        actionTable = new byte[count][1];
        int index = 0;
        // Member indices keep their order: with partyCount 3 and [0] values 10, 0, 5, actionTable
        // becomes {{0}, {2}}.
        for (int j = 0; j < partyCount; j++) {
            if (battleTable[j][0] > 0) {
                actionTable[index][0] = (byte) j;
                index++;
            }
        }

        for (int k = 0; k < actionTable.length; k++) {
            // Members at or above the level cap get no experience.
            if (battleTable[actionTable[k][0]][8] < frameRate) {
                int row[] = battleTable[actionTable[k][0]];

                row[10] += expGained;
            }
        }

    }

    /*** Finds members that reached a new skill step (every 5 levels below 56) and applies the skill upgrades. */
    private void updateReadyLists(int members[][], byte ids[], byte partyIds[],
            int source) {
        learnerIds = null;
        costs2 = null;
        byte count = 0;
        // With source 0, ids holds member indices directly; with source 1, ids holds actorStates
        // rows whose [0] gives the member index.
        if (source == 0) {
            for (int i = 0; i < ids.length; i++) {
                // A member qualifies while its level is below 56 and equals counts * 5; for
                // example counts 2 qualifies at level 10 only.
                if (members[ids[i]][8] < 56
                        && members[ids[i]][8] == counts[ids[i]] * 5) {
                    count++;
                }
            }

            learnerIds = new byte[count];
            int n = 0;
            for (int j = 0; j < ids.length; j++) {
                if (members[ids[j]][8] < 56
                        && members[ids[j]][8] == counts[ids[j]] * 5) {
                    learnerIds[n] = ids[j];
                    n++;
                }
            }

            // focusIndex records which source filled learnerIds, 0 for member ids and 1 for
            // actorStates rows.
            focusIndex = 0;
        } else if (source == 1) {
            for (int i = 0; i < ids.length; i++) {
                if (members[actorStates[ids[i]][0]][8] < 56
                        && members[actorStates[ids[i]][0]][8] == counts[actorStates[ids[i]][0]] * 5) {
                    count++;
                }
            }

            learnerIds = new byte[count];
            int n = 0;
            for (int j = 0; j < ids.length; j++) {
                if (members[actorStates[ids[j]][0]][8] < 56
                        && members[actorStates[ids[j]][0]][8] == counts[actorStates[ids[j]][0]] * 5) {
                    learnerIds[n] = (byte) actorStates[ids[j]][0];
                    n++;
                }
            }

            focusIndex = 1;
        }
        // The party list is checked against stats rather than members, again counting first so
        // costs2 can be sized exactly.
        byte partyCountReady = 0;
        for (int i = 0; i < partyIds.length; i++) {
            if (stats[partyIds[i]][8] < 56
                    && stats[partyIds[i]][8] == counts[partyIds[i]] * 5) {
                partyCountReady++;
            }
        }

        costs2 = new byte[partyCountReady];
        int n = 0;
        for (int i = 0; i < partyIds.length; i++) {
            if (stats[partyIds[i]][8] < 56
                    && stats[partyIds[i]][8] == counts[partyIds[i]] * 5) {
                costs2[n] = partyIds[i];
                n++;
            }
        }

        if (costs2 != null) {
            for (int i = 0; i < costs2.length; i++) {
                // Applies every {skill, value} pair of the member's current step, then advances
                // counts so the same step is not applied again.
                for (int k = 0; k < classPortraits[costs2[i]][counts[costs2[i]] - 1].length; k++) {
                    skillLevels[costs2[i]][classPortraits[costs2[i]][counts[costs2[i]] - 1][k][0]] = (short) classPortraits[costs2[i]][counts[costs2[i]] - 1][k][1];
                }

                counts[costs2[i]]++;
            }

        }
        // When any learner exists, only the first one (cursor 0) has its step applied here; the
        // method then switches to the learn screen and returns without calling finishUpdate.
        if (learnerIds.length >= 1) {
            phase = -23;
            timer = 0;
            cursor = 0;
            for (int k = 0; k < classPortraits[learnerIds[cursor]][counts[learnerIds[cursor]] - 1].length; k++) {
                skillLevels[learnerIds[cursor]][classPortraits[learnerIds[cursor]][counts[learnerIds[cursor]] - 1][k][0]] = (short) classPortraits[learnerIds[cursor]][counts[learnerIds[cursor]] - 1][k][1];
            }

            counts[learnerIds[cursor]]++;
            host.tick = 0;
            avatar.draw(graphics);
            return;
        }
        // Reached only when no learner qualified.
        finishUpdate();
    }
}
