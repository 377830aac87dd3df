package com.galrera.motiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;
import android.service.media.MediaBrowserService;
import android.view.KeyEvent;
import android.widget.EditText;
import android.os.Parcelable;

import com.galrera.motiv.audioservice.proxy.MotivAudioProxyService;
import com.galrera.motiv.usbaudiolib.TestAudio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.core.MediaStoreUtils;
import app.main.MainTabsFragment;
import app.recording.RecordingFragment;
import app.recording.RecordingSessionFragment;
import audio.wrapper.AudioServiceHolder;
import dsp.AdvancedParamsBase;
import dsp.AppServices;
import app.motiv.callbacks.AudioDeviceManager;
import model.DeviceModels;
import prefs.PreferenceHelper;
import stubs.media.MediaStoreProvider;
import stubs.mic.ShadowMicConnection;
import stubs.mic.StandInMicrophone;
import usb.UsbDeviceChecker;

/**
 * The app's shell under Robolectric with the real MotivApplication: the start through the splash
 * screen, and the USB rules of UsbDeviceMonitor and UsbController against the stand-in microphone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMicConnection.class)
public class MotivShellTest {
    public final MotivApplication app = (MotivApplication) RuntimeEnvironment.getApplication();
    public ActivityController<MotivActivity> controller;
    public StandInMicrophone mic;
    public MediaStoreProvider media;

    public final ServiceConnection appConnection = AudioServiceHolder.serviceConnection;
    public Runnable pendingConnection;

    /**
     * The system parts that the start brings: the media store, the Play Store app, and a few
     * seconds of tone as the built-in device's input (MOTIV_INPUT_WAV, stubs/native/usbaudio.c)
     * when it is missing.
     */
    public static MediaStoreProvider startStandIns() throws IOException {
        File input = new File(System.getenv("MOTIV_INPUT_WAV"));
        if (!input.exists()) {
            // 5 s of 440 Hz at half scale, 48 kHz mono.
            short[] tone = new short[5 * 48000];
            for (int i = 0; i < tone.length; i++) {
                tone[i] = (short) (16384 * Math.sin(2 * Math.PI * 440 * i / 48000));
            }
            TestAudio.writeWav(input, 48000, 1, tone);
        }
        // The Play Store app, whose review service Play Core asks.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage("com.android.vending");
        return MediaStoreProvider.install();
    }

    @Before
    public void bindServices() throws IOException {
        media = startStandIns();
        // The Record tab's meter posts a frame after each frame: frames wait for the clock.
        ShadowChoreographer.setPaused(true);
        // On a device the audio service's connection can arrive before the first frame, before
        // the tabs' pages have their views; Robolectric would deliver it right after onCreate, so
        // it is held until connectAudioService, which delivers it then.
        AudioServiceHolder.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                pendingConnection = () -> appConnection.onServiceConnected(name, binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                appConnection.onServiceDisconnected(name);
            }
        };
        // The services are bound as on a device: the audio service's binder goes to
        // AudioServiceHolder, the media service's to MediaPlaybackBase's media browser.
        Intent audio = new Intent(app, MotivAudioProxyService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audio, audio.getComponent(),
                Robolectric.setupService(MotivAudioProxyService.class).onBind(audio));
        Intent media = new Intent(MediaBrowserService.SERVICE_INTERFACE)
                .setComponent(new ComponentName(app, MediaControlService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(media, media.getComponent(),
                Robolectric.setupService(MediaControlService.class).onBind(media));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (mic != null) {
            mic.detach();
        }
        AudioServiceHolder.serviceConnection = appConnection;
    }

    /**
     * Waits up to 20 s for the condition, moving the clock (frames wait for it) as it waits. A
     * change sent to a stand-in mic can queue behind the start's queries, 100 ms each.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** The Record tab, shown, with its record button pressed once the recorder is ready. */
    public static RecordingFragment startTake(MainTabsFragment tabs) throws InterruptedException {
        tabs.selectTab(1);
        await(() -> tabs.recordFragment.recordPrepared && tabs.isMonitoring());
        // A second prepare thread from the start's retries would reset the take's clock; let it end.
        Thread.sleep(300);
        tabs.playbackFragment.recordButton.performClick();
        return tabs.playbackFragment;
    }

    /** Done on the Record tab, and the take saved under this name in the dialog that asks for one. */
    public static void saveTake(MainTabsFragment tabs, String name) throws InterruptedException {
        RecordingSessionFragment session = tabs.recordFragment;
        tabs.playbackFragment.doneText.performClick();
        await(() -> session.saveDialog != null && session.saveDialog.isShowing());
        ((EditText) session.saveDialog.findViewById(R.id.editTextName)).setText(name);
        session.saveDialog.findViewById(R.id.buttonPositive).performClick();
    }

    public void connectAudioService() {
        // The tab shown at start waits behind the first frames, which wait for the clock: it is
        // moved on a second, a frame at a time.
        for (int i = 0; i < 50; i++) {
            if (pendingConnection != null) {
                pendingConnection.run();
                pendingConnection = null;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    public MotivActivity startFromSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        controller = Robolectric.buildActivity(MotivActivity.class, next).setup();
        connectAudioService();
        return controller.get();
    }

    /**
     * A USB audio device of another maker, with an audio streaming interface whose endpoint points
     * the given way.
     */
    public static UsbDevice otherDevice(int endpointAddress) {
        UsbInterface streaming = new UsbInterface(1, 1, null, 1, 2, 0);
        streaming.setEndpoints(new Parcelable[] {new UsbEndpoint(endpointAddress, 0x05, 192, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {streaming});
        return new UsbDevice.Builder("/dev/bus/usb/002/00" + (endpointAddress & 0x0f), 0x0D8C, 0x0014, 0, 0, 0,
                "Other", "USB Audio", "1.00", new UsbConfiguration[] {configuration}, "1", false, true, false,
                false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    @Test
    public void theStartGoesThroughTheSplashToTheTabs() {
        SharedPreferences prefs = PreferenceHelper.getPrefs(app);
        // A cold start that did not come through the splash screen is handed to it.
        ActivityController<MotivActivity> direct = Robolectric.buildActivity(MotivActivity.class).create();
        assertTrue(direct.get().isFinishing());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(direct.get()).getNextStartedActivity().getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(prefs.getBoolean("prefsLaunchedBySplashActivity", false));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MotivActivity.class.getName(), next.getComponent().getClassName());

        controller = Robolectric.buildActivity(MotivActivity.class, next).setup();
        connectAudioService();
        MotivActivity activity = controller.get();
        assertFalse(activity.isFinishing());
        // The flag is used up, so the next cold start goes through the splash screen again.
        assertFalse(prefs.getBoolean("prefsLaunchedBySplashActivity", true));
        assertTrue(activity.recordFragment.isAdded());
        assertEquals(4, activity.recordFragment.tabLayout.getTabCount());
        assertSame(activity, app.controller.listener);
        assertTrue(activity.isStarted);
    }

    @Test
    public void theStartShowsTheTabLeftLast() {
        // onDestroy stores the page shown, which is the tab's index.
        app.getSharedPreferences("com.galrera.motiv", 0).edit().putInt("lastScreenShown", 3).commit();
        MotivActivity activity = startFromSplash();
        assertEquals(3, activity.recordFragment.viewPager.getCurrentItem());
        assertEquals(app.getString(R.string.txt_navigation_app_settings), activity.toolbar.getTitle());
    }

    @Test
    public void aThemeChosenBeforeShowsAtTheStart() {
        PreferenceHelper.getPreferences(app).edit().putBoolean("prefsCheckboxDarkTheme", true).commit();
        MotivActivity activity = startFromSplash();
        assertTrue(android.graphics.Color.luminance(((android.graphics.drawable.ColorDrawable) activity.toolbar.getBackground()).getColor()) < 0.5f);
    }

    @Test
    public void aMediaButtonIsHandedToTheMediaSession() {
        startFromSplash();
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        // As the system sends a headset's key: to the app's media button receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        shadowOf(Looper.getMainLooper()).idle();
        // It connected to the media browser service, passed the key to its session's controller
        // and let go.
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void aPermanentFocusLossAfterATransientOneGivesTheFocusUp() {
        MotivActivity activity = startFromSplash();
        activity.requestAudioFocus();
        ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        // Another app takes the focus for a while, then for good.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertSame(app.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void aKnownMicIsConnectedOnStartAndLetGoOnDetach() {
        mic = StandInMicrophone.attach(DeviceModels.MV7);
        MotivActivity activity = startFromSplash();
        UsbController usb = app.controller;
        assertEquals(mic.device, usb.usbDevice);
        assertTrue(usb.playing);
        assertTrue(AudioDeviceManager.INSTANCE.device.isUsb());
        assertEquals(mic.device.getProductName(), MediaStoreUtils.getPrefString(app, "latest_device_name", null));
        assertEquals(mic.device.getProductName(), MediaStoreUtils.getPrefString(app, "device_name", null));

        UsbDevice device = mic.device;
        mic.detach();
        mic = null;
        app.settings.receiver.onReceive(activity,
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // The connection drops at once; the device is let go 750 ms later.
        assertFalse(usb.playing);
        assertEquals(device, usb.usbDevice);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        assertNull(usb.usbDevice);
        assertTrue(AudioDeviceManager.INSTANCE.device.isBuiltIn());
        assertEquals(MediaStoreUtils.getBuiltInDeviceName(app.getResources()),
                MediaStoreUtils.getPrefString(app, "device_name", null));
    }

    @Test
    public void aDeviceReportQueuedAsTheAppClosesStillFindsADevice() {
        mic = StandInMicrophone.attach(DeviceModels.MV7);
        startFromSplash();
        // The microphone's interface id reaches the settings tab's handler just before the app
        // closes, so the handler runs after onDestroy has let the device go.
        ((AdvancedParamsBase) AppServices.connectedDevice).notifyInterfaceId();
        controller.pause().stop().destroy();
        controller = null;
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(AudioDeviceManager.INSTANCE.device);
    }

    @Test
    public void anotherDeviceWaitsForPermissionAndADenialIsShown() {
        UsbDevice recorder = otherDevice(0x81);
        UsbDevice speaker = otherDevice(0x01);
        // Nothing to record from: no permission is asked for it.
        assertTrue(UsbDeviceChecker.isBlocked(speaker));
        assertFalse(UsbDeviceChecker.isBlocked(recorder));

        UsbManager usbManager = (UsbManager) app.getSystemService(android.content.Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(recorder, false);
        try {
            MotivActivity activity = startFromSplash();
            UsbController usb = app.controller;
            // Without permission the device is not taken.
            assertNull(usb.usbDevice);

            Intent answer = new Intent("com.galrera.motiv.ACTION_USB_PERMISSION")
                    .putExtra(UsbManager.EXTRA_DEVICE, recorder);
            app.settings.receiver.onReceive(activity, new Intent(answer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
            assertEquals(app.getString(R.string.txt_permission_denied), ShadowToast.getTextOfLatestToast());
            assertNull(usb.usbDevice);

            shadowOf(usbManager).addOrUpdateUsbDevice(recorder, true);
            app.settings.receiver.onReceive(activity, new Intent(answer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            assertEquals(recorder, usb.usbDevice);
            assertTrue(usb.playing);
            assertEquals("USB Audio", AudioDeviceManager.INSTANCE.device.getProductName());
            // Only the maker's microphones are remembered as the latest device.
            assertNull(MediaStoreUtils.getPrefString(app, "latest_device_name", null));
        } finally {
            shadowOf(usbManager).removeUsbDevice(recorder);
        }
    }
}
