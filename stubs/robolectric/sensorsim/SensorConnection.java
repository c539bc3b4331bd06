package sensorsim;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in for the sensor's side of the USB link, as a Robolectric shadow. Robolectric's connection
 * takes a bulk transfer as outgoing data and accepts every control transfer; this one supplies the
 * sensor's bytes and records, or fails, control transfers.
 */
@Implements(UsbDeviceConnection.class)
public class SensorConnection extends ShadowUsbDeviceConnection {
    public static byte[] incoming = new byte[0];
    public static int controlLength;
    public static boolean failing;

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        int n = Math.min(length, incoming.length);
        System.arraycopy(incoming, 0, buffer, 0, n);
        return n;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                  int length, int timeout) {
        controlLength = length;
        return failing ? -1 : length;
    }
}
