/*
 * Opens settings from the main menu and steps the volume with RIGHT and 6 up, LEFT and 4 down,
 * checking musicVolume and the level set on a recording VolumeControl. At 0 the music stops and
 * its player goes; raising it again restarts the track, and the volume outlives leaving settings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

/** Settings (6), volume 0..9 sets the music player's VolumeControl to volume * 10. */
public class SettingsTest {
    /** Puts a VolumeControl that remembers its level in place of the player's own (the emulator's ignores levels). */
    static int[] recordLevel(Handset h) throws Exception {
        // A one-element array lets the anonymous control store the level where the test can read
        // it.
        final int[] level = {-1};
        Field f = GameLogic.class.getDeclaredField("volumeControl");
        f.setAccessible(true);
        f.set(h.game, new VolumeControl() {
            public int setLevel(int l) {
                return level[0] = l;
            }

            public int getLevel() {
                return level[0];
            }

            public void setMute(boolean mute) {
            }

            public boolean isMuted() {
                return false;
            }
        });
        return level;
    }

    @Test
    public void volumeFromTheMainMenu() throws Exception {
        Handset h = Handset.start().toMainMenu();
        assertEquals(6, MainMenuTest.open(h, 2));
        int[] level = recordLevel(h);
        // From 4, RIGHT gives 5 and a level of 50.
        h.press(Handset.RIGHT);
        assertEquals(5, h.game.musicVolume);
        assertEquals(50, level[0]);
        // Five presses of 6 go from 5 to 9, a level of 90; 4 then lowers it to 8.
        h.press('6', 5);
        assertEquals(9, h.game.musicVolume);
        assertEquals(90, level[0]);
        h.press('4');
        assertEquals(80, level[0]);
        // Nine LEFT presses from 8 stop at 0, which turns music off and leaves no player.
        h.press(Handset.LEFT, 9);
        assertEquals(0, h.game.musicVolume);
        assertFalse(h.game.musicOn);
        assertNull(h.player());
        // 6 from 0 turns music back on with the track at mlistData[6].
        h.press('6');
        assertTrue(h.game.musicOn);
        assertEquals(h.game.mlistData[6], h.game.musicId);
        assertEquals(Player.STARTED, h.player().getState());
        // The restarted player brings its own control, so the recording one is put in place again.
        level = recordLevel(h);
        h.press('6');
        assertEquals(20, level[0]);
        h.press(Handset.SOFT_RIGHT);
        assertEquals(4, h.game.currentScene);
        assertEquals(2, h.game.musicVolume);
        assertEquals(Player.STARTED, h.player().getState());
    }
}
