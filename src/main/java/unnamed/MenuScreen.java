/*
 * Places a scrolling TextArea beside an 8-pixel Slider in a one-row table and keeps the slider's
 * range and position in step with the text's content height and scroll offset.
 */
package unnamed;

public final class MenuScreen extends TableLayout {
    public TextArea menu = new TextArea();
    public Slider slider = new Slider(2);

    public MenuScreen() {
        super(1);

        super.setRow(0, 2, -1);

        super.addCell(0, 0, menu, 1, 0);
        super.addCell(0, 1, slider, -1, 0);
    }

    public final void onUpdate() {
        menu.bounds.width = bounds.width;
        menu.bounds.height = bounds.height;
        // The menu is updated before layout to measure content for the slider's maximum, and again
        // after the table layout has run.
        menu.onUpdate();

        slider.bounds.width = 8;
        slider.bounds.height = bounds.height;
        slider.visible = bounds.height;
        slider.maximum = menu.contentBounds.height;

        super.onUpdate();

        menu.onUpdate();
    }

    public final void onShow() {
        super.onShow();

        slider.setPosition(-menu.scrollY);
    }

    public final void onIdle() {
        super.onIdle();

        slider.setPosition(-menu.scrollY);

        // The weight at [0][1] switches between 0 and -1, the slider cell's initial value, only
        // when the slider's dirty state changes, so relayout happens on transitions, not every
        // idle call.
        if ((slider.dirty == false) && (this.weights[0][1] != 0)) {
            this.weights[0][1] = 0;
            onUpdate();
        } else if ((slider.dirty) && (this.weights[0][1] == 0)) {
            this.weights[0][1] = -1;
            onUpdate();
        }
    }
}
