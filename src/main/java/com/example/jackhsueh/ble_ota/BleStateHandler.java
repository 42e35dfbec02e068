/*
 * Handles GATT events for the OTA connection and passes progress to the UI handler and the OTA
 * executer. A connect starts service discovery. Discovery hands the OTA characteristics and the
 * gatt to the executer. An MTU change then posts the OTA run onto this object's own background
 * thread. Device notifications and run state are passed through the static fields of IPCConstant
 * rather than through return values. setUIhadler must be called before any callback arrives,
 * because most paths send to uiHadler without a null check.
 */
package com.example.jackhsueh.ble_ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

public class BleStateHandler extends BluetoothGattCallback {
    private final String TAG="BleStateHandler";
    private Context context;
    private Handler uiHadler;
    private PxiBleOTAexecuter pxiBleOTAexecuter;
    private long id;
    private HandlerThread handlerThread;
    private Handler workHandler;
    public BleStateHandler(PxiBleOTAexecuter pxiBleOTAexecuter ){
        // Each instance starts its own HandlerThread, and onMtuChanged posts the OTA run to its
        // looper, so the run happens off the GATT callback thread.
        this.handlerThread=new HandlerThread("HandlerThread");
        handlerThread.start();
        workHandler=new Handler(handlerThread.getLooper());
        this.pxiBleOTAexecuter=pxiBleOTAexecuter;
    }

