/*
 * Reads and writes a fixed-layout calibration record in a device's firmware data area through
 * ISensor.WriteFWData, where a last argument of true writes and false reads. The per-field write
 * methods each put one field at its absolute offset from the FW_DATA_INTERNAL_OFFSET constants,
 * multi-byte values low byte first. WriteChecksum() then reads the whole record back and stores a
 * CRC over the bytes before the checksum. Read(FW_DATA_INTERNAL) fetches all 19198 bytes into
 * m_buffer and parses the fields the stored version defines, the two-argument Read checks the CRC
 * at that version's checksum position, and the public Read fills an FW_DATA, with defaults for
 * fields older versions lack. Read(boolean[]) keeps the latest successful result in m_fwData for
 * GetFwData.
 */
package ValdaTor.Driver;

import static ValdaTor.Driver.DataConversion.*;

import java.io.IOException;

public class Fdu07FwData {

    public static final int FWDATA_RESERVED_SR_VERSION = 0x81000000;

    /**
     * Gain handed out by the public Read for records older than version 3, which have no gain
     * field.
     */
    public static final int FWDATA_DEAULT_GAIN_VALUE = 8;

    /**
     * Sharpness level, min and max reported for records older than version 2, which predate the
     * sharpness field.
     */
    public static final int FWDATA_DEFAULT_SHARPNESS_LEVEL = 6;
    public static final int FWDATA_DEFAULT_SHARPNESS_MIN = 10;
    public static final int FWDATA_DEFAULT_SHARPNESS_MAX = 30;

    /**
     * Lower-part enhancement pos and level used in place of stored values for records older than
     * version 2.
     */
    public static final int FWDATA_DEFAULT_LOWER_PART_ENHANCEMENT_POS = 200;
    public static final int FWDATA_DEFAULT_LOWER_PART_ENHANCEMENT_LEVEL = 5;


    /**
     * Newest layout version: records at this version carry sharpness, enhancement, gain and a
     * checksum at 19196, and older versions have their checksum fetched separately by the checking
     * Read.
     */
    public static final int FW_DATA_VERSION = 3;

    /* FWDATA offset */

    public static final int FW_DATA_INTERNAL_OFFSET_VERSION = 0;

    /**
     * Offsets are absolute positions in the record; the version short takes bytes 0 and 1, so the
     * 4-byte reserved field starts at 2 and the window at 6.
     */
    public static final int FW_DATA_INTERNAL_OFFSET_RESERVED = 2;

    public static final int FW_DATA_INTERNAL_OFFSET_WINDOW = 6;
    /**
     * The window is four shorts, 8 bytes, so the offset values start at 14.
     */
    public static final int FW_DATA_INTERNAL_OFFSET_OFFSET_VALUES = FW_DATA_INTERNAL_OFFSET_WINDOW + SENSOR_WINDOW.length();
    /**
     * 16 shorts, 32 bytes, from offset 14 to 45.
     */
    private static final int BLC_NUM_OF_REGIONS = 16;

    /**
     * The grid has one more point than boxes in each direction: 27 columns by 31 rows, 837 points.
     */
    private static final int XBOX = 26;
    private static final int XPOINT = XBOX + 1;
    private static final int YBOX = 30;
    private static final int YPOINT = YBOX + 1;
    /**
     * The constructor copies SGDEV_SN_LEN + 1 = 16 serial-number bytes.
     */
    private static final int SGDEV_SN_LEN = 15;
    /**
     * 110 × 126 = 13860 one-byte samples, indexed [width][height] in the data objects.
     */
    public static final int BACKGROUND_IMAGE_WIDTH = 110;
    public static final int BACKGROUND_IMAGE_HEIGHT = 126;
    /**
     * Cross points start at 14 + 32 = 46 and take 837 points × 6 bytes = 5022 bytes in
     * DECIMAL_POINT form, not as floats.
     */
    public static final int FW_DATA_INTERNAL_OFFSET_CROSS_POINTS = FW_DATA_INTERNAL_OFFSET_OFFSET_VALUES + (shortLength * BLC_NUM_OF_REGIONS);
    public static final int FW_DATA_INTERNAL_OFFSET_BG_IMAGE = FW_DATA_INTERNAL_OFFSET_CROSS_POINTS + DECIMAL_POINT.length() * YPOINT * XPOINT;
    /**
     * The image starts at 5068 and ends at 18928, where the 2-byte exposure time begins; the mean
     * value follows at 18930 and the blend curve at 18932.
     */
    public static final int FW_DATA_INTERNAL_OFFSET_EXP_TIME = FW_DATA_INTERNAL_OFFSET_BG_IMAGE + byteLength *  BACKGROUND_IMAGE_WIDTH * BACKGROUND_IMAGE_HEIGHT;
    public static final int FW_DATA_INTERNAL_OFFSET_MEAN_VALUE = FW_DATA_INTERNAL_OFFSET_EXP_TIME + shortLength;
    public static final int FW_DATA_INTERNAL_OFFSET_BLEND_CURVE = FW_DATA_INTERNAL_OFFSET_MEAN_VALUE + shortLength;
    /**
     * The 256-byte blend curve ends at 19188, the version 1 checksum position. SIZE_OF_BLEND_CURVE
     * is declared below, but as a compile-time constant its value 256 is already set when this
     * initializer runs.
     */
    public static final int FW_DATA_INTERNAL_OFFSET_CHECKSUM_V1 = FW_DATA_INTERNAL_OFFSET_BLEND_CURVE + byteLength * Fdu07FwData.SIZE_OF_BLEND_CURVE;
    public static final int SIZE_OF_BLEND_CURVE = 256;
    /**
     * Version 2 reuses the version 1 checksum position: sharpness takes 19188 to 19190,
     * enhancement 19191 to 19193, and the version 2 checksum moves to 19194.
     */
    public static final int FW_DATA_INTERNAL_OFFSET_SHARPNESS = FW_DATA_INTERNAL_OFFSET_CHECKSUM_V1;
    public static final int FW_DATA_INTERNAL_OFFSET_LOWER_PART_ENHANCEMENT = FW_DATA_INTERNAL_OFFSET_SHARPNESS + SHARPNESS.length();
    public static final int FW_DATA_INTERNAL_OFFSET_CHECKSUM_V2 = FW_DATA_INTERNAL_OFFSET_LOWER_PART_ENHANCEMENT + LOWER_PART_ENHANCEMENT.length();
    /**
     * Version 3 likewise puts gain at the version 2 checksum position 19194, and its own checksum
     * at 19196 takes the record's last 2 bytes.
     */
    public static final int FW_DATA_INTERNAL_OFFSET_GAIN_VALUE = FW_DATA_INTERNAL_OFFSET_CHECKSUM_V2;
    public static final int FW_DATA_INTERNAL_OFFSET_CHECKSUM_V3 = FW_DATA_INTERNAL_OFFSET_GAIN_VALUE + shortLength;
    public static final int FW_DATA_INTERNAL_OFFSET_CHECKSUM = FW_DATA_INTERNAL_OFFSET_CHECKSUM_V3;
    /**
     * Every read and write in this class goes through this device's WriteFWData, and only a return
     * of 0 counts as success.
     */
    private ISensor m_device;
    /**
     * Starts as the empty FW_DATA from the constructor and is replaced only by a successful
     * Read(boolean[]).
     */
    private FW_DATA m_fwData;
    /**
     * Null until the first full read, since the constructor does not set it; each
     * Read(FW_DATA_INTERNAL) allocates a new array.
     */
    byte[] m_buffer;
    /**
     * Private 16-byte copy of the serial number passed to the constructor.
     */
    byte[] m_deviceSN;

