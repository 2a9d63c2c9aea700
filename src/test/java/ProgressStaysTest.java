import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/*
 * Bests survive the MIDlet: a level is won in one run of the emulator, with MicroEmulator's
 * file-backed record store, and a second run opens the map with its bests and the next level.
 */
public class ProgressStaysTest {

    /** First run: level 2 won with the cheat key 9, its results confirmed. */
    public static class WinLevelTwo {
        public static void main(String[] args) throws Exception {
            Emulator.recordStore = "file";
            Emulator.bootToTitle("Locale-English: on", "Capy-Cheat: on");
            Emulator.keys("55");
            Emulator.waitForState(5);
            WorldMapTest.move('6');
            Emulator.press('5');
            Emulator.waitForState(1);
            Emulator.press('9');
            Emulator.waitForState(10);
            Emulator.frames(20);
            Emulator.press('5');
            Emulator.waitForState(5);
            System.exit(0);
        }
    }

    /** Second run: the map, with exit code 0 when level 2's bests and level 3 are there. */
    public static class OpenTheMap {
        public static void main(String[] args) throws Exception {
            Emulator.recordStore = "file";
            Emulator.bootToTitle("Locale-English: on");
            Emulator.keys("55");
            Emulator.waitForState(5);
            WorldMapTest.atRest();
            boolean kept = GameProgress.timesPerLevel[1] > 0 && GameProgress.maxUnlockedLevel() == 3
                    && LevelMap.currentLevel == 2;
            System.exit(kept ? 0 : 1);
        }
    }

    static int run(Class<?> main, File home) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + home.getPath(),
                "-cp", System.getProperty("java.class.path"), main.getName());
        pb.inheritIO();
        return pb.start().waitFor();
    }

    @Test
    public void aWonLevelIsThereAfterARestart() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        assertEquals(0, run(WinLevelTwo.class, home));
        assertEquals(0, run(OpenTheMap.class, home));
    }
}
