/*
 * Wraps one scanned device's GATT connection for the UART code. The callback broadcasts connected
 * and disconnected intents, carrying the device address, over the app's LocalBroadcastManager.
 * Each request (service discovery, descriptor write, characteristic write) stores its handler in
 * pendingCompletion, a single slot that finishOperation empties and calls when the matching
 * callback or an immediate refusal arrives. A caller must therefore wait for one completion before
 * starting the next request. Notifications are routed by characteristic UUID to the handlers that
 * characteristicEnableNotify registers.
 */
package com.brarozo.app.bluefruit.le.connect.ble.central;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * A scanned device and its GATT link. Connection changes are broadcast locally; the GATT operations
 * run one at a time, each answered through its completion handler.
 */
public class BlePeripheral {
    public static final String kBlePeripheral_OnConnected = "com.brarozo.app.bluefruit.bleperipheral.connected";
    public static final String kBlePeripheral_OnDisconnected = "com.brarozo.app.bluefruit.bleperipheral.disconnected";
    /**
     * Carried on both broadcasts so that receivers can tell which peripheral changed.
     */
    public static final String kExtra_deviceAddress = "com.brarozo.app.bluefruit.bleperipheral.extra_deviceAddress";

    /**
     * Looked up on the characteristic whose notifications are enabled; without it,
     * characteristicEnableNotify fails at once.
     */
    private static final UUID kClientCharacteristicConfigUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public interface CompletionHandler {
        void completion(int status);
    }

    public interface NotifyHandler {
        void onNotify(byte[] value);
    }

    private final ScanResult scanResult;
    private Context context;
    private BluetoothGatt bluetoothGatt;
    /**
     * A single slot: starting a request while another is pending overwrites it, and the earlier
     * handler is never called.
     */
    private CompletionHandler pendingCompletion;
    /**
     * Keyed by characteristic UUID alone, so the same UUID in two services shares one handler, and
     * a later registration replaces an earlier one.
     */
    private final Map<UUID, NotifyHandler> notifyHandlers = new HashMap<>();

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(kBlePeripheral_OnConnected);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The GATT is closed on every disconnection, so the peripheral needs connect again
                // before further requests.
                gatt.close();
                broadcast(kBlePeripheral_OnDisconnected);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only the status is passed on; the services are read afterwards through getService.
            finishOperation(status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            finishOperation(status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            finishOperation(status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications for a characteristic with no handler, such as after reset, are
            // dropped.
            NotifyHandler notifyHandler = notifyHandlers.get(characteristic.getUuid());
            if (notifyHandler != null) {
                notifyHandler.onNotify(characteristic.getValue());
            }
        }
    };

    public BlePeripheral(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    public BluetoothDevice getDevice() {
        return scanResult.getDevice();
    }

    /**
     * The advertised name, else the device's own.
     */
    public String getName() {
        // getScanRecord can be null and the record can lack a name; either way the device's own
        // name, itself possibly null, is used.
        String advertisedName = scanResult.getScanRecord() != null ? scanResult.getScanRecord().getDeviceName() : null;
        return advertisedName != null ? advertisedName : getDevice().getName();
    }

    public void connect(Context context) {
        // The application context is kept for the broadcasts, so they do not depend on the calling
        // activity staying alive.
        this.context = context.getApplicationContext();
        bluetoothGatt = getDevice().connectGatt(context, false, gattCallback);
    }

    public void disconnect() {
        // Only asks for the link to drop; the GATT is closed when the disconnected state reaches
        // the callback.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    /**
     * Drops the pending completion and notify handlers, so nothing that was waiting on this
     * peripheral is called back.
     */
    public void reset() {
        pendingCompletion = null;
        notifyHandlers.clear();
    }

    public void discoverServices(CompletionHandler completionHandler) {
        // The handler is stored before the request, because the callback may arrive before
        // discoverServices returns.
        pendingCompletion = completionHandler;
        // A refused request completes at once with GATT_FAILURE, through the same path the
        // callback would take.
        if (!bluetoothGatt.discoverServices()) {
            finishOperation(BluetoothGatt.GATT_FAILURE);
        }
    }

    public BluetoothGattService getService(UUID uuid) {
        // Null when the device lacks the service or services have not been discovered yet.
        return bluetoothGatt.getService(uuid);
    }

    /**
     * Enables the characteristic's notifications and writes its client configuration descriptor;
     * the notified values go to notifyHandler.
     */
    public void characteristicEnableNotify(BluetoothGattCharacteristic characteristic, NotifyHandler notifyHandler, CompletionHandler completionHandler) {
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(kClientCharacteristicConfigUUID);
        // These failures call the handler directly without touching pendingCompletion, so a
        // request already pending keeps its slot.
        if (descriptor == null || !bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            completionHandler.completion(BluetoothGatt.GATT_FAILURE);
            return;
        }
        // Registered before the descriptor write, so notifications that arrive before the
        // completion are already delivered.
        notifyHandlers.put(characteristic.getUuid(), notifyHandler);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        pendingCompletion = completionHandler;
        if (!bluetoothGatt.writeDescriptor(descriptor)) {
            finishOperation(BluetoothGatt.GATT_FAILURE);
        }
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, int writeType, byte[] data, CompletionHandler completionHandler) {
        // The default type waits for the peripheral's response and no-response does not; either
        // way, the write callback ends the operation.
        characteristic.setWriteType(writeType);
        characteristic.setValue(data);
        pendingCompletion = completionHandler;
        if (!bluetoothGatt.writeCharacteristic(characteristic)) {
            finishOperation(BluetoothGatt.GATT_FAILURE);
        }
    }

    private void finishOperation(int status) {
        // The slot is emptied before the call, so a handler that starts the next request keeps its
        // new pending handler.
        CompletionHandler completionHandler = pendingCompletion;
        pendingCompletion = null;
        if (completionHandler != null) {
            completionHandler.completion(status);
        }
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        intent.putExtra(kExtra_deviceAddress, getDevice().getAddress());
        // The context comes from connect, which always runs before any callback of this GATT.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
