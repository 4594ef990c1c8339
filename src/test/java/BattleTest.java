/*
 * Plays one game session through battle scenarios, relying on JUnit's alphabetical order so that
 * each test starts where the previous one left the hero, the save, the seeded random and the
 * level. start() boots to the title, begins a new game and starts a daemon thread that samples
 * v.phase into seen, so that tests can check brief screens after they pass. walk and route move
 * the hero on the map, encounter and fox bring up the command cross, and command, fight and
 * useItem play rounds. win checks gold, loot and level-up, then returns to the map.
 */
import static org.junit.Assert.*;

import java.util.Set;
import javax.microedition.lcdui.Image;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 战斗：狐妖的固定战斗（开场、不能逃跑、没存档输了狐妖还在、失败后读档、打赢了才完成），
 * 草地遇敌（逃跑、商店、道具、胜利、战利品、升级学法术、法术），杏花村的结局字幕结束程序。 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static Phone p;
    static GameCanvas c;
    static GameView v;
    /**
     * Both flags accumulate over every win() call and are never reset; d_levelUpAndNewSpell keeps
     * fighting until both hold.
     */
    static boolean looted, learned;
    /**
     * The sampler thread adds to this set while the test thread reads and clears it, hence a
     * concurrent set; a phase shorter than the gap between samples can be missed.
     */
    static final Set<Integer> seen = ConcurrentHashMap.newKeySet();  // 看到过的画面代码

    @BeforeClass
    public static void start() {
        p = Phone.startAtTitle();
        c = (GameCanvas) p.current();
        v = c.gameView;
        // The loop never ends, so the thread is made a daemon below to let the JVM exit after the
        // tests.
        Thread t = new Thread(() -> {
            for (;; Phone.sleep(2)) seen.add((int) v.phase);
        });
        t.setDaemon(true);
        t.start();
        p.press(-6);
        // Confirm on the title starts a new game; canvas state 30 with phase -10 means walking on
        // the map.
        assertTrue(p.waitFor(() -> c.state == 30 && v.phase == -10, 15000));
    }

    static GameMap map() { return v.gameMap; }

    static void walk(int key, int n) {
        for (int i = 0; i < n; i++) {
            p.press(key);
            // Waiting for the step animation to finish, and for map state to leave -77, keeps the
            // next press from being swallowed mid-step.
            assertTrue(p.waitFor(() -> map().stepFramesLeft == 0 && map().state != -77, 3000));
        }
    }

    static void route(int... steps) {  // 按键和步数成对：route(-4, 1, -2, 16) 右一步再下十六步
        // Keys and counts are read in pairs, so an odd-length argument throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < steps.length; i += 2) walk(steps[i], steps[i + 1]);
    }

    static void waitPhase(int phase) {
        // The message is built before waiting, so on failure it shows the phase at the call, not
        // at the timeout.
        assertTrue("phase " + v.phase + " != " + phase, p.waitFor(() -> v.phase == phase, 10000));
    }

    static void encounter() {  // 在草地 (12,11)/(12,12) 来回走，直到遇敌，等到指令十字出现
        // Alternates up from row 12 and down from row 11, at most 300 steps, until a battle takes
        // the phase away from -10.
        for (int i = 0; i < 300 && v.phase == -10; i++) {
            int y = map().heroY;
            walk(y == 12 ? -1 : -2, 1);
            // Fails at once if a step neither moved the hero nor started a battle, such as when
            // the path is blocked.
            assertTrue(v.phase != -10 || map().heroY != y);
        }
        // Clearing here keeps only this battle's phases in seen.
        seen.clear();
        waitPhase(-70);
    }

    static void command(int cmd) {  // 指令十字上移动到 cmd（6 中 7 左 8 右 9 上 10 下）再按确定
        // Indexed by target cursor: 7 left (-3), 8 right (-4), 9 up (-1), 10 down (-2); indexes 0
        // to 6 are unused.
        int[] key = {0, 0, 0, 0, 0, 0, 0, -3, -4, -1, -2};
        // First returns the cursor to the centre with the opposite key; for example, cursor 9 (up)
        // is sent back with -2 (down).
        if (v.cursor != 6) p.press(v.cursor == 7 ? -4 : v.cursor == 8 ? -3 : v.cursor == 9 ? -2 : -1);
        if (cmd != 6) p.press(key[cmd]);
        assertEquals(cmd, v.cursor);
        p.press(-6);
    }

    static void fight(boolean heal) {  // 一直普通攻击（血少时吃小还丹），直到战斗结束（胜利 50 或失败 40）
        // Caps a whole fight at 120 seconds of wall time.
        for (long end = System.currentTimeMillis() + 120000; v.phase != 50 && v.phase != 40; ) {
            assertTrue(System.currentTimeMillis() < end);
            // Heals only while own HP is below 90 and at least one of item 0 is left; any -72
            // screen is confirmed, and other phases are waited out.
            if (v.phase == -70 && heal && v.battleStats[0][0] < 90 && p.count(0, 0) > 0) useItem();
            else if (v.phase == -70) command(6);
            else if (v.phase == -72) p.press(-6);
            else Phone.sleep(20);
        }
    }

    static void useItem() {  // 战斗中用第一个道具（小还丹）给自己
        // Count and HP are taken before the item is chosen so both changes can be checked
        // afterwards.
        int n = p.count(0, 0), hp = v.battleStats[0][0];
        command(9);
        waitPhase(25);
        p.press(-6);
        waitPhase(-75);
        p.paint();
        p.press(-6);
        // The -76 screen passes quickly, so it is checked through the sampler rather than v.phase.
        assertTrue(p.waitFor(() -> seen.contains(-76), 5000));
        assertEquals(n - 1, p.count(0, 0));
        // After the item the enemy acts, which can end the battle as well as return to the cross.
        assertTrue(p.waitFor(() -> v.phase == -70 || v.phase == 40 || v.phase == 50, 10000));
        assertTrue(v.battleStats[0][0] > hp);
    }

    static void win() {  // 胜利画面 50 之后：金钱、经验、战利品、升级、新法术，回到地图
        waitPhase(50);
        p.paint();
        // Expected values are captured before the first confirm; with no loot, items counts item
        // id 0 as a placeholder for the later check.
        int gold = v.gold, exp = v.stats[0][10] + v.expGained, items = p.count(0, v.bootItems == null ? 0 : v.bootItems[0][0]);
        assertTrue(v.goldGained > 0 && v.expGained > 0);
        p.press(-6);
        // Gold is credited on the first confirm, so goldGained must still hold this battle's
        // amount here.
        assertEquals(gold + v.goldGained, v.gold);
        p.paint();
        p.press(-6);
        // Up to 20 passes confirm whichever optional screen shows: -16, 45 or -23; other phases
        // are waited out 50 ms at a time.
        for (int i = 0; i < 20 && v.phase != -10; i++) {
            if (v.phase == -16 || v.phase == 45 || v.phase == -23) {
                p.paint();
                p.press(-6);
            } else Phone.sleep(50);
        }
        waitPhase(-10);
        // Experience must match unless a level-up screen (45) appeared.
        assertTrue(exp == v.stats[0][10] || seen.contains(45));
        // The -16 screen appears exactly when this battle dropped items.
        assertEquals(v.bootItems != null, seen.contains(-16));
        if (v.bootItems != null) assertEquals(items + 1, p.count(0, v.bootItems[0][0]));
        looted |= v.bootItems != null;
        learned |= seen.contains(45) && seen.contains(-23);
    }

    static void talk() {
        p.press(-5);
        while (map().state == 1) p.press(-5);
    }

    static void toVillage() {  // 从草地 (12,y) 经出口 (7,0) 回杏花村
        // Walks up from row y to row 10; for example, y = 12 gives two steps.
        walk(-1, map().heroY - 10);
        route(-3, 4, -1, 9, -3, 1, -1, 1);  // (12,10) (8,10) (8,1) 出口 (7,0)
        assertTrue(p.waitFor(() -> map().areaId == 25 && map().state == 0, 3000));
    }

    static void fox() {  // 面向狐妖 (12,18) 说完话，等到指令十字
        walk(-2, 1);
        talk();
        seen.clear();
        waitPhase(-70);
    }

    @Test
    public void a_fixedBattleDefeatAndReload() {
        // From the start at (7,17), two steps down cross into area 29.
        walk(-2, 2);
        assertTrue(p.waitFor(() -> map().areaId == 29 && map().state == 0, 3000));
        route(-4, 1, -2, 16, -4, 4);  // (12,17)，狐妖在下面
        // The quest flag is kept to prove below that losing leaves it unchanged.
        int quest = map().flags[0];
        fox();
        assertTrue(seen.contains(-30) && seen.contains(-50) && seen.contains(-60));
        assertEquals(7, v.actorStates[1][0]);
        p.paint();
        command(10);                  // 固定战斗不能逃跑
        assertEquals(-70, v.phase);
        // Seeding after the cross is shown makes every later random draw in this test run
        // repeatable.
        GameCanvas.random.setSeed(4);  // 这个种子下狐妖赢；之后的战斗也都固定
        fight(false);
        assertEquals(40, v.phase);
        assertTrue(seen.contains(-87) && seen.contains(-93) && seen.contains(51));
        p.paint();
        p.press(-6);                  // 没存过档：回到地图，狐妖还在，任务不变
        assertTrue(p.waitFor(() -> v.phase == -10 && map().active, 5000));
        assertTrue(map().flags[4] == 0 && map().flags[0] == quest);
        walk(-2, 1);
        assertEquals(17, map().heroY);
        p.press(-7);                  // 存档后再输
        waitPhase(110);
        while (v.cursorIndex != 1) p.press(-2);
        p.press(-6);
        waitPhase(100);
        p.press(-6);
        // saveData[0] becomes 1 once a save exists.
        assertTrue(p.waitFor(() -> c.saveData[0] == 1 && v.phase == -10, 5000));
        fox();
        GameCanvas.random.setSeed(4);
        fight(false);
        assertEquals(40, v.phase);
        p.press(-6);
        waitPhase(41);
        p.paint();
        p.press(-2);                  // 亮的是退出游戏
        Image menu = p.paint();
        // Two pixel samples in one column tell which menu row is lit.
        assertTrue(Phone.rgb(menu, 82, 163) == 0xb8ccb6 && Phone.rgb(menu, 82, 137) == 0x60775e);
        p.press(0, -1, -6);           // 再接再励：读档
        assertTrue(p.waitFor(() -> c.state == 30 && v.phase == -10 && map().active, 15000));
        // Reloading puts the hero back at the saved (12,17) with flag 4 cleared.
        assertTrue(map().heroX == 12 && map().heroY == 17 && map().flags[4] == 0);  // 狐妖又在了
    }

    @Test
    public void b_escape() {
        // Five steps up from (12,17) reach the grass at (12,12).
        walk(-1, 5);                  // (12,12) 草地
        encounter();
        assertEquals(0, v.encounterMode);
        assertTrue(v.actorStates[1][0] == 17 || v.actorStates[1][0] == 6);  // dropLists[29]
        // 逃跑：六成成功，失败则敌人出手后再来
        while (true) {
            command(10);
            // activeSlot 4 marks a successful escape and 3 a failed one.
            assertTrue(p.waitFor(() -> v.phase == -22 && (v.activeSlot == 3 || v.activeSlot == 4), 5000));
            p.paint();
            boolean ok = v.activeSlot == 4;
            p.press(-6);
            if (ok) break;
            // After a failed escape the enemy acts and the cross returns before the next try.
            waitPhase(-70);
        }
        waitPhase(-10);
    }

    @Test
    public void c_shopAndItemInBattle() {
        encounter();
        int gold = v.gold;
        // Command 7 (left) opens the shop, phase -121.
        command(7);
        waitPhase(-121);
        Image top = p.paint();
        p.press(-2);                  // 高亮移到第二行（y 109 起）：这一行的字换了颜色
        Image second = p.paint();
        boolean lit = false;
        // Compares the second row's area, x 68 to 177 and y 109 to 124, between the two frames;
        // any changed pixel counts as a highlight.
        for (int x = 68; x < 178; x++) for (int y = 109; y < 125; y++) lit |= Phone.rgb(top, x, y) != Phone.rgb(second, x, y);
        assertTrue(lit);
        p.press(-1);
        p.press(0, -6, -2, -2, -2, -2);  // 小还丹 5 个
        p.paint();
        p.press(0, -6, -6);
        assertEquals(gold - 150, v.gold);  // 20 两的一点五倍
        assertEquals(5, p.count(0, 0));
        p.press(0, -6, -7);
        waitPhase(-70);
        command(6);
        p.press(-2);                  // 只有一个敌人，选不到别的
        assertEquals(1, v.enemyTarget);
        p.press(-6);
        waitPhase(-70);
        useItem();
        // The earlier useItem already applied one healing, so fight may end at once or keep
        // attacking.
        fight(true);
        win();
    }

    @Test
    public void d_levelUpAndNewSpell() {
        // At most eight battles, stopping once stats[0][8] has left 4 and something was looted.
        for (int i = 0; i < 8 && (v.stats[0][8] == 4 || !looted); i++) {
            encounter();
            fight(true);
            win();
        }
        assertTrue(looted && learned);
        assertTrue(v.stats[0][8] >= 5);
        assertTrue(v.skillLevels[0][18] > 0);
    }

    @Test
    public void e_fixedBattleWon() {  // 打赢狐妖：它不在了，主线任务换成 5
        // Walks down to row 17, the square above the fox, from wherever the last test stopped.
        walk(-2, 17 - map().heroY);
        fox();
        fight(true);
        win();
        assertTrue(p.waitFor(() -> map().flags[4] == 1 && map().flags[0] == 5, 2000));  // resetListCursor sets phase -10 before gameMap.reset
        walk(-2, 1);
        assertEquals(18, map().heroY);
        // From row 18, six steps up return to the grass at (12,12) for the next test.
        walk(-1, 6);
    }

    @Test
    public void e_spell() {
        encounter();
        int mp = v.battleStats[0][2];
        command(8);
        waitPhase(-80);
        int x = v.roundCount;         // 法术说明一行向左滚动，露出法力消耗
        assertTrue(p.waitFor(() -> v.roundCount != x, 2000));
        p.paint();
        // With the enemy at one HP, the spell is certain to knock it out and show the -93 screen.
        v.battleStats[1][0] = 1;             // 敌人只剩一点血
        p.press(-6);                  // 落石，打全体敌人：打倒了
        assertTrue(p.waitFor(() -> seen.contains(-73) && v.phase == 50, 10000));
        assertTrue(seen.contains(-93) && v.battleStats[0][2] < mp);
        win();
        encounter();                  // 下一场的落石没打倒谁：不进倒下的画面
        // The extra 1000 HP keeps the spell from killing, so -93 must stay unseen.
        v.battleStats[1][0] += 1000;
        command(8);
        waitPhase(-80);
        p.press(-6);
        assertTrue(p.waitFor(() -> seen.contains(-73) && v.phase == -70, 10000));
        assertFalse(seen.contains(-93));
        // Dropping the enemy back to one HP lets the normal fight end quickly.
        v.battleStats[1][0] = 1;
        fight(true);
        win();
    }

    @Test
    public void e_spellSetsStatus() {
        encounter();
        command(8);
        waitPhase(-80);
        p.press(-2);                  // 土牢：定身
        p.press(-6);
        assertTrue(p.waitFor(() -> v.phase == -72 || seen.contains(-73), 5000));
        if (v.phase == -72) p.press(-6);
        // Index partyCount is the first slot after the party members.
        assertTrue(p.waitFor(() -> v.statusCodes[v.partyCount] == 3, 10000));
        fight(true);
        win();
    }

    @Test
    public void e_twoInTheParty() {  // 苏青入队后打一场：退回上一人时道具放回一次；她戴的火符让普通攻击加倍；落石只结算一次
        toVillage();
        // Moves to (2,13), beside the second party member.
        route(-1, 5, -3, 5);          // (2,13)，苏青在左边
        talk();
        assertEquals(0, v.roster[0][2]);
        route(-4, 5, -2, 6);
        assertTrue(p.waitFor(() -> map().areaId == 29 && map().state == 0, 3000));
        // Back in area 29, the route ends on the grass at (12,10).
        route(-4, 1, -2, 9, -4, 4);   // (12,10)
        encounter();
        assertEquals(2, v.partyCount);
        int n = p.count(0, 0);
        // Lowering HP to 50 lets the healing item be used.
        v.battleStats[0][0] = 50;
        command(9);
        waitPhase(25);
        p.press(-6);
        waitPhase(-75);
        p.press(-6);                  // 林风用小还丹，轮到苏青
        assertTrue(p.waitFor(() -> v.phase == -70 && v.commandActor == 1, 5000));
        assertEquals(n - 1, p.count(0, 0));
        p.press(-7);                  // 退回林风：小还丹放回去
        assertEquals(0, v.commandActor);
        assertEquals(n, p.count(0, 0));
        command(6);
        p.press(-6);                  // 林风改成普通攻击
        assertTrue(p.waitFor(() -> v.phase == -70 && v.commandActor == 1, 5000));
        v.attackMultiplier[2] = 2;         // 苏青戴着火符（这份数据里拿不到）
        command(6);
        p.press(-6);
        int t = v.actionTable[1][1];
        // Expected damage uses integer division from left to right; for example, attack 40,
        // defence 10 and both factors 10 give 30*10/10*2*10/10 = 60. The check below allows up to
        // 4 above that.
        int base = (v.battleStats[1][4] - v.battleStats[t][5]) * v.actionTable[1][6] / 10 * 2 * v.actionTable[1][7] / 10;
        assertTrue(v.damageTable[1][t] >= base && v.damageTable[1][t] < base + 5);
        assertTrue(p.waitFor(() -> v.phase == -70 || v.phase == 50, 10000));
        // The item count still equals n, so taking the command back returned the item only once.
        assertEquals(n, p.count(0, 0));  // 回合结束时没有再还一次
        command(8);                   // 林风用落石打全体，苏青普通攻击
        waitPhase(-80);
        p.press(-6);
        assertTrue(p.waitFor(() -> v.phase == -70 && v.commandActor == 1, 5000));
        command(6);
        p.press(-6);
        assertTrue(p.waitFor(() -> v.phase != -70, 5000));
        int last = 0;
        // Polls every millisecond until the round ends, catching each entry into -87.
        for (long end = System.currentTimeMillis() + 30000; v.phase != -70 && v.phase != 50 && v.phase != 40; Phone.sleep(1)) {
            assertTrue(System.currentTimeMillis() < end);
            int ph = v.phase;
            if (ph == -87 && last != -87) {
                Phone.sleep(10);
                assertEquals(0, v.timer);  // 每个动作后的 -87 都从 0 等起：落石只结算一次
            }
            last = ph;
        }
        fight(false);
        win();
    }

    @Test
    public void f_endingEndsTheProgram() {
        toVillage();
        route(-1, 8, -4, 4);          // (10,10) 面向仙人 (11,10)
        talk();
        waitPhase(-69);
        assertTrue(p.waitFor(() -> c.tick == -230, 60000));
        p.paint();
        try {
            p.press(-6);
        } catch (RuntimeException e) {
            // 按下就结束了程序，松开按键时 MIDlet 已不在
        }
        // The press threw because the MIDlet ended; quitting shows that it ended on purpose.
        assertTrue(c.quitting);
    }
}
