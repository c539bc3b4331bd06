/*
 * Wraps a sensor device taken from a FakeDetect and runs guarded image captures on it. GetImage
 * first checks the touch chip through IsLiveFinger. It then takes either a single capture at a set
 * brightness or exposure (CaptureNormalImage) or a two-pass capture whose second brightness is
 * computed from the first image (CaptureSmartImage). Both go through CaptureImage, which re-checks
 * the finger after every capture. Start must run before a capture sequence to reset the brightness
 * flag, capture count and LED. End switches the LED off, and an optional SMART_CAPTURE3_DETAIL
 * collects per-call statistics.
 */
package ValdaTor.Driver;

import android.content.Context;

public class SmartCapture3Fdu09a {
    public static final int SCAPTURE_HEIGHT_IMAGE = 400;
    /**
     * Equals SCAPTURE_WIDTH_IMAGE times SCAPTURE_HEIGHT_IMAGE: 300 × 400 = 120000.
     */
    public static final int SCAPTURE_SIZE_IMAGE = 120000;
    public static final int SCAPTURE_WIDTH_IMAGE = 300;
    public static final int SC3_DETAIL_MAX_BRIGHTNESS = 11;
    /**
     * Sizes capture_times; CaptureSmartImage resets number_of_captures and then fills at most two
     * of these three slots per call.
     */
    public static final int SC3_DETAIL_MAX_IMAGES = 3;
    public static final int SC3_DETAIL_VERSION = 2;
    /**
     * Level 0 trusts that a finger is present without asking the device; any level of 1 or more
     * queries the touch chip.
     */
    private static final int FAKE_DETECTION_LEVEL_0 = 0;
    private static final int FAKE_DETECTION_LEVEL_1 = 1;
    private static final int FAKE_DETECTION_LEVEL_2 = 2;
    private static final String TAG = "ValdaTor.Driver.SmartCapture4Fdu08";
    /**
     * Every hardware call in the class goes through this object, obtained from the FakeDetect in
     * InitMembers.
     */
    private ISensor m_pFDU;
    private Context mContext;
    private boolean m_bIsLiveFinger;
    /**
     * Cached LED state as last successfully set through SetLedOn; lets SetLedOn skip calls that
     * would not change anything.
     */
    private boolean m_bLedOn;
    /**
     * When true, the next capture first pushes brightness or exposure to the device; Start sets
     * it, and each capture method updates it from its own outcome.
     */
    private boolean m_bSetInitBrightnessForCapture;
    private boolean m_bSingleCapture;
    private boolean m_bStatusOfIr;
    private boolean m_bStatusOfLed;
    private boolean m_bUseDCaptureCommand;
    private int m_iInitBrightness;
    /**
     * Counts successful raw captures since Start or since GetImage last found no live finger; zero
     * marks the first capture of a sequence.
     */
    private int m_nCaptureNo;
    private FakeDetect m_pFakeDetector;
    /**
     * Optional statistics record, null unless the three-argument constructor was used; every write
     * to it is null-guarded, and close drops it.
     */
    private SMART_CAPTURE3_DETAIL m_pSCDetail;
    /**
     * Chooses between setting brightness and setting exposure in CaptureNormalImage.
     */
    private long m_nDeviceId;

    /**
     * Leaves mContext null.
     */
    public SmartCapture3Fdu09a(FakeDetect fakeDetector) {
        InitMembers(fakeDetector, null);
    }

    public SmartCapture3Fdu09a(FakeDetect fakeDetector, SMART_CAPTURE3_DETAIL sc_detail, Context context) {
        this.mContext = context;
        InitMembers(fakeDetector, sc_detail);
    }

    /**
     * fakeDetector must be non-null, because the device, initial brightness and device id are all
     * read from it here.
     */
    public void InitMembers(FakeDetect fakeDetector, SMART_CAPTURE3_DETAIL sc_detail) {
        this.m_pFakeDetector = fakeDetector;
        this.m_pSCDetail = sc_detail;
        this.m_iInitBrightness = 0;
        this.m_bStatusOfLed = false;
        this.m_bStatusOfIr = false;
        this.m_bLedOn = false;
        this.m_bIsLiveFinger = false;
        this.m_bUseDCaptureCommand = false;
        this.m_pFDU = fakeDetector.GetFDU();
        this.m_iInitBrightness = fakeDetector.GetFakeBrightness();
        this.m_bSetInitBrightnessForCapture = true;
        this.m_nDeviceId = this.m_pFakeDetector.GetDeviceId();
        this.m_nCaptureNo = 0;
        this.m_bSingleCapture = true;
    }

