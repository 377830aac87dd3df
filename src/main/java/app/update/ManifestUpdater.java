/*
 * Restarts update checking on an UpdateMonitor for a new request. The constructor reads the normal
 * and retry check periods from the download preferences, defaulting to 24 hours and 1 hour. start
 * first clears a running monitor's listener, cache, state and timer. It then starts the monitor
 * with no delay, not forced, and with this object's listener field, which stays null unless set
 * from outside.
 */
package app.update;

import app.api.TestModeState;
import app.download.DownloadStorage;
import app.download.PreferencesContext;

public class ManifestUpdater implements TestModeState 
{
	public long normalPeriod;
	public long retryPeriod;

	public UpdateScheduler monitor;
	public UpdateResult listener;
	public PreferencesContext prefs;

	public ManifestUpdater(UpdateScheduler monitor, PreferencesContext prefs) 
	{
		this.monitor = monitor;
		this.prefs = prefs;

		// prefs must be a DownloadStorage, or the cast throws ClassCastException.
		normalPeriod = ((DownloadStorage) prefs).preferences.getLong("normal_check_period", 86400000L);
		retryPeriod = ((DownloadStorage) this.prefs).preferences.getLong("retry_check_period", 3600000L);
	}
	
	public void start(UpdateRequest request) {
		
		if (((UpdateMonitor)monitor).isStarted()) {
			
			//reset all internals before starting again
			
			((UpdateMonitor)monitor).listener = null;
			((UpdateMonitor)monitor).cache = null;
			((UpdateMonitor)monitor).state = UpdateMonitor.MonitorState.eSTOPPED;
			
			if (((UpdateMonitor)monitor).timer!=null) {
				((UpdateMonitor)monitor).timer.cancel();
				((UpdateMonitor)monitor).timer = null;
			}
		}
		
		((UpdateMonitor)monitor).start(0, listener, request, false);
	}

}
