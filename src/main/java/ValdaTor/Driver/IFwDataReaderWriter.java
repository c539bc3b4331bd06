/*
 * Declares begin, offset-and-size data write and end calls, each returning a long status.
 */
package ValdaTor.Driver;

public interface IFwDataReaderWriter {
	public long BeginWrite();
	public long WriteFWData(int dwOffset, byte[] lpbFwData, int dwSize, boolean bWriteEEPROM);
	public long EndWrite();	
}
