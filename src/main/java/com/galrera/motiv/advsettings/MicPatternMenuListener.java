/*
 * Handles picks from a popup menu of pickup patterns: each of four menu items maps to a stereo
 * mode, which is applied through the owner's modeChangeListener and then shown on the owner's mode
 * button.
 */
package com.galrera.motiv.advsettings;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.galrera.motiv.R;

import dsp.AppServices;

public class MicPatternMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final MicStereoFragment owner;

    public MicPatternMenuListener(MicStereoFragment callerFrag) {
        owner = callerFrag;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        AppServices.StereoMode newMode;
        // In each case the mode is applied before the button is updated; modeChangeListener must
        // be an AdvancedSettingsFragment or the cast throws.
        switch (menuItem.getItemId()) {
            case R.id.pattern_mono_cardioid:
                newMode = AppServices.StereoMode.MONO;
                ((AdvancedSettingsFragment) owner.modeChangeListener).setChannelMode(newMode);
                owner.updateModeButton(newMode);
                break;

            case R.id.stereo_width:
                newMode = AppServices.StereoMode.LR_STEREO;
                ((AdvancedSettingsFragment) owner.modeChangeListener).setChannelMode(newMode);
                owner.updateModeButton(newMode);
                break;

            case R.id.pattern_mono_bidirectional:
                newMode = AppServices.StereoMode.BI_DIRECTIONAL;
                ((AdvancedSettingsFragment) owner.modeChangeListener).setChannelMode(newMode);
                owner.updateModeButton(newMode);
                break;

            case R.id.action_file_monitor_mic:
                newMode = AppServices.StereoMode.MS_RAW;
                ((AdvancedSettingsFragment) owner.modeChangeListener).setChannelMode(newMode);
                owner.updateModeButton(newMode);
               break;
            default:
                break;
        }
        // Returns true for any item, even an unknown id that changes nothing, so the menu treats
        // every click as handled.
        return true;
    }
}
