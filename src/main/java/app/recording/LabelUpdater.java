/*
 * Re-applies localized strings to the recording screen's labels. Each label view is checked for
 * null on its own, so any subset of the views can be missing without stopping the others from
 * updating.
 */
package app.recording;

import android.widget.TextView;

import com.galrera.motiv.R;

/**
 * Refreshes translatable labels on the recording UI.
 */
public class LabelUpdater implements Runnable {
    private final RecordingFragment host;

    public LabelUpdater(RecordingFragment host) {
        this.host = host;
    }

    @Override
    public void run() {
        if (host.micGainText != null) {
            host.micGainText.setText(host.getString(R.string.txt_mic_gain_label));
        }
        if (host.unitText != null) {
            host.unitText.setText(host.getString(R.string.txt_abbreviation_decibel_label));
        }
        if (host.settingTitle != null) {
            host.settingTitle.setText(host.getString(R.string.txt_recording_setting));
        }
        if (host.formatTitle != null) {
            host.formatTitle.setText(host.getString(R.string.txt_recording_file_format));
        }
        if (host.qualityTitle != null) {
            host.qualityTitle.setText(host.getString(R.string.txt_recording_file_quality));
        }
        // The timer gets the ready-to-record text only when the host reports no active session;
        // while a session is active, its elapsed-time text is left as it is.
        if (!host.isActive()) {
            TextView timerText = host.timerText;
            if (timerText != null) {
                timerText.setText(R.string.txt_ready_to_record);
            }
        }
    }
}
