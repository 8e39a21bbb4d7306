/*
 * Runs a whole MIDP game on one full-screen canvas whose own thread plays the intro, loads the
 * resource packs and then paces a loop at about 14 frames per second. Each frame calls repaintNow,
 * so paint does both the logic and the drawing by dispatching on gameState to one update-and-draw
 * method per screen. Nearly all state lives in static fields shared by paint, the key callbacks
 * and that loop, and menus come from the stateLayouts rows plus a small stack saved by pushState
 * and restored by popState. A level is read from packed resource files into tile images, scrolled
 * through a 12 × 13 tile ring in backBuffer by scrollView and blitView, populated by spawnActors
 * into per-layer actor lists, and can run cutscene bytecode through startScript and stepScript.
 * Options, unlocks, timed-run progress and best scores persist in a single record written and read
 * by saveLoadRecord.
 */
import com.telrivia.fullscreen.game.GAMECANVAS;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The constructor makes the canvas current and starts a thread on run(), so the instance drives
 * itself. Every field and nearly every method is static and acts as one global game state, so only
 * one instance is meaningful.
 */
public final class PopwwGame extends GAMECANVAS implements Runnable
{
    /**
     * Shared random source for the intro stars, rain drops, sparks and particles.
     */
    public static Random random;
    public static String appVersion;
    private static String versionKey;
    /**
     * Name of the record store that saveLoadRecord opens, creating it on first use.
     */
    private static String recordStoreName;
    /**
     * Three texts drawn one after another by drawAboutScreen, picked by levelCursor 0, 1 and 2
     * during runIntro.
     */
    private static String[] aboutTexts;
    /**
     * Selects the branch in paint: 1 intro, 2 about, 4 loading bar, 5 splash, 6 menu, 7 best
     * scores, 8 level intro, 9 help, 10 credits, 11 chapter select, 12 stage select, 14 timed
     * load, 15 level load, 16 play, 17 pause, 18 story, 19 results, 20 and 21 messages, 22 the
     * closing sequence. Setting it to 0 ends the run loop.
     */
    public static int gameState;
    /**
     * State that showMessage hands control back to once its message is dismissed or times out.
     */
    public static int nextState;
    /**
     * Frames spent in the current screen. Most screens compose their static part into backBuffer
     * only when it reaches 1, so resetting it to 0 (or to 1 after the increment) forces that
     * redraw; some transitions start it at -1 so the first increment yields 0.
     */
    public static int stateTimer;
    /**
     * Set by requestRedraw; the next refreshScreen makes this canvas current again before
     * repainting.
     */
    public static boolean needsDisplayRefresh;
    /**
     * Set by hideNotify and cleared by showNotify; while set the run loop only yields and paint
     * returns right after updating the key edges.
     */
    public static boolean paused;
    /**
     * Guards paint against re-entry while a frame is still being processed.
     */
    public static boolean painting;
    /**
     * Intro logo, drawn once at introTick 19 and set to null when the intro ends.
     */
    public static Sprite logoSprite;
    public static Sprite titleSprite;
    /**
     * Small font sprite used for corner labels, page counters and loading prompts; its palette
     * field is set before each draw.
     */
    public static Sprite textSprite;
    /**
     * Main text sprite for menu items, titles, messages and results; callers set palette before
     * each draw to pick the colour.
     */
    public static Sprite menuSprite;
    /**
     * Four slots from /s0: 0 is drawn at y 82 on the loading and splash screens and at y 4 on the
     * menu backdrop, 1 provides the HUD frames and modules, 2 provides frames 0 and 1 drawn at the
     * top and bottom of many screens and frame 3 for the pause panel, and 3 stays null except
     * while a story or ending picture is drawn.
     */
    public static Sprite[] stageSprites;
    /**
     * Per-level tile sprites: 0 skin, 1 back, 2 light. Each slot is set to null once the images
     * built from it exist.
     */
    public static Sprite[] tileSprites;
    /**
     * Eighteen sprites from /s2, prerendered at load so their raw data can be freed; index 0 gets
     * nine palettes, 9 supplies item icons and page arrows, 15 the animated item icon.
     */
    public static Sprite[] hudSprites;
    /**
     * Also published as Actor.camera. Its posX and posY are the world-to-screen offset in 1/256
     * pixel, so after clamping they are zero or negative; drawWorld eases them toward camOffsetX
     * and camOffsetY.
     */
    public static Actor cameraObject;
    /**
     * The single player actor, created once with kind 262145, also published as Actor.player and
     * re-added to the lists on every spawn.
     */
    public static Actor playerActor;
    /**
     * Key bits that must arrive in this order, each within 2 seconds of the last, to toggle
     * cheatMode; through mapKey they are '*', '#', '1' and '3'.
     */
    private static int[] comboKeys;
    /**
     * Position reached so far in comboKeys.
     */
    private static int comboIndex;
    private static long lastComboTime;
    /**
     * Enables the refill and instant-complete keys during play and grants every unlock; it
     * persists only through the unlock fields it changes.
     */
    private static boolean cheatMode;
    /**
     * 0 while play goes on, 1 after the player's action 9 animation has finished, 2 when the
     * timed-mode clock reaches zero; any nonzero value shows the end panel and stops the elapsed
     * counter.
     */
    public static int endState;
    /**
     * Multiplies the frame period in run: 1 gives 1000 / 14 = 71 ms per frame, 2 gives 142 ms.
     */
    public static int speedScale;
    /**
     * Actor the camera follows instead of the player when non-null; it is then kept horizontally
     * centred.
     */
    public static Actor cameraTarget;
    public static boolean subtitlesOn;
    /**
     * Redraw request bits whose meaning depends on the current screen; -1 asks for everything to
     * be redrawn, and most screens clear it after drawing.
     */
    public static int drawFlags;
    /**
     * Menu rows: element 0 is the title text id, elements 1 to length-3 are item ids and the last
     * two are the actions for the left and right corner keys. Id 38 means no title or no corner
     * action. Bit 0x10000 on an item shows it greyed and blocks activation; bit 0x20000 hides it.
     */
    public static int[][] stateLayouts;
    /**
     * Path of the pack opened by loadResourceFile; readResource reopens it when entries were not
     * preloaded.
     */
    public static String resourcePath;
    public static int resourceCount;
    /**
     * Start offset of each entry relative to the end of the header; entry i ends where entry i + 1
     * starts, so the last offset only closes the previous entry.
     */
    public static int[] resourceOffsets;
    /**
     * Preloaded entry bytes, or null when the pack was opened without preloading.
     */
    public static byte[][] resourceData;
    /**
     * Whether playSoundEffect may start music; persisted at record byte 0.
     */
    public static boolean musicOn;
    /**
     * Whether playSoundEffect(-1) vibrates; persisted at record byte 2.
     */
    public static boolean vibrationOn;
    /**
     * Five in-memory music streams from /d2 entries 6 to 10, rewound and replayed by
     * playSoundEffect ids 0 to 4.
     */
    public static ByteArrayInputStream[] musicStreams;
    public static Player musicPlayer;
    /**
     * Time of the last vibration; playSoundEffect(-1) waits 500 ms between vibrations.
     */
    public static long lastVibrateTime;
    /**
     * Only index 2 is passed to Manager.createPlayer.
     */
    public static String[] mimeTypes;
    /**
     * Frame counter advanced by run while Actor.frozen is false; drives blinking and item
     * animation, and is saved and restored with a checkpoint.
     */
    public static int frameTick;
    /**
     * Start time of the current frame; loaders reset it so waitUntil measures from the end of
     * loading.
     */
    public static long lastFrameTime;
    public static boolean skipFrame;
    /**
     * Set only for the duration of paint, so drawing helpers that use it must be called from
     * inside paint.
     */
    public static Graphics screenGraphics;
    /**
     * Intro frame counter, starting at -1; runIntro advances it to 118.
     */
    public static int introTick;
    /**
     * One colour per band drawn by drawStars; later bands are drawn over earlier ones.
     */
    public static int[] starPalette;
    /**
     * Eight bands of twenty lines, each line with a left and a right inset: 8 × 20 × 2 = 320
     * entries.
     */
    public static int[] starPositions;
    /**
     * Loading steps done, or -1 when not loading; advanceLoad only counts and repaints while it is
     * not negative, and 47 steps fill the bar.
     */
    public static int loadProgress;
    /**
     * Number of bar cells already lit, so drawLoadingBar paints only the new ones.
     */
    public static int barProgress;
    /**
     * Saved gameState per stack entry; with the two arrays below it holds at most eight nested
     * screens.
     */
    public static int[] stateStack;
    public static int[] stateSubStack;
    public static int[] stateFlagStack;
    /**
     * Index of the top stack entry, -1 when the stack is empty.
     */
    public static int stackTop;
    public static int layoutIndex;
    /**
     * 1-based index into currentLayout of the highlighted item.
     */
    public static int selectedItem;
    public static int[] currentLayout;
    /**
     * Items not hidden in currentLayout; used to centre the list vertically.
     */
    public static int itemCount;
    /**
     * Items neither hidden nor greyed; zero disables cursor movement, cursor drawing and item
     * activation.
     */
    public static int selectableCount;
    /**
     * Cursor blink counter: palettes 9 and 10 alternate every four ticks.
     */
    public static int blinkTick;
    /**
     * Inclusive range shared with levelCursor by the level intro viewer, the help pages and,
     * during runIntro, the about texts.
     */
    public static int minLevel;
    public static int maxLevel;
    public static int levelCursor;
    /**
     * Whether the level intro under the cursor may be shown; cleared when its bit in
     * Actor.unlockedFlags is missing.
     */
    private static boolean levelUnlocked;
    /**
     * Credits line y positions in pixels from the top of the credits, or -1 for lines that only
     * add spacing.
     */
    public static int[] scrollLineY;
    /**
     * Credits loop length in pixels, always a multiple of 16.
     */
    public static int scrollHeight;
    /**
     * Current credits scroll position in pixels within scrollHeight.
     */
    public static int scrollOffset;
    /**
     * Last 8-pixel credits row drawn into the ring, -1 to force the next row.
     */
    public static int scrollLastRow;
    /**
     * Slot counter over the 24 eight-pixel strips of the 192-pixel credits ring.
     */
    public static int scrollRowCounter;
    /**
     * Credits scroll speed in 1/256 pixel per frame, eased toward 512 or 2048.
     */
    public static int scrollSpeed;
    /**
     * Number of story levels the player may pick, kept between 1 and 10.
     */
    public static int unlockedLevels;
    /**
     * Story level being played or selected, 0 to 9; also the index into bestScores and the
     * threshold tables.
     */
    public static int currentLevel;
    /**
     * Last chapter page reachable; each page holds three levels.
     */
    public static int maxPageIndex;
    public static int pageIndex;
    /**
     * Frames of live, non-script play in the current level; results subtract a tenth of it.
     */
    public static int elapsedCounter;
    /**
     * Per-level counters reset by applySaveFlags(2) and turned into the score by
     * updateLevelResults.
     */
    public static int collectedCount;
    public static int hitCount;
    public static int deathCount;
    public static int levelScore;
    /**
     * Best score per story level, persisted at record bytes 24 to 63.
     */
    public static int[] bestScores;
    /**
     * Per-level score limits: below warriorThresholds gives rank text 107, below masterThresholds
     * 108, otherwise 109. Each master value is 500 above its warrior value.
     */
    public static short[] warriorThresholds;
    public static short[] masterThresholds;
    /**
     * Whether play runs the timed stage sequence on map 10 instead of a story level.
     */
    public static boolean timedMode;
    /**
     * Highest timed stage the player may continue past, kept between 1 and 15; the closing
     * sequence raises it to 15.
     */
    public static int unlockCap;
    /**
     * Current timed stage, 1 to 15; also selects which spawn group spawnActors creates.
     */
    public static int levelProgress;
    /**
     * Phase of a timed stage: 0 intro, 1 play, 2 results, 3 ending after stage 15.
     */
    public static int subState;
    /**
     * Frame counter inside the current timed phase; during play it counts down the stage-cleared
     * message.
     */
    public static int subTimer;
    /**
     * Health, energy, clock and score carried from one timed stage to the next and persisted so a
     * run can be continued.
     */
    public static int savedHealth;
    public static int savedEnergy;
    public static int savedTime;
    public static int savedScore;
    /**
     * Timed clock, lowered by one per frame; the display treats 10 as one second, so 600 shows as
     * 1:00.
     */
    public static int timeRemaining;
    /**
     * Score of the current timed run; bestTotal keeps the highest ever reached.
     */
    public static int totalScore;
    public static int bestTotal;
    /**
     * Timed-mode hit counter; each hit is worth 100 points at the results.
     */
    public static int bonusPoints;
    /**
     * Seconds left at the timed results, one tenth of timeRemaining.
     */
    public static int timeBonus;
    public static int levelPoints;
    /**
     * Makes the next story play frame clear the screen and redraw the whole HUD.
     */
    public static boolean clearBackground;
    /**
     * Index into textIds, storyPageCounts and storyPictureIds, or -1 when the level has no story.
     */
    public static int storyIndex;
    public static int storyPage;
    /**
     * First story text per story index; page p of index s is text textIds[s] + p.
     */
    public static final int[] textIds;
    public static final int[] storyPageCounts;
    public static final int[] storyPictureIds;
    /**
     * Whether the last results beat the stored best score.
     */
    public static boolean newRecord;
    private static String messageText;
    /**
     * Display time in ms; a negative value selects the full-screen message that waits for a key.
     */
    private static long messageDuration;
    /**
     * Time the message first appeared, -1 until its first frame.
     */
    private static long messageStart;
    /**
     * HUD redraw bits: 0x1 top bar, 0x2 hint text, 0x10000 bottom panel, 0x20000 health bar,
     * 0x40000 energy bar, 0x80000 power-up icon. -1 redraws all; drawHud clears it at the end of
     * each call.
     */
    public static int dirtyFlags;
    /**
     * Item shown in each of the three HUD slots, so a slot is repainted only when it changes.
     */
    public static int[] shownItems;
    /**
     * Bonus level intros already shown once, one bit per story level (2 << level); persisted.
     */
    public static int unlockBits;
    /**
     * Hint text id shown in the top bar while hintTimer runs, -1 for none.
     */
    public static int hintId;
    /**
     * Hint id drawn last, to detect changes.
     */
    public static int lastHintId;
    public static int hintTimer;
    /**
     * Health bar length last drawn, -1 before the first draw so no flash starts then.
     */
    public static int lastHealthBar;
    /**
     * Frames left in the white flash over the health bar; the flash is drawn on odd values.
     */
    public static int healthFlash;
    public static int healthFlashX;
    public static int healthFlashWidth;
    /**
     * Energy counterpart of lastHealthBar; an energy flash only starts for changes of more than 4
     * pixels.
     */
    public static int lastEnergyBar;
    public static int energyFlash;
    public static int energyFlashX;
    public static int energyFlashWidth;
    /**
     * Value of Actor.powerUp when its HUD icon was last drawn.
     */
    public static boolean lastMusicIcon;
    /**
     * Height of the black bands in 8-pixel steps; iconAnimState 1 grows it to 4, 2 holds it and 3
     * shrinks it back to 0.
     */
    public static int iconAnim;
    public static int iconAnimState;
    /**
     * Text id in table 3 shown in the bottom panel, -1 for none; while set, the play area stops at
     * y 156.
     */
    public static int overlayId;
    /**
     * Layer -1 actors, at most 48; drawn first and never updated by updateActors.
     */
    public static Actor[] backgroundActors;
    public static int backgroundCount;
    /**
     * Layer 0 actors, at most 48.
     */
    public static Actor[] solidActors;
    public static int solidCount;
    /**
     * Actors of every layer other than -1, 0 and 3, at most 128; the enemy and platform lists are
     * subsets of it.
     */
    public static Actor[] spriteActors;
    public static int spriteCount;
    /**
     * Layer 3 actors, at most 128, drawn after the sprites.
     */
    public static Actor[] effectActors;
    public static int effectCount;
    /**
     * Sprite-list actors of kind 458754; a timed stage is cleared when this and targetCount reach
     * zero.
     */
    public static Actor[] enemyActors;
    public static int enemyCount;
    /**
     * Count of listed kind 196621 actors.
     */
    public static int targetCount;
    /**
     * Sprite-list actors of kind 10.
     */
    public static Actor[] platformActors;
    public static int platformCount;
    /**
     * Flag byte per back tile type from /d2 entry 5, copied into cellFlags.
     */
    public static byte[] tileFlags;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapCells;
    /**
     * Skin module per skin tile id; a negative module leaves that tile without an image.
     */
    public static short[] tileIndexes;
    /**
     * Skin tile id per map cell, indexing levelImages.
     */
    public static byte[] tileImageIds;
    /**
     * Back tile type per index used by backMap; freed after buildTileTable.
     */
    public static short[] backTypes;
    public static byte[] backMap;
    /**
     * Light tile type per index used by lightMap; freed after buildTileTable.
     */
    public static short[] lightTypes;
    public static byte[] lightMap;
    /**
     * Index into tileImages and cellFlags for each map cell, -1 when the cell's pair is not found.
     */
    public static short[] cellImageIds;
    public static byte[] cellFlags;
    /**
     * Number of distinct back/light pairs that get an image, at most 256.
     */
    public static int uniqueTileCount;
    /**
     * Distinct pairs packed as back type in the low 16 bits and light type in the high 16.
     */
    public static int[] tileKeys;
    public static Image[] tileImages;
    public static Image[] levelImages;
    /**
     * Map currently loaded: 11 is the grey menu backdrop, 10 the timed-mode map, 0 to 9 the story
     * levels, -1 none.
     */
    public static int levelId;
    /**
     * Saved states of sprite actors at the last checkpoint, each entry starting with the actor id.
     */
    public static int[][] savedActors;
    public static int savedActorCount;
    /**
     * Level the checkpoint belongs to, -1 for none; a respawn only restores it when this equals
     * currentLevel.
     */
    public static int savedLevel;
    public static int savedFrame;
    /**
     * Spawn point in 1/256 pixel, -1 and -1 to use the start position in the spawn list;
     * setCheckpoint overwrites it.
     */
    public static int scrollTargetX;
    public static int scrollTargetY;
    /**
     * Third argument of the player's spawn call, taken from the spawn record or the checkpoint.
     */
    public static boolean scrollSmooth;
    /**
     * Command run through runCommand after each respawn, 0 for none.
     */
    public static int scrollMode;
    /**
     * True only inside spawnActors, so addActor numbers spawned actors in spawn-list order.
     */
    public static boolean assignIds;
    public static int nextActorId;
    public static int removedActorCount;
    /**
     * Ids of spawned actors removed since the level started, at most 128.
     */
    public static int[] removedIds;
    public static int savedRemovedCount;
    /**
     * Copy of removedIds at the last checkpoint; addActor skips those ids on respawn.
     */
    public static int[] savedRemovedIds;
    public static int playerSpawned;
    /**
     * Spawn list of the loaded level from /l0b.
     */
    public static byte[] scriptData;
    /**
     * Cutscene bytecode of the loaded map: one skipped byte, then segments each led by a 2-byte
     * little-endian length.
     */
    public static byte[] scriptBytes;
    public static boolean inScript;
    /**
     * Letterbox animation step: drawScriptFrame lowers it by 2 each frame; stepScript waits while
     * it is 9 or more and freezes actors when it equals 9.
     */
    public static int scriptMode;
    public static int scriptSegment;
    /**
     * Start and end offsets of the running segment's body in scriptBytes.
     */
    public static int scriptStart;
    public static int scriptEnd;
    public static int scriptPos;
    /**
     * Opcodes executed so far in the segment.
     */
    public static int scriptOpCount;
    /**
     * Frames left to wait before the next opcode.
     */
    public static int scriptWait;
    /**
     * Script camera position in 1/256 pixel; scriptDX, scriptDY and scriptPanFrames give the pan
     * target and frames left.
     */
    public static int scriptCamX;
    public static int scriptCamY;
    public static int scriptDX;
    public static int scriptDY;
    public static int scriptPanFrames;
    /**
     * Sixteen actor slots a script creates and drives; slot 0 also decides the player's state when
     * the script ends.
     */
    public static Actor[] scriptActors;
    /**
     * Thirty-two script variables set by opcode 46 and added to animation ids by opcode 27.
     */
    public static int[] scriptVars;
    /**
     * x position of the '^' marker drawn with a pending hint; negative hides it.
     */
    public static int caretX;
    /**
     * Frames until a script hint is removed.
     */
    public static int messageTimer;
    /**
     * Text id in table 3 shown under a script, -1 for none.
     */
    public static int pendingHint;
    /**
     * When set, updateCamera eases toward freeCamX and freeCamY instead of following an actor.
     */
    public static boolean freeCamera;
    public static int freeCamX;
    public static int freeCamY;
    /**
     * Frames each direction has been held, giving the camera look-ahead in updateCamera.
     */
    public static int leftHoldTicks;
    public static int rightHoldTicks;
    public static int upHoldTicks;
    public static int downHoldTicks;
    /**
     * Camera target offset in 1/256 pixel: the negative of the world point at the top-left of the
     * play area.
     */
    public static int camOffsetX;
    public static int camOffsetY;
    /**
     * Top-left of the view in world pixels when the tile ring was last updated.
     */
    public static int viewPixelX;
    public static int viewPixelY;
    /**
     * First map column and row held in the tile ring.
     */
    public static int viewColumn;
    public static int viewRow;
    /**
     * Ring slot holding viewColumn and viewRow; columns wrap at 12 and rows at 13.
     */
    public static int viewColumnWrap;
    public static int viewRowWrap;
    /**
     * Forces scrollView to redraw the whole ring on its next call.
     */
    public static boolean viewDirty;
    /**
     * 192 × 208 image: 12 × 13 tiles of 16 pixels for the scrolling play area, also borrowed as
     * the off-screen page for menus and result screens.
     */
    public static Image backBuffer;
    public static Graphics backBufferGraphics;
    /**
     * Tile colours per light level: row = light palette entry, column = back palette entry.
     */
    public static int[][] paletteTable;
    /**
     * Scratch for one 16 × 16 tile: back palette indices here, final ARGB pixels in pixelBuffer.
     */
    public static byte[] decodeBuffer;
    public static int[] pixelBuffer;
    /**
     * Frames of vertical camera shake left.
     */
    public static int shakeTicks;
    /**
     * Whole-pixel camera position last used, to skip view updates of static actors when the camera
     * has not moved.
     */
    public static int lastCamTileX;
    public static int lastCamTileY;
    public static boolean camTileChanged;
    /**
     * Rain drop positions in screen pixels; rainInit stays 0 until they are first scattered.
     */
    public static int[] rainX;
    public static int[] rainY;
    public static int rainInit;
    /**
     * Per spark: frames until it restarts, and its base offset.
     */
    public static int[] sparkTimer;
    public static int[] sparkX;
    public static int[] sparkY;
    public static int sparkInit;
    /**
     * Per particle: frames until it restarts, and its direction.
     */
    public static int[] particleTimer;
    public static int[] particleDX;
    public static int[] particleDY;
    public static int particleInit;
    /**
     * Key bits held at the previous frame.
     */
    public static int prevKeys;
    /**
     * Key bits that became held this frame, computed at the start of paint.
     */
    public static int newKeys;
    /**
     * Key bits set by the key callbacks.
     */
    public static int keyState;
    /**
     * Keys released before any frame saw them held; paint then clears keyState after one frame so
     * the tap still registers.
     */
    public static int releasedKeys;
    /**
     * Frames during which presses are ignored, counted down by run.
     */
    public static int inputLock;
    /**
     * Double-tap state: 1 and 2 up, 3 and 4 left, 5 and 6 right, where the even value marks a
     * second tap within 500 ms.
     */
    public static int tapState;
    public static long lastTapTime;
    
    static {
        PopwwGame.random = new Random();
        PopwwGame.appVersion = "x.x.x";
        PopwwGame.versionKey = "MIDlet-Version";
        PopwwGame.recordStoreName = "POPWW";
        PopwwGame.aboutTexts = new String[] { "\u00a9 2004 Acme Studio.\nAll Rights Reserved.\nAcme Studio\nand the Acme Studio logo\nare trademarks of Acme Studio\nin the US\nand/or other countries.\nPOPWW is a registered\ntrademark of Northwind Publishing\nin the US\nand/or other countries.", "Prince Of Persia\nWarrior Within\n\nAlso available on\nPC,\nPS2,\nXbox\nand\nGame Cube.", "www.game-site.example" };
        PopwwGame.stateTimer = 0;
        PopwwGame.needsDisplayRefresh = false;
        PopwwGame.paused = false;
        PopwwGame.painting = false;
        PopwwGame.comboKeys = new int[] { 262144, 524288, 2, 8 };
        PopwwGame.comboIndex = 0;
        PopwwGame.lastComboTime = 0L;
        PopwwGame.cheatMode = false;
        PopwwGame.endState = 0;
        PopwwGame.speedScale = 1;
        PopwwGame.cameraTarget = null;
        PopwwGame.subtitlesOn = true;
        PopwwGame.drawFlags = -1;
        // Rows used: 0 main menu; 1 story start (9 loads currentLevel, 8 picks a level); 2 timed
        // start (11 continues, 10 starts a new run); 3 music, vibration and subtitle toggles; 4
        // two level intro viewers (18, 19) and help (20); 5 pause (22 resume, 3 toggles, 20 help,
        // 23 restart, 24 quit, 7 exit prompt); 6 exit prompt (26 quits, 27 backs out); 7 startup
        // music choice (29 on, 30 off).
        PopwwGame.stateLayouts = new int[][] { { 38, 1, 2, 3, 4, 5, 6, 7, 38, 32 }, { 1, 9, 8, 31, 32 }, { 2, 11, 10, 31, 32 }, { 3, 12, 14, 16, 31, 32 }, { 5, 18, 19, 20, 31, 32 }, { 38, 22, 3, 20, 23, 24, 7, 31, 32 }, { 25, 26, 27, 31, 32 }, { 28, 29, 30, 38, 32 } };
        PopwwGame.musicOn = false;
        PopwwGame.vibrationOn = true;
        PopwwGame.lastVibrateTime = 0L;
        PopwwGame.mimeTypes = new String[] { "audio/x-tone-seq", "audio/x-wav", "audio/midi" };
        PopwwGame.introTick = -1;
        PopwwGame.starPalette = new int[] { 3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215 };
        PopwwGame.starPositions = new int[320];
        PopwwGame.loadProgress = -1;
        PopwwGame.barProgress = 0;
        PopwwGame.stateStack = new int[8];
        PopwwGame.stateSubStack = new int[8];
        PopwwGame.stateFlagStack = new int[8];
        PopwwGame.stackTop = -1;
        PopwwGame.blinkTick = 0;
        PopwwGame.minLevel = 0;
        PopwwGame.maxLevel = 1;
        PopwwGame.bestScores = new int[10];
        PopwwGame.warriorThresholds = new short[] { 110, 1670, 2630, 4040, 5450, 6110, 7070, 8330, 9490, 8750 };
        PopwwGame.masterThresholds = new short[] { 610, 2170, 3130, 4540, 5950, 6610, 7570, 8830, 9990, 9250 };
        PopwwGame.unlockedLevels = 1;
        PopwwGame.currentLevel = 0;
        PopwwGame.timedMode = false;
        PopwwGame.unlockCap = 1;
        PopwwGame.levelProgress = 0;
        PopwwGame.subState = 0;
        PopwwGame.subTimer = 0;
        PopwwGame.savedHealth = 0;
        PopwwGame.savedEnergy = 0;
        PopwwGame.savedTime = 0;
        PopwwGame.savedScore = 0;
        PopwwGame.timeRemaining = 0;
        PopwwGame.totalScore = 0;
        PopwwGame.bestTotal = 0;
        PopwwGame.bonusPoints = 0;
        PopwwGame.timeBonus = 0;
        PopwwGame.levelPoints = 0;
        PopwwGame.clearBackground = false;
        PopwwGame.storyIndex = 0;
        PopwwGame.storyPage = 0;
        textIds = new int[] { 22, 26, 28, 30, 32, 36, 40 };
        storyPageCounts = new int[] { 4, 2, 2, 2, 4, 4, 3 };
        storyPictureIds = new int[] { 0, 1, 4, 0, 2, 3, 0 };
        PopwwGame.dirtyFlags = -1;
        PopwwGame.shownItems = new int[] { 0, 0, 0 };
        PopwwGame.unlockBits = 0;
        PopwwGame.hintId = -1;
        PopwwGame.lastHintId = -1;
        PopwwGame.hintTimer = 0;
        PopwwGame.lastHealthBar = -1;
        PopwwGame.healthFlash = 0;
        PopwwGame.lastEnergyBar = -1;
        PopwwGame.energyFlash = 0;
        PopwwGame.lastMusicIcon = false;
        PopwwGame.iconAnim = 0;
        PopwwGame.iconAnimState = 0;
        PopwwGame.overlayId = -1;
        PopwwGame.tileFlags = null;
        PopwwGame.mapWidth = 0;
        PopwwGame.mapHeight = 0;
        PopwwGame.mapCells = 0;
        PopwwGame.tileIndexes = null;
        PopwwGame.tileImageIds = null;
        PopwwGame.backTypes = null;
        PopwwGame.backMap = null;
        PopwwGame.lightTypes = null;
        PopwwGame.lightMap = null;
        PopwwGame.cellImageIds = null;
        PopwwGame.cellFlags = null;
        PopwwGame.levelId = -1;
        PopwwGame.savedLevel = -1;
        PopwwGame.scrollTargetX = -1;
        PopwwGame.scrollTargetY = -1;
        PopwwGame.scrollSmooth = false;
        PopwwGame.scrollMode = 0;
        PopwwGame.removedIds = new int[128];
        PopwwGame.savedRemovedIds = new int[128];
        PopwwGame.playerSpawned = 0;
        PopwwGame.scriptData = null;
        PopwwGame.inScript = false;
        PopwwGame.freeCamera = false;
        PopwwGame.leftHoldTicks = 0;
        PopwwGame.rightHoldTicks = 0;
        PopwwGame.upHoldTicks = 0;
        PopwwGame.downHoldTicks = 0;
        PopwwGame.viewPixelX = 0;
        PopwwGame.viewPixelY = 0;
        PopwwGame.viewColumn = 0;
        PopwwGame.viewRow = 0;
        PopwwGame.viewColumnWrap = 0;
        PopwwGame.viewRowWrap = 0;
        PopwwGame.viewDirty = false;
        PopwwGame.backBuffer = null;
        PopwwGame.backBufferGraphics = null;
        // The ring and page buffer is allocated once here and kept for the whole run.
        PopwwGame.backBuffer = Image.createImage(192, 208);
        PopwwGame.backBufferGraphics = PopwwGame.backBuffer.getGraphics();
        PopwwGame.decodeBuffer = new byte[256];
        PopwwGame.pixelBuffer = new int[256];
        PopwwGame.shakeTicks = 0;
        PopwwGame.lastCamTileX = -1;
        PopwwGame.lastCamTileY = -1;
        PopwwGame.camTileChanged = true;
        PopwwGame.rainX = new int[32];
        PopwwGame.rainY = new int[32];
        PopwwGame.rainInit = 0;
        PopwwGame.sparkTimer = new int[40];
        PopwwGame.sparkX = new int[40];
        PopwwGame.sparkY = new int[40];
        PopwwGame.sparkInit = 0;
        PopwwGame.particleTimer = new int[40];
        PopwwGame.particleDX = new int[40];
        PopwwGame.particleDY = new int[40];
        PopwwGame.particleInit = 0;
        PopwwGame.prevKeys = 0;
        PopwwGame.newKeys = 0;
        PopwwGame.keyState = 0;
        PopwwGame.releasedKeys = 0;
        PopwwGame.inputLock = 0;
        PopwwGame.tapState = 0;
        PopwwGame.lastTapTime = 0L;
    }
    
