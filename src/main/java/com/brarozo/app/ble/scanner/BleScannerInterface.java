/*
 * Declares the callbacks a BLE scan makes, and holds BleScanner, which checks in turn for an
 * adapter, Bluetooth being on, fine-location permission and location services. It asks the
 * listener to fix the first of these that is missing, and otherwise starts a scan with the service
 * filters gathered so far. Results are kept per device address, and each new result sends the
 * listener the whole current set. A main-thread Handler ends the scan after SCAN_PERIOD.
 * stopScanner, onScanFailed and that timeout all clear the scanning flag, so later stop calls find
 * no scan to stop.
 */
package com.brarozo.app.ble.scanner;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * What a BLE scan asks of its user: the missing preconditions, and the scan's progress.
 */
public interface BleScannerInterface {

    void requestLocationModeOn();

    void noBluetoothError();

    void requestBluetooth();

    void requestLocationPermissions();

    void onScanResults(Set<ScanResult> scanResults);

    void onScanError(int reasonCode, String errorMessage);

    void onScanStart();

    void onScanStop(boolean wasSuccess);

    /**
     * Runs one filtered scan at a time and ends it by itself after a scan period.
     */
    class BleScanner {
        /**
         * In milliseconds: each scan ends itself after 10 seconds unless it is stopped or fails
         * first.
         */
        private static final long SCAN_PERIOD = 10000;

        private final Context context;
        private final BleScannerInterface listener;
        /**
         * Bound to the main looper, so the timeout and the posted onScanStop run on the main
         * thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final List<ScanFilter> filters = new ArrayList<>();
        // Newest result per device address, in the order the devices were first seen.
        private final Map<String, ScanResult> results = new LinkedHashMap<>();
        private boolean scanning;

        /**
         * Kept in a field so that removeCallbacks can cancel this same Runnable instance.
         */
        private final Runnable scanPeriodEnd = this::stopScanner;

        private final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                results.put(result.getDevice().getAddress(), result);
                // Each result, even an unchanged repeat, sends a fresh copy of the set, so the
                // listener can keep or change it without touching the map.
                listener.onScanResults(new LinkedHashSet<>(results.values()));
            }

            @Override
            public void onScanFailed(int errorCode) {
                // A failed start leaves no scan running, so the flag and the timeout are cleared,
                // and onScanStop(false) follows the error directly instead of through the handler.
                scanning = false;
                handler.removeCallbacks(scanPeriodEnd);
                listener.onScanError(errorCode, "BLE-haku epäonnistui: " + errorCode);
                listener.onScanStop(false);
            }
        };

        public BleScanner(Context context, BleScannerInterface listener) {
            this.context = context;
            this.listener = listener;
        }

        public void addServiceFilter(String uuid) {
            // ParcelUuid.fromString throws IllegalArgumentException on text that is not a UUID.
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(uuid)).build();
            // A filter equal to one already added is skipped. Filters are never removed, so they
            // apply to every later scan, and a device then has to match one of them.
            if (!filters.contains(filter)) {
                filters.add(filter);
            }
        }

        public void startScanner() {
            // Checks stop at the first unmet condition, so one call asks the user for at most one
            // thing.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                listener.noBluetoothError();
            } else if (!adapter.isEnabled()) {
                listener.requestBluetooth();
            } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                listener.requestLocationPermissions();
            } else if (!LocationManagerCompat.isLocationEnabled((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))) {
                listener.requestLocationModeOn();
            } else if (!scanning) {
                results.clear();
                scanning = true;
                listener.onScanStart();
                BluetoothLeScannerCompat.getScanner().startScan(filters, new ScanSettings.Builder().build(), scanCallback);
                // Posted after starting; a failure to start arrives through onScanFailed, which
                // cancels this timeout.
                handler.postDelayed(scanPeriodEnd, SCAN_PERIOD);
            }
        }

        /**
         * Reports the stop through the main looper, so that the caller's own code after this call
         * runs before onScanStop.
         */
        public void stopScanner() {
            if (!scanning) {
                return;
            }
            // Cleared before the post, so isScanning is already false when the caller's next line
            // runs.
            scanning = false;
            handler.removeCallbacks(scanPeriodEnd);
            BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
            handler.post(() -> listener.onScanStop(true));
        }

        public boolean isScanning() {
            return scanning;
        }
    }
}
