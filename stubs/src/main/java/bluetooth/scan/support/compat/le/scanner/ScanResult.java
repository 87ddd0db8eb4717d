package bluetooth.scan.support.compat.le.scanner;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

/**
 * Stand-in for the BLE scanner compat library's ScanResult, which no registry serves: it wraps
 * the platform android.bluetooth.le.ScanResult.
 */
public class ScanResult {
    private final android.bluetooth.le.ScanResult result;

    public ScanResult(android.bluetooth.le.ScanResult result) {
        this.result = result;
    }

    public BluetoothDevice getDevice() {
        return result.getDevice();
    }

    public ScanRecord getScanRecord() {
        return result.getScanRecord();
    }

    public int getRssi() {
        return result.getRssi();
    }
}
