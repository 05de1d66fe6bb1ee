/*
 * Builds SettingsActivity from its preference XML and checks that the keys MainActivity reads
 * exist with their default values. It then checks that clicking a list row opens the help dialog.
 */
package com.obmetec.nightstandclockweather;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.TwoStatePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
    @Test
    @SuppressWarnings("deprecation")
    public void showsTheKeysMainActivityReadsAndTheHelp()
    {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((TwoStatePreference) settings.findPreference("unit_preference")).isChecked());
        assertTrue(((TwoStatePreference) settings.findPreference("date_preference")).isChecked());
        // The default coordinates lie nearest Atlanta in WeatherService's table, which is why
        // MainActivityTest expects Atlanta.
        assertEquals("33.780443", ((EditTextPreference) settings.findPreference("latitude_key")).getText());
        assertEquals("-84.405327", ((EditTextPreference) settings.findPreference("longitude_key")).getText());
        assertTrue(((CheckBoxPreference) settings.findPreference("checkbox_preference")).isChecked());

        // Row 5 is the sixth item in the list; clicking it shows a framework AlertDialog, found
        // through ShadowAlertDialog.
        settings.getListView().performItemClick(null, 5, 5);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        // Comparing with the resource keeps the check in step with any edit to help_text.
        assertEquals(settings.getString(R.string.help_text), shadowOf(help).getMessage().toString());
    }
}
