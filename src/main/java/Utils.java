/*
 * Runs the game's main loop and state machine, and holds shared fixed-point math and text helpers.
 * boot loads resources while the loading screen repaints, waits until five seconds have passed
 * since startTime, queues state 7, then starts a thread that executes run. Each pass of run
 * applies any queued state through enterState, calls update for per-state input and logic, then
 * repaints synchronously and pads the frame to 100 ms. setState only records nextState; enterState
 * swaps state and previousState, releases and acquires images and strings, and schedules music two
 * ticks later through countdown. render draws according to the current state.
 */
import com.alcatelonetouchx.CanvasPlus;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Utils implements Runnable {
   /**
    * State left on the last switch, so pass-through states 2, 4 and 5, and states 6 and 8, can
    * return to it; 127 means none yet.
    */
   public static byte previousState = 127;
   /**
    * 127 means no switch is queued; setState writes it and enterState consumes it and resets it to
    * 127.
    */
   public static byte nextState = 127;
   /**
    * State 0 is the loading screen that render draws while boot runs.
    */
   public static byte state = 0;
   /**
    * While true, run skips enterState and update but keeps repainting; the back-key pause path in
    * update sets it.
    */
   public static boolean transitioning;
   /**
    * Zero makes playSound do nothing; setSoundMode stores it and stops all tracks.
    */
   public static int soundMode = 0;
   /**
    * Taken at class load; boot and the loading screen measure the five-second splash from it.
    */
   public static long startTime = System.currentTimeMillis();
   public static Utils instance = null;
   /**
    * A value of zero or more makes render draw nothing for that many frames; -1 disables skipping.
    */
   public static int skipFrames = -1;
   /**
    * Ticks left before music starts: enterState sets 2, update decrements it, so it goes 2, 1,
    * then 0 (music plays), then -1, where it stays.
    */
   public static int countdown = -1;
   public static final Random random = new Random();
   public static final Font font = Font.getDefaultFont();
   public static boolean unused = false;
   /**
    * Kept across drawWrappedText calls; counts down the characters of a word too long for one line
    * and forces a new line when it reaches zero.
    */
   public static int wrapCounter = -1;
   /**
    * Index of the character at which the last drawWrappedText call stopped.
    */
   public static int lastBreak = 0;
   /**
    * Start indices of pages already drawn by drawWrappedText; slot 0 is never written, and 0 marks
    * a free slot.
    */
   public static int [] lineBreaks = new int[20];
   /**
    * Set to 1 when drawWrappedText stops because the box is full or the text has ended.
    */
   public static int wrapDone;
   /**
    * True when the character being placed is the last one in the text.
    */
   public static boolean atEnd;

   /**
    * Each repaint between loading stages lets the loading bar advance; entityDataLoaded counts
    * toward 13, which render shows as 100 percent.
    */
   public static final void boot() {
      GameCanvas.instance.repaint();
      // The English locale is chosen only by whether the Locale-English application property is
      // present.
      HappyFeet.englishLocale = HappyFeet.instance.getAppProperty("Locale-English") != null;
      ResourceLaoder.loadAll();
      ResourceLaoder.entityDataLoaded += 10;
      GameCanvas.instance.repaint();
      MenuScreen.loadFirstLevel();
      ResourceLaoder.entityDataLoaded += 10;
      GameCanvas.instance.repaint();
      // The player sprite is created once here with kind 27; later state changes reset its kind to
      // 27 rather than spawning a new one.
      PlayerController.player = Sprite.spawn((byte) 27, 0, 0, 0, 0, 0, 0);
      System.gc();
      GameCanvas.instance.repaint();
      Hud.syncHighScore(false);
      // Busy-waits with the bar held at full until the splash has lasted five seconds.
      while(System.currentTimeMillis() - startTime < 5000L) {
         ResourceLaoder.entityDataLoaded = 13;
         GameCanvas.instance.repaint();
      }

      // With the English locale, the menu starts on screenState 1 at level 0.
      if(HappyFeet.englishLocale) {
         MenuScreen.screenState = 1;
         MenuScreen.language = 0;
      }

      // Only queues the menu state; the first pass of run applies it through enterState.
      setState((byte) 7, false);
      // The loop thread starts only after all loading has finished.
      instance = new Utils();
      (new Thread(instance)).start();
   }

   /**
    * Loops until MenuScreen.screenState becomes -1, then silences sound and ends the MIDlet.
    */
   public final void run() {
      while(MenuScreen.screenState != -1) {
         // MenuScreen.update runs before the transitioning check, so menus keep working while
         // state logic is frozen.
         if(MenuScreen.inMenu) {
            MenuScreen.update();
         }

         // Start of the frame, used by the 100 ms pacing below.
         long waitTime = System.currentTimeMillis();

         try {
            if(!transitioning) {
               if(nextState != 127) {
                  // The queued state is applied before update, so update already sees the new
                  // state in the same frame.
                  enterState();
               }

               update();
            }

            ((CanvasPlus) GameCanvas.instance).repaint();
            ((CanvasPlus) GameCanvas.instance).serviceRepaints();
            // Counted once per frame after painting; update treats a value of 1 as the first frame
            // of a key press.
            GameCanvas.keyHoldCount++;
         } catch (Exception ex) {
            Exception ignoredException = ex;
            ex.printStackTrace();
         }

         long systemMs = System.currentTimeMillis();
         // Spins on the clock until 100 ms have passed since waitTime; if a frame took 30 ms,
         // about 70 ms are spent here.
         int iterationCount = 0;

         // busy-wait until 100 ms per frame have passed, yielding every 16 iterations
         while(systemMs - waitTime < 100L) {
            // maskBits(n, 16) is n & 15, so the thread yields on iterations 0, 16, 32 and so on.
            if(maskBits(iterationCount, 16) == 0) {
               Thread.yield();
            }

            systemMs = System.currentTimeMillis();
            ++iterationCount;
         }
      }

      // All tracks are stopped before notifyDestroyed.
      setSoundMode(0);
      HappyFeet.instance.notifyDestroyed();
   }

   /**
    * Only queues targetState for enterState on the next loop pass; the request is dropped when it
    * equals the current or queued state, or when it is 6 while 5 is queued. The immediate flag is
    * not read.
    */
   public static final void setState(byte targetState, boolean immediate) {
      // These writes happen even when the request is then dropped.
      if(targetState == 5) {
         PlayerController.slowed = false;
         ResourceLaoder.entityWidth[PlayerController.player.kind] = 1;
      }

      if(targetState != nextState) {
         if(targetState != state) {
            if(targetState != 6 || nextState != 5) {
               // Leaving the message state 8 for 5 closes the message box and puts the player back
               // on kind 27's first frame, with frameTimer taken from pathFlags for that frame.
               if(state == 8 && targetState == 5) {
                  MessageBox.state = 0;
                  PlayerController.player.kind = 27;
                  PlayerController.player.imageIndex = 0;
                  PlayerController.player.frame = ResourceLaoder.frameList[ResourceLaoder.entityFrameStart[PlayerController.player.kind] + 0];
                  PlayerController.player.frameTimer = ResourceLaoder.pathFlags[PlayerController.player.frame];
               }

               nextState = targetState;
            }
         }
      }
   }

   /**
    * Draws the scene for the current state, then the overlays. In state 7 the menu is drawn before
    * the message box, so the box appears above it; in every other state the menu is drawn over the
    * box.
    */
   public static final void render(Graphics g) {
      if(skipFrames >= 0) {
         --skipFrames;
      } else {
         switch(state) {
         case 0:
            if(GameCanvas.fullFlag) {
               return;
            }

            // With entityDataLoaded 10, progress is 100 * 10 / 13 = 76, so each bar layer is 96 *
            // 76 / 100 = 72 px wide.
            int progress = clamp(100 * ResourceLaoder.entityDataLoaded / 13, 0, 100);
            g.setColor(16777215);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            // After five seconds the bar is drawn in three offset layers, with image 9 clipped to
            // 61 by 38; before that, image 7 shows for the first 2.5 s, then image 6.
            if(System.currentTimeMillis() - startTime > 5000L) {
               g.setColor(16752980);
               g.fillRect(ScreenLayout.labelX - 1, ScreenLayout.footerY - 1, 96 * progress / 100, 4);
               g.setColor(10428672);
               g.fillRect(ScreenLayout.labelX + 1, ScreenLayout.footerY + 1, 96 * progress / 100, 4);
               g.setColor(14639380);
               g.fillRect(ScreenLayout.labelX, ScreenLayout.footerY, 96 * progress / 100, 4);
               g.setClip(ScreenLayout.scoreX, ScreenLayout.scoreY, 61, 38);
               g.drawImage(ResourceLaoder.images[9], ScreenLayout.scoreX, ScreenLayout.scoreY, 0);
            } else {
               g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               if(System.currentTimeMillis() - startTime < 2500L) {
                  g.drawImage(ResourceLaoder.images[7], ScreenLayout.boxX, ScreenLayout.boxY, 0);
               } else {
                  if(System.currentTimeMillis() - startTime < 5000L || progress <= 100) {
                     g.drawImage(ResourceLaoder.images[6], ScreenLayout.panelX1, ScreenLayout.panelY1, 0);
                  }
               }
            }
            return;
         case 1:
            if(PlayerController.changingSection) {
               Hud.paintCrosshair(g);
            } else if(TileMap.loaded) {
               TileMap.draw(g);
               Sprite.render(g);
               Hud.paintHud(g);
            }
            break;
         case 3:
            Rhythm.render(g);
            break;
         case 6:
            g.setColor(0, 0, 0);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            Hud.paintMessage(g);
            break;
         case 7:
            g.setColor(16777215);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if(ResourceLaoder.images[9] != null) {
               g.setClip(ScreenLayout.scoreX, ScreenLayout.scoreY, 61, 38);
               g.drawImage(ResourceLaoder.images[9], ScreenLayout.scoreX, ScreenLayout.scoreY, 0);
            }

            if(!MenuScreen.inMenu) {
               Hud.paintCrosshair(g);
            }
            break;
         case 8:
            if(MessageBox.state == 3 || MessageBox.state == 0) {
               TileMap.draw(g);
            }
            break;
         case 9:
            g.setColor(0, 0, 0);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(255, 255, 255);
            // State 9 shows strings[1] followed by the high score; the widths are summed per
            // character with the default font to place the text at halfWidth minus half its width.
            String midIndex = ResourceLaoder.strings[1] + " " + Hud.highScore;
            StringBuffer secondarySize = new StringBuffer("- OK/");
            secondarySize.append('5');
            secondarySize.append(" -");
            String description = secondarySize.toString();
            int labelWidth = 0;
            int descriptionWidth = 0;
            int strLength = midIndex.length();

            int modX;
            for(modX = 0; modX < strLength; ++modX) {
               labelWidth += font.charWidth(midIndex.charAt(modX));
            }

            strLength = description.length();

            for(modX = 0; modX < strLength; ++modX) {
               descriptionWidth += font.charWidth(description.charAt(modX));
            }

            g.drawString(midIndex, GameCanvas.halfWidth - (labelWidth >> 1), 40, 0);
            g.drawString(description, GameCanvas.halfWidth - (descriptionWidth >> 1), 60, 0);
            MenuScreen.paintLeftIcon(g);
            break;
         case 10:
            if(Hud.highScore <= 21) {
               Hud.paintBanner(g);
            }
            break;
         case 11:
            int labelStrLength = 0;
            // State 11 centres strings[10] both ways on a black screen, measuring its width one
            // character at a time.
            strLength = ResourceLaoder.strings[10].length();

            int charWidth;
            char mapSize;
            for(charWidth = 0; charWidth < strLength; ++charWidth) {
               mapSize = ResourceLaoder.strings[10].charAt(charWidth);
               labelStrLength += font.charWidth(mapSize);
            }

            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(16777215);
            g.drawString(ResourceLaoder.strings[10], GameCanvas.screenWidth / 2 - labelStrLength / 2, GameCanvas.screenHeight / 2 - font.getHeight() / 2, 0);
            MenuScreen.paintLeftIcon(g);
            break;
         case 12:
            // State 12 draws nothing until the map has loaded.
            if(TileMap.loaded) {
               g.setColor(0);
               g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               Hud.paintBanner(g);
               MenuScreen.paintLeftIcon(g);
            }
         }

         if(state == 7) {
            MenuScreen.paint(g);
         }

         MessageBox.render(g);
         if(state != 7) {
            MenuScreen.paint(g);
         }

         // Hud.enabled is cleared on every state switch by enterState.
         if(Hud.enabled) {
            MenuScreen.paintLeftIcon(g);
         }

      }
   }

   private static void update() {
      // countdown fires playMusicForState on the tick it reaches 0, so only once per switch.
      if(countdown >= 0) {
         --countdown;
      }

      if(countdown == 0) {
         playMusicForState();
      }

      // The back key (-1002) on the first frame of the press opens the pause menu (screenState 5).
      // It is ignored while transitioning, while in a menu, in states 4, 6 and 10, and in state 2
      // once no lives remain. In state 8 it only sets MessageBox.state to 3.
      if(GameCanvas.pendingKey == -1002 && GameCanvas.keyHoldCount == 1 && !transitioning && !MenuScreen.inMenu && state != 4 && state != 6 && state != 10 && (state != 2 || state == 2 && Hud.getLives() > 0)) {
         if(state != 8) {
            GameCanvas.pressBack();
            MenuScreen.screenState = 5;
            MenuScreen.inMenu = true;
            // While set, run calls neither enterState nor update, so the game is frozen behind the
            // menu.
            transitioning = true;
            Hud.pauseTimer();
            if(state == 3) {
               Rhythm.pause();
            }

            stopSounds();
         } else {
            MessageBox.state = 3;
         }
      }

      switch(state) {
      case 1:
         if(PlayerController.state != 19) {
            handleKey(GameCanvas.pendingKey);
         }

         Sprite.updateAll();
         Hud.updateHud();
         // The camera aims 8192 ahead of the player's facing direction plus 4096: for posX 0,
         // direction 1 gives 12288 and direction -1 gives -4096.
         Camera.setTarget(4096 + 8192 * PlayerController.player.direction + PlayerController.player.posX, PlayerController.player.posY);
         Camera.updateCamera();
         PlayerController.checkCollisions();
         break;
      case 2:
         Hud.updateHud();
         break;
      case 3:
         Rhythm.update();
         Hud.updateHud();
         break;
      case 6:
         Sprite.updateAll();
         Hud.updateHud();
         // In state 6, keys -1001 and 53 return to the previous state; -1002 resets the player and
         // opens the menu on screenState 2.
         if(GameCanvas.pendingKey == -1001 || GameCanvas.pendingKey == 53) {
            setState(previousState, true);
         }

         if(GameCanvas.pendingKey == -1002) {
            PlayerController.setState(0);
            MenuScreen.inMenu = true;
            MenuScreen.screenState = 2;
            setState((byte) 7, true);
         }
         break;
      case 7:
         randomInt(100);
         // On the title menu, the camera target moves 512 right each frame.
         Camera.setTarget(Camera.camX + 512, Camera.camY);
         Camera.snapTo(0, 0);
         break;
      case 8:
         // State 8 lasts until the message box reports state 0.
         if(MessageBox.state == 0) {
            setState(previousState, false);
         }
         break;
      case 9:
         if(GameCanvas.pendingKey == 53 || GameCanvas.pendingKey == -1001) {
            GameCanvas.pressBack();
            setState((byte) 1, true);
         }
         break;
      case 10:
         // A set Hud.active is consumed by one pressBack; keys 53 or -1001 set it again on a later
         // frame.
         if(Hud.active) {
            GameCanvas.pressBack();
            Hud.active = false;
         }

         if(GameCanvas.pendingKey == 53 || GameCanvas.pendingKey == -1001) {
            Hud.active = true;
         }
         break;
      case 11:
         if(GameCanvas.pendingKey == 53 || GameCanvas.pendingKey == -1001) {
            GameCanvas.pressBack();
            // Confirming in state 11 resets highScore to 1, saves it, and returns to the menu on
            // its first entry.
            Hud.highScore = 1;
            Hud.syncHighScore(true);
            MenuScreen.selectedIndex = 0;
            MenuScreen.screenState = 2;
            MenuScreen.inMenu = true;
            setState((byte) 7, true);
         }
         break;
      case 12:
         if(GameCanvas.pendingKey == 53 || GameCanvas.pendingKey == -1001) {
            // highScore serves as the level number: at 3 the map named "4" loads and highScore
            // becomes 4; from 9 onward, state 11 follows instead.
            if(Hud.highScore < 9) {
               ResourceLaoder.resetImageRefs();
               TileMap.loadMap((Hud.highScore + 1) + "");
               ++Hud.highScore;
               Hud.syncHighScore(true);
               Hud.ready = false;
            } else {
               setState((byte) 11, true);
            }
         }
      }

      // Runs every frame whatever the state.
      MessageBox.update();
   }

   /**
    * Applies the state queued by setState. It must only run from the loop, since it reads
    * nextState and resets it to 127.
    */
   private static void enterState() {
      // previousState has to capture the old state before state is overwritten.
      previousState = state;
      state = nextState;
      nextState = 127;
      // Leaving 2 (except for 8), 4 or 10 puts the player back to kind 27 with animation 0.
      if(previousState == 2 && state != 8 || previousState == 4 || previousState == 10) {
         PlayerController.player.kind = 27;
         PlayerController.player.imageIndex = 0;
         PlayerController.setAnimation(0);
      }

      // Reference counts for images 9 and 2 are zeroed before unloadUnused, so leaving the menu
      // frees them.
      if(previousState == 7 && state != 8) {
         ResourceLaoder.imageRefCounts[9] = 0;
         ResourceLaoder.imageRefCounts[2] = 0;
         ResourceLaoder.unloadUnused();
      }

      if(previousState == 4) {
         ResourceLaoder.imageRefCounts[9] = 0;
         ResourceLaoder.imageRefCounts[2] = 0;
         ResourceLaoder.unloadUnused();
      }

      // Image 2 is released on every switch, and image 3 is loaded again if it is missing, so
      // image 3 is present in every state.
      ResourceLaoder.imageRefCounts[2] = 0;
      ResourceLaoder.unloadUnused();
      if(ResourceLaoder.images[3] == null) {
         ResourceLaoder.imageRefCounts[3] = 0;
         ResourceLaoder.acquireImage(3);
      }

      if(state == 7 && previousState == 9) {
         ResourceLaoder.resetImageRefs();
      }

      // Play states 1 and 3 drop the twelve text strings and run the garbage collector; every
      // other state loads the strings for MenuScreen.language.
      if(state != 1 && state != 3) {
         if(ResourceLaoder.strings[1] == null && previousState != 7) {
            ResourceLaoder.resetImageRefs();
         }

         ResourceLaoder.loadStrings(MenuScreen.language);
      } else {
         for(int j = 0; j < 12; ++j) {
            ResourceLaoder.strings[j] = null;
         }
         System.gc();
      }

      // The music for the new state starts two update ticks later.
      countdown = 2;
      switch(state) {
      case 1:
         if(previousState == 6) {
            PlayerController.startLevel();
         }

         if(previousState != 3) {
            PlayerController.hitFrames = 0;
            PlayerController.shielded = false;
         }

         if(previousState == 5) {
            Hud.endTime = System.currentTimeMillis();
         }

         if(previousState == 4) {
            if(Hud.highScore == 2) {
               TileMap.loadMap("2");
            } else if(Hud.highScore == 6) {
               TileMap.loadMap("6");
            }
         }
         break;
      case 2:
         // States 2, 4 and 5 pass straight through by queuing previousState. Afterwards
         // previousState is the pass state, so the next switch runs the player reset above for 2
         // and 4.
         setState(previousState, true);
         break;
      case 3:
         // The rhythm state unloads everything and loads only images 3, 0 and 2.
         ResourceLaoder.unloadAll();
         ResourceLaoder.acquireImage(3);
         ResourceLaoder.acquireImage(0);
         ResourceLaoder.acquireImage(2);
         break;
      case 4:
         setState(previousState, true);
         break;
      case 5:
         Rhythm.phase = 0;
         setState(previousState, true);
         break;
      case 6:
         ResourceLaoder.acquireImage(3);

         // Releases every sprite except the player and stuckPlayer; i is stepped back after each
         // release so slot i is checked again, and Sprite.count is read again on every pass.
         for(int i = 0; i < Sprite.count; ++i) {
            if(Sprite.pool[i] != PlayerController.stuckPlayer && Sprite.pool[i] != PlayerController.player) {
               Sprite.release(i);
               --i;
            }
         }
         break;
      case 7:
         // The menu drops the tile buffer and marks the map unloaded. After the loading screen
         // (previousState 0) it leaves the menu screen that boot chose.
         TileMap.buffer = null;
         ResourceLaoder.resetImageRefs();
         ResourceLaoder.acquireImage(3);
         ResourceLaoder.acquireImage(9);
         ResourceLaoder.acquireImage(2);
         if(previousState == 11) {
            Hud.ready = false;
         }

         TileMap.loaded = false;
         if(previousState != 0) {
            MenuScreen.screenState = 2;
            MenuScreen.inMenu = true;
         }
         break;
      case 8:
         // Entering the message state replaces the pending key with -1000.
         GameCanvas.pendingKey = -1000;
         break;
      case 9:
      case 11:
         GameCanvas.pressBack();
         break;
      case 12:
         ResourceLaoder.acquireImage(3);
         break;
      default:
         break;
      }

      // Leaving 4 resumes the HUD timer unless the new state is 5.
      Hud.enabled = false;
      if(previousState == 4 && state != 5) {
         Hud.resumeTimer();
      }

   }

   public static final void setSoundMode(int soundMode) {
      Utils.soundMode = soundMode;
      stopSounds();
   }

   /**
    * Maps the state to a track and a loop flag. States 6, 7 and 12 return early when their track
    * is already current, so re-entering them does not restart it; states 1, 2 and 3 always restart
    * theirs, and other states leave the music alone.
    */
   public static final void playMusicForState() {
      int looped;
      int soundId1;
      switch(state) {
      case 1:
         soundId1 = 6;
         looped = 1;
         break;
      case 2:
         soundId1 = 8;
         looped = 0;
         break;
      case 3:
         soundId1 = 2;
         looped = 1;
         break;
      case 6:
         if(ResourceLaoder.currentMusic == 7) {
            return;
         }

         soundId1 = 7;
         looped = 1;
         break;
      case 7:
         if(ResourceLaoder.currentMusic == 8) {
            return;
         }

         soundId1 = 8;
         looped = 0;
         break;
      case 12:
         if(ResourceLaoder.currentMusic == 9) {
            return;
         }

         soundId1 = 9;
         looped = 1;
         break;
      default:
         return;
      }

      playSound(soundId1, looped);
   }

   public static final void playSound(int soundId, int looped) {
      // currentMusic is recorded only when sound is on; playback exceptions are ignored.
      if(soundMode != 0) {
         ResourceLaoder.currentMusic = soundId;

         try {
            ResourceLaoder.music[soundId].play(looped);
         } catch (Exception ex) {
            ;
         }

      }
   }

   /**
    * Stops tracks 0 to 9; an exception ends the loop at the failing entry, but currentMusic is
    * reset to -1 either way.
    */
   public static final void stopSounds() {
      try {
         for(int j = 0; j < 10; ++j) {
            ResourceLaoder.music[j].stop();
         }
      } catch (Exception ex) {
         ;
      }

      ResourceLaoder.currentMusic = -1;
   }

   // 8.8 fixed-point multiply and divide
   public static final int mulFixed(int a, int b) {return a * b >> 8;}
   /**
    * Example: divFixed(512, 256) gives (512 << 8) / 256 = 512, that is 2.0 / 1.0 = 2.0; b of 0
    * throws ArithmeticException.
    */
   public static final int divFixed(int a, int b) {return (a << 8) / b;}
   /**
    * max is tested first, so when min exceeds max the result is max.
    */
   public static final int clamp(int j, int min, int max) {return j > max?max:(j < min?min:j);}
   public static final int randomInt(int rand) {return Math.abs(random.nextInt()) % rand;}
   // approximate length of the vector (a, b) without a square root
   public static final int approxDistance(int a, int b) {
      if(a < 0) {
         a = -a;
      }

      if(b < 0) {
         b = -b;
      }

      int abDiff;
      if(a < b) {
         abDiff = a;
         a = b;
         b = abDiff;
      }

      // The shifts give (246a + 102b) >> 8, about 0.96 max + 0.40 min; for (3, 4): a = 4, b = 3,
      // (984 + 306) >> 8 = 5.
      return (a << 8) + (a << 3) - (a << 4) - (a << 1) + (b << 7) - (b << 5) + (b << 3) - (b << 1) >> 8;
   }
   
   /**
    * For a power-of-two mask and non-negative i this equals i % mask.
    */
   private static int maskBits(int i, int mask) {return (i & (mask - 1));}
   public static final int abs(int a) {return a >= 0?a:-a;}
   /**
    * Fixed-point dot product of (a, b) with (c, d).
    */
   public static final int mulAdd(int a, int b, int c, int d) {return mulFixed(a, c) + mulFixed(b, d);}
   /**
    * Edges are inclusive, so rectangles that only touch count as intersecting.
    */
   public static final boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {return x1 + w1 >= x2 && x1 <= x2 + w2?(y1 + h1 >= y2 && y1 <= y2 + h2?true:false):false;}
   /**
    * Multiplies by 192/256 = 0.75; 400 becomes 300.
    */
   public static final int scale192(int a) {return mulFixed(a, 192);}

   /**
    * The text colour depends on state 12, and the text is drawn 4 px above y.
    */
   public static final void drawLabel(String text, int x, int y, Graphics g) {
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if(state == 12) {
         g.setColor(16751417);
      } else {
         g.setColor(0);
      }

      g.drawString(text, x, y - 4, 0);
   }

   /**
    * Draws text one character at a time from startIndex, breaking lines at word boundaries inside
    * the box. It stops when the next line would fall below the box or at the last character, then
    * records startIndex in lineBreaks, sets lastBreak, and sets wrapDone.
    */
   public static final void drawWrappedText(String text, int x, int y, Graphics g, int areaX, int areaY, int areaWidth, int areaHeight, int startIndex){

      int cursorX = x;
      int cursorY = y;
      // Leaves an 8 px margin on the right.
      int maxWidth = areaWidth - 8;
      int length = text.length();
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setColor(255, 255, 255);

      for(int index = startIndex; index < length; ++index) {
         // Only the low 8 bits of each character are used for measuring and for the tests below.
         byte ch = (byte)text.charAt(index);
         --wrapCounter;
         if(wrapCounter == 0) {
            cursorX = x;
            cursorY += font.getHeight();
         }

         // '*' forces a line break
         if(ch == 42){
            cursorX = x;
            cursorY += font.getHeight() ;
         } else {
            int wordWidth = 0;
            int charWidth = font.charWidth((char)ch);

            // Adds up the width from the current character to the next space or '*', that is, the
            // rest of the word.
            for(int scan = index; text.charAt(scan) != 32 && text.charAt(scan) != 42 && scan < length - 1; ++scan) {
               wordWidth += font.charWidth((char)((byte)text.charAt(scan)));
            }

            // If the word would overflow, a new line is started unless the cursor is already at
            // the line start with no forced break pending. In that case the word is longer than a
            // line, and wrapCounter breaks it after screenWidth / charWidth characters (128 / 6 =
            // 21). --index retries the same character.
            // While wrapCounter counts down the test is skipped, so the long word is drawn.
            if(cursorX + wordWidth > areaX + maxWidth && wrapCounter < 0) {
               if(cursorX != x || wrapCounter >= 0) {
                  cursorX = x;
                  cursorY += font.getHeight();
               } else {
                  wrapCounter = GameCanvas.screenWidth / charWidth;
               }

               --index;
            } else {
               if(index + 1 >= length) {
                  atEnd = true;
               } else {
                  atEnd = false;
               }

               // The box is full once cursorY passes areaY + areaHeight minus one font height.
               if(cursorY > areaY + (areaHeight - font.getHeight()) || atEnd) {
                  if(atEnd){
                     g.drawString(text.substring(index, index + 1), cursorX, cursorY, 0);
                  }

                  lastBreak = index;

                  // Stops if startIndex is already recorded, otherwise stores it in the first free
                  // slot; at most 19 page starts fit.
                  for(int slot = 1; slot < lineBreaks.length; ++slot){
                     if(lineBreaks[slot] == startIndex){
                        break;
                     }

                     if(lineBreaks[slot] == 0){
                        lineBreaks[slot] = startIndex;
                        break;
                     }
                  }

                  wrapDone = 1;
                  return;
               }

               g.drawString(text.substring(index, index + 1), cursorX, cursorY, 0);
               cursorX += font.charWidth((char)ch);
            }
         }
      }

   }

   /**
    * Handles gameplay keys by their digit codes ('2' = 50 up, '4' = 52 left, '5' = 53 ok, '6' = 54
    * right, '8' = 56 down). Nothing happens while the player is shielded or the HUD is enabled.
    */
   private static void handleKey(int key) {
      if(!PlayerController.shielded) {
         if(!Hud.enabled) {
            // With the cheat flag, '7' restarts the level through startLevel and '9' jumps to
            // state 12.
            if(HappyFeet.cheatEnabled) {
               if(key == 55) {
                  PlayerController.startLevel();
               }

               if(GameCanvas.pendingKey == 57) {
                  setState((byte) 12, true);
               }
            }

            int speed = PlayerController.player.moveSpeed;
            if(PlayerController.isOnSlope()) {
               // On a slope, pressing against the current motion divides speed by 16, otherwise by
               // 8: a moveSpeed of 256 becomes 16 or 32.
               speed /= GameCanvas.pendingKey == 52 && PlayerController.player.velX > 0 || GameCanvas.pendingKey == 54 && PlayerController.player.velX < 0?16:8;
            }

            // gameOver halves the speed for one call and is then cleared.
            if(PlayerController.slowed) {
               speed /= 2;
               PlayerController.slowed = false;
            }

            int altAction;
            // From idle state 0 the full moveSpeed is used, not the slope-reduced speed.
            if(PlayerController.state == 0) {
               switch(key) {
               case 50: // up
                  PlayerController.setState(3);
                  break;
               case 52: //left
                  PlayerController.player.accelX -= PlayerController.player.moveSpeed;
                  PlayerController.player.direction = -1;
                  PlayerController.setState(1);
                  break;
               case 53: //ok
                  PlayerController.setState(9);
                  break;
               case 54://right
                  PlayerController.player.accelX += PlayerController.player.moveSpeed;
                  PlayerController.player.direction = 1;
                  PlayerController.setState(1);
                  break;
               case 56: //down
                  if(PlayerController.carrier != null) {
                     return;
                  }

                  // Map bottom in 8.8 units: mapHeight 20 gives 20 * 12 = 240 px, shifted to
                  // 61440.
                  altAction = TileMap.mapHeight * 12 << 8;

                  // Down probes below the player in 3072 steps, starting at 6144. It gives up near
                  // the map bottom or on tiles 35 or 23; on reaching a solid tile it drops the
                  // player through by 256 (1 px) into state 4 and marks them stuck.
                  int i = 3072;
                  do {
                     if(i + PlayerController.player.posY >= altAction - 3072) {
                        return;
                     }

                     i += 3072;
                     if(Sprite.tileAt(PlayerController.player, 0, i) == 35) {
                        return;
                     }

                     if(Sprite.tileAt(PlayerController.player, 0, i) == 23) {
                        return;
                     }
                  } while(!Sprite.isSolidAt(PlayerController.player, 0, i));

                  GameCanvas.pressBack();
                  PlayerController.player.posY += 256;
                  PlayerController.setState(4);
                  PlayerController.stuck = true;
                  break;
               }
            } else {
               switch(PlayerController.state) {
               case 1:
                  switch(key) {
                  case 50:
                     PlayerController.setState(3);
                     break;
                  case 52:
                     PlayerController.player.accelX -= speed;
                     if(PlayerController.player.direction == 1) {
                        PlayerController.setAnimation(6);
                     }

                     PlayerController.player.direction = -1;
                     break;
                  case 53:
                     PlayerController.setState(9);
                     break;
                  case 54:
                     PlayerController.player.accelX += speed;
                     if(PlayerController.player.direction == -1) {
                        PlayerController.setAnimation(1);
                     }

                     PlayerController.player.direction = 1;
                  }
                  break;
               case 2:
                  switch(key) {
                  case 50:
                     PlayerController.setState(12);
                     break;
                  case 53:
                     if(Sprite.collisionAt(PlayerController.player, 0, 256) == 0) {
                        PlayerController.setState(9);
                     }
                  }
                  break;
               case 3:
               case 5:
                  // In states 3 and 5, any key other than up switches to state 4.
                  if(key != 50) {
                     PlayerController.setState(4);
                  }
                  break;
               case 4:
                  switch(key) {
                  case 50:
                     // Up switches to state 5 only while waitTimer is positive.
                     if(PlayerController.waitTimer > 0) {
                        PlayerController.setState(5);
                     }
                     break;
                  case 52:
                     // Turning in state 4 mirrors velX and plays the turn animation.
                     if(PlayerController.player.direction == 1) {
                        PlayerController.setAnimation(8);
                        PlayerController.player.direction = -1;
                        PlayerController.player.velX = -PlayerController.player.velX;
                     }
                     break;
                  case 54:
                     if(PlayerController.player.direction == -1) {
                        PlayerController.setAnimation(3);
                        PlayerController.player.direction = 1;
                        PlayerController.player.velX = -PlayerController.player.velX;
                     }
                  }
                  break;
               case 10:
                  // State 10 takes input only while the player is on a slope.
                  if(PlayerController.isOnSlope()) {
                     switch(key) {
                     case 50:
                        PlayerController.setState(3);
                        break;
                     case 52:
                     case 54:
                        PlayerController.setState(1);
                        break;
                     case 53:
                        PlayerController.setState(9);
                     }
                  }
               }

            }
         }
      }
   }
}
