package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Game B's start-up order and its "more games" panel, started from the bundle's title menu
 * (second entry) with a fresh record store, so the start is a first run.
 */
public class MoreGamesTest {
    /**
     * Key codes go straight to keyPressed and keyReleased, so they take the negative form rather
     * than character codes.
     */
    static final int DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * The listener adds from the emulator's side while the test reads; Vector's methods, toString
     * among them, are synchronized.
     */
    static final Vector messages = new Vector();

    @BeforeClass
    public static void startGameB() throws Exception {
        // The emulator reports a platformRequest as an info message naming the address.
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> messages.addElement(title + " " + text));
        // An in-memory record store starts empty on every run, which makes this start a first run.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "240", "432", "com.ea.game.BundleSdkMidlet"});
        waitFor("title menu", () -> GameScreen.getInstance() != null && GameScreen.getInstance().logic != null);
        Thread.sleep(500);
        // The wrapper's init() reads the saved front end through GameMain's record-store access,
        // which is synchronized on GameMain: holding it keeps init() from loading the language
        // and the strings for longer than the loader takes, had it been started before them.
        synchronized (GameMain.class) {
            press(DOWN);
            press(FIRE);
            // The wait stays inside the lock, so init() is still held while the loader starts.
            Thread.sleep(2000);
        }
    }

    interface Cond {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Cond c) throws Exception {
        // Polls every 30 ms for up to 15 s. An exception from the condition ends the wait at once.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(30)) {
            if (c.ok()) {
                return;
            }
        }
        // Thrown as an AssertionError so a timeout fails the test with the step's name, not as an
        // error.
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Each key gets 200 ms down and 200 ms up, so the screen sees a separate press and release.
     */
    static void press(int key) throws Exception {
        GameScreen.getInstance().keyPressed(key);
        Thread.sleep(200);
        GameScreen.getInstance().keyReleased(key);
        Thread.sleep(200);
    }

    @Test
    public void loaderRunsOnlyOnceTheLanguageAndStringsAreLoaded() throws Exception {
        waitFor("game B loaded", () -> App.hasRun);
        assertEquals("the main menu is built for the language count", 7, FrontEndScreen.mainMenu.items.size());
        assertNotNull("the fight is built from the loaded strings", GameMain.gameState);
        assertNotNull(GameMain.gameScreen);
    }

    @Test
    public void moreGamesListsTheEntriesAndHandsOnTheChosenAddress() throws Exception {
        waitFor("language list", () -> SceneManager.currentScreen != null && !SceneManager.sliding);
        press(FIRE);
        // With no current screen the intro is running, and the FIRE just pressed chose the first
        // language.
        waitFor("intro", () -> SceneManager.currentScreen == null && FrontEndScreen.selectedLanguage == 0);
        press(RIGHT);
        waitFor("music dialog", () -> SceneManager.currentScreen == SceneManager.gameScreen && !SceneManager.sliding);
        press(LEFT_SOFT);
        waitFor("main menu", () -> SceneManager.currentScreen == FrontEndScreen.mainMenu && !SceneManager.sliding);
        assertFalse("the item is offered", FrontEndScreen.moreGamesItem.hidden);

        press(DOWN);
        // The item itself must be the one selected, not merely an item at the same index.
        waitFor("more games selected", () -> FrontEndScreen.mainMenu.items.elementAt(FrontEndScreen.mainMenu.selected) == FrontEndScreen.moreGamesItem);
        press(FIRE);
        waitFor("panel open", () -> GameMain.moreGamesOpen);
        // DOWN moves to the panel's second entry, whose address the emulator then reports.
        press(DOWN);
        press(FIRE);
        waitFor("address handed on", () -> messages.toString().indexOf("http://www.example.com/games/2") >= 0);
        // Handing an address on leaves the panel open; only RIGHT_SOFT closes it and returns to
        // the main menu.
        assertTrue(GameMain.moreGamesOpen);
        press(RIGHT_SOFT);
        waitFor("panel closed", () -> !GameMain.moreGamesOpen);
        assertSame(FrontEndScreen.mainMenu, SceneManager.currentScreen);
    }
}
