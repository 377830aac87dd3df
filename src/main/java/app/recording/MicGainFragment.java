/*
 * Fragment for the microphone gain slider of the device held by AudioDeviceManager.INSTANCE. The
 * slider runs from 0 to 100 and maps linearly onto the device's minimum-to-maximum gain, snapped
 * to steps of gainIncrement. User drags go through applyProgress to the device and to the
 * registered GainView objects. Gain changes reported by the device come back as an
 * ACTION_GAIN_CHANGED broadcast through the shared BroadcastHub, whose receiver redraws the slider
 * without writing to the device. onCreateView registers the receiver and listener,
 * refreshFromDevice loads the range and step the conversions depend on, and onDestroy undoes the
 * registration.
 */
package app.recording;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galrera.motiv.R;
import com.galrera.motiv.usbaudiolib.AudioDevice;

import app.broadcast.BroadcastHub;
import app.core.LocaleUtils;
import app.motiv.callbacks.AudioDeviceManager;
import app.motiv.callbacks.FixedGainUsbAudioDevice;
import app.motiv.callbacks.UsbAudioDevice;
import app.main.MainTabsFragment;
import checks.CollectionChecks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

public class MicGainFragment extends Fragment {
    public SeekBar seekBar;
    public TextView micNameView;
    public String deviceName;
    /**
     * Step size in gain units: 1.0 normally, or 1.5 when CollectionChecks reports coarse or wide
     * steps. It is loaded in refreshFromDevice and used by snapToStep as the divisor.
     */
    public float gainIncrement;
    /**
     * When true, updateSeekEnabled keeps the slider disabled whatever it is asked.
     */
    public boolean inputDisabled;
    /**
     * Upper end of the gain range, copied from the device in refreshFromDevice; progress 100 maps
     * to it.
     */
    public float maxGainProp;
    /**
     * Time in milliseconds of the last gain applied during a drag, used to space drag updates at
     * least 333 ms apart.
     */
    public long millisOfLastGainUpdate = 0L;
    /**
     * Lower end of the gain range. Progress 0 maps to it, and the displayed value is measured from
     * it, so this gain shows as 0.0.
     */
    public float minGainProp;
    /**
     * When true, updateSeekEnabled keeps the slider disabled, the same as inputDisabled.
     */
    public boolean usbStreamRunning;
    public View view;
    /**
     * Process-wide hub obtained in onCreateView; sending, registration and removal all lock on its
     * receivers map.
     */
    public BroadcastHub broadcastHub;
    public MicGainFragment.Callback callback;
    /**
     * Called by the device when its gain changes. Instead of touching views, it queues an
     * ACTION_GAIN_CHANGED intent on the hub, so gainBroadcastReceiver runs later, when the hub's
     * handler processes message 1.
     */
    public AudioDevice.GainListener gainListener = new AudioDevice.GainListener() {
        @Override // com.galrera.motiv.usbaudiolib.AudioDevice.GainListener
        public void gainChanged() {
            BroadcastHub hub = MicGainFragment.this.broadcastHub;
            Intent intent = new Intent("ACTION_GAIN_CHANGED");
            // deliver the intent to the receivers registered with the hub for its action
            synchronized (hub.receivers) {
                String action = intent.getAction();
                // The resolved type, scheme, data and categories are what each registered filter
                // is matched against below.
                String type = intent.resolveTypeIfNeeded(hub.appContext.getContentResolver());
                Uri data = intent.getData();
                String scheme = intent.getScheme();
                Set<String> categories = intent.getCategories();
                boolean debug = (intent.getFlags() & Intent.FLAG_DEBUG_LOG_RESOLUTION) != 0;
                if (debug) {
                    intent.toString();
                }
                // No list for the action means nothing is registered for it, and the intent is
                // dropped without being queued.
                ArrayList<BroadcastHub.ReceiverRecord> records = hub.actions.get(intent.getAction());
                if (records != null) {
                    if (debug) {
                        records.toString();
                    }
                    ArrayList<BroadcastHub.ReceiverRecord> matched = null;
                    for (int i = 0; i < records.size(); i++) {
                        BroadcastHub.ReceiverRecord record = records.get(i);
                        if (debug) {
                            Objects.toString(record.filter);
                        }
                        // A record already flagged as broadcasting is skipped, so a record listed
                        // twice is collected once. The flags are set while collecting and cleared
                        // again before the intent is queued.
                        if (!record.broadcasting) {
                            int match = record.filter.match(action, type, scheme, data, categories, "LocalBroadcastManager");
                            // IntentFilter.match returns a negative code for a rejection, so only
                            // non-negative results count as matches.
                            if (match >= 0) {
                                if (debug) {
                                    Integer.toHexString(match);
                                }
                                if (matched == null) {
                                    matched = new ArrayList<>();
                                }
                                matched.add(record);
                                record.broadcasting = true;
                            }
                        }
                    }
                    if (matched != null) {
                        for (int i = 0; i < matched.size(); i++) {
                            matched.get(i).broadcasting = false;
                        }
                        hub.pendingBroadcasts.add(new BroadcastHub.BroadcastRecord(intent, matched));
                        // message 1 runs the pending broadcasts
                        if (!hub.handler.hasMessages(1)) {
                            // Sending the message only when none is pending lets several quick
                            // gain changes be delivered in one handler pass over
                            // pendingBroadcasts.
                            hub.handler.sendEmptyMessage(1);
                        }
                    }
                }
            }
        }
    };
    /**
     * Handles the queued ACTION_GAIN_CHANGED intent. The intent carries no value, so the gain is
     * read again from the current device.
     */
    public final BroadcastReceiver gainBroadcastReceiver = new BroadcastReceiver() {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_GAIN_CHANGED".equals(intent.getAction())) {
                MicGainFragment.Callback callback = MicGainFragment.this.callback;
                // When a callback is set, it must be a RecordingFragment whose controller is a
                // MainTabsFragment with a non-null activityCallback; otherwise this throws a
                // ClassCastException or NullPointerException.
                if (callback != null) {
                    AudioDeviceManager.INSTANCE.device.getMuteInput();
                    Objects.requireNonNull(((MainTabsFragment) ((RecordingFragment) callback).controller).activityCallback);
                }
                MicGainFragment micGainFragment = MicGainFragment.this;
                // Only the display is redrawn. updateGainDisplay sets progress from code, which
                // the seek listener ignores, so nothing is written back to the device.
                micGainFragment.updateGainDisplay(AudioDeviceManager.INSTANCE.device.getGain());
            }
        }
    };
    /**
     * Extra views that mirror the gain value and enabled state; the set is cleared in onDestroy.
     */
    public final HashSet<GainView> gainViews = new HashSet<>();
    /**
     * Last enabled state pushed to gainViews, so setEnabledState is called only when the state
     * flips.
     */
    public boolean gainEnabled = true;

    /**
     * Applies a slider position: converts it to a snapped gain, writes it to the device, and
     * updates the labels and accessibility text. For example, with min -10, max 20 and step 1.5,
     * progress 37 gives 30/100*37 - 10 = 1.1, which snaps to 0.5 and is shown as "10.5".
     */
    public static void applyProgress(MicGainFragment fragment, int progress) {
        float gain = fragment.progressToGain(progress);
        AudioDeviceManager.INSTANCE.device.setGain(gain);
        // The label shows the gain above the minimum with one decimal, so the bottom of the range
        // reads 0.0.
        String formatLocalized = LocaleUtils.formatLocalized("%.1f", fragment.snapToStep(gain) - fragment.minGainProp);
        for (GainView gainView : fragment.gainViews) {
            gainView.showDisplayValue(formatLocalized);
            AudioDevice device = AudioDeviceManager.INSTANCE.device;
            // USB devices that are not fixed-gain also get the raw gain and are set muted on each
            // view.
            if (device instanceof UsbAudioDevice && !(device instanceof FixedGainUsbAudioDevice)) {
                gainView.setGainValue(gain);
                gainView.setMuted(true);
            }
        }
        // The spoken description is the label text, then the formatted value, a space and the
        // decibel abbreviation.
        String str = fragment.getString(R.string.txt_accessibility_label_mic_gain_set_to) + formatLocalized + " "
                + fragment.getString(R.string.txt_abbreviation_decibel_label);
        fragment.seekBar.setContentDescription(str);
    }

    /**
     * Reverse of progressToGain: it snaps the gain, maps it onto 0 to 100 and truncates. For
     * example, with min 0, max 30 and step 1, gain 10.4 snaps to 10, giving progress 33.33, which
     * truncates to 33. Only the display changes; the device is not written.
     */
    public void updateGainDisplay(float gain) {
        float snapToStep = snapToStep(gain);
        float minGain = this.minGainProp;
        this.seekBar.setProgress(
                (int) (((snapToStep - minGain) / (this.maxGainProp - minGain)) * 100.0f));
        String formatLocalized = LocaleUtils.formatLocalized("%.1f", snapToStep - minGain);
        Iterator<GainView> it = this.gainViews.iterator();
        while (it.hasNext()) {
            it.next().showDisplayValue(formatLocalized);
        }
    }

    /**
     * Passing true does not override usbStreamRunning or inputDisabled, which still keep the
     * slider disabled.
     */
    public void setGainControlEnabled(boolean enabled) {
        updateSeekEnabled(enabled);
    }

    /**
     * The slider is enabled only when the argument is true and neither usbStreamRunning nor
     * inputDisabled is set.
     */
    public final void updateSeekEnabled(boolean enabled) {
        this.seekBar.setEnabled(
                (!enabled || this.usbStreamRunning || this.inputDisabled) ? false : true);
    }

    /**
     * Maps progress 0 to 100 linearly onto the gain range, then snaps the result. For example,
     * with min 0, max 30 and step 1.5, progress 50 gives 15.0, and progress 51 gives 15.3, which
     * snaps back to 15.0.
     */
    public final float progressToGain(int progress) {
        float maxGain = this.maxGainProp;
        float minGain = this.minGainProp;
        return snapToStep((((maxGain - minGain) / 100.0f) * progress) + minGain);
    }

    /**
     * Rounds to the nearest whole number of steps counted from the minimum, with halves rounded up
     * by Math.round. For example, with min -10 and step 1.5, gain -7.6 is 2.4/1.5 = 1.6 steps,
     * rounded to 2, giving -7.0.
     */
    public final float snapToStep(float gain) {
        float minGain = this.minGainProp;
        float step = this.gainIncrement;
        return Math.round((gain - minGain) / step) * step + minGain;
    }

    /**
     * A USB device's product name takes precedence over the given name. The result is stored even
     * before the name view exists.
     */
    public void refreshDeviceName(String name) {
        AudioDeviceManager audioDeviceManager = AudioDeviceManager.INSTANCE;
        if (audioDeviceManager.device != null && audioDeviceManager.device.isUsb()) {
            name = audioDeviceManager.device.getProductName();
        }
        this.deviceName = name;
        TextView textView = this.micNameView;
        if (textView != null) {
            textView.setText(name);
        }
    }

    /**
     * Re-evaluates with true, so once this is called an earlier setGainControlEnabled(false) is no
     * longer in effect.
     */
    public void setInputDisabled(boolean disabled) {
        this.inputDisabled = disabled;
        updateSeekEnabled(true);
    }

    /**
     * May run before onCreateView; any view not yet created is skipped.
     */
    public void applyTheme(Context context) {
        int color = context.getColor(R.color.color_text_primary);
        TextView textView = this.micNameView;
        if (textView != null) {
            textView.setTextColor(color);
        }
        SeekBar seekBar = this.seekBar;
        if (seekBar != null) {
            seekBar.setBackgroundTintList(ColorStateList.valueOf(context.getColor(R.color.color_background_slider)));
            this.seekBar.setProgressTintList(ColorStateList.valueOf(context.getColor(R.color.color_app_branded)));
            this.seekBar.setThumbTintList(ColorStateList.valueOf(context.getColor(R.color.color_slider_thumb_color)));
        }
    }

    /**
     * Does nothing unless a device is open and the view has been created. It loads the range and
     * step, then either disables gain (empty range or no input channels) or enables gain and
     * redraws from the device's current gain.
     */
    public void refreshFromDevice() {
        AudioDeviceManager audioDeviceManager = AudioDeviceManager.INSTANCE;
        if (audioDeviceManager.device != null && audioDeviceManager.device.isOpen()) {
            if (this.seekBar == null) {
                return;
            }
            int numInputChannels = audioDeviceManager.device.getNumInputChannels();
            this.minGainProp = audioDeviceManager.device.getMinGain();
            this.maxGainProp = audioDeviceManager.device.getMaxGain();
            this.gainIncrement = (!CollectionChecks.hasCoarseGainSteps() && !CollectionChecks.hasWideGainSteps()) ? 1.0f : 1.5f;
            // Equal minimum and maximum would make the progress mapping divide by zero, so this
            // case pins the slider at 0 and disables it.
            if (this.minGainProp == this.maxGainProp || numInputChannels <= 0) {
                if (this.gainEnabled) {
                    Iterator<GainView> it = this.gainViews.iterator();
                    while (it.hasNext()) {
                        it.next().setEnabledState(false);
                    }
                    this.gainEnabled = false;
                }
                this.seekBar.setProgress(0);
                updateSeekEnabled(false);
                return;
            }
            if (!this.gainEnabled) {
                Iterator<GainView> it2 = this.gainViews.iterator();
                while (it2.hasNext()) {
                    it2.next().setEnabledState(true);
                }
                this.gainEnabled = true;
            }
            // Matches the 0-to-100 scale that progressToGain and updateGainDisplay assume.
            this.seekBar.setMax(100);
            updateGainDisplay(AudioDeviceManager.INSTANCE.device.getGain());
            updateSeekEnabled(true);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Without an activity, nothing is inflated or registered, and the current view field is
        // returned, which is null on a first call.
        Context context = getActivity();
        if (context != null) {
            View inflate = layoutInflater.inflate(R.layout.fragment_gain, viewGroup, false);
            this.view = inflate;
            SeekBar seekBar = (SeekBar) inflate.findViewById(R.id.sek_gain);
            this.seekBar = seekBar;
            seekBar.setOnSeekBarChangeListener(new GainSeekListener());
            this.micNameView = (TextView) this.view.findViewById(R.id.txt_gain_mic_name);
            BroadcastHub instance;
            // Lazily creates the single hub under its lock, using the application context so the
            // hub does not hold the activity.
            synchronized (BroadcastHub.lock) {
                if (BroadcastHub.instance == null) {
                    BroadcastHub.instance = new BroadcastHub(context.getApplicationContext());
                }
                instance = BroadcastHub.instance;
            }
            this.broadcastHub = instance;
            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_GAIN_CHANGED");
            BroadcastHub hub = this.broadcastHub;
            BroadcastReceiver receiver = this.gainBroadcastReceiver;
            // register the receiver with the hub, by receiver and by each action of the filter
            synchronized (hub.receivers) {
                // Each registration is kept twice: under the receiver, for removal in onDestroy,
                // and under each filter action, for matching when sending.
                BroadcastHub.ReceiverRecord record = new BroadcastHub.ReceiverRecord(filter, receiver);
                ArrayList<BroadcastHub.ReceiverRecord> records = hub.receivers.get(receiver);
                if (records == null) {
                    records = new ArrayList<>(1);
                    hub.receivers.put(receiver, records);
                }
                records.add(record);
                for (int i = 0; i < filter.countActions(); i++) {
                    String action = filter.getAction(i);
                    ArrayList<BroadcastHub.ReceiverRecord> actionRecords = hub.actions.get(action);
                    if (actionRecords == null) {
                        actionRecords = new ArrayList<>(1);
                        hub.actions.put(action, actionRecords);
                    }
                    actionRecords.add(record);
                }
            }
            AudioDeviceManager audioDeviceManager = AudioDeviceManager.INSTANCE;
            // The listener is stored on the manager and, when a device is present now, also
            // attached to that device directly.
            audioDeviceManager.gainListener = this.gainListener;
            AudioDevice audioDevice = audioDeviceManager.device;
            if (audioDevice != null) {
                audioDevice.setGainListener(audioDeviceManager.gainListener);
            }
        }
        return this.view;
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroy() {
        super.onDestroy();
        BroadcastHub hub = this.broadcastHub;
        BroadcastReceiver receiver = this.gainBroadcastReceiver;
        // unregister the receiver from the hub and drop actions left without receivers
        synchronized (hub.receivers) {
            // Removes the receiver's records and marks them dead. Lists are walked from the end so
            // removals do not shift entries not yet visited, and an action list left empty is
            // dropped, so sending that action then finds no list.
            ArrayList<BroadcastHub.ReceiverRecord> records = hub.receivers.remove(receiver);
            if (records != null) {
                for (int i = records.size() - 1; i >= 0; i--) {
                    BroadcastHub.ReceiverRecord record = records.get(i);
                    record.dead = true;
                    for (int j = 0; j < record.filter.countActions(); j++) {
                        String action = record.filter.getAction(j);
                        ArrayList<BroadcastHub.ReceiverRecord> actionRecords = hub.actions.get(action);
                        if (actionRecords != null) {
                            for (int k = actionRecords.size() - 1; k >= 0; k--) {
                                BroadcastHub.ReceiverRecord actionRecord = actionRecords.get(k);
                                if (actionRecord.receiver == receiver) {
                                    actionRecord.dead = true;
                                    actionRecords.remove(k);
                                }
                            }
                            if (actionRecords.size() <= 0) {
                                hub.actions.remove(action);
                            }
                        }
                    }
                }
            }
        }
        AudioDeviceManager audioDeviceManager = AudioDeviceManager.INSTANCE;
        // The listener is cleared only if it is still this fragment's own, so a listener set by
        // another fragment since then is left in place.
        if (audioDeviceManager.gainListener == this.gainListener) {
            audioDeviceManager.gainListener = null;
            if (audioDeviceManager.device != null) {
                audioDeviceManager.device.setGainListener(null);
            }
        }
        this.callback = null;
        this.gainViews.clear();
    }

    /**
     * ReloadTask is posted to run after this pass, while refreshFromDevice runs now and needs the
     * seekBar created in onCreateView.
     */
    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
        this.view.post(new ReloadTask(this));
        refreshFromDevice();
    }

    public interface Callback {}

    /**
     * Extra gain display kept in gainViews. applyProgress, updateGainDisplay and refreshFromDevice
     * push the text, value, muted and enabled state to it.
     */
    public interface GainView {
        void setEnabledState(boolean enabled);

        void setMuted(boolean muted);

        void showDisplayValue(String value);

        void setGainValue(float gain);
    }

    /**
     * Applies user drags to the device with a throttle and applies the final position when the
     * touch ends. Progress changes made from code are ignored.
     */
    public class GainSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override // android.widget.SeekBar.OnSeekBarChangeListener
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Example: a drag update at 1000 ms is applied, one at 1200 is skipped, and one at
                // 1400 is applied because it is past 1333. Positions 0 and 100 pass regardless of
                // timing.
                long currentTimeMillis = System.currentTimeMillis();
                MicGainFragment fragment = MicGainFragment.this;
                // throttle gain updates while dragging, but always apply both ends of the range
                if (currentTimeMillis > fragment.millisOfLastGainUpdate + 333L
                        || progress == 0 || progress == 100) {
                    fragment.millisOfLastGainUpdate = currentTimeMillis;
                    MicGainFragment.applyProgress(fragment, progress);
                }
            }
        }

        @Override // android.widget.SeekBar.OnSeekBarChangeListener
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Starting the clock at touch-down means a move within 333 ms of it is skipped unless
            // it reaches an end.
            MicGainFragment.this.millisOfLastGainUpdate = System.currentTimeMillis();
            seekBar.getProgress();
        }

        @Override // android.widget.SeekBar.OnSeekBarChangeListener
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Applies the last position even if the throttle skipped it during the drag.
            MicGainFragment.applyProgress(MicGainFragment.this, seekBar.getProgress());
        }
    }
}
