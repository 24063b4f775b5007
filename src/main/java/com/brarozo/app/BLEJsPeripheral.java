/*
 * Bridges a WebView page to Bluetooth LE by registering itself as the page's BLEJS object. Page
 * calls start scans, pick and connect a UART peripheral, send images and drive informative
 * devices. Results flow back as window.BLEJS calls that are built as strings and evaluated on the
 * main thread. Scan results feed one of two modes, set by startScan or
 * startScanInformativeDevices: a selection dialog for one UART peripheral, or a device list
 * reported to the page. A connect broadcast leads to service discovery, then UART setup, then the
 * ready callback. Images are decoded from base64, scaled, cut to three bytes a pixel, and sent
 * with a CRC appended.
 */
package com.brarozo.app;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brarozo.app.ble.scanner.BleScannerInterface;
import com.brarozo.app.ble.scanner.BluetoothArrayAdapter;
import com.brarozo.app.bluefruit.le.connect.ble.central.BlePeripheral;
import com.brarozo.app.bluefruit.le.connect.ble.central.BlePeripheralUart;
import com.brarozo.app.bluefruit.le.connect.ble.central.UartPacketManager;
import com.brarozo.app.bluefruit.le.connect.utils.DialogUtils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import timber.log.Timber;

/**
 * Made once per WebView. The constructor registers both the page bridge and the broadcast
 * receiver, and destroyInterface stops scanning, disconnects and unregisters the receiver again.
 */
public class BLEJsPeripheral implements BleScannerInterface {

    /**
     * Request codes passed to requestPermissions and startActivityForResult, so the activity's
     * result callbacks can tell the three prompts apart.
     */
    static final int REQUEST_FINE_LOCATION = 100;
    static final int GPS_PROVIDER_ENABLED_RESULT = 99;
    static final int REQUEST_BLUETOOTH_ENABLE = 150;

    /**
     * Name under which the page sees this object, and the prefix of every callback that
     * createMethodCall builds, for example window.BLEJS.onDeviceReady.
     */
    static final String NAMESPACE = "BLEJS";

    private static final String TAG = BLEJsPeripheral.class.getSimpleName();

    private static final String[] PERMISSIONS_FINE_LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    private MainActivity mParentActivity;
    private WebView mWebView;

    /**
     * Set false when a scan starts, and true on any result set or on a user stop. onScanStop shows
     * the no-devices notice only while it is still false.
     */
    private boolean foundDevices;
    private BleScannerInterface.BleScanner bleScanner;
    private BluetoothArrayAdapter deviceSelectorAdapter;
    private AlertDialog selectDialog;
    /**
     * Main-thread handler. Dialogs, adapter changes and evaluateJavascript calls are posted here
     * because page calls arrive on the WebView's bridge thread.
     */
    private Handler uiHandler;

    /**
     * The UART peripheral that is connecting or connected, or null when none is tracked. The
     * broadcast receiver matches incoming addresses against it.
     */
    private BlePeripheral connectedBlePeripheral;
    private InformativeDevice connectedInformativeDevice;
    /**
     * Last scan result picked in the selection dialog. The page's no-argument connectDevice builds
     * a new peripheral from it.
     */
    private ScanResult connectedScanResult;

    /**
     * Chooses where scan results go: false fills the selection dialog, and true reports
     * informative devices to the page.
     */
    private boolean scanInformativeDevices = false;
    // Rebuilt from scan results while page calls on the bridge thread look devices up in it.
    private List<InformativeDevice> foundInformativeDevices = new CopyOnWriteArrayList<>();

    /**
     * Starts as a bundled default image and is replaced by each image that is decoded and scaled
     * for sending.
     */
    Bitmap mBitmap;
    private BlePeripheralUart mBlePeripheralUart;
    /**
     * Passed unchanged as the numberOfPacketsWithResponse argument of every image send.
     */
    private int packetWithResponseEveryPacketCount = 100000000;

    private UartPacketManager mUartManager;