    public void setUIhadler(Handler hadler){
        this.uiHadler=hadler;
    }
    public void setContext(Context context){this.context=context;}
    public PxiBleOTAexecuter getPxiBleOTAexecuter(){return pxiBleOTAexecuter;}
    private BluetoothGatt bluetoothGatt;
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic
            characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        Log.d(TAG,"onCharacteristicChanged");
        byte[] Data=characteristic.getValue();
        // The first byte is the opcode echoed by the device, so the value needs at least one byte.
        // Opcodes not listed here are ignored.
        switch (Data[0]) {
            case IPCConstant.CMD_FW_CREATE:
                IPCConstant.notify_obj_create=true;
                Log.d(TAG,"notify_obj_create");
                break;
            case IPCConstant.CMD_FW_WRITE:
                // The CRC is read as 16-bit little-endian, and & 0xff stops sign extension. For
                // {0x17, 0x34, 0x12} the result is 0x1234. The four-byte form has an extra byte at
                // index 1. Any other length leaves crc unchanged but still sets notify_prn.
                if(Data.length==3)
                    IPCConstant.crc = (Data[1]&0xff) | ((Data[2]&0xff)<<8);
                else if(Data.length==4)
                    IPCConstant.crc = (Data[2]&0xff) | ((Data[3]&0xff)<<8);
                IPCConstant.notify_prn=true;
                Log.d(TAG,"notify_prn");
                break;
            case IPCConstant.CMD_FW_UPGRADE:
                // A four-byte upgrade reply counts as success only when its status byte is 0. A
                // three-byte reply always counts as success. notify_upgrade is set for every
                // upgrade reply, whatever the outcome.
                if(Data.length==4 && Data[1]==0){
                    IPCConstant.notify_upgrade_success=true;
                }

                if(Data.length==3){
                    IPCConstant.notify_upgrade_success=true;
                }
                IPCConstant.notify_upgrade = true;
                Log.d(TAG,"notify_upgrade");
                break;
        }
    }
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        String devName=gatt.getDevice().getName();
        if(newState== BluetoothProfile.STATE_CONNECTED)
        {
            Log.d(TAG,"STATE_CONNECTED "+id);
            updateInfoLineTitle(IPCConstant.UI_BLE_STATUS_TEXT_CONNECTED);
            // Discovery finishes in onServicesDiscovered, which locates the OTA characteristics.
            gatt.discoverServices();
        }
        if(newState== BluetoothProfile.STATE_DISCONNECTED)
        {
            Log.d(TAG,"STATE_DISCONNECTED "+id);
            // Without the reconnect flag, the gatt is closed and the scan button is reset. With
            // it, the gatt stays open and its address is stored for the UI to reconnect.
            if(IPCConstant.reconnect!=true) {
                gatt.close();

                uiHadler.sendEmptyMessage(IPCConstant.UI_CMD_SCAN_BTN_UNCHECK);
            }else {
                IPCConstant.address=gatt.getDevice().getAddress();
                uiHadler.sendEmptyMessage(IPCConstant.UI_CMD_RECONNECT);
            }
            // Both paths stop the task (ending the transfer, so a device can be tapped again) and
            // the timer and disable OTA start.
            pxiBleOTAexecuter.setCheckStopTask(true);
            // Clearing ota_retransmit means the next onMtuChanged starts a fresh run instead of
            // ending a retransmit.
            IPCConstant.ota_retransmit =false;
            IPCConstant.ota_handler_add =false;
            pxiBleOTAexecuter.stoptCountTransimitTime();
            uiHadler.sendEmptyMessage(IPCConstant.UI_CMD_DEVICE_CLICK_RESPONSED);


            uiHadler.sendEmptyMessage(IPCConstant.UI_CMD_OTA_START_BTN_DISABLE);

        }
    }
    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        // The start button is enabled on every discovery, before the status or the presence of the
        // OTA service is checked.
        uiHadler.sendEmptyMessage(IPCConstant.UI_CMD_OTA_START_BTN_ENABLE);
        // Each discovery decides the flow afresh, so an earlier device's retransmit
        // characteristic does not carry over.
        IPCConstant.OTA_New_Flow=false;
        for(BluetoothGattService gattService:gatt.getServices()){
            Log.d(TAG,gattService.getUuid().toString());
            if(PxiBleOTAhelper.getInstance().getOTA128bitServiceUUID().equals(gattService.getUuid())){
                Log.d(TAG,"Find Service : "+gattService.getUuid());
                for(BluetoothGattCharacteristic gattCharacteristic:gattService.getCharacteristics()){
                    Log.d(TAG,"Character UUID : "+gattCharacteristic.getUuid());
                    if(PxiBleOTAhelper.getInstance().getOTA128bitReadWriteUUID().equals(gattCharacteristic.getUuid())){
                        // The executer gets the read/write characteristic, the gatt and the UI
                        // handler together, so it can write and report progress.
                        pxiBleOTAexecuter.setPxiOTAReadWritecharacteristic(gattCharacteristic);
                        pxiBleOTAexecuter.setOTAgatt(gatt);
                        pxiBleOTAexecuter.setUIhandler(uiHadler);
                        Log.d(TAG,"Find Characteristics");
                        updateInfoLineTitle(IPCConstant.UI_BLE_STATUS_TEXT_FIND_SERVICE);
                        uiHadler.sendEmptyMessage(IPCConstant.UI_CMD_SCAN_BTN_UNCHECK);
                    }else if(PxiBleOTAhelper.getInstance().getOTA128bitRetransmitUUID().equals(gattCharacteristic.getUuid())){
                        pxiBleOTAexecuter.setPxiOTARetransmitcharacteristic(gattCharacteristic);
                        pxiBleOTAexecuter.setOTAgatt(gatt);
                        Log.d(TAG,"Find Retransmit Characteristics");
                        // A retransmit characteristic switches onMtuChanged to task2, unless the
                        // version check in check_OTA_version sets OTA_New_Flow again.
                        IPCConstant.OTA_New_Flow=true;
                    }
                }
                // Only the first service matching the OTA UUID is examined, and later services are
                // skipped.
                break;
            }
        }
    }
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic
            characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        // The status is stored before it is checked, so the executer sees failures too. A failure
        // disconnects, which leads to the disconnect path in onConnectionStateChange.
        pxiBleOTAexecuter.setGattReadStatus(status);
        if(status!= BluetoothGatt.GATT_SUCCESS){
            Log.d(TAG,"read fail" +status );
            updateInfoContentOnUI("Characteristic Read Fail: "+status);
            gatt.disconnect();
        }
    }
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
            characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        pxiBleOTAexecuter.setGattWriteStatus(status);
        if(status!= BluetoothGatt.GATT_SUCCESS){
            Log.d(TAG,"write fail" +status );
            updateInfoContentOnUI("Characteristic Write Fail: "+status);
            gatt.disconnect();
        }
    }
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        Log.d(TAG,"onMtuChanged:"+mtu);
        // Steps run in order: clear notify_prn, retransmit, then check the version. Only when not
        // reconnecting does it start the timer and choose the flow. task2 needs spec_check_result
        // equal to OTA_SPEC_CHECK_OK, and any other result shows its text instead.
        Runnable runnable=new Runnable() {
            @Override
            public void run() {
                IPCConstant.notify_prn=false;
                pxiBleOTAexecuter.OTARetransmit();
                pxiBleOTAexecuter.ota_version_check();
                if(IPCConstant.reconnect!=true) {
                    pxiBleOTAexecuter.startCountTransimitTime();
                    if (!IPCConstant.OTA_New_Flow)
                        pxiBleOTAexecuter.task();
                    else {
                        if (IPCConstant.spec_check_result == IPCConstant.OTA_SPEC_CHECK_OK)
                            pxiBleOTAexecuter.task2();
                        else
                            updateInfoContentOnUI(PxiBleOTAhelper.getInstance().getSpeckCheckResultText(IPCConstant.spec_check_result));
                    }
                }
            }
        };
        // While a retransmit is pending, an MTU change ends it: the flag is cleared, ota_exit_loop
        // is raised and the task is stopped, and no new run is posted.
        if(IPCConstant.ota_retransmit){
            IPCConstant.ota_retransmit =false;
            IPCConstant.ota_exit_loop =true;
            pxiBleOTAexecuter.setCheckStopTask(true);
        }
        else
           workHandler.post(runnable);
    }
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int
            status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        Log.d(TAG,"onDescriptorWrite"+status);
        // The flag is set whatever the write status was.
        if(!IPCConstant.descriptor_write_done) IPCConstant.descriptor_write_done=true;
    }
    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int
            status) {
        super.onDescriptorRead(gatt, descriptor, status);


    }
    /**
     * Each helper wraps the text in a Message whose what code tells the UI handler which view to
     * update.
     */
    private void updateInfoLineTitle(String content){
        Message message=new Message();
        message.what=IPCConstant.UI_CMD_UPDATE_OTA_STEP;
        message.obj=content;
        uiHadler.sendMessage(message);
    }
    private void updateInfoContentOnUI(String content){
        Message message=new Message();
        message.what=IPCConstant.UI_CMD_UPDATE_ERROR_MSG;
        message.obj=content;
        uiHadler.sendMessage(message);
    }
    private void updateInfoTimerCountOnUI(String content){
        Message message=new Message();
        message.what=IPCConstant.UI_CMD_UPDATE_TIMER_COUNTE;
        message.obj=content;
        uiHadler.sendMessage(message);
    }
}
