/*
 * Checks puzzle loading and walker steps on the running game's board, and checks that TileMap
 * reads its puzzle resource whole when each read returns at most 100 bytes. The first test loads
 * puzzles 0 and 3, wraps a walker round every edge, and briefly flags one cell to add a walker.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class RulesTest
{
    @Test
    public void boardsAndWalkersFollowThePuzzleRules() throws Exception
    {
        Phone phone = Phone.startNew();
        TileMap board = PuzzleCanvas.board;

        // Puzzle 0: 0xFFFF ends row 0 at column 4 and column 0 at row 3; the grid is centred.
        board.loadLevel(0);
        assertEquals(4, board.cols);
        assertEquals(3, board.rows);
        // These fit 32-pixel cells centred in a 240x300 area: 56 = (240 - 4 * 32) / 2 and 102 =
        // (300 - 3 * 32) / 2.
        assertEquals(56, board.offsetX);
        assertEquals(102, board.offsetY);
        assertEquals(1, board.pickupCount);
        assertEquals(0, board.enemyCount);
        assertEquals(4, board.par);

        // Puzzle 3: a walker going right from (0, 1); a wall below the player's start (2, 2).
        board.loadLevel(3);
        assertEquals(1, board.enemyCount);
        Walker walker = PuzzleCanvas.enemies[0];
        assertEquals(0, walker.x);
        // Coordinates are pixels, 32 to a cell, so cell (0, 1) is x 0, y 32.
        assertEquals(32, walker.y);
        assertEquals(4, walker.direction);
        assertEquals(64, PuzzleCanvas.player.x);
        assertEquals(64, PuzzleCanvas.player.y);
        // An offset of (0, 1) reads the cell below the player.
        assertEquals(11, board.tileAt(PuzzleCanvas.player, 0, 1));

        // Walkers take two half steps a cell and wrap round the 5x5 board's edges.
        walker.x = 128;
        assertFalse(walker.advance());
        assertTrue(walker.advance());
        assertEquals(0, walker.x);
        // Directions 3, 1 and 2 wrap the same way: left from 0 to 128, up from 0 to 128, down from
        // 128 to 0.
        walker.direction = 3;
        walker.advance();
        assertTrue(walker.advance());
        assertEquals(128, walker.x);
        walker.direction = 1;
        walker.y = 0;
        walker.advance();
        assertTrue(walker.advance());
        assertEquals(128, walker.y);
        walker.direction = 2;
        walker.advance();
        assertTrue(walker.advance());
        assertEquals(0, walker.y);

        // The top direction flag, bit 15, on puzzle 0's first cell adds one walker.
        Field mapData = TileMap.class.getDeclaredField("mapData");
        mapData.setAccessible(true);
        byte[] data = (byte[]) mapData.get(board);
        // mapData is the board's own array, so the flag is cleared right after loading to leave
        // later loads of puzzle 0 unchanged.
        data[1] |= (byte) 0x80;
        board.loadLevel(0);
        data[1] &= 0x7F;
        assertEquals(1, board.enemyCount);
    }

    @Test
    public void thePuzzlesLoadWhenTheirResourceArrivesInPieces() throws Exception
    {
        // A class loader of its own TileMap, whose resources hand over at most 100 bytes a read.
        ClassLoader pieces = new ClassLoader(RulesTest.class.getClassLoader())
        {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
            {
                // Only TileMap is defined in this loader; every other class comes from the parent.
                if (!name.equals("TileMap"))
                {
                    return super.loadClass(name, resolve);
                }
                try
                {
                    byte[] code = Files.readAllBytes(Paths.get(getParent().getResource("TileMap.class").toURI()));
                    return defineClass(name, code, 0, code.length);
                }
                catch (Exception e)
                {
                    throw new ClassNotFoundException(name, e);
                }
            }

            @Override
            public InputStream getResourceAsStream(String name)
            {
                return new FilterInputStream(super.getResourceAsStream(name))
                {
                    @Override
                    public int read(byte[] bytes, int offset, int length) throws IOException
                    {
                        // Capping each read at 100 bytes makes the resource arrive over many
                        // reads.
                        return super.read(bytes, offset, Math.min(length, 100));
                    }
                };
            }
        };
        Constructor<?> create = pieces.loadClass("TileMap").getDeclaredConstructor(int.class, int.class);
        create.setAccessible(true);
        Object board = create.newInstance(240, 300);
        Field mapData = board.getClass().getDeclaredField("mapData");
        mapData.setAccessible(true);
        // mapData must equal the resource m less its first four bytes.
        byte[] m = Files.readAllBytes(Paths.get(RulesTest.class.getResource("/m").toURI()));
        assertArrayEquals(Arrays.copyOfRange(m, 4, m.length), (byte[]) mapData.get(board));
    }
}
