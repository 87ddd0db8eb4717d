/*
 * Runs a scan-then-pair flow for a pair of earbuds before it offers a firmware upgrade. Handler
 * messages start the BLE scan. Each batch of results is filtered in onScanResult and kept by
 * lowercased device address. While the scan runs and nothing is paired, MSG_FIND_HEADSET repeats
 * every five seconds, and it also fires once when the scan stops unpaired. Each time, it empties
 * that map into left and right candidates and looks for a left and right sharing a non-negative
 * group id. One second after a match, tryUpgrade checks battery, signal and version, then either
 * shows the current version or opens the upgrade dialogs that lead to OtaUpgradeActivity. The
 * screen switches between a connecting state and a rescan state, and each state starts its own
 * animations and stops the other's.
 */
package com.app.ew002.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import earphone.upgrade.core.model.HeadsetInfo;
import earphone.upgrade.core.util.AppLog;
import earphone.upgrade.core.util.BtUtil;
import earphone.upgrade.core.util.SignalComparator;

import com.app.ew002.views.ConnectDialog;
import com.app.ew002.views.HintDialog;
import com.app.ew002.views.RescanDialog;
import com.app.ew002.views.UpgradeDialog;
import com.huawei.cmh1c.oversea.R;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ScanBTDeviceActivity extends BaseActivity {
    /**
     * Message ids handled in handleMessage; they only need to differ from one another.
     */
    private static final int MSG_START_SCAN = 32;
    private static final int MSG_FIND_HEADSET = 15;
    private static final int MSG_VERSION_CHECKED = 37;
    private static final int MSG_DISMISS_LATEST_VERSION = 40;
    /**
     * Gap between pairing attempts while a scan is still running, and how long the version notice
     * stays on screen.
     */
    private static final long DELAY_FIND_HEADSET_TIME = 5000;
    private static final long DELAY_DISMISS_LATEST_VERSION_TIME = 5000;

    /**
     * Lowest version treated as current; tryUpgrade compares the lower of the two earbud versions
     * against it.
     */
    private static final int MIN_VERSION = 135;

    /**
     * Advertisements gathered since the last pairing attempt. The lowercased address is the key,
     * so repeated records from one earbud replace each other instead of piling up. The map is
     * cleared on every scan start and every pairing attempt.
     */
    private final Map<String, ScanResult> scanResultMap = new HashMap<>();

    private UpgradeDialog upgradeDialog;
    private ConnectDialog connectDialog;
    private View scanningLayout;
    private View rescanLayout;
    private Button startScanButton;
    private GifDrawable rescanGif;
    private GifDrawable lightGif;
    private GifImageView lightImage;
    private RotateAnimation rotateAnimation;
    private ImageView scanLoading;
    private TextView latestVersionText;
    private View connectingText;

    /**
     * versionChecked becomes true once tryUpgrade accepts the version, and from then on
     * pairHeadset, tryUpgrade and onScanResult return early. scanning follows the scan start and
     * stop callbacks. headsetPaired is set when a matching pair is found and cleared on a zero
     * battery reading or a requested rescan.
     */
    private boolean versionChecked = false;
    private boolean scanning = false;
    private boolean headsetPaired = false;

    /**
     * The matched earbuds of the current pair; both are null until pairHeadset finds a match, and
     * both are passed to the upgrade screen.
     */
    private HeadsetInfo leftInfo;
    private HeadsetInfo rightInfo;

    private final SignalComparator signalComparator = new SignalComparator();
    /**
     * Read from the "is_ota_retry" extra; when true, the screen opens in the rescan state with a
     * dialog instead of scanning at once.
     */
    private boolean isOtaRetry = false;

    /**
     * Counts scans in a row that ended without a pair. Trace: failures one and two raise it to 1
     * and 2 and only show the rescan state. Failure three finds 2, which is not below the maximum
     * of 2, so it resets to 0 and also shows the rescan dialog.
     */
    private int currentRetryCount = 0;
    private static final int RETRY_COUNTER_MAX = 2;

    @Override
    protected void initViews() {
        scanningLayout = findViewById(R.id.scanning_layout);
        rescanLayout = findViewById(R.id.rescan_layout);
        startScanButton = findViewById(R.id.start_scan_btn);

        scanLoading = findViewById(R.id.scan_loading);
        latestVersionText = findViewById(R.id.latest_version);
        connectingText = findViewById(R.id.connecting_device_text);

        lightImage = findViewById(R.id.light_image);
        // A load failure is only printed and the field stays null; every later use of the GIF
        // checks for null first.
        try {
            lightGif = new GifDrawable(getResources(), R.drawable.light);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null != lightGif) {
            lightImage.setImageDrawable(lightGif);
            lightGif.a(1000);
        }

        GifImageView rescanImage = findViewById(R.id.rescan_GifImageView);
        try {
            rescanGif = new GifDrawable(getResources(), R.drawable.img9);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null != rescanGif) {
            rescanImage.setImageDrawable(rescanGif);
            rescanGif.a(1000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.log("ScanBTDeviceActivity=============onCreate");

        Intent intent = getIntent();
        // The fallback is the field's initial false, so a missing extra means a normal scan.
        isOtaRetry = intent.getBooleanExtra("is_ota_retry", isOtaRetry);

        setContentView(R.layout.activity_scan_bt_device);
        if (!isOtaRetry) {
            // This only posts MSG_START_SCAN; the scan begins when the handler processes that
            // message.
            startScan();
        } else {
            //显示弹窗，提示用户重新扫描
            showRescanDialog();
            //显示重新扫描界面
            showRescanState();
        }
    }

    @Override
    protected void onDestroy() {
        AppLog.log("ScanBTDeviceActivity=============onDestroy");
        super.onDestroy();
    }

    /**
     * 绑定页面事件Listener
     */
    @Override
    protected void bindListeners() {
        startScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });

        // 返回按钮事件
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopScan();
                finish();
            }
        });
    }

    /**
     * Switches to the connecting state and schedules the first pairing attempt five seconds out.
     * Removing any pending attempt first keeps only one queued if the scan restarts.
     */
    @Override
    public void onBleScanStart() {
        super.onBleScanStart();
        AppLog.log("onBleScanStart====================================");
        scanning = true;
        showConnectingState();
        handler.removeMessages(MSG_FIND_HEADSET);
        handler.sendEmptyMessageDelayed(MSG_FIND_HEADSET, DELAY_FIND_HEADSET_TIME);
    }

    /**
     * If no pair was found, makes one immediate final attempt. Since scanning is now false,
     * handleMessage turns a failed attempt into the rescan state instead of scheduling another.
     */
    @Override
    public void onBleScanStop() {
        super.onBleScanStop();
        AppLog.log("onBleScanStop====================================");
        scanning = false;
        if (!headsetPaired) {
            handler.removeMessages(MSG_FIND_HEADSET);
            handler.sendEmptyMessage(MSG_FIND_HEADSET);
        }
    }

    /**
     * 显示连接弹窗，确认后跳转到ota升级页面
     */
    private void showConnectDialog() {
        // Confirm passes whichever earbud infos are non-null as extras and replaces this screen
        // with the upgrade screen; cancel just closes this screen.
        connectDialog = new ConnectDialog(this);
        connectDialog.setListener(new ConnectDialog.Listener() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(ScanBTDeviceActivity.this, OtaUpgradeActivity.class);
                if (null != rightInfo) {
                    intent.putExtra("device_right_info", rightInfo);
                }
                if (null != leftInfo) {
                    intent.putExtra("device_left_info", leftInfo);
                }
                startActivity(intent);
                //已经进入ota升级页面，结束当前页面
                finish();
            }

            @Override
            public void cancel() {
                finish();
            }
        });
        connectDialog.show();
    }

    /**
     * 显示重新扫描界面
     */
    private void showRescanState() {
        // Each change is guarded by a null check and a current-visibility check, so a view that
        // was not found is skipped.
        if (scanningLayout != null && scanningLayout.getVisibility() != View.GONE) {
            scanningLayout.setVisibility(View.GONE);
        }

        if (rescanLayout != null && rescanLayout.getVisibility() != View.VISIBLE) {
            rescanLayout.setVisibility(View.VISIBLE);
        }

        if (startScanButton != null) {
            if (startScanButton.getVisibility() != View.VISIBLE) {
                startScanButton.setVisibility(View.VISIBLE);
            }
            startScanButton.setText(getResources().getString(R.string.rescan_device));
        }

        if (connectingText != null && connectingText.getVisibility() != View.GONE) {
            connectingText.setVisibility(View.GONE);
        }

        cancelLoadingAnimation();

        //停止执行灯光闪烁动画
        stopLightAnimation();

        //开始执行重新扫描按钮动画
        startRescanAnimation();
    }

    private void showConnectingState() {
        if (scanningLayout != null && scanningLayout.getVisibility() != View.VISIBLE) {
            scanningLayout.setVisibility(View.VISIBLE);
        }

        if (rescanLayout != null && rescanLayout.getVisibility() != View.GONE) {
            rescanLayout.setVisibility(View.GONE);
        }

        //隐藏“重新扫描”按钮，显示“正在连接蓝牙”提示
        if (startScanButton != null && startScanButton.getVisibility() != View.GONE) {
            startScanButton.setVisibility(View.GONE);
        }
        if (connectingText != null && connectingText.getVisibility() != View.VISIBLE) {
            connectingText.setVisibility(View.VISIBLE);
        }
        // The label is changed even though the button is now hidden; showRescanState sets the
        // rescan label again when the button reappears.
        if (startScanButton != null) {
            startScanButton.setText(getResources().getString(R.string.connecting_device));
        }

        //让正在连接图旋转起来
        startLoadingAnimation();

        //开始执行灯光闪烁动画
        startLightAnimation();

        //停止执行重新扫描按钮动画
        stopRescanAnimation();
    }

    /**
     * 开始执行灯光闪烁动画
     */
    private void startLightAnimation() {
        if (null != lightGif && !lightGif.isRunning()) {
            lightGif.start();
        }
    }

    /**
     * 让正在连接中的图标旋转起来
     */
    private void startLoadingAnimation() {
        // Built once and reused: a full turn every 1000 ms around the view's centre, repeating
        // forever at constant speed because of the linear interpolator.
        if (rotateAnimation == null) {
            rotateAnimation = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(1000);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setInterpolator(new LinearInterpolator());
        }

        scanLoading.startAnimation(rotateAnimation);
    }

    private void startRescanAnimation() {
        if (null != rescanGif && !rescanGif.isRunning()) {
            rescanGif.start();
        }
    }

    /**
     * 停止执行灯光闪烁动画
     */
    private void stopLightAnimation() {
        if (null != lightGif && lightGif.isRunning()) {
            lightGif.stop();
        }
    }

    private void cancelLoadingAnimation() {
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
        }
    }

    private void stopRescanAnimation() {
        if (null != rescanGif && rescanGif.isRunning()) {
            rescanGif.stop();
        }
    }

    /**
     * Hides the scan button and connecting text, and stops the light GIF before swapping in a
     * still image. It then shows the formatted version and schedules MSG_DISMISS_LATEST_VERSION to
     * hide the notice five seconds later.
     */
    private void showLatestVersion(int version) {
        if (null != startScanButton && startScanButton.getVisibility() != View.GONE) {
            startScanButton.setVisibility(View.GONE);
        }
        if (null != connectingText && connectingText.getVisibility() != View.GONE) {
            connectingText.setVisibility(View.GONE);
        }

        if (lightGif != null) {
            lightGif.stop();
        }
        if (lightImage != null) {
            lightImage.setImageDrawable(getDrawable(R.drawable.light_img));
        }
        String versionString = HeadsetInfo.toVersionName(version);
        String versionNotice = String.format(getString(R.string.update_status_no),
                versionString);
        // The text is only set while the notice is hidden. A second call within the five seconds
        // keeps the old text but still restarts the dismiss timer.
        if (latestVersionText != null && latestVersionText.getVisibility() != View.VISIBLE) {
            latestVersionText.setText(versionNotice);
            latestVersionText.setVisibility(View.VISIBLE);
        }
        handler.removeMessages(MSG_DISMISS_LATEST_VERSION);
        handler.sendEmptyMessageDelayed(MSG_DISMISS_LATEST_VERSION, DELAY_DISMISS_LATEST_VERSION_TIME);
    }

    /**
     * @param scanResults 扫描的原始蓝牙列表
     *                    过滤出来ew002耳机的蓝牙列表，缓存在一个map中
     */
    private void filterScanResults(List<ScanResult> scanResults) {
        // A null list is ignored, and null entries or entries without a scan record are skipped.
        if (null == scanResults) {
            return;
        }
        for (int i = 0; i < scanResults.size(); i++) {
            if (scanResults.get(i) == null) {
                continue;
            }
            if (scanResults.get(i).getScanRecord() == null) {
                continue;
            }
            String hexString = BtUtil.toHexString(scanResults.get(i).getScanRecord().getBytes());
            if (hexString.contains("86855354")) {
                // The marker must sit at characters 12 to 19 of the hex string, not merely appear
                // somewhere in it.
                String subString = hexString.substring(12, 20);
                // 校验广播数据
                if (subString.equals("86855354")) {
                    // A later record from the same address overwrites the earlier one, so only the
                    // newest reading per earbud is kept.
                    scanResultMap.put(scanResults.get(i).getDevice().getAddress().toLowerCase(), scanResults.get(i));
                }
            } else if (hexString.contains("86855354")) {
                String subString = hexString.substring(12, 20);
                // 校验广播数据
                if (subString.equals("86855354")) {
                    scanResultMap.put(scanResults.get(i).getDevice().getAddress().toLowerCase(), scanResults.get(i));
                }
            }
        }
    }

    /**
     * Confirm moves on to the connect dialog, which then opens the upgrade screen; cancel closes
     * this screen.
     */
    private void showUpgradeDialog(int version) {
        upgradeDialog = new UpgradeDialog(this);
        upgradeDialog.setVersion(version);
        upgradeDialog.setListener(new UpgradeDialog.Listener() {
            @Override
            public void onConfirm() {
                showConnectDialog();
            }

            @Override
            public void cancel() {
                finish();
            }
        });
        upgradeDialog.show();
    }

    /**
     * 检查蓝牙配对成功，左右耳的电量，信号是否满足升级的范围
     *
     * @return true，满足条件， false 不满足条件
     */
    private boolean checkHeadsetReady() {
        // Both batteries must be at least 30 and both RSSI values at least -60 to pass. Example:
        // 50 and 40 at -65 fails with the low-signal hint and no rescan button; 20 and 80 fails
        // with the low-battery hint and a rescan button. A battery at 0 or below drops the pair
        // silently and rescans after 1000 ms. With either side missing it returns true; its only
        // caller, tryUpgrade, checks for both sides first.
        if (stopped) {
            return false;
        }

        boolean found = true;
        String reason = null;
        boolean displayRescanButton = true;
        if (leftInfo == null || null == rightInfo) {
            return true;
        }
        if (leftInfo.getBattery() >= 30 && rightInfo.getBattery() >= 30) {
            if (leftInfo.getRssi() < -60 || rightInfo.getRssi() < -60) {
                found = false;
                reason = getString(R.string.headset_rssi_low);
                displayRescanButton = false;
            }
        } else {
            found = false;
            reason = getString(R.string.headset_battery_low);
            displayRescanButton = true;
            if (leftInfo.getBattery() <= 0 || rightInfo.getBattery() <= 0) {
                scanResultMap.clear();
                leftInfo = null;
                rightInfo = null;

                headsetPaired = false;
                handler.removeMessages(MSG_START_SCAN);
                //隔1000ms之后，发送搜索蓝牙信息
                handler.sendEmptyMessageDelayed(MSG_START_SCAN, 1000);
                return false;
            }
        }
        // Confirm discards the pair and rescans at once; cancel closes the screen.
        if (!found && !BtUtil.isEmpty(reason)) {
            final HintDialog dialog = new HintDialog(this);
            dialog.setContent(reason, getString(R.string.rescan),
                    getString(R.string.cancel_upgrade));
            if (displayRescanButton) {
                dialog.setRescanVisible();
            }
            dialog.setListener(new HintDialog.Listener() {
                @Override
                public void onConfirm() {
                    scanResultMap.clear();
                    leftInfo = null;
                    rightInfo = null;

                    headsetPaired = false;
                    handler.removeMessages(MSG_START_SCAN);
                    handler.sendEmptyMessage(MSG_START_SCAN);
                }

                @Override
                public void cancel() {
                    finish();
                }
            });
            dialog.show();
        }
        return found;
    }

    /**
     * Removing any queued start first means repeated calls yield one scan start per handler pass.
     */
    private void startScan() {
        handler.removeMessages(MSG_START_SCAN);
        handler.sendEmptyMessage(MSG_START_SCAN);
    }

    /**
     * 判断连接的耳机版本是否满足需求
     *
     * @return true: 满足要求 false:不满足要求
     */
    private boolean tryUpgrade() {
        // After a successful check this reports true without checking again, so a later call
        // cannot reopen the dialogs.
        if (versionChecked) {
            return true;
        }
        if (leftInfo == null || null == rightInfo) {
            return false;
        }

        if (!checkHeadsetReady()) { //检测耳机的电量和信号是否正常
            return false;
        }
        // The older earbud decides: versions 135 and 140 give 135, which passes the minimum, while
        // 134 and 200 give 134 and lead to the upgrade dialog.
        int version = leftInfo.getVersion();
        if (version > rightInfo.getVersion()) {
            version = rightInfo.getVersion();
        }
        if (version >= MIN_VERSION) {
            versionChecked = true;
            showLatestVersion(version);
        } else {
            versionChecked = false;
            // Scanning stops before the upgrade dialog; versionChecked stays false, so a later
            // pairing would run the check again.
            stopScan();
            resetState();
            showUpgradeDialog(version);
        }
        return true;
    }

    /**
     * description:判断左右耳机连接状态
     *
     * @return true 左右耳机连接成功，false 左右耳机未连接成功
     */
    private boolean pairHeadset() {
        // Returns early once the version is checked or a pair is already held. Otherwise it
        // snapshots and clears the collected results, so each attempt sees only advertisements
        // gathered since the previous one.
        if (stopped) {
            return false;
        }
        if (versionChecked) {
            return true;
        }

        if (headsetPaired) {
            return headsetPaired;
        }

        List<HeadsetInfo> leftInfos = new ArrayList<>();
        List<HeadsetInfo> rightInfos = new ArrayList<>();

        AppLog.log("pairHeadset -------------------------scanResultMap.size = " + scanResultMap.size());

        List<ScanResult> scanResults = new ArrayList<>(scanResultMap.values());
        scanResultMap.clear();
        // The order set by signalComparator decides which candidates are tried first, so it
        // determines which pair wins when several match.
        Collections.sort(scanResults, signalComparator);
        HeadsetInfo info;
        for (int i = 0; i < scanResults.size(); i++) {
            if (isHeadsetScan(scanResults.get(i))) {
                info = new HeadsetInfo();
                info.setScanResult(scanResults.get(i));
                if (info.isLeft()) {
                    leftInfos.add(info);
                } else {
                    rightInfos.add(info);
                }
            }
        }
        // Reset before matching, so an attempt that finds nothing leaves both null and tryUpgrade
        // returns false.
        leftInfo = null;
        rightInfo = null;
        if (leftInfos.size() > 0 && rightInfos.size() > 0) {
            for (int i = 0; i < leftInfos.size(); i++) {
                for (int j = 0; j < rightInfos.size(); j++) {
                    // Takes the first left in sorted order, then the first right with the same
                    // group id. Example: left ids 3 and 5 against right ids 5 and 3 pair left 3
                    // with right 3. A negative id never matches, even against another negative id.
                    if (leftInfos.get(i).getGroupId() == rightInfos.get(j).getGroupId() && leftInfos.get(i).getGroupId() >= 0) {
                        leftInfo = leftInfos.get(i);
                        rightInfo = rightInfos.get(j);
                        headsetPaired = true;
                        break;
                    }
                }
                if (headsetPaired) {
                    break;
                }
            }
        }
        // On a match, the pending find message is cancelled and the scan stops. onBleScanStop then
        // skips its final attempt because headsetPaired is true, and the version check runs one
        // second later.
        if (headsetPaired) {
            handler.removeMessages(MSG_FIND_HEADSET);
            stopScan();

            handler.removeMessages(MSG_VERSION_CHECKED);
            handler.sendEmptyMessageDelayed(MSG_VERSION_CHECKED, 1000);
        }

        return headsetPaired;
    }

    private void showRescanDialog() {
        RescanDialog rescanDialog = new RescanDialog(this);
        rescanDialog.show();
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // The stopped flag turns every message into a no-op.
        if (stopped) {
            return;
        }
        switch (msg.what) {
            case MSG_START_SCAN:
                // Clearing first keeps results from an earlier scan from taking part in this
                // scan's pairing.
                scanResultMap.clear();
                startBleScan(true);
                break;
            case MSG_FIND_HEADSET:
                pairHeadset();
                // While the scan is running, a failed attempt schedules the next one. After the
                // scan has ended, a failure moves to the rescan state through the retry counter. A
                // success does nothing here because pairHeadset already queued the version check.
                if (!headsetPaired && scanning) {
                    //尚未配对成功，继续查找
                    handler.removeMessages(MSG_FIND_HEADSET);
                    //隔5s之后，再次查找
                    handler.sendEmptyMessageDelayed(MSG_FIND_HEADSET, DELAY_FIND_HEADSET_TIME);
                } else if (!scanning && !headsetPaired) {

                    if (currentRetryCount < RETRY_COUNTER_MAX) {
                        currentRetryCount++;
                        showRescanState();
                    } else {
                        currentRetryCount = 0;
                        showRescanState();
                        showRescanDialog();
                    }
                }
                break;
            case MSG_VERSION_CHECKED:
                tryUpgrade();
                break;
            case MSG_DISMISS_LATEST_VERSION:
                if (latestVersionText != null && latestVersionText.getVisibility() != View.GONE) {
                    latestVersionText.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onScanResult(List<ScanResult> scanResults) {
        super.onScanResult(scanResults);
        if (stopped) {
            return;
        }
        if (null == scanResults) {
            return;
        }
        // Once the version is accepted, new results are ignored.
        if (versionChecked) {
            return;
        }
        // If no full pair is held, or a held earbud reads zero battery, headsetPaired is cleared
        // so the next attempt searches again.
        if (leftInfo == null || null == rightInfo || leftInfo.getBattery() <= 0 || rightInfo.getBattery() <= 0) {
            headsetPaired = false;
        }

        filterScanResults(scanResults);
    }
}
