package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

/**
 * Base of every item. Subclasses size their content in layout and draw it in paintItem; measure
 * and paint add the style around it: margins, paddings, background, label and border. The style
 * given to the constructor is applied only at the first measure, after the subclass's own field
 * initialisers have run; without one it is looked up by the owning screen's name.
 */
public abstract class Widget {
    public BaseScreen screen;
    public Widget parent;
    public String styleName;
    public ItemInfo info;
    public String label;
    // 0 plain, 1 hyperlink, 2 button, 3 interactive; only kinds other than 0 take the focus
    public int kind;
    public ItemList commands;
    public CommandListener2 handler;
    public boolean layoutValid;
    public int contentWidth, contentHeight;
    // the whole item: content, label, paddings, border and margins
    public int prefWidth, prefHeight;
    // y range in the parent container
    public int top;
    public int bottom;
    public int lineSpacing;
    public boolean centered;
    public boolean rightAligned;
    public int labelPadding;
    public int preferredHeight;
    public int fixedWidth;
    public int marginLeft, marginRight, marginTop, marginBottom;
    public int paddingLeft, paddingRight, paddingTop, paddingBottom;
    public int borderWidth;
    // the style before the focus style replaced it; null while not focused
    public ItemInfo unfocusedInfo;
    // set for a screen's content, whose background and border the screen paints itself
    public boolean ignoreBackground;
    /**
     * False until applyStyle first runs; until then info holds only the pending style, or null.
     */
    private boolean styled;
    /**
     * Rebuilt by every applyStyle; null while the label is null or empty.
     */
    private TextItem labelItem;

    public Widget() {
    }

    /**
     * layout is a hint that is not used; the style's layout decides the alignment.
     */
    public Widget(String label, int layout, int kind, ItemInfo style) {
        this.label = label;
        this.kind = kind;
        this.info = style;
    }

    public abstract String getTypeName();

    /**
     * Sets contentWidth and contentHeight for the given widths of the first and further lines.
     */
    public abstract void layout(int firstLineWidth, int lineWidth);

    /**
     * Draws the content only, its first line at x and further lines between the borders.
     */
    public abstract void paintItem(int x, int y, int leftBorder, int rightBorder, Graphics g);

    /**
     * Applies the pending style: the given one, else the one registered for this widget under the
     * owning screen's name, else defaultStyle while no screen owns it.
     */
    void resolveStyle() {
        // Only the first call styles. Later calls keep whatever applyStyle last set, a focus style
        // included.
        if (!styled) {
            ItemInfo style = info;
            if (style == null) {
                if (styleName == null) {
                    // Without a styleName, the type name is used as one.
                    styleName = getTypeName();
                }
                style = getOwner() != null ? FormStyles.findStyleForComponent(this) : FormStyles.defaultStyle;
            }
            applyStyle(style);
        }
    }

    /**
     * The style's layout aligns the content: 1 left, 2 right, 3 centre.
     */
    public void applyStyle(ItemInfo info) {
        this.info = info;
        styled = true;
        layoutValid = false;
        marginLeft = info.marginLeft;
        marginRight = info.marginRight;
        marginTop = info.marginTop;
        marginBottom = info.marginBottom;
        paddingLeft = info.paddingLeft;
        paddingRight = info.paddingRight;
        paddingTop = info.paddingTop;
        paddingBottom = info.paddingBottom;
        lineSpacing = info.lineSpacing;
        labelPadding = info.labelPadding;
        // Only the low two bits count: 3 centres, 2 right-aligns, and any other value leaves the
        // content on the left.
        centered = (info.layout & 3) == Item.LAYOUT_CENTER;
        rightAligned = (info.layout & 3) == Item.LAYOUT_RIGHT;
        // Any border counts as one pixel wide, whatever the border object draws.
        borderWidth = info.border != null ? 1 : 0;
        styleLabel();
    }

    /**
     * The label is a text item above the content, styled by key 3 of the style.
     */
    private void styleLabel() {
        labelItem = null;
        // An empty label gets no label item, so it adds neither height nor lineSpacing.
        if (label != null && label.length() > 0) {
            ItemInfo style = (ItemInfo) info.getObject(3);
            labelItem = new TextItem(null, label, style != null ? style : FormStyles.labelStyle);
        }
    }

    public void setLabel(String label) {
        this.label = label;
        // Before the first measure there is no style to read, and applyStyle picks the label up
        // later.
        if (styled) {
            styleLabel();
        }
        invalidate();
    }

