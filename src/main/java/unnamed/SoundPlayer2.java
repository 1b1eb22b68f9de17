package unnamed;

public interface SoundPlayer2 {

    void play();

    void stop();

    void pause();

    void update(long time);

    void render(Canvas2 canvas);

    /**
     * Playback is keyed by id and stamped with a time.
     */
    void start(int id, long time);

    void release(int id, long time);
}
