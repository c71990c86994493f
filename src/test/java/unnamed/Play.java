/*
 * Test helpers that drive GameLogic through a Handset as a player would. key waits out
 * transitionPhase, pass clears whatever modal tip, dialog or hint is blocking play, and until,
 * walk and fight repeat an action each frame until a condition holds or the frame budget runs out.
 * strike and fight steer the player onto the nearest living enemy, and prologue and field1 chain
 * these to reach fixed points of the game.
 */
package unnamed;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/** Test helper (field play, dialogs, death): reaches the field with keys and plays it. */
final class Play {
    private Play() {
    }

    /** Calls a private GameLogic method (rule tests). */
    static Object call(GameLogic g, String name, Object... args) throws Exception {
        for (Method m : GameLogic.class.getDeclaredMethods()) {
            // Matched by name and argument count only, and the first match wins; boxed arguments
            // are unboxed by invoke into primitive parameters.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(g, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A press the game sees: waits out the key cooldown, holds the key two frames. */
    static void key(Handset h, int code) {
        // Waits at most 200 frames; if transitionPhase is still above 0 the key is held anyway.
        for (int i = 0; i < 200 && h.game.transitionPhase > 0; i++) {
            h.step(1);
        }
        h.hold(code, 2);
    }

    /** One frame of waiting: a modal tip gets 5, a dialog or hint gets 0. */
    static void pass(Handset h) {
        if (CampPlay.modal(h)) {
            key(h, '5');
        } else if (h.game.currentScene == 28 || h.game.currentScene == 29) {
            key(h, '0');
        } else {
            h.step(1);
        }
    }

    static boolean until(Handset h, BooleanSupplier done, int frames) {
        for (int i = 0; i < frames && !done.getAsBoolean(); i++) {
            pass(h);
        }
        // Returns the final check, so callers see whether the budget ran out first.
        return done.getAsBoolean();
    }

    /** Holds a direction (again after each dialog, hint or tip) until done. */
    static boolean walk(Handset h, int code, BooleanSupplier done, int frames) {
        for (int i = 0; i < frames && !done.getAsBoolean(); i++) {
            // The direction is pressed only in field scene 22 with no notice pausing play, as a
            // one-frame press and release repeated each loop.
            if (h.game.currentScene == 22 && CampPlay.num(h.game, "noticePaused") == 0) {
                h.screen.keyPressed(code);
                h.step(1);
                h.screen.keyReleased(code);
            } else {
                pass(h);
            }
        }
        return done.getAsBoolean();
    }

    /** One step toward the target: line up, face it, strike (5). */
    static void strike(Handset h, Actor e) {
        Actor p = h.game.player;
        int dx = e.posX - p.posX, dy = e.posY - p.posY;
        // Lines up vertically first, to within 6 pixels.
        if (Math.abs(dy) > 6) {
            h.hold(dy > 0 ? Handset.DOWN : Handset.UP, 1);
        } else if (Math.abs(dx) > 30 || Math.abs(dx) < 12) {
            h.hold((Math.abs(dx) > 30) == (dx > 0) ? Handset.RIGHT : Handset.LEFT, 1);
        } else if ((dx > 0) != (p.facing == 0)) {
            h.hold(dx > 0 ? Handset.RIGHT : Handset.LEFT, 1);
        } else {
            h.hold('5', 2);
        }
    }

    /** Fights the nearest living enemy until done (dialogs, hints and tips are passed). */
    static boolean fight(Handset h, BooleanSupplier done, int frames) {
        GameLogic g = h.game;
        for (int i = 0; i < frames && !done.getAsBoolean(); i++) {
            Actor best = null;
            // Picks the living enemy with the smallest Manhattan distance; ties keep the earlier
            // one, those with maxHp 0 are skipped, and a null enemies array gives no target.
            for (int k = 0; g.enemies != null && k < g.enemies.length; k++) {
                Actor e = g.enemies[k];
                if (e.maxHp > 0 && e.alive && e.hp > 0 && (best == null
                        || Math.abs(e.posX - g.player.posX) + Math.abs(e.posY - g.player.posY)
                        < Math.abs(best.posX - g.player.posX) + Math.abs(best.posY - g.player.posY))) {
                    best = e;
                }
            }
            // Outside free play, or with no target, pass keeps dialogs and tips moving.
            if (g.currentScene != 22 || CampPlay.num(g, "noticePaused") > 0 || best == null) {
                pass(h);
            } else {
                strike(h, best);
            }
        }
        return done.getAsBoolean();
    }

    /** New game from empty stores: the prologue field (22), its first tip (33) pending. */
    static Handset prologue() throws Exception {
        Handset h = Handset.start().toMainMenu();
        key(h, '5');
        h.stepTo(5, 50);
        key(h, '0');
        h.stepTo(22, 400);
        return h;
    }

    /**
     * Prologue fought, chapter 1 area 1: camp (dialog 57, hint), offer 0 bought at the officer's post,
     * mission accepted, walked through the door to field 1 (its dialog passed).
     */
    static Handset field1() throws Exception {
        Handset h = prologue();
        GameLogic g = h.game;
        // Fights the prologue until scene 12.
        fight(h, () -> g.currentScene == 12, 6000);
        key(h, '5');
        key(h, '5');
        // Waits for task 57 with the action ready, then for the camp to be idle at an active post
        // with the map hint done, before buying offer 0 there.
        until(h, () -> g.currentScene == 22 && g.actionReady && g.currentTask == 57, 600);
        until(h, () -> g.currentScene == 22 && CampPlay.num(g, "isShopOpen") == 0 && g.activePost >= 0 && g.transitionPhase == 0
                && CampPlay.num(g, "mapHintDone") == 1, 600);
        key(h, '5');
        CampPlay.buy(h);
        until(h, () -> g.currentScene == 22 && g.transitionPhase == 0, 100);
        key(h, '5');
        until(h, () -> g.currentScene == 10, 300);
        key(h, '5');
        // Walks right until side 1's field is idle and its task chain is done.
        walk(h, Handset.RIGHT, () -> g.currentSide == 1 && g.currentScene == 22 && g.actionReady
                && CampPlay.num(g, "taskChainDone") == 1, 3000);
        return h;
    }
}
