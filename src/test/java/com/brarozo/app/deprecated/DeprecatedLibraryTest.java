/*
 * Tests for the deprecated BLE classes, run directly under Robolectric without the app's page
 * bridge. BleDevice connects at once when the device is already bonded. Otherwise it starts
 * bonding and connects only when a bond-state broadcast names this device. Once connected, it
 * writes the text "CODE TEXT" to the custom characteristic, and a second connect call closes the
 * GATT it already has. OperationManager runs queued GATT operations one at a time, starting each
 * only after the previous one is marked complete.
 */
package com.brarozo.app.deprecated;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brarozo.app.deprecated.operation.OperationManager;
import com.brarozo.app.deprecated.operation.operations.WriteStringOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DeprecatedLibraryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The characteristic is added to a service so that getService() returns that service, and the
     * test can hand the whole service to discovery.
     */
    private static BluetoothGattCharacteristic customCharacteristic() {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    @Test
    public void bondedDeviceIsConnectedAtOnceAndGetsTheCodeTextOnItsOneGattClient() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);

        BleDevice bleDevice = new BleDevice(context, device);
        bleDevice.connectBluetoothDevice();
        // The first and only GATT opened for the device. The service is added before the
        // connection change so discovery finds the characteristic.
        ShadowBluetoothGatt gatt = shadowOf(shadowDevice.getBluetoothGatts().get(0));
        gatt.addDiscoverableService(customCharacteristic().getService());
        shadowDevice.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        assertArrayEquals("CODE TEXT".getBytes(), gatt.getLatestWrittenBytes());

        // A second connect closes the existing GATT, so the device keeps a single client.
        bleDevice.connectBluetoothDevice();
        assertTrue(gatt.isClosed());
    }

    @Test
    public void unbondedDeviceBondsFirstAndConnectsOnceWhenItIsBonded() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:67");
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setBondState(BluetoothDevice.BOND_NONE);
        // Bonding is started and reported as accepted, so no GATT may open until a bonded
        // broadcast arrives.
        shadowDevice.setCreatedBond(true);

        new BleDevice(context, device).connectBluetoothDevice();
        assertTrue(shadowDevice.getBluetoothGatts().isEmpty());

        // A broadcast for another address is ignored. A repeated bonded broadcast for this device
        // does not open a second GATT.
        bonded(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:99"));
        assertTrue(shadowDevice.getBluetoothGatts().isEmpty());
        bonded(device);
        assertEquals(1, shadowDevice.getBluetoothGatts().size());
        bonded(device);
        assertEquals(1, shadowDevice.getBluetoothGatts().size());
    }

    private void bonded(BluetoothDevice device) {
        // Mirrors the system bond-state broadcast, with the device and the new and previous
        // states. Idling delivers it to registered receivers.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void queuedWritesRunOneAtATime() {
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:68"));
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        // An empty callback is set on the GATT, while the test marks completion itself through
        // operationCompleted.
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
        });
        BluetoothGattCharacteristic characteristic = customCharacteristic();
        OperationManager operationManager = new OperationManager();

        // The first request starts at once. The second waits in the queue, so the latest write is
        // still "first".
        operationManager.request(new WriteStringOperation(gatt, characteristic, "first"));
        operationManager.request(new WriteStringOperation(gatt, characteristic, "second"));
        assertArrayEquals("first".getBytes(), shadowGatt.getLatestWrittenBytes());

        // Marking the running operation done starts the next one in the queue.
        operationManager.operationCompleted();
        assertArrayEquals("second".getBytes(), shadowGatt.getLatestWrittenBytes());
    }
}
