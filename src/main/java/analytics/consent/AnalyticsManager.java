package analytics.consent;

import android.content.Context;

/** A facade class that manages a singleton Analytics Tracker instance. */
public class AnalyticsManager {
  // The real tracker, or a no-op tracker once the user has opted out
  public static AnalyticsTracker tracker;
  /**
   * Never reset in this class. After an opt-out, a later initialize restores the real tracker
   * without running initAnalytics or start again.
   */
  public static boolean initialized;

  static {
    // Creates the shared instance only if none exists yet, so static init and initialize use the
    // same object.
    if (AnalyticsTrackerImpl.instance == null) {
      AnalyticsTrackerImpl.instance = new AnalyticsTrackerImpl();
    }
    // The tracker points at the real instance from class load, but it is not started until
    // initialize runs.
    tracker = AnalyticsTrackerImpl.instance;
    initialized = false;
  }

  /**
   * Sets the real tracker, initializes it on first use and optionally starts a session.
   */
  public static void initialize(Context context, boolean startSession) {
    if (AnalyticsTrackerImpl.instance == null) {
      AnalyticsTrackerImpl.instance = new AnalyticsTrackerImpl();
    }
    AnalyticsTrackerImpl instance = AnalyticsTrackerImpl.instance;
    // Reassigning here undoes an earlier switch to NoOpAnalyticsTracker.
    tracker = instance;
    if (!initialized) {
      // Called on the concrete instance, because initAnalytics is not part of AnalyticsTracker.
      instance.initAnalytics(context);
      tracker.start();
      initialized = true;
    }
    // Runs on every call with true, including repeated ones, unlike the one-time start above.
    if (startSession) {
      tracker.startSession();
    }
  }

  /**
   * Tracker operations used by the app.
   */
  public interface AnalyticsTracker {
    /**
     * Every method added here must also be implemented by NoOpAnalyticsTracker, which replaces the
     * real tracker after an opt-out.
     */
    void enableAdvertising();

    void disableAdvertising();

    void enableDebugLogging();

    void disableDebugLogging();

    void setLogging(boolean enabled);

    void markInstalled();

    void setUserProperty(String key, String value);

    void start();

    void resumeTracking();

    void stop();

    void pauseTracking();

    void reset();

    void setScreenName(String screenName);

    void setReferrer(String referrer);

    void trackScreenView(String screenName);

    void trackEventValue(String category, boolean nonInteraction, String label, float value);

    void trackException(String name, String message, String details);

    void trackAdImpression(String adUnit, String network, String format, String placement);

    void setDebugMode(boolean enabled);

    void setDeveloperMode(boolean enabled);

    void dispatch();

    void onLaunch();

    void onUpdate();

    void onLowMemory();

    void onBackground();

    void onShutdown();

    void trackDimension(int index, int value);

    void clearTrackingData();

    void setBooleanProperty(String key, boolean value);

    void startSession();

    void endSession();

    void trackRegistration(String method);

    void trackCheckout(
        String transactionId, String affiliation, String revenue, String tax, boolean onSale, String coupon, String paymentMethod, boolean isNewUser, String step, String email);

    void trackAddToCart(String transactionId, String name, String sku, String category);

    void trackPurchase(
        String transactionId, float revenue, boolean onSale, long shippingCost, String affiliation, String currency, int step, String coupon);

    void trackTransaction(
        String transactionId, String affiliation, String currency, String revenue, String shipping, String step, int quantity, String coupon);

    void trackSearch(String term);

    void trackTutorial(String action);

    void trackLevelUp(String level, int score, int playtime, int attempts);

    void trackError(String message);

    void trackShare(String platform, String contentType, String id, String action, boolean success);

    void trackOpenUrl(String url);

    void setCampaignSource(String source, String medium);

    void setAppVersion(String version);

    void setUserId(String userId);

    void setCollectionEnabled(boolean enabled);

    void setSampleRate(int rate);

    void setDispatchInterval(int interval);

    void setLocationEnabled(boolean enabled);

    void setAnonymizeIp(boolean enabled);

    void setOptOut(boolean optOut);

    void setCrashReportingEnabled(boolean enabled);

    void setCustomDimension(String name, String value);

    void setTrackingActive(boolean isActive);

    void flush();

    void flushEvents();

    void loadRemoteConfig();

    void initTracker();

    void clearUserId();

    void refreshConfig();

    void dispatchPending();

    void resetSession();

    void trackTiming(String category, String eventName);

    void trackAppOpen();

    void trackAppClose();
  }
}
