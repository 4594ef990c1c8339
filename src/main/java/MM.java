/*
 * Creates a screen as soon as the MIDlet is built and shows it. The state field picks which screen
 * startGame builds: 0 gives a Config, and 2 gives a GameCanvas whose thread is started after it is
 * made current. Leaving from state 2 pauses the game before the MIDlet reports itself destroyed.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MM extends MIDlet{
    public FullCanvas screen;
    public byte state;
    public boolean firstStart;

    
    public MM() {
        screen = null;
        state = 0;
        firstStart = false;
        startGame();
    }

    public final void startApp() {
    }

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
        if (state == 2)
        	((GameCanvas) screen).pauseGame();
		notifyDestroyed();
	}

	public final void startGame() {
        screen = null;
        switch (state)
        {
        	case 0:
        		screen = new Config(this);
        		break;
        	case 2:
        		screen = new GameCanvas(this);
        		break;
        }
        Display.getDisplay(this).setCurrent(screen);
        
        if (state == 2)
        	((GameCanvas)screen).startThread();
	}

	public final void wap() {
		String url="http://portal.example/gamecms/go/jpgd";
        try {
            platformRequest(url);
            destroyApp(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }       
	}
}
