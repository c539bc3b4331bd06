/*
 * Drives one fingerprint capture cycle on the sensor supplied by a FakeDetect. GetImage first asks
 * IsLiveFinger whether a finger is on the touch chip; if so, it captures through CaptureSmartImage
 * or CaptureNormalImage, and each of those reaches the sensor through CaptureImage. CaptureImage
 * re-checks the finger after every frame. State is shared between calls: the capture counter, the
 * flag that re-applies the initial brightness, the cached LED state and the liveness engine stored
 * by GetImage. Start resets that state before a new cycle, and results are recorded in an optional
 * SMART_CAPTURE3_DETAIL.
 */
package ValdaTor.Driver;

import android.content.Context;

public class SmartCapture4Fdu10a {
	private static final String TAG = "ValdaTor.Driver.SmartCapture4Fdu08";
	
	public static final int SCAPTURE_WIDTH_IMAGE = 500;
	public static final int SCAPTURE_HEIGHT_IMAGE = 700;
	/**
	 * 500 * 700 = 350000 bytes, one byte per pixel.
	 */
	public static final int SCAPTURE_SIZE_IMAGE = SCAPTURE_WIDTH_IMAGE * SCAPTURE_HEIGHT_IMAGE;
	public static final int SC3_DETAIL_VERSION = 2;
	public static final int SC3_DETAIL_MAX_BRIGHTNESS = 11;
	public static final int SC3_DETAIL_MAX_IMAGES = 3;

    /**
     * Level 0 skips the touch chip. Level 1 and above query it. Levels above 1 also take a probe
     * frame at brightness 50 before the real capture.
     */
    private static final int FAKE_DETECTION_LEVEL_0 = 0;
    private static final int FAKE_DETECTION_LEVEL_1 = 1;
    private static final int FAKE_DETECTION_LEVEL_2 = 2;
	
	private FakeDetect m_pFakeDetector;
	NexLiveFingerDetector m_nlfdEngine;
	private ISensor m_pFDU;
	private long m_nDeviceId;
	
	private SMART_CAPTURE3_DETAIL m_pSCDetail;
	private int m_iInitBrightness;
	private int m_nCaptureNo;
	
	private boolean m_bStatusOfLed;
	private boolean m_bStatusOfIr;
	private boolean m_bLedOn;
	private boolean m_bIsLiveFinger;
	private boolean m_bUseDCaptureCommand;
	private boolean m_IsRequiredLiveFinger;
	private boolean m_IsRequiredLedOn;
	private boolean m_bSetInitBrightnessForCapture;
	private boolean m_bSingleCapture;
	private Context mContext;
	
	public SmartCapture4Fdu10a(FakeDetect pFakeDetector) {
		InitMembers(pFakeDetector, null);
	}
	
	public SmartCapture4Fdu10a(FakeDetect pFakeDetector, SMART_CAPTURE3_DETAIL pSCDetail, Context context) {
		mContext = context;
		InitMembers(pFakeDetector, pSCDetail);
	}
	
	/**
	 * pFakeDetector must be non-null, since the sensor, initial brightness and device id are all
	 * read from it. m_IsRequiredLedOn is not set here, so the level-0 LED switch-on waits for
	 * Start.
	 */
	public void InitMembers(FakeDetect pFakeDetector, SMART_CAPTURE3_DETAIL pSCDetail) {
		m_pFakeDetector = pFakeDetector;
		m_pSCDetail = pSCDetail;
		m_iInitBrightness = 0;
		m_bStatusOfLed = false;
		m_bStatusOfIr = false;
		m_bLedOn = false;
		m_bIsLiveFinger = false;
		m_bUseDCaptureCommand = false;
		
		m_pFDU = pFakeDetector.GetFDU();
		m_iInitBrightness = pFakeDetector.GetFakeBrightness();
		m_bSetInitBrightnessForCapture = true;
		m_nDeviceId = m_pFakeDetector.GetDeviceId();
		m_nCaptureNo = 0;
		m_bSingleCapture = true;
		
	}
	
