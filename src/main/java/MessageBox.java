import javax.microedition.lcdui.Graphics;

public final class MessageBox {

    public static byte state = 0;
    public static String message;

    public static final void show(String text) {
        message = text;
        state = 1;

        if (MenuScreen.bonusFlag) {
            substituteVersion();
        }

        MenuScreen.inMenu = false;
        Utils.switchScreen((byte) 8, false);
    }

    public static final void update() {
        if (state == 0) {
            return;
        }

        switch (state) {
            case 1:
                state = 2;
                return;

            case 2:
                if (GameCanvas.pendingKey == -1002) {
                    state = 3;
                    Utils.scrollLine = 0;
                    GameCanvas.pressBack();
                }

                if (GameCanvas.pendingKey == 53 || GameCanvas.pendingKey == -1001 || GameCanvas.pendingKey == 56) {
                    if (Utils.pendingScroll == 1) {
                        Utils.pendingScroll = 0;
                    }
                    if (Utils.atBottom && GameCanvas.pendingKey != 56) {
                        Utils.scrollLine = 0;
                        state = 3;
                    }

                    GameCanvas.pressBack();
                }

                if (GameCanvas.pendingKey == 50) {
                    for (int line = Utils.lineOffsets.length - 1; line >= 0; line--) {
                        if (Utils.lineOffsets[line] < Utils.scrollLine && (Utils.lineOffsets[line] != 0 || line == 0)) {
                            if (line == 0) {
                                Utils.scrollLine = Utils.lineOffsets[line];
                            } else {
                                Utils.scrollLine = Utils.lineOffsets[line - 1];
                            }

                            break;
                        }
                    }
                    if (Utils.pendingScroll == 1) {
                        Utils.pendingScroll = 0;
                    }
                    GameCanvas.pressBack();
                }
                return;

            case 3:
                state = 0;
                MenuScreen.screenState = 2;
                MenuScreen.inMenu = true;
                break;
        }
    }

    public static final void render(Graphics g) {
        if (state == 0) {
            return;
        }

        if (Utils.pendingScroll == 0 && state != 3) {
            g.setColor(0);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(16777215);

            if (message != null) {
                Utils.drawText(message, 5, 5, g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 18, Utils.scrollLine);
            }

            boolean canScrollUp = false;

            for (int line = Utils.lineOffsets.length - 1; line >= 0; line--) {
                if (Utils.lineOffsets[line] < Utils.scrollLine && (Utils.lineOffsets[line] != 0 || line == 0)) {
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

            if (!Utils.atBottom) {
                g.drawString("v", GameCanvas.screenWidth - 8, GameCanvas.screenHeight - 25, 0);
                g.drawString("v", GameCanvas.screenWidth - 8, GameCanvas.screenHeight - 35, 0);
            }

            MenuScreen.paintLeftIcon(g);
            MenuScreen.paintRightIcon(g);
        }
    }

    // replaces each '$' in the message with the MIDlet version
    private static void substituteVersion() {
        for (int i = 0; i < message.length(); i++) {
            byte ch = (byte) message.charAt(i);

            if (ch == 36) {
                message = new StringBuffer().append(message.substring(0, i)).append(HappyFeet.instance.getAppProperty("MIDlet-Version")).append(message.substring(i + 1)).toString();
            }
        }

        MenuScreen.bonusFlag = false;
    }
}
