/*
 * Runs the game's frame loop on its own thread, and each frame lasts about 90 ms. Each pass pumps
 * network messages when a client exists, applies the latest key press, advances the current state,
 * paints and flushes, then waits out the rest of the frame. screenState chooses what is drawn and
 * what receives keys: 2 is the splash image, 3 the chat view, 4 the card game engine and 5 the
 * table screen. keyPressed runs on the UI thread and only drops the key into a one-slot mailbox,
 * so key handling happens on the loop thread.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class MainCanvas extends GameCanvas implements Runnable {
    public volatile boolean finished;
    public volatile Thread thread = null;
    private volatile byte paintState = 1;
    public Image splashImage = null;
    public int screenState = -1;
    private long splashStartTime = -1L;
    public ChatCanvas chat = null;
    public TableScreen tableScreen = null;
    public volatile Integer pendingKey = null;

    public MainCanvas() {
        // GameCanvas(false) keeps key events enabled, so keyPressed is called.
        super(false);
        setFullScreenMode(true);
    }

    private void updateState() {
        try {
            Integer key = exchangePendingKey(null);
            if (key != null) {
                handleKey(key.intValue());
            }
            switch (screenState) {
                case 2:
                    // Leaves the splash after 4000 ms by switching to state 6, which paint does
                    // not draw, then syncs settings, plays a sound and asks the screen for the
                    // main menu.
                    if (splashStartTime + 4000L < System.currentTimeMillis()) {
                        if (screenState == 2) {
                            setState((byte) 6);
                            MauMau.syncSettings(false);
                            MauMau.playSound((byte) 7);
                            MauMau.instance.screen.getMainMenu(true);
                        } else {
                            setState((byte) (screenState + 1));
                        }
                    }
                    break;
                case 3:
                case 4:
                    // States 3 and 4 both advance the engine, so the game keeps ticking while the
                    // chat view is shown.
                    if (CardGameEngine.instance != null) {
                        CardGameEngine.instance.tickGame();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void paint(Graphics graphics) {
        try {
            switch (screenState) {
                case 2:
                    graphics.drawImage(splashImage, 0, 0, 20);
                    break;
                case 3:
                    if (chat != null) {
                        chat.paint(graphics);
                    }
                    break;
                case 4:
                    if (CardGameEngine.instance != null) {
                        CardGameEngine.instance.paintPhase(graphics);
                    }
                    break;
                case 5:
                    if (tableScreen != null) {
                        tableScreen.paint(graphics);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reset after every paint, even one that threw, so the spin wait at the end of run can
        // finish.
        paintState = 1;
    }

    public void setState(byte state) {
        splashImage = null;
        // Only states up to 2 load an image, named /s plus the state, and restart the splash
        // timer; every state first drops the old image.
        if (state <= 2) {
            try {
                splashImage = MauMau.loadImage("/s" + state + ".png");
            } catch (Exception e) {
                e.printStackTrace();
            }
            splashStartTime = System.currentTimeMillis();
        }
        screenState = state;
    }

    public void run() {
        Thread current = Thread.currentThread();
        thread = current;
        finished = false;
        Graphics graphics = getGraphics();
        // Stops once thread holds anything other than this run's thread. The repeated checks skip
        // painting and waiting after that, and finished becomes true when the loop has exited.
        while (current == thread) {
            try {
                long frameStart = System.currentTimeMillis();
                try {
                    if (MauMau.instance.networkClient != null) MessageKinds.pump();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                updateState();
                if (isShown()) {
                    paintState = -1;
                    if (current == thread) paint(graphics);
                    if (current == thread) flushGraphics();
                } else {
                    paintState = 1;
                }
                long elapsed = System.currentTimeMillis() - frameStart;
                if (current == thread) {
                    // Example: a frame that took 30 ms waits 60 ms on this monitor, while a frame
                    // of 90 ms or more only yields and sleeps 5 ms. A notify on this canvas would
                    // end the wait early.
                    if (elapsed < 90L) {
                        synchronized (this) {
                            wait(90L - elapsed);
                        }
                    } else {
                        Thread.yield();
                        Thread.sleep(5L);
                    }
                }
                // The inline paint call above sets paintState back to 1, so this loop normally
                // ends at once.
                while (paintState == -1 && current == thread) {
                    Thread.yield();
                    Thread.sleep(5L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finished = true;
    }

    public void keyPressed(int keyCode) {
        exchangePendingKey(new Integer(keyCode));
    }

    /**
     * Synchronized so the UI thread and the loop see one slot. A non-null key overwrites the slot
     * and returns null; a null argument takes the slot's key and clears it. Two presses within one
     * frame leave only the second to be handled.
     */
    private synchronized Integer exchangePendingKey(Integer newKey) {
        Integer previous = null;
        if (newKey == null) {
            previous = pendingKey;
            pendingKey = null;
        } else {
            pendingKey = newKey;
        }
        return previous;
    }

    public void handleKey(int key) {
        switch (screenState) {
            case 2:
                // Moves the splash start back 5 s so the next updateState treats the 4000 ms as
                // passed. For a key 1 s into the splash, start plus 4000 lands 2 s before now.
                splashStartTime -= 5000L;
                break;
            case 3:
                if (chat != null) {
                    chat.keyPressed(key);
                }
                break;
            case 4:
                if (CardGameEngine.instance != null) {
                    CardGameEngine.instance.handleKey(key);
                }
                break;
            case 5:
                if (tableScreen != null) {
                    tableScreen.handleKey(key);
                }
                break;
            default:
                break;
        }
    }
}
