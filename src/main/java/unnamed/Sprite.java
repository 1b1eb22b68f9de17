package unnamed;

import java.util.Vector;

/**
 * Frame rectangles for one sprite, kept flat in frameData with a fixed stride per frame, plus the
 * images the frames are cut from. Frames may share one image or pick one per frame through
 * imageIndex.
 */
public final class Sprite {

    /* NOTES:
    In order to get the index you need in the frames array we take (frameNum * stride) to get
    to the start of the frame's data, and then to ensure we are in the perfect spot when reading
    we take (frameNum * stride) + component, where component is one number for each component of the
    frame's data.
    Flag 2 marks a sprite that has trim data.
    */
    private static boolean dirty = false;
    /**
     * Flags field
     */
    private byte flags;
    /**
     * Will hold the total amount of frames this sprite has
     */
    public int frameCount;
    /**
     * Holds the information about the sprite's frames
     */
    private short[] frameData;
    /**
     * The stride in which the frame info is stored
     */
    private byte stride;
    /**
     * List of internal names
     */
    public Vector names = new Vector();
    /**
     * An array of images on which the sprite resides
     */
    public GameImage[] images;
    /**
     * An array of indexes to get the correct image in our images array
     */
    public byte[] imageIndex;
    /**
     * Only one clip buffer needed since this is not reentrant
     */
    private static int[] clipBuffer = new int[4];
    /**
     * Only one clip buffer tmp
     */
    private static int[] clipRect = new int[4];
    /**
     * Static flag variable for use in Screen - Command rendering.  Indicates
     * that at least one screen done with its rendering set the flag, and that
     * clearing is therefore necessary.
     */
    public static boolean needsClear = false;

    /**
     * Initializes different arrays according to the passed values
     *
     * @param flags       specifies some information about the sprite
     * @param frameCount  how many frames there will be
     * @param imageAmount how many images the animation uses
     */
    public final void init(byte flags, int frameCount, int imageAmount) {

        this.flags = flags;

        this.frameCount = frameCount;

        // Flag 2 adds four trim shorts per frame, so the stride is 8 instead of 4. Frame 3 with
        // trim starts at index 24; without trim it starts at 12.
        stride = (this.flags & 2) != 0 ? (byte) 8 : (byte) 4;

        frameData = new short[this.frameCount * stride];

        // imageIndex stays null for a single image, and getImage then falls back to images[0] for
        // every frame.
        if (imageAmount > 1) {
            imageIndex = new byte[this.frameCount];
        }
        images = new GameImage[imageAmount];

    }

    /**
     * Get the trim left value
     *
     * @param frameNum the index of the frame you wish to get data for
     * @return trim_x / trim_left
     */
    public final short getLeft(int frameNum) {
        // With trim data, left and top live in slots 6 and 7. Without it, slots 2 and 3 are
        // returned, and those hold the source width and height.
        if ((flags & 2) != 0) {
            return frameData[(frameNum * stride) + 6];
        }

        return frameData[(frameNum * stride) + 2];
    }

    /**
     * Get the trim top value
     *
     * @param frameNum the index of the frame you wish to get data for
     * @return trim_y / trim_top
     */
    public final short getTop(int frameNum) {
        if ((flags & 2) != 0) {
            return frameData[(frameNum * stride) + 7];
        }

        return frameData[(frameNum * stride) + 3];
    }

    /**
     * Get the source left value
     *
     * @param frameNum the index of the frame you wish to get data for
     * @return src_x / src_left
     */
    private short getSrcLeft(int frameNum) {
        return frameData[(frameNum * stride)];
    }

    /**
     * Get the source top value
     *
     * @param frameNum the index of the frame you wish to get data for
     * @return src_y / src_top
     */
    private short getSrcTop(int frameNum) {
        return frameData[(frameNum * stride) + 1];
    }

    /**
     * Get the source width value
     *
     * @param frameNum the index of the frame you wish to get data for
     * @return src_w / src_right
     */
    private short getSrcWidth(int frameNum) {
        return frameData[(frameNum * stride) + 2];
    }

    /**
     * Get the source height value
     *
     * @param frameNum the index of the frame you wish to get data for
     * @return src_h / src_bottom
     */
    private short getSrcHeight(int frameNum) {
        return frameData[(frameNum * stride) + 3];
    }

