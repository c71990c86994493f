/*
 * Drives a game run by Handset from tests: it presses keys frame by frame and reads GameLogic
 * fields, through reflection when they are private. The low-level helpers (key, tap, waitx, ready)
 * step frames while clearing modal tips, dialogs and transitions. fight and walk steer the hero.
 * toCampaign, enterChapter, buyFullVersion and toMissionSummary chain these into the routes tests
 * start from. Every loop has a frame cap, so a stuck game ends the helper and leaves the test's
 * asserts to fail instead of hanging.
 */
package unnamed;

import java.lang.reflect.Field;

/** Test helper (camp, field menu, rewards): plays the game with keys the way the driver scripts do. */
final class CampPlay {
    private CampPlay() {
    }

    /**
     * Searches the object's class, then each superclass, for the field. Booleans read as 1 or 0,
     * other numbers as int. A name declared nowhere throws NullPointerException once the search
     * passes Object.
     */
    static int num(Object o, String name) {
        try {
            Class c = o.getClass();
            Field f = null;
            for (; f == null; c = c.getSuperclass()) {
                try {
                    f = c.getDeclaredField(name);
                } catch (NoSuchFieldException e) {
                    // superclass
                }
            }
            f.setAccessible(true);
            Object v = f.get(o);
            return v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).intValue();
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only fields declared on GameLogic itself. Byte fields are narrowed by the cast, so 200 is
     * stored as -56; every other type goes through setInt.
     */
    static void set(GameLogic g, String name, int value) throws Exception {
        Field f = GameLogic.class.getDeclaredField(name);
        f.setAccessible(true);
        if (f.getType() == byte.class) {
            f.setByte(g, (byte) value);
        } else {
            f.setInt(g, value);
        }
    }

    static boolean modal(Handset h) {
        // True while noticePaused is positive and commandTicks still equals noticePauseTick.
        return num(h.game, "noticePaused") > 0 && h.game.commandTicks == num(h.game, "noticePauseTick");
    }

    /** A key press the game sees: dismisses a modal tip (5), waits out the key cooldown, holds the key two frames. */
    static void key(Handset h, int code) {
        // Up to 200 frames, pressing 5 only for a modal tip and otherwise just stepping until the
        // cooldown and pause end.
        for (int i = 0; i < 200 && (h.game.transitionPhase > 0 || num(h.game, "noticePaused") > 0); i++) {
            if (modal(h)) {
                tap(h, '5');
            } else {
                h.step(1);
            }
        }
        tap(h, code);
    }

    private static void tap(Handset h, int code) {
        for (int i = 0; i < 200 && h.game.transitionPhase > 0; i++) {
            h.step(1);
        }
        // The key is held two frames, then one more frame is stepped after it.
        h.hold(code, 2);
        h.step(1);
    }

    /** Steps to a state, dismissing modal tips (5), hints and dialogs (0) on the way. */
    static int waitx(Handset h, int state, int frames) {
        // Returns the scene actually reached. Passing -1 runs the full frame count while clearing
        // prompts, unless the scene itself is -1.
        for (int i = 0; i < frames && h.game.currentScene != state; i++) {
            if (num(h.game, "noticePaused") > 0) {
                if (modal(h)) {
                    tap(h, '5');
                }
            } else if (h.game.currentScene == 28 || h.game.currentScene == 29) {
                // Scenes 28 and 29 (hints and dialogs) are closed with 0; key already steps
                // frames, and one more step follows.
                key(h, '0');
            }
            h.step(1);
        }
        return h.game.currentScene;
    }

    /** Steps until the field takes input (state 22, actionReady, no cooldown, no modal tip). */
    static void ready(Handset h) {
        // At most 300 frames; it returns silently if the field never becomes ready.
        for (int i = 0; i < 300 && !(h.game.currentScene == 22 && h.game.actionReady && h.game.transitionPhase == 0
                && num(h.game, "noticePaused") == 0); i++) {
            if (modal(h)) {
                tap(h, '5');
            }
            h.step(1);
        }
    }

    /** Fights the nearest living enemy until none is left, the state leaves 22 (or is stopState). */
    static void fight(Handset h, int frames, int stopState) {
        GameLogic g = h.game;
        for (int n = 0; n < frames; n++) {
            int st = g.currentScene;
            if (st == stopState) {
                return;
            }
            if (num(g, "noticePaused") > 0) {
                if (modal(h)) {
                    tap(h, '5');
                }
                h.step(1);
                continue;
            }
            if (st == 28 || st == 29) {
                key(h, '0');
                continue;
            }
            if (st != 22) {
                h.step(1);
                continue;
            }
            // Picks the living enemy with stats (maxHp > 0) at the least x plus y distance.
            Actor best = null;
            int bd = 1 << 30;
            for (int i = 0; g.enemies != null && i < g.enemies.length; i++) {
                Actor e = g.enemies[i];
                if (e != null && e.maxHp > 0 && e.alive && e.hp > 0) {
                    int d = Math.abs(e.posX - g.player.posX) + Math.abs(e.posY - g.player.posY);
                    if (d < bd) {
                        bd = d;
                        best = e;
                    }
                }
            }
            if (best == null) {
                return;
            }
            int dx = best.posX - g.player.posX, dy = best.posY - g.player.posY;
            // never walk or turn toward a map edge the hero is near: the exits are there
            int lo = num(g, "arenaLeft") + 40, hi = num(g, "arenaRight") - 40;
            int k;
            // The priorities are: line up vertically within 6, close to within 30 horizontally,
            // back off under 12, turn to face, then attack with 5. With dx 20, dy 3 and facing 1,
            // the first three fail and the hero faces away, so RIGHT is tapped one frame and then
            // 5 is held.
            if (Math.abs(dy) > 6) {
                k = dy > 0 ? Handset.DOWN : Handset.UP;
            } else if (Math.abs(dx) > 30) {
                k = dx > 0 ? Handset.RIGHT : Handset.LEFT;
            } else if (Math.abs(dx) < 12) {
                k = dx > 0 ? Handset.LEFT : Handset.RIGHT;
            } else if ((dx > 0) != (g.player.facing == 0)) {
                k = dx > 0 ? Handset.RIGHT : Handset.LEFT;
                if (!(k == Handset.LEFT && g.player.posX < lo || k == Handset.RIGHT && g.player.posX > hi)) {
                    h.hold(k, 1);
                    k = '5';
                }
            } else {
                k = '5';
            }
            // The edge rule wins last, flipping a step that would go within 40 of an arena side.
            if (k == Handset.LEFT && g.player.posX < lo) {
                k = Handset.RIGHT;
            } else if (k == Handset.RIGHT && g.player.posX > hi) {
                k = Handset.LEFT;
            }
            h.hold(k, 2);
        }
    }

    /** Holds a direction until the test holds (or the frames run out). */
    static boolean walk(Handset h, int code, java.util.concurrent.Callable<Boolean> until, int frames) throws Exception {
        // The key is pressed again every frame, released after the loop, and then one more frame
        // is stepped before the final check.
        for (int i = 0; i < frames && !until.call(); i++) {
            h.screen.keyPressed(code);
            h.step(1);
        }
        h.screen.keyReleased(code);
        h.step(1);
        return until.call();
    }

    /** New game from empty stores, the prologue fought to its end, campaign select (12). */
    static Handset toCampaign() throws Exception {
        Handset h = Play.prologue();
        // Fights the prologue until campaign select (12) appears, then waits for that scene.
        fight(h, 6000, 12);
        waitx(h, 12, 1000);
        return h;
    }

    /** From campaign select (12): the chapter (0-based) and its first area, to the camp ready for keys. */
    static void enterChapter(Handset h, int chapter) {
        // Moves the cursor down chapter times from the first chapter and confirms twice. It waits
        // for the field (22), then runs 300 frames of dialogs before the camp takes keys.
        key(h, Handset.DOWN, chapter);
        key(h, '5');
        key(h, '5');
        h.stepTo(22, 400);
        waitx(h, -1, 300);
        ready(h);
    }

    static void key(Handset h, int code, int times) {
        for (int i = 0; i < times; i++) {
            key(h, code);
        }
    }

    /** Talks to the camp post the hero stands at while the full version is not bought: offer 0, bought. */
    static void buyFullVersion(Handset h) throws Exception {
        key(h, '5');
        h.stepTo(34, 20);
        buy(h);
        waitx(h, -1, 100);
        ready(h);
    }

    /** Chapter 1, area 1: mission taken from the officer and fought in field 1, to the summary (31). */
    static Handset toMissionSummary() throws Exception {
        Handset h = toCampaign();
        final GameLogic g = h.game;
        enterChapter(h, 0);
        buyFullVersion(h);
        key(h, '5', 3);
        ready(h);
        // Walks right until the hero reaches side 1, the mission field.
        walk(h, Handset.RIGHT, () -> g.currentSide == 1, 600);
        waitx(h, -1, 100);
        ready(h);
        // Up to 40 rounds, because new enemies can arrive after the visible ones fall.
        for (int i = 0; i < 40 && g.currentScene != 31; i++) {
            fight(h, 3000, 31);
            waitx(h, 31, 50);
        }
        return h;
    }

    /** The item id in a bag slot of a category (0 weapon, 1 armor, 2 horse), -1 when empty. */
    static int bag(GameLogic g, int category, int slot) {
        // The field names stand as they are: category 0 reads slot0Ids, 1 reads buffTypes, and
        // anything else reads itemFlags.
        return (category == 0 ? g.slot0Ids : category == 1 ? g.buffTypes : g.itemFlags)[slot];
    }

    /** Seeds the game's random numbers so that the next chest roll (0..100) falls in the category. */
    static void seedChest(int category) {
        int[] low = {0, 36, 66}, high = {35, 65, 100};
        for (long seed = 1;; seed++) {
            // Uses the smallest seed from 1 whose first roll lands in the range; category 1, for
            // example, takes a roll of 36..65.
            int roll = Math.abs(new java.util.Random(seed).nextInt()) % 101;
            if (roll >= low[category] && roll <= high[category]) {
                GameLogic.random = new java.util.Random(seed);
                return;
            }
        }
    }

    /** Record 1 of a record store. */
    static byte[] record(String store) throws Exception {
        // Opens without creating, so a missing store throws. The store is closed even when reading
        // fails.
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Buys the open SMS offer (state 34) through its pages with the stand-in answering paid. */
    static void buy(Handset h) throws Exception {
        // Paid answers are turned on only for this purchase and turned off in finally, so later
        // tests see the default.
        org.microemu.cldc.sms.Connection.answerPaid(true);
        try {
            for (int i = 0; i < 20 && h.game.currentScene == 34; i++) {
                key(h, Handset.SOFT_LEFT);
                // The sender answers on its own thread, so this waits up to 200 times 5 ms of real
                // time while purchaseState is 1.
                for (int j = 0; j < 200 && h.game.purchaseState == 1; j++) {
                    Thread.sleep(5);
                }
                if (h.game.currentScene == 35) {
                    key(h, Handset.SOFT_RIGHT);
                }
            }
            for (int i = 0; i < 60 && h.game.currentScene == 35; i++) {
                h.step(1);
                if (num(h.game, "flags") > 5) {
                    key(h, Handset.SOFT_RIGHT);
                }
            }
        } finally {
            org.microemu.cldc.sms.Connection.answerPaid(false);
        }
    }
}
