package unnamed;

public interface SoundPlayer2 {

    void init();

    void hideNotify();

    void showNotify();

    void update(long time);

    void paint(Canvas2 canvas);

    /**
     * Playback is keyed by id and stamped with a time.
     */
    void keyPressed(int id, long time);

    void keyReleased(int id, long time);
}
