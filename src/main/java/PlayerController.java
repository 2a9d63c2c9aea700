/*
 * Drives the player sprite through a numbered state machine kept entirely in static fields.
 * setState does the one-time setup for entering a state: animation, velocity, clamps, speed,
 * friction and camera step. updatePlayer is called once per update and checks each state's exit
 * conditions. checkCollisions tests the player's box against the other pooled sprites and hands
 * each overlap to handleCollision, which reacts by sprite kind. applyMovement pushes the player
 * out of solid tiles, and applyFriction adds drag and a tile-aligned correction to the
 * acceleration. player must be assigned before any method runs, since every method dereferences
 * it.
 */
import javax.microedition.lcdui.Canvas;

public final class PlayerController
{
    /**
     * Set true when a kind-24 exit sprite is touched; cleared by state 19 after the next section
     * has been loaded.
     */
    public static boolean changingSection = false;
    public static Sprite player;

    // State machine
    public static int waitTimer;
    /**
     * Decremented on every updatePlayer call. setState(7) refuses while it is positive, so a death
     * blocks another death for the next 30 updates.
     */
    public static int actionTimer;
    /**
     * Number of death-state updates spent pushing the player back before returning to idle; set to
     * 8 on entering state 7.
     */
    public static int countdown;
    /**
     * Updates left in the hit state (8), computed from distance over speed when the state is
     * entered.
     */
    public static int hitFrames;
    /**
     * Updates left in state 18; set to 8 when that state is entered.
     */
    public static int flashFrames;
    /**
     * Drag factor used by applyFriction while grounded; each state that sets it picks its own
     * value, and other states keep the previous one.
     */
    public static int friction = 0;
    /**
     * Set on touching a kind-2 sprite. While true, applyMovement does nothing and checkCollisions
     * considers only kinds 7, 8 and 9, with doubled boxes.
     */
    public static boolean shielded = false;
    /**
     * Set when a rising jump ends inside a kind-0 tile with kind -1 at the offset probe. Cleared
     * in updatePlayer once the player is no longer inside a solid tile.
     */
    public static boolean stuck = false;
    /**
     * Sprite that moves the player for one update: updatePlayer shifts the player by its moveSpeed
     * and then sets this back to null, so it must be set again before every update.
     */
    public static Sprite carrier = null;
    /**
     * Set to player by every collision branch that puts the player into the death state.
     */
    public static Sprite stuckPlayer = null;

    // Checkpoint
    public static int nextSection = 0;
    /**
     * Respawn position used by startLevel and by state 19; set from a kind-3 sprite's position or
     * from a kind-24 sprite's tile parameters.
     */
    public static int checkpointX = 0;
    public static int checkpointY = 0;
    /**
     * Aim point for the hit state (8); set from a kind-2 sprite's tile parameters.
     */
    public static int targetX = 0;
    public static int targetY = 0;

    /**
     * Copied from a kind-13 sprite's params[0]; in state 6 it selects the slope and the animation
     * used for the slide.
     */
    public static int slideType = 0;
    /**
     * Last ground tile kind below the player while walking, skipping 0 and -1; state 6 uses it as
     * the slope when slideType is 0.
     */
    public static int lastSlopeKind = 0;

    // Movement constants
    private static final int JUMP_VELOCITY = GameEngine.scaleToScreen(-4608);   // -512 * 9
    private static final int JUMP_SPEED_X = GameEngine.scaleToScreen(1024);   // 512 * 2
    private static final int BOUNCE_VELOCITY = GameEngine.scaleToScreen(-2048);   // -256 * 8

    /**
     * Current state number. It is only assigned at the end of setState, so cases that return early
     * leave it unchanged.
     */
    public static int state = 0;

    /**
     * Set true when the player touches a kind-22 sprite.
     */
    public static boolean slowed = false;
    
    /**
     * animId is relative to the player kind's animation list: entityFirstAnim gives the kind's
     * offset into animFirstFrame. Resetting frameTimer to the new frame's delay makes the first
     * frame play its full time.
     */
    public static final void setAnimation(int animId)
    {
        player.frame = ResourceLoader.animFirstFrame[ResourceLoader.entityFirstAnim[player.kind] + animId];
        player.frameTimer = ResourceLoader.frameDelay[player.frame];
    }
    
