package unnamed;

/**
 * Callback for menu activation and screen changes.
 */
public interface SelectionListener {

    void onItemSelected(Screen menu, GroupNode item);

    void onStateChange(Screen screen, boolean initiatedByUser);

}
