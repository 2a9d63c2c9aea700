/*
 * Canvas subclass that reports a fixed width of 176 and, in full-screen mode, a fixed height of
 * 204; its other callbacks pass straight to Canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
    /**
     * Default screen size in pixels; the derived constants below are computed once at class
     * initialization, so a later change here does not update them.
     */
    public static int screenWidth = 176;

    public static int screenHeight = 204;

    public static final int halfWidth = screenWidth >> 1;

    public static final int halfHeight = screenHeight >> 1;

    /**
     * The width in 8-bit fixed point, 176 << 8 = 45056; the half-size constants below are 88 and
     * 102 before shifting.
     */
    public static final int screenWidthFixed = screenWidth << 8;

    public static final int halfWidthFixed = halfWidth << 8;

    public static final int halfHeightFixed = halfHeight << 8;

    /**
     * The current logical key; -1000 means no key, and the soft keys become -1002 and -1001.
     */
    public static int pendingKey = -1000;

	public boolean fullScreenMode = false;
	
	public void paint(Graphics g) {
	}
	
	public int getWidth() {
		return 176;
	}

	public void hideNotify() {
		super.hideNotify();
	}

	public void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
	}

	public void keyReleased(int keyCode) {
		super.keyReleased(keyCode);
	}

	public void keyRepeated(int keyCode) {
		super.keyRepeated(keyCode);
	}

	public void showNotify() {
		super.showNotify();
	}

	// Delivers a key press to this canvas, as the handset would.
	public void pressKey(int keyCode) {
		keyPressed(keyCode);
	}

	// Delivers a key release to this canvas, as the handset would.
	public void releaseKey(int keyCode) {
		keyReleased(keyCode);
	}

	public void setFullScreenMode(boolean mode) {
		// The flag is recorded first, so getHeight reflects the mode requested here.
		fullScreenMode = mode;
		super.setFullScreenMode(mode);
	}
	
	public int getHeight() {
		if (fullScreenMode) {
			return 204;
		} else {
			return super.getHeight();
		}
	}
}