    /**
     * Returns at once when newState equals state, so re-entering a state does not reset its
     * animation, timers or velocity. Each case also sets Camera.maxStep. Cases 7 and 12 can return
     * before state is stored, which rejects the transition.
     */
    public static final void setState(int newState)
    {
        if(newState == state) return;

        // Measured before any case changes the velocity; only the slide case (6) uses it.
        int baseSpeed = GameEngine.approxDistance(player.velX, player.velY);

        switch(newState) {
            case 0: // idle
                Camera.maxStep = 3072;
                waitTimer = 15;
                if(player.direction == -1) setAnimation(5);
                else setAnimation(0);

                player.velX = player.velY = 0;
                player.clampX = GameEngine.scaleToScreen(4096);
                player.clampY = GameEngine.scaleToScreen(4096);
                player.speed = GameEngine.scaleToScreen(512);
                friction = GameEngine.scaleToScreen(128);
                break;

            case 1: // turn around
                Camera.maxStep = 3072;
                waitTimer = 15;
                if(player.direction == -1) setAnimation(6);
                else setAnimation(1);

                player.clampX = GameEngine.scaleToScreen(1536);
                player.clampY = GameEngine.scaleToScreen(4096);
                player.speed = GameEngine.scaleToScreen(512);
                friction = GameEngine.scaleToScreen(192);
                break;

            case 2: // walking
                Camera.maxStep = 5888;
                // Walking sets friction, clamps and speed from raw values instead of passing them
                // through scaleToScreen.
                chooseAnimation();
                GameCanvas2.clearKey();
                friction = 5;
                player.clampX = player.clampY = 32768;
                player.speed = 512;
                break;

            case 3: // jumping up
                Camera.maxStep = 3072;
                if(player.direction == -1) setAnimation(7);
                else setAnimation(2);
                player.velY = JUMP_VELOCITY;
                // Horizontal launch follows facing: direction -1 gives -JUMP_SPEED_X.
                player.velX = JUMP_SPEED_X * player.direction;
                
                player.speed = GameEngine.scaleToScreen(1024);
                break;

            case 4: // falling
                Camera.maxStep = 3072;
                // A pending 2-key press is cleared on entering the fall.
                if(GameCanvas.pendingKey == Canvas.KEY_NUM2) GameCanvas2.clearKey();
                if(player.direction == -1) setAnimation(8);
                else setAnimation(3);
                player.clampX = GameEngine.scaleToScreen(4096);
                player.clampY = GameEngine.scaleToScreen(4096);
                player.speed = GameEngine.scaleToScreen(1024);
                // Vertical velocity is zeroed so the fall starts from rest.
                player.velY = 0;
                break;

            case 5: // falling after jump
                Camera.maxStep = 3072;
                if(player.direction == -1) setAnimation(9);
                else setAnimation(4);
                player.clampY = GameEngine.scaleToScreen(256);

                player.velX = GameEngine.scaleToScreen(1024) * player.direction;
                break;

            // sliding on slope
            case 6:
            {
                // Caps the slide speed at 4096.
                if(baseSpeed > 4096) baseSpeed = 4096;//maxVel
                if(baseSpeed < 3000) baseSpeed = 4096;//difVel
                Camera.maxStep = 5888;
                // Facing follows the sign of velX; a velX of 0 gives -1.
                player.direction = (byte)(player.velX>0?1:-1);

                int slope = lastSlopeKind;
                // slideType 0 keeps lastSlopeKind and leaves the animation unchanged. Types 1 to 3
                // pick one of two mirrored slope kinds by facing. Type 4 and above only set an
                // animation and keep the incoming velocity.
                switch(slideType) {
                    case 0: break;
                    case 1: slope = player.direction == 1 ? 7 : 6; if(player.direction == -1) setAnimation(15); else setAnimation(24); break;
                    case 2: slope = player.direction == 1 ? 9 : 4; if(player.direction == -1) setAnimation(12); else setAnimation(25); break;
                    case 3: slope = player.direction == 1 ? 10 : 3; if(player.direction == -1) setAnimation(17); else setAnimation(26); break;
                    default: if(player.direction == -1) setAnimation(36); else setAnimation(37); break;
                }
                if(slideType < 4) {
                    // (-slopeY, slopeX) is perpendicular to the tile vector that applyMovement
                    // uses to push out of that tile kind, so the velocity runs along the surface
                    // at baseSpeed, signed by facing.
                    player.velX = GameEngine.mulFixed(-TileMap.tileSlopeY[slope], baseSpeed) * player.direction;
                    player.velY = GameEngine.mulFixed(TileMap.tileSlopeX[slope], baseSpeed) * player.direction;
                }

                player.clampX = GameEngine.scaleToScreen(32768);
                player.clampY = GameEngine.scaleToScreen(32768);
                // The new velocity, or the incoming one for slideType 4 and up, is passed through
                // scaleToScreen.
                player.velX = GameEngine.scaleToScreen(player.velX);
                player.velY = GameEngine.scaleToScreen(player.velY);
                player.speed = GameEngine.scaleToScreen(512);
                break;
            }

            case 7: // death
                // Ignored during the 30-update cooldown that follows a death, so a second hazard
                // touched in that window does not cost another life.
                if(actionTimer > 0) return;
                Camera.maxStep = 3072;
                GameProgress.addLife(-1);
                GameEngine.playMusic(5);
                // With no lives left a separate animation is used, and state 7's update then does
                // nothing further.
                if(GameProgress.lives == 0) {
                    if(player.direction == -1) setAnimation(41);
                    else setAnimation(40);
                }
                else {
                    if(player.direction == -1) setAnimation(28);
                    else setAnimation(29);
                }
                player.velX = 0;
                player.velY = 0;
                player.clampX = GameEngine.scaleToScreen(4096);
                player.clampY = GameEngine.scaleToScreen(4096);
                player.speed = GameEngine.scaleToScreen(256) + GameEngine.scaleToScreen(128);
                friction = GameEngine.scaleToScreen(128);
                player.speed = GameEngine.scaleToScreen(512);
                countdown = 8;
                actionTimer = 30;
                break;

            case 8: // hit
            {
                // Velocity is the unit vector toward (targetX, targetY) times speed. Worked
                // example: dist 24576 with speed 6144 gives hitFrames 4, after which updatePlayer
                // moves on to state 17.
                int speed = GameEngine.scaleToScreen(6144);//hitspeed
                Camera.maxStep = 5888;
                int dx = targetX - player.posX;
                int dy = targetY - player.posY;
                int dist = GameEngine.approxDistance(dx, dy);
                player.velX = GameEngine.mulFixed(GameEngine.divFixed(dx, dist), speed);
                player.velY = GameEngine.mulFixed(GameEngine.divFixed(dy, dist), speed);
                player.clampX = speed;
                player.clampY = speed;
                player.speed = 0;
                if(player.direction == -1) setAnimation(31);
                else setAnimation(30);

                hitFrames = dist / speed;
                break;
            }

            case 9: // bonk up
                // Engine states 1 and 3 give a diagonal bounce in the facing direction. Engine
                // state 2 gives a straight-up bounce and lifts the player. Any other engine state
                // only sets speed and clamps.
                if(GameEngine.state == 1 || GameEngine.state == 3) {
                    Camera.maxStep = 3072;
                    if(player.direction == -1) setAnimation(32);
                    else setAnimation(33);
                    player.velX = GameEngine.scaleToScreen(2048) * player.direction;
                    player.velY = GameEngine.scaleToScreen(-3072);
                }
                else if(GameEngine.state == 2) {
                    player.velY = GameEngine.scaleToScreen(-4096);
                    player.posY -= 1024; //16<<6
                    setAnimation(33);
                }

                player.speed = GameEngine.scaleToScreen(1024);
                player.clampX = GameEngine.scaleToScreen(4096);
                player.clampY = GameEngine.scaleToScreen(4096);
                break;

            case 10: // bonk down
                Camera.maxStep = 3072;
                // Keeps the camera target at least one player box height (shifted into position
                // units) below the player.
                Camera.minTargetY = player.posY + (ResourceLoader.entityBoxH[player.kind] << 8);

                if(player.direction == -1) setAnimation(34);
                else setAnimation(35);
                friction = GameEngine.scaleToScreen(96);

                if(player.direction == -1) {
                   
                }
                else {
                }
                break;

            case 11: // landing
            // States 11 and 17 share this setup.
            case 17: // falling from spring
                if(player.direction == -1) setAnimation(36);
                else setAnimation(37);
                player.speed = GameEngine.scaleToScreen(1024);
                break;

            case 12: // bounced
                // Refused when the tile kind just below the player is nonzero, leaving the current
                // state in place.
                if(Sprite.tileKindAt(player,0,256) != 0) return;
                Camera.maxStep = 5888;
                if(player.direction == -1) setAnimation(36);
                else setAnimation(37);

                player.speed = GameEngine.scaleToScreen(512);
                player.velY = BOUNCE_VELOCITY;
                break;

            case 13: // homing dash
                if(player.direction == -1) setAnimation(36);
                else setAnimation(37);
                Camera.maxStep = 5888;
                player.clampX = GameEngine.scaleToScreen(32768);
                player.clampY = GameEngine.scaleToScreen(32768);
                player.speed = 0;
                friction = 0;
                break;

            case 15: // wall bounce
                Camera.maxStep = 3072;
                if(player.direction == -1) setAnimation(36);
                else setAnimation(37);
                // Horizontal speed is rescaled by mulFixed with 512, and vertical speed is set to
                // a fixed upward value.
                player.velX = GameEngine.mulFixed(player.velX, 512);
                player.velY = -512;
                break;

            case 16: // homing
                Camera.maxStep = 16384;
                if(player.direction == -1) setAnimation(36);
                else setAnimation(37);
                // Homing zeroes clamps and speed, and zeroes vertical velocity.
                player.clampX = GameEngine.scaleToScreen(0);
                player.clampY = GameEngine.scaleToScreen(0);
                player.speed = GameEngine.scaleToScreen(0);
                player.velY = 0;
                break;

            case 18:
                if(player.direction == -1) setAnimation(34);
                else setAnimation(35);
                flashFrames = 8;
                break;

            case 19:
                // Only stops self-propulsion; the section load happens on the next updatePlayer
                // call.
                player.speed = 0;
                break;
        }

        state = newState;
    }

