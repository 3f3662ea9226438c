package unnamed;

/**
 * A move on the undo history: besides the move it keeps the pending action before the move and
 * the suit chosen before it, so CardGameEngine.undoMove can restore both.
 */
public class HistoryEntry extends GameMove {
    private int phase;
    private byte suit;

    public HistoryEntry(int type, int color, int phase, byte suit) {
        super(type, color);
        this.phase = phase;
        this.suit = suit;
    }

    public int getPhase() {
        return phase;
    }

    public byte getSuit() {
        return suit;
    }
}
