/*
 * Bridges a web page to one Bluetooth Low Energy device: each script call passes a callback ID and
 * arguments in a JSONArray, and results go back through JSUtil.execCallback. ConnectBluetooh opens
 * the link and keeps it in the static bleGatt. Once the device connects, service discovery runs
 * and findService picks the notify characteristic and turns on its notifications. writeCmd sends
 * hex-encoded bytes to that characteristic. Each incoming notification is turned into lowercase
 * hex by ConvertUtils and sent to whatever callback ID writeCmd or closeConnect last stored in
 * CallBackIDs.
 */
package com.example.H5PlusPlugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.util.Log;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;

public class BluetoothPlugin extends StandardFeature {
    Activity activity;
    /**
     * Static, so every plugin instance shares one current link; it is replaced by each
     * ConnectBluetooh call.
     */
    static BluetoothGatt bleGatt;
    BluetoothGatt bluetoothGatt;
    private Handler serviceHandler;
    /**
     * Set by findService and reset to null on each new connect; writeCmd refuses to send while it
     * is null.
     */
    static BluetoothGattCharacteristic bleGattCharacteristic;
    /**
     * Written by writeCmd and closeConnect and read by onCharacteristicChanged, so it stays null
     * until one of them runs.
     */
    public String CallBackIDs;

    public class ConstantUtils {

        public static final String ACTION_STOP_CONNECT = "action.stop.connect";
        public static final String ACTION_RECEIVE_MESSAGE_FROM_DEVICE = "action.receive.message";
        public static final int WM_UPDATE_BLE_LIST = 2;
        public static final int WM_STOP_SCAN_BLE = 1;
        public static final int WM_STOP_CONNECT = 0x05;

