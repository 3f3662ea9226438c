/*
 * A screen that collects widgets into the inherited content list and, when a handler is set,
 * delivers queued widgets to it. addItem and its helpers return the new widget's index, which
 * getItem accepts. queueItem buffers widgets, and refreshIfChanged hands them to handler.onWidget
 * in queue order before the base class polls the screen.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Form extends BaseScreen {

    public WidgetListener handler;
    private ItemList pendingItems;

    public Form(String title) {
        this(title, null, null);
    }

    public Form(String title, ItemInfo style) {
        this(title, null, style);
    }

    public Form(String title, Widget[] widgets, ItemInfo style) {
        super(title, style, true);
        if (widgets != null) {
            for (int i = 0; i < widgets.length; ++i) {
                Widget item = widgets[i];
                content.add(item);
            }
        }
    }

    public int addItem(Widget item) {
        content.add(item);
        return content.getCount() - 1;
    }

    /**
     * The style is applied before the widget joins the list.
     */
    public int addItem(Widget item, ItemInfo itemStyle) {
        item.applyStyle(itemStyle);
        content.add(item);
        return content.getCount() - 1;
    }

    public int addText(String text, ItemInfo itemStyle) {
        return this.addItem(new TextItem(null, text, itemStyle));
    }

    public int addText(String text) {
        return this.addItem(new TextItem(null, text));
    }

    public int addImage(Image image, ItemInfo itemStyle) {
        return this.addItem(new ImageItem(null, image, 0, null, itemStyle));
    }

    public Widget getItem(int index) {
        return content.itemAt(index);
    }

    public String getTypeName() {
        return "form";
    }

    /**
     * Widgets queued while handler is null are ignored, not kept for later.
     */
    public void queueItem(Widget item) {
        if (this.handler != null) {
            if (this.pendingItems == null) {
                this.pendingItems = new ItemList();
            }

            this.pendingItems.add(item);
        }

    }

    /**
     * Removing from the front keeps queue order. Because the size is checked on each pass, widgets
     * that onWidget queues in the meantime are delivered too.
     */
    public void flushPending() {
        if (this.pendingItems != null && this.handler != null) {
            while (this.pendingItems.size() > 0) {
                Widget item = (Widget) this.pendingItems.remove(0);
                this.handler.onWidget(item);
            }
        }

    }

    public boolean refreshIfChanged() {
        // Pending items are delivered before the screen is polled.
        if (this.handler != null && this.pendingItems != null && this.pendingItems.size() > 0) {
            this.flushPending();
        }

        return super.refreshIfChanged();
    }
}
