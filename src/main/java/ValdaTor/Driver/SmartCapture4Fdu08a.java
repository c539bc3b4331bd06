/*
 * Drives a fingerprint sensor through one capture session: Start reads the touch chip and sets the
 * LED, GetImage is called for each frame, and End turns the LED off. GetImage first gates on
 * finger presence via IsLiveFinger, then runs either a normal capture at a caller-given brightness
 * or exposure, or a smart capture that measures gray quality and may retake the frame at a
 * brightness from the fake detector. At detection level 2 and above, both capture paths first take
 * a probe frame at brightness 50 and run the liveness engine on it. Shared fields carry state
 * between calls: the cached LED state, the last touch chip reading, the capture count and whether
 * the next call must reapply the initial sensor setting. An optional detail record collects
 * quality, brightness, timing and error code for each call.
 */
package ValdaTor.Driver;

import android.content.Context;

public class SmartCapture4Fdu08a {

//#region CONSTs

    private static final String TAG = "ValdaTor.Driver.SmartCapture4Fdu08";

    /**
     * Fixed frame size passed to the fingerprint-image check in both capture paths, and to the
     * liveness check in the smart path.
     */
    public static final int SCAPTURE_WIDTH_IMAGE = 500;

    public static final int SCAPTURE_HEIGHT_IMAGE = 700;

    public static final int SCAPTURE_SIZE_IMAGE = SCAPTURE_WIDTH_IMAGE * SCAPTURE_HEIGHT_IMAGE;

    public static final int SC3_DETAIL_VERSION = 2;

    public static final int SC3_DETAIL_MAX_BRIGHTNESS = 11;

    public static final int SC3_DETAIL_MAX_IMAGES = 3;

    /**
     * Level 0 skips all touch chip checks and keeps the LED on from Start; level 1 adds touch chip
     * checks; any level above 1 also adds the brightness-50 probe and the liveness engine.
     */
    private static final int FAKE_DETECTION_LEVEL_0 = 0;

    private static final int FAKE_DETECTION_LEVEL_1 = 1;

    private static final int FAKE_DETECTION_LEVEL_2 = 2;

//#endregion

//#region member variables

    private FakeDetect m_pFakeDetector;

    private Context mContext;

    /**
     * Per-call capture report, filled only when an instance is passed to the constructor; every
     * capture method checks it for null before writing.
     */
    public static class SMART_CAPTURE3_DETAIL {

        public int version;
        public int size;

        public int gray_quality;
        public int init_brightness;
        public int smart_brightness;
        public int number_of_captures;
        public long error_code;

        public int image_width;
        public int image_height;
        public int image_size;

        public byte[] images;
        public int num_of_images;

        public long capture_speed;

        public int[] brightnesses = new int[SC3_DETAIL_MAX_BRIGHTNESS];
        public int num_of_brightnesses;

        /**
         * Each smart capture resets number_of_captures to 0 and records at most two frames, so
         * only indices 0 and 1 of this three-slot array are written.
         */
        public long[] capture_times = new long[SC3_DETAIL_MAX_IMAGES];

        public int line_diff_max;

        /**
         * Sums 24 int lengths (13 single slots plus the 11-slot brightness array) and 4 long
         * lengths (one single slot plus the 3-slot time array).
         */
        public static int  length() {
            return DataConversion.intLength
                    + DataConversion.intLength
                    + DataConversion.intLength
                    + DataConversion.intLength
                    + DataConversion.intLength
                    + DataConversion.intLength
                    + DataConversion.intLength
                    + DataConversion.intLength
                    + (SC3_DETAIL_MAX_BRIGHTNESS * DataConversion.intLength)
                    + DataConversion.intLength
                    + DataConversion.intLength
                    + DataConversion.intLength
                    + DataConversion.intLength + DataConversion.longLength
                    + DataConversion.intLength
                    + (SC3_DETAIL_MAX_IMAGES * DataConversion.longLength) ;
        }
    }
    private SMART_CAPTURE3_DETAIL m_pSCDetail;
    private ISensor m_pFDU;
    private int m_iInitBrightness;
    /**
     * When true, the next capture applies the initial brightness or exposure before shooting;
     * Start sets it, a successful normal setup clears it, and the smart path sets it again each
     * time it retakes a frame.
     */
    private boolean m_bSetInitBrightnessForCapture;
    private long m_nDeviceId;
    /**
     * Counts successful captures since Start or since a call with no finger; the normal path asks
     * for a frame dump only when it is 0.
     */
    private int m_nCaptureNo;
    private boolean m_bSingleCapture;
    private boolean m_bStatusOfLed;
    private boolean m_bStatusOfIr;
    private boolean m_bUseDCaptureCommand;
    private boolean m_bLedOn;
    /**
     * Last touch chip reading, compared in IsLiveFinger to spot a finger that has just arrived.
     */
    private boolean m_bIsLiveFinger;
    /**
     * Set by every GetImage call and read by CheckNexLiveness, so liveness checks use the engine
     * from the latest GetImage.
     */
    NexLiveFingerDetector m_nlfdEngine;

//#endregion

//#region constructor
    public SmartCapture4Fdu08a(FakeDetect pFakeDetector) {
        // Leaves the context and the detail record null, so no capture report is filled.
        InitMembers(pFakeDetector, null);
    }

