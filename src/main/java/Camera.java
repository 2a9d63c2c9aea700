/**
 * Holds a static camera that eases toward a target point and maps world coordinates to screen
 * pixels. setTarget chooses and clamps the target, updateCamera moves toward it by at most maxStep
 * per call, and snapTo jumps there at once. Coordinates carry 8 fractional bits, so maxStep 3072
 * is 12 pixels.
 */
public final class Camera {
   public static byte direction = 0;
   public static int step = 0;
   public static int camX = 0;
   public static int camY = 0;
   public static int targetX = 0;
   public static int targetY = 0;
   public static int minX = 0;
   public static int minY = 0;
   public static int maxX = 0;
   public static int maxY = 0;
   public static int minTargetY = 0;
   public static int maxStep = 3072;

   public static void updateCamera() {
      if(camX != targetX || camY != targetY) {
         int dx = targetX - camX;
         int dy = targetY - camY;
         int distance = GameEngine.approxDistance(dx, dy);
         // When the target is nearer than one step, the camera lands on it exactly. Otherwise dx
         // and dy are scaled to length maxStep, so diagonal moves are no faster than straight
         // ones.
         if(distance < maxStep) {
            camX = targetX;
            camY = targetY;
         } else {
            int stepX = GameEngine.mulFixed(GameEngine.divFixed(dx, distance), maxStep);
            int stepY = GameEngine.mulFixed(GameEngine.divFixed(dy, distance), maxStep);
            camX += stepX;
            camY += stepY;
         }
      }

   }

   public static void snapTo(int x, int y) {
      // Dropping the floor keeps setTarget from rejecting the new Y.
      minTargetY = -10000;
      setTarget(x, y);
      camX = targetX;
      camY = targetY;
   }

   public static void setTarget(int x, int y) {
      int newX = x;
      int newY = y;
      if(PlayerController.state != 2 && PlayerController.state != 6 && PlayerController.state != 8 && PlayerController.state != 17 && PlayerController.state != 16) {
         switch(direction) {
         case 2:
            minTargetY = newY = camY + step;
            break;
         case 4:
            newX = camX - step;
            break;
         case 6:
            newX = camX + step;
            break;
         case 8:
            minTargetY = newY = camY - step;
         }
      }

      if(newX != targetX || newY != targetY) {
         targetX = newX;
         if(targetX < minX) {
            targetX = minX;
         }

         if(targetX > maxX) {
            targetX = maxX;
         }

         // X is already stored at this point. So a newY of 400 under a minTargetY of 500 changes
         // only X.
         if(newY < minTargetY) {
            return;
         }

         targetY = newY;
         if(targetY < minY) {
            targetY = minY;
         }

         if(targetY > maxY) {
            targetY = maxY;
         }
      }

   }

   public static int toScreenX(int x) {
      // The shift applies to the whole sum. The offset from camX is added to
      // GameCanvas.halfWidthFixed before the 8 fractional bits are dropped.
      return x - camX + GameCanvas.halfWidthFixed >> 8;
   }

   public static int toScreenY(int y) {
      return y - camY + GameCanvas.halfHeightFixed >> 8;
   }

   public static boolean isInView(int x, int y, int width, int height) {
      return GameEngine.rectsOverlap(x, y, width, height, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }
}
