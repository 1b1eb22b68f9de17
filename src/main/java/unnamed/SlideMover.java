/*
 * Moves a widget by a fixed offset over a duration, one step per frame. elapsed starts at minus
 * the delay, so the widget stays put until the delay has passed. After that its position follows
 * the interpolated sine table until elapsed exceeds the duration. The final step hands any pending
 * key to the scene manager, removes the mover from it, and snaps the widget to start plus offset.
 */
package unnamed;

public final class SlideMover {
    private int elapsed;
    private int duration;
    private Widget target;
    private int pendingKey;
    private int startX;
    private int startY;
    private int deltaX;
    private int deltaY;

    public SlideMover(int delay, int duration, Widget target, int pendingKey, int deltaX, int deltaY) {
        this.elapsed = -delay;
        this.duration = duration;
        this.target = target;
        // A positive pendingKey is handed to the scene manager's onKey once the slide ends.
        this.pendingKey = pendingKey;
        // The start is captured at construction, so any move of the target before the slide begins
        // is overwritten.
        this.startX = this.target.bounds.x;
        this.startY = this.target.bounds.y;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
    }

    public final void step() {
        this.elapsed += App.frameDeltaMillis;
        if (this.elapsed > this.duration) {
            if (this.pendingKey > 0) {
                SceneManager.instance.onKey(this.pendingKey);
            }
            SceneManager.removeEffect(this);
            this.elapsed = this.duration;
            // The final position comes from start plus delta, not from the curve, so it is exact
            // even when a frame overshoots.
            this.target.bounds.x = (short)(this.startX + this.deltaX);
            this.target.bounds.y = (short)(this.startY + this.deltaY);
        } else if (this.elapsed > 0) {
            // Eased progress factor in 16.16 fixed point
            int curve = FixedMath.sine((int)(((long)this.elapsed << 22) / this.duration));
            // The curve-times-delta product is shifted right by 16 and truncated toward zero.
            // Example: curve 32768 (0.5) and deltaX -40 give -20.
            this.target.bounds.x = (short)(this.startX + (curve * this.deltaX < 0 ? -(-(curve * this.deltaX) >> 16) : curve * this.deltaX >> 16));
            this.target.bounds.y = (short)(this.startY + (curve * this.deltaY < 0 ? -(-(curve * this.deltaY) >> 16) : curve * this.deltaY >> 16));
        }
    }
}