    public SmartCapture4Fdu08a(FakeDetect pFakeDetector,
                               SMART_CAPTURE3_DETAIL pSCDetail, Context context)
    {
        mContext = context;
        InitMembers(pFakeDetector, pSCDetail);
    }
//#endregion

//#region InitMember()
    public void InitMembers(FakeDetect pFakeDetector, SMART_CAPTURE3_DETAIL pSCDetail)
    {
        // Can be called again to rebind the driver; it resets LED, IR, finger and capture state
        // and takes the initial brightness and device id from the detector.
        m_pFakeDetector = pFakeDetector;
        m_pSCDetail = pSCDetail;

        m_iInitBrightness = 0;
        m_bStatusOfLed = false;
        m_bStatusOfIr = false;
        m_bLedOn = false;
        m_bIsLiveFinger = false;
        m_bUseDCaptureCommand = false;

        // pFakeDetector is dereferenced here, so it must not be null.
        m_pFDU = pFakeDetector.GetFDU();
        m_iInitBrightness = pFakeDetector.GetFakeBrightness();
        m_bSetInitBrightnessForCapture = true;

        m_nDeviceId = m_pFakeDetector.GetDeviceId();
        m_nCaptureNo = 0;
        m_bSingleCapture = true;
    }
//#endregion

//#region close function