	/**
	 * Only drops the detail record; later captures then skip all detail bookkeeping.
	 */
	public void close() {
		m_pSCDetail = null;
	}
	
	/**
	 * Resets the counter and the brightness flag, so the next capture re-applies the initial
	 * brightness or exposure and can dump a frame. It also arms the one-time LED switch-on used at
	 * level 0.
	 */
	public long Start(int nFakeDetectionLevel, boolean bUseDCaptureCommand) {
		m_bUseDCaptureCommand = bUseDCaptureCommand;
		m_bSetInitBrightnessForCapture = true;
		m_nCaptureNo = 0;
		m_IsRequiredLedOn = true;
		
		SetCheckLiveFinger(true);
		
		return 0L;
	}
	
	public long End() {
	 	return 0L;
	}
	
	public void SetCheckLiveFinger(boolean bCheck) {
		m_IsRequiredLiveFinger = bCheck;
	}
	
	/**
	 * The sensor is called only when the requested state differs from the cached one, so repeated
	 * calls cost nothing and return 0. The cache changes only on status 0, so a failed switch is
	 * tried again next time.
	 */
	public long SetLedOn(boolean bOn) {
		long ret = 0L;

		if(bOn != m_bLedOn) {
			ret = m_pFDU.setLedOnEx(bOn);
			if(ret == 0L)
				m_bLedOn = bOn;
		}
		
		return ret;
	}
	
	/**
	 * Results come back through one-element arrays, each skipped when null. The gray-quality
	 * output is always -1. A negative level matches neither branch and returns false with status
	 * 0.
	 */
	private boolean IsLiveFinger(int iFakeDetectionLevel, int iCurrentBrightness, boolean bSingleCapture, boolean[] pbDumpRequired, int[] piGrayQuality, long[] pdwStatus) {
		long dwStatus = 0L;
		boolean bDumpRequired = false;
		boolean bIsLiveFinger = false;
		int[] status = new int[1];
		int[] quality = new int[1];
		int[] iGrayQuality = new int[1];
		
		status[0] = 0;
		quality[0] = 0;
		iGrayQuality[0] = -1;
		
		if(iFakeDetectionLevel == FAKE_DETECTION_LEVEL_0) {
			bIsLiveFinger = true;
			
			// At level 0 the finger counts as live without any hardware query. The LED is forced
			// on once per Start.
			if(bSingleCapture == true)
				bDumpRequired = true;
			
			if(m_IsRequiredLedOn == true) {
				m_pFDU.setLedOnEx(true);
				m_IsRequiredLedOn = false;
			}
		} else if(iFakeDetectionLevel >= FAKE_DETECTION_LEVEL_1) {
			boolean[] liveFinger = new boolean[1];
			
			dwStatus = m_pFDU.getStatusOfTouchChip(liveFinger);

			bIsLiveFinger = liveFinger[0];			
			
			if(dwStatus == 0L) {
				if(bIsLiveFinger) {
					dwStatus = 0L;
					
					// In multi-capture mode a dump is requested only on a transition: the previous
					// call saw no finger and this one does.
					if(bSingleCapture == true)
						bDumpRequired = true;
					else if(bIsLiveFinger != m_bIsLiveFinger)
						bDumpRequired = true;
				} else {
					// 57 is the status this class uses for "no live finger".
					dwStatus = 57L;
			    }
			}
			
			// In detection mode 2 the cached LED state is sent to the sensor again after the
			// touch-chip query.
			if(m_pFDU.HowToDetectFinger() == 2)
				m_pFDU.setLedOnEx(m_bLedOn);

			m_bIsLiveFinger = bIsLiveFinger;
			
			if(dwStatus == 0L)
				SetLedOn(true);
		}

		if(pbDumpRequired != null)
			pbDumpRequired[0] = bDumpRequired;
		
		if(piGrayQuality != null)
			piGrayQuality[0] = iGrayQuality[0];
		
		if(pdwStatus != null)
			pdwStatus[0] = dwStatus;

		
		return bIsLiveFinger;
	}

