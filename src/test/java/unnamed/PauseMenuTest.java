/*
 * Enters chapter 7 with the full version bought, opens the pause menu with the right soft key and
 * walks its rows. Buying offer 4 equips the best item of each category and sets attack from it,
 * continue returns to the field, settings changes the volume and backs out to the pause menu, and
 * the last row leads to scene 30 and then 3.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The pause menu (18) from the right soft key: best gear (offer 4), continue, settings, title. */
public class PauseMenuTest {
    @Test
    public void bestGearContinueSettingsAndReturnToTitle() throws Exception {
        Handset h = CampPlay.toCampaign();
        GameLogic g = h.game;
        g.clearedStages[7] = 0;
        CampPlay.enterChapter(h, 7);
        CampPlay.buyFullVersion(h);
        CampPlay.key(h, Handset.SOFT_RIGHT);
        assertEquals(18, g.currentScene);
        CampPlay.key(h, '5');
        assertEquals(34, g.currentScene);
        CampPlay.buy(h);
        assertEquals(22, g.currentScene);
        // The purchase is kept both in savedValues and in byte 19 of the glue5_sms record.
        assertEquals(1, g.savedValues[4]);
        assertEquals(1, CampPlay.record("glue5_sms")[19]);
        // Ids run nine per category, so 8, 17 and 26 are the last row of weapon, armor and horse.
        assertEquals(8, g.slot0Ids[g.equippedWeapon]);
        assertEquals(17, g.buffTypes[g.equippedArmor]);
        assertEquals(26, g.itemFlags[g.equippedHorse]);
        // Expected attack: the base stat, the level bonus for attackCount, and the first range
        // value of weapon row 8.
        assertEquals(GameData.s0Data[1] + GameData.upData[g.attackCount * GameData.levelStride]
                + GameData.s1Data[8 * GameData.weaponStride + 1], g.heroAttack);

        CampPlay.key(h, Handset.SOFT_RIGHT);
        CampPlay.key(h, Handset.DOWN);
        CampPlay.key(h, '5');
        assertEquals(22, g.currentScene);
        CampPlay.key(h, Handset.SOFT_RIGHT);
        // Two rows down from the top is settings, scene 6.
        CampPlay.key(h, Handset.DOWN, 2);
        CampPlay.key(h, '5');
        assertEquals(6, g.currentScene);
        int volume = CampPlay.num(g, "musicVolume");
        CampPlay.key(h, Handset.LEFT);
        assertEquals(volume - 1, CampPlay.num(g, "musicVolume"));
        CampPlay.key(h, Handset.SOFT_RIGHT);
        assertEquals(18, g.currentScene);
        CampPlay.key(h, Handset.DOWN);
        CampPlay.key(h, '5');
        assertEquals(30, g.currentScene);
        // Scene 3 must follow within 300 frames.
        assertEquals(3, h.stepTo(3, 300));
    }
}
