package app.recording;

import android.view.View;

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
        }
        fragment.updateTimeRemaining();
        fragment.bottomSheet.dismiss();
    }
}
