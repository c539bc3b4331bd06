/*
 * Runs one fingerprint capture session on a sensor taken from a FakeDetect instance, adding
 * liveness checks, LED control and brightness or exposure tuning around the sensor's raw capture
 * call. GetImage is the entry point. It asks IsLiveFinger whether a finger is present, then hands
 * off to CaptureSmartImage or CaptureNormalImage, and at levels 1 and up turns the LED off
 * afterwards. CaptureSmartImage picks a brightness from the gray quality of a first frame, while
 * CaptureNormalImage uses a fixed brightness or exposure and recaptures lined frames. Start resets
 * the capture counter, the initial-brightness flag and the cached touch and LED states before a
 * session, and End turns the LED off. When a detail record is supplied, each capture path resets
 * it and fills its quality, brightness, timing and error fields.
 */
package ValdaTor.Driver;

import android.content.Context;

public class SmartCapture4Fdu08 {
    private static final int FAKE_DETECTION_LEVEL_0=0;
    private static final  int FAKE_DETECTION_LEVEL_1=1;
    private static final  int FAKE_DETECTION_LEVEL_2=2;
    private static final String TAG = "ValdaTor.Driver.SmartCapture4Fdu08";
    /**
     * Limits for the detail record: capture_times holds SC3_DETAIL_MAX_IMAGES entries and
     * brightnesses holds SC3_DETAIL_MAX_BRIGHTNESS entries.
     */
    public  static  final int SC3_DETAIL_VERSION =2;
    public  static  final int SC3_DETAIL_MAX_IMAGES=3;
    public  static  final int SC3_DETAIL_MAX_BRIGHTNESS=11;
    /**
     * Frame size passed to the fingerprint-image test; 300 by 400 gives an SCAPTURE_SIZE_IMAGE of
     * 120000.
     */
    public  static  final int SCAPTURE_WIDTH_IMAGE =300;
    public  static  final int SCAPTURE_HEIGHT_IMAGE =400;
    public  static  final int  SCAPTURE_SIZE_IMAGE=SCAPTURE_WIDTH_IMAGE*SCAPTURE_HEIGHT_IMAGE;
    private  ISensor m_pFDU;
    private Context  mContext;
    /**
     * Brightness read from the fake detector, used by smart capture as the starting brightness.
     */
    private int m_iInitBrightness;
    /**
     * When true, the next capture first applies the initial brightness or exposure and dumps a
     * frame. Start sets it, normal capture clears it once used, and smart capture sets or clears
     * it by the sign of the computed brightness.
     */
    private  boolean m_bSetInitBrightnessForCapture;
    /**
     * Cached LED state; only a successful SetLedOn updates it.
     */
    private  boolean m_bLedOn;
    /**
     * Touch-chip result of the last check, compared in IsLiveFinger to spot a change from no
     * finger to finger.
     */
    private  boolean m_bIsLiveFinger;
    private long m_nDeviceId;
    /**
     * Counts successful raw captures since Start.
     */
    private int m_nCaptureNo;
    private  boolean m_bSingleCapture;
    /**
     * When true, DumpFrame does nothing and the dump request travels in the capture call instead.
     */
    private  boolean m_bUseDCaptureCommand;
    private  FakeDetect m_pFakeDetector;
    /**
     * Optional diagnostics record; when null, no bookkeeping is done, and close() drops it.
     */
    private SMART_CAPTURE3_DETAIL m_pSCDetail;
    static public class SMART_CAPTURE3_DETAIL {
        public int version;
        public int size;
        public int image_width;
        public int image_height;
        public int image_size;
        public byte [] images;
        public int num_of_images;
        public int[] brightnesses = new int[SC3_DETAIL_MAX_BRIGHTNESS];
        public int num_of_brightnesses;
        public int init_brightness;
        public int smart_brightness;
        public int gray_quality;
        public int line_diff_max;
        public  long capture_speed;
        public long[] capture_times = new long[SC3_DETAIL_MAX_IMAGES];
        public int number_of_captures;
        public long error_code;

        /**
         * Byte size counted as 4+3+11+5+1 = 24 int lengths plus 4 long lengths; with 4-byte ints
         * and 8-byte longs that is 96 + 32 = 128. The images array is not counted.
         */
        public static int length() {
            int len = DataConversion.intLength * 4 + DataConversion.intLength * 3 +
                    DataConversion.intLength * SC3_DETAIL_MAX_BRIGHTNESS + DataConversion.intLength * 5 +DataConversion.longLength+DataConversion.intLength + DataConversion.longLength * 3 ;
            return len;
        }
    }

