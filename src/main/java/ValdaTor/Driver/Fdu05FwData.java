/*
 * Reads a block of firmware data from an ISensor and decodes it into the FW_DATA object held in
 * m_fwData. Read(boolean[]) calls Read(FW_DATA, boolean[]), which calls Read(FW_DATA_INTERNAL).
 * That last one fetches the raw bytes into the buffer field and walks them in a fixed order.
 * FW_DATA_INTERNAL mirrors the stored layout, with cross points as a whole number plus hundredths.
 * The middle Read converts these to floats and fills fields the stored version lacks with
 * defaults. Only a successful read replaces m_fwData, and the raw bytes stay available through
 * GetFwDataInternalBuffer.
 */
package ValdaTor.Driver;

public class Fdu05FwData {
	private static final int XBOX = 30;
	private static final int YBOX = 40;
	/**
	 * Grid corners are one more than boxes in each direction: 31 × 41 = 1271 cross points.
	 */
	private static final int XPOINT = XBOX+1;
	private static final int YPOINT = YBOX+1;
	private static final int BLC_NUM_OF_REGIONS = 16;
	private static final int SGDEV_SN_LEN = 15;
	public static final int BACKGROUND_IMAGE_WIDTH = 150;
	public static final int BACKGROUND_IMAGE_HEIGHT = 100;
	private static final int SIZE_OF_BLEND_CURVE = 256;
	private static final int FW_DATA_VERSION = 3;
	private static final int FWDATA_DEFAULT_SHARPNESS_LEVEL = 6;
	private static final int FWDATA_DEFAULT_SHARPNESS_MIN = 10;
	private static final int FWDATA_DEFAULT_SHARPNESS_MAX = 30;
	private static final int FWDATA_DEFAULT_LOWER_PART_ENHANCEMENT_POS = 200;
	private static final int FWDATA_DEFAULT_LOWER_PART_ENHANCEMENT_LEVEL = 5;
	private static final int FWDATA_DEAULT_GAIN_VALUE = 8;

    private static class Point_ {
		float x;
		float y;
		
		public static int length() {
			return DataConversion.floatLength * 2;
		}
    };
	
	public static class SENSOR_WINDOW {
		short x;
		short y;
		short width;
		short height;
		
		public static int length() {
			return DataConversion.shortLength * 4;
		}
	};
	
	private static class SHARPNESS {
		byte  level;
		byte  min;
		byte  max;
		
		public static int length() {
			return DataConversion.byteLength * 3;
		}
	};
	
	private static class LOWER_PART_ENHANCEMENT {
		short pos;
		byte  level;
		
		public static int length() {
			return DataConversion.byteLength + DataConversion.shortLength;
		}
	};
	
	public class FW_DATA {
			short version;
			int           reserved;
			SENSOR_WINDOW window;
			short[]        offset_values;
			Point_[][]cross_points;
			byte[][] background_image;
			short         exposure_time;
			short         mean_value_blend;
			byte[] blend_curve;
			SHARPNESS sharpness;
			LOWER_PART_ENHANCEMENT lower_part_enhancement;
			short gain_value;
			short checksum;
			
			public FW_DATA() {
				window = new SENSOR_WINDOW();
				offset_values = new short[BLC_NUM_OF_REGIONS];
				cross_points = new Point_[YPOINT][XPOINT];
				for(int y = 0; y < YPOINT; y++ ) {
					for(int x = 0; x < XPOINT; x++) {
						cross_points[y][x] = new Point_();
					}
				}
				background_image = new byte[BACKGROUND_IMAGE_WIDTH][BACKGROUND_IMAGE_HEIGHT];
				blend_curve = new byte[SIZE_OF_BLEND_CURVE];
				sharpness = new SHARPNESS();
				lower_part_enhancement = new LOWER_PART_ENHANCEMENT();
			}
			
			/**
			 * Here the total is 25484 bytes, since each cross point is two floats (1271 x 8 =
			 * 10168).
			 */
			public int length() {
				return DataConversion.shortLength +  //version
						DataConversion.intLength +  //reserved
						SENSOR_WINDOW.length() +  //window
						DataConversion.shortLength*BLC_NUM_OF_REGIONS + //offset_values
						Point_.length()*YPOINT*XPOINT +  //cross_points
						DataConversion.byteLength*BACKGROUND_IMAGE_WIDTH*BACKGROUND_IMAGE_HEIGHT +  //background_image
						DataConversion.shortLength +  //exposure_time
						DataConversion.shortLength +  //mean_value_blend
						DataConversion.byteLength*SIZE_OF_BLEND_CURVE +  //blend_curve
						SHARPNESS.length() +  //sharpness
						LOWER_PART_ENHANCEMENT.length() +  //lower_part_enhancement
						DataConversion.shortLength + // gain_value
						DataConversion.shortLength;  //checksum
						
			}
			
	};

