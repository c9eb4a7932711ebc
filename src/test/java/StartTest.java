import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startsOnTheLanguageScreenAndSavesTheChosenLanguage() throws Exception
    {
        Phone phone = Phone.start();
        phone.await("screenState", Integer.valueOf(-2));
        phone.press(Phone.DOWN, Phone.SELECT);
        byte[] saved = Phone.record("LANGUAGE");
        assertEquals(1, new DataInputStream(new ByteArrayInputStream(saved)).readInt());
    }
}
