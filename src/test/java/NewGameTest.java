/*
 * Starts over saved progress and picks the new-game entry twice. Keeping leaves the DC record byte
 * for byte as saved. Confirming rewrites puzzles 0 and 5 to 0x12, clears puzzle 9, and zeroes byte
 * 102 and the unlocked count, then shows the first story and a map on level 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest
{
    @Test
    public void aNewGameAsksBeforeItClearsAJourney() throws Exception
    {
        byte[] journey = Phone.progress(2, true, 0, 0x1B04, 5, 0x1A0C, 9, 0x0800);
        // Byte 102 is set here because progress() leaves it zero.
        journey[102] = 3;
        Phone phone = Phone.startWith(journey, Phone.highScore(0, 2, false, false, 0));
        assertEquals(0, phone.getInt("subMenuIndex"));

        // "keep": up moves the pointer to the second answer
        phone.title(1).await("screenState", Integer.valueOf(20));
        phone.press(Phone.UP, Phone.SELECT).await("screenState", Integer.valueOf(2));
        assertArrayEquals(journey, Phone.record("DC"));

        // "confirm"
        phone.press(Phone.SELECT).await("screenState", Integer.valueOf(20));
        phone.press(Phone.SELECT).await("screenState", Integer.valueOf(40));
        byte[] saved = Phone.record("DC");
        assertEquals(0x12, saved[0]);
        assertEquals(0x00, saved[1]);
        assertEquals(0x12, saved[10]);
        assertEquals(0x00, saved[11]);
        assertEquals(0x00, saved[18]);
        assertEquals(0, saved[102]);
        assertEquals(0, saved[111]);
        assertEquals(0, phone.getInt("unlockedLevels"));
        phone.readStory().await("screenState", Integer.valueOf(101));
        assertEquals(0, phone.getInt("levelIndex"));
    }
}