    /**
     * Lays out label and content and returns the whole height, margins included.
     */
    public int measure(int firstLineWidth, int lineWidth) {
        resolveStyle();
        // For example, margins 2+2, paddings 3+3 and a border give 2+2+3+3+2 = 12, so a 240-wide
        // line leaves 228 for the content.
        int insetX = marginLeft + marginRight + paddingLeft + paddingRight + 2 * borderWidth;
        int insetY = marginTop + marginBottom + paddingTop + paddingBottom + 2 * borderWidth;
        int labelWidth = 0;
        if (labelItem != null) {
            // The label sits on its own line, so both of its widths are the full line width less
            // the insets.
            insetY += labelItem.measure(lineWidth - insetX, lineWidth - insetX) + lineSpacing;
            labelWidth = labelItem.prefWidth;
        }
        // Once the insets exceed the given width, layout receives zero or negative widths.
        layout(firstLineWidth - insetX, lineWidth - insetX);
        // The wider of content and label, plus the insets.
        prefWidth = (contentWidth > labelWidth ? contentWidth : labelWidth) + insetX;
        prefHeight = contentHeight + insetY;
        layoutValid = true;
        return prefHeight;
    }

    /**
     * Paints background, label, content (aligned by the style's layout) and border. The
     * background spans the whole width between the borders.
     */
    public void paint(int x, int y, int leftBorder, int rightBorder, Graphics g) {
        if (!layoutValid) {
            // An unmeasured widget is measured against the whole span for both its lines.
            measure(rightBorder - leftBorder, rightBorder - leftBorder);
        }
        int left = leftBorder + marginLeft;
        int right = rightBorder - marginRight;
        int boxY = y + marginTop;
        // prefHeight includes the margins; the box that takes background and border does not.
        int boxHeight = prefHeight - marginTop - marginBottom;
        if (info.background != null && !ignoreBackground) {
            info.background.paint(left, boxY, right - left, boxHeight, g);
        }
        int contentLeft = left + borderWidth + paddingLeft;
        int contentRight = right - borderWidth - paddingRight;
        int contentY = boxY + borderWidth + paddingTop;
        if (labelItem != null) {
            labelItem.paint(contentLeft, contentY, contentLeft, contentRight, g);
            contentY += labelItem.prefHeight + lineSpacing;
        }
        int contentX = contentLeft;
        if (centered) {
            // For example, a 100-pixel span with 60 pixels of content shifts it 20 to the right.
            // Content wider than the span gives a negative shift.
            contentX += (contentRight - contentLeft - contentWidth) / 2;
        } else if (rightAligned) {
            contentX = contentRight - contentWidth;
        }
        paintItem(contentX, contentY, contentLeft, contentRight, g);
        // Painted after the content, so it lies over it. ignoreBackground suppresses border and
        // background alike.
        if (info.border != null && !ignoreBackground) {
            info.border.paint(left, boxY, right - left, boxHeight, g);
        }
    }

    public boolean handleKey(int keyCode, int gameAction) {
        return false;
    }

    /**
     * Polled with the screen; returns true when the widget changed and needs a repaint.
     */
    public boolean update() {
        return false;
    }

    public void show() {
    }

    public void hide() {
    }

    public void addCommand(Command command) {
        if (commands == null) {
            commands = new ItemList();
        }
        commands.add(command);
    }

    /**
     * The screen of the nearest widget up the parent chain that has one, or null.
     */
    public BaseScreen getOwner() {
        Widget widget = this;
        // Stops at the first widget that has a screen; a root without one gives null.
        while (widget.screen == null && widget.parent != null) {
            widget = widget.parent;
        }
        return widget.screen;
    }

    public void repaint() {
        BaseScreen owner = getOwner();
        if (owner != null) {
            owner.requestRepaint();
        }
    }

    public void invalidate() {
        // Every ancestor is marked invalid, and only the root asks for a repaint.
        layoutValid = false;
        if (parent != null) {
            parent.invalidate();
        } else {
            repaint();
        }
    }

    /**
     * A form queues the changed widget for its listener.
     */
    public void notifyChanged() {
        BaseScreen owner = getOwner();
        if (owner instanceof Form) {
            ((Form) owner).queueItem(this);
        }
    }

    /**
     * Focuses the widget: applies the focus style and joins its commands to the screen. Returns
     * the style it had before.
     */
    public ItemInfo gainFocus(ItemInfo focusStyle) {
        resolveStyle();
        // resolveStyle runs first, so this holds the real style and not a still-pending null.
        unfocusedInfo = info;
        applyStyle(focusStyle);
        BaseScreen owner = getOwner();
        if (commands != null && owner != null) {
            // Only a widget with commands of its own is joined to the screen.
            owner.setWidget(this);
        }
        return unfocusedInfo;
    }

    /**
     * Takes the focus away: applies the given style again and removes the widget's commands.
     */
    public void loseFocus(ItemInfo style) {
        // The style given is applied as it is; unfocusedInfo is not read here.
        applyStyle(style);
        unfocusedInfo = null;
        BaseScreen owner = getOwner();
        if (commands != null && owner != null) {
            owner.removeWidget(this);
        }
    }
}
