/*
 * Runs in name order on one boot, each test starting where the one before stopped: from the title
 * into level 2, through the pause menu's items and interruptions, and back to the title. The
 * helpers wait for a tune to be the current player, enter level 2 from the map and step the pause
 * selection to an item.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
 * The pause menu, interruptions (the canvas hidden and shown again) and the music of each state.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.bootToTitle("Locale-English: on");
        // A time for level 1 opens level 2 on the map.
        GameProgress.timesPerLevel[0] = 9000;
    }

    static void tune(final int tune) throws InterruptedException {
        Emulator.waitFor("tune " + tune, 3000, new Emulator.Condition() {
            public boolean holds() {
                return GameEngine.currentMusic == ResourceLoader.g_musicPlayers[tune];
            }
        });
    }

    static void playLevelTwo() throws InterruptedException {
        Emulator.waitForState(5);
        WorldMapTest.atRest();
        // Steps right only when the cursor sits on level 1, so the helper works from either level.
        if (LevelMap.currentLevel == 1) {
            WorldMapTest.move('6');
        }
        Emulator.press('5');
        Emulator.waitForState(1);
        Emulator.waitFor("the headings", 5000, new Emulator.Condition() {
            public boolean holds() {
                // Frame 54 ends the level headings, the same frame Score waits for.
                return GameEngine.stateFrame == 54;
            }
        });
    }

    static void pauseItem(int item) throws InterruptedException {
        // At most four presses down, so a selection that never matches fails the assertion instead
        // of looping.
        for (int i = 0; i < 4 && MenuScreen.selection != item; i++) {
            Emulator.press('8');
        }
        assertEquals(item, MenuScreen.selection);
    }

    @Test
    public void g1_eachStateStartsItsTune() throws Exception {
        // 8 then 5 picks the music question's second answer, which turns the music on, so title
        // tune 8 starts.
        Emulator.keys("85");
        tune(8);
        Emulator.press('5');
        playLevelTwo();
        tune(6);
        Emulator.press(Emulator.BACK);
        // Music off is set straight on the engine while the pause menu is open.
        GameEngine.setMusicMode(0);
        Emulator.press('5');
        Emulator.frames(4);
        assertSame("with the music off nothing new plays", ResourceLoader.g_musicPlayers[6], GameEngine.currentMusic);
        GameEngine.setMusicMode(1);
    }

    @Test
    public void g2_backFreezesTheGameAndContinueGoesOn() throws Exception {
        Emulator.press(Emulator.BACK);
        assertEquals(5, MenuScreen.screen);
        assertTrue(MenuScreen.menuActive);
        assertTrue(GameEngine.paused);
        long elapsed = -GameProgress.pausedOffset;
        int x = PlayerController.player.posX;
        Emulator.frames(16);
        assertEquals(x, PlayerController.player.posX);
        Emulator.press('5');
        assertFalse(GameEngine.paused);
        assertFalse(MenuScreen.menuActive);
        long resumed = System.currentTimeMillis() - GameProgress.startMillis;
        // About a second passes paused (16 frames of 62 ms plus the press); under 700 ms more than
        // before the pause shows it was left out.
        assertTrue("the paused second is not counted", resumed - elapsed < 700);
        Emulator.hold('6', 3000, new Emulator.Condition() {
            public boolean holds() {
                // 40 << 8 is 40 pixels in the 8-bit fixed point of posX.
                return PlayerController.player.posX > (40 << 8);
            }
        });
    }

    @Test
    public void g3_musicSwitchesInThePauseMenuAndBackClosesIt() throws Exception {
        Emulator.press(Emulator.BACK);
        pauseItem(2);
        Emulator.press('4');
        assertEquals(0, GameEngine.musicMode);
        Emulator.press('6');
        assertEquals(1, GameEngine.musicMode);
        Emulator.press(Emulator.BACK);
        assertFalse(MenuScreen.menuActive);
        assertFalse(GameEngine.paused);
    }

    @Test
    public void g4_aHiddenCanvasComesBackPaused() throws Exception {
        // The calls the platform makes around an interruption such as a call.
        GameCanvas2.instance.hideNotify();
        GameCanvas2.instance.showNotify();
        assertEquals(5, MenuScreen.screen);
        assertTrue(MenuScreen.menuActive);
        assertTrue(GameEngine.paused);
        Emulator.press('5');
        assertFalse(GameEngine.paused);
    }

    @Test
    public void g5_restartGoesBackToTheMap() throws Exception {
        Emulator.press(Emulator.BACK);
        pauseItem(1);
        Emulator.press('5');
        Emulator.waitForState(5);
        assertEquals(0, GameProgress.percent);
    }

    @Test
    public void g6_theMapsPauseMenuHasItsThreeItems() throws Exception {
        WorldMapTest.atRest();
        Emulator.press(Emulator.BACK);
        assertEquals(5, MenuScreen.screen);
        Emulator.press('2');
        // Up from the opening item lands on 2, the last of the map's three.
        assertEquals("continue, music, quit", 2, MenuScreen.selection);
        Emulator.press(Emulator.BACK);
        assertFalse(MenuScreen.menuActive);
        assertEquals(5, GameEngine.state);
    }

    @Test
    public void g7_quitAsksThenGoesToTheTitle() throws Exception {
        playLevelTwo();
        Emulator.press(Emulator.BACK);
        pauseItem(3);
        Emulator.press('5');
        assertEquals(6, MenuScreen.screen);
        Emulator.press('5');
        // The question's first answer is no, which returns to the pause menu.
        assertEquals("no", 5, MenuScreen.screen);
        pauseItem(3);
        // 5 picks quit, 8 moves to yes, 5 confirms.
        Emulator.keys("585");
        Emulator.waitForState(7);
        assertTrue(MenuScreen.menuActive);
        assertEquals(2, MenuScreen.screen);
    }

    @Test
    public void g8_onTheTitleAnInterruptionOnlyStopsTheMusic() throws Exception {
        tune(8);
        GameCanvas2.instance.hideNotify();
        GameCanvas2.instance.showNotify();
        assertEquals(2, MenuScreen.screen);
        assertFalse(GameEngine.paused);
        // On the title the interruption opens no pause menu and the same title player is kept.
        assertSame(ResourceLoader.g_musicPlayers[8], GameEngine.currentMusic);
        assertEquals(7, GameEngine.state);
    }
}
