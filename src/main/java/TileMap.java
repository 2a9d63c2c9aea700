/*
 * Scrolls and draws a tile map and answers collision queries against it. loadLevel reads a map
 * resource and decodes the requested section's run-length tiles into the column-major tileGrid. It
 * then spawns that section's objects, resets the player and camera bounds, and fills an off-screen
 * ring buffer. draw, run each frame, uses the camera position to redraw only the tile columns and
 * rows that scrolled into view, then blits the buffer in four clipped pieces. tileAt, tileKind and
 * isBlocked turn fixed-point world coordinates (pixels shifted left by 8) into tile ids, collision
 * kinds and a blocked answer, using the slope tables filled in the static block; all state is
 * static and shared, and loaded keeps draw idle while a level is rebuilt.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    public static short pointTotal = 0;

    public static boolean loaded = false;
    public static short mapWidth = 0;
    public static short mapHeight = 0;
    public static int currentSection = 0;
    /**
     * Indexed by the collision kinds 0..15 that tileKind returns: the surface's pixel offset
     * inside the tile, and a direction vector whose length is close to 256 (181 and 181 give about
     * 256 squared); isBlocked reads all three together.
     */
    public static byte[] tileOffsets = new byte[16];
    public static short[] tileSlopeX = new short[16];
    public static short[] tileSlopeY = new short[16];
    /**
     * Tile ids stored column by column at index x * mapHeight + y, with -1 meaning empty; mapWidth
     * * mapHeight must fit in 8192, or decoding throws and loading stops at that point.
     */
    public static byte[] tileGrid = new byte[8192];
    /**
     * One tile more than the screen needs, so a view starting mid-tile is still covered; e.g. a
     * 176-pixel screen gives 14 + 1 + 1 = 16 columns and a 192-pixel buffer.
     */
    public static final int viewTilesX = GameCanvas.screenWidth / 12 + (GameCanvas.screenWidth % 12 != 0 ? 1 : 0) + 1;
    public static final int viewTilesY = GameCanvas.screenHeight / 12 + (GameCanvas.screenHeight % 12 != 0 ? 1 : 0) + 1;
    public static final int bufferWidth = viewTilesX * 12;
    public static final int bufferHeight = viewTilesY * 12;
    public static Image buffer;
    public static Graphics bufferGraphics;
    /**
     * Pixel offset of the screen edge inside its tile, back in 0..11 after each draw; movement
     * accumulates here until it adds up to whole-tile steps.
     */
    private static int subTileX;
    private static int subTileY;
    /**
     * Buffer column (or row) holding the tile at the screen's left (or top) edge; the buffer wraps
     * around at viewTilesX and viewTilesY.
     */
    public static int scrollTileX;
    public static int scrollTileY;
    /**
     * Map pixel at the screen's left or top edge this frame; the lastScrollPixel fields hold last
     * frame's value, so draw works from the difference.
     */
    public static int scrollPixelX;
    public static int scrollPixelY;
    public static int lastScrollPixelX;
    public static int lastScrollPixelY;

    public static void draw(Graphics g) {
        if (!loaded) {
            return;
        }
        // the buffer is a ring of tiles; only rows and columns that scrolled in are redrawn
        scrollPixelX = Camera.camX - GameCanvas.halfWidthFixed >> 8;
        // Adds this frame's horizontal movement; once the total passes a tile boundary, the whole
        // tiles crossed become stepX.
        subTileX += scrollPixelX - lastScrollPixelX;
        lastScrollPixelX = scrollPixelX;
        int stepX = 0;
        if (subTileX >= 12) {
            stepX = subTileX / 12;
            // A jump of more than a screen still only needs each column redrawn once.
            if (stepX > viewTilesX) {
                stepX = viewTilesX;
            }
            scrollTileX += stepX;
            // Stepping past the last buffer column wraps, so the new columns split between the
            // buffer's end and its start; e.g. viewTilesX 16, scrollTileX 15, stepX 2 gives
            // wrappedX 17 and scrollTileX 1, and columns 15 and 0 are redrawn.
            if (scrollTileX >= viewTilesX) {
                int wrappedX = scrollTileX;
                scrollTileX %= viewTilesX;
                drawTiles(wrappedX - stepX, 0, viewTilesX - wrappedX + stepX, viewTilesY);
                drawTiles(0, 0, -viewTilesX + wrappedX, viewTilesY);
            } else {
                // Columns that just left on the left side are reused for the tiles entering on the
                // right.
                drawTiles(scrollTileX - stepX, 0, stepX, viewTilesY);
            }
            subTileX %= 12;
        } else if (subTileX < 0) {
            // Rounds toward negative infinity: subTileX from -1 to -12 gives -1, and -13 gives -2.
            stepX = (subTileX + 1) / 12 - 1;
            if (stepX < -viewTilesX) {
                stepX = -viewTilesX;
            }
            scrollTileX += stepX;
            if (scrollTileX < 0) {
                int wrappedX = scrollTileX;
                // Adding four buffer widths makes the value non-negative before %, which keeps the
                // sign in Java; this is enough because stepX is at least -viewTilesX.
                scrollTileX += viewTilesX << 2;
                scrollTileX %= viewTilesX;
                drawTiles(0, 0, -stepX + wrappedX, viewTilesY);
                drawTiles(viewTilesX + wrappedX, 0, -wrappedX, viewTilesY);
            } else {
                drawTiles(scrollTileX, 0, -stepX, viewTilesY);
            }
            // Maps a negative offset back into 0..11: -13 becomes 12 - 1 = 11, and -12 becomes 12,
            // which the next line turns into 0.
            subTileX = 12 - -subTileX % 12;
            subTileX %= 12;
        }
        // The vertical pass runs after the horizontal one, so columns drawn above used the
        // previous Y state, which still matches scrollTileY; whole rows entering now use the new Y
        // state.
        int stepY = 0;
        scrollPixelY = Camera.camY - GameCanvas.halfHeightFixed >> 8;
        // The top edge is held at map row 0, so the view never scrolls above the map.
        if (scrollPixelY < 0) {
            scrollPixelY = 0;
        }
        subTileY += scrollPixelY - lastScrollPixelY;
        lastScrollPixelY = scrollPixelY;
        if (subTileY >= 12) {
            stepY = subTileY / 12;
            if (stepY > viewTilesY) {
                stepY = viewTilesY;
            }
            scrollTileY += stepY;
            if (scrollTileY >= viewTilesY) {
                int wrappedY = scrollTileY;
                scrollTileY %= viewTilesY;
                drawTiles(0, wrappedY - stepY, viewTilesX, viewTilesY - wrappedY + stepY);
                drawTiles(0, 0, viewTilesX, -viewTilesY + wrappedY);
            } else {
                drawTiles(0, scrollTileY - stepY, viewTilesX, stepY);
            }
            subTileY %= 12;
        } else if (subTileY < 0) {
            stepY = (subTileY + 1) / 12 - 1;
            if (stepY < -viewTilesY) {
                stepY = -viewTilesY;
            }
            scrollTileY += stepY;
            if (scrollTileY < 0) {
                int wrappedY = scrollTileY;
                scrollTileY = (scrollTileY + (viewTilesY << 2)) % viewTilesY;
                drawTiles(0, 0, viewTilesX, -stepY + wrappedY);
                drawTiles(0, viewTilesY + wrappedY, viewTilesX, -wrappedY);
            } else {
                drawTiles(0, scrollTileY, viewTilesX, -stepY);
            }
            subTileY = 12 - -subTileY % 12;
            subTileY %= 12;
        }
        // The screen edge falls at buffer pixel scrollTileX * 12 + subTileX, so the buffer is
        // shifted that far; seamX is where its right edge lands. E.g. bufferWidth 192, scrollTileX
        // 5, subTileX 3 gives dx -63 and seamX 129, so screen pixels 0..128 show buffer pixels
        // 63..191.
        int dx = -scrollTileX * 12 - subTileX;
        int seamX = dx + bufferWidth;
        int dy = -scrollTileY * 12 - subTileY;
        int seamY = dy + bufferHeight;
        // Four clipped copies fill the quadrants split by the seams, so the wrapped ring shows as
        // one continuous image.
        g.setClip(0, 0, seamX, seamY);
        g.drawImage(buffer, dx, dy, 0);
        g.setClip(seamX, 0, GameCanvas.screenWidth - seamX, seamY);
        g.drawImage(buffer, seamX, dy, 0);
        g.setClip(0, seamY, seamX, GameCanvas.screenHeight - seamY);
        g.drawImage(buffer, dx, seamY, 0);
        g.setClip(seamX, seamY, GameCanvas.screenWidth - seamX, GameCanvas.screenHeight - seamY);
        g.drawImage(buffer, seamX, seamY, 0);
    }

    /**
     * Redraws buffer cells x..x+w-1 by y..y+h-1, and draws nothing when w or h is zero or less;
     * each cell's wrapped distance from the screen-edge cell (scrollTileX, scrollTileY) is added
     * to the screen's first map tile to find the map tile it shows.
     */
    private static void drawTiles(int x, int y, int w, int h) {
        for (int i = y; i < y + h; i++) {
            for (int j = x; j < x + w; j++) {
                int ty = i - scrollTileY;
                if (ty < 0) {
                    ty = viewTilesY + ty;
                }
                int tx = j - scrollTileX;
                if (tx < 0) {
                    tx = viewTilesX + tx;
                }
                int tileValue = tileGrid[(scrollPixelX / 12 + tx) * mapHeight + (scrollPixelY / 12 + ty)];
                int pixelX = j * 12;
                int pixelY = i * 12;

                // Clipping to the cell and shifting the sheet in images[5] left by id * 12 shows
                // only the 12 by 12 area that starts at x = id * 12.
                bufferGraphics.setClip(pixelX, pixelY, 12, 12);
                int draw = tileValue;
                if (tileValue < 0) {
                    // empty cells get a random background tile
                    int roll = GameEngine.randomInt(100);

                    if (roll <= 3) {
                        draw = 25;
                    } else if (roll <= 8) {
                        draw = 13;
                    } else if (roll <= 16) {
                        draw = 12;
                    } else {
                        draw = 33;
                    }
                    bufferGraphics.drawImage(ResourceLoader.images[5], pixelX - (draw & 0xFF) * 12, pixelY, 0);
                }
                bufferGraphics.drawImage(ResourceLoader.images[5], pixelX - (draw & 0xFF) * 12, pixelY, 0);
            }
        }
    }

    /**
     * Rebuilds the given section from the resource named by ResourceLoader.mapName; loaded stays
     * false throughout. Read errors are swallowed, and the steps after the try still run with
     * whatever was read.
     */
    public static final void loadLevel(int section) {
        loaded = false;
        for (int r = 0; r < 8192; r++) {
            tileGrid[r] = -1;
        }
        Sprite.releaseAllExceptPlayer();
        ResourceLoader.unloadUnused();
        System.gc();

        // The old buffer is released before the repaint and the image reset, so its memory can be
        // reclaimed before new images are acquired.
        bufferGraphics = null;
        buffer = null;
        ResourceLoader.resetImageRefs();

        System.gc();
        Thread.yield();
        GameCanvas2.instance.repaint();
        GameCanvas2.instance.serviceRepaints();
        try {
            String path = "/" + ResourceLoader.mapName + ".map";

            DataInputStream stream = new DataInputStream(HappyFeet.instance.getClass().getResourceAsStream(path));

            stream.readShort();
            stream.readShort();

            // A value of 4 starts the player facing -1 and any other value 1; the animation chosen
            // further down follows this choice.
            if (stream.readByte() == 4) {
                PlayerController.player.direction = -1;
            } else {
                PlayerController.player.direction = 1;
            }
            stream.readByte();
            stream.readShort();
            short sectionCount = stream.readShort();

            // Sections follow one another, so every earlier section is read through to reach the
            // requested one, and the loop stops right after it.
            for (int i = 0; i < sectionCount; i++) {
                System.gc();
                mapWidth = stream.readShort();
                mapHeight = stream.readShort();
                stream.readShort();
                stream.readShort();
                Camera.direction = (byte) stream.readShort();
                Camera.step = GameEngine.scaleToScreen(stream.readShort() << 8);
                int objectsInSection = stream.readShort();
                int currentGridIndex = 0;
                // Counts bytes, not runs, which is why p advances by 2 for each two-byte run.
                int tilePairs = stream.readShort();
                // run-length encoded tiles: (count, tile id + 2) pairs
                for (int p = 0; p < tilePairs; p += 2) {
                    int repeatCount = stream.readByte();
                    byte tileID = (byte) (stream.readByte() - 2);
                    // The count is an unsigned byte, so -128..-1 read back as 128..255; each
                    // section writes from index 0, so the requested section, decoded last,
                    // overwrites earlier sections in the cells it covers.
                    if (repeatCount < 0) {
                        repeatCount = 256 + repeatCount;
                    }
                    for (int t = 0; t < repeatCount; t++) {
                        tileGrid[currentGridIndex + t] = tileID;
                    }
                    currentGridIndex += repeatCount;
                }
                System.gc();
                // Every object record is read to keep the stream in step, but only those in the
                // requested section are spawned, with pixel positions turned into fixed point by
                // << 8 before scaling.
                for (int o = 0; o < objectsInSection; o++) {
                    byte type = stream.readByte();
                    int x = stream.readShort();
                    int y = stream.readShort();
                    byte dir = stream.readByte();
                    byte state = stream.readByte();
                    int arg0 = stream.readShort();
                    int arg1 = stream.readShort();

                    switch (type) {
                        case 1:
                        case 3:
                        case -5:
                        case -4:
                        case 20:
                        case 26:
                            break;

                        default:
                            if (i == section) {
                                Sprite.spawn(type, GameEngine.scaleToScreen(x << 8), GameEngine.scaleToScreen(y << 8), dir, state, arg0, arg1);
                            }
                            break;
                    }

                }

                System.gc();
                if (i == section) {

                    break;
                }
            }
            System.gc();
            stream.close();

        } catch (Exception e) {
        }

        // Bounds keep the camera centre half a screen inside the map edges, in fixed point; e.g.
        // mapWidth 100 and halfWidth 120 give maxX = (1200 - 120) << 8.
        Camera.minX = GameCanvas.halfWidth << 8;
        Camera.minY = GameCanvas.halfHeight << 8;
        Camera.maxX = -GameCanvas.halfWidth + mapWidth * 12 << 8;
        Camera.maxY = -GameCanvas.halfHeight + mapHeight * 12 << 8;

        Camera.camX = PlayerController.player.posX;
        Camera.camY = PlayerController.player.posY;

        Camera.snapTo(PlayerController.player.posX, PlayerController.player.posY);

        PlayerController.player.flags = 30;
        PlayerController.setState(0);
        PlayerController.setAnimation(PlayerController.player.direction == -1 ? 5 : 0);
        PlayerController.player.accelX = 0;
        PlayerController.player.accelY = 0;
        PlayerController.player.velX = 0;
        PlayerController.player.velY = 0;

        currentSection = section;

        System.gc();

        // Images are acquired one at a time with a collection between them, and the buffer is
        // created only after them and the level data.
        ResourceLoader.acquireImage(3);
        System.gc();
        ResourceLoader.acquireImage(0);
        System.out.println("got here?");
        System.gc();
        ResourceLoader.acquireImage(5);
        System.gc();
        buffer = Image.createImage(bufferWidth, bufferHeight);
        System.gc();
        bufferGraphics = buffer.getGraphics();
        System.gc();
        // Each position starts equal to its last value, so the first draw sees no movement;
        // scrollTile 0 puts buffer cell 0 at the screen edge before the full redraw below fills
        // every cell.
        scrollPixelX = lastScrollPixelX = Camera.camX - GameCanvas.halfWidthFixed >> 8;
        scrollPixelY = lastScrollPixelY = Camera.camY - GameCanvas.halfHeightFixed >> 8;
        subTileX = (Camera.camX - GameCanvas.halfWidthFixed >> 8) % 12;
        subTileY = (Camera.camY - GameCanvas.halfHeightFixed >> 8) % 12;
        scrollTileX = scrollTileY = 0;

        drawTiles(0, 0, viewTilesX, viewTilesY);
        System.gc();
        // Set last, so draw runs only once the grid, buffer and bufferGraphics match.
        loaded = true;
    }

    /**
     * Marks the map unloaded first; in this class only loadLevel sets loaded back to true.
     */
    public static final void loadMap(String levelName) {
        loaded = false;
        System.out.println("Loading Map '" + levelName + "'");
        GameProgress.resetRound();
        ResourceLoader.loadLevel(levelName);
    }

    /**
     * Returns -1 for cells outside the map: with ty in range, the index is negative only when tx <
     * 0 and past the end only when tx >= mapWidth. E.g. mapHeight 20 and cell (3, 5) read index
     * 65.
     */
    public static final int tileAt(int tx, int ty) {
        int index = tx * mapHeight + ty;
        if (ty < 0 || ty >= mapHeight || index < 0 || index >= mapWidth * mapHeight) {
            return -1;
        }
        return tileGrid[index];
    }

    /**
     * Drops the 8 fraction bits and divides by 12 to find the tile. Solid ids give 0, 1 or 12;
     * slope ids give 2 to 11 or 13 to 15, which select a table row; anything else, including empty
     * and out-of-map cells, gives -1.
     */
    public static final int tileKind(int worldX, int worldY) {
        int tile = tileAt((worldX >> 8) / 12, (worldY >> 8) / 12);

        if (tile >= 10 && tile <= 11) {
            return 0;
        }
        if (tile == 14) {
            return 0;
        }
        if (tile >= 20 && tile <= 22) {
            return 0;
        }

        if (tile >= 15 && tile <= 19) {
            return 0;
        }
        if (tile == 37) {
            return 0;
        }

        if (tile == 61 || tile == 62) {
            return 0;
        }
        if (tile == 0 || tile == 45) {
            return 2;
        }
        if (tile == 1 || tile == 56) {
            return 3;
        }
        if (tile == 2 || tile == 49) {
            return 4;
        }
        if (tile == 3 || tile == 50) {
            return 5;
        }
        if (tile == 4 || tile == 51) {
            return 6;
        }
        if (tile == 5 || tile == 52) {
            return 8;
        }
        if (tile == 6 || tile == 53) {
            return 7;
        }
        if (tile == 7 || tile == 58) {
            return 9;
        }
        if (tile == 8 || tile == 59) {
            return 10;
        }
        if (tile == 9 || tile == 60) {
            return 11;
        }
        if (tile >= 23 && tile <= 24) {
            return 1;
        }
        if (tile == 26) {
            return 1;
        }
        if (tile == 32) {
            return 12;
        }
        if (tile >= 34 && tile <= 35) {
            return 12;
        }
        if (tile == 28) {
            return 13;
        }
        if (tile == 31) {
            return 15;
        }

        if (tile == 27) {
            return 14;
        }
        if (tile >= 29 && tile <= 30) {
            return 14;
        }

        return -1;
    }

    /**
     * Kinds 0, 1 and 12 block the whole tile; other kinds block only points at or below a surface
     * line inside the tile.
     */
    public static final boolean isBlocked(int worldX, int worldY) {
        int kind = tileKind(worldX, worldY);
        if (kind == -1) {
            return false;
        }

        if (kind == 0) {
            return true;
        }
        if (kind == 1) {
            return true;
        }
        if (kind == 12) {
            return true;
        }

        // The slope angle comes from the kind's vector with X negated, and the height is sampled
        // at worldX % 3072, the position inside the tile, since 3072 is 12 pixels in fixed point.
        int slopeAngle = GameEngine.angle(-tileSlopeX[kind], tileSlopeY[kind]);
        int surfaceY = GameEngine.sampleCurve(slopeAngle, worldX % 3072);
        // The surface lies tileOffsets[kind] pixels plus the sampled height below the tile's top;
        // e.g. kind 8 starts 12 pixels, or 3072 units, down.
        int tileOffset = (tileOffsets[kind] << 8) + surfaceY;
        // Top of the containing tile in pixels; e.g. worldY >> 8 = 30 gives 24.
        int worldTileTop = (worldY >> 8) / 12 * 12;

        if (worldY >= (worldTileTop << 8) + tileOffset) {
            return true;
        }

        return false;
    }

    static {
        tileOffsets[0] = 0;
        tileSlopeX[0] = 0;
        tileSlopeY[0] = -256;
        tileOffsets[1] = 0;
        tileSlopeX[1] = 256;
        tileSlopeY[1] = 0;
        tileOffsets[2] = 0;
        tileSlopeX[2] = 228;
        tileSlopeY[2] = -114;
        tileOffsets[3] = -12;
        tileSlopeX[3] = 228;
        tileSlopeY[3] = -114;
        tileOffsets[4] = 0;
        tileSlopeX[4] = 181;
        tileSlopeY[4] = -181;
        tileOffsets[5] = 0;
        tileSlopeX[5] = 114;
        tileSlopeY[5] = -228;
        tileOffsets[6] = 8;
        tileSlopeX[6] = 114;
        tileSlopeY[6] = -228;
        tileOffsets[7] = 8;
        tileSlopeX[7] = -114;
        tileSlopeY[7] = -228;
        tileOffsets[8] = 12;
        tileSlopeX[8] = -114;
        tileSlopeY[8] = -228;
        tileOffsets[9] = 12;
        tileSlopeX[9] = -181;
        tileSlopeY[9] = -181;
        tileOffsets[10] = 24;
        tileSlopeX[10] = -228;
        tileSlopeY[10] = -114;
        tileOffsets[11] = 12;
        tileSlopeX[11] = -228;
        tileSlopeY[11] = -114;
        tileOffsets[12] = 0;
        tileSlopeX[12] = -256;
        tileSlopeY[12] = 0;
        tileOffsets[13] = 0;
        tileSlopeX[13] = -181;
        tileSlopeY[13] = 181;
        tileOffsets[14] = 0;
        tileSlopeX[14] = 0;
        tileSlopeY[14] = 256;
        tileOffsets[15] = 0;
        tileSlopeX[15] = 181;
        tileSlopeY[15] = 181;
    }
}
