/*
 * Checks campaign select: a locked chapter refuses with command 9, the cursor wraps around the
 * eight chapters, an open chapter lists its areas, and its first area starts the field at the
 * event range that onealData gives.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Campaign select (12) - locked chapters refuse with tip 9, area list, area start (30) -> field (22). */
public class CampaignSelectTest {
    @Test
    public void lockedChapterRefusesOpenChapterListsItsAreasAndStartsTheFirst() throws Exception {
        Handset h = CampPlay.toCampaign();
        GameLogic g = h.game;
        assertEquals(8, GameData.warText.length);
        assertEquals(0, g.currentStage);
        CampPlay.key(h, Handset.DOWN);
        assertEquals(1, g.currentStage);
        CampPlay.key(h, '5');
        assertEquals(9, g.currentCommand);
        assertEquals(0, g.inPickMode);
        // Two presses up from chapter 1 pass 0 and wrap to 7, the last of the eight.
        CampPlay.key(h, Handset.UP);
        CampPlay.key(h, Handset.UP);
        assertEquals(7, g.currentStage);
        CampPlay.key(h, Handset.DOWN);
        CampPlay.key(h, '5');
        assertEquals(1, g.inPickMode);
        // The area list holds the chapter's first task id from warData and the next id.
        assertArrayEquals(new byte[] {GameData.warData[0], (byte) (GameData.warData[0] + 1)}, g.phaseIds);
        CampPlay.key(h, Handset.SOFT_RIGHT);
        assertEquals(0, g.inPickMode);
        assertEquals(12, g.currentScene);
        CampPlay.key(h, '5');
        CampPlay.key(h, '5');
        assertEquals(30, g.currentScene);
        assertEquals(22, h.stepTo(22, 100));
        assertEquals(0, g.phaseId);
        assertEquals(GameData.onealData[0], g.currentEvent);
        // The end event is the first event plus the count: onealData[0] + onealData[1].
        assertEquals(GameData.onealData[0] + GameData.onealData[1], g.endEvent);
        assertEquals(0, g.currentSide);
    }
}
