/*
 * Each frame onIdle advances the fight: it handles pause keys, scales App.frameDelta during slow
 * motion, counts down the round intro, steps the two fighters and gameState, separates them and
 * clamps them to the ring, recentres the camera, ages effects and floating texts, and moves phases
 * 5 and 6 on before restoring App.frameDelta. The screen's own timers subtract the unscaled delta,
 * so captions, effects and shakes run in real time while the code called between the swap and the
 * restore reads the slowed value. Public static fields and the fixedScale and toWorld conversions
 * give other code the fighters, game state, camera and scale. draw then paints world, effects,
 * texts and HUD from this state.
 */
package unnamed;

import java.util.Vector;

/**
 * The fight of game B. Each frame it runs the two Fighters and BoxerGame's rounds, keeps the
 * fighters in the ring, follows them with the camera and draws the ring, the fighters, their
 * effects and the HUD. Times are 16.16 seconds, like App.frameDelta.
 */
public final class FightScreen extends Screen {

    /**
     * Index 0 is driven by think and index 1 by aiStep during phase 3; the constructor creates
     * both.
     */
    public static Fighter[] fighters;
    public static BoxerGame gameState;
    /**
     * Set by followFighters: cameraX is the screen x of world x 0 and cameraY the ring floor line.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    /** The starting gap in 16.16 world units; the AI stops walking back past it. */
    public static int centerOffset;
    public static boolean paused = false;
    /** The breaker prompt while it shows, else null. */
    public static Object pendingPopup = null;
    public static Sprite glowSprite = null;
    public static Object legalNotice = null;
    public static int forcedOpponent = -1;
    /** startShake strengths: the screen shake in pixels for a hit, a knockout and the finale. */
    public static final int hitShake = 2;
    public static final int knockoutShake = 6;
    public static final int finaleShake = 4;

    /**
     * Pixels per world unit in 16.16; at 0x10000 one unit is one pixel.
     */
    private static int scale = 0x10000;
    /**
     * Blend amount from 0 to 0x10000 that follows targetIntensity by one frame delta per frame, so
     * a full change takes one second.
     */
    private static int intensity = 0;
    private static int targetIntensity = 0;
    /**
     * Real time left in slow motion; timeScale is the 16.16 factor applied to App.frameDelta while
     * it is positive.
     */
    private static int hitTimer = 0;
    private static int timeScale = 0x10000;
    private static final int[] venueColors = {0x303870, 0x703030, 0x306040, 0x605020, 0x402060};
    /**
     * Half the ring width in world units; onIdle keeps fighters 20 units inside it.
     */
    private static final int ringHalf = 200;

    public GlobalFx globalFx = new GlobalFx();
    public int activeFighter = 0;
    public int zoomScale = 0x10000;
    public int activeSide = 0;
    public GameImage shadowImage;
    public CompactString resultLabel = new CompactString(40, 0);

    private int venue = 0;
    private int phaseTimer = 0;
    private int shakeTime = 0;
    private int shakeDuration = 0;
    private int shakeStrength = 0;
    /**
     * Time left per side that its stamina bar shows white.
     */
    private int[] healthFlash = new int[2];
    private CompactString caption = new CompactString(40, 0);
    private CompactString clockText = new CompactString(8, 0);
    /* int[] {type, x, y, time left, arg}; types 0..2 are sparks + 10, 7 is stun stars */
    private Vector effects = new Vector();
    /* Object[] {CompactString, int[] {colour, x, y, time left}} */
    private Vector texts = new Vector();

    public FightScreen(BoxerGame game) {
        gameState = game;
        fighters = new Fighter[] {new Fighter(game, 0), new Fighter(game, 1)};
        // With scale 0x10000 and mapX(160) equal to 160, the gap is 160 units, so resetCamera puts
        // the fighters at -80 and +80.
        centerOffset = toWorld(GameView.mapX(160)) << 16;
        globalFx.load("fight");
        if (globalFx.spriteSheet != null) {
            glowSprite = globalFx.spriteSheet.getFrame("glow");
        }
        shadowImage = ImageBank.loadImage("/shadow.png");
        reset();
    }

