/*
 * A widget that shows wrapped text. layout splits text into lines with TextUtils.wrapText and sets
 * contentWidth and contentHeight, and paintItem then draws those lines, so layout must have run
 * since the text was last set. setText invalidates the widget to get a new layout. applyStyle
 * takes the colour and font from the style.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextItem extends Widget {

    public String text;
    public String[] lines;
    public int color;
    public Font font;

    public TextItem(String label, String text) {
        this(label, text, 0);
    }

    public TextItem(String label, String text, ItemInfo navigator) {
        this(label, text, 0, navigator);
    }

    public TextItem(String label, String text, int kind) {
        this(label, text, kind, null);
    }

    public TextItem(String label, String text, int kind, ItemInfo navigator) {
        super(label, 0, kind, navigator);
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    /**
     * A null text also drops the old lines; otherwise the old lines stay until the next layout.
     */
    public void setText(String text) {
        this.text = text;
        if (text == null) {
            this.lines = null;
        }

        this.invalidate();
    }

    /**
     * Each line advances y by the font height plus lineSpacing. Anchors 24, 17 and 20 are TOP
     * combined with RIGHT, HCENTER and LEFT.
     */
    public void paintItem(int x, int y, int width, int height, Graphics graphics) {
        if (this.text != null) {
            graphics.setFont(font);
            graphics.setColor(color);
            int stringHeight = font.getHeight();
            int lineOffset = stringHeight + lineSpacing;
            int htmlHack = 0;
            if (centered) {
                htmlHack = width + (height - width) / 2;
            }

            for (int y2 = 0; y2 < lines.length; ++y2) {
                String line = lines[y2];
                if (rightAligned) {
                    graphics.drawString(TextUtils.plain(line), height, y, 24);
                } else if (centered) {
                    graphics.drawString(TextUtils.plain(line), htmlHack, y, 17);
                } else {
                    graphics.drawString(TextUtils.plain(line), x, y, 20);
                }

                x = width;
                y += lineOffset;
            }
        }

    }

    /**
     * The first line may be narrower than the rest, because the two widths go separately to
     * wrapText. Height leaves no spacing after the last line: 3 lines of a 12-pixel font with
     * 2-pixel spacing give 3 * 14 - 2 = 40. Width is that of the widest line.
     */
    public void layout(int firstLineWidth, int lineWidth) {
        // A font set by applyStyle is kept; only a missing one falls back to the default.
        if (this.text != null && this.font == null) {
            this.font = Font.getDefaultFont();
        }

        if (this.text == null) {
            this.contentHeight = 0;
            this.contentWidth = 0;
        } else {
            String[] lines = TextUtils.wrapText(this.text, this.font, firstLineWidth, lineWidth);
            int stringHeight = this.font.getHeight();
            this.contentHeight = lines.length * (stringHeight + this.lineSpacing) - this.lineSpacing;
            int maxWidth = 0;

            for (int i = 0; i < lines.length; ++i) {
                String line = lines[i];
                int stringWidth = this.font.stringWidth(line);
                if (stringWidth > maxWidth) {
                    maxWidth = stringWidth;
                }
            }

            this.contentWidth = maxWidth;
            this.lines = lines;
        }
    }

    public void applyStyle(ItemInfo navigator) {
        super.applyStyle(navigator);
        this.color = navigator.color;
        this.font = navigator.font;
    }

    /**
     * Kind 2 gives "button", kind 1 gives "a" and anything else gives "p".
     */
    public String getTypeName() {
        if (this.kind == 2) {
            return "button";
        } else {
            return this.kind == 1 ? "a" : "p";
        }
    }
}
