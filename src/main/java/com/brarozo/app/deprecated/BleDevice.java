/*
 * Connects to one Bluetooth LE device, bonding with it first when needed, and writes a fixed text
 * to a custom characteristic. The constructor registers a bond-state receiver, and
 * connectBluetoothDevice then either connects straight away or starts bonding, leaving the
 * receiver to connect once this device reports bonded. connectGatt opens the GATT client, whose
 * callback discovers services after connecting and, once they are found, writes the text. The
 * other callback methods only log results. The receiver, connectGatt and the callback all share
 * the stored device, context and GATT client.
 */
package com.brarozo.app.deprecated;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.brarozo.app.ble.BleUtils;

import java.util.UUID;

import timber.log.Timber;

public class BleDevice {
    private final static String TAG = BleDevice.class.getSimpleName();
    /**
     * Together with the characteristic UUID below, identifies the one service and characteristic
     * that receive the text; if the device lacks either, nothing is written.
     */
    private final UUID CustomServiceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private final UUID CustomCharacteristicUuid = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    private Context context;
    private BluetoothDevice bluetoothDevice;
    private BluetoothGattCallback gattCallback;
    private BluetoothGatt bluetoothGatt;

    /**
     * Stays registered from construction until this device becomes bonded, so it also sees bonds
     * that another path starts.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Bond state of a device changed
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bond states default to 0 when the extra is absent, which matches none of the
                // BluetoothDevice bond constants.
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
                final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, 0);

                if (device != null) {
                    Timber.tag(TAG).i(device.getName() + " previous bond state: " + BleUtils.getBondState(prevState));
                    Timber.tag(TAG).i(device.getName() + " current bond state: " + BleUtils.getBondState(state));

                    // Bond changes of other devices are broadcast too; only this device's bond
                    // connects it, once, after which the receiver is no longer needed.
                    if (state == BluetoothDevice.BOND_BONDED && device.equals(bluetoothDevice)) {
                        // Unregistering before connecting means later bond broadcasts for the same
                        // device cannot open a second GATT client.
                        BleDevice.this.context.unregisterReceiver(this);
                        connectGatt();
                    }
                } else {
                    Timber.tag(TAG).e("ACTION BOND STATE CHANGED, DEVICE WAS NULL!");
                }
            }
        }
    };

    public BleDevice(Context context, BluetoothDevice bluetoothDevice) {
        this.context = context;
        this.bluetoothDevice = bluetoothDevice;
        // Registered here rather than in connectBluetoothDevice, so the receiver is already
        // listening when createBond is called and the BOND_BONDED broadcast cannot be missed.
        this.context.registerReceiver(broadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    public void connectBluetoothDevice() {
        Timber.tag(TAG).d("SELECTED DEVICE: %s", bluetoothDevice);

        if (bluetoothDevice != null) {
            int bondState = bluetoothDevice.getBondState();

            // Shows the current bond state as text, for example the bonded or not-bonded name,
            // before either branch runs.
            Toast.makeText(context, BleUtils.getBondState(bondState), Toast.LENGTH_SHORT).show();

            if (bondState == BluetoothDevice.BOND_BONDED) {
                connectGatt();
            } else {
                // Create a bond with the device; the receiver connects once bonded
                if (!bluetoothDevice.createBond()) {
                    Timber.tag(TAG).e("ERROR WHEN TRYING TO CREATE A BOND TO DEVICE: %s", bluetoothDevice.getName());
                }
            }
        } else {
            // A null device gives only this toast and nothing more.
            Toast.makeText(context, "NO DEVICE PAIRED", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A new callback is built on every call, and the previous GATT client is closed; the
     * callback's methods run on a Binder thread, not the main thread.
     */
    private void connectGatt() {
        // connect to gatt server
        gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                Timber.tag(TAG).d(bluetoothDevice.getAddress() + " " + BleUtils.getGattCallbackState(newState));

                // we successfully connected, look for gatt services
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Service discovery runs asynchronously, and its result arrives in
                    // onServicesDiscovered below. Disconnect states only log.
                    gatt.discoverServices();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // getService returns null when the device does not offer the service, so the write
                // is silently skipped.
                BluetoothGattService customService = gatt.getService(CustomServiceUuid);

                if (customService != null) {
                    BluetoothGattCharacteristic customCharacteristic = customService.getCharacteristic(CustomCharacteristicUuid);

                    if (customCharacteristic != null) {
                        String newTextOnDevice = "CODE TEXT";
                        // The string is stored as its bytes in the local characteristic object.
                        // Nothing is sent until writeCharacteristic below.
                        customCharacteristic.setValue(newTextOnDevice);

                        Timber.tag(TAG).d("SET TEXT TO CHARACTERISTIC (" + customCharacteristic.getUuid() + "): "
                                + newTextOnDevice);

                        // The write's outcome is reported later to onCharacteristicWrite, which
                        // only logs the status.
                        gatt.writeCharacteristic(customCharacteristic);
                    }
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                Timber.tag(TAG).d("onCharacteristicRead - %s", BleUtils.getGattStatus(status));

                Timber.tag(TAG).d(gatt.getDevice().getName() + ": " + characteristic.getUuid() + " - "
                        + characteristic.getValue().toString());
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                Timber.tag(TAG).d("onCharacteristicWrite - %s", BleUtils.getGattStatus(status));
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                Timber.tag(TAG).d("onCharacteristicChanged");
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                Timber.tag(TAG).d("onDescriptorRead - %s", BleUtils.getGattStatus(status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                Timber.tag(TAG).d("onDescriptorWrite - %s", BleUtils.getGattStatus(status));
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                Timber.tag(TAG).d("onReliableWriteCompleted - %s", BleUtils.getGattStatus(status));
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                Timber.tag(TAG).d("onReadRemoteRssi - %s", BleUtils.getGattStatus(status));
            }
        };

        if (bluetoothGatt != null) {
            // Closing the old client releases its connection, so repeated connects do not keep
            // earlier clients open alongside the new one.
            bluetoothGatt.close();
        }
        // autoConnect is false, so this makes a direct connection attempt instead of waiting for
        // the device to appear. The returned client is kept so that the next connectGatt call can
        // close it.
        bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback);
    }
}
