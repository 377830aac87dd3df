/*
 * Wraps another AudioPlayer and adds a trim window, set by start and stop times, plus fade-in and
 * fade-out ramps. start() mutes the wrapped player, starts it and launches a FadeMonitor thread.
 * Every 5 ms that thread reads the position, applies any pending seek, and sets gain by which
 * segment the position is in. It stops the wrapped player once the position passes stopTime. Seeks
 * are stored under the object lock and applied by the monitor. pause, stop, reset, release and the
 * wrapped player's completion all end the monitor, which then calls the listener.
 */
package com.galrera.motiv.usbaudiolib;

import android.net.Uri;

import com.galrera.motiv.usbaudiolib.plugins.interfaces.AudioPlugin;

import java.io.IOException;

/**
 * Plays audio with in, out and ramp times. This wraps the normal AudioPlayer class.
 */

public class FadingAudioPlayer implements AudioPlayer, AudioPlayer.OnCompletionListener {
    /**
     * Polling thread that drives the fade gain. A new one is created for each start(), because a
     * Thread can run only once.
     */
    public class FadeMonitor extends Thread {
        private static final int FADE_GRANULARITY_MS = 5;
        private static final int STATE_AFTER_IN = 3;
        private static final int STATE_AFTER_OUT = 5;
        private static final int STATE_BEFORE_IN = 1;
        private static final int STATE_FADING_IN = 2;
        private static final int STATE_FADING_OUT = 4;
        private static final int STATE_IDLE = 0;
        private static final int STATE_SEEK = 6;
        private static final int STATE_STOP = 7;
        /**
         * Volatile because done() writes it from the caller's thread while run() reads it on the
         * monitor thread.
         */
        private volatile int state;
        /**
         * Set by done(). Unlike state, which run() resets and reassigns, it keeps a stop asked for
         * at any time.
         */
        private volatile boolean stopRequested;

        private FadeMonitor() {
        }

        private void doFadeIn(int time) {
            // Fraction of the fade-in elapsed, read from the outer fields. Example: startTime
            // 2000, inTime 1000, time 2500 gives x 0.5.
            float x = (float) (time - startTime) / (float) inTime;
            float dB = computeFadeCurve(x);
            player.applyVolume(dB);
        }

        private void doFadeOut(int time) {
            // Fraction of the fade-out elapsed, inverted for the curve. Example: stopTime 10000,
            // outTime 1000, time 9750 gives x 0.75, so the curve gets 0.25.
            float x = (float) (time - (stopTime - outTime)) / (float) outTime;
            float dB = computeFadeCurve(1 - x);
            player.applyVolume(dB);
        }

        private void endReached() {
            // Runs on the monitor thread, not on the thread that started playback.
            if (listener != null) {
                listener.onCompletion(FadingAudioPlayer.this);
            }
        }

        public void done() {
            stopRequested = true;
            state = STATE_STOP;
            // interrupt() cuts the sleep short so the loop sees the stop without waiting.
            interrupt();
        }

