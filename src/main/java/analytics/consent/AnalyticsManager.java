/*
 * Keeps one process-wide tracker reference that the app calls through, backed by a shared instance
 * of the package-level AnalyticsTracker class that is created when first needed. Loading the class
 * points tracker at that instance without initializing it. Each call to initialize points tracker
 * back at it, runs initAnalytics and start once per process, and starts a session when asked. The
 * opt-in listener may replace tracker with a no-op between calls, so the field and the shared
 * instance can differ until initialize runs again.
 */
package analytics.consent;

import android.content.Context;

/** A facade class that manages a singleton Analytics Tracker instance. */
public class AnalyticsManager {
  // The real tracker, or a no-op tracker once the user has opted out
  public static AnalyticsTracker tracker;
  /**
   * Once true, nothing here sets it back, so an opt-out followed by a new opt-in skips
   * initAnalytics and start.
   */
  public static boolean initialized;

  static {
    // Created only if absent, so the static block and initialize end up sharing one object.
    if (analytics.consent.AnalyticsTracker.instance == null) {
      analytics.consent.AnalyticsTracker.instance = new analytics.consent.AnalyticsTracker();
    }
    tracker = analytics.consent.AnalyticsTracker.instance;
    // Class loading alone leaves the tracker uninitialized; only initialize calls initAnalytics.
    initialized = false;
  }

  /**
   * Sets the real tracker, initializes it on first use and optionally starts a session.
   */
  public static void initialize(Context context, boolean startSession) {
    // The shared field is public and writable, so it is checked again instead of relying on the
    // static block.
    if (analytics.consent.AnalyticsTracker.instance == null) {
      analytics.consent.AnalyticsTracker.instance = new analytics.consent.AnalyticsTracker();
    }
    analytics.consent.AnalyticsTracker instance = analytics.consent.AnalyticsTracker.instance;
    // Assigned on every call, which is what replaces a no-op tracker installed at opt-out.
    tracker = instance;
    if (!initialized) {
      // Called on the concrete instance because initAnalytics is not part of the tracker
      // interface.
      instance.initAnalytics(context);
      tracker.start();
      initialized = true;
    }
    // Independent of initialized, so each call with startSession true calls startSession again.
    if (startSession) {
      tracker.startSession();
    }
  }

  /**
   * Tracker operations used by the app.
   */
  public interface AnalyticsTracker {
    /**
     * All methods return void, so a no-op implementation can stand in without any caller handling
     * results.
     */
    void enableAdvertising();

    void disableAdvertising(boolean maximized);

    void enableDebugLogging();

    void logRemoveArtwork();

    void setDryRun(boolean enabled);

    void markInstalled();

    void logStart(String accessoryName, String packageVersion);

    void start();

    void trackDeviceScreen();

    void stop();

    void pauseTracking();

    void reset();

    void onValueChanged(String value);

    void trackPresetSaved(String mode);

    void trackScreenView(String screenName);

    void logDeviceInfo(String accessoryName, boolean inputMonitor, String packageVersion, float gain);

    void trackException(String name, String message, String details);

    void logResult(String status, String accessoryName, String previousVersion, String newPackageVersion);

    void setDebugMode(boolean enabled);

    void setDeveloperMode(boolean enabled);

    void dispatch();

    void onLaunch();

    void onUpdate();

    void trackRecordScreen();

    void trackSettingsScreen();

    void onAppBackground();

    void trackDimension(int index, int value);

    void clearTrackingData();

    void setBooleanProperty(String key, boolean value);

    void startSession();

    void trackMyRecordingsScreen();

    void trackRegistration(String method);

    void logRecordingSettings(
        String accessoryName, String boost, String bitDepthSampleRate, String stereoWidth, boolean dspLock, String monitorMix, String highPassFilter, boolean limiter, String compressor, String misc);

    void trackAddToCart(String transactionId, String name, String sku, String category);

    void trackRecordingStopped(
        String accessoryName, float gain, boolean inputMonitor, long durationSeconds, String bitDepthSampleRate, String mode, int pauses, String packageVersion);

    void trackMicSettings(
        String accessoryName, String mode, String micPosition, String tone, String eq, String limiter, int monitorMix, String compressor);

    void trackSearch(String term);

    void trackPresetApplied(String mode);

    void trackLevelUp(String level, int score, int playtime, int attempts);

    void trackError(String message);

    void trackShare(String platform, String contentType, String id, String action, boolean success);

    void logConversion(String format);

    void onHardwareModeChanged(String accessoryName, String mode);

    void setAppVersion(String version);

    void setUserId(String userId);

    void setCollectionEnabled(boolean enabled);

    void setSampleRate(int rate);

    void logGainChange(int level);

    void setLocationEnabled(boolean enabled);

    void logArtworkRemoved(boolean success);

    void pause();

    void setCrashReportingEnabled(boolean enabled);

    void logThemeChange(String theme, String systemTheme);

    void logArtworkAdded(boolean success);

    void flush();

    void flushEvents();

    void loadRemoteConfig();

    void initTracker();

    void clearUserId();

    void refreshConfig();

    void dispatchPending();

    void resetSession();

    void trackTiming(String category, String eventName);

    void logRecentlyDeletedOpened();

    void logChangeArtwork();
  }
}
