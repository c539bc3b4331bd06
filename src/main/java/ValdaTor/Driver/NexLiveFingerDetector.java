/*
 * Decides whether a fingerprint image is fake by scoring it with the NexID SDK and comparing the
 * score against one of a table of thresholds. Initialize checks that the license and model files
 * exist, starts the SDK and loads model 29, then fills the double threshold table from
 * _MLPFakeThreshold and selects m_nDefaultThreshold. Init reports whether both steps succeeded.
 * CheckFake loads and scores an image and keeps the score; IsFake also keeps a copy of the image,
 * which GetImage hands back as a fresh array. The dimensions, default index and integer thresholds
 * must be set before Initialize, because it sizes and fills its buffers from them.
 */
package ValdaTor.Driver;

import java.io.File;

import nex_sdk.NexID_SDK;

public class NexLiveFingerDetector {

    public static int NEX_NUM_THRESHOLDS = 11; // number of threshold values

    private boolean m_bEngineInit;
    private boolean m_bEngineModelLoaded;
    protected int m_imageWidth;
    protected int m_imageHeight;
    protected int m_nDefaultThreshold;
    protected int m_numThresholds = NEX_NUM_THRESHOLDS;
    protected String m_dataFilePath;
    /**
     * Zero-filled by the constructor; whatever it holds when Initialize runs becomes the threshold
     * table that CheckFake compares scores against.
     */
    protected int[] _MLPFakeThreshold;
    private int m_nThreshold;
    private double[] m_dbThresholds;
    private double m_dbScore;
    private byte[] m_image;

    private NexID_SDK nex_sdk;

    public NexLiveFingerDetector(String dataFilePath) {
        m_dataFilePath = dataFilePath;
        _MLPFakeThreshold = new int[NEX_NUM_THRESHOLDS];
    }

    protected boolean Init() {
        boolean bRes = false;
        // True only if Initialize both started the engine and loaded the model.
        if (m_bEngineInit == true && m_bEngineModelLoaded == true) {
            bRes = true;
        }
        return bRes;
    }

    protected void Initialize(String licensePath, String modelPath) {
        m_bEngineInit = false;
        m_bEngineModelLoaded = false;
        m_dbThresholds = new double[NEX_NUM_THRESHOLDS];
        // Sized from the current dimensions, so with zero width or height the stored image is
        // empty.
        m_image = new byte[m_imageWidth * m_imageHeight];

        nex_sdk = new NexID_SDK();
        boolean licenseFileExists = false;
        boolean modelFileExists = false;
        File f = new File(licensePath);
        if (f.exists()) {
            licenseFileExists = true;
        }
        f = new File(modelPath);
        if (f.exists()) {
            modelFileExists = true;
        }
        // If either file is missing, the SDK is destroyed without being initialized and both flags
        // stay false.
        if (modelFileExists && licenseFileExists) {
            nex_sdk.initialize(licensePath, modelPath);
            int nError = nex_sdk.error_query();
            // Leaving m_bEngineInit false here keeps finalize from destroying the engine a second
            // time.
            if (nError != 0) {
                nex_sdk.destroy();
                return;
            }
            m_bEngineInit = true;

            boolean bLoaded = false;
            if (!(bLoaded = LoadModel())) {
                m_bEngineInit = false;
                nex_sdk.destroy();
                return;
            }
            m_bEngineModelLoaded = bLoaded;
            // m_numThresholds must not exceed NEX_NUM_THRESHOLDS, since both arrays have that
            // length.
            for (int i = 0; i < m_numThresholds; i++) {
                m_dbThresholds[i] = _MLPFakeThreshold[i];
            }
            m_nThreshold = m_nDefaultThreshold;
            m_dbScore = 0;
        }
        else {
            nex_sdk.destroy();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // The model is released before the engine, and each only if its flag shows it was set up.
        if (m_bEngineModelLoaded)
            nex_sdk.destroy_model();
        if (m_bEngineInit)
            nex_sdk.destroy();
    }

    protected boolean LoadModel() {
        boolean bLoaded = false;
        // The same model identifier is passed to get_score in CheckFake.
        nex_sdk.load_model(29);
        int nError = nex_sdk.error_query();
        if (nError != 0) {
            return bLoaded;
        }
        bLoaded = true;
        return bLoaded;
    }

    public void SetThreshold(int nIndex) {
        if (nIndex < 0)
            nIndex = 0;
        // Out-of-range indexes are clamped: with 11 thresholds, -3 becomes 0 and 15 becomes 10.
        m_nThreshold = (nIndex >= m_numThresholds) ? (m_numThresholds - 1) : nIndex;
    }

    public int GetDefaultThreshold() {
        return m_nDefaultThreshold;
    }

    public int SetThresholdToDefault() {

        return m_nThreshold = m_nDefaultThreshold;
    }

    public int GetThreshold() {

        return m_nThreshold;
    }

    public int GetNumOfThresholds() {

        return m_numThresholds;
    }

    public double GetThresholdValue(int nIndex) {

        if (nIndex < 0)
            nIndex = 0;
        nIndex = (nIndex >= m_numThresholds) ? (m_numThresholds - 1) : nIndex;

        return m_dbThresholds[nIndex];
    }

    public double GetThresholdValue() {

        return m_dbThresholds[m_nThreshold];
    }

    public double GetScore() {

        return m_dbScore;
    }

    /**
     * Returns a copy, so callers cannot change the stored image; pnSize[0], if given, receives its
     * length.
     */
    public byte[] GetImage(int[] pnSize) {
        byte[] lpBuffer = new byte[m_image.length];
        for (int i = 0; i < m_image.length; i++) {
            lpBuffer[i] = m_image[i];
        }
        if (pnSize != null) {
            pnSize[0] = m_image.length;
        }
        return lpBuffer;
    }

    public boolean IsFake(byte[] image, int nWidth, int nHeight, double[] pScore) {
        boolean bIsFake = CheckFake(image, nWidth, nHeight, pScore);

        // Copies m_imageWidth*m_imageHeight bytes regardless of nWidth and nHeight, so image must
        // be at least that long.
        for (int i = 0; i < m_imageWidth * m_imageHeight; i++) {
            m_image[i] = image[i];
        }
        return bIsFake;
    }

    public boolean CheckFake(byte[] image, int nWidth, int nHeight, double[] pScore) {
        boolean bIsFake = false;
        // The SDK takes height before width.
        nex_sdk.load_image_bytes(image, nHeight, nWidth);

        double score = 0;

        score = nex_sdk.get_score(29);

        int nError = nex_sdk.error_query();
        // An SDK error counts as fake whatever the score. Otherwise, with a threshold of 50, a
        // score of 49.5 is fake and a score of 50 is not.
        if (nError != 0 || score < m_dbThresholds[m_nThreshold])
            bIsFake = true;
        if (pScore != null) {
            pScore[0] = score;
        }
        // Kept for GetScore even when the SDK reported an error.
        m_dbScore = score;
        return bIsFake;
    }


}
