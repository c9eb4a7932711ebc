/*
 * Solves level 6's last stage within par twice from the same saves. The first solve shows the
 * ending screen, which select leaves for the title; the second must reach the title without ever
 * showing it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class EndingTest
{
    /** The shortest solution of puzzle 49, the last of level 6: its par, 44. */
    static final String PUZZLE_49 = "DUDLLDURRURUUDDLDLLULLDLDURURRUULLLDURRRDDDR";

    /** From the title, walks the map from level 0 to level 6 and plays its last stage. */
    private static void playTheLastStage(Phone phone) throws Exception
    {
        phone.title(0).map();
        // path[level - 1] moves the map onto level, and awaiting phase 0 keeps the next press from
        // landing mid-move.
        int[] path = {Phone.UP, Phone.RIGHT, Phone.UP, Phone.UP, Phone.RIGHT, Phone.RIGHT};
        for (int level = 1; level <= 6; level++)
        {
            phone.press(path[level - 1]).await("levelIndex", Integer.valueOf(level)).await("phase", Integer.valueOf(0));
        }
        phone.startStage(4).play(PUZZLE_49);
    }

    @Test
    public void theEndingShowsOnceThenTheTitle() throws Exception
    {
        Phone phone = Phone.startWith(Phone.progress(6, true, 45, 0x1B16, 46, 0x1B15, 47, 0x1B23, 48, 0x1B14),
                Phone.highScore(0, 6, true, true, 8));
        playTheLastStage(phone);
        phone.await("screenState", Integer.valueOf(50));
        phone.press(Phone.SELECT).await("screenState", Integer.valueOf(2));

        playTheLastStage(phone);
        // The check runs on every poll, so a single glimpse of screen 50 fails the run.
        Phone.until("the title", () ->
        {
            assertNotEquals(50, phone.getInt("screenState"));
            return phone.getInt("screenState") == 2;
        });
        assertEquals(2, phone.getInt("gameState"));
    }
}
