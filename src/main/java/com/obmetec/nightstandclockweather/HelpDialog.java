/*
 * A dialog preference that adds nothing to DialogPreference; its constructor only passes context
 * and XML attributes up.
 */
package com.obmetec.nightstandclockweather;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class HelpDialog extends DialogPreference
{

    public HelpDialog(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
