/*
 * Draws a bordered scroll bar whose thumb shows which share of the content is visible. position is
 * held within 0 to maximum minus visible, and draw scales position and visible into the inner
 * track, horizontally when orientation is 1 and vertically otherwise.
 */
package unnamed;

public final class Slider extends Widget {
    private int orientation;
    public int maximum = GameView.screenHeight;
    private int position = 0;
    public int visible = GameView.screenHeight;
    private int borderColor = -5263441;
    private int trackColor = -5263441;
    private int thumbColor = -1;
    private int borderWidth = 1;
    public boolean dirty = true;

    public Slider(int orientation) {
        this.orientation = orientation;
    }

    public final void setPosition(int position) {
        // With maximum 300 and visible 100, a position of 250 becomes 200 and a position of -5
        // becomes 0.
        this.position = position < 0 ? 0 : position > this.maximum - this.visible ? this.maximum - this.visible : position;
    }

    public final void draw(Canvas2 painter) {
        // Draws nothing when the content fits or maximum is zero, which also prevents division by
        // zero below.
        if (this.maximum >= this.visible && this.maximum > 0) {
            painter.clearRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
            Sprite.needsClear = true;
            painter.setColor(this.borderColor);
            // Each pass draws a rectangle one pixel further in on every side, so borderWidth sets
            // the border thickness.
            for (int inset = 0; inset < this.borderWidth; ++inset) {
                painter.drawRect(super.bounds.x + inset, super.bounds.y + inset, super.bounds.width - 1 - (inset << 1), super.bounds.height - 1 - (inset << 1));
            }
            painter.setColor(this.trackColor);
            painter.clipRect(super.bounds.x + this.borderWidth, super.bounds.y + this.borderWidth, super.bounds.width - (this.borderWidth << 1), super.bounds.height - (this.borderWidth << 1));
            painter.setColor(this.thumbColor);
            // the thumb covers the visible share of the track, placed by the current position
            if (this.orientation == 1) {
                // With an inner width of 100, maximum 300, visible 100 and position 150, the thumb
                // starts 50 pixels in and is 33 pixels wide.
                painter.clipRect(super.bounds.x + this.borderWidth + this.position * (super.bounds.width - (this.borderWidth << 1)) / this.maximum, super.bounds.y + this.borderWidth, this.visible * (super.bounds.width - (this.borderWidth << 1)) / this.maximum, super.bounds.height - (this.borderWidth << 1));
            } else {
                painter.clipRect(super.bounds.x + this.borderWidth, super.bounds.y + this.borderWidth + this.position * (super.bounds.height - (this.borderWidth << 1)) / this.maximum, super.bounds.width - (this.borderWidth << 1), this.visible * (super.bounds.height - (this.borderWidth << 1)) / this.maximum);
            }
            this.dirty = true;
        }
    }
}
