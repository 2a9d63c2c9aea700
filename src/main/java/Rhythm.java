/*
 * Runs a timed key-sequence minigame. reset picks a random direction, 0 to 3, for each of
 * laneCount slots. render draws the panel, the sequence, a shrinking timer bar and a clock icon.
 * update advances a four-phase state machine: phase 0 slides the panel in while restarting the
 * deadline, phase 1 judges keys against the deadline, phase 2 slides the panel out and sends the
 * player on by success or failure, and phase 3 waits, then returns to the previous engine state.
 * pause and resume keep the remaining time, so a paused round loses none.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Rhythm {
   /**
    * Direction per slot, 0 to 3, or -1 for an unused slot; only the first laneCount entries are
    * filled.
    */
   public static byte[] lanes = new byte[6];
   /**
    * Per-slot state: 0 pending, 1 pressed correctly, 2 after a wrong key, which render leaves
    * blank.
    */
   public static byte[] laneStates = new byte[6];
   /**
    * Index of the next slot to press; reaching a -1 slot or the array end means the sequence is
    * done.
    */
   public static int currentLane = 0;
   public static int beatInterval = 0;
   public static int laneCount = 0;
   /**
    * Frames of lockout after a wrong key; keys are ignored while it is above 0, and in phase 1
    * reaching exactly 1 fails the round.
    */
   public static int penaltyTimer = 0;
   public static int missCount = 0;
   /**
    * Absolute time in milliseconds by which the whole sequence must be entered.
    */
   public static long beatDeadline;
   public static long pausedRemaining;
   /**
    * Vertical slide of the panel: -100 is hidden above the screen, 0 is fully shown.
    */
   public static int yOffset;
   public static Sprite hoop = null;
   /**
    * Time limits in milliseconds indexed by laneCount - 2, so 2 slots allow 1900 ms and 6 slots
    * allow 4400 ms.
    */
   public static final short[] beatTimings = new short[]{1900, 2300, 2800, 3700, 4400};
   public static byte phase;
   /**
    * Counted down at the end of every update; phases 2 and 3 wait for it to reach 0.
    */
   public static int phaseTimer = 0;
   public static boolean failed = false;

   /**
    * count must be 2 to 6 for the beatTimings index; 0 is turned into 2.
    */
   public static final void reset(int count) {
      currentLane = 0;
      penaltyTimer = 0;
      missCount = 0;
      laneCount = count;
      if (laneCount == 0) {
         laneCount = 2;
      }

      // The panel starts hidden so that phase 0 can slide it in.
      yOffset = -100;

      int i;
      for(i = 0; i < lanes.length; ++i) {
         lanes[i] = -1;
         laneStates[i] = 0;
      }

      for(i = 0; i < laneCount; ++i) {
         lanes[i] = (byte)GameEngine.randomInt(4);
      }

      beatInterval = beatTimings[laneCount - 2];
      beatDeadline = (long)beatTimings[laneCount - 2];
      beatDeadline += System.currentTimeMillis();
      // the hoop's keys and timer are drawn from image 2
      ResourceLoader.acquireImage(2);
      // Aims the camera at the player shifted by 4096 plus 8192 times direction, in posX units;
      // direction -1 gives a shift of -4096.
      Camera.setTarget(PlayerController.player.posX + 4096 + 8192 * PlayerController.player.direction, PlayerController.player.posY);
      Camera.updateCamera();
   }

   /**
    * Draws the world and HUD first, then the panel on top. Every panel piece is a clipped window
    * onto image 2: the clip rectangle places the piece, and the draw offset picks which region of
    * the sheet shows through.
    */
   public static final void render(Graphics graphics) {
      TileMap.draw(graphics);
      GameProgress.paintHud(graphics);
      Sprite.render(graphics);
      int noteX = 0;

      int i;
      for(i = 0; i < lanes.length; ++i) {
         if (lanes[i] != -1) {
            // Even and odd counts centre differently: odd counts shift the frame pieces 8 pixels
            // left and the first note 7 pixels left.
            if (laneCount % 2 == 0) {
               // Each slot is 14 pixels of frame drawn as four 4-pixel strips; with a width of 128
               // and 4 slots, slot 0 starts at x 36 and slot 3 at x 78.
               for(int segment = 0; segment < 4; ++segment) {
                  graphics.setClip(GameCanvas.screenWidth / 2 - 0 - laneCount / 2 * 14 + 14 * i + 4 * segment, 22 + yOffset, 4, 23);
                  graphics.drawImage(ResourceLoader.images[2], GameCanvas.screenWidth / 2 - 0 - laneCount / 2 * 14 + 14 * i + 4 * segment - 14, 22 + yOffset - 0, Graphics.TOP | Graphics.LEFT);
               }

               if (i == 0) {
                  // Sets where the first note icon goes, 40 in the same example; each later note
                  // steps 13 pixels right.
                  noteX = GameCanvas.screenWidth / 2 - 0 - laneCount / 2 * 14 + 4;
                  graphics.setClip(GameCanvas.screenWidth / 2 - 0 - laneCount / 2 * 14 + 14 * i - 5 - 1, 22 + yOffset, 7, 23);
                  graphics.drawImage(ResourceLoader.images[2], GameCanvas.screenWidth / 2 - 0 - laneCount / 2 * 14 + 14 * i - 5 - 1 - 14 + 5 + 1, 22 + yOffset - 0, Graphics.TOP | Graphics.LEFT);
               }

               if (i == laneCount - 1) {
                  graphics.setClip(GameCanvas.screenWidth / 2 - 0 - laneCount / 2 * 14 + 14 * (i + 1) + 1, 22 + yOffset, 6, 23);
                  graphics.drawImage(ResourceLoader.images[2], GameCanvas.screenWidth / 2 - 0 - laneCount / 2 * 14 + 14 * (i + 1) + 1 - 14 - 5 + 2, 22 + yOffset - 0, Graphics.TOP | Graphics.LEFT);
               }
            } else {
               for(int segment = 0; segment < 4; ++segment) {
                  graphics.setClip(GameCanvas.screenWidth / 2 - 0 - laneCount / 2 * 14 + 14 * i + 4 * segment - 7 - 1, 22 + yOffset, 4, 23);
                  graphics.drawImage(ResourceLoader.images[2], GameCanvas.screenWidth / 2 - 0 - laneCount / 2 * 14 + 14 * i + 4 * segment - 7 - 1 - 14, 22 + yOffset - 0, Graphics.TOP | Graphics.LEFT);
               }

               if (i == 0) {
                  noteX = GameCanvas.screenWidth / 2 - 0 - laneCount / 2 * 14 - 7 + 4;
                  graphics.setClip(GameCanvas.screenWidth / 2 - 0 - laneCount / 2 * 14 + 14 * i - 5 - 7 - 1 - 1, 22 + yOffset, 7, 23);
                  graphics.drawImage(ResourceLoader.images[2], GameCanvas.screenWidth / 2 - 0 - laneCount / 2 * 14 + 14 * i - 5 - 7 - 1 - 1 - 14 + 5 + 1, 22 + yOffset - 0, Graphics.TOP | Graphics.LEFT);
               }

               if (i == laneCount - 1) {
                  graphics.setClip(GameCanvas.screenWidth / 2 - 0 - laneCount / 2 * 14 + 14 * (i + 1) + 1 - 7 - 1, 22 + yOffset, 6, 23);
                  graphics.drawImage(ResourceLoader.images[2], GameCanvas.screenWidth / 2 - 0 - laneCount / 2 * 14 + 14 * (i + 1) + 1 - 7 - 1 - 14 - 5 + 2, 22 + yOffset, Graphics.TOP | Graphics.LEFT);
               }
            }
         }
      }

      // The timer bar frame is a 3-pixel left cap, eleven 2-pixel middle pieces and a 4-pixel
      // right cap, starting at buttonX2.
      for(i = 0; i < 11; ++i) {
         if (i == 0) {
            graphics.setClip(ScreenLayout.buttonX2 - 3, 44 + yOffset, 3, 8);
            graphics.drawImage(ResourceLoader.images[2], ScreenLayout.buttonX2 - 3 - 3 + 3, 44 + yOffset - 16, Graphics.TOP | Graphics.LEFT);
         }

         graphics.setClip(ScreenLayout.buttonX2 + i * 2, 44 + yOffset, 2, 8);
         graphics.drawImage(ResourceLoader.images[2], ScreenLayout.buttonX2 + i * 2 - 3, 44 + yOffset - 16, Graphics.TOP | Graphics.LEFT);
         if (i == 10) {
            graphics.setClip(ScreenLayout.buttonX2 + (i + 1) * 2, 44 + yOffset, 4, 8);
            graphics.drawImage(ResourceLoader.images[2], ScreenLayout.buttonX2 + (i + 1) * 2 + 2 - 3 - 3, 44 + yOffset - 16, Graphics.TOP | Graphics.LEFT);
         }
      }

      long elapsed;
      if (!GameEngine.paused) {
         // Maps the time used onto 0 to 60 by dividing the remaining time by beatInterval / 60;
         // interval 1900 gives a divisor of 31, so 950 ms left gives 60 - 30 = 30.
         elapsed = 60L - (beatDeadline - System.currentTimeMillis()) / (beatInterval / 60);
      } else {
         elapsed = 60L - pausedRemaining / (beatInterval / 60);
      }

      // Every 5 units trim one pixel from each side of the 22-pixel fill, so 30 gives i = 6 and a
      // 10-pixel fill starting 6 pixels in.
      i = (int)elapsed / 5;
      if (i > 22) {
         i = 22;
      }

      if (i < 0) {
         i = 0;
      }

      graphics.setClip(ScreenLayout.buttonX + i, 47 + yOffset, 22 - i * 2, 2);
      graphics.drawImage(ResourceLoader.images[2], ScreenLayout.buttonX + i - 0, 47 + yOffset - 25, Graphics.TOP | Graphics.LEFT);
      i = 0;
      // The clock icon frame moves from 0 to 3 as each quarter of the interval passes; 400 ms left
      // of 1900 is under 475, which gives frame 3.
      if (!GameEngine.paused) {
         if (beatDeadline - System.currentTimeMillis() < beatInterval / 4) {
            i = 3;
         } else if (beatDeadline - System.currentTimeMillis() < beatInterval / 2) {
            i = 2;
         } else if (beatDeadline - System.currentTimeMillis() < beatInterval / 4 * 3) {
            i = 1;
         }
      } else if (pausedRemaining < beatInterval / 4) {
         i = 3;
      } else if (pausedRemaining < beatInterval / 2) {
         i = 2;
      } else if (pausedRemaining < beatInterval / 4 * 3) {
         i = 1;
      }

      graphics.setClip(ScreenLayout.iconX, ScreenLayout.iconY + yOffset, 9, 9);
      graphics.drawImage(ResourceLoader.images[2], ScreenLayout.iconX - 23 - i * 9, ScreenLayout.iconY + yOffset - 18, 0);
      // Brackets around the next note, hidden once the sequence is done or while a penalty runs.
      if (currentLane < lanes.length && lanes[currentLane] != -1 && penaltyTimer <= 0) {
         graphics.setClip(noteX - 4 + 13 * currentLane, 26 + yOffset, 4, 16);
         graphics.drawImage(ResourceLoader.images[2], noteX - 4 + 13 * currentLane - 4, 26 + yOffset - 0, Graphics.TOP | Graphics.LEFT);
         graphics.setClip(noteX + 9 + 13 * currentLane, 26 + yOffset, 4, 16);
         graphics.drawImage(ResourceLoader.images[2], noteX + 9 + 13 * currentLane - 0, 26 + yOffset - 0, Graphics.TOP | Graphics.LEFT);
      }

      // Each direction picks a 9-pixel column of the sheet, and state 1 shifts to the row 9 pixels
      // lower. Only non-empty slots advance noteX, so notes stay packed from the first position.
      for(i = 0; i < lanes.length; ++i) {
         if (lanes[i] != -1) {
            int offset = 0;
            if (lanes[i] == 0) {
               offset += 0;
            }

            if (lanes[i] == 1) {
               offset += 9;
            }

            if (lanes[i] == 2) {
               offset += 18;
            }

            if (lanes[i] == 3) {
               offset += 27;
            }

            graphics.setClip(noteX, 28 + yOffset, 9, 9);
            if (laneStates[i] == 0) {
               graphics.drawImage(ResourceLoader.images[2], noteX - 23 - offset, 28 + yOffset - 0, 0);
            } else if (laneStates[i] == 1) {
               graphics.drawImage(ResourceLoader.images[2], noteX - 23 - offset, 28 + yOffset - 9, 0);
            }

            noteX += 13;
         }
      }

   }

   /**
    * Refreshes sprites, the HUD slide and the camera before the phase logic; phaseTimer drops by
    * one on every call, whatever the phase.
    */
   public static final void update() {
      Sprite.updateAll();
      GameProgress.updateSlide();
      Camera.updateCamera();
      switch(phase) {
      case 0:
         // Keys are accepted even while the panel is still sliding in.
         if (penaltyTimer <= 0 && currentLane < lanes.length && lanes[currentLane] != -1) {
            handleKey();
         }

         if (yOffset < 0) {
            // Eases in by a fifth of the remaining distance plus 1, so from -100 the steps go -79,
            // -63 and onward to 0. The deadline restarts on each step, so the slide uses none of
            // the time.
            yOffset += -yOffset / 5 + 1;
            beatInterval = beatTimings[laneCount - 2];
            beatDeadline = (long)beatTimings[laneCount - 2];
            beatDeadline += System.currentTimeMillis();
         } else {
            phase = 1;
         }
         break;
      case 1:
         if (currentLane < lanes.length && lanes[currentLane] != -1) {
            // A timeout fails the round, and so does the 10-frame penalty counting down to 1, so
            // any wrong key ends the round as a failure.
            if (beatDeadline - System.currentTimeMillis() <= 0L || penaltyTimer == 1) {
               failed = true;
               phaseTimer = 6;
               phase = 2;
            } else if (penaltyTimer <= 0) {
               handleKey();
            }
         } else {
            // With every slot entered, success waits until missCount has dropped to 0.
            if (missCount > 0) {
               --missCount;
            }

            if (missCount <= 0) {
               failed = false;
               phaseTimer = 6;
               phase = 2;
            }
         }

         if (penaltyTimer >= 0) {
            --penaltyTimer;
         }
         break;
      case 2:
         if (yOffset > -100) {
            // The panel moves 20 pixels per update, so it goes from 0 back to -100 in five
            // updates, within the 6 frames set for phaseTimer.
            yOffset -= 20;
         }

         if (phaseTimer <= 0) {
            // Resets the loaded images and acquires images 3 and 0 before the player moves on.
            ResourceLoader.unloadAll();
            ResourceLoader.reloadImages();
            ResourceLoader.acquireImage(3);
            ResourceLoader.acquireImage(0);
            PlayerController.player.flags = 30;
            phase = 3;
            phaseTimer = 8;
            if (failed) {
               // On failure the target comes from the hoop's params 0 and 1, scaled by 12 and
               // shifted left 8; params (5, 3) give (15360, 9216).
               PlayerController.targetX = hoop.params[0] * 12 << 8;
               PlayerController.targetY = hoop.params[1] * 12 << 8;
               PlayerController.setState(8);
            } else {
               // On success the animation is 11 when facing -1 and 25 otherwise; states 2 and 6
               // are then set in that order.
               PlayerController.setAnimation(PlayerController.player.direction == -1 ? 11 : 25);
               PlayerController.setState(2);
               PlayerController.setState(6);
            }
         }
         break;
      case 3:
         Camera.setTarget(PlayerController.player.posX + 4096 + 8192 * PlayerController.player.direction, PlayerController.player.posY);
         PlayerController.checkCollisions();
         if (phaseTimer <= 0) {
            // Hides the panel and sets phase 0 so that the next round starts with a fresh
            // slide-in.
            yOffset = -100;
            phase = 0;
            GameEngine.setState(GameEngine.prevState, false);
         }
      }

      --phaseTimer;
   }

   /**
    * Saves the time left so that render and resume can use it while the clock is stopped.
    */
   public static void pause() {
      pausedRemaining = beatDeadline - System.currentTimeMillis();
   }

   public static void resume() {
      // Rebuilds the deadline from the saved remainder, so a paused round goes on with the same
      // time left.
      beatDeadline = System.currentTimeMillis() + pausedRemaining;
   }

   // Keys 4, 2, 6 and 8 match lane values 0 to 3
   private static void handleKey() {
      // A correct key marks the slot and advances. A wrong direction key starts a 10-frame
      // penalty, but only once the panel is within 15 pixels of fully shown. Any other key is
      // ignored.
      int key = GameCanvas.pendingKey;
      if (key == Canvas.KEY_NUM4 && lanes[currentLane] == 0 || key == Canvas.KEY_NUM2 && lanes[currentLane] == 1 || key == Canvas.KEY_NUM6 && lanes[currentLane] == 2 || key == Canvas.KEY_NUM8 && lanes[currentLane] == 3) {
         laneStates[currentLane] = 1;
         ++currentLane;
      } else {
         if ((key != Canvas.KEY_NUM4 && key != Canvas.KEY_NUM2 && key != Canvas.KEY_NUM6 && key != Canvas.KEY_NUM8) || yOffset <= -15) {
            return;
         }

         laneStates[currentLane] = 2;
         penaltyTimer = 10;
      }

      // The key is consumed only after it has been judged; keys that hit the early return stay
      // pending.
      GameCanvas2.clearKey();
   }
}
