/*
 * Loads a sensor's firmware calibration record and decodes it into the FW_DATA that this object
 * holds. The record comes from a per-device cache file in the app's files directory, or from the
 * device through ISensor.WriteFWData when there is no cache. Read(boolean[]) calls Read(FW_DATA,
 * boolean[]), which has Read(FW_DATA_INTERNAL) fill the shared buffer field and parse it into the
 * packed FW_DATA_INTERNAL layout. CopyFwDataInternalToFwData then turns fixed-point cross points
 * into floats and rebuilds the 9-bit blend curve. Read(FW_DATA_INTERNAL) allocates buffer before
 * WriteFWFile reads into it, and GetFwDataInternalBuffer exposes it afterwards. Device data that
 * parses is written back to the cache.
 */
package ValdaTor.Driver;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * An instance keeps one decoded record in m_fwData, which is updated only when a read succeeds.
 */
public class Fdu08aFwData {
    private final static int BLC_NUM_OF_REGIONS = 16;
    private final static int BLC_OFFSET_PRECISION = 100;
    private final static int BLC_MAX_EXPOSURE_TIME = 1250;

    private final static int FWDATA_DEAULT_GAIN_VALUE = 8;

    private final static int FWDATA_DEFAULT_LOWER_PART_ENHANCEMENT_POS = 200;
    private final static int FWDATA_DEFAULT_LOWER_PART_ENHANCEMENT_LEVEL = 5;	//default 5

    private final static int SIZE_OF_BLEND_CURVE = 256;

    private final static int FWDATA_DEFAULT_SHARPNESS_MIN = 10;
    private final static int FWDATA_DEFAULT_SHARPNESS_MAX = 30;
    private final static int FWDATA_DEFAULT_SHARPNESS_LEVEL = 5;

    /**
     * The serial kept from the caller is SGDEV_SN_LEN plus one bytes, 16 in all, and WriteFWFile
     * strips any zero bytes from it when naming the cache file.
     */
    private final static int SGDEV_SN_LEN = 15;

    private final static int FW_DATA_VERSION = 0;
    /**
     * The grid has one more point than boxes along each axis: XPOINT is 31 columns and YPOINT is
     * 41 rows, 1271 cross points in all.
     */
    private final static int XBOX = 30;
    private final static int YBOX = XBOX + 10;
    private final static int XPOINT = XBOX + 1;
    private final static int YPOINT = YBOX + 1;
    private final static int WBOX = 10;
    private final static int HBOX = 10;
    /**
     * Image arrays are indexed [width][height], giving 150 rows of 100 bytes, 15000 bytes in the
     * record.
     */
    public final static int BACKGROUND_IMAGE_WIDTH = 150;
    public final static int BACKGROUND_IMAGE_HEIGHT = 100;



    /**
     * Raw record bytes shared between Read(FW_DATA_INTERNAL), which allocates and parses them,
     * WriteFWFile, which fills or saves them, and GetFwDataInternalBuffer; null until the first
     * read.
     */
    byte[] buffer;
    /**
     * Copy of the serial, used only to build the cache file name.
     */
    byte[] m_deviceSN;
    private Context mContext ;
    /**
     * Fixed-point value as packed in the record: a short integer part plus a signed byte fraction
     * in hundredths (BLC_OFFSET_PRECISION). length() is the packed size of the short and the byte.
     */
    private static class DECIMAL_{
        short integer;
        byte fraction;
        public static int length(){
            return DataConversion.shortLength + DataConversion.byteLength;
        }
    }


    /**
     * Packed as x's integer and fraction followed by y's integer and fraction.
     */
    private static class DECIMAL_POINT {
        DECIMAL_ x = new DECIMAL_();
        DECIMAL_ y = new DECIMAL_();

        public DECIMAL_POINT(){ }

        public static int length(){
            return DECIMAL_.length() * 2;
        }
    };

    /**
     * Decoded cross point that ConvertToPoint produces from a DECIMAL_POINT.
     */
    private static class Point_{
        float x;
        float y;

