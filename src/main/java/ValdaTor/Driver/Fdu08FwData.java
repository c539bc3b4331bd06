/*
 * Loads a sensor's calibration block, either from a cache file named after the device serial in
 * app storage or else from the device, and decodes it into the FW_DATA held by this object.
 * Read(boolean[]) drives the chain. Read(FW_DATA_INTERNAL) fills the shared buffer field and
 * parses it field by field into the stored layout. CopyFwDataInternalToFwData then turns the
 * fixed-point cross points into floats and unpacks the 9-bit blend curve. A block that came from
 * the device is written back to the cache file, so a later read for the same serial can come from
 * the file.
 */
package ValdaTor.Driver;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Fdu08FwData {

    /**
     * Used only to find the app's files directory for the cache file.
     */
    private Context mContext;

    /**
     * Holds SGDEV_SN_LEN + 1 = 16 serial bytes; they supply the cache file name.
     */
    byte[] m_deviceSN;

    private FW_DATA m_fwData;

    public static final int BACKGROUND_IMAGE_WIDTH = 150;
    public static final int BACKGROUND_IMAGE_HEIGHT = 100;

    private static final int HBOX = 10;
    private static final int WBOX = 10;

    /**
     * The cross-point grid is 31 columns by 41 rows, and both point arrays are indexed [y][x].
     */
    private static final int XPOINT = 31;
    private static final int YPOINT = 41;

    private static final int XBOX = HBOX * 3;
    private static final int YBOX = WBOX * 4;
    private static final int FW_DATA_VERSION = 0;

    private static final int SGDEV_SN_LEN = 15;

    private static final int FWDATA_DEAULT_GAIN_VALUE = 8;
    private static final int FWDATA_DEFAULT_SHARPNESS_MIN = 10;
    private static final int FWDATA_DEFAULT_SHARPNESS_MAX = 30;
    private static final int FWDATA_DEFAULT_SHARPNESS_LEVEL = 6;
    private static final int FWDATA_DEFAULT_LOWER_PART_ENHANCEMENT_POS = 200;
    private static final int FWDATA_DEFAULT_LOWER_PART_ENHANCEMENT_LEVEL = 5;

    /**
     * The curve has 256 entries of 9 bits each. The stored block keeps their top bits packed eight
     * per byte in 32 bytes, and their low 8 bits one byte per entry.
     */
    private static final int SIZE_OF_BLEND_CURVE = 8 * 8 * 4; // 256

    /**
     * Cross-point fractions are hundredths, so integer 12 with fraction 25 becomes 12.25.
     */
    private static final int BLC_OFFSET_PRECISION = 100;
    private static final int BLC_NUM_OF_REGIONS = 16;
    private static final int BLC_MAX_EXPOSURE_TIME = 1250;

    private ISensor m_device;

    /**
     * Copies exactly 16 bytes, so deviceSN must hold at least that many or an
     * ArrayIndexOutOfBoundsException is thrown. m_fwData stays a zero-filled FW_DATA until a Read
     * succeeds.
     */
    public Fdu08FwData(ISensor device, byte[] deviceSN, Context context) {

        m_device = device;
        m_deviceSN = new byte[SGDEV_SN_LEN + 1];
        for (int i = 0; i < SGDEV_SN_LEN + 1; i++) {

            m_deviceSN[i] = deviceSN[i];
        }
        setM_fwData(new FW_DATA());
        this.mContext = context;

    }


    /**
     * Both grids must already hold YPOINT by XPOINT non-null elements. The fraction is a signed
     * byte and is divided in float, so a stored byte above 127 counts as negative.
     */
    private void ConvertToPoint(DECIMAL_POINT[][] decimal_cross_points, Point_[][] crossPoints) {
        for (int y = 0; y < YPOINT; y++) {
            for (int x = 0; x < XPOINT; x++) {

                crossPoints[y][x].x = decimal_cross_points[y][x].x.integer + decimal_cross_points[y][x].x.fraction / (float) BLC_OFFSET_PRECISION;
                crossPoints[y][x].y = decimal_cross_points[y][x].y.integer + decimal_cross_points[y][x].y.fraction / (float) BLC_OFFSET_PRECISION;
            }
        }


    }


    /**
     * The do-while(false) runs once. On success the decoded fields are assigned to m_fwData by
     * reference, so m_fwData shares its arrays with the FW_DATA built here. On failure m_fwData
     * keeps its previous contents.
     */
    public boolean Read(boolean[] pbChecksum) {
        FW_DATA fwData = new FW_DATA();

        boolean bSuccess = false;

        do {
            bSuccess = this.Read(fwData, pbChecksum);

        } while (false);

        if (bSuccess) {
            this.getM_fwData().version = fwData.version;
            this.getM_fwData().reserved = fwData.reserved;
            this.getM_fwData().window = fwData.window;
            this.getM_fwData().cross_points = fwData.cross_points;
            this.getM_fwData().background_image = fwData.background_image;


            this.getM_fwData().exposure_time = fwData.exposure_time;
            this.getM_fwData().mean_value_blend = fwData.mean_value_blend;
            this.getM_fwData().blend_curve = fwData.blend_curve;
            this.getM_fwData().lower_part_enhancement = fwData.lower_part_enhancement;
            this.getM_fwData().gain_value = fwData.gain_value;
            this.getM_fwData().checksum = fwData.checksum;
        }
        return bSuccess;


    }


    /**
     * Entry i takes its top bit from byte i/8 of the high bits, MSB first, above low byte i. For
     * index 10 that is byte 1, shifted right by 7 - 2 = 5. With high byte 0x20 and low byte 0x34
     * the entry is 0x134 = 308. Always returns true.
     */
    public boolean Read(FW_DATA_INTERNAL data, short[] blend_curve) {
        boolean bSuccess = true;

        int pos = 0;
        int pos_bit = 0;
        for (int index = 0; index < SIZE_OF_BLEND_CURVE; index++) {

            pos = index / 8;
            pos_bit = index % 8;

            byte bit = data.blend_curve_high_bits[pos];
            // The & 0xff keeps the sign of a low byte above 127 from spreading into bit 8.
            blend_curve[index] = (short) ((((bit >> (7 - pos_bit)) & 1) << 8) | (data.blend_curve_low_bytes[index] & 0xff));

        }

        return bSuccess;
    }

    /**
     * The do-while(false) is a block that break leaves early. The copy runs only after the raw
     * read succeeds; otherwise data is left untouched.
     */
    public boolean Read(FW_DATA data, boolean[] pbChecksum) {
        boolean bSuccess = false;
        FW_DATA_INTERNAL data_internal = new FW_DATA_INTERNAL();

        do {
            bSuccess = this.Read(data_internal);

            if (bSuccess == false) {
                break;
            }

            bSuccess = CopyFwDataInternalToFwData(data, data_internal);

        } while (false);

        return bSuccess;
    }


    /**
     * Returns false only for a null argument. Background rows are assigned, not copied, so data
     * and data_internal share them afterwards. The blend-curve result is ignored because that Read
     * always returns true.
     */
    public boolean CopyFwDataInternalToFwData(FW_DATA data, FW_DATA_INTERNAL data_internal) {
        if (data == null || data_internal == null) {
            return false;
        }

        data.version = data_internal.version;
        data.reserved = data_internal.reserved;
        data.window.x = data_internal.window.x;
        data.window.y = data_internal.window.y;
        data.window.width = data_internal.window.width;
        data.window.height = data_internal.window.height;
        ConvertToPoint(data_internal.cross_points, data.cross_points);
        for (int i = 0; i < data_internal.background_image.length; i++) {
            data.background_image[i] = data_internal.background_image[i];
        }

        data.exposure_time = data_internal.exposure_time;
        data.mean_value_blend = data_internal.mean_value_blend;
        Read(data_internal, data.blend_curve);
        data.checksum = data_internal.checksum;
        data.lower_part_enhancement.pos = data_internal.lower_part_enhancement.pos;
        data.lower_part_enhancement.level = data_internal.lower_part_enhancement.level;
        data.gain_value = data_internal.gain_value;
        return true;
    }


    /**
     * Raw stored block from the most recent Read(FW_DATA_INTERNAL). Each call replaces it with a
     * fresh array, and it is null before the first call.
     */
    byte[] buffer;

    // Reads the cached config file into buffer, or writes buffer to it when isWrite is set.
    boolean WriteFWFile(byte[] pbFWData, int cbFWData, boolean isWrite) {
        boolean bResult = false;

        // The serial bytes, any terminating zeros left out, make the file name.
        File fwFile = new File( mContext.getFilesDir(), new String(m_deviceSN).replace("\0", "") + ".cfg" );
        // A read puts at most cbFWData bytes into buffer, and only when the file is at least that
        // long. A shorter or missing file gives false, and the caller then asks the device.
        if ( !isWrite ) {
            if (fwFile.exists()) {
                try (FileInputStream fwIN = new FileInputStream( fwFile );
                     BufferedInputStream fwINBuf = new BufferedInputStream(fwIN)) {
                    if ( fwFile.length() >= cbFWData ) {
                        fwINBuf.read( buffer, 0, cbFWData );
                        bResult = true;
                    }
                    fwINBuf.close();
                    fwIN.close();

                } catch (Exception e) {

                    e.printStackTrace();
                }
            } else {
                Log.d("Fdu08FwData", "config file not exist!");
            }
        }
        else {
            // A write replaces any existing file with the whole buffer. Any exception is printed
            // and leaves the result false.
            try (FileOutputStream fwOUT = new FileOutputStream( fwFile );
                 BufferedOutputStream fwOUTBuf = new BufferedOutputStream( fwOUT )) {
                fwOUTBuf.write( buffer );
                fwOUTBuf.close();
                fwOUT.close();

                bResult = true;
            } catch (Exception e) {

                e.printStackTrace();
            }

        }

        return bResult;
    }

    /**
     * The local fwData serves only to size buffer. Each multi-byte field is copied into a small
     * array in reverse byte order before conversion. Offsets advance in stored order, so this
     * parse, FW_DATA_INTERNAL.length() and the cached file must all agree on the layout.
     */
    boolean Read(FW_DATA_INTERNAL data) {
        FW_DATA_INTERNAL fwData = new FW_DATA_INTERNAL();

        boolean bSuccess = false;
        int offset = 0;
        do {

            int length = fwData.length();
            buffer = new byte[length];
            boolean IsReadFile = false;
            // The cache file is tried first, and the device is asked only when the file read gives
            // false.
            IsReadFile = WriteFWFile(buffer, length, false);
            long err = 0;
            if (IsReadFile) {
                err = 0;
            } else {
                err = m_device.WriteFWData(buffer, length, false);
            }

            // A nonzero device result leaves bSuccess false, data partly untouched and nothing
            // cached.
            if (err != 0) {

                break;
            }

            byte[] bytes = new byte[2];
            bytes[0] = buffer[offset + 1];
            bytes[1] = buffer[offset];
            data.version = DataConversion.toShort(bytes);
            offset += DataConversion.shortLength;

            bytes = new byte[4];
            bytes[0] = buffer[offset + 3];
            bytes[1] = buffer[offset + 2];
            bytes[2] = buffer[offset + 1];
            bytes[3] = buffer[offset];
            data.reserved = DataConversion.toInt(bytes);
            offset += DataConversion.intLength;

            // The four window shorts sit at relative offsets 0 to 7, and offset advances once
            // after all of them.
            SENSOR_WINDOW window = data.window;
            bytes = new byte[2];
            bytes[0] = buffer[offset + 1];
            bytes[1] = buffer[offset];
            window.x = DataConversion.toShort(bytes);

            bytes = new byte[2];
            bytes[0] = buffer[offset + 3];
            bytes[1] = buffer[offset + 2];
            window.y = DataConversion.toShort(bytes);

            bytes = new byte[2];
            bytes[0] = buffer[offset + 5];
            bytes[1] = buffer[offset + 4];
            window.width = DataConversion.toShort(bytes);

            bytes = new byte[2];
            bytes[0] = buffer[offset + 7];
            bytes[1] = buffer[offset + 6];
            window.height = DataConversion.toShort(bytes);

            offset += SENSOR_WINDOW.length();


            DECIMAL_ decimal_ = null;
            for (int y = 0; y < YPOINT; y++) {
                for (int x = 0; x < XPOINT; x++) {

                    // Points are stored row by row. With 2-byte shorts and a 4-byte int, point (y,
                    // x) starts at 14 + 6 * (y * 31 + x), so point (1, 0) starts at byte 200.
                    decimal_ = data.cross_points[y][x].x;
                    bytes = new byte[2];
                    bytes[0] = buffer[offset + 1];
                    bytes[1] = buffer[offset];
                    decimal_.integer = DataConversion.toShort(bytes);
                    data.cross_points[y][x].x.fraction = buffer[offset + 2];

                    decimal_ = data.cross_points[y][x].y;
                    bytes = new byte[2];
                    bytes[0] = buffer[offset + 4];
                    bytes[1] = buffer[offset + 3];
                    decimal_.integer = DataConversion.toShort(bytes);
                    data.cross_points[y][x].y.fraction = buffer[offset + 5];

                    // Six bytes per point: a 2-byte integer and a 1-byte fraction for x, then the
                    // same for y.
                    offset += DECIMAL_POINT.length();
                }
            }

            //background_image
            for (int x = 0; x < BACKGROUND_IMAGE_WIDTH; x++) {
                // The image is stored column by column: the byte for (x, y) lies x * 100 + y bytes
                // past the image start, so (2, 5) is at 205.
                for (int y = 0; y < BACKGROUND_IMAGE_HEIGHT; y++) {
                    data.background_image[x][y] = buffer[offset];
                    offset++;
                }
            }


            // exposure_time comes before mean_value_blend in the stored block, the reverse of
            // their declaration order. Swapping these two reads would exchange the values.
            bytes = new byte[2];
            bytes[0] = buffer[offset + 1];
            bytes[1] = buffer[offset];
            data.exposure_time = DataConversion.toShort(bytes);
            offset += DataConversion.shortLength;

            bytes = new byte[2];
            bytes[0] = buffer[offset + 1];
            bytes[1] = buffer[offset];
            data.mean_value_blend = DataConversion.toShort(bytes);
            offset += DataConversion.shortLength;

            //high_bits;
            for (int x = 0; x < (SIZE_OF_BLEND_CURVE / 8); x++) {
                // The 32 packed high-bit bytes come first, then the 256 low bytes.
                data.blend_curve_high_bits[x] = buffer[offset];
                offset++;
            }
            //blend_curve_low_bytes
            for (int x = 0; x < SIZE_OF_BLEND_CURVE; x++) {
                data.blend_curve_low_bytes[x] = buffer[offset];

                offset++;
            }


            LOWER_PART_ENHANCEMENT lower_part_enhancement = data.lower_part_enhancement;
            bytes = new byte[2];
            bytes[0] = buffer[offset + 1];
            bytes[1] = buffer[offset];
            lower_part_enhancement.pos =  DataConversion.toShort(bytes);
            // level is the single byte after the two pos bytes.
            data.lower_part_enhancement.level = buffer[offset + 2];
            offset += LOWER_PART_ENHANCEMENT.length();


            bytes = new byte[2];
            bytes[0] = buffer[offset + 1];
            bytes[1] = buffer[offset];
            data.gain_value = DataConversion.toShort(bytes);
            offset += DataConversion.shortLength;

            bytes = new byte[2];
            bytes[0] = buffer[offset + 1];
            bytes[1] = buffer[offset];
            // checksum is the last stored field, so offset now equals length().
            data.checksum = DataConversion.toShort(bytes);
            offset += DataConversion.shortLength;

            bSuccess = true;


            // Only a block fetched from the device is cached; a block read from the file is not
            // rewritten.
            if ( !IsReadFile )
                WriteFWFile(buffer, length, true );

        } while (false);

        return bSuccess;
    }

    public FW_DATA GetFwData() {
        return getM_fwData();
    }

    /**
     * Returns the raw stored block of the last read, not a copy, or null before any read.
     */
    public byte[] GetFwDataInternalBuffer() {
        return buffer;
    }

    public FW_DATA getM_fwData() {
        return m_fwData;
    }

    public void setM_fwData(FW_DATA m_fwData) {
        this.m_fwData = m_fwData;
    }

    /**
     * Three one-byte settings whose packed size is 3.
     */
    private static class SHARPNESS {
        byte level;
        byte min;
        byte max;

        public static int length() {
            return DataConversion.byteLength * 3;
        }
    }

    /**
     * Fixed-point value stored as a short integer part followed by a one-byte fraction in
     * hundredths, 3 bytes in all.
     */
    private static class DECIMAL_ {
        short integer;
        byte fraction;


        public static int length() {
            return DataConversion.shortLength + DataConversion.byteLength;
        }
    }

    private static class DECIMAL_POINT {
        DECIMAL_ x;
        DECIMAL_ y;


        public DECIMAL_POINT() {
            x = new DECIMAL_();
            y = new DECIMAL_();
        }

        public static int length() {
            return DECIMAL_.length() * 2;
        }
    }


    /**
     * Stored as pos, a short, then level, a byte, 3 bytes in all.
     */
    private static class LOWER_PART_ENHANCEMENT {
        short pos;
        byte level;


        public static int length() {
            return DataConversion.byteLength + DataConversion.shortLength;
        }
    }

    /**
     * Mirrors the stored block, with fixed-point cross points and the blend curve split into
     * packed high bits and low bytes. The constructor allocates every array so the parser can
     * write into them in place.
     */
    private class FW_DATA_INTERNAL {
        short version;
        int reserved;
        SENSOR_WINDOW window = new SENSOR_WINDOW();
        DECIMAL_POINT[][] cross_points;
        byte[][] background_image;
        short mean_value_blend;
        short exposure_time;
        byte[] blend_curve_high_bits;
        byte[] blend_curve_low_bytes;

        LOWER_PART_ENHANCEMENT lower_part_enhancement;

        short gain_value;
        short checksum;

        private FW_DATA_INTERNAL() {

            cross_points = new DECIMAL_POINT[YPOINT][XPOINT];
            for (int y = 0; y < YPOINT; y++) {
                for (int x = 0; x < XPOINT; x++) {
                    cross_points[y][x] = new DECIMAL_POINT();
                }
            }
            background_image = new byte[BACKGROUND_IMAGE_WIDTH][BACKGROUND_IMAGE_HEIGHT];
            blend_curve_high_bits = new byte[SIZE_OF_BLEND_CURVE / 8];
            blend_curve_low_bytes = new byte[SIZE_OF_BLEND_CURVE];


            lower_part_enhancement = new LOWER_PART_ENHANCEMENT();


        }


        /**
         * The sum is the stored block size. With 1-byte bytes, 2-byte shorts and a 4-byte int it
         * is 2 + 4 + 8 + 7626 + 15000 + 2 + 2 + 32 + 256 + 3 + 2 + 2 = 22939. byteLength * 256 / 8
         * is evaluated left to right, giving 32.
         */
        public int length() {
            return DataConversion.shortLength +
                    DataConversion.intLength +
                    SENSOR_WINDOW.length() +
                    DECIMAL_POINT.length() * YPOINT * XPOINT +
                    DataConversion.byteLength * BACKGROUND_IMAGE_WIDTH * BACKGROUND_IMAGE_HEIGHT +
                    DataConversion.shortLength +
                    DataConversion.shortLength +
                    DataConversion.byteLength * SIZE_OF_BLEND_CURVE / 8 +
                    DataConversion.byteLength * SIZE_OF_BLEND_CURVE +

                    LOWER_PART_ENHANCEMENT.length() +
                    DataConversion.shortLength +
                    DataConversion.shortLength;

        }
    }

    /**
     * Decoded cross point in floats; length() counts two floats toward FW_DATA.length().
     */
    private static class Point_ {
        float x;
        float y;


        public static int length() {
            return DataConversion.floatLength * 2;
        }
    }

    /**
     * Four shorts, stored in the order x, y, width, height, 8 bytes when shorts are 2 bytes.
     */
    public static class SENSOR_WINDOW {
        short x;
        short y;
        short width;
        short height;

        public static int length() {
            return DataConversion.shortLength * 4;
        }

    }

    /**
     * This is the decoded form: floats for the cross points and a single 256-entry blend curve of
     * 9-bit values.
     * Its length() describes this form, not the stored buffer.
     */
    public class FW_DATA {
        short version;
        int reserved;
        SENSOR_WINDOW window = new SENSOR_WINDOW();
        Point_[][] cross_points;
        byte[][] background_image;
        short mean_value_blend;
        short exposure_time;
        short[] blend_curve;
        LOWER_PART_ENHANCEMENT lower_part_enhancement;
        short gain_value;
        short checksum;


        /**
         * window is created at its declaration, and the constructor allocates the other arrays so
         * CopyFwDataInternalToFwData can fill them in place.
         */
        public FW_DATA() {
            cross_points = new Point_[YPOINT][XPOINT];
            for (int y = 0; y < YPOINT; y++) {
                for (int x = 0; x < XPOINT; x++) {

                    cross_points[y][x] = new Point_();
                }
            }
            background_image = new byte[BACKGROUND_IMAGE_WIDTH][BACKGROUND_IMAGE_HEIGHT];
            lower_part_enhancement = new LOWER_PART_ENHANCEMENT();
            blend_curve = new short[SIZE_OF_BLEND_CURVE];
        }

        /**
         * Counts each cross point as two floats and each blend-curve entry as a short, so the
         * total differs from FW_DATA_INTERNAL.length().
         */
        public int length() {
            return DataConversion.shortLength +
                    DataConversion.intLength +
                    SENSOR_WINDOW.length() +
                    Point_.length() * YPOINT * XPOINT +
                    DataConversion.byteLength * BACKGROUND_IMAGE_WIDTH * BACKGROUND_IMAGE_HEIGHT +
                    DataConversion.shortLength +
                    DataConversion.shortLength +
                    DataConversion.shortLength * SIZE_OF_BLEND_CURVE +
                    LOWER_PART_ENHANCEMENT.length() +
                    DataConversion.shortLength +
                    DataConversion.shortLength;
        }
    }
}
