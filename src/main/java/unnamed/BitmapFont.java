package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;

/**
 * Game text font. A .bmf resource holds the text colour (int rgb) and the lcdui face, style and
 * size (one byte each) to draw with. A missing or unreadable resource gives a small proportional
 * font in white, so load never fails.
 */
public class BitmapFont {
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int color = 0xffffff;

    public static BitmapFont load(String path) {
        BitmapFont bitmapFont = new BitmapFont();
        try {
            // A missing resource yields a null stream, so the first read throws. The catch below
            // then keeps the defaults.
            DataInputStream in = new DataInputStream(bitmapFont.getClass().getResourceAsStream(path));
            int color = in.readInt();
            Font font = Font.getFont(in.readByte(), in.readByte(), in.readByte());
            in.close();
            // The fields change only after every read succeeds, so a short file leaves both
            // defaults. The mask drops the top byte of the int.
            bitmapFont.color = color & 0xffffff;
            bitmapFont.font = font;
        } catch (Exception ex) {
        }
        return bitmapFont;
    }

    public TextLayout layout(String text) {
        return new TextLayout(text, font, color);
    }
}