    BLEJsPeripheral(MainActivity mainActivity, WebView wv) {
        mParentActivity = mainActivity;
        mWebView = wv;
        // Exposes the @JavascriptInterface methods below to the page as window.BLEJS.
        wv.addJavascriptInterface(this, NAMESPACE);
        bleScanner = new BleScannerInterface.BleScanner(mainActivity, this);
        uiHandler = new Handler(Looper.getMainLooper());

        mBitmap = BitmapFactory.decodeResource(mParentActivity.getResources(), R.drawable.imagetransfer_default);

        if (mUartManager == null) {
            mUartManager = new UartPacketManager(mParentActivity, null, false, null);
        }
        // Connect and disconnect broadcasts are heard from here on until destroyInterface
        // unregisters the receiver.
        registerGattReceiver(mParentActivity);

    }

    /**
     * Listens only for the connect and disconnect actions, through the app-local broadcast
     * manager, so only broadcasts sent within this process reach mGattUpdateReceiver.
     */
    private void registerGattReceiver(Context context) {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BlePeripheral.kBlePeripheral_OnConnected);
        intentFilter.addAction(BlePeripheral.kBlePeripheral_OnDisconnected);
        LocalBroadcastManager.getInstance(context).registerReceiver(mGattUpdateReceiver, intentFilter);
    }

    private void unregisterGattReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mGattUpdateReceiver);
    }

    /**
     * Runs after service discovery on a connect. It wraps the connected peripheral in a UART and
     * enables it. The status is posted to the main thread, where success tells the page the device
     * is ready and failure shows an error dialog.
     */
    private void startUart() {
        Timber.tag(TAG).d("ImageTransfer start");

        mBlePeripheralUart = new BlePeripheralUart(connectedBlePeripheral);
        mBlePeripheralUart.uartEnable(mUartManager, status -> uiHandler.post(() -> {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Timber.tag(TAG).d("Uart enabled");
                BLEJsPeripheral.this.onDeviceReady(BLEJsPeripheral.this.connectedBlePeripheral);
            } else {
                Timber.tag(TAG).d("Uart error");

                if (mParentActivity != null) {
                    // Held weakly, so the dialog does not keep this UART reachable. If it has been
                    // collected by the time OK is pressed, no disconnect is made.
                    WeakReference<BlePeripheralUart> weakUartRef = new WeakReference<>(mBlePeripheralUart);

                    DialogUtils.keepDialogOnOrientationChanges(new androidx.appcompat.app.AlertDialog.Builder(mParentActivity)
                            .setMessage(R.string.uart_error_peripheralinit)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                        BlePeripheralUart uart = weakUartRef.get();
                                        if (uart != null) {
                                            uart.disconnect();
                                        }
                                    }
                            ).show()
                    );
                }


            }
        }));
    }

    /**
     * Needs connectedBlePeripheral set; disconnect calls it only after its null check. It resets
     * the peripheral and drops the UART before the peripheral itself is disconnected.
     */
    private void stopUart() {
        Timber.tag(TAG).d("ImageTransfer stop");
        connectedBlePeripheral.reset();
        mBlePeripheralUart = null;
    }

    /**
     * Teardown runs in this order: stop scanning, close the selection dialog, drop both
     * connections, then stop hearing broadcasts. Dismissing the dialog runs its dismiss listener,
     * which also stops the scanner and releases the adapter.
     */
    public void destroyInterface() {
        if (bleScanner != null) {
            bleScanner.stopScanner();
        }

        if (selectDialog != null && selectDialog.isShowing()) {
            selectDialog.dismiss();
        }
        disconnect();
        disconnectInformativeDevice();
        unregisterGattReceiver(mParentActivity);
    }

    /**
     * Shared notice dialog used by the three prompts below. The text argument is a string resource
     * id shown as the message, and the yes listener is set on OK as given.
     */
    private AlertDialog.Builder getDialogBuilder(int text, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
        builder.setTitle(R.string.common_notice);
        builder.setMessage(text);
        builder.setPositiveButton(R.string.common_ok, yesListener);

        DialogInterface.OnClickListener finalNoListener;
        if (noListener == null) {
            // Default Reject operation for the user if no listener was specified
            finalNoListener = (dialog, which) -> dialog.dismiss();
        } else {
            finalNoListener = noListener;
        }

        builder.setNegativeButton(R.string.common_cancel, finalNoListener);
        return builder;
    }


    /**
     * OK asks the system for fine location permission, and the result returns to the activity
     * under REQUEST_FINE_LOCATION. Cancel explains with a toast that no scan was started.
     */
    private AlertDialog initLocationPermissionDialog() {
        DialogInterface.OnClickListener reqPermissionYes = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ActivityCompat.requestPermissions(mParentActivity, PERMISSIONS_FINE_LOCATION, REQUEST_FINE_LOCATION);
            }
        };

        DialogInterface.OnClickListener reqPermissionNo = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Toast.makeText(mParentActivity, mParentActivity.getString(R.string.ble_scan_not_started) + "\n" + mParentActivity.getString(R.string.location_permission_denied), Toast.LENGTH_SHORT).show();

            }
        };

        AlertDialog.Builder builder = getDialogBuilder(R.string.location_permission_request, reqPermissionYes, reqPermissionNo);
        return builder.create();
    }

    /**
     * OK opens the system location settings, and the result returns to the activity under
     * GPS_PROVIDER_ENABLED_RESULT. Cancel explains with a toast that no scan was started.
     */
    private AlertDialog initLocationEnableDialog() {
        DialogInterface.OnClickListener reqPermissionYes = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                mParentActivity.startActivityForResult(intent, GPS_PROVIDER_ENABLED_RESULT);
            }
        };

        DialogInterface.OnClickListener reqPermissionNo = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Toast.makeText(mParentActivity, mParentActivity.getString(R.string.ble_scan_not_started) + "\n" + mParentActivity.getString(R.string.gps_disabled_denied), Toast.LENGTH_SHORT).show();

            }
        };

        AlertDialog.Builder builder = getDialogBuilder(R.string.gps_disabled_message, reqPermissionYes, reqPermissionNo);
        return builder.create();
    }

    /**
     * OK starts the system Bluetooth enable request. Passing null below leaves Cancel with the
     * default dismiss-only listener, so no toast follows.
     */
    private AlertDialog initBluetoothEnableDialog() {
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                mParentActivity.startActivityForResult(enableBluetoothIntent, REQUEST_BLUETOOTH_ENABLE);
            }
        };


        AlertDialog.Builder builder = getDialogBuilder(R.string.bluetooth_disabled_message, yesListener, null);
        return builder.create();
    }


    /**
     * This callback and the three below only prompt or inform the user. None of them starts a scan
     * itself, so the page has to start one again.
     */
    @Override
    public void requestLocationModeOn() {
        initLocationEnableDialog().show();
    }

    @Override
    public void noBluetoothError() {
        Toast.makeText(mParentActivity, mParentActivity.getString(R.string.ble_scan_fail_no_bluetooth), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void requestBluetooth() {
        initBluetoothEnableDialog().show();
    }

    @Override
    public void requestLocationPermissions() {
        initLocationPermissionDialog().show();
    }

    /**
     * Every result set counts as found, even an empty one. In selection mode it replaces the
     * dialog's whole list. In informative mode the page receives the whole set again.
     */
    @Override
    public void onScanResults(Set<ScanResult> scanResults) {
        foundDevices = true;
        if (!scanInformativeDevices) {
            openSelectMenu(new ArrayList<>(scanResults));
        } else {
            onInformativeDevicesFound(new ArrayList<>(scanResults));
        }
    }

    @Override
    public void onScanError(int reasonCode, String errorMessage) {
        Toast.makeText(mParentActivity, errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Resets the found flag for this scan. In selection mode an empty dialog opens now, and
     * results fill it in as they arrive.
     */
    @Override
    public void onScanStart() {
        foundDevices = false;
        Toast.makeText(mParentActivity, mParentActivity.getString(R.string.ble_scan_started), Toast.LENGTH_SHORT).show();
        if(!scanInformativeDevices) openSelectMenu(new ArrayList<>());
    }

    /**
     * Failed stops do nothing. A successful stop always tells the page the informative scan ended,
     * whichever mode ran. The not-found notice appears only if no result set arrived and the user
     * did not stop the scan.
     */
    @Override
    public void onScanStop(boolean wasSuccess) {
        if (wasSuccess) {
            Toast.makeText(mParentActivity, mParentActivity.getString(R.string.ble_scan_stopped), Toast.LENGTH_SHORT).show();
            onInformativeDeviceScanStop();

            if(!foundDevices) {
                // Closing the empty selection dialog runs its dismiss listener, which stops the
                // scanner and releases the adapter.
                if (selectDialog != null && selectDialog.isShowing()) {
                    selectDialog.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
                builder.setTitle("Huomio");
                builder.setMessage("Laitteita ei löytynyt");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * New devices are built first, then the shared list is cleared and refilled. Each device is
     * reported to the page as it is added, so the page receives the full set on every scan update,
     * including devices it saw before.
     */
    private void onInformativeDevicesFound(ArrayList<ScanResult> scanResults) {
        List<InformativeDevice> informativeDevices = new ArrayList<>();
        for (ScanResult sr : scanResults) {
            informativeDevices.add(new InformativeDevice(this, sr));
        }

        foundInformativeDevices.clear();

        for (InformativeDevice device : informativeDevices) {
            foundInformativeDevices.add(device);
            onInformativeDeviceFound(device);
        }
    }

    /**
     * Acts only while scanning. The first call creates the adapter on the calling thread, and
     * later calls post a replacement of its contents. Showing the dialog is posted separately, so
     * repeated results update one open dialog.
     */
    private void openSelectMenu(final List<ScanResult> blDeviceList) {
        if (bleScanner.isScanning()) {
            Timber.tag(TAG).d("Showing result list.");
            if (deviceSelectorAdapter == null) {
                deviceSelectorAdapter = new BluetoothArrayAdapter(mParentActivity, blDeviceList);
            } else {
                // just modify it
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog may have been dismissed, and the adapter dropped, meanwhile.
                        if (deviceSelectorAdapter == null) {
                            return;
                        }
                        deviceSelectorAdapter.clear();
                        deviceSelectorAdapter.addAll(blDeviceList);

                    }
                });
            }

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Prevents a second dialog when results arrive while one is already shown.
                    // Nor is one reopened once a dismissal has dropped the adapter.
                    if (deviceSelectorAdapter != null && (selectDialog == null || !selectDialog.isShowing())) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
                        builder.setTitle(R.string.select_ble_device_title);

                        builder.setAdapter(deviceSelectorAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Both reads return the same item. The pick is kept for the page's
                                // later connectDevice, then any current connection is dropped and
                                // the new peripheral connects.
                                ScanResult selection = deviceSelectorAdapter.getItem(which);
                                connectedScanResult = deviceSelectorAdapter.getItem(which);
                                connectDevice(new BlePeripheral(selection));
                            }
                        });

                        builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // stopScanning also marks devices as found, so no not-found notice
                                // follows a cancel.
                                stopScanning();
                            }
                        });

                        // Runs on every dismissal, including after a pick, so picking a device
                        // also ends the scan.
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                BLEJsPeripheral.this.stopScanning();
                                if (deviceSelectorAdapter != null) {
                                    deviceSelectorAdapter.clear();
                                    deviceSelectorAdapter = null;
                                }
                            }
                        });

                        // Kept so that later result posts, onScanStop and destroyInterface can
                        // check whether it is showing.
                        selectDialog = builder.show();

                    }
                }
            });
        } else {
            Timber.tag(TAG).d("Select menu was not opened, was not scanning.");
        }
    }

    /**
     * Starts a new scan with the UART service filter and leaves the mode flag as it is.
     */
    public void requestUserScanRetry() {
        startScanning();
    }

    /**
     * Any existing connection is dropped first, so at most one UART peripheral is tracked; a null
     * argument only disconnects. The page is told that connecting has begun. The connected and
     * ready callbacks come later, from the broadcast receiver and startUart.
     */
    private void connectDevice(BlePeripheral blePeripheral) {
        disconnect();
        if (blePeripheral != null) {
            blePeripheral.connect(mParentActivity);
            connectedBlePeripheral = blePeripheral;
            onDeviceStartConnecting(blePeripheral);
        }
    }

    /**
     * Does nothing when no peripheral is tracked. The UART stops before the peripheral it wraps is
     * disconnected. The field is then cleared, so the later disconnect broadcast finds nothing
     * tracked and is still reported to the page.
     */
    private void disconnect() {
        if(connectedBlePeripheral != null) {
            stopUart();
            connectedBlePeripheral.disconnect();
            connectedBlePeripheral = null;
        }
    }

    /**
     * Both scan modes filter for the UART service.
     */
    private void startScanning() {
        bleScanner.addServiceFilter(BlePeripheralUart.kUartServiceUUID.toString());
        bleScanner.startScanner();
    }

    private void stopScanning() {
        bleScanner.stopScanner();
        foundDevices = true; // Disable the device-not-found dialog after the scan is stopped by the user.
    }

    //region PERIPHERAL BLE DATA

    private void sendBleImageData(String base64Image) {
        // Runs on the caller's thread, which for sendImage is the bridge thread. The page hears
        // that the send started before any decoding, so a decode failure still pairs that start
        // with an end of false.
        onImageSendStart();
        // Only the PNG and JPEG data URL prefixes are removed; plain base64 passes through
        // unchanged.
        base64Image = base64Image.replace( "data:image/png;base64,", "" );
        base64Image = base64Image.replace( "data:image/jpeg;base64,", "" );

        byte[] decodedString;
        try {
            decodedString = Base64.decode(base64Image, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Malformed base64 becomes an empty array. The bitmap decode below rejects it, and the
            // send ends as failed.
            decodedString = new byte[0];
        }
        // The input must decode to an image; decodeByteArray returns null for bytes it cannot
        // decode, and the send ends there as failed.
        mBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        if (mBitmap == null) {
            onImageSendEnd(false);
            return;
        }
        // Every image is stretched to exactly 300 by 400 pixels, whatever its aspect ratio,
        // without filtering, so w is 300 and h is 400 below.
        mBitmap = Bitmap.createScaledBitmap(mBitmap, 300, 400, false);

        int h = mBitmap.getHeight();
        int w = mBitmap.getWidth();

        // Get pixels
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The blank ARGB_8888 bitmap only sizes the buffer. At 300 pixels of 4 bytes, a row is
        // 1200 bytes, and 400 rows give 480000 bytes, which copyPixelsToBuffer fills from the
        // scaled image.
        ByteBuffer buffer = ByteBuffer.allocate(bmp.getRowBytes() * bmp.getHeight());
        mBitmap.copyPixelsToBuffer(buffer);
        byte[] pixels = buffer.array();

        byte[] pixelsRgb = new byte[w * h * 3];

        int p = 0;
        // Keeps the first three of every four bytes and drops the fourth, so 480000 bytes become
        // the 360000 of pixelsRgb, which is 300 times 400 times 3.
        for (int i = 0; i < pixels.length; i++) {
            if ((i % 4) != 3) {
                pixelsRgb[p] = pixels[i];
                p++;
            }
        }

        // Frees the sizing bitmap; only its dimensions and row size were used.
        bmp.recycle();

        // Prepare ImageBuffer format
        final int kCommandBasicSize = 7;

        // A 7-byte header plus the pixels, which for 300 by 400 is 7 plus 360000, or 360007 bytes.
        // The header holds two command bytes, a bits-per-pixel byte of 24, then width and height
        // as little-endian 16-bit values. So 300 goes out as 0x2C 0x01 and 400 as 0x90 0x01.
        final int imageBufferSize = kCommandBasicSize + pixelsRgb.length;
        ByteBuffer byteBuffer = ByteBuffer.allocate(imageBufferSize).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(")D".getBytes());
        byteBuffer.put((byte) (24));        // 24 bits per pixel
        byteBuffer.putShort((short) w);
        byteBuffer.putShort((short) h);
        byteBuffer.put(pixelsRgb);

        Timber.tag(TAG).d("Send packet with every packet count:" + packetWithResponseEveryPacketCount);
        sendCrcData(byteBuffer.array(), packetWithResponseEveryPacketCount);
    }

    /**
     * Appends a CRC to the whole buffer and hands it to the UART manager, which sends it packet by
     * packet. Progress is multiplied by 100 and truncated, so 0.425 reaches the page as 42, with
     * 100 as the total. The final status ends the send as a success or a failure.
     */
    private void sendCrcData(byte[] data, int numberOfPacketsWithResponse) {
        // The activity is needed to build the error dialog. In these two early returns no packet
        // goes out and the page gets no end callback.
        if (mParentActivity == null) {
            return;
        }

        if (mUartManager == null) {
            Timber.tag(TAG).e("uArtManager was null, sending cancelled.");
            return;
        }
        byte[] bufferCrc = BlePeripheralUart.appendCrc(data);
        Timber.tag(TAG).d("crcData built, preparing to send...");
        mUartManager.sendEachPacketSequentially(mBlePeripheralUart, bufferCrc, numberOfPacketsWithResponse, progress -> BLEJsPeripheral.this.onImageSendProgressChange((int) (progress * 100)),
                result -> {
                    // Any status other than GATT_SUCCESS ends the send as failed and shows an
                    // error dialog.
                    if (result != BluetoothGatt.GATT_SUCCESS) {
                        BLEJsPeripheral.this.onImageSendEnd(false);
                        DialogUtils.keepDialogOnOrientationChanges(new androidx.appcompat.app.AlertDialog.Builder(mParentActivity)
                                .setMessage(R.string.imagetransfer_senddata_error)
                                .setPositiveButton(android.R.string.ok, null)
                                .show()
                        );
                    } else if (result == BluetoothGatt.GATT_SUCCESS) {
                        BLEJsPeripheral.this.onImageSendEnd(true);
                    }
                });
    }
    //endregion

    /// region JAVASCRIPT TO JAVA INTERFACES

    @JavascriptInterface
    public void startScan() {
        // Clears the informative flag, so this scan's results fill the selection dialog.
        scanInformativeDevices = false;
        startScanning();
    }

    @JavascriptInterface
    public void stopScan() {
        stopScanning();
    }

    /**
     * Builds a new peripheral from the scan result last picked in the selection dialog. Any
     * current connection is dropped first.
     */
    @JavascriptInterface
    public void connectDevice() {
        connectDevice(new BlePeripheral(connectedScanResult));
    }

    @JavascriptInterface
    public void disconnectDevice() {
        disconnect();
    }

    @JavascriptInterface
    public void sendText(String text) {
        Timber.tag(TAG).e("Text data sending is not supported.");
    }

    @JavascriptInterface
    public void readText() {
        Timber.tag(TAG).e("Text data reading is not supported.");
    }

    @JavascriptInterface
    public void readUserData() {
        Timber.tag(TAG).e("User data reading is not supported.");
    }

    /**
     * The whole decode, scale and pixel conversion runs on the bridge thread that made this call,
     * before the data reaches the UART manager.
     */
    @JavascriptInterface
    public void sendImage(String imageData) {
        Timber.tag(TAG).w("sendImageData");
        sendBleImageData(imageData);
    }

    @JavascriptInterface
    public void startScanInformativeDevices() {
        // Informative mode: results replace foundInformativeDevices and are reported to the page
        // one by one, and no dialog opens.
        scanInformativeDevices = true;
        startScanning();
    }

    @JavascriptInterface
    public void connectInformativeDevice(String address) {
        // Looks the address up among the latest scan's devices by exact string match. An unknown
        // address does nothing and sends no callback. A match is tracked before connect is called,
        // so later writes and disconnects reach it.
        InformativeDevice selected = null;
        for (InformativeDevice id : foundInformativeDevices) {
            if (id.getDevice().getAddress().equals(address)) {
                selected = id;
                break;
            }
        }

        if(selected != null) {
            connectedInformativeDevice = selected;
            selected.connect(mParentActivity, true);
        }
    }

    @JavascriptInterface
    public void disconnectInformativeDevice() {
        // Also called from destroyInterface. It does nothing when no informative device is
        // tracked.
        if(connectedInformativeDevice != null) {
            connectedInformativeDevice.disconnect();
            connectedInformativeDevice = null;
        }
    }

    @JavascriptInterface
    public void writeInformativeCharacteristic(String uuid, String value, String address) {
        // Ignored when no informative device is tracked; otherwise all three strings are passed on
        // unchanged.
        if (connectedInformativeDevice != null) {
            connectedInformativeDevice.writeInformativeCharacteristic(uuid, value, address);
        }
    }

    // endregion

    /// region JAVA TO JAVASCRIPT REQUESTS

    private String createMethodCall(String method, String[] params) {
        // Builds a call on the page's BLEJS object, with each parameter as a double-quoted string
        // and commas between them. For example, onImageSendProgressChange with 42 and 100 gives
        // window.BLEJS.onImageSendProgressChange("42","100"). A null or empty array gives empty
        // parentheses.
        StringBuilder builder = new StringBuilder("window." + NAMESPACE + "." + method);
        builder.append("(");
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                builder.append('"');
                // Escape the value so it stays inside the JavaScript string literal
                String param = params[i];
                // A null parameter is still appended, as the text null inside the quotes, because
                // the conditional has type String and StringBuilder appends null as that text.
                builder.append(param == null ? null : param.replace("\\", "\\\\").replace("\"", "\\\"")
                        .replace("\n", "\\n").replace("\r", "\\r"));
                builder.append('"');
                if (i < params.length - 1) {
                    builder.append(",");
                }
            }
        }
        builder.append(")");
        return builder.toString();
    }

    private void executeJavascriptMethod(final String jsCall) {
        // evaluateJavascript must run on the main thread, so the call is posted there. The
        // callback only logs the value the page returned.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(jsCall, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Timber.tag(TAG).d(jsCall + " - " + s);
                    }
                });
            }
        });

    }

    private String[] bluetoothDeviceToParams(BlePeripheral blePeripheral) {
        // Name first, then address, which is the argument order of the page's device callbacks.
        return new String[]{blePeripheral.getName(), blePeripheral.getDevice().getAddress()};
    }

    private String[] informativeBluetoothDeviceToParams(InformativeDevice device) {
        return new String[]{device.getDevice().getName(), device.getDevice().getAddress()};
    }

    public void onDeviceStartConnecting(BlePeripheral blePeripheral) {
        // These notifiers each turn their arguments into strings and post one page call. They can
        // be called from any thread, because executeJavascriptMethod does the posting.
        String method = createMethodCall("onDeviceStartConnecting", bluetoothDeviceToParams(blePeripheral));
        executeJavascriptMethod(method);
    }

    public void onDeviceReady(BlePeripheral blePeripheral) {
        String method = createMethodCall("onDeviceReady", bluetoothDeviceToParams(blePeripheral));
        executeJavascriptMethod(method);
    }

    public void onDeviceConnected(BlePeripheral blePeripheral) {
        String method = createMethodCall("onDeviceConnected", bluetoothDeviceToParams(blePeripheral));
        executeJavascriptMethod(method);
    }

    public void onDeviceDisconnected(BlePeripheral blePeripheral) {
        // No device fields are sent; the page gets a call with no arguments, so the receiver's
        // null argument has no effect.
        String method = createMethodCall("onDeviceDisconnected", new String[]{});
        executeJavascriptMethod(method);
    }

    public void onTextDataWrite(String status) {
        String method = createMethodCall("onTextDataWrite", new String[]{status});
        executeJavascriptMethod(method);
    }

    public void onTextDataRead(String result) {
        String method = createMethodCall("onTextDataRead", new String[]{result});
        executeJavascriptMethod(method);
    }

    public void onImageSendStart() {
        String method = createMethodCall("onImageSendStart", new String[]{});
        executeJavascriptMethod(method);
    }

    public void onImageSendEnd(boolean success) {
        // The flag goes out as the quoted string true or false, not as a JavaScript boolean.
        String method = createMethodCall("onImageSendEnd", new String[]{String.valueOf(success)});
        executeJavascriptMethod(method);
    }

    public void onImageSendProgressChange(int percent) {
        String method = createMethodCall("onImageSendProgressChange", new String[]{String.valueOf(percent), String.valueOf(100)});
        executeJavascriptMethod(method);
    }

    public void onInformativeDeviceScanStop() {
        String method = createMethodCall("onInformativeDeviceScanStop", new String[]{});
        executeJavascriptMethod(method);
    }

    public void onInformativeDeviceFound(InformativeDevice infoDevice) {
        String method = createMethodCall("onInformativeDeviceFound", informativeBluetoothDeviceToParams(infoDevice));
        executeJavascriptMethod(method);
    }

    public void onInformativeDeviceConnected() {
        String method = createMethodCall("onInformativeDeviceConnected", new String[]{});
        executeJavascriptMethod(method);
    }

    public void onInformativeDeviceServicesDiscovered() {
        String method = createMethodCall("onInformativeDeviceServicesDiscovered", new String[]{});
        executeJavascriptMethod(method);
    }

    public void onInformativeDeviceCharacteristicsRead() {
        String method = createMethodCall("onInformativeDeviceCharacteristicsRead", new String[]{});
        executeJavascriptMethod(method);
    }

    public void onInformativeCharacteristicRead(String characteristic, String service, String properties, String value, String address) {
        // Five strings in this order; any null among them reaches the page as the text null.
        String method = createMethodCall("onInformativeCharacteristicRead", new String[]{characteristic, service, properties, value, address});
        executeJavascriptMethod(method);
    }

    public void onInformativeCharacteristicWrite(String characteristic, String address) {
        String method = createMethodCall("onInformativeCharacteristicWrite", new String[]{characteristic, address});
        executeJavascriptMethod(method);
    }

    public void onInformativeDeviceReconnect(String address) {
        String method = createMethodCall("onInformativeDeviceReconnect", new String[]{address});
        executeJavascriptMethod(method);
    }

    public void onInformativeDeviceError(String code, String description) {
        String method = createMethodCall("onInformativeDeviceError", new String[]{code, description});
        executeJavascriptMethod(method);
    }

    //endregion

    // BLE FUNCTIONALITY

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast carries the peripheral's address, and the action chooses the branch.
            final String action = intent.getAction();
            final String address = intent.getStringExtra(BlePeripheral.kExtra_deviceAddress);
            // Broadcasts of a peripheral other than the connected one are stale and ignored. With
            // none connected, a late connect is dropped and a disconnect is still reported.
            final boolean isConnectedPeripheral = connectedBlePeripheral != null && connectedBlePeripheral.getDevice().getAddress().equals(address);
            if (address != null) {

                if (BlePeripheral.kBlePeripheral_OnConnected.equals(action) && isConnectedPeripheral) {
                    Timber.tag(TAG).d("BLE Device has been connected.");

                    connectedBlePeripheral.getName();
                    // Services are discovered before the UART is set up. startUart runs whatever
                    // status the discovery reports.
                    connectedBlePeripheral.discoverServices(new BlePeripheral.CompletionHandler() {
                        @Override
                        public void completion(int status) {
                            startUart();
                        }
                    });

                    // The page hears connected right away, before discovery and UART setup finish.
                    // onDeviceReady follows only when the UART enables with GATT_SUCCESS.
                    BLEJsPeripheral.this.onDeviceConnected(connectedBlePeripheral);

                } else if (BlePeripheral.kBlePeripheral_OnDisconnected.equals(action) && (connectedBlePeripheral == null || isConnectedPeripheral)){
                    Timber.tag(TAG).d("BLE Device has been disconnected.");
                    // Cleared before notifying, so the callback receives null. It sends no device
                    // fields anyway.
                    connectedBlePeripheral = null;
                    BLEJsPeripheral.this.onDeviceDisconnected(connectedBlePeripheral);
                }

            }
            else {
                Timber.tag(TAG).w("UartPacketManagerBase mGattUpdateReceiver with null peripheral");
            }

        }
    };

}
