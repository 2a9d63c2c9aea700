/*
 * Reports a fixed width of 128 and, once full-screen mode is switched on through
 * setFullScreenMode, a fixed height of 160; the other callbacks pass straight to CanvasPlus.
 */
import com.alcatelonetouchx.CanvasPlus;

import javax.microedition.lcdui.Graphics;

public class FixedSizeCanvas extends CanvasPlus {
   public boolean fullScreen = false;

   public void paint(Graphics graphics) {
   }

   public int getWidth() {
      return 128;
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

   public void keyRepeated(int i) {
      super.keyRepeated(i);
   }

   public void showNotify() {
      super.showNotify();
   }

   public void setFullScreenMode(boolean fullScreen) {
      this.fullScreen = fullScreen;
      super.setFullScreenMode(fullScreen);
   }

   public int getHeight() {
      // When not full screen this defers to the superclass, so the flag only takes effect when set
      // through setFullScreenMode.
      return this.fullScreen ? 160 : super.getHeight();
   }
}
