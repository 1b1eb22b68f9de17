/*
 * Paints a CompactString through an AnimSprite at the widget's top-left corner. Width comes from
 * the renderer's measure of the text and height from its getCount, and both are refreshed by
 * setText and update. With no renderer, the size is left unchanged and nothing is painted. If
 * Sprite.needsClear is set, the doubled screen area is cleared first.
 */
package unnamed;

public class LabelWidget extends Widget {
private  AnimSprite     renderer;
private  CompactString  text;
private  boolean	        visible;

    public LabelWidget (AnimSprite renderer, CompactString text) {
      this.visible = true;

	      this.renderer = renderer;

	      this.setText (text);
    }

    public final void update () {
    if (this.renderer != null) {
        super.bounds.width  = this.renderer.measure (this.text);
        super.bounds.height = this.renderer.getCount ();
    }
    }

    public final void setText (CompactString text) {
	this.text = text;

	this.update ();
    }

    public void draw (Canvas2 g) {
	if (!this.visible)
	    return;

	if (Sprite.needsClear) {
	    g.clearRect (0, 0, (GameView.screenWidth << 1), (GameView.screenHeight << 1));
	    Sprite.needsClear = false;
	}

	if (this.renderer != null)
	    this.renderer.paint (g, this.text, super.bounds.x, super.bounds.y, GameView.clip);
    }
}
