/*
 * Checks the main menu's continue item under three conditions. Without a save it shows tip 0 and
 * stays on the menu. With a save but no purchase it opens SMS offer 0. After CampPlay.buy it
 * returns to the menu, sets savedValues[0] and the glue5_sms flag, and loads the chapter stored in
 * glue5. A second continue, after the highlight has moved to chapter 2, shows that the chapter
 * comes from the save and not from the selection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Continue - no save: tip 0; full version not bought: SMS offer 0; bought: loads glue5. */
public class ContinueTest {
    @Test
    public void continueWantsASaveAndTheFullVersionThenLoadsTheSave() throws Exception {
        Handset h = Handset.start().toMainMenu();
        // Handset.start deletes both record stores, so continue has no save here: the menu (4)
        // stays, with currentCommand 0.
        CampPlay.key(h, Handset.DOWN);
        CampPlay.key(h, '5');
        assertEquals(4, h.game.currentScene);
        assertEquals(0, h.game.currentCommand);

        // from the camp of chapter 1 back to the title (pause menu, last item), then continue
        h = CampPlay.toCampaign();
        GameLogic g = h.game;
        CampPlay.enterChapter(h, 0);
        CampPlay.key(h, Handset.SOFT_RIGHT);
        CampPlay.key(h, Handset.UP);
        CampPlay.key(h, '5');
        // The pause menu's last item leads back to the title (3); 40 frames pass before 5 opens
        // the menu.
        assertEquals(3, h.stepTo(3, 100));
        h.step(40);
        CampPlay.key(h, '5');
        assertEquals(4, h.stepTo(4, 50));
        CampPlay.key(h, '5');
        // With a save present, continue opens the SMS offer (34) at level 0, the full-version
        // offer.
        assertEquals(34, g.currentScene);
        assertEquals(0, g.currentLevel);
        CampPlay.buy(h);
        assertEquals(4, g.currentScene);
        assertEquals(1, g.savedValues[0]);
        assertEquals(1, CampPlay.record("glue5_sms")[3]);
        CampPlay.key(h, '5');
        assertEquals(12, h.stepTo(12, 50));
        assertEquals(0, g.currentStage);
        // chapter 2 highlighted, not saved; continue again loads chapter 1 from glue5
        CampPlay.key(h, Handset.DOWN);
        assertEquals(1, g.currentStage);
        CampPlay.key(h, Handset.SOFT_RIGHT);
        CampPlay.key(h, '5');
        assertEquals(12, h.stepTo(12, 50));
        assertEquals(0, g.currentStage);
    }
}
