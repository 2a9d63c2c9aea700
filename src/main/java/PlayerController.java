public final class PlayerController
{
    public static boolean levelActive = false;
    public static Sprite player;

    // State machine
    public static int waitTimer;
    public static int actionTimer;
    public static int countdown;
    public static int hitFrames;
    public static int flashFrames;
    public static int friction = 0;
    public static boolean shielded = false;
    public static boolean stuck = false;
    public static Sprite heldItem = null;
    public static Sprite stuckPlayer = null;

    // Checkpoint
    public static int savedState = 0;
    public static int checkpointX = 0;
    public static int checkpointY = 0;
    public static int targetX = 0;
    public static int targetY = 0;

    public static int subState = 0;
    public static int lastDirection = 0;

    // Movement constants
    private static final int JUMP_VELOCITY = Utils.scale(-4608);   // -512 * 9
    private static final int SPRING_VELOCITY = Utils.scale(1024);   // 512 * 2
    private static final int BRAKE_VELOCITY = Utils.scale(-2048);   // -256 * 8

    public static int state = 0;

    public static boolean gameOver = false;
    
    public static final void setAnimation(int animId)
    {
        player.frame = ResourceLoader.frameList[ResourceLoader.entityFrameStart[player.type] + animId];
        player.pathFlag = ResourceLoader.pathFlags[player.frame];
    }
    
    public static final void setState(int newState)
    {
        if(newState == state) return;

        int baseSpeed = Utils.distance(player.vx, player.vy);

        switch(newState) {
            case 0: // idle
                Camera.maxStep = 3072;
                waitTimer = 15;
                if(player.direction == -1) setAnimation(5);
                else setAnimation(0);

                player.vx = player.vy = 0;
                player.targetX = Utils.scale(4096);
                player.targetY = Utils.scale(4096);
                player.gravity = Utils.scale(512);
                friction = Utils.scale(128);
                break;

            case 1: // turn around
                Camera.maxStep = 3072;
                waitTimer = 15;
                if(player.direction == -1) setAnimation(6);
                else setAnimation(1);

                player.targetX = Utils.scale(1536);
                player.targetY = Utils.scale(4096);
                player.gravity = Utils.scale(512);
                friction = Utils.scale(192);
                break;

            case 2: // walking
                Camera.maxStep = 5888;
                chooseAnimation();
                GameCanvas.pressBack();
                friction = 5;
                player.targetX = player.targetY = 32768;
                player.gravity = 512;
                break;

            case 3: // jumping up
                Camera.maxStep = 3072;
                if(player.direction == -1) setAnimation(7);
                else setAnimation(2);
                player.vy = JUMP_VELOCITY;
                player.vx = SPRING_VELOCITY * (int)player.direction;
                
                player.gravity = Utils.scale(1024);
                break;

            case 4: // falling
                Camera.maxStep = 3072;
                if(GameCanvas.pendingKey == 50) GameCanvas.pressBack();
                if(player.direction == -1) setAnimation(8);
                else setAnimation(3);
                player.targetX = Utils.scale(4096);
                player.targetY = Utils.scale(4096);
                player.gravity = Utils.scale(1024);
                player.vy = 0;
                break;

            case 5: // falling after jump
                Camera.maxStep = 3072;
                if(player.direction == -1) setAnimation(9);
                else setAnimation(4);
                player.targetY = Utils.scale(256);

                player.vx = Utils.scale(1024) * player.direction;
                break;

            // sliding on slope
            case 6:
            {
                if(baseSpeed > 4096) baseSpeed = 4096;//maxVel
                if(baseSpeed < 3000) baseSpeed = 4096;//difVel
                Camera.maxStep = 5888;
                player.direction = (byte)(player.vx>0?1:-1);

                int anim = lastDirection;
                switch(subState) {
                    case 0: break;
                    case 1: anim = player.direction == 1 ? 7 : 6; if(player.direction == -1) setAnimation(15); else setAnimation(24); break;
                    case 2: anim = player.direction == 1 ? 9 : 4; if(player.direction == -1) setAnimation(12); else setAnimation(25); break;
                    case 3: anim = player.direction == 1 ? 10 : 3; if(player.direction == -1) setAnimation(17); else setAnimation(26); break;
                    default: if(player.direction == -1) setAnimation(36); else setAnimation(37); break;
                }
                if(subState < 4) {
                    player.vx = Utils.multiply(-TileMap.tileSlopeB[anim], baseSpeed) * (int)player.direction;
                    player.vy = Utils.multiply(TileMap.tileSlopeA[anim], baseSpeed) * (int)player.direction;
                }

                player.targetX = Utils.scale(32768);
                player.targetY = Utils.scale(32768);
                player.vx = Utils.scale(player.vx);
                player.vy = Utils.scale(player.vy);
                player.gravity = Utils.scale(512);
                break;
            }

            case 7: // death
                if(actionTimer > 0) return;
                Camera.maxStep = 3072;
                Hud.addLives(-1);
                Utils.playSound(5,1);
                if(Hud.lives == 0) {
                    if(player.direction == -1) setAnimation(41);
                    else setAnimation(40);
                }
                else {
                    if(player.direction == -1) setAnimation(28);
                    else setAnimation(29);
                }
                player.vx = 0;
                player.vy = 0;
                player.targetX = Utils.scale(4096);
                player.targetY = Utils.scale(4096);
                player.gravity = Utils.scale(256) + Utils.scale(128);
                friction = Utils.scale(128);
                player.gravity = Utils.scale(512);
                countdown = 8;
                actionTimer = 30;
                break;

            case 8: // hit
            {
                int speed = Utils.scale(6144);//hitspeed
                Camera.maxStep = 5888;
                int dx = targetX - player.x;
                int dy = targetY - player.y;
                int dist = Utils.distance(dx, dy);
                player.vx = Utils.multiply(Utils.divide(dx, dist), speed);
                player.vy = Utils.multiply(Utils.divide(dy, dist), speed);
                player.targetX = speed;
                player.targetY = speed;
                player.gravity = 0;
                if(player.direction == -1) setAnimation(31);
                else setAnimation(30);

                hitFrames = dist / speed;
                break;
            }

            case 9: // bonk up
                if(Utils.gameMode == 1 || Utils.gameMode == 3) {
                    Camera.maxStep = 3072;
                    if(player.direction == -1) setAnimation(32);
                    else setAnimation(33);
                    player.vx = Utils.scale(2048) * (int)player.direction;
                    player.vy = Utils.scale(-3072);
                }
                else if(Utils.gameMode == 2) {
                    player.vy = Utils.scale(-4096);
                    player.y -= 1024; //16<<6
                    setAnimation(33);
                }

                player.gravity = Utils.scale(1024);
                player.targetX = Utils.scale(4096);
                player.targetY = Utils.scale(4096);
                break;

            case 10: // bonk down
                Camera.maxStep = 3072;
                Camera.minTargetY = player.y + (ResourceLoader.entityPriority[player.type] << 8);

                if(player.direction == -1) setAnimation(34);
                else setAnimation(35);
                friction = Utils.scale(96);

                if(player.direction == -1) {
                   
                }
                else {
                }
                break;

            case 11: // landing
            case 17: // falling from spring
                if(player.direction == -1) setAnimation(36);
                else setAnimation(37);
                player.gravity = Utils.scale(1024);
                break;

            case 12: // bounced
                if(Sprite.tileAt(player,0,256) != 0) return;
                Camera.maxStep = 5888;
                if(player.direction == -1) setAnimation(36);
                else setAnimation(37);

                player.gravity = Utils.scale(512);
                player.vy = BRAKE_VELOCITY;
                break;

            case 13: // homing dash
                if(player.direction == -1) setAnimation(36);
                else setAnimation(37);
                Camera.maxStep = 5888;
                player.targetX = Utils.scale(32768);
                player.targetY = Utils.scale(32768);
                player.gravity = 0;
                friction = 0;
                break;

            case 15: // wall bounce
                Camera.maxStep = 3072;
                if(player.direction == -1) setAnimation(36);
                else setAnimation(37);
                player.vx = Utils.multiply(player.vx, 512);
                player.vy = -512;
                break;

            case 16: // homing
                Camera.maxStep = 16384;
                if(player.direction == -1) setAnimation(36);
                else setAnimation(37);
                player.targetX = Utils.scale(0);
                player.targetY = Utils.scale(0);
                player.gravity = Utils.scale(0);
                player.vy = 0;
                break;

            case 18:
                if(player.direction == -1) setAnimation(34);
                else setAnimation(35);
                flashFrames = 8;
                break;

            case 19:
                player.gravity = 0;
                break;
        }

        state = newState;
    }

    public static final void startLevel()
    {
        System.out.println("Is this not entertaining?");

        Hud.coins = Hud.kills;
        Hud.progress = Hud.deaths;
        Hud.score = Hud.retries;
        Rhythm.phase = 0;
        Hud.addLives(3);
        setState(0);
        player.x = checkpointX;
        player.y = checkpointY;
        TileMap.loadLevel(TileMap.currentLevel);
        Camera.snapTo(player.x, player.y);
    }

    public static final void updatePlayer()
    {
        if(heldItem != null) {
            if(heldItem.direction == 7 || heldItem.direction == 4 || heldItem.direction== 1) {
                player.x -= heldItem.moveSpeed;
            }
            if(heldItem.direction == 9 || heldItem.direction == 6 || heldItem.direction== 3) {
                player.x += heldItem.moveSpeed;
            }
            if(heldItem.direction == 1 || heldItem.direction == 2 || heldItem.direction == 3) {
                player.y += heldItem.moveSpeed;
            }
            heldItem = null;
        }
        actionTimer--;
        if(stuck && !Sprite.collides(player,0,0)) stuck = false;
        if(state != 19 && Utils.gameMode == 1) {
            int minX = 0;
            int maxX = (TileMap.mapWidth-1)*12<<8;
            switch(Camera.direction) {
                case 4: minX = Camera.camX + GameCanvas.halfWidthFixed; break;
                case 6: minX = Camera.camX - GameCanvas.halfWidthFixed; break;
            }
            
            if(player.x < minX) player.x = minX;
            if(player.x > maxX) player.x = maxX;
            if(state != 16) {
                switch(Camera.direction) {
                    case 2: 
                        if(player.y < Camera.camY - GameCanvas.halfHeightFixed - 16384) 
                        Utils.setScreen((byte)6,false);
                        if(player.y > Camera.camY + GameCanvas.halfHeightFixed) 
                        Utils.setScreen((byte)6,false);
                        break;
                        
                    case 6: 
                    if(Camera.screenX(player.x) < 12*256)
                        if(Sprite.tileAt(player,0,0) == 12) {
                            setState(7);
                            Utils.setScreen((byte)6,false);
                        }
                    if(player.y > (TileMap.mapHeight*12)<<8) 
                        Utils.setScreen((byte)6,false);
                        break;
                    
                    case 8: 
                        if(player.y > Camera.camY + GameCanvas.halfHeightFixed) 
                            Utils.setScreen((byte)6,false);
                        break;
                    
                    default:
                    if(player.y > (TileMap.mapHeight*12)<<8) 
                    Utils.setScreen((byte)6,false);
                        break;
                }
            }    
        }
        Sprite.tileAt(player,0,0);
        switch(state) {
            case 0:
                Camera.minTargetY = player.y;
                if(!Sprite.collides(player, 0, Utils.scale(1024))) setState(4);
                if(isOnGround()) setState(2);
                break;

            case 1:
                Camera.minTargetY = player.y;
                if(!Sprite.collides(player, 0, Utils.scale(1024))) setState(4);

                if(isOnSlope()) {
                    if(player.vx > -128 && player.vx < 128 && 
                    GameCanvas.pendingKey != 52 && GameCanvas.pendingKey!= 54) setState(0);
                } else {
                    if(player.vx > -64 && player.vx < 64 && 
                    GameCanvas.pendingKey != 52 && GameCanvas.pendingKey!= 54) setState(0);
                }
                if(isOnGround()) setState(2);
                break;

            case 2: // walking
                Camera.minTargetY = player.y;
                if(player.vx > 0) player.direction = 1;
                else player.direction = -1;
                chooseAnimation();

                if(!isOnGround() && Sprite.collides(player, 0, Utils.scale(9096))) {
                    while(!Sprite.isGrounded(player)) {
                        player.y += Utils.scale(256);
                    }
                }

                if(player.vy >= 0) player.gravity = Utils.scale(1536);
                else player.gravity = Utils.scale(512);

                if(Math.abs(player.vx) < Utils.scale(1024) && !isOnGround()) setState(0);

                int collisionType;
                if((collisionType = Sprite.tileAt(player,0,Utils.scale(256))) != -1 && collisionType != 0) lastDirection = collisionType;
                break;
            case 3: // jumping up
                if(player.vy >= 0) setState(5);
                break;

            case 4: // falling
                if(Sprite.isGrounded(player)) {
                    if(isOnGround())  setState(2);
                    else setState(1);
                }
                break;

            case 5: // falling after jump
                if(waitTimer == 0) setState(4);
                if(Sprite.isGrounded(player)) {
                    if(isOnGround()) setState(2);
                    else  {
                        if(GameCanvas.pendingKey == 50) GameCanvas.pressBack();
                        setState(1);
                    }
                }
                if(waitTimer > 0) waitTimer--;
                break;

            case 6: // slide
                Camera.minTargetY = player.y;
                chooseAnimation();

                if(player.vy > 0) {
                    setState(11);
                }
                break;

            case 7: // death
                if(Hud.lives <= 0) break;
                if(player.direction == 1) player.x -= Utils.scale(512);
                else player.x += Utils.scale(512);
                countdown--;
                if(countdown <= 0) setState(0);
                break;

            case 8: // hit
                Camera.minTargetY = player.y;
                hitFrames--;
                if(hitFrames <= 0) setState(17);
                break;

            case 9:
            case 11:
            case 17:
                if(isOnGround()) {
                    setState(2);
                    break;
                }
                if(Sprite.isGrounded(player)) {
                    setState(10);
                    if(Utils.gameMode == 2) break;
                }
                break;

            case 10:
                if(Utils.gameMode == 1) {
                    Camera.minTargetY = player.y;
                    if(Utils.abs(player.vx) < Utils.scale(64)) setState(0);
                    if(isOnGround()) setState(2);
                }
                else if(Utils.gameMode == 2) {
                    if(Utils.abs(player.vx) < Utils.scale(64)) setState(0);
                    if(isOnGround()) setState(2);
                }
                
                break;

            case 12: // bonk
                if(Sprite.isGrounded(player)) setState(2);
                break;

            case 15: // wall jump
                if(Sprite.isGrounded(player)) {
                    if(isOnGround()) setState(2);
                    else setState(1);
                }
                break;

            case 18:
                player.vx /= 2;
                flashFrames--;
                if(flashFrames <= 0) {
                    setState(0);
                    ResourceLoader.entityWidth[player.type] = 1;
                }
                break;

            case 19:
                ResourceLoader.resetImageRefs();
                player.x = checkpointX;
                player.y = checkpointY;
                Hud.kills = Hud.coins;
                Hud.deaths = Hud.progress;
                Hud.retries = Hud.score;
                TileMap.loadLevel(savedState);
                setState(0);
                levelActive = false;
                break;
        }
    }

    private static void handleCollision(Sprite hit)
    {
        switch(hit.type) {
            case 2:
            {
                int offset = GameCanvas.screenWidthFixed*-1;
                if((hit.params[0]*12<<8) < player.x) offset *= -1;
                Sprite.spawn((byte)21, Camera.camX + offset, hit.y, offset < 0 ? 6 : 4,0,0,0);
                targetX = hit.params[0]*12<<8;
                targetY = (hit.params[1]*12-32)<<8;
                shielded = true;
                if(offset >= 0) player.direction = -1;
                setState(16);
                break;
            }

            case 3:
                checkpointX = hit.x;
                checkpointY = hit.y;
                hit.alive = false;
                break;

            case 4:
                Hud.addScore(1000);
                Utils.setScreen((byte)12, true);
                Hud.ready = true;
                break;

            case 5:
            {
                if(Rhythm.phase != 0) break;
                if(state != 6 && state != 8 && state != 11) break;
                Rhythm.levelData = hit;
                player.behavior = 2;
                if(player.direction == -1) setAnimation(31);
                else setAnimation(30);
                player.x = hit.x + (12<<8);
                player.y = hit.y + (4<<8);
                Utils.setScreen((byte)3, false);

                Rhythm.reset(hit.params[2]);
                break;
            }

            case 7:
                Utils.playSound(1, 1);
                Hud.addProgress();
                hit.alive = false;
                break;

            case 8:
                Utils.playSound(1, 1);
                Hud.collectCoin();
                hit.alive = false;
                break;

            case 9:
                Utils.playSound(1, 1);
                Hud.addLives(3);
                hit.alive = false;
                break;

            case 10:
                if(hit.status == 5) break;
                if(isHitBy(hit)) {
                    if(!canInterrupt()) {
                        setState(9);
                        player.vy = Utils.scale(-2048);
                        player.vx = player.vx >> 1;
                    }
                    Sprite.setAnimation(hit,4);
                    hit.status = 5;
                    hit.timer = 16;
                    break;
                } else {
                    setState(7);
                    stuckPlayer = player;
                }
                break;

            case 11:
                if(hit.status == 4) break;
                if(isHitBy(hit)) {
                    setState(9);
                    player.vy = Utils.scale(-2048);
                    player.vx = Utils.scale(1024) * -player.direction;
                    hit.status = 4;
                    Sprite.setAnimation(hit,4);
                    break;
                } else {
                    setState(7);
                    stuckPlayer = player;
                }
                break;

            case -1:
                setState(7);
                hit.alive = false;
                stuckPlayer = player;
                break;
            case -3:
                if(hit.timer > hit.params[3] - 8) break;
                Hud.addLives(1);
                hit.alive = false;
                break;
            case -4:
                if(isHitBy(hit)) {
                    setState(9);
                    player.vy = Utils.scale(-2048);
                    player.vx = Utils.scale(1024) * (int)player.direction;
                    if(hit.status == 1) Sprite.spawn((byte)-1,hit.x+768,hit.y+3072,hit.direction,0,0,0);
                    Sprite.setAnimation(hit,4);
                    hit.status = 4;
                    hit.timer = 8;
                    break;
                } else {
                    setState(7);
                    stuckPlayer = player;
                }
                break;
                
                case 12:
                if(hit.status == 1) break;
                if(hit.status == 4) break;
                if(isHitBy(hit)) {
                    setState(9);
                    player.vy = Utils.scale(-2048);
                    player.vx = Utils.scale(1024) * (int)player.direction;
                    Sprite.setAnimation(hit,2);
                    hit.status = 4;
                    hit.behavior = 20;
                    hit.gravity = Utils.scale(512);
                    hit.targetY  = Utils.scale(4096);
                    break;
                } else {
                    setState(7);
                    stuckPlayer = player;
                }
                break;

            case 13:
                if(state != 2) break;
                if(Utils.abs(player.vx) > Utils.scale(768)) {
                    subState = hit.params[0];
                    setState(6);
                }
                break;

            case 17:
                if(hit.status == 8) break;
                if(!isHitBy(hit) || hit.status == 12) {
                    player.y -= 1536;
                    player.forceX = player.forceY = 0;
                    player.vx = Utils.scale(2048) * (int)hit.direction;
                    player.vy = Utils.scale(2048) * -1;
                } else {
                    hit.vy = 0;
                    hit.timer = 64;
                    hit.status = 8;
                    Sprite.setAnimation(hit,4);
                    player.vy = Utils.scale(2048) * -1;
                }
                break;

            case 18:
                if(hit.status == 2) break;
                if(!isHitBy(hit)) {
                    player.y -= 1536;
                    player.forceX = player.forceY = 0;
                    player.vx = Utils.scale(2048) * (int)-player.direction;
                    player.vy = Utils.scale(2048) * -1;
                } else {
                hit.vy = Utils.scale(2048);
                hit.timer = 64;
                hit.status = 2;
                Sprite.setAnimation(hit,4);
                setState(9);
                player.vy = Utils.scale(-2048);
                player.vx = Utils.scale(1024) * (int)player.direction;
                }
                break;

            case 19:
                setState(7);
                stuckPlayer = player;
                break;

            case 20:
                if(isHitBy(hit)) {
                    setState(9);
                    player.vy = Utils.scale(-2048);
                    player.vx = Utils.scale(1024) * (int)player.direction;
                    Sprite.setAnimation(hit,8);
                    hit.timer = 35;
                    break;
                } else {
                    setState(7);
                    stuckPlayer = player;
                }
                break;

            case 22:
            gameOver = true;
                switch(state) {
                    case 2: case 6:
                    case 8: case 11:
                    case 17: setState(18); break;
                }
                break;

            case 24:
                levelActive = true;
                Rhythm.yOffset = -100;
                Rhythm.phase = 0;
                Utils.setScreen((byte)1, true);
                savedState = hit.status;
                checkpointX = hit.params[0]*12<<8;
                checkpointY = hit.params[1]*12<<8;
                setState(19);
                break;

            case 28:
                setState(7);
                hit.alive = false;
                stuckPlayer = player;
                break;
        }
    }

    public static final void applyMovement()
    {
        if(shielded) return;
        
        if(stuck && (Sprite.tileAt(player,0,0) == 1 || Sprite.tileAt(player,0,0) == 12)) {
            int kind = Sprite.tileAt(player,0,0);
            while(Sprite.tileAt(player,0,0) == kind) {
                kind = Sprite.tileAt(player,0,0);
                player.x += TileMap.tileSlopeA[kind];
                player.y += TileMap.tileSlopeB[kind];
            }
        }
        if(stuck) return;

        if(Sprite.collides(player, 0, 0)) {
            if(state == 13 && player.vy < 0) return; // homing can pass through

            if(state == 3) {
                if(Sprite.tileAt(player,0,0) == 0) {
                    // going up and inside a tile = stuck against ceiling
                    if(Sprite.tileAt(player,0,3072) == -1) stuck = true;
                    return;
                }
            }

            // halve horizontal speed on these tile kinds while walking
            if(state == 2 && (Sprite.tileAt(player,0,0) == 12 || Sprite.tileAt(player,0,0) == 1)) {
                player.vx /= 2;
            }
        }

        if(Sprite.collides(player, 0, 0)) {
            while(Sprite.collides(player, 0, 0)) {
                int kind = Sprite.tileAt(player,0,0);
                player.x += TileMap.tileSlopeA[kind];
                player.y += TileMap.tileSlopeB[kind];
            }
        }
    }


    public static final void applyFriction()
    {
        if(state == 6 || state == 12 || state == 19) return;

        if(Sprite.isGrounded(player)) {
            int frames =  friction / (isOnSlope() ? 16 : 1);
            int dx = Utils.multiply(-player.vx,frames);
            int dy = Utils.multiply(-player.vy,frames);
            player.forceX += dx;
            player.forceY += dy;
        }

        if(stuck || state == 13 || state == 8) return;

        int slopeBlock = Sprite.tileAt(player,0,0);

        if(Sprite.isGrounded(player)) {
            if(slopeBlock == -1) slopeBlock = Sprite.tileAt(player,0,256);
            short slopeX = TileMap.tileSlopeA[slopeBlock];
            short slopeY = TileMap.tileSlopeB[slopeBlock];
            int scale = Utils.multiply(Utils.dot(player.vx,player.vy,slopeX,slopeY)
                                        + Utils.dot(player.forceX,player.forceY,slopeX,slopeY),-256);
            player.forceX += Utils.multiply(slopeX,scale);
            player.forceY += Utils.multiply(slopeY,scale);
        }
    }
 
    public static final boolean isOnSlope()
    {
        int slopeKind;
        if((slopeKind = Sprite.surfaceAt(player,0,3072)) >= 20) {
            if(slopeKind <= 22) return true;
        }
        return false;
    }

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
        switch(state) {
            case 2: case 6:
            case 8: case 9:
            case 10: case 11:
                Utils.playSound(0,1);
                return true;

            case 4:
                if(Utils.intersects((player.x>>8) + ResourceLoader.entityHitY[player.type],
                                (player.y>>8) + ResourceLoader.entityHitW[player.type] +
                                ResourceLoader.entityPriority[player.type] - 8,
                                ResourceLoader.entityHitH[player.type],8,
                                (other.x>>8) + ResourceLoader.entityHitY[other.type],
                                (other.y>>8) + ResourceLoader.entityHitW[other.type],
                                ResourceLoader.entityHitH[other.type],8)) {
                    Utils.playSound(0,1); return true;
                }
                break;
        }

        return false;
    }

    private static boolean isOnGround()
    {
        if(!Sprite.isGrounded(player)) return false;
        int kind;
        if((kind = Sprite.tileAt(player,0,256)) >= 2 && kind <= 11) return true;
        else return false;
    }

    private static void chooseAnimation()
    {
        int animation;
        int groundKind;

        if((groundKind = Sprite.tileAt(player,0,256)) == -1) return;
        if(groundKind == 0 && player.vy != 0) return;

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
        int playerHitX = ResourceLoader.entityHitY[player.type]
                            + (player.x>>8);

        int playerHitY = ResourceLoader.entityHitW[player.type]
                            + (player.y>>8);

        byte playerHitW = ResourceLoader.entityHitH[player.type];
        int playerPriority = ResourceLoader.entityPriority[player.type];

        if(state == 9) playerPriority += 4;

        for(int idx = 1; idx < Sprite.count; idx++) {
            Sprite other = Sprite.pool[idx];
            if(shielded && other.type != 7 && other.type != 8 && other.type != 9) continue;
            
            int otherHitX = ResourceLoader.entityHitY[other.type]
                                + (other.x>>8);

            int otherHitY = ResourceLoader.entityHitW[other.type]
                                + (other.y>>8);

            int otherHitW = ResourceLoader.entityHitH[other.type];
            int otherPriority = ResourceLoader.entityPriority[other.type];
            
            if(shielded) {
                otherHitW *=2;
                otherPriority *= 2;
            }

            if(Utils.intersects(playerHitX, playerHitY, playerHitW, playerPriority,
                        otherHitX, otherHitY, otherHitW, otherPriority))
                handleCollision(other);
        }
    }
}
