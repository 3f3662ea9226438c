package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Base for items that draw and handle keys themselves, with the hooks of lcdui's CustomItem:
 * paint gets a translated and clipped Graphics, the four directions go to keyPressed and FIRE to
 * handleKey(int).
 */
public abstract class CustomWidget extends Widget {

    public CustomWidget(String label, ItemInfo style) {
        // Kind 3 makes the item focusable, since ItemGroup focuses any item whose kind is not 0.
        super(label, 0, 3, style);
    }

    public abstract void paint(Graphics g, int w, int h);

    /**
     * The content width for the given height (-1: any).
     */
    public abstract int getItemWidth(int height);

    /**
     * The content height for the given width (-1: any).
     */
    public abstract int getViewHeight(int width);

    /**
     * A direction key (game action UP, DOWN, LEFT or RIGHT); returns true when it was used.
     */
    public boolean keyPressed(int direction, int viewWidth, int viewHeight, int[] visibleRect) {
        // False leaves the key to the enclosing ItemGroup, which then moves the focus or scrolls.
        return false;
    }

    public void handleKey(int keyCode) {
    }

    /**
     * Called when the item loses the focus.
     */
    public void focusLost() {
    }

    public int toGameAction(int keyCode) {
        BaseScreen owner = getOwner();
        // Without an owner screen every key maps to 0, which matches no game action.
        return owner == null ? 0 : owner.getGameAction(keyCode);
    }

    public void repaint(int x, int y, int w, int h) {
        // The rectangle is ignored, and the whole item repaints.
        repaint();
    }

    public String getTypeName() {
        return "customitem";
    }

    public void layout(int firstLineWidth, int lineWidth) {
        // -1 asks for the unconstrained size, so the given line widths do not limit the item.
        contentWidth = getItemWidth(-1);
        contentHeight = getViewHeight(-1);
    }

    public void paintItem(int x, int y, int leftBorder, int rightBorder, Graphics g) {
        // The clip is saved first because clipRect only narrows it. It is restored after the
        // translate is undone, because the saved values are in untranslated coordinates.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.translate(x, y);
        g.clipRect(0, 0, contentWidth, contentHeight);
        paint(g, contentWidth, contentHeight);
        g.translate(-x, -y);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public boolean handleKey(int keyCode, int gameAction) {
        if (gameAction == Canvas.FIRE) {
            handleKey(keyCode);
            return true;
        }
        if (gameAction == Canvas.UP || gameAction == Canvas.DOWN || gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
            // The visible rectangle is always the whole content, 0, 0, width, height.
            return keyPressed(gameAction, contentWidth, contentHeight, new int[] {0, 0, contentWidth, contentHeight});
        }
        return false;
    }

    public void loseFocus(ItemInfo style) {
        // The base class restores its style first, then the subclass hook runs.
        super.loseFocus(style);
        focusLost();
    }
}
