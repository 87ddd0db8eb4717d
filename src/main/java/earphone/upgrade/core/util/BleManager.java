/*
 * Walks one connection through fixed steps. connect opens GATT, and a connected state starts
 * service discovery. Discovery writes the client configuration descriptor to enable notifications.
 * That write's completion caches the write characteristic, reports connected and queues a query.
 * Callers queue packets with send: writeNext hands one to GATT, and onCharacteristicWrite reports
 * it sent and starts the next. Notifications are passed on raw through onDataReceived. The queue,
 * the in-flight packet and the write characteristic are used under the instance lock, because both
 * GATT callbacks and callers reach them. setCallback must run before connect, since every path
 * calls the callback.
 */
package earphone.upgrade.core.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.app.ew002.application.Ew002Application;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

/**
 * GATT link to the bonded earbuds. Packets: [0] 0xAA, [1-2] count of the bytes after byte 2,
 * [3] 0x00, [4] 0x01, [5] command id, then items of type, length and value. Writes go one at a
 * time, the next when the previous completes.
 */
public class BleManager {
    public interface Callback {
        void onConnectionStateChanged(boolean connected);

        void onDataReceived(byte[] data);

        void onDataSent(byte[] data);
    }

    public static final UUID SERVICE_UUID = UUID.fromString("a9e90000-7c4e-4b5f-9c3d-1a2b3c4d5e6f");
    public static final UUID WRITE_UUID = UUID.fromString("a9e90001-7c4e-4b5f-9c3d-1a2b3c4d5e6f");
    public static final UUID NOTIFY_UUID = UUID.fromString("a9e90002-7c4e-4b5f-9c3d-1a2b3c4d5e6f");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int COMMAND_SET = 31;
    public static final int COMMAND_QUERY = 32;
    public static final int COMMAND_IMAGE_PART = 40;
    public static final int COMMAND_IMAGE_END = 41;
    /**
     * Image bytes per part packet; the part's length fits in the one-byte item length.
     */
    private static final int IMAGE_PART_SIZE = 12;

    /**
     * Packets waiting their turn; send fills it even before the link is ready.
     */
    private final Queue<byte[]> pending = new ArrayDeque<>();
    /**
     * The packet handed to GATT and not yet confirmed; null means the next packet may go.
     */
    private byte[] inFlight;
    private BluetoothGatt gatt;
    /**
     * Null until the descriptor write completes and again after reset; while null, every queued
     * packet is held back.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private Callback callback;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else {
                // Every state other than connected counts as a lost link, and queued packets are
                // dropped before the callback hears of it.
                reset();
                callback.onConnectionStateChanged(false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCharacteristic notify = gatt.getService(SERVICE_UUID).getCharacteristic(NOTIFY_UUID);
            // Both the local enable and the descriptor write are needed for the remote side to
            // deliver notifications.
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CONFIG_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (BleManager.this) {
                writeCharacteristic = gatt.getService(SERVICE_UUID).getCharacteristic(WRITE_UUID);
            }
            callback.onConnectionStateChanged(true);
            // Every new link begins with a query packet that carries no items.
            send(COMMAND_QUERY);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] sent;
            synchronized (BleManager.this) {
                // The slot is freed before writeNext, which would otherwise see a write still in
                // flight and stop.
                sent = inFlight;
                inFlight = null;
            }
            callback.onDataSent(sent);
            writeNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            callback.onDataReceived(characteristic.getValue());
        }
    };

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Opens GATT to the bonded audio/video device; none, or Bluetooth off, reports not connected. */
    public void connect() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            // Uses the first bonded device of the audio/video major class that the set yields;
            // other bonded devices are skipped.
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                BluetoothClass bluetoothClass = device.getBluetoothClass();
                if (bluetoothClass != null
                        && bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO) {
                    // With autoConnect false, the connection is attempted now rather than whenever
                    // the device becomes available.
                    gatt = device.connectGatt(Ew002Application.getInstance(), false, gattCallback);
                    return;
                }
            }
        }
        callback.onConnectionStateChanged(false);
    }

    public void close() {
        if (gatt != null) {
            // Neither close nor reset calls the callback, so closing reports no lost link of its
            // own.
            gatt.close();
            gatt = null;
        }
        reset();
    }

    public void sendVoiceSetting(boolean enabled, boolean left) {
        // One item: type 1 for the left earbud or 2 for the right, length 1, value 0 when enabled
        // and 1 when disabled.
        send(COMMAND_SET, (byte) (left ? 1 : 2), (byte) 1, (byte) (enabled ? 0 : 1));
    }

    /** Sends the image in parts of at most IMAGE_PART_SIZE bytes, then its end with the length. */
    public void sendImage(byte[] image) {
        // A 30-byte image goes as parts of 12, 12 and 6 bytes; each part is the item type 1, its
        // length, then the bytes.
        for (int offset = 0; offset < image.length; offset += IMAGE_PART_SIZE) {
            int partLength = Math.min(IMAGE_PART_SIZE, image.length - offset);
            byte[] item = new byte[partLength + 2];
            item[0] = 1;
            item[1] = (byte) partLength;
            System.arraycopy(image, offset, item, 2, partLength);
            send(COMMAND_IMAGE_PART, item);
        }
        // The end item carries the total as four big-endian bytes: 30 gives 00 00 00 1E. An empty
        // image sends only this end, with length 0.
        int length = image.length;
        send(COMMAND_IMAGE_END, (byte) 1, (byte) 4,
                (byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length);
    }

    private void send(int command, byte... items) {
        byte[] packet = new byte[6 + items.length];
        packet[0] = (byte) 0xAA;
        // Bytes 1-2 count everything after byte 2. A query with no items is 6 bytes and counts 3;
        // a 12-byte part makes a 20-byte packet and counts 17. Byte 3 stays 0 from the new array.
        packet[1] = (byte) ((packet.length - 3) >>> 8);
        packet[2] = (byte) (packet.length - 3);
        packet[4] = 1;
        packet[5] = (byte) command;
        System.arraycopy(items, 0, packet, 6, items.length);
        synchronized (this) {
            pending.add(packet);
        }
        // Writes now only if the link is ready and free; otherwise the packet waits for the next
        // write completion.
        writeNext();
    }

    private synchronized void writeNext() {
        // One write at a time, none before the characteristic is known, and nothing to do on an
        // empty queue.
        if (inFlight != null || writeCharacteristic == null || pending.isEmpty()) {
            return;
        }
        inFlight = pending.poll();
        writeCharacteristic.setValue(inFlight);
        gatt.writeCharacteristic(writeCharacteristic);
    }

    private synchronized void reset() {
        // Clearing writeCharacteristic keeps later sends queued until a new link completes its
        // descriptor write.
        pending.clear();
        inFlight = null;
        writeCharacteristic = null;
    }
}
