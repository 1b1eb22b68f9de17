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
     * Fonts in the order MenuPanel.setItems passes them; entry 1 draws the list and entry 2 the
     * selected row.
     */
    private Object[] fonts;
    private int selected = 0;
    private int first = 0;
    private boolean running = false;

    MenuEngine(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * A missing (null) or broken list leaves no entries, so the panel is never offered.
     */
    final void writeBytes(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            CompactString[] t = new CompactString[in.readShort()];
            String[] u = new String[t.length];
            for (int i = 0; i < t.length; i++) {
                t[i] = new CompactString(in.readUTF());
                u[i] = in.readUTF();
            }
            titles = t;
            urls = u;
        } catch (Exception e) {
        }
    }

    final void setItems(Object[] items) {
        fonts = items;
    }

    /**
     * Opens the panel at its list, the only page it has; it stays closed when there is nothing to
     * show.
     */
    final void setLabel(String id) {
        selected = 0;
        first = 0;
        running = isReady();
    }

    final boolean isRunning() {
        return running;
    }

    final boolean isReady() {
        return titles.length > 0;
    }

    private int rowHeight() {
        return ((AnimSprite) fonts[2]).getCount() << 1;
    }

    /**
     * Scrolls the list so the selected row is on screen.
     */
    final void rebuild() {
        int rows = height / rowHeight();
        if (selected < first) {
            first = selected;
        } else if (selected >= first + rows) {
            first = selected - rows + 1;
        }
    }

    final void render(Canvas2 g) {
        g.setColor(0);
        g.clipRect(0, 0, width, height);
        int rows = titles.length - first < height / rowHeight() ? titles.length - first : height / rowHeight();
        int y = (height - rows * rowHeight()) / 2;
        for (int i = first; i < first + rows; i++) {
            AnimSprite font = (AnimSprite) fonts[i == selected ? 2 : 1];
            font.paint(g, titles[i], (width - font.measure(titles[i])) / 2, y + (rowHeight() - font.getCount()) / 2, GameView.clip);
            y += rowHeight();
        }
    }

    /**
     * Takes one key as the front end maps it: 1 up, 2 down, 16 or 32 fire, 64 back (digits 2, 8
     * and 5 as up, down and fire). Returns 1 when the panel closes, else 0.
     */
    final byte readByte(int key) {
        if (!running) {
            return 0;
        }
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
