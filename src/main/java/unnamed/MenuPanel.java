/*
 * Wraps a MenuEngine sized by the constructor's width and height. Each public method passes its
 * call and arguments straight to the engine and returns the engine's result. The calls cover
 * opening a page, scrolling to the selection, rendering, setting fonts, handling keys, loading
 * entry bytes and two state queries. The panel's own fields are given starting values in the
 * constructor.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class MenuPanel {
    private MenuEngine engine;
    private static final byte OFFSET_A = 6;
    private static final byte OFFSET_B = 8;
    /**
     * Evaluates to 14, from 8 + 6.
     */
    private static final byte OFFSET_C = 0 + OFFSET_B + OFFSET_A;
    private static final byte[] scratchBytes = new byte[5];
    private static boolean ready = false;
    private short frameTicks;
    private int frameIndex;
    private int selectedIndex;
    private int scrollOffset;
    private boolean visible;
    private CompactString activeItem;
    private CompactString pendingItem;
    private MIDlet midlet;
    private Object[] payload;
    private boolean dirty;
    private GameImage listener;
    private int cursorX;
    private int cursorY;
    private String caption;
    private int flags;
    private boolean enabled;
    private boolean focusable;
    private String[] labels;
    private short[] widths;
    private short[] heights;
    private short[] offsets;
    private int[] colors;
    private String[] hints;
    private String[] tips;
    private int columns;
    private int rows;
    private boolean locked;
    private short[] xs;
    private short[] ys;
    private short[] zs;
    private CompactString leftItem;
    private CompactString rightItem;
    private CompactString centerItem;
    private int gap;
    private int padding;
    private int defaultGap;
    private int marginLeft;
    private int marginTop;
    private int marginRight;
    private int marginBottom;
    private int spanX;
    private int spanY;
    private short[] indexes;
    private CompactString[] items;
    private int lastIndex;
    private int previousIndex;
    private int counter;

    public MenuPanel(int width, int height) {
        this.frameTicks = (short)0;
        this.frameIndex = 0;
        // -1 means no item is selected.
        this.selectedIndex = -1;
        this.scrollOffset = 0;
        this.visible = true;
        this.activeItem = null;
        this.pendingItem = null;
        this.midlet = null;
        this.payload = null;
        this.dirty = false;
        this.listener = null;
        this.cursorX = 0;
        this.cursorY = 0;
        this.caption = null;
        this.flags = 0;
        this.enabled = true;
        this.focusable = true;
        this.labels = null;
        this.widths = null;
        this.heights = null;
        this.offsets = null;
        this.colors = null;
        this.hints = null;
        this.tips = null;
        this.columns = 0;
        this.rows = 0;
        this.locked = false;
        this.xs = null;
        this.ys = null;
        this.zs = null;
        this.leftItem = null;
        this.rightItem = null;
        this.centerItem = null;
        this.gap = 0;
        this.padding = 0;
        // Starts at OFFSET_A, which is 6.
        this.defaultGap = OFFSET_A;
        this.marginLeft = 0;
        this.marginTop = 0;
        this.marginRight = 0;
        this.marginBottom = 0;
        this.spanX = 0;
        this.spanY = 0;
        // indexes and items each have 11 slots; lastIndex and previousIndex start at -1, meaning
        // none.
        this.indexes = new short[11];
        this.items = new CompactString[11];
        this.lastIndex = -1;
        this.previousIndex = -1;
        this.counter = 0;
        // The engine is created last, after every panel field has its starting value.
        this.engine = new MenuEngine(width, height);
    }

    /**
     * The page string goes to the engine unchanged; the engine decides which pages are valid.
     */
    public final void open(String page) {
        this.engine.open(page);
    }

    /**
     * Only asks the engine to scroll so the current selection is in view.
     */
    public final void refresh() {
        this.engine.scrollToSelection();
    }

    public final void paint(Canvas2 g) {
        this.engine.render(g);
    }

    /**
     * The fonts array is handed to the engine as given.
     */
    public final void setFonts(Object[] fonts) {
        this.engine.setFonts(fonts);
    }

    /**
     * Returns the engine's byte result unchanged, so callers interpret its codes directly.
     */
    public final byte handleKey(int key) {
        return this.engine.handleKey(key);
    }

    /**
     * The entry bytes are passed through without being parsed here.
     */
    public final void loadEntries(byte[] bytes) {
        this.engine.loadEntries(bytes);
    }

    /**
     * isOpen returns the engine's isRunning and isAvailable returns isReady.
     */
    public final boolean isOpen() {
        return this.engine.isRunning();
    }

    public final boolean isAvailable() {
        return this.engine.isReady();
    }
}
