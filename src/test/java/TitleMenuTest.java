/*
 * Drives the game through the Phone helper: checks the title entry index as RIGHT and LEFT presses
 * cycle it, checks that one idle second costs little CPU, then presses the right soft key and
 * checks that the MIDlet closes and leaves a 200-long "DC" record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleMenuTest
{
    /** The CPU time all threads have used, in nanoseconds. */
    private static long cpuNanos()
    {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long sum = 0;
        for (long id : threads.getAllThreadIds())
        {
            // getThreadCpuTime returns -1 for a thread that has died or isn't measured, so clamp
            // to zero.
            sum += Math.max(0, threads.getThreadCpuTime(id));
        }
        return sum;
    }

    @Test
    public void entriesCycleSkippingContinueAndTheRightSoftKeyEndsTheGame() throws Exception
    {
        Phone phone = Phone.startNew();
        assertEquals(1, phone.getInt("subMenuIndex"));
        // Starting at 1, four RIGHT presses give 2, 3, 4 and wrap back to 1.
        int[] rights = {2, 3, 4, 1};
        for (int entry : rights)
        {
            assertEquals(entry, phone.press(Phone.RIGHT).getInt("subMenuIndex"));
        }
        // LEFT from entry 1 wraps backwards to 4.
        assertEquals(4, phone.press(Phone.LEFT).getInt("subMenuIndex"));

        // Left alone, the title waits out each 90 ms frame instead of spinning.
        long cpu = cpuNanos();
        Thread.sleep(1000);
        // All threads together may use under 0.25 s of CPU in that one second.
        assertTrue(cpuNanos() - cpu < 250000000L);

        phone.press(Phone.RIGHT_SOFT);
        Phone.until("the MIDlet ends", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Main));
        assertEquals(200, Phone.record("DC").length);
    }
}
