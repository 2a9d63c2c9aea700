/*
 * Plays level 2 from the world map through MicroEmulator. The tests run in name order, e1 to e9,
 * and each one starts where the one before left the hero, because the game's state is static and
 * start boots it only once. start gives level 1 a recorded time and presses 5 twice to reach the
 * map (state 5). It then moves one step right and enters the level (state 1). The helpers turn the
 * hero's fixed-point position into pixels and define the rest condition that most steps wait for;
 * some tests place the hero by writing posX and posY directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
 * Level 2 played from the map as a user plays it: its map (2.map) has a floor to drop through,
 * collectibles, a walking enemy and a checkpoint in section 0, and a slope, a hoop and the goal in
 * section 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Read once in start; every later check and teleport goes through this reference.
     */
    static Sprite hero;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.bootToTitle("Locale-English: on");
        GameProgress.timesPerLevel[0] = 9000;
        Emulator.keys("55");
        Emulator.waitForState(5);
        WorldMapTest.move('6');
        Emulator.press('5');
        Emulator.waitForState(1);
        hero = PlayerController.player;
    }

    static int x() {
        // Positions carry 8 fraction bits, so 30 << 8 = 7680 reads back as pixel 30.
        return hero.posX >> 8;
    }

    static int feet() {
        // The sprite's top in pixels plus 20; e1 expects 192 on the ground and e4 expects 156 on
        // the floor, the top of row 13 with 12-pixel tiles.
        return (hero.posY >> 8) + 20;
    }

    static Emulator.Condition standing() {
        return new Emulator.Condition() {
            public boolean holds() {
                // Both conditions are needed, so a hero at the top of a jump, with velY briefly 0
                // while in the air, does not count as standing.
                return hero.velY == 0 && Sprite.isGrounded(hero);
            }
        };
    }

    static void walkRightTo(final int px) throws InterruptedException {
        // The condition is polled every 20 ms, so the hero can end slightly past px before 6 is
        // released.
        Emulator.hold('6', 15000, new Emulator.Condition() {
            public boolean holds() {
                return x() >= px;
            }
        });
    }

    @Test
    public void e1_theLevelStartsWithItsMapCameraAndHud() throws Exception {
        assertEquals(2, GameProgress.currentLevel);
        assertTrue(TileMap.loaded);
        assertEquals(40, TileMap.mapWidth);
        assertEquals(Camera.minX, Camera.camX);
        Emulator.waitFor("the headings and the HUD", 5000, new Emulator.Condition() {
            public boolean holds() {
                // Frame 54 is the one Score also waits for before the round starts; HUD offset 0
                // means it has slid fully in.
                return GameEngine.stateFrame == 54 && GameProgress.offsetY == 0;
            }
        });
        assertFalse("percent and count shown", GameProgress.isSpecialLevel(2));
        assertEquals(3, GameProgress.lives);
        Emulator.waitFor("the hero on the ground", 2000, standing());
        // A delta of 1 allows the ground contact to land one pixel off.
        assertEquals(192, feet(), 1);
    }

    @Test
    public void e2_collectiblesScoreAndTheEnemyHurts() throws Exception {
        int score = GameProgress.score;
        walkRightTo(110);
        assertEquals("two stars", 2, GameProgress.percent);
        assertEquals("a gem", 1, GameProgress.count);
        // Worked: two stars at 10 each plus one gem at 500 adds 520 to the score.
        assertEquals(score + 2 * 10 + 500, GameProgress.score);
        Emulator.hold('6', 15000, new Emulator.Condition() {
            public boolean holds() {
                return GameProgress.lives < 3;
            }
        });
        assertEquals(2, GameProgress.lives);
        assertTrue("the hero blinks", PlayerController.actionTimer > 0);
    }

    @Test
    public void e3_keysWalkTurnJumpAndAct() throws Exception {
        // Moves the hero back to x 30 without touching its velocity, then waits until it settles.
        hero.posX = 30 << 8;
        Emulator.waitFor("rest", 3000, standing());
        walkRightTo(40);
        assertEquals(1, hero.direction);
        assertTrue("the camera looks ahead", Camera.targetX > hero.posX);
        final int from = x();
        // "LEFT" is the phone's arrow button rather than keypad 4.
        Emulator.hold("LEFT", 3000, new Emulator.Condition() {
            public boolean holds() {
                return x() < from - 6;
            }
        });
        assertEquals("the phone's arrow keys walk too", -1, hero.direction);
        Emulator.press('6');
        assertEquals(1, hero.direction);
        Emulator.waitFor("rest", 3000, standing());
        // The condition looks for state 3 while the hero moves upward (negative velY).
        Emulator.hold('2', 1000, new Emulator.Condition() {
            public boolean holds() {
                return PlayerController.state == 3 && hero.velY < 0;
            }
        });
        Emulator.waitFor("landing", 3000, standing());
        Emulator.hold('5', 1000, new Emulator.Condition() {
            public boolean holds() {
                return PlayerController.state == 9;
            }
        });
        Emulator.waitFor("landing", 3000, standing());
    }

    @Test
    public void e4_eightDropsThroughAFloorOnlyWithRoomBelow() throws Exception {
        Emulator.waitFor("rest", 3000, standing());
        int before = hero.posY;
        Emulator.press('8');
        Emulator.frames(4);
        // On the lowest floor there is nothing to fall to, so 8 leaves y unchanged.
        assertEquals("nothing below the bottom floor", before, hero.posY);
        // onto the floor at tiles 10 to 15, row 13 (y 156), with the ground two tiles below it
        hero.posX = 140 << 8;
        hero.posY = 120 << 8;
        Emulator.waitFor("on the floor", 3000, standing());
        assertEquals(156, feet(), 1);
        Emulator.press('8');
        Emulator.waitFor("on the ground", 3000, new Emulator.Condition() {
            public boolean holds() {
                // 191 leaves the same one-pixel tolerance around the ground's 192.
                return feet() >= 191 && hero.velY == 0;
            }
        });
    }

    @Test
    public void e5_theCheckpointLeadsIntoTheNextSection() throws Exception {
        Emulator.hold('6', 20000, new Emulator.Condition() {
            public boolean holds() {
                return TileMap.currentSection == 1;
            }
        });
        // The section 1 checkpoint in pixels is (24, 108), stored shifted like posX.
        assertEquals(24 << 8, PlayerController.checkpointX);
        assertEquals(108 << 8, PlayerController.checkpointY);
        Emulator.waitFor("rest", 3000, standing());
    }

    @Test
    public void e5b_theSlopeTileIsSolidBelowItsDiagonalOnly() {
        // tile (8, 11) of section 1 falls 45 degrees to the right: its surface is y = x
        int left = 8 * 12;
        int top = 11 * 12;
        // Since + binds tighter than <<, this is (left + 3) << 8. The tile starts at (96, 132); 2
        // pixels down at column 3 is above the diagonal, and 4 pixels down is below it.
        assertFalse(TileMap.isBlocked(left + 3 << 8, top + 2 << 8));
        assertTrue(TileMap.isBlocked(left + 3 << 8, top + 4 << 8));
        // Same check at column 9: row 8 is free and row 10 is blocked.
        assertFalse(TileMap.isBlocked(left + 9 << 8, top + 8 << 8));
        assertTrue(TileMap.isBlocked(left + 9 << 8, top + 10 << 8));
        assertTrue("the flat tile below", TileMap.isBlocked(left + 1 << 8, top + 12 << 8));
    }

    // Down the slope of section 1 into the hoop, until its keys are asked for.
    static void intoTheHoop() throws InterruptedException {
        // State 3 is entered when the hero reaches the hoop; phase 1 is when its keys start being
        // asked for.
        Emulator.hold('6', 10000, new Emulator.Condition() {
            public boolean holds() {
                return GameEngine.state == 3;
            }
        });
        Emulator.waitFor("the keys", 3000, new Emulator.Condition() {
            public boolean holds() {
                return Rhythm.phase == 1;
            }
        });
    }

    static int lane(int i) {
        // Lane values 0 to 3 map to the keys 4, 2, 6 and 8; the char code is returned as an int
        // and cast back to a char when pressed.
        return "4268".charAt(Rhythm.lanes[i]);
    }

    @Test
    public void e6_theHoopTakesTheRightKeysAndPlayGoesOn() throws Exception {
        intoTheHoop();
        for (int i = 0; i < Rhythm.laneCount; i++) {
            Emulator.press((char) lane(i));
        }
        Emulator.waitForState(1);
        assertFalse(Rhythm.failed);
        Emulator.waitFor("the hero sliding on past the hoop", 3000, new Emulator.Condition() {
            public boolean holds() {
                return x() > 200;
            }
        });
    }

    @Test
    public void e6b_aKeyAfterAllSixLanesWhileTheHoopSlidesInIsIgnored() throws Exception {
        // Back to the section 1 checkpoint so the hero meets the hoop again.
        hero.posX = 24 << 8;
        hero.posY = 108 << 8;
        Emulator.waitFor("rest", 3000, standing());
        Sprite hoop = null;
        for (int i = 0; i < Sprite.count; i++) {
            // Kind 5 is taken to be the hoop; if there is more than one, the last one in the pool
            // wins.
            if (Sprite.pool[i].kind == 5) {
                hoop = Sprite.pool[i];
            }
        }
        // the most keys a hoop asks for
        int lanes = hoop.params[2];
        // The original lane count is saved in lanes and written back at the end of the test.
        hoop.params[2] = 6;
        // A pause of 40 ms after releasing keeps the following keys quick enough to arrive before
        // the hoop has slid in.
        Emulator.hold("6", 10000, new Emulator.Condition() {
            public boolean holds() {
                return GameEngine.state == 3;
            }
        }, 40);
        // all six keys and one more, quickly, before the hoop has slid in
        for (int i = 0; i < 6; i++) {
            final int taken = i + 1;
            // Each key is held until currentLane moves past it, so no press is lost or merged with
            // the next one.
            Emulator.hold(String.valueOf((char) lane(i)), 1000, new Emulator.Condition() {
                public boolean holds() {
                    return Rhythm.currentLane == taken;
                }
            }, 40);
        }
        // An exception inside a frame prints a stack trace through GameEngine.run; capturing
        // stderr turns that trace into a test failure.
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            Emulator.hold("2", 3000, new Emulator.Condition() {
                public boolean holds() {
                    return Rhythm.phase != 0;
                }
            });
        } finally {
            // stderr is restored even if the hold times out.
            System.setErr(stderr);
        }
        assertFalse("a frame failed: " + err, err.toString().contains("at GameEngine.run("));
        Emulator.waitForState(1);
        assertFalse(Rhythm.failed);
        hoop.params[2] = lanes;
    }

    @Test
    public void e7_aWrongKeySendsTheHeroToTheHoopsTarget() throws Exception {
        hero.posX = 24 << 8;
        hero.posY = 108 << 8;
        Emulator.waitFor("rest", 3000, standing());
        intoTheHoop();
        // BACK opens the pause menu, screen 5, while the hoop is waiting for keys.
        Emulator.press(Emulator.BACK);
        assertEquals("the hoop pauses too", 5, MenuScreen.screen);
        long left = Rhythm.pausedRemaining;
        Emulator.frames(16);
        Emulator.press('5');
        // About one second of paused frames must not use up the hoop's time; 600 ms of slack
        // covers the press and polling.
        assertTrue("its time did not run while paused", Rhythm.beatDeadline - System.currentTimeMillis() > left - 600);
        // Presses a key that differs from the first lane's: 6 when 4 is wanted, otherwise 4.
        Emulator.press(Rhythm.lanes[0] == 0 ? '6' : '4');
        Emulator.waitForState(1);
        assertTrue(Rhythm.failed);
        Emulator.waitFor("the hoop's target point, tile (30, 15)", 5000, new Emulator.Condition() {
            public boolean holds() {
                // Tile column 30 times 12 gives x 360; 24 pixels of slack allow for where the hero
                // lands.
                return Math.abs(x() - 360) < 24 && Sprite.isGrounded(hero);
            }
        });
    }

    @Test
    public void e8_theGoalEndsTheLevelAndItsBestsAreSaved() throws Exception {
        Emulator.hold('6', 10000, new Emulator.Condition() {
            public boolean holds() {
                return GameProgress.levelWon;
            }
        });
        // State 10 is the results screen; after 20 frames, 5 leads back to the map.
        Emulator.waitForState(10);
        int score = GameProgress.score;
        assertTrue(score >= 1000);
        Emulator.frames(20);
        Emulator.press('5');
        Emulator.waitForState(5);
        assertEquals(score, GameProgress.scorePerLevel[1]);
        assertTrue(GameProgress.timesPerLevel[1] > 0);
        assertEquals(3, GameProgress.maxUnlockedLevel());
        RecordStore store = RecordStore.openRecordStore("HF", false);
        // Record 10 of the HF store holds level 2's score as a decimal string.
        assertEquals("level 2's score", String.valueOf(score), new String(store.getRecord(10)));
        store.closeRecordStore();
    }

    @Test
    public void e9_gameOverContinuesFromTheCheckpointOrGoesBackToTheMap() throws Exception {
        WorldMapTest.atRest();
        Emulator.press('5');
        Emulator.waitForState(1);
        // Taking away all three lives leads to game over, state 6.
        GameProgress.addLife(-3);
        Emulator.waitForState(6);
        Emulator.frames(10);
        // 5 continues from the checkpoint with three lives again; the second game over uses BACK,
        // which returns to the map instead.
        Emulator.press('5');
        Emulator.waitForState(1);
        assertEquals(3, GameProgress.lives);
        assertEquals(PlayerController.checkpointX, hero.posX);
        GameProgress.addLife(-3);
        Emulator.waitForState(6);
        Emulator.frames(10);
        Emulator.press(Emulator.BACK);
        Emulator.waitForState(5);
    }
}
