/*
 * Builds 22942-byte FDU05 records with chosen values at fixed little-endian offsets and reads them
 * through Fdu05FwData over the simulated sensor. The tests check decoding of a version 3 record,
 * the defaults applied to versions 1 and 2, and that a failed device read returns false and keeps
 * the previous data and checksum flag.
 */
package ValdaTor.Driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sensorsim.SimulatedSensor;

@RunWith(RobolectricTestRunner.class)
public class Fdu05FwDataTest {
    /**
     * The same length that Example allocates for its FDU05 record.
     */
    private static final int RECORD_LENGTH = 22942;
    private static final byte[] SN = "FDU05SN000000001".getBytes();

    private final SimulatedSensor sensor = new SimulatedSensor();
    private final Fdu05FwData fdu = new Fdu05FwData(sensor, SN);

    private static byte[] record(int version) {
        byte[] r = new byte[RECORD_LENGTH];
        Records.le(r, 0, version, 2);
        Records.le(r, 6, 10, 2);          // window x, y, width, height
        Records.le(r, 8, 20, 2);
        Records.le(r, 10, 260, 2);
        Records.le(r, 12, 300, 2);
        // offset_values start at 14 and take two bytes each, so [1] sits at 16. The value -5 is
        // stored as 0xFB, 0xFF.
        Records.le(r, 14 + 2, -5, 2);     // offset_values[1]
        // cross_points start at 46, 6 bytes per point, so [0][1] sits at 52, and 12 with 34
        // hundredths decodes as 12.34.
        Records.le(r, 46 + 6, 12, 2);     // cross_points[0][1].x = 12 + 34/100
        r[46 + 6 + 2] = 34;
        Records.le(r, 22672, 1250, 2);    // exposure time
        r[22932] = 7;                     // sharpness level, min, max
        r[22933] = 11;
        r[22934] = 31;
        Records.le(r, 22938, 4, 2);       // gain
        return r;
    }

    @Test
    public void readDecodesVersion3Record() throws Exception {
        sensor.eeprom = record(3);
        // The flag starts true so the test can see Read set it to false.
        boolean[] checksum = {true};

        assertTrue(fdu.Read(checksum));

        Fdu05FwData.FW_DATA fw = fdu.GetFwData();
        assertEquals(3, fw.version);
        assertEquals(10, fw.window.x);
        assertEquals(20, fw.window.y);
        assertEquals(260, fw.window.width);
        assertEquals(300, fw.window.height);
        assertEquals(-5, fw.offset_values[1]);
        assertEquals(12.34f, (Float) Records.field(fw.cross_points[0][1], "x"), 1e-4);
        assertEquals(1250, fw.exposure_time);
        assertEquals((byte) 7, Records.field(fw.sharpness, "level"));
        assertEquals((short) 4, fw.gain_value);
        assertFalse("the checksum is not verified", checksum[0]);
        // The internal buffer holds the raw bytes exactly as the sensor gave them.
        assertArrayEquals(sensor.eeprom, fdu.GetFwDataInternalBuffer());
    }

    @Test
    public void versionsBelow3GetDefaults() throws Exception {
        // Version 1 ignores the record's sharpness of 7 and gain of 4 and gets 6, position 200,
        // level 5 and gain 8.
        sensor.eeprom = record(1);
        assertTrue(fdu.Read(new boolean[1]));
        Fdu05FwData.FW_DATA fw = fdu.GetFwData();
        assertEquals((byte) 6, Records.field(fw.sharpness, "level"));
        assertEquals((short) 200, Records.field(fw.lower_part_enhancement, "pos"));
        assertEquals((byte) 5, Records.field(fw.lower_part_enhancement, "level"));
        assertEquals(8, fw.gain_value);

        // Version 2 takes sharpness from the record (7) but still gets the default gain of 8.
        sensor.eeprom = record(2);
        assertTrue(fdu.Read(new boolean[1]));
        fw = fdu.GetFwData();
        assertEquals((byte) 7, Records.field(fw.sharpness, "level"));
        assertEquals(8, fw.gain_value);
    }

    @Test
    public void deviceErrorKeepsPreviousData() {
        sensor.eeprom = record(3);
        assertTrue(fdu.Read(new boolean[1]));
        Fdu05FwData.FW_DATA before = fdu.GetFwData();

        // A memory one byte short of the record makes the device read fail.
        sensor.eeprom = new byte[RECORD_LENGTH - 1];
        boolean[] checksum = {true};
        assertFalse(fdu.Read(checksum));

        assertEquals(3, fdu.GetFwData().version);
        assertEquals(1250, fdu.GetFwData().exposure_time);
        assertEquals(before, fdu.GetFwData());
        // Unlike the FDU07 reader, the flag is not cleared on failure.
        assertTrue("left as it was on failure", checksum[0]);
    }
}
