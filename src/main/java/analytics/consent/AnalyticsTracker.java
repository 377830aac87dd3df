/*
 * Records app usage as named analytics events. Each interface method either sends a fixed event
 * name with no parameters through logEvent, or first fills a TreeMap with string values and sends
 * it through logEventWithParams. That method trims the map to ten entries and forwards it to the
 * AnalyticsAgent singleton. Both paths check FeatureGate.isEnabled() on every call, so anything
 * logged while the gate is off is dropped rather than queued. initAnalytics sets up the agent, its
 * settings and its startup tasks a single time, and is gated by the same check.
 */
package analytics.consent;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import analytics.Callback;
import analytics.ClassMatchBase;
import analytics2.AgentExecutor;
import analytics2.AgentSettings;
import analytics2.AnalyticsAgent;
import analytics2.ApiKeyConfig;
import analytics2.AppUtils;
import analytics2.EventType;
import analytics2.ProviderHub;

import logging.Logger;

import config.FeatureGate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Serves both as the tracker interface the rest of the app calls and as a Callback; initAnalytics
 * passes this object to SessionSetup as that callback.
 */
public class AnalyticsTracker implements AnalyticsManager.AnalyticsTracker, Callback {
    public static AnalyticsTracker instance;

    @Override
    public void startSession() {
        // Uses the parameterless path, so the agent receives an empty map for this event.
        logEvent("Analytics: Automatically Send");
    }

    @Override
    public void trackMyRecordingsScreen() {
        logEvent("My Recordings Tab");
    }

    @Override
    public void clearTrackingData() {
        logEvent("Analytics: Don't Send");
    }

    @Override
    public void trackAddToCart(String accessoryName, String dspVersion, String firmwareVersion, String packageVersion) {
        // A TreeMap keeps its keys in natural String order: '+' and uppercase letters sort before
        // lowercase ones. That order decides both the order passed to the agent and which keys are
        // dropped by the ten-entry cap. The raw map is passed as Map<String, String> through an
        // unchecked conversion. Null values are accepted, because natural ordering only rules out
        // null keys.
        TreeMap params = new TreeMap();
        params.put("Accessory name", accessoryName);
        params.put("DSP version", dspVersion);
        params.put("Firmware version", firmwareVersion);
        params.put("Package version", packageVersion);
        // Four entries, well under the ten-entry cap, so nothing is trimmed.
        logEventWithParams("Device Connected", params);
    }

    @Override
    public void logRecordingSettings(String accessoryName, String boost, String bitDepthSampleRate, String stereoWidth, boolean dspLock, String monitorMix, String highPassFilter, boolean limiter, String compressor, String misc) {
        // This map holds exactly ten keys, the cap, so nothing is dropped. Sorted, "limiter" comes
        // last, after all the capitalised keys. An eleventh key that sorts before it would
        // therefore push "limiter" out of the event.
        TreeMap params = new TreeMap();
        params.put("+20 dB Boost", boost);
        params.put("Bit Depth/Sample Rate", bitDepthSampleRate);
        params.put("Compressor", compressor);
        // Booleans are turned into the strings "Yes" or "No" because the map only carries string
        // values.
        params.put("limiter", limiter ? "Yes" : "No");
        params.put("Stereo Width", stereoWidth);
        params.put("DSP Lock", dspLock ? "Yes" : "No");
        params.put("Monitor mix", monitorMix);
        params.put("High-pass filter", highPassFilter);
        params.put("Accessory Name", accessoryName);
        params.put("Misc", misc);
        logEventWithParams("Recording Options", params);
    }

    @Override
    public void logDeviceInfo(String accessoryName, boolean inputMonitor, String packageVersion, float gain) {
        TreeMap params = new TreeMap();
        params.put("Input Monitor", inputMonitor ? "Yes" : "No");
        params.put("Accessory Name", accessoryName);
        params.put("Package version", packageVersion);
        // Float.toString gives the shortest decimal form, for example 12.5f becomes "12.5" and 3f
        // becomes "3.0".
        params.put("Gain", Float.toString(gain));
        logEventWithParams("Recording Started", params);
    }

    @Override
    public void trackRegistration(String device) {
        TreeMap params = new TreeMap();
        params.put("Device", device);
        logEventWithParams("Demo Mode: Learn More", params);
    }

    @Override
    public void logConversion(String format) {
        TreeMap params = new TreeMap();
        params.put("format", format);
        logEventWithParams("Convert Recording", params);
    }

