/*
 * Calls hideNotify on the screen, as a host interruption would, and checks that the game waits in
 * scene 9 with no music player, ignores other keys there, and resumes where it was. Settings (6)
 * resume on 5 with the volume unchanged. The field (22) resumes on the left soft key, with
 * fieldTicks frozen during the wait and the same track playing. A fade started from the menu
 * resumes toward its target, the title. Music is checked as an MMAPI Player in STARTED state one
 * frame after resuming.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

/** hideNotify -> 9 "press 5 to return", music stopped -> 5 or left soft -> the state it left. */
public class InterruptTest {
    @Test
    public void settingsWaitForFiveAndKeepTheirWayBack() throws Exception {
        Handset h = Handset.start().toMainMenu();
        MainMenuTest.open(h, 2);
        // Twenty frames after hideNotify, the scene is 9 and no music player is open.
        h.screen.hideNotify();
        h.step(20);
        assertEquals(9, h.game.currentScene);
        assertNull(h.player());
        // 0, the right soft key and RIGHT do nothing while waiting: the scene stays 9 and
        // musicVolume stays 4.
        h.press('0');
        h.press(Handset.SOFT_RIGHT);
        h.press(Handset.RIGHT);
        assertEquals(9, h.game.currentScene);
        assertEquals(4, h.game.musicVolume);
        h.press('5');
        assertEquals(6, h.game.currentScene);
        // One frame after resuming, the music plays again.
        h.step(1);
        assertEquals(Player.STARTED, h.player().getState());
        h.press(Handset.SOFT_RIGHT);
        assertEquals(4, h.game.currentScene);
    }

    @Test
    public void fieldStandsStillUntilLeftSoft() throws Exception {
        Handset h = Handset.start().toMainMenu();
        MainMenuTest.open(h, 0);
        h.press('0');
        assertEquals(22, h.stepTo(22, 100));
        h.step(30);
        int track = h.game.musicId;
        // fieldTicks is read before the interruption; 50 frames later it is unchanged, so field
        // time does not run while waiting.
        int frame = h.game.fieldTicks;
        h.screen.hideNotify();
        h.step(50);
        assertEquals(9, h.game.currentScene);
        assertEquals(frame, h.game.fieldTicks);
        h.press(Handset.SOFT_LEFT); // also while the field's modal tip is up
        assertEquals(22, h.game.currentScene);
        h.press('5'); // closes that tip
        h.step(2);
        assertEquals(track, h.game.musicId);
        assertEquals(Player.STARTED, h.player().getState());
    }

    /** An interruption while a fade runs waits too, and 5 then goes where the fade was going. */
    @Test
    public void aFadeDoesNotEndTheWait() throws Exception {
        Handset h = Handset.start().toMainMenu();
        h.press(Handset.SOFT_RIGHT);
        h.screen.hideNotify();
        // After 40 frames the scene is 9, not the fade's target; 5 then lands on the title (3).
        h.step(40);
        assertEquals(9, h.game.currentScene);
        assertNull(h.player());
        h.press('5');
        assertEquals(3, h.game.currentScene);
        h.step(1);
        assertEquals(Player.STARTED, h.player().getState());
    }
}
