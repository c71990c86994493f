/*
 * Runs the start-up sequence with each answer to the sound prompt and checks the music state on
 * reaching the main menu. startUp reacts to the current scene on each pass and returns the
 * distinct scenes it passed through.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Logo 0 -> sound prompt 2 -> intro (0 skips) -> loading 1 -> title 3 -> (5) main menu 4. */
public class StartTest {
    /** Answers the prompt with soundKey, skips the intro with 0, presses 5 on the title; returns the states seen. */
    private static String startUp(Handset h, int soundKey) {
        String seen = "";
        // Gives up after 1500 passes; reaching scene 4 ends the loop early.
        for (int i = 0; i < 1500 && h.game.currentScene != 4; i++) {
            int s = h.game.currentScene;
            if (!seen.endsWith(" " + s)) {
                seen += " " + s;
            }
            // introStep 0 means the prompt awaits an answer; at introStep 1 the loop only steps.
            if (s == 2 && h.game.introStep == 0) {
                h.press(soundKey);
            } else if (s == 2 && h.game.introStep > 1) {
                h.press('0');
                assertEquals("0 skips the intro", 1, h.game.currentScene);
            } else if (s == 3 && h.game.flags > 30) {
                h.press('5');
            } else {
                h.step(1);
            }
        }
        // Scene 4 ends the loop before it is recorded, so it is appended here, giving for example
        // " 0 2 1 3 4".
        return seen + " " + h.game.currentScene;
    }

    @Test
    public void soundOnPlaysTheMenuTrackAtVolumeFour() throws Exception {
        Handset h = Handset.start();
        assertEquals(" 0 2 1 3 4", startUp(h, Handset.SOFT_LEFT));
        assertTrue(h.game.musicOn);
        assertEquals(4, h.game.musicVolume);
        Player p = h.player();
        assertEquals(Player.STARTED, p.getState());
        assertEquals(h.game.mlistData[4], h.game.musicId);
    }

    @Test
    public void soundOffReachesTheMenuWithoutAPlayer() throws Exception {
        Handset h = Handset.start();
        assertEquals(" 0 2 1 3 4", startUp(h, Handset.SOFT_RIGHT));
        assertFalse(h.game.musicOn);
        assertEquals(0, h.game.musicVolume);
        assertNull(h.player());
    }
}
