/*
 * Starts at the mission summary, takes the reward into the bag, and discards a seeded chest item.
 * It then opens the field menu (19) from the field, checks character info (11) and the way back,
 * and opens equipment (24). There LEFT and RIGHT move selectedSlots[0] and 5 equips weapon 1. On
 * leaving, heroAttack has weapon 0's attack swapped for weapon 1's. player.mode is 1 before and
 * after.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The field menu (19) from the left soft key: character info (11), equipment (24). */
public class FieldMenuTest {
    @Test
    public void infoThenEquipmentComparesEquipsAndDiscards() throws Exception {
        Handset h = CampPlay.toMissionSummary();
        GameLogic g = h.game;
        int id = g.taskReward;
        assertEquals(1, g.player.mode);
        // The reward id is below 9; it is later found at bag(g, 0, 1).
        assertEquals(0, id / 9);
        CampPlay.key(h, '5', 2);
        CampPlay.key(h, Handset.RIGHT);
        CampPlay.key(h, '5');
        assertEquals(id, CampPlay.bag(g, 0, 1));
        CampPlay.seedChest(1);
        // Once the seeded chest is taken, heroState is 4; the right soft key raises the discard
        // prompt, and LEFT then 5 answers it, leaving bag(g, 1, 1) empty (-1).
        CampPlay.key(h, '5', 2);
        assertEquals(4, g.heroState);
        CampPlay.key(h, Handset.SOFT_RIGHT);
        assertEquals(1, g.discardPrompt);
        CampPlay.key(h, Handset.LEFT);
        CampPlay.key(h, '5');
        assertEquals(-1, CampPlay.bag(g, 1, 1));
        CampPlay.waitx(h, 22, 100);
        CampPlay.ready(h);

        assertEquals(1, g.player.mode);
        CampPlay.key(h, Handset.SOFT_LEFT);
        assertEquals(19, g.currentScene);
        CampPlay.key(h, '5');
        assertEquals(11, g.currentScene);
        CampPlay.key(h, Handset.SOFT_RIGHT);
        assertEquals(19, g.currentScene);
        CampPlay.key(h, Handset.RIGHT);
        CampPlay.key(h, '5');
        assertEquals(24, g.currentScene);
        assertEquals(0, g.heroState);
        CampPlay.key(h, Handset.LEFT);
        assertEquals(0, g.selectedSlots[0]);
        CampPlay.key(h, Handset.RIGHT);
        assertEquals(1, g.selectedSlots[0]);
        // Expected attack after the swap, for example 20 - 5 + 8 = 23 when weapon 0 gives 5 and
        // weapon 1 gives 8.
        int attack = g.heroAttack - g.weaponAttacks[0] + g.weaponAttacks[1];
        CampPlay.key(h, '5');
        assertEquals(1, g.equippedWeapon);
        CampPlay.key(h, Handset.SOFT_RIGHT);
        assertEquals(19, g.currentScene);
        assertEquals(attack, g.heroAttack);
        assertEquals(1, g.player.mode);
        CampPlay.key(h, Handset.SOFT_RIGHT);
        assertEquals(22, g.currentScene);
    }
}