    /**
     * Restores the counters saved at the last section change, adds three lives, returns to idle
     * and respawns at the checkpoint. If the state is already 0, setState(0) returns early, so
     * velocity and animation are not reset here. The camera snaps only after the section has
     * loaded and the player has been moved.
     */
    public static final void startLevel()
    {
        System.out.println("Is this not entertaining?");

        GameProgress.count = GameProgress.savedCount;
        GameProgress.percent = GameProgress.savedPercent;
        GameProgress.score = GameProgress.savedScore;
        Rhythm.phase = 0;
        GameProgress.addLife(3);
        setState(0);
        player.posX = checkpointX;
        player.posY = checkpointY;
        TileMap.loadLevel(TileMap.currentSection);
        Camera.snapTo(player.posX, player.posY);
    }

    /**
     * Runs once per update. It applies the carrier shift, ticks actionTimer, clears stuck and
     * enforces map and view limits. It then runs the current state's exit checks, which are not
     * exclusive, so a later check can override an earlier transition in the same call.
     */
    public static final void updatePlayer()
    {
        if(carrier != null) {
            // Directions 7, 4 and 1 shift left; 9, 6 and 3 shift right; 1, 2 and 3 also shift
            // down.
            if(carrier.direction == 7 || carrier.direction == 4 || carrier.direction== 1) {
                player.posX -= carrier.moveSpeed;
            }
            if(carrier.direction == 9 || carrier.direction == 6 || carrier.direction== 3) {
                player.posX += carrier.moveSpeed;
            }
            if(carrier.direction == 1 || carrier.direction == 2 || carrier.direction == 3) {
                player.posY += carrier.moveSpeed;
            }
            carrier = null;
        }
        actionTimer--;
        if(stuck && !Sprite.isSolidAt(player,0,0)) stuck = false;
        // Limits apply only in engine state 1 and never during the section change (state 19).
        if(state != 19 && GameEngine.state == 1) {
            int minX = 0;
            // Right limit is the last tile column: mapWidth 100 gives 99*12<<8 = 304128.
            int maxX = (TileMap.mapWidth-1)*12<<8;
            // Camera direction 4 or 6 sets the left limit half a screen from camX; any other
            // direction keeps it at 0.
            switch(Camera.direction) {
                case 4: minX = Camera.camX + GameCanvas.halfWidthFixed; break;
                case 6: minX = Camera.camX - GameCanvas.halfWidthFixed; break;
            }
            
            if(player.posX < minX) player.posX = minX;
            if(player.posX > maxX) player.posX = maxX;
            // The homing state (16) skips the out-of-view checks. Leaving the view switches the
            // engine to state 6.
            if(state != 16) {
                switch(Camera.direction) {
                    case 2: 
                        if(player.posY < Camera.camY - GameCanvas.halfHeightFixed - 16384) 
                        GameEngine.setState((byte)6,false);
                        if(player.posY > Camera.camY + GameCanvas.halfHeightFixed) 
                        GameEngine.setState((byte)6,false);
                        break;
                        
                    case 6: 
                    // With camera direction 6, the player dies if within 12*256 of the screen's
                    // left edge while overlapping a kind-12 tile.
                    if(Camera.toScreenX(player.posX) < 12*256)
                        if(Sprite.tileKindAt(player,0,0) == 12) {
                            setState(7);
                            GameEngine.setState((byte)6,false);
                        }
                    // Bottom of the map in position units: mapHeight 20 gives 240<<8 = 61440.
                    if(player.posY > (TileMap.mapHeight*12)<<8) 
                        GameEngine.setState((byte)6,false);
                        break;
                    
                    case 8: 
                        if(player.posY > Camera.camY + GameCanvas.halfHeightFixed) 
                            GameEngine.setState((byte)6,false);
                        break;
                    
                    default:
                    if(player.posY > (TileMap.mapHeight*12)<<8) 
                    GameEngine.setState((byte)6,false);
                        break;
                }
            }    
        }
        Sprite.tileKindAt(player,0,0);
        switch(state) {
            case 0:
                // In ground states the camera's lower target follows the player.
                Camera.minTargetY = player.posY;
                // Nothing solid below sends idle into the fall; standing on slope kinds 2 to 11
                // starts walking.
                if(!Sprite.isSolidAt(player, 0, GameEngine.scaleToScreen(1024))) setState(4);
                if(isGroundedOnSlope()) setState(2);
                break;

            case 1:
                Camera.minTargetY = player.posY;
                if(!Sprite.isSolidAt(player, 0, GameEngine.scaleToScreen(1024))) setState(4);

                // Turning settles into idle once |velX| drops under 128 on tiles 20 to 22, or
                // under 64 elsewhere, with no left or right key pending.
                if(isOnSlope()) {
                    if(player.velX > -128 && player.velX < 128 && 
                    GameCanvas.pendingKey != Canvas.KEY_NUM4 && GameCanvas.pendingKey!= Canvas.KEY_NUM6) setState(0);
                } else {
                    if(player.velX > -64 && player.velX < 64 && 
                    GameCanvas.pendingKey != Canvas.KEY_NUM4 && GameCanvas.pendingKey!= Canvas.KEY_NUM6) setState(0);
                }
                if(isGroundedOnSlope()) setState(2);
                break;

            case 2: // walking
                Camera.minTargetY = player.posY;
                if(player.velX > 0) player.direction = 1;
                else player.direction = -1;
                chooseAnimation();

                // Off a slope but with solid ground within the probe distance, the player is
                // stepped down until grounded, which snaps them onto descending ground.
                if(!isGroundedOnSlope() && Sprite.isSolidAt(player, 0, GameEngine.scaleToScreen(9096))) {
                    while(!Sprite.isGrounded(player)) {
                        player.posY += GameEngine.scaleToScreen(256);
                    }
                }

                // A higher speed is used while not rising.
                if(player.velY >= 0) player.speed = GameEngine.scaleToScreen(1536);
                else player.speed = GameEngine.scaleToScreen(512);

                // Walking slower than the scaled 1024 on non-slope ground returns to idle.
                if(Math.abs(player.velX) < GameEngine.scaleToScreen(1024) && !isGroundedOnSlope()) setState(0);

                int collisionType = Sprite.tileKindAt(player,0,GameEngine.scaleToScreen(256));
                if(collisionType != -1 && collisionType != 0) lastSlopeKind = collisionType;
                break;
            case 3: // jumping up
                // The rise ends once vertical velocity is zero or downward.
                if(player.velY >= 0) setState(5);
                break;

            case 4: // falling
                if(Sprite.isGrounded(player)) {
                    if(isGroundedOnSlope())  setState(2);
                    else setState(1);
                }
                break;

            case 5: // falling after jump
                // waitTimer keeps whatever idle or turn last set (15) and counts down here; at 0
                // the jump's fall becomes a plain fall.
                if(waitTimer == 0) setState(4);
                if(Sprite.isGrounded(player)) {
                    if(isGroundedOnSlope()) setState(2);
                    else  {
                        if(GameCanvas.pendingKey == Canvas.KEY_NUM2) GameCanvas2.clearKey();
                        setState(1);
                    }
                }
                if(waitTimer > 0) waitTimer--;
                break;

            case 6: // slide
                Camera.minTargetY = player.posY;
                chooseAnimation();

                // The slide ends once the player starts moving downward.
                if(player.velY > 0) {
                    setState(11);
                }
                break;

            case 7: // death
                // With lives left, the player is pushed opposite to facing by a scaled 512 per
                // update until countdown reaches 0.
                if(GameProgress.lives <= 0) break;
                if(player.direction == 1) player.posX -= GameEngine.scaleToScreen(512);
                else player.posX += GameEngine.scaleToScreen(512);
                countdown--;
                if(countdown <= 0) setState(0);
                break;

            case 8: // hit
                Camera.minTargetY = player.posY;
                hitFrames--;
                if(hitFrames <= 0) setState(17);
                break;

            case 9:
            case 11:
            case 17:
                // Shared landing check for states 9, 11 and 17: a slope kind below resumes
                // walking, and any other ground enters state 10.
                if(isGroundedOnSlope()) {
                    setState(2);
                    break;
                }
                if(Sprite.isGrounded(player)) {
                    setState(10);
                    if(GameEngine.state == 2) break;
                }
                break;

            case 10:
                // State 10's exit checks run only in engine states 1 and 2.
                if(GameEngine.state == 1) {
                    Camera.minTargetY = player.posY;
                    if(GameEngine.absValue(player.velX) < GameEngine.scaleToScreen(64)) setState(0);
                    if(isGroundedOnSlope()) setState(2);
                }
                else if(GameEngine.state == 2) {
                    if(GameEngine.absValue(player.velX) < GameEngine.scaleToScreen(64)) setState(0);
                    if(isGroundedOnSlope()) setState(2);
                }
                
                break;

            case 12: // bonk
                if(Sprite.isGrounded(player)) setState(2);
                break;

            case 15: // wall jump
                if(Sprite.isGrounded(player)) {
                    if(isGroundedOnSlope()) setState(2);
                    else setState(1);
                }
                break;

            case 18:
                // Halves speed every update, so 4096 becomes 2048, then 1024, and so on. After 8
                // updates the player returns to idle and the player kind's entityDrawn flag is set
                // to 1.
                player.velX /= 2;
                flashFrames--;
                if(flashFrames <= 0) {
                    setState(0);
                    ResourceLoader.entityDrawn[player.kind] = 1;
                }
                break;

            case 19:
                // The counters are saved before the next section loads, so a later startLevel
                // restores the values from this point. The checkpoint was already set by the
                // kind-24 collision.
                ResourceLoader.resetImageRefs();
                player.posX = checkpointX;
                player.posY = checkpointY;
                GameProgress.savedCount = GameProgress.count;
                GameProgress.savedPercent = GameProgress.percent;
                GameProgress.savedScore = GameProgress.score;
                TileMap.loadLevel(nextSection);
                setState(0);
                changingSection = false;
                break;
        }
    }