	/**
	 * At level 0 this reports a live finger with status 0 and never touches the hardware.
	 */
	public long GetStatusOfTouchChip(int iFakeDetectionLevel, boolean [] pbIsLiveFinger) {
		long dwStatus = 0L;
		boolean[] bIsLiveFinger = {true};
		
		if(iFakeDetectionLevel >= FAKE_DETECTION_LEVEL_1) {
			dwStatus = m_pFDU.getStatusOfTouchChip(bIsLiveFinger);
		} else {
			bIsLiveFinger[0] = true;
		}
		
		if(pbIsLiveFinger != null)
			pbIsLiveFinger[0] = bIsLiveFinger[0];
		
		return dwStatus;
	}
	
	public long getStatusOfTouchChipEx(boolean[] pbIsLiveFinger) {
		// Starts as true, so the caller sees true unless the sensor writes false.
		boolean[] bIsLiveFinger = {true};

		long dwStatus = m_pFDU.getStatusOfTouchChipEx(bIsLiveFinger);
		
		if(pbIsLiveFinger != null)
			pbIsLiveFinger[0] = bIsLiveFinger[0];

		return dwStatus;
	}
	
	
	/**
	 * If the sensor capture fails, its status is returned and the counter is not incremented.
	 */
	public long CaptureImage(int iFakeDetectionLevel, byte[] destImage, boolean bModify, boolean bDump, int[] pDestWidth, int[] pDestHeight, boolean[] pbInvert) {
		long dwStatus = 0L;
		
		dwStatus = m_pFDU.captureImage(destImage, bModify, bDump, pDestWidth, pDestHeight, pbInvert);
		
		if(dwStatus != 0L)
			return dwStatus;
		
		m_nCaptureNo++;
		
		boolean bIsLiveFinger;
		
		// After each frame the finger is checked again, unless the sensor is in detection mode 2.
		// Example: the frame succeeds (0) but the touch chip reports the finger lifted, so the
		// result becomes 57 although the buffer was filled.
		if(m_pFDU.HowToDetectFinger() == 2) {
			bIsLiveFinger = true;
		} else {
			boolean[] isLiveFinger = new boolean[1];
			// The touch-chip status replaces the capture status from here on.
			dwStatus = getStatusOfTouchChipEx(isLiveFinger);
			bIsLiveFinger = isLiveFinger[0];
		}
		
		if(!bIsLiveFinger) {
			m_IsRequiredLiveFinger =  !bIsLiveFinger;
			dwStatus = 57L;
		}
		

		
		return dwStatus;
	}
	
