/*
 * Sets up, once per class loader, a headless emulated phone. A static block installs a device
 * built on a no-UI display context, and an emulator whose app properties come from the shared
 * props table and whose record stores live in memory. Each instance starts the MauMau MIDlet on
 * that device and drives it from the test thread. screen() renders the current displayable, its
 * commands and the canvas game state as text; until and waitFor poll that text; fire, select and
 * key inject commands and keys as the handset would. another() loads a second copy of these
 * classes so two phones with separate static state can play through the subprocess server()
 * starts.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: a headless MicroEmulator device, app properties and in-memory record stores (one set
 * per class loader, wired the way org.microemu.app.Headless does), the MauMau MIDlet started on it,
 * and the stand-in game server as a subprocess.
 */
public class Phone implements Client {
    /**
     * App properties that getAppProperty reads live, so later puts take effect; each class loader
     * has its own table, and server() rewrites the update URL in the one it is called from.
     */
    public static final Hashtable props = new Hashtable();

    static {
        // Set before the J2SE display and font classes below are created, so AWT initialises
        // without a screen.
        System.setProperty("java.awt.headless", "true");
        props.put("wacko-def-rules", "0");
        props.put("wacko-loginonly", "off");
        props.put("wacko-neutron-server", "maumau");
        props.put("MIDlet-Version", "1.0.0");
        // a phone made after server() (in another class loader) finds the port there
        props.put("wacko-update-url", "http://127.0.0.1:" + System.getProperty("http.proxyPort", "9") + "/update");
        // Resources are looked up through Phone's own class, so a copy in another class loader
        // reads them from its own code source; platform requests are always refused.
        EmulatorContext ctx = new EmulatorContext() {
            DisplayComponent component = new NoUiDisplayComponent();
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay display = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        // One in-memory store for every MIDlet of this class loader: records vanish with the JVM,
        // and phones in different loaders never see each other's.
        final RecordStoreManager stores = new MemoryRecordStoreManager();
        try {
            // The device is loaded from the default location through Phone's class loader; any
            // failure becomes an IllegalStateException, which fails the class initialisation, so
            // no Phone can then be made in this loader.
            DeviceFactory.setDevice(DeviceImpl.create(ctx, Phone.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Every permission check returns 1, there is no launcher, and destroy notifications are
        // ignored.
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return stores; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return (String) props.get(key); }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext c) { }
            public void destroyMIDletContext(MIDletContext c) { }
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        });
    }

    public final MauMau midlet;
    public final Display display;

    /** Starts the MIDlet: it shows "Enable sound?". */
    public Phone() {
        MIDletBridge.setThreadMIDletContext(null);
        midlet = new MauMau();
        // the emulator's image loader finds resources through the current MIDlet's class
        MIDletBridge.setCurrentMIDlet(midlet);
        // startApp runs directly on the calling thread, so the first screen is set before the
        // constructor returns.
        midlet.startApp();
        display = Display.getDisplay(midlet);
        // Short client timeouts make network polls come every 100 ms; until() pulls them back
        // whenever a server reply raises them.
        MessageKinds.normalTimeoutMs = MessageKinds.currentTimeoutMs = 100;
    }

    /** A started phone taken to the main menu: no sound, splash skipped. */
    public static Phone atMainMenu() {
        return new Phone().toMainMenu("No");
    }

    /** Answers "Enable sound?", skips the splash with a key and waits for the main menu. */
    public Phone toMainMenu(String sound) {
        // The sound prompt is the MIDlet's first screen; its answer is fired as a command label
        // such as "No".
        waitFor("Enable sound?");
        fire(sound);
        // The newline keeps "state 2" from matching a longer state number in screen()'s output;
        // state 2 is the splash canvas, which key -5 then skips.
        waitFor("state 2\n");
        key(-5);
        waitFor("Local Game");
        return this;
    }

