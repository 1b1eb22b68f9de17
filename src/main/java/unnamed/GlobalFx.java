/*
 * Plays frame-based animations of a set of layout parts from packed per-frame data. load or
 * loadImage reads a binary clip table and frame data, a layout text of parts, and a sprite sheet
 * whose "brush" frame backs the renderer. play then selects a clip. update advances time, blends
 * each part's offsets between the current and next frame, scales them, lays out the listed parts
 * and recomputes the bounding box. draw walks the current frame's entries by layer and draws each
 * part's sprite frame.
 */
package unnamed;

final class GlobalFx {
    public boolean interpolating = true; // interpolate between frames
    /**
     * A 16.16 factor: update and getScaledOffset multiply each offset by it and shift the product
     * right by 16.
     */
    public int scale = (int) (1030792151040L / FixedMath.parseFixed("240.0"));
    public ImageBank spriteSheet;
    private BrushSet renderer;
    public LayoutNode[] parts;
    private int[] hiddenParts;
    public ResourceInfo[] clips;
    public int[] frameData;
    private int flags = 0;

    /**
     * Index of the playing clip, or -1 before play, which makes update and draw return at once.
     */
    public int state = -1;
    private int frameCount;
    public int frameRate;
    public int clipMode;

    private int frameHeader;
    private int timeAccumulator;
    private int frameTime;
    private int interpolatedValue;
    /**
     * Passes left before a looping clip stops; set to Short.MAX_VALUE for clips whose kind has the
     * low bit set.
     */
    private short loopsLeft;
    int frameIndex;
    private int nextFrame;

    /**
     * Start of the current and next frame's entries in frameData; the part counts give how many
     * entries follow each start.
     */
    private short frameOffset;
    private short partCount;
    private short nextFrameOffset;
    private short nextPartCount;

    private int minX = 0;
    private int maxX = 0;
    private int minY = 0;
    private int maxY = 0;

    private static int[] boundsBuffer = new int[4];
    private static int[] boundsBuffer2 = new int[4];

    public boolean flipped = false;
    public int palette;
    private boolean sheetSupplied = false;

    // bits 20-27: part index
    private static short getPartIndex(int encoded) {
        return (short) ((encoded >> 20) & 255);
    }

    // bits 10-18: offsetX, bit 19: sign
    public static short getOffsetX(int encoded) {
        // The 10-bit field is two's complement: with the sign bit set, -(~v & 511) - 1 gives -1
        // for 1023 and -512 for 512, so values run from -512 to 511.
        if (((encoded >> 10) & 512) != 0)
            return (short) (-(~(encoded >> 10) & 511) - 1);
        else
            return (short) ((encoded >> 10) & 511);
    }

    // bits 0-8: offsetY, bit 9: sign
    private static short getOffsetY(int encoded) {
        // Decodes the low 10 bits the same way getOffsetX decodes bits 10 to 19.
        if ((encoded & 512) != 0)
            return (short) ((-(~encoded & 511) - 1));
        else
            return (short) (encoded & 511);
    }

    public final void playByName(String name) {
        if (clips == null) return;
        for (int i = 0; i < clips.length; i++) {
            // The first clip whose name matches starts with a loop count of 0; no match leaves the
            // current clip playing.
            if (clips[i].name.compareTo(name) == 0) {
                play(i, (short) 0);
                break;
            }
        }
    }

    public final void play(int clip) {
        play(clip, (short) 0);
    }

    public final void play(int clip, short loops) {
        // An out-of-range clip is ignored and the current clip keeps playing.
        if (clip < 0 || clip >= clips.length) return;

        state = clip;
        frameCount = clips[state].indices.length;
        frameRate = clips[state].frameRate;
        clipMode = clips[state].kind;

        frameIndex = 0;
        timeAccumulator = 0;
        interpolatedValue = 0;
        // frameTime is 0x10000 divided by frameRate, so 16 fps gives 4096 before the stretch by
        // the value parsed from "1.135"; a frameRate of 0 throws ArithmeticException.
        frameTime = 0x10000 / frameRate;

        int multiplier = FixedMath.parseFixed("1.135");
        boolean resultNeg = ((frameTime ^ multiplier) & 0x8000000) != 0;

        if (resultNeg) {
            frameTime = -(int) (((long) -frameTime * multiplier) >> 16);
        } else {
            frameTime = (int) (((long) frameTime * multiplier) >> 16);
        }

        // A clip whose kind has the low bit set loops up to Short.MAX_VALUE times. Otherwise a
        // positive loops count turns looping on for that many extra passes.
        if ((clipMode & 1) != 0) {
            loopsLeft = Short.MAX_VALUE;
        } else {
            if (loops > 0) clipMode |= 1;
            loopsLeft = loops;
        }

        // Loading frame 0 and running update(0) places the parts at once, before any time passes.
        loadFrame(0);
        update(0);
    }

