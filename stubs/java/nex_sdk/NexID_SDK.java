package nex_sdk;

/**
 * Stand-in for the NexID liveness engine, an outside SDK that no registry serves. Its licence
 * check always refuses, so the engine never starts: after initialize the error is non-zero, and
 * every later call that needs a started engine sets a non-zero error and scores 0.
 */
public class NexID_SDK {
    private static final int ERROR_LICENSE_REFUSED = 1;
    private static final int ERROR_NOT_INITIALIZED = 2;

    private int error;

    public void initialize(String licensePath, String modelPath) {
        error = ERROR_LICENSE_REFUSED;
    }

    /**
     * The error of the last call; 0 when it succeeded.
     */
    public int error_query() {
        return error;
    }

    public void load_model(int model) {
        error = ERROR_NOT_INITIALIZED;
    }

    public void load_image_bytes(byte[] image, int height, int width) {
        error = ERROR_NOT_INITIALIZED;
    }

    public float get_score(int model) {
        error = ERROR_NOT_INITIALIZED;
        return 0;
    }

    public void destroy_model() {
    }

    public void destroy() {
    }
}
