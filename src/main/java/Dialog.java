/*
 * Shows a message full screen as engine state 8 and pages through it, then hands the keys back to
 * the main menu. show stores the text and sets state 1; updateDialog, run each frame, moves state
 * through 1, 2 and 3 back to 0, reading keys only in 2. paint draws the page from
 * GameEngine.wrapIndex, sharing lineBreaks, textOverflow and atTextEnd with GameEngine.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Dialog {

    /**
     * 0 idle, 1 just opened, 2 reading keys, 3 closing; paint draws nothing at 0 or 3.
     */
    public static byte state = 0;
    public static String message;

    // The program's callers pass a box; the dialog always fills the screen, so x, y, h and n are
    // not used.
    public static final void show(String text, int x, int y, int h, int n) {
        message = text;
        state = 1;

        // The '$' substitution runs only while MenuScreen has set this flag, and substituteVersion
        // clears it.
        if (MenuScreen.textDialogOpened) {
            substituteVersion();
        }

        MenuScreen.menuActive = false;
        GameEngine.setState((byte) 8, false);
    }

    public static final void updateDialog() {
        if (state == 0) {
            return;
        }

        switch (state) {
            case 1:
                // The first update after show only advances, so keys count from the next frame on.
                state = 2;
                return;

            case 2:
                if (GameCanvas.pendingKey == -1002) {
                    state = 3;
                    GameEngine.wrapIndex = 0;
                    GameCanvas2.clearKey();
                }

                if (GameCanvas.pendingKey == Canvas.KEY_NUM5 || GameCanvas.pendingKey == -1001 || GameCanvas.pendingKey == Canvas.KEY_NUM8) {
                    // Clearing the overflow flag lets paint draw again, as it draws only while
                    // textOverflow is 0.
                    if (GameEngine.textOverflow == 1) {
                        GameEngine.textOverflow = 0;
                    }
                    // Key 8 only pages on; 5 or -1001 closes once the end of the text is on
                    // screen.
                    if (GameEngine.atTextEnd && GameCanvas.pendingKey != Canvas.KEY_NUM8) {
                        GameEngine.wrapIndex = 0;
                        state = 3;
                    }

                    GameCanvas2.clearKey();
                }

                if (GameCanvas.pendingKey == Canvas.KEY_NUM2) {
                    for (int line = GameEngine.lineBreaks.length - 1; line >= 0; line--) {
                        // Finds the last break before wrapIndex, skipping zero entries after index
                        // 0, and moves back to the break before it: lineBreaks {0, 10, 25, 0} with
                        // wrapIndex 30 skip entry 3, match entry 2 and set wrapIndex to 10.
                        if (GameEngine.lineBreaks[line] < GameEngine.wrapIndex && (GameEngine.lineBreaks[line] != 0 || line == 0)) {
                            if (line == 0) {
                                GameEngine.wrapIndex = GameEngine.lineBreaks[line];
                            } else {
                                GameEngine.wrapIndex = GameEngine.lineBreaks[line - 1];
                            }

                            break;
                        }
                    }
                    if (GameEngine.textOverflow == 1) {
                        GameEngine.textOverflow = 0;
                    }
                    GameCanvas2.clearKey();
                }
                return;

            case 3:
                state = 0;
                MenuScreen.screen = 2;
                MenuScreen.menuActive = true;
                break;
        }
    }

    public static final void paint(Graphics g) {
        if (state == 0) {
            return;
        }

        if (GameEngine.textOverflow == 0 && state != 3) {
            g.setColor(0);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(16777215);

            if (message != null) {
                GameEngine.drawWrappedText(message, 5, 5, 0, 12, g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 18, message.length(), GameEngine.wrapIndex);
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            boolean canScrollUp = false;

            // The same test as the 2 key: the up arrows show when a break at an index above 0 lies
            // before wrapIndex.
            for (int line = GameEngine.lineBreaks.length - 1; line >= 0; line--) {
                if (GameEngine.lineBreaks[line] < GameEngine.wrapIndex && (GameEngine.lineBreaks[line] != 0 || line == 0)) {
                    if (line != 0) {
                        canScrollUp = true;
                    }
                }
            }
            g.setColor(16759603);
            if (canScrollUp) {
                g.drawString("^", GameCanvas.screenWidth - 8, 0, 0);
                g.drawString("^", GameCanvas.screenWidth - 8, 10, 0);
            }

            if (!GameEngine.atTextEnd) {
                g.drawString("v", GameCanvas.screenWidth - 8, GameCanvas.screenHeight - 25, 0);
                g.drawString("v", GameCanvas.screenWidth - 8, GameCanvas.screenHeight - 35, 0);
            }

            MenuScreen.drawLeftButton(g);
            MenuScreen.drawRightButton(g);
        }
    }

    // replaces each '$' in the message with the MIDlet version
    private static void substituteVersion() {
        for (int i = 0; i < message.length(); i++) {
            // 36 is '$'; the message is rebuilt around it with the MIDlet-Version property, and
            // the scan goes on through the new text.
            byte ch = (byte) message.charAt(i);

            if (ch == 36) {
                message = new StringBuffer().append(message.substring(0, i)).append(HappyFeet.instance.getAppProperty("MIDlet-Version")).append(message.substring(i + 1)).toString();
            }
        }

        MenuScreen.textDialogOpened = false;
    }
}