        public static int length(){
            return DataConversion.floatLength * 2;
        }
    };

    public static class SENSOR_WINDOW{
        short x;
        short y;
        short width;
        short height;

        public static int length(){
            return DataConversion.shortLength * 4;
        }
    };

    private static class SHARPNESS{
        byte min;
        byte max;
        byte level;

        public static int length(){
            return DataConversion.byteLength * 3;
        }
    };

    /**
     * Packed as the short pos followed by the byte level.
     */
    private static class LOWER_PART_ENHANCEMENT{
        short pos;
        byte level;

        public static int length(){
            return DataConversion.byteLength + DataConversion.shortLength;
        }
    };

    /**
     * Decoded form of the record. Its length() sizes this decoded shape, with points as two floats
     * and the curve as 256 shorts, so it differs from FW_DATA_INTERNAL.length(), which is what
     * sizes the buffer.
     */
    public class FW_DATA{
        short version;
        int reserved;
        SENSOR_WINDOW window = new SENSOR_WINDOW();
        Point_ cross_points[][];
        byte background_image[][];
        short blend_curve[];
        LOWER_PART_ENHANCEMENT lower_part_enhancement ;
        short exposure_time;
        short mean_value_blend;
        short gain_value;
        short checksum;

        public FW_DATA(){
            cross_points = new Point_[YPOINT][XPOINT];
            for(int i=0; i<YPOINT; i++){
                for(int j=0; j<XPOINT; j++){
                    cross_points[i][j] = new Point_();
                }
            }
            background_image = new byte[BACKGROUND_IMAGE_WIDTH][BACKGROUND_IMAGE_HEIGHT];
            blend_curve = new short[SIZE_OF_BLEND_CURVE];
            lower_part_enhancement = new LOWER_PART_ENHANCEMENT();
        }

        public int length(){
            return DataConversion.shortLength + DataConversion.intLength + SENSOR_WINDOW.length() + Point_.length() * YPOINT * XPOINT
                    + DataConversion.byteLength * BACKGROUND_IMAGE_WIDTH * BACKGROUND_IMAGE_HEIGHT + DataConversion.shortLength + DataConversion.shortLength + DataConversion.shortLength * SIZE_OF_BLEND_CURVE
                    + LOWER_PART_ENHANCEMENT.length() + DataConversion.shortLength + DataConversion.shortLength;
        }
    };

    /**
     * Mirrors the raw record. The blend curve is split into 32 bytes holding one high bit per
     * entry and 256 low bytes.
     */
    private class FW_DATA_INTERNAL{
        short version;
        int reserved;
        SENSOR_WINDOW window = new SENSOR_WINDOW();
        DECIMAL_POINT cross_points[][];
        byte background_image[][];
        byte blend_curve_high_bits[];
        byte blend_curve_low_bytes[];
        LOWER_PART_ENHANCEMENT lower_part_enhancement ;
        short exposure_time;
        short mean_value_blend;
        short gain_value;
        short checksum;

        private FW_DATA_INTERNAL(){
            cross_points = new DECIMAL_POINT[YPOINT][XPOINT];
            for(int i=0; i<YPOINT; i++){
                for(int j=0; j<XPOINT; j++){
                    cross_points[i][j] = new DECIMAL_POINT();
                }
            }
            background_image = new byte[BACKGROUND_IMAGE_WIDTH][BACKGROUND_IMAGE_HEIGHT];
            blend_curve_high_bits = new byte[SIZE_OF_BLEND_CURVE/8];
            blend_curve_low_bytes = new byte[SIZE_OF_BLEND_CURVE];
            lower_part_enhancement = new LOWER_PART_ENHANCEMENT();
        }

