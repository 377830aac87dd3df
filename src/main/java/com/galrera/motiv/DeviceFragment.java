/*
 * Shows the connected microphone's name and status icons, and routes taps on the lock and monitor
 * icons to a DeviceActionListener. onCreateView inflates the layout, and onActivityCreated then
 * looks up the views, tints the icons, registers the shared HeadsetMonitor and applies a
 * background color stored before the layout existed. Between onResume and onPause the fragment is
 * a HeadsetMonitor listener, and plug or unplug events rewrite the mic label or may show a notice.
 * setRecording runs a one-second Timer whose ticks are posted through uiHandler, and onDestroy
 * stops both.
 */
package com.galrera.motiv;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.motiv.callbacks.AudioDeviceManager;
import app.motiv.callbacks.MicLabelUpdater;
import app.motiv.callbacks.ViewBlinkTask;
import checks.CollectionChecks;
import app.core.MediaStoreUtils;

import com.galrera.motiv.usbaudiolib.AudioDevice;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceFragment extends Fragment implements HeadsetMonitor.MicChangeListener {
    public ImageView eqIcon;
    public ImageView gain20dbIcon;
    public ImageView hpfIcon;
    public ImageView stereoSwapIcon;
    public ImageView lockIcon;
    public ImageView monitorIcon;
    public ImageView recordingProgressIcon;
    public RelativeLayout deviceLayout;
    public TextView micLabel;
    public Resources resources;
    public HeadsetMonitor headsetMonitor;
    public MotivApplication app;
    /**
     * When true, both mic callbacks return at once, so the label keeps its last text and no notice
     * is shown.
     */
    public boolean hidden;
    /**
     * Non-null only while a blink schedule is running; setRecording(false) and onDestroy cancel it
     * and reset it to null.
     */
    public Timer recordingTimer;
    /**
     * Bound to the looper of the thread that constructs the fragment, so work posted from the
     * Timer thread runs there instead.
     */
    public Handler uiHandler = new Handler(Looper.myLooper());
    /**
     * -1 means no color is waiting, so a color passed while the layout is still null is replayed
     * by onActivityCreated.
     */
    public int pendingBackground = -1;
    /**
     * lockConfigured and lockEnabled are read only in onActivityCreated, and they style the lock
     * icon only when lockConfigured was set before setup ran.
     */
    public boolean lockConfigured = false;
    public boolean locked = false;
    public boolean lockEnabled;
    public View rootView;
    public DeviceActionListener listener;

    /**
     * Does nothing until setup has stored resources, or when getActivity() returns null. Both icons get the
     * same color filter, so the lock and monitor icons always share one tint.
     */
    public void tintIcons() {
        if (this.resources != null) {
            Context context = getActivity();
            if (context == null) {
                return;
            }
            if (this.lockIcon != null) {
                this.lockIcon.setColorFilter(new PorterDuffColorFilter(context.getColor(R.color.color_lock_icon_color), PorterDuff.Mode.SRC_IN));
            }
            if (this.monitorIcon != null) {
                this.monitorIcon.setColorFilter(new PorterDuffColorFilter(context.getColor(R.color.color_lock_icon_color), PorterDuff.Mode.SRC_IN));
            }
        }
    }

    /**
     * There is no null check here, so this needs the icon to have been found in onActivityCreated.
     */
    public void setGain20dbVisible(boolean visible) {
        if (visible) {
            this.gain20dbIcon.setVisibility(View.VISIBLE);
        } else {
            this.gain20dbIcon.setVisibility(View.GONE);
        }
    }

    public void setLocked(boolean locked) {
        // The flag is stored even when the icon is null, so the lock click listener later reads
        // the current state.
        this.locked = locked;
        if (this.lockIcon != null) {
            // The description is the lock label, a space, and the on or off label chosen from the
            // new value.
            this.lockIcon.setContentDescription(this.app.getResources().getString(R.string.txt_lock_label) + " " + (this.locked ? this.app.getResources().getString(R.string.txt_on_label) : this.app.getResources().getString(R.string.txt_off_label)));
            if (locked) {
                this.lockIcon.setImageResource(R.drawable.ic_lock);
            } else {
                this.lockIcon.setImageResource(R.drawable.ic_unlock);
            }
        }
    }

    /**
     * Like setGain20dbVisible, this needs monitorIcon to be set already.
     */
    public void setMonitorVisible(boolean visible) {
        this.monitorIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setRecording(boolean isRecording) {
        if (this.recordingProgressIcon != null) {
            if (isRecording) {
                this.recordingProgressIcon.setVisibility(View.VISIBLE);
                // A second setRecording(true) while the timer runs does nothing more, so only one
                // blink schedule exists at a time.
                if (this.recordingTimer == null) {
                    this.recordingTimer = new Timer();
                    // The first tick comes after 1000 ms and then one every 1000 ms, on the
                    // Timer's own thread, which is why each tick posts a ViewBlinkTask to
                    // uiHandler.
                    this.recordingTimer.schedule(new TimerTask() {
                        public void run() {
                            if (DeviceFragment.this.recordingProgressIcon != null) {
                                DeviceFragment.this.uiHandler.post(new ViewBlinkTask(DeviceFragment.this));
                            }
                        }
                    }, 1000, 1000);
                    return;
                }
                return;
            }
            // Cancelling and nulling the timer lets a later setRecording(true) start a fresh
            // schedule.
            if (this.recordingTimer != null) {
                this.recordingTimer.cancel();
                this.recordingTimer = null;
            }
            this.recordingProgressIcon.setVisibility(View.GONE);
        }
    }

    public void setDeviceColor(int color) {
        if (this.deviceLayout != null) {
            this.deviceLayout.setBackgroundColor(color);
            // The pending color is cleared so that setup cannot later paint an older color over
            // this one.
            this.pendingBackground = -1;
            return;
        }
        // If color is -1 here, nothing is stored, because -1 is the empty marker.
        this.pendingBackground = color;
    }

    /**
     * A null name leaves the label unchanged. With the MVi connected, replace changes every "MVI" in
     * the name.
     * micLabel must already be looked up.
     */
    public void setMicName(String micName) {
        if (micName != null) {
            AudioDevice current = AudioDeviceManager.INSTANCE.device;
            if (current != null && CollectionChecks.areEqual(current.getProdId(), CollectionChecks.MVI)) {
                micName = micName.replace("MVI", "MVi");
            }
            this.micLabel.setText(micName);
        }
    }

    /**
     * All view lookups and wiring run only when getActivity() yields an activity with an application.
     * Otherwise every view field stays null and the null guards elsewhere skip their work.
     * rootView must already be set by onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Activity activity = getActivity();
        if (!(activity == null || activity.getApplication() == null)) {
            this.micLabel = (TextView) this.rootView.findViewById(R.id.txt_mic);
            this.eqIcon = (ImageView) this.rootView.findViewById(R.id.iv_eq);
            this.gain20dbIcon = (ImageView) this.rootView.findViewById(R.id.iv_20dbgain);
            this.hpfIcon = (ImageView) this.rootView.findViewById(R.id.iv_hpf);
            this.stereoSwapIcon = (ImageView) this.rootView.findViewById(R.id.iv_stereo_swap);
            this.lockIcon = (ImageView) this.rootView.findViewById(R.id.iv_lock);
            this.monitorIcon = (ImageView) this.rootView.findViewById(R.id.iv_monitor);
            this.recordingProgressIcon = (ImageView) this.rootView.findViewById(R.id.imageview_recording_progress);
            this.deviceLayout = (RelativeLayout) this.rootView.findViewById(R.id.rl_device);
            this.app = (MotivApplication) activity.getApplication();
            this.resources = activity.getResources();
            // tintIcons returns early without resources, so it must run after the assignment
            // above.
            tintIcons();
            String micName = this.resources.getString(R.string.txt_builtin_mic_label).toUpperCase();
            this.micLabel.setText(micName);
            // register acts only on its first call, so later fragments reuse the receiver and
            // context that are already registered.
            this.headsetMonitor = HeadsetMonitor.instance;
            this.headsetMonitor.register(activity.getApplicationContext());
            // This replays a color given by setDeviceColor before deviceLayout was found.
            if (this.pendingBackground != -1) {
                if (this.deviceLayout != null) {
                    this.deviceLayout.setBackgroundColor(this.pendingBackground);
                }
                this.pendingBackground = -1;
            }
            if (this.lockIcon != null) {
                this.lockIcon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // This describes the opposite of the current locked value, and locked
                        // itself changes only through setLocked.
                        DeviceFragment.this.lockIcon.setContentDescription(DeviceFragment.this.app.getResources().getString(R.string.txt_lock_label) + " " + (!DeviceFragment.this.locked ? DeviceFragment.this.app.getResources().getString(R.string.txt_on_label) : DeviceFragment.this.app.getResources().getString(R.string.txt_off_label)));
                        if (DeviceFragment.this.listener != null) {
                            DeviceFragment.this.listener.onLockClicked();
                        }
                    }
                });
                if (this.lockConfigured) {
                    // A disabled lock is drawn at half opacity and ignores taps.
                    this.lockIcon.setAlpha(this.lockEnabled ? 1.0f : 0.5f);
                    this.lockIcon.setEnabled(this.lockEnabled);
                }
            }
            if (this.monitorIcon != null) {
                this.monitorIcon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (DeviceFragment.this.listener != null) {
                            DeviceFragment.this.listener.onMonitorClicked();
                        }
                    }
                });
            }
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_device, container, false);
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        if (this.recordingTimer != null) {
            this.recordingTimer.cancel();
            this.recordingTimer = null;
        }
        // A null token removes every queued callback, so no ViewBlinkTask posted by a last timer
        // tick runs after destroy.
        this.uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // headsetMonitor is assigned only in the setup branch, and this throws if that branch was
        // skipped. Removing this stops mic callbacks until onResume adds it again.
        HeadsetMonitor monitor = this.headsetMonitor;
        if (monitor.listeners.contains(this)) {
            monitor.listeners.remove(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // listeners is a HashSet, so adding again after an onPause that was skipped leaves a
        // single entry.
        this.headsetMonitor.listeners.add(this);
        // Posting to the root view runs the updater on the UI thread after work already queued
        // there.
        this.rootView.post(new MicLabelUpdater(this));
    }

    @Override
    public void onBuiltInMic() {
        if (!this.hidden) {
            AudioDevice device = AudioDeviceManager.INSTANCE.device;
            // A connected USB device shows its product name; otherwise the built-in device name is
            // used.
            String title = device != null && device.isUsb() ? device.getProductName() : MediaStoreUtils.getBuiltInDeviceName(this.app.getResources());
            Context context = getContext();
            if (this.hidden && device != null && context != null) {
                title = MediaStoreUtils.formatDeviceName(context, title, device.getProductName());
            }
            setMicName(title);
        }
    }

    @Override
    public void onExternalMic() {
        if (!this.hidden) {
            AudioDevice device = AudioDeviceManager.INSTANCE.device;
            if (device != null) {
                if (device.isBuiltIn()) {
                    String title = this.app.getResources().getString(R.string.txt_external_mic_label);
                    Context context = getContext();
                    if (this.hidden && context != null) {
                        title = MediaStoreUtils.formatDeviceName(context, title, device.getProductName());
                    }
                    setMicName(title);
                } else if (device.isUsb()) {
                    boolean unSupportedDeviceConnected = true;
                    Context context = getContext();
                    if (context == null) {
                        unSupportedDeviceConnected = false;
                    } else {
                        AudioManager manager =
                                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        if (manager != null) {
                            // Set when an input device of a type not listed below is present
                            AudioDeviceInfo[] devices =
                                    manager.getDevices(AudioManager.GET_DEVICES_INPUTS);
                            // For example, inputs of type BUILTIN_MIC and USB_HEADSET reach the
                            // end and clear the flag, but BUILTIN_MIC then WIRED_HEADSET breaks at
                            // the second one with the flag still true.
                            int length = devices.length;
                            int i = 0;
                            while (true) {
                                if (i >= length) {
                                    unSupportedDeviceConnected = false;
                                    break;
                                }
                                int type = devices[i].getType();
                                if (type != AudioDeviceInfo.TYPE_TELEPHONY
                                        && type != AudioDeviceInfo.TYPE_BUILTIN_MIC
                                        && type != AudioDeviceInfo.TYPE_USB_HEADSET) {
                                    break;
                                }
                                i++;
                            }
                        } else {
                            unSupportedDeviceConnected = false;
                        }
                    }
                    // The notice shows only when an unlisted input type was found and
                    // CollectionChecks does not report the notice as disabled.
                    if (unSupportedDeviceConnected && !CollectionChecks.isExtMicNoticeDisabled()) {
                        Toast.makeText(getActivity(),
                                this.app.getResources().getString(R.string.txt_ext_mic_not_used_msg),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    public interface DeviceActionListener {
        void onLockClicked();

        void onMonitorClicked();
    }
}
