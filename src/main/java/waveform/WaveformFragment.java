package waveform;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.galrera.motiv.recording.waveform.WaveformView;

import java.util.Timer;
import java.util.TimerTask;

import analytics2.AmplitudeConverter;
import meter.LevelSource;

/**
 * The scrolling waveform of the record page. While recording, timer adds one column per
 * COLUMN_MILLIS and the levels read for the meter fill the newest column with their peak.
 */
public class WaveformFragment extends Fragment {
    public static final long COLUMN_MILLIS = 100L;

    public enum Mode {
        IDLE,
        REC,
        PAUSE
    }

    /**
     * The page that hosts the waveform.
     */
    public interface Listener {
    }

    public Listener callbackHost;
    public LevelSource recordingListener;
    public Mode mode = Mode.IDLE;
    public Timer timer;
    // The timer that already runs the column task, so resumeUi schedules each timer only once.
    public Timer scheduledTimer;
    public View backgroundView;
    public WaveformView waveformView;
    // Level readings since the newest column was added.
    public int sampleCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout background = new FrameLayout(inflater.getContext());
        waveformView = new WaveformView(inflater.getContext(), null);
        background.addView(waveformView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        backgroundView = background;
        return background;
    }

    /**
     * Starts adding columns on the current timer.
     */
    public void resumeUi() {
        if (timer != null && timer != scheduledTimer) {
            scheduledTimer = timer;
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    addColumn();
                }
            }, 0L, COLUMN_MILLIS);
        }
    }

    public final void addColumn() {
        WaveformView view = waveformView;
        if (view == null) {
            return;
        }
        synchronized (view) {
            for (int i = 0; i < view.mode; i++) {
                view.samples.add(0.0f);
            }
            // Only what fits on the screen is kept.
            while (view.samples.size() > view.maxSampleCount * view.mode) {
                view.samples.remove(0);
            }
            sampleCount = 0;
        }
        view.postInvalidate();
    }

    /**
     * levels are linear peaks (1 is full scale), drawn on the meter's scale.
     */
    public void setLevels(int channels, float[] levels) {
        WaveformView view = waveformView;
        if (view == null) {
            return;
        }
        sampleCount++;
        int count = Math.min(channels, view.mode);
        for (int channel = 0; channel < count; channel++) {
            float height = AmplitudeConverter.toFraction(AmplitudeConverter.toMeterScale(levels[channel]));
            view.updatePeak(height, channel, sampleCount);
        }
    }

    /**
     * Clears the waveform and its markers.
     */
    public void reset() {
        WaveformView view = waveformView;
        if (view == null) {
            return;
        }
        synchronized (view) {
            view.samples.clear();
            for (int i = 0; i < view.peaks.length; i++) {
                view.peaks[i] = 0.0f;
            }
            sampleCount = 0;
        }
        view.markers.clear();
        view.invalidate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
    }
}