    /**
     * Only releases the statistics record; the LED and the device are left as they are.
     */
    public void close() {
        this.m_pSCDetail = null;
    }

    /**
     * The return code of the touch-chip query is ignored here. At level 0 the LED is lit at once;
     * at higher levels it stays off until IsLiveFinger sees a finger. Always returns 0.
     */
    public long Start(int fake_detect_level, boolean bUseDCaptureCommand) {
        this.m_bUseDCaptureCommand = bUseDCaptureCommand;
        this.m_bSetInitBrightnessForCapture = true;
        boolean[] flag = new boolean[1];
        this.m_pFDU.getStatusOfTouchChip(flag);
        this.m_bIsLiveFinger = flag[0];
        if (fake_detect_level == FAKE_DETECTION_LEVEL_0) {
            SetLedOn(true);
        } else {
            SetLedOn(false);
        }
        this.m_nCaptureNo = 0;
        return 0;
    }

    /**
     * Returns 0 whatever SetLedOn reports.
     */
    public long End() {
        SetLedOn(false);
        return 0;
    }

    /**
     * Calls the device only when the requested state differs from the cache, and updates the cache
     * only on status 0, so a failed switch is retried next time. Example: cache false,
     * SetLedOn(true) fails, cache stays false and the error is returned.
     */
    public long SetLedOn(boolean bLedOn) {
        long dwStatus = 0;
        if (bLedOn != this.m_bLedOn) {
            dwStatus = this.m_pFDU.setLedOnEx(bLedOn);
            if (dwStatus == 0) {
                this.m_bLedOn = bLedOn;
            }
        }
        return dwStatus;
    }

    /**
     * Results go out through the optional one-element arrays: dump tells whether a debug capture
     * is wanted, gray_quality is always -1, and error_code carries the status. A negative level
     * matches neither branch, so the method returns false with status 0.
     */
    private boolean IsLiveFinger(int fake_detect_level, int brightness,
                                 boolean isSingle, boolean[] dump, int[] gray_quality, long[] error_code) {
        long dwStatus = 0;
        boolean bDumpRequired = false;
        boolean bIsLiveFinger = false;
        int[] pbFlags = new int[1];
        int[] pdwRetryCount = new int[1];
        int[] pdwGrayQuality = new int[1];
        pbFlags[0] = 0;
        pdwRetryCount[0] = 0;
        pdwGrayQuality[0] = -1;
        if (fake_detect_level == FAKE_DETECTION_LEVEL_0) {
            bIsLiveFinger = true;
            bDumpRequired = true;
        } else if (fake_detect_level >= FAKE_DETECTION_LEVEL_1) {
            boolean[] flag = new boolean[1];
            dwStatus = this.m_pFDU.getStatusOfTouchChip(flag);
            bIsLiveFinger = flag[0];
            if (dwStatus == 0) {
                if (bIsLiveFinger) {
                    bDumpRequired = true;
                } else {
                    // A successful query that finds no finger is turned into status 57.
                    dwStatus = 57;
                }
            }
            if (this.m_pFDU.HowToDetectFinger() == 2) {
                // Re-sends the cached LED state directly, bypassing SetLedOn's change check.
                this.m_pFDU.setLedOnEx(this.m_bLedOn);
            }
            this.m_bIsLiveFinger = bIsLiveFinger;
            if (dwStatus == 0) {
                // The LED is switched on only after a successful reading with a finger present.
                SetLedOn(true);
            }
        }
        if (dump != null) {
            dump[0] = bDumpRequired;
        }
        if (gray_quality != null) {
            gray_quality[0] = pdwGrayQuality[0];
        }
        if (error_code != null) {
            error_code[0] = dwStatus;
        }
        return bIsLiveFinger;
    }

