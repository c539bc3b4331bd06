/*
 * Tests SGUsbInterface against Robolectric's UsbManager shadow, with SensorConnection in place of
 * UsbDeviceConnection. Each test builds a device with device(), then registers it with the shadow
 * manager and hands it to the interface through initialize(), so fduUSBInitialize finds the same
 * device and permission the manager holds. SensorConnection keeps static fields that every test
 * shares, so reset() clears the failure flag before each test.
 */
package ValdaTor.Driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sensorsim.SensorConnection;

/** The USB transport on Robolectric's USB shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorConnection.class)
public class SGUsbInterfaceTest {
    /**
     * Taken from the Robolectric application, so the interface and shadowOf(manager) use the same
     * manager once reset() passes it in.
     */
    private final UsbManager manager =
            (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    private final SGUsbInterface usb = new SGUsbInterface();

    /**
     * Builds one configuration with `interfaces` interfaces, each holding a single endpoint of
     * endpointType. Varying the count and the type reaches each rejected case of initialization.
     */
    private static UsbDevice device(int interfaces, int endpointType) {
        UsbInterface[] list = new UsbInterface[interfaces];
        for (int i = 0; i < interfaces; i++) {
            list[i] = new UsbInterface(i, 0, "sensor", 0xff, 0, 0);
            list[i].setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, endpointType, 512, 0)});
        }
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 0);
        config.setInterfaces(list);
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[] {config}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /**
     * The permission flag is stored with the device in the shadow manager, which is what
     * fduUSBInitialize consults. Returns that call's status: 0 on success, 2 in each rejected case
     * here.
     */
    private long initialize(UsbDevice device, boolean permission) {
        shadowOf(manager).addOrUpdateUsbDevice(device, permission);
        usb.setDevice(device);
        return usb.fduUSBInitialize();
    }

    @Before
    public void reset() {
        usb.setConnection(null);
        usb.setDevice(null);
        usb.setUsbManager(manager);
        // Static, so a test that sets it would otherwise make control transfers fail in every
        // later test.
        SensorConnection.failing = false;
    }

    @Test
    public void transfersThroughOpenedSensor() {
        assertEquals(0, initialize(device(1, UsbConstants.USB_ENDPOINT_XFER_BULK), true));
        assertNotNull(usb.getConnection());

        // bulkTransfer copies min(64, 3) = 3 bytes, so the read reports 3, and only those bytes of
        // the buffer are compared.
        SensorConnection.incoming = new byte[] {5, 6, 7};
        byte[] buffer = new byte[64];
        assertEquals(3, usb.fduUSBBulkRead(64, buffer));
        assertArrayEquals(new byte[] {5, 6, 7}, Arrays.copyOf(buffer, 3));

        // The shadow returns the length, 8, but the interface reports 0, a status rather than a
        // byte count.
        assertEquals(0, usb.fduUSBControlMessage(0xc0, 1, 0, 0, new byte[8], 8));
        usb.fduUSBCloseValdaTor();
        assertNull(usb.getConnection());
    }

    @Test
    public void initializeNeedsOneBulkInterfaceAndPermission() {
        // Only the last rejected attempt is checked for an open connection at the end.
        assertEquals("no device", 2, usb.fduUSBInitialize());
        assertEquals("no permission", 2, initialize(device(1, UsbConstants.USB_ENDPOINT_XFER_BULK), false));
        assertEquals("two interfaces", 2, initialize(device(2, UsbConstants.USB_ENDPOINT_XFER_BULK), true));
        assertEquals("not bulk", 2, initialize(device(1, UsbConstants.USB_ENDPOINT_XFER_INT), true));
        assertNull(usb.getConnection());
    }

    @Test
    public void controlMessageRules() {
        assertEquals("not connected", 53, usb.fduUSBControlMessage(0x40, 1, 0, 0, new byte[16], 16));

        initialize(device(1, UsbConstants.USB_ENDPOINT_XFER_BULK), true);
        // Asks for 64 bytes with a 16-byte buffer; controlLength records the length actually
        // passed down.
        assertEquals(0, usb.fduUSBControlMessage(0x40, 1, 0, 0, new byte[16], 64));
        assertEquals("never more than the buffer", 16, SensorConnection.controlLength);

        // controlTransfer now returns -1, which the interface reports as 2.
        SensorConnection.failing = true;
        assertEquals(2, usb.fduUSBControlMessage(0x40, 1, 0, 0, new byte[16], 16));
    }
}