    /**
     * Takes whole world units, so callers shift 16.16 positions right by 16 first; for example 200
     * at scale 0x10000 gives 200 pixels.
     */
    public static int fixedScale(int worldUnits) {
        return worldUnits * scale >> 16;
    }

    /**
     * Inverse of fixedScale, giving whole world units; px is shifted left 16 bits, so it must stay
     * below 32768.
     */
    public static int toWorld(int px) {
        return (px << 16) / scale;
    }

    public static void setIntensity(int target) {
        targetIntensity = target;
    }

    public static boolean isSpecialMoveReady() {
        return targetIntensity != 0;
    }

    /** Slow motion: for duration the fight runs at timeScale of real time. */
    public static void setHitTimer(int duration, int timeScale16) {
        // onIdle subtracts the real delta from hitTimer, so slow motion lasts duration of wall
        // time whatever timeScale is.
        hitTimer = duration;
        timeScale = timeScale16;
    }

    public static void dismissPopup() {
        pendingPopup = null;
    }

    /** Loops the menu music in the fight when music is on and the fight is not paused. */
    public static void restartMusic() {
        if (FrontEndScreen.musicOn && !paused) {
            FrontEndScreen.applyMusicSetting();
        } else {
            // Otherwise the current scheduler sound is released, which silences a paused fight.
            Scheduler.getInstance().releaseCurrent();
        }
    }

    private static CompactString text(int id) {
        return CharCodec.getText(id, null);
    }

    public final void setFighters(int player, int opponent) {
        // Both characters are set before either loads its assets.
        fighters[0].setCharacter(player, BoxerGame.characterColors[player]);
        fighters[1].setCharacter(opponent, BoxerGame.characterColors[opponent]);
        fighters[0].loadAssets();
        fighters[1].loadAssets();
    }

    public final void setVenue(int newVenue) {
        venue = newVenue;
    }

    public final void resetCamera() {
        for (int i = 0; i < 2; i++) {
            // Positions are 16.16, symmetric about world 0, with both fighters at rest.
            fighters[i].position[0] = i == 0 ? -centerOffset / 2 : centerOffset / 2;
            fighters[i].position[1] = 0;
            fighters[i].velocity[0] = 0;
            fighters[i].velocity[1] = 0;
        }
        followFighters();
    }

    public final void resetEffects() {
        effects.removeAllElements();
        hitTimer = 0;
        shakeTime = 0;
        activeSide = 0;
        // The background jumps to the target blend instead of fading over a second.
        intensity = targetIntensity;
    }

    public final void resetMarkers() {
        texts.removeAllElements();
        pendingPopup = null;
        healthFlash[0] = 0;
        healthFlash[1] = 0;
    }

    public final void updateHud() {
        // clock is 16.16 seconds; for example 0x5A0000 is 90 s and shows as 1:30.
        int seconds = gameState.clock >> 16;
        clockText.clear(0);
        clockText.appendInt(seconds / 60).appendString(":").appendString(App.formatNumber(seconds % 60, 2, '0'));
    }

    public final void showRoundIntro() {
        // Two seconds of intro; onIdle swaps in text 249 as the timer passes 0.5 s and starts
        // phase 3 when it reaches 0.
        phaseTimer = 0x20000;
        caption.clear(0);
        caption.append(text(248)).appendString(" ").appendInt(gameState.turnCount);
        Scheduler.getInstance().setLoopCount(1);
        Scheduler.getInstance().trigger(7);
    }

