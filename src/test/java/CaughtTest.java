import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CaughtTest
{
    @Test
    public void aBlockedStepCountsNoMoveAndAWalkerRestartsThePuzzle() throws Exception
    {
        // Level 0 finished: the map opens on level 1, whose first puzzle (3) has a walker.
        Phone phone = Phone.startWith(Phone.progress(1, true, 0, 0x1B04, 1, 0x1B05, 2, 0x1B09),
                Phone.highScore(0, 1, false, false, 0));
        phone.title(0).startStage(0).await("subState", Integer.valueOf(2));
        // Down runs into the wall below the start cell, so the player stays at y 64 and no move is
        // counted.
        phone.press(Phone.DOWN);
        assertEquals(0, phone.getInt("moveCount"));
        assertEquals(64, PuzzleCanvas.player.y);

        // up, right, then left into the walker coming the other way
        phone.play("URL").await("subState", Integer.valueOf(5));
        // Byte 102 of "DC" becomes 1 once the catch is saved; a new game clears it to 0.
        Phone.until("the catch saved", () -> Phone.record("DC")[102] == 1);
        phone.await("subState", Integer.valueOf(2));
        // The catch restarts the puzzle: no moves counted, and the player is back on its start
        // cell (64, 64).
        assertEquals(0, phone.getInt("moveCount"));
        assertEquals(64, PuzzleCanvas.player.x);
        assertEquals(64, PuzzleCanvas.player.y);
    }
}
