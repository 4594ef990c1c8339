/*
 * 写出游戏数据 src/main/resources/2.dat 与 pic.dat。运行时不依赖本程序，在仓库根目录运行：
 *     java data/MakeData.java
 *
 * 两个文件同一容器：1 字节(不读)，然后每段 = 大端 short 长度 + 内容 (GameView.readResource)。
 * 2.dat 各段前 2 字节不读 (readPos = 2)，之后按 SpriteDrawer 的 read* 格式：
 * 数量字节存 数量-100；short/int 小端；字符串 = 长度字节 + UTF-16BE。
 * pic.dat 每段是一张 PNG。段的布局与各编号的含义见 data-layout 说明。
 *
 * 编号空间跟着代码里写死的表走：
 *   单位 0..3 队员，4..50 妖怪 (4..7 四种，8..50 依次重复这四种，遇敌表 dropLists 用到 50)；
 *   道具 0..19 (道具类型、图标、商店 0..16)；装备 0..61 (按编号段分类：0..8/9..17/18..26/27..35
 *   四人武器，36..40 男衣，41..45 女衣，46..50 男鞋，51..55 女鞋，56..61 饰品，商店 0..55)；
 *   法术 0..21 (五行各一组，7 与 11 可在地图上用；效果按编号写死在 GameView)。
 */
import java.io.*;
import java.util.*;
import java.util.zip.*;

/**
 * All content lives in static tables. main calls one builder per segment, appends the map segments
 * and writes both containers, so the order of entries in the two lists is the segment order in the
 * files.
 */
public class MakeData {
    // ---------------- 名字与数值 ----------------
    static final String[] MEMBER = {"林风", "石勇", "苏青", "柳月"};
    // 队员属性：生命,生命上限,法力,法力上限,攻,防,0,0,等级,五行,经验,0,速度 (4 级，与升级公式一致)
    static final int[][] PARTY = {
        {194, 194, 246, 246, 33, 25, 0, 0, 4, 0, 0, 0, 20},
        {198, 198, 164, 164, 41, 16, 0, 0, 4, 1, 0, 0, 16},
        {195, 195, 328, 328, 24, 14, 0, 0, 4, 2, 0, 0, 18},
        {196, 196, 246, 246, 29, 16, 0, 0, 4, 3, 0, 0, 22}};
    /**
     * Monster names by kind. Units 4 and up pick their kind as (unit - 4) % 4, so unit 50 is kind
     * 2.
     */
    static final String[] MONSTER = {"山鼠精", "青蛇妖", "树精", "狐妖"};
    // 妖怪属性：同上，第 10 列为所给经验，第 11 列为所给金钱
    static final int[][] MON = {
        {90, 90, 0, 0, 36, 10, 0, 0, 3, 1, 150, 60, 8},
        {110, 110, 0, 0, 38, 12, 0, 0, 4, 2, 160, 70, 12},
        {140, 140, 0, 0, 34, 16, 0, 0, 5, 4, 180, 80, 6},
        {160, 160, 50, 50, 40, 14, 0, 0, 6, 3, 220, 120, 14}};
    // 掉落：{几率%, 道具编号, 0=道具}
    static final int[][] LOOT = {{40, 0, 0}, {30, 4, 0}, {30, 8, 0}, {50, 1, 0}};
    /**
     * Unit count for ids 0..50. The stats, loot, sheet, pose, AI and name tables in seg5 and seg6
     * all have exactly this many rows.
     */
    static final int UNITS = 51;

    static final String[] ITEM = {"小还丹", "中还丹", "大还丹", "九转金丹", "小灵丹", "中灵丹", "大灵丹",
        "回天散", "解毒散", "醒神丹", "百草露", "清心丸", "古琴", "聚妖鼓", "旧书信", "胭脂", "玉簪",
        "香囊", "药方", "铜钥匙"};
    /**
     * One price per ITEM entry, in the same order. seg5 writes this as the first row of the 4-byte
     * price table.
     */
    static final int[] ITEM_PRICE = {20, 60, 150, 800, 30, 80, 200, 900, 40, 60, 500, 100, 3000, 3000,
        10, 1200, 1500, 10, 10, 10};
    static final String[] ITEM_TEXT = {"恢复一成生命再加一百点", "恢复三成生命再加一百点",
        "恢复五成生命再加一百点", "生命全满，法力恢复六成", "恢复一成法力再加一百点",
        "恢复三成法力再加一百点", "恢复五成法力再加一百点", "法力全满，生命恢复六成",
        "解除中毒", "解除昏睡与混乱", "全体恢复六成生命", "生命法力各加五十点",
        "一张古琴，弹奏可以静心", "一面小鼓，敲响会引来妖怪", "一封发黄的旧信",
        "上等胭脂，可以送人", "一支白玉簪子", "装着草药的香囊", "老药师写的药方", "一把铜钥匙"};

