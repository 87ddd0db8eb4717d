/*
 * Fills its fields from a scan result whose record must already hold RECORD_LENGTH bytes, and
 * travels between screens as a serializable intent extra. toVersionName turns the stored number
 * into the dotted text that the dialogs and screens show.
 */
package earphone.upgrade.core.model;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import java.io.Serializable;

/**
 * One earbud as its advertisement describes it. Record layout: [0] length, [1] 0xFF,
 * [2-3] company id, [4-5] product id, [6-9] marker, [10] side (1 left, 2 right),
 * [11] group id (signed), [12] battery, [13-14] version (big-endian).
 */
public class HeadsetInfo implements Serializable {
    public static final int RECORD_LENGTH = 15;
    private static final int SIDE_LEFT = 1;

    private String address;
    private int rssi;
    private boolean left;
    private int groupId;
    private int battery;
    private int version;

    public void setScanResult(ScanResult result) {
        byte[] record = result.getScanRecord().getBytes();
        address = result.getDevice().getAddress();
        rssi = result.getRssi();
        // Any side byte other than 1 counts as right.
        left = record[10] == SIDE_LEFT;
        // Kept signed: a byte of 0xFF gives group -1.
        groupId = record[11];
        battery = record[12] & 0xff;
        // Two unsigned bytes, high byte first: 0x00 and 0x86 give 134.
        version = ((record[13] & 0xff) << 8) | (record[14] & 0xff);
    }

    /** A version as the app shows it: 1035 is "1.0.1.35". */
    public static String toVersionName(int version) {
        // Integer division splits off the thousands: 134 gives 1.0.0.134.
        return "1.0." + (version / 1000) + "." + (version % 1000);
    }

    public boolean isLeft() {
        return left;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getBattery() {
        return battery;
    }

    public int getRssi() {
        return rssi;
    }

    public int getVersion() {
        return version;
    }
}
