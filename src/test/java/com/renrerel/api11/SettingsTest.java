package com.renrerel.api11;

import static org.junit.Assert.*;

import android.preference.PreferenceActivity;

import com.renrerel.api11.activity.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void launcherOpensSettingsFromPref() {
        PreferenceActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertNotNull(a.findPreference("add_account"));
        assertNotNull(a.findPreference("menu"));
        assertEquals(android.R.id.list, a.getListView().getId());
    }
}
