import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real cMIDlet in MicroEmulator's headless mode, through the emulator's own MIDlet class
 * loader, sends keys through the emulator's display and reads the running game's statics.
 */
public final class Phone
{
    /**
     * Key codes as the game receives them. STAR and POUND are the character codes of '*' and '#'.
     */
    public static final int UP = -1;
    public static final int LEFT = -2;
    public static final int RIGHT = -5;
    public static final int DOWN = -6;
    public static final int SELECT = -20;
    public static final int SOFT_LEFT = -21;
    public static final int SOFT_RIGHT = -22;
    public static final int KEY_23 = -23;
    public static final int STAR = 42;
    public static final int POUND = 35;

    /**
     * Starts the game with its saved record kept under home (file RMS), and waits for the sound
     * question.
     */
    public static void start(final File home) throws Exception {
        // Set before the emulator starts, so the file RMS lives under home. A restart with the
        // same home reads back what was saved.
        System.setProperty("user.home", home.getAbsolutePath());
        // Paths are relative to the working directory.
        Headless.main(new String[] { "--device", "device/device.xml", "--rms", "file", new File("target/popww.jad").getAbsolutePath() });
        waitFor("the sound question", new Check() {
            public boolean ok() throws Exception {
                // Layout 7 on state 6 is the sound question.
                return state() == 6 && get("PopwwGame", "layoutIndex").equals(7);
            }
        }, 30000);
        settle();
    }

    public interface Check
    {
        boolean ok() throws Exception;
    }

