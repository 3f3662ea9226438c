package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Container that stacks its items top to bottom, moves the focus between the focusable ones with
 * UP and DOWN and scrolls them into view. A screen's content and its command menu are groups.
 */
public class ItemGroup extends Widget {
    /**
     * items is the list; itemWidgets is an array copy of it, rebuilt after every add and remove
     * and at layout. The paint and key loops read the array.
     */
    public ItemList items = new ItemList();
    public Widget[] itemWidgets = new Widget[0];
    public int focusedIndex = -1;
    public Widget focusedItem;
    // focus pendingIndex at the next layout
    public boolean focusPending;
    public int pendingIndex;
    // scroll offset of the items, 0 or negative
    public int topOffset;
    public int itemSpacing;
    // highlighted entry of an open popup
    public int highlightX, highlightY, highlightWidth, highlightHeight;
    private boolean focusFirst;
    private ItemInfo focusedItemInfo;
    private int viewHeight;

    public ItemGroup(boolean focusFirst) {
        this(null, focusFirst, null, -1, -1);
    }

    public ItemGroup(boolean focusFirst, ItemInfo style) {
        this(null, focusFirst, style, -1, -1);
    }

    /**
     * focusFirst focuses the first focusable item at layout. The two numbers are not used.
     */
    public ItemGroup(String label, boolean focusFirst, ItemInfo style, int unused, int unused2) {
        super(label, 0, 0, style);
        this.focusFirst = focusFirst;
    }

    public void add(Widget widget) {
        // A widget moved here from a dropped screen gives up the focus it had there.
        if (widget.unfocusedInfo != null) {
            widget.loseFocus(widget.unfocusedInfo);
        }
        // Any focusable child turns the group into kind 3, so an outer group can move the focus
        // into it. Removing items never resets the kind.
        widget.parent = this;
        items.add(widget);
        itemWidgets = (Widget[]) items.toArray(new Widget[items.size()]);
        if (widget.kind != 0) {
            kind = 3;
        }
        invalidate();
    }

    public void remove(int index) {
        items.remove(index);
        itemWidgets = (Widget[]) items.toArray(new Widget[items.size()]);
        // Removing the focused item clears the focus. Removing an item before it shifts the index,
        // so it stays on the same item.
        if (index == focusedIndex) {
            focusedIndex = -1;
            focusedItem = null;
        } else if (index < focusedIndex) {
            focusedIndex--;
        }
        invalidate();
    }

    public int getCount() {
        return items.size();
    }

    public Widget itemAt(int index) {
        return (Widget) items.elementAt(index);
    }

    public int getSelectedIndex() {
        return focusedIndex;
    }

    /**
     * The visible y range; its height bounds scrolling.
     */
    public void setPosition(int top, int bottom) {
        // A height of 0 or less means unbounded, and getView then turns off scrolling.
        viewHeight = bottom - top;
    }

    public void applyStyle(ItemInfo info) {
        super.applyStyle(info);
        // The gap between items comes from the style's line spacing.
        itemSpacing = lineSpacing;
    }

    /**
     * A screen passes its own style here: the group takes paddings and the focus style, while
     * the screen paints background and border.
     */
    public void applyStyle(ItemInfo info, boolean ignoreBackground) {
        applyStyle(info);
        this.ignoreBackground = ignoreBackground;
    }

    public String getTypeName() {
        return "container";
    }

    public void layout(int firstLineWidth, int lineWidth) {
        itemWidgets = (Widget[]) items.toArray(new Widget[items.size()]);
        boolean scroll = false;
        // A pending focus waits until the index exists. The scroll waits until after the loop,
        // because it needs this layout's top and bottom.
        if (focusPending && pendingIndex < itemWidgets.length) {
            focusPending = false;
            focus(pendingIndex);
            scroll = true;
        } else if (focusFirst && focusedIndex == -1) {
            focus(firstFocusable());
        }
        int y = 0;
        for (int i = 0; i < itemWidgets.length; i++) {
            Widget widget = itemWidgets[i];
            widget.top = y;
            // Every item is measured at the full line width.
            y += widget.measure(lineWidth, lineWidth);
            widget.bottom = y;
            y += itemSpacing;
        }
        contentWidth = lineWidth;
        // Spacing goes only between items: three items 10 px high with spacing 2 give 34.
        contentHeight = itemWidgets.length == 0 ? 0 : y - itemSpacing;
        if (scroll) {
            scrollIntoView(focusedItem);
        }
    }

    public void paintItem(int x, int y, int leftBorder, int rightBorder, Graphics g) {
        for (int i = 0; i < itemWidgets.length; i++) {
            Widget widget = itemWidgets[i];
            widget.paint(x, y + widget.top + topOffset, leftBorder, rightBorder, g);
        }
    }

