package com.example.H5PlusPlugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPluginNewTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String OTHER = "66:77:88:99:AA:BB";
    /** 0x0B frame: header, byte 1, length 4, three data bytes, checksum 0x90. */
    private static final byte[] BINARY_FRAME = {0x0B, 0x01, 0x04, 0x10, 0x20, 0x30, (byte) 0x90};
    /** 0x02 frame in ASCII hex: byte 01, count 03, data 10 20 30, checksum 9C, final pair 03. */
    private static final String HEX_FRAME = "\u000201031020309C03";

    private final BluetoothPluginNew plugin = new BluetoothPluginNew();
    private final PageWebview page = PageWebview.open();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() {
        shadowOf(adapter).setEnabled(true);
    }

    /** The device offers service FFE0 with the writable, notifying characteristic FFE1 and its CCCD. */
    static BluetoothGattCharacteristic offerFfe1(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(CommonUtil.UUID_SERVER), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString(CommonUtil.UUID_NOTIFY),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString(CommonUtil.UUID_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        return characteristic;
    }

    private static JSONArray args(String... items) {
        return new JSONArray(Arrays.asList(items));
    }

    private static BluetoothSocket socket() throws Exception {
        Field field = BluetoothPluginNew.class.getDeclaredField("bluetoothSocket");
        field.setAccessible(true);
        return (BluetoothSocket) field.get(null);
    }

    private static String chars(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append((char) (b & 0xFF));
        }
        return text.toString();
    }

    @Test
    public void bleHasOpenAndOpenBleReportTheAdapter() {
        shadowOf(adapter).setEnabled(false);
        plugin.bleHasOpen(page, args("a"));
        plugin.openBle(page, args("b"));
        plugin.bleHasOpen(page, args("c"));
        assertEquals(Arrays.asList("a 0", "b 1", "c 1"), page.replies);
    }

    @Test
    public void startBtSearchReportsEachDeviceFoundThenEnd() {
        BluetoothDevice pump = adapter.getRemoteDevice(ADDRESS);
        shadowOf(pump).setName("Pump");
        BluetoothDevice unnamed = adapter.getRemoteDevice(OTHER);

        assertTrue(plugin.startBtSearch(page, args("s")));
        page.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, pump));
        page.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, unnamed));
        page.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("s Pump_" + ADDRESS, "s null_" + OTHER, "s end"), page.replies);
    }

    @Test
    public void stopBtSearchAnswersOnItsOwnCallback() {
        plugin.startBtSearch(page, args("s"));
        assertTrue(plugin.stopBtSearch(page, args("t")));
        // a second stop finds no search of ours and still answers
        assertTrue(plugin.stopBtSearch(page, args("u")));
        assertEquals(Arrays.asList("t 1", "u 1"), page.replies);
    }

    @Test
    public void classicDeviceLinkCarriesCommandsAndFramedReplies() throws Exception {
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        assertTrue(plugin.ConnectBluetooh(page, args("c", ADDRESS)));
        BluetoothSocket socket = socket();

        assertTrue(plugin.writeCmd(page, args("w", "\u000b\u0001\u00ff")));
        byte[] sent = new byte[3];
        assertEquals(3, shadowOf(socket).getOutputStreamSink().read(sent));
        assertArrayEquals(new byte[] {0x0B, 0x01, (byte) 0xFF}, sent);

        shadowOf(socket).getInputStreamFeeder().write(BINARY_FRAME);
        assertEquals(Arrays.asList("c 1", "w " + chars(BINARY_FRAME)), page.awaitReplies(2));

        Thread reader = plugin.readDateThread;
        assertTrue(plugin.closeConnect(page, args("x")));
        assertEquals("x 0", page.awaitReplies(3).get(2));
        reader.join(5000);
        assertFalse("the read thread ends with the link", reader.isAlive());
    }

    @Test
    public void bleDeviceLinkCarriesCommandsAndNotifiedReplies() {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        assertTrue(plugin.ConnectBluetooh(page, args("c", ADDRESS)));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic characteristic = offerFfe1(gatt);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        assertTrue(plugin.writeCmd(page, args("w", "AB")));
        assertArrayEquals(new byte[] {'A', 'B'}, shadowOf(gatt).getLatestWrittenBytes());

        characteristic.setValue(HEX_FRAME.getBytes());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);

        plugin.closeConnect(page, args("x"));
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(Arrays.asList("c 1", "w " + HEX_FRAME.substring(0, 13), "x 0"), page.replies);
    }

    @Test
    public void classicReconnectReplacesADroppedLinkOrOneToAnotherDevice() throws Exception {
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(adapter.getRemoteDevice(OTHER)).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        plugin.ConnectBluetooh(page, args("c", ADDRESS));
        socket().close(); // the device went away: its failed read closed the socket
        plugin.ConnectBluetooh(page, args("d", ADDRESS));
        plugin.writeCmd(page, args("w", ""));
        shadowOf(socket()).getInputStreamFeeder().write(BINARY_FRAME);
        assertEquals(Arrays.asList("c 1", "d 1", "w " + chars(BINARY_FRAME)), page.awaitReplies(3));

        BluetoothSocket first = socket();
        plugin.ConnectBluetooh(page, args("e", OTHER));
        assertEquals(OTHER, socket().getRemoteDevice().getAddress());
        assertFalse(first.isConnected());
        plugin.closeConnect(page, args("x"));
    }

    @Test
    public void bleConnectToAnotherDeviceLinksThatDevice() {
        BluetoothDevice first = adapter.getRemoteDevice(ADDRESS);
        BluetoothDevice other = adapter.getRemoteDevice(OTHER);
        shadowOf(first).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(other).setType(BluetoothDevice.DEVICE_TYPE_LE);
        plugin.ConnectBluetooh(page, args("c", ADDRESS));
        offerFfe1(shadowOf(first).getBluetoothGatts().get(0));
        shadowOf(first).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        // the other device offers a battery service but no FFE0 service
        plugin.ConnectBluetooh(page, args("d", OTHER));
        assertTrue(shadowOf(shadowOf(first).getBluetoothGatts().get(0)).isClosed());
        shadowOf(shadowOf(other).getBluetoothGatts().get(0)).addDiscoverableService(new BluetoothGattService(
                UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(other).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(Arrays.asList("c 1", "d 1"), page.replies);

        plugin.closeConnect(page, args("x"));
        shadowOf(other).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    @Test
    public void parserDropsBadFramesAndResynchronises() {
        plugin.writeCmd(page, args("w", ""));
        byte[] badChecksum = BINARY_FRAME.clone();
        badChecksum[6] = 0x11;
        plugin.revDataConvert(badChecksum);
        assertEquals(0, page.replies.size());

        // an oversize count ("zz" is 2278 characters) is refused and the next frame is read
        plugin.revDataConvert("\u000201zz".getBytes());
        plugin.revDataConvert(HEX_FRAME.getBytes());
        assertEquals(Arrays.asList("w " + HEX_FRAME.substring(0, 13)), page.replies);

        // noise before the header is skipped, and a frame split across reads is joined
        plugin.revDataConvert(new byte[] {0x55, 0x7F, 0x0B, 0x01, 0x04});
        plugin.revDataConvert(Arrays.copyOfRange(BINARY_FRAME, 3, 7));
        assertEquals("w " + chars(BINARY_FRAME), page.replies.get(1));
        assertEquals(2, page.replies.size());
    }

    @Test
    public void checksumMakesTheBytesSumToZero() {
        assertEquals((byte) 0xF0, plugin.sendRcvByteNum(new byte[] {0x0B, 0x01, 0x04}, 0, 3));
        assertEquals((byte) 0x90, plugin.sendRcvByteNum(BINARY_FRAME, 0, 6));
    }
}
