package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Rules under rewards, chests and equipment: item rolls, storing, the stats an item adds. */
public class ItemRulesTest {
    private static final int[][] SKILLS = {{27, 31}, {33, 34}, {35, 36}};

    private static int[] table(int c) {
        return c == 0 ? GameData.s1Data : c == 1 ? GameData.s2Data : GameData.s3Data;
    }

    private static int stride(int c) {
        return c == 0 ? GameData.weaponStride : c == 1 ? GameData.armorStride : GameData.charmStride;
    }

    private static void within(int low, int value, int high) {
        assertTrue(low + " <= " + value + " <= " + high, low <= value && value <= high);
    }

    /** The item in hand has category c, the id of table row r and stats within that row's ranges. */
    private static void rolled(GameLogic g, int c, int r) {
        assertEquals(c, g.buffD);
        assertEquals(table(c)[r], g.buffE);
        within(table(c)[r + 1], g.maxChain, table(c)[r + 2]);
        if (c > 0) {
            within(table(c)[r + 3], CampPlay.num(g, "comboTimer3"), table(c)[r + 4]);
        }
    }

    @Test
    public void chestsAndRewardsTakeCategoryAndStatsFromTheirTableRow() throws Exception {
        GameLogic g = Handset.start().toMainMenu().game;
        for (int eventA = 0; eventA < 2; eventA++) {
            CampPlay.set(g, "eventA", eventA);
            for (int seed = 0; seed < 300; seed++) {
                int roll = Math.abs(new Random(seed).nextInt()) % 101, base = seed % 8;
                int c = roll <= 35 ? 0 : roll <= 65 ? 1 : 2, r = (base + eventA) * stride(c);
                GameLogic.random = new Random(seed);
                Play.call(g, "pickRound", base);
                rolled(g, c, r);
                int skill = CampPlay.num(g, "chainCount");
                if (skill != 0 || eventA > 0) {
                    within(SKILLS[c][0], skill, SKILLS[c][1] + (c == 0 ? eventA : 0));
                }
            }
        }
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
        int defence = g.startY, hp = CampPlay.num(g, "colorIndexInt");
        Play.call(g, "prepareItem", 13);
        g.bestLevels[1] = g.bagPage;
        assertFalse((Boolean) Play.call(g, "storeItem", 1));
        assertEquals(9, g.buffTypes[g.bagPage]);
        g.bestLevels[1] = 1;
        assertTrue((Boolean) Play.call(g, "storeItem", 1));
        Play.call(g, "prepareItem", 22);
        g.bestLevels[2] = 1;
        assertTrue((Boolean) Play.call(g, "storeItem", 2));
        Play.call(g, "selectSlot", 1);
        Play.call(g, "selectSlot", 2);
        assertEquals(1, g.bagPage);
        assertEquals(1, g.activeWeapon);
        Play.call(g, "recalcStats");
        assertEquals(defence - g.slot1Ys[0] + g.slot1Ys[1] - g.dropCounts[0] + g.dropCounts[1], g.startY);
        assertEquals(hp - g.slot1Zs[0] + g.slot1Zs[1], CampPlay.num(g, "colorIndexInt"));
        within(GameData.s2Data[4 * GameData.armorStride + 1], g.slot1Ys[1], GameData.s2Data[4 * GameData.armorStride + 2]);
        within(GameData.s3Data[4 * GameData.charmStride + 1], g.dropCounts[1], GameData.s3Data[4 * GameData.charmStride + 2]);
    }
}
