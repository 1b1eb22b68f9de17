/*
 * Runs one boxing fight as a game screen: update loads the ring and fighter sprites and builds
 * both boxers, then tick, handleInput and paint drive a state machine whose states are entered
 * through onKey. The states run intro (0), bell (1), fighting (2, or 22 for the lesson),
 * knock-down count (3), between rounds (4), result (5) and way out (6). Each change of state
 * resets startTime, which the timed states compare against. The two Car objects share the round
 * clock, the per-round knock-down counts and the running scores held here. finish reports the
 * outcome to BoxingGame and leaves for another screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RaceScreen extends GameTask {

    // The main menu stays shut in the intro, at the bell, between rounds, on the result and on the
    // way out.
    public static final int[] ignoredStates = {0, 1, 4, 5, 6};

    // Recolour records {imageId, shift, red, green, blue} per boxer: the portrait image of groups
    // 23 to 27 and the fighter image.
    public static final int[] recolourBoxer0 = {1042, 4, 6, 0, 0, 1060, 4, 6, 0, 0};
    public static final int[] recolourBoxer1 = {1043, 4, 0, 0, 6, 1060, 4, 0, 0, 6};
    public static final int[] recolourBoxer2 = {1044, 4, 0, 5, 0, 1060, 4, 0, 5, 0};
    public static final int[] recolourBoxer3 = {1045, 4, 5, 5, 0, 1060, 4, 5, 5, 0};
    public static final int[] recolourBoxer4 = {1046, 4, 0, 4, 6, 1060, 4, 0, 4, 6};
    public static final int[] recolourBoxer5 = {1042, 4, 4, 0, 6, 1060, 4, 4, 0, 6};
    public static final int[] recolourBoxer6 = {1043, 4, 6, 3, 0, 1060, 4, 6, 3, 0};
    public static final int[] recolourBoxer7 = {1044, 4, -4, -4, 2, 1060, 4, -4, -4, 2};
    public static final int[] recolourBoxer8 = {1045, 4, 6, 0, 4, 1060, 4, 6, 0, 4};
    public static final int[] recolourBoxer9 = {1046, 4, -3, -3, -3, 1060, 4, -3, -3, -3};
    public static final int[] recolourBoxer10 = {1042, 4, 5, 3, 1, 1060, 4, 5, 3, 1};
    public static final int[] recolourBoxer11 = {1043, 4, -2, 4, -2, 1060, 4, -2, 4, -2};
    public static final int[] recolourBoxer12 = {1044, 4, 3, 3, 3, 1060, 4, 3, 3, 3};
    public static final int[] recolourBoxer13 = {1045, 4, -3, 0, 5, 1060, 4, -3, 0, 5};
    public static final int[] recolourBoxer14 = {1046, 4, 2, -2, -2, 1060, 4, 2, -2, -2};
    public static final int[] recolourBoxer15 = {1042, 4, 0, 6, 3, 1060, 4, 0, 6, 3};
    public static final int[] recolourBoxer16 = {1043, 4, 6, -2, -2, 1060, 4, 6, -2, -2};
    public static final int[] recolourBoxer17 = {1044, 4, 3, 6, 0, 1060, 4, 3, 6, 0};
    public static final int[] recolourBoxer18 = {1045, 4, 0, 6, 6, 1060, 4, 0, 6, 6};
    public static final int[] recolourBoxer19 = {1046, 4, 4, -2, 4, 1060, 4, 4, -2, 4};

    /**
     * Indexed by game.opponentIndex in update, so a valid index runs 0 to 19. The portrait image
     * ids repeat every five rows, so only the colour values tell those rows apart.
     */
    private static final int[][] RECOLOURS = {recolourBoxer0, recolourBoxer1, recolourBoxer2,
            recolourBoxer3, recolourBoxer4, recolourBoxer5, recolourBoxer6, recolourBoxer7,
            recolourBoxer8, recolourBoxer9, recolourBoxer10, recolourBoxer11, recolourBoxer12,
            recolourBoxer13, recolourBoxer14, recolourBoxer15, recolourBoxer16, recolourBoxer17,
            recolourBoxer18, recolourBoxer19};

    // the animation groups Car plays, and the ring of each arena
    private static final int[] FIGHTER_GROUPS = {1, 2, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66,
            67, 68, 69, 72, 73, 74, 75, 81, 86, 88, 99, 100, 103, 104, 105, 106, 107, 108, 110, 115, 116, 117,
            118, 119, 120, 125, 126, 138, 139, 140, 162, 163, 164, 165};
    /**
     * Indexed by game.arena; the ring groups go only into the normal cache.
     */
    private static final int[] RING_GROUPS = {3, 4, 5, 6, 7};

    /**
     * Bounds and start marks in pixels; they are shifted left 16 bits wherever a Car takes them.
     */
    private static final int MIN_X = 30;
    private static final int MAX_X = 210;
    private static final int START_LEFT = 80;
    private static final int START_RIGHT = 160;
    private static final int FLOOR_Y = 330;
    /**
     * Milliseconds per round; clock counts down from it during fighting.
     */
    private static final int ROUND_TIME = 60000;

    private TileMap renderer;
    private Car player;
    private Car ai;
    /**
     * The boxer being counted, set on entering state 3 and compared by identity in paint,
     * handleInput and tick.
     */
    private Car downed;
    private boolean tutorial;
    /**
     * Lesson index: 0 to 15, then 90 once the last lesson is done. paint maps it to text ids 87 to
     * 102, and to 103 for 90.
     */
    private int step;
    private int round;
    /**
     * Milliseconds left in the round; it can go below zero before the bell condition is checked.
     */
    int clock;
    private int count;
    private int countTimer;
    /**
     * Fire presses the downed player has made in the current count.
     */
    private int presses;
    private int[] scores;
    private int[] downs;
    // 0 the player, 1 the opponent, -1 a draw; resultText is the text id of the way it ended
    private int winner;
    private int resultText;
    private int shakeTimer;
    /**
     * Milliseconds per swing of the shake; with shakeTimer it picks the side of the offset.
     */
    private int shakeStep;
    private int shakeSize;
    private StringBuffer textBuffer;

    public RaceScreen(BoxingGame game, TileMap sprites) {
        super(game);
        renderer = sprites;
        textBuffer = new StringBuffer();
        System.gc();
    }

    /**
     * Synchronized with onExit, so releasing the images cannot run in the middle of this load. The
     * progress values 1, 10, 40, 70, 90 and 100 mark the stages of the load, and finished tells
     * the caller that the load is complete.
     */
    protected final synchronized void update() {
        System.gc();
        progress = 1;
        // The player's sprites go to the normal cache and the opponent's, recoloured, to the
        // alternate one.
        renderer.setAlternate(false);
        renderer.loadImages(game.resources, RING_GROUPS[game.arena]);
        progress = 10;
        for (int i = 0; i < FIGHTER_GROUPS.length; i++) {
            renderer.loadImages(game.resources, FIGHTER_GROUPS[i]);
        }
        progress = 40;
        // The same fighter groups are loaded a second time, with the opponent's palette, so both
        // boxers can share one set of animation groups and still look different.
        renderer.setAlternate(true);
        renderer.setPalette(RECOLOURS[game.opponentIndex]);
        for (int i = 0; i < FIGHTER_GROUPS.length; i++) {
            renderer.loadImages(game.resources, FIGHTER_GROUPS[i]);
        }
        // Tint, palette and cache choice go back to normal, so that later loads are neither
        // recoloured nor sent to the alternate cache.
        renderer.resetTint();
        renderer.clearPalette();
        renderer.setAlternate(false);
        progress = 70;
        // Both boxers are limited to the same span from MIN_X to MAX_X in fixed point. Each is
        // linked to the other and to this screen before run and resetFight are called.
        player = new Car(MIN_X << 16, MAX_X << 16, game);
        ai = new Car(MIN_X << 16, MAX_X << 16, game);
        ai.setPlayerControlled(false);
        player.setOpponent(ai);
        ai.setOpponent(player);
        player.setStage(this);
        ai.setStage(this);
        player.setFacing(1);
        ai.setFacing(-1);
        player.setPosition(START_LEFT << 16);
        ai.setPosition(START_RIGHT << 16);
        player.run();
        ai.run();
        player.resetFight();
        ai.resetFight();
        progress = 90;
        // Scores are kept for the whole fight; downs are cleared at every bell.
        scores = new int[2];
        downs = new int[2];
        // The letterbox starts closed and opens on the intro.
        game.setLetterboxClosed();
        game.openLetterbox();
        // The 64 here is the action value that handleInput treats as a request for the menu.
        game.setSoftKeyCodes(64, -1);
        // State 0 waits in tick for the letterbox to finish opening.
        phase = 0;
        startTime = 0L;
        progress = 100;
        finished = true;
        System.gc();
    }

    public final void onEnter() {
    }

    public final synchronized void onExit() {
        // The boxers are dropped before the images are released; after this, paint and tick would
        // fail on null boxers.
        player = null;
        ai = null;
        downed = null;
        renderer.releaseImages(RING_GROUPS[game.arena]);
        for (int i = 0; i < FIGHTER_GROUPS.length; i++) {
            renderer.releaseImages(FIGHTER_GROUPS[i]);
        }
        System.gc();
    }

    public final void onFinish() {
    }

    public final void paint(Graphics g) {
        int w = game.getWidth();
        int h = game.getHeight();
        BitmapFont font = game.getTitleFont();
        g.setClip(0, 0, w, h);
        g.setColor(3158064);
        g.fillRect(0, 0, w, h);
        // the shake swings the ring and the boxers a few pixels left and right
        int dx = 0;
        // The side flips each time shakeTimer crosses a multiple of shakeStep. For example,
        // startShake(4, 50, 3) gives +3 while the timer is 200 to 150 and -3 while it is 149 to
        // 100.
        if (shakeTimer > 0) {
            dx = (shakeTimer / shakeStep & 1) == 0 ? shakeSize : -shakeSize;
        }
        renderer.draw(g, RING_GROUPS[game.arena], 0, dx, 0, false, false);
        // The opponent is drawn first so the player's body covers it. Overlays and sparks come
        // after both bodies, so they sit above either boxer.
        ai.draw(g, ai.getPositionValue() + dx, FLOOR_Y);
        player.draw(g, player.getPositionValue() + dx, FLOOR_Y);
        ai.drawOverlay(g, ai.getPositionValue() + dx, FLOOR_Y);
        player.drawOverlay(g, player.getPositionValue() + dx, FLOOR_Y);
        drawSpark(g, ai, ai.getPositionValue() + dx);
        drawSpark(g, player, player.getPositionValue() + dx);

        // The anchors 20, 24 and 17 are the MIDP values for top-left, top-right and top-centre.
        font.drawString(g, player.getLabel(), 4, 4, 20);
        font.drawString(g, ai.getLabel(), w - 4, 4, 24);
        drawMeter(g, 4, 20, player.getEnergyValue(), player.getMaxEnergy(), player.getMaxPower(), 14680064);
        drawMeter(g, 4, 27, player.getHealth(), player.getMaxHealth(), player.getHealthCap(), 3381759);
        drawMeter(g, w - 104, 20, ai.getEnergyValue(), ai.getMaxEnergy(), ai.getMaxPower(), 14680064);
        drawMeter(g, w - 104, 27, ai.getHealth(), ai.getMaxHealth(), ai.getHealthCap(), 3381759);
        textBuffer.setLength(0);
        if (tutorial && !game.isBusy()) {
            // the lesson shares BoxingGame's text layout with the menu's texts, so it waits for the menu to close
            game.drawTextItem(g, step == 90 ? 103 : 87 + step, font, w - 20, 14, w >> 1, 40, 17);
        } else if (round > 0) {
            // Rounds up to whole seconds. For example, clock 59001 gives 60 and shows 1:00; clock
            // 1 shows 0:01; a clock at or below zero shows 0:00. The tutorial never raises round,
            // so it shows no clock.
            int seconds = clock > 0 ? (clock + 999) / 1000 : 0;
            textBuffer.append(game.getString(16)).append(' ').append(round).append("  ").append(seconds / 60).append(':');
            textBuffer.append(seconds % 60 < 10 ? "0" : "").append(seconds % 60);
            font.drawString(g, textBuffer.toString(), w >> 1, 38, 17);
        }
        textBuffer.setLength(0);
        // One centre message per state: the round number at the bell, round and score between
        // rounds, the count, and the result with the winner's text.
        switch (phase) {
            case 1:
            case 4:
                textBuffer.append(game.getString(16)).append(' ').append(round);
                font.drawString(g, textBuffer.toString(), w >> 1, 150, 17);
                if (phase == 4) {
                    textBuffer.setLength(0);
                    textBuffer.append(scores[0]).append(" - ").append(scores[1]);
                    font.drawString(g, textBuffer.toString(), w >> 1, 166, 17);
                }
                break;
            case 2:
                // The label shows only for the first 800 ms of fighting, and never in the lesson,
                // where round stays 0.
                if (round > 0 && startTime < 800L) {
                    game.drawLabel(g, 17, font, w >> 1, 150, 17);
                }
                break;
            case 3:
                textBuffer.append(count);
                font.drawString(g, textBuffer.toString(), w >> 1, 150, 17);
                if (downed == player) {
                    game.drawLabel(g, 36, font, w >> 1, 166, 17);
                }
                break;
            case 5:
            case 6:
                game.drawLabel(g, resultText, font, w >> 1, 150, 17);
                // The winner's text is chosen from winner: 0 gives 29, 1 gives 30, and a draw (-1)
                // gives 31.
                game.drawLabel(g, winner == 0 ? 29 : winner == 1 ? 30 : 31, font, w >> 1, 166, 17);
                break;
        }
        game.drawLetterbox(g);
        game.setKeyState(0);
    }

    // the hit spark of a hit reaction, at its offset from the boxer: a small plain shape
    private static void drawSpark(Graphics g, Car car, int x) {
        int dy = car.getSparkOffsetY();
        // An offset of -100 means no spark. Otherwise a 7 by 7 square is centred on the offset.
        if (dy != -100) {
            g.setColor(16776960);
            g.fillRect(x + car.getSparkOffsetX() - 3, FLOOR_Y + dy - 3, 7, 7);
        }
    }

    private static void drawMeter(Graphics g, int x, int y, int value, int cap, int max, int colour) {
        g.setColor(0);
        g.fillRect(x, y, 100, 5);
        // A zero or negative maximum would divide by zero in the widths below, so only the black
        // background is drawn.
        if (max <= 0) {
            return;
        }
        // what lies between the cap and the full bar is lost for the rest of the fight
        g.setColor(5263440);
        // The bar is 100 pixels across. For example, value 30, cap 80 and max 100 give a grey fill
        // of 80 pixels under a coloured fill of 30 pixels.
        g.fillRect(x, y, cap * 100 / max, 5);
        g.setColor(colour);
        g.fillRect(x, y, value * 100 / max, 5);
    }

    /**
     * Enters the given state and does that state's entry work. tick and handleInput call it for
     * every transition.
     */
    public final void onKey(int newPhase) {
        switch (newPhase) {
            case 1: {
                // the bell: both boxers back to their marks with a fresh round
                round++;
                clock = ROUND_TIME;
                downs[0] = 0;
                downs[1] = 0;
                player.setPosition(START_LEFT << 16);
                ai.setPosition(START_RIGHT << 16);
                player.startEncounter();
                ai.startEncounter();
                BoxingGame.playSound(0);
                break;
            }
            // The lesson enters without a bell, so round stays 0. It then falls into case 2 to
            // unlock both boxers.
            case 22:
                tutorial = true;
                player.startEncounter();
                ai.startEncounter();
                // fall through
            case 2: {
                player.setInputLocked(false);
                ai.setInputLocked(false);
                break;
            }
            case 3: {
                // The one still standing walks to its corner while the other is counted.
                downed = player.isKnockedDown() ? player : ai;
                Car other = downed.getOpponent();
                // Counts against the downed side for this round; scoreRound later subtracts it.
                downs[downed == player ? 0 : 1]++;
                // The player retreats to the left edge and the opponent to the right edge.
                other.setTarget(other == player ? MIN_X << 16 : MAX_X << 16);
                count = 1;
                countTimer = 0;
                presses = 0;
                break;
            }
            case 4: {
                player.setInputLocked(true);
                ai.setInputLocked(true);
                player.cancelAction();
                ai.cancelAction();
                // Damage and knock-downs are scored before the boxers walk back to their start
                // marks; downs is cleared only at the next bell.
                scoreRound(scores, player.getAccumulatedDamage(), ai.getAccumulatedDamage(), downs);
                player.setTarget(START_LEFT << 16);
                ai.setTarget(START_RIGHT << 16);
                break;
            }
            case 5: {
                player.setInputLocked(true);
                ai.setInputLocked(true);
                player.cancelAction();
                ai.cancelAction();
                break;
            }
            case 6: {
                game.closeLetterbox();
                break;
            }
        }
        // Resetting startTime restarts the timers of states 1, 2, 4 and 5. Clearing the keys keeps
        // a press made in the old state from acting in the new one.
        phase = newPhase;
        startTime = 0L;
        BoxingGame.clearAllKeys();
        BoxingGame.clearActionKey();
    }

    /**
     * Ten points to the boxer who took less damage in the round, nine to the other, ten each on
     * equal damage; every knock-down suffered costs one more.
     */
    static void scoreRound(int[] points, int takenA, int takenB, int[] knockDowns) {
        // For example, with takenA 12, takenB 5 and knock-downs {1, 0}, points[0] gains 9 - 1 = 8
        // and points[1] gains 10.
        points[0] += (takenA > takenB ? 9 : 10) - knockDowns[0];
        points[1] += (takenB > takenA ? 9 : 10) - knockDowns[1];
    }

    /**
     * State 5 locks both boxers; paint then reads winner and resultText.
     */
    private void endFight(int who, int textId) {
        winner = who;
        resultText = textId;
        onKey(5);
    }

    public final void handleInput(int keys, int actionBits) {
        // Opening the menu ends the handling, so the keys of that call never reach a boxer.
        if (actionBits == 64) {
            BoxingGame.clearActionKey();
            game.openMenu();
            return;
        }
        switch (phase) {
            case 2:
            case 22:
                player.applyKeys(keys);
                break;
            case 3:
                // Fire gets the player up; every knock-down so far asks for more presses.
                if (downed == player && (keys & 0x1020) != 0) {
                    // 4128 is 0x1020, so this clears exactly the bits just tested, and one held
                    // press counts only once.
                    BoxingGame.clearKeyBits(4128);
                    // Severity is scaled by 20 in 16.16 fixed point. For example, severity 0 needs
                    // 5 presses, 0x8000 needs 15, and 0x10000 needs 25.
                    if (++presses >= 5 + (player.computeSeverity() * 20 >> 16)) {
                        player.requestGetUp(true);
                    }
                }
                break;
            case 5:
                // Fire skips the rest of the three-second result wait.
                if ((keys & 0x1020) != 0) {
                    onKey(6);
                }
                break;
        }
    }

    public final void tick(long elapsed) {
        startTime += elapsed;
        if (shakeTimer > 0) {
            // The timer can go below zero; paint and isShakeOver treat any value at or below zero
            // as no shake.
            shakeTimer -= (int) elapsed;
        }
        switch (phase) {
            case 0:
                // The bell rings once the opening letterbox is fully open.
                if (game.isLetterboxOpen()) {
                    onKey(1);
                }
                break;
            case 1:
                if (startTime >= 1500L) {
                    onKey(2);
                }
                break;
            case 2:
            case 22:
                if (tutorial) {
                    // The scripted opponent moves on to the next lesson once the player has done
                    // this one; after the last comes free sparring.
                    ai.updateAi(elapsed);
                    if (ai.lessonDone) {
                        ai.lessonDone = false;
                        // For example, step 14 becomes 15, and step 15 becomes 90, which stays at
                        // 90.
                        step = step < 15 ? step + 1 : 90;
                    }
                } else {
                    // The clock runs only outside the lesson, where the opponent uses its decision
                    // logic instead of the lesson script.
                    clock -= (int) elapsed;
                    ai.updateDecision(elapsed);
                }
                player.update(elapsed);
                ai.update(elapsed);
                // Checks run in order, and a knock-down wins over a match over, which wins over
                // the bell. When both boxers are down, the player is the one taken.
                if (player.isKnockedDown() || ai.isKnockedDown()) {
                    Car down = player.isKnockedDown() ? player : ai;
                    // a third knock-down stops the fight
                    if (down.getKnockdowns() >= 3) {
                        endFight(down == player ? 1 : 0, 27);
                    } else {
                        onKey(3);
                    }
                } else if (player.isMatchOver() || ai.isMatchOver()) {
                    endFight(player.isMatchOver() ? 0 : 1, 27);
                } else if (!tutorial && clock <= 0 && !player.isSpecialState() && !ai.isSpecialState()) {
                    // the bell waits for a falling boxer to be down and counted
                    onKey(4);
                }
                // The boxers were already updated above, so returning skips the shared update at
                // the end of the method.
                return;
            case 3:
                // Once the downed boxer is up, fighting resumes straight away, without the rest of
                // the count.
                if (!downed.isKnockedDown()) {
                    onKey(2);
                    return;
                }
                countTimer += (int) elapsed;
                if (countTimer >= 1000) {
                    // Subtracting 1000 instead of zeroing carries the extra time over, so long
                    // frames do not slow the count.
                    countTimer -= 1000;
                    // out after ten
                    if (count == 10) {
                        // The count reaches 10 after nine seconds, and the fight ends one second
                        // later.
                        endFight(downed == player ? 1 : 0, 18);
                    } else {
                        count++;
                    }
                }
                break;
            case 4:
                if (startTime >= 3000L) {
                    if (round >= game.getRoundCount()) {
                        // Equal totals give -1, a draw, which paint shows with its own winner
                        // text.
                        endFight(scores[0] > scores[1] ? 0 : scores[0] < scores[1] ? 1 : -1, 28);
                    } else {
                        onKey(1);
                    }
                }
                break;
            case 5:
                if (startTime >= 3000L) {
                    onKey(6);
                }
                break;
            case 6:
                // The fight screen stays until the letterbox has closed. Returning early keeps the
                // boxers from being updated while it closes.
                if (game.isLetterboxClosed()) {
                    finish();
                }
                return;
        }
        // Reached in states 0, 1, 3, 4 and 5, so the boxers keep animating outside the fight loop.
        player.update(elapsed);
        ai.update(elapsed);
    }

    /**
     * A career fight adds the punch stats, the win or loss, the purse and the new rank, or the next
     * division after beating its top boxer; a quick fight goes back to the boxer choice.
     */
    private void finish() {
        if (tutorial) {
            game.showScreen(0, 1);
            return;
        }
        if (!game.isCareerMode()) {
            game.showScreen(0, 7);
            return;
        }
        int[][] stats = new int[6][2];
        player.copyStatTable(stats);
        game.addCareerStats(stats);
        if (winner == 0) {
            game.careerWins++;
            // Only the points decision uses text 28. The third knock-down, the match-over ending
            // and the count-out all count as knockouts.
            if (resultText == 28) {
                game.wonByDecision++;
            } else {
                game.wonByKnockout++;
            }
            game.addMoney(game.fightPrice);
            // The division's top boxer is opponent 14 in division 0 and opponent 0 in any other
            // division. Beating that boxer moves the career up a division instead of changing the
            // rank.
            if (game.opponentIndex == (game.careerDivision == 0 ? 14 : 0)) {
                game.advanceDivision();
            } else if (game.careerRound < game.careerRank) {
                game.careerRank = game.careerRound;
            }
        } else if (winner == 1) {
            // A draw (winner -1) changes neither wins nor losses.
            game.careerLosses++;
        }
        game.careerStarted = false;
        game.careerRematch = false;
        // showScreen saves the career on its way to the career menu
        game.showScreen(0, 13);
    }

    public final void startShake(int steps, int stepTime, int size) {
        // A step time of zero makes the timer zero, so paint never divides by it.
        shakeTimer = steps * stepTime;
        shakeStep = stepTime;
        shakeSize = size;
    }

    /**
     * True once no shake runs: the boxers hold still until then.
     */
    public final boolean isShakeOver() {
        return shakeTimer <= 0;
    }

    public final int getLessonStep() {
        return step;
    }
}
