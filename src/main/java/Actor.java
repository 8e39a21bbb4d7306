/*
 * Models every object of a level as one class: the player, enemies, pickups, hazards, gates,
 * moving platforms, hanging bars, zones, the camera offset object and cutscene slots, told apart
 * by kind and by the cutscene flag. Shared state sits in statics: the player and camera, the
 * freeze, the item stack, and the bar being hung from or aimed at. Per frame, preUpdate handles
 * input, pickups and hints, and update applies gravity and collision through moveBody against
 * 16-pixel cells from PopwwGame.getCellFlags and runs each kind's timers. Hurting, dying, hanging
 * and swinging move the player through action numbers that playerInput and updatePlayer both
 * switch on.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The player, the other things that live in a level, the camera object and the cutscene actors.
 * Positions are 8.8 fixed-point world pixels; an actor's position is the middle of its feet.
 */
public final class Actor
{
    /**
     * The actor driven by input; other kinds read and hurt it in preUpdate and update, so it must
     * be set before any of them runs.
     */
    public static Actor player;
    /**
     * Its position is an offset added to world positions, not a place in the world: screen x is
     * (posX + camera.posX) >> 8, and screen y adds 14 more.
     */
    public static Actor camera;
    /**
     * Sines of 0 to 180 degrees scaled by 256; sin reads indexes 0 to 180 and mirrors the rest.
     */
    public static short[] sineTable;
    /**
     * Set by the freeze key for 70 player updates at a cost of 50 energy; while set, enemies do
     * not think.
     */
    public static boolean frozen;
    public static int frozenTimer;
    public static int unlockedFlags;
    /**
     * Whether energy (params[5]) is at least 50, recomputed each player update.
     */
    public static boolean powerUp;
    /**
     * A stack of at most three collected item ids; itemTop is the newest's index, -1 when empty.
     * Pickups past three are still counted and removed but not stored.
     */
    public static int[] items;
    public static int itemTop;
    /**
     * The bar the player hangs from, null on a ledge or when not hanging; grabTarget is the
     * nearest bar he can swing to from it.
     */
    public static Actor grabbed;
    public static Actor grabTarget;

    public int posX;
    public int posY;
    /**
     * Pixels per update in 8.8; moveBody adds them and zeroes one on contact.
     */
    public int speedX;
    public int speedY;
    /**
     * Bits seen here: 0x1 faces left, 0x20000 crouching (16-pixel body), 0x40000 the player's
     * stronger state from item 2, 0x80000 hanging, 0x100000 set on landing on a platform, 0x800000
     * suspends input and enemy logic, 0x4000000 draws with sprite 0 and this palette, 0x20000000
     * hides the player from drawing, zones and updates.
     */
    public int flags;
    /**
     * -1, 0, 1, 2 or 3 as set by kind in the spawn constructor.
     */
    public int layer;
    public int kind;
    /**
     * -1 unless set elsewhere; saved as slot 0 by saveState and kept in params[12] while hanging
     * from a bar.
     */
    public int id;
    public int health;
    /**
     * 0 damage taken this frame; 1 a thing's state (gate opening, spikes out, zone entered);
     * 2..3 a platform's speed, a blade's or spikes' clock, a gate's target and hold; 4 a platform
     * running, the player's no-grab after letting go; 5 energy; 6..7 the ledge cell hung from;
     * 8 strike and attack timers; 9 frames unhurtable; 10 blink; 11 swing step; 12 the bar's id;
     * 13 on the ground; 14 high jump used; 15 where a fall began.
     */
    public int[] params;
    /**
     * State number: 1 normal, 2 attacking, 3 an enemy's hurt reaction, 9 dead, 27 hanging, 28
     * climbing onto a ledge, 29 swinging to the next bar.
     */
    public int action;
    public int animationId;
    /**
     * Cutscene queue: with queueMode -1, updateCutscene plays queuedAnim and then queuedAnimAlt;
     * -1 is an empty slot.
     */
    public int queuedAnim;
    public int queuedAnimAlt;
    public int queueMode;
    /**
     * The command number trigger answers to; kinds 6 and 10 take it from extra.
     */
    public int triggerId;
    public int sprite;
    public int palette;
    /**
     * The spawn arguments, always 14 slots with unused ones 0; each kind reads its own slots.
     */
    public int[] extra;
    /**
     * Spawn position in 8.8; platforms travel between it and it plus extra[0], extra[1] pixels,
     * and kind 0x20008 swings about startX.
     */
    public int startX;
    public int startY;
    public int animStep;
    public int animTimer;
    /**
     * Set when an animation wraps, or reaches a held last step, or has no data; only setAnimation
     * clears it.
     */
    public boolean animDone;
    public int viewFlags;
    public boolean cutscene;
    /**
     * The platform the player stands on, moved along with it by updatePlatform; null otherwise.
     */
    public Actor carrier;

    static {
        Actor.unlockedFlags = 1;
        Actor.items = new int[3];
        Actor.itemTop = -1;
    }

    /**
     * The camera object.
     */
    public Actor() {
        // Sixteen param slots, laid out as described on params.
        this.params = new int[16];
        this.id = -1;
    }

    /**
     * A spawn-list actor: x and y in pixels, sprite an index into PopwwGame.hudSprites (-1 for
     * none). It adds itself to its list when extra is not null.
     */
    public Actor(final int kind, final int sprite, final int x, final int y, final int[] extra) {
        this();
        this.kind = kind;
        this.sprite = sprite;
        this.posX = x << 8;
        this.posY = y << 8;
        this.startX = this.posX;
        this.startY = this.posY;
        this.extra = new int[14];
        // At most 14 arguments are kept; missing ones stay 0.
        if (extra != null) {
            System.arraycopy(extra, 0, this.extra, 0, Math.min(extra.length, 14));
        }
        this.queuedAnim = -1;
        this.queuedAnimAlt = -1;
        this.action = 1;
        this.layer = 1;
        switch (kind) {
            case 0x40001: {
                this.layer = 2;
                break;
            }
            case 0x70002: {
                // An enemy takes its palette and health from its first two arguments.
                this.palette = this.extra[0];
                this.health = this.extra[1];
                this.setAnimation(0);
                break;
            }
            case 5: {
                this.layer = -1;
                // Kind 5 picks its own sprite from extra[0] and is drawn with frame extra[1].
                this.sprite = this.extra[0];
                break;
            }
            case 0x20007: {
                this.layer = 3;
                break;
            }
            case 6: {
                this.triggerId = this.extra[0];
                this.flags |= 0x40000000;
                break;
            }
            case 10: {
                // A platform with a trigger waits for its start command.
                this.triggerId = this.extra[2];
                this.params[4] = (this.triggerId == 0) ? 1 : 0;
                break;
            }
            case 11:
            case 0x80010:
            case 0x80011: {
                this.layer = 0;
                break;
            }
        }
        // View flags are worked out before the actor joins the list, so isActive has values from
        // its first frame.
        if (extra != null) {
            this.updateView();
            PopwwGame.addActor(this);
        }
    }

