/*
 * Gives every screen three shared services: a handler on the main looper whose messages reach the
 * overridable handleMessage, a stopped flag that follows onStart and onStop, and view hooks run
 * from setContentView. Scanning goes through startBleScan. With true it starts the scanner,
 * reports onBleScanStart and posts scanTimeout on the same handler, which later calls
 * startBleScan(false). With false it stops the scanner and reports onBleScanStop. Results from
 * either scan callback method reach onScanResult as a list.
 */
package com.app.ew002.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import earphone.upgrade.core.model.HeadsetInfo;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import java.util.Collections;
import java.util.List;

/**
 * Base of the app's screens: a main-looper handler, the started/stopped state, view setup hooks
 * and a BLE scan that ends by itself after SCAN_PERIOD.
 */
public abstract class BaseActivity extends Activity {
    /**
     * 10000 ms, ten seconds; scanTimeout is posted with this delay.
     */
    private static final long SCAN_PERIOD = 10000;

    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            BaseActivity.this.handleMessage(msg);
        }
    };
    /**
     * False between onStart and onStop; it is set before super.onStop so code run during the stop
     * already sees true.
     */
    protected boolean stopped;

    private BluetoothLeScannerCompat scanner;
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            startBleScan(false);
        }
    };
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Wrapped in a one-element list so subclasses handle single and batched results
            // through the one onScanResult.
            BaseActivity.this.onScanResult(Collections.singletonList(result));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            BaseActivity.this.onScanResult(results);
        }
    };

    protected abstract void initViews();

    protected abstract void bindListeners();

    /**
     * Only this layout-id overload runs initViews and then bindListeners, so subclasses must use
     * it and must find their views in initViews before listeners are attached.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initViews();
        bindListeners();
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onStop() {
        stopped = true;
        super.onStop();
    }

    public void handleMessage(Message msg) {
    }

    protected void startBleScan(boolean enable) {
        // Removing the pending timeout first means each start opens a fresh SCAN_PERIOD window,
        // and a stop leaves no old timeout to fire later.
        handler.removeCallbacks(scanTimeout);
        if (enable) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // With no adapter or with Bluetooth off, the scan is reported stopped at once without
            // ever being started.
            if (adapter == null || !adapter.isEnabled()) {
                onBleScanStop();
                return;
            }
            scanner = BluetoothLeScannerCompat.getScanner();
            scanner.startScan(scanCallback);
            onBleScanStart();
            handler.postDelayed(scanTimeout, SCAN_PERIOD);
        } else if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
            onBleScanStop();
        }
    }

    protected void stopScan() {
        startBleScan(false);
    }

    /** Drops every pending message and callback of the handler. */
    protected void resetState() {
        // This also drops a pending scanTimeout, so a running scan then no longer ends by itself.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * At least RECORD_LENGTH (15) bytes are needed because HeadsetInfo.setScanResult reads indices
     * up to 14; a result without a scan record never counts.
     */
    protected boolean isHeadsetScan(ScanResult result) {
        return result.getScanRecord() != null
                && result.getScanRecord().getBytes().length >= HeadsetInfo.RECORD_LENGTH;
    }

    public void onBleScanStart() {
    }

    public void onBleScanStop() {
    }

    public void onScanResult(List<ScanResult> scanResults) {
    }
}
