package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Thin wrapper over an LCDUI Image. Its size getters throw if no image has been set.
 */
public final class GameImage {

    /**
     * Internal image representation
     */
    Image image;

    /**
     * Set's this GameImage's internal image
     *
     * @param image by specifying a Image instance
     */
    public final void setImage(Object image) {
        // The cast throws ClassCastException for anything that is not an Image.
        this.image = (Image) image;
    }

    /**
     * Gets the graphics object of this internal Image
     *
     * @return a graphics object instance corresponding to this image
     */
    public final Canvas2 getGraphics() {
        // Each call wraps the image's Graphics in a new CanvasGraphics.
        final CanvasGraphics canvas = new CanvasGraphics();
        canvas.setTarget(image.getGraphics());
        return canvas;
    }

    /**
     * @return the width of this image
     */
    public final int getWidth() {
        return image.getWidth();
    }

    /**
     * @return the height of this image
     */
    public final int getHeight() {
        return image.getHeight();
    }

}