    /**
     * A cutscene slot: not in any list; stepScript updates and draws it. type is the palette of a
     * sprite 0 actor, not a kind: no spawn-list kind's drawing or update applies to it.
     */
    public Actor(final int type, final int sprite, final int x, final int y, final int anim) {
        this();
        this.palette = type;
        this.sprite = sprite;
        this.posX = x << 8;
        this.posY = y << 8;
        this.cutscene = true;
        this.queuedAnim = -1;
        this.queuedAnimAlt = -1;
        this.setAnimation(anim);
    }

    /**
     * Angle in degrees of any sign, result scaled by 256. After reducing to 0..359, angles past
     * 180 use sin(a) = -sin(a-180): sin(270) is -table[90], -256, and -30 becomes 330, giving
     * -table[150], -128.
     */
    public static final int sin(int angle) {
        angle %= 360;
        if (angle < 0) {
            angle += 360;
        }
        if (angle > 180) {
            return -Actor.sineTable[angle - 180];
        }
        return Actor.sineTable[angle];
    }

    /**
     * cos(0) is sin(90), 256.
     */
    public static final int cos(final int angle) {
        return sin(angle + 90);
    }

    /**
     * Flag 0x4000000 forces sprite 0; null when the index is negative or no sprites are loaded,
     * which callers treat as nothing to draw or animate.
     */
    private final Sprite spriteData() {
        final int index = ((this.flags & 0x4000000) != 0) ? 0 : this.sprite;
        if (index < 0 || PopwwGame.hudSprites == null) {
            return null;
        }
        return PopwwGame.hudSprites[index];
    }

    /**
     * Restarts from step 0 with animDone cleared.
     */
    public final void setAnimation(final int animation) {
        if (this.cutscene && animation != this.queuedAnim && animation != this.queuedAnimAlt) {
            // An animation from outside the queue (script opcode 25) ends the queue.
            this.queuedAnim = -1;
            this.queuedAnimAlt = -1;
            this.queueMode = 0;
        }
        this.animationId = animation;
        this.animStep = 0;
        this.animTimer = 0;
        this.animDone = false;
        final Sprite data = this.spriteData();
        // A cutscene slot takes its horizontal speed from the sprite's per-animation move, in
        // pixels per update and mirrored when facing left: a move of 2 facing left gives -512.
        // Other actors keep their speed.
        if (this.cutscene && data != null && animation >= 0 && animation < data.animMoves.length) {
            this.speedX = (((this.flags & 0x1) != 0) ? -data.animMoves[animation] : data.animMoves[animation]) << 8;
        }
    }

    public final boolean animationFinished() {
        return this.animDone;
    }

    /**
     * Advances one update. Each step lasts its duration in updates; passing the last step wraps to
     * step 0 and sets animDone, while a last step of duration 0 is held and sets animDone on
     * arrival. With durations 2, 3 the animation wraps on the fifth call. Missing data or an id
     * out of range counts as finished at once.
     */
    private final void animate() {
        final Sprite data = this.spriteData();
        if (data == null || this.animationId < 0 || this.animationId >= data.animFrames.length) {
            this.animDone = true;
            return;
        }
        final byte[] durations = data.animDurations[this.animationId];
        final int last = durations.length - 1;
        // Already holding the final frame, so nothing advances.
        if (this.animStep == last && durations[last] == 0) {
            this.animDone = true;
            return;
        }
        if (++this.animTimer >= durations[this.animStep]) {
            this.animTimer = 0;
            if (++this.animStep > last) {
                this.animDone = true;
                this.animStep = 0;
            }
            else if (this.animStep == last && durations[last] == 0) {
                this.animDone = true;
            }
        }
    }

    /**
     * Frame for the current step, 0 when there is no data.
     */
    private final int currentFrame() {
        final Sprite data = this.spriteData();
        if (data == null || this.animationId < 0 || this.animationId >= data.animFrames.length) {
            return 0;
        }
        return data.animFrames[this.animationId][this.animStep];
    }

    /**
     * Stops the body and empties the cutscene queue without touching the animation.
     */
    public final void resetMotion() {
        this.speedX = 0;
        this.speedY = 0;
        this.queuedAnim = -1;
        this.queuedAnimAlt = -1;
        this.queueMode = 0;
    }

    /**
     * Bit 1: near enough to update; bit 4: on screen. Worked out from the camera in updateView.
     */
    public final boolean isActive(final int mask) {
        // A hidden player is never active.
        if ((this.flags & 0x20000000) != 0 && this == Actor.player) {
            return false;
        }
        if (this.kind == 11 && this.params[1] != 0) {
            // A camera zone with the player inside sees him leave, however far its point took the view.
            return true;
        }
        return (this.viewFlags & mask) != 0;
    }

    /**
     * Screen-space tests with exclusive bounds: bit 1 over a wide margin (x -176..352, y
     * -176..380), bit 4 a tighter band (x -64..240, y -32..268). y includes the same 14-pixel
     * offset draw uses.
     */
    public final void updateView() {
        final int x = (this.posX + Actor.camera.posX) >> 8;
        final int y = 14 + ((this.posY + Actor.camera.posY) >> 8);
        this.viewFlags = 0;
        if (x > -176 && x < 352 && y > -176 && y < 380) {
            this.viewFlags |= 1;
        }
        if (x > -64 && x < 240 && y > -32 && y < 268) {
            this.viewFlags |= 4;
        }
    }

