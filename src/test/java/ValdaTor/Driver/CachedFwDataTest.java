/*
 * Checks that the FDU08, FDU08a, FDU09a and FDU10a readers decode the same known values from
 * records laid out at each model's offsets. Layout builds each record, and assertDecoded checks
 * the result through reflection, because the decoded fields are private. checkCache then runs one
 * reader through three reads in a row: a first read that writes the cache, a read with the device
 * failing that is served from the cache, and a read against a truncated cache that fails but keeps
 * the earlier data.
 */
package ValdaTor.Driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sensorsim.SimulatedSensor;

/** FDU08, FDU08a, FDU09a and FDU10a calibration reads, which cache the record as <serial>.cfg. */
@RunWith(RobolectricTestRunner.class)
public class CachedFwDataTest {
    /**
     * The cache file name is built from these bytes, so every reader here shares one <serial>.cfg.
     */
    private static final byte[] SN = "CACHEDSN00000001".getBytes();

    /**
     * The Robolectric application's files directory is where the readers keep the cache.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SimulatedSensor sensor = new SimulatedSensor();

    /** One sensor's record layout: its length, cross points per row and field offsets. */
    private static final class Layout {
        /**
         * length is the record size in bytes. exposure, lowBytes and gain are byte offsets within
         * the record.
         */
        final int length, xPoints, exposure, lowBytes, gain;
        /**
         * When this is true, the sensor memory holds the 6-byte header plus the LZW payload from
         * Records.compressed rather than the plain record.
         */
        final boolean compressed;

        Layout(int length, int xPoints, int exposure, int lowBytes, int gain, boolean compressed) {
            this.length = length;
            this.xPoints = xPoints;
            this.exposure = exposure;
            this.lowBytes = lowBytes;
            this.gain = gain;
            this.compressed = compressed;
        }

        byte[] record() {
            byte[] r = new byte[length];
            Records.le(r, 0, 2, 2);                           // version
            Records.le(r, 6, 25, 2);                          // window x
            // In these layouts the points start at 14 and take 6 bytes each, so [1][2] is point
            // xPoints + 2. For FDU08 that is 14 + 33 * 6 = 212.
            int point = 14 + (xPoints + 2) * 6;               // cross_points[1][2]
            // A coordinate is a two-byte whole part followed by a hundredths byte, so 7 and 25
            // decode as 7.25.
            Records.le(r, point, 7, 2);                       // x = 7 + 25/100
            r[point + 2] = 25;
            Records.le(r, exposure, 1100, 2);
            // Together with the byte at lowBytes + 4, this bit should decode to 0x100 + 0xA5 =
            // 0x1A5, which assertDecoded checks.
            r[lowBytes - 32] = (byte) 0x08;                   // high bit of blend_curve[4]
            r[lowBytes + 4] = (byte) 0xA5;                    // low byte of blend_curve[4]
            Records.le(r, gain, 6, 2);
            return r;
        }

        byte[] memory() {
            // This is what the sensor memory holds, as opposed to the plain record that the cache
            // file should contain.
            return compressed ? Records.compressed(record()) : record();
        }
    }

    /**
     * FDU08a uses the FDU08 layout. In FDU10A the gain at 5632 sits directly after the two-byte
     * exposure at 5630.
     */
    private static final Layout FDU08 = new Layout(22939, 31, 22640, 22676, 22935, false);
    private static final Layout FDU09A = new Layout(37861, 41, 37560, 37596, 37855, true);
    private static final Layout FDU10A = new Layout(5926, 36, 5630, 5668, 5632, false);

    private static void assertDecoded(Object fw) throws Exception {
        assertEquals((short) 2, Records.field(fw, "version"));
        assertEquals((short) 25, Records.field(Records.field(fw, "window"), "x"));
        Object point = ((Object[][]) Records.field(fw, "cross_points"))[1][2];
        assertEquals(7.25f, (Float) Records.field(point, "x"), 1e-4);
        assertEquals((short) 1100, Records.field(fw, "exposure_time"));
        assertEquals("9 bits", 0x1A5, ((short[]) Records.field(fw, "blend_curve"))[4]);
        assertEquals((short) 6, Records.field(fw, "gain_value"));
    }

