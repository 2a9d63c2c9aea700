/*
 * Boots with English fixed and checks the start question and the main menu's items, in name order
 * on one boot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
 * Start with "Locale-English" set: no language list, and no language item on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnglishStartTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.bootToTitle("Locale-English: on");
    }

    @Test
    public void b1_startOpensOnTheMusicQuestion() {
        assertEquals(7, GameEngine.state);
        assertTrue(MenuScreen.menuActive);
        assertEquals(1, MenuScreen.screen);
        // Index 19 holding the English name shows the English strings are loaded without a choice.
        assertEquals("Level 2", ResourceLoader.strings[19]);
    }

    @Test
    public void b2_theLanguageItemIsSkipped() throws Exception {
        Emulator.press('5');
        assertEquals(2, MenuScreen.screen);
        assertEquals(0, GameEngine.musicMode);
        Emulator.keys("88");
        // Two presses down reach 3 and one up lands on 1, so item 2 is passed over.
        assertEquals(3, MenuScreen.selection);
        Emulator.press('2');
        assertEquals(1, MenuScreen.selection);
    }
}
