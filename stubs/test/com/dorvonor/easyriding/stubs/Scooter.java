/*
 * Stand-in for the scooter: a Bluetooth LE peripheral on Robolectric's Bluetooth shadows. A scan
 * finds it with its name, address and RSSI; it takes the GATT connection, offers the command /
 * notify characteristic FFE1 and, as it is built, the 8258 OTA characteristic or the 3432 FFC1 /
 * FFC2 pair; it acknowledges each write (or refuses them, when told), keeps the bytes written to
 * each characteristic in order, and notifies data.
 */
package com.dorvonor.easyriding.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.dorvonor.easyriding.data.ble.BleManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowBluetoothGatt;

public final class Scooter {

    private static final UUID SERIAL_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID OTA_8258_SERVICE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");
    private static final UUID OAD_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String name;
    private final BluetoothDevice device;
    private final int rssi;
    private final List<Characteristic> characteristics = new ArrayList<>();
    private final List<BluetoothGattService> services = new ArrayList<>();
    private BluetoothGatt gatt;

    /** name: null for a scooter that has none; chip8258: the 8258 OTA characteristic, else the 3432 FFC1 / FFC2 pair */
    public Scooter(String name, String address, int rssi, boolean chip8258) {
        this.name = name;
        this.rssi = rssi;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        service(SERIAL_SERVICE, BleManager.UUID_SET);
        if (chip8258) {
            service(OTA_8258_SERVICE, BleManager.UUID_OTA_8258);
        } else {
            service(OAD_SERVICE, BleManager.UUID_OTA_3432_FFC1, BleManager.UUID_OTA_3432_FFC2);
        }
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private void service(UUID uuid, UUID... characteristicUuids) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID characteristicUuid : characteristicUuids) {
            Characteristic characteristic = new Characteristic(characteristicUuid);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            characteristics.add(characteristic);
        }
        services.add(service);
    }

    /** Puts the scooter in range: the next scan finds it. */
    public void advertise() {
        byte[] localName = name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(localName.length + 1);
        record.write(0x09);
        record.write(localName, 0, localName.length);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, 0));
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        for (BluetoothGattService service : services) {
            shadowGatt.addDiscoverableService(service);
        }
        for (Characteristic characteristic : characteristics) {
            shadowGatt.allowCharacteristicNotification(characteristic);
        }
        // the peripheral answers once the app's connectGatt has returned
        new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(device.getAddress()));
    }

    /** From now on the scooter refuses each write, as when its link is failing. */
    public void refuseWrites() {
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
    }

    public void notifyData(byte[] data) {
        Characteristic characteristic = find(BleManager.UUID_SET);
        characteristic.notifyValue(data);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, data);
    }

    /** Each write to that characteristic, in order */
    public List<byte[]> written(UUID uuid) {
        return find(uuid).writes;
    }

    private Characteristic find(UUID uuid) {
        for (Characteristic characteristic : characteristics) {
            if (characteristic.getUuid().equals(uuid)) {
                return characteristic;
            }
        }
        throw new IllegalArgumentException("no characteristic " + uuid);
    }

    private static final class Characteristic extends BluetoothGattCharacteristic {

        final List<byte[]> writes = new CopyOnWriteArrayList<>();

        Characteristic(UUID uuid) {
            super(uuid, PROPERTY_WRITE | PROPERTY_NOTIFY, PERMISSION_WRITE);
        }

        /** the app's write: kept, and acknowledged by Robolectric's BluetoothGatt */
        @Override
        public boolean setValue(byte[] value) {
            writes.add(value.clone());
            return super.setValue(value);
        }

        void notifyValue(byte[] value) {
            super.setValue(value);
        }
    }
}
