/*
 * Shared static settings: the commands CommandMenu compares by reference, the soft-key actions it
 * starts (2 for OK, 1 for back), and the commandKeysEnabled and firstRun flags it reads and clears.
 */
import javax.microedition.lcdui.Command;

public final class GameConfig
{
    public static GameCanvas canvas;
    public static boolean commandKeysEnabled = true;

    public static Command okCommand;
    public static Command backCommand;
    public static int okAction = 2;
    public static int backAction = 1;

    public static boolean firstRun;

    public static boolean debugMode;

    static {
        firstRun = true;
        debugMode = false;
    }
}
