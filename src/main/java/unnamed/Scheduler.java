/*
 * Plays per-page data through one shared instance, created as a SoundPlayer, which subclasses
 * customise through the protected hooks decode, isPlaying, releasePage and onPageChanged. trigger
 * is the entry point: it does nothing while disabled, otherwise releases the active page, loads
 * the new one and then notifies the hook. showPage fetches raw bytes from the GameMain source once
 * per page number and keeps them in two parallel vectors, so setSource must be called before any
 * uncached page is shown.
 */
package unnamed;

import java.util.Vector;

public class Scheduler {

    private static int percentBase = 100;
    private static final Scheduler instance = new SoundPlayer();

    protected int scalePercent = percentBase;
    protected boolean wavSupported = false;
    protected int activePage = -1;
    protected int loopCount = 1;
    private int offset = 0;
    private boolean enabled = true;
    private GameMain source;
    protected Object currentPage;

    /**
     * Holds byte arrays at the same index as their page number in pageNumbers; a page is only
     * added when it is not already listed, so each page appears once.
     */
    private Vector pageCache;
    private Vector pageNumbers;

    public static final Scheduler getInstance() {
        return instance;
    }

    public final void setLoopCount(int loops) {
        loopCount = loops;
    }

    public void setScale(int volume) {
        // Scale is stored relative to percentBase; with percentBase 100, setScale(50) stores 50
        // and getVolume returns 50.
        scalePercent = volume * percentBase / 100;
    }

    public final int getVolume() {
        return scalePercent * 100 / percentBase;
    }

    public void showPage(int page) {
        if (activePage == page) {
            return;
        }

        // raw data is fetched from the source once per page and cached
        byte[] dataBuf;
        // Matching by Integer equality finds pages cached earlier even though a new wrapper object
        // is built here.
        if (pageNumbers.contains(new Integer(page))) {
            dataBuf= (byte[]) pageCache.elementAt(pageNumbers.indexOf(new Integer(page)));
        } else {
              dataBuf =  source.getSoundData(page);
            pageCache.addElement(dataBuf);
            pageNumbers.addElement(new Integer(page));

        }
        currentPage = decode(dataBuf);
    }

    public final void trigger(int page) {
        if (!this.enabled) {
            return;
        }
        this.isPlaying();

        // Releasing happens before the new page is shown, so the subclass frees the old page
        // first.
        this.releasePage(this.activePage);
        this.showPage(page);

        this.onPageChanged(page);
    }

    public final void releaseCurrent() {
        // -1 means no page is active, so there is nothing to release.
        if (this.activePage == -1) {
            return;
        }
        this.releasePage(this.activePage);
    }

    public void onChange(int millis) {
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Only disabling releases the current page; enabling leaves the page as it is.
        if (enabled) return;
        this.releaseCurrent();
    }

    public final void setSource(GameMain gameMain) {
        this.source = gameMain;
    }

    /**
     * The source stays null until setSource; showing an uncached page before that throws a
     * NullPointerException.
     */
    protected Scheduler() {
        this.source = null;
        this.pageCache = new Vector();
        this.pageNumbers = new Vector();
    }

    /**
     * The base version returns null, so currentPage stays null unless a subclass decodes the
     * bytes.
     */
    protected Object decode(byte[] data) {
        return null;
    }

    protected boolean isPlaying() {
        return false;
    }

    protected void onPageChanged(int page) {
    }

    protected final Object getCurrentPage() {
        return this.currentPage;
    }

    protected void releasePage(int page) {
    }
}
