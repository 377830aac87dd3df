/*
 * Runs periodic checks of an update manifest. start records the listener, request and forced flag,
 * rebuilds the cache from the manifest already stored at the request's path, and marks the monitor
 * started. It then launches a check now or after a Timer delay. Each check runs on a new thread
 * that downloads and parses the manifest, reports through the listener, and calls scheduleNext.
 * scheduleNext arms an UpdateTimerTask for the normal period, or for the retry period after a
 * failure. A forced run or a stopped monitor schedules nothing. The state, cache and timer fields
 * are shared by the calling, worker and Timer threads.
 */
package app.update;

import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.api.TestModeState.PackageUpdate;
import app.api.TestModeState.UpdateRequest;
import app.api.TestModeState.UpdateResult;
import app.download.DownloadStorage;
import app.download.Downloader;
import app.download.FileDownloaderImpl;
import app.download.PreferencesContext;

public class UpdateMonitor implements UpdateScheduler {

	private static final long NORMAL_CHECK_PERIOD_DEFAULT = 86400000;		//24h
	private static final long RETRY_CHECK_PERIOD_DEFAULT = 3600000;			//1h
	
	public enum MonitorState {
		eSTARTED,
		eSTOPPED
	};
	
	/**
	 * Holds the entries parsed from one path. It needs the outer parser to be a ManifestXmlParser,
	 * and the parse result replaces its list.
	 */
	public class ManifestCache {
		public List<PackageUpdate> entries;
		
		public ManifestCache(String path) {
			entries = new ArrayList<PackageUpdate>();
			entries.clear();
			entries = ((ManifestXmlParser) parser).parse(path);
		}
	}
	
	public MonitorState state;
	public Downloader fileChecker;
	public boolean forced;
	public UpdateRequest request;
	public UpdateResult listener;
	
	public PreferencesContext prefs;
	public ManifestParser parser;
	public ManifestCache cache;
	public Timer timer;

	public boolean isStarted() {
		return state == MonitorState.eSTARTED;
	}

	/**
	 * Returns at once and starts a fresh thread on each call, so a timer firing during a running
	 * check starts a second, concurrent check.
	 */
	public final void startAsyncCheck() {
		try {
			new Thread(new Runnable() {
				public void run() {
					try {
						// prepare() lets handlers be created on this worker thread. loop() then
						// handles the messages queued during the check and quits, so the thread
						// ends.
						Looper.prepare();

						// A null listener throws here and lands in the catch below, which
						// reschedules the check as failed.
						listener.onStart();

						String aState = "";
						aState = checkManifest();

						scheduleNext(UpdateMonitor.this, aState);

						Looper.myLooper().quitSafely();
						Looper.loop();

					} catch (Throwable t) {
						// A failure here is logged, and the next check is scheduled with the retry period.
						Log.e("AsyncManifestMonitor", "Caught Exception Starting Async Task. Msg: " + t.getMessage());
						try {
							scheduleNext(UpdateMonitor.this, "Failed");
						} catch (Throwable t2) {
							Log.e("AsyncManifestMonitor", "Scheduling Next Check Failed: " + t2.getMessage());
						}
					}
				}
			}).start();
		} catch (Throwable t) {
			Log.e("AsyncManifestMonitor", "Starting Async Check Failed: " + t.getMessage());
		}
	}
	/**
	 * This function downloads the update manifest and notifies the listener
	 */
	public String checkManifest() {
		
		File aFile;
		String aState;
		
		// The manifest is downloaded to, and parsed from, the path storage derives from
		// request.url.
		aFile = new File(((DownloadStorage) prefs).resolvePath(request.url));
		// fileChecker must be a FileDownloaderImpl; its boolean result picks the success or
		// failure branch. On success the timestamp is stored with apply, which writes to disk in
		// the background.
		if (((FileDownloaderImpl) fileChecker).download(request.url, request.userName, request.password, aFile)) {			
			//set package info update time to time now.
			SharedPreferences.Editor editor = ((DownloadStorage) prefs).preferences.edit();
			editor.putLong("last_time_package_info_updated", System.currentTimeMillis());
			editor.apply();
			
			// Parses the freshly downloaded file at the same resolved path it was saved to.
			List<PackageUpdate> updateinfo = ((ManifestXmlParser) parser).parse(((DownloadStorage) prefs).resolvePath(request.url));
			ManifestCache current = cache;
			// Locks the same cache object that start locks and swaps its entries list in place. A
			// null cache throws here, and the thread's catch then reschedules the check as failed.
			synchronized (current) {
				current.entries.clear();
				current.entries = updateinfo;
			}
			updateinfo.size();
			
			listener.onUpdates(updateinfo);
			aState = "Complete";
		} else {
			// A failed download leaves the cache unchanged and reports eCONNECTION_FAILED.
			listener.onError(UpdateResult.ResultCode.eCONNECTION_FAILED);
			aState = "Failed";
		}
		return aState;
	}

	public static void scheduleNext(UpdateMonitor monitor, String aState) {

		// Any pending timer is cancelled first, so the new arm replaces it rather than adding a
		// second one.
		if (monitor.timer!=null) {
			monitor.timer.cancel();
			monitor.timer = null;
		}
		
		long nextperiod = ((DownloadStorage) monitor.prefs).preferences.getLong("normal_check_period", NORMAL_CHECK_PERIOD_DEFAULT);
		
		//a failed check is retried after the retry period
		if (aState.equals("Failed"))
			nextperiod = ((DownloadStorage) monitor.prefs).preferences.getLong("retry_check_period", RETRY_CHECK_PERIOD_DEFAULT);
		
		// Any state other than "Failed", such as "Complete", uses the normal period, e.g. 86400000
		// ms by default. A forced check stops instead of rearming. A monitor stopped in the
		// meantime, for example by ManifestUpdater's reset, is not rearmed either.
		if (monitor.forced==true || monitor.state == MonitorState.eSTOPPED) {
			monitor.state = MonitorState.eSTOPPED;
		} else {
			// Each rearm creates a new Timer, whose thread runs the UpdateTimerTask once after
			// nextperiod ms.
			monitor.timer = new Timer();
			monitor.timer.schedule(new UpdateTimerTask(monitor), nextperiod);
		}
	}
	
	
	public UpdateMonitor(PreferencesContext prefs, ManifestParser parser, Downloader fileChecker) {
		// The monitor starts stopped; nothing runs until start is called.
		state = MonitorState.eSTOPPED;
		this.prefs = prefs;
		this.parser = parser;
		this.fileChecker = fileChecker;
	}
	
	public void start(long delay, UpdateResult listener, UpdateRequest request, Boolean forced) {
		
		// forced is a Boolean unboxed into the field, so passing null throws NullPointerException.
		this.forced = forced;
		this.listener = listener;
		this.request = request;
		// The old list is cleared under its lock before the cache is dropped, so a check still
		// holding that cache sees an empty list.
		if (cache!=null) {
			synchronized (cache) {
				cache.entries.clear();
			}
			cache = null;
		}

		// The new cache parses whatever manifest is already stored at the request's path, before
		// any download; if no file is there, it holds an empty list.
		cache = new ManifestCache(((DownloadStorage) prefs).resolvePath(this.request.url));
		
		state = MonitorState.eSTARTED;
		
		// A delay of zero or less checks at once. Otherwise any pending timer is cancelled, and a
		// one-shot Timer starts the check after delay ms.
		if (delay<=0)
			startAsyncCheck();
		else
		{
			if (timer!=null) {
				timer.cancel();
				timer = null;
			}
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					startAsyncCheck();						
				}
			}, delay);

		}
	}
	
}
