/*
 * Builds the first-start help dialog with the help title, the help text and one OK button.
 */
package com.obmetec.nightstandclockweather;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * The help shown on the first start; Function.launchHelp opens it.
 */
public class HelpFragment extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The OK button has a null listener; an AlertDialog button still closes the dialog when
        // pressed.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.help_title)
                .setMessage(R.string.help_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
