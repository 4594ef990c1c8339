import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 新游戏进入地图: 行走, 人物菜单与系统菜单。 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    static Phone p;
    static GameCanvas c;
    static GameView v;

    @BeforeClass
    public static void newGame() {
        p = Phone.start("MM");
        p.press(-6);
        assertTrue(p.waitFor(() -> p.current() instanceof GameCanvas && ((GameCanvas) p.current()).state == 60, 10000));
        c = (GameCanvas) p.current();
        v = c.gameView;
        p.press(-6);
        assertTrue(p.waitFor(() -> c.state == 30 && v.phase == -10, 15000));
    }

    @Test
    public void a_newGameLoadsTablesAndMap() {
        assertNotNull(v.avatar);
        assertTrue(v.stats[0][1] > 0);
        assertNotNull(v.itemNames[0][0]);
        assertTrue(v.itemPrices[0][0] > 0);
        assertEquals(10000, v.gold);
    }

    @Test
    public void b_arrowsWalk() {
        int x = v.avatar.heroX, y = v.avatar.heroY;
        p.press(-4);
        p.press(-2);
        assertTrue(p.waitFor(() -> v.avatar.heroX != x || v.avatar.heroY != y, 3000));
    }

    @Test
    public void c_softKeysOpenMenus() {
        p.press(-6);
        assertTrue(p.waitFor(() -> v.phase == 111, 3000));
        p.press(-7);
        assertTrue(p.waitFor(() -> v.phase == -10, 3000));
        p.press(-7);
        assertTrue(p.waitFor(() -> v.phase == 110, 3000));
        p.press(-7);
        assertTrue(p.waitFor(() -> v.phase == -10, 3000));
    }
}
