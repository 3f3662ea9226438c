/*
 * Content is sized to the image and drawn with its top-left corner at the given point; a null
 * image takes no space and draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows one image, aligned by its style. altText is not used.
 */
public class ImageItem extends Widget {
    private Image image;

    public ImageItem(String label, Image image, int layout, String altText, ItemInfo style) {
        super(label, layout, 0, style);
        this.image = image;
    }

    public String getTypeName() {
        return "img";
    }

    public void layout(int firstLineWidth, int lineWidth) {
        // The offered widths are ignored, so an image wider than the line is neither scaled nor
        // wrapped.
        contentWidth = image == null ? 0 : image.getWidth();
        contentHeight = image == null ? 0 : image.getHeight();
    }

    public void paintItem(int x, int y, int leftBorder, int rightBorder, Graphics g) {
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
