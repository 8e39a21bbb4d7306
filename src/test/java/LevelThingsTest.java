/*
 * Each test enters a story level through Phone.play, places the player with Phone.put and then
 * polls the game's statics and actor fields until an expected value appears. Phone.put writes
 * pixel coordinates into 8.8 fixed-point fields, so put(420, 224) stores posX 107520. All tests
 * share one emulator that is started once, with unlock-all already switched on. The per-test quit
 * hands the menu back in the same state for the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What lives in the story levels, each tried where a level holds it. The unlock-all mode opens
 * the levels; every test starts on the main menu and returns there.
 */
public class LevelThingsTest
{
    /**
     * A fresh temporary home leaves no saved record, so the sound question appears.
     * toMainMenu(false) chooses item 30 on it. unlockAll must follow it, because its key sequence
     * is typed on the main menu.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(Files.createTempDirectory("phone").toFile());
        Phone.toMainMenu(false);
        Phone.unlockAll();
    }

    /**
     * JUnit runs this after every test, including failed ones. quitToMainMenu presses SOFT_LEFT on
     * an end banner, otherwise opens the pause menu and chooses item 24. It then backs out to
     * layout 0 of state 6.
     */
    @After
    public void quit() throws Exception {
        Phone.quitToMainMenu();
    }

    /**
     * Caps the wait at 6 seconds. Phone.waitFor polls every 20 ms and throws an AssertionError
     * that names the awaited event and the current state.
     */
    static void waitUntil(final String what, final Phone.Check check) throws Exception {
        Phone.waitFor(what, check, 6000);
    }

