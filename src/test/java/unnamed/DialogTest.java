/*
 * Two tests on text that blocks play. The first holds RIGHT and 0 while a prologue tip is modal,
 * checks that the hero did not move, then closes the tip with 5. It then steps field 1 to the
 * first tutorial hint and checks that 5 leaves it open and 0 closes it. The second test reuses
 * ChapterVictoryTest's helpers to reach the second mission, then answers the story dialog that
 * follows the first kill and checks both answers it keeps.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Modal tips that wait for 5, tutorial hints (29) that 0 closes, a story dialog (28) with a Yes/No choice. */
public class DialogTest {
    @Test
    public void tipsWaitForFiveAndHintsCloseWithZero() throws Exception {
        Handset p = Play.prologue();
        GameLogic g = p.game;
        assertTrue(Play.until(p, () -> CampPlay.modal(p), 200));
        int x = g.player.posX;
        // Five frames of RIGHT and two of 0 while the tip is up: the tip stays and the position is
        // unchanged, so only 5 closes it.
        p.hold(Handset.RIGHT, 5);
        p.hold('0', 2);
        assertTrue(CampPlay.modal(p));
        assertEquals(x, g.player.posX);
        Play.key(p, '5');
        assertEquals(0, CampPlay.num(g, "noticePaused"));

        Handset h = Play.field1();
        GameLogic f = h.game;
        // Bounded at 400 frames; any modal tip on the way is closed with 5 so the field can reach
        // the hint scene.
        for (int i = 0; i < 400 && f.currentScene != 29; i++) {
            if (CampPlay.modal(h)) {
                Play.key(h, '5');
            }
            h.step(1);
        }
        // currentHint 0 is the first hint, and 5 leaves the hint scene (29) open.
        assertEquals(0, CampPlay.num(f, "currentHint"));
        Play.key(h, '5');
        assertEquals(29, f.currentScene);
        Play.key(h, '0');
        assertEquals(22, f.currentScene);
        assertEquals(1, CampPlay.num(f, "specialHintDone"));
    }

    @Test
    public void theDialogAfterTheFirstKillAsksAndKeepsTheAnswer() throws Exception {
        Handset h = CampPlay.toMissionSummary();
        GameLogic g = h.game;
        ChapterVictoryTest.toRating(h);
        CampPlay.key(h, Handset.SOFT_RIGHT);
        ChapterVictoryTest.nextMission(h);
        // the area's first enemy falls: its dialog asks (5 pages on), the answer (down: the second) is kept
        CampPlay.fight(h, 3000, 28);
        // Any modal tip raised after the fight is closed with 5 until the dialog scene (28) shows,
        // within 300 frames.
        for (int i = 0; i < 300 && g.currentScene != 28; i++) {
            if (CampPlay.modal(h)) {
                Play.key(h, '5');
            }
            h.step(1);
        }
        assertEquals(4, g.taskType);
        Play.key(h, '5');
        // 5 turns to dialogStep 1; then DOWN selects the second choice and 5 confirms, back on the
        // field with chosenAnswer 2 and otherAnswer 1.
        assertEquals(1, g.dialogStep);
        Play.key(h, Handset.DOWN);
        Play.key(h, '5');
        assertEquals(22, g.currentScene);
        assertEquals(2, g.chosenAnswer);
        assertEquals(1, g.otherAnswer);
    }
}
