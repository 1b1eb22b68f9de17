/*
 * Base element with full-screen bounds, an optional child, and update and draw hooks that do
 * nothing.
 */
package unnamed;

public class Widget {
    public Rect bounds = new Rect(0, 0, GameView.screenWidth, GameView.screenHeight);
    public Widget child = null;

    public void update() {
    }

    public void draw(Canvas2 canvas) {
    }
}
