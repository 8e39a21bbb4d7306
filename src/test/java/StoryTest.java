/*
 * Plays one game from a new save in name order, each test starting where the last left it: the
 * first story start, the player's moves, the time stop, death and retry at a checkpoint, the pause
 * menu, the end of level 0 with its pages, results and unlock, Continue and level select, the
 * ending after level 9, and the best score kept over a restart. MethodSorters.NAME_ASCENDING
 * orders them by their letter prefix, so a test run alone or out of order starts from the wrong
 * state. home is kept so the last test can restart on the same directory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Array;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The player and the story, played in one running game from a new save.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest
{
    static File home;

    @BeforeClass
    public static void startPhone() throws Exception {
        home = Files.createTempDirectory("phone").toFile();
        Phone.start(home);
        // No save exists yet in the new directory, which the first test's greyed Continue depends
        // on.
        Phone.toMainMenu(true);
    }

    @Test
    public void a_firstStoryStartsLevelZeroAtOnceWithItsNameMusicAndPressAnyKey() throws Exception {
        // choose(1) opens the menu holding Continue (9) and the new story (8); its entry 1 carries
        // 0x10000 while there is nothing to continue.
        Phone.choose(1);
        assertEquals("Continue is greyed", 0x10000, Array.getInt(Phone.get("PopwwGame", "currentLayout"), 1) & 0x10000);
        Phone.choose(8);
        // State 15 is the level intro waiting for a key; with only the first level unlocked the
        // new story goes straight to level 0.
        Phone.waitState(15);
        assertEquals(0, Phone.integer("currentLevel"));
        // Level names are in text table 1 from entry 10, so level 0 is entry 10.
        assertEquals("The Docks", Phone.text(1, 10 + Phone.integer("currentLevel")));
        // Cleared first, so the not-null check below shows the key press started the level's
        // music.
        Phone.set("PopwwGame", "musicPlayer", null);
        Phone.pressAnyKey(15);
        assertEquals(0, Phone.integer("levelId"));
        assertNotNull("the level's music", Phone.get("PopwwGame", "musicPlayer"));
    }

    @Test
    public void b_playerWalksRunsJumpsCrouchesHangsClimbsAndStrikesWithTheCameraFollowing() throws Exception {
        // Waits for any script to end and the game to settle before placing the player.
        Phone.waitScript(false);
        Phone.settle();
        final Object p = Phone.player();
        Phone.put(304, 224);
        // The assert below expects this value to fall as he walks right.
        final int camera = (Integer)Phone.get(Phone.get("PopwwGame", "cameraObject"), "posX");
        Phone.hold(Phone.RIGHT, 7);
        assertTrue("walks", Phone.x(p) > 314);
        assertTrue("the camera follows", (Integer)Phone.get(Phone.get("PopwwGame", "cameraObject"), "posX") < camera);
        int x = Phone.x(p);
        // A press, two frames and a release, then the same 7-frame hold, is the double tap that
        // runs: more than 30 pixels this time.
        Phone.display().keyPressed(Phone.RIGHT);
        Phone.frames(2);
        Phone.display().keyReleased(Phone.RIGHT);
        Phone.hold(Phone.RIGHT, 7);
        assertTrue("a double tap runs", Phone.x(p) - x > 30);
        Phone.display().keyPressed(Phone.DOWN);
        Phone.frames(3);
        // Flag 0x20000 is set after three frames of holding DOWN.
        assertEquals(0x20000, (Integer)Phone.get(p, "flags") & 0x20000);
        Phone.display().keyReleased(Phone.DOWN);
        // At x 234 a ledge is beside him, so UP grabs it: action 27 with flag 0x80000.
        Phone.put(234, 224);
        Phone.press(Phone.UP);
        waitAction(p, "hanging from the ledge beside him", 27);
        assertEquals(0x80000, (Integer)Phone.get(p, "flags") & 0x80000);
        Phone.press(Phone.DOWN);
        Phone.waitFor("letting go, down on the floor", new Phone.Check() {
            public boolean ok() throws Exception {
                // Action 1 with parameter 13 at 1 is standing on ground, the test waitLanding in
                // WorldRulesTest also uses.
                return (Integer)Phone.get(p, "action") == 1 && Phone.param(p, 13) == 1;
            }
        }, 5000);
        assertEquals(224, Phone.y(p));
        Phone.press(Phone.UP);
        waitAction(p, "the hang", 27);
        // UP from the hang climbs on top, 32 pixels up at y 192.
        Phone.press(Phone.UP);
        Phone.waitFor("the climb on top", new Phone.Check() {
            public boolean ok() throws Exception {
                return (Integer)Phone.get(p, "action") == 1 && Phone.y(p) == 192;
            }
        }, 5000);
        Phone.press(Phone.SELECT);
        // Action 2 is read right after the single press.
        assertEquals("strikes", 2, Phone.get(p, "action"));
    }

    /**
     * Polls with a limit of 5000 until the player's action equals the given value.
     */
    static void waitAction(final Object p, final String what, final int action) throws Exception {
        Phone.waitFor(what, new Phone.Check() {
            public boolean ok() throws Exception {
                return (Integer)Phone.get(p, "action") == action;
            }
        }, 5000);
    }

    @Test
    public void c_keyZeroStopsTimeWhileEnergyLasts() throws Exception {
        final Object p = Phone.player();
        // Key 0 sets Actor.frozen, and player parameter 5 reads 50 just after.
        Phone.press('0');
        assertEquals(true, Phone.get("Actor", "frozen"));
        assertEquals(50, Phone.param(p, 5));
        Phone.waitFor("time to run again", new Phone.Check() {
            public boolean ok() throws Exception {
                return !(Boolean)Phone.get("Actor", "frozen");
            }
        }, 9000);
        // The second use still freezes time; the third finds no energy and sets neither frozen nor
        // powerUp.
        Phone.press('0');
        assertEquals(true, Phone.get("Actor", "frozen"));
        Phone.waitFor("time to run again", new Phone.Check() {
            public boolean ok() throws Exception {
                return !(Boolean)Phone.get("Actor", "frozen");
            }
        }, 9000);
        Phone.press('0');
        assertEquals("no energy left", false, Phone.get("Actor", "frozen"));
        assertEquals(false, Phone.get("Actor", "powerUp"));
    }

    @Test
    public void d_aDeadlyCellKillsAndRetryReturnsToTheCheckpointWithTheDeathCounted() throws Exception {
        final Object p = Phone.player();
        // Standing at x 232 takes the checkpoint, seen as scrollTargetX becoming 232 with 8
        // fraction bits.
        Phone.put(232, 224);
        Phone.waitFor("the checkpoint", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.integer("scrollTargetX") == 232 << 8;
            }
        }, 3000);
        // Below the floor at (168, 260) he dies: endState 1 and action 9.
        Phone.put(168, 260);
        Phone.waitFor("dying", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.integer("endState") == 1;
            }
        }, 6000);
        assertEquals(9, Phone.get(p, "action"));
        // SOFT_RIGHT retries: endState back to 0, one death counted, x back at the checkpoint's
        // 232, health 100 and speedScale 1.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.integer("endState"));
        assertEquals(1, Phone.integer("deathCount"));
        assertEquals(232, Phone.x(p));
        assertEquals(100, Phone.get(p, "health"));
        assertEquals(1, Phone.integer("speedScale"));
    }

    @Test
    public void e_pauseMenuOpensOnTheSoftKeyAndOnAnInterruption() throws Exception {
        // SOFT_RIGHT in play opens state 17 with layout 5; item 22 returns to state 16.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(17, Phone.state());
        assertEquals(5, Phone.integer("layoutIndex"));
        Phone.choose(22);
        assertEquals(16, Phone.state());
        // Calls the MIDlet's pauseApp and startApp through the emulator as an interruption would;
        // after startApp the game runs again but stays in state 17.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals("the phone's pause stops the game", true, Phone.get("PopwwGame", "paused"));
        assertEquals(17, Phone.state());
        MIDletBridge.getMIDletAccess().startApp();
        Phone.waitFor("the game to run again", new Phone.Check() {
            public boolean ok() throws Exception {
                return !(Boolean)Phone.get("PopwwGame", "paused");
            }
        }, 5000);
        assertEquals("paused by the interruption", 17, Phone.state());
        // Item 3 shows layout 3, SOFT_LEFT leaves it, item 20 moves to state 9, and after another
        // SOFT_LEFT item 23 restarts the level with deathCount at 0 and scrollTargetX back to 56
        // pixels.
        Phone.choose(3);
        assertEquals(3, Phone.integer("layoutIndex"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(20);
        assertEquals(9, Phone.state());
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(23);
        assertEquals("restarted", 16, Phone.state());
        assertEquals(0, Phone.integer("deathCount"));
        assertEquals("back at the start", 56, Phone.integer("scrollTargetX") >> 8);
    }

    @Test
    public void f_reachingTheEndShowsStoryPagesResultsAndUnlocksTheNextLevel() throws Exception {
        Phone.waitScript(false);
        Phone.settle();
        // The counters the score is built from, set before walking into the level's end at x 586.
        Phone.set("PopwwGame", "collectedCount", 2);
        Phone.set("PopwwGame", "hitCount", 3);
        Phone.set("PopwwGame", "elapsedCounter", 600);
        Phone.set("PopwwGame", "deathCount", 1);
        Phone.put(586, 224);
        Phone.hold(Phone.RIGHT, 4);
        Phone.waitState(18);
        // Four story pages follow level 0, storyPage counting 0 to 3, each turned by SELECT.
        for (int page = 0; page < 4; ++page) {
            assertEquals(page, Phone.integer("storyPage"));
            Phone.press(Phone.SELECT);
        }
        Phone.waitState(19);
        // 1000, plus 50 per item and 100 per hit, minus a tenth of elapsedCounter and 500 per
        // death; with 600 that is 1000 + 100 + 300 - 60 - 500 = 840. elapsedCounter is read again
        // here rather than taken as 600.
        assertEquals("1000 + 2 items + 3 hits - time - 1 death", 1000 + 100 + 300 - Phone.integer("elapsedCounter") / 10 - 500, Phone.integer("levelScore"));
        assertEquals(true, Phone.get("PopwwGame", "newRecord"));
        // Clearing level 0 raises unlockedLevels to 2.
        assertEquals(2, Phone.integer("unlockedLevels"));
        // From the results SOFT_RIGHT goes on to state 8 on this first clear, with minLevel 8;
        // another SOFT_RIGHT leads to level 1's intro.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("the first clear shows its bonus intro", 8, Phone.state());
        assertEquals(8, Phone.integer("minLevel"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(15);
        assertEquals(1, Phone.integer("currentLevel"));
        Phone.pressAnyKey(15);
        Phone.settle();
        // After quitting, messageText holds entry 75 of table 1.
        Phone.quitToMainMenu();
        assertEquals(Phone.text(1, 75), Phone.get("PopwwGame", "messageText"));
    }

    @Test
    public void g_continueLoadsTheCurrentLevelAndSelectLevelOffersUnlockedChapters() throws Exception {
        Phone.choose(1);
        // With a save written, entry 1 is no longer greyed and Continue (9) loads level 1.
        assertEquals(0, Array.getInt(Phone.get("PopwwGame", "currentLayout"), 1) & 0x10000);
        Phone.choose(9);
        Phone.waitState(15);
        assertEquals(1, Phone.integer("currentLevel"));
        Phone.pressAnyKey(15);
        Phone.settle();
        Phone.quitToMainMenu();
        // With five levels unlocked the new story opens chapter select, state 11, with pages 0 and
        // 1.
        Phone.set("PopwwGame", "unlockedLevels", 5);
        Phone.choose(1);
        Phone.choose(8);
        assertEquals(11, Phone.state());
        assertEquals(1, Phone.integer("maxPageIndex"));
        // DOWN then SELECT picks chapter 2, whose first level is 3; two DOWN presses would reach
        // 5, which is locked, so the selection wraps back to 3.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(12, Phone.state());
        assertEquals("chapter 2 starts at level 3", 3, Phone.integer("currentLevel"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals("level 5 is locked: wraps", 3, Phone.integer("currentLevel"));
        // Backs out of the menus and restores 2, the value the story reached.
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.set("PopwwGame", "unlockedLevels", 2);
        Phone.settle();
    }

    @Test
    public void h_afterLevelNineTheClosingMessagesUnlockTheStagesAndTheCreditsRoll() throws Exception {
        // After KEY_23 in level 9 the game reaches the story pages, three of them here.
        Phone.unlockAll();
        Phone.play(9);
        Phone.press(Phone.KEY_23);
        Phone.waitState(18);
        for (int page = 0; page < 3; ++page) {
            Phone.press(Phone.SELECT);
        }
        Phone.waitState(19);
        // SELECT on the results gives state 21 with entry 71 of table 1; the next SELECT shows
        // entry 70 and sets unlockCap to 15.
        Phone.press(Phone.SELECT);
        assertEquals(21, Phone.state());
        assertEquals(Phone.text(1, 71), Phone.get("PopwwGame", "messageText"));
        // Lowered first, so the jump to 15 shows this message sets the cap.
        Phone.set("PopwwGame", "unlockCap", 3);
        Phone.press(Phone.SELECT);
        assertEquals(15, Phone.integer("unlockCap"));
        assertEquals(Phone.text(1, 70), Phone.get("PopwwGame", "messageText"));
        Phone.press(Phone.SELECT);
        // The last SELECT ends in state 10, and SOFT_LEFT there gives state 6 over main menu
        // layout 0.
        Phone.waitState(10);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("credits over the main menu", 6, Phone.state());
        assertEquals(0, Phone.integer("layoutIndex"));
    }

    @Test
    public void i_theNewBestScoreIsThereAfterARestart() throws Exception {
        // Level 0's best, written when f cleared it.
        final int best = Array.getInt(Phone.get("PopwwGame", "bestScores"), 0);
        assertTrue(best > 800);
        // Restarting on the same home directory brings the saved scores back; index 1 differing
        // shows the value is held for level 0 alone.
        Phone.exitAndRestart(home);
        assertEquals(best, Array.getInt(Phone.get("PopwwGame", "bestScores"), 0));
        assertFalse(best == Array.getInt(Phone.get("PopwwGame", "bestScores"), 1));
    }
}
