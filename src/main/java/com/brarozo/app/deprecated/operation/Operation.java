package com.brarozo.app.deprecated.operation;

import android.bluetooth.BluetoothGatt;

import java.util.UUID;

/**
 * Blueprint class used for an operation.
 *
 */
public class Operation {

    protected String operationId;
    protected BluetoothGatt gattServer;

    public Operation(BluetoothGatt gatt) {
        // A fresh random id per instance, so the manager can tell this operation apart from any
        // other queued one.
        this.operationId = UUID.randomUUID().toString();
        this.gattServer = gatt;
    }

    /**
     * Get the id of this operation which can be compared with the id of the operation manager
     *
     * @return String operationId
     */
    public String getOperationId() {
        return operationId;
    }

    /**
     * Returns the gatt server
     *
     * @return BluetoothGatt
     */
    public BluetoothGatt getGatt() {
        return this.gattServer;
    }

    /**
     * Method used to start this operation, can be overridden
     */
    public void execute() {

    }
}
