/*
 * Drives image capture from one fingerprint sensor, reached through the fake detector passed to
 * the constructor. GetImage first checks for a live finger on the touch chip according to the fake
 * detection level. It then takes either a normal capture or a smart capture, whose second frame
 * uses a brightness computed from the first frame's gray quality. At levels above 1, both capture
 * paths first take a frame at brightness 50, test that it looks like a fingerprint and, when a
 * liveness engine is given, check it for a fake. The capture counter and the brightness-reset flag
 * carry over between GetImage calls; Start resets both.
 */
package ValdaTor.Driver;

public class SmartCapture4Fdu07 {

    public static final int SCAPTURE_WIDTH_IMAGE = 252;
    public static final int SCAPTURE_HEIGHT_IMAGE = 330;

    /**
     * 330 × 252 = 83160 bytes, one byte per pixel.
     */
    public static final int SCAPTURE_SIZE_IMAGE = (SCAPTURE_HEIGHT_IMAGE * SCAPTURE_WIDTH_IMAGE);

    public static final int SC3_DETAIL_VERSION = 2;
    public static final int SC3_DETAIL_MAX_IMAGES = 3;
    public static final int SC3_DETAIL_MAX_BRIGHTNESS = 11;

    private static final String TAG = "ValdaTor.Driver.SmartCapture3Fdu05";

    private static final int FAKE_DETECTION_LEVEL_0 = 0;
    private static final int FAKE_DETECTION_LEVEL_1 = 1;
    private static final int FAKE_DETECTION_LEVEL_2 = 2;

    private long m_nDeviceId;
    private int m_iInitBrightness;
    private SMART_CAPTURE3_DETAIL m_pSCDetail;
    private boolean m_bSetInitBrightnessForCapture;
    private FakeDetectFdu07 m_pFakeDetector;
    private int m_nCaptureNo;
    private boolean m_bStatusOfLed;
    private boolean m_bStatusOfIr;
    private boolean m_bIsLiveFinger;
    private boolean m_bUseDCaptureCommand;
    private boolean m_bSingleCapture;

    private ISensor m_pFDU;

    public static class SMART_CAPTURE3_DETAIL {
        public int version;
        public int size;
        public int image_width;
        public int image_height;
        public int image_size;
        public int num_of_images;
        public byte[] images;
        public int num_of_brightnesses;
        public int[] brightnesses = new int[SC3_DETAIL_MAX_BRIGHTNESS];
        public int init_brightness;
        public int gray_quality;
        public int smart_brightness;
        public long capture_speed;
        public int number_of_captures;
        public long[] capture_times = new long[SC3_DETAIL_MAX_IMAGES];
        public int line_diff_max;
        public long error_code;

        public static int length() {
            // Sums the int and long widths of the fields, counting each array at its maximum
            // length; the images byte array adds nothing. If intLength is 4 and longLength is 8,
            // this gives 28 + 44 + 20 + 8 + 4 + 24 = 128.
            return DataConversion.intLength * 7 + DataConversion.intLength * SC3_DETAIL_MAX_BRIGHTNESS +
                    DataConversion.intLength * 5 + DataConversion.longLength * 1 +
                    DataConversion.intLength + DataConversion.longLength * SC3_DETAIL_MAX_IMAGES;
        }
    }

    public SmartCapture4Fdu07(FakeDetectFdu07 pFakeDetector) {
        InitMembers(pFakeDetector, null);
    }

    public SmartCapture4Fdu07(FakeDetectFdu07 pFakeDetector, SMART_CAPTURE3_DETAIL pSCDetail) {
        InitMembers(pFakeDetector, pSCDetail);
    }

    /**
     * pFakeDetector must be non-null, because the sensor, the initial brightness and the device id
     * are all read from it. The single-argument constructor leaves the detail record null.
     */
    public void InitMembers(FakeDetectFdu07 pFakeDetector, SMART_CAPTURE3_DETAIL pSCDetail) {
        m_pFakeDetector = pFakeDetector;
        m_pSCDetail = pSCDetail;
        
        m_iInitBrightness = 0;
        m_bStatusOfLed = false;
        m_bStatusOfIr  = false;
        m_bIsLiveFinger = false;
        m_bUseDCaptureCommand = false;

        m_pFDU = pFakeDetector.GetFDU();
        
        m_iInitBrightness =  pFakeDetector.GetFakeBrightness();
        // True means the next normal or level-0/1 smart capture first sets the sensor brightness
        // again.
        m_bSetInitBrightnessForCapture = true;
        
        m_nDeviceId = m_pFakeDetector.GetDeviceId();
        
        m_nCaptureNo = 0;
        m_bSingleCapture = true;
    }

