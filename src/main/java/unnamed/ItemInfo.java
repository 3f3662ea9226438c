/*
 * Holds one item's style: margins, padding, spacing, layout, color, font, a background style, a
 * border painter and a name, all fixed at construction. Further properties live in two parallel
 * arrays, keys and values. The four getters scan keys in order and return the value at the first
 * matching position, typed as String, Object, Integer or Boolean, or null when keys is null or
 * nothing matches.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class ItemInfo {
    public final ItemStyle background;
    public final Painter border;
    public final String name;
    public final Font font;
    public final int color;
    public final int paddingLeft;
    public final int paddingTop;
    public final int paddingRight;
    public final int paddingBottom;
    public final int lineSpacing;
    public final int labelPadding;
    public final int marginLeft;
    public final int marginTop;
    public final int marginRight;
    public final int marginBottom;
    public final int layout;
    private final short[] keys;
    private final Object[] values;
    public static final Boolean TRUE = new Boolean(true);
    public static final Boolean FALSE = new Boolean(false);

    /**
     * Margins and padding come in left, right, top, bottom order, unlike the field declarations,
     * so callers must match this order; keys and values are stored without copying, and values
     * must be at least as long as keys.
     */
    public ItemInfo(int marginLeft, int marginRight, int marginTop, int marginBottom, int paddingLeft, int paddingRight, int paddingTop, int paddingBottom, int lineSpacing, int labelPadding, int layout, int color, Font font, ItemStyle background, Painter border, String name, short[] keys, Object[] values) {
        super();
        this.marginLeft = marginLeft;
        this.marginRight = marginRight;
        this.marginTop = marginTop;
        this.marginBottom = marginBottom;
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
        this.paddingTop = paddingTop;
        this.paddingBottom = paddingBottom;
        this.lineSpacing = lineSpacing;
        this.labelPadding = labelPadding;
        this.layout = layout;
        this.color = color;
        this.font = font;
        this.background = background;
        this.border = border;
        this.name = name;
        this.values = values;
        this.keys = keys;
    }

    /**
     * A matched null value throws, since toString is called on it.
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
     * A matched value that is not an Integer throws ClassCastException; getBoolean behaves the
     * same way for a value that is not a Boolean.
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
