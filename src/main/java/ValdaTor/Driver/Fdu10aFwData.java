/*
 * Reads a device's calibration block, either from a cache file named by the device's serial number
 * in the app's files directory or, if that fails, from the sensor, and caches any copy that came
 * from the sensor. Read(FW_DATA_INTERNAL) walks the shared buffer field in a fixed field order and
 * fills the raw structure. CopyFwDataInternalToFwData then turns each integer/fraction control
 * point into a float and rebuilds the 9-bit blend curve. The public Read(boolean[]) runs that
 * chain and moves the result into m_fwData, which GetFwData returns. The buffer field is shared by
 * parsing, the file cache and GetFwDataInternalBuffer, so it holds whatever the last raw read
 * produced.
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
 * Holds one device's calibration block: parses the raw byte layout into FW_DATA_INTERNAL, then
 * converts it into FW_DATA with float control points and a blend curve of 9-bit entries.
 */
public class Fdu10aFwData {

	/**
	 * Raw layout as it sits in the byte buffer. Read allocates and parses length() bytes, so its
	 * terms must stay in step with the parse order in Read(FW_DATA_INTERNAL).
	 */
	private class FW_DATA_INTERNAL {
		short version; ///< Firmware version
		int reserved; ///< RESERVED - for future use
		SENSOR_WINDOW window = new SENSOR_WINDOW(); ///< Window/FOV parameters
		/**
		 * Grid indexed [row][column], with YPOINT rows and XPOINT columns.
		 */
		DECIMAL_POINT cross_points[][]; ///< Control point positions
		short exposure_time; ///< Exposure time
		short gain_value; ///< Gain value
		short mean_value_blend; ///< Curve blending threshold value
		/**
		 * One bit per curve entry, packed eight entries per byte with entry 0 in the most
		 * significant bit, so this holds SIZE_OF_BLEND_CURVE / 8 bytes.
		 */
		byte blend_curve_high_bits[]; ///< Blend curve (high bit values)
		/**
		 * Low eight bits of each curve entry, one byte per entry.
		 */
		byte blend_curve_low_bytes[]; ///< Blend curve (low byte values)
		short checksum; ///< Data checksum

		private FW_DATA_INTERNAL() {
			cross_points = new DECIMAL_POINT[Fdu10aFwData.YPOINT][Fdu10aFwData.XPOINT];
			for (int i = 0; i < Fdu10aFwData.YPOINT; ++i) {
				for (int j = 0; j < Fdu10aFwData.XPOINT; ++j) {
					cross_points[i][j] = new DECIMAL_POINT();
				}
			}
			blend_curve_high_bits = new byte[Fdu10aFwData.SIZE_OF_BLEND_CURVE / 8];
			blend_curve_low_bytes = new byte[Fdu10aFwData.SIZE_OF_BLEND_CURVE];			
		}

		/**
		 * Sum of field sizes in buffer order. The cross points term is the per-point size times
		 * YPOINT * XPOINT, and the blend curve adds one byte per eight entries plus one byte per
		 * entry.
		 */
		public int length() {
			return DataConversion.shortLength // version
					+ DataConversion.intLength // reserved
					+ SENSOR_WINDOW.length() // window
					+ DECIMAL_POINT.length() // cross points
					* YPOINT * XPOINT + DataConversion.shortLength // exposure
					+ DataConversion.shortLength // gain
					+ DataConversion.shortLength // mean value
					+ DataConversion.byteLength * SIZE_OF_BLEND_CURVE / 8
					// blend curve high bits
					+ DataConversion.byteLength * SIZE_OF_BLEND_CURVE
					// blend curve low bytes
					+ DataConversion.shortLength; // checksum
		}

	}

	public static class SENSOR_WINDOW {
		short x; ///< X component
		short y; ///< Y component
		short width; ///< Width component
		short height; ///< Height component

		public static int length() {
			return 4*DataConversion.shortLength;
		}

	}


	/**
	 * Converted form handed to callers. Control points are floats, and each blend curve entry
	 * holds a value from 0 to 511 built from one high bit and one low byte.
	 */
	public class FW_DATA {
		short version; ///< Firmware version
		int reserved; ///< RESERVED - for future use
		SENSOR_WINDOW window = new SENSOR_WINDOW(); ///< Window/FOV parameters
		Point_ cross_points[][]; ///< Control point positions (per pixel coordinate)
		short exposure_time; ///< Exposure time
		short gain_value; ///< Gain value
		short mean_value_blend; ///< Curve blending threshold value
		short blend_curve[]; ///< Blend curve (9-bit values)
		short checksum; ///< Data checksum
		
