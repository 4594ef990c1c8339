/*
 * 地图：GameView 的 gameMap。主角在 16x16 格子的地图上逐格行走，与人物对话，触发商店、存档点、
 * 客栈、战斗、礼物、升级、出口和结局事件，每个事件交给 GameView 里等着它的那段代码。
 *
 * 地图数据在 /2.dat：段 9、10 是两张地图，段 11 是对话文字。每段前 2 字节跳过，然后
 *   列数 行数 层数 地区(GameView.areaNames 与遇敌表 dropLists 的下标) 遇敌率(%) 起点x 起点y （7 个 byte）
 *   各层：MapLayer.decodeLayer 的格式（tileData 即格子属性：0 可走，1 阻挡，2 草地可遇敌）
 *   事件：readShort2dArray，每行 {x, y, 类型, 人物图(-1 无), 剧情标记(-1 无), 先说的话(-1 无),
 *         新的主线任务(-1 不变), 参数...}（对话的参数是入队的队员号）
 * 段 11：readStringArray，对话文字。结局的文字是 GameView.dialogTexts（2.dat 段 6）。
 * /pic.dat：段 CHAR_SHEET 是人物行走图（每行一个人物，8 格 16x16：下0 下1 上0 上1 左0 左1 右0 右1），
 * 段 PORTRAIT_SHEET 是头像图（并排 4 张 40x48）。
 * 位置存在记录库 "s" 的记录 1（{地图段号, x, y, 朝向}，新库里 [0] 为 -1 即新游戏），剧情标记存在记录 8。
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one loaded map at a time. start picks the map, loadMap fills layers, grids and events from
 * one segment, update and keyPressed move the hero, and act hands each finished event to GameView.
 */
public final class GameMap {
    /** 事件类型 */
    public static final byte EV_TALK = 0, EV_SHOP = 1, EV_SAVE = 2, EV_INN = 3, EV_BATTLE = 4, EV_ITEM = 5,
            EV_EQUIP = 6, EV_GOLD = 7, EV_LEVEL = 8, EV_EXIT = 9, EV_END = 10;
    /** 2.dat 里新游戏的第一张地图、对话文字的段号；pic.dat 里人物行走图和头像图的段号 */
    public static final byte FIRST_MAP = 9, TEXTS = 11, CHAR_SHEET = 1, PORTRAIT_SHEET = 2;
    /** 每走一格的帧数，每帧 4 像素 */
    public static final byte STEP_FRAMES = 4;

    /** 人物行走图，所有地图共用；回主菜单时 GameView 把它置 null */
    public static Image[] cachedImages;

    /** GameView；MapLayer 用它的 readPos 和 loadSprites */
    public GameView gameView;
    /** 标题菜单帮助用的只显示文字的地图 */
    public boolean textOnly;
    /** 地图状态：0 行走，1 对话框，-77 切换地图（GameView 不画消息和地名） */
    public byte state;
    /** 这一步还剩几帧，0 为站着 */
    public byte stepFramesLeft;
    /** 上次战斗后走过的步数，走满 4 步草地才会遇敌 */
    public byte stepsSinceBattle;
    /** 战斗时为 false，地图不走动也不收键 */
    public boolean active;
    /** 当前地区，GameView.areaNames 和遇敌表的下标 */
    public byte areaId;
    /** 当前地图在 2.dat 里的段号 */
    public byte mapIndex;
    /** 文字框每页的行数 */
    public byte linesPerPage;
    /** 剧情升级的队员（画面 55 和 -24 用） */
    public byte[] partyIds;
    /** 队员头像 */
    public Image[] portraits;
    /** 乐器：0 无，1 古琴，2 聚妖鼓；GameView 使用道具时设置 */
    public byte instrumentType;
    /**
     * Cycles 0..3 each frame while an instrument is set; draw raises the image by frame >> 1
     * pixels.
     */
    public byte instrumentFrame;
    public Image instrumentImage;