    @Test
    public void enemyComesAtThePlayerHurtsHimAndFallsToStrikes() throws Exception {
        final Object p = Phone.play(0);
        // Searches the sprite, effect and solid lists in that order and returns null if no actor
        // of this kind exists.
        final Object enemy = Phone.actor(0x70002);
        Phone.put(420, 224);
        // Zeroing the stamp first means the later check of a value above 0 can only pass if the
        // blow itself stamped a vibration.
        Phone.set("PopwwGame", "vibrationOn", true);
        Phone.set("PopwwGame", "lastVibrateTime", 0L);
        waitUntil("a blow", new Phone.Check() {
            public boolean ok() throws Exception {
                return (Integer)Phone.get(p, "health") < 100;
            }
        });
        assertEquals("he came", true, Phone.x(enemy) < 500);
        // The wait ended as soon as health fell below 100, so an exact 90 shows that a single blow
        // took 10.
        assertEquals(90, Phone.get(p, "health"));
        assertTrue("the phone vibrated", (Long)Phone.get("PopwwGame", "lastVibrateTime") > 0);
        Phone.press(Phone.RIGHT);
        // Stops early once enemyCount reaches 0. Four strikes is the limit, each followed by 4
        // frames.
        for (int i = 0; i < 4 && Phone.integer("enemyCount") > 0; ++i) {
            Phone.press(Phone.SELECT);
            Phone.frames(4);
        }
        waitUntil("the enemy to fall", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.integer("enemyCount") == 0;
            }
        });
        assertEquals(1, Phone.integer("hitCount"));
        assertEquals(21, Phone.integer("hintId"));
    }

    @Test
    public void spikesAndBladesHurtAndAPotionHeals() throws Exception {
        final Object p = Phone.play(1);
        Phone.put(168, 224);
        // The health waits use exact values, so the spikes, blade and potion are each checked by
        // the precise health they leave.
        waitUntil("the spikes", new Phone.Check() {
            public boolean ok() throws Exception {
                return (Integer)Phone.get(p, "health") == 85;
            }
        });
        Phone.put(312, 224);
        waitUntil("the blade", new Phone.Check() {
            public boolean ok() throws Exception {
                return (Integer)Phone.get(p, "health") == 75;
            }
        });
        Phone.put(350, 224);
        Phone.hold(Phone.RIGHT, 4);
        waitUntil("the potion", new Phone.Check() {
            public boolean ok() throws Exception {
                return (Integer)Phone.get(p, "health") == 100;
            }
        });
        // No actor of kind 19 remains in any of the three lists.
        assertNull(Phone.actor(19));
    }

    @Test
    public void triggerOpensTheGateWithTheCameraOnItAndATargetLeavesAnEnergyOrb() throws Exception {
        final Object p = Phone.play(2);
        final Object gate = Phone.actor(6);
        Phone.put(200, 224);
        // Field.get returns the live array, so writing element 5 changes the player's own param 5
        // directly.
        final int[] energy = (int[])Phone.get(p, "params");
        energy[5] = 50;
        Phone.press(Phone.SELECT);
        Phone.frames(4);
        Phone.hold(Phone.RIGHT, 4);
        // Param 5 was set to 50, so reaching 75 shows the orb added 25. This check reads the
        // player through Phone.player instead of p.
        waitUntil("the orb", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.param(Phone.player(), 5) == 75;
            }
        });
        assertEquals(0, Phone.integer("targetCount"));
        assertEquals(1, Phone.integer("hitCount"));
        assertEquals(43, Phone.integer("hintId"));
        Phone.put(236, 224);
        // keyPressed without a release keeps RIGHT down for the whole wait, unlike hold, which
        // releases after a fixed number of frames.
        Phone.display().keyPressed(Phone.RIGHT);
        waitUntil("the gate to move", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.get("PopwwGame", "cameraTarget") == gate;
            }
        });
        Phone.display().keyReleased(Phone.RIGHT);
        waitUntil("the gate to open", new Phone.Check() {
            public boolean ok() throws Exception {
                // The gate's param 1 must reach 48 and the camera must be released in the same
                // poll.
                return Phone.param(gate, 1) == 48 && Phone.get("PopwwGame", "cameraTarget") == null;
            }
        });
        Phone.put(310, 224);
        Phone.hold(Phone.RIGHT, 14);
        assertTrue("through the gate", Phone.x(p) > 340);
    }

    @Test
    public void platformStartsOnItsCommandAndCarriesThePlayerFromFloorToFloor() throws Exception {
        final Object p = Phone.play(5);
        final Object platform = Phone.actor(10);
        Phone.frames(4);
        // After 4 frames with no command, the platform is still at its start, x 168.
        assertEquals("waits for its command", 168, Phone.x(platform));
        Phone.put(120, 224);
        waitUntil("the platform to start", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.x(platform) > 168;
            }
        });
        Phone.put(140, 224);
        // Uses a 15-second cap instead of waitUntil's 6 seconds, since the platform must first
        // travel back to the floor's edge.
        Phone.waitFor("the platform to take him at the floor's edge", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.get(p, "carrier") == platform;
            }
        }, 15000);
        final int x = Phone.x(p);
        final int start = Phone.x(platform);
        Phone.frames(6);
        // Compares the two displacements as doubles with a tolerance of 2. For example, if the
        // platform moved 12 px, the player may have moved 10 to 14.
        assertEquals("carried", Phone.x(platform) - start, Phone.x(p) - x, 2);
        assertTrue(Phone.x(p) != x);
        // Equal y means he rides on the platform's top rather than falling through it.
        assertEquals(Phone.y(platform), Phone.y(p));
        Phone.display().keyPressed(Phone.RIGHT);
        Phone.waitFor("the platform's front", new Phone.Check() {
            public boolean ok() throws Exception {
                // Walks him at least 20 px ahead of the platform's x so he can step off when it
                // stops.
                return Phone.x(p) - Phone.x(platform) >= 20;
            }
        }, 5000);
        Phone.display().keyReleased(Phone.RIGHT);
        Phone.waitFor("the far end", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.x(platform) == 264;
            }
        }, 15000);
        Phone.hold(Phone.RIGHT, 10);
        assertTrue("walked off onto the far floor", Phone.x(p) > 290);
        assertEquals(224, Phone.y(p));
        assertEquals(1, Phone.param(p, 13));
        // Command 102 with argument 0 is expected to halt the platform. The next lines confirm it
        // stays put over 4 frames.
        Phone.call("PopwwGame", "runCommand", 102, 0);
        final int stopped = Phone.x(platform);
        Phone.frames(4);
        assertEquals("stopped by its command", stopped, Phone.x(platform));
    }

    @Test
    public void barsSwingFromOneToTheNextAndACameraZoneShowsItsPoint() throws Exception {
        final Object p = Phone.play(3);
        Phone.put(100, 224);
        waitUntil("the free camera", new Phone.Check() {
            public boolean ok() throws Exception {
                return (Boolean)Phone.get("PopwwGame", "freeCamera");
            }
        });
        // freeCamX is fixed-point: 400 << 8 is 102400.
        assertEquals(400 << 8, Phone.integer("freeCamX"));
        Phone.waitFor("the view at the zone's point", new Phone.Check() {
            public boolean ok() throws Exception {
                // -(300 << 8) is -76800, so the view has to pan to pixel -300 or beyond.
                return (Integer)Phone.get(Phone.get("PopwwGame", "cameraObject"), "posX") <= -(300 << 8);
            }
        }, 15000);
        Phone.put(140, 224);
        // Read straight after put, whose 4 frames are already enough to leave the zone.
        assertEquals("the camera follows him again", false, Phone.get("PopwwGame", "freeCamera"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.UP);
        waitUntil("the first bar", new Phone.Check() {
            public boolean ok() throws Exception {
                // grabbed and grabTarget are statics on Actor, not fields of the player.
                return Phone.get("Actor", "grabbed") != null;
            }
        });
        assertEquals(152, Phone.x(p));
        assertNotNull("the next bar is within a jump", Phone.get("Actor", "grabTarget"));
        Phone.press(Phone.UP);
        waitUntil("the next bar", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.x(p) == 200 && (Integer)Phone.get(p, "action") == 27;
            }
        });
        Phone.press(Phone.DOWN);
        waitUntil("the drop into the pit", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.integer("endState") == 1;
            }
        });
        // Waits out the input lock so that @After's quit presses are taken on the dead banner.
        Phone.settle();
    }

    @Test
    public void itemsFillTheSlotsAndCountAndAHintStoneShowsItsTextAndSubtitle() throws Exception {
        final Object p = Phone.play(0);
        Phone.put(110, 224);
        waitUntil("the hint", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.integer("hintId") == 87;
            }
        });
        // A hint stone with subtitles on sets overlayId to 1. Off the stone, it returns to -1.
        assertEquals("subtitles on: its overlay", 1, Phone.integer("overlayId"));
        Phone.put(180, 200);
        waitUntil("the overlay to clear", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.integer("overlayId") == -1;
            }
        });
        Phone.set("PopwwGame", "subtitlesOn", false);
        Phone.put(120, 224);
        // Checked right after put's 4 frames on the same stone. With subtitles off, the overlay
        // stays at -1.
        assertEquals("subtitles off: no overlay", -1, Phone.integer("overlayId"));
        // Restored so that later tests see subtitles on again.
        Phone.set("PopwwGame", "subtitlesOn", true);
        Phone.put(330, 224);
        Phone.hold(Phone.RIGHT, 6);
        waitUntil("the item", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.integer("collectedCount") == 1;
            }
        });
        assertEquals(0, Phone.get("Actor", "itemTop"));
        assertEquals(2, Array.getInt(Phone.get("Actor", "items"), 0));
        // Masks the player's flags so that only the 0x40000 bit is compared.
        assertEquals("item 2 arms him", 0x40000, (Integer)Phone.get(p, "flags") & 0x40000);
    }

    @Test
    public void unlockAllStarRefillsAndKey23CompletesTheLevel() throws Exception {
        final Object p = Phone.play(4);
        // Lowers health and param 5 first, so that STAR's refill to 100 is visible.
        Phone.set(p, "health", 30);
        ((int[])Phone.get(p, "params"))[5] = 10;
        Phone.press(Phone.STAR);
        assertEquals(100, Phone.get(p, "health"));
        assertEquals(100, Phone.param(p, 5));
        Phone.press(Phone.KEY_23);
        // Waits for state 18, presses SELECT until it is left, then once more to pass the results.
        Phone.throughResults();
        assertEquals("the next level, its bonus intro already seen", 15, Phone.state());
        // 15 is the loading state that pressAnyKey waits on, and 16 follows it. The level is then
        // left running for @After to quit.
        Phone.pressAnyKey(15);
        Phone.settle();
    }
}
