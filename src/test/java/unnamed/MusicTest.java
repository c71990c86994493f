/*
 * Follows the player the Handset exposes across scene changes: going to scene 3 and then to the
 * menu gives a new musicId and a newly started player each time, while opening About and backing
 * out keeps the menu's player as the same running object.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.Test;

/** Entering a scene with music plays its track from mlist.data through an MMAPI player. */
public class MusicTest {
    @Test
    public void eachSceneStartsItsTrackAndKeepsARunningOne() throws Exception {
        Handset h = Handset.start().toMainMenu();
        Player before = h.player();
        h.press(Handset.SOFT_RIGHT);
        assertEquals(3, h.stepTo(3, 60));
        assertEquals(1, h.game.musicId);
        // A new track needs a new Player object, not the menu's.
        assertNotSame(before, h.player());
        assertEquals(Player.STARTED, h.player().getState());
        h.step(40);
        h.press('5');
        assertEquals(4, h.game.currentScene);
        assertEquals(2, h.game.musicId);
        Player menu = h.player();
        assertEquals(Player.STARTED, menu.getState());
        assertEquals(8, MainMenuTest.open(h, 5));
        h.press(Handset.SOFT_RIGHT);
        assertEquals(4, h.game.currentScene);
        // The same object: returning to the menu with its track still playing does not restart it.
        assertSame(menu, h.player());
        assertEquals(Player.STARTED, menu.getState());
    }
}
