/*
 * Splits outgoing data into 20-byte packets and sends them through BlePeripheralUart one at a
 * time, starting each next packet on the main thread once the previous write's completion arrives.
 * Received RX data is logged if asked, then handed to the listener on its handler. A send's state
 * travels in sendPacket's arguments rather than in fields.
 */
package com.brarozo.app.bluefruit.le.connect.ble.central;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;

import java.util.Arrays;

import timber.log.Timber;

/**
 * Sends data to a UART in packets, one after another, and hands the data the UART receives to a
 * listener.
 */
public class UartPacketManager {
    private static final String TAG = UartPacketManager.class.getSimpleName();

    // ATT MTU 23 less the 3-byte header of a write
    private static final int kPacketSize = 20;

    public interface Listener {
        void onUartPacket(byte[] data);
    }

    public interface ProgressHandler {
        void progress(float progress);
    }

    private final Handler mainHandler;
    private final Listener listener;
    private final boolean isRxLogEnabled;
    private final Handler listenerHandler;

    /**
     * @param listener        receives the UART's data; may be null
     * @param isRxLogEnabled  logs each packet received
     * @param listenerHandler where the listener is called; null for the main thread
     */
    public UartPacketManager(Context context, Listener listener, boolean isRxLogEnabled, Handler listenerHandler) {
        // Always the main looper; it runs each next packet as well as the progress and completion
        // calls.
        mainHandler = new Handler(context.getMainLooper());
        this.listener = listener;
        this.isRxLogEnabled = isRxLogEnabled;
        this.listenerHandler = listenerHandler != null ? listenerHandler : mainHandler;
    }

    void onRxDataReceived(byte[] data) {
        if (isRxLogEnabled) {
            Timber.tag(TAG).d("RX: %s", Arrays.toString(data));
        }
        if (listener != null) {
            // Posted so that the listener runs on its own handler rather than on the thread that
            // delivered the notification.
            listenerHandler.post(() -> listener.onUartPacket(data));
        }
    }

    /**
     * Writes each packet after the previous write has been answered; every
     * withResponseEveryPacketCount-th packet is written with response. Progress and completion run
     * on the main thread; the first failed write ends the send with its status.
     */
    public void sendEachPacketSequentially(BlePeripheralUart uart, byte[] data, int withResponseEveryPacketCount, ProgressHandler progressHandler, BlePeripheral.CompletionHandler completionHandler) {
        // Ceiling division, e.g. 45 bytes make (45 + 19) / 20 = 3 packets of 20, 20 and 5 bytes.
        int packetCount = (data.length + kPacketSize - 1) / kPacketSize;
        sendPacket(uart, data, 0, packetCount, withResponseEveryPacketCount, progressHandler, completionHandler);
    }

    private void sendPacket(BlePeripheralUart uart, byte[] data, int index, int packetCount, int withResponseEveryPacketCount, ProgressHandler progressHandler, BlePeripheral.CompletionHandler completionHandler) {
        int start = index * kPacketSize;
        byte[] packet = Arrays.copyOfRange(data, start, Math.min(start + kPacketSize, data.length));
        // With a count of 3, the packets at index 2, 5, 8 and so on go with response and the rest
        // without; 1 makes every packet wait for a response, and 0 throws ArithmeticException.
        boolean withResponse = (index + 1) % withResponseEveryPacketCount == 0;
        // The next write is posted rather than made inside the write's callback, which may run
        // within the write call itself.
        uart.sendPacket(packet, withResponse, status -> mainHandler.post(() -> {
            // The first failure ends the send; no progress is reported for the failed packet and
            // nothing is retried.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                completionHandler.completion(status);
                return;
            }
            int sent = index + 1;
            // The fraction sent, e.g. 2/3 ≈ 0.67 after the second of three packets, reaching
            // exactly 1.0 just before the completion.
            progressHandler.progress(sent / (float) packetCount);
            if (sent < packetCount) {
                sendPacket(uart, data, sent, packetCount, withResponseEveryPacketCount, progressHandler, completionHandler);
            } else {
                completionHandler.completion(BluetoothGatt.GATT_SUCCESS);
            }
        }));
    }
}
