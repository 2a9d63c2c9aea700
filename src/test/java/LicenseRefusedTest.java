/*
 * Runs the licence check against a local server and checks what the player sees and what is
 * stored. alert waits for the MIDlet, then its error alert, then for that alert to be the current
 * screen; exitEndsTheMidlet presses Exit and checks the MIDlet ended before the game canvas was
 * made. LicenseMissingPropertyTest reuses both.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.net.ServerSocket;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/*
 * "Jump-MRC: ON" with the licence-server stand-in on this machine: the licence is refused, the
 * error alert names its state, and Exit ends the MIDlet without the game ever starting.
 */
public class LicenseRefusedTest {

    static ErrorAlert alert() throws InterruptedException {
        Emulator.waitFor("the MIDlet", 20000, new Emulator.Condition() {
            public boolean holds() {
                return HappyFeet.instance != null;
            }
        });
        Emulator.waitFor("the licence alert", 20000, new Emulator.Condition() {
            public boolean holds() {
                return HappyFeet.instance.alertScreen != null;
            }
        });
        final ErrorAlert alert = HappyFeet.instance.alertScreen;
        // Read through the emulator: Display.getDisplay from this thread could race the MIDlet's
        // own first call and make a second Display.
        Emulator.waitFor("the alert on the screen", 5000, new Emulator.Condition() {
            public boolean holds() {
                DisplayAccess display = MIDletBridge.getMIDletAccess(HappyFeet.instance).getDisplayAccess();
                return display != null && display.getCurrent() == alert;
            }
        });
        return alert;
    }

    static void exitEndsTheMidlet(ErrorAlert alert) throws InterruptedException {
        // Calls the alert's own listener as the phone would on Exit.
        alert.commandAction(alert.exitCommand, alert);
        Emulator.waitFor("the MIDlet to end", 5000, new Emulator.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != HappyFeet.instance;
            }
        });
        assertNull("the game canvas never showed", GameCanvas2.instance);
    }

    @Test
    public void theStandInRefusesAndExitEnds() throws Exception {
        // Port 0 makes the system pick a free port; the socket is closed so the server can bind
        // it.
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        MrcLicenseServer.start(port);
        Emulator.boot("Jump-MRC: ON", "MRC-VerifyUrl: http://localhost:" + port + "/verify",
                "CarrierDeviceId: 4711", "QPassId: 42");
        ErrorAlert alert = alert();
        assertEquals("License Revoked", alert.getString());
        assertEquals(1, MrcLicenseServer.queries.size());
        // appId carries QPassId and subid CarrierDeviceId from the JAD lines above; rnd varies, so
        // only the start is compared.
        assertTrue(MrcLicenseServer.queries.get(0), MrcLicenseServer.queries.get(0).startsWith("/verify?appId=42&subid=4711&apiVer=1.0.3&rnd="));
        // false makes openRecordStore throw if the MIDlet did not create the store.
        RecordStore store = RecordStore.openRecordStore("spoon_mrc", false);
        DataInputStream kept = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // The record holds a status byte then a time as a long, read in that order; 2 is the
        // status the message calls expired.
        assertEquals("expired", 2, kept.readByte());
        assertTrue("verified now", kept.readLong() > 0);
        store.closeRecordStore();
        exitEndsTheMidlet(alert);
    }
}
