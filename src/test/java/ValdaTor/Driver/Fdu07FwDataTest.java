/*
 * Builds 19198-byte FDU07 records whose CRC-16 sits at a different offset in each version, then
 * reads them through Fdu07FwData. The tests check field decoding, checksum acceptance by version,
 * a round trip through the Write methods, per-version defaults, and a failed read that clears the
 * checksum flag while keeping the same data object.
 */
package ValdaTor.Driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sensorsim.SimulatedSensor;

@RunWith(RobolectricTestRunner.class)
public class Fdu07FwDataTest {
    private static final int RECORD_LENGTH = 19198;
    /**
     * The offset of the checksum in version 3, which is also checked in version 0: the last two
     * bytes of the record.
     */
    private static final int CHECKSUM = 19196;

    private final SimulatedSensor sensor = new SimulatedSensor();
    private final Fdu07FwData fdu = new Fdu07FwData(sensor, "FDU07SN000000001".getBytes());

    /**
     * A record of the given version whose checksum, where that version keeps it, is crc16 of the
     * bytes before it.
     */
    private byte[] record(int version) {
        byte[] r = new byte[RECORD_LENGTH];
        Records.le(r, 0, version, 2);
        Records.le(r, 6, 15, 2);                    // window x
        Records.le(r, 12, 330, 2);                  // window height
        // Points start at 46 and take 6 bytes each, and [1][1] is point 28, which means a row
        // holds 27 points. Its offset is 46 + 168 = 214.
        Records.le(r, 46 + 6 * 28, 12, 2);          // cross_points[1][1].x = 12 + 50/100
        r[46 + 6 * 28 + 2] = 50;
        // Both the whole part and the hundredths are negative: -3 and -25 decode as -3.25.
        Records.le(r, 46 + 6 * 28 + 3, -3, 2);      // y = -3 - 25/100
        r[46 + 6 * 28 + 5] = -25;
        Records.le(r, 18928, 900, 2);               // exposure time
        r[18932 + 3] = 77;                          // blend_curve[3]
        r[19188] = 9;                               // sharpness level
        Records.le(r, 19191, 150, 2);               // lower part enhancement position
        Records.le(r, 19194, 12, 2);                // gain
        // Version 1 puts the checksum at the sharpness offset and version 2 at the gain offset, so
        // those fields are overwritten and then read as defaults.
        int checksum = version == 1 ? 19188 : version == 2 ? 19194 : CHECKSUM;
        // The CRC covers only the bytes before the checksum and is stored low byte first.
        Records.le(r, checksum, fdu.crc16(r, checksum), 2);
        return r;
    }

    private Fdu07FwData.FW_DATA read(byte[] record, boolean[] checksum) {
        sensor.eeprom = record;
        // FW_DATA is an inner class, so it needs an outer Fdu07FwData instance.
        Fdu07FwData.FW_DATA data = fdu.new FW_DATA();
        assertTrue(fdu.Read(data, checksum));
        return data;
    }

    @Test
    public void readDecodesAndChecksRecord() throws Exception {
        boolean[] checksum = {false};
        Fdu07FwData.FW_DATA data = read(record(3), checksum);

        assertTrue(checksum[0]);
        assertEquals(3, data.version);
        assertEquals(15, data.window.x);
        assertEquals(330, data.window.height);
        assertEquals(12.5f, (Float) Records.field(data.cross_points[1][1], "x"), 0);
        assertEquals(-3.25f, (Float) Records.field(data.cross_points[1][1], "y"), 0);
        assertEquals(900, data.exposure_time);
        assertEquals(77, data.blend_curve[3]);
        assertEquals(9, data.sharpness.level);
        assertEquals(150, data.lower_part_enhancement.pos);
        assertEquals(12, data.gain_value);
    }

