/*
 * Runs a media browser service around one MediaSessionCompat so that media buttons and controllers
 * can drive playback in the app. onCreate builds the session with a media-button PendingIntent,
 * installs the callback, publishes the session token, activates the session and reports
 * STATE_STOPPED. onDestroy releases the session. Play and pause commands go to the
 * PlaybackControls held by the application's UsbController, and only when those controls exist and
 * report playing. Browsing is offered only to the app's own package and returns no items.
 */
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

import androidx.media.MediaBrowserServiceCompat;
import android.text.TextUtils;

import java.util.List;

import androidx.media.session.MediaButtonReceiver;

public class MediaControlService extends MediaBrowserServiceCompat {

    public MediaSessionCompat mediaSession;

    public MotivApplication application;


    /**
     * Publishes a state with an unknown position, speed 0 and the current elapsed-realtime stamp.
     * It advertises only play, pause and play/pause, so controllers offer just those buttons.
     */
    public final void setPlaybackState(int state) {
        PlaybackStateCompat playbackState = null;
        playbackState = new PlaybackStateCompat.Builder()
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                        0.0F, SystemClock.elapsedRealtime())
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE)
                .build();
        mediaSession.setPlaybackState(playbackState);

    }

    /**
     * Stop, seek, media-id playback and custom commands are accepted but do nothing. The play and
     * pause callbacks read application, which onCreate assigns.
     */
    public MediaSessionCompat.Callback callback = new MediaSessionCompat.Callback() {

        @Override
        public void onCommand(String query, Bundle extras, ResultReceiver cb) {
        }

        @Override
        public void onPause() {
            // Having no registered controls counts as not playing, so a pause then changes neither
            // the session state nor the player.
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
        public void onPlay() {
            // Uses the same gate as onPause: nothing happens unless controls exist and report
            // playing.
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
        public void onStop() {
        }

        @Override
        public void onPlayFromMediaId(String id, Bundle extras) {
        }

        @Override
        public void onSeekTo(long pos) {
        }
    };


    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String packageName, int uid, Bundle hints) {
        // Only callers from this package get a root named after the app. Returning null refuses
        // any other client.
        if (TextUtils.equals(packageName, getPackageName())) {
            return new MediaBrowserServiceCompat.BrowserRoot(getString(R.string.app_name), null);
        }
        return null;
    }

    @Override
    public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Sends null, so a browser gets no child items.
        result.sendResult(null);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MediaButtonReceiver.class);

        // The mutability flag is given explicitly, as newer Android versions require one for a
        // PendingIntent.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);
        ComponentName mbrName = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        mediaSession = new MediaSessionCompat(getApplicationContext(), "Motiv", mbrName, mediaPendingIntent);
        mediaSession.setCallback(callback);

        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Set the session's token so that client activities can communicate with it.
        MediaSessionCompat.Token tokenn = mediaSession.getSessionToken();
        // A null token, or a token already set on this service, throws here, so setSessionToken
        // runs at most once per service instance.
        if (tokenn == null) {
            throw new IllegalArgumentException("Session token may not be null.");
        }else if (getSessionToken() != null) {
            throw new IllegalStateException("The session token has already been set.");
        } else {
            setSessionToken(tokenn);
        }
        // The session is activated first and is then given STOPPED as its initial state.
        mediaSession.setActive(true);
        setPlaybackState(PlaybackStateCompat.STATE_STOPPED);

        // application is assigned last, so a callback reaching the session before this line would
        // find it null.
        application = (MotivApplication)getApplication();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing the session after super.onDestroy ends its media-button handling when the
        // service goes away.
        mediaSession.release();
    }


}
