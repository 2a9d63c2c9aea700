/*
 * Serves as the game's MIDP canvas: it shows itself, forwards painting to GameEngine.render and
 * turns raw key events into the value held in pendingKey. keyPressed filters the code,
 * normalizes it with mapKeyCode and then runs handleKey with KeyState.dispatching set. During that
 * dispatch, mapKeyCode returns codes unchanged. Releases go through onKeyUp, and clearKey feeds
 * the sentinel -1000 back through keyPressed to clear the mapped key. hideNotify and showNotify
 * stop music and set GameEngine, MenuScreen and progress flags when the application loses and
 * regains the screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 extends GameCanvas {

    /**
     * Set when handleKey receives any code other than -1000. While set, a key release only raises
     * releasePending and does not clear the mapped key.
     */
    public static boolean keyDown = false;

    public static boolean frameSawKey = false;

    public static GameCanvas2 instance = null;

    public static int framesSinceKey = 0;

    public static boolean releasePending = false;

    public static boolean starting = true;

    public GameCanvas2() {
    }

    /**
     * Entering state 0 through changeState loads image slots 2, 1, 22 and 6. The advanceProgress calls
     * that follow only advance the progress count, and only when GameEngine.state is 0.
     */
    public static final void startGame(Display display) {
        instance = new GameCanvas2();
        instance.setFullScreenMode(true);
        // Phones that report the soft keys as commands get them back as key codes -6 and -7:
        // each command sits on the soft key whose code CommandMenu presses for it.
        GameConfig.canvas = instance;
        GameConfig.okCommand = new Command("OK", Command.OK, 1);
        GameConfig.backCommand = new Command("Back", Command.BACK, 1);
        instance.addCommand(GameConfig.okCommand);
        instance.addCommand(GameConfig.backCommand);
        instance.setCommandListener(new CommandMenu());
        display.setCurrent(instance);
        ResourceLoader.loadImagePaths();
        ResourceLoader.changeState(0, -1);
        ResourceLoader.advanceProgress(1);
        ResourceLoader.advanceProgress(2);
        ResourceLoader.advanceProgress(22);
        starting = false;
    }

    public final void renderGame(Graphics g) {
        GameEngine.render(g);
    }

    private final void onKeyUp(int keyCode) {
        if (keyDown) {
            releasePending = true;
            return;
        }
        clearKey();
    }

    /**
     * Sends the sentinel through keyPressed, which passes it unchanged and sets pendingKey to
     * -1000 without setting keyDown.
     */
    public static final void clearKey() {
        instance.keyPressed(-1000);
    }

    /**
     * Number keys 0 to 9, star and pound keep their character codes. Other codes go through
     * KeyMapper, whose results are placed as on a phone keypad: 1 gives '2', 2 gives '4', 5 gives
     * '6', 6 gives '8' and 8 gives '5'. A code that matches nothing leaves the previous
     * pendingKey in place. framesSinceKey is reset after every key.
     */
    private final void handleKey(int keyCode) {
        if (keyCode != -1000) {
            keyDown = true;
        }
        switch (keyCode) {
            case -1000:
                pendingKey = -1000;
                break;
            case -7:
                pendingKey = -1002;
                break;
            case -6:
                pendingKey = -1001;
                break;
            case KEY_POUND:
                pendingKey = KEY_POUND;
                break;
            case KEY_STAR:
                pendingKey = KEY_STAR;
                break;
            case KEY_NUM0:
                pendingKey = KEY_NUM0;
                break;
            case KEY_NUM1:
                pendingKey = KEY_NUM1;
                break;
            case KEY_NUM2:
                pendingKey = KEY_NUM2;
                break;
            case KEY_NUM3:
                pendingKey = KEY_NUM3;
                break;
            case KEY_NUM4:
                pendingKey = KEY_NUM4;
                break;
            case KEY_NUM5:
                pendingKey = KEY_NUM5;
                break;
            case KEY_NUM6:
                pendingKey = KEY_NUM6;
                break;
            case KEY_NUM7:
                pendingKey = KEY_NUM7;
                break;
            case KEY_NUM8:
                pendingKey = KEY_NUM8;
                break;
            case KEY_NUM9:
                pendingKey = KEY_NUM9;
                break;
            default:
                // Game actions are mapped onto the matching number keys
                switch (KeyMapper.translate(this, keyCode)) {
                    case UP:
                        pendingKey = KEY_NUM2;
                        break;
                    case LEFT:
                        pendingKey = KEY_NUM4;
                        break;
                    case RIGHT:
                        pendingKey = KEY_NUM6;
                        break;
                    case DOWN:
                        pendingKey = KEY_NUM8;
                        break;
                    case FIRE:
                        pendingKey = KEY_NUM5;
                        break;
                    default:
                        break;
                }
                break;
        }
        framesSinceKey = 0;
    }

    /**
     * Uses the same code filter as keyPressed, so only codes from -22 to 57 and the -1000 sentinel
     * reach onKeyUp.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode >= 58) {
            return;
        }
        if (keyCode <= -23 && keyCode != -1000) {
            return;
        }
        onKeyUp(mapKeyCode(keyCode));
    }

    /**
     * When state 8 is active, a level is playing, state 2 has Score.done at 0, or state 5 is
     * pending, the method only stops music and releases the key. Otherwise it also marks a
     * transition, except in states 0 and 127. In the other play states it opens menu screen 5 when
     * no screen transition runs, pauses progress and deactivates the score. It always ends with no
     * mapped key.
     */
    public final void hideNotify() {
        boolean paused = false;
        if (GameEngine.state == 8) {
            paused = true;
        }
        if (GameProgress.levelWon || (GameEngine.state == 2 && Score.done == 0)) {
            paused = true;
        }
        if (GameEngine.nextState == 5) {
            paused = true;
        }
        if (paused) {
            GameEngine.stopMusic();
            clearKey();
            return;
        }
        GameEngine.stopMusic();
        clearKey();
        if (GameEngine.state != 0 && GameEngine.state != 127) {
            GameEngine.paused = true;
        }
        if (!MenuScreen.menuActive && GameEngine.state != 10 && GameEngine.state != 7 && GameEngine.state != 6 && GameEngine.state != 0 && GameEngine.state != 127) {
            if (ScreenTransition.state == 0) {
                MenuScreen.screen = 5;
                MenuScreen.menuActive = true;
            }
            GameProgress.pauseTimer();
            if (GameEngine.state == 3) {
                Rhythm.pause();
            }
            Score.active = false;
        }
        if (GameEngine.state == 8) {
            Dialog.state = 0;
        }
        pendingKey = -1000;
    }

    /**
     * Uses the same pause test as hideNotify and does nothing in those cases. In states other than
     * 10, 7 and 6, it keeps a transition that is already heading into or out of state 7, and
     * otherwise reopens menu screen 5 with paused set, except in state 0. In states 10, 7
     * and 6 it clears paused, and state 7 moves on to state 8.
     */
    public final void showNotify() {
        boolean paused = false;
        if (GameEngine.state == 8) {
            paused = true;
        }
        if (GameProgress.levelWon || (GameEngine.state == 2 && Score.done == 0)) {
            paused = true;
        }
        if (GameEngine.nextState == 5) {
            paused = true;
        }
        if (paused) {
            return;
        }
        if (GameEngine.state != 10 && GameEngine.state != 7 && GameEngine.state != 6) {
            if (ScreenTransition.state != 0) {
                if (GameEngine.nextState == 7 && ScreenTransition.state == 1) {
                    GameEngine.paused = false;
                    return;
                } else if (GameEngine.state == 7 && ScreenTransition.state == 3) {
                    GameEngine.paused = false;
                    return;
                }
            }
            if (GameEngine.state != 7 && GameEngine.state != 0) {
                GameEngine.paused = true;
                MenuScreen.menuActive = true;
                MenuScreen.screen = 5;
            }
            return;
        }
        GameEngine.paused = false;
        if (GameEngine.state == 7) {
            GameEngine.playMusicAsync(8, 0);
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        renderGame(g);
    }

    /**
     * Codes of 58 or more, and codes of -23 or less other than -1000, are ignored. The dispatching
     * flag is set only around handleKey, after mapKeyCode has already normalized the code.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode >= 58) {
            return;
        }
        if (keyCode <= -23 && keyCode != -1000) {
            return;
        }
        int mapped = mapKeyCode(keyCode);
        KeyState.dispatching = true;
        handleKey(mapped);
        KeyState.dispatching = false;
    }

    public final void keyRepeated(int keyCode) {
        mapKeyCode(keyCode);
        KeyState.dispatching = true;
        KeyState.dispatching = false;
    }

    // Maps device-specific key codes to the standard soft and navigation key codes
    public final int mapKeyCode(int keyCode) {
        if (KeyState.dispatching) {
            return keyCode;
        }

        // The switch keeps the sign, so -6 and -7 stay the soft keys while 6 becomes -2.
        // Codes with no case, such as -1000, pass through unchanged.
        switch (keyCode) {
            case -20:
            case 20:
                keyCode = -5;
                break;
            case 1:
                keyCode = -1;
                break;
            case 2:
                keyCode = -3;
                break;
            case 5:
                keyCode = -4;
                break;
            case 6:
                keyCode = -2;
                break;
            case 21:
                keyCode = -6;
                break;
            case 22:
                keyCode = -7;
                break;
            default:
                break;
        }
        return keyCode;
    }
}