    public void close()
    {
        m_pSCDetail = null;
    }
//#endregion
//#region Start():
    public long Start(int iFakeDetectionLevel, boolean bUseDCaptureCommand)
    {
        // Only DumpFrame reads this stored flag; each capture method takes its own flag as an
        // argument.
        m_bUseDCaptureCommand = bUseDCaptureCommand;
        m_bSetInitBrightnessForCapture = true;

        boolean bLedOn = false;
        boolean[] isLiveFinger = new boolean[1];
        // The status is ignored here; the reading only seeds m_bIsLiveFinger so that the first
        // GetImage can tell whether the finger is new.
        m_pFDU.getStatusOfTouchChip(isLiveFinger);
        m_bIsLiveFinger = isLiveFinger[0];

        if (iFakeDetectionLevel == FAKE_DETECTION_LEVEL_0)
        {
            bLedOn = true;
        }
        SetLedOn(bLedOn);

        m_nCaptureNo = 0;

        return 0L;
    }
//#endregion

//#region END()
    public long End()
    {
        // Goes through SetLedOn, so no device call is made when the cached state is already off.
        SetLedOn(false);

        return 0L;
    }
//#endregion

//#region SetLedOn()
    public long SetLedOn(boolean bOn)
    {
        long dwStatus = 0L;

        // Calls the device only when the requested state differs from the cache, and updates the
        // cache only on success, so a failed switch is tried again next time; with no change the
        // result is 0.
        if (bOn != m_bLedOn)
        {
            dwStatus = m_pFDU.setLedOnEx(bOn);

            if (dwStatus == 0L)
            {
                m_bLedOn = bOn;
            }
        }

        return dwStatus;
    }
//#endregion

//#region IsLiveFinger()
    private boolean IsLiveFinger(int iFakeDetectionLevel,
                                 int iCurrentBrightness, boolean bSingleCapture,
                                 boolean[] pbDumpRequired, int[] piGrayQuality,
                                 long[] pdwStatus)
    {
        // For a level below 0, neither branch runs, so the method reports no finger with status 0
        // and GetImage returns 0 without capturing.
        boolean bIsLiveFinger = false;
        long dwStatus = 0L;
        int[] iGrayQuality = new int[1];
        boolean bDumpRequired = false;

        int[] status = new int[1];
        int[] quality = new int[1];
        status[0] = 0;
        quality[0] = 0;

        // Never changed below, so callers always receive -1 as the gray quality.
        iGrayQuality[0] = -1;

        if (iFakeDetectionLevel == FAKE_DETECTION_LEVEL_0)
        {
            bIsLiveFinger = true;

            if (bSingleCapture)
            {
                bDumpRequired = true;
            }
        }
        else if (iFakeDetectionLevel >= FAKE_DETECTION_LEVEL_1)
        {
            boolean[] isLiveFinger = new boolean[1];
            dwStatus = m_pFDU.getStatusOfTouchChip(isLiveFinger);

            bIsLiveFinger = isLiveFinger[0];

            if (dwStatus == 0L)
            {
                if (bIsLiveFinger)
                {
                    dwStatus = 0L;
                    if (bSingleCapture)
                    {
                        bDumpRequired = true;
                    }
                    else if (bIsLiveFinger != m_bIsLiveFinger)
                    {
                        bDumpRequired = true;
                    }
                }
                else
                {
                    // No finger on the chip gives status 57, which GetImage returns unchanged
                    // because no capture runs.
                    dwStatus = 57L;
                }
            }

            if (m_pFDU.HowToDetectFinger() == 2L)
            {
                // Sends the cached LED state to the device directly, bypassing SetLedOn's check
                // that skips an unchanged state.
                m_pFDU.setLedOnEx(m_bLedOn);
            }

            m_bIsLiveFinger = bIsLiveFinger;

            if (dwStatus == 0L)
            {
                // Turns the LED on for the capture that follows; GetImage turns it off again at
                // level 1 and above.
                SetLedOn(true);
            }
        }

        if (pbDumpRequired != null)
        {
            pbDumpRequired[0] = bDumpRequired;
        }

        if (piGrayQuality != null)
        {
            piGrayQuality[0] = iGrayQuality[0];
        }

        if (pdwStatus != null)
        {
            pdwStatus[0] = dwStatus;
        }

        return bIsLiveFinger;
    }
//#endregion

//#region GetStatusOfTouchChip():
    public long GetStatusOfTouchChip(int iFakeDetectionLevel,
                                     boolean[] pbIsLiveFinger)
    {
        long dwStatus = 0L;
        boolean[] bIsLiveFinger = new boolean[1];

        // At level 0 the chip is never queried, so a finger is always reported with status 0.
        bIsLiveFinger[0] = true;

        if (iFakeDetectionLevel >= FAKE_DETECTION_LEVEL_1)
        {
            dwStatus = m_pFDU.getStatusOfTouchChip(bIsLiveFinger);
        }
        else
        {
            bIsLiveFinger[0] = true;
        }

        if (pbIsLiveFinger != null)
        {
            pbIsLiveFinger[0] = bIsLiveFinger[0];
        }

        return dwStatus;
    }
//#endregion

//#region CaptureImage():
    public long CaptureImage(int iFakeDetectionLevel, byte[] destImage,
                             boolean bUseDCaptureCommand,
                             boolean bDumpRequired, int[] pDestWidth,
                             int[] pDestHeight, boolean[] pbInvert)
    {
        long dwStatus = 0L;
        boolean bIsLiveFinger = true;

        dwStatus = m_pFDU.captureImage(destImage, bUseDCaptureCommand, bDumpRequired, pDestWidth, pDestHeight, pbInvert);

        if (dwStatus == 0L)
        {
            // Counted before the finger check, so a frame later rejected with 57 still raises the
            // capture count.
            m_nCaptureNo++;

            if (m_pFDU.HowToDetectFinger() == 2L)
            {
                bIsLiveFinger = true;
            }
            else
            {
                boolean[] isLiveFinger = new boolean[1];
                // This replaces the capture status with the touch chip query status, so a failed
                // query fails the capture even though the frame was taken.
                dwStatus = GetStatusOfTouchChip(iFakeDetectionLevel,
                        isLiveFinger);
                bIsLiveFinger = isLiveFinger[0];
            }

            if (!bIsLiveFinger)
            {
                // The finger left during the capture; the frame is in the buffer but the call
                // fails with 57.
                dwStatus = 57L;
            }
        }

        return dwStatus;
    }
//#endregion