    /**
     * Makes this canvas the current display and starts the game thread at run(); nothing else
     * needs to be called to begin the game.
     */
    public PopwwGame() {
        super(false);
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }
    
    /**
     * Re-sets this canvas as current when requestRedraw asked for it, then queues an ordinary
     * asynchronous repaint.
     */
    public final void refreshScreen() {
        if (PopwwGame.needsDisplayRefresh) {
            PopwwGame.needsDisplayRefresh = false;
            Display.getDisplay(cMIDlet.instance).setCurrent(this);
        }
        this.repaint();
    }
    
    /**
     * Only raises the flag; the display change happens in the next refreshScreen.
     */
    public final void requestRedraw() {
        PopwwGame.needsDisplayRefresh = true;
    }
    
    /**
     * Stops music and clears the current Displayable.
     */
    public final void releaseDisplay() {
        stopMusic();
        Display.getDisplay(cMIDlet.instance).setCurrent(null);
    }
    
    /**
     * Called when the canvas is hidden: pauses, stops music and marks every screen and HUD part
     * for redraw. During play with no end panel showing, and in timed mode only during subState 1,
     * it also opens the pause menu so the game stays paused after the canvas is shown again.
     */
    public final void hideNotify() {
        PopwwGame.paused = true;
        stopMusic();
        PopwwGame.drawFlags = -1;
        PopwwGame.dirtyFlags = -1;
        switch (PopwwGame.gameState) {
            case 16: {
                if (PopwwGame.endState != 0) {
                    break;
                }
                if (PopwwGame.timedMode && PopwwGame.subState != 1) {
                    break;
                }
                pushState();
                PopwwGame.gameState = 17;
                enterLayout(5, 1);
                break;
            }
        }
    }
    
    /**
     * Resumes the run loop; the redraw requested by hideNotify repaints the screen on the next
     * frame.
     */
    public final void showNotify() {
        PopwwGame.paused = false;
    }
    
