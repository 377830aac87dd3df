package com.galrera.motiv.advsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.service.media.MediaBrowserService;

import com.galrera.motiv.MediaControlService;
import com.galrera.motiv.MotivActivity;
import com.galrera.motiv.MotivApplication;
import com.galrera.motiv.SplashActivity;
import com.galrera.motiv.audioservice.proxy.MotivAudioProxyService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.core.PermissionChecker;
import audio.wrapper.AudioServiceHolder;
import dsp.AppServices;
import prefs.PreferenceHelper;
import stubs.mic.ShadowMicConnection;
import stubs.mic.StandInMicrophone;

/**
 * The mic settings screen with a stand-in MV7: a preset chosen in the preset list is applied when
 * the screen resumes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMicConnection.class)
public class AdvancedSettingsFragmentTest {
    public StandInMicrophone mic;
    public ActivityController<MotivActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (mic != null) {
            mic.detach();
        }
    }

    @Test
    public void aChosenPresetReachesTheMicrophoneOnResume() throws Exception {
        MotivApplication app = (MotivApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionChecker.mediaPermissions);
        // The audio service's connection arrives once the tabs exist, as on a device.
        ServiceConnection appConnection = AudioServiceHolder.serviceConnection;
        Runnable[] pending = new Runnable[1];
        AudioServiceHolder.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                pending[0] = () -> appConnection.onServiceConnected(name, binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                appConnection.onServiceDisconnected(name);
            }
        };
        Intent audio = new Intent(app, MotivAudioProxyService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audio, audio.getComponent(),
                Robolectric.setupService(MotivAudioProxyService.class).onBind(audio));
        Intent media = new Intent(MediaBrowserService.SERVICE_INTERFACE)
                .setComponent(new ComponentName(app, MediaControlService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(media, media.getComponent(),
                Robolectric.setupService(MediaControlService.class).onBind(media));
        mic = StandInMicrophone.attach(StandInMicrophone.MV7);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        controller = Robolectric.buildActivity(MotivActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        pending[0].run();
        AudioServiceHolder.serviceConnection = appConnection;
        shadowOf(Looper.getMainLooper()).idle();
        AdvancedSettingsFragment settings = controller.get().recordFragment.advSettingsFragment;
        assertTrue(until(() -> AppServices.connectedDevice.getMode() == 1));

        // What the preset list leaves behind: the chosen file, flagged as applied. Mode 1 is
        // manual, so limiter, EQ mode and gain are written too.
        File file = new File(app.getFilesDir(), "Podcast");
        try (FileWriter out = new FileWriter(file)) {
            out.write("{\"sampleRate\":1,\"volume\":12.0,\"limiter\":\"ON\",\"eqMode\":\"EQ_PRESENCE\","
                    + "\"compressorMode\":\"OFF\",\"boostLevel\":\"BOOST_0DB\",\"hpfFrequency\":\"HPF_OFF\","
                    + "\"stereoSwap\":\"OFF\",\"eqGains\":[0,0,0,0,0]}");
        }
        PreferenceHelper.getPreferences(app).edit().putString("Applied Preset", file.getPath())
                .putBoolean("Is Applied Preset", true).commit();
        settings.presetsOpened = true;
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertTrue(until(() -> "00000002".equals(mic.blocks.get(0x31))
                && "00000001".equals(mic.blocks.get(0x1F)) && "12.0".equals(mic.values.get("inputGain"))));
        assertEquals("1", mic.values.get("dspMode"));
    }

    static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
