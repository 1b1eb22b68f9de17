package unnamed;

import java.util.Vector;

/**
 * A vertical list of GroupNode items. Items with hidden set are hidden from layout and painting,
 * and only items with enabled set and hidden clear can be selected.
 */
public final class SelectionMenu extends Screen {

    /* a vector of GroupNode items */
    public Vector items;
    /* the item that the menu currently has selected */
    public int selected = 0;
    /* the desired alignment the items should be drawn in: 1 for centered, 0x200 for right,
       otherwise the items share a column centered on the widest one. */
    public int alignment = 1;

    public SelectionMenu() {
        super();

        items = new Vector();
    }

    /**
     * Add and item to this menu
     */
    public final void addItem(GroupNode item) {
        items.addElement(item);
        item.owner = this;
    }

    public final void selectNext() {
        // The loop tries at most 2*size steps, so a list with nothing selectable still stops,
        // leaving selected on an unselectable item. An empty list throws.
        int triesLeft = items.size() << 1;
        GroupNode item;
        do {
            selected++;
            while (selected < 0) {
                // "1 + size - 1" is just size, so this wraps the index into 0..size-1.
                selected += 1 + items.size() - 1;
            }
            while (selected > items.size() - 1) {
                selected -= 1 + items.size() - 1;
            }

            item = (GroupNode) items.elementAt(selected);
        } while (--triesLeft > 0 && (!item.enabled || item.hidden));
    }

    public final void onHide() {
    }

    public final void onShow() {
        // Stepping back one first makes selectNext land on the first selectable item at or after
        // the old selection.
        selected--; // HACK: this makes sure the first item is focused below.
        selectNext();
        for (int i = 0; i < items.size(); i++) {
            ((GroupNode) items.elementAt(i)).update();
        }

        onUpdate();
    }

    public final void onIdle() {
        // previous item
        if (GameView.isJustPressed(1)) {
            int triesLeft = items.size() << 1;
            GroupNode item;
            do {
                selected--;
                while (selected < 0) {
                    selected += 1 + items.size() - 1;
                }
                while (selected > items.size() - 1) {
                    selected -= 1 + items.size() - 1;
                }

                item = (GroupNode) items.elementAt(selected);
            } while (--triesLeft > 0 && (!item.enabled || item.hidden));
            return;
        }

        // next item
        if (GameView.isJustPressed(8)) {
            selectNext();
            return;
        }

        // activate the selected item
        GroupNode item;
        // Activation notifies the owning screen's listener, and then reports a state change to the
        // item's parent screen if it has one.
        if (GameView.isJustPressed(32784) && (item = (GroupNode) items.elementAt( selected )).enabled) {
            item.owner.owner.onItemSelected(item.owner, item);
            if (item.parent != null) {
                item.owner.owner.showScreen(item.parent, true);
            }
        }
    }

    public final void onUpdate() {
        int size = items.size();
        int totalHeight = 0, gap;
        int count = 0;
        int i = 0;
        short widest = 0;
        for (i = 0; i != size; i++) {
            GroupNode item = (GroupNode) items.elementAt(i);
            if (!item.hidden) {
                totalHeight += item.bounds.height;
                if (item.bounds.width > widest) {
                    widest = item.bounds.width;
                }
                count++;
            }
        }

        // Space items vertically.
        gap = (bounds.height - totalHeight ) / (count + 1);
        int y = gap;

        for (i = 0; i != size; i++) {
            GroupNode item = (GroupNode) items.elementAt(i);
            if (!item.hidden) {
                Rect b = item.bounds;

                // Now reposition horizontally.
                if ((alignment & 1) != 0) {
                    b.x = (short) (bounds.x + (bounds.width - b.width) / 2);
                } else if ((alignment & 0x200) != 0) {
                    b.x = (short) (bounds.x + (bounds.width - b.width));
                } else {
                    b.x = (short) (bounds.x + (bounds.width - widest) / 2);
                }

                b.y = (short) (bounds.y + y);
                y += b.height + gap;
            }
        }
    }

    public final void draw(Canvas2 canvas) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            GroupNode item;
            if (!(item = (GroupNode) items.elementAt(i)).hidden) {
                // Items are drawn only while locked is false.
                if (!item.locked) {
                    item.draw(canvas);
                }
            }
        }
    }

}
