/*
 * Holds the static screen, clip and input state shared by all views, and drives the single current
 * view. render unwinds leftover clips and paints the current view unless App.directRender is set;
 * in direct mode it paints a text band at the bottom of the screen and clears all key state.
 * keyPressed and keyReleased turn raw codes into bits of keysDown and record releases as edges.
 * latchKeys snapshots the key state for a frame, the query methods read that snapshot, and
 * clearEdges consumes it. A frame therefore calls latchKeys before its queries and clearEdges
 * after them.
 */
package unnamed;

public abstract class GameView {
    public static Rect clip = new Rect(0, 0, 240, 432);
    public static int screenWidth = 240;
    public static int screenHeight = 432;
    /**
     * At most five nested pushClip calls fit; nesting must stay within that.
     */
    private static int clipStackSize = 5;
    private static Rect[] clipStack = new Rect[clipStackSize];
    private static int clipDepth = 0;
    public static boolean dirty = false;
    private static int idleCountdown = 0;
    /**
     * 1.0 in 16.16 fixed point until updateScale runs.
     */
    private static int scaleX = 65536;
    public static int scaleY = 65536;
    private static int frameCount = 0;
    /**
     * keysDown holds the live bits set by the key callbacks. keyEdges collects releases not yet
     * seen by a latch. keysCurrent and keysPending are this frame's snapshots, and keysLast is the
     * previous frame's.
     */
    private static int keysDown = 0;
    private static int keysLast = 0;
    private static int keyEdges = 0; 
    private static int keysCurrent = 0;
    private static int keysPending = 0;
    /**
     * This is an instance field, but sequenceIndex is static, so progress is shared across views
     * while the codes are read from the current view.
     */
    private int[] keySequence = {262144, 131072, 256, 1024, 16384, 65536, 131072, 262144};
    private static int sequenceIndex = 0;
    private static GameView current = null;
    private static boolean initialized = false;

    public static void setIdleCountdown() {
        idleCountdown = 40;
    }

    /**
     * Every construction resets the shared clip stack entries to the full screen and then restores
     * the 240x432 defaults.
     */
    public GameView() {
        int i = 0;
        while (i < clipStack.length) {
            clipStack[i] = new Rect(0, 0, screenWidth, screenHeight);
            i++;
        }
        screenWidth = 240;
        screenHeight = 432;
    }

    public abstract void paint(Canvas2 canvas);

    // 16.16 fixed-point scale factors relative to a 240x320 base layout
    public static void updateScale(int w, int h) {
        // Example: at 240x432, scaleX = 240/240 = 65536 (1.0) and scaleY = (432<<16)/320 = 88473,
        // about 1.35.
        scaleX = (int) ((((long) (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) << 16) / ((long) (240 << 16))));
        scaleY = (int) ((((long) (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) << 16) / ((long) (320 << 16))));
    }

    public static int mapX(int v) {
        // Converts v to 16.16, multiplies it by scaleX and returns the whole part, truncated
        // toward zero.
        v = ((scaleX ^ (v < 0 ? -(-v << 16) : v << 16)) & 0x8000000) != 0 ? -(int) (((long) -scaleX * (v < 0 ? -(-v << 16) : v << 16)) >> 16) : (int) (((long) scaleX * (v < 0 ? -(-v << 16) : v << 16)) >> 16);
        return v < 0 ? -(-v >> 16) : v >> 16;
    }

    public static int mapY(int v) {
        // Example: with scaleY 88473, mapY(100) gives 100*88473 = 8847300 in 16.16, which is 135.
        v = ((scaleY ^ (v < 0 ? -(-v << 16) : v << 16)) & 0x8000000) != 0 ? -(int) (((long) -scaleY * (v < 0 ? -(-v << 16) : v << 16)) >> 16) : (int) (((long) scaleY * (v < 0 ? -(-v << 16) : v << 16)) >> 16);
        return v < 0 ? -(-v >> 16) : v >> 16;
    }

    // Saves the current clip and intersects it with the given rectangle
    public static void pushClip(Rect r) {
        // The old clip is saved at the current depth before being narrowed, so popClip can restore
        // it.
        clipStack[clipDepth].x = clip.x;
        clipStack[clipDepth].y = clip.y;
        clipStack[clipDepth].width = clip.width;
        clipStack[clipDepth].height = clip.height;
        int right = r.x + r.width;
        int bottom = r.y + r.height;
        int clipRight = clip.x + clip.width;
        int clipBottom = clip.y + clip.height;
        clip.x = r.x > clip.x ? r.x : clip.x;
        clip.y = r.y > clip.y ? r.y : clip.y;
        // If r lies outside the clip, width or height become zero or negative, and callers must
        // treat that as empty. Example: clip (0,0,240,432) and r (200,400,100,100) give
        // (200,400,40,32).
        clip.width = (short) ((right < clipRight ? right : clipRight) - clip.x);
        clip.height = (short) ((bottom < clipBottom ? bottom : clipBottom) - clip.y);
        clipDepth++;
    }

