/*
 * Solving level 0's last stage raises the unlocked count, saves the first level flag, and shows a
 * story before the map opens on level 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelFinishTest
{
    /** The shortest solution of puzzle 2, the last of level 0: its par, 9. */
    static final String PUZZLE_2 = "DDRDRRLLL";

    @Test
    public void solvingALevelsLastStageUnlocksTheNextWithItsStory() throws Exception
    {
        Phone phone = Phone.startWith(Phone.progress(0, true, 0, 0x1B04, 1, 0x1B05),
                Phone.highScore(0, 0, false, false, 0));
        phone.title(0).startStage(2).play(PUZZLE_2);
        phone.await("screenState", Integer.valueOf(40));
        assertEquals(1, phone.getInt("unlockedLevels"));
        // Byte 4 follows the four-byte score and holds the first of the seven level flags.
        assertEquals(1, Phone.record("HIGHSCORE")[4]);
        phone.readStory().map();
        assertEquals(1, phone.getInt("levelIndex"));
    }
}
