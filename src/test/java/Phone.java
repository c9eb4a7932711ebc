import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator's headless mode and drives it as a player does.
 */
final class Phone
{
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    final PuzzleCanvas canvas;

    private Phone(PuzzleCanvas canvas)
    {
        this.canvas = canvas;
    }

    /** Starts Main as the phone does and waits for its canvas. */
    static Phone start() throws Exception
    {
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "Main"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end)
        {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet instanceof Main && Display.getDisplay(midlet).getCurrent() instanceof PuzzleCanvas)
            {
                return new Phone((PuzzleCanvas) Display.getDisplay(midlet).getCurrent());
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the game's canvas never became current");
    }

    /** Presses a key and waits until the game has taken it. */
    Phone press(int... keys) throws Exception
    {
        for (int key : keys)
        {
            this.canvas.keyPressed(key);
            long end = System.currentTimeMillis() + 10000;
            while (((Integer) get("lastKey")).intValue() != 0)
            {
                if (System.currentTimeMillis() > end)
                {
                    throw new AssertionError("key " + key + " was never read");
                }
                Thread.sleep(10);
            }
            Thread.sleep(250);
        }
        return this;
    }

    /** A field of the canvas, static or not. */
    Object get(String name) throws Exception
    {
        Field field = PuzzleCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(this.canvas);
    }

    int getInt(String name) throws Exception
    {
        return ((Integer) get(name)).intValue();
    }

    /** Waits until a field holds the value. */
    Phone await(String name, Object value) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!value.equals(get(name)))
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError(name + " is " + get(name) + ", never " + value);
            }
            Thread.sleep(20);
        }
        return this;
    }

    /** Record 1 of a record store, or null. */
    static byte[] record(String store) throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try
        {
            return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        }
        finally
        {
            rs.closeRecordStore();
        }
    }
}
