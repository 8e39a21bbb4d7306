/*
 * Drives the cutscene interpreter in PopwwGame one step at a time on byte scripts built here,
 * using its static fields and methods directly. load() puts the given segment bytes after one
 * leading zero into scriptBytes, run() starts a segment and sets scriptMode to 0, and step() calls
 * stepScript the given number of times. world() resets the player, camera, actor arrays, keys,
 * hint and level before each test, so no test sees another's actors. The asserts fix which opcode
 * sets which actor field and how many steps each wait holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The script interpreter's opcodes, waits and skip rules, run step by step on a script of the
 * test's own; the classes are used directly, beside the running emulator that supplies MIDP.
 */
public class ScriptRulesTest
{
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(Files.createTempDirectory("phone").toFile());
    }

    /**
     * Sprite 0 for the cutscene actors: animation 0 holds one frame, animation 1 runs two frames
     * of 2 ticks and ends, animation 2 walks 3 pixels a frame.
     */
    static Sprite sprite() {
        final byte[] bytes = { 0, 1, 2, 0, 0, 0, 0, 0, (byte)0xFF, 0, 0, (byte)0xFF, 1, 0, 2, 2, 0, 0, 2, 0, (byte)0x84, 1,
            1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 3, 0, 1, 0, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 2, 1, 3, 0, 0, 5 };
        final Sprite sprite = new Sprite();
        sprite.load(bytes, 0);
        return sprite;
    }

    static void load(final int... segments) {
        // Index 0 stays 0; the segments start at index 1.
        final byte[] script = new byte[1 + segments.length];
        for (int i = 0; i < segments.length; ++i) {
            // Each value is cut to a byte, so 255 is stored as -1.
            script[1 + i] = (byte)segments[i];
        }
        // Static, so it serves every later start until replaced.
        PopwwGame.scriptBytes = script;
    }

    static void run(final int segment) {
        PopwwGame.startScript(segment);
        // Set to 0 after startScript, whatever startScript left there.
        PopwwGame.scriptMode = 0;
    }

    static void step(final int times) {
        for (int i = 0; i < times; ++i) {
            PopwwGame.stepScript();
        }
    }

    @Before
    public void world() {
        PopwwGame.hudSprites = new Sprite[] { sprite(), sprite() };
        PopwwGame.cameraObject = new Actor();
        // Actor's static camera and player are the same objects as PopwwGame's fields.
        Actor.camera = PopwwGame.cameraObject;
        PopwwGame.playerActor = new Actor(0x40001, 0, 0, 0, null);
        Actor.player = PopwwGame.playerActor;
        PopwwGame.enemyActors = new Actor[8];
        PopwwGame.enemyCount = 0;
        PopwwGame.spriteActors = new Actor[8];
        PopwwGame.spriteCount = 0;
        PopwwGame.effectActors = new Actor[8];
        PopwwGame.effectCount = 0;
        // No key held and no hint pending (-1), so key presses and hints in a test start from a
        // known value.
        PopwwGame.prevKeys = 0;
        PopwwGame.pendingHint = -1;
        PopwwGame.currentLevel = 5;
        PopwwGame.levelId = 5;
    }

    @Test
    public void segmentsAreFoundByTheirLengthsAndEndWhenConsumed() {
        // A segment is a little-endian 16-bit length and that many bytes: segment 0 is 42 1 and
        // segment 1 is 43 3 7, so run(1) skips the 2 + 2 bytes of segment 0 to reach it.
        load(2, 0, 42, 1, 3, 0, 43, 3, 7);
        run(1);
        // Player flag 0x20000000 is set while a script runs and cleared when it ends.
        assertTrue((PopwwGame.playerActor.flags & 0x20000000) != 0);
        step(1);
        assertEquals("cmd 3 7: the subtitle", 7, PopwwGame.pendingHint);
        // The second step finds the segment used up and ends the script.
        step(1);
        assertFalse(PopwwGame.inScript);
        assertEquals(0, PopwwGame.playerActor.flags & 0x20000000);
    }

    @Test
    public void actorOpcodesPlaceFlagMoveAndAnimateTheSlots() {
        // One 48-byte segment run in a single step: 21 creates slot 0 with type 2, 23 sets the
        // facing bit and leaves the actor at 50, 60 shifted left by 8, 46 3 1 makes animation 1
        // plus variable 3 equal 2 for 27 0 1 3, 33 0 0 sets id 0, 24 clears the facing bit, and 21
        // 1 then 22 1 create and remove slot 1.
        load(48, 0, 21, 0, 2, 0, 10, 0, 20, 0, 0, 23, 0, 1, 0, 0, 0, 30, 0, 50, 0, 60, 0, 46, 3, 1, 27, 0, 1, 3,
            33, 0, 0, 24, 0, 1, 0, 0, 0, 21, 1, 0, 1, 0, 0, 0, 0, 0, 22, 1);
        run(0);
        step(1);
        final Actor actor = PopwwGame.scriptActors[0];
        assertEquals("type 2 is the palette", 2, actor.palette);
        assertEquals("drawn with sprite 0", 0x4000000, actor.flags & 0x4000000);
        assertEquals(50 << 8, actor.posX);
        assertEquals(60 << 8, actor.posY);
        assertEquals("anim 1 + var 3 is 2, then 33 sets the id alone", 0, actor.animationId);
        assertEquals("24 cleared the facing bit that 23 set", 0, actor.flags & 0x1);
        assertNull("22 removed slot 1", PopwwGame.scriptActors[1]);
    }

    @Test
    public void waitsHoldTheScriptForFramesOrUntilAnAnimationEnds() {
        // A 16-byte segment: 21 makes slot 0 with a last byte of 1, 41 0 waits for slot 0's
        // animation to end, 42 3 waits three steps and 43 3 9 posts hint 9.
        load(16, 0, 21, 0, 0, 0, 0, 0, 0, 0, 1, 41, 0, 42, 3, 43, 3, 9);
        run(0);
        step(1);
        assertEquals("waiting for the animation", -1, PopwwGame.pendingHint);
        // Four steps run the two frames of two ticks; after that the 42 3 wait holds through two
        // steps and the hint comes on the third.
        step(4);
        assertTrue(PopwwGame.scriptActors[0].animationFinished());
        step(2);
        assertEquals("still in the wait", -1, PopwwGame.pendingHint);
        step(1);
        assertEquals(9, PopwwGame.pendingHint);
    }

    @Test
    public void queueAnimationsPlayInTurnAndStopResetsTheMove() {
        // 25 0 1 2 queues animations 1 and then 2 on slot 0, 42 10 waits ten steps and 29 0 stops
        // slot 0.
        load(17, 0, 21, 0, 0, 0, 0, 0, 0, 0, 0, 25, 0, 1, 2, 42, 10, 29, 0);
        run(0);
        step(1);
        final Actor actor = PopwwGame.scriptActors[0];
        step(1);
        assertEquals(1, actor.animationId);
        step(4);
        assertEquals("then the second", 2, actor.animationId);
        // Animation 2 walks 3 pixels a frame, kept shifted left by 8, so two steps add 6 << 8.
        assertEquals(3 << 8, actor.speedX);
        final int x = actor.posX;
        step(2);
        assertEquals("walks by its speed", x + (6 << 8), actor.posX);
        // By the end of the ten-step wait 29 0 has run, clearing speedX and queueMode.
        step(3);
        assertEquals(0, actor.speedX);
        assertEquals(0, actor.queueMode);
    }

    @Test
    public void skipNeedsActorZeroAndTakesOverItsPlaceHanging() {
        // 43 3 1 posts a hint and 42 50 waits; 21 makes slot 0 at 100, 200; 25 0 63 255 queues on
        // it and 42 50 waits again.
        load(20, 0, 43, 3, 1, 42, 50, 21, 0, 0, 0, 100, 0, 200, 0, 0, 25, 0, 63, 255, 42, 50);
        run(0);
        step(1);
        // Key 0x20 comes while slot 0 does not exist yet, and the script keeps running.
        PopwwGame.prevKeys = 0x20;
        step(1);
        assertTrue("no actor 0 yet: no skip", PopwwGame.inScript);
        // Clearing scriptWait ends the first wait, so two steps reach slot 0's creation.
        PopwwGame.scriptWait = 0;
        PopwwGame.prevKeys = 0;
        step(2);
        // With slot 0 present, key 0x10000 ends the script and the player takes slot 0's place, 8
        // pixels higher, in action 27 with flag 0x80000, the hang seen in StoryTest.
        PopwwGame.prevKeys = 0x10000;
        step(1);
        assertFalse(PopwwGame.inScript);
        assertEquals(100 << 8, PopwwGame.playerActor.posX);
        assertEquals(200 - 8 << 8, PopwwGame.playerActor.posY);
        assertEquals(27, PopwwGame.playerActor.action);
        assertEquals(0x80000, PopwwGame.playerActor.flags & 0x80000);
    }
}
