/*
 * Draws the game's graphics on a MIDP canvas: it loads PNG resources, paints the 12-column tile
 * map into an off-screen buffer, and paints the player and other sprites. drawTileLayer keeps a
 * per-cell cache of drawn tile types so only changed cells are redrawn, and resetBuffers clears
 * that cache and the sprite list so the next pass starts fresh. Each sprite or tile cell is picked
 * by clipping to one cell and offsetting the whole sheet, so a cell's index becomes a negative
 * draw position. loadImages must run before drawSprite or drawSprites, and loadTileset before
 * drawTileLayer.
 */
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteRenderer {

    private DraculaCanvas game;

    /**
     * Sprites painted by drawSprites in insertion order; resetBuffers empties it.
     */
    protected Vector sprites = new Vector();

    /**
     * Rebound to the passed image by drawTileLayer and resetBuffers, so it follows whichever
     * buffer was passed last.
     */
    private Graphics bufferGraphics;

    private Image tilesetImage = null;
    private Image playerImage = null;
    private Image hunterImage = null;
    private Image dogImage = null;
    private Image wraithImage = null;
    private Image bossImage = null;
    private Image stuffImage = null;
    private Image swordImage = null;

    private Random random = new Random();

    // A cache of the tile types currently drawn in the buffer
    private int[][] tileCache;

    // CONSTRUCTOR
    public SpriteRenderer(DraculaCanvas game, Image bufferImg) {

        this.game = game;
        bufferGraphics = bufferImg.getGraphics();

        // Twelve columns by visibleRows. -1 matches no tile type, so the first drawTileLayer call
        // redraws every cell.
        tileCache = new int[12][game.visibleRows];
        for (int i = 0; i < 12; i++)
            for (int j = 0; j < game.visibleRows; j++)
                tileCache[i][j] = -1;
    }

    protected final void loadImages() {
        playerImage = loadImage("player.png");
        stuffImage = loadImage("stuff.png");
        hunterImage = loadImage("enemy_hunter.png");
        dogImage = loadImage("enemy_dog.png");
        wraithImage = loadImage("enemy_wraith.png");
        bossImage = loadImage("boss_jvh.png");
        swordImage = loadImage("sword.png");
    }

    protected final void loadTileset(String path) {
        tilesetImage = loadImage(path);
    }

    /**
     * Reads the resource twice: a byte-at-a-time pass to size the array, then a second stream read
     * into that array. Any exception is swallowed, leaving the result null.
     */
    protected final Image loadImage(String path) {
        int length, totalLength, c;
        length = totalLength = c = 0;
        byte data[] = null;
        Image temp = null;
        InputStream in = getClass().getResourceAsStream("/" + path);

        // get the length
        while (c != -1) {
            try {
                // length is also bumped on the final read that returns -1, so a 100-byte resource
                // yields 101.
                c = in.read();
                length++;
            } catch (Exception e) {
            }

        }
        try {
            in.close();
        } catch (Exception e) {
        }

        // actually read it in
        totalLength = length;
        data = new byte[totalLength];
        try {
            in = getClass().getResourceAsStream("/" + path);
            // The byte count returned here, not the array size, bounds the image data, so the
            // spare slot is ignored.
            length = in.read(data);
            in.close();
            temp = Image.createImage(data, 0, length);
        } catch (Exception e) {
        }

        data = null;
        System.gc();
        return temp;
    }

    // Draw a PLAYER SPRITE
    protected final void drawSprite(Sprite s, Graphics g) {

        // A flipped sprite shifts the sheet up 32 pixels so the clip shows the sheet's second
        // 32-pixel row.
        int sy = s.flipped ? -32 : 0;

        // The 32 by 32 clip starts 8 pixels left of the sprite's x.
        int sx = s.x - 8;
        g.setClip(sx, s.y, 32, 32);

        // Flying draws regardless of bossDefeated; otherwise nothing is drawn once bossDefeated is
        // set.
        if (game.flying) {
            // The flying form uses 16 by 16 cells (frame << 4) inside a smaller clip.
            g.setClip(s.x, s.y + 8, 16, 16);
            // Cells are counted from sheet pixel 384; frame 2 draws at s.x - 416, so the clip
            // shows sheet pixels 416 to 431.
            g.drawImage(playerImage, s.x - 384 - (s.frame << 4), s.y + 8,
                    Graphics.TOP | Graphics.LEFT);

        } else if (!game.bossDefeated) {

            // The falling pose takes precedence over every state value.
            if (game.falling) {
                // Each pose is a base offset plus frame << 5; frame 1 here draws at sx - 320,
                // exposing sheet pixels 320 to 351.
                g.drawImage(playerImage, sx - 288 - (s.frame << 5), s.y + sy,
                        Graphics.TOP | Graphics.LEFT);

            } else if (s.state == 0) {
                g.drawImage(playerImage, sx - (s.frame << 5), s.y + sy, Graphics.TOP | Graphics.LEFT);

            } else if (s.state == 18) {
                g.drawImage(playerImage, sx - 288 - (s.frame << 5), s.y + sy,
                        Graphics.TOP | Graphics.LEFT);

            } else if (s.state == 2) {
                // State 2 ignores flipped and always uses the top row.
                g.drawImage(playerImage, sx - 96 - (s.frame << 5), s.y, Graphics.TOP | Graphics.LEFT);

            } else if (s.state == 1) {
                // States 1 and 6 to 8 always show the second row, whatever flipped holds.
                g.drawImage(playerImage, sx - 96 - (s.frame << 5), s.y - 32, Graphics.TOP
                        | Graphics.LEFT);

            } else if (s.state == 6 || s.state == 7 || s.state == 8) {
                g.drawImage(playerImage, sx - 384 - (s.frame << 5), s.y - 32,
                        Graphics.TOP | Graphics.LEFT);

            } else if (s.state == 3) {
                // State 3 ignores frame: phase below 12 shows the cell at 256, from 12 up to 13
                // the cell at 224, and 13 or more the cell at 192.
                if (s.phase < 12)
                    g.drawImage(playerImage, sx - 256, s.y + sy, Graphics.TOP | Graphics.LEFT);
                else if (s.phase < 13)
                    g.drawImage(playerImage, sx - 224, s.y + sy, Graphics.TOP | Graphics.LEFT);
                else
                    g.drawImage(playerImage, sx - 192, s.y + sy, Graphics.TOP | Graphics.LEFT);

            } else if (s.state == 16) {
                g.drawImage(playerImage, sx - 432 - (s.frame << 5), s.y, Graphics.TOP
                        | Graphics.LEFT);
            } else if (s.state == 9) {
                // States not tested in this chain leave the sprite undrawn.
                g.drawImage(playerImage, sx - 288 - (s.frame << 5), s.y + sy, Graphics.TOP
                        | Graphics.LEFT);
            }

        }
    }

    /**
     * Simple random number generator
     */
    protected final int randomInt(int nMax) {
        // Folds negatives: nextInt -7 with nMax 5 gives -7 % 5 = -2, returned as 2, so results
        // fall in 0 to nMax - 1. nMax must not be zero.
        int nRnd = random.nextInt();
        if (nRnd < 0)
            return 0 - (nRnd % nMax);
        return nRnd % nMax;
    }

    /**
     * Draw the Tile map used to represent the current level
     */

    protected final void drawTileLayer(int tileSize, int scrollX, int scrollY, Image buffer) {

        // Rebinds bufferGraphics to the given buffer on every call.
        bufferGraphics = buffer.getGraphics();
        // scrollY is a pixel offset over 16-pixel tiles. scrollY 40 gives 40 >> 4 = 2, minus 1, so
        // screen row 0 shows map row 1.
        for (int column = 0; column < 12; column++)
            for (int row = 0; row < game.visibleRows; row++) {

                // Dont worry about cahcing or rendering the tilemap if we are off the edge
                if (row + (scrollY >> 4) - 1 >= 0 && row + (scrollY >> 4) - 1 < 16
                        && game.tileMap[column][row + (scrollY >> 4) - 1] != -1) {

                    // Check if the tile is cahced. ie no need to render if it is
                    if (tileCache[column][row] != game.tileTypes[game.tileMap[column][row + (scrollY >> 4) - 1]][0]) {

                        // The cache holds the tile type, not the map index, so two map entries
                        // sharing a type count as unchanged and are not redrawn.
                        tileCache[column][row] = game.tileTypes[game.tileMap[column][row + (scrollY >> 4) - 1]][0];
                        // Positions are column << 4 and row << 4, fixed 16-pixel steps regardless
                        // of tileSize.
                        bufferGraphics.setClip(column << 4, row << 4, tileSize, tileSize);
                        // Types 37 and 38 are solid colour fills; any type above 38 updates the
                        // clip and the cache but draws nothing.
                        if (tileCache[column][row] >= 37) {
                            if (tileCache[column][row] == 37) {
                                bufferGraphics.setColor(160, 244, 255); // light blue
                                bufferGraphics.fillRect((column) << 4, row << 4, tileSize, tileSize);
                            } else if (tileCache[column][row] == 38) {
                                bufferGraphics.setColor(16, 16, 128); // darker blue
                                bufferGraphics.fillRect((column) << 4, row << 4, tileSize, tileSize);
                            }
                        } else {
                            // 10 is the first tile on the tilemap that should be drawn full length
                            if (tileCache[column][row] >= 10) {
                                bufferGraphics.drawImage(tilesetImage, column << 4, row << 4, Graphics.TOP | Graphics.LEFT);
                            } else {
                                // Types below 10 shift the tileset left by type * 16: type 3 in
                                // column 2 draws at 32 - 48 = -16, so the clip at 32 shows tileset
                                // pixels 48 to 63.
                                bufferGraphics.drawImage(tilesetImage, (column << 4)
                                        - (game.tileTypes[game.tileMap[column][row + (scrollY >> 4) - 1]][0] << 4), row << 4,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
            }
    }

    protected final void drawSprites(Graphics g) {
        Enumeration i = sprites.elements();
        Sprite s;
        while (i.hasMoreElements()) {
            s = (Sprite) i.nextElement();

            // Sprites with zero or negative width are skipped.
            if ((s.width > 0)) {

                // Types 10 and 11 use the hunter sheet with the sword image, 14 to 18 the boss
                // sheet with the sword, 12 and 13 their own sheets, and above 18 the stuff sheet;
                // types below 10 are not painted here.
                if ((s.type == 10) || (s.type == 11))
                    s.paint(g, hunterImage, swordImage);
                else if (s.type == 12)
                    s.paint(g, dogImage, null);
                else if (s.type == 13)
                    s.paint(g, wraithImage, null);
                else if ((s.type >= 14) && (s.type <= 18))
                    s.paint(g, bossImage, swordImage);
                else if (s.type > 18)
                    s.paint(g, stuffImage, null);
            }

        }
    }

    protected final void resetBuffers(Image bufferImg) {
        bufferGraphics = bufferImg.getGraphics();
        // Setting every cache cell to -1 forces the next drawTileLayer to redraw all cells.
        for (int i = 0; i < 12; i++) {
            for (int j = 0; j < game.visibleRows; j++)
                tileCache[i][j] = -1;
        }
        sprites.removeAllElements();
        System.gc();
    }

}
