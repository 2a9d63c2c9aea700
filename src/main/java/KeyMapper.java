import com.alcatelonetouchx.CanvasPlus;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

public final class KeyMapper {
   public static final int[][] keyTable = new int[][]{{-1, 1}, {-4, 5}, {-2, 6}, {-3, 2}, {-6, 0}, {-7, 0}, {-5, 8}, {-10, 8}, {49, 0}, {50, 1}, {51, 0}, {52, 2}, {53, 8}, {54, 5}, {55, 9}, {56, 6}, {57, 10}, {48, 0}, {42, 11}, {35, 12}};
   public static boolean useNativeKeys = false;

   static {
      int[][] actionKeys = new int[][]{{0, 49}, {1, 50}, {2, 52}, {8, 53}, {5, 54}, {9, 55}, {6, 56}, {10, 57}, {11, 42}, {12, 35}};
      new Hashtable();
      new Hashtable();
      new Hashtable();
   }

   public static int translate(Canvas canvas, int keyCode) {
      if(useNativeKeys) {
         try {
            int gameAction = canvas.getGameAction(keyCode);
            return gameAction;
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
            gameAction = canvas.getGameAction(keyCode);
         } catch (Exception e) {
         }

         return gameAction;
      }
   }
}
