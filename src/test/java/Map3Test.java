import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 东郊绿林：宝箱（道具、装备、现金），狐妖（固定战斗）。 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Map3Test {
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
        p.press(-6);
        assertTrue(p.waitFor(() -> c.state == 30 && v.phase == -10, 15000));
    }

    static ScreenTransition map() { return v.avatar; }

    static void walk(int key, int n) {
        for (int i = 0; i < n; i++) {
            p.press(key);
            assertTrue(p.waitFor(() -> map().flag == 0 && map().state != -77, 3000));
        }
    }

    static void talk() {
        p.press(-5);
        while (map().state == 1) p.press(-5);
    }

    static int count(int list, int id) {
        for (int i = 0; i < v.itemLists[list].size(); i++) {
            int[] e = (int[]) v.itemLists[list].elementAt(i);
            if (e[0] == id) return e[1];
        }
        return 0;
    }

    @Test
    public void a_gifts() {
        walk(-2, 2);
        assertTrue(p.waitFor(() -> map().mapId == 29 && map().state == 0, 3000));
        walk(-2, 5);                  // (7,6)
        walk(-3, 6);                  // (1,6)
        walk(-1, 1);                  // 面向宝箱 (1,5)
        assertEquals(6, map().heroY);
        talk();
        assertTrue(p.waitFor(() -> count(0, 0) == 3 && v.exitFlag == 1, 2000));
        p.paint();
        p.press(-5);                  // 关掉消息
        assertTrue(p.waitFor(() -> v.exitFlag == 0, 2000));
        talk();                       // 宝箱已空
        assertEquals(3, count(0, 0));
    }

    @Test
    public void b_equipAndGold() {
        walk(-4, 13);                 // (14,6)
        walk(-1, 1);                  // 面向宝箱 (14,5)
        assertEquals(14, map().heroX);
        talk();
        assertTrue(p.waitFor(() -> count(1, 0) == 1, 2000));
        p.press(-5);
        walk(-3, 5);                  // (9,6)
        walk(-2, 8);                  // (9,14)
        walk(-4, 5);                  // (14,14)
        walk(-1, 1);                  // 面向 (14,13)
        int gold = v.gold;
        talk();
        assertTrue(p.waitFor(() -> v.gold == gold + 500, 2000));
        p.press(-5);
    }

    @Test
    public void c_fixedBattle() {
        walk(-3, 2);                  // (12,14)
        walk(-2, 3);                  // (12,17)
        walk(-2, 1);                  // 面向狐妖 (12,18)
        assertEquals(17, map().heroY);
        talk();
        assertTrue(p.waitFor(() -> v.phase != -10 && !map().active, 2000));
        assertEquals(1, v.encounterMode);
        assertFalse(map().active);
        assertEquals(5, map().flags[0]);
        assertEquals(1, map().flags[4]);
        assertEquals(7, v.actorStates[v.actorStates.length - 1][0]);
    }
}
