/*
 * Draws two menu screens with the inherited graphics context and frame helpers, and clears
 * per-unit action state. Both screens list menuItems and highlight the entry whose index equals
 * count. The equipment screen also shows the party member chosen by cursor. Both need
 * frameSheet, frameTable, frameRegions and menuItems to be set before drawing.
 */
import javax.microedition.lcdui.Image;

public final class GameEngine
  extends ImageTools
{
  public byte mode2 = 0;
	public GameScreen canvas;
	public GameResources canvasView;
  public byte cursor;
  public byte subIndex;
  public byte count;
  public int counter = 0;
  public short[][] unitTable;
  public String[] menuItems;
  public Image arrowImage = null;
  public Image frameSheet;
  public byte[][][][] frameTable;
  public byte flagL;
  public byte prizeItem;
  public byte prizeList;
  public short[][] effectQueue;
  public short objectE;
  public byte[][][] frameRegions;
  public int[][] barColors;
  /**
   * Entries are unit ids, used both to index portraitIndex and as the argument to drawStatus,
   * drawStats and drawEquipment.
   */
  public byte[] party;
  public byte[] actionOrder;
  public byte[] portraitIndex;

  // Clears every unit's action unless its state is 4
  private void resetSlots()
  {
    // actionOrder is indexed with the same i, so it must be at least as long as unitTable.
    for (int i1 = 0; i1 < this.unitTable.length; i1++) {
      if (this.unitTable[i1][3] != 4)
      {
        this.actionOrder[i1] = 0;
        this.unitTable[i1][3] = 0;
      }
    }
  }

	private void drawTabMenu()
    {
    graphics.setColor(6322014);
    graphics.fillRect(33, 32, 110, 144);
    graphics.setColor(9939349);
    graphics.fillRect(37, 38, 102, 132);
    drawFrame(graphics, frameSheet, frameRegions[2], frameTable[2], 3, 88, 104);
    int iconH = canvas.font.getHeight();
    int menuTopY = 60;
    for (int i = 0; i < menuItems.length; i++)
    {
      // Rows step by font height plus 2 from y=60. With a 12 px font they sit at 60, 74 and 88.
      int itemY = menuTopY + (iconH + 2) * i;
      graphics.setColor(i == count ? 12111030 : 7898999);
      graphics.fillRoundRect(50, itemY, 76, iconH, 8, 8);
      graphics.setColor(i == count ? 5717530 : 3284998);
      // Anchor 17 is TOP|HCENTER, which centres each label on x=88.
      graphics.drawString(menuItems[i], 88, itemY, 17);
    }
    // The label is chosen by canvas.optionOn and sits one row below the third item. With a 12 px
    // font that is y=102.
    graphics.drawString(canvas.optionOn ? "\u5f00" : "\u5173", 106, menuTopY + (iconH + 2) * 3, 17);
  } 

  private void drawEquipScreen() {
    graphics.setColor(6322014);
    graphics.fillRect(0, 0, 176, 208);
    graphics.setColor(9939349);
    graphics.fillRect(5, 5, 168, 196);
    drawFrame(graphics, frameSheet, frameRegions[2], frameTable[2], 0, 88, 104);
    graphics.setColor(5397052);
    graphics.fillRoundRect(7, 7, 79, 81, 4, 4);
    graphics.setColor(8949364);
    graphics.fillRoundRect(8, 8, 77, 79, 4, 4);
    graphics.setColor(5397052);
    graphics.fillRoundRect(9, 9, 75, 46, 4, 4);
    // The portrait is looked up by party member, then portraitIndex, then the three parallel
    // canvasView arrays.
    drawFrame(graphics,
        canvasView.portraitImages[portraitIndex[party[cursor]]],
        canvasView.portraitFrames[portraitIndex[party[cursor]]],
        canvasView.portraitLayouts[portraitIndex[party[cursor]]],
        0, 8, 56);
    if (party.length > 1) {
      // As arrowOffset grows, the two arrows move apart by the same amount.
      graphics.drawImage(arrowImage, 4 - canvas.arrowOffset, 42, 20);
      // 8192: horizontally flipped
      FrameSet.drawImage(arrowImage, 40 + canvas.arrowOffset, 42, 20, 8192);
    }
    for (int i = 0; i < menuItems.length; i++) {
      if (i == count) {
        graphics.setColor(15000746);
      } else {
        graphics.setColor(3284998);
      }
      // Anchor 20 is TOP|LEFT, and entries step 28 px from y=95.
      graphics.drawString(menuItems[i], 11, 95 + i * 28, 20);
    }
    drawArrow(0, 26, 89);
    drawArrow(1, 26, 169);
    graphics.translate(0, 0);
    drawStatus(party[cursor]);
    drawStats(party[cursor]);
    graphics.translate(0, 0);
    String[] slots = { "\u6b66", "\u8863", "\u978b", "\u9970" };
    graphics.setColor(3284998);
    for (int i = 0; i < slots.length; i++)
      graphics.drawString(slots[i], 52, 94 + i * 20, 20);
    drawEquipment(party[cursor]);
    String[] hints = { "\u63095\u952e\u66f4\u6362\u88c5\u5907,\u53f3\u8f6f\u952e\u8fd4\u56de",
        "\u63095\u952e\u4f7f\u7528\u9053\u5177,\u53f3\u8f6f\u952e\u8fd4\u56de",
        "\u63095\u952e\u4f7f\u7528\u6cd5\u672f,\u53f3\u8f6f\u952e\u8fd4\u56de" };
    // count selects the hint, so it must stay between 0 and 2 or indexing fails.
    graphics.drawString(hints[count], 88, 182, 17);
  } 
}