    public long CaptureNormalImage(int iFakeDetectionLevel,
                                   byte[] buffer, int iCurrentBrightness,
                                   long dwCurrentExposure, boolean bDumpRequired, boolean bUseDCaptureCommand)
    {
        long dwStatus = 0L;
        long dwElapsedTime = 0;
        int[] iWidth = new int[1];
        int[] iHeight = new int[1];
        boolean[] bInvert = new boolean[1];

        iWidth[0] = 0;
        iHeight[0] = 0;
        bInvert[0] = false;

        // Clears the report first so that a call that returns early never leaves values from an
        // earlier call.
        if (m_pSCDetail != null)
        {
            m_pSCDetail.gray_quality = 0;
            m_pSCDetail.init_brightness = 0;
            m_pSCDetail.smart_brightness = 0;
            m_pSCDetail.number_of_captures = 0;
            m_pSCDetail.error_code = 0;

            m_pSCDetail.line_diff_max = 0;
        }

        if (iFakeDetectionLevel > FAKE_DETECTION_LEVEL_1)
        {
            // probe capture at a fixed brightness for the liveness check
            dwStatus = m_pFDU.setBrightnessEx(50,false);
            // Drops a frame after the brightness change so that the probe is not taken at the old
            // setting.
            m_pFDU.dumpFrame();
            dwStatus = CaptureImage(iFakeDetectionLevel, buffer,
                    bUseDCaptureCommand, bDumpRequired, iWidth, iHeight,
                    bInvert);

            // This check uses the fixed frame size, while the liveness check below uses the width
            // and height the sensor reported.
            boolean bIsFingerprintImage = isFingerprintImage(SCAPTURE_WIDTH_IMAGE, SCAPTURE_HEIGHT_IMAGE, buffer, iFakeDetectionLevel);
            if (!bIsFingerprintImage)
            {
                dwStatus = 57L;
                return dwStatus;
            }

            if (dwStatus == 0L)
            {
                if (m_nlfdEngine != null)
                {
                    dwStatus = CheckNexLiveness(buffer, iWidth[0], iHeight[0]);
                    if (dwStatus != 0L)
                    {
                        return dwStatus;
                    }
                }
                else
                {
                    // With no liveness engine, the method returns here, so the probe frame at
                    // brightness 50 is the result and no normal capture follows.
                    return dwStatus;
                }
            }
            else
            {
                return dwStatus;
            }

            // the normal capture goes back to the caller's brightness
            m_pFDU.setBrightnessEx(iCurrentBrightness,false);
            m_pFDU.dumpFrame();
        }

        // The sensor setting is applied only once after Start or after a smart capture asked for a
        // reset, or again after it failed, which skips the capture. Device id 17 takes a
        // brightness and all others take an exposure.
        if (m_bSetInitBrightnessForCapture)
        {
            if (m_nDeviceId == 17L)
            {
                dwStatus = m_pFDU.setBrightnessEx(iCurrentBrightness,false);
            }
            else
            {
                dwStatus = m_pFDU.setExposureEx(dwCurrentExposure,0);
            }

            // This overrides the caller's dump flag; for example, after Start the count is 0 so a
            // dump is asked for, and on later calls it is not.
            if (m_nCaptureNo == 0)
            {
                bDumpRequired = true;
            }
            else
            {
                bDumpRequired = false;
            }

            m_bSetInitBrightnessForCapture = dwStatus != 0L;
        }

        // When no setup ran and the probe passed, the status is still 0 here, so the capture goes
        // ahead with the sensor as it is.
        if (dwStatus == 0L)
        {
            long dwTimeStart = System.currentTimeMillis();
            dwStatus = CaptureImage(iFakeDetectionLevel, buffer,
                    bUseDCaptureCommand, bDumpRequired, iWidth, iHeight, bInvert);
            long dwTimeEnd = System.currentTimeMillis();
            dwElapsedTime = dwTimeEnd - dwTimeStart;
        }

        if (m_pSCDetail != null)
        {
            // Status is recorded even on failure, so the report shows why the frame was missed.
            m_pSCDetail.error_code = dwStatus;
        }

        return dwStatus;
    }

