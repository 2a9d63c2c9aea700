/*
 * Canvas that receives the OK and back commands and turns each into a start request with a level
 * index from GameConfig, run on a new DelayedAction thread. On the first request it reads the
 * platform property once and may switch sound off, and no start happens while soundEnabled is
 * false.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class CommandMenu extends GameCanvas implements CommandListener
{
    /**
     * Last index passed to startGame while soundEnabled was true.
     */
    public static int selectedLevel;

    public final synchronized void commandAction(Command command, Displayable displayable)
    {
        try {
            if (command == GameConfig.okCommand) {
                startGame(GameConfig.startLevelIndex);
            } else if (command == GameConfig.backCommand) {
                startGame(GameConfig.menuIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void startGame(int level)
    {
        // the feature is switched off on the GX25 and GX15 platforms
        if (GameConfig.firstRun) {
            try {
                String platform;
                // Any failure reading the property is ignored, and firstRun is cleared either way,
                // so the check never repeats.
                if (((platform = System.getProperty("microedition.platform")) != null) && ((platform.equals("GX25")) || (platform.equals("GX15")))) {
                    GameConfig.soundEnabled = false;
                }
            } catch (Throwable ignored) {
            }
            GameConfig.firstRun = false;
        }

        if (GameConfig.soundEnabled) {
            selectedLevel = level;
            DelayedAction lc = new DelayedAction(selectedLevel);
            new Thread(lc).start();
        }
    }
    public final void paint(Graphics g) {
    }
}
