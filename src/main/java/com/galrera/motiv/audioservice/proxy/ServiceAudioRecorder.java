/*
 * Wraps another AudioRecorder and forwards each call, adding foreground handling. record promotes
 * the host service to a microphone foreground service, while close and release call the stop
 * callback first. pause, prepare and open leave the notification alone.
 */
package com.galrera.motiv.audioservice.proxy;

import android.net.Uri;

import com.galrera.motiv.R;
import com.galrera.motiv.usbaudiolib.AudioDevice;
import com.galrera.motiv.usbaudiolib.AudioRecorder;

import java.io.IOException;

public class ServiceAudioRecorder implements AudioRecorder {

    public AudioRecorder recorder;
    public MotivAudioProxyService.StopCallback stopCallback;

    public ServiceAudioRecorder(AudioRecorder rec, MotivAudioProxyService.StopCallback s) {
        this.recorder = rec;
        this.stopCallback = s;
    }

    @Override
    public void close() {
        this.stopCallback.onStopRequested();
        this.recorder.close();
    }

    @Override
    public State getState() {
        return this.recorder.getState();
    }

    @Override
    public void open(String path) throws IOException {
        this.recorder.open(path);
    }

    @Override
    public void open(Uri uri) throws IOException {
        this.recorder.open(uri);
    }

    @Override
    public void pause() {
        this.recorder.pause();
    }

    @Override
    public float peakLevel(int channel) {
        return this.recorder.peakLevel(channel);
    }

    @Override
    public int position() {
        return this.recorder.position();
    }

    @Override
    public void prepare(AudioDevice device) {
        this.recorder.prepare(device);
    }

    @Override
    public long recTimeMs() {
        return this.recorder.recTimeMs();
    }

    @Override
    public void record() {
        // Recording starts before the notification, so a failure here posts none.
        this.recorder.record();

        MotivAudioProxyService base = this.stopCallback.getService();
        // Cleared so the recording notification opens MotivActivity; this also holds for later
        // playback notifications until something sets it again.
        base.useEditActivity = false;
        MotivAudioProxyService.startForegroundNotification(
                base,
                base.getResources().getString(R.string.txt_notification_recording),
                R.drawable.ic_record_notification,
                true);
    }

    @Override
    public void release() {
        this.stopCallback.onStopRequested();
        this.recorder.release();
    }

    @Override
    public void setKbps(int kbps) {
        this.recorder.setKbps(kbps);
    }

    @Override
    public void setWakeMode(int mode) {
        this.recorder.setWakeMode(mode);
    }
}
