/*
 * Writes the owner's visible text again from the current string resources, view by view, then
 * refreshes the compressor and high-pass filter interval captions, the demo mode panel, the mode
 * title and tabs, and the auto mode controls. Each owner view is written only when it is non-null,
 * so views that are not inflated are skipped. The strings are read through owner.resources, which
 * must be set whenever any of those views exists. It changes views and fields of the owner and of
 * its DemoModeController directly, so it has to run on the UI thread.
 */
package h3;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galrera.motiv.R;
import com.galrera.motiv.advsettings.AdvancedSettingsFragment;
import com.galrera.motiv.advsettings.DemoModeController;

public class RefreshLabelsRunnable implements Runnable {

    public final AdvancedSettingsFragment owner;

    public RefreshLabelsRunnable(AdvancedSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.previewModeTitle != null) {
            owner.previewModeTitle.setText(owner.resources.getString(R.string.txt_preview_mode_label));
        }

        if (owner.previewModeDescription != null) {
            owner.previewModeDescription.setText(owner.resources.getString(R.string.txt_preview_mode_description));
        }

        if (owner.sm7bEqLabel != null) {
            owner.sm7bEqLabel.setText(owner.resources.getString(R.string.txt_eq_label));
        }

        if (owner.limiterText != null) {
            owner.limiterText.setText(owner.resources.getString(R.string.txt_limiter_label));
        }

        if (owner.compressorText != null) {
            owner.compressorText.setText(owner.resources.getString(R.string.txt_compressor_label));
        }

        if (owner.micGainBoostText != null) {
            owner.micGainBoostText.setText(owner.resources.getString(R.string.txt_mic_gain_boost_label));
        }

        if (owner.equalizerText != null) {
            owner.equalizerText.setText(owner.resources.getString(R.string.txt_equalizer_label));
        }

        if (owner.stereoSwapText != null) {
            owner.stereoSwapText.setText(owner.resources.getString(R.string.txt_left_right_swap_label));
        }

        // Update HPF Labels
        if (owner.hpfText != null) {
            owner.hpfText.setText(owner.resources.getString(R.string.txt_hpf_label));
        }

        if (owner.presetSaveButton != null) {
            owner.presetSaveButton.setText(owner.resources.getString(R.string.txt_recording_save_title));
        }

        if (owner.presetNameText != null)
            owner.presetNameText.setText(owner.resources.getString(R.string.txt_settings_presets_header));

        // Compressor seek bar captions are handled by a static helper on the owner, which takes
        // the owner itself.
        AdvancedSettingsFragment.updateCompressorIntervals(owner);

        // Update high pass filter seek bar intervals
        if (owner.hpfSeekBar != null) {
            // The high-pass filter seek bar gets one caption per interval, taken in order from the
            // ary_hpf_str array.
            owner.hpfSeekBar.setIntervalText(owner.resources.getStringArray(R.array.ary_hpf_str));
        }

        // Update demo mode labels
        final DemoModeController demoModeHelper = owner.noDeviceView;
        // Only the controller is null-checked here; its titleText, learnMoreButton, previewButton,
        // micNameText and micDetailsText must exist whenever it does.
        if (demoModeHelper != null) {
            // The name list is reset from the controller's stored micNames instead of being reread
            // from resources, while descriptions are reread from ary_mics_description_str.
            demoModeHelper.micNameList = demoModeHelper.micNames;
            demoModeHelper.micDescriptions = demoModeHelper.context.getResources().getStringArray(R.array.ary_mics_description_str);
            demoModeHelper.titleText.setText(demoModeHelper.context.getString(R.string.txt_demo_mode_title));
            demoModeHelper.learnMoreButton.setText(demoModeHelper.context.getString(R.string.txt_demo_learn_more));
            demoModeHelper.previewButton.setText(demoModeHelper.context.getString(R.string.txt_demo_preview));
            final ViewPager viewPager = demoModeHelper.pager;
            if (viewPager != null) {
                // The pager's current page indexes both arrays, so each needs at least as many
                // entries as there are pages; on page 2 the third name and the third description
                // are shown.
                final int currentItem = viewPager.getCurrentItem();
                demoModeHelper.micNameText.setText(demoModeHelper.micNameList[currentItem]);
                demoModeHelper.micDetailsText.setText(demoModeHelper.micDescriptions[currentItem]);
            }
            final DemoModeController.MicPagerAdapter pagerAdapter = demoModeHelper.adapter;
            if (pagerAdapter != null) {
                // The adapter gets the same name array and is told its data changed, so its pages
                // are rebuilt with the new names.
                pagerAdapter.names = demoModeHelper.micNameList;
                pagerAdapter.notifyDataSetChanged();
            }
        }