    /**
     * Reacts to one overlapping sprite according to its kind. Several branches change the player's
     * state, which can alter how later sprites in the same checkCollisions pass are handled.
     */
    private static void handleCollision(Sprite hit)
    {
        switch(hit.kind) {
            case 2:
            {
                // offset is minus the screen width, or plus when the target column lies left of
                // the player. The spawned kind-21 sprite starts a screen away on the far side,
                // with direction 6 when offset is negative and 4 otherwise. The target is 32 above
                // the given tile row.
                int offset = GameCanvas.screenWidthFixed*-1;
                if((hit.params[0]*12<<8) < player.posX) offset *= -1;
                Sprite.spawn((byte)21, Camera.camX + offset, hit.posY, offset < 0 ? 6 : 4,0,0,0);
                targetX = hit.params[0]*12<<8;
                targetY = (hit.params[1]*12-32)<<8;
                shielded = true;
                if(offset >= 0) player.direction = -1;
                setState(16);
                break;
            }

            case 3:
                // The checkpoint moves to this sprite, and the sprite is removed so it triggers
                // once.
                checkpointX = hit.posX;
                checkpointY = hit.posY;
                hit.alive = false;
                break;

            case 4:
                GameProgress.addScore(1000);
                GameEngine.setState((byte)5, true);
                GameProgress.levelWon = true;
                // the level is won: its time is taken and the results screen saves it
                if(GameProgress.bestTime == 0) GameProgress.formatTime(GameProgress.elapsedMillis, true);
                GameProgress.saveRequested = true;
                break;

            case 5:
            {
                // Accepted only when no rhythm phase is running and the player is sliding, hit or
                // landing (6, 8 or 11). The player is placed at a fixed offset from the hoop
                // before the engine switches to state 3.
                if(Rhythm.phase != 0) break;
                if(state != 6 && state != 8 && state != 11) break;
                Rhythm.hoop = hit;
                player.flags = 2;
                if(player.direction == -1) setAnimation(31);
                else setAnimation(30);
                player.posX = hit.posX + (12<<8);
                player.posY = hit.posY + (4<<8);
                GameEngine.setState((byte)3, false);

                Rhythm.reset(hit.params[2]);
                break;
            }

            case 7:
                // Kinds 7, 8 and 9 are pickups: each plays sound 1, updates a counter and removes
                // itself.
                GameEngine.playMusic(1);
                GameProgress.addPoint();
                hit.alive = false;
                break;

            case 8:
                GameEngine.playMusic(1);
                GameProgress.addStep();
                hit.alive = false;
                break;

            case 9:
                GameEngine.playMusic(1);
                GameProgress.addLife(3);
                hit.alive = false;
                break;

            case 10:
                // In hit.state 5 the sprite is already defeated and ignored.
                if(hit.state == 5) break;
                if(isHitBy(hit)) {
                    // canInterrupt accepts exactly the states isHitBy accepts unconditionally, so
                    // this bounce only happens when the hit came from stomping in the falling
                    // state (4).
                    if(!canInterrupt()) {
                        setState(9);
                        player.velY = GameEngine.scaleToScreen(-2048);
                        player.velX = player.velX >> 1;
                    }
                    Sprite.setFrame(hit,4);
                    hit.state = 5;
                    hit.timer = 16;
                    break;
                } else {
                    setState(7);
                    stuckPlayer = player;
                }
                break;

            case 11:
                // Defeating this kind bounces the player back against their facing.
                if(hit.state == 4) break;
                if(isHitBy(hit)) {
                    setState(9);
                    player.velY = GameEngine.scaleToScreen(-2048);
                    player.velX = GameEngine.scaleToScreen(1024) * -player.direction;
                    hit.state = 4;
                    Sprite.setFrame(hit,4);
                    break;
                } else {
                    setState(7);
                    stuckPlayer = player;
                }
                break;

            // Touching kind -1 is always lethal, and the sprite is removed.
            case -1:
                setState(7);
                hit.alive = false;
                stuckPlayer = player;
                break;
            case -3:
                // Collectable only once the sprite's timer is at or below params[3] - 8.
                if(hit.timer > hit.params[3] - 8) break;
                GameProgress.addLife(1);
                hit.alive = false;
                break;
            case -4:
                if(isHitBy(hit)) {
                    setState(9);
                    player.velY = GameEngine.scaleToScreen(-2048);
                    player.velX = GameEngine.scaleToScreen(1024) * player.direction;
                    // In hit.state 1 the defeated sprite releases a lethal kind -1 sprite offset
                    // from its position, moving in its direction.
                    if(hit.state == 1) Sprite.spawn((byte)-1,hit.posX+768,hit.posY+3072,hit.direction,0,0,0);
                    Sprite.setFrame(hit,4);
                    hit.state = 4;
                    hit.timer = 8;
                    break;
                } else {
                    setState(7);
                    stuckPlayer = player;
                }
                break;
                
                case 12:
                // States 1 and 4 make this kind harmless and unhittable.
                if(hit.state == 1) break;
                if(hit.state == 4) break;
                if(isHitBy(hit)) {
                    setState(9);
                    player.velY = GameEngine.scaleToScreen(-2048);
                    player.velX = GameEngine.scaleToScreen(1024) * player.direction;
                    Sprite.setFrame(hit,2);
                    hit.state = 4;
                    hit.flags = 20;
                    hit.speed = GameEngine.scaleToScreen(512);
                    hit.clampY  = GameEngine.scaleToScreen(4096);
                    break;
                } else {
                    setState(7);
                    stuckPlayer = player;
                }
                break;

            case 13:
                // Only a walking player faster than the scaled 768 starts a slide; params[0]
                // chooses the slide type.
                if(state != 2) break;
                if(GameEngine.absValue(player.velX) > GameEngine.scaleToScreen(768)) {
                    slideType = hit.params[0];
                    setState(6);
                }
                break;

            case 17:
                if(hit.state == 8) break;
                // When the player does not hit it, or it is in state 12, the player is lifted and
                // knocked in the sprite's direction with acceleration cleared; the player's state
                // does not change. Otherwise the sprite is frozen for 64 updates and the player
                // bounces.
                if(!isHitBy(hit) || hit.state == 12) {
                    player.posY -= 1536;
                    player.accelX = player.accelY = 0;
                    player.velX = GameEngine.scaleToScreen(2048) * hit.direction;
                    player.velY = GameEngine.scaleToScreen(2048) * -1;
                } else {
                    hit.velY = 0;
                    hit.timer = 64;
                    hit.state = 8;
                    Sprite.setFrame(hit,4);
                    player.velY = GameEngine.scaleToScreen(2048) * -1;
                }
                break;

            case 18:
                if(hit.state == 2) break;
                // Knockback goes against the player's facing; a hit sends the sprite down and
                // bounces the player.
                if(!isHitBy(hit)) {
                    player.posY -= 1536;
                    player.accelX = player.accelY = 0;
                    player.velX = GameEngine.scaleToScreen(2048) * -player.direction;
                    player.velY = GameEngine.scaleToScreen(2048) * -1;
                } else {
                hit.velY = GameEngine.scaleToScreen(2048);
                hit.timer = 64;
                hit.state = 2;
                Sprite.setFrame(hit,4);
                setState(9);
                player.velY = GameEngine.scaleToScreen(-2048);
                player.velX = GameEngine.scaleToScreen(1024) * player.direction;
                }
                break;

            case 19:
                setState(7);
                stuckPlayer = player;
                break;

            case 20:
                if(isHitBy(hit)) {
                    setState(9);
                    player.velY = GameEngine.scaleToScreen(-2048);
                    player.velX = GameEngine.scaleToScreen(1024) * player.direction;
                    // hit.state is not changed, so this kind can be hit again on later overlaps.
                    Sprite.setFrame(hit,8);
                    hit.timer = 35;
                    break;
                } else {
                    setState(7);
                    stuckPlayer = player;
                }
                break;

            case 22:
            slowed = true;
                // Only the moving states 2, 6, 8, 11 and 17 are forced into state 18.
                switch(state) {
                    case 2: case 6:
                    case 8: case 11:
                    case 17: setState(18); break;
                }
                break;

            case 24:
                changingSection = true;
                Rhythm.yOffset = -100;
                Rhythm.phase = 0;
                GameEngine.setState((byte)1, true);
                // The exit's state field names the next section, and its params give the spawn
                // tile. The load itself happens in state 19 on the next updatePlayer.
                nextSection = hit.state;
                checkpointX = hit.params[0]*12<<8;
                checkpointY = hit.params[1]*12<<8;
                setState(19);
                break;

            case 30:
                setState(7);
                hit.alive = false;
                stuckPlayer = player;
                break;
        }
    }

