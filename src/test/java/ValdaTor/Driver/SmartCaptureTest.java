/*
 * Drives each SmartCapture class through Start, GetImage and End over one SimulatedSensor, reached
 * through the FakeDetect object that onSensor wires to it. The sensor's public fields both script
 * the device (fingerPresent, touchChipStatus, fingerprintImage) and record what the capture did
 * (brightness, exposure, ledOn). Every frame fills all pixels from the current brightness, so the
 * last byte of the buffer shows the brightness of the final frame. A true last GetImage argument
 * asks for a smart capture; false asks for a normal one at the given brightness or exposure.
 */
package ValdaTor.Driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sensorsim.SimulatedSensor;

/**
 * Capture sessions as the SDK drives them. The fake-detection stand-ins start at brightness 30,
 * whose frame has gray quality 30, so smart capture takes its second frame at 30 * 50 / 30 = 50.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartCaptureTest {
    /**
     * Supplies refusedEngine's directory and fresh files, and deletes them after each test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private final SimulatedSensor sensor = new SimulatedSensor();

    /** The value of every pixel of a frame taken at this brightness. */
    private static byte pixel(int brightness) {
        // Same rounding as SimulatedSensor.captureImage: 50 gives (12750 + 50) / 100 = 128 and 40
        // gives (10200 + 50) / 100 = 102. The cast turns 128 into the byte -128, which matches the
        // buffer's signed bytes.
        return (byte) ((brightness * 255 + 50) / 100);
    }

    /**
     * The buffer is exactly width * height bytes, because captureImage writes that many pixels
     * into it.
     */
    private byte[] frame(int width, int height) {
        sensor.width = width;
        sensor.height = height;
        return new byte[width * height];
    }

    /**
     * Returns the argument typed as passed, so it fits each capture constructor.
     */
    private <T extends FakeDetect> T onSensor(T fakeDetect) {
        fakeDetect.SetFDU(sensor);
        return fakeDetect;
    }

    /**
     * The engine cannot start, because its licence check refuses in initialize, so tests that pass
     * it expect 62. It gets the folder root as its directory and two new empty files as the paths
     * for Initialize.
     */
    private NexLiveFingerDetector refusedEngine() throws IOException {
        NexLiveFingerDetector engine = new NexLiveFingerDetector(folder.getRoot().getPath());
        engine.m_imageWidth = 10;
        engine.m_imageHeight = 10;
        engine.Initialize(folder.newFile().getPath(), folder.newFile().getPath());
        return engine;
    }

    @Test
    public void fdu07Session() {
        byte[] buffer = frame(252, 330);
        sensor.fingerPresent = true;
        SmartCapture4Fdu07 capture = new SmartCapture4Fdu07(onSensor(new FakeDetectFdu07()));

        assertEquals(0, capture.Start(1, false));
        assertEquals(0, capture.SetLedOn(true));
        assertTrue(sensor.ledOn);
        // A one-element out parameter that the touch chip query fills from fingerPresent.
        boolean[] finger = {false};
        assertEquals(0, capture.GetStatusOfTouchChip(1, finger));
        assertTrue(finger[0]);

        // A smart capture at 40: the first frame is taken at 30, then the second at 50, which
        // leaves the last pixel at 128.
        assertEquals(0, capture.GetImage(null, buffer, 1, 40, 0, true, false, true));
        assertEquals(50, sensor.brightness);
        assertEquals(pixel(50), buffer[buffer.length - 1]);

        // A normal capture writes brightness 40 directly, so the frame's pixels are 102.
        assertEquals("normal", 0, capture.GetImage(null, buffer, 1, 40, 0, true, false, false));
        assertEquals(pixel(40), buffer[buffer.length - 1]);
        int[] width = new int[1];
        int[] height = new int[1];
        assertEquals(0, capture.CaptureImage(1, buffer, false, false, width, height, new boolean[1]));
        assertEquals(252, width[0]);
        assertEquals(330, height[0]);
        assertEquals(0, capture.End());
    }

    @Test
    public void fdu08Session() {
        byte[] buffer = frame(300, 400);
        // fingerPresent stays false, yet at level 0 the smart capture succeeds. The LED follows
        // Start and End.
        SmartCapture4Fdu08 capture = new SmartCapture4Fdu08(onSensor(new FakeDetectFdu08a()));

        assertEquals(0, capture.Start(0, false));
        assertTrue(sensor.ledOn);
        assertEquals(0, capture.GetImage(null, buffer, 0, 40, 0, true, false, true));
        assertEquals(50, sensor.brightness);
        assertEquals(pixel(50), buffer[buffer.length - 1]);
        assertEquals(0, capture.End());
        assertFalse(sensor.ledOn);
    }

    @Test
    public void fdu08aSessionRecordsDetail() {
        byte[] buffer = frame(500, 700);
        sensor.fingerPresent = true;
        // The capture fills this record: two frames, first at 30 with gray quality 30, then at 50,
        // with no error.
        SmartCapture4Fdu08a.SMART_CAPTURE3_DETAIL detail = new SmartCapture4Fdu08a.SMART_CAPTURE3_DETAIL();
        SmartCapture4Fdu08a capture = new SmartCapture4Fdu08a(onSensor(new FakeDetectFdu08a()), detail, app);

        assertEquals(0, capture.Start(1, false));
        assertEquals(0, capture.GetImage(null, buffer, 1, 40, 0, true, false, true));
        assertEquals(50, sensor.brightness);
        assertEquals(pixel(50), buffer[buffer.length - 1]);
        assertFalse("off after the capture", sensor.ledOn);
        assertEquals(2, detail.number_of_captures);
        assertEquals(30, detail.init_brightness);
        assertEquals(30, detail.gray_quality);
        assertEquals(50, detail.smart_brightness);
        assertEquals(0, detail.error_code);
        assertEquals(0, capture.End());
    }

    @Test
    public void fdu09aSession() {
        byte[] buffer = frame(300, 400);
        sensor.fingerPresent = true;
        // Unlike 08a and 10a, this class leaves the LED on after GetImage until End.
        SmartCapture3Fdu09a capture = new SmartCapture3Fdu09a(onSensor(new FakeDetectFdu09a()));

        assertEquals(0, capture.Start(1, false));
        assertEquals(0, capture.GetImage(null, buffer, 1, 40, 0, true, false, true));
        assertEquals(50, sensor.brightness);
        assertEquals(pixel(50), buffer[buffer.length - 1]);
        assertTrue(sensor.ledOn);
        assertEquals(0, capture.End());
        assertFalse(sensor.ledOn);
    }

    @Test
    public void fdu10aSession() {
        byte[] buffer = frame(500, 700);
        sensor.fingerPresent = true;
        SmartCapture4Fdu10a capture = new SmartCapture4Fdu10a(onSensor(new FakeDetectFdu10a()));

        assertEquals(0, capture.Start(1, false));
        assertEquals(0, capture.GetImage(null, buffer, 1, 40, 0, true, false, true));
        assertEquals(50, sensor.brightness);
        assertEquals(pixel(50), buffer[buffer.length - 1]);
        assertFalse("off after the capture", sensor.ledOn);
        assertEquals(0, capture.End());
    }

    @Test
    public void touchChipDecidesWhetherToCapture() {
        // With no finger and chip status 0, fdu07 returns 57 and takes no frame, so the buffer and
        // the brightness stay 0.
        byte[] buffer = frame(252, 330);
        SmartCapture4Fdu07 fdu07 = new SmartCapture4Fdu07(onSensor(new FakeDetectFdu07()));
        fdu07.Start(1, false);
        assertEquals("no finger", 57, fdu07.GetImage(null, buffer, 1, 40, 0, true, false, true));
        assertEquals(0, buffer[0]);
        assertEquals(0, sensor.brightness);

        // fingerPresent is still false here. fdu08a passes on the chip's non-zero status instead
        // of its own code.
        sensor.touchChipStatus = 5;
        SmartCapture4Fdu08a fdu08a = new SmartCapture4Fdu08a(onSensor(new FakeDetectFdu08a()));
        fdu08a.Start(1, false);
        assertEquals("the chip's own status", 5, fdu08a.GetImage(null, buffer, 1, 40, 0, true, false, true));
        assertEquals(0, buffer[0]);
    }

    @Test
    public void normalCaptureSetsBrightnessOrExposureOnceAfterStart() {
        byte[] buffer = frame(300, 400);
        sensor.fingerPresent = true;
        // device 17 is not 10, so SmartCapture4Fdu08 sets the exposure
        SmartCapture4Fdu08 fdu08 = new SmartCapture4Fdu08(onSensor(new FakeDetectFdu08a()));
        fdu08.Start(1, false);
        assertEquals(0, fdu08.GetImage(null, buffer, 1, 40, 700, true, false, false));
        assertEquals(700, sensor.exposure);
        assertEquals(0, sensor.brightness);
        // Zeroing lets the next call show whether it writes the exposure again. It does not until
        // the next Start.
        sensor.exposure = 0;
        assertEquals(0, fdu08.GetImage(null, buffer, 1, 40, 700, true, false, false));
        assertEquals(0, sensor.exposure);
        fdu08.Start(1, false);
        assertEquals(0, fdu08.GetImage(null, buffer, 1, 40, 700, true, false, false));
        assertEquals(700, sensor.exposure);

        // device 19 sets the brightness
        sensor.exposure = 0;
        buffer = frame(500, 700);
        // fdu10a writes brightness 40 and never touches the exposure, so the frame's pixels are
        // 102.
        SmartCapture4Fdu10a fdu10a = new SmartCapture4Fdu10a(onSensor(new FakeDetectFdu10a()));
        fdu10a.Start(1, false);
        assertEquals(0, fdu10a.GetImage(null, buffer, 1, 40, 700, true, false, false));
        assertEquals(40, sensor.brightness);
        assertEquals(pixel(40), buffer[0]);
        assertEquals(0, sensor.exposure);
    }

    @Test
    public void negativeSmartBrightnessKeepsFirstFrame() {
        byte[] buffer = frame(300, 400);
        sensor.fingerPresent = true;
        SmartCapture3Fdu09a.SMART_CAPTURE3_DETAIL detail = new SmartCapture3Fdu09a.SMART_CAPTURE3_DETAIL();
        SmartCapture3Fdu09a capture = new SmartCapture3Fdu09a(onSensor(new FakeDetectFdu09a()), detail, app);
        capture.Start(1, false);
        // a normal capture leaves brightness 50, which the next smart capture starts from
        assertEquals(0, capture.GetImage(null, buffer, 1, 50, 0, true, false, false));

        assertEquals(0, capture.GetImage(null, buffer, 1, 50, 0, true, false, true));
        // The first frame's gray quality equals its brightness, 50. A smart brightness of -1 stops
        // the capture after one frame, and the sensor stays at 50.
        assertEquals(50, detail.gray_quality);
        assertEquals(-1, detail.smart_brightness);
        assertEquals(1, detail.number_of_captures);
        assertEquals(50, sensor.brightness);
        assertEquals(pixel(50), buffer[0]);
    }

    @Test
    public void aboveLevel1AProbeFrameIsChecked() throws IOException {
        byte[] buffer = frame(252, 330);
        sensor.fingerPresent = true;
        // Frames now fail jniIsFingerprintImage, so at level 2 fdu07 returns 57.
        sensor.fingerprintImage = false;
        SmartCapture4Fdu07 fdu07 = new SmartCapture4Fdu07(onSensor(new FakeDetectFdu07()));
        fdu07.Start(2, false);
        assertEquals("not a fingerprint", 57, fdu07.GetImage(null, buffer, 2, 40, 0, true, false, true));

        sensor.fingerprintImage = true;
        buffer = frame(300, 400);
        SmartCapture4Fdu08 fdu08 = new SmartCapture4Fdu08(onSensor(new FakeDetectFdu08a()));
        fdu08.Start(2, false);
        assertEquals("no engine: the probe is the image", 0, fdu08.GetImage(null, buffer, 2, 40, 700, true, false, false));
        // Although this normal call passes exposure 700, the sensor ends at brightness 50 with the
        // exposure never written.
        assertEquals(50, sensor.brightness);
        assertEquals(0, sensor.exposure);

        buffer = frame(500, 700);
        SmartCapture4Fdu08a fdu08a = new SmartCapture4Fdu08a(onSensor(new FakeDetectFdu08a()));
        fdu08a.Start(2, false);
        // Both the smart capture of 08a and the normal capture of 10a return 62 when the engine
        // refuses. The same 500 x 700 buffer serves both.
        assertEquals("refused engine: fake", 62, fdu08a.GetImage(refusedEngine(), buffer, 2, 40, 0, true, false, true));
        SmartCapture4Fdu10a fdu10a = new SmartCapture4Fdu10a(onSensor(new FakeDetectFdu10a()));
        fdu10a.Start(2, false);
        assertEquals(62, fdu10a.GetImage(refusedEngine(), buffer, 2, 40, 0, true, false, false));
    }

    @Test
    public void fdu08RetakesLinedImage() {
        // Blanks every even row (0, 2, 4, …) after each frame, so neighbouring rows differ by the
        // full pixel value, pixel(40) = 102.
        SimulatedSensor lined = new SimulatedSensor() {
            @Override
            public long captureImage(byte[] image, boolean modify, boolean dump, int[] w, int[] h, boolean[] invert) {
                long status = super.captureImage(image, modify, dump, w, h, invert);
                // Each row spans y * width up to, but not including, (y + 1) * width.
                for (int y = 0; y < height; y += 2) {
                    Arrays.fill(image, y * width, (y + 1) * width, (byte) 0);
                }
                return status;
            }
        };
        // Both sensors get the same setup and a normal capture at 40, so only the blanked rows
        // differ.
        for (SimulatedSensor s : new SimulatedSensor[] {sensor, lined}) {
            s.width = 300;
            s.height = 400;
            s.fingerPresent = true;
            s.brightness = 40;
            FakeDetectFdu08a fakeDetect = new FakeDetectFdu08a();
            fakeDetect.SetFDU(s);
            SmartCapture4Fdu08.SMART_CAPTURE3_DETAIL detail = new SmartCapture4Fdu08.SMART_CAPTURE3_DETAIL();
            SmartCapture4Fdu08 capture = new SmartCapture4Fdu08(fakeDetect, detail, app);
            capture.Start(1, false);
            assertEquals(0, capture.GetImage(null, new byte[300 * 400], 1, 40, 0, true, false, false));
            // `& 0xff` turns the signed byte into 0 to 255; 102 is unchanged. The plain sensor's
            // rows are equal, so its maximum difference is 0.
            assertEquals(s == lined ? pixel(40) & 0xff : 0, detail.line_diff_max);
            assertEquals("the retake", s == lined ? 1 : 0, detail.number_of_captures);
        }
    }
}
