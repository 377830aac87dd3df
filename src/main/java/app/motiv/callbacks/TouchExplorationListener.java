/*
 * Updates a MotivActivity when Android's explore-by-touch feature is switched on or off. It stores
 * the new state on the activity and refreshes navigation if tab 1 is selected. It passes the state
 * to the recording session, swaps the stereo settings between their normal and talkback layouts,
 * and updates the record-done view. Finally it re-sends focus events to any snackbar that is still
 * shown.
 */
package app.motiv.callbacks;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.appcompat.widget.PopupMenu;

import device.DeviceController;
import app.main.MainTabsFragment;
import app.recording.RecordingSessionFragment;
import com.google.android.material.snackbar.Snackbar;
import com.galrera.motiv.MotivActivity;
import com.galrera.motiv.R;
import com.galrera.motiv.advsettings.AdvancedSettingsFragment;
import com.galrera.motiv.advsettings.MicStereoFragment;

/**
 * Listens for the enabling or disabling of the 'explore by touch' accessibility feature in Android.
 * Performs various UI tasks.
 */
public final class TouchExplorationListener
        implements AccessibilityManager.TouchExplorationStateChangeListener {
    public final MotivActivity activity;

    public TouchExplorationListener(MotivActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onTouchExplorationStateChanged(boolean enabled) {
        // The flag is set before the calls below, so any of them that read touchExplorationEnabled
        // see the new state.
        activity.touchExplorationEnabled = enabled;

        // Only tab position 1 triggers updateNavigation(1).
        if (activity.recordFragment.getSelectedTabPosition() == 1) {
            activity.updateNavigation(1);
        }

        MainTabsFragment mainTabsFragment = activity.recordFragment;
        RecordingSessionFragment recordSession = mainTabsFragment.recordFragment;

        // The session and settings fragments may be absent and are checked for null before use.
        if (recordSession != null) {
            recordSession.handleDialogResult(enabled);
        }

        AdvancedSettingsFragment advancedSettingsFragment = mainTabsFragment.advSettingsFragment;
        if (advancedSettingsFragment != null) {
            MicStereoFragment stereoDevice = advancedSettingsFragment.stereoFragment;
            if (stereoDevice != null) {
                // Enabling swaps layouts only when the stereo layout is visible, and disabling
                // only when the talkback layout is, so a repeated event with the same state
                // changes nothing.
                if (enabled) {
                    if (stereoDevice.stereoLayout != null
                            && stereoDevice.stereoLayout.getVisibility() == View.VISIBLE) {
                        stereoDevice.stereoLayout.setVisibility(View.GONE);
                        stereoDevice.talkbackLayout.setVisibility(View.VISIBLE);

                        // modeHost must be an AdvancedSettingsFragment for this cast. Its
                        // deviceController is read again before the width update, and a null
                        // controller passes null to both updates.
                        DeviceController engineController =
                                    ((AdvancedSettingsFragment)stereoDevice.modeHost)
                                        .deviceController;
                        // With touch exploration on, the values go to updateModeButton and
                        // updateWidthButton; with it off, they go to setStereoMode and
                        // setStereoWidth instead.
                        stereoDevice.updateModeButton(engineController != null
                                ? engineController.getStereoMode()
                                : null);
                        engineController = ((AdvancedSettingsFragment)stereoDevice.modeHost)
                                        .deviceController;
                        stereoDevice.updateWidthButton(engineController != null
                                ? engineController.getStereoWidth()
                                : null);
                    }
                } else {
                    if (stereoDevice.talkbackLayout != null
                            && stereoDevice.talkbackLayout.getVisibility() == View.VISIBLE) {
                        stereoDevice.talkbackLayout.setVisibility(View.GONE);
                        stereoDevice.stereoLayout.setVisibility(View.VISIBLE);

                        DeviceController engineController =
                                ((AdvancedSettingsFragment)stereoDevice.modeHost)
                                        .deviceController;
                        stereoDevice.setStereoMode(engineController != null
                                ? engineController.getStereoMode()
                                : null);
                        engineController = ((AdvancedSettingsFragment)stereoDevice.modeHost)
                                .deviceController;
                        stereoDevice.setStereoWidth(engineController != null
                                ? engineController.getStereoWidth()
                                : null);

                        // dismiss() runs only for a popup whose button is locked: the mode popup
                        // for the mode lock and the width popup for the width lock.
                        PopupMenu defaultButtonTint = stereoDevice.modePopup;
                        if (defaultButtonTint != null && stereoDevice.modeLocked) {
                            defaultButtonTint.dismiss();
                        }
                        defaultButtonTint = stereoDevice.widthPopup;
                        if (defaultButtonTint != null && stereoDevice.widthLocked) {
                            defaultButtonTint.dismiss();
                        }
                    }
                }
            }
        }

        // Called on every state change, with the new state and true.
        mainTabsFragment.playbackFragment.showRecordDone(enabled, true);

        // Update visible snackbar for talkback
        Snackbar snackbar = activity.snackbar;
        // Focus events go first to the text view, then to the snackbar root; nothing is sent once
        // the snackbar is dismissed.
        if (snackbar != null && snackbar.isShownOrQueued()) {
            View text = snackbar.getView().findViewById(R.id.snackbar_text);
            text.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            snackbar.getView().sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }
}
