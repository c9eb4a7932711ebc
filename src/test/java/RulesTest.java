import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        assertEquals(56, board.offsetX);
        assertEquals(102, board.offsetY);
        assertEquals(1, board.specialCount);
        assertEquals(0, board.markerCount);
        assertEquals(4, board.bonusTile);

        // Puzzle 3: a walker going right from (0, 1); a wall below the player's start (2, 2).
        board.loadLevel(3);
        assertEquals(1, board.markerCount);
        Walker walker = PuzzleCanvas.enemies[0];
        assertEquals(0, walker.x);
        assertEquals(32, walker.y);
        assertEquals(4, walker.direction);
        assertEquals(64, PuzzleCanvas.player.x);
        assertEquals(64, PuzzleCanvas.player.y);
        assertEquals(11, board.tileAt(PuzzleCanvas.player, 0, 1));

        // Walkers take two half steps a cell and wrap round the 5x5 board's edges.
        walker.x = 128;
        assertFalse(walker.advance());
        assertTrue(walker.advance());
        assertEquals(0, walker.x);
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
    }
}
