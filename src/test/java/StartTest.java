/*
 * Starts without saves on the language screen and picks language 1, which is saved and gives
 * French texts. After a restart the pointer begins on the saved language, and two downs pick
 * language 3, which gives Spanish.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class StartTest
{
    /**
     * The LANGUAGE record holds one int, the chosen language's index.
     */
    private static int savedLanguage() throws Exception
    {
        return new DataInputStream(new ByteArrayInputStream(Phone.record("LANGUAGE"))).readInt();
    }

    @Test
    public void startsOnTheLanguageScreenAndPlaysInTheChosenLanguage() throws Exception
    {
        Phone phone = Phone.start();
        phone.await("screenState", Integer.valueOf(-2));
        phone.press(Phone.DOWN, Phone.SELECT).await("screenState", Integer.valueOf(2));
        assertEquals(1, savedLanguage());
        assertEquals("Nouvelle partie", ((String[]) phone.get("texts"))[9]);

        phone = phone.restart();
        phone.await("screenState", Integer.valueOf(-2));
        assertEquals(1, phone.getInt("menuIndex"));
        phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT).await("screenState", Integer.valueOf(2));
        assertEquals(3, savedLanguage());
        assertEquals("Partida nueva", ((String[]) phone.get("texts"))[9]);
    }
}
