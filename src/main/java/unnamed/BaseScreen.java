/*
 * Builds a fixed 240 by 320 full-screen canvas that stacks a title, an optional header and footer,
 * a clipped and scrolling content group, an optional ticker overlay and a soft-key menu bar, and
 * routes key presses and commands among them. Construction only records the title and the content;
 * styling, fonts, the icon and the menu bar geometry are settled on the first showNotify, which
 * also creates and starts the shared poll thread when none exists yet. Added commands are split
 * between one right soft-key command and a popup menu whose items and commands stay paired by
 * index. Dispatch goes first to the selected widget's handler when that widget owns the command,
 * otherwise to the listener. Repaints are throttled by requestRepaint and flushed by
 * refreshIfChanged, which also polls the background, the menu or content, the title and the
 * overlay for changes.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public abstract class BaseScreen extends Canvas { 

    private ItemInfo baseStyle;
    private Widget header;
    public int headerHeight;
    public TextItem title;
    public int titleHeight;
    public ItemStyle background;
    public Painter decoration;
    public ItemInfo style;
    public final int width;
    private CommandListener commandRouter;
    private CommandListener listener;
    public ItemGroup content;
    public boolean centered;
    public boolean initialized;
    private boolean painting;
    private long lastPaintTime;
    /**
     * Set when requestRepaint defers a repaint; refreshIfChanged issues that repaint and clears
     * the flag.
     */
    private boolean repaintPending;
    /**
     * Layout height, starting at 320; only sizeChanged replaces it.
     */
    private int height;
    /**
     * Top edge of the menu bar, equal to height minus menuBarHeight; the content and the overlay
     * sit above it.
     */
    private int normalBottom;
    /**
     * Bottom edge of the content area: normalBottom minus the overlay height, or the full height
     * while setFullScreenMode(true) is in effect.
     */
    public int contentBottom;
    public int menuBarHeight;
    /**
     * Popup menu items; item i here belongs to command i in commands, and keyPressed relies on
     * that pairing when an item is chosen.
     */
    private ItemGroup menu;
    private ItemList commands;
    /**
     * Set only while the menu holds exactly one command, so the left soft key runs that command
     * directly instead of opening the menu.
     */
    private Command leftCommand;
    /**
     * The BACK or CANCEL command chosen by addCommand for the right soft key; it is kept out of
     * the menu.
     */
    private Command rightCommand; 
    private boolean menuOpen;
    private Font font;
    private int fontColor = 0;
    private final int menuWidth = 160;
    /**
     * Fill color of the menu bar; paint treats 0xffffffff as no fill, while the default 0xffffff
     * is drawn as white.
     */
    private int highlightColor = 0xffffff;
    public Widget extraWidget; 
    private Widget selectedWidget; 
    public boolean arrowUpVisible;
    public boolean canScrollUp;
    public boolean canScrollDown;
    private int arrowColor;
    private int arrowX;
    private int arrowY;
    private int rowHeight;
    /**
     * True means the title and the menu bar labels are painted; setFullScreenMode stores the
     * inverse of its argument here.
     */
    private boolean fullScreen = true;
    private TextItem footerLabel;
    private boolean footerShown;
    public int footerHeight;
    private Image icon;
    private int iconX;
    private int iconY;
    public static int iconMarginX = 8;
    public static int iconAnchor = Graphics.TOP | Graphics.RIGHT;
    private TickerText overlay; 
    private Image backgroundImage = null;
    public String name;

    public BaseScreen(String title, ItemInfo style, boolean continious) {
        super();
        super.setFullScreenMode(true);

        // menuBarHeight is still zero at this point, so both bottoms start at 320 until initialize
        // measures the menu font.
        height = 320; 
        contentBottom = height - menuBarHeight; 
        this.normalBottom = contentBottom;
        // overlay is still null here, so this only leaves contentBottom equal to normalBottom.
        setOverlay(overlay);
        this.width = 240; 

        // A continuous screen creates its own item group; otherwise content stays null for a
        // subclass to set, as MenuList2 does.
        if (continious) {
            content = new ItemGroup(true); 
            content.screen = this;
        } 

        this.style = style;

        // A command owned by the selected widget goes to that widget's handler; any other command,
        // or every command when no widget or handler is set, goes to the listener from
        // setCommandListener.
        commandRouter = new CommandListener() {
            public void commandAction(Command command, Displayable displayable) {
                if (getWidget(BaseScreen.this) != null &&
                        getWidget(BaseScreen.this).handler != null) {
                    Widget widget = getWidget(BaseScreen.this);
                    if (widget.commands != null && widget.commands.contains(command)) {
                        widget.handler.onCommand(command, widget);
                        return;
                    }
                }
                if (listener != null) {
                    listener.commandAction(command, displayable);
                }
            }
        };

        setTitle(title);
    }

    /**
     * Called from showNotify until initialized is set; it settles the style, the menu font and the
     * menu bar geometry in that order.
     */
    private void initialize() {
        boolean startsPollThread = false;
        // The first screen to initialize creates the shared poll thread, but starts it only at the
        // end, after this screen's layout is in place.
        if (FormStyles.pollThread == null) {
            FormStyles.pollThread = new PollThread();
            startsPollThread = true;
        }

        if (style != null) {
            applyStyle(style); 
        }

        // Applying default style
        if (style == null) {
            // With no style given, the style comes from FormStyles.findStyleForItem for this type
            // name.
            name = getTypeName();
            applyStyle(FormStyles.findStyleForItem(this)); 
        } else {
            name = style.name;
        }

        // The highlight color is taken from key 16 of this screen's style, then from the menu
        // style; with no menu style the white default stays.
        ItemInfo menuStyle = FormStyles.menuStyle;
        if (menuStyle != null) {
            Integer color = null;
            if (style != null) {
                color = style.getInteger(16);
            }
            if (color == null) {
                color = menuStyle.getInteger(16);
            }
            if (color != null)  {
                highlightColor = color.intValue();
            }

            fontColor = menuStyle.color;
            if (menuStyle.font != null) {
                font = menuStyle.font;
            } else {
                // Fallback menu font: system face, bold, medium size.
                font = Font.getFont(Font.FACE_SYSTEM, 1, Font.SIZE_MEDIUM);
            }
        } else {
            font = Font.getFont(Font.FACE_SYSTEM, 1, Font.SIZE_MEDIUM);
        }

        // The menu bar row is the font height plus two. With a 16-pixel font: rowHeight 18, arrowX
        // 120 - 9 = 111, arrowY 320 - 18 = 302, and normalBottom 302.
        int height = font.getHeight();
        height += 2;
        rowHeight = height;
        arrowX = width / 2 - rowHeight / 2;
        arrowY = this.height - rowHeight;
        menuBarHeight = height;
        // contentHeight is the overlay height already taken off the bottom; it is kept while
        // normalBottom moves up by the newly measured bar height.
        int contentHeight = normalBottom - contentBottom;
        normalBottom = this.height - menuBarHeight;
        contentBottom = normalBottom - contentHeight;
        setOverlay(overlay);

        // Keys 52 to 54 give the icon name and position; a failed load is ignored and leaves icon
        // null, so nothing is drawn for it.
        String iconName = style.getString(52);
        if (iconName != null) {
            try {
                icon = FormStyles.loadImage(iconName, null, true);
                Integer iconX1 = style.getInteger(53);
                if (iconX1 != null) {
                    iconX = iconX1.intValue();
                }
                Integer iconY1 = style.getInteger(54);
                if (iconY1 != null) {
                    iconY = iconY1.intValue();
                }
            } catch (IOException ex) {
            }
        }

        if (content != null) {
            content.screen = this;
            // Passes contentBottom minus the title, header and footer heights, e.g. 302 - (20 + 0
            // + 0) = 282.
            content.setPosition(0, contentBottom - (titleHeight + headerHeight + footerHeight));
        }

        if (startsPollThread) {
            FormStyles.pollThread.start();
        }
        initialized = true;
    }

    public void showNotify() {
        // An exception silently stops the rest of this method; since initialized is set last in
        // initialize, a failed setup runs again on the next show.
        try {
            if (!initialized) {
                initialize();
            }
            // Registers this screen as current, then gives every widget a back-reference to this
            // screen before showing it.
            FormStyles.currentScreen = this;
            Widget[] widgets = getWidgets();
            for (int a = 0; a < widgets.length; a++) {
                Widget widget = widgets[a];
                widget.screen = this;
                widget.show(); 
            }

            if (content != null) {
                content.show(); 
            }
            // Calls the Canvas method directly, not the override below, which has inverted
            // meaning.
            super.setFullScreenMode(true);
        } catch (Exception ex) {
        }
    }

    /**
     * currentScreen is cleared only if it still points here, so a screen shown in between keeps it.
     */
    public void hideNotify() {
        if (FormStyles.currentScreen == this) {
            FormStyles.currentScreen = null;
        } 
        Widget[] widgets = getWidgets();
        for (int a = 0; a < widgets.length; a++) {
            widgets[a].hide(); 
        }
        if (content != null) {
            content.hide(); 
        }
    }

    public void applyStyle(ItemInfo info) {
        style = info;
        background = info.background;
        decoration = info.border;
        if (content != null) {
            content.applyStyle(info, true);
        }
        // VCENTER in the style layout makes paintContent center content that is shorter than the
        // visible area.
        centered = (info.layout & Item.LAYOUT_VCENTER) == Item.LAYOUT_VCENTER;

        Integer color = info.getInteger(36);
        if (color != null) {
            arrowColor = color.intValue();
        }

        // Key 2 holds the title style; it is kept in baseStyle so setTitle can reapply it to later
        // titles, and the title is remeasured at the fixed 240 width.
        baseStyle = (ItemInfo) info.getObject(2); 
        if (baseStyle != null && title != null) {
            title.applyStyle(baseStyle); 
            titleHeight = title.measure(240, 240);
        }
    }

    /**
     * Returns true only when it issued a repaint; before initialization, and on any exception, it
     * returns false.
     */
    public boolean refreshIfChanged() {
        if (!initialized) {
            return false;
        }
        try {
            boolean changed = false;
            if (background != null) {
                changed = background.refresh();
            }
            // While the menu is open the menu is polled instead of the content.
            if (menuOpen) {
                changed |= menu.update();
            } else if (content != null) {
                changed |= content.update();
            }
            if (extraWidget != null) {
                changed |= extraWidget.update();
            }
            if (title != null) {
                changed |= title.update(); 
            }
            // Advancing tickertext
            if (overlay != null) {
                if (overlay.advance()) {
                    changed = true; 
                }
            }
            // repaintPending makes this also issue a repaint that requestRepaint deferred earlier.
            if (changed || repaintPending) {
                repaintPending = false;
                repaint(); 
                return true;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    public final void paint(Graphics g) {
        // painting stays true for the whole pass so that requestRepaint defers any repaint asked
        // for meanwhile.
        painting = true;
        if (background != null) {
            background.paint(0, 0, width, height, g); 
        } else {
            g.setColor(0x000000); 
            g.fillRect(0, 0, width, height);
        }

        // Offsetting content
        int offsetY = 0;

        // Title
        if (title != null && fullScreen) {
            // The title is drawn only while the fullScreen field is true; header and footer then
            // stack below it, each pushing offsetY down by its height.
            title.paint(0, 0, 0, width, g);
            offsetY = titleHeight;
        } 
        if (header != null) {
            header.paint(0, offsetY, 0, width, g);
            offsetY += headerHeight; 
        }
        if (footerShown) {
            footerLabel.paint(0, offsetY, 0, width, g);
            offsetY += footerHeight;
        }

        // Painting content
        g.setClip(0, offsetY, width, contentBottom - offsetY); 
        // Content is clipped between offsetY and contentBottom and translated so it paints from y
        // 0; translate and clip are undone before anything else is drawn.
        g.translate(0, offsetY);
        paintContent(g);
        g.translate(0, -offsetY);
        g.setClip(0, 0, width, height);

        // Painting tickertext
        if (overlay != null) {
            // The overlay fills the strip between contentBottom and the menu bar.
            overlay.paint(0, contentBottom, 0, width, g); 
        }

        if (decoration != null) {
            decoration.paint(0, 0, width, contentBottom, g);
        }
        // Painting the menu
        if (menuOpen) {
            // Adjusting position
            int menuY = offsetY - footerHeight;
            // The menu is measured at 160 pixels wide and anchored to end at normalBottom; menuY
            // starts at the footer's top, so an open menu covers the footer.
            int menuHeight = menu.measure(menuWidth, menuWidth);
            int menuYEnd = normalBottom - menuHeight;
            // A menu too tall to fit is pinned at menuY and gets scroll arrows. Example:
            // normalBottom 302, menuY 20 and menuHeight 300 give menuYEnd 2, which is above 20, so
            // the menu starts at 20 and scrolls.
            if (menuYEnd < menuY) {
                arrowUpVisible = true;
                canScrollUp = menu.topOffset != 0;
                canScrollDown = menu.topOffset + menuHeight > contentBottom - menuY;
                menuYEnd = menuY;
                menu.setPosition(menuYEnd, contentBottom);
            } else {
                arrowUpVisible = false;
            }
            // Painting
            g.setClip(0, menuY, width, contentBottom - menuY);
            menu.paint(0, menuYEnd, 0, menuWidth, g);
            g.setClip(0, 0, width, height);
        }

        if (fullScreen || menuOpen) {
            // Painting highlight color
            if (highlightColor != 0xffffffff) {
                g.setColor(highlightColor);
                g.fillRect(0, normalBottom, width, menuBarHeight);
            }

            // Adding label for left button
            if (menu != null && menu.getCount() > 0) {
                // Left label only when the menu has items: Select while it is open, the lone
                // command's label when leftCommand is set, otherwise Options; Cancel goes on the
                // right while the menu is open.
                int buttonXStart = 2;
                String left = null;
                if (menuOpen) {
                    left = "Select";
                } else if (leftCommand != null) {
                    left = leftCommand.getLabel();
                } else {
                    left = "Options";
                }

                g.setColor(fontColor); 
                g.setFont(font);
                g.drawString(left, buttonXStart, normalBottom + 2, Graphics.TOP | Graphics.LEFT);
                if (menuOpen) {
                    g.drawString("Cancel", width - buttonXStart, normalBottom + 2, Graphics.TOP | Graphics.RIGHT);
                }
            }
            // Hidden while the menu is open because keyPressed then uses the right key to close
            // the menu.
            if (rightCommand != null && !menuOpen) {
                g.setColor(fontColor);
                g.setFont(font);
                g.drawString(rightCommand.getLabel(), width - 2, normalBottom + 2, Graphics.TOP | Graphics.RIGHT);
            }
        }

        // Painting scrolling arrows
        if (!arrowUpVisible) {
        } else {
            // Both arrows share one square of side rowHeight at arrowX, arrowY. With rowHeight 18
            // and center 9, the up triangle spans y to y + 8 and the down one y + 10 to y + 18.
            g.setColor(arrowColor);
            int x = arrowX;
            int y = arrowY;
            int height = rowHeight;
            int center = height / 2;

            if (canScrollUp) {
                g.fillTriangle(x, y + center - 1, x + height, y + center - 1, x + center, y);
            }
            if (canScrollDown) {
                g.fillTriangle(x, y + center + 1, x + height, y + center + 1, x + center, y + height);
            }
        }

        if (icon != null) {
            g.drawImage(icon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
        }
        
        if (backgroundImage != null) {
            // Placed by the static iconMarginX and iconAnchor at a fixed y of 9.
            g.drawImage(backgroundImage, iconMarginX, 9, iconAnchor);
        }
        // Recorded so requestRepaint can defer requests made within 100 ms of this paint.
        lastPaintTime = System.currentTimeMillis(); 
        painting = false;
    }

    /**
     * Paints into the area paint has already clipped and translated, and sets the scroll-arrow
     * flags that paint reads afterwards.
     */
    public void paintContent(Graphics g) {
        int y = 0;
        int height = content.measure(width, width);
        int viewableArea = contentBottom - (titleHeight + footerHeight);

        // Determining center start
        arrowUpVisible = false;
        // Taller content shows arrows; shorter content is centered when the style asks for it.
        // Example: viewableArea 280 and height 200 give y = 40.
        if (height > viewableArea) {
            arrowUpVisible = true; 
            canScrollUp = content.topOffset != 0;
            canScrollDown = content.topOffset + height > viewableArea;
        } else if (centered) {
            // Center
            y = (viewableArea - height) / 2; 
        }

        content.paint(0, y, 0, width, g);
    }

    public String getTitle() {
        return title == null ? null : title.getText();
    }

    public void setTitle(String text) {
        if (text != null) {
            // Built with the default style, then overridden by the title style from applyStyle if
            // one is set.
            title = new TextItem(null, text, FormStyles.defaultStyle); 
            if (baseStyle != null) {
                title.applyStyle(baseStyle);
            }
            titleHeight = title.measure(240, 240);
        } else {
            title = null;
            titleHeight = 0;
        }

        if (content != null) {
            content.setPosition(0, contentBottom - (titleHeight + headerHeight + footerHeight));
        }
        // Before initialization or while hidden, no repaint is requested.
        if (initialized && isShown()) {
            repaint(); 
        }
    }

    /**
     * contentBottom shrinks by the overlay's measured height, e.g. normalBottom 302 and a 20-pixel
     * ticker give 282; null restores contentBottom to normalBottom.
     */
    public void setOverlay(TickerText overlay) { 
        this.overlay = overlay;
        if (overlay == null) {
            contentBottom = normalBottom;
        } else {
            int height = overlay.measure(width, width);
            contentBottom = normalBottom - height;
        }
        if (isShown()) {
            repaint();
        }
    }

    public void keyPressed(int key) {
        int gameCode = -1;

        boolean softCode = false;
        // -6 and -7 are handled as the left and right soft keys.
        if (key == -6) {
            // Left command
            if (leftCommand != null) {
                dispatchCommand(leftCommand); 
                return;
            } else if (menuOpen || menu == null || menu.getCount() == 0) { 
                softCode = true;
                gameCode = Canvas.FIRE;
            } else {
                menuOpen = true;
                repaint();
                return;
            }
        } else if (key == -7) {
            // Right command
            if (!menuOpen && rightCommand != null) {
                dispatchCommand(rightCommand);
                return;
            }
        }

        // Soft keys are not passed to getGameAction; every other key is mapped to a game action.
        if (key == -6 || key == -7) {
            softCode = true;
        } else {
            gameCode = getGameAction(key);
        }

        // While the menu is open every key is consumed: right closes it, FIRE runs the command at
        // the highlighted item's index, and any other key moves the selection.
        if (menuOpen) {
            if (key == -7) {
                // Closing menu
                menuOpen = false;
            } else if (gameCode == Canvas.FIRE) {
                // Selecting
                int a = menu.getSelectedIndex();
                Command command = (Command) commands.elementAt(a);
                menuOpen = false;
                dispatchCommand(command);
            } else {
                menu.handleKey(key, gameCode);
            }
            repaint();
            return;
        }

        // A soft key not consumed above stops here and never reaches the content, except the
        // left one acting as FIRE.
        if (softCode && gameCode != Canvas.FIRE) {
            return;
        } 
        if (gameCode == -1) {
            gameCode = getGameAction(key);
        }

        // navigate reports whether anything changed; the repaint then goes through the throttle.
        boolean repaint = navigate(key, gameCode);
        if (repaint) {
            requestRepaint();
        }
    }

    public void keyRepeated(int key) {
        // Held keys repeat the full press handling, so they also scroll and move the menu
        // selection.
        keyPressed(key);
    }

    public abstract String getTypeName();

    /**
     * Widgets that showNotify and hideNotify show and hide with this screen; none by default.
     */
    public Widget[] getWidgets() {
        return new Widget[0];
    }

    /**
     * Hook for subclasses; by default keys go to content, whose result says whether to repaint.
     */
    public boolean navigate(int key, int gameCode) {
        return (content.handleKey(key, gameCode));
    }

    public void setCommandListener(CommandListener listener) {
        this.listener = listener; 
    }

    public void addCommand(Command command) {
        // The command list and the menu are created together on first use, which keeps them paired
        // by index.
        if (commands == null) {
            commands = new ItemList(6, 50);
            menu = new ItemGroup(true, FormStyles.menuStyle); 
        }

        // Checking if we should add as left or right command
        int type = command.getCommandType();
        // A BACK or CANCEL takes the right soft key when the slot is free or its priority value is
        // lower than the current one; the displaced command moves into the menu. Example: a right
        // BACK at priority 2 and a new CANCEL at priority 1 swap places.
        if ((type == Command.BACK || type == Command.CANCEL) && (rightCommand == null || command.getPriority() < rightCommand.getPriority())) {
            if (rightCommand != null) {
                TextItem item = new TextItem(null, rightCommand.getLabel(), 1, FormStyles.menuItemStyle); 
                menu.add(item);
                // leftCommand is set only while the menu has exactly one entry; a second entry
                // clears it so the left key opens the menu instead.
                if (menu.getCount() == 1) {
                    leftCommand = rightCommand;
                } else {
                    leftCommand = null;
                }
                commands.add(rightCommand);
            }
            rightCommand = command;
            if (isShown()) {
                repaint(); 
            }
            return;
        }

        // Left command
        TextItem item = new TextItem(null, command.getLabel(), 1, FormStyles.menuItemStyle);
        menu.add(item);
        if (menu.getCount() == 1) {
            this.leftCommand = command;
        } else {
            this.leftCommand = null; 
        }
        commands.add(command); 
        if (isShown()) {
            repaint();
        }
    } 

    public void removeCommand(Command command) {
        // Removing the right command promotes the first BACK or CANCEL found in the menu, taking
        // it out of both lists at the same index.
        if (rightCommand == command) {
            rightCommand = null; 
            if (commands != null) {
                Command[] array = ((Command[])commands.toArray(new Command[commands.size()]));
                for (int a = 0; a < array.length; a++) {
                    Command cmd = array[a];
                    int type = cmd.getCommandType();
                    if (type == Command.BACK || type == Command.CANCEL) {
                        menu.remove(a);
                        commands.remove(a);
                        rightCommand = cmd;
                        if (leftCommand == cmd) {
                            leftCommand = null;
                        }
                        break;
                    }
                }
            }
            if (isShown()) {
                repaint(); 
            }
            return;
        }

        if (commands == null) {
            return;
        }
        // Any other command is removed from commands and menu at the same index so the two stay
        // paired.
        int index = commands.indexOf(command);
        if (index == -1) {
            return;
        }
        commands.remove(index);

        if (leftCommand == command) {
            this.leftCommand = null;
            menu.remove(index);
        } else {
            menu.remove(index);
        }

        if (isShown()) {
            repaint();
        }
    }

    /**
     * Makes this the widget whose owned commands the router sends to its handler, and adds those
     * commands to this screen's soft keys and menu.
     */
    public void setWidget(Widget widget) {
        selectedWidget = widget;

        if (widget.commands != null) {
            Command[] array = (Command[]) widget.commands.toArray(new Command[widget.commands.size()]);
            for (int a = 0; a < array.length; a++) {
                Command command = array[a];
                addCommand(command);
            }
        }
    }

    /**
     * Removes each of the widget's commands again, then clears the selection so the router falls
     * back to the listener.
     */
    public void removeWidget(Widget widget) {
        if (widget.commands != null) {
            Command[] array = (Command[]) widget.commands.toArray(new Command[widget.commands.size()]);
            for (int a = 0; a < array.length; a++) {
                Command command = array[a];
                removeCommand(command);
            }
        }
        selectedWidget = null;
    }

    /**
     * Exceptions thrown by handlers are swallowed here.
     */
    public void dispatchCommand(Command command) {
        if (commandRouter != null) {
            try {
                commandRouter.commandAction(command, this);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Defers while painting or within 100 ms of the last paint: a last paint at 1000 ms and a
     * request at 1050 ms only set repaintPending, which refreshIfChanged later flushes.
     */
    public void requestRepaint() {
        if (painting || System.currentTimeMillis() - lastPaintTime < 100) {
            repaintPending = true;
        } else {
            repaint();
        }
    }

    /**
     * Overrides Canvas: enabling hides the title and menu bar labels and lets content reach the
     * full height; disabling restores the overlay-adjusted bottom.
     */
    public void setFullScreenMode(boolean enabled) {
        this.fullScreen = !enabled;
        if (enabled) {
            contentBottom = height;
        } else {
            setOverlay(overlay);
        }
        repaint();
    }

    /**
     * Recomputes both bottoms from the new height with the current menu bar height, then reapplies
     * the overlay; width stays at 240.
     */
    public void sizeChanged(int width, int height) {
        this.height = height;
        contentBottom = height - menuBarHeight;
        normalBottom = contentBottom;
        setOverlay(overlay); 
        arrowY = height - rowHeight - 1; 
        if (content != null) {
            content.setPosition(0, contentBottom - (titleHeight + footerHeight + headerHeight)); 
        }
    }

    /**
     * Static accessor the command router uses to find the selected widget.
     */
    public static Widget getWidget(BaseScreen screen) {
        return screen.selectedWidget;
    }
}
