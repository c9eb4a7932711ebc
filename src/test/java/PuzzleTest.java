import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PuzzleTest
{
    /** The shortest solution of puzzle 0, its par. */
    static final String PUZZLE_0 = "DRUR";

    @Test
    public void solvingTheFirstPuzzleInParSavesItsResult() throws Exception
    {
        Phone phone = Phone.startNew();
        // Sub-state 6 follows the solve; gameState 11 is awaited next so that the save has been
        // written before it is read.
        phone.title(1).readStory().startStage(0).play(PUZZLE_0).await("subState", Integer.valueOf(6));
        phone.await("gameState", Integer.valueOf(11));
        // Puzzle 0's flags are the first two bytes of the record, high byte first.
        byte[] saved = Phone.record("DC");
        // unlocked, attempted, solved and within par, best count 4
        assertEquals(0x1B04, (saved[0] & 255) << 8 | saved[1] & 255);
    }
}