        @Override
        public void run() {
            state = FadeMonitor.STATE_IDLE;
            int duration = player.getDuration();

            // If playback already begins past stopTime, AFTER_OUT lets it play on rather than
            // being stopped at once.
            if (player.getCurrentPosition() > stopTime)
                state = FadeMonitor.STATE_AFTER_OUT;

            while (state != FadeMonitor.STATE_STOP && !stopRequested) {
                int time = player.getCurrentPosition();
                // Trim values are read again on each pass, so setters called during playback take
                // effect within one tick.
                int startTime = FadingAudioPlayer.this.startTime;
                int stopTime = FadingAudioPlayer.this.stopTime;
                int outTime = FadingAudioPlayer.this.outTime;
                int inTime = FadingAudioPlayer.this.inTime;
                // A pending seek is carried out here on the monitor thread, then cleared back to
                // -1.
                int newTime = getSeekTimeSynchronized();

                if (newTime >= 0) {
                    player.seekTo(newTime);
                    time = newTime;
                    setSeekTimeSynchronized(-1);
                    if (time > stopTime)
                        state = FadeMonitor.STATE_AFTER_OUT;
                }

                if (time < 0) {
                    state = FadeMonitor.STATE_STOP;
                } else if (time < startTime) {
                    player.setVolume(volumeDb);
                    state = FadeMonitor.STATE_BEFORE_IN;
                } else if (time <= startTime + inTime) {
                    if (inTime > 0) {
                        doFadeIn(time);
                        state = FadeMonitor.STATE_FADING_IN;
                    }
                } else if (time <= stopTime - outTime) {
                    // Sets full volume once on entering the middle segment, then leaves the player
                    // alone on later ticks.
                    if (state != FadeMonitor.STATE_AFTER_IN) {
                        player.setVolume(volumeDb);
                        player.applyVolume(0);
                        state = FadeMonitor.STATE_AFTER_IN;
                    }
                } else if (time < stopTime) {
                    if (outTime > 0) {
                        doFadeOut(time);
                        state = FadeMonitor.STATE_FADING_OUT;
                    }
                } else if (time < duration) {
                    if (state == FadeMonitor.STATE_AFTER_OUT) {
                        player.setVolume(volumeDb);
                    } else {
                        player.stop();
                        state = FadeMonitor.STATE_STOP;
                    }
                } else {
                    state = FadeMonitor.STATE_STOP;
                }

                // No sleep once stopping. An interrupt from done() ends the sleep early and is
                // ignored, because the loop condition already sees the stop.
                if (state != FadeMonitor.STATE_STOP) {
                    try {
                        Thread.sleep(FADE_GRANULARITY_MS);
                    } catch (InterruptedException e) {
                    }
                }
            }
            // The listener is called whatever ends the loop, including done() from pause, stop,
            // reset or release.
            endReached();
        }
    }

    /**
     * ALINEARITY sets how steep the logarithmic fade curve is.
     */
    private static final float ALINEARITY = 50;
    private static final float COMPENSATION;
    private static final float MIN_VOL_DB = -120;
    private static final float ZERO_VOL_DB = 0;
    private static final String TAG = "FadingAudioPlayer";

    static {
        // log(51) normalises the curve so that x = 1 maps to exactly 0 dB.
        COMPENSATION = (float) Math.log(ALINEARITY + 1);
    }

    private final AudioPlayer player;

    private OnCompletionListener listener;
    private FadeMonitor fadeMonitor;
    private final static int INVALID_SEEK_TIME = -1;
    private int inTime;
    private int outTime;
    private int startTime;
    private int seekTime = INVALID_SEEK_TIME;
    private int stopTime;
    private float volumeDb;

    public FadingAudioPlayer(AudioPlayer player) {
        this.player = player;
        this.player.setOnCompletionListener(this);
        volumeDb = ZERO_VOL_DB;
    }

    /**
     * Clamps ms to the range 0 to duration. A negative duration turns off the upper bound.
     * Example: duration 5000, input 7000 gives 5000, input -3 gives 0.
     */
    private int checkTimeLimits(int ms) {
        int dur = player.getDuration();

        if (ms < 0)
            ms = 0;
        else if (dur >= 0 && ms > dur)
            ms = dur;

        return ms;
    }

    /**
     * Maps fade progress x to gain in dB: x at or below 0 gives -120 dB, above 1 gives 0 dB,
     * otherwise a log curve. Example: x 0.5 gives 1 - ln(26)/ln(51), about 0.171, times -120,
     * about -20.6 dB.
     */
    private float computeFadeCurve(float x) {
        float dB;
        if (x <= 0)
            dB = MIN_VOL_DB;
        else if (x > 1)
            dB = ZERO_VOL_DB;
        else
            dB = MIN_VOL_DB * (1 - (float) Math.log(ALINEARITY * x + 1) / COMPENSATION);
        return dB;
    }

