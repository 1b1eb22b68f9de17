/*
 * Before drawing its child, the border clears the screen if Sprite.needsClear is set. It then
 * issues clipRect calls across the main layout's width: one around its bounds with a one-pixel
 * margin after colour 0x00000000, then two-pixel strips just above and below after 0x00ffffff.
 */
package unnamed;

final class FrameBorder extends Widget {
    public final void draw (Canvas2 g) {
	if (Sprite.needsClear) {
	    g.clearRect (0, 0, (GameView.screenWidth << 1), (GameView.screenHeight << 1));
	    Sprite.needsClear = false;
	}

	short width = FrontEndScreen.mainLayout.bounds.width;

	g.setColor (0x00000000);
	g.clipRect (0, this.bounds.y - 1, width, this.bounds.height + 2);
	g.setColor (0x00ffffff);
	
	g.clipRect (0, this.bounds.y - 1 - 2, width, 2);
	g.clipRect (0, this.bounds.y + this.bounds.height + 1, width, 2);

	if (this.child != null) {
	    this.child.draw (g);
	}
    }
}
