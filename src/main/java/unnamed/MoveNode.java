/*
 * Mutable holder for one move. It wraps a GameMove, exposing that move's type and color as node
 * first and node second, and adds flags, a target index, four cell values, a cost, a suit, a rank
 * and a visited mark, each read and written through plain accessors.
 */
package unnamed;

public class MoveNode {
    private GameMove nodeData;
    private int flags, targetIndex;
    private int[] cellValues = new int[4];
    private int cost;
    private int suit;
    private int rank;
    private boolean visited;

    public MoveNode() {
        nodeData = new GameMove();
        visited = false;
    }

    // Setter
    public void setNodeFirst(int nodeFirst) {
        nodeData.type = nodeFirst;
    }

    public void setNodeSecond(int nodeSecond) {
        nodeData.color = nodeSecond;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setTargetIndex(int targetIndex) {
        this.targetIndex = targetIndex;
    }

    /**
     * Keeps the caller's array, not a copy, so later changes to it show through. A shorter array
     * makes getCellValue throw for indices past its end.
     */
    public void setCellValues(int[] cellValues) {
        this.cellValues = cellValues;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    public void setSuit(int suit) {
        this.suit = suit;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    // Getter
    public int getNodeFirst() {
        return nodeData.type;
    }

    public int getNodeSecond() {
        return nodeData.color;
    }

    public int getFlags() {
        return flags;
    }

    public int getTargetIndex() {
        return targetIndex;
    }

    public int getCellValue(int index) {
        return cellValues[index];
    }

    public int getCost() {
        return cost;
    }

    public boolean isVisited() {
        return visited;
    }

    public int getSuit() {
        return suit;
    }

    public int getRank() {
        return rank;
    }

    /**
     * Only the wrapped GameMove's text follows the header line; the other fields are not printed.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("MoveNode: \n");
        buffer.append(nodeData.toString());
        return buffer.toString();
    }
}
