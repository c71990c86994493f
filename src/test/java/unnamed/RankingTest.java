/*
 * Writes ratings and records into GameLogic, saves them with the private saveGame, then restarts
 * with the save and checks that the ranking screen shows them and that its keys switch between the
 * two pages.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** Ranking (16), page 1 the rating per chapter, page 2 the records, both from the save glue5. */
public class RankingTest {
    @Test
    public void showsTheSavedRatingsAndRecordsAfterARestart() throws Exception {
        Handset h = Handset.start().toMainMenu();
        int[] ratings = {3, 2, 1, 0, 0, 0, 0, 0};
        int[] records = {95, 12, 140, 6, 4, 0, 0, 0, 0, 0};
        System.arraycopy(ratings, 0, h.game.stageRatings, 0, 8);
        System.arraycopy(records, 0, h.game.bestRecords, 0, 10);
        Method save = GameLogic.class.getDeclaredMethod("saveGame");
        save.setAccessible(true);
        save.invoke(h.game);

        // A fresh Handset started with the save proves the values came from the store, not from
        // memory.
        h = Handset.start(true).toMainMenu();
        assertEquals(16, MainMenuTest.open(h, 4));
        assertEquals(0, h.game.rankingPage);
        assertArrayEquals(ratings, h.game.stageRatings);
        // The left soft key, 6 and LEFT each flip the page: 0 to 1, back to 0, then to 1.
        h.press(Handset.SOFT_LEFT);
        assertEquals(1, h.game.rankingPage);
        assertArrayEquals(records, h.game.bestRecords);
        h.press('6');
        assertEquals(0, h.game.rankingPage);
        h.press(Handset.LEFT);
        assertEquals(1, h.game.rankingPage);
        h.press(Handset.SOFT_RIGHT);
        assertEquals(4, h.game.currentScene);
    }
}
