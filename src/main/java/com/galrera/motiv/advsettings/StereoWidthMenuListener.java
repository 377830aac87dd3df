/*
 * Handles picks from a popup menu of stereo widths: each of six menu items maps to a width from 60
 * to 135 degrees, which is passed to the owner's modeChangeListener as a mic profile and then
 * shown on the owner's width button.
 */
package com.galrera.motiv.advsettings;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.galrera.motiv.R;

import dsp.AppServices;

public class StereoWidthMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final MicStereoFragment owner;

    public StereoWidthMenuListener(MicStereoFragment callerFrag) {
        owner = callerFrag;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        AppServices.StereoWidth newMode;
        // Each case applies the width first and updates the button second; modeChangeListener must
        // be an AdvancedSettingsFragment or the cast throws.
        switch (menuItem.getItemId()) {
            case R.id.stereo_width_60:
                newMode = AppServices.StereoWidth.WIDTH_60_DEG;
                ((AdvancedSettingsFragment) owner.modeChangeListener).setMicProfile(newMode);
                owner.updateWidthButton(newMode);
                break;
            case R.id.stereo_width_75:
                newMode = AppServices.StereoWidth.WIDTH_75_DEG;
                ((AdvancedSettingsFragment) owner.modeChangeListener).setMicProfile(newMode);
                owner.updateWidthButton(newMode);
                break;
            case R.id.stereo_width_90:
                newMode = AppServices.StereoWidth.WIDTH_90_DEG;
                ((AdvancedSettingsFragment) owner.modeChangeListener).setMicProfile(newMode);
                owner.updateWidthButton(newMode);
                break;
            case R.id.stereo_width_105:
                newMode = AppServices.StereoWidth.WIDTH_105_DEG;
                ((AdvancedSettingsFragment) owner.modeChangeListener).setMicProfile(newMode);
                owner.updateWidthButton(newMode);
                break;
            case R.id.stereo_width_120:
                newMode = AppServices.StereoWidth.WIDTH_120_DEG;
                ((AdvancedSettingsFragment) owner.modeChangeListener).setMicProfile(newMode);
                owner.updateWidthButton(newMode);
                break;
            case R.id.stereo_width_135:
                newMode = AppServices.StereoWidth.WIDTH_135_DEG;
                ((AdvancedSettingsFragment) owner.modeChangeListener).setMicProfile(newMode);
                owner.updateWidthButton(newMode);
               break;
            default:
                break;
        }
        // Returns true for every item, so even an unrecognised id is reported as handled, with no
        // change made.
        return true;
    }
}
