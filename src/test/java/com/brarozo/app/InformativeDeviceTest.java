/*
 * Tests for the separate "informative device" path, where the page scans, connects a chosen
 * address, and gets every characteristic reported with its value. scanAndConnectFirst advertises
 * two devices and lets the scan period run out. It then connects the first device, whose service
 * has one readable and one write-only characteristic. The tests check the exact order of page
 * calls: found devices, scan stop, connected, services discovered, one read report per
 * characteristic, the end of the reads, and write acknowledgements. They also cover reconnecting
 * after a drop and reporting failed reads.
 */
package com.brarozo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

public class InformativeDeviceTest extends BleTestSupport {

    private static final String FIRST = "11:22:33:44:55:01";
    private static final String SECOND = "11:22:33:44:55:02";
    private static final UUID SERVICE = UUID.fromString("0000181a-0000-1000-8000-00805f9b34fb");
    private static final UUID READABLE = UUID.fromString("00002a6e-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_ONLY = UUID.fromString("00002a6f-0000-1000-8000-00805f9b34fb");

    /**
     * Kept from setup so the failure test can pass this same object to the read callback.
     */
    private BluetoothGattCharacteristic readable;

    /** Scans for both devices, connects the first, and returns its GATT as the peripheral sees it. */
    private ShadowBluetoothGatt scanAndConnectFirst() {
        advertise(FIRST, "Anturi 1", true);
        advertise(SECOND, "Anturi 2", true);
        page.startScanInformativeDevices();
        // Advancing ten seconds lets the scan period end, which produces
        // onInformativeDeviceScanStop before the connection starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        page.connectInformativeDevice(FIRST);
        ShadowBluetoothGatt gatt = lastGatt(FIRST);
        // The service is built after connectInformativeDevice opens the GATT and before the
        // connection is reported, so discovery finds it.
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        readable = new BluetoothGattCharacteristic(READABLE, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        readable.setValue("23.5");
        service.addCharacteristic(readable);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE_ONLY, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        gatt.addDiscoverableService(service);
        gatt.notifyConnection(FIRST);
        return gatt;
    }

    @Test
    public void foundDevicesAreReadWrittenAndDisconnected() {
        ShadowBluetoothGatt gatt = scanAndConnectFirst();
        page.writeInformativeCharacteristic(WRITE_ONLY.toString(), "21", FIRST);
        assertArrayEquals("21".getBytes(), gatt.getLatestWrittenBytes());
        page.disconnectInformativeDevice();
        assertTrue(gatt.isClosed());

        // The first three calls include both found reports in any order, since the scan order of
        // the two devices is not fixed.
        assertTrue(pageCalls().subList(0, 3).containsAll(Arrays.asList(
                "window.BLEJS.onInformativeDeviceFound(\"Anturi 1\",\"" + FIRST + "\")",
                "window.BLEJS.onInformativeDeviceFound(\"Anturi 2\",\"" + SECOND + "\")")));
        // The write-only characteristic is still reported, with an empty value. Properties are
        // passed as decimal strings: "2" for read and "8" for write.
        assertEquals(Arrays.asList(
                "window.BLEJS.onInformativeDeviceScanStop()",
                "window.BLEJS.onInformativeDeviceConnected()",
                "window.BLEJS.onInformativeDeviceServicesDiscovered()",
                "window.BLEJS.onInformativeCharacteristicRead(\"" + READABLE + "\",\"" + SERVICE + "\",\""
                        + BluetoothGattCharacteristic.PROPERTY_READ + "\",\"23.5\",\"" + FIRST + "\")",
                "window.BLEJS.onInformativeCharacteristicRead(\"" + WRITE_ONLY + "\",\"" + SERVICE + "\",\""
                        + BluetoothGattCharacteristic.PROPERTY_WRITE + "\",\"\",\"" + FIRST + "\")",
                "window.BLEJS.onInformativeDeviceCharacteristicsRead()",
                "window.BLEJS.onInformativeCharacteristicWrite(\"" + WRITE_ONLY + "\",\"" + FIRST + "\")"), pageCalls().subList(3, pageCalls().size()));
    }

    @Test
    public void dropsAndFailuresAreReportedAndUnknownAddressesIgnored() {
        // An address that was never found by a scan opens no GATT at all.
        page.connectInformativeDevice(FIRST);
        assertTrue(shadowOf(device(FIRST)).getBluetoothGatts().isEmpty());

        ShadowBluetoothGatt gatt = scanAndConnectFirst();
        pageCalls().clear();

        // An unexpected drop is reported as a reconnect for that address, followed by a fresh
        // Connected once the shadow reconnects.
        gatt.notifyDisconnection(FIRST);
        assertEquals(Arrays.asList("window.BLEJS.onInformativeDeviceReconnect(\"" + FIRST + "\")",
                "window.BLEJS.onInformativeDeviceConnected()"), pageCalls().subList(0, 2));

        pageCalls().clear();
        BluetoothGatt realGatt = shadowOf(device(FIRST)).getBluetoothGatts().get(0);
        // Delivers a failed read by hand. The page gets the numeric status "2" together with its
        // constant name.
        gatt.getGattCallback().onCharacteristicRead(realGatt, readable, BluetoothGatt.GATT_READ_NOT_PERMITTED);
        assertEquals(Arrays.asList("window.BLEJS.onInformativeDeviceError(\"2\",\"GATT_READ_NOT_PERMITTED\")"), pageCalls());
    }
}
