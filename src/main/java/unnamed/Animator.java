package unnamed;

import javax.microedition.lcdui.Graphics;

// Plays frame sequences of a TileMap
public final class Animator {

    private TileMap tileMap;
    // Mirroring and the choice of image cache, passed to the renderer
    private boolean flipH;
    private boolean useAltImages;
    /**
     * The value -1 means no sequence has been chosen yet; setSequence must be called before update
     * or draw touches the tile map.
     */
    private int currentAnimation = -1;
    private int currentFrame = 0;
    private int elapsed = 0;
    private boolean playing = false;
    private boolean looping = false;
    /**
     * lastFrame is -1 until draw has shown a frame, so the first frame's time can be reset in
     * update.
     */
    private int lastFrame;
    private boolean finished = false;

    public Animator() {
        this(null, false);
    }

    public Animator(TileMap map, boolean useAltImages) {
        tileMap = map;
        flipH = false;
        this.useAltImages = useAltImages;
        lastFrame = -1;
    }

    public final void update(int timeMillis) {
        // Update time current animation has been active
        elapsed += timeMillis;

        // Elapsed time keeps building up while stopped, but it is reset whenever the sequence
        // changes or the frame advances.
        if (!playing) {
            return;
        }

        // getLayerTime gives the time limit of the current frame; at most one frame is advanced per
        // update, however large timeMillis is.
        if (elapsed > tileMap.getLayerTime(currentAnimation, currentFrame)) {
            // If nothing has been drawn since the sequence started, the clock restarts instead of
            // skipping the first frame before it is seen.
            if (lastFrame == -1) {
                // We just started this animation, ignore the timing for the
                // first frame
                elapsed = 0;
                return;
            }

            currentFrame++;

            // A non-looping sequence stops on its last frame; a looping one wraps to frame 0. For
            // example, with 4 tiles it stops at frame 3.
            if (currentFrame >= tileMap.getLayerCount(currentAnimation)) {
                if (looping)
                    currentFrame = 0;
                else {
                    currentFrame = tileMap.getLayerCount(currentAnimation) - 1;
                    playing = false;
                }
            }

            elapsed = 0;
        }
    }

    public final void setSequence(int index, boolean restart, boolean loop) {
        // Asking again for the same sequence without restart keeps the current frame and timer,
        // and only clamps an out-of-range frame.
        if (restart || (currentAnimation != index)) {
            // Switch sequence and reset the timer on the first frame
            currentAnimation = index;
            currentFrame = 0;
            elapsed = 0;
            lastFrame = -1;
        } else {
            if (currentFrame >= tileMap.getLayerCount(currentAnimation)) {
                currentFrame = 0;
            } else {
                if (currentFrame < 0) {
                    currentFrame = tileMap.getLayerCount(currentAnimation) - 1;
                }
            }
        }

        playing = true;
        looping = loop;
    }

    public final void draw(Graphics canvas, int x, int y) {
        tileMap.drawTiles(canvas, currentAnimation, currentFrame, x, y,
                flipH, useAltImages, true);
        // Records that a frame was actually drawn, which lets update start advancing.
        lastFrame = currentFrame;
    }

    public final int getAnimation() {
        return currentAnimation;
    }

    public final int getFrame() {
        return currentFrame;
    }

    public final boolean isPlaying() {
        return playing;
    }

    // stop the animation
    public final void stop(boolean reset) {
        playing = false;
    }

    // set flip mirrored
    public final void setMirrored(boolean mirrored) {
        flipH = mirrored;
    }
}
