/*
 * Shows one block of text as a widget: update pushes the widget's bounds into an inner TextArea,
 * lays it out and takes back its content size, while draw, when visible, moves the text and paints
 * it.
 */
package unnamed;

public final class AnimatedActor extends Widget
{
	
	private TextArea body;
	private boolean visible = true;
	
	public AnimatedActor(int align, AnimSprite font, CompactString text)
	{
		
		super();

		this.body = new TextArea();
		this.body.alignment = align;
		this.body.fixedLineHeight = font.getCount();
		this.body.appendText(font, text);
		
	}
	
	public final void update()
	{
		this.body.bounds.x = super.bounds.x;
		this.body.bounds.y = super.bounds.y;
		this.body.bounds.width = super.bounds.width;
		this.body.bounds.height = super.bounds.height;
		this.body.onUpdate();
		// The fitted size becomes the layout size passed in on the next update.
		super.bounds.width = this.body.contentBounds.width;
		super.bounds.height = this.body.contentBounds.height;
	}
	
	/**
	 * Only the position is synced here; the size comes from the last update.
	 */
	public final void draw(Canvas2 output)
	{
		if (this.visible)
		{
			this.body.bounds.x = super.bounds.x;
			this.body.bounds.y = super.bounds.y;
			this.body.draw(output);
		}
	}

}
