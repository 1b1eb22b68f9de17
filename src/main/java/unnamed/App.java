/*
 * Abstract game application that runs as a Runnable and keeps its timing, input and lifecycle
 * state in static fields shared across the program. The constructor registers the singleton and
 * records a free-memory baseline. run calls onStart, and each later runFrame measures the elapsed
 * time, clamps it, latches keys, calls onUpdate and clears key edges. pause and resume forward to
 * abstract hooks, while static helpers load classpath resources, pace frames, log memory and tint
 * the background on failure.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class App implements Runnable {
    /**
     * Set by the constructor and cleared by shutdown or a failed thread start; loadBytes reads
     * resources through this object's class, so it must be set before that call.
     */
    public static App instance = null;
    private static boolean drawEnabled = true;
    public static boolean hasRun = false;
    public static boolean frozen = false;
    public static boolean needsFrameReset = false;
    public static boolean finished = false;
    private static long initialFreeMemory = 0L;
    private static int colorMode = 0;

    public static long lastFrameTime;
    public static long lastUpdateTime = System.currentTimeMillis();
    public static int frameDeltaMillis = 20;
    public static int frameDelta = 0;
    /**
     * Only inputEnabled starts true; the other four flags default to false.
     */
    public static boolean running, directRender, frameReady, keyProcessed, inputEnabled = true;

    private static final byte[] copyBuffer = new byte[32768];

    public abstract void onStart();
    public abstract void onUpdate();
    public abstract void onPause();
    public abstract void onResume();
    public abstract void onDestroy();

    public App(GameScreen screen) {
        instance = this;
        System.gc();
        // Collecting garbage first keeps collectable objects out of the baseline that logMemory
        // compares against.
        initialFreeMemory = Runtime.getRuntime().freeMemory();
        logMemory("Application()");
    }

    public static void logMemory(String label) {
        System.gc();
        long current = Runtime.getRuntime().freeMemory();
        // Positive when less memory is free than at construction; for example, a baseline of
        // 800000 with 650000 free gives 150000.
        long diff = initialFreeMemory - current;
        System.out.println("Memory Status (" + label + ") : " + diff + " / " + initialFreeMemory + " [" + current + " free]");
    }

    public static byte[] loadBytes(String path) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Copies one byte at a time. A missing resource leaves stream null, so the read throws
            // and the catch returns null.
            InputStream stream = instance.getClass().getResourceAsStream(path);
            int nextByte = 0;
            while ((nextByte = stream.read()) != -1) {
                buffer.write(nextByte);
            }
            stream.close();
            return buffer.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static void throttleFrame() {
        // Keeps calls at least 2500 ms apart: if 1000 ms passed since the last call it sleeps 1500
        // ms, and if 3000 ms passed it does not sleep.
        long sleepTime = 2500L - (System.currentTimeMillis() - lastFrameTime);
        if (sleepTime > 0L) {
            try {
                Thread.sleep(sleepTime);
            } catch (Exception e) {}
        }
        lastFrameTime = System.currentTimeMillis();
    }

    public static void fail(int mode) {
        // Only the first call with a nonzero mode takes effect. Modes 1 to 4 each pick their own
        // color, and any other mode keeps the default one.
        if (colorMode == 0) {
            colorMode = mode;
            int hexColor = 16744319;
            switch (mode) {
                case 1:
                    hexColor = 16711680;
                    break;
                case 2:
                    hexColor = 16711935;
                    break;
                case 3:
                    hexColor = 16776960;
                    break;
                case 4:
                    hexColor = 65280;
                    break;
            }
            SceneManager.instance.setBackgroundColor(hexColor);
        }
    }

    public final void startThread() {
        try {
            Thread thread = new Thread(this);
            thread.start();
        } catch (Error err) {
            GameMidlet.stopRunning();
            instance = null;
        }
    }

    public static void requestFrame() {
        if (!finished) {
            // The next runFrame then resets keys and restarts timing, so the time spent until then
            // is not counted as a frame delta.
            needsFrameReset = true;
            try {
                Thread.sleep(1L);
            } catch (Exception e) {}
            GameView.flushRepaint();
        }
    }

    public final void run() {
        onStart();
        GameView.resetKeys();
        hasRun = true;
        // Restarting the clock keeps the time onStart took out of the first frame's delta.
        lastUpdateTime = System.currentTimeMillis();
    }

    public static final void shutdown() {
        GameMidlet.stopRunning();
        instance = null;
    }

    public static final void collectGarbage() {
        System.gc();
    }

    public static final String formatNumber(int n, int digits, char pad) {
        String result = "";
        // Adds one leading zero when n is below 10, so 7 gives "07", 42 gives "42" and 0 gives
        // "00".
        for (int i = 1; i < 2; i++) {
            if (n < 10) {
                result = result + '0';
            }
        }

        if (n == 0) {
            result = result + '0';
        } else {
            result = result + n;
        }

        return result;
    }

    public static byte[] loadResource(String path) {
        System.out.println("Loading resource " + path);
        byte[] result = null;
        InputStream stream = null;

        try {
            if ((stream = "".getClass().getResourceAsStream(path)) != null) {
                // Fills the shared 32768-byte buffer. The loop stops when a read returns 0 or
                // less, which also happens once the buffer is full, so the result holds at most
                // 32768 bytes; a missing resource or an IOException returns null.
                int bytesRead = stream.read(copyBuffer);
                int offset = 0;
                int remaining = copyBuffer.length;

                while (bytesRead > 0) {
                    offset += bytesRead;
                    remaining -= bytesRead;
                    bytesRead = stream.read(copyBuffer, offset, remaining);
                }

                result = new byte[offset];
                System.arraycopy(copyBuffer, 0, result, 0, offset);
            }
        } catch (IOException e) {}

        return result;
    }

    public final void pause() {
        onPause();
    }

    public final void resume() {
        onResume();
    }

    public final void runFrame() {
        // While frozen the clock is kept current, so unfreezing gives a normal delta instead of
        // the whole frozen time.
        if (frozen) {
            lastUpdateTime = System.currentTimeMillis();
        } else {
            long currentTime = System.currentTimeMillis();

            if (needsFrameReset) {
                GameView.resetKeys();
                needsFrameReset = false;
                lastUpdateTime = currentTime;
            }

            frameDeltaMillis = (int) (currentTime - lastUpdateTime);
            lastUpdateTime = currentTime;

            // The delta is clamped to 10..100 ms; for example, 20 ms gives a frameDelta of 1320.
            frameDeltaMillis = frameDeltaMillis < 10 ? 10 : frameDeltaMillis > 100 ? 100 : frameDeltaMillis;
            frameDelta = frameDeltaMillis * 66;

            // Keys are latched before onUpdate and edges cleared after it, so onUpdate sees one
            // steady snapshot for the frame.
            GameView.latchKeys();

            try {
                // An exception from onUpdate is printed and not rethrown, so clearEdges still runs
                // and the frame loop continues.
                onUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }

            GameView.clearEdges();
        }
    }

    public static void render(Canvas2 canvas) {
        if (drawEnabled) {
            GameView.render(canvas);
        }
    }
}
