/*
 * A full-screen GameCanvas kept as one static instance that reports a fixed 240 by 432 size. Key
 * callbacks set bit flags in static masks and push raw events into a 16-slot ring buffer; each
 * processKeys call rolls the masks forward and drains the buffer into the logic object's
 * keyPressed and keyReleased. render clears the screen and lets the logic object paint unless the
 * midlet is paused, and does nothing until initGame has created the title menu and screen. Hiding
 * the canvas pauses the midlet and showing it resumes it.
 */
package unnamed;

import com.ea.game.TitleMenu;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {

    /**
     * Set by the constructor; getInstance returns null before a GameScreen is built, and
     * resetInput needs it set.
     */
    private static GameScreen instance = null;
    private static String lastMessage = null;
    private Canvas2 screen;
    SoundPlayer2 logic;
    // Ring buffer of pending key events (type, raw key code, timestamp)
    private int[] keyTypes = new int[16];
    private int[] keyCodes = new int[16];
    private long[] keyTimes = new long[16];
    /**
     * queueHead is the next slot to write and queueTail the next to read; equal values mean the
     * queue is empty.
     */
    private int queueHead = 0;
    private int queueTail = 0;
    /**
     * Bit masks built from keyToFlag values. Pressed, repeated and released collect events since
     * the last processKeys call.
     */
    private static int heldKeys;
    private static int pressedKeys;
    private static int repeatedKeys;
    private static int releasedKeys;
    /**
     * While positive, key callbacks are ignored; each processKeys call lowers it by one.
     */
    private static int inputLockCount;
    private long lastTime = 0L;
    private Graphics graphics;
    private boolean started = false;

    public static GameScreen getInstance() {
        return instance;
    }

    public final int getWidth() {
        return 240;
    }

    public final int getHeight() {
        return 432;
    }

    GameScreen() {
        super(false);
        setFullScreenMode(true);
        this.graphics = getGraphics();
        instance = this;
    }

    final void processKeys() {
        if (inputLockCount > 0) {
            inputLockCount--;
        }
        // Keys released since the last call drop out of heldKeys and new presses join it.
        // releasedKeys then keeps only bits also pressed in the same interval, so a tap pressed
        // and released between two calls shows as held once and clears on the next call.
        heldKeys = (heldKeys & ~releasedKeys) | pressedKeys;
        releasedKeys &= pressedKeys;
        pressedKeys = 0;
        repeatedKeys = 0;

        while (queueHead != queueTail) {
            int keyType;
            int keyValue;
            long keyTime;
            dispatch:
            {
                keyType = this.keyTypes[queueTail];
                // types 3 and 4 carry an already translated value
                keyValue = this.keyTypes[queueTail] != 3 && this.keyTypes[queueTail] != 4 ? keyToFlag(this.keyCodes[queueTail]) : this.keyCodes[queueTail];
                keyTime = this.keyTimes[queueTail];
                queueTail++;
                if (queueTail == 16) {
                    queueTail = 0;
                }
                // Type 1 leaves the block and reaches keyPressed; type 2 goes to keyReleased; any
                // other type is consumed without a call.
                if (keyType == 1) {
                    break dispatch;
                }
                if (keyType == 2) {
                    this.logic.keyReleased(keyValue, keyTime);
                }
                continue;
            }
            this.logic.keyPressed(keyValue, keyTime);
        }
    }

    // Maps a device key code to its bit flag
    private static int keyToFlag(int keyCode) {
        // Any -1024 gives 0x80. -1 to -4 give 1, 2, 4 and 8, -5 gives 16, -6 gives 32, -7 gives 64
        // and -8 gives 524288. Digits '0' to '9' shift 0x80 left by the digit, so '3' (51) gives
        // 0x400. '*' gives 131072, '#' gives 262144, and anything else gives 0.
        if (keyCode == -1024) {
            return 0x80;
        }
        if (keyCode == -1024) {
            return 256;
        }
        if (keyCode == -1024) {
            return 512;
        }
        if (keyCode == -1024) {
            return 1024;
        }
        if (keyCode == -1024) {
            return 2048;
        }
        if (keyCode == -1024) {
            return 4096;
        }
        if (keyCode == -1024) {
            return 8192;
        }
        if (keyCode == -1024) {
            return 16384;
        }
        if (keyCode == -1024) {
            return 32768;
        }
        if (keyCode == -1024) {
            return 65536;
        }
        if (keyCode == -1024) {
            return 131072;
        }
        if (keyCode == -1024) {
            return 262144;
        }
        if (keyCode == -1024) {
            return 16;
        }
        if (keyCode == -1024) {
            return 4;
        }
        if (keyCode == -1024) {
            return 8;
        }
        if (keyCode == -1024) {
            return 1;
        }
        if (keyCode == -1024) {
            return 2;
        }
        if (keyCode == -1024) {
            return 524288;
        }
        if (keyCode == -1) {
            return 1;
        }
        if (keyCode == -2) {
            return 2;
        }
        if (keyCode == -3) {
            return 4;
        }
        if (keyCode == -4) {
            return 8;
        }
        if (keyCode == -5) {
            return 16;
        }
        if (keyCode == -6) {
            return 32;
        }
        if (keyCode == -8) {
            return 524288;
        }
        if (keyCode == -7) {
            return 64;
        }
        if (keyCode >= 48 && keyCode <= 57) {
            return 0x80 << keyCode - 48;
        }
        if (keyCode == 42) {
            return 131072;
        }
        return keyCode == 35 ? 262144 : 0;
    }

    public static void resetInput(int arg) {
        inputLockCount = 0;
        pressedKeys = heldKeys = repeatedKeys = releasedKeys = 0;
        // Setting head equal to tail empties the queue without clearing slots.
        instance.queueHead = instance.queueTail;
    }

    protected final void keyPressed(int keyCode) {
        if (inputLockCount <= 0) {
            // Timestamps are the system time minus GameMidlet.instance.totalPaused.
            enqueueKey(1, keyCode, System.currentTimeMillis() - GameMidlet.instance.totalPaused);
            pressedKeys |= keyToFlag(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        if (inputLockCount <= 0) {
            releasedKeys |= keyToFlag(keyCode);
            enqueueKey(2, keyCode, System.currentTimeMillis() - GameMidlet.instance.totalPaused);
        }
    }

    protected final void keyRepeated(int keyCode) {
        if (inputLockCount <= 0) {
            // Repeats only set a flag and are not queued.
            repeatedKeys |= keyToFlag(keyCode);
        }
    }

    /**
     * Writes at queueHead and advances it modulo 16. At most 15 events stay pending, because an
     * insert that makes head equal tail discards the oldest.
     */
    private void enqueueKey(int type, int code, long time) {
        this.keyTypes[this.queueHead] = type;
        this.keyCodes[this.queueHead] = code;
        this.keyTimes[this.queueHead] = time;
        this.queueHead++;
        if (this.queueHead == 16) {
            this.queueHead = 0;
        }
        // buffer full: drop the oldest event
        if (this.queueHead == this.queueTail) {
            this.queueTail++;
            if (this.queueTail == 16) {
                this.queueTail = 0;
            }
        }
    }

    protected final void render() {
        if (this.logic != null && this.screen != null) {
            // While the midlet is paused, render returns before touching the graphics.
            if (GameMidlet.instance.paused) {
                return;
            }
            this.screen.setTarget(this.graphics);
            this.screen.clearRect(0, 0, this.getWidth(), this.getHeight());

            // An exception from paint is caught and discarded, so render returns normally.
            try {
                this.logic.paint(this.screen);
            } catch (Exception e) {
            }
        }
    }

    final void initGame() {
        // Repeat calls do nothing; logic is built and initialised before screen, and render waits
        // for both.
        if (this.started) {
            return;
        }
        logic = new TitleMenu(this);
        logic.init();
        screen = CharCodec.createScreen();
        started = true;
    }

    protected final void hideNotify() {
        Scheduler.getInstance().releaseCurrent();
        GameMidlet.instance.pauseGame();
    }

    protected final void showNotify() {
        GameMidlet.instance.resumeGame();
    }
}
