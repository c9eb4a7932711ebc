import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PuzzleGridTest
{
    private static int pixel(Phone phone, int x, int y)
    {
        Image screen = Image.createImage(240, 320);
        phone.canvas.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void anOpenedPuzzleShowsItsPreviewAndReplaysWithoutChangingItsSave() throws Exception
    {
        Phone phone = Phone.startWith(Phone.progress(0, false, 0, 0x1B04), Phone.highScore(0, 0, false, false, 0));
        phone.title(2).await("screenState", Integer.valueOf(30));
        // puzzle 0's first cell, floor 0, in the preview
        assertEquals(0xB79038, pixel(phone, 180, 55));

        phone.press(Phone.SELECT).await("screenState", Integer.valueOf(12)).play(PuzzleTest.PUZZLE_0);
        phone.await("subState", Integer.valueOf(6)).await("screenState", Integer.valueOf(30));
        byte[] saved = Phone.record("DC");
        assertEquals(0x1B04, (saved[0] & 255) << 8 | saved[1] & 255);

        phone.press(Phone.RIGHT, Phone.SELECT);
        assertEquals(30, phone.getInt("screenState"));
        assertEquals(0x808080, pixel(phone, 180, 55));

        phone.press(Phone.LEFT_SOFT).await("screenState", Integer.valueOf(2));
    }
}
