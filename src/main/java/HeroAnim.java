/*
 * Short effects around the hero, each a sprite of kind EFFECT in the Sprite pool: a puff of dust
 * behind the hero when it sets off walking, one under it when it jumps, and sparkles over the
 * title screen. The kind's animation 0 is the puff and animation 2 the sparkle (each with its
 * mirrored twin). update ages the effects and releases the finished ones; it runs in the states
 * that show them (play, game over and the title).
 */
public final class HeroAnim {
    public static final byte EFFECT = 31;

    /** Frames an effect stays on screen. */
    public static final int LIFETIME = 8;

    public static final void update() {
        for (int i = 0; i < Sprite.count; i++) {
            Sprite s = Sprite.pool[i];
            if (s.kind == EFFECT && --s.timer <= 0) {
                Sprite.release(i--);
            }
        }
    }

    // A sparkle at a random spot in the upper half of the screen.
    public static final void sparkle() {
        int x = Camera.camX - GameCanvas.halfWidthFixed + (GameEngine.randomInt(GameCanvas.screenWidth) << 8);
        int y = Camera.camY - GameCanvas.halfHeightFixed + (GameEngine.randomInt(GameCanvas.halfHeight) << 8);
        spawn(x, y, 6, 2);
    }

    // Jump dust under a hero facing left.
    public static final void jumpDustLeft() {
        spawn(PlayerController.player.posX, PlayerController.player.posY, 4, 0);
    }

    // Jump dust under a hero facing right.
    public static final void jumpDustRight() {
        spawn(PlayerController.player.posX, PlayerController.player.posY, 6, 0);
    }

    // Dust left behind, to the right, by a hero setting off to the left.
    public static final void walkDustLeft() {
        spawn(PlayerController.player.posX + (8 << 8), PlayerController.player.posY, 4, 0);
    }

    // Dust left behind, to the left, by a hero setting off to the right.
    public static final void walkDustRight() {
        spawn(PlayerController.player.posX - (8 << 8), PlayerController.player.posY, 6, 0);
    }

    private static void spawn(int x, int y, int dir, int animation) {
        Sprite s = Sprite.spawn(EFFECT, x, y, dir, 0, 0, 0);
        if (s == null) {
            return;
        }
        Sprite.setFrame(s, animation);
        // Animated, and left alone by physics, collisions and behaviour.
        s.flags = 0x02;
        s.timer = LIFETIME;
    }
}
