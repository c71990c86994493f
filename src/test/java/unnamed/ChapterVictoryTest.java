/*
 * Plays chapter 1 to its end, and a last-chapter victory through to the ending, using CampPlay's
 * key and walk helpers and checking GameLogic's scene number after each step. DialogTest reuses
 * toRating and nextMission: toRating presses through the post-mission screens and waits for the
 * rating, and nextMission walks from the camp to the officer, takes the mission and leaves for
 * field 1. The first test checks chapter progress in clearedStages and stagePhases, and that the
 * saved state equals the glue5 record. The second test sets chapter 8's entries by hand and calls
 * completeArea directly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Area rating (23) -> chapter victory (17, next chapter unlocked, saved) -> campaign select; the ending. */
public class ChapterVictoryTest {
    /** Summary, reward and chests (31, 32, 24: each new item into a free slot) back to the field, then to the rating (23). */
    static void toRating(Handset h) {
        GameLogic g = h.game;
        // At most 30 presses. On the equipment screen (24), even iterations press RIGHT and odd
        // ones press 5, so i=0 moves the new item and i=1 confirms it; on other screens every
        // press is 5.
        for (int i = 0; i < 30 && g.currentScene != 22; i++) {
            CampPlay.key(h, g.currentScene == 24 && i % 2 == 0 ? Handset.RIGHT : '5');
        }
        // The field (22) ends the loop first, then up to 300 frames are allowed for the rating;
        // callers assert that it arrived.
        CampPlay.waitx(h, 23, 300);
    }

    /** From the camp: the officer's next mission taken, then through the door to field 1. */
    static void nextMission(Handset h) throws Exception {
        GameLogic g = h.game;
        CampPlay.ready(h);
        // Stops once the hero's x is 125 or less, the spot where the three 5 presses below take
        // effect.
        CampPlay.walk(h, Handset.LEFT, () -> g.player.posX <= 125, 300);
        CampPlay.ready(h);
        CampPlay.key(h, '5', 3);
        CampPlay.ready(h);
        // currentSide turning 1 marks the arrival in field 1.
        CampPlay.walk(h, Handset.RIGHT, () -> g.currentSide == 1, 600);
    }

    @Test
    public void bothAreasOfChapterOneRatedThenVictoryUnlocksChapterTwo() throws Exception {
        Handset h = CampPlay.toMissionSummary();
        final GameLogic g = h.game;
        toRating(h);
        assertEquals(23, g.currentScene);
        // Before the rating is confirmed onLastPhase is 0; confirming sets stagePhases[0] to 1 and
        // onLastPhase to 1, so the next area is the chapter's last.
        assertEquals(0, g.onLastPhase);
        CampPlay.key(h, Handset.SOFT_RIGHT);
        assertEquals(22, g.currentScene);
        assertEquals(1, g.stagePhases[0]);
        assertEquals(1, g.onLastPhase);
        nextMission(h);
        CampPlay.waitx(h, -1, 100);
        CampPlay.ready(h);
        CampPlay.walk(h, Handset.RIGHT, () -> g.currentSide == 2, 1000);
        // Up to 40 rounds of fighting, each bounded by 3000 frames, until the summary (31)
        // appears.
        for (int i = 0; i < 40 && g.currentScene != 31; i++) {
            CampPlay.fight(h, 3000, 31);
            CampPlay.waitx(h, 31, 50);
        }
        toRating(h);
        assertEquals(23, g.currentScene);
        CampPlay.key(h, Handset.SOFT_RIGHT);
        // stepTo returns the scene it stopped on, so this shows that victory (17) came within 50
        // frames.
        assertEquals(17, h.stepTo(17, 50));
        CampPlay.key(h, Handset.SOFT_RIGHT);
        assertEquals(17, g.currentScene);
        // Chapter 1 is cleared (1), chapter 2 is open (0) and the remaining six are still locked
        // (-1).
        assertArrayEquals(new int[] {1, 0, -1, -1, -1, -1, -1, -1}, g.clearedStages);
        assertEquals("Mở chiến dịch mới", GameData.tipsText[12]);
        // The state in memory must equal the glue5 record, which shows the victory was saved.
        assertArrayEquals(NewGameTest.state(g), CampPlay.record("glue5"));
        h.step(100);
        CampPlay.key(h, Handset.SOFT_RIGHT);
        // The right soft key leads from victory to campaign select (12), with chapter 2 (index 1)
        // highlighted and pick mode off.
        assertEquals(12, h.stepTo(12, 100));
        assertEquals(1, g.currentStage);
        assertEquals(0, g.inPickMode);
    }

    @Test
    public void victoryInTheLastChapterShowsTheEndingThenTheTitle() throws Exception {
        Handset h = CampPlay.toCampaign();
        GameLogic g = h.game;
        // a player who has reached the last area of chapter 8 (instead of playing seven chapters)
        g.clearedStages[7] = 0;
        g.stagePhases[7] = 1;
        CampPlay.key(h, Handset.UP);
        CampPlay.key(h, '5');
        CampPlay.key(h, '5');
        assertEquals(22, h.stepTo(22, 100));
        assertEquals(1, g.onLastPhase);
        CampPlay.ready(h);
        // the area's end, as the last mission's advanceTurn sets it
        Play.call(g, "completeArea");
        assertEquals(23, CampPlay.waitx(h, 23, 100));
        CampPlay.key(h, Handset.SOFT_RIGHT);
        assertEquals(17, h.stepTo(17, 50));
        assertEquals(1, g.clearedStages[7]);
        h.step(100);
        CampPlay.key(h, Handset.SOFT_RIGHT);
        // In the last chapter, victory leads to scene 25 instead of campaign select, then to 27,
        // 30 and finally the title (3), each within its own frame budget.
        assertEquals(25, g.currentScene);
        assertEquals(7, g.currentStage);
        assertEquals(27, h.stepTo(27, 250));
        assertEquals(30, h.stepTo(30, 100));
        assertEquals(3, h.stepTo(3, 100));
    }
}
