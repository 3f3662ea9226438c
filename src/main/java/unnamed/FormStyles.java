/*
 * Holds the form widgets' static style sheet as ItemInfo constants, a Hashtable of registered
 * styles, an image cache and shared UI globals: the current screen, Display, poll thread, and OK
 * and Cancel commands. findStyleForComponent builds lookup keys from a widget's owner screen, its
 * parent and its style name. It falls back to the plain name and then to defaultStyle, and it
 * writes the result back into styleByName so that the next lookup hits the first key.
 * findStyleForItem resolves a whole screen by its name alone.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class FormStyles {
    /**
     * Created by loadImage on the first call that has cache set, and null until then; loadImage
     * checks for null before reading it.
     */
    public static Hashtable imageCache;
    /**
     * Font.getFont(0, 0, 0) asks for the system face, plain style and medium size. The styles
     * below that pass style 1 get bold, and formItemSmallStyle's size 8 is the small size.
     */
    public static final Font defaultFont = Font.getFont(0, 0, 0);
    public static final ItemStyle whiteColor = new ColorPainter(0xffffff);
    public static final Painter noBorder = null;
    public static final ItemInfo defaultStyle = new ItemInfo(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0xffffff, defaultFont, whiteColor, noBorder, "default", null, null);
    public static final ItemInfo rightCommandStyle = new ItemInfo(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0xffffff, Font.getFont(0, 0, 0), null, null, "rightcommand", null, null);
    public static final ItemInfo leftCommandStyle = new ItemInfo(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0xffffff, Font.getFont(0, 0, 0), null, null, "leftcommand", null, null);
    public static final ItemInfo infoStyle = new ItemInfo(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0xffffff, Font.getFont(0, 0, 0), null, null, "info", null, null);
    public static final ItemInfo listItemStyle = new ItemInfo(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 3, 0xffffff, Font.getFont(0, 0, 0), null, null, "listitem", null, null);
    public static final ItemInfo titleStyle = new ItemInfo(0, 0, 0, 0, 28, 28, 143, 1, 1, 1, 19, 0xff0000, Font.getFont(0, 1, 0), null, null, "titlestyle", null, null);
    public static final ItemInfo labelStyle = new ItemInfo(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0xffffff, Font.getFont(0, 0, 0), null, null, "labelstyle", null, null);
    public static final ItemInfo labelFocusedStyle = new ItemInfo(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0xff7d39, Font.getFont(0, 0, 0), null, null, "labelfocusedstyle", null, null);
    public static final ItemInfo titleStyleNoTop = new ItemInfo(0, 0, 0, 0, 28, 28, 1, 1, 1, 1, 19, 0xff0000, Font.getFont(0, 1, 0), null, null, "titlestylewithouttop", null, null);
    public static final ItemInfo menuFocusedStyle = new ItemInfo(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0xffffff, Font.getFont(0, 0, 0), new ColorPainter(0xff), null, "menufocused", null, null);
    public static final ItemInfo emptyTitleStyle = new ItemInfo(0, 0, 0, 0, 1, 1, 120, 1, 1, 1, 19, 0xff0000, Font.getFont(0, 1, 0), null, null, "emptytitlestyle", null, null);
    public static final ItemInfo listFocusedStyle = new ItemInfo(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 3, 0xff7d39, Font.getFont(0, 0, 0), null, null, "listfocused", null, null);
    /**
     * The last two arguments are a short key array and an Object value array, which have equal
     * length in every constant here. A value can be another ItemInfo, so a style must be declared
     * below every style it nests: static initializers run in textual order, and a forward
     * reference by simple name does not compile.
     */
    public static final ItemInfo formFocusedStyle = new ItemInfo(0, 0, 0, 0, 1, 1, 0, 0, 1, 1, 1, 0xff7d39, Font.getFont(0, 0, 0), null, null, "formfocused", new short[]{3}, new Object[]{labelFocusedStyle});
    public static final ItemInfo menuItemStyle = new ItemInfo(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0xffffff, Font.getFont(0, 0, 0), new ColorPainter(0x8000ff), null, "menuitem", new short[]{1}, new Object[]{menuFocusedStyle});
    public static final ItemInfo formWithTitleStyle = new ItemInfo(0, 0, 0, 0, 28, 28, 1, 1, 1, 1, 1, 0xffffff, Font.getFont(0, 0, 0), new Drawable(), null, "formwithtitle", new short[]{2, 1, 52, 54, 53, 36, 16, 3}, new Object[]{titleStyle, formFocusedStyle, "/title.png", new Integer(5), new Integer(20), new Integer(0xffffff), new Integer(0x8000ff), labelStyle});
    public static final ItemInfo choiceGroupStyle = new ItemInfo(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 3, 0xffffff, Font.getFont(0, 0, 0), null, null, "choicegroup", new short[]{3, 1}, new Object[]{labelStyle, formFocusedStyle});
    public static final ItemInfo formItemStyle = new ItemInfo(0, 0, 0, 0, 1, 1, 0, 0, 1, 1, 1, 0xffffff, Font.getFont(0, 0, 0), null, null, "formitem", new short[]{3}, new Object[]{labelStyle});
    public static final ItemInfo listWithTitleStyle = new ItemInfo(0, 0, 0, 0, 28, 28, 1, 1, 1, 1, 51, 0xffffff, defaultFont, new Drawable(), null, "listwithtitle", new short[]{2, 52, 54, 53, 36, 16, 1, 3}, new Object[]{titleStyle, "/title.png", new Integer(5), new Integer(20), new Integer(0xffffff), new Integer(0x8000ff), listFocusedStyle, labelStyle});
    public static final ItemInfo formWithoutHeaderStyle = new ItemInfo(0, 0, 0, 0, 28, 28, 1, 1, 1, 1, 1, 0xffffff, Font.getFont(0, 0, 0), new Drawable(), null, "formwithoutheader", new short[]{54, 52, 53, 2, 1, 36, 16, 3}, new Object[]{new Integer(5), "null", new Integer(20), titleStyleNoTop, formFocusedStyle, new Integer(0xffffff), new Integer(0x8000ff), labelStyle});
    public static final ItemInfo formItemSmallStyle = new ItemInfo(0, 0, 0, 0, 1, 1, 0, 0, 1, 1, 1, 0xffff00, Font.getFont(0, 0, 8), null, null, "formitemsmall", new short[]{3}, new Object[]{labelStyle});
    public static final ItemInfo formItemHighlightStyle = new ItemInfo(0, 0, 0, 0, 1, 1, 0, 0, 1, 1, 1, 0xffff00, Font.getFont(0, 0, 0), null, null, "formitemhighlight", new short[]{3}, new Object[]{labelStyle});
    public static final ItemInfo menuStyle = new ItemInfo(0, 0, 10, 0, 1, 1, 1, 1, 1, 1, 0, 0xffffff, Font.getFont(0, 0, 0), null, null, "menu", new short[]{1, 3}, new Object[]{menuFocusedStyle, labelStyle});
    public static final ItemInfo formStyle = new ItemInfo(0, 0, 0, 0, 28, 28, 1, 1, 1, 1, 1, 0xffffff, Font.getFont(0, 0, 0), new Drawable(), null, "form", new short[]{1, 52, 54, 53, 36, 16, 2, 3}, new Object[]{formFocusedStyle, "/title.png", new Integer(5), new Integer(20), new Integer(0xffffff), new Integer(0x8000ff), emptyTitleStyle, labelStyle});
    /**
     * ProgressGauge.applyStyle reads keys 18, 21 and 25 from its style, and there a non-zero value
     * under key 21 selects a solid fill instead of stripes.
     */
    public static final ItemInfo gaugeStyle = new ItemInfo(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0xffffff, Font.getFont(0, 0, 0), null, null, "gauge", new short[]{18, 25, 21, 3}, new Object[]{new Integer(0xff0000), ItemInfo.FALSE, new Integer(1), labelStyle});
    public static final ItemInfo formWithTitleParentStyle = new ItemInfo(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0xffffff, Font.getFont(0, 0, 0), null, null, "formwithtitle p", new short[]{1}, new Object[]{formFocusedStyle});
    public static final ItemInfo formParentStyle = new ItemInfo(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0xffffff, Font.getFont(0, 0, 0), null, null, "form p", new short[]{1}, new Object[]{formFocusedStyle});
    public static final ItemInfo listStyle = new ItemInfo(0, 0, 0, 0, 28, 28, 1, 1, 1, 1, 51, 0xffffff, defaultFont, new Drawable(), null, "list", new short[]{54, 52, 53, 36, 16, 2, 1, 3}, new Object[]{new Integer(5), "/title.png", new Integer(20), new Integer(0xffffff), new Integer(0x8000ff), emptyTitleStyle, listFocusedStyle, labelStyle});
    /**
     * Both this field and defaultStyleAlias refer to the same object as defaultStyle, not to
     * copies.
     */
    public static final ItemInfo fallbackStyle = defaultStyle;
    /**
     * Maps lookup keys to ItemInfo. The static block registers fourteen entries, and
     * findStyleForComponent adds an entry for each full path key it resolves, so the table grows
     * with use. Hashtable rejects null keys and null values.
     */
    public static final Hashtable styleByName = new Hashtable(27);
    public static final ItemInfo defaultStyleAlias;
    public static BaseScreen currentScreen;
    public static Display display;
    public static PollThread pollThread;
    public static final Command okCommand;
    public static final Command cancelCommand;

    static {
        // Styles such as menuStyle or choiceGroupStyle are not registered here; they are reached
        // through their fields, or as values nested inside other styles.
        styleByName.put("0", labelFocusedStyle);
        styleByName.put("1", menuFocusedStyle);
        styleByName.put("2", titleStyle);
        styleByName.put("3", formFocusedStyle);
        styleByName.put("4", labelStyle);
        styleByName.put("5", listFocusedStyle);
        styleByName.put("6", titleStyleNoTop);
        styleByName.put("7", emptyTitleStyle);
        styleByName.put("form", formStyle);
        styleByName.put("gauge", gaugeStyle);
        styleByName.put("formwithtitle p", formWithTitleParentStyle);
        styleByName.put("listitem", listItemStyle);
        styleByName.put("form p", formParentStyle);
        styleByName.put("list", listStyle);
        // Assigned after the table is filled, and it refers to the same object as defaultStyle.
        defaultStyleAlias = defaultStyle;
        // Command types 4 and 3 are the lcdui OK and CANCEL types. The third argument is a
        // priority where a lower number ranks higher, so OK comes before Cancel.
        okCommand = new Command("OK", 4, 2);
        cancelCommand = new Command("Cancel", 3, 3);
    }

    /**
     * Returns the cached image for path if there is one, even when cache is false. Otherwise it
     * loads the resource with Image.createImage, which throws IOException if the resource cannot
     * be read, and stores the image only when cache is true. A failed load stores nothing, so a
     * later call tries again.
     */
    public static Image loadImage(String path, Object ignoredKey, boolean cache) throws IOException {
        Image image;
        if (imageCache != null) {
            image = (Image) imageCache.get(path);
            if (image != null) {
                return image;
            }
        }
        image = Image.createImage(path);
        if (cache) {
            if (imageCache == null) {
                imageCache = new Hashtable();
            }
            imageCache.put(path, image);
        }
        return image;
    }

    /**
     * Tries keys from most to least specific, where O is the owner screen's name, P is the
     * parent's styleName (or its type name when that is null) and C is the widget's styleName. A
     * top-level widget tries O>C, then O C. A widget one level deep tries O>P>C, O C, O*C, P>C and
     * P C. Deeper widgets skip to C alone, which every widget tries last before falling back to
     * defaultStyle.
     */
    public static ItemInfo findStyleForComponent(Widget widget) {
        ItemInfo info = null;
        String componentName = widget.styleName;
        String keysName = widget.getOwner().name;
        StringBuffer buffer = new StringBuffer();
        String key;
        String lookupKey;
        buffer.append(keysName);
        // Example: a top-level widget with styleName p on a screen named form misses form>p, then
        // finds form p, which the static block maps to formParentStyle; form>p is then cached.
        if (widget.parent == null) {
            buffer.append('>').append(componentName);
            key = buffer.toString();
            info = (ItemInfo) styleByName.get(key);
            if (info != null) {
                return info;
            }
            lookupKey = new StringBuffer().append(keysName).append(" ").append(componentName).toString();
            info = (ItemInfo) styleByName.get(lookupKey);
        } else if (widget.parent.parent == null) {
            Widget parent = widget.parent;
            String parentName = parent.styleName;
            if (parentName == null) {
                parentName = parent.getTypeName();
            }
            buffer.append('>').append(parentName).append('>').append(componentName);
            key = buffer.toString();
            info = (ItemInfo) styleByName.get(key);
            if (info != null) {
                return info;
            }
            lookupKey = new StringBuffer().append(keysName).append(" ").append(componentName).toString();
            info = (ItemInfo) styleByName.get(lookupKey);
            if (info == null) {
                lookupKey = new StringBuffer().append(keysName).append("*").append(componentName).toString();
                info = (ItemInfo) styleByName.get(lookupKey);
                if (info == null) {
                    lookupKey = new StringBuffer().append(parentName).append(">").append(componentName).toString();
                    info = (ItemInfo) styleByName.get(lookupKey);
                    if (info == null) {
                        lookupKey = new StringBuffer().append(parentName).append(" ").append(componentName).toString();
                        info = (ItemInfo) styleByName.get(lookupKey);
                    }
                }
            }
        } else {
            // With no key the result is worked out on every call and never cached.
            key = null;
        }
        if (info == null) {
            // componentName must be non-null here, because Hashtable.get throws
            // NullPointerException on a null key.
            info = (ItemInfo) styleByName.get(componentName);
            if (info == null) {
                info = defaultStyle;
            }
        }
        // cache the resolved style under the full path key
        if (key != null) {
            // defaultStyle is cached too, so a path that matched nothing keeps defaultStyle even
            // if a more specific key is registered later.
            styleByName.put(key, info);
        }
        return info;
    }

    /**
     * Looks up the screen's name with no fallback chain and caches nothing. For example, a screen
     * named list gets listStyle, and any unregistered name gets defaultStyle.
     */
    public static ItemInfo findStyleForItem(BaseScreen screen) {
        ItemInfo info = (ItemInfo) styleByName.get(screen.name);
        if (info == null) {
            return defaultStyle;
        }
        return info;
    }
}
