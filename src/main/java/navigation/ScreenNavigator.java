package navigation;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.MauMau;

/**
 * Static bridge between the MIDlet and its screens: starts the game on startApp, switches the
 * current Displayable and ends the application. midlet is set by the MauMau constructor.
 */
public class ScreenNavigator {
    /**
     * Null until the MauMau constructor runs, so start and exitApp must not be called before then.
     */
    public static MauMau midlet;

    public static final ScreenNavigator controller = new ScreenNavigator();

    /**
     * Runs on every startApp; initGame itself skips the work already done.
     */
    public void start() {
        midlet.initGame();
    }

    public static void setCurrent(Display display, Displayable displayable) {
        display.setCurrent(displayable);
    }

    public static Displayable getCurrent(Display display) {
        return display.getCurrent();
    }

    /**
     * destroyApp(true) runs first because the platform does not call destroyApp after
     * notifyDestroyed. Without it the game loop would keep running and the players would not be
     * released.
     */
    public static void exitApp() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Called by destroyApp once the game loop is stopped; frees the sound players.
     */
    public static void shutdown() {
        MauMau.releasePlayers();
    }
}
