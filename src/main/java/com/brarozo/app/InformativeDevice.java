/*
 * Connects to one scanned device, reads every characteristic it offers and reports each value to
 * BLEJsPeripheral, then writes string values the page sends by characteristic UUID. The GATT
 * callback drives the flow: a connection starts service discovery, and discovery queues one read
 * per characteristic plus a final operation that signals the reads are done. Each read or write
 * callback tells the shared OperationManager that the current operation has finished. The
 * disconnectRequested flag decides whether a dropped link is reconnected.
 */
package com.brarozo.app;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.brarozo.app.ble.BleUtils;
import com.brarozo.app.deprecated.operation.Operation;
import com.brarozo.app.deprecated.operation.OperationManager;
import com.brarozo.app.deprecated.operation.operations.WriteStringOperation;

import java.nio.charset.StandardCharsets;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * A device found by the informative scan. Once connected, it reports every characteristic of every
 * service to the page, and writes the values the page sends. Its reads and writes run one at a time.
 */
public class InformativeDevice {

    private final BLEJsPeripheral blejsPeripheral;
    private final ScanResult scanResult;
    private final OperationManager operationManager = new OperationManager();
    private BluetoothGatt bluetoothGatt;
    /**
     * Set only by disconnect and cleared only by connect; while it is false, every disconnection
     * leads to a reconnect.
     */
    private boolean disconnectRequested;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A non-success status is reported first, whatever the new state, and the state is
            // still handled afterwards.
            reportError(status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                blejsPeripheral.onInformativeDeviceConnected();
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && !disconnectRequested) {
                // An unrequested drop reconnects through the same BluetoothGatt object rather than
                // through a new connectGatt call.
                blejsPeripheral.onInformativeDeviceReconnect(getAddress());
                gatt.connect();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery queues nothing, so the page never gets the all-read signal for
            // this attempt.
            if (reportError(status)) {
                return;
            }
            blejsPeripheral.onInformativeDeviceServicesDiscovered();
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    operationManager.request(new Operation(gatt) {
                        @Override
                        public void execute() {
                            // Characteristics without the read property are still reported, with
                            // an empty value, and complete at once because no read callback will
                            // follow.
                            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
                                reportCharacteristic(characteristic, "");
                                operationManager.operationCompleted();
                            } else if (!gattServer.readCharacteristic(characteristic)) {
                                reportError(BluetoothGatt.GATT_FAILURE);
                                operationManager.operationCompleted();
                            }
                        }
                    });
                }
            }
            // Queued after every per-characteristic read, so the page learns that the values are
            // in.
            operationManager.request(new Operation(gatt) {
                @Override
                public void execute() {
                    blejsPeripheral.onInformativeDeviceCharacteristicsRead();
                    operationManager.operationCompleted();
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (!reportError(status)) {
                // Values are decoded as UTF-8 text, so bytes that are not valid UTF-8 reach the
                // page as replacement characters.
                reportCharacteristic(characteristic, new String(characteristic.getValue(), StandardCharsets.UTF_8));
            }
            // The operation completes whether or not the read succeeded, so one failing
            // characteristic does not hold up the rest.
            operationManager.operationCompleted();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (!reportError(status)) {
                blejsPeripheral.onInformativeCharacteristicWrite(characteristic.getUuid().toString(), getAddress());
            }
            operationManager.operationCompleted();
        }
    };

    public InformativeDevice(BLEJsPeripheral blejsPeripheral, ScanResult scanResult) {
        this.blejsPeripheral = blejsPeripheral;
        this.scanResult = scanResult;
    }

    public BluetoothDevice getDevice() {
        return scanResult.getDevice();
    }

    public void connect(Context context, boolean autoConnect) {
        disconnectRequested = false;
        bluetoothGatt = getDevice().connectGatt(context, autoConnect, gattCallback);
    }

    /**
     * Ends the link for good: no reconnect follows.
     */
    public void disconnect() {
        disconnectRequested = true;
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    public void writeInformativeCharacteristic(String uuid, String value, String address) {
        // Writes addressed to another device, and writes while no GATT is held, are ignored.
        if (bluetoothGatt == null || !getAddress().equals(address)) {
            return;
        }
        for (BluetoothGattService service : bluetoothGatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                // The page's UUID is compared case-insensitively with the lowercase form from
                // UUID.toString; only the first match across all services is written.
                if (characteristic.getUuid().toString().equalsIgnoreCase(uuid)) {
                    operationManager.request(new WriteStringOperation(bluetoothGatt, characteristic, value));
                    return;
                }
            }
        }
    }

    private String getAddress() {
        return getDevice().getAddress();
    }

    private void reportCharacteristic(BluetoothGattCharacteristic characteristic, String value) {
        // The properties bitmask goes to the page as a decimal string, e.g. read (0x02) plus write
        // (0x08) arrives as "10".
        blejsPeripheral.onInformativeCharacteristicRead(characteristic.getUuid().toString(), characteristic.getService().getUuid().toString(),
                String.valueOf(characteristic.getProperties()), value, getAddress());
    }

    /**
     * Reports a status other than success to the page, and tells whether it did.
     */
    private boolean reportError(int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            return false;
        }
        // The code goes both as a number and as a name, e.g. GATT_FAILURE is sent as "257" and
        // "GATT_FAILURE".
        blejsPeripheral.onInformativeDeviceError(String.valueOf(status), BleUtils.getGattStatus(status));
        return true;
    }
}
