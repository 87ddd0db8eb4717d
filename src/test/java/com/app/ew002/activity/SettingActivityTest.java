package com.app.ew002.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.widget.ToggleButton;

import com.app.ew002.application.Ew002Application;
import com.app.ew002.standin.HeadsetStandIn;
import com.huawei.cmh1c.oversea.R;

import earphone.upgrade.core.util.BleManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private HeadsetStandIn headset;

    @Before
    public void setUp() {
        headset = HeadsetStandIn.install();
    }

    private static SettingActivity launch() {
        // Setup runs the lifecycle through resume, and the tests check the toggle right after it,
        // so the query answer is already applied by the time it returns.
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private static ShadowBluetoothGatt gatt() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(HeadsetStandIn.ADDRESS);
        // Index 0 is the first GATT opened to the headset; in the BleManager test that is the
        // manager's own connection.
        return shadowOf(shadowOf(device).getBluetoothGatts().get(0));
    }

    @Test
    public void queryAnswerSetsAndEnablesToggle() {
        // State 1 is play/pause, so after the query answer the voice assistant toggle reads off.
        headset.leftState = 1;
        SettingActivity activity = launch();
        ToggleButton toggle = activity.findViewById(R.id.left_voice_assistant_toggle);
        assertFalse(toggle.isChecked());
        assertTrue(toggle.isEnabled());
        assertFalse(Ew002Application.getInstance().isLeftVoiceEnabled());
    }

    @Test
    public void queryAnswerEndingInATypeByteKeepsTheItemsBefore() {
        headset.leftState = 1;
        ToggleButton toggle = launch().findViewById(R.id.left_voice_assistant_toggle);
        // This packet is ten bytes, with length field 7 (10 minus 3) and command 0x20. It holds
        // the left item 1,1,0 (voice assistant), then a lone type byte 2 with no length or value.
        // The left item must still turn the toggle on.
        headset.sendPacket(new byte[] {(byte) 0xAA, 0, 7, 0, 1, 32, 1, 1, 0, 2});
        ShadowLooper.idleMainLooper();
        assertTrue(toggle.isChecked());
    }

    @Test
    public void flippingToggleSendsSettingAndStoresItOnlyWhenLeftIsSet() {
        ToggleButton toggle = launch().findViewById(R.id.left_voice_assistant_toggle);
        assertTrue(toggle.isChecked());
        headset.rightOnline = false;
        toggle.performClick();
        assertFalse(toggle.isEnabled());
        ShadowLooper.idleMainLooper();
        assertTrue(toggle.isEnabled());
        assertEquals(1, headset.leftState);
        assertFalse(Ew002Application.getInstance().isLeftVoiceEnabled());

        headset.leftOnline = false;
        toggle.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(toggle.isEnabled());
        assertEquals(1, headset.leftState);
        assertFalse(Ew002Application.getInstance().isLeftVoiceEnabled());
    }

    @Test
    public void bluetoothOffShowsOneButtonDialogThatCloses() {
        SettingActivity activity = launch();
        BluetoothAdapter.getDefaultAdapter().disable();
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        ShadowLooper.idleMainLooper();
        Dialog dialog = ScanBTDeviceActivityTest.openDialog();
        // A hidden hint_cancel leaves confirm as the only button.
        assertFalse(dialog.findViewById(R.id.hint_cancel).isShown());
        ScanBTDeviceActivityTest.click(dialog, R.id.hint_confirm);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void headsetDisconnectShowsDialogButOtherDevicesAreIgnored() {
        SettingActivity activity = launch();
        // This device is not the headset, so its disconnect broadcast must raise no dialog.
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:66:00");
        shadowOf(other).setName("Other speaker");
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothProfile.STATE_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        ShadowLooper.idleMainLooper();
        assertNull(ScanBTDeviceActivityTest.openDialog());
        // This ends the GATT connections and broadcasts the headset's own disconnect, so the
        // dialog appears.
        headset.dropLink();
        ShadowLooper.idleMainLooper();
        assertFalse(((ToggleButton) activity.findViewById(R.id.left_voice_assistant_toggle)).isEnabled());
        ScanBTDeviceActivityTest.click(ScanBTDeviceActivityTest.openDialog(), R.id.hint_confirm);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backCloses() {
        SettingActivity activity = launch();
        activity.findViewById(R.id.back_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void toHexStringIsColonSeparatedLowerCase() {
        assertEquals("0a:ff:00", SettingActivity.toHexString(new byte[] {0x0a, (byte) 0xff, 0}));
        assertEquals("", SettingActivity.toHexString(null));
    }

    @Test
    public void bleManagerReportsNoDeviceAndWritesOneAtATime() {
        List<String> events = new ArrayList<>();
        BleManager manager = new BleManager();
        manager.setCallback(new BleManager.Callback() {
            @Override
            public void onConnectionStateChanged(boolean connected) {
                events.add("connected " + connected);
            }

            @Override
            public void onDataReceived(byte[] data) {
                events.add("received " + SettingActivity.toHexString(data));
            }

            @Override
            public void onDataSent(byte[] data) {
                events.add("sent " + SettingActivity.toHexString(data));
            }
        });
        BluetoothAdapter.getDefaultAdapter().disable();
        // With the adapter off, connect reports false at once, without any looper idling.
        manager.connect();
        assertEquals(List.of("connected false"), events);

        BluetoothAdapter.getDefaultAdapter().enable();
        events.clear();
        manager.connect();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("connected true", "sent aa:00:03:00:01:20",
                "received aa:00:09:00:01:20:01:01:00:02:01:00"), events);

        ShadowBluetoothGatt gatt = gatt();
        BluetoothGattCallback standIn = gatt.getGattCallback();
        List<Runnable> held = new ArrayList<>();
        // This callback holds each write completion, so the test decides when the manager sees a
        // write finish; standIn, when run later, still answers.
        gatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                held.add(() -> standIn.onCharacteristicWrite(g, c, status));
            }
        });
        events.clear();
        manager.sendVoiceSetting(false, true);
        manager.sendVoiceSetting(true, true);
        // Two settings were queued, but only the first, ending in 01, is on the wire. The manager
        // waits for a write's callback before sending the next.
        assertEquals("aa:00:06:00:01:1f:01:01:01", SettingActivity.toHexString(gatt.getLatestWrittenBytes()));
        // Completing the first write reports it as sent and releases the second. The set answer
        // this posts is not delivered, because the looper is not idled.
        held.remove(0).run();
        assertEquals(List.of("sent aa:00:06:00:01:1f:01:01:01"), events);
        assertEquals("aa:00:06:00:01:1f:01:01:00", SettingActivity.toHexString(gatt.getLatestWrittenBytes()));
    }
}
