/*
 * Mutable holder of integer image attributes such as resolution, pixel size and quality, with
 * public fields and no logic.
 */
package ValdaTor.FDxSDKPro;

public class SGFPImageInfo {
	public int XResolution;
	public int YResolution;
	public int ImageSizeInX;
	public int ImageSizeInY;
	public int ImageQuality;
	public int CaptureEquip;
	public int ImpressionType;
	public int FingerNumber;
	public int ViewNumber;
}
