package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Immutable style record. Extra properties are parallel keys/values arrays that are searched
 * linearly, with the first matching key winning.
 */
public class ItemInfo {
    public final ItemStyle style;
    public final Painter action;
    public final String label;
    public final Font font;
    public final int anchor;
    public final int maxWidth;
    public final int height;
    public final int originY;
    public final int paddingLeft;
    public final int paddingTop;
    public final int paddingRight;
    public final int paddingBottom;
    public final int marginTop;
    public final int marginLeft;
    public final int marginRight;
    public final int itemCount;
    private final short[] keys;
    private final Object[] values;
    public static final Boolean TRUE = new Boolean(true);
    public static final Boolean FALSE = new Boolean(false);

    public ItemInfo(int paddingBottom, int marginLeft, int marginTop, int marginRight, int maxWidth, int originY, int height, int paddingLeft, int paddingTop, int paddingRight, int itemCount, int anchor, Font font, ItemStyle itemStyle, Painter painter, String label, short[] keys, Object[] values) {
        super();
        this.paddingBottom = paddingBottom;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.maxWidth = maxWidth;
        this.originY = originY;
        this.height = height;
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.itemCount = itemCount;
        this.anchor = anchor;
        this.font = font;
        this.style = itemStyle;
        this.action = painter;
        this.label = label;
        this.values = values;
        this.keys = keys;
    }

    /**
     * Returns null when there are no keys or no match. A matching key with a null value throws on
     * toString.
     */
    public String getString(int key) {
        if (this.keys == null) {
            return null;
        }
        for (int i = 0; i < this.keys.length; i++) {
            if (this.keys[i] == key) {
                return this.values[i].toString();
            }
        }
        return null;
    }

    public Object getObject(int key) {
        if (this.keys == null) {
            return null;
        }
        for (int i = 0; i < this.keys.length; i++) {
            if (this.keys[i] == key) {
                return this.values[i];
            }
        }
        return null;
    }

    /**
     * The cast throws ClassCastException if the stored value is not an Integer.
     */
    public Integer getInteger(int key) {
        if (this.keys == null) {
            return null;
        }
        for (int i = 0; i < this.keys.length; i++) {
            if (this.keys[i] == key) {
                return (Integer)this.values[i];
            }
        }
        return null;
    }

    public Boolean getBoolean(int key) {
        if (this.keys == null) {
            return null;
        }
        for (int i = 0; i < this.keys.length; i++) {
            if (this.keys[i] == key) {
                return (Boolean)this.values[i];
            }
        }
        return null;
    }
}