	/**
	 * A fixed-point value stored as 3 bytes: a short whole part, then a signed byte read as
	 * hundredths by ConvertToPoint.
	 */
	private static class DECIMAL_ {
		short integer;
		byte  fraction;
		
		public static int length() {
			return DataConversion.shortLength + DataConversion.byteLength;
		}
	};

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
	};

	private class FW_DATA_INTERNAL {
		short version;
		int		   reserved;
		SENSOR_WINDOW window;
		short[]        offset_values;
		DECIMAL_POINT[][] cross_points;
		byte[][] background_image;
		short         exposure_time;
		short         mean_value_blend;
		byte[] blend_curve;
		SHARPNESS sharpness;
		LOWER_PART_ENHANCEMENT lower_part_enhancement;
		private short gain_value;
		short checksum;
		
		private FW_DATA_INTERNAL() {
			window = new SENSOR_WINDOW();
			offset_values = new short[BLC_NUM_OF_REGIONS];
			cross_points = new DECIMAL_POINT[YPOINT][XPOINT];
			for(int y = 0; y < YPOINT; y++ ) {
				for(int x = 0; x < XPOINT; x++) {
					cross_points[y][x] = new DECIMAL_POINT();
				}
			}
			background_image = new byte[BACKGROUND_IMAGE_WIDTH][BACKGROUND_IMAGE_HEIGHT];
			blend_curve = new byte[SIZE_OF_BLEND_CURVE];
			sharpness = new SHARPNESS();
			lower_part_enhancement = new LOWER_PART_ENHANCEMENT();
		}
		
		/**
		 * With the 2-byte shorts the parser assumes, each cross point takes 6 bytes (1271 × 6 =
		 * 7626), giving 22942 bytes in total. Read always requests this many whatever version the
		 * block holds, so bytes past an older version's last field are left unparsed.
		 */
		public int length() {
			return DataConversion.shortLength +  //version
					DataConversion.intLength +  //reserved
					SENSOR_WINDOW.length() +  //window
					DataConversion.shortLength*BLC_NUM_OF_REGIONS + //offset_values
					DECIMAL_POINT.length()*YPOINT*XPOINT +  //cross_points
					DataConversion.byteLength*BACKGROUND_IMAGE_WIDTH*BACKGROUND_IMAGE_HEIGHT +  //background_image
					DataConversion.shortLength +  //exposure_time
					DataConversion.shortLength +  //mean_value_blend
					DataConversion.byteLength*SIZE_OF_BLEND_CURVE +  //blend_curve
					SHARPNESS.length() +  //sharpness
					LOWER_PART_ENHANCEMENT.length() +  //lower_part_enhancement
					DataConversion.shortLength + // gain_value
					DataConversion.shortLength;  //checksum
		}
	};
	
	/**
	 * Replaced with a fresh array on every low-level Read, before the device call, so it belongs
	 * to the most recent attempt, failed or not; null before any read.
	 */
	byte[] buffer;
	private ISensor m_device;//Access to write/read method
	private FW_DATA m_fwData;//internal application-level data structure for firmware data

	byte[] m_deviceSN;

	public Fdu05FwData( ISensor device, byte[] deviceSN ) {
		m_device = device;
		
		// Copies exactly SGDEV_SN_LEN + 1 = 16 bytes, so deviceSN must be at least that long or
		// this throws ArrayIndexOutOfBoundsException.
		m_deviceSN = new byte[SGDEV_SN_LEN+1];
		for( int i=0; i<SGDEV_SN_LEN+1; ++i ) {
			m_deviceSN[i] = deviceSN[i];
		}
		// Starts with a zeroed FW_DATA until a Read succeeds.
		setM_fwData( new FW_DATA() );
	}
	//Implemented methods
	private void ConvertToPoint( DECIMAL_POINT[][] decimal_cross_points, Point_[][] cross_points ) {
		for( int y=0; y<YPOINT; ++y ) {
			for( int x=0; x<XPOINT; ++x ) {
				// Whole part plus fraction / 100: integer 12 and fraction 34 give 12.34. The
				// fraction is a signed byte, so a stored 0xC8 adds -0.56, and integer -3 with
				// fraction 50 gives -2.5.
				cross_points[y][x].x = decimal_cross_points[y][x].x.integer+decimal_cross_points[y][x].x.fraction/100.f;
				cross_points[y][x].y = decimal_cross_points[y][x].y.integer+decimal_cross_points[y][x].y.fraction/100.f;
			}
		}
	}

	public boolean Read( boolean[] pbChecksum ) {
		FW_DATA fwData = new FW_DATA();
		boolean okRead = Read( fwData, pbChecksum );
		// m_fwData takes over fwData's sub-objects by reference, and only on success, so a failed
		// read leaves the previous data untouched.
		if( okRead == true ) {
			getM_fwData().version = fwData.version;
			getM_fwData().reserved = fwData.reserved;
			getM_fwData().window = fwData.window;
			getM_fwData().offset_values = fwData.offset_values;
			getM_fwData().cross_points = fwData.cross_points;
			getM_fwData().background_image = fwData.background_image;
			getM_fwData().exposure_time = fwData.exposure_time;
			getM_fwData().mean_value_blend = fwData.mean_value_blend;
			getM_fwData().blend_curve = fwData.blend_curve;
			getM_fwData().sharpness = fwData.sharpness;
			getM_fwData().lower_part_enhancement = fwData.lower_part_enhancement;
			getM_fwData().gain_value = fwData.gain_value;
			getM_fwData().checksum = fwData.checksum;
		}
		return okRead;
	}

	public boolean Read( FW_DATA data, boolean[] pbChecksum ) {
		boolean bSuccess;
		FW_DATA_INTERNAL fwData = new FW_DATA_INTERNAL();

		bSuccess = Read( fwData );

		
		// Fields are copied even when the read failed. fwData then keeps its zero defaults, so
		// version 0 selects the default branch below.
		data.version = fwData.version;
		data.reserved = fwData.reserved;
		data.window.x = fwData.window.x;
		data.window.y = fwData.window.y;
		data.window.width = fwData.window.width;
		data.window.height = fwData.window.height;
		for( int i=0; i<BLC_NUM_OF_REGIONS; ++i ) {
			data.offset_values[i] = fwData.offset_values[i];
		}
		ConvertToPoint( fwData.cross_points, data.cross_points );
		for( int i=0; i<fwData.background_image.length; ++i ) {
			// Rows are assigned rather than copied; fwData is local, so no other reference to them
			// remains.
			data.background_image[i] = fwData.background_image[i];
		}
		data.exposure_time = fwData.exposure_time;
		data.mean_value_blend = fwData.mean_value_blend;
		// checksum is only parsed for version 3 and later, so older blocks report 0.
		data.checksum = fwData.checksum;
		for( int i=0; i<fwData.blend_curve.length; ++i ) {
			data.blend_curve[i] = fwData.blend_curve[i];
		}
    
		// Version 3 supplies everything. Version 2 lacks only gain_value, which defaults to 8.
		// Older blocks get defaults for sharpness (6, 10, 30), lower-part enhancement (200, 5) and
		// gain (8).
		if ( fwData.version >= 3 ) {
			data.sharpness.level = fwData.sharpness.level;
			data.sharpness.min = fwData.sharpness.min;
			data.sharpness.max = fwData.sharpness.max;
			data.lower_part_enhancement.pos = fwData.lower_part_enhancement.pos;
			data.lower_part_enhancement.level = fwData.lower_part_enhancement.level;
			data.gain_value = fwData.gain_value;
		} else if ( fwData.version >= 2 ) {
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
    
		// pbChecksum may be null, and a failed read leaves it untouched.
		if( bSuccess && (pbChecksum != null ) ) {
			pbChecksum[0] = false; //checksum is not verified
		}
		return bSuccess;
	};

	boolean Read( FW_DATA_INTERNAL data ) {
		FW_DATA_INTERNAL fwData = new FW_DATA_INTERNAL();
		int length = fwData.length();
		int offset = 0;
		buffer = new byte[length];
		// One device call fetches the whole block. Only a result of 0 counts as success, and
		// nothing is parsed otherwise.
		if( m_device.WriteFWData( buffer, length, false ) == 0 ) {
			// Each multi-byte field is passed to DataConversion with its bytes reversed. Fields
			// start at fixed offsets: version 0, reserved 2, window 6, offset_values 14,
			// cross_points 46, background_image 7672, exposure_time 22672, mean_value_blend 22674,
			// blend_curve 22676, then sharpness at 22932 for version 2 and later.
			data.version = DataConversion.toShort( new byte[]{buffer[offset+1], buffer[offset]} );
			offset += DataConversion.shortLength;
			data.reserved = DataConversion.toInt( new byte[]{buffer[offset+3], buffer[offset+2], buffer[offset+1], buffer[offset]} );
			offset += DataConversion.intLength;
			data.window.x = DataConversion.toShort( new byte[]{buffer[offset+1], buffer[offset]} );
			data.window.y = DataConversion.toShort( new byte[]{buffer[offset+3], buffer[offset+2]} );
			data.window.width = DataConversion.toShort( new byte[]{buffer[offset+5], buffer[offset+4]} );
			data.window.height = DataConversion.toShort( new byte[]{buffer[offset+7], buffer[offset+6]} );
			offset += SENSOR_WINDOW.length();
			for( int i=0; i<BLC_NUM_OF_REGIONS; ++i ){
				data.offset_values[i] = DataConversion.toShort( new byte[]{buffer[offset+1+i*2], buffer[offset+i*2]} );
			}
			offset += data.offset_values.length * DataConversion.shortLength;
			for( int y=0; y<YPOINT; y++ ) {
				for( int x=0; x<XPOINT; x++ ) {
					// Each point is 6 bytes: x whole part (2), x hundredths (1), y whole part (2),
					// y hundredths (1).
					data.cross_points[y][x].x.integer = DataConversion.toShort( new byte[]{buffer[offset+1], buffer[offset]} );
					data.cross_points[y][x].x.fraction = buffer[offset+2];
					data.cross_points[y][x].y.integer = DataConversion.toShort( new byte[]{buffer[offset+4], buffer[offset+3]} );
					data.cross_points[y][x].y.fraction = buffer[offset+5];
					offset+=DECIMAL_POINT.length();
				}
			}
			// Raw image byte k goes to [k / 100][k % 100]; for example k = 250 lands at [2][50].
			for( int i=0; i<BACKGROUND_IMAGE_WIDTH; ++i ) {
				for( int j=0; j<BACKGROUND_IMAGE_HEIGHT; j++ ) {
					data.background_image[i][j] = buffer[offset];
					offset++;
				}
			}
			data.exposure_time = DataConversion.toShort( new byte[]{buffer[offset+1], buffer[offset]} );
			offset += DataConversion.shortLength;
			data.mean_value_blend = DataConversion.toShort( new byte[]{buffer[offset+1], buffer[offset]} );
			offset += DataConversion.shortLength;
			for( int i=0; i<SIZE_OF_BLEND_CURVE; ++i ) {
				data.blend_curve[i] = buffer[offset];
				offset++;
			}
			//- Version 2
			if( data.version >= 2 ) {
				data.sharpness.level = buffer[offset];
				data.sharpness.min = buffer[offset+1];
				data.sharpness.max = buffer[offset+2];
				offset += SHARPNESS.length();
				data.lower_part_enhancement.pos = DataConversion.toShort( new byte[]{buffer[offset+1], buffer[offset]} );
				data.lower_part_enhancement.level = buffer[offset+2];
				offset += LOWER_PART_ENHANCEMENT.length();
			}
			//- Version 3
			if( data.version >= 3) {
				data.gain_value = DataConversion.toShort( new byte[]{buffer[offset+1], buffer[offset]} );
				offset += DataConversion.shortLength;
				data.checksum = DataConversion.toShort( new byte[]{buffer[offset+1], buffer[offset]} );
				offset += DataConversion.shortLength;
			}
			return true;
		}
		return false;
	}

	public FW_DATA GetFwData() {
		return getM_fwData();
	}

	/**
	 * Returns the raw bytes of the latest read attempt, shared rather than copied; null before any
	 * read.
	 */
	public byte[] GetFwDataInternalBuffer() {
		return buffer;
	}

	public FW_DATA getM_fwData() {
		return m_fwData;
	}

	/**
	 * Replaces the held object; Read(boolean[]) later writes its results into whatever object is
	 * set here.
	 */
	public void setM_fwData(FW_DATA m_fwData) {
		this.m_fwData = m_fwData;
	}

}
