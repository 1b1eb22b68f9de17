package unnamed;

final class SelectionBar extends LabelWidget {
private  int     tint;
private  boolean selected;

    public SelectionBar (boolean selected, CompactString text, int tint) {
	      super (selected? FrontEndScreen.whiteFont : FrontEndScreen.blackFont, text);

	      this.tint = tint;
	      this.selected = selected;
    }

    public final void draw (Canvas2 g) {
      // A selected bar widens by 10 mapped units on each side, an idle one by 6.
      int extra = this.selected? GameView.mapX (10) : GameView.mapX (6);

      if (!this.selected) {
	  if (Sprite.needsClear) {
	      g.clearRect (0, 0, (GameView.screenWidth << 1), (GameView.screenHeight << 1));
	      Sprite.needsClear = false;
	  }

	  // The fill colour is the tint with bits 0x70 cleared in each RGB byte, which darkens it.
	  // For example, 0xF0F0F0 becomes 0x808080. The outline is drawn in the tint itself.
	  g.setColor (tint & (~0x00707070));
	  g.drawShape (bounds.x - extra, bounds.y, bounds.width + extra * 2, bounds.height, this.bounds.height << 1, this.bounds.height);
	  g.setColor (tint);
	  g.fillTriangle (bounds.x - extra, bounds.y, bounds.width + extra * 2, bounds.height, this.bounds.height << 1, this.bounds.height);
      }

      // The label text is always drawn, and it goes on top of the bar.
      super.draw (g);
    }
}
