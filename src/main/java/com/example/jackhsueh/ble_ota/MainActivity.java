/*
 * Runs a Bluetooth firmware-update screen: the user picks a binary file, which is read, padded to
 * a multiple of 128 bytes and handed to the PxiBleOTAhelper singleton along with a version taken
 * from its name. Scanning, classic discovery or the bonded list fills the device list, and tapping
 * a row opens an LE GATT connection whose callbacks go to a new BleStateHandler wrapping a new
 * PxiBleOTAexecuter. That handler reports back through mUIhandler messages, which update the text
 * views and enable the OTA start toggle; checking the toggle requests a 512-byte MTU. onResume
 * copies the saved OTA settings from SharedPreferences into the helper. The static IPCConstant
 * flags ota_exit_loop and ota_retransmit are shared between the toggle, the device-tap handler and
 * onDestroy.
 */
package com.example.jackhsueh.ble_ota;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Implements both listener interfaces, so onClick serves every plain button registered in onCreate
 * and onCheckedChanged serves the scan toggle only.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        ToggleButton.OnCheckedChangeListener {

    public static final String TAG = "MainActivity";
    /**
     * Set by checkBlueToothInitState during onCreate and used for scanning, discovery and
     * getRemoteDevice from then on.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothManager mBluetoothManager = null;
    /**
     * mTVstatus shows OTA step text and mTVupdateStatus shows error text; both are written from
     * mUIhandler or through runOnUiThread.
     */
    private TextView mTVstatus, mTVupdateStatus;

    private TextView mTextViewfileInfo;
    private ToggleButton mBtnScan;
    private Button mBtnExit,mBtnFileSelect, mBtnClear, mBtnGetBondDev, mBtnGetFwInfo;
    private ToggleButton mBtnOTAstart;
    /**
     * Receives the string carried by UI_CMD_UPDATE_TIMER_COUNTE messages.
     */
    private TextView  mTVtiemrCounter;
    private long count;

    private ArrayAdapter<String> mAdapter;

    private ArrayList<BluetoothDevice> mBleDeviceList;
    private ListView mBleDeviceListView;
    private ImageView mIVpxiLogo;
    /**
     * Scan callback passed to both startScan and stopScan; onCreate gives it the list adapter, so
     * LE results land in the same list as classic discovery results.
     */
    private BleScanResultHandler mBleScanResultHandler;
    /**
     * Connection from the most recent device tap or reconnect message; the OTA start toggle and
     * onDestroy act on whichever connection is current.
     */
    BluetoothGatt mBluetoothGatt;
    /**
     * Assigned only when the scan toggle is turned on; the "Get fw Info" button refuses to run
     * while it is null.
     */
    private BleStateHandler mBleStateHandler;
    private  BleDevListViewAdapter mBleDevListviewAdapter;
    /**
     * Path chosen in the file picker; readSoureFileBin reads from it, so it must be set before
     * that call.
     */
    private String mCurrentFilePath;
    /**
     * Both request codes are 1, but one goes with startActivityForResult and the other with
     * requestPermissions, so their results come back through different callbacks.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private String currentVersion;
    private String[] output_file_name = {"File 1", "File 2"};
    /**
     * Deduplicates classic discovery results when device filtering is on; BTN_CLEAR does not empty
     * it, so the next matching find refills the list with every device found so far.
     */
    private HashSet<BluetoothDevice> bluetoothDeviceSet = new HashSet<BluetoothDevice>();


    /**
     * Dispatches on the view id; the branches are independent if-blocks, and resource ids are
     * unique, so at most one runs per click.
     */
    @Override
    public void onClick(View v) {

        /*******************************************************************************************
         * Click event
         ******************************************************************************************/
        if (v.getId() == R.id.BTN_FILE_OPEN) {
            //request permission
            ActivityCompat.requestPermissions(this, new String[]
                    {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_EXTERNAL_STORAGE);

            // One file at a time, files only (not folders), browsing starts at /mnt, and no
            // extension filter is set.
            DialogProperties properties = new DialogProperties();
            properties.selection_mode = DialogConfigs.SINGLE_MODE;
            properties.selection_type = DialogConfigs.FILE_SELECT;
            properties.root = new File("/mnt");
            properties.error_dir = new File("/mnt");
            properties.offset = new File("/mnt");
            properties.extensions = null;



            FilePickerDialog dialog = new FilePickerDialog(this,properties);
            //set title
            dialog.setTitle("Select a File");
            dialog.setDialogSelectionListener(new DialogSelectionListener() {

                @Override
                public void onSelectedFilePaths(String[] files) {

                    // Single-selection mode, so the first path is the chosen file.
                    mCurrentFilePath = files[0];
                    // A file that can't be read changes nothing; the one loaded before stays.
                    byte[] sourceFile = readSoureFileBin();
                    if (sourceFile == null) {
                        Toast.makeText(MainActivity.this, "File Read Fail", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    File file = new File(mCurrentFilePath);
                    Date lastModDate = new Date(file.lastModified());

                    // Keeps the part after the last slash; for example "/mnt/sdcard/fw_V1.23.bin"
                    // gives "fw_V1.23.bin".
                    String currentFilename = mCurrentFilePath.substring(files[0].lastIndexOf("/") + 1);

                    //extract version from file name
                    //filename example:  xxxxxx_V1.23.bin
                    String Fileversion;
                    // Clears the version first so a name without a version doesn't keep the one
                    // taken from an earlier file.
                    PxiBleOTAhelper.getInstance().setOtaFileVersion(null);

                    // For "fw_V1.23.bin", start is 2 and end is 8; 8 > 4, so the substring from 4
                    // to 8 gives "1.23". For "fw_V.bin", end is 4, the test fails and no version
                    // is set. The match is case-sensitive, so ".BIN" is not found.
                    int version_index_start = currentFilename.lastIndexOf("_V");
                    int version_index_end = currentFilename.lastIndexOf(".bin");
                    if (version_index_start != -1 && version_index_end != -1 &&
                            version_index_end > version_index_start + 2) {
                        Fileversion = currentFilename.substring(version_index_start + 2, version_index_end);
                        Log.d(TAG, "File name " + Fileversion);
                        PxiBleOTAhelper.getInstance().setOtaFileVersion(Fileversion);
                    }




                    //list all file info
                    StringBuffer s1 = new StringBuffer();
                    s1.append("File Name:").append(currentFilename);
                    s1.append("\r\n");
                    s1.append("File Update Date:").append(lastModDate.toString());
                    s1.append("\r\n");

                    //setup file info
                    Log.d(TAG, "File last modified @ : " + lastModDate.toString());

                    mTextViewfileInfo.setText("");
                    mTextViewfileInfo.setText(s1.toString());

                    //enable scan/GatherBondDevice btn
                    mBtnScan.setEnabled(true);
                    mBtnGetBondDev.setEnabled(true);

                    //prepare file content
                    PxiBleOTAhelper.getInstance().setSourceFile(sourceFile);
                    //calculate crc
                    PxiBleOTAhelper.getInstance().getSourceFileCRC();


                }
            });

            dialog.show();


        }

        if (v.getId() == R.id.BTN_EXIT)
        {

            Log.d(TAG, "BTN_EXIT");
            // Ends the process directly instead of finishing the activity, so the activity's
            // normal destroy steps are not reached through this path.
            System.exit(0);
        }

        if (v.getId() == R.id.BTN_CLEAR)
        {
            // Empties mAdapter, mBleDeviceList and the visible list's data source;
            // bluetoothDeviceSet keeps its contents.
            mAdapter.clear();
            mBleDeviceList.clear();
            mAdapter.notifyDataSetChanged();

            mBleDevListviewAdapter.getDataSource().clear();
            mBleDevListviewAdapter.notifyDataSetChanged();


        }




        if(v.getId() == R.id.BTN_OTA_SETTING)

        {
            // When the user returns from settings, onResume runs again and reloads the OTA values
            // from SharedPreferences.
            Intent intent = new Intent(MainActivity.this,
                    SettingActivity.class);
            startActivity(intent);
        }

        if(v.getId()  == R.id.BTN_GET_BOND_DEV)
        {
            //get bond devices

            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
            mBleDevListviewAdapter.getDataSource().clear();

            if (pairedDevices.size() > 0) {

                // Loop through paired devices
                for (BluetoothDevice device : pairedDevices) {
                    mBleDevListviewAdapter.getDataSource().add(device);
                }
            }


            mBleDevListviewAdapter.notifyDataSetChanged();
        }

        if(v.getId()  == R.id.BTN_GET_FW_INFO)
        {
            // In the dialog, the positive button (labelled with the app name) stores the typed
            // text as the OTA file version, replacing any version taken from the file name. The
            // neutral button asks the connected device for its firmware info.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            LayoutInflater inflater = this.getLayoutInflater();
            final View tmpView = inflater.inflate(R.layout.fw_info_layout, null);
            builder.setView(tmpView)
                    .setPositiveButton(getString(R.string.app_name), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            EditText et = tmpView.findViewById(R.id.TEXT_FW_VER);
                            PxiBleOTAhelper.getInstance().setOtaFileVersion(et.getText().toString());
                        }
                    })
                    .setNegativeButton(R.string.cancel_button_label, null)
                    .setNeutralButton("Get fw Info", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Needs a GATT connection and a state handler, and the handler exists
                            // only after the scan toggle has been turned on at least once.
                            if((mBluetoothGatt == null) || (mBleStateHandler == null))
                                return;
                            Log.d(TAG, "onClick");
                            // Runs on a new background thread, so the dialog click returns at
                            // once; it uses whatever executer the field holds at that moment.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    //get running fw Info
                                    pxiBleOTAexecuter.getFwInfoTask();
                                }
                            }).start();
                        }
                    });

