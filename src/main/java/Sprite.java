/*
 * Keeps a fixed pool of 127 preallocated sprites whose first `count` slots are the active ones,
 * and drives each sprite's per-frame life. spawn claims the slot at index `count`, resets it, sets
 * the update flags and physics values for its kind, and acquires its image; release swaps a slot
 * with the last active one and returns its image. updateAll runs each active sprite through
 * flag-gated steps: culling, animation, position, tile push-out, velocity, behaviour and world
 * bounds. It then releases every sprite marked dead. render draws visible sprites piece by piece
 * through clip rectangles. The tile helpers share the static probeX/probeY scratch values, which
 * loadPosition fills on every call.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {

    // Number of active sprites at the front of the pool.
    public static int count = 0;

    // ── fields ──────────────────────────────────────────────────────
    public byte   kind;          // entity type constant (0‑28, plus negatives)
    /**
     * When bit 1 is set, updateAll skips the sprite entirely, including the out-of-world check.
     * resetSprite sets this value, and unlisted kinds keep it, so such sprites stay inert until
     * their flags are changed.
     */
    public byte   flags;         // bit‑flags: 1=frozen,2=animated,4=physics,8=collide,16=behaviour,32=cull
    /**
     * Index into the global frame tables (nextFrame, frameDelay, g_enemyArea*), not a position
     * within one animation; setFrame derives it from the kind and direction.
     */
    public int    frame;         // current animation frame
    /**
     * Decremented once per update while the animated bit is set. With a delay of 3, a frame is
     * shown for 4 updates: 2, 1, 0, then -1, which triggers the change.
     */
    public int    frameTimer;    // timer for next animation frame change
    /**
     * spawn acquires this slot and release releases whatever slot is stored here when the sprite
     * is freed.
     */
    public int    imageIndex;    // image slot in ResourceLoader.images
    /**
     * setFrame picks the right-facing animation only when this is exactly 1. Kinds 0x13 and 0x1E
     * overwrite it with the raw spawn code (2, 4, 6 or 8).
     */
    public byte   direction;     // facing: +1 right, -1 left (some kinds store a direction code)
    public byte   state;         // behaviour state machine
    /**
     * 256 units per pixel, so posX >> 8 is the pixel column. One 12-pixel tile is 3072 units.
     */
    public int    posX;          // world X (fixed-point, 8 fractional bits)
    public int    posY;          // world Y
    /**
     * Added to posX each update. For every sprite except the player in PlayerController state 8,
     * the step is clamped to ±3072, one tile.
     */
    public int    velX;          // velocity X
    public int    velY;          // velocity Y
    /**
     * Passed as the bounds to clampInt after forces are added each physics step. A value of 0
     * gives the range [0, 0] for that axis.
     */
    public int    clampX;        // max absolute velX
    public int    clampY;        // max absolute velY
    /**
     * Added to velX and then reset to 0 in the same physics step, so any force must be re-applied
     * every frame.
     */
    public int    accelX;        // accumulated force X
    /**
     * Receives `speed` at the start of each physics step, before being added to velY. Behaviour
     * code also adds one-off jump impulses here.
     */
    public int    accelY;        // accumulated force Y (also gravity accumulator)
    /**
     * Added to accelY every physics step. For kinds 0x12 and 0x14 it is the fall strength between
     * jumps.
     */
    public int    speed;         // gravity added to accelY each physics step
    /**
     * Meaning varies by kind. It is a per-frame horizontal step for 0x0A, 0x0C and 0x11, a
     * negative jump impulse added to accelY for 0x12 and 0x14, and the travel distance per frame
     * for 0x15.
     */
    public int    moveSpeed;     // horizontal movement speed / behaviour param
    /**
     * In game states 1 and 6, updateBehavior decrements this once per call, before any kind logic
     * reads it.
     */
    public int    timer;         // generic countdown / cooldown
    /**
     * Kind-specific slots. computeSpan fills them with a detection rectangle (x, y, width,
     * height). Kind 0x0F reads the child kind and state from [0] and [1]. Kind 0x1E stores its
     * start Y in [0]. Kind -3 keeps its lifetime in [3], and kind 0x0C keeps its drift phase in
     * [3].
     */
    public int[]  params = new int[4 ];   // entity‑specific data
    /**
     * Cleared during the update pass. The sprite stays in the pool until the compaction loop at
     * the end of updateAll releases it.
     */
    public boolean alive;       // marked for deletion when false
    /**
     * Read only by kind 0x0F, which spawns nothing new while this is non-null.
     */
    public Sprite child;        // sprite spawned by this one

    // ── static lifecycle ────────────────────────────────────────────

    // Static pool – shared across all Sprite instances.
    public static final Sprite[] pool = new Sprite[127];

    /**
     * Returns every field to the value spawn builds on. The params array is reused rather than
     * reallocated, and flags = 1 leaves the sprite inert until spawn assigns its kind's flags.
     */
    private static void resetSprite(Sprite s) {
        s.kind = 0;
        s.flags = 1;
        s.frame = 0;
        s.frameTimer = 0;
        s.imageIndex = 0;
        s.direction = 0;
        s.state = 0;
        s.posX = 0;
        s.posY = 0;
        s.velX = 0;
        s.velY = 0;
        s.clampX = 0;
        s.clampY = 0;
        s.accelX = 0;
        s.accelY = 0;
        s.speed = 0;
        s.moveSpeed = 0;
        s.timer = 0;
        s.params[0] = 0;
        s.params[1] = 0;
        s.params[2] = 0;
        s.params[3] = 0;
        s.alive = true;
        s.child = null;
    }

    static {
        // All 127 objects are created here up front, so spawn and release only move references and
        // never allocate.
        for (int i = 0; i < 127 ; i++) {
            pool[i] = new Sprite();
            System.gc();
        }
    }

    /** Release sprite at pool slot {@code i}, returning its image and swapping to slot {@code count}. */
    public static final void release(int i) {
        // Requires 0 <= i < count. Decrementing count first makes pool[count] the last active
        // sprite, which then fills the gap. The freed object lands just past the active range,
        // where the next spawn reuses it. For example, with count 5, release(1) moves slot 4 into
        // slot 1. This reorders the active sprites, and therefore their draw order.
        ResourceLoader.releaseImage(pool[i].imageIndex);
        count--;
        Sprite tmp = pool[i];
        pool[i] = pool[count];
        pool[count] = tmp;
    }

    /** Release every sprite except the player. */
    public static final void releaseAllExceptPlayer() {
        // After a release, slot j holds the sprite swapped in from the end, so j-- re-examines it.
        // When the player is in the pool, it finishes alone in slot 0 with count equal to 1.
        for (int j = 0; j < count; j++) {
            if (pool[j] != PlayerController.player) {
                release(j);
                j--;
            }
        }
    }

    // ── per‑frame update ────────────────────────────────────────────
    public static final void updateAll() {
        // count is re-read on every pass, so sprites spawned during this loop are appended at the
        // end and updated in the same frame.
        for (int j = 0; j < count; j++) {
            Sprite s = pool[j];
            // Sprites with bit 1 set skip every step below, so they are never removed by the
            // world-bounds check.
            if ((s.flags & 0x01) != 0) continue;

            // Skip off-screen sprites while in game states 1, 3 and 6
            boolean cull = GameEngine.state == 1 || GameEngine.state == 6 || GameEngine.state == 3;
            // Applies only in game states 1, 3 and 6 and only to sprites with bit 0x20. A sprite
            // whose screen box misses the enlarged screen rectangle skips animation, physics,
            // behaviour and the world-bounds check this frame.
            if (cull && (s.flags & 0x20) != 0) {
                // Box position in screen pixels: the camera-relative position plus the kind's box
                // offset.
                int sx = Camera.toScreenX(s.posX) + ResourceLoader.entityBoxX[s.kind];
                int sy = Camera.toScreenY(s.posY) + ResourceLoader.entityBoxY[s.kind];
                if (!GameEngine.rectsOverlap(sx, sy, ResourceLoader.entityBoxW[s.kind], ResourceLoader.entityBoxH[s.kind],
                        -GameCanvas.halfWidth, -GameCanvas.halfHeight, GameCanvas.screenWidth + GameCanvas.halfWidth, GameCanvas.screenHeight + GameCanvas.halfHeight)) {
                    continue;
                }
            }

            // Animation timing
            if ((s.flags & 0x02) != 0) {
                s.frameTimer--;
                if (s.frameTimer < 0) {
                    // The frame advances first, so the reloaded delay belongs to the new frame.
                    s.frame = ResourceLoader.nextFrame[s.frame];
                    s.frameTimer = ResourceLoader.frameDelay[s.frame];
                }
            }

            // Position integration from velocity
            if ((s.flags & 0x04) != 0) {
                // Only the player in PlayerController state 8 moves by its full velocity. Every
                // other sprite moves at most 3072 units (one tile) per axis per frame.
                if (s == PlayerController.player && PlayerController.state == 8) {
                    s.posX += s.velX;
                    s.posY += s.velY;
                } else {
                    s.posX += GameEngine.clampInt(s.velX, -3072, 3072);
                    s.posY += GameEngine.clampInt(s.velY, -3072, 3072);
                }
            }

            // Collision: resolve tile overlap
            if ((s.flags & 0x08) != 0) {
                // The player's tile collision is handled entirely by
                // PlayerController.applyMovement.
                if (s == PlayerController.player) {
                    PlayerController.applyMovement();
                } else {
                    // While the bottom-centre probe is inside a blocked tile, the sprite is nudged
                    // by that tile kind's slope vector and tested again. loadPosition refreshes
                    // probeX/probeY, so tileKind reads the tile at the current position.
                    while (isSolidAt(s, 0, 0)) {
                        loadPosition(s);
                        int tileType = TileMap.tileKind(probeX, probeY);
                        s.posX += TileMap.tileSlopeX[tileType];
                        s.posY += TileMap.tileSlopeY[tileType];
                    }
                }
            }

            // Velocity step
            if ((s.flags & 0x04) != 0) {
                // Order of the step: gravity into the force, then player friction, then force into
                // velocity, clamp, and clear. Position was already advanced earlier in this pass,
                // so the new velocity takes effect next frame.
                s.accelY += s.speed; // gravity

                // Player-specific physics
                if (s == PlayerController.player) {
                    PlayerController.applyFriction();
                }

                s.velX += s.accelX;
                s.velY += s.accelY;
                // Both axes are clamped after forces are applied, so a one-off impulse larger than
                // the clamp is cut down in the same step.
                s.velX = GameEngine.clampInt(s.velX, -s.clampX, s.clampX);
                s.velY = GameEngine.clampInt(s.velY, -s.clampY, s.clampY);
                // Forces are cleared here so they do not carry into the next frame.
                s.accelX = 0;
                s.accelY = 0;
            }

            // AI / behaviour
            if ((s.flags & 0x10) != 0) {
                // Runs after physics, so behaviour sees this frame's position and velocity.
                updateBehavior(s);
            }

            // Out-of-world culling
            if (!GameEngine.rectsOverlap(s.posX, s.posY, 1, 1, 0, 0, (TileMap.mapWidth * 12) << 8, (TileMap.mapHeight * 12) << 8)) {
                if (s != PlayerController.player) {
                    // Kind 21 (0x15) is exempt because its exit state flies toward (-10, -10),
                    // which lies outside this rectangle. Its own behaviour removes it when it
                    // arrives.
                    if (s.kind != 21) {
                        s.alive = false;
                    }
                }
            }
        }

        // Compact: remove dead sprites
        for (int i = 0; i < count; i++) {
            // Dead sprites are released only after every sprite has been updated, so slot indices
            // stay stable during the main loop. i-- rechecks the sprite swapped into slot i.
            if (!pool[i].alive) {
                release(i);
                i--;
            }
        }
    }

    /** Spawn a new sprite of {@code kind} at world position ({@code posX}, {@code posY}).  Returns null if pool full. */
    public static Sprite spawn(byte kind, int posX, int posY, int dir, int state, int p0, int p1) {
        // When the pool is full, nothing is spawned and null is returned. Callers that keep the
        // result, such as kind 0x0F, store null and try again later.
        if (count == 127) return null;

        // The slot is not active until count++ at the end, so an early exit before then leaves the
        // pool unchanged.
        Sprite s = pool[count];
        resetSprite(s);
        s.posX = posX;
        s.posY = posY;
        s.kind = kind;
        s.state = (byte) state;
        s.params[0] = p0;
        s.params[1] = p1;
        // Spawn direction code 4 means facing left. Every other code, including 2, 6 and 8, faces
        // right.
        s.direction = dir == 4 ? (byte) -1 : (byte) 1;
        // Must follow the kind and direction assignments, because setFrame reads both.
        setFrame(s, 0);

        // Default physics flags per kind
        switch (kind) {
            // Bits as used by updateAll: 0x02 animate, 0x04 physics, 0x08 tile collision, 0x10
            // behaviour, 0x20 cull. For example, 0x3E enables all five, and the player's 0x1E
            // enables all but culling. The entity switch below may still overwrite these flags.
            case 0x02:
            case 0x07:
            case 0x08:
            case 0x09:
                s.flags = 0x22;
                break;
            case 0x0A:
            case 0x0B:
            case 0x11:
            case 0x12:
            case 0x14:
            case 0x04:
                s.flags = 0x3E;
                break;
            case 0x05:
                s.flags = 0x02;
                break;
            case 0x0C:
                s.flags = 0x32;
                break;
            case 0x0F:
                s.flags = 0x30;
                break;
            case 0x15:
                s.flags = 0x12;
                break;
            case 0x1E:
                s.flags = 0x34;
                break;
            case -3:
                s.flags = 0x16;
                break;
            case 100:
                s.flags = 0x1E;
                break;
            default:
                s.flags = 0x01;
                break;
        }

        // Entity-specific initialization
        switch (kind) {
            case 0x02:
                s.imageIndex = 4;
                s.moveSpeed = GameEngine.scaleToScreen(4096);
                break;
            case 0x03:
            case 0x04:
            case 0x05:
                s.imageIndex = 4;
                // Stores the raw spawn direction code, unlike the ±1 in direction.
                s.params[2] = dir;
                break;
            case 0x07:
            case 0x08:
            case 0x09:
                s.imageIndex = 3;
                break;
            case 0x0A:
                s.imageIndex = 8;
                s.moveSpeed = GameEngine.scaleToScreen(512);
                s.speed = GameEngine.scaleToScreen(1024);
                s.clampY = GameEngine.scaleToScreen(3072);
                // Needs the final posX, posY and kind. It writes the detection rectangle into
                // params that state 2 of this kind tests against the player.
                computeSpan(s);
                break;
            case 0x0B:
                s.imageIndex = 1;
                break;
            case 0x0C:
                s.imageIndex = 8;
                s.moveSpeed = GameEngine.scaleToScreen(1024);
                s.clampX = GameEngine.scaleToScreen(1024);
                s.clampY = GameEngine.scaleToScreen(0);
                // Reverses the facing after setFrame has already run with the original direction,
                // so kind 0x0C spawned with code 4 drifts right.
                s.direction *= -1;
                // Starts the 20-step drift pattern at phase 1.
                s.params[3] = 1;
                break;
            case 0x10:
                s.imageIndex = 4;
                // Frame depends on the spawn direction code. An unlisted code returns early, after
                // the same count increment and image acquire as the normal end of spawn.
                switch (dir) {
                    case 2: setFrame(s, 6); break;
                    case 4: setFrame(s, 0); break;
                    case 6: setFrame(s, 4); break;
                    case 8: setFrame(s, 2); break;
                    default:
                        count++;
                        ResourceLoader.acquireImage(s.imageIndex);
                        return s;
                }
                break;
            case 0x11:
                s.imageIndex = 1;
                s.moveSpeed = GameEngine.scaleToScreen(512);
                s.clampX = GameEngine.scaleToScreen(1536);
                s.clampY = GameEngine.scaleToScreen(4096);
                setFrame(s, 0);
                computeSpan(s);
                break;
            case -3:
                s.imageIndex = 3;
                s.velX = GameEngine.scaleToScreen(512) * dir;
                s.velY = GameEngine.scaleToScreen(-1536);
                s.clampX = GameEngine.scaleToScreen(4096);
                s.clampY = GameEngine.scaleToScreen(4096);
                s.speed = GameEngine.scaleToScreen(256);
                // Lifetime of 0x55 (85) frames is kept in params[3] so behaviour can compare
                // against a third of it: 85 / 3 = 28.
                s.params[3] = 0x55;
                s.timer = s.params[3];
                break;
            case 0x12:
                s.imageIndex = 1;
                s.speed = GameEngine.scaleToScreen(512);
                s.moveSpeed = GameEngine.scaleToScreen(-4096);
                s.clampY = GameEngine.scaleToScreen(4096);
                // A zero p0 falls back to 0x20 (32) frames of ground pause between jumps.
                if (s.params[0] == 0) s.params[0] = 0x20;
                break;
            case 0x13:
                s.imageIndex = 4;
                // State 1 leaves only the behaviour bit set, so the debris hangs with no physics,
                // animation or culling until it is triggered.
                switch (state) {
                    case 1: s.flags = 0x10; break;
                }
                switch (dir) {
                    case 2: setFrame(s, 6); break;
                    case 4: setFrame(s, 0); break;
                    case 6: setFrame(s, 4); break;
                    case 8: setFrame(s, 2); break;
                }
                // From here on, direction holds the raw code (2, 4, 6 or 8) instead of ±1.
                s.direction = (byte) dir;
                break;
            case 0x14:
                s.imageIndex = 8;
                s.speed = GameEngine.scaleToScreen(256);
                s.moveSpeed = GameEngine.scaleToScreen(-2816);
                s.clampY = GameEngine.scaleToScreen(2816);
                break;
            case 0x15:
                s.imageIndex = 4;
                s.moveSpeed = GameEngine.scaleToScreen(4096);
                break;
            case 0x16:
                s.imageIndex = 4;
                break;
            case 0x1E:
                s.imageIndex = 1;
                s.clampX = GameEngine.scaleToScreen(2048);
                s.clampY = GameEngine.scaleToScreen(4096);
                if (dir == 4 || dir == 6) {
                    s.velX = GameEngine.scaleToScreen(3840 * s.direction);
                    s.velY = GameEngine.scaleToScreen(-1792);
                    s.speed = GameEngine.scaleToScreen(512);
                } else {
                    s.params[0] = s.posY;
                    s.velX = 0;
                    s.velY = GameEngine.scaleToScreen(-3840);
                    s.speed = GameEngine.scaleToScreen(256);
                }
                s.direction = (byte) dir;
                break;
            case 100:
                s.imageIndex = 0;
                // For kind 100, moveSpeed is the scaled 1024 plus a fixed 128.
                s.moveSpeed = GameEngine.scaleToScreen(1024) + 128;
                break;
        }

        // The sprite joins the active range only now, after all initialisation. acquireImage pairs
        // with the releaseImage in release.
        count++;
        ResourceLoader.acquireImage(s.imageIndex);
        return s;
    }

    // ── rendering ───────────────────────────────────────────────────
    public static final void render(Graphics g) {
        // Draws the active slots in pool order, so sprites in later slots are painted over earlier
        // ones.
        int i = 0;
        while (i <= count - 1) {
            try {
                Sprite s = pool[i];
                // A sprite is drawn only if its image is loaded and its box (offset 6 pixels down)
                // is in view. Any exception while drawing a sprite is caught, and the loop moves
                // on to the next slot.
                if (ResourceLoader.images[s.imageIndex] != null &&
                    Camera.isInView(
                        ResourceLoader.entityBoxX[s.kind] + Camera.toScreenX(s.posX),
                        ResourceLoader.entityBoxY[s.kind] + Camera.toScreenY(s.posY) + 6,
                        ResourceLoader.entityBoxW[s.kind],
                        ResourceLoader.entityBoxH[s.kind])) {
                    // The player is hidden only when actionTimer is positive and even and
                    // countdown is 0. For example, actionTimer 4 hides it and 3 shows it, so the
                    // player blinks while actionTimer changes.
                    if (s != PlayerController.player || PlayerController.actionTimer % 2 != 0 || PlayerController.actionTimer <= 0 || PlayerController.countdown != 0) {
                        if (ResourceLoader.entityDrawn[s.kind] == 1) {
                            // A frame is built from several pieces. Each piece names a shape
                            // rectangle in the image and an offset from the sprite's screen
                            // position.
                            byte pieceCount = ResourceLoader.g_enemyAreaCount[s.frame];
                            for (int piece = 0; piece < pieceCount; piece++) {
                                short shapeIndex = ResourceLoader.g_enemyAreas[s.frame][piece];
                                int x = Camera.toScreenX(s.posX) + ResourceLoader.g_enemyAreaX[s.frame][piece];
                                int y = Camera.toScreenY(s.posY) + ResourceLoader.g_enemyAreaY[s.frame][piece] + 6;
                                byte width = ResourceLoader.g_enemyShapeW[shapeIndex];
                                byte height = ResourceLoader.g_enemyShapeH[shapeIndex];
                                // Kind 5 is drawn 22 pixels right and 7 pixels down from where its
                                // pieces place it.
                                if (s.kind == 5) {
                                    x += 22;
                                    y += 7;
                                }
                                // The clip is set to the piece rectangle, and the whole image is
                                // shifted so the shape's top-left corner lands at (x, y). Only
                                // that shape shows. Anchor 0 is top-left in MIDP. The last piece's
                                // clip is still set on g when render returns.
                                g.setClip(x, y, width, height);
                                g.drawImage(ResourceLoader.images[s.imageIndex],
                                    x - ResourceLoader.g_enemyShapeX1[shapeIndex],
                                    y - ResourceLoader.g_enemyShapeY1[shapeIndex], 0);
                            }
                        }
                    }
                }
            } catch (Exception e) {}
            i++;
        }
    }

    // ── per‑frame behaviour state machines ──────────────────────────
    private static void updateBehavior(Sprite s) {
        // The screen box is computed once here for the off-screen removal checks in kind 0x0C
        // state 4 and kind 0x11 state 12.
        int sx = Camera.toScreenX(s.posX) + ResourceLoader.entityBoxX[s.kind];
        int sy = Camera.toScreenY(s.posY) + ResourceLoader.entityBoxY[s.kind];
        byte hw = ResourceLoader.entityBoxW[s.kind];
        byte hh = ResourceLoader.entityBoxH[s.kind];

        // Game states 1 and 6 run every kind's behaviour, states 3 and 4 update only the player,
        // and any other state runs no behaviour.
        switch (GameEngine.state) {
            case 1:
            case 6: {
                // Decremented before the kind logic, so a timer set to 8 reads 7 on the next call.
                s.timer--;
                switch (s.kind) {
                    case -3:
                        // Bouncing particle
                        if (isSolidAt(s, 0, 256)) {
                            // Snaps posY down to a tile boundary: 7000 - 7000 % 3072 = 6144.
                            // mulFixed with 128 then scales both velocities, and the vertical one
                            // is reversed so the particle bounces.
                            s.posY -= s.posY % 3072;
                            s.velX = GameEngine.mulFixed(s.velX, 128);
                            s.velY = GameEngine.mulFixed(s.velY, 128) * -1;
                        }
                        switch (s.state) {
                            case 0:
                                // With the default lifetime of 85, the frame changes once timer
                                // drops below 28. The sprite is then removed when timer reaches 0.
                                if (s.timer < s.params[3] / 3) {
                                    setFrame(s, 2);
                                    s.state = 1;
                                }
                                break;
                            case 1:
                                if (s.timer <= 0) s.alive = false;
                                break;
                        }
                        break;
                    case 0x0A:
                        switch (s.state) {
                            case 0:
                                // State 0 walks without any wall or edge check and returns,
                                // skipping the turn logic at the end of this case.
                                s.posX += s.moveSpeed * s.direction;
                                return;
                            // States 1 and 2 break out to the shared walk-and-turn code below.
                            // State 2 first checks for the player.
                            case 1:
                                break;
                            case 2:
                                // The player's 16×16-pixel box (0x1000 units) must overlap the
                                // span rectangle from computeSpan, and the sprite must be facing
                                // the player.
                                if (GameEngine.rectsOverlap(PlayerController.player.posX, PlayerController.player.posY, 0x1000, 0x1000,
                                                s.params[0], s.params[1], s.params[2], s.params[3]) &&
                                        ((s.direction == 1 && PlayerController.player.posX > s.posX) ||
                                         (s.direction == -1 && PlayerController.player.posX < s.posX))) {
                                    setFrame(s, 2);
                                    // Starts a hop, then waits: timer 8 expires after 9 calls,
                                    // because state 3 waits for a value below zero.
                                    s.velY = -768;
                                    s.timer = 8;
                                    s.state = 3;
                                }
                                break;
                            case 3:
                                if (s.timer < 0) {
                                    setFrame(s, 2);
                                    s.state = 4;
                                    s.timer = 16;
                                }
                                return;
                            case 4:
                                // Charges at three times the patrol speed for up to 16 frames. It
                                // stops early when no floor lies 6 pixels (1536) ahead and 1 pixel
                                // below the box bottom.
                                s.posX += s.moveSpeed * 3 * s.direction;
                                if (s.timer < 0 || !isSolidAt(s, s.direction * 1536, 256)) {
                                    setFrame(s, 2);
                                    s.state = 2;
                                }
                                return;
                            // Nothing in this file sets state 5. Once timer reaches 0 in that
                            // state, the sprite is marked dead.
                            case 5:
                                if (s.timer <= 0) s.alive = false;
                                return;
                            default:
                                return;
                        }
                        // Shared patrol for states 1 and 2: step forward, and reverse when
                        // hitsWall reports an edge, a wall or a slope.
                        s.posX += s.moveSpeed * s.direction;
                        if (hitsWall(s)) {
                            s.direction *= -1;
                            setFrame(s, 2);
                        }
                        break;
                    case 0x0B: {
                        // Shooting enemy
                        s.speed = 256;
                        // speed and clampY are reset every frame, which overrides anything else
                        // that changed them.
                        s.clampY = 256;
                        switch (s.state) {
                            case 0:
                                // Faces the player every frame. Timer reloads to 48 once it
                                // reaches 0, so the cycle is 48 frames, with one shot when timer
                                // equals 26.
                                s.direction = PlayerController.player.posX > s.posX ? (byte) 1 : (byte) -1;
                                if (s.timer <= 0) {
                                    s.timer = 48;
                                    setFrame(s, 6);
                                }
                                if (s.timer == 26) {
                                    // Shots start at the left edge when facing left, or one box
                                    // width to the right otherwise, a quarter of the box height
                                    // down. They use kind 30 (0x1E) with code 4 or 6 to match the
                                    // facing.
                                    int bx = s.posX + (s.direction == -1 ? 0 : ResourceLoader.entityBoxW[s.kind] << 8);
                                    int by = s.posY + ((ResourceLoader.entityBoxH[s.kind] << 8) / 4);
                                    int bdir = s.direction == -1 ? 4 : 6;
                                    spawn((byte) 30, bx, by, bdir, 0, 0, 0);
                                }
                                break;
                            case 1:
                                s.direction = PlayerController.player.posX > s.posX ? (byte) 1 : (byte) -1;
                                if (s.timer <= 0) {
                                    s.timer = 48;
                                    setFrame(s, 6);
                                }
                                if (s.timer == 26) {
                                    // State 1 fires kind 0x1E with code 8, which travels straight
                                    // up from the sprite's origin.
                                    spawn((byte) 30, s.posX, s.posY, 8, 0, 0, 0);
                                }
                                break;
                        }
                        break;
                    }
                    case 0x0C:
                        // Floating drift
                        switch (s.state) {
                            case 0:
                                s.posX += s.moveSpeed * s.direction;
                                // The vertical step depends on the phase in params[3]: phases 0–1
                                // move +2, 2–4 move +1, 5–6 stay level, 7–9 move -1, 10–11 move
                                // -2, 12–14 move -1, 15–16 stay level and 17–19 move +1, each
                                // times params[1] pixels. Over the 20-phase cycle this sums to 0.
                                if (s.params[3] < 2) {
                                    s.posY += (2 * s.params[1]) << 8;
                                } else if (s.params[3] >= 5) {
                                    if (s.params[3] < 7) {
                                        // stay level
                                    } else if (s.params[3] < 10) {
                                        s.posY += (-1 * s.params[1]) << 8;
                                    } else if (s.params[3] < 12) {
                                        s.posY += (-2 * s.params[1]) << 8;
                                    } else if (s.params[3] < 15) {
                                        s.posY += (-1 * s.params[1]) << 8;
                                    } else if (s.params[3] < 17) {
                                        // stay level
                                    } else if (s.params[3] < 20) {
                                        s.posY += (1 * s.params[1]) << 8;
                                    }
                                } else {
                                    s.posY += (1 * s.params[1]) << 8;
                                }
                                s.params[3]++;
                                if (s.params[3] == 20) s.params[3] = 0;
                                if (s.timer <= 0) {
                                    // Number of frames to travel params[0] tiles: params[0] × 12
                                    // pixels divided by moveSpeed in whole pixels. For example, 5
                                    // tiles at 4 pixels per frame gives 60 / 4 = 15 frames before
                                    // turning.
                                    s.timer = (s.params[0] * 12) / (s.moveSpeed >> 8);
                                    s.direction *= -1;
                                    setFrame(s, 0);
                                }
                                break;
                            case 4:
                                // State 4 is not set in this file. On landing, flags become 0x06
                                // (animate and physics only), the sprite snaps to a tile boundary,
                                // and it bounces. Behaviour, including the off-screen removal, no
                                // longer runs after that.
                                if (isSolidAt(s, 0, 256)) {
                                    s.flags = 0x06;
                                    s.posY -= s.posY % 0x0C00;
                                    s.velY *= -1;
                                }
                                if (!Camera.isInView(sx, sy, hw, hh)) s.alive = false;
                                break;
                        }
                        break;
                    case 0x0F:
                        // Spawner triggered by its distance from the camera
                        {
                            // While a spawned child exists, nothing new is spawned. The reference
                            // is cleared once the child is marked dead, and spawning resumes on
                            // the next call.
                            if (s.child != null) {
                                if (!s.child.alive) s.child = null;
                                break;
                            }
                            int dx = s.posX - Camera.camX;
                            // Spawns once the spawner is at least 0x5000 units (80 pixels) from
                            // camX on the side the player faces. It uses kind params[0] and state
                            // params[1], and the spawn code makes the child face the opposite way.
                            if (dx >= 0x5000 && PlayerController.player.direction == 1) {
                                s.child = spawn((byte) s.params[0], s.posX, s.posY, 4, s.params[1], 0, 0);
                            }
                            if (dx <= -0x5000 && PlayerController.player.direction == -1) {
                                s.child = spawn((byte) s.params[0], s.posX, s.posY, 6, s.params[1], 0, 0);
                            }
                        }
                        break;
                    case 0x11:
                        // Patrol enemy
                        switch (s.state) {
                            // Kind 0x11 runs two parallel state chains. Chain A: 0 walk, 5 idle, 2
                            // alert, 4 charge, 12 launched. Chain B: 1 walk, 11 idle, 6 alert, 9
                            // chase, 10 turn, 7 cool-down. The ternaries keep the sprite within
                            // its chain.
                            case 0:
                            case 1:
                                if (s.timer <= 0) {
                                    s.timer = 12;
                                    setFrame(s, 0);
                                    s.state = (byte) (s.state == 1 ? 11 : 5);
                                }
                                if (hitsWall(s)) {
                                    s.direction *= -1;
                                    setFrame(s, 2);
                                }
                                // Spotting the player requires the player's 16-pixel box in the
                                // span rectangle while facing them. This leads to the alert state
                                // with an 8-frame wait.
                                if (GameEngine.rectsOverlap(PlayerController.player.posX, PlayerController.player.posY, 0x1000, 0x1000,
                                                s.params[0], s.params[1], s.params[2], s.params[3]) &&
                                        ((s.direction == 1 && PlayerController.player.posX > s.posX) ||
                                         (s.direction == -1 && PlayerController.player.posX < s.posX))) {
                                    s.timer = 8;
                                    setFrame(s, 6);
                                    s.state = (byte) (s.state == 1 ? 6 : 2);
                                }
                                s.posX += s.moveSpeed * s.direction;
                                break;
                            case 2:
                            case 6:
                                if (s.timer <= 0) {
                                    // After the alert wait, the walk speed is replaced by a
                                    // smaller per-frame force that state 4 or 9 adds to accelX.
                                    s.moveSpeed = GameEngine.scaleToScreen(128);
                                    setFrame(s, 6);
                                    if (s.state == 6) s.state = 9;
                                    else s.state = 4;
                                }
                                break;
                            case 3:
                            case 8:
                                s.velX = 0;
                                if (s.timer <= 0) {
                                    setFrame(s, 2);
                                    s.timer = GameEngine.randomInt(64) + 32;
                                    s.moveSpeed = GameEngine.scaleToScreen(512);
                                    if (s.state == 8) s.state = 1;
                                    else s.state = 0;
                                }
                                break;
                            case 4:
                                // Chain A charges off ledges and walls. With no floor or a wall at
                                // the next velX step, the sprite is thrown into an arc and state
                                // 12 removes it once it leaves the screen.
                                if (!isSolidAt(s, s.velX, 256) || isSolidAt(s, s.velX, -256)) {
                                    s.speed = GameEngine.scaleToScreen(256);
                                    s.velX = GameEngine.scaleToScreen(4 * s.direction << 8);
                                    s.velY = GameEngine.scaleToScreen(-2048);
                                    s.clampX = GameEngine.scaleToScreen(4096);
                                    s.clampY = GameEngine.scaleToScreen(4096);
                                    s.state = 12;
                                }
                                s.accelX += s.moveSpeed * s.direction;
                                break;
                            case 5:
                            case 11:
                                // Idle ends with a coin-flip turn and a random walk duration. The
                                // player check below can still cut idle short.
                                if (s.timer < 0) {
                                    if (GameEngine.randomInt(2) == 0) s.direction *= -1;
                                    s.timer = GameEngine.randomInt(128) + 16;
                                    setFrame(s, 2);
                                    s.state = (byte) (s.state == 11 ? 1 : 0);
                                }
                                if (GameEngine.rectsOverlap(PlayerController.player.posX, PlayerController.player.posY, 0x1000, 0x1000,
                                                s.params[0], s.params[1], s.params[2], s.params[3]) &&
                                        ((s.direction == 1 && PlayerController.player.posX > s.posX) ||
                                         (s.direction == -1 && PlayerController.player.posX < s.posX))) {
                                    s.timer = 8;
                                    setFrame(s, 6);
                                    if (s.state == 1) s.state = 6;
                                    else s.state = 2;
                                }
                                break;
                            case 7:
                                if (s.timer < 0) {
                                    setFrame(s, 2);
                                    s.timer = GameEngine.randomInt(64) + 32;
                                    s.state = 1;
                                    s.moveSpeed = GameEngine.scaleToScreen(512);
                                }
                                break;
                            case 9: {
                                // Chain B stays on its platform instead of leaving it. Facing the
                                // player again goes through state 10, and a step that would leave
                                // the floor or enter a wall is undone.
                                byte oldDir = s.direction;
                                s.direction = PlayerController.player.posX > s.posX ? (byte) 1 : (byte) -1;
                                if (oldDir != s.direction) {
                                    s.state = 10;
                                    setFrame(s, 6);
                                }
                                if (!isSolidAt(s, s.velX, 256) || isSolidAt(s, s.velX, -256)) {
                                    s.posX -= s.velX;
                                }
                                // Timer is held at 16 while the player stays in the rectangle.
                                // Once the player leaves, the chase continues until timer drops
                                // below zero, then it enters cool-down state 7.
                                if (!GameEngine.rectsOverlap(PlayerController.player.posX, PlayerController.player.posY, 0x1000, 0x1000,
                                                s.params[0], s.params[1], s.params[2], s.params[3])) {
                                    if (s.timer < 0) {
                                        s.velX = 0;
                                        s.state = 7;
                                        setFrame(s, 2);
                                        s.timer = 16;
                                        return;
                                    }
                                } else {
                                    s.timer = 16;
                                }
                                s.accelX += s.moveSpeed * s.direction;
                                break;
                            }
                            case 10:
                                // The chase resumes once the velocity has turned to match the new
                                // facing.
                                if ((s.direction == -1 && s.velX < 0) || (s.direction == 1 && s.velX > 0)) {
                                    setFrame(s, 6);
                                    s.state = 9;
                                }
                                if (!isSolidAt(s, s.velX, 256) || isSolidAt(s, s.velX, -256)) {
                                    s.posX -= s.velX;
                                }
                                s.accelX += s.moveSpeed * s.direction;
                                break;
                            case 12:
                                // Removed once its screen box leaves view.
                                if (!Camera.isInView(sx, sy, hw, hh)) s.alive = false;
                                break;
                        }
                        break;
                    case 0x12:
                        // Jumping enemy
                        switch (s.state) {
                            // Waits on the ground for timer to expire, then jumps by adding the
                            // negative moveSpeed to accelY after zeroing velY.
                            case 0:
                                if (s.timer <= 0) {
                                    setFrame(s, 2);
                                    s.state = 1;
                                    s.velY = 0;
                                    s.accelY += s.moveSpeed;
                                }
                                break;
                            case 1:
                                if (s.velY > 0) setFrame(s, 2);
                                if (GameEngine.absValue(s.velY) < GameEngine.scaleToScreen(512)) setFrame(s, 2);
                                // Lands only while descending with solid ground 2 pixels (512)
                                // below the box bottom. The next pause lasts params[0] frames.
                                if (isSolidAt(s, 0, 512) && s.velY > 0) {
                                    setFrame(s, 0);
                                    s.state = 0;
                                    s.timer = s.params[0];
                                }
                                break;
                            case 2:
                                if (s.timer <= 0) s.state = 0;
                                break;
                        }
                        break;
                    case 0x13:
                        // Falling debris
                        switch (s.state) {
                            case 1:
                                // Triggers when the player is within 6 pixels horizontally, below
                                // the debris, and within 156 pixels (39936) vertically.
                                if (GameEngine.absValue(s.posX - PlayerController.player.posX) < 1536 &&
                                    s.posY < PlayerController.player.posY &&
                                    GameEngine.absValue(s.posY - PlayerController.player.posY) < 39936) {
                                    s.timer = 8;
                                    s.state = 2;
                                }
                                break;
                            case 2:
                                // Shakes 2 pixels left on odd timer values and right on even ones.
                                // Timers 7 down to 0 give four of each, so the net shift is 0.
                                s.posX += ((s.timer & 1) == 0 ? 2 : -2) << 8;
                                // At timer 0, flags become 0x14 (physics and behaviour, no tile
                                // collision), so the debris falls into the ground and is removed
                                // once its probe point is inside a solid tile.
                                if (s.timer == 0) {
                                    s.state = 3;
                                    s.flags = 0x14;
                                    s.speed = GameEngine.scaleToScreen(256);
                                    s.clampY = GameEngine.scaleToScreen(4096);
                                }
                                break;
                            case 3:
                                if (isSolidAt(s, 0, 0)) s.alive = false;
                                break;
                        }
                        break;
                    case 0x14:
                        // Hopping enemy facing the player
                        s.direction = PlayerController.player.posX > s.posX ? (byte) 1 : (byte) -1;
                        // The facing is updated toward the player every frame, before the state
                        // logic.
                        switch (s.state) {
                            case 0:
                                // Switches to the crouch frame two frames before the jump. The
                                // jump then sets a negative impulse and a 25-frame timer.
                                if (s.timer == 2) setFrame(s, 2);
                                if (s.timer <= 0) {
                                    s.state = 2;
                                    s.velY = 0;
                                    s.accelY += s.moveSpeed;
                                    s.timer = 25;
                                }
                                break;
                            case 2:
                                // Once vertical velocity turns positive, the hopper is falling. It
                                // lands when solid ground is 1 pixel below, then waits 25 frames.
                                if (s.velY > 0) {
                                    s.state = 3;
                                    setFrame(s, 4);
                                }
                                break;
                            case 3:
                                if (isSolidAt(s, 0, 256)) {
                                    s.state = 0;
                                    setFrame(s, 6);
                                    s.timer = 25;
                                }
                                break;
                        }
                        break;
                    case 0x15: {
                        // Carrier that grabs the player and moves them to the target point
                        int dx, dy;
                        switch (s.state) {
                            case 0:
                                // Homes on a point 12 pixels (0x0c00) above the player. divFixed
                                // and mulFixed turn the offset into a step of moveSpeed length.
                                // Within one step, the carrier snaps there and grabs the player.
                                dx = PlayerController.player.posX;
                                dy = PlayerController.player.posY - 0x0c00;
                                dx = dx - s.posX;
                                dy = dy - s.posY;
                                // approxDistance is used both to decide arrival and to normalise
                                // the step.
                                int dist = GameEngine.approxDistance(dx, dy);
                                if (dist < s.moveSpeed) {
                                    PlayerController.setAnimation(PlayerController.player.direction == -1 ? 9 : 4);
                                    s.posX = dx + s.posX;
                                    s.posY = dy + s.posY;
                                    s.state = 2;
                                    break;
                                }
                                dx = GameEngine.mulFixed(GameEngine.divFixed(dx, dist), s.moveSpeed);
                                dy = GameEngine.mulFixed(GameEngine.divFixed(dy, dist), s.moveSpeed);
                                s.posX += dx;
                                s.posY += dy;
                                break;
                            case 2:
                                // While carrying, the camera target is set 128 pixels (0x8000)
                                // above the player. The player is pinned 16 pixels (0x1000) below
                                // the carrier each frame.
                                Camera.targetY = PlayerController.player.posY - 0x8000;
                                dx = PlayerController.targetX;
                                dy = PlayerController.targetY;
                                dx = dx - s.posX;
                                dy = dy - s.posY;
                                int targetDist = GameEngine.approxDistance(dx, dy);
                                // On reaching PlayerController.targetX/targetY, the player is
                                // released. The player's clamps and gravity are set and the
                                // carrier's last step direction becomes the player's velocity. The
                                // player enters state 11, and the carrier moves to its exit state.
                                if (targetDist < s.moveSpeed) {
                                    s.posX = dx + s.posX;
                                    s.posY = dy + s.posY;
                                    PlayerController.shielded = false;
                                    PlayerController.player.clampX = GameEngine.scaleToScreen(4096);
                                    PlayerController.player.clampY = GameEngine.scaleToScreen(4096);
                                    PlayerController.player.speed = GameEngine.scaleToScreen(1024);
                                    PlayerController.player.velX = GameEngine.mulFixed(GameEngine.divFixed(dx, targetDist), s.moveSpeed);
                                    PlayerController.player.velY = GameEngine.mulFixed(GameEngine.divFixed(dy, targetDist), s.moveSpeed);
                                    PlayerController.setState(11);
                                    s.state = 3;
                                    break;
                                }
                                dx = GameEngine.mulFixed(GameEngine.divFixed(dx, targetDist), s.moveSpeed);
                                dy = GameEngine.mulFixed(GameEngine.divFixed(dy, targetDist), s.moveSpeed);
                                s.posX += dx;
                                s.posY += dy;
                                PlayerController.player.posX = s.posX;
                                PlayerController.player.posY = s.posY + 0x1000;
                                break;
                            case 3:
                                // The exit heads for (-10, -10), outside the world rectangle.
                                // updateAll exempts this kind from out-of-world removal, so the
                                // sprite is removed here once it is within one step of that point.
                                dx = -10;
                                dy = -10;
                                dx = dx - s.posX;
                                dy = dy - s.posY;
                                int exitDist = GameEngine.approxDistance(dx, dy);
                                if (exitDist < s.moveSpeed) {
                                    s.alive = false;
                                    break;
                                }
                                dx = GameEngine.mulFixed(GameEngine.divFixed(dx, exitDist), s.moveSpeed);
                                dy = GameEngine.mulFixed(GameEngine.divFixed(dy, exitDist), s.moveSpeed);
                                s.posX += dx;
                                s.posY += dy;
                                break;
                        }
                        break;
                    }
                    // The player's behaviour is run entirely by PlayerController.
                    case 100:
                        // Player
                        PlayerController.updatePlayer();
                        break;
                    case 0x1E:
                        // Projectile
                        switch (s.direction) {
                            // direction holds the spawn code here. Code 8 shots fly up and are
                            // removed once they fall back below their start Y. Other shots are
                            // removed when their probe point enters a solid tile.
                            case 8:
                                if (s.posY > s.params[0]) s.alive = false;
                                break;
                            default:
                                if (isSolidAt(s, 0, 0)) s.alive = false;
                                break;
                        }
                        break;
                }
                break;
            }
            case 3:
            case 4:
                switch (s.kind) {
                    // In game states 3 and 4, only the player's behaviour runs. Other sprites
                    // still animate and move if their flags allow.
                    case 100:
                        PlayerController.updatePlayer();
                        break;
                }
                break;
        }
    }

    // ── collision & physics helpers ─────────────────────────────────

    /** True if it is solid one pixel below the sprite but not at the sprite itself. */
    public static final boolean isGrounded(Sprite s) {
        // 256 units is one pixel below the bottom-centre probe. The sprite counts as grounded only
        // if that pixel is solid while the probe point itself is clear.
        return isSolidAt(s, 0, 256) && !isSolidAt(s, 0, 0);
    }

    /** Set animation frame from entity's frame-list base offset + {@code idx}. */
    public static final void setFrame(Sprite s, int idx) {
        // Each animation is stored as a left/right pair, and the right-facing one follows the
        // left. For example, idx 2 facing right reads animFirstFrame[entityFirstAnim[kind] + 3].
        // The delay is reloaded so the new frame gets its full duration.
        s.frame = ResourceLoader.animFirstFrame[ResourceLoader.entityFirstAnim[s.kind] + idx + (s.direction == 1 ? 1 : 0)];
        s.frameTimer = ResourceLoader.frameDelay[s.frame];
    }

    /** Compute a horizontal patrol span between two walls for the given sprite. */
    private static void computeSpan(Sprite s) {
        // First scans downward one pixel at a time until the pixel below is solid, giving dy as
        // the distance to the floor. This loop ends only once a blocked tile is found.
        int dy = 0;
        while (!isSolidAt(s, 0, dy + 256)) dy += 256;
        int left = 0;
        int right = 0;
        // Walking left and right, each scan continues while ground exists 6 pixels below the floor
        // line and nothing is solid 6 pixels above it. It stops at a ledge or a wall.
        int floorProbe = dy + 1536;
        int wallProbe = dy - 1536;
        while (isSolidAt(s, left, floorProbe) && !isSolidAt(s, left, wallProbe)) left -= 256;
        while (isSolidAt(s, right, floorProbe) && !isSolidAt(s, right, wallProbe)) right += 256;
        // Both ends are shifted by posX plus 12 pixels. For example, with posX 25600 and scans of
        // -2560 and +5120, left is 26112 and the width is 7680.
        left = left + s.posX + 3072;
        right = right + s.posX + 3072;
        // Stored as x, y, width and height: the floor Y, the span width, and the box height in
        // fixed-point.
        s.params[0] = left;
        s.params[1] = s.posY + dy;
        s.params[2] = right - left;
        s.params[3] = ResourceLoader.entityBoxH[s.kind] << 8;
    }

    /** True if the sprite should turn: no floor ahead, a wall ahead, or a slope tile ahead. */
    private static boolean hitsWall(Sprite s) {
        // Looks half of (box offset + box width) pixels ahead in the facing direction. For
        // example, offset 0 and width 16 gives 2048 units (8 pixels).
        int probe = ((ResourceLoader.entityBoxX[s.kind] + ResourceLoader.entityBoxW[s.kind]) << 8) / 2 * s.direction;
        // Turns when there is no floor one pixel below the point ahead, or when it is solid one
        // pixel above the box bottom there.
        if (!isSolidAt(s, probe, 256)) return true;
        if (isSolidAt(s, probe, -256)) return true;
        // Tile kinds 2 to 11, one moveSpeed step ahead and one pixel down, also force a turn.
        int slopeType = tileKindAt(s, s.moveSpeed * s.direction, 256);
        if (slopeType >= 2 && slopeType <= 11) return true;
        return false;
    }

    /** True if tile collision at sprite position + offset is blocked. */
    public static final boolean isSolidAt(Sprite s, int dx, int dy) {
        // Offsets are relative to the bottom-centre probe, with positive dy pointing down. As a
        // side effect, probeX/probeY are overwritten with this sprite's probe point.
        loadPosition(s);
        return TileMap.isBlocked(probeX + dx, probeY + dy);
    }

    /** Slope type at sprite position + offset. */
    public static final int tileKindAt(Sprite s, int dx, int dy) {
        loadPosition(s);
        return TileMap.tileKind(probeX + dx, probeY + dy);
    }

    /** Returns the tile at sprite position + offset, in cells of 12px. */
    public static final int tileAt(Sprite s, int dx, int dy) {
        loadPosition(s);
        // Converts to pixels, then to 12-pixel cells. For example, probeX 7680 is 30 pixels, which
        // is cell 2.
        return TileMap.tileAt(((probeX + dx) >> 8) / 12, ((probeY + dy) >> 8) / 12);
    }

    // Scratch probe coordinates (fixed-point).
    public static int probeX = 0;
    /**
     * Every helper call overwrites these, so they always describe the sprite most recently passed
     * to loadPosition.
     */
    public static int probeY = 0;

    /** Compute the bottom centre of the sprite's hitbox into {@code probeX}/{@code probeY}. */
    private static void loadPosition(Sprite s) {
        // Bottom centre of the box in fixed-point. For example, posX 25600 with box offset -8 and
        // width 16 gives 25600 - 2048 + 2048 = 25600.
        probeX = s.posX + (ResourceLoader.entityBoxX[s.kind] << 8) + ((ResourceLoader.entityBoxW[s.kind] << 8) >> 1);
        probeY = s.posY + (ResourceLoader.entityBoxY[s.kind] << 8) + (ResourceLoader.entityBoxH[s.kind] << 8);
    }
}
