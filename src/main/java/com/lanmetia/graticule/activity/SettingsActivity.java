/*
 * Shows the preference screen built from R.xml.preferences and, while it is in the foreground,
 * posts the settings to the tracker through SettingsSyncTask after every change. The listener is
 * registered in onResume and removed in onPause, so the two calls must stay paired.
 */
package com.lanmetia.graticule.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.lanmetia.graticule.R;
import com.lanmetia.graticule.settings.SettingsSyncTask;
import com.lanmetia.graticule.util.AppUtils;

/** Units, map zoom and location provider; each change is posted to the tracker. */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while visible, so preference changes made while this screen is paused
        // start no sync from here.
        AppUtils.getPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        AppUtils.getPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // The key is ignored, so any change sends all settings, and force true posts even if they
        // were sent before; the application context keeps the task from holding this activity.
        new SettingsSyncTask(getApplicationContext(), true).execute();
    }
}
