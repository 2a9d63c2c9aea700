/*
 * Canvas that receives the OK and back commands and turns each into a soft-key press by an action
 * index from GameConfig, run on a new DelayedAction thread. On the first request it reads the
 * platform property once and may switch sound off, and no press happens while soundEnabled is
 * false.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class CommandMenu extends GameCanvas implements CommandListener
{
    /**
     * Last index passed to pressSoftKey while soundEnabled was true.
     */
    public static int selectedLevel;

    public final synchronized void commandAction(Command command, Displayable displayable)
    {
        try {
            if (command == GameConfig.okCommand) {
                pressSoftKey(GameConfig.startLevelIndex);
            } else if (command == GameConfig.backCommand) {
                pressSoftKey(GameConfig.menuIndex);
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
                    GameConfig.soundEnabled = false;
                }
            } catch (Throwable ignored) {
            }
            GameConfig.firstRun = false;
        }

        if (GameConfig.soundEnabled) {
            selectedLevel = action;
            new Thread(new DelayedAction(selectedLevel)).start();
        }
    }
    public final void paint(Graphics g) {
    }
}