    public final void onPhaseChanged(int phase) {
        if (phase == 3) {
            caption.clear(0);
        } else if (phase == 4) {
            // A breaker finisher, then a knockout, then time decide the round's caption.
            setResult((byte) (gameState.knockdownSide >= 0 ? 3 : gameState.stamina[0] == 0 || gameState.stamina[1] == 0 ? 2 : 1));
            caption.clear(0);
            caption.append(resultLabel);
        } else if (phase == 5 || phase == 6) {
            // Arms the two-second wait after which onIdle calls beginFight in phase 5 or endMatch
            // in phase 6.
            phaseTimer = 0x20000;
            if (phase == 6) {
                caption.clear(0);
                // Text 255 when side 0 won, 256 otherwise; endMatch also uses 256 for a lost
                // career fight.
                caption.append(text(winner() == 0 ? 255 : 256));
            }
        }
    }

    public final void startShake(int duration, int strength) {
        // draw shrinks the shake linearly from strength to 0 as shakeTime runs down, so both
        // duration and shakeDuration are needed.
        shakeTime = duration;
        shakeDuration = duration;
        shakeStrength = strength;
    }

    /** 1 is time, 2 a knockout and 3 the breaker move. */
    public final void setResult(byte code) {
        resultLabel.clear(0);
        // Codes 1 to 3 select texts 250 to 252.
        resultLabel.append(text(249 + code));
    }

    public final void flashHealth(int side) {
        // About 0.3 s of white bar.
        healthFlash[side] = 0x4ccc;
    }

    public final void spawnEffect(int type, int x, int y) {
        // Lives 0.25 s; draw sizes it 2 + (time >> 11), so it shrinks from 10 to 2 pixels.
        effects.addElement(new int[] {type, x, y, 0x4000, 0});
    }

    public final void spawnSpark(int kind, int x, int y) {
        spawnEffect(10 + kind, x, y);
    }

    public final void spawnStunEffect(int type, int side, int count, byte arg) {
        // The x and y slots hold the side and star count; a type 7 entry is removed when its
        // fighter leaves state 17, not by its one-second timer.
        effects.addElement(new int[] {type, side, count, 0x10000, arg});
    }

    public final void stopEffect(int type) {
        // Walks backwards so removing an element does not skip the next one.
        for (int i = effects.size() - 1; i >= 0; i--) {
            if (((int[]) effects.elementAt(i))[0] == type) {
                effects.removeElementAt(i);
            }
        }
    }

    public final void spawnFloatingText(int state, int colour, int x, int y) {
        if (Fighter.isSpecialOpener(state)) {
            // A special opener shows text 258 as the centred popup instead of a floating state
            // name.
            pendingPopup = text(258);
            return;
        }
        // Lasts one second; onIdle lifts it 40 pixels per second.
        texts.addElement(new Object[] {new CompactString(Fighter.stateNames[state]), new int[] {colour, x, y, 0x10000}});
    }

    public final void togglePause() {
        paused = !paused;
        if (paused) {
            Scheduler.getInstance().releaseCurrent();
        } else {
            GameView.resetKeys();
            restartMusic();
        }
    }

    public final void resume() {
        paused = false;
        // Rebinds both characters from BoxerGame and reloads their assets before recentring.
        setFighters(BoxerGame.player, BoxerGame.opponent);
        resetCamera();
        restartMusic();
    }

    public final void reset() {
        caption.clear(0);
        resultLabel.clear(0);
    }

    public void onShow() {
        fighters[0].loadAssets();
        fighters[1].loadAssets();
        globalFx.resume();
    }

    public void onHide() {
        fighters[0].releaseAssets();
        fighters[1].releaseAssets();
        globalFx.pause();
    }

    private int winner() {
        // With no knockdown, two round wins for side 0 give 0; anything else, such as 1 win each,
        // gives 1.
        return gameState.knockdownSide >= 0 ? gameState.knockdownSide : gameState.roundWins[0] >= 2 ? 0 : 1;
    }

    private void followFighters() {
        // Midpoint of the two 16.16 positions in whole world units, placed at screen centre.
        int mid = (fighters[0].position[0] + fighters[1].position[0]) / 2 >> 16;
        cameraX = GameView.screenWidth / 2 - fixedScale(mid);
        int edge = fixedScale(ringHalf);
        // Clamped between screenWidth - edge and edge; for example width 240 and edge 200 keep
        // cameraX in 40..200.
        cameraX = cameraX > edge ? edge : cameraX < GameView.screenWidth - edge ? GameView.screenWidth - edge : cameraX;
        cameraY = GameView.screenHeight - GameView.mapY(70);
    }

