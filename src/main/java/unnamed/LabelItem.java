package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Focusable text with an optional icon beside it, left of the text or, right to left, at the right
 * border. List rows and a popup's closed view are label items.
 */
public class LabelItem extends TextItem {
    public Image icon;
    public boolean fixedSize;
    public int iconMargin = 2;
    public boolean rightToLeft;

    public LabelItem(String text, Image image, ItemInfo style) {
        // Kind 3 with no label makes the item focusable.
        super(null, text, 3, style);
        this.icon = image;
    }

    public void setImage(Image image) {
        this.icon = image;
        invalidate();
    }

    /**
     * Graphics.RIGHT (8) puts the icon at the right border.
     */
    public void setAlignment(int alignment) {
        // Any other alignment, including LEFT and HCENTER, keeps the icon on the left.
        rightToLeft = alignment == Graphics.RIGHT;
    }

    /**
     * Kind 0 makes the row unfocusable in an ItemGroup.
     */
    public void setKind(int kind) {
        this.kind = kind;
    }

    public void layout(int firstLineWidth, int lineWidth) {
        if (icon == null) {
            super.layout(firstLineWidth, lineWidth);
            return;
        }
        // A 100 px line with a 16 px icon leaves 82 px for the text. The content is then the text
        // width plus 18.
        int iconWidth = icon.getWidth() + iconMargin;
        super.layout(firstLineWidth - iconWidth, lineWidth - iconWidth);
        contentWidth += iconWidth;
        // The height is the taller of the text and the icon.
        if (contentHeight < icon.getHeight()) {
            contentHeight = icon.getHeight();
        }
    }

    public void paintItem(int x, int y, int leftBorder, int rightBorder, Graphics g) {
        if (icon != null) {
            int iconWidth = icon.getWidth() + iconMargin;
            if (rightToLeft) {
                // Right to left, the icon takes the right border and only rightBorder narrows, so
                // the text still starts at x.
                g.drawImage(icon, rightBorder, y, Graphics.TOP | Graphics.RIGHT);
                rightBorder -= iconWidth;
            } else {
                g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
                x += iconWidth;
                leftBorder += iconWidth;
            }
        }
        super.paintItem(x, y, leftBorder, rightBorder, g);
    }
}