    /**
     * Pushes the player out of tiles using the per-kind vectors in TileMap.tileSlopeX and
     * tileSlopeY. It does nothing while shielded.
     */
    public static final void applyMovement()
    {
        if(shielded) return;
        
        // While stuck in a kind-1 or kind-12 tile, the player is moved along that kind's vector
        // until the tile kind underneath changes.
        if(stuck && (Sprite.tileKindAt(player,0,0) == 1 || Sprite.tileKindAt(player,0,0) == 12)) {
            int kind = Sprite.tileKindAt(player,0,0);
            while(Sprite.tileKindAt(player,0,0) == kind) {
                kind = Sprite.tileKindAt(player,0,0);
                player.posX += TileMap.tileSlopeX[kind];
                player.posY += TileMap.tileSlopeY[kind];
            }
        }
        if(stuck) return;

        if(Sprite.isSolidAt(player, 0, 0)) {
            // The homing dash passes through solids while rising, so no push-out is applied.
            if(state == 13 && player.velY < 0) return; // homing can pass through

            if(state == 3) {
                if(Sprite.tileKindAt(player,0,0) == 0) {
                    // going up and inside a tile = stuck against ceiling
                    if(Sprite.tileKindAt(player,0,3072) == -1) stuck = true;
                    return;
                }
            }

            // halve horizontal speed on these tile kinds while walking
            if(state == 2 && (Sprite.tileKindAt(player,0,0) == 12 || Sprite.tileKindAt(player,0,0) == 1)) {
                player.velX /= 2;
            }
        }

        // Each step adds the vector of the tile kind currently overlapped, so the push direction
        // can change as the player crosses into another kind.
        if(Sprite.isSolidAt(player, 0, 0)) {
            while(Sprite.isSolidAt(player, 0, 0)) {
                int kind = Sprite.tileKindAt(player,0,0);
                player.posX += TileMap.tileSlopeX[kind];
                player.posY += TileMap.tileSlopeY[kind];
            }
        }
    }


