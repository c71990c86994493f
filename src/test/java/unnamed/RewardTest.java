/*
 * Takes a mission summary through the reward screen into equipment, where declining to replace
 * slot 0 keeps the old item and choosing slot 1 stores the reward. The treasure chest then rolls
 * an item of the same category, which is stored in slot 1 as well, and the game returns to the
 * field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mission summary (31), reward and treasure chest (32), each new item through equipment (24). */
public class RewardTest {
    @Test
    public void rewardAndChestAreStoredThroughTheEquipmentScreen() throws Exception {
        Handset h = CampPlay.toMissionSummary();
        GameLogic g = h.game;
        assertEquals(31, g.currentScene);
        // Ids run nine per category, so id / 9 is the reward's category.
        int id = g.taskReward, c = id / 9;
        assertEquals(1, g.fireCount);
        CampPlay.key(h, '5');
        assertEquals(32, g.currentScene);
        assertEquals(id, g.newItemId);
        assertEquals(c, g.newItemCategory);
        CampPlay.key(h, '5');
        assertEquals(24, g.currentScene);
        // While the item is being placed, heroState is 3 plus its category.
        assertEquals(3 + c, g.heroState);
        int old = CampPlay.bag(g, c, 0);
        CampPlay.key(h, '5');
        assertEquals(0, g.replacePrompt);
        // With replacePrompt at 0, the second 5 leaves slot 0 as it was.
        CampPlay.key(h, '5');
        assertEquals(24, g.currentScene);
        assertEquals(old, CampPlay.bag(g, c, 0));
        // The right soft key, then RIGHT to slot 1 and 5 stores the reward and moves on to the
        // chest.
        CampPlay.key(h, Handset.SOFT_RIGHT);
        CampPlay.key(h, Handset.RIGHT);
        CampPlay.key(h, '5');
        assertEquals(32, g.currentScene);
        assertEquals(id, CampPlay.bag(g, c, 1));
        // Seeds the chest roll so it lands in the reward's category.
        CampPlay.seedChest(c);
        CampPlay.key(h, '5');
        assertEquals(c, g.newItemCategory);
        int chest = g.newItemId;
        CampPlay.key(h, '5');
        assertEquals(24, g.currentScene);
        CampPlay.key(h, '5');
        assertEquals(0, g.replacePrompt);
        CampPlay.key(h, '5');
        assertEquals(chest, CampPlay.bag(g, c, 1));
        // Once the chest item is stored, fireCount is 0 and the field scene 22 follows within 100
        // frames.
        assertEquals(0, g.fireCount);
        assertEquals(22, CampPlay.waitx(h, 22, 100));
    }
}
