import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/*
 * Engine state 4: a page of wrapped text over the level, paged with OK; OK on the last page
 * returns to the state before. The text is the level's name line. Nothing in this build enters
 * state 4; GameEngine draws it through paint and runs update and apply each frame while in it.
 * wrapIndex is where the page on screen starts; MenuScreen clears it with GameEngine's own
 * before a dialog opens.
 */
public final class Settings {
    public static int wrapIndex = 0;

    /** Set by update once OK is pressed on the last page; apply then leaves the state. */
    public static boolean finished = false;

    public static final void paint(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        String text = ResourceLoader.strings[17 + GameProgress.currentLevel];
        if (text != null) {
            GameEngine.textOverflow = 0;
            GameEngine.drawWrappedText(text, 5, 20, 0, 12, g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 40, text.length(), wrapIndex);
        }
    }

    public static final void update() {
        if (GameCanvas.pendingKey == Canvas.KEY_NUM5 || GameCanvas.pendingKey == -1001) {
            GameCanvas2.clearKey();
            if (GameEngine.textOverflow == 1) {
                wrapIndex = GameEngine.wrapIndex;
            } else {
                finished = true;
            }
        }
    }

    public static final void apply() {
        if (finished) {
            finished = false;
            wrapIndex = 0;
            GameEngine.setState(GameEngine.prevState, true);
        }
    }
}
