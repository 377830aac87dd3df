/*
 * Builds and drives the advanced settings page for a USB microphone. It mirrors the device's state
 * into switches, seek bars, tabs and dialogs, and sends each user change to the device through
 * deviceController.device. refreshDevice chooses between three states: the full settings for a
 * connected USB device, the settings in preview mode, or the no-device view. setupForDevice picks
 * which controls to show from the controller's feature flags. requestDeviceState then replays the
 * controller's cached values through DeviceCallbacks, the same callbacks that carry later device
 * reports, so the widgets are filled by one path. Lock state is spread to several views by
 * LockController, and onCreateView must run before onActivityCreated, which reads rootView to bind
 * every view and child fragment.
 */
package com.galrera.motiv.advsettings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.galrera.motiv.AppState;
import com.galrera.motiv.DeviceFragment;
import com.galrera.motiv.HeadsetMonitor;
import com.galrera.motiv.MotivActivity;
import com.galrera.motiv.MotivApplication;
import com.galrera.motiv.R;
import com.galrera.motiv.presets.PresetsActivity;
import com.galrera.motiv.presets.presetdetails.view.PresetDetailsUiView;
import com.galrera.motiv.usbaudiolib.AudioDevice;

import analytics.Analytics;
import app.motiv.callbacks.AudioDeviceManager;
import app.motiv.callbacks.ActivityActionClickListener;
import device.DeviceController;
import device.DeviceInterface;
import app.main.MainTabsFragment;
import waveform.WaveformFragment;
import meter.LevelSource;
import meter.MeterPoller;
import meter.MeterFragment;
import checks.CollectionChecks;
import model.DeviceModels;
import prefs.PreferenceHelper;
import preset.Preset;
import preset.PresetManager;
import dsp.UiThreadDelegate;
import dsp.AppServices;
import app.recording.MicGainFragment;
import app.recording.RecordingSessionFragment;
import app.recording.ModeFragment;
import app.recording.RecordingFragment;
import h3.ApplyPresetRunnable;
import h3.DismissDialogRunnable;
import h3.BandLabelRunnable;
import h3.EqualizerCurveView;
import h3.ResetEqualizerRunnable;
import h3.RefreshStateRunnable;
import h3.ModeOneClickListener;
import h3.ModeZeroClickListener;
import h3.NoOpClickListener;
import h3.ToggleClickListener;
import h3.RefreshLabelsRunnable;
import h3.MicLabelRunnable;
import h3.EqHpClickListener;
import h3.EqHpPresenceClickListener;
import h3.EqOffClickListener;
import h3.EqPresenceClickListener;
import h3.Option2ClickListener;
import h3.Option0ClickListener;
import h3.Option1ClickListener;
import app.core.MediaStoreUtils;
import util.CustomSwitch;
import app.core.EmptyListener;
import util.Dialogs;
import app.core.MediaFileUtils;
import app.core.DialogFactory;
import app.core.LocaleUtils;
import version.FirmwareVersion;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * A Fragment that serves as the view for many callback interfaces at once: child fragments, the
 * level poller, the headset monitor and the gain fragment all report back to this one instance.
 * Several of them store a reference to it in onActivityCreated.
 */
