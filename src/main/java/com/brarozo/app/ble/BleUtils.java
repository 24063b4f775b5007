/*
 * Maps integer Bluetooth constants (bond states, connection states and GATT statuses) to the names
 * of those constants. Any value without a case falls back to "UNKNOWN (n)", so a lookup never
 * throws and never returns null.
 */
package com.brarozo.app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

/**
 * Readable names for the platform's Bluetooth constants, for logs and error texts.
 */
public class BleUtils {

    /**
     * E.g. BOND_BONDED gives "BOND_BONDED" and 99 gives "UNKNOWN (99)".
     */
    public static String getBondState(int state) {
        switch (state) {
            case BluetoothDevice.BOND_NONE:
                return "BOND_NONE";
            case BluetoothDevice.BOND_BONDING:
                return "BOND_BONDING";
            case BluetoothDevice.BOND_BONDED:
                return "BOND_BONDED";
            default:
                return unknown(state);
        }
    }

    /**
     * Maps the newState argument of onConnectionStateChange, not its status.
     */
    public static String getGattCallbackState(int state) {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            default:
                return unknown(state);
        }
    }

    /**
     * Only the statuses listed here are named; any other code comes back as UNKNOWN with its
     * number, and that is the text InformativeDevice sends to the page.
     */
    public static String getGattStatus(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return "GATT_SUCCESS";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                return "GATT_READ_NOT_PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return "GATT_WRITE_NOT_PERMITTED";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                return "GATT_REQUEST_NOT_SUPPORTED";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "GATT_INSUFFICIENT_ENCRYPTION";
            case BluetoothGatt.GATT_INVALID_OFFSET:
                return "GATT_INVALID_OFFSET";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                return "GATT_CONNECTION_CONGESTED";
            case BluetoothGatt.GATT_FAILURE:
                return "GATT_FAILURE";
            default:
                return unknown(status);
        }
    }

    /**
     * Keeps the raw number in the text, e.g. -1 becomes "UNKNOWN (-1)", so an unnamed code can
     * still be looked up.
     */
    private static String unknown(int value) {
        return "UNKNOWN (" + value + ")";
    }
}
