package com.obmetec.nightstandclockweather;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Opened by a tap on the main screen. The preferences are saved to the default shared
 * preferences, which MainActivity reads in onStart.
 */
public class SettingsActivity extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
