/*
 * Builds the process-wide objects at startup. It gives the USB audio library a context and
 * initializes it, opens the shared preferences, and creates a UsbController fed with the
 * application context, the system USB manager and the AppServices bridge. It picks a real or a
 * no-op analytics tracker from the user's consent setting, clears the recording flags, and hands
 * an update request to the shared ServiceFactory. The static appContext and prefs stay null until
 * onCreate runs.
 */
package com.galrera.motiv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import com.galrera.motiv.usbaudiolib.ContextProvider;

import analytics.consent.AnalyticsManager;

import analytics.consent.NoOpAnalyticsTracker;

import app.motiv.callbacks.UsbDeviceMonitor;

import dsp.AppServices;

import prefs.PreferenceHelper;

import provider.ServiceFactory;

import session.DeviceSession;

import app.api.TestModeState;

public class MotivApplication extends Application {

    public UsbController controller;

    public AppServices deviceBridge;

    public static Context appContext;

    public static SharedPreferences prefs;

    public UsbDeviceMonitor settings;

    public boolean audioRouted = false;

    public boolean usbConnected = false;

    public boolean recordingStarted = false;

    public AudioManager audioManager;

    public AudioFocusRequest audioFocusRequest;

    public DeviceSession updater;

    // Cleared by MotivActivity once it is created
    public Activity pendingActivity;

    @Override
    public void onCreate() {
        super.onCreate();


        com.galrera.motiv.usbaudiolib.AudioManager.setContextProvider(new MotivApplication.ContextHolder(this));
        com.galrera.motiv.usbaudiolib.AudioManager.initialize();
        // Other classes, such as UsbController, read these statics directly, so they must be set
        // here before any of those classes run.
        prefs = this.getSharedPreferences("com.galrera.motiv", MODE_PRIVATE);
        appContext = this;
        deviceBridge = new services.AppServicesImpl();
        controller = new UsbController();
        controller.context = getApplicationContext();
        controller.usbManager = (UsbManager) getApplicationContext().getSystemService(Context.USB_SERVICE);
        // Reads deviceBridge back through the application context, so this line relies on
        // deviceBridge having been created above.
        controller.deviceHandle = ((MotivApplication) controller.context).deviceBridge;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        SharedPreferences sharedPreferences = PreferenceHelper.getPreferences(MotivApplication.this);

        // Analytics is on by default. Only an unchecked preference swaps in the no-op tracker.
        boolean isCrashlyticsEnabled = sharedPreferences.getBoolean("prefsCheckboxSendAnalytics", true);
        if (isCrashlyticsEnabled) {
            AnalyticsManager.initialize(MotivApplication.this, false);
        } else {
            AnalyticsManager.tracker = new NoOpAnalyticsTracker();
        }
        //init shared pref and keys
        SharedPreferences.Editor editor = prefs.edit();
        // Both recording flags start false on every process start. UsbController clears the same
        // keys when it connects.
        editor.putBoolean("rec_done", false);
        editor.putBoolean("IsRecordingStarted", false);
        editor.apply();

        TestModeState.UpdateRequest updateRequest = new TestModeState.UpdateRequest("https://updates.example/app/Updates.xml", "YOUR_USERNAME", "YOUR_PASSWORD");
        // The ServiceFactory singleton is created lazily, and its request is overwritten on each
        // start. updater keeps a reference to the same instance.
        if (ServiceFactory.instance == null) {
            ServiceFactory.instance = new ServiceFactory();
        }
        ((ServiceFactory) (updater = ServiceFactory.instance)).request = updateRequest;

    }

    /**
     * Adapts a Context to ContextProvider. getContext returns whatever was passed in, which here
     * is the Application.
     */
    public static class ContextHolder implements ContextProvider {

        public Context context;

        public ContextHolder(Context context) {
            this.context = context;
        }

        @Override
        public Context getContext() {
            return context;
        }
    }
}