    /**
     * Opens a resource pack laid out as a 2-byte little-endian entry count, that many 4-byte
     * little-endian offsets, then the entry bytes. Any previous pack is forgotten first. With
     * preload every non-empty entry is read in order into resourceData; otherwise only the offsets
     * stay and readResource re-reads entries on demand. Returns false on any exception, leaving
     * the partly read fields.
     */
    private static final boolean loadResourceFile(final String path, final boolean preload) {
        clearResources();
        PopwwGame.resourcePath = path;
        try {
            System.gc();
            // String's class only serves to reach getResourceAsStream; paths start with '/' so
            // they are absolute.
            final DataInputStream stream = new DataInputStream("a".getClass().getResourceAsStream(path));
            System.gc();
            // Both the count and the offsets are read low byte first.
            PopwwGame.resourceCount = (stream.read() & 0xFF);
            PopwwGame.resourceCount += (stream.read() & 0xFF) << 8;
            PopwwGame.resourceOffsets = new int[PopwwGame.resourceCount];
            for (int i = 0; i < PopwwGame.resourceCount; ++i) {
                PopwwGame.resourceOffsets[i] = (stream.read() & 0xFF);
                PopwwGame.resourceOffsets[i] += (stream.read() & 0xFF) << 8;
                PopwwGame.resourceOffsets[i] += (stream.read() & 0xFF) << 16;
                PopwwGame.resourceOffsets[i] += (stream.read() & 0xFF) << 24;
            }
            if (preload) {
                PopwwGame.resourceData = new byte[PopwwGame.resourceCount][];
                // Only count - 1 entries have a size, because each uses the next offset as its
                // end.
                for (int j = 0; j < PopwwGame.resourceCount - 1; ++j) {
                    final int size = PopwwGame.resourceOffsets[j + 1] - PopwwGame.resourceOffsets[j];
                    // Empty entries stay null and consume no bytes, keeping the stream aligned
                    // with the next entry.
                    if (size > 0) {
                        PopwwGame.resourceData[j] = new byte[size];
                        stream.readFully(PopwwGame.resourceData[j]);
                    }
                }
            }
            stream.close();
            System.gc();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    private static final void clearResources() {
        PopwwGame.resourcePath = null;
        PopwwGame.resourceOffsets = null;
        PopwwGame.resourceData = null;
        PopwwGame.resourceCount = 0;
        System.gc();
    }
    
    /**
     * Drops one preloaded entry to free memory; a later readResource of it without copy then
     * returns null.
     */
    private static final void releaseResource(final int index) {
        if (index >= 0 && index < PopwwGame.resourceCount - 1 && PopwwGame.resourceData != null) {
            PopwwGame.resourceData[index] = null;
        }
    }
    
    /**
     * Returns entry index of the open pack, or null when the index is out of range or the entry is
     * empty. Preloaded entries come back shared unless copy is set. Otherwise the pack is reopened
     * and skipped to the entry: for 5 entries and an offset of 300 the skip is 2 + 4 × 5 + 300 =
     * 322 bytes. Read errors give null.
     */
    private static final byte[] readResource(final int index, final boolean copy) {
        if (index < 0 || index >= PopwwGame.resourceCount - 1) {
            return null;
        }
        final int size = PopwwGame.resourceOffsets[index + 1] - PopwwGame.resourceOffsets[index];
        if (size == 0) {
            return null;
        }
        if (PopwwGame.resourceData != null) {
            if (copy) {
                final byte[] copied = new byte[size];
                System.arraycopy(PopwwGame.resourceData[index], 0, copied, 0, size);
                return copied;
            }
            return PopwwGame.resourceData[index];
        }
        else {
            byte[] data = null;
            try {
                final DataInputStream stream = new DataInputStream("a".getClass().getResourceAsStream(PopwwGame.resourcePath));
                stream.skipBytes(2 + 4 * PopwwGame.resourceCount + PopwwGame.resourceOffsets[index]);
                data = new byte[size];
                stream.readFully(data);
                stream.close();
            }
            catch (Exception ex) {}
            System.gc();
            return data;
        }
    }
    
    /**
     * Reads entries 6 to 10 of the open pack, so it must run while /d2 is open, as loadGameAssets
     * does. A missing entry makes the stream constructor throw, leaving that slot null.
     */
    public static final void loadMusicStreams() {
        PopwwGame.musicStreams = new ByteArrayInputStream[5];
        for (int i = 0; i < 5; ++i) {
            try {
                PopwwGame.musicStreams[i] = new ByteArrayInputStream(readResource(6 + i, false));
            }
            catch (Exception ex) {}
            System.gc();
        }
    }
    
    /**
     * True only while a player exists and reports STARTED; any failure counts as not playing.
     */
    public static final boolean isMusicPlaying() {
        if (PopwwGame.musicPlayer != null) {
            try {
                if (PopwwGame.musicPlayer.getState() != Player.STARTED) {
                    return false;
                }
                return true;
            }
            catch (Exception ex) {}
        }
        return false;
    }
    
    /**
     * Id -1 vibrates for 500 ms, at most once every 500 ms and only with vibration on. Ids 0 to 4
     * stop the current music and play that stream as MIDI at volume 60, only with music on. Other
     * negative ids, such as the -2 used for menu moves, do nothing here.
     */
    public static final void playSoundEffect(final int id) {
        if (id == -1) {
            if (PopwwGame.vibrationOn && System.currentTimeMillis() - PopwwGame.lastVibrateTime > 500L) {
                Display.getDisplay(cMIDlet.instance).vibrate(500);
                PopwwGame.lastVibrateTime = System.currentTimeMillis();
            }
        }
        else if (PopwwGame.musicOn && id >= 0) {
            stopMusic();
            try {
                // Rewinds so the same stream can be replayed from the start.
                PopwwGame.musicStreams[id].reset();
                PopwwGame.musicPlayer = Manager.createPlayer(PopwwGame.musicStreams[id], PopwwGame.mimeTypes[2]);
                PopwwGame.musicPlayer.realize();
                PopwwGame.musicPlayer.prefetch();
                ((VolumeControl)PopwwGame.musicPlayer.getControl("VolumeControl")).setLevel(60);
                PopwwGame.musicPlayer.start();
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Closing the player releases it; the stream itself stays available for replay.
     */
    public static final void stopMusic() {
        if (PopwwGame.musicPlayer != null) {
            try {
                PopwwGame.musicPlayer.close();
                PopwwGame.musicPlayer = null;
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Loads the logo, title and two text sprites from /d1 entries 1 to 4, with entry 0 kept as
     * shared sprite data, then forgets the pack. Failures are swallowed, leaving later draws with
     * whatever sprites were created.
     */
    private static final void loadStartupAssets() {
        try {
            Sprite.counters[0] = 0;
            Actor.player = null;
            System.gc();
            Display.getDisplay(cMIDlet.instance).numAlphaLevels();
            loadResourceFile("/d1", true);
            // Entry 0 is stored before the other sprites are loaded from their entries.
            Sprite.sharedData = readResource(0, false);
            PopwwGame.logoSprite = new Sprite();
            PopwwGame.logoSprite.load(readResource(1, false), 0);
            PopwwGame.titleSprite = new Sprite();
            PopwwGame.titleSprite.load(readResource(2, false), 0);
            PopwwGame.textSprite = new Sprite();
            PopwwGame.textSprite.load(readResource(3, false), 0);
            PopwwGame.textSprite.prepare();
            PopwwGame.menuSprite = new Sprite();
            PopwwGame.menuSprite.load(readResource(4, false), 0);
            PopwwGame.menuSprite.prepare();
            clearResources();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Startup sequence run once on the game thread: intro animation, three about texts, then the
     * asset load, ending on the startup music choice. Each step paints synchronously through
     * repaintNow.
     */
    public final void runIntro() {
        this.setFullScreenMode(true);
        loadStartupAssets();
        long currentTimeMillis = System.currentTimeMillis();
        PopwwGame.gameState = 1;
        // introTick runs from -1 to 117, 119 frames of at least 20 ms each, so the intro lasts
        // about 2.4 seconds.
        while (PopwwGame.introTick < 118) {
            this.repaintNow();
            ++PopwwGame.introTick;
            do {
                Thread.yield();
            } while (System.currentTimeMillis() - currentTimeMillis < 20L);
            currentTimeMillis = System.currentTimeMillis();
        }
        PopwwGame.logoSprite = null;
        PopwwGame.gameState = 2;
        final long start1 = System.currentTimeMillis();
        // levelCursor picks the about text: 0 and 1 for 2 seconds each, then 2 with titleSprite
        // frame 0 for 1 second.
        PopwwGame.levelCursor = 0;
        this.repaintNow();
        while (System.currentTimeMillis() - start1 < 2000L) {
            Thread.yield();
        }
        final long start2 = System.currentTimeMillis();
        PopwwGame.levelCursor = 1;
        this.repaintNow();
        while (System.currentTimeMillis() - start2 < 2000L) {
            Thread.yield();
        }
        final long start3 = System.currentTimeMillis();
        PopwwGame.levelCursor = 2;
        this.repaintNow();
        while (System.currentTimeMillis() - start3 < 1000L) {
            Thread.yield();
        }
        // State 4 makes advanceLoad's repaints draw the loading bar.
        PopwwGame.gameState = 4;
        this.loadGameAssets();
        PopwwGame.gameState = 6;
        // Turns the stored music setting into the default selection: item 1 (29, music on) if it
        // was on, item 2 (30, off) otherwise. musicOn stays false until the player chooses, so
        // nothing plays before then.
        final int musicItem = PopwwGame.musicOn ? 1 : 2;
        PopwwGame.musicOn = false;
        enterLayout(7, musicItem);
        // The lock ignores presses for ten frames so a key held through loading does not pick an
        // option.
        resetKeys(10);
    }
    
    /**
     * Loads the saved record, then every shared asset in 47 advanceLoad steps: stage sprites from
     * /s0, HUD sprites and palettes from /s2, then the sine table, text tables, tile flags and
     * music from /d2. It finally creates the actor lists, camera and player, draws the menu
     * backdrop into backBuffer and waits until 400 ms after the load.
     */
    private final void loadGameAssets() {
        saveLoadRecord(false);
        PopwwGame.appVersion = cMIDlet.instance.getAppProperty(PopwwGame.versionKey);
        System.gc();
        PopwwGame.loadProgress = 0;
        try {
            loadResourceFile("/s0", true);
            PopwwGame.stageSprites = new Sprite[4];
            for (int i = 0; i < 4; ++i) {
                // Slot 3 is skipped here; story and ending screens load it on demand.
                if (i != 3) {
                    PopwwGame.stageSprites[i] = new Sprite();
                    PopwwGame.stageSprites[i].load(readResource(i, false), 0);
                    releaseResource(i);
                    if (i == 0) {
                        PopwwGame.stageSprites[0].palettes[1] = Sprite.transformPalette(4, PopwwGame.stageSprites[0].palettes[0]);
                        PopwwGame.stageSprites[0].paletteCount = 2;
                        PopwwGame.drawFlags = -1;
                    }
                    if (i == 2) {
                        PopwwGame.drawFlags = -1;
                    }
                    // Steps: 3 here, 1 after the loop, 18 HUD sprites, 1 for the player palettes,
                    // 17 prerenders, then 7 more below, 47 in all, matching drawLoadingBar's
                    // divisor.
                    this.advanceLoad();
                }
            }
            clearResources();
        }
        catch (Exception ex) {}
        this.advanceLoad();
        PopwwGame.stageSprites[1].prerender(0, 1, 1, -1);
        PopwwGame.stageSprites[1].prerender(0, 5, 6, -1);
        try {
            loadResourceFile("/s2", true);
            PopwwGame.hudSprites = new Sprite[18];
            for (int j = 0; j < 18; ++j) {
                PopwwGame.hudSprites[j] = new Sprite();
                PopwwGame.hudSprites[j].load(readResource(j, false), 0);
                releaseResource(j);
                this.advanceLoad();
            }
            // Entries 18 to 25 of /s2 hold the extra data for the player's palettes 1 to 8.
            final byte[][] paletteData = new byte[8][];
            for (int k = 0; k < 8; ++k) {
                paletteData[k] = readResource(18 + k, false);
            }
            clearResources();
            final Sprite player = PopwwGame.hudSprites[0];
            // Palette 0 plus eight derived ones; each derived palette is prerendered and then
            // patched with its own entry from paletteData.
            player.paletteCount = 9;
            for (int l = 1; l <= 8; ++l) {
                player.palettes[l] = Sprite.transformPalette(4, player.palettes[0]);
            }
            player.prerender(0, 0, -1, -1);
            for (int palette = 0; palette < 8; ++palette) {
                player.prerender(palette + 1, 0, -1, 0);
                player.loadPaletteData(palette + 1, 0, paletteData[palette]);
            }
            // Only the prerendered images are kept; the raw data, frame offsets and palettes are
            // dropped to free memory.
            player.data = null;
            player.frameOffsets = null;
            player.palettes = null;
            System.gc();
            this.advanceLoad();
            for (int index = 1; index < 18; ++index) {
                PopwwGame.hudSprites[index].prerender(0, 0, -1, -1);
                PopwwGame.hudSprites[index].data = null;
                PopwwGame.hudSprites[index].frameOffsets = null;
                PopwwGame.hudSprites[index].palettes = null;
                System.gc();
                this.advanceLoad();
            }
        }
        catch (Exception ex2) {}
        loadResourceFile("/d2", true);
        this.advanceLoad();
        Actor.sineTable = new short[181];
        final byte[] sines = readResource(0, false);
        // 181 little-endian 16-bit values, low byte first.
        for (int i = 0; i <= 180; ++i) {
            Actor.sineTable[i] = (short)((sines[2 * i + 1] & 0xFF) << 8 | (sines[2 * i] & 0xFF));
        }
        this.advanceLoad();
        // Text tables 0 and 1, each built from a pair of entries that are released right after.
        Strings.load(0, readResource(1, false), readResource(2, false));
        releaseResource(1);
        releaseResource(2);
        this.advanceLoad();
        Strings.load(1, readResource(3, false), readResource(4, false));
        releaseResource(3);
        releaseResource(4);
        this.advanceLoad();
        // Kept by reference, so it must be taken before clearResources forgets the pack.
        PopwwGame.tileFlags = readResource(5, false);
        loadMusicStreams();
        this.advanceLoad();
        clearResources();
        // Sizes match the caps checked in addActor.
        PopwwGame.backgroundActors = new Actor[48];
        PopwwGame.solidActors = new Actor[48];
        PopwwGame.spriteActors = new Actor[128];
        PopwwGame.effectActors = new Actor[128];
        PopwwGame.enemyActors = new Actor[128];
        PopwwGame.platformActors = new Actor[128];
        PopwwGame.cameraObject = new Actor();
        Actor.camera = PopwwGame.cameraObject;
        PopwwGame.playerActor = new Actor(262145, 0, 0, 0, null);
        Actor.player = PopwwGame.playerActor;
        // Requires cameraObject, which is created just above.
        resetLevelState();
        this.advanceLoad();
        // Loads map 11 and composes the menu backdrop into backBuffer, ready for state 6.
        drawLevelBackground(PopwwGame.backBufferGraphics);
        this.advanceLoad();
        // Back to -1 so later advanceLoad calls do nothing.
        PopwwGame.loadProgress = -1;
        PopwwGame.lastFrameTime = System.currentTimeMillis();
        System.gc();
        waitUntil(400L);
    }
    
    /**
     * Busy-waits, yielding, until millis have passed since lastFrameTime.
     */
    private static final void waitUntil(final long millis) {
        while (System.currentTimeMillis() - PopwwGame.lastFrameTime < millis) {
            Thread.yield();
        }
    }
    
    /**
     * Game thread: runs the startup, then one frame per period until gameState becomes 0, when it
     * saves and destroys the MIDlet.
     */
    @Override
    public final void run() {
        Thread.yield();
        this.runIntro();
        PopwwGame.frameTick = 0;
        while (PopwwGame.gameState != 0) {
            Thread.yield();
            // While paused the loop only yields, spinning without drawing or counting the input
            // lock.
            if (PopwwGame.paused) {
                continue;
            }
            // inputLock counts frames, so resetKeys(10) blocks presses for ten frames.
            if (PopwwGame.inputLock > 0) {
                --PopwwGame.inputLock;
            }
            final long currentTimeMillis = System.currentTimeMillis();
            if (PopwwGame.skipFrame) {
                PopwwGame.skipFrame = false;
            }
            PopwwGame.lastFrameTime = currentTimeMillis;
            // All logic and drawing for the frame happen inside this synchronous repaint.
            this.repaintNow();
            // Waits out the rest of the period: 71 ms at speedScale 1.
            while (System.currentTimeMillis() - currentTimeMillis < PopwwGame.speedScale * 1000 / 14) {
                Thread.yield();
            }
            // frameTick stops while actors are frozen, so animations driven by it pause too.
            if (!Actor.frozen) {
                ++PopwwGame.frameTick;
            }
        }
        saveLoadRecord(true);
        cMIDlet.instance.destroyApp(true);
    }
    
    /**
     * serviceRepaints blocks until paint has run, so each frame finishes before the caller
     * continues.
     */
    private final void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }
    
    /**
     * Handles one frame: derives this frame's new key presses, then dispatches on gameState to the
     * screen's update-and-draw method. screenGraphics is valid only during this call.
     */
    public final void paint(final Graphics screenGraphics) {
        if (PopwwGame.painting) {
            return;
        }
        PopwwGame.painting = true;
        // A bit is new when held now and not at the previous frame; prevKeys 0x4 with keyState
        // 0x24 gives newKeys 0x20.
        PopwwGame.newKeys = (~PopwwGame.prevKeys & PopwwGame.keyState);
        PopwwGame.prevKeys = PopwwGame.keyState;
        // Key edges are consumed even while paused, so a key still held on resume does not count
        // as a new press.
        if (PopwwGame.paused) {
            PopwwGame.painting = false;
            return;
        }
        PopwwGame.screenGraphics = screenGraphics;
        setClipFull(0, 0, 176, 204);
        switch (PopwwGame.gameState) {
            case 1: {
                drawIntro();
                break;
            }
            case 2: {
                drawAboutScreen();
                break;
            }
            case 4: {
                drawLoadingBar();
                break;
            }
            case 5: {
                drawSplash();
                break;
            }
            case 6: {
                updateMenu();
                break;
            }
            case 7: {
                drawBestScores();
                break;
            }
            case 8: {
                updateLevelIntro();
                break;
            }
            case 9: {
                drawHelpPages();
                break;
            }
            case 10: {
                updateCredits();
                break;
            }
            case 11: {
                updateLevelSelect();
                break;
            }
            case 12: {
                updateStageSelect();
                break;
            }
            case 14: {
                updateLoadingScreen();
                break;
            }
            case 15: {
                updateLevelLoad();
                break;
            }
            case 16: {
                updatePlaying();
                break;
            }
            case 17: {
                updatePauseMenu();
                break;
            }
            case 18: {
                updateStoryPages();
                break;
            }
            case 19: {
                updateLevelResults();
                break;
            }
            case 20: {
                updateMessage();
                break;
            }
            case 21: {
                updateMessageScreen();
                break;
            }
            // Closing sequence after the last story level: the first visit raises unlockCap to 15
            // and shows text 70 until a key, returning here; the second visit finds the cap at 15
            // and starts the credits on top of the main menu. If the cap was already 15, only the
            // credits follow.
            case 22: {
                if (PopwwGame.unlockCap < 15) {
                    PopwwGame.stateTimer = 0;
                    PopwwGame.unlockCap = 15;
                    showMessage(getText(1, 70), -1L, 22);
                    break;
                }
                PopwwGame.stateTimer = 0;
                PopwwGame.gameState = 6;
                pushState();
                startCredits();
                break;
            }
        }
        // A key released before any frame saw it stays held for exactly this frame, then is
        // cleared.
        if (PopwwGame.releasedKeys != 0) {
            PopwwGame.keyState = 0;
        }
        PopwwGame.releasedKeys = 0;
        PopwwGame.screenGraphics = null;
        PopwwGame.painting = false;
    }
    
    /**
     * Fills starPositions with per-line insets: band i starts i × 20 pixels in, plus a random 0 to
     * 49, plus (j - 10)² so lines far from the middle row are pushed in further. For j = 0 the
     * curve term is 100, for j = 10 it is 0.
     */
    private static final void initStars() {
        int slot = 0;
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 20; ++j) {
                int distance = j - 10;
                if (distance < 0) {
                    distance = -distance;
                }
                final int inset = distance * distance;
                // Math.abs of a remainder by 50 keeps each random part within 0 to 49.
                PopwwGame.starPositions[slot++] = inset + (i * 20 + Math.abs(PopwwGame.random.nextInt() % 50));
                PopwwGame.starPositions[slot++] = inset + (i * 20 + Math.abs(PopwwGame.random.nextInt() % 50));
            }
        }
    }
    
    /**
     * Draws bands 0 to bands-1 as horizontal lines on rows 92 to 111, each band in its own colour
     * and over the previous one. spread widens every line by 10 pixels per unit on each side; a
     * line whose insets cross is skipped.
     */
    private static final void drawStars(final int bands, final int spread) {
        int slot = 0;
        for (int i = 0; i < bands; ++i) {
            PopwwGame.screenGraphics.setColor(PopwwGame.starPalette[i]);
            for (int j = 0; j < 20; ++j) {
                final int left = PopwwGame.starPositions[slot++] - spread * 10;
                // Example: insets 30 and 40 with spread 2 give a line from x 10 to x 156.
                final int right = 176 - PopwwGame.starPositions[slot++] + spread * 10;
                if (left < right) {
                    PopwwGame.screenGraphics.drawLine(left, 92 + j, right, 92 + j);
                }
            }
        }
    }
    
    /**
     * Star burst timeline: at tick 10 the screen clears and insets are drawn; ticks 11 to 14 show
     * 2 to 8 bands with spread shrinking from 14 to 2, ticks 15 to 18 show 2 to 8 bands with
     * spread growing from 2 to 8, and tick 19 draws the logo, which then stays until the intro
     * ends.
     */
    private static final void drawIntro() {
        if (PopwwGame.introTick == 10) {
            PopwwGame.screenGraphics.setColor(0);
            PopwwGame.screenGraphics.fillRect(0, 0, 176, 204);
        }
        if (PopwwGame.introTick == 10) {
            initStars();
        }
        // Each animated tick clears only the star rows before redrawing them.
        if (PopwwGame.introTick >= 11 && PopwwGame.introTick <= 19) {
            PopwwGame.screenGraphics.setColor(0);
            PopwwGame.screenGraphics.fillRect(0, 82, 176, 40);
        }
        if (PopwwGame.introTick >= 11 && PopwwGame.introTick <= 14) {
            final int bands = (PopwwGame.introTick - 10) * 2;
            drawStars(bands, 2 * (9 - bands));
        }
        if (PopwwGame.introTick >= 15 && PopwwGame.introTick <= 18) {
            final int bands = (PopwwGame.introTick - 14) * 2;
            drawStars(bands, bands);
        }
        if (PopwwGame.introTick == 19) {
            PopwwGame.logoSprite.drawFrame(PopwwGame.screenGraphics, 0, 88, 102, 0, 0, 0);
        }
    }
    
    private static final void drawAboutScreen() {
        PopwwGame.screenGraphics.setColor(-16777216);
        PopwwGame.screenGraphics.fillRect(0, 0, 176, 204);
        PopwwGame.menuSprite.palette = 3;
        // Text 2 is drawn below titleSprite frame 0; texts 0 and 1 are centred alone.
        if (PopwwGame.levelCursor == 2) {
            PopwwGame.titleSprite.drawFrame(PopwwGame.screenGraphics, 0, 88, 122, 0, 0, 0);
            PopwwGame.menuSprite.drawText(PopwwGame.screenGraphics, PopwwGame.aboutTexts[PopwwGame.levelCursor], 88, 134, 17);
        }
        else {
            PopwwGame.menuSprite.drawText(PopwwGame.screenGraphics, PopwwGame.aboutTexts[PopwwGame.levelCursor], 88, 102, 3);
        }
    }
    
    /**
     * Counts a loading step and repaints synchronously so the bar moves during the blocking load.
     */
    public final void advanceLoad() {
        if (PopwwGame.loadProgress >= 0) {
            ++PopwwGame.loadProgress;
            this.repaintNow();
        }
    }
    
    /**
     * Draws the bar for loadProgress out of 47 steps as up to 31 cells: step 24 gives 31 × 24 / 47
     * = 15 cells. drawFlags bit 1 repaints the whole screen with every cell dark, bit 2 lights the
     * cells added since barProgress and reveals more of stageSprites[0].
     */
    private static final void drawLoadingBar() {
        int litCells = 31 * PopwwGame.loadProgress / 47;
        if (litCells < 0) {
            litCells = 0;
        }
        if (litCells > 31) {
            litCells = 31;
        }
        // Only a change in lit cells triggers the incremental draw.
        if (PopwwGame.barProgress != litCells) {
            PopwwGame.drawFlags |= 0x2;
        }
        if ((PopwwGame.drawFlags & 0x1) != 0x0) {
            setClipFull(0, 0, 176, 204);
            PopwwGame.screenGraphics.setColor(0);
            PopwwGame.screenGraphics.fillRect(0, 0, 176, 204);
            if (PopwwGame.stageSprites != null) {
                if (PopwwGame.stageSprites[0] != null) {
                    PopwwGame.stageSprites[0].palette = 1;
                    PopwwGame.stageSprites[0].drawFrame(PopwwGame.screenGraphics, 0, 88, 82, 0, 0, 0);
                    PopwwGame.stageSprites[0].palette = 0;
                }
                if (PopwwGame.stageSprites[2] != null) {
                    PopwwGame.stageSprites[2].drawFrame(PopwwGame.screenGraphics, 0, 88, 0, 0, 0, 0);
                    PopwwGame.stageSprites[2].drawFrame(PopwwGame.screenGraphics, 1, 88, 204, 0, 0, 0);
                }
            }
            PopwwGame.screenGraphics.setColor(7798784);
            PopwwGame.screenGraphics.drawRect(9, 163, 157, 7);
            PopwwGame.screenGraphics.setColor(3342336);
            for (int i = 0; i < 31; ++i) {
                PopwwGame.screenGraphics.fillRect(11 + i * 5, 165, 4, 4);
            }
            PopwwGame.barProgress = 0;
        }
        if ((PopwwGame.drawFlags & 0x2) != 0x0) {
            if (PopwwGame.stageSprites != null && PopwwGame.stageSprites[0] != null) {
                // Redraws stageSprites[0] in palette 0 over its palette 1 copy, clipped to a strip
                // from y 82 that grows to 20 pixels at step 47.
                setClipFull(0, 82, 176, 20 * PopwwGame.loadProgress / 47);
                PopwwGame.stageSprites[0].drawFrame(PopwwGame.screenGraphics, 0, 88, 82, 0, 0, 0);
                setClipFull(0, 0, 176, 204);
            }
            PopwwGame.screenGraphics.setColor(13369344);
            for (int j = PopwwGame.barProgress; j < litCells; ++j) {
                PopwwGame.screenGraphics.fillRect(11 + j * 5, 165, 4, 4);
            }
            PopwwGame.barProgress = litCells;
        }
        // Both bits are consumed here; the next call draws only if a new cell appeared.
        PopwwGame.drawFlags = 0;
    }
    
    /**
     * Title screen: the static art is drawn once per redraw request, prompt text 159 blinks, and
     * any held key opens the main menu.
     */
    private static final void drawSplash() {
        if (PopwwGame.drawFlags != 0) {
            PopwwGame.drawFlags = 0;
            PopwwGame.screenGraphics.setColor(0);
            PopwwGame.screenGraphics.fillRect(0, 0, 176, 204);
            PopwwGame.stageSprites[0].drawFrame(PopwwGame.screenGraphics, 0, 88, 82, 0, 0, 0);
            PopwwGame.stageSprites[2].drawFrame(PopwwGame.screenGraphics, 0, 88, 0, 0, 0, 0);
            PopwwGame.stageSprites[2].drawFrame(PopwwGame.screenGraphics, 1, 88, 204, 0, 0, 0);
        }
        // Palettes 4 and 5 alternate every 5 frames.
        PopwwGame.menuSprite.palette = ((PopwwGame.frameTick / 5 % 2 == 0) ? 4 : 5);
        PopwwGame.menuSprite.drawString(PopwwGame.screenGraphics, getText(1, 159), 88, 172, 33);
        // Reacts to held keys (prevKeys), not only to new presses.
        if (PopwwGame.prevKeys != 0) {
            PopwwGame.gameState = 6;
            enterLayout(0, 1);
            PopwwGame.stateTimer = 0;
            PopwwGame.drawFlags = -1;
            resetKeys(10);
        }
    }
    
    /**
     * Draws the left and right corner labels; 38 means no label on that side, as in stateLayouts.
     */
    private static final void drawCornerTexts(final Graphics graphics, final int leftId, final int rightId) {
        if (leftId != 38) {
            PopwwGame.textSprite.palette = 3;
            PopwwGame.textSprite.drawString(graphics, getText(0, leftId), 2, 203, 36);
        }
        if (rightId != 38) {
            PopwwGame.textSprite.palette = 3;
            PopwwGame.textSprite.drawString(graphics, getText(0, rightId), 174, 203, 40);
        }
    }
    
    /**
     * Saves the screen and menu position so popState can return to them, then starts the next
     * screen at item 1 with stateTimer 0. The stack holds eight entries.
     */
    public static final void pushState() {
        ++PopwwGame.stackTop;
        PopwwGame.stateStack[PopwwGame.stackTop] = PopwwGame.gameState;
        PopwwGame.stateSubStack[PopwwGame.stackTop] = PopwwGame.layoutIndex;
        PopwwGame.stateFlagStack[PopwwGame.stackTop] = PopwwGame.selectedItem;
        PopwwGame.selectedItem = 1;
        PopwwGame.stateTimer = 0;
    }
    
    /**
     * Returns to the screen saved by the last pushState; enterLayout recomputes the item counts
     * and moves the selection off items greyed since then.
     */
    public static final void popState() {
        PopwwGame.gameState = PopwwGame.stateStack[PopwwGame.stackTop];
        enterLayout(PopwwGame.stateSubStack[PopwwGame.stackTop], PopwwGame.stateFlagStack[PopwwGame.stackTop]);
        --PopwwGame.stackTop;
        PopwwGame.stateTimer = 0;
    }
    
    private static final void pushAndGoTo(final int layout) {
        pushState();
        enterLayout(layout, 1);
    }
    
    /**
     * Makes row layoutIndex of stateLayouts current and counts its visible and selectable items.
     * If the requested selection is hidden or greyed it advances, wrapping to 1, to the next
     * usable item. Example: row 1 with item 1 greyed has itemCount 2 and selectableCount 1, and
     * selection 1 moves to 2.
     */
    private static final void enterLayout(final int layoutIndex, final int selectedItem) {
        PopwwGame.layoutIndex = layoutIndex;
        PopwwGame.selectedItem = selectedItem;
        PopwwGame.currentLayout = PopwwGame.stateLayouts[layoutIndex];
        PopwwGame.itemCount = 0;
        PopwwGame.selectableCount = 0;
        // Items sit at indices 1 to length-3; the last two entries are corner actions, not items.
        for (int i = 1; i <= PopwwGame.currentLayout.length - 3; ++i) {
            if ((PopwwGame.currentLayout[i] & 0x20000) == 0x0) {
                ++PopwwGame.itemCount;
                if ((PopwwGame.currentLayout[i] & 0x10000) == 0x0) {
                    ++PopwwGame.selectableCount;
                }
            }
        }
        // Skipping the search when nothing is selectable keeps it from looping forever; 0x30000
        // covers both hidden and greyed.
        if (PopwwGame.selectableCount > 0) {
            while ((PopwwGame.currentLayout[PopwwGame.selectedItem] & 0x30000) != 0x0) {
                if (++PopwwGame.selectedItem > PopwwGame.currentLayout.length - 3) {
                    PopwwGame.selectedItem = 1;
                }
            }
        }
    }
    
    public static final String getMenuText(final int id) {
        if (id == 12) {
            // Toggle items show text id when on and id+1 when off.
            return getText(0, PopwwGame.musicOn ? id : (id + 1));
        }
        if (id == 14) {
            return getText(0, PopwwGame.vibrationOn ? id : (id + 1));
        }
        if (id == 16) {
            return getText(0, PopwwGame.subtitlesOn ? id : (id + 1));
        }
        return getText(0, id);
    }
    
    /**
     * Draws a one-pixel horizontal line at y that is brightest in the middle: sixteen segments,
     * each narrower and lighter than the last, are drawn over each other. The first spans all 176
     * pixels at grey 15; the last spans 12 pixels at grey 255.
     */
    private static final void drawGradientBand(final Graphics graphics, final int y) {
        for (int i = 0; i < 16; ++i) {
            final int grey = 15 + (i << 4);
            graphics.setColor(grey, grey, grey);
            final int halfWidth = 88 - (i * 88 >> 4);
            graphics.drawLine(88 - halfWidth, y, 88 + halfWidth - 1, y);
        }
    }
    
    private static final void drawMenuItems(final Graphics graphics, final int centerY) {
        setClip(graphics, 0, 0, 176, 204);
        int top = centerY - PopwwGame.itemCount * 16 / 2;
        if ((PopwwGame.currentLayout[0] & 0xFFFF) != 0x26) {
            top += 10;
            PopwwGame.menuSprite.palette = 6;
            PopwwGame.menuSprite.drawString(graphics, getMenuText(PopwwGame.currentLayout[0] & 0xFFFF), 88, top - 20, 17);
            drawGradientBand(graphics, top - 4);
        }
        final int rowY = top - 13;
        PopwwGame.menuSprite.palette = 8;
        int row = 1;
        for (int i = 1; i <= PopwwGame.currentLayout.length - 3; ++i) {
            final int item = PopwwGame.currentLayout[i];
            if ((item & 0x20000) == 0x0) {
                if ((item & 0x10000) != 0x0) {
                    PopwwGame.menuSprite.palette = 7;
                }
                PopwwGame.menuSprite.drawString(graphics, getMenuText(item & 0xFFFF), 88, rowY + row * 16, 17);
                if ((item & 0x10000) != 0x0) {
                    PopwwGame.menuSprite.palette = 8;
                }
                ++row;
            }
        }
    }
    
    private static final void drawSelectionCursor(final Graphics graphics, final int centerY) {
        if (PopwwGame.selectableCount <= 0) {
            return;
        }
        int rowY = centerY - PopwwGame.itemCount * 16 / 2 - 13;
        if ((PopwwGame.currentLayout[0] & 0xFFFF) != 0x26) {
            rowY += 10;
        }
        int row = PopwwGame.selectedItem;
        for (int i = 1; i < PopwwGame.selectedItem; ++i) {
            if ((PopwwGame.currentLayout[i] & 0x20000) != 0x0) {
                --row;
            }
        }
        PopwwGame.menuSprite.palette = ((PopwwGame.blinkTick % 8 < 4) ? 9 : 10);
        PopwwGame.menuSprite.drawString(graphics, getMenuText(PopwwGame.currentLayout[PopwwGame.selectedItem] & 0xFFFF), 88, rowY + row * 16, 17);
        ++PopwwGame.blinkTick;
        setClip(graphics, 0, 0, 176, 204);
    }
    
    private static final void handleMenuInput() {
        if (PopwwGame.selectableCount > 0) {
            if ((PopwwGame.newKeys & 0x404) != 0x0) {
                playSoundEffect(-2);
                do {
                    if (--PopwwGame.selectedItem <= 0) {
                        PopwwGame.selectedItem = PopwwGame.currentLayout.length - 3;
                    }
                } while ((PopwwGame.currentLayout[PopwwGame.selectedItem] & 0x20000) != 0x0);
                PopwwGame.blinkTick = 0;
            }
            else if ((PopwwGame.newKeys & 0x900) != 0x0) {
                playSoundEffect(-2);
                do {
                    if (++PopwwGame.selectedItem > PopwwGame.currentLayout.length - 3) {
                        PopwwGame.selectedItem = 1;
                    }
                } while ((PopwwGame.currentLayout[PopwwGame.selectedItem] & 0x20000) != 0x0);
                PopwwGame.blinkTick = 0;
            }
        }
        if ((PopwwGame.newKeys & 0x8000) != 0x0) {
            if (PopwwGame.currentLayout[PopwwGame.currentLayout.length - 2] != 38) {
                playSoundEffect(4);
                activateMenuItem(PopwwGame.currentLayout[PopwwGame.currentLayout.length - 2]);
            }
        }
        else if ((PopwwGame.newKeys & 0x10000) != 0x0) {
            if (PopwwGame.currentLayout[PopwwGame.currentLayout.length - 1] != 38) {
                playSoundEffect(4);
                activateMenuItem(PopwwGame.currentLayout[PopwwGame.currentLayout.length - 1]);
            }
        }
        else if ((PopwwGame.newKeys & 0x4020) != 0x0 && PopwwGame.selectableCount > 0) {
            playSoundEffect(4);
            activateMenuItem(PopwwGame.currentLayout[PopwwGame.selectedItem]);
        }
        // secret key sequence on the main and pause menus toggles the cheat mode
        if (PopwwGame.layoutIndex == 0 || PopwwGame.layoutIndex == 5) {
            final long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - PopwwGame.lastComboTime > 2000L) {
                PopwwGame.lastComboTime = currentTimeMillis;
                PopwwGame.comboIndex = 0;
            }
            if (PopwwGame.newKeys != 0) {
                if ((PopwwGame.newKeys & PopwwGame.comboKeys[PopwwGame.comboIndex]) != 0x0) {
                    PopwwGame.lastComboTime = currentTimeMillis;
                    if (++PopwwGame.comboIndex == PopwwGame.comboKeys.length) {
                        PopwwGame.comboIndex = 0;
                        toggleCheatMode();
                        if (PopwwGame.cheatMode) {
                            showMessage(getText(1, 73), 3000L, PopwwGame.gameState);
                        }
                        else {
                            showMessage(getText(1, 74), 3000L, PopwwGame.gameState);
                        }
                        enterLayout(PopwwGame.layoutIndex, 1);
                        PopwwGame.stateTimer = 0;
                        return;
                    }
                }
                else {
                    PopwwGame.lastComboTime = currentTimeMillis;
                    PopwwGame.comboIndex = 0;
                }
            }
        }
    }
    
    private static final void activateMenuItem(final int id) {
        if ((id & 0x10000) != 0x0) {
            return;
        }
        switch (id & 0xFFFF) {
            case 0:
            case 36: {
                pushAndGoTo(0);
                break;
            }
            case 1: {
                if (PopwwGame.unlockedLevels <= 1) {
                    PopwwGame.stateLayouts[1][1] |= 0x10000;
                }
                else {
                    PopwwGame.stateLayouts[1][1] &= 0xFFFEFFFF;
                }
                pushAndGoTo(1);
                break;
            }
            case 2: {
                if (PopwwGame.levelProgress <= 1) {
                    PopwwGame.stateLayouts[2][1] |= 0x10000;
                }
                else {
                    PopwwGame.stateLayouts[2][1] &= 0xFFFEFFFF;
                }
                pushAndGoTo(2);
                break;
            }
            case 3: {
                pushAndGoTo(3);
                break;
            }
            case 4: {
                pushState();
                PopwwGame.gameState = 7;
                break;
            }
            case 5: {
                pushAndGoTo(4);
                break;
            }
            case 6: {
                pushState();
                startCredits();
                break;
            }
            case 7: {
                pushAndGoTo(6);
                PopwwGame.selectedItem = 2;
                break;
            }
            case 8: {
                pushState();
                PopwwGame.timedMode = false;
                PopwwGame.gameState = 11;
                break;
            }
            case 9: {
                pushState();
                PopwwGame.timedMode = false;
                PopwwGame.gameState = 15;
                break;
            }
            case 10: {
                pushState();
                PopwwGame.timedMode = true;
                applyNewGameFlags(1);
                PopwwGame.gameState = 14;
                break;
            }
            case 11: {
                pushState();
                PopwwGame.timedMode = true;
                PopwwGame.gameState = 14;
                break;
            }
            case 12: {
                PopwwGame.musicOn = !PopwwGame.musicOn;
                if (PopwwGame.musicOn) {
                    playSoundEffect(4);
                }
                saveLoadRecord(true);
                PopwwGame.stateTimer = 0;
                break;
            }
            case 14: {
                PopwwGame.vibrationOn = !PopwwGame.vibrationOn;
                if (PopwwGame.vibrationOn) {
                    playSoundEffect(-1);
                }
                saveLoadRecord(true);
                PopwwGame.stateTimer = 0;
                break;
            }
            case 16: {
                PopwwGame.subtitlesOn = !PopwwGame.subtitlesOn;
                saveLoadRecord(true);
                PopwwGame.stateTimer = 0;
                if (!PopwwGame.subtitlesOn) {
                    clearOverlay();
                }
                break;
            }
            case 18: {
                pushState();
                enterLevel(0, -1);
                break;
            }
            case 19: {
                pushState();
                enterLevel(1, -1);
                break;
            }
            case 20: {
                pushState();
                PopwwGame.gameState = 9;
                PopwwGame.minLevel = 0;
                PopwwGame.maxLevel = 2;
                PopwwGame.levelCursor = 0;
                break;
            }
            case 22: {
                resetKeys(10);
                PopwwGame.drawFlags = -1;
                PopwwGame.dirtyFlags = -1;
                popState();
                break;
            }
            case 23: {
                resetKeys(10);
                popState();
                if (PopwwGame.timedMode) {
                    applyNewGameFlags(255);
                    break;
                }
                applySaveFlags(255);
                break;
            }
            case 24: {
                resetKeys(10);
                resetLevelState();
                popState();
                popState();
                if (PopwwGame.timedMode) {
                    if (PopwwGame.levelProgress <= 1) {
                        PopwwGame.stateLayouts[2][1] |= 0x10000;
                    }
                    else {
                        PopwwGame.stateLayouts[2][1] &= 0xFFFEFFFF;
                    }
                }
                else {
                    if (PopwwGame.unlockedLevels <= 1) {
                        PopwwGame.stateLayouts[1][1] |= 0x10000;
                    }
                    else {
                        PopwwGame.stateLayouts[1][1] &= 0xFFFEFFFF;
                    }
                    if (PopwwGame.currentLevel == 9 && PopwwGame.gameState == 12) {
                        popState();
                    }
                }
                showMessage(getText(1, 75), 0L, PopwwGame.gameState);
                break;
            }
            case 26: {
                PopwwGame.gameState = 0;
                break;
            }
            case 31:
            case 27: {
                popState();
                break;
            }
            case 29: {
                PopwwGame.musicOn = true;
                playSoundEffect(0);
                saveLoadRecord(true);
                PopwwGame.gameState = 5;
                PopwwGame.drawFlags = -1;
                resetKeys(10);
                break;
            }
            case 30: {
                PopwwGame.musicOn = false;
                saveLoadRecord(true);
                PopwwGame.gameState = 5;
                PopwwGame.drawFlags = -1;
                resetKeys(10);
                break;
            }
            case 32: {
                if (PopwwGame.selectableCount > 0) {
                    activateMenuItem(PopwwGame.currentLayout[PopwwGame.selectedItem]);
                }
                break;
            }
        }
    }
    
    private static final void drawLevelBackground(final Graphics graphics) {
        setClip(graphics, 0, 0, 176, 204);
        if (PopwwGame.levelId != 11) {
            resetLevelState();
            loadLevel(11);
        }
        if (PopwwGame.levelId == 11) {
            for (int i = 0; i < PopwwGame.mapHeight; ++i) {
                int cell = i * PopwwGame.mapWidth;
                final int y = i * 16;
                for (int j = 0; j < PopwwGame.mapWidth; ++j) {
                    drawTile(graphics, cell, j * 16, y);
                    ++cell;
                }
            }
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 48);
        graphics.fillRect(0, 194, 176, 10);
        if (PopwwGame.stageSprites != null && PopwwGame.stageSprites[0] != null) {
            PopwwGame.stageSprites[0].drawFrame(graphics, 0, 88, 4, 0, 0, 0);
        }
    }
    
    private static final void updateMenu() {
        ++PopwwGame.stateTimer;
        if (PopwwGame.stateTimer == 1) {
            System.gc();
            drawLevelBackground(PopwwGame.backBufferGraphics);
            drawMenuItems(PopwwGame.backBufferGraphics, 122);
            setBufferClip(0, 0, 176, 204);
            drawCornerTexts(PopwwGame.backBufferGraphics, PopwwGame.currentLayout[PopwwGame.currentLayout.length - 2], PopwwGame.currentLayout[PopwwGame.currentLayout.length - 1]);
        }
        setClipFull(0, 0, 176, 204);
        PopwwGame.screenGraphics.drawImage(PopwwGame.backBuffer, 0, 0, 20);
        drawSelectionCursor(PopwwGame.screenGraphics, 122);
        handleMenuInput();
    }
    
    private static final void toggleCheatMode() {
        if (PopwwGame.cheatMode) {
            PopwwGame.cheatMode = false;
            Actor.unlockedFlags = 1;
            PopwwGame.unlockBits = 0;
            PopwwGame.unlockedLevels = 1;
            PopwwGame.unlockCap = 1;
            applyNewGameFlags(1);
        }
        else {
            PopwwGame.cheatMode = true;
            Actor.unlockedFlags = 65535;
            PopwwGame.unlockBits = 65535;
            PopwwGame.unlockedLevels = 10;
            if (PopwwGame.unlockedLevels >= 12) {
                PopwwGame.unlockedLevels = 11;
            }
            PopwwGame.unlockCap = 15;
        }
        saveLoadRecord(true);
    }
    
    private static final void drawBestScores() {
        ++PopwwGame.stateTimer;
        if ((PopwwGame.newKeys & 0x8000) != 0x0) {
            playSoundEffect(4);
            popState();
            PopwwGame.drawFlags = -1;
            return;
        }
        if (PopwwGame.stateTimer == 1) {
            setBufferClip(0, 0, 176, 204);
            PopwwGame.backBufferGraphics.setColor(-16777216);
            PopwwGame.backBufferGraphics.fillRect(0, 0, 176, 204);
            PopwwGame.stageSprites[2].drawFrame(PopwwGame.backBufferGraphics, 0, 88, 0, 0, 0, 0);
            drawGradientBand(PopwwGame.backBufferGraphics, 42);
            PopwwGame.menuSprite.palette = 1;
            PopwwGame.menuSprite.drawString(PopwwGame.backBufferGraphics, getText(0, 4), 88, 25, 17);
            PopwwGame.menuSprite.palette = 0;
            for (int i = 0; i < 10; ++i) {
                PopwwGame.menuSprite.drawString(PopwwGame.backBufferGraphics, "" + (i / 3 + 1), 8, 50 + i * 13, 17);
                PopwwGame.menuSprite.drawString(PopwwGame.backBufferGraphics, ".", 16, 50 + i * 13, 17);
                PopwwGame.menuSprite.drawString(PopwwGame.backBufferGraphics, "" + (i % 3 + 1), 22, 50 + i * 13, 17);
                PopwwGame.menuSprite.drawString(PopwwGame.backBufferGraphics, "" + PopwwGame.bestScores[i], 80, 50 + i * 13, 24);
                int rankText;
                if (PopwwGame.bestScores[i] < PopwwGame.warriorThresholds[i]) {
                    rankText = 107;
                }
                else if (PopwwGame.bestScores[i] < PopwwGame.masterThresholds[i]) {
                    rankText = 108;
                }
                else {
                    rankText = 109;
                }
                PopwwGame.menuSprite.drawString(PopwwGame.backBufferGraphics, getText(1, rankText), 133, 50 + i * 13, 17);
            }
            drawGradientBand(PopwwGame.backBufferGraphics, 180);
            PopwwGame.menuSprite.drawString(PopwwGame.backBufferGraphics, getText(1, 55) + PopwwGame.bestTotal, 88, 183, 17);
            drawCornerTexts(PopwwGame.backBufferGraphics, 31, 38);
        }
        PopwwGame.screenGraphics.drawImage(PopwwGame.backBuffer, 0, 0, 20);
    }
    
    private static final void enterLevel(final int mode, final int fixedLevel) {
        if (PopwwGame.levelId != 11) {
            resetLevelState();
            loadResourceFile("/l0b", false);
            PopwwGame.scriptBytes = readResource(23, false);
            clearResources();
        }
        PopwwGame.camOffsetX = 0;
        PopwwGame.camOffsetY = -3584;
        PopwwGame.cameraObject.posX = PopwwGame.camOffsetX;
        PopwwGame.cameraObject.posY = PopwwGame.camOffsetY;
        if (mode == 0) {
            PopwwGame.minLevel = 0;
            PopwwGame.maxLevel = 6;
        }
        else {
            PopwwGame.minLevel = 7;
            PopwwGame.maxLevel = 15;
        }
        if (fixedLevel != -1) {
            PopwwGame.minLevel = fixedLevel;
            PopwwGame.maxLevel = fixedLevel;
            playSoundEffect(-2);
        }
        PopwwGame.levelCursor = PopwwGame.minLevel;
        PopwwGame.gameState = 8;
        PopwwGame.stateTimer = 0;
        startScript(PopwwGame.levelCursor);
    }
    
    private static final void updateLevelIntro() {
        ++PopwwGame.stateTimer;
        if (!PopwwGame.inScript) {
            startScript(PopwwGame.levelCursor);
        }
        if (PopwwGame.minLevel == PopwwGame.maxLevel) {
            if ((PopwwGame.newKeys & 0x10000) != 0x0) {
                playSoundEffect(4);
                endScript();
                if (PopwwGame.minLevel == 15) {
                    resetLevelState();
                    while (PopwwGame.layoutIndex != 0) {
                        popState();
                    }
                }
                else {
                    ++PopwwGame.currentLevel;
                    PopwwGame.gameState = 15;
                    PopwwGame.stateTimer = 0;
                }
                return;
            }
        }
        else {
            if ((PopwwGame.newKeys & 0x8000) != 0x0) {
                playSoundEffect(4);
                endScript();
                popState();
                return;
            }
            if ((PopwwGame.newKeys & 0x1010) != 0x0) {
                playSoundEffect(-2);
                endScript();
                if (--PopwwGame.levelCursor < PopwwGame.minLevel) {
                    PopwwGame.levelCursor = PopwwGame.maxLevel;
                }
                startScript(PopwwGame.levelCursor);
                PopwwGame.stateTimer = 1;
            }
            else if ((PopwwGame.newKeys & 0x2040) != 0x0) {
                playSoundEffect(-2);
                endScript();
                if (++PopwwGame.levelCursor > PopwwGame.maxLevel) {
                    PopwwGame.levelCursor = PopwwGame.minLevel;
                }
                startScript(PopwwGame.levelCursor);
                PopwwGame.stateTimer = 1;
            }
        }
        if (PopwwGame.inScript) {
            PopwwGame.scriptMode = 0;
            stepScript();
        }
        if (PopwwGame.stateTimer == 1) {
            PopwwGame.levelUnlocked = true;
            setBufferClip(0, 0, 176, 204);
            PopwwGame.backBufferGraphics.setColor(-16777216);
            PopwwGame.backBufferGraphics.fillRect(0, 0, 176, 204);
            if (PopwwGame.levelId == 11) {
                for (int row = 4; row < PopwwGame.mapHeight - 1; ++row) {
                    int cell = row * PopwwGame.mapWidth;
                    final int y = row * 16;
                    for (int col = 0; col < PopwwGame.mapWidth; ++col) {
                        drawTile(PopwwGame.backBufferGraphics, cell, col * 16, y);
                        ++cell;
                    }
                }
            }
            PopwwGame.stageSprites[2].drawFrame(PopwwGame.backBufferGraphics, 0, 88, 0, 0, 0, 0);
            drawGradientBand(PopwwGame.backBufferGraphics, 64);
            drawGradientBand(PopwwGame.backBufferGraphics, 192);
            if (PopwwGame.levelCursor >= 0 && PopwwGame.levelCursor < 7) {
                PopwwGame.menuSprite.palette = 0;
                PopwwGame.menuSprite.drawText(PopwwGame.backBufferGraphics, getText(1, 80 + PopwwGame.levelCursor), 88, 40, 3);
            }
            else if (PopwwGame.levelCursor >= 7 && PopwwGame.levelCursor <= 15) {
                int bit = 0;
                switch (PopwwGame.levelCursor) {
                    case 7: {
                        bit = 1;
                        break;
                    }
                    case 8: {
                        bit = 2;
                        break;
                    }
                    case 9: {
                        bit = 4;
                        break;
                    }
                    case 10: {
                        bit = 8;
                        break;
                    }
                    case 11: {
                        bit = 16;
                        break;
                    }
                    case 12: {
                        bit = 32;
                        break;
                    }
                    case 13: {
                        bit = 64;
                        break;
                    }
                    case 14: {
                        bit = 128;
                        break;
                    }
                    case 15: {
                        bit = 256;
                        break;
                    }
                }
                if ((Actor.unlockedFlags & bit) == 0) {
                    PopwwGame.levelUnlocked = false;
                }
                else {
                    PopwwGame.menuSprite.palette = 0;
                    PopwwGame.menuSprite.drawText(PopwwGame.backBufferGraphics, getText(1, 96 + PopwwGame.levelCursor - 7), 88, 40, 3);
                }
            }
            if (!PopwwGame.levelUnlocked) {
                PopwwGame.menuSprite.palette = 2;
                PopwwGame.menuSprite.drawText(PopwwGame.backBufferGraphics, getText(1, 105), 88, 40, 3);
            }
            if (PopwwGame.minLevel == PopwwGame.maxLevel) {
                PopwwGame.menuSprite.palette = 2;
                PopwwGame.menuSprite.drawString(PopwwGame.backBufferGraphics, getText(1, 106), 88, 70, 17);
                drawCornerTexts(PopwwGame.backBufferGraphics, 38, 34);
            }
            else {
                drawPageCounter();
            }
        }
        PopwwGame.screenGraphics.drawImage(PopwwGame.backBuffer, 0, 0, 20);
        if (PopwwGame.inScript && PopwwGame.levelUnlocked) {
            setClipFull(0, 65, 176, 127);
            drawScriptActors();
            if (PopwwGame.levelCursor == 12 && PopwwGame.scriptOpCount > 30) {
                PopwwGame.playerActor.posX = 25088;
                PopwwGame.playerActor.posY = 41728;
                drawSparks();
            }
            setClipFull(0, 0, 176, 204);
        }
    }
    
    private static final void drawHelpPages() {
        ++PopwwGame.stateTimer;
        if ((PopwwGame.newKeys & 0x8000) != 0x0) {
            playSoundEffect(4);
            popState();
            PopwwGame.drawFlags = -1;
            return;
        }
        if ((PopwwGame.newKeys & 0x1010) != 0x0) {
            playSoundEffect(-2);
            if (--PopwwGame.levelCursor < PopwwGame.minLevel) {
                PopwwGame.levelCursor = PopwwGame.maxLevel;
            }
            PopwwGame.stateTimer = 1;
        }
        else if ((PopwwGame.newKeys & 0x2040) != 0x0) {
            playSoundEffect(-2);
            if (++PopwwGame.levelCursor > PopwwGame.maxLevel) {
                PopwwGame.levelCursor = PopwwGame.minLevel;
            }
            PopwwGame.stateTimer = 1;
        }
        if (PopwwGame.stateTimer == 1) {
            setBufferClip(0, 0, 176, 204);
            PopwwGame.backBufferGraphics.setColor(-16777216);
            PopwwGame.backBufferGraphics.fillRect(0, 0, 176, 204);
            PopwwGame.stageSprites[2].drawFrame(PopwwGame.backBufferGraphics, 0, 88, 0, 0, 0, 0);
            PopwwGame.menuSprite.drawText(PopwwGame.backBufferGraphics, getText(1, 77 + PopwwGame.levelCursor), 88, 30, 17);
            drawPageCounter();
        }
        PopwwGame.screenGraphics.drawImage(PopwwGame.backBuffer, 0, 0, 20);
    }
    
    private static final void drawPageCounter() {
        PopwwGame.hudSprites[9].drawFrame(PopwwGame.backBufferGraphics, 4, 68, 198, 0, 0, 0);
        PopwwGame.hudSprites[9].drawFrame(PopwwGame.backBufferGraphics, 0, 108, 198, 0, 0, 0);
        PopwwGame.backBufferGraphics.setColor(-16777216);
        PopwwGame.backBufferGraphics.fillRect(68, 194, 41, 10);
        PopwwGame.textSprite.palette = 0;
        PopwwGame.textSprite.drawString(PopwwGame.backBufferGraphics, "" + (PopwwGame.levelCursor - PopwwGame.minLevel + 1) + " / " + (PopwwGame.maxLevel - PopwwGame.minLevel + 1), 88, 202, 33);
        drawCornerTexts(PopwwGame.backBufferGraphics, 31, 38);
    }
    
    public static final void startCredits() {
        PopwwGame.scrollLineY = new int[49];
        int y = 0;
        for (int i = 0; i < 49; ++i) {
            PopwwGame.scrollLineY[i] = -1;
            final String line = getText(1, 110 + i);
            if (line.length() == 0) {
                y += 12;
            }
            else if (line.charAt(0) == '*') {
                y += 48;
            }
            else if (line.charAt(0) == '-') {
                y += 4;
            }
            else {
                PopwwGame.scrollLineY[i] = y;
                y += 12;
            }
        }
        PopwwGame.scrollHeight = (y + 100 & ~0xF);
        PopwwGame.scrollOffset = 0;
        PopwwGame.scrollLastRow = -1;
        PopwwGame.scrollRowCounter = 0;
        PopwwGame.scrollSpeed = 512;
        PopwwGame.stateTimer = 0;
        PopwwGame.drawFlags = -1;
        PopwwGame.gameState = 10;
        setBufferClip(0, 0, 192, 208);
        PopwwGame.backBufferGraphics.setColor(-16777216);
        PopwwGame.backBufferGraphics.fillRect(0, 0, 192, 208);
    }
    
    private static final void updateCredits() {
        ++PopwwGame.stateTimer;
        if ((PopwwGame.newKeys & 0x8000) != 0x0) {
            PopwwGame.scrollLineY = null;
            playSoundEffect(4);
            popState();
            return;
        }
        if (PopwwGame.drawFlags != 0) {
            PopwwGame.drawFlags = 0;
            setClipFull(0, 0, 176, 204);
            PopwwGame.screenGraphics.setColor(-16777216);
            PopwwGame.screenGraphics.fillRect(0, 0, 176, 204);
            drawGradientBand(PopwwGame.screenGraphics, 9);
            drawGradientBand(PopwwGame.screenGraphics, 194);
            drawCornerTexts(PopwwGame.screenGraphics, 31, 38);
        }
        final int targetSpeed = (PopwwGame.prevKeys == 0) ? 512 : 2048;
        PopwwGame.scrollSpeed = (3 * PopwwGame.scrollSpeed + targetSpeed) / 4;
        int drawn = 0;
        PopwwGame.scrollOffset += PopwwGame.scrollSpeed >> 8;
        if (PopwwGame.scrollOffset >= PopwwGame.scrollHeight) {
            PopwwGame.scrollLastRow = -1;
            PopwwGame.scrollOffset = 0;
        }
        final int row = PopwwGame.scrollOffset / 8;
        final int fine = PopwwGame.scrollOffset % 8;
        if (row != PopwwGame.scrollLastRow) {
            PopwwGame.scrollLastRow = row;
            ++PopwwGame.scrollRowCounter;
            if (PopwwGame.scrollRowCounter == 24) {
                PopwwGame.scrollRowCounter = 0;
            }
            int bufferY = (PopwwGame.scrollRowCounter - 1) * 8;
            if (bufferY < 0) {
                bufferY += 192;
            }
            setBufferClip(0, bufferY, 176, 8);
            PopwwGame.backBufferGraphics.setColor(-16777216);
            PopwwGame.backBufferGraphics.fillRect(0, bufferY, 176, 8);
            final int rowY = row * 8;
            for (int i = 0; i < 49; ++i) {
                final int lineY = PopwwGame.scrollLineY[i];
                if (lineY >= 0 && lineY + 12 >= rowY) {
                    if (lineY > rowY + 8) {
                        break;
                    }
                    String line = getText(1, 110 + i);
                    if (i == 2) {
                        line = line + PopwwGame.appVersion;
                    }
                    PopwwGame.menuSprite.palette = 0;
                    PopwwGame.menuSprite.drawString(PopwwGame.backBufferGraphics, line, 88, bufferY + lineY - rowY, 17);
                    ++drawn;
                }
            }
        }
        if (drawn == 0) {
            PopwwGame.menuSprite.palette = 0;
            PopwwGame.menuSprite.drawString(PopwwGame.screenGraphics, "Prince of Persia", 88, 102, 17);
        }
        final int wrapY = PopwwGame.scrollRowCounter * 8;
        final int remaining = 192 - wrapY;
        int firstHeight = remaining - fine;
        if (firstHeight > 0) {
            if (firstHeight > 184) {
                firstHeight = 184;
            }
            setClipFull(0, 10, 176, firstHeight);
            PopwwGame.screenGraphics.drawImage(PopwwGame.backBuffer, 0, 10 - fine - wrapY, 20);
        }
        if (firstHeight < 184) {
            setClipFull(0, 10 + firstHeight, 176, 184 - firstHeight);
            PopwwGame.screenGraphics.drawImage(PopwwGame.backBuffer, 0, 10 + firstHeight, 20);
        }
        setClipFull(0, 0, 176, 204);
    }
    
    private static final void updateLevelSelect() {
        if (PopwwGame.stateTimer == 0) {
            PopwwGame.maxPageIndex = (PopwwGame.unlockedLevels - 1) / 3;
            PopwwGame.pageIndex = PopwwGame.currentLevel / 3;
        }
        if (PopwwGame.unlockedLevels < 2) {
            PopwwGame.gameState = 12;
            updateStageSelect();
            return;
        }
        if ((PopwwGame.newKeys & 0x14020) != 0x0) {
            playSoundEffect(4);
            pushState();
            PopwwGame.gameState = 12;
            return;
        }
        if ((PopwwGame.newKeys & 0x8000) != 0x0) {
            playSoundEffect(4);
            popState();
            return;
        }
        if ((PopwwGame.newKeys & 0x404) != 0x0) {
            playSoundEffect(-2);
            if (--PopwwGame.pageIndex < 0) {
                PopwwGame.pageIndex = PopwwGame.maxPageIndex;
            }
        }
        if ((PopwwGame.newKeys & 0x900) != 0x0) {
            playSoundEffect(-2);
            if (++PopwwGame.pageIndex > PopwwGame.maxPageIndex) {
                PopwwGame.pageIndex = 0;
            }
        }
        ++PopwwGame.stateTimer;
        if (PopwwGame.stateTimer == 1) {
            drawLevelBackground(PopwwGame.backBufferGraphics);
            PopwwGame.menuSprite.palette = 6;
            PopwwGame.menuSprite.drawString(PopwwGame.backBufferGraphics, getText(1, 0), 88, 51, 17);
            drawGradientBand(PopwwGame.backBufferGraphics, 68);
            for (int i = 0; i < 4; ++i) {
                drawChapterTitle(PopwwGame.backBufferGraphics, 78 + 30 * i, i, (i > PopwwGame.maxPageIndex) ? 7 : 8);
            }
        }
        PopwwGame.screenGraphics.drawImage(PopwwGame.backBuffer, 0, 0, 20);
        drawChapterTitle(PopwwGame.screenGraphics, 78 + 30 * PopwwGame.pageIndex, PopwwGame.pageIndex, (PopwwGame.blinkTick % 8 < 4) ? 9 : 10);
        ++PopwwGame.blinkTick;
        drawCornerTexts(PopwwGame.screenGraphics, 31, 32);
    }
    
    private static final void drawChapterTitle(final Graphics graphics, final int y, final int chapter, final int palette) {
        PopwwGame.menuSprite.palette = palette;
        PopwwGame.menuSprite.drawString(graphics, getText(1, 1 + chapter), 88, y, 17);
        PopwwGame.menuSprite.drawString(graphics, getText(1, 5 + chapter), 88, y + 12, 17);
    }
    
    private static final void updateStageSelect() {
        PopwwGame.timedMode = false;
        final int first = PopwwGame.pageIndex * 3;
        int last = (PopwwGame.pageIndex + 1) * 3 - 1;
        if (last > PopwwGame.unlockedLevels - 1) {
            last = PopwwGame.unlockedLevels - 1;
        }
        if (PopwwGame.stateTimer == 0) {
            if (PopwwGame.currentLevel < first) {
                PopwwGame.currentLevel = first;
            }
            if (PopwwGame.currentLevel > last) {
                PopwwGame.currentLevel = last;
            }
        }
        if (PopwwGame.pageIndex != 3 && PopwwGame.unlockedLevels >= 2) {
            if ((PopwwGame.newKeys & 0x14020) != 0x0) {
                playSoundEffect(4);
                pushState();
                PopwwGame.savedLevel = -1;
                PopwwGame.gameState = 15;
                return;
            }
            if ((PopwwGame.newKeys & 0x8000) != 0x0) {
                playSoundEffect(4);
                popState();
                return;
            }
            if ((PopwwGame.newKeys & 0x404) != 0x0) {
                playSoundEffect(-2);
                if (--PopwwGame.currentLevel < first) {
                    PopwwGame.currentLevel = last;
                }
            }
            if ((PopwwGame.newKeys & 0x900) != 0x0) {
                playSoundEffect(-2);
                if (++PopwwGame.currentLevel > last) {
                    PopwwGame.currentLevel = first;
                }
            }
            ++PopwwGame.stateTimer;
            if (PopwwGame.stateTimer == 1) {
                drawLevelBackground(PopwwGame.backBufferGraphics);
                drawChapterTitle(PopwwGame.backBufferGraphics, 64, PopwwGame.pageIndex, 6);
                PopwwGame.menuSprite.palette = 6;
                PopwwGame.menuSprite.drawString(PopwwGame.backBufferGraphics, getText(1, 9), 88, 111, 17);
                drawGradientBand(PopwwGame.backBufferGraphics, 128);
                for (int i = 0; i < 3; ++i) {
                    PopwwGame.menuSprite.palette = ((i + first > last) ? 7 : 8);
                    PopwwGame.menuSprite.drawString(PopwwGame.backBufferGraphics, getText(1, 10 + i + first), 88, 134 + 16 * i, 17);
                }
            }
            PopwwGame.screenGraphics.drawImage(PopwwGame.backBuffer, 0, 0, 20);
            final int offset = PopwwGame.currentLevel - first;
            PopwwGame.menuSprite.palette = ((PopwwGame.blinkTick % 8 < 4) ? 9 : 10);
            PopwwGame.menuSprite.drawString(PopwwGame.screenGraphics, getText(1, 10 + PopwwGame.currentLevel), 88, 134 + 16 * offset, 17);
            ++PopwwGame.blinkTick;
            drawCornerTexts(PopwwGame.screenGraphics, 31, 32);
            return;
        }
        PopwwGame.savedLevel = -1;
        PopwwGame.gameState = 15;
        updateLevelLoad();
    }
    
    private static final void updateLoadingScreen() {
        ++PopwwGame.stateTimer;
        if (PopwwGame.stateTimer == 1) {
            resetLevelState();
            System.gc();
        }
        if (PopwwGame.stateTimer == 1 || PopwwGame.drawFlags != 0) {
            setClipFull(0, 0, 176, 204);
            PopwwGame.screenGraphics.setColor(0);
            PopwwGame.screenGraphics.fillRect(0, 0, 176, 204);
            PopwwGame.textSprite.palette = 0;
            PopwwGame.textSprite.drawString(PopwwGame.screenGraphics, getText(1, 68), 171, 199, 40);
            PopwwGame.menuSprite.palette = 8;
            PopwwGame.menuSprite.drawString(PopwwGame.screenGraphics, getText(1, 44), 88, 102, 17);
        }
        if (PopwwGame.stateTimer == 2) {
            PopwwGame.lastFrameTime = System.currentTimeMillis();
            loadLevel(10);
            saveLoadRecord(true);
            resetKeys(10);
        }
        if (PopwwGame.stateTimer > 2) {
            PopwwGame.screenGraphics.setColor(-16777216);
            PopwwGame.screenGraphics.fillRect(0, 190, 176, 14);
            if (PopwwGame.stateTimer % 8 > 4) {
                PopwwGame.textSprite.palette = 0;
                PopwwGame.textSprite.drawString(PopwwGame.screenGraphics, getText(1, 159), 88, 199, 33);
            }
            if (PopwwGame.prevKeys != 0) {
                applyNewGameFlags(2);
            }
        }
    }
    
    private static final void applyNewGameFlags(final int flags) {
        if ((flags & 0x1) != 0x0) {
            PopwwGame.levelProgress = 1;
            PopwwGame.savedHealth = 100;
            PopwwGame.savedEnergy = 100;
            PopwwGame.savedTime = 600;
            PopwwGame.savedScore = 0;
        }
        if ((flags & 0x2) != 0x0) {
            resetKeys(10);
            PopwwGame.viewDirty = true;
            PopwwGame.clearBackground = true;
            PopwwGame.gameState = 16;
            PopwwGame.subState = 0;
            PopwwGame.subTimer = 0;
            playSoundEffect(3);
        }
    }
    
    private static final void updateLevelLoad() {
        ++PopwwGame.stateTimer;
        if (PopwwGame.stateTimer == 1) {
            resetLevelState();
            System.gc();
        }
        if (PopwwGame.stateTimer == 1 || PopwwGame.drawFlags != 0) {
            setClipFull(0, 0, 176, 204);
            PopwwGame.screenGraphics.setColor(0);
            PopwwGame.screenGraphics.fillRect(0, 0, 176, 204);
            PopwwGame.textSprite.palette = 0;
            PopwwGame.textSprite.drawString(PopwwGame.screenGraphics, getText(1, 68), 171, 199, 40);
            PopwwGame.pageIndex = PopwwGame.currentLevel / 3;
            drawChapterTitle(PopwwGame.screenGraphics, 56, PopwwGame.pageIndex, 8);
            PopwwGame.menuSprite.palette = 8;
            PopwwGame.menuSprite.drawString(PopwwGame.screenGraphics, getText(1, 10 + PopwwGame.currentLevel), 88, 114, 17);
        }
        if (PopwwGame.stateTimer == 2) {
            PopwwGame.lastFrameTime = System.currentTimeMillis();
            loadLevel(PopwwGame.currentLevel);
            applySaveFlags(2);
            saveLoadRecord(true);
            resetKeys(10);
        }
        if (PopwwGame.stateTimer > 2) {
            PopwwGame.screenGraphics.setColor(-16777216);
            PopwwGame.screenGraphics.fillRect(0, 190, 176, 14);
            if (PopwwGame.stateTimer % 8 > 4) {
                PopwwGame.textSprite.palette = 0;
                PopwwGame.textSprite.drawString(PopwwGame.screenGraphics, getText(1, 159), 88, 199, 33);
            }
            if (PopwwGame.prevKeys != 0) {
                applySaveFlags(4);
            }
        }
    }
    
    private static final void applySaveFlags(final int flags) {
        if ((flags & 0x1) != 0x0) {
            clearCheckpoint();
            clearActors();
        }
        if ((flags & 0x2) != 0x0) {
            spawnActors();
            PopwwGame.deathCount = 0;
            PopwwGame.collectedCount = 0;
            PopwwGame.hitCount = 0;
            PopwwGame.elapsedCounter = 0;
        }
        if ((flags & 0x4) != 0x0) {
            resetKeys(10);
            PopwwGame.viewDirty = true;
            PopwwGame.clearBackground = true;
            PopwwGame.gameState = 16;
            switch (PopwwGame.currentLevel) {
                case 0:
                case 1: {
                    playSoundEffect(1);
                    return;
                }
                case 4:
                case 7: {
                    playSoundEffect(2);
                    return;
                }
                default: {
                    playSoundEffect(3);
                    break;
                }
            }
        }
    }
    
    private static final void updateTimedMode() {
        switch (PopwwGame.subState) {
            case 0: {
                updateTimedIntro();
                return;
            }
            case 1: {
                updateTimedPlay();
                return;
            }
            case 2: {
                updateTimedResults();
                return;
            }
            case 3: {
                updateTimedEnding();
                break;
            }
        }
    }
    
    private static final void updateTimedIntro() {
        ++PopwwGame.subTimer;
        if (PopwwGame.subTimer == 1) {
            clearCheckpoint();
            clearActors();
            final int progress = PopwwGame.levelProgress;
            PopwwGame.levelProgress = 0;
            spawnActors();
            PopwwGame.levelProgress = progress;
            spawnActors();
            if (PopwwGame.savedHealth <= 0) {
                PopwwGame.savedHealth = 1;
            }
            PopwwGame.playerActor.health = PopwwGame.savedHealth;
            PopwwGame.playerActor.params[5] = PopwwGame.savedEnergy;
            PopwwGame.timeRemaining = PopwwGame.savedTime;
            PopwwGame.totalScore = PopwwGame.savedScore;
            saveLoadRecord(true);
        }
        updateCamera();
        drawWorld();
        drawHud();
        if (PopwwGame.subTimer < 20) {
            if ((PopwwGame.newKeys & 0x4020) != 0x0) {
                PopwwGame.subTimer = 20;
            }
            PopwwGame.menuSprite.palette = 0;
            PopwwGame.menuSprite.drawString(PopwwGame.screenGraphics, getText(1, 44), 88, 77, 17);
            PopwwGame.menuSprite.drawString(PopwwGame.screenGraphics, getText(1, 45) + " " + PopwwGame.levelProgress + "/" + 15, 88, 92, 17);
            final int minutes = PopwwGame.timeRemaining / 10 / 60;
            final int seconds = PopwwGame.timeRemaining / 10 % 60;
            PopwwGame.menuSprite.drawString(PopwwGame.screenGraphics, getText(1, 60) + minutes + ":" + seconds / 10 + seconds % 10, 88, 107, 17);
            return;
        }
        if (PopwwGame.subTimer < 30) {
            if ((PopwwGame.newKeys & 0x4020) != 0x0) {
                PopwwGame.subTimer = 30;
            }
            PopwwGame.menuSprite.palette = 0;
            PopwwGame.menuSprite.drawString(PopwwGame.screenGraphics, getText(1, 62), 88, 92, 17);
            return;
        }
        PopwwGame.subState = 1;
        PopwwGame.bonusPoints = 0;
        PopwwGame.timeBonus = 0;
        PopwwGame.levelPoints = 0;
        PopwwGame.endState = 0;
        PopwwGame.subTimer = 0;
    }
    
    private static final void updateTimedPlay() {
        if (!PopwwGame.inScript && PopwwGame.endState == 0 && (PopwwGame.newKeys & 0x10000) != 0x0) {
            playSoundEffect(4);
            pushState();
            PopwwGame.gameState = 17;
            enterLayout(5, 1);
            PopwwGame.drawFlags = -1;
            return;
        }
        ++PopwwGame.timeBonus;
        if (PopwwGame.timeRemaining > 0) {
            --PopwwGame.timeRemaining;
        }
        updateLogic();
        updateCamera();
        drawWorld();
        drawHud();
        updateActors();
        if (PopwwGame.endState == 0) {
            if (PopwwGame.playerActor.action == 9 && PopwwGame.playerActor.animationFinished()) {
                PopwwGame.endState = 1;
                playSoundEffect(-2);
            }
            if (PopwwGame.timeRemaining == 0) {
                PopwwGame.endState = 2;
                playSoundEffect(-2);
            }
        }
        if (PopwwGame.endState != 0) {
            PopwwGame.screenGraphics.setColor(0);
            PopwwGame.screenGraphics.fillRect(0, 146, 176, 58);
            PopwwGame.screenGraphics.setColor(7829367);
            PopwwGame.screenGraphics.drawLine(0, 145, 176, 145);
            PopwwGame.screenGraphics.setColor(16777215);
            PopwwGame.screenGraphics.drawLine(0, 144, 176, 144);
            PopwwGame.menuSprite.palette = 0;
            PopwwGame.menuSprite.drawText(PopwwGame.screenGraphics, getText(1, 63 + PopwwGame.endState - 1), 88, 171, 3);
            drawCornerTexts(PopwwGame.screenGraphics, 24, 23);
            if ((PopwwGame.newKeys & 0x8000) != 0x0) {
                applyNewGameFlags(1);
                playSoundEffect(4);
                resetKeys(10);
                resetLevelState();
                popState();
                showMessage(getText(1, 75), 0L, PopwwGame.gameState);
                return;
            }
            if ((PopwwGame.newKeys & 0x10000) != 0x0) {
                applyNewGameFlags(255);
            }
            return;
        }
        else {
            // A timed stage is cleared when no enemies or targets remain. The 10-frame
            // message then runs before the results.
            if (PopwwGame.subTimer == 0 && ((PopwwGame.enemyCount == 0 && PopwwGame.targetCount == 0) || (PopwwGame.cheatMode && (PopwwGame.newKeys & 0x20000) != 0x0))) {
                PopwwGame.subTimer = 10;
            }
            if (PopwwGame.subTimer > 0) {
                PopwwGame.menuSprite.palette = 0;
                PopwwGame.menuSprite.drawString(PopwwGame.screenGraphics, getText(1, 57) + PopwwGame.levelProgress + getText(1, 58), 88, 92, 17);
                --PopwwGame.subTimer;
                if (PopwwGame.subTimer == 0) {
                    PopwwGame.subState = 2;
                    resetKeys(10);
                }
            }
            return;
        }
    }
    
    private static final void updateTimedResults() {
        if (PopwwGame.subTimer == 0) {
            PopwwGame.subTimer = 1;
            PopwwGame.timeBonus = PopwwGame.timeRemaining / 10;
            PopwwGame.levelPoints = 1000 * PopwwGame.levelProgress + 100 * PopwwGame.timeBonus + 100 * PopwwGame.bonusPoints;
            PopwwGame.timeRemaining += 400;
            PopwwGame.totalScore += PopwwGame.levelPoints;
            if (PopwwGame.bestTotal < PopwwGame.totalScore) {
                PopwwGame.bestTotal = PopwwGame.totalScore;
                saveLoadRecord(true);
            }
            PopwwGame.savedHealth = PopwwGame.playerActor.health;
            PopwwGame.savedEnergy = PopwwGame.playerActor.params[5];
            PopwwGame.savedTime = PopwwGame.timeRemaining;
            PopwwGame.savedScore = PopwwGame.totalScore;
            setBufferClip(0, 0, 176, 204);
            PopwwGame.backBufferGraphics.setColor(0);
            PopwwGame.backBufferGraphics.fillRect(0, 0, 176, 204);
            PopwwGame.stageSprites[2].drawFrame(PopwwGame.backBufferGraphics, 0, 88, 0, 0, 0, 0);
            PopwwGame.stageSprites[2].drawFrame(PopwwGame.backBufferGraphics, 1, 88, 204, 0, 0, 0);
            PopwwGame.menuSprite.palette = 12;
            PopwwGame.menuSprite.drawString(PopwwGame.backBufferGraphics, getText(1, 57) + PopwwGame.levelProgress + getText(1, 58), 88, 30, 17);
            PopwwGame.menuSprite.palette = 0;
            drawScoreLine(PopwwGame.backBufferGraphics, 55, getText(1, 59), 1000 * PopwwGame.levelProgress);
            drawScoreLine(PopwwGame.backBufferGraphics, 70, getText(1, 49) + PopwwGame.bonusPoints, 100 * PopwwGame.bonusPoints);
            drawScoreLine(PopwwGame.backBufferGraphics, 85, getText(1, 60) + PopwwGame.timeBonus + getText(1, 51), 100 * PopwwGame.timeBonus);
            drawGradientBand(PopwwGame.backBufferGraphics, 100);
            drawScoreLine(PopwwGame.backBufferGraphics, 105, getText(1, 53), PopwwGame.levelPoints);
            PopwwGame.menuSprite.drawString(PopwwGame.backBufferGraphics, getText(1, 61) + 40 + getText(1, 51), 88, 130, 17);
            PopwwGame.menuSprite.drawString(PopwwGame.backBufferGraphics, getText(1, 56) + ": " + PopwwGame.totalScore, 88, 155, 17);
            if (PopwwGame.bestTotal == PopwwGame.totalScore) {
                PopwwGame.menuSprite.palette = 12;
                PopwwGame.menuSprite.drawString(PopwwGame.backBufferGraphics, getText(1, 54), 88, 170, 17);
            }
            drawCornerTexts(PopwwGame.backBufferGraphics, 38, 34);
            PopwwGame.drawFlags = -1;
        }
        if (PopwwGame.drawFlags != 0) {
            PopwwGame.drawFlags = 0;
            PopwwGame.screenGraphics.drawImage(PopwwGame.backBuffer, 0, 0, 20);
        }
        if ((PopwwGame.newKeys & 0x14020) != 0x0) {
            resetKeys(10);
            if (PopwwGame.levelProgress == 15) {
                PopwwGame.subTimer = 0;
                PopwwGame.subState = 3;
                return;
            }
            if (PopwwGame.levelProgress >= PopwwGame.unlockCap) {
                PopwwGame.savedLevel = -1;
                resetLevelState();
                while (PopwwGame.layoutIndex != 0) {
                    popState();
                }
                showMessage(getText(1, 69), 5000L, PopwwGame.gameState);
                return;
            }
            ++PopwwGame.levelProgress;
            PopwwGame.subState = 0;
            PopwwGame.subTimer = 0;
            PopwwGame.dirtyFlags = -1;
        }
    }
    
    private static final void updateTimedEnding() {
        if (PopwwGame.subTimer == 0) {
            PopwwGame.subTimer = 1;
            setBufferClip(0, 0, 176, 204);
            PopwwGame.backBufferGraphics.setColor(0);
            PopwwGame.backBufferGraphics.fillRect(0, 0, 176, 204);
            loadResourceFile("/s0", false);
            final byte[] spriteData = readResource(3, false);
            clearResources();
            PopwwGame.stageSprites[3] = new Sprite();
            PopwwGame.stageSprites[3].load(spriteData, 0);
            PopwwGame.stageSprites[3].drawFrame(PopwwGame.backBufferGraphics, 0, 88, 86, 0, 0, 0);
            PopwwGame.stageSprites[3] = null;
            System.gc();
            PopwwGame.stageSprites[2].drawFrame(PopwwGame.backBufferGraphics, 0, 88, 0, 0, 0, 0);
            PopwwGame.stageSprites[2].drawFrame(PopwwGame.backBufferGraphics, 1, 88, 204, 0, 0, 0);
            PopwwGame.menuSprite.palette = 0;
            PopwwGame.menuSprite.drawText(PopwwGame.backBufferGraphics, getText(1, 72), 88, 180, 33);
            drawCornerTexts(PopwwGame.backBufferGraphics, 38, 34);
            PopwwGame.drawFlags = -1;
        }
        if (PopwwGame.drawFlags != 0) {
            PopwwGame.drawFlags = 0;
            PopwwGame.screenGraphics.drawImage(PopwwGame.backBuffer, 0, 0, 20);
        }
        if ((PopwwGame.newKeys & 0x14020) != 0x0) {
            playSoundEffect(4);
            Actor.unlockedFlags |= 0x100;
            if ((PopwwGame.unlockBits & 0x100) == 0x0) {
                PopwwGame.unlockBits |= 0x100;
                saveLoadRecord(true);
                enterLevel(1, 15);
            }
            else {
                saveLoadRecord(true);
                resetLevelState();
                while (PopwwGame.layoutIndex != 0) {
                    popState();
                }
                showMessage(getText(1, 75), 0L, PopwwGame.gameState);
            }
            resetKeys(10);
            PopwwGame.drawFlags = -1;
        }
    }
    
    private static final void updatePlaying() {
        // Only in cheatMode: '*' (0x40000) refills health and energy, and key 23 (0x20000) completes
        // the level.
        if (PopwwGame.cheatMode && PopwwGame.endState == 0 && (PopwwGame.newKeys & 0x40000) != 0x0) {
            PopwwGame.playerActor.health = 100;
            PopwwGame.playerActor.params[5] = 100;
            Actor.powerUp = true;
        }
        if (PopwwGame.timedMode) {
            updateTimedMode();
            return;
        }
        if (!PopwwGame.inScript && PopwwGame.endState == 0 && (PopwwGame.newKeys & 0x10000) != 0x0) {
            playSoundEffect(4);
            pushState();
            PopwwGame.gameState = 17;
            enterLayout(5, 1);
            PopwwGame.drawFlags = -1;
            return;
        }
        if (PopwwGame.cheatMode && (PopwwGame.newKeys & 0x20000) != 0x0) {
            completeLevel(0);
            return;
        }
        updateLogic();
        if (PopwwGame.gameState != 16) {
            return;
        }
        updateCamera();
        drawWorld();
        if (PopwwGame.inScript) {
            drawScriptFrame();
        }
        else {
            drawHud();
            if (PopwwGame.endState == 0) {
                ++PopwwGame.elapsedCounter;
            }
        }
        updateActors();
        if (PopwwGame.clearBackground) {
            PopwwGame.clearBackground = false;
            PopwwGame.screenGraphics.setColor(0);
            PopwwGame.screenGraphics.fillRect(0, 0, 176, 204);
            PopwwGame.dirtyFlags = -1;
        }
        if (PopwwGame.endState == 0 && PopwwGame.playerActor.action == 9 && PopwwGame.playerActor.animationFinished()) {
            PopwwGame.endState = 1;
            playSoundEffect(-2);
        }
        if (PopwwGame.endState == 1) {
            PopwwGame.screenGraphics.setColor(0);
            PopwwGame.screenGraphics.fillRect(0, 146, 176, 58);
            PopwwGame.screenGraphics.setColor(7829367);
            PopwwGame.screenGraphics.drawLine(0, 145, 176, 145);
            PopwwGame.screenGraphics.setColor(16777215);
            PopwwGame.screenGraphics.drawLine(0, 144, 176, 144);
            PopwwGame.menuSprite.palette = 0;
            PopwwGame.menuSprite.drawText(PopwwGame.screenGraphics, getText(1, 76), 88, 171, 3);
            drawCornerTexts(PopwwGame.screenGraphics, 24, 37);
            if ((PopwwGame.newKeys & 0x8000) != 0x0) {
                playSoundEffect(4);
                resetKeys(10);
                resetLevelState();
                popState();
                if (PopwwGame.currentLevel == 9 && PopwwGame.gameState == 12) {
                    popState();
                }
                showMessage(getText(1, 75), 0L, PopwwGame.gameState);
                return;
            }
            if ((PopwwGame.newKeys & 0x10000) != 0x0) {
                ++PopwwGame.deathCount;
                clearActors();
                spawnActors();
                applySaveFlags(4);
                if (PopwwGame.currentLevel == 9 && PopwwGame.deathCount == 2) {
                    startScript(1);
                }
            }
        }
    }
    
    private static final void updateActors() {
        if (Actor.frozen) {
            PopwwGame.playerActor.update();
            return;
        }
        for (int i = 0; i < PopwwGame.solidCount; ++i) {
            if (PopwwGame.solidActors[i].isActive(1)) {
                PopwwGame.solidActors[i].update();
            }
        }
        for (int i = 0; i < PopwwGame.spriteCount; ++i) {
            if ((PopwwGame.spriteActors[i].flags & 0x40000000) != 0x0 || PopwwGame.spriteActors[i].isActive(1)) {
                PopwwGame.spriteActors[i].update();
            }
        }
        for (int i = 0; i < PopwwGame.effectCount; ++i) {
            if (PopwwGame.effectActors[i].isActive(1)) {
                PopwwGame.effectActors[i].update();
            }
        }
    }
    
    private static final void updatePauseMenu() {
        ++PopwwGame.stateTimer;
        if (PopwwGame.stateTimer == 1 || PopwwGame.drawFlags != 0) {
            System.gc();
            if (PopwwGame.drawFlags != 0) {
                drawWorld();
                if (PopwwGame.inScript) {
                    drawScriptFrame();
                }
                else {
                    drawHud();
                }
                setClipFull(0, 0, 176, 204);
                PopwwGame.screenGraphics.setColor(0);
                for (int i = -204; i < 176; i += 2) {
                    PopwwGame.screenGraphics.drawLine(i, 0, i + 204, 204);
                }
                PopwwGame.stageSprites[2].drawFrame(PopwwGame.screenGraphics, 3, 88, 102, 0, 0, 0);
                drawCornerTexts(PopwwGame.screenGraphics, PopwwGame.currentLayout[PopwwGame.currentLayout.length - 2], PopwwGame.currentLayout[PopwwGame.currentLayout.length - 1]);
                PopwwGame.drawFlags = 0;
            }
            PopwwGame.backBufferGraphics.setColor(2826511);
            PopwwGame.backBufferGraphics.fillRect(23, 46, 130, 112);
            drawMenuItems(PopwwGame.backBufferGraphics, 102);
            PopwwGame.backBufferGraphics.setColor(4207126);
            PopwwGame.backBufferGraphics.drawRect(23, 46, 129, 111);
            PopwwGame.stageSprites[2].drawFrame(PopwwGame.backBufferGraphics, 3, 88, 102, 0, 0, 0);
            PopwwGame.viewDirty = true;
            PopwwGame.dirtyFlags = -1;
        }
        setClipFull(23, 46, 130, 112);
        PopwwGame.screenGraphics.drawImage(PopwwGame.backBuffer, 0, 0, 20);
        drawSelectionCursor(PopwwGame.screenGraphics, 102);
        handleMenuInput();
    }
    
    private static final void completeLevel(final int unused) {
        if (PopwwGame.inScript) {
            endScript();
        }
        // Levels 0..6 unlock bonus entry currentLevel+8. Example: level 2 sets bit 8, which
        // updateLevelIntro reads for cursor 10.
        int bit = 0;
        switch (PopwwGame.currentLevel) {
            case 0: {
                bit = 2;
                break;
            }
            case 1: {
                bit = 4;
                break;
            }
            case 2: {
                bit = 8;
                break;
            }
            case 3: {
                bit = 16;
                break;
            }
            case 4: {
                bit = 32;
                break;
            }
            case 5: {
                bit = 64;
                break;
            }
            case 6: {
                bit = 128;
                break;
            }
        }
        Actor.unlockedFlags |= bit;
        saveLoadRecord(true);
        PopwwGame.gameState = 18;
        PopwwGame.stateTimer = -1;
    }
    
    private static final void updateStoryPages() {
        ++PopwwGame.stateTimer;
        if (PopwwGame.stateTimer == 0) {
            PopwwGame.storyIndex = -1;
            PopwwGame.storyPage = 0;
            if (PopwwGame.currentLevel == 0) {
                PopwwGame.storyIndex = 0;
            }
            if (PopwwGame.currentLevel == 1) {
                PopwwGame.storyIndex = 1;
            }
            if (PopwwGame.currentLevel == 2) {
                PopwwGame.storyIndex = 2;
            }
            if (PopwwGame.currentLevel == 4) {
                PopwwGame.storyIndex = 3;
            }
            if (PopwwGame.currentLevel == 5) {
                PopwwGame.storyIndex = 4;
            }
            if (PopwwGame.currentLevel == 8) {
                PopwwGame.storyIndex = 5;
            }
            if (PopwwGame.currentLevel == 9) {
                PopwwGame.storyIndex = 6;
            }
            // Only levels 0, 1, 2, 4, 5, 8 and 9 have story pages. storyPageCounts gives the page
            // count and textIds the first text. Example: level 4 shows texts 30 and 31.
            if (PopwwGame.storyIndex < 0) {
                PopwwGame.gameState = 19;
                PopwwGame.stateTimer = -1;
                return;
            }
            setBufferClip(0, 0, 176, 204);
            PopwwGame.backBufferGraphics.setColor(-16777216);
            PopwwGame.backBufferGraphics.fillRect(0, 0, 176, 204);
            resetLevelState();
            loadResourceFile("/s0", false);
            final byte[] spriteData = readResource(3, false);
            clearResources();
            PopwwGame.stageSprites[3] = new Sprite();
            PopwwGame.stageSprites[3].load(spriteData, 0);
            PopwwGame.stageSprites[3].drawFrame(PopwwGame.backBufferGraphics, PopwwGame.storyPictureIds[PopwwGame.storyIndex], 88, 86, 0, 0, 0);
            PopwwGame.stageSprites[3] = null;
            System.gc();
            PopwwGame.stageSprites[2].drawFrame(PopwwGame.backBufferGraphics, 0, 88, 0, 0, 0, 0);
            PopwwGame.stageSprites[2].drawFrame(PopwwGame.backBufferGraphics, 1, 88, 204, 0, 0, 0);
        }
        if (PopwwGame.stateTimer == 1) {
            playSoundEffect(0);
        }
        if (PopwwGame.newKeys != 0) {
            ++PopwwGame.storyPage;
            if (PopwwGame.storyPage >= PopwwGame.storyPageCounts[PopwwGame.storyIndex]) {
                PopwwGame.gameState = 19;
                PopwwGame.stateTimer = -1;
                return;
            }
            PopwwGame.stateTimer = 1;
        }
        if (PopwwGame.stateTimer == 1 || PopwwGame.drawFlags != 0) {
            PopwwGame.screenGraphics.drawImage(PopwwGame.backBuffer, 0, 0, 20);
            PopwwGame.menuSprite.palette = 8;
            PopwwGame.menuSprite.drawText(PopwwGame.screenGraphics, getText(1, PopwwGame.textIds[PopwwGame.storyIndex] + PopwwGame.storyPage), 88, 180, 33);
            drawCornerTexts(PopwwGame.screenGraphics, 38, 34);
        }
    }
    
    private static final void drawScoreLine(final Graphics graphics, final int y, final String label, final int points) {
        PopwwGame.menuSprite.drawString(graphics, label, 10, y, 20);
        PopwwGame.menuSprite.drawString(graphics, "" + points, 166, y, 24);
    }
    
    private static final void updateLevelResults() {
        ++PopwwGame.stateTimer;
        if (PopwwGame.stateTimer == 0) {
            PopwwGame.levelScore = 1000 * (1 + PopwwGame.currentLevel) + 50 * PopwwGame.collectedCount + 100 * PopwwGame.hitCount - PopwwGame.elapsedCounter / 10 - 500 * PopwwGame.deathCount;
            if (PopwwGame.levelScore < 0) {
                PopwwGame.levelScore = 0;
            }
            PopwwGame.newRecord = false;
            if (PopwwGame.levelScore > PopwwGame.bestScores[PopwwGame.currentLevel]) {
                PopwwGame.bestScores[PopwwGame.currentLevel] = PopwwGame.levelScore;
                PopwwGame.newRecord = true;
                saveLoadRecord(true);
            }
            if (PopwwGame.unlockedLevels <= PopwwGame.currentLevel + 1) {
                PopwwGame.unlockedLevels = PopwwGame.currentLevel + 2;
            }
            if (PopwwGame.unlockedLevels > 10) {
                PopwwGame.unlockedLevels = 10;
            }
            setBufferClip(0, 0, 176, 204);
            PopwwGame.backBufferGraphics.setColor(0);
            PopwwGame.backBufferGraphics.fillRect(0, 0, 176, 204);
            PopwwGame.stageSprites[2].drawFrame(PopwwGame.backBufferGraphics, 0, 88, 0, 0, 0, 0);
            PopwwGame.stageSprites[2].drawFrame(PopwwGame.backBufferGraphics, 1, 88, 204, 0, 0, 0);
            PopwwGame.menuSprite.palette = 12;
            PopwwGame.menuSprite.drawString(PopwwGame.backBufferGraphics, getText(1, 46), 88, 25, 17);
            PopwwGame.menuSprite.palette = 0;
            drawScoreLine(PopwwGame.backBufferGraphics, 50, getText(1, 47), 1000 * (1 + PopwwGame.currentLevel));
            drawScoreLine(PopwwGame.backBufferGraphics, 65, getText(1, 48) + PopwwGame.collectedCount, 50 * PopwwGame.collectedCount);
            drawScoreLine(PopwwGame.backBufferGraphics, 80, getText(1, 49) + PopwwGame.hitCount, 100 * PopwwGame.hitCount);
            final int seconds = PopwwGame.elapsedCounter / 10;
            drawScoreLine(PopwwGame.backBufferGraphics, 95, getText(1, 50) + seconds + getText(1, 51), -seconds);
            drawScoreLine(PopwwGame.backBufferGraphics, 110, getText(1, 52) + PopwwGame.deathCount, -500 * PopwwGame.deathCount);
            drawGradientBand(PopwwGame.backBufferGraphics, 130);
            drawScoreLine(PopwwGame.backBufferGraphics, 135, getText(1, 53), PopwwGame.levelScore);
            PopwwGame.menuSprite.palette = 12;
            int rankY = 160;
            if (PopwwGame.newRecord) {
                PopwwGame.menuSprite.drawString(PopwwGame.backBufferGraphics, getText(1, 54), 88, 150, 17);
                rankY = 165;
            }
            int rankText;
            // warriorThresholds is below masterThresholds for every level, so the three texts form
            // rising ranks.
            if (PopwwGame.levelScore < PopwwGame.warriorThresholds[PopwwGame.currentLevel]) {
                rankText = 107;
            }
            else if (PopwwGame.levelScore < PopwwGame.masterThresholds[PopwwGame.currentLevel]) {
                rankText = 108;
            }
            else {
                rankText = 109;
            }
            PopwwGame.menuSprite.drawString(PopwwGame.backBufferGraphics, getText(1, rankText), 88, rankY, 17);
            drawCornerTexts(PopwwGame.backBufferGraphics, 38, 34);
            PopwwGame.drawFlags = -1;
        }
        if (PopwwGame.drawFlags != 0) {
            PopwwGame.drawFlags = 0;
            PopwwGame.screenGraphics.drawImage(PopwwGame.backBuffer, 0, 0, 20);
        }
        if ((PopwwGame.newKeys & 0x14020) != 0x0) {
            int bit = 0;
            int bonusLevel = 0;
            switch (PopwwGame.currentLevel) {
                case 0: {
                    bit = 2;
                    bonusLevel = 8;
                    break;
                }
                case 1: {
                    bit = 4;
                    bonusLevel = 9;
                    break;
                }
                case 2: {
                    bit = 8;
                    bonusLevel = 10;
                    break;
                }
                case 3: {
                    bit = 16;
                    bonusLevel = 11;
                    break;
                }
                case 4: {
                    bit = 32;
                    bonusLevel = 12;
                    break;
                }
                case 5: {
                    bit = 64;
                    bonusLevel = 13;
                    break;
                }
                case 6: {
                    bit = 128;
                    bonusLevel = 14;
                    break;
                }
            }
            if ((PopwwGame.unlockBits & bit) != 0x0) {
                bit = 0;
            }
            PopwwGame.unlockBits |= bit;
            saveLoadRecord(true);
            if (bit != 0) {
                enterLevel(1, bonusLevel);
                return;
            }
            if (PopwwGame.currentLevel == 9) {
                while (PopwwGame.layoutIndex != 0) {
                    popState();
                }
                PopwwGame.stateTimer = -1;
                showMessage(getText(1, 71), -1L, 22);
                return;
            }
            ++PopwwGame.currentLevel;
            PopwwGame.gameState = 15;
            PopwwGame.stateTimer = 0;
        }
    }
    
    private static final void showMessage(final String text, final long duration, final int returnState) {
        PopwwGame.messageText = text;
        PopwwGame.messageDuration = duration;
        PopwwGame.messageStart = -1L;
        PopwwGame.nextState = returnState;
        if (duration < 0L) {
            PopwwGame.gameState = 21;
            PopwwGame.drawFlags = -1;
            return;
        }
        PopwwGame.gameState = 20;
        PopwwGame.drawFlags = 1;
    }
    
    private static final void drawMessageBox(final int top, final int bottom) {
        PopwwGame.screenGraphics.setColor(-61167);
        PopwwGame.screenGraphics.fillRect(0, top, 176, bottom - top);
        PopwwGame.screenGraphics.setColor(-16777216);
        PopwwGame.screenGraphics.drawLine(0, top, 176, top);
        PopwwGame.screenGraphics.drawLine(0, bottom, 176, bottom);
    }
    
    private static final void updateMessage() {
        if ((PopwwGame.drawFlags & 0x2) != 0x0) {
            PopwwGame.drawFlags &= ~0x2;
            PopwwGame.screenGraphics.setColor(0);
            PopwwGame.screenGraphics.fillRect(0, 0, 176, 204);
        }
        if (PopwwGame.messageStart < 0L) {
            PopwwGame.screenGraphics.setColor(11154227);
            for (int i = -204; i < 176; i += 2) {
                PopwwGame.screenGraphics.drawLine(i, 0, i + 204, 204);
            }
        }
        if ((PopwwGame.drawFlags & 0x1) != 0x0) {
            PopwwGame.drawFlags &= ~0x1;
            PopwwGame.menuSprite.measureText(PopwwGame.messageText);
            drawMessageBox(102 - Sprite.textHeight / 2 - 20, 102 + Sprite.textHeight / 2 + 20);
            PopwwGame.menuSprite.palette = 0;
            PopwwGame.menuSprite.drawText(PopwwGame.screenGraphics, PopwwGame.messageText, 88, 102, 3);
        }
        final long currentTimeMillis = System.currentTimeMillis();
        if (PopwwGame.messageStart < 0L) {
            PopwwGame.messageStart = currentTimeMillis;
        }
        if ((PopwwGame.newKeys != 0 && currentTimeMillis - PopwwGame.messageStart >= 1000L) || currentTimeMillis - PopwwGame.messageStart >= PopwwGame.messageDuration) {
            PopwwGame.gameState = PopwwGame.nextState;
            PopwwGame.drawFlags = -1;
        }
    }
    
    private static final void updateMessageScreen() {
        if (PopwwGame.drawFlags != 0) {
            setBufferClip(0, 0, 176, 204);
            PopwwGame.backBufferGraphics.setColor(-16777216);
            PopwwGame.backBufferGraphics.fillRect(0, 0, 176, 204);
            PopwwGame.stageSprites[2].drawFrame(PopwwGame.backBufferGraphics, 0, 88, 0, 0, 0, 0);
            PopwwGame.stageSprites[2].drawFrame(PopwwGame.backBufferGraphics, 1, 88, 204, 0, 0, 0);
            PopwwGame.menuSprite.palette = 12;
            PopwwGame.menuSprite.drawText(PopwwGame.backBufferGraphics, PopwwGame.messageText, 88, 102, 3);
            drawCornerTexts(PopwwGame.backBufferGraphics, 38, 34);
        }
        if (PopwwGame.drawFlags != 0) {
            PopwwGame.drawFlags = 0;
            PopwwGame.screenGraphics.drawImage(PopwwGame.backBuffer, 0, 0, 20);
        }
        if ((PopwwGame.newKeys & 0x14020) != 0x0) {
            playSoundEffect(4);
            PopwwGame.gameState = PopwwGame.nextState;
            PopwwGame.drawFlags = -1;
        }
    }
    
    public static final void addHit(final int hint) {
        if (PopwwGame.timedMode) {
            ++PopwwGame.bonusPoints;
        }
        else {
            ++PopwwGame.hitCount;
        }
        playSoundEffect(-2);
        setHint(hint, 30);
    }
    
    public static final void setHint(final int hintId, final int hintTimer) {
        PopwwGame.hintId = hintId;
        PopwwGame.hintTimer = hintTimer;
    }
    
    public static final void showOverlay(final int overlayId) {
        PopwwGame.overlayId = overlayId;
        PopwwGame.dirtyFlags |= 0xFFFF0000;
    }
    
    public static final void clearOverlay() {
        PopwwGame.overlayId = -1;
        PopwwGame.dirtyFlags |= 0xFFFF0000;
    }
    
    private static final void drawHud() {
        if (PopwwGame.hintTimer > 0) {
            --PopwwGame.hintTimer;
        }
        else {
            PopwwGame.hintId = -1;
        }
        if (PopwwGame.lastHintId != PopwwGame.hintId) {
            PopwwGame.dirtyFlags |= 0x3;
        }
        int health = PopwwGame.playerActor.health * 104 / 100;
        if (health < 0) {
            health = 0;
        }
        if (health > 104) {
            health = 104;
        }
        if (PopwwGame.lastHealthBar != health) {
            PopwwGame.dirtyFlags |= 0x20000;
            if (PopwwGame.lastHealthBar >= 0) {
                if ((PopwwGame.healthFlash & 0x1) != 0x0) {
                    PopwwGame.healthFlash = 5;
                }
                else {
                    PopwwGame.healthFlash = 6;
                }
                PopwwGame.healthFlashX = 0;
                PopwwGame.healthFlashWidth = health;
            }
        }
        if (PopwwGame.healthFlash > 0) {
            --PopwwGame.healthFlash;
            PopwwGame.dirtyFlags |= 0x20000;
        }
        int energy = PopwwGame.playerActor.params[5] * 104 / 100;
        if (energy < 0) {
            energy = 0;
        }
        if (energy > 104) {
            energy = 104;
        }
        if (PopwwGame.lastEnergyBar != energy) {
            PopwwGame.dirtyFlags |= 0x40000;
            if (PopwwGame.lastEnergyBar >= 0 && Math.abs(PopwwGame.lastEnergyBar - energy) > 4) {
                if ((PopwwGame.energyFlash & 0x1) != 0x0) {
                    PopwwGame.energyFlash = 5;
                }
                else {
                    PopwwGame.energyFlash = 6;
                }
                PopwwGame.energyFlashX = 0;
                PopwwGame.energyFlashWidth = energy;
            }
        }
        if (PopwwGame.energyFlash > 0) {
            --PopwwGame.energyFlash;
            PopwwGame.dirtyFlags |= 0x40000;
        }
        if (PopwwGame.lastMusicIcon != Actor.powerUp) {
            PopwwGame.dirtyFlags |= 0x80000;
        }
        setClipFull(0, 0, 176, 204);
        if (PopwwGame.iconAnimState != 0) {
            if (PopwwGame.iconAnimState == 1) {
                ++PopwwGame.iconAnim;
                if (PopwwGame.iconAnim >= 4) {
                    PopwwGame.iconAnimState = 2;
                }
            }
            if (PopwwGame.iconAnimState == 3) {
                --PopwwGame.iconAnim;
                if (PopwwGame.iconAnim <= 0) {
                    PopwwGame.iconAnimState = 0;
                    PopwwGame.dirtyFlags |= 0xFFFF0000;
                }
            }
            if (PopwwGame.iconAnim > 0) {
                int height = PopwwGame.iconAnim * 8;
                final int bottomY = 190 - height;
                PopwwGame.screenGraphics.setColor(0);
                PopwwGame.screenGraphics.fillRect(0, 14, 176, height);
                if (PopwwGame.overlayId >= 0) {
                    height = 156 - bottomY;
                }
                if (height > 0) {
                    PopwwGame.screenGraphics.fillRect(0, bottomY, 176, height);
                }
            }
        }
        final Sprite hud = PopwwGame.stageSprites[1];
        if ((PopwwGame.dirtyFlags & 0x1) != 0x0) {
            hud.drawFrame(PopwwGame.screenGraphics, 1, 64, 0, 0, 0, 0);
        }
        for (int slot = 0; slot < 3; ++slot) {
            int item = 0;
            if (Actor.itemTop >= slot) {
                item = Actor.items[slot];
            }
            if ((PopwwGame.dirtyFlags & 0x1) != 0x0) {
                PopwwGame.shownItems[slot] = -1;
            }
            // shownItems caches what each item slot shows so a slot is redrawn only on change.
            // Item 1 is stored as -1 so its animation redraws every frame. Its frames run 0,1,2,1.
            if (item != PopwwGame.shownItems[slot]) {
                hud.drawModule(PopwwGame.screenGraphics, 1, 4 + slot * 16, 0, 0);
                final Sprite icons = PopwwGame.hudSprites[9];
                switch (item) {
                    case 1: {
                        item = -1;
                        int frame = PopwwGame.frameTick % 4;
                        if (frame > 2) {
                            frame = 4 - frame;
                        }
                        PopwwGame.hudSprites[15].drawFrame(PopwwGame.screenGraphics, frame, 14 + slot * 16, 9, 0, 0, 0);
                        break;
                    }
                    case 2: {
                        icons.drawFrame(PopwwGame.screenGraphics, 2, 14 + slot * 16, 9, 0, 0, 0);
                        break;
                    }
                    case 4: {
                        icons.drawFrame(PopwwGame.screenGraphics, 4, 14 + slot * 16, 9, 0, 0, 0);
                        break;
                    }
                    case 5: {
                        icons.drawFrame(PopwwGame.screenGraphics, 8, 14 + slot * 16, 9, 0, 0, 0);
                        break;
                    }
                    case 6: {
                        icons.drawFrame(PopwwGame.screenGraphics, 0, 14 + slot * 16, 9, 0, 0, 0);
                        break;
                    }
                    case 8: {
                        icons.drawFrame(PopwwGame.screenGraphics, 6, 14 + slot * 16, 9, 0, 0, 0);
                        break;
                    }
                    case 9: {
                        icons.drawFrame(PopwwGame.screenGraphics, 3, 14 + slot * 16, 9, 0, 0, 0);
                        break;
                    }
                    case 10: {
                        icons.drawFrame(PopwwGame.screenGraphics, 1, 14 + slot * 16, 9, 0, 0, 0);
                        break;
                    }
                }
                PopwwGame.shownItems[slot] = item;
            }
        }
        if ((PopwwGame.dirtyFlags & 0x2) != 0x0) {
            if ((PopwwGame.dirtyFlags & 0x1) == 0x0) {
                PopwwGame.screenGraphics.setColor(2826511);
                PopwwGame.screenGraphics.fillRect(66, 0, 102, 11);
            }
            if (PopwwGame.hintId >= 0) {
                PopwwGame.menuSprite.palette = 13;
                PopwwGame.menuSprite.drawString(PopwwGame.screenGraphics, getText(1, PopwwGame.hintId), 117, 1, 17);
            }
            PopwwGame.lastHintId = PopwwGame.hintId;
        }
        hud.drawFrame(PopwwGame.screenGraphics, 0, 64, 0, 0, 0, 0);
        if (PopwwGame.timedMode) {
            PopwwGame.screenGraphics.setFont(Font.getFont(0, 1, 8));
            PopwwGame.screenGraphics.setColor(16777215);
            final int minutes = PopwwGame.timeRemaining / 10 / 60;
            final int seconds = PopwwGame.timeRemaining / 10 % 60;
            PopwwGame.screenGraphics.drawString("" + minutes + ":" + seconds / 10 + seconds % 10, 172, 20, 24);
        }
        if (PopwwGame.overlayId >= 0) {
            if ((PopwwGame.dirtyFlags & 0x10000) != 0x0) {
                PopwwGame.screenGraphics.setColor(2826511);
                PopwwGame.screenGraphics.fillRect(0, 156, 176, 48);
                PopwwGame.screenGraphics.setColor(6112796);
                PopwwGame.screenGraphics.drawLine(0, 157, 176, 157);
                PopwwGame.screenGraphics.setColor(0);
                PopwwGame.screenGraphics.drawLine(0, 156, 176, 156);
                PopwwGame.menuSprite.palette = 0;
                PopwwGame.menuSprite.drawText(PopwwGame.screenGraphics, getText(3, PopwwGame.overlayId), 88, 180, 3);
                hud.drawModule(PopwwGame.screenGraphics, 18, 170, 199, 0);
            }
        }
        else {
            if ((PopwwGame.dirtyFlags & 0x10000) != 0x0) {
                hud.drawFrame(PopwwGame.screenGraphics, 3, 64, 204, 0, 0, 0);
            }
            if ((PopwwGame.dirtyFlags & 0x20000) != 0x0) {
                if (health > 0) {
                    PopwwGame.screenGraphics.setColor(12255232);
                    PopwwGame.screenGraphics.drawLine(39, 194, 39 + health, 194);
                    PopwwGame.screenGraphics.drawLine(39, 196, 39 + health, 196);
                    PopwwGame.screenGraphics.setColor(16056320);
                    PopwwGame.screenGraphics.drawLine(39, 195, 39 + health, 195);
                }
                PopwwGame.screenGraphics.setColor(5177344);
                PopwwGame.screenGraphics.drawLine(39 + health, 194, 145, 194);
                PopwwGame.screenGraphics.drawLine(39 + health, 196, 145, 196);
                PopwwGame.screenGraphics.setColor(8781824);
                PopwwGame.screenGraphics.drawLine(39 + health, 195, 145, 195);
                if (PopwwGame.healthFlash % 2 == 1) {
                    PopwwGame.screenGraphics.setColor(13421772);
                    PopwwGame.screenGraphics.drawLine(39 + PopwwGame.healthFlashX, 194, 39 + PopwwGame.healthFlashWidth + 2, 194);
                    PopwwGame.screenGraphics.drawLine(39 + PopwwGame.healthFlashX, 196, 39 + PopwwGame.healthFlashWidth + 2, 196);
                    PopwwGame.screenGraphics.setColor(16777215);
                    PopwwGame.screenGraphics.drawLine(39 + PopwwGame.healthFlashX, 195, 39 + PopwwGame.healthFlashWidth + 2, 195);
                }
                if (health > 0) {
                    hud.drawFrame(PopwwGame.screenGraphics, 5, 39 + health, 194, 0, 0, 0);
                }
                PopwwGame.lastHealthBar = health;
            }
            if ((PopwwGame.dirtyFlags & 0x40000) != 0x0) {
                if (energy > 0) {
                    PopwwGame.screenGraphics.setColor(47093);
                    PopwwGame.screenGraphics.drawLine(39, 197, 39 + energy, 197);
                    PopwwGame.screenGraphics.drawLine(39, 199, 39 + energy, 199);
                    PopwwGame.screenGraphics.setColor(36027);
                    PopwwGame.screenGraphics.drawLine(39, 198, 39 + energy, 198);
                }
                PopwwGame.screenGraphics.setColor(18822);
                PopwwGame.screenGraphics.drawLine(39 + energy, 197, 145, 197);
                PopwwGame.screenGraphics.drawLine(39 + energy, 199, 145, 199);
                PopwwGame.screenGraphics.setColor(11087);
                PopwwGame.screenGraphics.drawLine(39 + energy, 198, 145, 198);
                if (PopwwGame.energyFlash % 2 == 1) {
                    PopwwGame.screenGraphics.setColor(13421772);
                    PopwwGame.screenGraphics.drawLine(39 + PopwwGame.energyFlashX, 197, 39 + PopwwGame.energyFlashWidth + 2, 197);
                    PopwwGame.screenGraphics.drawLine(39 + PopwwGame.energyFlashX, 199, 39 + PopwwGame.energyFlashWidth + 2, 199);
                    PopwwGame.screenGraphics.setColor(16777215);
                    PopwwGame.screenGraphics.drawLine(39 + PopwwGame.energyFlashX, 198, 39 + PopwwGame.energyFlashWidth + 2, 198);
                }
                if (energy > 0) {
                    hud.drawFrame(PopwwGame.screenGraphics, 7, 39 + energy, 197, 0, 0, 0);
                }
                PopwwGame.lastEnergyBar = energy;
            }
            if ((PopwwGame.dirtyFlags & 0x80000) != 0x0) {
                hud.drawFrame(PopwwGame.screenGraphics, Actor.powerUp ? 8 : 9, 64, 204, 0, 0, 0);
                PopwwGame.lastMusicIcon = Actor.powerUp;
            }
            hud.drawFrame(PopwwGame.screenGraphics, 2, 64, 204, 0, 0, 0);
        }
        PopwwGame.dirtyFlags = 0;
    }
    
    private static final int writeShort(final byte[] buffer, int pos, final short value) {
        buffer[pos++] = (byte)(value & 0xFF);
        buffer[pos++] = (byte)(value >>> 8 & 0xFF);
        return pos;
    }
    
    private static final int writeInt(final byte[] buffer, int pos, final int value) {
        buffer[pos++] = (byte)(value & 0xFF);
        buffer[pos++] = (byte)(value >>> 8 & 0xFF);
        buffer[pos++] = (byte)(value >>> 16 & 0xFF);
        buffer[pos++] = (byte)(value >>> 24 & 0xFF);
        return pos;
    }
    
    private static final short readShort(final byte[] buffer, int pos) {
        return (short)((buffer[pos++] & 0xFF) | (buffer[pos] & 0xFF) << 8);
    }
    
    private static final int readInt(final byte[] buffer, int pos) {
        return (buffer[pos++] & 0xFF) | (buffer[pos++] & 0xFF) << 8 | (buffer[pos++] & 0xFF) << 16 | (buffer[pos] & 0xFF) << 24;
    }
    
    private static final void saveLoadRecord(final boolean save) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(PopwwGame.recordStoreName, true);
            final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                // 65-byte record: options, unlock flags, timed-mode progress, then ten best scores
                final byte[] record = new byte[65];
                record[0] = (byte)(PopwwGame.musicOn ? 1 : 0);
                record[1] = (byte)(PopwwGame.subtitlesOn ? 1 : 0);
                record[2] = (byte)(PopwwGame.vibrationOn ? 1 : 0);
                int pos = writeShort(record, writeShort(record, 3, (short)Actor.unlockedFlags), (short)PopwwGame.unlockBits);
                record[pos++] = (byte)PopwwGame.levelProgress;
                record[pos++] = (byte)PopwwGame.unlockCap;
                record[pos++] = (byte)PopwwGame.savedHealth;
                record[pos++] = (byte)PopwwGame.savedEnergy;
                int pos2 = writeInt(record, writeInt(record, writeShort(record, pos, (short)PopwwGame.savedTime), PopwwGame.savedScore), PopwwGame.bestTotal);
                record[pos2++] = (byte)PopwwGame.pageIndex;
                record[pos2++] = (byte)PopwwGame.unlockedLevels;
                record[pos2++] = (byte)PopwwGame.currentLevel;
                for (int i = 0; i < 10; ++i) {
                    pos2 = writeInt(record, pos2, PopwwGame.bestScores[i]);
                }
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), record, 0, record.length);
                }
                else {
                    store.addRecord(record, 0, record.length);
                }
            }
            else if (enumeration.hasNextElement()) {
                final byte[] record = store.getRecord(enumeration.nextRecordId());
                int pos = 0;
                ++pos;
                PopwwGame.musicOn = (record[0] != 0);
                ++pos;
                PopwwGame.subtitlesOn = (record[1] != 0);
                ++pos;
                PopwwGame.vibrationOn = (record[2] != 0);
                Actor.unlockedFlags = readShort(record, 3);
                pos += 2;
                PopwwGame.unlockBits = readShort(record, 5);
                pos += 2;
                ++pos;
                PopwwGame.levelProgress = (record[7] & 0xFF);
                ++pos;
                PopwwGame.unlockCap = (record[8] & 0xFF);
                ++pos;
                PopwwGame.savedHealth = (record[9] & 0xFF);
                ++pos;
                PopwwGame.savedEnergy = (record[10] & 0xFF);
                PopwwGame.savedTime = readShort(record, 11);
                pos += 2;
                PopwwGame.savedScore = readInt(record, 13);
                pos += 4;
                PopwwGame.bestTotal = readInt(record, 17);
                pos += 4;
                ++pos;
                PopwwGame.pageIndex = (record[21] & 0xFF);
                ++pos;
                PopwwGame.unlockedLevels = (record[22] & 0xFF);
                ++pos;
                PopwwGame.currentLevel = (record[23] & 0xFF);
                for (int i = 0; i < 10; ++i) {
                    PopwwGame.bestScores[i] = readInt(record, pos);
                    pos += 4;
                }
            }
            enumeration.destroy();
        }
        catch (Exception ex) {}
        if (PopwwGame.unlockCap < 1) {
            PopwwGame.unlockCap = 1;
        }
        if (PopwwGame.unlockCap > 15) {
            PopwwGame.unlockCap = 15;
        }
        if (PopwwGame.unlockedLevels < 1) {
            PopwwGame.unlockedLevels = 1;
        }
        if (PopwwGame.unlockedLevels > 10) {
            PopwwGame.unlockedLevels = 10;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception ex2) {}
        System.gc();
    }
    
