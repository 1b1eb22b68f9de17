package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The fight of game B, run through the real start (title, second game, mode, character select)
 * under MicroEmulator's Headless in-process, driven with the canvas's key codes. Each test ends
 * back on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    /**
     * Canvas key codes. d_controlsInPractice also sends '*' and '#' as their character codes.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    interface Check {
        boolean ok();
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    private static void until(String what, Check check) {
        // Polls every 10 ms and fails after 15 s with the name of what it waited for.
        for (long end = System.currentTimeMillis() + 15000; !check.ok(); sleep(10)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    private static void down(int code) {
        GameScreen.getInstance().keyPressed(code);
        // Gives the game loop time to see each key event.
        sleep(120);
    }

    private static void up(int code) {
        GameScreen.getInstance().keyReleased(code);
        sleep(120);
    }

    private static void press(int code) {
        down(code);
        up(code);
    }

    /**
     * Reads a static field of FrontEndScreen by name.
     */
    private static Object fes(String name) {
        try {
            Field f = FrontEndScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void onScreen(final Object screen) {
        until("screen", new Check() {
            public boolean ok() {
                // Also waits for the slide to end, so keys do not reach a screen still moving in.
                return SceneManager.currentScreen == screen && !SceneManager.sliding;
            }
        });
        sleep(200);
    }

    /** Waits for a dialog (the MenuScreen SceneManager.showDialog builds) with this left action. */
    private static void dialog(final int left) {
        until("dialog " + left, new Check() {
            public boolean ok() {
                return SceneManager.currentScreen == SceneManager.gameScreen && SceneManager.leftAction == left
                        && !SceneManager.sliding;
            }
        });
        sleep(200);
    }

    private static void phase(final int p) {
        until("phase " + p, new Check() {
            public boolean ok() {
                return GameMain.gameState.phase == p;
            }
        });
    }

    private static void state(final int side, final int s) {
        until("state " + s, new Check() {
            public boolean ok() {
                return FightScreen.fighters[side].animator.state == s;
            }
        });
    }

    @BeforeClass
    public static void startGameB() {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "240", "432", "com.ea.game.BundleSdkMidlet"});
        until("the title", new Check() {
            public boolean ok() {
                return GameScreen.getInstance() != null;
            }
        });
        sleep(1500);
        press(DOWN);
        press(FIRE);
        onScreen(fes("languageMenu"));
        press(LSK);
        until("the intro", new Check() {
            public boolean ok() {
                return SceneManager.currentScreen == null;
            }
        });
        sleep(1500);
        press(FIRE);
        dialog(9);
        press(LSK);
        onScreen(fes("mainMenu"));
    }

    /** Main menu, Play, the mode's item (0, 1 or 2 downs), then the first boxer. */
    private static void playMode(int item) {
        press(FIRE);
        onScreen(fes("modeMenu"));
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** A fight left in progress asks first: a new quick fight (6) or the switch of mode (26). */
    private static void newGame() {
        until("select or dialog", new Check() {
            public boolean ok() {
                return SceneManager.currentScreen == FrontEndScreen.characterSelectScreen
                        || SceneManager.currentScreen == SceneManager.gameScreen;
            }
        });
        sleep(200);
        if (SceneManager.currentScreen == SceneManager.gameScreen) {
            // In dialog 5, RSK starts anew, as c_savedCareerIsOfferedAndLoaded shows. Any other
            // dialog is confirmed with LSK.
            press(SceneManager.leftAction == 5 ? RSK : LSK);
        }
        onScreen(FrontEndScreen.characterSelectScreen);
    }

    private static void quickFight() {
        playMode(0);
        newGame();
        press(FIRE);
        press(FIRE);
        onScreen(fes("controlsScreen"));
        press(FIRE);
        onScreen(GameMain.gameScreen);
        // In game B, phase 3 is the fight, 5 the round result and 6 the end of the match.
        phase(3);
    }

    private static void practice() {
        playMode(2);
        newGame();
        press(FIRE);
        press(FIRE);
        onScreen(fes("controlsScreen"));
        press(FIRE);
        onScreen(GameMain.gameScreen);
        phase(3);
        // Modes: 0 is a quick fight, 1 a career and 3 practice.
        assertEquals(3, BoxerGame.mode);
    }

    /** Pause with the soft key, then leave through the dialog's action 28. */
    private static void leave() {
        if (!FightScreen.paused) {
            // LSK toggles the pause, so it is pressed only when the game is not paused yet.
            press(LSK);
        }
        assertTrue(FightScreen.paused);
        press(RSK);
        dialog(28);
        press(LSK);
        onScreen(fes("mainMenu"));
        assertFalse(FightScreen.paused);
    }

    /** A failed test does not strand the next one in a fight. */
    @After
    public void backToMenu() {
        if (SceneManager.currentScreen == GameMain.gameScreen) {
            leave();
        }
    }

    @Test
    public void a_quickFightGoesRoundByRoundToTheStatsAndMenu() {
        quickFight();
        BoxerGame game = GameMain.gameState;
        assertEquals(0, BoxerGame.mode);
        assertEquals(1, game.turnCount);
        assertNotNull(FightScreen.fighters[0].animator.clips);
        assertNotNull(FightScreen.fighters[1].animator.clips);
        assertEquals(BoxerGame.player, FightScreen.fighters[0].characterId);
        assertEquals(BoxerGame.opponent, FightScreen.fighters[1].characterId);
        // The AI acts on its own.
        until("the AI", new Check() {
            public boolean ok() {
                return FightScreen.fighters[1].animator.state != 0;
            }
        });
        // Round 1 ends on time: the tie goes to side 1; round 2 ends on a knock-down of side 1.
        // The round result waits for the soft key or 2 s.
        game.clock = 0x100;
        phase(5);
        assertEquals(1, game.roundWins[1]);
        press(LSK);
        phase(3);
        assertEquals(2, game.turnCount);
        // No stamina knocks the boxer down.
        game.stamina[1] = 0;
        phase(5);
        assertEquals(1, game.roundWins[0]);
        phase(3);
        game.clock = 0x100;
        phase(6);
        assertEquals(2, game.roundWins[1]);
        // A finished quick fight leaves nothing to resume.
        assertFalse(game.hasProgress());
        onScreen(FrontEndScreen.statsScreen);
        press(FIRE);
        onScreen(fes("mainMenu"));
    }

    @Test
    public void b_careerWinGoesOnAndLossOffersRetry() {
        // The in-memory store starts empty, and tests run in name order, so
        // c_savedCareerIsOfferedAndLoaded builds on the career this test leaves.
        assertFalse(GameMain.hasSavedCareer());
        playMode(1);
        onScreen(FrontEndScreen.characterSelectScreen);
        press(FIRE);
        onScreen(fes("difficultyMenu"));
        press(FIRE);
        onScreen(fes("nextOpponentScreen"));
        assertEquals(BoxerGame.opponentQueue[0], BoxerGame.currentOpponent());
        press(FIRE);
        onScreen(fes("controlsScreen"));
        press(FIRE);
        onScreen(GameMain.gameScreen);
        phase(3);
        assertEquals(1, BoxerGame.mode);
        assertEquals(BoxerGame.currentOpponent(), FightScreen.fighters[1].characterId);
        BoxerGame game = GameMain.gameState;
        // Won by two knock-downs: the stats, then the next opponent, with the career saved.
        game.stamina[1] = 0;
        phase(5);
        phase(3);
        game.stamina[1] = 0;
        phase(6);
        onScreen(FrontEndScreen.statsScreen);
        press(FIRE);
        onScreen(fes("nextOpponentScreen"));
        assertEquals(1, BoxerGame.roundIndex);
        assertTrue(GameMain.hasSavedCareer());
        press(FIRE);
        onScreen(GameMain.gameScreen);
        phase(3);
        assertEquals(BoxerGame.opponentQueue[1], FightScreen.fighters[1].characterId);
        int retries = game.retriesLeft;
        game.clock = 0x100;
        phase(5);
        phase(3);
        game.clock = 0x100;
        phase(6);
        // Lost: the retry dialog; retrying saves the career and fights the same opponent again.
        dialog(7);
        press(LSK);
        onScreen(GameMain.gameScreen);
        assertEquals(retries - 1, game.retriesLeft);
        assertTrue(GameMain.hasSavedCareer());
        phase(3);
        leave();
        assertTrue(game.hasProgress());
    }

    @Test
    public void c_savedCareerIsOfferedAndLoaded() {
        // Continuing the fight left in progress brings back its own fighters, in the ring.
        playMode(1);
        dialog(5);
        press(LSK);
        onScreen(GameMain.gameScreen);
        assertEquals(BoxerGame.player, FightScreen.fighters[0].characterId);
        assertEquals(BoxerGame.opponent, FightScreen.fighters[1].characterId);
        assertEquals(0, FightScreen.fighters[0].position[1]);
        leave();
        int opponent = BoxerGame.currentOpponent();
        int round = BoxerGame.roundIndex;
        int retries = GameMain.gameState.retriesLeft;
        // Changed only in memory. The dialog 24 checks below show the saved values coming back.
        BoxerGame.roundIndex = 2;
        GameMain.gameState.retriesLeft = 0;
        playMode(1);
        // Progress in another fight asks first (action 5 resumes the fight, 6 starts anew).
        dialog(5);
        press(RSK);
        dialog(24);
        assertEquals(round, BoxerGame.roundIndex);
        assertEquals(retries, GameMain.gameState.retriesLeft);
        press(LSK);
        onScreen(fes("nextOpponentScreen"));
        assertEquals(opponent, BoxerGame.currentOpponent());
        // reset deletes the saved career as well.
        GameMain.gameState.reset();
        assertFalse(GameMain.hasSavedCareer());
        press(FIRE);
        onScreen(GameMain.gameScreen);
        phase(3);
        leave();
    }

    /** Runs a change with the game loop held, so the test thread does not race it. */
    private static void held(Runnable change) {
        boolean was = FightScreen.paused;
        // Holds the game loop, and the sleep lets a running frame end first.
        FightScreen.paused = true;
        sleep(150);
        change.run();
        FightScreen.paused = was;
    }

    /** Waits out the short stun a missed attack leaves, then taps a key until the state shows. */
    private static void move(int code, int s) {
        sleep(300);
        tapUntil(code, s);
    }

    /** Taps a key until the player's state shows; a tap during a locked move is ignored. */
    private static void tapUntil(int code, int s) {
        boolean seen = false;
        // Up to 20 taps, each watched for 200 ms.
        for (int i = 0; i < 20 && !seen; i++) {
            GameScreen.getInstance().keyPressed(code);
            for (int t = 0; t < 20 && !seen; t++) {
                sleep(10);
                seen = FightScreen.fighters[0].animator.state == s;
            }
            up(code);
        }
        assertTrue("state " + s, seen);
    }

    @Test
    public void d_controlsInPractice() {
        practice();
        final Fighter me = FightScreen.fighters[0];
        final Fighter ai = FightScreen.fighters[1];
        // Walk up to the opponent, then chain two jabs (a chain goes on only while jabs land).
        int x = me.position[0];
        down(RIGHT);
        state(0, 1);
        until("reach", new Check() {
            public boolean ok() {
                // The gap from my right edge, hurtBox[0] + hurtBox[2], to the opponent's left
                // edge.
                return ai.hurtBox[0] - me.hurtBox[0] - me.hurtBox[2] < 12;
            }
        });
        up(RIGHT);
        assertTrue(me.position[0] > x);
        state(0, 0);
        move(FIRE, 3);
        tapUntil(FIRE, 31);
        state(0, 0);
        // Holding fire with full pressure powers up; fire then starts the level-3 breaker.
        GameMain.gameState.pressure[0] = 0x5a0000;
        down(FIRE);
        state(0, 45);
        up(FIRE);
        tapUntil(FIRE, 24);
        state(0, 0);
        move(UP, 19);
        state(0, 0);
        move(DOWN, 5);
        state(0, 0);
        move('*', 34);
        state(0, 0);
        move('#', 30);
        state(0, 0);
        move(LEFT, 7);
        state(0, 0);
        sleep(600);
        x = me.position[0];
        // A tap and then a hold gives state 2, which moves the boxer back.
        press(LEFT);
        down(LEFT);
        state(0, 2);
        sleep(300);
        up(LEFT);
        assertTrue(me.position[0] < x);
        state(0, 0);
        // Four presses break out of Stunned.
        held(new Runnable() {
            public void run() {
                me.startMove(17, (short) 50);
            }
        });
        tapUntil(FIRE, 0);
        leave();
    }

    @Test
    public void e_pauseFreezesAndHidingPauses() {
        quickFight();
        press(LSK);
        assertTrue(FightScreen.paused);
        int clock = GameMain.gameState.clock;
        sleep(500);
        assertEquals(clock, GameMain.gameState.clock);
        press(LSK);
        assertFalse(FightScreen.paused);
        final int paused = clock;
        until("the clock", new Check() {
            public boolean ok() {
                return GameMain.gameState.clock < paused;
            }
        });
        GameScreen.getInstance().hideNotify();
        boolean hidden = FightScreen.paused;
        GameScreen.getInstance().showNotify();
        sleep(300);
        assertTrue(hidden);
        assertTrue(FightScreen.paused);
        leave();
    }

    /** Pauses the running fight so the rules can be called without the game loop. */
    private static BoxerGame frozenPractice() {
        practice();
        press(LSK);
        assertTrue(FightScreen.paused);
        return GameMain.gameState;
    }

    /** Puts the fighters a gap apart (world units) and starts the attacker's move. */
    private static void set(int gap, int attack, int defence) {
        // Each side sits gap / 2 from the centre in 16.16, so 38 puts them at -19 << 16 and 19 <<
        // 16.
        FightScreen.fighters[0].position[0] = -gap << 15;
        FightScreen.fighters[1].position[0] = gap << 15;
        // The defender's move starts first, so the attack meets it.
        FightScreen.fighters[1].startMove(defence, (short) 0);
        FightScreen.fighters[0].startMove(attack, (short) 0);
    }

    @Test
    public void f_hitResolution() {
        BoxerGame game = frozenPractice();
        // Boxers whose ids are not the side indices, with stats unlike boxers 0 and 1.
        GameMain.gameScreen.setFighters(2, 5);
        Fighter me = FightScreen.fighters[0];
        Fighter ai = FightScreen.fighters[1];
        // Out of reach nothing lands.
        set(150, 3, 0);
        assertFalse(game.attemptMove(0, 3));
        // A jab on a standing opponent: reaction 11, and stamina lost by the attacker's jab
        // stat and the defender's toughness; a landed hit fills the attacker's pressure.
        set(38, 3, 0);
        assertTrue(game.attemptMove(0, 3));
        assertEquals(11, ai.animator.state);
        // Integer division in this order, so the result matches the game's own rounding. 0x960000
        // is the full stamina.
        int jab = 0x3c000 * 50 / BoxerGame.lookupStat(2, 2) * 50 / BoxerGame.lookupStat(5, 11) * 50 / 40;
        assertEquals(jab, 0x960000 - game.stamina[1]);
        assertTrue(game.pressure[0] > 0);
        // Jab2 uses the jab stat too.
        game.stamina[1] = 0x960000;
        set(38, 31, 0);
        assertTrue(game.attemptMove(0, 31));
        assertEquals(jab, 0x960000 - game.stamina[1]);
        // A high block stops a jab with no loss; a parry stuns the attacker.
        game.stamina[1] = 0x960000;
        set(38, 3, 7);
        assertTrue(game.attemptMove(0, 3));
        assertEquals(0x960000, game.stamina[1]);
        assertEquals(7, ai.animator.state);
        set(38, 3, 9);
        assertTrue(game.attemptMove(0, 3));
        assertEquals(17, me.animator.state);
        assertEquals(0x960000, game.stamina[1]);
        // A projectile counter is always blocked by a parry; otherwise it lands unless the
        // opponent's block chance comes up.
        ai.startMove(9, (short) 0);
        assertFalse(game.attemptCounter(0, 34));
        assertEquals(0x960000, game.stamina[1]);
        boolean landed = false;
        // The block chance is random, so this takes up to 20 tries.
        for (int i = 0; i < 20 && !landed; i++) {
            ai.startMove(0, (short) 0);
            landed = game.attemptCounter(0, 34);
        }
        assertTrue(landed);
        assertTrue(game.stamina[1] < 0x960000);
        assertEquals(17, ai.animator.state);
        game.stamina[1] = 0x960000;
        leave();
    }

    @Test
    public void g_breakerEndsTheMatchWithTheTrophy() {
        quickFight();
        BoxerGame game = GameMain.gameState;
        FightScreen.paused = true;
        sleep(200);
        set(38, 26, 0);
        assertTrue(game.attemptMove(0, 26));
        assertEquals(0, game.knockdownSide);
        assertEquals(0, game.stamina[1]);
        // The finisher's pose holds until the next press; the knock-down then ends the match.
        FightScreen.paused = false;
        press(FIRE);
        phase(6);
        assertTrue(BoxerGame.moveCounts[0][26] > 0);
        onScreen(FrontEndScreen.unlockedTrophyScreen);
        // trophyMask has one bit per opponent id.
        assertTrue("the trophy screen tells of the trophy", (FrontEndScreen.trophyMask & 1 << BoxerGame.opponent) != 0);
        press(LSK);
        onScreen(FrontEndScreen.statsScreen);
        press(FIRE);
        onScreen(fes("mainMenu"));
    }

    @Test
    public void h_gameRecordIsWrittenAndReadBack() {
        BoxerGame game = GameMain.gameState;
        game.selectLevel(2);
        BoxerGame.player = 5;
        BoxerGame.roundIndex = 2;
        game.retriesLeft = 3;
        int[] queue = BoxerGame.opponentQueue;
        GameMain.saveCareer();
        assertTrue(GameMain.hasSavedCareer());
        BoxerGame.player = 0;
        BoxerGame.level = 0;
        BoxerGame.roundIndex = 0;
        game.retriesLeft = 5;
        // Nulling the queue shows that loadCareer rebuilds it.
        BoxerGame.opponentQueue = null;
        GameMain.loadCareer();
        assertEquals(5, BoxerGame.player);
        assertEquals(2, BoxerGame.level);
        assertEquals(2, BoxerGame.roundIndex);
        assertEquals(3, game.retriesLeft);
        assertEquals(queue.length, BoxerGame.opponentQueue.length);
        assertEquals(queue[queue.length - 1], BoxerGame.opponentQueue[queue.length - 1]);
        game.reset();
        assertFalse(GameMain.hasSavedCareer());
        // After a reset the game is in phase 6.
        assertEquals(6, game.phase);
    }
}