    /**
     * The focused item gets the key first. UP and DOWN then move the focus; with no focusable item
     * that way they scroll a third of the view. At the edge the key is left to an outer group.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        if (focusedItem != null && focusedItem.handleKey(keyCode, gameAction)) {
            return true;
        }
        if (gameAction != Canvas.UP && gameAction != Canvas.DOWN) {
            return false;
        }
        int step = gameAction == Canvas.UP ? -1 : 1;
        // The search skips unfocusable items. With no focus (-1), DOWN starts at item 0 and UP
        // finds nothing.
        for (int i = focusedIndex + step; i >= 0 && i < itemWidgets.length; i += step) {
            if (itemWidgets[i].kind != 0) {
                scrollToItem(i, itemWidgets[i]);
                return true;
            }
        }
        int view = getView();
        if (view <= 0) {
            return false;
        }
        // The offset is clamped to view - contentHeight through 0. With view 90 and content 200
        // the range is -110 to 0, and DOWN from 0 gives -30.
        int offset = topOffset - step * (view / 3);
        // If the content is shorter than the view, the lower bound is positive and then clamps to
        // 0, so nothing scrolls.
        if (offset < view - contentHeight) {
            offset = view - contentHeight;
        }
        if (offset > 0) {
            offset = 0;
        }
        // No movement returns false, so an outer group can take the key.
        if (offset == topOffset) {
            return false;
        }
        topOffset = offset;
        return true;
    }

    /**
     * Moves the focus to the item. Its focus style is key 1 of its own style, else of this
     * group's unfocused style, else formFocusedStyle.
     */
    public void scrollToItem(int index, Widget widget) {
        // Refocusing the same widget skips loseFocus and gainFocus, and only the index and scroll
        // update.
        if (focusedItem != widget) {
            if (focusedItem != null) {
                focusedItem.loseFocus(focusedItemInfo);
            }
            // Both styles are resolved before key 1 is read from them.
            resolveStyle();
            widget.resolveStyle();
            ItemInfo focusStyle = (ItemInfo) widget.info.getObject(1);
            if (focusStyle == null) {
                focusStyle = (ItemInfo) (unfocusedInfo != null ? unfocusedInfo : info).getObject(1);
            }
            if (focusStyle == null) {
                focusStyle = FormStyles.formFocusedStyle;
            }
            // gainFocus returns the style to restore. It is handed back to loseFocus when the
            // focus leaves.
            focusedItemInfo = widget.gainFocus(focusStyle);
        }
        focusedIndex = index;
        focusedItem = widget;
        // top and bottom are stale until a layout is valid, so the scroll waits.
        if (layoutValid) {
            scrollIntoView(widget);
        }
    }

    /**
     * A group that gains the focus focuses its last focused item, else its first focusable one.
     */
    public ItemInfo gainFocus(ItemInfo focusStyle) {
        ItemInfo old = super.gainFocus(focusStyle);
        if (focusedItem == null) {
            // loseFocus clears focusedItem but keeps focusedIndex, so the focus returns to the
            // same item.
            focus(focusedIndex != -1 ? focusedIndex : firstFocusable());
        }
        return old;
    }

    public void loseFocus(ItemInfo style) {
        if (focusedItem != null) {
            focusedItem.loseFocus(focusedItemInfo);
            focusedItem = null;
        }
        super.loseFocus(style);
    }

    public boolean update() {
        boolean changed = false;
        for (int i = 0; i < itemWidgets.length; i++) {
            // |= rather than || makes every child update, even after one has reported a change.
            changed |= itemWidgets[i].update();
        }
        return changed;
    }

    public void show() {
        for (int i = 0; i < itemWidgets.length; i++) {
            itemWidgets[i].show();
        }
    }

    public void hide() {
        for (int i = 0; i < itemWidgets.length; i++) {
            itemWidgets[i].hide();
        }
    }

    private void focus(int index) {
        if (index != -1) {
            scrollToItem(index, itemWidgets[index]);
        }
    }

    private int firstFocusable() {
        for (int i = 0; i < itemWidgets.length; i++) {
            if (itemWidgets[i].kind != 0) {
                return i;
            }
        }
        return -1;
    }

    // the visible height of the items, 0 when unbounded
    private int getView() {
        if (viewHeight <= 0) {
            return 0;
        }
        // viewHeight 200 with margins 2 + 2, paddings 3 + 3 and border 1 leaves 188.
        return viewHeight - (marginTop + marginBottom + paddingTop + paddingBottom + 2 * borderWidth);
    }

    private void scrollIntoView(Widget widget) {
        int view = getView();
        if (view <= 0) {
            return;
        }
        // The bottom is fitted first and the top second, so an item taller than the view shows its
        // top.
        if (widget.bottom + topOffset > view) {
            topOffset = view - widget.bottom;
        }
        if (widget.top + topOffset < 0) {
            topOffset = -widget.top;
        }
    }
}