    public void close() {
        m_pSCDetail = null;
    }

    /**
     * Always returns 0. The touch chip's return status is ignored; only its live flag is kept.
     * Resetting the counter makes the next capture dump a frame first.
     */
    public long Start(int nFakeDetectionLevel, boolean bUseDCaptureCommand) {
        long nResult =0;

        m_bUseDCaptureCommand  = bUseDCaptureCommand;
        m_bSetInitBrightnessForCapture = true;
        boolean [] bIsLiveFinger = {false};
        m_pFDU.getStatusOfTouchChip(bIsLiveFinger);
        m_bIsLiveFinger = bIsLiveFinger[0];

        m_nCaptureNo = 0;

        return nResult;
    }

    public long End() {
        return 0;
    }

    public long SetLedOn(boolean bOn) {
        return m_pFDU.setLedOnEx(bOn);
    }

    /**
     * Level 0 counts as live with status 0, and level 1 or above asks the touch chip. A negative
     * level matches neither branch, so it returns false with status 0.
     */
    private boolean IsLiveFinger(int iFakeDetectionLevel, long [] pdwStatus) {
        long dwStatus = 0;
        boolean bIsLiveFinger = false;
        
        if (iFakeDetectionLevel == FAKE_DETECTION_LEVEL_0)
            bIsLiveFinger = true;
        else if (iFakeDetectionLevel >= FAKE_DETECTION_LEVEL_1) {
            boolean [] pbIsLiveFinger = {false};
            dwStatus = m_pFDU.getStatusOfTouchChip(pbIsLiveFinger);
            bIsLiveFinger = pbIsLiveFinger[0];
            
            // A successful chip query that reports no live finger becomes 57. A failed query keeps
            // its own status.
            if(dwStatus == 0) {
                // no live finger on the touch chip
                dwStatus = 57L;
                if(bIsLiveFinger)
                    dwStatus = 0;
            }
            m_bIsLiveFinger = bIsLiveFinger;
        }
        if(pdwStatus != null)
            pdwStatus[0] = dwStatus;
        return bIsLiveFinger;
    }

    /**
     * Any level below 1, negatives included, reports a live finger without touching the chip.
     */
    public long GetStatusOfTouchChip(int iFakeDetectionLevel, boolean [] pbIsLiveFinger) {
        long dwStatus = 0;
        boolean [] bIsLiveFinger = {false};

        if (iFakeDetectionLevel >= FAKE_DETECTION_LEVEL_1) 
            dwStatus = m_pFDU.getStatusOfTouchChip(bIsLiveFinger);
        else
            bIsLiveFinger[0] = true;
        
        if (pbIsLiveFinger != null)
            pbIsLiveFinger[0] = bIsLiveFinger[0];

        return dwStatus;
    }

    public long CaptureImage(int iFakeDetectionLevel, byte [] destImage, boolean bModify, boolean bDump,
                             int [] pDestWidth, int [] pDestHeight, boolean [] pbInvert) {
        // The counter rises only on a successful capture, so bDump in the callers stays true until
        // the first frame succeeds.
        long dwStatus = m_pFDU.captureImage(destImage, bModify, bDump, pDestWidth, pDestHeight, pbInvert);
        
        if (dwStatus == 0) {
            m_nCaptureNo++;

            boolean bIsLiveFinger;

            // finger presence reported by the OS needs no touch chip check
            if (m_pFDU.HowToDetectFinger()==2L) bIsLiveFinger = true;
            else {
                boolean [] pbIsLiveFinger = {false};
                // The status is replaced by the touch chip's status. If the chip call fails but
                // still reports a live finger, that failure status is returned.
                dwStatus = GetStatusOfTouchChip(iFakeDetectionLevel, pbIsLiveFinger);
                bIsLiveFinger = pbIsLiveFinger[0];
            }
            
            if (bIsLiveFinger == false) dwStatus = 57L;
        }
        
        return dwStatus;
    }

