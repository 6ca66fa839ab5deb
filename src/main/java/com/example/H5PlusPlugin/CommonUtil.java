package com.example.H5PlusPlugin;

class CommonUtil {
    public static final byte CMD_RESPONSE_TOP	= 0x0B;
    public static final byte CMD_RESPONSE_DATA_TOP	= 0x02;

    //命令解析步骤
    public static final int CMD_REV_TOP = 0;				//等待命令头
    public static final int CMD_REV_LEN = 1;				//接收长度
    public static final int CMD_REV_CHECK = 2;				//接收数据并校验

    //蓝牙类型
    public static final int BLUE_NONE = 0x00;
    public static final int BLUE_TWO = 0x01;
    public static final int BLUE_FOUR = 0x02;

    public static final String UUID_SERVER = "0000ffe0-0000-1000-8000-00805f9b34fb";   //蓝牙4.0服务
    public static final String UUID_NOTIFY = "0000ffe1-0000-1000-8000-00805f9b34fb";   //蓝牙4.0通信监听
    /**
     * Client characteristic configuration descriptor, written to make the device notify.
     */
    public static final String UUID_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Serial Port Profile UUID used for the RFCOMM socket.
     */
    public static final String UUID_CLIENT = "00001101-0000-1000-8000-00805F9B34FB";   //蓝牙2.0


}