    public static void popClip() {
        // A pop with no matching push is ignored and leaves the clip unchanged.
        if (clipDepth > 0) {
            clipDepth--;
            clip.x = clipStack[clipDepth].x;
            clip.y = clipStack[clipDepth].y;
            clip.width = clipStack[clipDepth].width;
            clip.height = clipStack[clipDepth].height;
        }
    }

    public static void setCurrent(GameView view) {
        current = view;
    }

    public static void flushRepaint() {
        if (GameScreen.getInstance() != null) {
            GameScreen.getInstance().repaint();
            GameScreen.getInstance().serviceRepaints();
        }
    }

    public static void render(Canvas2 g) {
        if (current != null) {
            GameView view = current;
            // Unwinds any clips a view left pushed, ending at the clip saved by the first push.
            while (clipDepth > 0) {
                GameView.popClip();
            }
            if (!App.directRender) {
                try {
                    // Exceptions from a view's paint are printed and dropped, so the frame still
                    // completes.
                    view.paint(g);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (App.directRender) {
                if (Sprite.needsClear) {
                    g.clearRect(0, 0, screenWidth << 1, screenHeight << 1);
                    Sprite.needsClear = false;
                }
                if (SceneManager.textRenderer != null) {
                    // Text entry 3 is centered horizontally in a band at the bottom of the screen,
                    // twice titleRenderer's count tall, with 4 extra pixels above and below.
                    CompactString credit = CharCodec.getText(3, null);
                    short textWidth = SceneManager.titleRenderer.measure(credit);
                    int bandHeight = SceneManager.titleRenderer.getCount() << 1;
                    int bandY = screenHeight - bandHeight;
                    g.setColor(0);
                    g.clipRect(0, bandY - 4, screenWidth, bandHeight + 8);
                    g.setColor(0xFFFFFF);
                    g.clipRect(0, bandY - 4, screenWidth, 2);
                    SceneManager.titleRenderer.paint(g, credit, (screenWidth - textWidth) / 2, bandY + (bandHeight - SceneManager.textRenderer.getCount()) / 2, clip);
                }
                // Direct mode discards all key state every frame and marks the frame ready;
                // otherwise frameReady is cleared.
                resetKeys();
                App.frameReady = true;
            } else {
                App.frameReady = false;
            }
            frameCount++;
        }
    }

    public static void latchKeys() {
        // Queries read only these copies, so key events arriving mid-frame wait for the next
        // latch.
        keysCurrent = keysDown;
        keysPending = keyEdges; 
    }

    public static void clearEdges() {
        // Clears the edges consumed this frame, and the snapshot becomes the previous frame for
        // isJustPressed.
        keyEdges &= ~keysPending;
        keysLast = keysCurrent;
        if (idleCountdown > 0) {
            // When a countdown is armed, the application's onDestroy runs on the 40th call after
            // setIdleCountdown.
            if (--idleCountdown == 0) {
                App.instance.onDestroy();
            }
        }
    }

    public static boolean isPressed(int key) {
        // A key counts as pressed if it was held at the latch or released before a latch saw it,
        // so a tap shorter than a frame still registers.
        return ((keysCurrent | keysPending) & key) != 0;
    }

    public static boolean isJustPressed(int key) {
        // True when the key went from up to down between the previous and current snapshots, or
        // was tapped between latches. Example: keysLast 0 and keysCurrent 0x10 give true for 0x10.
        return ((keysCurrent ^ keysLast) & keysCurrent & key)!=0 || (keysPending & key)!=0;
    }

    public static boolean isFireReleased(int key) {
        // Looks at bit 0x10: it counts when the bit goes from down to up between snapshots or is
        // pending as an edge.
        return ((keysCurrent ^ keysLast) & keysLast & 16)!=0 || (keysPending & 16)!=0;
    }

    public static void resetKeys() {
        keysDown = keyEdges = keysCurrent = keysLast = keysPending = 0;
    }

    public void onUpdate() {}

    public static void keyPressed(int keyCode) {
        if (current != null) {
            GameView view = current;
            // While App.inputEnabled is false, presses are ignored entirely, including sequence
            // tracking.
            if (App.inputEnabled) {
                App.keyProcessed = false;
                // Tracks progress through the fixed key sequence
                if (sequenceIndex >= view.keySequence.length) {
                    sequenceIndex = 0;
                }
                // A wrong code resets the index to 0, even if it matches the first code. Example:
                // 262144, 131072, 131072 leaves the index at 0. Completing the sequence also
                // returns it to 0.
                if (keyCode == view.keySequence[sequenceIndex]) {
                    sequenceIndex++;
                    if (sequenceIndex == view.keySequence.length) {
                        sequenceIndex = 0;
                    }
                } else {
                    sequenceIndex = 0;
                }
                // Any code from 128 to 65536 also sets the shared bit 0x020000.
                if (keyCode >= 128 && keyCode <= 65536) {
                    keysDown |= 0x020000;
                }
                try {
                    // Maps raw key codes to internal key bits
                    switch (keyCode) {
                        // Several codes share a bit: 1 and 512 set 0x1, 4 and 2048 set 0x2, 8 and
                        // 8192 set 0x4, 2 and 32768 set 0x8, and 16 and 4096 set 0x10. Unlisted
                        // codes set no bit of their own.
                        case 1: keysDown |= 0x000001; break;
                        case 2: keysDown |= 0x000008; break;
                        case 4: keysDown |= 0x000002; break;
                        case 8: keysDown |= 0x000004; break;
                        case 16: keysDown |= 0x000010; break;
                        case 32: keysDown |= 0x008000; break;
                        case 64: keysDown |= 0x010000; break;
                        case 128: keysDown |= 0x001000; break;
                        case 256: keysDown |= 0x000020; break;

                        case 512: keysDown |= 0x000001; break;
                        case 1024: keysDown |= 0x000040; break;
                        case 2048: keysDown |= 0x000002; break;
                        case 4096: keysDown |= 0x000010; break;
                        case 8192: keysDown |= 0x000004; break;
                        case 16384: keysDown |= 0x000080; break;
                        case 32768: keysDown |= 0x000008; break;
                        case 65536: keysDown |= 0x000100; break;
                        case 131072: keysDown |= 0x004000; break;
                        case 262144: keysDown |= 0x002000; break;
                        case 524288: keysDown |= 0x040000; break;

                        default:
                            break;
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static void keyReleased(int keyCode) {
        if (current != null) {
            GameView view = current;
            try {
            	view.wait(60);
            } catch (Exception ex) {
            }
            if (App.inputEnabled) {
                int old = keysDown;
                // Releasing one code clears the shared bit, and any bit it shares with another
                // code, even while that other code is still held.
                if (keyCode >= 128 && keyCode <= 65536) {
                    keysDown &= ~0x020000;
                }
                try {
                    // Clears the internal key bits for raw key codes
                    switch (keyCode) {
                        case 1: keysDown &= ~0x000001; break;
                        case 2: keysDown &= ~0x000008; break;
                        case 4: keysDown &= ~0x000002; break;
                        case 8: keysDown &= ~0x000004; break;
                        case 16: keysDown &= ~0x000010; break;
                        case 32: keysDown &= ~0x008000; break;
                        case 64: keysDown &= ~0x010000; break;
                        case 128: keysDown &= ~0x001000; break;
                        case 256: keysDown &= ~0x000020; break;

                        case 512: keysDown &= ~0x000001; break;
                        case 1024: keysDown &= ~0x000040; break;
                        case 2048: keysDown &= ~0x000002; break;
                        case 4096: keysDown &= ~0x000010; break;
                        case 8192: keysDown &= ~0x000004; break;
                        case 16384: keysDown &= ~0x000080; break;
                        case 32768: keysDown &= ~0x000008; break;
                        case 65536: keysDown &= ~0x000100; break;
                        case 131072: keysDown &= ~0x004000; break;
                        case 262144: keysDown &= ~0x002000; break;
                        case 524288: keysDown &= ~0x040000; break;

                        default:
                            break;
                    }
                } catch (Exception ignored) {
                }
                // Released bits become edges only if none of them is in the current snapshot,
                // meaning the press and release both happened since the last latch. A key latched
                // as held shows its release through keysCurrent instead.
                int changed = old ^ keysDown;
                if (changed!=0 && (changed & keysCurrent)==0) {
                    keyEdges |= changed;
                }
            }
        }
    }
}
