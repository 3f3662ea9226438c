/*
 * The text and the edit limits are kept between edits. handleKey builds a fresh TextBox on each
 * FIRE, and commandAction reads it back on OK and then shows the owning screen again. Font and
 * colour come from applyStyle, so a style must be applied before layout or paint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * One-line text field. It shows its text in a box; FIRE edits it in a full-screen TextBox with
 * the given size and constraints, OK keeps the new text, and either command returns to the form.
 */
public class InputField extends Widget implements CommandListener {
    private String text;
    private int maxSize;
    private int constraints;
    private TextBox textBox;
    private Font font;
    private int color;

    /**
     * maxSize and constraints are passed unchanged to each TextBox that handleKey builds.
     */
    public InputField(String label, String text, int maxSize, int constraints, ItemInfo style) {
        super(label, 0, 3, style);
        this.text = text;
        this.maxSize = maxSize;
        this.constraints = constraints;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        repaint();
    }

    public String getTypeName() {
        return "textfield";
    }

    public void applyStyle(ItemInfo info) {
        super.applyStyle(info);
        font = info.font;
        color = info.color;
    }

    public void layout(int firstLineWidth, int lineWidth) {
        contentWidth = lineWidth;
        // One font line plus 2 px above and below, matching the 2 px text inset in paintItem.
        contentHeight = font.getHeight() + 4;
    }

    public void paintItem(int x, int y, int leftBorder, int rightBorder, Graphics g) {
        g.setColor(color);
        // drawRect covers width + 1 pixels, so the -1 keeps the frame inside the content area.
        g.drawRect(x, y, contentWidth - 1, contentHeight - 1);
        if (text != null) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // Long text is cut at the frame, and the caller's clip is restored afterwards.
            g.clipRect(x + 2, y, contentWidth - 4, contentHeight);
            g.setFont(font);
            g.drawString(text, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public boolean handleKey(int keyCode, int gameAction) {
        if (gameAction != Canvas.FIRE) {
            return false;
        }
        textBox = new TextBox(label, text, maxSize, constraints);
        textBox.addCommand(FormStyles.okCommand);
        textBox.addCommand(FormStyles.cancelCommand);
        textBox.setCommandListener(this);
        FormStyles.display.setCurrent(textBox);
        return true;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == FormStyles.okCommand) {
            setText(textBox.getString());
        }
        // Cancel also ends here and leaves the text unchanged.
        FormStyles.display.setCurrent(getOwner());
    }
}