    /** A second phone whose MIDlet, toolkit and emulator classes are loaded apart from these. */
    public static Client another() throws Exception {
        // The jars or directories holding the test classes, the game and the MIDP API; the new
        // loader searches these before its parent.
        URL[] urls = { where(Phone.class), where(MauMau.class), where(MIDlet.class) };
        // Child-first loader: it defines a class from urls itself whenever it can and only
        // otherwise asks Phone's loader.
        ClassLoader loader = new URLClassLoader(urls, Phone.class.getClassLoader()) {
            protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                Class c = findLoadedClass(name);
                // java.* and Client always come from the parent, so Client is one shared type and
                // the cast below works; everything else found on urls is defined again, giving the
                // second phone its own statics, device, stores and MIDlet.
                if (c == null && !name.startsWith("java.") && !name.equals(Client.class.getName())) {
                    try {
                        c = findClass(name);
                    } catch (ClassNotFoundException e) {
                        // a JDK class outside java.*
                    }
                }
                return c != null ? c : super.loadClass(name, resolve);
            }
        };
        // Loads the copy of Phone and calls its atMainMenu reflectively; this runs the copy's
        // static block, which reads the proxy port that server() left in the system properties.
        return (Client) loader.loadClass(Phone.class.getName()).getMethod("atMainMenu").invoke(null);
    }

    private static URL where(Class c) {
        return c.getProtectionDomain().getCodeSource().getLocation();
    }

    public Displayable current() {
        return display.getCurrent();
    }

    public void until(BooleanSupplier condition) {
        until(condition, 15);
    }

    public void until(BooleanSupplier condition, int seconds) {
        // Multiplies as long so a large seconds value cannot overflow int; the condition is polled
        // every 20 ms until it holds or the deadline passes.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // The timeout message carries the rendered screen so a failed wait shows where the
            // phone stood.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out on: " + screen());
            // keeps the poll interval short after a table join reset it from the server's PollFreq
            if (MessageKinds.normalTimeoutMs > 100) MessageKinds.normalTimeoutMs = MessageKinds.currentTimeoutMs = 100;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Returns a fresh rendering taken after the match, which may already show later changes.
     */
    public String waitFor(final String text) {
        until(() -> screen().contains(text));
        return screen();
    }

    /**
     * Builds a text form: title line, one line per content widget, then a "[label,label,]" line of
     * commands; a MainCanvas adds " state n" and, in states 3 and 4, its lobby or game lines.
     */
    public String screen() {
        Displayable d = current();
        StringBuffer s = new StringBuffer();
        if (d instanceof BaseScreen) {
            BaseScreen b = (BaseScreen) d;
            s.append(b.getTitle()).append('\n');
            // A screen without content contributes only its title line.
            for (int i = 0; b.content != null && i < b.content.getCount(); i++) {
                Widget w = b.content.itemAt(i);
                if (w instanceof TextItem) s.append(((TextItem) w).getText());
                else if (w instanceof ChoiceItem2) s.append(((ChoiceItem2) w).getText());
                else if (w instanceof MenuList) for (MenuItem m : ((MenuList) w).items) s.append(m.text).append(' ');
                else s.append(w.label);
                s.append('\n');
            }
        } else if (d != null) {
            // Other displayables, such as a TextBox, give their title and class name instead of
            // widgets.
            s.append(d.getTitle()).append('\n').append(d.getClass().getName());
        }
        try {
            s.append('[');
            // With nothing shown, the command line is just "[]".
            for (Object c : d == null ? new Vector() : commands(d)) s.append(((Command) c).getLabel()).append(',');
            s.append("]\n");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (d instanceof MainCanvas) {
            int state = ((MainCanvas) d).screenState;
            s.append(" state ").append(state).append('\n');
            PlayerTable table = midlet.networkClient == null ? null : midlet.networkClient.playerTable;
            if (state == 3 && table != null) {
                // The lobby lists names from firstId via findNextIdWithStatus(id, 1),
                // space-separated, so two seated players show as "host_001 guest_01"; the chat
                // messages follow.
                for (int id = table.firstId(); id >= 0; id = table.findNextIdWithStatus(id, 1)) s.append(table.getName(id)).append(' ');
                s.append('\n').append(ChatCanvas.messages);
            }
            CardGameEngine game = CardGameEngine.instance;
            // A running game adds "top <card> hands n n turn k phase p" and the first status
            // message; TwoPhonesTest cuts its table snapshot from this line.
            if (state == 4 && game != null && game.phase != 1) {
                s.append("top ").append(game.table.peekCard()).append(" hands");
                for (int i = 0; i < game.players.length; i++) s.append(' ').append(game.players[i].getHandSize());
                s.append(" turn ").append(game.currentPlayer).append(" phase ").append(game.phase).append('\n').append(game.statusMessages[0]);
            }
        }
        return s.toString();
    }

    /** The commands a screen offers, the right soft key's last, as the platform keeps them. */
    private static Vector commands(Displayable d) throws ReflectiveOperationException {
        // Non-BaseScreen displayables keep commands in the platform's Displayable, read through
        // its non-public getCommands.
        if (!(d instanceof BaseScreen)) return (Vector) method(javax.microedition.lcdui.Displayable.class, "getCommands").invoke(d);
        Vector commands = new Vector();
        // BaseScreen keeps its list and right command in private fields; the right command is
        // appended after the list, so it is always the last label printed.
        ItemList list = (ItemList) field(BaseScreen.class, "commands").get(d);
        for (int i = 0; list != null && i < list.size(); i++) commands.addElement(list.elementAt(i));
        Object right = field(BaseScreen.class, "rightCommand").get(d);
        if (right != null) commands.addElement(right);
        return commands;
    }

    /** Does what the phone does when the user picks the command: calls the screen's listener. */
    public void fire(String label) {
        Displayable d = current();
        try {
            // The listener comes from BaseScreen's private field or the platform Displayable's
            // getCommandListener, and is called directly on the test thread.
            CommandListener listener = d instanceof BaseScreen ? (CommandListener) field(BaseScreen.class, "listener").get(d)
                    : (CommandListener) method(javax.microedition.lcdui.Displayable.class, "getCommandListener").invoke(d);
            // Only the first command with the exact label is fired, even if several share it.
            for (Object c : commands(d)) {
                if (((Command) c).getLabel().equals(label)) {
                    listener.commandAction((Command) c, d);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Reached when no command on the current screen has the label, not when the listener
        // fails.
        throw new AssertionError("no command " + label + " on: " + screen());
    }

    /**
     * Looks only in the given class, not its superclasses, and opens private members to
     * reflection.
     */
    private static Field field(Class c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Method method(Class c, String name) throws NoSuchMethodException {
        Method m = c.getDeclaredMethod(name);
        m.setAccessible(true);
        return m;
    }

    public void select(String item) {
        // The label must sit alone on a line of screen(), so a longer entry that merely contains
        // it does not match.
        until(() -> current() instanceof MenuList2 && screen().contains("\n" + item + "\n"));
        MenuList2 list = (MenuList2) current();
        // painted once as the phone does on showing it, which lays the list out and focuses its entry
        list.paint(Image.createImage(240, 320).getGraphics());
        int i = 0;
        while (!list.getItemText(i).equals(item)) i++;
        // Moves the focus to the matching entry, then fires the list's "Select" command as the
        // phone would.
        list.setSelectedIndex(i, true);
        fire("Select");
    }

    public void key(int code) {
        Displayable d = current();
        // A canvas only queues the key; waiting for pendingKey to clear ensures its frame loop has
        // handled it before the next key or check.
        if (d instanceof MainCanvas) {
            final MainCanvas canvas = (MainCanvas) d;
            canvas.keyPressed(code);
            // the canvas keeps one key for its next frame
            until(() -> canvas.pendingKey == null);
        } else {
            // painted as the phone does on showing it, which lays it out and focuses its first item
            ((BaseScreen) d).paint(Image.createImage(240, 320).getGraphics());
            ((BaseScreen) d).keyPressed(code);
        }
    }

    /**
     * Goes from the arena's Multiplayer entry to the register or login form, fills the fields of
     * the shared MenuController, and waits for the "<user>'s arena" title and an idle client, so
     * the next step starts with no request outstanding.
     */
    public void enter(String user, String password, boolean register) {
        select("Multiplayer");
        waitFor("Create new user");
        select(register ? "Create new user" : "Login");
        MenuController menu = MenuController.instance;
        waitFor(register ? "Register User" : "Login\nUsername:");
        menu.usernameField.setText(user);
        menu.passwordField.setText(password);
        if (register) menu.phoneField.setText("5550100");
        fire(register ? "Register" : "Login");
        waitFor(user + "'s arena");
        idle();
    }

    /** Waits until the client has no request queued or in flight. */
    public void idle() {
        until(() -> MessageKinds.pendingRequests.isEmpty() && !MessageKinds.awaitingReply);
    }

    public void logout() {
        // A session means the phone is logged in; otherwise it is only in a menu and returns
        // straight to the main menu.
        if (midlet.networkClient != null && midlet.networkClient.sessionData != null) {
            idle();
            if (midlet.networkClient.playerTable != null) {
                // the lobby's and the game's way out of a table first
                midlet.networkClient.playerTable.sendLeave();
                until(() -> midlet.gameState.chat == null);
                idle();
            }
            // run() with runState 2 ends the session on this thread; the wait confirms sessionData
            // has cleared.
            midlet.runState = 2;
            midlet.run();
            until(() -> midlet.networkClient.sessionData == null);
        } else {
            MenuController.instance.getMainMenu(true);
        }
        // Both paths end back at the local main menu, which the next test's enter() starts from.
        midlet.gameState.setState((byte) 6);
        waitFor("Local Game");
    }

    /** Starts stubs/GameServer.java on a free port and routes the client's HTTP there. */
    public static Process server() throws Exception {
        int port;
        // Binds port 0 to get a free port, then releases it for the server to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File java = new File(System.getProperty("java.home"), "bin/java");
        // Launches the server source file with this JVM's java, relative to the working directory;
        // its stderr is merged into stdout.
        Process p = new ProcessBuilder(java.getPath(), "stubs/GameServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        // Blocks until the server prints its start line; end of output before that means the
        // process has exited.
        do {
            line = out.readLine();
            if (line == null) throw new IllegalStateException("the stand-in server did not start");
        } while (!line.startsWith("GameServer on"));
        // Keeps reading the rest of the output so the server never blocks on a full pipe; as a
        // daemon it does not keep the JVM alive.
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                }
            } catch (Exception e) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        // Proxy settings are JVM-wide, so every phone's HTTP, in any class loader, goes to the
        // server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        props.put("wacko-update-url", "http://127.0.0.1:" + port + "/update");
        return p;
    }
}
