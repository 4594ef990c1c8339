/*
 * Runs a Nokia full-screen canvas as a tick-driven state machine for the game's front end: startup
 * text, resource loading, the intro animation, the animated main menu with its about page and
 * leave dialogs, the loading bar, and the hand-off to GameEngine for play. run() loops on its own
 * thread; each tick first advances the counters of the current state, then paints synchronously
 * through refresh() and paint(), then acts on keys, then plays queued sound, then sleeps. state
 * selects both the tick work and the drawing, and subState refines state 60. keyPressed only
 * records lastKey and keyPending, so input is acted on inside the loop. GameEngine shares the
 * image arrays, the Graphics and the save data with this class and takes over update, drawing and
 * keys in state 30.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing assumes a fixed 176 by 208 screen: fills, clips and the centre x of 88 are hard-coded to
 * it.
 */
public final class GameScreen extends FullCanvas implements Runnable {
	/**
	 * Set by paint on every frame, so the private draw helpers work only while paint is running.
	 */
	public Graphics graphics;
	/**
	 * Nokia wrapper around the same Graphics, used for the rotated and flipped images of the
	 * clouds and frame corners.
	 */
	public DirectGraphics directGraphics;
	/**
	 * System face, plain style, small size; its height sets the line spacing on the about page and
	 * in the dialog.
	 */
	public Font font = Font.getFont(0, 0, 8);
	public static Random random = new Random();
	public Image backgroundImage;// 背景图片
	public MM midlet;
	public GameEngine engine;
	/**
	 * Top-level screen: 0 startup text, 1 resource load, 10 and 11 menu reveal, 12 message box, 13
	 * intro, 20 new-game choice shown when a save exists, 21 loading bar, 30 in game, 60 menu and
	 * its sub-screens, 100 paused, 101 exit confirm.
	 */
	public int state;
	/**
	 * Used while state is 60: 0 main menu, 3 engine resource screen, 4 about page, 5 leave dialog.
	 */
	public int subState;
	public boolean exiting = false;
	/**
	 * Stays true from keyPressed until keyReleased, so a held key is handled again on every tick.
	 */
	public static boolean keyPending;// 是否存在按键
	/**
	 * Cleared after each tick's key handling; a true value forces one handleKey call even when no
	 * key is held.
	 */
	public static boolean keyHandled;
	/**
	 * Digit keys 2, 4, 6 and 8 arrive here already rewritten by keyPressed.
	 */
	public static int lastKey;// 最后的按键
	public Sound[] sounds;
	public boolean soundOn = false;
	/**
	 * 1-based index into sounds of the clip playSound should play; 0 means nothing is queued.
	 */
	public byte soundIndex = 0;
	/**
	 * -1 replays without end, a positive value counts the replays left, and 0 ends the clip by
	 * clearing soundIndex.
	 */
	public int soundRepeat;
	public SoundPlayer soundPlayer;
	public byte soundMode = 1;
	/**
	 * Result of the last playSound or stopPlayer call; run drives updateLoop only while it is
	 * true.
	 */
	public boolean soundActive = false;
	public Image[] logoImages = null;
	public Image[] menuImages = null;// 菜单图片资源
	/**
	 * 保存文件的结构
	 */
	public byte[] saveData = { 0, 0, 0 };
	public byte menuMode = 0;// 0:新游戏 1:继续游戏
	/**
	 * run adds one per tick in state 21, so the bar needs 28 ticks before play can start.
	 */
	public byte loadingProgress = 0;// 载入进度, 最大28
	public byte loadingStep = 0;// 载入步骤 10
	/**
	 * One-shot wait in milliseconds that replaces the next tick's normal sleep and is then reset
	 * to 0.
	 */
	public int sleepDelay;
	/**
	 * Shared tick counter: in state 13 it decides when each cloud starts moving and appears; in
	 * state 60 it cycles 0 to 30.
	 */
	public short frameCounter = 9;
	public String messageText = "";
	private int scrollY = 69;// 关于画面y坐标
	/**
	 * hideNotify records the engine menu and the top-level state here before switching to pause
	 * state 100.
	 */
	public byte savedState = 0;
	public int savedSubState = 0;
	/**
	 * Set once the leave dialog hands off to midlet.wap(); after that hideNotify no longer pauses.
	 */
	public boolean wapExit = false;
	public String[] savedMenu;
	public byte hashPressCount = 0;
	/**
	 * Chosen at random in startLoading; picks which engine.labels entry the loading bar shows.
	 */
	public byte labelIndex = 0;
	/**
	 * Starts at -1: drawLoading counts it through the startup text, then states 11 and 60 use it
	 * as the number of title letters shown.
	 */
	public int introFrame = -1;

