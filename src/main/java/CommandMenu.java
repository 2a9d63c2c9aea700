/*
 * Canvas that receives the OK and back commands and turns each into a soft-key press by an action
 * index from GameConfig, run on a new DelayedAction thread. On the first request it reads the
 * platform property once and may switch the presses off, and no press happens while
 * commandKeysEnabled is false.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class CommandMenu extends GameCanvas implements CommandListener
{
    /**
     * Last action passed to pressSoftKey while commandKeysEnabled was true.
     */
    public static int lastAction;

    public final synchronized void commandAction(Command command, Displayable displayable)
    {
        try {
            if (command == GameConfig.okCommand) {
                pressSoftKey(GameConfig.okAction);
            } else if (command == GameConfig.backCommand) {
                pressSoftKey(GameConfig.backAction);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void pressSoftKey(int action)
    {
        // the feature is switched off on the GX25 and GX15 platforms
        if (GameConfig.firstRun) {
            try {
                String platform = System.getProperty("microedition.platform");
                // Any failure reading the property is ignored, and firstRun is cleared either way,
                // so the check never repeats.
                if (platform != null && (platform.equals("GX25") || platform.equals("GX15"))) {
                    GameConfig.commandKeysEnabled = false;
                }
            } catch (Throwable ignored) {
            }
            GameConfig.firstRun = false;
        }

        if (GameConfig.commandKeysEnabled) {
            lastAction = action;
            new Thread(new DelayedAction(lastAction)).start();
        }
    }
    public final void paint(Graphics g) {
    }
}
