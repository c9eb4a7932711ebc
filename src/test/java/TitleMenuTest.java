import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleMenuTest
{
    @Test
    public void entriesCycleSkippingContinueAndTheRightSoftKeyEndsTheGame() throws Exception
    {
        Phone phone = Phone.startNew();
        assertEquals(1, phone.getInt("subMenuIndex"));
        int[] rights = {2, 3, 4, 1};
        for (int entry : rights)
        {
            assertEquals(entry, phone.press(Phone.RIGHT).getInt("subMenuIndex"));
        }
        assertEquals(4, phone.press(Phone.LEFT).getInt("subMenuIndex"));

        phone.press(Phone.RIGHT_SOFT);
        Phone.until("the MIDlet ends", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Main));
        assertEquals(200, Phone.record("DC").length);
    }
}