	/**
	 * Each entry is {image index, x, y}. Groups 0 (monster) and 4 (crow) index
	 * engine.donghuaImages and are stepped by monsterFrame and crowFrame; groups 1 (title
	 * letters), 2 (menu items) and 3 (highlight, picked by menuSelection) index menuImages.
	 * drawMainMenu rewrites group 2 entry 1 on every paint to 10 or 1 from the save flag, and the
	 * size of group 3 sets where menuSelection wraps.
	 */
	public short[][][] spriteTable = {
			// 小怪物
			{ { 2, 91, 101 }, { 2, 91, 101 }, { 2, 91, 101 }, { 2, 91, 101 }, { 3, 92, 102 }, { 3, 92, 102 },
					{ 4, 92, 102 }, { 4, 92, 102 } },
			// c,w,a
			{ { 12, 7, 142 }, { 12, 24, 142 }, { 12, 41, 142 }, { 12, 58, 142 }, { 12, 75, 142 }, { 12, 92, 142 },
					{ 12, 109, 142 } },
			// 旗子
			{ { 0, 9, 149 }, { 1, 27, 151 }, { 14, 43, 151 }, { 2, 61, 151 }, { 13, 78, 151 }, { 3, 95, 151 },
					{ 4, 112, 151 } },
			// 高亮
			{ { 6, 9, 149 }, { 6, 27, 149 }, { 6, 43, 149 }, { 6, 61, 149 }, { 6, 78, 149 }, { 6, 95, 149 },
					{ 6, 112, 149 } },
			// 小乌鸦
			{ { 6, 123, 171 }, { 6, 123, 171 }, { 6, 123, 171 }, { 7, 128, 171 }, { 7, 128, 171 }, { 7, 128, 171 },
					{ 8, 126, 171 }, { 8, 126, 171 }, { 8, 126, 171 } } };
	/**
	 * Index into spriteTable[3]: 0 new game, 1 continue, 2 leave dialog, 3 sound, 4 resource
	 * screen, 5 about, 6 exit confirm, as handleMenu dispatches them.
	 */
	public byte menuSelection = 0;
	private Image logoImage;
	private Image aboutImage = null;
	/**
	 * Right soft-key label of the leave dialog; its text also decides what both soft keys do in
	 * handleKey.
	 */
	private String dialogAction = "";
	private String[] dialogLines = null;
	/**
	 * Frame indices into spriteTable groups 0 and 4, each wrapped back to 0 after its last entry.
	 */
	public short monsterFrame;
	public short crowFrame;
	/**
	 * Ticks of the intro in state 13; drawIntro chooses the figure's pose from it.
	 */
	public short animFrame;
	/**
	 * Current point on each cloud path; the two paths differ in length, so the two cloud groups
	 * wrap on different ticks.
	 */
	public short cloudIndexA;
	public short cloudIndexB;
	/**
	 * Two paths of {dx, dy} offsets; drawing subtracts dx from and adds dy to each cloud's base
	 * point, so the clouds drift left and down. Point 0 of path 0 is {10, 4}, which puts the first
	 * cloud at (88 - 10, 2 + 4) = (78, 6).
	 */
	public short[][][] cloudPositions = {
			{ { 10, 4 }, { 14, 6 }, { 18, 9 }, { 23, 14 }, { 28, 19 }, { 33, 23 }, { 38, 28 }, { 41, 33 }, { 44, 38 },
					{ 46, 43 }, { 48, 48 }, { 50, 56 }, { 52, 64 }, { 53, 70 }, { 55, 76 }, { 56, 81 }, { 58, 87 },
					{ 61, 92 }, { 65, 98 }, { 71, 102 }, { 78, 106 }, { 86, 109 }, { 95, 112 }, { 100, 114 },
					{ 106, 115 }, { 110, 114 }, { 115, 113 }, { 120, 114 }, { 125, 115 }, { 129, 116 }, { 132, 117 },
					{ 135, 120 }, { 139, 122 }, { 142, 125 }, { 146, 128 }, { 150, 133 }, { 154, 139 }, { 157, 144 },
					{ 161, 149 }, { 166, 154 }, { 172, 158 } },

			{ { 10, 7 }, { 16, 12 }, { 21, 17 }, { 26, 20 }, { 30, 24 }, { 33, 30 }, { 36, 35 }, { 37, 39 }, { 39, 44 },
					{ 39, 47 }, { 40, 50 }, { 40, 54 }, { 41, 58 }, { 40, 63 }, { 39, 68 }, { 41, 77 }, { 42, 86 },
					{ 45, 94 }, { 49, 102 }, { 53, 106 }, { 56, 110 }, { 59, 112 }, { 62, 114 }, { 64, 114 }, { 67, 115 },
					{ 69, 117 }, { 72, 120 }, { 79, 121 }, { 86, 123 }, { 96, 127 }, { 105, 132 }, { 112, 139 },
					{ 120, 146 }, { 127, 156 }, { 134, 165 }, { 139, 168 }, { 144, 172 }, { 150, 174 }, { 157, 177 } } };

	/**
	 * The engine gets this screen at construction, so it can reach back into the public fields.
	 */
	public GameScreen(MM midlet) {
		this.midlet = midlet;
		this.engine = new GameEngine(this);
	}

	/**
	 * setSound, stopSound and restart call the player with no null check, so this must run first;
	 * loadResources does so before its first setSound.
	 */
	private final void createSoundPlayer() {
		this.soundPlayer = new SoundPlayer();
	}

	public final void startThread() {
		new Thread(this).start();
	}

	/**
	 * Opens engine menu 0 when the engine has a menu, then silences sound; the null check keeps
	 * this harmless before loadResources creates the player.
	 */
	public final void pause() {
		if ((engine != null) && (engine.menu != null)) {
			engine.showMenu(0, null, 4);
		}
		if (null != this.soundPlayer) {
			stopSound();
		}
	}

