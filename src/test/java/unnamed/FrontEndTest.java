/*
 * Drives game B's front end inside a headless emulator by handing key codes to GameScreen and
 * polling static fields of SceneManager, FrontEndScreen and the game until the expected screen or
 * value appears. startGameB launches the bundle once, and the tests then run in name order on that
 * shared run, each depending on where the one before left the game. press, pressTo, pressToDialog,
 * highlight and select pair key injection with waitFor, and fe, text and the record helpers reach
 * private fields and the "frontEnd" record store directly to check what was shown or saved. Tests
 * j and k build widgets and a loader without keys, and z ends the MIDlet, so it must run last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Game B's front end, started the way a user starts it: the bundle's title menu, second entry.
 * The tests share one run of the MIDlet and follow one another (a fresh record store, so the
 * first start is a first run); each one leaves the main menu current.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    /**
     * Negative key codes handed straight to keyPressed; GameATest declares the same seven values.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void startGameB() throws Exception {
        // The descriptor holds only MIDlet-Version, which f_aboutShowsTheVersion later reads back
        // through GameMidlet.getProperty.
        java.io.File jad = java.io.File.createTempFile("frontend", ".jad");
        jad.deleteOnExit();
        java.io.FileOutputStream out = new java.io.FileOutputStream(jad);
        out.write("MIDlet-Version: 1.0.0\n".getBytes());
        out.close();
        // The "memory" record store option starts each JVM run with empty stores, so the language
        // list appears as on a first run. The MIDlet keeps running on other threads, which is why
        // every step after this polls.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "--rms", "memory",
                "--resizableDevice", "240", "432", "com.ea.game.BundleSdkMidlet"});
        // A non-null logic marks the title menu as ready for keys; pressing earlier could be lost.
        waitFor("title menu", () -> GameScreen.getInstance() != null && GameScreen.getInstance().logic != null);
        // DOWN then FIRE picks the title menu's second entry; App.hasRun is the flag that shows
        // game B has loaded.
        press(DOWN);
        press(FIRE);
        waitFor("game B loaded", () -> App.hasRun);
    }

    interface Cond {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Cond c) throws Exception {
        // Polls every 30 ms for up to 30 s; the condition is checked before each sleep, so one
        // that already holds returns at once.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(30)) {
            if (c.ok()) {
                return;
            }
        }
        // The message names the current screen and SceneManager.state, which shows where the flow
        // stopped.
        throw new AssertionError("timed out waiting for " + what + " on " + current() + " state " + SceneManager.state);
    }

    /**
     * Each press is held 200 ms and followed by a 200 ms gap; it waits for no effect, so callers
     * follow it with waitFor.
     */
    static void press(int key) throws Exception {
        GameScreen.getInstance().keyPressed(key);
        Thread.sleep(200);
        GameScreen.getInstance().keyReleased(key);
        Thread.sleep(200);
    }

    /** Presses a key and waits until the screen it leads to is current and no slide is running. */
    static void pressTo(int key, Screen to) throws Exception {
        press(key);
        // Identity comparison: `to` must be the same screen object that FrontEndScreen holds,
        // which is why callers pass fields read through fe.
        waitFor("screen", () -> SceneManager.currentScreen == to && SceneManager.state == 1);
    }

    /** Presses a key and waits for the dialog it raises (SceneManager builds a new one each time). */
    static void pressToDialog(int key) throws Exception {
        press(key);
        // A dialog cannot be compared by identity, so any screen equal to SceneManager.gameScreen
        // with state 1 counts.
        waitFor("dialog", () -> SceneManager.currentScreen == SceneManager.gameScreen && SceneManager.state == 1);
    }

    static Screen current() {
        return SceneManager.currentScreen;
    }

    static void select(SelectionMenu menu, int index, Screen to) throws Exception {
        highlight(menu, index);
        pressTo(FIRE, to);
    }

    static void highlight(SelectionMenu menu, int index) throws Exception {
        // Moves one item per press toward index, waiting each time until the selection changes.
        // For example, going from 0 to 2 takes two DOWN presses. More than ten moves fail the
        // test, which stops a selection that never reaches index from looping forever.
        for (int i = 0; menu.selected != index; i++) {
            assertTrue("item " + index + " cannot be highlighted", i < 10);
            int from = menu.selected;
            press(from < index ? DOWN : UP);
            waitFor("highlight moved", () -> menu.selected != from);
        }
    }

    @Test
    public void a_firstRunPicksLanguageThenIntroRuns() throws Exception {
        // With no language saved yet, the first screen is the language list.
        waitFor("language list", () -> current() != null && SceneManager.state == 1);
        SelectionMenu languages = (SelectionMenu) current();
        // A negative selectedLanguage means no language has been chosen.
        assertTrue(FrontEndScreen.selectedLanguage < 0);
        // Item 0 is a header, so item i stands for language i - 1; the asserts below rely on this,
        // e.g. highlighting item 2 previews language 1.
        assertEquals("one item per language after the header", FrontEndScreen.languageCount + 1, languages.items.size());
        waitFor("the highlight previews its language", () -> CharCodec.getLanguage() == languages.selected - 1);
        highlight(languages, 2);
        waitFor("the second language previewed", () -> CharCodec.getLanguage() == 1);
        highlight(languages, 1);
        waitFor("the first language previewed", () -> CharCodec.getLanguage() == 0);
        press(FIRE);
        // After the choice no menu screen is current while the intro plays.
        waitFor("intro", () -> current() == null && FrontEndScreen.selectedLanguage == 0);
        // readSavedLanguage reads the first int of record 1.
        assertEquals(0, readSavedLanguage());
        // Three waits in a row prove the intro text blinks: shown, hidden, then shown again.
        waitFor("intro text shown", () -> FrontEndScreen.isBlinkOn());
        waitFor("intro text hidden", () -> !FrontEndScreen.isBlinkOn());
        waitFor("intro text shown again", () -> FrontEndScreen.isBlinkOn());
    }

    @Test
    public void b_anyKeyAsksForMusicThenMainMenu() throws Exception {
        // Any key leaves the intro; RIGHT is used here. The two asserts check the soft-key action
        // ids of the music dialog it raises.
        pressToDialog(RIGHT);
        assertEquals(9, SceneManager.leftAction);
        assertEquals(10, SceneManager.rightAction);
        // LEFT_SOFT answers the dialog and lands on the main menu with music on.
        pressTo(LEFT_SOFT, FrontEndScreen.mainMenu);
        assertTrue(FrontEndScreen.musicOn);
    }

    @Test
    public void c_playCareerPicksBoxerBeltAndOpponentThenFights() throws Exception {
        // Main menu entry 0 opens the mode menu, and mode entry 2 opens character select.
        select(FrontEndScreen.mainMenu, 0, fe("modeMenu"));
        select((SelectionMenu) fe("modeMenu"), 2, FrontEndScreen.characterSelectScreen);
        // Boxer 0 is shown first, and RIGHT moves to boxer 1.
        assertEquals(0, FightScreen.fighters[0].characterId);
        press(RIGHT);
        waitFor("next boxer shown", () -> FightScreen.fighters[0].characterId == 1);
        // LEFT_SOFT opens the profile of the shown boxer, and RIGHT_SOFT comes back to the same
        // select screen.
        pressTo(LEFT_SOFT, fe("profileScreen"));
        pressTo(RIGHT_SOFT, FrontEndScreen.characterSelectScreen);
        pressTo(FIRE, fe("difficultyMenu"));
        // The confirmed boxer, 1, becomes BoxerGame.player.
        assertEquals(1, BoxerGame.player);
        pressTo(FIRE, fe("nextOpponentScreen"));
        pressTo(FIRE, fe("controlsScreen"));
        pressTo(FIRE, GameMain.gameScreen);
        // leave the fight through its pause dialog (action 28)
        waitFor("fight running", () -> GameMain.gameState.phase == 3);
        press(RIGHT_SOFT);
        waitFor("paused", () -> FightScreen.paused);
        // The second RIGHT_SOFT raises the dialog, and LEFT_SOFT in it returns to the main menu.
        pressToDialog(RIGHT_SOFT);
        pressTo(LEFT_SOFT, FrontEndScreen.mainMenu);
    }

    @Test
    public void d_bonusShowsTrophiesAndProgress() throws Exception {
        // Main menu entry 2 opens the bonus menu; its entry 1 opens trophies and entry 3 opens
        // progress.
        SelectionMenu bonus = (SelectionMenu) fe("bonusMenu");
        select(FrontEndScreen.mainMenu, 2, bonus);
        select(bonus, 1, fe("trophyScreen"));
        pressTo(RIGHT_SOFT, bonus);
        TextArea progress = (TextArea) fe("statsText");
        select(bonus, 3, progress);
        // indexOf > 0 requires the "%" to appear somewhere after the first character of the joined
        // labels.
        assertTrue(text(progress).indexOf("%") > 0);
        pressTo(RIGHT_SOFT, bonus);
        pressTo(RIGHT_SOFT, FrontEndScreen.mainMenu);
    }

    @Test
    public void e_helpPagesScrollTheirText() throws Exception {
        SelectionMenu help = FrontEndScreen.helpMenu;
        // Help entries 1, 2 and 3 open the tips, rules and legal panels; RIGHT_SOFT goes back each
        // time.
        select(FrontEndScreen.mainMenu, 4, help);
        select(help, 1, fe("tipsPanel"));
        pressTo(RIGHT_SOFT, help);
        select(help, 2, fe("rulesPanel"));
        pressTo(RIGHT_SOFT, help);
        MenuScreen legal = (MenuScreen) fe("legalPanel");
        select(help, 3, legal);
        // The legal content is taller than its page, so it can scroll.
        assertTrue("legal text is longer than its page", legal.menu.contentBounds.height > legal.bounds.height);
        // The key is held rather than pressed, so scrolling continues until scrollY drops below
        // -20 and only then is the key released.
        GameScreen.getInstance().keyPressed(DOWN);
        waitFor("scrolled down", () -> legal.menu.scrollY < -20);
        GameScreen.getInstance().keyReleased(DOWN);
        pressTo(RIGHT_SOFT, help);
        pressTo(RIGHT_SOFT, FrontEndScreen.mainMenu);
    }

    @Test
    public void f_aboutShowsTheVersion() throws Exception {
        MenuScreen about = (MenuScreen) fe("aboutPanel");
        select(FrontEndScreen.mainMenu, 5, about);
        // The about text must contain " V" followed by the descriptor's version, 1.0.0 here,
        // somewhere after its first character.
        assertTrue(text(about.menu).indexOf(" V" + GameMidlet.getProperty("MIDlet-Version")) > 0);
        pressTo(RIGHT_SOFT, FrontEndScreen.mainMenu);
    }

    @Test
    public void g_optionsToggleMusicAndVibrationAndResetProgress() throws Exception {
        SelectionMenu options = FrontEndScreen.optionsMenu;
        select(FrontEndScreen.mainMenu, 3, options);
        // Options entry 1 toggles music and leaves the options menu current, so a second FIRE
        // toggles it back on. Entry 2 does the same for vibration.
        select(options, 1, options);
        waitFor("music off", () -> !FrontEndScreen.musicOn);
        press(FIRE);
        waitFor("music on", () -> FrontEndScreen.musicOn);
        select(options, 2, options);
        waitFor("vibration off", () -> !FrontEndScreen.vibrationOn);
        press(FIRE);
        waitFor("vibration on", () -> FrontEndScreen.vibrationOn);

        // Progress is raised to 3 so that a reset shows up as a change back to 1.
        FrontEndScreen.unlockedLevels = 3;
        highlight(options, 4);
        pressToDialog(FIRE);
        // RIGHT_SOFT declines the reset dialog, and LEFT_SOFT below accepts it.
        pressTo(RIGHT_SOFT, options);
        assertEquals("no keeps the progress", 3, FrontEndScreen.unlockedLevels);
        highlight(options, 4);
        pressToDialog(FIRE);
        pressTo(LEFT_SOFT, options);
        assertEquals(1, FrontEndScreen.unlockedLevels);
        // savedRecord skips the language int, the volume int and a boolean; the next int must now
        // be the wiped value 1.
        assertEquals("the wipe is saved", 1, savedRecord().readInt());
        pressTo(RIGHT_SOFT, FrontEndScreen.mainMenu);
    }

    @Test
    public void h_languageChosenInOptionsRebuildsLabelsAndIsSaved() throws Exception {
        SelectionMenu options = FrontEndScreen.optionsMenu;
        select(FrontEndScreen.mainMenu, 3, options);
        // Keeps the current "play" label so the assert after the change can show it was replaced.
        Widget playLabel = ((GroupNode) FrontEndScreen.mainMenu.items.elementAt(0)).content;
        SelectionMenu languages = (SelectionMenu) fe("languageMenu");
        select(options, 3, languages);
        // softKeys is 3 here, unlike on the first-run list, because a language is already set.
        assertEquals("back is allowed once a language is set", 3, FrontEndScreen.instance.softKeys);
        highlight(languages, 2);
        // Highlighting item 2 picks language 1, since item 0 is the header.
        pressTo(FIRE, options);
        assertTrue(((GroupNode) FrontEndScreen.mainMenu.items.elementAt(0)).content != playLabel);
        assertEquals(1, CharCodec.getLanguage());
        // Text 5 in language 1 reads "Spielen".
        assertEquals("Spielen", CharCodec.getText(5, null).toString());
        assertEquals(1, readSavedLanguage());
        pressTo(RIGHT_SOFT, FrontEndScreen.mainMenu);
    }

    @Test
    public void i_frontEndRecordIsReadBackAndACorruptOneWipesProgress() throws Exception {
        // Saving, changing the fields and then loading proves the values come back from the
        // record, not from memory.
        FrontEndScreen.unlockedLevels = 4;
        FrontEndScreen.vibrationOn = false;
        GameMain.saveFrontEnd();
        FrontEndScreen.unlockedLevels = 2;
        FrontEndScreen.vibrationOn = true;
        GameMain.loadFrontEnd();
        assertEquals(4, FrontEndScreen.unlockedLevels);
        assertFalse(FrontEndScreen.vibrationOn);

        RecordStore rs = RecordStore.openRecordStore("frontEnd", false);
        // Record 1 is replaced by five bytes, fewer than the 13 that savedRecord reads (4 + 4 + 1
        // + 4). loadFrontEnd then resets progress to 1.
        rs.setRecord(1, new byte[] {0, 0, 0, 0, 0}, 0, 5);
        rs.closeRecordStore();
        GameMain.loadFrontEnd();
        assertEquals("progress wiped", 1, FrontEndScreen.unlockedLevels);
        // Restored because later tests share this run.
        FrontEndScreen.vibrationOn = true;
    }

    /** The widgets' own rules, on widgets built the way the front end builds them. */
    @Test
    public void j_widgetsLayOutAndDrawByTheirSettings() throws Exception {
        // The area is 100 wide with two 20-wide labels, leaving 60 spare. The expected x of the
        // second label is 20 + 60 * 2 / 4 = 50. Vertically one 10-high line is centred in 50: (50
        // - 10) / 2 = 20.
        TextArea area = new TextArea();
        area.bounds.width = 100;
        area.bounds.height = 50;
        for (int i = 0; i < 2; i++) {
            LabelWidget label = new LabelWidget(null, new CompactString("x"));
            label.bounds.width = 20;
            label.bounds.height = 10;
            area.items.addElement(label);
        }
        area.alignment = 0x4 | 0x8; // spread spacing, centred lines
        area.onUpdate();
        Rect second = ((Widget) area.items.elementAt(1)).bounds;
        assertEquals("spread: 60 spare over count + 2 parts", 20 + 60 * 2 / 4, second.x);
        assertEquals("one line centred in the height", 20, second.y);

        // No value is asserted: building the table and adding a cell must only complete without an
        // exception.
        TableLayout table = new TableLayout(2);
        table.setRow(1, 1, -1);
        table.addCell(1, 0, new Widget(), 1, 0);

        // The label is drawn only to show that drawing completes. The slider has maximum 100,
        // visible 50 and position 50, so its thumb spans the right half; the pixel at x 75, y 2
        // must be white once alpha is masked off.
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(100, 10);
        CanvasGraphics canvas = new CanvasGraphics();
        canvas.setTarget(image.getGraphics());
        new LabelWidget(null, new CompactString("x")).draw(canvas);
        Slider slider = new Slider(1);
        slider.bounds = new Rect(0, 0, 100, 10);
        slider.maximum = 100;
        slider.visible = 50;
        slider.setPosition(50);
        slider.draw(canvas);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 75, 2, 1, 1);
        assertEquals("a horizontal slider's thumb is on the right half", 0xFFFFFF, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void k_aLayoutOfMoreThan32PartsKeepsItsTopLevelOnes() throws Exception {
        DataLoader loader = new DataLoader();
        // "many.lay" is expected to have more than 32 parts. 34 active indices must be kept, and
        // index 33 must map to part 33.
        loader.loadText("many.lay");
        assertEquals(34, loader.activeIndices.length);
        assertEquals(33, loader.activeIndices[33]);
    }

    @Test
    public void z_exitAsksFirstThenEnds() throws Exception {
        // Entry 6 is exit. The first dialog is declined with RIGHT_SOFT and the MIDlet's private
        // running flag stays true; the second is accepted with LEFT_SOFT.
        highlight(FrontEndScreen.mainMenu, 6);
        pressToDialog(FIRE);
        pressTo(RIGHT_SOFT, FrontEndScreen.mainMenu);
        java.lang.reflect.Field running = GameMidlet.class.getDeclaredField("running");
        running.setAccessible(true);
        assertTrue(running.getBoolean(null));
        highlight(FrontEndScreen.mainMenu, 6);
        pressToDialog(FIRE);
        press(LEFT_SOFT);
        waitFor("game ended", () -> !running.getBoolean(null));
    }

    /**
     * Reads a private static field of FrontEndScreen by name; a wrong name throws
     * NoSuchFieldException and a field that is not a Screen throws ClassCastException.
     */
    static Screen fe(String name) throws Exception {
        java.lang.reflect.Field f = FrontEndScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return (Screen) f.get(null);
    }

    /** The text of every label in a text area. */
    static String text(TextArea area) throws Exception {
        // Reads each label's private text field, skips items that are not labels, and follows each
        // label with a space.
        java.lang.reflect.Field f = LabelWidget.class.getDeclaredField("text");
        f.setAccessible(true);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < area.items.size(); i++) {
            if (area.items.elementAt(i) instanceof LabelWidget) {
                all.append(f.get(area.items.elementAt(i))).append(' ');
            }
        }
        return all.toString();
    }

    /** The frontEnd record after its language and volume. */
    static DataInputStream savedRecord() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record()));
        in.readInt();
        in.readInt();
        in.readBoolean();
        return in;
    }

    static byte[] record() throws Exception {
        // The store is opened without creating it, so a missing store throws; it is closed in
        // finally even when getRecord fails.
        RecordStore rs = RecordStore.openRecordStore("frontEnd", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    static int readSavedLanguage() throws Exception {
        // The language is the first int in the record.
        return new DataInputStream(new ByteArrayInputStream(record())).readInt();
    }
}
