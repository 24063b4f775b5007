/*
 * Tests for the UART scan started from the page. The device dialog lists only devices advertised
 * with the UART flag, showing name and address. Each missing precondition (Bluetooth on,
 * fine-location permission, location services on) is asked for in turn, and each answer retries
 * the scan, which then stops at the next missing item. A scan period that runs out with nothing
 * found shows a not-found message, while a stop requested by the page does not.
 */
package com.brarozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ScanTest extends BleTestSupport {

    /**
     * Compared verbatim with the dialog message, since it is not read from a string resource here.
     */
    private static final String NOT_FOUND = "Laitteita ei löytynyt";

    @Test
    public void startScanListsTheUartDevicesByNameAndAddress() {
        advertise("11:22:33:44:55:01", "Kortti 1", true);
        // Advertised without the UART flag, so it must not be listed.
        advertise("11:22:33:44:55:02", "Muu", false);
        advertise("11:22:33:44:55:03", "Kortti 2", true);

        page.startScan();
        idle();

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.ble_scan_started)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.select_ble_device_title), shadowOf(dialog).getTitle().toString());
        ListAdapter rows = dialog.getListView().getAdapter();
        Set<String> shown = new HashSet<>();
        // Row order is not fixed, so rows are gathered into a set as "name address" taken from the
        // two text lines.
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, null);
            shown.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " " + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        assertEquals(new HashSet<>(Arrays.asList("Kortti 1 11:22:33:44:55:01", "Kortti 2 11:22:33:44:55:03")), shown);
    }

    @Test
    public void eachMissingPreconditionIsAskedForAndTheAnswerRetriesTheScan() {
        ShadowActivity shadowActivity = shadowOf(activity);

        // Without Bluetooth support, only a toast appears, and no dialog asks for anything.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        page.startScan();
        assertEquals(activity.getString(R.string.ble_scan_fail_no_bluetooth), ShadowToast.getTextOfLatestToast());
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        // All three preconditions are missing at once. The order below shows that Bluetooth is
        // asked for first, then the permission, then location.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setLocationEnabled(false);
        page.startScan();
        answerDialog(R.string.bluetooth_disabled_message);
        ShadowActivity.IntentForResult enable = shadowActivity.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertEquals(BLEJsPeripheral.REQUEST_BLUETOOTH_ENABLE, enable.requestCode);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Returning the result to the activity retries the scan, which now stops at the missing
        // permission.
        shadowActivity.receiveResult(enable.intent, Activity.RESULT_OK, null);

        answerDialog(R.string.location_permission_request);
        assertEquals(BLEJsPeripheral.REQUEST_FINE_LOCATION, shadowActivity.getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission result is delivered by hand, and it too retries the scan.
        activity.onRequestPermissionsResult(BLEJsPeripheral.REQUEST_FINE_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});

        answerDialog(R.string.gps_disabled_message);
        ShadowActivity.IntentForResult locationSettings = shadowActivity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, locationSettings.intent.getAction());
        assertEquals(BLEJsPeripheral.GPS_PROVIDER_ENABLED_RESULT, locationSettings.requestCode);
        setLocationEnabled(true);
        // A cancelled result still retries. Location is on by now, so the scan finally starts, as
        // the toast shows.
        shadowActivity.receiveResult(locationSettings.intent, Activity.RESULT_CANCELED, null);

        assertEquals(activity.getString(R.string.ble_scan_started), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Checks that the latest dialog is the expected request, accepts it, and runs the work that
     * the answer posts.
     */
    private void answerDialog(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void scanPeriodEndingWithNothingFoundTellsSoButAStopFromThePageDoesNot() {
        page.startScan();
        // A stop from the page shows a stopped toast. Any dialog shown must not carry the
        // not-found message.
        page.stopScan();
        idle();
        assertFalse(NOT_FOUND.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(activity.getString(R.string.ble_scan_stopped), ShadowToast.getTextOfLatestToast());

        page.startScan();
        // Ten seconds lets the scan period end with nothing advertised.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(NOT_FOUND, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
