/*
 * Sets the hero's hp to 0 in field 1 and follows the death path twice. The first time the revival
 * offer is sent and answered unpaid (purchaseState 2). The second time it is declined with the
 * right soft key. Both paths reach game over (26). After the first, confirming restarts the area
 * with hp restored, missionState 0 and the hero back at spawnX.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Death - revive offer (SMS offer 1), declined or failed - game over (26) - the area again. */
public class DeathTest {
    @Test
    public void deathOffersARevivalThenGameOverThenTheAreaAgain() throws Exception {
        Handset h = Play.field1();
        GameLogic g = h.game;
        // The starting side; after the restart the hero walks right until back on it before dying
        // again.
        int side = g.currentSide;
        // failed: the stand-in answers unpaid
        g.player.hp = 0;
        // Within 400 frames of hp 0, the SMS offer (34) opens with currentLevel 1, the revival
        // offer.
        assertEquals(34, h.stepTo(34, 400));
        assertEquals(1, g.currentLevel);
        SmsOfferTest.send(h);
        assertEquals(2, g.purchaseState);
        h.step(10);
        CampPlay.key(h, Handset.SOFT_RIGHT);
        assertEquals(26, h.stepTo(26, 50));
        CampPlay.key(h, Handset.SOFT_RIGHT);
        assertEquals(22, h.stepTo(22, 100));
        assertTrue(g.player.hp > 0);
        assertEquals(0, g.missionState);
        assertEquals(g.spawnX, g.player.posX);
        // declined
        Play.walk(h, Handset.RIGHT, () -> g.currentSide == side, 3000);
        g.player.hp = 0;
        assertEquals(34, h.stepTo(34, 400));
        CampPlay.key(h, Handset.SOFT_RIGHT);
        assertEquals(26, h.stepTo(26, 50));
    }
}
