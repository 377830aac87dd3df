/*
 * Declares a SwitchPreference subclass that adds no behaviour and only passes the context and XML
 * attributes to its base class.
 */
package com.galrera.motiv.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SwitchPreference;

public class CustomSwitchPreference extends SwitchPreference {

    public CustomSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
