/*
 * Sets hit and attack boxes on actors by hand and calls GameLogic methods by name, without
 * stepping frames, to pin down the combat rules. The first test leaves one visible enemy and
 * checks touching edges, normal and strong hits chosen by attackChance, contact damage, and hits
 * on the hero gated by bombs. The second checks addProgress against the level table
 * GameData.upData, read in rows of levelStride values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rules under field play: a hit needs overlapping boxes, the damage it takes, and level-up from experience. */
public class FightRulesTest {
    /**
     * attack true fills attackLeft to attackBottom and sets hasAttackBox; false fills the hit box
     * and sets hasHitBox. The arguments are left, top, right, bottom.
     */
    private static void box(Actor a, boolean attack, int left, int top, int right, int bottom) {
        if (attack) {
            a.hasAttackBox = true;
            a.attackLeft = left;
            a.attackTop = top;
            a.attackRight = right;
            a.attackBottom = bottom;
        } else {
            a.hasHitBox = true;
            a.hitLeft = left;
            a.hitTop = top;
            a.hitRight = right;
            a.hitBottom = bottom;
        }
    }

    @Test
    public void strikesTakeTheirDamageOnlyWhereTheBoxesOverlap() throws Exception {
        GameLogic g = Play.prologue().game;
        Actor p = g.player, e = g.enemies[0];
        // Only e stays visible, so checkFieldCollisions can hit no other enemy.
        for (Actor other : g.enemies) {
            other.visible = other == e;
        }
        e.alive = true;
        // With no enemy attack box and no hero hit box, only the hero's attack on e is tested at
        // first.
        e.hasAttackBox = false;
        p.hasHitBox = false;
        e.hp = 1000;
        box(e, false, 100, 100, 120, 140);
        // edges that only touch are no hit
        box(p, true, 120, 100, 140, 140);
        // State 2 is the first attack. The boxes share only x = 120, which is not a hit, so hp
        // stays 1000.
        p.state = 2;
        Play.call(g, "checkFieldCollisions");
        assertEquals(1000, e.hp);
        // an attack: the enemy's plain damage, or its strong one when the roll is under attackChance
        box(p, true, 110, 90, 130, 110);
        g.attackChance = 0;
        Play.call(g, "checkFieldCollisions");
        assertEquals(1000 - g.heroHitDamage[e.id], e.hp);
        // hurtCount counts the single hit.
        assertEquals(1, e.hurtCount);
        g.attackChance = 100;
        Play.call(g, "checkFieldCollisions");
        assertEquals(1000 - g.heroHitDamage[e.id] - g.heroCritDamage[e.id], e.hp);
        // walking into an enemy takes 1
        p.state = 1;
        int hp = e.hp;
        Play.call(g, "checkFieldCollisions");
        assertEquals(hp - 1, e.hp);
        // the enemy's attack box on the hero's hit box: nothing in the prologue (bombs 0); after it, the
        // enemy's damage, the hero turns to it, the gauge fills
        p.hasAttackBox = false;
        p.hp = 1000;
        p.facing = 0;
        e.facing = 0;
        g.energyGauge = 0;
        // The enemy's attack box (x 200 to 230) meets the hero's hit box (x 225 to 245) over x 225
        // to 230.
        box(e, true, 200, 100, 230, 140);
        box(p, false, 225, 100, 245, 140);
        Play.call(g, "checkFieldCollisions");
        // bombs is still 0, so the hero keeps 1000.
        assertEquals(1000, p.hp);
        g.bombs = 1;
        Play.call(g, "checkFieldCollisions");
        // With bombs 1 the hero takes enemyHitDamage, turns to facing 1, and the gauge goes from 0
        // to 140.
        assertEquals(1000 - g.enemyHitDamage[e.id], p.hp);
        assertEquals(1, p.facing);
        assertEquals(140, g.energyGauge);
    }

    @Test
    public void experiencePastTheThresholdGivesOneLevelAndItsStats() throws Exception {
        GameLogic g = Handset.start().toMainMenu().game;
        int[] up = GameData.upData;
        int n = GameData.levelStride;
        // recalcStats sets goldEarned to column 3 of the current level's row. Row l starts at l *
        // levelStride, so with a stride of 4 and level 2 the threshold is upData[11].
        Play.call(g, "recalcStats");
        int level = g.attackCount, attack = g.heroAttack, defence = g.heroDefense;
        assertEquals(up[level * n + 3], g.goldEarned);
        // short of the threshold: no level
        Play.call(g, "addProgress", g.goldEarned - g.bagCount - 1);
        assertEquals(level, g.attackCount);
        // two thresholds at once still give one level
        Play.call(g, "addProgress", up[(level + 1) * n + 3]);
        assertEquals(level + 1, g.attackCount);
        // Attack and defence swap the old row's columns 0 and 1 for the new row's, and the
        // threshold moves to the new row's column 3.
        assertEquals(attack - up[level * n] + up[(level + 1) * n], g.heroAttack);
        assertEquals(defence - up[level * n + 1] + up[(level + 1) * n + 1], g.heroDefense);
        assertEquals(up[(level + 1) * n + 3], g.goldEarned);
        assertTrue(g.bagCount >= g.goldEarned);
        // level 98 is the last: experience is no longer counted
        g.attackCount = 98;
        int exp = g.bagCount;
        Play.call(g, "addProgress", 5);
        assertEquals(98, g.attackCount);
        assertEquals(exp, g.bagCount);
    }
}
