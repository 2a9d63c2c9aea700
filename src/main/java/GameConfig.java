/*
 * Shared static settings: the commands CommandMenu compares by reference, the level indices it
 * starts (2 for OK, 1 for back), and the soundEnabled and firstRun flags it reads and clears.
 */
import javax.microedition.lcdui.Command;

public final class GameConfig
{
    public static GameCanvas midlet;
    public static boolean soundEnabled = true;

    public static Command okCommand;
    public static Command backCommand;
    public static int startLevelIndex = 2;
    public static int menuIndex = 1;

    public static boolean firstRun;

    public static boolean debugMode;

    static {
        firstRun = true;
        debugMode = false;
    }
}
