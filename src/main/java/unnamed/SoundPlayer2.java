package unnamed;

public interface SoundPlayer2 {

    void init();

    void hideNotify();

    void showNotify();

    void update(long time);

    void paint(Canvas2 canvas);

    /**
     * Key events carry the key flag and a time stamp.
     */
    void keyPressed(int keyBitmask, long time);

    void keyReleased(int keyBitmask, long time);
}
