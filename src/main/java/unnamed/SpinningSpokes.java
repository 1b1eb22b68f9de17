/*
 * Draws an animated spinner that advances its angle by App.frameDelta on every draw. It clears its
 * bounds and sets Sprite.needsClear, so the next label or border drawn clears the whole screen. It
 * then fills nine wedges about its centre with GraphicsUtils.fillRegion, and finally centres and
 * draws its child.
 */
package unnamed;

final class SpinningSpokes extends Widget {
private  int angle = 0;
private  int spokes = 9;
         int color  = 0xF30A5D;

    public final void draw (Canvas2 g) {
	g.clearRect (super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
	Sprite.needsClear = true;

	g.setColor (this.color);

	this.angle += App.frameDelta;

	// Angles wrap within 16777216. Each wedge spans 16777216 / 18 = 932067 and the next one starts
	// two spans on, so wedges and gaps alternate evenly.
	int spokeAngle = (16777216 / (this.spokes<<1));

	int endAngle = spokeAngle + (angle * 12);
	int startAngle = (angle * 12);

	// keep both angles inside 0..16777216
	while (endAngle < 0)
	    endAngle += 16777217;

	while (endAngle > 16777216)
	    endAngle -= 16777217;

	while (startAngle < 0)
	    startAngle += 16777217;

	while (startAngle > 16777216)
	    startAngle -= 16777217;

	int xmid = super.bounds.x + super.bounds.width / 2;
	int ymid = super.bounds.y + super.bounds.height / 2;
	
	for (int t = 0; t < this.spokes; t++) {
	    // Adding 4194304, a quarter of the range, turns sine into the x component.
	    int x1 = (FixedMath.sine (startAngle + 4194304)        * super.bounds.width );	    	    
	    int y1 =  FixedMath.sine (startAngle)                  * super.bounds.height;
	    	    
	    int x2 = (FixedMath.sine (endAngle + 4194304)        * super.bounds.width );	    	    
	    int y2 =  FixedMath.sine (endAngle)                  * super.bounds.height;

	    // Shifting the magnitude makes negative values round toward zero, as positive ones do:
	    // -70000 gives -1, where a plain shift gives -2.
	    x1 = (x1 < 0 ? -(-x1>>16) : (x1>>16));
	    x2 = (x2 < 0 ? -(-x2>>16) : (x2>>16));
	    y1 = (y1 < 0 ? -(-y1>>16) : (y1>>16));
	    y2 = (y2 < 0 ? -(-y2>>16) : (y2>>16));

	    GraphicsUtils.fillRegion (g, xmid, ymid, xmid + x1, ymid + y1, xmid + x2, ymid + y2);

	    endAngle += spokeAngle << 1;
	    startAngle += spokeAngle << 1;

	    while (endAngle < 0)
		endAngle += 16777217;

	    while (endAngle > 16777216)
		endAngle -= 16777217;

	    while (startAngle < 0)
		startAngle += 16777217;

	    while (startAngle > 16777216)
		startAngle -= 16777217;
	}

	if (super.child != null) {
	    super.child.bounds.x = (short)(super.bounds.x + (super.bounds.width  - super.child.bounds.width ) / 2);
	    super.child.bounds.y = (short)(super.bounds.y + (super.bounds.height - super.child.bounds.height) / 2);

	    super.child.draw (g);
	}
    }
}
