/*
 * Opens level 2's stage strip. Up at the fork, puzzle 10, must do nothing while its best is over
 * par. Solving it within par lets up reach stage 3, and the left soft key closes the strip with
 * the stage index back at 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageStripTest
{
    /** The shortest solution of puzzle 10, the fork of level 2: its par, 15. */
    static final String PUZZLE_10 = "UDDRDUULURURRRR";

    @Test
    public void theForksUpperBranchOpensOnlyWithinPar() throws Exception
    {
        // Level 2's first stages cleared; its fork (puzzle 10) over par.
        Phone phone = Phone.startWith(Phone.progress(2, true, 8, 0x1A0A, 9, 0x1A14, 10, 0x1A14),
                Phone.highScore(0, 2, false, false, 0));
        phone.title(0).map();
        phone.press(Phone.SELECT).await("phase", Integer.valueOf(3));
        phone.press(Phone.RIGHT).await("phase", Integer.valueOf(3));
        phone.press(Phone.RIGHT).await("phase", Integer.valueOf(3));
        assertEquals(2, phone.getInt("stageIndex"));
        // This press is not awaited, since phase and stage index must stay as they are.
        phone.press(Phone.UP);
        assertEquals(3, phone.getInt("phase"));
        assertEquals(2, phone.getInt("stageIndex"));

        phone.press(Phone.SELECT).await("screenState", Integer.valueOf(12)).play(PUZZLE_10);
        phone.await("screenState", Integer.valueOf(101)).await("phase", Integer.valueOf(3));
        phone.press(Phone.UP).await("phase", Integer.valueOf(3));
        assertEquals(3, phone.getInt("stageIndex"));

        phone.press(Phone.LEFT_SOFT).await("phase", Integer.valueOf(0));
        assertEquals(0, phone.getInt("stageIndex"));
    }
}
