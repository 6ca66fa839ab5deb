/*
 * Bridges JavaScript calls from an H5+ page to Android Bluetooth, driving classic devices through
 * an RFCOMM socket and low-energy devices through a GATT client, and also handles search, the
 * on-state check and turning the adapter on. ConnectBluetooh picks the path from the device type
 * and records it in blueType, and writeCmd and closeConnect then follow that path. Sockets, GATT
 * objects, the link type and the callback targets are static, so every instance shares them and
 * each call replaces the target that the previous call of its kind set. Incoming bytes, from the
 * socket reader thread or from GATT notifications, go through the revDataConvert state machine.
 * Each frame whose checksum holds is sent as a string to the callback of the latest writeCmd.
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
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;

import static com.example.H5PlusPlugin.CommonUtil.*;

public class BluetoothPluginNew extends StandardFeature {

    /**
     * Classic link shared by every instance; ReadDateThread reads from it and writeCmd writes to
     * it, so replacing or closing it affects both.
     */
    private static BluetoothSocket bluetoothSocket;
    /**
     * Reader of the current classic socket; null when none has been started, so ConnectBluetooh
     * knows to start one after a fresh connect.
     */
    ReadDateThread readDateThread=null;
    BluetoothGattCallbackUtil bluetoothGattCallback=new BluetoothGattCallbackUtil();
    /**
     * Set by findService once services are discovered; until then writeCmd on a low-energy link
     * sends nothing.
     */
    private static BluetoothGattCharacteristic bleGattCharacteristic;
    private static BluetoothGatt bleGatt;
    BroadcastReceiverUtil  broadcastReceiver=new BroadcastReceiverUtil();

    /**
     * Result strings sent to JavaScript: "1" for Succ and "0" for Err.
     */
    private static String Succ="1";
    private static String Err="0";

    /**
     * Target set by writeCmd; every frame revDataConvert accepts goes here until the next writeCmd
     * replaces it.
     */
    private static IWebview Webviews;
    private static String CallBackIDs;


    /**
     * Target set by ConnectBluetooh and closeConnect; the GATT callback also reports later connect
     * and disconnect events here.
     */
    private static String CallBackIDsConectOrClose;
    private static IWebview WebviewsConectOrClose;


    /**
     * Target set by startBtSearch; the search receiver sends found devices and "end" here.
     */
    private static String BtSearchCallBackIDs;
    private static IWebview BtSearchIWebviews;

    /**
     * Target set by stopBtSearch for its single result.
     */
    private static String StopSearchCallBackIDs;
    private static IWebview StopSearchIWebviews;


    /**
     * Chosen by ConnectBluetooh before the link is known to work; with BLUE_NONE, writeCmd and
     * closeConnect do nothing and send no result.
     */
    private static int blueType=BLUE_NONE;                //0:未连接 1：2.0 2：4.0

    ///////////////////////////////////////////////////////////////////////////
    //
    //    将数据回调给js
    //
    ///////////////////////////////////////////////////////////////////////////
    public void returnDatas(IWebview webview,String CallBackID,String msg){

        // Sends msg with OK status as plain text and keeps the callback registered, so one
        // callback ID can receive many messages; Succ and Err both arrive as OK, and only msg
        // tells them apart.
        JSUtil.execCallback(webview, CallBackID, msg,JSUtil.OK, false,true);
    }


    //拼接命令字节
    private byte[] revBuffer = new byte[1024];

    /**
     * Parser state kept between calls, so a frame split over several reads or notifications is
     * still put together.
     */
    private int cmdRevAnalyzeStep = CMD_REV_TOP;
    /**
     * Number of bytes of the current frame stored in revBuffer.
     */
    private int currentLen = 0;     //接收命令字当前长度
    private int dataLen = 0;
    //解析上传命令
    public void revDataConvert(byte[] revBytes){     //revBytes:数组
        // Each byte moves the parser one step: wait for a header, collect the length field, then
        // collect the rest and check the sum. Bytes outside a frame, and the bytes of a rejected
        // frame, are dropped without being scanned again for a header.
        for(int i=0; i<revBytes.length; i++)
        {
            switch(cmdRevAnalyzeStep)
            {
                // Any byte other than one of the two headers is skipped, so garbage before a frame
                // is ignored.
                case CMD_REV_TOP:
                    if((revBytes[i] == CMD_RESPONSE_TOP  ) || (revBytes[i] == CMD_RESPONSE_DATA_TOP ))
                    {
                        // A header always starts a new frame at index 0, which the later steps
                        // read through revBuffer[CMD_REV_TOP] because that constant is 0.
                        currentLen = 0;
                        revBuffer[currentLen++] = revBytes[i];
                        cmdRevAnalyzeStep = CMD_REV_LEN;
                    }
                    break;
                // In binary frames the length is the third byte; in ASCII-hex frames it is the hex
                // pair at indices 3 and 4.
                case CMD_REV_LEN:
                    revBuffer[currentLen++] = revBytes[i];
                    //根据命令头判断命令类型
                    if(revBuffer[CMD_REV_TOP] ==  CMD_RESPONSE_TOP)
                    {
                        // Binary frame: header, one byte, length N, then bytes up to a total of
                        // N+3, the last being the checksum.
                        if(currentLen >= 3){
                            // The length is a signed byte, so values from 0x80 upward become
                            // negative.
                            dataLen = revBuffer[2];
                            // Drops a frame longer than the 1024-byte buffer, returning to the
                            // header search.
                            if(CMD_REV_CHECK+dataLen+1 > revBuffer.length){
                                cmdRevAnalyzeStep = CMD_REV_TOP; //长度超出缓冲区，重新接收新命令
                            }else{
                                cmdRevAnalyzeStep = CMD_REV_CHECK;
                            }
                        }
                    }
                    else if(revBuffer[CMD_REV_TOP] == CMD_RESPONSE_DATA_TOP)
                    {
                        // ASCII-hex frame: header, then hex pairs for one byte and for the count
                        // N, then 2N payload characters, a checksum pair and one more pair.
                        if(currentLen >= 5){
                            // For example, the pair "0A" gives 10 bytes, so dataLen is 20
                            // characters and the frame is 20+9 = 29 characters long.
                            dataLen = 2*( calAcsToInt(revBuffer[3],revBuffer[4]) );  //Ascii转成字节长度
                            // Rejects lengths that would not fit in the buffer.
                            if(dataLen < 0 || CMD_REV_CHECK+dataLen+7 > revBuffer.length - 1){
                                cmdRevAnalyzeStep = CMD_REV_TOP; //长度超出缓冲区，重新接收新命令
                            }else{
                                cmdRevAnalyzeStep = CMD_REV_CHECK;
                            }
                        }
                    }
                    break;
                case CMD_REV_CHECK:
                    // Guards against writing past the end of revBuffer; the byte that arrives here
                    // is dropped.
                    if(currentLen >= revBuffer.length){
                        cmdRevAnalyzeStep = CMD_REV_TOP; //重新接收新命令
                        break;
                    }
                    revBuffer[currentLen++] = revBytes[i];
                    //根据命令头判断命令类型
                    if(revBuffer[CMD_REV_TOP] ==  CMD_RESPONSE_TOP)
                    {
                        // With N = 2, the frame is complete at 5 bytes: 0B, x, 02, d, checksum.
                        if(currentLen >= (CMD_REV_CHECK+dataLen+1))
                        {
                            // The last byte must be the two's complement of the sum of all earlier
                            // bytes, header included; otherwise the frame is dropped without a
                            // callback.
                            if( revBuffer[currentLen-1] == sendRcvByteNum(revBuffer,CMD_REV_TOP,currentLen-1) )
                            {
                                if(CallBackIDs!=null&&Webviews!=null){
                                    // The whole frame, checksum included, is sent with each byte
                                    // as one char.
                                    returnDatas(Webviews,CallBackIDs,bytesToString(revBuffer,currentLen));
                                }

                            }
                            cmdRevAnalyzeStep = CMD_REV_TOP; //重新接收新命令
                        }
                    }
                    else if(revBuffer[CMD_REV_TOP] == CMD_RESPONSE_DATA_TOP)
                    {
                        // The frame is complete at dataLen+9 characters.
                        if(currentLen >= CMD_REV_CHECK+dataLen+7)
                        {
                            // Decodes the frame to bytes: the header stays as is, and each pair of
                            // characters after it becomes one byte. For 29 characters this gives
                            // 15 bytes.
                            byte[] tempData = new byte[(currentLen)/2+1];
                            tempData[0] = revBuffer[CMD_REV_TOP];
                            for(int j=1;j<tempData.length;j++){
                                // Element j takes characters 2j-1 and 2j, so element 1 is from
                                // indices 1 and 2, and element 2, the count, is from 3 and 4.
                                tempData[j] = (byte)calAcsToInt(revBuffer[2*j-1],revBuffer[2*j]);
                            }
                            // The checksum pair sits second to last and covers elements 1 to
                            // length-3: the first byte, the count and the payload, but not the
                            // header.
                            if( tempData[tempData.length - 2] == sendRcvByteNum(tempData,1,tempData.length-2) )
                            {
                                if(CallBackIDs!=null&&Webviews!=null) {
                                    // The raw ASCII frame is sent without its last two characters,
                                    // the pair after the checksum.
                                    returnDatas(Webviews, CallBackIDs, bytesToString(revBuffer, currentLen-2));
                                }

                            }
                            cmdRevAnalyzeStep = CMD_REV_TOP; //重新接收新命令
                        }
                    }

                    break;
                // An unknown state resets to the header search; the current byte is lost.
                default:
                    cmdRevAnalyzeStep = CMD_REV_TOP; //重新接收新命令
                    break;
            }
        }
    }





    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //连接蓝牙
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean ConnectBluetooh(IWebview pWebview, JSONArray array) {
        Log.e("log","连接设备");
        // Saved statically, because a low-energy result arrives later through the GATT callback
        // rather than from this call.
        WebviewsConectOrClose=pWebview;
        CallBackIDsConectOrClose=array.optString(0);
        // Expected to be a MAC address; getRemoteDevice throws IllegalArgumentException for a
        // malformed one, and nothing here catches it.
        String dataStr = array.optString(1);


        BluetoothAdapter adapter= BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device=adapter.getRemoteDevice(dataStr);

        // Every type other than classic, including dual and unknown, takes the GATT path.
        if(device.getType()==BluetoothDevice.DEVICE_TYPE_CLASSIC){      //蓝牙2.0
            // Set before connecting, so after a failed connect writeCmd and closeConnect still
            // take the classic path.
            blueType=BLUE_TWO;
            try{
                // A socket that is still linked to this device is reused. One that failed, dropped or
                // links another device is closed, so its read thread ends, and a new one is made.
                if (bluetoothSocket!=null && !(bluetoothSocket.isConnected() && device.equals(bluetoothSocket.getRemoteDevice()))){
                    bluetoothSocket.close();
                    bluetoothSocket=null;
                    readDateThread=null;
                }
                if (bluetoothSocket==null)
                    bluetoothSocket =device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(UUID_CLIENT));
                if (!bluetoothSocket.isConnected()){
                    // connect blocks the calling thread until the link is up or fails with
                    // IOException.
                    bluetoothSocket.connect();
                    // The reader starts only after a successful connect, so it reads a connected
                    // socket; a reused thread keeps the socket it already reads.
                    if(readDateThread==null){
                        readDateThread=new ReadDateThread();
                        readDateThread.start();
                    }
                }
                // The classic result is sent at once, unlike the low-energy path.
                returnDatas(WebviewsConectOrClose,CallBackIDsConectOrClose,Succ);
            }catch (IOException e){
                System.out.println("Blue2.0 connect"+e.getMessage());
                // On failure the socket is kept, not closed, so the next call closes it before
                // making a new one.
                returnDatas(WebviewsConectOrClose,CallBackIDsConectOrClose,Err);
                return false;
            }
        }else{                        //蓝牙4.0
            // The low-energy result comes later: connectGatt returns at once, and
            // onConnectionStateChange sends Succ or Err.
            blueType=BLUE_FOUR;
            Activity activity= pWebview.getActivity();
            //通过Gatt连接蓝牙
            // A link to another device is closed first, so the requested device is the one linked.
            if(bleGatt!=null&&!device.equals(bleGatt.getDevice())){
                bleGatt.close();
                bleGatt=null;
                bleGattCharacteristic=null;
            }
            if(bleGatt==null){
                // autoConnect is false, so the system makes one direct attempt rather than waiting
                // for the device to appear.
                bleGatt=device.connectGatt(activity,false,bluetoothGattCallback);
            }else{
                // An existing client for the same device counts as success at once, whatever its
                // current link state.
                returnDatas(WebviewsConectOrClose,CallBackIDsConectOrClose,Succ);
            }
        }

        return true;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //关闭连接
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean closeConnect(IWebview pWebview, JSONArray array){
        Log.e("log","断开连接");
        WebviewsConectOrClose=pWebview;
        CallBackIDsConectOrClose=array.optString(0);
        // The messages follow the link state, as onConnectionStateChange does: "0" once the link
        // is down and "1" if closing threw.
        if(blueType==BLUE_TWO){
            try {
                if(bluetoothSocket!=null){
                    bluetoothSocket.close();
                    bluetoothSocket=null;
                    // A connect that threw started no read thread.
                    if(readDateThread!=null)
                        readDateThread.interrupt();
                    readDateThread=null;
                }
                returnDatas(WebviewsConectOrClose,CallBackIDsConectOrClose,Err);
            }catch (IOException e){
                returnDatas(WebviewsConectOrClose,CallBackIDsConectOrClose,Succ);
                return false;
            }
        }else if(blueType==BLUE_FOUR){
            if(bleGatt!=null){
                // disconnect is asynchronous: onConnectionStateChange later closes the client,
                // clears bleGatt and sends Err to this callback.
                bleGatt.disconnect();
                bleGattCharacteristic=null;
            }else{
                // Without a client there is nothing to disconnect, so the result is sent at once.
                returnDatas(WebviewsConectOrClose,CallBackIDsConectOrClose,Err);
            }
        }
        return true;
    }




    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //发送命令
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean writeCmd(IWebview pWebview, JSONArray array){
        Log.e("log","发送命令");
        // Replaces the target of parsed frames; responses to earlier commands that arrive after
        // this also go to the new callback.
        Webviews=pWebview;
        CallBackIDs = array.optString(0);
        String dataStr = array.optString(1);   //命令字符串

        char[] chars = dataStr.toCharArray();   //字符串转char数组
        byte[] cmdBytes=new byte[chars.length];  //转换成字节数组
        for (int i = 0; i < chars.length; i++) {
            cmdBytes[i] = (byte) chars[i];
        }

        //蓝牙2.0和蓝牙4.0走各自的发送流程
        if(blueType==BLUE_TWO){
            // Without a socket nothing is sent, and the call still returns true.
            if(bluetoothSocket!=null){
                try{
                    OutputStream  outputStream=bluetoothSocket.getOutputStream();
                    outputStream.write(cmdBytes);
                    outputStream.flush();
                }catch (IOException e){
                    return false;
                }

            }
        }else if(blueType==BLUE_FOUR){
            // Before findService has run, nothing is sent; the same characteristic is used to
            // write commands and to receive notifications.
            if(bleGattCharacteristic!=null&&bleGatt!=null){
                bleGattCharacteristic.setValue(cmdBytes);
                // The result only says whether the write was queued; onCharacteristicWrite ignores
                // the outcome, and no callback reaches JavaScript.
                return  bleGatt.writeCharacteristic(bleGattCharacteristic);
            }
        }


        // true does not mean data was sent; writeCmd itself never sends a result to JavaScript.
        return true;
    }

    /**
     * Checksum over data[start, end): the two's complement of the byte sum, so the sum plus the
     * result is 0 modulo 256. For example, 0B 01 02 10 sums to 0x1E, giving 0xE2.
     */
    public byte sendRcvByteNum(byte[] data , int start ,int end)
    {
        // Byte arithmetic wraps modulo 256, keeping only the low 8 bits of the sum.
        byte resByte = 0;
        int i;
        for(i=start;i<end;i++)
            resByte += data[i];   //累加和校验
        resByte = (byte)(~resByte+1);
        return(resByte);
    }

    /**
     * Two lowercase hex digits per byte, zero-padded, for example {0x0A, 0xFF} gives "0aff"; an
     * empty array gives null.
     */
    private String bytesToHexString(byte[] src){
        if (src.length == 0) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder("");
        int i=0;
        for (i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }

        return stringBuilder.toString();
    }

    /**
     * Maps each of the first len bytes to the char of the same value, 0 to 255, the reverse of the
     * cast in writeCmd, so binary frames pass through a string unchanged; len 0 gives null.
     */
    private String bytesToString(byte[] bytes,int len){
        if (len == 0) {
            return null;
        }

        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = (char) (bytes[i] & 0xFF);
        }

        String strSendData=new String(chars);
        Log.e("strSendData:",strSendData);
        return strSendData;
    }



    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //线程读取接收数据
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public class ReadDateThread extends Thread{
        /**
         * Reads one byte at a time and hands each byte to the parser. The interrupt flag is
         * checked only between reads; a failed read, as when the socket closes, ends the thread.
         */
        @Override
        public void run() {
            // The buffer holds 1024 bytes, but each read asks for a single byte.
            byte[] buffer=new byte[1024];
            int bytes;
            InputStream is = null;
            try {
                if(bluetoothSocket!=null)
                    is = bluetoothSocket.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            while (true) {
                // interrupted() also clears the flag; it is checked before each read.
                if(interrupted()) break;
                try {
                    // read blocks until a byte arrives; a closed socket makes it throw, which ends
                    // the loop below.
                    bytes = is.read(buffer, 0, 1);
                    if(bytes>0){
                        // The parser walks the whole array, so it gets an array of exactly the
                        // bytes read.
                        byte[] bytesComplete = new byte[bytes];
                        int i=0;
                        for(i=0;i<bytes;i++){
                            bytesComplete[i] = buffer[i];
                        }
                        revDataConvert(bytesComplete);
                    }
                } catch (IOException e) {
                    try {
                        // Closes the stream so the socket's input is released before the thread
                        // ends.
                        is.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //监听搜索自定义广播
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public class BroadcastReceiverUtil extends BroadcastReceiver{

        /**
         * Runs on the main thread for each broadcast the search registered for, until stopBtSearch
         * unregisters it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device;
            String action = intent.getAction();
            // When discovery finds a device                              //发现一个可用设备
            if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                // Get the BluetoothDevice object from the Intent          //从意图中得到BluetoothDevice 对象
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A device without a name gives "null_" followed by its address.
                String btDevice=device.getName()+"_"+device.getAddress();
                // Broadcasts that arrive before any search callback is set are dropped.
                if(BtSearchIWebviews!=null&&BtSearchCallBackIDs!=null){
                    Log.e("ble:",btDevice);
                    returnDatas(BtSearchIWebviews,BtSearchCallBackIDs,btDevice);
                }

                // When discovery is finished
            }else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {        //已经搜索完
                if(BtSearchIWebviews!=null&&BtSearchCallBackIDs!=null){
                    // "end" tells JavaScript the search is over; the receiver stays registered.
                    returnDatas(BtSearchIWebviews,BtSearchCallBackIDs,"end");
                }
            }
        }

    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //开始蓝牙搜索
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean startBtSearch(IWebview pWebview, JSONArray array)
    {
        Log.e("log","开始搜索蓝牙");
        // Reporting goes through these statics, so a second search sends results to the newer
        // callback.
        BtSearchIWebviews=pWebview;
        BtSearchCallBackIDs=array.optString(0);
        boolean isCorrect = false;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); //得到默认的蓝牙适配器
        // With the adapter off, the result is false and no callback is sent.
        if (bluetoothAdapter.isEnabled())
        {
            // A search already running returns true without registering, so JavaScript gets
            // results only if a receiver is still registered from an earlier call.
            if(bluetoothAdapter.isDiscovering())
            {//Already doing device discovery
                isCorrect = true;
            }
            else
            {//注册搜索到设备时发送的广播处理
                // Register for broadcasts when a device is discovered and when discovery has finished
                //注册接收  蓝牙发现新设备广播 和 蓝牙搜索完成广播
                IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                // The receiver is registered once for found devices and once for the end of the
                // search; stopBtSearch removes it with a single unregister.
                pWebview.getActivity().registerReceiver(broadcastReceiver, intentFilter);
                intentFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                pWebview.getActivity().registerReceiver(broadcastReceiver, intentFilter);
                // Discovery is asynchronous; its results arrive only as the broadcasts handled by
                // BroadcastReceiverUtil.
                bluetoothAdapter.startDiscovery(); //开始搜设备
                isCorrect = true;
            }
        }
        return isCorrect;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///结束蓝牙搜索
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean stopBtSearch(IWebview pWebview, JSONArray array)
    {
        Log.e("log","停止搜索蓝牙");

        StopSearchIWebviews=pWebview;
        StopSearchCallBackIDs=array.optString(0);
        boolean isCorrect = false;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); //得到默认的蓝牙适配器
        if (bluetoothAdapter.isEnabled())
        {
            //注销搜索到设备时发送的广播处理
            try {
                // Unregistering stops found devices and "end" from being reported, even if
                // discovery runs on.
                pWebview.getActivity().unregisterReceiver(broadcastReceiver);
            } catch (IllegalArgumentException e) {
                // Not registered: no search of ours is running, as after a stop or without a start.
            }
            // cancelDiscovery returns false on failure, and that gives Err.
            if(bluetoothAdapter.cancelDiscovery())
                isCorrect = true;
        }else{
            // With the adapter off, no search can run, so this counts as stopped.
            isCorrect = true;
        }
        if(isCorrect){
            returnDatas(StopSearchIWebviews,StopSearchCallBackIDs,Succ);
        }else{
            returnDatas(StopSearchIWebviews,StopSearchCallBackIDs,Err);
        }
        return isCorrect;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///判断蓝牙是否打开
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean bleHasOpen(IWebview pWebview, JSONArray array)
    {
        Log.e("log","判断蓝牙是否开启");
        String CallBackId = array.optString(0);
        boolean isCorrect = false;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); //得到默认的蓝牙适配器
        // Devices without Bluetooth have no default adapter; that case reports Err, as an adapter
        // that is off does.
        if(bluetoothAdapter!=null)
            isCorrect = bluetoothAdapter.isEnabled();

        if(isCorrect){
            returnDatas(pWebview,CallBackId,Succ);
        }else{
            returnDatas(pWebview,CallBackId,Err);
        }
        return isCorrect;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///打开蓝牙
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean openBle(IWebview pWebview, JSONArray array)
    {
        Log.e("log","开启蓝牙");
        String CallBackId = array.optString(0);
        int cnt = 0;
        boolean bleOpen = false;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); //得到默认的蓝牙适配器
        if(bluetoothAdapter!=null)
            bleOpen = bluetoothAdapter.enable();
        if(bleOpen){
            boolean enabled;
            // Checks up to 5 times and sleeps 500 ms after each check, even the one that succeeds,
            // blocking the calling thread. If it is on at the third check, the wait is 1.5 s; at
            // worst it is 2.5 s.
            do{
                enabled = bluetoothAdapter.isEnabled();
                cnt++;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }while((enabled==false)&&(cnt<5));
            if(enabled){
                returnDatas(pWebview,CallBackId,Succ);
            }else{
                returnDatas(pWebview,CallBackId,Err);
            }
        }else{
            returnDatas(pWebview,CallBackId,Err);
        }
        // Returns whether the request was accepted, so it can be true while Err was sent because
        // the adapter never came on in time.
        return bleOpen;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///寻找通信服务
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void findService(List<BluetoothGattService> gattServices){
        // The label lets the inner loop leave both loops once the characteristic is found.
        outloop:
        for (BluetoothGattService gattService : gattServices){
            // UUID.toString gives lowercase, so the compare ignores case to match the constant
            // either way.
            if(gattService.getUuid().toString().equalsIgnoreCase(UUID_SERVER)){  //UUID("0000FFE0-0000-1000-8000-00805F9B34FB")
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics){
                    if(gattCharacteristic.getUuid().toString().equalsIgnoreCase(UUID_NOTIFY)){ //NOTIFY的UUID("0000FFE1-0000-1000-8000-00805F9B34FB"))
                        bleGattCharacteristic = gattCharacteristic;
                        break outloop;
                    }
                }
                //只查找第一个匹配的服务
                break outloop;
            }
        }
        // After this, changes to the characteristic arrive in onCharacteristicChanged and go to
        // the parser. The device sends them once its client configuration descriptor says so.
        if(bleGatt!=null&&bleGattCharacteristic!=null){
            bleGatt.setCharacteristicNotification(bleGattCharacteristic, true);//打开4.0监听
            // A characteristic without this descriptor gets only local enabling, with nothing
            // written to the device.
            BluetoothGattDescriptor descriptor = bleGattCharacteristic.getDescriptor(UUID.fromString(UUID_CONFIG));
            if(descriptor!=null){
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // The write is asynchronous; onDescriptorWrite ignores its result.
                bleGatt.writeDescriptor(descriptor);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //蓝牙4.0通信回调
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public class BluetoothGattCallbackUtil extends BluetoothGattCallback{
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.e("log","onConnectionStateChange");
            // Succ goes to the connect callback as soon as the link is up, before services are
            // known, so an early writeCmd may still send nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED) {                       //连接上
                returnDatas(WebviewsConectOrClose,CallBackIDsConectOrClose,Succ);
                gatt.discoverServices();                                            //蓝牙连接成功，去查找对应的服务
            }else if(newState == BluetoothProfile.STATE_DISCONNECTED) {                                //无连接
                // Closing releases the client, so the next ConnectBluetooh creates a new one with
                // connectGatt.
                bleGatt.close();
                bleGatt=null;
                // Err covers both a failed connect and a requested disconnect, since both end in
                // this state.
                returnDatas(WebviewsConectOrClose,CallBackIDsConectOrClose,Err);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.e("log","findService");
            // The status is not checked; on failure the service list may be empty, and then no
            // characteristic is found.
            findService(gatt.getServices());          //获取蓝牙服务
        }

        /**
         * These callbacks are empty, so write, read, descriptor and signal-strength results never
         * reach JavaScript.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] charValue = characteristic.getValue();    //获取蓝牙监听的值
            // One notification may hold part of a frame or several frames; the parser state
            // carries over between them.
            revDataConvert(charValue);

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

        }
    }


    /**
     * Two ASCII hex digits, high then low: '0' to '9' subtract '0', and any other character
     * subtracts '7' (55), so 'A' to 'F' give 10 to 15. For example, '1' and 'F' give 1*16+15 = 31;
     * only uppercase letters map to 10 to 15.
     */
    private int calAcsToInt(byte datah,byte datal){
        return (datal<'0'||datal>'9'?(datal-'7'):(datal-'0'))+(datah<'0'||datah>'9'?(datah-'7'):(datah-'0'))*0x10;
    }

}
