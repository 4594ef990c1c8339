/*
 * Runs a full-screen MIDP canvas with its own frame loop on a separate thread, as a state machine
 * over `state` and, inside state 60, `subState`. The states cover the loading text, resource
 * loading, the main menu, the delete-save prompt, the loading bar, gameplay, pause and the quit
 * dialogs. Each frame, run() advances the current state, repaints synchronously through paint(),
 * hands the key latched by keyPressed to handleKey, and then sleeps to pace the frame. Key input
 * arrives on the UI thread through the static keyDown and lastKey fields, while hideNotify and
 * showNotify move into and out of pause state 100. GameView shares the Graphics, the menus, phase
 * and load state, and it draws and handles gameplay itself.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Shared generator read only through randomInt.
     */
    public static Random random;
    /**
     * Set by keyPressed and cleared by keyReleased and hideNotify. Because it stays true while a
     * key is held, run() calls handleKey on every frame until release, which gives key repeat.
     */
    public static boolean keyDown;
    /**
     * Last pressed key code after keyPressed remaps it, read by every branch of handleKey.
     */
    public static int lastKey;
    /**
     * Second trigger for handleKey besides keyDown. run() clears it after each frame's dispatch,
     * so it causes at most one extra call.
     */
    public static boolean pendingAction;
    public MM midlet;
    public GameView gameView;
    /**
     * Main state code, read by both run() and paint(). It starts at the int default 0 (loading
     * text), moves to 1 (load resources), then 10, and then 60 (menu). Other values are 12, 20,
     * 21, 30, 100 and 101.
     */
    public int state;
    /**
     * Screen inside state 60: 0 is the menu, 3 help, 4 about and 5 the leave/exit dialog.
     */
    public int subState;
    public boolean quitting;
    // 游戏画面里列表翻页箭头的摆动量 (0..2)
    public int arrowOffset;
    /**
     * Indexed by soundId - 1 in updateSound. It is only touched when soundRepeat is not 0.
     */
    public Sound[] sounds;
    /**
     * Repeat mode for updateSound. -1 replays on every frame, a positive value counts replays
     * down, and 0 ends the effect by clearing soundId.
     */
    public int soundRepeat;
    /**
     * Cursor that moveSelection wraps inside 0..itemCount-1.
     */
    public byte selectedIndex;
    public byte itemCount;
    public Image[] icons;
    public Image[] menuImages;
    /**
     * Filled from the store by loadResources. Element 0 equal to 0 means there is no saved game,
     * which makes new game the default entry and disables the continue entry.
     */
    public byte[] saveData;
    /**
     * 0 starts a new game and 1 continues the save. beginLoadingGame turns it into LoadThread mode
     * 0 or 3.
     */
    public byte saveSlot;
    /**
     * Counts frames in state 21 from 0 to 28. It feeds the loading bar and is reset to 0 when
     * gameplay starts.
     */
    public byte frameCount;
    public short tick;
    public String message;
    /**
     * Gameplay phase kept across a pause by hideNotify and showNotify.
     */
    public byte savedPhase;
    public int previousState;
    /**
     * While true, hideNotify does not enter pause, so leaving through midlet.wap() is not turned
     * into a pause.
     */
    public boolean returnToWap;
    public byte hashPressCount;
    public byte loadingTipIndex;
    /**
     * Paint counter for state 0. It starts at -1 and drawLoading moves to state 1 once it reaches
     * 5.
     */
    public int loadProgress;
    /**
     * Main menu cursor, always inside 0..menuItems.length-1. Left and right wrap it.
     */
    public byte selectedItem;
    /**
     * Cycles 0, 1, 2 once per frame in states 11 and 60 and shifts the menu arrows by that many
     * pixels.
     */
    public byte animFrame;
    /**
     * Set when the cursor moves left. The left arrow shows highlighted while arrowTimer < 4, and
     * run() clears the flag once the timer passes 4.
     */
    public boolean scrollingLeft;
    public boolean scrollingRight;
    /**
     * One timer shared by both scroll flags, reset to 0 whenever either flag is set.
     */
    public short arrowTimer;
    /**
     * Holds the most recent keys from recordKey, newest at index 0.
     */
    public byte[] inputBuffer;
    public final byte[] secretCode;
    public boolean secretUnlocked;
    /**
     * Top y of the about text. drawAbout decrements it to scroll and resets it to 106.
     */
    private int aboutScrollY;
    /**
     * One-shot frame delay in ms. When positive, run() sleeps exactly this long once instead of
     * pacing, then sets it back to 0.
     */
    public int sleepMs;
    public Graphics graphics;
    public DirectGraphics directGraphics;
    public Font font;
    /**
     * Pixel width of one character, measured in loadResources from a single-character string in
     * the current font.
     */
    public int charWidth;
    public SoundPlayer soundManager;
    public boolean soundOn;
    public byte soundId;
    public byte musicTrack;
    /**
     * Result of the last SoundPlayer play or stop call, passed to handleLoop on every frame.
     */
    public boolean soundActive;
    public Image logoImage;
    private Image aboutImage;
    /**
     * Chooses what dialog subState 5 does on its soft keys. It is also drawn at bottom-right.
     */
    private String dialogLabel;
    private String[] dialogLines;
    public Image loadingImage;
    /**
     * Main menu labels. During a pause it instead holds the GameView menu that hideNotify saved.
     */
    public String[] menuItems;

    static {
        GameCanvas.random = new Random();
        GameCanvas.keyDown = false;
        GameCanvas.pendingAction = false;
    }

    /**
     * Sets the defaults only; no image or sound is loaded here. state keeps the int default 0, so
     * the first frames draw the loading text until drawLoading moves to state 1.
     */
    public GameCanvas(final MM midlet) {
        // Font.getFont with face 0, style 0 and size 8 gives the system face, plain style and
        // small size of MIDP.
        this.font = Font.getFont(0, 0, 8);
        this.quitting = false;
        this.soundOn = false;
        this.soundId = 0;
        this.selectedIndex = 0;
        this.itemCount = 0;
        this.musicTrack = 1;
        this.soundActive = false;
        this.icons = null;
        this.menuImages = null;
        this.saveData = new byte[] { 0, 0, 0 };
        this.saveSlot = 0;
        this.frameCount = 0;
        this.tick = 9;
        this.message = "";
        this.savedPhase = 0;
        this.previousState = 0;
        this.returnToWap = false;
        this.hashPressCount = 0;
        this.aboutImage = null;
        this.dialogLabel = "";
        this.dialogLines = null;
        this.loadingTipIndex = 0;
        this.loadProgress = -1;
        this.selectedItem = 0;
        this.animFrame = 0;
        this.scrollingLeft = false;
        this.scrollingRight = false;
        // Same value that drawAbout restores after the text has scrolled off the top.
        this.aboutScrollY = 106;
        this.arrowTimer = 0;
        this.inputBuffer = new byte[] { 0, 0, 0 };
        this.secretCode = new byte[] { 49, 49, 57 };
        this.secretUnlocked = true;
        this.midlet = midlet;
        // Created last, with this canvas, so GameView can read the fields set above.
        this.gameView = new GameView(this);
    }

    /**
     * Called once from run() in state 1. It loads every image by numbered path, and loadImage
     * leaves a missing file as null instead of throwing. Then it reads the save flags and sets
     * state 10, so the next frame builds the main menu.
     */
    private void loadResources() {
        this.gameView.loadBackgrounds();
        this.gameView.loadDialogData();
        this.icons = new Image[2];
        for (int i = 0; i < this.icons.length; ++i) {
            this.icons[i] = loadImage(new StringBuffer().append("/").append(i).append(".png").toString());
        }
        this.gameView.arrowImages = new Image[3];
        for (int i = 0; i < this.gameView.arrowImages.length; ++i) {
            this.gameView.arrowImages[i] = loadImage(new StringBuffer().append("/jiantou/jian_").append(i).append(".png").toString());
        }
        this.gameView.animationFrames = new Image[1];
        this.menuImages = new Image[6];
        for (int i = 0; i < this.gameView.animationFrames.length; ++i) {
            this.gameView.animationFrames[i] = loadImage(new StringBuffer().append("/donghua/").append(i).append(".png").toString());
        }
        for (int i = 0; i < this.menuImages.length; ++i) {
            this.menuImages[i] = loadImage(new StringBuffer().append("/menu/").append(i).append(".png").toString());
        }
        this.gameView.loadEquipImages();
        this.gameView.loadItemImages();
        this.gameView.loadUnitData();
        // openStore runs before loadBytes, which then reads into saveData.
        this.gameView.openStore();
        this.gameView.loadBytes(this.saveData, 2);
        // Preselects continue when a save exists. showMainMenu repeats this check.
        if (this.saveData[0] == 0) {
            this.selectedItem = 0;
        }
        else {
            this.selectedItem = 1;
        }
        this.charWidth = this.font.stringWidth("\u56fd");
        System.gc();
        this.soundOn = Config.soundEnabled;
        if (this.soundOn) {
            this.musicTrack = 1;
        }
        // soundId 1 makes run() call updateSound on the next frame. With soundRepeat still 0, that
        // call only clears soundId and never reads sounds.
        this.state = 10;
        this.tick = 0;
        this.soundId = 1;
    }
    
    /**
     * Runs in state 1 right after loadResources, so SoundPlayer exists before state 10 can start
     * music in showMainMenu.
     */
    private final void initSound() {
        this.soundManager = new SoundPlayer();
    }
    
    // 回主菜单前放下画布自己的图片
    public final void releaseImages() {
        this.loadingImage = null;
        this.aboutImage = null;
        this.logoImage = null;
    }

    /**
     * The loop in run() keeps going until quitting becomes true or an exception escapes.
     */
    public final void startThread() {
        new Thread(this).start();
    }
    
    /**
     * Records operation 4 through GameView only when a game map exists, then stops the music
     * player if one was created.
     */
    public final void pauseGame() {
        if (this.gameView != null && this.gameView.gameMap != null) {
            this.gameView.recordOp(0, null, 4);
        }
        if (null != this.soundManager) {
            this.stopSound();
        }
    }
    
    /**
     * One pass is one frame: update by state, repaint synchronously, handle the key, update sound
     * effects, then sleep. Any exception, including InterruptedException from sleep, leaves the
     * loop silently and ends the thread.
     */
    public final void run() {
        try {
            while (!this.quitting) {
                final long frameStart = System.currentTimeMillis();
                if (this.soundOn && null != this.soundManager) {
                    this.soundManager.handleLoop(this.soundActive);
                }
                switch (this.state) {
                    // Builds the main menu. The state 11 set here is overwritten by showMainMenu,
                    // which sets state 60.
                    case 10: {
                        GameView.clearKeyLatch();
                        this.state = 11;
                        this.arrowTimer = 0;
                        this.showMainMenu();
                        this.loadProgress = 0;
                        break;
                    }
                    // Holds the loading bar until frameCount reaches 28, then waits until
                    // GameView.loadState is back to -1 before gameplay. If loadState never returns
                    // to -1, the canvas stays on the bar.
                    case 21: {
                        if (this.frameCount != 28) {
                            ++this.frameCount;
                            break;
                        }
                        if (this.gameView.loadState == -1) {
                            this.state = 30;
                            this.gameView.leaveScene();
                            this.loadingImage = null;
                            this.frameCount = 0;
                            break;
                        }
                        break;
                    }
                    case 30: {
                        // Cycles 0, 1, 2 for the list arrows that GameView draws.
                        this.arrowOffset = (this.arrowOffset + 1) % 3;
                        this.gameView.advanceFrame();
                        break;
                    }
                    // Set by drawLoading inside paint. loadResources switches to state 10, so this
                    // case runs only once.
                    case 1: {
                        this.loadResources();
                        this.gameView.graphics = this.graphics;
                        this.gameView.pendingScreen = -1;
                        this.initSound();
                        break;
                    }
                    // Runs for every menu sub-screen. tick cycles 0..30 only on the main menu. A
                    // scroll flag set with arrowTimer 0 stays highlighted through timer values
                    // 0..3 and clears when the timer reaches 5.
                    case 60: {
                        if (this.subState == 0) {
                            if (this.tick < 30) {
                                ++this.tick;
                            }
                            else {
                                this.tick = 0;
                            }
                        }
                        if (this.scrollingLeft) {
                            ++this.arrowTimer;
                            if (this.arrowTimer > 4) {
                                this.scrollingLeft = false;
                            }
                        }
                        if (this.scrollingRight) {
                            ++this.arrowTimer;
                            if (this.arrowTimer > 4) {
                                this.scrollingRight = false;
                            }
                        }
                        if (this.animFrame != 2) {
                            ++this.animFrame;
                            break;
                        }
                        this.animFrame = 0;
                        break;
                    }
                    // Moves on to the menu state and also advances the arrow animation once.
                    case 11: {
                        this.state = 60;
                        this.subState = 0;
                        this.arrowTimer = 0;
                        if (this.animFrame != 2) {
                            ++this.animFrame;
                            break;
                        }
                        this.animFrame = 0;
                        break;
                    }
                }
                // Paint completes before handleKey runs, so each frame draws the state from before
                // that frame's key.
                this.refresh();
                if (GameCanvas.keyDown || GameCanvas.pendingAction) {
                    this.handleKey();
                }
                GameCanvas.pendingAction = false;
                // A positive soundId marks a pending effect that updateSound is still playing.
                if (this.soundId > 0) {
                    this.updateSound();
                }
                long elapsed = System.currentTimeMillis();
                // sleepMs replaces the pacing for exactly one frame.
                if (this.sleepMs > 0) {
                    Thread.sleep(this.sleepMs);
                    this.sleepMs = 0;
                }
                else {
                    elapsed -= frameStart;
                    // keep frames at least 80 ms apart
                    if (elapsed < 80L) {
                        // A frame that took 30 ms sleeps 80 - 30 + 10 = 60 ms, so it lasts 90 ms
                        // in total. A frame of 80 ms or more does not sleep.
                        Thread.sleep(80L - elapsed + 10L);
                    }
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Resets the menu to subState 0 with a fresh seven-entry label array. Their order fixes the
     * handleKey actions: 0 new game, 1 continue, 2 return dialog, 3 sound toggle, 4 help, 5 about,
     * 6 quit prompt.
     */
    public final void showMainMenu() {
        this.state = 60;
        this.subState = 0;
        this.tick = 0;
        this.arrowTimer = 0;
        this.menuItems = null;
        final String[] menuItems = { "\u65b0\u7684\u5f00\u59cb", "\u65e7\u7684\u56de\u5fc6", "\u66f4\u591a\u6e38\u620f", "\u58f0\u97f3\u3000", "\u5e2e\u3000\u3000\u52a9", "\u5173\u3000\u3000\u4e8e", "\u9000\u3000\u3000\u51fa" };
        if (this.saveData[0] == 0) {
            this.selectedItem = 0;
        }
        else {
            this.selectedItem = 1;
        }
        this.menuItems = menuItems;
        // Restarts track 1 with reload true on every return to the menu while sound is on.
        if (this.soundOn) {
            this.musicTrack = 1;
            this.startSound(this.musicTrack, true);
        }
    }
    
    /**
     * serviceRepaints blocks until paint has run, which keeps drawing on the loop's frame
     * schedule.
     */
    public final void refresh() {
        this.repaint();
        this.serviceRepaints();
    }
    
    /**
     * Every screen here assumes a 240x320 display.
     */
    public final void fillScreen(final int color) {
        this.graphics.setColor(color);
        this.graphics.fillRect(0, 0, 240, 320);
    }
    
    /**
     * Stores the Graphics for the draw helpers and for GameView, plus a DirectGraphics for flipped
     * and rotated images. Any exception, such as drawing a null image, skips the rest of that
     * frame's drawing.
     */
    public final void paint(final Graphics g) {
        this.graphics = g;
        this.gameView.graphics = g;
        this.directGraphics = DirectUtils.getDirectGraphics(g);
        g.setFont(this.font);
        try {
            switch (this.state) {
                case 0: {
                    this.drawLoading();
                    break;
                }
                case 12: {
                    this.fillScreen(0);
                    this.drawDialogBox(56, 136, 128, 22);
                    g.setColor(0);
                    SpriteDrawer.drawText(g, this.message, 120, 140, 17);
                    this.gameView.drawDialogOptions();
                    this.gameView.drawSoftKeys();
                    break;
                }
                case 30: {
                    this.gameView.paint(g);
                    break;
                }
                case 21: {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    // Anchor 17 is HCENTER|TOP, so the image is centered horizontally at x = 120.
                    g.drawImage(this.loadingImage, 240 / 2, 53, 17);
                    this.gameView.drawBar(19, 303, this.frameCount, 27, 12452042, 197);
                    g.setColor(8124671);
                    // loadingTipIndex comes from randomInt(9) in beginLoadingGame.
                    SpriteDrawer.drawText(g, this.gameView.buffNames[this.loadingTipIndex], 120, 270, 17);
                    break;
                }
                case 13: {
                    this.fillScreen(0);
                    g.setColor(16777215);
                    break;
                }
                case 20: {
                    this.drawConfirmDialog(2, 203);
                    break;
                }
                case 101: {
                    g.setClip(0, 0, 240, 320);
                    g.fillRect(0, 0, 240, 320);
                    // Anchors used here: 20 is TOP|LEFT, 65 is HCENTER|BASELINE, 0x24 is
                    // BOTTOM|LEFT and 0x28 is BOTTOM|RIGHT. The two short labels therefore sit in
                    // the bottom corners.
                    g.drawImage(this.logoImage, 0, 0, 20);
                    g.setColor(16777215);
                    g.drawString("\u786e\u5b9a\u9000\u51fa\u6e38\u620f?", 240 / 2, 160, 65);
                    g.drawString("\u662f", 0, 320, 0x24);
                    g.drawString("\u5426", 240, 320, 0x28);
                    break;
                }
                case 11: {
                    this.drawMenu();
                    break;
                }
                case 60: {
                    switch (this.subState) {
                        case 0: {
                            this.drawMenu();
                            break;
                        }
                        case 3: {
                            // The help screen reuses the menu background as its backdrop.
                            g.drawImage(this.gameView.animationFrames[0], 0, 0, 0);
                            this.gameView.drawHelpPanel();
                            break;
                        }
                        case 4: {
                            this.drawAbout();
                            break;
                        }
                        // Exit or return dialog set up by showDialog: the logo at the center,
                        // dialogLines stacked one font height apart from the center, a fixed label
                        // at bottom-left and dialogLabel at bottom-right.
                        case 5: {
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 320);
                            g.drawImage(this.logoImage, 240 / 2, 320 / 2, 3);
                            g.setColor(16777215);
                            for (int i = 0; i < this.dialogLines.length; ++i) {
                                g.drawString(this.dialogLines[i], 240 / 2, 320 / 2 + this.font.getHeight() * i, 33);
                            }
                            g.drawString("\u786e\u8ba4", 0, 320, 0x24);
                            g.drawString(this.dialogLabel, 240, 320, 0x28);
                            break;
                        }
                    }
                    break;
                }
                case 61: {}
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Called by the system when the canvas is hidden. Clearing keyDown prevents a key from staying
     * stuck while no release event can arrive.
     */
    public final void hideNotify() {
        GameCanvas.keyDown = false;
        // While returnToWap is set, or on phase 98, hiding the canvas does not enter pause
        // state 100. This lets the calls to midlet.wap() leave without being turned into a pause.
        if (this.gameView.phase != 98 && !this.returnToWap) {
            final String[] menuItems = { "\u6e38\u620f\u6682\u505c" };
            // The current gameView.menuItems are kept in menuItems and replaced by the single pause
            // entry. phase and state are saved so the pause can be left.
            this.menuItems = this.gameView.menuItems;
            this.gameView.menuItems = menuItems;
            this.savedPhase = this.gameView.phase;
            this.previousState = this.state;
            this.state = 100;
        }
        // Stops the player only when the last play call reported success.
        if (this.soundActive) {
            this.soundManager.stopPlayer();
        }
    }
    
    public final void showNotify() {
        // Resuming always goes to state 30 on phase 98. The screen that was showing is kept in
        // savedPhase unless it was 98 already.
        if (this.state == 100) {
            this.state = 30;
            if (this.gameView.phase != 98) {
                this.savedPhase = this.gameView.phase;
            }
            this.gameView.phase = 98;
        }
    }
    
    /**
     * MIDP codes KEY_NUM2, 4, 6 and 8 (50, 52, 54, 56) are remapped to -1, -3, -4 and -2, so the
     * digit keys reach the same handlers as the navigation codes. The pound key (35) only advances
     * hashPressCount modulo 8.
     */
    public final void keyPressed(int key) {
        if (key == 50) {
            key = -1;
        }
        else if (key == 52) {
            key = -3;
        }
        else if (key == 54) {
            key = -4;
        }
        else if (key == 56) {
            key = -2;
        }
        else if (key == 35) {
            ++this.hashPressCount;
            if (this.hashPressCount >= 8) {
                this.hashPressCount = 0;
            }
        }
        // -11 is handled as -7 on every screen except phase -10.
        if (key == -11 && this.gameView.phase != -10) {
            key = -7;
        }
        GameCanvas.lastKey = key;
        GameCanvas.keyDown = true;
        // recordKey receives the code after remapping.
        this.recordKey(key);
    }
    
    /**
     * Turning sound on starts track 1 with reload false, while showMainMenu starts it with reload
     * true.
     */
    private void toggleSound() {
        if (this.soundOn) {
            this.soundOn = false;
            this.stopSound();
        }
        else {
            this.soundOn = true;
            this.musicTrack = 1;
            this.startSound(this.musicTrack, false);
        }
    }
    
    /**
     * Dispatches lastKey by state. Across states, -6, -5 and 53 confirm and -7 goes back, matching
     * the labels drawn at bottom-left and bottom-right. State 13 ignores keys.
     */
    private final void handleKey() {
        switch (this.state) {
            case 30: {
                this.gameView.handleKey(GameCanvas.lastKey);
                break;
            }
            case 13: {
                break;
            }
            // Sound prompt. Confirm turns sound on and -7 turns it off, and either one returns to
            // state 10. Other keys leave the state unchanged.
            case 12: {
                if (GameCanvas.lastKey == -6 || GameCanvas.lastKey == -5 || GameCanvas.lastKey == 53) {
                    this.soundOn = true;
                    this.musicTrack = 1;
                    this.state = 10;
                    this.tick = 0;
                    this.soundId = 1;
                }
                else if (GameCanvas.lastKey == -7) {
                    this.soundOn = false;
                    this.state = 10;
                    this.tick = 0;
                    this.soundId = 1;
                }
                GameView.clearKeyLatch();
                break;
            }
            // Delete-save prompt. Yes (focus 0) starts a new game in slot 0 and no (focus 1)
            // returns to the menu. Left and right move focus, clamped to 0..1.
            case 20: {
                if (GameCanvas.lastKey == -6 || GameCanvas.lastKey == -5 || GameCanvas.lastKey == 53) {
                    if (this.gameView.dialogFocus == 0) {
                        this.saveSlot = 0;
                        // Clears animationFrames and menuImages before loading. drawMenu,
                        // drawSelectionBar and drawConfirmDialog all read them.
                        this.gameView.animationFrames = null;
                        this.menuImages = null;
                        this.beginLoadingGame();
                        break;
                    }
                    this.showMainMenu();
                    GameView.clearKeyLatch();
                    break;
                }
                else if (GameCanvas.lastKey == -7) {
                    this.showMainMenu();
                    break;
                }
                if (GameCanvas.lastKey == -3 || GameCanvas.lastKey == 52) {
                    if (this.gameView.dialogFocus == 0) {
                        break;
                    }
                    --this.gameView.dialogFocus;
                    break;
                }
                else {
                    if (GameCanvas.lastKey != -4 && GameCanvas.lastKey != 54) {
                        break;
                    }
                    if (this.gameView.dialogFocus == 1) {
                        break;
                    }
                    this.gameView.dialogFocus = 1;
                    break;
                }
            }
            case 60: {
                switch (this.subState) {
                    case 3: {
                        this.gameView.onKey(GameCanvas.lastKey);
                        break;
                    }
                    case 0: {
                        GameView.clearKeyLatch();
                        if (GameCanvas.lastKey == -6 || GameCanvas.lastKey == 53 || GameCanvas.lastKey == -5) {
                            // Each case index is the position of the entry in the array that
                            // showMainMenu builds.
                            switch (this.selectedItem) {
                                case 0: {
                                    // Without a save, a new game starts at once. With one, the
                                    // state 20 prompt asks first.
                                    if (this.saveData[0] == 0) {
                                        this.saveSlot = 0;
                                        this.gameView.animationFrames = null;
                                        this.menuImages = null;
                                        this.beginLoadingGame();
                                        break;
                                    }
                                    this.state = 20;
                                    this.gameView.dialogFocus = 0;
                                    this.refresh();
                                    break;
                                }
                                case 1: {
                                    // Continue does nothing unless a save flag is present.
                                    if (this.saveData[0] == 1) {
                                        this.saveSlot = 1;
                                        this.gameView.animationFrames = null;
                                        this.menuImages = null;
                                        this.beginLoadingGame();
                                        break;
                                    }
                                    break;
                                }
                                case 2: {
                                    this.showDialog("\u8fd4\u56de");
                                    break;
                                }
                                case 3: {
                                    this.toggleSound();
                                    break;
                                }
                                case 4: {
                                    // The help screen gets a fresh GameMap built with false, and
                                    // the help menu is reset before the first help paint.
                                    this.subState = 3;
                                    this.gameView.gameMap = new GameMap(this.gameView, false);
                                    this.gameView.resetHelpMenu();
                                    break;
                                }
                                case 5: {
                                    // The about image is loaded on demand here and released again
                                    // when subState 4 is left with -7.
                                    try {
                                        this.aboutImage = null;
                                        this.aboutImage = Image.createImage("/aboutCWA.png");
                                    }
                                    catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                    this.subState = 4;
                                    break;
                                }
                                case 6: {
                                    try {
                                        this.logoImage = null;
                                        this.logoImage = Image.createImage("/logo/last.png");
                                    }
                                    catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                    this.message = "\u786e\u5b9a\u9000\u51fa\u672c\u6e38\u620f?";
                                    // State 101 draws logoImage, which was loaded just above.
                                    this.state = 101;
                                    break;
                                }
                            }
                            break;
                        }
                        if (GameCanvas.lastKey == -7) {
                            break;
                        }
                        // Wraps around: with seven entries, left from 0 goes to 6 and right from 6
                        // goes to 0.
                        if (GameCanvas.lastKey == -3 || GameCanvas.lastKey == 52) {
                            if (this.selectedItem != 0) {
                                --this.selectedItem;
                            }
                            else {
                                this.selectedItem = (byte)(this.menuItems.length - 1);
                            }
                            this.scrollingLeft = true;
                            this.arrowTimer = 0;
                            break;
                        }
                        if (GameCanvas.lastKey == -4 || GameCanvas.lastKey == 54) {
                            if (this.selectedItem != this.menuItems.length - 1) {
                                ++this.selectedItem;
                            }
                            else {
                                this.selectedItem = 0;
                            }
                            this.scrollingRight = true;
                            this.arrowTimer = 0;
                            break;
                        }
                        break;
                    }
                    // -7 leaves the about screen. Every key, -7 included, also runs moveSelection
                    // on selectedIndex, which this screen does not draw.
                    case 4: {
                        if (GameCanvas.lastKey == -7) {
                            this.subState = 0;
                            this.aboutImage = null;
                        }
                        this.moveSelection();
                        GameView.clearKeyLatch();
                        break;
                    }
                    // The dialog label tells the two dialogs apart. With the label from menu entry
                    // 2, -6 leaves through midlet.wap() and -7 goes back to the menu. With the
                    // quit label, -6 leaves through wap() and then destroys the app, and -7
                    // destroys it directly.
                    case 5: {
                        if (GameCanvas.lastKey == -6) {
                            if (this.dialogLabel.equals("\u8fd4\u56de")) {
                                this.returnToWap = true;
                                this.midlet.wap();
                            }
                            else {
                                this.stopSound();
                                this.returnToWap = true;
                                this.midlet.wap();
                                this.quitting = true;
                                this.midlet.destroyApp(true);
                            }
                            GameView.clearKeyLatch();
                            break;
                        }
                        if (GameCanvas.lastKey == -7) {
                            if (this.dialogLabel.equals("\u8fd4\u56de")) {
                                this.logoImage = null;
                                this.dialogLabel = null;
                                this.showMainMenu();
                                GameView.clearKeyLatch();
                                break;
                            }
                            this.quitting = true;
                            this.midlet.destroyApp(true);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 101: {
                // Confirming quit moves to state 60 first, so the subState 5 dialog that
                // showDialog sets is the screen that gets drawn.
                if (GameCanvas.lastKey == -6 || GameCanvas.lastKey == -5 || GameCanvas.lastKey == 53) {
                    this.state = 60;
                    this.showDialog("\u9000\u51fa");
                }
                else if (GameCanvas.lastKey == -7) {
                    this.showMainMenu();
                }
                GameView.clearKeyLatch();
                break;
            }
        }
    }
    
    /**
     * Sets the label, picks two body lines for the quit label and one line for any other label,
     * and reloads the logo. It changes only subState, so callers must already be in state 60.
     */
    private void showDialog(final String dialogLabel) {
        this.dialogLabel = null;
        this.dialogLabel = dialogLabel;
        this.logoImage = null;
        this.dialogLines = null;
        if (dialogLabel.equals("\u9000\u51fa")) {
            this.dialogLines = new String[] { "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053" };
        }
        else {
            this.dialogLines = new String[] { "\u662f\u5426\u9000\u51fa\u6e38\u620f\u8054\u7f51" };
        }
        try {
            this.logoImage = Image.createImage("/logo/last.png");
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        this.subState = 5;
    }
    
    /**
     * Wraps selectedIndex inside 0..itemCount-1. With itemCount 3, stepping back from 0 gives -1,
     * which becomes 2. With itemCount 0, stepping back leaves -1.
     */
    private void moveSelection() {
        if (GameCanvas.lastKey == -1 || GameCanvas.lastKey == -3) {
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
                this.selectedIndex = (byte)(this.itemCount - 1);
            }
        }
        else if (GameCanvas.lastKey == -2 || GameCanvas.lastKey == -4) {
            ++this.selectedIndex;
            if (this.selectedIndex >= this.itemCount) {
                this.selectedIndex = 0;
            }
        }
    }
    
    /**
     * Enters the loading bar state with a random tip. A new LoadThread is created only while
     * loadState is -1, so a load that is already running is not started twice. frameCount needs no
     * reset here because state 21 sets it to 0 when it ends.
     */
    public final void beginLoadingGame() {
        this.tick = 0;
        this.state = 21;
        // Gives 0..8 and indexes gameView.buffNames (the tips) in paint state 21, so that array needs at
        // least 9 entries.
        this.loadingTipIndex = (byte)randomInt(9);
        this.gameView.pendingScreen = -1;
        // The loading image is loaded only when it is not already there. State 21 clears it when
        // gameplay starts.
        if (this.loadingImage == null) {
            this.loadingImage = loadImage("/loading.png");
        }
        if (this.saveSlot == 0) {
            if (this.gameView.loadState == -1) {
                new LoadThread(this.gameView, 0);
            }
        }
        else if (this.gameView.loadState == -1) {
            new LoadThread(this.gameView, 3);
        }
    }
    
    /**
     * After release, handleKey stops firing unless pendingAction is set.
     */
    public final void keyReleased(final int key) {
        GameCanvas.keyDown = false;
    }
    
    /**
     * Returns null instead of throwing, so callers and paint must handle missing images.
     */
    public static Image loadImage(final String name) {
        try {
            return Image.createImage(name);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Plays the effect soundId - 1 once per frame while its Sound state is not 0. With soundRepeat
     * 2, it plays on two such frames and then drops to 0. The next call clears soundId, which
     * stops run() calling this method.
     */
    private void updateSound() {
        if (this.soundOn) {
            if (this.soundRepeat == -1 && this.sounds[this.soundId - 1].getState() != 0) {
                this.sounds[this.soundId - 1].play(1);
            }
            else if (this.soundRepeat > 0 && this.sounds[this.soundId - 1].getState() != 0) {
                this.sounds[this.soundId - 1].play(1);
                --this.soundRepeat;
            }
            else if (this.soundRepeat == 0) {
                this.soundId = 0;
            }
        }
    }
    
    /**
     * The mask clears the sign bit, so the result is in 0..bound-1. For example, nextInt() = -7
     * masks to 2147483641, and 2147483641 % 9 = 4. A bound of 0 throws ArithmeticException.
     */
    public static int randomInt(final int bound) {
        return (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % bound;
    }
    
    /**
     * Paint for state 0 advances the counter on each call. Starting from -1, the seventh call sees
     * 5 and switches to state 1, and run() then loads resources on its next frame.
     */
    private void drawLoading() {
        if (this.loadProgress >= -1 && this.loadProgress < 5) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 240, 320);
            this.graphics.setColor(16777215);
            this.graphics.drawString("\u8f7d\u5165\u4e2d...", 240, 320, 0x28);
        }
        else {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 240, 320);
            this.graphics.setColor(16777215);
            this.graphics.drawString("\u8f7d\u5165\u4e2d...", 240, 320, 0x28);
            this.state = 1;
            this.loadingImage = null;
        }
        ++this.loadProgress;
    }
    
    /**
     * soundActive takes whatever playSound returns, so a failed start leaves it false.
     */
    public final void startSound(final int track, final boolean reload) {
        this.soundActive = this.soundManager.playSound(track, reload);
    }
    
    public final void stopSound() {
        this.soundActive = this.soundManager.stopPlayer();
    }
    
    /**
     * Draws the background with only the selected entry on top of it, placed relative to the
     * background's height. The bar width is 23 px per label character.
     */
    private void drawMenu() {
        this.graphics.setColor(16777215);
        this.graphics.fillRect(0, 0, 240, 320);
        this.graphics.drawImage(this.gameView.animationFrames[0], 0, 0, 20);
        final int height = this.gameView.animationFrames[0].getHeight();
        for (int i = 0; i < this.menuItems.length; ++i) {
            if (i == this.selectedItem) {
                String s = this.menuItems[i];
                // The sound entry shows one of two fixed labels chosen by soundOn instead of its
                // menu text.
                if (this.selectedItem == 3) {
                    if (this.soundOn) {
                        s = "\u58f0\u97f3(\u5f00)";
                    }
                    else {
                        s = "\u58f0\u97f3(\u5173)";
                    }
                }
                this.drawSelectionBar(height - 10, this.menuItems[i].length() * 23);
                // When there is no save, the continue entry is drawn with drawOutlinedText instead
                // of drawLabel.
                if (this.selectedItem == 1 && this.saveData[0] == 0) {
                    this.gameView.drawOutlinedText(14079700, 6908264, s, 240 / 2, height - 12, 33);
                }
                else {
                    this.gameView.drawLabel(s, 240 / 2, height - 11, 2);
                }
            }
        }
        this.graphics.setClip(0, 0, 240, 320);
    }
    
    /**
     * Draws a left cap, middle tiles every 2 px and a right cap mirrored with 8192
     * (FLIP_HORIZONTAL). For a 4-character label, width is 92: the left cap sits at x 71, 46 tiles
     * run from 74 to 164, and the right cap sits at 167.
     */
    private void drawSelectionBar(final int y, final int width) {
        this.graphics.drawImage(this.menuImages[0], 240 / 2 - width / 2 - 3, y + 2, 33);
        for (int i = 0; i < width / 2; ++i) {
            this.graphics.drawImage(this.menuImages[1], 240 / 2 - width / 2 + 2 * i, y + 2, 33);
        }
        this.directGraphics.drawImage(this.menuImages[0], 240 / 2 + width / 2 + 1, y + 2, 33, 8192);
        // During the highlight, the arrow image is drawn rotated by 90 on the left and 270 on the
        // right. Otherwise the plain arrow is used, mirrored on the right.
        if (this.scrollingLeft && this.arrowTimer < 4) {
            this.directGraphics.drawImage(this.gameView.arrowImages[1], 240 / 2 - width / 2 - 11 - this.animFrame, y - 6, 33, 90);
        }
        else {
            this.graphics.drawImage(this.menuImages[2], 240 / 2 - width / 2 - 12 - this.animFrame, y - 3, 33);
        }
        if (this.scrollingRight && this.arrowTimer < 4) {
            this.directGraphics.drawImage(this.gameView.arrowImages[1], 240 / 2 + width / 2 + 8 + this.animFrame, y - 6, 33, 270);
        }
        else {
            this.directGraphics.drawImage(this.menuImages[2], 240 / 2 + width / 2 + 8 + this.animFrame, y - 3, 33, 8192);
        }
    }
    
    /**
     * With the call from state 20 (2, 203), left = 34 and bottom = 253. Anchor 36 is BOTTOM|LEFT.
     * 70 tiles at 2 px steps cover x 41..179 between the two caps.
     */
    private void drawConfirmDialog(final int x, final int y) {
        final int left = x + 32;
        final int bottom = y + 50;
        this.graphics.drawImage(this.menuImages[3], left, bottom - 4, 36);
        for (int i = 0; i < 70; ++i) {
            this.graphics.drawImage(this.menuImages[4], left + 7 + i * 2, bottom - 4, 36);
        }
        this.directGraphics.drawImage(this.menuImages[3], left + 6 + 140, bottom - 4, 36, 8192);
        this.graphics.setColor(0);
        SpriteDrawer.drawText(this.graphics, "\u662f\u5426\u5220\u9664\u5b58\u6863", left + 20, bottom - 44 + 5, 36);
        SpriteDrawer.drawText(this.graphics, "\u662f", left + 40, bottom - 22 + 8, 36);
        SpriteDrawer.drawText(this.graphics, "\u5426", left + 80, bottom - 22 + 8, 36);
        // The focus marker sits 7 px left of the chosen option: x 73 for the second option and x
        // 33 for the first.
        if (this.gameView.dialogFocus == 1) {
            this.graphics.drawImage(this.menuImages[5], left + 80 - 7, bottom - 22 + 8, 36);
        }
        else {
            this.graphics.drawImage(this.menuImages[5], left + 40 - 7, bottom - 22 + 8, 36);
        }
    }
    
    /**
     * Each paint recomputes the layout. With a font height of 16, the nine line gaps take 144 px,
     * which fits in 280, so the text stays at y 24. Only taller fonts make it scroll by 1 px per
     * paint.
     */
    private void drawAbout() {
        final String[] aboutLines = {
                "\u5173\u4e8e", 
                "---------------------------------------", 
                "\u5f00\u53d1\u5546:\u9752\u6728\u8f6f\u4ef6", 
                "\u5ba2\u670d\u7535\u8bdd:", 
                "000-00000000", 
                "\u5ba2\u670d\u90ae\u7bb1:", 
                "support@mail.example", 
                "\u9752\u6728\u8f6f\u4ef6\u6709\u9650", 
                "\u516c\u53f8\u4e3a\u9b3c\u72d0\u60c5\u4ec7(\u9752\u6728)\u7684", 
                "\u8f6f\u4ef6\u8457\u4f5c\u6743\u4eba" 
        };
        this.graphics.setColor(151, 169, 149);
        this.graphics.fillRect(0, 0, 240, 320);
        this.graphics.drawImage(this.aboutImage, 240 / 2, 0, 17);
        // scroll the text upwards when it is taller than the screen, restarting once it has left the top
        if (this.font.getHeight() * (aboutLines.length - 1) > 320 - 40) {
            if (this.font.getHeight() * (aboutLines.length - 1) + this.aboutScrollY < 0) {
                this.aboutScrollY = 106;
            }
            else {
                --this.aboutScrollY;
            }
        }
        else {
            this.aboutScrollY = 24;
        }
        for (int i = 0; i < aboutLines.length; ++i) {
            this.gameView.drawLabel(aboutLines[i], 240 / 2, this.font.getHeight() * i + this.aboutScrollY, 1);
        }
        this.gameView.drawSoftKeys();
    }
    
    // keeps the most recent keys and unlocks once they match secretCode
    private void recordKey(final int key) {
        // Only runs on phase 110 while still locked. The constructor already sets
        // secretUnlocked, so this returns at once unless it is cleared elsewhere.
        if (null == this.gameView || this.gameView.phase != 110 || this.secretUnlocked) {
            return;
        }
        // Shifts older keys toward the end, so after keys a, b, c the buffer is [c, b, a]. The
        // newest key is matched against secretCode[0], which means the code must be typed from its
        // last element back to its first.
        for (int i = this.inputBuffer.length - 1; i >= 1; --i) {
            this.inputBuffer[i] = this.inputBuffer[i - 1];
        }
        this.inputBuffer[0] = (byte)key;
        for (int j = this.inputBuffer.length - 1; j >= 0; --j) {
            if (this.inputBuffer[j] != this.secretCode[j]) {
                return;
            }
        }
        this.secretUnlocked = true;
    }
    
    /**
     * Grows the box by 11 px on each side and 5 px in height. For the call from state 12 (56, 136,
     * 128, 22), that gives a box at x 45 that is 150 wide and 27 high, with three nested outlines.
     */
    private void drawDialogBox(final int x, final int y, final int width, final int height) {
        final int boxWidth = width + 22;
        final int left = x - 11;
        final int boxHeight = height + 5;
        this.graphics.setColor(9939349);
        this.graphics.fillRect(left, y, boxWidth, boxHeight);
        this.graphics.setColor(0);
        this.graphics.drawRect(left, y, boxWidth - 1, boxHeight - 1);
        this.graphics.drawRect(left + 2, y + 2, boxWidth - 5, boxHeight - 5);
        this.graphics.setColor(15061415);
        this.graphics.drawRect(left + 1, y + 1, boxWidth - 3, boxHeight - 3);
        // kuangImage goes in all four corners. It is plain at bottom-left, flipped horizontally
        // (8192) at bottom-right, flipped vertically (16384) at top-left and rotated 180 at
        // top-right. The right corners are offset by 8 px.
        this.graphics.drawImage(this.gameView.kuangImage, left, y + 15 + boxHeight - 22, 20);
        this.directGraphics.drawImage(this.gameView.kuangImage, left + boxWidth - 8, y + 15 + boxHeight - 22, 20, 8192);
        this.directGraphics.drawImage(this.gameView.kuangImage, left, y, 20, 16384);
        this.directGraphics.drawImage(this.gameView.kuangImage, left + boxWidth - 8, y, 20, 180);
    }
}
