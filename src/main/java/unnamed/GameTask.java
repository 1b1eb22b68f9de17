/*
 * Base class for work the BoxingGame runs on its own thread. Each start call creates and starts a
 * new worker Thread. Its run calls the subclass's update and then, unless the game is suspended,
 * passes the argument stored by start(int) to onKey. Subclasses supply update, input, painting,
 * ticking and lifecycle hooks, and the getters expose phase, finished and progress.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameTask implements Runnable {
    protected BoxingGame game;
    protected int phase;
    protected long startTime;
    protected boolean finished;
    private int pendingArg;
    private Thread worker;
    protected int progress;

    protected GameTask(BoxingGame g) {
        this.game = g;
        this.phase = 0;
        this.startTime = 0;
        this.finished = false;
        // -1 means there is no argument, and run then skips onKey.
        this.pendingArg = -1;
        this.progress = 0;
    }

    public final int getPhase() {
        return this.phase;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final int getProgress() {
        return this.progress;
    }

    public final void start(int arg) {
        this.pendingArg = arg;
        this.finished = false;
        this.worker = new Thread(this);
        this.worker.start();
    }

    /**
     * Keeps any argument stored by an earlier start(int), so run may still forward it to onKey.
     */
    public final void start() {
        this.finished = false;
        this.worker = new Thread(this);
        this.worker.start();
    }

    protected abstract void update();

    public abstract void onEnter();

    public abstract void onExit();

    public abstract void paint(Graphics g);

    public abstract void tick(long elapsed);

    /**
     * Synchronized on the task, so workers from overlapping start calls run update one at a time.
     */
    public synchronized void run() {
        this.update();
        if (this.game.isSuspended()) return;
        if (this.pendingArg != -1) {
            this.onKey(this.pendingArg);
        }
    }

    public final BoxingGame getGame() {
        return this.game;
    }

    public abstract void handleInput(int keys, int actions);

    public abstract void onKey(int op);

    public abstract void onFinish();
}