// 创建弹框
            AlertDialog dialog = builder.create();
            dialog.show();



        }


    }

    /**
     * On: builds a fresh executer and state handler, then starts both an LE scan and classic
     * discovery. Off: cancels discovery, and stops the LE scan only while Bluetooth is on, because
     * getBluetoothLeScanner returns null when the adapter is off.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        //BTN_SCAN onClick

        if(isChecked) {

            Log.d(TAG, "c" + count);

            // With Bluetooth off nothing can scan: say so and turn the toggle back off.
            if (!mBluetoothAdapter.isEnabled()) {
                Toast.makeText(this, "Bluetooth is off", Toast.LENGTH_SHORT).show();
                mBtnScan.setChecked(false);
                return;
            }

            // Replaces the executer; any handler made earlier keeps its own reference to the old
            // one.
            pxiBleOTAexecuter = new PxiBleOTAexecuter();


            mBleStateHandler = new BleStateHandler(pxiBleOTAexecuter);
            mBleStateHandler.setUIhadler(mUIhandler);


            // LE results go to mBleScanResultHandler; discovery results arrive as ACTION_FOUND
            // broadcasts in mReceiver.
            mBluetoothAdapter.getBluetoothLeScanner().startScan(mBleScanResultHandler);
            mBluetoothAdapter.startDiscovery();

            // The toggle's label shows the state, "SCAN" while on and "IDLE" when off.
            mBtnScan.setText("SCAN");

            displayStatusOnUI(IPCConstant.UI_BLE_STATUS_TEXT_DISCOVER);

        }
        else
            //toggle button listener
        {



            mBluetoothAdapter.cancelDiscovery();
            if (mBluetoothAdapter.isEnabled())
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(mBleScanResultHandler);

            mBtnScan.setText("IDLE");



        }
    }

    /**
     * Registered three times in onCreate, for found, discovery started and discovery finished;
     * only ACTION_FOUND changes the list.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Log.d(TAG, "开始扫描...");
            }

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Keeps only named devices of classic type, so LE-only and dual-mode devices are
                // dropped here; LE devices reach the list through the scan callback instead.
                if (device == null || device.getName() == null ||
                        device.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    return;
                }

                Log.d(TAG, "discover:" + device.getName());

                // With filtering on, only a case-insensitive name match is kept. The list is
                // rebuilt from the set each time: if the set holds {A} and A is found again, the
                // set stays {A} and the list is refilled with one row.
                if(PxiBleOTAhelper.getInstance().isEnableFilterDev() ) {
                    //only accept devices with the configured OTA device name
                    if(device.getName().equalsIgnoreCase(PxiBleOTAhelper.getInstance().getOtaDeviceName())) {
                        bluetoothDeviceSet.add(device);
                        mBleDevListviewAdapter.getDataSource().clear();
                        for (BluetoothDevice tmp : bluetoothDeviceSet) {

                            mBleDevListviewAdapter.getDataSource().add(tmp);
                        }
                        mBleDevListviewAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    // With filtering off, every device is appended as it arrives, with no
                    // duplicate check in this method.
                    mBleDevListviewAdapter.getDataSource().add(device);
                    mBleDevListviewAdapter.notifyDataSetChanged();
                }
            }

            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.d(TAG, "扫描结束.");
            }
        }
    };


    /*******************************************************************************************
     * handle for UI update
     ******************************************************************************************/
    private Handler mUIhandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case IPCConstant.UI_CMD_UPDATE_OTA_STEP:
                    // The sender must put a String in obj for this case and the other text cases,
                    // otherwise the cast throws.
                    String info = (String) msg.obj;
                    mTVstatus.setText(info);
                    break;


                case IPCConstant.UI_CMD_UPDATE_ERROR_MSG:
                    //update error message
                    String errorMsg = (String) msg.obj;
                    mTVupdateStatus.setText(errorMsg);
                    break;

                // setChecked fires onCheckedChanged whenever the state changes, so this message
                // really starts or stops scanning, not just the toggle's look.
                case IPCConstant.UI_CMD_SCAN_BTN_CHECK:
                    //scan on
                    mBtnScan.setChecked(true);
                    break;

                case IPCConstant.UI_CMD_SCAN_BTN_UNCHECK:
                    //scan off
                    mBtnScan.setChecked(false);
                    break;


                case IPCConstant.UI_CMD_UPDATE_TIMER_COUNTE:
                    String str = (String) msg.obj;
                    mTVtiemrCounter.setText(str);
                    break;
                // Reconnects to the address stored in IPCConstant with a fresh executer and
                // handler; getRemoteDevice throws IllegalArgumentException if that address is
                // malformed.
                case IPCConstant.UI_CMD_RECONNECT:

                    //Connect the ble device
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(IPCConstant.address);

                    pxiBleOTAexecuter = new PxiBleOTAexecuter();

                    BleStateHandler bleStateHandler = new BleStateHandler(pxiBleOTAexecuter);
                    bleStateHandler.setContext(getApplicationContext());
                    bleStateHandler.setUIhadler(mUIhandler);

                    // autoConnect is false, so this is a direct connection attempt; TRANSPORT_LE
                    // forces LE even for dual-mode devices.
                    mBluetoothGatt = device.connectGatt(getApplicationContext(), false, bleStateHandler, BluetoothDevice.TRANSPORT_LE);
                    break;

                case IPCConstant.UI_CMD_DEVICE_CLICK_RESPONSED:
                    mBleDeviceListView.setVisibility(View.VISIBLE);
                    break;
                // The toggle gets its listener only here, so it does nothing until the connection
                // reports that OTA may start. Checking it requests an MTU of 512; unchecking sets
                // ota_exit_loop and clears ota_retransmit, then shows a pause dialog.
                case IPCConstant.UI_CMD_OTA_START_BTN_ENABLE:

                    mBtnOTAstart.setEnabled(true);

                    mBtnOTAstart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if(isChecked) {
                                //startOTA
                                if (mBluetoothGatt != null) {
                                    //callback onMtuChanged
                                    mBluetoothGatt.requestMtu(512);
                                }
                            }
                            else
                            //toggle button listener
                            {
                                IPCConstant.ota_exit_loop = true;
                                IPCConstant.ota_retransmit = false;

                                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(MainActivity.this);
                                dlgAlert.setMessage("OTA flow Pause");
                                dlgAlert.setTitle("OTA");
                                dlgAlert.setPositiveButton("OK", null);
                                dlgAlert.setCancelable(true);
                                dlgAlert.create().show();

                            }
                        }
                    });
                    break;
                // The listener is removed before unchecking, so resetting the toggle does not
                // change the flags or show the pause dialog.
                case IPCConstant.UI_CMD_OTA_START_BTN_DISABLE:

                    mBtnOTAstart.setEnabled(false);
                    mBtnOTAstart.setOnCheckedChangeListener(null);
                    mBtnOTAstart.setChecked(false);


                    break;

                case IPCConstant.UI_CMD_OTA_SHOW_FW_VERSION:
                    Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;


                default:
                    break;
            }
        }

    };
    /**
     * Replaced on each scan start, device tap and reconnect; onCreate sets it first, so it is
     * never null for the fw-info thread.
     */
    PxiBleOTAexecuter pxiBleOTAexecuter ;



    /**
     * Builds the executer before super.onCreate, then binds views and checks Bluetooth. If there
     * is no adapter, the activity finishes before any listener, receiver or list adapter below is
     * set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate");
        pxiBleOTAexecuter = new PxiBleOTAexecuter();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);



        mBtnFileSelect = findViewById(R.id.BTN_FILE_OPEN);
        mBtnClear = findViewById(R.id.BTN_CLEAR);
        mBtnExit = findViewById(R.id.BTN_EXIT);
        mBtnGetFwInfo = findViewById(R.id.BTN_GET_FW_INFO);

        mTVstatus = findViewById(R.id.Status_textView);
        mTVupdateStatus = findViewById(R.id.Update_textView);
        mTextViewfileInfo = findViewById(R.id.TV_BIN_FILE_INFO);
        mIVpxiLogo = findViewById(R.id.IMG_LOGO);

        mBtnScan = findViewById(R.id.BTN_SCAN);
        mBtnGetBondDev = findViewById(R.id.BTN_GET_BOND_DEV);
        mBtnOTAstart = findViewById(R.id.BTN_OTA_START);

        mBtnFileSelect.setOnClickListener(this);
        // The logo gets the shared listener, but onClick has no branch for its id, so tapping it
        // does nothing.
        mIVpxiLogo.setOnClickListener(this);
        mBtnClear.setOnClickListener(this);
        mBtnGetBondDev.setOnClickListener(this);
        mBtnGetFwInfo.setOnClickListener(this);
        // Keeps the screen on while this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);



        //enable exit button
        EnableButton(mBtnExit, true);

        //NOT Support BLE
        if (!checkBlueToothInitState()) {
            Toast toast = Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG);
            toast.show();
            finish();
            return;
        }

        // Asks the user to turn Bluetooth on; setup continues without waiting for the answer.
        if (!mBluetoothAdapter.isEnabled()) {
            Log.i(TAG, "onClick - BT not enabled yet");
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }

        mBtnScan.setOnCheckedChangeListener(this);
        Button bt = findViewById(R.id.BTN_OTA_SETTING);
        bt.setOnClickListener(this);
        mBtnExit.setOnClickListener(this);
        mBleScanResultHandler = new BleScanResultHandler();



        mTVtiemrCounter = findViewById(R.id.TV_TIME_COUNTER_INFO);

        // Each of the three actions is registered separately with the same receiver.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mReceiver, filter);

        /*Register of BT-discovery*/
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        registerReceiver(mReceiver, filter);

        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);

        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_2, android.R.id.text1);
        mBleDevListviewAdapter = new BleDevListViewAdapter(this.getBaseContext());

        mBleDeviceListView = findViewById(R.id.LIST_VIEW_BLE_DEV);

        mBleDeviceListView.setAdapter(mBleDevListviewAdapter);

        // A tap is ignored while a retransmit is running. Otherwise ota_exit_loop is cleared so
        // the new run isn't stopped at once, and a fresh executer and handler serve this
        // connection alone; mBleStateHandler is left untouched.
        mBleDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //connect to the selected device

                if(IPCConstant.ota_retransmit == true)
                    return;


                IPCConstant.ota_exit_loop = false;

                pxiBleOTAexecuter = new PxiBleOTAexecuter();
                BleStateHandler bleStateHandler = new BleStateHandler(pxiBleOTAexecuter);
                bleStateHandler.setContext(getApplicationContext());
                bleStateHandler.setUIhadler(mUIhandler);

                // The tapped row must still be in the adapter's data source; position indexes that
                // list. A connection made before is closed first.
                if (mBluetoothGatt != null)
                    mBluetoothGatt.close();
                mBluetoothGatt = mBleDevListviewAdapter.getDataSource().get(position).connectGatt(getApplicationContext(), false, bleStateHandler, BluetoothDevice.TRANSPORT_LE);

                if(mBluetoothGatt != null)
                {

                    // UI_CMD_DEVICE_BEING_CLICKED has no case in mUIhandler; it ends in default.
                    mUIhandler.sendEmptyMessage(IPCConstant.UI_CMD_DEVICE_BEING_CLICKED);

                }

                // Shown after every tap that gets this far, even when connectGatt returned null.
                Toast.makeText(MainActivity.this, "OTA start", Toast.LENGTH_SHORT).show();
            }
        });

        mBleDeviceList = new ArrayList<BluetoothDevice>();
        // Lets the LE scan callback fill the same data source the list view shows.
        mBleScanResultHandler.setBleDevListViewAdapter(mBleDevListviewAdapter);
    }


    /**
     * Android calls this only for changes the manifest declares as handled; here it just logs the
     * keyboard state.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Configuration configuration = this.getResources().getConfiguration(); //获取设置的配置信息
        Log.d(TAG, "onConfigurationChanged configuration.keyboard ==" + configuration.keyboard + " configuration.keyboardHidden ==" + configuration.keyboardHidden );
    }

    /**
     * Called when the Activity becomes visible.
     */
    @Override
    protected void onStart() { super.onStart(); }

    /**
     * Called when the Activity is resumed from its paused state and immediately after onCreate().
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume");

        //load ota params
        SharedPreferences sharedPreferences =
                getApplication().getSharedPreferences(IPCConstant.PXI_BLE_CONFIG, Context.MODE_PRIVATE);

        String OTA_DEVICE_NAME = sharedPreferences.getString(IPCConstant.PXI_OTA_DEVICE_NAME, "D6AA");
        String OTA_SERVICE_UUID = sharedPreferences.getString(IPCConstant.PXI_OTA_SERVICE_UUID, "FF00");
        String OTA_READ_WRITE_UUID = sharedPreferences.getString(IPCConstant.PXI_OTA_READ_WRITE_UUID, "FF01");
        String OTA_RETRANSMIT_UUID = sharedPreferences.getString(IPCConstant.PXI_OTA_RETRANSMIT_UUID, "FF02");
        // Payload size and write delay are stored as strings, with defaults of "20" and "10". A
        // saved value that is not a decimal integer makes Integer.parseInt throw when the activity
        // resumes.
        String PXI_OTA_PAYLOAD_SIZE = sharedPreferences.getString(IPCConstant.PXI_OTA_PAYLOAD_SIZE, "20");
        boolean IS_ENABLE_FITLER = sharedPreferences.getBoolean(IPCConstant.PXI_OTA_IS_ENABLE_FITLER, false);
        String OTA_WRITE_DELAY = sharedPreferences.getString(IPCConstant.PXI_OTA_WRITE_DELAY, "10");
        int OTA_TARGET_SEL = sharedPreferences.getInt(IPCConstant.PXI_OTA_TARGET, 0);
        boolean IS_ENABLE_VERSION_CHECK = sharedPreferences.getBoolean(IPCConstant.PXI_OTA_IS_ENABLE_VERSION_CHECK, false);


        PxiBleOTAhelper.getInstance().setOtaDeviceName(OTA_DEVICE_NAME);
        PxiBleOTAhelper.getInstance().setOtaServiceUUID(OTA_SERVICE_UUID);
        PxiBleOTAhelper.getInstance().setOtaReadWriteUUID(OTA_READ_WRITE_UUID);
        PxiBleOTAhelper.getInstance().setOtaRetransmitUUID(OTA_RETRANSMIT_UUID);
        PxiBleOTAhelper.getInstance().setPayloadSize(Integer.parseInt(PXI_OTA_PAYLOAD_SIZE));
        PxiBleOTAhelper.getInstance().setEnableFilterDev(IS_ENABLE_FITLER);
        PxiBleOTAhelper.getInstance().setWriteDelay(Integer.parseInt(OTA_WRITE_DELAY));
        PxiBleOTAhelper.getInstance().setOtaTarget(OTA_TARGET_SEL);
        PxiBleOTAhelper.getInstance().setEnableVersionCheck(IS_ENABLE_VERSION_CHECK);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        //stop the ota loop first
        IPCConstant.ota_exit_loop = true;
        super.onDestroy();

        if(mBluetoothGatt != null)
        {
            BluetoothGattService tmpService = mBluetoothGatt.getService(PxiBleOTAhelper.getInstance().getOTA128bitServiceUUID());
            BluetoothGattCharacteristic pxiOTAReadWriteCharacteristic = null;
            if (tmpService != null) {
                pxiOTAReadWriteCharacteristic = tmpService.getCharacteristic(PxiBleOTAhelper.getInstance().getOTA128bitRetransmitUUID());
            }
            if (pxiOTAReadWriteCharacteristic != null) {
                byte[] WriteData = {IPCConstant.CMD_FW_OTA_DISCONNECT, IPCConstant.OTA_UPDATE_DONE};
                pxiOTAReadWriteCharacteristic.setValue(WriteData);
                mBluetoothGatt.writeCharacteristic(pxiOTAReadWriteCharacteristic);
            }
        }

        Log.d(TAG, "onDestroy()");
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Called when the system is about to start resuming a previous activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart");
    }


    /*Brief  : Init Bluetooth
     * Note   :
     * Return : True or False
     */
    private boolean checkBlueToothInitState() {
        /* Initializes a Local Bluetooth adapter.*/
        // Initializes Bluetooth adapter.
        if (mBluetoothManager == null) {
            // Gets the system Bluetooth service once and keeps it. Returns false when the manager
            // or the adapter is missing, which makes onCreate finish the activity.
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }


    /**
     * Reads the whole file in 1 KiB chunks until read returns -1. An IOException returns null, and
     * the caller then keeps the file loaded before.
     */
    byte[] readSoureFileBin() {
        File initialFile = null;
        InputStream targetStream = null;

        ByteArrayOutputStream outputStream = null;

        try {

            initialFile = new File(mCurrentFilePath);
            targetStream = new FileInputStream(initialFile);

            outputStream = new ByteArrayOutputStream( );

            int size ;
            byte[] buffer = new byte[1024 * 1];

            while ((size = targetStream.read(buffer, 0, buffer.length)) >= 0)
            {
                outputStream.write(buffer, 0, size);
            }

            targetStream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        byte[] BinaryData = outputStream.toByteArray( );

        int orignal_length = BinaryData.length;
        Log.i(TAG, "orignal len:" + orignal_length);

        //round the length up to a multiple of 128
        if(orignal_length % 128 != 0)
        {
            orignal_length += (128 - orignal_length % 128);
        }
        Log.i(TAG,"patched_length:" + orignal_length);

        //patch the end of file
        byte BinaryData2[] = BinaryData;
        // The new array starts zero-filled, so the padding after the copied bytes is all zero
        // bytes.
        BinaryData = new byte[orignal_length];
        for(int idx = 0; idx < BinaryData2.length; idx ++) {

            BinaryData[idx] = BinaryData2[idx];
        }
        Log.i(TAG,"Binary data size : " + BinaryData.length);

        return BinaryData;
    }

    //-------------------------------------------------------------------------------------
    //UI Operation
    void displayStatusOnUI(final String status)
    {
        runOnUiThread(new Runnable() {
            public void run()
            {
                   /* Edit text */
                mTVstatus.setText(status);
            }
        });
    }

    /**
     * Same pattern as displayStatusOnUI, but it writes the update-status text view.
     */
    void ShowStatus_2(final String status)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                mTVupdateStatus.setText(status);
            }
        });
    }





    /**
     * The Boolean is unboxed inside the posted runnable, so passing null would throw on the UI
     * thread rather than in the caller.
     */
    void EnableButton(final Button bt, final Boolean IsEnable)
    {

        runOnUiThread(new Runnable() {
            public void run() {
                bt.setEnabled(IsEnable);
            }
        });
    }



}
