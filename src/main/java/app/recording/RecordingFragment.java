/*
 * Runs the record tab. It builds the page and its child fragments for gain, meter, waveform,
 * device and monitor mix, lets the user pick file format and quality from a bottom sheet, and
 * starts, pauses and stops capture through the session fragment that MainTabsFragment holds.
 * Per-frame level callbacks from MeterPoller feed the meter and waveform, copy the session's
 * record time into elapsedMillis, and post throttled PeriodicTasks that refresh the timer, file
 * size and remaining time, plus a size check that rolls over to a new file. State is shared
 * through the recording and paused flags, the static formatIndex and qualityIndex, and the
 * "IsRecordingStarted" preference. onCreateView must run before most other methods because it
 * creates nearly every view field and helper, and controller must hold a MainTabsFragment because
 * every use casts it.
 */
package app.recording;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.galrera.motiv.ScreenAwakeActivity;
import com.galrera.motiv.DeviceFragment;
import com.galrera.motiv.MotivActivity;
import com.galrera.motiv.R;
import com.galrera.motiv.advsettings.MonitorMixFragment;
import com.galrera.motiv.audioservice.proxy.MotivAudioProxyService;
import com.galrera.motiv.recording.waveform.WaveformView;
import com.galrera.motiv.usbaudiolib.AudioDevice;

import java.io.IOException;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import app.oblanex.MarkerProcessor;
import app.audio2.RecordingItem;
import app.core.DialogFactory;
import app.core.LocaleUtils;
import app.core.MediaStoreUtils;
import app.main.MainTabsFragment;
import app.table.Record;
import analytics.Analytics;
import analytics.consent.AnalyticsManager;
import audio.wrapper.AudioServiceHolder;
import checks.CollectionChecks;
import dsp.AppServices;
import app.motiv.callbacks.AudioDeviceManager;
import meter.LevelSource;
import meter.MeterFragment;
import meter.MeterPoller;
import waveform.WaveformFragment;
import waveform.WaveformRefreshTask;

/**
 * Each implemented interface routes one kind of event here: level frames from MeterPoller arrive
 * in onLevels, the monitor slider in onMixChanged, gain display updates through setGainValue,
 * setMuted, setEnabledState and showDisplayValue, and device taps through onMonitorClicked and
 * onLockClicked.
 */
