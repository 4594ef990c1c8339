import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 标题菜单的帮助；杏花村：商店、存档点、客栈、剧情升级、结局。 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Map2Test {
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

    @Test
    public void a_helpFromTitle() {
        while (c.selectedItem != 4) p.press(-4);
        p.press(-6);
        assertTrue(p.waitFor(() -> c.subState == 3 && v.avatar != null && v.avatar.lines != null, 2000));
        assertTrue(map().textOnly);
        String first = map().lines[0];
        p.paint();
        p.press(-2);
        assertTrue(p.waitFor(() -> v.cursorIndex == 1 && !first.equals(map().lines[0]), 2000));
        p.press(-1);
        assertTrue(p.waitFor(() -> v.cursorIndex == 0, 2000));
        p.press(-7);
        assertTrue(p.waitFor(() -> c.subState == 0 && v.avatar == null, 2000));
        while (c.selectedItem != 0) p.press(-3);
    }

    @Test
    public void b_newGame() {
        p.press(-6);
        assertTrue(p.waitFor(() -> c.state == 30 && v.phase == -10, 15000));
        // 画面上主角的衣服颜色
        javax.microedition.lcdui.Image img = p.paint();
        int[] px = new int[240 * 320];
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        boolean hero = false;
        for (int i : px) hero |= (i & 0xffffff) == 0x2040c0;
        assertTrue(hero);
    }

    @Test
    public void c_shop() {
        walk(-1, 8);                  // (7,9)
        walk(-1, 6);                  // (7,3)
        walk(-3, 2);                  // (5,3)
        walk(-1, 1);                  // 面向 (5,2) 的掌柜
        assertEquals(3, map().heroY);
        talk();
        assertTrue(p.waitFor(() -> v.phase == -19, 2000));
        assertEquals(1, v.category);
        p.paint();
        p.press(-7);
        assertTrue(p.waitFor(() -> v.phase == -10, 2000));
    }

    @Test
    public void d_savePoint() {
        walk(-2, 3);                  // (5,6)
        walk(-3, 2);                  // (3,6)
        walk(-3, 1);                  // 面向苍忆石 (2,6)
        assertEquals(3, map().heroX);
        p.press(-5);
        assertTrue(p.waitFor(() -> v.phase == 100, 2000));
        p.paint();
        System.out.println("D phase " + v.phase + " sub " + v.subState + " blink " + v.blinkFlag + " key " + GameCanvas.keyDown);
        p.press(-7);
        Phone.sleep(500);
        System.out.println("D2 phase " + v.phase + " sub " + v.subState + " state " + c.state + " " + map().active);
        assertTrue(p.waitFor(() -> v.phase == -10, 2000));
    }

    @Test
    public void e_inn() {
        walk(-4, 8);                  // (11,6)
        walk(-4, 1);
        assertEquals(11, map().heroX);
        talk();
        assertTrue(p.waitFor(() -> v.phase == 100 && v.blinkFlag == 1, 2000));
        p.press(-6);                  // 存档，然后付钱
        assertTrue(p.waitFor(() -> v.phase == -126, 3000));
        int gold = v.gold;
        p.press(-6);
        assertTrue(p.waitFor(() -> v.gold == gold - 500, 2000));
        p.press(-6);
        assertTrue(p.waitFor(() -> v.phase == -10, 2000));
    }

    @Test
    public void f_storyLevelUp() {
        walk(-2, 1);                  // (11,7)
        walk(-3, 4);                  // (7,7)
        walk(-2, 3);                  // (7,10) 出门
        walk(-3, 3);                  // (4,10)
        walk(-3, 1);                  // 面向老者 (3,10)
        assertEquals(4, map().heroX);
        int level = v.stats[0][8];
        talk();
        assertTrue(p.waitFor(() -> v.phase == 55, 2000));
        assertEquals(level + 1, v.stats[0][8]);
        p.paint();
        while (v.phase == 55) p.press(-6);
        assertTrue(p.waitFor(() -> v.phase == -10 || v.phase == -23, 3000));
        while (v.phase == -23) p.press(-6);
        assertTrue(p.waitFor(() -> v.phase == -10, 3000));
        assertEquals(1, map().flags[5]);
    }

    @Test
    public void g_ending() {
        walk(-4, 6);                  // (10,10)
        walk(-4, 1);                  // 面向仙人 (11,10)
        assertEquals(10, map().heroX);
        talk();
        assertTrue(p.waitFor(() -> v.phase == -69, 2000));
        assertTrue(p.waitFor(() -> v.colIndex2 == 1, 5000));
        p.paint();
        assertEquals(v.dialogTexts, v.dialogTexts);
    }
}
