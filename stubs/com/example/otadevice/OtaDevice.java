/*
 * STAND-IN: a plain model of the BLE peripheral that runs an OTA loader, for Robolectric runs
 * (the start and the tests). It is not the real device. ShadowOtaGatt carries the app's GATT
 * calls to it; its replies are computed from the bytes it receives and its own state, and its
 * callbacks come on its own thread, one after another, as a Bluetooth stack delivers them.
 */
package com.example.otadevice;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OtaDevice {
    public static final String NAME = "D6AA";
    /** Made up. */
    public static final String ADDRESS = "00:11:22:AA:D6:01";
    static final int MAX_MTU = 247;
    private static final String NO_VERSION_CHECK = "Ver.NCheck";

    // Plain settings that a test or run may set.
    public boolean objectFlow = true;
    public int flashSize = 64 * 1024;
    public int packetSize = 244;
    public int prnThreshold = 8;
    public int objectSize = 4096;
    public String version = "1.0.0";
    public boolean batteryLow;
    public boolean askReconnect;
    /** Once it holds this many bytes of the image, the link drops (0: never). */
    public int outOfReachAt;

    /** The image it holds, as far as it has been written. */
    public volatile byte[] image = new byte[0];
    /** Where each object created began, in order. */
    public final List<Integer> created = new CopyOnWriteArrayList<>();
    /** The last command written on FF02. */
    public volatile byte[] lastRetransmitCommand;

    public final BluetoothDevice device;
    final BluetoothGattService service =
            new BluetoothGattService(uuid("FF00"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    final BluetoothGattCharacteristic readWrite = new BluetoothGattCharacteristic(uuid("FF01"),
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattCharacteristic retransmit = new BluetoothGattCharacteristic(uuid("FF02"),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final ExecutorService stack = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "OtaDevice");
        thread.setDaemon(true);
        return thread;
    });

    volatile ShadowOtaGatt link;
    private byte[] reply = answer(0, 1);
    private int held;          // bytes of whole objects held, where a resume may continue
    private int position;      // where the next data byte goes
    private int objectEnd;     // end of the open object; 0 when none is open
    private int packets;       // data packets since the last checksum notification
    private int expected;      // legacy: data bytes announced by 0x20 and not yet received

    private OtaDevice() {
        readWrite.addDescriptor(new BluetoothGattDescriptor(uuid("2902"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(readWrite);
        service.addCharacteristic(retransmit);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(
                gatt -> ((ShadowOtaGatt) Shadow.extract(gatt)).attach(this));
    }

    /** Puts a new device in reach: among the bonded devices and found by BLE scans. */
    public static OtaDevice inReach() {
        OtaDevice ota = new OtaDevice();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(ota.device);
        shadowOf(adapter).setBondedDevices(bonded);
        ScanResult result = new ScanResult(ota.device, null, -50, System.nanoTime());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback running : scanner.getScanCallbacks()) {
            running.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return ota;
    }

    static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    /** The device goes out of reach: its link drops. */
    public void outOfReach() {
        later(() -> link.drop());
    }

    /** Runs a link event on the device's own thread, after those before it. */
    void later(Runnable event) {
        stack.execute(event);
    }

    byte[] read() {
        return reply;
    }

    void receive(ShadowOtaGatt link, UUID characteristic, byte[] data) {
        if (characteristic.equals(retransmit.getUuid())) {
            lastRetransmitCommand = data;
            if (data[0] == 0x28) {      // retransmit: an object or data left open is dropped
                objectEnd = 0;
                expected = 0;
            } else if (data[0] == 0x23) {
                reply = info();
            } else if (data[0] == 0x29) {
                link.drop();
            }
            return;
        }
        if (objectEnd > 0) {
            objectData(link, data);
            return;
        }
        if (expected > 0) {
            legacyData(data);
            return;
        }
        switch (data[0]) {
            case 0x27:
                reply = init(data);
                break;
            case 0x25:
                create(link, data);
                break;
            case 0x18:
                upgrade(link, data);
                break;
            case 0x24:
                reply = new byte[]{0, 0, 0x24, (byte) link.mtu, (byte) (link.mtu >> 8), 0};
                break;
            case 0x16:
                image = new byte[0];
                held = 0;
                reply = answer(0x16, 0);
                break;
            case 0x11:
                position = int32(data, 2);
                reply = answer(0x11, 0);
                break;
            case 0x20:
                expected = int32(data, 1);
                if (image.length < position + expected) {
                    image = Arrays.copyOf(image, position + expected);
                }
                reply = answer(0x20, 0);
                break;
            case 0x10:      // the loader's init, refused on a low battery
                reply = answer(0x10, batteryLow ? 1 : 0);
                break;
            case 0x21:      // connection update: min interval, then max
                reply = answer(0x21, (data[1] & 0xFF | data[2] << 8) <= (data[3] & 0xFF | data[4] << 8) ? 0 : 1);
                break;
            case 0x19:
                reply = answer(data[0], 0);
                break;
            case 0x29: case 0x22:
                link.drop();
                break;
            default:
                reply = answer(data[0], 1);
        }
    }

    private byte[] init(byte[] data) {
        if (!objectFlow) {
            return new byte[]{0, 0, 0x27, 0, 0};
        }
        int length = int32(data, 1);
        String sent = text(data, 6, 10);
        if (length != image.length) {
            image = new byte[length];
            held = 0;
        }
        int result = length > flashSize ? 2
                : !sent.equals(NO_VERSION_CHECK) && sent.compareTo(version) <= 0 ? 5
                : batteryLow ? 6
                : askReconnect ? 4 : 1;
        if (result == 4) {
            askReconnect = false;
        }
        int objects = held / objectSize;
        int sum = sum(objects * objectSize);
        return new byte[]{0, 0, 0x27, 0, 1, (byte) objects, (byte) (objects >> 8), (byte) sum, (byte) (sum >> 8),
                (byte) objectSize, (byte) (objectSize >> 8), (byte) (objectSize >> 16), (byte) (objectSize >> 24),
                (byte) packetSize, (byte) (packetSize >> 8), (byte) prnThreshold, (byte) (prnThreshold >> 8),
                (byte) result};
    }

    private void create(ShadowOtaGatt link, byte[] data) {
        position = int32(data, 1);
        held = Math.min(held, position);
        created.add(position);
        objectEnd = Math.min(position + int32(data, 5), image.length);
        packets = 0;
        link.notifyApp((byte) 0x25);
    }

    private void objectData(ShadowOtaGatt link, byte[] data) {
        int n = Math.min(data.length, objectEnd - position);
        System.arraycopy(data, 0, image, position, n);
        position += n;
        packets++;
        if (position == objectEnd) {
            objectEnd = 0;
            held = position;
            if (held == outOfReachAt) {
                link.drop();
            }
        }
        if (packets >= prnThreshold || objectEnd == 0) {
            packets = 0;
            int sum = sum(position);
            link.notifyApp((byte) 0x17, (byte) sum, (byte) (sum >> 8));
        }
    }

    private void legacyData(byte[] data) {
        int n = Math.min(data.length, expected);
        System.arraycopy(data, 0, image, position, n);
        position += n;
        expected -= n;
        reply = answer(0x17, expected == 0 ? 0 : 1);
    }

    private void upgrade(ShadowOtaGatt link, byte[] data) {
        int length = int32(data, 1);
        int checksum = (data[5] & 0xFF) | (data[6] & 0xFF) << 8;
        boolean whole = objectFlow ? held == length : position == length;
        int status = whole && length == image.length && checksum == sum(length) ? 0 : 1;
        if (!objectFlow) {
            reply = answer(0x18, status);
            return;
        }
        if (status == 0) {
            version = text(data, 7, 5);
            held = 0;
        }
        link.notifyApp((byte) 0x18, (byte) status, (byte) 0, (byte) 0);
    }

    private byte[] info() {
        byte[] out = new byte[9];
        out[2] = 0x23;
        byte[] v = version.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(v, 0, out, 4, Math.min(5, v.length));
        return out;
    }

    private static byte[] answer(int opcode, int status) {
        return new byte[]{0, 0, (byte) opcode, (byte) status};
    }

    /** Running 16-bit sum of the first n image bytes. */
    private int sum(int n) {
        int sum = 0;
        for (int i = 0; i < n; i++) {
            sum = (sum + (image[i] & 0xFF)) & 0xFFFF;
        }
        return sum;
    }

    private static int int32(byte[] data, int at) {
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8 | (data[at + 2] & 0xFF) << 16 | (data[at + 3] & 0xFF) << 24;
    }

    private static String text(byte[] data, int at, int length) {
        int end = at;
        while (end < Math.min(data.length, at + length) && data[end] != 0) {
            end++;
        }
        return new String(data, at, end - at, StandardCharsets.US_ASCII);
    }
}
