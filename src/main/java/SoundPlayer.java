import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    public Player player;
    public VolumeControl volumeControl;
    public String[] soundNames;
    public byte[] loopCounts;
    public byte loopsLeft;
    public byte currentSound;
    public byte lastSound = 0;    
    
    public SoundPlayer() {
        soundNames = new String[]{"donghu", "fighting"};
        // Indexed by sound number; -1 in every slot means each sound loops without end in
        // handleLoop.
        loopCounts = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    }

    private Player loadPlayer(String soundName, int mediaType) {
        final String[] mediaTypes = {"audio/midi", "audio/x-wav"};
        try {
            // A negative mediaType loads nothing and returns whatever player is already held.
            // Every sound is read from a ".mid" file whatever the type.
            if (mediaType >= 0) {
                if (player != null)
                    player.close();
                player = null;
                player = Manager.createPlayer(getClass().getResourceAsStream("/sound/" + soundName + ".mid"), mediaTypes[mediaType]);
                player.prefetch();
                volumeControl = (VolumeControl) player.getControl("VolumeControl");
                volumeControl.setLevel(100);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return player;
    }

	public final boolean playSound(int soundIndex, boolean reload) {
        // Read before the try, so a soundIndex outside 0..10 throws to the caller instead of
        // returning false.
        loopsLeft = loopCounts[soundIndex];
        try {
            // The player is rebuilt only when the sound changes or reload is set; asking for the
            // sound already loaded keeps it.
            if (lastSound != (byte)soundIndex || reload) {
                currentSound = (byte)soundIndex;
                lastSound = currentSound;

                if (player != null)
                    player.close();

                player = null;
                // Sound numbers are 1-based: 1 is the first name. Index 0 throws inside the try,
                // and the call returns false.
                loadPlayer(soundNames[currentSound - 1], 0);
            } else
                currentSound = (byte)soundIndex;

            // A sound whose player could not be built counts as not loaded.
            return player != null;
        } catch (Exception e) {
        }
        return false;
	}

    private void startPlayer() {
        try {
            player.prefetch();
            player.start();
        } catch (Exception e) {
        }
    }

	public final void handleLoop(boolean active) {
        if (currentSound > 0) {
            if (active) {
                // A finite count replays one pass per call once the player has stopped, until it
                // reaches 0, then clears the current sound. It does nothing while the player is
                // still STARTED.
                if (loopsLeft != -1) {
                    if (loopsLeft > 0 && player != null && player.getState() != Player.STARTED) {
                        player.setLoopCount(1);
                        startPlayer();
                        loopsLeft--;
                        return;
                    } else if (loopsLeft == 0) {
                        currentSound = 0;
                        lastSound = 0;
                        return;
                    } else {
                        return;
                    }
                } else {
                    // An endless loop is restarted with loop count -1; with no player (a sound
                    // number with no name, or one that failed to load) there is nothing to restart.
                    stopPlayer();
                    if (player != null)
                        player.setLoopCount(-1);
                    startPlayer();
                }
            }
            // Reached when the loop is restarted or active is false; no sound is then marked
            // current.
            currentSound = 0;
        }
	}

	public final boolean stopPlayer() {
        try {
            player.stop();
        } catch (Exception ex) {
        }
        return false;
	}

    // 是否正在播放
    public final boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }
}
