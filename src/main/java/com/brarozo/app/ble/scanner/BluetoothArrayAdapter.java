/*
 * Shows scan results as two-line rows: ArrayAdapter inflates and recycles the platform's two-line
 * layout, and getView then overwrites both texts.
 */
package com.brarozo.app.ble.scanner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brarozo.app.bluefruit.le.connect.ble.central.BlePeripheral;

import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Rows of the device dialog: each found device's name and address.
 */
public class BluetoothArrayAdapter extends ArrayAdapter<ScanResult> {

    public BluetoothArrayAdapter(Context context, List<ScanResult> scanResults) {
        // ArrayAdapter fills text1 with each item's toString, and getView replaces that at once.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, scanResults);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        // The name comes from BlePeripheral.getName, so an advertised name wins over the device's
        // stored name; a null name leaves the text empty.
        ScanResult scanResult = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(new BlePeripheral(scanResult).getName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(scanResult.getDevice().getAddress());
        return row;
    }
}
