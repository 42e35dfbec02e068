package com.example.jackhsueh.ble_ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsTheMainScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.IMG_LOGO));
        assertNotNull(activity.findViewById(R.id.BTN_FILE_OPEN));
        assertTrue(activity.findViewById(R.id.BTN_EXIT).isEnabled());
        assertFalse(activity.findViewById(R.id.BTN_SCAN).isEnabled());
        assertFalse(activity.findViewById(R.id.BTN_GET_BOND_DEV).isEnabled());
        assertFalse(activity.findViewById(R.id.BTN_OTA_START).isEnabled());
        assertTrue(activity.findViewById(R.id.LIST_VIEW_BLE_DEV) instanceof ListView);
        assertTrue(activity.findViewById(R.id.BTN_SCAN) instanceof ToggleButton);
    }

    @Test
    public void settingButtonOpensSettingsWithDefaults() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.BTN_OTA_SETTING).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, next).setup().get();
        assertEquals("D6AA", text(setting, R.id.ET_BLE_DEVICE_NAME));
        assertEquals("FF00", text(setting, R.id.ET_UUID_SERVICE));
        assertEquals("FF01", text(setting, R.id.ET_UUID_CHARACTERISTICE));
        assertEquals("FF02", text(setting, R.id.ET_UUID_CHARACTERISTICE2));
        assertEquals("20", text(setting, R.id.ET_PAYLOAD));
        assertEquals("10", text(setting, R.id.ET_WRITE_DELAY));
        assertEquals("10", text(setting, R.id.ET_WRITE_CHECK_DELAY));
        assertEquals(0, ((Spinner) setting.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertFalse(((Switch) setting.findViewById(R.id.SWITCH_FILTER_DEV)).isChecked());
        assertFalse(((Switch) setting.findViewById(R.id.SWITCH_VERSION_CHECK)).isChecked());
    }

    static String text(android.app.Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
