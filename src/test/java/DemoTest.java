/*
 * Checks that in demo mode choosing level 5 on the map opens the demo dialog, and OK returns to
 * the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/*
 * With "Capy-Demo" set, levels above 4 open the demo message instead of starting.
 */
public class DemoTest {

    @Test
    public void levelsAboveFourShowTheDemoMessage() throws Exception {
        Emulator.bootToTitle("Locale-English: on", "Capy-Demo: yes");
        // Times for levels 1 to 4 let the map cursor reach level 5, as checked below.
        for (int i = 0; i < 4; i++) {
            GameProgress.timesPerLevel[i] = 9000;
        }
        Emulator.keys("55");
        Emulator.waitForState(5);
        for (int i = 0; i < 4; i++) {
            WorldMapTest.move('6');
        }
        assertEquals(5, LevelMap.currentLevel);
        Emulator.press('5');
        Emulator.waitForState(8);
        assertSame(ResourceLoader.strings[77], Dialog.message);
        Emulator.press('5');
        Emulator.waitForState(5);
    }
}
