/*
 * Wraps another AudioPlayer, passing each call through while tying the host service's foreground
 * notification to playback. The data-source setters remember a file name, and start uses it as the
 * notification title after the wrapped player starts. stop, reset and release first call the stop
 * callback, which drops the foreground state unless keepForeground is set.
 */
package com.galrera.motiv.audioservice.proxy;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.galrera.motiv.R;
import com.galrera.motiv.usbaudiolib.AudioDevice;
import com.galrera.motiv.usbaudiolib.AudioPlayer;
import com.galrera.motiv.usbaudiolib.plugins.interfaces.AudioPlugin;

import java.io.File;
import java.io.IOException;

public class ServiceAudioPlayer implements AudioPlayer {

    /**
     * Title for the playback notification; it stays null until a data source gives a name and
     * keeps the previous name if a Uri lookup finds no row.
     */
    public String fileName;
    public Context context;
    public AudioPlayer player;
    public MotivAudioProxyService.StopCallback stopCallback;

    public ServiceAudioPlayer(Context c, AudioPlayer a, MotivAudioProxyService.StopCallback s) {
        this.context = c;
        this.player = a;
        this.stopCallback = s;
    }

    @Override
    public void addAudioPlugin(AudioPlugin plugin) {
        this.player.addAudioPlugin(plugin);
    }

    @Override
    public void applyVolume(float factor) {
        this.player.applyVolume(factor);
    }

    @Override
    public int getCurrentPosition() {
        return this.player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return this.player.getDuration();
    }

    @Override
    public AudioPlayer.State getState() {
        return this.player.getState();
    }

    @Override
    public float getVolume() {
        return this.player.getVolume();
    }

    @Override
    public boolean isPlaying() {
        return this.player.isPlaying();
    }

    @Override
    public void pause() {
        this.player.pause();
    }

    @Override
    public void prepare() {
        this.player.prepare();
    }

    @Override
    public void setDataSource(String path) {
        // Only the last path element is kept, so /music/take1.wav gives take1.wav.
        File file = new File(path);
        this.fileName = file.getName();

        try {
            this.player.setDataSource(path);
        } catch (IllegalStateException e) {
            // Logged and rethrown so callers still see the failure; fileName has already been
            // updated by then.
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void setDataSource(Uri uri) {

        ContentResolver cr = context.getContentResolver();
        // The provider's DISPLAY_NAME gives the title; a null or empty cursor leaves fileName
        // unchanged.
        Cursor cursor = cr.query(uri, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            int displayNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            this.fileName = cursor.getString(displayNameIndex);
        }
        if (cursor != null) {
            // Closed whether or not a row was read.
            cursor.close();
        }

        try {
            this.player.setDataSource(uri);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void start() throws IOException {
        // Playback starts first, so if it throws no notification is posted; the notification uses
        // whatever useEditActivity was last set on the service, since this class never changes it.
        this.player.start();
        MotivAudioProxyService.startForegroundNotification(this.stopCallback.getService(),
                this.fileName,
                R.drawable.ic_playback_notification, false);
    }

    @Override
    public void stop() {
        // The stop callback runs before the wrapped player is touched, here and in both resets and
        // release.
        this.stopCallback.onStopRequested();
        this.player.stop();
    }

    @Override
    public void reset() {
        this.stopCallback.onStopRequested();
        this.player.reset();
    }

    @Override
    public void reset(AudioDevice device) {
        this.stopCallback.onStopRequested();
        this.player.reset(device);
    }

    @Override
    public void release() {
        this.stopCallback.onStopRequested();
        this.player.release();
    }

    @Override
    public void seekTo(int msec) {
        this.player.seekTo(msec);
    }

    @Override
    public void setVolume(float value) {
        this.player.setVolume(value);
    }

    @Override
    public void setWakeMode(int mode) {
        this.player.setWakeMode(mode);
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        this.player.setOnCompletionListener(listener);
    }
}
