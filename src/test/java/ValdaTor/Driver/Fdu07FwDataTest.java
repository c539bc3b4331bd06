package ValdaTor.Driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sensorsim.SimulatedSensor;

@RunWith(RobolectricTestRunner.class)
public class Fdu07FwDataTest {
    private static final int RECORD_LENGTH = 20872;
    private static final int CHECKSUM = 20870;

    private final SimulatedSensor sensor = new SimulatedSensor();
    private final Fdu07FwData fdu = new Fdu07FwData(sensor, "FDU07SN000000001".getBytes());

    /** A record of the given version whose checksum is crc16 of the bytes before it. */
    private byte[] record(int version) {
        byte[] r = new byte[RECORD_LENGTH];
        Records.le(r, 0, version, 2);
        Records.le(r, 6, 15, 2);                    // window x
        Records.le(r, 12, 330, 2);                  // window height
        Records.leFloat(r, 46 + 8 * 28, 12.5f);     // cross_points[1][1].x
        Records.leFloat(r, 46 + 8 * 28 + 4, -3.25f);
        Records.le(r, 20602, 900, 2);               // exposure time
        r[20606 + 3] = 77;                          // blend_curve[3]
        r[20862] = 9;                               // sharpness level
        Records.le(r, 20865, 150, 2);               // lower part enhancement position
        Records.le(r, 20868, 12, 2);                // gain
        Records.le(r, CHECKSUM, fdu.crc16(r, CHECKSUM), 2);
        return r;
    }

    private Fdu07FwData.FW_DATA read(byte[] record, boolean[] checksum) {
        sensor.eeprom = record;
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
        assertEquals("CRC-16/XMODEM check value", (short) 0x31C3, fdu.crc16("123456789".getBytes(), 9));

        byte[] changed = record(3);
        changed[100]++;
        boolean[] checksum = {true};
        read(changed, checksum);
        assertFalse(checksum[0]);

        byte[] unversioned = record(0);
        unversioned[CHECKSUM]++;
        read(unversioned, checksum);
        assertTrue("version 0 is taken as valid", checksum[0]);
    }

    @Test
    public void olderVersionsGetDefaults() {
        Fdu07FwData.FW_DATA data = read(record(1), new boolean[1]);
        assertEquals(6, data.sharpness.level);
        assertEquals(10, data.sharpness.min);
        assertEquals(30, data.sharpness.max);
        assertEquals(200, data.lower_part_enhancement.pos);
        assertEquals(5, data.lower_part_enhancement.level);
        assertEquals(8, data.gain_value);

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
        assertFalse(checksum[0]);
        assertSame(before, fdu.GetFwData());
        assertEquals(900, fdu.GetFwData().exposure_time);
    }
}
