import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EighthStarTest
{
    /** The shortest solution of puzzle 19, a bonus puzzle: its par, 12. */
    static final String PUZZLE_19 = "ULLLLUURUDRR";

    @Test
    public void theEighthStarOpensTheFinalSequenceAtOnce() throws Exception
    {
        // Level 3 open up to its second fork (puzzle 18, within par); seven stars elsewhere.
        Phone phone = Phone.startWith(Phone.progress(3, true, 11, 0x1F18, 14, 0x1B11, 15, 0x1A20, 16, 0x1F15,
                17, 0x1A20, 18, 0x1B12, 24, 0x1F1E, 28, 0x1F26, 34, 0x1F1A, 39, 0x1F1C, 43, 0x1F1E),
                Phone.highScore(0, 3, false, false, 7));
        phone.title(0).map();
        phone.press(Phone.SELECT).await("phase", Integer.valueOf(3));
        // Three rights take the strip from stage 1 to stage 4, level 3's second fork.
        for (int i = 0; i < 3; i++)
        {
            phone.press(Phone.RIGHT).await("phase", Integer.valueOf(3));
        }
        assertEquals(4, phone.getInt("stageIndex"));
        // Up takes the fork's upper branch, which is open because puzzle 18 was solved within par.
        phone.press(Phone.UP).await("phase", Integer.valueOf(3));
        phone.press(Phone.SELECT).await("screenState", Integer.valueOf(12)).play(PUZZLE_19);
        // The seventh star was already held, so this bonus solve makes eight and opens screen 70
        // without returning to the map.
        phone.await("screenState", Integer.valueOf(70));
        assertEquals(8, phone.getInt("starsEarned"));
    }
}
