/*
 * Checks the world map of a new game, booted once in English and keyed through the menus to state
 * 5. The tests run in name order and move one shared marker. atRest, node, move and assertMarkerOn
 * are also used by other tests to wait for the map and find its sprites.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
 * The world map on a new game: nodes from w.map, the marker, locked levels, bonus nodes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldMapTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.bootToTitle("Locale-English: on");
        Emulator.keys("55");
        Emulator.waitForState(5);
        atRest();
    }

    /**
     * Waits up to 3000 ms for LevelMap.scrollStep to read 11, which these tests treat as the
     * marker at rest; move presses a key and then waits on it.
     */
    static void atRest() throws InterruptedException {
        Emulator.waitFor("the marker at rest", 3000, new Emulator.Condition() {
            public boolean holds() {
                return LevelMap.scrollStep == 11;
            }
        });
    }

    /**
     * Scans the live sprites for a map node of kind 27, 28 or 29 whose params[0] is the level, and
     * returns null if none matches.
     */
    static Sprite node(int level) {
        for (int i = 0; i < Sprite.count; i++) {
            Sprite s = Sprite.pool[i];
            if ((s.kind == 27 || s.kind == 28 || s.kind == 29) && s.params[0] == level) {
                return s;
            }
        }
        return null;
    }

    static void move(char key) throws InterruptedException {
        Emulator.press(key);
        atRest();
    }

    static void assertMarkerOn(int level) {
        assertEquals(level, LevelMap.currentLevel);
        Sprite marker = Sprite.pool[LevelMap.markerIndex];
        assertEquals(122, marker.kind);
        // Positions carry 8 fraction bits (node 16's posY is 140 << 8), so a gap under 256 means
        // the marker is less than one whole unit from the node.
        assertTrue(Math.abs(marker.posX - node(level).posX) < 256);
    }

    @Test
    public void d1_theMapShowsTheNodesAndTheMarkerOnLevelOne() {
        for (int level = 1; level <= 21; level++) {
            assertTrue("node " + level, node(level) != null);
        }
        assertEquals(27, node(2).kind);
        assertEquals(29, node(17).kind);
        assertEquals("the special levels' nodes are kind 28", 28, node(16).kind);
        assertEquals("and stay where the map puts them", 140 << 8, node(16).posY);
        assertEquals(1, node(16).flags);
        assertEquals("bonus 17 hangs off level 3", 3, node(17).params[1]);
        assertMarkerOn(1);
        assertEquals(1, GameProgress.maxUnlockedLevel());
    }

    @Test
    public void d2_theMarkerStaysOffLockedLevels() throws Exception {
        move('6');
        assertMarkerOn(1);
    }

    @Test
    public void d3_theMarkerSlidesBetweenOpenLevelsAndBonusNodes() throws Exception {
        // Best times for levels 1 to 3 open levels 2 to 4 to the marker.
        GameProgress.timesPerLevel[0] = 9000;
        GameProgress.timesPerLevel[1] = 9000;
        GameProgress.timesPerLevel[2] = 9000;
        // A second press while the marker slides is not taken.
        GameCanvas2.instance.keyPressed(54);
        // Key code 54 is '6'; the second press comes while the marker slides, and the marker still
        // stops on 2, not 3.
        Emulator.frames(2);
        GameCanvas2.instance.keyReleased(54);
        GameCanvas2.instance.keyPressed(54);
        Emulator.frames(1);
        GameCanvas2.instance.keyReleased(54);
        atRest();
        assertMarkerOn(2);
        move('6');
        move('6');
        assertMarkerOn(4);
        // Level 5 stays locked, so the marker remains on 4.
        move('6');
        assertMarkerOn(4);
        move('4');
        assertMarkerOn(3);
        // 2 moves up to bonus node 17, which hangs off level 3, and 8 moves back down.
        move('2');
        assertMarkerOn(17);
        move('8');
        assertMarkerOn(3);
    }

    @Test
    public void d4_aBonusLevelStartsOnlyWhenItsTotalIsMet() throws Exception {
        move('2');
        assertMarkerOn(17);
        // With too few steps in total, 5 is refused and the map stays in state 5.
        Emulator.press('5');
        Emulator.frames(10);
        assertEquals("10 steps in all are needed", 5, GameEngine.state);
        // Ten steps in all meet the bonus total; the level then starts in state 1 with its tile
        // map loaded.
        GameProgress.totalSteps = 10;
        Emulator.press('5');
        Emulator.waitForState(1);
        assertEquals(17, GameProgress.currentLevel);
        assertTrue(TileMap.loaded);
    }
}