    /** 主角所在格子和朝向（0 下，1 上，2 左，3 右） */
    public int heroX;
    public int heroY;
    public byte dir;
    /**
     * Map size in cells, from the first two header bytes; positions outside it count as blocked.
     */
    public byte cols;
    public byte rows;
    /**
     * One decoded layer per layer in the header; layer 0 is drawn first.
     */
    public MapLayer[] layers;
    /**
     * Indexed [layer][x][y]: a cell number into that layer's tiles and tileData, where a negative
     * value means the layer is empty there.
     */
    public byte[][][] grids;
    /**
     * Event rows as described in the header comment; when two rows share a cell, the earlier one
     * wins.
     */
    public short[][] events;
    /** 剧情标记，[0] 是当前主线任务（GameView.helpText 的下标） */
    public byte[] flags;
    /**
     * Dialogue strings from segment 11, indexed by event column 5.
     */
    public String[] texts;
    /**
     * Chance in percent for each eligible grass step.
     */
    public byte encounterRate;
    /** 文字框的各行和当前页的第一行 */
    public String[] lines;
    public int lineTop;
    /** 对话结束后要执行的事件 */
    public short[] pendingEvent;
    /** 切换地图的帧数 */
    public byte fadeTimer;

    /**
     * Step for each direction index: 0 is down (+y), 1 up, 2 left, 3 right.
     */
    private static final byte[] DX = {0, 0, -1, 1};
    private static final byte[] DY = {1, -1, 0, 0};

    public GameMap(GameView view) {
        gameView = view;
        linesPerPage = 3;
    }

    /**
     * 标题菜单的帮助用：只有 showText 和 drawPage 有用，不读地图。两个版本传入的值相反，所以
     * 不看它的值。
     */
    public GameMap(GameView view, boolean b) {
        gameView = view;
        textOnly = true;
        // Four lines per page here, against three for the map dialog.
        linesPerPage = 4;
        // 标题菜单的帮助画在界面图上; 离开帮助时 GameView 会放掉它
        view.background = view.loadPicture(16);
    }

    /** 新游戏从第一张地图的起点开始；继续游戏从记录库 "s" 读出地图、位置和剧情标记 */
    public final void start() {
        // 64 flags; a saved record must hold at least this many bytes for the copy below.
        flags = new byte[64];
        texts = gameView.readStringArray(readSeg(TEXTS));
        byte[] pos = gameView.recordOp(1, null, 1);
        byte[] saved = gameView.recordOp(8, null, 1);
        // Resumes only when both records exist and the position record is not the fresh -1 marker;
        // otherwise a new game starts, even if one of the records exists.
        if (pos != null && pos[0] != -1 && saved != null) {
            System.arraycopy(saved, 0, flags, 0, flags.length);
            // loadMap sets the start point, so the saved position is applied after it.
            loadMap(pos[0]);
            heroX = pos[1];
            heroY = pos[2];
            dir = pos[3];
        } else {
            loadMap(FIRST_MAP);
        }
        byte[] png = gameView.readResource("pic.dat", PORTRAIT_SHEET);
        Image sheet = Image.createImage(png, 0, png.length);
        // Only sheet width / 40 slots are filled; a 160-wide sheet fills 4 of the 6.
        portraits = new Image[6];
        for (int i = 0; i < sheet.getWidth() / 40; i++) {
            portraits[i] = Image.createImage(sheet, i * 40, 0, 40, 48, 0);
        }
        active = true;
    }