    public long CaptureNormalImage(NexLiveFingerDetector nlfdEngine, int iFakeDetectionLevel,
                          byte [] buffer, int iCurrentBrightness, boolean bModify) {
         int [] iWidth = new int [1];
         int [] iHeight = new int [1];
         boolean[] bInvert = {true};
         boolean bDump;
         long dwStatus = 0;

         // For captureNormalImage
         iWidth[0] = 0;
         iHeight[0] = 0;
         // Only the first capture since Start, or since a missing-finger reset in GetImage, dumps
         // a pending frame.
         if (m_nCaptureNo == 0) bDump = true;
         else bDump = false;
         
         // Check IR
         if (iFakeDetectionLevel > FAKE_DETECTION_LEVEL_1) {
             m_pFDU.setBrightnessEx(50, false);
             m_pFDU.dumpFrame();
             dwStatus = CaptureImage(iFakeDetectionLevel, buffer, bModify, bDump, iWidth, iHeight, bInvert);
             // The check uses the fixed sensor size rather than the width and height returned by
             // the capture. It runs before the capture status is checked, so a non-fingerprint
             // result gives 57 even when the capture itself failed.
             boolean bIsFingerprintImage = m_pFDU.jniIsFingerprintImage(
                     SCAPTURE_WIDTH_IMAGE, SCAPTURE_HEIGHT_IMAGE, buffer, iFakeDetectionLevel);

             if (!bIsFingerprintImage) {
                 return 57L;
             }
             // With no liveness engine, a successful check frame returns 0 here. The normal
             // capture is skipped and buffer holds the brightness-50 frame.
             if (dwStatus != 0 || nlfdEngine == null) {
                 return dwStatus;
             }

             dwStatus = CheckNexLiveness(nlfdEngine, buffer, SCAPTURE_WIDTH_IMAGE, SCAPTURE_HEIGHT_IMAGE);
             if (dwStatus != 0) {
                 return dwStatus;
             }
             
             // Restores the caller's brightness and discards a frame, so the normal capture below
             // does not get the frame taken at brightness 50.
             m_pFDU.setBrightnessEx(iCurrentBrightness, false);
             m_pFDU.dumpFrame();
         }

         // Normal Capture
         if (m_bSetInitBrightnessForCapture) {
             // Cleared so that later calls keep the brightness already set, until Start or the
             // smart path sets the flag again.
             m_bSetInitBrightnessForCapture = false;
             m_pFDU.setBrightnessEx(iCurrentBrightness, false);
         }
         
        long dwTimeStart = System.currentTimeMillis();
        dwStatus = CaptureImage(iFakeDetectionLevel, buffer, bModify, bDump, iWidth, iHeight, bInvert);
        long dwTimeElapsed = System.currentTimeMillis() - dwTimeStart;
         
         return dwStatus;
     }
    
