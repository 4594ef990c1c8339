/*
 * Starts MM once for the whole class, answers the sound question with the left soft key so sound
 * is on, then works through the title menu: the arrows and their wrap-around, the sound toggle,
 * the about and more-games screens, and the exit flow that ends the MIDlet. The tests share one
 * Phone and one GameCanvas and run in name order. Each test leaves the menu at subState 0 for the
 * next one, and the exit test has to come last.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 开始: 声音询问 (开), 主菜单的箭头与各项: 声音、关于、更多游戏、退出。 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    static Phone p;
    static GameCanvas c;

    @BeforeClass
    public static void start() {
        p = Phone.start("MM");
        assertTrue(p.current() instanceof Config);
        p.press(-6);
        assertTrue(Config.soundEnabled);
        assertTrue(p.waitFor(() -> p.current() instanceof GameCanvas && ((GameCanvas) p.current()).state == 60, 10000));
        c = (GameCanvas) p.current();
    }

    // 选中某一项并按确认
    static void choose(int item) {
        // The right key moves the selection up by one and wraps from 6 to 0, as test a shows, so
        // any of the seven indexes is reached before the left soft key confirms it.
        while (c.selectedItem != item) {
            p.press(-4);
        }
        p.press(-6);
    }

    @Test
    public void a_menuArrowsMoveAndWrap() {
        assertEquals(7, c.menuItems.length);
        assertTrue(c.soundOn);
        p.press(-4);
        assertTrue(p.waitFor(() -> c.selectedItem == 1, 2000));
        // The animation frame has to advance after a move, which shows that the menu keeps
        // animating while it is idle.
        int frame = c.animFrame;
        assertTrue(p.waitFor(() -> c.animFrame != frame, 2000));
        // From item 1, one left press goes to 0 and the second wraps round to 6.
        p.press(-3);
        p.press(-3);
        assertTrue(p.waitFor(() -> c.selectedItem == 6, 2000));
        p.press(-4);
        assertTrue(p.waitFor(() -> c.selectedItem == 0, 2000));
    }

    @Test
    public void b_soundToggles() {
        choose(3);
        assertTrue(p.waitFor(() -> !c.soundOn, 2000));
        // The selection is still on item 3, so a second confirm turns sound back on.
        p.press(-6);
        assertTrue(p.waitFor(() -> c.soundOn, 2000));
    }

    @Test
    public void c_aboutAndBack() {
        choose(5);
        assertTrue(p.waitFor(() -> c.subState == 4, 2000));
        p.press(-7);
        assertTrue(p.waitFor(() -> c.subState == 0, 2000));
    }

    @Test
    public void d_moreGamesAndBack() {
        choose(2);
        assertTrue(p.waitFor(() -> c.subState == 5, 2000));
        p.press(-7);
        assertTrue(p.waitFor(() -> c.state == 60 && c.subState == 0, 2000));
    }

    @Test
    public void e_exitAsksThenMoreGamesThenEnds() {
        choose(6);
        assertTrue(p.waitFor(() -> c.state == 101, 2000));
        p.press(-7);
        assertTrue(p.waitFor(() -> c.state == 60 && c.subState == 0, 2000));
        choose(6);
        assertTrue(p.waitFor(() -> c.state == 101, 2000));
        p.press(-6);
        assertTrue(p.waitFor(() -> c.subState == 5, 2000));
        try {
            p.press(-7);
        } catch (NullPointerException midletEnded) {
            // 程序结束后 MicroEmulator 不再有这个 MIDlet 的按键通道
        }
        // The flag is checked even when the last press threw, since the MIDlet has already ended
        // by then.
        assertTrue(c.quitting);
    }
}
