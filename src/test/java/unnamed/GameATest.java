/*
 * Plays game A in a headless emulator by calling keyPressed and keyReleased on the displayed
 * BoxingGame and polling its private fields through reflection. startGameA launches the bundle
 * once; the tests then run in name order on that run and pass screens, records and settings from
 * one to the next. press resends a key up to three times until its effect holds, and moveTo,
 * menuEntry and openMenuFromFight build on press. The get and call helpers reach private fields
 * and methods, and record and setRecord read and write record 1 of a store. Some tests also call
 * save and load methods directly and restore what they change in finally blocks.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ea.game.BundleSdkMidlet;

/**
 * Game A, started the way a user starts it: the bundle's title menu, first entry. The tests share
 * one run (fresh record stores, so the first start is a first run) and follow one another.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameATest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * The BoxingGame every helper acts on; GameAMoreGamesTest also sets it.
     */
    static BoxingGame game;

    @BeforeClass
    public static void startGameA() throws Exception {
        // a device locale none of the five languages matches, so the language menu comes first
        System.setProperty("microedition.locale", "pt");
        // No descriptor is passed here, so MoreGames_Impl is unset, which b_ relies on.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "240", "432", "com.ea.game.BundleSdkMidlet"});
        waitFor("title menu", () -> GameScreen.getInstance() != null && GameScreen.getInstance().logic != null);
        // The title menu's first entry is taken with FIRE alone; the 500 ms pause comes before
        // that key.
        Thread.sleep(500);
        GameScreen.getInstance().keyPressed(FIRE);
        waitFor("game A", () -> Display.getDisplay(BundleSdkMidlet.instance).getCurrent() instanceof BoxingGame);
        game = (BoxingGame) Display.getDisplay(BundleSdkMidlet.instance).getCurrent();
    }

    interface Cond {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Cond c) throws Exception {
        waitFor(what, c, 20000);
    }

    static void waitFor(String what, Cond c, long millis) throws Exception {
        // Polls every 10 ms until the deadline; the condition is checked before each sleep.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            if (c.ok()) {
                return;
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Presses a key until what it leads to holds: a press that lands while the game loop ends its
     * frame is dropped by the game, so it is given again.
     */
    static void press(int key, Cond done) throws Exception {
        // Each try holds the key 40 ms, then waits up to 4 s for done; the third failure is
        // rethrown. done must stay true once reached, because a retry sends the key again.
        for (int tries = 1; ; tries++) {
            game.keyPressed(key);
            Thread.sleep(40);
            game.keyReleased(key);
            try {
                waitFor("the effect of key " + key, done, 4000);
                return;
            } catch (AssertionError e) {
                if (tries == 3) {
                    throw e;
                }
            }
        }
    }

    static Object get(Object o, String name) throws Exception {
        // Searches the runtime class first, then each superclass, so private fields of parent
        // classes are found. The NoSuchFieldException is rethrown when the search reaches a class
        // with no superclass.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    static int getInt(Object o, String name) throws Exception {
        // Unboxes the value, so a field holding anything other than an Integer fails here.
        return (Integer) get(o, name);
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        // Searches only the runtime class's own declared methods. The first method whose name and
        // parameter count match is invoked, with no check of parameter types.
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int state() throws Exception {
        // The codes the tests compare against are the game's own; for example 1 is reached each
        // time the main menu is open.
        return getInt(game, "screenState");
    }

    static GameTask screen() throws Exception {
        return (GameTask) get(game, "currentScreen");
    }

    static boolean roster(int phase) throws Exception {
        // Ready means a RosterScreen is current, has finished loading and is in the given phase,
        // and the game is not busy.
        return screen() instanceof RosterScreen && screen().isFinished() && screen().getPhase() == phase && !game.isBusy();
    }

    static void waitForRoster(int phase) throws Exception {
        waitFor("roster phase " + phase, () -> roster(phase));
    }

    /** Moves a cursor field of o with the key until it holds the value. */
    static void moveTo(Object o, String field, int key, int value) throws Exception {
        // Each step waits only for the field to change, so the loop ends once the key has moved
        // the field to the wanted value.
        while (getInt(o, field) != value) {
            int before = getInt(o, field);
            press(key, () -> getInt(o, field) != before);
        }
    }

    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    static void setRecord(String store, byte[] data) throws Exception {
        // Opened with create set to true, unlike record, so setting works even if the store is not
        // open yet.
        RecordStore rs = RecordStore.openRecordStore(store, true);
        rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
    }

    /** Picks an entry of the main menu (0 resume .. 7 exit), which is open. */
    static void menuEntry(int index, int toState) throws Exception {
        // The key is chosen from the current index; for example, going from index 1 to 5 uses
        // DOWN.
        moveTo(game, "mainMenuIndex", getInt(game, "mainMenuIndex") < index ? DOWN : UP, index);
        press(FIRE, () -> state() == toState);
    }

    static void openMenuFromFight() throws Exception {
        // Phase 2 or 22 counts as a loaded fight; i_ waits for phase 22 as the tutorial.
        waitFor("the fight", () -> screen() instanceof RaceScreen && screen().isFinished()
                && (screen().getPhase() == 2 || screen().getPhase() == 22));
        press(RIGHT_SOFT, () -> state() == 1);
    }

    @Test
    public void a_splashThenLanguageMenuThenTitle() throws Exception {
        // No language matches "pt", so the language menu (state 13, phase 46) comes first and no
        // language is set yet.
        waitFor("language menu", () -> state() == 13 && screen().getPhase() == 46);
        assertEquals(-1, BoxingGame.currentLanguage);
        moveTo(game, "languageIndex", DOWN, 1);
        press(FIRE, () -> roster(1));
        assertEquals(1, BoxingGame.currentLanguage);
        // The chosen language is stored as an int in bytes 7 to 10 of the settings record.
        assertEquals(1, new DataInputStream(new ByteArrayInputStream(record("gamesett"), 7, 4)).readInt());
        // The key code, the Start label and languageText all reflect language 1 as soon as it is
        // chosen.
        assertEquals(256, game.leftKeyCode);
        assertEquals("Start", CommandMenu.startCommand.getLabel());
        assertEquals("Slugger", BoxingGame.languageText);
    }

    @Test
    public void b_firstRunTitleOffersTutorialThenMainMenuWithoutMoreGames() throws Exception {
        // On a first run FIRE on the title leads to the tutorial prompt (state 20) with its own
        // soft-key codes; RIGHT_SOFT skips it to the main menu.
        press(FIRE, () -> state() == 20);
        assertTrue(game.isTutorialMode());
        assertEquals(64, game.rightKeyCode);
        assertEquals(2, game.leftKeyCode);
        press(RIGHT_SOFT, () -> state() == 1);
        // "more games" (index 6) is skipped: the descriptor this run sees names no MoreGames_Impl
        press(UP, () -> getInt(game, "mainMenuIndex") == 7);
        press(UP, () -> getInt(game, "mainMenuIndex") != 7);
        assertEquals(5, get(game, "mainMenuIndex"));
        // Entry 5 opens state 5, which shows text 6.
        press(FIRE, () -> state() == 5);
        assertEquals("the about text", 6, get(game, "currentTextId"));
        press(RIGHT_SOFT, () -> state() == 1);
    }

    @Test
    public void c_optionsSoundVibrationAndLanguageAreSaved() throws Exception {
        // Options is entry 3 and state 3. FIRE on options items 0 and 1 flips bytes 0 and 1 of the
        // settings record, and the record stays 11 bytes long.
        menuEntry(3, 3);
        byte[] before = record("gamesett");
        press(FIRE, () -> record("gamesett")[0] != before[0]);
        moveTo(game, "optionsMenuIndex", DOWN, 1);
        press(FIRE, () -> record("gamesett")[1] != before[1]);
        assertEquals(11, record("gamesett").length);
        moveTo(game, "optionsMenuIndex", DOWN, 2);
        press(FIRE, () -> state() == 13);
        // Choosing language 0 changes the Back label at once, and byte 10, the low byte of the
        // language int, becomes 0.
        moveTo(game, "languageIndex", UP, 0);
        press(FIRE, () -> state() == 3);
        assertEquals(0, BoxingGame.currentLanguage);
        assertEquals("labels change at once", game.getString(75), CommandMenu.backCommand.getLabel());
        assertEquals("Sprache", game.getString(5));
        assertEquals(0, record("gamesett")[10]);
        press(FIRE, () -> state() == 13);
        // Language 1 is restored because the later asserts expect its texts, such as "Slugger".
        moveTo(game, "languageIndex", DOWN, 1);
        press(FIRE, () -> state() == 3);
        assertEquals(1, BoxingGame.currentLanguage);
        assertEquals("Back", CommandMenu.backCommand.getLabel());
        press(RIGHT_SOFT, () -> state() == 1);
    }

    @Test
    public void d_quickFightChoosesBoxersAndArenaThenFights() throws Exception {
        // Entry 1 leads to state 10. FIRE then opens the roster in phase 7 for the player's boxer,
        // phase 8 for the opponent and phase 9 for the arena, and each choice is checked as it is
        // made.
        menuEntry(1, 10);
        press(FIRE, () -> roster(7));
        assertEquals(0, game.getPlayMode());
        RosterScreen roster = (RosterScreen) screen();
        moveTo(roster, "leftRow", RIGHT, 1);
        press(FIRE, () -> roster(8));
        assertEquals(1, game.playerBoxerIndex);
        moveTo(roster, "rightRow", RIGHT, 3);
        press(FIRE, () -> roster(9));
        assertEquals(3, game.opponentIndex);
        moveTo(roster, "columnIndex", RIGHT, 1);
        press(FIRE, () -> screen() instanceof RaceScreen);
        assertEquals(1, game.arena);
        assertEquals(1, game.playerBoxerIndex);
        assertEquals(3, game.opponentIndex);
        waitFor("the fight is loaded", () -> screen().isFinished());
        assertTrue("the soft-key bar (image 1018) stays in the normal cache",
                ((javax.microedition.lcdui.Image[]) get(game.spriteSet, "images"))[18] != null);
        openMenuFromFight();
    }

    @Test
    public void e_careerCreatesBoxerWithSpentAndAutoSpentPoints() throws Exception {
        // from the quick fight's boxer choice, whose screen the career then goes on in
        menuEntry(1, 8);
        press(FIRE, () -> roster(7));
        press(RIGHT_SOFT, () -> state() == 1);
        // Entry 2 starts career creation in roster phase 16 with 135 points to spend.
        menuEntry(2, 8);
        press(FIRE, () -> roster(16));
        assertTrue(game.isCareerMode());
        RosterScreen roster = (RosterScreen) screen();
        assertEquals(135, get(roster, "pointsLeft"));
        // the screen's entry ends with a collection, which would stretch a held key over two steps
        Thread.sleep(300);
        // One RIGHT spends one point on stat 0, and one LEFT gives it back.
        press(RIGHT, () -> getInt(roster, "pointsLeft") < 135);
        assertEquals("stats 0 and 1 are stored x10", 10, ((int[]) get(roster, "values"))[0]);
        assertEquals(134, get(roster, "pointsLeft"));
        press(LEFT, () -> getInt(roster, "pointsLeft") == 135);
        assertEquals(0, ((int[]) get(roster, "values"))[0]);
        // LEFT_SOFT spreads every remaining point. 135 points over five stats gives 27 each, shown
        // as 270 for stats 0 and 1 because they are stored x10.
        assertEquals(2048, game.leftKeyCode);
        press(LEFT_SOFT, () -> getInt(roster, "pointsLeft") == 0);
        assertArrayEquals(new int[] {270, 270, 27, 27, 27}, (int[]) get(roster, "values"));
        assertEquals(2, game.leftKeyCode);
        // Two confirmations pass phase 17 and reach the career menu, phase 13, where stats, rank
        // and name are set.
        press(FIRE, () -> roster.getPhase() == 17);
        press(FIRE, () -> roster.getPhase() == 13);
        assertArrayEquals(new int[] {270, 270, 27, 27, 27}, game.careerBoxerStats);
        assertEquals(21, game.careerRank);
        assertEquals("Slugger", game.boxerName);
        assertEquals(114, ((int[]) get(roster, "menuItems"))[0]);
        // The career record is 165 + 2 * 7 = 179 bytes long.
        assertEquals(165 + 2 * 7, record("gamedata").length);
    }

    @Test
    public void f_careerChoosesOpponentThenFights() throws Exception {
        RosterScreen roster = (RosterScreen) screen();
        // Phase 23 offers the three boxers ranked just above rank 21 (19, 18 and 17); slot 1 picks
        // boxer 18.
        press(FIRE, () -> roster(23));
        waitFor("the tinted portrait of boxer 19 (image 1046)", () -> ((javax.microedition.lcdui.Image[]) get(game.spriteSet, "images"))[46] != null, 4000);
        assertArrayEquals("the three boxers ranked just above", new int[] {19, 18, 17}, (int[]) get(roster, "orderList"));
        moveTo(roster, "selectedSlot", RIGHT, 1);
        press(FIRE, () -> roster(13));
        assertEquals(18, game.opponentIndex);
        assertEquals(19, game.careerRound);
        assertEquals(1000, game.fightPrice);
        assertEquals(3, game.arena);
        assertEquals(4, game.getRoundCount());
        assertEquals(110, ((int[]) get(roster, "menuItems"))[0]);
        press(FIRE, () -> screen() instanceof RaceScreen);
        assertTrue(game.careerStarted);
        openMenuFromFight();
    }

    @Test
    public void g_careerPagesUpgradeAndRestart() throws Exception {
        // what the end of a career fight does (the menu is open, so the fight is paused): back to
        // the career menu, an upgrade offered
        game.careerStarted = false;
        game.careerRematch = false;
        // Shows the career menu as the end of a fight would, and RIGHT_SOFT closes the open main
        // menu onto it.
        game.showScreen(0, 13);
        press(RIGHT_SOFT, () -> roster(13));
        RosterScreen roster = (RosterScreen) screen();
        assertEquals(115, ((int[]) get(roster, "menuItems"))[0]);
        // The upgrade page is roster phase 44, and row 2 is the stat being raised.
        press(FIRE, () -> roster(44));
        moveTo(roster, "cursorRow", DOWN, 2);
        // RIGHT is held, not pressed, so points keep being spent until none are left. Each try
        // releases the key and holds it again, up to three tries. Ten points take stat 2 from 27
        // to 37.
        for (int tries = 1; getInt(roster, "pointsLeft") > 0; tries++) {
            game.keyPressed(RIGHT);
            try {
                waitFor("ten points spent by holding the key", () -> getInt(roster, "pointsLeft") == 0, 4000);
            } catch (AssertionError e) {
                if (tries == 3) {
                    throw e;
                }
            }
            game.keyReleased(RIGHT);
        }
        press(FIRE, () -> roster(13));
        assertEquals(37, game.careerBoxerStats[2]);
        assertTrue(game.careerRematch);
        assertEquals(114, ((int[]) get(roster, "menuItems"))[0]);
        // Career menu entries 1 to 4 open phases 18, 19, 20 and 45. Phase 20 is left with
        // RIGHT_SOFT and the others with FIRE, and the selection must still be on the same entry
        // afterwards.
        int[] pages = {18, 19, 20, 45};
        for (int i = 0; i < pages.length; i++) {
            int page = pages[i];
            moveTo(roster, "selectedIndex", DOWN, i + 1);
            press(FIRE, () -> roster(page));
            press(i == 2 ? RIGHT_SOFT : FIRE, () -> roster(13));
            assertEquals(i + 1, get(roster, "selectedIndex"));
        }
        // Entry 3 leads to phase 20, and FIRE there restarts the career at creation with 135
        // points.
        moveTo(roster, "selectedIndex", UP, 3);
        press(FIRE, () -> roster(20));
        press(FIRE, () -> roster(16));
        assertEquals(135, get(roster, "pointsLeft"));
    }

    @Test
    public void h_helpTextsScrollWithAnimatedArrows() throws Exception {
        press(RIGHT_SOFT, () -> state() == 1);
        // Help is entry 4 and state 4. FIRE opens state 15 with text 154, and later help entries
        // give state 15 + page and text 154 + page.
        menuEntry(4, 4);
        press(FIRE, () -> state() == 15);
        assertEquals(154, get(game, "currentTextId"));
        press(DOWN, () -> getInt(game, "listOffset") > 0);
        Animator up = (Animator) get(game, "upArrow");
        // Once the text has scrolled, the up arrow must play animation 114 and reach frame 1.
        waitFor("the up arrow animates", () -> up.getAnimation() == 114 && up.getFrame() == 1);
        press(UP, () -> getInt(game, "listOffset") == 0);
        for (int page = 1; page < 4; page++) {
            press(RIGHT_SOFT, () -> state() == 4);
            moveTo(game, "helpIndex", DOWN, page);
            press(FIRE, () -> state() != 4);
            assertEquals(15 + page, state());
            assertEquals(154 + page, get(game, "currentTextId"));
        }
        // the tips fit their one page, so the text is not pushed down
        assertEquals(0, getInt(game, "listOffset"));
    }

    @Test
    public void i_tutorialPromptStartsTheTutorialFight() throws Exception {
        // Help entry 4 leads through state 19 to the tutorial prompt, state 20. FIRE there starts
        // the tutorial fight in arena 4.
        press(RIGHT_SOFT, () -> state() == 4);
        moveTo(game, "helpIndex", DOWN, 4);
        press(FIRE, () -> state() == 19);
        press(FIRE, () -> state() == 20);
        press(FIRE, () -> screen() instanceof RaceScreen);
        waitFor("the tutorial", () -> screen().getPhase() == 22);
        assertEquals(4, game.arena);
        assertTrue(game.isTutorialMode());
    }

    @Test
    public void j_localeFromDeviceElseMenu() throws Exception {
        // selectLocale(-1) picks the language from the microedition.locale property: "fr-FR" gives
        // 3, "de" gives 0, and "pt" or no property returns false. The finally block sets language
        // 1 again for the later tests.
        try {
            System.setProperty("microedition.locale", "fr-FR");
            assertEquals(true, call(game, "selectLocale", -1));
            assertEquals(3, BoxingGame.currentLanguage);
            System.setProperty("microedition.locale", "de");
            assertEquals(true, call(game, "selectLocale", -1));
            assertEquals(0, BoxingGame.currentLanguage);
            System.setProperty("microedition.locale", "pt");
            assertEquals(false, call(game, "selectLocale", -1));
            assertEquals(-1, BoxingGame.currentLanguage);
            System.clearProperty("microedition.locale");
            assertEquals(false, call(game, "selectLocale", -1));
        } finally {
            call(game, "selectLocale", 1);
        }
    }

    @Test
    public void k_recordsAreReadBackAndWrongSizesRefused() throws Exception {
        // An 11-byte settings record is read back. A 10-byte one is ignored: the play mode stays
        // at 1, sound is on, and the record is rewritten at 11 bytes. The original record is
        // restored in finally.
        byte[] settings = record("gamesett");
        try {
            setRecord("gamesett", new byte[] {0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 4});
            call(game, "loadSettings");
            assertEquals(1, game.getPlayMode());
            assertEquals(4, BoxingGame.currentLanguage);
            assertEquals(false, get(game, "soundEnabled"));
            setRecord("gamesett", new byte[10]);
            call(game, "loadSettings");
            assertEquals("not read", 1, game.getPlayMode());
            assertEquals(true, get(game, "soundEnabled"));
            assertEquals("rewritten", 11, record("gamesett").length);
        } finally {
            setRecord("gamesett", settings);
            call(game, "loadSettings");
        }
        // The career saves and loads back, including a 20-character name. A 100-byte record is
        // refused without changing fields and is rewritten at the saved length. A copy with byte
        // 107 set to 9 makes loadCareer fail and reset the career to "Bruiser" at rank 21.
        assertTrue(game.saveCareer());
        byte[] career = record("gamedata");
        int wins = game.careerWins;
        String name = game.boxerName;
        try {
            game.careerWins = wins + 5;
            game.boxerName = "X";
            assertEquals(true, call(game, "loadCareer"));
            assertEquals(wins, game.careerWins);
            assertEquals(name, game.boxerName);
            game.boxerName = "Bruiser Brown Junior";
            assertTrue(game.saveCareer());
            game.boxerName = "X";
            assertEquals("a 20-char name", true, call(game, "loadCareer"));
            assertEquals("Bruiser Brown Junior", game.boxerName);
            game.boxerName = name;
            game.careerWins = wins + 5;
            setRecord("gamedata", new byte[100]);
            assertEquals(false, call(game, "loadCareer"));
            assertEquals("not read", wins + 5, game.careerWins);
            assertEquals("rewritten", career.length, record("gamedata").length);
            byte[] badArena = career.clone();
            badArena[107] = 9;
            setRecord("gamedata", badArena);
            assertEquals(false, call(game, "loadCareer"));
            assertEquals("career reset", "Bruiser", game.boxerName);
            assertEquals(21, game.careerRank);
        } finally {
            setRecord("gamedata", career);
            call(game, "loadCareer");
        }
    }

    @Test
    public void l_opponentListsByDivision() throws Exception {
        int division = game.careerDivision, rank = game.careerRank;
        RosterScreen roster = new RosterScreen(game, game.spriteSet);
        // Each case lists the division, the rank and the expected order list. For example,
        // division 0 at rank 21 gives 19, 18 and 17, and division 3 lists all 20 boxers from 19
        // down to 0.
        int[][] cases = {{0, 21, 19, 18, 17}, {0, 17, 15}, {0, 16, 14}, {1, 15, 13, 12, 11}, {1, 2, 0}, {2, 11, 9}};
        try {
            for (int[] c : cases) {
                game.careerDivision = c[0];
                game.careerRank = c[1];
                call(roster, "applyDifficulty");
                call(roster, "buildOrder");
                int[] expected = new int[c.length - 2];
                System.arraycopy(c, 2, expected, 0, expected.length);
                assertArrayEquals("division " + c[0] + " rank " + c[1], expected, (int[]) get(roster, "orderList"));
            }
            game.careerDivision = 3;
            call(roster, "applyDifficulty");
            call(roster, "buildOrder");
            int[] all = (int[]) get(roster, "orderList");
            assertEquals(20, all.length);
            assertEquals(19, all[0]);
            assertEquals(0, all[19]);
        } finally {
            game.careerDivision = division;
            game.careerRank = rank;
        }
    }

    @Test
    public void m_aCharacterPastTheFontsRangeHasNoGlyph() throws Exception {
        for (BitmapFont font : new BitmapFont[] {game.titleFont, game.secondaryFont}) {
            // The character one past firstChar + charRange must have no glyph, and measuring it
            // must not throw.
            char past = (char) ((Character) get(font, "firstChar") + getInt(font, "charRange"));
            assertFalse(String.valueOf(past), (Boolean) call(font, "hasGlyph", past));
            font.stringWidth(String.valueOf(past));
        }
    }

    @Test
    public void z_exitSavesAndEndsTheMidlet() throws Exception {
        // The fight from i_ is still running. Exit is entry 7 and state 6, and the money set just
        // before FIRE must be saved as the int at offset 68 of the career record.
        openMenuFromFight();
        menuEntry(7, 6);
        game.careerMoney = 1234;
        press(FIRE, () -> !(Boolean) get(game, "alive"));
        waitFor("the MIDlet ends", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != BundleSdkMidlet.instance);
        assertEquals(1234, new DataInputStream(new ByteArrayInputStream(record("gamedata"), 68, 4)).readInt());
    }
}
