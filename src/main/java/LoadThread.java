/**
 * Runs one loading stage for a GameView on a background thread, calling the owner's load methods
 * in a fixed order for each stage and reporting progress through owner.loadState: 0 while working,
 * -1 once the stage finishes. Stage values other than 0, 1, 3 and 4 load nothing and go straight
 * to -1.
 */
public final class LoadThread extends Thread implements Runnable {
    public GameView owner;
    public int stage;
    
    public LoadThread(GameView owner, int stage) {
        this.stage = stage;
        this.owner = owner;
        // The work runs on a new Thread that wraps this object, and it is started only after both
        // fields are set so that run sees them.
        new Thread(this).start();
    }

	public final void run() {
        try {
            owner.loadState = 0;
            if (stage == 0) {
                owner.initGame();
                owner.loadMenuData();
                owner.loadMenuImages();
                owner.loadCommonImages();

	            owner.roster = new byte[][] {{0,1,1,1},{0,1,2,3}};
	            owner.selectedItem = 0;
	            owner.menuItems = null ;

	            owner.recordOp(0, null, 4);
                
            } else if (stage == 1) {
            	
            	
            	owner.loadBackgrounds() ;
            	owner.loadBattleImages() ;
            	owner.loadMonsterImages() ;

            	owner.loadBuffIcons() ;
            	owner.loadMagicImage() ;
            	
            	owner.startLevel() ;
            	
            } else if (stage == 3) {
                owner.loadBytes(owner.host.saveData, 2);
                owner.gameMap = null ;
                owner.loadStageData() ;
                owner.loadStageImages() ;
                owner.loadCommonImages() ;
                owner.loadStageSprites() ;
                owner.createScene() ;
    			
          		owner.selectedItem = owner.host.saveData[2] ;
                owner.menuItems = null ;

                owner.background = owner.loadPicture(16);
                owner.recordOp(0, null, 4);
            } else if (stage == 4) {
                owner.loadNextStage();
            }

            // -1 marks loading as finished
            owner.loadState = -1;
        } catch (Exception ex) {
        	// If any load step throws, loadState stays 0, so the owner never sees the finished
        	// mark.
        	ex.printStackTrace();
        }
    }

}
