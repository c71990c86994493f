/*
 * Checks the item rules by calling private GameLogic methods through reflection: rollNewItem and
 * prepareItem must pick a category and a table row, and storeItem with recalcStats must apply
 * stored armor and horse stats. table and stride map a category 0, 1 or 2 to its GameData table
 * and row width, and rolled compares the item in hand against one row. The first test rebuilds the
 * expected roll from the same seed the game's random is given, so the seeding before each call
 * must stay in that order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Rules under rewards, chests and equipment: item rolls, storing, the stats an item adds. */
public class ItemRulesTest {
    /**
     * For each category, the lowest and highest skill id a rolled item may carry; for category 0
     * the top end rises by one once the final stage is cleared.
     */
    private static final int[][] SKILLS = {{27, 31}, {33, 34}, {35, 36}};

    private static int[] table(int c) {
        return c == 0 ? GameData.s1Data : c == 1 ? GameData.s2Data : GameData.s3Data;
    }

    private static int stride(int c) {
        return c == 0 ? GameData.weaponStride : c == 1 ? GameData.armorStride : GameData.horseStride;
    }

    private static void within(int low, int value, int high) {
        assertTrue(low + " <= " + value + " <= " + high, low <= value && value <= high);
    }

    /** The item in hand has category c, the id of table row r and stats within that row's ranges. */
    private static void rolled(GameLogic g, int c, int r) {
        assertEquals(c, g.newItemCategory);
        assertEquals(table(c)[r], g.newItemId);
        within(table(c)[r + 1], g.newItemMainStat, table(c)[r + 2]);
        // Only categories 1 and 2 have a second stat checked; its range sits at r+3 and r+4 of the
        // row.
        if (c > 0) {
            within(table(c)[r + 3], CampPlay.num(g, "newItemSecondStat"), table(c)[r + 4]);
        }
    }

    @Test
    public void chestsAndRewardsTakeCategoryAndStatsFromTheirTableRow() throws Exception {
        GameLogic g = Handset.start().toMainMenu().game;
        for (int finalStageCleared = 0; finalStageCleared < 2; finalStageCleared++) {
            CampPlay.set(g, "finalStageCleared", finalStageCleared);
            for (int seed = 0; seed < 300; seed++) {
                // Mirrors the game's first draw, since a new Random with the same seed yields the
                // same first int; roll falls in 0..100 and base in 0..7.
                int roll = Math.abs(new Random(seed).nextInt()) % 101, base = seed % 8;
                // Example: roll 40 is above 35 and at most 65, so c is 1; with base 3 after the
                // final stage is cleared, r is (3 + 1) * armorStride.
                int c = roll <= 35 ? 0 : roll <= 65 ? 1 : 2, r = (base + finalStageCleared) * stride(c);
                // Set just before rollNewItem so the game's first draw is the one computed above.
                GameLogic.random = new Random(seed);
                Play.call(g, "rollNewItem", base);
                rolled(g, c, r);
                int skill = CampPlay.num(g, "newItemSkill");
                // A skill of 0 is accepted only before the final stage is cleared; after it, every
                // roll must carry a skill in range.
                if (skill != 0 || finalStageCleared > 0) {
                    within(SKILLS[c][0], skill, SKILLS[c][1] + (c == 0 ? finalStageCleared : 0));
                }
            }
        }
        // Ids 0..26 run nine rows per category: id 13 is category 1, row 4, so r is 4 *
        // armorStride.
        for (int id = 0; id < 27; id++) {
            int c = id / 9, r = id % 9 * stride(c);
            Play.call(g, "prepareItem", id);
            rolled(g, c, r);
        }
    }

    @Test
    public void storedArmorAndHorseAddTheirStatsOnceEquippedButNeverOverwriteTheEquippedSlot() throws Exception {
        GameLogic g = Handset.start().toMainMenu().game;
        Play.call(g, "recalcStats");
        int defence = g.heroDefense, hp = CampPlay.num(g, "heroMaxHp");
        Play.call(g, "prepareItem", 13);
        // Storing into the slot that is equipped is refused, and the equipped armor's buff type
        // stays 9.
        g.selectedSlots[1] = g.equippedArmor;
        assertFalse((Boolean) Play.call(g, "storeItem", 1));
        assertEquals(9, g.buffTypes[g.equippedArmor]);
        g.selectedSlots[1] = 1;
        assertTrue((Boolean) Play.call(g, "storeItem", 1));
        Play.call(g, "prepareItem", 22);
        g.selectedSlots[2] = 1;
        assertTrue((Boolean) Play.call(g, "storeItem", 2));
        Play.call(g, "selectSlot", 1);
        Play.call(g, "selectSlot", 2);
        assertEquals(1, g.equippedArmor);
        assertEquals(1, g.equippedHorse);
        Play.call(g, "recalcStats");
        // Only the swapped armor and horse change the totals: the old slot's values come off and
        // slot 1's go on.
        assertEquals(defence - g.armorDefenses[0] + g.armorDefenses[1] - g.horseDefenses[0] + g.horseDefenses[1], g.heroDefense);
        assertEquals(hp - g.armorHps[0] + g.armorHps[1], CampPlay.num(g, "heroMaxHp"));
        within(GameData.s2Data[4 * GameData.armorStride + 1], g.armorDefenses[1], GameData.s2Data[4 * GameData.armorStride + 2]);
        within(GameData.s3Data[4 * GameData.horseStride + 1], g.horseDefenses[1], GameData.s3Data[4 * GameData.horseStride + 2]);
    }
}
