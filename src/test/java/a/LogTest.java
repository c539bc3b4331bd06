/*
 * Checks Log's ring buffer: each call writes its formatted entry to Log.buffer[Log.index] and
 * advances the index, which starts at 0 before every test.
 */
package a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Before
    public void startAtSlot0() {
        Log.index = 0;
    }

    /**
     * Reads the slot before the index, so it is valid only after at least one entry.
     */
    private static String last() {
        return Log.buffer[Log.index - 1];
    }

    @Test
    public void entriesLandInRingBuffer() {
        Log.debug("read %d bytes", 6);
        assertTrue(last(), last().matches("\\[LogTest\\.java +\\| \\d{4} \\] read 6 bytes"));

        Log.error("no %s", "device");
        assertEquals("XXXXXXXXXXXXXXno device", last());

        int index = Log.index;
        Log.warn("ignored");
        assertEquals("level 23 keeps warn off", index, Log.index);

        Log.marker();
        assertTrue(last(), last().matches("============>\\[LogTest\\.java +\\| entriesLandInRingBuffer \\] "));
    }

    @Test
    public void wrapPutsSeparatorInSlot0() {
        for (int i = 0; i < Log.buffer.length; i++) {
            Log.error("entry %d", i);
        }
        assertTrue(Log.buffer[0].matches("\u2550+"));
        assertEquals("XXXXXXXXXXXXXXentry 149", Log.buffer[149]);
        Log.error("next");
        assertEquals("XXXXXXXXXXXXXXnext", Log.buffer[1]);
    }
}
