/*
 * Once the language screen is passed, all 81 images are decoded, and loadProgress stands one past
 * their count, at 82.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LoadingTest
{
    @Test
    public void decodesEveryImageThenShowsTheTitle() throws Exception
    {
        Phone phone = Phone.startNew();
        Image[] images = (Image[]) phone.get("images");
        assertEquals(81, images.length);
        for (int i = 0; i < 81; i++)
        {
            assertNotNull("image " + i, images[i]);
        }
        assertEquals(82, phone.getInt("loadProgress"));
    }
}
