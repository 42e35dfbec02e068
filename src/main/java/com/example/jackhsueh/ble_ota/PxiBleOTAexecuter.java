/*
 * Runs a firmware update over Bluetooth LE against one GATT device, sending one command at a time
 * and blocking the calling thread until each step completes. Each command is written to a
 * characteristic, and the thread polls volatile status fields until setGattWriteStatus or
 * setGattReadStatus reports GATT_SUCCESS; it then reads the reply and checks the echoed opcode and
 * status bytes. task() runs a fixed sequence: init, MTU query, erase, connection update, start
 * address, chunked stream, upgrade, reset. task2() streams the file in objects with packet-count
 * acknowledgements, using the parameters that check_OTA_version stores in IPCConstant statics. It
 * also waits on IPCConstant flags that this class clears but never sets. Progress and error text
 * go to the UI as Messages, so the handler, the GATT and the characteristics must be set before
 * any step runs.
 */
package com.example.jackhsueh.ble_ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Its task methods sleep and poll in loops, so the calling thread stays blocked for the whole
 * update.
 */
public class PxiBleOTAexecuter {

    private final static String TAG = PxiBleOTAexecuter.class.getSimpleName();

    /**
     * writeCharacteristic has cases only for ReadWrite and Retransmit; with Reset nothing is
     * written, but it still waits for a write status.
     */
    public enum CharacteristicOption {ReadWrite, Retransmit, Reset}

    /**
     * Both status fields are volatile because the GATT callbacks set them on a different thread
     * from the one that polls them. Starting at GATT_FAILURE makes the first wait block until a
     * callback reports success.
     */
    private volatile int writeStatus = BluetoothGatt.GATT_FAILURE;
    private volatile int readStatus = BluetoothGatt.GATT_FAILURE;
    /**
     * 23 is the smallest ATT MTU in Bluetooth LE. startOTAGetMtu replaces it with the value the
     * device reports, and startFastWriteFlash derives its chunk size from it.
     */
    private int att_mtu_size = 23;

    private BluetoothGatt pxiDeviceBluetoothGatt = null;
    private BluetoothGattCharacteristic pxiOTAReadWriteCharacteristic;
    private BluetoothGattCharacteristic pxiOTARetransmitCharacteristic;

    private Handler mUIhandler;

    /**
     * task() reads it as the flash address to resume from: zero means a full erase and a write
     * from address 0, and a nonzero value is floored to a 4096-byte boundary first.
     */
    private int break_address = 0;

    /**
     * Records the opcode of the most recent create, sector-erase, set-address or fast-write-set
     * command.
     */
    private byte currentExecuteOTAcommand = 0;

    private Timer counterTimer;

    /**
     * Only task2 polls this flag. Once it is true, task2 returns at its next check.
     */
    private volatile boolean checkStopTask = false;

    /**
     * Posts elapsed seconds as minutes and seconds; for example, count 75 gives 75 / 60 = 1 and 75
     * % 60 = 15, shown as "01:15". The minute part is not wrapped, so 6000 ticks shows "100:00".
     */
    private class TransimitTimeCountTask extends TimerTask {
        volatile int count = 0;

        @Override
        public void run() {
            count++;

            String sec = String.format("%02d", count % 60);
            String minute = String.format("%02d", count / 60);
            updateInfoTimerCountOnUI(minute + ":" + sec);
        }
    }

    public void startCountTransimitTime() {
        // A daemon Timer does not keep the process alive. The first tick comes after 50 ms and the
        // rest every 1000 ms, so the display updates about once per second.
        counterTimer = new Timer(true);
        counterTimer.schedule(new TransimitTimeCountTask(), 50, 1000);
    }

    /**
     * A cancelled Timer cannot be rescheduled, which is why startCountTransimitTime builds a new
     * one each time.
     */
    public void stoptCountTransimitTime() {
        if (counterTimer != null) {
            counterTimer.cancel();
        }
    }

    public void setUIhandler(Handler handler) {
        mUIhandler = handler;
    }

    /**
     * The two setters below are the hand-off from the GATT callbacks to the polling loops in
     * checkGattWriteIsSuccess and checkGattReadIsSuccess.
     */
    public void setGattWriteStatus(int status) {
        writeStatus = status;
    }

    public void setGattReadStatus(int status) {
        Log.d(TAG, "set read status:" + status);
        readStatus = status;
    }

    /**
     * Stores a value other than GATT_SUCCESS so the next wait blocks until a fresh callback
     * arrives, rather than passing on an old success.
     */
    public void resetGattWriteStatus() {
        writeStatus = 3;
    }

    public void resetGattReadStatus() {
        readStatus = 3;
    }

    private int getGattReadStatus() {
        return this.readStatus;
    }

    private int getGattWriteStatus() {
        return this.writeStatus;
    }

