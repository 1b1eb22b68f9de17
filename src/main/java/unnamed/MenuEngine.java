package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * The "more games" panel behind MenuPanel: a full-screen list of the entries read from
 * /moregames, a short count followed by a UTF title and a UTF address for each entry. Up and down
 * move the selection, fire hands the selected address to the platform and back closes the panel.
 */
final class MenuEngine {
    private int width;
    private int height;
    private CompactString[] titles = new CompactString[0];
    private String[] urls = new String[0];
    /**
     * Fonts in the order MenuPanel.setFonts passes them; entry 1 draws the list and entry 2 the
     * selected row.
     */
    private Object[] fonts;
    private int selected = 0;
    private int firstVisible = 0;
    private boolean running = false;

    MenuEngine(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * A missing (null) or broken list leaves no entries, so the panel is never offered.
     */
    final void loadEntries(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The count is signed, so a negative one throws and is caught. The new entries replace
            // the old ones only after all have been read, so a truncated list changes nothing.
            CompactString[] newTitles = new CompactString[in.readShort()];
            String[] newUrls = new String[newTitles.length];
            for (int i = 0; i < newTitles.length; i++) {
                newTitles[i] = new CompactString(in.readUTF());
                newUrls[i] = in.readUTF();
            }
            titles = newTitles;
            urls = newUrls;
        } catch (Exception e) {
        }
    }

    final void setFonts(Object[] fonts) {
        this.fonts = fonts;
    }

    /**
     * Opens the panel at its list, the only page it has; it stays closed when there is nothing to
     * show.
     */
    final void open(String page) {
        selected = 0;
        firstVisible = 0;
        running = isReady();
    }

    final boolean isRunning() {
        return running;
    }

    final boolean isReady() {
        return titles.length > 0;
    }

    private int rowHeight() {
        // Row height is twice fonts[2].getCount(), so setFonts must be called before this and
        // render.
        return ((AnimSprite) fonts[2]).getCount() << 1;
    }

    /**
     * Scrolls the list so the selected row is on screen.
     */
    final void scrollToSelection() {
        int rows = height / rowHeight();
        if (selected < firstVisible) {
            firstVisible = selected;
        } else if (selected >= firstVisible + rows) {
            firstVisible = selected - rows + 1;
        }
    }

    final void render(Canvas2 g) {
        g.setColor(0);
        g.clipRect(0, 0, width, height);
        // rows is the smaller of the entries left and the rows that fit. The block is centred
        // vertically.
        int rows = titles.length - firstVisible < height / rowHeight() ? titles.length - firstVisible : height / rowHeight();
        int y = (height - rows * rowHeight()) / 2;
        for (int i = firstVisible; i < firstVisible + rows; i++) {
            AnimSprite font = (AnimSprite) fonts[i == selected ? 2 : 1];
            font.paint(g, titles[i], (width - font.measure(titles[i])) / 2, y + (rowHeight() - font.getCount()) / 2, GameView.clip);
            y += rowHeight();
        }
    }

    /**
     * Takes one key as the front end maps it: 1 up, 2 down, 16 or 32 fire, 64 back (digits 2, 8
     * and 5 as up, down and fire). Returns 1 when the panel closes, else 0.
     */
    final byte handleKey(int key) {
        if (!running) {
            return 0;
        }
        // Up stops at the first row and down at the last; a key in neither mask falls through to
        // the later tests.
        if ((key & (1 | 512)) != 0 && selected > 0) {
            selected--;
        } else if ((key & (2 | 32768)) != 0 && selected < titles.length - 1) {
            selected++;
        } else if ((key & (16 | 32 | 4096)) != 0) {
            try {
                GameMidlet.instance.platformRequest(urls[selected]);
            } catch (Exception e) {
                System.out.println("platformRequest(" + urls[selected] + "): " + e);
            }
        } else if (key == 64) {
            running = false;
            return 1;
        }
        return 0;
    }
}