	public long CaptureNormalImage(int iFakeDetectionLevel, byte[] buffer, int iCurrentBrightness, long dwCurrentExposure, boolean bDump, boolean bModify) {
		long dwStatus = 0L;
		long dwTimeStart = 0;
		long dwTimeElapsed = 0;
		int[] iWidth = new int[1];
		int[] iHeight = new int[1];
		boolean[] bInvert = new boolean[1];
		boolean bIsFingerprintImage;
		long dwStatus1 = 0L; 
			    
		iWidth[0] = 0;
		iHeight[0] = 0;
		bInvert[0] = false;
		
		// Detail fields are cleared so the record reflects only this call.
		if(m_pSCDetail != null) {
			m_pSCDetail.gray_quality = 0;
			m_pSCDetail.init_brightness = 0;
			m_pSCDetail.smart_brightness = 0;
			m_pSCDetail.number_of_captures = 0;
			m_pSCDetail.error_code = 0;
			m_pSCDetail.line_diff_max = 0;
		}
		
		// Probe frame at brightness 50, with frames dumped before and after, then the caller's
		// brightness is restored. Any result other than a successful probe with an engine present
		// returns the probe status at once.
		if(iFakeDetectionLevel > FAKE_DETECTION_LEVEL_1) {
			m_pFDU.setBrightnessEx(50, false);
			m_pFDU.dumpFrame();
			
			dwStatus = CaptureImage(iFakeDetectionLevel, buffer, bModify, bDump, iWidth, iHeight, bInvert);
			
			m_pFDU.setBrightnessEx(iCurrentBrightness, false);
			m_pFDU.dumpFrame();
			
			// The local check returns true for every image, so this branch does not produce 57.
			bIsFingerprintImage = isFingerprintImage(SCAPTURE_WIDTH_IMAGE, SCAPTURE_HEIGHT_IMAGE, buffer, iFakeDetectionLevel);
			
			if(!bIsFingerprintImage)
				return 57L;
			
			if(dwStatus == 0L && m_nlfdEngine != null) {
				dwStatus1 = CheckNexLiveness(buffer, iWidth[0], iHeight[0]);
				
				if(dwStatus1 != 0L)
					return dwStatus1;
			} else {
				return dwStatus;
			}
		}

		// The brightness (device 19) or exposure is applied only once per cycle, until Start sets
		// the flag again. The dump is forced on only if no frame has been counted yet.
		if(m_bSetInitBrightnessForCapture) {
			if(m_nDeviceId == 19L)
				m_pFDU.setBrightnessEx(iCurrentBrightness, false);
			else
				m_pFDU.setExposureEx(dwCurrentExposure, 0);

			bDump = (m_nCaptureNo == 0);
			
			m_bSetInitBrightnessForCapture = false;
		}
		
		dwTimeStart = System.currentTimeMillis();
		
		dwStatus = CaptureImage(iFakeDetectionLevel, buffer, bModify, bDump, iWidth, iHeight, bInvert);
		
		dwTimeElapsed = System.currentTimeMillis() - dwTimeStart;
		
		if(m_pSCDetail != null)
			m_pSCDetail.error_code = dwStatus;

		return dwStatus;
	}
	