public class AdvancedSettingsFragment extends androidx.fragment.app.Fragment implements VerticalSeekBar.ProgressListener,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, MeterPoller.LevelListener,
        MicStereoFragment.ModeChangeListener, MicStereoFragment.ModeHost, MonitorMixFragment.MixChangeListener, DemoModeController.PreviewListener,
        ModeFragment.ModeHost, HeadsetMonitor.MicChangeListener, DeviceFragment.DeviceActionListener, MicGainFragment.GainView {
    /**
     * Band centre frequencies in Hz for the five equalizer bands, chosen when
     * CollectionChecks.isMv88Device matches the connected ids. showEqualizerDialog formats them as
     * labels, so 1000 becomes "1k" and 10000 becomes "10k".
     */
    public static final int[] EQ_FREQUENCIES_MV88PLUS = {100, 250, 1000, 4000, 10000};
    /**
     * Band frequencies in Hz for every other device. With these, 1500 is labelled "1.5k" and 6000
     * is labelled "6k".
     */
    public static final int[] EQ_FREQUENCIES_DEFAULT = {200, 350, 1500, 6000, 10000};
    /**
     * Indexed by mode minus 1. Modes 1 to 4 map to position 0 (near) and modes 5 to 7 to position
     * 1 (far). The entry for mode 1 is never read, because mode 1 takes the manual branch in
     * onDspModeChanged.
     */
    public static final int[] MIC_POSITION_BY_MODE = {0, 0, 0, 0, 1, 1, 1};
    /**
     * Drawables indexed by micPosition: 0 is the near image and 1 is the far image.
     * onDspModeChanged and applyTheme index this array directly, so micPosition must stay 0 or 1.
     */
    public static final int[] MIC_POSITION_IMAGES = {R.drawable.mic_pos_near_image, R.drawable.mic_pos_far_image};
    /**
     * Tone index by mode minus 1, the inverse of AUTO_LEVEL_MODES. For example, mode 6 gives index
     * 5, so the tone is 0 and the position is 1, and AUTO_LEVEL_MODES[1][0] is 6 again. The entry
     * for mode 1 goes unused for the same reason as in MIC_POSITION_BY_MODE.
     */
    public static final int[] TONE_BY_MODE = {0, 1, 0, 2, 1, 0, 2};
    // Auto level mode numbers indexed by [mic position][tone]
    public static final int[][] AUTO_LEVEL_MODES = {{3, 2, 4}, {6, 5, 7}};
    /**
     * Static, so the value is shared by every instance of this fragment. It is set when the first
     * known lock state arrives and cleared in onDisconnected. LockController.setSupported reads it
     * to decide whether to hold back the support announcement.
     */
    public static boolean lockStateReceived = false;
    public TextView stereoSwapText;
    public TextView recordingUnitText;
    public TextView micPositionText;
    public TextView recordingMicGainText;
    public TextView toneText;
    public CardView recordingGainCard;
    public TextView touchPanelTitle;
    public TextView audioMeterText;
    /**
     * Set when the presets screen is opened from the preset row. onResume clears it and then
     * applies or clears the preset chosen there.
     */
    public boolean presetsOpened;
    public TextView dimmingText;
    public LockController lockController;
    public LinearLayout micGainTextContainer;
    /**
     * Local copy of the device lock. onLockClicked flips it and sends the new value to the device,
     * and DeviceCallbacks.onLockChanged overwrites it with what the device reports.
     */
    public boolean locked;
    public TextView dbDataText;
    public LinearLayout sm7bFilterContainer;
    public TextView unitText;
    public RadioGroup sm7bFilterGroup;
    public TextView micGainText;
    public RadioButton sm7bFlatButton;
    public FrameLayout gainFrame;
    public RadioButton sm7b75Minus6dbButton;
    public FrameLayout meterFrame;
    public RadioButton sm7b75Plus3dbButton;
    public RelativeLayout monitorContainer;
    public RadioButton sm7bPlus3dbButton;
    public FrameLayout monitorMixFrame;
    public TextView sm7bEqLabel;
    public CustomSeekBarWithIntervals compressorSeekBar;
    public TextView sm7bEqValue;
    public CustomEqualizerView equalizerSummary;
    public FrameLayout modeTabContainer;
    public CustomSwitch micBoostSwitch;
    public TabLayout modeTabs;
    public RelativeLayout limiterContainer;
    public ImageView modeTabDisableView;
    public CustomSwitch limiterSwitch;
    /**
     * Last DSP mode applied to the tab-based UI. The value 0 means no mode has been shown yet.
     * onConnected and onDisconnected reset it to 0 so that the next onDspModeChanged call always
     * rebuilds the tab, position and tone state.
     */
    public int currentMode;
    public CustomSwitch stereoSwapSwitch;
    /**
     * Auto level mic position, 0 for near and 1 for far. It is the first index into
     * AUTO_LEVEL_MODES.
     */
    public int micPosition;
    public RelativeLayout presetContainer;
    /**
     * Auto level tone, 0 to 2 in the order darker, neutral, brighter. It is the second index into
     * AUTO_LEVEL_MODES.
     */
    public int tone;
    public Button presetSaveButton;
    public RelativeLayout micPositionContainer;
    public MeterFragment meterFragment;
    public Button micPropertiesDisableButton;
    public Button micPosNearButton;
    public MeterFragment recordingMeterFragment;
    public Button eqResetButton;
    public Button micPosFarButton;
    public MicGainFragment gainFragment;
    public RelativeLayout micGainBoostContainer;
    public ImageView micPositionImage;
    public MicGainFragment recordingGainFragment;
    public RelativeLayout stereoSettingsContainer;
    public RelativeLayout toneContainer;
    public ModeFragment modeFragment;
    public FrameLayout stereoFrame;
    public Button toneDarkerButton;
    public DeviceFragment deviceHeaderFragment;
    public RelativeLayout hpfContainer;
    public Button toneNeutralButton;
    public MonitorMixFragment monitorMixFragment;
    public Context context;
    public Button toneBrighterButton;
    public RelativeLayout deviceHeaderContainer;
    public DeviceController deviceController;
    public RelativeLayout compressorContainer;
    public ImageView deviceHeaderImage;
    public DeviceCallbacks deviceCallbacks;
    public RelativeLayout equalizerContainer;
    public ImageView deviceHeaderImageSmall;
    public androidx.appcompat.app.AlertDialog equalizerDialog;
    public LinearLayout touchPanelContainer;
    public TextView previewModeTitle;
    public RelativeLayout eqPathContainer;
    public CustomSwitch dimmingSwitch;
    public TextView previewModeDescription;
    public RelativeLayout micSettingsSection;
    public CustomSwitch audioMeterSwitch;
    public CardView gainMonitorCard;
    public EqualizerCurveView eqPathView;
    /**
     * Whether the device has reported a known lock state since the last stop or disconnect.
     * refreshDevice shows the connect dialog only while this is false, and LockOverlayListener
     * dismisses that dialog once it becomes true.
     */
    public boolean lockStateKnown;
    public CardView micSettingsCard;
    public RelativeLayout modeContainer;
    public androidx.appcompat.app.AlertDialog connectDialog;
    public CardView touchPanelCard;
    public RelativeLayout rootLayout;
    public HeadsetMonitor headsetMonitor;
    /**
     * These five-element arrays are rebuilt every time showEqualizerDialog runs, so they hold
     * views of the current dialog only. Code that writes to them checks isEqualizerDialogShowing
     * first.
     */
    public VerticalSeekBar[] eqSeekBars;
    public ScrollView scrollView;
    public String micName;
    public TextView eqDialogTitle;
    public Resources resources;
    public LinearLayout previewModeContainer;
    public TextView defaultEqText;
    public View rootView;
    public androidx.appcompat.app.AlertDialog previewModeDialog;
    public TextView[] eqValueTexts;
    public Handler handler;
    public int orientation;
    public TextView[] eqFrequencyTexts;
    /**
     * Set by onStop when it closes an open equalizer dialog. onResume reopens the dialog and
     * clears the flag.
     */
    public boolean reopenEqualizer;
    public CustomSeekBarWithIntervals hpfSeekBar;
    public MicStereoFragment stereoFragment;
    /**
     * True while the gain fragment reports that the user is changing the gain. During that time
     * DeviceCallbacks.onGainChanged ignores device reports, until one of them equals pendingGain.
     */
    public boolean gainChanging;
    public TextView hpfText;
    public Button recordDisableButton;
    /**
     * Gain the user last set, in the same units the device reports. onGainChanged compares
     * incoming values to it with exact float equality.
     */
    public float pendingGain;
    public TextView limiterText;
    public RelativeLayout micSettingsView;
    public TextView compressorText;
    public RelativeLayout recordDisableContainer;
    public TextView compressorValueText;
    public DemoModeController noDeviceView;
    public TextView hpfValueText;
    public PresetManager savePresetDialog;
    public float reservedLevel;
    public TextView micGainBoostText;
    public RelativeLayout recordingViewRoot;
    /**
     * Parent screen. Every use in this class casts it to MainTabsFragment, so whatever is stored
     * here must be one.
     */
    public Host host;
    public TextView equalizerText;
    public TextView recordingMicText;
    public TextView presetNameText;
    public FrameLayout recordingMeterFrame;
    public ImageView presetArrow;
    public TextView recordingDbDataText;
    /**
     * Current equalizer gain in dB for bands 1 to 5, at index band minus 1. The summary view, the
     * indicator icon and a saved preset all read from this array.
     */
    public float[] eqGains = new float[5];
    /**
     * Mode last seen in onDspModeChanged, or the mode of a preset that onResume is about to apply.
     * A value of 0 means there is none yet. It is compared with the next reported mode so that
     * only real mode changes are logged to analytics.
     */
    public int appliedMode = 0;
    /**
     * True only while the settings are shown rather than the no-device view. onLevels forwards
     * levels to the main meter only while this is true.
     */
    public boolean settingsShown = false;
    /**
     * Mode tabs for devices that CollectionChecks.isMv7Device matches. Tab 0 is auto level and tab
     * 1 is manual.
     */
    public final TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Selecting a tab both switches the visible controls and sets a device mode, but a
            // mode is sent only when it is not already in the requested family, so reselecting the
            // current family sends nothing.
            int position = tab.getPosition();
            // Mode 1 is the manual mode; the first tab selects an auto level mode
            if (position == 0) {
                // While locked, a tab selection changes neither the controls nor the device.
                if (locked) {
                    return;
                }
                // Auto level controls are shown first. If the device was in manual mode 1, mode 2
                // is sent, which AUTO_LEVEL_MODES lists as near position with tone 1.
                showAutoLevelMode(true);
                if (currentMode == 1) {
                    deviceController.device.setMode(2);
                }
            } else if (position == 1) {
                if (locked) {
                    return;
                }
                // Any mode other than 1 is an auto level mode, so leaving one for manual means
                // sending mode 1.
                showAutoLevelMode(false);
                if (currentMode != 1) {
                    deviceController.device.setMode(1);
                }
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };
    /**
     * Posted 1000 ms after an auto level button press to re-enable the buttons. onDspModeChanged
     * cancels it and re-enables them as soon as the device confirms the mode.
     */
    public Runnable enableAutoLevelButtonsRunnable = new Runnable() {
        @Override
        public void run() {
            setAutoLevelButtonsEnabled(true);
        }
    };
    /**
     * Level poller that reports meter levels back to onLevels. Its source field is read in
     * onStereoModeChanged.
     */
    public final MeterPoller meterCallback = new MeterPoller(this);
    public DialogFactory.DialogButtonCallback itemDialogListener = new DialogFactory.DialogButtonCallback() {
        @Override
        public void onPositive(View view, DialogFactory.FileAction item) {
        }

        @Override
        public void onNegative(View view, DialogFactory.FileAction item) {
        }
    };
    /**
     * Re-enables the four filter radio buttons after pauseMicRefresh disabled them. onSm7EqChanged
     * removes it from the handler when the device answers first.
     */
    public Runnable enableSm7bButtonsRunnable = new Runnable() {
        @Override
        public void run() {
            setSm7bButtonsEnabled(true);
        }
    };

    /**
     * Stores a reported band gain and updates every view that shows it. band is 1 to 5, so index
     * is 0 to 4.
     */
    public static void updateEqBand(AdvancedSettingsFragment fragment, int band, float db) {
        int index = band - 1;
        fragment.eqGains[index] = db;
        // The dialog's seek bars and texts exist only while the dialog is open. When it is closed,
        // only eqGains and the page views change.
        if (fragment.isEqualizerDialogShowing()) {
            // Inverse of the mapping in onBandProgressChanged, where progress p shows p*2-8 dB.
            // For example, db 4.0 gives (int)12.0 / 2 = 6, and db -8.0 gives 0. The cast happens
            // before the integer division, so an odd dB value such as 3.0 gives 11 / 2 = 5.
            int progress = (int) (8.0F + db) / 2;
            String text = LocaleUtils.formatLocalized("%.1f", db)
                    + fragment.resources.getString(R.string.txt_abbreviation_decibel_label);
            fragment.eqSeekBars[index].setProgress(progress);
            fragment.eqValueTexts[index].setText(text);
            // The curve points are read from the seek bars' positions, so it is redrawn after the
            // progress moves.
            fragment.redrawEqPath();
        }
        // The header icon and the summary both depend on all five gains, so they are refreshed
        // even when the dialog is closed.
        fragment.updateEqIndicator();
        fragment.updateEqualizerSummary();
    }

    /**
     * MV88+ and MV7 use the limiter labels and others use the mono labels. This runs only while
     * getActivity() is available and isAdded() is true.
     */
    public static void updateCompressorIntervals(AdvancedSettingsFragment fragment) {
        if (fragment.getActivity() != null && fragment.isAdded()) {
            // Starts from the mono labels and switches to the limiter labels only for the two
            // device checks below. The label count becomes the number of intervals.
            String[] labels = fragment.resources.getStringArray(R.array.ary_compressor_mono_str);
            int vendorId = fragment.deviceController.getVendorId();
            int productId = fragment.deviceController.getProductId();
            if (CollectionChecks.isMv88Device(vendorId, productId) || CollectionChecks.isMv7Device(vendorId, productId)) {
                labels = fragment.resources.getStringArray(R.array.ary_compressor_limiter_str);
            }
            if (labels != null) {
                CustomSeekBarWithIntervals seekBar = fragment.compressorSeekBar;
                if (seekBar != null) {
                    seekBar.setIntervals(labels.length);
                    fragment.compressorSeekBar.setIntervalText(labels);
                }
            }
        }
    }

    /**
     * Disables the four filter radio buttons for up to 1000 ms. onSm7EqChanged re-enables them
     * earlier when the device reports its filter.
     */
    public static void pauseMicRefresh(AdvancedSettingsFragment fragment) {
        fragment.setSm7bButtonsEnabled(false);
        fragment.handler.postDelayed(fragment.enableSm7bButtonsRunnable, 1000L);
    }

    /**
     * Asks both gain fragments, on the settings page and in the recording view, to reload their
     * value from the device. Either may still be null.
     */
    public void refreshGainFragments() {
        MicGainFragment gain = gainFragment;
        if (gain != null) {
            gain.refreshFromDevice();
        }
        MicGainFragment recordingGain = recordingGainFragment;
        if (recordingGain != null) {
            recordingGain.refreshFromDevice();
        }
    }

    /**
     * Stores the name and pushes it to the gain fragment, the device header and the recording
     * view's label. The recording label is updated only when the header fragment exists.
     */
    public void setMicName(String name) {
        this.micName = name;
        if (gainFragment != null) {
            gainFragment.refreshDeviceName(name);
        }
        if (deviceHeaderFragment != null) {
            // In preview mode, the header shows the name formatted together with the product name
            // rather than the bare name.
            if (deviceController.isPreviewMode()) {
                deviceHeaderFragment.setMicName(MediaStoreUtils.formatDeviceName(context, name, getProductName()));
            } else {
                deviceHeaderFragment.setMicName(name);
            }
            TextView micText = this.recordingMicText;
            if (micText != null) {
                micText.setText(this.micName);
            }
        }
    }

    /**
     * Called on the first landscape layout and on each orientation change.
     */
    public final void updateMonitorMixMargin(int newOrientation) {
        FrameLayout frame = monitorMixFrame;
        if (frame != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) frame.getLayoutParams();
            if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape, the monitor mix panel starts halfway across the physical screen
                // width, using system display metrics rather than this window's size.
                layoutParams.setMarginStart(Resources.getSystem().getDisplayMetrics().widthPixels / 2);
            } else {
                layoutParams.setMarginStart(0);
            }
            monitorMixFrame.setLayoutParams(layoutParams);
        }
    }

    /**
     * Makes the record-disable overlay cover the top of the page, at full screen width and at the
     * measured height of its container. The measured height is 0 until the container has been laid
     * out once.
     */
    public void layoutRecordDisableButton() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.height = recordDisableContainer.getMeasuredHeight();
        params.width = Resources.getSystem().getDisplayMetrics().widthPixels;
        recordDisableButton.setLayoutParams(params);
    }

    /**
     * Switches the visible controls between the auto level group (position and tone) and the
     * manual group (gain text, filter, limiter, compressor). It also enables the monitor in the
     * host only for auto level.
     */
    public void showAutoLevelMode(boolean autoLevel) {
        if (micGainTextContainer != null) {
            micGainTextContainer.setVisibility(autoLevel ? View.GONE : View.VISIBLE);
        }
        if (micPositionContainer != null) {
            micPositionContainer.setVisibility(autoLevel ? View.VISIBLE : View.GONE);
        }
        if (toneContainer != null) {
            toneContainer.setVisibility(autoLevel ? View.VISIBLE : View.GONE);
        }
        if (sm7bFilterContainer != null) {
            sm7bFilterContainer.setVisibility(autoLevel ? View.GONE : View.VISIBLE);
        }
        if (limiterContainer != null) {
            limiterContainer.setVisibility(autoLevel ? View.GONE : View.VISIBLE);
        }
        if (compressorContainer != null) {
            compressorContainer.setVisibility(autoLevel ? View.GONE : View.VISIBLE);
        }
        // In auto level the gain slider is hidden and its input disabled, because the mode
        // controls the level.
        if (autoLevel) {
            showMonitorIndicator();
            setGainVisible(false);
            gainFragment.setInputDisabled(true);
            ((MainTabsFragment) host).setMonitorEnabled(true);
        } else {
            setGainVisible(true);
            gainFragment.setInputDisabled(false);
            ((MainTabsFragment) host).setMonitorEnabled(false);
        }
    }

    /**
     * The touch panel card needs both the dimming and the metering feature, and an interface id
     * that FirmwareVersion.parseVersion ranks at or above "0.1.0".
     */
    public final void updateTouchPanelVisibility() {
        if (deviceController.hasFeature(AppServices.Feature.DIMMING)
                && deviceController.hasFeature(AppServices.Feature.METERING)) {
            if (FirmwareVersion.parseVersion(deviceController.getInterfaceId()) >= FirmwareVersion.parseVersion("0.1.0")) {
                touchPanelContainer.setVisibility(View.VISIBLE);
            } else {
                touchPanelContainer.setVisibility(View.GONE);
            }
        } else {
            touchPanelContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves the recording view only when it is showing and no recording is running. It then falls
     * through to showNoDeviceState, which may show the recording view again or the no-device view.
     */
    public void hideRecordingView() {
        RelativeLayout recordingView = this.recordingViewRoot;
        if (recordingView != null && recordingView.getVisibility() == View.VISIBLE
                && !((MainTabsFragment) host).isRecordingActive()) {
            this.recordingViewRoot.setVisibility(View.GONE);
            showNoDeviceState();
        }
    }

    /**
     * Clears the reference even when the dialog is already closed, so isEqualizerDialogShowing
     * returns false until showEqualizerDialog runs again.
     */
    public void dismissEqualizerDialog() {
        if (isEqualizerDialogShowing()) {
            equalizerDialog.dismiss();
        }
        equalizerDialog = null;
    }

    /**
     * Rebuilds the curve through the middle top of each band's seek bar thumb and repaints it.
     */
    public final void redrawEqPath() {
        // Removing and adding the curve view again makes it the last child of the container, so it
        // is drawn over the seek bars.
        eqPathContainer.removeView(this.eqPathView);
        for (int i = 0; i < 5; i++) {
            VerticalSeekBar[] seekBars = this.eqSeekBars;
            if (seekBars[i] != null) {
                // x is the horizontal centre of the bar and y is the bar's current thumb
                // coordinate from getYCoordinates.
                this.eqPathView.xPoints[i] = seekBars[i].getX() + this.eqSeekBars[i].getWidth() / 2;
                this.eqPathView.yPoints[i] = this.eqSeekBars[i].getYCoordinates();
            }
        }
        this.eqPathView.invalidate();
        eqPathContainer.addView(this.eqPathView);
    }

    /**
     * Asks the device to re-send or reset its equalizer. The reset button passes true, then reads
     * back the values 200 ms later.
     */
    public final void setUpdating(boolean reset) {
        deviceController.device.refreshEq(reset);
    }

    /**
     * Shows or removes the toolbar back arrow, but only when the activity is attached and its
     * record fragment has tab 0 selected. Otherwise it changes nothing.
     */
    public final void setBackNavigation(boolean show) {
        MotivActivity activity = (MotivActivity) getActivity();
        // activity.recordFragment and activity.toolbar are read straight from the activity, so the
        // activity must have created them before this runs.
        if (activity != null && isAdded() && activity.recordFragment.getSelectedTabPosition() == 0) {
            Toolbar toolbar = activity.toolbar;
            if (toolbar != null) {
                if (show) {
                    toolbar.setNavigationIcon(R.drawable.ic_back);
                    activity.toolbar.setNavigationContentDescription(
                            activity.resources.getString(R.string.txt_back_button));
                    int color = activity.context.getColor(R.color.color_app_branded);
                    PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
                    Drawable navigationIcon = activity.toolbar.getNavigationIcon();
                    // setNavigationIcon has just set a drawable, so the icon is expected here and
                    // is tinted with the brand colour.
                    Objects.requireNonNull(navigationIcon);
                    navigationIcon.setColorFilter(filter);
                    activity.toolbar.setNavigationOnClickListener(new ActivityActionClickListener(activity, 1));
                } else {
                    toolbar.setNavigationIcon(null);
                }
            }
        }
    }

    /**
     * Enables or greys out the five auto level buttons together, at half alpha when disabled. The
     * same call is used both for the one-second press debounce and for the device lock.
     */
    public final void setAutoLevelButtonsEnabled(boolean enabled) {
        micPosNearButton.setEnabled(enabled);
        micPosFarButton.setEnabled(enabled);
        toneDarkerButton.setEnabled(enabled);
        toneNeutralButton.setEnabled(enabled);
        toneBrighterButton.setEnabled(enabled);
        // Alpha 0.5 marks a disabled button and 1.0 an enabled one.
        float alpha = enabled ? 1.0F : 0.5F;
        micPosNearButton.setAlpha(alpha);
        micPosFarButton.setAlpha(alpha);
        toneDarkerButton.setAlpha(alpha);
        toneNeutralButton.setAlpha(alpha);
        toneBrighterButton.setAlpha(alpha);
    }

    /**
     * Same pattern for the four filter radio buttons, used by pauseMicRefresh and by the lock
     * handler.
     */
    public final void setSm7bButtonsEnabled(boolean enabled) {
        sm7bFlatButton.setEnabled(enabled);
        sm7b75Minus6dbButton.setEnabled(enabled);
        sm7b75Plus3dbButton.setEnabled(enabled);
        sm7bPlus3dbButton.setEnabled(enabled);
        float alpha = enabled ? 1.0F : 0.5F;
        sm7bFlatButton.setAlpha(alpha);
        sm7b75Minus6dbButton.setAlpha(alpha);
        sm7b75Plus3dbButton.setAlpha(alpha);
        sm7bPlus3dbButton.setAlpha(alpha);
    }

    /**
     * Leaves preview mode and undoes its visible changes. onStop calls it, and it returns at once
     * when context was never set.
     */
    public void releaseDeviceState() {
        Context appContext = this.context;
        if (appContext == null) {
            return;
        }
        // The analytics preference defaults to true, so preview-mode analytics is cleared unless
        // the user turned it off.
        boolean sendAnalytics = PreferenceHelper.getPreferences(appContext).getBoolean("prefsCheckboxSendAnalytics", true);
        androidx.appcompat.app.AlertDialog dialog = this.previewModeDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.previewModeDialog = null;
        }
        if (sendAnalytics) {
            Analytics.setPreviewMode(this.context, false);
        }
        DeviceController controller = this.deviceController;
        // Only when the controller really is in preview mode are the device restored, the preview
        // left and the layout shifted back.
        if (controller != null && controller.isPreviewMode()) {
            AudioDeviceManager manager = AudioDeviceManager.INSTANCE;
            // A non-USB device in the manager is restored before the preview is left.
            if (!manager.device.isUsb()) {
                manager.restoreDevice();
            }
            this.deviceController.exitPreviewMode();
            setMonitorContainerVisible(false);
            // Moves the monitor mix panel up by the height of the preview banner. The banner is
            // hidden just below.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) monitorMixFrame.getLayoutParams();
            layoutParams.topMargin = (int) (layoutParams.topMargin
                    - getResources().getDimension(R.dimen.demo_mode_preview_container_height));
            monitorMixFrame.setLayoutParams(layoutParams);
        }
        LinearLayout previewContainer = this.previewModeContainer;
        if (previewContainer != null) {
            previewContainer.setVisibility(View.GONE);
        }
        // The header and the host's tabs are made usable again whether or not preview mode was
        // active.
        deviceHeaderFragment.hidden = false;
        ((MainTabsFragment) host).setTabsDisabled(false);
    }

    /**
     * Builds the page only when bundle is null and getActivity() is available. Otherwise only
     * super.onActivityCreated runs.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        if (bundle == null && getActivity() != null) {
            // deviceController and deviceCallbacks are created only here. The methods below that
            // use them assume this branch ran.
            if (getActivity() != null && getActivity().getApplication() != null) {
                MotivApplication application = (MotivApplication) getActivity().getApplication();
                deviceCallbacks = new DeviceCallbacks();
                UiThreadDelegate callbackAdapter = new UiThreadDelegate(getActivity(), deviceCallbacks);
                // Device events reach DeviceCallbacks through UiThreadDelegate, so the callbacks
                // below are written as if they run on the UI thread.
                deviceController = new DeviceController(application.deviceBridge, callbackAdapter);
            }
            // context and resources are set from the activity before any view lookup, because the
            // CustomSwitch wrappers and the label arrays need them.
            context = getActivity();
            this.resources = getActivity().getResources();
            View root = this.rootView;
            deviceHeaderImage = (ImageView) root.findViewById(R.id.device_header_image);
            deviceHeaderImageSmall = (ImageView) root.findViewById(R.id.device_header_image_small);
            deviceHeaderContainer = (RelativeLayout) root.findViewById(R.id.device_header_container);
            previewModeTitle = (TextView) root.findViewById(R.id.preview_mode_title);
            gainMonitorCard = (CardView) root.findViewById(R.id.card_view_gain_monitor);
            touchPanelCard = (CardView) root.findViewById(R.id.card_view_touch_panel);
            micSettingsCard = (CardView) root.findViewById(R.id.card_view_mic_settings);
            previewModeDescription = (TextView) root.findViewById(R.id.preview_mode_description);
            micGainTextContainer = (LinearLayout) this.rootView.findViewById(R.id.mic_gain_text_container);
            dbDataText = (TextView) this.rootView.findViewById(R.id.txt_dbdata);
            unitText = (TextView) this.rootView.findViewById(R.id.txt_unit);
            micGainText = (TextView) this.rootView.findViewById(R.id.txt_mic_gain);
            gainFrame = (FrameLayout) root.findViewById(R.id.fl_gain);
            meterFrame = (FrameLayout) root.findViewById(R.id.fl_meter);
            monitorContainer = (RelativeLayout) root.findViewById(R.id.monitor_container);
            monitorMixFrame = (FrameLayout) root.findViewById(R.id.fl_monitor_mix);
            equalizerSummary = (CustomEqualizerView) root.findViewById(R.id.view_equalizer_summary);
            equalizerText = (TextView) root.findViewById(R.id.txt_equalizer);
            micGainBoostText = (TextView) root.findViewById(R.id.txt_mic_gain_boost);
            compressorText = (TextView) root.findViewById(R.id.txt_compressor);
            compressorValueText = (TextView) root.findViewById(R.id.txt_compressor_invisible);
            hpfText = (TextView) root.findViewById(R.id.txt_hpf);
            hpfValueText = (TextView) root.findViewById(R.id.txt_hpf_invisible);
            limiterText = (TextView) root.findViewById(R.id.txt_limiter);
            stereoSwapText = (TextView) root.findViewById(R.id.txt_stereo_swap);
            micPositionText = (TextView) root.findViewById(R.id.txt_mic_position);
            toneText = (TextView) root.findViewById(R.id.txt_tone);
            rootLayout = (RelativeLayout) root.findViewById(R.id.rl_root);
            scrollView = (ScrollView) root.findViewById(R.id.scrollview);
            modeContainer = (RelativeLayout) root.findViewById(R.id.rl_mode);
            micGainBoostContainer = (RelativeLayout) root.findViewById(R.id.rl_advance_settings_mic_gain_boost);
            stereoSettingsContainer = (RelativeLayout) root.findViewById(R.id.stereoSettings);
            stereoFrame = (FrameLayout) root.findViewById(R.id.frameStereo);
            hpfContainer = (RelativeLayout) root.findViewById(R.id.relativeLayout_Hpf);
            compressorSeekBar = (CustomSeekBarWithIntervals) root.findViewById(R.id.seekbar_compress);
            limiterContainer = (RelativeLayout) root.findViewById(R.id.rl_advance_settings_limiter);
            // Each switch is wrapped in a CustomSwitch whose setCheckedSilently is used by the
            // device callbacks to show a device value without reporting it back as a user change.
            limiterSwitch = new CustomSwitch(context, (SwitchCompat) root.findViewById(R.id.sc_limiter));
            micBoostSwitch = new CustomSwitch(context, (SwitchCompat) root.findViewById(R.id.sc_mic_boost));
            stereoSwapSwitch = new CustomSwitch(context, (SwitchCompat) root.findViewById(R.id.switchStereoSwap));
            hpfSeekBar = (CustomSeekBarWithIntervals) root.findViewById(R.id.seekbar_hpf);
            micSettingsSection = (RelativeLayout) root.findViewById(R.id.relativeLayout_mic_settings);
            micSettingsView = (RelativeLayout) root.findViewById(R.id.mic_settings);
            recordDisableContainer = (RelativeLayout) root.findViewById(R.id.record_disable_container);
            recordDisableButton = (Button) root.findViewById(R.id.button_record_disable);
            presetContainer = (RelativeLayout) root.findViewById(R.id.rl_preset);
            presetSaveButton = (Button) root.findViewById(R.id.preset_save);
            micPropertiesDisableButton = (Button) root.findViewById(R.id.button_mic_properties_disable);
            presetNameText = (TextView) root.findViewById(R.id.txt_preset_name);
            presetArrow = (ImageView) root.findViewById(R.id.image_arrow);
            sm7bFilterContainer = (LinearLayout) root.findViewById(R.id.sm7b_filter_container);
            sm7bFilterGroup = (RadioGroup) root.findViewById(R.id.sm7b_filter_group);
            sm7bFlatButton = (RadioButton) root.findViewById(R.id.sm7b_flat);
            sm7b75Minus6dbButton = (RadioButton) root.findViewById(R.id.sm7b_75_minus_6db);
            sm7bPlus3dbButton = (RadioButton) root.findViewById(R.id.sm7b_plus_3db);
            sm7b75Plus3dbButton = (RadioButton) root.findViewById(R.id.sm7b_75_plus_3db);
            sm7bEqLabel = (TextView) root.findViewById(R.id.txt_sm7b_eq_label);
            sm7bEqValue = (TextView) root.findViewById(R.id.txt_sm7b_eq_value);
            micPositionContainer = (RelativeLayout) root.findViewById(R.id.mic_position_container);
            micPosNearButton = (Button) root.findViewById(R.id.mic_pos_near);
            micPosFarButton = (Button) root.findViewById(R.id.mic_pos_far);
            micPositionImage = (ImageView) root.findViewById(R.id.iv_mic_position);
            toneContainer = (RelativeLayout) root.findViewById(R.id.tone_container);
            toneDarkerButton = (Button) root.findViewById(R.id.tone_darker);
            toneNeutralButton = (Button) root.findViewById(R.id.tone_neutral);
            toneBrighterButton = (Button) root.findViewById(R.id.tone_brighter);
            equalizerContainer = (RelativeLayout) root.findViewById(R.id.rl_equalizer_container);
            compressorContainer = (RelativeLayout) root.findViewById(R.id.rl_advance_settings_compresser);
            modeTabContainer = (FrameLayout) root.findViewById(R.id.mode_tab_layout_container);
            modeTabs = (TabLayout) root.findViewById(R.id.setting_mode_tabs);
            modeTabDisableView = (ImageView) root.findViewById(R.id.mode_tab_disable_view);
            // The tab listener is attached before any tab is selected in code, so selectModeTab
            // later triggers tabSelectedListener.
            modeTabs.addOnTabSelectedListener(tabSelectedListener);
            touchPanelContainer = (LinearLayout) root.findViewById(R.id.touch_panel_container);
            dimmingSwitch = new CustomSwitch(context, (SwitchCompat) root.findViewById(R.id.sc_dimming));
            this.audioMeterSwitch = new CustomSwitch(context, (SwitchCompat) root.findViewById(R.id.sc_audio_meter));
            this.previewModeContainer = (LinearLayout) root.findViewById(R.id.preview_mode_container);
            touchPanelTitle = (TextView) root.findViewById(R.id.touch_panel_title);
            audioMeterText = (TextView) root.findViewById(R.id.txt_audio_meter);
            dimmingText = (TextView) root.findViewById(R.id.txt_dimming);
            recordingViewRoot = (RelativeLayout) root.findViewById(R.id.recording_view_root);
            recordingMicText = (TextView) root.findViewById(R.id.recording_view_txt_mic);
            recordingMeterFrame = (FrameLayout) root.findViewById(R.id.recording_view_fl_meter);
            recordingMicGainText = (TextView) root.findViewById(R.id.recording_view_txt_mic_gain);
            recordingDbDataText = (TextView) root.findViewById(R.id.recording_view_txt_dbdata);
            recordingUnitText = (TextView) root.findViewById(R.id.recording_view_txt_unit);
            recordingGainCard = (CardView) root.findViewById(R.id.record_view_card_view_gain_container);
            // The click listeners are small classes that keep a reference to this fragment and
            // call back into it. Their names are the only hint to what each one calls.
            monitorContainer.setOnClickListener(new ToggleClickListener(this));
            modeTabDisableView.setOnClickListener(new NoOpClickListener(this));
            sm7bFlatButton.setOnClickListener(new EqOffClickListener(this));
            sm7b75Minus6dbButton.setOnClickListener(new EqHpClickListener(this));
            sm7bPlus3dbButton.setOnClickListener(new EqPresenceClickListener(this));
            sm7b75Plus3dbButton.setOnClickListener(new EqHpPresenceClickListener(this));
            micPosNearButton.setOnClickListener(new ModeZeroClickListener(this));
            micPosFarButton.setOnClickListener(new ModeOneClickListener(this));
            toneDarkerButton.setOnClickListener(new Option0ClickListener(this));
            toneNeutralButton.setOnClickListener(new Option1ClickListener(this));
            toneBrighterButton.setOnClickListener(new Option2ClickListener(this));
            // The compressor starts with the limiter labels. onDspBooted calls
            // updateCompressorIntervals, which may switch them to the mono labels for other
            // devices.
            String[] compressorLabels = this.resources.getStringArray(R.array.ary_compressor_limiter_str);
            compressorSeekBar.setIntervalText(compressorLabels);
            compressorSeekBar.setIntervals(compressorLabels.length);
            // The first argument to setMode is 0 for the compressor bar and 1 for the HPF bar.
            // Each listener turns a chosen interval into a device command.
            compressorSeekBar.setMode(0, new CompressorIntervalListener());
            String[] hpfLabels = this.resources.getStringArray(R.array.ary_hpf_str);
            hpfSeekBar.setIntervalText(hpfLabels);
            hpfSeekBar.setMode(1, new HpfIntervalListener());
            // Three HPF intervals. Each index is read as AppServices.HpfFrequency.values()[index] in
            // HpfIntervalListener.
            hpfSeekBar.setIntervals(3);
            // deviceController already exists here, so the MVi-only boost row is hidden or shown
            // before the device state is read.
            updateBoostVisibility();
            equalizerContainer.setOnClickListener(this);
            hpfContainer.setOnClickListener(this);
            presetContainer.setOnClickListener(this);
            presetSaveButton.setOnClickListener(this);
            limiterSwitch.setOnCheckedChangeListener(this);
            limiterSwitch.setOnClickListener(this);
            micBoostSwitch.setOnCheckedChangeListener(this);
            stereoSwapSwitch.setOnCheckedChangeListener(this);
            dimmingSwitch.setOnCheckedChangeListener(this);
            this.audioMeterSwitch.setOnCheckedChangeListener(this);
            (gainFragment = new MicGainFragment()).gainViews.add(this);
            recordingGainFragment = new MicGainFragment();
            (meterFragment = new MeterFragment()).setTransparent(true);
            (recordingMeterFragment = new MeterFragment()).setTransparent(true);
            // The recording meter starts with mono channel labels until onStereoModeChanged
            // reports the real stereo mode.
            recordingMeterFragment.setChannelLabels(AppServices.StereoMode.MONO);
            (modeFragment = new ModeFragment()).host = this;
            (deviceHeaderFragment = new DeviceFragment()).listener = this;
            this.stereoFragment = new MicStereoFragment();
            monitorMixFragment = new MonitorMixFragment();
            // All eight child fragments are placed in one transaction on the child fragment
            // manager, so they share this fragment's lifecycle.
            FragmentManager fragmentManager = getChildFragmentManager();
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fl_gain, gainFragment);
            transaction.replace(R.id.fl_meter, meterFragment);
            transaction.replace(R.id.fl_mode, modeFragment);
            transaction.replace(R.id.fragment_device, deviceHeaderFragment);
            transaction.replace(R.id.frameStereo, this.stereoFragment);
            transaction.replace(R.id.fl_monitor_mix, monitorMixFragment);
            transaction.replace(R.id.recording_view_fl_meter, recordingMeterFragment);
            transaction.replace(R.id.record_view_fl_gain, recordingGainFragment);
            // commit runs asynchronously, so the child fragments' views do not exist yet. That is
            // why applyTheme and the later callbacks null-check the children's views.
            transaction.commit();
            // The theme is applied once here with the current night-mode flag. currentMode is
            // still 0, so the mic position image is left alone.
            applyTheme(MediaStoreUtils.isNightMode(getActivity()));
            // The stereo fragment's listeners are attached after the commit. onStereoModeChanged
            // and onStereoWidthChanged detach them briefly.
            MicStereoFragment stereo = this.stereoFragment;
            stereo.modeChangeListener = this;
            stereo.modeHost = this;
            monitorMixFragment.listener = this;
            modeFragment.host = this;
            View view = getView();
            if (view != null) {
                // The state refresh is posted to the view's queue so that it runs after the
                // current layout pass.
                view.post(new RefreshStateRunnable(this));
            }
            // The demo-mode view is built inside rootLayout and reports preview choices through
            // previewListener.
            DemoModeController noDevice = new DemoModeController(context, rootLayout);
            noDeviceView = noDevice;
            noDevice.previewListener = this;
            noDevice.inflateDemoMode();
            // Four listeners are added to a HashSet, so the order in which they are notified is
            // not fixed.
            LockController controller = lockController = new LockController();
            controller.listeners.add(new EmptyLockListener());
            lockController.listeners.add(new RecordingLockListener());
            lockController.listeners.add(new HeaderLockListener());
            lockController.listeners.add(new LockOverlayListener());
            (headsetMonitor = HeadsetMonitor.instance).register(context);
            int currentOrientation = this.resources.getConfiguration().orientation;
            orientation = currentOrientation;
            // The layouts default to portrait, so only a non-portrait start needs the meter and
            // monitor mix adjustments.
            if (currentOrientation != Configuration.ORIENTATION_PORTRAIT) {
                updateMeterLayout(currentOrientation);
                updateMonitorMixMargin(orientation);
            }
        }
        super.onActivityCreated(bundle);
    }

    /**
     * Maps a seek bar back to its band number 1 to 5 by comparing view ids with the dialog's bars.
     * It returns -1 for a bar that is not one of them, and callers skip that case.
     */
    public final int getBandNumber(VerticalSeekBar bar) {
        int id = bar.getId();
        for (int i = 0; i < 5; i++) {
            if (eqSeekBars[i].getId() == id) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Reads the product name from the shared AudioDeviceManager device, which must be non-null
     * when this is called.
     */
    public final String getProductName() {
        return AudioDeviceManager.INSTANCE.device.getProductName();
    }

    /**
     * Returns the host's activity flag. The HPF and compressor bars use it to decide whether a tap
     * on an interval is accepted.
     */
    public boolean isPresetLocked() {
        return ((MainTabsFragment) host).isActivityFlagSet();
    }

    /**
     * Clears every status icon that describes the device state (stereo swap, HPF, boost, EQ,
     * transport and playback indicators) on both headers, and reports lock as unsupported.
     */
    public final void hideIndicators() {
        ((MainTabsFragment) host).setTransportVisible(false);
        DeviceFragment header = this.deviceHeaderFragment;
        if (header != null) {
            header.stereoSwapIcon.setVisibility(View.GONE);
        }
        ((MainTabsFragment) host).setWaveformVisible(false);
        setHpfIndicatorVisible(false);
        RecordingFragment recording = ((MainTabsFragment) host).playbackFragment;
        if (recording != null) {
            DeviceFragment recordingHeader = recording.deviceFragment;
            if (recordingHeader != null) {
                recordingHeader.setGain20dbVisible(false);
            }
        }
        setEqIndicatorVisible(false);
        ((MainTabsFragment) host).setPlaybackProgressVisible(false);
        DeviceFragment currentHeader = this.deviceHeaderFragment;
        if (currentHeader != null) {
            currentHeader.setGain20dbVisible(false);
        }
        // setSupported(false) skips the pending-support path and tells every lock listener right
        // away, which hides the lock icons and overlays.
        lockController.setSupported(false);
    }

    /**
     * Reverses showNoDeviceState. settingsShown is set first so that meter levels start flowing to
     * the main meter.
     */
    public final void hideNoDeviceState() {
        settingsShown = true;
        RelativeLayout recordingView = this.recordingViewRoot;
        if (recordingView != null) {
            recordingView.setVisibility(View.GONE);
        }
        DemoModeController noDevice = this.noDeviceView;
        // The settings views are restored only when the demo-mode view exists, meaning
        // onActivityCreated has run.
        if (noDevice != null) {
            noDevice.rootView.setVisibility(View.GONE);
            dbDataText.setVisibility(View.VISIBLE);
            modeTabs.setVisibility(View.VISIBLE);
            micGainText.setVisibility(View.VISIBLE);
            unitText.setVisibility(View.VISIBLE);
            deviceHeaderFragment.rootView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            meterFragment.rootView.setVisibility(View.VISIBLE);
            gainFragment.view.setVisibility(View.VISIBLE);
            scrollView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }

    /**
     * Only inflates the layout and creates the handler. Every binding waits for onActivityCreated,
     * which reads rootView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        rootView = inflater.inflate(R.layout.fragment_advance_settings, group, false);
        // The handler is bound to the looper of the calling thread, the main thread for fragment
        // callbacks. All delayed re-enables and preset applies are posted here.
        handler = new Handler(Looper.myLooper());
        return rootView;
    }

    /**
     * Hides the preset and mic settings sections and the monitor indicator when there is no device
     * to control. Lock listeners are re-notified first so the overlays match the current lock
     * state.
     */
    public void hideDeviceControls() {
        LockController controller = lockController;
        if (controller != null) {
            controller.notifyListeners();
        }
        presetContainer.setVisibility(View.GONE);
        micSettingsSection.setVisibility(View.GONE);
        presetContainer.setVisibility(View.GONE);
        hideMonitorIndicator();
    }

    /**
     * Removes this from the gain fragment's listeners, and its device listener from the device
     * bridge, which onActivityCreated added.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MicGainFragment gain = gainFragment;
        if (gain != null && gain.gainViews.contains(this)) {
            gain.gainViews.remove(this);
        }
        // The app-wide device bridge outlives this screen.
        if (deviceController != null) {
            deviceController.service.removeListener(deviceController.dspListener);
        }
    }

    /**
     * Hides the monitor icon on the header, the monitor mix panel and the host's playback
     * controls.
     */
    public final void hideMonitorIndicator() {
        DeviceFragment header = this.deviceHeaderFragment;
        if (header != null) {
            header.setMonitorVisible(false);
        }
        setMonitorContainerVisible(false);
        ((MainTabsFragment) host).setPlaybackControlsVisible(false);
    }

    /**
     * True only when a dialog exists and is on screen. Many methods use it to guard access to the
     * dialog's views.
     */
    public final boolean isEqualizerDialogShowing() {
        Dialog dialog = this.equalizerDialog;
        return dialog != null && dialog.isShowing();
    }

    /**
     * Called by the monitor mix fragment when the user moves its slider. The level is logged and
     * then sent as it is.
     */
    @Override
    public void onMixChanged(int level) {
        Analytics.instance.logMonitorMix(level);
        deviceController.device.setMonitorMix(level);
    }

    /**
     * Stores the chosen position and sends the auto level mode for it with the current tone. For
     * example, position 1 with tone 2 sends AUTO_LEVEL_MODES[1][2] = 7.
     */
    public void selectMode(int position) {
        micPosition = position;
        int mode = AUTO_LEVEL_MODES[position][tone];
        setAutoLevelButtonsEnabled(false);
        // The buttons stay disabled until the device confirms the mode in onDspModeChanged, or for
        // at most 1000 ms.
        handler.postDelayed(enableAutoLevelButtonsRunnable, 1000L);
        deviceController.device.setMode(mode);
    }

    /**
     * GainView callback that shows or hides the dB value and unit on both the settings page and
     * the recording view.
     */
    @Override
    public void setEnabledState(boolean visible) {
        if (dbDataText != null) {
            dbDataText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (unitText != null) {
            unitText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (recordingDbDataText != null) {
            recordingDbDataText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (recordingUnitText != null) {
            recordingUnitText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only user drags update the dialog here. The gain reaches the device and eqGains through
     * other paths, so values set by updateEqBand do not come back as changes.
     */
    public void onBandProgressChanged(VerticalSeekBar bar, int progress, boolean fromUser) {
        if (fromUser) {
            redrawEqPath();
            // Progress p shows p*2-8 dB: 0 gives -8.0, 4 gives 0.0 and 8 gives 8.0, in 2 dB steps.
            String text = LocaleUtils.formatLocalized("%.1f", progress * 2 - 8)
                    + resources.getString(R.string.txt_abbreviation_decibel_label);
            int band = getBandNumber(bar);
            // getBandNumber returns -1 for a bar that is not in the dialog, so such a bar updates
            // no text.
            if (band > 0) {
                eqValueTexts[band - 1].setText(text);
            }
        }
    }

    /**
     * Flips the local lock flag and sends the new state. The page's controls change only when the
     * device reports the lock back through onLockChanged.
     */
    @Override
    public void onLockClicked() {
        boolean lock = locked ^= true;
        AppServices.Switch2 state = lock ? AppServices.Switch2.ON : AppServices.Switch2.OFF;
        deviceController.device.setLock(state);
    }

    /**
     * Forwards a stereo mode chosen in the stereo fragment. The UI follows when the device reports
     * the mode back.
     */
    public void setChannelMode(AppServices.StereoMode mode) {
        deviceController.device.setStereoMode(mode);
    }

    /**
     * Removes this from the headset monitor's listeners, which onResume adds.
     */
    @Override
    public void onPause() {
        HeadsetMonitor monitor = this.headsetMonitor;
        if (monitor.listeners.contains(this)) {
            monitor.listeners.remove(this);
        }
        super.onPause();
    }

    /**
     * Forwards a stereo width chosen in the stereo fragment, with the same report-back pattern as
     * setChannelMode.
     */
    public void setMicProfile(AppServices.StereoWidth width) {
        deviceController.device.setStereoWidth(width);
    }

    /**
     * Hides toolbar actions that belong to other tabs while this page is shown, then re-notifies
     * lock listeners so the lock icon matches.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu == null) {
            return;
        }
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_select).setVisible(false);
        menu.findItem(R.id.action_sort).setVisible(false);
        menu.findItem(R.id.action_delete_all).setVisible(false);
        menu.findItem(R.id.action_recording_done).setVisible(false);
        // lockController is null until onActivityCreated, and the menu can be prepared before
        // that.
        LockController controller = lockController;
        if (controller != null) {
            controller.notifyListeners();
        }
    }

    /**
     * Lock listeners are re-notified on every call. The view is switched only while no device is
     * connected.
     */
    public void updateRecordingState(boolean visible) {
        LockController controller = lockController;
        if (controller != null) {
            controller.notifyListeners();
        }
        // With a device connected, the settings stay in place and visible is ignored.
        if (!DeviceModels.isDeviceConnected()) {
            if (visible) {
                showNoDeviceState();
            } else {
                hideNoDeviceState();
            }
        }
    }

    /**
     * GainView callback that marks the start and end of a user gain change, which onGainChanged
     * uses to ignore stale device reports.
     */
    @Override
    public void setMuted(boolean changing) {
        this.gainChanging = changing;
    }

    /**
     * Resume work. An equalizer dialog closed in onStop is reopened, the device view is refreshed
     * unless recording, and a preset chosen in PresetsActivity is applied.
     */
    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (view != null) {
            // Label refresh and mic label update are posted so that they run after the view is
            // laid out again.
            view.post(new RefreshLabelsRunnable(this));
        }
        updateBoostVisibility();
        // Reopens the equalizer dialog that onStop closed.
        if (reopenEqualizer) {
            showEqualizerDialog();
            reopenEqualizer = false;
        }
        // The device view is not rebuilt while a recording is running, to keep the recording view
        // in place.
        if (!((MainTabsFragment) host).isRecordingActive()) {
            refreshDevice();
        }
        // Runs once after returning from the presets screen. A lock active on return discards the
        // choice instead of applying it.
        if (presetsOpened) {
            presetsOpened = false;
            // With the controls locked, the stored choice is cleared rather than applied.
            if (!lockController.locked) {
                SharedPreferences preferences = PreferenceHelper.getPreferences(context);
                String presetPath = preferences.getString("Applied Preset", "No Applied Preset");
                boolean presetApplied = preferences.getBoolean("Is Applied Preset", false);
                // A preset is applied only when a path is stored, the applied flag is set and the
                // file still exists on disk.
                if (!presetPath.equals("No Applied Preset") && presetApplied && new File(presetPath).exists()) {
                    String json = MediaFileUtils.readFileText(presetPath);
                    Preset preset;
                    // An empty file gives a default Preset instead of a parse.
                    if (!"".equals(json)) {
                        preset = new Gson().fromJson(json, Preset.class);
                        preset.sortKey = new File(presetPath).getName();
                    } else {
                        preset = new Preset();
                    }
                    // The preset's sampleRate field holds the mode number. Storing it in
                    // appliedMode first means the device's echo of this mode is not logged as a
                    // mode change in onDspModeChanged.
                    int mode = appliedMode = preset.sampleRate;
                    deviceController.device.setMode(mode);
                    // The mode is sent first, and the rest of the preset is applied 1000 ms later
                    // by ApplyPresetRunnable.
                    handler.postDelayed(new ApplyPresetRunnable(this, preset), 1000L);
                }
            } else {
                // Clears the stored choice so that a later resume does not apply it.
                clearAppliedPreset();
            }
        }
        // The listener registration is added on each resume and removed in onPause. Adding and removing
        // stay paired.
        headsetMonitor.listeners.add(this);
        // Posted to the root view's queue so it runs after the pending layout.
        rootView.post(new MicLabelRunnable(this));
    }

    /**
     * Configures the whole page for the connected device, or for the preview device when preview
     * is true. It then loads the device's current state into it.
     */
    public final void setupForDevice(boolean preview) {
        DeviceController controller = this.deviceController;
        if (controller != null) {
            int vendorId = controller.getVendorId();
            int productId = this.deviceController.getProductId();
            int headerImage;
            // The header image is chosen by the first match in this order. Any device that matches
            // none of the checks gets the last image.
            if (DeviceModels.isMvi(vendorId, productId)) {
                headerImage = R.drawable.device_header_mvi;
            } else if (DeviceModels.isMv5(vendorId, productId)) {
                headerImage = R.drawable.device_header_mv5;
            } else if (vendorId == 5357 && productId == 4098) {
                // USB vendor and product id of the MV51
                headerImage = R.drawable.device_header_mv51;
            } else if (CollectionChecks.isMv88Device(vendorId, productId)) {
                headerImage = R.drawable.device_header_mv88plus;
            } else {
                headerImage = R.drawable.device_header_mv7;
            }
            if (deviceHeaderImage != null) {
                deviceHeaderImage.setImageResource(headerImage);
            }
            if (deviceHeaderImageSmall != null) {
                deviceHeaderImageSmall.setImageResource(headerImage);
            }
        }
        // The no-device view is removed and the settings section shown before the per-feature
        // visibility below is decided.
        hideNoDeviceState();
        showMicSettingsPanel();
        // hideIndicators clears all status icons and the lock support. The icons come back from
        // the callbacks that requestDeviceState triggers at the end.
        hideIndicators();
        // The stored vendor and product ids decide which channel options the mode fragment offers.
        if (this.deviceController.hasFeature(AppServices.Feature.MODE)) {
            modeFragment.updateChannelVisibility(this.deviceController.getVendorId(), this.deviceController.getProductId());
        }
        if (this.deviceController.hasFeature(AppServices.Feature.BOOST)) {
            micGainBoostContainer.setVisibility(View.VISIBLE);
        } else {
            micGainBoostContainer.setVisibility(View.GONE);
        }
        if (this.deviceController.hasFeature(AppServices.Feature.STEREO_MODE)) {
            stereoFrame.setVisibility(View.VISIBLE);
        } else {
            stereoFrame.setVisibility(View.GONE);
            stereoSettingsContainer.setVisibility(View.GONE);
        }
        if (this.deviceController.hasFeature(AppServices.Feature.HPF)) {
            hpfContainer.setVisibility(View.VISIBLE);
        } else {
            setHpfIndicatorVisible(false);
            ((MainTabsFragment) this.host).setWaveformVisible(false);
            hpfContainer.setVisibility(View.GONE);
        }
        if (this.deviceController.hasFeature(AppServices.Feature.MONITOR_MIX)) {
            showMonitorIndicator();
        } else {
            hideMonitorIndicator();
        }
        int vendorId = this.deviceController.getVendorId();
        int productId = this.deviceController.getProductId();
        // With the mode feature, devices that CollectionChecks.isMv7Device matches use the two
        // mode tabs and all others use the mode fragment.
        if (this.deviceController.hasFeature(AppServices.Feature.MODE)) {
            if (CollectionChecks.isMv7Device(vendorId, productId)) {
                modeTabContainer.setVisibility(View.VISIBLE);
                modeContainer.setVisibility(View.GONE);
            } else {
                modeContainer.setVisibility(View.VISIBLE);
                modeTabContainer.setVisibility(View.GONE);
            }
        } else {
            modeContainer.setVisibility(View.GONE);
        }
        updateTouchPanelVisibility();
        // For isMv7Device matches, the gain, limiter, compressor, position and tone rows are left
        // to showAutoLevelMode, which onDspModeChanged calls once the mode is known.
        if (!CollectionChecks.isMv7Device(vendorId, productId)) {
            setGainVisible(true);
            if (this.deviceController.hasFeature(AppServices.Feature.LIMITER)) {
                limiterContainer.setVisibility(View.VISIBLE);
            } else {
                limiterContainer.setVisibility(View.GONE);
            }
            if (this.deviceController.hasFeature(AppServices.Feature.COMPRESSOR)) {
                compressorContainer.setVisibility(View.VISIBLE);
            } else {
                compressorContainer.setVisibility(View.GONE);
            }
            if (micGainTextContainer != null) {
                micGainTextContainer.setVisibility(View.VISIBLE);
            }
            micPositionContainer.setVisibility(View.GONE);
            toneContainer.setVisibility(View.GONE);
            sm7bFilterContainer.setVisibility(View.GONE);
        }
        if (this.deviceController.hasFeature(AppServices.Feature.EQ)) {
            equalizerContainer.setVisibility(View.VISIBLE);
        } else {
            equalizerContainer.setVisibility(View.GONE);
        }
        // Lock support is announced here. LockController holds it back until the first lock state
        // is received.
        lockController.setSupported(this.deviceController.hasFeature(AppServices.Feature.LOCK));
        MainTabsFragment pager = (MainTabsFragment) this.host;
        // Lets the host update its activity tab for whichever page of its pager is current.
        pager.notifyActivityTab(pager.viewPager.getCurrentItem());
        String title;
        // In preview, the stored micName is shown together with the product name. Otherwise the
        // product name becomes the new micName.
        if (preview) {
            title = MediaStoreUtils.formatDeviceName(context, micName, getProductName());
        } else {
            title = getProductName();
            micName = title;
        }
        deviceHeaderFragment.setMicName(title);
        if (recordingMicText != null) {
            recordingMicText.setText(micName);
        }
        modeFragment.updateChannelVisibility(this.deviceController.getVendorId(), this.deviceController.getProductId());
        // Gains are zeroed so that the summary starts flat. requestDeviceState refills them from
        // the controller through onEqBandChanged.
        for (int i = 0; i < 5; i++) {
            eqGains[i] = 0.0F;
        }
        updateEqualizerSummary();
        // Must run after the visibility setup, because the callbacks it triggers show or hide
        // icons and rows that the code above has just reset.
        requestDeviceState();
        // The back arrow is shown only in preview mode.
        setBackNavigation(preview);
    }

    /**
     * GainView callback that shows the gain value text on both the settings page and the recording
     * view.
     */
    @Override
    public void showDisplayValue(String text) {
        if (dbDataText != null) {
            dbDataText.setText(text);
        }
        if (recordingDbDataText != null) {
            recordingDbDataText.setText(text);
        }
    }

    /**
     * Replays the controller's current values through the same DeviceCallbacks methods that handle
     * live device reports, one per supported feature. A feature the device lacks leaves its views
     * untouched.
     */
    public final void requestDeviceState() {
        DeviceController controller = deviceController;
        if (controller.hasFeature(AppServices.Feature.MODE)) {
            // In onDspModeChanged, the mode reported here is compared with currentMode, which
            // onConnected and onDisconnected reset to 0.
            this.deviceCallbacks.onDspModeChanged(controller.getMode());
        }
        if (controller.hasFeature(AppServices.Feature.BOOST)) {
            this.deviceCallbacks.onBoostLevelChanged(controller.getBoost());
        }
        if (controller.hasFeature(AppServices.Feature.LIMITER)) {
            this.deviceCallbacks.onLimiterChanged(controller.getLimiter());
        }
        if (controller.hasFeature(AppServices.Feature.COMPRESSOR)) {
            // The return value of getCompressorState is discarded here. The compressor callback
            // below reads the controller's cached mode instead.
            controller.device.getCompressorState();
            this.deviceCallbacks.onCompressorModeChanged(controller.getCompressor());
        }
        if (controller.hasFeature(AppServices.Feature.EQ)) {
            // Bands are numbered 1 to 5 here, matching updateEqBand's band minus 1 indexing.
            for (int band = 1; band <= 5; band++) {
                this.deviceCallbacks.onEqBandChanged(band, controller.getEqGain(band));
            }
        }
        if (controller.hasFeature(AppServices.Feature.STEREO_MODE)) {
            this.deviceCallbacks.onStereoModeChanged(controller.getStereoMode());
        }
        if (controller.hasFeature(AppServices.Feature.STEREO_SWAP)) {
            this.deviceCallbacks.onStereoSwapChanged(controller.getStereoSwap());
        }
        if (controller.hasFeature(AppServices.Feature.STEREO_WIDTH)) {
            this.deviceCallbacks.onStereoWidthChanged(controller.getStereoWidth());
        }
        if (controller.hasFeature(AppServices.Feature.HPF)) {
            this.deviceCallbacks.onHpfFrequencyChanged(controller.getHpf());
        }
        if (controller.hasFeature(AppServices.Feature.MONITOR_MIX)) {
            this.deviceCallbacks.onMonitorMixChanged(controller.getMonitorMix());
        }
        if (controller.hasFeature(AppServices.Feature.GAIN)) {
            this.deviceCallbacks.onGainChanged(controller.device.getGain());
        }
        // The version, ALC, bass tamer and de-esser getters are called without using their results
        // here, and no callback is invoked for them.
        if (controller.hasFeature(AppServices.Feature.FW_VERSION)) {
            controller.getFirmwareVersion();
        }
        if (controller.hasFeature(AppServices.Feature.DSP_VERSION)) {
            controller.getDspVersion();
        }
        if (controller.hasFeature(AppServices.Feature.INTERFACE_ID)) {
            this.deviceCallbacks.onInterfaceIdChanged(controller.getInterfaceId());
        }
        if (controller.hasFeature(AppServices.Feature.LOCK)) {
            this.deviceCallbacks.onLockChanged(controller.device.getLock());
        }
        if (controller.hasFeature(AppServices.Feature.SM7_EQ)) {
            this.deviceCallbacks.onSm7EqChanged(controller.getSm7Eq());
        }
        if (controller.hasFeature(AppServices.Feature.ALC)) {
            controller.device.getAlc();
        }
        if (controller.hasFeature(AppServices.Feature.BASS_TAMER)) {
            controller.device.getBassTamer();
        }
        if (controller.hasFeature(AppServices.Feature.DEESSER)) {
            controller.device.getDeesser();
        }
        if (controller.hasFeature(AppServices.Feature.DIMMING)) {
            this.deviceCallbacks.onDimmingChanged(controller.device.getDimming());
        }
        if (controller.hasFeature(AppServices.Feature.METERING)) {
            this.deviceCallbacks.onMeteringChanged(controller.device.getMetering());
        }
    }

    /**
     * Headset monitor callback for a switch to the built-in mic. The name comes from the USB
     * device when one is set, otherwise from the built-in device name.
     */
    @Override
    public void onBuiltInMic() {
        AudioDevice device = AudioDeviceManager.INSTANCE.device;
        // getContext() must be non-null here. The built-in name is read from resources.
        micName = device != null && device.isUsb() ? device.getProductName()
                : MediaStoreUtils.getBuiltInDeviceName(getContext().getResources());
        DeviceFragment header;
        // In preview mode, the header shows the new mic name. Otherwise the recording view may be
        // closed, as hideRecordingView decides.
        if (deviceController.isPreviewMode() && (header = this.deviceHeaderFragment) != null) {
            header.setMicName(MediaStoreUtils.formatDeviceName(context, micName, getProductName()));
        } else {
            hideRecordingView();
        }
        if (recordingMicText != null) {
            recordingMicText.setText(micName);
        }
    }

    /**
     * Overwrites the stored preset path with an empty string and the applied flag with false.
     * onResume then sees no preset to apply.
     */
    public final void clearAppliedPreset() {
        SharedPreferences.Editor editor = PreferenceHelper.getPreferences(context).edit();
        editor.putString("Applied Preset", "");
        editor.putBoolean("Is Applied Preset", false);
        editor.apply();
    }

    /**
     * Leaves preview mode and closes the equalizer dialog when the page stops, remembering to
     * reopen the dialog on resume.
     */
    @Override
    public void onStop() {
        super.onStop();
        releaseDeviceState();
        if (isEqualizerDialogShowing()) {
            dismissEqualizerDialog();
            // Set after dismissing, because dismissEqualizerDialog leaves the dialog no longer
            // showing.
            reopenEqualizer = true;
        }
        // The lock state must be reported again after the page returns before the connect dialog
        // is considered done.
        lockStateKnown = false;
    }

    /**
     * Selects a mode tab without triggering the listener twice. It then shows the matching control
     * group in both cases.
     */
    public final void selectModeTab(int position) {
        // Selecting an already selected tab would not call onTabSelected, so the control group is
        // set directly below in every case.
        if (modeTabs.getSelectedTabPosition() != position) {
            modeTabs.getTabAt(position).select();
        }
        showAutoLevelMode(position == 0);
    }

    /**
     * GainView callback that records the gain the user asked for, so onGainChanged can tell when
     * the device has caught up.
     */
    @Override
    public void setGainValue(float gain) {
        this.pendingGain = gain;
    }

    /**
     * The mic position image is set only for auto level modes (currentMode above 1), where
     * micPosition is 0 or 1. Everything else is guarded by resources being set in onActivityCreated.
     */
    public void applyTheme(boolean darkTheme) {
        if (currentMode > 1) {
            micPositionImage.setImageResource(MIC_POSITION_IMAGES[micPosition]);
        }
        // resources is set only in onActivityCreated, so a call before that does nothing beyond
        // the mic position image.
        if (resources != null) {
            int brandColor = context.getColor(R.color.color_app_branded);
            int primaryTextColor = context.getColor(R.color.color_text_primary);
            int secondaryTextColor = context.getColor(R.color.color_text_secondary);
            int invertedTextColor = context.getColor(R.color.color_text_primary_invert);
            int cardColor = context.getColor(R.color.color_card_background_color);
            int backgroundColor = context.getColor(R.color.color_motiv_app_bg);
            // The preview banner inverts the theme: a brand-coloured background with inverted text
            // colour.
            if (previewModeContainer != null) {
                previewModeContainer.setBackgroundColor(brandColor);
                this.previewModeTitle.setTextColor(invertedTextColor);
                previewModeDescription.setTextColor(invertedTextColor);
            }
            if (rootLayout != null) {
                rootLayout.setBackgroundColor(backgroundColor);
            }
            if (scrollView != null) {
                scrollView.setBackgroundColor(backgroundColor);
            }
            if (recordingViewRoot != null) {
                recordingViewRoot.setBackgroundColor(backgroundColor);
            }
            if (micGainText != null) {
                micGainText.setTextColor(primaryTextColor);
            }
            if (dbDataText != null) {
                dbDataText.setTextColor(brandColor);
            }
            if (unitText != null) {
                unitText.setTextColor(brandColor);
            }
            if (recordingMicGainText != null) {
                recordingMicGainText.setTextColor(primaryTextColor);
            }
            if (recordingDbDataText != null) {
                recordingDbDataText.setTextColor(brandColor);
            }
            if (recordingUnitText != null) {
                recordingUnitText.setTextColor(brandColor);
            }
            // TabLayout extends HorizontalScrollView, so the background is set through the scroll
            // view type and the tab colours through TabLayout.
            HorizontalScrollView tabScrollView = modeTabs;
            if (tabScrollView != null) {
                tabScrollView.setBackgroundColor(context.getColor(R.color.color_tab_background_color));
                TabLayout tabs = modeTabs;
                Objects.requireNonNull(tabs);
                tabs.setTabTextColors(primaryTextColor, brandColor);
                modeTabs.setSelectedTabIndicatorColor(brandColor);
            }
            if (gainMonitorCard != null) {
                gainMonitorCard.setCardBackgroundColor(cardColor);
            }
            if (micSettingsCard != null) {
                micSettingsCard.setCardBackgroundColor(cardColor);
            }
            if (presetNameText != null) {
                presetNameText.setTextColor(primaryTextColor);
            }
            if (presetArrow != null) {
                PorterDuffColorFilter filter = new PorterDuffColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
                presetArrow.setColorFilter(filter);
            }
            if (presetSaveButton != null) {
                presetSaveButton.setTextColor(invertedTextColor);
                presetSaveButton.setBackground(getResources().getDrawable(R.drawable.button_preset_save_background, null));
            }
            // Child fragments tint their own views, because their view fields belong to them.
            if (deviceHeaderFragment != null) {
                deviceHeaderFragment.tintIcons();
            }
            // The demo view's colours are set through its own context, which is null until it is
            // built.
            DemoModeController noDevice = this.noDeviceView;
            if (noDevice != null) {
                Context viewContext = noDevice.context;
                if (viewContext != null) {
                    ScrollView noDeviceScroll = noDevice.scrollView;
                    if (noDeviceScroll != null) {
                        noDeviceScroll.setBackgroundColor(viewContext.getColor(R.color.color_demo_mode_view_bg));
                    } else {
                        noDevice.mainLayout.setBackgroundColor(viewContext.getColor(R.color.color_demo_mode_view_bg));
                    }
                    DemoModeController.MicPagerAdapter adapter = noDevice.adapter;
                    // darkTheme chooses which set of mic images the demo pager shows, and
                    // notifyDataSetChanged redraws the pages with the new set.
                    adapter.imageIds = darkTheme ? noDevice.micImages : noDevice.micPreviewImages;
                    adapter.notifyDataSetChanged();
                }
            }
            if (monitorMixFragment != null) {
                monitorMixFragment.applyColors(this.context);
            }
            ModeFragment mode = this.modeFragment;
            if (mode != null) {
                TextView modeLabel = mode.titleView;
                if (modeLabel != null) {
                    modeLabel.setTextColor(context.getColor(R.color.color_text_secondary));
                }
                if (mode.vocalButton != null) {
                    mode.vocalButton.setButtonDrawable(R.drawable.mode_vocal_selector);
                }
                if (mode.singButton != null) {
                    mode.singButton.setButtonDrawable(R.drawable.mode_sing_selector);
                }
                if (mode.flatButton != null) {
                    mode.flatButton.setButtonDrawable(R.drawable.mode_flat_selector);
                }
                if (mode.acousticButton != null) {
                    mode.acousticButton.setButtonDrawable(R.drawable.mode_acoustic_selector);
                }
                if (mode.bandButton != null) {
                    mode.bandButton.setButtonDrawable(R.drawable.mode_band_selector);
                }
            }
            // The stereo fragment's page dots, header, width icons and width view are tinted
            // through its fields. getActivity() must be non-null here.
            MicStereoFragment stereo = this.stereoFragment;
            if (stereo != null) {
                // Every dot except the current page gets the unselected drawable. The current
                // page's dot is then set to the selected drawable below.
                for (int i = 0; i < stereo.dotCount; i++) {
                    Context stereoContext = stereo.getActivity();
                    Drawable drawable = stereoContext.getDrawable(R.drawable.dots_unselected);
                    if (drawable != null) {
                        ImageView[] dots = stereo.dots;
                        if (dots != null && i != stereo.currentPage) {
                            dots[i].setImageDrawable(drawable);
                        }
                    }
                }
                ImageView[] dots = stereo.dots;
                if (dots != null) {
                    int selected = stereo.currentPage;
                    if (dots[selected] != null) {
                        dots[selected].setImageDrawable(stereo.getActivity().getDrawable(R.drawable.dots_selected));
                    }
                }
                TextView stereoTitle = stereo.headerText;
                if (stereoTitle != null) {
                    stereoTitle.setTextColor(stereo.getActivity().getColor(R.color.color_text_secondary));
                }
                // The loop runs to modeIcons.length but indexes drawableCache, so both arrays must
                // be at least that long.
                MicStereoFragment.StereoPagerAdapter widthIcons = stereo.adapter;
                if (widthIcons != null) {
                    int iconColor = widthIcons.context.getColor(R.color.color_app_branded);
                    PorterDuffColorFilter filter = new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    for (int i = 0; i < widthIcons.modeIcons.length; i++) {
                        widthIcons.drawableCache[i].setColorFilter(filter);
                    }
                }
                // Each paint of the width view gets its theme colour, and invalidate redraws the
                // view with them.
                StereoWidthView widthView = stereo.stereoWidthView;
                if (widthView != null) {
                    Paint outerArcPaint = widthView.outArcPaint;
                    outerArcPaint.setColor(widthView.context.getColor(R.color.color_stereo_width_out_arc_color));
                    widthView.arcPaint.setColor(widthView.context.getColor(R.color.color_app_branded));
                    widthView.handlePaint.setColor(widthView.context.getColor(R.color.color_text_primary));
                    widthView.textPaint.setColor(widthView.context.getColor(R.color.color_text_primary));
                    widthView.invalidate();
                }
            }
            if (gainFragment != null) {
                gainFragment.applyTheme(this.context);
            }
            if (recordingGainFragment != null) {
                recordingGainFragment.applyTheme(this.context);
            }
            if (equalizerSummary != null) {
                equalizerSummary.setTheme(this.context);
            }
            if (sm7bEqLabel != null) {
                sm7bEqLabel.setTextColor(secondaryTextColor);
            }
            if (sm7bEqValue != null) {
                sm7bEqValue.setTextColor(secondaryTextColor);
            }
            // The filter radio buttons get their drawables again so that state-list resources
            // resolve against the current theme.
            if (sm7bFlatButton != null) {
                sm7bFlatButton.setButtonDrawable(R.drawable.btn_sm7b_flat);
            }
            if (sm7b75Minus6dbButton != null) {
                sm7b75Minus6dbButton.setButtonDrawable(R.drawable.btn_sm7b_75_minus_6db);
            }
            if (sm7bPlus3dbButton != null) {
                sm7bPlus3dbButton.setButtonDrawable(R.drawable.btn_sm7b_plus_3db);
            }
            if (sm7b75Plus3dbButton != null) {
                sm7b75Plus3dbButton.setButtonDrawable(R.drawable.btn_sm7b_75_plus_3db);
            }
            if (limiterText != null) {
                limiterText.setTextColor(secondaryTextColor);
            }
            // CustomSwitch is a SwitchCompat, so the thumb and track tints are set on the wrapper
            // itself. The same pattern repeats for the other switches below.
            SwitchCompat limiterCompat = limiterSwitch;
            if (limiterCompat != null) {
                limiterCompat.setThumbTintList(resources.getColorStateList(R.color.switch_color_state_list, null));
                limiterSwitch.setTrackTintList(resources.getColorStateList(R.color.switch_track_color_state_list, null));
            }
            if (compressorText != null) {
                compressorText.setTextColor(secondaryTextColor);
            }
            if (compressorSeekBar != null) {
                compressorSeekBar.setTheme(this.context);
            }
            if (micGainBoostText != null) {
                micGainBoostText.setTextColor(secondaryTextColor);
            }
            SwitchCompat boostCompat = micBoostSwitch;
            if (boostCompat != null) {
                boostCompat.setThumbTintList(resources.getColorStateList(R.color.switch_color_state_list, null));
                micBoostSwitch.setTrackTintList(resources.getColorStateList(R.color.switch_track_color_state_list, null));
            }
            if (hpfText != null) {
                hpfText.setTextColor(secondaryTextColor);
            }
            if (hpfSeekBar != null) {
                hpfSeekBar.setTheme(this.context);
            }
            if (equalizerText != null) {
                equalizerText.setTextColor(secondaryTextColor);
            }
            if (stereoSwapText != null) {
                stereoSwapText.setTextColor(secondaryTextColor);
            }
            SwitchCompat swapCompat = stereoSwapSwitch;
            if (swapCompat != null) {
                swapCompat.setThumbTintList(resources.getColorStateList(R.color.switch_color_state_list, null));
                stereoSwapSwitch.setTrackTintList(
                        resources.getColorStateList(R.color.switch_track_color_state_list, null));
            }
            if (micPositionText != null) {
                micPositionText.setTextColor(secondaryTextColor);
            }
            // The position and tone buttons use left, middle and right rounded backgrounds, so
            // each pair of buttons reads as one segmented control.
            if (micPosNearButton != null) {
                micPosNearButton.setTextColor(
                        resources.getColorStateList(R.color.tab_button_text_color_state_list, null));
                micPosNearButton.setBackground(resources.getDrawable(R.drawable.button_left_round_selector, null));
            }
            if (micPosFarButton != null) {
                micPosFarButton.setTextColor(
                        resources.getColorStateList(R.color.tab_button_text_color_state_list, null));
                micPosFarButton.setBackground(resources.getDrawable(R.drawable.button_right_round_selector, null));
            }
            if (toneText != null) {
                toneText.setTextColor(secondaryTextColor);
            }
            if (toneDarkerButton != null) {
                toneDarkerButton.setTextColor(
                        resources.getColorStateList(R.color.tab_button_text_color_state_list, null));
                toneDarkerButton.setBackground(resources.getDrawable(R.drawable.button_left_round_selector, null));
            }
            if (toneNeutralButton != null) {
                toneNeutralButton.setTextColor(
                        resources.getColorStateList(R.color.tab_button_text_color_state_list, null));
                toneNeutralButton.setBackground(resources.getDrawable(R.drawable.btn_color_selector, null));
            }
            if (toneBrighterButton != null) {
                toneBrighterButton.setTextColor(
                        resources.getColorStateList(R.color.tab_button_text_color_state_list, null));
                toneBrighterButton.setBackground(resources.getDrawable(R.drawable.button_right_round_selector, null));
            }
            if (touchPanelCard != null) {
                touchPanelCard.setCardBackgroundColor(cardColor);
            }
            if (touchPanelTitle != null) {
                touchPanelTitle.setTextColor(primaryTextColor);
            }
            if (audioMeterText != null) {
                audioMeterText.setTextColor(secondaryTextColor);
            }
            SwitchCompat meterCompat = this.audioMeterSwitch;
            if (meterCompat != null) {
                meterCompat.setThumbTintList(resources.getColorStateList(R.color.switch_color_state_list, null));
                this.audioMeterSwitch.setTrackTintList(
                        resources.getColorStateList(R.color.switch_track_color_state_list, null));
            }
            if (dimmingText != null) {
                dimmingText.setTextColor(secondaryTextColor);
            }
            SwitchCompat dimmingCompat = this.dimmingSwitch;
            if (dimmingCompat != null) {
                dimmingCompat.setThumbTintList(resources.getColorStateList(R.color.switch_color_state_list, null));
                this.dimmingSwitch.setTrackTintList(
                        resources.getColorStateList(R.color.switch_track_color_state_list, null));
            }
            if (recordingGainCard != null) {
                recordingGainCard.setCardBackgroundColor(cardColor);
            }
        }
    }

    /**
     * Headset monitor callback for an external mic. Nothing changes when the shared device is
     * null.
     */
    @Override
    public void onExternalMic() {
        AudioDevice device = AudioDeviceManager.INSTANCE.device;
        if (device != null) {
            if (!deviceController.isPreviewMode()) {
                // Outside preview, the external mic label replaces the name only when the current
                // device is built in. The recording view may then close.
                if (device.isBuiltIn()) {
                    micName = context.getResources().getString(R.string.txt_external_mic_label);
                }
                hideRecordingView();
            } else {
                // In preview, the external mic label always replaces the name, and the header
                // shows it with the product name.
                String name = micName = context.getResources().getString(R.string.txt_external_mic_label);
                DeviceFragment header = this.deviceHeaderFragment;
                if (header != null) {
                    header.setMicName(MediaStoreUtils.formatDeviceName(context, name, getProductName()));
                }
            }
            if (recordingMicText != null) {
                recordingMicText.setText(micName);
            }
        }
    }

    /**
     * Turns the five gains into bar levels for the summary view. A higher gain gives a smaller
     * level.
     */
    public final void updateEqualizerSummary() {
        int[] levels = new int[5];
        for (int i = 0; i < 5; i++) {
            // Level = 5 - (int)(gain / 2). So 0 dB gives 5, +8 dB gives 1 and -8 dB gives 9. A
            // gain of +3 dB gives (int)1.5 = 1, so level 4.
            levels[i] = 5 - (int) (eqGains[i] / 2.0F);
        }
        CustomEqualizerView view = equalizerSummary;
        // Copies into the view's own array, so later changes to levels do not reach it, and then
        // repaints.
        System.arraycopy(levels, 0, view.barLevels, 0, 5);
        view.invalidate();
    }

    /**
     * Opens the monitor mix panel from the header's monitor icon.
     */
    @Override
    public void onMonitorClicked() {
        // After 200 ms, the panel's slider gets an accessibility focus event so that a screen
        // reader lands on it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SeekBar seekBar = monitorMixFragment.slider;
                if (seekBar != null) {
                    seekBar.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }
        }, 200L);
        setMonitorContainerVisible(true);
    }

    /**
     * Shows the page for when no device is connected. During a recording it shows the recording
     * view instead, if that exists.
     */
    public final void showNoDeviceState() {
        // Cleared first, so that onLevels stops feeding the main meter in either branch.
        settingsShown = false;
        // During a recording the method returns here, leaving the demo view and the settings views
        // as they are.
        if (((MainTabsFragment) this.host).isRecordingActive()) {
            if (recordingViewRoot != null) {
                recordingViewRoot.setVisibility(View.VISIBLE);
                return;
            }
        }
        DemoModeController noDevice = this.noDeviceView;
        if (noDevice == null) {
            return;
        }
        noDevice.rootView.setVisibility(View.VISIBLE);
        noDevice.refresh();
        // The header is hidden from accessibility services while the demo view covers it.
        deviceHeaderFragment.rootView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        meterFragment.rootView.setVisibility(View.GONE);
        gainFragment.view.setVisibility(View.GONE);
        dbDataText.setVisibility(View.GONE);
        modeTabs.setVisibility(View.GONE);
        micGainText.setVisibility(View.GONE);
        unitText.setVisibility(View.GONE);
        MainTabsFragment pager = (MainTabsFragment) this.host;
        pager.notifyActivityTab(pager.viewPager.getCurrentItem());
        // There is no lock without a device, so the lock icons and overlays are removed.
        lockController.setSupported(false);
        // Preview can be chosen from the demo view only when no recording is running.
        this.noDeviceView.setPreviewEnabled(!((MainTabsFragment) this.host).isRecordingActive());
        // The settings under the demo view are hidden from accessibility services together with
        // their children.
        scrollView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    /**
     * Builds and shows a new equalizer dialog each time it is called. It replaces the band views
     * stored in the fields, fills their labels, and sets their values through BandLabelRunnable
     * once each bar is laid out.
     */
    public final void showEqualizerDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this.context);
        View view = View.inflate(getActivity(), R.layout.dialog_equalizer, null);
        RelativeLayout titleLayout = (RelativeLayout) view.findViewById(R.id.relativeLayoutTitle);
        view.setBackgroundColor(context.getColor(R.color.color_motiv_app_bg));
        titleLayout.setBackgroundColor(this.context.getColor(R.color.color_tool_bar_bg));
        builder.setView(view);
        builder.setCancelable(true);
        (this.equalizerDialog = builder.create()).setCanceledOnTouchOutside(false);
        this.equalizerDialog.show();
        // New arrays are created for every dialog, so earlier arrays point at views of a dismissed
        // dialog.
        eqSeekBars = new VerticalSeekBar[5];
        eqValueTexts = new TextView[5];
        eqFrequencyTexts = new TextView[5];
        this.eqDialogTitle = (TextView) view.findViewById(R.id.dialogEqualizerTitle);
        defaultEqText = (TextView) view.findViewById(R.id.textViewDefaultEqualizer);
        eqPathContainer = (RelativeLayout) view.findViewById(R.id.relativeLayoutDrawPath);
        // The curve view is created here but added to the container only by redrawEqPath.
        this.eqPathView = new EqualizerCurveView(this.context);
        int[] seekBarIds = {R.id.seekBar_equalizer_band1, R.id.seekBar_equalizer_band2,
                R.id.seekBar_equalizer_band3, R.id.seekBar_equalizer_band4, R.id.seekBar_equalizer_band5};
        int[] valueTextIds = {R.id.textViewEqualizerBand1, R.id.textViewEqualizerBand2,
                R.id.textViewEqualizerBand3, R.id.textViewEqualizerBand4, R.id.textViewEqualizerBand5};
        int[] frequencyTextIds = {R.id.txt_equalizer_freq_band1, R.id.txt_equalizer_freq_band2,
                R.id.txt_equalizer_freq_band3, R.id.txt_equalizer_freq_band4, R.id.txt_equalizer_freq_band5};
        Button doneButton = (Button) view.findViewById(R.id.btn_dialog_done);
        (eqResetButton = (Button) view.findViewById(R.id.btn_dialog_reset)).setOnClickListener(this);
        doneButton.setOnClickListener(this);
        for (int i = 0; i < 5; i++) {
            eqValueTexts[i] = (TextView) view.findViewById(valueTextIds[i]);
            eqValueTexts[i].setTextColor(this.context.getColor(R.color.color_app_branded));
            eqFrequencyTexts[i] = (TextView) view.findViewById(frequencyTextIds[i]);
            eqFrequencyTexts[i].setTextColor(this.context.getColor(R.color.color_text_secondary));
            eqSeekBars[i] = (VerticalSeekBar) view.findViewById(seekBarIds[i]);
            VerticalSeekBar bar = eqSeekBars[i];
            // The fragment listens to every bar, and onBandProgressChanged finds the band by view
            // id.
            bar.listener = this;
            // The band labels depend on isMv88PlusConnected, while the frequency texts below
            // depend on the controller's ids through isMv88Device.
            boolean mv88Plus = DeviceModels.isMv88PlusConnected();
            if (i == 0) {
                bar.label = bar.getResources().getString(mv88Plus
                        ? R.string.txt_equalizer_band_1_100 : R.string.txt_equalizer_band_1_200);
            } else if (i == 1) {
                bar.label = bar.getResources().getString(mv88Plus
                        ? R.string.txt_equalizer_band_2_250 : R.string.txt_equalizer_band_2_350);
            } else if (i == 2) {
                bar.label = bar.getResources().getString(mv88Plus
                        ? R.string.txt_equalizer_band_3_1k : R.string.txt_equalizer_band_3_1_5k);
            } else if (i == 3) {
                bar.label = bar.getResources().getString(mv88Plus
                        ? R.string.txt_equalizer_band_4_4k : R.string.txt_equalizer_band_4_6k);
            } else if (i == 4) {
                bar.label = bar.getResources().getString(R.string.txt_equalizer_band_5);
            }
            eqSeekBars[i].setTheme(this.context);
            // Posted so that each bar has its size before its value and label are set.
            eqSeekBars[i].post(new BandLabelRunnable(this, i));
        }
        this.eqDialogTitle.setTextColor(this.context.getColor(R.color.color_text_primary));
        defaultEqText.setTextColor(this.context.getColor(R.color.color_text_secondary));
        doneButton.setTextColor(this.context.getColor(R.color.color_app_branded));
        eqResetButton.setTextColor(this.context.getColor(R.color.color_app_branded));
        // Frequencies below 1000 Hz are shown as whole numbers, and the rest in kHz with a "k"
        // suffix.
        int[] frequencies = CollectionChecks.isMv88Device(this.deviceController.getVendorId(),
                this.deviceController.getProductId()) ? EQ_FREQUENCIES_MV88PLUS : EQ_FREQUENCIES_DEFAULT;
        for (int i = 0; i < 5; i++) {
            int frequency = frequencies[i];
            String text;
            // For example, 350 becomes "350".
            if (frequency < 1000) {
                text = LocaleUtils.formatLocalized("%.0f", frequency);
            } else {
                float kilohertz = frequency / 1000.0F;
                double value = kilohertz;
                // Whole kHz values drop the decimal, so 4000 becomes "4k" and 1500 becomes "1.5k".
                text = Math.floor(value) == value
                        ? LocaleUtils.formatLocalized("%.0fk", kilohertz) : LocaleUtils.formatLocalized("%.1fk", kilohertz);
            }
            eqFrequencyTexts[i].setText(text);
        }
        // The back key updates the summary and clears the reference. Returning false lets the
        // dialog handle the key too, and as a cancelable dialog it closes.
        this.equalizerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    updateEqualizerSummary();
                    equalizerDialog = null;
                }
                return false;
            }
        });
    }

    /**
     * Shows or hides the EQ icon on the settings header. It is a no-op before the header exists.
     */
    public void setEqIndicatorVisible(boolean visible) {
        DeviceFragment header = this.deviceHeaderFragment;
        if (header != null) {
            if (visible) {
                header.eqIcon.setVisibility(View.VISIBLE);
            } else {
                header.eqIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends a switch change by the user to the device, and logs most of them. Device callbacks use
     * setCheckedSilently, so they do not come back through here.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (button.getId()) {
            case R.id.sc_audio_meter: {
                AppServices.Switch2 state = checked ? AppServices.Switch2.ON : AppServices.Switch2.OFF;
                deviceController.device.setMetering(state);
                Analytics.instance.logMeteringChanged(checked);
                break;
            }
            case R.id.sc_dimming: {
                AppServices.Switch2 state = checked ? AppServices.Switch2.ON : AppServices.Switch2.OFF;
                deviceController.device.setDimming(state);
                Analytics.instance.logDimmingChanged(checked);
                break;
            }
            case R.id.sc_limiter: {
                limiterSwitch.isPressed();
                AppServices.Switch2 state = checked ? AppServices.Switch2.ON : AppServices.Switch2.OFF;
                deviceController.device.setLimiter(state);
                Analytics.instance.logLimiterChanged(checked);
                break;
            }
            // The boost switch sends either 20 dB or 0 dB boost and is the only switch here that
            // logs no analytics.
            case R.id.sc_mic_boost: {
                if (checked) {
                    deviceController.device.setBoost(AppServices.BoostLevel.BOOST_20DB);
                    break;
                }
                deviceController.device.setBoost(AppServices.BoostLevel.BOOST_0DB);
                break;
            }
            case R.id.switchStereoSwap: {
                AppServices.Switch2 state = checked ? AppServices.Switch2.ON : AppServices.Switch2.OFF;
                deviceController.device.setStereoSwap(state);
                Analytics.instance.logStereoSwapChanged(checked);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles the equalizer dialog buttons and the rows of the page that open dialogs or the
     * presets screen.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The summary is refreshed from eqGains before the dialog is dismissed.
            case R.id.btn_dialog_done:
                updateEqualizerSummary();
                dismissEqualizerDialog();
                break;
            // The reset is sent first. ResetEqualizerRunnable runs 200 ms later.
            case R.id.btn_dialog_reset: {
                setUpdating(true);
                handler.postDelayed(new ResetEqualizerRunnable(this), 200L);
                break;
            }
            // Collects the device's current settings into a Preset, serializes it to JSON and
            // opens the save dialog with that text.
            case R.id.preset_save: {
                String productName = getProductName();
                Gson gson = new Gson();
                Preset preset = new Preset();
                preset.name = productName;
                MicGainFragment gain = gainFragment;
                // The gain is taken from the slider position converted back to a gain value,
                // rather than from the device.
                preset.volume = gain.progressToGain(gain.seekBar.getProgress());
                preset.monitorMix = deviceController.getMonitorMix();
                preset.sampleRate = deviceController.getMode();
                DeviceInterface device = deviceController.device;
                preset.modeName = device.getInputName(device.getMode());
                preset.stereoMode = deviceController.getStereoMode();
                preset.stereoWidth = deviceController.getStereoWidth();
                preset.limiter = deviceController.getLimiter();
                preset.compressorMode = deviceController.getCompressor();
                preset.hpfFrequency = deviceController.getHpf();
                preset.stereoSwap = deviceController.getStereoSwap();
                // The preset refers to the fragment's eqGains array, but it is serialized two
                // lines below, so the JSON holds the values of that moment.
                preset.eqGains = eqGains;
                preset.boostLevel = deviceController.getBoost();
                preset.eqMode = deviceController.getSm7Eq();
                preset.firmwareVersion = deviceController.getFirmwareVersion();
                preset.dspVersion = deviceController.getDspVersion();
                // The dialog gets the JSON text. savePresetDialog is kept so that onDisconnected
                // can close its sub-dialogs.
                String json = gson.toJson(preset);
                PresetManager dialog = new PresetManager(getContext());
                savePresetDialog = dialog;
                dialog.content = json;
                int vendorId = deviceController.getVendorId();
                int productId = deviceController.getProductId();
                int mode = deviceController.getMode();
                // The flag is true only for isMvi devices in mode 6 or 7, the same modes that
                // disable manual mode selection and boost in onDspModeChanged.
                dialog.showSaveDialog(DeviceModels.isMvi(vendorId, productId) && (mode == 6 || mode == 7));
                break;
            }
            // Opens a fresh equalizer dialog with the current band values.
            case R.id.rl_equalizer_container:
                showEqualizerDialog();
                break;
            // presetsOpened tells onResume to apply the chosen preset when this page resumes.
            case R.id.rl_preset: {
                String productName = getProductName();
                String firmwareVersion = deviceController.getFirmwareVersion();
                String dspVersion = deviceController.getDspVersion();
                presetsOpened = true;
                Context activityContext = getContext();
                Intent intent = new Intent(activityContext, PresetsActivity.class);
                intent.putExtra("micName", productName);
                intent.putExtra("fwVersion", firmwareVersion);
                intent.putExtra("dspVersion", dspVersion);
                activityContext.startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles rotation without the fragment being re-created. It re-lays out the meter, the
     * monitor mix, the equalizer dialog and the recording overlays.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        int newOrientation = configuration.orientation;
        // Layout changes only on a real orientation change, while the other steps run on every
        // configuration change.
        if (this.orientation != newOrientation) {
            this.orientation = newOrientation;
            updateMeterLayout(newOrientation);
            updateMonitorMixMargin(this.orientation);
        }
        // An open equalizer dialog is replaced with a new one, because its curve coordinates come
        // from the old layout.
        Dialog dialog = this.equalizerDialog;
        if (dialog != null && dialog.isShowing()) {
            this.equalizerDialog.dismiss();
            showEqualizerDialog();
        }
        // Lock overlays are re-sized against the new layout.
        lockController.notifyListeners();
        Host currentHost = this.host;
        // True when the host's first tab is selected. It decides whether the recording overlays
        // and the header's recording state are shown.
        boolean firstTabSelected = currentHost != null
                && ((MainTabsFragment) currentHost).tabLayout.getSelectedTabPosition() == 0;
        // During a recording with a device connected, the record-disable overlay is re-sized and
        // shown on the first tab. This happens only when the lock overlay is not already showing.
        if (DeviceModels.isDeviceConnected() && ((MainTabsFragment) this.host).isRecordingActive()
                && micPropertiesDisableButton.getVisibility() != View.VISIBLE) {
            if (recordDisableButton != null) {
                layoutRecordDisableButton();
                recordDisableButton.setVisibility(firstTabSelected ? View.VISIBLE : View.GONE);
            }
            if (modeTabDisableView != null) {
                modeTabDisableView.setVisibility(firstTabSelected ? View.VISIBLE : View.GONE);
            }
        }
        if (((MainTabsFragment) this.host).isRecordingActive()) {
            deviceHeaderFragment.setRecording(firstTabSelected);
        }
        // With no device and no preview, the demo view is refreshed, and preview stays blocked
        // while a recording runs.
        if (!DeviceModels.isDeviceConnected() && !deviceController.isPreviewMode()) {
            noDeviceView.refresh();
            noDeviceView.setPreviewEnabled(!((MainTabsFragment) this.host).isRecordingActive());
        }
    }

    /**
     * Level poller callback. Levels go to the recording meter while the recording view is visible,
     * otherwise to the main meter.
     */
    @Override
    public void onLevels(int channels, float[] levels) {
        RelativeLayout recordingView = this.recordingViewRoot;
        // The recording meter takes priority. The main meter gets nothing while the recording view
        // is shown.
        if (recordingView != null && recordingView.getVisibility() == View.VISIBLE) {
            MeterFragment recordingMeter = recordingMeterFragment;
            if (recordingMeter != null) {
                recordingMeter.onLevels(channels, levels);
            }
        } else if (meterFragment != null) {
            // In preview on a device that isMv88PlusConnected matches, the channel count follows
            // the stereo mode. MS_RAW and LR_STEREO show two equal channels, and any other mode
            // shows one.
            if (deviceController.isPreviewMode() && DeviceModels.isMv88PlusConnected()) {
                switch (deviceController.getStereoMode()) {
                    case MS_RAW:
                    case LR_STEREO:
                        // This writes into the caller's array, copying channel 0 into channel 1.
                        levels[1] = levels[0];
                        channels = 2;
                        break;
                    default:
                        channels = 1;
                        break;
                }
            }
            // Only while the settings are shown, not the no-device view.
            if (settingsShown) {
                meterFragment.onLevels(channels, levels);
            }
        }
    }

    /**
     * Only the MVi shows the boost switch here. setupForDevice and onDspModeChanged change it again
     * later.
     */
    public final void updateBoostVisibility() {
        DeviceController controller = this.deviceController;
        if (controller != null) {
            int vendorId = controller.getVendorId();
            int productId = this.deviceController.getProductId();
            if (micGainBoostContainer != null) {
                if (DeviceModels.isMvi(vendorId, productId)) {
                    micGainBoostContainer.setVisibility(View.VISIBLE);
                } else {
                    micGainBoostContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows or hides the HPF icon on the settings header.
     */
    public void setHpfIndicatorVisible(boolean visible) {
        DeviceFragment header = this.deviceHeaderFragment;
        if (header != null) {
            header.hpfIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows or hides the whole gain fragment frame.
     */
    public void setGainVisible(boolean visible) {
        gainFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the mic settings section. The preset row is also shown when a USB device is connected,
     * but this method never hides it.
     */
    public void showMicSettingsPanel() {
        // AudioDeviceManager.INSTANCE.device must be non-null here.
        if (AudioDeviceManager.INSTANCE.device.isUsb() && DeviceModels.isDeviceConnected()) {
            presetContainer.setVisibility(View.VISIBLE);
        }
        LockController controller = lockController;
        if (controller != null) {
            controller.notifyListeners();
        }
        micSettingsSection.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the monitor icon on the header and the host's playback controls. It does not open the
     * monitor mix panel.
     */
    public final void showMonitorIndicator() {
        DeviceFragment header = this.deviceHeaderFragment;
        if (header != null) {
            header.setMonitorVisible(true);
        }
        ((MainTabsFragment) host).setPlaybackControlsVisible(true);
    }

    /**
     * Shows or hides the monitor mix panel.
     */
    public final void setMonitorContainerVisible(boolean visible) {
        RelativeLayout container = monitorContainer;
        if (container != null) {
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
            // Hide the views behind the monitor mix panel from accessibility services while it is shown
            int importance = visible ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                    : View.IMPORTANT_FOR_ACCESSIBILITY_YES;
            if (previewModeContainer != null) {
                previewModeContainer.setImportantForAccessibility(importance);
            }
            if (modeTabContainer != null) {
                modeTabContainer.setImportantForAccessibility(importance);
            }
            if (scrollView != null) {
                scrollView.setImportantForAccessibility(importance);
            }
            if (meterFrame != null) {
                meterFrame.setImportantForAccessibility(importance);
            }
            if (recordingMeterFrame != null) {
                recordingMeterFrame.setImportantForAccessibility(importance);
            }
            if (deviceHeaderContainer != null) {
                deviceHeaderContainer.setImportantForAccessibility(importance);
            }
        }
    }

    /**
     * The stereo swap row and the swap icons appear only in LR_STEREO. The icons also need the
     * swap to be on, so MS_RAW hides them even with swap on.
     */
    public final void updateStereoSwapVisibility(AppServices.StereoMode mode) {
        boolean stereo = mode == AppServices.StereoMode.LR_STEREO;
        stereoSettingsContainer.setVisibility(stereo ? View.VISIBLE : View.GONE);
        // The host's transport view is shown or hidden with the same rule as the header's swap
        // icon.
        boolean swapped = stereo && deviceController.getStereoSwap() == AppServices.Switch2.ON;
        ((MainTabsFragment) host).setTransportVisible(swapped);
        DeviceFragment header = this.deviceHeaderFragment;
        if (header != null) {
            header.stereoSwapIcon.setVisibility(swapped ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing while isAdded() is false. A connected USB device leaves preview mode and gets the
     * full settings. Preview mode without one gets the preview settings. Otherwise the page falls
     * back to the no-device state.
     */
    public final void refreshDevice() {
        if (!isAdded()) {
            return;
        }
        AudioDevice device = AudioDeviceManager.INSTANCE.device;
        if (device != null && device.isUsb() && DeviceModels.isDeviceConnected()) {
            DeviceController controller = this.deviceController;
            if (controller != null && controller.isPreviewMode()) {
                this.deviceController.exitPreviewMode();
            }
            // Shows the progress dialog at most once while waiting for the first lock state from a
            // device that isMv7Connected matches. It is skipped while
            // AppState.connectDialogSuppressed is set.
            synchronized (this) {
                MotivActivity activity = (MotivActivity) getActivity();
                // connectDialog is cleared elsewhere, by DismissDialogRunnable. Until then it
                // keeps this check from opening a second dialog.
                if (connectDialog == null && DeviceModels.isMv7Connected() && !lockStateKnown) {
                    Objects.requireNonNull(activity);
                    if (!AppState.connectDialogSuppressed) {
                        connectDialog = Dialogs.showProgressDialog(activity, 5000L);
                    }
                }
            }
            // A connected USB device always leaves preview mode before setup, so it gets the
            // non-preview title and no back arrow.
            setupForDevice(false);
        } else {
            DeviceController controller = this.deviceController;
            if (controller != null && controller.isPreviewMode()) {
                // Preview mode without a device is set up like a device, with the preview title
                // and the back arrow.
                setupForDevice(true);
            } else {
                hideDeviceControls();
                showNoDeviceState();
                setBackNavigation(false);
                hideIndicators();
            }
        }
    }

    /**
     * Stores the chosen tone and sends the auto level mode for it with the current position. For
     * example, position 0 with tone 1 sends AUTO_LEVEL_MODES[0][1] = 2.
     */
    public void selectOption(int toneIndex) {
        tone = toneIndex;
        int mode = AUTO_LEVEL_MODES[micPosition][toneIndex];
        setAutoLevelButtonsEnabled(false);
        handler.postDelayed(enableAutoLevelButtonsRunnable, 1000L);
        deviceController.device.setMode(mode);
    }

    /**
     * Moves the meter between two places. In landscape it sits below the device header with opaque
     * meters. In portrait it is aligned to the bottom of the header image with transparent meters.
     */
    public final void updateMeterLayout(int newOrientation) {
        FrameLayout frame = meterFrame;
        if (frame != null) {
            ViewGroup.LayoutParams layoutParams = frame.getLayoutParams();
            // New params are copied from the current ones, so only the rules changed here differ.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutParams);
            // In landscape the header image is hidden, so the header fragment gets a solid
            // background instead.
            if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.removeRule(RelativeLayout.ALIGN_BOTTOM);
                params.addRule(RelativeLayout.BELOW, R.id.fragment_device);
                meterFrame.setLayoutParams(params);
                if (deviceHeaderImage != null) {
                    deviceHeaderImage.setVisibility(View.GONE);
                }
                if (deviceHeaderFragment != null) {
                    deviceHeaderFragment.setDeviceColor(
                            getActivity().getColor(R.color.color_device_header_background));
                }
                if (meterFragment != null) {
                    meterFragment.setTransparent(false);
                }
                if (recordingMeterFragment != null) {
                    recordingMeterFragment.setTransparent(false);
                }
            } else {
                if (deviceHeaderImage != null) {
                    deviceHeaderImage.setVisibility(View.VISIBLE);
                }
                // The BELOW rule from landscape is removed so that it does not conflict with the
                // alignment to the header image.
                params.removeRule(RelativeLayout.BELOW);
                meterFrame.setLayoutParams(params);
                params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.device_header_image);
                if (deviceHeaderFragment != null) {
                    deviceHeaderFragment.setDeviceColor(getActivity().getColor(R.color.color_transparent));
                }
                if (meterFragment != null) {
                    meterFragment.setTransparent(true);
                }
                if (recordingMeterFragment != null) {
                    recordingMeterFragment.setTransparent(true);
                }
            }
            // The recording view's meter gets a different top margin for each orientation.
            // recordingMeterFrame must be non-null once meterFrame is.
            LinearLayout.LayoutParams meterParams = (LinearLayout.LayoutParams) recordingMeterFrame.getLayoutParams();
            if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                meterParams.topMargin = (int) getResources().getDimension(R.dimen.recording_view_metering_top_margin_land);
            } else {
                meterParams.topMargin = (int) getResources().getDimension(R.dimen.recording_view_metering_top_margin_port);
            }
            recordingMeterFrame.setLayoutParams(meterParams);
        }
    }

    /**
     * The EQ icon and the host's playback progress view are shown only when any band gain is not
     * exactly 0.0 dB.
     */
    public final void updateEqIndicator() {
        boolean allFlat = true;
        for (int i = 0; i < 5; i++) {
            if (eqGains[i] != 0.0F) {
                allFlat = false;
                break;
            }
        }
        // For example, gains {0, 0, 2, 0, 0} make visible true, while all zeros make it false.
        boolean visible = !allFlat;
        ((MainTabsFragment) host).setPlaybackProgressVisible(visible);
        setEqIndicatorVisible(visible);
    }

    /**
     * Covers the mic settings with a disable button while the device is locked and lock is
     * supported, and dismisses the connect dialog once the lock state is known.
     */
    public class LockOverlayListener implements LockController.Listener {
        @Override
        public void onSupportChanged(boolean supported) {
            // Support alone is not enough. The controller's last lock state must also be on.
            updateOverlay(supported && lockController.locked);
        }

        @Override
        public void onLockChanged(boolean lock) {
            // A lock only shows the overlay while lock is supported.
            updateOverlay(lock && lockController.supported);
        }

        /**
         * Sizes and shows the overlays over the settings and the mode tabs. During a recording
         * without a lock it shows the record-disable overlay instead.
         */
        public final void updateOverlay(boolean show) {
            if (getActivity() != null) {
                if (scrollView != null) {
                    RelativeLayout.LayoutParams layoutParams =
                            (RelativeLayout.LayoutParams) micPropertiesDisableButton.getLayoutParams();
                    // The overlay takes the measured height of the mic settings view, so it
                    // matches only after that view has been laid out.
                    layoutParams.height = micSettingsView.getMeasuredHeight();
                    micPropertiesDisableButton.setLayoutParams(layoutParams);
                    micPropertiesDisableButton.setVisibility(show ? View.VISIBLE : View.GONE);
                    // The lock overlay replaces the record-disable overlay, so the two are never
                    // both visible.
                    if (show) {
                        modeTabDisableView.setVisibility(View.VISIBLE);
                        recordDisableButton.setVisibility(View.GONE);
                    } else if (DeviceModels.isDeviceConnected() && ((MainTabsFragment) host).isRecordingActive()) {
                        modeTabDisableView.setVisibility(View.VISIBLE);
                        layoutRecordDisableButton();
                        recordDisableButton.setVisibility(View.VISIBLE);
                    } else {
                        modeTabDisableView.setVisibility(View.GONE);
                        recordDisableButton.setVisibility(View.GONE);
                    }
                }
            }
            // The dialog is dismissed through a post to the main looper once a known lock state
            // has arrived.
            synchronized (this) {
                AdvancedSettingsFragment fragment = AdvancedSettingsFragment.this;
                if (fragment.connectDialog != null && fragment.lockStateKnown) {
                    new Handler(Looper.getMainLooper()).post(new DismissDialogRunnable(fragment));
                }
            }
        }
    }

    /**
     * Mirrors lock support and lock state onto the recording screen's header, monitor mix and gain
     * controls.
     */
    public class RecordingLockListener implements LockController.Listener {
        @Override
        public void onSupportChanged(boolean supported) {
            RecordingFragment recording = ((MainTabsFragment) host).playbackFragment;
            if (recording != null) {
                DeviceFragment header = recording.deviceFragment;
                if (header != null) {
                    header.lockIcon.setVisibility(supported ? View.VISIBLE : View.GONE);
                }
                // When lock is not supported, the recording gain controls are unlocked even if a
                // lock was shown before.
                if (!supported) {
                    recording.setGainControlsLocked(false);
                }
            }
        }

        @Override
        public void onLockChanged(boolean lock) {
            RecordingFragment recording = ((MainTabsFragment) host).playbackFragment;
            if (recording != null) {
                DeviceFragment header = recording.deviceFragment;
                if (header != null) {
                    header.setLocked(lock);
                }
                MonitorMixFragment monitorMix = recording.monitorMixFragment;
                if (monitorMix != null) {
                    monitorMix.disableView.setVisibility(lock ? View.VISIBLE : View.GONE);
                }
                // The recording gain controls follow the lock even when the recording header is
                // missing.
                recording.setGainControlsLocked(lock);
            }
        }
    }

    /**
     * Mirrors lock support to the settings header's lock icon, and the lock state to that header
     * and the monitor mix overlay.
     */
    public class HeaderLockListener implements LockController.Listener {
        @Override
        public void onSupportChanged(boolean supported) {
            DeviceFragment header = deviceHeaderFragment;
            if (header != null) {
                header.lockIcon.setVisibility(supported ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void onLockChanged(boolean lock) {
            DeviceFragment header = deviceHeaderFragment;
            if (header != null) {
                header.setLocked(lock);
            }
            MonitorMixFragment monitorMix = monitorMixFragment;
            if (monitorMix != null) {
                monitorMix.disableView.setVisibility(lock ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Listener that ignores both events.
     */
    public class EmptyLockListener implements LockController.Listener {
        @Override
        public void onSupportChanged(boolean supported) {
        }

        @Override
        public void onLockChanged(boolean lock) {
        }
    }

    /**
     * Holds the last known lock and support state and passes changes to its listeners. Support is
     * announced only after the first lock state has arrived.
     */
    public static class LockController {
        /**
         * Written by DeviceCallbacks.onLockChanged rather than by a setter of this class.
         */
        public boolean locked;
        public boolean supported;
        /**
         * Set when support arrives before any lock state. onLockChanged in DeviceCallbacks then
         * announces support and clears it.
         */
        public boolean pendingSupport = false;
        /**
         * A HashSet, so adding the same listener twice keeps one entry, and the order of
         * notification is not fixed.
         */
        public Set<Listener> listeners = new HashSet<>();

        /**
         * Stores support at once. Listeners hear about it now when support is false or a lock
         * state has already been received, otherwise later.
         */
        public void setSupported(boolean isSupported) {
            supported = isSupported;
            // Wait for the first lock state from the device before announcing support
            if (isSupported && !lockStateReceived) {
                pendingSupport = true;
            } else {
                for (Listener listener : listeners) {
                    listener.onSupportChanged(isSupported);
                }
            }
        }

        /**
         * Re-sends both stored states, lock first and then support. It is used after layout or
         * menu changes so that the overlays are sized and shown again.
         */
        public void notifyListeners() {
            for (Listener listener : listeners) {
                listener.onLockChanged(locked);
            }
            for (Listener listener : listeners) {
                listener.onSupportChanged(supported);
            }
        }

        public interface Listener {
            void onSupportChanged(boolean supported);

            void onLockChanged(boolean locked);
        }
    }

    /**
     * Applies device reports to the page. requestDeviceState calls the same methods to replay
     * cached values. Every UNKNOWN value is skipped, so a missing reading leaves the widget as it
     * was.
     */
    public class DeviceCallbacks extends EmptyListener {
        @Override
        public void onDimmingChanged(AppServices.Switch2 state) {
            // setCheckedSilently updates the switch without firing onCheckedChanged, so the value
            // is not sent back to the device.
            if (state != AppServices.Switch2.UNKNOWN) {
                dimmingSwitch.setCheckedSilently(state == AppServices.Switch2.ON);
            }
        }

        @Override
        public void onGainChanged(float gain) {
            // The echo that matches the gain the user set ends the change. From then on, reports
            // are shown again.
            if (gainChanging && gain == pendingGain) {
                gainChanging = false;
            }
            // While the user is still changing the gain, reports that differ from pendingGain are
            // dropped so the slider does not jump back. For example, with pendingGain 12.0, a
            // report of 10.5 is ignored and a later 12.0 is shown.
            if (gainChanging) {
                return;
            }
            gainFragment.updateGainDisplay(gain);
            RecordingFragment recording = ((MainTabsFragment) host).playbackFragment;
            if (recording != null && recording.gainFragment != null) {
                recording.gainFragment.updateGainDisplay(gain);
            }
        }

        @Override
        public void onCompressorModeChanged(AppServices.CompressorMode level) {
            // The compressor bar's interval equals the mode's ordinal, so the labels must follow
            // the order of the CompressorMode constants.
            if (level != AppServices.CompressorMode.UNKNOWN) {
                int ordinal = level.ordinal();
                compressorSeekBar.setProgress(ordinal);
                compressorValueText.setText(String.valueOf(ordinal));
                // The boost switch is also updated here from the controller's cached boost,
                // whenever the compressor state arrives.
                AppServices.BoostLevel boost = deviceController.getBoost();
                if (boost != AppServices.BoostLevel.UNKNOWN) {
                    micBoostSwitch.setCheckedSilently(boost != AppServices.BoostLevel.BOOST_0DB);
                }
            }
        }

        @Override
        public void onMonitorMixChanged(int level) {
            MonitorMixFragment monitorMix = monitorMixFragment;
            if (monitorMix != null) {
                monitorMix.setMixValue(level);
            }
            RecordingFragment recording = ((MainTabsFragment) host).playbackFragment;
            if (recording != null) {
                MonitorMixFragment recordingMonitorMix = recording.monitorMixFragment;
                if (recordingMonitorMix != null) {
                    recordingMonitorMix.setMixValue(level);
                }
            }
        }

        @Override
        public void onLimiterChanged(AppServices.Switch2 state) {
            if (state != AppServices.Switch2.UNKNOWN) {
                limiterSwitch.setCheckedSilently(state == AppServices.Switch2.ON);
            }
        }

        @Override
        public void onStereoSwapChanged(AppServices.Switch2 state) {
            // The swap switch changes only for LR_STEREO or MS_RAW with the swap feature, while
            // the row and icons follow updateStereoSwapVisibility.
            if (state != AppServices.Switch2.UNKNOWN) {
                boolean on = state == AppServices.Switch2.ON;
                AppServices.StereoMode mode = deviceController.getStereoMode();
                updateStereoSwapVisibility(mode);
                // The stereo mode comes from the controller's cache, not from this report.
                boolean stereo = mode == AppServices.StereoMode.LR_STEREO
                        || mode == AppServices.StereoMode.MS_RAW;
                if (deviceController.hasFeature(AppServices.Feature.STEREO_SWAP) && stereo) {
                    stereoSwapSwitch.setCheckedSilently(on);
                }
            }
        }

        @Override
        public void onDspBooted() {
            // Once the DSP has booted, the compressor labels are chosen for the connected device.
            updateCompressorIntervals(AdvancedSettingsFragment.this);
        }

        @Override
        public void onLockChanged(AppServices.Switch2 state) {
            // A known lock state updates the lock flags, tells every lock listener, and enables or
            // disables each control on the page. UNKNOWN only marks the state as not known.
            if (state != AppServices.Switch2.UNKNOWN) {
                lockStateKnown = true;
                Objects.toString(state);
                boolean lock = state == AppServices.Switch2.ON;
                locked = lock;
                LockController controller = lockController;
                controller.locked = lock;
                // Set before the pending-support check, so later setSupported calls announce
                // support at once.
                lockStateReceived = true;
                for (LockController.Listener listener : controller.listeners) {
                    listener.onLockChanged(lock);
                }
                // Support that setSupported held back is announced now, after listeners know the
                // lock state.
                if (controller.pendingSupport) {
                    for (LockController.Listener listener : controller.listeners) {
                        listener.onSupportChanged(controller.supported);
                    }
                    controller.pendingSupport = false;
                }
                // monitorMixFragment, gainFragment, modeFragment and stereoFragment must have
                // their views by now, because their fields are used without null checks.
                monitorMixFragment.slider.setEnabled(!locked);
                gainFragment.seekBar.setEnabled(!locked);
                setSm7bButtonsEnabled(!locked);
                setAutoLevelButtonsEnabled(!locked);
                limiterSwitch.setEnabled(!locked);
                compressorSeekBar.setLock(locked);
                hpfSeekBar.setLock(locked);
                stereoSwapSwitch.setEnabled(!locked);
                equalizerContainer.setEnabled(!locked);
                modeFragment.setModeButtonsEnabled(!locked);
                MicStereoFragment stereo = stereoFragment;
                boolean unlocked = !locked;
                stereo.widthButton.setEnabled(unlocked);
                stereo.modeButton.setEnabled(unlocked);
                presetSaveButton.setEnabled(!locked);
                presetContainer.setEnabled(!locked);
                // The two mode tabs are enabled only when both tab views exist.
                if (modeTabs.getChildAt(0) != null && modeTabs.getChildAt(1) != null) {
                    modeTabs.getChildAt(0).setEnabled(!locked);
                    modeTabs.getChildAt(1).setEnabled(!locked);
                }
            } else {
                // An UNKNOWN state keeps the connect dialog open and lets refreshDevice show it
                // again.
                lockStateKnown = false;
            }
        }

        @Override
        public void onConnected() {
            // Resetting currentMode makes the next mode report rebuild the mode tabs, even when
            // the mode is unchanged.
            currentMode = 0;
            refreshDevice();
        }

        @Override
        public void onMeteringChanged(AppServices.Switch2 state) {
            if (state != AppServices.Switch2.UNKNOWN) {
                audioMeterSwitch.setCheckedSilently(state == AppServices.Switch2.ON);
            }
        }

        @Override
        public void onHpfFrequencyChanged(AppServices.HpfFrequency hpf) {
            if (hpf != AppServices.HpfFrequency.UNKNOWN) {
                hpfSeekBar.setProgress(hpf.ordinal());
                hpfValueText.setText(hpf.name());
            }
            // The HPF icon and the host's waveform view are shown only for HPF_75HZ and HPF_150HZ.
            // Any other value, including UNKNOWN, hides them.
            boolean active = hpf == AppServices.HpfFrequency.HPF_75HZ || hpf == AppServices.HpfFrequency.HPF_150HZ;
            ((MainTabsFragment) host).setWaveformVisible(active);
            setHpfIndicatorVisible(active);
        }

        @Override
        public void onDisconnected() {
            // Closes the equalizer dialog and any open sub-dialog of the preset save dialog,
            // because their values belong to the device that left.
            dismissEqualizerDialog();
            PresetManager dialog = savePresetDialog;
            if (dialog != null) {
                Dialog nameDialog = dialog.saveDialog;
                if (nameDialog != null && nameDialog.isShowing()) {
                    dialog.saveDialog.dismiss();
                }
                Dialog overwriteDialog = dialog.overwriteDialog;
                if (overwriteDialog != null && overwriteDialog.isShowing()) {
                    dialog.overwriteDialog.dismiss();
                }
                Dialog savedDialog = dialog.notSaveDialog;
                if (savedDialog != null && savedDialog.isShowing()) {
                    dialog.notSaveDialog.dismiss();
                }
                Dialog confirmDialog = dialog.invalidNameDialog;
                if (confirmDialog != null && confirmDialog.isShowing()) {
                    dialog.invalidNameDialog.dismiss();
                }
            }
            setGainVisible(true);
            gainFragment.setInputDisabled(false);
            ((MainTabsFragment) host).setMonitorEnabled(false);
            hideMonitorIndicator();
            // Preview mode is left only when the shared device is USB, mirroring the same check in
            // releaseDeviceState.
            if (deviceController.isPreviewMode() && AudioDeviceManager.INSTANCE.device.isUsb()) {
                deviceController.exitPreviewMode();
            }
            // Cleared before refreshDevice so that a later connect rebuilds the mode UI.
            currentMode = 0;
            refreshDevice();
            if (recordDisableButton != null) {
                recordDisableButton.setVisibility(View.GONE);
            }
            if (modeTabDisableView != null) {
                Button disableButton = micPropertiesDisableButton;
                // The mode tab overlay is hidden only when the lock overlay is not showing.
                if (disableButton != null && disableButton.getVisibility() != View.VISIBLE) {
                    modeTabDisableView.setVisibility(View.GONE);
                }
            }
            deviceHeaderFragment.setRecording(false);
            noDeviceView.setPreviewEnabled(true);
            lockStateKnown = false;
            synchronized (this) {
                AdvancedSettingsFragment fragment = AdvancedSettingsFragment.this;
                if (fragment.connectDialog != null) {
                    new Handler(Looper.getMainLooper()).post(new DismissDialogRunnable(fragment));
                }
            }
            // Reset so that the next device's lock support waits for its own first lock state.
            lockStateReceived = false;
            // Cleared so that the first mode of the next device is not logged as a mode change.
            appliedMode = 0;
            gainChanging = false;
        }

        @Override
        public void onStereoModeChanged(AppServices.StereoMode mode) {
            AdvancedSettingsFragment fragment = AdvancedSettingsFragment.this;
            // Only LR_STEREO and MS_RAW give two input channels. Any other mode sets the audio
            // device to one.
            int channels = mode != AppServices.StereoMode.LR_STEREO
                    && mode != AppServices.StereoMode.MS_RAW ? 1 : 2;
            AudioDevice device = AudioDeviceManager.INSTANCE.device;
            if (device != null) {
                device.setNumInputChannels(channels);
            }
            MicStereoFragment stereo = stereoFragment;
            // The listener is removed while setStereoMode runs so that the fragment's change is
            // not reported back as a user choice, then restored.
            stereo.modeChangeListener = null;
            stereo.setStereoMode(mode);
            stereoFragment.modeChangeListener = fragment;
            meterFragment.setChannelLabels(mode);
            RecordingFragment recording = ((MainTabsFragment) host).playbackFragment;
            MeterFragment recordingMeter = recording.meterView;
            if (recordingMeter != null) {
                recordingMeter.setChannelLabels(mode);
                int meterChannels = 2;
                // The waveform uses its own rule: only MONO and BI_DIRECTIONAL count as one
                // channel, and every other mode counts as two.
                if (mode == AppServices.StereoMode.MONO || mode == AppServices.StereoMode.BI_DIRECTIONAL) {
                    meterChannels = 1;
                }
                // When the recording controller's first or second tab is selected, the recording
                // UI is reset and rebuilt for the new channel layout, and both gain fragments
                // reload.
                if (((MainTabsFragment) recording.controller).getSelectedTabPosition() == 1
                        || ((MainTabsFragment) recording.controller).getSelectedTabPosition() == 0) {
                    ((MainTabsFragment) recording.controller).playbackFragment.resetRecordingUi();
                    MainTabsFragment pager = (MainTabsFragment) recording.controller;
                    pager.playbackFragment.initRecordingUi();
                    pager.advSettingsFragment.refreshGainFragments();
                }
                WaveformFragment levels = recording.waveformFragment;
                levels.reset();
                levels.waveformView.setMode(meterChannels == 1);
                WaveformFragment recordingLevels = recording.waveformFragment;
                recordingLevels.waveformView.setMidSideRawMode(mode == AppServices.StereoMode.MS_RAW);
                recordingLevels.waveformView.invalidate();
            }
            // A RecordingSessionFragment source clears its channel override, so levels follow the
            // new mode.
            LevelSource sink = meterCallback.source;
            if (sink != null) {
                ((RecordingSessionFragment) sink).channelOverride = 0;
            }
            updateStereoSwapVisibility(mode);
        }

        @Override
        public void onSm7EqChanged(AppServices.EqMode eq) {
            // The device has answered, so the pending one-second re-enable is dropped and the
            // buttons are enabled below.
            handler.removeCallbacks(enableSm7bButtonsRunnable);
            int ordinal = eq.ordinal();
            if (eq != AppServices.EqMode.UNKNOWN) {
                // The ordinal is used as the child index in the radio group, so the children must
                // be in EqMode order.
                int id = sm7bFilterGroup.getChildAt(ordinal).getId();
                sm7bFilterGroup.check(id);
                sm7bEqValue.setText(PresetDetailsUiView.eqLabelIds[ordinal]);
            }
            // The buttons are enabled even for UNKNOWN, so a failed reading does not leave them
            // greyed out.
            setSm7bButtonsEnabled(true);
        }

        @Override
        public void onBoostLevelChanged(AppServices.BoostLevel boost) {
            if (boost != AppServices.BoostLevel.UNKNOWN) {
                int mode = deviceController.getMode();
                // In modes 6 and 7 boost is shown as off, whatever the device reports. For
                // example, 20 dB boost in mode 6 gives false.
                boolean boosted = boost != AppServices.BoostLevel.BOOST_0DB && mode != 6 && mode != 7;
                micBoostSwitch.setCheckedSilently(boosted);
                DeviceFragment header = deviceHeaderFragment;
                if (header != null) {
                    header.setGain20dbVisible(boosted);
                }
                RecordingFragment recording = ((MainTabsFragment) host).playbackFragment;
                if (recording != null) {
                    DeviceFragment recordingHeader = recording.deviceFragment;
                    if (recordingHeader != null) {
                        recordingHeader.setGain20dbVisible(boosted);
                    }
                }
            }
        }

        @Override
        public void onInterfaceIdChanged(String interfaceId) {
            updateTouchPanelVisibility();
        }

        @Override
        public void onEqBandChanged(int band, AppServices.EqBandType gain) {
            if (gain != AppServices.EqBandType.UNKNOWN) {
                // Known band gains go through updateEqBand, which updates eqGains, the dialog, the
                // icon and the summary.
                updateEqBand(AdvancedSettingsFragment.this, band, gain.getDb());
            }
        }

        @Override
        public void onDspModeChanged(int mode) {
            int vendorId = deviceController.getVendorId();
            int productId = deviceController.getProductId();
            boolean mv7 = CollectionChecks.isMv7Device(vendorId, productId);
            // Devices that CollectionChecks.isMv7Device matches use the mode tabs for modes 1 to
            // 7. All other devices, or modes outside that range, go to the mode fragment branch.
            if (mv7 && mode >= 1 && mode <= 7) {
                // Only a changed mode rebuilds the tabs. A repeated report just re-enables the
                // buttons.
                if (currentMode != mode) {
                    if (mode == 1) {
                        currentMode = mode;
                        selectModeTab(1);
                    } else {
                        int index = mode - 1;
                        micPosition = MIC_POSITION_BY_MODE[index];
                        micPosNearButton.setSelected(micPosition == 0);
                        micPosFarButton.setSelected(micPosition == 1);
                        micPositionImage.setImageResource(MIC_POSITION_IMAGES[micPosition]);
                        tone = TONE_BY_MODE[index];
                        toneDarkerButton.setSelected(tone == 0);
                        toneNeutralButton.setSelected(tone == 1);
                        toneBrighterButton.setSelected(tone == 2);
                        currentMode = mode;
                        selectModeTab(0);
                    }
                }
                // The confirmed mode ends the one-second debounce from selectMode or selectOption,
                // so the pending runnable is removed.
                setAutoLevelButtonsEnabled(true);
                // The removal comes after the enable, so the runnable cannot run later and change
                // the buttons again.
                handler.removeCallbacks(enableAutoLevelButtonsRunnable);
            } else {
                // MVi modes 6 and 7 disable manual mode selection. The same two modes also hide
                // the boost switch further down and force its displayed state off in
                // onBoostLevelChanged.
                if (DeviceModels.isMvi(vendorId, productId) && (mode == 6 || mode == 7)) {
                    modeFragment.setModeButtonsEnabled(false);
                } else {
                    modeFragment.setModeButtonsEnabled(true);
                }
                ModeFragment modes = modeFragment;
                // Mode 0 or a negative mode leaves the mode fragment's selection as it is. ready
                // is false while the buttons are set, and true again afterwards.
                if (mode > 0) {
                    modes.ready = false;
                    // Dual-input devices offer only modes 1 to 3, each with its own radio group
                    // check. Other modes select nothing here.
                    if (modes.hasDualInput) {
                        if (mode == 1) {
                            modes.lastMode = R.string.txt_mode_speech;
                            modes.modeGroup.check(R.id.rbtn_vocal);
                            Analytics.instance.logModeSpeech();
                        } else if (mode == 2) {
                            modes.lastMode = R.string.txt_mode_acoustic;
                            modes.modeGroup.check(R.id.rbtn_acoustic);
                            Analytics.instance.logModeAcoustic();
                        } else if (mode == 3) {
                            modes.lastMode = R.string.txt_mode_flat;
                            modes.modeGroup.check(R.id.rbtn_flat);
                            Analytics.instance.logModeFlat();
                        }
                    } else {
                        switch (mode) {
                            case 1:
                                modes.lastMode = R.string.txt_mode_speech;
                                modes.vocalButton.setChecked(true);
                                Analytics.instance.logModeSpeech();
                                break;
                            case 2:
                                modes.lastMode = R.string.txt_mode_singing;
                                modes.singButton.setChecked(true);
                                Analytics.instance.logModeSinging();
                                break;
                            case 3:
                                modes.lastMode = R.string.txt_mode_acoustic;
                                modes.acousticButton.setChecked(true);
                                Analytics.instance.logModeAcoustic();
                                break;
                            case 4:
                                modes.lastMode = R.string.txt_mode_band;
                                modes.bandButton.setChecked(true);
                                Analytics.instance.logModeBand();
                                break;
                            case 5:
                            case 6:
                            case 7:
                                modes.lastMode = R.string.txt_mode_flat;
                                modes.flatButton.setChecked(true);
                                Analytics.instance.logModeFlat();
                                break;
                            default:
                                break;
                        }
                    }
                    TextView modeLabel = modes.titleView;
                    if (modeLabel != null) {
                        int modeNameRes = modes.lastMode;
                        if (modeNameRes != 0) {
                            modeLabel.setText(modeNameRes);
                        }
                    }
                    // ready is set back to true only after the selection, so the mode fragment can
                    // tell these checks from user choices.
                    modes.ready = true;
                }
                gainFragment.setInputDisabled(false);
                ((MainTabsFragment) host).setMonitorEnabled(false);
            }
            if (micGainBoostContainer != null) {
                DeviceController controller = deviceController;
                if (controller != null) {
                    // The boost row shows only for isMvi devices outside modes 6 and 7, in both
                    // branches above.
                    if (DeviceModels.isMvi(controller.getVendorId(), deviceController.getProductId())
                            && mode != 6 && mode != 7) {
                        micGainBoostContainer.setVisibility(View.VISIBLE);
                    } else {
                        micGainBoostContainer.setVisibility(View.GONE);
                    }
                }
            }
            // For devices that DeviceModels.tracksModeChanges accepts, a change from an earlier
            // mode is logged with the device key and the mode name.
            if (DeviceModels.tracksModeChanges(vendorId, productId)) {
                int previousMode = appliedMode;
                // appliedMode 0 means no earlier mode, so the first report is not logged. A preset
                // applied in onResume sets appliedMode to its mode first, so that mode is not
                // logged either.
                if (previousMode > 0 && mode != previousMode) {
                    String modelName = CollectionChecks.getDeviceKey(vendorId, productId);
                    ModeFragment modes = modeFragment;
                    String modeName = null;
                    if (modes != null && modes.lastMode != 0) {
                        // The mode name is read from a US-locale copy of the configuration, so the
                        // logged name does not depend on the user's language.
                        Configuration configuration = new Configuration(modes.getResources().getConfiguration());
                        configuration.setLocale(Locale.US);
                        modeName = modes.getActivity().createConfigurationContext(configuration).getResources()
                                .getString(modes.lastMode);
                    }
                    if (modelName != null) {
                        Analytics.instance.logPresetModeChanged(modelName, modeName);
                    }
                }
            }
            // Stored on every report, whether or not the change was logged.
            appliedMode = mode;
        }

        @Override
        public void onStereoWidthChanged(AppServices.StereoWidth width) {
            MicStereoFragment stereo = stereoFragment;
            // Same listener detach as in onStereoModeChanged, so the width set from the device is
            // not sent back.
            stereo.modeChangeListener = null;
            stereo.setStereoWidth(width);
            stereoFragment.modeChangeListener = AdvancedSettingsFragment.this;
        }

        @Override
        public void onAlcModeChanged(AppServices.AlcMode alcMode) {
        }

        @Override
        public void onBassTamerChanged(AppServices.Switch2 state) {
        }

        @Override
        public void onDeesserChanged(AppServices.Switch2 state) {
        }
    }

    /**
     * Index i selects AppServices.HpfFrequency.values()[i], so the label order must follow the enum.
     */
    public class HpfIntervalListener implements CustomSeekBarWithIntervals.IntervalListener {
        @Override
        public void onIntervalChanged(int index) {
            // The chosen index is logged as the enum constant's name before the same constant is
            // sent to the device.
            Analytics.instance.logHpfChanged(AppServices.HpfFrequency.values()[index].toString());
            AppServices.HpfFrequency hpf = AppServices.HpfFrequency.values()[index];
            deviceController.device.setHpf(hpf);
        }

        @Override
        public boolean isTapEnabled() {
            // Taps on an interval are accepted only when the host's activity flag is set.
            return isPresetLocked();
        }
    }

    /**
     * Maps a compressor interval to device commands. Index 0 turns the compressor off, and any
     * other index turns it on.
     */
    public class CompressorIntervalListener implements CustomSeekBarWithIntervals.IntervalListener {
        @Override
        public void onIntervalChanged(int index) {
            // The first interval turns the compressor off
            if (index == 0) {
                deviceController.device.setCompressorEnabled(AppServices.Switch2.OFF);
            } else {
                deviceController.device.setCompressorEnabled(AppServices.Switch2.ON);
            }
            // Every index, 0 included, is also sent as CompressorMode.values()[index], so the
            // labels must not outnumber the enum constants.
            AppServices.CompressorMode level = AppServices.CompressorMode.values()[index];
            deviceController.device.setCompressor(level);
        }

        @Override
        public boolean isTapEnabled() {
            // Same tap rule as the HPF bar.
            return isPresetLocked();
        }
    }

    /**
     * Methods that the parent screen provides. This class reaches them only through casts to
     * MainTabsFragment, along with fields and methods that are not in this interface.
     */
    public interface Host {
        void stopRecordingSession();
        AppServices getAudioEngine();
        boolean isActivityFlagSet();
        int getSelectedTabPosition();
        void setAppBarHidden(boolean hidden);
        boolean isSelectionMode();
        boolean isMyRecordingsTab();
        boolean isRecordTab();
        boolean isMonitoring();
        boolean isRecordingActive();
        void resetAfterRecording();
        void setActivityLoading(boolean loading);
        void refreshMyRecordingsSelection(boolean clearVerify);
        void stopAllPlayback();
        void stopPlaybackTimers();
        boolean checkRecordingName(String newName);
        void discardRecording();
        void setRecordingMode(boolean value);
        void setMonitorEnabled(boolean enable);
        boolean tryStartRecording(int source);
        void setActivityFlag(boolean value);
    }
}
