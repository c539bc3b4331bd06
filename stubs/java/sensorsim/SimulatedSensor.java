package sensorsim;

import ValdaTor.Driver.ISensor;

/**
 * Stand-in for the fingerprint sensor device: an ISensor over public state that tests and the
 * example set. Every call returns 0 on success.
 */
public class SimulatedSensor implements ISensor {
    /** The sensor's memory, which holds the firmware data. */
    public byte[] eeprom = new byte[0];
    public boolean fingerPresent;
    /** What a touch chip query returns. */
    public long touchChipStatus;
    public boolean ledOn;
    public boolean irLedOn;
    public int brightness;
    public long exposure;
    /** What HowToDetectFinger returns: 2 when the system reports the finger. */
    public long fingerDetectionMode;
    public boolean acquisitionMode;
    /** Whether frames pass jniIsFingerprintImage. */
    public boolean fingerprintImage = true;
    /** What captureImage returns; a frame is taken only while it is 0. */
    public long captureStatus;
    public int width;
    public int height;

    @Override
    public long WriteFWData(int offset, byte[] fwData, int length, boolean bWrite) {
        if (offset < 0 || length < 0 || length > fwData.length || offset + length > eeprom.length) {
            return 2;
        }
        if (bWrite) {
            System.arraycopy(fwData, 0, eeprom, offset, length);
        } else {
            System.arraycopy(eeprom, offset, fwData, 0, length);
        }
        return 0;
    }

    @Override
    public long WriteFWData(byte[] fwData, int length, boolean bWrite) {
        return WriteFWData(0, fwData, length, bWrite);
    }

    @Override
    public long getStatusOfTouchChip(boolean[] pbIsLiveFinger) {
        pbIsLiveFinger[0] = fingerPresent;
        return touchChipStatus;
    }

    @Override
    public long getStatusOfTouchChipEx(boolean[] pbIsLiveFinger) {
        return getStatusOfTouchChip(pbIsLiveFinger);
    }

    @Override
    public long setLedOnEx(boolean bOn) {
        ledOn = bOn;
        return 0;
    }

    @Override
    public long setIRLedOn() {
        irLedOn = true;
        return 0;
    }

    @Override
    public long getStatusOfIRLed(boolean[] pbIrOn) {
        pbIrOn[0] = irLedOn;
        return 0;
    }

    @Override
    public long setBrightnessEx(int brightness, boolean bSave) {
        this.brightness = brightness;
        return 0;
    }

    @Override
    public long setExposureEx(long exposure, long flags) {
        this.exposure = exposure;
        return 0;
    }

    @Override
    public long dumpFrame() {
        return 0;
    }

    /**
     * Takes a width x height frame whose pixels follow the brightness: 0 gives black, 100 and
     * above white.
     */
    @Override
    public long captureImage(byte[] destImage, boolean bModify, boolean bDump, int[] pDestWidth, int[] pDestHeight,
                             boolean[] pbInvert) {
        if (captureStatus != 0) {
            return captureStatus;
        }
        int pixel = Math.max(0, Math.min(255, (brightness * 255 + 50) / 100));
        for (int i = 0; i < width * height; i++) {
            destImage[i] = (byte) pixel;
        }
        pDestWidth[0] = width;
        pDestHeight[0] = height;
        return 0;
    }

    @Override
    public long HowToDetectFinger() {
        return fingerDetectionMode;
    }

    @Override
    public boolean GetAcquisitionMode() {
        return acquisitionMode;
    }

    @Override
    public boolean jniIsFingerprintImage(int width, int height, byte[] image, int fakeDetectionLevel) {
        return fingerprintImage;
    }
}
