import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 地图：新游戏进入地图，行走与阻挡，对话，去第二张地图再回来，存档后继续。 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HMapTest {
    static Phone p;
    static GameCanvas c;
    static GameView v;

    @BeforeClass
    public static void start() {
        p = Phone.start("MM");
        p.press(-7);
        assertTrue(p.waitFor(() -> p.current() instanceof GameCanvas && ((GameCanvas) p.current()).state == 60, 10000));
        c = (GameCanvas) p.current();
        v = c.gameView;
    }

    static ScreenTransition map() { return v.avatar; }

    static void walk(int key) {
        p.press(key);
        assertTrue(p.waitFor(() -> map().flag == 0 && map().state != -77, 3000));
    }

    @Test
    public void a_newGameReachesMap() {
        p.press(-6); // 新的开始
        assertTrue(p.waitFor(() -> c.state == 30 && v.phase == -10, 15000));
        assertEquals(25, map().mapId);
        assertEquals(7, map().heroX);
        assertEquals(17, map().heroY);
        assertTrue(map().active);
    }

    @Test
    public void b_walkBlockedByRock() {
        walk(-3);
        assertEquals(7, map().heroX);
        assertEquals(2, map().dir);
        walk(-4);
        assertEquals(8, map().heroX);
        walk(-4); // 老药师挡路
        assertEquals(8, map().heroX);
    }

    @Test
    public void c_talk() {
        p.press(-5);
        assertTrue(p.waitFor(() -> map().state == 1, 2000));
        while (map().state == 1) p.press(-5);
        assertEquals(4, map().flags[0]);
        p.press(49);
        assertTrue(p.waitFor(() -> v.phase == -79, 2000));
        assertEquals(4, v.messageIndex);
        p.press(-7);
        assertTrue(p.waitFor(() -> v.phase == -10, 2000));
    }

    @Test
    public void d_secondMapAndBack() {
        walk(-3);
        walk(-2);
        walk(-2);
        assertTrue(p.waitFor(() -> map().mapId == 29 && map().state == 0, 3000));
        assertEquals(7, map().heroX);
        assertEquals(1, map().heroY);
        walk(-1);
        assertTrue(p.waitFor(() -> map().mapId == 25 && map().state == 0, 3000));
        assertEquals(18, map().heroY);
    }

    @Test
    public void e_saveAndContinue() {
        walk(-4);
        p.press(-7);
        assertTrue(p.waitFor(() -> v.phase == 110, 2000));
        while (v.cursorIndex != 1) p.press(-2);
        p.press(-6); // 保存游戏
        assertTrue(p.waitFor(() -> v.phase == 100, 2000));
        p.press(-6);
        assertTrue(p.waitFor(() -> v.phase == -10, 5000));
        assertTrue(p.waitFor(() -> c.saveData[0] == 1, 3000));
        // 回主菜单再继续
        walk(-4);
        p.press(-7);
        assertTrue(p.waitFor(() -> v.phase == 110, 2000));
        while (v.cursorIndex != 4) p.press(-2);
        p.press(-6);
        p.press(-6);
        assertTrue(p.waitFor(() -> c.state == 60, 5000));
        assertTrue(p.waitFor(() -> c.selectedItem == 1, 2000));
        p.press(-6);
        assertTrue(p.waitFor(() -> c.state == 30 && v.phase == -10, 15000));
        assertEquals(25, map().mapId);
        assertEquals(8, map().heroX);
        assertEquals(18, map().heroY);
        assertEquals(4, map().flags[0]);
    }
}
