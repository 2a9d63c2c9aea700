import static org.junit.Assert.assertTrue;

import org.junit.Test;

/*
 * "Jump-MRC: ON" without MRC-VerifyUrl: the licence check stops with the exception alert.
 */
public class LicenseMissingPropertyTest {

    @Test
    public void aMissingVerifyUrlIsNamedAndExitEnds() throws Exception {
        Emulator.boot("Jump-MRC: ON", "CarrierDeviceId: 4711", "QPassId: 42");
        ErrorAlert alert = LicenseRefusedTest.alert();
        assertTrue(alert.getString(), alert.getString().startsWith("Validation Exception:"));
        assertTrue(alert.getString(), alert.getString().endsWith("MRC-VerifyUrl"));
        LicenseRefusedTest.exitEndsTheMidlet(alert);
    }
}
