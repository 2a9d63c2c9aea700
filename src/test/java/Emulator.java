import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/*
 * Boots the MIDlet in MicroEmulator's headless device, in this JVM, with the application
 * properties a test gives; keys go to the game canvas as the handset would deliver them. The game
 * keeps its state in statics, so each test class boots once (the build forks a JVM per class).
 */
public final class Emulator {
    /** The phone's left soft key chooses, the right one goes back. */
    public static final String OK = "SOFT1";
    public static final String BACK = "SOFT2";

    public interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet with the given JAD lines and waits until the title shows its menu. */
    public static void boot(String... properties) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Game, , HappyFeet\nMIDlet-Name: Game\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0.0\n");
        for (String p : properties) {
            out.write(p + "\n");
        }
        out.close();
        start(jad);
    }

    /** "memory" by default; "file" keeps the record stores under user.home/.microemulator. */
    public static String recordStore = "memory";

    public static void start(final File jad) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", recordStore, "--appclassloader", "system", "HappyFeet", "--propertiesjad", jad.getPath()});
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public static void bootToTitle(String... properties) throws Exception {
        boot(properties);
        // The game's classes need the emulator's device, which is there once the MIDlet starts.
        waitFor("the MIDlet", 20000, new Condition() {
            public boolean holds() {
                return HappyFeet.instance != null;
            }
        });
        waitFor("the title", 20000, new Condition() {
            public boolean holds() {
                return GameEngine.state == 7 && GameEngine.nextState == Byte.MAX_VALUE && TileMap.loaded;
            }
        });
    }

    /**
     * Presses a button of the emulated phone ("0" to "9", "SOFT1" left, "SOFT2" right, "UP",
     * "SELECT", ...) as a user does: held for about three frames, then released.
     */
    public static void press(String button) throws InterruptedException {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton b = (J2SEButton) o;
            if (b.getName().equals(button)) {
                input.buttonPressed(b, '\0');
                Thread.sleep(200);
                input.buttonReleased(b, '\0');
                Thread.sleep(150);
                return;
            }
        }
        throw new IllegalArgumentException(button);
    }

    /** Holds a keypad key down until the condition holds (at most ms), then releases it. */
    public static void hold(char key, long ms, Condition until) throws InterruptedException {
        hold(String.valueOf(key), ms, until);
    }

    public static void hold(String button, long ms, Condition until) throws InterruptedException {
        hold(button, ms, until, 150);
    }

    /** As hold, then waits pause ms after the release; a quick thumb takes a shorter pause. */
    public static void hold(String button, long ms, Condition until, long pause) throws InterruptedException {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton b = (J2SEButton) o;
            if (b.getName().equals(button)) {
                input.buttonPressed(b, '\0');
                try {
                    waitFor(button + " to do its job", ms, until);
                } finally {
                    input.buttonReleased(b, '\0');
                    Thread.sleep(pause);
                }
                return;
            }
        }
        throw new IllegalArgumentException(button);
    }

    public static void press(char key) throws InterruptedException {
        press(String.valueOf(key));
    }

    /** Presses the keypad keys one after another, for example "885". */
    public static void keys(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    public static void waitFor(String what, long ms, Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public static void waitForState(final int state) throws InterruptedException {
        waitFor("engine state " + state, 20000, new Condition() {
            public boolean holds() {
                return GameEngine.state == state && GameEngine.nextState == Byte.MAX_VALUE
                        && ScreenTransition.state == 0 && !GameEngine.showPointer;
            }
        });
    }

    /** Lets the engine run the given number of frames (about 62 ms each). */
    public static void frames(int n) throws InterruptedException {
        Thread.sleep(62L * n);
    }

    private Emulator() {
    }
}
