/*
 * Starts the game's MIDlet once under MicroEmulator's Headless runner, then checks the title menu
 * by polling pixels of the canvas's offscreen image. The tests press keys through the emulator's
 * display access and toggle the midlet's paused flag through reflection. Because the tests share
 * one running MIDlet, each test starts from the screen the previous test left. With
 * NAME_ASCENDING, "b_" sorts before "bb_" because '_' comes before 'b', so the exit test c_ runs
 * last.
 */
package com.ea.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.GameMidlet;
import unnamed.GameScreen;

/**
 * The title menu, run through MicroEmulator Headless in-process. The tests share one start, so
 * they run in name order and the exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

    private static final int RED = 0xFF0000;
    private static final int BLACK = 0;

    @BeforeClass
    public static void start() {
        // The 240 by 432 device size sets the coordinate space for every pixel that the tests
        // check.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "240", "432", "com.ea.game.BundleSdkMidlet"});
    }

    @Test
    public void a_titleMenuShowsAfterStart() throws Exception {
        // black background, the first entry highlighted, both icons, header and soft key text
        assertTrue(waitFor(234, 40, RED, true));
        assertTrue(waitFor(200, 300, BLACK, true));
        assertTrue(waitFor(10, 35, BLACK, false));
        assertTrue(waitFor(10, 110, BLACK, false));
        assertTrue(waitFor(71, 2, BLACK, false));
        // The y coordinate is 12 pixels above the bottom edge of the 432-pixel screen.
        assertTrue(waitFor(3, 432 - 12, BLACK, false));
    }

    @Test
    public void b_downMovesTheHighlight() throws Exception {
        assertTrue(waitFor(234, 40, RED, true));
        key(-2);
        assertTrue(waitFor(234, 110, RED, true));
        assertEquals(BLACK, pixel(234, 40));
        key(-2);
        // A second press returns the highlight to the first entry, so the list wraps after two
        // entries.
        assertTrue(waitFor(234, 40, RED, true));
    }

    @Test
    public void bb_hidingPausesAndShowingResumesTheMenu() throws Exception {
        Field paused = GameMidlet.class.getDeclaredField("paused");
        paused.setAccessible(true);
        Display display = Display.getDisplay(GameMidlet.instance);
        // Showing another Displayable hides the canvas, which should set the midlet's paused flag.
        display.setCurrent(new Form(""));
        assertTrue(waitFor(paused, true));
        display.setCurrent(GameScreen.getInstance());
        assertTrue(waitFor(paused, false));
        // After resuming, the highlight is still on the first entry, and the keys work again.
        assertEquals(RED, pixel(234, 40));
        key(-2);
        assertTrue(waitFor(234, 110, RED, true));
        key(-1);
        assertTrue(waitFor(234, 40, RED, true));
    }

    @Test
    public void c_exitEndsTheMidlet() throws Exception {
        key(-7);
        long end = System.currentTimeMillis() + 15000;
        // Waits up to 15 s for the emulator to stop reporting this midlet as the current one.
        while (MIDletBridge.getCurrentMIDlet() == GameMidlet.instance && System.currentTimeMillis() < end) {
            Thread.sleep(66);
        }
        assertTrue(MIDletBridge.getCurrentMIDlet() != GameMidlet.instance);
    }

    /** Presses and releases a key on the device. */
    private static void key(int code) {
        MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess().keyReleased(code);
    }

    /** Waits up to 15 s for the screen pixel to be (same) or not to be the colour. */
    private static boolean waitFor(int x, int y, int rgb, boolean same) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Checking the instance first keeps pixel from being called before the canvas exists.
            if (GameScreen.getInstance() != null && (pixel(x, y) == rgb) == same) {
                return true;
            }
            Thread.sleep(66);
        }
        return false;
    }

    /** Waits up to 15 s for the midlet's paused flag to be the value. */
    private static boolean waitFor(Field paused, boolean value) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (paused.getBoolean(GameMidlet.instance) != value && System.currentTimeMillis() < end) {
            Thread.sleep(66);
        }
        // Checks the flag once more, so a change in the last sleep still counts.
        return paused.getBoolean(GameMidlet.instance) == value;
    }

    private static int pixel(int x, int y) throws Exception {
        // The offscreen image is read through reflection; getRGB returns ARGB values, and the mask
        // removes alpha so that the result compares with the 24-bit colour constants.
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        int[] rgb = new int[1];
        ((Image) buffer.get(GameScreen.getInstance())).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
