/*
 * Lets the user view and change the OTA connection settings, keeping three copies in step: the
 * form fields, the SharedPreferences file and the PxiBleOTAhelper singleton. onCreate reads each
 * saved value, or a default when none is stored, into the fields and pushes the same values into
 * the helper. Pressing the change button checks that the numbers and UUIDs parse, then writes
 * every field to preferences and to the helper. The filter switch differs: toggling it updates the
 * helper at once, but it reaches preferences only when the button is pressed.
 */
package com.example.jackhsueh.ble_ota;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import java.util.UUID;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = "SettingActivity";
    private EditText mETserviceUUID;
    private EditText mETreadwriteUUID;
    private EditText mETretransmtUUID;
    private EditText mETdeivceNameBLE;
    private Button mBtnModifierUUID;
    private String mTargetBleDeviceName = "D6AA";
    private EditText mETpayload;
    private Switch mSwitchBtnFilterDev;
    private EditText mETwriteDely;
    private EditText mETwritecheckDelay;
    private Spinner mSpinner;
    private Switch mSwitchBtnVersionCheck;

    @Override
    public void onClick(View view) {


        // This button is the only view registered with this listener in onCreate.
        if (view.getId() == R.id.BTN_CHANGE_SETTING) {
            // Numbers and UUIDs that do not parse are refused before anything is saved or set,
            // since onCreate and MainActivity parse the saved values on every load.
            try {
                Integer.parseInt(mETpayload.getText().toString());
                Integer.parseInt(mETwriteDely.getText().toString());
                Integer.parseInt(mETwritecheckDelay.getText().toString());
                UUID.fromString(Util.getUUID(mETserviceUUID.getText().toString()));
                UUID.fromString(Util.getUUID(mETreadwriteUUID.getText().toString()));
                UUID.fromString(Util.getUUID(mETretransmtUUID.getText().toString()));
            } catch (IllegalArgumentException e) {
                Toast.makeText(this, "Invalid setting", Toast.LENGTH_SHORT).show();
                return;
            }
            // Keys and file name are IPCConstant's, the same ones that onCreate and MainActivity
            // read back.
            SharedPreferences setting = getApplication().getSharedPreferences(IPCConstant.PXI_BLE_CONFIG, MODE_PRIVATE);
            SharedPreferences.Editor editor = setting.edit();

            editor.putString(IPCConstant.PXI_OTA_DEVICE_NAME, mETdeivceNameBLE.getText().toString());
            editor.putString(IPCConstant.PXI_OTA_SERVICE_UUID, mETserviceUUID.getText().toString());
            editor.putString(IPCConstant.PXI_OTA_READ_WRITE_UUID, mETreadwriteUUID.getText().toString());
            editor.putString(IPCConstant.PXI_OTA_RETRANSMIT_UUID, mETretransmtUUID.getText().toString());
            // Numbers are stored as strings, while the target and switches use putInt and
            // putBoolean. onCreate reads each key with the matching getter, so changing the type
            // on one side only would make that read throw ClassCastException.
            editor.putString(IPCConstant.PXI_OTA_PAYLOAD_SIZE, mETpayload.getText().toString());
            editor.putBoolean(IPCConstant.PXI_OTA_IS_ENABLE_FITLER, mSwitchBtnFilterDev.isChecked());
            editor.putString(IPCConstant.PXI_OTA_WRITE_DELAY, mETwriteDely.getText().toString());
            editor.putString(IPCConstant.PXI_OTA_WRITE_CHECK_DELAY, mETwritecheckDelay.getText().toString());
            // The target is saved as the spinner's position index, so its meaning depends on the
            // item order defined for the spinner. Reordering the items changes what saved values
            // mean.
            editor.putInt(IPCConstant.PXI_OTA_TARGET, mSpinner.getSelectedItemPosition());
            editor.putBoolean(IPCConstant.PXI_OTA_IS_ENABLE_VERSION_CHECK, mSwitchBtnVersionCheck.isChecked());
            // commit writes synchronously on the UI thread.
            editor.commit();

            // The helper is updated after the commit from the same field text, so it matches what
            // was saved. The parseInt calls below cannot fail because the same strings passed the
            // check above.
            PxiBleOTAhelper.getInstance().setOtaDeviceName(mETdeivceNameBLE.getText().toString());
            PxiBleOTAhelper.getInstance().setOtaServiceUUID(mETserviceUUID.getText().toString());
            PxiBleOTAhelper.getInstance().setOtaReadWriteUUID(mETreadwriteUUID.getText().toString());
            PxiBleOTAhelper.getInstance().setOtaRetransmitUUID(mETretransmtUUID.getText().toString());
            PxiBleOTAhelper.getInstance().setPayloadSize(Integer.parseInt(mETpayload.getText().toString()));
            PxiBleOTAhelper.getInstance().setEnableFilterDev(mSwitchBtnFilterDev.isChecked());
            PxiBleOTAhelper.getInstance().setWriteDelay(Integer.parseInt(mETwriteDely.getText().toString()));
            PxiBleOTAhelper.getInstance().setWriteCheckDelay(Integer.parseInt(mETwritecheckDelay.getText().toString()));
            PxiBleOTAhelper.getInstance().setOtaTarget(mSpinner.getSelectedItemPosition());
            PxiBleOTAhelper.getInstance().setEnableVersionCheck(mSwitchBtnVersionCheck.isChecked());

            Log.d(TAG, "otaDeviceName:" + PxiBleOTAhelper.getInstance().getOtaDeviceName());
            // These getters widen the short form again through Util.getUUID; the check above
            // already showed these parses succeed.
            Log.d(TAG, "128bit otaServiceUUID:" + PxiBleOTAhelper.getInstance().getOTA128bitServiceUUID());
            Log.d(TAG, "128bit otaReadWriteUUID:" + PxiBleOTAhelper.getInstance().getOTA128bitReadWriteUUID());
            Log.d(TAG, "128bit otaRetransmitUUID:" + PxiBleOTAhelper.getInstance().getOTA128bitRetransmitUUID());
            Log.d(TAG, "payloadSize:" + PxiBleOTAhelper.getInstance().getPayloadSize());
            Log.d(TAG, "filter name is en?:" + PxiBleOTAhelper.getInstance().isEnableFilterDev());
            Log.d(TAG, "write delay:" + PxiBleOTAhelper.getInstance().getWriteDelay());
            Log.d(TAG, "write check delay:" + PxiBleOTAhelper.getInstance().getWriteCheckDelay());
            Log.d(TAG, "otatarget=:" + PxiBleOTAhelper.getInstance().getOtaTarget());
            Log.d(TAG, "versioncheck=:" + PxiBleOTAhelper.getInstance().isEnableVersionCheck());
            Toast.makeText(this, "Done", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_setting);

        mETserviceUUID = findViewById(R.id.ET_UUID_SERVICE);
        mETreadwriteUUID = findViewById(R.id.ET_UUID_CHARACTERISTICE);
        mETretransmtUUID = findViewById(R.id.ET_UUID_CHARACTERISTICE2);
        mETdeivceNameBLE = findViewById(R.id.ET_BLE_DEVICE_NAME);
        mETpayload = findViewById(R.id.ET_PAYLOAD);
        mBtnModifierUUID = findViewById(R.id.BTN_CHANGE_SETTING);
        mSwitchBtnFilterDev = findViewById(R.id.SWITCH_FILTER_DEV);
        mSpinner = findViewById(R.id.spinner);

        mBtnModifierUUID.setOnClickListener(this);
        // The listener is attached before setChecked restores the saved state, so restoring true
        // fires it and sets the helper early. The explicit setEnableFilterDev below sets the same
        // value either way.
        mSwitchBtnFilterDev.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PxiBleOTAhelper.getInstance().setEnableFilterDev(isChecked);
            }
        });
        mETwriteDely = findViewById(R.id.ET_WRITE_DELAY);
        mETwritecheckDelay = findViewById(R.id.ET_WRITE_CHECK_DELAY);
        mSwitchBtnVersionCheck = findViewById(R.id.SWITCH_VERSION_CHECK);

        SharedPreferences setting = getApplication().getSharedPreferences(IPCConstant.PXI_BLE_CONFIG, MODE_PRIVATE);
        // Defaults apply when a key was never saved: name "D6AA", service "FF00", read/write
        // "FF01", retransmit "FF02", payload 20, both delays 10, target 0, both switches off.
        String deviceName = setting.getString(IPCConstant.PXI_OTA_DEVICE_NAME, "D6AA");
        String serviceUUID = setting.getString(IPCConstant.PXI_OTA_SERVICE_UUID, "FF00");
        String ReadWriteUUID = setting.getString(IPCConstant.PXI_OTA_READ_WRITE_UUID, "FF01");
        String RetransmitUUID = setting.getString(IPCConstant.PXI_OTA_RETRANSMIT_UUID, "FF02");
        String payLoad = setting.getString(IPCConstant.PXI_OTA_PAYLOAD_SIZE, "20");
        String writeDelay = setting.getString(IPCConstant.PXI_OTA_WRITE_DELAY, "10");
        String writeCheckDelay = setting.getString(IPCConstant.PXI_OTA_WRITE_CHECK_DELAY, "10");
        int ota_target_sel = setting.getInt(IPCConstant.PXI_OTA_TARGET, 0);
        boolean enableFilterName = setting.getBoolean(IPCConstant.PXI_OTA_IS_ENABLE_FITLER, false);
        boolean enableVersionCheck = setting.getBoolean(IPCConstant.PXI_OTA_IS_ENABLE_VERSION_CHECK, false);

        mETdeivceNameBLE.setText(deviceName);
        mETserviceUUID.setText(serviceUUID);
        mETreadwriteUUID.setText(ReadWriteUUID);
        mETretransmtUUID.setText(RetransmitUUID);
        mETpayload.setText(payLoad);
        mSwitchBtnFilterDev.setChecked(enableFilterName);
        mETwriteDely.setText(writeDelay);
        mETwritecheckDelay.setText(writeCheckDelay);
        mSpinner.setSelection(ota_target_sel);
        mSwitchBtnVersionCheck.setChecked(enableVersionCheck);

        PxiBleOTAhelper.getInstance().setOtaDeviceName(deviceName);
        PxiBleOTAhelper.getInstance().setOtaServiceUUID(serviceUUID);
        PxiBleOTAhelper.getInstance().setOtaReadWriteUUID(ReadWriteUUID);
        PxiBleOTAhelper.getInstance().setOtaRetransmitUUID(RetransmitUUID);
        // parseInt throws NumberFormatException here if a stored string is not a whole number.
        // Values saved by onClick have already passed that check.
        PxiBleOTAhelper.getInstance().setPayloadSize(Integer.parseInt(payLoad));
        PxiBleOTAhelper.getInstance().setEnableFilterDev(enableFilterName);
        PxiBleOTAhelper.getInstance().setWriteDelay(Integer.parseInt(writeDelay));
        PxiBleOTAhelper.getInstance().setWriteCheckDelay(Integer.parseInt(writeCheckDelay));
        PxiBleOTAhelper.getInstance().setOtaTarget(ota_target_sel);
        PxiBleOTAhelper.getInstance().setEnableVersionCheck(enableVersionCheck);

        Log.d(TAG, "otaDeviceName:" + PxiBleOTAhelper.getInstance().getOtaDeviceName());
        // These log lines call UUID.fromString, so a stored UUID that does not parse would make
        // onCreate throw here.
        Log.d(TAG, "128bit otaServiceUUID:" + PxiBleOTAhelper.getInstance().getOTA128bitServiceUUID());
        Log.d(TAG, "128bit otaReadWriteUUID:" + PxiBleOTAhelper.getInstance().getOTA128bitReadWriteUUID());
        Log.d(TAG, "128bit otaRetransmitUUID:" + PxiBleOTAhelper.getInstance().getOTA128bitRetransmitUUID());
        Log.d(TAG, "payloadSize:" + PxiBleOTAhelper.getInstance().getPayloadSize());
        Log.d(TAG, "filter name is en?:" + PxiBleOTAhelper.getInstance().isEnableFilterDev());
        Log.d(TAG, "write delay:" + PxiBleOTAhelper.getInstance().getWriteDelay());
        Log.d(TAG, "write check delay:" + PxiBleOTAhelper.getInstance().getWriteCheckDelay());
        Log.d(TAG, "ota target:" + PxiBleOTAhelper.getInstance().getOtaTarget());
        Log.d(TAG, "version check:" + PxiBleOTAhelper.getInstance().isEnableVersionCheck());

    }

    /**
     * The lifecycle overrides from here down only call through to the superclass.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