    /**
     * Adds drag and a tile-aligned correction to the acceleration. It is skipped in the slide,
     * bounced and section-change states.
     */
    public static final void applyFriction()
    {
        if(state == 6 || state == 12 || state == 19) return;

        if(Sprite.isGrounded(player)) {
            // Slope tiles divide the drag by 16: friction 128 gives 8. The drag is applied against
            // the current velocity.
            int drag =  friction / (isOnSlope() ? 16 : 1);
            int dx = GameEngine.mulFixed(-player.velX,drag);
            int dy = GameEngine.mulFixed(-player.velY,drag);
            player.accelX += dx;
            player.accelY += dy;
        }

        // The tile correction is skipped while stuck, in the homing dash and in the hit state.
        if(stuck || state == 13 || state == 8) return;

        int slopeBlock = Sprite.tileKindAt(player,0,0);

        if(Sprite.isGrounded(player)) {
            // When the center tile kind is -1, the tile 256 lower supplies the vector.
            if(slopeBlock == -1) slopeBlock = Sprite.tileKindAt(player,0,256);
            short slopeX = TileMap.tileSlopeX[slopeBlock];
            short slopeY = TileMap.tileSlopeY[slopeBlock];
            // Velocity and acceleration are each combined with the tile vector through scaledSum,
            // the total is multiplied by -256 through mulFixed, and that multiple of the vector is
            // added to the acceleration.
            int scale = GameEngine.mulFixed(GameEngine.scaledSum(player.velX,player.velY,slopeX,slopeY)
                                        + GameEngine.scaledSum(player.accelX,player.accelY,slopeX,slopeY),-256);
            player.accelX += GameEngine.mulFixed(slopeX,scale);
            player.accelY += GameEngine.mulFixed(slopeY,scale);
        }
    }
 
