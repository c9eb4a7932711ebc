/*
 * With level 1 the highest unlocked, the map must refuse to move right, move left to level 0, open
 * and close its stage strip, and leave for the title with the high score saved.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class JourneyMapTest
{
    @Test
    public void theMapMovesOnlyToUnlockedLevelsAndLeavesWithTheHighScore() throws Exception
    {
        Phone phone = Phone.startWith(Phone.progress(1, true, 0, 0x1B04),
                Phone.highScore(0, 1, false, false, 0));
        phone.title(0).map();
        assertEquals(1, phone.getInt("levelIndex"));

        // Level 2 is locked, so right leaves both the phase and the level as they were.
        phone.press(Phone.RIGHT);
        assertEquals(0, phone.getInt("phase"));
        assertEquals(1, phone.getInt("levelIndex"));

        phone.press(Phone.LEFT).await("levelIndex", Integer.valueOf(0)).await("phase", Integer.valueOf(0));
        phone.press(Phone.SELECT).await("phase", Integer.valueOf(3));
        assertEquals(0, phone.getInt("stageIndex"));
        phone.press(Phone.LEFT_SOFT).await("phase", Integer.valueOf(0));

        phone.press(Phone.LEFT_SOFT).await("screenState", Integer.valueOf(2));
        // puzzle 0 solved at its par of 4 scores 100
        assertEquals(100, new DataInputStream(new ByteArrayInputStream(Phone.record("HIGHSCORE"))).readInt());
    }
}
