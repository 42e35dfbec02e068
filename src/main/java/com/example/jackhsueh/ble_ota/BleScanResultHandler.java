/*
 * Receives BLE scan callbacks and keeps a list adapter showing each discovered named device, one
 * row per distinct name. When filtering is enabled in the shared helper singleton, only devices
 * whose name matches the configured OTA device name, ignoring case, are kept.
 * setBleDevListViewAdapter must be called before scanning begins, because onScanResult uses the
 * adapter without a null check. Batch results are only logged.
 */
package com.example.jackhsueh.ble_ota;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

public class BleScanResultHandler extends ScanCallback {
    private BleDevListViewAdapter bleDevListViewAdapter;
    /**
     * Keyed by device name, so two devices with the same name collapse into one entry and the most
     * recent result wins.
     */
    private HashMap<String,BluetoothDevice> bluetoothDeviceMap=new HashMap<>();
    private final String TAG="BleScanResultHandler";
    public void setBleDevListViewAdapter(BleDevListViewAdapter bleDevListViewAdapter) {
        this.bleDevListViewAdapter = bleDevListViewAdapter;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        BluetoothDevice device=result.getDevice();
        // Unnamed devices are dropped here, which also keeps the equalsIgnoreCase call and the map
        // key below non-null.
        if(device==null||device.getName()==null){
            return ;
        }
        Log.d(TAG,"discover:"+device.getName());
        if(PxiBleOTAhelper.getInstance().isEnableFilterDev()){
            if(device.getName().equalsIgnoreCase(PxiBleOTAhelper.getInstance().getOtaDeviceName())){
                bluetoothDeviceMap.put(result.getDevice().getName(),result.getDevice());
                // The list is cleared and rebuilt from the map each time, so it never holds
                // duplicates: with map {A, B}, seeing A again clears the list and refills it with
                // two entries.
                bleDevListViewAdapter.getDataSource().clear();
                for (BluetoothDevice bluetoothDevice : bluetoothDeviceMap.values()) {
                    bleDevListViewAdapter.getDataSource().add(bluetoothDevice);
                    bleDevListViewAdapter.notifyDataSetChanged();
                }
            }
        }else {
            bluetoothDeviceMap.put(result.getDevice().getName(),result.getDevice());
            bleDevListViewAdapter.getDataSource().clear();
            for (BluetoothDevice bluetoothDevice : bluetoothDeviceMap.values()) {
                bleDevListViewAdapter.getDataSource().add(bluetoothDevice);
                bleDevListViewAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
        Log.d(TAG,"onScanFailed:"+errorCode);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        super.onBatchScanResults(results);
        Log.d(TAG,"onBatchScanResults:");
        for (ScanResult scanResult : results) {
            // Only named devices are logged, since getName can return null.
            if(scanResult.getDevice().getName()!=null){
                Log.d(TAG,scanResult.getDevice().getName());
            }
        }
    }

}