    public final void draw(final Graphics g) {
        // Skipped while hidden, and on odd values of params[10], which mirrors the invulnerability
        // countdown, so the player flickers after a hit.
        if (this == Actor.player && ((this.flags & 0x20000000) != 0 || (this.params[10] & 1) != 0)) {
            return;
        }
        final Sprite data = this.spriteData();
        if (data == null) {
            return;
        }
        final int x = (this.posX + Actor.camera.posX) >> 8;
        final int y = 14 + ((this.posY + Actor.camera.posY) >> 8);
        int frame = this.currentFrame();
        switch (this.kind) {
            case 5: {
                frame = this.extra[1];
                break;
            }
            case 0x20007: {
                // Frame 0 or 1 follows the on/off state.
                frame = this.params[1];
                break;
            }
            case 6: {
                // Kind 6 always draws frame 0 raised by params[1] pixels, and ignores palettes.
                data.drawFrame(g, 0, x, y - this.params[1], 0, 0, 0);
                return;
            }
            case 0x80012: {
                frame = itemFrame(this.extra[0]);
                break;
            }
            case 19: {
                frame = 7;
                break;
            }
            case 0x3000E: {
                frame = 1;
                break;
            }
        }
        // The Sprite is shared by every actor using that index, so the palette is set only for
        // this draw and reset to 0 after.
        if (this.sprite == 0 || (this.flags & 0x4000000) != 0) {
            data.palette = this.palette;
        }
        data.drawFrame(g, frame, x, y, this.flags & 0x1, 0, 0);
        data.palette = 0;
    }

    /**
     * Frame for an item id; ids not listed use frame 5.
     */
    private static final int itemFrame(final int item) {
        switch (item) {
            case 2: return 2;
            case 4: return 4;
            case 5: return 8;
            case 6: return 0;
            case 8: return 6;
            case 9: return 3;
            case 10: return 1;
        }
        return 5;
    }

    /**
     * Id, position, flags, health and action, then all 16 params: 22 ints. Speeds, animation and
     * carrier are not saved, and restoreState reads every slot but the id in slot 0.
     */
    public final int[] saveState() {
        final int[] state = new int[6 + this.params.length];
        state[0] = this.id;
        state[1] = this.posX;
        state[2] = this.posY;
        state[3] = this.flags;
        state[4] = this.health;
        state[5] = this.action;
        System.arraycopy(this.params, 0, state, 6, this.params.length);
        return state;
    }

    public final void restoreState(final int[] state) {
        this.posX = state[1];
        this.posY = state[2];
        this.flags = state[3];
        this.health = state[4];
        this.action = state[5];
        System.arraycopy(state, 6, this.params, 0, this.params.length);
    }

    /**
     * Commands 100..199 reach the actors whose triggerId is the command.
     */
    public final void trigger(final int value) {
        // Kind 6 opens to 48 on a nonzero value and closes to 0 otherwise; update slides params[1]
        // toward that target. When it will move, the camera follows it and params[3], its hold
        // counter, restarts.
        if (this.kind == 6) {
            this.params[2] = (value != 0) ? 48 : 0;
            if (this.params[1] != this.params[2]) {
                PopwwGame.cameraTarget = this;
                this.params[3] = 0;
            }
        }
        else if (this.kind == 10) {
            // A platform runs on nonzero and stops on zero; clearing its speed makes the next
            // updatePlatform pick a direction again. Other kinds ignore commands.
            this.params[4] = value;
            this.params[2] = 0;
            this.params[3] = 0;
        }
    }

    /**
     * The player at x, y (8.8) with full health and energy, standing.
     */
    public final void spawn(final int x, final int y, final boolean faceLeft) {
        this.posX = x;
        this.posY = y;
        this.speedX = 0;
        this.speedY = 0;
        this.health = 100;
        this.params[5] = 100;
        // Only the 0x40000 state survives; 0xC0000000 and the facing bit are set anew.
        this.flags = 0xC0000000 | (this.flags & 0x40000) | (faceLeft ? 0x1 : 0);
        // Params 6 to 15 become -1: no ledge cell, no bar, no fall start, not grounded, no high
        // jump until a jump resets params[14], and a params[9] that is not positive, so he can be
        // hurt. The blink slot is then cleared so he is drawn at once.
        for (int i = 6; i < 16; ++i) {
            this.params[i] = -1;
        }
        this.params[10] = 0;
        this.action = 1;
        this.carrier = null;
        Actor.grabbed = null;
        Actor.grabTarget = null;
        Actor.frozen = false;
        Actor.powerUp = true;
        this.setAnimation(((this.flags & 0x40000) != 0) ? 47 : 0);
    }

    // ---- the world: cells and bodies ----

    private static final boolean solidAt(final int x, final int y) {
        // x and y in pixels over 16-pixel cells, so pixel 47 is cell 2. A -1 from getCellFlags,
        // outside the map, counts as solid but never as deadly.
        final int cell = PopwwGame.getCellFlags(x >> 4, y >> 4);
        return cell == -1 || (cell & 1) != 0;
    }

    private static final boolean deadlyAt(final int x, final int y) {
        final int cell = PopwwGame.getCellFlags(x >> 4, y >> 4);
        return cell != -1 && (cell & 4) != 0;
    }

    /**
     * Body height above the feet: 16 crouching, 28 otherwise.
     */
    private final int height() {
        return ((this.flags & 0x20000) != 0) ? 16 : 28;
    }

