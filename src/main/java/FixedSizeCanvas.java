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

   public void keyPressee(int keyCode) {
      super.keyPressee(keyCode);
   }

   public void keyReleasee(int keyCode) {
      super.keyReleasee(keyCode);
   }

   public void keyRepeatee(int i) {
      super.keyRepeatee(i);
   }

   public void showNotify() {
      super.showNotify();
   }

   public void setFullScreenMode(boolean fullScreen) {
      this.fullScreen = fullScreen;
      super.setFullScreenMode(fullScreen);
   }

   public int getHeight() {
      return this.fullScreen ? 160 : super.getHeight();
   }
}
