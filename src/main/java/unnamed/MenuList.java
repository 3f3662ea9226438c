/*
 * Shows a vertical list of text items with optional icons, one highlighted selection and an
 * optional page indicator. Row heights come from wrapping each text to the widget width, so
 * measureItems, paintItems and keyPressed all rely on wrapText and the one shared font. keyPressed
 * moves selectedIndex and scrolls by changing topIndex, the first row drawn, and scrollOffset, a
 * pixel shift inside a tall row. Calling paintItems with a null graphics counts how many rows fit.
 * Page changes and the action command are not carried out here; they are passed to the listener as
 * commands.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import navigation.ScreenNavigator;

public class MenuList extends CustomWidget
{
    public boolean scrollable;
    /**
     * Full item set, replaced through updateItems.
     */
    public MenuItem[] items;
    /**
     * When non-null, this subset is drawn and navigated instead of items, and selectedIndex and
     * topIndex index into it.
     */
    private MenuItem[] filteredItems;
    /**
     * Screen width minus 20 pixels. It serves as the wrapping width and as the width of the
     * repainted area.
     */
    private int itemWidth;
    /**
     * Screen height minus the title and soft-key areas. It is also the y of the bottom of the page
     * indicator.
     */
    public int viewHeight;
    // tracks the currently selected index
    private int selectedIndex;
    // tracks the index of the first item on the current screen
    private int topIndex;
    // page information:
    public volatile int currentPage;
    /**
     * A currentPage of -1 hides the page indicator. The page keys only request a change while the
     * page stays within 1..pageCount.
     */
    public volatile int pageCount;
    /**
     * Receives the page-change commands and the action command.
     */
    private CommandListener listener;
    /**
     * Height of one wrapped text line in the shared font.
     */
    private int lineHeight;
    /**
     * Drawn to the left of the page indicator; nextArrowImage is drawn to its right.
     */
    public static Image prevArrowImage;
    public static Image nextArrowImage;
    /**
     * Sent to the listener by handleKey. A null value makes that key do nothing.
     */
    private Command actionCommand;
    /**
     * Set only in the constructor, when the measured rows are taller than the view. updateItems
     * does not recompute it. It reserves a 2-pixel column on the right.
     */
    private boolean hasScrollbar;
    // total height of all items
    private int contentHeight;
    /**
     * Zero or negative pixel shift of the rows, changed in steps of 10, for scrolling through a
     * selected row taller than the view. It returns to 0 whenever the selection moves.
     */
    private int scrollOffset;
    public static final Font font;
    
    public MenuList(final String s, final MenuItem[] items, final CommandListener listener, final int currentPage, final int pageCount, final Command actionCommand, final ItemInfo itemInfo) {
        super(s, itemInfo);
        this.scrollable = false;
        this.filteredItems = null;
        this.selectedIndex = 0;
        this.topIndex = 0;
        this.hasScrollbar = false;
        this.scrollOffset = 0;
        this.items = items;
        // The 20-pixel reduction leaves a margin around the list.
        this.itemWidth = MauMau.screenWidth - 20;
        this.currentPage = currentPage;
        this.pageCount = pageCount;
        this.listener = listener;
        this.actionCommand = actionCommand;
        this.lineHeight = MenuList.font.getHeight();
        this.viewHeight = MauMau.screenHeight - MauMau.titleY - MauMau.softKeyBaseline;
        // Rows are measured at itemWidth - 2. An empty item array measures 0 and gets no
        // scrollbar.
        if ((this.contentHeight = this.measureItems(0, items.length - 1, this.itemWidth - 2)) > this.getContentViewHeight()) {
            this.hasScrollbar = true;
        }
    }
    
    @Override
    public void paint(final Graphics graphics, int w, final int h) {
        final int contentViewHeight = this.getContentViewHeight();
        this.paintItems(graphics, w, contentViewHeight);
        // The clip is widened to the full screen width, shifted left by half the gap between
        // screen and widget width, and the page indicator is drawn inside it.
        graphics.setClip(-(MauMau.screenWidth - w) / 2, 0, MauMau.screenWidth, this.viewHeight);
        if (this.currentPage != -1) {
            final String pageText = new StringBuffer().append(this.currentPage).append("/").append(this.pageCount).toString();
            graphics.setFont(MenuList.font);
            graphics.setColor(16777215);
            final int stringWidth = MenuList.font.stringWidth(pageText);
            // The text is centered with its bottom at viewHeight. The arrows are centered on the
            // text line: the previous arrow's right edge sits 1 pixel left of the text, and the
            // next arrow's left edge sits 1 pixel right of it. For example, with w 200 and text
            // width 20, the text starts at x 90 and the arrows end at 89 and start at 111.
            graphics.drawString(pageText, w / 2 - stringWidth / 2, this.viewHeight, 36);
            graphics.drawImage(MenuList.prevArrowImage, w / 2 - stringWidth / 2 - 1, this.viewHeight - this.lineHeight / 2, 10);
            graphics.drawImage(MenuList.nextArrowImage, w / 2 + stringWidth / 2 + 1, this.viewHeight - this.lineHeight / 2, 6);
        }
    }
    
    // draws the visible items; with a null graphics it only counts how many items fit
    private int paintItems(Graphics graphics, int n, final int n2) {
        // n3 counts rows visited. n4 is the y of the next row, starting 2 pixels down and shifted
        // by the non-positive scrollOffset. n5 is the x of the empty-list text.
        int n3 = 0;
        int n4 = 2 + this.scrollOffset;
        int n5 = 0;
        final MenuItem[] d = this.updateItems(null);
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        int contentViewHeight = 0;
        // The caller's clip is saved here and restored at the end, because the rows are clipped to
        // the list area in between.
        if (graphics != null) {
            contentViewHeight = this.getContentViewHeight();
            clipX = graphics.getClipX();
            clipY = graphics.getClipY();
            clipWidth = graphics.getClipWidth();
            clipHeight = graphics.getClipHeight();
            graphics.setClip(0, 0, n, contentViewHeight);
        }
        if (this.hasScrollbar) {
            // The last 2 pixels of width go to the scrollbar, which is drawn at this reduced x.
            n -= 2;
        }
        if (d.length != 0) {
            // Rows from topIndex onward are laid out, stopping at the first row whose top reaches
            // the height limit.
            for (int i = this.topIndex; i < d.length && n4 < n2; ++i) {
                ++n3;
                int n6 = 0;
                int n7 = 0;
                if (d[i].icon != null) {
                    n6 += d[i].icon.getWidth() + 2;
                    n7 += d[i].icon.getHeight();
                }
                final String[] wrapText = wrapText(d[i].text, n - 5 - n6, MenuList.font);
                int lineHeight = wrapText.length * this.lineHeight;
                int n8 = 0;
                // Text shorter than its icon by more than 2 pixels is centered on the icon. For
                // example, a 20-pixel icon with one 14-pixel line gives an offset of 3 and a row
                // height of 20.
                if (lineHeight + 2 < n7) {
                    n8 = (n7 - lineHeight) / 2;
                    lineHeight = n7;
                }
                if (graphics != null) {
                    if (i == this.selectedIndex) {
                        graphics.setColor(255);
                        // The highlight starts 1 pixel above the row and is 1 pixel taller than
                        // it.
                        graphics.fillRect(0, n4 - 1, n, lineHeight + 1);
                        graphics.setColor(16777215);
                    }
                    else {
                        graphics.setColor(12632256);
                    }
                    if (d[i].icon != null) {
                        graphics.drawImage(d[i].icon, 1, n4 + lineHeight / 2, 6);
                    }
                    for (int j = 0; j < wrapText.length; ++j) {
                        graphics.drawString(MenuItem.translate(wrapText[j]), 1 + n6, n8 + n4 + j * this.lineHeight, 20);
                    }
                }
                n4 += 2 + lineHeight;
                // In counting mode, a row whose bottom passes the limit is not counted, so the
                // result is the number of fully visible rows from topIndex. Drawing mode also
                // counts partly visible rows.
                if (graphics == null && n4 > n2) {
                    --n3;
                    break;
                }
            }
            if (this.hasScrollbar && graphics != null) {
                final int n9 = n;
                graphics.setColor(8421504);
                graphics.fillRect(n9, 0, 2, contentViewHeight);
                // Without a filter, this is the index into the full list. With a filter, it is the
                // position in the filtered list, which matches d.length below.
                int selectedIndex = this.findSelectedIndex();
                if (this.filteredItems != null) {
                    selectedIndex = this.selectedIndex;
                }
                // The thumb is the view height divided by the row count, raised to at least 4
                // pixels, and its top is proportional to the selection. For example, a 120-pixel
                // view with 40 rows and selection 10 gives a size of 3 raised to 4 and a top at
                // 30. A thumb that would pass the bottom, or one on the last item, is pinned to
                // the bottom.
                int n10 = contentViewHeight / d.length;
                int n12 = n10 * selectedIndex;
                int n11 = contentViewHeight * selectedIndex / d.length;
                if (n10 < 4) {
                    n10 = 4;
                }
                if (n11 + n10 > contentViewHeight || selectedIndex == this.items.length - 1) {
                    n11 = contentViewHeight - n10;
                }
                graphics.setColor(16777215);
                graphics.fillRect(n9, n11, 2, n10);
            }
        }
        else if (graphics != null) {
            graphics.setFont(MenuList.font);
            graphics.setColor(16777215);
            // An empty list shows a single translated placeholder at the top-left of the row area.
            graphics.drawString(MenuItem.translate("<empty>"), n5, n4, 20);
        }
        if (graphics != null) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        return n3;
    }
    
    public int getViewHeight(final int n) {
        return this.viewHeight;
    }
    
    public int getItemWidth(final int n) {
        return this.itemWidth;
    }
    
    /**
     * Breaks text into lines no wider than n pixels, word by word. Each word keeps its trailing
     * space, a newline forces a break, and a line still too wide is cut character by character.
     * For example, "one two three" with room for nine equal-width characters gives "one two" and
     * "three". An empty string gives an empty array, so such an item's row is only its padding or
     * icon tall.
     */
    public static String[] wrapText(final String s, final int n, final Font font) {
        final Vector vector = new Vector();
        final StringBuffer sb = new StringBuffer();
        int n2 = 0;
        boolean b = false;
        while (n2 < s.length()) {
            final int index = s.indexOf(10, n2);
            final int index2 = s.indexOf(32, n2);
            String substring;
            // The nearer of the next newline and the next space ends the token. A newline is
            // dropped and flags a forced break; a space stays with its word.
            if (index != -1 && (index < index2 || index2 == -1)) {
                substring = s.substring(n2, index);
                n2 = index + 1;
                b = true;
            }
            else if (index2 != -1) {
                substring = s.substring(n2, index2 + 1);
                n2 = index2 + 1;
            }
            else {
                substring = s.substring(n2, s.length());
                n2 = s.length();
            }
            // If the token would overflow the current line, the line so far is emitted, cut from
            // the end while it is too wide. The token then starts the next line.
            if (font.stringWidth(new StringBuffer().append(sb.toString()).append(substring).toString()) > n) {
                StringBuffer sb2 = new StringBuffer(sb.toString().trim());
                final StringBuffer sb3 = new StringBuffer();
                do {
                    if (font.stringWidth(sb2.toString().trim()) > n) {
                        sb3.insert(0, sb2.charAt(sb2.length() - 1));
                        sb2.setLength(sb2.length() - 1);
                    }
                    else {
                        // An empty buffer (a first word too wide for the line) adds no blank line.
                        if (sb2.length() > 0) {
                            vector.addElement(sb2.toString().trim());
                        }
                        sb2 = new StringBuffer(sb3.toString().trim());
                        sb3.setLength(0);
                        if (sb2.length() <= 0) {
                            sb.setLength(0);
                            sb.append(substring);
                            break;
                        }
                    }
                } while (true);
            }
            else {
                sb.append(substring);
            }
            // A forced break emits the current line, including this token, and starts an empty
            // one.
            if (b) {
                vector.addElement(sb.toString().trim());
                sb.setLength(0);
            }
            b = false;
        }
        // Leftover text is emitted the same way, cut into as many width-limited lines as it needs.
        if (sb.length() > 0) {
            StringBuffer sb5 = new StringBuffer(sb.toString().trim());
            final StringBuffer sb6 = new StringBuffer();
            do {
                if (font.stringWidth(sb5.toString().trim()) > n) {
                    sb6.insert(0, sb5.charAt(sb5.length() - 1));
                    sb5.setLength(sb5.length() - 1);
                }
                else {
                    vector.addElement(sb5.toString().trim());
                    sb5 = new StringBuffer(sb6.toString().trim());
                    sb6.setLength(0);
                    if (sb5.length() <= 0) {
                        break;
                    }
                }
            } while (true);
        }
        final String[] s2 = new String[vector.size()];
        vector.copyInto(s2);
        return s2;
    }
    
    /**
     * Codes 1 and 6 move or scroll up and down and return true after repainting the list area.
     * Codes 2 and 5 may notify the listener but return false. Every other code returns false with
     * no effect.
     */
    public boolean keyPressed(final int direction, int viewWidth, final int viewHeight, final int[] visibleRect) {
        boolean b = true;
        switch (direction) {
            case 1: {
                // While scrolled into a tall row, Up first scrolls back toward the row's top in
                // 10-pixel steps before moving the selection.
                if (this.scrollOffset < 0) {
                    this.scrollOffset += 10;
                }
                else {
                    this.scrollOffset = 0;
                    // Moves the selection up one item and pulls topIndex along when the selection
                    // goes above the first drawn row. At index 0 nothing moves, but the key still
                    // counts as handled.
                    if (this.selectedIndex > 0) {
                        final int selectedIndex = this.selectedIndex;
                        final boolean b2 = true;
                        do {
                            --this.selectedIndex;
                        } while (!b2 && this.selectedIndex > 0);
                        if (!b2) {
                            this.selectedIndex = selectedIndex;
                        }
                        else if (this.selectedIndex < this.topIndex) {
                            this.topIndex = this.selectedIndex;
                        }
                    }
                }
                b = false;
                break;
            }
            case 6: {
                boolean b3 = false;
                final MenuItem[] d = this.updateItems(null);
                // scroll inside an item that is taller than the view first
                if (d.length > 0 && this.measureItems(this.selectedIndex, this.selectedIndex, this.itemWidth - 2) + this.scrollOffset > this.getContentViewHeight()) {
                    // For example, with a 100-pixel view and a 150-pixel row, the offset steps
                    // down to -50. At that point 150 - 50 no longer exceeds 100, so the next Down
                    // moves the selection.
                    this.scrollOffset -= 10;
                    b3 = true;
                }
                if (!b3) {
                    this.scrollOffset = 0;
                    if (this.selectedIndex < d.length - 1) {
                        final int selectedIndex2 = this.selectedIndex;
                        final boolean b4 = true;
                        do {
                            ++this.selectedIndex;
                        } while (!b4 && this.selectedIndex < d.length - 1);
                        if (!b4) {
                            this.selectedIndex = selectedIndex2;
                        }
                        else {
                            // Advances the top item until the selected item is among the fully
                            // visible ones, or is the top item when it is taller than the view.
                            while (this.topIndex < this.selectedIndex && this.selectedIndex > this.topIndex + this.paintItems(null, this.itemWidth, this.getContentViewHeight()) - 1) {
                                ++this.topIndex;
                            }
                        }
                    }
                }
                b = false;
                break;
            }
            case 2: {
                if (this.currentPage > 1) {
                    // The page keys leave the list unchanged. They send a "PP" or "NP" command
                    // with the current displayable, and only when a previous or next page exists.
                    this.listener.commandAction(new Command("PP", 8, 1), ScreenNavigator.getCurrent(Display.getDisplay(MauMau.instance)));
                }
                break;
            }
            case 5: {
                if (this.currentPage < this.pageCount) {
                    this.listener.commandAction(new Command("NP", 8, 1), ScreenNavigator.getCurrent(Display.getDisplay(MauMau.instance)));
                }
                break;
            }
        }
        if (!b) {
            super.repaint(0, 0, this.itemWidth, this.viewHeight);
        }
        return !b;
    }
    
    /**
     * Maps the selection to an index in the full item list. With a filter, it returns the first
     * item whose text equals the selected filtered item's text, or -1 if none matches.
     */
    public int findSelectedIndex() {
        int n = -1;
        if (this.filteredItems != null) {
            final String text = this.filteredItems[this.selectedIndex].text;
            for (int i = 0; i < this.items.length && n == -1; ++i) {
                if (this.items[i].text.equals(text)) {
                    n = i;
                }
            }
        }
        else {
            n = this.selectedIndex;
        }
        return n;
    }
    
    private int getContentViewHeight() {
        return this.viewHeight;
    }
    
    /**
     * Replaces the items when the argument is non-null, then returns the filtered set if present,
     * else all items. A selection past the end of the new items goes back to the first item.
     */
    public synchronized MenuItem[] updateItems(final MenuItem[] items) {
        if (items != null) {
            this.items = items;
            if (this.selectedIndex >= items.length) {
                // Clearing all three together keeps topIndex and scrollOffset consistent with the
                // reset selection.
                this.selectedIndex = this.topIndex = this.scrollOffset = 0;
            }
            this.repaint();
        }
        return (this.filteredItems == null) ? this.items : this.filteredItems;
    }
    
    /**
     * Only action code 8 is handled: it sends actionCommand to the listener when one was supplied.
     */
    public void handleKey(final int n) {
        switch (this.toGameAction(n)) {
            case 8: {
                if (this.actionCommand != null) {
                    this.listener.commandAction(this.actionCommand, ScreenNavigator.getCurrent(Display.getDisplay(MauMau.instance)));
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Sums the wrapped heights of items first..last inclusive, each with 2 pixels of padding and no
     * shorter than its icon.
     */
    private int measureItems(final int first, final int last, final int width) {
        final MenuItem[] d = this.updateItems(null);
        int total = 0;
        // The indices must lie within the current item set. An empty range, where last is below
        // first, gives 0.
        for (int i = first; i <= last; ++i) {
            int iconWidth = 0;
            int iconHeight = 0;
            if (d[i].icon != null) {
                iconWidth += d[i].icon.getWidth() + 2;
                iconHeight += d[i].icon.getHeight();
            }
            int rowHeight = 2 + wrapText(d[i].text, width - 5 - iconWidth, MenuList.font).length * this.lineHeight;
            if (rowHeight < iconHeight) {
                rowHeight = iconHeight;
            }
            total += rowHeight;
        }
        return total;
    }
    
    static {
        // All line heights and wrapping widths in the class are measured with this single font.
        font = Font.getFont(64, 0, 0);
    }
}
