/*
 * Hosts the WebView that loads the site, and forwards the results of the Bluetooth-enable,
 * location-permission and location-settings requests to BLEJsPeripheral so that the user's scan is
 * tried again.
 */
package com.brarozo.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.brarozo.app.deprecated.MyWebViewClient;

import timber.log.Timber;

/**
 * Shows the app's site in a WebView whose page drives Bluetooth LE through window.BLEJS, and hands
 * the answers to the scan's permission and settings requests back to BLEJsPeripheral.
 */
public class MainActivity extends AppCompatActivity {

    private BLEJsPeripheral blejsPeripheral;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Planting only when no tree exists keeps a recreated activity from adding a second tree,
        // which would log every line twice.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Created after JavaScript is enabled and before loadUrl, so whatever it sets up on the
        // WebView is in place when the page starts loading.
        blejsPeripheral = new BLEJsPeripheral(this, webView);
        webView.setWebViewClient(new MyWebViewClient());
        webView.loadUrl(getString(R.string.site_url));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry is checked; a denial, or the empty arrays of a cancelled request,
        // brings no retry.
        if (requestCode == BLEJsPeripheral.REQUEST_FINE_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            blejsPeripheral.requestUserScanRetry();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Bluetooth enabling retries only on RESULT_OK, but the location settings screen retries
        // whatever its result code.
        if ((requestCode == BLEJsPeripheral.REQUEST_BLUETOOTH_ENABLE && resultCode == RESULT_OK)
                || requestCode == BLEJsPeripheral.GPS_PROVIDER_ENABLED_RESULT) {
            blejsPeripheral.requestUserScanRetry();
        }
    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy, recreation included, so each new activity instance builds its own
        // BLEJsPeripheral.
        blejsPeripheral.destroyInterface();
        super.onDestroy();
    }
}