    public static final boolean isOnSlope()
    {
        // Uses tileAt (tile id), not tileKindAt; ids 20 to 22 at the probe offset count as slope.
        int tileId = Sprite.tileAt(player,0,3072);
        if(tileId >= 20) {
            if(tileId <= 22) return true;
        }
        return false;
    }

    /**
     * Lists the states that skip the enemy-kind-10 bounce in handleCollision.
     */
    private static boolean canInterrupt()
    {
        switch(state) {
            case 2: case 6:
            case 8: case 9:
            case 10: case 11:
                return true;
        }

        return false;
    }

    private static boolean isHitBy(Sprite other)
    {
        // States 2, 6, 8, 9, 10 and 11 always win contact and play sound 0. In state 4, an 8-high
        // strip at the bottom of the player's box must overlap an 8-high strip at the top of the
        // other sprite's box. Every other state loses.
        switch(state) {
            case 2: case 6:
            case 8: case 9:
            case 10: case 11:
                GameEngine.playMusic(0);
                return true;

            case 4:
                if(GameEngine.rectsOverlap((player.posX>>8) + ResourceLoader.entityBoxX[player.kind],
                                (player.posY>>8) + ResourceLoader.entityBoxY[player.kind] +
                                ResourceLoader.entityBoxH[player.kind] - 8,
                                ResourceLoader.entityBoxW[player.kind],8,
                                (other.posX>>8) + ResourceLoader.entityBoxX[other.kind],
                                (other.posY>>8) + ResourceLoader.entityBoxY[other.kind],
                                ResourceLoader.entityBoxW[other.kind],8)) {
                    GameEngine.playMusic(0); return true;
                }
                break;
        }

        return false;
    }

