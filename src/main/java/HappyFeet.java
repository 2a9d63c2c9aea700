/*
 * Serves as the MIDlet entry point: the first startApp reads application properties into static
 * flags, may run a license check, then starts the display canvas and the game engine. The demo,
 * cheat and English-locale flags depend only on whether their properties exist. The license check
 * runs only when Jump-MRC is ON. A bad status or an exception shows an ErrorAlert and clears
 * running, which makes startApp return before the game starts.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class HappyFeet extends MIDlet {
   public static HappyFeet instance = null;
   public static boolean running = true;
   public ErrorAlert alertScreen = null;
   public static boolean mrcEnabled = false;
   public static boolean cheatEnabled = false;
   public static boolean englishLocale = false;
   public static boolean demoMode = false;

   public final void startApp() throws MIDletStateChangeException {
      // The null check keeps a repeated startApp, such as a resume after pauseApp, from
      // initialising the game twice.
      if (instance == null) {
         instance = this;
         String appProperty = instance.getAppProperty("Capy-Demo");
         demoMode = appProperty != null;
         cheatEnabled = instance.getAppProperty("Capy-Cheat") != null;
         englishLocale = instance.getAppProperty("Locale-English") != null;
         appProperty = this.getAppProperty("Jump-MRC");
         // Only the value ON, in any letter case, enables the check; a missing property leaves it
         // off.
         mrcEnabled = appProperty != null && appProperty.toUpperCase().equals("ON");
         if (mrcEnabled) {
            try {
               LicenseChecker checker;
               (checker = new LicenseChecker(this, true)).checkLicense(true);
               byte status;
               // Status 0 (valid) and -1 (unvalidated) let startup go on; any other code shows its
               // label, e.g. 3 shows License Expired.
               if ((status = checker.status) != 0 && status != -1) {
                  this.showError(describeLicense(status));
               }
            } catch (Exception ex) {
               this.showError("Validation Exception:\\n" + ex.getMessage());
            }

            if (!running) {
               return;
            }

            // The flag is reset once the check has passed, so later reads see false.
            mrcEnabled = false;
         }

         GameCanvas2.startGame(Display.getDisplay(this));
         GameEngine.startGame();
         System.gc();
      }
   }

   public final void pauseApp() {
   }

   public final void destroyApp(boolean unconditional) {
   }

   /**
    * Turns a license status code into its display text; codes outside -1 to 3 give Unknown License
    * State.
    */
   private static String describeLicense(byte status) {
      Object none = null;
      Object label;
      switch (status) {
         case -1:
            label = "License Unvalidated";
            break;
         case 0:
            label = "License Valid";
            break;
         case 1:
            label = "License Cancelled";
            break;
         case 2:
            label = "License Revoked";
            break;
         case 3:
            label = "License Expired";
            break;
         default:
            label = "Unknown License State";
      }

      String result;
      return (String)(result = (String)label);
   }

   private void showError(String message) {
      // Clearing running is what stops startApp before GameCanvas2 and GameEngine are started.
      running = false;
      this.alertScreen = new ErrorAlert(this, "License Validation ", message);
      Display.getDisplay(this).setCurrent(this.alertScreen);
   }
}