    /**
     * seekTime is shared between the caller's thread and the monitor thread, so both sides read
     * and write it under this object's lock.
     */
    private synchronized int getSeekTimeSynchronized() {
        return seekTime;
    }

    private synchronized void setSeekTimeSynchronized(int time) {
        seekTime = time;
    }

    /**
     * Ends any running monitor before starting a new one, so only the newest monitor drives the
     * gain.
     */
    private synchronized void startTrimFadeMonitor() {
        stopTrimFadeMonitor();
        fadeMonitor = new FadeMonitor();
        fadeMonitor.start();
    }

    private synchronized void stopTrimFadeMonitor() {
        if (fadeMonitor != null) {
            fadeMonitor.done();
            fadeMonitor = null;
        }
    }

    @Override
    public void addAudioPlugin(AudioPlugin audioPlugin) {
        player.addAudioPlugin(audioPlugin);
    }

    @Override
    public int getCurrentPosition() {
        // While a seek is pending, the requested position is reported instead of the wrapped
        // player's position.
        int seekTime = getSeekTimeSynchronized();

        if (seekTime == INVALID_SEEK_TIME)
            return player.getCurrentPosition();
        else
            return seekTime;
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    public int getFadeInTime() {
        return inTime;
    }

    public int getFadeOutTime() {
        return outTime;
    }

    public int getStartTime() {
        return startTime;
    }

    @Override
    public State getState() {
        return player.getState();
    }

    public int getStopTime() {
        return stopTime;
    }

    @Override
    public float getVolume() {
        return volumeDb;
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void onCompletion(AudioPlayer fadingAudioPlayer) {
        stopTrimFadeMonitor();
    }

    @Override
    public void pause() {
        stopTrimFadeMonitor();
        player.pause();
    }

    @Override
    public void prepare() {
        player.prepare();
    }

    @Override
    public void release() {
        stopTrimFadeMonitor();
        player.release();
    }

    @Override
    public void reset() {
        stopTrimFadeMonitor();
        player.reset();
    }

    @Override
    public void reset(AudioDevice device) {
        stopTrimFadeMonitor();
        player.reset(device);
    }

    @Override
    public void seekTo(int msec) {
        // The seek is only recorded here. A running monitor applies it to the wrapped player on
        // its next tick.
        setSeekTimeSynchronized(checkTimeLimits(msec));
    }

    @Override
    public void setDataSource(String path) {
        player.setDataSource(path);
    }

    @Override
    public void setDataSource(Uri uri) {
        player.setDataSource(uri);
    }

    public void setFadeInLength(int ms) {
        inTime = checkTimeLimits(ms);
    }

    public void setFadeOutLength(int ms) {
        outTime = checkTimeLimits(ms);
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        this.listener = listener;
    }

    public void setStartTime(int ms) {
        startTime = checkTimeLimits(ms);
    }

    public void setStopTime(int ms) {
        stopTime = checkTimeLimits(ms);
    }

    @Override
    public void setVolume(float volumeDb) {
        // Only stored. The monitor passes it to the wrapped player's setVolume when it enters a
        // full-volume segment.
        this.volumeDb = volumeDb;
    }

    @Override
    public void setWakeMode(int mode) {
        player.setWakeMode(mode);
    }

    @Override
    public void start() throws IOException {
        // Starts muted at -120 dB, so nothing is heard at full gain before the monitor's first
        // tick sets the proper level.
        player.applyVolume(MIN_VOL_DB);
        player.start();
        startTrimFadeMonitor();
    }

    @Override
    public void stop() {
        stopTrimFadeMonitor();
        player.stop();
        // Rewinds the wrapped player straight to the trim start, bypassing the pending-seek field.
        player.seekTo(startTime);
    }

    /**
     * Does nothing. Gain on the wrapped player is set only by start() and the fade monitor.
     */
    @Override
    public void applyVolume(float volumeDb) {
    }
}