public class RecordingFragment extends androidx.fragment.app.Fragment implements
		View.OnClickListener,
		MeterPoller.LevelListener,
		DeviceFragment.DeviceActionListener,
		MonitorMixFragment.MixChangeListener,
		MicGainFragment.Callback,
		MicGainFragment.GainView,
		WaveformFragment.Listener {

	public static final String	TAG				= "RecordingFragment";
	/**
	 * scheduleRecordUi waits this many milliseconds before running each RecordingStartRunnable. A
	 * call whose tries count has reached MAX_RETRIES logs an error and posts nothing.
	 */
	private static final int	RETRY_INTERVAL	= 750;
	private static final int	MAX_RETRIES		= 5;

	/**
	 * The interface declares no methods. Every use of controller in this class casts it to
	 * MainTabsFragment, so any other implementation fails with a ClassCastException.
	 */
	public interface RecordingControl {
	}

	// Implemented by the sheet callbacks of this page (app.sheet.SheetCallback).
	public interface Callback {
	}

	/**
	 * When this flag is set, the next onResume disables the done action, restores the record icon
	 * and the "ready" timer text, resets the waveform and size text, and then clears the flag.
	 */
	public boolean						pendingStart;
	/**
	 * Created in onCreateView. It owns the marker list and the add-marker button state for the
	 * current recording, and startRecording clears it only when a new file begins.
	 */
	public MarkerController				markerController;
	// A player of this tab, which MainTabsFragment.stopAllPlayback stops. The record tab starts
	// none itself, so it stays null unless one is handed in.
	public app.postprocess.PlayerControl	playbackController;
	/**
	 * Opened in onCreateView only when an activity is attached, so it stays null otherwise. It
	 * holds the "IsRecordingStarted" flag that updateTimeRemaining reads before stopping on a full
	 * disk.
	 */
	public SharedPreferences			prefs;
	public SharedPreferences.Editor		prefsEditor;
	/**
	 * Stays -1 until onCreateView reads the real value. onConfigurationChanged compares against it
	 * and re-runs applyLayout only when the orientation actually differs.
	 */
	public int							orientation	= -1;

	/**
	 * Taken from the activity in onCreateView and null when no activity was attached. applyTheme
	 * and applyLayout skip their resource-dependent work while it is null.
	 */
	public Resources	resources;
	public View			rootView;

	// Inner fragments
	public MicGainFragment				gainFragment;
	/**
	 * Receives level frames from onLevels, but only while MainTabsFragment reports the record tab
	 * as current.
	 */
	public MeterFragment				meterView;
	public WaveformFragment				waveformFragment;
	public DeviceFragment				deviceFragment;
	public MonitorMixFragment			monitorMixFragment;

	public LevelSource					recordingListener;
	public boolean						paused;

	// References to main tab controller
	public RecordingControl				controller;

	// Frame layouts that contain inner fragments
	public FrameLayout					monitorMixFrame;
	public FrameLayout					waveformFrame;
	public FrameLayout					deviceFrame;
	public FrameLayout					gainFrame;
	public FrameLayout					meterFrame;

	// Views and container layouts for main recording UI page
	public ImageView					recordButton;
	public ImageView					addMarkerButton;
	public TextView						timerText;
	public TextView						fileSizeText;
	public TextView						remainingText;
	public TextView						formatText;
	public TextView						qualityText;
	public TextView						channelCountText;
	/**
	 * Clicking this calls stopRecording(true). Its alpha tracks doneEnabled while a recording is
	 * active, and showRecordDone sets it again after its delay.
	 */
	public TextView						doneText;
	public TextView						recordText;
	public TextView						dbText;
	public TextView						unitText;
	public TextView						micGainText;

	public TextView						bottomDialogTitle;
	public TextView						bottomCancelButton;
	public LinearLayout					bottomSheetRoot;
	public TextView						settingTitle;
	public TextView						formatTitle;
	public TextView						qualityTitle;

	public RelativeLayout				formatTypeRow;
	public RelativeLayout				qualityTypeRow;
	public LinearLayout					formatQualityContainer;
	public RelativeLayout				monitorContainer;
	public RelativeLayout				actionsContainer;
	public RelativeLayout				rootLayout;
	public RelativeLayout				recordDoneRow;

	public RelativeLayout				micGainContainer;
	public RelativeLayout				settingContainer;
	public RelativeLayout				channelFileSizeRow;
	public ScrollView					scrollView;

	// Card views
	public CardView						gainCard;
	public CardView						settingCard;

	// Dialog for file format and quality
	public com.google.android.material.bottomsheet.BottomSheetDialog	bottomSheet;

	public RecyclerView					bottomRecycler;

	/**
	 * One adapter serves both sheet lists. The format and quality rows swap its items with
	 * setItems, and pickingFormat records which list is currently loaded.
	 */
	public OptionAdapter				formatAdapter;
	/**
	 * Static, so the chosen quality survives recreation of this fragment. It is -1 until
	 * initRecordingUi finds the option matching the device's current encoding and rate, and after
	 * that it takes precedence over the matched option.
	 */
	public static int					qualityIndex	= -1;

	// Whether the done action is enabled
	public boolean						doneEnabled		= false;

	// Elapsed time
	public long							elapsedMillis	= 0L;
	/**
	 * Only resetElapsed touches this field. The timer, size and split logic all read elapsedMillis
	 * instead.
	 */
	public double						elapsedSeconds;

	/**
	 * Bound in onCreateView to the looper of the creating thread. The periodic tasks, the audio
	 * wait task and the delayed accessibility and icon runnables are posted here, and onDestroy
	 * removes everything still queued.
	 */
	public Handler						handler;

	/**
	 * Built with this fragment as its level listener. setupWhenReady starts it once a device
	 * exists, and stopFrameCallbacks removes its Choreographer callback.
	 */
	public final MeterPoller			frameCallback	= new MeterPoller(this);

	public int							sampleCount;
	/**
	 * Computed in onCreateView as 80 percent of the longer screen side divided by 1.5 times the
	 * display density.
	 */
	public int							sampleWidth;

	/**
	 * Set from the device's input channel count in initRecordingUi, which also switches the
	 * waveform to mono mode when the count is 1.
	 */
	public int							channelCount	= 1;
	/**
	 * updateTimeRemaining calls getAvailableSpaceMb on this instance to get the free space for its
	 * estimate.
	 */
	public MediaStoreUtils				fileNamer;

	public List<String>					qualityOptions	= new ArrayList<>();
	/**
	 * onCreateView replaces this with Arrays.asList over the format string array, which gives a
	 * fixed-size list in resource order. Its first entry is the initial format.
	 */
	public List<String>					formatOptions	= new ArrayList<>();
	/**
	 * Static like qualityIndex. While it is -1, initRecordingUi applies whatever formatText shows.
	 * startRecording sets it to the WAV entry's index when a file is opened without an extension
	 * chosen.
	 */
	public static int					formatIndex		= -1;
	/**
	 * The format label up to its last "(", set by applyFormat. Only a case-insensitive "wav" lets
	 * markers be enabled, and the AAC and "flac" names change the remaining-time estimate.
	 */
	public String						formatName;

	/**
	 * Bits per second derived by applyFormat as the digits in the AAC label times 1000.
	 * updateTimeRemaining divides it by 8 to get bytes per second.
	 */
	public int							aacBitrate;
	/**
	 * Compared with the new configuration's first locale in onConfigurationChanged so that the
	 * default marker label is reloaded only on an actual locale change.
	 */
	public Locale						locale;

	// True while the sheet lists formats, false while it lists qualities
	public boolean						pickingFormat;
	public boolean						recording;
	/**
	 * Captured in onPause so that onResume can show the done row when a recording became active
	 * while the page was out of view.
	 */
	public boolean						wasRecording	= false;

	// Set once frame callbacks are stopped; stops further setup retries
	public boolean						setupPending;

	// Waits for monitoring to begin, then toggles recording once.
	private final Runnable				audioWaitTask	= new Runnable() {
		@Override
		public void run() {
			if (((MainTabsFragment) controller).isMonitoring()) {
				toggleRecording();
			} else {
				// Re-posts itself every 50 ms with no upper limit until monitoring starts. onClick
				// removes any pending copy before posting, and onDestroy clears it along with
				// everything else on the handler.
				handler.postDelayed(this, 50L);
			}
		}
	};

	/**
	 * Throttles work driven by the per-frame onLevels callback. postIfDue posts run() to the
	 * handler at most once per intervalMillis of wall-clock time, so the work itself runs on the
	 * handler's thread rather than inside the frame callback.
	 */
	public abstract static class PeriodicTask implements Runnable {
		public int	intervalMillis;
		public long	lastRunMillis;

		/**
		 * lastRunMillis starts at construction time, so the first post waits one full interval
		 * after this fragment is built instead of firing on the first frame.
		 */
		public PeriodicTask(int millis) {
			intervalMillis = millis;
			lastRunMillis = System.currentTimeMillis();
		}

		/**
		 * The comparison is strictly greater-than. With an interval of 1000 and a last run at
		 * 5000, a call at 6000 does nothing, while a call at 6001 posts and records 6001. Calls
		 * arrive once per frame, so the real spacing is the interval plus up to one frame.
		 */
		public void postIfDue(Handler handler) {
			long now = System.currentTimeMillis();
			boolean due = now > lastRunMillis + intervalMillis;
			if (due) {
				lastRunMillis = now;
			}
			if (due) {
				handler.post(this);
			}
		}
	}

	// Timer text PeriodicTask
	public PeriodicTask meterTask = new PeriodicTask(111) {
		@Override
		public void run() {
			updateTimeText(elapsedMillis / 1000.0);
		}
	};

	// File size PeriodicTask
	public PeriodicTask timeTask  = new PeriodicTask(1000) {
		@Override
		public void run() {
			updateSizeText(elapsedMillis / 1000.0);
		}
	};

	// Minute PeriodicTask
	public PeriodicTask minuteTask  = new PeriodicTask(60000) {
		@Override
		public void run() {
			// Runs about once a minute during recording. Besides refreshing the text,
			// updateTimeRemaining can stop the recording and show a dialog when its estimate
			// reaches zero.
			updateTimeRemaining();
		}
	};

	// Size PeriodicTask: starts a new file once the current one passes 2040 MB
	public final PeriodicTask sizeTask = new PeriodicTask(10000) {
		@Override
		public void run() {
			final Context context = getContext();
			// Example at 48 kHz, 24-bit stereo: 2040 MB is 2,139,095,040 bytes, and at 288,000
			// bytes per second that is about 7,427 s, so a split happens roughly every 2 hours 4
			// minutes of recording.
			double seconds = elapsedMillis / 1000.0F;
			AudioDeviceManager services = AudioDeviceManager.INSTANCE;
			double megabytes = samplesToMegabytes((long) (seconds * services.device.getSampleRate()));

			// Without a context, no split is attempted, and the check runs again on the next
			// 10-second tick.
			if (megabytes > 2040.0 && context != null) {
				((MainTabsFragment) controller).setSeekPosition(elapsedMillis);

				// The proxy service's keepForeground flag is set before the stop, and only when
				// both the connection and the service exist.
				if (AudioServiceHolder.serviceConnection != null) {
					MotivAudioProxyService proxyService = AudioServiceHolder.audioService;

					if (proxyService != null) {
						proxyService.keepForeground = true;
					}
				}

				// Passing false hands the finished recording over for saving without navigating to
				// rename, so the split happens without any user action.
				stopRecording(false);

				RecordingSessionFragment sessionFragment = ((MainTabsFragment) controller).recordFragment;
				// The finished item is read before resetToReady runs, so it can still be added to
				// the recordings table after the session has been reset.
				RecordingItem recordingItem = sessionFragment.currentRecording;

				// release recorder.
				sessionFragment.resetToReady();
				((MainTabsFragment) sessionFragment.sessionHost).stopPlaybackTimers();
				resetRecordingUi();

				// prep recorder.
				MainTabsFragment tabs = (MainTabsFragment) controller;
				// recordFragment is read from the tabs again after the reset and used as the
				// session that opens the next file.
				RecordingSessionFragment newSession = tabs.recordFragment;
				newSession.recorder.prepare(services.device);
				newSession.recorder.setWakeMode(PowerManager.PARTIAL_WAKE_LOCK);
				newSession.resetToReady();
				// startRecording opens a new file only when the session has both resetPending and
				// recordPrepared set. This flag supplies the second, and resetPending comes from
				// the session itself.
				newSession.recordPrepared = true;

				// add new recording item to table.
				tabs.myRecordingsFragment.addRecording(recordingItem, false);

				// Recording and paused were cleared by stopRecording, so this call takes the start
				// branch and, with the session prepared, continues into a new file.
				startRecording();
			}
		}
	};

	/**
	 * Both buttons do nothing. The out-of-space dialog shown by updateTimeRemaining uses this
	 * listener, so dismissing it has no further effect.
	 */
	public DialogFactory.DialogButtonCallback dialogListener = new DialogFactory.DialogButtonCallback() {
		@Override
		public void onPositive(View view, DialogFactory.FileAction action) {

		}

		@Override
		public void onNegative(View view, DialogFactory.FileAction action) {

		}
	};

	/**
	 * True from the first start until stopRecording, including while paused.
	 */
	public boolean isActive() {
		return recording || paused;
	}

	/**
	 * No-op
	 */
	@Override
	public void onLockClicked() {
		// no-op
	}

	/**
	 * Tracks markers for the current recording. A click adds a marker at elapsedMillis and
	 * disables the button for one second; onLevels re-enables it once elapsedMillis passes
	 * nextMarkerPosition, and only for WAV.
	 */
	public class MarkerController implements View.OnClickListener {
		public ImageView		addButton;
		public long				nextMarkerPosition;
		public boolean			markersChanged;
		public List<Record>		markers		= new ArrayList<>();
		public MarkerProcessor	processor	= new MarkerProcessor();
		public String			defaultLabel;

		/**
		 * The label is read only when an activity is attached at construction, so it can be null
		 * here. onConfigurationChanged reloads it on locale changes.
		 */
		public MarkerController() {
			if (getActivity() != null)
				defaultLabel = getActivity().getString(R.string.txt_edit_default_marker_label);
		}

		/**
		 * Appends to markers and returns the new Record. The number in the label counts every
		 * existing entry, so with three markers already present the next label is the default
		 * label followed by " 4".
		 */
		public final Record addMarker(long position) {
			String numberedLabel = defaultLabel + " " + (markers.size() + 1);
			String label = null;
			int type;
			// Position 0 gives type 4 and position Long.MAX_VALUE gives type 5, both without a
			// label. Every other position gives type 0 with the numbered label.
			if (position == 0L) {
				type = 4;
			} else if (position == Long.MAX_VALUE) {
				type = 5;
			} else {
				label = numberedLabel;
				type = 0;
			}
			Record marker = new Record(type, label, position);
			markers.add(marker);
			return marker;
		}

		/**
		 * Acts only on an enabled button, so repeated calls do not redo the dimming. Disabled
		 * means alpha 0.5.
		 */
		public final void disableMarkerButton() {
			if (addButton != null && addButton.isEnabled()) {
				addButton.setEnabled(false);
				addButton.setAlpha(0.5f);
			}
		}

		/**
		 * For any format other than WAV, including a null formatName, the button is left as it is,
		 * which keeps it disabled after disableMarkerButton.
		 */
		public final void enableMarkerIfWav() {

			boolean wav = (formatName != null && formatName.equalsIgnoreCase("wav"));
			if (wav) {
				if (addButton != null && !addButton.isEnabled()) {
					addButton.setEnabled(true);
					addButton.setAlpha(1.0f);
				}
			}
		}

		@Override
		public void onClick(View v) {
			// add a new marker at the current position and flag markers changed

			Record newMarker = addMarker(elapsedMillis);
			// Example: a click at 5,300 ms sets 6,300, and onLevels re-enables the button on the
			// first frame where elapsedMillis exceeds 6,300.
			nextMarkerPosition = elapsedMillis + 1000L;

			// disable button until elapsedmillis > nextMarkerPosition
			disableMarkerButton();
			// The same Record object is added to the waveform's own marker list so that it is
			// drawn immediately. Both lists hold the marker.
			WaveformView waveformView = waveformFragment.waveformView;
			waveformView.markers.add(newMarker);
			waveformView.invalidate();
			markersChanged = true;
		}
	}

	/**
	 * Updates record control icon to reflect current record state
	 */
	public final void updateRecordIcon(boolean isRecording) {
		if (isRecording) {
			recordButton.setImageResource(R.drawable.ic_pause);
		} else {
			recordButton.setImageResource(R.drawable.ic_record);
		}
	}

	/**
	 * Clears the elapsed counters
	 */
	public final void resetElapsed() {
		// elapsedMillis is not cleared here; stopRecording clears it separately just before
		// calling this.
		elapsedSeconds = 0.0;
		sampleCount = 0;
	}

	/**
	 * Converts sample frames to megabytes of 1,048,576 bytes using the current device's bit depth
	 * and channel count. Example: 48,000 frames at 16-bit stereo give 48,000 × 2 × 2 = 192,000
	 * bytes, about 0.183 MB.
	 */
	public final double samplesToMegabytes(long samples) {
		AudioDevice device = AudioDeviceManager.INSTANCE.device;
		// Integer division, so a 24-bit encoding gives 3 bytes and any depth that is not a
		// multiple of 8 is rounded down.
		int bytesPerSample = device.getInputEncoding() / 8;
		double bytesPerMegabyte = 1048576.0f;
		double numSamples = samples;
		double numChannels = device.getNumInputChannels();
		double bytes = numSamples * bytesPerSample * numChannels;
		bytes /= bytesPerMegabyte;
		return bytes;
	}

	/**
	 * Enable controls for user's format and quality picks.
	 */
	public final void enableFormatControls() {
		// Each view is checked for null because this can run before onCreateView has looked the
		// views up.
		if (formatQualityContainer != null) {
			formatQualityContainer.setAlpha(1.0f);
		}
		if (formatTypeRow != null) {
			formatTypeRow.setClickable(true);
		}

		if (qualityTypeRow != null) {
			qualityTypeRow.setClickable(true);
		}
	}

	/**
	 * Disable controls for user's format and quality picks.
	 */
	public void disableFormatControls() {
		if (formatQualityContainer != null) {
			formatQualityContainer.setAlpha(0.5f);
		}
		if (formatTypeRow != null) {
			formatTypeRow.setClickable(false);
		}

		if (qualityTypeRow != null) {
			qualityTypeRow.setClickable(false);
		}
	}

	/**
	 * Stores the flag that onPrepareOptionsMenu uses for the done menu item. doneText is dimmed or
	 * restored only while a recording is active, and the menu is re-prepared right away when one
	 * exists.
	 */
	public final void setRecordingEnabled(boolean enabled) {
		doneEnabled = enabled;
		RecordingControl control = controller;
		if (control != null) {
			if (((MainTabsFragment) control).isRecordingActive()) {
				if (enabled) {
					doneText.setAlpha(1.0f);
				} else {
					doneText.setAlpha(0.5f);
				}
			}
			Menu menu = ((MainTabsFragment) controller).optionsMenu;
			if (menu != null) {
				onPrepareOptionsMenu(menu);
			}
		}
	}

	public void setRecordButtonEnabled(boolean enabled) {
		ImageView button = recordButton;
		if (button != null) {
			button.setEnabled(enabled);
			if (enabled) {
				recordButton.setAlpha(1.0f);
			} else {
				recordButton.setAlpha(0.5f);
			}
		}
	}

	/**
	 * Width is the caller's and height is always WRAP_CONTENT. applyLayout uses it for rows whose
	 * height follows their content.
	 */
	public final RelativeLayout.LayoutParams wrapWidthParams(int width) {
		return new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * The seek bar stays disabled while locked, and also while the gain fragment has its input
	 * disabled, whichever way locked is set.
	 */
	public void setGainControlsLocked(boolean locked) {
		MicGainFragment gain = gainFragment;
		if (gain != null) {
			gain.usbStreamRunning = locked;
			gain.seekBar.setEnabled(!gain.inputDisabled && !locked);
		}
	}

	/**
	 * Starts or pauses recording once the activity allows it.
	 */
	public final void toggleRecording() {
		// Permission is read from the activity behind the controller. With no activity callback,
		// both checks fail and the tap is ignored.
		MainTabsFragment.ActivityCallback activityCallback = ((MainTabsFragment) controller).activityCallback;
		if (activityCallback != null ? ((MotivActivity) activityCallback).recordPermission.granted : false) {
			boolean prompted;
			// When permission is granted but a rationale is pending, the permission request is
			// shown again and the tap does nothing else.
			if (activityCallback != null && ((MotivActivity) activityCallback).recordPermission.rationalePending) {
				((MotivActivity) activityCallback).requestRecordPermission();
				prompted = true;
			} else {
				prompted = false;
			}
			if (prompted) {
				return;
			}
			// Capturing and not paused means pause; anything else means start or resume. Both go
			// through onRecordRequested, and the done text gets accessibility focus first when a
			// recording is already active.
			if (recording && !paused) {
				((MainTabsFragment) controller).onRecordRequested(false);
			} else {
				if (((MainTabsFragment) controller).isRecordingActive()) {
					doneText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
				}
				((MainTabsFragment) controller).onRecordRequested(true);
			}
		} else if ((activityCallback != null ? ((MotivActivity) activityCallback).getRecordPermissionState() : 0) == 1) {
			// A permission state of 1 leads to the same pause or start choice as a granted
			// permission.
			if (recording && !paused) {
				((MainTabsFragment) controller).onRecordRequested(false);
			} else {
				if (((MainTabsFragment) controller).isRecordingActive()) {
					doneText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
				}
				((MainTabsFragment) controller).onRecordRequested(true);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// On first creation only, a non-portrait start applies the landscape monitor-mix margin.
		// Restored instances skip this.
		if (savedInstanceState == null && getActivity() != null) {
			int currentOrientation = getResources().getConfiguration().orientation;
			if (currentOrientation != Configuration.ORIENTATION_PORTRAIT) {
				setWaveformMargins(currentOrientation);
			}
		}
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Start recording, or pause it when already recording.
	 */
	public void startRecording() {
		// State model: recording true means capturing, paused true means paused, and both false
		// means idle. recording is flipped at the end of this method. After a pause, recording is
		// false and paused is true, so a resume takes this !recording branch again. The storage
		// check is skipped when getActivity() is null.
		if (!recording) {
			// With no activity attached, the storage check is skipped and the start continues.
			if (getActivity() != null) {

				// Check that there is room for at least one minute of recording.
				MotivActivity activity = (MotivActivity) getActivity();
				AudioDevice device = AudioDeviceManager.INSTANCE.device;
				int minutesAvailable;
				// A closed or missing device, or one with no input channels, counts as zero
				// minutes and blocks the start with the insufficient storage dialog.
				if (device != null && device.isOpen() && device.getNumInputChannels() > 0) {
					int numInputChannels = device.getNumInputChannels();
					float samplesPerSecond = device.getSampleRate() * numInputChannels;
					// Example: 24-bit at 48 kHz stereo gives 3 × 96,000 × 60 / 1,048,576 ≈ 16.48
					// MB per minute, so 10 MB of free space truncates to 0 minutes and the start
					// is refused.
					double megabytesPerMinute = device.getInputEncoding() / 8.0F * samplesPerSecond * 60.0F / 1.048576E06F;
					minutesAvailable = (int) (activity.mediaStoreUtils.getAvailableSpaceMb() / megabytesPerMinute);
				} else {
					minutesAvailable = 0;
				}
				boolean isStarted;
				if (minutesAvailable > 0) {
					isStarted = true;
				} else {
					String[] strings = {activity.resources.getString(R.string.txt_insufficient_storage_title),
							activity.resources.getString(R.string.txt_insufficient_storage_message),
							activity.resources.getString(R.string.txt_ok_button)};
					DialogFactory.showTwoButtonDialog(activity.context, strings, activity.messageCallback, DialogFactory.FileAction.NO_OP);
					isStarted = false;
				}
				if (!isStarted) {
					return;
				}
			}

			// The preference is written only when it is not already true, so pausing and resuming
			// does not rewrite it. stopRecording writes false.
			if (prefs != null && !prefs.getBoolean("IsRecordingStarted", false)) {
				saveRecordingStarted(true);
			}
			// Flush markers only for a new recording, not when resuming from a pause
			if (!paused) {
				markerController.nextMarkerPosition = 1000L;
				markerController.markers.clear();
				markerController.markersChanged = false;
			}

			setRecordingEnabled(true);
			markerController.enableMarkerIfWav();
			// Cleared before the permission check, so the marker state and the done action are
			// already set for capture even when the permission checks that follow fail.
			paused = false;

			MainTabsFragment.ActivityCallback activityCallback = ((MainTabsFragment) controller).activityCallback;
			if ((activityCallback != null ? ((MotivActivity) activityCallback).recordPermission.granted : false)
					|| (activityCallback != null ? ((MotivActivity) activityCallback).getRecordPermissionState() : 0) == 1) {
				// The session is only used inside this permission block; without permission, the
				// method still flips recording and the icon at its end.
				RecordingSessionFragment session = ((MainTabsFragment) controller).recordFragment;
				try {
					// A new file is opened only when the session asks for a reset and has a
					// prepared recorder. Otherwise record() continues the file already open, which
					// is how a resume works.
					if (session.resetPending && session.recordPrepared) {
						// When the stored directory has disappeared, it is looked up again before
						// a new file is created in it.
						if (!session.storageDir.exists()) {
							session.storageDir = MediaStoreUtils.getRecordingDir(session.getActivity());
						}
						session.resetPending = false;
						String mimeType = null;
						String extension = session.fileExtension;
						// With no extension chosen, the file defaults to WAV, and the tab's format
						// text, applyFormat and remaining time are updated to show the WAV entry.
						if (extension == null) {
							mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("wav");
							RecordingFragment recordingFragment = ((MainTabsFragment) session.sessionHost).playbackFragment;
							if (recordingFragment != null) {
								int index = formatIndex = recordingFragment.formatOptions.indexOf(recordingFragment.getString(R.string.txt_audio_format_wav));
								String format = recordingFragment.formatOptions.get(index);
								recordingFragment.formatText.setText(format);
								recordingFragment.applyFormat(format);
								recordingFragment.updateTimeRemaining();
							}
							session.fileExtension = ".wav";
						} else if (extension.equalsIgnoreCase(".wav")) {
							mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("wav");
						} else if (session.fileExtension.equalsIgnoreCase(".flac")) {
							mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("flac");
						} else if (session.fileExtension.equalsIgnoreCase(".m4a")) {
							mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("m4a");
							// For AAC, the level that applyFormat parsed from the label is handed
							// to the recorder as its bitrate in kbps.
							session.recorder.setKbps(session.savedLevel);
						}
						// The generated name and the MediaStore Uri are both kept on the session,
						// and the tabs title follows the new name.
						String fileName = session.pendingFileName = session.createDefaultFileName();
						Uri uri = session.pendingUri = MediaStoreUtils.createMediaUri(session.appContext, fileName, "Music/Motiv Recordings", mimeType);
						session.recorder.open(uri);
						MainTabsFragment tabs = (MainTabsFragment) session.sessionHost;
						tabs.selectedTitle = session.pendingFileName;
						RecordingFragment recordingFragment = tabs.playbackFragment;
						if (recordingFragment != null) {
							recordingFragment.disableFormatControls();
						}
						// Zeroed for each new file; the pause branch below increments it on every
						// pause.
						session.savedMode = 0;

						// Report the device and its settings.
						AudioDevice device = AudioDeviceManager.INSTANCE.device;
						AppServices settings = ((MainTabsFragment) session.sessionHost).getAudioEngine();
						String preset = "NA";
						int sampleRate;
						String productName;
						int inputEncoding;
						// Device details feed the analytics calls only. Without a device, fixed
						// fallback values are used and logDeviceInfo is skipped.
						if (device != null) {
							productName = device.getProductName();
							float gain = device.getGain();
							inputEncoding = device.getInputEncoding();
							sampleRate = device.getSampleRate();
							String inputDetails = CollectionChecks.hasExtendedInfo() ? session.getDeviceVersionLabel() : "NA";
							// A device reporting "Built-in" while an external microphone is
							// connected is logged as "External Mic".
							if (productName.equals("Built-in") && MediaStoreUtils.isExternalMicConnected(session.appContext)) {
								productName = "External Mic";
							}
							AnalyticsManager.tracker.logDeviceInfo(productName, false, inputDetails, gain);
						} else {
							sampleRate = 0;
							productName = "Built-in Mic";
							inputEncoding = 0;
						}
						if (settings != null) {
							String monitorMix = settings.hasFeature(AppServices.Feature.MONITOR_MIX) ? String.valueOf(settings.getMonitorMix()) : "NA";
							AppServices.Switch2 on = AppServices.Switch2.ON;
							boolean limiterOn = settings.getLimiter() == on;
							boolean compressorOn = settings.getCompressorState() == on;
							String micMode = settings.getStereoMode() != AppServices.StereoMode.UNKNOWN ? settings.getStereoMode().name() : "NA";
							String highPass = settings.getHpf() != AppServices.HpfFrequency.UNKNOWN ? settings.getHpf().name() : "NA";
							String stereoWidth = settings.getStereoWidth() != AppServices.StereoWidth.UNKNOWN ? settings.getStereoWidth().name() : "NA";
							if (settings.getBoost() != AppServices.BoostLevel.UNKNOWN) {
								preset = settings.getBoost().name();
							}
							boolean channelSwap = settings.getStereoSwap() == on;
							boolean customEq = false;
							// Bands 1 to 5 are checked, and the first band that is neither UNKNOWN
							// nor PLUS_0DB marks the EQ as custom.
							for (int band = 1; band <= 5; band++) {
								AppServices.EqBandType eqGain = settings.getEqLevel(band);
								if (eqGain != AppServices.EqBandType.UNKNOWN && eqGain != AppServices.EqBandType.PLUS_0DB) {
									customEq = true;
									break;
								}
							}
							String extras = "Left/right swap: " + (channelSwap ? "Yes" : "No")
									+ "/" + "Custom EQ: " + (customEq ? "Yes" : "No");
							if (CollectionChecks.hasExtendedInfo()) {
								String quality = String.valueOf(inputEncoding) + "/" + String.valueOf(sampleRate);
								AnalyticsManager.tracker.logRecordingSettings(productName, preset, quality, micMode, limiterOn,
										monitorMix, highPass, compressorOn, stereoWidth, extras);
							}
						}
					}
					// Runs for both a new file and a resume. It is the only step whose IOException
					// leads to the error path below.
					session.recorder.record();
					// Cleared so that a later start does not open another file until the recorder
					// is prepared again, as the split in sizeTask does.
					session.recordPrepared = false;
					androidx.fragment.app.FragmentActivity sessionActivity = session.getActivity();
					if (sessionActivity != null) {
						ScreenAwakeActivity baseActivity = (ScreenAwakeActivity) sessionActivity;
						// The static flag is set before updateKeepScreenOn, which it feeds.
						// Without an attached activity, both are skipped.
						ScreenAwakeActivity.recording = true;
						baseActivity.updateKeepScreenOn();
					}
				} catch (IOException e) {
					// On failure, the session is marked to open a new file next time, the done
					// action and marker button are disabled, and the method returns before
					// recording flips, so the icon and state stay idle.
					e.printStackTrace();
					session.resetPending = true;
					setRecordingEnabled(false);
					markerController.disableMarkerButton();
					return;
				}
				// recording is still false at this point because it flips only at the end, so the
				// waveform is switched to REC with a fresh Timer.
				if (!recording) {
					WaveformFragment waveform = waveformFragment;
					waveform.recordingListener = recordingListener;
					waveform.mode = WaveformFragment.Mode.REC;
					waveform.timer = new Timer();
					waveform.resumeUi();
				} else if (paused) {
					WaveformFragment waveform = waveformFragment;
					waveform.mode = WaveformFragment.Mode.REC;
					waveform.timer = new Timer();
					waveform.resumeUi();
				}
			}
		} else {
			// Pause path: paused is set before pauseRecording, and the waveform's Timer is
			// cancelled. The start path creates a new Timer on resume.
			paused = true;
			pauseRecording();
			((MainTabsFragment) controller).recordFragment.savedMode++;
			WaveformFragment waveform = waveformFragment;
			waveform.mode = WaveformFragment.Mode.PAUSE;
			waveform.timer.cancel();
		}
		// Assigns the flipped recording value and shows the matching icon in one step, so a start
		// leaves recording true and a pause leaves it false with paused true.
		updateRecordIcon(recording = !recording);
		disableFormatControls();
		deviceFragment.setRecording(isActive());
	}

	/**
	 * Pause recording.
	 */
	public final void pauseRecording() {
		// The size text is refreshed from elapsedMillis before the recorder pauses, so the
		// displayed size matches the pause point.
		updateSizeText(elapsedMillis / 1000.0);
		RecordingSessionFragment session = ((MainTabsFragment) controller).recordFragment;
		session.recorder.pause();
		// Cleared so that the next startRecording resumes the open file with record() instead of
		// opening a new one.
		session.recordPrepared = false;
	}

	/**
	 * Resets the waveform, the file size text and the format controls.
	 */
	public void resetRecordingUi() {

		// Used after a stop or split. Format and quality become selectable again, and a closed
		// device leaves the old size text in place.
		if (waveformFragment != null) {
			waveformFragment.reset();
		}
		AudioDevice device = AudioDeviceManager.INSTANCE.device;

		// updateSizeText reads AudioDeviceManager.INSTANCE.device, so it is skipped without an open
		// device.
		if (device != null && device.isOpen()) {
			updateSizeText(0.0);
		}
		enableFormatControls();
	}

	/**
	 * Colors are re-read from the context, so calling this after a theme change repaints the page,
	 * its sheet and its child fragments. Nothing happens without resources or an attached
	 * activity.
	 */
	public void applyTheme(boolean isNightModeEnabled) {

		Context context = getActivity();

		if (resources != null && context != null) {
			int brandedTextColor = context.getColor(R.color.color_app_branded);
			int regularTextColor = context.getColor(R.color.color_text_primary);
			int bgColor = context.getColor(R.color.color_motiv_app_bg);

			rootLayout.setBackgroundColor(bgColor);
			if (bottomSheetRoot != null)
				bottomSheetRoot.setBackgroundColor(context.getColor(R.color.color_card_background_color));

			//device frame
			if (deviceFragment != null) {
				deviceFragment.tintIcons();
			}

			if (monitorMixFragment != null) {
				monitorMixFragment.applyColors(getActivity());
			}
			if (gainFragment != null) {
				gainFragment.applyTheme(context);
			}
			if (waveformFragment != null) {
				WaveformView waveformView = waveformFragment.waveformView;
				if (waveformView != null) {
					// Waveform labels are black only for landscape in night mode and white
					// otherwise, the same rule applyLayout uses.
					if (waveformView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
							&& isNightModeEnabled) {
						waveformView.textPaint.setColor(context.getColor(R.color.color_black));
					} else {
						waveformView.textPaint.setColor(context.getColor(R.color.color_white));
					}
					waveformView.markerStyle.setMarkerColor(context, waveformView.getResources().getConfiguration().orientation);
					waveformView.invalidate();
				}
			}

			// Gain value text.
			if (gainCard != null) {
				gainCard.setCardBackgroundColor(context.getColor(R.color.color_card_background_color));
			}
			if (dbText != null) {
				dbText.setTextColor(brandedTextColor);
			}
			if (unitText != null) {
				unitText.setTextColor(brandedTextColor);
			}
			if (micGainText != null) {
				micGainText.setTextColor(regularTextColor);
			}
			// The status row colors depend on orientation as well as theme, so applyStatusColors
			// takes the current orientation.
			applyStatusColors(context, resources.getConfiguration().orientation);

			int primaryTextColor = context.getColor(R.color.color_text_primary);

			// Setting Card
			if (settingCard != null) {
				settingCard.setCardBackgroundColor(context.getColor(R.color.color_card_background_color));
			}
			if (settingTitle != null) {
				settingTitle.setTextColor(primaryTextColor);
			}
			if (formatTitle != null) {
				formatTitle.setTextColor(context.getColor(R.color.color_text_secondary));
			}
			if (qualityTitle != null) {
				qualityTitle.setTextColor(context.getColor(R.color.color_text_secondary));
			}
			if (formatText != null) {
				formatText.setTextColor(context.getColor(R.color.color_app_branded));
			}
			if (qualityText != null) {
				qualityText.setTextColor(context.getColor(R.color.color_app_branded));
			}
			// The adapter re-binds its rows with the colors read from the context in
			// onBindViewHolder.
			if (formatAdapter != null) {
				formatAdapter.notifyDataSetChanged();
			}
			if (bottomCancelButton != null) {
				bottomCancelButton.setTextColor(brandedTextColor);
			}
			if (bottomDialogTitle != null) {
				bottomDialogTitle.setTextColor(context.getColor(R.color.color_text_secondary));
			}
			applyDoneTheme(context);
		}
	}

	/**
	 * Shows or hides the record-done row.
	 */
	public void showRecordDone(boolean show, boolean fullRefresh) {
		// Showing the row hides the add-marker button and schedules the accessibility and alpha
		// updates after 2 s while recording or 1 s otherwise. Hiding the row only swaps the two
		// views back.
		final boolean doFullRefresh = fullRefresh;
		if (show) {
			addMarkerButton.setVisibility(View.GONE);
			recordDoneRow.setVisibility(View.VISIBLE);
			Context context = getActivity();
			if (context != null) {
				applyDoneTheme(context);
			}
			int delay;
			if (recording) {
				delay = 2000;
			} else {
				delay = 1000;
			}
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// A pending snackbar takes priority: the record text is hidden from
					// accessibility and focus is cleared from the record button.
					boolean pendingSnackbar = ((MotivActivity) ((MainTabsFragment) controller).activityCallback).pendingSnackbar;
					if (pendingSnackbar) {
						recordText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
						recordButton.sendAccessibilityEvent(
								AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
					} else if (doFullRefresh) {
						boolean accessibilityFocusedDone = doneText.isAccessibilityFocused();
						boolean accessibilityFocusedRecord = recordButton.isAccessibilityFocused();

						// When neither control holds accessibility focus yet, an
						// AccessibilityUpdater is posted for 500 ms later with both focus flags.
						if (!accessibilityFocusedDone && !accessibilityFocusedRecord) {
							// Check the focus again after 500 ms.
							handler.postDelayed(new AccessibilityUpdater(
									RecordingFragment.this,
									accessibilityFocusedDone,
									accessibilityFocusedRecord), 500L);
						} else {
							recordText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
						}
					} else {
						recordText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
					}

					// While recording, the done text is fully opaque and receives focus; otherwise
					// it is dimmed and the record button receives focus. Focus events are skipped
					// when a snackbar is pending or no full refresh was asked for.
					if (recording) {
						if (!pendingSnackbar && doFullRefresh) {
							doneText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
						}
						doneText.setAlpha(1f);
					} else {
						if (!pendingSnackbar && doFullRefresh) {
							recordButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
						}
						doneText.setAlpha(0.5f);
					}
				}
			}, delay);
		} else {
			addMarkerButton.setVisibility(View.VISIBLE);
			recordDoneRow.setVisibility(View.GONE);
		}
	}

	@Override
	@SuppressLint("CommitPrefEdits")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Builds the whole page. Preferences, resources, the handler, the child fragments, the
		// marker controller and the bottom sheet are all created here, so the other methods depend
		// on this having run.
		rootView = inflater.inflate(R.layout.fragment_recordings, container, false);
		if (getActivity() != null) {
			prefs = getActivity().getSharedPreferences("com.galrera.motiv", Context.MODE_PRIVATE);
			prefsEditor = prefs.edit();
			resources = getActivity().getResources();
		}
		handler = new Handler(Looper.myLooper());
		gainFragment = new MicGainFragment();
		// Registering this fragment lets the gain fragment push display changes here. onDestroy
		// unregisters it.
		gainFragment.gainViews.add(this);
		meterView = new MeterFragment();
		waveformFragment = new WaveformFragment();
		waveformFragment.callbackHost = this;
		fileNamer = new MediaStoreUtils();

		// save reference
		gainFragment.callback = this;
		markerController = new MarkerController();
		locale = Locale.getDefault();

		orientation = getResources().getConfiguration().orientation;

		enableFormatControls();
		View view = rootView;

		meterFrame = view.findViewById(R.id.fl_meter);
		gainFrame = view.findViewById(R.id.fl_gain);
		timerText = view.findViewById(R.id.txt_timer_wave);
		timerText.setText(R.string.txt_ready_to_record);
		remainingText = view.findViewById(R.id.txt_time_remaining);
		fileSizeText = view.findViewById(R.id.txt_file_size);
		actionsContainer = view.findViewById(R.id.rel_recording_actions);
		rootLayout = view.findViewById(R.id.rel_recording_root);
		gainCard = view.findViewById(R.id.card_view_gain);
		micGainContainer = view.findViewById(R.id.mic_gain_text_container);
		settingCard = view.findViewById(R.id.card_view_recording_setting);
		settingTitle = view.findViewById(R.id.recording_setting_title);
		formatTitle = view.findViewById(R.id.txt_format_title);
		qualityTitle = view.findViewById(R.id.txt_quality_title);
		formatText = view.findViewById(R.id.txt_format);
		qualityText = view.findViewById(R.id.txt_quality);
		channelCountText = view.findViewById(R.id.txt_channel_count);

		doneText = view.findViewById(R.id.txt_done);
		doneText.setOnClickListener(this);
		recordText = view.findViewById(R.id.txt_record);
		dbText = view.findViewById(R.id.txt_dbdata);
		unitText = view.findViewById(R.id.txt_unit);
		micGainText = view.findViewById(R.id.txt_mic_gain);
		formatTypeRow = view.findViewById(R.id.format_type);
		qualityTypeRow = view.findViewById(R.id.quality_type);
		formatQualityContainer = view.findViewById(R.id.format_quality_container);
		recordDoneRow = view.findViewById(R.id.record_done);
		settingContainer = view.findViewById(R.id.recording_setting_container);
		channelFileSizeRow = view.findViewById(R.id.channel_and_file_size);
		scrollView = view.findViewById(R.id.recording_scroll_view);
		monitorContainer = view.findViewById(R.id.monitor_container);
		monitorMixFrame = view.findViewById(R.id.fl_monitor_mix);

		// Taps on the monitor container go to a StopClickListener bound to this fragment.
		monitorContainer.setOnClickListener(new StopClickListener(this));

		// initialize formats
		formatOptions = Arrays.asList(getResources().getStringArray(R.array.ary_recording_file_formats));
		// The first format in the resource array is shown until initRecordingUi or the sheet
		// applies another.
		formatText.setText(formatOptions.get(0));

		formatTypeRow.setOnClickListener(this);
		qualityTypeRow.setOnClickListener(this);
		recordButton = view.findViewById(R.id.ib_play);
		// The record button gets accessibility focus before its listener is attached.
		recordButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
		recordButton.setOnClickListener(this);
		recordButton.setImageResource(R.drawable.ic_record);
		setRecordButtonEnabled(true);
		setRecordingEnabled(false);
		addMarkerButton = view.findViewById(R.id.ib_addMarker);
		markerController.addButton = addMarkerButton;
		addMarkerButton.setOnClickListener(markerController);
		// The marker button starts disabled and is enabled by startRecording only for WAV.
		markerController.disableMarkerButton();
		waveformFrame = view.findViewById(R.id.fl_waveform);
		deviceFrame = view.findViewById(R.id.fragment_device);
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager window = (WindowManager) view.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		if (window != null) {
			window.getDefaultDisplay().getMetrics(metrics);
		}
		int displayWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
		int displayHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
		float scaledDensity = getResources().getDisplayMetrics().density * 1.5F;
		// Example: a 1080 × 2340 screen at density 2.75 gives 2340 × 0.8 / 4.125 ≈ 453.
		sampleWidth = (int) (Math.max(displayWidth, displayHeight) * 0.8F / scaledDensity);

		// A LayoutReadyListener bound to this fragment is registered on the root layout's view
		// tree.
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutReadyListener(this));
		formatAdapter = new OptionAdapter(getActivity(), formatOptions);
		View bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_dialog, null);
		bottomSheetRoot = bottomSheetView.findViewById(R.id.bottom_sheet_dialog_root);
		bottomDialogTitle = bottomSheetView.findViewById(R.id.bottom_dialog_title);
		bottomSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(getActivity());
		bottomSheet.setContentView(bottomSheetView);
		// The behavior is taken from the parent that setContentView wrapped the sheet view in, so
		// this must come after setContentView.
		final BottomSheetBehavior mBottomSheetBehavior = BottomSheetBehavior.from((View) bottomSheetView.getParent());
		bottomSheet.setOnShowListener(new SheetShowListener(this, mBottomSheetBehavior, bottomSheetView));
		bottomRecycler = bottomSheetView.findViewById(R.id.bottom_dialog_recyclerview);
		bottomRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
		bottomRecycler.setAdapter(formatAdapter);
		bottomCancelButton = bottomSheetView.findViewById(R.id.bottom_dialog_cancel_button);
		bottomCancelButton.setOnClickListener(new DismissClickListener(this));
		// The done row is shown immediately only when a recording is already active at creation
		// time.
		if (controller != null && ((MainTabsFragment) controller).isRecordingActive()) {
			recordDoneRow.setVisibility(View.VISIBLE);
		} else {
			recordDoneRow.setVisibility(View.GONE);
		}

		FragmentManager transaction = getChildFragmentManager();
		androidx.fragment.app.FragmentTransaction ft = transaction.beginTransaction();

		deviceFragment = new DeviceFragment();
		Context context = getActivity();
		deviceFragment.setDeviceColor(context.getColor(R.color.color_device_header_background));
		deviceFragment.lockEnabled = false;
		ImageView lockButton = deviceFragment.lockIcon;
		// When the device fragment has no lock icon yet, lockConfigured is set instead of dimming
		// the icon directly.
		if (lockButton != null) {
			lockButton.setAlpha(0.5f);
			deviceFragment.lockIcon.setEnabled(false);
		} else {
			deviceFragment.lockConfigured = true;
		}
		deviceFragment.listener = this;
		monitorMixFragment = new MonitorMixFragment();
		monitorMixFragment.listener = this;

		// All five children go into their frames in one transaction. commit() is asynchronous, so
		// their views do not exist yet when this method returns.
		ft.replace(R.id.fl_gain, gainFragment);
		ft.replace(R.id.fl_meter, meterView);
		ft.replace(R.id.fl_waveform, waveformFragment);
		ft.replace(R.id.fragment_device, deviceFragment);
		ft.replace(R.id.fl_monitor_mix, monitorMixFragment);

		ft.commit();
		// Fills the remaining-time text once at creation. A closed device shows zero time, which
		// stops a recording only if the "IsRecordingStarted" preference is true.
		updateTimeRemaining();

		return rootView;
	}

	/**
	 * Splits a sheet label into formatName and, for AAC, a bitrate level, then sets the session's
	 * file extension. Names other than wav, flac or AAC leave the extension unchanged.
	 */
	public final void applyFormat(String format) {
		formatText.setText(format);
		int index = format.lastIndexOf("(");
		int level = 0;
		if (index == -1) {
			formatName = format;
		} else {
			formatName = format.substring(0, format.lastIndexOf("("));
		}
		if (formatName != null && formatName.equalsIgnoreCase(getString(R.string.txt_audio_format_aac))) {
			final String regex = "\\D+";
			// Only the digits between the first "(" and the first ")" count. A label ending in
			// "(128 kbps)" gives level 128 and aacBitrate 128,000. Parentheses without digits make
			// parseInt throw.
			level = Integer.parseInt(format.substring(format.indexOf("(") + 1, format.indexOf(")")).replaceAll(regex, ""));
			aacBitrate = level * 1000;
		}
		String name = formatName;
		RecordingSessionFragment session = ((MainTabsFragment) controller).recordFragment;
		// Every format writes its level here, so any format other than AAC stores 0.
		session.savedLevel = level;
		if (name != null) {
			if (name.equalsIgnoreCase("wav")) {
				session.fileExtension = ".wav";
			} else if (name.equalsIgnoreCase("flac")) {
				session.fileExtension = ".flac";
			} else if (name.equalsIgnoreCase("AAC")) {
				session.fileExtension = ".m4a";
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The gain fragment stops calling back into this fragment, a sheet still showing is
		// dismissed, and nothing posted on its handler runs any more.
		if (gainFragment != null && gainFragment.gainViews.contains(this)) {
			gainFragment.gainViews.remove(this);
		}
		if (bottomSheet != null && bottomSheet.isShowing()) {
			bottomSheet.dismiss();
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Save recording started state.
	 */
	public final void saveRecordingStarted(boolean isRecordingStarted) {
		// Written with apply(), which stores the value asynchronously. Without an editor, meaning
		// no activity in onCreateView, nothing is saved.
		if (prefsEditor != null) {
			prefsEditor.putBoolean("IsRecordingStarted", isRecordingStarted);
			prefsEditor.apply();
		}
	}

	/**
	 * Apply theme to record done mode
	 */
	public void applyDoneTheme(Context context) {
		// Colors the done row only while a recording is active; otherwise it leaves the row
		// untouched.
		if (controller != null && ((MainTabsFragment) controller).isRecordingActive()) {
			if (recordDoneRow != null) {
				recordDoneRow.setBackgroundColor(context.getColor(R.color.color_record_title_text_background));
			}
			if (recordText != null) {
				recordText.setTextColor(context.getColor(R.color.color_text_primary));
			}
			if (doneText != null) {
				doneText.setTextColor(context.getColor(R.color.color_app_branded));
			}
		}
	}

	@Override
	public void onMixChanged(int gain) {
		// The new mix is logged, then passed to the audio engine that the controller holds.
		Analytics.instance.logMonitorMix(gain);
		((MainTabsFragment) controller).getAudioEngine().setMonitorMix(gain);
	}

	/**
	 * Landscape night mode uses the app background and secondary text colors; every other
	 * combination uses the recording action colors. The marker icon follows orientation alone.
	 */
	public final void applyStatusColors(final Context context, int orientation) {
		int secondaryTextColor = context.getColor(R.color.color_text_secondary);

		boolean isLandscapeNightMode = (MediaStoreUtils.isNightMode(getActivity()) && orientation == Configuration.ORIENTATION_LANDSCAPE);

		if (isLandscapeNightMode) {
			if (actionsContainer != null) {
				actionsContainer.setBackgroundColor(context.getColor(R.color.color_motiv_app_bg));
			}
			if (channelCountText != null) {
				channelCountText.setTextColor(secondaryTextColor);
			}
			if (fileSizeText != null) {
				fileSizeText.setTextColor(secondaryTextColor);
			}
			if (remainingText != null) {
				remainingText.setTextColor(secondaryTextColor);
			}
			if (timerText != null) {
				timerText.setTextColor(context.getColor(R.color.color_text_primary));
			}
		} else {
			int custom1 = context.getColor(R.color.color_recording_action_text_color);
			if (actionsContainer != null) {
				actionsContainer.setBackgroundColor(context.getColor(R.color.color_device_header_background));
			}
			if (channelCountText != null) {
				channelCountText.setTextColor(custom1);
			}
			if (fileSizeText != null) {
				fileSizeText.setTextColor(custom1);
			}
			if (remainingText != null) {
				remainingText.setTextColor(custom1);
			}
			if (timerText != null) {
				timerText.setTextColor(context.getColor(R.color.color_recording_action_text_wave_color));
			}
		}
		// The orientation's marker icon is set immediately and set again 20 ms later through the
		// handler.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			addMarkerButton.setImageDrawable(context.getDrawable(R.drawable.ic_marker_record));
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					addMarkerButton.setImageDrawable(context.getDrawable(R.drawable.ic_marker_record));
				}
			}, 20L);
		} else {
			addMarkerButton.setImageDrawable(context.getDrawable(R.drawable.ic_marker_record_landscape));
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					addMarkerButton.setImageDrawable(context.getDrawable(R.drawable.ic_marker_record_landscape));
				}
			}, 20L);
		}
	}

	/**
	 * Shows or hides the dB value and its unit together.
	 */
	@Override
	public void setEnabledState(boolean isEnabled) {
		if (dbText != null) {
			dbText.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
		}
		if (unitText != null) {
			unitText.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True shows the monitor container and hides the done text and every other section from
	 * accessibility services, descendants included; false reverses both. onMonitorClicked passes
	 * true.
	 */
	public final void setAccessibilityHidden(boolean isHidden) {
		if (monitorContainer != null) {
			monitorContainer.setVisibility(isHidden ? View.VISIBLE : View.GONE);

			if (isHidden) {
				if (doneText != null) {
					doneText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
				}
				if (deviceFrame != null) {
					deviceFrame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
				}
				if (waveformFrame != null) {
					waveformFrame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
				}
				if (actionsContainer != null) {
					actionsContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
				}
				if (meterFrame != null) {
					meterFrame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
				}
				if (scrollView != null) {
					scrollView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
				}
			} else {
				if (doneText != null) {
					doneText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
				}
				if (deviceFrame != null) {
					deviceFrame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
				}
				if (waveformFrame != null) {
					waveformFrame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
				}
				if (actionsContainer != null) {
					actionsContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
				}
				if (meterFrame != null) {
					meterFrame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
				}
				if (scrollView != null) {
					scrollView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
				}
			}
		}
	}

	/**
	 * Requires both child fragments. The frame loop is started only once a device exists, even
	 * though initRecordingUi has already run.
	 */
	public void setupWhenReady() {
		if (gainFragment == null) {
			return;
		}
		if (waveformFragment == null) {
			return;
		}
		initRecordingUi();

		if (AudioDeviceManager.INSTANCE.device != null) {
			frameCallback.start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores whether recording was active when the page left view, for onResume to compare
		// against.
		wasRecording = ((MainTabsFragment) controller).isRecordingActive();

		// Turn off record text a11y so it won't report
		recordText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
	}

	/**
	 * Fills the quality options from the open device and refreshes the waveform.
	 */
	public void initRecordingUi() {
		// Requires a device and both child fragments. It re-arms the retry chain by clearing
		// setupPending, and it changes the quality list, format and waveform only while no
		// recording is active.
		AudioDeviceManager services = AudioDeviceManager.INSTANCE;
		if (services.device == null || gainFragment == null || waveformFragment == null) {
			return;
		}
		setupPending = false;
		scheduleRecordUi(0);
		gainFragment.refreshFromDevice();

		if (!isActive()) {
			AudioDevice motivAudioDevice = services.device;
			if (motivAudioDevice != null && motivAudioDevice.isOpen()) {
				int encodingDepth = motivAudioDevice.getInputEncoding();
				int sampleRate = motivAudioDevice.getSampleRate();
				int[] supportedEncodings = motivAudioDevice.getInputEncodings();
				int[] supportedSampleRates = motivAudioDevice.getSampleRates();
				qualityOptions.clear();
				int bestOptionIndex = 0;

				// Options are built as encoding × rate in device order. With encodings {16, 24}
				// and rates {44100, 48000}, and the device at 24-bit 48 kHz, the matching option
				// is the fourth, index 3. Rates without a label are skipped and do not take an
				// index.
				for (int inputEncoding : supportedEncodings) {

					for (int sampleRate2 : supportedSampleRates) {

						String rateLabel = MediaStoreUtils.formatSampleRate(getActivity(), sampleRate2, false);

						if (rateLabel != null) {

							qualityOptions.add(inputEncoding + "-bit/" + rateLabel);

							if ((inputEncoding == encodingDepth) && (sampleRate2 == sampleRate)) {
								bestOptionIndex = qualityOptions.size() - 1;

								// The first match records its index in the static field. Later
								// calls keep the stored index, so a user's earlier pick is not
								// overwritten by the device's current setting.
								if (qualityIndex == -1) {
									qualityIndex = bestOptionIndex;
								} else {
									bestOptionIndex = qualityIndex;
								}
							}
						}
					}
				}

				if (qualityOptions.size() > 0) {

					// A stored index beyond a shorter, newly built list is clamped to the last
					// option and saved back.
					if (bestOptionIndex >= qualityOptions.size()) {
						bestOptionIndex = qualityOptions.size() - 1;
						qualityIndex = bestOptionIndex;
					}
					qualityText.setText(qualityOptions.get(bestOptionIndex));
				}

				if (formatIndex == -1) {
					applyFormat(String.valueOf(formatText.getText()));
				}

			}
			// An open sheet showing qualities is reloaded with the rebuilt list and the current
			// selection.
			if (bottomSheet.isShowing() && !pickingFormat) {
				formatAdapter.setItems(qualityOptions);
				formatAdapter.setSelectedIndex(qualityIndex);
			}

			int number = AudioDeviceManager.INSTANCE.device.getNumInputChannels();
			channelCount = number;
			waveformFragment.reset();
			// setMode receives true for a single input channel.
			waveformFragment.waveformView.setMode(number == 1);
			updateTimeRemaining();
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Hides the list actions and shows the done item, tinted and enabled to match doneEnabled.
		if (menu == null) {
			return;
		}
		menu.findItem(R.id.action_search).setVisible(false);
		menu.findItem(R.id.action_select).setVisible(false);
		menu.findItem(R.id.action_sort).setVisible(false);
		menu.findItem(R.id.action_delete_all).setVisible(false);
		menu.findItem(R.id.action_recording_done).setVisible(true);

		if (menu.size() > 0) {
			MenuItem item = menu.findItem(R.id.action_recording_done);

			if (item != null) {
				MediaStoreUtils.tintMenuItem(getActivity(), item, doneEnabled);
			}
			item.setEnabled(doneEnabled);
		}
	}

	/**
	 * Ends the waveform's column timer, which each start or resume creates and stopRecording
	 * leaves running.
	 */
	public void stopTimers() {
		if (waveformFragment != null && waveformFragment.timer != null) {
			waveformFragment.timer.cancel();
		}
	}

	// Cancel any callbacks from the frame loop.
	public void stopFrameCallbacks() {
		// The MeterPoller's frame callback is removed from the Choreographer and dropped, and
		// setupPending stops any retry still queued by scheduleRecordUi.
		MeterPoller poller = frameCallback;
		if (poller.frameLoop != null) {
			Choreographer.getInstance().removeFrameCallback(poller.frameLoop);
			poller.frameLoop = null;
		}
		setupPending = true;
	}

	@Override
	public void setMuted(boolean muted) {
		((MainTabsFragment) controller).advSettingsFragment.gainChanging = muted;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resets the controls to ready when pendingStart asks for it, turns off gain control for
		// known devices, and shows the do-not-disturb snackbar through the controller.
		if (pendingStart) {

			// Reset the controls and the timer text.
			setRecordingEnabled(false);

			updateRecordIcon(false);
			timerText.setText(R.string.txt_ready_to_record);
			resetRecordingUi();
			pendingStart = false;
		}

		AudioDevice device = AudioDeviceManager.INSTANCE.device;

		if (device != null && device.isOpen() && CollectionChecks.isKnownProduct(device.getVendId(), device.getProdId())) {
			if (gainFragment != null) {
				gainFragment.setGainControlEnabled(false);
			}
		}
		((MainTabsFragment) controller).showDoNotDisturbSnackbar();

		// Show done on resume if done mode started while out of view.
		if (!wasRecording && ((MainTabsFragment) controller).isRecordingActive()) {
			// Shows the done row with a full accessibility refresh when a recording became active
			// while the page was away.
			showRecordDone(((MainTabsFragment) controller).isRecordingActive(), true);
		}
	}

	/**
	 * Stops recording and hands the recording over for saving.
	 */
	public void stopRecording(boolean navigateToRenameOnDone) {

		// Runs even when nothing is recording: with no USB device, the activity handles the
		// missing device first.
		if (AudioDeviceManager.INSTANCE.usbDevice == null) {
			MainTabsFragment.ActivityCallback activityCallback = ((MainTabsFragment) controller).activityCallback;
			if (activityCallback != null)
				((MotivActivity) activityCallback).handleNoDevice();
		}

		// Does nothing unless recording or paused. Otherwise it dims controls, clears the
		// preference, saves through the controller, and returns to idle with elapsed time zeroed.
		if (recording || paused) {

			// Disable add button after stopping recording, until initialized again
			markerController.disableMarkerButton();
			setRecordingEnabled(false);
			saveRecordingStarted(false);
			updateRecordIcon(false);

			// A paused recording has already been paused, so the recorder is paused here only when
			// it was still capturing.
			if (!paused) {
				pauseRecording();
			}

			// The size text and the controller's seek position are set from elapsedMillis before
			// it is zeroed below.
			updateSizeText(elapsedMillis / 1000.0);
			((MainTabsFragment) controller).setSeekPosition(elapsedMillis);
			((MainTabsFragment) controller).stopAndSavePlayback(navigateToRenameOnDone);
			enableFormatControls();
			recording = paused = false;
			elapsedMillis = 0L;
			resetElapsed();
			deviceFragment.setRecording(isActive());
		}
	}

	@Override
	public void showDisplayValue(String value) {
		if (dbText != null) {
			dbText.setText(value);
		}
	}

	/**
	 * Each call posts a single RecordingStartRunnable, given the current tries count, after
	 * RETRY_INTERVAL. stopFrameCallbacks cancels the chain, and initRecordingUi re-arms it.
	 */
	public final void scheduleRecordUi(int tries) {
		// Stop retrying once the frame callbacks were stopped.
		if (setupPending) {
			return;
		}
		if (tries < MAX_RETRIES) {
			Handler runner = new Handler(Looper.myLooper());
			runner.postDelayed(new RecordingStartRunnable(this, tries), RETRY_INTERVAL);
		} else {
			Log.e(TAG, "Could not start record interface after " + tries + " attempts");
		}
	}

	/**
	 * In landscape, the monitor mix frame starts at half the screen width; in portrait, its start
	 * margin is 0.
	 */
	public final void setWaveformMargins(int orientation) {
		if (monitorMixFrame != null) {
			RelativeLayout.LayoutParams monitorMixLayoutParams = (RelativeLayout.LayoutParams) monitorMixFrame.getLayoutParams();

			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				monitorMixLayoutParams.setMarginStart(Resources.getSystem().getDisplayMetrics().widthPixels / 2);
			} else {
				monitorMixLayoutParams.setMarginStart(0);
			}
			monitorMixFrame.setLayoutParams(monitorMixLayoutParams);
		}
	}

	/**
	 * Updates 'size' text
	 */
	public final void updateSizeText(double seconds) {
		// Example: 10 s at 48 kHz, 24-bit stereo is 480,000 frames × 3 × 2 = 2,880,000 bytes,
		// shown as "2.75 MB" with the current locale's decimal separator. The device must exist.
		double size = samplesToMegabytes((long) (seconds * AudioDeviceManager.INSTANCE.device.getSampleRate()));
		String text = String.format(LocaleUtils.getCurrentLocale(), "%1.2f MB", Double.valueOf(size));
		fileSizeText.setText(text);
	}

	/**
	 * The gain value is stored on the advanced settings fragment as pendingGain.
	 */
	@Override
	public void setGainValue(float value) {
		((MainTabsFragment) controller).advSettingsFragment.pendingGain = value;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The theme is applied once the view exists, using night mode as reported for the
		// activity.
		applyTheme(MediaStoreUtils.isNightMode(getActivity()));
	}

	/**
	 * Updates 'time' text
	 */
	@SuppressLint("SetTextI18n")
	public void updateTimeText(double seconds) {

		// Whole seconds come from formatDuration, followed by a colon and two digits. Example:
		// 75.347 s gives tenths (int)753.47 % 10 = 3 and hundredths (int)7534.7 % 10 = 4, so ":34"
		// is appended.
		String secondText = MediaStoreUtils.formatDuration((long) seconds).toString();
		int tenths = (int) (10.0 * seconds) % 10;
		int hundredths = (int) (seconds * 100.0) % 10;
		// Absolute puts leave the position at 0 and the limit at 3, so the concatenation includes
		// all three characters.
		CharBuffer cb = CharBuffer.allocate(3);
		cb.put(0, ':');
		cb.put(1, Character.forDigit(tenths, 10));
		cb.put(2, Character.forDigit(hundredths, 10));
		timerText.setText(secondText + cb);
	}

	/**
	 *	Shows the remaining recording time; stops the recording when no time is left.
	 *	Does nothing when neither sample rate nor input encoding is known.
	 */
	public void updateTimeRemaining() {
		// Skipped when detached because getString needs an attached fragment.
		if (!isAdded()) {
			return;
		}
		String timeFormat = getString(R.string.txt_about_hours_remaining);
		long remainingMb = fileNamer.getAvailableSpaceMb();
		AudioDevice device = AudioDeviceManager.INSTANCE.device;
		double remainingHours;
		if (device != null && device.isOpen() && device.getNumInputChannels() > 0) {
			// Both the rate and the encoding must be -1 for the early return; a single -1 still
			// yields an estimate.
			if (device.getSampleRate() == -1 && device.getInputEncoding() == -1) {
				return;
			}
			int bytesPerSecond;

			// AAC is estimated from the chosen bitrate; other formats from raw PCM bytes per
			// second.
			if (formatName != null && formatName.equalsIgnoreCase(getString(R.string.txt_audio_format_aac))) {
				bytesPerSecond = aacBitrate / 8;
			} else {
				int numInputChannels = device.getNumInputChannels();
				int samplesPerSecond = device.getSampleRate() * numInputChannels;
				bytesPerSecond = device.getInputEncoding() / 8 * samplesPerSecond;
			}

			// Example: 16-bit 48 kHz stereo is 192,000 bytes/s, about 659.18 MB per hour; 10,000
			// MB free gives about 15.17 h, shown as 15 hours and 10 minutes.
			remainingHours = remainingMb / (bytesPerSecond / 1.048576E06F * 3600.0);

			// The FLAC estimate is the PCM estimate multiplied by 1.75.
			if (formatName != null && formatName.equalsIgnoreCase("flac")) {
				remainingHours *= 1.75;
			}
		} else {
			remainingHours = 0.0;
		}
		int hours = (int) remainingHours;
		int minutes = (int) ((remainingHours - hours) * 60.0);
		String strHour = Integer.toString(hours);
		String strMin = Integer.toString(minutes);
		String text = String.format(timeFormat, strHour, strMin);
		remainingText.setText(text);
		// Zero hours and zero minutes with the started preference set stops the recording with
		// rename navigation and shows the storage dialog. Without the preference, only the text
		// changes.
		if (hours == 0 && minutes == 0) {
			if (prefs != null && prefs.getBoolean("IsRecordingStarted", false)) {
				stopRecording(true);
				String msgText = getString(R.string.txt_recording_stopped_title);
				String msgMessage = getString(R.string.txt_recording_paused_storage_message);
				String msgOk = getString(R.string.txt_ok_button);
				String[] strings = {msgText, msgMessage, msgOk};
				DialogFactory.showTwoButtonDialog(getContext(), strings, dialogListener, DialogFactory.FileAction.NO_OP);
			}
		}
	}

	/**
	 * Monitor clicked.
	 */
	@Override
	public void onMonitorClicked() {
		// Passing true shows the monitor container and hides the rest of the page from
		// accessibility.
		setAccessibilityHidden(true);
	}

	/**
	 * Adopt the layout for the current orientation.
	 */
	public final void applyLayout() {
		Context context = getContext();
		// Does nothing without a context or in multi-window mode. Otherwise it rebuilds layout
		// params for the waveform, meter, gain, settings, actions and scroll areas for the current
		// orientation.
		if (context == null || MediaStoreUtils.isMultiWindow(context))
			return;
		int orientation = context.getResources().getConfiguration().orientation;
		if (resources != null) {
			int wHeight = resources.getDimensionPixelSize(R.dimen.waveform_view_record_height);
			int wWidth;

			// Landscape gives the waveform half the system screen width and its landscape height;
			// portrait uses the full parent width.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				wHeight = (int) resources.getDimension(R.dimen.waveform_view_record_height_land);
				wWidth = Resources.getSystem().getDisplayMetrics().widthPixels / 2;
			} else {
				wWidth = RelativeLayout.LayoutParams.MATCH_PARENT;
			}

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(wWidth, wHeight);
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				layoutParams.addRule(RelativeLayout.BELOW, R.id.fragment_device);
				layoutParams.setMargins(0, 0, 0, 0);
			} else {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
				layoutParams.addRule(RelativeLayout.BELOW, R.id.fl_meter);
				layoutParams.topMargin = (int) resources.getDimension(R.dimen.recording_waveform_fragment_landscape_top_margin);
			}
			waveformFrame.setLayoutParams(layoutParams);

			// update waveform background and colors for the orientation
			WaveformFragment waveform = waveformFragment;
			Context activityContext = getActivity();
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				waveform.backgroundView.setBackgroundColor(activityContext.getColor(R.color.color_device_header_background));
			} else {
				waveform.backgroundView.setBackgroundColor(activityContext.getColor(R.color.color_motiv_app_bg));
				// Landscape also posts a WaveformRefreshTask for 20 ms later on a new handler on
				// the current looper.
				new Handler(Looper.myLooper()).postDelayed(new WaveformRefreshTask(waveform, activityContext), 20L);
			}
			WaveformView waveformView = waveform.waveformView;
			boolean isNightMode = MediaStoreUtils.isNightMode(activityContext);
			waveformView.context = activityContext;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE && isNightMode) {
				waveformView.textPaint.setColor(activityContext.getColor(R.color.color_black));
			} else {
				waveformView.textPaint.setColor(activityContext.getColor(R.color.color_white));
			}
			waveformView.markerStyle.setMarkerColor(activityContext, orientation);
			waveformView.invalidate();

		}
		// The meter sits below the device frame in landscape and below the recording actions in
		// portrait.
		if (resources != null) {
			int mHeight = (int) resources.getDimension(R.dimen.gain_view_height);
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mHeight = (int) resources.getDimension(R.dimen.meter_view_height_land);
			}
			RelativeLayout.LayoutParams meterLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mHeight);
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				meterLayoutParams.addRule(RelativeLayout.BELOW, R.id.fragment_device);
			} else {
				meterLayoutParams.addRule(RelativeLayout.BELOW, R.id.rel_recording_actions);
			}
			meterFrame.setLayoutParams(meterLayoutParams);
		}
		if (resources != null) {
			int mHeight = (int) resources.getDimension(R.dimen.gain_view_height);
			RelativeLayout.LayoutParams micGainContainerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				micGainContainerLayoutParams.topMargin = (int) resources.getDimension(R.dimen.recording_gain_container_portrait_top_margin);
				micGainContainerLayoutParams.leftMargin = (int) resources.getDimension(R.dimen.recording_gain_container_portrait_left_margin);
				micGainContainerLayoutParams.rightMargin = (int) resources.getDimension(R.dimen.recording_gain_container_portrait_right_margin);
			} else {
				micGainContainerLayoutParams.topMargin = (int) resources.getDimension(R.dimen.recording_gain_container_landscape_top_margin);
				micGainContainerLayoutParams.leftMargin = (int) resources.getDimension(R.dimen.recording_gain_container_landscape_left_margin);
			}
			micGainContainerLayoutParams.addRule(RelativeLayout.BELOW, R.id.fl_meter);
			micGainContainer.setLayoutParams(micGainContainerLayoutParams);

			int clHeight = mHeight;
			int clWidth = RelativeLayout.LayoutParams.MATCH_PARENT;
			int cvWidth = RelativeLayout.LayoutParams.MATCH_PARENT;
			int cvHeight = RelativeLayout.LayoutParams.WRAP_CONTENT;

			// In landscape, the gain frame and card each take half the screen width and use the
			// landscape gain height.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				clHeight = (int) resources.getDimension(R.dimen.gain_view_height_land);
				clWidth = Resources.getSystem().getDisplayMetrics().widthPixels / 2;
				cvWidth = Resources.getSystem().getDisplayMetrics().widthPixels / 2;
				cvHeight = (int) resources.getDimension(R.dimen.gain_view_height_land);
			}
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(clWidth, clHeight);
			gainFrame.setLayoutParams(layoutParams);

			RelativeLayout.LayoutParams cvParams = new RelativeLayout.LayoutParams(cvWidth, cvHeight);
			cvParams.addRule(RelativeLayout.BELOW, R.id.mic_gain_text_container);
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					cvParams.topMargin = (int) resources.getDimension(R.dimen.recording_gain_cardview_portrait_top_margin);
					cvParams.leftMargin = (int) resources.getDimension(R.dimen.recording_gain_cardview_portrait_left_margin);
					cvParams.rightMargin = (int) resources.getDimension(R.dimen.recording_gain_cardview_portrait_right_margin);
					cvParams.bottomMargin = (int) resources.getDimension(R.dimen.recording_gain_cardview_portrait_bottom_margin);
			} else {
					cvParams.topMargin = (int) resources.getDimension(R.dimen.recording_gain_cardview_landscape_top_margin);
					cvParams.leftMargin = (int) resources.getDimension(R.dimen.recording_gain_cardview_landscape_left_margin);
					cvParams.rightMargin = (int) resources.getDimension(R.dimen.recording_gain_cardview_landscape_right_margin);
			}
			gainCard.setLayoutParams(cvParams);
		}

		// Portrait clears fullscreen and shows the device frame; landscape goes fullscreen and
		// hides it.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (getActivity() != null) {
				getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			deviceFrame.setVisibility(View.VISIBLE);
			if (resources != null) {
				RelativeLayout.LayoutParams channelContainerLayoutParams = wrapWidthParams(RelativeLayout.LayoutParams.WRAP_CONTENT);
				channelContainerLayoutParams.topMargin = (int) resources.getDimension(R.dimen.recording_controls_channel_file_portrait_top_margin);
				channelContainerLayoutParams.leftMargin = (int) resources.getDimension(R.dimen.recording_controls_channel_file_portrait_left_margin);
				channelFileSizeRow.setLayoutParams(channelContainerLayoutParams);
			}
			addMarkerButton.setPadding(0, 0, 0, 0);
			RelativeLayout.LayoutParams actionsContainerLayoutParams = wrapWidthParams(RelativeLayout.LayoutParams.MATCH_PARENT);
			actionsContainerLayoutParams.addRule(RelativeLayout.BELOW, R.id.fl_waveform);
			actionsContainerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			actionsContainer.setLayoutParams(actionsContainerLayoutParams);
			if (resources != null) {
				RelativeLayout.LayoutParams settingTitleLayoutParams = wrapWidthParams(RelativeLayout.LayoutParams.WRAP_CONTENT);
				int padding5dp = (int) resources.getDimension(R.dimen.padding_5dp);

				settingTitleLayoutParams.addRule(RelativeLayout.BELOW, R.id.recording_setting_title);
				settingTitleLayoutParams.topMargin = padding5dp;
				settingTitleLayoutParams.bottomMargin = padding5dp;
				settingTitleLayoutParams.leftMargin = padding5dp;
				settingTitleLayoutParams.rightMargin = padding5dp;
				settingCard.setLayoutParams(settingTitleLayoutParams);

				RelativeLayout.LayoutParams settingContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				settingContainerParams.addRule(RelativeLayout.BELOW, R.id.card_view_gain);
				settingContainerParams.topMargin = (int) resources.getDimension(R.dimen.recording_setting_container_portrait_top_margin);
				settingContainerParams.leftMargin = (int) resources.getDimension(R.dimen.recording_setting_container_portrait_left_margin);
				settingContainerParams.rightMargin = (int) resources.getDimension(R.dimen.recording_setting_container_portrait_right_margin);
				settingContainer.setLayoutParams(settingContainerParams);
			}
			int width = Resources.getSystem().getDisplayMetrics().widthPixels;
			RelativeLayout.LayoutParams scrollParam = wrapWidthParams(width);
			scrollParam.addRule(RelativeLayout.BELOW, R.id.fl_meter);
			scrollView.setLayoutParams(scrollParam);
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (getActivity() != null) {
				getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			deviceFrame.setVisibility(View.GONE);
			int width = Resources.getSystem().getDisplayMetrics().widthPixels / 2;
			if (resources != null) {
				RelativeLayout.LayoutParams channelContainerLayoutParams = wrapWidthParams(RelativeLayout.LayoutParams.WRAP_CONTENT);
				channelContainerLayoutParams.topMargin = (int) resources.getDimension(R.dimen.recording_controls_channel_file_landscape_top_margin);
				channelContainerLayoutParams.leftMargin = (int) resources.getDimension(R.dimen.recording_controls_channel_file_landscape_left_margin);
				channelFileSizeRow.setLayoutParams(channelContainerLayoutParams);
				addMarkerButton.setPadding(0, 0, 0, resources.getDimensionPixelSize(R.dimen.padding_10dp));
				RelativeLayout.LayoutParams actionContainerParam = wrapWidthParams(width);
				actionContainerParam.addRule(RelativeLayout.CENTER_VERTICAL);
				actionContainerParam.addRule(RelativeLayout.ALIGN_PARENT_END);
				actionContainerParam.addRule(RelativeLayout.BELOW, R.id.fl_waveform);
				actionContainerParam.topMargin = (int) resources.getDimension(R.dimen.recording_controls_channel_recordingaction_landscape_top_margin);
				actionsContainer.setLayoutParams(actionContainerParam);
			}
			if (resources != null) {
				RelativeLayout.LayoutParams settingTitleLayoutParams = wrapWidthParams(RelativeLayout.LayoutParams.WRAP_CONTENT);
				int padding5dp = (int) resources.getDimension(R.dimen.padding_5dp);
				settingTitleLayoutParams.topMargin = padding5dp;
				settingTitleLayoutParams.bottomMargin = padding5dp;
				settingTitleLayoutParams.leftMargin = (int) resources.getDimension(R.dimen.recording_setting_cardview_landscape_left_margin);
				settingTitleLayoutParams.addRule(RelativeLayout.BELOW, R.id.recording_setting_title);
				settingCard.setLayoutParams(settingTitleLayoutParams);

				RelativeLayout.LayoutParams settingContainerParams = wrapWidthParams(width);
				settingContainerParams.addRule(RelativeLayout.BELOW, R.id.card_view_gain);
				settingContainerParams.topMargin = (int) resources.getDimension(R.dimen.recording_setting_container_landscape_top_margin);
				settingContainerParams.leftMargin = (int) resources.getDimension(R.dimen.recording_setting_container_landscape_left_margin);
				settingContainerParams.rightMargin = (int) resources.getDimension(R.dimen.recording_setting_container_landscape_right_margin);
				settingContainer.setLayoutParams(settingContainerParams);
			}
			RelativeLayout.LayoutParams scrollParam = wrapWidthParams(width);
			scrollParam.addRule(RelativeLayout.BELOW, R.id.fl_meter);
			scrollView.setLayoutParams(scrollParam);
		}

		// After the orientation-specific params, the monitor mix margin and status colors are
		// updated for the same orientation.
		setWaveformMargins(orientation);

		applyStatusColors(context, orientation);
	}

	@Override
	public void onClick(View v) {
		// Routes the record button, done text and the two sheet rows. The format row and the
		// quality row load their own list into the shared adapter and sheet.
		switch (v.getId()) {
			case R.id.ib_play: {
				// Toggling happens at once when already active or monitoring. Otherwise
				// audioWaitTask polls until monitoring starts, and any earlier pending wait is
				// removed first so that only one is queued.
				if (recording || paused || ((MainTabsFragment) controller).isMonitoring()) {
					toggleRecording();
				} else {
					// Wait until the audio is ready; a single wait is kept pending.
					handler.removeCallbacks(audioWaitTask);
					handler.postDelayed(audioWaitTask, 50L);
				}
				break;
			}
			case R.id.txt_done: {
				stopRecording(true);
				break;
			}
			case R.id.format_type: {
				pickingFormat = true;
				formatAdapter.setItems(formatOptions);
				// The selected entry is found by matching the current format text against the
				// options.
				formatAdapter.setSelectedIndex(formatOptions.indexOf(formatText.getText()));
				bottomDialogTitle.setText(getString(R.string.txt_recording_file_format));
				bottomSheet.show();
				break;
			}
			case R.id.quality_type: {
				pickingFormat = false;
				formatAdapter.setItems(qualityOptions);
				// A stored quality index wins; only while it is -1 is the selection found from the
				// displayed quality text.
				if (qualityIndex == -1) {
					int pos = qualityOptions.indexOf(qualityText.getText());
					formatAdapter.setSelectedIndex(pos);
				} else {
					formatAdapter.setSelectedIndex(qualityIndex);
				}
				bottomDialogTitle.setText(getString(R.string.txt_recording_file_quality));
				bottomSheet.show();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Re-applies the layout on orientation change and the marker label on locale change
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int newOrientation = newConfig.orientation;
		// applyLayout reads the orientation from the context itself, so the stored value is
		// updated only afterwards, for the next comparison.
		if (newOrientation != orientation) {
			applyLayout();
			orientation = newOrientation;
		}
		Locale newLocale = newConfig.getLocales().get(0);

		// A locale change reloads the default marker label; labels already given to markers keep
		// their text.
		if (!locale.equals(newLocale)) {
			if (getActivity() != null) {
				markerController.defaultLabel = getActivity().getString(R.string.txt_edit_default_marker_label);
			}
			locale = newLocale;
		}
	}

	@Override
	public void onLevels(int channels, float[] levels) {
		// Ignored while detached. The meter is fed only on the record tab, and the channel label
		// is rewritten only when the reported count differs from what it shows.
		if (!isAdded()) {
			return;
		}
		if (meterView != null && ((MainTabsFragment) controller).isRecordTab()) {
			meterView.onLevels(channels, levels);
		}
		boolean isMono = channelCountText.getText().toString().equalsIgnoreCase(getString(R.string.txt_format_mono));
		int currentChannels = isMono ? 1 : 2;

		if (currentChannels != channels) {
			if (channels == 1) {
				channelCountText.setText(getString(R.string.txt_format_mono));
			} else {
				channelCountText.setText(getString(R.string.txt_format_stereo));
			}
		}
		if (waveformFragment != null && recording) {
			// While capturing, elapsedMillis follows the session's record time, converted from
			// seconds; while paused, it keeps its last value.
			double seconds = ((MainTabsFragment) controller).recordFragment.getRecordTimeSeconds();
			elapsedMillis = (long) (seconds * 1000.0);
			// Waveform wipe
			if (((MainTabsFragment) controller).isRecordTab()) {
				WaveformFragment waveform = waveformFragment;
				// The waveform receives levels only in REC mode on the record tab, so a paused
				// waveform stays still.
				if (waveform.mode == WaveformFragment.Mode.REC) {
					waveform.resumeUi();
					waveform.setLevels(channels, levels);
					waveform.waveformView.invalidate();
				}
			}
			// Marker positioning and enabling
			MarkerController controller = markerController;
			long elapsed = elapsedMillis;
			long nextPosition = controller.nextMarkerPosition;

			// A nextMarkerPosition of 0 means nothing is waiting. Once passed, the button is
			// offered again (for WAV only) and the wait is cleared.
			if (nextPosition > 0L && elapsed > nextPosition) {
				controller.enableMarkerIfWav();
				controller.nextMarkerPosition = 0L;
			}

			// Frequent updates for the timer text, roughly 9/sec.
			meterTask.postIfDue(handler);

			// File size, roughly every second
			timeTask.postIfDue(handler);

			// Infrequent updates for time remaining.
			minuteTask.postIfDue(handler);

			// File size check every 10 seconds
			sizeTask.postIfDue(handler);
		}
	}

	/**
	 * A single-selection list for the bottom sheet. selectedIndex marks the checked row, -1 checks
	 * none, and both setters redraw every row.
	 */
	public class OptionAdapter extends RecyclerView.Adapter {
		public int				selectedIndex	= -1;
		public Context			mContext;
		public List<String>		items;

		public OptionAdapter(Context context, List<String> items) {
			mContext = context;
			this.items = items;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			OptionHolder holder = (OptionHolder) viewHolder;
			String title = items.get(position);
			holder.title.setText(title);
			holder.title.setTextColor(mContext.getColor(R.color.color_text_primary));
			holder.checkBox.setButtonTintList(ColorStateList.valueOf(mContext.getColor(R.color.color_app_branded)));
			// Each bind attaches a new MarkerListAdapter listener built from this adapter, the
			// row's position and its holder.
			holder.row.setOnClickListener(new MarkerListAdapter(this, position, holder));
			if (selectedIndex == position) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_dialog_row, parent, false);
			return new OptionHolder(row);
		}

		/**
		 * Any value outside the list, such as -1 from a failed indexOf, leaves every box
		 * unchecked.
		 */
		public void setSelectedIndex(int position) {
			selectedIndex = position;
			notifyDataSetChanged();
		}

		/**
		 * The list is stored as given, not copied, so later changes to it show up on the next
		 * redraw.
		 */
		public void setItems(List<String> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			// Every row uses the same layout, so there is a single view type.
			return 0;
		}

		/**
		 * Holds the title, checkbox and row container of one inflated bottom_dialog_row; the item
		 * view itself is made clickable.
		 */
		public class OptionHolder extends RecyclerView.ViewHolder {
			public TextView		title;
			public CheckBox		checkBox;
			public LinearLayout	row;

			public OptionHolder(View itemView) {
				super(itemView);
				this.title = itemView.findViewById(R.id.row_title);
				this.checkBox = itemView.findViewById(R.id.row_checkBox);
				row = itemView.findViewById(R.id.bottom_row);
				itemView.setClickable(true);
			}
		}
	}
}
