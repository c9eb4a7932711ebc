import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator's headless mode and drives it as a player does.
 */
final class Phone
{
    /**
     * Key codes as keyPressed takes them: the arrows are -1 to -4 in the order up, down, left,
     * right; select is -5; the soft keys are -6 and -7.
     */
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

    /** The game's canvas while the phone shows it, or null. */
    private static PuzzleCanvas shown()
    {
        // Null until Main runs and the canvas, not the blank startup Form, is the current screen.
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet instanceof Main && Display.getDisplay(midlet).getCurrent() instanceof PuzzleCanvas
                ? (PuzzleCanvas) Display.getDisplay(midlet).getCurrent() : null;
    }

    /** Starts Main as the phone does and waits for its canvas. */
    static Phone start() throws Exception
    {
        // Runs Main in a headless 240x320 phone on the system class loader, so PuzzleCanvas in the
        // tests is the same class, with the same static fields, the game uses.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "Main"});
        until("the game's canvas shows", () -> shown() != null);
        return new Phone(shown());
    }

    /**
     * Ends the game from its title with the right soft key, then starts Main again in the same
     * phone, whose record stores the second start reads.
     */
    Phone restart() throws Exception
    {
        // The right soft key on the title ends the game.
        press(RIGHT_SOFT);
        until("the MIDlet ends", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Main));
        // The game's static fields as a fresh copy of its classes would hold them.
        for (Field field : PuzzleCanvas.class.getDeclaredFields())
        {
            // Static fields outlive the MIDlet in one JVM. Int fields are set to 0 and int arrays
            // are zeroed in place, so the array objects stay the same. Fields of other types keep
            // their values.
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()))
            {
                field.setAccessible(true);
                if (field.getType() == int.class)
                {
                    field.setInt(null, 0);
                }
                else if (field.getType() == int[].class)
                {
                    Arrays.fill((int[]) field.get(null), 0);
                }
            }
        }
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // A different canvas object shows once the restarted MIDlet has run startApp.
        until("a new game shows", () -> shown() != null && shown() != this.canvas);
        return new Phone(shown());
    }

    /** Presses a key and waits until the game has taken it. */
    Phone press(int... keys) throws Exception
    {
        for (int key : keys)
        {
            // Calls the canvas directly on the test thread, not through the emulator's key events.
            this.canvas.keyPressed(key);
            // The game sets lastKey back to 0 once it has read the key; the 150 ms pause gives the
            // loop time to act before the next key.
            until("key " + key + " read", () -> getInt("lastKey") == 0);
            Thread.sleep(150);
        }
        return this;
    }

    /** Plays a line of moves (U, D, L, R) on the puzzle screen, each once the game takes input. */
    Phone play(String moves) throws Exception
    {
        for (int i = 0; i < moves.length(); i++)
        {
            // Moves are taken only in sub-states 1 and 2.
            until("the puzzle taking input", () -> getInt("subState") == 1 || getInt("subState") == 2);
            final int count = getInt("moveCount");
            // U, D, L and R map to -1, -2, -3 and -4; for example L, index 2, gives -3.
            this.canvas.keyPressed("UDLR".indexOf(moves.charAt(i)) * -1 - 1);
            // Each move must either change the count or reach sub-state 5 or above (caught or
            // solved). A blocked step does neither, so it waits out the full 20 s.
            until("move " + i + " of " + moves, () -> getInt("moveCount") != count || getInt("subState") >= 5);
        }
        return this;
    }

    /** A field of the canvas, static or not. */
    Object get(String name) throws Exception
    {
        Field field = PuzzleCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        // For static fields the instance argument is ignored.
        return field.get(this.canvas);
    }

    int getInt(String name) throws Exception
    {
        // Only for int fields; a field of any other type throws ClassCastException.
        return ((Integer) get(name)).intValue();
    }

    interface Check
    {
        boolean holds() throws Exception;
    }

    /** Waits until the check holds. */
    static void until(String what, Check check) throws Exception
    {
        // Polls every 20 ms for up to 20 s, then fails with the state it waited for.
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("never " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until a field holds the value. */
    Phone await(final String name, final Object value) throws Exception
    {
        // The message shows the field's value when the wait began, not its value at the timeout.
        until(name + " " + value + " (it is " + get(name) + ")", () -> value.equals(get(name)));
        return this;
    }

    /** Starts a new game, chooses English and waits for the title. */
    static Phone startNew() throws Exception
    {
        return startWith(null, null);
    }

    /** Starts the game over a returning player's saves, chooses English and waits for the title. */
    static Phone startWith(byte[] progress, byte[] highScore) throws Exception
    {
        Phone phone = start();
        // Screen -2 is the language choice. The saves are written before it is left, so they are
        // in place when the game goes on to the title.
        phone.await("screenState", Integer.valueOf(-2));
        if (progress != null)
        {
            save("DC", progress);
            save("HIGHSCORE", highScore);
        }
        phone.press(SELECT);
        return phone.await("screenState", Integer.valueOf(2));
    }

    /**
     * The "DC" record as saveProgress lays it out: two bytes of flags per puzzle (slot, flags
     * pairs), music off, the unlocked level count and whether that count's story was read.
     */
    static byte[] progress(int unlockedLevels, boolean storyRead, int... slotFlags)
    {
        // Slot n's flags are bytes 2n (high) and 2n+1 (low); for example slot 5 with 0x1A0C puts
        // 0x1A at byte 10 and 0x0C at byte 11.
        byte[] data = new byte[200];
        for (int i = 0; i < slotFlags.length; i += 2)
        {
            data[slotFlags[i] * 2] = (byte) (slotFlags[i + 1] >> 8);
            data[slotFlags[i] * 2 + 1] = (byte) slotFlags[i + 1];
        }
        // Music off; byte 111 holds the unlocked level count and byte 112 the story flag.
        data[110] = 1;
        data[111] = (byte) unlockedLevels;
        data[112] = (byte) (storyRead ? 1 : 0);
        return data;
    }

    /** The "HIGHSCORE" record as saveHighScore writes it; the first levels are unlocked. */
    static byte[] highScore(int score, int levels, boolean summaryShown, boolean completed, int stars)
            throws Exception
    {
        // Layout: the score as an int (bytes 0–3), seven level flags (4–10), summary shown (11),
        // completed (12), then the stars as an int (13–16).
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(score);
        for (int level = 0; level < 7; level++)
        {
            out.writeBoolean(level < levels);
        }
        out.writeBoolean(summaryShown);
        out.writeBoolean(completed);
        out.writeInt(stars);
        return bytes.toByteArray();
    }

    /** Selects a title menu entry. */
    Phone title(int entry) throws Exception
    {
        // Right moves the title pointer one entry at a time until it rests on the wanted entry.
        while (getInt("subMenuIndex") != entry)
        {
            press(RIGHT);
        }
        return press(SELECT);
    }

    /** Pages through a story screen until the journey map shows. */
    Phone readStory() throws Exception
    {
        await("screenState", Integer.valueOf(40));
        // The wait on scrollOffset makes sure one select turns exactly one page before the next
        // select.
        while (getInt("screenState") == 40)
        {
            final int page = getInt("scrollOffset");
            press(SELECT);
            until("the next page", () -> getInt("scrollOffset") != page || getInt("screenState") != 40);
        }
        return this;
    }

    /** Waits for the journey map. */
    Phone map() throws Exception
    {
        return await("screenState", Integer.valueOf(101)).await("phase", Integer.valueOf(0));
    }

    /** Opens the current level's stage strip from the map, moves right and starts a stage. */
    Phone startStage(int rights) throws Exception
    {
        map().press(SELECT).await("phase", Integer.valueOf(3));
        for (int i = 0; i < rights; i++)
        {
            press(RIGHT).await("phase", Integer.valueOf(3));
        }
        return press(SELECT).await("screenState", Integer.valueOf(12));
    }

    /** Makes bytes record 1 of a record store, as the game's own saves do. */
    static void save(String store, byte[] bytes) throws Exception
    {
        try
        {
            // Deleting the store first makes the new bytes record 1. Deleting a store that does
            // not exist throws, and that is ignored.
            RecordStore.deleteRecordStore(store);
        }
        catch (Exception none)
        {
        }
        RecordStore rs = RecordStore.openRecordStore(store, true);
        rs.addRecord(bytes, 0, bytes.length);
        rs.closeRecordStore();
    }

    /** Record 1 of a record store, or null. */
    static byte[] record(String store) throws Exception
    {
        // Opening with create set to true makes an empty store when there is none, which then
        // gives null.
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