    @Override
    public void trackShare(String channelCount, String bitDepth, String sampleRate, String repeatMode, boolean fullPlayer) {
        TreeMap params = new TreeMap();
        params.put("number of channels", channelCount);
        // A constant "NA" value is always sent with this event, whatever the arguments.
        params.put("Accessibility Mode", "NA");
        params.put("Bit depth", bitDepth);
        params.put("Repeat mode", repeatMode);
        params.put("Sample rate", sampleRate);
        // Both branches send the same parameters; only the event name depends on fullPlayer.
        if (fullPlayer) {
            logEventWithParams("Action: Full Player: Play icon tapped", params);
        } else {
            logEventWithParams("Action: Mini Player: Play icon tapped", params);
        }
    }

    @Override
    public void trackRecordingStopped(String accessoryName, float gain, boolean inputMonitor, long durationSeconds, String bitDepthSampleRate, String mode, int pauses, String packageVersion) {
        TreeMap params = new TreeMap();
        params.put("Accessory Name", accessoryName);
        params.put("Input Monitor", inputMonitor ? "Yes" : "No");
        params.put("Gain", Float.toString(gain));
        // formatElapsedTime gives "MM:SS" below one hour and "H:MM:SS" above it, for example 75
        // seconds becomes "01:15" and 3725 seconds becomes "1:02:05".
        params.put("Duration", DateUtils.formatElapsedTime(durationSeconds));
        params.put("Bit Depth/Sample Rate", bitDepthSampleRate);
        params.put("Mode", mode);
        // A pause count of 3 is sent as the string "3".
        params.put("Pauses", String.valueOf(pauses));
        params.put("FirmwarePackage version", packageVersion);
        logEventWithParams("Recording Done", params);
    }

    @Override
    public void trackMicSettings(String accessoryName, String mode, String micPosition, String tone, String eq, String limiter, int monitorMix, String compressor) {
        TreeMap params = new TreeMap();
        params.put("Accessory Name", accessoryName);
        params.put("MODE", mode);
        params.put("Mic Position", micPosition);
        params.put("Tone", tone);
        params.put("EQ", eq);
        // Here limiter is already a String and is stored unchanged, not mapped to Yes/No.
        params.put("limiter", limiter);
        // The int monitor mix is turned into text, for example 4 becomes "4".
        params.put("Monitor Mix", String.valueOf(monitorMix));
        params.put("compressor", compressor);
        logEventWithParams("Recording Done 2", params);
    }

    @Override
    public void trackSearch(String device) {
        TreeMap params = new TreeMap();
        params.put("Device", device);
        logEventWithParams("Demo Mode: Started", params);
    }

    @Override
    public void trackTiming(String language, String locale) {
        TreeMap params = new TreeMap();
        params.put("language", language);
        params.put("locale", locale);
        logEventWithParams("Locale", params);
    }

    @Override
    public void trackDimension(int first, int second) {
    }

    @Override
    public void pauseTracking() {
        logEvent("Recently Deleted File Restored");
    }

    @Override
    public void onAppBackground() {
        logEvent("About: User Guide");
    }

    @Override
    public void trackDeviceScreen() {
        logEvent("Motiv Settings Tab");
    }

    @Override
    public void logRecentlyDeletedOpened() {
        logEvent("Recently Deleted Folder Viewed");
    }

    @Override
    public void logResult(String status, String accessoryName, String previousVersion, String newPackageVersion) {
        TreeMap params = new TreeMap();
        params.put("Status", status);
        params.put("Accessory name", accessoryName);
        params.put("Version Updated from", previousVersion);
        params.put("Package version updated to", newPackageVersion);
        logEventWithParams("FW: Firmware Update Completed", params);
    }

    @Override
    public void trackException(String accessoryName, String userResponse, String availableVersion) {
        TreeMap params = new TreeMap();
        params.put("Accessory name", accessoryName);
        params.put("User response", userResponse);
        params.put("Version available", availableVersion);
        logEventWithParams("Firmware Update shown", params);
    }

    @Override
    public void trackScreenView(String level) {
        TreeMap params = new TreeMap();
        params.put("Level", level);
        logEventWithParams("Enhance", params);
    }

    @Override
    public void onValueChanged(String value) {
        new TreeMap().put("Value", value);
    }

    @Override
    public void onHardwareModeChanged(String accessoryName, String mode) {
        TreeMap params = new TreeMap();
        params.put("Accessory Name", accessoryName);
        params.put("Mode", mode);
        logEventWithParams("HW Mode Change", params);
    }