	public long CaptureSmartImage(NexLiveFingerDetector nlfdEngine, int iFakeDetectionLevel, byte[] buffer, int iCurrentBrightness, int iGrayQuality, boolean bModify) {
		long dwStatus = 0L;
		long dwStatus1 = 0L;
		int []iWidth = new int[1];
		int []iHeight = new int[1];
		boolean [] bInvert = new boolean[1];
		boolean bDoCapture = true;
		boolean []bIrStatus = new boolean[1];
		bIrStatus[0] = true;
		int iBrightness;
		int iLastBrightness;
		long dwTimeStart = 0;
		long dwTimeElapse = 0;		
		boolean bDump = false;
		boolean bIsFingerprintImage;

		iLastBrightness = m_iInitBrightness;
		
		if(m_pSCDetail != null) {
			m_pSCDetail.gray_quality = 0;
			m_pSCDetail.init_brightness = m_iInitBrightness;
			m_pSCDetail.smart_brightness = 0;
			m_pSCDetail.number_of_captures = 0;
			m_pSCDetail.error_code = 0;
			m_pSCDetail.line_diff_max = 0;
		}
		
		// The probe here does not dump frames and uses the sensor's own fingerprint check.
		// Liveness is checked with the fixed 500x700 size, not the reported size.
		if(iFakeDetectionLevel > FAKE_DETECTION_LEVEL_1) {			
			m_pFDU.setBrightnessEx(50, false);
			
			dwStatus1 = CaptureImage(iFakeDetectionLevel, buffer, bModify, bDump, iWidth, iHeight, bInvert);
			
			bIsFingerprintImage = m_pFDU.jniIsFingerprintImage(SCAPTURE_WIDTH_IMAGE, SCAPTURE_HEIGHT_IMAGE, buffer, iFakeDetectionLevel);
			
			if(!bIsFingerprintImage)
				return 57L;
			
			if(dwStatus1 == 0L && nlfdEngine != null) {
				dwStatus = CheckNexLiveness(buffer, SCAPTURE_WIDTH_IMAGE, SCAPTURE_HEIGHT_IMAGE);

				if(dwStatus != 0L)
					return dwStatus;
			} else {
				return dwStatus1;
			}
			
			// The probe ran at brightness 50, so the smart brightness is computed from 50 unless
			// the initial brightness is set below.
			iLastBrightness = 50;
		}
		
		// When the flag is false, the first capture runs at whatever brightness is current,
		// without a dump.
		if(m_bSetInitBrightnessForCapture) {
			dwStatus = m_pFDU.setBrightnessEx(m_iInitBrightness, false);
			iLastBrightness = m_iInitBrightness;
			
			bDump = true;
		}
		
		if(dwStatus == 0L) {
			dwTimeStart = System.currentTimeMillis();
			
			dwStatus = CaptureImage(iFakeDetectionLevel, buffer, bModify, bDump, iWidth, iHeight, bInvert);
			
			dwTimeElapse = System.currentTimeMillis() - dwTimeStart;
		}
		
		if(dwStatus == 0L) {
			// The gray quality passed in (-1 from GetImage) is replaced by the measurement on the
			// first frame.
			iGrayQuality = m_pFakeDetector.GetGrayQuality(iWidth[0], iHeight[0], buffer, bInvert[0]);
			
			if(dwStatus == 0L) {
				if(m_pSCDetail != null) {
					// number_of_captures was zeroed above, and a call records at most two frames,
					// at indexes 0 and 1, inside the three-slot array.
					int index = m_pSCDetail.number_of_captures;
					m_pSCDetail.gray_quality = iGrayQuality;
					m_pSCDetail.capture_times[index] = dwTimeElapse;
					m_pSCDetail.number_of_captures++;	
				}
		
			}
		}
		
		if(dwStatus == 0L) {
			// IR status is always true here. A negative result means no second capture. In that
			// case the flag is cleared, so the next call keeps the current brightness instead of
			// restarting from the initial one.
			iBrightness = m_pFakeDetector.GetSmartBrightness(iGrayQuality, iLastBrightness, m_iInitBrightness, bIrStatus[0]);

			if(m_pSCDetail != null)
				m_pSCDetail.smart_brightness = iBrightness;
			
			if(iBrightness >= 0) {
				// A usable brightness re-arms the flag, so the next call starts again from the
				// initial brightness.
				m_bSetInitBrightnessForCapture = true;
				dwStatus = m_pFDU.setBrightnessEx(iBrightness, false);
			} else {
				m_bSetInitBrightnessForCapture = false;
				bDoCapture = false;
			}
			
			if((bDoCapture) && (dwStatus == 0L)) {
				bDump = true;

				dwTimeStart = System.currentTimeMillis();
				
				dwStatus = CaptureImage(iFakeDetectionLevel, buffer, bModify, bDump, iWidth, iHeight, bInvert);
				
				dwTimeElapse = System.currentTimeMillis() - dwTimeStart;
				
				if(dwStatus == 0L) {
					if(m_pSCDetail != null) {
						int index = m_pSCDetail.number_of_captures;
						m_pSCDetail.capture_times[index] = dwTimeElapse;
						m_pSCDetail.number_of_captures++;
					}
				}
			}
		}
		
		if(m_pSCDetail != null)
			m_pSCDetail.error_code = dwStatus;
		
		return dwStatus;
	}
	
	/**
	 * Dumps a frame only when the D-capture command is off.
	 */
	public void DumpFrame() {
		if(m_bUseDCaptureCommand == false)
			m_pFDU.dumpFrame();
	}
	
