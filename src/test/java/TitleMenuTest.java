/*
 * Walks the title menus in one emulator session booted without the English-locale property, so the
 * first start asks for a language and then for music. The tests run in name order and share that
 * session: each leaves MenuScreen on the main menu (screen 2), where the next one moves down to
 * its item with mainMenuItem. The last test ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
 * Start without "Locale-English", then the title menu's items in the order a user meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.bootToTitle();
    }

    /**
     * Requires the main menu, then steps down with 8 until the item is selected. Because the
     * menu's 8 items wrap (see a3), at most seven presses reach any item; the loop stops after 8,
     * and the assert fails instead of looping on.
     */
    private static void mainMenuItem(int item) throws InterruptedException {
        assertEquals(2, MenuScreen.screen);
        for (int i = 0; i < 8 && MenuScreen.selection != item; i++) {
            Emulator.press('8');
        }
        assertEquals(item, MenuScreen.selection);
    }

    // Page 1 of the help text overflows its box; page 2 ends the text.
    private static void waitForPage(final int page) throws InterruptedException {
        Emulator.waitFor("page " + page, 5000, new Emulator.Condition() {
            public boolean holds() {
                return page == 1 ? GameEngine.textOverflow == 1 && !GameEngine.atTextEnd : GameEngine.atTextEnd;
            }
        });
    }

    @Test
    public void a1_startShowsTheLanguageListOnTheTitle() {
        // State 7 is where the title menus run, and screen 0 is the language list with English
        // first.
        assertEquals(7, GameEngine.state);
        assertEquals("the loading bar ran to full", 74, ResourceLoader.progress);
        assertTrue("menu shown", MenuScreen.menuActive);
        assertEquals(0, MenuScreen.screen);
        assertEquals("English", MenuScreen.texts[0]);
    }

    @Test
    public void a2_languageThenMusicOnFirstStart() throws Exception {
        Emulator.press(Emulator.BACK);
        assertEquals("back is ignored on the language list", 0, MenuScreen.screen);
        // 5 picks English; after two frames, string 40 starts with Help, the same string a5 opens.
        Emulator.press('5');
        Emulator.frames(2);
        assertEquals(1, MenuScreen.screen);
        assertTrue(ResourceLoader.strings[40].startsWith("Help"));
        Emulator.press(Emulator.BACK);
        assertEquals("back is ignored on the music question", 1, MenuScreen.screen);
        // 8 then 5 answers the music question; musicMode becomes 1, and the title tune, music
        // player 8, must start within 5000 ms.
        Emulator.keys("85");
        assertEquals(2, MenuScreen.screen);
        assertEquals(1, GameEngine.musicMode);
        Emulator.waitFor("the title tune", 5000, new Emulator.Condition() {
            public boolean holds() {
                return GameEngine.currentMusic == ResourceLoader.g_musicPlayers[8];
            }
        });
    }

    @Test
    public void a3_mainMenuWrapsAndTogglesTheMusic() throws Exception {
        Emulator.press('2');
        assertEquals("up from the first item wraps to the last", 7, MenuScreen.selection);
        Emulator.press('8');
        assertEquals(0, MenuScreen.selection);
        mainMenuItem(1);
        // On the music item, 4 sets mode 0, 6 sets 1 and 5 toggles; texts[6 + mode] holds the
        // label, Off for 0.
        Emulator.press('4');
        assertEquals(0, GameEngine.musicMode);
        assertEquals("Off", MenuScreen.texts[6 + GameEngine.musicMode]);
        Emulator.press('6');
        assertEquals(1, GameEngine.musicMode);
        Emulator.press('5');
        assertEquals(0, GameEngine.musicMode);
    }

    @Test
    public void a4_languageStepsThroughTheLanguages() throws Exception {
        mainMenuItem(2);
        Emulator.press('6');
        Emulator.frames(2);
        assertEquals(1, MenuScreen.language);
        // From language 1, two presses of 4 pass 0 and wrap to 5, so there are six languages; 6
        // then wraps 5 back to 0, and texts[13] reads Start in English again.
        Emulator.keys("44");
        Emulator.frames(2);
        assertEquals("left from the first language wraps to the last", 5, MenuScreen.language);
        Emulator.press('6');
        Emulator.frames(2);
        assertEquals(0, MenuScreen.language);
        assertEquals("Start", MenuScreen.texts[13]);
    }

    @Test
    public void a5_helpPagesAndClosesBackOnTheTitle() throws Exception {
        mainMenuItem(3);
        Emulator.press('5');
        Emulator.waitForState(8);
        // assertSame checks that the dialog shows this very string object, not an equal one.
        assertSame(ResourceLoader.strings[40], Dialog.message);
        waitForPage(1);
        // 5 and 8 page forward and 2 pages back; 5 on the last page closes the dialog and returns
        // to state 7.
        Emulator.press('5');
        waitForPage(2);
        Emulator.press('2');
        waitForPage(1);
        Emulator.press('8');
        waitForPage(2);
        Emulator.press('5');
        Emulator.waitForState(7);
        assertTrue(MenuScreen.menuActive);
        assertEquals(2, MenuScreen.screen);
    }

    @Test
    public void a6_aboutClosesAtOnceOnBackAndCreditsShowTheVersion() throws Exception {
        mainMenuItem(4);
        Emulator.press('5');
        Emulator.waitForState(8);
        assertSame(ResourceLoader.strings[71], Dialog.message);
        // BACK closes About straight away; Credits, item 5, must then show its version text with
        // no '$' left in it.
        Emulator.press(Emulator.BACK);
        Emulator.waitForState(7);
        assertEquals(2, MenuScreen.screen);
        mainMenuItem(5);
        Emulator.press('5');
        Emulator.waitForState(8);
        assertTrue(Dialog.message, Dialog.message.indexOf("Version 1.0.0") >= 0);
        assertEquals(-1, Dialog.message.indexOf('$'));
        Emulator.press(Emulator.BACK);
        Emulator.waitForState(7);
    }

    @Test
    public void a7_resetProgressAsksAndClearsTheSavedBests() throws Exception {
        // A best for level 1 is set and saved first, so the reset has something to clear both in
        // memory and in the record store.
        GameProgress.timesPerLevel[0] = 5000;
        GameProgress.stepsPerLevel[0] = 3;
        GameProgress.saveAll();
        mainMenuItem(6);
        Emulator.press('5');
        // Screen 8 is the reset question; the first 5 answers no and keeps the bests.
        assertEquals(8, MenuScreen.screen);
        Emulator.press('5');
        assertEquals("no keeps the bests", 2, MenuScreen.screen);
        assertEquals(5000, GameProgress.timesPerLevel[0]);
        mainMenuItem(6);
        // 5 opens the question again, 8 moves to the other answer and 5 takes it; two frames let
        // the reset finish.
        Emulator.keys("585");
        Emulator.frames(2);
        assertEquals(2, MenuScreen.screen);
        assertEquals(0, GameProgress.timesPerLevel[0]);
        assertEquals(0, GameProgress.stepsPerLevel[0]);
        // Reads the HF record store directly: record 5 holds times[0] and record 3 holds steps[0],
        // each as decimal text.
        RecordStore store = RecordStore.openRecordStore("HF", false);
        assertEquals("times[0] saved as 0", "0", new String(store.getRecord(5)));
        assertEquals("steps[0] saved as 0", "0", new String(store.getRecord(3)));
        store.closeRecordStore();
    }

    @Test
    public void a8_exitAsksThenEndsTheMidlet() throws Exception {
        mainMenuItem(7);
        Emulator.press('5');
        assertEquals(4, MenuScreen.screen);
        Emulator.press('5');
        assertEquals("no returns", 2, MenuScreen.screen);
        Emulator.press(Emulator.BACK);
        assertEquals("back on the main menu asks too", 4, MenuScreen.screen);
        // Music is switched on here so the last assert can show that leaving turned it off.
        GameEngine.setMusicMode(1);
        GameEngine.onTimeout();
        Emulator.keys("85");
        // 8 then 5 confirms exit; the MIDlet has ended once MicroEmulator's current MIDlet is no
        // longer HappyFeet.instance.
        Emulator.waitFor("the MIDlet to end", 5000, new Emulator.Condition() {
            public boolean holds() {
                return org.microemu.MIDletBridge.getCurrentMIDlet() != HappyFeet.instance;
            }
        });
        assertEquals(-1, MenuScreen.screen);
        assertEquals("the music stopped with the engine", 0, GameEngine.musicMode);
    }
}
