/*
 * Receives item activations from menus and requests to show another screen.
 */
package unnamed;

public interface SelectionListener {

    void onItemSelected(Screen menu, GroupNode item);

    void showScreen(Screen screen, boolean initiatedByUser);

}
