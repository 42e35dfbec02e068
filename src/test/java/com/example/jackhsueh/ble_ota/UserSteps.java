/*
 * Provides the user steps the screen tests share: launching the main screen, choosing a file
 * through the picker dialog, clicking, scanning and tapping a device, and waiting on conditions
 * while idling the main looper. freshProcess must run before each test because IPCConstant's
 * statics and the OTA helper singleton outlive a single test. Files are written under DIR before
 * the picker opens, and removeFiles clears them afterwards.
 */
package com.example.jackhsueh.ble_ota;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.github.angads25.filepicker.model.FileListItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** What a user does on the app's screens, and the state a fresh app process starts with. */
class UserSteps {
    /**
     * The picker is navigated by this folder's name, so the name must be unique among the entries
     * the picker lists.
     */
    static final File DIR = new File("/mnt/ble_ota_test");

    /** IPCConstant's statics as a new process has them; Bluetooth on, storage readable. */
    static void freshProcess() {
        IPCConstant.OTA_New_Flow = false;
        IPCConstant.offset = 0;
        IPCConstant.crc = 0;
        IPCConstant.spec_check_result = 1;
        IPCConstant.notify_obj_create = false;
        IPCConstant.notify_prn = false;
        IPCConstant.notify_upgrade = false;
        IPCConstant.notify_upgrade_success = false;
        IPCConstant.ota_retransmit = false;
        IPCConstant.ota_exit_loop = false;
        IPCConstant.ota_handler_add = false;
        IPCConstant.descriptor_write_done = false;
        IPCConstant.address = "";
        IPCConstant.reconnect = false;
        // A null version makes the helper fall back to its default "A.N.D".
        PxiBleOTAhelper.getInstance().setOtaFileVersion(null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static void removeFiles() {
        // listFiles returns null when the folder does not exist, which is why the loop uses an
        // empty array in that case.
        File[] files = DIR.listFiles();
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
        DIR.delete();
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The same seed always gives the same bytes, so separate calls with one seed produce equal
     * images.
     */
    static byte[] firmware(int length, int seed) {
        byte[] data = new byte[length];
        new Random(seed).nextBytes(data);
        return data;
    }

    static void chooseFile(MainActivity activity, String name, byte[] content) throws IOException {
        chooseFile(activity, name, content, () -> { });
    }

    /** Open File, then in the picker: the test folder, the file, (beforeSelect), Select. */
    static void chooseFile(MainActivity activity, String name, byte[] content, Runnable beforeSelect)
            throws IOException {
        DIR.mkdirs();
        // The file must exist before the picker opens so that the picker lists it.
        Files.write(new File(DIR, name).toPath(), content);
        activity.findViewById(R.id.BTN_FILE_OPEN).performClick();
        // The latest dialog is the picker that the Open File click just showed.
        Dialog picker = ShadowDialog.getLatestDialog();
        pick(picker, DIR.getName());
        pick(picker, name);
        // This runs after the file is tapped but before Select, so a test can change or delete the
        // file in between.
        beforeSelect.run();
        picker.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
    }

    private static void pick(Dialog picker, String name) {
        ListView list = picker.findViewById(com.github.angads25.filepicker.R.id.fileList);
        // populateItems makes the ListView build its rows, which is needed before a shadow item
        // click can be delivered.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getCount(); i++) {
            if (((FileListItem) list.getItemAtPosition(i)).getFilename().equals(name)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        fail("the picker does not list " + name);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs the work the click posted, so callers can check the screen right away.
        idle();
    }

    /** Taps the listed device with this name. */
    static void tapDevice(MainActivity activity, String name) {
        ListView list = activity.findViewById(R.id.LIST_VIEW_BLE_DEV);
        // Only the first row whose device name equals the given name is tapped. Rows with a null
        // name never match, because the call is name.equals.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((BluetoothDevice) list.getItemAtPosition(i)).getName())) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        fail("no device " + name + " listed");
    }

    /** Scan, tap the device, and wait until its OTA characteristics are found. */
    static void connect(MainActivity activity, String name) {
        click(activity, R.id.BTN_SCAN);
        tapDevice(activity, name);
        // Connected means the find-service status is showing and OTA Start is enabled.
        waitFor(() -> IPCConstant.UI_BLE_STATUS_TEXT_FIND_SERVICE.equals(text(activity, R.id.Status_textView))
                && activity.findViewById(R.id.BTN_OTA_START).isEnabled());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's UI and the device run until the condition holds (at most 60 s). */
    static void waitFor(BooleanSupplier condition) {
        // Each pass idles the main looper so UI work posted by background threads runs, checks the
        // condition, then sleeps 5 ms. After 60 s the loop fails with "timed out".
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being ignored.
                throw new AssertionError(e);
            }
        }
    }
}
