/*
 * STAND-IN: Android's GATT client link under Robolectric, listed in robolectric.properties so that
 * every BluetoothGatt uses it. A link that an OtaDevice accepts carries the app's calls to that
 * device and brings its answers back through the app's BluetoothGattCallback, on the device's
 * thread. A link that was dropped or closed takes no more calls.
 */
package com.example.otadevice;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;

@Implements(BluetoothGatt.class)
public class ShadowOtaGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;
    private OtaDevice device;
    private volatile boolean notifying;
    volatile int mtu = 23;

    void attach(OtaDevice device) {
        this.device = device;
        device.link = this;
        addDiscoverableService(device.service);
        device.later(() -> notifyConnection(OtaDevice.ADDRESS));
    }

    @Implementation
    protected boolean discoverServices() {
        device.later(super::discoverServices);
        return true;
    }

    @Implementation
    protected void disconnect() {
        device.later(super::disconnect);
    }

    @Implementation
    protected boolean requestMtu(int mtu) {
        if (!isConnected()) {
            return false;
        }
        this.mtu = Math.min(mtu, OtaDevice.MAX_MTU);
        device.later(() -> getGattCallback().onMtuChanged(gatt, this.mtu, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!isConnected()) {
            return false;
        }
        byte[] value = characteristic.getValue().clone();
        device.later(() -> {
            getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            device.receive(this, characteristic.getUuid(), value);
        });
        return true;
    }

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!isConnected()) {
            return false;
        }
        device.later(() -> {
            characteristic.setValue(device.read());
            getGattCallback().onCharacteristicRead(gatt, characteristic, characteristic.getValue(),
                    BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (!isConnected()) {
            return false;
        }
        boolean enable = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        device.later(() -> {
            notifying = enable;
            getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    /** A notification on FF01, sent when the app has enabled them on this link. */
    void notifyApp(byte... value) {
        if (notifying && isConnected()) {
            device.readWrite.setValue(value);
            getGattCallback().onCharacteristicChanged(gatt, device.readWrite, value);
        }
    }

    /** The device drops the link. */
    void drop() {
        notifyDisconnection(OtaDevice.ADDRESS);
    }
}
