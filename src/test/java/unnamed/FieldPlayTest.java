/*
 * Drives field play with real key presses and checks the results in GameLogic and in the player
 * Actor. tap presses a key for exactly one frame, so a combo step's state can be read in the frame
 * it starts. The first test covers movement with both the arrow keys and 2/4/6/8, the 5-5-3 combo,
 * a hit filling the gauge, mounting with 7 and the map on 1. The second covers doors and kill
 * counting in field 1. The third fights the general on side 2: its approach, a horse lost to a
 * hit, the ultimate on 9, and the chest it drops.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Field play (state 22), played with keys. */
public class FieldPlayTest {
    /** Presses a key for one frame and returns the hero's state in that frame. */
    private static int tap(Handset h, int code) {
        // The key is released after that one update, so the state returned is the one the press
        // caused, before any later frame.
        h.screen.keyPressed(code);
        h.step(1);
        h.screen.keyReleased(code);
        return h.game.player.state;
    }

    @Test
    public void prologueControlsMoveAttackComboHorseAndMap() throws Exception {
        Handset h = Play.prologue();
        GameLogic g = h.game;
        Actor p = g.player;
        // Waits until no notice pauses play and no command runs, so the keys below reach the hero.
        Play.until(h, () -> CampPlay.num(g, "noticePaused") == 0 && g.currentCommand < 0, 200);
        int x = p.posX, y = p.posY;
        h.hold(Handset.RIGHT, 5);
        // facing is 0 after moving right and 1 after moving left.
        assertTrue(p.posX > x && p.facing == 0);
        x = p.posX;
        h.hold('4', 5);
        assertTrue(p.posX < x && p.facing == 1);
        // 8 moves down (posY grows); UP then 2 move back up, measured from the lower y.
        h.hold('8', 5);
        assertTrue(p.posY > y);
        y = p.posY;
        h.hold(Handset.UP, 3);
        h.hold('2', 3);
        assertTrue(p.posY < y);
        // 5, 5, 3 in a row: attack 1 (state 2), attack 2 (3), then special 3 (action 8)
        h.step(3);
        assertEquals(2, tap(h, '5'));
        h.step(1);
        assertEquals(3, tap(h, '5'));
        h.step(1);
        assertEquals(8, tap(h, '3'));
        h.step(3);
        // an attack in reach takes hp and fills the gauge
        Actor e = g.enemies[0];
        int hp = e.hp, gauge = g.energyGauge;
        // Play.fight runs up to 600 frames, until the enemy's hp drops.
        Play.fight(h, () -> e.hp < hp, 600);
        assertTrue(e.hp < hp && g.energyGauge > gauge);
        // 7 mounts the equipped horse and dismounts again
        Play.until(h, () -> CampPlay.num(g, "noticePaused") == 0 && g.currentCommand < 0 && p.state == 0, 200);
        // kind is 3 while mounted and 0 on foot; the wait above requires standing state 0 before 7
        // is pressed.
        Play.key(h, '7');
        assertEquals(3, p.kind);
        Play.key(h, '7');
        assertEquals(0, p.kind);
        // the map shows while 1 is held
        h.screen.keyPressed('1');
        h.step(3);
        assertEquals(1, g.mapKeyHeld);
        h.screen.keyReleased('1');
        h.step(1);
        assertEquals(0, g.mapKeyHeld);
    }

    @Test
    public void areaMissionKillsGiveExpLevelAndSuccessDoorsDoNotCount() throws Exception {
        Handset h = Play.field1();
        GameLogic g = h.game;
        assertEquals(1, g.currentSide);
        assertEquals(1, g.missionState);
        // a door whose entry (element 5) is -1 leads nowhere: the hero stays on this side
        short[] door = null;
        for (short[] script : GameData.mapScripts[1]) {
            door = script[6] == 0 ? script : door;
        }
        // mapScripts is static data shared by every test in the run, so the original entry is put
        // back right after the 150-frame walk.
        short entry = door[5];
        door[5] = -1;
        Play.walk(h, Handset.LEFT, () -> g.currentSide == 0, 150);
        assertEquals(1, g.currentSide);
        door[5] = entry;
        // back through the door to the camp and out again: nothing is counted on the way
        Play.walk(h, Handset.LEFT, () -> g.currentSide == 0, 2000);
        Play.walk(h, Handset.RIGHT, () -> g.currentSide == 1, 2000);
        assertEquals(1, g.currentSide);
        // The door trips to the camp and back leave enemiesKilled and counters[8] at 0.
        assertEquals(0, g.enemiesKilled);
        assertEquals(0, g.counters[8]);
        // By FightRulesTest's checks, bagCount holds experience, attackCount the level and
        // goldEarned the threshold for the next level.
        int exp = g.bagCount, level = g.attackCount, goal = g.goldEarned;
        // the mission: kill any 2
        Play.fight(h, () -> g.missionState == 2, 4000);
        // counters[8] counts the same kills as enemiesKilled.
        assertTrue(g.enemiesKilled >= 2 && g.counters[8] == g.enemiesKilled);
        // each kill gives its kind's exp (dropped exp picked up on the way adds to it)
        assertTrue(g.bagCount >= exp + g.killExp[20] + g.killExp[21]);
        // Either experience stayed short of the old threshold, or a level was gained.
        assertTrue(g.bagCount < goal || g.attackCount > level);
        // The finished mission leads to the summary (31).
        assertTrue(Play.until(h, () -> g.currentScene == 31, 400));
    }

