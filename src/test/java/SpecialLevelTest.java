/*
 * Checks the Score round that level 1 opens, in one emulator session shared by the four tests.
 * start boots to the title, keys 55 through the menus, waits for the map (state 5) with the marker
 * at rest, then presses 5 to enter engine state 2. The tests run in name order, and each begins
 * where the previous one stopped: pause and resume, a wrong key, then play to the results and back
 * to the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
 * Level 1, the first level of a new game, is a special level: the Score round of engine state 2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpecialLevelTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.bootToTitle("Locale-English: on");
        Emulator.keys("55");
        Emulator.waitForState(5);
        WorldMapTest.atRest();
        Emulator.press('5');
        Emulator.waitForState(2);
    }

    /**
     * Blocks for up to 5000 ms until GameEngine.stateFrame reaches 54, so the pause test presses
     * BACK only once the round's frame count is that far.
     */
    static void roundRunning() throws InterruptedException {
        Emulator.waitFor("the round", 5000, new Emulator.Condition() {
            public boolean holds() {
                return GameEngine.stateFrame >= 54;
            }
        });
    }

    // Meets every prompt, confirms the round's result and waits on the results screen.
    static void playToTheResults() throws InterruptedException {
        // Answers each prompt with the key it wants, which wanted reads from Score.KEYS, until
        // Score.done turns nonzero.
        while (Score.done == 0) {
            Emulator.press(wanted());
        }
        Emulator.waitFor("the result", 2000, new Emulator.Condition() {
            public boolean holds() {
                return Score.resultsShown;
            }
        });
        // Confirms the shown result, then waits for state 10 and 20 more frames; f4 presses 5 once
        // more to go back to the map.
        Emulator.press('5');
        Emulator.waitForState(10);
        Emulator.frames(20);
    }

    /**
     * Score.wanted indexes Score.KEYS, giving the key char the current prompt expects.
     */
    static char wanted() {
        return (char) Score.KEYS[Score.wanted];
    }

    @Test
    public void f1_levelOneOpensTheSpecialScreen() {
        assertEquals(1, GameProgress.currentLevel);
        assertEquals(123, PlayerController.player.kind);
        assertEquals("only the hero is kept", 1, Sprite.count);
        assertTrue(Score.active);
        assertEquals(0, Score.done);
    }

    @Test
    public void f2_thePauseMenuStopsTheCountAndContinueResumesIt() throws Exception {
        roundRunning();
        Emulator.press(Emulator.BACK);
        assertEquals(5, MenuScreen.screen);
        assertTrue(MenuScreen.menuActive);
        assertFalse(Score.active);
        int timer = Score.timer;
        Emulator.frames(10);
        assertEquals(timer, Score.timer);
        Emulator.press('5');
        assertTrue(Score.active);
        assertFalse(GameEngine.paused);
        Emulator.frames(3);
        // Passes if the timer has moved or the round is past its first prompt; either shows the
        // count runs again.
        assertTrue(Score.timer != timer || Score.prompt > 1);
    }

    @Test
    public void f3_aWrongKeyCostsALife() throws Exception {
        int prompt = Score.prompt;
        // Sends 8 when 2 is wanted and 2 otherwise, so the key is never the wanted one.
        Emulator.press(wanted() == '2' ? '8' : '2');
        assertEquals(2, GameProgress.lives);
        assertEquals(prompt + 1, Score.prompt);
    }

    @Test
    public void f4_theRoundEndsInTheResultsAndOpensLevelTwo() throws Exception {
        playToTheResults();
        Emulator.press('5');
        Emulator.waitForState(5);
        // Level 1's best time sits at index 0, and winning it raises the highest unlocked level to
        // 2.
        assertTrue(GameProgress.timesPerLevel[0] > 0);
        assertEquals(2, GameProgress.maxUnlockedLevel());
    }
}
