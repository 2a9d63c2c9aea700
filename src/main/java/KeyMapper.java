/*
 * Turns a raw key code into a Canvas game action, either from the platform or by checking a fixed
 * table first. A result of 999 means no action was found.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyMapper {
   /**
    * Pairs of key code and game action. Negative codes are device-specific keys, and entries
    * mapped to 0 return 0 without asking the platform.
    */
   public static final int[][] keyTable = new int[][]{{-1, Canvas.UP}, {-4, Canvas.RIGHT}, {-2, Canvas.DOWN}, {-3, Canvas.LEFT}, {-6, 0}, {-7, 0}, {-5, Canvas.FIRE}, {-10, Canvas.FIRE}, {Canvas.KEY_NUM1, 0}, {Canvas.KEY_NUM2, Canvas.UP}, {Canvas.KEY_NUM3, 0}, {Canvas.KEY_NUM4, Canvas.LEFT}, {Canvas.KEY_NUM5, Canvas.FIRE}, {Canvas.KEY_NUM6, Canvas.RIGHT}, {Canvas.KEY_NUM7, Canvas.GAME_A}, {Canvas.KEY_NUM8, Canvas.DOWN}, {Canvas.KEY_NUM9, Canvas.GAME_B}, {Canvas.KEY_NUM0, 0}, {Canvas.KEY_STAR, Canvas.GAME_C}, {Canvas.KEY_POUND, Canvas.GAME_D}};
   public static boolean useNativeKeys = false;

   public static int translate(Canvas canvas, int keyCode) {
      if(useNativeKeys) {
         try {
            return canvas.getGameAction(keyCode);
         } catch (Exception e) {
            System.out.println("invalid getGameAction key");
            return 999;
         }
      } else {
         for(int index = 0; index < keyTable.length; ++index) {
            if(keyTable[index][0] == keyCode) {
               return keyTable[index][1];
            }
         }

         int gameAction = 999;

         try {
            // Keys not in the table fall back to the platform, and 999 stays if getGameAction
            // throws.
            gameAction = canvas.getGameAction(keyCode);
         } catch (Exception e) {
         }

         return gameAction;
      }
   }
}
