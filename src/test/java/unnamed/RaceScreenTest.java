/*
 * Runs game A inside a headless emulator and checks its tutorial, quick-fight and career flows by
 * sending keys and reading or writing private fields by reflection. The emulator starts once in
 * startGameA, and every test works on the same BoxingGame held in game. With NAME_ASCENDING
 * ordering each test starts where the one before it stopped: b leaves a round running, and ba, c
 * and d take it up through fight(2). The waitFor, fight and waitForRoster helpers poll until a
 * screen reaches a phase, then settle so that later keys are not lost.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ea.game.BundleSdkMidlet;

/**
 * Game A's fight, reached the way a user reaches it: the bundle's title menu, first entry, then
 * the tutorial prompt of a first run, a quick fight and a career fight. The tests share one run and
 * follow one another.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceScreenTest {
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Static because JUnit creates a new instance for each test; set once in startGameA and used
     * by every helper.
     */
    static BoxingGame game;

    @BeforeClass
    public static void startGameA() throws Exception {
        System.setProperty("microedition.locale", "en");
        // An in-memory record store starts empty, so the game takes the first-run path, including
        // the tutorial prompt.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "240", "432", "com.ea.game.BundleSdkMidlet"});
        waitFor("title menu", () -> GameScreen.getInstance() != null && GameScreen.getInstance().logic != null);
        Thread.sleep(500);
        // FIRE on the bundle's title menu picks its first entry, which is game A.
        GameScreen.getInstance().keyPressed(FIRE);
        waitFor("game A", () -> Display.getDisplay(BundleSdkMidlet.instance).getCurrent() instanceof BoxingGame);
        game = (BoxingGame) Display.getDisplay(BundleSdkMidlet.instance).getCurrent();
        waitFor("game A's title", () -> screen() instanceof RosterScreen && screen().getPhase() == 1);
        settle();
    }

    interface Cond {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Cond c) throws Exception {
        // Polls every 10 ms for up to 20 s. An exception thrown by the condition is not retried:
        // it fails the test at once.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            if (c.ok()) {
                return;
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * A key that arrives while the game loop is still inside the update that changed the screen is
     * dropped with that update's events, so a test lets that update finish first.
     */
    static void settle() throws Exception {
        Thread.sleep(300);
    }

    /**
     * Each key is held for 50 ms, then 250 ms pass before the next, so press(DOWN, FIRE) takes
     * about 600 ms.
     */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            game.keyPressed(key);
            Thread.sleep(50);
            game.keyReleased(key);
            Thread.sleep(250);
        }
    }

    static Object get(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static GameTask screen() throws Exception {
        return (GameTask) get(game, "currentScreen");
    }

    static int state() throws Exception {
        return (Integer) get(game, "screenState");
    }

    /**
     * Returns at once if the current screen is already a finished RaceScreen in that phase, which
     * lets a test pick up a round left running by the test before it.
     */
    static RaceScreen fight(int phase) throws Exception {
        waitFor("fight phase " + phase, () -> screen() instanceof RaceScreen && screen().isFinished()
                && screen().getPhase() == phase);
        settle();
        return (RaceScreen) screen();
    }

    static void waitForRoster(int phase) throws Exception {
        // The extra isBusy check keeps keys from being sent while the game is still working after
        // the roster screen appears.
        waitFor("roster phase " + phase, () -> screen() instanceof RosterScreen && screen().isFinished()
                && screen().getPhase() == phase && !game.isBusy());
        settle();
    }

    /**
     * Opens the in-game menu, waits for state 1, then moves one step at a time, reading
     * mainMenuIndex again after each press. For example, from index 0 to index 2 it presses DOWN,
     * DOWN, then FIRE.
     */
    static void menuEntry(int index) throws Exception {
        press(RIGHT_SOFT);
        waitFor("main menu", () -> state() == 1);
        settle();
        while ((Integer) get(game, "mainMenuIndex") != index) {
            press((Integer) get(game, "mainMenuIndex") < index ? DOWN : UP);
        }
        press(FIRE);
    }

    /**
     * Adds column 1 of stat rows 0 to 5. The tests only check whether this sum is above zero.
     */
    static int thrown(Car car) {
        int n = 0;
        for (int row = 0; row < 6; row++) {
            n += car.getStat(row, 1);
        }
        return n;
    }

    @Test
    public void a_tutorialLessonsFollowThePlayerPunchesHitOrAreBlockedAndTheMenuKeepsItsTexts() throws Exception {
        // From game A's title, FIRE leads to the tutorial prompt (state 20), and a second FIRE
        // starts the tutorial fight, which runs in phase 22.
        press(FIRE);
        waitFor("tutorial prompt", () -> state() == 20);
        settle();
        press(FIRE);
        RaceScreen race = fight(22);
        Car player = (Car) get(race, "player");
        Car coach = (Car) get(race, "ai");
        waitFor("lesson 1", () -> race.getLessonStep() == 1);
        // Saved so the test can show that the guarded jab in lesson 2 takes energy off the coach.
        int full = coach.getEnergyValue();
        // an open jab on the open coach is blocked
        press(DOWN, FIRE);
        waitFor("the block", () -> get(coach, "state").equals(14));
        waitFor("the jab ends", () -> player.getItemIndex() == 99);
        assertEquals(0, player.getStat(3, 0));
        assertEquals(1, race.getLessonStep());
        // a guarded jab gets through: lesson 2
        press(UP, FIRE);
        waitFor("lesson 2", () -> race.getLessonStep() == 2);
        assertTrue(coach.getEnergyValue() < full);
        assertEquals(1, player.getStat(0, 0));
        // an open jab on the guarding coach, who has no energy left: stunned, with the shake
        set(coach, "energy", 1 << 16);
        press(DOWN, FIRE);
        waitFor("the shake", () -> !race.isShakeOver());
        waitFor("the stun", () -> coach.isStunned());
        waitFor("lesson 3", () -> race.getLessonStep() == 3);
        // the menu's popup keeps its own text over the lesson, which comes back once the menu closes
        menuEntry(1);
        assertEquals(159, get(game, "currentTextId"));
        // The lesson's text id must come back after the two right soft key presses.
        press(RIGHT_SOFT, RIGHT_SOFT);
        waitFor("the lesson again", () -> get(game, "currentTextId").equals(90));
    }

    @Test
    public void b_quickFightOnKeysAgainstTheDecidingOpponent() throws Exception {
        menuEntry(1);
        // Quick fight starts on the boxer choice (roster phase 7), and three FIRE presses get from
        // there into the fight.
        press(FIRE);
        waitForRoster(7);
        press(FIRE, FIRE, FIRE);
        RaceScreen race = fight(2);
        Car player = (Car) get(race, "player");
        Car opponent = (Car) get(race, "ai");
        // Both fighters' labels come from column 1 of boxerNames, at the indices the game holds
        // for the player's boxer and the opponent.
        assertEquals(PaletteImageLoader.boxerNames[game.playerBoxerIndex][1], player.getLabel());
        assertEquals(PaletteImageLoader.boxerNames[game.opponentIndex][1], opponent.getLabel());
        // The round clock counts down, so a smaller value after the punches shows the round is
        // running.
        int clock = race.clock;
        press(FIRE, FIRE);
        assertTrue(thrown(player) > 0);
        assertTrue(race.clock < clock);
        waitFor("the opponent punches", () -> thrown(opponent) > 0);
    }

    @Test
    public void ba_theOpponentReactsOnceToEachNewStrike() throws Exception {
        RaceScreen race = fight(2);
        Car player = (Car) get(race, "player");
        Car ai = (Car) get(race, "ai");
        // The menu is opened first because the clock stops while it is open, as test c checks.
        // That keeps the game loop from changing the cars while their fields are set and
        // updateDecision is called directly.
        press(RIGHT_SOFT);
        waitFor("main menu", () -> state() == 1);
        Object playerState = get(player, "state"), playerItem = get(player, "itemIndex");
        try {
            // the player throws a new jab; the opponent dodges (its feint) and keeps its own count
            set(player, "state", 1);
            set(player, "itemIndex", 0);
            set(player, "moveCount", (Integer) get(player, "moveCount") + 1);
            set(ai, "dodgeChance", 100);
            set(ai, "attackChance", 0);
            set(ai, "feintChance", 100);
            set(ai, "stunned", false);
            int own = (Integer) get(ai, "moveCount");
            set(ai, "flags", 0);
            ai.updateDecision(1000);
            // Bit 4 of flags marks the feint. The opponent's own moveCount must not change when it
            // reacts.
            assertEquals("feint on the new strike", 4, (Integer) get(ai, "flags") & 4);
            assertEquals(own, get(ai, "moveCount"));
            set(ai, "flags", 0);
            // The player's moveCount has not changed since the last call, so the same strike must
            // not bring a second feint.
            ai.updateDecision(1000);
            assertEquals("once per strike", 0, (Integer) get(ai, "flags") & 4);
        } finally {
            set(player, "state", playerState);
            set(player, "itemIndex", playerItem);
            // Closes the menu opened above, so the next test finds the round running again.
            press(RIGHT_SOFT);
        }
    }

    @Test
    public void c_menuPausesTheFightButNotBetweenRounds() throws Exception {
        RaceScreen race = fight(2);
        press(RIGHT_SOFT);
        waitFor("main menu", () -> state() == 1);
        // While the menu is open, the clock must hold its value through 500 ms.
        int clock = race.clock;
        Thread.sleep(500);
        assertEquals(clock, race.clock);
        press(RIGHT_SOFT);
        assertFalse(game.isBusy());
        waitFor("the clock runs", () -> race.clock < clock);
        // A clock of zero ends the round, which moves to phase 4, the break. The right soft key
        // must not open the menu there.
        race.clock = 0;
        fight(4);
        press(RIGHT_SOFT);
        assertFalse(game.isBusy());
        fight(2);
    }

    @Test
    public void d_knockDownAtTheBellCountGetUpThenKnockOut() throws Exception {
        RaceScreen race = fight(2);
        Car player = (Car) get(race, "player");
        // the bell waits for a fall to be counted
        player.setAction(8);
        race.clock = 0;
        fight(3);
        assertEquals(1, ((int[]) get(race, "downs"))[0]);
        // fire gets the player up before ten, and then the bell rings
        for (int i = 0; i < 40 && race.getPhase() == 3; i++) {
            press(FIRE);
        }
        assertTrue((Integer) get(race, "count") < 10);
        fight(4);
        fight(2);
        player.setAction(8);
        fight(3);
        // The second fall is not answered, so the count reaches 10 and the fight ends in phase 5
        // with the opponent (winner 1) as the winner.
        fight(5);
        assertEquals(18, get(race, "resultText"));
        assertEquals(1, get(race, "winner"));
        assertEquals(10, get(race, "count"));
        // a quick fight ends on the boxer choice
        waitForRoster(7);
    }

    @Test
    public void e_careerFightWonOnPointsAfterTheRounds() throws Exception {
        // Career is entry 2. The key sequence below passes through roster phases 16, 13, 23 and 13
        // before the fight starts.
        menuEntry(2);
        press(FIRE);
        waitForRoster(16);
        press(LEFT_SOFT, FIRE, FIRE);
        waitForRoster(13);
        press(FIRE);
        waitForRoster(23);
        press(FIRE);
        waitForRoster(13);
        press(FIRE);
        assertEquals(4, game.getRoundCount());
        int money = game.careerMoney;
        for (int round = 1; round <= 4; round++) {
            // no pause here: the opponent must not reach the player before the round is over
            waitFor("round " + round, () -> screen() instanceof RaceScreen && screen().isFinished()
                    && screen().getPhase() == 2);
            RaceScreen race = (RaceScreen) screen();
            if (round == 1) {
                // a knock-down costs the opponent a point
                ((Car) get(race, "ai")).setAction(8);
                fight(3);
                fight(2);
            }
            if (round == 2) {
                // a jab, counted in the career stats
                Car player = (Car) get(race, "player");
                // FIRE is held until the punch shows in the stats, so it is not released before
                // the game loop reads it.
                game.keyPressed(FIRE);
                waitFor("the jab", () -> thrown(player) > 0);
                game.keyReleased(FIRE);
            }
            // Each round ends early by setting the clock to zero. After the fourth round, phase 5
            // gives the points result.
            race.clock = 0;
            fight(4);
        }
        RaceScreen race = fight(5);
        assertEquals(28, get(race, "resultText"));
        assertEquals(0, get(race, "winner"));
        assertTrue(((int[]) get(race, "scores"))[0] > ((int[]) get(race, "scores"))[1]);
        waitForRoster(13);
        assertEquals(1, game.careerWins);
        assertEquals(1, game.wonByDecision);
        // A decision win adds 1000 to the career money.
        assertEquals(money + 1000, game.careerMoney);
        assertEquals(20, game.careerRank);
        assertEquals(1, game.careerStats[0][1]);
        assertFalse(game.careerStarted);
        assertEquals("the upgrade is offered", 115, ((int[]) get(screen(), "menuItems"))[0]);
    }

    @Test
    public void f_careerAfterALossAndAfterBeatingTheDivisionTop() throws Exception {
        // finish is called by reflection on a new RaceScreen, which runs the career bookkeeping
        // for a result without playing a fight. resultText stays 18 for both calls.
        Method finish = RaceScreen.class.getDeclaredMethod("finish");
        finish.setAccessible(true);
        RaceScreen race = new RaceScreen(game, game.spriteSet);
        set(race, "player", new Car(0, 0, game));
        set(race, "winner", 1);
        set(race, "resultText", 18);
        int money = game.careerMoney;
        // With winner 1 it counts a loss, and money and rank stay as they were.
        finish.invoke(race);
        assertEquals(1, game.careerLosses);
        assertEquals(1, game.careerWins);
        assertEquals(20, game.careerRank);
        assertEquals(money, game.careerMoney);
        waitForRoster(13);
        // With this opponent, round and price, a win (winner 0) adds 25000, moves the career to
        // division 1 and sets rank 15.
        game.opponentIndex = 14;
        game.careerRound = 15;
        game.fightPrice = 25000;
        set(race, "winner", 0);
        finish.invoke(race);
        assertEquals(1, game.wonByKnockout);
        assertEquals(money + 25000, game.careerMoney);
        assertEquals("promoted", 1, game.careerDivision);
        assertEquals(15, game.careerRank);
        waitForRoster(13);
    }

    @Test
    public void g_roundsGoToTheBoxerWhoTookLessAndKnockDownsCost() {
        int[] points = new int[2];
        // The second boxer took less (40 against 100), so the round goes 9 to 10 in that boxer's
        // favour.
        RaceScreen.scoreRound(points, 100, 40, new int[] {0, 0});
        assertEquals(9, points[0]);
        assertEquals(10, points[1]);
        // The round is even at 50 each, but the second boxer's two knock-downs cost two points: 10
        // and 8 are added, giving 19 and 18.
        RaceScreen.scoreRound(points, 50, 50, new int[] {0, 2});
        assertEquals(19, points[0]);
        assertEquals(18, points[1]);
    }
}
