/*
 * Exercises CompressibleDevice, which puts a SIZE-byte plain view in front of a sensor memory that
 * holds a 6-byte header and an LZW payload. The tests check whole and partial reads, an all-0xFF
 * result when the header or decompressed size is wrong, a nonzero status when the sensor read
 * fails, and that a batch write shows up in later reads while the stored bytes stay the same.
 */
package ValdaTor.Driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sensorsim.SimulatedSensor;

@RunWith(RobolectricTestRunner.class)
public class CompressibleDeviceTest {
    /**
     * The plain size the device is constructed with; decompressed data must match it exactly.
     */
    private static final int SIZE = 300;

    private final SimulatedSensor sensor = new SimulatedSensor();
    private final CompressibleDevice device = new CompressibleDevice(sensor, SIZE);

    private static byte[] data(int length) {
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            // The text repeats every 20 bytes, which gives LZW repeats, and i / 100 adds 0, 1 or
            // 2, so the three 100-byte blocks differ.
            d[i] = (byte) ("ABABABA calibration ".charAt(i % 20) + i / 100);
        }
        return d;
    }

    /**
     * An all-0xFF buffer is what the device returns in place of data it cannot decode.
     */
    private static byte[] blank() {
        byte[] b = new byte[SIZE];
        Arrays.fill(b, (byte) 0xff);
        return b;
    }

    private byte[] read() {
        byte[] out = new byte[SIZE];
        assertEquals(0, device.WriteFWData(0, out, SIZE, false));
        return out;
    }

    @Test
    public void readsCompressedFirmwareData() {
        byte[] data = data(SIZE);
        sensor.eeprom = Records.compressed(data);

        assertArrayEquals(data, read());

        byte[] part = new byte[5];
        // The offset counts into the decompressed data, so the result is data[120..124].
        assertEquals(0, device.WriteFWData(120, part, 5, false));
        assertArrayEquals(Arrays.copyOfRange(data, 120, 125), part);
    }

    @Test
    public void invalidHeaderGivesBlankData() {
        byte[] stored = Records.compressed(data(SIZE));
        // Bytes 0 and 1 hold the type, and only 1 is taken as LZW.
        stored[0] = 2;                               // not LZW
        sensor.eeprom = stored;
        assertArrayEquals(blank(), read());

        stored = Records.compressed(data(SIZE));
        Records.le(stored, 2, SIZE + 1, 4);          // longer than the data
        // The memory is padded to the header plus the claimed 301 bytes, so that only the length
        // compared against SIZE rejects it.
        sensor.eeprom = Arrays.copyOf(stored, 6 + SIZE + 1);
        assertArrayEquals(blank(), read());
    }

    @Test
    public void wrongDecompressedSizeGivesBlankData() {
        // A decompressed result of 299 bytes fails to match SIZE even though the header is valid.
        sensor.eeprom = Records.compressed(data(SIZE - 1));
        assertArrayEquals(blank(), read());
    }

    @Test
    public void deviceErrorIsReturned() {
        byte[] stored = Records.compressed(data(SIZE));
        sensor.eeprom = Arrays.copyOf(stored, stored.length - 1);   // payload cut short
        byte[] out = new byte[SIZE];
        assertNotEquals(0, device.WriteFWData(0, out, SIZE, false));

        // Three bytes are fewer than the 6-byte header, so the header read itself fails.
        sensor.eeprom = new byte[3];                                // no whole header
        assertNotEquals(0, device.WriteFWData(0, out, SIZE, false));
    }

    @Test
    public void batchWriteChangesLaterReadsOnly() {
        byte[] data = data(SIZE);
        sensor.eeprom = Records.compressed(data);
        // A snapshot taken before the batch lets the test show that the stored bytes are left as
        // they were.
        byte[] stored = sensor.eeprom.clone();

        assertEquals(0, device.BeginWrite());
        // This overwrites bytes 10 to 12 of the plain data.
        assertEquals(0, device.WriteFWData(10, new byte[] {1, 2, 3}, 3, true));

        byte[] expected = data.clone();
        expected[10] = 1;
        expected[11] = 2;
        expected[12] = 3;
        assertArrayEquals(expected, read());
        assertArrayEquals(stored, sensor.eeprom);
    }
}
