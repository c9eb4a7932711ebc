/*
 * Starts with seven bonus stars and the sixth story unread, reads that story, and follows the
 * summary into the final sequence. The sequence must end on the map with the journey completed,
 * and after the right soft key HIGHSCORE byte 12 must hold it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FinalSequenceTest
{
    @Test
    public void sevenStarsOpenTheFinalSequenceWhichCompletesTheJourney() throws Exception
    {
        Phone phone = Phone.startWith(Phone.progress(5, false, 11, 0x1F18, 16, 0x1F15, 19, 0x1F0C,
                24, 0x1F1E, 28, 0x1F26, 34, 0x1F1A, 39, 0x1F1C), Phone.highScore(0, 6, false, false, 7));
        phone.title(0).readStory().await("screenState", Integer.valueOf(60));
        Phone.until("the summary ready", () -> phone.getInt("subTicks") > 21);
        phone.press(Phone.SELECT).await("screenState", Integer.valueOf(70)).await("subState", Integer.valueOf(2));
        // Select is pressed until the sequence is left, however many pages it has.
        while (phone.getInt("screenState") == 70)
        {
            phone.press(Phone.SELECT);
        }
        phone.await("screenState", Integer.valueOf(101)).await("phase", Integer.valueOf(3));
        assertEquals(true, phone.get("completed"));
        phone.press(Phone.RIGHT_SOFT);
        Phone.until("the journey saved as completed", () -> Phone.record("HIGHSCORE")[12] == 1);
    }
}
