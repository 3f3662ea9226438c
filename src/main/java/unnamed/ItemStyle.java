package unnamed;

/**
 * Background painter of a style. refresh is polled with the screen and returns true when the
 * background changed and needs a repaint; a still background never does.
 */
public abstract class ItemStyle extends Painter {
    public boolean refresh() {
        // An animated background overrides this; the screen repaints only when it returns true.
        return false;
    }
}
