/*
 * Draws the single shared static image with its top-left corner at the given point, after first
 * switching the card engine's background to 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Drawable extends ItemStyle
{
    public static Image image;
    
    public void paint(final int x, final int y, final int w, final int h, final Graphics graphics) {
        CardGameEngine.switchBackground((byte)0);
        graphics.drawImage(Drawable.image, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    static {
        Drawable.image = null;
    }
}
