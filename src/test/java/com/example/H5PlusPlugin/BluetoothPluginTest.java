/*
 * Drives BluetoothPlugin through one BLE session on Robolectric's shadow adapter and GATT: it
 * checks the refusals before any link, then connect, enabling notifications, a hex write, a
 * notified reply and close. The fake page records each callback as "id message", so the final
 * assertion checks the whole order of replies at once.
 */
package com.example.H5PlusPlugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPluginTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    @Test
    public void bleLinkCarriesHexCommandsAndNotifications() {
        PageWebview page = PageWebview.open();
        BluetoothPlugin plugin = new BluetoothPlugin();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);

        // before any link, both refuse without a reply
        assertFalse(plugin.writeCmd(page, new JSONArray(Arrays.asList("w", "0a1B"))));
        assertFalse(plugin.closeConnect(page, new JSONArray(Arrays.asList("x"))));
        assertEquals(0, page.replies.size());

        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        plugin.ConnectBluetooh(page, new JSONArray(Arrays.asList("c", ADDRESS)));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The FFE0 service must be offered before the connection change, because the shadow GATT's
        // discovery finds only the services it has been given.
        BluetoothGattCharacteristic characteristic = BluetoothPluginNewTest.offerFfe1(gatt);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Once connected with FFE1 found, the test expects the notification-enable value to be the
        // latest bytes written, which is the CCCD write.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        // The text is read as hex pairs of either case, so "0a1B" becomes 0x0A then 0x1B.
        assertTrue(plugin.writeCmd(page, new JSONArray(Arrays.asList("w", "0a1B"))));
        assertArrayEquals(new byte[] {0x0A, 0x1B}, shadowOf(gatt).getLatestWrittenBytes());

        // Notified bytes 0x01, 0xFF are expected back as the lower-case hex text "01ff".
        characteristic.setValue(new byte[] {0x01, (byte) 0xFF});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);

        assertTrue(plugin.closeConnect(page, new JSONArray(Arrays.asList("x"))));
        // The write answers "w 0" under its own callback id, and the later notification reuses
        // that id, so "w 01ff" follows it.
        assertEquals(Arrays.asList("c 连接成功", "w 0", "w 01ff", "x 连接已断开"), page.replies);
    }
}