    /**
     * At level 0 a finger is reported present without any device call, with status 0.
     */
    public long GetStatusOfTouchChip(int fake_detect_level, boolean[] pbLiveFinger) {
        long dwStatus = 0;
        boolean[] flag = new boolean[1];
        if (fake_detect_level >= FAKE_DETECTION_LEVEL_1) {
            dwStatus = this.m_pFDU.getStatusOfTouchChip(flag);
        } else {
            flag[0] = true;
        }
        if (pbLiveFinger != null) {
            pbLiveFinger[0] = flag[0];
        }
        return dwStatus;
    }

    public long CaptureImage(int fake_detect_level, byte[] pdwImageBuffer, boolean bModify, boolean bDump,
                             int[] pnWidth, int[] pnHeight, boolean[] pbInverted) {
        // The device fills the buffer and writes width, height and inversion back through the
        // arrays.
        long dwStatus = this.m_pFDU.captureImage(pdwImageBuffer, bModify, bDump, pnWidth, pnHeight, pbInverted);
        if (dwStatus == 0) {
            this.m_nCaptureNo++;
            boolean bIsLiveFinger;
            if (this.m_pFDU.HowToDetectFinger() == 2) {
                bIsLiveFinger = true;
            } else {
                boolean[] flag = new boolean[1];
                // If the touch-chip query itself fails, its non-zero status is what gets returned.
                dwStatus = GetStatusOfTouchChip(fake_detect_level, flag);
                bIsLiveFinger = flag[0];
            }
            if (!bIsLiveFinger) {
                // A missing finger overrides a zero status with 57, although the buffer already
                // holds the new image.
                dwStatus = 57;
            }
        }
        return dwStatus;
    }

    /**
     * Width, height and inversion are passed in fresh arrays, so whatever the device writes back
     * is discarded.
     */
    public long CaptureNormalImage(NexLiveFingerDetector nlfdEngine, int fake_detect_level, byte[] pdwRawImageBuffer, int brightness, long exposure, boolean bDebug, boolean bModify) {
        int nWidth = 0;
        int nHeight = 0;
        boolean bInvertImage;
        long dwTimeStart;
        long dwTimeElapsed;
        long dwStatus;
        bInvertImage = true;
        dwTimeStart = 0;
        dwTimeElapsed = 0;
        dwStatus = 0;
        if (this.m_pSCDetail != null) {
            this.m_pSCDetail.gray_quality = 0;
            this.m_pSCDetail.init_brightness = 0;
            this.m_pSCDetail.smart_brightness = 0;
            this.m_pSCDetail.number_of_captures = 0;
            this.m_pSCDetail.error_code = 0;
            this.m_pSCDetail.line_diff_max = 0;
        }
        // Brightness or exposure is applied only once per Start, or again after it failed, which
        // skips the capture. Device ids 10 and 18 take a brightness, every other device an
        // exposure. bDebug is true only on the first capture since Start and overrides the
        // caller's value.
        if (this.m_bSetInitBrightnessForCapture) {
            if (this.m_nDeviceId == 10) {
                dwStatus = this.m_pFDU.setBrightnessEx(brightness, false);
            } else if (this.m_nDeviceId == 18) {
                dwStatus = this.m_pFDU.setBrightnessEx(brightness, false);
            } else {
                dwStatus = this.m_pFDU.setExposureEx(exposure, 0);
            }
            bDebug = this.m_nCaptureNo == 0;
            this.m_bSetInitBrightnessForCapture = dwStatus != 0;
        }

        // The capture runs only if the brightness or exposure step succeeded or was skipped.
        if (dwStatus == 0) {
            dwTimeStart = System.currentTimeMillis();
            dwStatus = CaptureImage(fake_detect_level, pdwRawImageBuffer, bModify, bDebug, new int[]{nWidth}, new int[]{nHeight}, new boolean[]{bInvertImage});
            dwTimeElapsed = System.currentTimeMillis() - dwTimeStart;
        }
        // The status is recorded even when the capture failed or was skipped.
        if (this.m_pSCDetail != null) {
            this.m_pSCDetail.error_code = dwStatus;
        }
        return dwStatus;
    }