        // Mic gain and decibel unit labels appear twice, once on this page and once for recording,
        // and each pair gets the same two strings.
        if (owner.micGainText != null) {
            owner.micGainText.setText(owner.resources.getString(R.string.txt_mic_gain_label));
        }
        if (owner.unitText != null) {
            owner.unitText.setText(owner.resources.getString(R.string.txt_abbreviation_decibel_label));
        }
        if (owner.recordingMicGainText != null) {
            owner.recordingMicGainText.setText(owner.resources.getString(R.string.txt_mic_gain_label));
        }
        if (owner.recordingUnitText != null) {
            owner.recordingUnitText.setText(owner.resources.getString(R.string.txt_abbreviation_decibel_label));
        }

        if (owner.modeFragment != null) {
            owner.getActivity();

            final TextView titleView = owner.modeFragment.titleView;

            if (titleView != null) {
                final int lastMode = owner.modeFragment.lastMode;
                // lastMode holds the string resource id of the current mode title; 0 means none
                // has been stored, so the generic settings mode title is shown.
                if (lastMode != 0) {
                    titleView.setText(lastMode);
                } else {
                    titleView.setText(R.string.txt_settings_mode_title);
                }
            }
        }
        if (owner.modeTabs != null) {
            // Tab 0 is labelled automatic and tab 1 manual; both tabs must already exist, because
            // getTabAt returns null for a missing index.
            owner.modeTabs.getTabAt(0).setText(R.string.txt_mode_automaitc);
            owner.modeTabs.getTabAt(1).setText(R.string.txt_mode_manual);
        }

        // Labels of the auto mode controls: mic position with near and far, then tone with darker,
        // neutral and brighter.
        if (owner.micPositionText != null) {
            owner.micPositionText.setText(owner.resources.getString(R.string.txt_mic_position_label));
        }
        if (owner.micPosNearButton != null) {
            owner.micPosNearButton.setText(owner.resources.getString(R.string.txt_auto_near));
        }
        if (owner.micPosFarButton != null) {
            owner.micPosFarButton.setText(owner.resources.getString(R.string.txt_auto_far));
        }
        if (owner.toneText != null) {
            owner.toneText.setText(owner.resources.getString(R.string.txt_tone_label));
        }
        if (owner.toneDarkerButton != null) {
            owner.toneDarkerButton.setText(owner.resources.getString(R.string.txt_auto_darker));
        }
        if (owner.toneNeutralButton != null) {
            owner.toneNeutralButton.setText(owner.resources.getString(R.string.txt_auto_neutral));
        }
        if (owner.toneBrighterButton != null) {
            owner.toneBrighterButton.setText(owner.resources.getString(R.string.txt_auto_brighter));
        }
        // The touch panel, audio meter and dimming labels are set last.
        if (owner.touchPanelTitle != null) {
            owner.touchPanelTitle.setText(owner.resources.getString(R.string.txt_touch_panel_label));
        }
        if (owner.audioMeterText != null) {
            owner.audioMeterText.setText(owner.resources.getString(R.string.txt_audio_meter_label));
        }
        if (owner.dimmingText != null) {
            owner.dimmingText.setText(owner.resources.getString(R.string.txt_dimming_label));
        }
    }
}
