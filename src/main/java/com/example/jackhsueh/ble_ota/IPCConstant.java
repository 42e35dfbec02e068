/*
 * Holds the shared constants and mutable statics that connect the GATT callback, the OTA executer
 * and the UI. These include settings keys, UI status and error strings, and handler message codes.
 * They also include firmware command opcodes, device result codes, and the flags and values that
 * callbacks record for the OTA run.
 */
package com.example.jackhsueh.ble_ota;

import android.os.Build;

public class IPCConstant {
    /**
     * This is the standard Client Characteristic Configuration descriptor (0x2902) from the
     * Bluetooth specification, which is written to enable notifications.
     */
    public final static String CLIENT_CHARACTERISTIC_CONFIGURATION = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * These are string keys whose values equal their own names, used to store and look up OTA
     * settings.
     */
    public final static String PXI_OTA_SERVICE_UUID ="PXI_OTA_SERVICE_UUID";
    public final static String PXI_OTA_READ_WRITE_UUID ="PXI_OTA_READ_WRITE_UUID";
    public final static String PXI_OTA_WRITE_DELAY ="PXI_OTA_WRITE_DELAY";
    public final static String PXI_OTA_PAYLOAD_SIZE ="PXI_OTA_PAYLOAD_SIZE";
    public final static String PXI_OTA_WRITE_CHECK_DELAY ="PXI_OTA_WRITE_CHECK_DELAY";
    public final static String PXI_OTA_TARGET ="PXI_OTA_TARGET";
    public final static String PXI_OTA_DEVICE_NAME = "PXI_OTA_DEVICE_NAME";
    public final static String PXI_OTA_IS_ENABLE_VERSION_CHECK="PXI_OTA_IS_ENABLE_VERSION_CHECK";
    public final static String PXI_OTA_RETRANSMIT_UUID = "PXI_OTA_RETRANSMIT_UUID";
    public final static String PXI_BLE_CONFIG = "PXI_BLE_CONFIG";
    public final static String PXI_OTA_IS_ENABLE_FITLER ="PXI_OTA_IS_ENABLE_FITLER";

    public final static String UI_BLE_STATUS_TEXT_CONNECTED = "Android BLE OTA Connected";
    public final static String  UI_BLE_STATUS_TEXT_DISCONNECTED = "Android BLE OTA Disconnected";
    public final static String  UI_BLE_STATUS_TEXT_DISCOVER = "Android BLE OTA Discovering...";
    public final static String  UI_BLE_STATUS_TEXT_OTA_CONNECION_UPDATE = "PXI Connecion Update ";
    /**
     * The text is built once when the class loads and includes the device's API level. On API 33
     * it reads "Find Characteristics API 33".
     */
    public final static String  UI_BLE_STATUS_TEXT_FIND_SERVICE = "Find Characteristics API "+ Build.VERSION.SDK_INT;


    public final static String UI_BLE_STATUS_TEXT_OTA_CREATE ="PXI BLE OTA Create";
    public final static String UI_BLE_STATUS_TEXT_OTA_FLASH_ERASE ="PXI BLE OTA Flash Erase";
    public final static String UI_BLE_STATUS_TEXT_OTA_INIT ="PXI BLE OTA Init";
    public final static String UI_BLE_STATUS_TEXT_OTA_GET_MTU ="PXI BLE OTA Get MTU";
    public final static String UI_BLE_STATUS_TEXT_OTA_SECTOR_ERASE ="PXI BLE OTA Sector Erase";
    public final static String UI_BLE_STATUS_TEXT_OTA_SET_FLASH_ADDR ="PXI BLE OTA Set FW info";


    public final static String PXI_OTA_SPEC_RESULT_TEXT_OK = "OTA SPEC CHECK OK";
    public final static String PXI_OTA_SPEC_RESULT_TEXT_FW_OUT_OF_BOUNDS = "OTA FW OUT OF BOUNDS";
    public final static String PXI_OTA_SPEC_RESULT_TEXT_PROCESS_ILLEGAL = "OTA PROCESS ILLEGAL";
    public final static String PXI_OTA_SPEC_RESULT_TEXT_DEVICE_LOW_BATTERY = "BLE DEVICE LOW BATTERY";
    public final static String PXI_OTA_SPEC_RESULT_TEXT_OTA_FW_IMG_VERSION_ERROR = "OTA FW IMG VERSION ERROR";
    public final static String PXI_OTA_SPEC_RESULT_TEXT_RECONNECT = "OTA RECONNECTl";

    public final static String PXI_OTA_FAILURE_TEXT_OTA_CONNECION_UPDATE = "PXI OTA Connecion Update Fail ";
    public final static String PXI_OTA_FAILURE_TEXT_OTA_INIT = "PXI OTA Init Fail ";
    public final static String PXI_OTA_FAILURE_TEXT_OTA_INIT_NEW = "PXI OTA Init New Fail ";
    public final static String PXI_OTA_FAILURE_TEXT_OTA_GET_MTU = "PXI OTA Fw Get MTU Fail ";
    public final static String PXI_OTA_FAILURE_TEXT_OTA_FLASH_ERASE = "PXI OTA Flash Erase Fail ";
    public final static String PXI_OTA_FAILURE_TEXT_OTA_FW_WRITE = "PXI OTA Fw Write Fail ";
    public final static String PXI_OTA_FAILURE_TEXT_OTA_FW_UPGRADE = "PXI OTA Set Fw Upgrade Fail ";
    public final static String PXI_OTA_FAILURE_TEXT_OTA_SET_FW_INFO = "PXI OTA Set Fw Info Fail ";
    public final static String PXI_OTA_FAILURE_TEXT_WRITE_ERROR = "PXI OTA Write Fail ";

