/*
 * Boots the game in MicroEmulator's headless device once per JVM, then gives tests a GameScreen
 * whose own loop is stopped, so each test advances the game by calling update and paint itself.
 * The first start launches the MIDlet and keeps its screen. Later starts clear the glue5 and
 * glue5_sms stores unless keepSaves is set, and build a fresh GameScreen on the same MIDlet. step,
 * stepTo, press and hold are the frame and key steps the other helpers build on; running leaves
 * the loop alive for real-time tests.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts game.GameMIDlet in MicroEmulator's headless device and, instead of the
 * screen's own 60 ms loop, steps the game frame by frame (update, then paint), pressing keys with
 * the device key codes.
 */
final class Handset {
    /**
     * Device key codes for navigation and the soft keys; number keys are passed as their
     * characters, such as '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * The screen of the one MIDlet the headless device started; later games reuse its midlet.
     */
    private static GameScreen first;

    final GameScreen screen;
    final GameLogic game;
    /**
     * An off-screen 240x320 target, so the paint code runs every frame without a display.
     */
    private final Graphics graphics = Image.createImage(240, 320).getGraphics();

    private Handset(GameScreen screen) {
        this.screen = screen;
        this.game = screen.game;
    }

    /** A game as the MIDlet starts it, with empty record stores unless keepSaves is set. */
    static Handset start(boolean keepSaves) throws Exception {
        GameScreen screen;
        if (first == null) {
            // Memory record stores and the system class loader, so the game classes are the same
            // ones the tests reach.
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "game.GameMIDlet"});
            // Polls up to 200 times, 50 ms apart, until the display shows a GameScreen.
            for (int i = 0; i < 200 && !(current() instanceof GameScreen); i++) {
                Thread.sleep(50);
            }
            screen = first = (GameScreen) current();
        } else {
            if (!keepSaves) {
                deleteStore("glue5");
                deleteStore("glue5_sms");
            }
            screen = new GameScreen(first.midlet, null);
        }
        // Stops the loop, then waits until no thread is inside GameScreen.run, so no second thread
        // updates the game alongside step.
        screen.stop();
        while (loopRunning()) {
            Thread.sleep(20);
        }
        // the same play each run
        GameLogic.random = new java.util.Random(1);
        return new Handset(screen);
    }

    static Handset start() throws Exception {
        return start(false);
    }

    /** The MIDlet as the host starts it, with the screen's own loop left running (drive it in real time). */
    static Handset running() throws Exception {
        // Unlike start, this launches a new MIDlet on every call and leaves its loop running.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "game.GameMIDlet"});
        for (int i = 0; i < 200 && !(current() instanceof GameScreen); i++) {
            Thread.sleep(50);
        }
        return new Handset((GameScreen) current());
    }

    /** The game's MMAPI music player, null when none is open. */
    javax.microedition.media.Player player() throws Exception {
        // Read with setAccessible on the declared field, so no accessor is needed.
        java.lang.reflect.Field f = GameLogic.class.getDeclaredField("musicPlayer");
        f.setAccessible(true);
        return (javax.microedition.media.Player) f.get(game);
    }

    private static Object current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    private static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // not there yet
        }
    }

    private static boolean loopRunning() {
        // Walks every live thread's stack; true while any frame is in GameScreen.run.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals(GameScreen.class.getName()) && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each frame is update followed by paint into the off-screen graphics.
     */
    void step(int frames) {
        for (int i = 0; i < frames; i++) {
            game.update();
            screen.paint(graphics);
        }
    }

    /** Steps until the game shows the state, at most the given number of frames; returns the state. */
    int stepTo(int state, int frames) {
        // The state is checked before each frame, so this returns at once if the game is already
        // there; callers compare the result with the state they wanted.
        for (int i = 0; i < frames && game.currentScene != state; i++) {
            step(1);
        }
        return game.currentScene;
    }

    void press(int keyCode) {
        hold(keyCode, 1);
    }

    /**
     * The key stays down for the given frames, then one more frame runs after release, so the
     * release is processed before the next key.
     */
    void hold(int keyCode, int frames) {
        screen.keyPressed(keyCode);
        step(frames);
        screen.keyReleased(keyCode);
        step(1);
    }

    void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Logo, sound prompt (sound on), intro skipped with 0, loading, title, main menu. */
    Handset toMainMenu() {
        stepTo(2, 200);
        press(SOFT_LEFT);
        // Up to 600 presses of 0 while scene 2 lasts.
        for (int i = 0; i < 600 && game.currentScene == 2; i++) {
            press(Canvas_KEY_NUM0);
        }
        stepTo(3, 400);
        // Forty frames on the title before 5, and ten after the menu appears, let each screen run
        // before the next key.
        step(40);
        press(Canvas_KEY_NUM5);
        stepTo(4, 100);
        step(10);
        return this;
    }

    /**
     * The characters '0' and '5', equal to MIDP's Canvas.KEY_NUM0 and KEY_NUM5 codes.
     */
    static final int Canvas_KEY_NUM0 = '0', Canvas_KEY_NUM5 = '5';
}