    public static final void addActor(final Actor actor) {
        if (PopwwGame.assignIds) {
            actor.id = PopwwGame.nextActorId++;
            for (int i = 0; i < PopwwGame.savedRemovedCount; ++i) {
                if (actor.id == PopwwGame.savedRemovedIds[i]) {
                    return;
                }
            }
        }
        else {
            actor.id = -1;
        }
        if (actor.layer == -1) {
            if (PopwwGame.backgroundCount < 48) {
                PopwwGame.backgroundActors[PopwwGame.backgroundCount] = actor;
                ++PopwwGame.backgroundCount;
            }
        }
        else if (actor.layer == 0) {
            if (PopwwGame.solidCount < 48) {
                PopwwGame.solidActors[PopwwGame.solidCount] = actor;
                ++PopwwGame.solidCount;
            }
        }
        else if (actor.layer == 3) {
            if (PopwwGame.effectCount < 128) {
                PopwwGame.effectActors[PopwwGame.effectCount] = actor;
                ++PopwwGame.effectCount;
            }
        }
        else if (PopwwGame.spriteCount < 128) {
            PopwwGame.spriteActors[PopwwGame.spriteCount] = actor;
            ++PopwwGame.spriteCount;
            if (actor.kind == 458754) {
                PopwwGame.enemyActors[PopwwGame.enemyCount] = actor;
                ++PopwwGame.enemyCount;
            }
            if (actor.kind == 196621) {
                ++PopwwGame.targetCount;
            }
            if (actor.kind == 10) {
                PopwwGame.platformActors[PopwwGame.platformCount] = actor;
                ++PopwwGame.platformCount;
            }
        }
    }
    