    public void onIdle() {
        // While paused the fight does not advance and only these two keys are read.
        if (paused) {
            if (GameView.isJustPressed(32768)) {
                togglePause();
            } else if (GameView.isJustPressed(65536)) {
                GameMain.frontEnd.showDialog(text(254), 28, 5, true);
            }
            return;
        }
        int phase = gameState.phase;
        // 98304 is 32768 | 65536, so either pause-screen key pauses a running round.
        if (phase == 3 && GameView.isJustPressed(98304)) {
            togglePause();
            return;
        }
        // For example timeScale 0x4000 turns a delta of 0x888 into 0x222 until the restore at the
        // end of onIdle.
        int real = App.frameDelta;
        if (hitTimer > 0) {
            hitTimer -= real;
            App.frameDelta = real * timeScale >> 16;
        }
        if (phase == 1 || phase == 2) {
            phaseTimer -= real;
            // True only on the frame the timer crosses 0.5 s, as its old value was at or above
            // 0x8000.
            if (phaseTimer < 0x8000 && phaseTimer + real >= 0x8000) {
                caption.clear(0);
                caption.append(text(249));
            }
            if (phaseTimer <= 0) {
                gameState.setPhase(3);
            }
        }
        // Rereads phase because setPhase above may have started the round this frame.
        if (gameState.phase == 3) {
            fighters[0].think();
            fighters[1].aiStep();
        }
        fighters[0].update();
        fighters[1].update();
        gameState.update();
        // Keeps player 0 on the left, the hurt boxes apart and both inside the ring.
        int overlap = fighters[0].hurtBox[0] + fighters[0].hurtBox[2] - fighters[1].hurtBox[0];
        // Only when both hurt boxes have width; each fighter moves back half of overlap + 1, for
        // example overlap 3 at scale 1 moves each 2 units.
        if (overlap > 0 && fighters[0].hurtBox[2] > 0 && fighters[1].hurtBox[2] > 0) {
            fighters[0].position[0] -= toWorld(overlap + 1) << 15;
            fighters[1].position[0] += toWorld(overlap + 1) << 15;
        }
        // Subtraction binds before the shift, so this is 180 units in 16.16.
        int limit = ringHalf - 20 << 16;
        for (int i = 0; i < 2; i++) {
            fighters[i].position[0] = fighters[i].position[0] < -limit ? -limit : fighters[i].position[0] > limit ? limit : fighters[i].position[0];
        }
        followFighters();
        for (int i = effects.size() - 1; i >= 0; i--) {
            int[] e = (int[]) effects.elementAt(i);
            e[3] -= real;
            // Stun stars last as long as the fighter stays in state 17; other effects last until
            // their time runs out.
            if (e[0] == 7 ? fighters[e[1]].animator.state != 17 : e[3] <= 0) {
                effects.removeElementAt(i);
            }
        }
        for (int i = texts.size() - 1; i >= 0; i--) {
            int[] t = (int[]) ((Object[]) texts.elementAt(i))[1];
            t[3] -= real;
            t[2] -= real * 40 >> 16;
            if (t[3] <= 0) {
                texts.removeElementAt(i);
            }
        }
        // Bit 0 of update's result ends the effect; state -1 marks it inactive.
        if (globalFx.state != -1 && (globalFx.update(real) & 1) != 0) {
            globalFx.state = -1;
        }
        // These counters only fall while positive and may end slightly below 0; draw tests them
        // with > 0.
        shakeTime -= shakeTime > 0 ? real : 0;
        healthFlash[0] -= healthFlash[0] > 0 ? real : 0;
        healthFlash[1] -= healthFlash[1] > 0 ? real : 0;
        intensity += intensity < targetIntensity ? real : intensity > targetIntensity ? -real : 0;
        intensity = intensity < 0 ? 0 : intensity > 0x10000 ? 0x10000 : intensity;
        // Phases 5 and 6 go on after 2 s or on LSK or fire; a routed match waits at MIN_VALUE.
        if ((gameState.phase == 5 || gameState.phase == 6) && phaseTimer != Integer.MIN_VALUE) {
            phaseTimer -= real;
            if (phaseTimer <= 0 || GameView.isJustPressed(32784)) {
                if (gameState.phase == 5) {
                    gameState.beginFight();
                } else {
                    // MIN_VALUE is set before endMatch so later frames do not route the match
                    // again.
                    phaseTimer = Integer.MIN_VALUE;
                    endMatch();
                }
            }
        }
        App.frameDelta = real;
    }

