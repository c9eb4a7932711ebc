/**
 * Moves an entity 16 pixels per call, wrapping around the board edges. Up and left add the board
 * size minus 16 so the modulo stays non-negative. The return is true when the entity lands on a
 * 32-pixel tile boundary.
 */
final class Walker
{
    public int x = 0;
    public int y = 0;
    public int nextDirection = 0;
    public int direction;

    // move entity 16 pixels
    public final boolean advance()
    {
        int w = (PuzzleCanvas.board.cols << 5);
        int h = (PuzzleCanvas.board.rows << 5);

        switch (direction)
        {
        case 1: // up
            y += h - 16;
            break;
        case 2: // down
            y += 16;
            break;
        case 3: // left
            x += w - 16;
            break;
        case 4: // right
            x += 16;
            break;
        }

        x %= w;
        y %= h;

        return (x % 32 == 0) && (y % 32 == 0);
    }
}
