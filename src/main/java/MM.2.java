/*
 * Sets up the MIDlet. Its constructor calls startGame, which builds the screen for appState, makes
 * it current on the display and, for the game state only, starts the GameScreen's thread.
 * destroyApp pauses a running GameScreen before notifyDestroyed. wap asks the platform to open a
 * fixed web page and then destroys the application.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MM extends MIDlet {

    // 运行业务模式 0 = 菜单
    // 2 = 游戏
    public byte appState = APP_STATE_MENU;

    // 第一次启动应用程序
    public boolean firstStart = false;

    // 应用程序状态
    public static final byte APP_STATE_MENU = 0;
    public static final byte APP_STATE_GAME = 2;

    // 当前业务屏幕
    public FullCanvas currentScreen = null;


    // 构造
    public MM() {

        // 开始游戏
        startGame();

    }

    //=========================================================
    // MIDLET 运行方法
    //=========================================================

    /**
     * 开始应用.
     */
    public final void startApp() {

    }

    /**
     * 暂停应用.
     */
    public final void pauseApp() {

    }

    /**
     * 杀死应用.
     *
     * @param conditional 无条件销毁标志
     */
    public final void destroyApp(boolean conditional) {

        // 暂停游戏
        if (appState == APP_STATE_GAME) {
            ((GameScreen) currentScreen).pause();
        }

        // 杀死MIDLET
        notifyDestroyed();

    }

    //=========================================================
    // 定制方法
    //=========================================================

    /**
     * 开始游戏.
     */
    public final void startGame() {

        // 初始化屏幕
        currentScreen = null;
        // appState starts as APP_STATE_MENU, so construction shows a MenuCanvas. Any other value
        // than the two handled leaves currentScreen null.
        switch (appState) {
            case APP_STATE_MENU:
                currentScreen = new MenuCanvas(this);
                break;
            case APP_STATE_GAME:
                // The game screen's thread is started only after this screen has been made current
                // below.
                currentScreen = new GameScreen(this);
                break;

        }

        // 设置显示屏幕
        Display.getDisplay(this).setCurrent(currentScreen);

        // 开始屏幕进程
        if (appState == APP_STATE_GAME) {
            ((GameScreen) currentScreen).startThread();
        }

    }

    /***
     * 打开WAP页面并退出应用
     *
     */
    public final void wap() {
        String url = "http://portal.example/gamecms/go/jpgd";
        try {
            // If platformRequest throws, destroyApp is skipped and the application keeps running.
            platformRequest(url);
            destroyApp(true);
        } catch (Exception e) {
           e.printStackTrace();
        }
    }
}
