package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text set in a BitmapFont, one line per '\n', measured and drawn from its top-left corner.
 */
public class TextLayout {
    private final String[] lines;
    private final Font font;
    private final int color;
    /**
     * Widest line in pixels, set once in the constructor; it stays 0 if every line measures 0
     * wide.
     */
    private int width;

    public TextLayout(String text, Font font, int color) {
        this.lines = TextUtils.splitByChar(text, '\n');
        this.font = font;
        this.color = color;
        for (int i = 0; i < lines.length; i++) {
            int lineWidth = font.stringWidth(lines[i]);
            if (lineWidth > width) {
                width = lineWidth;
            }
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        // Every line takes one full font height, so three lines of a 12-pixel font give 36.
        return lines.length * font.getHeight();
    }

    public int getLineHeight() {
        return font.getHeight();
    }

    /**
     * Leaves the font and colour of the Graphics as they were.
     */
    public void draw(int x, int y, Graphics g) {
        Font oldFont = g.getFont();
        int oldColor = g.getColor();
        g.setFont(font);
        g.setColor(color);
        for (int i = 0; i < lines.length; i++) {
            // Line i starts i font heights down, which keeps drawing in step with getHeight.
            g.drawString(lines[i], x, y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(oldFont);
        g.setColor(oldColor);
    }
}