    public static final void removeActor(final Actor actor) {
        if (actor == null) {
            return;
        }
        if (actor.id != -1 && PopwwGame.removedActorCount < PopwwGame.removedIds.length) {
            PopwwGame.removedIds[PopwwGame.removedActorCount++] = actor.id;
        }
        if (actor.layer == -1) {
            PopwwGame.backgroundCount = removeFromList(actor, PopwwGame.backgroundActors, PopwwGame.backgroundCount);
            return;
        }
        if (actor.layer == 0) {
            PopwwGame.solidCount = removeFromList(actor, PopwwGame.solidActors, PopwwGame.solidCount);
            return;
        }
        if (actor.layer == 3) {
            PopwwGame.effectCount = removeFromList(actor, PopwwGame.effectActors, PopwwGame.effectCount);
            return;
        }
        if (actor.kind == 458754) {
            for (int i = 0; i < PopwwGame.enemyCount; ++i) {
                if (PopwwGame.enemyActors[i] == actor) {
                    PopwwGame.enemyActors[i] = PopwwGame.enemyActors[PopwwGame.enemyCount - 1];
                    PopwwGame.enemyActors[PopwwGame.enemyCount - 1] = null;
                    --PopwwGame.enemyCount;
                    break;
                }
            }
        }
        if (actor.kind == 196621) {
            --PopwwGame.targetCount;
        }
        if (actor.kind == 10) {
            for (int i = 0; i < PopwwGame.platformCount; ++i) {
                if (PopwwGame.platformActors[i] == actor) {
                    PopwwGame.platformActors[i] = PopwwGame.platformActors[PopwwGame.platformCount - 1];
                    PopwwGame.platformActors[PopwwGame.platformCount - 1] = null;
                    --PopwwGame.platformCount;
                    break;
                }
            }
        }
        PopwwGame.spriteCount = removeFromList(actor, PopwwGame.spriteActors, PopwwGame.spriteCount);
    }
    
