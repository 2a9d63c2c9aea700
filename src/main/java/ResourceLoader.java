/*
 * Loads the game's packed resources into static tables: entity geometry from Entity.dat, fonts,
 * background layers, level maps, locale strings, MIDI players and PNG images. Entity, font and
 * background records are read sequentially with DataInputStream, so each loop must consume exactly
 * the field sequence the file holds. loadAllData runs the one-time loaders, and the Background
 * bookkeeping and progress are bumped after each step so the canvas can redraw progress.
 * changeState swaps the image set between game states: it frees every image and reloads only the
 * slots that state draws. loadImagePaths must fill g_imageFilenames before any loadImages call.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class ResourceLoader implements Runnable {
    /**
     * Counts finished loading steps; entities add 1, each advanceProgress call in state 0 adds 1,
     * backgrounds add 5 and fonts add 2, so loadAllData adds 25 when every step succeeds in state
     * 0.
     */
    public static int progress = 0;

    public static short g_menuSel = -1;

    public static short g_menuX = -1;

    public static short g_menuY = -1;

    public static int g_menuAreaSel = -1;

    /**
     * Per-entity tables, indexed by the id byte read at the start of each Entity.dat record rather
     * than by read order; 126 slots.
     */
    public static final byte[] entityDrawn = new byte[126];

    public static final byte[] g_enemyHeight = new byte[126];

    public static final byte[] g_enemyAnchorX = new byte[126];

    public static final byte[] g_enemyAnchorY = new byte[126];

    public static final byte[] entityBoxX = new byte[126];

    public static final byte[] entityBoxY = new byte[126];

    public static final byte[] entityBoxW = new byte[126];

    public static final byte[] entityBoxH = new byte[126];

    public static final byte[] g_enemyGroup = new byte[126];

    /**
     * Start offset of each entity's run of entries in the shared animFirstFrame pool.
     */
    public static final short[] entityFirstAnim = new short[126];

    /**
     * Shared pool of 250 point entries; each holds a global group index, already rebased by
     * loadEntities.
     */
    public static final short[] animFirstFrame = new short[250];

    /**
     * Group pool of 456 entries, each with up to 5 area references into the shape pool plus two
     * byte parameters per reference.
     */
    public static final short[][] g_enemyAreas = new short[456][5];

    public static final byte[][] g_enemyAreaX = new byte[456][5];

    public static final byte[][] g_enemyAreaY = new byte[456][5];

    public static final byte[] g_enemyAreaCount = new byte[456];

    public static final short[] nextFrame = new short[456];

    public static final byte[] frameDelay = new byte[456];

    /**
     * Shape pool of 309 rectangles, with 16-bit origin and 8-bit width and height.
     */
    public static final short[] g_enemyShapeX1 = new short[309];

    public static final short[] g_enemyShapeY1 = new short[309];

    public static final byte[] g_enemyShapeW = new byte[309];

    public static final byte[] g_enemyShapeH = new byte[309];

    public static final byte[] g_enemyAnimFrame = new byte[1000];

    public static final byte[] g_enemyAnimID = new byte[1000];

    public static final short[][] g_enemyAnimData = new short[1000][5];

    public static final byte[] fontGlyphCount = new byte[2];

    public static final byte[] fontSpacing = new byte[2];

    /**
     * Per-font glyph tables; each of the 2 fonts has up to 114 glyphs, and fontGlyphCount holds the
     * count actually read.
     */
    public static final byte[][] glyphChar = new byte[2][114];

    public static final short[][] glyphX = new short[2][114];

    public static final byte[][] glyphWidth = new byte[2][114];

    public static final byte[][] glyphHeight = new byte[2][114];

    public static final byte[][] glyphAscent = new byte[2][114];

    public static final byte[] g_bgTileCount = new byte[5];

    /**
     * Background tables for 5 layouts with up to 10 tiles and 10 animations each; the counts in
     * g_bgTileCount and g_bgAnimCount limit the valid entries.
     */
    public static final short[][] g_bgTileList_x1 = new short[5][10];

    public static final short[][] g_bgTileList_y1 = new short[5][10];

    public static final short[][] g_bgTileList_x2 = new short[5][10];

    public static final short[][] g_bgTileList_y2 = new short[5][10];

    public static final short[][] g_bgTileList_dir = new short[5][10];

    public static final short[][] g_bgTileList_imgType = new short[5][10];

    public static final short[][] g_bgTileList_data1 = new short[5][10];

    public static final byte[] g_bgAnimCount = new byte[5];

    public static final int[][] g_bgAnimList_x = new int[5][10];

    public static final int[][] g_bgAnimList_y = new int[5][10];

    public static final short[][] g_bgAnimList_width = new short[5][10];

    public static final short[][] g_bgAnimList_height = new short[5][10];

    public static final short[][] g_bgAnimList_frameCount = new short[5][10];

    public static final short[][] g_bgAnimList_firstIndex = new short[5][10];

    public static final short[][] g_bgAnimList_delay1 = new short[5][10];

    public static final short[][] g_bgAnimList_delay2 = new short[5][10];

    /**
     * One prepared player per entry of g_musicFilenames, filled by loadMusic in the same order.
     */
    public static Player g_musicPlayers[] = new Player[10];

    /**
     * Scratch player used by playMusicTrack; a non-null value here is deallocated and closed by
     * the next playMusicTrack call.
     */
    public static Player g_musicPlayer = null;

    public static String g_musicFilenames[] = { "/Attack.mid", "/Collect.mid", "/EnterHoop.mid", "/HoopFail.mid", "/HoopPass.mid", "/Hurt.mid", "/LevelStart.mid", "/LoseLevel.mid", "/Title.mid", "/WinLevel.mid" };

    public static final String[] strings = new String[78];

    /**
     * The tune id that run passes to GameEngine.playMusic.
     */
    public int tune;

    public static int g_imageCount = 26;

    /**
     * Image slots addressed by fixed ids; g_imageFilenames gives each id's resource path, and
     * imageRefCounts counts the acquireImage calls not yet released.
     */
    public static final Image[] images = new Image[40];

    public static final String[] g_imageFilenames = new String[40];

    public static final byte[] imageRefCounts = new byte[40];

    /**
     * Slots loaded through acquireImage; unloadUnused frees only these, so the images a state
     * loads through changeState stay until the next state change.
     */
    public static final boolean[] g_imagesAcquired = new boolean[40];

    /**
     * Slots that held an image when unloadAll ran, for reloadImages to load again.
     */
    public static final boolean[] g_imagesDropped = new boolean[40];

    public static String mapName = "";

    /**
     * Records store group and shape references local to their own entity, and this method turns
     * them into pool indices. Points are read before groups, so groupIdx is still this entity's
     * first group when points are offset by it. Groups are read before shapes, so shapeIdx is this
     * entity's first shape when area references are offset. Example: after earlier entities used
     * 10 groups and 20 shapes, a local shape reference 3 becomes 23. Any read error stops loading
     * silently and skips the progress increment.
     */
    public static final void loadEntities() {
        int pointIdx = 0;
        int groupIdx = 0;
        int shapeIdx = 0;
        try {
            // The path has no leading slash, so Class.getResourceAsStream resolves it relative to
            // the package of the midlet's class.
            DataInputStream stream = new DataInputStream(HappyFeet.instance.getClass().getResourceAsStream("Entity.dat"));
            int j, i = 0;
            for (; i < 126; i++) {
                byte idx = stream.readByte();
                entityDrawn[idx] = stream.readByte();
                g_enemyHeight[idx] = stream.readByte();
                g_enemyAnchorX[idx] = stream.readByte();
                g_enemyAnchorY[idx] = stream.readByte();
                entityBoxX[idx] = stream.readByte();
                entityBoxY[idx] = stream.readByte();
                entityBoxW[idx] = stream.readByte();
                entityBoxH[idx] = stream.readByte();
                g_enemyGroup[idx] = stream.readByte();
                entityFirstAnim[idx] = (short) pointIdx;
                // Counts are signed bytes; a value of 128 or more reads as negative and the loop
                // below runs zero times.
                byte numPoints = stream.readByte();
                for (j = 0; j < numPoints; j++) {
                    animFirstFrame[pointIdx++] = (short) (stream.readByte() + groupIdx);
                }

                byte nGroups = stream.readByte();
                for (j = 0; j < nGroups; j++) {
                    // Adding groupIdx - j equals the index of this entity's first group, so the
                    // stored value is global, like the point entries.
                    nextFrame[groupIdx] = (short) (stream.readByte() + (groupIdx - j));
                    frameDelay[groupIdx] = stream.readByte();
                    g_enemyAreaCount[groupIdx] = stream.readByte();
                    for (int k = 0; k < g_enemyAreaCount[groupIdx]; k++) {
                        g_enemyAreas[groupIdx][k] = (short) (stream.readByte() + shapeIdx);
                        g_enemyAreaX[groupIdx][k] = stream.readByte();
                        g_enemyAreaY[groupIdx][k] = stream.readByte();
                    }
                    groupIdx++;
                }

                byte nAreas = stream.readByte();
                for (j = 0; j < nAreas; j++) {
                    g_enemyShapeX1[shapeIdx] = stream.readShort();
                    g_enemyShapeY1[shapeIdx] = stream.readShort();
                    g_enemyShapeW[shapeIdx] = stream.readByte();
                    g_enemyShapeH[shapeIdx] = stream.readByte();
                    shapeIdx++;
                }
            }
            stream.close();
            progress++;
            GameCanvas2.instance.repaint();
        } catch (Exception e) {
        }
    }

    /**
     * Each of the 2 fonts is a count byte followed by that many glyph records of char byte, x
     * short, width, height and size bytes. Progress and a repaint happen after each font, so a
     * failure part-way leaves earlier fonts loaded.
     */
    public static final void loadFonts() {
        try {
            DataInputStream stream = new DataInputStream(HappyFeet.instance.getClass().getResourceAsStream("/Font.dat"));
            int j, font = 0;
            for (; font < 2; font++) {
                fontGlyphCount[font] = stream.readByte();
                // Reset to -1 on every load, whatever value it held before.
                fontSpacing[font] = -1;
                for (j = 0; j < fontGlyphCount[font]; j++) {
                    glyphChar[font][j] = stream.readByte();
                    glyphX[font][j] = stream.readShort();
                    glyphWidth[font][j] = stream.readByte();
                    glyphHeight[font][j] = stream.readByte();
                    glyphAscent[font][j] = stream.readByte();
                }
                progress++;
                GameCanvas2.instance.repaint();
            }
            stream.close();
        } catch (Exception e) {
            System.out.println("ERROR: Failed to load 'FONT.DAT'");
        }
    }

    /**
     * Draws through Graphics.drawImage and silently skips a null image. Only the exact object
     * stored in images[5] is shifted 290 pixels right, since the check compares references.
     */
    public static final void drawImageOffset(Graphics g, Image image, int x, int y, int anchor) {
        if (image == null) {
            return;
        }
        g.drawImage(image, x + (image == images[5] ? 290 : 0), y, anchor);
    }

    /**
     * Loads each listed id from its path in g_imageFilenames into the same slot. The first failure
     * is rethrown unchecked, which stops the loop; slots already loaded keep their images.
     */
    public static final void loadImages(int[] ids) {
        try {
            for (int i = 0; i < ids.length; i++) {
                images[ids[i]] = Image.createImage(g_imageFilenames[ids[i]]);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Loads the image in slot id if it is absent and counts one more user of it.
     */
    public static final void acquireImage(int id) {
        if (images[id] == null) {
            loadImages(new int[]{id});
        }
        imageRefCounts[id]++;
        g_imagesAcquired[id] = true;
    }

    /**
     * Counts one user fewer of slot id; the image stays until unloadUnused.
     */
    public static final void releaseImage(int id) {
        if (imageRefCounts[id] > 0) {
            imageRefCounts[id]--;
        }
    }

    /**
     * Frees every acquired image that no user holds any more.
     */
    public static final void unloadUnused() {
        for (int i = 0; i < images.length; i++) {
            if (g_imagesAcquired[i] && imageRefCounts[i] <= 0) {
                images[i] = null;
                g_imagesAcquired[i] = false;
            }
        }
        System.gc();
    }

    /**
     * Forgets all users, so the next unloadUnused frees every acquired image not acquired again.
     */
    public static final void resetImageRefs() {
        for (int i = 0; i < imageRefCounts.length; i++) {
            imageRefCounts[i] = 0;
        }
    }

    /**
     * Frees every image, remembering the slots that were loaded.
     */
    public static final void unloadAll() {
        for (int i = 0; i < images.length; i++) {
            g_imagesDropped[i] = images[i] != null;
            images[i] = null;
        }
        System.gc();
    }

    /**
     * Loads again every slot that unloadAll freed.
     */
    public static final void reloadImages() {
        for (int i = 0; i < images.length; i++) {
            if (g_imagesDropped[i] && images[i] == null) {
                loadImages(new int[]{i});
            }
        }
    }

    /**
     * Drops every image reference, so the next set can be
     * decoded into freed memory. The garbage collection request and the half-second sleep give the
     * collector time before new images are created; an interrupt is rethrown unchecked.
     */
    public static final void releaseImages() {
        try {
            for (int i = 0; i < 40; i++) {
                images[i] = null;
            }
            System.gc();
            Thread.sleep(500L);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Lets a Thread play music through GameEngine.playMusic off the caller's thread, using
     * tune as the argument.
     */
    public void run() {
        GameEngine.playMusic(this.tune);
    }

    /**
     * Only the ids listed here have paths; loading any other id passes a null name to
     * Image.createImage.
     */
    public static final void loadImagePaths() {
        g_imageFilenames[16] = "/e1.png";
        g_imageFilenames[15] = "/e2.png";
        g_imageFilenames[17] = "/e3.png";
        g_imageFilenames[18] = "/e5.png";
        g_imageFilenames[19] = "/e6.png";
        g_imageFilenames[5] = "/e7.png";
        g_imageFilenames[23] = "/e8.png";
        g_imageFilenames[14] = "/c1.png";
        g_imageFilenames[9] = "/h1.png";
        g_imageFilenames[4] = "/h2.png";
        g_imageFilenames[3] = "/h3.png";
        g_imageFilenames[11] = "/fx1.png";
        g_imageFilenames[6] = "/fx4.png";
        g_imageFilenames[20] = "/t1.png";
        g_imageFilenames[21] = "/t4.png";
        g_imageFilenames[12] = "/f1.png";
        g_imageFilenames[13] = "/f2.png";
        g_imageFilenames[0] = "/p1.png";
        g_imageFilenames[10] = "/p2.png";
        g_imageFilenames[1] = "/l1.png";
        g_imageFilenames[2] = "/l2.png";
        g_imageFilenames[22] = "/l3.png";
        g_imageFilenames[7] = "/b1a.png";
        g_imageFilenames[8] = "/b1b.png";
    }

    /**
     * Runs the one-time loaders in order: entities, music, then a series of advanceProgress calls that
     * only advance progress, then backgrounds and fonts. The garbage collection requests after the
     * entity tables and at the end free the temporary streams.
     */
    public static final void loadAllData() {
        loadEntities();
        System.gc();
        loadMusic();
        advanceProgress(3);
        advanceProgress(11);
        advanceProgress(4);
        advanceProgress(0);
        advanceProgress(6);
        advanceProgress(7);
        advanceProgress(8);
        advanceProgress(9);
        advanceProgress(10);
        advanceProgress(14);
        advanceProgress(18);
        advanceProgress(19);
        advanceProgress(23);
        advanceProgress(12);
        advanceProgress(13);
        advanceProgress(20);
        advanceProgress(21);
        loadBackgrounds();
        loadFonts();
        System.gc();
    }

    // Only advances the loading progress while in the loading state; the image itself is not loaded here.
    public static final void advanceProgress(int id) {
        if (GameEngine.state != 0) {
            return;
        }
        progress++;
        GameCanvas2.instance.repaint();
    }

    /**
     * TileMap.loadLevel builds the tiles, the view buffer and the sprites from the same file. The
     * .map header holds the start x and y as shorts, a facing byte, the start section byte and the map size
     * short.
     */
    public static final void loadLevel(String levelName) {
        mapName = levelName;
        PlayerController.player.direction = -1;
        try {
            DataInputStream stream = new DataInputStream(HappyFeet.instance.getClass().getResourceAsStream("/" + levelName + ".map"));
            // The short is shifted into 8-bit fixed point before GameEngine.scaleToScreen; the y
            // value is raised 8 units first.
            PlayerController.checkpointX = GameEngine.scaleToScreen(stream.readShort() << 8);
            PlayerController.checkpointY = GameEngine.scaleToScreen((stream.readShort() - 8) << 8);
            // A facing byte of 4 turns the hero to -1; every other value gives 1.
            PlayerController.player.direction = stream.readByte() == 4 ? (byte) -1 : (byte) 1;
            PlayerController.player.posX = PlayerController.checkpointX;
            PlayerController.player.posY = PlayerController.checkpointY;
            byte section = stream.readByte();
            stream.readShort();
            stream.close();
            GameProgress.count = GameProgress.savedCount;
            GameProgress.percent = GameProgress.savedPercent;
            GameProgress.score = GameProgress.savedScore;
            TileMap.loadLevel(section);
            // With 34-pixel tiles or in state 7 the method ends here, so only 16-pixel levels
            // outside state 7 reach the level switch below.
            if (levelName.equals("w") || GameEngine.state == 7) {
                return;
            }
            switch (GameProgress.currentLevel) {
                case -2:
                case -1:
                case 1:
                case 11:
                case 16:
                    GameEngine.setState((byte) 2, false);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void loadLocale(int locale) {
        try {
            StringBuffer buffer = null;
            InputStreamReader reader = new InputStreamReader(HappyFeet.instance.getClass().getResourceAsStream("/locale.txt"));
            // Skip the lines of the preceding locales
            for (int i = 0; i < locale * 78; i++) {
                int ch;
                while ((ch = reader.read()) != -1 && (char) ch != '\n' && (char) ch != '\r') {
                    ;
                }
                reader.read();
            }
            int line = 0;
            for (; line < 78; line++) {
                buffer = new StringBuffer();
                int ch;
                while ((ch = reader.read()) != -1 && (char) ch != '\n' && (char) ch != '\r') {
                    buffer.append((char) ch);
                }
                reader.read();
                strings[line] = buffer.toString();
            }
            reader.close();

        } catch (Exception e) {
        }
    }

    /**
     * Reads 5 background layouts, each a tile count and tiles of seven shorts, then an animation
     * count and animations of eight shorts. Progress goes up once per layout.
     */
    public static final void loadBackgrounds() {
        try {
            DataInputStream stream = new DataInputStream(HappyFeet.instance.getClass().getResourceAsStream("/Bg.dat"));
            int j;
            for (int k = 0; k < 5; k++) {
                g_bgTileCount[k] = stream.readByte();
                for (j = 0; j < g_bgTileCount[k]; j++) {
                    g_bgTileList_x1[k][j] = stream.readShort();
                    g_bgTileList_y1[k][j] = stream.readShort();
                    g_bgTileList_x2[k][j] = stream.readShort();
                    g_bgTileList_y2[k][j] = stream.readShort();
                    g_bgTileList_dir[k][j] = stream.readShort();
                    g_bgTileList_imgType[k][j] = stream.readShort();
                    g_bgTileList_data1[k][j] = stream.readShort();
                }
                g_bgAnimCount[k] = stream.readByte();
                for (j = 0; j < g_bgAnimCount[k]; j++) {
                    // Animation positions are stored in 8-bit fixed point, so a stored 10 becomes
                    // 2560.
                    g_bgAnimList_x[k][j] = stream.readShort() << 8;
                    g_bgAnimList_y[k][j] = stream.readShort() << 8;
                    g_bgAnimList_width[k][j] = stream.readShort();
                    g_bgAnimList_height[k][j] = stream.readShort();
                    g_bgAnimList_frameCount[k][j] = stream.readShort();
                    g_bgAnimList_firstIndex[k][j] = stream.readShort();
                    g_bgAnimList_delay1[k][j] = stream.readShort();
                    g_bgAnimList_delay2[k][j] = stream.readShort();
                }
                progress++;
                GameCanvas2.instance.repaint();
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Builds one player per track by reusing playMusicTrack. Clearing g_musicPlayer after each
     * copy keeps the next call from deallocating and closing the player just stored. If a player
     * cannot be created, its slot stays null.
     */
    public static final void loadMusic() {
        for (int i = 0; i < g_musicPlayers.length; i++) {
            playMusicTrack(i);
            g_musicPlayers[i] = g_musicPlayer;
            g_musicPlayer = null;
        }
    }

    /**
     * Replaces g_musicPlayer with a realized MIDI player for the given index into
     * g_musicFilenames, which must be 0 to 9. A loop count of 1 plays the track once. Errors leave
     * g_musicPlayer null or only partly set up, and nothing is reported.
     */
    public static final void playMusicTrack(int track) {
        if (g_musicPlayer != null) {
            g_musicPlayer.deallocate();
            g_musicPlayer.close();
        }
        String fileName = g_musicFilenames[track];
        try {
            InputStream in = HappyFeet.instance.getClass().getResourceAsStream(fileName);
            g_musicPlayer = Manager.createPlayer(in, "audio/midi");
            g_musicPlayer.realize();
            // The title tune loops forever
            if (track == 8) {
                g_musicPlayer.setLoopCount(-1);
            } else {
                g_musicPlayer.setLoopCount(1);
            }
            // The stream is closed only after realize, which needs the data.
            in.close();
            // The returned control is discarded.
            g_musicPlayer.getControl("VolumeControl");
            System.gc();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Swaps the loaded image set when the game changes state. Moves into or out of states 8 and 3,
     * and entering state 1 on level 1, keep the current images. Otherwise the pointer overlay is
     * shown and each repaint is flushed with serviceRepaints, so a frame is drawn between release
     * and each load. Slot 6 is loaded for every state.
     */
    public static final void changeState(int state, int previousState) {
        if (state == 8 || previousState == 8) {
            return;
        }
        if (state == 3 || previousState == 3) {
            return;
        }
        if (state == 1 && GameProgress.currentLevel == 1) {
            return;
        }
        System.out.println("Entering state: " + state + " level: " + GameProgress.currentLevel);

        GameEngine.showPointer = true;
        GameCanvas2.instance.repaint();
        GameCanvas2.instance.serviceRepaints();
        releaseImages();
        GameCanvas2.instance.repaint();
        GameCanvas2.instance.serviceRepaints();
        if (state == 0) {
            loadImages(new int[]{2, 1, 22});
        } else if (state == 7) {
            loadImages(new int[]{20, 8, 13, 22, 3, 14, 12, 11});
        } else if (state == 5) {
            loadImages(new int[]{21, 8, 19, 3, 12, 14, 13});
        } else if (state == 2) {
            loadImages(new int[]{20, 3, 8, 9, 10, 12, 13, 14, 15, 23});
        } else if (state == 10) {
            loadImages(new int[]{12, 13, 15, 23, 10, 3, 14});
        } else if (state == 1) {
            loadImages(new int[]{0, 5, 20, 16, 18, 12, 14, 4, 3, 8, 13, 14, 15, 17});
        } else if (state == 6) {
            loadImages(new int[]{0, 3, 11, 12});
        }
        GameCanvas2.instance.repaint();
        GameCanvas2.instance.serviceRepaints();
        loadImages(new int[]{6});
        GameCanvas2.instance.repaint();
        GameCanvas2.instance.serviceRepaints();
        GameCanvas2.instance.repaint();
        GameCanvas2.instance.serviceRepaints();
        GameCanvas2.instance.repaint();
        GameCanvas2.instance.serviceRepaints();
        GameEngine.showPointer = false;
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
