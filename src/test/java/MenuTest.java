/*
 * Plays one session through the map character menu in JUnit's alphabetical order, with each test
 * starting where the previous one stopped. It opens the status screen, walks to a shop and two
 * chests for equipment, and equips a sword that needs a higher level, which is refused, and one
 * that fits. It then uses a healing item that is refused at full health, learns a spell that
 * cannot be cast on the map, and has a recruited member heal on the map. key presses one key and
 * fails unless its condition holds within 3 seconds.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 地图上的人物菜单：状态、换装备（等级不够）、用道具（满血不能用）、在地图上施法（地图上不能用的法术）。 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static Phone p;
    static GameCanvas c;
    static GameView v;

    @BeforeClass
    public static void start() {
        p = Phone.startAtTitle();
        c = (GameCanvas) p.current();
        v = c.gameView;
        p.press(-6);
        assertTrue(p.waitFor(p::onMap, 15000));
    }

    static GameMap map() { return v.gameMap; }

    static void walk(int key, int n) {
        for (int i = 0; i < n; i++) {
            p.press(key);
            assertTrue(p.waitFor(() -> map().stepFramesLeft == 0 && map().state != -77, 3000));
        }
    }

    static void talk() {
        p.press(-5);
        while (map().state == 1) p.press(-5);
    }

    /** 按一个键，等到 cond 成立 */
    static void key(int k, java.util.function.BooleanSupplier cond) {
        p.press(k);
        assertTrue(p.waitFor(cond, 3000));
    }

    @Test
    public void a_status() {
        // Confirm on the map opens character menu phase 111.
        key(-6, () -> v.phase == 111);
        p.paintView();
        p.press(-4);
        // Right cannot move the cursor while only one member is in the party.
        assertEquals(0, v.cursor);            // 队里只有林风
        key(-2, () -> v.cursorIndex == 1);
        p.paintView();
        key(-1, () -> v.cursorIndex == 0);
        key(-7, () -> v.phase == -10);
        // Base stat 33 is checked again after equipping.
        assertEquals(33, v.stats[0][4]);
    }

    @Test
    public void b_equip() {
        // 杏花村 (9,2) 的兵器铺买一把铁剑（要 5 级），东郊绿林的宝箱里有小还丹和木剑
        walk(-1, 14);
        walk(-4, 2);
        walk(-1, 1);
        talk();
        key(-6, () -> v.phase == -121);
        key(-1, () -> v.cursorIndex == 35);   // 从第一件往上绕到最后一件：第四人那一行的第九件
        assertEquals(3, v.groupIndex);
        assertEquals(8, v.colIndex);
        key(-2, () -> v.cursorIndex == 0);
        key(-2, () -> v.cursorIndex == 1);
        // Four confirms buy one of item (1,1).
        for (int i = 0; i < 4; i++) p.press(-6);
        assertEquals(1, p.count(1, 1));
        key(-7, () -> v.phase == -19);
        key(-7, () -> v.phase == -10);
        walk(-3, 2);
        walk(-2, 16);
        assertTrue(p.waitFor(() -> map().areaId == 29 && map().state == 0, 3000));
        walk(-2, 5);
        walk(-3, 6);
        walk(-1, 1);
        talk();
        p.press(-5);
        walk(-4, 13);
        walk(-1, 1);
        talk();
        p.press(-5);
        assertEquals(1, p.count(1, 0));

        key(-6, () -> v.phase == 111);
        key(-6, () -> v.phase == -88);
        p.paintView();
        key(-6, () -> v.phase == -26);
        assertEquals(3, v.itemLists[2].size()); // 卸下、铁剑、木剑
        p.paintView();
        key(-2, () -> v.listCursor == 1);
        key(-6, () -> v.subState == 1);       // 等级不够
        p.paintView();
        // Slot -1 means the weapon slot is empty after the refusal.
        assertEquals(-1, v.equipSlots[0][0]);
        key(-6, () -> v.subState == 0);
        key(-2, () -> v.listCursor == 2);
        key(-6, () -> v.phase == -88);
        assertEquals(0, v.equipSlots[0][0]);
        // Equipping item 0 adds 8 to stat 4 while the menu is open.
        assertEquals(33 + 8, v.stats[0][4]);
        p.paintView();
        key(-7, () -> v.phase == 111);
        p.paintView();
        key(-7, () -> v.phase == -10);
        assertEquals(33, v.stats[0][4]);      // 地图上的 stats 不含装备
        assertEquals(0, p.count(1, 0));
    }

    @Test
    public void c_item() {
        int max = v.stats[0][1];
        key(-6, () -> v.phase == 111);
        key(-2, () -> v.cursorIndex == 1);
        key(-6, () -> v.phase == 25);
        p.paintView();
        key(-6, () -> v.subState == 1);       // 选队员
        p.paintView();
        key(-6, () -> v.subState == 8);       // 满血，不能用
        p.paintView();
        key(-6, () -> v.subState == 1);
        v.stats[0][0] = 50;                   // 受了伤（代替一场战斗）
        key(-6, () -> v.subState == 5);
        // Healing adds 10% of max HP plus 100, capped at max; for example, max 200 gives 50 + 20 +
        // 100 = 170.
        assertEquals(Math.min(max, 50 + max * 10 / 100 + 100), v.stats[0][0]);
        p.paintView();
        // The item is used, so its count drops to 2 and the list returns to subState 0.
        key(-6, () -> p.count(0, 0) == 2 && v.phase == 25 && v.subState == 0);
        key(-7, () -> v.phase == 111);
        key(-7, () -> v.phase == -10);
    }

    @Test
    public void d_spell() {
        // 回杏花村找老者 (3,10) 升到 5 级，学会落石；地图上能用的只有苏青、柳月的回春术和甘霖
        walk(-3, 7);
        walk(-1, 6);
        assertTrue(p.waitFor(() -> map().areaId == 25 && map().state == 0, 3000));
        walk(-1, 8);
        walk(-3, 4);
        talk();
        assertTrue(p.waitFor(() -> v.phase == 55, 2000));
        while (v.phase != -10) p.press(-6);
        assertEquals(1, v.skillLevels[0][18]);
        key(-6, () -> v.phase == 111);
        key(-1, () -> v.cursorIndex == 2);
        key(-6, () -> v.phase == -80);
        // The first spell listed is id 18, just learned.
        assertEquals(18, ((int[]) v.itemLists[4].elementAt(0))[0]);
        p.paintView();
        key(-3, () -> v.cursor == 3);         // 火系：没有
        assertEquals(0, v.itemLists[4].size());
        p.paintView();
        key(-4, () -> v.cursor == 4);
        key(-6, () -> v.subState == 3);       // 落石在地图上不能用
        p.paintView();
        key(-6, () -> v.subState == 0);       // 画面把 4 清成 0
        key(-7, () -> v.phase == 111);
        key(-7, () -> v.phase == -10);
    }

    @Test
    public void e_fieldHeal() {
        // 杏花村 (1,13) 的苏青入队；她有回春术 (水系)，在地图上给林风疗伤
        walk(-2, 3);
        walk(-3, 2);
        talk();
        assertEquals(0, v.roster[0][2]);
        v.stats[0][0] = 50;
        key(-6, () -> v.phase == 111);
        key(-4, () -> v.cursor == 1);
        key(-1, () -> v.cursorIndex == 2);
        key(-6, () -> v.phase == -80);
        key(-4, () -> v.cursor == 2);         // 水系
        // The water list starts with spell 7, the healing spell.
        assertEquals(7, ((int[]) v.itemLists[4].elementAt(0))[0]);
        int mp = v.stats[2][2];
        key(-6, () -> v.subState == 1);       // 选队员
        p.paintView();
        key(-6, () -> v.subState == 5);       // 林风
        p.paintView();
        assertEquals(v.stats[0][1], v.stats[0][0]);
        // Casting takes skillCosts[7][0] from the caster's MP, and the target ends at full HP.
        assertEquals(mp - v.skillCosts[7][0], v.stats[2][2]);
        key(-6, () -> v.subState == 0);
        key(-7, () -> v.phase == 111);
        key(-7, () -> v.phase == -10);
    }
}
