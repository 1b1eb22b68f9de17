/*
 * Draws a two-item title menu and, once the second item is chosen, hands every lifecycle, paint
 * and key call to a FrontEndScreen instead. keyPressed moves the selection, enters a game or
 * exits. Choosing the first item builds a CommandMenu on the running midlet and starts it. The
 * static flags gameEntered and faceBreakerStarted decide whether later calls reach the menu or the
 * game.
 */
package com.ea.game;

import java.io.InputStream;

import javax.microedition.lcdui.Font;

import unnamed.Canvas2;
import unnamed.CharCodec;
import unnamed.CommandMenu;
import unnamed.CompactString;
import unnamed.GameScreen;
import unnamed.GameImage;
import unnamed.SoundPlayer2;

/*//////////////////////////////////////////////////////////////////////////
  // Title Class Menu
*///////////////////////////////////////////////////////////////////////////
public final class TitleMenu implements SoundPlayer2 {
    /**
     * Either 0 or lastItem; paint uses it to place the selection box.
     */
    private int selectedItem = 0;
    private int started = 0;
    private int lastItem = 1; // index of the last menu item

    private static GameImage iconFight = null;
    private static GameImage iconBreaker = null;
    /**
     * Widens the selection box: 90 + 7 * 20 gives 230 pixels.
     */
    private int rowIndex = 7;
    /**
     * Static, and only ever set to true, so once Face Breaker starts every lifecycle call forwards
     * to faceBreakerScreen.
     */
    private static boolean faceBreakerStarted = false;
    /**
     * Set before either game is built, so later select presses are ignored even if building threw.
     */
    private static boolean gameEntered = false;
    private Object titleFont = null;
    private CommandMenu fightNightScreen; // Screen holding instance of FNF
    // Game
    private FrontEndScreen faceBreakerScreen; // Screen holding instance of
    // FaceBreaker Game
    private GameScreen context;

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    // constructor
    public TitleMenu(GameScreen graphicContext) {
        context = graphicContext;
    }

    public final void init() {
        // After Face Breaker has started, init re-runs its setup instead of rebuilding the menu
        // assets.
        if (faceBreakerStarted) {
            faceBreakerScreen.init();
            return;
        }
        byte[] rff = readResource("/blackfont_00.rff");
        byte[] fontImage = readResource("/blackfont_00.png");
        titleFont = CharCodec.createFont(CharCodec.decodeImage(fontImage, 0, fontImage.length), rff);

        try {
            // The icons are static and loaded only while null, so repeated init calls reuse them;
            // a load failure is ignored.
            if (iconFight == null)
                iconFight = CharCodec.createImage("/icon.png");
            if (iconBreaker == null)
                iconBreaker = CharCodec.createImage("/ic.png");

        } catch (Exception e) {
        }

    }

    /**
     * Shared scratch buffer, so readResource returns at most 32768 bytes; once it is full, a
     * zero-length read returns 0 and ends the loop.
     */
    private static final byte[] resourceBuffer = new byte[32768];

    private static byte[] readResource(String path) {
        System.out.println("Loading resource " + path);
        byte[] bytes = null;
        InputStream stream = null;
        try {
            stream = "".getClass().getResourceAsStream(path);
            if (stream != null) {
                int readLength = stream.read(resourceBuffer);

                int currentLength = 0;
                int maxLength = 32768;

                // Reads until read returns -1 or 0: a 5000-byte resource read as 4096 then 904
                // bytes ends with currentLength 5000 and maxLength 27768.
                while (readLength > 0) {
                    currentLength += readLength;
                    maxLength -= readLength;
                    readLength = stream.read(resourceBuffer,
                            currentLength, maxLength);
                }
                // Copied out so the returned array has the exact length and is not overwritten by
                // the next call.
                bytes = new byte[currentLength];
                System.arraycopy(resourceBuffer, 0, bytes, 0, currentLength);
            }
        } catch (Exception ex) {
        }

        // Returns null if the resource is missing or a read throws; init calls fontImage.length
        // straight away, so a missing font image fails there.
        return bytes;
    }

    // //////////////////////////////////////////////////////////////////////
    public final void hideNotify() {
        if (faceBreakerStarted) {
            faceBreakerScreen.hideNotify();
        }
    }

    public final void showNotify() {
        if (faceBreakerStarted) {
            faceBreakerScreen.showNotify();
        }
    }

    public final void update(long milliseconds) {
        if (faceBreakerStarted) {
            faceBreakerScreen.update(milliseconds);
        }

    }

