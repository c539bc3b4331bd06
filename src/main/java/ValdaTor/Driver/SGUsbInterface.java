/*
 * Drives a fingerprint scanner through the Android USB host API. The manager, device, connection
 * and bulk endpoint are static, so every instance shares one device. A caller sets the manager and
 * device, then calls fduUSBInitialize. It checks that the device has one interface with one bulk
 * endpoint, opens the device and claims the interface. After that, bulk reads and control
 * transfers use the shared connection, and fduUSBCloseValdaTor releases it. Most methods return 0
 * on success and 2 on failure.
 */
package ValdaTor.Driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class SGUsbInterface {

    private final static String TAG = "ValdaTor.Driver.SGUsbInterface";

    private final static int TIMEOUT_CTRL_MSG = 2000;
    private final static int TIMEOUT_BULK_MSG = 2000;

    /**
     * Shared by all instances; fduUSBInitialize sets the endpoint and the connection.
     */
    private static UsbEndpoint mEndpointBulk;
    private static UsbDeviceConnection mConnection;
    private static UsbDevice mDevice;
    private static UsbManager mUsbManager;

    public void setConnection(UsbDeviceConnection conn) {
        mConnection = conn;
    }

    public UsbDeviceConnection getConnection() {
        return mConnection;
    }

    /**
     * Only records the device; nothing is opened until fduUSBInitialize runs.
     */
    public void setDevice(UsbDevice dev) {
        mDevice = dev;
    }

    public UsbDevice getDevice() {
        return mDevice;
    }

    public void setUsbManager(UsbManager manager) {
        mUsbManager = manager;
    }

    public UsbManager getUsbManager() {
        return mUsbManager;
    }

    /*
     * Find the ValdaTor UsbInterface and EndPoint information for Init
     */
    public long fduUSBInitialize() {
        if (mDevice == null) {
            Log.e(TAG, "fduUSBInitialize() - mDevice is null");
            return 2L;
        }
        // Only a device with exactly one interface holding exactly one bulk endpoint is accepted;
        // anything else returns 2.
        if (mDevice.getInterfaceCount() != 1) {
            SGLog.e(TAG, "fduUSBInitialize() could not find interface");
            return 2L;
        }
        UsbInterface intf = mDevice.getInterface(0);
        if (intf.getEndpointCount() != 1) {
            SGLog.e(TAG, "fduUSBInitialize() could not find endpoint");
            return 2L;
        }
        UsbEndpoint ep;
        ep = intf.getEndpoint(0);
        if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
            SGLog.e(TAG, "fduUSBInitialize() endpoint is not bulk type.");
            return 2L;
        }
        // Stored before the permission check, so it stays set even if opening the device fails
        // afterwards.
        mEndpointBulk = ep;
        // mUsbManager must have been set, since it is used here without a null check.
        if (mUsbManager.hasPermission(mDevice)) {
            // Closes any earlier connection, so calling initialize again does not leave the old
            // one open.
            if (mConnection != null) {
                fduUSBCloseValdaTor();
            }
            mConnection = mUsbManager.openDevice(mDevice);
            if (mConnection != null) {
                // With force set to true, Android detaches a kernel driver from the interface if
                // one holds it.
                boolean bInterfaceClaimed = mConnection.claimInterface(intf, true);
                if (!bInterfaceClaimed) {
                    SGLog.e(TAG, "fduUSBInitialize() Unable to claim Interface [0]\n");
                    return 2L;
                }
                if ((mConnection == null) || !bInterfaceClaimed) {
                    SGLog.e(TAG, "setDevice() open FAIL\n");
                    mConnection = null;
                    return 2L;
                }
            } else {
                SGLog.e(TAG, "fduUSBInitialize() openDevice FAIL\n");
                return 2L;
            }
        } else {
            SGLog.e(TAG, "fduUSBInitialize() User does not have permission\n");
            return 2L;
        }
        return 0L;
    }

    public long vidPIDIsValid() {
        return 0L;
    }

    public long fduUSBOpenValdaTorDevice(int nm) {
        return 0L;
    }

    public long fduUSBInitValdaTor() {
        return 0L;
    }

    /**
     * With no connection it only leaves mConnection null, so repeated calls do no harm.
     */
    public void fduUSBCloseValdaTor() {
        if (mConnection != null) {
            mConnection.close();
        }
        mConnection = null;
    }

    public long fduUSBResetEndpoint() {
        return 0L;
    }

    public long fduUSBBulkRead(int size, byte[] buf) {
        // Needs a successful fduUSBInitialize. The return value is the raw byte count from
        // bulkTransfer, or a negative number on failure, not a 0/2 code.
        long result = mConnection.bulkTransfer(mEndpointBulk, buf, size, TIMEOUT_BULK_MSG);
        if (result < 0) {
            Log.e(TAG, "fduUSBBulkRead() request failed");
        }
        return result;

    }

    public long fduUSBBulkWrite(int endpoint, int nLen, byte[] buf) {
        return 0L;
    }

    public long fduUSBControlMessage(int requestType, int request, int value, int index, byte[] buffer, int lengthT) {
        int length = lengthT;
        // Control transfers made through the same instance run one at a time.
        synchronized (this) {
            // Length is clamped to the buffer: a request for 64 bytes into a 16-byte buffer sends
            // 16. A null buffer leaves the length unchanged.
            if ((null != buffer) && (length > buffer.length)) {
                length = buffer.length;
            }
            if (null != mConnection) {

                long result = mConnection.controlTransfer(
                        requestType,
                        request,
                        value,
                        index,
                        buffer, length, TIMEOUT_CTRL_MSG);
                if (result < 0) {
                    SGLog.e(TAG, "fduUSBControlMessage() request failed");
                    // Logs the request fields in hex to help match them against the device
                    // protocol.
                    SGLog.e(TAG, "fduUSBControlMessage() requestType[" + Integer.toHexString(requestType) + "] request[" + Integer.toHexString(request) + "] value[" + Integer.toHexString(value) + "] index[" + Integer.toHexString(index) + "]length[" + Integer.toHexString(length) + "]");
                    return 2L;
                }
                return 0L;
            } else {
                // 53 is returned when there is no open connection, unlike the 2 for a failed
                // transfer.
                return 53L;
            }
        }
    }
}
