/*
 * Checks collision and checkpoint rules on real levels, entering each through Phone.play once
 * every level is unlocked. Test a puts the player against the left wall of level 0, drops him from
 * two heights to compare fall damage and queries Actor.solidAt inside and outside the map. Test b
 * breaks a target, opens a gate and runs command 101 in level 2 before a checkpoint, then dies and
 * retries to see which of these last. Name order runs a before b, and a returns to the main menu
 * so b can start its level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the player rests on: walls, ledges and the map's edge, falls, and what a checkpoint
 * keeps.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldRulesTest
{
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(Files.createTempDirectory("phone").toFile());
        Phone.toMainMenu(false);
        Phone.unlockAll();
    }

    static void waitHealth(final Object p, final int health) throws Exception {
        Phone.waitFor("health " + health, new Phone.Check() {
            public boolean ok() throws Exception {
                return (Integer)Phone.get(p, "health") == health;
            }
        }, 4000);
    }

    /**
     * Landed means parameter 13 at 1 and no vertical speed.
     */
    static void waitLanding(final Object p) throws Exception {
        Phone.waitFor("the landing", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.param(p, 13) == 1 && (Integer)Phone.get(p, "speedY") == 0;
            }
        }, 4000);
    }

    @Test
    public void a_wallsStopHimOnlyLedgesAreGrabbedAndOutsideTheMapIsSolidAndLongFallsHurt() throws Exception {
        final Object p = Phone.play(0);
        Phone.put(30, 224);
        // From x 30 a 7-frame hold left ends at x 21, where the wall stops him.
        Phone.hold(Phone.LEFT, 7);
        assertEquals("against the left wall", 21, Phone.x(p));
        // UP by a plain wall jumps and lands instead of grabbing: back to action 1 at y 224.
        Phone.press(Phone.UP);
        waitLanding(p);
        assertEquals("a plain wall is not a ledge", 1, Phone.get(p, "action"));
        assertEquals(224, Phone.y(p));
        // x -5 left of the map and y 4000 below it both count as solid, an open point inside does
        // not.
        assertEquals(true, Phone.call("Actor", "solidAt", -5, 100));
        assertEquals(true, Phone.call("Actor", "solidAt", 100, 4000));
        assertEquals(false, Phone.call("Actor", "solidAt", 100, 100));
        // A drop from y 128 to the floor at 224, 96 pixels, leaves health at 64 and shakes the
        // screen; from 176, 48 pixels or three 16-pixel tiles, health stays 64.
        Phone.put(360, 128);
        waitHealth(p, 64);
        assertTrue("the screen shakes", Phone.integer("shakeTicks") > 0);
        Phone.put(360, 176);
        waitLanding(p);
        assertEquals("three tiles do not hurt", 64, Phone.get(p, "health"));
        Phone.quitToMainMenu();
    }

    @Test
    public void b_aCheckpointKeepsRemovedActorsAndStatesAndReplaysItsCommand() throws Exception {
        final Object p = Phone.play(2);
        // Actor 6 of level 2 is the gate; the SELECT at x 200 breaks the one target, so
        // targetCount falls to 0.
        final Object gate = Phone.actor(6);
        Phone.put(200, 224);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the target to break", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.integer("targetCount") == 0;
            }
        }, 3000);
        Phone.put(236, 224);
        Phone.hold(Phone.RIGHT, 6);
        Phone.waitFor("the gate", new Phone.Check() {
            public boolean ok() throws Exception {
                // The gate counts as open once its parameter 2 reaches 48.
                return Phone.param(gate, 2) == 48;
            }
        }, 3000);
        // Runs command 101 just before the checkpoint, which then holds it in scrollMode.
        Phone.call("PopwwGame", "runCommand", 101, 0);
        Phone.put(352, 224);
        Phone.hold(Phone.RIGHT, 4);
        Phone.waitFor("the checkpoint", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.integer("scrollTargetX") == 360 << 8;
            }
        }, 3000);
        assertEquals(101, Phone.integer("scrollMode"));
        // Dying and retrying brings back the checkpoint's state rather than the level's start.
        Phone.kill();
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(360, Phone.x(Phone.player()));
        assertNull("the broken target stays broken", Phone.actor(0x3000D));
        // Every solid zone left lies past x 300, since those before it were used up.
        for (int i = 0; i < Phone.integer("solidCount"); ++i) {
            final Object zone = java.lang.reflect.Array.get(Phone.get("PopwwGame", "solidActors"), i);
            assertTrue("the used triggers stay used", Phone.x(zone) > 300);
        }
        final Object respawned = Phone.actor(6);
        // The gate is a new object, yet its parameter 2 is 48 again because the saved command runs
        // once more.
        assertTrue(respawned != gate);
        assertEquals("the saved command opens the gate again", 48, Phone.param(respawned, 2));
    }
}