    /**
     * Captures at m_iInitBrightness, rates the image with FakeDetect.GetGrayQuality, and asks
     * GetSmartBrightness for a new brightness. If that brightness is non-negative, it is set and
     * the second capture overwrites the same buffer. Example: smart brightness 5 gives a second
     * image taken at 5; smart brightness -1 keeps the first image and returns 0.
     */
    public long CaptureSmartImage(NexLiveFingerDetector nlfdEngine, int fake_detect_level, byte[] pdwRawImageBuffer, int init_brightness, int nGrayQuality, boolean bModify) {
        long dwStatus;
        int[] pnWidth = new int[1];
        int[] pnHeight = new int[1];
        boolean[] pbInvertImage = new boolean[1];
        int nSmartBrightness = 0;
        boolean bDoCapture = true;
        boolean bDebug = this.m_bUseDCaptureCommand;
        boolean[] pbFIRStatus = new boolean[1];
        dwStatus = 0;
        pbInvertImage[0] = true;
        pbFIRStatus[0] = true;
        // Holds the last brightness until the smart brightness is computed
        nSmartBrightness = this.m_iInitBrightness;
        long dwMilliStart = 0;
        long dwMilliDiff = 0;
        if (this.m_pSCDetail != null) {
            this.m_pSCDetail.gray_quality = 0;
            this.m_pSCDetail.init_brightness = this.m_iInitBrightness;
            this.m_pSCDetail.smart_brightness = 0;
            this.m_pSCDetail.number_of_captures = 0;
            this.m_pSCDetail.error_code = 0;
            this.m_pSCDetail.line_diff_max = 0;
        }
        // The initial brightness is sent only when the flag is set, and that capture then always
        // runs with bDebug true.
        if (this.m_bSetInitBrightnessForCapture) {
            dwStatus = this.m_pFDU.setBrightnessEx(this.m_iInitBrightness, false);
            bDebug = true;
        }
        if (dwStatus == 0) {
            // The IR LED status is read before the first capture and feeds GetSmartBrightness; the
            // call's return code is ignored.
            this.m_pFDU.getStatusOfIRLed(pbFIRStatus);
            dwMilliStart = System.currentTimeMillis();
            dwStatus = CaptureImage(fake_detect_level, pdwRawImageBuffer, bModify, bDebug, pnWidth, pnHeight, pbInvertImage);
            dwMilliDiff = System.currentTimeMillis() - dwMilliStart;
        }
        if (dwStatus == 0) {
            // Gray quality is computed from the dimensions and inversion flag that the device
            // reported for the first image.
            nGrayQuality = this.m_pFakeDetector.GetGrayQuality(pnWidth[0], pnHeight[0], pdwRawImageBuffer, pbInvertImage[0]);
            if (dwStatus == 0) {
                if (this.m_pSCDetail != null) {
                    this.m_pSCDetail.gray_quality = nGrayQuality;
                    // number_of_captures was reset to 0 above, so this writes slot 0 and the
                    // second capture writes slot 1.
                    this.m_pSCDetail.capture_times[this.m_pSCDetail.number_of_captures] = dwMilliDiff;
                    this.m_pSCDetail.number_of_captures++;
                }
                nSmartBrightness = this.m_pFakeDetector.GetSmartBrightness(nGrayQuality, nSmartBrightness, this.m_iInitBrightness, pbFIRStatus[0]);
            }
        }
        if (dwStatus == 0) {
            if (this.m_pSCDetail != null) {
                this.m_pSCDetail.smart_brightness = nSmartBrightness;
            }
            if (nSmartBrightness >= 0) {
                // With the flag set, the next call restores the initial brightness before
                // capturing.
                this.m_bSetInitBrightnessForCapture = true;
                dwStatus = this.m_pFDU.setBrightnessEx(nSmartBrightness, false);
            } else {
                // Clearing the flag makes the next call capture at whatever brightness the device
                // still holds.
                this.m_bSetInitBrightnessForCapture = false;
                bDoCapture = false;
            }
            if (bDoCapture && dwStatus == 0) {
                bDebug = true;
                dwMilliStart = System.currentTimeMillis();
                dwStatus = CaptureImage(fake_detect_level, pdwRawImageBuffer, bModify, bDebug, pnWidth, pnHeight, pbInvertImage);
                dwMilliDiff = System.currentTimeMillis() - dwMilliStart;
                if (dwStatus == 0) {
                    if (this.m_pSCDetail != null) {
                        this.m_pSCDetail.capture_times[this.m_pSCDetail.number_of_captures] = dwMilliDiff;
                        this.m_pSCDetail.number_of_captures++;
                    }
                }

            }
        }
        if (this.m_pSCDetail != null) {
            this.m_pSCDetail.error_code = dwStatus;
        }
        return dwStatus;
    }