    @Test
    public void generalAttacksUltimateAndItsChestIsPickedUp() throws Exception {
        Handset h = Play.field1();
        GameLogic g = h.game;
        Actor p = g.player;
        Play.walk(h, Handset.RIGHT, () -> g.currentSide == 2, 3000);
        // Twenty frames of RIGHT carry the hero into side 2, where enemies[0] is the general (rank
        // 3).
        h.hold(Handset.RIGHT, 20);
        Actor general = g.enemies[0];
        assertEquals(3, general.rank);
        // The chest count, which must rise by exactly one at the end.
        int chests = g.fireCount;
        // the general walks up and strikes: hp drops, the hit fills the gauge
        int hp = p.hp, far = Math.abs(general.posX - p.posX), stamina = g.horseStamina;
        assertTrue(Play.until(h, () -> p.hp < hp, 1500));
        assertTrue(Math.abs(general.posX - p.posX) < far && p.damage > 0);
        // on foot the hit leaves the horse's stamina; the general's card shows its rank, no pip masked
        assertEquals(1, p.mode);
        assertEquals(stamina, g.horseStamina);
        // Paints one 240x320 frame and reads the pixel at (217, 50) on the general's card; with
        // focusIndex 0 it must not be 0x1c0000.
        Image shot = Image.createImage(240, 320);
        h.screen.paint(shot.getGraphics());
        int[] pixel = new int[1];
        shot.getRGB(pixel, 0, 1, 217, 50, 1, 1);
        assertTrue(g.focusIndex == 0 && (pixel[0] & 0xffffff) != 0x1c0000);
        // mounted, the next hit spends the stamina: the horse is lost and the hero is on foot
        Play.until(h, () -> CampPlay.num(g, "noticePaused") == 0 && g.currentCommand < 0 && p.state == 0 && g.transitionPhase == 0, 300);
        Play.key(h, '7');
        int mounted = p.hp;
        assertEquals(0, p.mode);
        assertTrue(Play.until(h, () -> p.hp < mounted, 1500));
        // After the mounted hit, equippedHorse is -1 and mode is back to 1; mode 0 is mounted.
        assertEquals(-1, g.equippedHorse);
        assertEquals(1, p.mode);
        // 9 with a full gauge: the ultimate (state 10) spends the gauge
        assertTrue(Play.until(h, () -> g.energyGauge == 1000 && g.currentScene == 22 && CampPlay.num(g, "noticePaused") == 0
                && g.transitionPhase == 0, 3000));
        // One frame with 9 down: state 10 and a gauge below 1000 show the ultimate started and
        // spent it.
        h.screen.keyPressed('9');
        h.step(1);
        assertTrue(p.state == 10 && g.energyGauge < 1000);
        h.screen.keyReleased('9');
        // killed, the general drops a chest (item 43); walking onto it opens it (a chest more, a banner)
        for (int i = 0; i < 3000 && general.hp > 0; i++) {
            if (g.currentScene == 22 && CampPlay.num(g, "noticePaused") == 0) {
                Play.strike(h, general);
            } else {
                Play.pass(h);
            }
        }
        // Each round finds the live chest with value 43 in slots[3] and steers to it: vertically
        // first, until within 6 of its y, then horizontally. Without a chest, or while paused, it
        // passes.
        for (int i = 0; i < 300 && g.fireCount == chests; i++) {
            Actor chest = null;
            for (Actor a : g.slots[3]) {
                chest = a.alive && a.value == 43 ? a : chest;
            }
            if (chest == null || g.currentScene != 22 || CampPlay.num(g, "noticePaused") > 0) {
                Play.pass(h);
            } else if (Math.abs(chest.posY - p.posY) >= 6) {
                h.hold(chest.posY > p.posY ? Handset.DOWN : Handset.UP, 1);
            } else {
                h.hold(chest.posX > p.posX ? Handset.RIGHT : Handset.LEFT, 1);
            }
        }
        assertEquals(chests + 1, g.fireCount);
        assertTrue(g.pickupTimer > 0);
        // the general, once dead, is not placed again, as soldiers are while the budget lasts
        assertTrue(Play.until(h, () -> !general.alive, 300));
        // A budget of 1 would allow a soldier to be placed again; two frames later the general is
        // still not alive.
        g.respawnBudget = 1;
        h.step(2);
        assertFalse(general.alive);
    }
}
