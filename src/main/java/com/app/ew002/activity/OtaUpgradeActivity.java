/*
 * Reads the firmware image from the assets in onCreate, then connects BleManager and reacts to its
 * three callbacks, each moved onto the UI thread. A connected link triggers sendImage, and each
 * sent image part adds to sentBytes and the progress text. Either a lost link or the answer to the
 * image end leads to backToScan. The earbud details arrive as serializable intent extras and are
 * shown only when present. onDestroy closes the link, so finishing by any path ends the GATT
 * connection.
 */
package com.app.ew002.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import earphone.upgrade.core.model.HeadsetInfo;
import earphone.upgrade.core.util.AppLog;
import earphone.upgrade.core.util.BleManager;

import com.huawei.cmh1c.oversea.R;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Upgrade screen. It shows the two earbuds it was handed, sends the firmware image from the
 * assets through BleManager, and when the headset answers the image end, or the link is lost
 * first, goes back to the scan screen in retry mode.
 */
public class OtaUpgradeActivity extends BaseActivity {
    private static final String IMAGE_FILE = "firmware.bin";

    private TextView progressText;
    private BleManager bleManager;
    /**
     * Stays empty if the asset cannot be opened; sendImage then sends only an image end with
     * length 0.
     */
    private byte[] image = new byte[0];
    /**
     * Sum of the part lengths confirmed written so far; the percentage is this over image.length.
     */
    private int sentBytes = 0;

    @Override
    protected void initViews() {
        progressText = findViewById(R.id.ota_progress);
        showHeadsetInfo(R.id.left_info, R.string.left_earbud, "device_left_info");
        showHeadsetInfo(R.id.right_info, R.string.right_earbud, "device_right_info");
    }

    private void showHeadsetInfo(int viewId, int sideId, String extra) {
        // A missing extra leaves that view with its layout text.
        HeadsetInfo info = (HeadsetInfo) getIntent().getSerializableExtra(extra);
        if (null != info) {
            TextView infoText = findViewById(viewId);
            infoText.setText(getString(R.string.earbud_info, getString(sideId),
                    HeadsetInfo.toVersionName(info.getVersion()), info.getBattery()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.log("OtaUpgradeActivity=============onCreate");
        setContentView(R.layout.activity_ota_upgrade);
        // The array is sized from available() and filled by readFully, which keeps reading until
        // the whole array is full or throws.
        try (InputStream in = getAssets().open(IMAGE_FILE)) {
            image = new byte[in.available()];
            new DataInputStream(in).readFully(image);
        } catch (IOException e) {
            e.printStackTrace();
        }
        bleManager = new BleManager();
        bleManager.setCallback(new BleManager.Callback() {
            @Override
            public void onConnectionStateChanged(final boolean connected) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.log("onConnectionStateChanged:" + connected);
                        if (connected) {
                            // The image is sent only after BleManager reports the notify
                            // descriptor written, because its writes are held back until then.
                            bleManager.sendImage(image);
                        } else {
                            backToScan();
                        }
                    }
                });
            }

            @Override
            public void onDataReceived(final byte[] data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Answer to the image end: item (1, 1, result) from byte 6.
                        if (data.length >= 9 && (data[5] & 0xff) == BleManager.COMMAND_IMAGE_END) {
                            AppLog.log("image end result = " + (data[8] & 0xff));
                            backToScan();
                        }
                    }
                });
            }

            @Override
            public void onDataSent(final byte[] data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The query packet that BleManager sends after connecting also arrives
                        // here, so only image parts count. Byte 7 is the part's item length. A
                        // 100-byte image goes as eight 12-byte parts and one 4-byte part, so the
                        // text reads 12%, 24% and so on up to 100%.
                        if ((data[5] & 0xff) == BleManager.COMMAND_IMAGE_PART) {
                            sentBytes += data[7] & 0xff;
                            progressText.setText(getString(R.string.ota_progress, sentBytes * 100 / image.length));
                        }
                    }
                });
            }
        });
        bleManager.connect();
    }

    /** Starts the scan screen in retry mode, so the user rescans and sees the new version. */
    private void backToScan() {
        // Both the end answer and a lost link can arrive; once finish has run, later calls start
        // no second scan screen.
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent(this, ScanBTDeviceActivity.class);
        intent.putExtra("is_ota_retry", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Closing also clears BleManager's queue, so parts not yet written are dropped.
        bleManager.close();
        super.onDestroy();
    }

    @Override
    protected void bindListeners() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing leads to onDestroy, which closes the link.
                finish();
            }
        });
    }
}
