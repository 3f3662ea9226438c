/*
 * A tree node holding one data object, a parent link and an ordered Vector of child nodes.
 */
package unnamed;

import java.util.Vector;

public class TreeNode {

    private Object data;

    private TreeNode parent;

    private Vector children; /*objetos TreeNode*/
    /**
     * Each addChild raises this, so it equals children.size() as long as children changes only
     * there.
     */
    private int childCount;

    public TreeNode() {
        data = null;
        parent = null;

        children = new Vector();
        childCount = 0;
    }

    public TreeNode(TreeNode parent, Object data) {
        this.data = data;
        this.parent = parent;

        children = new Vector();
        childCount = 0;
    }

    public int getChildCount() {
        return childCount;
    }

    public TreeNode getParent() {
        return parent;
    }

    public TreeNode getChild(int index) {
        return (TreeNode) children.elementAt(index);
    }

    public Object getData() {
        return data;
    }

    /**
     * This does not set the child's parent; use the two-argument constructor or setParent for
     * that.
     */
    public void addChild(TreeNode child) {
        children.addElement(child);
        childCount++;
    }

    public void setParent(TreeNode p) {
        parent = p;
    }

    /**
     * Prints the child count on the first line, then the data's own text, or a placeholder when
     * data is null.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append(" Filhos: ");
        buf.append(childCount);
        buf.append("\n");

        if (getData() != null)
            buf.append(getData().toString());
        else
            buf.append(" sem dados ");

        return buf.toString();
    }
}
