package com.ea.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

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
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "240", "432", "com.ea.game.BundleSdkMidlet"});
    }

    @Test
    public void a_titleMenuShowsAfterStart() throws Exception {
        // black background, the first entry highlighted, both icons, header and soft key text
        assertTrue(waitFor(4, 40, RED));
        assertEquals(BLACK, pixel(200, 300));
        assertEquals(0x4040A0, pixel(10, 35));
        assertEquals(0xA04040, pixel(10, 110));
        assertTrue(pixel(71, 2) != BLACK);
        assertTrue(pixel(3, 432 - 12) != BLACK);
    }

    @Test
    public void b_downMovesTheHighlight() throws Exception {
        assertTrue(waitFor(4, 40, RED));
        key(-2);
        assertTrue(waitFor(4, 110, RED));
        assertEquals(BLACK, pixel(4, 40));
        key(-2);
        assertTrue(waitFor(4, 40, RED));
    }

    @Test
    public void c_exitEndsTheMidlet() throws Exception {
        key(-7);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == GameMidlet.instance && System.currentTimeMillis() < end) {
            Thread.sleep(66);
        }
        assertTrue(MIDletBridge.getCurrentMIDlet() != GameMidlet.instance);
    }

    /** Presses and releases a key on the game canvas, as the device does. */
    private static void key(int code) throws Exception {
        for (String name : new String[] {"keyPressed", "keyReleased"}) {
            Method handler = GameScreen.class.getDeclaredMethod(name, int.class);
            handler.setAccessible(true);
            handler.invoke(GameScreen.getInstance(), code);
        }
    }

    /** Waits up to 5 s for the screen pixel to take the colour. */
    private static boolean waitFor(int x, int y, int rgb) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            if (GameScreen.getInstance() != null && pixel(x, y) == rgb) {
                return true;
            }
            Thread.sleep(66);
        }
        return false;
    }

    private static int pixel(int x, int y) throws Exception {
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        int[] rgb = new int[1];
        ((Image) buffer.get(GameScreen.getInstance())).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
