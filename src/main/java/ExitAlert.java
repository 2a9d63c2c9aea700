/*
 * Error alert with a single Exit command that ends the application through game.notifyDestroyed().
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ExitAlert extends Alert
    implements CommandListener
{
    public HappyFeet game;
    public Command exitCommand = new Command("Exit", Command.EXIT, 1);

    public ExitAlert(HappyFeet game, String title, String string) {
        super(title);
        this.game = game;
        setCommandListener(this);
        addCommand(exitCommand);
        setString(string);
        setType(AlertType.ERROR);
        // The alert stays until the command is chosen; setting this listener replaces the default
        // dismiss behaviour.
        setTimeout(Alert.FOREVER);
    }

    public final void commandAction(Command c, Displayable s) {
        if (c == exitCommand)
            game.notifyDestroyed();
    }
}