    /**
     * Loops until the write status equals GATT_SUCCESS. Any other status, including a reported
     * failure, keeps it polling. The old flow sleeps for the helper's configured delay between
     * polls and the new flow sleeps for 1 ms. An interrupt is only logged, and polling goes on.
     * The reset at the end stops the next write from seeing this success.
     */
    private void checkGattWriteIsSuccess() {
        while (true) {
            try {
                if (getGattWriteStatus() == BluetoothGatt.GATT_SUCCESS) {
                    break;
                } else if (!IPCConstant.OTA_New_Flow) {
                    Thread.sleep(PxiBleOTAhelper.getInstance().getWriteCheckDelay());
                } else {
                    Thread.sleep(1);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        resetGattWriteStatus();
    }

    /**
     * Same wait as checkGattWriteIsSuccess, but for reads: the old flow polls every 20 ms and the
     * new flow every 1 ms, and the status is reset afterwards.
     */
    private void checkGattReadIsSuccess() {
        while (true) {
            try {
                if (getGattReadStatus() == BluetoothGatt.GATT_SUCCESS) {
                    break;
                } else if (!IPCConstant.OTA_New_Flow) {
                    Thread.sleep(20);
                } else {
                    Thread.sleep(1);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        resetGattReadStatus();
    }

    public void setPxiOTAReadWritecharacteristic(BluetoothGattCharacteristic characteristic) {
        this.pxiOTAReadWriteCharacteristic = characteristic;
    }

    public void setPxiOTARetransmitcharacteristic(BluetoothGattCharacteristic characteristic) {
        this.pxiOTARetransmitCharacteristic = characteristic;
    }

    public BluetoothGattCharacteristic getPxiOTARetransmitCharacteristic() {
        return this.pxiOTARetransmitCharacteristic;
    }

    public void setOTAgatt(BluetoothGatt pxiDeviceGatt) {
        this.pxiDeviceBluetoothGatt = pxiDeviceGatt;
    }

    /**
     * Sets the value, queues the write and blocks until the write callback reports success, which
     * keeps the GATT to one outstanding operation at a time. The write type is whatever the caller
     * last set on the characteristic, so each step sets it before calling here.
     */
    private void writeCharacteristic(CharacteristicOption c, byte[] u8arr) {
        switch (c) {
            case ReadWrite:
                pxiOTAReadWriteCharacteristic.setValue(u8arr);
                pxiDeviceBluetoothGatt.writeCharacteristic(pxiOTAReadWriteCharacteristic);
                break;
            case Retransmit:
                pxiOTARetransmitCharacteristic.setValue(u8arr);
                pxiDeviceBluetoothGatt.writeCharacteristic(pxiOTARetransmitCharacteristic);
                break;
        }
        checkGattWriteIsSuccess();
        Log.d(TAG, "send data from app arr: " + Arrays.toString(u8arr));
    }

    /**
     * Starts a read of the read/write characteristic and waits for the read callback. It then
     * returns the value held on the characteristic object, which is the device's reply to the last
     * command.
     */
    public byte[] readCharacteristic() {
        pxiDeviceBluetoothGatt.readCharacteristic(pxiOTAReadWriteCharacteristic);
        checkGattReadIsSuccess();
        byte[] ReadData = pxiOTAReadWriteCharacteristic.getValue();
        Log.d(TAG, "data from device arr: " + Arrays.toString(ReadData));
        return ReadData;
    }

    /**
     * Parses the reply to CMD_FW_INIT_NEW. Bytes 3 and 4 equal to 0 and 1 select the new flow,
     * which needs at least 18 bytes. Byte 5 onward holds little-endian fields: object offset
     * (5-6), CRC (7-8), max object size (9-12), packet size (13-14), acknowledgement threshold
     * (15-16) and a result code (17). For other opcodes it only checks that byte 2 echoes the
     * opcode.
     */
    private boolean check_OTA_version(byte[] data, byte opcode) {

        if (data == null || data.length < 3) {
            return false;
        }
        boolean checkResult = data[2] == opcode;
        // Sends a single space as the error text, which clears any earlier message.
        updateInfoContentOnUI(" ");

        if (opcode == IPCConstant.CMD_FW_INIT_NEW) {
            if (data.length >= 5 && data[3] == 0 && data[4] == 1) {
                if (data.length < 18) {
                    return false;
                }
                IPCConstant.OTA_New_Flow = true;
                // The cast to short makes raw values of 0x8000 or more negative; for example,
                // bytes 0x00,0x80 give -32768. The offset < 0 test below then resets such a value
                // to 0.
                IPCConstant.offset = (short) (Util.getUint8(data[6]) << 8 | Util.getUint8(data[5]));
                IPCConstant.crc = (Util.getUint8(data[8]) << 8 | Util.getUint8(data[7])) & 0xffff;

                IPCConstant.max_object_size = (Util.getUint8(data[12]) << 24) | (Util.getUint8(data[11]) << 16) |
                        (Util.getUint8(data[10]) << 8) | (Util.getUint8(data[9]));
                // Packet size and threshold are also stored as shorts, so raw values of 0x8000 or
                // more come out negative and fail the <= 0 tests below.
                IPCConstant.mtu_size = (short) (Util.getUint8(data[14]) << 8 | Util.getUint8(data[13]));
                IPCConstant._prn_threshold = (short) (Util.getUint8(data[16]) << 8 | Util.getUint8(data[15]));
                IPCConstant.spec_check_result = (byte) Util.getUint8(data[17]);

                Log.d(TAG, "IPCConstant._prn_threshold " + IPCConstant._prn_threshold);

                // A zero or negative packet size or object size ends the session: reconnect is
                // cleared, the result becomes OTA_PROCESS_ILLEGAL, the link is dropped and the
                // method returns false.
                if (IPCConstant.mtu_size <= 0 || IPCConstant.max_object_size <= 0) {
                    IPCConstant.reconnect = false;
                    updateInfoContentOnUI(String.format("Error Code: %s　OTA　Process　illegal ",
                            String.valueOf(IPCConstant.OTA_PROCESS_ILLEGAL)));
                    IPCConstant.spec_check_result = IPCConstant.OTA_PROCESS_ILLEGAL;
                    pxiDeviceBluetoothGatt.disconnect();
                    return false;
                }
                // The offset counts complete objects, so offset * max_object_size is the resume
                // byte position. The long cast keeps the product from overflowing int. For
                // example, offset 3 with 4096-byte objects gives 12288, which is past a 10000-byte
                // file, so the transfer restarts from 0.
                if (IPCConstant.offset < 0 || (long) IPCConstant.offset * IPCConstant.max_object_size
                        > PxiBleOTAhelper.getInstance().getSourceFileSize()) {
                    IPCConstant.offset = 0;
                    IPCConstant.crc = 0;
                }

                //checksum fail handle
                if (IPCConstant.offset > 0) {
                    // When resuming, the CRC of the last completed object (offset - 1) is checked
                    // against the file; on a mismatch the whole transfer starts again from offset
                    // 0.
                    if (PxiBleOTAhelper.getInstance().CheckCRC((short) (IPCConstant.offset - 1)) == false) {
                        IPCConstant.offset = 0;
                        IPCConstant.crc = 0;
                    }
                }
                // A threshold of zero or less would make every packet wait for an acknowledgement
                // or make the count meaningless, so the session is ended the same way as an
                // illegal size.
                if (IPCConstant._prn_threshold <= 0 || IPCConstant._prn_threshold == 65535) {
                    IPCConstant.reconnect = false;
                    updateInfoContentOnUI(String.format("Error Code: %s　Prn threshold is illegal ",
                            String.valueOf(IPCConstant.OTA_PROCESS_ILLEGAL)));
                    IPCConstant.spec_check_result = IPCConstant.OTA_PROCESS_ILLEGAL;
                    pxiDeviceBluetoothGatt.disconnect();
                    return false;
                }
                //spec check result handle
                if (IPCConstant.spec_check_result == IPCConstant.OTA_SPEC_CHECK_OK) {
                    IPCConstant.reconnect = false;
                    IPCConstant.spec_check_result = IPCConstant.OTA_SPEC_CHECK_OK;
                } else if (IPCConstant.spec_check_result == IPCConstant.OTA_RECONNECT) {
                    // On a reconnect request, a disconnect command carrying OTA_CODE_JUMP is
                    // written, reconnect is set true and false is returned, so the current run
                    // stops and the caller can read IPCConstant.reconnect. Result codes not listed
                    // here fall through to the notification setup and return the opcode check.
                    IPCConstant.reconnect = true;
                    byte[] command = new byte[2];
                    pxiOTAReadWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    command[0] = IPCConstant.CMD_FW_OTA_DISCONNECT;
                    command[1] = IPCConstant.OTA_CODE_JUMP;
                    writeCharacteristic(CharacteristicOption.ReadWrite, command);
                    IPCConstant.spec_check_result = IPCConstant.OTA_RECONNECT;
                    return false;
                } else if (IPCConstant.spec_check_result == IPCConstant.OTA_FW_OUT_OF_BOUNDS) {
                    IPCConstant.reconnect = false;
                    updateInfoContentOnUI(String.format("Error Code: %s　OTA FW out of bounds ",
                            String.valueOf(IPCConstant.OTA_FW_OUT_OF_BOUNDS)));
                    pxiDeviceBluetoothGatt.disconnect();
                    return false;
                } else if (IPCConstant.spec_check_result == IPCConstant.OTA_PROCESS_ILLEGAL) {
                    IPCConstant.reconnect = false;
                    updateInfoContentOnUI(String.format("Error Code: %s　OTA　Process　illegal ",
                            String.valueOf(IPCConstant.OTA_PROCESS_ILLEGAL)));
                    pxiDeviceBluetoothGatt.disconnect();
                    return false;
                } else if (IPCConstant.spec_check_result == IPCConstant.OTA_FW_IMG_VERSION_ERROR) {
                    IPCConstant.reconnect = false;
                    updateInfoContentOnUI(String.format("Error Code: %s　OTA FW IMG Version error ",
                            String.valueOf(IPCConstant.OTA_FW_IMG_VERSION_ERROR)));
                    pxiDeviceBluetoothGatt.disconnect();
                    return false;
                }
                // ota_handler_add is static, so the client configuration descriptor is written
                // only once per process. The loop waits for descriptor_write_done and then clears
                // it for the next time. task2 waits on notify_* flags rather than reading replies,
                // and this step turns on notifications on the read/write characteristic before
                // that.
                if (IPCConstant.ota_handler_add == false) {
                    IPCConstant.ota_handler_add = true;
                    pxiDeviceBluetoothGatt.setCharacteristicNotification(pxiOTAReadWriteCharacteristic, true);
                    BluetoothGattDescriptor descriptor = pxiOTAReadWriteCharacteristic.getDescriptor
                            (UUID.fromString(IPCConstant.CLIENT_CHARACTERISTIC_CONFIGURATION));
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    pxiDeviceBluetoothGatt.writeDescriptor(descriptor);
                    while (IPCConstant.descriptor_write_done == false) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    IPCConstant.descriptor_write_done = false;
                }
            } else {
                // A reply without the 0,1 marker switches to the old flow, which also selects the
                // longer poll intervals in the status waits.
                IPCConstant.OTA_New_Flow = false;
            }
        }

        return checkResult;
    }

    /**
     * A reply passes when byte 2 echoes the opcode and byte 3 is 0. For CMD_FW_GET_MTU_SIZE, bytes
     * 3-4 instead carry the MTU little-endian and byte 5 is the status. A null reply or one
     * shorter than 4 bytes fails.
     */
    private boolean checkOTAsetp(byte[] RecvData, byte opcode) {
        boolean verify_result = false;

        if (RecvData == null || RecvData.length < 4) {
            verify_result = false;
        }
        else if (opcode == IPCConstant.CMD_FW_GET_MTU_SIZE) {
            if (RecvData.length >= 6 && RecvData[2] == opcode && RecvData[5] == 0) {
                verify_result = true;
            }
        }
        else if (RecvData[2] == opcode && RecvData[3] == 0) {
            verify_result = true;
        }

        // The MTU step never disconnects. A value below 23, or a failed reply, leaves att_mtu_size
        // at 23; for example, bytes 0xF7,0x00 give 247.
        if (opcode == IPCConstant.CMD_FW_GET_MTU_SIZE) {
            if (verify_result == true) {
                att_mtu_size = (RecvData[3] & 0xFF) | (RecvData[4] & 0xFF) << 8;
                if (att_mtu_size < 23) {
                    att_mtu_size = 23;
                }
            } else {
                att_mtu_size = 23;
            }
            Log.d(TAG, "mtu:" + att_mtu_size);
            return verify_result;
        }

        // A failed step posts the text for its opcode and then drops the link. CMD_FW_SECTOR_ERASE
        // has no case, so a failed sector erase disconnects without a message.
        if (verify_result == false) {
            switch (opcode) {
                case IPCConstant.CMD_FW_INIT:
                    updateInfoContentOnUI(IPCConstant.PXI_OTA_FAILURE_TEXT_OTA_INIT);
                    break;
                case IPCConstant.CMD_FW_INIT_NEW:
                    updateInfoContentOnUI(IPCConstant.PXI_OTA_FAILURE_TEXT_OTA_INIT_NEW);
                    break;
                case IPCConstant.CMD_FW_SET_ADDRESS:
                    updateInfoContentOnUI(IPCConstant.PXI_OTA_FAILURE_TEXT_OTA_SET_FW_INFO);
                    break;
                case IPCConstant.CMD_FW_CONN_PARAM_SET:
                    updateInfoContentOnUI(IPCConstant.PXI_OTA_FAILURE_TEXT_OTA_CONNECION_UPDATE);
                    break;
                case IPCConstant.CMD_FW_UPGRADE:
                    updateInfoContentOnUI(IPCConstant.PXI_OTA_FAILURE_TEXT_OTA_FW_UPGRADE);
                    break;
                case IPCConstant.CMD_FW_FAST_WRITE_SET:
                    updateInfoContentOnUI(IPCConstant.PXI_OTA_FAILURE_TEXT_OTA_SET_FW_INFO);
                    break;
                case IPCConstant.CMD_FW_WRITE:
                    updateInfoContentOnUI(IPCConstant.PXI_OTA_FAILURE_TEXT_OTA_FW_WRITE);
                    Log.d(TAG, "PXI_OTA_FAILURE_TEXT_OTA_FW_WRITE");
                    break;
                case IPCConstant.CMD_FW_ERASE:
                    updateInfoContentOnUI(IPCConstant.PXI_OTA_FAILURE_TEXT_OTA_FLASH_ERASE);
                    break;
                default:
                    break;
            }
            pxiDeviceBluetoothGatt.disconnect();
        }

        return verify_result;
    }

    /**
     * Spins without sleeping until the retransmit characteristic has been set, then writes the
     * two-byte retransmit command (second byte 0) on it.
     */
    public void OTARetransmit() {
        byte[] command = new byte[2];
        while(pxiOTARetransmitCharacteristic == null){

        }
        command[0] = IPCConstant.CMD_FW_OTA_RETRANSMIT;
        writeCharacteristic(CharacteristicOption.Retransmit, command);
        Log.d("##OTA", "OTARetransmit");
    }

    /**
     * Uses whichever write type the characteristic last had. A failure posts the init error text
     * and disconnects through checkOTAsetp.
     */
    private boolean initOTA() {
        byte[] command = new byte[2];
        command[0] = IPCConstant.CMD_FW_INIT;
        writeCharacteristic(CharacteristicOption.ReadWrite, command);
        byte[] RecvData = readCharacteristic();
        Log.d(TAG, "initOTA read data:" + Arrays.toString(RecvData));
        return checkOTAsetp(RecvData, IPCConstant.CMD_FW_INIT);
    }

    /**
     * Builds a 16-byte command: opcode, file length little-endian in bytes 1-4, target in byte 5
     * and 10 version bytes in 6-15. The version string must fit in those 10 bytes or arraycopy
     * throws. The literal "Ver.NCheck" is exactly 10 characters and is sent when version checking
     * is off. The 500 ms pause comes before the reply is read.
     */
    private boolean initOTAnew() throws InterruptedException {
        byte[] command = new byte[16];
        int FWLength = PxiBleOTAhelper.getInstance().getSourceFileSize();
        String VerNCheck = "Ver.NCheck";

        pxiOTAReadWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        command[0] = IPCConstant.CMD_FW_INIT_NEW;
        command[1] = (byte) (FWLength & 0x000000FF);
        command[2] = (byte) ((FWLength >> 8) & 0x000000FF);
        command[3] = (byte) ((FWLength >> 16) & 0x000000FF);
        command[4] = (byte) ((FWLength >> 24) & 0x000000FF);
        command[5] = (byte) (PxiBleOTAhelper.getInstance().getOtaTarget());

        if (PxiBleOTAhelper.getInstance().isEnableVersionCheck()) {
            System.arraycopy(PxiBleOTAhelper.getInstance().getOtaFileVersion().getBytes(), 0, command, 6,
                    PxiBleOTAhelper.getInstance().getOtaFileVersion().length());
        } else {
            System.arraycopy(VerNCheck.getBytes(), 0, command, 6, VerNCheck.length());
        }

        writeCharacteristic(CharacteristicOption.ReadWrite, command);
        Thread.sleep(500);
        byte[] RecvData = readCharacteristic();

        Log.d(TAG, "initOTAnew read data:" + Arrays.toString(RecvData));

        return check_OTA_version(RecvData, IPCConstant.CMD_FW_INIT_NEW);
    }

    /**
     * Bytes 4-8 of the reply are taken as the device's 5-byte version and posted to the UI. If
     * bytes 1 and 3 of that version are 0x2e, it returns true only when the file version compares
     * greater as a String; for example, "1.2.4" against "1.2.3" is true and "1.2.3" against itself
     * is false. Any other format returns true.
     */
    private boolean OTAGetInfo() {
        byte[] command = new byte[1];
        byte[] RecvData = null;
        byte[] targetversion_byte = new byte[5];
        String fileversion = PxiBleOTAhelper.getInstance().getOtaFileVersion();

        pxiOTAReadWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        command[0] = IPCConstant.CMD_FW_GET_INFO;
        // CMD_FW_GET_INFO goes out on the retransmit characteristic, but the reply is read from
        // the read/write one.
        writeCharacteristic(CharacteristicOption.Retransmit, command);
        RecvData = readCharacteristic();

        Log.d(TAG, "OTAGetInfo:" + Arrays.toString(RecvData));

        if (RecvData == null || RecvData.length < 4 + targetversion_byte.length) {
            return false;
        }
        System.arraycopy(RecvData, 4, targetversion_byte, 0, 5);

        Log.d(TAG, "TargetVersion:" + Arrays.toString(targetversion_byte) + "fileversion" + fileversion);
        String targetversion = new String(targetversion_byte);
        Log.d(TAG, "TargetVersion_s:" + targetversion + "result:" + fileversion.compareTo(targetversion));

        Message message = new Message();


        message.what = IPCConstant.UI_CMD_OTA_SHOW_FW_VERSION;
        message.obj = targetversion;

        mUIhandler.sendMessage(message);

        if (targetversion_byte[1] == 0x2e && targetversion_byte[3] == 0x2e) {

            if (fileversion.compareTo(targetversion) > 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }

    }

    /**
     * Sends a 9-byte create command: opcode, the object's starting byte position in the file
     * (little-endian) and max_object_size (little-endian). It then waits for notify_obj_create and
     * clears it for the next object. It returns true on every path that returns.
     */
    private boolean OTACreate(int index) {
        Log.d(TAG, "index: " + index + " IPCConstant.max_object_size: " + IPCConstant.max_object_size);
        byte[] command = new byte[]{IPCConstant.CMD_FW_CREATE, (byte) (index & 0x000000FF), (byte) ((index >> 8) & 0x000000FF),
                (byte) ((index >> 16) & 0x000000FF), (byte) ((index >> 24) & 0x000000FF),
                (byte) (IPCConstant.max_object_size & 0x000000FF), (byte) ((IPCConstant.max_object_size >> 8) & 0x000000FF),
                (byte) ((IPCConstant.max_object_size >> 16) & 0x000000FF), (byte) ((IPCConstant.max_object_size >> 24) & 0x000000FF)};
        currentExecuteOTAcommand = IPCConstant.CMD_FW_CREATE;
        Log.d("OTACreate", "arr: " + Arrays.toString(command));
        writeCharacteristic(CharacteristicOption.ReadWrite, command);

        while (IPCConstant.notify_obj_create == false) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        IPCConstant.notify_obj_create = false;
        return true;
    }

    /**
     * Sends the start address and a 16-bit sector count, both little-endian, and checks the echoed
     * reply.
     */
    private boolean startOTAsectorEraseFlash(int address_sector, int nf_sector) {
        byte[] command = new byte[7];
        command[0] = IPCConstant.CMD_FW_SECTOR_ERASE;
        command[1] = (byte) (address_sector & 0x000000FF);
        command[2] = (byte) ((address_sector & 0x0000FF00) >> 8);
        command[3] = (byte) ((address_sector & 0x00FF0000) >> 16);
        command[4] = (byte) ((address_sector & 0xFF000000) >> 24);
        command[5] = (byte) (nf_sector & 0x000000FF);
        command[6] = (byte) ((nf_sector & 0x0000FF00) >> 8);

        currentExecuteOTAcommand = IPCConstant.CMD_FW_SECTOR_ERASE;

        Log.i(TAG, "Sector Erase");

        writeCharacteristic(CharacteristicOption.ReadWrite, command);

        byte[] RecvData = readCharacteristic();
        return checkOTAsetp(RecvData, IPCConstant.CMD_FW_SECTOR_ERASE);
    }

    /**
     * The 4-second pause between the erase command and the read gives the device time to erase
     * before the reply is read.
     */
    private boolean startOTAeraseFlash() {
        byte[] command = new byte[2];
        command[0] = IPCConstant.CMD_FW_ERASE;

        pxiOTAReadWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        writeCharacteristic(CharacteristicOption.ReadWrite, command);

        try {
            Thread.sleep(4000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        byte[] RecvData = readCharacteristic();

        return checkOTAsetp(RecvData, IPCConstant.CMD_FW_ERASE);
    }

    /**
     * Byte 1 is fixed at 4, followed by the start address in little-endian order.
     */
    private boolean startOTASetFlashAddress(int Address) {
        byte[] command = new byte[6];
        command[0] = IPCConstant.CMD_FW_SET_ADDRESS;
        command[1] = 4;
        command[2] = (byte) (Address & 0x000000FF);
        command[3] = (byte) ((Address & 0x0000FF00) >> 8);
        command[4] = (byte) ((Address & 0x00FF0000) >> 16);
        command[5] = (byte) ((Address & 0xFF000000) >> 24);

        currentExecuteOTAcommand = IPCConstant.CMD_FW_SET_ADDRESS;

        Log.d("startOTASetFlashAddress", "arr: " + Arrays.toString(command));

        writeCharacteristic(CharacteristicOption.ReadWrite, command);

        byte[] RecvData = readCharacteristic();
        return checkOTAsetp(RecvData, IPCConstant.CMD_FW_SET_ADDRESS);
    }

    /**
     * Size is the number of bytes about to be streamed; task passes the file length minus the
     * resume address.
     */
    private boolean startOTAFastWriteFlashSet(int Size) {
        byte[] command = new byte[5];
        command[0] = IPCConstant.CMD_FW_FAST_WRITE_SET;
        command[1] = (byte) (Size & 0x000000FF);
        command[2] = (byte) ((Size & 0x0000FF00) >> 8);
        command[3] = (byte) ((Size & 0x00FF0000) >> 16);
        command[4] = (byte) ((Size & 0xFF000000) >> 24);
        Log.d(TAG, "CMD_FW_FAST_WRITE_SET Size: " + Size);

        currentExecuteOTAcommand = IPCConstant.CMD_FW_FAST_WRITE_SET;
        Log.d(TAG, "CMD_FW_FAST_WRITE_SET arr: " + Arrays.toString(command));
        writeCharacteristic(CharacteristicOption.ReadWrite, command);

        byte[] RecvData = readCharacteristic();
        Log.d(TAG, "CMD_FW_FAST_WRITE_SET:" + Arrays.toString(RecvData));
        return checkOTAsetp(RecvData, IPCConstant.CMD_FW_FAST_WRITE_SET);
    }

    /**
     * The chunk size is the ATT payload (MTU - 3) rounded down to a multiple of 4 and capped at
     * 504. For example, MTU 23 gives 20, MTU 247 gives 244, and MTU 517 gives 514, rounded to 512
     * and then capped to 504. Because att_mtu_size is never below 23, the size is at least 20, so
     * splitArray never returns null here. Each chunk is written without a response on Lollipop and
     * later, but still waits for the write callback and then the configured delay. A single read
     * at the end checks CMD_FW_WRITE.
     */
    private boolean startFastWriteFlash(byte[] WriteData, int offset, int payload_size) {

        byte[] command = new byte[payload_size];

        int fastwite_threshold = (att_mtu_size - 3) / 4;

        fastwite_threshold *= 4;

        if (fastwite_threshold >= 508) {
            fastwite_threshold = 504;
        }
        // The progress counter starts at the number of chunks before the resume offset.
        int currentWriteCount = offset / fastwite_threshold;

        startOTAFastWriteFlashSet(WriteData.length - offset);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pxiOTAReadWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }

        ArrayList<byte[]> chunkedList = splitArray(WriteData, fastwite_threshold);

        for (byte[] data : chunkedList) {
            try {
                writeCharacteristic(CharacteristicOption.ReadWrite, data);
                currentWriteCount++;
                updateInfoTitleOnUI("Update to ..." + (currentWriteCount) + "/" + chunkedList.size());
                Thread.sleep(PxiBleOTAhelper.getInstance().getWriteDelay());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        byte[] RecvData = readCharacteristic();
        Log.d(TAG, "CMD_FW_WRITE:" + Arrays.toString(RecvData));
        return checkOTAsetp(RecvData, IPCConstant.CMD_FW_WRITE);

    }

    /**
     * Sends the total length (32-bit) and a 16-bit CRC, both little-endian.
     */
    private boolean startOTAupgradeFlash(int Size, int CRC) {
        byte[] command = new byte[7];
        command[0] = IPCConstant.CMD_FW_UPGRADE;
        command[1] = (byte) (Size & 0x000000FF);
        command[2] = (byte) ((Size & 0x0000FF00) >> 8);
        command[3] = (byte) ((Size & 0x00FF0000) >> 16);
        command[4] = (byte) ((Size & 0xFF000000) >> 24);
        command[5] = (byte) (CRC & 0x000000FF);
        command[6] = (byte) ((CRC & 0x0000FF00) >> 8);

        writeCharacteristic(CharacteristicOption.ReadWrite, command);

        byte[] RecvData = readCharacteristic();

        return checkOTAsetp(RecvData, IPCConstant.CMD_FW_UPGRADE);

    }

    private boolean startOTAGetMtu() {
        byte[] command = new byte[2];
        command[0] = IPCConstant.CMD_FW_GET_MTU_SIZE;
        command[1] = 0;
        writeCharacteristic(CharacteristicOption.ReadWrite, command);
        byte[] RecvData = readCharacteristic();
        return checkOTAsetp(RecvData, IPCConstant.CMD_FW_GET_MTU_SIZE);
    }

    /**
     * Unlike the other steps, this writes directly without waiting for the write callback, so it
     * returns right after queuing the reset. task then sleeps for 3 s.
     */
    private void startOTAfwReset() {
        byte[] command = new byte[2];
        command[0] = IPCConstant.CMD_FW_MCU_RESET;
        command[1] = 0;

        pxiOTAReadWriteCharacteristic.setValue(command);
        pxiOTAReadWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        pxiDeviceBluetoothGatt.writeCharacteristic(pxiOTAReadWriteCharacteristic);
        Log.d(TAG, "CMD FW MCU RESET");
    }

    /**
     * The payload order is min, max, latency, timeout, each as 16-bit little-endian, even though
     * the parameter list puts max first.
     */
    private boolean startRemoteDeviceConnectionUpdate(short maxInterval, short minInterval, short slaveLanteny, short supervisionTimeOut) {
        byte[] command = new byte[9];
        command[0] = IPCConstant.CMD_FW_CONN_PARAM_SET;
        command[1] = (byte) (minInterval & 0x00FF);
        command[2] = (byte) ((minInterval >> 8) & 0x00FF);
        command[3] = (byte) (maxInterval & 0x00FF);
        command[4] = (byte) ((maxInterval >> 8) & 0x00FF);
        command[5] = (byte) (slaveLanteny & 0x00FF);
        command[6] = (byte) ((slaveLanteny >> 8) & 0x00FF);
        command[7] = (byte) (supervisionTimeOut & 0x00FF);
        command[8] = (byte) ((supervisionTimeOut >> 8) & 0x00FF);

        Log.d(TAG, "ConnectionUpdate arr: " + Arrays.toString(command));

        pxiOTAReadWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        writeCharacteristic(CharacteristicOption.ReadWrite, command);

        byte[] RecvData = readCharacteristic();
        return checkOTAsetp(RecvData, IPCConstant.CMD_FW_CONN_PARAM_SET);
    }

    /**
     * Runs only the new init. Its results live in the IPCConstant fields set by check_OTA_version;
     * a false return or an interrupt during the 500 ms pause is only logged.
     */
    public void ota_version_check() {
        Log.d(TAG, "OTA Version Check");

        try {
            //check pxi OTA Server version
            if (!initOTAnew()) //Support new flow
            {
                Log.d(TAG, "initOTAnew fail: ");
                return;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Old flow: each step returns early on failure, and every step that checks its reply with
     * checkOTAsetp, except the MTU query, has already dropped the link by then.
     */
    public void task() {
        int CRC = PxiBleOTAhelper.getInstance().getSourceFileCRC();
        boolean checkResult = false;

        Log.d(TAG, "OTA init");
        updateInfoTitleOnUI(IPCConstant.UI_BLE_STATUS_TEXT_OTA_INIT);
        if (!initOTA()) {
            return;
        }

        Log.d(TAG, "Erase flash");
        updateInfoTitleOnUI(IPCConstant.UI_BLE_STATUS_TEXT_OTA_FLASH_ERASE);

        // MTU failure is not fatal; att_mtu_size stays at 23 and streaming uses 20-byte chunks.
        if (!startOTAGetMtu()) {
            Log.d(TAG, "Get MTU Fail");
        }

        // Resume path: sectors are 4096 bytes. For example, a 10000-byte file needs 2 full sectors
        // plus 1 partial, 3 in all; a break at 0x1234 floors to 0x1000, which is sector 1, so 2
        // sectors are erased from 0x1000.
        if (break_address != 0) {
            break_address = break_address & 0xFFFFF000; //floor
            int nf_sector = PxiBleOTAhelper.getInstance().getSourceFile().length >> 12;
            if ((PxiBleOTAhelper.getInstance().getSourceFile().length & 0xFFF) != 0) {
                nf_sector += 1;
            }
            nf_sector -= (break_address >> 12);
            checkResult = startOTAsectorEraseFlash(break_address, nf_sector);
            Log.d(TAG, "startOTAsectorEraseFlash");
        } else {
            checkResult = startOTAeraseFlash();
            Log.d(TAG, "startOTAeraseFlash");
        }
        if (!checkResult) {
            return;
        }

        Log.d(TAG, "OTA Start Connection Update");
        // The arguments are max 9, min 6, latency 100, timeout 300, passed as raw protocol values.
        if (!startRemoteDeviceConnectionUpdate((short) 9, (short) 6, (short) 100, (short) 300)) {
            return;
        }

        Log.d(TAG, "Set FW info");
        updateInfoTitleOnUI(IPCConstant.UI_BLE_STATUS_TEXT_OTA_SET_FLASH_ADDR);
        if (!startOTASetFlashAddress(break_address)) {
            return;
        }

        try {
            // A short pause between setting the address and starting the stream.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        /** Set FW Image*/
        if (!startFastWriteFlash(PxiBleOTAhelper.getInstance().getSourceFile(), break_address,
                PxiBleOTAhelper.getInstance().getPayloadSize())) {
            return;
        }
        /* FW info updating */
        Log.d(TAG, "Data transfer OK, LEN " + PxiBleOTAhelper.getInstance().getSourceFile().length + " CRC " + CRC
                + ", wait for FW updating...");
        updateInfoTitleOnUI("Data transfer OK, LEN " + PxiBleOTAhelper.getInstance().getSourceFile().length + " CRC "
                + CRC + ", wait for FW updating...");

        /** Upgrade FW Image*/
        if (!startOTAupgradeFlash(PxiBleOTAhelper.getInstance().getSourceFile().length, CRC)) {
            return;
        }

        // The reset's outcome is not checked; the 3-second sleep keeps the calling thread busy
        // while the device restarts.
        startOTAfwReset();
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * New flow, which needs check_OTA_version to have filled offset, max_object_size, mtu_size and
     * _prn_threshold. The start index is the resume byte position; for example, offset 2 with
     * 4096-byte objects starts at byte 8192.
     */
    public void task2() {
        int FWLength = PxiBleOTAhelper.getInstance().getSourceFileSize();
        PxiBleOTAhelper.getInstance().getOtaFileVersion();
        int CRC = PxiBleOTAhelper.getInstance().getSourceFileCRC();
        int partial_index = 0;
        int index = IPCConstant.offset * IPCConstant.max_object_size;
        // The first packet is mtu_size bytes, or what is left of the file after index if that is
        // smaller.
        int length = IPCConstant.mtu_size;
        if (length > FWLength - index) {
            length = FWLength - index;
        }

        Log.d(TAG, "OTA init New");
        updateInfoTitleOnUI(IPCConstant.UI_BLE_STATUS_TEXT_OTA_INIT);

        // ota_retransmit stays true for the whole transfer. It is cleared on the path that sends
        // the final 41,2, by a pause and when the link drops; other early returns leave it true.
        IPCConstant.ota_retransmit = true;
        // Each pass handles one object: it creates the object at index, streams packets until the
        // object is full or the file ends, then either upgrades or moves on to the next object.
        while (true) {
            if (checkStopTask) {
                return;
            }
            // normal exit
            if (IPCConstant.ota_exit_loop == true) {
                Log.d(TAG, "$$$break");
                IPCConstant.ota_exit_loop = false;
                stoptCountTransimitTime();
                return;
            }
            /** create object */
            Log.d(TAG, "OTA create");
            pxiOTAReadWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            // The create command is written with a response, and then data packets switch to
            // write-without-response where the platform supports it.
            OTACreate(index);
            Log.d(TAG, "OTA write");
            short prn_cnt = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                pxiOTAReadWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            }
            // Each pass of this loop sends one packet of length bytes from index and advances both
            // the file position and the position within the object.
            while (true) {
                if (checkStopTask) {
                    return;
                }
                if (IPCConstant.ota_exit_loop == true) {
                    IPCConstant.ota_exit_loop = false;
                    stoptCountTransimitTime();
                    return;
                }
                /** write data */
                byte[] packetData = new byte[length];
                System.arraycopy(PxiBleOTAhelper.getInstance().getSourceFile(), index, packetData, 0, length);
                writeCharacteristic(CharacteristicOption.ReadWrite, packetData);
                prn_cnt++;
                index = index + length;
                partial_index = partial_index + length;
                try {
                    updateInfoTitleOnUI("Update to ..." + (index) + "/" + FWLength);
                    // Waits for the device's acknowledgement (notify_prn) after every
                    // _prn_threshold packets, at the end of an object and at the end of the file;
                    // otherwise it goes straight on. For example, with threshold 4 it pauses after
                    // packets 4, 8 and so on.
                    while (true) {
                        if (checkStopTask) {
                            return;
                        }
                        if ((prn_cnt >= IPCConstant._prn_threshold) || (partial_index == IPCConstant.max_object_size) || (index == FWLength)) {
                            if (IPCConstant.notify_prn == false) {
                                if (IPCConstant.ota_exit_loop == true) {
                                    IPCConstant.ota_exit_loop = false;
                                    stoptCountTransimitTime();
                                    return;
                                }
                                Thread.sleep(1);
                            } else {
                                //checksum部分
                                if ((partial_index == IPCConstant.max_object_size) || (index == FWLength)) {
                                    if (PxiBleOTAhelper.getInstance().CheckCRC(IPCConstant.offset++) == false) {
                                        updateInfoTitleOnUI("Checksum failed");
                                        return;
                                    }
                                }
                                prn_cnt = 0;
                                IPCConstant.notify_prn = false;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    // The next packet in the same object is the packet size, cut to what is left
                    // of the object, or else to what is left of the file. For example, packet size
                    // 244 with 4096-byte objects: after 16 packets partial_index is 3904, so the
                    // next packet is 192 bytes.
                    if (index != FWLength && partial_index != IPCConstant.max_object_size) {
                        if ((IPCConstant.max_object_size - partial_index) < IPCConstant.mtu_size) {
                            length = IPCConstant.max_object_size - partial_index;
                        } else if ((FWLength - index) < IPCConstant.mtu_size) {
                            length = FWLength - index;
                        } else {
                            length = IPCConstant.mtu_size;
                        }
                        continue;
                    }
                    if (checkStopTask) {
                        return;
                    }
                    if (IPCConstant.ota_exit_loop == true) {
                        IPCConstant.ota_exit_loop = false;
                        stoptCountTransimitTime();
                        return;
                    }
                    // Object finished: counters restart, the first packet of the next object is
                    // sized from the file's remainder, and the break returns to the outer loop to
                    // create that object.
                    prn_cnt = 0;
                    partial_index = 0;
                    if ((FWLength - index) < IPCConstant.mtu_size) {
                        length = FWLength - index;
                    } else {
                        length = IPCConstant.mtu_size;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt during the acknowledgement wait goes back to the top of the
                    // inner loop, which sends the next packet with the current length.
                    continue;
                }
                break;
            }

            // Whole file sent: the 12-byte upgrade command carries the length, a 16-bit CRC and
            // the version in bytes 7-11. A version longer than 5 bytes would overrun the array.
            // The code then waits for notify_upgrade and requires notify_upgrade_success.
            if (index == FWLength) {
                /** CMD_FW_UPGRADE */
                byte[] command = new byte[12];
                command[0] = IPCConstant.CMD_FW_UPGRADE;
                command[1] = (byte) (FWLength & 0x000000FF);
                command[2] = (byte) ((FWLength & 0x0000FF00) >> 8);
                command[3] = (byte) ((FWLength & 0x00FF0000) >> 16);
                command[4] = (byte) ((FWLength & 0xFF000000) >> 24);
                command[5] = (byte) (CRC & 0x000000FF);
                command[6] = (byte) ((CRC & 0x0000FF00) >> 8);
                System.arraycopy(PxiBleOTAhelper.getInstance().getOtaFileVersion().getBytes(), 0, command, 7,
                        PxiBleOTAhelper.getInstance().getOtaFileVersion().length());
                writeCharacteristic(CharacteristicOption.ReadWrite, command);
                while (IPCConstant.notify_upgrade == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (IPCConstant.notify_upgrade_success == false) {
                    updateInfoTitleOnUI("CMD_FW_UPGRADE fail!!");

                    return;
                } else {
                    IPCConstant.notify_upgrade_success = false;
                }


                IPCConstant.notify_upgrade = false;
                byte[] command2 = new byte[2];
                command2[0] = IPCConstant.CMD_FW_OTA_DISCONNECT;
                command2[1] = IPCConstant.OTA_UPDATE_DONE;
                // After a successful upgrade, it tells the device the update is done with a
                // disconnect command carrying OTA_UPDATE_DONE.
                writeCharacteristic(CharacteristicOption.ReadWrite, command2);


                break;
            }
        }

        // Only the break after a successful upgrade reaches this point.
        IPCConstant.ota_retransmit = false;
        updateInfoTitleOnUI("OTA finished.");
        return;
    }

    /**
     * A failed init has dropped the link, so the query ends there. OTAGetInfo reports the device
     * version to the UI itself (UI_CMD_OTA_SHOW_FW_VERSION); its version check result is unused.
     */
    public void getFwInfoTask() {
        // The retransmit command is sent first, and it waits until the retransmit characteristic
        // exists.
        Log.d(TAG, "getFwInfoTask");
        OTARetransmit();
        if (!initOTA()) {
            return;
        }
        OTAGetInfo();
    }

    /**
     * The three UI helpers below differ only in the Message.what code; each needs mUIhandler to be
     * set, because it is dereferenced without a check.
     */
    private void updateInfoTitleOnUI(String info) {
        Message message = new Message();
        message.what = IPCConstant.UI_CMD_UPDATE_OTA_STEP;
        message.obj = info;
        mUIhandler.sendMessage(message);
    }

    private void updateInfoContentOnUI(String info) {
        Message message = new Message();
        message.what = IPCConstant.UI_CMD_UPDATE_ERROR_MSG;
        message.obj = info;
        mUIhandler.sendMessage(message);
    }

    private void updateInfoTimerCountOnUI(String info) {
        Message message = new Message();
        message.what = IPCConstant.UI_CMD_UPDATE_TIMER_COUNTE;
        message.obj = info;
        mUIhandler.sendMessage(message);
    }

    /**
     * Splits into full chunks plus one shorter tail. For example, length 10 with chunk 4 gives
     * rest 2 and chunks 3: [0,4), [4,8), [8,10). An empty array gives an empty list, and a chunk
     * size of 0 or less gives null.
     */
    private ArrayList<byte[]> splitArray(byte[] arrayToSplit, int chunkSize) {

        if (chunkSize <= 0) {
            return null;
        }

        int rest = arrayToSplit.length % chunkSize;
        int chunks = arrayToSplit.length / chunkSize + (rest > 0 ? 1 : 0);

        ArrayList<byte[]> arrays = new ArrayList<>();
        for (int i = 0; i < (rest > 0 ? chunks - 1 : chunks); i++) {
            arrays.add(Arrays.copyOfRange(arrayToSplit, i * chunkSize, i * chunkSize + chunkSize));
        }
        if (rest > 0) {
            arrays.add(Arrays.copyOfRange(arrayToSplit, (chunks - 1) * chunkSize, (chunks - 1) * chunkSize + rest));
        }
        return arrays;
    }

    /**
     * The flag stays set until it is passed false, so a task2 started while it is true returns at
     * its first check.
     */
    void setCheckStopTask(boolean stopTask) {
        checkStopTask = stopTask;
        Log.d(TAG, "StopTask");
    }

}