    /**
     * Unlike play(int, short), this sets frameTime without the 1.135 factor.
     */
    public final void setFrameRate(int fps) {
        frameRate = fps;
        frameTime = 0x10000 / frameRate;
    }

    public final int getElapsed() {
        return frameIndex * frameTime + timeAccumulator;
    }

    public final int getDuration() {
        return frameCount * frameTime;
    }

    public final int getHeight() {
        return maxY - minY;
    }

    /**
     * This only acts on a sheet this object built itself, so a sheet passed to loadImage is
     * left alone.
     */
    public final void pause() {
        if (spriteSheet != null && !sheetSupplied)
            spriteSheet.release();
    }

    public final void resume() {
        if (spriteSheet != null && !sheetSupplied)
            spriteSheet.load();
    }

    public final int update(int delta) {
        if (state == -1) return 0;

        // Each whole frameTime in the accumulator advances one frame: with frameTime 4096, a delta
        // of 9000 steps two frames and leaves 808.
        timeAccumulator += delta;
        int result = 0;

        while (timeAccumulator >= frameTime) {
            timeAccumulator -= frameTime;
            result |= loadFrame(frameIndex + 1);
        }

        // The remainder times frameRate is the blend factor toward the next frame, clamped so
        // 0x10000 means fully there; with frameRate 16, 808 gives 12928.
        interpolatedValue = timeAccumulator * frameRate;
        interpolatedValue = interpolatedValue < 0 ? 0 : (interpolatedValue > 0x10000 ? 0x10000 : interpolatedValue);

        for (int i = 0; i < partCount; i++)
            parts[i].visible = interpolating;

        int partSlot;
        for (partSlot = 0; partSlot < partCount; partSlot++) {
            parts[partSlot].offsetX = getScaledOffset(partSlot, parts[partSlot].isActive());
            LayoutNode part = parts[partSlot];
            boolean active = parts[partSlot].isActive();
            int offsetY;
            if (interpolating) {
                int value;
                if (active) {
                    value = FixedMath.lerp(interpolatedValue, getOffsetY(frameData[frameOffset + partSlot]),
                            getOffsetY(frameData[nextFrameOffset + partSlot]));
                } else {
                    value = getOffsetY(frameData[frameOffset + partSlot]);
                }
                int scaled = scale * value;
                // A negative product is shifted as a magnitude so it rounds toward zero: -98304
                // gives -1, where an arithmetic shift would give -2.
                offsetY = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
            } else {
                offsetY = (scale * getOffsetY(frameData[frameOffset + partSlot]) < 0)
                        ? -(-(scale * getOffsetY(frameData[frameOffset + partSlot])) >> 16)
                        : (scale * getOffsetY(frameData[frameOffset + partSlot]) >> 16);
            }
            part.offsetY = offsetY;
        }

        // Runs after every offset is set, so the listed parts lay out with this frame's values.
        for (partSlot = 0; partSlot < hiddenParts.length; partSlot++) {
            parts[hiddenParts[partSlot]].layout(0, 0);
        }

        try {
            // Bounds start inverted so the first measured part sets them. Only entries whose frame
            // index is below renderer.frameCount count, and if none do, getHeight returns -65536.
            minX = 0x10000;
            maxX = 0;
            minY = 0x10000;
            maxY = 0;

            for (int idx = 0; idx < partCount; idx++) {
                short partIdx = getPartIndex(frameData[idx + frameOffset]);
                if (partIdx >= 0 && partIdx < renderer.frameCount) {
                    renderer.computeBounds(parts[idx], partIdx, boundsBuffer);
                    if (boundsBuffer[0] < minX) minX = boundsBuffer[0];
                    if (boundsBuffer[0] + boundsBuffer[2] > maxX) maxX = boundsBuffer[0] + boundsBuffer[2];
                    if (boundsBuffer[1] < minY) minY = boundsBuffer[1];
                    if (boundsBuffer[1] + boundsBuffer[3] > maxY) maxY = boundsBuffer[1] + boundsBuffer[3];
                }
            }
        } catch (Exception e) {}

        // Keeps only the frame header bits, ORed over every frame stepped through in this call.
        frameHeader = result >> 16;
        return result;
    }