    /**
     * Leaves mContext null and records no details.
     */
    public SmartCapture4Fdu08(FakeDetect fakeDetect) {
        InitMembers(fakeDetect,null);
    }
    public SmartCapture4Fdu08(FakeDetect fakeDetect,SMART_CAPTURE3_DETAIL scDetail,Context context) {
        mContext = context;
        InitMembers(fakeDetect,scDetail);
    }
    /**
     * Reads the sensor, starting brightness and device id from fakeDetect, so fakeDetect must not
     * be null; scDetail may be null.
     */
    public  void InitMembers(FakeDetect fakeDetect,SMART_CAPTURE3_DETAIL scDetail){
        m_pFakeDetector = fakeDetect;
        m_pSCDetail=scDetail;
        m_iInitBrightness = 0;
        m_bLedOn = false;
        m_bIsLiveFinger = false;
        m_bUseDCaptureCommand = false;
        m_pFDU  = fakeDetect.GetFDU();
        m_iInitBrightness = fakeDetect.GetFakeBrightness();
        m_bSetInitBrightnessForCapture = true;
        m_nDeviceId = m_pFakeDetector.GetDeviceId();
        m_nCaptureNo =0;
        m_bSingleCapture = true;
    }

    public void close() {
        m_pSCDetail=null;
    }

