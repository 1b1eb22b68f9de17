package unnamed;

import java.util.Vector;

/**
 * Singleton base for page-based playback; subclasses supply decoding and page hooks, and the
 * shared instance is a SoundPlayer.
 */
public class Scheduler {

    private static int percentBase = 100;
    private static final Scheduler instance = new SoundPlayer();

    protected int scalePercent = percentBase;
    protected boolean wavSupported = false;
    protected int status = -1;
    protected int direction = 1;
    private int offset = 0;
    private boolean enabled = true;
    private GameMain source;
    protected Object currentPage;

    private Vector pageCache;
    private Vector pageNumbers;

    public static final Scheduler getInstance() {
        return instance;
    }

    public final void select(int n) {
        direction = n;
    }

    public void setScale(int n) {
        // Scale is stored relative to percentBase; with percentBase 100, setScale(50) stores 50
        // and getVolume returns 50.
        scalePercent = n * percentBase / 100;
    }

    public final int getVolume() {
        return scalePercent * 100 / percentBase;
    }

    public void showPage(int n) {
        // Asking for the page already shown does nothing, so it is neither fetched nor decoded
        // again.
        if (status == n) {
            return;
        }
        int n2 = n;

        // raw data is fetched from the source once per page and cached
        byte[] dataBuf;
        // pageCache and pageNumbers are parallel lists: the data at index i belongs to the page
        // number at index i, so both must be appended together.
        if (pageNumbers.contains(new Integer(n2))) {
            dataBuf= (byte[]) pageCache.elementAt(pageNumbers.indexOf(new Integer(n2)));
        } else {
              // Pages are never evicted, so the cache grows with every distinct page number
              // requested.
              dataBuf =  source.getSoundData(n2);
            pageCache.addElement(dataBuf);
            pageNumbers.addElement(new Integer(n2));

        }
        currentPage = decode(dataBuf);
    }

    public final void trigger(int n) {
        int n2 = n;
        boolean bl = this.enabled;
        // While disabled, page changes are ignored entirely, and no hooks fire.
        if (!bl) {
            return;
        }
        this.isSupported();

        int n3 = this.status;
        // The old page's hook runs before the new page is shown, and onPageChanged runs after it.
        this.onPageLoaded(n3);
        this.showPage(n2);

        this.onPageChanged(n2);
    }

    public final void reloadCurrent() {
        // -1 means no page has been shown yet, so there is nothing to reload.
        if (this.status == -1) {
            return;
        }
        int n = this.status;
        this.onPageLoaded(n);
    }

    public void onChange(int n) {
    }

    public final void setEnabled(boolean bl) {
        this.enabled = bl;
        // Only disabling triggers a reload of the current page; enabling leaves the page as it is.
        if (bl) return;
        this.reloadCurrent();
    }

    public final void setSource(GameMain gameMain) {
        this.source = gameMain;
    }

    protected Scheduler() {
        new Vector();
        this.source = null;
        this.pageCache = new Vector();
        this.pageNumbers = new Vector();
    }

    protected Object decode(byte[] byArray) {
        return null;
    }

    protected boolean isSupported() {
        return false;
    }

    protected void onPageChanged(int n) {
    }

    protected final Object getCurrentPage() {
        Object object = this.currentPage;

        return object;
    }

    protected void onPageLoaded(int n) {
    }
}
