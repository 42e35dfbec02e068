/*
 * Runs whole OTA updates from the main screen against an OtaDevice that the app discovers and
 * connects to over the shadowed GATT. The tests set the device's fields first (flash size,
 * transfer flow, version, refusals, reconnect, link loss), then press OTA Start and wait for the
 * result in the status text views. They finish by checking what the device received: the image,
 * the version and the offsets at which it created objects. UI work runs only when the tests idle
 * the main looper, while the transfer itself proceeds without it. The checks compare against image
 * lengths rounded up to a multiple of 128; for example, 10000 bytes becomes 10112, which is 79 ×
 * 128.
 */
package com.example.jackhsueh.ble_ota;

import static com.example.jackhsueh.ble_ota.UserSteps.chooseFile;
import static com.example.jackhsueh.ble_ota.UserSteps.click;
import static com.example.jackhsueh.ble_ota.UserSteps.connect;
import static com.example.jackhsueh.ble_ota.UserSteps.firmware;
import static com.example.jackhsueh.ble_ota.UserSteps.launch;
import static com.example.jackhsueh.ble_ota.UserSteps.text;
import static com.example.jackhsueh.ble_ota.UserSteps.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.example.otadevice.OtaDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.function.Consumer;

/** OTA updates, from the main screen against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OtaTest {
    /**
     * This is replaced in refused and in fwInfoShowsTheDeviceVersionAndSendsATypedOne, so each
     * refusal case talks to a device with only its own settings.
     */
    private OtaDevice device;

    @Before
    public void setUp() {
        UserSteps.freshProcess();
        device = OtaDevice.inReach();
    }

    @After
    public void tearDown() {
        UserSteps.removeFiles();
    }

    /**
     * The image is always saved as fw_V1.23.bin, so its version is "1.23". The method returns only
     * after connect has seen the OTA characteristics and OTA Start is enabled.
     */
    private MainActivity readyToStart(byte[] image) throws Exception {
        MainActivity activity = launch();
        chooseFile(activity, "fw_V1.23.bin", image);
        connect(activity, OtaDevice.NAME);
        return activity;
    }

    private static boolean finished(MainActivity activity) {
        return "OTA finished.".equals(text(activity, R.id.Status_textView));
    }

    @Test
    public void objectFlowUpdatesTheDevice() throws Exception {
        byte[] image = firmware(10000, 1);
        MainActivity activity = readyToStart(image);

        click(activity, R.id.BTN_OTA_START);
        waitFor(() -> finished(activity));

        // Objects are created at 4096-byte steps. The 10112 padded bytes need three of them: 0,
        // 4096 and 8192.
        assertArrayEquals(Arrays.copyOf(image, 10112), device.image);
        assertEquals("1.23", device.version);
        assertEquals(Arrays.asList(0, 4096, 8192), device.created);
    }

    /** OTA Start, and OTA Start off once n more objects are created; waits till the loop stops. */
    private void startAndPause(MainActivity activity, int n) throws InterruptedException {
        click(activity, R.id.BTN_OTA_START);
        awaitObjects(n);
        click(activity, R.id.BTN_OTA_START);
        // The method returns once ota_exit_loop reads false, which this helper treats as the
        // transfer loop having stopped.
        waitFor(() -> !IPCConstant.ota_exit_loop);
    }

    /** Waits, without running the UI, until the device creates n more objects. */
    private void awaitObjects(int n) throws InterruptedException {
        int until = device.created.size() + n;
        // Polls every 1 ms without idling the looper. The transfer still advances, so the count
        // grows, and the loop fails with "timed out" after 60 s.
        for (long end = System.currentTimeMillis() + 60000; device.created.size() < until; Thread.sleep(1)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void resumeContinuesAfterTheObjectsHeldOfThisImage() throws Exception {
        // 256 KiB of flash holds the 200064 padded bytes. The default size in pause, resume and
        // link-loss tests is not relied on.
        device.flashSize = 256 * 1024;
        byte[] image = firmware(200000, 1);
        MainActivity activity = readyToStart(image);

        startAndPause(activity, 3);
        int paused = device.created.size();
        click(activity, R.id.BTN_OTA_START);
        waitFor(() -> finished(activity));
        // The first offset created after resuming is not below the last one before the pause, so
        // the transfer continues instead of restarting at 0.
        assertTrue(device.created.get(paused) >= device.created.get(paused - 1));
        assertArrayEquals(Arrays.copyOf(image, 200064), device.image);

        // What the device holds is not part of another image of the same length: it starts from 0.
        connect(activity, OtaDevice.NAME);
        startAndPause(activity, 3);
        // Seed 2 gives different bytes of the same length, so the length alone cannot make the
        // held objects match. The next creation must be at offset 0.
        byte[] other = firmware(200000, 2);
        chooseFile(activity, "fw_V1.24.bin", other);
        int restart = device.created.size();
        click(activity, R.id.BTN_OTA_START);
        // The check also waits for version 1.24, because the earlier finished status text may
        // still be showing.
        waitFor(() -> finished(activity) && device.version.equals("1.24"));
        assertEquals(Integer.valueOf(0), device.created.get(restart));
        assertArrayEquals(Arrays.copyOf(other, 200064), device.image);
    }

    @Test
    public void pauseStopsTheTransfer() throws Exception {
        device.flashSize = 256 * 1024;
        byte[] image = firmware(200000, 1);
        MainActivity activity = readyToStart(image);

        startAndPause(activity, 2);
        assertEquals("OTA flow Pause", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        int created = device.created.size();
        byte[] held = device.image.clone();
        // Waiting and idling afterwards gives any transfer still running time to show up in the
        // created list or the image.
        Thread.sleep(300);
        UserSteps.idle();
        assertEquals(created, device.created.size());
        assertArrayEquals(held, device.image);
        // The held image differs from the full padded image, so the pause came before the end.
        assertFalse(Arrays.equals(Arrays.copyOf(image, 200064), held));
    }

    @Test
    public void legacyLoaderUpdatesTheDevice() throws Exception {
        // With objectFlow off, the device uses the legacy path. It receives the whole image, never
        // creates an object, and the app reports "Data transfer OK" and disables OTA Start.
        device.objectFlow = false;
        byte[] image = firmware(10000, 1);
        MainActivity activity = readyToStart(image);

        click(activity, R.id.BTN_OTA_START);
        waitFor(() -> text(activity, R.id.Status_textView).startsWith("Data transfer OK")
                && !activity.findViewById(R.id.BTN_OTA_START).isEnabled());

        assertEquals(" ", text(activity, R.id.Update_textView));
        assertArrayEquals(Arrays.copyOf(image, 10112), device.image);
        assertTrue(device.created.isEmpty());
    }

    /** Starts an update against a device set up to refuse it; the refusal text shows. */
    private MainActivity refused(Consumer<OtaDevice> setUp, String text) throws Exception {
        // Each refusal starts from a fresh process and a new device, so one case's settings and
        // preferences do not leak into the next.
        UserSteps.freshProcess();
        device = OtaDevice.inReach();
        setUp.accept(device);
        MainActivity activity = readyToStart(firmware(10000, 1));
        click(activity, R.id.BTN_OTA_START);
        waitFor(() -> text.equals(text(activity, R.id.Update_textView)));
        return activity;
    }

    private static boolean dropped(MainActivity activity) {
        // A refusal counts as dropped once OTA Start is disabled and the shadow GATT reports that
        // it is disconnected.
        return !activity.findViewById(R.id.BTN_OTA_START).isEnabled()
                && !((ShadowBluetoothGatt) Shadow.extract(activity.mBluetoothGatt)).isConnected();
    }

    @Test
    public void refusalsShowTheirTextAndDropTheLink() throws Exception {
        // 4096 bytes of flash cannot hold the 10112-byte padded image.
        MainActivity activity = refused(d -> d.flashSize = 4096, "OTA FW OUT OF BOUNDS");
        waitFor(() -> dropped(activity));

        // Version checking is turned on only for this case, and the preferences are cleared right
        // after so the later cases do not check versions.
        RuntimeEnvironment.getApplication().getSharedPreferences("PXI_BLE_CONFIG", 0).edit()
                .putBoolean("PXI_OTA_IS_ENABLE_VERSION_CHECK", true).commit();
        MainActivity versionChecked = refused(d -> d.version = "9.9.9", "OTA FW IMG VERSION ERROR");
        waitFor(() -> dropped(versionChecked));
        RuntimeEnvironment.getApplication().getSharedPreferences("PXI_BLE_CONFIG", 0).edit().clear().commit();

        MainActivity prn = refused(d -> d.prnThreshold = 0, "OTA PROCESS ILLEGAL");
        waitFor(() -> dropped(prn));

        // A low battery shows its text but keeps the link up, and no object is ever created.
        MainActivity battery = refused(d -> d.batteryLow = true, "BLE DEVICE LOW BATTERY");
        assertTrue(((ShadowBluetoothGatt) Shadow.extract(battery.mBluetoothGatt)).isConnected());
        assertTrue(device.created.isEmpty());
    }

    @Test
    public void reconnectsWhenTheDeviceAsksAndFinishes() throws Exception {
        device.askReconnect = true;
        byte[] image = firmware(10000, 1);
        MainActivity activity = readyToStart(image);
        BluetoothGatt first = activity.mBluetoothGatt;

        click(activity, R.id.BTN_OTA_START);
        // A reconnect shows as a new BluetoothGatt object, with OTA Start enabled again and the
        // find-service status shown. The update then needs a second press.
        waitFor(() -> activity.mBluetoothGatt != first && activity.findViewById(R.id.BTN_OTA_START).isEnabled()
                && IPCConstant.UI_BLE_STATUS_TEXT_FIND_SERVICE.equals(text(activity, R.id.Status_textView)));
        click(activity, R.id.BTN_OTA_START);
        waitFor(() -> finished(activity));

        assertArrayEquals(Arrays.copyOf(image, 10112), device.image);
    }

    @Test
    public void linkLostResetsTheButtonsAndStopsTheTimer() throws Exception {
        device.flashSize = 256 * 1024;
        MainActivity activity = readyToStart(firmware(200000, 1));
        click(activity, R.id.BTN_OTA_START);
        awaitObjects(2);
        // The link is lost during the transfer. OTA Start and Scan end unchecked, OTA Start is
        // disabled, and the GATT is closed.
        device.outOfReach();
        ToggleButton otaStart = activity.findViewById(R.id.BTN_OTA_START);
        waitFor(() -> !otaStart.isEnabled());
        assertFalse(otaStart.isChecked());
        assertFalse(((ToggleButton) activity.findViewById(R.id.BTN_SCAN)).isChecked());
        assertTrue(((ShadowBluetoothGatt) Shadow.extract(activity.mBluetoothGatt)).isClosed());
        String time = text(activity, R.id.TV_TIME_COUNTER_INFO);
        // After 1.2 s of running the UI, the timer text has not changed, so the timer stopped with
        // the link.
        Thread.sleep(1200);
        UserSteps.idle();
        assertEquals(time, text(activity, R.id.TV_TIME_COUNTER_INFO));
    }

    @Test
    public void aTransferCutByALostLinkResumesInItsLastObject() throws Exception {
        // 8320 bytes is 8192 + 128, an exact multiple of 128, so no padding is added. Losing reach
        // at offset 8192 cuts the transfer inside the last object.
        byte[] image = firmware(8320, 1);
        device.outOfReachAt = 8192;
        MainActivity activity = readyToStart(image);
        click(activity, R.id.BTN_OTA_START);
        waitFor(() -> !activity.findViewById(R.id.BTN_OTA_START).isEnabled());

        connect(activity, OtaDevice.NAME);
        click(activity, R.id.BTN_OTA_START);
        waitFor(() -> finished(activity));
        // After reconnecting, the objects at 0 and 4096 are not created again, and the device
        // still ends with the exact image.
        assertEquals(Arrays.asList(0, 4096, 8192), device.created);
        assertArrayEquals(image, device.image);
    }

    @Test
    public void fwInfoShowsTheDeviceVersionAndSendsATypedOne() throws Exception {
        byte[] image = firmware(10000, 1);
        MainActivity activity = readyToStart(image);

        click(activity, R.id.BTN_GET_FW_INFO);
        // The neutral button asks the device for its version, which appears as a toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> "1.0.0".equals(ShadowToast.getTextOfLatestToast()));

        click(activity, R.id.BTN_GET_FW_INFO);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.TEXT_FW_VER)).setText("2.0.1");
        // The positive button sends the typed version, and it is the version the device holds
        // after the next update.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(activity, R.id.BTN_OTA_START);
        waitFor(() -> finished(activity));
        assertEquals("2.0.1", device.version);

        // A device that refuses the init: the failure shows, the link drops, the query ends.
        UserSteps.freshProcess();
        device = OtaDevice.inReach();
        device.batteryLow = true;
        MainActivity refused = readyToStart(image);
        click(refused, R.id.BTN_GET_FW_INFO);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> "PXI OTA Init Fail ".equals(text(refused, R.id.Update_textView)) && dropped(refused));
        // The check waits until no live thread is inside a method named getFwInfoTask, so a failed
        // init also ends the query.
        waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(call -> call.getMethodName().equals("getFwInfoTask")));
    }

    @Test
    public void closingTheMainScreenTellsTheDeviceOnFf02() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        chooseFile(activity, "fw_V1.23.bin", firmware(1000, 1));
        connect(activity, OtaDevice.NAME);

        // Destroying the main screen sends exactly 0x29 0x02 on FF02 and leaves ota_exit_loop set.
        controller.pause().stop().destroy();
        waitFor(() -> device.lastRetransmitCommand != null);
        assertArrayEquals(new byte[]{0x29, 0x02}, device.lastRetransmitCommand);
        assertTrue(IPCConstant.ota_exit_loop);
    }
}