    @Override
    public void logArtworkRemoved(boolean success) {
        TreeMap params = new TreeMap();
        // This event uses lowercase "yes"/"no", unlike the "Yes"/"No" used elsewhere, so the same
        // idea shows up as different values downstream.
        if (success) {
            params.put("Success", "yes");
        } else {
            params.put("Success", "no");
        }
        logEventWithParams("Outcome: Artwork removed", params);
    }

    @Override
    public void trackPresetApplied(String mode) {
        TreeMap params = new TreeMap();
        params.put("Mode", mode);
        logEventWithParams("Custom Preset Applied", params);
    }

    @Override
    public void logChangeArtwork() {
        logEvent("Action: More: Change artwork tapped");
    }

    @Override
    public void pause() {
    }

    /**
     * Sends an event with no parameters. Unlike logEventWithParams, it has no cap to enforce.
     */
    public final void logEvent(String eventName) {
        // Checked again on each call. Turning the gate on later does not replay events sent while
        // it was off.
        if (FeatureGate.isEnabled()) {
            AnalyticsAgent agent = AnalyticsAgent.getInstance();
            // Collections.emptyMap is a shared immutable map, so no new map is built per event.
            Map<String, String> emptyParams = Collections.emptyMap();
            // Both logging paths pass EventType.CUSTOM and the same two false flags, so events
            // differ only by name and parameters.
            agent.logEvent(eventName, EventType.CUSTOM, emptyParams, false, false);
        }
    }

    /**
     * Changes the caller's map in place when it holds more than ten entries, so the map must be
     * mutable and should not be reused after the call.
     */
    public final void logEventWithParams(String eventName, Map<String, String> map) {
        // Events carry at most 10 parameters; the surplus keys are dropped
        if (map.size() > 10) {
            // The warning and the trimming happen before the gate check, so they occur even when
            // the event is then dropped.
            Log.w(AnalyticsTracker.class.getSimpleName(), "Too many parameters for event '" + eventName + "', size=" + map.size());
            // The key array follows the map's iteration order, which for the TreeMaps built here
            // is ascending. The loop removes from the end. With 12 keys it removes keys[11], then
            // keys[10], and stops at size 10, so the keys that sort last are the ones lost.
            String[] keys = map.keySet().toArray(new String[0]);
            for (int size = map.size(); size > 10; size--) {
                map.remove(keys[size - 1]);
            }
        }
        // The event goes to the agent only after trimming, so it never carries more than ten
        // parameters.
        if (FeatureGate.isEnabled()) {
            AnalyticsAgent agent = AnalyticsAgent.getInstance();
            agent.logEvent(eventName, EventType.CUSTOM, map, false, false);
        }
    }

    @Override
    public void markInstalled() {
        logEvent("About: MOTIV Device User Guides");
    }

    @Override
    public void enableDebugLogging() {
        TreeMap params = new TreeMap();
        params.put("Accessibility Mode", "NA");
        params.put("Accessibility Mode Type", "NA");
        logEventWithParams("Application Launch", params);
    }

    @Override
    public void logRemoveArtwork() {
        logEvent("Action: More: Remove artwork tapped");
    }

    @Override
    public void logStart(String accessoryName, String packageVersion) {
        TreeMap params = new TreeMap();
        params.put("Accessory name", accessoryName);
        params.put("Package version", packageVersion);
        logEventWithParams("FW: Firmware Update Started", params);
    }

    @Override
    public void trackSettingsScreen() {
        logEvent("App Settings Tab");
    }

    @Override
    public void stop() {
    }

    @Override
    public void setBooleanProperty(String accessoryName, boolean muted) {
        TreeMap params = new TreeMap();
        params.put("Accessory Name", accessoryName);
        if (muted) {
            params.put("Mute", "On");
        } else {
            params.put("Mute", "Off");
        }
        logEventWithParams("HW Mute", params);
    }

    @Override
    public void loadRemoteConfig() {
        logEvent("Recording Deleted");
    }

    @Override
    public void trackError(String message) {
        TreeMap params = new TreeMap();
        params.put("Message", message);
        logEventWithParams("Error", params);
    }

    @Override
    public void setLocationEnabled(boolean enabled) {
    }

    @Override
    public void disableAdvertising(boolean maximized) {
        // Locale.US fixes the formatting locale, so the event name does not change with the device
        // language. For example, true gives "Action: Full Player Maximized".
        logEvent(String.format(Locale.US, "Action: Full Player %s", maximized ? "Maximized" : "Minimized"));
    }