    /**
     * A kind 6 actor blocks while open less than 32 of its 48 pixels. Its solid part is 8 pixels
     * wide around its x and spans from gy-48+params[1] down to its base; at params[1] 16 that is
     * gy-32 to gy.
     */
    private final boolean gateBlocks(final int left, final int right, final int top, final int bottom) {
        for (int i = 0; i < PopwwGame.spriteCount; ++i) {
            final Actor gate = PopwwGame.spriteActors[i];
            if (gate.kind == 6 && gate.params[1] < 32) {
                final int gx = gate.posX >> 8;
                final int gy = gate.posY >> 8;
                if (right >= gx - 4 && left <= gx + 3 && bottom > gy - 48 + gate.params[1] && top < gy) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves by the speeds against solid cells (outside the map counts as solid), closed gates and
     * platform tops; returns true when standing on something afterwards.
     */
    private final boolean moveBody() {
        final int h = this.height();
        if (this.speedX != 0) {
            final int newX = this.posX + this.speedX;
            final int feet = this.posY >> 8;
            // Leading edge 5 pixels from the middle in the direction of motion, at the new
            // position.
            final int edge = (newX >> 8) + ((this.speedX > 0) ? 5 : -5);
            boolean wall = false;
            // Probes every 8 pixels from the head down, then one pixel above the feet, so a wall
            // covering only the bottom rows is still found.
            for (int y = feet - h; y < feet && !wall; y += 8) {
                wall = solidAt(edge, y);
            }
            if (!wall) {
                wall = solidAt(edge, feet - 1);
            }
            if (wall) {
                // Snaps so the edge sits on the last free pixel beside the wall cell: moving right
                // from pixel 88 at speed 6, the edge at 99 is in cell 6 (96..111), snap is 90 and
                // the edge rests at 95. The snap is applied only when it lies ahead of the current
                // position, so a wall never pulls the body back.
                final int snap = (this.speedX > 0) ? (((edge >> 4) << 4) - 6 << 8) : (((edge >> 4) + 1 << 4) + 5 << 8);
                if ((this.speedX > 0) == (snap > this.posX)) {
                    this.posX = snap;
                }
                this.speedX = 0;
            }
            else if (this.gateBlocks((newX >> 8) - 5, (newX >> 8) + 5, feet - h, feet)) {
                this.speedX = 0;
            }
            else {
                this.posX = newX;
            }
        }
        // Vertical probes use a narrower body, 4 pixels each side.
        final int left = (this.posX >> 8) - 4;
        final int right = (this.posX >> 8) + 4;
        final int oldFeet = this.posY >> 8;
        final int newY = this.posY + this.speedY;
        final int newFeet = newY >> 8;
        // Rising: the head is tested at the new height on both sides, and a hit puts it on the
        // first pixel below that cell. Rising never counts as standing and passes platforms by.
        if (this.speedY < 0) {
            final int head = newFeet - h;
            if (solidAt(left, head) || solidAt(right, head)) {
                this.posY = (((head >> 4) + 1) << 4) + h << 8;
                this.speedY = 0;
            }
            else {
                this.posY = newY;
            }
            return false;
        }
        if (this == Actor.player) {
            for (int i = 0; i < PopwwGame.platformCount; ++i) {
                final Actor platform = PopwwGame.platformActors[i];
                final int top = platform.posY >> 8;
                final int px = platform.posX >> 8;
                // Lands on a platform when his body overlaps 24 pixels either side of its x, his
                // old feet were no more than 2 pixels below its top and the new feet reach at
                // least 1 pixel above it.
                if (right >= px - 24 && left <= px + 24 && oldFeet <= top + 2 && newFeet >= top - 1) {
                    this.posY = top << 8;
                    this.speedY = 0;
                    this.carrier = platform;
                    this.flags |= 0x100000;
                    return true;
                }
            }
            this.carrier = null;
        }
        // Scans every pixel row from old feet to new, so a fast fall cannot skip a floor; the feet
        // settle on the top row of the first solid cell, and with zero speed that row is tested
        // again, which keeps a standing body grounded. Feet falling from 30 to 40 onto a solid
        // cell row 2 stop at 32.
        for (int y = oldFeet; y <= newFeet; ++y) {
            if (solidAt(left, y) || solidAt(right, y)) {
                this.posY = (y >> 4) << 12;
                this.speedY = 0;
                return true;
            }
        }
        this.posY = newY;
        return false;
    }

    /**
     * Open box test in pixels between the two feet points: |dx| < width and |dy| < height.
     */
    private final boolean touches(final Actor other, final int width, final int height) {
        final int dx = (other.posX - this.posX) >> 8;
        final int dy = ((other.posY - this.posY) >> 8);
        return dx > -width && dx < width && dy > -height && dy < height;
    }

    /**
     * Damage to the player or an enemy.
     */
    private final void hurt(final int amount) {
        // Ignored when dead, at zero health or during invulnerability. The player gets 12 updates
        // of invulnerability, which also makes him blink; an enemy gets 4, stops, and plays its
        // hurt animation as action 3. params[0] keeps the amount.
        if (this.action == 9 || this.health <= 0 || this.params[9] > 0) {
            return;
        }
        this.health -= amount;
        this.params[0] = amount;
        if (this == Actor.player) {
            PopwwGame.playSoundEffect(-1);
            this.params[9] = 12;
        }
        else {
            this.params[9] = 4;
            this.action = 3;
            this.speedX = 0;
            this.setAnimation(9);
        }
        if (this.health <= 0) {
            this.health = 0;
            this.die();
        }
    }

    private final void die() {
        this.action = 9;
        this.health = 0;
        this.speedX = 0;
        // Clears crouching (0x20000) and hanging (0x80000) together.
        this.flags &= ~0xA0000;
        this.setAnimation(10);
        if (this == Actor.player) {
            Actor.grabbed = null;
            Actor.grabTarget = null;
            PopwwGame.speedScale = 2;
        }
    }

    // ---- every frame ----

    /**
     * Sprite list, before the camera moves: input, touching and striking.
     */
    public final void preUpdate() {
        final Actor p = Actor.player;
        switch (this.kind) {
            case 0x40001: {
                this.playerInput();
                return;
            }
            case 0x70002: {
                if (!Actor.frozen && (this.flags & 0x800000) == 0) {
                    this.enemyThink();
                }
                return;
            }
            case 0x80012: {
                if (p.action != 9 && this.touches(p, 12, 24)) {
                    // Only three items are stored; the pickup is counted and removed either way.
                    if (Actor.itemTop < 2) {
                        Actor.items[++Actor.itemTop] = this.extra[0];
                    }
                    // Item 2 gives the player the 0x40000 state: stronger blows and idle animation
                    // 47.
                    if (this.extra[0] == 2) {
                        p.flags |= 0x40000;
                        p.setAnimation(47);
                    }
                    ++PopwwGame.collectedCount;
                    PopwwGame.removeActor(this);
                }
                return;
            }
            case 19:
            case 0x3000E: {
                if (p.action != 9 && this.touches(p, 12, 24)) {
                    if (this.kind == 19) {
                        // Health is capped at 100; kind 0x3000E adds 25 energy instead, also
                        // capped.
                        p.health = Math.min(100, p.health + this.extra[0]);
                    }
                    else {
                        p.params[5] = Math.min(100, p.params[5] + 25);
                    }
                    PopwwGame.removeActor(this);
                }
                return;
            }
            case 15: {
                // params[1] remembers last frame's nearness, so the overlay is cleared once on
                // leaving, not every frame; it is shown only with subtitles on and when not
                // already showing.
                final boolean near = p.action != 9 && this.touches(p, 16, 24);
                if (near) {
                    PopwwGame.setHint(this.extra[0], 10);
                    if (PopwwGame.subtitlesOn && PopwwGame.overlayId != this.extra[1]) {
                        PopwwGame.showOverlay(this.extra[1]);
                    }
                }
                else if (this.params[1] != 0) {
                    PopwwGame.clearOverlay();
                }
                this.params[1] = near ? 1 : 0;
                return;
            }
        }
    }

    private final void playerInput() {
        // Mask 0x20800000 covers both the hidden and the suspended bits.
        if ((this.flags & 0x20800000) != 0 || this.action == 9) {
            return;
        }
        // Key bits by their effect here: 0x1010 left, 0x2040 right, 0x404 jump, 0x4020 attack,
        // 0x900 crouch or let go, 0x1 freeze.
        final int held = PopwwGame.prevKeys;
        final int pressed = PopwwGame.newKeys;
        final int facing = ((this.flags & 0x1) != 0) ? -1 : 1;
        if ((pressed & 0x1) != 0 && !Actor.frozen && this.params[5] >= 50) {
            this.params[5] -= 50;
            Actor.frozen = true;
            Actor.frozenTimer = 70;
            PopwwGame.iconAnimState = 1;
        }
        if (this.action == 27) {
            this.hangInput(held, pressed, facing);
            return;
        }
        // Attacking, hurt and climbing take no input until update returns him to action 1.
        if (this.action != 1) {
            return;
        }
        final boolean grounded = this.params[13] == 1;
        if (!grounded) {
            // In the air, a jump press while tapState is 2 and still rising adds 3 pixels of
            // upward speed once per jump; params[14] records the use and only a jump from the
            // ground clears it.
            if ((pressed & 0x404) != 0 && PopwwGame.tapState == 2 && this.speedY < 0 && this.params[14] == 0) {
                this.speedY -= 3 << 8;
                this.params[14] = 1;
            }
            return;
        }
        // Crouching is cleared each grounded frame and set again only while its keys are held.
        this.flags &= ~0x20000;
        // params[8] counts attack updates; updatePlayer strikes on the third.
        if ((pressed & 0x4020) != 0) {
            this.action = 2;
            this.speedX = 0;
            this.params[8] = 0;
            this.setAnimation(((this.flags & 0x40000) != 0) ? 13 : 8);
            return;
        }
        if ((held & 0x900) != 0) {
            this.flags |= 0x20000;
            this.speedX = 0;
            if (this.animationId != 7) {
                this.setAnimation(7);
            }
            return;
        }
        final boolean moving = this.speedX != 0;
        int walk = 0;
        if ((held & 0x1010) != 0) {
            this.flags |= 0x1;
            walk = -1;
        }
        else if ((held & 0x2040) != 0) {
            this.flags &= ~0x1;
            walk = 1;
        }
        // Running doubles speed to 6 pixels when tapState is 4 going left or 6 going right.
        final boolean run = (walk < 0 && PopwwGame.tapState == 4) || (walk > 0 && PopwwGame.tapState == 6);
        this.speedX = walk * (run ? 6 : 3) << 8;
        if ((pressed & 0x404) != 0) {
            // One key is held at a time: a jump goes forward when he was moving.
            this.speedY = -12 << 8;
            // A jump is 12 pixels upward, with 5 pixels forward in the facing direction when he
            // walks or was moving, else straight up. params[15] marks the take-off height for fall
            // damage.
            this.speedX = (walk != 0 || moving) ? ((((this.flags & 0x1) != 0) ? -5 : 5) << 8) : 0;
            this.params[13] = 0;
            this.params[14] = 0;
            this.params[15] = this.posY >> 8;
            this.setAnimation(3);
            return;
        }
        // Idle is 47 in the 0x40000 state or 0, walking 1, running 2; set only on change, so a
        // looping animation is not restarted.
        final int animation = (walk == 0) ? (((this.flags & 0x40000) != 0) ? 47 : 0) : (run ? 2 : 1);
        if (this.animationId != animation) {
            this.setAnimation(animation);
        }
    }

    private final void hangInput(final int held, final int pressed, final int facing) {
        // Crouch keys let go from a bar or a ledge.
        if ((pressed & 0x900) != 0) {
            this.letGo();
            return;
        }
        if (Actor.grabbed != null) {
            if ((held & 0x1010) != 0) {
                this.flags |= 0x1;
            }
            else if ((held & 0x2040) != 0) {
                this.flags &= ~0x1;
            }
            // Swinging needs a target from findGrabTarget; params[11] counts its five steps.
            if ((pressed & 0x404) != 0 && Actor.grabTarget != null) {
                this.action = 29;
                this.params[11] = 0;
                this.setAnimation(65);
            }
            return;
        }
        if ((pressed & 0x404) != 0) {
            // A hang without a recorded cell takes the column 8 pixels in front and the row of his
            // hands, 28 pixels above the feet.
            if (this.params[6] < 0) {
                this.params[6] = ((this.posX >> 8) + facing * 8) >> 4;
                this.params[7] = ((this.posY >> 8) - 28) >> 4;
            }
            // Climbs only if the points 8 and 24 pixels above the cell's top edge are both free.
            if (!solidAt(this.params[6] << 4, (this.params[7] << 4) - 8) && !solidAt(this.params[6] << 4, (this.params[7] << 4) - 24)) {
                this.action = 28;
                this.setAnimation(64);
            }
        }
    }

    private final void letGo() {
        // params[4] blocks grabbing again until he lands; the fall is measured from here.
        this.params[4] = 1;
        this.action = 1;
        this.flags &= ~0x80000;
        this.params[13] = 0;
        this.params[15] = this.posY >> 8;
        this.speedY = 0;
        Actor.grabbed = null;
        Actor.grabTarget = null;
        this.setAnimation(4);
    }

    /**
     * Hands at handsY pixels and feet 28 below. col and row are the ledge cell, or -1 for a bar;
     * params[12] keeps the bar's id, and callers on a bar pick the swing target after.
     */
    private final void hang(final int x, final int handsY, final Actor bar, final int col, final int row) {
        this.action = 27;
        this.flags |= 0x80000;
        this.flags &= ~0x20000;
        this.posX = x << 8;
        this.posY = handsY + 28 << 8;
        this.speedX = 0;
        this.speedY = 0;
        this.params[6] = col;
        this.params[7] = row;
        this.params[11] = 0;
        this.params[12] = (bar != null) ? bar.id : -1;
        Actor.grabbed = bar;
        Actor.grabTarget = null;
        this.setAnimation(63);
    }

    private final void enemyThink() {
        final Actor p = Actor.player;
        if (this.action == 9 || this.action == 3) {
            return;
        }
        // params[8] is the attack cooldown in updates.
        if (this.params[8] > 0) {
            --this.params[8];
        }
        final int dx = (p.posX - this.posX) >> 8;
        final int dy = (p.posY - this.posY) >> 8;
        // An attack in progress is left to updateEnemy.
        if (this.action == 2) {
            return;
        }
        this.speedX = 0;
        // Idle while the player is dead, hidden, more than 100 pixels away sideways or 32
        // vertically.
        if (p.action == 9 || (p.flags & 0x20000000) != 0 || Math.abs(dx) > 100 || Math.abs(dy) > 32) {
            if (this.animationId != 0) {
                this.setAnimation(0);
            }
            return;
        }
        if (dx < 0) {
            this.flags |= 0x1;
        }
        else {
            this.flags &= ~0x1;
        }
        if (Math.abs(dx) > 20) {
            final int front = (this.posX >> 8) + ((dx < 0) ? -8 : 8);
            final int feet = this.posY >> 8;
            // Walks 2 pixels an update toward him only while the ground 8 pixels ahead is solid
            // and the point 8 above it is free, so it halts at edges and walls; the walk animation
            // plays even when halted.
            if (solidAt(front, feet) && !solidAt(front, feet - 8)) {
                this.speedX = ((dx < 0) ? -2 : 2) << 8;
            }
            if (this.animationId != 1) {
                this.setAnimation(1);
            }
        }
        else if (this.params[8] == 0) {
            // Within 20 pixels and off cooldown: attack, 16 updates of cooldown, and params[7]
            // restarts the count updateEnemy uses to land the blow on its fourth update.
            this.action = 2;
            this.params[8] = 16;
            this.params[7] = 0;
            this.setAnimation(8);
        }
    }

    /**
     * After drawing: movement, animation and what a kind does with time.
     */
    public final void update() {
        if (this.cutscene) {
            this.updateCutscene();
            return;
        }
        // params[9], the invulnerability countdown, runs down for every kind.
        if (this.params[9] > 0) {
            --this.params[9];
        }
        switch (this.kind) {
            case 0x40001: {
                this.updatePlayer();
                return;
            }
            case 0x70002: {
                this.updateEnemy();
                return;
            }
            case 0x20007: {
                // Toggles between off and on every extra[1] updates, at least 1; with 30 it is off
                // 30 updates, then on 30. Only while on does it hurt the player by extra[0].
                if (++this.params[2] >= Math.max(1, this.extra[1])) {
                    this.params[2] = 0;
                    this.params[1] ^= 1;
                }
                if (this.params[1] == 1 && this.touches(Actor.player, 10, 16)) {
                    Actor.player.hurt(this.extra[0]);
                }
                return;
            }
            case 6: {
                // Moves 4 pixels an update toward its target; once there, the camera is released
                // on the ninth update spent at rest.
                if (this.params[1] < this.params[2]) {
                    this.params[1] = Math.min(this.params[2], this.params[1] + 4);
                }
                else if (this.params[1] > this.params[2]) {
                    this.params[1] = Math.max(this.params[2], this.params[1] - 4);
                }
                else if (PopwwGame.cameraTarget == this && ++this.params[3] > 8) {
                    PopwwGame.cameraTarget = null;
                }
                return;
            }
            case 0x20008: {
                ++this.params[2];
                // sin is scaled by 256 and posX is 8.8, so the swing is extra[0]/2 pixels each
                // side of startX; the angle gains 12 degrees an update, a full cycle every 30.
                // extra[0] of 64 gives 32 pixels each way.
                this.posX = this.startX + ((this.extra[0] / 2) * sin(this.params[2] * 12));
                if (this.touches(Actor.player, 10, 28)) {
                    Actor.player.hurt(this.extra[1]);
                }
                this.animate();
                return;
            }
            case 10: {
                this.updatePlatform();
                return;
            }
            case 11: {
                final boolean inside = this.inside(Actor.player);
                if (inside && this.params[1] == 0) {
                    // On entering, the free camera point is extra[2], extra[3] less 88 pixels, and
                    // command 254 runs with 1; leaving runs it with 0.
                    PopwwGame.freeCamX = this.extra[2] - 88 << 8;
                    PopwwGame.freeCamY = this.extra[3] - 88 << 8;
                    PopwwGame.runCommand(254, 1);
                }
                else if (!inside && this.params[1] != 0) {
                    PopwwGame.runCommand(254, 0);
                }
                this.params[1] = inside ? 1 : 0;
                return;
            }
            case 0x80010: {
                // One-shot: removed, then command extra[2] runs with value extra[3].
                if (this.inside(Actor.player)) {
                    PopwwGame.removeActor(this);
                    PopwwGame.runCommand(this.extra[2], this.extra[3]);
                }
                return;
            }
            case 0x80011: {
                if (this.inside(Actor.player)) {
                    PopwwGame.removeActor(this);
                    // A checkpoint records its own position and the player's facing, then is gone.
                    PopwwGame.setCheckpoint(this.posX >> 8, this.posY >> 8, (Actor.player.flags & 0x1) != 0, this.extra[0]);
                }
                return;
            }
        }
        this.animate();
    }

    /**
     * Zones: extra0 by extra1 pixels from the actor's position; the player's middle counts.
     */
    private final boolean inside(final Actor p) {
        // A hidden or dead player is never inside.
        if (p.action == 9 || (p.flags & 0x20000000) != 0) {
            return false;
        }
        final int x = (p.posX - this.posX) >> 8;
        // The test point is 14 pixels above his feet.
        final int y = ((p.posY - this.posY) >> 8) - 14;
        int w = this.extra[0];
        int h = this.extra[1];
        // A checkpoint ignores its arguments and uses a 16 by 32 box centred on its x and rising
        // from its position: x in -8..7, y in -32..-1.
        if (this.kind == 0x80011) {
            w = 16;
            h = 32;
            return x >= -8 && x < w - 8 && y >= -h && y < 0;
        }
        return x >= 0 && x < w && y >= 0 && y < h;
    }

    private final void updatePlatform() {
        // Stopped by its command, or by a cutscene (which clears the speed) until it ends.
        if (this.params[4] == 0 || (PopwwGame.inScript && this.params[2] == 0 && this.params[3] == 0)) {
            return;
        }
        // params[5] picks the leg: 0 toward the start plus extra[0], extra[1] pixels, 1 back to
        // the start.
        final int targetX = (this.params[5] == 0) ? this.startX + (this.extra[0] << 8) : this.startX;
        final int targetY = (this.params[5] == 0) ? this.startY + (this.extra[1] << 8) : this.startY;
        if (this.params[2] == 0 && this.params[3] == 0) {
            // Speed is 2 pixels an update on each axis with distance left, so a diagonal leg moves
            // on both; when already at the target the leg just flips.
            this.params[2] = Integer.signum(targetX - this.posX) << 9;
            this.params[3] = Integer.signum(targetY - this.posY) << 9;
            if (this.params[2] == 0 && this.params[3] == 0) {
                this.params[5] ^= 1;
                return;
            }
        }
        this.posX += this.params[2];
        this.posY += this.params[3];
        final Actor p = Actor.player;
        // A carried player moves by the same step.
        if (p.carrier == this) {
            p.posX += this.params[2];
            p.posY += this.params[3];
        }
        // A leg ends when every moving axis has reached or passed its target; the platform snaps
        // there, a carried player is shifted by the same correction, and the next update picks a
        // new speed. Extra 32, 0 takes 16 updates each way; an odd distance overshoots by a pixel
        // and is snapped back.
        if ((this.params[2] == 0 || (this.params[2] > 0) == (this.posX >= targetX)) && (this.params[3] == 0 || (this.params[3] > 0) == (this.posY >= targetY))) {
            if (p.carrier == this) {
                p.posX += targetX - this.posX;
                p.posY += targetY - this.posY;
            }
            this.posX = targetX;
            this.posY = targetY;
            this.params[5] ^= 1;
            this.params[2] = 0;
            this.params[3] = 0;
        }
    }

    private final void updateEnemy() {
        if ((this.flags & 0x800000) != 0) {
            return;
        }
        // A dead enemy plays its death animation, then scores extra[2] and leaves the list.
        if (this.action == 9) {
            this.animate();
            if (this.animDone) {
                PopwwGame.addHit(this.extra[2]);
                PopwwGame.removeActor(this);
            }
            return;
        }
        // Gravity adds 2 pixels an update, capped at 14.
        this.speedY = Math.min(this.speedY + (2 << 8), 14 << 8);
        this.moveBody();
        this.animate();
        if (this.action == 3 && this.animDone) {
            this.action = 1;
            this.setAnimation(0);
        }
        if (this.action == 2) {
            // The blow lands on the fourth update of the attack: the player takes 10 if he is from
            // 4 pixels behind to 28 in front and within 24 vertically.
            if (++this.params[7] == 4) {
                final Actor p = Actor.player;
                final int dx = (p.posX - this.posX) >> 8;
                final int facing = ((this.flags & 0x1) != 0) ? -1 : 1;
                if (dx * facing >= -4 && dx * facing <= 28 && Math.abs((p.posY - this.posY) >> 8) < 24) {
                    p.hurt(10);
                }
            }
            if (this.animDone) {
                this.action = 1;
                this.setAnimation(0);
            }
        }
    }

    private final void updatePlayer() {
        if ((this.flags & 0x20000000) != 0) {
            return;
        }
        // Freeze counts down only here, so it lasts 70 player updates.
        if (Actor.frozen && --Actor.frozenTimer <= 0) {
            Actor.frozen = false;
            PopwwGame.iconAnimState = 3;
        }
        Actor.powerUp = this.params[5] >= 50;
        if (this.health <= 0 && this.action != 9) {
            this.die();
        }
        // params[10] copies the invulnerability count for draw's blink.
        this.params[10] = (this.params[9] > 0) ? this.params[9] : 0;
        // While suspended he only animates.
        if ((this.flags & 0x800000) != 0) {
            this.animate();
            return;
        }
        final int facing = ((this.flags & 0x1) != 0) ? -1 : 1;
        if (this.action == 27) {
            // On a bar the swing target is found again every update, as facing can change.
            if (Actor.grabbed != null) {
                this.findGrabTarget(facing);
            }
            this.animate();
            return;
        }
        if (this.action == 28) {
            this.animate();
            if (this.animDone) {
                // After the climb he stands at the middle of the ledge cell with his feet on its
                // top row.
                this.posX = (this.params[6] << 4) + 8 << 8;
                this.posY = this.params[7] << 12;
                this.action = 1;
                this.flags &= ~0x80000;
                this.params[13] = 1;
                this.setAnimation(((this.flags & 0x40000) != 0) ? 47 : 0);
            }
            return;
        }
        if (this.action == 29) {
            final Actor target = Actor.grabTarget;
            final int step = ++this.params[11];
            // Each step covers a growing share of what remains, 1/5, 1/4, 1/3, 1/2, then all on
            // step 5, where he hangs from the target with hands at its y; grabTarget must be set
            // here.
            this.posX += (target.posX - this.posX) / Math.max(1, 6 - step);
            this.posY += (target.posY + (28 << 8) - this.posY) / Math.max(1, 6 - step);
            this.animate();
            if (step >= 5) {
                this.hang(target.posX >> 8, target.posY >> 8, target, -1, -1);
            }
            return;
        }
        // An attack does not return, so he still falls and collides while striking.
        if (this.action == 2) {
            this.animate();
            if (++this.params[8] == 3) {
                this.strike(facing);
            }
            if (this.animDone) {
                this.action = 1;
                this.setAnimation(((this.flags & 0x40000) != 0) ? 47 : 0);
            }
        }
        final int oldFeet = this.posY >> 8;
        final int oldHands = oldFeet - 28;
        this.speedY = Math.min(this.speedY + (2 << 8), 14 << 8);
        final boolean wasGrounded = this.params[13] == 1;
        final boolean grounded = this.moveBody();
        this.params[13] = grounded ? 1 : 0;
        final int feet = this.posY >> 8;
        // A grab only happens on an update that began in the air; success skips landing and fall
        // damage.
        if (!wasGrounded && this.action == 1 && this.grabInAir(facing, oldHands, feet - 28)) {
            return;
        }
        if (grounded) {
            // Landing rearms grabbing after letGo.
            this.params[4] = 0;
        }
        if (!grounded) {
            if (wasGrounded || this.params[15] < 0) {
                this.params[15] = oldFeet;
            }
            // params[15] keeps the highest point, the smallest y, since leaving the ground, so a
            // jump's rise does not add to the fall.
            this.params[15] = Math.min(this.params[15], feet);
            if (this.action == 1 && this.animationId != 3 && this.animationId != 4) {
                this.setAnimation(4);
            }
        }
        else if (!wasGrounded && this.action != 9) {
            // A drop of more than 64 pixels shakes the view and costs 20 plus half the excess: 100
            // pixels costs 38.
            final int fall = (this.params[15] < 0) ? 0 : feet - this.params[15];
            this.params[15] = -1;
            if (fall > 64) {
                PopwwGame.setShake(8);
                this.hurt(20 + (fall - 64) / 2);
            }
            if (this.action == 1) {
                this.setAnimation(((this.flags & 0x40000) != 0) ? 47 : 0);
            }
        }
        // Deadly cells are probed 4 pixels above the feet, 3 pixels each side, and at the middle
        // 20 pixels up.
        if (this.action != 9 && (deadlyAt((this.posX >> 8) - 3, feet - 4) || deadlyAt((this.posX >> 8) + 3, feet - 4) || deadlyAt(this.posX >> 8, feet - 20))) {
            this.die();
        }
        // Attacking, hanging and other actions animate in their own branches.
        if (this.action == 9 || this.action == 1) {
            this.animate();
        }
    }

    /**
     * A ledge cell's top edge or a bar within reach of the hands, crossed this frame.
     */
    private final boolean grabInAir(final int facing, final int oldHands, final int hands) {
        // Disabled from letGo until landing.
        if (this.params[4] != 0) {
            return false;
        }
        // The hands window spans their old and new heights with 2 pixels of slack, so a fast fall
        // cannot skip a bar or edge.
        final int top = Math.min(oldHands, hands) - 2;
        final int bottom = Math.max(oldHands, hands) + 2;
        for (int i = 0; i < PopwwGame.spriteCount; ++i) {
            final Actor bar = PopwwGame.spriteActors[i];
            // Bars come first: any kind 9 within 12 pixels sideways whose y lies in the window.
            if (bar.kind == 9 && Math.abs((bar.posX - this.posX) >> 8) <= 12 && (bar.posY >> 8) >= top && (bar.posY >> 8) <= bottom) {
                this.hang(bar.posX >> 8, bar.posY >> 8, bar, -1, -1);
                this.findGrabTarget(facing);
                return true;
            }
        }
        final int x = (this.posX >> 8) + facing * 8;
        final int col = x >> 4;
        // Ledges: the column 8 pixels in front, rows from the window's top to one past its bottom;
        // a cell with the ledge bit whose top edge lies in the window and has a free pixel above
        // it.
        for (int row = top >> 4; row <= (bottom >> 4) + 1; ++row) {
            final int cell = PopwwGame.getCellFlags(col, row);
            final int edge = row << 4;
            if (cell != -1 && (cell & 2) != 0 && edge >= top && edge <= bottom && !solidAt(x, edge - 1)) {
                // Body x as for a wall snap, its edge on the last pixel beside the cell.
                final int side = (facing > 0) ? (col << 4) - 6 : (col + 1 << 4) + 5;
                this.hang(side, edge, null, col, row);
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the nearest kind 9 other than the held one, 1 to 80 pixels ahead in the facing
     * direction and within 24 vertically of the held bar; grabbed must be set.
     */
    private final void findGrabTarget(final int facing) {
        Actor.grabTarget = null;
        int best = 99;
        for (int i = 0; i < PopwwGame.spriteCount; ++i) {
            final Actor bar = PopwwGame.spriteActors[i];
            final int dx = ((bar.posX - Actor.grabbed.posX) >> 8) * facing;
            if (bar.kind == 9 && bar != Actor.grabbed && dx > 0 && dx <= 80 && dx < best && Math.abs((bar.posY - Actor.grabbed.posY) >> 8) <= 24) {
                best = dx;
                Actor.grabTarget = bar;
            }
        }
    }

    /**
     * The player's blow: enemies and targets in reach in front.
     */
    private final void strike(final int facing) {
        // Reach is from 4 pixels behind to 30 in front, within 24 vertically.
        for (int i = PopwwGame.spriteCount - 1; i >= 0; --i) {
            final Actor other = PopwwGame.spriteActors[i];
            final int dx = ((other.posX - this.posX) >> 8) * facing;
            if (dx < -4 || dx > 30 || Math.abs((other.posY - this.posY) >> 8) >= 24) {
                continue;
            }
            if (other.kind == 0x70002) {
                // 25 in the 0x40000 state, 15 otherwise.
                other.hurt(((this.flags & 0x40000) != 0) ? 25 : 15);
            }
            else if (other.kind == 0x3000D) {
                PopwwGame.addHit(other.extra[0]);
                PopwwGame.removeActor(other);
                // A struck kind 0x3000D is scored and replaced at its spot by a kind 0x3000E actor
                // with sprite 17, which gives 25 energy when touched.
                new Actor(0x3000E, 17, other.posX >> 8, other.posY >> 8, new int[14]);
            }
        }
    }

    private final void updateCutscene() {
        if (this.queueMode == -1) {
            // With queueMode -1, an animation outside the queue is replaced by queuedAnim, or
            // queuedAnimAlt when the first slot is empty; once queuedAnim finishes, queuedAnimAlt
            // follows.
            if (this.animationId != this.queuedAnim && this.animationId != this.queuedAnimAlt) {
                this.setAnimation((this.queuedAnim >= 0) ? this.queuedAnim : this.queuedAnimAlt);
            }
            else if (this.animationId == this.queuedAnim && this.animDone && this.queuedAnimAlt >= 0) {
                this.setAnimation(this.queuedAnimAlt);
            }
        }
        this.animate();
        // Cutscene slots move by their speeds with no collision.
        this.posX += this.speedX;
        this.posY += this.speedY;
    }
}
