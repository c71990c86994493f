/*
 * Round-trips both record stores. The first test fills every saved array with distinct values,
 * saves, wipes with initArrays, loads and compares the writeState bytes. The second sets the level
 * and attempt bytes, saves the records and starts a new Handset on the same stores to read them
 * back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.junit.Test;

/** The two record stores: what is saved comes back. */
public class SaveRulesTest {
    static final String[] SAVED = {"slot0Ids", "weaponFlags", "weaponSkills", "weaponAttacks", "buffTypes", "armorFlags",
        "armorSkills", "armorDefenses", "armorHps", "itemFlags", "horseFlags", "horseSkills", "horseDefenses", "horseStaminas",
        "clearedStages", "bestRecords", "stageRatings", "stagePhases"};

    @Test
    public void glue5GivesBackEveryFieldWriteStateSaves() throws Exception {
        Handset h = Handset.start().toMainMenu();
        GameLogic g = h.game;
        // A running counter gives each element its own value, v * 1000 for int arrays and v cast
        // to byte for byte arrays, which wraps past 127, so a field written or read in the wrong
        // place changes the bytes.
        int v = 1;
        for (String name : SAVED) {
            Field f = GameLogic.class.getDeclaredField(name);
            f.setAccessible(true);
            Object a = f.get(g);
            for (int i = 0; i < Array.getLength(a); i++, v++) {
                Array.set(a, i, a instanceof byte[] ? (Object) (byte) v : (Object) (v * 1000));
            }
        }
        g.equippedWeapon = 2;
        g.equippedArmor = 3;
        g.equippedHorse = 4;
        g.attackCount = 50;
        // 123456 is above 65535, so bagCount needs more than two bytes to survive.
        g.bagCount = 123456;
        g.currentStage = 6;
        byte[] before = NewGameTest.state(g);
        Play.call(g, "saveGame");
        // initArrays between save and load keeps the comparison from passing on values left in
        // memory.
        Play.call(g, "initArrays");
        Play.call(g, "loadGame");
        assertArrayEquals(before, NewGameTest.state(g));
    }

    @Test
    public void smsRecordsComeBackAfterARestartWithEntriesTwoAndThreeForcedBought() throws Exception {
        Handset h = Handset.start().toMainMenu();
        GameLogic g = h.game;
        // Starting level 0 and buying marks entry 0 as bought before the records are saved.
        Play.call(g, "startLevel", 0);
        h.step(1);
        CampPlay.buy(h);
        Field f = GameLogic.class.getDeclaredField("levelData");
        f.setAccessible(true);
        byte[] levels = {1, 2, 3, 4, 5, 6, 7, 8}, attempts = {0, 1, 0, 2, 0, 3};
        System.arraycopy(levels, 0, (byte[]) f.get(g), 0, 8);
        System.arraycopy(attempts, 0, g.attemptCounts, 0, 6);
        Play.call(g, "saveRecords");
        g = Handset.start(true).game;
        // Entry 0 was bought here; entries 2 and 3 read back as bought although they never were.
        assertArrayEquals(new int[] {1, 0, 1, 1, 0, 0}, g.savedValues);
        assertArrayEquals(levels, (byte[]) f.get(g));
        assertArrayEquals(attempts, g.attemptCounts);
    }
}