    /**
     * These are the message.what codes sent to the UI handler, and each code must stay distinct so
     * the handler can tell the actions apart.
     */
    final static int UI_CMD_UPDATE_OTA_STEP =0;
    final static int UI_CMD_UPDATE_ERROR_MSG =1;
    final static int UI_CMD_SCAN_BTN_CHECK =2;
    final static int UI_CMD_SCAN_BTN_UNCHECK =3;

    final static int UI_CMD_UPDATE_TIMER_COUNTE=4;
    final static int UI_CMD_RECONNECT =5;
    final static int UI_CMD_DEVICE_BEING_CLICKED =6;
    final static int UI_CMD_DEVICE_CLICK_RESPONSED =7;

    final static int UI_CMD_OTA_START_BTN_ENABLE =8;
    final static int UI_CMD_OTA_START_BTN_DISABLE=9 ;

    final static int UI_CMD_OTA_SHOW_FW_VERSION =10;

    /**
     * Values repeat across groups: OTA_HELPER_FW and OTA_CODE_JUMP are both 1, and
     * OTA_EXTERNAL_RESOURCE, OTA_UPDATE_DONE and OTA_FW_OUT_OF_BOUNDS are all 2. Each value is
     * therefore only meaningful in its own context.
     */
    static final byte OTA_MAIN_FW = (byte) 0;
    static final byte OTA_HELPER_FW = (byte) 1;
    static final byte OTA_EXTERNAL_RESOURCE = (byte) 2;
    static final byte OTA_CODE_JUMP = (byte) 1;
    static final byte OTA_UPDATE_DONE = (byte) 2;
    static final byte OTA_PROCESS_ILLEGAL = (byte) 3;
    static final byte OTA_RECONNECT = (byte) 4;
    static final byte OTA_FW_IMG_VERSION_ERROR =(byte) 5;


    static final byte OTA_DEVICE_LOW_BATTERY = (byte) 6;
    static final byte OTA_FW_OUT_OF_BOUNDS = (byte) 2;
    /**
     * This equals the default of spec_check_result (1), so the new flow runs task2 unless a check
     * stores a different result.
     */
    static final byte OTA_SPEC_CHECK_OK = (byte) 1;


    /**
     * Command opcodes sent as the first byte; device notifications start with them too.
     */
    static final byte CMD_FW_INIT =(byte) 0x10;
    static final byte CMD_FW_SET_ADDRESS = (byte) 0x11;
    static final byte CMD_FW_ERASE =(byte) 0x16;
    /**
     * Notifications for this opcode carry the CRC that BleStateHandler copies into crc.
     */
    static final byte CMD_FW_WRITE = (byte) 0x17;
    static final byte CMD_FW_UPGRADE = (byte) 0x18;
    static final byte CMD_FW_SECTOR_ERASE = (byte) 0x19;
    static final byte CMD_FW_FAST_WRITE_SET = (byte) 0x20;
    static final byte CMD_FW_CONN_PARAM_SET = (byte) 0x21;
    static final byte CMD_FW_MCU_RESET = (byte) 0x22;
    static final byte CMD_FW_GET_INFO = (byte) 0x23;
    static final byte CMD_FW_GET_MTU_SIZE = (byte) 0x24;
    /**
     * A notification with this opcode sets notify_obj_create.
     */
    static final byte CMD_FW_CREATE = (byte) 0x25;
    static final byte CMD_FW_INIT_NEW = (byte) 0x27;
    static final byte CMD_FW_OTA_RETRANSMIT = (byte) 0x28;
    static final byte CMD_FW_OTA_DISCONNECT = (byte) 0x29;

    static final byte RET_FW_CHECKSUM_ERROR =  (byte) 0xff;
    static final int MAX_MORE_DATA_PACKET=4;

    /**
     * Unlike MAX_TRANS_COUNT, this limit is not final and can be changed at runtime.
     */
    static int MAX_TRANS_COUNT2= 20;
    static final  int MAX_TRANS_COUNT=18;

    public enum OtaState{
        OTA_Ongoing,
        OTA_Pause,
        OTA_Retransmit_Prepare,
        OTA_Retransmit
    }


    //variable
    public static boolean OTA_New_Flow=false;
    public static byte _ota_process=0;
    public static short mtu_size=0;
    public static int max_object_size=0;
    public static short offset=0;
    /**
     * Holds the 16-bit value assembled from a write notification, in the range 0 to 65535.
     */
    public static int crc=0;
    public static short _prn_threshold=0;
    /**
     * Starts at OTA_SPEC_CHECK_OK, and onMtuChanged reads it to choose between task2 and an error
     * message.
     */
    public static byte spec_check_result=1;
    /**
     * The callback sets these notification flags to true. In the callbacks, the only reset is for
     * notify_prn, which is cleared before each MTU-triggered run.
     */
    public static boolean notify_obj_create=false;
    public static boolean notify_prn=false;
    public static boolean notify_upgrade=false;
    public static boolean notify_upgrade_success =false;
    /**
     * When true, the next MTU change ends the retransmit instead of starting a run, and a
     * disconnect also clears it.
     */
    public static boolean ota_retransmit=false;
    public static boolean ota_exit_loop=false;
    public static boolean ota_handler_add=false;
    public static boolean descriptor_write_done=false;
    public static String address="";
    /**
     * When true, a disconnect keeps the gatt open and stores its address, and the MTU-triggered
     * run skips starting the timer and task.
     */
    public static boolean reconnect=false;
}
