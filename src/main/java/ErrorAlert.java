/*
 * Shows a modal error alert whose Exit command ends the MIDlet.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ErrorAlert extends Alert implements CommandListener {
   public HappyFeet game;
   public Command exitCommand = new Command("Exit", 7, 1);

   public ErrorAlert(HappyFeet game, String title, String message) {
      super(title);
      this.game = game;
      this.setCommandListener(this);
      this.addCommand(this.exitCommand);
      this.setString(message);
      this.setType(AlertType.ERROR);
      // -2 is Alert.FOREVER, so the alert stays up until the user picks Exit.
      this.setTimeout(-2);
   }

   public final void commandAction(Command command, Displayable displayable) {
      if(command == this.exitCommand) {
         // notifyDestroyed ends the MIDlet directly, so destroyApp is not called first.
         this.game.notifyDestroyed();
      }

   }
}