	public final void run() {
		long tickA = 0L, tickB = 0L;
		// Any exception, an interrupted sleep included, leaves the loop and ends the thread
		// silently.
		try {
			while (!exiting) {
				long loopStart = System.currentTimeMillis();
				if ((soundActive) && (null != soundPlayer)) {
					this.soundPlayer.updateLoop(soundOn);
				}
				switch (state) {
				// Advances both clouds one step and moves to reveal state 11 with the letters and
				// figures back at frame 0.
				case 10:
					if (cloudIndexA < cloudPositions[0].length - 1)
						cloudIndexA++;
					else
						cloudIndexA = 0;
					if (cloudIndexB < cloudPositions[1].length - 1)
						cloudIndexB++;
					else
						cloudIndexB = 0;
					GameEngine.flush();
					state = 11;
					introFrame = monsterFrame = crowFrame = 0;
					break;
				// One more title letter per tick until introFrame equals the letter count (7
				// here), then the menu becomes interactive as state 60 subState 0.
				case 11:
					if (introFrame < spriteTable[1].length)
						++introFrame;
					else {
						state = 60;
						subState = 0;
						monsterFrame = crowFrame = 0;
					}
					// c w a
					if (monsterFrame < spriteTable[0].length - 1)
						++monsterFrame;
					else
						monsterFrame = 0;
					// a w c
					if (crowFrame < spriteTable[4].length - 1)
						crowFrame += 1;
					else
						crowFrame = 0;
					if (cloudIndexA < cloudPositions[0].length - 1)
						cloudIndexA += 1;
					else
						cloudIndexA = 0;
					if (cloudIndexB < cloudPositions[1].length - 1)
						cloudIndexB += 1;
					else
						cloudIndexB = 0;
					break;
				// Intro: clouds wait until frameCounter passes 6 and 8 before moving, while
				// drawIntro shows them only after 6 and 14.
				case 13:
					if (monsterFrame < spriteTable[0].length - 1)
						++monsterFrame;
					else
						monsterFrame = 0;
					animFrame++;
					if (crowFrame < spriteTable[4].length - 1)
						crowFrame += 1;
					else
						crowFrame = 0;
					++frameCounter;
					if ((frameCounter > 6)) {
						if (cloudIndexA < cloudPositions[0].length - 1)
							cloudIndexA += 1;
						else
							cloudIndexA = 0;
					}
					if ((frameCounter > 8)) {
						if (cloudIndexB < cloudPositions[1].length - 1)
							cloudIndexB += 1;
						else
							cloudIndexB = 0;
					}
					break;
				// Loading runs inside the tick, so the last frame painted is the wait text of
				// state 1; loadResources ends by switching to intro state 13.
				case 1:
					loadResources();
					break;

				case 21:
					// The bar fills first; play begins only once it is full and engine.loadStatus
					// is -1, and until then the tick leaves the bar at full.
					if (loadingProgress != 28) {
						loadingProgress++;
					} else if (engine.loadStatus == -1) {
						engine.screen.state = 30;
						engine.resetMenu();
						engine.screen.backgroundImage = null;
						engine.screen.loadingProgress = 0;
						engine.initPanels();
						engine.initSprites();
						// The engine intro plays only if loadingStep has reached 10 by the time
						// loading is done.
						if (loadingStep == 10) {
							engine.playIntro();
						}
					}
					break;
				case 60:
					if (subState == 0) {
						if (frameCounter < 30) {
							frameCounter++;
						} else {
							frameCounter = 0;
						}
					}
					if (monsterFrame < spriteTable[0].length - 1)
						monsterFrame += 1;
					else
						monsterFrame = 0;
					if (crowFrame < spriteTable[4].length - 1)
						crowFrame += 1;
					else
						crowFrame = 0;
					if (cloudIndexA < cloudPositions[0].length - 1)
						cloudIndexA += 1;
					else
						cloudIndexA = 0;
					if (cloudIndexB < cloudPositions[1].length - 1)
						cloudIndexB += 1;
					else
						cloudIndexB = 0;
					break;
				case 30:
					engine.update();
					break;
				}
				// serviceRepaints makes paint finish before keys are handled, so handlers see the
				// state that was just drawn.
				refresh();
				if (keyPending || keyHandled) {
					handleKey();
				}
				keyHandled = false;
				if (soundIndex > 0) {
					playSound();
				}
				// With no one-shot delay the tick sleeps 80 - elapsed + 10 ms: a 30 ms tick sleeps
				// 60 ms, for a 90 ms period, and a tick of 80 ms or more does not sleep.
				long elapsed = System.currentTimeMillis() - loopStart;
				if (sleepDelay > 0) {
					Thread.sleep(sleepDelay);
					sleepDelay = 0;
				} else if (elapsed < 80L) {
					Thread.sleep(80L - elapsed + 10L);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 返回主菜单
	 */
	public final void restart() {
		// Plays track 1 once, without looping; this needs the sound player to exist.
		setSound(1, false);
		state = 60;
		subState = 0;
		// Menu ticks count frameCounter from 0 again; introFrame is untouched, so the title
		// letters stay fully shown.
		monsterFrame = frameCounter = 0;
	}

	public final void refresh() {
		repaint();
		serviceRepaints();
	}

	public final void fillScreen(int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, 176, 208);
	}

	/**
	 * Keeps the Graphics for the helpers. Any exception ends the frame silently, including
	 * drawImage on a null image left by a failed loadImage.
	 */
	public final void paint(Graphics g) {
		this.graphics = g;
		this.directGraphics = DirectUtils.getDirectGraphics(g);
		g.setFont(this.font);
		try {
			switch (state) {
			case 0:
				drawLoading();
				break;
			case 1:
				g.setColor(0x0);
				g.fillRect(0, 0, 176, 208);
				engine.drawText("请稍候...", 88, 203, 3);
				break;
			case 11:
				drawMainMenu();
				break;
			// engine.graphics is set here because the engine's title and footer draw through it.
			case 12:
				fillScreen(0x0);
				engine.graphics = g;
				drawFrame(24, 86, 128, 22);
				g.setColor(0);
				g.drawString(messageText, 88, 89, Graphics.HCENTER | Graphics.TOP);
				engine.drawTitle();
				engine.drawFooter();
				break;
			case 13:
				drawIntro();
				break;
			case 20:
				// 绘制底部图：
				g.drawImage(menuImages[11], 12, 204, Graphics.BOTTOM | Graphics.LEFT);
				// The marker sits under the first choice at x 46 when scrollIndex is 0 and under
				// the second at x 78 otherwise.
				if (engine.scrollIndex == 0)
					g.drawImage(menuImages[7], 46, 194, Graphics.BOTTOM | Graphics.LEFT);
				else
					g.drawImage(menuImages[7], 78, 194, Graphics.BOTTOM | Graphics.LEFT);

				break;

			case 21:
				g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				engine.drawProgress(19, 191, loadingProgress, 27, 0xBE00CA, 0x0085);
				g.setColor(0x7BF8FF);
				g.drawString(engine.labels[labelIndex], 88, 170, Graphics.TOP | Graphics.HCENTER);
				break;

			case 30:
				engine.draw(g);
				break;
			// 是 sits on the left and 否 on the right, matching the -6 confirm and -7 cancel
			// handling of state 101 in handleKey.
			case 101:
				g.setClip(0, 0, 176, 208);
				g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.setColor(16777215);
				g.drawString("确定退出游戏?", 88, 104, Graphics.BASELINE | Graphics.HCENTER);
				g.drawString("是", 0, 208, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("否", 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
				break;

			case 60:
				switch (subState) {
				case 3:
					g.drawImage(engine.donghuaImages[0], 0, 0, 0);
					engine.drawDialogLogo();
					break;
				case 4:
					drawAbout();
					break;
				// Each line is anchored at its bottom from y 104, one font height below the
				// previous one, over the centred logo.
				case 5:
					g.setColor(0);
					g.fillRect(0, 0, 176, 208);
					g.drawImage(logoImage, 88, 104, 3);
					g.setColor(0xFFFFFF);
					for (int i = 0; i < dialogLines.length; i++) {
						g.drawString(this.dialogLines[i], 88, 104 + this.font.getHeight() * i,
								Graphics.HCENTER | Graphics.BOTTOM);
					}
					g.drawString("确认", 0, 208, Graphics.BOTTOM | Graphics.LEFT);
					g.drawString(dialogAction, 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
					break;
				case 0:
					drawMainMenu();
					break; // 主菜单
				}
				break;
			case 61:
				return;
			}
			return;
		} catch (Exception paintEx) {
		}
	}

	/**
	 * h is the font height times one less than the line count. With a 20-pixel font h is 180 >
	 * 176, so scrollY falls by 1 per paint until h + scrollY is below 0, then jumps back to 69;
	 * with a 16-pixel font h is 144 and the text stays at y 16. Scroll speed follows the paint
	 * rate.
	 */
	private void drawAbout() {
		String[] info = { "关于", "---------------------------------------", "开发商:示例互动", "客服电话:", "000-00000000",
				"客服邮箱:", "support@studio.example", "示例互动工作室", "为鬼狐情仇(示例)的", "软件著作权人" };
		graphics.drawImage(this.engine.donghuaImages[0], 0, 0, 0);
		graphics.drawImage(aboutImage, 88, 0, 17);
		int h = this.font.getHeight() * (info.length - 1);
		if (h > 176) {
			if (h + this.scrollY < 0) {
				this.scrollY = 69;
			} else {
				this.scrollY -= 1;
			}
		} else {
			this.scrollY = 16;
		}
		for (int i = 0; i < info.length; i++) {
			this.engine.drawText(info[i], 88, this.font.getHeight() * i + scrollY, 1);
		}
		engine.drawFooter();
	}

	/**
	 * Pauses only from game or menu, when the engine menu is not 98 and the player has not left
	 * through wap; the pause label replaces engine.menuLabels and the old array is kept in
	 * savedMenu.
	 */
	public final void hideNotify() {
		keyPending = false;
		if (((state == 30) || (state == 60))
				&& engine.currentMenu != 98 && !wapExit) {
			String[] arrayOfString = { "游戏暂停" };
			savedMenu = engine.menuLabels;
			engine.menuLabels = arrayOfString;
			savedState = engine.currentMenu;
			savedSubState = state;
			state = 100;
		}
		// soundActive can only be true after setSound has used the player, so soundPlayer exists
		// here.
		if (this.soundActive)
			this.soundPlayer.stopPlayer();
	}

	/**
	 * Whatever state was paused, play resumes in state 30 with engine menu 98; savedState keeps
	 * the earlier menu unless it was already 98.
	 */
	public final void showNotify() {
		if (state == 100) {
			state = 30;
			if (engine.currentMenu != 98) {
				savedState = engine.currentMenu;
			}
			engine.currentMenu = 98;
		}
	}

	/**
	 * Rewrites digit keys 2, 8, 4 and 6 to -1, -2, -3 and -4, the codes the screens test for
	 * direction, so digits and arrows behave alike.
	 */
	public final void keyPressed(int keyCode) {
		switch (keyCode) {
		case 50:
			keyCode = -1;
			break;
		case 52:
			keyCode = -3;
			break;
		case 54:
			keyCode = -4;
			break;
		case 56:
			keyCode = -2;
			break;
		// The # key only cycles hashPressCount through 0..7; the key code itself is passed on
		// unchanged.
		case 35:
			hashPressCount += 1;

			if (hashPressCount >= 8) {
				hashPressCount = 0;
			}
			break;
		default:
			break;
		}
		lastKey = keyCode;
		keyPending = true;
	}

	/**
	 * Turning sound on starts track 1 looping; turning it off stops the player.
	 */
	private void toggleSound() {
		if (this.soundOn) {
			this.soundOn = false;
			stopSound();
		} else {
			this.soundOn = true;
			setSound(1, true);
		}
	}

	private void resetAnimation() {
		// Drops the loading background and asks for a collection before the intro, then starts
		// state 13 with every intro counter at 0.
		backgroundImage = null;
		System.gc();
		state = 13;
		monsterFrame = crowFrame = frameCounter = animFrame = 0;
	}

	/**
	 * 处理按键
	 */
	private final void handleKey() {
		// Confirm is -6, -5 or key 53 throughout, and -7 backs out.
		switch (state) {
		case 30:
			engine.onKey(lastKey);
			break;
		case 60:
			switch (subState) {
			case 0:
				GameEngine.flush();
				handleMenu();
				break;
			case 3:
				engine.onSelect(lastKey);
				break;
			case 4:
				// Only -7 leaves the about page; the scroll start is restored and the about image
				// released.
				if (lastKey == -7) {
					this.scrollY = 69;
					this.restart();
					aboutImage = null;
				}
				GameEngine.flush();
				break;
			case 5:
				// For 返回, confirm hands off to wap and stays in the game; for 退出 it also stops
				// sound and closes the midlet. -7 returns to the menu for 返回 and closes directly
				// for 退出.
				if (lastKey == -6) {
					if (this.dialogAction.equals("返回")) {
						this.wapExit = true;
						this.midlet.wap();
						GameEngine.flush();
					} else {
						this.stopSound();
						this.wapExit = true;
						this.midlet.wap();
						GameEngine.flush();
						this.exiting = true;
						this.midlet.destroyApp(true);
					}
				} else if (lastKey == -7) {
					if (this.dialogAction.equals("返回")) {
						this.logoImage = null;
						this.dialogAction = null;
						restart();
						GameEngine.flush();
					} else {
						this.exiting = true;
						this.midlet.destroyApp(true);
					}
				}
				break;
			}
			break;
		case 12:
			// Confirm turns sound on and loops track 1, -7 turns it off; both go on to the intro.
			if ((lastKey == -6) || (lastKey == -5) || (lastKey == 53)) {
				soundOn = true;
				soundIndex = 1;
				setSound(soundIndex, true);
				resetAnimation();
			} else if (lastKey == -7) {
				soundOn = false;
				resetAnimation();
			}
			GameEngine.flush();
			break;
		case 101:

			if ((lastKey == -6) || (lastKey == -5) || (lastKey == 53)) {
				state = 60;
				showDialog("退出");
			} else if (lastKey == -7) {
				state = 60;
			}
			GameEngine.flush();
			break;
			
		case 13:
			// Only key 48, the 0 key named in the intro prompt, leaves the intro; it also starts
			// track 1 looping.
			if (lastKey == 48) {
				state = 10;
				crowFrame = frameCounter = animFrame = 0;
				soundIndex = 1;
				setSound(soundIndex, true);
			}
			break;

		case 20:
			// Confirm with scrollIndex 0 starts a new game and releases the menu images; with 1 it
			// returns to the menu. Left steps down to 0 and right sets 1, so the index stays 0 or
			// 1.
			if ((lastKey == -6) || (lastKey == -5) || (lastKey == 53)) {
				if (this.engine.scrollIndex == 0){
					menuMode = 0;
					engine.donghuaImages=null;
					menuImages= null;
					startLoading();
				}
				else {
					restart();
					GameEngine.flush();
				}
			} else if (lastKey == -7)
				this.restart();
			else if ((lastKey == -3) || (lastKey == 52)) {
				if (engine.scrollIndex != 0) {
					engine.scrollIndex -= 1;
				}
			} else if (((lastKey == -4) || (lastKey == 54))
					&& (engine.scrollIndex != 1)) {
				engine.scrollIndex = 1;
			}
			break;
		default:
			break;
		}
	}

	public final void startLoading() {
		// Moves to the loading bar and starts the engine init thread, mode 0 for a new game and 3
		// for continue, but only while engine.loadStatus is -1.
		frameCounter = 0;
		state = 21;
		// labelIndex picks the loading-screen label drawn in paint state 21, so engine.labels must
		// hold at least 12 entries.
		labelIndex = (byte) randomInt(12);
		engine.pendingMenu = -1;
		
		// Drawn full-screen behind the bar in state 21; state 30 clears it again.
		backgroundImage = loadImage("/loading.png");
		loadingStep = 0;
		
		if (this.menuMode == 0){
			if (engine.loadStatus == -1){
				new GameInitThread(engine, 0);
			}
		}else if(engine.loadStatus == -1) {
			new GameInitThread(engine, 3);
		}
	}

	public final void keyReleased(int keyCode) {
		keyPending = false;
	}

	/**
	 * Returns null instead of throwing when the resource is missing or unreadable, so the fault
	 * shows only when the image is drawn.
	 */
	public static Image loadImage(String resourceName) {
		Image result = null;
		try {
			result = Image.createImage(resourceName);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	private void playSound() {
		// soundIndex must lie between 1 and sounds.length; the clip is replayed only while
		// getState() is not 0, and each replay with a positive soundRepeat uses one repeat.
		if (soundOn == true) {
			if ((this.soundRepeat == -1)
					&& (this.sounds[(this.soundIndex - 1)].getState() != 0)) {
				this.sounds[(this.soundIndex - 1)].play(1);
			} else if ((this.soundRepeat > 0)
					&& (this.sounds[(this.soundIndex - 1)].getState() != 0)) {
				this.sounds[(this.soundIndex - 1)].play(1);
				this.soundRepeat -= 1;
			} else if (this.soundRepeat == 0) {
				this.soundIndex = 0;
			}
		}
	}

	public static int randomInt(int max) {
		// Clearing the sign bit keeps the value non-negative, so the result runs from 0 to max -
		// 1; max must be positive, since % 0 throws ArithmeticException. randomInt(12) gives 0 to
		// 11.
		int randomInt = random.nextInt();
		randomInt &= 0x7fffffff;
		return randomInt % max;
	}

	// 载入画面, 数帧后转入资源加载
	private void drawLoading() {
		// introFrame starts at -1, so the text shows on six paints (-1 to 4); at 5 the screen
		// moves to state 1. Anchor 40 is BOTTOM | RIGHT.
		if ((introFrame > -2) && (introFrame < 5)) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
			graphics.setColor(0xFFFFFF);
			graphics.drawString("载入中...", 176, 208, 40);
		} else {
			engine.graphics = graphics;
			backgroundImage = null;
			state = 1;
			repaint();
		}
		introFrame++;
	}

	private void loadResources() {
		// The image arrays are filled before the engine loaders run; the engine reads
		// donghuaImages later in every menu and intro frame.
		logoImages = new Image[2];
		for (int i = 0; i < logoImages.length; i++) {
			logoImages[i] = loadImage("/" + i + ".png");
		}
		engine.donghuaImages = new Image[24];
		menuImages = new Image[15];
		for (int i = 0; i < engine.donghuaImages.length; i++) {
			engine.donghuaImages[i] = loadImage("/donghua/" + i + ".png");
		}
		for (int i = 0; i < menuImages.length; i++) {
			menuImages[i] = loadImage("/menu/" + i + ".png");
		}
		engine.loadTiles();
		engine.loadSprites();
		engine.loadSounds();
		engine.loadFonts();
		// 加载保存的game
		engine.loadSave(saveData, 2);
		// 有档就是1没档就是0:继续游戏 开始游戏
		menuSelection = (byte) (saveData[0] == 0 ? 0 : 1);
		System.gc();
		engine.pendingMenu = -1;
		// Creating the player has to come before the setSound below, which calls it.
		createSoundPlayer();
		this.soundOn = MenuCanvas.soundOn;

		if (this.soundOn) {
			this.soundIndex = 1;
			setSound(engine.screen.soundIndex, true);// 循环播放背景音乐
		}
		resetAnimation();
		backgroundImage = null;
	}

	public final void setSound(int soundIndex, boolean loop) {
		// soundActive takes the player's result, so a failed start leaves updateLoop off.
		this.soundActive = this.soundPlayer.playSound(soundIndex, loop);
	}

	public final void stopSound() {
		this.soundActive = this.soundPlayer.stopPlayer();
	}

	// 菜单动画
	private void drawMainMenu() {
		// Title letters appear one per reveal tick up to introFrame; the highlight, menu items and
		// sound icon (menuImages 8 on, 9 off) appear only once every letter is shown.
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, 176, 208);
		this.graphics.drawImage(this.engine.donghuaImages[0], 0, 0,
				Graphics.LEFT | Graphics.TOP);
		this.graphics.drawImage(this.engine.donghuaImages[1], 5, 13,
				Graphics.LEFT | Graphics.TOP);
		this.graphics.translate(0, 0);
		this.graphics.drawImage(
				engine.donghuaImages[this.spriteTable[0][this.monsterFrame][0]],
				this.spriteTable[0][this.monsterFrame][1],
				this.spriteTable[0][this.monsterFrame][2], Graphics.BOTTOM
						| Graphics.LEFT);
		this.graphics.drawImage(this.engine.donghuaImages[5], 124, 154,
				Graphics.LEFT | Graphics.TOP);
		this.graphics.drawImage(
				engine.donghuaImages[this.spriteTable[4][this.crowFrame][0]],
				this.spriteTable[4][this.crowFrame][1],
				this.spriteTable[4][this.crowFrame][2], Graphics.LEFT
						| Graphics.TOP);
		this.graphics.translate(0, 0);
		// c w a字
		// 绘制标题文字
		for (int i = 0; (i < introFrame) && (i < spriteTable[1].length); i++) {
			this.graphics.drawImage(
					menuImages[this.spriteTable[1][i][0]],
					this.spriteTable[1][i][1], this.spriteTable[1][i][2],
					Graphics.LEFT | Graphics.TOP);
		}

		for (int i = 0; (i < introFrame) && (i < spriteTable[1].length); i++) {
			this.graphics.drawImage(
					menuImages[this.spriteTable[1][i][0]],
					this.spriteTable[1][i][1], this.spriteTable[1][i][2],
					Graphics.LEFT | Graphics.TOP);
		}
		this.spriteTable[2][1][0] = (short) (this.saveData[0] == 0 ? 10 : 1);// 存档是否存在, 10:灰色
		if (introFrame > spriteTable[1].length - 1) {
			// flag
			graphics.drawImage(
					menuImages[this.spriteTable[3][this.menuSelection][0]],
					this.spriteTable[3][this.menuSelection][1],
					this.spriteTable[3][this.menuSelection][2],
					Graphics.LEFT | Graphics.TOP);
			for (int i = 0; i < this.spriteTable[2].length; i++) {
				this.graphics.drawImage(
						menuImages[this.spriteTable[2][i][0]],
						this.spriteTable[2][i][1],
						this.spriteTable[2][i][2], Graphics.LEFT
								| Graphics.TOP);
			}
			this.graphics.drawImage(this.soundOn ? this.menuImages[8]
					: this.menuImages[9], 62, 181, Graphics.LEFT | Graphics.TOP);
		}
		// 绘制云彩
		this.graphics.translate(0, 0);
		// Each path drives two plain clouds and two drawn with DirectGraphics ROTATE_90, all
		// offset from the same path point.
		this.graphics.drawImage(this.engine.donghuaImages[9], 88
				- cloudPositions[0][cloudIndexA][0], 2
				+ cloudPositions[0][cloudIndexA][1], Graphics.LEFT
				| Graphics.TOP);

		this.directGraphics.drawImage(this.engine.donghuaImages[9], 200
				- cloudPositions[0][cloudIndexA][0], 31
				+ cloudPositions[0][cloudIndexA][1], Graphics.LEFT | Graphics.TOP, 90);

		this.graphics.drawImage(this.engine.donghuaImages[9], 160
				- cloudPositions[0][cloudIndexA][0], 2
				+ cloudPositions[0][cloudIndexA][1], Graphics.LEFT
				| Graphics.TOP);

		this.directGraphics.drawImage(this.engine.donghuaImages[9], 174
				- cloudPositions[0][cloudIndexA][0], 31
				+ cloudPositions[0][cloudIndexA][1], Graphics.LEFT | Graphics.TOP, 90);
		this.graphics.drawImage(this.engine.donghuaImages[9], 44
				- cloudPositions[1][cloudIndexB][0], 2
				+ cloudPositions[1][cloudIndexB][1], Graphics.LEFT
				| Graphics.TOP);
		this.directGraphics.drawImage(this.engine.donghuaImages[9], 174
				- cloudPositions[1][cloudIndexB][0], 46
				+ cloudPositions[1][cloudIndexB][1], Graphics.LEFT | Graphics.TOP, 90);

		this.graphics.drawImage(this.engine.donghuaImages[9], 123
				- cloudPositions[1][cloudIndexB][0], 3
				+ cloudPositions[1][cloudIndexB][1], Graphics.LEFT
				| Graphics.TOP);
		this.directGraphics.drawImage(this.engine.donghuaImages[9], 174
				- cloudPositions[1][cloudIndexB][0], 49
				+ cloudPositions[1][cloudIndexB][1], Graphics.LEFT | Graphics.TOP, 90);

		this.graphics.translate(0, 0);
		this.graphics.setClip(0, 0, 176, 208);
	}

	private void handleMenu() {
		// Confirm runs the selected item; new game with an existing save first goes to the choice
		// in state 20, and continue acts only when the save flag is 1.
		if ((lastKey == -6) || (lastKey == 53) || (lastKey == -5)) {
			switch (menuSelection) {
			case 0:
				if (this.saveData[0] == 0) {
					menuMode = 0;
					engine.donghuaImages=null;
					menuImages= null;
					startLoading();
				} else {
					this.state = 20;
					engine.scrollIndex = 0;
					refresh();
				}
				break;
			case 1:
				if (this.saveData[0] == 1) {
					menuMode = 1;
					engine.donghuaImages=null;
					menuImages= null;
					startLoading();
				}
				break;
			case 2:
				showDialog("返回");
				break;
			case 3:
				toggleSound();
				break;
			case 4:
				this.subState = 3;// 进入三级菜单子
				this.engine.resources = new GameResources(this.engine, true);
				this.engine.startResourceLoad();
				break;
			case 5:
				try {
					this.aboutImage = null;
					this.aboutImage = Image.createImage("/aboutCWA.png");
				} catch (Exception e) {
					e.printStackTrace();
				}
				subState = 4;
				break;
			case 6:
				try {
					logoImage = null;
					logoImage = Image.createImage("/logo/last.png");
				} catch (Exception e) {
					e.printStackTrace();
				}
				messageText = "确定退出本游戏?";
				state = 101;
				break;
			}// switch
		} else if (!(lastKey == -3) && !(lastKey == 52)) {
			if ((lastKey == -4) || (lastKey == 54)) {
				if (menuSelection != spriteTable[3].length - 1) {
					menuSelection++;
				} else {
					menuSelection = 0;
				}
			}
		} else {
			if (menuSelection != 0)
				menuSelection--;
			else {
				menuSelection = (byte) (spriteTable[3].length - 1);
			}
		}

		// Up or down also toggles sound while the sound item is selected.
		if (((lastKey == -1) || (lastKey == -2)) && (menuSelection == 3))
			toggleSound();
	}

	/**
	 * 退出 gets two text lines and any other action gets one; the logo is reloaded and subState 5
	 * shows the dialog.
	 */
	private void showDialog(String action) {
		this.dialogAction = null;
		this.dialogAction = action;
		this.logoImage = null;
		this.dialogLines = null;
		if (action.equals("退出"))
			this.dialogLines = new String[] { "更多精彩游戏", "尽在游戏频道" };
		else {
			this.dialogLines = new String[] { "是否退出游戏联网" };
		}
		try {
			this.logoImage = Image.createImage("/logo/last.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.subState = 5;
	}

	private void drawIntro() {
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, 176, 208);
		this.graphics.drawImage(engine.donghuaImages[0], 0, 0,
				Graphics.TOP | Graphics.LEFT);
		this.graphics.translate(0, 0);
		this.graphics.drawImage(
				engine.donghuaImages[this.spriteTable[0][this.monsterFrame][0]],
				this.spriteTable[0][this.monsterFrame][1],
				this.spriteTable[0][this.monsterFrame][2], Graphics.BOTTOM
						| Graphics.LEFT);

		// Each pose lasts two values of animFrame. From 5 to 24 the figure steps through images 11
		// to 13 paired with 14 to 16, from 25 to 40 through 17 to 23, with 21 held from 33 to 36.
		if ((this.animFrame == 5) || (this.animFrame == 6)) {
			this.graphics.drawImage(engine.donghuaImages[11], 112, 166,
					Graphics.TOP | Graphics.LEFT);
			this.graphics.drawImage(this.engine.donghuaImages[14], 153, 165,
					Graphics.TOP | Graphics.LEFT);
		}
		if ((this.animFrame == 7) || (this.animFrame == 8)) {
			this.graphics.drawImage(this.engine.donghuaImages[12], 119, 164,
					Graphics.TOP | Graphics.LEFT);
			this.graphics.drawImage(this.engine.donghuaImages[15], 151, 162,
					Graphics.TOP | Graphics.LEFT);
		}
		if ((this.animFrame == 9) || (this.animFrame == 10)) {
			this.graphics.drawImage(this.engine.donghuaImages[13], 116, 163,
					Graphics.TOP | Graphics.LEFT);
			this.graphics.drawImage(this.engine.donghuaImages[16], 150, 161,
					Graphics.TOP | Graphics.LEFT);
		}
		if ((this.animFrame == 11) || (this.animFrame == 12)) {
			this.graphics.drawImage(this.engine.donghuaImages[11], 117, 162,
					Graphics.TOP | Graphics.LEFT);
			this.graphics.drawImage(this.engine.donghuaImages[15], 149, 160,
					Graphics.TOP | Graphics.LEFT);
		}
		if ((this.animFrame == 13) || (this.animFrame == 14)) {
			this.graphics.drawImage(this.engine.donghuaImages[12], 124, 161,
					Graphics.TOP | Graphics.LEFT);
			this.graphics.drawImage(this.engine.donghuaImages[14], 148, 159,
					Graphics.TOP | Graphics.LEFT);
		}
		if ((this.animFrame == 15) || (this.animFrame == 16)) {
			this.graphics.drawImage(this.engine.donghuaImages[13], 121, 160,
					Graphics.TOP | Graphics.LEFT);
			this.graphics.drawImage(this.engine.donghuaImages[15], 147, 158,
					Graphics.TOP | Graphics.LEFT);
		}
		if ((this.animFrame == 17) || (this.animFrame == 18)) {
			this.graphics.drawImage(this.engine.donghuaImages[11], 122, 159,
					Graphics.TOP | Graphics.LEFT);
			this.graphics.drawImage(this.engine.donghuaImages[16], 146, 157,
					Graphics.TOP | Graphics.LEFT);
		}
		if ((this.animFrame == 19) || (this.animFrame == 20)) {
			this.graphics.drawImage(this.engine.donghuaImages[12], 129, 158,
					Graphics.TOP | Graphics.LEFT);
			this.graphics.drawImage(this.engine.donghuaImages[15], 145, 156,
					Graphics.TOP | Graphics.LEFT);
		}
		if ((this.animFrame == 21) || (this.animFrame == 22)) {
			this.graphics.drawImage(this.engine.donghuaImages[13], 126, 157,
					Graphics.TOP | Graphics.LEFT);
			this.graphics.drawImage(this.engine.donghuaImages[16], 144, 155,
					Graphics.TOP | Graphics.LEFT);
		}
		if ((this.animFrame == 23) || (this.animFrame == 24)) {
			this.graphics.drawImage(this.engine.donghuaImages[11], 125, 156,
					Graphics.TOP | Graphics.LEFT);
			this.graphics.drawImage(this.engine.donghuaImages[15], 143, 154,
					Graphics.TOP | Graphics.LEFT);
		}
		if ((this.animFrame == 25) || (this.animFrame == 26))
			this.graphics.drawImage(this.engine.donghuaImages[17], 125, 154,
					Graphics.TOP | Graphics.LEFT);
		if ((this.animFrame == 27) || (this.animFrame == 28))
			this.graphics.drawImage(this.engine.donghuaImages[18], 125, 154,
					Graphics.TOP | Graphics.LEFT);
		if ((this.animFrame == 29) || (this.animFrame == 30))
			this.graphics.drawImage(this.engine.donghuaImages[19], 125, 154,
					Graphics.TOP | Graphics.LEFT);
		if ((this.animFrame == 31) || (this.animFrame == 32))
			this.graphics.drawImage(this.engine.donghuaImages[20], 123, 154,
					Graphics.TOP | Graphics.LEFT);
		if ((this.animFrame == 33) || (this.animFrame == 34)
				|| (this.animFrame == 35) || (this.animFrame == 36)) {
			this.graphics.drawImage(this.engine.donghuaImages[21], 123, 154,
					Graphics.TOP | Graphics.LEFT);
		}
		if ((this.animFrame == 37) || (this.animFrame == 38))
			this.graphics.drawImage(this.engine.donghuaImages[22], 123, 154,
					Graphics.TOP | Graphics.LEFT);
		if ((this.animFrame == 39) || (this.animFrame == 40))
			this.graphics.drawImage(this.engine.donghuaImages[23], 122, 154,
					Graphics.TOP | Graphics.LEFT);
		// After frame 40 the intro keeps the last figure and animates the crow with crowFrame.
		if (this.animFrame > 40) {
			this.graphics.drawImage(this.engine.donghuaImages[5], 124, 154,
					Graphics.TOP | Graphics.LEFT);

			this.graphics.drawImage(
					this.engine.donghuaImages[this.spriteTable[4][this.crowFrame][0]],
					this.spriteTable[4][this.crowFrame][1],
					this.spriteTable[4][this.crowFrame][2],
					Graphics.TOP | Graphics.LEFT);
		}
		// Cloud groups appear after frameCounter passes 6 and 14, later than they start moving in
		// run.
		if (this.frameCounter > 6) {
			this.graphics.drawImage(this.engine.donghuaImages[9], 88
					- this.cloudPositions[0][this.cloudIndexA][0], 2
					+ this.cloudPositions[0][this.cloudIndexA][1],
					Graphics.TOP | Graphics.LEFT);
			this.directGraphics.drawImage(this.engine.donghuaImages[9],
					200 - this.cloudPositions[0][this.cloudIndexA][0],
					31 + this.cloudPositions[0][this.cloudIndexA][1],
					Graphics.TOP | Graphics.LEFT, 90);
			this.graphics.drawImage(this.engine.donghuaImages[9], 160
					- this.cloudPositions[0][this.cloudIndexA][0], 2
					+ this.cloudPositions[0][this.cloudIndexA][1],
					Graphics.TOP | Graphics.LEFT);
			this.directGraphics.drawImage(this.engine.donghuaImages[9],
					174 - this.cloudPositions[0][this.cloudIndexA][0],
					31 + this.cloudPositions[0][this.cloudIndexA][1],
					Graphics.TOP | Graphics.LEFT, 90);
		}
		if (this.frameCounter > 14) {
			this.graphics.drawImage(this.engine.donghuaImages[9], 44
					- this.cloudPositions[1][this.cloudIndexB][0], 2
					+ this.cloudPositions[1][this.cloudIndexB][1],
					Graphics.TOP | Graphics.LEFT);
			this.directGraphics.drawImage(this.engine.donghuaImages[9], 174
					- this.cloudPositions[1][this.cloudIndexB][0], 46
					+ this.cloudPositions[1][this.cloudIndexB][1],
					Graphics.TOP | Graphics.LEFT, 90);
			this.graphics.drawImage(this.engine.donghuaImages[9], 123
					- this.cloudPositions[1][this.cloudIndexB][0], 3
					+ this.cloudPositions[1][this.cloudIndexB][1],
					Graphics.TOP | Graphics.LEFT);
			this.directGraphics.drawImage(this.engine.donghuaImages[9], 174
					- this.cloudPositions[1][this.cloudIndexB][0], 49
					+ this.cloudPositions[1][this.cloudIndexB][1],
					Graphics.TOP | Graphics.LEFT, 90);
		}
		this.graphics.translate(0, 0);
		this.graphics.setColor(0xFFFFFF);
		// The prompt matches the only key, 0, that leaves the intro in handleKey.
		this.graphics.drawString("按0键继续", 88, 190, Graphics.TOP
				| Graphics.HCENTER);
	}

	/**
	 * 绘制带边框的消息框
	 */
	private void drawFrame(int x, int y, int w, int h) {
		// Fills the box and draws three nested outlines, then stamps engine.panelImage on the four
		// corners with DirectGraphics: plain at bottom-left, FLIP_HORIZONTAL at bottom-right,
		// FLIP_VERTICAL at top-left and ROTATE_180 at top-right.
		graphics.setColor(9939349);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(0x0);
		graphics.drawRect(x, y, w - 1, h - 1);
		graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
		graphics.setColor(15061415);
		graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
		// y + 15 + h - 22 equals y + h - 7; for the state 12 box (24, 86, 128, 22) the bottom
		// corners land at y 101 and the right corners at x 24 + 128 - 8 = 144.
		graphics.drawImage(engine.panelImage, x, y + 15 + h - 22,
				Graphics.TOP | Graphics.LEFT);
		directGraphics.drawImage(engine.panelImage, x + w - 8, y + 15 + h
				- 22, Graphics.TOP | Graphics.LEFT, 8192);
		directGraphics.drawImage(engine.panelImage, x, y, Graphics.TOP | Graphics.LEFT,
				16384);
		directGraphics.drawImage(engine.panelImage, x + w - 8, y,
				Graphics.TOP | Graphics.LEFT, 180);
	}
}
