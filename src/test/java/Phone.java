import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone for tests: starts a MIDlet in MicroEmulator inside the test JVM, headless, on a
 * 240x320 screen, with its record stores in memory. MIDlets keep static state, so start one
 * MIDlet per test class (surefire gives each class a fresh JVM).
 * Key codes: soft keys -6 (left) and -7 (right), fire -5, up -1, down -2, left -3, right -4,
 * digits 48..57.
 */
public class Phone {
    public static final int W = 240, H = 320;
    public final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet class (e.g. "MM") and waits up to 10 s until it shows a Displayable. */
    public static Phone start(String midletClass) {
        // Headless adds "--rms memory"; the system class loader lets tests see the game's classes
        Headless.main(new String[] {"--appclassloader", "system",
                "--resizableDevice", "" + W, "" + H, midletClass});
        final MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || !m.getClass().getName().equals(midletClass))
            throw new IllegalStateException("MIDlet " + midletClass + " did not start");
        Phone p = new Phone(m);
        if (!p.waitFor(() -> p.current() != null, 10000))
            throw new IllegalStateException("MIDlet " + midletClass + " shows nothing");
        return p;
    }

    public Display display() {
        return Display.getDisplay(midlet);
    }

    /** Display.getDisplay(midlet).getCurrent() */
    public Displayable current() {
        return display().getCurrent();
    }

    /** The current Displayable as a Canvas (fails if it is not one). */
    public Canvas canvas() {
        return (Canvas) current();
    }

    private DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /**
     * Presses a key and holds it for one pass of the game loop, as a short tap does: the loop
     * acts on a key while keyDown or pendingAction is set and clears pendingAction after each
     * pass of the game canvas. The press and pendingAction are set in one event-thread call, so the loop cannot act
     * on the key in between and then again; the key is released once pendingAction is clear.
     */
    public void press(int keyCode) {
        if (!(current() instanceof GameCanvas)) {
            // the first screen (Config) acts on keyPressed itself
            access().keyPressed(keyCode);
            access().keyReleased(keyCode);
            sync();
            return;
        }
        GameCanvas c = (GameCanvas) current();
        onEventThread(() -> {
            c.keyPressed(keyCode);
            GameCanvas.pendingAction = true;
        });
        waitFor(() -> !GameCanvas.pendingAction, 3000);
        onEventThread(() -> c.keyReleased(keyCode));
    }

    /** Starts MM, answers the sound question with no, and returns once the title menu shows. */
    public static Phone startAtTitle() {
        Phone p = start("MM");
        p.press(-7);
        if (!p.waitFor(() -> p.current() instanceof GameCanvas && ((GameCanvas) p.current()).state == 60, 10000)) {
            throw new AssertionError("no title menu");
        }
        return p;
    }

    /** Paints GameView itself, so a drawing error fails the test (GameCanvas.paint swallows it). */
    public void paintView() {
        GameView v = ((GameCanvas) current()).gameView;
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(W, H);
        onEventThread(() -> v.paint(img.getGraphics()));
    }

    /** How many of item id GameView.itemLists[list] holds. */
    public int count(int list, int id) {
        GameView v = ((GameCanvas) current()).gameView;
        for (int i = 0; i < v.itemLists[list].size(); i++) {
            int[] e = (int[]) v.itemLists[list].elementAt(i);
            if (e[0] == id) return e[1];
        }
        return 0;
    }

    /**
     * True once the game shows the map and any load has finished: the loading state 21 ends with
     * state 30, then leaveScene, then loadingImage dropped, and a key pressed before that may be
     * cleared by leaveScene.
     */
    public boolean onMap() {
        GameCanvas c = (GameCanvas) current();
        return c.state == 30 && c.gameView.phase == -10 && c.loadingImage == null;
    }

    /** Presses each key in turn, waiting ms after each. */
    public void press(int ms, int... keyCodes) {
        for (int k : keyCodes) {
            press(k);
            sleep(ms);
        }
    }

    /** Returns once the events queued so far (keys, repaints, callSerially) are handled. */
    public void sync() {
        onEventThread(() -> { });
    }

    /** Runs r on MicroEmulator's event thread, where keyPressed and paint run, and waits for it. */
    public void onEventThread(final Runnable r) {
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] error = new Throwable[1];
        display().callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                error[0] = t;
            }
            done.countDown();
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS))
                throw new IllegalStateException("event thread busy for 10 s");
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (error[0] != null)
            throw new RuntimeException(error[0]);
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Polls cond every 20 ms; true as soon as it holds, false after timeoutMs. */
    public boolean waitFor(BooleanSupplier cond, int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            sleep(20);
        }
        return true;
    }

    /** Paints the current Canvas into a new 240x320 Image, on the event thread. */
    public Image paint() {
        final Image img = Image.createImage(W, H);
        final Canvas c = canvas();
        onEventThread(() -> {
            try {
                Method m = findPaint(c.getClass());
                m.setAccessible(true);
                m.invoke(c, img.getGraphics());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return img;
    }

    private static Method findPaint(Class<?> c) throws NoSuchMethodException {
        for (; c != null; c = c.getSuperclass())
            try {
                return c.getDeclaredMethod("paint", Graphics.class);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        throw new NoSuchMethodException("paint(Graphics)");
    }

    /** The pixel at (x, y) as 0xRRGGBB. */
    public static int rgb(Image img, int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xffffff;
    }
}
