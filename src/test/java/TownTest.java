/*
 * Plays one new game from the title menu across several map scenes, and each test starts where the
 * previous one left the hero, so the name order fixed below and every walk count matter: one step
 * more or less shifts every later coordinate. Keys go through tap, and walk waits for each step to
 * settle. key waits for a condition and fails with a dump of the game's state. Calling paintView
 * after each screen makes a drawing error fail the test instead of being swallowed by
 * GameCanvas.paint.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 地图上的系统菜单、任务、暂停；杏花村的商店、客栈、存档点、剧情升级；东郊绿林的宝箱；回主菜单。 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownTest {
    static Phone p;
    static GameCanvas c;
    /**
     * v is taken once, when the game starts, and the same GameView is used through every test.
     */
    static GameView v;

    @BeforeClass
    public static void newGame() {
        p = Phone.startAtTitle();
        c = (GameCanvas) p.current();
        v = c.gameView;
        // The left soft key on the freshly shown title menu leads into the game. The 15 s wait
        // covers the loading state, which onMap only reports as done once the loading image is
        // dropped.
        tap(-6);
        assertTrue(p.waitFor(p::onMap, 15000));
    }

    /**
     * Reads v.gameMap on each call, so it follows the area change in h_gifts.
     */
    static GameMap map() { return v.gameMap; }

    /** 按一下：按下和 pendingAction 在同一个事件里设好，游戏循环只处理一次 */
    static void tap(int... keys) {
        for (int k : keys) {
            // This is the same sequence Phone.press uses for the game canvas, but it asserts that
            // pendingAction clears instead of ignoring a timeout.
            p.onEventThread(() -> { c.keyPressed(k); GameCanvas.pendingAction = true; });
            assertTrue(p.waitFor(() -> !GameCanvas.pendingAction, 3000));
            p.onEventThread(() -> c.keyReleased(k));
        }
    }

    static void walk(int key, int n) {
        for (int i = 0; i < n; i++) {
            tap(key);
            // Waits until the step has no frames left and the map has left state -77. Each tap
            // then starts from a finished step, which keeps the coordinates in the comments exact.
            assertTrue(p.waitFor(() -> map().stepFramesLeft == 0 && map().state != -77, 3000));
        }
    }

    static void talk() {
        // Keeps pressing fire for as long as the map stays in state 1, and returns on the first
        // pass where it is in any other state.
        tap(-5);
        while (map().state == 1) tap(-5);
    }

    static void key(int k, java.util.function.BooleanSupplier then) {
        tap(k);
        // With a condition of always-true this only lets one loop pass handle the key, so the
        // caller can then assert that nothing changed.
        boolean ok = p.waitFor(then, 3000);
        if (!ok) fail("key " + k + " phase " + v.phase + "/" + v.subState + " state " + c.state + " map " + map().state + "/" + map().active + "/" + map().stepFramesLeft + " cur " + v.cursorIndex);
    }

    static void openSystemMenu(int row) {
        key(-7, () -> v.phase == 110);
        // The menu's rows, as the tests use them: 0 goes back to the game, 1 saves, 2 opens help,
        // 3 toggles sound and 4 returns to the title menu.
        assertEquals(5, v.menuItems.length);
        while (v.cursorIndex != row) tap(-2);
        p.paintView();
    }

    @Test
    public void a_systemMenuBackHelpSound() {
        openSystemMenu(0);
        key(-7, () -> v.phase == -10);                    // 右软键返回
        openSystemMenu(0);
        key(-6, () -> v.phase == -10);                    // 返回游戏
        openSystemMenu(3);
        boolean sound = c.soundOn;
        // Toggling twice restores the sound setting, so later tests keep whatever the title menu
        // set.
        key(-6, () -> c.soundOn != sound);                // 声音
        key(-6, () -> c.soundOn == sound);
        // The cursor is still on row 3, so one up press selects row 2.
        tap(-1);
        key(-6, () -> v.phase == -113);                   // 游戏帮助
        p.paintView();
        String first = map().lines[0];
        // Moving to the second help entry must also change the first text line, which shows that
        // the page text is rebuilt for each entry.
        key(-2, () -> v.cursorIndex == 1 && !first.equals(map().lines[0]));
        key(-1, () -> v.cursorIndex == 0);
        // Up from entry 0 wraps round to the last entry.
        key(-1, () -> v.cursorIndex == v.helpEntries.length - 1);
        p.paintView();
        key(-7, () -> v.phase == -10);
        openSystemMenu(1);
        key(-6, () -> v.phase == 100);                    // 保存游戏
        p.paintView();
        // Confirming the save prompt writes slot 0, and f_savePoint clears that slot again so it
        // can watch it being set.
        key(-6, () -> v.phase == -10 && c.saveData[0] == 1);
    }

    @Test
    public void b_questText() {
        // Key 49 is the digit 1. It opens the quest text at the index held in map flag 0.
        key(49, () -> v.phase == -79);
        assertEquals(map().flags[0], v.messageIndex);
        p.paintView();
        key(-3, () -> true);
        assertEquals(-79, v.phase);                       // 左右键不关
        // The same digit closes the text, and the right soft key, tried next, closes it too.
        key(49, () -> v.phase == -10);
        key(49, () -> v.phase == -79);
        key(-7, () -> v.phase == -10);
    }

    @Test
    public void c_pauseWhenHidden() {
        // Showing another Displayable hides the canvas, and the game moves to state 100. When the
        // canvas is shown again, it comes back in pause phase 98.
        p.onEventThread(() -> p.display().setCurrent(new Form("来电")));
        assertTrue(p.waitFor(() -> c.state == 100, 3000));
        p.onEventThread(() -> p.display().setCurrent(c));
        assertTrue(p.waitFor(() -> c.state == 30 && v.phase == 98, 3000));
        p.paintView();
        key(-6, () -> true);
        assertEquals(98, v.phase);                        // 只有 0 键继续
        // Key 48 is the digit 0.
        key(48, () -> v.phase == -10 && c.state == 30);
        walk(-1, 1);
        // One step up leaves heroY at 16, and the shop walk in the next test depends on it: 16 −
        // 13 = 3.
        assertEquals(16, map().heroY);
    }

    @Test
    public void d_shopBuyAndSell() {
        walk(-1, 13);                                     // (7,3)
        walk(-4, 5);                                      // (12,3)
        walk(-1, 1);                                      // 面向 (12,2) 的掌柜
        talk();
        assertTrue(p.waitFor(() -> v.phase == -19, 2000));
        assertEquals(3, v.category);
        p.paintView();
        key(-6, () -> v.phase == -121);                   // 购买
        // The first item in category 3 is item 12, priced at 3000.
        assertEquals(12, v.indexTable[3][v.cursorIndex]); // 古琴 3000
        assertEquals(10000, v.gold);
        key(-6, () -> v.subState == 1 && v.buyCount == 1);
        // Down presses raise the count, but it stops at what 10000 gold can buy: 10000 / 3000 = 3,
        // leaving 1000 after 3 × 3000.
        tap(-2, -2, -2, -2);
        assertEquals(3, v.buyCount);                      // 最多买得起 3 个
        p.paintView();
        key(-6, () -> v.subState == 3);
        p.paintView();
        key(-6, () -> v.subState == 4);
        assertEquals(1000, v.gold);
        assertEquals(3, p.count(0, 12));
        p.paintView();
        key(-6, () -> v.subState == 0);
        // A second purchase with 1000 gold, less than the 3000 price, goes to subState 2 and
        // leaves the gold and the owned items unchanged.
        key(-6, () -> v.subState == 2);                   // 钱不够
        p.paintView();
        key(-7, () -> true);
        assertEquals(2, v.subState);                      // 右软键不关
        key(-6, () -> v.subState == 0);
        assertEquals(1000, v.gold);
        assertEquals(3, p.count(0, 12));
        key(-7, () -> v.phase == -19);
        key(-2, () -> v.cursorIndex == 1);
        key(-6, () -> v.phase == -119);                   // 出售
        p.paintView();
        key(-4, () -> v.tabIndex == 1);                   // 装备
        p.paintView();
        key(-3, () -> v.tabIndex == 0);                   // 物品
        while (((int[]) v.itemLists[0].elementAt(v.listCursor))[0] != 12) tap(-2);
        key(-6, () -> v.subState == 1);
        // Selling is capped at the 3 owned. The up press then brings the count back to 2.
        tap(-2, -2, -2);
        assertEquals(3, v.buyCount);                      // 最多卖 3 个
        tap(-1);
        p.paintView();
        key(-6, () -> v.subState == 2);
        key(-6, () -> v.subState == 3);
        p.paintView();
        key(-6, () -> v.subState == 0);
        // Each one sells for 750, a quarter of 3000, so 1000 + 2 × 750 = 2500, with one item left.
        assertEquals(1000 + 750 * 2, v.gold);
        assertEquals(1, p.count(0, 12));
        // After selling, the shop menu comes back with its cursor still on row 1. Up reaches row
        // 0, and from there up wraps to row 2, which leaves.
        key(-7, () -> v.phase == -19 && v.cursorIndex == 1);
        key(-1, () -> v.cursorIndex == 0);
        key(-6, () -> v.phase == -121);
        assertEquals(3, v.category);                      // 还是这家店的货
        key(-7, () -> v.phase == -19);
        key(-1, () -> v.cursorIndex == 2);
        key(-6, () -> v.phase == -10);                    // 离开
    }

    @Test
    public void e_inn() {
        walk(-2, 2);                                      // (12,5)
        walk(-2, 1);                                      // 面向 (12,6) 的店小二
        // Lowering these two stats before the stay lets the test check that resting raises them to
        // the values in slots 1 and 3.
        v.stats[0][0] = 1;
        v.stats[0][2] = 0;
        talk();
        // Talking to the inn keeper first brings up the save prompt (phase 100), whose right soft
        // key skips saving.
        assertTrue(p.waitFor(() -> v.phase == 100, 2000));
        key(-7, () -> v.phase == -126);                   // 不存档，直接住店
        p.paintView();
        int gold = v.gold;
        key(-6, () -> v.subState == 1);
        // A night costs 500.
        assertEquals(gold - 500, v.gold);
        assertEquals(v.stats[0][1], v.stats[0][0]);
        assertEquals(v.stats[0][3], v.stats[0][2]);
        p.paintView();
        key(-6, () -> v.phase == -10);
        // With 499 gold, one short of the price, the stay is refused and the gold stays as it is.
        v.gold = 499;
        talk();
        assertTrue(p.waitFor(() -> v.phase == 100, 2000));
        key(-6, () -> v.phase == -126);                   // 先存档
        key(-6, () -> v.subState == 2);                   // 银子不够
        assertEquals(499, v.gold);
        p.paintView();
        key(-6, () -> v.phase == -10);
    }

    @Test
    public void f_savePoint() {
        walk(-3, 9);                                      // (3,5)
        walk(-2, 1);                                      // (3,6)
        walk(-3, 1);                                      // 面向苍忆石 (2,6)
        assertEquals(3, map().heroX);
        // Clearing the slot makes both outcomes visible: declining leaves it at 0, and confirming
        // sets it to 1.
        c.saveData[0] = 0;
        talk();
        assertTrue(p.waitFor(() -> v.phase == 100, 2000));
        key(-7, () -> v.phase == -10);                    // 不存
        assertEquals(0, c.saveData[0]);
        talk();
        assertTrue(p.waitFor(() -> v.phase == 100, 2000));
        key(-6, () -> v.subState == 1);
        p.paintView();
        // After confirming, the game returns to the map and finishes the save without any further
        // key press.
        assertTrue(p.waitFor(() -> v.phase == -10, 3000));
        assertTrue(p.waitFor(() -> c.saveData[0] == 1, 3000));
    }

    @Test
    public void g_storyLevelUp() {
        walk(-2, 1);                                      // (3,7)
        walk(-4, 3);                                      // (6,7)
        walk(-2, 3);                                      // (6,10)
        walk(-3, 2);                                      // (4,10)
        walk(-3, 1);                                      // 面向老者 (3,10)
        assertEquals(4, map().heroX);
        // Talking to this figure raises the value in stats[0][8] by one and opens the phase 55
        // screen.
        int level = v.stats[0][8];
        talk();
        assertTrue(p.waitFor(() -> v.phase == 55, 2000));
        assertEquals(level + 1, v.stats[0][8]);
        p.paintView();
        while (v.phase == 55) tap(-6);
        // After the phase 55 screen, the game may show phase -23 screens before the map. Each one
        // is painted and then closed with the left soft key.
        assertTrue(p.waitFor(() -> v.phase == -10 || v.phase == -23, 3000));
        while (v.phase == -23) { p.paintView(); tap(-6); }
        assertTrue(p.waitFor(() -> v.phase == -10, 3000));
        talk();
        assertEquals(level + 1, v.stats[0][8]);           // 只升一次
    }

    @Test
    public void h_gifts() {
        walk(-4, 3);                                      // (7,10)
        walk(-2, 9);                                      // (7,19) 出口
        // Stepping onto the exit at (7,19) moves the hero into area 29. Walking resumes only once
        // that map is back in state 0.
        assertTrue(p.waitFor(() -> map().areaId == 29 && map().state == 0, 3000));
        walk(-2, 5);                                      // (7,6)
        walk(-3, 6);                                      // (1,6)
        walk(-1, 1);                                      // 面向宝箱 (1,5)
        int items = p.count(0, 0);
        talk();
        // The first chest adds 3 of item 0 to list 0 and shows the message whose first line is
        // checked next.
        assertTrue(p.waitFor(() -> p.count(0, 0) == items + 3 && v.messageShown == 1, 2000));
        assertEquals("获得", v.hintLines[0]);
        p.paintView();
        key(-5, () -> v.messageShown == 0);                   // 关掉消息
        talk();                                           // 宝箱已空
        assertEquals(items + 3, p.count(0, 0));
        walk(-4, 13);                                     // (14,6)
        walk(-1, 1);                                      // 面向宝箱 (14,5)
        talk();
        // The second chest adds one of item 0 to list 1.
        assertTrue(p.waitFor(() -> p.count(1, 0) == 1 && v.messageShown == 1, 2000));
        p.paintView();
        tap(-5);
        walk(-3, 5);                                      // (9,6)
        walk(-2, 7);                                      // (9,13)
        walk(-4, 4);                                      // (13,13)
        walk(-4, 1);                                      // 面向 (14,13)
        int gold = v.gold;
        talk();
        // The third spot adds 500 gold.
        assertTrue(p.waitFor(() -> v.gold == gold + 500 && v.messageShown == 1, 2000));
        assertEquals("获得现金500", v.hintLines[0]);
        p.paintView();
        tap(-5);
    }

    @Test
    public void z_backToTitle() {
        openSystemMenu(4);
        // Row 4 asks for confirmation first (subState 3). The right soft key declines, and the
        // left soft key, on the second try, confirms.
        key(-6, () -> v.subState == 3);
        p.paintView();
        key(-7, () -> v.phase == -10);                    // 不回
        openSystemMenu(4);
        key(-6, () -> v.subState == 3);
        key(-6, () -> c.state == 60);
        // Going back to the title menu drops the map, so any test after this one that calls map()
        // would find it null.
        assertNull(v.gameMap);
        assertTrue(p.waitFor(() -> c.selectedItem == 1, 2000)); // 有存档：旧的回忆
        // Paints the title canvas through its own paint method, so a drawing error there fails the
        // test.
        p.paint();
    }
}