    /** 读出人物行走图，切成 16x16 的格子 */
    public static void loadResources() {
        // Loaded once and shared. A failure leaves the array null, and draw then skips all
        // sprites.
        if (cachedImages != null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(GameMap.class.getResourceAsStream("/pic.dat"));
            // Skips the leading byte and every segment before CHAR_SHEET, each by its 2-byte
            // length.
            in.readByte();
            for (int i = 0; i < CHAR_SHEET; i++) {
                in.skipBytes(in.readShort());
            }
            byte[] data = new byte[in.readShort()];
            in.readFully(data);
            in.close();
            Image sheet = Image.createImage(data, 0, data.length);
            cachedImages = new Image[(sheet.getWidth() / 16) * (sheet.getHeight() / 16)];
            for (int i = 0; i < cachedImages.length; i++) {
                // Frame i is at column i % 8 and row i / 8, so person r's frames start at r * 8
                // and the hero uses row 0.
                cachedImages[i] = Image.createImage(sheet, i % 8 * 16, i / 8 * 16, 16, 16, 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private byte[] readSeg(int seg) {
        byte[] data = gameView.readDataChunk(seg);
        // Table segments start with two ignored bytes, so reading begins at offset 2.
        gameView.readPos = 2;
        return data;
    }

    /** 读入 2.dat 段 id 的地图：各层、事件；主角放在起点，显示地名 */
    private void loadMap(int id) {
        byte[] data = readSeg(id);
        // Header bytes are read in file order, each read advancing the shared readPos; the layers
        // and the event table are read after them, in that order, from the same segment.
        cols = data[gameView.readPos++];
        rows = data[gameView.readPos++];
        int count = data[gameView.readPos++];
        areaId = data[gameView.readPos++];
        encounterRate = data[gameView.readPos++];
        heroX = data[gameView.readPos++];
        heroY = data[gameView.readPos++];
        layers = new MapLayer[count];
        grids = new byte[count][][];
        for (int i = 0; i < count; i++) {
            layers[i] = new MapLayer(this);
            grids[i] = layers[i].decodeLayer(data, cols, rows);
        }
        events = gameView.readShort2dArray(data);
        mapIndex = (byte) id;
        dir = 0;
        stepFramesLeft = 0;
        // Starts the area-name timer; update counts it up and clears it at 25.
        gameView.hintTimer = 1;
    }

    public final void release() {
        layers = null;
        grids = null;
        events = null;
        texts = null;
        lines = null;
        portraits = null;
        instrumentImage = null;
    }

    /** 存档的第一步：地图、位置、朝向写入记录 1，剧情标记写入记录 8 */
    public final void storeState() {
        // Coordinates are cast to byte, matching the byte record that start reads back.
        gameView.recordOp(1, new byte[] {mapIndex, (byte) heroX, (byte) heroY, dir}, 2);
        gameView.recordOp(8, flags, 2);
    }

    /** 从菜单、商店、战斗等回到地图；关掉菜单的那个键不再在地图上起作用；打赢了的固定战斗这时才完成 */
    public final void reset() {
        // Only a fixed battle waits here for its result. enemyDead decides whether its flag and
        // quest are set, and because pendingEvent is cleared either way, a lost battle can be
        // started again.
        if (pendingEvent != null && pendingEvent[2] == EV_BATTLE) {
            if (gameView.enemyDead) {
                done(pendingEvent);
            }
            pendingEvent = null;
        }
        active = true;
        state = 0;
        stepFramesLeft = 0;
        // Clearing the latch stops the key that closed the menu from also acting on the map.
        GameView.clearKeyLatch();
    }

    /** 战斗中逃跑成功后回到地图 */
    public final void resume() {
        reset();
    }

    /** 每帧：地名计时、乐器动画、走一步的动画和到达、切换地图 */
    public final void update() {
        if (textOnly || !active) {
            return;
        }
        // While the area name shows, hintTimer counts from 1 to 24, then drops to 0.
        if (gameView.hintTimer > 0 && ++gameView.hintTimer >= 25) {
            gameView.hintTimer = 0;
        }
        if (instrumentType != 0) {
            instrumentFrame = (byte) ((instrumentFrame + 1) & 3);
        }
        // Map change: fadeTimer 1 does nothing, 2 loads the target map and places the hero, and 4
        // returns to walking; draw shows only black until then.
        if (state == -77) {
            fadeTimer++;
            if (fadeTimer == 2) {
                short[] ev = pendingEvent;
                pendingEvent = null;
                // ev[7] is the target segment. loadMap puts the hero on that map's start point, so
                // ev[8] and ev[9] are applied after it.
                loadMap(ev[7]);
                heroX = ev[8];
                heroY = ev[9];
            } else if (fadeTimer >= 4) {
                state = 0;
            }
            return;
        }
        // Arrival runs once, on the frame the countdown reaches 0.
        if (stepFramesLeft > 0 && --stepFramesLeft == 0) {
            arrive();
        }
    }

    /** 走到一格：出口换地图，草地上可能遇敌（敌人从本地区的遇敌表里挑） */
    private void arrive() {
        // Capped at 100 so the byte never wraps.
        if (stepsSinceBattle < 100) {
            stepsSinceBattle++;
        }
        short[] ev = eventAt(heroX, heroY);
        // Exits are checked first, so stepping onto one never also starts an encounter.
        if (ev != null && ev[2] == EV_EXIT) {
            pendingEvent = ev;
            fadeTimer = 0;
            state = -77;
            return;
        }
        // Needs 4 steps since the last battle, an attribute-2 cell and a roll below the rate. With
        // rate 20, about one grass step in five starts a fight; with rate 0, none do.
        if (stepsSinceBattle >= 4 && attrAt(heroX, heroY) == 2 && GameCanvas.randomInt(100) < encounterRate) {
            stepsSinceBattle = 0;
            // Mode 0 with the area id asks for a fight from this area's table; event battles use
            // mode 1 with enemy ids.
            gameView.encounterMode = 0;
            gameView.startBattle(areaId, 0, 0, 0);
            gameView.resetSession();
        }
    }

    /** 格子的属性：有一层阻挡(1)就阻挡，否则取各层 tileData 的最大值；地图外算阻挡 */
    private int attrAt(int x, int y) {
        if (x < 0 || y < 0 || x >= cols || y >= rows) {
            return 1;
        }
        int attr = 0;
        for (int i = 0; i < layers.length; i++) {
            if (grids[i][x][y] >= 0) {
                // Village 'T' cells have grass (2) below and a tree (1) above, so the 1 returns at
                // once; plain grass returns 2.
                int a = layers[i].tileData[grids[i][x][y]];
                if (a == 1) {
                    return 1;
                }
                if (a > attr) {
                    attr = a;
                }
            }
        }
        return attr;
    }

    /** 这一格上还有效的事件（剧情标记已设的事件不再出现） */
    private short[] eventAt(int x, int y) {
        for (int i = 0; i < events.length; i++) {
            // Rows without a flag always apply; rows with one disappear once done sets it.
            if (events[i][0] == x && events[i][1] == y && (events[i][4] < 0 || flags[events[i][4]] == 0)) {
                return events[i];
            }
        }
        return null;
    }

    /** 地图上的按键（画面 -10） */
    public final void keyPressed(int key) {
        if (textOnly || !active || state == -77) {
            return;
        }
        // While a dialog is open, confirm or either soft key turns the page; past the last line,
        // the waiting event runs.
        if (state == 1) {
            if (key == -5 || key == 53 || key == -6 || key == -7) {
                GameView.clearKeyLatch();
                lineTop += linesPerPage;
                if (lineTop >= lines.length) {
                    state = 0;
                    short[] ev = pendingEvent;
                    pendingEvent = null;
                    if (ev != null) {
                        act(ev);
                    }
                }
            }
            return;
        }
        switch (key) {
            // 方向键不清按键，按住一直走
            case -1:
                walk(1);
                break;
            case -2:
                walk(0);
                break;
            case -3:
                walk(2);
                break;
            case -4:
                walk(3);
                break;
            case -5:
            case 53:
                GameView.clearKeyLatch();
                // Only while the hero stands still does the event on the faced cell fire. Exits
                // are skipped here because arrive handles them.
                if (stepFramesLeft == 0) {
                    short[] ev = eventAt(heroX + DX[dir], heroY + DY[dir]);
                    if (ev != null && ev[2] != EV_EXIT) {
                        trigger(ev);
                    }
                }
                break;
            case -6:
                GameView.clearKeyLatch();
                // 人物菜单翻看 order 里的队员；战斗把 order 用作出手顺序，所以每次打开都重排
                int n = 0;
                // roster[0][i] == 0 marks a member who is in the party, and roster[1][i] holds
                // that member's unit id.
                for (int i = 0; i < gameView.roster[0].length; i++) {
                    if (gameView.roster[0][i] == 0) {
                        n++;
                    }
                }
                gameView.order = new byte[n];
                n = 0;
                for (int i = 0; i < gameView.roster[0].length; i++) {
                    if (gameView.roster[0][i] == 0) {
                        gameView.order[n++] = gameView.roster[1][i];
                    }
                }
                // 地图上的 stats 不含装备；菜单里加上，关菜单时 GameView 再全部减去
                for (int i = 0; i < 4; i++) {
                    gameView.applyEquipBonus(gameView.stats, i, 0);
                }
                gameView.showMenu((byte) 1);
                break;
            case -7:
                GameView.clearKeyLatch();
                gameView.showMenu((byte) 0);
                break;
            case 49:
                // 主线任务：GameView.helpText[flags[0]]
                GameView.clearKeyLatch();
                gameView.loadHelpText();
                gameView.messageIndex = flags[0];
                gameView.dialogLock = 0;
                gameView.phase = -79;
                break;
            default:
                break;
        }
    }

    /** 转向 d，前面能走就走一格 */
    private void walk(int d) {
        if (stepFramesLeft != 0) {
            return;
        }
        // The hero turns even when the move is blocked.
        dir = (byte) d;
        int x = heroX + DX[d];
        int y = heroY + DY[d];
        short[] ev = eventAt(x, y);
        // Blocked cells and events with a sprite (column 3 not negative) stop the move; events
        // without a sprite, such as exits, can be entered.
        if (attrAt(x, y) == 1 || (ev != null && ev[3] >= 0)) {
            return;
        }
        // The position jumps to the new cell at once, and draw offsets the sprite back by the
        // frames left.
        heroX = x;
        heroY = y;
        stepFramesLeft = STEP_FRAMES;
    }

    /** 面对事件按确定：有话先说，说完再执行 */
    private void trigger(short[] ev) {
        if (ev[5] >= 0) {
            // 208 pixels is the wrap width for the map dialog box.
            showText(texts[ev[5]], 208);
            linesPerPage = 3;
            state = 1;
            pendingEvent = ev;
        } else {
            act(ev);
        }
    }

    /** 执行事件，交给 GameView 等着它的代码 */
    private void act(short[] ev) {
        // Every event except a battle is completed before it runs, so shops and talks set their
        // flag and quest right away; battles wait for reset.
        if (ev[2] != EV_BATTLE) {
            done(ev);
        }
        switch (ev[2]) {
            case EV_TALK:
                // 对话之后入队的队员 (roster 第 0 行: 0 在队里)
                if (ev.length > 7) {
                    // Column 7, when present, is the index of the member who joins the party.
                    gameView.roster[0][ev[7]] = 0;
                }
                break;
            case EV_SHOP:
                gameView.category = (byte) ev[7];
                gameView.cursorIndex = 0;
                gameView.openMenu();
                break;
            case EV_SAVE:
                gameView.category = 6;
                gameView.openMenu();
                break;
            case EV_INN:
                gameView.category = 10;
                gameView.openMenu();
                break;
            case EV_BATTLE:
                // 参数：敌人数 1~3，敌人 id；打赢了才算完成（见 reset），输了敌人还在原地
                pendingEvent = ev;
                gameView.encounterMode = 1;
                // For {12, 18, 4, 3, 4, 2, 5, 1, 7} this calls startBattle(1, 7, 0, 0): one enemy,
                // unit 7, with the missing slots passed as 0.
                gameView.startBattle(ev[7], ev[8], ev.length > 9 ? ev[9] : 0, ev.length > 10 ? ev[10] : 0);
                stepsSinceBattle = 0;
                gameView.resetSession();
                break;
            case EV_ITEM:
                gameView.giveReward(ev[7], ev[8]);
                gameView.messageShown = 1;
                break;
            case EV_EQUIP:
                gameView.giveItem(ev[7], ev[8]);
                gameView.messageShown = 1;
                break;
            case EV_GOLD:
                gameView.addGold(ev[7]);
                gameView.messageShown = 1;
                break;
            case EV_LEVEL:
                levelUp();
                break;
            case EV_END:
                // 结局的字幕：先黑屏 10 帧，再从上往下滚动
                gameView.creditsRolling = 0;
                gameView.timer = -220;
                gameView.host.tick = 0;
                gameView.phase = -69;
                break;
            default:
                break;
        }
    }

    /** 事件完成：设剧情标记（事件不再出现）和新的主线任务 */
    private void done(short[] ev) {
        if (ev[4] >= 0) {
            flags[ev[4]] = 1;
        }
        if (ev[6] >= 0) {
            flags[0] = (byte) ev[6];
        }
    }

    /**
     * 剧情升级（画面 55）：队里的人各升一级，每按一次确定升下一个人，第一个人由 resetState 升；
     * 最后不在队里的人（reserveIds）也跟上，然后学新法术（-24）。
     */
    private void levelUp() {
        byte[][] party = gameView.roster;
        int n = 0;
        for (int i = 0; i < party[0].length; i++) {
            if (party[0][i] == 0) {
                n++;
            }
        }
        partyIds = new byte[n];
        // Sized for everyone outside the party; only entries with roster value 1 are copied in.
        gameView.reserveIds = new byte[party[0].length - n];
        n = 0;
        int m = 0;
        for (int i = 0; i < party[0].length; i++) {
            if (party[0][i] == 0) {
                partyIds[n++] = party[1][i];
            } else if (party[0][i] == 1) {
                gameView.reserveIds[m++] = party[1][i];
            }
        }
        gameView.animPhase = 0;
        gameView.timer = 0;
        gameView.resetState();
    }

    public final void draw(Graphics g) {
        if (textOnly) {
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // Draws nothing but black during a map change or before a map is loaded.
        if (state == -77 || layers == null) {
            return;
        }
        // Pixels still to travel: 4 frames left gives 16, and 1 gives 4.
        int step = stepFramesLeft * 16 / STEP_FRAMES;
        // Walking right into x = 6 with 3 frames left: step is 12, so px = 96 - 12 = 84.
        int px = heroX * 16 - DX[dir] * step;
        int py = heroY * 16 - DY[dir] * step;
        // The camera bounds are the map size minus the 240x320 screen.
        int camX = camera(px, cols * 16 - 240);
        int camY = camera(py, rows * 16 - 320);
        for (int i = 0; i < layers.length; i++) {
            if (layers[i].tiles == null) {
                continue;
            }
            // Only cells from the first visible column up to the screen edge are drawn.
            for (int x = camX >> 4; x < cols && x * 16 - camX < 240; x++) {
                for (int y = camY >> 4; y < rows && y * 16 - camY < 320; y++) {
                    // Negative indices appear when a small map is centred.
                    if (x >= 0 && y >= 0 && grids[i][x][y] >= 0) {
                        g.drawImage(layers[i].tiles[grids[i][x][y]], x * 16 - camX, y * 16 - camY, 20);
                    }
                }
            }
        }
        if (cachedImages != null) {
            for (int i = 0; i < events.length; i++) {
                short[] ev = events[i];
                if (ev[3] >= 0 && (ev[4] < 0 || flags[ev[4]] == 0)) {
                    // Column 3 picks the person row; its first frame, facing down, is at row * 8.
                    g.drawImage(cachedImages[ev[3] * 8], ev[0] * 16 - camX, ev[1] * 16 - camY, 20);
                }
            }
            // Frame dir * 2, plus 1 while 3 or 2 frames remain: walking left alternates frames 5
            // and 4.
            g.drawImage(cachedImages[dir * 2 + ((stepFramesLeft >> 1) & 1)], px - camX, py - camY, 20);
        }
        if (instrumentType != 0 && instrumentImage != null) {
            // Anchor 33 is HCENTER | BOTTOM, so the image sits centred just above the hero's head.
            g.drawImage(instrumentImage, px - camX + 8, py - camY - (instrumentFrame >> 1), 33);
        }
        if (state == 1) {
            gameView.drawDialog("", 11, 236, 218, 64, 1);
            g.setColor(0);
            drawPage(16, 246, 1);
        }
    }

    /** 镜头：主角在画面中间，不出地图；地图比画面小时居中 */
    private static int camera(int p, int max) {
        // A map smaller than the screen gives a negative max, and half of it centres the map; for
        // example, max = -32 gives -16.
        if (max < 0) {
            return max / 2;
        }
        // 112 = 120 - 8 puts the 16-pixel hero at the horizontal centre, and the same offset is
        // used vertically. In the forest, max is 16 * 16 - 240 = 16, so px 200 gives 88, clamped
        // to 16.
        p -= 112;
        return p < 0 ? 0 : p > max ? max : p;
    }

    /** 和 draw 一样：在按键处理里把地图重画一次，垫在不清屏的画面下 */
    public final void redraw(Graphics g) {
        draw(g);
    }

    /** 把文字按 width 像素折行，放进文字框，从第一页开始 */
    public final void showText(String s, int width) {
        Font font = gameView.host.font;
        Vector v = new Vector();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            // Greedy wrap: once start..i no longer fits, the line ends before character i and the
            // next line starts there.
            if (font.substringWidth(s, start, i + 1 - start) > width) {
                v.addElement(s.substring(start, i));
                start = i;
            }
        }
        // The remainder always becomes the last line, even when it is empty.
        v.addElement(s.substring(start));
        lines = new String[v.size()];
        v.copyInto(lines);
        lineTop = 0;
    }

    /** 从 (x, y) 起画文字框当前页，每行 20 像素，最多 linesPerPage 行；style 1 左对齐，用当前颜色 */
    public final void drawPage(int x, int y, int style) {
        if (lines == null) {
            return;
        }
        // Stops at linesPerPage or at the end of lines, so the last page may be short.
        for (int i = 0; i < linesPerPage && lineTop + i < lines.length; i++) {
            SpriteDrawer.drawText(gameView.graphics, lines[lineTop + i], x, y + i * 20, 20);
        }
    }
}
