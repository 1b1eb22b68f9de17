/*
 * Pairs a Sprite with its frame count and derives a box centred on a layout node for one frame.
 */
package unnamed;

final class BrushSet {
public  Sprite sequence;
public  int               frameCount;

    public BrushSet () {
    }

    public BrushSet (Sprite sequence) {
    if (sequence != null) {
    this.sequence = sequence;
    this.frameCount = sequence.frameCount;
    return;
    }

    System.out.println ("brushset has null ImageSequence");

    this.sequence = null;
    this.frameCount = 1;
    }

    /**
     * Writes x, y, width, height, using getLeft and getTop as the extents: a node at (100, 50)
     * with getLeft 20 and getTop 10 gives {90, 45, 20, 10}.
     */
    public final void computeBounds(LayoutNode node, int frameIndex, int[] bounds)
    {
    bounds[0] = node.x - (this.sequence.getLeft(frameIndex) >> 1);
    bounds[1] = node.y - (this.sequence.getTop(frameIndex) >> 1);
    bounds[2] = this.sequence.getLeft(frameIndex);
    bounds[3] = this.sequence.getTop(frameIndex);
    }
}