		public FW_DATA()
		{
			cross_points = new Point_[YPOINT][XPOINT];
			for (int i=0;i<YPOINT; ++i)
			{
				for (int j=0;j<XPOINT;++j)
				{
					cross_points[i][j] = new Point_();
				}
			}
			
			blend_curve = new short[SIZE_OF_BLEND_CURVE];		
		}

		
		/**
		 * Size of the converted form, with floats for points and one short per curve entry. It is
		 * not the size of the raw buffer, which comes from FW_DATA_INTERNAL.length().
		 */
		public int length()
		{
		return DataConversion.shortLength // version
							+ DataConversion.intLength // reserved
							+ SENSOR_WINDOW.length() // window
							+ Point_.length() // cross points
							* YPOINT * XPOINT + DataConversion.shortLength // exposure
							+ DataConversion.shortLength // gain
							+ DataConversion.shortLength // mean value
							+ DataConversion.shortLength * SIZE_OF_BLEND_CURVE
							// blend curve
							+ DataConversion.shortLength; // checksum		
		}
		
	}

	/**
	 * Fixed-point coordinate whose value is integer plus fraction / BLC_OFFSET_PRECISION;
	 * ConvertToPoint does the conversion.
	 */
	private static class DECIMAL_ {
	
		short integer; ///< Integer component
		byte fraction; ///< Fraction component

		public DECIMAL_() {
		}

		public static int length() {
			return DataConversion.shortLength + DataConversion.byteLength;
		}
	}

	private static class DECIMAL_POINT {
		// This is the control point X,Y coordinates (in hybrid encoded format)
		DECIMAL_ x = new DECIMAL_();
		DECIMAL_ y= new DECIMAL_();

		public DECIMAL_POINT() {
		}

		public static int length() {
			return 2*DECIMAL_.length();
		}
	}

	private static class Point_ {
		float x;
		float y;
		
		public static int length() {
			return 2*DataConversion.floatLength;
		}

		
	}


	private static class SHARPNESS
	{
		public SHARPNESS() {
		}

		byte min;   ///< Minimum sharpness
		byte max;   ///< Maximum sharpness
		byte level; ///< Default sharpness level
		
		public static int length() {
			return 3*DataConversion.byteLength;
		}
	}

	private static class LOWER_PART_ENHANCEMENT
	{
		public LOWER_PART_ENHANCEMENT() {
		}

		short pos;    ///< Position
		byte level; ///< Enhancement level
		
		public static int length() {
			return DataConversion.byteLength + DataConversion.shortLength;
		}
	}
	
	private static final int SGDEV_SN_LEN = 15;
	private static final short MAP_ADDR_SERIALNUMBER = 0x2500;
	private static final short MAP_ADDR_LED_DATA = 0x251E;
	private static final short MAP_ADDR_USER_SPACE = 0x252E;
	/**
	 * The control point grid is XPOINT by YPOINT. XBOX and YBOX are each one less, the count of
	 * cells between points.
	 */
	private static final int XPOINT = 36;
	private static final int YPOINT = 26;
	private static final int XBOX = 35;
	private static final int YBOX = 25;

	public static final int BACKGROUND_IMAGE_WIDTH = 150;
	public static final int BACKGROUND_IMAGE_HEIGHT = 100;

	private static final int WBOX = 20;
	private static final int HBOX = 20;
	private static final int SIZE_OF_BLEND_CURVE = 256;
	private static final int BLC_NUM_OF_REGIONS = 16;
	private static final int BLC_OFFSET_PRECISION = 100;
	private static final int FW_DATA_VERSION = 0x0;
	private static final int FWDATA_DEFAULT_SHARPNESS_MIN     = 0x0A;
	private static final int FWDATA_DEFAULT_SHARPNESS_MAX     = 0x1E;
	private static final int FWDATA_DEFAULT_SHARPNESS_LEVEL   = 0x05;
	private static final int FWDATA_DEAULT_GAIN_VALUE         = 0x08;
	private static final int FWDATA_DEFAULT_LOWER_PART_ENHANCEMENT_POS = 0xC8;
	private static final int FWDATA_DEFAULT_LOWER_PART_ENHANCEMENT_LEVEL = 0x05;
	private static final int BLC_MAX_EXPOSURE_TIME = 0x4E2;	
	private ISensor m_device;
	/**
	 * Serial number bytes; with NUL characters removed, their text names the cache file in
	 * WriteFWFile.
	 */
	byte m_deviceSN[]; // 16 bytes
	/**
	 * Raw block shared by Read(FW_DATA_INTERNAL), WriteFWFile and GetFwDataInternalBuffer. It is
	 * null until the first raw read allocates it.
	 */
	byte buffer[];
	private Context	mContext;
	