    /**
     * Puts frame data into it's corresponding spot in the trim array
     *
     * @param frame     what frame are you asking
     * @param src_left  value for src_left
     * @param src_top   value for src_top
     * @param src_right value for src_right
     * @param src_bot   value for src_bot
     * @param trim_x    value for trim_x
     * @param trim_y    value for trim_y
     * @param trim_left value for trim_left
     * @param trim_top  value for trim_top
     */
    public final void setFrame(int frame, int src_left, int src_top,
                               int src_right, int src_bot, int trim_x, int trim_y,
                               int trim_left, int trim_top) {

        // Values are narrowed to short, so anything outside -32768..32767 wraps.
        frameData[(frame * stride)] = (short) src_left;
        frameData[(frame * stride) + 1] = (short) src_top;
        frameData[(frame * stride) + 2] = (short) src_right;
        frameData[(frame * stride) + 3] = (short) src_bot;
        // Slots 4 to 7 exist only when flag 2 gave an 8-wide stride. Writing them for a 4-wide
        // sprite would overwrite the next frame or run past the array.
        if ((2 & flags) != 0) {
            // Is it supposed to be trimmed?
            frameData[(frame * stride) + 4] = (short) trim_x;
            frameData[(frame * stride) + 5] = (short) trim_y;
            frameData[(frame * stride) + 6] = (short) trim_left;
            frameData[(frame * stride) + 7] = (short) trim_top;
        }
    }

    /**
     * Adds a name for an image, if the name already exists the original name index
     * is returned instead
     *
     * @return index in which the name is located in the names vector
     */
    public final int addName(String name) {
        int i;
        // Duplicate names are stored once, so the names index is also the images index that
        // imageIndex points to.
        if ((i = indexOfName(name)) == -1) {
            i = names.size();
            names.addElement(name);
        }

        return i;
    }

    /**
     * Gets the index of certain string in the names vector
     *
     * @param name (String) String you want to search in case it exists
     * @return index int specifying the index in which the string was found,
     * in case it wasn't found then -1
     */
    public final int indexOfName(String name) {
        int i = 0;

        while (i < names.size()) {
            // Names are never null here, since a null element would throw; a null argument simply
            // matches nothing.
            if (((String) names.elementAt(i)).equals(name)) {
                return i;
            }
            i++;
        }

        return -1;
    }

    /**
     * Assumes imageIndex holds only valid indexes into images.
     */
    private GameImage getImage(int frameNum) {
        if (imageIndex == null) {
            return images[0];
        }

        return images[imageIndex[frameNum]];
    }

    /**
     * Attempts to load an image and creates a trim array compatible with the
     * values of the image, i.e: src_left etc. will point to the full image
     * (0,0,image.width,image.height))
     *
     * @param resource image resource to be loaded
     * @return This sprite with just 1 image
     */
    public static Sprite loadSprite(String resource) {
        Sprite sprite = new Sprite();
        // The leading slash is stripped so the stored name matches the form ImageBank compares
        // against, which is "/" + name.
        if (resource.startsWith("/")) {
            resource = resource.substring(1, resource.length());
        }
        sprite.addName(resource);
        // One frame, one image and no trim, so the stride is 4 and imageIndex stays null.
        sprite.init((byte) 0, (byte) 1, (byte) 1);

        sprite.images[0] = ImageBank.loadImage("/" + resource);

        // A failed load still leaves a valid zero-size frame, and the paint methods return early
        // on a null image.
        if (sprite.images[0] != null) {
            sprite.setFrame(0, 0, 0, sprite.images[0].getWidth(), sprite.images[0].getHeight(), 0,
                    0, 0, 0);
        } else {
            sprite.setFrame(0, 0, 0, 0, 0, 0,
                    0, 0, 0);
        }
        return sprite;
    }

    /**
     * Release's the memory held by the sprite
     */
    public final void releaseImages() {
        // Only the references are dropped; the names stay, so loadImages can reload the images
        // later.
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }

