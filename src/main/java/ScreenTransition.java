/*
 * Runs a full-screen wipe where state 1 sweeps bands across the screen, state 2 keeps it fully
 * covered, state 3 sweeps them off and 0 is idle. setTransition starts it, and updateTransition
 * advances frameCounter once per frame, by 1 in mode 1 and by 2 in mode 2. paintTransition draws
 * from the same counter. At full cover the wipe may hand the engine to state 7 or 10 before
 * opening.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenTransition
{
    public static byte state = 0;

    public static byte mode = 0;

    /**
     * Counter for the current phase; passing 16 ends the phase.
     */
    public static int[] frameCounter = new int[1];

    public static final void setTransition(byte type, byte duration, byte initialState, byte param) {
        // Starting at -5 keeps the bands off screen for the first frames, since their width is
        // counter * 16 - i * 10; mode 1 needs 22 updates to finish closing, mode 2 needs 11.
        frameCounter[0] = -5;
        state = initialState;
        mode = type;
    }

    public static final void updateTransition() {
        if (state == 0) {
            return;
        }
        switch (mode)
        {
            case 1:
                switch (state) {
                    case 1:
                        frameCounter[0] += 1;
                        if (frameCounter[0] > 16) {
                            // empty the object list before switching screens
                            while (0 < ObjectList.size) {
                                ObjectList.remove(0);
                            }
                            // At the end of level 16 with a score while the engine is in state 4,
                            // the wipe moves to opening with the engine in state 7.
                            if ((GameProgress.currentLevel == 16) && (GameProgress.score > 0) && (GameEngine.state == 4)) {
                                frameCounter[0] = 0;
                                state = 3;
                                GameEngine.setState((byte) 7, true);
                            }
                            // A pending save switches the engine to state 10 and returns before
                            // opening; once the engine is in state 10 this check fails and the
                            // next update opens.
                            if ((GameProgress.saveRequested) && (GameEngine.state != 10) && (GameEngine.nextState != 10)) {
                                GameEngine.setState((byte) 10, false);
                                return;
                            }
                            frameCounter[0] = 0;
                            state = 3;
                        }
                        break;
                    // State 2 never advances here; only setTransition or a direct write of state
                    // leaves it.
                    case 2:
                    default:
                        return;
                    case 3:
                        frameCounter[0] += 1;
                        if (frameCounter[0] > 16) {
                            state = 0;
                        }
                        return;
                }
                return;
            case 2:
                switch (state) {
                    case 1:
                        frameCounter[0] += 2;
                        if (frameCounter[0] > 16) {
                            // Mode 2 repeats the pending-save check but neither clears the object
                            // list nor handles level 16.
                            if ((GameProgress.saveRequested) && (GameEngine.state != 10) && (GameEngine.nextState != 10)) {
                                GameEngine.setState((byte) 10, false);
                                break;
                            }
                            frameCounter[0] = 0;
                            state = 3;
                        }
                        break;
                    case 2:
                    default:
                        return;
                    case 3:
                        frameCounter[0] += 2;
                        if (frameCounter[0] > 16) {
                            state = 0;
                        }
                        return;
                }
        }
    }

    public static final void paintTransition(Graphics g) {
        if (state == 0) {
            return;
        }
        switch (mode) {
            case 1:
            case 2:

                switch (state) {
                    case 1:
                        g.setColor(16777215);
                        for (int i = 0; i < 6; i++)
                        {
                            // Six 40-pixel bands where band i fills counter * 16 - i * 10 pixels,
                            // each lagging 10 behind the one above for a slanted edge; at counter
                            // 10 band 0 is 160 wide and band 5 is 110, and the clip runs 32 past
                            // the fill to show images[6].
                            g.setClip(0, i * 40, frameCounter[0] * 32 / 2 - i * 10 + 32, 40);
                            g.fillRect(0, i * 40, frameCounter[0] * 32 / 2 - i * 10, 40);
                            ResourceLoader.drawImageOffset(g, ResourceLoader.images[6], frameCounter[0] * 32 / 2 - i * 10, i * 40, 0);
                        }

                        break;
                    case 2:
                        g.setColor(16777215);
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                        break;
                    case 3:
                        g.setColor(16777215);
                        for (int i = 0; i < 6; i++)
                        {
                            // Opening moves the covered area right from the same slanted edge,
                            // uncovering the screen on the left, with images[6] drawn 64 pixels
                            // before the fill.
                            g.setClip(frameCounter[0] * 32 / 2 - i * 10 - 32, i * 40, GameCanvas.screenWidth * 2, 40);
                            g.fillRect(frameCounter[0] * 32 / 2 - i * 10, i * 40, GameCanvas.screenWidth * 2, 40);
                            ResourceLoader.drawImageOffset(g, ResourceLoader.images[6], frameCounter[0] * 32 / 2 - i * 10 - 64, i * 40, 0);
                        }
                }

                return;
        }
    }
}
