package com.galrera.motiv;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import mediabutton.ButtonEventReceiver;

public class MediaControlService extends androidx.media.b_2 {

    public MediaSessionCompat mediaSession;

    public MotivApplication application;


    public final void setPlaybackState(int state) {
        List<PlaybackStateCompat.CustomAction> actions = new ArrayList<>();
        PlaybackStateCompat playbackState = null;
        playbackState = new PlaybackStateCompat(state, -1L, 0L,
                0.0F, 518L, 0, null, SystemClock.elapsedRealtime(), actions, -1L, null);
        mediaSession.a.c(playbackState);

    }

    public MediaSessionCompat.a_2 callback = new MediaSessionCompat.a_2() {

        @Override
        public void b(String query, Bundle extras, ResultReceiver cb) {
        }

        @Override
        public void c() {
            UsbController.PlaybackControls controls = application.controller.playbackControls;
            boolean isPlaying;
            if(controls != null){
                isPlaying = controls.isPlaying();
            }else{
                isPlaying = false;
            }
            if (isPlaying) {
                setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                controls = application.controller.playbackControls;
                if(controls != null){
                    controls.onPause2();
                }
            }
        }

        @Override
        public void d() {
            UsbController.PlaybackControls controls = application.controller.playbackControls;
            boolean isPlaying;
            if(controls != null){
                isPlaying = controls.isPlaying();
            }else{
                isPlaying = false;
            }
            if(isPlaying) {
                setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                 controls = application.controller.playbackControls;
                if(controls != null){
                    controls.onPause2();
                }
            }
        }

        @Override
        public void g() {
        }

        @Override
        public void e(String id, Bundle extras) {
        }

        @Override
        public void f(long pos) {
        }
    };


    @Override
    public androidx.media.b_2.a_2 a(String packageName, int uid, Bundle hints) {
        if (TextUtils.equals(packageName, getPackageName())) {
            return new androidx.media.b_2.a_2(getString(R.string.app_name), null);
        }
        return null;
    }

    @Override
    public void b(String parentId, androidx.media.b_2.h_2<List<MediaBrowserCompat.MediaItem>> result) {
        result.c(null);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, ButtonEventReceiver.class);

        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);
        ComponentName mbrName = new ComponentName(getApplicationContext(), ButtonEventReceiver.class);
        mediaSession = new MediaSessionCompat(getApplicationContext(), "Motiv", mbrName, mediaPendingIntent);
        mediaSession.c(callback);

        mediaSession.a.e(3);

        // Set the session's token so that client activities can communicate with it.
        MediaSessionCompat.Token tokenn = mediaSession.a.b();
        if (tokenn == null) {
            throw new IllegalArgumentException("Session token may not be null.");
        }else if (d != null) {
            throw new IllegalStateException("The session token has already been set.");
        } else {
            d = tokenn;
            androidx.media.b_2.d impl = (androidx.media.b_2.d)a;
            impl.this$0.c.a(new androidx.media.c_2(impl, tokenn));
        }
        mediaSession.a.a(true);
        for (MediaSessionCompat.e_2 activeListener : mediaSession.b) {
            activeListener.a();
        }
        setPlaybackState(PlaybackStateCompat.STATE_STOPPED);

        application = (MotivApplication)getApplication();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mediaSession.a.release();
    }


}