    @Test
    public void fdu08ReadDecodesRecord() throws Exception {
        sensor.eeprom = FDU08.memory();
        Fdu08FwData fdu = new Fdu08FwData(sensor, SN, app);
        assertTrue(fdu.Read(new boolean[1]));
        assertDecoded(fdu.GetFwData());
    }

    @Test
    public void fdu08aReadDecodesRecord() throws Exception {
        sensor.eeprom = FDU08.memory();
        Fdu08aFwData fdu = new Fdu08aFwData(sensor, SN, app);
        assertTrue(fdu.Read(new boolean[1]));
        assertDecoded(fdu.GetFwData());
    }

    @Test
    public void fdu09aReadDecodesCompressedRecord() throws Exception {
        sensor.eeprom = FDU09A.memory();
        Fdu09aFwData fdu = new Fdu09aFwData(sensor, SN, app);
        assertTrue(fdu.Read(new boolean[1]));
        assertDecoded(fdu.GetFwData());
    }

    @Test
    public void fdu10aReadDecodesRecord() throws Exception {
        sensor.eeprom = FDU10A.memory();
        Fdu10aFwData fdu = new Fdu10aFwData(sensor, SN, app);
        assertTrue(fdu.Read(new boolean[1]));
        assertDecoded(fdu.GetFwData());
    }

    /** Reads through one instance: Read(boolean[]) and GetFwData(). */
    private interface Reader {
        /**
         * Lets checkCache drive four reader classes that share no type shown here.
         */
        boolean read();

        Object data();
    }

    /**
     * The first read caches what the device gave; with the device failing, reads come from the
     * cache; a cache shorter than the record is ignored, and the failed read keeps the data.
     */
    private void checkCache(Layout layout, Reader reader) throws Exception {
        // The file is deleted so that the first read runs with no cache present.
        File cache = new File(app.getFilesDir(), new String(SN) + ".cfg");
        cache.delete();
        sensor.eeprom = layout.memory();
        assertTrue(reader.read());
        // The cache holds the decoded record length, so for the compressed FDU09A it is 37861
        // bytes, not the stored size.
        assertEquals(layout.length, cache.length());

        // An empty memory makes the device read fail, so the successful read that follows has to
        // come from the cache.
        sensor.eeprom = new byte[0];
        assertTrue(reader.read());
        assertDecoded(reader.data());

        // The cache is rewritten one byte shorter than the record, and the next read must reject
        // it.
        try (FileOutputStream out = new FileOutputStream(cache)) {
            out.write(layout.record(), 0, layout.length - 1);
        }
        assertFalse(reader.read());
        assertDecoded(reader.data());
    }

    @Test
    public void cacheRules() throws Exception {
        // Each reader is built once and used for all three reads, so the data from its first read
        // is what the last check expects to survive.
        Fdu08FwData fdu08 = new Fdu08FwData(sensor, SN, app);
        checkCache(FDU08, new Reader() {
            public boolean read() { return fdu08.Read(new boolean[1]); }
            public Object data() { return fdu08.GetFwData(); }
        });
        Fdu08aFwData fdu08a = new Fdu08aFwData(sensor, SN, app);
        checkCache(FDU08, new Reader() {
            public boolean read() { return fdu08a.Read(new boolean[1]); }
            public Object data() { return fdu08a.GetFwData(); }
        });
        Fdu09aFwData fdu09a = new Fdu09aFwData(sensor, SN, app);
        checkCache(FDU09A, new Reader() {
            public boolean read() { return fdu09a.Read(new boolean[1]); }
            public Object data() { return fdu09a.GetFwData(); }
        });
        Fdu10aFwData fdu10a = new Fdu10aFwData(sensor, SN, app);
        checkCache(FDU10A, new Reader() {
            public boolean read() { return fdu10a.Read(new boolean[1]); }
            public Object data() { return fdu10a.GetFwData(); }
        });
    }
}
