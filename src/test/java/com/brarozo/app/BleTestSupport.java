/*
 * Base for Robolectric tests of the app. Before each test it grants fine location and turns the
 * shadow Bluetooth adapter and location on, so BleScanner's checks pass. It then launches
 * MainActivity and takes the object registered as the page's BLEJS interface. A shadow WebView
 * records every script the app evaluates in a static list, which pageCalls returns after running
 * the main looper. Helpers look up devices and their newest GATT, and advertise feeds a scan
 * result built from raw advertising bytes to the shadow LE scanner.
 */
package com.brarozo.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.brarozo.app.bluefruit.le.connect.ble.central.BlePeripheralUart;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowWebView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts MainActivity with Bluetooth on, location on and permitted, and gives the page's side of
 * window.BLEJS and every call the app evaluates back into the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BleTestSupport.RecordingWebView.class)
public abstract class BleTestSupport {

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static and shared by every test, so startApp clears it first.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            calls.add(script);
            // Still hands the script to the default shadow, so behaviour is unchanged apart from
            // the recording.
            super.evaluateJavascript(script, resultCallback);
        }
    }

    private ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected BLEJsPeripheral page;

    @Before
    public void startApp() {
        RecordingWebView.calls.clear();
        // Set before the activity is built, so anything it checks at start already sees these
        // states.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        setLocationEnabled(true);
        // setup runs create, start, postCreate, resume and visible, so onCreate has created the
        // WebView and the interface.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = (BLEJsPeripheral) shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("BLEJS");
    }

    /** Its receiver stays registered with the process-wide LocalBroadcastManager until then. */
    @After
    public void closeApp() {
        controller.destroy();
    }

    /** Runs what is due on the main thread and returns the calls made into the page so far. */
    protected static List<String> pageCalls() {
        // Work that is posted, such as onScanStop or the next packet, runs only when the looper is
        // idled, so calls made through a handler show up only after this.
        idle();
        return RecordingWebView.calls;
    }

    protected static void idle() {
        // Runs only tasks already due; delayed ones, such as the scan timeout, need the clock
        // advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void setLocationEnabled(boolean enabled) {
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(enabled);
    }

    protected static BluetoothDevice device(String address) {
        // getRemoteDevice throws IllegalArgumentException unless the address is uppercase hex in
        // colon-separated form.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    protected static ShadowBluetoothGatt lastGatt(String address) {
        List<BluetoothGatt> gatts = shadowOf(device(address)).getBluetoothGatts();
        // The newest GATT, i.e. the one from the latest connectGatt; throws if the device never
        // connected.
        return shadowOf(gatts.get(gatts.size() - 1));
    }

    /** Names a device and makes it advertise its name, and the UART service when asked, to the next scan. */
    protected static void advertise(String address, String name, boolean uart) {
        // 31 bytes is the legacy advertising payload, and the zero bytes after the last structure
        // end the parse; a name longer than 29 bytes, or 11 bytes with uart, overflows the buffer.
        ByteBuffer data = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
        byte[] nameBytes = name.getBytes();
        // Each structure is a length byte that counts the type byte and the payload, then the
        // type, then the payload: a 4-byte name gives a length of 5.
        data.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        if (uart) {
            // 17 is one type byte plus a 16-byte UUID, written with the low 64 bits first because
            // advertisements carry 128-bit UUIDs little-endian.
            data.put((byte) 17).put((byte) 0x07)
                    .putLong(BlePeripheralUart.kUartServiceUUID.getLeastSignificantBits())
                    .putLong(BlePeripheralUart.kUartServiceUUID.getMostSignificantBits());
        }
        // Matches the advertised name, so both name sources give the same text.
        shadowOf(device(address)).setName(name);
        // RSSI -50 and a zero timestamp; the record is parsed from the raw bytes, as a real scan's
        // record would be.
        ScanResult result = new ScanResult(device(address), ScanRecord.parseFromBytes(data.array()), -50, 0);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
    }
}
