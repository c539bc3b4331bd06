/*
 * Gives fake-finger detection a native implementation: every overridden method here has its body
 * in the jnisgfdetectfdu07 library, which the static block loads once when the class is
 * initialized, so the library is in place before any of these methods can run.
 */
package ValdaTor.Driver;

public class FakeDetectFdu07 extends FakeDetect
{
	static 
	{
		// If the library is not found, this throws UnsatisfiedLinkError and the class fails to
		// initialize, so no instance can be created.
		System.loadLibrary("jnisgfdetectfdu07");
	}
	
	@Override
	protected native void jniFakeDetect_Create();
	@Override
	protected native void jniFakeDetect_Terminate();

	@Override
	protected native long Initialize( int fakeDetectionLevel, int decodeLevel, int encodeLevel, int compressionRatio, int timeLimit, byte[] backgroundImage, boolean donotUseBrightness );
	
	@Override
	public native int GetGrayQuality( int width, int height, byte[] frameImage, boolean fRemoveBlackPixels );
	
	@Override
	public native boolean IsLinedImage( int width, int height, byte[] image );
	
	@Override
	public native int GetSmartBrightness( int w, int h, int border_width, boolean horizontal /* if false, vertical */ );
	
	@Override
	public native int GetDeviceId();
	
	//Algorithm-related functions
	@Override
	protected native int FakeAlgoGetFakeBrightness();
	
	@Override
	protected native boolean FakeAlgoIsFakeDetected( byte[] frame_image, int[] quality, int[] count, int[] brightness );

	@Override
	public native int GetFakeBrightness();
	
	//Non-algorithm-related functions
	@Override
	public native boolean IsLinedImage( int width, int height, byte[] image, int dpi, int[] errorCode );
}
