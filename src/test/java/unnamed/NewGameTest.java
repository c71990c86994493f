/*
 * Plays a new game from empty stores through the story, the prologue field, its first tip and the
 * fight, then checks that the glue5 record holds exactly what writeState gives. A second New game
 * then asks before overwriting: one choice keeps the save, the other starts the story again. state
 * serializes the current game for these byte comparisons and is reused by SaveRulesTest.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** New game - overwrite prompt, story, save, prologue fight, campaign select. */
public class NewGameTest {
    /** The bytes writeState gives for the game as it is now. */
    static byte[] state(GameLogic g) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        Play.call(g, "writeState", new DataOutputStream(b));
        return b.toByteArray();
    }

    @Test
    public void storyPrologueAndCampaignSelectThenASecondNewGameAsksFirst() throws Exception {
        Handset h = Handset.start().toMainMenu();
        GameLogic g = h.game;
        CampPlay.key(h, '5');
        assertEquals(5, g.currentScene);
        assertEquals(1, g.storyPlaying);
        CampPlay.key(h, '0');
        // After 0, the field scene 22 must be reached within 400 frames.
        assertEquals(22, h.stepTo(22, 400));
        assertEquals(0, g.bombs);
        assertEquals(7, g.currentStage);
        // Steps at most 100 frames until a modal tip shows.
        for (int i = 0; i < 100 && !CampPlay.modal(h); i++) {
            h.step(1);
        }
        assertEquals(33, g.currentCommand);
        int flags = g.flags;
        // While the tip is up, 30 frames pass with flags unchanged, so play does not advance under
        // it.
        h.step(30);
        assertEquals(flags, g.flags);
        CampPlay.key(h, '5');
        assertEquals(0, CampPlay.num(g, "noticePaused"));
        CampPlay.fight(h, 6000, 12);
        assertEquals(12, CampPlay.waitx(h, 12, 1000));
        assertEquals(1, g.bombs);
        assertEquals(0, g.currentStage);
        byte[] saved = CampPlay.record("glue5");
        // The saved record must match writeState byte for byte.
        assertArrayEquals(state(g), saved);

        CampPlay.key(h, Handset.SOFT_RIGHT);
        assertEquals(4, g.currentScene);
        CampPlay.key(h, '5');
        assertEquals(5, g.currentScene);
        assertEquals(0, g.storyPlaying);
        // RIGHT then 5 at the prompt goes back to the menu and leaves the record unchanged.
        CampPlay.key(h, Handset.RIGHT);
        CampPlay.key(h, '5');
        assertEquals(4, g.currentScene);
        assertArrayEquals(saved, CampPlay.record("glue5"));
        CampPlay.key(h, '5');
        assertEquals(0, g.storyPlaying);
        // LEFT then 5 starts the story again, and the new field has bombs back at 0.
        CampPlay.key(h, Handset.LEFT);
        CampPlay.key(h, '5');
        assertEquals(1, g.storyPlaying);
        assertEquals(30, h.stepTo(30, 100));
        assertEquals(0, g.bombs);
    }
}