    /**
     * Dumps a frame only when the D-capture command mode given to Start is off.
     */
    public void DumpFrame() {
        if (!this.m_bUseDCaptureCommand) {
            this.m_pFDU.dumpFrame();
        }
    }

    public long GetImage(NexLiveFingerDetector nlfdEngine, byte[] pdwImageBuffer, int fake_detect_level, int brightness,
                         long exposure, boolean single_capture, boolean bModify, boolean smart_capture) {
        long error_code = 0;
        int[] gray_quality = new int[1];
        long[] dwStatus = new long[1];
        boolean[] dump = new boolean[1];
        dump[0] = false;
        dwStatus[0] = 0;
        gray_quality[0] = -1;
        // On the normal path the dump flag from IsLiveFinger becomes bDebug; on the smart path the
        // gray quality it reports, always -1, is passed along.
        if (IsLiveFinger(fake_detect_level, brightness, single_capture, dump, gray_quality, dwStatus)) {
            if (smart_capture) {
                error_code = CaptureSmartImage(nlfdEngine, fake_detect_level, pdwImageBuffer, brightness, gray_quality[0], bModify);
            } else {
                error_code = CaptureNormalImage(nlfdEngine, fake_detect_level, pdwImageBuffer, brightness, exposure, dump[0], bModify);
            }
        } else {
            // With no live finger the count restarts, and the status from IsLiveFinger is
            // returned: 57, a device error, or 0 for a negative level.
            this.m_nCaptureNo = 0;
            error_code = dwStatus[0];
        }
        return error_code;
    }

    /**
     * Returns 63 when no engine is given, 62 when the engine reports the image as fake, and 0
     * otherwise; the score is discarded.
     */
    public long CheckNexLiveness(NexLiveFingerDetector nlfdEngine, byte[] rawImage, int width, int height) {
        long error_code = 0;

        // Check Liveness
        if(nlfdEngine == null) {
            return 63;
        }

        double[] score = {0};
        boolean isFake = nlfdEngine.IsFake(rawImage, width, height, score);
        if(isFake) {
            error_code = 62;
        }
        return error_code;
    }

    /**
     * Statistics of one capture call; the capture methods write only gray_quality,
     * init_brightness, smart_brightness, number_of_captures, error_code, line_diff_max and
     * capture_times.
     */
    public static class SMART_CAPTURE3_DETAIL {
        public long capture_speed;
        public long error_code;
        public int gray_quality;
        public int image_height;
        public byte[] images;
        public int image_size;
        public int image_width;
        public int init_brightness;
        public int line_diff_max;
        public int num_of_brightnesses;
        public int num_of_images;
        public int number_of_captures;
        public int size;
        public int smart_brightness;
        public int version;
        public int[] brightnesses = new int[SC3_DETAIL_MAX_BRIGHTNESS];
        public long[] capture_times = new long[SC3_DETAIL_MAX_IMAGES];

        /**
         * Adds fifteen int-sized terms, eleven ints for the brightness slots, one long, and three
         * longs for the capture-time slots; the images array's contents are not counted, and the
         * byte total depends on DataConversion's sizes.
         */
        public static int length() {
            return DataConversion.intLength + DataConversion.intLength + DataConversion.intLength + DataConversion.intLength
                    + DataConversion.intLength + DataConversion.intLength + DataConversion.intLength
                    + DataConversion.intLength * SC3_DETAIL_MAX_BRIGHTNESS + DataConversion.intLength + DataConversion.intLength
                    + DataConversion.intLength + DataConversion.intLength + DataConversion.intLength + DataConversion.longLength
                    + DataConversion.intLength + DataConversion.longLength * SC3_DETAIL_MAX_IMAGES;
        }
    }
}
