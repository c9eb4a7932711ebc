/*
 * Loads all level data from the resource once at construction, then decodes one level at a time
 * into a 7x7 tile grid. loadLevel trims the grid to its real size, places the player and spawns
 * walkers into PuzzleCanvas statics, counts pickups and centres the board. render draws the grid
 * as a small coloured minimap, and tileAt lets a walker look up tiles relative to its own
 * position. The constructor must run before loadLevel, and loadLevel before render or tileAt.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

final class TileMap
{
    // tile map
    public int offsetX;
    public int offsetY;
    public int cols;
    public int rows;
    public int enemyCount;
    public int pickupCount;
    public int par;
    /**
     * The array is always indexed as y * 7 + x, even when loadLevel shrinks cols or rows, so the
     * row stride stays 7.
     */
    public int[] tiles = new int[49]; // 7 cols x 7 rows



    private int dataSize = 5000;
    /**
     * Holds every level record back to back, 100 bytes per level.
     */
    private byte[] mapData = new byte[dataSize];

    private int screenWidth = 240;
    private int screenHeight = 300;

    TileMap(int w, int h)
    {
        for (int i = 0; i < 49; i++)
        {
            tiles[i] = 0;
        }

        try
        {
            // read level resource data
            DataInputStream dis = new DataInputStream(this.getClass().
                    getResourceAsStream("m"));
            for (int i = 0; i < 4; i++)
            {
                dis.read();           // skip file header
            }
            // Reads the 5000 bytes after the 4-byte header; at 100 bytes per level, that covers
            // level indices 0 to 49.
            dis.readFully(mapData, 0, dataSize);
            dis.close();
        }
        catch (Exception e)
        {
        }
    }

    // extract level from byte data
    public final void loadLevel(int level)
    {
        int[] ltiles = new int[49];
        // Each level record is 49 two-byte tile words followed by one par word.
        int ptr = level * 100;

        cols = 7;
        rows = 7;
        enemyCount = 0;
        pickupCount = 0;
        int i = 0;

        for (i = 0; i < 49; i++)
        {
            // The bytes are little-endian, and the short cast sign-extends the value, so 0xFFFF
            // reads as -1, the grid end marker.
            ltiles[i] = (short)(
                    ( (mapData[ptr + (i << 1) + 1] & 0xff) << 8) |
                    (mapData[ptr + (i << 1)] & 0xff)
                    );
        }
        // The loop leaves i at 49 here, so par comes from bytes 98 and 99 of the record.
        par = (short) ( ( (mapData[ptr + (i << 1) + 1] & 0xff) << 8) |
                             (mapData[ptr + (i << 1)] & 0xff));
        for (int y = 0; y < rows; y++)
        {
            // Rows end at the first row whose column 0 holds -1.
            if (ltiles[y * 7] == -1)
            {
                rows = y;
                break;
            }
            for (int x = 0; x < cols; x++)
            {
                // This checks row 0 only, so the first row sets the width and every later row
                // reuses the smaller cols.
                if (ltiles[x] == -1)
                {
                    cols = x;
                    break;
                }

                // Bit 8 marks the player start, and x << 5 converts the tile index to pixels for
                // 32-pixel tiles.
                if ( (ltiles[y * 7 + x] & 256) != 0)
                {
                    PuzzleCanvas.player.x = x << 5;
                    PuzzleCanvas.player.y = y << 5;
                    PuzzleCanvas.player.nextDirection = 0;
                    PuzzleCanvas.player.direction = 0;
                }

                // The & 0xFFFF undoes the sign extension. Bits 9 to 15 each spawn a walker whose
                // direction is the bit position plus one; for example, 0x0600 >> 9 = 3 gives one
                // walker moving up (1) and one moving down (2).
                int directionBits = (ltiles[y * 7 + x] & 0xFFFF) >> 9;
                int direction = 0;
                while (directionBits != 0)
                {
                    direction ++;
                    if ( (directionBits & 1) != 0)
                    {
                        PuzzleCanvas.enemies[enemyCount] = new Walker();

                        PuzzleCanvas.enemies[enemyCount].x = x << 5;
                        PuzzleCanvas.enemies[enemyCount].y = y << 5;
                        PuzzleCanvas.enemies[enemyCount].nextDirection = direction;
                        PuzzleCanvas.enemies[enemyCount].direction = direction;
                        enemyCount ++;

                    }
                    directionBits >>= 1;
                }

                // Only the low 8 bits stay as the tile; bit 5 (32) counts toward pickupCount.
                tiles[y * 7 + x] = ltiles[y * 7 + x] & 255;

                if ( (tiles[y * 7 + x] & 32) != 0)
                {
                    pickupCount ++;
                }
            }
        }

        // Centres the board on a 240x300 screen; for example, 5 cols gives (240 - 160) / 2 = 40.
        offsetX = (screenWidth - (cols << 5)) / 2;
        offsetY = (screenHeight - (rows << 5)) / 2;

    }

    // display the map to graphics
    public final void render(Graphics g)
    {
        for (int y = 0; y < rows; y++)
        {
            for (int x = 0; x < cols; x++)
            {
                // The low five bits choose the background colour. Values 17 to 31 match no case
                // and keep whatever colour was set last.
                int t = (tiles[y * 7 + x]) & 31;
                // Each tile becomes an 8-pixel minimap cell; the offset is divided by 8, and the
                // map sits 69 pixels in from the right edge, 41 pixels from the top.
                int xx = (x << 3) + (offsetX / 8) + screenWidth - 69;
                int yy = (y << 3) + (offsetY / 8) + 41;

                // draw background block
                switch (t)
                {
                    case 0:
                        g.setColor(183, 144, 56);
                        break;
                    case 1:
                    case 2:
                    case 3:
                        g.setColor(146, 146, 146);
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        g.setColor(195, 197, 86);
                        break;
                    case 9:
                        g.setColor(226, 236, 235);
                        break;
                    case 10:
                        g.setColor(106, 89, 79);
                        break;
                    case 11:
                        g.setColor(0, 0, 0);
                        break;
                    case 12:
                    case 13:
                        g.setColor(1, 98, 136);
                        break;
                    case 14:
                    case 15:
                        g.setColor(253, 183, 219);
                        break;
                    case 16:
                        g.setColor(0, 42, 88);
                        break;
                }

                g.fillRect(xx, yy, 8, 8);

                // draw block flagged 0x20
                if ( (tiles[y * 7 + x] & 32) != 0)
                {
                    g.setColor(223, 211, 78);
                    g.fillRect(xx + 1, yy + 1, 4, 4);
                }

            // draw block flagged 0x40
                if ( (tiles[y * 7 + x] & 64) != 0)
                {
                    g.setColor(95, 90, 100);
                    // The bit 64 overlay paints over the background and any bit 32 marker drawn
                    // just before it.
                    g.fillRect(xx, yy, 8, 8);
                    g.setColor(160, 112, 2);
                    g.fillRect(xx + 1, yy + 2, 4, 2);
                }
            }
        }
    }

    public final int tileAt(Walker e, int x, int y)
    {
        // Pixel positions become tiles by dividing by 32, plus the relative offsets. There is no
        // wrapping or bounds check, so results must stay within the 7-wide grid.
        int tx = (e.x / 32 + x);
        int ty = (e.y / 32 + y);
        return tiles[tx + ty * 7];
    }
}
