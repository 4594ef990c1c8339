import static org.junit.Assert.*;

import org.junit.Test;

/** 存档后回主菜单, "旧的回忆" 回到存档时的地图与位置。 */
public class SaveTest {
    @Test
    public void saveThenContinueResumesPosition() {
        Phone p = Phone.start("MM");
        p.press(-6);
        assertTrue(p.waitFor(() -> p.current() instanceof GameCanvas && ((GameCanvas) p.current()).state == 60, 10000));
        GameCanvas c = (GameCanvas) p.current();
        GameView v = c.gameView;
        p.press(-6);
        assertTrue(p.waitFor(() -> c.state == 30 && v.phase == -10, 15000));
        p.press(-4);
        p.press(-2);
        Phone.sleep(500);
        p.press(-7);
        assertTrue(p.waitFor(() -> v.phase == 110, 3000));
        p.press(-2);
        p.press(-6);
        assertTrue(p.waitFor(() -> v.phase == 100, 3000));
        p.press(-6);
        assertTrue(p.waitFor(() -> c.saveData[0] == 1, 5000));
        assertTrue(p.waitFor(() -> v.phase == -10, 5000));
        int x = v.avatar.heroX, y = v.avatar.heroY, map = v.avatar.mapId;
        p.press(-7);
        assertTrue(p.waitFor(() -> v.phase == 110, 3000));
        p.press(-1);
        p.press(-6);
        assertTrue(p.waitFor(() -> v.subState == 3, 3000));
        p.press(-6);
        assertTrue(p.waitFor(() -> c.state == 60, 10000));
        Phone.sleep(500);
        assertEquals(1, c.selectedItem);
        p.press(-6);
        assertTrue(p.waitFor(() -> c.state == 30 && v.phase == -10, 15000));
        System.out.println("DBG " + x + "," + y + "," + map + " -> " + v.avatar.heroX + "," + v.avatar.heroY + "," + v.avatar.mapId);
        assertEquals(map, v.avatar.mapId);
        assertEquals(x, v.avatar.heroX);
        assertEquals(y, v.avatar.heroY);
    }
}