    public final int getFlags() {
        return frameHeader;
    }

    private int loadFrame(int frame) {
        int mode = 0;

        // Past the last frame, a looping clip with passes left wraps to 0 and reports 2. Otherwise
        // the offsets move to the next frame already chosen, and it reports 1 with no header.
        if (frame >= frameCount) {
            if ((clipMode & 1) != 0 && loopsLeft > 0) {
                frameIndex = 0;
                mode = 2;
                loopsLeft--;
            } else {
                frameOffset = nextFrameOffset;
                partCount = nextPartCount;
                return 1;
            }
        } else {
            frameIndex = frame;
        }

        // The next frame wraps to 0 only if another pass will follow; otherwise the last frame is
        // its own next frame and the blend holds still. With 3 frames at index 2 and no passes
        // left, nextFrame is 2.
        if (frameIndex + 1 >= frameCount) {
            if ((clipMode & 1) != 0 && loopsLeft > 0) {
                nextFrame = 0;
            } else {
                nextFrame = frameIndex;
            }
        } else {
            nextFrame = frameIndex + 1;
        }

        frameOffset = clips[state].indices[frameIndex];
        partCount = (short) clips[state].partCounts[frameIndex];
        nextFrameOffset = clips[state].indices[nextFrame];
        nextPartCount = (short) clips[state].partCounts[nextFrame];

        // Bit 0 marks the end of the clip, bit 1 a wrap, and the frame's header sits from bit 16
        // up.
        return mode | (clips[state].header[frameIndex] << 16);
    }

    public final int findIndex(String name) {
        for (int i = 0; i < parts.length; i++) {
            // Returns the first part with this name, or -1 if none matches.
            if (name.compareTo(parts[i].name) == 0) return i;
        }
        return -1;
    }

    public final int getScaledOffset(int partIdx, boolean active) {
        if (interpolating) {
            int value;
            if (active) {
                value = FixedMath.lerp(interpolatedValue, getOffsetX(frameData[frameOffset + partIdx]),
                        getOffsetX(frameData[nextFrameOffset + partIdx]));
            } else {
                value = getOffsetX(frameData[frameOffset + partIdx]);
            }
            int scaled = scale * value;
            if (!flipped) {
                return scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
            }
            // Flipping negates the result, and rounding stays toward zero: a product of 98304
            // becomes -1.
            return -scaled < 0 ? -(scaled >> 16) : -scaled >> 16;
        } else {
            return flipped
                    ? ((-scale * getOffsetX(frameData[frameOffset + partIdx])) < 0
                            ? -(-(-scale * getOffsetX(frameData[frameOffset + partIdx])) >> 16)
                            : (-scale * getOffsetX(frameData[frameOffset + partIdx])) >> 16)
                    : ((scale * getOffsetX(frameData[frameOffset + partIdx])) < 0
                            ? -(-(scale * getOffsetX(frameData[frameOffset + partIdx])) >> 16)
                            : (scale * getOffsetX(frameData[frameOffset + partIdx])) >> 16);
        }
    }

