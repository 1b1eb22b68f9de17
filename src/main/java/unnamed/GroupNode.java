/*
 * Wraps one content widget in a frame. update copies the content's size to the group. draw paints
 * the content shifted by the group's position, clipped to the group's right and bottom edges, then
 * moved by offsetX and offsetY.
 */
package unnamed;

public final class GroupNode extends Widget {

    public Screen owner;
    public Widget content;
    public int offsetX;
    public int offsetY;
    public boolean hidden;
    public boolean enabled;
    public boolean locked;
    public Screen parent;
    private Rect savedBounds;
    private Rect tempBounds;

    /**
     * Starts with no parent; enabled takes the argument.
     */
    public GroupNode(final boolean enabled) {
        super();
        this.offsetX = 0;
        this.offsetY = 0;
        this.hidden = false;
        this.enabled = false;
        this.locked = false;
        this.parent = null;
        this.tempBounds = new Rect(0, 0, 0, 0);
        this.enabled = enabled;
    }

    /**
     * A group built with a parent screen always has enabled set.
     */
    public GroupNode(final Screen parent) {
        super();
        this.offsetX = 0;
        this.offsetY = 0;
        this.hidden = false;
        this.enabled = false;
        this.locked = false;
        this.parent = null;
        this.tempBounds = new Rect(0, 0, 0, 0);
        this.parent = parent;
        this.enabled = true;
    }

    public final void update() {
        if (this.content != null) {
            this.content.update();
            super.bounds.width = this.content.bounds.width;
            super.bounds.height = this.content.bounds.height;
        }
    }

    /**
     * content.bounds holds coordinates relative to the group; it is replaced by the shared
     * tempBounds only while drawing and restored afterwards. Example: a group at x 10 with width
     * 100 and content at x 5 with width 200 give x 15 and width min(215, 110) minus 15, which is
     * 95.
     */
    public final void draw(final Canvas2 canvas) {
        if (this.content != null) {
            this.savedBounds = this.content.bounds;
            this.tempBounds.x = (short)(super.bounds.x + this.content.bounds.x);
            this.tempBounds.y = (short)(super.bounds.y + this.content.bounds.y);
            this.tempBounds.width = (short)(((this.tempBounds.x + this.content.bounds.width < super.bounds.x + super.bounds.width) ? (this.tempBounds.x + this.content.bounds.width) : (super.bounds.x + super.bounds.width)) - this.tempBounds.x);
            this.tempBounds.height = (short)(((this.tempBounds.y + this.content.bounds.height < super.bounds.y + super.bounds.height) ? (this.tempBounds.y + this.content.bounds.height) : (super.bounds.y + super.bounds.height)) - this.tempBounds.y);
            // Offsets are added after clipping, so they move the content without changing the
            // clipped size.
            this.tempBounds.x += this.offsetX;
            this.tempBounds.y += this.offsetY;
            this.content.bounds = this.tempBounds;
            this.content.draw(canvas);
            this.content.bounds = this.savedBounds;
        }
    }
}
