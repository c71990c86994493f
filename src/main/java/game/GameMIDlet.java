/*
 * Runs the game as a MIDlet. The first startApp builds one GameScreen, and every start, a resume
 * included, makes that screen the current display. destroyApp stops the screen. The static quitApp
 * finds the running instance, so the screen's loop can end the MIDlet without holding a reference
 * to it.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

/**
 * The MIDlet that the host starts: it shows the one GameScreen, and ends when the screen's loop
 * ends.
 */
public class GameMIDlet extends MIDlet {
    private static GameMIDlet instance;

    private GameScreen screen;

    private boolean destroyed;

    protected void startApp() {
        instance = this;
        if (screen == null) {
            screen = new GameScreen(this, null);
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.stop();
        }
    }

    /**
     * Called by GameScreen.run() when its loop ends: destroys the MIDlet and tells the host, once.
     */
    public static void quitApp() {
        if (instance == null || instance.destroyed) {
            return;
        }
        // Set before destroyApp and notifyDestroyed, so a repeated quitApp returns early.
        instance.destroyed = true;
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
