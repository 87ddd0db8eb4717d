/*
 * Reaches the upgrade screen the way a user does, through the scan screen's dialogs, and reuses
 * the intent that screen started so the earbud extras are real. Each test then builds
 * OtaUpgradeActivity with that intent against HeadsetStandIn, which answers the link and collects
 * the image it receives. The tests check the return to the scan screen in retry mode, or the
 * close.
 */
package com.app.ew002.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.app.ew002.standin.HeadsetStandIn;
import com.huawei.cmh1c.oversea.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class OtaUpgradeActivityTest {
    private HeadsetStandIn headset;
    private Intent upgradeIntent;

    /** Goes the user's way: the scan screen's upgrade dialog and connect dialog confirmed. */
    @Before
    public void setUp() {
        headset = HeadsetStandIn.install();
        // Versions 130 and 131 are old enough for the scan screen to offer the upgrade at its
        // check about 6 s after launch.
        headset.advertise(true, 1, 80, -50, 130);
        headset.advertise(false, 1, 70, -50, 131);
        ScanBTDeviceActivity scan = ScanBTDeviceActivityTest.launch(null);
        ScanBTDeviceActivityTest.idleTo(6500);
        // The first confirm accepts the upgrade dialog; the second accepts the connect dialog that
        // it opens.
        ScanBTDeviceActivityTest.click(ScanBTDeviceActivityTest.openDialog(), R.id.hint_confirm);
        ScanBTDeviceActivityTest.click(ScanBTDeviceActivityTest.openDialog(), R.id.hint_confirm);
        upgradeIntent = shadowOf(scan).getNextStartedActivity();
    }

    private static void assertBackToScanInRetryMode(Activity ota) {
        Intent next = shadowOf(ota).getNextStartedActivity();
        assertEquals(ScanBTDeviceActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_ota_retry", false));
        assertTrue(ota.isFinishing());
    }

    @Test
    public void sendsWholeImageAndReturnsToScanOnceTheEndIsAnswered() throws IOException {
        // setup runs create, start and resume, and the whole exchange completes within it, so
        // progress is already 100% and the scan screen has already been started.
        OtaUpgradeActivity ota = Robolectric.buildActivity(OtaUpgradeActivity.class, upgradeIntent).setup().get();
        assertEquals("Left earbud: version 1.0.0.130, battery 80%",
                ((TextView) ota.findViewById(R.id.left_info)).getText().toString());
        assertEquals("Right earbud: version 1.0.0.131, battery 70%",
                ((TextView) ota.findViewById(R.id.right_info)).getText().toString());
        assertEquals("Sending the upgrade: 100%", ((TextView) ota.findViewById(R.id.ota_progress)).getText().toString());
        try (InputStream image = ota.getAssets().open("firmware.bin")) {
            // The headset must have received every asset byte in order, so no part was lost or
            // reordered in the queue.
            assertArrayEquals(image.readAllBytes(), headset.image.toByteArray());
        }
        assertBackToScanInRetryMode(ota);
    }

    @Test
    public void lostLinkBeforeTheAnswerReturnsToScan() {
        // Only create runs, so the looper is stepped by hand, one task at a time, until the first
        // image bytes reach the headset.
        OtaUpgradeActivity ota = Robolectric.buildActivity(OtaUpgradeActivity.class, upgradeIntent).create().get();
        while (headset.image.size() == 0) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // At that point the end has not been answered yet, so nothing has been started.
        assertNull(shadowOf(ota).peekNextStartedActivity());
        // The lost link alone, without an end answer, must return to the scan screen in retry
        // mode.
        headset.dropLink();
        assertBackToScanInRetryMode(ota);
    }

    @Test
    public void backCloses() {
        OtaUpgradeActivity ota = Robolectric.buildActivity(OtaUpgradeActivity.class, upgradeIntent).create().get();
        ota.findViewById(R.id.back_btn).performClick();
        assertTrue(ota.isFinishing());
    }
}
