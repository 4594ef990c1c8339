/*
 * Draws every screen of the game on a 240x320 display. paint switches on the byte phase to pick a
 * screen: shop, sell and bag lists, the equipment sheet, the skill panel, battle animations,
 * rewards, stat panels, and save and pause prompts. Inside a screen, subState, activeSlot or
 * rewardCount pick the dialog drawn on top. All inputs are public fields that other code sets
 * between paints, though paint itself also advances timer and clears subState in a few places.
 * Battle actors sit at offsets from the screen centre (120,160), and actor indices below
 * partyCount form one side. After the switch, a HUD and any pending message are drawn over
 * whatever screen was chosen.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps all screen state in public fields that paint reads. The message box, frame, digit, text
 * and soft-key helpers it calls are inherited from SpriteDrawer, which also holds the graphics
 * fields set at the start of paint.
 */
public final class GameView extends SpriteDrawer {
    /**
     * Per shop category, the row of itemPrices and itemNames that the shopStock ids refer to. The
     * shop screen indexes it with category, which also picks one of only four titles, so entries
     * past index 3 are not reached there.
     */
    public byte[] categoryIds = new byte[]{0, 1, 1, 0, 1, 1};
    /**
     * Per category, a code passed to countOwned on the shop screen and used directly as the
     * itemLists index on the bag screen. There, a value of 0 or 6 outside battle makes the page
     * arrows appear.
     */
    public byte[] altFlags = new byte[]{0, 1, 1, 0, 1, 1};
    /**
     * Maps the sell screen's tabIndex to the itemLists Vector being listed, so each tab can show
     * any of the seven lists.
     */
    public byte[] listSubIndex = new byte[]{0, 1};
    /**
     * Sell-screen tab, indexing the two tab titles. It also selects the itemPrices and itemNames
     * row and, through listSubIndex, the list on screen.
     */
    public byte tabIndex = 0;
    /**
     * Names indexed [row][id]. Row 0 is read for battle and bag items and row 1 for gear in
     * equipSlots. The shop takes the row from categoryIds and the sell screen from tabIndex.
     */
    public String[][] itemNames;
    /**
     * Four gear slots per character, indexed by order[cursor] and cursorIndex. A value of -1 marks
     * an empty slot, for which no name and no bonus figures are drawn.
     */
    public short[][] equipSlots = new short[][]{{-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}};
    /**
     * Indexed [frameGroup][groupIndex][colIndex], giving the id whose hpTable value and
     * equipBonuses entry appear on the shop's gear line.
     */
    public byte[][][] charTypes;
    /**
     * Rewritten by the shop paint: category 2 gives 0, category 1 gives 1, and other categories
     * keep the previous value. It selects the classIndex row and the equipBonuses column shown.
     */
    public byte frameGroup = 0;
    /**
     * Quantity in the buy and sell dialogs. The lower arrow shows while it is above 1, and the
     * upper arrow until it equals the cap: the affordable count when buying, the held count when
     * selling.
     */
    public int buyCount = 1;
    /**
     * Owning canvas. It supplies arrowOffset to animate the page arrows, scrollY for the scrolling
     * title screen, charWidth for centring reward lines, and logoImage.
     */
    public GameCanvas host;
    /**
     * Drawn as the underlying scene in several phases, and the source of portraits, partyIds and
     * the state checked before the overlays. When it is null, paint skips the HUD and message
     * overlay altogether.
     */
    public ScreenTransition avatar;
    /**
     * Screen selector read by paint. The starting value 1 matches no case, so only the overlays
     * appear until other code changes it.
     */
    public byte phase = 1;
    /**
     * Step within the current screen, usually choosing which dialog is drawn. Paint resets it to 0
     * itself right after drawing the dressing room in phases -80 and 25, so that case shows for
     * one frame.
     */
    public byte subState = 0;
    public byte cursor;
    public byte groupIndex;
    public byte colIndex;
    public byte activeSlot;
    public byte cursorIndex;
    /**
     * Frame counter used by animations: wipe width, marquee offset, rising damage numbers and the
     * attackTable column. The stat panels reuse it as a party index. Paint increments it in phases
     * -11 and -10 and forces it to 1 in phase 100.
     */
    public short timer;
    /**
     * Money shown in the shop and sell boxes. Buying caps buyCount at gold divided by the unit
     * price; for example, 250 gold at price 60 gives a cap of 4.
     */
    public int gold = 0;
    /**
     * Amount printed on the second line of the phase 50 summary when activeSlot is 1.
     */
    public int coins = 0;
    /**
     * Per-actor state. [0] is a class id used for classNames, stats and baseStats. [1] and [2] are
     * x and y offsets added to 120 and 160 to place effects and numbers over the actor.
     */
    public short[][] actorStates;
    public String[] menuItems;
    public Image backdrop = null;
    public Image[] backImages;
    public Image[] itemIcons;
    public Image[] categoryIcons;
    public Image coinIcon;
    public Image dayImage;
    /**
     * Seven lists whose elements are int[] entries. Element [0] is an item id and, as the sell
     * dialog reads it, [1] is the held count. List 2 feeds the equipment chooser in phase -26.
     */
    public Vector[] itemLists = new Vector[]{new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector()};
    public byte frameStyle = 4;
    public byte colIndex2 = 0;
    public String[] bookTitles;
    public byte hasTarget = 0;
    public int counter = 0;
    public int charIndex = 0;
    public byte battleFlag = 0;
    public byte flash = 0;
    public byte blinkFlag = 0;
    /**
     * Vertical shift subtracted from every y coordinate of the bag and skill panels, so the whole
     * panel moves up as one block.
     */
    public byte emptyOffset = 0;
    /**
     * Price factor in tenths for the shop total, computed as price*maxCount/10*buyCount. For
     * example, price 35, maxCount 8 and buyCount 3 gives 280/10 = 28, then 84. The division
     * truncates before the quantity is applied.
     */
    public byte maxCount = 10;
    /**
     * When 1, the shop draws the battle background behind its panel; otherwise it draws over
     * whatever is already on screen.
     */
    public byte count = 0;
    public Image background;
    public byte colorIndex = 0;
    public byte[][][][] chainData;
    public short[][][] tileLayers;
    public Image bgImage;
    public byte animPhase;
    public byte exitFlag;
    public byte hintTimer;
    public byte category;
    public short[][] frameLayout;
    public Image[] effectImages;
    public String[] attributeNames;
    public short[][] equipIconIds;
    /**
     * Per-class stats. [0]/[1] and [2]/[3] are current/maximum pairs shown as bars and "a/b" text,
     * and [8] is the level printed on the stat panel. [1], [3], [4], [5] and [12] form that
     * panel's right column.
     */
    public int[][] stats;
    public short[] defenseTable;
    /**
     * Per-actor values; only actors whose grid[i][0] is above 0 get an effect frame drawn in
     * multi-target animations.
     */
    public int[][] grid;
    public Image battleBgImage;
    /**
     * Actor indices 0..partyCount-1 form one side and partyCount..actorStates.length-1 the other.
     * The target modes in phase -73 use this split.
     */
    public byte partyCount;
    public byte[] learnerIds;
    public byte focusIndex;
    public byte turnIndex;
    public byte currentIndex;
    public byte targetIndex;
    public byte enemySlot;
    /**
     * Actor indices in turn order. order[turnIndex] is the actor acting in battle, and
     * order[cursor] is the character shown on the equipment sheet.
     */
    public byte[] order;
    /**
     * Per-actor action. [1] is the target actor, [2] the target mode, [4] the attackTable row and
     * [5] the item id used.
     */
    public byte[][] actionTable;
    /**
     * Per-actor status code. In phase -51, value 1 shows counters[i] above the actor; in phase -72
     * the values 3, 10, 2 and 1 each select a different effectImages icon.
     */
    public byte[] actionDone;
    /**
     * Number floated above each actor whose actionDone is 1 in phase -51.
     */
    public int[] counters;
    public short[][] buttonRects;
    public short[][][] effectSeqs;
    public byte[] counts;
    public boolean paused;
    /**
     * Indexed [row][timer], giving the frame id passed to drawShortFrame for the battle effect.
     * The row comes from actionTable[actor][4] and timer must stay within the row's length.
     */
    public short[][] attackTable;
    public String[] skillNames;
    /**
     * Value 2 for charIndex makes the skill target screen frame only the row at cursorIndex; any
     * other value frames every party row.
     */
    public byte[] rewardFlags;
    public int expGained;
    /**
     * Per-class values shown in the left column of the stat panel, beside the current stats on the
     * right.
     */
    public int[][] baseStats;
    public byte frameRate;
    public String[] classNames;
    public byte ambush;
    public int scrollTop;
    /**
     * Index of the selected entry in the Vector being listed. It is read with elementAt, so it
     * must stay below that list's size.
     */
    public int comboCount;
    public short[][] equipBonuses;
    public int[][] itemPrices;
    public String[] helpText;
    public byte messageIndex;
    public byte rewardCount;
    /**
     * Up to three rewards as pairs: [0] is the item id used for the icon and the name, and [1] is
     * the itemNames row.
     */
    public byte[][] bootItems;
    /**
     * Value printed inside the gear requirement text, indexed by the type id from charTypes or by
     * an equipment id.
     */
    public byte[] hpTable;
    public byte difficulty;
    public String[] elementNames;
    /**
     * Index into elementNames shown in place of stat bonuses when the fourth gear slot is
     * selected.
     */
    public byte difficulty2;
    public byte[] faceIds;