    public final void draw(Canvas2 canvas, int x, int y, boolean useColor) {
        if (state == -1) return;

        try {
            // top 4 bits of each entry give the draw layer
            for (int layer = 0; layer < partCount; layer++) {
                // Each pass over the entries draws one layer, so lower layers draw first; entries
                // whose layer is not below partCount are never drawn.
                for (int idx = 0; idx < partCount; idx++) {
                    if (((frameData[idx + frameOffset] >> 28) & 15) != layer) continue;
                    short partIdx = getPartIndex(frameData[idx + frameOffset]);
                    // Entries with frame index 255 are skipped.
                    if (partIdx < renderer.frameCount && partIdx != 255 && partIdx != -1) {
                        LayoutNode part = parts[idx];
                        if (renderer.sequence != null) {
                            // The frame goes at the part's laid-out position plus the given
                            // origin, less half of the frame's left and top values.
                            int drawX = x + part.x - (renderer.sequence.getLeft(partIdx) >> 1);
                            int drawY = y + part.y - (renderer.sequence.getTop(partIdx) >> 1);
                            if (flipped) {
                                renderer.sequence.drawFrame(canvas, partIdx, drawX, drawY, 2);
                            } else {
                                renderer.sequence.drawFrame(canvas, partIdx, drawX, drawY);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {}
    }

    public final boolean setBox(int partMask, int[] out) {
        boolean found = false;
        out[0] = 65535;
        out[1] = 65535;
        out[2] = -65536;
        out[3] = -65536;

        try {
            for (int idx = 0; idx < partCount; idx++) {
                short partIdx = getPartIndex(frameData[idx + frameOffset]);
                // Bit idx of partMask selects part slot idx; Java masks the shift count to five
                // bits, so slot 32 tests bit 0 again.
                if (partIdx >= 0 && partIdx < renderer.frameCount && (partMask & 1 << idx) != 0) {
                    renderer.computeBounds(parts[idx], partIdx, boundsBuffer2);
                    if (boundsBuffer2[0] < out[0]) out[0] = boundsBuffer2[0];
                    if (boundsBuffer2[0] + boundsBuffer2[2] > out[2]) out[2] = boundsBuffer2[0] + boundsBuffer2[2];
                    if (boundsBuffer2[1] < out[1]) out[1] = boundsBuffer2[1];
                    if (boundsBuffer2[1] + boundsBuffer2[3] > out[3]) out[3] = boundsBuffer2[1] + boundsBuffer2[3];
                    found = true;
                }
            }
        } catch (Exception e) {}

        // Min and max become width and height only if some part matched; otherwise out keeps its
        // start values. Parts at (10,20,5,5) and (12,18,10,4) give (10,18,12,7).
        if (found) {
            out[2] -= out[0];
            out[3] -= out[1];
        }

        return found;
    }

    public final void loadImage(String binName, ImageBank sheet) {
        try {
            DataLoader loader = new DataLoader();
            App.logMemory("TwistedAnimator.loadAnimations() PRE TA BIN DATA");
            // The binary names the layout text loaded next. An exception at any step is swallowed
            // and leaves the fields as set up to that point.
            loader.loadBinary(binName + ".bin");
            App.logMemory("TwistedAnimator.loadAnimations() POST TA BIN DATA");

            clips = loader.clips;
            frameData = loader.frameData;
            loader.loadText(loader.layoutName);
            parts = loader.items;
            hiddenParts = loader.activeIndices;

            spriteSheet = sheet;
            // Marks the sheet as supplied by the caller, so pause and resume leave it
            // alone.
            sheetSupplied = true;

            Sprite brush = spriteSheet.getFrame("brush");
            renderer = new BrushSet(brush);

            flags |= 4;
            flags |= 16;
            flags |= 128;
            flags |= 512;
            flags |= 64;
            flags |= 1024;
            flags |= 2048;
            flags |= 8192;
            flags |= 16384;
        } catch (Exception e) {}
    }

    public final void load(String resourceName) {
        try {
            DataLoader loader = new DataLoader();
            App.logMemory("TwistedAnimator.loadAnimations() PRE TA BIN DATA");
            loader.loadBinary(resourceName + ".bin");
            App.logMemory("TwistedAnimator.loadAnimations() POST TA BIN DATA");

            clips = loader.clips;
            frameData = loader.frameData;
            loader.loadText(loader.layoutName);
            parts = loader.items;
            hiddenParts = loader.activeIndices;

            // Unlike loadImage, this builds its own sheet from the name in the binary, so pause
            // releases that sheet and resume reloads it.
            spriteSheet = new ImageBank("/" + loader.sheetName + ".is", false);
            Sprite brush = spriteSheet.getFrame("brush");
            renderer = new BrushSet(brush);

            flags |= 4;
            flags |= 16;
            flags |= 128;
            flags |= 512;
            flags |= 64;
            flags |= 1024;
            flags |= 2048;
            flags |= 8192;
            flags |= 16384;
        } catch (Exception e) {}
    }

    /**
     * Also releases and disposes a sheet that was passed to loadImage.
     */
    public final void clear() {
        parts = null;
        hiddenParts = null;
        clips = null;
        frameData = null;
        renderer = null;

        if (spriteSheet != null) {
            spriteSheet.release();
            spriteSheet.dispose();
            spriteSheet = null;
        }
    }
}
