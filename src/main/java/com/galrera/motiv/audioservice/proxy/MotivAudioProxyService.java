/*
 * Hosts playback and recording in a bound service: clients bind, get the instance through
 * LocalBinder, and hand stopCallback to the player and recorder wrappers. Those wrappers call
 * startForegroundNotification when audio starts and stopCallback.onStopRequested when it stops,
 * closes or is released. useEditActivity picks the activity the notification opens, and
 * keepForeground lets one stop request pass without leaving the foreground state.
 */
package com.galrera.motiv.audioservice.proxy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;

import com.galrera.motiv.R;

import java.util.Objects;

import app.core.LocaleUtils;

import androidx.core.app.NotificationCompat;

public class MotivAudioProxyService extends Service {

    public final IBinder binder = new LocalBinder();
    /**
     * Read by startForegroundNotification: true opens EditActivity from the notification, false
     * opens MotivActivity.
     */
    public boolean useEditActivity = false;
    /**
     * One-shot guard: when true, the next onStopRequested only clears it, so with it set a first
     * stop keeps the notification and a second stop removes it.
     */
    public boolean keepForeground = false;

    public class LocalBinder extends Binder {
        public MotivAudioProxyService getService() {
            return MotivAudioProxyService.this;
        }
    }

    /**
     * Passed to the wrappers so they can both drop the foreground state and reach this service for
     * startForegroundNotification.
     */
    public interface StopCallback {
        void onStopRequested();

        MotivAudioProxyService getService();
    }

    public final StopCallback stopCallback = new StopCallback() {
        @Override
        public void onStopRequested() {
            if (keepForeground) {
                keepForeground = false;
                return;
            }
            // Passing true also removes the ongoing notification.
            stopForeground(true);
        }

        @Override
        public MotivAudioProxyService getService() {
            return MotivAudioProxyService.this;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Objects.toString(intent);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Objects.toString(intent);
        // The system won't restart the service if it is killed after a start.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
        // Stops the service when the app's task is removed.
        this.stopSelf();
     }

    @Override
    public boolean onUnbind(Intent intent) {
        Objects.toString(intent);
        // Returning false means onRebind is not called for later binds.
        return false;
    }

    @Override
    public void onDestroy() {

    }

    public static void startForegroundNotification(MotivAudioProxyService service,
                                                   String title,
                                                   int icon,
                                                   boolean isRecord) {


        Objects.requireNonNull(service);
        // Lazily creates the shared LocaleUtils instance if none exists yet.
        if (LocaleUtils.instance == null) {
            LocaleUtils.instance = new LocaleUtils();
        }
        LocaleUtils localeUtils = LocaleUtils.instance;
        Context context = service.getApplicationContext();
        boolean useEditActivity = service.useEditActivity;
        Objects.requireNonNull(localeUtils);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId;
        int importance;
        CharSequence channelName;

        // The channel follows the icon: the playback icon selects the Playback channel and any
        // other icon the Recording channel; both use low importance.
        if (icon == R.drawable.ic_playback_notification) {
            channelName = context.getString(R.string.txt_notification_playback_channel);
            channelId = "Playback";
            importance = NotificationManager.IMPORTANCE_LOW;
        } else {
            channelName = context.getString(R.string.txt_notification_recording_channel);
            channelId = "Recording";
            importance = NotificationManager.IMPORTANCE_LOW;
        }

        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        // Creating a channel whose id already exists doesn't add a second one, so this can run on
        // every start.
        mNotificationManager.createNotificationChannel(notificationChannel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(icon);
        builder.setOngoing(true);
        builder.setColor(context.getColor(R.color.color_status_bar_bg));
        builder.setContentTitle(title);
        // Later updates to the same notification don't alert again.
        builder.setOnlyAlertOnce(true);

        // No default sound, vibration or lights.
        builder.setDefaults(0);

        Intent activityIntent = new Intent();
        activityIntent.setClassName("com.galrera.motiv",
                useEditActivity ? "com.galrera.motiv.edit.EditActivity" : "com.galrera.motiv.MotivActivity");

        // Tapping the notification opens the chosen activity through an immutable pending intent.
        PendingIntent intent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(intent);

        Notification note = builder.build();
        // The fixed id 1000 makes each call replace the same notification; the foreground type is
        // microphone for recording and media playback otherwise.
        if (isRecord) {
            service.startForeground(1000, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            service.startForeground(1000, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        }
    }

}
