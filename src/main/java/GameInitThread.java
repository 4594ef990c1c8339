/**
 * Runs one engine setup sequence, chosen by mode, on a background thread that the constructor
 * starts at once. While it works, engine.status is 0, and it becomes -1 only when the chosen
 * sequence finishes without an exception. Mode 0 initialises the core, world, menus and UI, then
 * resets menu selection and loading state. Mode 1 loads settings, assets, sprites, sounds, layers
 * and timers. Mode 3 discards the save data, rebuilds intro, UI and board, and restores score and
 * selection from engine.data.values. Mode 4 hands control to engine.runGame.
 */
public final class GameInitThread extends Thread {

    // Loading modes.
    private static final int LOAD_MENU_MODE = 0;
    private static final int START_GAME_MODE = 1;
    private static final int LOAD_GAME_MODE = 3;
    private static final int RUN_GAME_MODE = 4;

    // The game engine instance.
    public GameEngine engine;

    // The mode which should be loaded.
    public int mode;


    // 构造
    public GameInitThread(GameEngine e, int m) {

        // Store the engine and the mode.
        engine = e;
        mode = m;

        // Start the thread.
        Thread t = new Thread(this);
        // The work runs on a new Thread that wraps this object, not on this Thread itself, and
        // both fields are assigned before start so run sees them.
        t.start();
    }


    public final void run() {


        try {

            engine.status = 0;


            // A mode matching none of the branches does no work, yet status still goes from 0 to
            // -1.
            if (mode == LOAD_MENU_MODE) {

                engine.initCore();


                engine.initWorld();


                engine.initMenus();


                engine.initUi();


                engine.pairTable = new byte[][]{{0, 1, 1, 1}, {0, 1, 2, 3}};
                engine.selected = 0;
                engine.menuItems = null;
                engine.data.loadingStep = 10;
                engine.setState(0, null, 4);

            } else if (mode == START_GAME_MODE) {

                engine.loadSettings();


                engine.loadAssets();


                engine.initSprites();


                engine.initSounds();


                engine.initLayers();


                engine.initTimers();

            } else if (mode == LOAD_GAME_MODE) {

                // Memory clean up.
                engine.saveData = null;


                engine.resetSave();


                engine.initIntro();


                engine.initUi();


                engine.clearState();


                engine.resetBoard();


                // saveData was set to null above, so this line needs one of the calls before it to
                // have assigned it again. Otherwise the exception is caught and status stays 0.
                engine.saveData.score = engine.data.values[1];
                engine.selected = engine.data.values[2];
                engine.menuItems = null;


                engine.slots[5] = engine.createBuffer(16);
                engine.data.loadingStep = 10;


                engine.setState(0, null, 4);

            } else if (mode == RUN_GAME_MODE) {

                // Start the real game business logic.
                engine.runGame();
            }


            engine.status = -1;
        }

        catch (Exception e) {
         // Status is left at 0 after a failure, because the -1 assignment is skipped.
         e.printStackTrace();
        }
    }
}
