/*
 * A widget that shows one frame of a Sprite sheet. The constructor and update copy the sheet's
 * getLeft and getTop values for that frame into the widget's width and height. draw paints the
 * frame at the bounds position, clipped to GameView's current clip, then centers and draws any
 * child. A frame of -1, or one at or beyond frameCount, paints nothing and leaves the bounds
 * unchanged.
 */
package unnamed;

public final class FrameSprite extends Widget {
    public int frame = 0;
    public Sprite sheet;
    /**
     * Scratch array shared by every draw call to pass the clip as x, y, width, height without
     * allocating.
     */
    private static int[] clipBounds = new int[4];

    public FrameSprite(Sprite sheet, int frame) {
        this.sheet = sheet;
        this.frame = frame;
        update();
    }

    public final void update() {
        if (this.sheet != null && this.frame != -1 && this.sheet.frameCount > this.frame) {
            super.bounds.width = this.sheet.getLeft(this.frame);
            super.bounds.height = this.sheet.getTop(this.frame);
        }
    }

    public final void draw(Canvas2 g) {
        clipBounds[0] = GameView.clip.x;
        clipBounds[1] = GameView.clip.y;
        clipBounds[2] = GameView.clip.width;
        clipBounds[3] = GameView.clip.height;
        if (this.sheet != null && this.frame != -1 && this.frame < this.sheet.frameCount) {
            this.sheet.paintClipped(g, this.frame, super.bounds.x, super.bounds.y, clipBounds);
        }
        // The child's position is recomputed on each draw, so it follows the sprite. Example: a
        // 100-wide sprite and a 40-wide child put the child 30 pixels in; a wider child gets a
        // negative offset.
        if (super.child != null) {
            // Centers the child inside this sprite's bounds
            super.child.bounds.x = (short)(super.bounds.x + (super.bounds.width - super.child.bounds.width) / 2);
            super.child.bounds.y = (short)(super.bounds.y + (super.bounds.height - super.child.bounds.height) / 2);
            super.child.draw(g);
        }
    }
}
