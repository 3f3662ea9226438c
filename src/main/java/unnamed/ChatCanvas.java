/*
 * Draws a lobby screen for one player table and handles its keys and chat commands. The screen
 * shows a header with the table name and rule variant, then, unless read-only, a seat grid with
 * each active player coloured by a status bit, then a scrolling chat panel, a start prompt and the
 * soft-key labels. paint and keyPressed share instance state (startState, menuOpen, menuSelection,
 * privateTable), so the soft-key labels drawn match what the next key press does. Chat history,
 * scroll position and the new-message blink timer are static and shared by every instance:
 * addMessage appends, drawChatPanel wraps and lays out the text, and scrollMessages moves the
 * offset using the line count from the last paint. Messages are typed in a TextBox whose commands
 * return to commandAction, which sends each line through the table and echoes it locally.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public class ChatCanvas
    implements CommandListener {

    /**
     * A true readOnly makes the screen read-only: no seat grid, no start prompt, and the player icon
     * is never loaded.
     */
    public ChatCanvas(PlayerTable table, String tableName, boolean readOnly) {
        blinkCounter = 0;
        backCommand = new Command("Back", 2, 1);
        chatCommand = new Command("Chat", 1, 2);
        icons = new Image[1];
        pageCount = 1;
        firstRow = 1;
        visibleRows = 1;
        timeoutSeconds = 38;
        startState = 0;
        menuOpen = false;
        menuSelection = 0;
        lastMessage = "";
        this.table = table;
        this.tableName = tableName;
        this.readOnly = readOnly;
        boolean flag1 = false;
        // privateTable is true only for tables whose name starts with PRIVATE while this session's
        // user holds the first seat; paint recomputes it every frame, so this value only covers
        // key presses before the first paint.
        if(tableName.startsWith("PRIVATE") && isSessionHost(MauMau.instance.networkClient))
            flag1 = true;
        privateTable = flag1;
        // smallFont is static, so this affects every instance: on screens wider than 120 pixels
        // the small size (8) becomes medium (0), and lineHeight adds 2 pixels of padding to
        // whichever font is kept.
        if(MauMau.screenWidth > 120)
            smallFont = Font.getFont(64, 0, 0);
        lineHeight = smallFont.getHeight() + 2;
        if(!readOnly)
            try {
                icons[0] = MauMau.loadImage("/mobileType.png");
            }
            catch(Exception exception) { }
    }

    public void paint(Graphics g) {
        // blinkPhase flips on every paint while the static blinkTimer is nonzero, which is the 27
        // panel draws after addMessage.
        if(blinkTimer != 0)
            blinkPhase = (byte)(1 - blinkPhase);
        CardGameEngine.switchBackground((byte)0);
        // Anchor 20 is TOP|LEFT, so the background image is placed at the screen origin.
        g.drawImage(Drawable.image, 0, 0, 20);
        g.setFont(smallFont);
        // i is the running y cursor; each header line moves it down by lineHeight - 2.
        int i = 1;
        if(tableName != null) {
            g.setColor(0xffff00);
            String s;
            if(!readOnly)
                s = new StringBuffer().append("Table: ").append(tableName).toString();
            else
                s = tableName;
            g.drawString(MenuItem.translate(s), 10, i, 20);
            // Any name ending in BR shows Brazilian rules; every other name, read-only ones
            // included, shows German.
            String s1 = new StringBuffer().append("Rules: ").append(tableName.endsWith("BR") ? "Brazilian" : "German").toString();
            g.drawString(s1, 10, i += lineHeight - 2, 20);
            g.setColor(41, 69, 132);
            i += lineHeight - 2;
        }
        // The box runs from the cursor to 5 pixels above the soft-key baseline, with a 2-pixel
        // black rim from drawRoundedBox.
        drawRoundedBox(g, 8, i, MauMau.screenWidth - 16, (MauMau.screenHeight - i - MauMau.softKeyBaseline) - 5, (byte)2);
        // j is the left inset of the grid and chat panel, 6 pixels inside the box drawn at x = 8.
        int j = 14;
        if(!readOnly) {
            g.setColor(41, 69, 132);
            i += 2;
            if(pageCount > 1) {
                // Fits as many whole groups of slotCount rows as the height below the cursor
                // allows after keeping two lines free; for example height 208, cursor 40,
                // lineHeight 14 and 4 slots give (208 - 40 - 28) / 56 = 2 groups. Below 1 it is
                // forced to 1, and with one page it keeps the constructor's 1.
                visibleRows = ((MauMau.screenHeight - i) - 2 * lineHeight) / (lineHeight * table.slotCount);
                if(visibleRows == 0)
                    visibleRows = 1;
            }
            int savedColor = g.getColor();
            g.setColor(0x7f75aa);
            i += 4;
            // The backing fill covers exactly slotCount * visibleRows lines, matching the rows the
            // loops below draw.
            g.fillRect(j, i, MauMau.screenWidth - j * 2, lineHeight * table.slotCount * visibleRows);
            g.setColor(savedColor);
            // The outer loop walks row groups from firstRow, the inner loop the seats of a group;
            // j1 keeps the last id shown so each filled slot takes the id after the previous one.
            for(int l = firstRow; l < firstRow + visibleRows; l++) {
                int j1 = 0;
                for(int k1 = 0; k1 < table.slotCount; k1++) {
                    if(k1 > 0) {
                        i += lineHeight;
                    } else {
                        g.drawLine(j, i, j, i);
                        String s3 = "Join";
                        if(pageCount > 1)
                            g.drawString(MenuItem.translate(s3), (2 + j) / 2, i + 2 + lineHeight, 17);
                    }
                    String s2 = "-----";
                    // The first countActive() slots show player names, the rest show dashes.
                    int l1 = table.countActive();
                    if(k1 < l1) {
                        j1 = table.nextIdAfter(j1);
                        s2 = table.getName(j1);
                        // Status bit 0 set gives a green row, clear gives an orange-red row; the
                        // colour then returns to the grid blue for the borders.
                        if((table.getStatus(j1) & 1) == 1)
                            g.setColor(0, 164, 0);
                        else
                            g.setColor(183, 63, 0);
                        g.fillRect(j, i, MauMau.screenWidth - j * 2, lineHeight);
                        g.setColor(41, 69, 132);
                    }
                    g.drawLine(j, i, MauMau.screenWidth - j, i);
                    g.drawLine(j, i, j, i + lineHeight);
                    g.drawLine(MauMau.screenWidth - j, i, MauMau.screenWidth - j, i + lineHeight);
                    // Only the last slot draws the bottom edge, closing the group's box.
                    if(k1 == table.slotCount - 1) {
                        g.drawLine(j, i + lineHeight, MauMau.screenWidth - j, i + lineHeight);
                        g.drawLine(j, i + lineHeight, j, i + lineHeight);
                    }
                    if(k1 < l1)
                        g.setColor(0xffffff);
                    if(k1 < l1)
                        g.drawImage(icons[0], j + 4, i + 3 + g.getFont().getHeight() / 2, 6);
                    // The text x is offset by the icon width even for empty slots, so names and
                    // dashes line up.
                    g.drawString(MenuItem.translate(s2), j + icons[0].getWidth() + 4, i + 3, 20);
                    g.setColor(41, 69, 132);
                }

                // After the inner loop the cursor still sits on the last slot's top, so one more
                // line moves it below the group.
                i += lineHeight;
            }

        }
        String s4 = null;
        // The panel starts 6 pixels below the grid and leaves room underneath for the prompt line
        // and the soft keys.
        drawChatPanel(g, j, i + 6, MauMau.screenWidth - j * 2, (MauMau.screenHeight - i - MauMau.softKeyBaseline) - 11 - lineHeight);
        if(!readOnly) {
            boolean isHost = isSessionHost(MauMau.instance.networkClient);
            boolean flag2 = false;
            if(tableName.startsWith("PRIVATE") && isHost)
                flag2 = true;
            privateTable = flag2;
            // keyPressed sets startState to 1 after sendReady; while it stays 1 the seat checks
            // below are skipped.
            if(startState == 1) {
                s4 = "..STARTING GAME..";
            } else {
                byte seatedCount = countSeats(table);
                // Start is only offered when the seated count reaches minPlayers, every active
                // player is seated, and this session holds the first seat; otherwise any start
                // attempt is reset.
                if(table.minPlayers > seatedCount || seatedCount != table.countActive() || !isHost) {
                    s4 = "Waiting for players";
                    startState = 0;
                } else
                if(startState == 2) {
                    s4 = "Start failed, try again!";
                } else {
                    // blink the prompt: shown for 3 of every 7 frames
                    blinkCounter++;
                    if(blinkCounter > 6)
                        blinkCounter = 0;
                    if(blinkCounter < 3)
                        s4 = "Press OK to start";
                }
            }
            g.setColor(0xffffff);
            if(s4 != null) {
                // Anchor 17 is TOP|HCENTER: the prompt is centred, with its top one font height
                // plus 8 pixels above the soft-key baseline.
                int k2 = ((MauMau.screenHeight - MauMau.softKeyBaseline) - 8 - g.getFont().getHeight()) - 0;
                g.drawString(MenuItem.translate(s4), MauMau.screenWidth / 2, k2, 17);
            }
        }
        g.setColor(41, 69, 132);
        g.setClip(0, 0, MauMau.screenWidth, MauMau.screenHeight);
        String leftLabel;
        String rightLabel = "Back";
        // These labels follow keyPressed: outside a private host table the left key opens the
        // message box directly; otherwise it shows Options, and with the menu open Select/Cancel.
        if(!privateTable || readOnly)
            leftLabel = "New Msg";
        else
        if(menuOpen) {
            leftLabel = "Select";
            rightLabel = "Cancel";
        } else {
            leftLabel = "Options";
        }
        MauMau.drawSoftKeys(g, leftLabel, rightLabel, 0x8000ff);
        // The menu is drawn last so it overlays the chat panel and prompt.
        if(menuOpen)
            MauMau.drawMenu(g, new String[] {
                "New Msg", "Invite to play"
            }, menuSelection);
    }

    public void keyPressed(int k) {
        // Every key goes to scrollMessages first, so keys '6' and '9' scroll even while the menu
        // is open.
        scrollMessages(k);
        boolean newMessage = false;
        boolean inviteBuddy = false;
        // In a private host table the left key toggles the menu: a first press opens it, a second
        // acts on menuSelection and closes it.
        if(k == MauMau.leftSoftKey)
            if(!privateTable || readOnly) {
                newMessage = true;
            } else
            if(menuOpen) {
                if(menuSelection == 0)
                    newMessage = true;
                else
                    inviteBuddy = true;
                menuOpen = false;
            } else {
                menuOpen = true;
            }
        if(!readOnly) {
            // getGameAction values are the MIDP Canvas actions: 1 is UP, 6 is DOWN and 8 is FIRE.
            int l = MauMau.instance.gameState.getGameAction(k);
            // menuOpen has already been updated by the left-key handling above, so a left press
            // that just opened the menu is handled in the menu branch.
            if(!menuOpen) {
                // With the menu closed, the right soft key leaves the table instead of closing a
                // menu.
                if(k == MauMau.rightSoftKey) {
                    table.sendLeave();
                    MenuController.instance.showMessage("Leaving table...", 4);
                }
                switch(l) {
                case 8:
                    byte seatedCount = countSeats(table);
                    // The same seat checks as the paint prompt, so FIRE does nothing while the
                    // screen shows "Waiting for players".
                    if(isSessionHost(MauMau.instance.networkClient) && table.minPlayers <= seatedCount && seatedCount == table.countActive()) {
                        startState = 1;
                        table.sendReady();
                    }
                    break;
                }
            } else {
                if(k == MauMau.rightSoftKey)
                    menuOpen = false;
                // UP and DOWN wrap menuSelection between its two entries, 0 and 1.
                switch(l) {
                case 1:
                    menuSelection--;
                    if(menuSelection < 0)
                        menuSelection = 1;
                    break;

                case 6:
                    menuSelection++;
                    if(menuSelection > 1)
                        menuSelection = 0;
                    break;

                case 8:
                    if(menuSelection == 0)
                        newMessage = true;
                    else
                        inviteBuddy = true;
                    menuOpen = false;
                    break;
                }
            }
        } else
        if(k == MauMau.rightSoftKey)
            MauMau.instance.gameState.setState((byte)4);
        // Key code 42 is '*', a shortcut that opens an empty message box like New Msg; both reset
        // the blink so the chat icon stops flashing.
        if(newMessage || k == 42) {
            blinkPhase = 0;
            blinkTimer = 0;
            showMessageBox("");
        }
        if(inviteBuddy)
            MenuController.instance.showScreen((byte)14);
    }

    /**
     * Returns true when the name at the table's first id equals session.userName ignoring case; an
     * empty table, where firstId is negative, gives false.
     */
    public static boolean isSessionHost(Session session) {
        boolean flag = false;
        PlayerTable playertable = session.playerTable;
        int index = playertable.firstId();
        if(index >= 0) {
            String s = playertable.getName(index);
            String s1 = session.userName;
            s = s.toLowerCase();
            s1 = s1.toLowerCase();
            if(s.equals(s1))
                flag = true;
        }
        return flag;
    }

    /**
     * Counts the ids findNextIdWithStatus finds with status 1, starting from 0 and stopping at the
     * first negative result.
     */
    public static byte countSeats(PlayerTable playertable) {
        byte byte0 = 0;
        for(int i = playertable.findNextIdWithStatus(0, 1); i >= 0; i = playertable.findNextIdWithStatus(i, 1))
            byte0++;

        return byte0;
    }

    /**
     * Draws a black rounded rectangle, then a purple one inset by border pixels on each side,
     * leaving a black rim; corner arcs are 7 pixels.
     */
    public static void drawRoundedBox(Graphics g, int x, int y, int width, int height, byte border) {
        g.setColor(0);
        g.fillRoundRect(x, y, width, height, 7, 7);
        g.setColor(0x321f7b);
        g.fillRoundRect(x + border, y + border, width - border * 2, height - border * 2, 7, 7);
    }

    /**
     * Arguments are x (j), y (k), width (l) and height (i); the panel reads the static messages
     * and scroll state and counts blinkTimer down once per call.
     */
    public static void drawChatPanel(Graphics g, int j, int k, int l, int i) {
        if(frameImage == null)
            try {
                frameImage = MauMau.loadImage("/6.png");
            }
            catch(Exception exception) {
                exception.printStackTrace();
            }
        // i1 is how many chat lines fit: a height of 100 with a 12-pixel font gives (100 - 4) / 12
        // = 8.
        int i1 = (i - 4) / chatFont.getHeight();
        g.setColor(0x7f75aa);
        g.drawRect(j, k, l, i);
        g.drawImage(frameImage, (j + l) - 1, k + 2, 24);
        // Anchor 24 (TOP|RIGHT) places the frame image at the top-right corner; transform 3
        // (TRANS_ROT180) with anchor 40 (BOTTOM|RIGHT) places a rotated copy at the bottom-right,
        // and a filled column joins the two.
        g.drawRegion(frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 3, j + l, (k + i) - 1, 40);
        int k1 = ((j + l) - 3) - frameImage.getWidth();
        g.drawLine(k1, k + 1, k1, (k + i) - 1);
        k1++;
        g.fillRect(k1, (k + 3) - 0 + frameImage.getHeight(), frameImage.getWidth() + 2, ((i - frameImage.getHeight() * 2) - 5) + 0);
        g.setColor(0xd2d2d2);
        g.setClip(j + 1, k + 1, l - 2, i - 2);
        g.setFont(chatFont);
        Vector vector = new Vector();
        String as[];
        // Every message is wrapped to the panel width minus the frame image and 7 pixels, and the
        // pieces are flattened in order, so the newest line is last.
        for(int j1 = 0; j1 < messages.size(); j1++)
        {
            as = MenuList.wrapText((String)messages.elementAt(j1), l - 7 - frameImage.getWidth(), chatFont);
            for(int k2 = 0; k2 < as.length; k2++)
                vector.addElement(as[k2]);
        }
        // Kept for scrollMessages, which runs between paints.
        lineCount = vector.size();
        // -1 means "follow the newest line"
        if(scrollOffset == -1)
            scrollOffset = vector.size() - 1;
        else
        if(scrollOffset < i1 - 1) {
            scrollOffset = i1 - 1;
            if(scrollOffset > vector.size() - 1)
                scrollOffset = vector.size() - 1;
        }
        int j2 = k + 1;
        int l1 = scrollOffset;
        // Lines are drawn upward from scrollOffset with anchor 36 (BOTTOM|LEFT), the newest at the
        // panel bottom; j2 starts inside the panel so the loop runs at least once and stops after
        // a line reaches the top edge, which the clip cuts off.
        while(l1 >= 0 && j2 > k)  {
            j2 = (k + i - 2) - (scrollOffset - l1) * chatFont.getHeight();
            g.drawString((String)vector.elementAt(l1), j + 2, j2, 36);
            l1--;
        }
        // Reaching the last line returns to follow mode, so newly added messages stay in view.
        if(scrollOffset == vector.size() - 1)
            scrollOffset = -1;
        g.setClip(0, 0, MauMau.screenWidth, MauMau.screenHeight);
        try
        {
            if(chatIcon == null)
                chatIcon = MauMau.loadImage("/chat.png");
            // The icon is shown for 3 of every 6 timer values; once the timer reaches 0 it stays
            // visible.
            if(blinkTimer % 6 < 3)
                g.drawImage(chatIcon, (j + l) - 10, k - 4, 24);
        }
        catch(Exception exception1)
        {
            exception1.printStackTrace();
        }
        if(blinkTimer > 0)
            blinkTimer--;
    }

    /**
     * lineCount is the wrapped line count from the last paint, so scrolling uses that frame's
     * layout.
     */
    public void scrollMessages(int k) {
        switch(k) {
        case 54: // key '6': scroll back
            // From follow mode, '6' pins to the last line and then steps one back; with one line
            // or none the offset comes back to -1.
            if(scrollOffset == -1)
                scrollOffset = lineCount - 1;
            if(scrollOffset != -1)
                scrollOffset--;
            break;

        case 57: // key '9': scroll forward
            if(scrollOffset != -1)
                scrollOffset++;
            // Reaching the last line with '9' goes back to follow mode.
            if(scrollOffset >= lineCount - 1)
                scrollOffset = -1;
            break;
        }
    }

    public void showMessageBox(String s) {
        // The text is limited to 200 characters, and constraint 0 is ANY.
        TextBox textbox = new TextBox("New Chat Message", "", 200, 0);
        textbox.setString(s);
        // commandAction dispatches on labels, not command types, so these label strings must stay
        // in step with it.
        textbox.addCommand(new Command("Send", 8, 1));
        textbox.addCommand(new Command("Preset msgs", 8, 2));
        textbox.addCommand(new Command("Cancel", 2, 1));
        textbox.setCommandListener(this);
        MenuController.instance.switchTo(textbox);
    }

    public void commandAction(Command command, Displayable displayable) {
        if(displayable instanceof MenuList2) {
            // Back restores the draft saved when Preset msgs was chosen; any other command puts
            // the selected preset into the box.
            if(command.equals(backCommand))
                showMessageBox(lastMessage);
            else
                showMessageBox(((MenuList2)displayable).getItemText(((MenuList2)displayable).getSelectedIndex()));
            return;
        }
        if(command.getLabel().equals("Send")) {
            // The trimmed text is sent to the table even when empty, but addMessage shows only
            // non-empty text, prefixed with this user's name.
            String s1 = MauMau.trimRtl(((TextBox)displayable).getString());
            table.sendChat(s1);
            addMessage(MauMau.instance.networkClient.userName, s1);
            MenuController.instance.switchTo(MauMau.instance.gameState);
        } else
        if(command.getLabel().equals("Preset msgs")) {
            // The current draft is saved in lastMessage so Back from the preset list can restore
            // it.
            lastMessage = MauMau.trimRtl(((TextBox)displayable).getString());
            MenuList2 menulist2 = new MenuList2("Preset Messages", 3);
            menulist2.append("Hi age/sex/location?", null);
            menulist2.append("Good move!", null);
            menulist2.append("Play faster!", null);
            menulist2.append("What are we waiting for?", null);
            menulist2.append("Ouch...", null);
            menulist2.append("I'm in trouble...", null);
            menulist2.append("I AM THE KING OF MAUMAU!", null);
            menulist2.setCommandListener(this);
            menulist2.addCommand(backCommand);
            MenuController.instance.switchTo(menulist2);
        } else {
            // Any other label, such as Cancel, returns to the game screen without sending.
            MenuController.instance.switchTo(MauMau.instance.gameState);
        }
    }

    public void addMessage(String s, String s1) {
        if(s1.length() < 1) {
            return;
        } else {
            StringBuffer stringbuffer = new StringBuffer(20);
            stringbuffer.append(s).append(": ");
            stringbuffer.append(s1);
            String s2 = stringbuffer.toString();
            // 27 frames of blinking: drawChatPanel counts it down and paint flips blinkPhase
            // meanwhile.
            blinkTimer = 27;
            messages.addElement(s2);
            // keep only the 30 newest messages
            if(messages.size() > 30)
                messages.removeElementAt(0);
            // The newest line also goes into slot 1 of the game engine's status messages when the
            // engine exists.
            if(CardGameEngine.instance != null)
                CardGameEngine.instance.statusMessages[1] = s2;
            return;
        }
    }

    /**
     * Cycles from 0 to 6 while the start prompt blinks.
     */
    public byte blinkCounter;
    private Command backCommand;
    private Command chatCommand;
    public static Font smallFont = Font.getFont(64, 0, 8);
    private Image icons[];
    private int lineHeight;
    private int pageCount;
    private int firstRow;
    private int visibleRows;
    private PlayerTable table;
    private String tableName;
    private boolean readOnly;
    private boolean privateTable;
    private boolean menuOpen;
    private byte menuSelection;
    public static Image chatIcon = null;
    /**
     * Shared by every instance: set by addMessage, counted down by drawChatPanel and cleared when
     * a message box opens.
     */
    public static byte blinkTimer = 0;
    private byte blinkPhase;
    public static Image frameImage = null;
    private static final Font chatFont;
    public static Vector messages;
    /**
     * -1 means follow the newest line; any other value is the index of the wrapped line drawn at
     * the panel bottom.
     */
    private static int scrollOffset = -1;
    /**
     * Number of wrapped lines at the last drawChatPanel call.
     */
    private static int lineCount;
    public final int timeoutSeconds;
    /**
     * 0 idle, 1 start sent, 2 start failed.
     */
    public byte startState;
    public String lastMessage;

    static {
        chatFont = Font.getFont(64, 0, 8);
        messages = new Vector();
    }
}