        public static final int WM_RECEIVE_MSG_FROM_BLE = 0x04;
        public static final String ACTION_UPDATE_DEVICE_LIST = "action.update.device.list";
        public static final String ACTION_CONNECTED_ONE_DEVICE = "action.connected.one.device";
        public static final int WM_BLE_CONNECTED_STATE_CHANGE = 0x03;
        /**
         * These are 16-bit UUIDs in the 128-bit Bluetooth base form; findService compares them
         * with service and characteristic UUID strings ignoring case.
         */
        public static final String UUID_SERVER = "0000ffe0-0000-1000-8000-00805f9b34fb";
        public static final String UUID_NOTIFY = "0000ffe1-0000-1000-8000-00805f9b34fb";
        /**
         * 0x2902 is the standard Client Characteristic Configuration descriptor, the one a client
         * writes to turn notifications on.
         */
        public static final String UUID_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    }
    /**
     * Returns before the link is up; all progress arrives later in the callback object below.
     * autoConnect false asks for a direct connection attempt.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void ConnectBluetooh(final IWebview webview, JSONArray args){
        Log.e("log","连接设备");
        final String CallBackID = args.optString(0);//回调ID
        String address = args.optString(1);//ble的mac地址
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // optString yields "" for a missing index, and getRemoteDevice throws
        // IllegalArgumentException for any string that is not a valid MAC address.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        activity = webview.getActivity();
        // A new link replaces the last one: its client is closed and its characteristic forgotten.
        if (bleGatt != null) {
            bleGatt.close();
        }
        // Because of this, writeCmd returns false until discovery on the new link has run
        // findService.
        bleGattCharacteristic = null;
        bleGatt = device.connectGatt(activity, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Service discovery starts here, and its result arrives in onServicesDiscovered,
                // which calls findService.
                if(newState==BluetoothProfile.STATE_CONNECTED) { //连接成功
                    gatt.discoverServices();
                    // Sent as soon as the link is up, before discovery finishes, so a writeCmd
                    // issued right after it can still return false.
                    JSUtil.execCallback(webview, CallBackID, "连接成功", JSUtil.OK, false);
                }else if(newState==BluetoothProfile.STATE_DISCONNECTED) { //连接断开
                    // bleGatt keeps pointing at this closed client, so a later closeConnect still
                    // gets past its null check.
                    gatt.disconnect();
                    gatt.close();
                    JSUtil.execCallback(webview, CallBackID, "连接断开", JSUtil.OK, false);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // The status is not checked; findService searches whatever service list the stack
                // holds.
                findService(gatt.getServices());
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if(status == BluetoothGatt.GATT_SUCCESS){
                    byte[] data = characteristic.getValue();
                }
            }

            // descriptor:write descriptor
            public void onDescriptorWrite(BluetoothGatt gatt,
                                          BluetoothGattDescriptor descriptor, int status) {
                System.out.println("onDescriptorWriteonDescriptorWrite = "+status+", descriptor ="+descriptor.getUuid().toString());
            };

            //返回数据
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
                byte[] dataes = characteristic.getValue();
                // For example, a value of {0x01, 0xAB} becomes "01ab"; an empty value becomes
                // null.
                String rdatas = ConvertUtils.getInstance().bytesToHexString(dataes);
                // Uses CallBackIDs, not the connect callback ID, so the page only gets
                // notifications after writeCmd or closeConnect has stored an ID.
                JSUtil.execCallback(webview, CallBackIDs, rdatas, JSUtil.OK, false,true);
                Log.e("rdatas", rdatas);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                System.out.println("rssi = "+rssi);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                System.out.println("--------write success----- status:"+status);
            }
        });
    }

    /**
     * Returns false only if no connection was ever requested, because bleGatt is not set back to
     * null here or on disconnect.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean closeConnect(final IWebview webview, final JSONArray args) {
        Log.e("log", "断开连接");
        CallBackIDs = args.optString(0);
        if (bleGatt == null) {
            return false;
        }
        bleGatt.disconnect();
        bleGatt.close();
        JSUtil.execCallback(webview, CallBackIDs, "连接已断开", JSUtil.OK, false,true);
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void findService(List<BluetoothGattService> Services){
        // Stops at the first service matching UUID_SERVER; if that service lacks the notify
        // characteristic, no other service is searched.
        for (BluetoothGattService Service : Services){
            if(Service.getUuid().toString().equalsIgnoreCase(ConstantUtils.UUID_SERVER)){
                List<BluetoothGattCharacteristic>gattCharacteristicList = Service.getCharacteristics();
                for( BluetoothGattCharacteristic gattCharacteristic : gattCharacteristicList){
                    if(gattCharacteristic.getUuid().toString().equalsIgnoreCase(ConstantUtils.UUID_NOTIFY)){
                        bleGattCharacteristic = gattCharacteristic;
                        break;
                    }
                }
                break;
            }
        }
        // the device may not expose the notify characteristic
        if (bleGattCharacteristic == null) {
            return;
        }
        // This enables local delivery to onCharacteristicChanged for this characteristic on the
        // current connection; the descriptor write asks the device to send notifications.
        bleGatt.setCharacteristicNotification (bleGattCharacteristic,true);
        // When the device has no such descriptor, the write is skipped and only local delivery is
        // enabled.
        BluetoothGattDescriptor descriptor = bleGattCharacteristic.getDescriptor(UUID.fromString(ConstantUtils.UUID_CONFIG));
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The result arrives later in onDescriptorWrite, which only logs its status.
            bleGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * args[0] is the callback ID and args[1] the payload as hex digits. With no link or
     * characteristic it returns false and sends no callback. Otherwise the callback gets "0" if
     * the stack accepted the write and "1" if it refused.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean writeCmd(final IWebview webview, final JSONArray args){
        Log.e("log","发送命令");
        CallBackIDs = args.optString(0);
        String sdata = args.optString(1);
        Log.e("log",sdata);
        if(bleGattCharacteristic==null){
            return false;
        }
        if(bleGatt==null){
            return false;
        }
        // Two characters make one byte, so "A1FF" gives {(byte)0xA1, (byte)0xFF}; an odd last
        // character is dropped, and a non-hex pair makes parseInt throw NumberFormatException.
        byte[] bytes = new byte[sdata.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] =
                    (byte) Integer.parseInt(sdata.substring(2 * i, 2 * i + 2), 16);
        }
        bleGattCharacteristic.setValue(bytes);
        // True only means the write was started; the final status is logged later in
        // onCharacteristicWrite.
        boolean status = bleGatt.writeCharacteristic(bleGattCharacteristic);
        String bs = "1";
        if(status){
            bs="0";
        }else{
            bs="1";
        }
        JSUtil.execCallback(webview, CallBackIDs, bs, JSUtil.OK, false, true);
        return true;
    }


    /**
     * One instance is created lazily on the first getInstance call and reused after that.
     */
    public static class ConvertUtils {
        static ConvertUtils instance;

        private ConvertUtils() {

        }

        /**
         * 单例模式，获取 ConvertUtils的引用
         * @return  ConvertUtils
         */
        public static ConvertUtils getInstance() {
            if (null == instance ) {
                instance = new ConvertUtils();
            }
            return instance;
        }

        public String bytesToHexString(byte[] src) {
            if (src.length == 0) {
                return null;
            }
            StringBuilder stringBuilder = new StringBuilder("");
            String hv;
            for (int i = 0; i < src.length; i++) {
                // Masking with 0xFF turns the signed byte into 0..255, so -1 gives "ff"; values
                // below 16 such as 0x0A give "a", which the check below pads to "0a".
                hv = Integer.toHexString(src[i] & 0xFF);
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);
            }
            return stringBuilder.toString();
        }
    }
}
