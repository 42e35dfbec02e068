/*
 * Drives the main screen through user steps under Robolectric: launch, picking a firmware file,
 * scanning, bonded devices, and the settings screen. Bluetooth is shaped through the shadowed
 * default adapter and LE scanner before launch. Each test starts from the static state
 * UserSteps.freshProcess sets and ends by deleting the picker folder. A firmware file must be
 * chosen before the scan and bonded-device buttons are enabled, so most tests pick one first.
 * Settings are stored in the PXI_BLE_CONFIG preferences, and the main screen only applies them on
 * launch or resume.
 */
package com.example.jackhsueh.ble_ota;

import static com.example.jackhsueh.ble_ota.UserSteps.chooseFile;
import static com.example.jackhsueh.ble_ota.UserSteps.click;
import static com.example.jackhsueh.ble_ota.UserSteps.launch;
import static com.example.jackhsueh.ble_ota.UserSteps.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is Robolectric's shadowed adapter. Its enabled state, bonded set and LE scanner are set
     * on this object, and the launched activity reads them.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() {
        // IPCConstant's statics and the PxiBleOTAhelper singleton keep their values from one test
        // to the next, so each test resets them here.
        UserSteps.freshProcess();
    }

    @After
    public void tearDown() {
        UserSteps.removeFiles();
    }

    /**
     * getRemoteDevice gives a device for the address. The shadow then sets the name and the type
     * (LE or classic) that the app's scan handling reads.
     */
    private BluetoothDevice device(String address, String name, int type) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        return device;
    }

    /**
     * Reads the rows straight from the ListView's adapter, in list order. A device with a null
     * name would show up as a null entry.
     */
    private static List<String> listed(MainActivity activity) {
        ListView list = activity.findViewById(R.id.LIST_VIEW_BLE_DEV);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((BluetoothDevice) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    @Test
    public void launchShowsTheMainScreenAndAsksToTurnBluetoothOn() throws Exception {
        // With Bluetooth off, the launch must start an ACTION_REQUEST_ENABLE request. Because the
        // request is never answered, Bluetooth stays off for the rest of the test.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        MainActivity activity = launch();

        assertNotNull(activity.findViewById(R.id.IMG_LOGO));
        assertTrue(activity.findViewById(R.id.BTN_EXIT).isEnabled());
        assertFalse(activity.findViewById(R.id.BTN_SCAN).isEnabled());
        assertFalse(activity.findViewById(R.id.BTN_GET_BOND_DEV).isEnabled());
        assertFalse(activity.findViewById(R.id.BTN_OTA_START).isEnabled());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Declined: the scan toggle says so and stays off.
        chooseFile(activity, "fw_V1.23.bin", new byte[128]);
        // The file pick enables the scan toggle. The click is then refused with a toast, and the
        // toggle is left unchecked.
        click(activity, R.id.BTN_SCAN);
        assertEquals("Bluetooth is off", ShadowToast.getTextOfLatestToast());
        assertFalse(((ToggleButton) activity.findViewById(R.id.BTN_SCAN)).isChecked());
    }

    @Test
    public void launchWithoutBluetoothSaysSoAndCloses() {
        // Without Bluetooth support there is no default adapter, so the launch shows a toast and
        // finishes the activity.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = launch();

        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openFileLoadsThePaddedImageAndItsVersion() throws Exception {
        MainActivity activity = launch();
        // A 1000-byte image is padded with zero bytes to 1024, which is why the expected source is
        // Arrays.copyOf(image, 1024).
        byte[] image = UserSteps.firmware(1000, 1);
        chooseFile(activity, "fw_V1.23.bin", image);

        String info = text(activity, R.id.TV_BIN_FILE_INFO);
        assertTrue(info.startsWith("File Name:fw_V1.23.bin\r\nFile Update Date:"
                + new Date(new File(UserSteps.DIR, "fw_V1.23.bin").lastModified())));
        assertTrue(activity.findViewById(R.id.BTN_SCAN).isEnabled());
        assertTrue(activity.findViewById(R.id.BTN_GET_BOND_DEV).isEnabled());
        assertArrayEquals(Arrays.copyOf(image, 1024), PxiBleOTAhelper.getInstance().getSourceFile());
        // The version "1.23" is taken from the file name fw_V1.23.bin. The file name image.bin
        // carries no version, so the default "A.N.D" is used instead.
        assertEquals("1.23", PxiBleOTAhelper.getInstance().getOtaFileVersion());

        chooseFile(activity, "image.bin", image);
        assertEquals("A.N.D", PxiBleOTAhelper.getInstance().getOtaFileVersion());

        // A file that is gone by Select is not read; the one loaded before stays.
        chooseFile(activity, "fw_V2.0.bin", new byte[128], () -> new File(UserSteps.DIR, "fw_V2.0.bin").delete());
        assertEquals("File Read Fail", ShadowToast.getTextOfLatestToast());
        assertTrue(text(activity, R.id.TV_BIN_FILE_INFO).startsWith("File Name:image.bin"));
        assertArrayEquals(Arrays.copyOf(image, 1024), PxiBleOTAhelper.getInstance().getSourceFile());
        assertEquals("A.N.D", PxiBleOTAhelper.getInstance().getOtaFileVersion());
    }

    @Test
    public void scanListsEachNameOnceAndStops() throws Exception {
        BluetoothDevice a = device("00:00:00:00:00:0A", "A", BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothDevice b = device("00:00:00:00:00:0B", "B", BluetoothDevice.DEVICE_TYPE_LE);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Device A is reported twice, with different RSSI values and timestamps, and B once. The
        // list must still hold exactly two rows.
        scanner.addScanResult(new ScanResult(a, null, -60, 1));
        scanner.addScanResult(new ScanResult(a, null, -61, 2));
        scanner.addScanResult(new ScanResult(b, null, -70, 3));
        MainActivity activity = launch();
        chooseFile(activity, "fw_V1.23.bin", new byte[128]);

        click(activity, R.id.BTN_SCAN);
        assertEquals(new HashSet<>(Arrays.asList("A", "B")), new HashSet<>(listed(activity)));
        assertEquals(2, listed(activity).size());
        assertTrue(adapter.isDiscovering());

        // Classic discovery results arrive as ACTION_FOUND broadcasts. C is added, but D has a
        // null name and is not, so the count goes from two to three.
        found(activity, device("00:00:00:00:00:0C", "C", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        found(activity, device("00:00:00:00:00:0D", null, BluetoothDevice.DEVICE_TYPE_CLASSIC));
        assertEquals(3, listed(activity).size());
        assertTrue(listed(activity).contains("C"));

        // A second click turns scanning off. It removes every LE scan callback and also cancels
        // classic discovery.
        click(activity, R.id.BTN_SCAN);
        assertTrue(scanner.getScanCallbacks().isEmpty());
        assertFalse(adapter.isDiscovering());

        // With the name filter on, only the configured name, once, from BLE and classic discovery.
        RuntimeEnvironment.getApplication().getSharedPreferences("PXI_BLE_CONFIG", 0).edit()
                .putBoolean("PXI_OTA_IS_ENABLE_FITLER", true).putString("PXI_OTA_DEVICE_NAME", "a").commit();
        // A new activity is needed because settings are read on launch. The shadow scanner still
        // holds A, A and B, so the scan replays all three.
        MainActivity filtered = launch();
        chooseFile(filtered, "fw_V1.23.bin", new byte[128]);
        click(filtered, R.id.BTN_SCAN);
        assertEquals(Arrays.asList("A"), listed(filtered));
        BluetoothDevice classic = device("00:00:00:00:00:1A", "A", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // This classic "A" has a different address from the LE "A", and it is reported twice. The
        // list still ends with a single "A", and "B" is dropped by the filter.
        found(filtered, classic);
        found(filtered, classic);
        found(filtered, device("00:00:00:00:00:1B", "B", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        assertEquals(Arrays.asList("A"), listed(filtered));
    }

    /** Classic discovery finds a device. */
    private static void found(MainActivity activity, BluetoothDevice device) {
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        activity.sendBroadcast(found);
        // The broadcast is handled on the main looper, so it is idled before the caller checks the
        // list.
        UserSteps.idle();
    }

    @Test
    public void bondedDevicesReplaceTheListAndClearEmptiesIt() throws Exception {
        BluetoothDevice bonded = device("00:00:00:00:00:0B", "Bonded", BluetoothDevice.DEVICE_TYPE_LE);
        // Only the bonded set holds "Bonded", while the LE scan holds only "A". This makes it
        // visible that the bonded-device button replaces the list rather than adding to it.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(bonded)));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device("00:00:00:00:00:0A", "A", BluetoothDevice.DEVICE_TYPE_LE), null, -60, 1));
        MainActivity activity = launch();
        chooseFile(activity, "fw_V1.23.bin", new byte[128]);
        click(activity, R.id.BTN_SCAN);
        assertEquals(Arrays.asList("A"), listed(activity));

        click(activity, R.id.BTN_GET_BOND_DEV);
        assertEquals(Arrays.asList("Bonded"), listed(activity));
        click(activity, R.id.BTN_CLEAR);
        assertTrue(listed(activity).isEmpty());
    }

    /**
     * Robolectric records the started intent without launching anything. The SettingActivity is
     * therefore built from that intent so it receives the same extras.
     */
    private static SettingActivity openSettings(MainActivity main) {
        main.findViewById(R.id.BTN_OTA_SETTING).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, next).setup().get();
    }

    private static void type(SettingActivity setting, int id, String value) {
        ((EditText) setting.findViewById(id)).setText(value);
    }

    @Test
    public void settingButtonOpensSettingsWithDefaults() {
        SettingActivity setting = openSettings(launch());

        assertEquals("D6AA", text(setting, R.id.ET_BLE_DEVICE_NAME));
        assertEquals("FF00", text(setting, R.id.ET_UUID_SERVICE));
        assertEquals("FF01", text(setting, R.id.ET_UUID_CHARACTERISTICE));
        assertEquals("FF02", text(setting, R.id.ET_UUID_CHARACTERISTICE2));
        assertEquals("20", text(setting, R.id.ET_PAYLOAD));
        assertEquals("10", text(setting, R.id.ET_WRITE_DELAY));
        assertEquals("10", text(setting, R.id.ET_WRITE_CHECK_DELAY));
        // Spinner position 0 is the default; it is later read as the OTA target.
        assertEquals(0, ((Spinner) setting.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertFalse(((Switch) setting.findViewById(R.id.SWITCH_FILTER_DEV)).isChecked());
        assertFalse(((Switch) setting.findViewById(R.id.SWITCH_VERSION_CHECK)).isChecked());
    }

    @Test
    public void savedSettingsComeBackAndAreInForceOnTheMainScreen() throws Exception {
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device("00:00:00:00:00:0A", "A", BluetoothDevice.DEVICE_TYPE_LE), null, -60, 1));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device("00:00:00:00:00:0B", "Mine", BluetoothDevice.DEVICE_TYPE_LE), null, -60, 2));
        // The controller is kept so the same main activity can be paused and resumed later to pick
        // up the saved settings.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SettingActivity setting = openSettings(main.get());
        type(setting, R.id.ET_BLE_DEVICE_NAME, "Mine");
        type(setting, R.id.ET_PAYLOAD, "100");
        type(setting, R.id.ET_WRITE_CHECK_DELAY, "7");
        ((Spinner) setting.findViewById(R.id.spinner)).setSelection(2);
        ((Switch) setting.findViewById(R.id.SWITCH_FILTER_DEV)).setChecked(true);
        // Turning on the filter switch reaches the helper at once, before Change Setting is
        // clicked.
        assertTrue(PxiBleOTAhelper.getInstance().isEnableFilterDev());
        ((Switch) setting.findViewById(R.id.SWITCH_VERSION_CHECK)).setChecked(true);
        click(setting, R.id.BTN_CHANGE_SETTING);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        setting.finish();

        SettingActivity again = openSettings(main.get());
        assertEquals("Mine", text(again, R.id.ET_BLE_DEVICE_NAME));
        assertEquals("100", text(again, R.id.ET_PAYLOAD));
        assertEquals("7", text(again, R.id.ET_WRITE_CHECK_DELAY));
        assertEquals(2, ((Spinner) again.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertTrue(((Switch) again.findViewById(R.id.SWITCH_FILTER_DEV)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.SWITCH_VERSION_CHECK)).isChecked());

        // Resuming reloads the saved settings. Of the two scanned devices, only "Mine" passes the
        // filter, the payload becomes 100, and the target becomes spinner position 2.
        main.pause().resume();
        chooseFile(main.get(), "fw_V1.23.bin", new byte[128]);
        click(main.get(), R.id.BTN_SCAN);
        assertEquals(Arrays.asList("Mine"), listed(main.get()));
        assertEquals(100, PxiBleOTAhelper.getInstance().getPayloadSize());
        assertEquals(2, PxiBleOTAhelper.getInstance().getOtaTarget());
    }

    @Test
    public void settingsThatDoNotParseAreRefusedAndNothingIsSaved() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SettingActivity setting = openSettings(main.get());
        type(setting, R.id.ET_BLE_DEVICE_NAME, "Mine");
        // An empty payload does not parse as a number, so the save is refused.
        type(setting, R.id.ET_PAYLOAD, "");
        click(setting, R.id.BTN_CHANGE_SETTING);
        assertEquals("Invalid setting", ShadowToast.getTextOfLatestToast());
        type(setting, R.id.ET_PAYLOAD, "100");
        // "FFXX" is not hexadecimal, so this save is refused as well. Even though the name field
        // reads "Mine", the helper keeps "D6AA", which shows no field is saved when any field
        // fails.
        type(setting, R.id.ET_UUID_SERVICE, "FFXX");
        click(setting, R.id.BTN_CHANGE_SETTING);
        assertEquals("Invalid setting", ShadowToast.getTextOfLatestToast());
        assertEquals("D6AA", PxiBleOTAhelper.getInstance().getOtaDeviceName());
        setting.finish();

        SettingActivity again = openSettings(main.get());
        assertEquals("D6AA", text(again, R.id.ET_BLE_DEVICE_NAME));
        assertEquals("20", text(again, R.id.ET_PAYLOAD));
        assertEquals("FF00", text(again, R.id.ET_UUID_SERVICE));
        // Resuming reloads the stored payload of 20, which confirms the refused value 100 was
        // never written.
        main.pause().resume();
        assertEquals(20, PxiBleOTAhelper.getInstance().getPayloadSize());
    }
}
