/*
 * A form control with two modes: with an options array it cycles through those strings, and with
 * none it holds a level from 0 to 10 drawn as a bar. init measures the box once, from the widest
 * option plus two arrow images, and getItemWidth and getViewHeight hand that size to the layout.
 * keyPressed moves selectedIndex, calls notifyChanged and repaints only its own box. paint draws
 * arrows at both ends and the selected option or the bar between them.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceItem extends CustomWidget {

    /**
     * 64 is Font.FACE_PROPORTIONAL; the zeros are STYLE_PLAIN and SIZE_MEDIUM.
     */
    private final Font font = Font.getFont(64, 0, 0);
    private String[] options;
    /**
     * This is an index into options, or the bar level 0 to 10 when options is null.
     */
    public int selectedIndex;
    private int boxWidth;
    private int boxHeight;

    /**
     * Every instance shares this image, and only the first init loads it.
     */
    public static Image arrowImage;
    private int firstHint, secondHint;
    private boolean focused = false;

    public ChoiceItem(String title, String[] options, int firstHint, int secondHint) {
        super(title, FormStyles.formItemStyle);
        this.init(title, options, firstHint, secondHint);
    }

    /**
     * Width is the widest option plus two arrows and 4 pixels: options 30 and 42 pixels wide with
     * an 8-pixel arrow give 42 + 16 + 4 = 62. Height is the font height, raised to the arrow
     * height if that is taller.
     */
    public void init(String title, String[] options, int firstHint, int secondHint) {
        if (arrowImage == null) {
            try {
                arrowImage = Image.createImage("/ss.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.options = options;
        this.boxWidth = 0;
        if (this.options != null) {
            for (int index = 0; index < this.options.length; ++index) {
                int textWidth = 0;
                int textOffset = 0;
                textWidth = this.font.stringWidth(this.options[index]);
                this.boxHeight = this.font.getHeight();
                if (textWidth > this.boxWidth) {
                    this.boxWidth = textWidth;
                }
            }
        } else {
            this.boxWidth = 50;
        }

        if (arrowImage.getHeight() > this.boxHeight) {
            this.boxHeight = arrowImage.getHeight();
        }

        this.boxWidth += arrowImage.getWidth() * 2 + 4;
        this.firstHint = firstHint;
        this.secondHint = secondHint;
    }

    public void paint(Graphics graphics, int width, int height) {
        graphics.setColor(9155558);
        graphics.fillRoundRect(0, 0, width, height - 1, 3, 3);
        // Anchor 6 is VCENTER | LEFT for the left arrow. The next call anchors its copy with 10,
        // VCENTER | RIGHT, against the right edge.
        graphics.drawImage(arrowImage, 0, height / 2, 6);
        MauMau.drawRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, width - 1, height / 2, 10);
        if (this.options != null) {
            // This clamps an index left over from a longer list: index 4 after a re-init with 3
            // options becomes 2.
            if (this.selectedIndex >= this.options.length) {
                this.selectedIndex = this.options.length - 1;
            }

            graphics.setFont(this.font);
            graphics.setColor(0);
            // Anchor 17 is TOP | HCENTER, which centres the translated text in the box.
            graphics.drawString(MenuItem.translate(this.options[this.selectedIndex]), (width) / 2, 0, 17);
        } else {
            // Without options the value is drawn as a bar
            int barY = height / 2 - arrowImage.getHeight() / 2 + 2;
            // Level 0 draws a 1-pixel bar and level 10 a 51-pixel one, both starting just right of
            // the left arrow.
            graphics.fillRect(arrowImage.getWidth() + 1, barY, this.selectedIndex * 5 + 1, 7);
        }

    }

    /**
     * Each takes the other axis as its argument: the height for a width, the width for a height.
     */
    public int getViewHeight(int unused) {
        return this.boxHeight;
    }

    public int getItemWidth(int unused) {
        return this.boxWidth;
    }

    /**
     * Actions 2 and 5 match Canvas.LEFT and Canvas.RIGHT. In option mode they wrap around the
     * list; in bar mode they stop at 0 and 10 but still notify. The method returns true only for
     * those two actions.
     */
    public boolean keyPressed(int action, int viewWidth, int viewHeight, int[] visibleRect) {
        if (!focused) {
            focused = true;
        }

        boolean unhandled = true;
        if (this.options != null) {
            switch (action) {
                case 2:
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = this.options.length - 1;
                    }

                    unhandled = false;
                    notifyChanged();
                    break;
                case 5:
                    ++this.selectedIndex;
                    if (this.selectedIndex >= this.options.length) {
                        this.selectedIndex = 0;
                    }

                    unhandled = false;
                    notifyChanged();
            }
        } else {
            switch (action) {
                case 2:
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                    }

                    unhandled = false;
                    notifyChanged();
                    break;
                case 5:
                    if (this.selectedIndex < 10) {
                        ++this.selectedIndex;
                    }

                    unhandled = false;
                    notifyChanged();
            }
        }

        // Only this widget's own box is repainted, not the whole screen.
        if (!unhandled) {
            this.repaint(0, 0, this.boxWidth, this.boxHeight);
        }

        return !unhandled;
    }

    /**
     * This repaints only when keyPressed had set focused, so repeated focus losses cost nothing.
     */
    public void focusLost() {
        if (focused) {
            focused = false;
            this.repaint(0, 0, this.boxWidth, this.boxHeight);
        }

    }
}