    public final void paint(Canvas2 graphics) {
        if (faceBreakerStarted) {
            faceBreakerScreen.paint(graphics);
            return;
        }
        System.out.println("calling paint");
        graphics.setColor(0);
        // Uses the fixed 240 by 432 area; the softkey labels below are placed from that same
        // height.
        graphics.clipRect(0, 0, 240, 432);

        graphics.setColor(0xFFFFFF);

        try {
            // Text is drawn through CharCodec, so the font and canvas are bound before the header
            // is drawn.
            CharCodec.bindFont(titleFont);
            CharCodec.bindCanvas(graphics);

            CompactString gameHeader = new CompactString("Boxing2for1");
            CharCodec.drawText(gameHeader, 70, 0, 0);

        } catch (Exception e) {
            System.out.println("Error: " + e);

        }

        // Overlay selection box
        graphics.setColor(0xFF0000);
        // Item 0 gets a box starting at y 29 and item 1 a box at y 102; the height is the default
        // font height plus half the icon height plus 3.
        if (selectedItem == 0)
            graphics.drawRect(4, 29 + (selectedItem * 20), 90 + rowIndex * 20, (Font.getDefaultFont()
                    .getHeight() + ((iconFight.getHeight() / 2) + 3)));
        else
            graphics.drawRect(4, 102, 90 + rowIndex * 20, (Font.getDefaultFont().getHeight() + ((iconBreaker
                    .getHeight() / 2) + 3)));
        graphics.setColor(0xFFFFFF);
        // Draw Fight Night Image

        graphics.drawImageAt(iconFight, 7, 30, 20);
        CharCodec.drawText(new CompactString("Fight Night Round 4"), 54, 36, 20);
        // Draw Face Breaker Image
        graphics.drawImageAt(iconBreaker, 3, 105, 20);

        CharCodec.drawText(new CompactString("Face Breaker"), 59, 105, 20);
        // Softkey labels sit one default font height above the bottom edge at 432.
        CharCodec.drawText(new CompactString("SELECT"), 2, 432
                - (Font.getDefaultFont().getHeight()), 20);
        CharCodec.drawText(new CompactString("EXIT"), 205, 432
                - (Font.getDefaultFont().getHeight()), 20);
    }

    // /////////////////////////////////////////////////////////////
    // Called when an event occured;
    // /
    public final void keyPressed(int keyBitmask, long when) {
        if (faceBreakerStarted) {
            // Forwarding returns early, so menu navigation never sees keys once Face Breaker runs.
            faceBreakerScreen.keyPressed(keyBitmask, when);
            return;
        }

        // Up and down keys toggle between the two items
        if (keyBitmask == 1) {
            // With lastItem 1, up and down both toggle: from 0 either key gives 1, and from 1
            // either key gives 0.
            if (selectedItem != 0)
                selectedItem = 0;
            else
                selectedItem = lastItem;

        } else if (keyBitmask == 2) {
            if (selectedItem == lastItem)
                selectedItem = 0;
            else
                selectedItem = lastItem;
        }

        // Both 16 and 32 act as select; 64 exits below.
        if ((keyBitmask == 32) || (keyBitmask == 16)) {
            System.out.println("game entered........");
            if (!gameEntered) {
                System.out.println("game entered........" + gameEntered);
                if (selectedItem == 0) {

                    try {
                        System.out.println("entering FNF$.......................");
                        gameEntered = true;
                        // Needs the static midlet instance, so BundleSdkMidlet must have been
                        // constructed first.
                        fightNightScreen = new CommandMenu(
                                BundleSdkMidlet.instance);
                        fightNightScreen.start();
                    } catch (Exception e) {
                        System.out.println("in catch_FNF4");
                        e.printStackTrace();
                    }
                } else if (selectedItem == lastItem) {
                    try {
                        gameEntered = true;
                        // Setting faceBreakerStarted routes all later calls to the new screen; its
                        // init loads the language strings and starts the game thread.
                        faceBreakerStarted = true;
                        faceBreakerScreen = new FrontEndScreen(context);
                        faceBreakerScreen.init();
                    } catch (Exception e) {
                        System.out.println("in catch_Face breaker");
                        e.printStackTrace();
                    }
                }
            }
        } else if (keyBitmask == 64) {
            BundleSdkMidlet.instance
                    .notifyDestroyed();
        }

    }

    public final void keyReleased(int keyBitmask, long when) {
        // Releases reach only Face Breaker; the menu acts on presses alone.
        if (faceBreakerStarted)
            faceBreakerScreen.keyReleased(keyBitmask, when);
    }
};
