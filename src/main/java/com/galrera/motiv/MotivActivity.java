/*
 * Runs the app's main screen. A cold launch without the splash flag is sent to the splash
 * activity; otherwise the activity starts and binds the audio proxy service, installs one
 * MainTabsFragment, and registers its receivers and observers. Callbacks from the USB controller,
 * headset monitor, device bridge and audio service all arrive here and are passed to the tab
 * host's record, library and advanced-settings fragments, so nearly every method relies on
 * recordFragment. Theme and night mode are reapplied on resume, restart and configuration changes.
 * DeviceListener gathers device versions for a once-per-connection analytics report and for the
 * firmware check that FirmwareUpdater carries out, and onDestroy undoes the setup only when
 * onCreate marked the activity initialized.
 */
package com.galrera.motiv;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.accessibility.AccessibilityManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.galrera.motiv.advsettings.AdvancedSettingsFragment;
import com.galrera.motiv.audioservice.proxy.MotivAudioProxyService;
import com.galrera.motiv.playback.slidinguppanelview.SlidingUpPanelLayout;
import com.galrera.motiv.usbaudiolib.AudioDevice;

import analytics.consent.AnalyticsConsentSheet;
import analytics.consent.AnalyticsManager;
import audio.wrapper.AudioServiceHolder;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import analytics2.DeviceConnectionFactory;
import checks.CollectionChecks;
import dsp.AppServices;
import dsp.UiThreadDelegate;
import app.firmware.UpdateCallbacks;
import app.dsp.DspUpdater;
import app.update.ManifestUpdater;
import app.update.UpdateMonitor;
import app.update.UpdateScheduler;
import provider.ServiceFactory;
import app.download.DownloadStorage;
import session.DeviceSession;
import app.api.TestModeState;
import app.main.MainTabsFragment;
import prefs.PreferenceHelper;
import recording.AudioQualityRunnable;
import app.recording.MicGainFragment;
import app.recording.RecordingSessionFragment;
import app.audio2.MainUiTask;
import app.audio2.MediaTask;
import app.audio2.RecordingFragment;
import systemsettings.SettingsObserverHelper;
import app.motiv.callbacks.ActivityActionClickListener;
import app.motiv.callbacks.ActivityExitClickListener;
import app.motiv.callbacks.ActivityHolder;
import app.motiv.callbacks.ActivityKeyListener;
import app.motiv.callbacks.AudioDeviceManager;
import app.motiv.callbacks.DispatchRunnable;
import app.motiv.callbacks.FirmwareUpdatePrompt;
import app.motiv.callbacks.MarketLinkClickListener;
import app.motiv.callbacks.MediaPlaybackBase;
import app.motiv.callbacks.OwnerClickListener;
import app.motiv.callbacks.TaskRunnable;
import app.motiv.callbacks.TitleVisibilityUpdater;
import app.motiv.callbacks.TouchExplorationListener;
import app.core.AndroidVersion;
import app.core.DialogFactory;
import app.core.EmptyListener;
import app.core.MediaStoreUtils;
import app.core.PermissionChecker;
import app.core.SpinningDialog;
import app.core.UpdateManager;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;

/**
 * The interfaces it implements let the USB controller, headset monitor and audio service holder
 * call back into this instance. Most of those callbacks reach into recordFragment's child
 * fragments, so they assume onCreate ran its full branch and created the tab host.
 */