    @Override
    public void start() {
        // Built from the platform Build fields in the form "MANUFACTURER : PRODUCT(MODEL)", then
        // sent as the single "name" parameter.
        String deviceName = Build.MANUFACTURER + " : " + Build.PRODUCT + "(" + Build.MODEL + ")";
        TreeMap params = new TreeMap();
        params.put("name", deviceName);
        logEventWithParams("Device Name", params);
    }

    @Override
    public void logThemeChange(String theme, String systemTheme) {
        TreeMap params = new TreeMap();
        params.put("Theme", theme);
        params.put("System Theme", systemTheme);
        logEventWithParams("Appearance", params);
    }

    @Override
    public void trackRecordScreen() {
        logEvent("Recording Tab");
    }

    @Override
    public void trackLevelUp(String name, int first, int second, int third) {
    }

    @Override
    public void initTracker() {
    }

    @Override
    public void onLaunch() {
        logEvent("About: Report Problem");
    }

    @Override
    public void clearUserId() {
        logEvent("About: Show End-User License Agreement");
    }

    @Override
    public void trackPresetSaved(String mode) {
        TreeMap params = new TreeMap();
        params.put("Mode", mode);
        logEventWithParams("Custom Preset Saved", params);
    }

    @Override
    public void setDebugMode(boolean fullPlayer) {
        // The boolean only chooses between the full player and mini player event names; no
        // parameters are sent.
        if (fullPlayer) {
            logEvent("Action: Full Player: Pause icon tapped");
        } else {
            logEvent("Action: Mini Player: Pause icon tapped");
        }
    }

    @Override
    public void enableAdvertising() {
        logEvent("About: Show Privacy Policy");
    }

    @Override
    public void logArtworkAdded(boolean success) {
        TreeMap params = new TreeMap();
        if (success) {
            params.put("Success", "yes");
        } else {
            params.put("Success", "no");
        }
        logEventWithParams("Outcome: Artwork changed", params);
    }

    @Override
    public void resetSession() {
        logEvent("About: Show Attribution");
    }

    @Override
    public void setCrashReportingEnabled(boolean hasMarkers) {
        TreeMap params = new TreeMap();
        params.put("markers", hasMarkers ? "Yes" : "No");
        logEventWithParams("Recording Saved", params);
    }

    @Override
    public void refreshConfig() {
        logEvent("Action: Full Player: Previous icon tapped");
    }

    @Override
    public void flushEvents() {
        logEvent("About: Send Feedback");
    }

    @Override
    public void dispatch() {
    }

    @Override
    public void setDeveloperMode(boolean enabled) {
        TreeMap params = new TreeMap();
        // The flag is sent as "On" or "Off" under a single "Value" key.
        if (enabled) {
            params.put("Value", "On");
        } else {
            params.put("Value", "Off");
        }
        logEventWithParams("Touch Panel Audio Metering Changed", params);
    }

    @Override
    public void setAppVersion(String source) {
        new TreeMap().put("Source", source);
        // The event that is sent has no parameters, so source does not reach the agent.
        logEvent("Recently Deleted File Permanently Deleted");
    }

    @Override
    public void setCollectionEnabled(boolean enabled) {
        TreeMap params = new TreeMap();
        if (enabled) {
            params.put("Value", "On");
        } else {
            params.put("Value", "Off");
        }
        logEventWithParams("Touch Panel Dimming Changed", params);
    }

    @Override
    public void onUpdate() {
        logEvent("Action: Full Player: Next icon tapped");
    }

    @Override
    public void dispatchPending() {
    }

    @Override
    public void setUserId(String action) {
        TreeMap params = new TreeMap();
        params.put("Action", action);
        logEventWithParams("Edit Done", params);
    }

    @Override
    public void setDryRun(boolean enabled) {
    }

    @Override
    public void flush() {
        logEvent("Audio Editor");
    }

    @Override
    public void onDone() {
    }

    @Override
    public void logGainChange(int level) {
        TreeMap params = new TreeMap();
        params.put("Level", Integer.toString(level));
    }

    @Override
    public void reset() {
    }

    @Override
    public void setSampleRate(int count) {
        TreeMap params = new TreeMap();
        params.put("count", Integer.toString(count));
        // The int count becomes text, for example 7 becomes "7", and is the single parameter of
        // this event.
        logEventWithParams("Recordings", params);
    }