    public static final int removeFromList(final Actor actor, final Actor[] list, int count) {
        for (int i = 0; i < count; ++i) {
            if (list[i] == actor) {
                list[i] = null;
                for (int j = i + 1; j < count; ++j) {
                    list[j - 1] = list[j];
                }
                --count;
                list[count] = null;
                --i;
            }
        }
        return count;
    }
    
    private static final void resetLevelState() {
        PopwwGame.cameraObject.posX = 0;
        PopwwGame.cameraObject.posY = 0;
        PopwwGame.camOffsetX = 0;
        PopwwGame.camOffsetY = 0;
        PopwwGame.tileIndexes = null;
        PopwwGame.tileImageIds = null;
        PopwwGame.backTypes = null;
        PopwwGame.backMap = null;
        PopwwGame.lightTypes = null;
        PopwwGame.lightMap = null;
        PopwwGame.cellImageIds = null;
        PopwwGame.cellFlags = null;
        PopwwGame.tileKeys = null;
        PopwwGame.tileImages = null;
        PopwwGame.levelImages = null;
        PopwwGame.scriptBytes = null;
        PopwwGame.scriptData = null;
        Strings.unload(3);
        PopwwGame.levelId = -1;
        if (PopwwGame.timedMode || PopwwGame.savedLevel != PopwwGame.currentLevel) {
            clearCheckpoint();
        }
        System.gc();
        clearActors();
    }
    
    private static final void clearActors() {
        for (int i = 0; i < 48; ++i) {
            PopwwGame.backgroundActors[i] = null;
        }
        PopwwGame.backgroundCount = 0;
        for (int i = 0; i < 48; ++i) {
            PopwwGame.solidActors[i] = null;
        }
        PopwwGame.solidCount = 0;
        for (int i = 0; i < 128; ++i) {
            PopwwGame.spriteActors[i] = null;
        }
        PopwwGame.spriteCount = 0;
        for (int i = 0; i < 128; ++i) {
            PopwwGame.effectActors[i] = null;
        }
        PopwwGame.effectCount = 0;
        for (int i = 0; i < 128; ++i) {
            PopwwGame.enemyActors[i] = null;
        }
        PopwwGame.enemyCount = 0;
        PopwwGame.targetCount = 0;
        for (int i = 0; i < 128; ++i) {
            PopwwGame.platformActors[i] = null;
        }
        PopwwGame.platformCount = 0;
        resetPlayState();
    }
    
    private static final void resetPlayState() {
        PopwwGame.endState = 0;
        PopwwGame.speedScale = 1;
        PopwwGame.cameraTarget = null;
        PopwwGame.iconAnim = 0;
        PopwwGame.iconAnimState = 0;
        PopwwGame.dirtyFlags = -1;
        PopwwGame.viewDirty = true;
        PopwwGame.skipFrame = false;
        PopwwGame.inScript = false;
        PopwwGame.hintTimer = 0;
        PopwwGame.hintId = -1;
        PopwwGame.pendingHint = -1;
        PopwwGame.overlayId = -1;
        PopwwGame.freeCamera = false;
        System.gc();
    }
    
    private static final void loadLevel(final int levelId) {
        PopwwGame.levelId = levelId;
        System.gc();
        loadResourceFile("/l0a", true);
        PopwwGame.tileImageIds = readResource(12 + levelId, false);
        PopwwGame.backMap = readResource(36 + levelId, false);
        PopwwGame.lightMap = readResource(60 + levelId, false);
        final byte[] tileHeader = readResource(0 + levelId, false);
        final byte[] mapHeader = readResource(24 + levelId, false);
        final byte[] typeHeader = readResource(48 + levelId, false);
        clearResources();
        PopwwGame.mapWidth = (mapHeader[0] & 0xFF);
        PopwwGame.mapHeight = (mapHeader[1] & 0xFF);
        PopwwGame.mapCells = PopwwGame.mapWidth * PopwwGame.mapHeight;
        PopwwGame.tileImageIds = unpackRle(PopwwGame.tileImageIds, PopwwGame.mapCells);
        PopwwGame.backMap = unpackRle(PopwwGame.backMap, PopwwGame.mapCells);
        PopwwGame.lightMap = unpackRle(PopwwGame.lightMap, PopwwGame.mapCells);
        loadResourceFile("/l0b", true);
        PopwwGame.scriptBytes = readResource(12 + levelId, false);
        PopwwGame.scriptData = readResource(0 + levelId, false);
        Strings.load(3, readResource(24 + levelId, false), readResource(36 + levelId, false));
        clearResources();
        try {
            PopwwGame.mapWidth = (mapHeader[0] & 0xFF);
            PopwwGame.mapHeight = (mapHeader[1] & 0xFF);
            PopwwGame.mapCells = PopwwGame.mapWidth * PopwwGame.mapHeight;
            final int tileCount = tileHeader[2] & 0xFF;
            PopwwGame.tileIndexes = new short[tileCount];
            int pos = 3;
            for (int i = 0; i < tileCount; ++i) {
                PopwwGame.tileIndexes[i] = (short)((tileHeader[pos++] & 0xFF) + ((tileHeader[pos++] & 0xFF) << 8));
            }
            System.gc();
            final int countA = mapHeader[2] & 0xFF;
            PopwwGame.backTypes = new short[countA];
            int posA = 3;
            for (int i = 0; i < countA; ++i) {
                PopwwGame.backTypes[i] = (short)((mapHeader[posA++] & 0xFF) + ((mapHeader[posA++] & 0xFF) << 8));
            }
            System.gc();
            final int countB = typeHeader[2] & 0xFF;
            PopwwGame.lightTypes = new short[countB];
            int posB = 3;
            for (int i = 0; i < countB; ++i) {
                PopwwGame.lightTypes[i] = (short)((typeHeader[posB++] & 0xFF) + ((typeHeader[posB++] & 0xFF) << 8));
            }
            System.gc();
        }
        catch (Exception ex) {}
        PopwwGame.cameraObject.posX = 0;
        PopwwGame.cameraObject.posY = 0;
        PopwwGame.tileSprites = new Sprite[3];
        loadBackSprite();
        loadLightSprite();
        buildPaletteTable();
        buildTileTable();
        loadSkinSprite();
        buildTileImages();
    }
    
    // run-length decoding: a set high bit marks a literal run, otherwise one byte is repeated
    private static final byte[] unpackRle(final byte[] source, final int size) {
        final byte[] result = new byte[size];
        final int length = source.length;
        int in = 0;
        int out = 0;
        while (in < length) {
            final int header = source[in++] & 0xFF;
            if ((header & 0x80) != 0x0) {
                int count = header & 0x7F;
                while (count-- > 0) {
                    result[out++] = source[in++];
                }
                continue;
            }
            int count = header & 0x7F;
            final byte value = source[in++];
            while (count-- > 0) {
                result[out++] = value;
            }
        }
        return result;
    }
    
    private static final void loadSkinSprite() {
        try {
            loadResourceFile("/s1sk", true);
            PopwwGame.tileSprites[0] = new Sprite();
            PopwwGame.tileSprites[0].load(readResource(0, false), 0);
            clearResources();
        }
        catch (Exception ex) {}
    }
    
    private static final void loadBackSprite() {
        try {
            loadResourceFile("/s1bk", true);
            PopwwGame.tileSprites[1] = new Sprite();
            PopwwGame.tileSprites[1].load(readResource(0, false), 0);
            clearResources();
        }
        catch (Exception ex) {}
    }
    
    private static final void loadLightSprite() {
        try {
            loadResourceFile("/s1lm", true);
            PopwwGame.tileSprites[2] = new Sprite();
            PopwwGame.tileSprites[2].load(readResource(0, false), 0);
            clearResources();
        }
        catch (Exception ex) {}
    }
    
    private static final void buildTileImages() {
        try {
            PopwwGame.levelImages = new Image[PopwwGame.tileIndexes.length];
            if (PopwwGame.levelId == 11) {
                final Sprite skin = PopwwGame.tileSprites[0];
                skin.paletteCount = 2;
                skin.palettes[1] = new int[skin.palettes[0].length];
                for (int i = 0; i < skin.palettes[1].length; ++i) {
                    // Averages the three channels into a grey and keeps the alpha. Palette 1 is then
                    // used for the menu background level.
                    final int gray = (((skin.palettes[0][i] & 0xFF0000) >> 16) + ((skin.palettes[0][i] & 0xFF00) >> 8) + (skin.palettes[0][i] & 0xFF)) / 3;
                    skin.palettes[1][i] = ((skin.palettes[0][i] & 0xFF000000) | gray << 16 | gray << 8 | gray);
                }
                skin.palette = 1;
            }
            for (int i = 0; i < PopwwGame.tileIndexes.length; ++i) {
                if (PopwwGame.tileIndexes[i] >= 0) {
                    PopwwGame.levelImages[i] = Image.createImage(16, 16);
                    PopwwGame.tileSprites[0].drawModule(PopwwGame.levelImages[i].getGraphics(), PopwwGame.tileIndexes[i], 0, 0, 0);
                }
            }
        }
        catch (Exception ex) {}
        PopwwGame.tileSprites[0] = null;
        System.gc();
    }
    
    private static final void buildTileTable() {
        final short[] typesA = new short[PopwwGame.mapCells];
        final short[] typesB = new short[PopwwGame.mapCells];
        final short[] usage = new short[PopwwGame.mapCells];
        int unique = 0;
        for (int row = 0; row < PopwwGame.mapHeight; ++row) {
            for (int col = 0; col < PopwwGame.mapWidth; ++col) {
                final int cell = col + row * PopwwGame.mapWidth;
                final short typeA = PopwwGame.backTypes[PopwwGame.backMap[cell] & 0xFF];
                final short typeB = PopwwGame.lightTypes[PopwwGame.lightMap[cell] & 0xFF];
                int found = -1;
                for (int i = 0; i < unique; ++i) {
                    if (typesA[i] == typeA && typesB[i] == typeB) {
                        found = i;
                        break;
                    }
                }
                if (found < 0) {
                    found = unique;
                    ++unique;
                    typesA[found] = typeA;
                    typesB[found] = typeB;
                }
                ++usage[found];
            }
        }
        // most used combinations first
        for (int i = 0; i < unique; ++i) {
            int best = i;
            for (int j = i; j < unique; ++j) {
                if (usage[j] > usage[best]) {
                    best = j;
                }
            }
            if (best != i) {
                final short count = usage[i];
                usage[i] = usage[best];
                usage[best] = count;
                final short a = typesA[i];
                typesA[i] = typesA[best];
                typesA[best] = a;
                final short b = typesB[i];
                typesB[i] = typesB[best];
                typesB[best] = b;
            }
        }
        PopwwGame.uniqueTileCount = unique;
        for (int i = 0; i < unique; ++i) {
            if (i >= 256) {
                PopwwGame.uniqueTileCount = i;
                break;
            }
        }
        try {
            System.gc();
            PopwwGame.tileKeys = new int[unique];
            for (int i = 0; i < unique; ++i) {
                PopwwGame.tileKeys[i] = (typesA[i] | typesB[i] << 16);
            }
            System.gc();
            for (int i = 0; i < PopwwGame.uniqueTileCount; ++i) {
                int smallest = i;
                for (int j = i; j < PopwwGame.uniqueTileCount; ++j) {
                    if (PopwwGame.tileKeys[j] < PopwwGame.tileKeys[smallest]) {
                        smallest = j;
                    }
                }
                if (smallest != i) {
                    final int key = PopwwGame.tileKeys[i];
                    PopwwGame.tileKeys[i] = PopwwGame.tileKeys[smallest];
                    PopwwGame.tileKeys[smallest] = key;
                }
            }
            PopwwGame.tileImages = new Image[unique];
        }
        catch (Exception ex) {}
        try {
            PopwwGame.cellImageIds = new short[PopwwGame.mapCells];
            PopwwGame.cellFlags = new byte[unique];
            for (int cell = 0; cell < PopwwGame.mapCells; ++cell) {
                final short typeA = PopwwGame.backTypes[PopwwGame.backMap[cell] & 0xFF];
                final int key = typeA | PopwwGame.lightTypes[PopwwGame.lightMap[cell] & 0xFF] << 16;
                int index = -1;
                int i = 0;
                while (i < unique) {
                    if (PopwwGame.tileKeys[i] != key) {
                        ++i;
                        continue;
                    }
                    index = i;
                    // tileFlags is indexed by back type and gives the per-tile flags that
                    // getCellFlags reports.
                    if (typeA >= 0) {
                        PopwwGame.cellFlags[i] = PopwwGame.tileFlags[typeA];
                    }
                    break;
                }
                PopwwGame.cellImageIds[cell] = (short)index;
            }
            PopwwGame.backMap = null;
            PopwwGame.lightMap = null;
            PopwwGame.backTypes = null;
            PopwwGame.lightTypes = null;
            System.gc();
        }
        catch (Exception ex2) {}
        try {
            for (int i = 0; i < PopwwGame.uniqueTileCount; ++i) {
                final short back = (short)(PopwwGame.tileKeys[i] & 0xFFFF);
                short light = (short)(PopwwGame.tileKeys[i] >> 16);
                if (back < 0) {
                    PopwwGame.tileImages[i] = null;
                }
                else {
                    if (light < 0) {
                        light = 0;
                    }
                    PopwwGame.tileImages[i] = buildTileImage(back, light);
                }
            }
            PopwwGame.tileKeys = null;
        }
        catch (Exception ex3) {}
        PopwwGame.tileSprites[1] = null;
        PopwwGame.tileSprites[2] = null;
        System.gc();
    }
    
    public static final int getCellFlags(final int col, final int row) {
        if (col >= 0 && col < PopwwGame.mapWidth && row >= 0 && row < PopwwGame.mapHeight) {
            final short index = PopwwGame.cellImageIds[col + row * PopwwGame.mapWidth];
            if (index < 0) {
                return 0;
            }
            return PopwwGame.cellFlags[index];
        }
        return -1;
    }
    
    public static final void clearCheckpoint() {
        PopwwGame.scrollTargetX = -1;
        PopwwGame.scrollTargetY = -1;
        PopwwGame.scrollSmooth = false;
        PopwwGame.scrollMode = 0;
        PopwwGame.savedActors = null;
        PopwwGame.removedActorCount = 0;
        PopwwGame.savedActorCount = 0;
        PopwwGame.savedRemovedCount = 0;
    }
    
    public static final void saveCheckpoint() {
        PopwwGame.savedLevel = PopwwGame.currentLevel;
        PopwwGame.savedActorCount = 0;
        PopwwGame.savedActors = new int[128][];
        System.gc();
        for (int i = 0; i < PopwwGame.spriteCount; ++i) {
            if (PopwwGame.spriteActors[i].kind != 458754 && PopwwGame.spriteActors[i].kind != 10 && PopwwGame.spriteActors[i].kind != 262145 && PopwwGame.spriteActors[i].kind != 196622) {
                PopwwGame.savedActors[PopwwGame.savedActorCount] = PopwwGame.spriteActors[i].saveState();
                ++PopwwGame.savedActorCount;
            }
        }
        for (int i = 0; i < PopwwGame.removedActorCount; ++i) {
            PopwwGame.savedRemovedIds[i] = PopwwGame.removedIds[i];
        }
        PopwwGame.savedRemovedCount = PopwwGame.removedActorCount;
        PopwwGame.savedFrame = PopwwGame.frameTick;
    }
    
