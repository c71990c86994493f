/*
 * Drives the main menu through a Handset with key presses and checks the scene each row opens, the
 * clamped cursor with its four-row window, and the start with a save present. move and open are
 * also used by other tests to reach a row from a known position.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The main menu (4) and about (8). */
public class MainMenuTest {
    /** Moves the cursor n rows with key, waiting out each scroll animation. */
    static void move(Handset h, int key, int n) {
        for (int i = 0; i < n; i++) {
            h.press(key);
            // Six frames per press let the scroll finish before the next press is read.
            h.step(6);
        }
    }

    /** From the top of the menu: selects the row with 5, returns the state it opened. */
    static int open(Handset h, int row) {
        return open(h, row, '5');
    }

    static int open(Handset h, int row, int okKey) {
        // Seven presses up reach row 0 from any row because the cursor clamps at the top, so the
        // row count is taken from there.
        move(h, Handset.UP, 7);
        move(h, Handset.DOWN, row);
        h.press(okKey);
        return h.game.currentScene;
    }

    @Test
    public void itemsOpenTheirScreensAndBackReturnsToTheMenu() throws Exception {
        Handset h = Handset.start().toMainMenu();
        assertEquals("Continue without a save stays", 4, open(h, 1));
        assertEquals("and shows tip 0", 0, h.game.currentCommand);
        // Rows 2 and 4 are confirmed with 5 and rows 3 and 5 with the left soft key, so both
        // confirm keys are covered.
        int[] opens = {6, 7, 16, 8}; // rows 2..5: Settings, Help, Ranking, About
        for (int row = 2; row < 6; row++) {
            assertEquals("row " + row, opens[row - 2], open(h, row, row % 2 == 0 ? '5' : Handset.SOFT_LEFT));
            h.press(Handset.SOFT_RIGHT);
            // stepTo waits up to 60 frames for scene 4 and returns the scene it reached.
            assertEquals("back from row " + row, 4, h.stepTo(4, 60));
        }
        assertEquals(5, open(h, 0));
        h = Handset.start(true).toMainMenu();
        assertEquals("with a save the cursor starts on Continue", 1, h.game.menuCursor);
        h.press(Handset.SOFT_RIGHT);
        // The right soft key on the menu leads to scene 3, which returns to the menu on 5 after 40
        // frames.
        assertEquals(3, h.stepTo(3, 60));
        h.step(40);
        h.press('5');
        assertEquals(4, h.game.currentScene);
    }

    @Test
    public void cursorClampsAndTheWindowShowsFourRows() throws Exception {
        Handset h = Handset.start().toMainMenu();
        // Nine presses down stop at row 6, the last; with four rows shown the cursor sits on
        // window row 3 and the window starts at 3 (3 + 3 = 6).
        move(h, Handset.DOWN, 9);
        assertEquals(6, h.game.menuCursor);
        assertEquals(3, h.game.menuCursorRow);
        assertEquals(3, h.game.menuScroll);
        // Moving up inside the window changes the cursor but leaves menuScroll at 3.
        move(h, Handset.UP, 2);
        assertEquals(4, h.game.menuCursor);
        assertEquals(3, h.game.menuScroll);
        move(h, Handset.UP, 9);
        assertEquals(0, h.game.menuCursor);
        assertEquals(0, h.game.menuScroll);
    }
}
