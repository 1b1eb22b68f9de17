package unnamed;

/**
 * Wraps a CharCodec image handle. Every call binds the image first because CharCodec works on one
 * bound image at a time.
 */
public final class AnimSprite {

    /**
     * The animation image
     */
    public Object image = null;

    /**
     * Stored clip values
     */
    private static int oldX = 0, oldY = 0, oldW = 0, oldH = 0;

    /**
     * Creates an anim sprite instance by loading it's image and rff (just the anim data)
     */
    public AnimSprite(String res) {
        Object decoded;
        // Both the .rff data and the .png are loaded from the resource root by the same base name.
        byte[] rff = App.loadBytes("/" + res + ".rff"), png;
        decoded = CharCodec.decodeImage(png = App.loadBytes("/" + res + ".png"), 0, png.length);
        image = CharCodec.createFont(decoded, rff);
    }

    /**
     * Shares the same image handle rather than loading it again.
     */
    public AnimSprite(AnimSprite other) {
        this.image = other.image;
    }

    /**
     * @return the amount of frames in the image
     */
    public final short getCount() {
        CharCodec.bindFont(image);
        return (short) CharCodec.charHeight();
    }

    /**
     * How much space this needs to paint
     *
     * @param animation The animation to be measure
     * @return short with the width required to paint this animation
     */
    public final short measure(CompactString animation) {
        CharCodec.bindFont(image);
        return (short) CharCodec.stringWidth(animation);
    }

    /**
     * Paints this animation to screen
     *
     * @param g         graphics object in which it should be painted
     * @param animation the string defining which animation to run, and at which
     *                  speed.
     * @param x         x coordinate at which the image should be painted
     * @param y         y coordinate at which the image should be painted
     * @param clipRect  clipping region for the animation!
     */
    public final void paint(Canvas2 g, CompactString animation, int x, int y, Rect clipRect) {

        // An empty animation returns before any graphics state is read or changed.
        if (animation.length() == 0) {
            return;
        }
        // The four values go into the fields in a crossed order: clip Y into oldX, clip width into
        // oldY, clip X into oldW, and color into oldH. These are then passed to clearRect.
        oldX = g.getClipY();
        oldY = g.getClipWidth();
        oldW = g.getClipX();
        oldH = g.getColor();

        g.clearRect(clipRect.x, clipRect.y, clipRect.width,
                clipRect.height);

        CharCodec.bindFont(image);
        CharCodec.drawText(animation, x, y, 0x14);

        g.clearRect(oldX, oldY, oldW, oldH);
    }

}