    /**
     * Always returns 0 and ignores the touch-chip status. Level 0 turns the LED on at once because
     * IsLiveFinger never touches it at that level; higher levels start with the LED off and
     * IsLiveFinger turns it on once a finger is seen.
     */
    public long Start(int iFakeDetectionLevel, boolean bUseDCaptureCommand) {
        m_bUseDCaptureCommand = bUseDCaptureCommand;
        m_bSetInitBrightnessForCapture = true;
        boolean[] pbIsLiveFinger=new boolean[1];
        m_pFDU.getStatusOfTouchChip(pbIsLiveFinger);
        m_bIsLiveFinger = pbIsLiveFinger[0];
        if (iFakeDetectionLevel == FAKE_DETECTION_LEVEL_0) {
            SetLedOn(true);
        } else {
            SetLedOn(false);
        }
        m_nCaptureNo = 0;

        return 0L;
    }
    public long End() {
        long ret = 0L;
        SetLedOn(false);
        return ret;
    }
    public long SetLedOn(boolean bLedOn) {
        long ret = 0L;
        // The device is called only when the requested state differs from the cached one. The
        // cache follows only a call that succeeded.
        if (bLedOn != m_bLedOn) {
            ret=m_pFDU.setLedOnEx(bLedOn);
            if (ret == 0L) {
                m_bLedOn = bLedOn;
            }
        }
        return ret;
    }
    /**
     * Returns whether capture should go ahead and reports, through the optional arrays, whether a
     * frame dump is needed, a gray quality and a status. A negative level matches neither branch
     * and reports no finger with status 0.
     */
    private boolean IsLiveFinger(int iFakeDetectionLevel, int iCurrentBrightness, boolean bSingleCapture, boolean[] pbDumpRequired, int[] piGrayQuality, long[] pdwStatus) {
        long dwStatus = 0L;
        boolean bDumpRequired = false;
        boolean bIsLiveFinger = false;
        int[] piStatus = new int[1];
        int iGrayQuality = 0;
        // The reported gray quality stays -1; nothing here measures it.
        int i_GrayQuality=-1;
        if (iFakeDetectionLevel == FAKE_DETECTION_LEVEL_0) {
            // piStatus is newly zeroed, so level 0 always treats the finger as live without asking
            // the device.
            if (piStatus[0] == 0) {
                bIsLiveFinger = true;
                if (bSingleCapture) {
                    bDumpRequired = true;
                }
            }
        } else if (iFakeDetectionLevel >= FAKE_DETECTION_LEVEL_1) {
            boolean[] pbIsLiveFinger=new boolean[1];
            dwStatus = m_pFDU.getStatusOfTouchChip(pbIsLiveFinger);
            bIsLiveFinger = pbIsLiveFinger[0];
            if (dwStatus == 0L) {
                if (bIsLiveFinger) {
                    dwStatus = 0;
                    if (bSingleCapture) {
                        bDumpRequired = true;
                    } else {
                        // In multi-capture mode a dump is needed only when the previous check saw
                        // no finger and this one sees a finger.
                        if (bIsLiveFinger != m_bIsLiveFinger) {
                            bDumpRequired = true;
                        }
                    }
                } else {
                    // The chip answered but saw no finger, so the status becomes 57 and the LED is
                    // left as it is.
                    dwStatus = 57L;
                }
            }
            // When HowToDetectFinger returns 2, the cached LED state is written straight to the
            // device after the touch query, without SetLedOn's change check.
            if (m_pFDU.HowToDetectFinger() == 2L){
                m_pFDU.setLedOnEx(m_bLedOn);
            }
            // Stored before the LED step so the next call can detect the change from no finger to
            // finger.
            m_bIsLiveFinger = bIsLiveFinger;
            if (dwStatus == 0L) {
                SetLedOn(true);
            }
        }
        if (pbDumpRequired != null) {
            pbDumpRequired[0] = bDumpRequired;
        }
        if (piGrayQuality != null) {
            piGrayQuality[0] = i_GrayQuality;
        }
        if (pdwStatus != null) {
            pdwStatus[0] = dwStatus;
        }
        return bIsLiveFinger;
    }
    /**
     * Below level 1 no device call is made, and the finger is reported live with status 0.
     */
    public long GetStatusOfTouchChip(int iFakeDetectionLevel, boolean[] pbIsLiveFinger) {
        long dwStatus = 0L;
        boolean[] pbTmpIsLiveFinger=new boolean[1];
        pbTmpIsLiveFinger[0]=false;
        if (iFakeDetectionLevel >= FAKE_DETECTION_LEVEL_1) {
            dwStatus = m_pFDU.getStatusOfTouchChip(pbTmpIsLiveFinger);
        } else {
            pbTmpIsLiveFinger[0] = true;
        }
        if (pbIsLiveFinger != null) {
            pbIsLiveFinger[0] = pbTmpIsLiveFinger[0] ;
        }
        return dwStatus;
    }
    /**
     * After a successful sensor capture it counts the frame and, unless HowToDetectFinger returns
     * 2, reads the touch chip again through GetStatusOfTouchChip. A failing touch read replaces
     * the success status, and a missing finger turns the result into 57.
     */
    public long CaptureImage(int iFakeDetectionLevel, byte[] pDestImage, boolean bHorizontalMirror,boolean bDoDumpFrame,
                             int[] pDestWidth, int[] pDestHeight, boolean[] pbInvert) {
        long dwStatus;
        dwStatus=m_pFDU.captureImage(pDestImage,bHorizontalMirror,bDoDumpFrame, pDestWidth,pDestHeight,pbInvert);
        if(dwStatus==0L){
            m_nCaptureNo++;
            boolean bIsLiveFinger =false;
            if (m_pFDU.HowToDetectFinger() == 2L) {
                bIsLiveFinger = true;
            } else{
                boolean[] statusTouch=new boolean[1];
                dwStatus = GetStatusOfTouchChip(iFakeDetectionLevel,statusTouch);
                bIsLiveFinger=statusTouch[0];
            }
            if (bIsLiveFinger == false) {
                dwStatus =  57L;
            }
        }
        return dwStatus;
    }
    /**
     * Captures at a fixed brightness or exposure, with an optional liveness pre-check above level
     * 1 and one recapture when the frame looks lined.
     */
    public long CaptureNormalImage(NexLiveFingerDetector nlfdEngine, int iFakeDetectionLevel, byte[] pDestImageBuff, int iCurrentBrightness,
                                   long dwCurrentExposure, boolean bDumpFrame, boolean bHorizontalMirror) {
        long dwStatus = 0L;
        int[] nWidth = new int[1];
        int[] nHeight = new int[1];
        int THRESHOLD_LINE_DIFF = 20;
        long dwTimeStart = 0,dwTimeElapse = 0;
        boolean[] bInvert = new boolean[1];
        nWidth[0] = 0;
        nHeight[0] = 0;
        bInvert[0] = true;
        if (m_pSCDetail != null) {
            m_pSCDetail.gray_quality = 0;
            m_pSCDetail.init_brightness = 0;
            m_pSCDetail.smart_brightness = 0;
            m_pSCDetail.number_of_captures = 0;
            m_pSCDetail.error_code = 0;
            m_pSCDetail.line_diff_max = 0;
        }
        // Above level 1, a check frame at brightness 50 must pass the fingerprint-image test and,
        // if an engine is given, the liveness model. With no engine, the method returns the check
        // capture's status, leaving that brightness-50 frame in the buffer.
        if (iFakeDetectionLevel > FAKE_DETECTION_LEVEL_1) {
            m_pFDU.setBrightnessEx(50, false);
            m_pFDU.dumpFrame();
            dwStatus = CaptureImage(iFakeDetectionLevel, pDestImageBuff, bHorizontalMirror, bDumpFrame, nWidth, nHeight, bInvert);
            // The test runs before dwStatus is checked, so a failed test returns 57 even when the
            // capture itself failed.
            boolean result= m_pFDU.jniIsFingerprintImage(SCAPTURE_WIDTH_IMAGE, SCAPTURE_HEIGHT_IMAGE, pDestImageBuff,iFakeDetectionLevel);
            if (!result)
                return 57L;
            if (dwStatus != 0L || nlfdEngine == null) {
                return dwStatus;
            }
            dwStatus = CheckNexLiveness(nlfdEngine, pDestImageBuff, SCAPTURE_WIDTH_IMAGE, SCAPTURE_HEIGHT_IMAGE);
            if (dwStatus != 0L) {
                return dwStatus;
            }
            m_pFDU.setBrightnessEx(iCurrentBrightness, false);
            m_pFDU.dumpFrame();
        }
        // At level 2 and up, brightness (device id 10) or exposure (other devices) is applied on
        // every call; below that it is applied only while the flag is set. Each setting forces a
        // dump.
        if (iFakeDetectionLevel >= FAKE_DETECTION_LEVEL_2) {
            if (m_nDeviceId == 10L) {
                m_pFDU.setBrightnessEx(iCurrentBrightness, false);
            } else {
                m_pFDU.setExposureEx(dwCurrentExposure, 0);
            }
            bDumpFrame = true;
        } else {
            if (m_bSetInitBrightnessForCapture == true) {
                if (m_nDeviceId == 10L) {
                    m_pFDU.setBrightnessEx(iCurrentBrightness, false);
                } else {
                    m_pFDU.setExposureEx(dwCurrentExposure, 0);
                }
                bDumpFrame = true;
                m_bSetInitBrightnessForCapture = false;
            }
        }
        m_pFDU.setIRLedOn();
        // With the dump command on, the capture call receives true and does the dump; otherwise a
        // separate DumpFrame runs first and the capture gets false.
        if (m_bUseDCaptureCommand) {
            bDumpFrame = m_bUseDCaptureCommand;
        } else {
            if (bDumpFrame){
                DumpFrame();
                bDumpFrame = false;
            }
        }
        dwTimeStart = System.currentTimeMillis();
        dwStatus = CaptureImage(iFakeDetectionLevel, pDestImageBuff, bHorizontalMirror, bDumpFrame, nWidth, nHeight, bInvert);
        dwTimeElapse = System.currentTimeMillis() - dwTimeStart;
        if (dwStatus == 0L) {
            int[] pdwLineDiff=new int[1];
            pdwLineDiff[0]=0;
            boolean isLinedImage= m_pFakeDetector.IsLinedImage(nWidth[0], nHeight[0], pDestImageBuff, THRESHOLD_LINE_DIFF, pdwLineDiff);
            if (m_pSCDetail != null) {
                m_pSCDetail.line_diff_max = pdwLineDiff[0];
            }
            // A lined frame is recaptured once with the same settings. Only a successful recapture
            // records a time, and the time recorded is the first capture's.
            if (isLinedImage) {
                // Capture once more
                dwStatus = CaptureImage(iFakeDetectionLevel, pDestImageBuff, bHorizontalMirror, bDumpFrame, nWidth, nHeight, bInvert);
                if (dwStatus == 0L) {
                    if (m_pSCDetail != null) {
                        m_pSCDetail.capture_times[m_pSCDetail.number_of_captures] = dwTimeElapse;
                        m_pSCDetail.number_of_captures++;
                    }
                }
            }
        }
        // Records the final status, including a failed recapture.
        if (m_pSCDetail != null) {
            m_pSCDetail.error_code= dwStatus;
        }
        return dwStatus;
    }
    /**
     * Two-pass capture: GetSmartBrightness turns the first frame's gray quality into a new
     * brightness, and the second frame is taken at it. The incoming iGrayQuality is overwritten
     * and iCurrentBrightness is not used.
     */
    public long CaptureSmartImage(NexLiveFingerDetector nlfdEngine, int iFakeDetectionLevel, byte[] pDestImageBuff,
                                  int iCurrentBrightness, int iGrayQuality, boolean bHorizontalMirror) {
        long dwStatus = 0L;
        long dwTimeStart,dwTimeElapse = 0;
        int[] nWidth = new int[1];
        int[] nHeight = new int[1];
        boolean[] bInvert = new boolean[1];
        boolean[] pbIrStatus=new boolean[1];
        int iSmartBrightness = 0;
        int iCaptureBrightness = m_iInitBrightness;
        boolean bDumpFrame = false;
        nWidth[0] = 0;
        nHeight[0] = 0;
        bInvert[0] = true;
        boolean bDoCapture = true;
        pbIrStatus[0] = true;
        if (m_pSCDetail != null) {
            m_pSCDetail.gray_quality = 0;
            m_pSCDetail.init_brightness = m_iInitBrightness;
            m_pSCDetail.smart_brightness = 0;
            m_pSCDetail.number_of_captures = 0;
            m_pSCDetail.error_code = 0;
            m_pSCDetail.line_diff_max = 0;
        }
        // The check frame here uses brightness 70, and that value is then given to
        // GetSmartBrightness as the capture brightness, unless the initial brightness is set below.
        if (iFakeDetectionLevel > FAKE_DETECTION_LEVEL_1) {
            m_pFDU.setBrightnessEx(70, false);
            m_pFDU.dumpFrame();
            dwStatus = CaptureImage(iFakeDetectionLevel, pDestImageBuff, bHorizontalMirror, bDumpFrame, nWidth, nHeight, bInvert);
            boolean result= m_pFDU.jniIsFingerprintImage(SCAPTURE_WIDTH_IMAGE, SCAPTURE_HEIGHT_IMAGE,pDestImageBuff, iFakeDetectionLevel);
            if (!result) {
                return 57L;
            }
            // With no engine, the check frame's status is returned and the smart passes do not
            // run.
            if (dwStatus != 0L || nlfdEngine == null) {
                return dwStatus;
            }
            dwStatus = CheckNexLiveness(nlfdEngine, pDestImageBuff, SCAPTURE_WIDTH_IMAGE, SCAPTURE_HEIGHT_IMAGE);
            if (dwStatus != 0L) {
                return dwStatus;
            }
            iCaptureBrightness = 70;
        }
        // If the flag is set, this restores the initial brightness and overrides the 70 chosen
        // above, so 70 reaches GetSmartBrightness only when the flag is clear. A failed brightness
        // write skips both captures and becomes the result.
        if (m_bSetInitBrightnessForCapture) {
            dwStatus = m_pFDU.setBrightnessEx(m_iInitBrightness, false);
            iCaptureBrightness = m_iInitBrightness;
            bDumpFrame = true;
        }
        if (dwStatus == 0L) {
            // The IR LED state is read before the first frame and passed to GetSmartBrightness.
            m_pFDU.getStatusOfIRLed(pbIrStatus);
            dwTimeStart = System.currentTimeMillis();
            dwStatus = CaptureImage(iFakeDetectionLevel, pDestImageBuff, bHorizontalMirror, bDumpFrame, nWidth, nHeight, bInvert);
            dwTimeElapse = System.currentTimeMillis() - dwTimeStart;
        }
        if (dwStatus == 0L) {
            iGrayQuality = m_pFakeDetector.GetGrayQuality(nWidth[0], nHeight[0], pDestImageBuff, bInvert[0]);
            if (dwStatus == 0L) {
                if (m_pSCDetail != null) {
                    // capture_times has 3 slots, and this path fills at most two.
                    m_pSCDetail.capture_times[m_pSCDetail.number_of_captures] = dwTimeElapse;
                    m_pSCDetail.number_of_captures++;
                    m_pSCDetail.gray_quality = iGrayQuality;
                }
            }
        }
        if (dwStatus == 0L) {
            iSmartBrightness = m_pFakeDetector.GetSmartBrightness(iGrayQuality, iCaptureBrightness, m_iInitBrightness, pbIrStatus[0]);
            if (m_pSCDetail != null) {
                m_pSCDetail.smart_brightness = iSmartBrightness;
            }
            // A nonnegative value is applied and the flag is set, so the next call starts again
            // from the initial brightness. A negative value skips the second capture and returns
            // status 0 with the first frame in the buffer. It also clears the flag, so the next
            // call sets no initial brightness.
            if (iSmartBrightness >= 0) {
                m_bSetInitBrightnessForCapture = true;
                dwStatus = m_pFDU.setBrightnessEx(iSmartBrightness, false);
            } else {
                m_bSetInitBrightnessForCapture = false;
                bDoCapture = false;
            }
            if (bDoCapture == true && dwStatus == 0L) {
                bDumpFrame = true;
                dwTimeStart = System.currentTimeMillis();
                dwStatus = CaptureImage(iFakeDetectionLevel, pDestImageBuff, bHorizontalMirror, bDumpFrame, nWidth, nHeight, bInvert);
                dwTimeElapse = System.currentTimeMillis() - dwTimeStart;
                if (dwStatus == 0L) {
                    if (m_pSCDetail != null) {
                        m_pSCDetail.capture_times[m_pSCDetail.number_of_captures] = dwTimeElapse;
                        m_pSCDetail.number_of_captures++;
                    }
                }
            }
        }
        if (m_pSCDetail != null) {
            m_pSCDetail.error_code = dwStatus;
        }
        return dwStatus;
    }
    /**
     * Skipped when the dump command is on, because that dump rides in the capture call.
     */
    public void DumpFrame() {
        if (m_bUseDCaptureCommand==false){
            m_pFDU.dumpFrame();
        }
    }

