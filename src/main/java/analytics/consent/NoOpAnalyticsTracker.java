/*
 * Replaces the real tracker after an opt-out: the opt-in listener assigns a new instance to
 * AnalyticsManager.tracker, so every call made through that field is dropped until
 * AnalyticsManager.initialize points it back at the shared instance. The class holds no fields, so
 * all instances behave the same and a fresh one per opt-out changes nothing else. It also
 * implements Callback, whose onDone is empty as well.
 */
package analytics.consent;

import analytics.Callback;

/**
 * Tracker that does nothing.
 *
 * <p>Used as the tracker instance once the user has opted out of analytics.
 */
public class NoOpAnalyticsTracker implements AnalyticsManager.AnalyticsTracker, Callback {
  /**
   * Like every method here, the body is empty, so arguments are ignored, nulls included, and no
   * exception is thrown.
   */
  @Override
  public void enableAdvertising() {}

  @Override
  public void disableAdvertising(boolean maximized) {}

  @Override
  public void enableDebugLogging() {}

  @Override
  public void logRemoveArtwork() {}

  @Override
  public void setDryRun(boolean enabled) {}

  @Override
  public void markInstalled() {}

  @Override
  public void logStart(String key, String value) {}

  /**
   * initialize calls start only on the shared instance it has just assigned, so this version is
   * never reached from there.
   */
  @Override
  public void start() {}

  @Override
  public void trackDeviceScreen() {}

  @Override
  public void stop() {}

  @Override
  public void pauseTracking() {}

  @Override
  public void reset() {}

  @Override
  public void onValueChanged(String screenName) {}

  @Override
  public void trackPresetSaved(String referrer) {}

  @Override
  public void trackScreenView(String screenName) {}

  @Override
  public void logDeviceInfo(String category, boolean forceNewSession, String label, float value) {}

  @Override
  public void trackException(String name, String message, String details) {}

  @Override
  public void logResult(String adUnit, String network, String format, String placement) {}

  @Override
  public void setDebugMode(boolean enabled) {}

  @Override
  public void setDeveloperMode(boolean enabled) {}

  @Override
  public void dispatch() {}

  @Override
  public void onLaunch() {}

  @Override
  public void onUpdate() {}

  @Override
  public void trackRecordScreen() {}

  @Override
  public void trackSettingsScreen() {}

  @Override
  public void onAppBackground() {}

  @Override
  public void trackDimension(int type, int index) {}

  /**
   * The opt-in listener calls this before each swap; on this class, reached by a second opt-out in
   * a row, it does nothing.
   */
  @Override
  public void clearTrackingData() {}

  @Override
  public void setBooleanProperty(String name, boolean value) {}

  /**
   * Not reached from initialize either, which calls startSession only after pointing tracker back
   * at the shared instance.
   */
  @Override
  public void startSession() {}

  @Override
  public void trackMyRecordingsScreen() {}

  @Override
  public void trackRegistration(String method) {}

  /**
   * Takes ten arguments in the interface's order; none are read.
   */
  @Override
  public void logRecordingSettings(
      String transactionId,
      String affiliation,
      String revenue,
      String tax,
      boolean onSale,
      String coupon,
      String paymentMethod,
      boolean isNewUser,
      String currency,
      String step) {}

  @Override
  public void trackAddToCart(String transactionId, String name, String sku, String category) {}

  @Override
  public void trackRecordingStopped(
      String transactionId,
      float revenue,
      boolean onSale,
      long shippingCost,
      String affiliation,
      String currency,
      int step,
      String coupon) {}

  @Override
  public void trackMicSettings(
      String transactionId,
      String affiliation,
      String currency,
      String revenue,
      String shipping,
      String step,
      int quantity,
      String coupon) {}

  @Override
  public void trackSearch(String name) {}

  @Override
  public void trackPresetApplied(String category) {}

  @Override
  public void trackLevelUp(String name, int level, int score, int type) {}

  @Override
  public void trackError(String message) {}

  @Override
  public void trackShare(String network, String type, String label, String action, boolean nonInteraction) {}

  @Override
  public void logConversion(String url) {}

  @Override
  public void onHardwareModeChanged(String source, String medium) {}

  @Override
  public void setAppVersion(String version) {}

  /**
   * This and the other setters store nothing, so values set while opted out are not carried over
   * when the real tracker returns.
   */
  @Override
  public void setUserId(String userId) {}

  @Override
  public void setCollectionEnabled(boolean enabled) {}

  @Override
  public void setSampleRate(int rate) {}

  @Override
  public void logGainChange(int interval) {}

  @Override
  public void setLocationEnabled(boolean enabled) {}

  @Override
  public void logArtworkRemoved(boolean enabled) {}

  @Override
  public void pause() {}

  @Override
  public void setCrashReportingEnabled(boolean enabled) {}

  @Override
  public void logThemeChange(String name, String value) {}

  @Override
  public void logArtworkAdded(boolean active) {}

  @Override
  public void flush() {}

  @Override
  public void flushEvents() {}

  @Override
  public void loadRemoteConfig() {}

  @Override
  public void initTracker() {}

  /**
   * Comes from Callback rather than the tracker interface; when this object is used as a Callback,
   * completion has no effect.
   */
  @Override
  public void onDone() {}

  @Override
  public void clearUserId() {}

  @Override
  public void refreshConfig() {}

  @Override
  public void dispatchPending() {}

  @Override
  public void resetSession() {}

  @Override
  public void trackTiming(String category, String eventName) {}

  @Override
  public void logRecentlyDeletedOpened() {}

  @Override
  public void logChangeArtwork() {}
}
