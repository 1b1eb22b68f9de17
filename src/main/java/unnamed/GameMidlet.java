package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {

    /**
     * Frame period in milliseconds.
     */
    private static long frameDelay = 66; // 66 = 15fps

    /**
     * The single instance of this Midlet.
     */
    public static GameMidlet instance;

    /**
     * Main loop flag
     */
    private static boolean running = false;

    /**
     * Application property
     */
    private static String appProperty = null;

    /**
     * Game finish flag
     */
    private volatile boolean finished = false;

    /**
     * Exit flag
     */
    private boolean quitRequested = false;

    /**
     * GameScreen instance
     */
    private GameScreen canvas = null;

    /**
     * Time stamp of midlet initialization.
     */
    private long startTime = System.currentTimeMillis();

    /**
     * Accumulated pause time.
     */
    private long pausedTime = 0;

    /**
     * Current state
     */
    private short state = 0;

    /**
     * Game-time
     */
    long gameTime = 0;

    /**
     * Paused flag
     */
    boolean paused = false;

    /**
     * Time of pause
     */
    private long pauseStart = 0;

    /**
     * Total paused time so far.
     */
    long totalPaused = 0;

    /**
     * Initialization flag
     */
    private boolean initialized = false;

    public GameMidlet() {
        instance = this;
    }

    /**
     * Called if the Application Manager requests for the application to terminate
     */
    protected void destroyApp(boolean unconditional) {
        // Waits for the game thread to leave its loop before notifying destruction, so the logic
        // never runs after the MIDlet is gone.
        if (canvas != null && running) {
            running = false;

            // Request quit.
            quitRequested = true;

            // Wait for game to finish.
            while (!finished) {
                Thread.yield();
            }
        }
        // Reached again from run() when the loop ends without a quit request.
        notifyDestroyed();
    }

    /**
     * Called if the midlet is paused for some reason, such as an incoming phone call.
     */
    protected void pauseApp() {
        if (canvas != null) {
            pauseGame();
        }
    }

    /**
     * Called when the application is started by the Application Manager.
     */
    protected void startApp() {
        if (canvas == null) {
            CharCodec.initCodec(this);
            canvas = new GameScreen();

            Display.getDisplay(this).setCurrent(canvas);
            canvas.setFullScreenMode(true);

            // The Game Logic is a thread we control. Please don't do game logic
            // outside of this thread.
            new Thread(this).start();
        } else {
            resumeGame();
        }
    }

    final void resumeGame() {
        if (paused) {
            // Paused time is collected into totalPaused so that game time handed to update skips the
            // pause.
            totalPaused += System.currentTimeMillis() - pauseStart;

            GameScreen.resetInput(0);

            canvas.logic.showNotify();

            paused = false;
        }
    }

    final void pauseGame() {
        if (!paused) {
            pauseStart = System.currentTimeMillis();

            if (canvas.logic != null) {
                canvas.logic.hideNotify();
            }

            paused = true;

            Scheduler.getInstance().releaseCurrent();

        }
    }

    public void run() {
        long now, deadline;

        // Initialization happens once, on the game thread rather than in startApp.
        if (!initialized) {
            initialized = true;
            canvas.initGame();
            running = true;

            finished = false;
            quitRequested = false;
        }


        while (running) {
            if (paused) {
                // Wait for game to be un-paused.
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }

                continue;

            }

            now = System.currentTimeMillis();
            deadline = now + frameDelay;

            canvas.processKeys();

            try {
                // Exceptions from update are swallowed so that one bad frame does not stop the loop.
                canvas.logic.update(now - totalPaused);

            } catch (Exception e) {
            }

            canvas.render();

            canvas.flushGraphics();

            // Sleeps for whatever is left of the frame, but at least 1 ms, so the thread always
            // yields even when a frame runs late.
            long left = deadline - System.currentTimeMillis();
            if (left < 1) {
                left = 1;
            }
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
            }
        }

        finished = true;
        if (!quitRequested) {
            destroyApp(false);
        }
    }

    public static void stopRunning() {
        running = false;
    }

    /**
     * Get application property from jad file.
     */
    public static String getProperty(String name) {
        // Throws if called before a GameMidlet has been constructed.
        return instance.getAppProperty(name);

    }
}