    /**
     * Sets up the Flurry agent, but only when FeatureGate is on. Otherwise nothing is set up, and
     * later events are dropped by the same gate. It runs only once: a call after the flag
     * AnalyticsAgent.initialized is set just logs and returns.
     */
    public void initAnalytics(Context context) {
        // Logged before the gate check, so this line appears on every call, even when setup is
        // skipped.
        Log.i("Motiv", "Release version in use.");
        // No modules are added, so an empty list is what the agent and ModuleSetup receive.
        ArrayList<ClassMatchBase> modules = new ArrayList<>();
        // With the gate off, the method returns after the log line and nothing is set up.
        if (FeatureGate.isEnabled()) {
            if (TextUtils.isEmpty("YOUR_FLURRY_API_KEY")) {
                throw new IllegalArgumentException("API key not specified");
            }
            // Stores the application context in a shared static field. The caller's own context is
            // still passed to ModuleSetup and PerformanceSetup below.
            AppUtils.appContext = context.getApplicationContext();
            // The key is written to the shared ApiKeyConfig before the initialized check, so even
            // a repeated call overwrites it.
            ApiKeyConfig.getInstance().apiKey = "YOUR_FLURRY_API_KEY";
            AnalyticsAgent agent = AnalyticsAgent.getInstance();
            // A second call after a full setup only logs and returns, so nothing below runs twice.
            if (AnalyticsAgent.initialized.get()) {
                Logger.log(2, "FlurryAgentImpl", "Invalid call to Init. Flurry is already initialized");
            } else {
                Logger.log(2, "FlurryAgentImpl", "Initializing Flurry SDK");
                if (AnalyticsAgent.initialized.get()) {
                    Logger.log(2, "FlurryAgentImpl", "Overridden call to register. Flurry is already initialized");
                }
                // The same list object is stored on the agent and handed to ModuleSetup, so both
                // see any later change to it.
                agent.modules = modules;
                // The executor is started before the first agent.post, so the posted setup tasks
                // have somewhere to run.
                AgentExecutor.start();
                agent.post(new AnalyticsAgent.ModuleSetup(agent, context, modules));
                // Lazily create the shared settings instance
                AgentSettings settings;
                // The class lock makes concurrent callers share one AgentSettings instance instead of
                // each creating its own.
                synchronized (AgentSettings.class) {
                    if (AgentSettings.instance == null) {
                        AgentSettings.instance = new AgentSettings();
                    }
                    settings = AgentSettings.instance;
                }
                ProviderHub hub = ProviderHub.getInstance();
                // Settings are copied into the hub only when ProviderHub.getInstance() returns non-null.
                // With a null hub this step is skipped, but the calls further down still use
                // ProviderHub.getInstance() directly.
                if (hub != null) {
                    hub.setting7.set(settings.setting7);
                    hub.setting8.set(settings.setting8);
                    hub.setting5.set(settings.setting5);
                    hub.setting6.set(settings.setting6);
                    hub.setting11.set(settings.setting11);
                    hub.setting3.set(settings.setting3);
                    hub.setting4.set(settings.setting4);
                    hub.setting10.set(settings.setting10);
                    hub.setting1.set(settings.setting1);
                    hub.setting9.set(settings.setting9);
                    hub.setting2.set(settings.setting2);
                    hub.setting12.set(settings.setting12);
                    hub.setting13.set(settings.setting13);
                    hub.setting14.set(settings.setting14);
                    hub.setting15.set(settings.setting15);
                }
                ApiKeyConfig config = ApiKeyConfig.getInstance();
                // An empty config.key falls back to config.apiKey, which was set to the API key above.
                if (TextUtils.isEmpty(config.key)) {
                    config.key = config.apiKey;
                }
                // The settings are marked ready only after the copy into the hub and the key
                // fallback above, so they are flagged ready once filled in.
                ProviderHub.getInstance().setting1.markReady();
                ProviderHub.getInstance().setting3.ready = true;
                Logger.enabled = true;
                Logger.level = 5;
                // These four tasks are handed to agent.post in this order, after the settings copy.
                // Keep the order when adding to it.
                agent.post(new AnalyticsAgent.SessionSetup(agent, 10000L, this));
                agent.post(new AnalyticsAgent.CrashReportingSetup(agent, true, false));
                agent.post(new AnalyticsAgent.PerformanceSetup(agent, 0, context));
                agent.post(new AnalyticsAgent.BackgroundSessionSetup(agent, false));
                // The flag is set only after every setup task has been posted, and this is what
                // makes the check above turn away later calls.
                AnalyticsAgent.initialized.set(true);
            }
        }
    }
}