    @Test
    public void checksumRules() {
        // 0x31C3 is the standard check value of CRC-16/XMODEM over the ASCII digits 1 to 9.
        assertEquals("CRC-16/XMODEM check value", (short) 0x31C3, fdu.crc16("123456789".getBytes(), 9));

        byte[] changed = record(3);
        // A changed byte inside the covered range makes the stored CRC mismatch.
        changed[100]++;
        boolean[] checksum = {true};
        read(changed, checksum);
        assertFalse(checksum[0]);

        byte[] unversioned = record(0);
        // The flag is false after the previous read, so Read must set it true for version 0 even
        // though the checksum is wrong.
        unversioned[CHECKSUM]++;
        read(unversioned, checksum);
        assertTrue("version 0 is taken as valid", checksum[0]);

        read(record(1), checksum);
        assertTrue("version 1 keeps its checksum after the blend curve", checksum[0]);
        // The flag is reset so that the version 2 read has to set it true itself.
        checksum[0] = false;
        read(record(2), checksum);
        assertTrue("version 2 keeps it after the enhancement", checksum[0]);
    }

    @Test
    public void writtenRecordReadsBack() throws Exception {
        sensor.eeprom = new byte[RECORD_LENGTH];
        Fdu07FwData.FW_DATA points = fdu.new FW_DATA();
        Object point = points.cross_points[1][1];
        // The point class fields are private, so they are set through reflection.
        Field x = point.getClass().getDeclaredField("x");
        Field y = point.getClass().getDeclaredField("y");
        x.setAccessible(true);
        y.setAccessible(true);
        x.setFloat(point, 12.5f);
        y.setFloat(point, -3.25f);

        assertTrue(fdu.WriteVersion((short) 3));
        assertTrue(fdu.Write(15, 0, 0, 330));
        assertTrue(fdu.Write(points.cross_points));
        assertTrue(fdu.WriteExposureTime((short) 900));
        // The checksum is written after the fields, and the check on the read below passes only if
        // it covers them.
        assertTrue(fdu.WriteChecksum());

        short[] version = {0};
        assertTrue(fdu.ReadVersion(version));
        assertEquals(3, version[0]);
        boolean[] checksum = {false};
        Fdu07FwData.FW_DATA data = read(sensor.eeprom, checksum);
        assertTrue(checksum[0]);
        assertEquals(15, data.window.x);
        assertEquals(330, data.window.height);
        assertEquals(12.5f, (Float) Records.field(data.cross_points[1][1], "x"), 0);
        assertEquals(-3.25f, (Float) Records.field(data.cross_points[1][1], "y"), 0);
        assertEquals(900, data.exposure_time);
    }

    @Test
    public void olderVersionsGetDefaults() {
        // Version 1 gets sharpness 6, min 10, max 30, position 200, level 5 and gain 8, whatever
        // the record holds.
        Fdu07FwData.FW_DATA data = read(record(1), new boolean[1]);
        assertEquals(6, data.sharpness.level);
        assertEquals(10, data.sharpness.min);
        assertEquals(30, data.sharpness.max);
        assertEquals(200, data.lower_part_enhancement.pos);
        assertEquals(5, data.lower_part_enhancement.level);
        assertEquals(8, data.gain_value);

        // Sharpness and enhancement come from the record, but gain stays 8 because the checksum
        // occupies its offset.
        data = read(record(2), new boolean[1]);
        assertEquals(9, data.sharpness.level);
        assertEquals(150, data.lower_part_enhancement.pos);
        assertEquals(8, data.gain_value);
    }

    @Test
    public void deviceErrorKeepsPreviousData() {
        sensor.eeprom = record(3);
        assertTrue(fdu.Read(new boolean[1]));
        Fdu07FwData.FW_DATA before = fdu.GetFwData();

        sensor.eeprom = new byte[RECORD_LENGTH - 1];
        boolean[] checksum = {true};
        assertFalse(fdu.Read(checksum));
        // Unlike the FDU05 reader, a failed read clears the checksum flag.
        assertFalse(checksum[0]);
        // The very same object is kept, not a copy.
        assertSame(before, fdu.GetFwData());
        assertEquals(900, fdu.GetFwData().exposure_time);
    }
}