    /**
     * deviceSN needs at least 16 entries, because the loop copies indexes 0 through 15; later
     * changes to the caller's array do not reach this copy.
     */
    public Fdu07FwData(ISensor device, byte[] deviceSN) {
        m_device = device;
        m_deviceSN = new byte[SGDEV_SN_LEN + 1];
        for (int i = 0; i < SGDEV_SN_LEN + 1; ++i)
            m_deviceSN[i] = deviceSN[i];
        // FW_DATA is an inner class, so creating one here binds it to the instance being built;
        // GetFwData returns this empty record until a read succeeds.
        setM_fwData( new FW_DATA() );
    }

    /**
     * Walks the full 31 × 27 grid, so both arrays need at least that shape and every destination
     * entry must already exist, as Write(Point_[][]) arranges.
     */
    private void ConvertToDecimalPoint(Point_[][] crossPoints, DECIMAL_POINT[][] decimal_cross_points )
    {
        int x, y;
        for (y = 0 ; y < YPOINT; y++) {
            for (x = 0 ; x < XPOINT; x++) {
                ToDecimalPoint(crossPoints[y][x], decimal_cross_points[y][x]);
            }
        }

    }

    /**
     * Splits each coordinate into a whole part and hundredths by truncating value × 100 toward
     * zero: 12.345 gives 1234, stored as integer 12 and fraction 34. A negative coordinate keeps
     * its sign in both parts, because Java's % follows the dividend: -1.25 gives -125, so integer
     * -1 and fraction -25, and Read adds -25 / 100.0 back to get -1.25. Digits past the hundredths
     * are dropped.
     */
    private void ToDecimalPoint(Point_ point, DECIMAL_POINT decimalPoint) {
        int valuex100;

        valuex100 = (int)(point.x * 100);
        decimalPoint.x.integer = (short) (valuex100 / 100);
        // The remainder lies within -99 to 99, so it fits in a byte without wrapping.
        decimalPoint.x.fraction = (byte) (valuex100 % 100);

        valuex100 = (int)(point.y * 100);
        decimalPoint.y.integer = (short)(valuex100 / 100);
        decimalPoint.y.fraction = (byte)(valuex100 % 100);
    }

    /**
     * Writes the 2-byte version at offset 0, swapped so the record holds it low byte first:
     * version 3 lands as bytes 03 00, which ReadVersion and Read swap back. Like the other write
     * methods, it returns true only when the device call returns 0.
     */
    boolean WriteVersion(short version) {
        boolean bSuccess = false;
        int eeprom_offset = FW_DATA_INTERNAL_OFFSET_VERSION;
        byte[] buffer;

        buffer = toByta(Short.reverseBytes(version));
        bSuccess = m_device.WriteFWData(eeprom_offset, buffer, buffer.length, true) == 0L;

        return bSuccess;
    }

    /**
     * Same pattern for the 4-byte reserved field at offset 2; Integer.reverseBytes puts all four
     * bytes in low-first order.
     */
    boolean WriteReserved(int reserved) {
        boolean bSuccess = false;
        int eeprom_offset = FW_DATA_INTERNAL_OFFSET_RESERVED;
        byte[] buffer;

        buffer = toByta(Integer.reverseBytes(reserved));
        bSuccess = m_device.WriteFWData(eeprom_offset, buffer, buffer.length, true) == 0L;

        return bSuccess;
    }