    // 装备名：品级 + 种类
    static final String[] TIER = {"木", "铁", "钢", "铜", "银", "金", "玉", "灵", "仙"};
    /**
     * Weapon kind per owner: equipment e below 36 takes WEAPON[e / 9], so each owner gets one kind
     * in nine tiers.
     */
    static final String[] WEAPON = {"剑", "刀", "扇", "杖"};
    /**
     * Wear kinds for equipment 36..55, chosen by (e - 36) / 5. Indexes 0 and 1 get the larger
     * defence and price multipliers in seg5.
     */
    static final String[] WEAR = {"甲", "裙", "靴", "鞋"};
    /**
     * Names of equipment 56..61, in order, one per entry.
     */
    static final String[] CHARM = {"金符", "木符", "水符", "火符", "土符", "护身玉"};
    /**
     * Written as a separate string table right after the AI table in seg6.
     */
    static final String[] ELEMENT = {"五行属金的护符", "五行属木的护符", "五行属水的护符",
        "五行属火的护符", "五行属土的护符"};

    // 法术 0..21：名字，耗法 (1 级)，威力 (1 级)，说明前后两段
    static final String[] SKILL = {"金针", "定身咒", "毒雾", "金光阵", "迷魂术", "缠藤", "飞叶",
        "回春术", "水箭", "还魂术", "寒潮", "甘霖", "乱心火", "火雨", "炎威", "火球", "烈焰阵",
        "石肤", "落石", "土牢", "地裂", "尘迷"};
    /**
     * Level-1 cost per skill. seg4 adds 2 for each further level, so skill 9 costs 30, 32, 34, 36,
     * 38 over levels 1..5.
     */
    static final int[] SKILL_COST = {8, 10, 10, 16, 12, 10, 16, 12, 8, 30, 18, 30, 12, 18, 14, 8, 22,
        14, 18, 12, 24, 12};
    /**
     * Level-1 power per skill. seg4 adds a quarter of it per level with integer division, so power
     * 5 becomes 5, 6, 7, 8, 10.
     */
    static final int[] SKILL_POWER = {20, 5, 10, 15, 5, 5, 15, 40, 20, 30, 15, 30, 5, 15, 10, 20, 25,
        10, 15, 5, 25, 5};
    /**
     * Shared prefix/suffix pairs, reused by several SKILL_TEXT rows.
     */
    static final String[] HIT = {"伤害加", "点"}, HEAL = {"恢复生命", "%"};
    /**
     * One pair per skill index 0..21, written as a grid of two-string rows.
     */
    static final String[][] SKILL_TEXT = {HIT, {"定身，威力", ""}, {"中毒，威力", ""}, HIT,
        {"混乱，威力", ""}, {"定身，威力", ""}, HIT, HEAL, HIT, {"复活并恢复生命", "%"}, HIT,
        {"全体恢复生命", "%"}, {"混乱，威力", ""}, HIT, {"攻击加", "点"}, HIT, HIT, {"防御加", "点"},
        HIT, {"定身，威力", ""}, HIT, {"混乱，威力", ""}};
    // 每人每 5 级学会/升级的法术 (11 步)：{法术, 新等级}
    static final int[][][][] LEARN = {
        {{{18, 1}, {19, 1}}, {{17, 1}}, {{18, 2}}, {{14, 1}}, {{13, 1}}, {{18, 3}, {13, 2}}, {{20, 1}},
         {{15, 1}}, {{20, 2}}, {{18, 4}}, {{20, 3}}},
        {{{6, 1}}, {{5, 1}}, {{6, 2}}, {{13, 1}}, {{16, 1}}, {{6, 3}}, {{12, 1}}, {{13, 2}},
         {{16, 2}}, {{6, 4}}, {{6, 5}}},
        {{{7, 1}, {0, 1}}, {{3, 1}}, {{7, 2}}, {{11, 1}}, {{9, 1}}, {{0, 2}, {3, 2}}, {{7, 3}},
         {{11, 2}}, {{10, 1}}, {{7, 4}}, {{11, 3}}},
        {{{7, 1}, {8, 1}}, {{2, 1}}, {{8, 2}}, {{10, 1}}, {{11, 1}}, {{1, 1}}, {{8, 3}}, {{4, 1}},
         {{10, 2}}, {{8, 4}}, {{8, 5}}}};

    /**
     * Written as one string table in seg5, between the price table and the item texts.
     */
    static final String[] TIPS = {"打败妖怪可以得到经验和金钱", "每升五级可以学会新的法术",
        "药铺里可以买到恢复生命的丹药", "换上好的武器可以提高攻击", "法术要消耗法力，记得补充",
        "战斗中可以选择逃跑", "五行相克，伤害会有高低", "苍忆石能保存游戏进度",
        "按左软键打开人物界面", "按右软键打开系统界面"};
    /**
     * Written alone into segment 8. The quest column of a map event stores an index into this
     * list, such as 4 for the first village talk and 5 after the fox battle.
     */
    static final String[] QUESTS = {"去村口找老药师说话", "到后山采回三株草药", "把药方送到镇上的药铺",
        "去东郊看看妖怪的踪迹", "打败东郊林中的狐妖", "回村里向老药师复命", "去镇上的客栈打听消息",
        "到山洞深处寻找旧书信", "把书信交给镇上的先生", "事情已经了结，四处走走吧"};
    /**
     * Written in seg6 right after the empty frame table. Empty entries are stored as zero-length
     * strings.
     */
    static final String[] ENDING = {"", "", "妖气散尽", "", "林风与同伴回到了村里", "老药师的药铺",
        "又开了门", "", "山间小路上", "再也听不到妖怪的叫声", "", "只是每到月圆之夜", "柳月总会",
        "坐在村口弹一曲古琴", "", "", "全剧终", "", "", ""};