    /**
     * If no finger is found, it returns IsLiveFinger's status without capturing: 57 for a finger
     * the chip did not see, otherwise 0. Smart capture gets the -1 gray quality from IsLiveFinger,
     * and the dump flag matters only to normal capture.
     */
    public long GetImage(NexLiveFingerDetector nlfdEngine, byte[] pDestImageBuff, int iFakeDetectionLevel,
                         int iCurrentBrightness, long dwCurrentExposure, boolean bSingleCapture, boolean bHorizontalMirror, boolean bUseSmartCapture) {
        int[] nGrayQuality=new int[1];
        boolean bIsLiveFinger = false;
        long[] dwStatus=new long[1];
        boolean[] bDumpRequired=new boolean[1];
        bDumpRequired[0]=false;
        dwStatus[0]=0L;
        nGrayQuality[0]=-1;
        bIsLiveFinger = IsLiveFinger(iFakeDetectionLevel, iCurrentBrightness, bSingleCapture, bDumpRequired, nGrayQuality, dwStatus);
        if (bIsLiveFinger) {
            if (bUseSmartCapture) {
                dwStatus[0] = CaptureSmartImage(nlfdEngine, iFakeDetectionLevel, pDestImageBuff, iCurrentBrightness, nGrayQuality[0], bHorizontalMirror);
            } else {
                dwStatus[0] = CaptureNormalImage(nlfdEngine, iFakeDetectionLevel, pDestImageBuff, iCurrentBrightness, dwCurrentExposure, bDumpRequired[0], bHorizontalMirror);
            }
            if (iFakeDetectionLevel >= FAKE_DETECTION_LEVEL_1) {
                // At level 0 the LED stays on until End.
                SetLedOn(false); // LED is turned off after capturing.
            }
        }
        return dwStatus[0];
    }

    /**
     * Returns 63 with no engine, 62 when IsFake says the image is fake, and 0 otherwise. The fake
     * score is not used.
     */
    public long CheckNexLiveness(NexLiveFingerDetector nlfdEngine, byte[] pImageBuffer, int nWidth, int nHeight) {
        long dwStatus=0L;

        if (nlfdEngine == null){
            return 63L;
        }
        boolean bIsFake = false;
        double[] dFakeScore=new double[1];
        dFakeScore[0]=0;
        bIsFake = nlfdEngine.IsFake(pImageBuffer, nWidth, nHeight,dFakeScore);
        if (bIsFake == true) {
            dwStatus = 62L;
        }
        return dwStatus;
    }
}