    /**
     * Routes a finished match: a lost career fight offers a retry while retries are left, a won
     * breaker move shows the trophy, and everything else shows the stats.
     */
    private void endMatch() {
        FrontEndScreen fe = GameMain.frontEnd;
        if (BoxerGame.mode == 1 && winner() == 1) {
            if (gameState.retriesLeft > 0) {
                CompactString message = new CompactString(60, 0);
                message.append(text(256)).appendString(" ").append(text(257)).appendString(" ").appendInt(gameState.retriesLeft);
                fe.showDialog(message, 7, 8, true);
            } else {
                fe.onKey(8);
            }
        } else if (BoxerGame.moveCounts[0][26] > 0) {
            // Sets the opponent's bit, for example 0x8 for opponent 3.
            FrontEndScreen.trophyMask |= 1 << BoxerGame.opponent;
            fe.showScreen(FrontEndScreen.unlockedTrophyScreen, true);
        } else {
            fe.showScreen(FrontEndScreen.statsScreen, true);
        }
    }

    private void drawText(Canvas2 g, AnimSprite font, CompactString s, int x, int y) {
        // Centres the text on x and skips empty strings.
        if (s.length() > 0) {
            font.paint(g, s, x - font.measure(s) / 2, y, GameView.clip);
        }
    }

