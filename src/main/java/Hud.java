/*
 * Holds the in-game counters (lives, coins, progress, score), paints them as a HUD and as a
 * banner, and keeps the high score in a record store. Gameplay code changes the counters through
 * addProgress, collectCoin, addScore and addLives. Repeated updateHud calls slide the HUD down
 * from above, and switch screens when lives run out. hudOffsetY is read by every HUD paint
 * routine, so all pieces move together. syncHighScore(false) loads the stored value and
 * syncHighScore(true) saves it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class Hud {
   public static boolean ready = false;
   public static boolean active = false;
   public static int highScore = 0;
   /**
    * Seven bytes fit a stored value of up to seven characters. A longer record makes getRecord
    * throw, and the catch in syncHighScore absorbs it.
    */
   public static byte[] recordBuffer = new byte[7];
   public static RecordStore recordStore = null;
   public static int progress = 0;
   public static int coins = 0;
   public static int score = 0;
   public static long endTime;
   public static long pausedTime;
   public static int lives = 0;
   public static boolean enabled = false;
   public static int hudOffsetY;
   public static int kills = 0;
   public static int deaths = 0;
   public static int retries = 0;

   public static void resetHud() {
      progress = 0;
      coins = 0;
      score = 0;
      lives = 3;
      kills = 0;
      deaths = 0;
      retries = 0;
      // The HUD starts 400 pixels above its rest position and slides in as updateHud brings this
      // back to 0.
      hudOffsetY = -400;
   }

   public static final void paintHud(Graphics graphics) {
      int top = 3;
      // isDemoMode always returns false. So the lives sit at y 3, and the progress and coin
      // counters are drawn.
      if(isDemoMode()) {
         top = 12;
      }

      // one life icon per slot; the lost-life frame sits 7 pixels higher in the sheet
      graphics.setClip(3, top + hudOffsetY, 7, 7);
      if(lives >= 1) {
         // Anchor 20 is TOP|LEFT. The 7x7 clip shows only the part of the sheet lined up with the
         // slot.
         graphics.drawImage(ResourceLoader.images[3], 3, top + hudOffsetY - 0, 20);
      } else {
         graphics.drawImage(ResourceLoader.images[3], 3, top + hudOffsetY - 7, 20);
      }

      graphics.setClip(12, top + hudOffsetY, 7, 7);
      if(lives >= 2) {
         graphics.drawImage(ResourceLoader.images[3], 12, top + hudOffsetY - 0, 20);
      } else {
         graphics.drawImage(ResourceLoader.images[3], 12, top + hudOffsetY - 7, 20);
      }

      graphics.setClip(21, top + hudOffsetY, 7, 7);
      if(lives >= 3) {
         graphics.drawImage(ResourceLoader.images[3], 21, top + hudOffsetY - 0, 20);
      } else {
         graphics.drawImage(ResourceLoader.images[3], 21, top + hudOffsetY - 7, 20);
      }

      if(!isDemoMode()) {
         graphics.setClip(3, 27 + hudOffsetY, 14, 10);
         // Drawing the sheet 14 pixels left and 11 up places its columns 17 to 30 and rows 11 to
         // 20 inside the 14x10 clip, beside the percentage. The next icon shows rows 0 to 10,
         // beside the count.
         graphics.drawImage(ResourceLoader.images[3], -14, 27 + hudOffsetY - 11, 20);
         drawPercent(graphics, progress, 0, true);
         graphics.setClip(3, 12 + hudOffsetY, 14, 11);
         graphics.drawImage(ResourceLoader.images[3], -14, 12 + hudOffsetY - 0, 20);
         drawCount(graphics, coins, true);
      }

      drawScore(graphics, score, 0);
      tick();
   }

   public static void paintMessage(Graphics graphics) {
      graphics.setColor(255, 255, 255);
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      int textWidth = 0;

      // The text width is summed per character with Utils.font so the string can be centred. An
      // anchor of 0 counts as TOP|LEFT.
      for(int index = 0; index < ResourceLoader.strings[2].length(); ++index) {
         textWidth += Utils.font.charWidth(ResourceLoader.strings[2].charAt(index));
      }

      graphics.drawString(ResourceLoader.strings[2], GameCanvas.halfWidth - (textWidth >> 1), 40, 0);
      MenuScreen.paintLeftIcon(graphics);
      MenuScreen.paintRightIcon(graphics);
   }

   public static final void paintBanner(Graphics graphics) {
      if(ResourceLoader.strings[5] != null && ResourceLoader.images[3] != null) {
         graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         graphics.setColor(0);
         graphics.fillRect(0, 0, GameCanvas.screenWidth, 64);
         graphics.setColor(16777215);
         int textWidth = 0;

         for(int index = 0; index < ResourceLoader.strings[5].length(); ++index) {
            textWidth += Utils.font.charWidth(ResourceLoader.strings[5].charAt(index));
         }

         graphics.drawString(ResourceLoader.strings[5], GameCanvas.halfWidth - (textWidth >> 1), 0, 0);
         // Icons sit 33 pixels in plus screenWidth - 128, so on a 176-wide screen they start at x
         // 81. They are also 6 or 8 pixels lower than in the HUD.
         graphics.setClip(33 + (GameCanvas.screenWidth - 128), 27 + hudOffsetY + 6, 14, 10);
         graphics.drawImage(ResourceLoader.images[3], 33 + (GameCanvas.screenWidth - 128) - 17, 27 + hudOffsetY + 6 - 11, 20);
         drawPercent(graphics, progress, 30, true);
         graphics.setClip(33 + (GameCanvas.screenWidth - 128), 12 + hudOffsetY + 8, 14, 11);
         graphics.drawImage(ResourceLoader.images[3], 33 + (GameCanvas.screenWidth - 128) - 17, 12 + hudOffsetY + 8 - 0, 20);
         drawCount(graphics, coins, true);
         drawScore(graphics, score, 1);
      }

   }

   private static void drawPercent(Graphics graphics, int value, int offsetX, boolean inHud) {
      // The HUD shows progress as a share of TileMap.pointTotal, so 30 of 120 gives 25%. With a
      // total of 0 the raw count is shown.
      if(inHud && TileMap.pointTotal > 0) {
         value = value * 100 / TileMap.pointTotal;
      }

      int spacing = 0;
      int offsetY = 0;
      if(inHud) {
         offsetY = hudOffsetY;
      } else {
         offsetX = -85;
         offsetY = -30;
      }

      if(Utils.gameState == 12) {
         offsetY += 6;
      }

      // A nonzero offset is pushed right by screenWidth - 128. On a 176-wide screen the banner's
      // 30 becomes 78, and the text lands at x 98.
      if(offsetX != 0) {
         offsetX += GameCanvas.screenWidth - 128;
      }

      if(inHud) {
         Utils.drawText((new StringBuffer()).append(value).append("%").toString(), 20 + offsetX, 27 + offsetY + 2, graphics);
      } else {
         Utils.drawText((new StringBuffer()).append(value).append("%").toString(), 20 + offsetX, 27 + offsetY + 2, graphics);
      }

   }

   private static void drawCount(Graphics graphics, int value, boolean inHud) {
      int offsetX = 0;
      int offsetY = 0;
      if(inHud) {
         offsetY = hudOffsetY;
      } else {
         offsetX = -37;
         offsetY = -46;
      }

      // In game state 12 the count moves right to x = screenWidth - 78 (50 on a 128-wide screen),
      // beside the banner icon, and 8 pixels down.
      if(Utils.gameState == 12) {
         offsetX -= 30;
         offsetY += 8;
         offsetX -= GameCanvas.screenWidth - 128;
      }

      if(inHud) {
         Utils.drawText((new StringBuffer()).append(value).append("").toString(), 20 - offsetX, 12 + offsetY + 2, graphics);
      } else {
         Utils.drawText((new StringBuffer()).append(value).append("").toString(), 20 - offsetX, 12 + offsetY + 2, graphics);
      }

   }

   private static void drawScore(Graphics graphics, int value, int mode) {
      byte indent = 0;
      byte width;
      // right-align the score by shifting left per extra digit
      if(value >= 10000) {
         width = 40;
         // Values under 10, and negative ones, keep indent 0. A score of 250 gives 21, so the text
         // starts at rightEdgeX - 21.
         indent = width;
      } else if(value >= 1000) {
         width = 31;
         indent = width;
      } else if(value >= 100) {
         width = 21;
         indent = width;
      } else if(value >= 10) {
         width = 11;
         indent = width;
      }

      if(mode == 0) {
         Utils.drawText((new StringBuffer()).append(value).append("").toString(), ScreenLayout.rightEdgeX - indent, 1 + hudOffsetY + 2 + 2, graphics);
      }

      // The banner line, the strings[6] label plus the score centred at y 52, is skipped for a
      // score of 0.
      if(mode == 1 && value != 0) {
         String text = (new StringBuffer()).append(ResourceLoader.strings[6]).append(" ").append(value).toString();
         int textWidth = 0;

         for(int index = 0; index < text.length(); ++index) {
            textWidth += Utils.font.charWidth(text.charAt(index));
         }

         Utils.drawText(text, GameCanvas.halfWidth - (textWidth >> 1), 52, graphics);
      }

   }

   private static void tick() {
      System.currentTimeMillis();
   }

   public static void pauseTimer() {
      // Stores the milliseconds left until endTime, and resumeTimer adds them back to the new
      // current time. With 3000 ms left, resuming at 20000 gives an endTime of 23000.
      pausedTime = endTime - System.currentTimeMillis();
   }

   public static void resumeTimer() {
      endTime = System.currentTimeMillis() + pausedTime;
   }

   public static final void updateHud() {
      if(hudOffsetY < 0) {
         // Each call closes a fifth of the gap plus one pixel, so -400 becomes -319, then -255,
         // and so on. The +1 makes it reach 0 exactly without overshooting.
         hudOffsetY += -hudOffsetY / 5 + 1;
      }

      if(Utils.gameState == 1 && lives <= 0) {
         // Running out of lives in state 1 switches to screen 6 and lifts the HUD 100 pixels, so
         // it slides in again.
         Utils.setScreen((byte)6, false);
         hudOffsetY = -100;
      }

   }

   public static final void addProgress() {
      ++progress;
      addScore(10);
   }

   public static final void collectCoin() {
      ++coins;
      addScore(500);
   }

   public static final void addScore(int amount) {
      score += amount;
   }

   public static final void addLives(int amount) {
      lives += amount;
      // Capped at 3 to match the three life slots that paintHud draws. Negative amounts are not
      // floored.
      if(lives > 3) {
         lives = 3;
      }

   }

   public static final int getLives() {
      return lives;
   }

   public static void syncHighScore(boolean save) {
      if(!save) {
         try {
            recordStore = RecordStore.openRecordStore("HF", true);

            for(int index = 0; index < recordBuffer.length; ++index) {
               recordBuffer[index] = 0;
            }

            int size = 0;

            // Every record is read and parsed, but only record 1 sets highScore. A non-numeric
            // record makes parseInt throw, which ends the load through the catch.
            for(int recordId = 1; recordId <= recordStore.getNumRecords(); ++recordId) {
               size = recordStore.getRecord(recordId, recordBuffer, 0);
               int value = Integer.parseInt(new String(recordBuffer, 0, size));
               if(recordId == 1) {
                  highScore = value;
               }
            }

            // An empty store gives a high score of 1 rather than 0.
            if(recordStore.getNumRecords() <= 0) {
               highScore = 1;
            }

            recordStore.closeRecordStore();
         } catch (Exception e) {
         }
      } else {
         // Saving deletes the whole store first when this MIDlet has any stores. The single new
         // record then becomes record 1, the one that loading reads.
         if(RecordStore.listRecordStores() != null) {
            try {
               RecordStore.deleteRecordStore("HF");
            } catch (Exception e) {
            }
         }

         try {
            recordStore = RecordStore.openRecordStore("HF", true);
            // The score is stored as decimal text, matching the parseInt used when loading.
            byte[] data = (new StringBuffer()).append(highScore).append("").toString().getBytes();
            recordStore.addRecord(data, 0, data.length);
            recordStore.closeRecordStore();
         } catch (Exception e) {
         }
      }

   }

   private static boolean isDemoMode() {
      return false;
   }

   public static final void paintCrosshair(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, (GameCanvas.screenHeight >> 1) - 6, GameCanvas.screenWidth, 12);
      graphics.fillRect(0, (GameCanvas.screenHeight >> 1) - 6, GameCanvas.screenWidth, 12);
      graphics.setClip(ScreenLayout.iconX, ScreenLayout.iconY, 8, 8);
      graphics.setColor(16777215);
      // Draws a white cross-shaped core and an outline in a second colour. It then adds two short
      // black lines from the centre, one going right and one going up.
      graphics.fillRect(ScreenLayout.iconX + 3, ScreenLayout.iconY + 1, 3, 7);
      graphics.fillRect(ScreenLayout.iconX + 1, ScreenLayout.iconY + 3, 7, 3);
      graphics.drawLine(ScreenLayout.iconX + 2, ScreenLayout.iconY + 2, ScreenLayout.iconX + 6, ScreenLayout.iconY + 2);
      graphics.drawLine(ScreenLayout.iconX + 2, ScreenLayout.iconY + 6, ScreenLayout.iconX + 6, ScreenLayout.iconY + 6);
      graphics.setColor(7471227);
      graphics.drawLine(ScreenLayout.iconX + 3, ScreenLayout.iconY + 0, ScreenLayout.iconX + 5, ScreenLayout.iconY + 0);
      graphics.drawLine(ScreenLayout.iconX + 3, ScreenLayout.iconY + 8, ScreenLayout.iconX + 5, ScreenLayout.iconY + 8);
      graphics.drawLine(ScreenLayout.iconX + 0, ScreenLayout.iconY + 3, ScreenLayout.iconX + 0, ScreenLayout.iconY + 5);
      graphics.drawLine(ScreenLayout.iconX + 8, ScreenLayout.iconY + 3, ScreenLayout.iconX + 8, ScreenLayout.iconY + 5);
      graphics.drawLine(ScreenLayout.iconX + 1, ScreenLayout.iconY + 2, ScreenLayout.iconX + 2, ScreenLayout.iconY + 1);
      graphics.drawLine(ScreenLayout.iconX + 6, ScreenLayout.iconY + 1, ScreenLayout.iconX + 7, ScreenLayout.iconY + 2);
      graphics.drawLine(ScreenLayout.iconX + 7, ScreenLayout.iconY + 6, ScreenLayout.iconX + 6, ScreenLayout.iconY + 7);
      graphics.drawLine(ScreenLayout.iconX + 2, ScreenLayout.iconY + 7, ScreenLayout.iconX + 1, ScreenLayout.iconY + 6);
      graphics.setColor(0);
      graphics.drawLine(ScreenLayout.iconX + 4, ScreenLayout.iconY + 4, ScreenLayout.iconX + 4 + 2, ScreenLayout.iconY + 4);
      graphics.drawLine(ScreenLayout.iconX + 4, ScreenLayout.iconY + 4, ScreenLayout.iconX + 4, ScreenLayout.iconY + 4 - 2);
   }
}