    public static final void restoreCheckpoint() {
        if (PopwwGame.savedLevel != PopwwGame.currentLevel) {
            return;
        }
        for (int i = 0; i < PopwwGame.savedRemovedCount; ++i) {
            PopwwGame.removedIds[i] = PopwwGame.savedRemovedIds[i];
        }
        PopwwGame.removedActorCount = PopwwGame.savedRemovedCount;
        for (int i = 0; i < PopwwGame.spriteCount; ++i) {
            for (int j = 0; j < PopwwGame.savedActorCount; ++j) {
                if (PopwwGame.savedActors[j][0] == PopwwGame.spriteActors[i].id) {
                    PopwwGame.spriteActors[i].restoreState(PopwwGame.savedActors[j]);
                }
            }
        }
        PopwwGame.frameTick = PopwwGame.savedFrame;
    }
    
    public static final void setCheckpoint(final int x, final int y, final boolean facing, final int command) {
        PopwwGame.scrollTargetX = x << 8;
        PopwwGame.scrollTargetY = y << 8;
        PopwwGame.scrollSmooth = facing;
        PopwwGame.scrollMode = command;
        saveCheckpoint();
    }
    
    public static final void spawnActors() {
        PopwwGame.nextActorId = 0;
        PopwwGame.assignIds = true;
        int pos = 0;
        final int[] values = new int[17];
        final int[] extra = new int[14];
        final byte[] data = PopwwGame.scriptData;
        PopwwGame.playerSpawned = 0;
        int group = 0;
        while (pos < data.length) {
            for (int i = 0; i < 17; ++i) {
                values[i] = 0;
            }
            final int count = data[pos++] & 0xFF;
            for (int i = 0; i < count; ++i) {
                values[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            }
            final int entryKind = values[0];
            final int x = values[1];
            final int y = values[2];
            for (int i = 0; i < 14; ++i) {
                extra[i] = values[i + 3];
            }
            int type = -1;
            int layer = -1;
            if (PopwwGame.timedMode) {
                if (group < PopwwGame.levelProgress && entryKind != 17) {
                    continue;
                }
                if (group > PopwwGame.levelProgress) {
                    break;
                }
            }
            switch (entryKind) {
                case 0: {
                    PopwwGame.playerSpawned = 1;
                    if (PopwwGame.scrollTargetX == -1 && PopwwGame.scrollTargetY == -1) {
                        PopwwGame.scrollTargetX = x << 8;
                        PopwwGame.scrollTargetY = y << 8;
                        PopwwGame.scrollSmooth = (extra[0] != 0);
                    }
                    addActor(PopwwGame.playerActor);
                    PopwwGame.playerActor.spawn(PopwwGame.scrollTargetX, PopwwGame.scrollTargetY, PopwwGame.scrollSmooth);
                    updateCamera();
                    PopwwGame.cameraObject.posX = PopwwGame.camOffsetX;
                    PopwwGame.cameraObject.posY = PopwwGame.camOffsetY;
                    PopwwGame.viewDirty = true;
                    break;
                }
                case 1: {
                    type = 458754;
                    layer = 0;
                    break;
                }
                case 4: {
                    type = 5;
                    layer = -1;
                    break;
                }
                case 5: {
                    type = 131079;
                    layer = 3;
                    break;
                }
                case 6: {
                    type = 6;
                    layer = 4;
                    break;
                }
                case 7: {
                    type = 131080;
                    layer = 5;
                    break;
                }
                case 8: {
                    type = 9;
                    layer = 11;
                    break;
                }
                case 9: {
                    type = 10;
                    layer = 10;
                    break;
                }
                case 10: {
                    type = 11;
                    layer = -1;
                    break;
                }
                case 11: {
                    type = 524304;
                    layer = -1;
                    break;
                }
                case 12: {
                    type = 524305;
                    layer = -1;
                    break;
                }
                case 13: {
                    type = 524306;
                    layer = 9;
                    break;
                }
                case 14: {
                    type = 19;
                    layer = 9;
                    break;
                }
                case 15: {
                    type = 196621;
                    layer = 17;
                    break;
                }
                case 16: {
                    type = 15;
                    layer = 16;
                    break;
                }
                case 17: {
                    group = extra[0];
                    break;
                }
            }
            if (type >= 0) {
                new Actor(type, layer, x, y, extra);
            }
        }
        PopwwGame.assignIds = false;
        restoreCheckpoint();
        if (PopwwGame.scrollMode != 0) {
            runCommand(PopwwGame.scrollMode, 1);
        }
        System.gc();
    }
    
    public static final void startScript(final int segment) {
        PopwwGame.inScript = true;
        PopwwGame.scriptMode = 19;
        PopwwGame.scriptSegment = 0;
        PopwwGame.scriptStart = 1;
        PopwwGame.scriptEnd = (PopwwGame.scriptBytes[PopwwGame.scriptStart] & 0xFF) + ((PopwwGame.scriptBytes[PopwwGame.scriptStart + 1] & 0xFF) << 8);
        while (PopwwGame.scriptSegment < segment) {
            ++PopwwGame.scriptSegment;
            PopwwGame.scriptStart += 2 + PopwwGame.scriptEnd;
            PopwwGame.scriptEnd = (PopwwGame.scriptBytes[PopwwGame.scriptStart] & 0xFF) + ((PopwwGame.scriptBytes[PopwwGame.scriptStart + 1] & 0xFF) << 8);
        }
        PopwwGame.scriptStart += 2;
        PopwwGame.scriptEnd += PopwwGame.scriptStart;
        PopwwGame.scriptPos = PopwwGame.scriptStart;
        PopwwGame.scriptOpCount = 0;
        PopwwGame.scriptWait = 0;
        PopwwGame.playerActor.flags |= 0x20000000;
        PopwwGame.scriptCamX = (PopwwGame.cameraObject.posX & ~0xFF);
        PopwwGame.scriptCamY = (PopwwGame.cameraObject.posY & ~0xFF);
        PopwwGame.scriptDX = 0;
        PopwwGame.scriptDY = 0;
        PopwwGame.scriptPanFrames = 0;
        PopwwGame.scriptActors = new Actor[16];
        PopwwGame.scriptVars = new int[32];
        PopwwGame.dirtyFlags = -1;
        if (segment == 0 && (PopwwGame.levelId == 0 || PopwwGame.levelId == 2 || PopwwGame.levelId == 8)) {
            PopwwGame.scriptMode = 9;
            stepScript();
            PopwwGame.scriptMode = 8;
            stepScript();
        }
    }
    
    public static final void endScript() {
        if (!PopwwGame.inScript) {
            return;
        }
        PopwwGame.inScript = false;
        PopwwGame.pendingHint = -1;
        Actor.itemTop = -1;
        PopwwGame.playerActor.flags |= 0x80000000;
        PopwwGame.playerActor.flags &= 0xDFFFFFFF;
        PopwwGame.playerActor.flags &= ~0x800000;
        PopwwGame.playerActor.flags &= ~0x80000;
        PopwwGame.playerActor.action = 1;
        if ((PopwwGame.playerActor.flags & 0x40000) != 0x0) {
            PopwwGame.playerActor.setAnimation(47);
        }
        else {
            PopwwGame.playerActor.setAnimation(0);
        }
        for (int i = 0; i < PopwwGame.enemyCount; ++i) {
            PopwwGame.enemyActors[i].flags &= ~0x800000;
        }
        if (PopwwGame.scriptActors != null && PopwwGame.scriptActors[0] != null) {
            if ((PopwwGame.scriptActors[0].flags & 0x1) != 0x0) {
                PopwwGame.playerActor.flags |= 0x1;
            }
            else {
                PopwwGame.playerActor.flags &= ~0x1;
            }
            PopwwGame.playerActor.posX = PopwwGame.scriptActors[0].posX;
            PopwwGame.playerActor.posY = PopwwGame.scriptActors[0].posY - 2048;
            final int anim = PopwwGame.scriptActors[0].queuedAnim;
            if (anim == 63 || anim == 107 || anim == 65) {
                PopwwGame.playerActor.flags |= 0x80000;
                PopwwGame.playerActor.action = 27;
                PopwwGame.playerActor.animationId = 63;
                PopwwGame.playerActor.params[7] = -1;
                PopwwGame.playerActor.params[6] = -1;
                PopwwGame.playerActor.params[11] = -1;
                PopwwGame.playerActor.params[12] = -1;
                PopwwGame.playerActor.setAnimation(PopwwGame.playerActor.animationId);
            }
        }
        PopwwGame.scriptActors = null;
        PopwwGame.scriptVars = null;
    }
    
    public static final void stepScript() {
        if (PopwwGame.scriptMode == 9) {
            PopwwGame.playerActor.flags &= 0x7FFFFFFF;
            PopwwGame.playerActor.flags |= 0x800000;
            for (int i = 0; i < PopwwGame.enemyCount; ++i) {
                PopwwGame.enemyActors[i].flags |= 0x800000;
            }
            for (int i = 0; i < PopwwGame.spriteCount; ++i) {
                if (PopwwGame.spriteActors[i].kind == 10) {
                    PopwwGame.spriteActors[i].params[2] = 0;
                    PopwwGame.spriteActors[i].params[3] = 0;
                }
            }
        }
        if (PopwwGame.scriptMode >= 9) {
            return;
        }
        if (PopwwGame.scriptMode == 0 && PopwwGame.messageTimer > 0) {
            --PopwwGame.messageTimer;
            if (PopwwGame.messageTimer == 0) {
                PopwwGame.pendingHint = -1;
                PopwwGame.drawFlags |= 0x2;
            }
        }
        if (PopwwGame.scriptPos == PopwwGame.scriptEnd && PopwwGame.scriptWait == 0) {
            endScript();
            return;
        }
        if ((PopwwGame.prevKeys & 0x10020) != 0x0 && PopwwGame.scriptActors[0] != null) {
            endScript();
            if ((PopwwGame.currentLevel == 1 && PopwwGame.scriptSegment == 0) || (PopwwGame.currentLevel == 3 && PopwwGame.scriptSegment == 0) || (PopwwGame.currentLevel == 4 && PopwwGame.scriptSegment == 2) || (PopwwGame.currentLevel == 9 && PopwwGame.scriptSegment == 0)) {
                runCommand(255, 0);
            }
            return;
        }
        if (PopwwGame.scriptPanFrames > 0) {
            PopwwGame.scriptCamX = ((PopwwGame.scriptPanFrames - 1) * PopwwGame.scriptCamX + PopwwGame.scriptDX) / PopwwGame.scriptPanFrames;
            PopwwGame.scriptCamY = ((PopwwGame.scriptPanFrames - 1) * PopwwGame.scriptCamY + PopwwGame.scriptDY) / PopwwGame.scriptPanFrames;
            --PopwwGame.scriptPanFrames;
        }
        for (int i = 0; i < 16; ++i) {
            final Actor actor = PopwwGame.scriptActors[i];
            if (actor != null && (actor.flags & 0x20000000) == 0x0) {
                if ((actor.flags & 0x8000000) != 0x0 && actor.animationFinished()) {
                    actor.resetMotion();
                    actor.speedX = 0;
                    actor.speedY = 0;
                }
                actor.update();
            }
        }
        final byte[] code = PopwwGame.scriptBytes;
        do {
            if (PopwwGame.scriptWait > 0) {
                --PopwwGame.scriptWait;
                return;
            }
            if (PopwwGame.scriptPos >= PopwwGame.scriptEnd) {
                return;
            }
            final int opStart = PopwwGame.scriptPos;
            final byte opcode = code[PopwwGame.scriptPos++];
            ++PopwwGame.scriptOpCount;
            switch (opcode) {
                case 11: {
                    // pan the camera to a target over a number of frames
                    final int x = (code[PopwwGame.scriptPos++] & 0xFF) + ((code[PopwwGame.scriptPos++] & 0xFF) << 8);
                    final int y = (code[PopwwGame.scriptPos++] & 0xFF) + ((code[PopwwGame.scriptPos++] & 0xFF) << 8);
                    final int frames = code[PopwwGame.scriptPos++] & 0xFF;
                    PopwwGame.scriptDX = -(x << 8);
                    PopwwGame.scriptDY = -(y << 8);
                    if (frames == 0) {
                        PopwwGame.scriptCamX = PopwwGame.scriptDX;
                        PopwwGame.scriptCamY = PopwwGame.scriptDY;
                    }
                    PopwwGame.scriptPanFrames = frames;
                    break;
                }
                case 21: {
                    final int slot = code[PopwwGame.scriptPos++] & 0xFF;
                    final int type = code[PopwwGame.scriptPos++] & 0xFF;
                    final int layer = code[PopwwGame.scriptPos++] & 0xFF;
                    final int x = (code[PopwwGame.scriptPos++] & 0xFF) + ((code[PopwwGame.scriptPos++] & 0xFF) << 8);
                    final int y = (code[PopwwGame.scriptPos++] & 0xFF) + ((code[PopwwGame.scriptPos++] & 0xFF) << 8);
                    final int anim = code[PopwwGame.scriptPos++] & 0xFF;
                    PopwwGame.scriptActors[slot] = new Actor(type, layer, x, y, anim);
                    if (layer == 0) {
                        PopwwGame.scriptActors[slot].flags |= 0x4000000;
                    }
                    break;
                }
                case 22: {
                    final int slot = code[PopwwGame.scriptPos++] & 0xFF;
                    PopwwGame.scriptActors[slot] = null;
                    break;
                }
                case 23: {
                    final int slot = code[PopwwGame.scriptPos++] & 0xFF;
                    final int mask = (code[PopwwGame.scriptPos++] & 0xFF) + ((code[PopwwGame.scriptPos++] & 0xFF) << 8) + ((code[PopwwGame.scriptPos++] & 0xFF) << 16) + ((code[PopwwGame.scriptPos++] & 0xFF) << 24);
                    PopwwGame.scriptActors[slot].flags |= mask;
                    break;
                }
                case 24: {
                    final int slot = code[PopwwGame.scriptPos++] & 0xFF;
                    final int mask = (code[PopwwGame.scriptPos++] & 0xFF) + ((code[PopwwGame.scriptPos++] & 0xFF) << 8) + ((code[PopwwGame.scriptPos++] & 0xFF) << 16) + ((code[PopwwGame.scriptPos++] & 0xFF) << 24);
                    PopwwGame.scriptActors[slot].flags &= ~mask;
                    break;
                }
                case 25: {
                    final int slot = code[PopwwGame.scriptPos++] & 0xFF;
                    int first = code[PopwwGame.scriptPos++] & 0xFF;
                    if (first == 255) {
                        first = -1;
                    }
                    int second = code[PopwwGame.scriptPos++] & 0xFF;
                    if (second == 255) {
                        second = -1;
                    }
                    if (first < 0 && second < 0) {
                        PopwwGame.scriptActors[slot].queueMode = 0;
                        break;
                    }
                    PopwwGame.scriptActors[slot].queuedAnim = first;
                    PopwwGame.scriptActors[slot].queuedAnimAlt = second;
                    PopwwGame.scriptActors[slot].queueMode = -1;
                    break;
                }
                case 26: {
                    final int slot = code[PopwwGame.scriptPos++] & 0xFF;
                    final int anim = code[PopwwGame.scriptPos++] & 0xFF;
                    PopwwGame.scriptActors[slot].setAnimation(anim);
                    break;
                }
                case 27: {
                    final int slot = code[PopwwGame.scriptPos++] & 0xFF;
                    final int anim = code[PopwwGame.scriptPos++] & 0xFF;
                    final int var = code[PopwwGame.scriptPos++] & 0xFF;
                    PopwwGame.scriptActors[slot].setAnimation(anim + PopwwGame.scriptVars[var]);
                    break;
                }
                case 29: {
                    final int slot = code[PopwwGame.scriptPos++] & 0xFF;
                    PopwwGame.scriptActors[slot].resetMotion();
                    break;
                }
                case 30: {
                    final int slot = code[PopwwGame.scriptPos++] & 0xFF;
                    final int x = (code[PopwwGame.scriptPos++] & 0xFF) + ((code[PopwwGame.scriptPos++] & 0xFF) << 8);
                    final int y = (code[PopwwGame.scriptPos++] & 0xFF) + ((code[PopwwGame.scriptPos++] & 0xFF) << 8);
                    PopwwGame.scriptActors[slot].posX = x << 8;
                    PopwwGame.scriptActors[slot].posY = y << 8;
                    break;
                }
                case 33: {
                    final int slot = code[PopwwGame.scriptPos++] & 0xFF;
                    final int anim = code[PopwwGame.scriptPos++] & 0xFF;
                    PopwwGame.scriptActors[slot].animationId = anim;
                    break;
                }
                case 41: {
                    // wait until the actor's animation has finished
                    final int slot = code[PopwwGame.scriptPos++] & 0xFF;
                    if (!PopwwGame.scriptActors[slot].animationFinished()) {
                        PopwwGame.scriptPos = opStart;
                        --PopwwGame.scriptOpCount;
                        return;
                    }
                    break;
                }
                case 42: {
                    PopwwGame.scriptWait = (code[PopwwGame.scriptPos++] & 0xFF);
                    break;
                }
                case 43: {
                    runCommand(code[PopwwGame.scriptPos++] & 0xFF, code[PopwwGame.scriptPos++] & 0xFF);
                    break;
                }
                case 46: {
                    final int var = code[PopwwGame.scriptPos++] & 0xFF;
                    final int value = code[PopwwGame.scriptPos++] & 0xFF;
                    PopwwGame.scriptVars[var] = value;
                    break;
                }
            }
        } while (PopwwGame.scriptPos != PopwwGame.scriptEnd);
    }
    
    public static final void drawScriptActors() {
        if (PopwwGame.scriptMode >= 9) {
            return;
        }
        try {
            for (int i = 15; i >= 0; --i) {
                if (PopwwGame.scriptActors[i] != null) {
                    PopwwGame.scriptActors[i].draw(PopwwGame.screenGraphics);
                }
            }
        }
        catch (Exception ex) {}
    }
    
    public static final void drawScriptFrame() {
        setClipFull(0, 0, 176, 204);
        int top = 16;
        int bottom = 56;
        if (PopwwGame.scriptMode > 0) {
            PopwwGame.scriptMode -= 2;
            if (PopwwGame.scriptMode < 0) {
                PopwwGame.scriptMode = 0;
            }
            final int size = ((PopwwGame.scriptMode >= 9) ? (20 - PopwwGame.scriptMode) : (PopwwGame.scriptMode + 2)) * 8;
            if (PopwwGame.scriptMode >= 9) {
                top = size;
                bottom = size;
            }
            else {
                if (size > 16) {
                    top = size;
                }
                if (size > 56) {
                    bottom = size;
                }
            }
            PopwwGame.drawFlags |= 0x1;
            PopwwGame.drawFlags |= 0x2;
        }
        if ((PopwwGame.drawFlags & 0x1) != 0x0) {
            PopwwGame.drawFlags &= ~0x1;
            PopwwGame.screenGraphics.setColor(0);
            PopwwGame.screenGraphics.fillRect(0, 0, 176, 14 + top);
            PopwwGame.screenGraphics.setColor(-3407872);
            PopwwGame.screenGraphics.drawLine(0, 13 + top, 176, 13 + top);
            PopwwGame.screenGraphics.setColor(-8978432);
            PopwwGame.screenGraphics.fillRect(0, 11 + top, 176, 2);
        }
        if ((PopwwGame.drawFlags & 0x2) != 0x0) {
            PopwwGame.drawFlags &= ~0x2;
            PopwwGame.screenGraphics.setColor(0);
            PopwwGame.screenGraphics.fillRect(0, 190 - bottom, 176, bottom + 14);
            PopwwGame.screenGraphics.setColor(-3407872);
            PopwwGame.screenGraphics.drawLine(0, 190 - bottom, 176, 190 - bottom);
            PopwwGame.screenGraphics.setColor(-8978432);
            PopwwGame.screenGraphics.fillRect(0, 191 - bottom, 176, 2);
            if (PopwwGame.pendingHint != -1) {
                PopwwGame.textSprite.palette = 0;
                if (PopwwGame.caretX >= 0) {
                    PopwwGame.textSprite.drawString(PopwwGame.screenGraphics, "^", PopwwGame.caretX, 137, 17);
                }
                PopwwGame.menuSprite.palette = 2;
                PopwwGame.menuSprite.drawText(PopwwGame.screenGraphics, getText(3, PopwwGame.pendingHint), 88, 162, 3);
            }
        }
        if (PopwwGame.scriptActors != null && PopwwGame.scriptActors[0] != null) {
            drawCornerTexts(PopwwGame.screenGraphics, 38, 35);
        }
    }
    
    public static final void runCommand(final int command, final int value) {
        if (command == 1) {
            PopwwGame.caretX = value;
            PopwwGame.drawFlags |= 0x2;
        }
        else if (command == 2) {
            PopwwGame.messageTimer = value;
        }
        else if (command == 3) {
            PopwwGame.pendingHint = value;
            PopwwGame.drawFlags |= 0x2;
        }
        else if (command >= 100 && command <= 199) {
            for (int i = 0; i < PopwwGame.spriteCount; ++i) {
                if (PopwwGame.spriteActors[i].triggerId == command) {
                    PopwwGame.spriteActors[i].trigger(value);
                }
            }
            for (int i = 0; i < PopwwGame.effectCount; ++i) {
                if (PopwwGame.effectActors[i].triggerId == command) {
                    PopwwGame.effectActors[i].trigger(value);
                }
            }
        }
        else if (command == 241) {
            PopwwGame.playerActor.health -= value;
            if (PopwwGame.playerActor.health < 0) {
                PopwwGame.playerActor.health = 0;
            }
        }
        else if (command == 242) {
            PopwwGame.playerActor.health += value;
            if (PopwwGame.playerActor.health > 100) {
                PopwwGame.playerActor.health = 100;
            }
        }
        else if (command == 243) {
            PopwwGame.playerActor.params[5] -= value;
            if (PopwwGame.playerActor.params[5] < 0) {
                PopwwGame.playerActor.params[5] = 0;
            }
        }
        else if (command == 244) {
            PopwwGame.playerActor.params[5] += value;
            if (PopwwGame.playerActor.params[5] > 100) {
                PopwwGame.playerActor.params[5] = 100;
            }
        }
        else if (command == 250) {
            playSoundEffect(value);
        }
        else if (command == 251) {
            startScript(value);
        }
        else if (command == 255) {
            completeLevel(value);
        }
        else if (command == 254) {
            PopwwGame.freeCamera = (value == 1);
        }
        if (command >= 400 && command <= 450) {
            startScript(command - 400);
        }
        if (command == 500) {
            completeLevel(0);
        }
    }
    
    private static final void updateLogic() {
        try {
            if (PopwwGame.inScript) {
                stepScript();
                return;
            }
            PopwwGame.playerActor.flags &= ~0x100000;
            PopwwGame.playerActor.params[0] = 0;
            for (int i = 0; i < PopwwGame.enemyCount; ++i) {
                PopwwGame.enemyActors[i].params[0] = 0;
            }
            for (int i = 0; i < PopwwGame.spriteCount; ++i) {
                if ((PopwwGame.spriteActors[i].flags & 0x40000000) != 0x0 || PopwwGame.spriteActors[i].isActive(1)) {
                    PopwwGame.spriteActors[i].preUpdate();
                }
            }
        }
        catch (Exception ex) {}
    }
    
    public static final void updateCamera() {
        if (PopwwGame.freeCamera) {
            if (Math.abs(PopwwGame.camOffsetX + PopwwGame.freeCamX) > 1024) {
                if (PopwwGame.camOffsetX < -PopwwGame.freeCamX) {
                    PopwwGame.camOffsetX += 1024;
                }
                else {
                    PopwwGame.camOffsetX -= 1024;
                }
            }
            else {
                PopwwGame.camOffsetX = -PopwwGame.freeCamX;
            }
            if (Math.abs(PopwwGame.camOffsetY + PopwwGame.freeCamY) > 1024) {
                if (PopwwGame.camOffsetY < -PopwwGame.freeCamY) {
                    PopwwGame.camOffsetY += 1024;
                    return;
                }
                PopwwGame.camOffsetY -= 1024;
                return;
            }
            PopwwGame.camOffsetY = -PopwwGame.freeCamY;
            return;
        }
        Actor target = PopwwGame.playerActor;
        if (PopwwGame.cameraTarget != null) {
            target = PopwwGame.cameraTarget;
        }
        if (PopwwGame.cameraTarget == null && ((target.flags & 0x80000) == 0x0 || Actor.grabbed == null || Actor.grabTarget == null)) {
            PopwwGame.camOffsetX = -target.posX + (((target.flags & 0x1) == 0x0) ? 14848 : 29952);
        }
        else {
            PopwwGame.camOffsetX = -target.posX + 22528;
        }
        PopwwGame.camOffsetY = -target.posY + 29952;
        if (PopwwGame.cameraTarget == null && (target.flags & 0x20000) != 0x0) {
            PopwwGame.camOffsetY -= 8192;
        }
        if (!PopwwGame.freeCamera && PopwwGame.playerActor.health <= 0) {
            PopwwGame.camOffsetX = -target.posX + 22528;
            PopwwGame.camOffsetY -= 12288;
        }
        if ((PopwwGame.prevKeys & 0x1010) != 0x0) {
            ++PopwwGame.leftHoldTicks;
        }
        else {
            PopwwGame.leftHoldTicks = 0;
        }
        if ((PopwwGame.prevKeys & 0x2040) != 0x0) {
            ++PopwwGame.rightHoldTicks;
        }
        else {
            PopwwGame.rightHoldTicks = 0;
        }
        if ((PopwwGame.prevKeys & 0x404) != 0x0) {
            ++PopwwGame.upHoldTicks;
        }
        else {
            PopwwGame.upHoldTicks = 0;
        }
        if ((PopwwGame.prevKeys & 0x900) != 0x0) {
            ++PopwwGame.downHoldTicks;
        }
        else {
            PopwwGame.downHoldTicks = 0;
        }
        PopwwGame.camOffsetX += ((PopwwGame.leftHoldTicks < 6) ? (12288 * PopwwGame.leftHoldTicks / 6) : 12288);
        PopwwGame.camOffsetX -= ((PopwwGame.rightHoldTicks < 6) ? (12288 * PopwwGame.rightHoldTicks / 6) : 12288);
        PopwwGame.camOffsetY += ((PopwwGame.upHoldTicks < 6) ? (4096 * PopwwGame.upHoldTicks / 6) : 4096);
        PopwwGame.camOffsetY -= ((PopwwGame.downHoldTicks < 6) ? (12288 * PopwwGame.downHoldTicks / 6) : 12288);
    }
    
    // keeps the 12x13 tile ring buffer in the back buffer in step with the view position
    public static final void scrollView(final int newX, final int newY) {
        boolean fullRedraw = PopwwGame.viewDirty;
        if (!fullRedraw) {
            final int dx = newX - (PopwwGame.viewColumn << 4);
            if (dx < 0) {
                final int columns = -dx + 15 >> 4;
                if (columns >= 12) {
                    fullRedraw = true;
                }
                else {
                    PopwwGame.viewColumn -= columns;
                    PopwwGame.viewColumnWrap -= columns;
                    if (PopwwGame.viewColumnWrap < 0) {
                        PopwwGame.viewColumnWrap += 12;
                    }
                    redrawTiles(PopwwGame.viewColumn, PopwwGame.viewRow, columns, 13);
                }
            }
            else if (dx > 16) {
                final int columns = dx - 1 >> 4;
                if (columns >= 12) {
                    fullRedraw = true;
                }
                else {
                    PopwwGame.viewColumn += columns;
                    PopwwGame.viewColumnWrap += columns;
                    if (PopwwGame.viewColumnWrap >= 12) {
                        PopwwGame.viewColumnWrap -= 12;
                    }
                    redrawTiles(PopwwGame.viewColumn + 12 - columns, PopwwGame.viewRow, columns, 13);
                }
            }
        }
        if (!fullRedraw) {
            final int dy = newY - (PopwwGame.viewRow << 4);
            if (dy < 0) {
                final int rows = -dy + 15 >> 4;
                if (rows >= 13) {
                    fullRedraw = true;
                }
                else {
                    PopwwGame.viewRow -= rows;
                    PopwwGame.viewRowWrap -= rows;
                    if (PopwwGame.viewRowWrap < 0) {
                        PopwwGame.viewRowWrap += 13;
                    }
                    redrawTiles(PopwwGame.viewColumn, PopwwGame.viewRow, 12, rows);
                }
            }
            else if (dy > 32) {
                final int rows = dy - 17 >> 4;
                if (rows >= 13) {
                    fullRedraw = true;
                }
                else {
                    PopwwGame.viewRow += rows;
                    PopwwGame.viewRowWrap += rows;
                    if (PopwwGame.viewRowWrap >= 13) {
                        PopwwGame.viewRowWrap -= 13;
                    }
                    redrawTiles(PopwwGame.viewColumn, PopwwGame.viewRow + 13 - rows, 12, rows);
                }
            }
        }
        if (fullRedraw) {
            PopwwGame.viewColumn = newX >> 4;
            PopwwGame.viewRow = newY >> 4;
            PopwwGame.viewColumnWrap = 0;
            PopwwGame.viewRowWrap = 0;
            if (PopwwGame.viewColumn > PopwwGame.mapWidth - 12) {
                PopwwGame.viewColumnWrap = PopwwGame.viewColumn - (PopwwGame.mapWidth - 12);
                PopwwGame.viewColumn = PopwwGame.mapWidth - 12;
            }
            if (PopwwGame.viewRow > PopwwGame.mapHeight - 13) {
                PopwwGame.viewRowWrap = PopwwGame.viewRow - (PopwwGame.mapHeight - 13);
                PopwwGame.viewRow = PopwwGame.mapHeight - 13;
            }
            redrawTiles(PopwwGame.viewColumn, PopwwGame.viewRow, 12, 13);
        }
        PopwwGame.viewDirty = false;
        PopwwGame.viewPixelX = newX;
        PopwwGame.viewPixelY = newY;
    }
    
    public static final void redrawTiles(int startCol, int startRow, final int columns, final int rows) {
        int endCol = startCol + columns;
        int endRow = startRow + rows;
        if (startCol < PopwwGame.viewColumn) {
            startCol = PopwwGame.viewColumn;
        }
        if (endCol > PopwwGame.viewColumn + 12) {
            endCol = PopwwGame.viewColumn + 12;
        }
        if (startRow < PopwwGame.viewRow) {
            startRow = PopwwGame.viewRow;
        }
        if (endRow > PopwwGame.viewRow + 13) {
            endRow = PopwwGame.viewRow + 13;
        }
        if (startCol < endCol && startRow < endRow) {
            setBufferClip(0, 0, 192, 208);
            int rowCell = startRow * PopwwGame.mapWidth;
            final int bufferX = (startCol + (PopwwGame.viewColumnWrap - PopwwGame.viewColumn)) % 12 << 4;
            final int bufferY = (startRow + (PopwwGame.viewRowWrap - PopwwGame.viewRow)) % 13 << 4;
            if (columns == 1) {
                int y = bufferY;
                for (int row = startRow; row < endRow; ++row) {
                    if (y >= 208) {
                        y -= 208;
                    }
                    drawTile(PopwwGame.backBufferGraphics, startCol + rowCell, bufferX, y);
                    rowCell += PopwwGame.mapWidth;
                    y += 16;
                }
            }
            else if (rows == 1) {
                int x = bufferX;
                for (int col = startCol; col < endCol; ++col) {
                    if (x >= 192) {
                        x -= 192;
                    }
                    drawTile(PopwwGame.backBufferGraphics, col + rowCell, x, bufferY);
                    x += 16;
                }
            }
            else {
                int x = bufferX;
                for (int col = startCol; col < endCol; ++col) {
                    if (x >= 192) {
                        x -= 192;
                    }
                    int cell = rowCell;
                    int y = bufferY;
                    for (int row = startRow; row < endRow; ++row) {
                        if (y >= 208) {
                            y -= 208;
                        }
                        drawTile(PopwwGame.backBufferGraphics, col + cell, x, y);
                        cell += PopwwGame.mapWidth;
                        y += 16;
                    }
                    x += 16;
                }
            }
        }
    }
    
    public static final void blitView() {
        final int wrapX = PopwwGame.viewColumnWrap << 4;
        final int wrapY = PopwwGame.viewRowWrap << 4;
        int srcX = (PopwwGame.viewColumnWrap - PopwwGame.viewColumn << 4) + PopwwGame.viewPixelX;
        int srcY = (PopwwGame.viewRowWrap - PopwwGame.viewRow << 4) + PopwwGame.viewPixelY;
        if (srcX > 192) {
            srcX -= 192;
        }
        if (srcY > 208) {
            srcY -= 208;
        }
        final int singleX = (srcX >= wrapX && srcX > 16) ? 0 : 1;
        final int singleY = (srcY >= wrapY && srcY > 32) ? 0 : 1;
        if (singleX != 0) {
            if (singleY != 0) {
                blitRegion(0, 14, 176, 176, 0 - srcX, 14 - srcY);
                return;
            }
            final int splitY = 208 - srcY;
            blitRegion(0, 14, 176, splitY, 0 - srcX, 14 - srcY);
            blitRegion(0, 14 + splitY, 176, 176 - splitY, 0 - srcX, 14 + splitY);
            return;
        }
        if (singleY != 0) {
            final int splitX = 192 - srcX;
            blitRegion(0, 14, splitX, 176, 0 - srcX, 14 - srcY);
            blitRegion(0 + splitX, 14, 176 - splitX, 176, 0 + splitX, 14 - srcY);
            return;
        }
        final int splitX = 192 - srcX;
        final int splitY = 208 - srcY;
        blitRegion(0, 14, splitX, splitY, 0 - srcX, 14 - srcY);
        blitRegion(0 + splitX, 14, 176 - splitX, splitY, 0 + splitX, 14 - srcY);
        blitRegion(0, 14 + splitY, splitX, 176 - splitY, 0 - srcX, 14 + splitY);
        blitRegion(0 + splitX, 14 + splitY, 176 - splitX, 176 - splitY, 0 + splitX, 14 + splitY);
    }
    
    public static final void blitRegion(final int x, int y, final int width, int height, final int imageX, final int imageY) {
        if (PopwwGame.inScript && PopwwGame.scriptMode == 0) {
            if (y + height < 30) {
                return;
            }
            if (y < 30) {
                height -= 30 - y;
                y = 30;
            }
            if (y > 134) {
                return;
            }
            if (y + height > 134) {
                height = 134 - y;
            }
        }
        if (PopwwGame.overlayId >= 0) {
            if (y > 156) {
                return;
            }
            if (y + height > 156) {
                height = 156 - y;
            }
        }
        setClipFull(x, y, width, height);
        PopwwGame.screenGraphics.drawImage(PopwwGame.backBuffer, imageX, imageY, 0);
    }
    
    private static final int blendChannel(final int base, final int light) {
        if (light == 255) {
            return 255;
        }
        final int value = (base << 8) / (255 - light);
        if (value > 255) {
            return 255;
        }
        return value;
    }
    
    private static final void buildPaletteTable() {
        if (PopwwGame.paletteTable != null) {
            return;
        }
        final int[] basePalette = PopwwGame.tileSprites[1].palettes[0];
        final int[] lightPalette = PopwwGame.tileSprites[2].palettes[0];
        final int length = basePalette.length;
        final int lightCount = lightPalette.length;
        PopwwGame.paletteTable = new int[lightCount][];
        for (int i = 0; i < lightCount; ++i) {
            PopwwGame.paletteTable[i] = new int[length];
        }
        for (int i = 0; i < lightCount; ++i) {
            for (int j = 0; j < length; ++j) {
                final int alpha = basePalette[j] & 0xFF000000;
                final int red = blendChannel((basePalette[j] & 0xFF0000) >> 16, (lightPalette[i] & 0xFF0000) >> 16) << 16;
                final int green = blendChannel((basePalette[j] & 0xFF00) >> 8, (lightPalette[i] & 0xFF00) >> 8) << 8;
                final int blue = blendChannel(basePalette[j] & 0xFF, lightPalette[i] & 0xFF);
                PopwwGame.paletteTable[i][j] = (alpha | red | green | blue);
            }
        }
    }
    
    private static final Image buildTileImage(final int backFrame, final int lightFrame) {
        final byte[] backData = PopwwGame.tileSprites[1].data;
        int offset = PopwwGame.tileSprites[1].frameOffsets[backFrame] & 0xFFFF;
        int pos = 0;
        while (pos < 256) {
            int value = backData[offset++] & 0xFF;
            if (value > 127) {
                final byte repeated = backData[offset++];
                value -= 128;
                while (value-- > 0) {
                    PopwwGame.decodeBuffer[pos++] = repeated;
                }
                continue;
            }
            PopwwGame.decodeBuffer[pos++] = (byte)value;
        }
        final byte[] lightData = PopwwGame.tileSprites[2].data;
        int lightOffset = PopwwGame.tileSprites[2].frameOffsets[lightFrame] & 0xFFFF;
        int pixel = 0;
        while (pixel < 256) {
            PopwwGame.pixelBuffer[pixel] = PopwwGame.paletteTable[lightData[lightOffset] >> 4 & 0xF][PopwwGame.decodeBuffer[pixel] & 0xFF];
            ++pixel;
            PopwwGame.pixelBuffer[pixel] = PopwwGame.paletteTable[lightData[lightOffset] & 0xF][PopwwGame.decodeBuffer[pixel] & 0xFF];
            ++pixel;
            ++lightOffset;
        }
        if (PopwwGame.levelId == 11) {
            for (int i = 0; i < 256; ++i) {
                // Averages the three channels into a grey, keeping the alpha.
                final int gray = (((PopwwGame.pixelBuffer[i] & 0xFF0000) >> 16) + ((PopwwGame.pixelBuffer[i] & 0xFF00) >> 8) + (PopwwGame.pixelBuffer[i] & 0xFF)) / 3;
                PopwwGame.pixelBuffer[i] = ((PopwwGame.pixelBuffer[i] & 0xFF000000) | gray << 16 | gray << 8 | gray);
            }
        }
        boolean hasAlpha = false;
        for (int i = 0; i < 256; ++i) {
            if ((PopwwGame.pixelBuffer[i] & 0xFF000000) != -16777216) {
                hasAlpha = true;
                break;
            }
        }
        return Image.createRGBImage(PopwwGame.pixelBuffer, 16, 16, hasAlpha);
    }
    
    private static final void drawTile(final Graphics graphics, final int cell, final int x, final int y) {
        if (cell >= 0 && cell <= PopwwGame.mapCells) {
            final Image image;
            if (PopwwGame.tileImageIds != null && (image = PopwwGame.levelImages[PopwwGame.tileImageIds[cell] & 0xFF]) != null) {
                graphics.drawImage(image, x, y, 0);
            }
            final short index = PopwwGame.cellImageIds[cell];
            if (index >= 0 && PopwwGame.tileImages[index] != null) {
                graphics.drawImage(PopwwGame.tileImages[index], x, y, 0);
            }
        }
    }
    
    public static final void setShake(final int ticks) {
        PopwwGame.shakeTicks = ticks;
    }
    
    private static final void drawWorld() {
        final int minX = -(PopwwGame.mapWidth * 16 - 176 << 8);
        final int minY = -(PopwwGame.mapHeight * 16 - 176 << 8);
        if (PopwwGame.inScript) {
            PopwwGame.cameraObject.posX = PopwwGame.scriptCamX;
            PopwwGame.cameraObject.posY = PopwwGame.scriptCamY;
        }
        else {
            if (PopwwGame.camOffsetX > 0) {
                PopwwGame.camOffsetX = 0;
            }
            if (PopwwGame.camOffsetX < minX) {
                PopwwGame.camOffsetX = minX;
            }
            if (PopwwGame.camOffsetY > 0) {
                PopwwGame.camOffsetY = 0;
            }
            if (PopwwGame.camOffsetY < minY) {
                PopwwGame.camOffsetY = minY;
            }
            PopwwGame.cameraObject.posX = 3 * PopwwGame.cameraObject.posX + PopwwGame.camOffsetX >> 2;
            PopwwGame.cameraObject.posY = 3 * PopwwGame.cameraObject.posY + PopwwGame.camOffsetY >> 2;
            if (PopwwGame.shakeTicks > 0) {
                PopwwGame.cameraObject.posY += ((PopwwGame.shakeTicks % 2 == 0) ? (PopwwGame.shakeTicks << 7) : (-(PopwwGame.shakeTicks << 7)));
                --PopwwGame.shakeTicks;
            }
        }
        if (PopwwGame.cameraObject.posX > 0) {
            PopwwGame.cameraObject.posX = 0;
        }
        if (PopwwGame.cameraObject.posX < minX) {
            PopwwGame.cameraObject.posX = minX;
        }
        if (PopwwGame.cameraObject.posY > 0) {
            PopwwGame.cameraObject.posY = 0;
        }
        if (PopwwGame.cameraObject.posY < minY) {
            PopwwGame.cameraObject.posY = minY;
        }
        PopwwGame.camTileChanged = (PopwwGame.cameraObject.posX >> 8 != PopwwGame.lastCamTileX || PopwwGame.cameraObject.posY >> 8 != PopwwGame.lastCamTileY);
        if (PopwwGame.camTileChanged) {
            PopwwGame.lastCamTileX = PopwwGame.cameraObject.posX >> 8;
            PopwwGame.lastCamTileY = PopwwGame.cameraObject.posY >> 8;
        }
        try {
            if (PopwwGame.camTileChanged) {
                for (int i = 0; i < PopwwGame.backgroundCount; ++i) {
                    PopwwGame.backgroundActors[i].updateView();
                }
            }
            if (PopwwGame.camTileChanged) {
                for (int i = 0; i < PopwwGame.solidCount; ++i) {
                    PopwwGame.solidActors[i].updateView();
                }
            }
            for (int i = 0; i < PopwwGame.spriteCount; ++i) {
                PopwwGame.spriteActors[i].updateView();
            }
            if (PopwwGame.camTileChanged) {
                for (int i = 0; i < PopwwGame.effectCount; ++i) {
                    PopwwGame.effectActors[i].updateView();
                }
            }
        }
        catch (Exception ex) {}
        try {
            scrollView(-(PopwwGame.cameraObject.posX >> 8), -(PopwwGame.cameraObject.posY >> 8));
            blitView();
        }
        catch (Exception ex2) {}
        try {
            int clipY = 14;
            int clipHeight = 176;
            if (PopwwGame.inScript && PopwwGame.scriptMode == 0) {
                clipY = 30;
                clipHeight = 104;
            }
            if (PopwwGame.overlayId >= 0 && clipY + clipHeight > 156) {
                clipHeight = 156 - clipY;
            }
            setClipFull(0, clipY, 176, clipHeight);
            for (int i = 0; i < PopwwGame.backgroundCount; ++i) {
                if (PopwwGame.backgroundActors[i].isActive(4)) {
                    PopwwGame.backgroundActors[i].draw(PopwwGame.screenGraphics);
                }
            }
            for (int i = 0; i < PopwwGame.solidCount; ++i) {
                if ((PopwwGame.solidActors[i].flags & 0x80000000) != 0x0 || PopwwGame.solidActors[i].isActive(4)) {
                    PopwwGame.solidActors[i].draw(PopwwGame.screenGraphics);
                }
            }
            for (int layer = 1; layer <= 2; ++layer) {
                for (int i = 0; i < PopwwGame.spriteCount; ++i) {
                    if (PopwwGame.spriteActors[i].layer == layer && ((PopwwGame.spriteActors[i].flags & 0x80000000) != 0x0 || PopwwGame.spriteActors[i].isActive(4))) {
                        PopwwGame.spriteActors[i].draw(PopwwGame.screenGraphics);
                    }
                }
            }
            if (PopwwGame.inScript) {
                drawScriptActors();
            }
            for (int i = 0; i < PopwwGame.effectCount; ++i) {
                if ((PopwwGame.effectActors[i].flags & 0x80000000) != 0x0 || PopwwGame.effectActors[i].isActive(4)) {
                    PopwwGame.effectActors[i].draw(PopwwGame.screenGraphics);
                }
            }
            if (!PopwwGame.timedMode && PopwwGame.currentLevel == 1) {
                drawRain();
            }
            if (Actor.frozen) {
                drawSparks();
            }
            if (!PopwwGame.timedMode && (PopwwGame.currentLevel == 4 || PopwwGame.currentLevel == 7)) {
                drawParticles();
            }
        }
        catch (Exception ex3) {}
    }
    
    private static final void drawRain() {
        if (PopwwGame.rainInit == 0) {
            PopwwGame.rainInit = 1;
            for (int i = 0; i < 32; ++i) {
                PopwwGame.rainX[i] = 0 + Math.abs(PopwwGame.random.nextInt()) % 352;
                PopwwGame.rainY[i] = 14 + Math.abs(PopwwGame.random.nextInt()) % 176;
            }
        }
        PopwwGame.screenGraphics.setColor(3355511);
        for (int i = 0; i < 16; ++i) {
            PopwwGame.screenGraphics.drawLine(PopwwGame.rainX[i], PopwwGame.rainY[i], PopwwGame.rainX[i] - 2, PopwwGame.rainY[i] + 4);
        }
        PopwwGame.screenGraphics.setColor(5592473);
        for (int i = 0; i < 16; ++i) {
            PopwwGame.screenGraphics.drawLine(PopwwGame.rainX[i] - 2, PopwwGame.rainY[i] + 4, PopwwGame.rainX[i] - 4, PopwwGame.rainY[i] + 8);
        }
        PopwwGame.screenGraphics.setColor(2237030);
        for (int i = 16; i < 32; ++i) {
            PopwwGame.screenGraphics.drawLine(PopwwGame.rainX[i], PopwwGame.rainY[i], PopwwGame.rainX[i] - 6, PopwwGame.rainY[i] + 12);
        }
        PopwwGame.screenGraphics.setColor(4473992);
        for (int i = 16; i < 32; ++i) {
            PopwwGame.screenGraphics.drawLine(PopwwGame.rainX[i] - 6, PopwwGame.rainY[i] + 12, PopwwGame.rainX[i] - 8, PopwwGame.rainY[i] + 16);
        }
        PopwwGame.screenGraphics.setColor(6710954);
        for (int i = 16; i < 32; ++i) {
            PopwwGame.screenGraphics.drawLine(PopwwGame.rainX[i] - 8, PopwwGame.rainY[i] + 16, PopwwGame.rainX[i] - 10, PopwwGame.rainY[i] + 20);
        }
        if (!Actor.frozen) {
            for (int i = 0; i < 32; ++i) {
                PopwwGame.rainX[i] -= 10;
                PopwwGame.rainY[i] += 20;
                if (PopwwGame.rainX[i] < 0 || PopwwGame.rainY[i] > 190) {
                    PopwwGame.rainX[i] = 0 + Math.abs(PopwwGame.random.nextInt()) % 352;
                    PopwwGame.rainY[i] = 14 + Math.abs(PopwwGame.random.nextInt()) % 16 - 16;
                }
            }
        }
    }
    
    private static final void drawSparks() {
        final int centerX = 0 + (PopwwGame.cameraObject.posX + PopwwGame.playerActor.posX >> 8);
        final int centerY = 14 + (PopwwGame.cameraObject.posY + PopwwGame.playerActor.posY >> 8) - 8 - 8;
        if (PopwwGame.sparkInit == 0) {
            PopwwGame.sparkInit = 1;
            for (int i = 0; i < 40; ++i) {
                final int angle = Math.abs(PopwwGame.random.nextInt()) % 360;
                PopwwGame.sparkX[i] = 10 * Actor.sin(angle);
                PopwwGame.sparkY[i] = 10 * Actor.cos(angle);
                PopwwGame.sparkTimer[i] = Math.abs(PopwwGame.random.nextInt()) % 200;
            }
        }
        for (int i = 0; i < 40; ++i) {
            --PopwwGame.sparkTimer[i];
            if (PopwwGame.sparkTimer[i] <= 0) {
                final int angle = Math.abs(PopwwGame.random.nextInt()) % 360;
                PopwwGame.sparkX[i] = 10 * Actor.sin(angle);
                PopwwGame.sparkY[i] = 10 * Actor.cos(angle);
                PopwwGame.sparkTimer[i] = 200;
            }
        }
        PopwwGame.screenGraphics.setColor(0);
        for (int i = 0; i < 40; ++i) {
            final int t = PopwwGame.sparkTimer[i];
            final int x1 = PopwwGame.sparkX[i] + t * Actor.sin(t * 10) >> 9;
            final int y1 = PopwwGame.sparkY[i] + t * Actor.cos(t * 10) >> 9;
            final int t2 = PopwwGame.sparkTimer[i] + 1;
            final int x2 = PopwwGame.sparkX[i] + t2 * Actor.sin(t2 * 10) >> 9;
            final int y2 = PopwwGame.sparkY[i] + t2 * Actor.cos(t2 * 10) >> 9;
            PopwwGame.screenGraphics.drawLine(centerX + x1, centerY + y1, centerX + x2, centerY + y2);
        }
    }
    
    private static final void drawParticles() {
        int sourceX = 0;
        int sourceY = 0;
        if (PopwwGame.currentLevel == 4) {
            sourceX = 800;
            sourceY = 110;
        }
        if (PopwwGame.currentLevel == 7) {
            sourceX = 36;
            sourceY = 1154;
        }
        final int x = sourceX + ((PopwwGame.cameraObject.posX >> 8) + 0);
        final int y = sourceY + ((PopwwGame.cameraObject.posY >> 8) + 14);
        if (x >= -176 && x <= 352 && y >= -162 && y <= 366) {
            if (PopwwGame.particleInit == 0) {
                PopwwGame.particleInit = 1;
                for (int i = 0; i < 40; ++i) {
                    final int angle = Math.abs(PopwwGame.random.nextInt()) % 360;
                    PopwwGame.particleDX[i] = 2 * Actor.sin(angle);
                    PopwwGame.particleDY[i] = 2 * Actor.cos(angle);
                    PopwwGame.particleTimer[i] = Math.abs(PopwwGame.random.nextInt()) % 20;
                }
            }
            if (!Actor.frozen) {
                for (int i = 0; i < 40; ++i) {
                    --PopwwGame.particleTimer[i];
                    if (PopwwGame.particleTimer[i] <= 0) {
                        final int angle = Math.abs(PopwwGame.random.nextInt()) % 360;
                        PopwwGame.particleDX[i] = 2 * Actor.sin(angle);
                        PopwwGame.particleDY[i] = 2 * Actor.cos(angle);
                        PopwwGame.particleTimer[i] = 20;
                    }
                }
            }
            PopwwGame.screenGraphics.setColor(0);
            for (int i = 0; i < 10; ++i) {
                final int t = PopwwGame.particleTimer[i];
                final int dx = t * PopwwGame.particleDX[i] >> 8;
                final int dy = t * PopwwGame.particleDY[i] >> 8;
                PopwwGame.screenGraphics.drawLine(x + dx, y + dy, x + dx + (dx >> 1), y + dy + (dy >> 1));
            }
            PopwwGame.screenGraphics.setColor(51);
            for (int i = 10; i < 20; ++i) {
                final int t = PopwwGame.particleTimer[i];
                final int dx = t * PopwwGame.particleDX[i] >> 8;
                final int dy = t * PopwwGame.particleDY[i] >> 8;
                PopwwGame.screenGraphics.drawLine(x + dx, y + dy, x + dx + (dx >> 1), y + dy + (dy >> 1));
            }
            PopwwGame.screenGraphics.setColor(13421823);
            for (int i = 20; i < 30; ++i) {
                final int t = 20 - PopwwGame.particleTimer[i];
                final int dx = t * PopwwGame.particleDX[i] >> 8;
                final int dy = t * PopwwGame.particleDY[i] >> 8;
                PopwwGame.screenGraphics.drawLine(x + dx, y + dy, x + dx + (dx >> 1), y + dy + (dy >> 1));
            }
            PopwwGame.screenGraphics.setColor(16777215);
            for (int i = 30; i < 40; ++i) {
                final int t = 20 - PopwwGame.particleTimer[i];
                final int dx = t * PopwwGame.particleDX[i] >> 8;
                final int dy = t * PopwwGame.particleDY[i] >> 8;
                PopwwGame.screenGraphics.drawLine(x + dx, y + dy, x + dx + (dx >> 1), y + dy + (dy >> 1));
            }
        }
    }
    
    public static final void resetKeys(final int lockTicks) {
        PopwwGame.inputLock = lockTicks;
        PopwwGame.prevKeys = 0;
        PopwwGame.newKeys = 0;
        PopwwGame.keyState = 0;
    }
    
    public final void KEYPRESSED(final int keyCode) {
        if (PopwwGame.inputLock > 0) {
            return;
        }
        PopwwGame.keyState = mapKey(keyCode);
        // double taps on up, left and right are tracked within 500 ms
        if ((PopwwGame.keyState & 0x404) != 0x0) {
            final long currentTimeMillis = System.currentTimeMillis();
            if (PopwwGame.tapState == 1 && currentTimeMillis - PopwwGame.lastTapTime < 500L) {
                PopwwGame.tapState = 2;
                PopwwGame.lastTapTime = 0L;
            }
            else {
                PopwwGame.tapState = 1;
                PopwwGame.lastTapTime = currentTimeMillis;
            }
        }
        if ((PopwwGame.keyState & 0x1010) != 0x0) {
            final long currentTimeMillis = System.currentTimeMillis();
            if (PopwwGame.tapState == 3 && currentTimeMillis - PopwwGame.lastTapTime < 500L) {
                PopwwGame.tapState = 4;
                PopwwGame.lastTapTime = 0L;
            }
            else {
                PopwwGame.tapState = 3;
                PopwwGame.lastTapTime = currentTimeMillis;
            }
        }
        if ((PopwwGame.keyState & 0x2040) != 0x0) {
            final long currentTimeMillis = System.currentTimeMillis();
            if (PopwwGame.tapState == 5 && currentTimeMillis - PopwwGame.lastTapTime < 500L) {
                PopwwGame.tapState = 6;
                PopwwGame.lastTapTime = 0L;
                return;
            }
            PopwwGame.tapState = 5;
            PopwwGame.lastTapTime = currentTimeMillis;
        }
    }
    
    public final void KEYREPEATED(final int keyCode) {
        if (PopwwGame.inputLock > 0) {
            return;
        }
        PopwwGame.keyState = mapKey(keyCode);
    }
    
    public final void KEYRELEASED(final int keyCode) {
        final int key = mapKey(keyCode);
        if ((PopwwGame.prevKeys & key) != 0x0) {
            PopwwGame.keyState &= ~key;
            return;
        }
        PopwwGame.releasedKeys |= key;
    }
    
    /**
     * Each key maps to its own bit so keys can be combined in masks. Negative device codes are
     * folded to positive. Direction masks pair a device code with a keypad digit, for example
     * 0x404 is code 1 with '2'.
     */
    private static final int mapKey(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
            case 1: {
                return 1024;
            }
            case 2: {
                return 4096;
            }
            case 5: {
                return 8192;
            }
            case 6: {
                return 2048;
            }
            case 10: {
                return 1048576;
            }
            case 11: {
                return 2097152;
            }
            case 20: {
                return 16384;
            }
            case 21: {
                return 32768;
            }
            case 22: {
                return 65536;
            }
            case 23: {
                return 131072;
            }
            case Canvas.KEY_POUND: {
                return 524288;
            }
            case Canvas.KEY_STAR: {
                return 262144;
            }
            case Canvas.KEY_NUM0: {
                return 1;
            }
            case Canvas.KEY_NUM1: {
                return 2;
            }
            case Canvas.KEY_NUM2: {
                return 4;
            }
            case Canvas.KEY_NUM3: {
                return 8;
            }
            case Canvas.KEY_NUM4: {
                return 16;
            }
            case Canvas.KEY_NUM5: {
                return 32;
            }
            case Canvas.KEY_NUM6: {
                return 64;
            }
            case Canvas.KEY_NUM7: {
                return 128;
            }
            case Canvas.KEY_NUM8: {
                return 256;
            }
            case Canvas.KEY_NUM9: {
                return 512;
            }
            default: {
                return 0;
            }
        }
    }
    
    public static final String getText(final int table, final int index) {
        return Strings.get(table, index);
    }
    
    private static final void setClip(final Graphics graphics, final int x, final int y, final int width, final int height) {
        if (graphics == PopwwGame.backBufferGraphics) {
            graphics.setClip(0, 0, 192, 208);
        }
        else {
            graphics.setClip(0, 0, 176, 204);
        }
        graphics.clipRect(x, y, width, height);
    }
    
    private static final void setClipFull(final int x, final int y, final int width, final int height) {
        PopwwGame.screenGraphics.setClip(0, 0, 176, 204);
        PopwwGame.screenGraphics.clipRect(x, y, width, height);
    }
    
    private static final void setBufferClip(final int x, final int y, final int width, final int height) {
        PopwwGame.backBufferGraphics.setClip(0, 0, 192, 208);
        PopwwGame.backBufferGraphics.clipRect(x, y, width, height);
    }
}
