/*
 * Runs the game's main loop and screen state machine, and supplies shared fixed-point math, a sine
 * lookup and bitmap-font text drawing. startGame loads data while it animates a loading bar, then
 * starts a thread whose run loop calls update and forces a repaint about every 62 ms. The canvas
 * paint path ends in render, which composes each frame into a 176x204 off-screen image and copies
 * that image to the screen. A state change is only requested through setState, which stores
 * nextState. applyPendingState makes the switch at the start of a later frame, once no screen
 * transition is running, and arms stateTimer so that onTimeout fires two updates later. Almost
 * every field is static and shared by the loader, the engine thread and the paint callback.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameEngine implements Runnable
{
    /**
     * The state left by the last applied switch. States 6 and 8 return to it, and it starts as
     * Byte.MAX_VALUE.
     */
    public static byte prevState;
    /**
     * The state requested by setState and not yet applied. Byte.MAX_VALUE means no request is
     * pending, which is why run compares against it before calling applyPendingState.
     */
    public static byte nextState;
    /**
     * The current state. It starts at 0, the loading screen, which render keeps drawing until the
     * request for state 7 made in startGame is applied.
     */
    public static byte state;
    /**
     * While true, run calls neither applyPendingState nor update but still repaints. update sets
     * it when it opens the pause menu.
     */
    public static boolean paused;
    /**
     * Zero makes playMusic return without starting anything. setMusicMode stops the current player
     * whenever this value is set.
     */
    public static int musicMode;
    /**
     * Counts frames drawn by render, used to time the headings. applyPendingState resets it except
     * on switches into or out of states 3, 6 and 8.
     */
    public static int stateFrame;
    /**
     * Set when the class loads. The loading screen's 2500 ms and 5000 ms steps, and the wait in
     * startGame, are measured from it.
     */
    public static long startTime;
    /**
     * When true, render refreshes only the small corner icon and skips all other drawing.
     */
    public static boolean showPointer;
    public static GameEngine instance;
    /**
     * When 0 or more, render shows the previous back buffer unchanged and counts this down once
     * per frame. The value -1 turns the freeze off.
     */
    public static int pendingDelay;
    /**
     * The player last started by playMusic. It is stopped and deallocated when a different player
     * is requested.
     */
    public static Player currentMusic;
    /**
     * A countdown in update frames. The value -1 means idle, and onTimeout runs on the frame where
     * it reaches 0.
     */
    public static int stateTimer;
    /**
     * Every frame is drawn here and then copied whole to the screen. Branches that only copy it
     * therefore show the last finished frame again.
     */
    public static Image backBuffer;
    /**
     * Holds the Graphics passed to the latest render call. It is only meaningful during that
     * paint.
     */
    public static Graphics screenGraphics;
    public static final Random random;
    // Sine of 0..90 degrees, scaled by 256
    public static short[] sineTable;
    public static final Font font;
    /**
     * The character index where drawWrappedText last ran out of room, so a later call can resume
     * from there.
     */
    public static int wrapIndex;
    /**
     * Holds the start indexes of text pages that overflowed. Zero marks a free slot, and slot 0 is
     * never written, so there are 19 usable entries.
     */
    public static int[] lineBreaks;
    /**
     * drawWrappedText sets this to 1 when the text does not fit. Every state switch clears it.
     */
    public static int textOverflow;
    /**
     * Added to the start y of wrapped text. A negative value moves early lines above the top,
     * where they are measured but not drawn.
     */
    public static int scrollOffset;
    /**
     * True after drawWrappedText has processed the last character of its string.
     */
    public static boolean atTextEnd;
    
    static {
        // Byte.MAX_VALUE serves as the "no state" sentinel that setState and run compare against.
        GameEngine.prevState = Byte.MAX_VALUE;
        GameEngine.nextState = Byte.MAX_VALUE;
        GameEngine.state = 0;
        GameEngine.musicMode = 0;
        GameEngine.stateFrame = 0;
        GameEngine.startTime = System.currentTimeMillis();
        GameEngine.showPointer = false;
        GameEngine.instance = null;
        GameEngine.pendingDelay = -1;
        GameEngine.currentMusic = null;
        GameEngine.stateTimer = -1;
        // The back buffer has a fixed size whatever screenWidth and screenHeight are, and it is
        // allocated when the class loads.
        GameEngine.backBuffer = Image.createImage(176, 204);
        random = new Random();
        // The 91 entries cover 0 to 90 degrees inclusive. Only initSineTable fills them, so sin
        // and cos return 0 until startGame has made that call.
        GameEngine.sineTable = new short[91];
        font = Font.getDefaultFont();
        GameEngine.wrapIndex = 0;
        GameEngine.lineBreaks = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        GameEngine.textOverflow = 0;
        GameEngine.scrollOffset = 0;
        GameEngine.atTextEnd = false;
    }
    
    public static final void startGame() {
        try {
            // The English flag is true whenever the application property exists at all, whatever
            // its value.
            HappyFeet.englishLocale = (HappyFeet.instance.getAppProperty("Locale-English") != null);
            ResourceLoader.loadAllData();
            MenuScreen.loadDefaultTexts();
            // Each of the two loops raises progress by 10, one step per 50 ms with a repaint. The
            // bar therefore visibly advances for about half a second between loading phases.
            final int target = ResourceLoader.progress + 10;
            while (ResourceLoader.progress < target) {
                ++ResourceLoader.progress;
                GameCanvas2.instance.repaint();
                Thread.sleep(50L);
            }
            final int target2 = ResourceLoader.progress + 10;
            while (ResourceLoader.progress < target2) {
                ++ResourceLoader.progress;
                GameCanvas2.instance.repaint();
                Thread.sleep(50L);
            }
            // This must run before anything calls sin or cos.
            initSineTable();
            // The hero is created once here and kept in PlayerController.player. setState and
            // applyPendingState dereference it without null checks, so no game state may be
            // applied before this line runs.
            PlayerController.player = Sprite.spawn((byte)100, 0, 0, 0, 0, 0, 0);
            System.gc();
            GameProgress.loadProgress();
            ResourceLoader.progress += 5;
            GameCanvas2.instance.repaint();
            // Sleeps 50 ms per repaint until five seconds have passed since class load, holding
            // progress at 74. render treats 74 as 100 percent: 100*74/74 = 100.
            while (System.currentTimeMillis() - GameEngine.startTime < 5000L) {
                ResourceLoader.progress = 74;
                GameCanvas2.instance.repaint();
                Thread.sleep(50L);
            }
            // Runs only if five seconds had already passed when the loop above was reached. It
            // lets the bar climb to 74 in 50 ms steps.
            while (ResourceLoader.progress < 74) {
                ++ResourceLoader.progress;
                GameCanvas2.instance.repaint();
                Thread.sleep(50L);
            }
            if (HappyFeet.englishLocale) {
                MenuScreen.screen = 1;
                ResourceLoader.loadLocale(0);
            }
            // Requests the title state 7 without a transition. The engine thread applies it on its
            // first frame.
            setState((byte)7, false);
            // The instance is assigned before its thread starts. The Thread object itself is not
            // kept.
            GameEngine.instance = new GameEngine();
            new Thread(GameEngine.instance).start();
        }
        catch (InterruptedException ex) {
            // Thread.sleep throws the checked InterruptedException. sneakyThrow rethrows it
            // unchanged without startGame having to declare it.
            throw sneakyThrow(ex);
        }
    }
    
    @Override
    public final void run() {
        // The loop runs until MenuScreen.screen becomes -1. Music is then stopped and the MIDlet
        // destroys itself from this thread.
        while (MenuScreen.screen != -1) {
            // A key down at the start of a frame sets frameSawKey. After drawing, that flag clears
            // both flags and may call clearKey.
            if (GameCanvas2.keyDown) {
                GameCanvas2.frameSawKey = true;
            }
            if (MenuScreen.menuActive) {
                MenuScreen.update();
            }
            final long now = System.currentTimeMillis();
            int spin = 0;
            try {
                // While a transition runs, neither the pending switch nor the game logic runs. A
                // pending switch is applied before update, so update sees the new state on its
                // first frame.
                if (!GameEngine.paused) {
                    if (GameEngine.nextState != Byte.MAX_VALUE) {
                        applyPendingState();
                    }
                    update();
                }
                GameCanvas2.instance.repaint();
                GameCanvas2.instance.serviceRepaints();
                // Counts frames every loop. The pause test in update acts only while this equals
                // 1.
                ++GameCanvas2.framesSinceKey;
            }
            catch (Exception ex) {
                // An exception in one frame is printed and the loop goes on with the next frame.
                ex.printStackTrace();
            }
            long lastFrameTime = System.currentTimeMillis();
            if (GameCanvas2.frameSawKey) {
                GameCanvas2.frameSawKey = (GameCanvas2.keyDown = false);
                if (GameCanvas2.releasePending) {
                    GameCanvas2.releasePending = false;
                    GameCanvas2.clearKey();
                }
            }
            // Keep each frame at least 62 ms long
            while (lastFrameTime - now < 62L) {
                // maskIndex(spin, 16) is spin & 15, so spins 0, 16, 32 and so on yield. The other
                // spins just poll currentTimeMillis.
                if (maskIndex(spin, 16) == 0) {
                    Thread.yield();
                }
                lastFrameTime = System.currentTimeMillis();
                ++spin;
            }
        }
        setMusicMode(0);
        HappyFeet.instance.notifyDestroyed();
    }
    
    public static final void setState(final byte newState, final boolean withTransition) {
        // This state 5 side effect runs before the duplicate checks below, so it happens even when
        // the request is then ignored.
        if (newState == 5) {
            PlayerController.slowed = false;
            ResourceLoader.entityDrawn[PlayerController.player.kind] = 1;
        }
        // Requesting the pending or current state again does nothing, so callers may repeat a
        // request every frame.
        if (newState == GameEngine.nextState) {
            return;
        }
        if (newState == GameEngine.state) {
            return;
        }
        // A request for state 6 cannot replace a pending switch to state 5.
        if (newState == 6 && GameEngine.nextState == 5) {
            return;
        }
        // Leaving state 8 for state 5 closes the dialog and puts the hero back at anim 100, frame
        // 0. It also reloads the hero's first point and edge flag from the loader tables.
        if (GameEngine.state == 8 && newState == 5) {
            Dialog.state = 0;
            PlayerController.player.kind = 100;
            PlayerController.player.imageIndex = 0;
            PlayerController.player.frame = ResourceLoader.animFirstFrame[ResourceLoader.entityFirstAnim[PlayerController.player.kind] + 0];
            PlayerController.player.frameTimer = ResourceLoader.frameDelay[PlayerController.player.frame];
        }
        // When withTransition is true a screen transition starts. applyPendingState then waits
        // until ScreenTransition.state is no longer 1 before switching.
        if (withTransition) {
            ScreenTransition.setTransition((byte)1, (byte)1, (byte)1, (byte)0);
        }
        GameEngine.nextState = newState;
    }
    
    public static final void render(final Graphics screenGraphics) {
        // Stored so that helpers called during this paint can reach the real screen.
        GameEngine.screenGraphics = screenGraphics;
        final Graphics graphics = GameEngine.backBuffer.getGraphics();
        // Only a 19x19 corner of the back buffer is refreshed here, from images[14] shifted 102
        // pixels into the sheet. The rest of the previous frame is reused.
        if (GameEngine.showPointer) {
            graphics.setClip(GameCanvas2.screenWidth - 19 - 1, GameCanvas2.screenHeight - 19 - 1, 19, 19);
            ResourceLoader.drawImageOffset(graphics, ResourceLoader.images[14], GameCanvas2.screenWidth - 19 - 1 - 102, GameCanvas2.screenHeight - 19 - 1 - 0, 0);
            ResourceLoader.drawImageOffset(GameEngine.screenGraphics, GameEngine.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // Freezes the screen for pendingDelay+1 frames. For example, 2 shows the old buffer while
        // the counter goes 2, 1, 0 and ends at -1.
        if (GameEngine.pendingDelay >= 0) {
            --GameEngine.pendingDelay;
            ResourceLoader.drawImageOffset(GameEngine.screenGraphics, GameEngine.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        switch (GameEngine.state) {
            case 0: {
                // Until the canvas has finished starting, the loading screen does not redraw and
                // only shows the last frame.
                if (GameCanvas2.starting) {
                    ResourceLoader.drawImageOffset(GameEngine.screenGraphics, GameEngine.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                // Converts progress to a percentage with 74 as full. Progress 37 gives 50, so each
                // bar is 96*50/100 = 48 pixels wide.
                final int progressPercent = clampInt(100 * ResourceLoader.progress / 74, 0, 100);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                // After five seconds the bar and logo are drawn. Before 2500 ms images[2] is
                // shown, and between the two times images[1] is shown.
                if (System.currentTimeMillis() - GameEngine.startTime > 5000L) {
                    // Three bars of the same width, offset by -1, +1 and 0, are layered into one
                    // outlined bar.
                    graphics.setColor(16752980);
                    graphics.fillRect(ScreenLayout.panelX - 1, ScreenLayout.footerY - 1, 96 * progressPercent / 100, 4);
                    graphics.setColor(10428672);
                    graphics.fillRect(ScreenLayout.panelX + 1, ScreenLayout.footerY + 1, 96 * progressPercent / 100, 4);
                    graphics.setColor(14639380);
                    graphics.fillRect(ScreenLayout.panelX, ScreenLayout.footerY, 96 * progressPercent / 100, 4);
                    graphics.setClip(ScreenLayout.headerX, ScreenLayout.logoY, 130, 81);
                    ResourceLoader.drawImageOffset(graphics, ResourceLoader.images[22], ScreenLayout.headerX, ScreenLayout.logoY, 0);
                }
                else if (System.currentTimeMillis() - GameEngine.startTime < 2500L) {
                    ResourceLoader.drawImageOffset(graphics, ResourceLoader.images[2], ScreenLayout.menuLeftX, ScreenLayout.menuTopY, 0);
                }
                else if (System.currentTimeMillis() - GameEngine.startTime < 5000L || progressPercent <= 100) {
                    ResourceLoader.drawImageOffset(graphics, ResourceLoader.images[1], ScreenLayout.titleX, ScreenLayout.titleY - 5, 0);
                }
                ResourceLoader.drawImageOffset(GameEngine.screenGraphics, GameEngine.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            }
            case 1: {
                if (TileMap.loaded) {
                    TileMap.draw(graphics);
                    Sprite.render(graphics);
                }
                if (ScreenTransition.frameCounter[0] > 16) {
                    GameProgress.paintHud(graphics);
                }
                // For the first 30 frames heading1 blinks: it is drawn on three frames out of four
                // and skipped on frames 0, 4, 8 and so on. At 62 ms a frame this lasts about 1.9
                // s.
                if (GameEngine.stateFrame < 30) {
                    if (GameEngine.stateFrame % 4 != 0) {
                        GameProgress.paintHeading1(graphics);
                    }
                    ++GameEngine.stateFrame;
                    break;
                }
                if (GameEngine.stateFrame < 54) {
                    // Frame 30 stamps GameProgress.startMillis when heading2 first appears.
                    // Heading2 shows for frames 30 to 53, after which neither heading is drawn and
                    // stateFrame stops growing.
                    if (GameEngine.stateFrame == 30) {
                        GameProgress.startMillis = System.currentTimeMillis();
                    }
                    GameProgress.paintHeading2(graphics);
                    ++GameEngine.stateFrame;
                    break;
                }
                break;
            }
            case 2: {
                Score.paint(graphics);
                // The score screen gets the same blinking heading and timer stamp as state 1.
                if (GameEngine.stateFrame < 30) {
                    if (GameEngine.stateFrame % 4 != 0) {
                        GameProgress.paintHeading1(graphics);
                    }
                    ++GameEngine.stateFrame;
                    break;
                }
                if (GameEngine.stateFrame < 54) {
                    if (GameEngine.stateFrame == 30) {
                        GameProgress.startMillis = System.currentTimeMillis();
                    }
                    GameProgress.paintHeading2(graphics);
                    ++GameEngine.stateFrame;
                    break;
                }
                break;
            }
            case 3: {
                Rhythm.render(graphics);
                break;
            }
            case 4: {
                Settings.paint(graphics);
                MenuScreen.drawLeftButton(graphics);
                break;
            }
            case 5: {
                // resultsConfirmed is cleared on the first map frame drawn after it was set.
                if (GameProgress.resultsConfirmed) {
                    GameProgress.resultsConfirmed = false;
                }
                LevelMap.paintMap(graphics);
                break;
            }
            case 6: {
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                graphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                Sprite.render(graphics);
                GameProgress.paintGameOver(graphics);
                break;
            }
            case 7: {
                // Until the background is visible, the title state keeps showing the old frame.
                if (!TileMap.loaded) {
                    ResourceLoader.drawImageOffset(GameEngine.screenGraphics, GameEngine.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                TileMap.draw(graphics);
                Sprite.render(graphics);
                // If logo image 22 is not loaded, the loader is asked to advance to it before the
                // logo is drawn.
                if (ResourceLoader.images[22] == null) {
                    ResourceLoader.acquireImage(22);
                }
                graphics.setClip(ScreenLayout.headerX, ScreenLayout.logoY, 130, 81);
                ResourceLoader.drawImageOffset(graphics, ResourceLoader.images[22], ScreenLayout.headerX, ScreenLayout.logoY, 0);
                break;
            }
            case 8: {
                // Nothing is drawn during a transition, or while the dialog mode is anything other
                // than 0 or 3. The dialog is then painted over the previous frame.
                if (ScreenTransition.state == 1 || (Dialog.state != 3 && Dialog.state != 0)) {
                    break;
                }
                TileMap.draw(graphics);
                GameProgress.paintHud(graphics);
                Sprite.render(graphics);
                break;
            }
            case 9: {
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                graphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                graphics.setColor(255, 255, 255);
                // The text is centred by adding up each character's width in the default font and
                // placing it half that width left of halfWidth.
                final String levelTitle = ResourceLoader.strings[17] + " " + GameProgress.currentLevel;
                int titleWidth = 0;
                for (int length = levelTitle.length(), i = 0; i < length; ++i) {
                    titleWidth += GameEngine.font.charWidth(levelTitle.charAt(i));
                }
                graphics.drawString(levelTitle, GameCanvas2.halfWidth - (titleWidth >> 1), 40, 0);
                final String okHint = "- OK/5 -";
                int hintWidth = 0;
                for (int hintLength = okHint.length(), j = 0; j < hintLength; ++j) {
                    hintWidth += GameEngine.font.charWidth(okHint.charAt(j));
                }
                graphics.drawString(okHint, GameCanvas2.halfWidth - (hintWidth >> 1), 60, 0);
                MenuScreen.drawLeftButton(graphics);
                break;
            }
            case 10: {
                // Results are painted only for levels up to 21.
                if (GameProgress.currentLevel <= 21) {
                    GameProgress.paintResults(graphics);
                }
                // Once loaded is set, the corner icon replaces the left button.
                if (GameProgress.resultsConfirmed) {
                    graphics.setClip(GameCanvas2.screenWidth - 19 - 1, GameCanvas2.screenHeight - 19 - 1, 19, 19);
                    ResourceLoader.drawImageOffset(graphics, ResourceLoader.images[14], GameCanvas2.screenWidth - 19 - 1 - 102, GameCanvas2.screenHeight - 19 - 1 - 0, 0);
                    break;
                }
                MenuScreen.drawLeftButton(graphics);
                break;
            }
        }
        // In state 7 the menu is drawn under the transition and the dialog. In every other state
        // it is drawn over them.
        if (GameEngine.state == 7) {
            MenuScreen.drawMenu(graphics);
        }
        ScreenTransition.paintTransition(graphics);
        Dialog.paint(graphics);
        if (GameEngine.state != 7) {
            MenuScreen.drawMenu(graphics);
        }
        // levelWon adds heading3 and the left button on top of everything else.
        if (GameProgress.levelWon) {
            GameProgress.paintHeading3(graphics);
            MenuScreen.drawLeftButton(graphics);
        }
        // Nothing drawn above reaches the screen until this single copy.
        ResourceLoader.drawImageOffset(GameEngine.screenGraphics, GameEngine.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    
    public static final void update() {
        // Pressing 0 runs a garbage collection.
        if (GameCanvas2.pendingKey == Canvas.KEY_NUM0) {
            System.gc();
        }
        // applyPendingState sets the timer to 2, so onTimeout fires on the second update: 2 to 1,
        // then 1 to 0 fires. The next frame takes it to -1, so it fires only once.
        if (GameEngine.stateTimer >= 0) {
            --GameEngine.stateTimer;
        }
        if (GameEngine.stateTimer == 0) {
            onTimeout();
        }
        // Key -1002 opens the pause menu only if all of these hold: it is the first frame of the
        // press, the transition counter is past 16, the state is not 4, 6 or 10, and, in state 2,
        // lives remain. No dialog may be open either, unless the previous state was 7.
        if (GameCanvas2.pendingKey == -1002 && ScreenTransition.frameCounter[0] > 16 && GameCanvas2.framesSinceKey == 1 && !GameEngine.paused && !MenuScreen.menuActive && GameEngine.state != 4 && GameEngine.state != 6 && GameEngine.state != 10 && (GameEngine.state != 2 || (GameEngine.state == 2 && GameProgress.getLives() > 0)) && (Dialog.state == 0 || GameEngine.prevState == 7)) {
            // Outside state 8 this opens pause screen 5, pauses the level timer and stops the
            // music. It also sets paused, so run stops calling update. In state 8 it only
            // switches the dialog to mode 3.
            if (GameEngine.state != 8) {
                GameCanvas2.clearKey();
                MenuScreen.screen = 5;
                MenuScreen.menuActive = true;
                GameEngine.paused = true;
                GameProgress.pauseTimer();
                if (GameEngine.state == 3) {
                    Rhythm.pause();
                }
                Score.active = false;
                stopMusic();
            }
            else {
                Dialog.state = 3;
            }
        }
        switch (GameEngine.state) {
            case 1: {
                // Input and simulation are frozen while a screen transition runs.
                if (ScreenTransition.state == 1) {
                    break;
                }
                // Input is ignored in hero mode 19, but entities and the camera still update.
                if (PlayerController.state != 19) {
                    handleKey(GameCanvas2.pendingKey);
                }
                Sprite.updateAll();
                GameProgress.updateSlide();
                HeroAnim.update();
                // The camera aims ahead of the hero: direction 1 targets posX + 12288, and
                // direction -1 targets posX - 4096.
                Camera.setTarget(PlayerController.player.posX + 4096 + 8192 * PlayerController.player.direction, PlayerController.player.posY);
                Camera.updateCamera();
                PlayerController.checkCollisions();
                break;
            }
            case 2: {
                Score.updateCount();
                GameProgress.updateSlide();
                break;
            }
            case 3: {
                if (ScreenTransition.state == 1) {
                    break;
                }
                Rhythm.update();
                GameProgress.updateSlide();
                break;
            }
            case 4: {
                Settings.update();
                Settings.apply();
                break;
            }
            case 5: {
                LevelMap.tick();
                break;
            }
            case 6: {
                Sprite.updateAll();
                GameProgress.updateSlide();
                HeroAnim.update();
                // In state 6, key 5 or -1001 returns to the previous state. Key -1002
                // restarts the level and heads for map state 5.
                if (GameCanvas2.pendingKey == -1001 || GameCanvas2.pendingKey == Canvas.KEY_NUM5) {
                    setState(GameEngine.prevState, true);
                }
                if (GameCanvas2.pendingKey == -1002) {
                    GameProgress.startLevel();
                    PlayerController.setState(0);
                    setState((byte)5, true);
                    break;
                }
                break;
            }
            case 7: {
                // There is about a 2 percent chance each frame of a sparkle on the title.
                if (randomInt(100) < 2) {
                    HeroAnim.sparkle();
                }
                HeroAnim.update();
                // The camera target moves right by 512 each frame so the title background scrolls,
                // while the camera position stays pinned at 0,0.
                Camera.setTarget(Camera.targetX + 512, Camera.targetY);
                Camera.snapTo(0, 0);
                break;
            }
            case 8: {
                if (ScreenTransition.state == 1) {
                    break;
                }
                // When the dialog closes, the game goes back to the state before state 8, with no
                // transition.
                if (Dialog.state == 0) {
                    setState(GameEngine.prevState, false);
                    break;
                }
                break;
            }
            case 9: {
                // In state 9, OK returns to level play, state 1, with a transition.
                if (GameCanvas2.pendingKey == Canvas.KEY_NUM5 || GameCanvas2.pendingKey == -1001) {
                    GameCanvas2.clearKey();
                    setState((byte)1, true);
                    break;
                }
                break;
            }
            case 10: {
                // An OK press only sets loaded. The save and the move happen on the next update:
                // level 16 goes to title state 7, and other levels go to map state 5.
                if (GameProgress.resultsConfirmed) {
                    GameCanvas2.clearKey();
                    GameProgress.saveBest();
                    if (GameProgress.currentLevel == 16) {
                        setState((byte)7, false);
                    }
                    else {
                        setState((byte)5, false);
                    }
                }
                // OK is ignored until the transition counter reaches 16.
                if ((GameCanvas2.pendingKey != Canvas.KEY_NUM5 && GameCanvas2.pendingKey != -1001) || ScreenTransition.frameCounter[0] < 16) {
                    break;
                }
                GameProgress.resultsConfirmed = true;
                break;
            }
        }
        // Transitions and dialogs advance on every update, including states whose case broke out
        // early.
        ScreenTransition.updateTransition();
        Dialog.updateDialog();
    }
    
    public static final void applyPendingState() {
        // ResourceLoader.changeState is given the new and old states only when no transition is
        // running. Otherwise nothing changes and nextState stays pending, so run tries again next
        // frame.
        if (ScreenTransition.state != 1) {
            ResourceLoader.changeState(GameEngine.nextState, GameEngine.state);
        }
        if (ScreenTransition.state == 1) {
            return;
        }
        // stateFrame is kept when entering or leaving states 3, 6 or 8, so the opening headings of
        // the underlying state do not replay after those screens.
        if (GameEngine.nextState != 3 && GameEngine.state != 3 && GameEngine.nextState != 8 && GameEngine.state != 8 && GameEngine.nextState != 6 && GameEngine.state != 6) {
            GameEngine.stateFrame = 0;
        }
        GameEngine.prevState = GameEngine.state;
        GameEngine.state = GameEngine.nextState;
        // Restoring the sentinel stops run from calling this again until a new setState.
        GameEngine.nextState = Byte.MAX_VALUE;
        GameEngine.textOverflow = 0;
        // Coming back from state 2 (unless going to 8), from 4 or from 10 resets the hero to anim
        // 100, frame 0, animation 0.
        if ((GameEngine.prevState == 2 && GameEngine.state != 8) || GameEngine.prevState == 4 || GameEngine.prevState == 10) {
            PlayerController.player.kind = 100;
            PlayerController.player.imageIndex = 0;
            PlayerController.setAnimation(0);
        }
        // Leaving the title or state 4 zeroes the reference counts of images 22 and 4. Image 4's
        // count is zeroed on every switch by the line after these checks.
        if (GameEngine.prevState == 7 && GameEngine.state != 8) {
            ResourceLoader.imageRefCounts[22] = 0;
            ResourceLoader.imageRefCounts[4] = 0;
        }
        if (GameEngine.prevState == 4) {
            ResourceLoader.imageRefCounts[22] = 0;
            ResourceLoader.imageRefCounts[4] = 0;
        }
        ResourceLoader.imageRefCounts[4] = 0;
        // Arms the onTimeout countdown described in update.
        GameEngine.stateTimer = 2;
        switch (GameEngine.state) {
            case 1: {
                // Arriving from map state 5 loads the background layer named after the level
                // number. Arriving from state 4, only levels 2 and 6 reload their layers.
                if (GameEngine.prevState == 6) {
                    PlayerController.startLevel();
                }
                if (GameEngine.prevState == 5) {
                    TileMap.loadMap(GameProgress.currentLevel + "");
                    GameProgress.startMillis = System.currentTimeMillis();
                }
                if (GameEngine.prevState != 4) {
                    break;
                }
                if (GameProgress.currentLevel == 2) {
                    TileMap.loadMap("2");
                    break;
                }
                if (GameProgress.currentLevel == 6) {
                    TileMap.loadMap("6");
                    break;
                }
                break;
            }
            case 2: {
                if (GameEngine.prevState != 8) {
                    // Removes every entity except the hero and kinds 1, 35 and 36. Stepping i back
                    // checks the same slot again after each removal, and Sprite.count is read
                    // again on every pass.
                    for (int i = 0; i < Sprite.count; ++i) {
                        if (Sprite.pool[i] != PlayerController.player && Sprite.pool[i].kind != 1 && Sprite.pool[i].kind != 35 && Sprite.pool[i].kind != 36) {
                            Sprite.release(i--);
                        }
                    }
                    Score.setLevel(GameProgress.currentLevel);
                    GameProgress.resumeTimer();
                }
                else {
                    // Coming back from dialog state 8 restarts the score count instead of setting
                    // up the level again.
                    Score.resultsShown = false;
                    Score.active = true;
                    Score.startCount();
                }
                // The hero is put into pose 123, frame 10, for the score screen.
                PlayerController.player.kind = 123;
                PlayerController.player.imageIndex = 10;
                break;
            }
            case 3: {
                ResourceLoader.acquireImage(4);
                break;
            }
            case 4: {
                // In state 4, only special levels clear entities, using the same filter as state
                // 2.
                if (GameProgress.isSpecialLevel(GameProgress.currentLevel)) {
                    for (int j = 0; j < Sprite.count; ++j) {
                        if (Sprite.pool[j] != PlayerController.player && Sprite.pool[j].kind != 1 && Sprite.pool[j].kind != 35 && Sprite.pool[j].kind != 36) {
                            Sprite.release(j--);
                        }
                    }
                    break;
                }
                break;
            }
            case 5: {
                Rhythm.phase = 0;
                GameProgress.resetRound();
                TileMap.loadMap("w");
                LevelMap.setupLevel();
                MenuScreen.menuActive = false;
                break;
            }
            case 6: {
                // Game over keeps only the hero and the companion.
                for (int k = 0; k < Sprite.count; ++k) {
                    if (Sprite.pool[k] != PlayerController.stuckPlayer) {
                        if (Sprite.pool[k] != PlayerController.player) {
                            Sprite.release(k--);
                        }
                    }
                }
                break;
            }
            case 7: {
                MenuScreen.menuActive = true;
                // Entering the title advances images 3, 22 and 4, loads layer "t" and resets the
                // camera. Arrivals from anywhere except loading state 0 also open menu screen 2.
                ResourceLoader.acquireImage(3);
                ResourceLoader.acquireImage(22);
                ResourceLoader.acquireImage(4);
                TileMap.loadMap("t");
                Camera.snapTo(0, 0);
                if (GameEngine.prevState != 0) {
                    MenuScreen.screen = 2;
                    MenuScreen.menuActive = true;
                    break;
                }
                break;
            }
        }
        // levelWon is cleared on every switch.
        GameProgress.levelWon = false;
        // Leaving state 4 for any state other than 5 resumes the level timer.
        if (GameEngine.prevState == 4 && GameEngine.state != 5) {
            GameProgress.resumeTimer();
        }
    }
    
    public static final void setMusicMode(final int musicMode) {
        // The mode is stored before stopping, so a later playMusic call sees it. Mode 0 keeps
        // playMusic silent.
        GameEngine.musicMode = musicMode;
        stopMusic();
    }
    
    public static final void onTimeout() {
        // update calls this when stateTimer reaches 0. Each state starts a background
        // ResourceLoader run with its own value: 1 gives 6; 2, 5 and 7 give 8; 3 gives 2; 6 gives
        // 7; 10 gives 9. Other states start nothing.
        switch (GameEngine.state) {
            case 1: {
                playMusicAsync(6, 1);
                break;
            }
            case 2:
            case 5:
            case 7: {
                playMusicAsync(8, 0);
                break;
            }
            case 3: {
                playMusicAsync(2, 1);
                break;
            }
            case 6: {
                playMusicAsync(7, 1);
                break;
            }
            case 10: {
                playMusicAsync(9, 1);
                break;
            }
        }
    }
    
    public static final void playMusicAsync(final int tune, final int unusedFlag) {
        // Starts a new loader thread with the first argument as its locale value.
        runLoader(tune);
    }
    
    public static final synchronized void playMusic(final int tune) {
        // With music off this returns and leaves the current player as it is.
        if (GameEngine.musicMode == 0) {
            return;
        }
        // Only a different player is stopped and deallocated. Asking for the same player again
        // just calls prefetch and start on it. Player exceptions are swallowed, so a music failure
        // never stops the game.
        if (GameEngine.currentMusic != null && GameEngine.currentMusic != ResourceLoader.g_musicPlayers[tune]) {
            try {
                GameEngine.currentMusic.stop();
            }
            catch (Exception ex) {}
            try {
                GameEngine.currentMusic.deallocate();
            }
            catch (Exception ex2) {}
        }
        GameEngine.currentMusic = ResourceLoader.g_musicPlayers[tune];
        try {
            GameEngine.currentMusic.prefetch();
        }
        catch (Exception ex3) {}
        try {
            GameEngine.currentMusic.start();
        }
        catch (Exception ex4) {}
    }
    
    public static final void stopMusic() {
        // The player is rewound to 0 after stopping, so the next start plays from the beginning.
        // It stays allocated.
        if (GameEngine.currentMusic != null) {
            try {
                GameEngine.currentMusic.stop();
            }
            catch (Exception ex) {}
            try {
                GameEngine.currentMusic.setMediaTime(0L);
            }
            catch (Exception ex2) {}
        }
    }
    
    public static final int mulFixed(final int a, final int b) {
        // Multiplies two values that have 8 fractional bits. mulFixed(512, 384) = 196608 >> 8 =
        // 768, meaning 2.0 * 1.5 = 3.0. The product must fit in an int.
        return a * b >> 8;
    }
    
    public static final int divFixed(final int dividend, final int divisor) {
        // Divides with 8 fractional bits: divFixed(768, 512) = 196608 / 512 = 384, meaning 1.5. A
        // zero divisor throws ArithmeticException, and any dividend of magnitude 2^23 or more
        // overflows the shift.
        return (dividend << 8) / divisor;
    }
    
    public static final int clampInt(final int value, final int min, final int max) {
        // The upper bound is tested first. clampInt(150, 0, 100) gives 100, and clampInt(-5, 0,
        // 100) gives 0.
        if (value > max) {
            return max;
        }
        if (value < min) {
            return min;
        }
        return value;
    }
    
    public static final int randomInt(final int bound) {
        // A zero bound throws ArithmeticException.
        return Math.abs(GameEngine.random.nextInt()) % bound;
    }
    
    // Integer approximation of sqrt(val0^2 + val1^2): about 0.96 * max + 0.4 * min
    public static final int approxDistance(int val0, int val1) {
        // After taking absolute values, the shifts build 246*larger + 102*smaller and then shift
        // right by 8. For (3, 4): 4*246 + 3*102 = 1290, and 1290 >> 8 = 5.
        if (val0 < 0) {
            val0 = -val0;
        }
        if (val1 < 0) {
            val1 = -val1;
        }
        int smaller;
        int larger;
        if (val0 < val1) {
            smaller = val0;
            larger = val1;
        }
        else {
            smaller = val1;
            larger = val0;
        }
        return (larger << 8) + (larger << 3) - (larger << 4) - (larger << 1) + (smaller << 7) - (smaller << 5) + (smaller << 3) - (smaller << 1) >> 8;
    }
    
    public static final int maskIndex(final int value, final int size) {
        // Subtraction binds tighter than &, so this is value & (size - 1). That equals value mod
        // size for a power-of-two size and a non-negative value, for example maskIndex(35, 16) = 3.
        return value & size - 1;
    }
    
    public static final int absValue(final int value) {
        if (value >= 0) {
            return value;
        }
        return -value;
    }
    
    public static final int scaledSum(final int ax, final int ay, final int bx, final int by) {
        // Adds two fixed-point products. For example, scaledSum(512, 512, 256, 128) = 512 + 256 =
        // 768.
        return mulFixed(ax, bx) + mulFixed(ay, by);
    }
    
    public static final boolean rectsOverlap(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        // Rectangles are given as x, y, width, height. The edges compare with >= and <=, so
        // rectangles that only touch count as overlapping, such as (0,0,10,10) and (10,0,5,5).
        return x1 + w1 >= x2 && x1 <= x2 + w2 && y1 + h1 >= y2 && y1 <= y2 + h2;
    }
    
    public static final int sin(final int a) {
        final int deg = (a % 360 + 360) % 360;
        // Folds the angle into 0..90 using the table's symmetry. 200 gives -sineTable[20] = -87,
        // 120 gives sineTable[60] = 221, and 300 gives -sineTable[60] = -221. Results lie in
        // -256..256.
        if (deg > 270 && deg <= 360) {
            return -GameEngine.sineTable[360 - deg];
        }
        if (deg > 180 && deg <= 270) {
            return -GameEngine.sineTable[deg - 180];
        }
        if (deg > 90 && deg <= 180) {
            return GameEngine.sineTable[180 - deg];
        }
        return GameEngine.sineTable[deg];
    }
    
    public static final int cos(final int a) {
        // Shifting by 90 degrees: cos(0) = sin(90) = sineTable[90] = 256.
        return sin(a + 90);
    }
    
    // Angle in degrees, 0 to 359, of the vector (x, y), read from the sine table. TileMap.isBlocked
    // passes a tile's slope normal with its x mirrored, so the tile's surface runs at right angles
    // to this vector: angle(-181, -181) is 225.
    public static final int angle(final int x, final int y) {
        final int ax = absValue(x);
        final int ay = absValue(y);
        int a = 0;
        // Steps up until tan(a) = sin(a) / sin(90 - a) reaches ay / ax.
        while (a < 90 && GameEngine.sineTable[a] * ax < GameEngine.sineTable[90 - a] * ay) {
            ++a;
        }
        if (x < 0) {
            a = 180 - a;
        }
        if (y < 0) {
            a = 360 - a;
        }
        return a % 360;
    }
    
    // Height of the surface at x inside a tile, both in 8-bit fixed point, for the slope whose
    // angle(...) is a: x * cos(a) / sin(a). A 45 degree slope (225) gives x, a flat one (270) 0.
    public static final int sampleCurve(final int a, final int x) {
        final int s = sin(a);
        if (s == 0) {
            return 0;
        }
        return x * cos(a) / s;
    }
    
    public static final void initSineTable() {
        // Values rise steadily from 0 to 256; entry 30 is 127 and entry 45 is 181.
        GameEngine.sineTable[0] = 0;
        GameEngine.sineTable[1] = 4;
        GameEngine.sineTable[2] = 8;
        GameEngine.sineTable[3] = 13;
        GameEngine.sineTable[4] = 17;
        GameEngine.sineTable[5] = 22;
        GameEngine.sineTable[6] = 26;
        GameEngine.sineTable[7] = 31;
        GameEngine.sineTable[8] = 35;
        GameEngine.sineTable[9] = 40;
        GameEngine.sineTable[10] = 44;
        GameEngine.sineTable[11] = 48;
        GameEngine.sineTable[12] = 53;
        GameEngine.sineTable[13] = 57;
        GameEngine.sineTable[14] = 61;
        GameEngine.sineTable[15] = 66;
        GameEngine.sineTable[16] = 70;
        GameEngine.sineTable[17] = 74;
        GameEngine.sineTable[18] = 79;
        GameEngine.sineTable[19] = 83;
        GameEngine.sineTable[20] = 87;
        GameEngine.sineTable[21] = 91;
        GameEngine.sineTable[22] = 95;
        GameEngine.sineTable[23] = 100;
        GameEngine.sineTable[24] = 104;
        GameEngine.sineTable[25] = 108;
        GameEngine.sineTable[26] = 112;
        GameEngine.sineTable[27] = 116;
        GameEngine.sineTable[28] = 120;
        GameEngine.sineTable[29] = 124;
        GameEngine.sineTable[30] = 127;
        GameEngine.sineTable[31] = 131;
        GameEngine.sineTable[32] = 135;
        GameEngine.sineTable[33] = 139;
        GameEngine.sineTable[34] = 143;
        GameEngine.sineTable[35] = 146;
        GameEngine.sineTable[36] = 150;
        GameEngine.sineTable[37] = 154;
        GameEngine.sineTable[38] = 157;
        GameEngine.sineTable[39] = 161;
        GameEngine.sineTable[40] = 164;
        GameEngine.sineTable[41] = 167;
        GameEngine.sineTable[42] = 171;
        GameEngine.sineTable[43] = 174;
        GameEngine.sineTable[44] = 177;
        GameEngine.sineTable[45] = 181;
        GameEngine.sineTable[46] = 184;
        GameEngine.sineTable[47] = 187;
        GameEngine.sineTable[48] = 190;
        GameEngine.sineTable[49] = 193;
        GameEngine.sineTable[50] = 196;
        GameEngine.sineTable[51] = 198;
        GameEngine.sineTable[52] = 201;
        GameEngine.sineTable[53] = 204;
        GameEngine.sineTable[54] = 207;
        GameEngine.sineTable[55] = 209;
        GameEngine.sineTable[56] = 212;
        GameEngine.sineTable[57] = 214;
        GameEngine.sineTable[58] = 217;
        GameEngine.sineTable[59] = 219;
        GameEngine.sineTable[60] = 221;
        GameEngine.sineTable[61] = 223;
        GameEngine.sineTable[62] = 226;
        GameEngine.sineTable[63] = 228;
        GameEngine.sineTable[64] = 230;
        GameEngine.sineTable[65] = 232;
        GameEngine.sineTable[66] = 233;
        GameEngine.sineTable[67] = 235;
        GameEngine.sineTable[68] = 237;
        GameEngine.sineTable[69] = 238;
        GameEngine.sineTable[70] = 240;
        GameEngine.sineTable[71] = 242;
        GameEngine.sineTable[72] = 243;
        GameEngine.sineTable[73] = 244;
        GameEngine.sineTable[74] = 246;
        GameEngine.sineTable[75] = 247;
        GameEngine.sineTable[76] = 248;
        GameEngine.sineTable[77] = 249;
        GameEngine.sineTable[78] = 250;
        GameEngine.sineTable[79] = 251;
        GameEngine.sineTable[80] = 252;
        GameEngine.sineTable[81] = 252;
        GameEngine.sineTable[82] = 253;
        GameEngine.sineTable[83] = 254;
        GameEngine.sineTable[84] = 254;
        GameEngine.sineTable[85] = 255;
        GameEngine.sineTable[86] = 255;
        GameEngine.sineTable[87] = 255;
        GameEngine.sineTable[88] = 255;
        GameEngine.sineTable[89] = 255;
        GameEngine.sineTable[90] = 256;
    }
    
    public static final void drawFrame(final Graphics graphics, final int unused, final int margin, int top, final int height) {
        // The panel spans the screen width minus a margin on each side.
        final int width = GameCanvas2.screenWidth - margin * 2;
        // A top at or below the screen bottom is moved up so the panel ends 20 px above the
        // bottom. With screenHeight 204 and height 40, the top becomes 144.
        if (top >= GameCanvas2.screenHeight) {
            top = GameCanvas2.screenHeight - height - 20;
        }
        // The clip ends at the panel's edge, so each border tile outside it sets its own 12x12
        // clip.
        graphics.setColor(2312840);
        graphics.setClip(margin, top, width, height);
        graphics.fillRect(margin, top, width, height);
        // Left and right borders
        int tileY = top;
        // Tiles are 12 px tall. The last tile is pulled back to end flush with the panel bottom,
        // then adding 100 leaves the loop. For height 30 at top 0, tiles go at 0 and 12, then 24
        // is moved to 18 and the loop ends. Left tiles show sheet column 39, row 0, and right
        // tiles column 51.
        while (tileY <= height + top) {
            if (tileY + 12 > height + top) {
                tileY = height + top - 12;
            }
            graphics.setClip(margin - 12, tileY, 12, 12);
            ResourceLoader.drawImageOffset(graphics, ResourceLoader.images[3], margin - 12 - 39 - 0, tileY - 0, 0);
            graphics.setClip(margin + width, tileY, 12, 12);
            ResourceLoader.drawImageOffset(graphics, ResourceLoader.images[3], margin + width - 51 - 0, tileY - 0, 0);
            if (tileY == height + top - 12) {
                tileY += 100;
            }
            tileY += 12;
        }
        // Top and bottom borders
        int tileX = margin;
        // The same snapping applies across, with tiles drawn while their start is at most the
        // right edge minus 6. Top and bottom tiles both show sheet row 12, at columns 39 and 51.
        while (tileX <= width + margin - 6) {
            if (tileX + 12 > width + margin) {
                tileX = width + margin - 12;
            }
            graphics.setClip(tileX, top - 12, 12, 12);
            ResourceLoader.drawImageOffset(graphics, ResourceLoader.images[3], tileX - 39 - 0, top - 12 - 12, 0);
            graphics.setClip(tileX, top + height, 12, 12);
            ResourceLoader.drawImageOffset(graphics, ResourceLoader.images[3], tileX - 51 - 0, top + height - 12, 0);
            if (tileX == width + margin - 12) {
                tileX += 100;
            }
            tileX += 12;
        }
        // Corners
        graphics.setClip(margin - 12, top - 12, 12, 12);
        // Corners come from columns 63 and 75 of images[3], using row 0 for the top corners and
        // row 12 for the bottom ones.
        ResourceLoader.drawImageOffset(graphics, ResourceLoader.images[3], margin - 12 - 63 - 0, top - 12 - 0, 0);
        graphics.setClip(margin + width, top - 12, 12, 12);
        ResourceLoader.drawImageOffset(graphics, ResourceLoader.images[3], margin + width - 75 - 0, top - 12 - 0, 0);
        graphics.setClip(margin - 12, top + height, 12, 12);
        ResourceLoader.drawImageOffset(graphics, ResourceLoader.images[3], margin - 12 - 63 - 0, top + height - 12, 0);
        graphics.setClip(margin + width, top + height, 12, 12);
        ResourceLoader.drawImageOffset(graphics, ResourceLoader.images[3], margin + width - 75 - 0, top + height - 12, 0);
    }
    
    public static final void drawText(final String label, int x, int y, final int fontIndex, final int sheet, final Graphics graphics) {
        if (label == null) {
            return;
        }
        // Each character is reduced to its low byte and found by a linear search. A character with
        // no match uses glyph 0. A space advances a fixed 4 px and draws nothing.
        for (int length = label.length(), i = 0; i < length; ++i) {
            final byte ch = (byte)label.charAt(i);
            if (ch != 32) {
                byte glyph = 0;
                for (byte j = 0; j < ResourceLoader.fontGlyphCount[fontIndex]; ++j) {
                    if (ch == ResourceLoader.glyphChar[fontIndex][j]) {
                        glyph = j;
                        break;
                    }
                }
                // y is the glyph reference line and the cell starts glyphAscent above it. The
                // clip limits the sheet blit to that one glyph.
                graphics.setClip(x, y - ResourceLoader.glyphAscent[fontIndex][glyph], ResourceLoader.glyphWidth[fontIndex][glyph], ResourceLoader.glyphHeight[fontIndex][glyph]);
                ResourceLoader.drawImageOffset(graphics, ResourceLoader.images[sheet], x - ResourceLoader.glyphX[fontIndex][glyph], y - ResourceLoader.glyphAscent[fontIndex][glyph], 0);
                // The pen advances by the glyph width plus the font's spacing value from
                // fontSpacing.
                x += ResourceLoader.glyphWidth[fontIndex][glyph] + ResourceLoader.fontSpacing[fontIndex];
            }
            else {
                x += 4;
            }
        }
    }
    
    // '*' starts a new line; words wrap at spaces or after a '-'
    public static final void drawWrappedText(final String message, final int x, int y, final int fontIndex, final int sheet, final Graphics graphics, final int boxX, final int boxY, int width, final int height, final int endIndex, final int startIndex) {
        // 10 px of right padding is removed from the wrap width before any measuring.
        width -= 10;
        if (message == null) {
            return;
        }
        final int top = y;
        int penX = x;
        // scrollOffset shifts all of the text. A negative offset moves early lines above the top,
        // where they are skipped.
        y += GameEngine.scrollOffset;
        // Characters are drawn from index startIndex up to, but not including, endIndex or the
        // string length, whichever comes first.
        for (int length = message.length(), i = startIndex; i < length && i < endIndex; ++i) {
            // Measure the word starting here
            int wordEnd = penX;
            int hyphenEnd = -1;
            // Measures from the current character to the next space or '*'. This repeats at every
            // character of a word, so a word that crosses the limit mid-way also wraps mid-way.
            for (int m = i; m < length; ++m) {
                final byte wordChar = (byte)message.charAt(m);
                if (wordChar == 32 || wordChar == 42) {
                    break;
                }
                byte wordGlyph = 0;
                for (byte j = 0; j < ResourceLoader.fontGlyphCount[fontIndex]; ++j) {
                    if (wordChar == ResourceLoader.glyphChar[fontIndex][j]) {
                        wordGlyph = j;
                        break;
                    }
                }
                wordEnd += ResourceLoader.glyphWidth[fontIndex][wordGlyph] + ResourceLoader.fontSpacing[fontIndex];
                // Remembers the width after the first hyphen as a possible break point.
                if (wordChar == 45 && hyphenEnd < 0) {
                    hyphenEnd = wordEnd;
                }
            }
            // A line wraps when the word end passes boxX + width, unless a hyphen inside the word
            // still fits. With a limit of 100 and a word ending at 130, a hyphen at 90 keeps the
            // line and a hyphen at 110 wraps to y + 12.
            if (wordEnd > boxX + width && (hyphenEnd < 0 || hyphenEnd > boxX + width)) {
                penX = x;
                y += 12;
            }
            // At the box bottom boxY + height, this saves i and records startIndex in the first
            // free lineBreaks slot from slot 1 unless startIndex is already listed. It then sets
            // textOverflow and stops.
            if (y >= boxY + height) {
                GameEngine.wrapIndex = i;
                for (int k = 1; k < GameEngine.lineBreaks.length; ++k) {
                    if (GameEngine.lineBreaks[k] == startIndex) {
                        break;
                    }
                    if (GameEngine.lineBreaks[k] == 0) {
                        GameEngine.lineBreaks[k] = startIndex;
                        break;
                    }
                }
                GameEngine.textOverflow = 1;
                return;
            }
            final byte ch = (byte)message.charAt(i);
            boolean handled = false;
            // '*' starts a new line. A space advances by glyph 0's width plus spacing. Neither one
            // draws anything.
            if (ch == 42) {
                penX = x;
                y += 12;
                handled = true;
            }
            if (ch == 32) {
                penX += ResourceLoader.glyphWidth[fontIndex][0] + ResourceLoader.fontSpacing[fontIndex];
                handled = true;
            }
            if (!handled) {
                byte glyph = 0;
                for (byte l = 0; l < ResourceLoader.fontGlyphCount[fontIndex]; ++l) {
                    if (ch == ResourceLoader.glyphChar[fontIndex][l]) {
                        glyph = l;
                        break;
                    }
                }
                // Characters above the top still advance x but are not drawn.
                if (y >= top) {
                    graphics.setClip(penX, y - ResourceLoader.glyphAscent[fontIndex][glyph], ResourceLoader.glyphWidth[fontIndex][glyph], ResourceLoader.glyphHeight[fontIndex][glyph]);
                    ResourceLoader.drawImageOffset(graphics, ResourceLoader.images[sheet], penX - ResourceLoader.glyphX[fontIndex][glyph], y - ResourceLoader.glyphAscent[fontIndex][glyph], 0);
                }
                penX += ResourceLoader.glyphWidth[fontIndex][glyph] + ResourceLoader.fontSpacing[fontIndex];
            }
            // This is true only when the final character of the whole string was just processed,
            // so text cut off at endIndex leaves it false.
            if (i + 1 >= length) {
                GameEngine.atTextEnd = true;
            }
            else {
                GameEngine.atTextEnd = false;
            }
        }
    }
    
    public static final void handleKey(final int pressedKey) {
        // While frozen or while levelWon is set, all input is ignored, debug keys included.
        if (PlayerController.shielded) {
            return;
        }
        if (GameProgress.levelWon) {
            return;
        }
        if (HappyFeet.cheatEnabled) {
            // Debug key 7 resets the hero. Key 9, read from pendingKey and not from pressedKey,
            // clears the entities, sets hero state 9, raises levelWon, jumps to map state 5 and
            // asks for a save.
            if (pressedKey == Canvas.KEY_NUM7) {
                PlayerController.startLevel();
            }
            if (GameCanvas2.pendingKey == Canvas.KEY_NUM9) {
                Sprite.releaseAllExceptPlayer();
                PlayerController.setState(9);
                GameProgress.levelWon = true;
                setState((byte)5, true);
                if (GameProgress.bestTime == 0) {
                    GameProgress.formatTime(GameProgress.elapsedMillis, true);
                }
                GameProgress.saveRequested = true;
            }
        }
        // Step for modes other than 0: on the ground, pressing against the current velocity
        // divides moveSpeed by 16, otherwise by 8. slowed halves it once and clears itself. A
        // moveSpeed of 256 gives 16 when reversing and 32 otherwise, or 8 and 16 when slowed.
        int step = PlayerController.player.moveSpeed;
        if (PlayerController.isOnSlope()) {
            if ((GameCanvas2.pendingKey == Canvas.KEY_NUM4 && PlayerController.player.velX > 0) || (GameCanvas2.pendingKey == Canvas.KEY_NUM6 && PlayerController.player.velX < 0)) {
                step /= 16;
            }
            else {
                step /= 8;
            }
        }
        if (PlayerController.slowed) {
            step /= 2;
            PlayerController.slowed = false;
        }
        switch (PlayerController.state) {
            case 0: {
                switch (pressedKey) {
                    // Mode 0: key 2 turns and enters state 3, keys 4 and 6 walk by the full
                    // moveSpeed, key 5 enters state 9, and key 8 tries a drop.
                    case Canvas.KEY_NUM2: {
                        if (PlayerController.player.direction == -1) {
                            HeroAnim.jumpDustLeft();
                        }
                        else {
                            HeroAnim.jumpDustRight();
                        }
                        PlayerController.setState(3);
                        break;
                    }
                    case Canvas.KEY_NUM4: {
                        HeroAnim.walkDustLeft();
                        PlayerController.player.accelX -= PlayerController.player.moveSpeed;
                        PlayerController.player.direction = -1;
                        PlayerController.setState(1);
                        break;
                    }
                    case Canvas.KEY_NUM5: {
                        PlayerController.setState(9);
                        break;
                    }
                    case Canvas.KEY_NUM6: {
                        HeroAnim.walkDustRight();
                        PlayerController.player.accelX += PlayerController.player.moveSpeed;
                        PlayerController.player.direction = 1;
                        PlayerController.setState(1);
                        break;
                    }
                    case Canvas.KEY_NUM8: {
                        if (PlayerController.carrier != null) {
                            break;
                        }
                        // The search limit is scaled by 8 bits like worldY. The offset grows by
                        // one tile before each probe, so the first probe is two tiles below.
                        final int limit = TileMap.mapHeight * 12 << 8;
                        int dropOffset = 12 << 8;
                        // Search downwards for a free spot to drop into
                        do {
                            // The search stops without moving when the probe nears the limit or
                            // meets entity kind 35 or 23. The first offset that isSolidAt accepts
                            // ends the search.
                            if (dropOffset + PlayerController.player.posY >= limit - (12 << 8)) {
                                return;
                            }
                            dropOffset += 12 << 8;
                            if (Sprite.tileAt(PlayerController.player, 0, dropOffset) == 35 || Sprite.tileAt(PlayerController.player, 0, dropOffset) == 23) {
                                return;
                            }
                        } while (!Sprite.isSolidAt(PlayerController.player, 0, dropOffset));
                        // The hero is nudged down 256 and enters climbing state 4.
                        GameCanvas2.clearKey();
                        PlayerController.player.posY += 256;
                        PlayerController.setState(4);
                        PlayerController.stuck = true;
                        break;
                    }
                }
                return;
            }
            case 1: {
                switch (pressedKey) {
                    case Canvas.KEY_NUM2: {
                        if (PlayerController.player.direction == -1) {
                            HeroAnim.jumpDustLeft();
                        }
                        else {
                            HeroAnim.jumpDustRight();
                        }
                        PlayerController.setState(3);
                        break;
                    }
                    case Canvas.KEY_NUM4: {
                        // Mode 1 uses the reduced step. The walk animation restarts only when
                        // the direction actually flips.
                        PlayerController.player.accelX -= step;
                        if (PlayerController.player.direction == 1) {
                            HeroAnim.walkDustLeft();
                            PlayerController.setAnimation(6);
                        }
                        PlayerController.player.direction = -1;
                        break;
                    }
                    case Canvas.KEY_NUM5: {
                        PlayerController.setState(9);
                        break;
                    }
                    case Canvas.KEY_NUM6: {
                        PlayerController.player.accelX += step;
                        if (PlayerController.player.direction == -1) {
                            HeroAnim.walkDustRight();
                            PlayerController.setAnimation(1);
                        }
                        PlayerController.player.direction = 1;
                        break;
                    }
                }
                return;
            }
            case 2: {
                switch (pressedKey) {
                    case Canvas.KEY_NUM2: {
                        PlayerController.setState(12);
                        break;
                    }
                    case Canvas.KEY_NUM5: {
                        // Key 5 enters state 9 only when tileKindAt 256 below the hero reports 0.
                        if (Sprite.tileKindAt(PlayerController.player, 0, 256) == 0) {
                            PlayerController.setState(9);
                        }
                        break;
                    }
                }
                return;
            }
            case 3:
            case 5: {
                // In modes 3 and 5, any key except 2 enters state 4, and key 2 is ignored.
                if (pressedKey != Canvas.KEY_NUM2) {
                    PlayerController.setState(4);
                    return;
                }
                break;
            }
            case 4: {
                switch (pressedKey) {
                    case Canvas.KEY_NUM2: {
                        // In mode 4, key 2 enters state 5 only while waitTimer is above 0. Keys
                        // 4 and 6 flip direction and negate velocity when the hero faces the other
                        // way.
                        if (PlayerController.waitTimer > 0) {
                            PlayerController.setState(5);
                        }
                        break;
                    }
                    case Canvas.KEY_NUM4: {
                        if (PlayerController.player.direction == 1) {
                            PlayerController.setAnimation(8);
                            PlayerController.player.direction = -1;
                            PlayerController.player.velX = -PlayerController.player.velX;
                        }
                        break;
                    }
                    case Canvas.KEY_NUM6: {
                        if (PlayerController.player.direction == -1) {
                            PlayerController.setAnimation(3);
                            PlayerController.player.direction = 1;
                            PlayerController.player.velX = -PlayerController.player.velX;
                        }
                        break;
                    }
                }
                return;
            }
            case 10: {
                // Mode 10 reacts to keys only while the hero is on the ground.
                if (PlayerController.isOnSlope()) {
                    switch (pressedKey) {
                        case Canvas.KEY_NUM2: {
                            PlayerController.setState(3);
                            return;
                        }
                        case Canvas.KEY_NUM4:
                        case Canvas.KEY_NUM6: {
                            PlayerController.setState(1);
                            break;
                        }
                        case Canvas.KEY_NUM5: {
                            PlayerController.setState(9);
                            return;
                        }
                    }
                }
                break;
            }
        }
    }
    
    public static final int scaleToScreen(final int value) {
        // This computes value*256 >> 8, which equals value whenever value*256 fits in an int; for
        // example, 1000 gives 1000.
        return mulFixed(value, 256);
    }
    
    public static final void runLoader(final int tune) {
        // Every call creates a new loader on its own thread.
        final ResourceLoader resourceLoader = new ResourceLoader();
        resourceLoader.tune = tune;
        new Thread(resourceLoader).start();
    }
    
    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // T erases to Throwable, so the cast goes unchecked and the compiler allows a checked
        // exception to escape. The declared return type lets callers write "throw sneakyThrow(ex)"
        // so the compiler sees that path end.
        throw (T)thrown;
    }
}
