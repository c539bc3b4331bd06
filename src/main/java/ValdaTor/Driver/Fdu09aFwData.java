/*
 * Loads a sensor's stored data block (sensor window, a grid of cross points, a background image, a
 * blend curve and several settings), taking it from a cached file in the app's files directory or
 * else from the device. Read(boolean[]) drives the chain. Read(FW_DATA, ...) calls
 * Read(FW_DATA_INTERNAL), which fills the shared buffer field and parses it in stored field order
 * into FW_DATA_INTERNAL. When the bytes came from the device, that method also caches them to the
 * file. CopyFwDataInternalToFwData then turns fixed-point cross points into floats and rebuilds
 * the 9-bit blend curve, and the result replaces the fields of m_fwData, which GetFwData returns.
 */
package ValdaTor.Driver;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Fdu09aFwData
{
	/**
	 * Number of blend_curve entries; the stored form splits them into SIZE_OF_BLEND_CURVE/8 = 32
	 * bytes of packed high bits plus 256 low bytes.
	 */
	private static final int SIZE_OF_BLEND_CURVE = 256;
	private static final short MAP_ADDR_SERIALNUMBER = 0x2500; // (9472)
	private static final short MAP_ADDR_LED_DATA = 0x251E; // (9502)
	private static final short MAP_ADDR_USER_SPACE = 0x252E;// (9518) User space starts

	private static final int BLC_NUM_OF_REGIONS = 16;
	/**
	 * Divisor for a stored cross-point fraction byte: integer 12 with fraction 34 decodes to 12 +
	 * 34/100 = 12.34.
	 */
	private static final int BLC_OFFSET_PRECISION = 100; // NUMBER_OF_OFFSET_DECIMALS 100
	private static final int BLC_MAX_EXPOSURE_TIME = 1250;//BLC_LOW_EXPOSURE_TIME_BLEND_PART (1250)

	private static final int XBOX = 40;
	private static final int WBOX = 10;
	/**
	 * A row of XBOX = 40 boxes is bounded by 41 crossing points, one more than the box count.
	 */
	private static final int XPOINT = XBOX + 1; // CROSSES_PER_ROW
	private static final int YBOX = 50; // (50)
	private static final int HBOX = 10;
	/**
	 * Cross-point arrays are YPOINT by XPOINT, 51 by 41, so both grids hold 2091 points.
	 */
	private static final int YPOINT = YBOX + 1; //CROSSES_PER_COLUMN (51)

	public static final int BACKGROUND_IMAGE_WIDTH = 200; // WIDTH_BACKGROUND_IMAGE (200)
	public static final int BACKGROUND_IMAGE_HEIGHT = 125; // HEIGHT_BACKGROUND_IMAGE (125)

	/**
	 * The constructor copies SGDEV_SN_LEN + 1 = 16 serial bytes, so the caller's array must hold
	 * at least 16 entries.
	 */
	private static final int SGDEV_SN_LEN = 15; // SD_SN_LENGTH

	private static final int FWDATA_DEAULT_GAIN_VALUE = 8; // AUTOGAIN_DEFAULT_GAIN_VALUE
	private static final int FWDATA_DEFAULT_SHARPNESS_MIN = 10; //SHARPNESS_DEFAULT_PARAMETER_MIN
	private static final int FWDATA_DEFAULT_SHARPNESS_MAX = 30; // SHARPNESS_DEFAULT_PARAMETER_MAX
	private static final int FWDATA_DEFAULT_SHARPNESS_LEVEL = 5; //SHARPNESS_DEFAULT_PARAMETER_LEVEL (5)
	private static final int FWDATA_DEFAULT_LOWER_PART_ENHANCEMENT_POS = 200; //LOWER_PART_ENHANCEMENT_DEFAULT_POSITION (200)
	private static final int FWDATA_DEFAULT_LOWER_PART_ENHANCEMENT_LEVEL = 5; //LOWER_PART_ENHANCEMENT_DEFAULT_LEVEL

	private static final int FW_DATA_VERSION = 0;

	private Context mContext;
	/**
	 * Decoded data exposed by GetFwData; Read(boolean[]) replaces its fields only on success, so a
	 * failed read keeps the previous values.
	 */
	private FW_DATA m_fwData;
	/**
	 * Used only for its length, which sizes the CompressibleDevice in the constructor.
	 */
	private FW_DATA_INTERNAL m_fwDataInternal = new FW_DATA_INTERNAL();

	private CompressibleDevice m_device;
	private boolean m_isWritableToDevice;
	byte[] m_deviceSN;
	/**
	 * Raw bytes of the stored block; Read(FW_DATA_INTERNAL) allocates a fresh array on each call,
	 * and both file reading and file writing work on this field, so it stays null until the first
	 * such Read.
	 */
	byte[] buffer;

	public Fdu09aFwData(ISensor device, byte[] deviceSN, Context context)
	{
		m_device = new CompressibleDevice(device, m_fwDataInternal.length());
		m_deviceSN = new byte[SGDEV_SN_LEN + 1];
		for (int i = 0; i < SGDEV_SN_LEN + 1; i++) {
			// Throws ArrayIndexOutOfBoundsException if deviceSN has fewer than 16 bytes; bytes
			// past index 15 are ignored.
			m_deviceSN[i] = deviceSN[i];
		}
		// FW_DATA is an inner class, so it is built here tied to this instance; its values stay
		// zero until a successful Read.
		setM_fwData(new FW_DATA());
		mContext = context;
	}

	private static class Point_ // Point class member x & y are of type float
	{
		float x, y;

		public static int length()
		{
			return DataConversion.floatLength * 2;
		}
	}

	/**
	 * Stored fixed-point value: a signed integer part plus a fraction in hundredths; because
	 * fraction is a signed byte, stored values above 127 decode as negative hundredths.
	 */
	private static class DECIMAL_// represents one coordinate, x coordinate or y coordinate
	{
		short integer;
		byte fraction;

		public static int length()
		{
			return DataConversion.shortLength + DataConversion.byteLength;
		}
	}

	private static class DECIMAL_POINT // Point coordinates with decimal representation
	{
		DECIMAL_ x = new DECIMAL_();
		DECIMAL_ y = new DECIMAL_();

		public static int length()
		{
			return DECIMAL_.length() * 2;
		}
	}

	public static class SENSOR_WINDOW
	{
		short x;
		short y;
		short width;
		short height;

		public static int length()
		{
			return DataConversion.shortLength * 4;
		}
	}

	private static class LOWER_PART_ENHANCEMENT
	{
		short pos;
		byte level;

		public static int length()
		{
			return DataConversion.byteLength + DataConversion.shortLength;
		}
	}

	private static class SHARPNESS
	{
		byte min;
		byte max;
		byte level;

		public static int length()
		{
			return DataConversion.byteLength * 3;
		}
	}

	/**
	 * Decoded form handed to callers, holding cross points as floats and the blend curve as full
	 * 9-bit values.
	 */
	public class FW_DATA
	{
		short version;
		int reserved;

		SENSOR_WINDOW window = new SENSOR_WINDOW();

		Point_[][] cross_points;

		/**
		 * Indexed [x][y]: the first index runs over the 200 width columns, each holding 125 bytes.
		 */
		byte[][] background_image; // [WIDTH_BACKGROUND_IMAGE][HEIGHT_BACKGROUND_IMAGE];

		short exposure_time;
		short mean_value_blend;

		short[] blend_curve; // SIZE_OF_BLEND_CURVE 256, 9-bit values

		LOWER_PART_ENHANCEMENT lower_part_enhancement;

		short gain_value;
		short min_gray_bkimage;
		short checksum;

		public FW_DATA() //FW_DATA constructor
		{
			// Initialize the variables
			cross_points = new Point_[YPOINT][XPOINT];
			for (int i = 0; i < YPOINT; i++)
			{
				for (int j = 0; j < XPOINT; j++)
				{
					cross_points[i][j] = new Point_();
				}
			}

			background_image = new byte[BACKGROUND_IMAGE_WIDTH][BACKGROUND_IMAGE_HEIGHT];
			blend_curve = new short[SIZE_OF_BLEND_CURVE];
			lower_part_enhancement = new LOWER_PART_ENHANCEMENT();
		}

		/**
		 * Size of the decoded form only; the byte layout read from storage is sized by
		 * FW_DATA_INTERNAL.length instead.
		 */
		public int length() // returns the total length of FW_DATA elements and arrays
		{
			return (DataConversion.shortLength // version
					+ DataConversion.intLength // reserved
					+ SENSOR_WINDOW.length() // window
					+ Point_.length() * YPOINT * XPOINT // cross_points
					+ DataConversion.byteLength * BACKGROUND_IMAGE_WIDTH * BACKGROUND_IMAGE_HEIGHT // background_image
					+ DataConversion.shortLength // exposure_time
					+ DataConversion.shortLength // mean_value_blend
					+ DataConversion.shortLength * SIZE_OF_BLEND_CURVE // blend_curve
					+ LOWER_PART_ENHANCEMENT.length() // lower_part_enhancement
					+ DataConversion.shortLength // gain_value
					+ DataConversion.shortLength // min_gray_bkimage
					+ DataConversion.shortLength // checksum
			);
		}
	}

	/**
	 * Mirrors the stored byte layout, with fields declared in the order Read(FW_DATA_INTERNAL)
	 * consumes them from buffer.
	 */
	private class FW_DATA_INTERNAL
	{
		short version;
		int reserved;

		SENSOR_WINDOW window;

		DECIMAL_POINT[][] cross_points;

		byte[][] background_image;

		short exposure_time;
		short mean_value_blend;

		byte[] blend_curve_high_bits;
		byte[] blend_curve_low_bytes;

		LOWER_PART_ENHANCEMENT lower_part_enhancement;

		short gain_value;
		short min_gray_bkimage;
		short checksum;

		private FW_DATA_INTERNAL()
		{
			window = new SENSOR_WINDOW();

			cross_points = new DECIMAL_POINT[YPOINT][XPOINT];
			for (int i = 0; i < YPOINT; i++)
			{
				for (int j = 0; j < XPOINT; j++)
				{
					cross_points[i][j] = new DECIMAL_POINT();
				}
			}

			background_image = new byte[BACKGROUND_IMAGE_WIDTH][BACKGROUND_IMAGE_HEIGHT];

			// One bit per curve entry, most significant bit first within each byte.
			blend_curve_high_bits = new byte[SIZE_OF_BLEND_CURVE/8]; // 32
			blend_curve_low_bytes = new byte[SIZE_OF_BLEND_CURVE]; // 256

			lower_part_enhancement = new LOWER_PART_ENHANCEMENT();
		}

		/**
		 * Gives the total buffer size; any change to the stored layout must change this sum and
		 * the parsing offsets in Read(FW_DATA_INTERNAL) together.
		 */
		public int length()
		{
			return (DataConversion.shortLength // version
					+ DataConversion.intLength // reserved
					+ SENSOR_WINDOW.length() // window
					+ DECIMAL_POINT.length() * YPOINT * XPOINT // cross_points
					+ DataConversion.byteLength * BACKGROUND_IMAGE_WIDTH * BACKGROUND_IMAGE_HEIGHT // background_image
					+ DataConversion.shortLength // exposure_time
					+ DataConversion.shortLength // mean_value_blend
					+ DataConversion.byteLength * SIZE_OF_BLEND_CURVE / 8 // blend_curve_high_bits
					+ DataConversion.byteLength * SIZE_OF_BLEND_CURVE // blend_curve_low_bytes
					+ LOWER_PART_ENHANCEMENT.length() // lower_part_enhancement
					+ DataConversion.shortLength // gain_value
					+ DataConversion.shortLength // min_gray_bkimage
					+ DataConversion.shortLength // checksum
			);
		}
	}

	/**
	 * Writes into the existing Point_ objects, so points must already hold 51 by 41 Point_
	 * instances, as the FW_DATA constructor provides.
	 */
	private void ConvertToPoint(DECIMAL_POINT[][] decimalPoints, Point_[][] points)
	{
		for (int y = 0; y < YPOINT; y++)
		{
			for (int x = 0; x < XPOINT; x++)
			{
				// The cast before dividing keeps the hundredths: fraction 5 gives 0.05, where
				// integer division would give 0.
				points[y][x].x = decimalPoints[y][x].x.integer + (float) decimalPoints[y][x].x.fraction / BLC_OFFSET_PRECISION;
				points[y][x].y = decimalPoints[y][x].y.integer + (float) decimalPoints[y][x].y.fraction / BLC_OFFSET_PRECISION;
			}
		}
	}

	/**
	 * Decodes into a fresh FW_DATA and, only when that succeeds, moves its field references into
	 * m_fwData, so a failed read leaves earlier data intact.
	 */
	public boolean Read(boolean[] pbChecksum)
	{
		FW_DATA fwData = new FW_DATA();

		boolean bSuccess = Read(fwData, pbChecksum);
		if (bSuccess)
		{
			getM_fwData().version = fwData.version;
			getM_fwData().reserved = fwData.reserved;
			// References are taken over, not copied, so m_fwData now shares these objects and
			// arrays with the temporary fwData.
			getM_fwData().window = fwData.window;
			getM_fwData().cross_points = fwData.cross_points;
			getM_fwData().background_image = fwData.background_image;
			getM_fwData().exposure_time = fwData.exposure_time;
			getM_fwData().mean_value_blend = fwData.mean_value_blend;
			getM_fwData().blend_curve = fwData.blend_curve;
			getM_fwData().lower_part_enhancement = fwData.lower_part_enhancement;
			getM_fwData().gain_value = fwData.gain_value;
			getM_fwData().min_gray_bkimage = fwData.min_gray_bkimage;
			getM_fwData().checksum = fwData.checksum;
		}
		return bSuccess;
	}

	/**
	 * Rebuilds the 9-bit curve: bit i of the packed high bits becomes bit 8 of entry i, and low
	 * byte i supplies bits 0 to 7. Always returns true.
	 */
	public boolean Read(FW_DATA_INTERNAL FwDataInternalBuffer, short[] blend_curve)
	{
		boolean bSuccess = true;
		int i;
		for (i = 0; i < SIZE_OF_BLEND_CURVE; i++)
		{
			byte bit;
			int pos = i / 8;
			int pos_bit = i % 8;
			// Example for i = 10: pos = 1 and pos_bit = 2, so the byte is shifted right by 5; if
			// that bit is 1 and low byte 10 is 0x2A, the entry becomes 0x100 | 0x2A = 298.
			bit = (byte) ((FwDataInternalBuffer.blend_curve_high_bits[pos] >> (7 - pos_bit)) & 0x01);
			// Masking with 0xff stops sign extension, so low bytes 128 to 255 stay positive.
			blend_curve[i] = (short) ((bit << 8) | (FwDataInternalBuffer.blend_curve_low_bytes[i] & 0xff));
		}
		return bSuccess;
	}

	/**
	 * Succeeds only if raw data could be read and parsed; FwDataBuffer's arrays must be pre-sized,
	 * as the FW_DATA constructor does.
	 */
	public boolean Read(FW_DATA FwDataBuffer, boolean[] pbChecksum)
	{
		FW_DATA_INTERNAL FwDataInternalBuffer;
		FwDataInternalBuffer = new FW_DATA_INTERNAL();
		boolean bSuccess = Read(FwDataInternalBuffer);
		if (bSuccess)
		{
			bSuccess = CopyFwDataInternalToFwData(FwDataBuffer, FwDataInternalBuffer);
		}
		return bSuccess;
	}

	/**
	 * Returns false on a null argument and true otherwise.
	 */
	public boolean CopyFwDataInternalToFwData(FW_DATA pDest, FW_DATA_INTERNAL pSrc)
	{
		boolean bSuccess = true;

		if (pDest == null || pSrc == null)
		{
			return false;
		} // Bad pointer failure

		// Copy single values
		pDest.version = pSrc.version;
		pDest.reserved = pSrc.reserved;
		pDest.window.x = pSrc.window.x;
		pDest.window.y = pSrc.window.y;
		pDest.window.width = pSrc.window.width;
		pDest.window.height = pSrc.window.height;
		// ConvertToPoint fills pDest's existing point objects rather than replacing the array.
		ConvertToPoint(pSrc.cross_points, pDest.cross_points);

		int i;
		for (i = 0; i < pSrc.background_image.length; i++)
		{
			// Assigns row references, so pDest's background rows become the same arrays as pSrc's.
			pDest.background_image[i] = pSrc.background_image[i];
		}

		pDest.exposure_time = pSrc.exposure_time;
		pDest.mean_value_blend = pSrc.mean_value_blend;

		// reconstruct BLEND_CURVE
		Read(pSrc, pDest.blend_curve);

		// copy the checksum
		pDest.checksum = pSrc.checksum;

		// Copy the new values
		pDest.lower_part_enhancement.pos = pSrc.lower_part_enhancement.pos;
		pDest.lower_part_enhancement.level = pSrc.lower_part_enhancement.level;
		pDest.gain_value = pSrc.gain_value;
		pDest.min_gray_bkimage = pSrc.min_gray_bkimage;

		return bSuccess;
	}

	/**
	 * Reading and writing both use the buffer field, so a read needs Read(FW_DATA_INTERNAL) to
	 * have set buffer first. The file name is the serial number, terminating zeros left out, plus
	 * ".cfg".
	 */
	boolean WriteFWFile(byte[] fwData, int sizeInByte, boolean bWrite)
	{
		boolean bResult = false;
		// The name is built with the platform default charset from all 16 serial bytes.
		File mFile = new File(mContext.getFilesDir(), new String(m_deviceSN).replace("\0", "") + ".cfg");
		if (!bWrite)
		{
			// Read the firmware data from a file with file name the serial number
			if (mFile.exists())
			{
				try (FileInputStream mFileInputStream = new FileInputStream(mFile);
						BufferedInputStream mBufferedInputStream = new BufferedInputStream(mFileInputStream))
				{

					// A file shorter than the expected block is treated as missing, so the caller
					// falls back to the device; a longer file has only its first sizeInByte bytes
					// used.
					if (mFile.length() >= sizeInByte)
					{
						mBufferedInputStream.read(buffer, 0, sizeInByte);
						bResult = true;
					}
					mBufferedInputStream.close();
					mFileInputStream.close();
				}

				catch (Exception e)
				{
					// Any I/O failure is printed and leaves bResult false.
					e.printStackTrace();
				}
			}
			else
			{
				Log.d("Fdu08FwData", "config file not exist!");
			}
		}
		else
		{
			// Write the firmware data to a file with file name the serial number
			try (FileOutputStream mFileOutputStream = new FileOutputStream(mFile);
					BufferedOutputStream mBufferdOutputStream = new BufferedOutputStream(mFileOutputStream))
			{
				// Writes the whole buffer field, overwriting any earlier file for this serial
				// number.
				mBufferdOutputStream.write(buffer);
				mBufferdOutputStream.close();
				mFileOutputStream.close();
				bResult = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return bResult;
	}

	/**
	 * Returns false only when no usable file existed and the device call returned a nonzero code;
	 * otherwise pDest is filled from buffer.
	 */
	boolean Read(FW_DATA_INTERNAL pDest)
	{
		boolean bSuccess = false;
		long errorCode;
		int offSet = 0;
		FW_DATA_INTERNAL mTempFWData = new FW_DATA_INTERNAL();
		int sizeInByte = mTempFWData.length();
		buffer = new byte[sizeInByte];
		boolean bReadFromFile = WriteFWFile(buffer, sizeInByte, false);
		if (bReadFromFile)
		{
			errorCode = 0;
		}
		else
		{
			// Called at offset 0 with false as the last argument to fill buffer from the device;
			// any nonzero result skips parsing.
			errorCode = m_device.WriteFWData(0, buffer, sizeInByte, false);
		}

		if (errorCode == 0)
		{
			byte[] tempByteArray = new byte[DataConversion.shortLength]; //2
			// Each multi-byte value has its bytes reversed into tempByteArray before
			// DataConversion converts it.
			tempByteArray[0] = buffer[offSet + 1];
			tempByteArray[1] = buffer[offSet];

			pDest.version = DataConversion.toShort(tempByteArray);
			offSet += DataConversion.shortLength;

			// The 4-byte reserved field is reversed the same way, with its last byte placed first.
			tempByteArray = new byte[DataConversion.intLength]; //4
			tempByteArray[0] = buffer[offSet + 3];
			tempByteArray[1] = buffer[offSet + 2];
			tempByteArray[2] = buffer[offSet + 1];
			tempByteArray[3] = buffer[offSet];

			pDest.reserved = DataConversion.toInt(tempByteArray);
			offSet += DataConversion.intLength;

			tempByteArray = new byte[DataConversion.shortLength]; //2
			tempByteArray[0] = buffer[offSet + 1];
			tempByteArray[1] = buffer[offSet];

			pDest.window.x = DataConversion.toShort(tempByteArray);

			// The window's four shorts sit at offsets 0 to 7 from its start, and offSet advances
			// only once, after all four.
			tempByteArray[0] = buffer[offSet + 3];
			tempByteArray[1] = buffer[offSet + 2];

			pDest.window.y = DataConversion.toShort(tempByteArray);

			tempByteArray[0] = buffer[offSet + 5];
			tempByteArray[1] = buffer[offSet + 4];

			pDest.window.width = DataConversion.toShort(tempByteArray);

			tempByteArray[0] = buffer[offSet + 7];
			tempByteArray[1] = buffer[offSet + 6];

			pDest.window.height = DataConversion.toShort(tempByteArray);

			offSet += SENSOR_WINDOW.length();

			int i, j;
			for (i = 0; i < YPOINT; i++)
			{
				for (j = 0; j < XPOINT; j++)
				{
					// The first two bytes store the integer part of the x value
					pDest.cross_points[i][j].x.integer = DataConversion.toShort(new byte[]
							{ buffer[offSet + 1], buffer[offSet] });

					// the next byte stores the decimal part of the x value
					pDest.cross_points[i][j].x.fraction = buffer[offSet + 2];

					// The next two bytes store the integer part of the y value
					pDest.cross_points[i][j].y.integer = DataConversion.toShort(new byte[]
							{ buffer[offSet + 4], buffer[offSet + 3] });

					// the next byte stores the decimal part of the y value
					pDest.cross_points[i][j].y.fraction = buffer[offSet + 5];

					// Advances past one point, whose x integer, x fraction, y integer and y
					// fraction were read from offsets 0 through 5.
					offSet += DECIMAL_POINT.length();
				}
			}

			// Copy the background image
			for (i = 0; i < BACKGROUND_IMAGE_WIDTH; i++)
			{
				for (j = 0; j < BACKGROUND_IMAGE_HEIGHT; j++)
				{
					// For a given i, 125 consecutive bytes fill background_image[i].
					pDest.background_image[i][j] = buffer[offSet];
					offSet += 1;
				}
			}

			pDest.exposure_time = DataConversion.toShort(new byte[]
					{ buffer[offSet + 1], buffer[offSet] });
			offSet += DataConversion.shortLength;

			pDest.mean_value_blend = DataConversion.toShort(new byte[]
					{ buffer[offSet + 1], buffer[offSet] });
			offSet += DataConversion.shortLength;

			// High bits of the blend curve, one bit per entry
			for (i = 0; i < SIZE_OF_BLEND_CURVE / 8; i++)
			{
				// Raw packed bits, decoded later by Read(FW_DATA_INTERNAL, short[]).
				pDest.blend_curve_high_bits[i] = buffer[offSet];
				offSet += 1;
			}

			for (i = 0; i < SIZE_OF_BLEND_CURVE; i++)
			{
				pDest.blend_curve_low_bytes[i] = buffer[offSet];
				offSet += 1;
			}

			// Copy the new values
			pDest.lower_part_enhancement.pos = DataConversion.toShort(new byte[]
					{ buffer[offSet + 1], buffer[offSet] });
			offSet += DataConversion.shortLength;

			// level is a single raw byte, so no byte reversal is needed.
			pDest.lower_part_enhancement.level = buffer[offSet];
			offSet += DataConversion.byteLength;

			pDest.gain_value = DataConversion.toShort(new byte[]
					{ buffer[offSet + 1], buffer[offSet] });
			offSet += DataConversion.shortLength;

			pDest.min_gray_bkimage = DataConversion.toShort(new byte[]
					{ buffer[offSet + 1], buffer[offSet] });
			offSet += DataConversion.shortLength;

			// Copy the checksum
			pDest.checksum = DataConversion.toShort(new byte[]
					{ buffer[offSet + 1], buffer[offSet] });
			offSet += DataConversion.shortLength;

			bSuccess = true;

			// Only device data is cached, since a file read would rewrite the same bytes; a failed
			// write is not reported and the method still returns true.
			if (!bReadFromFile)
			{
				WriteFWFile(buffer, sizeInByte, true);
			}
		}

		return bSuccess;
	}

	public FW_DATA GetFwData()
	{
		return getM_fwData();
	}

	/**
	 * Returns the raw bytes from the latest Read(FW_DATA_INTERNAL), or null before any such call.
	 */
	public byte[] GetFwDataInternalBuffer()
	{
		return buffer;
	}

	public FW_DATA getM_fwData()
	{
		return m_fwData;
	}

	public void setM_fwData(FW_DATA mFwData)
	{
		this.m_fwData = mFwData;
	}

}