    public long CaptureSmartImage(NexLiveFingerDetector nlfdEngine, int iFakeDetectionLevel, byte [] buffer,
                          int iCurrentBrightness, boolean bModify) {
        long dwStatus = 0;
        int[] iWidth = new int[1];
        int[] iHeight = new int[1];
        boolean[] bInvert = new boolean[1];
        boolean[] bIrStatus = {true};
        boolean bDump;
        // Stays 50 at levels above 1, because the first capture and the quality measurement below
        // are skipped there.
        int iGrayQuality = 50;
        int iLastBrightness = m_iInitBrightness;

        // For captureImage
        if (m_nCaptureNo == 0)
            bDump = true;
        else bDump = false;
        
        iWidth[0] = 0;
        iHeight[0] = 0;
        bInvert[0] = true;

        // Check IR
        if (iFakeDetectionLevel > FAKE_DETECTION_LEVEL_1) {
            m_pFDU.setBrightnessEx(50, false);
            m_pFDU.dumpFrame();
            dwStatus = CaptureImage(iFakeDetectionLevel, buffer, bModify, bDump, iWidth, iHeight, bInvert);
            
            boolean bIsFingerprintImage = m_pFDU.jniIsFingerprintImage(
                    SCAPTURE_WIDTH_IMAGE, SCAPTURE_HEIGHT_IMAGE, buffer, iFakeDetectionLevel);

            if (!bIsFingerprintImage)
                return 57L;
            if (dwStatus != 0 || nlfdEngine == null) {
                return dwStatus;
            }

            dwStatus = CheckNexLiveness(nlfdEngine, buffer, SCAPTURE_WIDTH_IMAGE, SCAPTURE_HEIGHT_IMAGE);
            if (dwStatus != 0) {
                return dwStatus;
            }
            // The smart brightness is then computed relative to the IR frame's brightness instead
            // of the initial one.
            iLastBrightness = 50;
        }

        // Whether 1st Capture is OK or NG
        if (iFakeDetectionLevel > FAKE_DETECTION_LEVEL_1) {
        } else {
            if (m_bSetInitBrightnessForCapture) {
                // If the flag is false, dwStatus is still 0 and the capture runs at whatever
                // brightness the sensor already has.
                dwStatus = m_pFDU.setBrightnessEx(m_iInitBrightness, false);
                bDump = true;
            }
            
            if (dwStatus == 0) {
                long dwTimeStart = System.currentTimeMillis();
                dwStatus = CaptureImage(iFakeDetectionLevel, buffer, bModify, bDump, iWidth, iHeight, bInvert);
                long dwTimeElapsed = System.currentTimeMillis() - dwTimeStart;
            }

            if(dwStatus == 0) {
                iGrayQuality = m_pFakeDetector.GetGrayQuality(iWidth[0], iHeight[0], buffer, bInvert[0]);
            }
        }

        // 2nd Capture with SmartBrightness Level
        if (dwStatus == 0) {
            // bIrStatus is never changed, so the IR flag passed is always true.
            int iBrightness = m_pFakeDetector.GetSmartBrightness(
                    iGrayQuality, iLastBrightness, m_iInitBrightness, bIrStatus[0]);

            if (iBrightness >= 0) {
                // Set again so that the next smart call at level 0 or 1 starts from the initial
                // brightness.
                m_bSetInitBrightnessForCapture = true;
                dwStatus = m_pFDU.setBrightnessEx(iBrightness, false);

                if (dwStatus == 0) {
                    long dwTimeStart = System.currentTimeMillis();
                    // Always dumps, because the brightness was just changed.
                    dwStatus = CaptureImage(iFakeDetectionLevel, buffer, bModify, true, iWidth, iHeight, bInvert);
                    long dwTimeElapsed = System.currentTimeMillis() - dwTimeStart;
                }
            }
            else m_bSetInitBrightnessForCapture = false;
        }
        
        return dwStatus;
    }

     public void DumpFrame() {
         // Skipped when Start was told to use the D capture command.
         if (m_bUseDCaptureCommand == false) m_pFDU.dumpFrame();
     }

    public long GetImage(NexLiveFingerDetector nlfdEngine, byte [] buffer,
                         int iFakeDetectionLevel,
                         int iCurrentBrightness,
                         long dwCurrentExposure,
                         boolean bSingleCapture,
                         boolean bModify,
                         boolean bGetSmartImage){
        int [] iDetectLevel = new int [1];
        long [] dwStatus = new long[1];
        boolean [] pbDumpFrame = new boolean[1];
        
	    dwStatus[0] = 0;
        iDetectLevel[0] = -1;
        pbDumpFrame[0] = false;
        // iCurrentBrightness is used only by the normal path; the smart path works from the
        // detector's initial brightness.
        m_bSingleCapture = bSingleCapture;
        
        // Check Finger
        boolean bRealFinger = IsLiveFinger(iFakeDetectionLevel, dwStatus);
        if (bRealFinger) {
            if(bGetSmartImage == true) 
                dwStatus[0] = CaptureSmartImage(nlfdEngine, iFakeDetectionLevel, buffer, iCurrentBrightness, bModify);
            else dwStatus[0] = CaptureNormalImage(nlfdEngine, iFakeDetectionLevel, buffer, iCurrentBrightness, bModify);
        } else {
            // No live finger restarts the counter, so the next successful finger capture dumps a
            // frame again. The status from IsLiveFinger (57, a chip error, or 0 for a negative
            // level) is returned.
            m_nCaptureNo = 0;
        }
        return dwStatus[0];
    }

    public long CheckNexLiveness(NexLiveFingerDetector nlfdEngine, byte[] buffer, int width, int height) {
        if (nlfdEngine == null) {
            // A null engine gives 63. CaptureNormalImage and CaptureSmartImage check for null
            // themselves and never reach this call with one.
            return 63L;
        }
        long dwStatus = 0;

        double[] score = {0.};
        boolean bIsFake = nlfdEngine.IsFake(buffer, width, height, score);
        if (bIsFake == true) {
            // fake finger detected by the liveness engine
            dwStatus = 62L;
        }

        return dwStatus;
    }
}
