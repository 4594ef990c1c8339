/*
 * Plays one session from title to map in JUnit's alphabetical order, with each test starting from
 * the screen and position the previous one left. It covers the title help pages, a new game
 * loading its tables and entering area 25, movement blocked by rocks and people, dialogue that
 * sets a quest flag, crossing into area 29 and back, and saving then continuing, which restores
 * position and gold. It also covers how a new game asks before deleting an existing save. toTitle
 * leaves through the in-game menu so later tests can return to the title.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * 标题菜单的帮助; 新游戏读入数据表并进入地图; 行走与阻挡, 对话, 去第二张地图再回来;
 * 存档后 "旧的回忆" 回到存档的位置; 有存档时新游戏先问是否删除存档。
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    static Phone p;
    static GameCanvas c;
    static GameView v;

    @BeforeClass
    public static void start() {
        p = Phone.startAtTitle();
        c = (GameCanvas) p.current();
        v = c.gameView;
    }

    static GameMap map() {
        return v.gameMap;
    }

    static void walk(int key) {
        p.press(key);
        // Returns only after the step animation finishes, so the next press counts as a new step.
        assertTrue(p.waitFor(() -> map().stepFramesLeft == 0 && map().state != -77, 3000));
    }

    static void toTitle() {
        p.press(-7);
        assertTrue(p.waitFor(() -> v.phase == 110, 2000));
        while (v.cursorIndex != 4) p.press(-2);
        p.press(-6);
        p.press(-6);
        assertTrue(p.waitFor(() -> c.state == 60, 5000));
    }

    @Test
    public void a_helpFromTitle() {
        while (c.selectedItem != 4) p.press(-4);
        p.press(-6);
        assertTrue(p.waitFor(() -> c.subState == 3 && v.gameMap != null && v.gameMap.lines != null, 2000));
        String first = map().lines[0];
        p.press(-2);
        // Down moves to the next page, so its first line changes.
        assertTrue(p.waitFor(() -> v.cursorIndex == 1 && !first.equals(map().lines[0]), 2000));
        p.press(-1);
        assertTrue(p.waitFor(() -> v.cursorIndex == 0, 2000));
        p.press(-7);
        assertTrue(p.waitFor(() -> c.subState == 0 && v.gameMap == null, 2000));
        while (c.selectedItem != 0) p.press(-3);
    }

    @Test
    public void b_newGameLoadsTablesAndMap() {
        p.press(-6);
        assertTrue(p.waitFor(p::onMap, 15000));
        assertEquals(25, map().areaId);
        assertEquals(7, map().heroX);
        assertEquals(17, map().heroY);
        // 队员和怪物的属性, 道具的名字和价钱 (数据表的第 5 段)
        assertTrue(v.stats[0][1] > 0 && v.stats[0][8] > 0);
        assertTrue(v.stats[4][1] > 0);
        assertEquals("\u5c0f\u8fd8\u4e39", v.itemNames[0][0]);
        assertEquals(20, v.itemPrices[0][0]);
        assertEquals(10000, v.gold);
    }

    @Test
    public void c_walkBlockedByRockAndPeople() {
        // Left from (7,17) is blocked, but the hero still turns to face direction 2.
        walk(-3);
        assertEquals(7, map().heroX);
        assertEquals(2, map().dir);
        walk(-4);
        assertEquals(8, map().heroX);
        // The second step right is blocked by a person at (9,17).
        walk(-4);
        assertEquals(8, map().heroX);
    }

    @Test
    public void d_talkSetsQuest() {
        p.press(-5);
        assertTrue(p.waitFor(() -> map().state == 1, 2000));
        while (map().state == 1) p.press(-5);
        // Dialogue sets quest flag 0 to 4.
        assertEquals(4, map().flags[0]);
        // Key code 49 is the '1' key; it opens message screen -79 at index 4, matching the quest
        // flag.
        p.press(49);
        assertTrue(p.waitFor(() -> v.phase == -79, 2000));
        assertEquals(4, v.messageIndex);
        p.press(-7);
        assertTrue(p.waitFor(() -> v.phase == -10, 2000));
    }

    @Test
    public void e_secondMapAndBack() {
        walk(-3);
        walk(-2);
        walk(-2);
        // Arrives in area 29 at (7,1) and leaves from its top edge back to (7,18) of area 25.
        assertTrue(p.waitFor(() -> map().areaId == 29 && map().state == 0, 3000));
        assertEquals(7, map().heroX);
        assertEquals(1, map().heroY);
        walk(-1);
        assertTrue(p.waitFor(() -> map().areaId == 25 && map().state == 0, 3000));
        assertEquals(18, map().heroY);
    }

    @Test
    public void f_saveThenContinueResumes() {
        walk(-4);
        p.press(-7);
        assertTrue(p.waitFor(() -> v.phase == 110, 2000));
        while (v.cursorIndex != 1) p.press(-2);
        p.press(-6);
        assertTrue(p.waitFor(() -> v.phase == 100, 2000));
        p.press(-6);
        assertTrue(p.waitFor(() -> c.saveData[0] == 1 && v.phase == -10, 5000));
        int x = map().heroX, y = map().heroY, gold = v.gold;
        v.gold -= 30;                 // 存档后又花了钱
        walk(-1);
        toTitle();
        // With a save present, the title starts on item 1 (continue).
        assertTrue(p.waitFor(() -> c.selectedItem == 1, 2000));
        p.press(-6);
        assertTrue(p.waitFor(p::onMap, 15000));
        assertEquals(25, map().areaId);
        assertEquals(x, map().heroX);
        assertEquals(y, map().heroY);
        // Gold spent after the save is undone by loading.
        assertEquals(gold, v.gold);
    }

    @Test
    public void g_newGameAsksBeforeDeletingTheSave() {
        toTitle();
        p.press(-3);
        assertTrue(p.waitFor(() -> c.selectedItem == 0, 2000));
        p.press(-6);
        // New game with a save opens confirm dialog state 20; focus 1 cancels it and returns to
        // the title with item 1 selected.
        assertTrue(p.waitFor(() -> c.state == 20 && v.dialogFocus == 0, 2000));
        p.press(-4);
        assertTrue(p.waitFor(() -> v.dialogFocus == 1, 2000));
        p.press(-6);
        assertTrue(p.waitFor(() -> c.state == 60 && c.selectedItem == 1, 2000));
        p.press(-3);
        p.press(-6);
        assertTrue(p.waitFor(() -> c.state == 20, 2000));
        p.press(-3);
        p.press(-6);
        assertTrue(p.waitFor(p::onMap, 15000));
        assertEquals(7, map().heroX);
        assertEquals(17, map().heroY);
        // Accepting with focus 0 starts at (7,17) and clears the save marker.
        assertEquals(0, c.saveData[0]);
    }
}