public class MotivActivity extends MediaPlaybackBase implements MainTabsFragment.ActivityCallback,
        UsbController.DeviceStateListener, UsbController.DeviceMarker, HeadsetMonitor.MicChangeListener,
        UsbController.ConnectionListener, UsbController.PlaybackControls, AudioServiceHolder.ActivityHandle {
    // Night mode values, indexed by the stored night mode setting.
    public static final int[] nightModes = {1, 2, -1};
    /**
     * The application's device bridge, taken in onCreate. uiDelegate is added to it there and
     * removed in onDestroy, and that is how device events reach DeviceListener.
     */
    public AppServices deviceManager;
    /**
     * Set once reportDeviceAnalytics has sent a report and cleared by
     * DeviceListener.onDisconnected, so a single connection reports at most once.
     */
    public boolean analyticsSent;
    /**
     * The one tab host. It is created anew in onCreate and replaces whatever was in
     * container_body. Most callbacks below use it without a null check.
     */
    public MainTabsFragment recordFragment;
    /**
     * Whether a recording was active, read in onPause and onBackPressed.
     */
    public boolean wasRecording;
    /**
     * Starts true so that the first onResumeChecks refreshes the tab content. After that, onPause
     * sets it only when the device still records while the tab host does not.
     */
    public boolean shouldResumeRecording = true;
    public MediaStoreUtils mediaStoreUtils;
    public UiThreadDelegate uiDelegate;
    /**
     * Editor over the private preferences file opened in onCreate. saveRecordingPath and onDestroy
     * write through it, so both need onCreate to have set it first.
     */
    public SharedPreferences.Editor prefsEditor;
    public Toolbar toolbar;
    /**
     * Handler on the looper of the thread that ran onCreate. Delayed UI work is posted to it:
     * title updates, spinner follow-ups, device tasks and night-mode retries.
     */
    public Handler handler2;
    public AccessibilityManager accessibilityManager;
    private AccessibilityManager.TouchExplorationStateChangeListener touchExplorationListener;
    public Snackbar snackbar;
    /**
     * Set when a denial comes back less than 250 ms after the request, and never cleared here.
     * From then on the rationale dialog shows the settings label and hint.
     */
    public boolean permissionRejected;
    /**
     * The rationale dialog built in onRequestPermissionsResult. onResumeChecks closes it when the
     * permissions are found granted on a later resume.
     */
    public androidx.appcompat.app.AlertDialog permissionDialog;
    /**
     * Spinner from showDelayedDialog or setLoading. Both refuse to open a second one, and
     * dismissDialogListener nulls this field when the spinner closes.
     */
    public androidx.appcompat.app.AlertDialog delayedDialog;
    /**
     * The video promotion dialog. applyTheme and a rotation dismiss it and build it again, so its
     * inflated layout matches the new colours or orientation.
     */
    public androidx.appcompat.app.AlertDialog videoPromoDialog;
    /**
     * Night state last applied by applyTheme. checkNightMode compares it with the current state
     * and re-themes only when they differ.
     */
    public boolean nightModeActive = true;
    public UpdateManager updateChecker;
    public TestModeState updateChecker2;
    public DeviceSession updateSource;
    public final FirmwareUpdater firmwareUpdater = new FirmwareUpdater();
    /**
     * Index into nightModes read from the stored setting. The value -1 means it has not been read
     * yet, which makes the first onResume apply the mode and theme from scratch.
     */
    public int nightModeIndex = -1;
    /**
     * Orientation from onCreate or from the last rotation. It starts at -1, and the check against
     * 0 in onConfigurationChanged skips the comparison while it is unset.
     */
    public int lastOrientation = -1;
    /**
     * elapsedRealtime when startUpdateCheck last asked for permissions. onRequestPermissionsResult
     * uses it to time a denial.
     */
    public long lastPermissionRequestTime;
    public boolean touchExplorationEnabled = false;
    /**
     * Whether a snackbar is due. It is cleared when a shown snackbar is dismissed, or on a
     * disconnect while touch exploration is on.
     */
    public boolean pendingSnackbar = false;
    // Queued by the do-not-disturb snackbar's close button, by whether a recording has started
    public boolean hasPendingStop;
    public boolean hasPendingStart;
    // The system states that the record tab's do-not-disturb snackbar checks, read on resume
    public boolean doNotDisturbEnabled;
    public boolean airplaneModeEnabled;
    // What the record button checks before it records: see RecordPermission
    public final RecordPermission recordPermission = new RecordPermission();
    public Context context;
    public Resources resources;
    public boolean videoAppOpened = false;
    /**
     * Counts the night-mode correction runs in landscape. onResume resets it before each round.
     */
    public int nightModeRetries;
    public boolean isLandscape;
    public Locale locale;
    /**
     * Lock state last reported to onLockChanged. It starts at OFF, so an initial OFF report
     * changes nothing and sends no analytics.
     */
    public AppServices.Switch2 deviceState = AppServices.Switch2.OFF;
    /**
     * Raw EXTRA_STATUS from the latest battery broadcast, or BATTERY_STATUS_UNKNOWN when the extra
     * is absent.
     */
    public int batteryStatus;
    /**
     * Battery percentage from the latest battery broadcast, 0 to 100 as long as the level does not
     * exceed the scale.
     */
    public int batteryLevel;
    public HeadsetMonitor micMonitor;
    /**
     * True only after onCreate ran its full branch. The splash redirect leaves it false, so the
     * video check and the teardown in onDestroy are skipped.
     */
    public boolean initialized;
    public boolean isStarted;
    public boolean isResumed;
    /**
     * Versions that DeviceListener reports for the connected device. reportDeviceAnalytics needs
     * them non-empty, and onDisconnected nulls all three.
     */
    public String dspVersion;
    public String deviceFirmwareVersion;
    public String latestFirmwareVersion;
    public boolean spareFlag;
    public boolean otherSpareFlag;
    /**
     * Registered for the sticky BATTERY_CHANGED broadcast, so it runs once with the current state
     * right after registration and again on each change.
     */
    public final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            MotivActivity.this.batteryStatus = i.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            // With level 45 and scale 50 this stores 45 * 100 / 50 = 90. An absent level gives 0,
            // and an absent scale falls back to 100.
            int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int max = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            MotivActivity.this.batteryLevel = level * 100 / max;
        }
    };
    /**
     * Discards a recording in progress when the device powers off. The QUICKBOOT_POWEROFF action
     * is matched as a plain string, both here and in the filter built in onCreate.
     */
    public final BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            if (i != null) {
                String action = i.getAction();
                // Acts only while isAudioActive is true, so a shutdown with no active recording
                // changes nothing.
                if (action != null && (action.equals(Intent.ACTION_SHUTDOWN)
                || action.equals("android.intent.action.QUICKBOOT_POWEROFF")) && MotivActivity.this.isAudioActive()) {
                    MotivActivity.this.recordFragment.discardRecording();
                }
            }
        }
    };
    /**
     * Records the video-app-open broadcast, but only while the controller has a USB device
     * attached. onResume consumes the flag.
     */
    public final BroadcastReceiver videoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            if (i != null) {
                String action = i.getAction();
                if (MotivActivity.this.app.controller.usbDevice != null) {
                    if (action != null && action.equals("com.galrera.motiv.video.ACTION_VIDEO_APP_OPEN_DEVICE")) {
                        MotivActivity.this.videoAppOpened = true;
                    }
                }
            }
        }
    };
    /**
     * On a locale change it rebuilds the tab titles and re-sets the text of a showing tip dialog.
     * It then reports the new language and country.
     */
    public final BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            MotivActivity.this.recordFragment.resetTabs();
            MotivActivity activity = MotivActivity.this;
            MediaStoreUtils utils = activity.mediaStoreUtils;
            AlertDialog dialog = utils.tipDialog;
            // A showing tip dialog still holds strings inflated in the old locale, so each of its
            // four views gets its text again from resources that now resolve in the new one.
            if (dialog != null && dialog.getWindow() != null && utils.tipDialog.isShowing()) {
                View dialogView = utils.tipDialog.getWindow().getDecorView();
                ((TextView)dialogView.findViewById(R.id.txt_tip))
                        .setText(activity.getResources().getString(R.string.txt_tip));
                ((TextView)dialogView.findViewById(R.id.txt_tip_desc))
                        .setText(activity.getResources().getString(R.string.txt_tip_description));
                ((CheckBox)dialogView.findViewById(R.id.checkBoxHideMessage))
                            .setText(activity.getResources().getString(R.string.txt_tip_check_box));
                ((Button)dialogView.findViewById(R.id.buttonGotIt))
                        .setText(activity.getResources().getString(R.string.txt_tip_got_it));
            }
            Locale current = Locale.getDefault();
            String lang = current.getLanguage();
            String country = current.getCountry();
            AnalyticsManager.tracker.trackTiming(lang, country);
        }
    };
    /**
     * Runs whenever a spinner from showDelayedDialog or setLoading closes, whatever closed it.
     */
    public final DialogInterface.OnDismissListener dismissDialogListener = new SnackbarCallback() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Clearing the field lets the next showDelayedDialog or setLoading call open a new
            // spinner.
            MotivActivity.this.delayedDialog = null;
            // With touch exploration on, a snackbar that is still shown or queued gets a MediaTask
            // posted 500 ms later, after the spinner is gone.
            if (MotivActivity.this.touchExplorationEnabled) {
                Snackbar snackbar = MotivActivity.this.snackbar;
                if (snackbar != null && snackbar.isShownOrQueued()) {
                    MotivActivity.this.handler2.postDelayed(new MediaTask(this, 2), 500L);
                }
            }
        }
    };

    /**
     * Button handler with empty actions. It is used for the dialogs whose buttons do nothing
     * further: the failed-file-operation notice and the low-battery notice.
     */
    public final DialogFactory.DialogButtonCallback messageCallback = new DialogFactory.DialogButtonCallback() {
        @Override
        public void onPositive(View view, DialogFactory.FileAction action) {
        }

        @Override
        public void onNegative(View view, DialogFactory.FileAction action) {
        }
    };

    /**
     * Empty listener handed to the manifest updater in onCreate, so the updater's error, update
     * and start results are received and dropped.
     */
    public final TestModeState.UpdateResult updateListener = new TestModeState.UpdateResult() {

        @Override
        public void onError(TestModeState.UpdateResult.ResultCode code) { }

        @Override
        public void onUpdates(List<TestModeState.PackageUpdate> updates) { }

        @Override
        public void onStart() { }
    };

    /**
     * Sends one device report per connection once every needed version is known. Each version
     * callback in DeviceListener calls this, so whichever arrives last completes the set. Devices
     * accepted by isKnownDevice need the DSP and firmware versions and send "NA" as the latest
     * firmware. Any other device reports only when it is DSP-capable and all three versions are
     * present.
     */
    public static void reportDeviceAnalytics(MotivActivity activity) {
        AudioDeviceManager manager = AudioDeviceManager.INSTANCE;
        AudioDevice device = manager.device;
        AnalyticsManager.AnalyticsTracker tracker;
        if(device != null && !activity.analyticsSent) {
            String productName = device.getProductName();
            AudioDevice current = manager.device;
            // The same singleton slot is read again here, so known is false only if the slot was
            // emptied in between or isKnownDevice rejects the vendor and product ids.
            boolean known = current == null ? false : CollectionChecks.isKnownDevice(current.getVendId(), current.getProdId());
            if(known) {
                String dsp = activity.dspVersion;
                if(dsp != null && !dsp.isEmpty()) {
                    String fwVersion = activity.deviceFirmwareVersion;
                    if(fwVersion != null && !fwVersion.isEmpty()) {
                        tracker = AnalyticsManager.tracker;
                        dsp = activity.dspVersion;
                        fwVersion = activity.deviceFirmwareVersion;
                        tracker.trackAddToCart(productName, dsp, fwVersion, "NA");
                        activity.analyticsSent = true;
                    }
                }
            } else {
                boolean capable = CollectionChecks.isDspCapable();
                if(capable) {
                    String dsp = activity.dspVersion;
                    if(dsp != null && !dsp.isEmpty()) {
                        String fwVersion = activity.deviceFirmwareVersion;
                        if(fwVersion != null && !fwVersion.isEmpty()) {
                            String latestFwVersion = activity.latestFirmwareVersion;
                            if(latestFwVersion != null && !latestFwVersion.isEmpty()) {
                                tracker = AnalyticsManager.tracker;
                                dsp = activity.dspVersion;
                                fwVersion = activity.deviceFirmwareVersion;
                                String firmware = activity.latestFirmwareVersion;
                                tracker.trackAddToCart(productName, dsp, fwVersion, firmware);
                                activity.analyticsSent = true;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the USB handling once the audio service is bound: AudioServiceHolder calls this when
     * the device is set up again.
     */
    public void setupAudio() {
        super.registerUsbReceiver();
    }

    @Override
    public void releaseAudioFocus() {
        super.releaseAudioFocus();
    }

    @Override
    public int requestAudioFocus() {
        return super.requestAudioFocus();
    }

    /**
     * Stores the absolute recording directory under recording_path. apply writes to disk in the
     * background, but later reads in this process see the new value at once.
     */
    public final void saveRecordingPath() {
        String dirPath = MediaStoreUtils.getRecordingDir(this).getAbsolutePath();
        prefsEditor.putString("recording_path", dirPath);
        prefsEditor.apply();
    }

    /**
     * Dismisses the snackbar only if it is shown, and clears pendingSnackbar only in that case.
     * The reference is dropped either way, so a snackbar that was only queued is forgotten.
     */
    public void dismissSnackbar() {
        Snackbar snackbar = this.snackbar;
        if (snackbar != null) {
            if (snackbar.isShown()) {
                this.snackbar.dismiss();
                this.pendingSnackbar = false;
            }
            this.snackbar = null;
        }
    }

    /**
     * Turns the video-app prompt off for good. checkVideoApp reads the same check_video_app flag
     * and shows nothing once it is false.
     */
    public void disableVideoPrompt() {
        SharedPreferences prefs = PreferenceHelper.getPrefs(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("check_video_app", false);
        editor.apply();
        androidx.appcompat.app.AlertDialog dialog = this.videoPromoDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.videoPromoDialog = null;
        }
    }

    /**
     * Closes the firmware progress dialog, the spinner and the snackbar, and resets
     * MediaStoreUtils. It runs on a disconnect and on restart. Each dialog field is nulled after
     * dismissal so later calls create fresh dialogs.
     */
    public final void dismissDialogs() {
        FirmwareUpdater updater = this.firmwareUpdater;
        if (updater != null) {
            androidx.appcompat.app.AlertDialog dialog = updater.progressDialog;
            if (dialog != null) {
                dialog.dismiss();
                updater.progressDialog = null;
            }
        }
        // Dismissing the spinner also fires dismissDialogListener, which nulls the same field.
        androidx.appcompat.app.AlertDialog dialog = this.delayedDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.delayedDialog = null;
        }
        this.mediaStoreUtils.reset();
        dismissSnackbar();
    }

    /**
     * A USB device that is present supplies its product name. Otherwise the headset monitor's
     * builtInMicActive flag chooses between the two label strings.
     */
    public final String getMicLabel() {
        AudioDeviceManager man = AudioDeviceManager.INSTANCE;
        AudioDevice device = man.device;
        if(device != null && device.isUsb()) {
            return device.getProductName();
        } else {
            boolean builtInActive = this.micMonitor.builtInMicActive;
            return builtInActive ? this.resources.getString(R.string.txt_external_mic_label) : this.resources.getString(R.string.txt_builtin_mic_label);
        }
    }

    /**
     * True while the tab host reports an active recording. Callers use it to decide whether to
     * discard a recording or leave it alone.
     */
    public boolean isAudioActive() {
        return this.recordFragment.isRecordingActive();
    }

    /**
     * playbackState 0 means not playing: the media controller is told to play and the state
     * becomes 1. Any other value sends pause and resets the state to 0. When demoAudio is set,
     * playSilentSound runs first.
     */
    public void togglePlayback(boolean demoAudio) {
        if(demoAudio) {
            this.playSilentSound();
        }

        if(this.playbackState == 0) {
            MediaControllerCompat.getMediaController(this).getTransportControls().play();
            this.playbackState = 1;
        } else {
            MediaControllerCompat.getMediaController(this).getTransportControls().pause();
            this.playbackState = 0;
        }
    }

    /**
     * Runs on each resume once isStarted is set. It shows the welcome cards once, and closes a
     * rationale dialog if the permissions were granted meanwhile, finishing the recorder and
     * storage setup. It may show a spinner, registers for microphone changes, and refreshes the
     * microphone label.
     */
    public final void onResumeChecks() {
        boolean needsWelcome = false;
        if(PermissionChecker.hasRequiredPermissions()) {
            Context localContext = this.context;
            SharedPreferences prefs = localContext.getSharedPreferences(
                    "com.galrera.motiv", Context.MODE_PRIVATE);
            boolean showWelcome = prefs.getBoolean("prefsWelcomeScreen", true);
            // The flag is cleared before the welcome activity starts, so the welcome cards never
            // show a second time, even if the first showing is interrupted.
            if(showWelcome) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("prefsWelcomeScreen", false);
                editor.apply();
                needsWelcome = true;
            }

            if(needsWelcome) {
                startActivity(new Intent(this, WelcomeCardsActivity.class));
            }
        }

        Dialog dialog = this.permissionDialog;
        // Same grant path as onRequestPermissionsResult. The recorder is created and started only
        // if it is not ready, then the path is saved and the library is told storage is ready.
        if(dialog != null && dialog.isShowing() && PermissionChecker.hasRequiredPermissions()) {
            this.permissionDialog.dismiss();
            this.recordPermission.granted = true;
            this.recordPermission.rationalePending = false;
            RecordingSessionFragment session = this.recordFragment.recordFragment;
            if(!session.recorderReady) {
                session.initRecorder();
                session.startRecorderAsync();
            }

            saveRecordingPath();
            this.recordFragment.myRecordingsFragment.onStorageReady(true);
        }

        // Consumes the flag that onPause sets, so the tab content is refreshed at most once per
        // pause.
        if(this.shouldResumeRecording) {
            this.recordFragment.updateTabContent();
            this.shouldResumeRecording = false;
        }

        // The spinner is shown only when the delayed prompt applies and the device manager
        // refreshed less than 5 s ago. For example, a refresh 1200 ms ago gives max(3800, 5000) =
        // 5000 ms.
        if(CollectionChecks.needsDelayedPrompt()) {
            AudioDeviceManager man = AudioDeviceManager.INSTANCE;
            long difference = System.currentTimeMillis() - man.lastRefreshTime;
            if(difference < 5000L) {
                this.showDelayedDialog(Math.max(5000L - difference, 5000L));
            }
        }

        // Registers for onBuiltInMic and onExternalMic, then sets the label for whichever input is
        // current.
        this.micMonitor.listeners.add(this);
        this.onDeviceNameChanged(this.getMicLabel());
    }

    /**
     * Acts only on the library tab (position 2). A player that is not ready is created and
     * started, and if it is then playing, playback and progress updates are started.
     */
    @Override
    public void onConnected() {
        MainTabsFragment tabs = this.recordFragment;
        boolean inTab = tabs.tabLayout.getSelectedTabPosition() == 2;
        if(inTab) {
            RecordingFragment playback = tabs.myRecordingsFragment;
            if(!playback.playerReady) {
                playback.initPlayer();
                playback.startPlayingCurrent();
                if(playback.isPlaying()) {
                    playback.startPlayback();
                    playback.scheduleProgressUpdate();
                }
            }
        }

    }

    /**
     * Returns the screens to a no-device state. It stops the USB receiver and all playback,
     * unlocks the gain and lock controls in the record and advanced tabs, and ends an active
     * recording. It refreshes the library selection if something still plays, relabels the
     * microphone, and for an open device releases it and shuts down the controller's handle.
     * onDestroy calls it while unbinding the audio service.
     */
    public void resetAudioState() {
        this.unregisterUsbReceiver();
        this.recordFragment.stopAllPlayback();
        MainTabsFragment tabs = this.recordFragment;

        tabs.playbackFragment.setGainControlsLocked(false);
        MicGainFragment gainFrag = tabs.playbackFragment.gainFragment;
        if(gainFrag != null) {
            gainFrag.setInputDisabled(false);
        }
        AdvancedSettingsFragment.LockController lockGroup = tabs.advSettingsFragment.lockController;
        if(lockGroup != null) {
            // The flag is cleared before notifyListeners, so the listeners read the unlocked
            // state.
            lockGroup.locked = false;
            lockGroup.notifyListeners();
        }

        MicGainFragment advGain = tabs.advSettingsFragment.gainFragment;
        if(advGain != null) {
            advGain.setInputDisabled(false);
        }

        if(this.isAudioActive()) {
            this.recordFragment.stopRecordingSession();
        }
        RecordingFragment playback = this.recordFragment.myRecordingsFragment;
        boolean active = playback != null && playback.isPlaying();
        if(active) {
            this.recordFragment.refreshMyRecordingsSelection(false);
        }

        this.onDeviceNameChanged(this.getMicLabel());
        AudioDeviceManager man = AudioDeviceManager.INSTANCE;
        AudioDevice device = man.device;
        // Only an open device is released. releaseDevice runs before the device handle is shut
        // down.
        if(device != null && device.isOpen()) {
            man.releaseDevice();
            AppServices dev = this.app.controller.deviceHandle;
            if(dev != null) {
                dev.shutdown();
            }
        }

    }

    /**
     * Refreshes the tab content when the playback side reports a stop.
     */
    @Override
    public void onStop2() {
        this.recordFragment.updateTabContent();
    }

    /**
     * setDefaultNightMode only stores the mode in this AppCompat: the activity's resources take
     * the stored theme here (for the system option, the system's mode), so colours read next are
     * the theme's.
     */
    public void applyNightMode() {
        Configuration config = new Configuration(this.getResources().getConfiguration());
        // Clears the night bits and sets YES or NO, leaving the other uiMode bits alone. For
        // example, NORMAL|NIGHT_NO with night active becomes NORMAL|NIGHT_YES.
        config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | (MediaStoreUtils.isNightActive(this) ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
        this.getResources().updateConfiguration(config, null);
    }

    /**
     * Callers pass whether night is active. Colours are read again from resources, so they follow
     * the current night configuration. The toolbar, status bar, navigation bar and navigation icon
     * are recoloured, the navigation-bar appearance is set, the tabs are re-themed and the menu is
     * rebuilt.
     */
    public void applyTheme(boolean launchedByErrorDialog) {
        int toolbarBg = this.getColor(R.color.color_tool_bar_bg);
        int statusBarBg = this.getColor(R.color.color_status_bar_bg);
        this.toolbar.setBackgroundColor(toolbarBg);
        Window window = this.getWindow();
        window.setStatusBarColor(statusBarBg);
        this.toolbar.setTitleTextColor(this.getColor(R.color.color_text_primary));

        // Only some pages set a navigation icon (see updateNavigation), so a null icon is skipped.
        Drawable overflow = this.toolbar.getNavigationIcon();
        if(overflow != null) {
            overflow.setTint(this.getColor(R.color.color_app_branded));
        }

        this.getWindow().setNavigationBarColor(this.getColor(R.color.color_motiv_app_bg));
        window = this.getWindow();
        if(window != null) {
            if(AndroidVersion.isAndroid11OrNewer()) {
                WindowInsetsController ins = window.getInsetsController();
                if(ins != null) {
                    if(!launchedByErrorDialog) {
                        // The second argument is the mask, so only this bit changes: it is set
                        // for the light theme and cleared at night.
                        ins.setSystemBarsAppearance(
                                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                    } else {
                        ins.setSystemBarsAppearance(
                                0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                    }
                }
            } else if(!launchedByErrorDialog) {
                // Before Android 11, this sets the whole flag word to this one flag and drops
                // any other visibility flags.
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            } else {
                int flags = this.getWindow().getDecorView().getSystemUiVisibility();
                // Unlike the branch above, this keeps the other flags.
                window.getDecorView().setSystemUiVisibility(
                        flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }

        this.recordFragment.applyThemeColors(launchedByErrorDialog);
        this.invalidateOptionsMenu();
        // A showing video dialog was inflated with the old colours, so it is dismissed and
        // checkVideoApp builds it again.
        Dialog promo = this.videoPromoDialog;
        if(promo != null && promo.isShowing()) {
            this.videoPromoDialog.dismiss();
            this.checkVideoApp();
        }
    }

    /**
     * Re-themes only when the current night state differs from the last one applied, so repeated
     * calls with the same state do nothing.
     */
    public final void checkNightMode() {
        boolean isNight = MediaStoreUtils.isNightActive(this);
        if(this.nightModeActive != isNight) {
            this.applyTheme(isNight);
            this.nightModeActive = isNight;
        }

    }

    /**
     * Page 0 is the device page, 1 record, 2 library and 3 app settings. Any other id returns with
     * only the navigation icon cleared. The icon is cleared first, so only library selection mode
     * puts back a back arrow. TitleVisibilityUpdater applies the chosen title and tab visibility
     * 50 ms later.
     */
    public void updateNavigation(int pageId) {
        this.toolbar.setNavigationIcon(null);
        boolean showTabs = false;
        String title;
        if(pageId != 0) {
            if(pageId != 1) {
                if(pageId != 2) {
                    if(pageId != 3) {
                        return;
                    }

                    title = this.resources.getString(R.string.txt_navigation_app_settings);
                } else if(this.recordFragment.isSelectionMode()) {
                    this.toolbar.setNavigationIcon(R.drawable.ic_back);
                    String desc = this.resources.getString(R.string.txt_back_button);
                    this.toolbar.setNavigationContentDescription(desc);
                    Context ctx = this.context;
                    int brandedColor = ctx.getColor(R.color.color_app_branded);
                    PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
                    PorterDuffColorFilter filter = new PorterDuffColorFilter(brandedColor, mode);
                    Drawable nav = this.toolbar.getNavigationIcon();
                    Objects.requireNonNull(nav);
                    nav.setColorFilter(filter);
                    title = this.resources.getString(R.string.txt_recently_deleted);
                    this.toolbar.setNavigationOnClickListener(new ActivityExitClickListener(this, 1));
                } else {
                    title = this.resources.getString(R.string.txt_navigation_library);
                }
                // Both the library page and the app settings page reach this line, so both show
                // the tabs.
                showTabs = true;
            } else {
                title = this.resources.getString(R.string.txt_navigation_record);
                MainTabsFragment tabs = this.recordFragment;
                // The record page passes the touch-exploration state to showRecordDone and keeps
                // the tabs hidden while touch exploration is on.
                tabs.playbackFragment.showRecordDone(this.touchExplorationEnabled, true);
                if(!this.touchExplorationEnabled) {
                    showTabs = true;
                }
            }
        } else if(!CollectionChecks.isDemoMode() && !this.recordFragment.isRecordingActive()) {
            title = this.resources.getString(R.string.txt_demo_shure_motiv_audio);
        } else {
            title = this.resources.getString(R.string.txt_navigation_device);
            showTabs = true;
        }

        this.handler2.postDelayed(new TitleVisibilityUpdater(this, title, showTabs), 50L);
    }

    /**
     * With an open device, an active recording is finished and stopped and pendingInit is cleared.
     * Otherwise, ongoing library playback is paused and pendingInit is set, so onNext resumes it.
     * Either way the player is released with an open device.
     */
    @Override
    public void onPlay() {
        MainTabsFragment tabs = this.recordFragment;
        if(tabs != null) {
            AudioDeviceManager man = AudioDeviceManager.INSTANCE;
            AudioDevice device = man.device;
            if(device != null && device.isOpen()) {
                if(tabs.isRecordingActive()) {
                    tabs.finishRecording();
                    tabs.stopRecordingSession();
                    tabs.pendingInit = false;
                } else if(tabs.myRecordingsFragment.isPlaying()) {
                    tabs.pendingInit = true;
                    tabs.myRecordingsFragment.togglePlayPause();
                }

                tabs.myRecordingsFragment.releasePlayer(true, true);
            }
        }
    }

    /**
     * Shows a spinner for delay milliseconds unless one is already up. A delay of zero or less
     * shows nothing; setLoading calls SpinningDialog itself to pass 0.
     */
    public final void showDelayedDialog(long delay) {
        if(this.delayedDialog == null && delay > 0L) {
            this.delayedDialog = SpinningDialog.showSpinner(this, delay);
            this.delayedDialog.setOnDismissListener(this.dismissDialogListener);
        }
    }

    @Override
    public void onReady() {
        this.recordFragment.setPlaybackProgressVisible(false);
        AdvancedSettingsFragment advSettings = this.recordFragment.advSettingsFragment;
        if(advSettings != null) {
            advSettings.hideDeviceControls();
        }

    }

    /**
     * While the flag is on and the video package is not installed, shows a non-cancelable
     * promotion. Its positive button opens a market link, the negative one runs OwnerClickListener
     * with mode 0, and keys go to ActivityKeyListener. If the package is found, the flag is turned
     * off so the lookup is not repeated.
     */
    public final void checkVideoApp() {
        SharedPreferences prefs = PreferenceHelper.getPrefs(this);
        boolean enabled = prefs.getBoolean("check_video_app", true);
        if(enabled) {
            PackageManager pm = this.getPackageManager();
            boolean installed;
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that is how installed becomes false.
            try {
                pm.getPackageInfo("com.galrera.motiv.video", PackageManager.GET_ACTIVITIES);
                installed = true;
            } catch (PackageManager.NameNotFoundException ex) {
                installed = false;
            }

            if(!installed) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                int layoutId = R.layout.video_promotion;
                View view = inflater.inflate(layoutId, null);
                builder.setView(view);
                builder.setCancelable(false);
                this.videoPromoDialog = builder.create();

                Button buttonOk = view.findViewById(R.id.buttonPositive);
                MarketLinkClickListener l = new MarketLinkClickListener(this, this);
                buttonOk.setOnClickListener(l);
                Button buttonCancel = view.findViewById(R.id.buttonNegative);
                OwnerClickListener l2 = new OwnerClickListener(this, 0);
                buttonCancel.setOnClickListener(l2);

                ActivityKeyListener l3 = new ActivityKeyListener(this);
                this.videoPromoDialog.setOnKeyListener(l3);
                this.videoPromoDialog.show();
            } else {
                SharedPreferences prefs1 = PreferenceHelper.getPrefs(this);
                SharedPreferences.Editor editor = prefs1.edit();
                editor.putBoolean("check_video_app", false);
                editor.apply();
            }
        }

    }

    /**
     * The record tab's gain label switches to the built-in device name, and an active recording is
     * stopped. Library playback is paused, with its current position stored in both pendingSeekMs
     * and seekPosition and the play buttons deselected.
     */
    @Override
    public void onBuiltInMic() {
        MainTabsFragment tabs = this.recordFragment;
        app.recording.RecordingFragment playback = tabs.playbackFragment;
        Resources res = playback.resources;
        if(res != null) {
            String label = MediaStoreUtils.getBuiltInDeviceName(res);
            playback.gainFragment.refreshDeviceName(label);
        }

        boolean active = playback.isActive();
        if(active) {
            playback.stopRecording(true);
        }

        RecordingFragment myRec = tabs.myRecordingsFragment;
        if(myRec.audioPlayer != null && myRec.isPlaying()) {
            myRec.pendingSeek = false;
            myRec.audioPlayer.pause();
            myRec.playState = RecordingFragment.PlayState.PAUSED;
            int pos = myRec.audioPlayer.getCurrentPosition();
            myRec.pendingSeekMs = pos;
            myRec.seekPosition = pos;
            myRec.setPlayButtonsSelected(false);
        }

    }

    /**
     * Requests whichever permissions in the set for this SDK level are not yet held, using request
     * code 1, which onRequestPermissionsResult checks. From Android 13 (TIRAMISU) the media set is
     * used, earlier the legacy set. With nothing left to ask, it returns before stamping the time,
     * and no result arrives.
     */
    public final void startUpdateCheck() {
        String[] perms;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms = PermissionChecker.filterMissing(PermissionChecker.mediaPermissions);
        } else {
            perms = PermissionChecker.filterMissing(PermissionChecker.legacyPermissions);
        }

        if(perms.length == 0) {
            return;
        }
        // Stamped just before the request so the result handler can tell how quickly a denial came
        // back.
        this.lastPermissionRequestTime = SystemClock.elapsedRealtime();
        ActivityCompat.requestPermissions(this, perms, 1);
    }

    /**
     * Disables the gain controls in the record and advanced tabs, skipping a tab whose gain
     * fragment is absent.
     */
    @Override
    public void onPrepared() {
        MainTabsFragment tabs = this.recordFragment;
        MicGainFragment gain = tabs.playbackFragment.gainFragment;
        if(gain != null) {
            gain.setGainControlEnabled(false);
        }

        MicGainFragment advGain = tabs.advSettingsFragment.gainFragment;
        if(advGain != null) {
            advGain.setGainControlEnabled(false);
        }

    }

    /**
     * On the library tab with no recording, play/pause is toggled. On the record tab (position 1),
     * or whenever a recording is active, the record tab's startRecording runs instead.
     */
    @Override
    public void onPause2() {
        MainTabsFragment tabs = this.recordFragment;
        if(tabs != null) {
            if(tabs.getSelectedTabPosition() == 2 && tabs.myRecordingsFragment != null && !tabs.isRecordingActive()) {
                tabs.myRecordingsFragment.togglePlayPause();
            } else if(tabs.getSelectedTabPosition() == 1 || tabs.isRecordingActive()) {
                app.recording.RecordingFragment playback = tabs.playbackFragment;
                if(playback != null) {
                    playback.startRecording();
                }
            }
        }
    }

    /**
     * Relabels the record tab for an external microphone and stops a recording in progress, as
     * onBuiltInMic does, without touching library playback.
     */
    @Override
    public void onExternalMic() {
        app.recording.RecordingFragment playback = this.recordFragment.playbackFragment;
        playback.gainFragment.refreshDeviceName(playback.getString(R.string.txt_external_mic_label));
        if(playback.isActive()) {
            playback.stopRecording(true);
        }
    }

    /**
     * subsequent matters only for connects. A later connection shows a 5 s spinner if none is up
     * and the delayed prompt applies, then shows the tip dialog and releases the advanced tab's
     * device state. A disconnect under touch exploration clears pendingSnackbar and updates the
     * record-done view; every disconnect closes the dialogs.
     */
    @Override
    public void onConnectionChanged(boolean connected, boolean subsequent) {
        if(connected) {
            if(subsequent) {
                if(this.delayedDialog == null && CollectionChecks.needsDelayedPrompt()) {
                    this.showDelayedDialog(5000L);
                }

                this.mediaStoreUtils.showTipDialog(this);
                this.recordFragment.advSettingsFragment.releaseDeviceState();
            }
        } else {
            if(this.touchExplorationEnabled) {
                this.pendingSnackbar = false;
                app.recording.RecordingFragment playback = this.recordFragment.playbackFragment;
                playback.showRecordDone(true, false);
            }
            dismissDialogs();
        }
    }

    /**
     * A playback error stops the record tab's recording when that tab exists.
     */
    @Override
    public void onError() {
        app.recording.RecordingFragment playback = this.recordFragment.playbackFragment;
        if(playback != null) {
            playback.stopRecording(true);
        }

    }

    /**
     * Forwards every result to the fragment in container_body, if there is one.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        androidx.fragment.app.Fragment frag = this.getSupportFragmentManager().findFragmentById(R.id.container_body);
        if(frag == null) {
            return;
        }
        frag.onActivityResult(request, result, data);
    }

    /**
     * An expanded sliding panel takes the back press first. With no recording and no library
     * playback, the record tab stops playback and exits through the default handling. Selection
     * mode returns to the normal list, and other pages call resetAfterRecording.
     */
    @Override
    public void onBackPressed() {
        this.wasRecording = this.recordFragment.isRecordingActive();
        SlidingUpPanelLayout layout = this.recordFragment.myRecordingsFragment.slidingLayout;
        SlidingUpPanelLayout.PanelState state = layout.getPanelState();
        boolean expanded = state == SlidingUpPanelLayout.PanelState.EXPANDED;
        if(expanded) {
            this.recordFragment.myRecordingsFragment.setPanelVisible(true);
        } else {
            if(!this.wasRecording) {
                RecordingFragment playback = this.recordFragment.myRecordingsFragment;
                if(playback == null || !playback.isPlayingOrPaused()) {
                    if(this.recordFragment.isRecordTab()) {
                        this.recordFragment.stopAllPlayback();
                        this.recordFragment.refreshMyRecordingsSelection(false);
                        super.onBackPressed();
                        return;
                    }
                    if(this.recordFragment.isSelectionMode()) {
                        MainTabsFragment tabs = this.recordFragment;
                        RecordingFragment recordings = tabs.myRecordingsFragment;
                        // A new NormalListMode is installed as actionMode and told to leave
                        // selection, then the tab host is notified for tab 2.
                        RecordingFragment.NormalListMode callback = recordings.new NormalListMode(null);
                        recordings.actionMode = callback;
                        callback.exitNormalMode();
                        tabs.notifyActivityTab(2);
                        return;
                    }
                    this.recordFragment.resetAfterRecording();
                    return;
                }
            }

            // Reached while recording or playing. The record tab moves the task to the back, so
            // the activity and its session stay alive; other pages call resetAfterRecording.
            if(this.recordFragment.isRecordTab()) {
                this.moveTaskToBack(false);
            } else {
                this.recordFragment.resetAfterRecording();
            }

        }
    }

    /**
     * A locale change updates the default locale and rebuilds the tab titles. Night mode is
     * checked again on every change. On an actual rotation, a showing video dialog is rebuilt for
     * the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Locale locale = newConfig.getLocales().get(0);
        boolean changed = !this.locale.equals(locale);
        if(changed) {
            this.locale = locale;
            Locale.setDefault(locale);
            Context ctx = this.context;
            ctx.createConfigurationContext(newConfig);
        }

        super.onConfigurationChanged(newConfig);
        if(changed) {
            this.recordFragment.resetTabs();
        }

        this.checkNightMode();
        int orientation = newConfig.orientation;
        // The stored orientation changes only on a rotation, and the check against 0 ignores the
        // starting value of -1.
        boolean rotated = this.lastOrientation > 0 && this.lastOrientation != orientation;
        if(rotated) {
            Dialog promo = this.videoPromoDialog;
            if(promo != null && promo.isShowing()) {
                this.videoPromoDialog.dismiss();
                this.checkVideoApp();
            }

            this.lastOrientation = orientation;
        }

    }

    /**
     * Without the splash flag and without saved state, this only starts SplashActivity and
     * finishes, leaving initialized false. Otherwise it clears the flag, starts and binds the
     * audio proxy service, reports a failed file operation, replaces fragments and observers,
     * inflates the layout and registers four receivers. It then asks for permissions or saves the
     * recording path, starts the update monitor, and marks itself initialized. The accessibility
     * listener and callbacks are set up on both paths.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context ctx = this.getApplicationContext();
        SharedPreferences prefs = PreferenceHelper.getPrefs(ctx);
        boolean launchedBySplashScreen = prefs.getBoolean("prefsLaunchedBySplashActivity", false);
        Objects.toString(savedInstanceState);
        if(!launchedBySplashScreen && savedInstanceState == null) {
            startActivity(new Intent(this, SplashActivity.class));
            this.initialized = false;
            finish();
        } else {
            // The flag is reset so the next cold launch goes through the splash activity again.
            if(launchedBySplashScreen) {
                Context ctx1 = this.getApplicationContext();
                SharedPreferences prefs1 = PreferenceHelper.getPrefs(ctx1);
                SharedPreferences.Editor editor = prefs1.edit();
                editor.putBoolean("prefsLaunchedBySplashActivity", false);
                editor.apply();
            }

            Context applicationCtx = this.getApplicationContext();
            Intent proxyIntent = new Intent(applicationCtx, MotivAudioProxyService.class);
            // Starting the service as well as binding it keeps the service running after the
            // binding ends.
            applicationCtx.startService(proxyIntent);
            Intent intent = new Intent(applicationCtx, MotivAudioProxyService.class);
            boolean bound = applicationCtx.bindService(intent, AudioServiceHolder.serviceConnection, Context.BIND_AUTO_CREATE);
            if(!bound) {
                Log.e("MY_APP_TAG", "Error: The requested service doesn't exist, or this client isn't allowed access to it.");
            }

            // The static handle lets AudioServiceHolder reach this instance; onDestroy clears it.
            AudioServiceHolder.activityHandle = this;
            this.context = this;
            this.resources = this.getResources();

            Context ctx3 = this.getApplicationContext();
            SharedPreferences prefs3 = PreferenceHelper.getPrefs(ctx3);
            boolean fileOpHasFlag = prefs3.getBoolean("prefsFileOperationStart", false);
            // When the flag is set, the file-operation failure notice is shown with a no-op button
            // handler, and setConversionFlag is called with false.
            if(fileOpHasFlag) {
                String[] options = new String[]{"",
                        this.resources.getString(R.string.txt_file_last_operation_fail_message),
                        this.resources.getString(R.string.txt_ok_button)};
                DialogFactory.showTwoButtonDialog(this.context, options,
                        this.messageCallback, DialogFactory.FileAction.NO_OP);
                Context ctx4 = this.getApplicationContext();
                MediaStoreUtils.setConversionFlag(ctx4, false);
            }

            // After recreation, the restored fragments are removed one by one, because a new
            // MainTabsFragment replaces container_body below.
            if(savedInstanceState != null) {
                FragmentManager fm = this.getSupportFragmentManager();
                for (androidx.fragment.app.Fragment frag : fm.getFragments()) {
                    if(frag != null) {
                        androidx.fragment.app.FragmentTransaction trans = fm.beginTransaction();
                        trans.remove(frag);
                        trans.commit();
                    }
                }
            }

            this.locale = Locale.getDefault();
            this.handler2 = new Handler(Looper.myLooper());
            Context settingsCtx = this.getApplicationContext();
            // An observer left by an earlier instance is unregistered and removed from the device
            // listeners first, so only the new observer stays registered.
            if(SettingsObserverHelper.observer != null) {
                settingsCtx.getContentResolver().unregisterContentObserver(SettingsObserverHelper.observer);
                AudioDeviceManager man1 = AudioDeviceManager.INSTANCE;
                SettingsObserverHelper.SettingsObserver observer = SettingsObserverHelper.observer;
                // Changes to deviceChangeListeners are made while holding that list's own lock.
                synchronized (man1.deviceChangeListeners) {
                    man1.deviceChangeListeners.remove(observer);
                }
                SettingsObserverHelper.observer = null;
            }

            Handler mainHandler = new Handler(Looper.getMainLooper());
            SettingsObserverHelper.observer =
                    new SettingsObserverHelper.SettingsObserver(settingsCtx, mainHandler);
            // Passing true also matches descendant URIs, so a change to any setting under
            // Settings.System reaches the observer.
            settingsCtx.getContentResolver()
                    .registerContentObserver(Settings.System.CONTENT_URI, true, SettingsObserverHelper.observer);

            AudioDeviceManager man2 = AudioDeviceManager.INSTANCE;
            SettingsObserverHelper.SettingsObserver observer2 = SettingsObserverHelper.observer;
            synchronized (man2.deviceChangeListeners) {
                man2.deviceChangeListeners.add(observer2);
            }
            UsbController usb = this.app.controller;
            // The controller calls this instance back. onRestart sets the listener again.
            usb.listener = this;
            this.mediaStoreUtils = new MediaStoreUtils();
            usb.advancedParamsListener = this;
            this.setContentView(R.layout.activity_motiv);
            int orientation = this.getResources().getConfiguration().orientation;
            this.lastOrientation = orientation;
            this.isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
            this.toolbar = this.findViewById(R.id.toolbar);
            String title = this.resources.getString(R.string.txt_navigation_record);
            this.toolbar.setTitle(title);
            SharedPreferences prefs5 = this.getSharedPreferences(
                    "com.galrera.motiv", Context.MODE_PRIVATE);
            this.deviceManager = this.app.deviceBridge;
            // Device events arrive through uiDelegate and are handled by a DeviceListener.
            this.uiDelegate = new UiThreadDelegate(this, new DeviceListener());
            this.deviceManager.addListener(this.uiDelegate);
            this.prefsEditor = prefs5.edit();
            Toolbar bar = this.toolbar;
            this.setSupportActionBar(bar);
            FragmentManager fm2 = this.getSupportFragmentManager();
            this.recordFragment = (MainTabsFragment) fm2.findFragmentById(R.id.container_body);
            this.recordFragment = new MainTabsFragment();
            androidx.fragment.app.FragmentTransaction trans2 = fm2.beginTransaction();
            trans2.replace(R.id.container_body, this.recordFragment);
            trans2.commit();
            this.recordFragment.activityCallback = this;
            IntentFilter localeFilter = new IntentFilter();
            localeFilter.addAction("android.intent.action.LOCALE_CHANGED");
            this.registerReceiver(this.localeReceiver, localeFilter);
            IntentFilter batteryFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
            this.registerReceiver(this.batteryReceiver, batteryFilter);
            IntentFilter shutdownFilter = new IntentFilter();
            shutdownFilter.addAction("android.intent.action.ACTION_SHUTDOWN");
            shutdownFilter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
            this.registerReceiver(this.shutdownReceiver, shutdownFilter);
            IntentFilter videoFilter = new IntentFilter("com.galrera.motiv.video.ACTION_VIDEO_APP_OPEN_DEVICE");
            this.registerReceiver(this.videoReceiver, videoFilter);
            int textColor = this.getColor(R.color.color_text_primary);
            this.toolbar.setTitleTextColor(textColor);
            // Without the permissions, the request is made now. The path is saved later in
            // onRequestPermissionsResult or onResumeChecks once the permissions are granted.
            if(PermissionChecker.hasRequiredPermissions()) {
                this.saveRecordingPath();
            } else {
                this.startUpdateCheck();
            }

            // Reads prefsScreenOn, which defaults to off, before applying it to the window.
            ScreenAwakeActivity.keepAwakeEnabled = PreferenceHelper.getPrefs(this).getBoolean("prefsScreenOn", false);
            this.updateKeepScreenOn();
            this.micMonitor = HeadsetMonitor.instance;
            this.initialized = true;
            DeviceSession session = this.app.updater;
            this.updateSource = session;
            if(session != null) {
                Application appCtx = this.getApplication();
                // The session is used as a ServiceFactory whose instance is a ManifestUpdater; the
                // casts here and below hold only for those types.
                TestModeState inst = ((ServiceFactory)session).getInstance(appCtx);
                this.updateChecker2 = inst;
                if(inst != null) {
                    TestModeState.UpdateResult listener = this.updateListener;
                    ManifestUpdater updater = (ManifestUpdater)inst;
                    if(listener != null) {
                        updater.listener = listener;
                    }

                    TestModeState.UpdateRequest request = ((ServiceFactory)this.updateSource).request;
                    ManifestUpdater updater2 = (ManifestUpdater)inst;
                    if(!((UpdateMonitor)updater2.monitor).isStarted()) {
                        long lastUpdateTime = ((DownloadStorage)updater2.prefs).preferences
                                .getLong("last_time_package_info_updated", 0L);
                        long now = System.currentTimeMillis();
                        long timeSinceUpdate = now - lastUpdateTime;
                        // The first check waits out the rest of normalPeriod since the stored
                        // update time. For example, with a 10 h period and an update 3 h ago the
                        // delay is 7 h. With no stored time (0), or with an update older than the
                        // period, the delay is 0 and the check starts at once.
                        long updateDelay = 0L;
                        if(lastUpdateTime > 0L) {
                            long interval = updater2.normalPeriod;
                            if(timeSinceUpdate <= interval) {
                                updateDelay = interval - timeSinceUpdate;
                            }
                        }

                        UpdateScheduler scheduler = updater2.monitor;
                        TestModeState.UpdateResult currentListener = updater2.listener;
                        Boolean autoRetry = Boolean.FALSE;
                        ((UpdateMonitor)scheduler).start(updateDelay, currentListener, request, autoRetry);
                    } else {
                        Log.w("FwServerCheckerImpl", "Already STARTED");
                    }
                }
            }

            MediaStoreUtils.setPromptFlag(this.getApplicationContext(), false);
            // UpdateManager.instance is created lazily and shared. onDestroy resets its state and
            // references but keeps the instance.
            if(UpdateManager.instance == null) {
                UpdateManager.instance = new UpdateManager();
            }
            this.updateChecker = UpdateManager.instance;
            AnalyticsManager.tracker.onUpdate();
            this.app.pendingActivity = null;
        }

        // Skipped on the splash redirect, where the activity is already finishing.
        if(this.initialized) {
            this.checkVideoApp();
        }
        // These run on both paths of onCreate, which is why onDestroy removes the listener before
        // it checks initialized.
        this.accessibilityManager = (AccessibilityManager) this.getSystemService(Context.ACCESSIBILITY_SERVICE);
        this.touchExplorationListener = new TouchExplorationListener(this);
        this.accessibilityManager.addTouchExplorationStateChangeListener(this.touchExplorationListener);
        this.callbacks = new ActivityHolder(this);
    }

    /**
     * The accessibility listener is removed whatever onCreate did, while the rest runs only when
     * initialized. A recording is discarded if active, or if its save dialog is still showing.
     * Then the listeners, receivers, device handle, stored keys, headset monitor, service binding,
     * dialogs and both update checkers are torn down.
     */
    @Override
    public void onDestroy() {
        if(this.accessibilityManager != null && this.touchExplorationListener != null) {
            this.accessibilityManager.removeTouchExplorationStateChangeListener(this.touchExplorationListener);
            this.touchExplorationListener = null;
        }
        if(this.initialized) {
            if(!this.isAudioActive()) {
                RecordingSessionFragment frag = this.recordFragment.recordFragment;
                if(frag != null && frag.isSaveDialogShowing()) {
                    this.recordFragment.discardRecording();
                }
            } else {
                this.recordFragment.discardRecording();
            }

            this.deviceManager.removeListener(this.uiDelegate);
            this.unregisterReceiver(this.localeReceiver);
            UsbController ctrlr = this.app.controller;
            if(ctrlr.deviceHandle != null) {
                ctrlr.deviceHandle.shutdown();
            }
            ctrlr.usbDevice = null;
            // device_name and IsRecordingStarted are removed so a later launch starts without
            // them.
            this.prefsEditor.remove("device_name");
            this.prefsEditor.remove("IsRecordingStarted");
            this.prefsEditor.apply();
            this.unregisterReceiver(this.shutdownReceiver);
            this.unregisterReceiver(this.batteryReceiver);
            this.unregisterReceiver(this.videoReceiver);
            HeadsetMonitor monitor = this.micMonitor;
            Context monitorContext = monitor.context;
            // A monitor without a context has no receiver registered, and unregistering it would
            // throw, so it is skipped.
            if(monitorContext != null) {
                monitorContext.unregisterReceiver(monitor.headsetReceiver);
                monitor.listeners.clear();
                monitor.context = null;
            }
            Context applicationCtx = this.getApplicationContext();
            Objects.toString(AudioServiceHolder.audioService);
            if(AudioServiceHolder.audioService != null) {
                applicationCtx.unbindService(AudioServiceHolder.serviceConnection);
                AudioServiceHolder.ActivityHandle handle = AudioServiceHolder.activityHandle;
                // The handle is static and is set to the current activity in onCreate. The reset
                // therefore runs on whichever instance registered last, before the handle is
                // cleared below. It runs before audioService is cleared, so releaseDevice leaves
                // the null device in the slot, where device reports still queued find a device.
                if(handle != null) {
                    ((MotivActivity) handle).resetAudioState();
                }
                AudioServiceHolder.audioService = null;
            }

            AudioServiceHolder.activityHandle = null;
            Dialog dialog = this.delayedDialog;
            if(dialog != null && dialog.isShowing()) {
                this.delayedDialog.dismiss();
                this.delayedDialog = null;
            }

            androidx.appcompat.app.AlertDialog dialog2 = this.videoPromoDialog;
            if(dialog2 != null) {
                dialog2.dismiss();
                this.videoPromoDialog = null;
            }

            // The shared update manager is reset, and its downloaded packages are cleared when it
            // used a custom server. Its request is replaced, and its context, config holder and
            // callback are dropped, so it keeps no reference to this activity.
            UpdateManager manager = this.updateChecker;
            if(manager != null) {
                manager.resetCheckState();
                manager = this.updateChecker;
                if(manager.usingCustomServer) {
                    manager.clearDownloadedPackages();
                }

                manager.usingCustomServer = false;
                DeviceSession configHolder = manager.configHolder;
                if(configHolder != null) {
                    TestModeState.UpdateRequest callback = new TestModeState.UpdateRequest("https://updates.example/motiv/Updates.xml",
                            "USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
                    ((ServiceFactory)configHolder).request = callback;
                }

                manager = this.updateChecker;
                manager.context = null;
                manager.configHolder = null;
                manager.callback = null;
            }

            TestModeState checker = this.updateChecker2;
            if(checker != null) {
                ManifestUpdater updater = (ManifestUpdater)checker;
                // A started monitor is stopped by clearing its listener and cache, marking it
                // eSTOPPED and cancelling its timer, so no scheduled check runs after the activity
                // is gone.
                if(((UpdateMonitor)updater.monitor).isStarted()) {
                    Log.w("FwServerCheckerImpl", "Stopping Auto Checker");
                    UpdateMonitor monitorState = (UpdateMonitor)updater.monitor;
                    monitorState.listener = null;
                    monitorState.cache = null;
                    monitorState.state = UpdateMonitor.MonitorState.eSTOPPED;
                    Timer timer = monitorState.timer;
                    if(timer != null) {
                        timer.cancel();
                        monitorState.timer = null;
                    }
                } else {
                    Log.w("FwServerCheckerImpl", "Already Stopped");
                }
            }
        }

        super.onDestroy();
    }

    /**
     * Once started, shouldResumeRecording becomes true only when the device reports recording but
     * the tab host does not. For example, the device recording with the tab idle gives true and
     * stops all playback, while both recording gives false. Before isStarted is set, the flag
     * keeps its value.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.wasRecording = this.recordFragment.isRecordingActive();
        if(this.isStarted) {
            AudioDeviceManager man = AudioDeviceManager.INSTANCE;
            AudioDevice device = man.device;
            boolean deviceRecording = device != null && device.isRecording();
            boolean resume = deviceRecording && !this.wasRecording;
            this.shouldResumeRecording = resume;
            if(resume) {
                this.recordFragment.stopAllPlayback();
            }
        }

        this.isResumed = false;
    }

    /**
     * Only request code 1 from startUpdateCheck is handled. A grant marks recordPermission
     * granted, starts the recorder if needed, saves the path and tells the library that storage is
     * ready. A denial shows a non-cancelable rationale dialog listing storage, microphone and
     * phone.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 1) {
            boolean granted = PermissionChecker.hasRequiredPermissions();
            if(granted) {
                this.recordPermission.granted = true;
                this.recordPermission.rationalePending = false;
                RecordingSessionFragment frag = this.recordFragment.recordFragment;
                if(!frag.recorderReady) {
                    frag.initRecorder();
                    frag.startRecorderAsync();
                }

                this.saveRecordingPath();
                this.recordFragment.myRecordingsFragment.onStorageReady(true);
            } else {
                long elapsed = SystemClock.elapsedRealtime();
                long delta = elapsed - this.lastPermissionRequestTime;
                // A denial less than 250 ms after the request counts as a rejection. For example,
                // 120 ms sets permissionRejected and 900 ms does not, and a flag already set stays
                // set.
                boolean tooSoon = delta < 250L;
                if(tooSoon) {
                    this.permissionRejected = true;
                }

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                int layoutId = R.layout.dialog_permission_rationale;
                View dialogView = View.inflate(this, layoutId, null);
                builder.setView(dialogView);
                builder.setCancelable(false);

                ListView permissionList = dialogView.findViewById(R.id.listViewPermissions);
                Button btOk = dialogView.findViewById(R.id.buttonOk);
                Button btCancel = dialogView.findViewById(R.id.buttonExit);

                // titles and descriptions must be the same length, because the adapter counts
                // titles and reads descriptions at the same positions.
                String[] titles = new String[]{this.getString(R.string.txt_storage),
                        this.getString(R.string.txt_microphone), this.getString(R.string.txt_phone)};
                String[] descriptions = new String[]{this.getString(R.string.txt_storage_access),
                        this.getString(R.string.txt_record_access), this.getString(R.string.txt_phone_access)};

                int layoutId2 = R.layout.permission_item;
                PermissionAdapter adapter = new PermissionAdapter(this, layoutId2, titles, descriptions);
                permissionList.setAdapter(adapter);
                if(this.permissionRejected) {
                    String text = this.getString(R.string.txt_menu_option_settings);
                    btOk.setText(text);
                    TextView settingsHint = dialogView.findViewById(R.id.textSettingsHint);
                    settingsHint.setVisibility(View.VISIBLE);
                }

                this.permissionDialog = builder.show();
                this.recordPermission.rationalePending = true;
                // OK runs ActivityActionClickListener with mode 0, and exit runs
                // ActivityExitClickListener with mode 0.
                ActivityActionClickListener actionListener = new ActivityActionClickListener(this, 0);
                btOk.setOnClickListener(actionListener);
                ActivityExitClickListener exitListener = new ActivityExitClickListener(this, 0);
                btCancel.setOnClickListener(exitListener);
            }
        }

    }

    /**
     * Applies a night-mode setting that changed while the activity was stopped, re-themes if
     * needed, closes stale dialogs, and takes the controller's listener back from any other
     * instance.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        int nightSetting = MediaStoreUtils.getNightModeIndex(this);
        if(nightSetting != this.nightModeIndex) {
            this.nightModeIndex = nightSetting;
            // nightModes maps the stored index to AppCompat's modes: 0 gives MODE_NIGHT_NO (1), 1
            // gives MODE_NIGHT_YES (2) and 2 gives MODE_NIGHT_FOLLOW_SYSTEM (-1). Any other index
            // throws.
            AppCompatDelegate.setDefaultNightMode(nightModes[nightSetting]);
            this.applyNightMode();
        }

        this.checkNightMode();
        this.dismissDialogs();
        this.app.controller.listener = this;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.touchExplorationEnabled = this.accessibilityManager.isTouchExplorationEnabled();
        NotificationManager notifications = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Any filter above INTERRUPTION_FILTER_ALL (priority, none or alarms) counts as
        // do-not-disturb. UNKNOWN (0) does not count.
        this.doNotDisturbEnabled = notifications != null && notifications.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL;
        // AIRPLANE_MODE_ON is non-zero when on, and an unset value reads as 0, meaning off.
        this.airplaneModeEnabled = Settings.Global.getInt(this.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        // On the record tab, the toolbar is hidden while touch exploration is on.
        if(this.recordFragment.getSelectedTabPosition() == 1) {
            Toolbar bar = this.toolbar;
            int visibility = this.touchExplorationEnabled ? View.GONE : View.VISIBLE;
            bar.setVisibility(visibility);
        }

        // First resume only: the stored setting is read, applied as the default mode and to the
        // resources, and the window is themed to match.
        if(this.nightModeIndex == -1) {
            int index = MediaStoreUtils.getNightModeIndex(this);
            this.nightModeIndex = index;
            AppCompatDelegate.setDefaultNightMode(nightModes[index]);
            this.applyNightMode();
            boolean night = MediaStoreUtils.isNightActive(this);
            this.applyTheme(night);
            this.nightModeActive = night;
        }

        if(this.isLandscape) {
            // The counter is already 1 when the runnable first runs, 500 ms from now. It therefore
            // reposts itself at most nine times, 100 ms apart, and a tenth mismatch is logged.
            this.nightModeRetries = 0;
            // Re-applies the night mode until the configuration's ui mode matches it.
            this.handler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean night = MediaStoreUtils.isNightActive(MotivActivity.this);
                    MotivActivity activity = MotivActivity.this;
                    activity.nightModeIndex = MediaStoreUtils.getNightModeIndex(activity);
                    // Switching first to the next index, for example stored 2 to 0, and then back
                    // to the stored one gives AppCompat a real change each time, even when the
                    // stored mode was already the default.
                    int index = activity.nightModeIndex + 1;
                    if(index > 2) {
                        index = 0;
                    }

                    AppCompatDelegate.setDefaultNightMode(MotivActivity.nightModes[index]);
                    AppCompatDelegate.setDefaultNightMode(MotivActivity.nightModes[activity.nightModeIndex]);
                    activity.applyTheme(night);
                    activity.nightModeActive = night;
                    int uiMode = activity.getResources().getConfiguration().uiMode
                            & Configuration.UI_MODE_NIGHT_MASK;
                    // A mismatch is a night state whose configuration bits are not YES, or a day
                    // state whose bits are not NO.
                    if(night && uiMode != Configuration.UI_MODE_NIGHT_YES
                            || !night && uiMode != Configuration.UI_MODE_NIGHT_NO) {
                        if(activity.nightModeRetries < 10) {
                            activity.handler2.postDelayed(this, 100L);
                            activity.nightModeRetries++;
                        } else {
                            Log.i("MotivActivityLog", "App night mode can not be corrected");
                        }
                    }
                }
            }, 500L);
            ++this.nightModeRetries;
        }

        this.isResumed = true;
        // The resume checks run only once isStarted is set.
        if(this.isStarted) {
            this.onResumeChecks();
        }

        // The controller's playback and connection callbacks are pointed at this instance on every
        // resume.
        UsbController controller = this.app.controller;
        controller.playbackControls = this;
        controller.connectionListener = this;
        // Set by videoReceiver and consumed here with a DispatchRunnable 500 ms later and a 5 s
        // spinner.
        if(this.videoAppOpened) {
            this.handler2.postDelayed(new DispatchRunnable(this, 0), 500L);
            this.showDelayedDialog(5000L);
            this.videoAppOpened = false;
        }

        FragmentManager fm = this.getSupportFragmentManager();
        MainTabsFragment tabs = this.recordFragment;
        SharedPreferences prefs2 = this.getSharedPreferences(
                "com.galrera.motiv", Context.MODE_PRIVATE);
        // hasShownAnalyticsPrompt defaults to true, so the sheet shows until false is stored. The
        // tag lookup stops a second sheet from stacking up on another resume.
        if(prefs2.getBoolean("hasShownAnalyticsPrompt", true) && fm.findFragmentByTag("AnalyticsBottomSheet") == null) {
            DialogFragment dialog = new AnalyticsConsentSheet(tabs, false);
            dialog.setCancelable(false);

            dialog.show(fm, "AnalyticsBottomSheet");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Releases the updater's connection and drops it. onPkgVersionChanged creates a new one the
        // next time it needs one.
        UpdateCallbacks manager = this.firmwareManager;
        if(manager != null) {
            ((DspUpdater) ((app.firmware.FirmwareUpdater)manager).transport).cancel();
            // The next onPkgVersionChanged finds no manager and creates one.
            this.firmwareManager = null;
        }

        super.onStop();
    }

    /**
     * Releases a playing library player with both flags false, unlike onPlay's true and true, and
     * stops an active recording.
     */
    @Override
    public void onDisconnected() {
        MainTabsFragment tabs = this.recordFragment;
        if(tabs != null) {
            RecordingFragment recordings = tabs.myRecordingsFragment;
            if(recordings != null && recordings.isPlaying()) {
                tabs.myRecordingsFragment.releasePlayer(false, false);
            }
            if(tabs.isRecordingActive()) {
                tabs.stopRecordingSession();
            }
        }
    }

    /**
     * True while library playback or a recording is active.
     */
    @Override
    public boolean canRecord() {
        RecordingFragment playback = this.recordFragment.myRecordingsFragment;
        boolean playing = playback != null && playback.isPlaying();
        return playing || this.recordFragment.isRecordingActive();
    }

    @Override
    public void onNext() {
        MainTabsFragment tabs = this.recordFragment;
        if(tabs != null) {
            RecordingFragment recordingFragment = tabs.myRecordingsFragment;
            // Unless the host records, the library player is set up and restarted from the DEFAULT
            // state.
            if(!((MainTabsFragment) recordingFragment.host).isRecordingActive()) {
                recordingFragment.initPlayer();
                recordingFragment.playState = RecordingFragment.PlayState.DEFAULT;
                recordingFragment.startPlayingCurrent();
            }

            // Set by onPlay when it paused playback. It is consumed once here, and
            // playback is toggled back unless in recording mode.
            if(tabs.pendingInit) {
                tabs.pendingInit = false;
                if(!tabs.inRecordingMode) {
                    tabs.myRecordingsFragment.togglePlayPause();
                }

                tabs.setRecordingMode(false);
            }
        }
    }

    /**
     * Sets the microphone name on the record tab's device fragment and on the advanced tab.
     */
    @Override
    public void onDeviceNameChanged(String deviceName) {
        MainTabsFragment tabs = this.recordFragment;
        app.recording.RecordingFragment record = tabs.playbackFragment;
        if(record != null) {
            DeviceFragment nameFragment = record.deviceFragment;
            if(nameFragment != null) {
                nameFragment.setMicName(deviceName);
            }

            // qualityIndex is reset to -1 before an AudioQualityRunnable runs with the new name
            // 100 ms later.
            record.qualityIndex = -1;
            new Handler(Looper.myLooper()).postDelayed(new AudioQualityRunnable(record, deviceName), 100L);
        }

        AdvancedSettingsFragment adv = tabs.advSettingsFragment;
        if(adv != null) {
            adv.setMicName(deviceName);
        }
    }

    @Override
    public void onStopped() {
        this.recordFragment.stopAllPlayback();
    }

    @Override
    public void onReleased() {
        this.recordFragment.refreshMyRecordingsSelection(true);
    }

    /**
     * On the library tab, a stopped player in DEFAULT or COMPLETED counts as idle and anything
     * else as playing. On the record tab (1), either the isActive check or a recording is enough;
     * on other tabs both are needed. For example, the record tab with only a recording gives true,
     * while the device tab with only a recording gives false. A null tab host gives false.
     */
    @Override
    public boolean isPlaying() {
        MainTabsFragment tabs = this.recordFragment;
        boolean playing = false;
        if(tabs != null) {
            RecordingFragment recordings;
            // A library tab without a recordings fragment falls through to the else-if below and
            // is judged by the other-tab rule.
            if(tabs.getSelectedTabPosition() == 2 && (recordings = tabs.myRecordingsFragment) != null) {
                if(recordings.stopped) {
                    RecordingFragment.PlayState state = recordings.playState;
                    if(state == RecordingFragment.PlayState.DEFAULT || state == RecordingFragment.PlayState.COMPLETED) {
                        return playing;
                    }
                }
            } else if(tabs.getSelectedTabPosition() == 1
                    ? !CollectionChecks.isActive() && !tabs.isRecordingActive()
                    : !CollectionChecks.isActive() || !tabs.isRecordingActive()) {
                return playing;
            }
            playing = true;
        }

        return playing;
    }

    /**
     * Holds the details of an offered firmware update and the callbacks between the check, the
     * prompt and the flashing. onPkgVersionChanged fills productName and firmwareVersion and
     * starts the check with firmwareListener; proceedCallback leads to startUpdate.
     */
    public class FirmwareUpdater {
        public String firmwareVersion;
        public String firmwarePath;
        public String analyticsVersion;
        public String productName;
        public androidx.appcompat.app.AlertDialog progressDialog = null;
        public final UpdateCallbacks.UpdateCallback firmwareListener = new UpdateCallbacks.UpdateCallback() {
            @Override
            public void onError(String error) {
                // An error prompt is posted only while nothing records and fw_update_flg_dismissed
                // is stored as false. Because the default is true, there is no prompt until that
                // key is written.
                if (error != null && !MotivActivity.this.isAudioActive() && !PreferenceHelper.getPrefs(MotivActivity.this.getApplicationContext()).getBoolean("fw_update_flg_dismissed", true)) {
                    MotivActivity.this.handler2.post(new FirmwareUpdatePrompt(MotivActivity.this, error));
                }
            }

            @Override
            public void onFinished(boolean result) {
            }

            @Override
            public void onCancelled(boolean success) {
            }
        };
        public final DialogFactory.DialogButtonCallback proceedCallback = new DialogFactory.DialogButtonCallback() {
            @Override
            public void onPositive(View view, DialogFactory.FileAction action) {
                FirmwareUpdater.this.startUpdate();
            }

            // Declining sets the prompt flag and logs the choice with the product name and
            // version.
            @Override
            public void onNegative(View view, DialogFactory.FileAction action) {
                Context appContext = MotivActivity.this.getApplicationContext();
                MediaStoreUtils.setPromptFlag(appContext, true);
                AnalyticsManager.tracker.trackException(productName, "Cancel", analyticsVersion);
            }
        };
        public final DialogFactory.DialogButtonCallback failCallback = new DialogFactory.DialogButtonCallback() {
            @Override
            public void onPositive(View view, DialogFactory.FileAction action) {
            }

            @Override
            public void onNegative(View view, DialogFactory.FileAction action) {
            }
        };

        public FirmwareUpdater() {
        }

        /**
         * Needs firmwareManager to be set, which onPkgVersionChanged does. It logs the choice,
         * keeps the screen awake, stops playback, shuts down the device bridge, and hands the USB
         * device, file path and version to the firmware manager. Any exception while starting
         * shows the failure dialog.
         */
        public void startUpdate() {
            BatteryManager bm = (BatteryManager) MotivActivity.this.getSystemService(Context.BATTERY_SERVICE);
            int level = bm != null ? bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : 10;
            // Below 10% only the charge notice is shown. For example, 9 shows the notice and 10
            // proceeds; a missing BatteryManager counts as 10.
            if (level < 10) {
                MotivActivity activity = MotivActivity.this;
                Context context = activity.context;
                DialogFactory.showTwoButtonDialog(context, new String[]{
                        context.getString(R.string.txt_charge_battery_title),
                        context.getString(R.string.txt_charge_battery_message),
                        context.getString(R.string.txt_ok_button)
                }, activity.messageCallback, DialogFactory.FileAction.NO_OP);
            } else {
                Context appContext = MotivActivity.this.getApplicationContext();
                MediaStoreUtils.setPromptFlag(appContext, true);
                AnalyticsManager.tracker.trackException(productName, "Proceed", analyticsVersion);
                MotivActivity activity = MotivActivity.this;
                if (activity.firmwareManager != null) {
                    try {
                        // The screen is kept awake before the device is shut down, and
                        // UpdateCallback.onFailure turns this off again.
                        activity.setKeepAwake(true);
                        MotivActivity.this.recordFragment.stopAllPlayback();
                        MotivActivity.this.deviceManager.shutdown();
                        UpdateCallbacks manager = MotivActivity.this.firmwareManager;
                        ((app.firmware.FirmwareUpdater) manager).uiCallback = new UpdateCallback();
                        UsbDevice device = AudioDeviceManager.INSTANCE.usbDevice;
                        ((app.firmware.FirmwareUpdater) manager).startUpdate(device, firmwarePath, firmwareVersion);
                    } catch (Exception e) {
                        e.printStackTrace();
                        DialogFactory.showTwoButtonDialog(MotivActivity.this, new String[]{
                                MotivActivity.this.getString(R.string.txt_firmware_update_unsuccessful_title),
                                MotivActivity.this.getString(R.string.txt_firmware_update_failed_message),
                                MotivActivity.this.getString(R.string.txt_ok_button)
                        }, failCallback, DialogFactory.FileAction.NO_OP);
                    }
                }
            }
        }

        /**
         * Observer handed to the firmware manager as uiCallback each time startUpdate runs.
         */
        public class UpdateCallback implements UpdateCallbacks.UpdateObserver {
            // A failed update lets the screen sleep again, as a finished one does (CancelUpdateTask)
            @Override
            public void onFailure() {
                MotivActivity.this.setKeepAwake(false);
            }
        }
    }

    /**
     * Dismiss listener that MediaTask reaches the activity's snackbar through.
     */
    public abstract class SnackbarCallback implements DialogInterface.OnDismissListener {
        public final MotivActivity activity = MotivActivity.this;
    }

    /**
     * Receives device events through uiDelegate. The three version callbacks store a version, try
     * the analytics report and persist the value. The connect, disconnect, lock and EQ callbacks
     * update activity state or schedule work.
     */
    public class DeviceListener extends EmptyListener {
        public final MotivActivity activity = MotivActivity.this;

        @Override
        public void onFwVersionChanged(String version) {
            MotivActivity activity = MotivActivity.this;
            activity.deviceFirmwareVersion = version;
            MotivActivity.reportDeviceAnalytics(activity);
            // The version is persisted only when it is non-empty, the delayed prompt does not
            // apply and the device is not a legacy one.
            if(version != null && !version.isEmpty() && !CollectionChecks.needsDelayedPrompt() && !CollectionChecks.isLegacyDevice()) {
                MediaStoreUtils.storeValue(MotivActivity.this.context, "latest_device_firmware_version", version);
            }
        }

        @Override
        public void onConnected() {
            AudioDeviceManager man = AudioDeviceManager.INSTANCE;
            AudioDevice device = man.device;
            if(device != null && !device.isPlaying()) {
                MotivActivity activity = MotivActivity.this;
                // The slot is read again, so refreshEq runs only while it is still filled.
                if(man.device != null) {
                    activity.deviceManager.refreshEq(false);
                }
                // DSP-capable devices get a TaskRunnable after 1300 ms, or after 2300 ms for
                // legacy devices.
                long delay = 1300L;
                if(CollectionChecks.isLegacyDevice()) {
                    delay = 2300L;
                }

                if(CollectionChecks.isDspCapable()) {
                    MotivActivity.this.handler2.postDelayed(new TaskRunnable(this, device, 0), delay);
                }
            }

            // A device that is already playing when it connects only gets its library progress
            // updates scheduled.
            if(device != null && device.isPlaying()) {
                MotivActivity.this.recordFragment.myRecordingsFragment.scheduleProgressUpdate();
            }
        }

        @Override
        public void onDspVersionChanged(String version) {
            MotivActivity activity = MotivActivity.this;
            activity.dspVersion = version;
            MotivActivity.reportDeviceAnalytics(activity);
            if(version != null && !version.isEmpty()) {
                MediaStoreUtils.storeValue(MotivActivity.this.context, "latest_device_dsp_version", version);
            }
        }

        @Override
        public void onPkgVersionChanged(String version) {
            MotivActivity activity = MotivActivity.this;
            activity.latestFirmwareVersion = version;
            MotivActivity.reportDeviceAnalytics(activity);
            if(version != null && !version.isEmpty()) {
                // Uses the same key as onFwVersionChanged, so whichever callback runs last
                // leaves its value.
                MediaStoreUtils.storeValue(MotivActivity.this.context, "latest_device_firmware_version", version);
                // The update check runs only for DSP-capable devices, and never during a
                // recording.
                if(CollectionChecks.isDspCapable() && !MotivActivity.this.isAudioActive()) {
                    FirmwareUpdater updater = MotivActivity.this.firmwareUpdater;
                    AudioDevice device = AudioDeviceManager.INSTANCE.device;
                    if(device != null) {
                        updater.productName = device.getProductName();
                    }
                    updater.firmwareVersion = version;
                    MotivActivity host = MotivActivity.this;
                    // A manager is created only when none exists and a device is present, and it
                    // is then given the update source's server information.
                    if(host.firmwareManager == null && device != null) {
                        host.firmwareManager = DeviceConnectionFactory.create(host, device.getVendId(), device.getProdId());
                        UpdateCallbacks firmwareManager = host.firmwareManager;
                        if(firmwareManager != null) {
                            DeviceSession updateSource = host.updateSource;
                            ((app.firmware.FirmwareUpdater) firmwareManager).setServerInfo(updateSource);
                        }
                    }

                    UpdateCallbacks firmwareManager = host.firmwareManager;
                    if(firmwareManager != null) {
                        UpdateCallbacks.UpdateCallback callback = updater.firmwareListener;
                        ((app.firmware.FirmwareUpdater) firmwareManager).checkForUpdate(version, callback);
                    }
                }
            }
        }

        @Override
        public void onDisconnected() {
            MotivActivity activity = MotivActivity.this;
            activity.dspVersion = null;
            activity.deviceFirmwareVersion = null;
            activity.latestFirmwareVersion = null;
            // Clearing these lets the next connection send its own analytics report.
            activity.analyticsSent = false;
            activity.dismissDialogs();
        }

        @Override
        public void onLockChanged(AppServices.Switch2 deviceState) {
            MotivActivity activity = MotivActivity.this;
            if(deviceState != activity.deviceState) {
                activity.deviceState = deviceState;
                AudioDevice device = AudioDeviceManager.INSTANCE.device;
                String key;
                if(device != null) {
                    key = CollectionChecks.getDeviceKey(device.getVendId(), device.getProdId());
                } else {
                    key = null;
                }

                // The property is true only for ON. A device without a key sends nothing, although
                // the new state is still stored.
                boolean state = deviceState == AppServices.Switch2.ON;
                if(key != null) {
                    AnalyticsManager.tracker.setBooleanProperty(key, state);
                }
            }
        }

        @Override
        public void onEqBandChanged(int event, AppServices.EqBandType eqBand) {
            // Event 5 in demo mode or when the delayed prompt applies schedules a MainUiTask after
            // 750 ms; other events do nothing.
            if((CollectionChecks.isDemoMode() || CollectionChecks.needsDelayedPrompt()) && event == 5) {
                MotivActivity.this.handler2.postDelayed(new MainUiTask(this, 2), 750L);
            }
        }
    }

    /**
     * The record permission as this activity saw it answered: granted once a request was granted
     * here, rationalePending while the rationale dialog of a later denial is unanswered, so the
     * record button asks again instead of recording.
     */
    public static class RecordPermission {
        public boolean granted;
        public boolean rationalePending;
    }

    /**
     * Asks again for the permissions that are missing, the microphone among them, as the
     * rationale dialog's button does.
     */
    public void requestRecordPermission() {
        Dialog dialog = this.permissionDialog;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        this.startUpdateCheck();
    }

    /**
     * 1 when the microphone permission is held, 0 when it is not.
     */
    public int getRecordPermissionState() {
        return PermissionChecker.isGranted(android.Manifest.permission.RECORD_AUDIO) ? 1 : 0;
    }

    /**
     * With no USB microphone left, the labels show the phone's own microphone again.
     */
    public void handleNoDevice() {
        this.onDeviceNameChanged(this.getMicLabel());
    }

    /**
     * Shows the spinner while the tabs load, and takes it away when they are done.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            // A delay of 0 keeps the spinner up until it is dismissed here.
            if (this.delayedDialog == null) {
                this.delayedDialog = SpinningDialog.showSpinner(this, 0L);
                this.delayedDialog.setOnDismissListener(this.dismissDialogListener);
            }
        } else if (this.delayedDialog != null) {
            this.delayedDialog.dismiss();
            this.delayedDialog = null;
        }
    }

    /**
     * Adapter for the rationale dialog's title and description pairs. The superclass holds no
     * items, so getCount and getView read the two arrays directly.
     */
    public static class PermissionAdapter extends ArrayAdapter {
        public final String[] titles;
        public final String[] descriptions;

        public PermissionAdapter(Context context, int resource, String[] titles, String[] descriptions) {
            super(context, resource);
            this.titles = titles;
            this.descriptions = descriptions;
        }

        @Override
        public int getCount() {
            // descriptions is read at the same positions, so it must be at least this long.
            return this.titles.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, and only its two texts are set again.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(this.getContext());
                convertView = inflater.inflate(R.layout.permission_item, parent, false);
            }

            TextView titleView = convertView.findViewById(R.id.textViewPermTitle);
            TextView descView = convertView.findViewById(R.id.textViewPermDesc);
            titleView.setText(this.titles[position]);
            descView.setText(this.descriptions[position]);
            return convertView;
        }
    }
}
