/*
 * Drives one running game through the challenge arena: stage 1's start and clock, scoring a
 * cleared stage, the unlock cap, continuing from the save, the clock running out and the stage 15
 * ending. The phone starts once for the class and the tests run in name order, each beginning
 * where the last left the game, so renaming or reordering them breaks the chain. Each check reads
 * game fields by name through Phone and drives play with key presses and frame steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The challenge arena: stages, clock, results, continuing and the ending.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest
{
    /**
     * Runs once, so every test below shares this phone and the game in it, starting from a new
     * temporary directory.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(Files.createTempDirectory("phone").toFile());
        Phone.toMainMenu(false);
    }

    /**
     * The tests pass 10 for a new challenge and 11 to continue.
     */
    static void enter(final int item) throws Exception {
        Phone.choose(2);
        Phone.choose(item);
        Phone.pressAnyKey(14);
    }

    /**
     * The tests wait for 1 before acting in a stage and for 2 once its enemies are gone, allowing
     * up to 15000 for the change.
     */
    static void waitSubState(final int subState) throws Exception {
        Phone.waitFor("sub-state " + subState, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.integer("subState") == subState;
            }
        }, 15000);
    }

    /**
     * Puts the player 24 to the left of the first enemy at height 224, facing right, then presses
     * SELECT at most six times, 4 frames apart, stopping once enemyCount reaches 0; settle comes
     * first so the enemy's x is read after it has come to rest.
     */
    static void beatStageOne() throws Exception {
        waitSubState(1);
        Phone.settle();
        final Object enemy = Array.get(Phone.get("PopwwGame", "enemyActors"), 0);
        Phone.put(Phone.x(enemy) - 24, 224);
        Phone.press(Phone.RIGHT);
        for (int i = 0; i < 6 && Phone.integer("enemyCount") > 0; ++i) {
            Phone.press(Phone.SELECT);
            Phone.frames(4);
        }
        waitSubState(2);
    }

    @Test
    public void a_newChallengeStartsStageOneWithAMinuteAndTheClockCountsDown() throws Exception {
        // With no save yet, the cursor lands on 10 rather than on Continue; SOFT_LEFT backs out so
        // enter can pick 10 itself.
        Phone.choose(2);
        assertEquals("Continue is greyed", 10, Phone.selected());
        Phone.press(Phone.SOFT_LEFT);
        enter(10);
        assertEquals(1, Phone.integer("levelProgress"));
        assertEquals(600, Phone.integer("timeRemaining"));
        assertEquals("stage 1 alone: one enemy", 1, Phone.integer("enemyCount"));
        assertEquals(0, Phone.integer("targetCount"));
        waitSubState(1);
        // The starting value is read only after sub-state 1, and the test then waits up to 5000
        // for it to fall.
        final int time = Phone.integer("timeRemaining");
        Phone.waitFor("the clock", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.integer("timeRemaining") < time;
            }
        }, 5000);
    }

    @Test
    public void b_clearingAStageScoresItAndTheRunStopsAtTheUnlockedCap() throws Exception {
        beatStageOne();
        Phone.frames(4);
        final int bonus = Phone.integer("timeBonus");
        assertEquals(1, Phone.integer("bonusPoints"));
        // With one bonus point and a timeBonus of 7, this is 1000 + 700 + 100 = 1800, which is
        // also the total and the best total after one stage; the clock then holds 470, give or
        // take 10.
        assertEquals(1000 + 100 * bonus + 100, Phone.integer("levelPoints"));
        assertEquals(Phone.integer("levelPoints"), Phone.integer("totalScore"));
        assertEquals(Phone.integer("totalScore"), Phone.integer("bestTotal"));
        assertEquals("40 s more", 10 * bonus + 400, Phone.integer("timeRemaining"), 10);
        Phone.press(Phone.SELECT);
        assertEquals(Phone.text(1, 69), Phone.get("PopwwGame", "messageText"));
        // With the cap as the game starts, the run stops after stage 1 and goes back to state 6 on
        // layout 0.
        Phone.waitState(6);
        assertEquals(0, Phone.integer("layoutIndex"));
    }

    @Test
    public void c_theNextStageHoldsOnlyItsGroupAndContinueGoesOnFromTheSave() throws Exception {
        Phone.settle();
        // Raising the cap to 15 lets this run go past stage 1.
        Phone.set("PopwwGame", "unlockCap", 15);
        enter(10);
        beatStageOne();
        Phone.frames(4);
        final int health = (Integer)Phone.get(Phone.player(), "health");
        final int score = Phone.integer("totalScore");
        Phone.press(Phone.SELECT);
        assertEquals(2, Phone.integer("levelProgress"));
        Phone.waitFor("stage 2: two targets", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.integer("targetCount") == 2;
            }
        }, 5000);
        assertEquals(0, Phone.integer("enemyCount"));
        waitSubState(1);
        // Quits mid-stage through item 24 of the soft-right menu; continuing with 11 must restore
        // stage 2 with the health and score held at the end of stage 1.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(24);
        Phone.waitState(6);
        Phone.press(Phone.SOFT_LEFT);
        Phone.settle();
        enter(11);
        assertEquals(2, Phone.integer("levelProgress"));
        assertEquals(health, Phone.get(Phone.player(), "health"));
        assertEquals(score, Phone.integer("totalScore"));
    }

    @Test
    public void d_theClockAtZeroEndsTheRunAndRestartBeginsAtStageOne() throws Exception {
        waitSubState(1);
        // A clock of 3 runs out within the 5000 wait.
        Phone.set("PopwwGame", "timeRemaining", 3);
        Phone.waitFor("time up", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.integer("endState") == 2;
            }
        }, 5000);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.integer("levelProgress"));
        assertEquals(0, Phone.integer("subState"));
        waitSubState(1);
        // Kills the player in the restarted stage 1 so SOFT_LEFT can lead back to state 6 for the
        // next test.
        Phone.kill();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(6);
        Phone.press(Phone.SOFT_LEFT);
        Phone.settle();
    }

    @Test
    public void e_stageFifteenLeadsToTheEndingAndTheLastBonusIntro() throws Exception {
        // Continuing then starts at stage 15, which holds three enemies, and with cheatMode set
        // KEY_23 clears it at once.
        Phone.set("PopwwGame", "levelProgress", 15);
        Phone.set("PopwwGame", "cheatMode", true);
        enter(11);
        assertEquals(3, Phone.integer("enemyCount"));
        waitSubState(1);
        Phone.press(Phone.KEY_23);
        waitSubState(2);
        Phone.press(Phone.SELECT);
        assertEquals(3, Phone.integer("subState"));
        // The second SELECT leaves sub-state 3 for state 8 with minLevel 15 and sets bit 0x100 of
        // unlockedFlags; SOFT_RIGHT then returns to state 6, and bestScores holds 10 entries.
        Phone.press(Phone.SELECT);
        assertEquals("the last bonus intro", 8, Phone.state());
        assertEquals(15, Phone.integer("minLevel"));
        assertEquals(0x100, (Integer)Phone.get("Actor", "unlockedFlags") & 0x100);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(6, Phone.state());
        assertEquals(0, Phone.integer("layoutIndex"));
        assertTrue(Array.getLength(Phone.get("PopwwGame", "bestScores")) == 10);
    }
}
