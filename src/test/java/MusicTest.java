/*
 * Reaches the map from a new game and waits for its song, then toggles it with the right soft key.
 * Each press changes the player's state and saves the music flag at DC byte 110, 1 while off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest
{
    @Test
    public void theMapsRightSoftKeyTurnsItsSongOffAndOn() throws Exception
    {
        final Phone phone = Phone.startNew();
        phone.title(1).readStory().map();
        Phone.until("the map's song", () -> phone.get("musicPlayer") != null
                && ((Player) phone.get("musicPlayer")).getState() == Player.STARTED);

        phone.press(Phone.RIGHT_SOFT);
        assertNotEquals(Player.STARTED, ((Player) phone.get("musicPlayer")).getState());
        assertEquals(1, Phone.record("DC")[110]);

        phone.press(Phone.RIGHT_SOFT);
        assertEquals(Player.STARTED, ((Player) phone.get("musicPlayer")).getState());
        assertEquals(0, Phone.record("DC")[110]);
    }
}