    public void draw(Canvas2 g) {
        int w = GameView.screenWidth;
        int h = GameView.screenHeight;
        // For example strength 6, duration 0x8000 and 0x4000 left give 3 pixels.
        int shake = shakeTime > 0 ? shakeStrength * shakeTime / shakeDuration : 0;
        // The shake changes direction every 0x1000 of shakeTime, 1/16 s.
        int dx = (shakeTime >> 12 & 1) == 0 ? shake : -shake;
        int back = GraphicsUtils.blendColor(intensity, venueColors[venue % 5], 0);
        // While globalFx plays, the low 24 bits of activeSide give the background colour.
        g.setColor(globalFx.state != -1 ? activeSide & 0xffffff : back);
        g.clipRect(0, 0, w, h);
        g.setClip(dx, 0);
        // The ring: the canvas, its apron and three ropes.
        g.setColor(GraphicsUtils.blendColor(intensity, 0xa09070, 0));
        g.clipRect(cameraX - fixedScale(ringHalf), cameraY - GameView.mapY(20), fixedScale(ringHalf) * 2, h);
        g.setColor(0xc02020);
        for (int i = 1; i <= 3; i++) {
            int ropeY = cameraY - GameView.mapY(20) - i * GameView.mapY(30);
            g.fillRect(cameraX - fixedScale(ringHalf), ropeY, cameraX + fixedScale(ringHalf), ropeY);
        }
        fighters[0].drawShadow(g);
        fighters[1].drawShadow(g);
        // Fighter 1 is drawn first so fighter 0 lies on top.
        fighters[1].draw(g);
        fighters[0].draw(g);
        for (int i = 0; i < effects.size(); i++) {
            int[] e = (int[]) effects.elementAt(i);
            if (e[0] == 7) {
                Fighter f = fighters[e[1]];
                g.setColor(0xffff00);
                for (int j = 0; j < e[2]; j++) {
                    // Spreads the stars evenly around a phase that turns with App.lastUpdateTime.
                    int a = (j * 0x10000 / e[2] + (int) (App.lastUpdateTime % 1000) * 65) & 0xffff;
                    // Triangle wave from 0 to 20 pixels, so around the -10 offset each star swings
                    // 10 pixels either side of the head centre.
                    int sx = (a < 0x8000 ? a : 0x10000 - a) * 40 >> 16;
                    g.clipRect(f.headBox[0] + f.headBox[2] / 2 - 10 + sx, f.headBox[1] - 6 + (j & 1) * 3, 4, 4);
                }
            } else {
                int size = 2 + (e[3] >> 11);
                g.setColor(e[0] == 12 || e[0] == 8 ? 0x60a0ff : e[0] == 11 ? 0xff4020 : e[0] >= 10 ? 0xffff60 : 0xffffff);
                g.clipRect(e[1] - size / 2, e[2] - size / 2, size, size);
            }
        }
        if (globalFx.state != -1) {
            globalFx.scale = zoomScale;
            Fighter f = fighters[activeFighter];
            // Anchored at the active fighter's screen position at zoomScale.
            globalFx.draw(g, fixedScale(f.position[0] >> 16) + cameraX, fixedScale(f.position[1] >> 16) + cameraY, false);
        }
        for (int i = 0; i < texts.size(); i++) {
            Object[] t = (Object[]) texts.elementAt(i);
            int[] v = (int[]) t[1];
            drawText(g, v[0] == 1 ? FrontEndScreen.whiteFont : FrontEndScreen.largeRedFont, (CompactString) t[0], v[1], v[2]);
        }
        if (pendingPopup != null) {
            drawText(g, FrontEndScreen.largeRedFont, (CompactString) pendingPopup, w / 2, h / 3);
        }
        g.setClip(-dx, 0);
        // HUD: stamina bars, pressure levels and round wins for each side, then the clock.
        int barW = w / 2 - GameView.mapX(24);
        for (int i = 0; i < 2; i++) {
            int x = i == 0 ? GameView.mapX(4) : w - GameView.mapX(4) - barW;
            int y = GameView.mapY(8);
            // Full stamina is 0x960000, 150.0 in 16.16; for example bar width 96 at 0x4B0000 fills
            // 48. long keeps the product from overflowing, and side 0 fills from its inner end.
            int fill = (int) ((long) barW * gameState.stamina[i] / 0x960000);
            g.setColor(0x400000);
            g.clipRect(x, y, barW, GameView.mapY(10));
            g.setColor(healthFlash[i] > 0 ? 0xffffff : 0xf0c000);
            g.clipRect(i == 0 ? x + barW - fill : x, y, fill, GameView.mapY(10));
            for (int j = 0; j < 3; j++) {
                // Three pressure pips per side, lit up to getPressureLevel.
                g.setColor(j < gameState.getPressureLevel(i) ? 0x40a0ff : 0x203040);
                g.clipRect(x + (i == 0 ? barW - (j + 1) * GameView.mapX(14) : j * GameView.mapX(14)), y + GameView.mapY(13), GameView.mapX(12), GameView.mapY(5));
            }
            for (int j = 0; j < 2; j++) {
                // Two round-win pips per side.
                g.setColor(j < gameState.roundWins[i] ? 0xffffff : 0x404040);
                g.clipRect(x + (i == 0 ? j * GameView.mapX(8) : barW - (j + 1) * GameView.mapX(8)), y + GameView.mapY(21), GameView.mapX(6), GameView.mapY(6));
            }
        }
        if (BoxerGame.mode != 3) {
            drawText(g, FrontEndScreen.whiteFont, clockText, w / 2, GameView.mapY(6));
        }
        // The pause text takes the caption's place while paused.
        drawText(g, FrontEndScreen.largeRedFont, paused ? text(253) : caption, w / 2, h / 3);
        GameMain.frontEnd.drawSoftKeys(g);
    }
}
