/*
 * With six stars after the sixth story, the summary counts six solved bonus puzzles. Select then
 * returns to the title and marks the summary shown at HIGHSCORE byte 11.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SummaryTest
{
    @Test
    public void sixStarsAfterTheSixthStoryLeadBackToTheTitle() throws Exception
    {
        // Six levels finished, the sixth story unread, six bonus stars.
        Phone phone = Phone.startWith(Phone.progress(5, false, 11, 0x1F18, 16, 0x1F15, 19, 0x1F0C,
                24, 0x1F1E, 28, 0x1F26, 34, 0x1F1A, 39, 0x1A30), Phone.highScore(0, 6, false, false, 6));
        phone.title(0).readStory().await("screenState", Integer.valueOf(60));
        assertEquals(6, phone.getInt("solvedBonusCount"));
        phone.await("subState", Integer.valueOf(1));
        // Select is pressed only once the summary has run past 21 ticks.
        Phone.until("the summary ready", () -> phone.getInt("subTicks") > 21);
        phone.press(Phone.SELECT).await("screenState", Integer.valueOf(2));
        assertEquals(1, Phone.record("HIGHSCORE")[11]);
    }
}