    public long CaptureSmartImage(NexLiveFingerDetector nlfdEngine,
                                  int iFakeDetectionLevel, byte[] buffer, int iCurrentBrightness,
                                  int iGrayQuality,
                                  boolean bUseDCaptureCommand)
    {
        long dwStatus = 0L;
        long dwElapsedTime = 0;
        int[] iWidth = new int[1];
        int[] iHeight = new int[1];
        boolean[] bInvert = new boolean[1];
        boolean bCaptureAgain = true;
        boolean[] bIrStatus = new boolean[1];

        iWidth[0] = 0;
        iHeight[0] = 0;
        bInvert[0] = false;
        bIrStatus[0] = true;
        // Starting point for GetSmartBrightness; it stays at the initial brightness unless the
        // probe or the setup step below changes it.
        int iLastBrightness = m_iInitBrightness;
        boolean bDumpRequired = false;

        if (m_pSCDetail != null)
        {
            m_pSCDetail.gray_quality = 0;
            // Unlike the normal path, the report records the detector's initial brightness.
            m_pSCDetail.init_brightness = m_iInitBrightness;
            m_pSCDetail.smart_brightness = 0;
            m_pSCDetail.number_of_captures = 0;
            m_pSCDetail.error_code = 0;

            m_pSCDetail.line_diff_max = 0;
        }

        if (iFakeDetectionLevel > FAKE_DETECTION_LEVEL_1)
        {
            // probe capture at a fixed brightness for the liveness check
            dwStatus = m_pFDU.setBrightnessEx(50,false);
            // Unlike the normal path, no frame is dropped after the switch to brightness 50 before
            // this probe.
            dwStatus = CaptureImage(iFakeDetectionLevel, buffer,
                    bUseDCaptureCommand, bDumpRequired, iWidth, iHeight,
                    bInvert);
            boolean bIsFingerprintImage = m_pFDU.jniIsFingerprintImage(SCAPTURE_WIDTH_IMAGE, SCAPTURE_HEIGHT_IMAGE, buffer, iFakeDetectionLevel);
            if (!bIsFingerprintImage)
            {
                dwStatus = 57L;
                return dwStatus;
            }

            if (dwStatus == 0L)
            {
                if (nlfdEngine != null)
                {
                    // The fixed frame size is passed here rather than the size the sensor
                    // reported.
                    dwStatus = CheckNexLiveness(buffer, SCAPTURE_WIDTH_IMAGE, SCAPTURE_HEIGHT_IMAGE);
                    if (dwStatus != 0L)
                    {
                        return dwStatus;
                    }
                }
                else
                {
                    return dwStatus;
                }
            }
            else
            {
                return dwStatus;
            }

            // This is reached only after the brightness-50 probe passed the liveness check, so the
            // smart-brightness step starts from 50, unless the initial brightness is set below.
            iLastBrightness = 50;
            bDumpRequired = false;
        }

        if (m_bSetInitBrightnessForCapture)
        {
            // Any failure here skips both captures below, and the status goes into the report.
            dwStatus = m_pFDU.setBrightnessEx(m_iInitBrightness,false);
            iLastBrightness = m_iInitBrightness;
            bDumpRequired = true;
        }

        if (dwStatus == 0L)
        {
            long dwTimeStart = System.currentTimeMillis();
            dwStatus = CaptureImage(iFakeDetectionLevel, buffer,
                    bUseDCaptureCommand, bDumpRequired, iWidth, iHeight,
                    bInvert);
            long dwTimeEnd = System.currentTimeMillis();
            dwElapsedTime = dwTimeEnd - dwTimeStart;
        }

        if (dwStatus == 0L)
        {
            // The quality of the first frame drives the brightness choice below.
            iGrayQuality = m_pFakeDetector.GetGrayQuality(iWidth[0],
                    iHeight[0], buffer, bInvert[0]);

            if (dwStatus == 0L)
            {
                if (m_pSCDetail != null)
                {
                    int nImageNo = m_pSCDetail.number_of_captures;

                    m_pSCDetail.gray_quality = iGrayQuality;
                    m_pSCDetail.capture_times[nImageNo] = dwElapsedTime;
                    m_pSCDetail.number_of_captures++;
                }
            }
        }

        if (dwStatus == 0L)
        {
            // IR status is always true here. A brightness of 0 or more means the frame should be
            // retaken at that value; a negative value means the first frame is kept.
            int iBrightness = m_pFakeDetector.GetSmartBrightness(
                    iGrayQuality, iLastBrightness, m_iInitBrightness,
                    bIrStatus[0]);

            if (m_pSCDetail != null)
            {
                m_pSCDetail.smart_brightness = iBrightness;
            }

            // For example, a result of 120 sets brightness 120, takes a second frame and records
            // two captures; a result of -1 keeps the first frame and clears the reset flag, so the
            // next call skips the initial brightness step.
            if (iBrightness >= 0)
            {
                bCaptureAgain = true;
                // Asks the next call to start again from the initial brightness, since the sensor
                // is left at the adjusted value.
                m_bSetInitBrightnessForCapture = true;
                dwStatus = m_pFDU.setBrightnessEx(iBrightness,false);
            }
            else
            {
                bCaptureAgain = false;
                m_bSetInitBrightnessForCapture = false;
            }

            if (bCaptureAgain && dwStatus == 0L)
            {
                // Always asks for a dump, since the brightness has just changed.
                bDumpRequired = true;
                long dwTimeStart = System.currentTimeMillis();
                dwStatus = CaptureImage(iFakeDetectionLevel, buffer,
                        bUseDCaptureCommand, bDumpRequired, iWidth,
                        iHeight, bInvert);

                long dwTimeEnd = System.currentTimeMillis();
                dwElapsedTime = dwTimeEnd - dwTimeStart;

                if (dwStatus == 0L)
                {
                    if (m_pSCDetail != null)
                    {
                        int nImageNo = m_pSCDetail.number_of_captures;

                        m_pSCDetail.capture_times[nImageNo] = dwElapsedTime;
                        m_pSCDetail.number_of_captures++;
                    }
                }
            }
        }

        if (m_pSCDetail != null)
        {
            m_pSCDetail.error_code = dwStatus;
        }

        return dwStatus;
    }