    /**
     * Loads all images to be used by this sprite and stores them in the image array
     */
    public final void loadImages() {
        // Assumes images has at least as many slots as there are names, since name i loads into
        // slot i.
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            if (images[i] == null) {
                images[i] = ImageBank.loadImage("/" + name);
            }
        }
    }

    /**
     * Paints a frame to the screen given its x y coordinates
     *
     * @param frame (int) The frame number to be rendered
     * @param x     (int) x position on screen to paint
     * @param y     (int) y position on screen to paint
     */
    public final void drawFrame(Canvas2 g, int frame, int x, int y) {
        if ((2 & flags) != 0) {
            // The inner flag test always passes inside this block. The draw position moves by
            // trim_x and trim_y from slots 4 and 5.
            x += (flags & 2) != 0 ? frameData[(frame * stride) + 4]
                    : 0;
            y += (flags & 2) != 0 ? frameData[(frame * stride) + 5]
                    : 0;
        }

        // prepare clip buffer once instead of for each frame paint
        clipBuffer[0] = GameView.clip.x;
        clipBuffer[1] = GameView.clip.y;
        clipBuffer[2] = GameView.clip.width;
        clipBuffer[3] = GameView.clip.height;

        // The static buffers mean this path must not run at the same time on two threads.
        paintClipped(g, frame, x, y, clipBuffer);
    }

    /**
     * Paints a single frame from the sprite.
     * <p/>
     * Nothing is drawn when the frame lies fully outside the view clip. The source image data is
     * clipped to the containing image data.
     * <p/>
     * set flip to 0 for no inversion
     */
    public final void drawFrame(Canvas2 g, int frameNum, int x, int y, int flip) {
        try {
            if (getImage(frameNum) == null) {
                return;
            }

            // do the rendering and clipping in one fell swoop.
            // this code checks for full out-of-bounds-ness.
            if ((x + getSrcWidth(frameNum)) > GameView.clip.x
                    && (x - GameView.clip.x) < GameView.screenWidth) {
                if ((y + getSrcHeight(frameNum)) > GameView.clip.y
                        && (y - GameView.clip.y) < GameView.screenHeight) {
                    if (needsClear) {
                        // The deferred screen clear runs only just before the first frame that
                        // actually draws, and then resets the flag.
                        g.clearRect(0, 0, GameView.screenWidth << 1, GameView.screenHeight << 1);
                        needsClear = false;
                    }

                    // Limits the source rectangle to the image edge, so the drawn width is
                    // min(left + width, imageWidth) - left. With left 40, width 30 and an image 64
                    // wide, 24 columns are drawn.
                    int mx = (getSrcLeft(frameNum) + getSrcWidth(frameNum)) < getImage(frameNum)
                            .getWidth() ? (getSrcLeft(frameNum) + getSrcWidth(frameNum))
                            : getImage(frameNum).getWidth();

                    int my = (getSrcTop(frameNum) + getSrcHeight(frameNum)) < getImage(frameNum)
                            .getHeight() ? (getSrcTop(frameNum) + getSrcHeight(frameNum))
                            : getImage(frameNum).getHeight();

                    mx -= getSrcLeft(frameNum);

                    my -= getSrcTop(frameNum);

                    g.drawSprite(getImage(frameNum), getSrcLeft(frameNum), getSrcTop(frameNum),
                            mx, my, flip, x, y, 0x14);
                } else {
                    // out of bounds y
                }
            } else {
                // out of bounds x
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Paints a single frame from the sprite.
     * <p/>
     * The source image data is clipped to the containing image data, then converted to screen-space
     * and intersected with the given clip region before being fed to the rendering routine.
     *
     * @param clip 0 = x, 1 = y, 2 = width, 3 = height
     */
    public final void paintClipped(Canvas2 g, int frameNum, int x, int y, int[] clip) {
        try {
            if (getImage(frameNum) == null) {
                return;
            }

            // do the rendering and clipping in one fell swoop.
            clipRect[0] = x > clip[0] ? x : clip[0];
            clipRect[1] = y > clip[1] ? y : clip[1];

            int mx = (getSrcLeft(frameNum) + getSrcWidth(frameNum)) < getImage(frameNum)
                    .getWidth() ? (getSrcLeft(frameNum) + getSrcWidth(frameNum))
                    : getImage(frameNum).getWidth();

            int my = (getSrcTop(frameNum) + getSrcHeight(frameNum)) < getImage(frameNum)
                    .getHeight() ? (getSrcTop(frameNum) + getSrcHeight(frameNum))
                    : getImage(frameNum).getHeight();

            mx -= getSrcLeft(frameNum);
            my -= getSrcTop(frameNum);

            // The right edge is the smaller of the two right edges, minus the left. Frame x 10,
            // width 50 and clip 0..40 give a width of 30.
            clipRect[2] = ((x + mx) < (clip[0] + clip[2]) ? (x + mx) : (clip[0] + clip[2]))
                    - clipRect[0];
            clipRect[3] = ((y + my) < (clip[1] + clip[3]) ? (y + my) : (clip[1] + clip[3]))
                    - clipRect[1];

            // An empty or negative overlap draws nothing.
            if (clipRect[2] > 0 && clipRect[3] > 0) {
                if (needsClear) {
                    g.clearRect(0, 0, (GameView.screenWidth << 1), (GameView.screenHeight << 1));
                    needsClear = false;
                }

                // The source origin moves by the same amount the destination was clipped, so the
                // visible part stays aligned.
                g.drawSprite(getImage(frameNum), getSrcLeft(frameNum) + (clipRect[0] - x),
                        getSrcTop(frameNum) + (clipRect[1] - y), clipRect[2], clipRect[3], 0, clipRect[0], clipRect[1],
                        0x14);
            }
        } catch (Exception e) {
            return;
        }
    }

}
