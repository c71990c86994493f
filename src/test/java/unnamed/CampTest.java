/*
 * Each test starts at campaign select through CampPlay.toCampaign, enters a chapter, and buys the
 * full version at the post the hero starts at. It then works one camp post and checks scene,
 * command and saved fields after each key. Some steps write GameLogic fields directly (horse,
 * mission flag, bonus level, duel wins, answers) to reach a branch without playing to it, and
 * restore them where later steps depend on the old value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The camp saves on entry; its posts: mission officer, attack list, duels. */
public class CampTest {
    @Test
    public void officerSellsTheFullVersionThenHandsOutTheMissionSheet() throws Exception {
        Handset h = CampPlay.toCampaign();
        GameLogic g = h.game;
        CampPlay.enterChapter(h, 0);
        assertEquals(0, g.currentSide);
        // The hero starts at post 0, whose command key is 10.
        assertEquals(10, g.campPostInfo[g.activePost][0]);
        CampPlay.buyFullVersion(h);
        // The purchase shows both in memory and in byte 3 of record 1 of the purchase store.
        assertEquals(1, g.savedValues[0]);
        assertEquals(1, CampPlay.record("glue5_sms")[3]);
        CampPlay.key(h, '5');
        assertEquals(28, g.currentScene);
        assertEquals(2, g.currentTask);
        CampPlay.key(h, '5');
        assertEquals(10, g.currentScene);
        assertEquals(0, g.heroState);
        CampPlay.key(h, Handset.SOFT_RIGHT);
        assertEquals(22, g.currentScene);
        assertEquals(0, g.missionState);
        CampPlay.key(h, '5', 2);
        // a mission with a runner entry (taskHasMission) is not taken without a horse: command 5, the field
        byte horse = g.equippedHorse;
        g.taskHasMission = 1;
        g.equippedHorse = -1;
        CampPlay.key(h, '5');
        assertEquals(22, g.currentScene);
        assertEquals(0, g.missionState);
        assertEquals(5, g.currentCommand);
        g.taskHasMission = -1;
        g.equippedHorse = horse;
        CampPlay.key(h, '5', 2);
        CampPlay.key(h, '5');
        assertEquals(22, g.currentScene);
        assertEquals(1, g.missionState);
        assertEquals(10, g.currentCommand);
        CampPlay.key(h, '5');
        assertEquals(22, g.currentScene);
        assertEquals(28, g.currentCommand);
        // a mission's kind 12 entry (its task in conditionTargets[12], chosenAnswer 0): the officer shows that task, then the field
        g.chosenAnswer = 0;
        g.counters[12] = 0;
        g.conditionTargets[12] = 2;
        CampPlay.key(h, '5');
        assertEquals(28, g.currentScene);
        assertEquals(22, g.afterTaskScene);
    }

    @Test
    public void enteringTheCampSavesAndTheAttackListNeedsAHorse() throws Exception {
        Handset h = CampPlay.toCampaign();
        final GameLogic g = h.game;
        // The stage is reset and the save overwritten with one byte, so entering the camp must
        // write a full save again: more than 100 bytes, with 2 in the second-to-last byte.
        g.clearedStages[2] = 0;
        RecordStore rs = RecordStore.openRecordStore("glue5", false);
        rs.setRecord(1, new byte[] {0}, 0, 1);
        rs.closeRecordStore();
        CampPlay.enterChapter(h, 2);
        byte[] saved = CampPlay.record("glue5");
        assertTrue(saved.length > 100);
        assertEquals(2, saved[saved.length - 2]);
        CampPlay.buyFullVersion(h);
        // Walks to x 198, which puts the hero at post 2 (key 13, x 200).
        CampPlay.walk(h, Handset.RIGHT, () -> g.player.posX >= 198, 300);
        assertEquals(13, g.campPostInfo[g.activePost][0]);
        g.equippedHorse = -1;
        CampPlay.key(h, '5');
        assertEquals(13, g.currentScene);
        CampPlay.key(h, '5');
        assertEquals(22, g.currentScene);
        assertEquals(5, g.currentCommand);
        CampPlay.ready(h);
        CampPlay.key(h, Handset.SOFT_LEFT);
        // In the field menu, three steps right and 5 open the equipment scene (24), where 5 equips
        // horse 0.
        CampPlay.key(h, Handset.RIGHT, 3);
        CampPlay.key(h, '5');
        assertEquals(24, g.currentScene);
        CampPlay.key(h, '5');
        assertEquals(0, g.equippedHorse);
        CampPlay.key(h, Handset.SOFT_RIGHT);
        CampPlay.key(h, Handset.SOFT_RIGHT);
        CampPlay.ready(h);
        // while a bonus runs only the field menu's first entry is open: the cursor left on the horse goes back to it
        g.specialAttackLevel = 1;
        CampPlay.key(h, Handset.SOFT_LEFT);
        CampPlay.key(h, '5');
        assertEquals(11, g.currentScene);
        g.specialAttackLevel = 0;
        CampPlay.key(h, Handset.SOFT_RIGHT, 2);
        CampPlay.ready(h);
        CampPlay.key(h, '5');
        CampPlay.key(h, Handset.DOWN);
        CampPlay.key(h, '5');
        assertEquals(22, h.stepTo(22, 400));
        assertEquals(1, g.missionState);
        // The field side comes from mission 1's entry 4, fightData[10 + 4].
        assertEquals(GameData.fightData[GameData.missionStride + 4], g.currentSide);
    }

    @Test
    public void duelsRunAStreakOfGeneralsAndRecordIt() throws Exception {
        Handset h = CampPlay.toCampaign();
        final GameLogic g = h.game;
        g.clearedStages[7] = 0;
        CampPlay.enterChapter(h, 7);
        CampPlay.buyFullVersion(h);
        // Walks to x 42, the duel post at x 40.
        CampPlay.walk(h, Handset.LEFT, () -> g.player.posX <= 42, 300);
        CampPlay.key(h, '5');
        assertEquals(14, g.currentScene);
        CampPlay.key(h, '5');
        assertEquals(15, h.stepTo(15, 100));
        assertEquals(22, h.stepTo(22, 200));
        for (int won = 0; won < 2; won++) {
            // Each duel general's kind comes from duelData in order of wins.
            assertEquals(GameData.duelData[won], g.enemies[0].kind);
            CampPlay.ready(h);
            CampPlay.fight(h, 3000, -1);
            for (int i = 0; i < 300 && g.duelWins == won; i++) {
                CampPlay.waitx(h, -1, 1);
            }
            assertEquals(won + 1, g.duelWins);
            assertEquals(15, CampPlay.waitx(h, 15, 100));
            h.stepTo(22, 200);
        }
        // twenty more wins stand in for the fights: beyond 20, each general adds a chest
        g.duelWins += 20;
        int chests = g.fireCount;
        for (int i = 0; i < 6000 && g.currentScene == 22; i++) {
            CampPlay.waitx(h, -1, 1);
        }
        assertEquals(34, g.currentScene);
        CampPlay.key(h, Handset.SOFT_RIGHT);
        assertEquals(26, h.stepTo(26, 50));
        CampPlay.key(h, Handset.SOFT_RIGHT);
        // Two real wins plus the 20 added make a record of 22, and the two wins beyond 20 add two
        // chests.
        assertEquals(22, g.bestRecords[4]);
        assertEquals(chests + 2, g.fireCount);
        assertEquals(22, CampPlay.waitx(h, 22, 300));
        assertEquals(0, g.currentSide);
    }
}
