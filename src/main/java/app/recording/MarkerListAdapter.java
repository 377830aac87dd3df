package app.recording;

import android.view.View;

import app.motiv.callbacks.AudioDeviceManager;
import com.galrera.motiv.MotivActivity;

/**
 * A tap on a row of the format or quality sheet: the row becomes the selection, the pick is
 * applied to the record page and the sheet closes.
 */
public class MarkerListAdapter implements View.OnClickListener {
    public final RecordingFragment.OptionAdapter adapter;
    public final int position;
    public final RecordingFragment.OptionAdapter.OptionHolder holder;

    public MarkerListAdapter(RecordingFragment.OptionAdapter adapter, int position,
                             RecordingFragment.OptionAdapter.OptionHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        adapter.setSelectedIndex(position);
        String item = adapter.items.get(position);
        RecordingFragment fragment = ((MotivActivity) adapter.mContext).recordFragment.playbackFragment;
        if (fragment.pickingFormat) {
            RecordingFragment.formatIndex = position;
            fragment.applyFormat(item);
        } else {
            RecordingFragment.qualityIndex = position;
            fragment.qualityText.setText(item);
            // "24-bit/48 kHz" is stored for the device as "24/48000" and applied to it.
            String[] parts = item.split("[-/ ]");
            AudioDeviceManager manager = AudioDeviceManager.INSTANCE;
            manager.prefs.edit().putString(manager.deviceKey(manager.device), parts[0] + "/" + Math.round(Float.parseFloat(parts[2]) * 1000)).apply();
            manager.restoreGain(manager.device);
        }
        fragment.updateTimeRemaining();
        fragment.bottomSheet.dismiss();
    }
}
