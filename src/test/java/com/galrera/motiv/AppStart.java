package com.galrera.motiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.service.media.MediaBrowserService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrera.motiv.audioservice.proxy.MotivAudioProxyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.core.PermissionChecker;
import audio.wrapper.AudioServiceHolder;
import model.DeviceModels;
import stubs.mic.ShadowMicConnection;
import stubs.mic.StandInMicrophone;

/**
 * Starts the app as the launcher does, with the stand-in MV7 plugged in: the splash screen hands
 * over to MotivActivity, which connects the microphone. Saves each screen as
 * target/screens/NAME.png (splash, main) and prints the text it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowMicConnection.class)
public class AppStart {

    @Test
    public void startFromTheLauncher() throws Exception {
        MotivApplication app = (MotivApplication) RuntimeEnvironment.getApplication();
        // The Record tab's meter posts a frame after each frame: frames wait for the clock.
        ShadowChoreographer.setPaused(true);
        // The system's part: the media store and the microphone's input (MotivShellTest), the
        // permissions the user grants, and the binders of the two services the activity binds.
        MotivShellTest.startStandIns();
        shadowOf(app).grantPermissions(PermissionChecker.mediaPermissions);
        Intent audio = new Intent(app, MotivAudioProxyService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audio, audio.getComponent(),
                Robolectric.setupService(MotivAudioProxyService.class).onBind(audio));
        Intent media = new Intent(MediaBrowserService.SERVICE_INTERFACE)
                .setComponent(new ComponentName(app, MediaControlService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(media, media.getComponent(),
                Robolectric.setupService(MediaControlService.class).onBind(media));
        // The audio service's connection comes after the first frame, as on a device.
        final ServiceConnection appConnection = AudioServiceHolder.serviceConnection;
        final Runnable[] connect = new Runnable[1];
        AudioServiceHolder.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                connect[0] = () -> appConnection.onServiceConnected(name, binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                appConnection.onServiceDisconnected(name);
            }
        };
        StandInMicrophone mic = StandInMicrophone.attach(DeviceModels.MV7);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MotivActivity.class.getName(), next.getComponent().getClassName());
        MotivActivity activity = Robolectric.buildActivity(MotivActivity.class, next).setup().get();
        // The connection waits behind the first frame, which waits for the clock; a second later
        // the Record tab is shown.
        for (int i = 0; i < 100; i++) {
            if (i == 50) {
                connect[0].run();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals(mic.device, app.controller.usbDevice);
        assertTrue(app.controller.playing);

        save(splash, "splash");
        save(activity, "main");
    }

    /** Draws the activity's window into target/screens/NAME.png and prints the text it shows. */
    static void save(android.app.Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        visibleText(root, text);
        System.out.println(name + " screen (target/screens/" + name + ".png):" + text);
    }

    static void visibleText(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