        /**
         * With shortLength 2, intLength 4 and byteLength 1 this is 14 header bytes + 7626 for the
         * points + 15000 for the image + 4 + 288 for the curve + 3 + 4, which is 22939 bytes.
         */
        public int length(){
            return DataConversion.shortLength + DataConversion.intLength + SENSOR_WINDOW.length() + DECIMAL_POINT.length() * YPOINT * XPOINT
                    + DataConversion.byteLength * BACKGROUND_IMAGE_WIDTH * BACKGROUND_IMAGE_HEIGHT + DataConversion.shortLength + DataConversion.shortLength + DataConversion.byteLength * SIZE_OF_BLEND_CURVE/8 + DataConversion.byteLength * SIZE_OF_BLEND_CURVE
                    + LOWER_PART_ENHANCEMENT.length() + DataConversion.shortLength + DataConversion.shortLength;
        }
    };

    private ISensor	m_device;
    private FW_DATA m_fwData;

    /**
     * Each coordinate is the integer part plus the fraction divided by 100. For example, integer
     * 12 and fraction 34 give 12.34. Because the fraction byte is signed, fraction -5 with integer
     * 12 gives 11.95.
     */
    private void ConvertToPoint(DECIMAL_POINT decimal_cross_points[][], Point_ cross_points[][]){
        for(int y=0; y<YPOINT; y++){
            for(int x=0; x<XPOINT; x++){
                cross_points[y][x].x = decimal_cross_points[y][x].x.integer + (float)decimal_cross_points[y][x].x.fraction/BLC_OFFSET_PRECISION;
                cross_points[y][x].y = decimal_cross_points[y][x].y.integer + (float)decimal_cross_points[y][x].y.fraction/BLC_OFFSET_PRECISION;
            }
        }
    }

    /**
     * deviceSN must hold at least 16 bytes, or the copy loop throws
     * ArrayIndexOutOfBoundsException. Copying means later changes to the caller's array do not
     * alter the cache file name.
     */
    public Fdu08aFwData(ISensor device, byte[] deviceSN, Context ctx){

        m_device = device;

        m_deviceSN = new byte[SGDEV_SN_LEN+1];
        for (int i = 0; i < SGDEV_SN_LEN+1; ++i) {
            m_deviceSN[i] = deviceSN[i];
        }

        setM_fwData(new FW_DATA());
        mContext = ctx;
    }

    /**
     * On success each field is assigned into the existing m_fwData, so a reference from GetFwData
     * sees the new values. The arrays, window and lower_part_enhancement objects are taken over
     * from the temporary record, not copied. On failure m_fwData keeps its previous contents.
     */
    public boolean Read(boolean pbChecksum[]){
        FW_DATA fw_data = new FW_DATA();
        boolean bSuccess = Read(fw_data, pbChecksum);
        if(bSuccess){
            getM_fwData().version = fw_data.version;
            getM_fwData().reserved = fw_data.reserved;
            getM_fwData().window = fw_data.window;
            getM_fwData().cross_points = fw_data.cross_points;
            getM_fwData().background_image = fw_data.background_image;
            getM_fwData().exposure_time = fw_data.exposure_time;
            getM_fwData().mean_value_blend = fw_data.mean_value_blend;
            getM_fwData().blend_curve = fw_data.blend_curve;
            getM_fwData().lower_part_enhancement = fw_data.lower_part_enhancement;
            getM_fwData().gain_value = fw_data.gain_value;
            getM_fwData().checksum = fw_data.checksum;
        }

        return bSuccess;
    }

    /**
     * Rebuilds each 9-bit curve entry from its high bit and low byte. blend_curve needs at least
     * 256 entries. The method always returns true.
     */
    public boolean Read(FW_DATA_INTERNAL fw_data_internal, short blend_curve[]){
        boolean bSuccess = false;

        int byte_pos = 0;
        int bit_pos = 0;
        byte bit = 0;
        short tmp_ = 0;

        bSuccess = true;
        for(int i=0; i<SIZE_OF_BLEND_CURVE; i++){
            byte_pos = i/8;
            bit_pos = i%8;
            bit = fw_data_internal.blend_curve_high_bits[byte_pos];
            // High bits are packed most significant bit first. For example, i=10 reads bit 5 of
            // byte 1, because 7 - 10%8 = 5.
            tmp_ = (short) ((bit>>(7-bit_pos)) & 0x01);
            tmp_ = (short)(tmp_<<8);
            // Masking with 0xff stops a negative low byte from sign-extending over the high bit.
            // For example, high bit 1 and low byte 0x34 give 256 | 52 = 308, and results range
            // from 0 to 511.
            blend_curve[i] = (short) (tmp_|(fw_data_internal.blend_curve_low_bytes[i] & 0xff));
        }

        return bSuccess;
    }

