/*
 * A canvas that paints nothing and acts as a command listener. It turns the OK and Back commands
 * from GameConfig into a FlashTask run on a new thread.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen2 extends FixedSizeCanvas implements CommandListener {
   public static int pendingAction;

   public final synchronized void commandAction(Command command, Displayable displayable) {
      try {
         if(command == GameConfig.okCommand) {
            dispatchAction(GameConfig.okAction);
         } else if(command == GameConfig.backCommand) {
            dispatchAction(GameConfig.backAction);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private static void dispatchAction(int action) {
      // On the first dispatch, the two listed platform names turn command keys off for good. A
      // failure reading the property still clears firstRun.
      if(GameConfig.firstRun) {
         try {
            String platform;
            if((platform = System.getProperty("microedition.platform")) != null && (platform.equals("GX25") || platform.equals("GX15"))) {
               GameConfig.commandKeysEnabled = false;
            }
         } catch (Throwable t) {
         }

         GameConfig.firstRun = false;
      }

      if(GameConfig.commandKeysEnabled) {
         // Each command overwrites pendingAction, and the task is built with the value held at
         // that moment.
         pendingAction = action;
         FlashTask task = new FlashTask(pendingAction);
         (new Thread(task)).start();
      }

   }

   public final void paint(Graphics graphics) {
   }
}
