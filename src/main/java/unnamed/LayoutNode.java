package unnamed;

/**
 * A node in a position tree. Each absolute position is the parent's absolute position plus this
 * node's offset.
 */
final class LayoutNode {

    /* the friendly name of this node */
    public String name;

    /* offset of this node from its parent */
    public int offsetX, offsetY;

    /* absolute position, parent position plus offset */
    public int x, y;

    /* whether or not this node renders */
    public boolean visible = true;

    public final boolean isActive() {
        if (!visible) {
            return false;
        }

        // Only the node itself and its direct parent are checked; visibility further up the tree
        // is not considered.
        if (parent == null) {
            return true;
        }
        if (!parent.visible) {
            return false;
        }
        return true;
    }

    /* parent node */
    public LayoutNode parent;
    /* nodes */
    public LayoutNode[] children;
    private int childCount;

    public LayoutNode(String name, int childCount) {
        this.name = name;
        this.childCount = childCount;
        // With childCount 0, children stays null and layout never touches it.
        if (childCount > 0) {
            this.children = new LayoutNode[childCount];
        }
    }

    /**
     * The recursion assumes all childCount slots have been filled before layout runs.
     */
    public final void layout(int x, int y) {
        this.x = x + offsetX;
        this.y = y + offsetY;

        for (int i = 0; i < childCount; i++) {
            children[i].layout(this.x, this.y);
        }
    }
}
