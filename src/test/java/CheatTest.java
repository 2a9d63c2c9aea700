import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/*
 * With "Capy-Cheat" set: levels 1 to 16 are open, 7 puts the hero back at the checkpoint and 9
 * finishes the level; the last level, 16, ends on the title.
 */
public class CheatTest {

    @Test
    public void allLevelsOpenAndTheCheatKeysWork() throws Exception {
        Emulator.bootToTitle("Locale-English: on", "Capy-Cheat: on");
        Emulator.keys("55");
        Emulator.waitForState(5);
        WorldMapTest.atRest();
        for (int i = 0; i < 16; i++) {
            WorldMapTest.move('6');
        }
        assertEquals(16, LevelMap.currentLevel);
        for (int i = 0; i < 14; i++) {
            WorldMapTest.move('4');
        }
        Emulator.press('5');
        Emulator.waitForState(1);
        assertEquals(2, GameProgress.currentLevel);
        Emulator.hold('6', 5000, new Emulator.Condition() {
            public boolean holds() {
                return PlayerController.player.posX > (50 << 8);
            }
        });
        Emulator.press('7');
        assertEquals(PlayerController.checkpointX, PlayerController.player.posX);
        Emulator.frames(10);
        Emulator.hold('9', 2000, new Emulator.Condition() {
            public boolean holds() {
                return GameProgress.levelWon && GameProgress.saveRequested;
            }
        });
        Emulator.waitForState(10);
        Emulator.frames(20);
        Emulator.press('5');
        Emulator.waitForState(5);
        assertTrue(GameProgress.timesPerLevel[1] > 0);
        // Level 16, a special level, is the last: its results lead to the title.
        WorldMapTest.atRest();
        for (int i = 0; i < 14; i++) {
            WorldMapTest.move('6');
        }
        Emulator.press('5');
        Emulator.waitForState(2);
        SpecialLevelTest.roundRunning();
        SpecialLevelTest.playToTheResults();
        Emulator.press('5');
        Emulator.waitForState(7);
        assertTrue(GameProgress.timesPerLevel[15] > 0);
    }
}
