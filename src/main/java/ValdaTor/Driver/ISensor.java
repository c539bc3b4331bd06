package ValdaTor.Driver;

/**
 * The sensor that the SDK hands in. Every call returns 0 on success or the device's status, and
 * reports its other results through the one-element arrays it is given.
 */
public interface ISensor {
	/**
	 * Reads (bWrite false) or writes length bytes of the firmware data at offset.
	 */
	long WriteFWData(int offset, byte[] fwData, int length, boolean bWrite);

	/**
	 * The same from offset 0.
	 */
	long WriteFWData(byte[] fwData, int length, boolean bWrite);

	long getStatusOfTouchChip(boolean[] pbIsLiveFinger);

	long getStatusOfTouchChipEx(boolean[] pbIsLiveFinger);

	long setLedOnEx(boolean bOn);

	long setIRLedOn();

	long getStatusOfIRLed(boolean[] pbIrOn);

	long setBrightnessEx(int brightness, boolean bSave);

	long setExposureEx(long exposure, long flags);

	long dumpFrame();

	long captureImage(byte[] destImage, boolean bModify, boolean bDump, int[] pDestWidth, int[] pDestHeight,
			boolean[] pbInvert);

	/**
	 * 2 when the system reports the finger, so the touch chip needs no check after a capture.
	 */
	long HowToDetectFinger();

	boolean GetAcquisitionMode();

	boolean jniIsFingerprintImage(int width, int height, byte[] image, int fakeDetectionLevel);
}
