/*
 * Runs the boxer selection and career menus as a phase machine. onKey(newPhase) loads the images a
 * phase needs and sets its soft keys, then stores the phase and forces a full redraw. handleInput
 * turns the current phase's key bits into value changes or further onKey calls, and tick advances
 * timers and arrow animations. paint draws the current phase, repainting its static parts only
 * while needsRedraw is set. Outside play mode 1, phases 7, 8 and 9 pick two boxers and an arena
 * and lead into the intro phase 10, which hands control back to the game after 120 ms; the career
 * path runs from menu phase 13 to point allocation (16, 44), confirmation (17), records (18, 19),
 * opponent choice (23) and the ranking list (45). Opponent lists, ranks and the table depend on
 * rowOffset and rowCount, which applyDifficulty sets from game.careerDivision; it runs in the
 * constructor and again before the menu and a pending fight are rebuilt.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The fields phase, progress, finished, startTime and game are not declared here and come from
 * GameTask. Phase changes go through onKey, so a handler that calls onKey and then keeps running
 * sees the new phase.
 */
public final class RosterScreen extends GameTask implements Runnable {

    /**
     * Phase numbers 1, 10, 11, 28 and 46, each of which onKey has a case for.
     */
    public static final int[] stateIds = {1, 10, 11, 28, 46};

    /**
     * Label ids of the five career menu rows painted in phases 13 and 20; paint skips a negative
     * entry. Entry 0 starts as -1 and is later set to 114, 115 or 110, and that value decides what
     * confirming row 0 does in handleInput.
     */
    private int[] menuItems;
    /**
     * Index of the last menu row (4), the wrap target when selectedIndex moves back past row 0.
     */
    private final int maxMenuIndex;
    /**
     * Per-stat storage factor: stats 0 and 1 are held at ten times display scale, the rest at one.
     * Point arithmetic works in display units, values[row] / scales[row], and writes back step *
     * scales[row].
     */
    private final byte[] scales;
    /**
     * Label ids naming the five stat rows, used by the allocation phases and by drawDetail.
     */
    private final short[] slotIcons;
    /**
     * Label ids for the six rows of drawStats, one per careerStats row.
     */
    private final short[] labelIds;
    /**
     * Image id per boxer index. Indices 0 to 9 have their own images; 10 to 19 reuse ids 23 to 27
     * twice, and their loads go through showPreview, which sets a per-boxer palette first.
     */
    private final short[] imageIds;
    /**
     * Arena preview image per columnIndex 0 to 4, loaded and drawn in phase 9.
     */
    private final short[] pageIds;
    /**
     * Arena name label per arena index; phase 9 indexes it by columnIndex, drawDetail by boxer %
     * 5.
     */
    private final short[] titleIds;

    /**
     * Shared image store given to the constructor; images are loaded, drawn and released on it by
     * id.
     */
    private TileMap renderer;
    private Animator primaryAnim;
    private Animator secondaryAnim;
    private Animator tertiaryAnim;
    /**
     * Ten stat-row arrow animators, two per row. Index row * 2 idles on sequence 91 and plays 90
     * when a value falls; index row * 2 + 1 idles on 93 and plays 92 when it rises.
     */
    private Animator[] itemAnims;
    /**
     * The two arrows of the selection screens: index 0 plays sequence 90 on a step back, index 1
     * plays 92 on a step forward.
     */
    private Animator[] arrowAnims;

    /**
     * Highlighted career menu row, kept in 0..maxMenuIndex by wrapping.
     */
    private int selectedIndex;
    /**
     * Index into orderList of the opponent shown in phase 23; drawDetail, applySelection and
     * showPreview all read orderList[selectedSlot].
     */
    private int selectedSlot;
    /**
     * First boxer index of the current division's ranking, 14 in division 0 and 0 otherwise;
     * careerRank - rowOffset is the rank shown to the player.
     */
    private int rowOffset;
    /**
     * Division heading drawn by drawList, set by applyDifficulty.
     */
    private int titleId;
    /**
     * Division label drawn in the career menu's info box, set by applyDifficulty.
     */
    private int valueId;
    /**
     * Screen index for onKey(11) and onKey(28). With -1 they call changeScreen(pendingFlag); any
     * other value calls showScreen(pendingFlag, pendingIndex).
     */
    private int pendingIndex;
    private int pendingFlag;

    /**
     * Set from game.boxerSkinId when a career is pending.
     */
    private int leftIndex;
    /**
     * Boxer indices 0 to 9 shown in the left and right panels of phases 7 and 8; leftRow starts at
     * 0 and rightRow at 1.
     */
    private int leftRow;
    private int rightRow;
    /**
     * Arena index 0 to 4 chosen in phase 9.
     */
    private int columnIndex;
    /**
     * Stat row 0 to 4 under the bar in phases 16 and 44.
     */
    private int cursorRow;
    /**
     * Unspent points: set to 135 by a fresh entry to phase 16 and to 10 by phase 44.
     */
    private int pointsLeft;
    /**
     * Counts paints of phase 10; paint draws that phase only while it is 0.
     */
    private int visitedCount;

    /**
     * Whether image 22 is loaded; loadAssets and unloadAssets check it so the image is loaded or
     * released only once.
     */
    private boolean assetsLoaded;
    /**
     * drawList shows rowCount + 1 names, the player included, and buildOrder sizes division 3's
     * list by it.
     */
    private int rowCount;
    /**
     * Boxer indices the player may fight, built by buildOrder.
     */
    private int[] orderList;

    /**
     * These flags mean the image was loaded, not that it was painted; clearing one makes the next
     * paint load the image again.
     */
    private boolean leftImageDrawn;
    private boolean rightImageDrawn;
    private boolean previewDrawn;

    /**
     * Set whenever the static parts must be repainted; each paint branch clears it when it draws
     * them.
     */
    private boolean needsRedraw;
    /**
     * Stat values being edited in phases 16 and 44, in storage units (see scales).
     */
    private int[] values;
    /**
     * Lower bounds for values: all zero in phase 16, and the career stats at entry in phase 44, so
     * stats cannot drop below what was already bought.
     */
    private int[] storedValues;
    /**
     * Milliseconds until the next value change is allowed; each change attempt sets it to 100 and
     * tick counts it down to 0.
     */
    private int cooldown;
    /**
     * Milliseconds left before a held key switches to steps of ten; set to 500 when a hold starts
     * and counted down by tick while non-negative.
     */
    private int holdTimer;
    /**
     * Key bits of the current hold; the hold ends once none of them is still pressed.
     */
    private int heldKeys;
    private boolean holding;

    /**
     * Scratch buffer shared by the drawing code; uses start and end with setLength(0).
     */
    private StringBuffer textBuffer;
    /**
     * 'A' to 'Z' followed by a space, filled in the constructor.
     */
    private char[] letters;
    /**
     * Clip rectangle (x, y, width, height) for partial redraws of the career menu column.
     */
    private int[] clipRectsA;
    /**
     * Clip rectangle (x, y, width, height) for partial redraws of the stat list.
     */
    private int[] clipRectsB;
    /**
     * Lets the splash phase 46 request its second redraw only once, when startTime passes 700 ms.
     */
    private boolean timeoutFired;