    /**
     * Only when the raw read and parse succeed is fw_data filled; otherwise fw_data is left as it
     * was.
     */
    public boolean Read(FW_DATA fw_data, boolean pbChecksum[]){
        FW_DATA_INTERNAL fw_data_internal = new FW_DATA_INTERNAL();
        boolean bSuccess = Read(fw_data_internal);
        if(bSuccess){
            bSuccess = CopyFwDataInternalToFwData(fw_data, fw_data_internal);
        }

        return bSuccess;
    }

    /**
     * If either argument is null, it returns false and changes nothing. The window, the lower-part
     * and scalar fields, and the cross-point values are copied by value.
     */
    public boolean CopyFwDataInternalToFwData(FW_DATA fw_data, FW_DATA_INTERNAL fw_data_internal){
        if(fw_data != null && fw_data_internal != null){
            fw_data.version = fw_data_internal.version;
            fw_data.reserved = fw_data_internal.reserved;
            fw_data.window.x = fw_data_internal.window.x;
            fw_data.window.y = fw_data_internal.window.y;
            fw_data.window.width = fw_data_internal.window.width;
            fw_data.window.height = fw_data_internal.window.height;
            ConvertToPoint(fw_data_internal.cross_points, fw_data.cross_points);
            for(int i = 0; i< fw_data_internal.background_image.length; i++){
                // Rows are assigned by reference, so fw_data shares the internal record's image
                // bytes.
                fw_data.background_image[i] = fw_data_internal.background_image[i];
            }
            fw_data.exposure_time = fw_data_internal.exposure_time;
            fw_data.mean_value_blend = fw_data_internal.mean_value_blend;
            Read(fw_data_internal, fw_data.blend_curve);
            fw_data.checksum = fw_data_internal.checksum;
            fw_data.lower_part_enhancement.pos = fw_data_internal.lower_part_enhancement.pos;
            fw_data.lower_part_enhancement.level = fw_data_internal.lower_part_enhancement.level;
            fw_data.gain_value = fw_data_internal.gain_value;
            return true;
        }
        return false;

    }
    // Loads the cached firmware data file into buffer, or saves buffer to it when isWrite is set
    boolean WriteFWFile(byte[] data,int length,boolean isWrite){
        boolean isSucess = false;
        File FileDir=mContext.getFilesDir();
        // The file name is the serial, decoded with the platform default charset and any
        // terminating zeros left out, followed by .cfg.
        File FWFile = new File(FileDir, (new String(m_deviceSN)).replace("\0", "")+".cfg");

        // A read succeeds only when the cache file is at least length bytes. The bytes go into the
        // buffer field, which must already be allocated.
        if(!isWrite){
            if(FWFile.exists()){					//读取
                try (FileInputStream fileInputStream=new FileInputStream(FWFile);
                     BufferedInputStream bufferedInputStream=new BufferedInputStream(fileInputStream)) {
                    if(FWFile.length()>=length) {//读满长度才算成功
                        bufferedInputStream.read(buffer,0,length);
                        isSucess = true;
                    }
                    bufferedInputStream.close();
                    fileInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                Log.d("Fdu08FwData","config file not exist!");
            }
        }else {
            // Overwrites the cache with the whole buffer field. Any exception is printed and the
            // method returns false.
            try (FileOutputStream fileOutputStream = new FileOutputStream(FWFile);
                 BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream)) {
                bufferedOutputStream.write(buffer);
                bufferedOutputStream.close();
                fileOutputStream.close();
                isSucess = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isSucess;
    }
    /**
     * Parses into the fw_data argument. The local fwData is only used to compute the record size.
     */
    boolean Read(FW_DATA_INTERNAL fw_data){

        boolean bSuccess = false;
        FW_DATA_INTERNAL fwData = new FW_DATA_INTERNAL();
        int total_data_length = fwData.length();
        long lResult = 0L;
        int offset = 0;
        buffer = new byte[total_data_length];

        // The cache is tried first. A hit sets lResult to 0, so cached and device bytes go through
        // the same parsing.
        boolean IsReadFile=WriteFWFile(buffer,total_data_length,false);

        if(IsReadFile){
            lResult=0L;
        }else {
            // On a cache miss the device fills the buffer. Only a result of 0 is treated as
            // success; any other value leaves fw_data untouched and returns false.
            lResult = m_device.WriteFWData(buffer, total_data_length, false);
        }
        if ( lResult == 0L )
        {
            // Multi-byte values are stored with their bytes in reverse order
            byte[] short_byte = new byte[2];
            // int_size is reused as the length of whichever array is being filled at the time.
            int int_size = short_byte.length;
            byte[] int_byte = new byte[4];

            int byteindex = 0;
            short_byte[int_size-1] = buffer[offset+byteindex];byteindex++;
            short_byte[int_size-2] = buffer[offset+byteindex];byteindex++;
            fw_data.version = DataConversion.toShort(short_byte);offset += DataConversion.shortLength;

            int_size = int_byte.length;
            int_byte = new byte[int_size];
            byteindex = 0;
            int_byte[int_size-1] = buffer[offset+byteindex];byteindex++;
            int_byte[int_size-2] = buffer[offset+byteindex];byteindex++;
            int_byte[int_size-3] = buffer[offset+byteindex];byteindex++;
            int_byte[int_size-4] = buffer[offset+byteindex];byteindex++;
            fw_data.reserved = DataConversion.toInt(int_byte);offset += DataConversion.intLength;

            // int_size is reset to 2 here, and the later short reads that index short_byte by
            // int_size rely on it staying 2.
            int_size = short_byte.length;
            byteindex = 0;
            short_byte[int_size-1] = buffer[offset+byteindex];byteindex++;
            short_byte[int_size-2] = buffer[offset+byteindex];byteindex++;
            fw_data.window.x = DataConversion.toShort(short_byte);
            short_byte[int_size-1] = buffer[offset+byteindex];byteindex++;
            short_byte[int_size-2] = buffer[offset+byteindex];byteindex++;
            fw_data.window.y = DataConversion.toShort(short_byte);
            short_byte[int_size-1] = buffer[offset+byteindex];byteindex++;
            short_byte[int_size-2] = buffer[offset+byteindex];byteindex++;
            fw_data.window.width = DataConversion.toShort(short_byte);
            short_byte[int_size-1] = buffer[offset+byteindex];byteindex++;
            short_byte[int_size-2] = buffer[offset+byteindex];byteindex++;
            fw_data.window.height = DataConversion.toShort(short_byte);
            offset += SENSOR_WINDOW.length();

            // byteindex counts the 6 bytes of one point (2 + 1 + 2 + 1), and offset advances by
            // that count after each point. The points are read row by row.
            for(int i=0; i<YPOINT; i++){
                for(int j=0; j<XPOINT; j++){
                    DECIMAL_ decimal_;
                    decimal_ = fw_data.cross_points[i][j].x;
                    byteindex = 0;
                    int_size = short_byte.length;
                    short_byte = new byte[int_size];
                    short_byte[int_size-1] = buffer[offset+byteindex];byteindex++;
                    short_byte[int_size-2] = buffer[offset+byteindex];byteindex++;
                    decimal_.integer = DataConversion.toShort(short_byte);
                    fw_data.cross_points[i][j].x.fraction = buffer[offset+byteindex];
                    decimal_ = fw_data.cross_points[i][j].y;
                    // This increment steps past the x fraction byte just read, before y's integer.
                    byteindex++;
                    int_size = short_byte.length;
                    short_byte = new byte[int_size];
                    short_byte[int_size-1] = buffer[offset+byteindex];byteindex++;
                    short_byte[int_size-2] = buffer[offset+byteindex];byteindex++;
                    decimal_.integer = DataConversion.toShort(short_byte);
                    fw_data.cross_points[i][j].y.fraction = buffer[offset+byteindex];byteindex++;
                    offset += byteindex;
                }
            }
            // Consecutive bytes fill one [i] row of 100 bytes before moving to the next of the 150
            // rows.
            for(int i = 0; i< BACKGROUND_IMAGE_WIDTH; i++){
                for(int j = 0; j< BACKGROUND_IMAGE_HEIGHT; j++){
                    fw_data.background_image[i][j] = buffer[offset];offset++;
                }
            }
            byteindex = 0;
            short_byte[int_size-1] = buffer[offset+byteindex];byteindex++;
            short_byte[int_size-2] = buffer[offset+byteindex];byteindex++;
            fw_data.exposure_time = DataConversion.toShort(short_byte);offset += DataConversion.shortLength;
            byteindex = 0;
            short_byte[int_size-1] = buffer[offset+byteindex];byteindex++;
            short_byte[int_size-2] = buffer[offset+byteindex];byteindex++;
            fw_data.mean_value_blend = DataConversion.toShort(short_byte);offset += DataConversion.shortLength;
            // The 32 packed high-bit bytes come before the 256 low bytes. Read(FW_DATA_INTERNAL,
            // short[]) relies on this split.
            for(int i=0; i<fw_data.blend_curve_high_bits.length; i++){
                fw_data.blend_curve_high_bits[i] = buffer[offset];
                offset++;
            }
            for(int i=0; i<fw_data.blend_curve_low_bytes.length; i++){
                fw_data.blend_curve_low_bytes[i] = buffer[offset];
                offset++;
            }
            // The lower-part block takes 3 bytes: the short pos, then the level byte.
            LOWER_PART_ENHANCEMENT lower_part_enhancement = fw_data.lower_part_enhancement;
            byteindex = 0;
            short_byte[int_size-1] = buffer[offset+byteindex];byteindex++;
            short_byte[int_size-2] = buffer[offset+byteindex];byteindex++;
            lower_part_enhancement.pos = DataConversion.toShort(short_byte);
            lower_part_enhancement.level = buffer[offset+byteindex];byteindex++;
            offset += byteindex;
            byteindex = 0;

            short_byte[int_size-1] = buffer[offset+byteindex];byteindex++;
            short_byte[int_size-2] = buffer[offset+byteindex];byteindex++;
            fw_data.gain_value = DataConversion.toShort(short_byte);
            offset += DataConversion.shortLength;
            byteindex = 0;

            short_byte[int_size-1] = buffer[offset+byteindex];byteindex++;
            short_byte[int_size-2] = buffer[offset+byteindex];byteindex++;
            fw_data.checksum = DataConversion.toShort(short_byte);offset += DataConversion.shortLength;

            bSuccess = true;
            // The cache is written only for device data, after a full parse, so a cache hit never
            // rewrites the file.
            if(!IsReadFile) {
                WriteFWFile(buffer, total_data_length, true);
            }

        }

        return bSuccess;
    }

    public FW_DATA GetFwData() {
        return getM_fwData();
    }

    /**
     * Returns the raw bytes from the most recent read, or null before any read.
     */
    public byte[] GetFwDataInternalBuffer() {
        return this.buffer;
    }

    public FW_DATA getM_fwData() {
        return m_fwData;
    }

    /**
     * Replaces the held record. A later successful Read(boolean[]) writes its fields into whatever
     * object is set here.
     */
    public void setM_fwData(FW_DATA m_fwData) {
        this.m_fwData = m_fwData;
    }
}
