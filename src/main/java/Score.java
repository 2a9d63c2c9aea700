import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/*
 * The special levels' screen, engine state 2. On the level's scene, with the hero in pose 123, a
 * round of prompts runs: each shows one of the keys 2, 4, 6 and 8, to be pressed before its time
 * runs out. The right key scores and the hero strikes the key's pose; a wrong key or a missed
 * prompt costs a life, as a hit does in play, and with no lives left the game is over (state 6).
 * The count runs while active and waits while not (the pause menu). After the last prompt the
 * round is done: the result stays on screen until OK, and the level then ends the way a won
 * level does (results, save, map).
 */
public final class Score {
    /** Prompts in a round. */
    public static final int ROUND = 10;

    /** Keys the prompts ask for, and the hero's pose for each. */
    public static final int[] KEYS = { Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM8 };

    public static final int[] POSES = { 2, 3, 4, 5 };

    public static boolean active = false;

    /** 0 while the round runs, 1 once it is over. */
    public static int done = 0;

    /** Set once the result of a finished round has been drawn; OK is taken only then. */
    public static boolean resultsShown = false;

    public static int level = 0;

    /** Prompts given so far, and how many of them were met. */
    public static int prompt = 0;

    public static int hits = 0;

    /** Index into KEYS of the key asked for, and the frames left to press it. */
    public static int wanted = 0;

    public static int timer = 0;

    public static final void setLevel(int level) {
        Score.level = level;
        // A round after a game over starts with lives again, as play does after one.
        if (GameProgress.lives <= 0) {
            GameProgress.addLife(3);
        }
        active = true;
        resultsShown = false;
        startCount();
    }

    public static final void startCount() {
        done = 0;
        prompt = 0;
        hits = 0;
        nextPrompt();
    }

    // Frames a prompt lasts; later special levels give less time.
    public static final int promptTime() {
        return 32 - (level > 0 ? level : 0);
    }

    private static void nextPrompt() {
        if (prompt == ROUND) {
            done = 1;
            return;
        }
        prompt++;
        wanted = GameEngine.randomInt(KEYS.length);
        timer = promptTime();
    }

    private static void miss() {
        GameProgress.addLife(-1);
        GameEngine.playMusic(5);
        if (GameProgress.lives <= 0) {
            GameEngine.setState((byte) 6, false);
            return;
        }
        nextPrompt();
    }

    public static final void updateCount() {
        int key = GameCanvas.pendingKey;
        if (done != 0) {
            // The finished round ends the level as a reached goal does.
            if (resultsShown && (key == Canvas.KEY_NUM5 || key == -1001) && !GameProgress.levelWon) {
                GameCanvas2.clearKey();
                GameProgress.levelWon = true;
                if (GameProgress.bestTime == 0) {
                    GameProgress.formatTime(GameProgress.elapsedMillis, true);
                }
                GameProgress.saveRequested = true;
                GameEngine.setState((byte) 5, true);
            }
            return;
        }
        // The round starts once the level headings are over, and waits while paused.
        if (!active || GameEngine.stateFrame < 54 || GameProgress.lives <= 0) {
            return;
        }
        if (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM8) {
            GameCanvas2.clearKey();
            if (key == KEYS[wanted]) {
                hits++;
                GameProgress.addScore(100);
                GameEngine.playMusic(1);
                PlayerController.setAnimation(POSES[wanted]);
                nextPrompt();
            } else {
                miss();
            }
            return;
        }
        if (--timer <= 0) {
            miss();
        }
    }

    public static final void paint(Graphics g) {
        TileMap.draw(g);
        Sprite.render(g);
        GameProgress.paintHud(g);
        if (done == 0) {
            if (GameEngine.stateFrame < 54 || GameProgress.lives <= 0) {
                return;
            }
            // The key to press, the time left for it and the prompt's number.
            GameEngine.drawText("" + (char) KEYS[wanted], GameCanvas.halfWidth - 3, 90, 0, 12, g);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(16777215);
            g.fillRect(GameCanvas.halfWidth - 40, 100, 80 * timer / promptTime(), 4);
            GameEngine.drawText(prompt + "/" + ROUND, GameCanvas.halfWidth - 14, 120, 1, 13, g);
        } else {
            GameEngine.drawText(hits + "/" + ROUND, GameCanvas.halfWidth - 14, 90, 1, 13, g);
            MenuScreen.drawLeftButton(g);
            resultsShown = true;
        }
    }

    public static final void onResume() {
        active = true;
    }
}
