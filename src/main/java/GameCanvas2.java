/*
 * Serves as the game's MIDP canvas: it shows itself, forwards painting to GameEngine.render and
 * turns raw key events into the value held in pendingKey. keyPressed filters the code,
 * normalizes it with mapKeyCode and then runs handleKey with KeyState.dispatching set. During that
 * dispatch, mapKeyCode returns codes unchanged. Releases go through onKeyUp, and pressBackKey feeds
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
     * g_key_enabled and does not clear the mapped key.
     */
    public static boolean m_during = false;

    public static boolean m_isIn = false;

    public static GameCanvas2 g_current = null;

    public static int g_key_stated = 0;

    public static boolean g_key_enabled = false;

    public static boolean g_enabled = true;

    public GameCanvas2() {
    }

    /**
     * Entering state 0 through changeState loads image slots 2, 1, 22 and 6. The loadImage calls
     * that follow only advance the progress count, and only when GameEngine.state is 0.
     */
    public static final void startGame(Display display) {
        g_current = new GameCanvas2();
        g_current.setFullScreenMode(true);
        // Phones that report the soft keys as commands get them back as key codes -6 and -7:
        // each command sits on the soft key whose code CommandMenu presses for it.
        GameConfig.midlet = g_current;
        GameConfig.okCommand = new Command("OK", Command.OK, 1);
        GameConfig.backCommand = new Command("Back", Command.BACK, 1);
        g_current.addCommand(GameConfig.okCommand);
        g_current.addCommand(GameConfig.backCommand);
        g_current.setCommandListener(new CommandMenu());
        display.setCurrent(g_current);
        ResourceLoader.loadImagePaths();
        ResourceLoader.changeState(0, -1);
        ResourceLoader.loadImage(1);
        ResourceLoader.loadImage(2);
        ResourceLoader.loadImage(22);
        g_enabled = false;
    }

    public final void renderGame(Graphics g) {
        GameEngine.render(g);
    }

    private final void onKeyUp(int keyCode) {
        if (m_during) {
            g_key_enabled = true;
            return;
        }
        pressBackKey();
    }

    /**
     * Sends the sentinel through keyPressed, which passes it unchanged and sets pendingKey to
     * -1000 without setting m_during.
     */
    public static final void pressBackKey() {
        g_current.keyPressed(-1000);
    }

    /**
     * Number keys 0 to 9, star and pound keep their character codes. Other codes go through
     * KeyMapper, whose results are placed as on a phone keypad: 1 gives '2', 2 gives '4', 5 gives
     * '6', 6 gives '8' and 8 gives '5'. A code that matches nothing leaves the previous
     * pendingKey in place. g_key_stated is reset after every key.
     */
    private final void handleKey(int keyCode) {
        if (keyCode != -1000) {
            m_during = true;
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
        g_key_stated = 0;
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
        if (GameProgress.tempFlag || (GameEngine.state == 2 && Score.done == 0)) {
            paused = true;
        }
        if (GameEngine.nextState == 5) {
            paused = true;
        }
        if (paused) {
            GameEngine.stopMusic();
            pressBackKey();
            return;
        }
        GameEngine.stopMusic();
        pressBackKey();
        if (GameEngine.state != 0 && GameEngine.state != 127) {
            GameEngine.transitioning = true;
        }
        if (!MenuScreen.idle && GameEngine.state != 10 && GameEngine.state != 7 && GameEngine.state != 6 && GameEngine.state != 0 && GameEngine.state != 127) {
            if (ScreenTransition.state == 0) {
                MenuScreen.screen = 5;
                MenuScreen.idle = true;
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
     * otherwise reopens menu screen 5 with transitioning set, except in state 0. In states 10, 7
     * and 6 it clears transitioning, and state 7 moves on to state 8.
     */
    public final void showNotify() {
        boolean paused = false;
        if (GameEngine.state == 8) {
            paused = true;
        }
        if (GameProgress.tempFlag || (GameEngine.state == 2 && Score.done == 0)) {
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
                    GameEngine.transitioning = false;
                    return;
                } else if (GameEngine.state == 7 && ScreenTransition.state == 3) {
                    GameEngine.transitioning = false;
                    return;
                }
            }
            if (GameEngine.state != 7 && GameEngine.state != 0) {
                GameEngine.transitioning = true;
                MenuScreen.idle = true;
                MenuScreen.screen = 5;
            }
            return;
        }
        GameEngine.transitioning = false;
        if (GameEngine.state == 7) {
            GameEngine.setStateWith(8, 0);
        }
    }

    public final void paint(Graphics g) {
        // The clip uses literal values that equal the default screenWidth and screenHeight.
        g.setClip(0, 0, 176, 204);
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
