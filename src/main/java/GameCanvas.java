/*
 * Canvas subclass that reports a fixed width of 176 and, in full-screen mode, a fixed height of
 * 204; its other callbacks pass straight to Canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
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
