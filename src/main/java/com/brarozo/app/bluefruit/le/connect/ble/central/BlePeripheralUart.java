/*
 * Locates the UART service's TX and RX characteristics on a connected BlePeripheral, enables RX
 * notifications that feed a UartPacketManager, and writes outgoing packets to TX. uartEnable has
 * to succeed before sendPacket, because it is the only place that sets the TX characteristic.
 */
package com.brarozo.app.bluefruit.le.connect.ble.central;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.UUID;

/**
 * The peripheral's UART service: the app writes to TX and the peripheral notifies on RX.
 */
public class BlePeripheralUart {
    public static final UUID kUartServiceUUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID kUartTxCharacteristicUUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID kUartRxCharacteristicUUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    private final BlePeripheral blePeripheral;
    /**
     * Set by uartEnable and reused by every sendPacket.
     */
    private BluetoothGattCharacteristic uartTxCharacteristic;

    public BlePeripheralUart(BlePeripheral blePeripheral) {
        this.blePeripheral = blePeripheral;
    }

    /**
     * Finds the UART service and its characteristics and enables RX notifications, whose data
     * goes to uartPacketManager.
     */
    public void uartEnable(UartPacketManager uartPacketManager, BlePeripheral.CompletionHandler completionHandler) {
        // Needs services to have been discovered; otherwise getService finds nothing and the
        // enable fails.
        BluetoothGattService uartService = blePeripheral.getService(kUartServiceUUID);
        BluetoothGattCharacteristic uartRxCharacteristic = null;
        if (uartService != null) {
            uartTxCharacteristic = uartService.getCharacteristic(kUartTxCharacteristicUUID);
            uartRxCharacteristic = uartService.getCharacteristic(kUartRxCharacteristicUUID);
        }
        // Either characteristic missing fails at once with GATT_FAILURE, without any GATT request.
        if (uartTxCharacteristic == null || uartRxCharacteristic == null) {
            completionHandler.completion(BluetoothGatt.GATT_FAILURE);
            return;
        }
        // Each RX notification goes straight to the packet manager; the completion arrives once
        // the descriptor write has been answered.
        blePeripheral.characteristicEnableNotify(uartRxCharacteristic, uartPacketManager::onRxDataReceived, completionHandler);
    }

    void sendPacket(byte[] packet, boolean withResponse, BlePeripheral.CompletionHandler completionHandler) {
        // With WRITE_TYPE_DEFAULT the write callback waits for the peripheral's acknowledgement;
        // WRITE_TYPE_NO_RESPONSE does not.
        int writeType = withResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        blePeripheral.writeCharacteristic(uartTxCharacteristic, writeType, packet, completionHandler);
    }

    public void disconnect() {
        blePeripheral.disconnect();
    }

    /**
     * The data followed by one checksum byte: the one's complement of the 8-bit sum of its bytes.
     */
    public static byte[] appendCrc(byte[] data) {
        // Summing in a byte wraps modulo 256, e.g. 0x01 and 0x02 sum to 0x03 and the checksum byte
        // is 0xFC, while 0xFF and 0x02 wrap to 0x01; an empty array gets 0xFF.
        byte sum = 0;
        for (byte b : data) {
            sum += b;
        }
        // A new array one byte longer; the input array is left unchanged.
        byte[] dataWithCrc = Arrays.copyOf(data, data.length + 1);
        dataWithCrc[data.length] = (byte) ~sum;
        return dataWithCrc;
    }
}
