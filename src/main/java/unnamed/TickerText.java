/*
 * Scrolls one string at a time horizontally across a one-line widget, cycling through an array of
 * texts. layout measures the current text and places it just past the right edge. Each advance
 * moves it left by scrollSpeed until it has fully left the widget, then loads the next text and
 * starts over, and paintItem draws it at the current offset.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TickerText extends Widget {
    private String text;
    private String[] texts;
    private int textIndex;
    private int scrollOffset;
    private int textWidth;
    private Font font;
    private int color;
    private int scrollSpeed;

    public void layout(int maxWidth, int maxHeight) {
        if (this.font == null) {
            // Falls back to a small, plain, proportional font when no style supplied one.
            this.font = Font.getFont(0x40, 0, 8);
        }
        this.textWidth = this.font.stringWidth(this.text);
        this.contentWidth = maxWidth;
        this.contentHeight = this.font.getHeight();
        // Starting at -contentWidth puts the text's left edge at the right border; e.g. width 100
        // draws it at offsetX + 100.
        this.scrollOffset = -this.contentWidth;
    }

    public void paintItem(int offsetX, int offsetY, int maxWidth, int maxHeight, Graphics g) {
        int x = offsetX - this.scrollOffset;
        g.setColor(this.color);
        g.setFont(this.font);
        g.drawString(this.text, x, offsetY, 0x14);
    }

    public String getTypeName() {
        return "ticker";
    }

    public void applyStyle(ItemInfo info) {
        this.font = info.font;
        this.color = info.color;
        super.applyStyle(info);
    }

    public boolean advance() {
        // The text has fully scrolled off once scrollOffset reaches its width; the index then
        // wraps to 0 after the last text.
        if (this.scrollOffset < this.textWidth) {
            this.scrollOffset += this.scrollSpeed;
        } else {
            this.scrollOffset = -this.contentWidth;
            ++this.textIndex;
            if (this.textIndex >= this.texts.length) {
                this.textIndex = 0;
            }
            this.text = this.texts[this.textIndex];
            this.textWidth = this.font.stringWidth(this.text);
        }
        return true;
    }
}
