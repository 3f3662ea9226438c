package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Drawable extends ItemStyle
{
    public static Image image;
    
    public void paint(final int n, final int n2, final int n3, final int n4, final Graphics graphics) {
        // Resets the background before drawing the shared image at the top-left anchor.
        CardGameEngine.switchBackground((byte)0);
        graphics.drawImage(Drawable.image, n, n2, 20);
    }
    
    static {
        Drawable.image = null;
    }
}