    /**
     * Fills tables and defaults only; images and animators are created later by update.
     * applyDifficulty runs here so rowCount, rowOffset and the division labels are valid before
     * any phase uses them, and it may lower game.careerRank to the division's limit.
     */
    public RosterScreen(BoxingGame game, TileMap sprites) {
        super(game);
        timeoutFired = false;
        menuItems = new int[]{-1, 111, 122, 112, 44};
        maxMenuIndex = menuItems.length - 1;
        scales = new byte[]{10, 10, 1, 1, 1};
        slotIcons = new short[]{24, 23, 22, 26, 25};
        labelIds = new short[]{66, 67, 68, 69, 70, 71};
        imageIds = new short[]{35, 37, 45, 43, 33, 41, 31, 49, 47, 39, 23, 24, 25, 26, 27, 23, 24, 25, 26, 27};
        pageIds = new short[]{8, 9, 10, 11, 12};
        titleIds = new short[]{140, 141, 142, 143, 144};
        System.gc();
        renderer = sprites;
        selectedIndex = 0;
        cursorRow = 0;
        leftImageDrawn = false;
        rightImageDrawn = false;
        previewDrawn = false;
        needsRedraw = true;
        pointsLeft = 0;
        visitedCount = 0;
        textBuffer = new StringBuffer();
        leftIndex = 0;
        leftRow = 0;
        rightRow = 1;
        columnIndex = 0;
        pendingIndex = -1;
        applyDifficulty();
        // Both arrays take their length from the first row of PaletteImageLoader.boxerStats.
        values = new int[PaletteImageLoader.boxerStats[0].length];
        storedValues = new int[PaletteImageLoader.boxerStats[0].length];
        letters = new char[27];
        // Character codes 65 to 90 give 'A' to 'Z'.
        for (int i = 0; i < 26; i++) {
            letters[i] = (char) (i + 65);
        }
        letters[26] = ' ';
        System.gc();
    }
    /**
     * Loads the screen's shared images and builds its animators, raising progress from 1 to 100 as
     * it goes. Each isSuspended check returns early without setting finished. At the end phase is
     * -1, which no paint, input or tick branch handles, so nothing shows until onKey sets a real
     * phase.
     */
    protected final synchronized void update() {
        System.gc();
        game.setKeyState(1);
        progress = 1;
        renderer.loadImages(game.resources, 52);
        renderer.loadImages(game.resources, 91);
        renderer.loadImages(game.resources, 90);
        renderer.loadImages(game.resources, 93);
        renderer.loadImages(game.resources, 92);
        renderer.loadImages(game.resources, 101);
        renderer.loadImages(game.resources, 89);
        progress = 20;
        if (game.isSuspended()) {
            return;
        }
        primaryAnim = renderer.newAnimator();
        primaryAnim.setSequence(89, true, true);
        secondaryAnim = renderer.newAnimator();
        secondaryAnim.setSequence(89, true, true);
        tertiaryAnim = renderer.newAnimator();
        tertiaryAnim.setSequence(89, true, true);
        progress = 30;
        progress = 50;
        progress = 60;
        if (game.isSuspended()) {
            return;
        }
        // Partial-redraw rectangles used by paint for phases 13/20 and 16/17/19/44.
        clipRectsA = new int[]{120, 43, 84, 75};
        clipRectsB = new int[]{105, 53, 119, 104};
        progress = 70;
        if (game.isSuspended()) {
            return;
        }
        // When a career is pending, menu row 0 is chosen from the career flags. The checks run in
        // order and the last match wins: 114 by default, 110 if a career has started, and 115
        // whenever careerRematch is false, even if careerStarted is true.
        if (game.careerPending) {
            int firstItem = 114;
            if (game.careerStarted) {
                firstItem = 110;
            }
            if (!game.careerRematch) {
                firstItem = 115;
            }
            // For 110 the division settings and opponent list are rebuilt, and selectedSlot is
            // pointed at the slot holding game.opponentBoxer, so applySelection saves that same
            // opponent again. If no slot matches, selectedSlot keeps its earlier value.
            if (firstItem == 110) {
                applyDifficulty();
                buildOrder();
                for (int slot = 0; slot < orderList.length; slot++) {
                    if (orderList[slot] == game.opponentBoxer) {
                        selectedSlot = slot;
                    }
                }
                applySelection();
            }
            if (game.careerPending) {
                leftIndex = game.boxerSkinId;
            }
            menuItems[0] = firstItem;
        }
        progress = 80;
        // Even animators idle on sequence 91 and odd ones on 93, giving the decrease/increase pair
        // for each stat row.
        itemAnims = new Animator[10];
        for (int k = 0; k < 10; k++) {
            itemAnims[k] = renderer.newAnimator();
            if (k % 2 == 0) {
                itemAnims[k].setSequence(91, true, true);
            } else {
                itemAnims[k].setSequence(93, true, true);
            }
        }
        progress = 90;
        if (game.isSuspended()) {
            return;
        }
        arrowAnims = new Animator[2];
        arrowAnims[0] = renderer.newAnimator();
        arrowAnims[0].setSequence(91, true, true);
        arrowAnims[1] = renderer.newAnimator();
        arrowAnims[1].setSequence(93, true, true);
        // Image 22 is not loaded yet; loadAssets loads it on demand.
        assetsLoaded = false;
        System.currentTimeMillis();
        phase = -1;
        progress = 100;
        finished = true;
        System.gc();
    }
    /**
     * Returning to the screen forces a full repaint of the current phase.
     */
    public final void onEnter() {
        needsRedraw = true;
        System.currentTimeMillis();
    }
    /**
     * Drops every animator and releases the images update loaded, plus the game's sprite set.
     */
    public final synchronized void onExit() {
        System.gc();
        arrowAnims[1] = null;
        arrowAnims[0] = null;
        arrowAnims = null;
        for (int i = 0; i < itemAnims.length; i++) {
            itemAnims[i] = null;
        }
        itemAnims = null;
        tertiaryAnim = null;
        secondaryAnim = null;
        primaryAnim = null;
        renderer.releaseImages(89);
        renderer.releaseImages(101);
        renderer.releaseImages(92);
        renderer.releaseImages(93);
        renderer.releaseImages(90);
        renderer.releaseImages(91);
        game.spriteSet.releaseAll();
        System.gc();
    }
    /**
     * Draws the current phase. Static parts are drawn only while needsRedraw is set, and each
     * branch clears the flag when it does so; animated parts such as the arrows are drawn on every
     * call. Most branches also set the key state the phase expects.
     */
    public final void paint(Graphics g) {
        switch (phase) {
            // Title screen: three full-screen images drawn once over each other.
            case 1: {
                if (needsRedraw) {
                    needsRedraw = false;
                    renderer.draw(g, 18, 0, 0, 0, false, false);
                    renderer.draw(g, 80, 0, 0, 0, false, false);
                    renderer.draw(g, 137, 0, 0, 0, false, false);
                }
                break;
            }
            case 8:
            case 7: {
                if (needsRedraw) {
                    needsRedraw = false;
                    int centerX = ((Displayable) game).getWidth() >> 1;
                    // The current clip is saved so it can be restored after the two portraits are
                    // drawn clipped to their panels.
                    int[] clip = new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
                    BitmapFont font = game.getTitleFont();
                    drawBackground(g);
                    g.setColor(0);
                    g.drawRect(15, 58, 96, 159);
                    g.drawRect(129, 58, 96, 159);
                    g.fillRect(15, 212, 97, 70);
                    g.fillRect(129, 212, 97, 70);
                    // The portrait is loaded on first use. If drawing throws NullPointerException,
                    // the flag is cleared and needsRedraw is set again, so the next paint loads
                    // and draws it once more.
                    if (!leftImageDrawn) {
                        renderer.loadImages(game.resources, imageIds[leftRow]);
                        leftImageDrawn = true;
                    }
                    try {
                        g.setClip(16, 59, 95, 130);
                        renderer.draw(g, imageIds[leftRow], 0, 15, 58, false, false);
                    } catch (NullPointerException nullpointerexception) {
                        needsRedraw = true;
                        leftImageDrawn = false;
                    }
                    if (!rightImageDrawn) {
                        renderer.loadImages(game.resources, imageIds[rightRow]);
                        rightImageDrawn = true;
                    }
                    try {
                        g.setClip(130, 59, 95, 130);
                        renderer.draw(g, imageIds[rightRow], 0, 129, 58, false, false);
                    } catch (NullPointerException nullpointerexception1) {
                        needsRedraw = true;
                        rightImageDrawn = false;
                    }
                    g.setClip(clip[0], clip[1], clip[2], clip[3]);
                    g.setColor(16716800);
                    g.drawRect(15, 192, 96, 27);
                    g.drawRect(129, 192, 96, 27);
                    g.setColor(10420226);
                    g.fillRect(16, 193, 95, 26);
                    g.fillRect(130, 193, 95, 26);
                    // Each boxerNames row holds two strings, drawn on two lines in the name box.
                    String[] leftNames = PaletteImageLoader.boxerNames[leftRow];
                    // The anchor values 20, 17, 24, 10 and 6 used throughout equal the MIDP
                    // Graphics constants TOP|LEFT, TOP|HCENTER, TOP|RIGHT, VCENTER|RIGHT and
                    // VCENTER|LEFT.
                    font.drawString(g, leftNames[0], 17, 194, 20);
                    font.drawString(g, leftNames[1], 17, 206, 20);
                    String[] rightNames = PaletteImageLoader.boxerNames[rightRow];
                    font.drawString(g, rightNames[0], 131, 194, 20);
                    font.drawString(g, rightNames[1], 131, 206, 20);
                    textBuffer.setLength(0);
                    for (int side = 0; side < 2; side++) {
                        int[] stats = PaletteImageLoader.boxerStats[side == 0 ? leftRow : rightRow];
                        int labelX = side == 0 ? 17 : 131;
                        int valueX = side == 0 ? 110 : 224;
                        // For each side, one row per ARENA_TEXT entry: the label on the left and a
                        // stat right-aligned at valueX. Rows 0 to 4 show stats 2, 1, 0, 4 and 3,
                        // in that order.
                        for (int line = 0; line < BoxingGame.ARENA_TEXT.length; line++) {
                            game.drawLabel(g, BoxingGame.ARENA_TEXT[line], font, labelX, 222 + line * 12, 20);
                            // the first two stats are stored at ten times display scale
                            switch (line) {
                                case 0: {
                                    textBuffer.append(stats[2]);
                                    break;
                                }
                                case 1: {
                                    // 410 / 4096 is close to one tenth: a stored 95 gives 95 * 410
                                    // = 38950, which is 9 after the 12-bit shift.
                                    textBuffer.append(stats[1] * 410 >> 12);
                                    break;
                                }
                                case 2: {
                                    textBuffer.append(stats[0] * 410 >> 12);
                                    break;
                                }
                                case 3: {
                                    textBuffer.append(stats[4]);
                                    break;
                                }
                                case 4: {
                                    textBuffer.append(stats[3]);
                                    break;
                                }
                            }
                            font.drawString(g, textBuffer.toString(), valueX, 222 + line * 12, 24);
                            textBuffer.setLength(0);
                        }

                    }

                    // Phase 7 picks the left boxer and phase 8 the right. The highlight frame and
                    // the plain panel swap sides, and the heading changes from 123 to 124.
                    int titleText = 123;
                    int frameX = 13;
                    int panelX = 127;
                    if (phase == 8) {
                        frameX = 127;
                        panelX = 13;
                        titleText = 124;
                    }
                    game.drawLabel(g, titleText, game.titleFont, ((Displayable) game).getWidth() >> 1, 24, 17);
                    drawFrame(g, frameX, 56, 101, 136);
                    drawFrame(g, frameX, 190, 101, 94);
                    g.setColor(1984614);
                    g.drawRect(panelX, 56, 100, 227);
                    g.drawRect(panelX + 1, 57, 98, 225);
                    g.fillRect(panelX + 2, 190, 97, 2);
                    renderer.draw(g, 166, 0, centerX, 114, false, false);
                }
                // The arrows are drawn every call beside whichever panel is being chosen.
                int leftArrowX = 7;
                int rightArrowX = 114;
                if (phase == 8) {
                    leftArrowX = 121;
                    rightArrowX = 228;
                }
                arrowAnims[0].draw(g, leftArrowX, 154);
                arrowAnims[1].draw(g, rightArrowX, 154);
                game.setKeyState(5);
                break;
            }
            // Arena choice: shows pageIds[columnIndex], loaded on the first paint after
            // previewDrawn has been cleared.
            case 9: {
                if (needsRedraw) {
                    needsRedraw = false;
                    drawBackground(g);
                    game.drawLabel(g, 125, game.titleFont, ((Displayable) game).getWidth() >> 1, 27, 17);
                    if (!previewDrawn) {
                        renderer.loadImages(game.resources, pageIds[columnIndex]);
                        previewDrawn = true;
                    }
                    renderer.draw(g, pageIds[columnIndex], 0, 38, 65, false, false);
                    g.setColor(0);
                    g.drawRect(38, 65, 163, 144);
                    game.drawLabel(g, titleIds[columnIndex], game.titleFont, ((Displayable) game).getWidth() >> 1, 216, 17);
                    drawFrame(g, 23, 56, 194, 179);
                }
                arrowAnims[0].draw(g, 29, 150);
                arrowAnims[1].draw(g, 205, 150);
                game.setKeyState(5);
                break;
            }
            case 10: {
                // Fight intro: draws only on the first paint, while visitedCount is 0; tick leaves
                // the phase after 120 ms.
                if (!needsRedraw || visitedCount >= 1) {
                    return;
                }
                if (needsRedraw) {
                    needsRedraw = false;
                    int width = ((Displayable) game).getWidth();
                    int centerX = width >> 1;
                    drawBackground(g);
                    game.drawLabel(g, 145, game.getTitleFont(), centerX, 21, 17);
                    g.setColor(8169128);
                    g.drawRect(16, 47, 167, 17);
                    g.drawRect(56, 219, 167, 17);
                    g.setColor(26553);
                    g.fillRect(16, 48, 168, 16);
                    g.setColor(12127744);
                    g.fillRect(56, 220, 168, 16);
                    // In career mode the left side shows the player's name and image 22, and the
                    // right side shows the chosen opponent; otherwise both sides come from leftRow
                    // and rightRow.
                    String leftName = game.isCareerMode() ? game.boxerName : PaletteImageLoader.boxerNames[leftRow][1];
                    String rightName = game.isCareerMode() ? PaletteImageLoader.boxerNames[orderList[selectedSlot]][1] : PaletteImageLoader.boxerNames[rightRow][1];
                    game.titleFont.drawString(g, leftName, 19, 51, 20);
                    game.titleFont.drawString(g, rightName, 165, 223, 24);
                    if (!game.isCareerMode()) {
                        renderer.draw(g, imageIds[leftRow], 0, 17, 65, false, false);
                        // The opponent is drawn with the last flag set, its right edge at 223 and
                        // its bottom at 219. An image 90 wide and 130 tall lands at x 133, y 89.
                        renderer.draw(g, imageIds[rightRow], 0, 223 - renderer.getWidth(imageIds[rightRow], 0), 219 - renderer.getHeight(imageIds[rightRow], 0), false, true);
                    } else {
                        int clipX = g.getClipX();
                        int clipY = g.getClipY();
                        int clipWidth = g.getClipWidth();
                        int clipHeight = g.getClipHeight();
                        g.setClip(17, 65, 97, 132);
                        renderer.draw(g, 22, 0, 17, 65, false, false);
                        g.setClip(126, 87, 97, 131);
                        renderer.draw(g, imageIds[orderList[selectedSlot]], 0, 223 - renderer.getWidth(imageIds[orderList[selectedSlot]], 0), 229 - renderer.getHeight(imageIds[orderList[selectedSlot]], 0), false, true);
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                    g.setColor(8169128);
                    g.drawRect(16, 64, 99, 134);
                    g.drawRect(124, 85, 99, 134);
                    renderer.draw(g, 166, 0, centerX, 142, false, false);
                }
                visitedCount++;
                game.setKeyState(1);
                break;
            }
            // Career menu (13); phase 20 paints the same menu with its text laid over it.
            case 13:
            case 20: {
                // Row height is the height of frame 0 of image 101. Rows start at y 43, and labels
                // are centred vertically in their row.
                int halfRowHeight = renderer.getHeight(101, 0) >> 1;
                int rowHeight = renderer.getHeight(101, 0);
                if (needsRedraw) {
                    needsRedraw = false;
                    drawBackground(g);
                    game.drawLabel(g, 121, game.titleFont, 16, 27, 20);
                    int[] clip = new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
                    g.setClip(19, 46, 85, 141);
                    renderer.draw(g, 22, 0, 12, 43, false, false);
                    g.setClip(clip[0], clip[1], clip[2], clip[3]);
                    renderer.draw(g, 51, 0, 0, -16, false, false);
                    g.setColor(4537696);
                    g.drawLine(19, 43, 103, 43);
                    g.drawLine(19, 187, 103, 187);
                    g.setColor(2827583);
                    g.drawLine(19, 44, 103, 44);
                    g.drawLine(19, 188, 103, 188);
                    g.setColor(1775656);
                    g.drawLine(19, 45, 103, 45);
                    g.drawLine(19, 189, 103, 189);
                    g.setColor(8169128);
                    g.drawRect(120, 128, 107, 45);
                    g.setColor(0);
                    g.fillRect(121, 129, 106, 44);
                    textBuffer.setLength(0);
                    String moneyLabel = game.getString(56);
                    String moneySuffix = "";
                    // in this language the last character of the label follows the value
                    if (BoxingGame.currentLanguage == 2) {
                        moneySuffix = moneyLabel.substring(moneyLabel.length() - 1);
                        moneyLabel = moneyLabel.substring(0, moneyLabel.length() - 1);
                    }
                    textBuffer.append(moneyLabel).append(game.careerMoney).append(moneySuffix);
                    game.getTitleFont().drawString(g, textBuffer.toString(), 123, 160, 20);
                    textBuffer.setLength(0);
                    game.drawLabel(g, valueId, game.getTitleFont(), 123, 132, 20);
                    // The displayed rank is careerRank - rowOffset: rank 17 in division 0 (offset
                    // 14) shows 3.
                    game.getTitleFont().drawString(g, (new StringBuffer()).append(game.getString(42)).append(" ").append(game.careerRank - rowOffset).toString(), 123, 146, 20);
                    BoxingGame.drawFramedBox(g, 16, 201, 153, 23, 4, 4);
                    game.titleFont.drawString(g, game.boxerName, 92, 207, 17);
                } else {
                    // Without a full redraw, only the menu column is cleared, by clipping to
                    // clipRectsA and drawing the background there, before the bar and labels are
                    // drawn again.
                    g.setClip(clipRectsA[0], clipRectsA[1], clipRectsA[2], clipRectsA[3]);
                    drawBackground(g);
                }
                // The bar follows selectedIndex: row 2 is drawn at 43 + 2 * rowHeight.
                game.drawBar(g, 120, 43 + selectedIndex * rowHeight, ((Displayable) game).getWidth() - 120 - 6, 0);
                for (int row = 0; row < menuItems.length; row++) {
                    // Negative ids mark a hidden row; row 0 is -1 until a career is pending.
                    if (menuItems[row] >= 0) {
                        game.drawLabel(g, menuItems[row], game.getTitleFont(), 123, 43 + rowHeight * row + halfRowHeight, 6);
                    }
                }

                if (phase == 20) {
                    game.drawMenuItems(g, '\001', 120, 112, null, 0, 116);
                }
                game.setKeyState(4);
                break;
            }
            // Stat screens: allocation (16, 44), its confirmation overlay (17) and the read-only
            // career stats (19).
            case 16:
            case 17:
            case 19:
            case 44: {
                int rowHeight = renderer.getHeight(101, 0);
                int halfRowHeight = rowHeight >> 1;
                // Centres text vertically in a 14-pixel box that starts at y 49. With a 10-pixel
                // font, (14 + 10) >> 1 = 12, so pointsY is 61.
                int pointsY = 49 + (14 + game.getTitleFont().getCharHeight() >> 1);
                if (needsRedraw) {
                    needsRedraw = false;
                    drawBackground(g);
                    int titleText = -1;
                    switch (phase) {
                        case 16:
                        case 17:
                        case 44: {
                            titleText = 119;
                            break;
                        }
                        case 19: {
                            titleText = 122;
                            break;
                        }
                    }
                    game.drawLabel(g, titleText, game.titleFont, 16, 8, 20);
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();
                    g.setClip(7, 45, 93, 143);
                    renderer.draw(g, 22, 0, 5, 45, false, false);
                    g.setColor(8169128);
                    g.drawRect(7, 45, 92, 142);
                    g.setColor(0);
                    g.drawRect(8, 46, 90, 140);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                } else {
                    // Partial redraw clears only the stat list area given by clipRectsB.
                    g.setClip(clipRectsB[0], clipRectsB[1], clipRectsB[2], clipRectsB[3]);
                    drawBackground(g);
                }
                int listY = 0;
                // Phase 19 starts the list at y 59 between two separators. The other phases show a
                // points box and the cursor bar, and start the list at y 82.
                if (phase != 16 && phase != 17 && phase != 44) {
                    listY = 59;
                    drawSeparator(g, 105, 45, 120);
                    drawSeparator(g, 105, 141, 120);
                } else {
                    g.drawLine(106, 46, 225, 46);
                    g.setColor(0);
                    g.drawLine(106, 78, 225, 78);
                    g.setColor(8169128);
                    g.drawRect(105, 45, 121, 32);
                    game.drawLabel(g, 39, game.getTitleFont(), 108, 49, 20);
                    game.drawLabel(g, 40, game.getTitleFont(), 108, 63, 20);
                    textBuffer.setLength(0);
                    textBuffer.append(pointsLeft);
                    game.getTitleFont().drawString(g, textBuffer.toString(), 222, pointsY + 2, 10);
                    textBuffer.setLength(0);
                    game.drawBar(g, 105, 82 + cursorRow * rowHeight, 150, 0);
                    listY = 82;
                }
                // Display values: the first two stats are scaled by 410 >> 12, roughly a tenth, so
                // a stored 270 shows as 27.
                int[] shownValues = new int[]{values[0] * 410 >> 12, values[1] * 410 >> 12, values[2], values[3], values[4]};
                int[] careerValues = new int[]{game.careerBoxerStats[0] * 410 >> 12, game.careerBoxerStats[1] * 410 >> 12, game.careerBoxerStats[2], game.careerBoxerStats[3], game.careerBoxerStats[4]};
                // Raises each arrow by half the height of image 91 so it is centred on its row.
                int arrowOffsetY = -(renderer.getHeight(91, 0) >> 1);
                for (int stat = 0; stat < 5; stat++) {
                    int rowY = listY + stat * rowHeight + halfRowHeight;
                    game.drawLabel(g, slotIcons[stat], game.getTitleFont(), 108, rowY, 6);
                    textBuffer.setLength(0);
                    if (phase != 16 && phase != 17 && phase != 44) {
                        textBuffer.append(careerValues[stat]).append(game.getString(54));
                    } else {
                        textBuffer.append(shownValues[stat]).append(game.getString(54));
                    }
                    game.getTitleFont().drawString(g, textBuffer.toString(), 218, rowY, 10);
                    textBuffer.setLength(0);
                    if (phase == 16 || phase == 17 || phase == 44) {
                        itemAnims[stat * 2].draw(g, 183, rowY + arrowOffsetY);
                        itemAnims[stat * 2 + 1].draw(g, 221, rowY + arrowOffsetY);
                    }
                }

                // The key state differs by phase: 1 under the confirmation overlay, 3 for the
                // read-only list and 2 while allocating.
                if (phase == 17) {
                    game.drawMenuItems(g, '\001', 120, 21, null, 0, 41);
                    game.setKeyState(1);
                    break;
                }
                if (phase == 19) {
                    game.setKeyState(3);
                    break;
                }
                game.setKeyState(2);
                break;
            }
            case 18: {
                // drawStats repeats this check and clears needsRedraw itself.
                if (!needsRedraw) {
                    break;
                }
                drawStats(g);
                game.setKeyState(3);
                break;
            }
            case 23: {
                drawDetail(g);
                game.setKeyState(5);
                return;
            }
            case 45: {
                game.setKeyState(1);
                drawList(g);
                break;
            }
            // Splash: a white screen with image 76 centred during the first 700 ms and image 160
            // afterwards; tick requests the single repaint at the switch.
            case 46: {
                if (needsRedraw) {
                    needsRedraw = false;
                    int width = ((Displayable) game).getWidth();
                    int height = ((Displayable) game).getHeight();
                    g.setColor(16777215);
                    g.fillRect(0, 0, width, height);
                    if (startTime < 700L) {
                        renderer.draw(g, 76, 0, width >> 1, height >> 1, false, false);
                    } else {
                        renderer.draw(g, 160, 0, 0, 0, false, false);
                    }
                }
                break;
            }
        }
    }

    /**
     * Draws a two-line divider: colour 8169128 along y and black along y + 1, spanning x 105 to
     * 224.
     */
    private static void drawSeparator(Graphics g, int x, int y, int width) {
        g.setColor(0);
        g.drawLine(106, y + 1, 223, y + 1);
        g.setColor(8169128);
        g.drawLine(105, y, 224, y);
    }

    /**
     * Draws two nested outlines: the outer one covers x to x + width - 1 and the inner one is
     * inset by one pixel. For drawFrame(13, 56, 101, 136) the outer rectangle spans x 13 to 113
     * and the inner one x 14 to 112.
     */
    private static void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(8169128);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        g.setColor(7375500);
        g.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Career record screen. For each of the six careerStats rows it shows column 0, column 1 and
     * column 0 as a percentage of column 1 (getStat kinds 0, 1 and 4). Below come the knockout and
     * decision wins, money, wins and losses.
     */
    private void drawStats(Graphics g) {
        if (!needsRedraw) {
            return;
        }
        needsRedraw = false;
        drawBackground(g);
        game.drawCareerPanel(g, 2, 46);
        renderer.draw(g, 78, 0, 0, 0, false, false);
        game.drawLabel(g, 111, game.titleFont, 131, 27, 17);
        game.drawLabel(g, 51, game.getTitleFont(), 136, 55, 17);
        game.drawLabel(g, 52, game.getTitleFont(), 159, 55, 17);
        game.drawLabel(g, 53, game.getTitleFont(), 197, 55, 24);
        textBuffer.setLength(0);
        for (int i = 0; i < 6; i++) {
            int y = 72 + i * 14;
            game.drawLabel(g, labelIds[i], game.getTitleFont(), 14, y, 20);
            textBuffer.setLength(0);
            textBuffer.append(getStat(i, 0));
            game.getTitleFont().drawString(g, textBuffer.toString(), 136, y, 17);
            textBuffer.setLength(0);
            textBuffer.append(getStat(i, 1));
            game.getTitleFont().drawString(g, textBuffer.toString(), 159, y, 17);
            textBuffer.setLength(0);
            textBuffer.append(getStat(i, 4)).append(game.getString(54));
            game.getTitleFont().drawString(g, textBuffer.toString(), 197, y, 24);
        }

        g.setColor(8169128);
        g.fillRect(9, 156, 194, 2);
        g.fillRect(9, 203, 194, 2);
        game.drawLabel(g, 84, game.getTitleFont(), 14, 162, 20);
        textBuffer.setLength(0);
        textBuffer.append(game.wonByKnockout);
        game.getTitleFont().drawString(g, textBuffer.toString(), 197, 162, 24);
        game.drawLabel(g, 85, game.getTitleFont(), 14, 176, 20);
        textBuffer.setLength(0);
        textBuffer.append(game.wonByDecision);
        game.getTitleFont().drawString(g, textBuffer.toString(), 197, 176, 24);
        game.drawLabel(g, 86, game.getTitleFont(), 14, 190, 20);
        textBuffer.setLength(0);
        textBuffer.append(game.getString(55));
        textBuffer.append(game.careerMoney);
        game.getTitleFont().drawString(g, textBuffer.toString(), 197, 190, 24);
        textBuffer.setLength(0);
        textBuffer.append(game.getString(61)).append(game.careerWins);
        game.titleFont.drawString(g, textBuffer.toString(), 14, 209, 20);
        textBuffer.setLength(0);
        textBuffer.append(game.getString(62)).append(game.careerLosses);
        game.titleFont.drawString(g, textBuffer.toString(), 197, 209, 24);
        textBuffer.setLength(0);
    }

    /**
     * Opponent detail for orderList[selectedSlot]: its position in the list, portrait, rank,
     * names, adjusted stats, arena, round count and price. The portrait loads on the first full
     * redraw, through showPreview for boxers above 9. As in phases 7/8, a NullPointerException
     * while drawing clears leftImageDrawn so the next paint retries.
     */
    private void drawDetail(Graphics g) {
        if (needsRedraw) {
            needsRedraw = false;
            BitmapFont font = game.getTitleFont();
            drawBackground(g);
            game.drawLabel(g, 114, game.titleFont, 16, 27, 20);
            game.drawBar(g, 13, 194, 102, 0);
            textBuffer.setLength(0);
            // Shows the 1-based position and the list size: slot 1 of three opponents prints 2,
            // string 45, then 3.
            textBuffer.append(selectedSlot + 1).append(game.getString(45)).append(orderList.length);
            font.drawString(g, textBuffer.toString(), 39, 196, 20);
            int[] clip = new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
            if (!leftImageDrawn) {
                if (orderList[selectedSlot] > 9) {
                    showPreview(false);
                } else {
                    renderer.loadImages(game.resources, imageIds[orderList[selectedSlot]]);
                }
                leftImageDrawn = true;
            }

            try {
                g.setColor(9145227);
                g.drawRect(14, 45, 90, 143);
                g.setColor(16777215);
                g.fillRect(15, 46, 89, 142);
                // String 43 replaces the rank when the player is second in the division and this
                // opponent is the division's first boxer. Otherwise the rank is the boxer index
                // minus rowOffset plus one, so boxer 16 in division 0 shows 3.
                if (game.careerRank - rowOffset == 2 && orderList[selectedSlot] == rowOffset) {
                    game.secondaryFont.drawString(g, game.getString(43), 59, 180, 17);
                } else {
                    String separator = " ";
                    // Language 2 puts no space between the label and the number.
                    if (BoxingGame.currentLanguage == 2) {
                        separator = "";
                    }
                    game.secondaryFont.drawString(g, (new StringBuffer()).append(game.getString(42)).append(separator).append(orderList[selectedSlot] - rowOffset + 1).toString(), 59, 180, 17);
                }
                g.setClip(17, 48, 85, 130);
                renderer.draw(g, imageIds[orderList[selectedSlot]], 0, 11, 47, false, false);
            } catch (NullPointerException nullpointerexception) {
                needsRedraw = true;
                leftImageDrawn = false;
            }
            g.setClip(clip[0], clip[1], clip[2], clip[3]);
            int boxer = orderList[selectedSlot];
            int[] stats = new int[PaletteImageLoader.boxerStats[0].length];
            // The stats are adjusted on a copy, so the shared boxerStats row keeps its stored
            // values.
            System.arraycopy(PaletteImageLoader.boxerStats[boxer], 0, stats, 0, stats.length);
            stats[1] = stats[1] * 410 >> 12;
            stats[0] = stats[0] * 410 >> 12;
            // In divisions 2 and 3 every stat is raised by 10 and capped at 100, after the first
            // two have been scaled: 55 becomes 65 and 95 becomes 100.
            if (game.careerDivision == 2 || game.careerDivision == 3) {
                for (int j = stats.length - 1; j >= 0; j--) {
                    stats[j] += 10;
                    if (stats[j] > 100) {
                        stats[j] = 100;
                    }
                }

            }
            game.titleFont.drawString(g, PaletteImageLoader.boxerNames[boxer][0], 118, 46, 20);
            game.titleFont.drawString(g, PaletteImageLoader.boxerNames[boxer][1], 118, 59, 20);
            String statTexts[] = new String[5];
            textBuffer.setLength(0);
            statTexts[0] = textBuffer.append(stats[0]).append(game.getString(54)).toString();
            textBuffer.setLength(0);
            statTexts[1] = textBuffer.append(stats[1]).append(game.getString(54)).toString();
            textBuffer.setLength(0);
            statTexts[2] = textBuffer.append(stats[2]).append(game.getString(54)).toString();
            textBuffer.setLength(0);
            statTexts[3] = textBuffer.append(stats[3]).append(game.getString(54)).toString();
            textBuffer.setLength(0);
            statTexts[4] = textBuffer.append(stats[4]).append(game.getString(54)).toString();
            for (int stat = 0; stat < statTexts.length; stat++) {
                int y = 78 + stat * 12;
                game.drawLabel(g, slotIcons[stat], font, 119, y, 20);
                font.drawString(g, statTexts[stat], 216, y, 24);
            }

            drawFrame(g, 3, 217, 178, 52);
            // The arena is the boxer index modulo 5, the same rule applySelection uses, so boxer 7
            // fights in arena 2.
            int arena = boxer % 5;
            textBuffer.setLength(0);
            textBuffer.append(game.getString(46)).append(game.getString(titleIds[arena]));
            font.drawString(g, textBuffer.toString(), 10, 225, 20);
            textBuffer.setLength(0);
            textBuffer.append(game.getString(47)).append(game.getRoundCount());
            font.drawString(g, textBuffer.toString(), 10, 237, 20);
            textBuffer.setLength(0);
            String priceLabel = game.getString(48);
            String priceSuffix = "";
            // As in the career menu, language 2 moves the label's last character after the price.
            if (BoxingGame.currentLanguage == 2) {
                priceSuffix = priceLabel.substring(priceLabel.length() - 1);
                priceLabel = priceLabel.substring(0, priceLabel.length() - 1);
            }

            textBuffer.append(priceLabel).append(getPrice(orderList[selectedSlot])).append(priceSuffix);
            font.drawString(g, textBuffer.toString(), 10, 249, 20);
            textBuffer.setLength(0);
        }

        // The arrows are drawn on every call, even when nothing else is redrawn.
        arrowAnims[0].draw(g, 18, 197);
        arrowAnims[1].draw(g, 28, 197);
    }

    /**
     * Division ranking table: a 180-pixel box with alternating dark stripes, a number column and
     * two name columns of up to 12 rows each.
     */
    private void drawList(Graphics g) {
        if (needsRedraw) {
            needsRedraw = false;
            BitmapFont font = game.getTitleFont();
            drawBackground(g);
            game.drawLabel(g, 44, game.titleFont, 16, 27, 20);
            game.drawLabel(g, titleId, font, 16, 41, 20);
            int rank = game.careerRank;
            int boxWidth = ((Displayable) game).getWidth() - 20;
            int middleX = 10 + (boxWidth >> 1);
            int secondColumnX = middleX + 15;
            g.setColor(2957336);
            g.fillRect(10, 40, boxWidth, 180);
            g.setColor(0);
            // Six stripes fill every second 15-pixel row, at y 55, 85, 115 and so on up to 205.
            for (int stripe = 0; stripe < 6; stripe++) {
                g.fillRect(10, 40 + (stripe << 1) * 15 + 15, boxWidth, 15);
            }

            g.setColor(8169128);
            g.drawRect(10, 40, boxWidth, 180);
            g.drawLine(25, 40, 25, 219);
            g.drawLine(middleX, 40, middleX, 219);
            g.drawLine(secondColumnX, 40, secondColumnX, 219);
            // the player's own boxer is inserted at its current rank
            String names[] = new String[rowCount + 1];
            // Boxers ranked above the player keep their index order, the player takes row rank -
            // rowOffset - 1, and those below move down one row. In division 0 with rank 17 (offset
            // 14, six boxers), rows 0 and 1 show boxers 14 and 15, row 2 the player and rows 3 to
            // 6 boxers 16 to 19.
            for (int row = 0; row < names.length; row++) {
                if (row + 1 < rank - rowOffset) {
                    names[row] = PaletteImageLoader.boxerNames[row + rowOffset][1];
                } else if (row + 1 == rank - rowOffset) {
                    names[row] = game.boxerName;
                } else {
                    names[row] = PaletteImageLoader.boxerNames[row - 1 + rowOffset][1];
                }
            }

            int columnX = 25;
            int rowY = 43;
            // At most 24 names are drawn; after row 11, drawing restarts at the top of the second
            // column.
            int nameCount = 24 < names.length ? 24 : names.length;
            for (int row = 0; row < nameCount; row++) {
                font.drawString(g, Integer.toString(row + 1), columnX - 2, rowY, 24);
                font.drawString(g, names[row], columnX + 2, rowY, 20);
                rowY += 15;
                if (row == 11) {
                    columnX = secondColumnX;
                    rowY = 43;
                }
            }
        }
    }

    /**
     * Enters phase newPhase: loads what it needs and sets the soft keys and key state, then stores
     * the phase, zeroes startTime, forces a full redraw and clears pending keys. Cases 11/28 and
     * the non-pending branch of 13 return before that tail; the latter hands over to the game menu
     * or to onKey(16).
     */
    public final void onKey(int newPhase) {
        System.gc();
        switch (newPhase) {
            case 1: {
                renderer.loadImages(game.resources, 18);
                renderer.loadImages(game.resources, 80);
                renderer.loadImages(game.resources, 137);
                game.setSoftKeyCodes(-1, 256);
                game.setKeyState(3);
                break;
            }
            case 7:
            case 8: {
                renderer.loadImages(game.resources, 166);
                renderer.loadImages(game.resources, 18);
                game.reset();
                // Moving from 7 to 8 keeps both portraits loaded; any other entry makes paint load
                // them again.
                if (newPhase != 8 || phase != 7) {
                    leftImageDrawn = false;
                    rightImageDrawn = false;
                }
                game.setSoftKeyCodes(64, 4);
                game.setKeyState(5);
                break;
            }
            case 9: {
                game.reset();
                previewDrawn = false;
                game.setSoftKeyCodes(64, 4);
                game.setKeyState(5);
                break;
            }
            case 10: {
                renderer.loadImages(game.resources, 18);
                renderer.loadImages(game.resources, 166);
                int opponentRow = 0;
                // In career mode image 22 is loaded and the chosen opponent is committed through
                // applySelection. Otherwise the left portrait is loaded, and the two boxers and
                // the arena are written to the game by setSelection.
                if (game.isCareerMode()) {
                    loadAssets();
                    opponentRow = orderList[selectedSlot];
                    applySelection();
                } else {
                    unloadAssets();
                    renderer.loadImages(game.resources, imageIds[leftRow]);
                    opponentRow = rightRow;
                    setSelection(leftRow, rightRow, columnIndex);
                }
                // Opponents above 9 share images 23 to 27, so they are loaded through showPreview
                // with their own palette.
                if (opponentRow > 9) {
                    showPreview(true);
                } else {
                    renderer.setAlternate(true);
                    renderer.loadImages(game.resources, imageIds[opponentRow]);
                }
                game.setSoftKeyCodes(-1, -1);
                // The phase is set here so the repaint request already sees phase 10; the tail
                // sets it again.
                phase = newPhase;
                ((Canvas) game).repaint();
                // pendingIndex -1 with pendingFlag 1 makes the later onKey(11) call
                // changeScreen(1).
                pendingIndex = -1;
                pendingFlag = 1;
                game.setKeyState(1);
                break;
            }
            case 11:
            case 28: {
                if (pendingIndex != -1) {
                    game.showScreen(pendingFlag, pendingIndex);
                    pendingIndex = -1;
                    return;
                }
                game.changeScreen(pendingFlag);
                return;
            }
            case 46: {
                renderer.loadImages(game.resources, 76);
                renderer.loadImages(game.resources, 160);
                game.setKeyState(3);
                break;
            }
            case 19: {
                resetMenu();
                game.setSoftKeyCodes(64, 1024);
                game.setKeyState(3);
                break;
            }
            case 18: {
                renderer.loadImages(game.resources, 78);
                game.setSoftKeyCodes(64, 1024);
                game.setKeyState(3);
                break;
            }
            case 23: {
                // Opponent choice starts at the first slot of a list rebuilt from the current
                // rank, and image 22 is released.
                selectedSlot = 0;
                leftImageDrawn = false;
                unloadAssets();
                buildOrder();
                game.setSoftKeyCodes(8, 4);
                game.setKeyState(1);
                break;
            }
            case 13: {
                game.setKeyState(1);
                // Without a pending career the menu is skipped: from 16 the game menu opens, and
                // otherwise allocation starts through onKey(16).
                if (!game.careerPending) {
                    if (phase == 16) {
                        game.openMenu();
                        return;
                    }
                    onKey(16);
                    return;
                }
                renderer.loadImages(game.resources, 18);
                renderer.loadImages(game.resources, 51);
                loadAssets();
                applyDifficulty();
                // Highlights the menu row that leads to the phase being left, matching the map in
                // handleInput: 18 gives row 1, 19 row 2, 20 row 3 and 45 row 4.
                switch (phase) {
                    case 18: {
                        selectedIndex = 1;
                        break;
                    }
                    case 19: {
                        selectedIndex = 2;
                        break;
                    }
                    case 20: {
                        selectedIndex = 3;
                        break;
                    }
                    case 45: {
                        selectedIndex = 4;
                        break;
                    }
                    default: {
                        selectedIndex = 0;
                        break;
                    }
                }
                game.setCareerMode();
                game.setSoftKeyCodes(64, 4);
                break;
            }
            case 16: {
                resetMenu();
                // Coming back from confirmation (17) keeps the allocated values. Any other entry
                // saves the career and starts again with 135 points and all values at zero.
                if (phase == 17) {
                    game.setSoftKeyCodes(64, 2);
                } else {
                    game.saveCareer();
                    cursorRow = 0;
                    pointsLeft = 135;
                    for (int i = 0; i < values.length; i++) {
                        storedValues[i] = 0;
                        values[i] = 0;
                    }

                    game.setSoftKeyCodes(64, 2048);
                }
                game.setKeyState(1);
                break;
            }
            case 17: {
                game.layoutText(41, game.getTitleFont(), 112);
                game.setSoftKeyCodes(32, 16);
                game.setKeyState(3);
                break;
            }
            case 20: {
                game.layoutText(116, game.getTitleFont(), 112);
                game.setSoftKeyCodes(32, 16);
                game.setKeyState(3);
                break;
            }
            case 44: {
                resetMenu();
                // Upgrade: 10 points to spend. Both arrays start from the career stats, so those
                // values become the floor for decreases.
                cursorRow = 0;
                pointsLeft = 10;
                for (int stat = 0; stat < values.length; stat++) {
                    storedValues[stat] = game.careerBoxerStats[stat];
                    values[stat] = storedValues[stat];
                }

                game.setSoftKeyCodes(64, -1);
                game.setKeyState(1);
                break;
            }
            case 45: {
                game.setSoftKeyCodes(64, 1024);
                game.setKeyState(3);
                break;
            }
            default: {
                game.setKeyState(1);
                break;
            }
        }
        // Setting the phase last overrides the earlier phase assignment and makes every
        // paint start with a full redraw.
        phase = newPhase;
        // startTime measures time spent in the phase; tick adds to it.
        startTime = 0L;
        needsRedraw = true;
        BoxingGame.clearAllKeys();
        BoxingGame.clearActionKey();
        System.gc();
    }

    /**
     * Makes sure image 22 and background 18 are loaded.
     */
    private void resetMenu() {
        loadAssets();
        renderer.loadImages(game.resources, 18);
    }

    /**
     * Sets the ranking window and labels for game.careerDivision and clamps careerRank to the
     * division's last place. Division 0 has 6 boxers from index 14 and a rank of at most 21;
     * division 1 has 14 and at most 15; division 2 has 10 and at most 11; division 3 has 20 and at
     * most 21. Any other division leaves the fields as they were.
     */
    private void applyDifficulty() {
        if (game.careerDivision == 0) {
            rowCount = 6;
            rowOffset = 14;
            titleId = 149;
            valueId = 146;
            if (game.careerRank > 21) {
                game.careerRank = 21;
            }
        } else if (game.careerDivision == 1) {
            rowCount = 14;
            rowOffset = 0;
            titleId = 150;
            valueId = 147;
            if (game.careerRank > 15) {
                game.careerRank = 15;
            }
        } else if (game.careerDivision == 2) {
            rowCount = 10;
            rowOffset = 0;
            titleId = 151;
            valueId = 148;
            if (game.careerRank > 11) {
                game.careerRank = 11;
            }
        } else if (game.careerDivision == 3) {
            rowCount = 20;
            rowOffset = 0;
            titleId = 151;
            valueId = 148;
            if (game.careerRank > 21) {
                game.careerRank = 21;
            }
        }
    }
    /**
     * Reacts to the key bits and soft-key action code of the current phase. Branches clear only
     * the key bits they handled; the decimal arguments of clearKeyBits equal the masks tested
     * (4128 = 0x1020, 32784 = 0x8010, 65600 = 0x10040, 8196 = 0x2004, 16640 = 0x4100), so one
     * press is not handled twice. Action 64 opens the game menu in most phases.
     */
    public final void handleInput(int keys, int actionBits) {
        switch (phase) {
            case 1: {
                if ((keys & 0x1020) > 0 || actionBits == 256) {
                    renderer.releaseImages(137);
                    renderer.releaseImages(80);
                    System.gc();
                    // Tutorial mode opens the game menu and switches to state 20 instead.
                    if (game.isTutorialMode()) {
                        game.openMenu();
                        game.changeState(20);
                    } else {
                        // Play mode 1 goes to the career menu (13) when a career is pending and to
                        // allocation (16) otherwise; any other mode starts boxer selection (7).
                        onKey(game.getPlayMode() != 1 ? 7 : game.careerPending ? 13 : 16);
                    }
                    BoxingGame.clearKeyBits(4128);
                    BoxingGame.clearActionKey();
                }
                break;
            }
            case 7:
            case 8: {
                // These record which portrait must be swapped once the key has been handled.
                int leftChanged = 0;
                int rightChanged = 0;
                int previousRow = 0;
                if ((keys & 0x8010) > 0) {
                    if (phase == 7) {
                        previousRow = leftRow;
                        leftRow--;
                        // Rows wrap within 0 to 9, so stepping back from 0 gives 9.
                        if (leftRow < 0) {
                            leftRow = 9;
                        }
                        leftChanged = 1;
                    } else if (phase == 8) {
                        previousRow = rightRow;
                        rightRow--;
                        if (rightRow < 0) {
                            rightRow = 9;
                        }
                        rightChanged = 1;
                    }
                    arrowAnims[0].setSequence(90, true, false);
                    BoxingGame.clearKeyBits(32784);
                } else if ((keys & 0x10040) > 0) {
                    if (phase == 7) {
                        previousRow = leftRow;
                        leftRow++;
                        if (leftRow > 9) {
                            leftRow = 0;
                        }
                        leftChanged = 1;
                    } else if (phase == 8) {
                        previousRow = rightRow;
                        rightRow++;
                        if (rightRow > 9) {
                            rightRow = 0;
                        }
                        rightChanged = 1;
                    }
                    arrowAnims[1].setSequence(92, true, false);
                    BoxingGame.clearKeyBits(65600);
                } else if ((keys & 0x1000) > 0 || (keys & 0x0020) > 0 || actionBits == 4) {
                    // Confirming in 7 stores the player's boxer and moves to 8. Confirming in 8
                    // stores the opponent, moves to 9 and marks both sides changed, so the code
                    // below releases both portraits.
                    if (phase == 7) {
                        game.playerBoxerIndex = leftRow;
                        onKey(8);
                        game.setSoftKeyCodes(64, 4);
                    } else {
                        game.opponentIndex = rightRow;
                        onKey(9);
                        rightChanged = leftChanged = 1;
                    }
                    BoxingGame.clearKeyBits(4128);
                    BoxingGame.clearActionKey();
                } else if (actionBits == 8) {
                    if (phase == 7) {
                        game.openMenu();
                    } else if (phase == 8) {
                        onKey(7);
                    }
                    BoxingGame.clearActionKey();
                } else if (actionBits == 64) {
                    BoxingGame.clearActionKey();
                    game.openMenu();
                }
                // phase is read after any onKey call, so this branch runs right after the move to
                // 9.
                if (phase == 9 && leftChanged != 0 && rightChanged != 0) {
                    renderer.releaseImages(imageIds[leftRow]);
                    renderer.releaseImages(imageIds[rightRow]);
                    leftImageDrawn = false;
                    rightImageDrawn = false;
                    System.gc();
                } else if (leftChanged != 0) {
                    // The old portrait is released only if the other panel is not showing the same
                    // boxer. With both panels on boxer 3, moving the left panel to 4 keeps image 3
                    // loaded for the right one.
                    if (previousRow != rightRow) {
                        renderer.releaseImages(imageIds[previousRow]);
                        leftImageDrawn = false;
                    }
                    renderer.loadImages(game.resources, imageIds[leftRow]);
                    needsRedraw = true;
                    System.gc();
                } else if (rightChanged != 0) {
                    if (previousRow != leftRow) {
                        renderer.releaseImages(imageIds[previousRow]);
                        rightImageDrawn = false;
                        System.gc();
                    }
                    renderer.loadImages(game.resources, imageIds[rightRow]);
                    needsRedraw = true;
                    System.gc();
                }
                break;
            }
            case 9: {
                // Arena choice releases the current preview before moving, and wraps within 0 to
                // 4.
                if ((keys & 0x8010) > 0) {
                    renderer.releaseImages(pageIds[columnIndex]);
                    columnIndex--;
                    if (columnIndex < 0) {
                        columnIndex = 4;
                    }
                    arrowAnims[0].setSequence(90, true, false);
                    previewDrawn = false;
                    needsRedraw = true;
                    System.gc();
                    BoxingGame.clearKeyBits(32784);
                } else if ((keys & 0x10040) > 0) {
                    renderer.releaseImages(pageIds[columnIndex]);
                    columnIndex++;
                    if (columnIndex >= 5) {
                        columnIndex = 0;
                    }
                    arrowAnims[1].setSequence(92, true, false);
                    previewDrawn = false;
                    needsRedraw = true;
                    System.gc();
                    BoxingGame.clearKeyBits(65600);
                } else if ((keys & 0x1000) > 0 || (keys & 0x0020) > 0 || actionBits == 4) {
                    onKey(10);
                    BoxingGame.clearKeyBits(4128);
                    BoxingGame.clearActionKey();
                } else if (actionBits == 8) {
                    renderer.releaseImages(pageIds[columnIndex]);
                    onKey(8);
                    BoxingGame.clearActionKey();
                    System.gc();
                } else if (actionBits == 64) {
                    BoxingGame.clearActionKey();
                    game.openMenu();
                }
                break;
            }
            case 13: {
                if ((keys & 0x1020) > 0 || actionBits == 4) {
                    // Row 0 acts on menuItems[0]: 114 opens opponent choice (23), 115 the upgrade
                    // (44) and 110 the fight intro (10); with -1 only the keys are cleared. Rows 1
                    // to 4 open phases 18, 19, 20 and 45.
                    switch (selectedIndex) {
                        default: {
                            BoxingGame.clearKeyBits(4128);
                            BoxingGame.clearActionKey();
                            break;
                        }
                        case 0: {
                            switch (menuItems[0]) {
                                case 114: {
                                    onKey(23);
                                    break;
                                }
                                case 115: {
                                    onKey(44);
                                    break;
                                }
                                case 110: {
                                    onKey(10);
                                    break;
                                }
                            }

                            BoxingGame.clearKeyBits(4128);
                            BoxingGame.clearActionKey();
                            break;
                        }
                        case 1: {
                            onKey(18);
                            BoxingGame.clearKeyBits(4128);
                            BoxingGame.clearActionKey();
                            break;
                        }
                        case 2: {
                            onKey(19);
                            BoxingGame.clearKeyBits(4128);
                            BoxingGame.clearActionKey();
                            break;
                        }
                        case 3: {
                            onKey(20);
                            BoxingGame.clearKeyBits(4128);
                            BoxingGame.clearActionKey();
                            break;
                        }
                        case 4: {
                            onKey(45);
                            BoxingGame.clearKeyBits(4128);
                            BoxingGame.clearActionKey();
                            break;
                        }
                    }

                } else if (actionBits == 8 || actionBits == 64) {
                    BoxingGame.clearActionKey();
                    game.openMenu();
                } else if ((keys & 0x2004) > 0) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = maxMenuIndex;
                    }
                    BoxingGame.clearKeyBits(8196);
                } else if ((keys & 0x4100) > 0) {
                    selectedIndex++;
                    if (selectedIndex > maxMenuIndex) {
                        selectedIndex = 0;
                    }
                    BoxingGame.clearKeyBits(16640);
                }
                break;
            }
            case 16:
            case 44: {
                // step is the change in display units for this press.
                int step = 1;
                // holding a key long enough moves values in steps of ten
                if (holding) {
                    if ((heldKeys & keys) == 0) {
                        holding = false;
                    } else if (holdTimer < 0) {
                        step = 10;
                    }
                }
                // current and floor are in display units: a stored 270 with scale 10 is 27.
                int current = values[cursorRow] / scales[cursorRow];
                int floor = storedValues[cursorRow] / scales[cursorRow];
                if ((keys & 0x8010) > 0) {
                    Animator downAnim = itemAnims[cursorRow << 1];
                    boolean changed = false;
                    // A new hold starts when no hold is active or none of the held keys is among
                    // the current ones; its 500 ms timer must run out before steps of ten apply.
                    if (!holding || (heldKeys & keys) == 0) {
                        heldKeys = keys;
                        holding = true;
                        holdTimer = 500;
                    }
                    // cooldown limits changes to one per 100 ms while a key is held.
                    if (cooldown <= 0) {
                        cooldown = 100;
                        // The step is clamped so a ten-step decrement stops at the floor instead
                        // of crossing it. For example, with current = 23, floor = 20 and a step of 10, the
                        // step becomes 3.
                        if (current - step < floor) {
                            step = current - floor;
                        }
                        if (step > 0 && current > floor) {
                            values[cursorRow] -= step * scales[cursorRow];
                            if (current < floor) {
                                values[cursorRow] = floor;
                            }
                            changed = true;
                            downAnim.setSequence(90, true, false);
                        }
                    }
                    // Returned points go back to the pool, capped at the phase's budget of 135 or
                    // 10.
                    if (changed) {
                        if (phase == 16) {
                            pointsLeft += step;
                            if (135 < pointsLeft) {
                                pointsLeft = 135;
                            }
                        } else if (phase == 44) {
                            pointsLeft += step;
                            if (10 < pointsLeft) {
                                pointsLeft = 10;
                            }
                        }
                    }
                    // Soft key choice: in phase 16 with more than 130 points unspent, action 2048
                    // is offered; with none left, action 2; otherwise none.
                    if (phase == 16 && pointsLeft > 130) {
                        game.setSoftKeyCodes(64, 2048);
                    } else if (pointsLeft <= 0) {
                        if (pointsLeft <= 0) {
                            game.setSoftKeyCodes(64, 2);
                        }
                    } else {
                        game.setSoftKeyCodes(64, -1);
                    }
                } else if ((keys & 0x10040) > 0) {
                    Animator upAnim = itemAnims[(cursorRow << 1) + 1];
                    boolean changed = false;
                    if (!holding || (heldKeys & keys) == 0) {
                        heldKeys = keys;
                        holding = true;
                        holdTimer = 500;
                    }
                    if (cooldown <= 0) {
                        // cap is the per-stat limit during creation; in phase 44 the limit applied
                        // below is 100 instead.
                        int cap = phase != 16 ? 10 : 30;
                        cooldown = 100;
                        if (phase == 16) {
                            // While creating, the step is limited by the per-stat cap, by 135 and
                            // by the remaining points, in that order. For example, current = 28 with a
                            // step of 10 becomes a step of 2.
                            if (current + step > cap) {
                                int room = cap - current;
                                if (room < step) {
                                    step = room;
                                }
                            }
                            if (current + step > 135) {
                                int room = 135 - current;
                                if (room < step) {
                                    step = room;
                                }
                            }
                            if (step > pointsLeft) {
                                if (pointsLeft < step) {
                                    step = pointsLeft;
                                }
                            }
                        } else if (phase == 44) {
                            // Upgrade limits: the stat may not go above 100, and the step may not
                            // exceed the remaining points. Current 97 with a step of 10 becomes a
                            // step of 3.
                            if (current + step > 100) {
                                int room = 100 - current;
                                if (room < step) {
                                    step = room;
                                }
                            }
                            if (step > pointsLeft) {
                                if (pointsLeft < step) {
                                    step = pointsLeft;
                                }
                            }
                        }
                        if (step > 0 && 0 < pointsLeft) {
                            // headroom is 10 * scale in phase 44 and 30 * scale minus current in
                            // phase 16. Stat 0 at current 28 gives 300 - 28 = 272, so the add goes
                            // ahead.
                            int headroom = phase != 16 ? 10 * scales[cursorRow] : 30 * scales[cursorRow] - current;
                            if (headroom > 0) {
                                values[cursorRow] += step * scales[cursorRow];
                                if (headroom < 0) {
                                    values[cursorRow] = cap * scales[cursorRow] + floor;
                                }
                                changed = true;
                                upAnim.setSequence(92, true, false);
                            }
                        }
                        if (changed) {
                            // Spent points leave the pool, which never goes below 0.
                            pointsLeft -= step;
                            if (0 > pointsLeft) {
                                pointsLeft = 0;
                            }
                        }
                    }
                    if (phase == 16 && pointsLeft > 130) {
                        game.setSoftKeyCodes(64, 2048);
                    } else if (pointsLeft > 0) {
                        game.setSoftKeyCodes(64, -1);
                    } else if (pointsLeft <= 0) {
                        game.setSoftKeyCodes(64, 2);
                    }
                } else if ((keys & 0x2004) > 0) {
                    cursorRow--;
                    if (0 > cursorRow) {
                        cursorRow = 4;
                    }
                    BoxingGame.clearKeyBits(8196);
                } else if ((keys & 0x4100) > 0) {
                    cursorRow++;
                    if (4 < cursorRow) {
                        cursorRow = 0;
                    }
                    BoxingGame.clearKeyBits(16640);
                } else if (actionBits == 2 || (game.rightKeyCode == 2 || game.leftKeyCode == 2) && (keys & 0x1020) > 0) {
                    if (phase == 16) {
                        onKey(17);
                    } else if (phase == 44) {
                        // Upgrade confirm writes the values back, switches row 0 from 115 to 114,
                        // sets careerRematch and saves before returning to the menu.
                        for (int stat = 0; stat < values.length; stat++) {
                            game.careerBoxerStats[stat] = values[stat];
                        }
                        if (menuItems[0] == 115) {
                            menuItems[0] = 114;
                        }
                        game.careerRematch = true;
                        game.saveCareer();
                        onKey(13);
                    }
                    BoxingGame.clearActionKey();
                } else if (phase == 16 && actionBits == 2048) {
                    // spread all points evenly over the stats
                    int share = 135 / values.length;
                    for (int stat = 0; stat < values.length; stat++) {
                        values[stat] = share * scales[stat];
                    }
                    // With five stats, share is 27: the values become 270, 270, 27, 27, 27 and no
                    // points remain (135 - 27 * 5 = 0).
                    pointsLeft = 135 - share * values.length;
                    if (pointsLeft > 0) {
                        game.setSoftKeyCodes(64, -1);
                    } else {
                        game.setSoftKeyCodes(64, 2);
                    }
                    BoxingGame.clearActionKey();
                } else if (actionBits == 8) {
                    // Back returns to the career menu without writing the values to game state.
                    BoxingGame.clearActionKey();
                    onKey(13);
                } else if (actionBits == 64) {
                    BoxingGame.clearActionKey();
                    game.openMenu();
                }
                break;
            }
            case 17:
            case 20: {
                if ((keys & 0x1020) > 0 || actionBits == 16) {
                    if (phase == 17) {
                        // Creation confirm passes the values to resetCareerStats in the order 2,
                        // 1, 0, 4, 3, with PaletteImageLoader.getBoxerCount() + 1 as the last
                        // argument. The text in BoxingGame.languageText becomes the boxer name,
                        // and its length becomes careerNameLength. Row 0 becomes 114 and the menu
                        // opens.
                        game.resetCareerStats(values[2], values[1], values[0], values[4], values[3], PaletteImageLoader.getBoxerCount() + 1);
                        game.careerNameLength = BoxingGame.languageText.length();
                        game.boxerName = BoxingGame.languageText;
                        game.saveCareer();
                        menuItems[0] = 114;
                        onKey(13);
                    } else if (phase == 20) {
                        onKey(16);
                    }
                    BoxingGame.clearActionKey();
                    BoxingGame.clearKeyBits(4128);
                } else if (actionBits == 32 || actionBits == 8) {
                    switch (phase) {
                        case 17: {
                            onKey(16);
                            break;
                        }
                        case 20: {
                            onKey(13);
                            break;
                        }
                    }
                    BoxingGame.clearActionKey();
                    BoxingGame.clearAllKeys();
                }
                break;
            }
            case 45: {
                // Phases 45, 19 and 18 go back to the career menu on the 0x1020 keys or on action
                // 8 or 1024.
                if ((keys & 0x1000) > 0 || (keys & 0x0020) > 0 || actionBits == 8 || actionBits == 1024) {
                    onKey(13);
                    BoxingGame.clearKeyBits(4128);
                    BoxingGame.clearActionKey();
                } else if (actionBits == 64) {
                    BoxingGame.clearActionKey();
                    game.openMenu();
                }
                break;
            }
            case 19: {

                if ((keys & 0x1000) > 0 || (keys & 0x0020) > 0 || actionBits == 8 || actionBits == 1024) {
                    onKey(13);
                    BoxingGame.clearKeyBits(4128);
                    BoxingGame.clearActionKey();
                } else if (actionBits == 64) {
                    BoxingGame.clearActionKey();
                    game.openMenu();
                }
                break;
            }
            case 18: {
                if ((keys & 0x1000) > 0 || (keys & 0x0020) > 0 || actionBits == 8 || actionBits == 1024) {
                    // Phase 18 also releases its image 78 before leaving.
                    renderer.releaseImages(78);
                    System.gc();
                    onKey(13);
                    BoxingGame.clearKeyBits(4128);
                    BoxingGame.clearActionKey();
                } else if (actionBits == 64) {
                    BoxingGame.clearActionKey();
                    game.openMenu();
                }
                break;
            }
            case 23: {
                boolean moved = false;
                // The boxer shown before this key; its portrait is released on any change.
                int shownBoxer = orderList[selectedSlot];
                if ((keys & 0x1000) > 0 || (keys & 0x0020) > 0 || actionBits == 4) {
                    // Confirming commits the opponent, and row 0 changes from 114 to 110 so the
                    // next confirm there starts the fight.
                    if (menuItems[0] == 114) {
                        menuItems[0] = 110;
                    }
                    applySelection();
                    needsRedraw = true;
                    renderer.releaseImages(imageIds[shownBoxer]);
                    leftImageDrawn = false;
                    BoxingGame.clearKeyBits(4128);
                    BoxingGame.clearActionKey();
                    onKey(13);
                    System.gc();
                } else if ((keys & 0x8000) > 0 || (keys & 0x0010) > 0) {
                    // selectedSlot wraps within orderList.
                    if (--selectedSlot < 0) {
                        selectedSlot = orderList.length - 1;
                    }
                    arrowAnims[0].setSequence(90, true, false);
                    moved = true;
                    BoxingGame.clearKeyBits(32784);
                } else if ((keys & 0x10000) > 0 || (keys & 0x0040) > 0) {
                    if (++selectedSlot >= orderList.length) {
                        selectedSlot = 0;
                    }
                    arrowAnims[1].setSequence(92, true, false);
                    moved = true;
                    BoxingGame.clearKeyBits(65600);
                } else if (actionBits == 8) {
                    needsRedraw = true;
                    renderer.releaseImages(imageIds[shownBoxer]);
                    leftImageDrawn = false;
                    onKey(13);
                    BoxingGame.clearActionKey();
                    System.gc();
                } else if (actionBits == 64) {
                    BoxingGame.clearActionKey();
                    game.openMenu();
                }
                // A move clears leftImageDrawn, so drawDetail loads the new boxer's portrait on
                // the next paint.
                if (moved) {
                    needsRedraw = true;
                    renderer.releaseImages(imageIds[shownBoxer]);
                    leftImageDrawn = false;
                    System.gc();
                    return;
                }
                break;
            }
            default: {
                return;
            }
        }
    }
    /**
     * Advances the timers by elapsed milliseconds and runs per-phase timing: arrow animations in
     * 7, 8, 9 and 23, the 120 ms intro in 10, the stat arrows in 16 and 44, and the splash
     * sequence in 46.
     */
    public final void tick(long elapsed) {
        startTime += elapsed;
        // holdTimer stops once negative; a negative value means the hold has lasted at least 500
        // ms.
        if (holdTimer >= 0) {
            holdTimer = (int) ((long) holdTimer - elapsed);
        }
        // cooldown is clamped at 0, so a long frame does not push the next change further away.
        cooldown = (int) ((long) cooldown - elapsed);
        if (cooldown < 0) {
            cooldown = 0;
        }
        switch (phase) {
            case 7:
            case 8: {
                updateButtons(elapsed);
                break;
            }
            case 9: {
                updateButtons(elapsed);
                break;
            }
            case 10: {
                // After 120 ms the intro hands over through onKey(11), which calls
                // changeScreen(1).
                if (startTime >= 120L) {
                    pendingIndex = -1;
                    pendingFlag = 1;
                    onKey(11);
                }
                break;
            }
            case 16:
            case 44: {
                // Arrows that have finished a press sequence go back to their idle sequence before
                // being advanced.
                for (int i = 0; i < itemAnims.length; i++) {
                    if (!itemAnims[i].isPlaying()) {
                        if (i % 2 == 0) {
                            itemAnims[i].setSequence(91, true, true);
                        } else {
                            itemAnims[i].setSequence(93, true, true);
                        }
                    }
                    itemAnims[i].update((int) elapsed);
                }

                // When every stat is at 100 in display units (100 * scale stored), action 2 is
                // offered on the soft key.
                boolean allMaxed = true;
                for (int j = 0; j < 5; j++) {
                    if (values[j] < 100 * scales[j]) {
                        allMaxed = false;
                    }
                }

                if (allMaxed) {
                    game.setSoftKeyCodes(64, 2);
                }
                break;
            }
            case 23: {
                updateButtons(elapsed);
                break;
            }
            case 46: {
                // Past 700 ms a single redraw is requested, so paint switches to image 160.
                if (startTime > 700L && !timeoutFired) {
                    timeoutFired = true;
                    needsRedraw = true;
                }
                // At 1400 ms, with currentLanguage -1 the game menu opens in state 13; otherwise
                // the title phase 1 starts. The splash images are released in both cases.
                if (startTime >= 1400L) {
                    if (BoxingGame.currentLanguage == -1) {
                        game.openMenu();
                        game.changeState(13);
                        game.setKeyState(4);
                    } else {
                        onKey(1);
                    }
                    renderer.releaseImages(76);
                    renderer.releaseImages(160);
                    System.gc();
                }
                break;
            }
        }
    }
    /**
     * Derives a value from a careerStats row: kind 0 gives column 0, kind 1 column 1 and kind 3
     * their difference. Kind 4 gives column 0 as a percentage of column 1 and kind 5 the
     * difference as a percentage; any other kind gives -1. Percentages truncate and are 0 when
     * column 1 is 0, so 30 of 120 gives 25.
     */
    private int getStat(int row, int kind) {
        int thrown = game.careerStats[row][1];
        int landed = game.careerStats[row][0];
        switch (kind) {
            case 0: {
                return landed;
            }
            case 1: {
                return thrown;
            }
            case 3: {
                return thrown - landed;
            }
        }
        if (kind == 4) {
            if (thrown == 0) {
                return 0;
            }
            return landed * 100 / thrown;
        }
        if (kind == 5) {
            if (thrown == 0) {
                return 0;
            }
            return (thrown - landed) * 100 / thrown;
        }
        return -1;
    }
    /**
     * Puts an arrow back on its idle sequence (91 or 93) once its press sequence has stopped, and
     * requests a redraw; then advances both arrows.
     */
    private void updateButtons(long elapsed) {
        if (!arrowAnims[0].isPlaying()) {
            arrowAnims[0].setSequence(91, true, true);
            needsRedraw = true;
        }
        if (!arrowAnims[1].isPlaying()) {
            arrowAnims[1].setSequence(93, true, true);
            needsRedraw = true;
        }

        arrowAnims[0].update((int) elapsed);
        arrowAnims[1].update((int) elapsed);
    }
    /**
     * Fills orderList with the boxer indices the player may fight. Division 3 lists all rowCount
     * boxers from the highest index down, so 20 gives 19 to 0. Division 2 offers only boxer
     * careerRank - 2.
     */
    private void buildOrder() {
        if (game.careerDivision == 3) {
            orderList = new int[rowCount];
            for (int i = 0; i < orderList.length; i++) {
                orderList[orderList.length - i - 1] = i;
            }

            return;
        }
        if (game.careerDivision == 2) {
            orderList = new int[1];
            orderList[0] = game.careerRank - 2;
            return;
        }
        // up to three opponents ranked just above the player
        Vector vector = new Vector(3);
        // Walks down from the boxer just above the player (displayed rank - 2) and stops after
        // three or below index 0. Index 0 is added only when the player is second. In division 1,
        // rank 6 gives [4, 3, 2], rank 3 gives [1], rank 2 gives [0] and rank 1 an empty list.
        int i = game.careerRank - rowOffset - 2;
        do {
            if (i < 0) {
                break;
            }
            if (i != 0 || game.careerRank - rowOffset <= 2) {
                vector.addElement(new Integer(i + rowOffset));
            }
            if (vector.size() >= 3) {
                break;
            }
            i--;
        } while (true);
        orderList = new int[vector.size()];
        // Copies in the same order, so orderList[0] is the nearest rank above the player.
        for (int j = orderList.length - 1; j >= 0; j--) {
            orderList[j] = ((Integer) vector.elementAt(j)).intValue();
        }

    }
    /**
     * Commits orderList[selectedSlot] as the next opponent and saves: the arena is the index mod
     * 5, careerRound the index + 1, and fightPrice comes from getPrice. Boxer 7 gives arena 2,
     * round 8 and price 15000.
     */
    private void applySelection() {
        int arena = orderList[selectedSlot] % 5;
        game.arena = arena;
        game.opponentBoxer = orderList[selectedSlot];
        game.opponentIndex = game.opponentBoxer;
        game.careerRound = orderList[selectedSlot] + 1;
        game.fightPrice = getPrice(orderList[selectedSlot]);
        game.careerStarted = true;
        game.saveCareer();
    }
    /**
     * Purse by boxer index: 0 pays 500000, 1 to 4 pay 25000, 5 to 8 pay 15000, 9 to 11 pay 6000
     * and the rest 1000.
     */
    private static int getPrice(int selection) {
        if (selection == 0) {
            return 500000;
        }
        if (selection < 5) {
            return 25000;
        }
        if (selection < 9) {
            return 15000;
        }
        if (selection < 12) {
            return 6000;
        }
        return 1000;
    }
    /**
     * Loads image 22 once, with recolour set as the palette and alternate mode off. It then calls
     * resetTint and clearPalette, as showPreview also does after its load.
     */
    private void loadAssets() {
        if (assetsLoaded) {
            return;
        }
        renderer.setAlternate(false);
        int recolour[] = {
                1029, 4, 2, 1, 0, 1030, 4, 6, 0, 0, 1031, 0, 0, 0, 0
        };
        renderer.setPalette(recolour);
        renderer.loadImages(game.resources, 22);
        renderer.resetTint();
        renderer.clearPalette();
        System.gc();
        assetsLoaded = true;
    }
    /**
     * Loads the portrait of orderList[selectedSlot] with that boxer's recolour table from
     * RaceScreen set as the palette, then resets tint and palette. The table array covers boxer
     * indices 0 to 19, and the callers use it for indices above 9, whose images are shared.
     */
    private void showPreview(boolean alternate) {
        renderer.setAlternate(alternate);
        int[][] recolours = new int[20][];
        recolours[0] = RaceScreen.recolourBoxer0;
        recolours[1] = RaceScreen.recolourBoxer1;
        recolours[2] = RaceScreen.recolourBoxer2;
        recolours[3] = RaceScreen.recolourBoxer3;
        recolours[4] = RaceScreen.recolourBoxer4;
        recolours[5] = RaceScreen.recolourBoxer5;
        recolours[6] = RaceScreen.recolourBoxer6;
        recolours[7] = RaceScreen.recolourBoxer7;
        recolours[8] = RaceScreen.recolourBoxer8;
        recolours[9] = RaceScreen.recolourBoxer9;
        recolours[10] = RaceScreen.recolourBoxer10;
        recolours[11] = RaceScreen.recolourBoxer11;
        recolours[12] = RaceScreen.recolourBoxer12;
        recolours[13] = RaceScreen.recolourBoxer13;
        recolours[14] = RaceScreen.recolourBoxer14;
        recolours[15] = RaceScreen.recolourBoxer15;
        recolours[16] = RaceScreen.recolourBoxer16;
        recolours[17] = RaceScreen.recolourBoxer17;
        recolours[18] = RaceScreen.recolourBoxer18;
        recolours[19] = RaceScreen.recolourBoxer19;
        renderer.setPalette(recolours[orderList[selectedSlot]]);
        renderer.loadImages(game.resources, imageIds[orderList[selectedSlot]]);
        renderer.resetTint();
        renderer.clearPalette();
    }
    /**
     * Releases image 22 only if loadAssets had loaded it.
     */
    private void unloadAssets() {
        if (!assetsLoaded) {
            return;
        } else {
            renderer.releaseImages(22);
            System.gc();
            assetsLoaded = false;
            return;
        }
    }
    /**
     * Full-screen background image 18; most paint branches start with it.
     */
    private void drawBackground(Graphics g) {
        renderer.draw(g, 18, 0, 0, 0, false, false);
    }
    /**
     * Stores the two boxers and the arena both here and in the game, as phase 10 does outside
     * career mode.
     */
    public final void setSelection(int left, int right, int arena) {
        leftRow = left;
        rightRow = right;
        columnIndex = arena;
        game.playerBoxerIndex = leftRow;
        game.opponentIndex = rightRow;
        game.arena = columnIndex;
    }
    /**
     * Forces a full repaint on the next paint.
     */
    public final void onFinish() {
        needsRedraw = true;
    }
}
