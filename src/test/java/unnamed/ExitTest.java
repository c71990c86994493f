/*
 * Runs the game on the screen's own loop in real time and leaves through the main menu's exit
 * item. press holds a key for 200 ms and releases it for 200 ms, so the loop thread sees each
 * press. waitFor polls the scene up to 150 times, either pressing a key each round or, when the
 * key is 0, sleeping 100 ms. After exit is chosen, the bridge's current MIDlet must no longer be
 * the one that was started.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit in the main menu ends the screen's own loop and destroys the MIDlet. Real time. */
public class ExitTest {
    private static void press(Handset h, int key) throws InterruptedException {
        h.screen.keyPressed(key);
        Thread.sleep(200);
        h.screen.keyReleased(key);
        Thread.sleep(200);
    }

    private static void waitFor(Handset h, int state, int key) throws InterruptedException {
        for (int i = 0; i < 150 && h.game.currentScene != state; i++) {
            if (key != 0) {
                press(h, key);
            } else {
                Thread.sleep(100);
            }
        }
        assertEquals(state, h.game.currentScene);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Handset h = Handset.running();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertSame(h.screen.midlet, midlet);
        // The screen reaches scene 2 on its own. After the right soft key, 0 is pressed until
        // scene 1; the title (3) is awaited, and 5 is pressed until the menu (4).
        waitFor(h, 2, 0);
        press(h, Handset.SOFT_RIGHT);
        waitFor(h, 1, '0');
        waitFor(h, 3, 0);
        waitFor(h, 4, '5');
        // Six presses of DOWN from the top put menuCursor on 6.
        for (int i = 0; i < 6; i++) {
            press(h, Handset.DOWN);
        }
        assertEquals(6, h.game.menuCursor);
        press(h, '5');
        // Half a second for the loop to act on 5 before the current MIDlet is checked.
        Thread.sleep(500);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
