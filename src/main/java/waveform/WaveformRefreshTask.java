package waveform;

import android.content.Context;

import com.galrera.motiv.R;

/**
 * Sets the landscape background of the waveform again once the new layout is in place.
 */
public class WaveformRefreshTask implements Runnable {
    public final WaveformFragment waveform;
    public final Context context;

    public WaveformRefreshTask(WaveformFragment waveform, Context context) {
        this.waveform = waveform;
        this.context = context;
    }

    @Override
    public void run() {
        waveform.backgroundView.setBackgroundColor(context.getColor(R.color.color_motiv_app_bg));
        waveform.waveformView.invalidate();
    }
}