	private FW_DATA m_fwData;

	
	/**
	 * Copies SGDEV_SN_LEN + 1 bytes of the serial number, so lpDeviceSN must hold at least that
	 * many or the loop throws ArrayIndexOutOfBoundsException. The object starts with an empty
	 * FW_DATA until Read fills it.
	 */
	public  Fdu10aFwData(ISensor lpValdaTorObject, byte lpDeviceSN[], Context ct)
	{
		m_device = lpValdaTorObject;
		m_deviceSN = new byte[SGDEV_SN_LEN + 1];		
		for (int i=0; i<SGDEV_SN_LEN + 1; i++)
		{
			m_deviceSN[i] = lpDeviceSN[i];
		}
		setM_fwData(new FW_DATA());
		mContext = ct;
	}
	
	
	/**
	 * Turns each fixed-point pair into a float: integer 12 with fraction 25 gives 12 + 25 / 100 =
	 * 12.25. The fraction is a signed byte, so bytes above 0x7F read as negative and subtract; for
	 * example 12 with 0xF6 (-10) gives 11.9. Both arrays must be at least YPOINT by XPOINT with
	 * every element allocated.
	 */
	private void ConvertToPoint(DECIMAL_POINT[][] decimal_cross_points, Point_[][] crossPoints)
	{
		for(int y = 0; y < Fdu10aFwData.YPOINT; y++)
			for(int x = 0; x < Fdu10aFwData.XPOINT; x++)
			{
				crossPoints[y][x].x = decimal_cross_points[y][x].x.integer+ decimal_cross_points[y][x].x.fraction/(float)Fdu10aFwData.BLC_OFFSET_PRECISION;
				crossPoints[y][x].y = decimal_cross_points[y][x].y.integer+ decimal_cross_points[y][x].y.fraction/(float)Fdu10aFwData.BLC_OFFSET_PRECISION;
			}
	}
	
	/**
	 * Parses a fresh block and, only on success, moves its fields into m_fwData by reference, so
	 * earlier results stay in place when reading fails.
	 */
	public boolean Read(boolean [] pbChecksum)
	{
		FW_DATA fwData = new FW_DATA();
		boolean bResult = Read(fwData, pbChecksum);

		if (bResult)
		{
			getM_fwData().version = fwData.version;
			getM_fwData().reserved = fwData.reserved;
			getM_fwData().window = fwData.window;
			getM_fwData().cross_points = fwData.cross_points;			
			getM_fwData().exposure_time = fwData.exposure_time;
			getM_fwData().mean_value_blend = fwData.mean_value_blend;
			getM_fwData().blend_curve = fwData.blend_curve;				
			getM_fwData().checksum = fwData.checksum;				
			getM_fwData().gain_value = fwData.gain_value;				
		}
		
		return bResult;
	}
	
	/**
	 * Rebuilds the 9-bit blend curve from its packed halves; blend_curve must hold
	 * SIZE_OF_BLEND_CURVE entries. Always returns true.
	 */
	public boolean Read(FW_DATA_INTERNAL data, short blend_curve[])
	{
		boolean bResult = true;
		short blc_multiplier;
		for (int i = 0; i < SIZE_OF_BLEND_CURVE; i++)
		{
			int pos = i / 8;
			int pos_bit = i % 8;
			
			// Entry i takes bit 7 - i % 8 of high byte i / 8 and moves it to bit 8. For i = 10
			// that is byte 1 shifted right by 5; if that bit is set and low byte 10 is 0x34, the
			// entry becomes 0x100 | 0x34 = 308.
			blc_multiplier = (short) (((data.blend_curve_high_bits[pos] >> (7 - pos_bit)) & 0x01) << 8);

			// Masking with 0xff stops sign extension of the signed low byte, so 0x80 stays 128
			// rather than becoming -128.
			blend_curve[i] = (short)(blc_multiplier | (data.blend_curve_low_bytes[i] & 0xff));
		}

		return bResult;
	}
	
	/**
	 * Parses the raw block and converts it into the caller's FW_DATA; data is left untouched when
	 * the raw read fails.
	 */
	public boolean Read(FW_DATA data, boolean [] pbChecksum)
	{
		boolean bResult = false;
		FW_DATA_INTERNAL data_internal = new FW_DATA_INTERNAL();
		bResult = Read(data_internal);

		if (bResult)
		{
			bResult = CopyFwDataInternalToFwData(data, data_internal);
		}
		return bResult;
	}

