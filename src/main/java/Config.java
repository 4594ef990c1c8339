/*
 * Paints a black 240x320 question screen with the two answers in the bottom corners. A key from
 * the listed set stores the answer in the static soundEnabled, then sets the owner's state to 2
 * and calls its startGame. Any other key returns early, so the prompt stays up.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * 第一个画面: 询问是否开启声音。回答存入 soundEnabled (GameCanvas 读取), 然后让 MM 进入游戏状态。
 */
public final class Config extends FullCanvas {
    public static boolean soundEnabled = false;
    private final MM midlet;

    public Config(MM midlet) {
        this.midlet = midlet;
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3?", 120, 150, Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u662f", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("\u5426", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
    }

    protected void keyPressed(int key) {
        // 左软键、确认键或 5 为开启, 右软键为关闭
        if (key == -6 || key == -5 || key == 53) {
            soundEnabled = true;
        } else if (key == -7) {
            soundEnabled = false;
        } else {
            return;
        }
        midlet.state = 2;
        midlet.startGame();
    }
}
