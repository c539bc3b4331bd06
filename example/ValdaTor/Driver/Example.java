/*
 * Demonstrates the SDK flow against a simulated sensor in two parts. First it writes an FDU05
 * calibration record into the sensor's memory as little-endian fields, reads it through
 * Fdu05FwData and prints the decoded version, window and exposure time. Then it sizes the sensor
 * to the capture image, gives the sensor to an FDU07 fake detector, and runs one capture session.
 * Within that session it captures once with a finger present, printing the status and gray
 * quality, and once without a finger.
 */
package ValdaTor.Driver;

import sensorsim.SimulatedSensor;

/**
 * Does the SDK's part with the simulated sensor: reads an FDU05 calibration record, then runs an
 * FDU07 capture session.
 */
public class Example {
    public static void main(String[] args) {
        SimulatedSensor sensor = new SimulatedSensor();

        // an FDU05 record: little-endian fields at their offsets
        sensor.eeprom = new byte[22942];
        // Only the low byte is set, so the two-byte version reads as 3.
        sensor.eeprom[0] = 3;                               // version
        // Each window field is two bytes, at 6, 8, 10 and 12. The values 12 and 16 fit in the low
        // byte, so their high bytes stay zero.
        sensor.eeprom[6] = 12;                              // window x, y, width, height
        sensor.eeprom[8] = 16;
        // 260 is 0x104: the low byte is 0x04 and the high byte is 1.
        sensor.eeprom[10] = (byte) 260;
        sensor.eeprom[11] = 260 >> 8;
        // 300 is 0x12C: the low byte is 0x2C and the high byte is 1.
        sensor.eeprom[12] = (byte) 300;
        sensor.eeprom[13] = 300 >> 8;
        // 1250 is 0x4E2: the low byte is 0xE2 and the high byte is 4.
        sensor.eeprom[22672] = (byte) 1250;                 // exposure time
        sensor.eeprom[22673] = 1250 >> 8;
        Fdu05FwData fdu05 = new Fdu05FwData(sensor, "EXAMPLE-SN-00001".getBytes());
        // The one-element array receives the checksum result.
        fdu05.Read(new boolean[1]);
        Fdu05FwData.FW_DATA fw = fdu05.GetFwData();
        System.out.println("FDU05 version " + fw.version + ", window " + fw.window.x + "," + fw.window.y + " "
                + fw.window.width + "x" + fw.window.height + ", exposure time " + fw.exposure_time);

        // an FDU07 capture session at level 1
        sensor.width = SmartCapture4Fdu07.SCAPTURE_WIDTH_IMAGE;
        // The frame size matches SCAPTURE_SIZE_IMAGE, the size of the image buffer allocated
        // below.
        sensor.height = SmartCapture4Fdu07.SCAPTURE_HEIGHT_IMAGE;
        FakeDetectFdu07 fakeDetect = new FakeDetectFdu07();
        // The detector keeps this sensor, and GetFDU hands it back.
        fakeDetect.SetFDU(sensor);
        SmartCapture4Fdu07 capture = new SmartCapture4Fdu07(fakeDetect);
        byte[] image = new byte[SmartCapture4Fdu07.SCAPTURE_SIZE_IMAGE];
        capture.Start(1, false);
        // The finger is placed after Start, so the capture below sees it present.
        sensor.fingerPresent = true;
        long status = capture.GetImage(null, image, 1, 40, 0, true, false, true);
        int quality = fakeDetect.GetGrayQuality(sensor.width, sensor.height, image, false);
        System.out.println("FDU07 smart capture: status " + status + ", gray quality " + quality
                + ", brightness " + sensor.brightness);
        // With the finger removed, the second GetImage reports the status for an empty sensor.
        sensor.fingerPresent = false;
        System.out.println("FDU07 capture with no finger: status " + capture.GetImage(null, image, 1, 40, 0, true, false, true));
        capture.End();
    }
}