    // ---------------- 段 ----------------
    public static void main(String[] a) throws Exception {
        // Nine slots for segments 0..8. Slots 0..2 are never filled; like any null slot, writeFile
        // writes them as two zero bytes.
        byte[][] dat = new byte[9][];
        // Seventeen image slots. mapSegments fills 0..2 and uiSheet fills 16; writeFile turns
        // slots 3..15 into a 16x16 black PNG.
        byte[][] pic = new byte[17][];
        pic[16] = uiSheet();
        dat[3] = seg3();
        dat[4] = seg4();
        dat[5] = seg5();
        dat[6] = seg6();
        dat[7] = new byte[2];           // 本版不读第 7 段
        dat[8] = seg8();
        // Copied into lists so that mapSegments can overwrite image slots and append data segments
        // from 9 onward. The data list must still hold exactly nine entries when it runs.
        List<byte[]> d = new ArrayList<>(Arrays.asList(dat)), p = new ArrayList<>(Arrays.asList(pic));
        mapSegments(d, p);
        writeFile("src/main/resources/2.dat", d);
        writeFile("src/main/resources/pic.dat", p);
    }

    // Map data: segments past 8 of 2.dat (appended to dat) and the map tile sheets of pic.dat
    // (entries 0..15; entry 16 is the UI sheet, loaded as one image when a save loads). Entries
    // left null are written as minimal placeholders.
    static void mapSegments(List<byte[]> dat, List<byte[]> pic) {
        // 地图类 GameMap 的数据（格式见 GameMap 开头的注释）。2.dat 段 9 杏花村、
        // 段 10 东郊绿林、段 11 对话文字（段 0..2 不用）；pic.dat 段 0 地图格子(8 格 16x16)、段 1 人物行走图(每行一人
        // 8 格：下0 下1 上0 上1 左0 左1 右0 右1，GameMap.CHAR_SHEET)、段 2 头像(4 张 40x48，
        // PORTRAIT_SHEET)。人物和头像要透明，用 ImageIO 写 ARGB 的 PNG。
        java.util.function.Function<java.awt.image.BufferedImage, byte[]> argb = img -> {
            // Encodes through ImageIO so that the alpha channel of ARGB sheets survives; png below
            // only writes opaque RGB.
            try {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                javax.imageio.ImageIO.write(img, "png", b);
                return b.toByteArray();
            } catch (IOException e) { throw new UncheckedIOException(e); }
        };
        java.util.function.IntFunction<java.awt.Color> rgb = c -> new java.awt.Color(c);
        // 格子：0 草地 1 小路 2 地板 3 水 4 树 5 墙 6 石头 7 桥
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(128, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        int[] tileColors = {0x3c9a3c, 0xc8b070, 0xa07040, 0x3060c0, 0x3c9a3c, 0x909090, 0xc8b070, 0x8a5a2a};
        for (int i = 0; i < 8; i++) {
            int x = i * 16;
            g.setColor(rgb.apply(tileColors[i])); g.fillRect(x, 0, 16, 16);
            // Details use a darker shade of the base colour unless a case below sets its own.
            g.setColor(rgb.apply(tileColors[i]).darker());
            // Tile 0 gets grass strokes, 4 a trunk and crown, 5 brick lines, 6 a boulder and 7
            // planks; the other tiles get only an outline.
            if (i == 0) { g.drawLine(x + 3, 5, x + 3, 8); g.drawLine(x + 10, 9, x + 10, 12); }
            else if (i == 4) { g.setColor(rgb.apply(0x6a4020)); g.fillRect(x + 6, 10, 4, 6); g.setColor(rgb.apply(0x1e5a1e)); g.fillOval(x + 1, 0, 14, 12); }
            else if (i == 5) { for (int y = 0; y < 16; y += 4) g.drawLine(x, y, x + 15, y); g.drawLine(x + 8, 0, x + 8, 15); }
            else if (i == 6) { g.setColor(rgb.apply(0x606060)); g.fillOval(x + 2, 3, 12, 11); }
            else if (i == 7) { for (int y = 1; y < 16; y += 3) g.drawLine(x, y, x + 15, y); }
            else g.drawRect(x, 0, 15, 15);
        }
        pic.set(0, argb.apply(img));
        // 人物 {衣服, 脸}：0 主角 1 老药师 2 掌柜 3 狐妖 4 宝箱 5 苍忆石 6 客栈掌柜 7 老者 8 仙人
        int[][] people = {{0x2040c0, 0xf0c8a0}, {0x40a040, 0xf0c8a0}, {0xc08020, 0xf0c8a0}, {0xd06020, 0xfff0e0},
                {0x8a5a2a, 0xffd040}, {0x808090, 0x80ffff}, {0xc04040, 0xf0c8a0}, {0xe0e0e0, 0xf0c8a0}, {0x60c0e0, 0xffffff}};
        // Transparent ARGB sheet with one 128-pixel row of eight frames per entry in people; 9
        // rows make it 144 pixels tall.
        img = new java.awt.image.BufferedImage(128, 16 * people.length, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        g = img.createGraphics();
        for (int r = 0; r < people.length; r++) {
            for (int f = 0; f < 8; f++) {
                // d = f / 2 maps frames 0-1, 2-3, 4-5 and 6-7 to down, up, left and right, the
                // same direction numbers GameMap uses.
                int x = f * 16, y = r * 16, d = f / 2;
                g.setColor(rgb.apply(people[r][0]));
                if (r == 4 || r == 5) {   // 宝箱、石头不动
                    g.fillRect(x + 2, y + 6, 12, 10);
                    g.setColor(rgb.apply(people[r][1])); g.fillRect(x + 6, y + 2, 4, 6);
                    continue;
                }
                // Body block. Odd frames shift the foot 4 pixels right, which gives a two-step
                // walk.
                g.fillRect(x + 4, y + 7, 8, 6);
                g.fillRect(x + 4 + (f & 1) * 4, y + 13, 4, 3);
                g.setColor(rgb.apply(people[r][1])); g.fillOval(x + 4, y + 1, 8, 7);
                g.setColor(java.awt.Color.BLACK);
                // Eyes show the facing: two for down, one on the near side for left or right, none
                // for up.
                if (d == 0) { g.fillRect(x + 6, y + 4, 1, 1); g.fillRect(x + 9, y + 4, 1, 1); }
                else if (d == 2) g.fillRect(x + 5, y + 4, 1, 1);
                else if (d == 3) g.fillRect(x + 10, y + 4, 1, 1);
            }
        }
        pic.set(1, argb.apply(img));
        // Portrait sheet: four 40x48 faces side by side, 160 pixels wide, cut back into 40-pixel
        // slices on load.
        img = new java.awt.image.BufferedImage(160, 48, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        g = img.createGraphics();
        int[] faceColors = {0x2040c0, 0xa06020, 0x40a040, 0xc04080};
        for (int i = 0; i < 4; i++) {
            int x = i * 40;
            g.setColor(rgb.apply(faceColors[i])); g.fillRect(x + 4, 32, 32, 16);
            g.setColor(rgb.apply(0xf0c8a0)); g.fillOval(x + 8, 4, 24, 28);
            g.setColor(java.awt.Color.BLACK); g.fillArc(x + 8, 2, 24, 16, 0, 180);
            g.fillRect(x + 14, 16, 3, 3); g.fillRect(x + 23, 16, 3, 3);
        }
        pic.set(2, argb.apply(img));

        // 地图字符 -> 地面层格子 / 物件层格子(-1 无)：. 小路 g 草地(遇敌) f 地板 w 水 = 桥 T 树 # 墙 o 石头
        String keys = ".gfw=T#o";
        // Index k of keys picks a ground entry and an object entry. 'T' is k = 5: ground 1 is tile
        // 0 (grass, attribute 2) and object 0 is tile 4 (tree, attribute 1), so the tree blocks
        // the cell and the grass under it does not matter.
        byte[] groundOf = {0, 1, 2, 3, 4, 1, 2, 0}, objectOf = {-1, -1, -1, -1, -1, 0, 1, 2};
        // 地面层：小路 草地 地板 水 桥；物件层：树 墙 石头（格子图里的格号），属性 0 可走 1 阻挡 2 遇敌
        byte[][] layerCells = {{1, 0, 2, 3, 7}, {4, 5, 6}}, layerAttr = {{0, 2, 0, 1, 0}, {1, 1, 1}};
        // Every row must be exactly as long as the header's column count, and there must be as
        // many rows as the header gives, or the checks below throw.
        String[][] maps = {
            {   "###############",    // 段 9 杏花村：(7,19) 出口去东郊绿林
                "#fffffffffffff#",
                "#fffffffffffff#",
                "#fffffffffffff#",
                "#fffffffffffff#",
                "#fffffffffffff#",
                "#fffffffffffff#",
                "#fffffffffffff#",
                "######fff######",
                "T.............T",
                "T.............T",
                "T.............T",
                "T..o.......o..T",
                "T.............T",
                "T.............T",
                "T.............T",
                "T.............T",
                "T.....o.......T",
                "T.............T",
                "TTTTTTT.TTTTTTT" },
            {   "TTTTTTT.TTTTTTTT",   // 段 10 东郊绿林：(7,0) 出口回杏花村
                "T..............T",
                "T.gggg....gggg.T",
                "T.gggg....gggg.T",
                "T.gggg....gggg.T",
                "T..............T",
                "T..............T",
                "Twww.......wwwwT",
                "Twww.......wwwwT",
                "T..............T",
                "T..............T",
                "T.gggg....gggg.T",
                "T.gggg....gggg.T",
                "T..............T",
                "T..............T",
                "T..............T",
                "T..............T",
                "T..............T",
                "T..............T",
                "T.....o........T",
                "T..............T",
                "TTTTTTTTTTTTTTTT" },
        };
        // 地图头：列 行 层数 地区(areaNames/dropLists 下标：25 杏花村 29 东郊绿林) 遇敌率% 起点x 起点y
        byte[][] heads = {{15, 20, 2, 25, 0, 7, 17}, {16, 22, 2, 29, 20, 7, 1}};
        // 事件 {x, y, 类型, 人物图, 剧情标记, 先说的话, 新主线任务(GameView.helpText 下标), 参数...}
        // 类型 0 对话(参数：入队的队员号，可无) 1 商店(类别) 2 存档点 3 客栈 4 战斗(敌人数, 敌人单位号...) 5 道具(id, 数量)
        // 6 装备(id, 数量) 7 现金(百两) 8 剧情升级 9 出口(地图段, x, y) 10 结局
        short[][][] events = {
            {   {9, 17, 0, 1, -1, 0, 4},
                {2, 2, 1, 2, -1, 5, -1, 0}, {5, 2, 1, 2, -1, 5, -1, 1}, {9, 2, 1, 2, -1, 5, -1, 2},
                {12, 2, 1, 2, -1, 5, -1, 3},
                {2, 6, 2, 5, -1, -1, -1},
                {12, 6, 3, 6, -1, 6, -1},
                {3, 10, 8, 7, 5, 3, -1},
                {11, 10, 10, 8, -1, 4, -1},
                {1, 13, 0, 2, 6, 7, -1, 2},
                {7, 19, 9, -1, -1, -1, -1, 10, 7, 1} },
            {   {1, 5, 5, 4, 1, 1, -1, 0, 3},
                {14, 5, 6, 4, 2, 1, -1, 0, 1},
                {14, 13, 7, 4, 3, 1, -1, 5},
                {12, 18, 4, 3, 4, 2, 5, 1, 7},
                {7, 0, 9, -1, -1, -1, -1, 9, 7, 18} },
        };
        // Maps are appended, so the nine fixed segments must already be in place for the first map
        // to land at index 9 and the texts at 11.
        if (dat.size() != 9) throw new IllegalStateException("2.dat: maps must start at segment 9");
        for (int m = 0; m < maps.length; m++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // Two leading bytes that are skipped on load, as in every table segment.
            b.write(0); b.write(0);
            // Seven header bytes in the order: cols, rows, layers, area, rate, start x, start y.
            b.write(heads[m], 0, heads[m].length);
            int w = heads[m][0], h = heads[m][1];
            if (maps[m].length != h) throw new IllegalStateException("map " + m);
            for (int l = 0; l < 2; l++) {
                int n = layerCells[l].length;
                // Layer header: two zero bytes, width, height, two more zero bytes, then the cell
                // count n, which sizes the three n-byte lists after it.
                b.write(0); b.write(0); b.write(w); b.write(h); b.write(0); b.write(0); b.write(n);
                b.write(layerAttr[l], 0, n);
                for (int i = 0; i < n; i++) b.write(0);          // 都在 pic.dat 段 0
                b.write(layerCells[l], 0, n);
                for (int i = 0; i < n; i++) b.write(0);          // 不翻转
                // Cells are written row by row, from top to bottom, and left to right within a
                // row.
                for (String row : maps[m]) {
                    if (row.length() != w) throw new IllegalStateException("map " + m + ": " + row);
                    for (int x = 0; x < w; x++) {
                        // A character missing from keys gives k = -1, and the array lookup then
                        // throws.
                        int k = keys.indexOf(row.charAt(x));
                        // Layer 0 writes the ground index and layer 1 the object index; -1 means
                        // there is no object on that cell.
                        b.write(l == 0 ? groundOf[k] : objectOf[k]);
                    }
                }
            }
            // The event count is stored minus 100, like every count, and each event row is its own
            // short array.
            b.write(events[m].length - 100);
            // Example row {12, 18, 4, 3, 4, 2, 5, 1, 7}: a battle at (12, 18), drawn with person
            // row 3, hidden once flag 4 is set, opened with text 2, setting quest 5, with 1 enemy
            // of unit 7 (kind (7 - 4) % 4 = 3).
            for (short[] e : events[m]) {
                b.write(e.length - 100);
                // Shorts go low byte first. -1 becomes two 0xFF bytes, because write keeps only
                // the low 8 bits.
                for (short v : e) { b.write(v); b.write(v >> 8); }
            }
            // Map m becomes segment 9 + m.
            dat.add(b.toByteArray());
        }
        // Dialogue segment 11; column 5 of an event indexes these strings.
        Out t = new Out();
        t.strs(new String[] {
            "老药师：东郊林中来了一只狐妖，伤了不少人，你们去把它除掉吧！按1键可以查看任务。",   // 0
            "你打开了宝箱。",                                                                 // 1
            "狐妖：哪里来的毛头小子，也敢管我的闲事！",                                       // 2
            "老者：年轻人，我来助你们一臂之力。",                                             // 3
            "仙人：妖气已散，你们的故事就到这里吧。",                                         // 4
            "掌柜：客官要买点什么？",                                                         // 5
            "客栈掌柜：住一晚五百两，住店前先把进度存好吧。",                                 // 6
            "苏青：我也会些法术，让我和你同去吧。"});                                         // 7
        dat.add(t.done());
    }

    /** 第 3 段：战斗中各单位图 /mon/N.png 的帧 [N][帧][部件]{矩形号,dx,dy,翻转}。帧 0 站立，帧 1 倒下。 */
    static byte[] seg3() {
        Out o = new Out();
        int[][][][] sets = new int[4][][][];
        // All four sets share the same two frames, each with one part using rectangle 0 at the
        // listed offsets.
        for (int n = 0; n < 4; n++) sets[n] = new int[][][] {{{0, -16, -40, 0}}, {{0, -20, -32, 5}}};
        // Written as a four-level short table: set, frame, part, fields.
        o.h4(sets);
        return o.done();
    }

    /** 第 4 段：法术。 */
    static byte[] seg4() {
        Out o = new Out();
        o.h3(new int[3][0][]);                  // 法术特效帧 (空帧，不画)
        // 22 skills by 5 levels. The tables are written in this order: sequence, names, cost,
        // power, text.
        int[][] seq = new int[22][], cost = new int[22][5], power = new int[22][5];
        for (int s = 0; s < 22; s++) {
            // Every skill uses the same six-step sequence.
            seq[s] = new int[] {0, 1, 2, 0, 1, 2};
            for (int l = 0; l < 5; l++) {
                cost[s][l] = SKILL_COST[s] + 2 * l;
                power[s][l] = SKILL_POWER[s] + SKILL_POWER[s] * l / 4;
            }
        }
        o.h2(seq);
        o.strs(SKILL);
        o.h2(cost);
        o.h2(power);
        o.grid(SKILL_TEXT);
        return o.done();
    }

    /** 第 5 段：单位、道具、装备、价格、掉落、图号、学法表。 */
    static byte[] seg5() {
        Out o = new Out();
        int[][][] rects = new int[4][][];
        // One 32x40 rectangle per image set; this is the rectangle 0 that the frames in seg3 refer
        // to.
        for (int n = 0; n < 4; n++) rects[n] = new int[][] {{0, 0, 32, 40}};
        o.h3(rects);
        int[][] stats = new int[UNITS][], loot = new int[UNITS][];
        int[] sheet = new int[UNITS], pose = new int[UNITS];
        for (int u = 0; u < UNITS; u++) {
            // Party units map to themselves. Unit 9 gives k = (9 - 4) % 4 = 1, so it takes the
            // second monster kind's stats, loot and sheet.
            int k = u < 4 ? u : (u - 4) % 4;
            // Rows are shared array references; they are only written out, never changed.
            stats[u] = u < 4 ? PARTY[u] : MON[k];
            // Party units get an all-zero loot row.
            loot[u] = u < 4 ? new int[] {0, 0, 0} : LOOT[k];
            sheet[u] = k;
            // Party members keep their own stance 0..3, and every monster uses stance 4.
            pose[u] = u < 4 ? u : 4;
        }
        o.i2(stats);
        String[] equip = new String[62];
        int[][] bonus = new int[62][];
        int[] icon = new int[62], equipPrice = new int[62];
        for (int e = 0; e < 62; e++) {
            // Example e = 20: tier 2 of the third weapon kind, attack 8 + 8 * 2 = 24, icon 2,
            // price 80 * 3 * 3 = 720.
            if (e < 36) {                        // 武器：每人 9 件
                int t = e % 9;
                equip[e] = TIER[t] + WEAPON[e / 9];
                bonus[e] = new int[] {8 + 8 * t, 0, 0, 0};
                icon[e] = e / 9;
                equipPrice[e] = 80 * (t + 1) * (t + 1);
            } else if (e < 56) {                 // 衣、鞋：每种 5 件
                // Example e = 47: t = 1 and w = 2, so it is the third wear kind at tier 1, with
                // defence 2 + 3 * 1 = 5, icon 6 and price 40 * 2 * 2 = 160.
                int t = (e - 36) % 5, w = (e - 36) / 5;
                equip[e] = TIER[t] + WEAR[w];
                bonus[e] = new int[] {0, (w < 2 ? 4 : 2) + (w < 2 ? 4 : 3) * t, 0, 0};
                icon[e] = 4 + w;
                equipPrice[e] = (w < 2 ? 60 : 40) * (t + 1) * (t + 1);
            } else {                             // 饰品
                equip[e] = CHARM[e - 56];
                // Charms add nothing to attack or defence, and all share the same bonus row and
                // price.
                bonus[e] = new int[] {0, 0, 40, 20};
                // Icons 8..13, after the four weapon icons and the four wear icons.
                icon[e] = 8 + e - 56;
                equipPrice[e] = 1000;
            }
        }
        // Name grid: row 0 holds the 20 items and row 1 the 62 equipment names.
        o.grid(new String[][] {ITEM, equip});
        o.b1(icon);
        // Bonus rows are {attack, defence, then two values set only for charms}.
        o.h2(bonus);
        // Two rows of 4-byte prices: items first, then equipment.
        o.i2(new int[][] {ITEM_PRICE, equipPrice});
        o.strs(TIPS);
        String[] text = new String[62];
        // Index i below 20 takes the item text. From 20 on, bonus[i] picks the wording: attack
        // first, then defence, otherwise the charm text.
        for (int i = 0; i < 62; i++)
            text[i] = i < 20 ? ITEM_TEXT[i] : bonus[i][0] > 0 ? "武器，攻击加" + bonus[i][0]
                    : bonus[i][1] > 0 ? "防具，防御加" + bonus[i][1] : "饰品，生命与法力上限提高";
        o.strs(text);
        // Loot rows {chance %, item id, kind}, one 1-byte row per unit.
        o.b2(loot);
        o.h1(sheet);
        o.h1(pose);
        o.h1(new int[0]);                        // 不读
        int[][][] poses = new int[5][][];        // 每种站位 5 个姿势的帧表，姿势 4 为倒下
        // Stances 0..3 show frame 0. Stance 4 (fallen) shows frame 1, the lying frame from seg3.
        for (int p = 0; p < 5; p++) poses[p] = new int[][] {{0}, {0}, {0}, {0}, {1}};
        o.b3(poses);
        o.b3(new int[0][][]);                    // 不读
        // 商店装备分组 [0 武器|1 衣鞋][人或男女][列] (与 GameView 的商店货架同序)；第 4、5 行是饰品
        int[][] weapons = ranges(0, 9, 9, 9, 9, 5, 1), wear = ranges(36, 5, 5, 5, 5, 5, 1);
        weapons[4] = wear[4];
        weapons[5] = wear[5];
        o.b3(new int[][][] {weapons, wear});
        int[][][][] learn = new int[4][][][];
        // Each member's table has 11 steps of {skill, level} pairs, written as a four-level byte
        // table.
        for (int m = 0; m < 4; m++) learn[m] = LEARN[m];
        o.b4(learn);
        return o.done();
    }

    /** 从 start 起连续分成长度为 lens 的若干行。 */
    static int[][] ranges(int start, int... lens) {
        int[][] r = new int[lens.length][];
        for (int i = 0; i < lens.length; i++) {
            r[i] = new int[lens[i]];
            for (int j = 0; j < lens[i]; j++) r[i][j] = start++;
        }
        return r;
    }

    /** 第 6 段：界面框帧、结尾字幕、妖怪出招表、饰品说明、需求等级、单位名号、单位名。 */
    static byte[] seg6() {
        Out o = new Out();
        o.h3(new int[30][0][]);                 // 界面框帧 0..29 (空帧，不画)
        o.strs(ENDING);
        int[][][] ai = new int[UNITS][][];
        for (int u = 0; u < UNITS; u++)          // 狐妖 3 成用金针，其余只会普通攻击
            ai[u] = u >= 4 && (u - 4) % 4 == 3 ? new int[][] {{0}, {30}, {25}} : new int[][] {{-1}, {0}, {0}};
        o.h3(ai);
        o.strs(ELEMENT);
        o.grid(new String[0][]);                 // 不读
        int[] level = new int[62], ids = new int[62];
        for (int e = 0; e < 62; e++) {
            // The tier t sets the required level. Weapons use e % 9, wear doubles (e - 36) % 5 and
            // charms use 0. For example, e = 13 gives t = 4 and level 20, and any t = 0 gives
            // level 1.
            int t = e < 36 ? e % 9 : e < 56 ? (e - 36) % 5 * 2 : 0;
            level[e] = t == 0 ? 1 : 5 * t;
            // Equipment numbers below UNITS map to themselves; the rest map to 0.
            ids[e] = e < UNITS ? e : 0;
        }
        o.b1(level);
        o.b1(ids);
        String[] names = new String[UNITS];
        // Names follow the same kind rule as stats, so unit 50 takes the name of kind 2.
        for (int u = 0; u < UNITS; u++) names[u] = u < 4 ? MEMBER[u] : MONSTER[(u - 4) % 4];
        o.strs(names);
        return o.done();
    }

    /** 第 8 段：任务提示 (按 1 键查看)，每句不超过 18 字。 */
    static byte[] seg8() {
        Out o = new Out();
        o.strs(QUESTS);
        return o.done();
    }

    /** pic.dat 第 16 段：界面框用的整张图 (读档时载入)。 */
    static byte[] uiSheet() throws IOException {
        // 128x176 pixels of a single colour, encoded opaque through png.
        int[] px = new int[128 * 176];
        Arrays.fill(px, 0x97A995);
        return png(128, 176, px);
    }

    // ---------------- 写出 ----------------
    static void writeFile(String path, List<byte[]> segs) throws IOException {
        // Writes a leading byte 0, then each segment as a big-endian 2-byte length followed by its
        // bytes.
        DataOutputStream o = new DataOutputStream(new FileOutputStream(path));
        o.writeByte(0);
        for (byte[] s : segs) {
            // Empty slots become a 16x16 black PNG in pic.dat, or two zero bytes in 2.dat.
            if (s == null) s = path.endsWith("pic.dat") ? png(16, 16, new int[256]) : new byte[2];
            // Lengths are read back with readShort, which is signed, so 32767 bytes is the largest
            // segment.
            if (s.length > 32767) throw new IllegalStateException("segment too long: " + s.length);
            o.writeShort(s.length);
            o.write(s);
        }
        o.close();
    }

    /** 按 SpriteDrawer.read* 的格式写表。 */
    static class Out {
        /**
         * Bytes of one table segment, starting with the two skipped bytes that the constructor
         * writes.
         */
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        Out() { b.write(0); b.write(0); }
        byte[] done() { return b.toByteArray(); }
        void n(int c) {
            // A count c is stored as the byte c - 100, which must fit a signed byte: 0 gives -100
            // and 227 gives 127.
            if (c < 0 || c > 227) throw new IllegalArgumentException("count " + c);
            b.write(c - 100);
        }
        /**
         * Little-endian: v(0x1234, 2) writes 0x34 and then 0x12; write keeps only the low 8 bits
         * of each shifted value.
         */
        void v(int x, int bytes) { for (int i = 0; i < bytes; i++) b.write(x >> 8 * i); }
        void str(String s) {
            // The length byte comes first and is capped at 127, so it stays non-negative as a
            // signed byte; each char follows as two big-endian bytes.
            if (s.length() > 127) throw new IllegalArgumentException(s);
            b.write(s.length());
            for (char c : s.toCharArray()) { b.write(c >> 8); b.write(c); }
        }
        /**
         * Every container level writes its count and then its children, so b3 writes a count and
         * then a b2 for each entry, and so on down.
         */
        void strs(String[] a) { n(a.length); for (String s : a) str(s); }
        void grid(String[][] a) { n(a.length); for (String[] r : a) strs(r); }
        void row(int[] a, int bytes) { n(a.length); for (int x : a) v(x, bytes); }
        void b1(int[] a) { row(a, 1); }
        void b2(int[][] a) { n(a.length); for (int[] r : a) b1(r); }
        void b3(int[][][] a) { n(a.length); for (int[][] r : a) b2(r); }
        void b4(int[][][][] a) { n(a.length); for (int[][][] r : a) b3(r); }
        /**
         * The h-series writes 2-byte values, the b-series 1-byte values and i2 4-byte values.
         */
        void h1(int[] a) { row(a, 2); }
        void h2(int[][] a) { n(a.length); for (int[] r : a) h1(r); }
        void h3(int[][][] a) { n(a.length); for (int[][] r : a) h2(r); }
        void h4(int[][][][] a) { n(a.length); for (int[][][] r : a) h3(r); }
        void i2(int[][] a) { n(a.length); for (int[] r : a) row(r, 4); }
    }

    /** 最小的 PNG 编码 (RGB，8 位)。 */
    static byte[] png(int w, int h, int[] rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(raw);
            for (int y = 0; y < h; y++) {
                // Each scanline starts with filter type 0, meaning the bytes are raw.
                z.write(0);
                for (int x = 0; x < w; x++) {
                    // rgb is row-major with w * h entries. Only the low 24 bits are used, as R, G,
                    // B.
                    int c = rgb[y * w + x];
                    z.write(c >> 16); z.write(c >> 8); z.write(c);
                }
            }
            z.close();
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            // PNG signature.
            o.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            ByteArrayOutputStream hd = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(hd);
            // IHDR: width, height, bit depth 8, colour type 2 (truecolour), then compression,
            // filter and interlace all 0.
            d.writeInt(w); d.writeInt(h); d.write(new byte[] {8, 2, 0, 0, 0});
            chunk(o, "IHDR", hd.toByteArray());
            chunk(o, "IDAT", raw.toByteArray());
            chunk(o, "IEND", new byte[0]);
            return o.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes one chunk: data length, 4-byte type, data, then the CRC-32 over type and data that
     * PNG requires.
     */
    static void chunk(ByteArrayOutputStream o, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(o);
        d.writeInt(data.length);
        byte[] t = type.getBytes("ISO-8859-1");
        d.write(t); d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t); crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
