package unnamed;

/**
 * A move on the undo history: besides the move it keeps the pending action before the move and
 * the suit chosen before it, so CardGameEngine.undoMove can restore both.
 */
public class HistoryEntry extends GameMove {
    private int pendingAction;
    private byte suit;

    /**
     * pendingAction and suit are the values from before the move, which undoMove puts back.
     */
    public HistoryEntry(int type, int color, int pendingAction, byte suit) {
        super(type, color);
        this.pendingAction = pendingAction;
        this.suit = suit;
    }

    public int getPendingAction() {
        return pendingAction;
    }

    public byte getSuit() {
        return suit;
    }
}
