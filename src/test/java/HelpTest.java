/*
 * Pages the help screen by arrows: up at the top stays at 0, and each down moves a whole screen of
 * lines until the next page would pass the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest
{
    @Test
    public void theHelpPagePagesByWholeScreens() throws Exception
    {
        Phone phone = Phone.startNew();
        phone.title(4).await("screenState", Integer.valueOf(80));
        int page = phone.getInt("linesVisible");
        int lines = phone.getInt("pageLineCount");
        assertTrue(lines > page);

        phone.press(Phone.UP);
        assertEquals(0, phone.getInt("pageScroll"));
        int last = 0;
        while (last + page < lines)
        {
            last += page;
            assertEquals(last, phone.press(Phone.DOWN).getInt("pageScroll"));
        }
        // A down on the last page leaves pageScroll unchanged, and up then goes back one screen.
        assertEquals(last, phone.press(Phone.DOWN).getInt("pageScroll"));
        assertEquals(last - page, phone.press(Phone.UP).getInt("pageScroll"));

        phone.press(Phone.RIGHT_SOFT).await("screenState", Integer.valueOf(2));
    }
}
