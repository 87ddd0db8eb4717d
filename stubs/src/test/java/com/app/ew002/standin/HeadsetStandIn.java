/*
 * install hooks every GATT connection to the headset address into accept. accept builds the
 * service with its write and notify characteristics, wraps the app's callback and posts the
 * connection. Each write the app completes goes through answer, which reads the command at byte 5,
 * updates a side's state or the image buffer, and builds any reply with packet. That reply is
 * posted to the main looper and delivered as a notification. sendPacket pushes any packet the same
 * way over the latest link, so a connection must exist first, and replies arrive only once the
 * main looper is idled.
 */
package com.app.ew002.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import earphone.upgrade.core.util.BleManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for the earbuds (a device), over Robolectric's Bluetooth shadows. It turns the adapter
 * on, bonds an audio/video device that serves the earbuds' GATT service, answers the app's
 * packets from its own state, and advertises earbuds to BLE scans.
 */
public class HeadsetStandIn {
    public static final String ADDRESS = "00:11:22:33:44:00";

    /** Voice assistant states: 0 voice assistant, 1 play/pause, other off. */
    public int leftState;
    public int rightState;
    /** An earbud that is offline fails each setting for its side. */
    public boolean leftOnline = true;
    public boolean rightOnline = true;
    /** Bytes of the image parts received. */
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BluetoothGatt> gatts = new ArrayList<>();
    private int advertised;
    private Consumer<byte[]> link;

    public static HeadsetStandIn install() {
        HeadsetStandIn headset = new HeadsetStandIn();
        headset.adapter.enable();
        shadowOf(headset.adapter).setBondedDevices(new HashSet<>(List.of(headset.device)));
        shadowOf(headset.device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)));
        shadowOf(headset.device).setGattConnectionInterceptor(headset::accept);
        return headset;
    }

    /** Adds one earbud's advertisement to every later scan; left is side 1, right side 2. */
    public void advertise(boolean left, int group, int battery, int rssi, int version) {
        byte[] record = {14, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00, 0x01, (byte) 0x86, (byte) 0x85, 0x53, 0x54,
                (byte) (left ? 1 : 2), (byte) group, (byte) battery, (byte) (version >> 8), (byte) version};
        advertise(record, rssi);
    }

    /** Adds a raw advertisement from a new earbud address. */
    public void advertise(byte[] record, int rssi) {
        BluetoothDevice earbud = adapter.getRemoteDevice(String.format("00:11:22:33:55:%02X", ++advertised));
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, record));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(earbud, scanRecord, rssi, 0));
    }

    /** Drops the link: each open GATT connection and the system's connection state. */
    public void dropLink() {
        for (BluetoothGatt gatt : gatts) {
            shadowOf(gatt).notifyDisconnection(ADDRESS);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothProfile.STATE_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Sends one packet to the app over the latest link, as the earbuds' notification. */
    public void sendPacket(byte[] packet) {
        mainHandler.post(() -> link.accept(packet));
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(BleManager.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleManager.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleManager.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(BleManager.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = shadow.getGattCallback();
        Consumer<byte[]> toApp = packet -> {
            notify.setValue(packet);
            app.onCharacteristicChanged(gatt, notify, packet);
        };
        link = toApp;
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                byte[] answer = answer(characteristic.getValue());
                app.onCharacteristicWrite(gatt, characteristic, status);
                if (answer != null) {
                    mainHandler.post(() -> toApp.accept(answer));
                }
            }
        });
        gatts.add(gatt);
        mainHandler.post(() -> shadow.notifyConnection(ADDRESS));
    }

    /** Applies one packet from the app and returns the answer packet, or null for none. */
    private byte[] answer(byte[] packet) {
        int command = packet[5] & 0xff;
        if (command == BleManager.COMMAND_QUERY) {
            return packet(command, 1, 1, leftState, 2, 1, rightState);
        } else if (command == BleManager.COMMAND_SET) {
            if (packet[6] == 1 && leftOnline) {
                leftState = packet[8];
            } else if (packet[6] == 2 && rightOnline) {
                rightState = packet[8];
            }
            return packet(command, 1, 1, (leftOnline ? 2 : 0) | (rightOnline ? 1 : 0));
        } else if (command == BleManager.COMMAND_IMAGE_PART) {
            image.write(packet, 8, packet[7] & 0xff);
            return null;
        } else if (command == BleManager.COMMAND_IMAGE_END) {
            int length = ((packet[8] & 0xff) << 24) | ((packet[9] & 0xff) << 16)
                    | ((packet[10] & 0xff) << 8) | (packet[11] & 0xff);
            return packet(command, 1, 1, image.size() == length ? 1 : 0);
        }
        return null;
    }

    private static byte[] packet(int command, int... items) {
        byte[] packet = new byte[6 + items.length];
        packet[0] = (byte) 0xAA;
        packet[1] = (byte) ((packet.length - 3) >> 8);
        packet[2] = (byte) (packet.length - 3);
        packet[4] = 1;
        packet[5] = (byte) command;
        for (int i = 0; i < items.length; i++) {
            packet[6 + i] = (byte) items[i];
        }
        return packet;
    }
}
