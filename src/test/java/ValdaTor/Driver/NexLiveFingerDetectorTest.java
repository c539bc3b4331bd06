/*
 * Drives NexLiveFingerDetector with engine files in a temporary folder, with the image size and
 * default threshold index set directly on its fields. Because the licence check refuses, Init
 * fails and every image is reported fake with a score of 0. The tests also check that a missing
 * file leaves the engine stopped and that threshold indexes are clamped to 0 through 10.
 */
package ValdaTor.Driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The liveness engine over the NexID stand-in, whose licence check always refuses. */
@RunWith(RobolectricTestRunner.class)
public class NexLiveFingerDetectorTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * The detector is given a 4 by 3 image, so buffers are 12 bytes, and a default threshold index
     * of 6.
     */
    private NexLiveFingerDetector detector() {
        NexLiveFingerDetector detector = new NexLiveFingerDetector(folder.getRoot().getPath());
        detector.m_imageWidth = 4;
        detector.m_imageHeight = 3;
        detector.m_nDefaultThreshold = 6;
        return detector;
    }

    @Test
    public void refusedLicenceMakesEveryFingerFake() throws IOException {
        NexLiveFingerDetector detector = detector();
        // Two empty files stand in for the engine's files.
        detector.Initialize(folder.newFile().getPath(), folder.newFile().getPath());
        assertFalse(detector.Init());

        byte[] image = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        double[] score = {-1};
        assertTrue(detector.IsFake(image, 4, 3, score));
        assertEquals(0, score[0], 0);
        assertEquals(0, detector.GetScore(), 0);

        int[] size = new int[1];
        // GetImage returns the last image given to the detector, with a size of 4 * 3 = 12.
        assertArrayEquals(image, detector.GetImage(size));
        assertEquals(12, size[0]);
    }

    @Test
    public void missingFileLeavesEngineStopped() throws IOException {
        // This path is never created, so the file does not exist.
        String missing = new File(folder.getRoot(), "missing").getPath();
        NexLiveFingerDetector detector = detector();
        detector.Initialize(folder.newFile().getPath(), missing);
        assertFalse(detector.Init());
        detector.Initialize(missing, folder.newFile().getPath());
        assertFalse(detector.Init());
        // Even with the engine stopped and a null score array, CheckFake reports the image as
        // fake.
        assertTrue(detector.CheckFake(new byte[12], 4, 3, null));
    }

    @Test
    public void thresholdIndexIsClamped() throws IOException {
        NexLiveFingerDetector detector = detector();
        detector.Initialize(folder.newFile().getPath(), folder.newFile().getPath());

        // -3 clamps to 0 and 15 to 10.
        detector.SetThreshold(-3);
        assertEquals(0, detector.GetThreshold());
        detector.SetThreshold(15);
        assertEquals(10, detector.GetThreshold());
        // SetThresholdToDefault returns the index it set, which comes from m_nDefaultThreshold.
        assertEquals(6, detector.SetThresholdToDefault());
        assertEquals(6, detector.GetThreshold());
        // the engine never started, so no threshold values were taken from _MLPFakeThreshold
        assertEquals(0, detector.GetThresholdValue(15), 0);
        assertEquals(0, detector.GetThresholdValue(), 0);
    }
}
