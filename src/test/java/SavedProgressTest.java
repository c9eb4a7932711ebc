/*
 * Solves puzzle 3 within par, turns the music on, and returns to the title. It then restarts the
 * MIDlet in the same phone. The new run must hold the same puzzle flags, play time to the second,
 * levels, high score, music and unlocked count, with the menu pointer on the first entry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SavedProgressTest
{
    /** The shortest solution of puzzle 3, level 1's first: its par, 7. */
    static final String PUZZLE_3 = "RDDUULL";

    @Test
    public void theNextRunLoadsWhatThisRunSaved() throws Exception
    {
        Phone phone = Phone.startWith(Phone.progress(1, true, 0, 0x1B04, 1, 0x1B05, 2, 0x1B09),
                Phone.highScore(0, 1, false, false, 0));
        phone.title(0).startStage(0).play(PUZZLE_3);
        phone.await("screenState", Integer.valueOf(101)).await("phase", Integer.valueOf(3));
        // the right soft key turns the music on
        phone.press(Phone.RIGHT_SOFT, Phone.LEFT_SOFT).await("phase", Integer.valueOf(0));
        phone.press(Phone.LEFT_SOFT).await("screenState", Integer.valueOf(2));
        int[] flags = ((int[]) phone.get("tileFlags")).clone();
        // The reloaded time must equal this one cut down to whole seconds.
        int seconds = phone.getInt("playTimeMs") / 1000;
        boolean[] levels = ((boolean[]) phone.get("levelUnlocked")).clone();
        assertEquals(400, phone.getInt("highScore"));
        // The low byte holds puzzle 3's best count, 7, its par.
        assertEquals(0x1B07, flags[3]);
        assertEquals(true, phone.get("musicOn"));

        phone = phone.restart();
        phone.await("screenState", Integer.valueOf(-2));
        phone.press(Phone.SELECT).await("screenState", Integer.valueOf(2));
        assertArrayEquals(flags, (int[]) phone.get("tileFlags"));
        assertEquals(seconds * 1000, phone.getInt("playTimeMs"));
        assertArrayEquals(levels, (boolean[]) phone.get("levelUnlocked"));
        assertEquals(400, phone.getInt("highScore"));
        assertEquals(true, phone.get("musicOn"));
        assertEquals(1, phone.getInt("unlockedLevels"));
        assertEquals(0, phone.getInt("subMenuIndex"));
    }
}
