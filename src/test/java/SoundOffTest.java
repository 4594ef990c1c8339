/*
 * Starts MM, answers the sound question with the right soft key, and checks that sound is off in
 * Config and still off on the title menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** 声音询问回答"否": 主菜单不开声音。 */
public class SoundOffTest {
    @Test
    public void noSoundReachesMenuSilent() {
        Phone p = Phone.start("MM");
        p.press(-7);
        // For the Config screen, press delivers the key and then syncs the event thread, so the
        // answer is already recorded here without waiting.
        assertFalse(Config.soundEnabled);
        assertTrue(p.waitFor(() -> p.current() instanceof GameCanvas && ((GameCanvas) p.current()).state == 60, 10000));
        assertFalse(((GameCanvas) p.current()).soundOn);
    }
}
