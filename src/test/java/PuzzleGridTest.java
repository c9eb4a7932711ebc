/*
 * Opens the title's puzzle grid and reads screen pixels for the soft key's label and the first
 * preview cell. It then replays puzzle 0 within par with its saved flags staying 0x1B04. Finally
 * it moves right to a puzzle that select does not open and whose preview cell shows grey.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PuzzleGridTest
{
    /** The screen's pixels in a rectangle, as 0xRRGGBB. */
    private static int[] pixels(Phone phone, int x, int y, int width, int height)
    {
        // Painting the canvas into an off-screen image the size of the 240x320 display lets pixels
        // be read without the emulator's screen.
        Image screen = Image.createImage(240, 320);
        phone.canvas.paint(screen.getGraphics());
        int[] rgb = new int[width * height];
        screen.getRGB(rgb, 0, width, x, y, width, height);
        for (int i = 0; i < rgb.length; i++)
        {
            // Dropping the alpha byte lets colours compare as 0xRRGGBB.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    @Test
    public void anOpenedPuzzleShowsItsPreviewAndReplaysWithoutChangingItsSave() throws Exception
    {
        Phone phone = Phone.startWith(Phone.progress(0, false, 0, 0x1B04), Phone.highScore(0, 0, false, false, 0));
        phone.title(2).await("screenState", Integer.valueOf(30));
        // the left soft key's label, black on the white bar below the play area
        boolean label = false;
        for (int rgb : pixels(phone, 1, 300, 60, 20))
        {
            label |= rgb == 0;
        }
        assertTrue(label);
        // puzzle 0's first cell, floor 0, in the preview
        assertEquals(0xB79038, pixels(phone, 180, 55, 1, 1)[0]);

        phone.press(Phone.SELECT).await("screenState", Integer.valueOf(12)).play(PuzzleTest.PUZZLE_0);
        phone.await("subState", Integer.valueOf(6)).await("screenState", Integer.valueOf(30));
        byte[] saved = Phone.record("DC");
        assertEquals(0x1B04, (saved[0] & 255) << 8 | saved[1] & 255);

        phone.press(Phone.RIGHT, Phone.SELECT);
        assertEquals(30, phone.getInt("screenState"));
        assertEquals(0x808080, pixels(phone, 180, 55, 1, 1)[0]);

        phone.press(Phone.LEFT_SOFT).await("screenState", Integer.valueOf(2));
    }
}