    public void DumpFrame()
    {
        // With the D-capture command chosen at Start, no frame is dropped.
        if (!m_bUseDCaptureCommand)
        {
            m_pFDU.dumpFrame();
        }
    }

    public long GetImage(NexLiveFingerDetector nlfdEngine, byte[] buffer, int iFakeDetectionLevel,
                         int iCurrentBrightness, long dwCurrentExposure,
                         boolean bSingleCapture,
                         boolean bUseDCaptureCommand, boolean bGetSmartImage)
    {
        long dwStatus = 0L;
        boolean bRealFinger = false;
        int[] iGrayQuality = new int[1];
        long[] dwStatusTemp = new long[1];
        boolean[] bDumpRequired = new boolean[1];

        dwStatus = 0L;
        bDumpRequired[0] = false;
        iGrayQuality[0] = -1;
        // Stored before the finger check so that CheckNexLiveness, called from either capture
        // path, uses this engine.
        m_nlfdEngine = nlfdEngine;

        bRealFinger = IsLiveFinger(iFakeDetectionLevel, iCurrentBrightness,
                bSingleCapture, bDumpRequired, iGrayQuality, dwStatusTemp);
        // With no finger, this status (57 when the chip reports none) is what GetImage returns.
        dwStatus = dwStatusTemp[0];

        if (bRealFinger)
        {
            if (bGetSmartImage)
            {
                dwStatus = CaptureSmartImage(nlfdEngine, iFakeDetectionLevel,
                        buffer, iCurrentBrightness, iGrayQuality[0],
                        bUseDCaptureCommand);
            }
            else
            {
                // The dump flag from IsLiveFinger is passed on, but the normal path overrides it
                // whenever it applies the initial setting.
                dwStatus = CaptureNormalImage(iFakeDetectionLevel, buffer,
                        iCurrentBrightness, dwCurrentExposure,
                        bDumpRequired[0], bUseDCaptureCommand);
            }

            if (iFakeDetectionLevel >= FAKE_DETECTION_LEVEL_1)
            {
                // Only at level 1 and above, where IsLiveFinger turned the LED on; at level 0 the
                // LED stays as Start left it.
                SetLedOn(false);
            }
        }
        else
        {
            // A lost finger resets the count, so the next normal capture asks for a frame dump
            // again.
            m_nCaptureNo = 0;
        }

        return dwStatus;
    }

    public long CheckNexLiveness(byte[] imgBuffer, int width, int height)
    {
        // The engine is the one that GetImage was last given. While it is null the result is 63.
        if (m_nlfdEngine == null)
        {
            return 63L;
        }

        double[] pScore = new double[1];
        pScore[0] = 0.0D;
        long dwStatus = 0L;

        // Only the fake/real verdict is used; the score is discarded. A fake gives 62, and a real
        // finger gives 0.
        boolean bIsFake = m_nlfdEngine.IsFake(imgBuffer, width, height, pScore);
        if (bIsFake)
        {
            dwStatus = 62L;
        }
        else {
            dwStatus = 0L;
        }

        return dwStatus;
    }


    private boolean isFingerprintImage(long Width, long Height, byte[] Image, long iFakeDetectionLevel)
    {
        boolean isFpImage = true;

        return isFpImage;
    }


}
