/*
 * Builds a tree of TreeNode objects under a root created at construction. It keeps a node count
 * that includes the root and an optional cap on that count. addNode links each new node to its
 * parent in both directions and refuses new nodes once the count reaches the cap.
 */
package unnamed;

public class NodeTree
{
    private TreeNode root;
    private int nodeCount;
    /**
     * The default constructor sets -1. Because nodeCount starts at 1 and only grows, that value is
     * never matched and no limit applies.
     */
    private int maxNodes; 
    
    public NodeTree(final int n) {
        this.nodeCount = 1;
        this.maxNodes = n;
        this.root = new TreeNode();
    }
    
    public NodeTree() {
        this.nodeCount = 1;
        this.maxNodes = -1;
        this.root = new TreeNode();
    }
    
    public TreeNode getRoot() {
        return this.root;
    }
    
    public int getNodeCount() {
        return this.nodeCount;
    }
    
    // returns null once the node limit is reached
    public TreeNode addNode(final TreeNode parent, final Object data) {
        // With a cap of 3, for example, two addNode calls succeed and the third returns null.
        if (this.nodeCount == this.maxNodes) {
            return null;
        }
        ++this.nodeCount;
        final TreeNode child = new TreeNode(parent, data);
        // A null parent still creates and counts the node but leaves it detached from the tree.
        if (parent != null) {
            parent.addChild(child);
            child.setParent(parent);
        }
        return child;
    }
    
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("Arvore:\n");
        sb.append(new StringBuffer().append("Num. Nodes: ").append(this.nodeCount).append("\n").toString());
        sb.append(new StringBuffer().append("Num. Max.: ").append(this.maxNodes).append("\n").toString());
        if (this.root == null) {
            sb.append("root = NULL");
        }
        else {
            sb.append(new StringBuffer().append("root = ").append(this.root.toString()).toString());
        }
        return sb.toString();
    }
}
