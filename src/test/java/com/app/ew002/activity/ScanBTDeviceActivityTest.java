/*
 * Drives ScanBTDeviceActivity under Robolectric, with HeadsetStandIn supplying the advertisements.
 * Each test checks the screen's reactions by time since launch: the scan state, the visible views,
 * the notice and the dialog that opens. The static helpers are shared with OtaUpgradeActivityTest,
 * which uses them to reach the upgrade screen, and every launch resets the time they measure from.
 * The tests pin down these thresholds: battery 30 and RSSI -60 pass, 29 and -61 fail. Version 134
 * gets the upgrade dialog and 135 the latest notice.
 */
package com.app.ew002.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ew002.standin.HeadsetStandIn;
import com.app.ew002.views.ConnectDialog;
import com.app.ew002.views.HintDialog;
import com.app.ew002.views.RescanDialog;
import com.app.ew002.views.UpgradeDialog;
import com.huawei.cmh1c.oversea.R;

import earphone.upgrade.core.model.HeadsetInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScanBTDeviceActivityTest {
    private HeadsetStandIn headset;

    @Before
    public void setUp() {
        headset = HeadsetStandIn.install();
    }

    /**
     * Static so the helpers measure from the most recent launch; a second launch in one test moves
     * it.
     */
    private static long launchedAt;

    static ScanBTDeviceActivity launch(Intent intent) {
        launchedAt = SystemClock.uptimeMillis();
        return Robolectric.buildActivity(ScanBTDeviceActivity.class, intent).setup().get();
    }

    static void idle(int seconds) {
        // Zero seconds still runs every task already due, such as work posted by a click.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /**
     * Runs the clock to this many ms after the launch. A running loader animation makes the
     * clock jump about 1 s at the first idle after it starts, so the checks go by launch time.
     */
    static void idleTo(long ms) {
        // With a launch at 1000 ms and the clock now at 2700, idleTo(6500) advances 4800 ms; a
        // clock already past the target advances 0.
        ShadowLooper.idleMainLooper(Math.max(0, launchedAt + ms - SystemClock.uptimeMillis()), TimeUnit.MILLISECONDS);
    }

    static boolean scanning() {
        // True while any callback is registered with the adapter's LE scanner, which is where the
        // screen's scan ends up.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is considered; a dismissed one gives null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /** Advertises a pair in group 1 and runs the scan screen until the version check (6 s). */
    private ScanBTDeviceActivity checkPair(int leftBattery, int rightBattery, int leftRssi, int rightRssi, int version) {
        headset.advertise(true, 1, leftBattery, leftRssi, version);
        // The right earbud reports the version plus 5, so the texts the tests read show the left
        // earbud's version.
        headset.advertise(false, 1, rightBattery, rightRssi, version + 5);
        ScanBTDeviceActivity activity = launch(null);
        // 6.5 s is past the check made about 6 s after launch.
        idleTo(6500);
        return activity;
    }

    @Test
    public void plainLaunchScansInConnectingState() {
        ScanBTDeviceActivity activity = launch(null);
        // Right after launch, before any idling, the scan runs with its connecting text, its
        // loader animation and the animated light.
        assertTrue(scanning());
        assertTrue(activity.findViewById(R.id.connecting_device_text).isShown());
        assertFalse(activity.findViewById(R.id.start_scan_btn).isShown());
        assertTrue(activity.findViewById(R.id.scan_loading).getAnimation().hasStarted());
        ImageView light = activity.findViewById(R.id.light_image);
        assertTrue(((Animatable) light.getDrawable()).isRunning());
    }

    @Test
    public void pairsSameGroupStrongestFirstButNoNegativeGroup() {
        // The expected pair is group 3 (left -40, right -45). Group -1 is stronger but excluded,
        // and group 4's right at -41 does not pair with group 3's left.
        headset.advertise(true, -1, 80, -30, 136);
        headset.advertise(false, -1, 80, -31, 137);
        headset.advertise(true, 3, 80, -40, 150);
        headset.advertise(false, 4, 80, -41, 160);
        headset.advertise(false, 3, 80, -45, 170);
        headset.advertise(true, 4, 80, -50, 145);
        ScanBTDeviceActivity activity = launch(null);
        idle(6);
        assertEquals("Your earbuds have the latest version 1.0.0.150",
                ((TextView) activity.findViewById(R.id.latest_version)).getText().toString());
    }

    @Test
    public void markerCountsOnlyAtHexCharacter12() {
        headset.advertise(true, 1, 80, -40, 150);
        // Right earbud, group 1, but the marker starts one byte early.
        headset.advertise(new byte[] {14, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, (byte) 0x86, (byte) 0x85,
                0x53, 0x54, 0, 2, 1, 80, 0, (byte) 150}, -40);
        // With the shifted marker only the left earbud is counted, so the full scan ends without a
        // pair.
        ScanBTDeviceActivity activity = launch(null);
        // 11 s covers the 10 s SCAN_PERIOD.
        idle(11);
        assertFalse(activity.findViewById(R.id.latest_version).isShown());
        assertTrue(activity.findViewById(R.id.start_scan_btn).isShown());
    }

    @Test
    public void thresholdsPassAndCurrentVersionShowsStillNoticeFor5Seconds() {
        // Battery 30 and RSSI -60 are the lowest values that pass.
        ScanBTDeviceActivity activity = checkPair(30, 30, -60, -60, 135);
        assertNull(openDialog());
        TextView notice = activity.findViewById(R.id.latest_version);
        assertTrue(notice.isShown());
        assertEquals("Your earbuds have the latest version 1.0.0.135", notice.getText().toString());
        ImageView light = activity.findViewById(R.id.light_image);
        // Once the pair is found, the light is a still image.
        assertFalse(light.getDrawable() instanceof Animatable);
        // The notice appears at the 6 s check and stays about 5 s: still shown at 10.9 s, gone at
        // 11.1 s.
        idleTo(10900);
        assertTrue(notice.isShown());
        idleTo(11100);
        assertFalse(notice.isShown());
    }

    @Test
    public void lowBatteryHintRescans() {
        // Left battery 29 is one below the limit.
        ScanBTDeviceActivity activity = checkPair(29, 80, -50, -50, 140);
        Dialog hint = openDialog();
        assertEquals(activity.getString(R.string.headset_battery_low),
                ((TextView) hint.findViewById(R.id.hint_content)).getText().toString());
        assertTrue(hint.findViewById(R.id.hint_confirm).isShown());
        // The scan is stopped while the hint shows; confirm restarts it once the posted work runs
        // at idle(0).
        assertFalse(scanning());
        click(hint, R.id.hint_confirm);
        idle(0);
        assertTrue(scanning());
        assertTrue(activity.findViewById(R.id.connecting_device_text).isShown());
    }

    @Test
    public void weakSignalHintHasNoRescanAndCancelCloses() {
        // Right RSSI -61 is one below the limit; this hint offers only cancel, which closes the
        // screen.
        ScanBTDeviceActivity activity = checkPair(80, 80, -50, -61, 140);
        Dialog hint = openDialog();
        assertEquals(activity.getString(R.string.headset_rssi_low),
                ((TextView) hint.findViewById(R.id.hint_content)).getText().toString());
        assertFalse(hint.findViewById(R.id.hint_confirm).isShown());
        click(hint, R.id.hint_cancel);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyBatteryRescansAfterOneSecondWithoutHint() {
        // A battery of 0 gets no hint: the scan stops and restarts by itself about 1 s after the 6
        // s check.
        checkPair(80, 0, -50, -50, 140);
        assertNull(openDialog());
        assertFalse(scanning());
        idleTo(7100);
        assertTrue(scanning());
    }

    @Test
    public void olderVersionStopsScanAndLeadsToUpgradeScreen() {
        ScanBTDeviceActivity activity = checkPair(80, 80, -50, -50, 134);
        assertFalse(scanning());
        Dialog upgrade = openDialog();
        assertTrue(upgrade instanceof UpgradeDialog);
        assertTrue(((TextView) upgrade.findViewById(R.id.hint_content)).getText().toString().contains("1.0.0.134"));
        // The upgrade dialog has no timeout: 20 s later it still shows.
        idle(20);
        assertTrue(upgrade.isShowing());
        click(upgrade, R.id.hint_confirm);
        Dialog connect = openDialog();
        assertTrue(connect instanceof ConnectDialog);
        click(connect, R.id.hint_confirm);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtaUpgradeActivity.class.getName(), started.getComponent().getClassName());
        // The extras carry each side's HeadsetInfo: 134 for the left, and 139 for the right from
        // checkPair's offset.
        assertEquals(134, ((HeadsetInfo) started.getSerializableExtra("device_left_info")).getVersion());
        assertEquals(139, ((HeadsetInfo) started.getSerializableExtra("device_right_info")).getVersion());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upgradeCancelAndConnectCancelClose() {
        ScanBTDeviceActivity activity = checkPair(80, 80, -50, -50, 134);
        // Cancel on the upgrade dialog closes the screen.
        click(openDialog(), R.id.hint_cancel);
        assertTrue(activity.isFinishing());
        // A second launch reuses the same advertisements; launch resets launchedAt, so
        // idleTo(6500) counts from this launch.
        activity = launch(null);
        idleTo(6500);
        click(openDialog(), R.id.hint_confirm);
        // Cancel on the connect dialog also closes the screen and starts no upgrade.
        click(openDialog(), R.id.hint_cancel);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void scanWithoutPairShowsRescanScreenAndEveryThirdTheDialog() {
        // With no advertisements, every 10 s scan ends without a pair.
        ScanBTDeviceActivity activity = launch(null);
        for (int failure = 1; failure <= 3; failure++) {
            idle(10);
            assertFalse(scanning());
            assertTrue(activity.findViewById(R.id.start_scan_btn).isShown());
            assertTrue(activity.findViewById(R.id.rescan_layout).isShown());
            // Only the third failure also opens the RescanDialog.
            assertEquals(failure == 3, openDialog() instanceof RescanDialog);
            if (failure < 3) {
                // The scan button starts the next scan, which runs at idle(0).
                activity.findViewById(R.id.start_scan_btn).performClick();
                idle(0);
                assertTrue(scanning());
                assertTrue(activity.findViewById(R.id.connecting_device_text).isShown());
            }
        }
    }

    @Test
    public void bluetoothOffEndsTheScanAtOnce() {
        // Bluetooth off makes BaseActivity.startBleScan report a stop at once, so the scan button
        // shows without any wait.
        BluetoothAdapter.getDefaultAdapter().disable();
        ScanBTDeviceActivity activity = launch(null);
        assertFalse(scanning());
        assertTrue(activity.findViewById(R.id.start_scan_btn).isShown());
    }

    @Test
    public void retryLaunchShowsRescanDialogAndWaits() {
        headset.advertise(true, 1, 80, -50, 140);
        headset.advertise(false, 1, 80, -50, 140);
        // Retry mode opens the RescanDialog at once, even with a current pair advertised.
        ScanBTDeviceActivity activity = launch(new Intent().putExtra("is_ota_retry", true));
        assertTrue(openDialog() instanceof RescanDialog);
        // Confirming only dismisses it: after 15 s no scan has started, no notice shows, and the
        // scan button waits for the user.
        click(openDialog(), R.id.hint_confirm);
        idle(15);
        assertFalse(scanning());
        assertTrue(activity.findViewById(R.id.start_scan_btn).isShown());
        assertFalse(activity.findViewById(R.id.latest_version).isShown());
    }

    @Test
    public void backStopsScanAndCloses() {
        ScanBTDeviceActivity activity = launch(null);
        // Back stops the scan before the screen finishes.
        activity.findViewById(R.id.back_btn).performClick();
        assertFalse(scanning());
        assertTrue(activity.isFinishing());
    }
}
