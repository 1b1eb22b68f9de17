/*
 * Starts the bundle in a headless emulator with a descriptor that names a more-games
 * implementation and an address, enters game A, and opens main menu entry 6. It first declines the
 * confirmation that follows, then accepts it. The test then checks that the emulator's messages
 * name the address and that the MIDlet ends. It borrows GameATest's helpers and static game field,
 * so it sets that field itself after its own launch.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameATest.FIRE;
import static unnamed.GameATest.RIGHT_SOFT;
import static unnamed.GameATest.UP;
import static unnamed.GameATest.moveTo;
import static unnamed.GameATest.press;
import static unnamed.GameATest.state;
import static unnamed.GameATest.waitFor;

import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import com.ea.game.BundleSdkMidlet;

/**
 * Game A's "more games" entry, offered by the suite's descriptor (pom.xml's manifest sets the same
 * two properties as the descriptor handed here).
 */
public class GameAMoreGamesTest {

    @Test
    public void moreGamesAsksThenHandsOnTheAddressAndEnds() throws Exception {
        Vector messages = new Vector();
        // The emulator reports a platformRequest as an info message naming the address.
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> messages.addElement(title + " " + text));
        java.io.File jad = java.io.File.createTempFile("gamea", ".jad");
        jad.deleteOnExit();
        java.io.FileOutputStream out = new java.io.FileOutputStream(jad);
        out.write("MoreGames_Impl: wapstatic\nMoreGames_WAP_URI: http://www.example.com/games\n".getBytes());
        out.close();
        // With locale "en" the test waits straight for the title roster, with no language menu
        // step.
        System.setProperty("microedition.locale", "en");
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "--rms", "memory",
                "--resizableDevice", "240", "432", "com.ea.game.BundleSdkMidlet"});
        waitFor("title menu", () -> GameScreen.getInstance() != null && GameScreen.getInstance().logic != null);
        Thread.sleep(500);
        GameScreen.getInstance().keyPressed(FIRE);
        waitFor("game A", () -> Display.getDisplay(BundleSdkMidlet.instance).getCurrent() instanceof BoxingGame);
        GameATest.game = (BoxingGame) Display.getDisplay(BundleSdkMidlet.instance).getCurrent();
        waitFor("title", () -> GameATest.roster(1));
        press(FIRE, () -> state() == 20);
        press(RIGHT_SOFT, () -> state() == 1);

        // Entry 6 can be reached here because this descriptor sets MoreGames_Impl.
        moveTo(GameATest.game, "mainMenuIndex", UP, 6);
        press(FIRE, () -> state() == 12);
        // Text 37 is the leave question named in the message.
        assertEquals("leave the game?", 37, GameATest.getInt(GameATest.game, "currentTextId"));
        press(RIGHT_SOFT, () -> state() == 1);
        press(FIRE, () -> state() == 12);
        // Accepting the question must produce a message containing the address.
        press(FIRE, () -> messages.toString().indexOf("http://www.example.com/games") >= 0);
        waitFor("the MIDlet ends", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != BundleSdkMidlet.instance);
    }
}
