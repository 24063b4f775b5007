/*
 * Queued operation that, when run, stores a string on a GATT characteristic and requests a write;
 * execute returns without calling the manager's operationCompleted, which must be called elsewhere
 * before the next queued operation starts.
 */
package com.brarozo.app.deprecated.operation.operations;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.brarozo.app.deprecated.operation.Operation;

/**
 * Write a string to a gatt characteristic.
 *
 */
public class WriteStringOperation extends Operation {

    private BluetoothGattCharacteristic characteristic;
    private String value;

    public WriteStringOperation(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String value) {
        super(gatt);
        this.characteristic = characteristic;
        this.value = value;
    }

    /**
     * @see Operation#execute()
     */
    @Override
    public void execute() {
        // The value must be set on the characteristic before the write request sends it.
        characteristic.setValue(this.value);
        gattServer.writeCharacteristic(characteristic);
    }
}