	/**
	 * Returns false and copies nothing if either argument is null. The window fields are copied
	 * one by one, so data keeps its own SENSOR_WINDOW object.
	 */
	public boolean CopyFwDataInternalToFwData(FW_DATA data, FW_DATA_INTERNAL data_internal)
	{
		boolean bResult = false;
		
		if (data != null && data_internal != null)
		{
			data.version = data_internal.version;
			data.reserved = data_internal.reserved;
			data.window.x = data_internal.window.x;
			data.window.y = data_internal.window.y;
			data.window.width = data_internal.window.width;
			data.window.height = data_internal.window.height;

			ConvertToPoint(data_internal.cross_points, data.cross_points);
			data.exposure_time = data_internal.exposure_time;
			data.mean_value_blend = data_internal.mean_value_blend;

			Read(data_internal, data.blend_curve);
			data.checksum = data_internal.checksum;
			data.gain_value = data_internal.gain_value;
			bResult = true;
		}		
		return bResult;
	}
	

	
	/**
	 * Both reads and writes the per-device cache file, working on the buffer field. With bWriteFW
	 * false it reads length bytes into buffer, but only if the file exists and is at least length
	 * bytes long. With bWriteFW true it writes all of buffer and replaces the file. Returns true
	 * only when that step finishes without an exception.
	 */
	boolean WriteFWFile(byte[] data,int length,boolean bWriteFW)
	{	
        // The cache file sits in the app's private files directory and is named by the serial
        // number with NUL characters removed plus ".cfg", so each device keeps its own copy.
        File FWFile = new File(mContext.getFilesDir(),new String(m_deviceSN).replace("\0", "")+".cfg");
        boolean ret = false;
    	if(!bWriteFW){
    		//FW read
    		if(FWFile.exists()){
    			try (FileInputStream fwIN = new FileInputStream(FWFile);
        			BufferedInputStream fwINBuf = new BufferedInputStream(fwIN)) {
    				if(FWFile.length() >= length){
    					fwINBuf.read(buffer,0,length);
    					ret = true;
    				}    			
    				fwINBuf.close();
    				fwIN.close();	
    			}
    			catch (Exception ex)
    			{
    				ex.printStackTrace();
    			}    	       			
    		}else{
    			Log.d("Fdu08FwData","config file not exist!");
    		}
    	}else{
	        //FW Write
        	try (FileOutputStream fwOUT = new FileOutputStream(FWFile);
        		BufferedOutputStream fwOUTBuf = new  BufferedOutputStream(fwOUT)) {
        		fwOUTBuf.write(buffer);
    	        fwOUTBuf.close();
    	        fwOUT.close();	    			
    	        ret = true;
        	}
    		catch (Exception ex)
    		{
    			ex.printStackTrace();
    		}
    	}
    	return ret;	
	}
	
	
	/**
	 * Fills data from the cache file if possible, otherwise from the device through WriteFWData
	 * with the write flag false, where a return of 0 means success. Fields are taken in this
	 * order: version, reserved, window, cross points, exposure, gain, mean value, high bits, low
	 * bytes, checksum. The bytes of each multi-byte value are copied into hl or quad in reverse
	 * order before conversion. The local FW_DATA_INTERNAL only sizes the buffer.
	 */
	boolean Read(FW_DATA_INTERNAL data)
	{
		boolean bResult = false;
		FW_DATA_INTERNAL fwData = new FW_DATA_INTERNAL();
		int fw_len = fwData.length();
		int offset = 0;
		// Reallocated on every call, so an array returned earlier by GetFwDataInternalBuffer is
		// not refilled by later reads.
		buffer = new byte[fw_len];
		boolean bReadFile = false;
		long err;
	
	    bReadFile = WriteFWFile(buffer,fw_len,false);	// read FW config file from android device. 
        if (bReadFile) // When reading from the config file, bypass the device reading.
        {
        	err = 0; 
        }
        else
        {   
            err = m_device.WriteFWData(0, buffer, fw_len, false);       	
        }	
		if (err == 0)
		{ 
			byte hl[] = new byte[2];
			
			// 1. FW Version 2 bytes (Short)
			hl[0] = buffer[offset+1];
			hl[1] = buffer[offset+0];
			data.version = DataConversion.toShort(hl);
			offset += DataConversion.shortLength;		
			
			byte quad[] = new byte[4];
			// 2. RESERVED: 4 bytes (int)
			quad[0] = buffer[offset + 3];
			quad[1] = buffer[offset + 2];
			quad[2] = buffer[offset + 1];
			quad[3] = buffer[offset + 0];	
			data.reserved = DataConversion.toInt(quad);
			offset += DataConversion.intLength;		

			//3. SENSOR_WINDOW  (2*4 bytes < (short)>)
			hl[0] = buffer[offset + 1];
			hl[1] = buffer[offset+ 0];
			data.window.x = DataConversion.toShort(hl);
			
			hl[0] = buffer[offset + 3];
			hl[1] = buffer[offset+ 2];
			data.window.y = DataConversion.toShort(hl);
			
			hl[0] = buffer[offset + 5];
			hl[1] = buffer[offset+ 4];
			data.window.width = DataConversion.toShort(hl);
			
			hl[0] = buffer[offset + 7];
			hl[1] = buffer[offset+ 6];
			data.window.height = DataConversion.toShort(hl);
			
			offset += SENSOR_WINDOW.length(); // 8 bytes
				
			SGLog.d("Fdu10FwData", "Read(PFW_DATA_INTERNAL data) version = " + data.version);
			SGLog.d("Fdu10FwData", "Read(PFW_DATA_INTERNAL data) reserved = " + data.reserved);
			SGLog.d("Fdu10FwData", "Read(PFW_DATA_INTERNAL data) window.x = " + data.window.x);
			SGLog.d("Fdu10FwData", "Read(PFW_DATA_INTERNAL data) window.y = " + data.window.y);
			SGLog.d("Fdu10FwData", "Read(PFW_DATA_INTERNAL data) window.width = " + data.window.width);
			SGLog.d("Fdu10FwData", "Read(PFW_DATA_INTERNAL data) window.height = " + data.window.height);
			
			
			// 4. Cross points: 26 * 36 points, 6 bytes each (x and y, each short + byte)
			
			for (int i = 0; i < YPOINT; i++)
			{
				for (int j = 0; j < XPOINT; j++)
				{

					// Each point uses six buffer bytes: x integer from bytes 0-1, x fraction from
					// byte 2, y integer from bytes 3-4 and y fraction from byte 5.
					hl[0] = buffer[offset + 1];
					hl[1] = buffer[offset+ 0];					
					data.cross_points[i][j].x.integer = DataConversion.toShort(hl);
					data.cross_points[i][j].x.fraction = buffer[offset + 2];

					hl[0] = buffer[offset + 4];
					hl[1] = buffer[offset + 3];
					data.cross_points[i][j].y.integer = DataConversion.toShort(hl);
					data.cross_points[i][j].y.fraction = buffer[offset + 5];
					offset += DECIMAL_POINT.length();
				}
			}				
			
		// 5. Exposure time		
			hl[0] = buffer[offset + 1];
			hl[1] = buffer[offset+ 0];
			data.exposure_time = DataConversion.toShort(hl);
			offset += DataConversion.shortLength;		
		//6. gain_value
			hl[0] = buffer[offset + 1];
			hl[1] = buffer[offset+ 0];
			data.gain_value = DataConversion.toShort(hl);
			offset += DataConversion.shortLength;		
			
		// 7. mean_value_blend
			hl[0] = buffer[offset + 1];
			hl[1] = buffer[offset+ 0];
			data.mean_value_blend = DataConversion.toShort(hl);
			offset += DataConversion.shortLength;		
			
			// 8. Blend curve
			for(int i=0;i<SIZE_OF_BLEND_CURVE/8;i++)
			{
				data.blend_curve_high_bits[i] = buffer[offset];
				offset += DataConversion.byteLength;
			}

			for(int i=0;i<SIZE_OF_BLEND_CURVE;i++)
			{
				data.blend_curve_low_bytes[i] = buffer[offset];
				offset += DataConversion.byteLength;
			}
	
			//9. Checksum
			hl[0] = buffer[offset + 1];
			hl[1] = buffer[offset+ 0];
			data.checksum = DataConversion.toShort(hl);				
			offset += DataConversion.shortLength;		
			
			// Only a block that came from the device is written to the cache, so once the file
			// holds a full block, later calls skip the device.
			if(!bReadFile)
			{
				WriteFWFile(buffer,fw_len,true); // Store the firmware data read from the device in the config file.
			}
			bResult = true;
		}		

		return bResult;
	}

	public FW_DATA GetFwData()
	{
		return getM_fwData();
	}
	
	/**
	 * Raw bytes of the most recent Read(FW_DATA_INTERNAL), in device layout; null if no read has
	 * happened yet.
	 */
	public byte[] GetFwDataInternalBuffer()
	{
		return buffer;
	}


	public FW_DATA getM_fwData() {
		return m_fwData;
	}


	public void setM_fwData(FW_DATA m_fwData) {
		this.m_fwData = m_fwData;
	}
}