	public long GetImage(NexLiveFingerDetector nlfdEngine, byte[] buffer, int iFakeDetectionLevel, int iCurrentBrightness, long dwCurrentExposure, boolean bSingleCapture, boolean bModify, boolean bGetSmartImage) {
		int[] iGrayQuality = new int[1];
		long[] dwStatus = new long[1];
		boolean bRealFinger;
		boolean[] bDumpRequired = {false};
		
		dwStatus[0] = 0L;
		iGrayQuality[0] = -1;
		// Stored for CheckNexLiveness, which reads the field rather than a parameter.
		m_nlfdEngine = nlfdEngine;
		
		bRealFinger = IsLiveFinger(iFakeDetectionLevel, iCurrentBrightness, bSingleCapture, bDumpRequired, iGrayQuality, dwStatus);
		
		// With no live finger the counter resets, so the next normal capture dumps its first
		// frame. The status returned is the one from IsLiveFinger.
		if(bRealFinger == false) {
			m_nCaptureNo = 0;
		} else {	
			if(m_pFDU.GetAcquisitionMode() == false)
				m_pFDU.setLedOnEx(true);

			if(bGetSmartImage)
				dwStatus[0] = CaptureSmartImage(nlfdEngine, iFakeDetectionLevel, buffer, iCurrentBrightness, iGrayQuality[0], bModify);
			else
				dwStatus[0] = CaptureNormalImage(iFakeDetectionLevel, buffer, iCurrentBrightness, dwCurrentExposure, bDumpRequired[0], bModify);
			
			if(iFakeDetectionLevel >= FAKE_DETECTION_LEVEL_1)
				SetLedOn(false);
		}
		
		return dwStatus[0];
	}
	
	/**
	 * Returns 63 when no engine is set, 62 when the engine calls the image fake, and 0 otherwise.
	 */
	public long CheckNexLiveness(byte[] buffer, int width, int height) {
		long dwStatus = 0L;
		double[] score = {0.0};
		boolean bIsFake = false;
	
		if(m_nlfdEngine == null)
			return 63L;
		
		bIsFake = m_nlfdEngine.IsFake(buffer, width, height, score);
		
		if(bIsFake)
			dwStatus = 62L;
		
		return dwStatus;
	}	
	
	
	/**
	 * Accepts every image.
	 */
	private boolean isFingerprintImage(long Width, long Height, byte[] Image, long iFakeDetectionLevel) {
		return true;
	}
	
	/**
	 * Capture report filled by the capture methods: gray quality, initial and computed brightness,
	 * per-frame times and the final status.
	 */
	public static class SMART_CAPTURE3_DETAIL {
		public int version;
		public int size;
		public int image_size;
		public int image_width;
		public int image_height;
		public int gray_quality;
		public int init_brightness;
		public int smart_brightness;
		public int num_of_brightnesses;
		public int []brightnesses = new int[SC3_DETAIL_MAX_BRIGHTNESS];
		public int line_diff_max;
		public long capture_speed;
		public int number_of_captures;
		public int num_of_images;
		public long [] capture_times = new long[SC3_DETAIL_MAX_IMAGES];
		public long error_code;
		public byte [] images;
		
		
		/**
		 * Serialized size: 24 int lengths (seven singles, eleven brightness slots, six more) plus
		 * 4 long lengths (one single, three capture times). The images array is not counted.
		 */
		public static int length() {
			int ret = 0;
			ret += DataConversion.intLength;
			ret += DataConversion.intLength;
			ret += DataConversion.intLength;
			ret += DataConversion.intLength;
			ret += DataConversion.intLength;
			ret += DataConversion.intLength;
			ret += DataConversion.intLength;
			ret += DataConversion.intLength * SC3_DETAIL_MAX_BRIGHTNESS;
			ret += DataConversion.intLength;
			ret += DataConversion.intLength;
			ret += DataConversion.intLength;
			ret += DataConversion.intLength;
			ret += DataConversion.intLength;
			ret += DataConversion.longLength;
			ret += DataConversion.intLength;
			ret += DataConversion.longLength * SC3_DETAIL_MAX_IMAGES;
			
			return ret;
		}
	}
};