    /**
     * Writes the 8-byte sensor window at offset 6. Each argument is cast to short, keeping only
     * its low 16 bits (70000 would be stored as 4464), then byte-swapped so that getBytes, which
     * emits high byte first, yields low-first bytes: width 300 (0x012C) is stored as 2C 01.
     */
    boolean Write(int x, int y, int width, int height) {
        SENSOR_WINDOW window = new SENSOR_WINDOW();
        boolean bSuccess = false;
        int eeprom_offset = FW_DATA_INTERNAL_OFFSET_WINDOW;
        byte[] buffer;

        window.x = Short.reverseBytes((short) x);
        window.y = Short.reverseBytes((short) y);
        window.width = Short.reverseBytes((short) width);
        window.height = Short.reverseBytes((short) height);
        buffer = new byte[window.length()];
        try {
            buffer = getBytes(window);
        } catch (IOException e) {
            e.printStackTrace();
        }

        bSuccess = m_device.WriteFWData(eeprom_offset, buffer, buffer.length, true) == 0L;

        return bSuccess;
    }

    /**
     * Writes all 837 cross points at offset 46 as 5022 bytes: each float coordinate becomes a
     * DECIMAL_ of a short whole part and a byte of hundredths, 3 bytes per coordinate. crossPoints
     * needs at least 31 rows of 27 points.
     */
    boolean Write(Point_[][] crossPoints) {
        boolean bSuccess = false;
        int eeprom_offset = FW_DATA_INTERNAL_OFFSET_CROSS_POINTS;
        byte[] buffer;
        // New DECIMAL_POINT objects are needed because ToDecimalPoint fills existing ones rather
        // than creating them.
        DECIMAL_POINT[][] decimal_cross_points = new DECIMAL_POINT[YPOINT][XPOINT];
        for (int y = 0; y < YPOINT; y++) {
            for (int x = 0; x < XPOINT; x++) {
                decimal_cross_points[y][x] = new DECIMAL_POINT();
            }
        }
        ConvertToDecimalPoint(crossPoints, decimal_cross_points);
        buffer = new byte[DECIMAL_POINT.length() * YPOINT * XPOINT];
        try {
            buffer = getBytes(decimal_cross_points);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // getBytes puts each integer part high byte first; the record keeps it low byte first.
        for (int i = 0; i < buffer.length; i += DECIMAL_.length()) {
            byte high = buffer[i];
            buffer[i] = buffer[i + 1];
            buffer[i + 1] = high;
        }
        bSuccess = m_device.WriteFWData(eeprom_offset, buffer, buffer.length, true) == 0L;

        return bSuccess;
    }

    /**
     * Writes the 16 offset values at offset 14, each swapped to low byte first. offsetValues needs
     * at least 16 entries, and any past the 16th are ignored; the swapped copies go into a
     * separate array, so the caller's values stay as passed.
     */
    boolean Write(short[] offsetValues) {
        short[] offsets = new short[BLC_NUM_OF_REGIONS];
        boolean bSuccess = false;
        int eeprom_offset = FW_DATA_INTERNAL_OFFSET_OFFSET_VALUES;
        byte[] buffer;

        for (int i = 0; i < BLC_NUM_OF_REGIONS; i++) {
            offsets[i] = Short.reverseBytes(offsetValues[i]);
        }
        buffer = new byte[shortLength * BLC_NUM_OF_REGIONS];
        try {
            buffer = getBytes(offsets);
        } catch (IOException e) {
            e.printStackTrace();
        }
        bSuccess = m_device.WriteFWData(eeprom_offset, buffer, buffer.length, true) == 0L;

        return bSuccess;
    }

    /**
     * The length comes from the array itself: 13860 bytes exactly fill the image area at 5068, and
     * a longer array would run on into the exposure time at 18928. Single bytes need no swapping.
     */
    boolean Write(byte[] bgImage) {
        boolean bSuccess = false;
        int eeprom_offset = FW_DATA_INTERNAL_OFFSET_BG_IMAGE;

        bSuccess = m_device.WriteFWData(eeprom_offset, bgImage, bgImage.length, true) == 0L;

        return bSuccess;
    }

    /**
     * Exposure time goes to 18928; the mean value and checksum writers below use the same
     * swap-then-write steps for one short.
     */
    boolean WriteExposureTime(short exposure_time) {
        boolean bSuccess = false;
        int eeprom_offset = FW_DATA_INTERNAL_OFFSET_EXP_TIME;
        byte[] buffer;

        buffer = toByta(Short.reverseBytes(exposure_time));
        bSuccess = m_device.WriteFWData(eeprom_offset, buffer, buffer.length, true) == 0L;

        return bSuccess;
    }

    /**
     * Gain goes to 19194, which only version 3 records use for gain; in a version 2 record the
     * same bytes hold its checksum.
     */
    boolean WriteGainValue(short gain_value) {
        boolean bSuccess = false;
        int eeprom_offset = FW_DATA_INTERNAL_OFFSET_GAIN_VALUE;
        byte[] buffer;
        buffer = toByta(Short.reverseBytes(gain_value));
        bSuccess = m_device.WriteFWData(eeprom_offset, buffer, buffer.length, true) == 0L;
        return bSuccess;
    }

    /**
     * Mean value goes to 18930, between the exposure time and the blend curve.
     */
    boolean WriteMeanValue(short mean_value) {
        boolean bSuccess = false;
        int eeprom_offset = FW_DATA_INTERNAL_OFFSET_MEAN_VALUE;
        byte[] buffer;

        buffer = toByta(Short.reverseBytes(mean_value));
        bSuccess = m_device.WriteFWData(eeprom_offset, buffer, buffer.length, true) == 0L;

        return bSuccess;
    }

    /**
     * Blend-curve bytes go unchanged to 18932; 256 of them fill the area up to 19188.
     */
    boolean WriteBlendCurve(byte[] blend_curve) {
        boolean bSuccess = false;
        int eeprom_offset = FW_DATA_INTERNAL_OFFSET_BLEND_CURVE;

        bSuccess = m_device.WriteFWData(eeprom_offset, blend_curve, blend_curve.length, true) == 0L;

        return bSuccess;
    }

    /**
     * Targets the version 3 checksum at 19196 whatever version the record holds; WriteChecksum()
     * below computes the value it passes.
     */
    boolean WriteChecksum(short checksum) {
        boolean bSuccess = false;
        int eeprom_offset = FW_DATA_INTERNAL_OFFSET_CHECKSUM;
        byte[] buffer;

        buffer = toByta(Short.reverseBytes(checksum));
        bSuccess = m_device.WriteFWData(eeprom_offset, buffer, buffer.length, true) == 0L;

        return bSuccess;
    }

    /**
     * The three sharpness bytes go to 19188 and are read back in the order level, min, max; single
     * bytes need no swap.
     */
    boolean Write(SHARPNESS sharpness) {
        boolean bSuccess = false;
        int eeprom_offset = FW_DATA_INTERNAL_OFFSET_SHARPNESS;
        byte[] buffer;
        buffer = new byte[sharpness.length()];
        try {
            buffer = getBytes(sharpness);
        } catch (IOException e) {
            e.printStackTrace();
        }
        bSuccess = m_device.WriteFWData(eeprom_offset, buffer, buffer.length, true) == 0L;

        return bSuccess;
    }

    /**
     * Writes 3 bytes at 19191, read back by Read as a short pos followed by a level byte.
     */
    boolean Write(LOWER_PART_ENHANCEMENT lower_part_enhancement) {
        boolean bSuccess = false;
        int eeprom_offset = FW_DATA_INTERNAL_OFFSET_LOWER_PART_ENHANCEMENT;
        byte[] buffer;
        buffer = new byte[lower_part_enhancement.length()];
        try {
            buffer = getBytes(lower_part_enhancement);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // pos goes low byte first, as the record keeps it.
        byte high = buffer[0];
        buffer[0] = buffer[1];
        buffer[1] = high;

        bSuccess = m_device.WriteFWData(eeprom_offset, buffer, buffer.length, true) == 0L;

        return bSuccess;
    }

    /**
     * Recomputes the checksum from what is currently on the device, so it belongs after the field
     * writes. It hashes the record's first length() - 2 = 19196 bytes, as Read left them in
     * m_buffer, and stores the result at the version 3 checksum offset.
     */
    boolean WriteChecksum() {
        FW_DATA_INTERNAL fwData = new FW_DATA_INTERNAL();
        boolean bSuccess = Read(fwData);

        // A failed read writes nothing and returns false.
        if (bSuccess) {
            short checksum = crc16(m_buffer, fwData.length() - shortLength);
            bSuccess = WriteChecksum(checksum);
        }

        return bSuccess;
    }

    /**
     * Reads go through WriteFWData with false as the last argument, where the write methods pass
     * true. pVersion[0] is set only when the device call returns 0. Like every field of the
     * record, it is stored low byte first.
     */
    boolean ReadVersion(short[] pVersion) {
        boolean bSuccess = false;
        byte[] buffer;
        int eeprom_offset = FW_DATA_INTERNAL_OFFSET_VERSION;

        // The buffer built from pVersion sets how many bytes are requested; the device fills it,
        // and its first two bytes are swapped back into a short.
        buffer = toByta(pVersion);
        bSuccess = m_device.WriteFWData(eeprom_offset, buffer, buffer.length, false) == 0L;

        if (bSuccess) {
            if (pVersion != null) {
                // Example: stored bytes 03 00 become 0x0003, version 3.
                pVersion[0] = toShort(new byte[] { buffer[1], buffer[0] });
            }
        }

        return bSuccess;
    }

    /**
     * Reads the 4-byte reserved field at offset 2 into pReserved[0], reversing all four bytes as
     * Read does; pReserved[0] changes only when the device call returns 0.
     */
    boolean ReadReserved(int[] pReserved) {
        boolean bSuccess = false;
        byte[] buffer;
        int eeprom_offset = FW_DATA_INTERNAL_OFFSET_RESERVED;

        buffer = toByta(pReserved);
        bSuccess = m_device.WriteFWData(eeprom_offset, buffer, buffer.length, false) == 0L;

        if (bSuccess) {
            if (pReserved != null) {
                // Example: stored bytes 01 00 00 00 give 1.
                pReserved[0] = toInt(new byte[] { buffer[3], buffer[2], buffer[1], buffer[0] });
            }
        }

        return bSuccess;
    }

    /**
     * Maps a layout version to the position of its checksum: 1 gives 19188, 2 gives 19194, 3 gives
     * 19196. Any other value, including 0 and anything above 3, falls back to 19188 through the
     * initial assignment.
     */
    int GetOffsetChecksum(short version) {
        int eeprom_offset = FW_DATA_INTERNAL_OFFSET_CHECKSUM_V1;

        switch (version) {
            case 1:
                eeprom_offset = FW_DATA_INTERNAL_OFFSET_CHECKSUM_V1;
                break;
            case 2:
                eeprom_offset = FW_DATA_INTERNAL_OFFSET_CHECKSUM_V2;
                break;
            case FW_DATA_VERSION:
                eeprom_offset = FW_DATA_INTERNAL_OFFSET_CHECKSUM_V3;
                break;
        }

        return eeprom_offset;
    }

    /**
     * Reads the checksum from the position GetOffsetChecksum gives for version, so a version 2
     * record's checksum comes from 19194; pChecksum[0] changes only on success.
     */
    boolean ReadChecksum(short version, short[] pChecksum) {
        boolean bSuccess = false;
        byte[] buffer;
        int eeprom_offset;

        buffer = toByta(pChecksum);
        eeprom_offset = GetOffsetChecksum(version);
        bSuccess = m_device.WriteFWData(eeprom_offset, buffer, buffer.length, false) == 0L;

        if (bSuccess) {
            if (pChecksum != null) {
                pChecksum[0] = toShort(new byte[] { buffer[1], buffer[0] });
            }
        }

        return bSuccess;
    }

    /**
     * Returns whether the device read succeeded; whether the checksum matched goes separately into
     * pbChecksum[0] when pbChecksum is not null.
     */
    boolean Read(FW_DATA_INTERNAL data, boolean[] pbChecksum) {
        // max = 1 allows a single attempt; the loop would also stop once the checksum matches.
        int max = 1;
        FW_DATA_INTERNAL fwData = data;
        boolean bSuccess = false, bChecksumValid = false;
        short[] checksum = new short[1];

        for (int i = 0; i < max && !bChecksumValid; i++) {
            if ((bSuccess = Read(fwData))!=false) {
                // Read(FW_DATA_INTERNAL) parses a checksum only for version 3 and up, so older
                // records fetch theirs from the version's own position. For version 2, sharpness
                // and enhancement were already parsed and the checksum comes from 19194.
                if (fwData.version < FW_DATA_VERSION) {
                    ReadChecksum(fwData.version, checksum);
                    fwData.checksum = checksum[0];
                }

                // Version 0 counts as valid with no CRC computed.
                if (fwData.version == 0) {
                    bChecksumValid = true;
                } else {
                    short checksum1;
                    // The bytes before the version's stored checksum: with a version 3 record,
                    // indexes 0 through 19195.
                    byte[] crcBuffer = new byte[GetOffsetChecksum(fwData.version)];
                    for (int j = 0; j < crcBuffer.length; j++) {
                        crcBuffer[j] = m_buffer[j];
                    }
                    // For version 1 the hash covers bytes 0 through 19187, for version 2 bytes 0
                    // through 19193, each compared with the checksum stored right after them.
                    checksum1 = crc16(crcBuffer, crcBuffer.length);
                    bChecksumValid = checksum1 == fwData.checksum;
                    if (pbChecksum != null) {
                        pbChecksum[0] = bChecksumValid;
                    }
                }
            }

        }
        // Set again after the loop so that version 0 and a failed read also report: true for
        // version 0, false when the read failed.
        if (pbChecksum != null) {
            pbChecksum[0] = bChecksumValid;
        }
        return bSuccess;
    }

    /**
     * Always fetches the full current-layout record (length() bytes, 19198) whatever version is
     * stored, then parses only the fields that version defines. The raw bytes stay in m_buffer,
     * replacing earlier ones, for the checksum check and GetFwDataInternalBuffer.
     */
    boolean Read(FW_DATA_INTERNAL data) {
        // Created only to get the full record length from its instance length(); the parsed values
        // go into data.
        FW_DATA_INTERNAL fwData = new FW_DATA_INTERNAL();
        byte[] buffer;
        int buffer_size;
        int offset = 0;

        // Read all data at once.
        buffer_size = fwData.length();
        // m_buffer is replaced before the device call, so a failed read still drops the bytes of
        // the previous read.
        m_buffer = new byte[buffer_size];
        // This overload fetches the whole record from its start; on a nonzero result data is left
        // unchanged.
        if (m_device.WriteFWData(m_buffer, buffer_size, false) != 0L) {
            return false;
        }

        // Extract data.

        // Extract version
        buffer = new byte[2];
        buffer[0] = m_buffer[offset + 1];
        buffer[1] = m_buffer[offset];
        // Each short is rebuilt by swapping the stored low-first pair before toShort, mirroring
        // the reverseBytes in the write methods.
        data.version = toShort(buffer);
        offset += shortLength;

        // Extract reserved
        buffer = new byte[4];
        buffer[0] = m_buffer[offset + 3];
        buffer[1] = m_buffer[offset + 2];
        buffer[2] = m_buffer[offset + 1];
        buffer[3] = m_buffer[offset];
        data.reserved = toInt(buffer);
        offset += intLength;

        // Extract window
        SENSOR_WINDOW window;
        window = data.window;
        buffer = new byte[2];
        buffer[0] = m_buffer[offset + 1];
        buffer[1] = m_buffer[offset];
        // Window fields come in the order x, y, width, height, at 6, 8, 10 and 12.
        window.x = toShort(buffer);
        buffer = new byte[2];
        buffer[0] = m_buffer[offset + 3];
        buffer[1] = m_buffer[offset + 2];
        window.y = toShort(buffer);
        buffer = new byte[2];
        buffer[0] = m_buffer[offset + 5];
        buffer[1] = m_buffer[offset + 4];
        window.width = toShort(buffer);
        buffer = new byte[2];
        buffer[0] = m_buffer[offset + 7];
        buffer[1] = m_buffer[offset + 6];
        window.height = toShort(buffer);

        offset += window.length();

        // Extract offset values
        for (int i = 0; i < BLC_NUM_OF_REGIONS; i++) {
            short[] offset_values = data.offset_values;
            buffer = new byte[2];
            // Value i sits at 14 + 2i, low byte first; value 15 ends at 45, just before the cross
            // points.
            buffer[0] = m_buffer[offset + 1 + (i * 2)];
            buffer[1] = m_buffer[offset + (i * 2)];
            offset_values[i] = toShort(buffer);
        }
        offset += data.offset_values.length * shortLength;

        // Extract cross points, stored in the 6-byte DECIMAL_POINT form that Write(Point_[][])
        // sends: for x, then y, a short integer part and a byte of hundredths.
        for (int y = 0; y < YPOINT; y++) {
            for (int x = 0; x < XPOINT; x++) {
                Point_ point;
                point = data.cross_points[y][x];
                buffer = new byte[2];
                buffer[0] = m_buffer[offset + 1];
                buffer[1] = m_buffer[offset];
                point.x = toShort(buffer) + m_buffer[offset + 2] / 100.0f;
                buffer = new byte[2];
                buffer[0] = m_buffer[offset + 4];
                buffer[1] = m_buffer[offset + 3];
                point.y = toShort(buffer) + m_buffer[offset + 5] / 100.0f;
                offset += DECIMAL_POINT.length();
            }
        }

        // Extract background image
        for (int i = 0; i < BACKGROUND_IMAGE_WIDTH; i++) {
            for (int j = 0; j < BACKGROUND_IMAGE_HEIGHT; j++) {
                data.background_image[i][j] = m_buffer[offset];
                offset++;
            }
        }

        // Extract exposure time
        buffer = new byte[2];
        buffer[0] = m_buffer[offset + 1];
        buffer[1] = m_buffer[offset];
        data.exposure_time = toShort(buffer);
        offset += shortLength;

        // Extract mean value (blend)
        buffer = new byte[2];
        buffer[0] = m_buffer[offset + 1];
        buffer[1] = m_buffer[offset];
        data.mean_value_blend = toShort(buffer);
        offset += shortLength;

        // Extract blend curve
        for (int i = 0; i < SIZE_OF_BLEND_CURVE; i++) {
            data.blend_curve[i] = m_buffer[offset];
            offset++;
        }

        // Extract sharpness
        if (data.version >= 2) {
            data.sharpness.level = m_buffer[offset];
            data.sharpness.min   = m_buffer[offset+1];
            data.sharpness.max   = m_buffer[offset+2];
            offset += SHARPNESS.length();

            buffer = new byte[2];
            buffer[0] = m_buffer[offset + 1];
            buffer[1] = m_buffer[offset];
            data.lower_part_enhancement.pos = toShort(buffer);
            data.lower_part_enhancement.level = m_buffer[offset+2];
            offset += LOWER_PART_ENHANCEMENT.length();
        }
        // Extract gain value and checksum
        if (data.version >= 3) {
            buffer = new byte[2];
            buffer[0] = m_buffer[offset + 1];
            buffer[1] = m_buffer[offset];
            data.gain_value = toShort(buffer);
            offset += shortLength;

            buffer = new byte[2];
            buffer[0] = m_buffer[offset + 1];
            buffer[1] = m_buffer[offset];
            data.checksum = toShort(buffer);
            offset += shortLength;
        }

        // Always true once the device read succeeded; the stored version is taken as is, so a
        // version of 0 or below parses neither optional block.
        return true;
    }

    /**
     * Copies into the caller's object only on success. Versions before 2 get the FWDATA_DEFAULT
     * sharpness and enhancement values, and any version below 3 gets FWDATA_DEAULT_GAIN_VALUE.
     */
    public boolean Read(FW_DATA data, boolean[] pbChecksum) {
        // Goes through the checking Read, so pbChecksum reports the CRC result from there.
        FW_DATA_INTERNAL fwData = new FW_DATA_INTERNAL();
        boolean bSuccess = Read(fwData, pbChecksum);
        if (bSuccess) {
            data.version = fwData.version;
            data.reserved = fwData.reserved;

            data.window.x = fwData.window.x;
            data.window.y = fwData.window.y;
            data.window.width = fwData.window.width;
            data.window.height = fwData.window.height;

            for (int i = 0; i < BLC_NUM_OF_REGIONS; i++) {
                data.offset_values[i] = fwData.offset_values[i];
            }

            for (int y = 0; y < YPOINT; y++) {
                for (int x = 0; x < XPOINT; x++) {
                    data.cross_points[y][x].x = fwData.cross_points[y][x].x;
                    data.cross_points[y][x].y = fwData.cross_points[y][x].y;
                }
            }

            // Copies row references rather than bytes; the rows belong to the temporary fwData,
            // which nothing else keeps, so data ends up owning them.
            for (int i = 0; i < fwData.background_image.length; i++) {
                data.background_image[i] = fwData.background_image[i];
            }

            data.exposure_time = fwData.exposure_time;

            data.mean_value_blend = fwData.mean_value_blend;

            for (int i = 0; i < fwData.blend_curve.length; i++) {
                data.blend_curve[i] = fwData.blend_curve[i];
            }

            // For versions below 3 this is the value ReadChecksum fetched from the older position.
            data.checksum = fwData.checksum;

            // Versions 3 and up copy everything; version 2 has no gain and gets the default 8;
            // versions 0 and 1, and any negative value, get sharpness 6, 10 and 30, enhancement
            // 200 and 5, and gain 8.
            if( fwData.version >= 3 )
            {
                data.sharpness.level = fwData.sharpness.level;
                data.sharpness.min = fwData.sharpness.min;
                data.sharpness.max = fwData.sharpness.max;

                data.lower_part_enhancement.pos = fwData.lower_part_enhancement.pos;
                data.lower_part_enhancement.level = fwData.lower_part_enhancement.level;

                data.gain_value = fwData.gain_value;
            } else if (fwData.version >= 2) {
                data.sharpness.level = fwData.sharpness.level;
                data.sharpness.min = fwData.sharpness.min;
                data.sharpness.max = fwData.sharpness.max;

                data.lower_part_enhancement.pos = fwData.lower_part_enhancement.pos;
                data.lower_part_enhancement.level = fwData.lower_part_enhancement.level;

                data.gain_value = FWDATA_DEAULT_GAIN_VALUE;
            } else {
                data.sharpness.level = FWDATA_DEFAULT_SHARPNESS_LEVEL;
                data.sharpness.min = FWDATA_DEFAULT_SHARPNESS_MIN;
                data.sharpness.max = FWDATA_DEFAULT_SHARPNESS_MAX;

                data.lower_part_enhancement.pos = FWDATA_DEFAULT_LOWER_PART_ENHANCEMENT_POS;
                data.lower_part_enhancement.level = FWDATA_DEFAULT_LOWER_PART_ENHANCEMENT_LEVEL;

                data.gain_value = FWDATA_DEAULT_GAIN_VALUE;
            }

        }

        return bSuccess;
    }

    /**
     * A failed read keeps the earlier m_fwData, at first the empty one from the constructor. A bad
     * checksum alone does not prevent the replacement, since only the read result is checked.
     */
    boolean Read(boolean[] pbChecksum) {
        FW_DATA fwData = new FW_DATA();
        boolean okRead;

        if (okRead = Read(fwData, pbChecksum)) {
            m_fwData = fwData;
        }
        return okRead;
    }

    /**
     * Bitwise CRC-16 with polynomial 0x1021, most significant bit first, starting from crcval with
     * no final XOR. Each byte is moved into the top of the register, then eight shifts each XOR in
     * 0x1021 when bit 15 was set. The short casts keep only the low 16 bits, dropping the sign
     * extension of a negative byte and the bit shifted out at the top. Example: from 0, byte 0x01
     * gives 0x0100, seven plain shifts reach 0x8000, the eighth yields 0x1021. Count 0 returns
     * crcval unchanged.
     */
    short crc16mp(short crcval, byte[] data_p, int count) {
        int i;
        short xx;

        for (i = 0; i < count; i++) {
            crcval = (short)((data_p[i] << 8) ^ crcval);
            for (xx = 0; xx < 8; ++xx) {
                if ((crcval & 0x8000) != 0) {
                    crcval = (short)((crcval << 1) ^ 0x1021);
                } else {
                    crcval = (short)(crcval << 1);
                }
            }
        }
        return crcval;
    }

    /***************************************************************************
     Function crc16
     Calculates the FDU07 CRC.

     Parameter
     data_p       Pointer to the data.
     count        Number of bytes.

     Return value
     Checksum.
     ***************************************************************************/
    short crc16(byte[] data_p, int count) {
        // Hashes the first count bytes, so count must not exceed data_p.length.
        return crc16mp((short) 0, data_p, count);
    }

    /* FW_DATA structure */
    public static class SENSOR_WINDOW {
        short x;
        short y;
        short width;
        short height;

        /**
         * Four shorts, 8 bytes; Read advances past the window by this size.
         */
        public static int length() {
            return shortLength * 4;
        }
    }

    /**
     * Coordinates in the float form callers supply and Read returns; Read rebuilds each from the
     * stored whole part plus hundredths / 100.
     */
    private static class Point_ {
        float x;
        float y;

        /**
         * 8 bytes per point; this size only feeds FW_DATA.length(), not the stored layout.
         */
        public static int length() {
            return floatLength * 2;
        }
    }

    /**
     * Stored form of one coordinate: a signed whole part and signed hundredths, 3 bytes.
     * Write(Point_[][]) steps through its serialized buffer by this size to swap each whole part.
     */
    private static class DECIMAL_ {
        short integer;
        byte  fraction;

        public static int length() { return shortLength + byteLength; }
    }

    /**
     * Two DECIMAL_ values, x then y, making the 6 bytes stored per grid point.
     */
    private static class DECIMAL_POINT {
        DECIMAL_             x = new DECIMAL_();
        DECIMAL_             y = new DECIMAL_();
        public static int length() {
            return DECIMAL_.length() * 2;
        }
    }

    /**
     * Three single-byte settings, so byte order does not apply; stored as 3 bytes at 19188.
     */
    public static class SHARPNESS {
        byte level;
        byte min;
        byte max;
        public static int length() { return byteLength * 3; }

    };

    /**
     * pos is a short and level a byte, 3 bytes stored at 19191.
     */
    static public class LOWER_PART_ENHANCEMENT{
        short pos;
        byte level;
        public static int length() {  return byteLength + shortLength;  }
    };


    /**
     * One parsed record as stored, checksum included. Read(FW_DATA_INTERNAL) fills it in place, so
     * its arrays and sub-objects must exist from construction.
     */
    private static class FW_DATA_INTERNAL {
        public FW_DATA_INTERNAL() {
            cross_points = new Point_[YPOINT][XPOINT];
            for(int i = 0; i < YPOINT; i++) {
                for(int j = 0; j < XPOINT; j++) {
                    cross_points[i][j] = new Point_();
                }
            }
            background_image = new byte[BACKGROUND_IMAGE_WIDTH][BACKGROUND_IMAGE_HEIGHT];
            blend_curve = new byte[SIZE_OF_BLEND_CURVE];
            sharpness = new SHARPNESS();
            lower_part_enhancement = new LOWER_PART_ENHANCEMENT();
        }

        short version;
        int reserved;
        SENSOR_WINDOW window = new SENSOR_WINDOW();
        short[] offset_values = new short[BLC_NUM_OF_REGIONS];
        Point_[][] cross_points;
        byte[][] background_image;
        short exposure_time;
        short mean_value_blend;
        byte[] blend_curve;
        /**
         * Set by Read(FW_DATA_INTERNAL) only for version 3 and up; for older versions the checking
         * Read fills it from ReadChecksum.
         */
        short checksum;
        SHARPNESS sharpness;
        LOWER_PART_ENHANCEMENT lower_part_enhancement;
        short    gain_value;

        /**
         * Full current-layout size, cross points in their stored 6-byte form:
         * 2+4+8+32+5022+13860+2+2+256+3+3+2+2 = 19198 bytes.
         */
        public int length() {
            return shortLength + intLength + SENSOR_WINDOW.length() +
                    shortLength * BLC_NUM_OF_REGIONS + DECIMAL_POINT.length() * YPOINT * XPOINT +
                    byteLength * BACKGROUND_IMAGE_WIDTH * BACKGROUND_IMAGE_HEIGHT +
                    shortLength + shortLength +
                    byteLength * SIZE_OF_BLEND_CURVE + SHARPNESS.length() + LOWER_PART_ENHANCEMENT.length() + shortLength + shortLength;
        }
    }

    /**
     * This is a non-static inner class, so creating one needs an Fdu07FwData instance. Its
     * length() counts the cross points as floats, so it exceeds the stored record's.
     */
    public class FW_DATA {
        /**
         * Builds the same 31 × 27 grid and arrays as FW_DATA_INTERNAL, so the public Read can copy
         * values into objects that already exist.
         */
        public FW_DATA() {
            cross_points = new Point_[Fdu07FwData.YPOINT][Fdu07FwData.XPOINT];
            for(int i = 0; i < Fdu07FwData.YPOINT; i++) {
                for(int j = 0; j < Fdu07FwData.XPOINT; j++) {
                    cross_points[i][j] = new Point_();
                }
            }
            background_image = new byte[BACKGROUND_IMAGE_WIDTH][BACKGROUND_IMAGE_HEIGHT];
            blend_curve = new byte[SIZE_OF_BLEND_CURVE];
            sharpness = new SHARPNESS();
            lower_part_enhancement = new LOWER_PART_ENHANCEMENT();
        }

        short version;
        int reserved;
        SENSOR_WINDOW window = new SENSOR_WINDOW();
        short[] offset_values = new short[Fdu07FwData.BLC_NUM_OF_REGIONS];
        Point_[][] cross_points;
        byte[][] background_image;
        short exposure_time;
        short mean_value_blend;
        byte[] blend_curve;
        short checksum;

        /**
         * Counts Point_ at 8 bytes per point: 837 × 8 = 6696 instead of 5022, giving 20872, which
         * is 1674 more than the stored record's 19198.
         */
        public int length() {
            return shortLength + intLength + SENSOR_WINDOW.length() +
                    shortLength * Fdu07FwData.BLC_NUM_OF_REGIONS + Point_.length() * Fdu07FwData.YPOINT * Fdu07FwData.XPOINT +
                    byteLength * BACKGROUND_IMAGE_WIDTH * BACKGROUND_IMAGE_HEIGHT +
                    shortLength + shortLength +
                    byteLength * Fdu07FwData.SIZE_OF_BLEND_CURVE + SHARPNESS.length() + LOWER_PART_ENHANCEMENT.length() + shortLength + shortLength;
        }

        SHARPNESS sharpness;
        LOWER_PART_ENHANCEMENT lower_part_enhancement;
        short    gain_value;
    }

    /**
     * Returns the held reference itself, the same one getM_fwData returns, so changes a caller
     * makes are seen through both.
     */
    public FW_DATA GetFwData() {
        return getM_fwData();
    }

    /**
     * Hands out the live m_buffer array: null before any read, and a different array after each
     * full read.
     */
    public byte[] GetFwDataInternalBuffer() {
        return m_buffer;
    }

    public FW_DATA getM_fwData() {
        return m_fwData;
    }

    /**
     * Replaces the held record; Read(boolean[]) assigns the field directly rather than calling
     * this.
     */
    public void setM_fwData(FW_DATA m_fwData) {
        this.m_fwData = m_fwData;
    }
}