    public static void waitFor(final String what, final Check check, final long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        // The check runs at least once before any timeout. The failure message includes the
        // current state.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            }
            Thread.sleep(20);
        }
    }

    public static void waitState(final int state) throws Exception {
        waitFor("state " + state, new Check() {
            public boolean ok() throws Exception {
                return state() == state;
            }
        }, 15000);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Waits until the game's loop has begun n more frames (it stamps lastFrameTime at each), or
     * has ended.
     */
    public static void frames(final int n) throws Exception {
        for (int i = 0; i < n; ++i) {
            final Object stamp = get("PopwwGame", "lastFrameTime");
            waitFor("a frame", new Check() {
                public boolean ok() throws Exception {
                    // The stamp is boxed, hence equals. State 0 also counts, so this never hangs
                    // once the MIDlet has ended.
                    return !get("PopwwGame", "lastFrameTime").equals(stamp) || state() == 0;
                }
            }, 15000);
        }
    }

    /**
     * Presses a key once the game takes keys, for a whole frame, and releases it.
     */
    public static void press(final int key) throws Exception {
        // Two frames, so the key is down across at least one whole frame.
        hold(key, 2);
    }

    /**
     * Holds a key for n frames, from when the game takes keys.
     */
    public static void hold(final int key, final int frames) throws Exception {
        // settle first, or the input lock would eat the press. The frame after release lets the
        // next press of the same key count as new.
        settle();
        display().keyPressed(key);
        frames(frames);
        display().keyReleased(key);
        frames(1);
    }

    /**
     * Waits for the next frame and out the input lock a screen sets (10 frames).
     */
    public static void settle() throws Exception {
        // One frame first, so a lock set by a screen that just opened is seen before it is
        // checked.
        frames(1);
        waitFor("the game to take keys", new Check() {
            public boolean ok() throws Exception {
                return integer("inputLock") == 0;
            }
        }, 15000);
    }

    public static Class<?> type(final String name) throws Exception {
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    private static Field field(final Class<?> type, final String name) throws Exception {
        // Only fields declared on this exact class, private ones included. Inherited fields are
        // not found.
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static Object get(final String type, final String name) throws Exception {
        return field(type(type), name).get(null);
    }

    public static void set(final String type, final String name, final Object value) throws Exception {
        field(type(type), name).set(null, value);
    }

    public static Object get(final Object object, final String name) throws Exception {
        // Looks on the runtime class of the object.
        return field(object.getClass(), name).get(object);
    }

    public static void set(final Object object, final String name, final Object value) throws Exception {
        field(object.getClass(), name).set(object, value);
    }

    public static Object call(final String type, final String name, final Object... args) throws Exception {
        // Static methods only. The first match on name and argument count wins, so overloads with
        // the same count are ambiguous. Boxed arguments are unboxed by invoke.
        for (final Method method : type(type).getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static int state() throws Exception {
        return (Integer)get("PopwwGame", "gameState");
    }

    public static int integer(final String name) throws Exception {
        return (Integer)get("PopwwGame", name);
    }

    public static Object player() throws Exception {
        return get("PopwwGame", "playerActor");
    }

    public static String text(final int table, final int id) throws Exception {
        return (String)call("Strings", "get", table, id);
    }

    /**
     * The id of the menu item the highlight rests on.
     */
    public static int selected() throws Exception {
        final Object layout = get("PopwwGame", "currentLayout");
        // The low 16 bits of a layout entry are the item's id: 0x12340007 & 0xFFFF is 7.
        return Array.getInt(layout, integer("selectedItem")) & 0xFFFF;
    }

    /**
     * Moves the highlight to the item with text id and chooses it.
     */
    public static void choose(final int id) throws Exception {
        // Up to 12 downs, relying on wrap. It fails rather than choose the wrong item.
        for (int i = 0; i < 12 && selected() != id; ++i) {
            press(DOWN);
        }
        if (selected() != id) {
            throw new AssertionError("no menu item " + id);
        }
        press(SELECT);
    }

    /**
     * Answers the sound question and passes "press any key", up to the main menu.
     */
    public static void toMainMenu(final boolean sound) throws Exception {
        // 29 answers Yes to sound and 30 answers No.
        choose(sound ? 29 : 30);
        waitState(5);
        press(SELECT);
        waitFor("the main menu", new Check() {
            public boolean ok() throws Exception {
                return state() == 6 && integer("layoutIndex") == 0;
            }
        }, 5000);
        settle();
    }

    /**
     * The key sequence of the unlock-all mode, on the main menu.
     */
    public static void unlockAll() throws Exception {
        press(STAR);
        press(POUND);
        press('1');
        press('3');
        waitState(6);
        settle();
    }

    /**
     * From the main menu: Story, Select level, the level's chapter and the level; presses the
     * key that starts it.
     */
    public static void playLevel(final int level) throws Exception {
        choose(1);
        choose(8);
        if (state() == 11) {
            // The chapter screen holds three levels per page: level 5 is on page 5 / 3 = 1. Each
            // step is skipped when its screen does not appear.
            while (integer("pageIndex") != level / 3) {
                press(DOWN);
            }
            press(SELECT);
        }
        if (state() == 12) {
            while (integer("currentLevel") != level) {
                press(DOWN);
            }
            press(SELECT);
        }
        pressAnyKey(15);
    }

    /**
     * Plays a level until its opening cutscene, if any, is over; returns the player.
     */
    public static Object play(final int level) throws Exception {
        playLevel(level);
        // Returns at once when the level has no opening cutscene.
        waitScript(false);
        settle();
        return player();
    }

    /**
     * Waits for the loading state's "press any key" and presses it.
     */
    public static void pressAnyKey(final int loading) throws Exception {
        waitFor("press any key", new Check() {
            public boolean ok() throws Exception {
                return state() == loading && integer("stateTimer") > 14;
            }
        }, 15000);
        press(SELECT);
        waitState(16);
    }

    public static void waitScript(final boolean running) throws Exception {
        waitFor("a cutscene " + (running ? "to start" : "to end"), new Check() {
            public boolean ok() throws Exception {
                return (Boolean)get("PopwwGame", "inScript") == running;
            }
        }, 20000);
    }

    /**
     * From play (or its end banner): Quit, then back to the main menu.
     */
    public static void quitToMainMenu() throws Exception {
        // On an end banner SOFT_LEFT leaves. Otherwise SOFT_RIGHT opens the pause menu, and item
        // 24 quits.
        if (integer("endState") != 0) {
            press(SOFT_LEFT);
        }
        else {
            press(SOFT_RIGHT);
            choose(24);
        }
        toMainMenu();
    }

    public static void toMainMenu() throws Exception {
        // At most 20 backs, then it settles whatever screen it reached.
        for (int i = 0; i < 20 && (state() != 6 || integer("layoutIndex") != 0); ++i) {
            press(SOFT_LEFT);
        }
        settle();
    }

    /**
     * Takes all the player's health away and waits for the dead banner.
     */
    public static void kill() throws Exception {
        call("PopwwGame", "runCommand", 241, 100);
        waitFor("the dead banner", new Check() {
            public boolean ok() throws Exception {
                return integer("endState") == 1;
            }
        }, 8000);
        settle();
    }

    /**
     * From a completed level: through its story pages to the results, and past them.
     */
    public static void throughResults() throws Exception {
        waitState(18);
        // Presses through the story pages, then once more past the results.
        while (state() == 18) {
            press(SELECT);
        }
        press(SELECT);
    }

    /**
     * Exit, Yes: the MIDlet saves and ends; then the phone starts it again.
     */
    public static void exitAndRestart(final File home) throws Exception {
        choose(7);
        choose(26);
        waitFor("the MIDlet to be destroyed", new Check() {
            public boolean ok() {
                return !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("cMIDlet");
            }
        }, 10000);
        // Same home, so the new start reads the record saved on exit.
        start(home);
    }

    public static int x(final Object actor) throws Exception {
        // Positions are fixed point with 8 fraction bits. >> 8 rounds down: 107775 gives 420, and
        // -1 gives -1.
        return (Integer)get(actor, "posX") >> 8;
    }

    public static int y(final Object actor) throws Exception {
        return (Integer)get(actor, "posY") >> 8;
    }

    /**
     * Puts the player at x, y (pixels) standing still.
     */
    public static void put(final int x, final int y) throws Exception {
        // Zeroed speeds and action 1 leave him standing. The four frames let the game react at the
        // new spot before returning.
        final Object player = player();
        set(player, "posX", x << 8);
        set(player, "posY", y << 8);
        set(player, "speedX", 0);
        set(player, "speedY", 0);
        set(player, "action", 1);
        set(player, "flags", (Integer)get(player, "flags") & ~0x80000);
        frames(4);
    }

    /**
     * The first actor of a kind in the sprite, effect or solid list, or null.
     */
    public static Object actor(final int kind) throws Exception {
        // Searches in this order and returns the first match. Only slots below each list's count
        // are read, and null slots are skipped.
        final String[][] lists = { { "spriteActors", "spriteCount" }, { "effectActors", "effectCount" }, { "solidActors", "solidCount" } };
        for (final String[] list : lists) {
            final Object actors = get("PopwwGame", list[0]);
            for (int i = 0; i < integer(list[1]); ++i) {
                final Object actor = Array.get(actors, i);
                if (actor != null && (Integer)get(actor, "kind") == kind) {
                    return actor;
                }
            }
        }
        return null;
    }

    public static int param(final Object actor, final int index) throws Exception {
        return ((int[])get(actor, "params"))[index];
    }
}