    // Draws the screen of the current phase, then the shared overlays.
    public final void paint(Graphics graphics) {
        // Refreshed on every paint because a MIDP Graphics object is only valid inside the paint
        // call that received it. The adapted wrapper is rebuilt from it for the same reason.
        this.graphics = graphics;
        adaptedGraphics = GraphicsAdapter.adapt(graphics);
        // Cases that begin with drawBackground and drawUnits draw over the battle field, and cases
        // that begin with avatar.draw draw over the avatar scene. The remaining cases fill the
        // screen themselves.
        switch (phase) {
            // Prompt over the avatar scene: subState 0 asks for confirmation and shows both soft
            // keys, while 1 and 2 are result messages with no keys.
            case -126:
                avatar.draw(graphics);
                switch (subState) {
                    case 0:
                        drawMessageBox("\u786e\u5b9a\u8981\u56de\u590d\u5417\uff1f", 8, 70, 224, 22, 0);
                        drawLeftKey();
                        drawRightKey();
                        break;
                    case 1:
                        drawMessageBox("\u5168\u90e8\u4eba\u5df2\u56de\u590d", 8, 70, 224, 22, 0);
                        break;
                    case 2:
                        drawMessageBox("\u60a8\u7684\u94f6\u5b50\u4e0d\u591f", 8, 70, 224, 22, 0);
                        break;
                    default:
                        break;
                }
                break;
            case -121:
                {
                    // The battle field is only drawn under the shop when count is 1.
                    if (count == 1) {
                        drawBackground();
                    }
                    String[] titles = {"\u836f         \u54c1", "\u9632         \u5177", "\u6b66         \u5668",
                            "\u5962   \u4f88   \u54c1"};
                    // Fills the panel interior first so the frame tiles from drawShortFrame are
                    // layered over a solid colour.
                    graphics.setColor(9939349);
                    if (category == 2) {
                        frameGroup = 0;
                    } else if (category == 1) {
                        frameGroup = 1;
                    }
                    graphics.fillRect(28, 58, 184, 196);
                    drawShortFrame(graphics, background, frameLayout, tileLayers, 18, 120, 160);
                    drawTitle(titles[category], 120, 63, 1);
                    drawItemPage(68, 87, 82, 228);
                    graphics.setColor(0);
                    SpriteDrawer.drawText(graphics, "\u5df2\u6709       \u4e2a", 76, 261, 20);
                    // Count already held for the highlighted stock entry. countOwned receives the
                    // category's altFlags code and the shopStock id under cursorIndex.
                    SpriteDrawer.drawText(graphics, String.valueOf(countOwned(altFlags[category], shopStock[category][cursorIndex])),
                            114, 261, 20);
                    graphics.setColor(0);
                    // Only categories 0 and 3 draw the list cursor; the gear categories show the
                    // requirement line instead.
                    if (category == 0 || category == 3) {
                        drawListCursor(graphics);
                    }
                    // subState 1 is quantity entry, 2 an insufficient-money notice, 3 the
                    // total-price confirmation and 4 the purchase result naming the item.
                    switch (subState) {
                        case 1:
                            drawMessageBox("", 38, 130, 164, 26, 1);
                            graphics.setColor(0);
                            SpriteDrawer.drawText(graphics, "\u8d2d\u4e70         \u4e2a", 64, 135, 20);
                            graphics.setColor(5717530);
                            SpriteDrawer.drawText(graphics, String.valueOf(buyCount), 120, 135, 17);
                            if (buyCount > 1) {
                                drawIcon(0, 120, 130);
                            }
                            // The increase arrow hides once buyCount equals gold / unit price, the
                            // most that can be afforded. The full price is used here, not the
                            // maxCount-adjusted one.
                            if (buyCount != gold / itemPrices[categoryIds[category]][shopStock[category][cursorIndex]]) {
                                drawIcon(1, 120, 151);
                            }
                            break;
                        case 2:
                            drawMessageBox("", 38, 130, 164, 26, 1);
                            graphics.setColor(0);
                            SpriteDrawer.drawText(graphics, "\u6ca1\u6709\u8db3\u591f\u7684\u91d1", 120, 135, 17);
                            drawLeftKey();
                            break;
                        case 3:
                            drawMessageBox("", 38, 130, 164, 52, 1);
                            graphics.setColor(0);
                            // Total uses integer math as price*maxCount/10 and then times
                            // buyCount. For example, price 60, maxCount 10 and buyCount 2 gives
                            // 120.
                            SpriteDrawer.drawText(graphics, "\u603b\u5171\u82b1\u8d39"
                                    + itemPrices[categoryIds[category]][shopStock[category][cursorIndex]] * maxCount / 10 * buyCount
                                    + "\u91d1\u3002", 120, 135, 17);
                            SpriteDrawer.drawText(graphics, "\u786e\u5b9a\u8d2d\u4e70\u5417\uff1f", 120, 161, 17);
                            break;
                        case 4:
                            drawMessageBox("", 32, 130, 176, 26, 1);
                            graphics.setColor(0);
                            SpriteDrawer.drawText(graphics, "\u8d2d\u4e70\u4e86" + String.valueOf(buyCount) + "\u4e2a"
                                    + itemNames[categoryIds[category]][shopStock[category][cursorIndex]], 120, 135, 17);
                            break;
                        default:
                            break;
                    }
                    // Money box at the bottom of the screen. The gold digits go to x 136 with
                    // anchor 40 (Graphics.BOTTOM|RIGHT), so they line up on the right.
                    drawMessageBox("", 48, 294, 100, 22, 1);
                    graphics.drawImage(coinIcon, 56, 300, 20);
                    graphics.setColor(0);
                    SpriteDrawer.drawText(graphics, String.valueOf(gold), 136, 319, 40);
                    drawLeftKey();
                    drawRightKey();
                    graphics.setColor(3284998);
                    // Row 0 indexes classNames 0..3 and row 1 indexes the two-entry genders array
                    // as 0,1,0,1. frameGroup picks the row and groupIndex the column.
                    byte[][] classIndex = {{0, 1, 2, 3}, {0, 1, 0, 1}};
                    String[] genders = {"\u7537", "\u5973"};
                    // Categories other than 1 and 2 leave the case here, so the requirement and
                    // bonus line only appears for gear.
                    if (category != 1 && category != 2) {
                        break;
                    }
                    if (frameGroup == 0) {
                        SpriteDrawer.drawText(graphics, classNames[classIndex[frameGroup][groupIndex]]
                                + hpTable[charTypes[frameGroup][groupIndex][colIndex]]
                                + "\u7ea7\u7528." + "\u653b:", 110, 204, 17);
                    } else {
                        SpriteDrawer.drawText(graphics, genders[classIndex[frameGroup][groupIndex]]
                                + hpTable[charTypes[frameGroup][groupIndex][colIndex]]
                                + "\u7ea7\u7528." + "\u9632:", 110, 204, 17);
                    }
                    // Bonus figure of the selected type from column frameGroup, so frameGroup 0
                    // shows equipBonuses[..][0] and frameGroup 1 shows [..][1].
                    drawDigits(graphics, 190, 212,
                            String.valueOf(equipBonuses[charTypes[frameGroup][groupIndex][colIndex]][frameGroup]));
                    break;
                }
            // Sell list: one of two tabs with page arrows that bob by host.arrowOffset, a price
            // line, a quantity dialog and the money box.
            case -119:
                {
                    String[] tabTitles = {"\u7269    \u54c1", "\u88c5   \u5907"};
                    graphics.setColor(9939349);
                    graphics.fillRect(29, 50, 182, 202);
                    drawShortFrame(graphics, background, frameLayout, tileLayers, 1, 120, 150);
                    drawTitle(tabTitles[tabIndex], 120, 53, 1);
                    drawDigits(graphics, 78, 57, String.valueOf(4));
                    drawDigits(graphics, 168, 57, String.valueOf(6));
                    // Second arrow is the same backdrop image drawn through GraphicsHelper with
                    // transform 4, placed mirrored to the first; both move apart as arrowOffset
                    // grows.
                    graphics.drawImage(backdrop, 60 - host.arrowOffset, 54, 20);
                    GraphicsHelper.drawImageTransformed(backdrop, 172 + host.arrowOffset, 54, 20, 4);
                    graphics.setColor(0);
                    drawItemList(68, 72, frameStyle, scrollTop, comboCount, 67, 230);
                    graphics.setColor(0);
                    SpriteDrawer.drawText(graphics, "\u8d29\u5356\u4ef7\u94b1:", 38, 233, 20);
                    // Sell price is a quarter of itemPrices for the selected entry's id, using
                    // integer division: 60 gives 15 and 3 gives 0. It is skipped for an empty
                    // list, where elementAt would throw.
                    if (itemLists[listSubIndex[tabIndex]].size() != 0) {
                        SpriteDrawer.drawText(graphics, String.valueOf(itemPrices[tabIndex][((int[]) itemLists[listSubIndex[tabIndex]]
                                .elementAt(comboCount))[0]] / 4), 134, 234, 20);
                    }
                    drawMessageBox("", 0, 0, 240, 26, 1);
                    // The cursor is drawn only for tabs 0 and 1 and only when the list has
                    // entries.
                    if (tabIndex != 0 && tabIndex != 1 || itemLists[listSubIndex[tabIndex]].size() <= 0) {
                        if (tabIndex == 2) {
                            itemLists[listSubIndex[tabIndex]].size();
                        }
                    } else {
                        drawListCursor(graphics);
                    }
                    // subState 1 is quantity selection, 2 confirmation, 3 the result naming the
                    // item, and 4 a fixed refusal notice.
                    switch (subState) {
                        case 1:
                            drawMessageBox("\u8981\u5356" + String.valueOf(buyCount) + "\u4e2a", 38, 130, 164, 26, 0);
                            if (buyCount > 1) {
                                drawIcon(0, 120, 130);
                            }
                            // The increase arrow hides once buyCount equals the held count in
                            // entry[1], narrowed to a byte, so held counts above 127 would compare
                            // against a wrapped value.
                            if (buyCount != (byte) ((int[]) itemLists[listSubIndex[tabIndex]].elementAt(comboCount))[1]) {
                                drawIcon(1, 120, 151);
                            }
                            break;
                        case 2:
                            drawMessageBox("\u786e\u5b9a\u8981\u5356\u5417\uff1f", 38, 130, 164, 26, 0);
                            break;
                        case 3:
                            drawMessageBox("\u5356\u4e86" + String.valueOf(buyCount) + "\u4e2a"
                                    + itemNames[tabIndex][((int[]) itemLists[listSubIndex[tabIndex]].elementAt(comboCount))[0]],
                                    32, 130, 176, 26, 0);
                            break;
                        case 4:
                            drawMessageBox("\u9970\u54c1\u4e0d\u80fd\u5356\uff01", 38, 130, 164, 26, 0);
                            break;
                        default:
                            break;
                    }
                    drawMessageBox("", 48, 294, 100, 22, 1);
                    graphics.drawImage(coinIcon, 56, 298, 20);
                    graphics.setColor(0);
                    SpriteDrawer.drawText(graphics, String.valueOf(gold), 136, 315, 40);
                    drawLeftKey();
                    drawRightKey();
                    break;
                }
            // Help panel over the avatar scene; drawHelpPanel supplies all of its content.
            case -113:
                avatar.draw(graphics);
                drawHelpPanel();
                break;
            // Several battle phases draw only the field and units; each differs from the others
            // only in what other code does while it is active.
            case -93:
                drawBackground();
                drawUnits();
                break;
            case -91:
                drawBackground();
                drawUnits();
                break;
            // Equipment sheet for the character order[cursor]: portrait, menu column, stat blocks,
            // four gear slots with names and the selected slot's bonus.
            case -88:
                {
                    graphics.setColor(6322014);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(9939349);
                    graphics.fillRect(5, 5, 232, 316);
                    drawShortFrame(graphics, background, frameLayout, tileLayers, 0, 120, 160);
                    graphics.setColor(5397052);
                    graphics.fillRoundRect(7, 9, 123, 139, 4, 4);
                    graphics.setColor(8949364);
                    graphics.fillRoundRect(8, 10, 121, 137, 4, 4);
                    graphics.setColor(5397052);
                    graphics.fillRoundRect(9, 11, 119, 90, 4, 4);
                    // Anchor 33 is Graphics.BOTTOM|HCENTER, so the portrait's bottom centre sits
                    // at (38,66) whatever its size.
                    graphics.drawImage(avatar.portraits[faceIds[order[cursor]]], 38, 66, 33);
                    // Redraws the frame only inside a 40x20 strip at x 0..40, y 124..144, then
                    // restores the full-screen clip so later drawing is not cut off.
                    graphics.setClip(0, 124, 40, 20);
                    drawShortFrame(graphics, background, frameLayout, tileLayers, 0, 120, 160);
                    graphics.setClip(0, 0, 240, 320);
                    // Menu labels are spaced 39 px apart from y 161. Only the first label uses the
                    // highlight colour, whatever the cursor.
                    for (int i = 0; i < menuItems.length; i++) {
                        if (i == 0) {
                            graphics.setColor(15000746);
                        } else {
                            graphics.setColor(3284998);
                        }
                        SpriteDrawer.drawText(graphics, menuItems[i], 11, 161 + i * 39, 20);
                    }
                    drawIcon(0, 34, 151);
                    drawIcon(1, 34, 260);
                    drawCharacterStats(order[cursor]);
                    drawCharacterBonuses(order[cursor]);
                    String[] slotNames = {"\u6b66", "\u8863", "\u978b", "\u9970"};
                    graphics.setColor(3284998);
                    for (int i = 0; i < slotNames.length; i++) {
                        SpriteDrawer.drawText(graphics, slotNames[i], 92, 164 + i * 26, 20);
                    }
                    drawEquipMarkers(order[cursor]);
                    // The expression reduces to 172 + cursorIndex*26, which is 8 px below each
                    // slot label starting at y 164. For example, cursorIndex 2 puts the frame
                    // centre at 224.
                    drawShortFrame(graphics, background, frameLayout, tileLayers, 12, 184,
                            106 + cursorIndex * 26 + 160 - 80 - 12 + 2 - 4);
                    // Each slot shows its category icon from equipIconIds. The gear name appears
                    // only when the slot is not -1, in the highlight colour for the slot under
                    // cursorIndex.
                    for (int i = 0; i < equipSlots[order[cursor]].length; i++) {
                        graphics.drawImage(categoryIcons[equipIconIds[order[cursor]][i]], 124, 162 + i * 26, 17);
                        if (equipSlots[order[cursor]][i] != -1) {
                            if (i == cursorIndex) {
                                graphics.setColor(15000746);
                            } else {
                                graphics.setColor(3284998);
                            }
                            SpriteDrawer.drawText(graphics, itemNames[1][equipSlots[order[cursor]][i]], 184, 163 + i * 26, 17);
                        }
                    }
                    // Details follow only for a filled slot. Slots 0..2 print the two stat labels,
                    // slot 0 shows bonus column 0, slots 1 and 2 show column 1, and slot 3 shows
                    // an elementNames entry instead.
                    if (equipSlots[order[cursor]][cursorIndex] != -1) {
                        if (cursorIndex != 3) {
                            graphics.setColor(3284998);
                            SpriteDrawer.drawText(graphics, "\u653b:", 28, 298, 20);
                            SpriteDrawer.drawText(graphics, "\u9632:", 118, 298, 20);
                        }
                        switch (cursorIndex) {
                            case 0:
                                drawDigits(graphics, 74, 304, String.valueOf(equipBonuses[equipSlots[order[cursor]][cursorIndex]][0]));
                                break;
                            case 1:
                                drawDigits(graphics, 164, 304, String.valueOf(equipBonuses[equipSlots[order[cursor]][cursorIndex]][1]));
                                break;
                            case 2:
                                drawDigits(graphics, 164, 304, String.valueOf(equipBonuses[equipSlots[order[cursor]][cursorIndex]][1]));
                                break;
                            case 3:
                                graphics.setColor(0);
                                SpriteDrawer.drawText(graphics, elementNames[difficulty2], 120, 298, 17);
                                break;
                            default:
                                break;
                        }
                    }
                    drawListCursor(graphics);
                    drawLeftKey();
                    drawRightKey();
                    break;
                }
            case -87:
                drawBackground();
                drawUnits();
                drawSkillEffect();
                break;
            case -85:
                drawBackground();
                drawUnits();
                break;
            // Skill panel: a row of five elements, the skill list, and dialogs or full-screen
            // target pickers chosen by subState. All y values are shifted up by emptyOffset.
            case -80:
                {
                    String[] elements = {"\u91d1", "\u6728", "\u6c34", "\u706b", "\u571f"};
                    graphics.setColor(9939349);
                    graphics.fillRect(51, 90 - emptyOffset, 140, 162);
                    drawShortFrame(graphics, background, frameLayout, tileLayers, 2, 120, 150 - emptyOffset);
                    graphics.drawImage(backdrop, 54 - host.arrowOffset, 102 - emptyOffset, 20);
                    GraphicsHelper.drawImageTransformed(backdrop, 178 + host.arrowOffset, 102 - emptyOffset, 20, 4);
                    // Elements are 24 px apart from x 62. The one equal to cursor gets dayImage
                    // behind it and the highlight colour; the rest are coloured by hasTarget.
                    for (int i = 0; i < elements.length; i++) {
                        if (i == cursor) {
                            graphics.drawImage(dayImage, 64 + i * 24, 99 - emptyOffset, 20);
                            graphics.setColor(5717530);
                        } else {
                            // Each hasTarget value 0..3 greys a fixed set of three of the five
                            // elements and leaves the other two black. Other values keep the
                            // previous colour.
                            switch (hasTarget) {
                                case 0:
                                    if (i != 0 && i != 1 && i != 2) {
                                        graphics.setColor(0);
                                        break;
                                    }
                                    graphics.setColor(6710886);
                                    break;
                                case 1:
                                    if (i != 0 && i != 2 && i != 4) {
                                        graphics.setColor(0);
                                        break;
                                    }
                                    graphics.setColor(6710886);
                                    break;
                                case 2:
                                    if (i != 1 && i != 3 && i != 4) {
                                        graphics.setColor(0);
                                        break;
                                    }
                                    graphics.setColor(6710886);
                                    break;
                                case 3:
                                    if (i != 1 && i != 4 && i != 3) {
                                        graphics.setColor(0);
                                        break;
                                    }
                                    graphics.setColor(6710886);
                                    break;
                                default:
                                    break;
                            }
                        }
                        SpriteDrawer.drawText(graphics, elements[i], 62 + i * 24, 101 - emptyOffset, 20);
                    }
                    // drawSkillList takes the same scroll and selection fields as the item lists.
                    // Its upper and lower bounds, 126 and 220, are shifted by emptyOffset like the
                    // rest of the panel.
                    drawSkillList(4, 74, 132 - emptyOffset, frameStyle, scrollTop, comboCount, 126 - emptyOffset,
                            220 - emptyOffset, 1);
                    // subState 1 is the full-screen target picker, 2 and 3 are notices, 4 is a
                    // one-frame dressing-room draw, and 5 is a read-only party view.
                    switch (subState) {
                        case 1:
                            graphics.setColor(9939349);
                            graphics.fillRect(0, 0, 240, 320);
                            drawShortFrame(graphics, background, frameLayout, tileLayers, 20, 120, 160);
                            // Rows are 86 px apart from centre y 70. A single frame follows
                            // cursorIndex when rewardFlags marks a single target; otherwise every
                            // row is framed.
                            if (rewardFlags[charIndex] == 2) {
                                drawShortFrame(graphics, background, frameLayout, tileLayers, 7, 120, 70 + cursorIndex * 86);
                            } else {
                                for (int i = 0; i < order.length; i++) {
                                    drawShortFrame(graphics, background, frameLayout, tileLayers, 7, 120, 70 + i * 86);
                                }
                            }
                            for (int i = 0; i < order.length; i++) {
                                graphics.setColor(3284998);
                                SpriteDrawer.drawText(graphics, attributeNames[0], 102, 53 + 86 * i, 20);
                                SpriteDrawer.drawText(graphics, attributeNames[1], 102, 74 + 86 * i, 20);
                                drawBar2(124, 67 + 86 * i, stats[order[i]][0], stats[order[i]][1], 0, 46);
                                drawBar2(124, 85 + 86 * i, stats[order[i]][2], stats[order[i]][3], 1, 46);
                                drawDigits(graphics, 128, 55 + 86 * i,
                                        String.valueOf(stats[order[i]][0]) + "/" + String.valueOf(stats[order[i]][1]));
                                drawDigits(graphics, 128, 74 + 86 * i,
                                        String.valueOf(stats[order[i]][2]) + "/" + String.valueOf(stats[order[i]][3]));
                            }
                            graphics.setColor(0);
                            SpriteDrawer.drawText(graphics, "\u63092\uff0c8\u952e\u9009\u62e9\u76ee\u6807", 120, 268, 17);
                            SpriteDrawer.drawText(graphics, "\u63095\u952e\u786e\u5b9a", 120, 294, 17);
                            break;
                        case 2:
                            drawMessageBox("", 18, 130 - emptyOffset, 204, 26, 1);
                            graphics.setColor(0);
                            SpriteDrawer.drawText(graphics, "\u5fc3\u529b\u4e0d\u8db3\u7528\u7269\u54c1\u8865\u5145", 120,
                                    135 - emptyOffset, 17);
                            break;
                        case 3:
                            drawMessageBox("", 18, 130 - emptyOffset, 204, 26, 1);
                            graphics.setColor(0);
                            SpriteDrawer.drawText(graphics, "\u53ea\u80fd\u5728\u6218\u6597\u4e2d\u4f7f\u7528", 120,
                                    135 - emptyOffset, 17);
                            break;
                        // After drawing once, it drops back to subState 0 and restores cursor from
                        // colorIndex, so the next paint shows the skill panel again.
                        case 4:
                            drawDressingRoom();
                            subState = 0;
                            cursor = colorIndex;
                            break;
                        case 5:
                            graphics.setColor(9939349);
                            graphics.fillRect(0, 0, 240, 320);
                            drawShortFrame(graphics, background, frameLayout, tileLayers, 20, 120, 156);
                            for (int i = 0; i < order.length; i++) {
                                graphics.setColor(3284998);
                                SpriteDrawer.drawText(graphics, attributeNames[0], 102, 53 + 86 * i, 20);
                                SpriteDrawer.drawText(graphics, attributeNames[1], 102, 74 + 86 * i, 20);
                                drawBar2(124, 67 + 86 * i, stats[order[i]][0], stats[order[i]][1], 0, 46);
                                drawBar2(124, 85 + 86 * i, stats[order[i]][2], stats[order[i]][3], 1, 46);
                                drawDigits(graphics, 128, 55 + 86 * i,
                                        String.valueOf(stats[order[i]][0]) + "/" + String.valueOf(stats[order[i]][1]));
                                drawDigits(graphics, 128, 74 + 86 * i,
                                        String.valueOf(stats[order[i]][2]) + "/" + String.valueOf(stats[order[i]][3]));
                            }
                            graphics.setColor(0);
                            SpriteDrawer.drawText(graphics, "\u6309\u786e\u5b9a\u952e\u8fd4\u56de", 120, 294, 17);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            // Help text longer than 10 characters is split after the 9th into two lines in a
            // taller box. For example, 14 characters gives 9 and 5; exactly 10 stays on one line.
            case -79:
                {
                    int length;
                    if ((length = helpText[messageIndex].length()) > 10) {
                        drawMessageBox("", 0, 70, 240, 46, 1);
                        SpriteDrawer.drawText(graphics, helpText[messageIndex].substring(0, 9), 120, 73, 17);
                        SpriteDrawer.drawText(graphics, helpText[messageIndex].substring(9, length), 120, 93, 17);
                    } else {
                        drawMessageBox(helpText[messageIndex], 0, 70, 240, 22, 0);
                    }
                    drawRightKey();
                    break;
                }
            // Two-line notice for the acting actor: its class name, the target's class name from
            // actionTable[..][1], and the item name from row 0 at actionTable[..][5].
            case -76:
                drawBackground();
                drawUnits();
                drawMessageBox("", 0, 70, 240, 44, 1);
                SpriteDrawer.drawText(graphics, classNames[actorStates[order[turnIndex]][0]] + "\u5bf9"
                        + classNames[actorStates[actionTable[order[turnIndex]][1]][0]], 120, 73, 17);
                SpriteDrawer.drawText(graphics, "\u4f7f\u7528" + itemNames[0][actionTable[order[turnIndex]][5]], 120, 99, 17);
                break;
            // Target marker above the actor at targetIndex, 56 px above its centre, then battle
            // info. subState 1 and 8 overlay fixed notices.
            case -75:
                drawBackground();
                drawUnits();
                GraphicsHelper.drawImageTransformed(battleBgImage, 95 + actorStates[targetIndex][1],
                        160 + actorStates[targetIndex][2] - 56, 0, 4);
                GraphicsHelper.drawImageTransformed(battleBgImage, 95 + actorStates[targetIndex][1],
                        160 + actorStates[targetIndex][2] - 56, 0, 4);
                drawBattleInfo();
                switch (subState) {
                    case 1:
                        drawMessageBox("\u4e0d\u80fd\u4f7f\u7528", 48, 70, 144, 22, 0);
                        break;
                    case 8:
                        drawMessageBox("\u65e0\u9700\u4f7f\u7528\u6b64\u7269\u54c1", 28, 70, 184, 22, 0);
                        break;
                    default:
                        break;
                }
                break;
            // Battle effect animation. The frame comes from
            // attackTable[actionTable[actor][4]][timer] and its placement from the target mode in
            // actionTable[actor][2].
            case -73:
                drawBackground();
                drawUnits();
                // Modes 0 and 2 draw on the single target actionTable[..][1]. Mode 1 draws on
                // every actor of the opposite side and mode 3 on every actor of the acting side,
                // skipping actors whose grid[i][0] is not above 0.
                switch (actionTable[order[turnIndex]][2]) {
                    case 0:
                    case 2:
                        drawShortFrame(graphics, bgImage, buttonRects, effectSeqs,
                                attackTable[actionTable[order[turnIndex]][4]][timer],
                                120 + actorStates[actionTable[order[turnIndex]][1]][1],
                                160 + actorStates[actionTable[order[turnIndex]][1]][2]);
                        break;
                    case 1:
                        // An actor below partyCount counts as party, so its opposite side is
                        // indices partyCount and up. An enemy actor's opposite side is
                        // 0..partyCount-1.
                        if (order[turnIndex] < partyCount) {
                            for (int i = partyCount; i < actorStates.length; i++) {
                                if (grid[i][0] > 0) {
                                    drawShortFrame(graphics, bgImage, buttonRects, effectSeqs,
                                            attackTable[actionTable[order[turnIndex]][4]][timer], 120 + actorStates[i][1],
                                            160 + actorStates[i][2]);
                                }
                            }
                            break;
                        }
                        for (int i = 0; i < partyCount; i++) {
                            if (grid[i][0] > 0) {
                                drawShortFrame(graphics, bgImage, buttonRects, effectSeqs,
                                        attackTable[actionTable[order[turnIndex]][4]][timer], 120 + actorStates[i][1],
                                        160 + actorStates[i][2]);
                            }
                        }
                        break;
                    case 3:
                        // Same split as mode 1 but reversed, so the effect lands on the acting
                        // actor's own side.
                        if (order[turnIndex] < partyCount) {
                            for (int i = 0; i < partyCount; i++) {
                                if (grid[i][0] > 0) {
                                    drawShortFrame(graphics, bgImage, buttonRects, effectSeqs,
                                            attackTable[actionTable[order[turnIndex]][4]][timer], 120 + actorStates[i][1],
                                            160 + actorStates[i][2]);
                                }
                            }
                            break;
                        }
                        for (int i = partyCount; i < actorStates.length; i++) {
                            if (grid[i][0] > 0) {
                                drawShortFrame(graphics, bgImage, buttonRects, effectSeqs,
                                        attackTable[actionTable[order[turnIndex]][4]][timer], 120 + actorStates[i][1],
                                        160 + actorStates[i][2]);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Marker 46 px above the enemySlot actor, followed by battle info and status icons.
            // The top-right icon depends on that actor's actionDone code.
            case -72:
                drawBackground();
                drawUnits();
                drawFrame(battleBgImage, 120 + actorStates[enemySlot][1], 160 + actorStates[enemySlot][2] - 46, 0);
                drawBattleInfo();
                drawStatusIcons();
                // Codes are tested in the order 3, 10, 2, 1, and each break leaves the case, so at
                // most one icon is drawn. Any other code draws none.
                if (actionDone[enemySlot] == 3) {
                    graphics.drawImage(effectImages[4], 154, 5, 20);
                    break;
                }
                if (actionDone[enemySlot] == 10) {
                    graphics.drawImage(effectImages[2], 154, 5, 20);
                    break;
                }
                if (actionDone[enemySlot] == 2) {
                    graphics.drawImage(effectImages[3], 154, 5, 20);
                    break;
                }
                if (actionDone[enemySlot] == 1) {
                    graphics.drawImage(effectImages[1], 154, 5, 20);
                }
                break;
            // Five-way command pad around (120,110), 30 px between arms. A cursor of 6..10
            // highlights centre, left, right, top or bottom in that order.
            case -70:
                {
                    drawBackground();
                    drawUnits();
                    drawBattleInfo();
                    int baseX = 0;
                    int baseY = 0;
                    int offsetX = 0;
                    int offsetY = 0;
                    int step = 0;
                    // The highlighted element uses the alternate image, five entries further on
                    int centerShift;
                    if (cursor == 6) {
                        centerShift = 5;
                    } else {
                        centerShift = 0;
                    }
                    int leftShift;
                    if (cursor == 7) {
                        leftShift = 5;
                    } else {
                        leftShift = 0;
                    }
                    int rightShift;
                    if (cursor == 8) {
                        rightShift = 5;
                    } else {
                        rightShift = 0;
                    }
                    int topShift;
                    if (cursor == 9) {
                        topShift = 5;
                    } else {
                        topShift = 0;
                    }
                    int bottomShift;
                    if (cursor == 10) {
                        bottomShift = 5;
                    } else {
                        bottomShift = 0;
                    }
                    // Backing tiles go down first at the five positions. The icons are then drawn
                    // 4 px lower on top, using indices 0..4 or 5..9 when highlighted.
                    graphics.drawImage(backImages[10], 120, 110, 17);
                    graphics.drawImage(backImages[10], 120, 80, 17);
                    graphics.drawImage(backImages[10], 120, 140, 17);
                    graphics.drawImage(backImages[10], 90, 110, 17);
                    graphics.drawImage(backImages[10], 150, 110, 17);
                    graphics.drawImage(backImages[0 + centerShift], 120, 114, 17);
                    graphics.drawImage(backImages[3 + topShift], 120, 84, 17);
                    graphics.drawImage(backImages[4 + bottomShift], 120, 144, 17);
                    graphics.drawImage(backImages[1 + leftShift], 90, 114, 17);
                    graphics.drawImage(backImages[2 + rightShift], 150, 114, 17);
                    // A notice is shown when the current actor's actionDone code is 2. The
                    // subState 1 notice is drawn afterwards at the same y, so it covers the first
                    // if both apply.
                    if (actionDone[currentIndex] == 2) {
                        drawMessageBox("\u6df7\u4e71\u72b6\u6001", 48, 70, 144, 22, 0);
                    }
                    if (subState == 1) {
                        drawMessageBox("\u7531\u4e8e\u88c5\u5907\u9c7c\u9aa8\u9879\u94fe,\u4e0d\u80fd\u7528\u6cd5\u672f", 0, 70,
                                240, 22, 0);
                    }
                    break;
                }
            case -69:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (this.colIndex2 == 0) {
                    break;
                }
                for (int i = 0; i < bookTitles.length; i++) {
                    drawOutlinedText(6710886, 16777215, bookTitles[i], 120, 0 + i * 16 + host.scrollY, 17);
                }
                // The continue prompt appears only when scrollY is exactly -230, so a scroll that
                // steps past that value never shows it.
                if (host.scrollY == -230) {
                    SpriteDrawer.drawText(graphics, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 86, 190, 17);
                }
                break;
            case -60:
                drawBackground();
                drawUnits();
                break;
            // Floating numbers over each actor whose actionDone is 1. They start 42 px above the
            // actor's centre and rise one pixel per timer step; ambush is cleared to 0 first and
            // passed as the style.
            case -51:
                drawBackground();
                drawUnits();
                for (int i = 0; i < actorStates.length; i++) {
                    if (actionDone[i] == 1) {
                        ambush = 0;
                        drawNumber(graphics, 120 + actorStates[i][1], 160 + actorStates[i][2] - 42 - timer,
                                String.valueOf(counters[i]), ambush);
                    }
                }
                break;
            case -50:
                drawBackground();
                drawUnits();
                break;
            // Wipe built from 12 px bands split into two 6 px strips. The top strip grows from the
            // left edge and the bottom strip from the right, each by 25 px per timer step and 8 px
            // extra per band.
            case -30:
                {
                    int start = 0;
                    graphics.setColor(0);
                    int y = 0;
                    int stripe = 0;
                    while (y < 320) {
                        // The strip starts at x -240, so its right edge is at timer*25 + stripe*8
                        // - 240. For example, at timer 4 in band 0 it ends at -140, off screen,
                        // and at timer 10 it reaches 10.
                        graphics.fillRect(-240, y, timer * 25 + stripe * 8, 6);
                        graphics.fillRect(240 + stripe * 8 - timer * 25, y + 6, 240, 6);
                        y += 12;
                        stripe++;
                    }
                    break;
                }
            // Equipment chooser for list 2. The details and requirement dialog are skipped when
            // the selected entry's id is 100.
            case -26:
                graphics.setColor(9939349);
                graphics.fillRect(41, 86, 156, 148);
                drawShortFrame(graphics, background, frameLayout, tileLayers, 22, 120, 160);
                drawTitle("\u88c5         \u5907", 120, 91, 1);
                drawEquipList(90, 113, scrollTop, comboCount, frameStyle, (byte) 0);
                // elementAt(comboCount) runs before the size test on the next line, so this case
                // relies on list 2 holding at least comboCount+1 entries.
                if (((int[]) itemLists[2].elementAt(comboCount))[0] != 100) {
                    if (itemLists[2].size() != 0) {
                        if (cursorIndex != 3) {
                            graphics.setColor(3284998);
                            SpriteDrawer.drawText(graphics, "\u653b:", 62, 216, 20);
                            SpriteDrawer.drawText(graphics, "\u9632:", 120, 216, 20);
                        }
                        switch (cursorIndex) {
                            case 0:
                                drawDigits(graphics, 94, 222,
                                        String.valueOf(equipBonuses[((int[]) itemLists[2].elementAt(comboCount))[0]][0]));
                                break;
                            case 1:
                                drawDigits(graphics, 156, 222,
                                        String.valueOf(equipBonuses[((int[]) itemLists[2].elementAt(comboCount))[0]][1]));
                                break;
                            case 2:
                                drawDigits(graphics, 156, 222,
                                        String.valueOf(equipBonuses[((int[]) itemLists[2].elementAt(comboCount))[0]][1]));
                                break;
                            case 3:
                                // Marquee: the element text starts at x 126 and moves one pixel
                                // left per timer step, clipped to the 136x20 box at (52,216). The
                                // full clip is restored afterwards.
                                graphics.setClip(52, 216, 136, 20);
                                graphics.setColor(0);
                                SpriteDrawer.drawText(graphics, elementNames[difficulty2], 126 - timer, 216, 20);
                                graphics.setClip(0, 0, 240, 320);
                                break;
                            default:
                                break;
                        }
                    }
                    // subState 1 shows the requirement from hpTable for the selected entry's id.
                    // The id is narrowed to a byte first, so ids above 127 would index with a
                    // negative value.
                    if (subState == 1) {
                        drawMessageBox("", 48, 130, 144, 26, 1);
                        graphics.setColor(0);
                        SpriteDrawer.drawText(graphics, "\u8981"
                                + hpTable[(byte) ((int[]) itemLists[2].elementAt(comboCount))[0]]
                                + "\u7ea7\u624d\u80fd\u88c5\u5907", 120, 135, 17);
                    }
                }
                drawLeftKey();
                drawRightKey();
                break;
            // Skill-gain panel for learnerIds[cursor], over the battle field only when focusIndex
            // is 1.
            case -23:
                if (focusIndex == 1) {
                    drawBackground();
                    drawUnits();
                }
                graphics.setColor(9939349);
                graphics.fillRect(50, 64, 140, 172);
                drawShortFrame(graphics, background, frameLayout, tileLayers, 3, 120, 150);
                graphics.setColor(0);
                SpriteDrawer.drawText(graphics, classNames[learnerIds[cursor]] + "\u6280\u80fd", 120, 66, 17);
                // Lines come from chainData[learner][counts[learner] - 2], so counts for that
                // learner must be at least 2. Each entry is {skillId, flag}, and flag 1 selects
                // the first wording while any other value selects the second.
                for (int i = 0; i < chainData[learnerIds[cursor]][counts[learnerIds[cursor]] - 2].length; i++) {
                    if (chainData[learnerIds[cursor]][counts[learnerIds[cursor]] - 2][i][1] == 1) {
                        SpriteDrawer.drawText(graphics, "\u5b66\u4f1a"
                                + skillNames[chainData[learnerIds[cursor]][counts[learnerIds[cursor]] - 2][i][0]], 120,
                                90 + i * 20, 17);
                    } else {
                        SpriteDrawer.drawText(graphics, skillNames[chainData[learnerIds[cursor]][counts[learnerIds[cursor]] - 2][i][0]]
                                + "\u5347\u7ea7\u4e86", 120, 90 + i * 20, 17);
                    }
                }
                drawLeftKey();
                break;
            // Battle notices chosen by activeSlot. Slot 2 includes the acting actor's class name,
            // and slot 1 or values above 4 draw nothing extra.
            case -22:
                drawBackground();
                drawUnits();
                switch (activeSlot) {
                    case 0:
                        drawMessageBox("\u5fc3\u529b\u4e0d\u8db3\u7528\u7269\u54c1\u8865\u5145", 8, 70, 224, 22, 0);
                        break;
                    case 2:
                        drawMessageBox(classNames[actorStates[order[turnIndex]][0]] + "\u5c1d\u8bd5\u9003\u8dd1", 28, 70, 184,
                                22, 0);
                        break;
                    case 3:
                        drawMessageBox("\u9003\u8dd1\u5931\u8d25", 48, 70, 144, 22, 0);
                        break;
                    case 4:
                        drawMessageBox("\u9003\u8dd1\u6210\u529f", 48, 70, 144, 22, 0);
                        break;
                    default:
                        break;
                }
                break;
            // Small pop-up menu: rows 20 px apart from y 126, each on a rounded 40x16 plate. The
            // row at cursorIndex gets the lighter plate and the highlight text colour.
            case -19:
                graphics.setColor(9939349);
                graphics.fillRect(88, 116, 62, 76);
                drawShortFrame(graphics, background, frameLayout, tileLayers, 5, 120, 200);
                for (int i = 0; i < menuItems.length; i++) {
                    if (i == cursorIndex) {
                        graphics.setColor(12111030);
                    } else {
                        graphics.setColor(7898999);
                    }
                    graphics.fillRoundRect(100, 126 + 20 * i, 40, 16, 4, 4);
                    if (i == cursorIndex) {
                        graphics.setColor(5717530);
                    } else {
                        graphics.setColor(3284998);
                    }
                    SpriteDrawer.drawText(graphics, menuItems[i], 120, 126 + 20 * i, 17);
                }
                drawLeftKey();
                drawRightKey();
                break;
            // Reward box with one to three centred lines, each made of a two-character prefix, an
            // item icon and the item name.
            case -16:
                drawBackground();
                drawUnits();
                if (rewardCount == 1) {
                    // Line width is charWidth times (2 prefix characters plus the name length),
                    // plus 20 px for the icon. For example, charWidth 12 and a 3-character name
                    // gives 80, so x = 80, the icon at 104 and the name at 124.
                    int width1 = host.charWidth * (2 + itemNames[bootItems[0][1]][bootItems[0][0]].length()) + 20;
                    drawMessageBox("", 18, 70, 224, 26, 1);
                    SpriteDrawer.drawText(graphics, "\u83b7\u5f97", (240 - width1) / 2, 75, 20);
                    graphics.drawImage(itemIcons[bootItems[0][0]], (240 - width1) / 2 + host.charWidth * 2, 73, 20);
                    SpriteDrawer.drawText(graphics, itemNames[bootItems[0][1]][bootItems[0][0]],
                            (240 - width1) / 2 + host.charWidth * 2 + 20, 75, 20);
                    break;
                }
                if (rewardCount == 2) {
                    int width1 = host.charWidth * (2 + itemNames[bootItems[0][1]][bootItems[0][0]].length()) + 20;
                    int width2 = host.charWidth * (2 + itemNames[bootItems[1][1]][bootItems[1][0]].length()) + 20;
                    drawMessageBox("", 18, 70, 224, 46, 1);
                    SpriteDrawer.drawText(graphics, "\u83b7\u5f97", (240 - width1) / 2, 75, 20);
                    SpriteDrawer.drawText(graphics, "\u83b7\u5f97", (240 - width2) / 2, 95, 20);
                    graphics.drawImage(itemIcons[bootItems[0][0]], (240 - width1) / 2 + host.charWidth * 2, 73, 20);
                    graphics.drawImage(itemIcons[bootItems[1][0]], (240 - width2) / 2 + host.charWidth * 2, 93, 20);
                    SpriteDrawer.drawText(graphics, itemNames[bootItems[0][1]][bootItems[0][0]],
                            (240 - width1) / 2 + host.charWidth * 2 + 20, 75, 20);
                    SpriteDrawer.drawText(graphics, itemNames[bootItems[1][1]][bootItems[1][0]],
                            (240 - width2) / 2 + host.charWidth * 2 + 20, 95, 20);
                    break;
                }
                // The third line sits 22 px lower rather than 20. In the three-line layout the
                // second name is also drawn at y 94 instead of 95.
                if (rewardCount == 3) {
                    int width1 = host.charWidth * (2 + itemNames[bootItems[0][1]][bootItems[0][0]].length()) + 20;
                    int width2 = host.charWidth * (2 + itemNames[bootItems[1][1]][bootItems[1][0]].length()) + 20;
                    int width3 = host.charWidth * (2 + itemNames[bootItems[2][1]][bootItems[2][0]].length()) + 20;
                    drawMessageBox("", 18, 70, 224, 66, 1);
                    SpriteDrawer.drawText(graphics, "\u83b7\u5f97", (240 - width1) / 2, 75, 20);
                    SpriteDrawer.drawText(graphics, "\u83b7\u5f97", (240 - width2) / 2, 95, 20);
                    SpriteDrawer.drawText(graphics, "\u83b7\u5f97", (240 - width3) / 2, 117, 20);
                    graphics.drawImage(itemIcons[bootItems[0][0]], (240 - width1) / 2 + host.charWidth * 2, 73, 20);
                    graphics.drawImage(itemIcons[bootItems[1][0]], (240 - width2) / 2 + host.charWidth * 2, 93, 20);
                    graphics.drawImage(itemIcons[bootItems[2][0]], (240 - width3) / 2 + host.charWidth * 2, 113, 20);
                    SpriteDrawer.drawText(graphics, itemNames[bootItems[0][1]][bootItems[0][0]],
                            (240 - width1) / 2 + host.charWidth * 2 + 20, 75, 20);
                    SpriteDrawer.drawText(graphics, itemNames[bootItems[1][1]][bootItems[1][0]],
                            (240 - width2) / 2 + host.charWidth * 2 + 20, 94, 20);
                    SpriteDrawer.drawText(graphics, itemNames[bootItems[2][1]][bootItems[2][0]],
                            (240 - width3) / 2 + host.charWidth * 2 + 20, 115, 20);
                }
                break;
            // Translucent fill repeated for the first four paints, counted with timer, so the tint
            // builds up on top of the previous frame and then stops.
            case -11:
                if (timer < 4) {
                    GraphicsHelper.setFillColor(1345532723);
                    graphics.fillRect(0, 0, 240, 320);
                    timer++;
                }
                break;
            // Draws only the avatar scene and counts paints in timer, which other code can use to
            // time this phase.
            case -10:
                avatar.draw(graphics);
                timer++;
                break;
            // Bag screen over the avatar scene. The list comes from itemLists[altFlags[category]],
            // and the dialogs and target pickers are chosen by subState, with every y shifted up
            // by emptyOffset.
            case 25:
                {
                    String[] titles = {"\u7269         \u54c1", "\u6750         \u6599"};
                    graphics.setColor(9939349);
                    graphics.fillRect(29, 50 - emptyOffset, 182, 202);
                    drawShortFrame(graphics, background, frameLayout, tileLayers, 1, 120, 150 - emptyOffset);
                    drawTitle(titles[category], 120, 53 - emptyOffset, 1);
                    // Page arrows and the two digit labels appear only outside battle and only for
                    // list codes 0 and 6.
                    if (battleFlag == 0 && (altFlags[category] == 0 || altFlags[category] == 6)) {
                        drawDigits(graphics, 78, 57 - emptyOffset, String.valueOf(4));
                        drawDigits(graphics, 168, 57 - emptyOffset, String.valueOf(6));
                        graphics.drawImage(backdrop, 60 - host.arrowOffset, 54 - emptyOffset, 20);
                        GraphicsHelper.drawImageTransformed(backdrop, 172 + host.arrowOffset, 54 - emptyOffset, 20, 4);
                    }
                    graphics.setColor(0);
                    drawBagList(68, 72 - emptyOffset, frameStyle, scrollTop, comboCount, 67 - emptyOffset, 230 - emptyOffset);
                    if (itemLists[altFlags[category]].size() > 0) {
                        drawListCursor(graphics);
                    }
                    String selectHint = "\u63092\uff0c8\u952e\u9009\u62e9\u76ee\u6807";
                    String confirmHint = "\u63095\u952e\u786e\u5b9a";
                    switch (subState) {
                        case 1:
                            graphics.setColor(9939349);
                            graphics.fillRect(0, 0, 240, 320);
                            drawShortFrame(graphics, background, frameLayout, tileLayers, 20, 120, 160);
                            // When counter is 10, every party row is framed and the target-select
                            // hint is left out, treating that item as affecting the whole party.
                            // Otherwise one row follows cursorIndex.
                            if (counter != 10) {
                                drawShortFrame(graphics, background, frameLayout, tileLayers, 7, 120, 70 + cursorIndex * 86);
                            } else {
                                for (int i = 0; i < order.length; i++) {
                                    drawShortFrame(graphics, background, frameLayout, tileLayers, 7, 120, 70 + i * 86);
                                }
                            }
                            for (int i = 0; i < order.length; i++) {
                                graphics.drawImage(avatar.portraits[faceIds[i]], 58, 92 + i * 86, 33);
                                if (i == cursorIndex) {
                                    drawShortFrame(graphics, background, frameLayout, tileLayers, 7, 120, 70 + i * 86);
                                }
                                graphics.setColor(3284998);
                                SpriteDrawer.drawText(graphics, attributeNames[0], 102, 53 + 86 * i, 20);
                                SpriteDrawer.drawText(graphics, attributeNames[1], 102, 74 + 86 * i, 20);
                                drawBar2(124, 67 + 86 * i, stats[order[i]][0], stats[order[i]][1], 0, 46);
                                drawBar2(124, 85 + 86 * i, stats[order[i]][2], stats[order[i]][3], 1, 46);
                                drawDigits(graphics, 128, 55 + 86 * i,
                                        String.valueOf(stats[order[i]][0]) + "/" + String.valueOf(stats[order[i]][1]));
                                drawDigits(graphics, 128, 74 + 86 * i,
                                        String.valueOf(stats[order[i]][2]) + "/" + String.valueOf(stats[order[i]][3]));
                            }
                            graphics.setColor(0);
                            if (counter != 10) {
                                SpriteDrawer.drawText(graphics, selectHint, 120, 268, 17);
                            }
                            SpriteDrawer.drawText(graphics, confirmHint, 120, 294, 17);
                            break;
                        case 2:
                            drawMessageBox("\u53ea\u80fd\u5728\u6218\u6597\u4e2d\u4f7f\u7528", 34, 130 - emptyOffset, 172, 26, 0);
                            break;
                        case 3:
                            drawMessageBox("\u6b64\u7269\u54c1\u4e0d\u80fd\u4f7f\u7528", 34, 130 - emptyOffset, 172, 26, 0);
                            break;
                        // Draws the dressing room once and returns to the list on the next paint
                        // by clearing subState here.
                        case 4:
                            drawDressingRoom();
                            subState = 0;
                            break;
                        case 5:
                            graphics.setColor(9939349);
                            graphics.fillRect(0, 0, 240, 320);
                            drawShortFrame(graphics, background, frameLayout, tileLayers, 20, 120, 160);
                            for (int i = 0; i < order.length; i++) {
                                graphics.drawImage(avatar.portraits[faceIds[i]], 58, 92 + i * 86, 33);
                                if (i == cursorIndex) {
                                    drawShortFrame(graphics, background, frameLayout, tileLayers, 7, 120, 70 + i * 86);
                                }
                                graphics.setColor(3284998);
                                SpriteDrawer.drawText(graphics, attributeNames[0], 102, 53 + 86 * i, 20);
                                SpriteDrawer.drawText(graphics, attributeNames[1], 102, 74 + 86 * i, 20);
                                drawBar2(124, 67 + 86 * i, stats[order[i]][0], stats[order[i]][1], 0, 46);
                                drawBar2(124, 85 + 86 * i, stats[order[i]][2], stats[order[i]][3], 1, 46);
                                drawDigits(graphics, 128, 55 + 86 * i,
                                        String.valueOf(stats[order[i]][0]) + "/" + String.valueOf(stats[order[i]][1]));
                                drawDigits(graphics, 128, 74 + 86 * i,
                                        String.valueOf(stats[order[i]][2]) + "/" + String.valueOf(stats[order[i]][3]));
                            }
                            graphics.setColor(0);
                            SpriteDrawer.drawText(graphics, "\u6309\u786e\u5b9a\u952e\u8fd4\u56de", 120, 294, 17);
                            break;
                        // counter doubles as the item id for these notices, which print names from
                        // itemNames row 0.
                        case 6:
                            drawMessageBox("\u4f7f\u7528\u4e86" + itemNames[0][counter], 34, 130 - emptyOffset, 172, 26, 0);
                            break;
                        case 7:
                            drawMessageBox("\u5df2\u6709" + itemNames[0][counter] + "\u6548\u679c", 34, 130 - emptyOffset, 172,
                                    26, 0);
                            break;
                        // Same picker as subState 1 with an extra notice box on top, drawn last so
                        // it covers the rows beneath it.
                        case 8:
                            graphics.setColor(9939349);
                            graphics.fillRect(0, 0, 240, 320);
                            drawShortFrame(graphics, background, frameLayout, tileLayers, 20, 120, 160);
                            if (counter != 10) {
                                drawShortFrame(graphics, background, frameLayout, tileLayers, 7, 120, 70 + cursorIndex * 86);
                            } else {
                                for (int i = 0; i < order.length; i++) {
                                    drawShortFrame(graphics, background, frameLayout, tileLayers, 7, 120, 70 + i * 86);
                                }
                            }
                            for (int i = 0; i < order.length; i++) {
                                graphics.drawImage(avatar.portraits[faceIds[i]], 58, 92 + i * 86, 33);
                                if (i == cursorIndex) {
                                    drawShortFrame(graphics, background, frameLayout, tileLayers, 7, 120, 70 + i * 86);
                                }
                                graphics.setColor(3284998);
                                SpriteDrawer.drawText(graphics, attributeNames[0], 102, 53 + 86 * i, 20);
                                SpriteDrawer.drawText(graphics, attributeNames[1], 102, 74 + 86 * i, 20);
                                drawBar2(124, 67 + 86 * i, stats[order[i]][0], stats[order[i]][1], 0, 46);
                                drawBar2(124, 85 + 86 * i, stats[order[i]][2], stats[order[i]][3], 1, 46);
                                drawDigits(graphics, 128, 55 + 86 * i,
                                        String.valueOf(stats[order[i]][0]) + "/" + String.valueOf(stats[order[i]][1]));
                                drawDigits(graphics, 128, 74 + 86 * i,
                                        String.valueOf(stats[order[i]][2]) + "/" + String.valueOf(stats[order[i]][3]));
                            }
                            graphics.setColor(0);
                            if (counter != 10) {
                                SpriteDrawer.drawText(graphics, selectHint, 120, 268, 17);
                            }
                            SpriteDrawer.drawText(graphics, confirmHint, 120, 294, 17);
                            drawMessageBox("\u65e0\u9700\u4f7f\u7528\u6b64\u7269\u54c1", 34, 130 - emptyOffset, 172, 26, 0);
                            break;
                        default:
                            break;
                    }
                    drawLeftKey();
                    drawRightKey();
                    break;
                }
            // Battle field with a fixed result box.
            case 40:
                drawBackground();
                drawUnits();
                drawMessageBox("\u6218\u6597\u5931\u8d25", 48, 70, 144, 22, 0);
                break;
            case 41:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawMenu(120, 74, 30);
                break;
            // Stat panel over the battle field for the actor order[timer], using that actor's
            // class id from actorStates to read stats and baseStats.
            case 45:
            case 65:
                {
                    drawBackground();
                    drawUnits();
                    graphics.setColor(9939349);
                    graphics.fillRect(45, 82, 150, 166);
                    drawShortFrame(graphics, background, frameLayout, tileLayers, 26, 115, 200);
                    graphics.setColor(0);
                    // Heading built from the class name and stats[..][8].
                    SpriteDrawer.drawText(graphics, classNames[actorStates[order[timer]][0]] + "\u5347\u5230"
                            + String.valueOf(stats[actorStates[order[timer]][0]][8]) + "\u7ea7", 120, 94, 17);
                    String dashes = "----";
                    graphics.setColor(3284998);
                    for (int i = 0; i < 5; i++) {
                        // Five attribute labels use anchor 36 (Graphics.BOTTOM|LEFT), and a dash
                        // filler is centred on each row between the two columns.
                        SpriteDrawer.drawText(graphics, attributeNames[i], 52, 152 + 22 * i, 36);
                        SpriteDrawer.drawText(graphics, dashes, 120, 132 + 22 * i, 17);
                    }
                    // Left column: baseStats 0..4, one row each, 22 or 23 px apart.
                    drawDigits(graphics, 88, 138, String.valueOf(baseStats[actorStates[order[timer]][0]][0]));
                    drawDigits(graphics, 88, 160, String.valueOf(baseStats[actorStates[order[timer]][0]][1]));
                    drawDigits(graphics, 88, 183, String.valueOf(baseStats[actorStates[order[timer]][0]][2]));
                    drawDigits(graphics, 88, 204, String.valueOf(baseStats[actorStates[order[timer]][0]][3]));
                    drawDigits(graphics, 88, 226, String.valueOf(baseStats[actorStates[order[timer]][0]][4]));
                    // Right column: stats entries 1, 3, 4, 5 and 12, each drawn with style 3.
                    drawNumber(graphics, 145, 137, String.valueOf(stats[actorStates[order[timer]][0]][1]), 3);
                    drawNumber(graphics, 145, 159, String.valueOf(stats[actorStates[order[timer]][0]][3]), 3);
                    drawNumber(graphics, 145, 181, String.valueOf(stats[actorStates[order[timer]][0]][4]), 3);
                    drawNumber(graphics, 145, 203, String.valueOf(stats[actorStates[order[timer]][0]][5]), 3);
                    drawNumber(graphics, 145, 225, String.valueOf(stats[actorStates[order[timer]][0]][12]), 3);
                    break;
                }
            // activeSlot 0 shows a result line. activeSlot 1 shows experience and money, with
            // dashes in place of experience when expGained is not above 0.
            case 50:
                drawBackground();
                drawUnits();
                switch (activeSlot) {
                    case 0:
                        drawMessageBox("\u6218\u6597\u80dc\u5229", 48, 70, 144, 22, 0);
                        break;
                    case 1:
                        drawMessageBox("", 28, 70, 184, 40, 1);
                        if (expGained > 0) {
                            SpriteDrawer.drawText(graphics, "\u83b7\u5f97\u7ecf\u9a8c    " + expGained, 120, 73, 17);
                        } else {
                            SpriteDrawer.drawText(graphics, "\u83b7\u5f97\u7ecf\u9a8c    ----", 120, 73, 17);
                        }
                        SpriteDrawer.drawText(graphics, "\u83b7\u5f97\u91d1\u94b1    " + coins, 120, 91, 17);
                        break;
                    default:
                        break;
                }
                break;
            case 51:
                drawBackground();
                drawUnits();
                break;
            // Same stat panel as phases 45 and 65 but over the avatar scene, taking the class id
            // from avatar.partyIds[timer] instead of actorStates.
            case 55:
                {
                    avatar.draw(graphics);
                    graphics.setColor(9939349);
                    avatar.draw(graphics);
                    graphics.setColor(9939349);
                    graphics.fillRect(45, 82, 150, 166);
                    drawShortFrame(graphics, background, frameLayout, tileLayers, 26, 115, 200);
                    graphics.setColor(0);
                    int line = 0;
                    SpriteDrawer.drawText(graphics, classNames[avatar.partyIds[timer]] + "\u5347\u5230"
                            + String.valueOf(stats[avatar.partyIds[timer]][8]) + "\u7ea7", 120, 94, 17);
                    graphics.setColor(3284998);
                    String dashes = "----";
                    for (int i = 0; i < 5; i++) {
                        SpriteDrawer.drawText(graphics, attributeNames[i], 52, 152 + 22 * i, 36);
                        SpriteDrawer.drawText(graphics, dashes, 120, 132 + 22 * i, 17);
                    }
                    drawDigits(graphics, 88, 138, String.valueOf(baseStats[avatar.partyIds[timer]][0]));
                    drawDigits(graphics, 88, 160, String.valueOf(baseStats[avatar.partyIds[timer]][1]));
                    drawDigits(graphics, 88, 183, String.valueOf(baseStats[avatar.partyIds[timer]][2]));
                    drawDigits(graphics, 88, 204, String.valueOf(baseStats[avatar.partyIds[timer]][3]));
                    drawDigits(graphics, 88, 226, String.valueOf(baseStats[avatar.partyIds[timer]][4]));
                    drawNumber(graphics, 145, 137, String.valueOf(stats[avatar.partyIds[timer]][1]), 3);
                    drawNumber(graphics, 145, 159, String.valueOf(stats[avatar.partyIds[timer]][3]), 3);
                    drawNumber(graphics, 145, 181, String.valueOf(stats[avatar.partyIds[timer]][4]), 3);
                    drawNumber(graphics, 145, 203, String.valueOf(stats[avatar.partyIds[timer]][5]), 3);
                    drawNumber(graphics, 145, 225, String.valueOf(stats[avatar.partyIds[timer]][12]), 3);
                    break;
                }
            // Pause screen. The pending-message overlay below is suppressed for this phase.
            case 98:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawMessageBox("\u6e38\u620f\u6682\u505c\uff0c\u63090\u952e\u8fd4\u56de", 0, 70, 240, 22, 0);
                break;
            // subState 0 asks for confirmation with both soft keys. subState 1 shows a wait notice
            // and forces timer to 1 on every paint while it is shown.
            case 100:
                if (subState == 0) {
                    drawMessageBox("\u786e\u5b9a\u8981\u5b58\u50a8\u8bb0\u5f55\u5417\uff1f", 28, 70, 184, 22, 0);
                    drawLeftKey();
                    drawRightKey();
                    break;
                }
                if (subState == 1) {
                    timer = 1;
                    drawMessageBox("\u5b58\u50a8\u8bb0\u5f55\uff0c\u8bf7\u7a0d\u5019", 28, 70, 184, 22, 0);
                }
                break;
            // Pop-up menu from drawMenuPopup. subState 3 adds a confirmation line on top, and both
            // soft keys are always drawn.
            case 110:
                drawMenuPopup();
                if (subState == 3) {
                    drawMessageBox("\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355\u5417?", 4, 70, 232, 22, 0);
                }
                drawLeftKey();
                drawRightKey();
                break;
            case 111:
                drawDressingRoom();
                break;
            case 127:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // Anchor 17 is Graphics.TOP|HCENTER, so the top edge at 160 minus half the height
                // centres the logo vertically. For example, a height of 100 puts it at y 110.
                graphics.drawImage(host.logoImage, 120, 160 - host.logoImage.getHeight() / 2, 17);
                break;
            default:
                break;
        }
        // Overlays run for every phase unless avatar is null or its state is -77. The pending
        // message needs exitFlag to be non-zero and is skipped on the pause screen, and the HUD is
        // drawn last so it stays on top.
        if (null != avatar && avatar.state != -77) {
            if (exitFlag != 0 && phase != 98) {
                showMessageIfAny();
            }
            drawHud();
        }
    }
}
