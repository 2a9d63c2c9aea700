/*
 * Checks that on the GX25 platform the OK command moves no screen, and that the platform is not
 * read again later.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/*
 * On the GX25 platform the command bridge stays off: commands press nothing.
 */
public class CommandBridgeOffTest {

    @Test
    public void commandsPressNothingOnGx25() throws Exception {
        Emulator.bootToTitle("Locale-English: on");
        Emulator.press('5');
        System.setProperty("microedition.platform", "GX25");
        CommandBridgeTest.choose(GameConfig.okCommand);
        // Read at the first command, the flag stays off.
        assertFalse(GameConfig.commandKeysEnabled);
        assertEquals(2, MenuScreen.screen);
        System.setProperty("microedition.platform", "MicroEmulator-2.0");
        CommandBridgeTest.choose(GameConfig.okCommand);
        assertEquals("the platform is read once", 2, MenuScreen.screen);
    }
}
