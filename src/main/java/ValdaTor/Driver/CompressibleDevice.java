/*
 * Keeps a decompressed copy of a sensor's firmware data in buf_ and serves reads and writes from
 * it. ReadCompressedFWData reads a type-and-length header at device offset 0, then the compressed
 * payload right after it, and LZW-decompresses that natively into buf_. Writes patch buf_ and then
 * call WriteCompressedFWData. Between BeginWrite and EndWrite, reads and writes touch only buf_.
 */
package ValdaTor.Driver;

public class CompressibleDevice implements IFwDataReaderWriter {
	private class CompressedData {
		CompressedDataHeader header = new CompressedDataHeader();
		byte[] data;
		
		public CompressedData() {
		}
		
		public int length() {
			return header.length() + data.length;
		}
	}
	
	private static class CompressedDataHeader {
		short type;
		int   length;
		
		public int length() {
			return DataConversion.shortLength + DataConversion.intLength;
		}
	}
	
	private static class CompressFormat {
		static short kLzw = 1;
		
		public static int length() {
			return DataConversion.shortLength;
		}
	}
	
	private ISensor device_;
	private int  sizeof_fwdata_;
	private byte[] buf_;
	private boolean batch_write_;
	
	static {
		System.loadLibrary("jnisgcdlzw");
	}
	
	public CompressibleDevice(ISensor device, int sizeof_fwdata) {		
		device_ = device;
		sizeof_fwdata_ = sizeof_fwdata;
		// One byte larger than the decompressed size. ReadFWData and WriteFWData index it as
		// buf_[offset + i], so offset + length must stay within sizeof_fwdata_ + 1 or the copy
		// throws ArrayIndexOutOfBoundsException.
		buf_ = new byte[sizeof_fwdata_ + 1];
		batch_write_ = false;
	}
	
	@Override
	public long WriteFWData( int offset, byte[] fwData, int length, boolean isWrite ) {
		long ret = 0;

		if( isWrite ) { //isWrite == true, write request
			ret = WriteFWData( offset, fwData, length );
		}
		else { //isWrite == false, read request
			ret = ReadFWData( offset, fwData, length );
		}

		return ret;
	}
	
	public long ReadFWData(int offset, byte[] fwData, int length) {
		long res = 0;
		// In batch mode buf_ already holds the data loaded by BeginWrite plus any pending batch
		// writes, so no device read happens.
		if( !batch_write_ ) {
			res = ReadCompressedFWData();
		}
		
		if( res == 0 ) {
			for( int i=0;i<length; ++i  ) {
				fwData[i] = buf_[i + offset];
			}
		}
		return res;
	}
	
	public long WriteFWData(int offset, byte[] fwData, int length) {
		long res = 0;
		if( batch_write_ ) {
			//batch mode: only update the buffer, EndWrite() writes it out
			for( int i=0;i<length;++i ) {
				buf_[i+offset] = fwData[i];
			}
		} 
		else {
			// The device copy is reloaded first so bytes outside [offset, offset + length) keep
			// their stored values. WriteCompressedFWData always returns 4, so a non-batch write
			// whose reload succeeds reports 4.
			res = ReadCompressedFWData();
			if( res == 0 ) {
				for( int i=0; i<length; ++i ) {
					buf_[i+offset] = fwData[i];
				}
				res = WriteCompressedFWData();
			}
		}
		return res;
	}
	
	@Override
	public long BeginWrite() {
		long res = ReadCompressedFWData();
		if( res == 0 ) {
			batch_write_ = true;
		}
		return res;
	}
	
	@Override
	public long EndWrite() {
		long res = WriteCompressedFWData();
		// Batch mode ends whatever the write-out returned.
		batch_write_ = false;
		return res;
	}
	
	/* Internal functions */
	public boolean IsValidCompressedData( CompressedDataHeader hdr ) {
		// The length bound keeps a payload longer than buf_'s capacity from ever being requested.
		return hdr.type == CompressFormat.kLzw && hdr.length <= sizeof_fwdata_;
	}
	
	public void DumpFile( String fileName, byte[] buffer ) {
	}
	

	protected native long jniLZWDecompress( byte[] inData, int len1, byte[] outData, int len,
            							    int[] sizeof_decompressed );

	public long ReadCompressedFWData() {
		CompressedDataHeader header = new CompressedDataHeader();
		byte[] received_data = new byte[header.length()];
		long res = ReadDataDev( 0, received_data, received_data.length );
		
		int offset = 0;
		
		// The header is parsed before res is checked, and its values are ignored if the read
		// failed. Type is in bytes 0–1 and length in bytes 2–5, each passed to DataConversion with
		// its bytes reversed.
		header.type = DataConversion.toShort( new byte[] { received_data[offset+1], received_data[offset] } );
		offset += DataConversion.shortLength;
		header.length = DataConversion.toInt( new byte[] { received_data[offset+3], received_data[offset+2], received_data[offset+1], received_data[offset] } );
		
		if( res == 0 ) {
			// Stays true for an invalid header or a failed payload read, so either case leaves
			// buf_ filled with 0xff. An invalid header still returns 0, so the caller sees a
			// successful read of an all-0xff image.
			boolean initialization_required = true;
			if( IsValidCompressedData( header ) ) {
				CompressedData received_compressed_data;
				received_compressed_data = new CompressedData();
				received_compressed_data.header.type = header.type;
				received_compressed_data.header.length = header.length;
				received_compressed_data.data = new byte[received_compressed_data.header.length];
				res = ReadDataDev( header.length(), received_compressed_data.data, received_compressed_data.header.length );
				
				DumpFile( "u30androidfw.bin", received_compressed_data.data );
				
				if( res == 0 ) {
					// Preset to -1 so the size check fails if the native call never sets it. Only
					// a result of exactly sizeof_fwdata_ counts as valid.
					int[] sizeof_decompressed = new int[]{ -1 };
					res = jniLZWDecompress( received_compressed_data.data, received_compressed_data.header.length, buf_, sizeof_fwdata_, sizeof_decompressed );
					if( res != 0 || sizeof_decompressed[0] != sizeof_fwdata_ ) {
						initialization_required = true;
					}
					else {
						initialization_required = false;
					}
				}				
			}
			
			if( initialization_required ) {
				//initialization required. 
				for( int i=0; i<sizeof_fwdata_; ++i ) {
					buf_[i] = (byte) 0xff;
				}
			}
		}
	
		return res;
	}
	
	public long WriteCompressedFWData() {
		//compression is not implemented
		return 4;
	}
	
	public long ReadDataDev( int offset, byte[] fwData, int length ) {
		long res;
		// A missing device yields 2, for reads and writes alike.
		if( device_ == null ) {
			res = 2;
		}else{
			res = device_.WriteFWData( offset, fwData, length, false );
		}
		return (int) res;
	}
	
	public long WriteDataDev( int offset, byte[] fwData, int length ) {
		long res;
		if( device_ == null ) {
			res = 2;
		} else {
			res = device_.WriteFWData( offset, fwData, length, true );
		}
		return (int) res;
	}
}
