/*
 * Robolectric tests that drive the page bridge through picking a scanned device, connecting its
 * UART service and sending images. They check both the JavaScript calls made back into the page
 * and the raw bytes written to the TX characteristic. uartService builds a fake UART service whose
 * TX characteristic records every value set on it into txBytes. pickAndConnect advertises a
 * device, opens the scan dialog, clicks that device's row, gives the shadow GATT the service and
 * reports the connection. Both txBytes and pageCalls() build up over a test, so tests that check
 * several rounds reset them first.
 */
package com.brarozo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.brarozo.app.bluefruit.le.connect.ble.central.BlePeripheralUart;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Native graphics mode makes Android bitmap operations produce real pixel values, and the
 * pixel-byte assertions in the image test depend on that.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectAndSendImageTest extends BleTestSupport {

    private static final String ADDRESS = "11:22:33:44:55:66";

    /** Everything the app writes to TX, in order. */
    private final ByteArrayOutputStream txBytes = new ByteArrayOutputStream();

    /**
     * TX accepts writes with and without response, and RX only notifies, so the app can find and
     * enable both halves of the UART.
     */
    private BluetoothGattService uartService() {
        BluetoothGattService service = new BluetoothGattService(BlePeripheralUart.kUartServiceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BlePeripheralUart.kUartTxCharacteristicUUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE) {
            // The value is captured when the app sets it, before the write is issued. A value
            // whose write later fails is therefore still recorded.
            @Override
            public boolean setValue(byte[] value) {
                txBytes.writeBytes(value);
                return super.setValue(value);
            }
        };
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BlePeripheralUart.kUartRxCharacteristicUUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The standard Client Characteristic Configuration descriptor, which the app writes to
        // switch on RX notifications.
        rx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        return service;
    }

    private ShadowBluetoothGatt pickAndConnect(BluetoothGattService service) {
        // Default device used by most tests.
        return pickAndConnect(ADDRESS, "Kortti", service);
    }

    /** Picks the device in the scan dialog; the peripheral offers the given service and connects. */
    private ShadowBluetoothGatt pickAndConnect(String address, String name, BluetoothGattService service) {
        advertise(address, name, true);
        page.startScan();
        idle();
        // The dialog rows hold ScanResult items. The row is found by address because other
        // advertised devices can be listed too. The address must be present, or the index runs
        // past the end.
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        int position = 0;
        while (!((ScanResult) list.getItemAtPosition(position)).getDevice().getAddress().equals(address)) {
            position++;
        }
        list.performItemClick(null, position, position);
        ShadowBluetoothGatt gatt = lastGatt(address);
        // The service is added after the click opens the GATT but before the connection is
        // reported, so service discovery finds it.
        gatt.addDiscoverableService(service);
        // Notifications are allowed on every characteristic so that enabling RX notifications
        // succeeds in the shadow.
        service.getCharacteristics().forEach(gatt::allowCharacteristicNotification);
        gatt.notifyConnection(address);
        // Runs the work posted by connection and discovery, so the device-ready calls have
        // happened before this returns.
        idle();
        return gatt;
    }

    /** The connection calls made into the page so far. */
    private static List<String> deviceCalls() {
        // Keeps only the connection-state calls and drops scan and image calls, so tests can
        // compare whole sequences.
        return pageCalls().stream().filter(call -> call.startsWith("window.BLEJS.onDevice")).collect(Collectors.toList());
    }

    @Test
    public void pickingADeviceConnectsItAndEnablesItsUart() {
        pickAndConnect(uartService());

        // The page receives name then address, for example ("Kortti","11:22:33:44:55:66").
        String device = "(\"Kortti\",\"" + ADDRESS + "\")";
        assertEquals(Arrays.asList("window.BLEJS.onDeviceStartConnecting" + device, "window.BLEJS.onDeviceConnected" + device,
                "window.BLEJS.onDeviceReady" + device), deviceCalls());
    }

    @Test
    public void pickingAnotherDeviceConnectsThatOne() {
        pickAndConnect(uartService());
        // Cleared so that only the second device's calls are compared.
        pageCalls().clear();
        String other = "11:22:33:44:55:77";
        pickAndConnect(other, "Toinen", uartService());

        String device = "(\"Toinen\",\"" + other + "\")";
        assertEquals(Arrays.asList("window.BLEJS.onDeviceStartConnecting" + device, "window.BLEJS.onDeviceConnected" + device,
                "window.BLEJS.onDeviceReady" + device), deviceCalls());
    }

    @Test
    public void sendImageWritesThePngAndJpegAsHeaderPixelsAndChecksum() throws Exception {
        pickAndConnect(uartService());

        // Both formats must give the same bytes, so each round resets txBytes and pageCalls first.
        for (String format : new String[]{"png", "jpeg"}) {
            txBytes.reset();
            pageCalls().clear();
            page.sendImage("data:image/" + format + ";base64," + solidImage(format, 0x808080));
            idle();

            byte[] sent = txBytes.toByteArray();
            // The 30×40 source arrives as 300×400 pixels: 7 header bytes + 360000 pixel bytes + 1
            // checksum byte = 360008.
            assertEquals(7 + 300 * 400 * 3 + 1, sent.length);
            // Two marker bytes, then 24 (3 bytes × 8 bits per pixel), then width 300 as 0x2C,0x01
            // and height 400 as 0x90,0x01, both low byte first.
            assertArrayEquals(new byte[]{')', 'D', 24, 0x2C, 0x01, (byte) 0x90, 0x01}, Arrays.copyOf(sent, 7));
            // The checksum is the bitwise complement of the wrapping byte sum of everything before
            // it, header included. A sum of 0x05 would give 0xFA.
            byte sum = 0;
            for (int i = 0; i < sent.length - 1; i++) {
                sum += sent[i];
            }
            assertEquals((byte) ~sum, sent[sent.length - 1]);
            // Grey, so that every byte of every pixel is 0x80 whatever the host's channel order;
            // an alpha byte left in would be 0xFF.
            byte[] pixels = new byte[300 * 400 * 3];
            Arrays.fill(pixels, (byte) 0x80);
            assertArrayEquals(pixels, Arrays.copyOfRange(sent, 7, sent.length - 1));
            // Progress is reported out of 100, with a midway report at 50. It ends with 100/100
            // followed by a success flag.
            assertEquals("window.BLEJS.onImageSendStart()", pageCalls().get(0));
            assertTrue(pageCalls().contains("window.BLEJS.onImageSendProgressChange(\"50\",\"100\")"));
            assertEquals(Arrays.asList("window.BLEJS.onImageSendProgressChange(\"100\",\"100\")", "window.BLEJS.onImageSendEnd(\"true\")"),
                    pageCalls().subList(pageCalls().size() - 2, pageCalls().size()));
        }
    }

    /**
     * TYPE_INT_RGB holds no alpha, so the encoded file is plain RGB. Only the base64 body is
     * returned, and callers add the data-URL prefix.
     */
    private static String solidImage(String format, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 30; x++) {
            for (int y = 0; y < 40; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        ImageIO.write(image, format, encoded);
        return Base64.getEncoder().encodeToString(encoded.toByteArray());
    }

    @Test
    public void uartMissingUndecodableImageFailedWriteAndDisconnectAreReported() throws Exception {
        BluetoothGattService other = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // These are sent before any device is connected. The first contains characters outside the
        // base64 alphabet. Each attempt must still end with onImageSendEnd("false").
        for (String notAnImage : new String[]{"data:image/png;base64,@@", "data:image/png;base64,bm90IGFuIGltYWdl"}) {
            page.sendImage(notAnImage);
            assertEquals("window.BLEJS.onImageSendEnd(\"false\")", last(pageCalls()));
        }

        // A service with a random UUID has no UART, so UART setup fails and an error dialog
        // appears. Confirming it must disconnect the device.
        pickAndConnect(other);
        Dialog uartError = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.uart_error_peripheralinit), ((TextView) uartError.findViewById(android.R.id.message)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) uartError).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("window.BLEJS.onDeviceDisconnected()", last(pageCalls()));

        ShadowBluetoothGatt gatt = pickAndConnect(uartService());
        // Every later characteristic write reports failure, so the send must end false and show
        // the send-error dialog.
        gatt.setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        page.sendImage("data:image/png;base64," + solidImage("png", 0));
        assertEquals("window.BLEJS.onImageSendEnd(\"false\")", last(pageCalls()));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.imagetransfer_senddata_error), message.getText().toString());

        page.disconnectDevice();
        assertEquals("window.BLEJS.onDeviceDisconnected()", last(pageCalls()));
    }

    /**
     * The list must not be empty.
     */
    private static String last(List<String> calls) {
        return calls.get(calls.size() - 1);
    }
}
