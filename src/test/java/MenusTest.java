/*
 * Runs one game from its first frame through every menu screen and checks the state sequence,
 * highlight moves and saved options. A daemon watcher records the states seen during start into
 * static lists, and the first test asserts on them. The tests run in name order on the same game,
 * each ending where the next expects, usually on the main menu. The last test exits with Yes and
 * starts again on the same home, so the saved options are read back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The start and every menu screen, played in one running game; the last test quits it and
 * starts it again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest
{
    /**
     * Kept so that the restart in z_ reads the same saved record.
     */
    static File home;
    /**
     * Consecutive duplicates and state 0 are dropped, so seeing 1, 1, 2, 2, 4 records [1, 2, 4].
     */
    static List<Integer> states = new ArrayList<Integer>();
    /**
     * Each levelCursor value seen in state 2 is recorded once, in the order it first appears.
     */
    static List<Integer> aboutPages = new ArrayList<Integer>();
    /**
     * The highest loadProgress seen while in state 4.
     */
    static int lastLoadStep;

    @BeforeClass
    public static void startPhone() throws Exception {
        home = Files.createTempDirectory("phone").toFile();
        // Started before Phone.start so that it catches the intro. It polls every 5 ms, but only
        // once a MIDlet exists. Any exception, including the interrupt during sleep, ends the loop
        // silently.
        final Thread watcher = new Thread() {
            public void run() {
                try {
                    while (true) {
                        if (MIDletBridge.getCurrentMIDlet() != null) {
                            final int state = Phone.state();
                            if (state != 0 && (states.isEmpty() || states.get(states.size() - 1) != state)) {
                                states.add(state);
                            }
                            if (state == 2 && !aboutPages.contains(Phone.integer("levelCursor"))) {
                                aboutPages.add(Phone.integer("levelCursor"));
                            }
                            if (state == 4) {
                                lastLoadStep = Math.max(lastLoadStep, Phone.integer("loadProgress"));
                            }
                        }
                        Thread.sleep(5);
                    }
                }
                catch (Exception ex) {
                }
            }
        };
        // As a daemon, the thread never keeps the JVM alive.
        watcher.setDaemon(true);
        watcher.start();
        Phone.start(home);
        // Phone.start returns only on the sound question in state 6, so the recorded list ends
        // with 6.
        watcher.interrupt();
    }

    @Test
    public void a_startRunsIntroAboutPagesLoadingThenTheSoundQuestionAndTheGreyMenu() throws Exception {
        assertEquals("intro, about pages, loading, menus", "[1, 2, 4, 6]", states.toString());
        assertEquals("[0, 1, 2]", aboutPages.toString());
        assertTrue("the loading bar fills: " + lastLoadStep, lastLoadStep >= 46);
        // 30 is the sound question's No item. With no record saved, the highlight starts there.
        assertEquals("nothing saved yet: the question opens on No", 30, Phone.selected());
        Phone.toMainMenu(true);
        assertEquals(11, Phone.integer("levelId"));
        final Image[] tiles = (Image[])Phone.get("PopwwGame", "tileImages");
        int tile = 0;
        // Takes the first loaded tile image and reads its ARGB pixel at (3, 3). Grey means the red
        // and green bytes each equal the blue byte.
        while (tiles[tile] == null) {
            ++tile;
        }
        final int[] pixel = new int[1];
        tiles[tile].getRGB(pixel, 0, 1, 3, 3, 1, 1);
        assertEquals("the menu background is grey", pixel[0] >> 16 & 0xFF, pixel[0] & 0xFF);
        assertEquals(pixel[0] >> 8 & 0xFF, pixel[0] & 0xFF);
    }

    @Test
    public void b_highlightMovesAndWrapsAndEverySubmenuGoesBack() throws Exception {
        assertEquals(1, Phone.selected());
        Phone.press(Phone.UP);
        // Starting on item 1, UP wraps to 7. Two DOWN presses then go 7 to 1 to 2.
        assertEquals("wraps to the last item", 7, Phone.selected());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, Phone.selected());
        // Each pair is the item id followed by the layoutIndex it opens. Even rows open with
        // SELECT and odd rows with SOFT_RIGHT, so both keys are tried.
        final int[][] submenus = { { 1, 1 }, { 2, 2 }, { 3, 3 }, { 5, 4 }, { 7, 6 } };
        for (int i = 0; i < submenus.length; ++i) {
            // At most 8 DOWN presses per item. If the item is not reached, the assertions below
            // fail.
            for (int n = 0; n < 8 && Phone.selected() != submenus[i][0]; ++n) {
                Phone.press(Phone.DOWN);
            }
            Phone.press((i % 2 == 0) ? Phone.SELECT : Phone.SOFT_RIGHT);
            assertEquals(submenus[i][1], Phone.integer("layoutIndex"));
            Phone.press(Phone.SOFT_LEFT);
            assertEquals(0, Phone.integer("layoutIndex"));
            assertEquals("back on the item that opened it", submenus[i][0], Phone.selected());
        }
    }

    @Test
    public void c_greyedItemCanBeRestedOnButNotChosen() throws Exception {
        Phone.choose(1);
        assertEquals(1, Phone.integer("layoutIndex"));
        assertEquals("opens past the greyed Continue", 8, Phone.selected());
        Phone.press(Phone.UP);
        // The item above 8 can be highlighted. SELECT on it leaves both the state and the layout
        // unchanged.
        assertEquals(9, Phone.selected());
        Phone.press(Phone.SELECT);
        assertEquals(6, Phone.state());
        assertEquals(1, Phone.integer("layoutIndex"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, Phone.integer("layoutIndex"));
    }

    @Test
    public void d_optionsToggleAndShowTheirState() throws Exception {
        Phone.choose(3);
        final boolean vibration = (Boolean)Phone.get("PopwwGame", "vibrationOn");
        // Each choose toggles the option. The menu text is compared against the flag's new value.
        Phone.choose(14);
        assertEquals(!vibration, Phone.get("PopwwGame", "vibrationOn"));
        assertEquals(vibration ? "Vibration: off" : "Vibration: on", Phone.call("PopwwGame", "getMenuText", 14));
        Phone.choose(16);
        // Subtitles are on before this test, so a single choose turns them off. z_ expects that
        // off state to survive the restart.
        assertEquals(false, Phone.get("PopwwGame", "subtitlesOn"));
        assertEquals("Subtitles: off", Phone.call("PopwwGame", "getMenuText", 16));
        Phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void e_bestScoresShowAndReturn() throws Exception {
        Phone.choose(4);
        assertEquals(7, Phone.state());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(6, Phone.state());
        // Backing out of the scores restores the highlight to item 4, the item that opened them.
        assertEquals(4, Phone.selected());
    }

    @Test
    public void f_creditsScrollFasterWhileAKeyIsHeldAndEndLineThreeWithTheVersion() throws Exception {
        assertEquals("1.0.0", Phone.get("PopwwGame", "appVersion"));
        Phone.choose(6);
        assertEquals(10, Phone.state());
        int start = Phone.integer("scrollOffset");
        Phone.frames(14);
        final int slow = Phone.integer("scrollOffset") - start;
        Phone.display().keyPressed(Phone.DOWN);
        // The 4 frames give the held key time to act before the fast span is measured.
        Phone.frames(4);
        start = Phone.integer("scrollOffset");
        Phone.frames(14);
        final int fast = Phone.integer("scrollOffset") - start;
        Phone.display().keyReleased(Phone.DOWN);
        // For example, slow 14 requires fast to be at least 29.
        assertTrue("slow " + slow + ", fast " + fast, slow > 10 && fast > 2 * slow);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(6, Phone.state());
        assertEquals(6, Phone.selected());
    }

    @Test
    public void g_helpPagesTurnWithLeftAndRight() throws Exception {
        Phone.choose(5);
        Phone.choose(20);
        assertEquals(9, Phone.state());
        assertEquals(0, Phone.integer("levelCursor"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(2, Phone.integer("levelCursor"));
        Phone.press(Phone.RIGHT);
        // With three pages, RIGHT on page index 2 wraps to 0, and LEFT on 0 wraps back to 2.
        assertEquals(0, Phone.integer("levelCursor"));
        Phone.press(Phone.LEFT);
        assertEquals(2, Phone.integer("levelCursor"));
        assertTrue(Phone.text(1, 79).startsWith("Help 3/3"));
        Phone.press(Phone.SOFT_LEFT);
        // The first SOFT_LEFT returns to layout 4. The second leaves that submenu.
        assertEquals(4, Phone.integer("layoutIndex"));
        Phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void h_keySequenceSwitchesUnlockAllOnAndOff() throws Exception {
        // The first round switches unlock-all on and the second switches it off again. Each round
        // shows the message state 20 and then returns to the menu in state 6.
        for (int round = 0; round < 2; ++round) {
            Phone.press(Phone.STAR);
            Phone.press(Phone.POUND);
            // The char literals widen to their int key codes.
            Phone.press('1');
            Phone.press('3');
            assertEquals(round == 0, Phone.get("PopwwGame", "cheatMode"));
            assertEquals(20, Phone.state());
            assertEquals(Phone.text(1, (round == 0) ? 73 : 74), Phone.get("PopwwGame", "messageText"));
            assertEquals((round == 0) ? 10 : 1, Phone.integer("unlockedLevels"));
            Phone.waitState(6);
            Phone.settle();
        }
    }

    @Test
    public void i_confirmTunePlaysOnlyWithSoundOn() throws Exception {
        // On, because a_ answered the sound question with Yes.
        assertEquals(true, Phone.get("PopwwGame", "musicOn"));
        Phone.choose(4);
        final Player player = (Player)Phone.get("PopwwGame", "musicPlayer");
        assertNotNull("a MIDI player for the confirm tune", player);
        assertEquals("audio/midi", player.getContentType());
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(3);
        Phone.choose(12);
        assertEquals(false, Phone.get("PopwwGame", "musicOn"));
        // Clearing the player means the next check can only pass if the confirm does not create a
        // new one.
        Phone.set("PopwwGame", "musicPlayer", null);
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(4);
        assertNull("no tune with sound off", Phone.get("PopwwGame", "musicPlayer"));
        Phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void z_exitOpensOnNoAndYesSavesEndsTheMidletAndTheOptionsStay() throws Exception {
        final boolean vibration = (Boolean)Phone.get("PopwwGame", "vibrationOn");
        Phone.choose(7);
        assertEquals(6, Phone.integer("layoutIndex"));
        // The exit question opens on 27. SELECT on it closes the question without exiting.
        assertEquals("opens on No", 27, Phone.selected());
        Phone.press(Phone.SELECT);
        assertEquals(0, Phone.integer("layoutIndex"));
        Phone.exitAndRestart(home);
        // i_ switched music off, and the saved record is what puts the highlight on 30 after the
        // restart.
        assertEquals("the saved choice, sound off", 30, Phone.selected());
        assertEquals(vibration, Phone.get("PopwwGame", "vibrationOn"));
        assertEquals(false, Phone.get("PopwwGame", "subtitlesOn"));
        assertFalse((Boolean)Phone.get("PopwwGame", "musicOn"));
    }
}
