/*
 * Plays the extras browsers and the level cutscenes in one running game. Item 5 of the main menu
 * opens the extras; 18 browses the story intros and 19 the bonus intros, which stay locked until
 * their level is cleared. The level tests check that a cutscene closes the bars and shows a
 * subtitle, that skipping hands control to the player where actor 0 stood, that skipping a closing
 * cutscene completes the level, and that level 9's second death replays segment 1. The tests run
 * in name order and each starts in the screen or level the last one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.nio.file.Files;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The extras browsers and the cutscenes of the levels, played in one running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CutsceneTest
{
    /**
     * Runs once, so all tests share this phone, starting from a new temporary directory.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(Files.createTempDirectory("phone").toFile());
        Phone.toMainMenu(false);
    }

    /**
     * Gives null while scriptActors itself is null, so the waits below can poll before a script
     * has made its actors.
     */
    static Object slot(final int slot) throws Exception {
        final Object actors = Phone.get("PopwwGame", "scriptActors");
        return (actors == null) ? null : Array.get(actors, slot);
    }

    /**
     * From a level that is loading: into play, then Quit to the main menu.
     */
    static void leaveLevel() throws Exception {
        Phone.pressAnyKey(15);
        Phone.waitScript(false);
        Phone.settle();
        Phone.quitToMainMenu();
    }

    @Test
    public void a_storyIntrosPlayInTurnWithTitleAndCounter() throws Exception {
        Phone.choose(5);
        Phone.choose(18);
        assertEquals(8, Phone.state());
        // Cursor 0 is titled Intro 1 and maxLevel is 6, so the browser holds seven story intros,
        // numbered 0 to 6.
        assertEquals(0, Phone.integer("levelCursor"));
        assertEquals(6, Phone.integer("maxLevel"));
        assertTrue(Phone.text(1, 80).startsWith("Intro 1"));
        Phone.waitFor("the intro's actors", new Phone.Check() {
            public boolean ok() throws Exception {
                return slot(0) != null;
            }
        }, 5000);
        final int start = Phone.x(slot(0));
        Phone.waitFor("actor 0 walking in", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.x(slot(0)) > start;
            }
        }, 5000);
        // RIGHT moves levelCursor and scriptSegment together; two LEFTs from 1 go to 0 and then
        // wrap round to 6.
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.integer("levelCursor"));
        assertEquals(1, Phone.integer("scriptSegment"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals("wraps to the last", 6, Phone.integer("levelCursor"));
        assertEquals(6, Phone.integer("scriptSegment"));
        Phone.press(Phone.SOFT_LEFT);
        // Backing out lands on layout 4, the extras menu, so test b can choose 19 at once.
        assertEquals(6, Phone.state());
        assertEquals(4, Phone.integer("layoutIndex"));
    }

    @Test
    public void b_bonusIntrosAreLockedUntilTheirLevelIsCleared() throws Exception {
        Phone.choose(19);
        // The bonus browser opens at cursor 7; 7 is open and 8 locked until level 0 is cleared.
        assertEquals(7, Phone.integer("levelCursor"));
        Phone.frames(2);
        assertEquals("7 is open from the start", true, Phone.get("PopwwGame", "levelUnlocked"));
        Phone.press(Phone.RIGHT);
        Phone.frames(2);
        assertEquals(false, Phone.get("PopwwGame", "levelUnlocked"));
        Phone.toMainMenu();
        Phone.play(0);
        // Starts the player at x 586 on level 0 and walks right so the level ends, after which the
        // new bonus intro plays by itself with minLevel and maxLevel both 8, so no other intro can
        // be reached; bit 2 of unlockedFlags records it.
        Phone.put(586, 224);
        Phone.hold(Phone.RIGHT, 4);
        Phone.throughResults();
        assertEquals("the forced bonus intro", 8, Phone.state());
        assertEquals(8, Phone.integer("minLevel"));
        assertEquals(8, Phone.integer("maxLevel"));
        assertEquals(2, (Integer)Phone.get("Actor", "unlockedFlags") & 2);
        Phone.press(Phone.SOFT_RIGHT);
        leaveLevel();
        Phone.choose(5);
        Phone.choose(19);
        // After the clear, 8 opens and 9 stays locked.
        Phone.press(Phone.RIGHT);
        Phone.frames(2);
        assertEquals(8, Phone.integer("levelCursor"));
        assertEquals("8 is open now", true, Phone.get("PopwwGame", "levelUnlocked"));
        Phone.press(Phone.RIGHT);
        Phone.frames(2);
        assertEquals(false, Phone.get("PopwwGame", "levelUnlocked"));
        Phone.toMainMenu();
    }

    @Test
    public void c_levelCutsceneClosesTheBarsShowsSubtitlesAndIsSkippedIntoAHang() throws Exception {
        // unlockAll lets playLevel reach level 2, whose cutscene opens the level.
        Phone.unlockAll();
        Phone.playLevel(2);
        Phone.waitScript(true);
        assertTrue("the bars close in", Phone.integer("scriptMode") > 0);
        Phone.waitFor("a subtitle", new Phone.Check() {
            public boolean ok() throws Exception {
                // A pendingHint of 0 means the subtitle from text table 3, id 0, is up.
                return Phone.integer("pendingHint") == 0;
            }
        }, 5000);
        assertEquals("The great gate is shut.\nSomething must open it.", Phone.text(3, 0));
        Phone.waitFor("the bars to rest", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.integer("scriptMode") == 0;
            }
        }, 3000);
        Phone.waitFor("the grab", new Phone.Check() {
            public boolean ok() throws Exception {
                // Waits for actor 0 to queue animation 63, so the skip lands while it hangs.
                return (Integer)Phone.get(slot(0), "queuedAnim") == 63;
            }
        }, 10000);
        final int x = Phone.x(slot(0));
        final int y = Phone.y(slot(0));
        // Skipping with '5' puts the player at actor 0's x and 8 above its y, in action 27, the
        // hang actor 0 ended in; UP must then lead to action 1.
        Phone.press('5');
        Phone.waitScript(false);
        final Object p = Phone.player();
        assertEquals("takes actor 0's place", x, Phone.x(p));
        assertEquals(y - 8, Phone.y(p));
        assertEquals("hanging, as actor 0 ended", 27, Phone.get(p, "action"));
        Phone.press(Phone.UP);
        Phone.waitFor("the climb", new Phone.Check() {
            public boolean ok() throws Exception {
                return (Integer)Phone.get(Phone.player(), "action") == 1;
            }
        }, 3000);
    }

    @Test
    public void d_skippingAClosingCutsceneCompletesTheLevel() throws Exception {
        Phone.quitToMainMenu();
        Phone.playLevel(1);
        Phone.settle();
        // Starts level 1's player at x 540 and walks right into the closing cutscene, segment 0.
        Phone.put(540, 224);
        Phone.hold(Phone.RIGHT, 4);
        Phone.waitScript(true);
        assertEquals(0, Phone.integer("scriptSegment"));
        Phone.waitFor("actor 0", new Phone.Check() {
            public boolean ok() throws Exception {
                return slot(0) != null;
            }
        }, 5000);
        // SOFT_RIGHT skips it once actor 0 exists; the level must end in state 18 with no script
        // running, and SELECT then steps through to state 15.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(18);
        assertFalse((Boolean)Phone.get("PopwwGame", "inScript"));
        while (Phone.state() != 15) {
            Phone.press(Phone.SELECT);
        }
    }

    @Test
    public void e_levelNinesSecondDeathReplaysItsSegmentOne() throws Exception {
        // Test d leaves the game in state 15, where leaveLevel starts.
        leaveLevel();
        Phone.playLevel(9);
        // The first death plays no script; the second sets deathCount to 2 and starts one.
        for (int death = 1; death <= 2; ++death) {
            Phone.settle();
            Phone.kill();
            Phone.press(Phone.SOFT_RIGHT);
            assertEquals(death, Phone.integer("deathCount"));
            assertEquals(death == 2, Phone.get("PopwwGame", "inScript"));
        }
        assertEquals(1, Phone.integer("scriptSegment"));
        Phone.waitFor("the subtitle", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.integer("pendingHint") == 2;
            }
        }, 5000);
        // Skipping the replay returns to play in state 16 rather than ending the level.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("skipped", false, Phone.get("PopwwGame", "inScript"));
        assertEquals("the level goes on", 16, Phone.state());
    }

    /**
     * Draws a script actor; true when a pixel has the colour (its tunic in its palette). Tried
     * three times, a frame apart, since the game draws the same sprite in its own palettes; the
     * JVM's reflection fails in the emulator's class loader after 15 calls of one method.
     */
    static boolean drawnIn(final int slot, final int colour) throws Exception {
        // The image is 176 by 220 and the alpha byte is masked off, so only red, green and blue
        // are compared; the slot is read again on each attempt, and after three misses the answer
        // is false.
        for (int attempt = 0; attempt < 3; ++attempt) {
            final Image image = Image.createImage(176, 220);
            slot(slot).getClass().getMethod("draw", Graphics.class).invoke(slot(slot), image.getGraphics());
            final int[] pixels = new int[176 * 220];
            image.getRGB(pixels, 0, 176, 0, 0, 176, 220);
            for (final int pixel : pixels) {
                if ((pixel & 0xFFFFFF) == colour) {
                    return true;
                }
            }
            Phone.frames(1);
        }
        return false;
    }

    static void waitAnimation(final int slot, final int animation) throws Exception {
        Phone.waitFor("actor " + slot + " in animation " + animation, new Phone.Check() {
            public boolean ok() throws Exception {
                // The null check lets the wait run across the change between intros, when the slot
                // is empty.
                return slot(slot) != null && (Integer)Phone.get(slot(slot), "animationId") == animation;
            }
        }, 10000);
    }

    @Test
    public void f_storyIntrosFiveAndSixDrawTheirEnemiesAndBonusIntroFourClimbs() throws Exception {
        // Test e left level 9 in play, so any script there must end before quitting.
        Phone.waitScript(false);
        Phone.settle();
        Phone.quitToMainMenu();
        Phone.choose(5);
        Phone.choose(18);
        // Indexed by intro - 4: intro 4 (titled Intro 5) looks for 0x808080 and intro 5 (Intro 6)
        // for 0xA040A0.
        final int[] tunics = { 0x808080, 0xA040A0 };
        for (int intro = 4; intro <= 5; ++intro) {
            while (Phone.integer("levelCursor") != intro) {
                Phone.press(Phone.RIGHT);
            }
            waitAnimation(1, 9);
            assertTrue("the hero in his palette", drawnIn(0, 0xE0E0E0));
            assertTrue("the enemy in its own palette", drawnIn(1, tunics[intro - 4]));
            // Waiting for animation 10 keeps the next RIGHT until this intro has moved on past
            // animation 9.
            waitAnimation(1, 10);
        }
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(19);
        while (Phone.integer("levelCursor") != 10) {
            Phone.press(Phone.RIGHT);
        }
        waitAnimation(0, 64);
        Phone.frames(2);
        // Two frames after animation 64 starts it must still be 64; actor 0 then has to reach (70,
        // 120) and end in animation 0.
        assertEquals("the climb wins over the queued hang", 64, Phone.get(slot(0), "animationId"));
        Phone.waitFor("the top", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.x(slot(0)) == 70 && Phone.y(slot(0)) == 120;
            }
        }, 10000);
        Phone.frames(2);
        assertEquals("ends standing", 0, Phone.get(slot(0), "animationId"));
        Phone.toMainMenu();
    }
}