    private static boolean isGroundedOnSlope()
    {
        // True only when grounded on tile kinds 2 to 11 just below the player.
        if(!Sprite.isGrounded(player)) return false;
        int kind = Sprite.tileKindAt(player,0,256);
        if(kind >= 2 && kind <= 11) return true;
        else return false;
    }

    private static void chooseAnimation()
    {
        int animation;
        int groundKind = Sprite.tileKindAt(player,0,256);

        // No change when there is no tile kind below, or when the kind is 0 while moving
        // vertically.
        if(groundKind == -1) return;
        if(groundKind == 0 && player.velY != 0) return;

        switch(groundKind) {
            case 2:
            case 3: animation = 17; break;
            case 4: animation = 16; break;
            case 5:
            case 6: animation = 15; break;
            case 7:
            case 8: animation = 13; break;
            case 9: animation = 12; break;
            case 10:
            case 11: animation = 11; break;
            default: animation = 14; break;
        }

        // mirror the animation index when facing right
        if(player.direction == 1) animation = 19 + (18 - animation);

        setAnimation(animation);
    }

    public static final void checkCollisions()
    {
        // Boxes are in position units shifted right by 8, offset by the kind's box origin.
        int playerHitX = ResourceLoader.entityBoxX[player.kind]
                            + (player.posX>>8);

        int playerHitY = ResourceLoader.entityBoxY[player.kind]
                            + (player.posY>>8);

        byte playerHitW = ResourceLoader.entityBoxW[player.kind];
        int playerHitH = ResourceLoader.entityBoxH[player.kind];

        // In state 9 the player's box is 4 taller.
        if(state == 9) playerHitH += 4;

        // Pool index 0 is skipped. The player box is computed once before the loop, while
        // handleCollision sees any state changes made by earlier sprites in the same pass.
        for(int idx = 1; idx < Sprite.count; idx++) {
            Sprite other = Sprite.pool[idx];
            if(shielded && other.kind != 7 && other.kind != 8 && other.kind != 9) continue;
            
            int otherHitX = ResourceLoader.entityBoxX[other.kind]
                                + (other.posX>>8);

            int otherHitY = ResourceLoader.entityBoxY[other.kind]
                                + (other.posY>>8);

            int otherHitW = ResourceLoader.entityBoxW[other.kind];
            int otherHitH = ResourceLoader.entityBoxH[other.kind];
            
            if(shielded) {
                // Only width and height double while shielded, so the other box grows right and
                // down from its origin.
                otherHitW *=2;
                otherHitH *= 2;
            }

            if(GameEngine.rectsOverlap(playerHitX, playerHitY, playerHitW, playerHitH,
                        otherHitX, otherHitY, otherHitW, otherHitH))
                handleCollision(other);
        }
    }
}
