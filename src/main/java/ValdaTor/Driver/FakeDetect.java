/*
 * Holds the sensor that a fake-detection implementation works with, set through SetFDU and
 * returned by GetFDU. It declares the quality, brightness, line-detection and fake-detection
 * operations as abstract methods for subclasses to supply; FakeDetectFdu07 supplies them as native
 * methods.
 */
package ValdaTor.Driver;

/**
 * A sensor's fake-detection and image-quality algorithms, and the sensor they work for.
 */
public abstract class FakeDetect
{
	/**
	 * Null until SetFDU is called, so GetFDU returns null before that.
	 */
	private ISensor m_pFDU;

	public ISensor GetFDU()
	{
		return m_pFDU;
	}

	public void SetFDU(ISensor pFDU)
	{
		m_pFDU = pFDU;
	}

	protected abstract void jniFakeDetect_Create();

	protected abstract void jniFakeDetect_Terminate();

	protected abstract long Initialize( int fakeDetectionLevel, int decodeLevel, int encodeLevel, int compressionRatio, int timeLimit, byte[] backgroundImage, boolean donotUseBrightness );

	public abstract int GetGrayQuality( int width, int height, byte[] frameImage, boolean fRemoveBlackPixels );

	public abstract boolean IsLinedImage( int width, int height, byte[] image );

	public abstract int GetSmartBrightness( int w, int h, int border_width, boolean horizontal );

	public abstract int GetDeviceId();

	protected abstract int FakeAlgoGetFakeBrightness();

	protected abstract boolean FakeAlgoIsFakeDetected( byte[] frame_image, int[] quality, int[] count, int[] brightness );

	public abstract int GetFakeBrightness();

	/**
	 * Unlike the three-argument overload, this one takes a dpi and returns an error code through
	 * the one-element array.
	 */
	public abstract boolean IsLinedImage( int width, int height, byte[] image, int dpi, int[] errorCode );
}
