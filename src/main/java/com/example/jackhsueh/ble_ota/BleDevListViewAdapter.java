/*
 * Shows discovered Bluetooth devices in a ListView. Callers change the list that getDataSource
 * returns and then call notifyDataSetChanged. The view reads that same list through getCount and
 * getItem, and getView fills a built-in two-line row with each device's name and address.
 */
package com.example.jackhsueh.ble_ota;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for found devices. Callers fill getDataSource() and then call
 * notifyDataSetChanged(); each row shows the device's name and address.
 */
public class BleDevListViewAdapter extends BaseAdapter {
    private Context context;
    private List<BluetoothDevice> dataSource = new ArrayList<>();

    public BleDevListViewAdapter(Context context) {
        this.context = context;
    }

    public List<BluetoothDevice> getDataSource() {
        return dataSource;
    }

    @Override
    public int getCount() {
        return dataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return dataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so a device's id changes when the list is reordered or
        // cleared.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when the ListView passes no recycled view. The attachToRoot
            // argument is false because the ListView adds the row itself.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        BluetoothDevice device = dataSource.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(device.getAddress());
        return convertView;
    }
}
