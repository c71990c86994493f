/*
 * Calls tallyEvent and evaluateScript through reflection on a hand-built mission to check which
 * events fill counters and when missionState moves from 1 to 2, with every entry met, or to 3,
 * when a countdown runs out first. mission builds that state directly, with no level loaded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Rules of the mission script: what counts toward an entry, and when the mission succeeds or fails. */
public class MissionRulesTest {
    /** A running mission (missionState 1) on side 1 with the given entries {kind, column 1, column 2}. */
    private static GameLogic mission(short[]... entries) throws Exception {
        GameLogic g = Handset.start().toMainMenu().game;
        // conditionTargets is indexed by an entry's kind and holds its column 1; both arrays have
        // 18 slots, so kinds must stay below 18.
        g.taskConditions = entries;
        g.counters = new int[18];
        g.conditionTargets = new int[18];
        for (short[] e : entries) {
            g.conditionTargets[e[0]] = e[1];
        }
        g.missionState = 1;
        g.timerState = 0;
        // taskSide -1 ties the mission to no side.
        g.taskSide = -1;
        g.currentSide = 1;
        return g;
    }

    @Test
    public void everyEntryMustBeMetAndOnlyMatchingEventsCount() throws Exception {
        // kill 2 of kind 3 (kind 8 entry), kill 1 of any rank (kind 2 entry, target -1)
        GameLogic g = mission(new short[] {8, 3, 2}, new short[] {2, -1, 1});
        // Only the first call counts for the kind 8 entry: its column 1 is 3, so an event with 4
        // is ignored.
        Play.call(g, "tallyEvent", 8, 3);
        Play.call(g, "tallyEvent", 8, 4);
        Play.call(g, "tallyEvent", 2, 0);
        Play.call(g, "evaluateScript");
        assertEquals(1, g.counters[8]);
        assertEquals(1, g.counters[2]);
        // One of the two needed kills, so the mission keeps running.
        assertEquals(1, g.missionState);
        // tied to side 2, events on side 1 do not count
        g.taskSide = 2;
        Play.call(g, "tallyEvent", 8, 3);
        assertEquals(1, g.counters[8]);
        g.currentSide = 2;
        Play.call(g, "tallyEvent", 8, 3);
        Play.call(g, "evaluateScript");
        assertEquals(2, g.missionState);
        // Success also resets delayFrames to baseDelay.
        assertEquals(g.baseDelay, g.delayFrames);
    }

    @Test
    public void aCountdownThatRunsOutBeforeTheOtherEntriesAreMetFailsTheMission() throws Exception {
        GameLogic g = mission(new short[] {8, 3, 1}, new short[] {13, 0, 0});
        g.counters[13] = 1;
        // With the countdown at 1 the first evaluation leaves the mission running; the second
        // fails it, as the kill entry is still unmet.
        Play.call(g, "evaluateScript");
        assertEquals(1, g.missionState);
        Play.call(g, "evaluateScript");
        assertEquals(3, g.missionState);
    }
}
