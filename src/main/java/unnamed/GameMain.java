/*
 * Runs the boxing game's application lifecycle. The constructor builds the front-end screen and
 * shows a logo. onStart loads fonts, the more-games panel, the career state and the fight screen,
 * and onUpdate drives either the front end or the more-games overlay each frame. Settings and
 * career progress persist in the record stores "frontEnd" and "game", each holding one record that
 * is rewritten by deleting and recreating the store. Key events go through the static key methods
 * to GameView and, while the overlay is open, to the panel. The front end must exist before
 * loadFrontEnd runs, and gameState before loadCareer or saveCareer.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameMain extends App
{
    /**
     * The screens and game state are created in the constructor and onStart; until then they are
     * null, as set by the static block.
     */
    public static FightScreen gameScreen;
    public static FrontEndScreen frontEnd;
    public static BoxerGame gameState;
    public static MenuPanel moreGames;
    /**
     * The order fixes the index callers pass to getSoundData: 0 is the menu music and 1 to 8 are
     * the sound effects.
     */
    private static String[] soundFiles = {"/menu.mid", "/block.amr", "/dash.amr", "/fall_mat.amr", "/punch_big.amr", "/punch_med.amr", "/punch_small.amr", "/ready_fight.amr", "/whoosh.amr"};
    /**
     * True from a successful openMoreGames until onUpdate finds the panel closed; meanwhile the
     * front end gets no updates and key presses also reach the panel.
     */
    public static boolean moreGamesOpen;

    static {
        gameScreen = null;
        frontEnd = null;
        gameState = null;
        GameMain.moreGamesOpen = false;
    }

    /**
     * sound indexes soundFiles; outside 0 to 8 it throws.
     */
    public final byte[] getSoundData(final int sound) {
        return App.loadResource(GameMain.soundFiles[sound]);
    }

    /**
     * Creates the store if it is missing; any record-store failure yields null, which every caller
     * checks before reading or writing.
     */
    private static synchronized RecordStore openRecordStore(final String name) {
        try {
            return RecordStore.openRecordStore(name, true);
        }
        catch (RecordStoreException ex) {
            return null;
        }
    }

    /**
     * Both exceptions are swallowed, so a missing store is no obstacle and the save methods can
     * always delete first.
     */
    private static synchronized void deleteRecordStore(final String name) {
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (RecordStoreNotFoundException ex) {}
        catch (RecordStoreException ex2) {}
    }

    /**
     * Opens without creating, so a missing store throws and gives false; an existing one is closed
     * again at once, leaving nothing open.
     */
    private static synchronized boolean recordStoreExists(final String name) {
        try {
            RecordStore store = null;
            if ((store = RecordStore.openRecordStore(name, false)) == null) {
                return false;
            }
            store.closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    public GameMain(final GameScreen gameScreen) {
        super(gameScreen);
        // The fixed-point tables and the 240 by 320 view scale are set before any screen is built,
        // and the scheduler takes this instance as its source.
        FixedMath.loadTables();
        GameView.updateScale(240, 320);
        Scheduler.getInstance().setSource(this);
        (GameMain.frontEnd = new FrontEndScreen()).setBackgroundColor(16777215);
        GameView.setCurrent(GameMain.frontEnd);
        GameMain.frontEnd.loadBackground("/ea_logo.png");
        App.lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Reads record 1 of "frontEnd" into the already built front end; any failure, including a
     * missing record, is swallowed and leaves the front end's current values.
     */
    public static void loadFrontEnd() {
        try {
            final RecordStore store = openRecordStore("frontEnd");
            if (store != null) {
                DataInputStream dataInputStream = null;
                ByteArrayInputStream byteArrayInputStream = null;
                try {
                    final byte[] record = store.getRecord(1);
                    byteArrayInputStream = new ByteArrayInputStream(record);
                    dataInputStream = new DataInputStream(byteArrayInputStream);
                    GameMain.frontEnd.load(dataInputStream);
                }
                catch (Exception ex) {
                    store.closeRecordStore();
                }
                finally {
                    // If getRecord threw, the streams are still null and closing them throws,
                    // which this inner catch absorbs.
                    try {
                        byteArrayInputStream.close();
                        dataInputStream.close();
                    }
                    catch (Exception ex2) {}
                }
                store.closeRecordStore();
            }
        }
        catch (Exception ex4) {}
    }

    @Override
    public final void onStart() {
        try {
            // Font loading errors are ignored and start-up continues.
            FrontEndScreen.loadFonts();
        }
        catch (Exception ex) {}
        GameMain.moreGames = new MenuPanel(GameView.screenWidth, GameView.screenHeight);
        GameMain.moreGames.loadEntries(loadAsByteArray("/moregames"));
        GameMain.moreGames.setFonts(new Object[] { FrontEndScreen.whiteFont, FrontEndScreen.whiteFont, FrontEndScreen.largeRedFont, FrontEndScreen.whiteFont, FrontEndScreen.whiteFont });
        try {
            // A failure entering the front end prints the trace and calls App.fail with 1.
            GameMain.frontEnd.enter();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
            App.fail(1);
        }
        App.logMemory("GameApp.load() pre frontEnd.loadTitleScreen()");
        // With no language chosen yet (selectedLanguage negative) the intro is skipped.
        if (FrontEndScreen.selectedLanguage >= 0) {
            GameMain.frontEnd.startIntro();
        }
        try {
            // gameState is built before the fight screen because FightScreen takes it in its
            // constructor; a failure in either calls App.fail with 3.
            GameMain.gameState = new BoxerGame();
        }
        catch (Exception ex3) {
            ex3.printStackTrace();
            App.fail(3);
        }
        try {
            GameMain.gameScreen = new FightScreen(GameMain.gameState);
        }
        catch (Exception ex4) {
            ex4.printStackTrace();
            App.fail(3);
        }
    }

    @Override
    public final void onUpdate() {
        // Nothing is updated until App.hasRun is set.
        if (App.hasRun) {
            if (GameMain.moreGamesOpen) {
                // A closed panel ends the overlay at once; an open one is refreshed each
                // frame.
                if (!GameMain.moreGames.isOpen()) {
                    GameMain.moreGamesOpen = false;
                    return;
                }
                GameMain.moreGames.refresh();
            }
            else {
                GameMain.frontEnd.update();
            }
        }
    }

    /**
     * Only a running game is paused, so repeated pause events do nothing.
     */
    public final void onPause() {
        if (App.running) {
            this.pauseGame();
        }
    }

    @Override
    public final void onResume() {
        // Only a resume that follows a pause calls releaseCurrent on the scheduler and saves the
        // front-end settings; a resume while running just keeps running set.
        if (!App.running) {
            Scheduler.getInstance().releaseCurrent();
            saveFrontEnd();
        }
        App.running = true;
    }

    public final void pauseGame() {
        if (App.running) {
            App.running = false;
            // Keys are reset so a key held when the pause came does not stay pressed afterwards.
            GameView.setIdleCountdown();
            GameView.resetKeys();
            // The null test comes after the identity test: if both are null they compare equal,
            // and this test stops the togglePause call. The fight is only toggled when not already
            // paused, so pausing never un-pauses it.
            if (SceneManager.currentScreen == GameMain.gameScreen && !FightScreen.paused && GameMain.gameScreen != null) {
                GameMain.gameScreen.togglePause();
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Chooses the music call by the current screen: restartMusic during a fight, otherwise the
        // front end's music setting.
        if (SceneManager.currentScreen == GameMain.gameScreen) {
            FightScreen.restartMusic();
        }
        else {
            FrontEndScreen.applyMusicSetting();
        }
    }

    /**
     * Same read pattern as loadFrontEnd, for the "game" store; an exception inside gameState.load
     * is printed and the streams are still closed.
     */
    public static void loadCareer() {
        try {
            final RecordStore store = openRecordStore("game");
            if (store != null) {
                DataInputStream dataInputStream = null;
                ByteArrayInputStream byteArrayInputStream = null;
                try {
                    final byte[] record = store.getRecord(1);
                    dataInputStream = new DataInputStream(byteArrayInputStream = new ByteArrayInputStream(record));
                    try {
                        GameMain.gameState.load(dataInputStream);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                catch (Exception ex2) {
                    store.closeRecordStore();
                }
                finally {
                    try {
                        byteArrayInputStream.close();
                        dataInputStream.close();
                    }
                    catch (Exception ex3) {}
                }
                store.closeRecordStore();
            }
        }
        catch (Exception ex5) {}
    }

    /**
     * True only when the "game" store can be opened without creating it.
     */
    public static boolean hasSavedCareer() {
        return recordStoreExists("game");
    }

    public static void deleteGame() {
        deleteRecordStore("game");
    }

    public static void saveCareer() {
        // The old store is deleted first so the save is always record 1 of a fresh store, the one
        // loadCareer reads back.
        deleteRecordStore("game");
        try {
            final RecordStore store = openRecordStore("game");
            if (store != null) {
                DataOutputStream dataOutputStream = null;
                ByteArrayOutputStream byteArrayOutputStream = null;
                try {
                    dataOutputStream = new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream());
                    try {
                        // If save throws midway, the trace is printed and the bytes written so far
                        // are still added as the record.
                        GameMain.gameState.save(dataOutputStream);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    store.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
                }
                finally {
                    try {
                        byteArrayOutputStream.close();
                        dataOutputStream.close();
                    }
                    catch (Exception ex2) {}
                }
                store.closeRecordStore();
            }
        }
        catch (Exception ex3) {}
    }

    /**
     * Same delete-then-add pattern as saveCareer; an exception from FrontEndScreen.save skips
     * addRecord and leaves an empty store, so the next loadFrontEnd keeps the front end's current
     * values.
     */
    public static void saveFrontEnd() {
        deleteRecordStore("frontEnd");
        try {
            final RecordStore store = openRecordStore("frontEnd");
            if (store != null) {
                DataOutputStream dataOutputStream = null;
                ByteArrayOutputStream byteArrayOutputStream = null;
                try {
                    FrontEndScreen.save(dataOutputStream = new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream()));
                    store.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
                }
                finally {
                    try {
                        byteArrayOutputStream.close();
                        dataOutputStream.close();
                    }
                    catch (Exception ex) {}
                }
                store.closeRecordStore();
            }
        }
        catch (Exception ex2) {}
    }

    public static void keyPressed(final int keyCode) {
        // GameView always sees the key, even while the overlay is open.
        GameView.keyPressed(keyCode);
        if (GameMain.moreGamesOpen) {
            // A result of 1 updates the more-games item from the panel's state.
            if (GameMain.moreGames.handleKey(keyCode) == 1) {
                FrontEndScreen.moreGamesItem.hidden = !GameMain.moreGames.isAvailable();
                FrontEndScreen.mainMenu.onUpdate();
            }
        }
    }

    public static void keyReleased(final int keyCode) {
        // Releases go only to GameView, never to the panel.
        GameView.keyReleased(keyCode);
    }

    public static void openMoreGames() {
        try {
            // The flag is set only after open returns, so an exception leaves the overlay closed
            // and onUpdate keeps updating the front end.
            CharCodec.loadChunk(2);
            System.out.println("mgInstance   -   " + GameMain.moreGames);
            GameMain.moreGames.open("mnu");
            GameMain.moreGamesOpen = true;
            return;
        }
        catch (Exception ex) {
            System.out.println("Exception in openMoreGames(): " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Reads a classpath resource whole, sizing the array from available() and filling it with one
     * read; on any exception, such as a missing resource, it prints the error and returns null.
     */
    private static byte[] loadAsByteArray(String path) {
        byte[] data = null;
        try {
            InputStream in = "".getClass()
                    .getResourceAsStream(path);

            int avail = in.available();
            data = new byte[avail];

            in.read(data, 0, avail);
            in.close();

        } catch (Exception e) {
            System.out.println(new StringBuffer("loadAsByteArray():").append(e)
                    .toString());
        }
        return data;
    }
}
