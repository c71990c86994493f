/*
 * Reads the help file straight from the classpath, splits it on CRLF, and checks the help scene
 * against it. GameData.helpText holds the same lines, the page count is the line count divided by
 * 10, paging wraps in both directions, and the right soft key returns to the menu and releases
 * helpText.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

/** Help (7) shows /data/other/help.xtx ten lines a page; 4/6 page with wrap, right soft back. */
public class HelpTest {
    @Test
    public void pagesThroughTheHelpFileAndBack() throws Exception {
        InputStream in = getClass().getResourceAsStream("/data/other/help.xtx");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Copied byte by byte and decoded as UTF-8 in one piece, so multi-byte characters are
        // never split.
        for (int c; (c = in.read()) >= 0;) {
            b.write(c);
        }
        String[] lines = b.toString("UTF-8").split("\r\n");
        Handset h = Handset.start().toMainMenu();
        assertEquals(7, MainMenuTest.open(h, 3));
        assertArrayEquals(lines, GameData.helpText);
        // Integer division: 35 lines give 3 pages, so a partial last ten adds no page.
        assertEquals(lines.length / 10, h.game.helpPageCount);
        assertEquals(0, h.game.helpPage);
        // LEFT on page 0 wraps to the last page, and 6 on the last page wraps back to 0.
        h.press(Handset.LEFT);
        assertEquals(h.game.helpPageCount - 1, h.game.helpPage);
        h.press('6');
        assertEquals(0, h.game.helpPage);
        // helpPageCount presses of 6 make one full cycle, ending on page 0 again.
        h.press('6', h.game.helpPageCount);
        assertEquals(0, h.game.helpPage);
        h.press('6', 2);
        assertEquals(2, h.game.helpPage);
        h.press('4');
        assertEquals(1, h.game.helpPage);
        h.press(Handset.SOFT_RIGHT);
        assertEquals(4, h.game.currentScene);
        assertNull(GameData.helpText);
    }
}
