import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

/*
 * A phone that reports its soft keys as commands: the command on each soft key reaches the game
 * as that soft key's code, through CommandMenu and DelayedAction.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommandBridgeTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.bootToTitle("Locale-English: on");
        Emulator.press('5');
        assertEquals(2, MenuScreen.screen);
    }

    static Command softKeyCommand(String name) {
        for (Object o : DeviceFactory.getDevice().getSoftButtons()) {
            SoftButton button = (SoftButton) o;
            if (button.getName().equals(name)) {
                return button.getCommand();
            }
        }
        return null;
    }

    // What the phone does when a soft key holding a command is pressed.
    static void choose(Command command) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, GameCanvas2.instance);
        Emulator.frames(8);
    }

    @Test
    public void c1_eachCommandSitsOnTheSoftKeyItPresses() {
        assertSame(GameConfig.canvas, GameCanvas2.instance);
        assertSame(GameConfig.backCommand, softKeyCommand("SOFT1"));
        assertSame(GameConfig.okCommand, softKeyCommand("SOFT2"));
    }

    @Test
    public void c2_choosingACommandDeliversItsSoftKey() throws Exception {
        choose(softKeyCommand("SOFT2"));
        assertEquals("OK presses -7, back: the exit question", 4, MenuScreen.screen);
        assertEquals(2, CommandMenu.lastAction);
        choose(softKeyCommand("SOFT1"));
        assertEquals("Back presses -6, choose: its first item, no", 2, MenuScreen.screen);
        assertEquals(1, CommandMenu.lastAction);
    }
}
